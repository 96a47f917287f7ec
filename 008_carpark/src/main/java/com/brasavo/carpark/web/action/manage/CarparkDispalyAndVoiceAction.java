/*
 * Lets an administrator set, per carpark, the display text and the voice text for each key that
 * DisplayVoiceService lists in its default key map. The texts are stored as CarparkAttribute rows
 * of attribute_type 16, whose attribute_key is the base key plus _display or _voice. The listing
 * handler joins the default key map with these rows and shows default where no row exists. The
 * update handler checks the key against the same map, then inserts or updates both rows.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 系统显示和语音播报文字设置
 */
@Action("/manage")
public class CarparkDispalyAndVoiceAction {
	/**
	 * Builds one row per default key. key and keyName come from the service map, value from the
	 * _display attribute and des from the _voice attribute.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuSysDisplayAndVoice}] - ({permissionQuery})")
	@LeftMenu(name = "{menuSysDisplayAndVoice}", parent_name = "{menuWebBasicSettings}", order = 116)
	@Path("/sysDispalyAndVoice.action")
	public void showSysDispalyAndVoice(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DisplayVoiceService displayVoiceService = ((DisplayVoiceService)ServiceUtil.getServiceContext()
				.getService(DisplayVoiceService.class));
		Map<String,String> keyMap = displayVoiceService.getSystemDefaultDisplayAndVoiceKeyMap();
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		// Only carpark_id and attribute_type are filtered. Rows come in id order, so if two rows
		// share a key, the later id wins when copied into attrMap.
		List<CarparkAttribute> attrList = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
								 .addEQ("attribute_type", 16)
				.setOrerbySql("id"), CarparkAttribute.class, null);
		Map<String,String> attrMap = new HashMap<String,String>();
		if(attrList != null && !attrList.isEmpty()) {
			for(CarparkAttribute attr : attrList) {
				attrMap.put(attr.getAttribute_key(), attr.getAttribute_value());
			}
		}
		
		List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>(keyMap.size());
		String keyStr = "key";
		String valueStr = "value";
		String desStr = "des";
		String defaultValue = "default";
		String keyNameStr = "keyName";
		String dispaly = "_display";
		String voice = "_voice";
		// For a key K with only a K_display row holding Welcome, the row gets value Welcome and
		// des default.
		for(Map.Entry<String, String> entry : keyMap.entrySet()) {
			Map<String,Object> dataMap = new HashMap<String,Object>();
			dataMap.put(keyStr, entry.getKey());
			dataMap.put(keyNameStr, entry.getValue());
			String value = attrMap.get(entry.getKey()+dispaly);
			if(value == null) {
				value = defaultValue;
			}
			dataMap.put(valueStr, value);
			
			value = attrMap.get(entry.getKey()+voice);
			if(value == null) {
				value = defaultValue;
			}
			dataMap.put(desStr, value);
			
			dataList.add(dataMap);
		}
		
		request.setAttribute("dataList", dataList);
		request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
		WebUtil.showMainContentWithHead(L.get("menuSysDisplayAndVoice"), "carparkDispalyAndVoice", request, response);
	}
	
	/**
	 * Saves both texts for one key. An absent parameter is stored as default, while a present but
	 * blank one is trimmed to an empty string and stored that way.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuSysDisplayAndVoice}] - ({permissionModify})")
	@Path("/updateSysDispalyAndVoice.action")
	public void updateSysDispalyAndVoice(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String key = request.getParameter("key");
		if(key==null || key.length()==0) {
			WebUtil.printFinshJson(1, "Missing key", response);
			return;
		}
		String displayValue = request.getParameter("displayValue");
		if(displayValue == null) {
			displayValue = "default";
		}else{
			displayValue = displayValue.trim();
		}
		displayValue = ServiceUtil.getString(displayValue, 100);
		
		String voiceValue = request.getParameter("voiceValue");
		if(voiceValue == null) {
			voiceValue = "default";
		}else{
			voiceValue = voiceValue.trim();
		}
		voiceValue = ServiceUtil.getString(voiceValue, 100);
		
		DisplayVoiceService displayVoiceService = ((DisplayVoiceService)ServiceUtil.getServiceContext()
				.getService(DisplayVoiceService.class));
		Map<String,String> keyMap = displayVoiceService.getSystemDefaultDisplayAndVoiceKeyMap();
		// Only keys in the service map are accepted, which keeps other attribute keys from being
		// written under type 16.
		if(!keyMap.containsKey(key)) {
			WebUtil.printFinshJson(1, "Invalid key", response);
			return;
		}
		String displayKey = key+"_display";
		String voiceKey = key+"_voice";
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		// Fetches the existing display and voice rows for this key in one query. If there are
		// duplicates, the last in id order is kept below.
		List<CarparkAttribute> attrList = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
								 .addEQ("attribute_type", 16)
								 .addIN("attribute_key", displayKey)
								 .addIN("attribute_key", voiceKey)
								 .setOrerbySql("id"), CarparkAttribute.class, null);
		
		CarparkAttribute displayAttr = null;
		CarparkAttribute voiceAttr = null;
		
		if(attrList != null && !attrList.isEmpty()) {
			for(CarparkAttribute attr : attrList) {
				if(displayKey.equals(attr.getAttribute_key())) {
					displayAttr = attr;
				}else if(voiceKey.equals(attr.getAttribute_key())){
					voiceAttr = attr;
				}
			}
		}
		
		Date now = WebUtil.getNow();
		
		// Pass 0 handles the display text and pass 1 the voice text, using the same
		// insert-or-update logic.
		for(int i=0; i<2; i++) {
			String saveKey;
			String saveValue;
			CarparkAttribute t=null;
			if(i == 0) {
				t = displayAttr;
				saveKey =displayKey;
				saveValue=displayValue;
			}else if(i == 1) {
				t = voiceAttr;
				saveKey =voiceKey;
				saveValue=voiceValue;
			}else {
				continue;
			}
			
			// A missing row is inserted with a fresh ck_common_seq id, type 16 and can_del 1.
			if(t == null) {
				Integer project_id = ServiceUtil.getServiceContext().getProjectId();
				Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
				
				t = new CarparkAttribute();
				t.setId(commonDaoService.getSequece("ck_common_seq"));
				t.setAttribute_key(saveKey);
				t.setAttribute_type(16);
				t.setAttribute_value(saveValue);
				t.setCan_del(1);
				t.setCarpark_id(carpark_id);
				t.setCreated_time(now);
				t.setLast_updated_time(now);
				t.setProject_id(project_id);
				commonDaoService.insert(t);

			}else {
				// Existing rows are written only when the value differs. The update matches
				// carpark, type and key rather than the row id, so every row with that key in the
				// carpark gets the new value.
				if(!saveValue.equals(t.getAttribute_value())) {
					CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkAttribute.class));
					updateP.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
					updateP.addEQ("attribute_type", 16);
					updateP.addEQ("attribute_key", saveKey);
					updateP.addUpdate("attribute_value", saveValue);
					updateP.addUpdate("last_updated_time", now);
					commonDaoService.update(updateP);
				}
			}
			
		}
		
		WebUtil.printFinshJson(0, "SUCCESS", response);
		return;
	}
}
