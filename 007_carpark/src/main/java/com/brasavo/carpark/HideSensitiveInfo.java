/*
 * Masks car-owner field values by replacing every character with '*', for users who may not see
 * them. A field is supported when it is one of six built-in owner fields or a type-8 attribute
 * with a non-empty value. It is masked only if a type-11 attribute for that field equals
 * Constants.YES_STR and the pluggable HideSensitiveFiledService is set and enabled. That service
 * must also deny the ignore permission. GUI callers take the user and permissions from the
 * application session, web callers take them from the request, and both end in getSensitiveValue.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.web.WebUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class HideSensitiveInfo
{

	private static final char MASK = '*';

	/**
	 * While this is null, isNeedSensitiveValue returns false and nothing is masked.
	 */
	private HideSensitiveFiledService hideSensitiveFiledService;
	
	private ApplicationService applicationService ;
	/**
	 * Strategy that switches masking on and decides who may see raw values. manageWeb tells which
	 * of the two permission names applies.
	 */
	public static interface HideSensitiveFiledService
	{
		boolean isEnableHideSensitive(); 
		
		boolean hasIgnoreHideSensitivePermission(boolean manageWeb ,CarparkUser user , Set<String> permissions) ;

		
	}
	
	public HideSensitiveFiledService getHideSensitiveFiledService()
	{
		return hideSensitiveFiledService;
	}

	public void setHideSensitiveFiledService(HideSensitiveFiledService hideSensitiveFiledService)
	{
		this.hideSensitiveFiledService = hideSensitiveFiledService;
	}
	
	public static final String WEB_IgnoreHideSensitive_Permission = "/manage/ignoreHideSensitivePermission.action" ;
	
	public static final String GUI_IgnoreHideSensitive_Permission = "GUI_IgnoreHideSensitive_Permission" ;
	
	public static class DefaultHideSensitiveFiledService implements HideSensitiveFiledService
	{
		public boolean isEnableHideSensitive()
		{
			return true; 
		}
		
		public boolean hasIgnoreHideSensitivePermission(boolean manageWeb ,CarparkUser user , Set<String> permissions)
		{
			// A null user never gets the ignore right, so configured fields stay masked. Role "1"
			// sees raw values whatever its permissions.
			if(user != null)
			{
				if("1".equals(user.getRole_no()))
				{
					return true ;
				}
				if(permissions != null)
				{
					if(manageWeb )
					{
						if(permissions.contains(WEB_IgnoreHideSensitive_Permission))
						{
							return true ;
						}
					}
					else
					{
						if(permissions.contains(GUI_IgnoreHideSensitive_Permission))
						{
							return true ;
						}
					}
					
				}
			}
			return false ;
		}
	} 
	
	public void addDefaultHideSensitivePermission()
	{
		ServiceUtil.getServiceContext().getPermissionManager().addPermission(GUI_IgnoreHideSensitive_Permission, "显示敏感字段权限", 0) ;
		ServiceUtil.getServiceContext().getPermissionManager().addPermission(WEB_IgnoreHideSensitive_Permission, "显示敏感字段权限", 1) ;
	}
	
	/**
	 * Built-in owner fields in fixed order, mapping key to display label. The constructor fills it
	 * and nothing else changes it.
	 */
	private Map<String ,String> basicFileds = new LinkedHashMap<String ,String>();
	
	public HideSensitiveInfo()
	{
		basicFileds.put("car_owner_name", "车主姓名") ;
		basicFileds.put("address", "车主住址") ;
		basicFileds.put("phone_number", "手机号码") ;
		basicFileds.put("id_number", "身份证号") ;
		basicFileds.put("email", "车主邮箱") ;
		basicFileds.put("driver_number", "驾驶证号") ;
	}
	
	/**
	 * Returns a new map that callers may modify. Owner attributes with empty values are left out,
	 * and an attribute whose key matches a built-in field replaces that field's label.
	 */
	public Map<String ,String> getSurportUserFileds()
	{
		Map<String ,String> sensitiveFiedsMap = new LinkedHashMap<String ,String>();
		for(Map.Entry<String ,String> e :  basicFileds.entrySet())
		{
			sensitiveFiedsMap.put(e.getKey() , e.getValue()) ;
		}
		Map<String, CarparkAttribute> carOwnerAttrMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(8);
		if(carOwnerAttrMap != null && !carOwnerAttrMap.isEmpty())
		{
			for(CarparkAttribute t : carOwnerAttrMap.values())
			{
				if(t.getAttribute_value() != null && t.getAttribute_value().length() > 0)
				{
					sensitiveFiedsMap.put(t.getAttribute_key() , t.getAttribute_value()) ;
				}
			}
		}
		
		return sensitiveFiedsMap ;
	}
	
	public boolean isSupportUserFiled(String field)
	{
		if(field != null && field.length() != 0)
		{
			if (basicFileds.containsKey(field))
			{
				return true; 
			}
			// A missing type-8 entry simply leaves only the built-in fields supported.
			Map<String, CarparkAttribute> carOwnerAttrMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(8);
			if(carOwnerAttrMap != null)
			{
				CarparkAttribute t = carOwnerAttrMap.get(field);
				if(t != null && t.getAttribute_value() != null && t.getAttribute_value().length() > 0)
				{
					return true ;
				}
			}
		}
		return false ;
	}

	public boolean isConfigHideSensitive(String field)
	{
		if(isSupportUserFiled(field))
		{
			// Only an exact YES_STR value enables masking; a missing type-11 entry or any other
			// value leaves the field visible.
			Map<String ,CarparkAttribute> aMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(11) ;
			if(aMap != null)
			{
				CarparkAttribute av = aMap.get(field) ;
				if(av != null)
				{
					if(Constants.YES_STR.equals(av.getAttribute_value()))
					{
						return true; 
					}
				}
			}
		}
		return false ;
	}
	
	public String getGuiSensitiveValue(String field ,String value)
	{
		if(value == null || value.length() == 0)
		{
			return value ;
		}
		if(applicationService == null)
		{
			// Looked up once on first use and kept for later calls.
			applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class) ;
		}
		UserSession usersession = applicationService.getUserSession() ;
		// Without a session both the user and the permissions are null, so under the default
		// service every configured field is masked.
		return getSensitiveValue(field ,value, false ,(usersession == null ? null : usersession.getUser()) , (usersession == null ? null : usersession.getPermissions()) );
	}
	
	
	public String getWebSensitiveValue(String field ,String value ,HttpServletRequest request)
	{
		if(value == null || value.length() == 0)
		{
			return value ;
		}
		CarparkUser user = WebUtil.getLoginManageUser(request) ;
		Set<String> permissions = WebUtil.getLoginUserPermissions(request) ;
		return getSensitiveValue(field ,value ,true, user, permissions);
	}

	public boolean isNeedSensitiveValue(String field ,boolean manageWeb ,CarparkUser user ,Set<String> permissions)
	{
		HideSensitiveFiledService hideSensitive = this.hideSensitiveFiledService;
		// The permission service is asked only when masking is enabled and configured for this
		// field.
		if (hideSensitive != null && hideSensitive.isEnableHideSensitive() && isConfigHideSensitive(field))
		{
			return !hideSensitive.hasIgnoreHideSensitivePermission(manageWeb, user, permissions);
		}
		return false ;
	}

	public String getSensitiveValue(String value)
	{
		if (value == null || value.length() ==0)
		{
			return value;
		}

		
		// The result has the same length as the input, e.g. "abc123" becomes "******".
		int length = value.length(); 
		StringBuilder sbr = new StringBuilder(value.length());
	
		for (int i = 0; i < length; i++)
		{
			sbr.append(MASK);
		}

		return sbr.toString();
	}
	
	public String getSensitiveValue(String field,String value ,boolean manageWeb ,CarparkUser user ,Set<String> permissions)
	{
		// Null or empty values come back unchanged without the configuration being read.
		if(value != null  && value.length() > 0 && isNeedSensitiveValue(field, manageWeb, user, permissions))
		{
			return getSensitiveValue(value);
		}
		return value ;
	}
}
