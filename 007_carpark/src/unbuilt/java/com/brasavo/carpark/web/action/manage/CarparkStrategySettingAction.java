/*
 * Serves the management page for carpark strategy settings and saves single strategy values from
 * it. The show action picks a scope from the tab id: channel plus passport type, channel only,
 * passport type only, or carpark-wide. It takes the defined entries for that scope from the
 * strategy definition register, overlays non-blank values stored in the database, and hands a
 * display list to the template. Each row carries a composite key built by getStrategyId, and the
 * update action parses that key back with toCarparkStrategy. The two private methods must
 * therefore keep the same six-field comma format.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.StrategyDefine;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 停车场功能策略设置
 */
@Action("/manage")
public class CarparkStrategySettingAction {

	@Permission("系统设置-业务设置-功能策略设置(查询)")
	@LeftMenu(name="功能策略设置",parent_name="业务设置",order=124)
	@Path("/showCarparkStrategy.action")
	public void showCarparkStrategy(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// With no op only the page frame is rendered, and op=showDataList renders the list; any
		// other op value writes nothing here.
		String op=request.getParameter("op");
		if(op==null){
			WebUtil.showMainContentWithHead("功能策略设置","carparkStrategy", request, response);
		}else if("showDataList".equals(op)){
			StrategyDefine strategyDefine=ServiceUtil.getServiceContext().getStrategyDefineRegister();
			String tabId=request.getParameter("xtabid");
			// Only the key fields that belong to the chosen tab get filled. Area and car type stay
			// empty on every tab, so both the database query and the row keys use "" for them.
			String keyAreaNo="";
			String keyChannelNo="";
			String keyPassportTypeNo="";
			String keyCarTypeNo="";
			List<DesKeyValueEntry<String, String>> defineList;
			if("1".equals(tabId)) {//通道+群组
				String channelNo = request.getParameter("channelNo");
				String passportTypeNo = request.getParameter("passportTypeNo");
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
				List<CarparkChannel> channelList = basicSettingService.getChannelListFromCache();
				// An empty cache renders the template without dataList, which leaves the page
				// without rows.
				if ((channelList == null) || (channelList.isEmpty())) {
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();
				if ((passportTypeList == null) || (passportTypeList.isEmpty())) {
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				// The first cached channel is the default, and a requested channelNo is used only
				// if it matches a cached channel. A request for channel "9" when only "1" and "2"
				// exist shows channel "1".
				String selectedChannelNo = channelList.get(0).getChannel_no();
				if ((channelNo != null) && (channelNo.length() > 0)) {
					for (CarparkChannel ch : channelList) {
						if (channelNo.equals(ch.getChannel_no())) {
							selectedChannelNo = channelNo;
							break;
						}
					}
				}
				String selectedPassportTypeNo = passportTypeList.get(0).getPassport_type_no();
				if ((passportTypeNo != null) && (passportTypeNo.length() > 0)) {
					for (CarparkPassportType t : passportTypeList) {
						if (passportTypeNo.equals(t.getPassport_type_no())) {
							selectedPassportTypeNo = passportTypeNo;
							break;
						}
					}
				}
				request.setAttribute("selectedPassportTypeNo", selectedPassportTypeNo);
				request.setAttribute("passportTypeList", passportTypeList);
				request.setAttribute("selectedChannelNo", selectedChannelNo);
				request.setAttribute("channelList", channelList);
				// Definitions depend on both selections, so they are fetched only after both
				// fallbacks have been applied.
				defineList = strategyDefine.newChannelPassportTypeStrategyList(selectedChannelNo, selectedPassportTypeNo);
				keyChannelNo = selectedChannelNo;
				keyPassportTypeNo = selectedPassportTypeNo;
			}else if("2".equals(tabId)) {//车道
				String channelNo = request.getParameter("channelNo");
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
				List<CarparkChannel> channelList = basicSettingService.getChannelListFromCache();
				if ((channelList == null) || (channelList.isEmpty())) {
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				String selectedChannelNo = channelList.get(0).getChannel_no();
				if ((channelNo != null) && (channelNo.length() > 0)) {
					for (CarparkChannel ch : channelList) {
						if (channelNo.equals(ch.getChannel_no())) {
							selectedChannelNo = channelNo;
							break;
						}
					}
				}
				request.setAttribute("selectedChannelNo", selectedChannelNo);
				request.setAttribute("channelList", channelList);
				defineList = strategyDefine.newChannelStrategyList(selectedChannelNo);
				keyChannelNo = selectedChannelNo;
			}else if("3".equals(tabId)) {//群组
				String passportTypeNo = request.getParameter("passportTypeNo");
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
				List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();
				if ((passportTypeList == null) || (passportTypeList.isEmpty())) {
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				// LinkedHashMap keeps the cache order, so the first passport type that has
				// definitions becomes the default. Types with no definitions are dropped from the
				// selectable list.
				Map<CarparkPassportType,List<DesKeyValueEntry<String, String>>> strategyMap = new LinkedHashMap<CarparkPassportType,List<DesKeyValueEntry<String, String>>>();
				for(CarparkPassportType t:passportTypeList) {
					List<DesKeyValueEntry<String, String>> strategyList = strategyDefine.newPassportTypeStrategyList(t.getPassport_type_no());
					if((strategyList!=null)&&(!strategyList.isEmpty())) {
						strategyMap.put(t, strategyList);
					}
				}
				if(strategyMap.isEmpty()) {
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				// The list offered to the page is rebuilt from the map keys, so it holds only
				// types that have strategies.
				passportTypeList = new ArrayList<CarparkPassportType>(strategyMap.keySet());
				CarparkPassportType selectedPassportType = passportTypeList.get(0);
				if ((passportTypeNo != null) && (passportTypeNo.length() > 0)) {
					for (CarparkPassportType t : passportTypeList) {
						if (passportTypeNo.equals(t.getPassport_type_no())) {
							selectedPassportType = t;
							break;
						}
					}
				}
				request.setAttribute("selectedPassportTypeNo", selectedPassportType.getPassport_type_no());
				request.setAttribute("passportTypeList", passportTypeList);
				defineList = strategyMap.get(selectedPassportType);
				keyPassportTypeNo = selectedPassportType.getPassport_type_no();
			}else if("4".equals(tabId)) {//通用
				// This tab leaves every key field empty, so carpark-wide rows are stored and
				// looked up with empty channel and passport type.
				defineList = strategyDefine.newCarparkStrategyList();
			}else {
				WebUtil.dispathTemplatePage("carparkStrategy", request, response);
				return;
			}
			// A scope with no definitions shows nothing, even if the database holds values for it.
			if((defineList==null)||(defineList.isEmpty())){
				WebUtil.dispathTemplatePage("carparkStrategy", request, response);
				return;
			}
			//加载数据库中的值
			CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			// Rows are selected whose scope columns equal the key fields, ordered by id.
			SearchParam searchParam=new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
			searchParam.addEQ("channel_no", keyChannelNo).addEQ("passport_type_no", keyPassportTypeNo);
			searchParam.addEQ("area_no", keyAreaNo).addEQ("car_type_no", keyCarTypeNo);
			searchParam.setOrerbySql("id");
			List<CarparkStrategy> dbStryegyList=commonDaoService.selectList(searchParam, CarparkStrategy.class, null);
			Map<String, String> vmap = new HashMap<String,String>();
			if((dbStryegyList!=null)&&(!dbStryegyList.isEmpty())){
				for(CarparkStrategy s:dbStryegyList){
					// Blank stored values are skipped, so the definition's default shows instead.
					if((s.getStrategy_value()==null)||(s.getStrategy_value().length()<=0)) continue;
					// The map key uses the same getStrategyId format as the definition rows so the
					// lookups below match. If several rows share a key, the one with the highest
					// id wins, because the rows come in id order and put overwrites.
					vmap.put(this.getStrategyId(s.getStrategy_name(), carpark_id, s.getArea_no(), s.getChannel_no(), s.getPassport_type_no(),s.getCar_type_no()),s.getStrategy_value());
				}
			}
			//合并以定义为键的值显示列表
			List<Map<String,Object>> displayList=new ArrayList<Map<String,Object>>(defineList.size());
			for(DesKeyValueEntry<String, String> e:defineList){
				// Definitions without a name are left out, since they could not form a key.
				if((e.getKey()==null)||(e.getKey().length()==0)) continue;
				String key=this.getStrategyId(e.getKey(), carpark_id, keyAreaNo, keyChannelNo, keyPassportTypeNo, keyCarTypeNo);
				Map<String,Object> displayMap = new HashMap<String,Object>();
				displayMap.put("key", key);
				displayMap.put("keyName", e.getKeyDes()==null ? "" : e.getKeyDes());
				displayMap.put("des", e.getValueDes()==null ? "" : e.getValueDes());
				List<KeyValueEntry<String, String>> selectList = e.getSelectList();
				// For a free-text entry a non-blank stored value wins, and otherwise the
				// definition's default (or "") is shown.
				if((selectList==null)||(selectList.isEmpty())){
					String dbSetValue=vmap.get(key);
					if((dbSetValue!=null)&&(dbSetValue.length()>0)) {
						displayMap.put("value", dbSetValue);
						displayMap.put("displayValue", dbSetValue);
					}else {
						displayMap.put("value", e.getValue()==null ? "" : e.getValue());
						displayMap.put("displayValue", e.getValue()==null ? "" : e.getValue());
					}
				}else {
					displayMap.put("selectList", selectList);
					KeyValueEntry<String, String> selectEntry=null;
					String dbSetValue=vmap.get(key);
					// For a select entry a stored value counts only if it equals one of the option
					// keys. Otherwise the default is tried the same way.
					if(dbSetValue!=null){
						for(KeyValueEntry<String, String> z:selectList){
							if(dbSetValue.equals(z.getKey())){
								selectEntry=z;
								break;
							}
						}
					}
					if(selectEntry==null){
						dbSetValue=e.getValue();
						if(dbSetValue!=null){
							for(KeyValueEntry<String, String> z:selectList){
								if(dbSetValue.equals(z.getKey())){
									selectEntry=z;
									break;
								}
							}
						}
					}
					// When neither the stored value nor the default matches an option, the whole
					// row is left off the page.
					if(selectEntry==null) continue;
					displayMap.put("value", selectEntry.getKey());
					displayMap.put("displayValue", selectEntry.getValue());
				}
				displayList.add(displayMap);
			}
			request.setAttribute("dataList", displayList);
			WebUtil.dispathTemplatePage("carparkStrategy", request, response);
		}
	}
	
	/**
	 * Reverses getStrategyId: "12,,3,,,autoOpen" gives carpark 12, channel "3", strategy name
	 * "autoOpen", and every other scope field empty. Fewer than six parts or a non-numeric carpark
	 * id throws, and the exception is caught so null is returned. Callers treat null as an invalid
	 * key.
	 */
	private CarparkStrategy toCarparkStrategy(String key){
		if(key==null) return null;
		if(key.length()==0) return null;
		try {
			String[] ss=key.split(",");
			CarparkStrategy g=new CarparkStrategy();
			g.setCarpark_id(Integer.valueOf(ss[0]));
			g.setArea_no(ss[1]);
			g.setChannel_no(ss[2]);
			g.setPassport_type_no(ss[3]);
			g.setCar_type_no(ss[4]);
			g.setStrategy_name(ss[5]);
			// A key whose sixth field is empty names no strategy, so it is rejected.
			if(g.getStrategy_name().length()==0) return null;
			return g;
		}catch(Exception ex) {
		}
		return null;
	}
	
	/**
	 * Builds carparkId,areaNo,channelNo,passportTypeNo,carTypeNo,key, turning a null id into 0 and
	 * other nulls into "". For example, carpark 12 with channel "3" and key "autoOpen" gives
	 * "12,,3,,,autoOpen".
	 */
	private String getStrategyId(String key,Integer carparkId,String areaNo,String channelNo,String passportTypeNo,String carTypeNo) {
		StringBuilder sbr=new StringBuilder(128);
		if(carparkId==null) carparkId=0;
		sbr.append(carparkId);
		if(areaNo==null) areaNo="";
		sbr.append(',').append(areaNo);
		if(channelNo==null) channelNo="";
		sbr.append(',').append(channelNo);
		if(passportTypeNo==null) passportTypeNo="";
		sbr.append(',').append(passportTypeNo);
		if(carTypeNo==null) carTypeNo="";
		sbr.append(',').append(carTypeNo);
		sbr.append(',').append(key);
		return sbr.toString();
	}
	
	@WritePermission
	@Permission("系统设置-业务设置-功能策略设置-修改设置")
	@Path("/updateCarparkStrategy.action")
	public void updateCarparkStrategy(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The key is the one the show action put on the row, and it carries the full scope of the
		// value.
		String key=request.getParameter("key");
		if((key==null)||(key.length()==0)){
			WebUtil.printFinshJson(1, "缺少键", response);
			return;
		}
		String value=request.getParameter("value");
		// The value is trimmed before both the length check and storage, so whitespace-only input
		// counts as missing.
		if((value==null)||((value=value.trim()).length()==0)){
			WebUtil.printFinshJson(1, "请输入值", response);
			return;
		}
		// The limit is in UTF-8 bytes, not characters. A 100-character Chinese value at 3 bytes
		// each is 300 bytes and is rejected.
		if(value.getBytes("UTF-8").length>255){
			WebUtil.printFinshJson(1, "输入的值过长", response);
			return;
		}
		CarparkStrategy g=this.toCarparkStrategy(key);
		if(g==null) {
			WebUtil.printFinshJson(1, "无效键", response);
			return;
		}
		CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		// The carpark id inside the key must equal the current context's carpark. The other scope
		// fields are taken from the key as they are.
		if(g.getCarpark_id().intValue()!=carpark_id.intValue()) {
			WebUtil.printFinshJson(1, "无效键", response);
			return;
		}
		SearchParam searchParam=new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
		searchParam.addEQ("channel_no", g.getChannel_no()).addEQ("passport_type_no", g.getPassport_type_no());
		searchParam.addEQ("area_no", g.getArea_no()).addEQ("car_type_no", g.getCar_type_no()).addEQ("strategy_name",g.getStrategy_name());
		searchParam.setOrerbySql("id");
		// The query includes the strategy name, so it targets a single setting at this scope.
		List<CarparkStrategy> dbStryegyList=commonDaoService.selectList(searchParam, CarparkStrategy.class, null);
		CarparkStrategy exist=null;
		if((dbStryegyList!=null)&&(!dbStryegyList.isEmpty())){
			// The loop keeps the last row, which is the highest id given the ordering by id.
			for(CarparkStrategy l:dbStryegyList){
				exist=l;
			}
		}
		Date now = ServiceUtil.getNow();
		if(exist==null){
			// A new row takes its id from the sequence, and its created and updated times are
			// equal.
			g.setCreated_time(now);
			g.setId(commonDaoService.getSequece("ck_common_seq"));
			g.setLast_updated_time(now);
			g.setProject_id(project_id);
			g.setStrategy_value(value);
			commonDaoService.insert(g);
			// The operation log is written only when the page sends a non-empty op_des.
			String op_des = request.getParameter("op_des");
			if(op_des!=null && op_des.length()>0)
				WebUtil.insertCarparkOperationLog(null, request, Constants.LOG_OP_CAT_10, Constants.LOG_OP_TYPE_CAT_10_1, op_des);
		}else if(!value.equals(exist.getStrategy_value())){
			// The update object sets only id, value and update time, so the other columns of the
			// existing row are left as they were. An unchanged value causes no write and no log.
			CarparkStrategy ud = new CarparkStrategy();
			ud.setId(exist.getId());
			ud.setStrategy_value(value);
			ud.setLast_updated_time(now);
			commonDaoService.updateByPrimeryKey(ud);
			String op_des = request.getParameter("op_des");
			if(op_des!=null && op_des.length()>0)
				WebUtil.insertCarparkOperationLog(null, request, Constants.LOG_OP_CAT_10, Constants.LOG_OP_TYPE_CAT_10_1, op_des);
		}
		// Success is reported whether the value was inserted, updated, or already equal.
		WebUtil.printFinshJson(0, "操作成功", response);
	}
	
}
