/*
 * Web actions that list, add, update and delete card types (CarparkPassportType rows) for the
 * project and car park taken from the service context. Each handler reads request parameters,
 * validates them and works through CommonDaoService. The list handler renders a template page; the
 * write handlers reply with a JSON result whose first argument is a status code: 0 for success, 1
 * for an input or rule failure, 2 for a failed insert. Deletion is refused while any passport
 * still uses the type. Otherwise it removes the type together with its space definitions, fee
 * strategies, pass permissions, charge rules and recharge rules in one SQL session, which is
 * committed as a whole or rolled back.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkDateRange;
import com.brasavo.carpark.dto.CarparkPassPermission;
import com.brasavo.carpark.dto.CarparkPassPermissionChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkRechargeRule;
import com.brasavo.carpark.dto.CarparkSpaceTypeDefine;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * The class holds no fields; each handler reads the project and car park ids from the service
 * context on every call, so concurrent requests share no state here.
 */
@Action(value = "/manage")
public class CarparkPassportTypeSettingAction
{

	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuCardTypeSettings}] - ({permissionQuery})")
	@LeftMenu(name = "{menuCardTypeSettings}", parent_name = "{menuWebBusinessSettings}", order=121)
	@Path(value = "/showCarparkPassportType.action")
	public void showCarparkPassportType(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A missing op renders the full page with its heading; op=showSearch renders only the list
		// template; any other op value matches neither branch and writes nothing to the response.
		String op = request.getParameter("op");
		// 进入页面
		if (op == null)
		{
			// Both branches set the pass type map because both dispatch to the same
			// carparkPassportType template.
			request.setAttribute("passTypeMap", Constants.getPassTypeMap());
			WebUtil.showMainContentWithHead(L.get("menuCardTypeSettings"), "carparkPassportType", request, response);
		}
		// 查询列表
		else if ("showSearch".equals(op))
		{
			request.setAttribute("passTypeMap", Constants.getPassTypeMap());
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			String passType = request.getParameter("passType");
			// The list is filtered by project and car park, like the add, update and
			// delete actions.
			SearchParam p = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("id");
			// An empty passType leaves the list unfiltered by type.
			if (passType != null && passType.length() > 0)
			{
				try
				{
					// A value such as "abc" fails Integer.valueOf, the condition is dropped, and
					// every card type of the car park is listed instead.
					p.addEQ("pass_type", Integer.valueOf(passType));
				}catch (Exception e)
				{
					// 非数字的类型不作为查询条件
				}
			}
			List<CarparkPassportType> passportTypeList = commonDaoService.selectList(p, CarparkPassportType.class, null);
			// A null result is replaced by an empty list, so the template always receives a list
			// attribute.
			if (passportTypeList == null)
			{
				passportTypeList = new LinkedList<CarparkPassportType>();
			}
			request.setAttribute("passportTypeList", passportTypeList);
			WebUtil.dispathTemplatePage("carparkPassportType", request, response);
		}
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuCardTypeSettings}] - ({permissionAdd})")
	@Path(value = "/addCarparkPassportType.action")
	public void addCarparkPassportType(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String passport_type_name = request.getParameter("passport_type_name");
		if (passport_type_name != null && passport_type_name.length() > 0)
		{
			// Double quotes are removed before trimming and the empty check, so a name made only
			// of quotes ends up empty and is rejected; "\"Staff\"" becomes Staff.
			passport_type_name = passport_type_name.replaceAll("\"", "");
		}
		if (passport_type_name == null || (passport_type_name = passport_type_name.trim()).length() == 0)
		{
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelCardTypeName")), response);
			return;
		}
		// The limit counts UTF-8 bytes, not characters: 34 three-byte characters make 102 bytes
		// and are rejected.
		if (passport_type_name.getBytes("UTF-8").length > 100)
		{
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelCardTypeName")), response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		SearchParam p = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
		//判断名称是否重复
		List<CarparkPassportType> passportTypeList = commonDaoService.selectList(p.setQueryFields(new String[]{"passport_type_name", "passport_type_number"}), CarparkPassportType.class, null);
		boolean foundSameName = false;
		// Card type numbers already used in this car park, used below to choose the next free
		// number. The loop stops at the first name match, but the request is rejected in that
		// case, so the partly filled set is never used.
		Set<Integer> numbers = new HashSet<Integer>();
		for (CarparkPassportType t : passportTypeList)
		{
			if (passport_type_name.equals(t.getPassport_type_name()))
			{
				foundSameName = true;
				break;
			}
			numbers.add(t.getPassport_type_number());
		}
		
		if (foundSameName)
		{
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", passport_type_name), response);
			return;
		}
		
		// 取100到255之间第一个未使用的编号
		int passport_type_number = 255;
		// Takes the lowest unused number from 100 to 255. With 100, 101 and 103 in use, i=102 is
		// chosen. If all 156 values are in use, no break happens and the initial 255 is kept.
		for (int i = 100; i <= 255; i++)
		{
			if (!numbers.contains(i))
			{
				passport_type_number = i;
				break;
			}
		}
		
		Date now = ServiceUtil.getNow();
		CarparkPassportType t = new CarparkPassportType();
		// A can_del of 1 marks the type as user-created; the delete action refuses any type whose
		// can_del is not 1.
		t.setCan_del(1);
		t.setCreated_time(now);
		// The id has to be set before passport_type_no, which is built from it: sequence value
		// 5012 gives "C5012".
		t.setId(commonDaoService.getSequece("ck_common_seq"));
		t.setLast_updated_time(now);
		// pass_type, use_issuer and use_muti_car go through Integer.valueOf, so a missing or
		// non-numeric value throws out of the method and no JSON is printed.
		t.setPass_type(Integer.valueOf(request.getParameter("pass_type")));
		t.setPassport_type_name(passport_type_name);
		t.setPassport_type_no("C" + t.getId());
		t.setPassport_type_number(passport_type_number);
		t.setProject_id(project_id);
		t.setCarpark_id(carpark_id);
		t.setUse_issuer(Integer.valueOf(request.getParameter("use_issuer")));
		t.setUse_muti_car(Integer.valueOf(request.getParameter("use_muti_car")));
		int insertcount = commonDaoService.insert(t);
		if (insertcount > 0)
		{
			// On success the JSON message carries the generated passport_type_no, not a text
			// message.
			WebUtil.printFinshJson(0, t.getPassport_type_no(), response);
		}else
		{
			WebUtil.printFinshJson(2, L.get("saveDataError"), response);
		}
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuCardTypeSettings}] - ({permissionModify})")
	@Path(value = "/updateCarparkPassportType.action")
	public void updateCarparkPassportType(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String passport_type_name = request.getParameter("passport_type_name");
		if (passport_type_name != null && passport_type_name.length() > 0)
		{
			passport_type_name = passport_type_name.replaceAll("\"", "");
		}
		if (passport_type_name == null || (passport_type_name = passport_type_name.trim()).length() == 0)
		{
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelCardTypeName")), response);
			return;
		}
		if (passport_type_name.getBytes("UTF-8").length > 100)
		{
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelCardTypeName")), response);
			return;
		}
		// The card type is identified by its passport_type_no. The lookup below also filters on
		// project and car park, so a number from another car park is reported as not existing.
		String passport_type_no = request.getParameter("passport_type_no");
		if (passport_type_no == null || passport_type_no.length() == 0)
		{
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkPassportType type = (CarparkPassportType) commonDaoService.selectOne(new SearchParam().addEQ("passport_type_no", passport_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkPassportType.class);
		if (type == null)
		{
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelCardType")), response);
			return;
		}

		// Only changed fields are set on this object, and the row is written only when at least
		// one field differs from the stored values.
		CarparkPassportType updateType = new CarparkPassportType();
		boolean update = false;
		// 修改名字
		if (!passport_type_name.equals(type.getPassport_type_name()))
		{
			update = true;
			updateType.setPassport_type_name(passport_type_name);
			// 查询名字是否存在
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkPassportType.class)).addEQ("passport_type_name", passport_type_name).addNotEQ("id", type.getId()).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
			if (count > 0)
			{
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists", passport_type_name), response);
				return;
			}
		}
		// 修改一位多车
		String use_muti_carStr = request.getParameter("use_muti_car");
		// A missing or blank use_muti_car leaves the stored flag unchanged; a non-numeric value
		// makes parseInt throw.
		if (use_muti_carStr != null && (use_muti_carStr = use_muti_carStr.trim()).length() > 0)
		{
			int use_muti_car = Integer.parseInt(use_muti_carStr);
			if (use_muti_car != type.getUse_muti_car().intValue())
			{
				update = true;
				updateType.setUse_muti_car(use_muti_car);
			}
		}
		if (update)
		{
			// The primary key comes from the stored row, not from the request.
			updateType.setId(type.getId());
			updateType.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateType);
		}
		// Success is reported even when nothing differed and no update was issued.
		WebUtil.printFinshJson(0, "Success", response);
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuCardTypeSettings}] - ({permissionDelete})")
	@Path(value = "/delCarparkPassportType.action")
	public void delCarparkPassportType(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String passport_type_no = request.getParameter("passport_type_no");
		if (passport_type_no == null || passport_type_no.length() == 0)
		{
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Passports in this car park that still reference the type block the deletion; none of the
		// dependent data is touched in that case.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkPassport.class)).
				addEQ("passport_type_no", passport_type_no).
				addEQ("carpark_id", carpark_id).
				addEQ("project_id", project_id));
		if (count > 0)
		{
			WebUtil.printFinshJson(1, L.get("deleteCardTypeTip"), response);
			return;
		}

		CarparkPassportType type = (CarparkPassportType) commonDaoService.selectOne(new SearchParam().addEQ("passport_type_no", passport_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkPassportType.class);
		// If no matching type exists, nothing is deleted and the handler still reports success.
		if (type != null)
		{
			// 不能删除固定类型
			if (type.getCan_del().intValue() != 1)
			{
				WebUtil.printFinshJson(1, "The system generated card type cannot be deleted", response);
				return;
			}
			// Every delete below passes this session, so none of them takes effect unless the
			// commit at the end is reached.
			SqlSession session = commonDaoService.openSqlSession();
			try
			{
				// delete card type
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkPassportType.class)).addEQ("id", type.getId()).addEQ("project_id", project_id));
				// delete defined car space
				count = commonDaoService.selectCount(session, new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class)).addEQ("passport_type_no", passport_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				// Space type definitions are deleted only when the count shows there are any.
				if (count > 0)
				{
					commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class)).addEQ("passport_type_no", passport_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				}
				// delete fee rule
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkStrategy.class)).addEQ("passport_type_no", passport_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
				// delete pass permissions with their channels and date ranges
				List<CarparkPassPermission> passPermissionList = commonDaoService.selectList(session, new SearchParam().setQueryFields(new String[]{"pass_permission_no"}).addEQ("auth_type", 0).addEQ("auth_type_no", passport_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkPassPermission.class, null);
				// Only permissions with auth_type 0 whose auth_type_no is this card type are
				// collected. Their numbers then select the permission rows, their channels, and
				// the date ranges with ref_type 0 keyed by ref_no.
				if (passPermissionList != null && !passPermissionList.isEmpty())
				{
					Set<String> pass_permission_noSet = new HashSet<String>();
					for (CarparkPassPermission m : passPermissionList)
					{
						pass_permission_noSet.add(m.getPass_permission_no());
					}

					SearchParam p1 = new SearchParam(commonDaoService.getTableName(CarparkPassPermission.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
					SearchParam p2 = new SearchParam(commonDaoService.getTableName(CarparkPassPermissionChannel.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
					SearchParam p3 = new SearchParam(commonDaoService.getTableName(CarparkDateRange.class)).addEQ("ref_type", 0).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);

					// A single permission number is matched with equality; two or more use an IN
					// list built from the set, which also removes duplicate numbers.
					if (pass_permission_noSet.size() == 1)
					{
						String pass_permission_no = ServiceUtil.getFirstElement(pass_permission_noSet);
						p1.addEQ("pass_permission_no", pass_permission_no);
						p2.addEQ("pass_permission_no", pass_permission_no);
						p3.addEQ("ref_no", pass_permission_no);
					}else
					{
						p1.addINList("pass_permission_no", pass_permission_noSet);
						p2.addINList("pass_permission_no", pass_permission_noSet);
						p3.addINList("ref_no", pass_permission_noSet);
					}
					// The three deletes use the same numbers, so the channels and date ranges of
					// each removed permission are deleted as well.
					commonDaoService.delete(session, p1);
					commonDaoService.delete(session, p2);
					commonDaoService.delete(session, p3);
				}

				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
				// Charge rules for this card type are removed by BasicSettingService inside the
				// same session, so they are rolled back together with the rest if a later step
				// fails.
				basicSettingService.deleteChargeRule(null, null, passport_type_no, carpark_id, project_id, commonDaoService, session);

				// delete recharge rule
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class)).addEQ("project_id", project_id).addEQ("passport_type_no", passport_type_no));
				// The commit is reached only after every delete has succeeded.
				session.commit();
			}catch (Exception ex)
			{
				// On any exception the whole deletion is rolled back and the exception is
				// rethrown, so no JSON is printed.
				session.rollback();
				throw ex;
			}finally
			{
				// The session is closed on every path, whether the commit succeeded or failed.
				session.close();
			}
		}
		WebUtil.printFinshJson(0, "Success", response);
	}
}
