/*
 * Serves the car-owner management screens and their AJAX calls, all under the /manage action path.
 * showCarOwnerManage switches on the request parameter op. It renders the page, returns paged
 * owner rows with their passport numbers as table JSON, returns one owner's bound passports with
 * state flags and the allowed actions, or fills a template for one owner or one passport.
 * addCarOwner, delCarOwner and modifyCarOwner write the owner table. Every read and write is
 * filtered by the current carpark id from ServiceUtil's service context, and most also by the
 * project id. Passport-type and car-type names come from the DB config cache and
 * BasicSettingService.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance state, so every value a request needs is read from the request, the session or
 * the service context inside the handler.
 */
@Action(value="/manage")
public class CarparkCarOwnerAction {
	
	/**
	 * With no op it renders the full page; each other op writes either table JSON or a template
	 * page. An op value that matches no branch produces no output.
	 */
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({permissionQuery})")
	@LeftMenu(name="{menuCarOwnerManagement}",parent_name="{menuWebVehicleManagement}",order=212)
	@Path(value="/showCarOwnerManage.action")
	public void showCarOwnerManage(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		String op = request.getParameter("op");
		
		if(op== null){
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			// The BasicSettingService instance is fetched here for the car-type list; the
			// passport-type list comes from getPassportTypeList, which filters it.
			BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
			
			List<CarparkPassportType> passportTypeList = getPassportTypeList();
			
			request.setAttribute("passportTypeList", passportTypeList);
			
			List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
			
			request.setAttribute("carTypeList", carTypeList);
			
			// Attribute type 8 is the key under which owner attributes are grouped in the cache;
			// the same 8 is set on the synthetic remark entry below so it looks like one of them.
			Map<String, CarparkAttribute> carOwnerAttrMap =  ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(8);
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			
			request.setAttribute("today", df.format(new Date()));
			
			
			String platePrefix = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("DEFAULT_PLATE_PREFIX");
			// A missing strategy value becomes an empty string, so the page never receives null as
			// the plate prefix.
			if(platePrefix == null || platePrefix.length()==0){
				platePrefix="";
			}
			
			request.setAttribute("platePrefix", platePrefix);
			
			List<CarparkAttribute> carOwnerAtrrList = new ArrayList<CarparkAttribute>();
			if(carOwnerAttrMap!=null && !carOwnerAttrMap.isEmpty()){
				for(CarparkAttribute t: carOwnerAttrMap.values()){
					carOwnerAtrrList.add(t);
				}
			}
			// A synthetic remark attribute with id -1 is always appended, so carOwnerAtrrList has
			// at least one entry even when the cache holds no owner attributes.
			// carOwnerAtrrListSize is therefore at least 1.
			CarparkAttribute t = new CarparkAttribute();
			t.setId(-1L);
			t.setAttribute_key("remark");
			t.setAttribute_value(L.get("labelRemark"));
			t.setAttribute_type(8);
			
			carOwnerAtrrList.add(t);
			
			request.setAttribute("carOwnerAttrMap", carOwnerAttrMap);
			request.setAttribute("carOwnerAtrrList", carOwnerAtrrList);
			request.setAttribute("carOwnerAtrrListSize", carOwnerAtrrList.size());
			
			WebUtil.showMainContentWithHead(L.get("menuCarOwnerManagement"), "carparkCarOwnerManage", request, response);
			
			return;
		}
		if(op.equals("queryList")){
			Pagination p = WebUtil.getPagination(request);
			String attr_value = request.getParameter("q_attr_value");
			String attr = request.getParameter("q_attr");
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Integer carpark_id =ServiceUtil.getServiceContext().getCarparkId();
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			
			// Searching switches to the passport table only when attr starts with "a," and the
			// trimmed value is non-empty. Any other attr with a comma past position 0 searches the
			// owner table itself.
			boolean byPassportType = false;
			if(attr!=null && attr.length()>0){
				if(attr_value!=null){
					// This trim also affects the owner-table branch, which checks attr_value again
					// but does not trim it itself.
					attr_value = attr_value.trim();
					if(attr_value.length()>0){
						if(attr.startsWith("a,")){//属性查询
							byPassportType = true;
						}
						
					}
				}
			}
			
			List<Map<String, Object>> carOwnerList = null;
			Map<String,List<String>> plateListMap = null;
			List<Map<String,Object>> pateList = null;
			
			// In the passport branch, pagination counts distinct owners rather than passports. An
			// owner with three matching passports therefore occupies one row.
			if(byPassportType){
				if(p.isNeedQueryCount()){
					SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassport.class));
					String likeColumn = getQueryColumn(attr, CarparkPassport.class);
					if(likeColumn!=null){
						sp.addLike(likeColumn,attr_value);
					}
					// The count is wanted only when the Pagination asks for it. Clearing the flag
					// afterwards and storing the total lets getRecordsCount() drive the next step.
					sp.setQueryFields("COUNT(DISTINCT car_owner_no) AS c");
					sp.addEQ("carpark_id",carpark_id);
					sp.addEQ("project_id", project_id);
					
					Map<String,Object> countMap = commonDaoService.selectOne(sp);
					long count = 0;
					if(countMap!=null && !countMap.isEmpty()){
						Object c = countMap.get("c");
						if(c!=null){
							// The COUNT column type depends on the JDBC driver, so Long, Integer
							// and any other number (through its string form) are each accepted. A
							// null or missing value leaves the count at 0.
							if(c instanceof Long){
								count = (Long)c;
							}else if(c instanceof Integer){
								count = (Integer)c;
							}else{
								count = Long.valueOf(c.toString());
							}
						}
					}
					p.setNeedQueryCount(false);
					p.setRecordsCount(count);
				}
				// With zero records the data query is skipped, carOwnerList stays null, and an
				// empty list is returned further down.
				if(p.getRecordsCount()>0){
					SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassport.class));
					String likeColumn = getQueryColumn(attr, CarparkPassport.class);
					if(likeColumn!=null){
						sp.addLike(likeColumn,attr_value);
					}
					sp.addEQ("carpark_id",carpark_id);
					sp.addEQ("project_id", project_id);
					sp.setQueryFields("DISTINCT car_owner_no");
					sp.setOrder_by("car_owner_no");
					
					// Only this query is paged (with p); it yields one page of distinct owner
					// numbers in car_owner_no order.
					List<Map<String, Object>> carownerNoMapList = commonDaoService.selectList(sp, p);
					if(carownerNoMapList!=null && !carownerNoMapList.isEmpty()){
						sp = new SearchParam();
						// A single owner number uses an equality test and several use IN. Both
						// forms then serve the owner query and the passport query that reuse this
						// SearchParam.
						if(carownerNoMapList.size()!=1){
							for(Map<String, Object> ob: carownerNoMapList){
								sp.addIN("car_owner_no", ob.get("car_owner_no"));
							}
						}else{
							sp.addEQ("car_owner_no", carownerNoMapList.get(0).get("car_owner_no"));
						}
						
						sp.addEQ("carpark_id",carpark_id);
						sp.addEQ("project_id", project_id);
						sp.setOrder_by("car_owner_no");
						// The same SearchParam, now carrying the owner-number filter and the
						// carpark and project equalities, is pointed at the owner table and read
						// without paging.
						sp.setTableName(commonDaoService.getTableName(CarparkCarOwner.class));
						carOwnerList = commonDaoService.selectList(sp, null);
						
						// The SearchParam is reused a second time for the passport table with
						// ordering cleared. Because it no longer carries the LIKE condition, every
						// passport of the listed owners is returned, not only the matching ones.
						sp.setTableName(commonDaoService.getTableName(CarparkPassport.class));
						sp.setOrder_by(null);
						sp.setQueryFields("car_owner_no","register_plate","passport_number" );
						
						pateList = commonDaoService.selectList(sp, null);
					}
				}
			}else{
				SearchParam sp = new SearchParam();
				
				// A LIKE condition is added only when attr has a comma after its first character
				// and getQueryColumn confirms the name is a car-owner property. Otherwise all
				// owners of the carpark and project are listed.
				if(attr!=null && attr.length()>0 && attr_value!=null && attr_value.length()>0){
					int xa = attr.indexOf(',');
					if(xa>0){
						String likeColumn = getQueryColumn(attr, CarparkCarOwner.class);
						if(likeColumn!=null){
							sp.addLike(likeColumn,attr_value);
						}
					}
				}
				sp.addEQ("carpark_id",carpark_id);
				sp.addEQ("project_id", project_id);
				
				sp.setOrder_by("id DESC");
				sp.setTableName(commonDaoService.getTableName(CarparkCarOwner.class));
				
				// Here the owner rows themselves are paged, newest id first.
				carOwnerList = commonDaoService.selectList(sp, p) ;
				
				if(carOwnerList!=null && !carOwnerList.isEmpty()){
					// The passports of the current page's owners are loaded in one query. As
					// above, one owner uses an equality test and several use IN.
					sp = new SearchParam(commonDaoService.getTableName(CarparkPassport.class));
					sp.setQueryFields("car_owner_no","register_plate","passport_number" );
					sp.addEQ("carpark_id",carpark_id);
					sp.addEQ("project_id", project_id);
					
					if(carOwnerList.size()!=1){
						for(Map<String, Object> o: carOwnerList){
							sp.addIN("car_owner_no",o.get("car_owner_no"));
						}
					}else{
						sp.addEQ("car_owner_no", carOwnerList.get(0).get("car_owner_no"));
					}
					
					pateList = commonDaoService.selectList(sp, null);
				}
				
			}
			
			if(carOwnerList!=null){
				if(pateList!=null && !pateList.isEmpty()){
					// Passport rows are grouped by owner number. The value collected per owner is
					// passport_number, in query order, and rows with an empty owner number or an
					// empty number are skipped.
					plateListMap = new  HashMap<String,List<String>>();
					for(Map<String, Object> map: pateList){
						String car_owner_no = (String) map.get("car_owner_no");
						String register_plate = (String) map.get("passport_number");
						if(car_owner_no!=null && car_owner_no.length()>0){
							if(register_plate!=null && register_plate.length()>0){
								List<String> list = plateListMap.get(car_owner_no);
								if(list==null){
									list = new LinkedList<String>();
									plateListMap.put(car_owner_no, list);
								}
								list.add(register_plate);
							}
						}
					}
				}
				// One shared empty list serves every owner without passports, so no row gets a
				// null plateList.
				List<String> emptyList = new ArrayList<String>(0);
				for(Map<String, Object> cr: carOwnerList){
					List<String> poyk = null;
					if(plateListMap==null){
						poyk = null;
					}else{
						poyk = plateListMap.get(cr.get("car_owner_no"));
					}
					if(poyk==null){
						poyk = emptyList;
					}
					cr.put("plateList", poyk);
					
					// Null columns become empty strings so every row carries a string for each
					// field the table reads, including attribute1 through attribute10.
					if(cr.get("car_owner_name")==null){
						cr.put("car_owner_name", "");
					}
					if(cr.get("address")==null){
						cr.put("address", "");
					}
					if(cr.get("phone_number")==null){
						cr.put("phone_number", "");
					}
					if(cr.get("id_number")==null){
						cr.put("id_number", "");
					}
					if(cr.get("email")==null){
						cr.put("email", "");
					}
					if(cr.get("driver_number")==null){
						cr.put("driver_number", "");
					}
					if(cr.get("remark")==null){
						cr.put("remark", "");
					}
					for(int i=1;i<=10;i++){
						if(cr.get("attribute"+i)==null){
							cr.put("attribute"+i, "");
						}
					}
				}
			}else{
				// carOwnerList is still null only when the passport search found no records or no
				// owner numbers, and an empty list is then sent with the count.
				carOwnerList = new ArrayList<Map<String,Object>>(0);
			}
			
			WebUtil.printTableListJson(request, response, carOwnerList, p.getRecordsCount());
			
		}else if(op.equals("loadBindPlates")){
			Pagination p = WebUtil.getPagination(request);
			
			String car_owner_no = request.getParameter("car_owner_no");
			
			// A missing owner number answers with a zero-record table and no query.
			if(car_owner_no==null || car_owner_no.length()==0){
				p.setRecordsCount(0);
				p.calculatePage();
				WebUtil.printTableListJson(request, response, null, p.getRecordsCount());
				return;
			}
			
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			
			// The passports of one owner are filtered by carpark only, not by project, and are
			// paged by id.
			List<Map<String, Object>> pdataList = commonDaoService.selectList(new  SearchParam(commonDaoService.getTableName(CarparkPassport.class))
			.addEQ("car_owner_no",car_owner_no)
			.addEQ("carpark_id",carpark_id)
			.setOrerbySql("id")
			, p);
			
			if(pdataList!=null && !pdataList.isEmpty()){
				Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
				Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
				
				// now keeps the current time down to the second, and today_time is midnight today.
				// The same Calendar is later reused to truncate each deadline, which does not
				// change the two Dates already taken.
				Calendar today = Calendar.getInstance();
				today.set(Calendar.MILLISECOND, 0);
				Date now = today.getTime();
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.HOUR_OF_DAY, 0);
				Date today_time = today.getTime();
				
				// The session's permission set decides which action links each row gets. A missing
				// set means no permission-gated links.
				Set<?> permissions = (Set<?>) request.getSession(false).getAttribute("MANAGE_USER_PERMISSIONS");
				if(permissions == null){
					permissions = Collections.EMPTY_SET;
				}
				
				// deadlinestr1 uses the service context's date locale with a medium date and a
				// short time, while deadlinestr is always yyyy-MM-dd.
				java.text.DateFormat dfx  = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,  
		                java.text.DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
				
				for(Map<String, Object> map : pdataList){
					if(map.get("register_plate")==null){
						map.put("register_plate", "");
					}
					if(map.get("balance")==null){
						map.put("balance", Constants.MONEY_ZERO);
					}
					
					if(map.get("vehicle_number")==null){
						map.put("vehicle_number", "");
					}
					
					
					CarparkCarType carType = carTypeMap.get(map.get("car_type_no"));
					if(carType != null){
						map.put("car_type_name", carType.getCar_type_name());
					}else{
						map.put("car_type_name", "");
					}

					CarparkPassportType passportType = passportTypeMap.get(map.get("passport_type_no"));
					if(passportType!=null){
						map.put("passport_type_name",passportType.getPassport_type_name());
						map.put("pass_type",passportType.getPass_type());
					}else{
						map.put("pass_type",0);
						map.put("passport_type_name","");
					}
					// The cast requires passport_state to be a non-null Integer in every row.
					int passportState = (Integer) map.get("passport_state");
					Date xdeadline = (Date) map.get("deadline");
					if(xdeadline!=null){
						today.setTime(xdeadline);
						today.set(Calendar.MILLISECOND, 0);
						today.set(Calendar.SECOND, 0);
						today.set(Calendar.MINUTE, 0);
						today.set(Calendar.HOUR_OF_DAY, 0);
						Date xdeadline1 = today.getTime();
						// 判断是否过期
						int days = 0;
						// A deadline before midnight today marks the row expired (xepire).
						// Otherwise days counts whole days from today's midnight to the deadline's
						// midnight, and fewer than 7 sets x7epire. For example, a deadline 3 days
						// ahead gives diff = 3 days, so days = 3 and the row is flagged.
						if(xdeadline.before(today_time)){
							map.put("xepire", Boolean.TRUE);
						}else{
							long diff = xdeadline1.getTime() - today_time.getTime();
							
							days = (int) TimeUnit.MILLISECONDS.toDays(diff);
							if(days<7){
								map.put("x7epire", Boolean.TRUE);
							}
						}
						
						map.put("deadlinestr", new SimpleDateFormat("yyyy-MM-dd").format(xdeadline));
						map.put("deadlinestr1", dfx.format(xdeadline));
						// For pass_type 2, remainDays defaults to the days-to-deadline value above
						// but is recomputed for two states. In state 2, with a stop_date on or
						// before midnight today and not after the deadline, it becomes the days
						// from stop_date to the deadline midnight plus one; a stop 4 days ago at
						// midnight with a deadline 10 days ahead gives 14 + 1 = 15. In state 0,
						// with a start_date after today's midnight and not after the deadline, it
						// is the days from start to the deadline.
						if(passportType!=null && passportType.getPass_type()==2){//月票
							if(passportState==2){
								Date _stopDate = (Date) map.get("stop_date");
								if(_stopDate!=null &&_stopDate.after(today_time) == false){
									if(_stopDate.after(xdeadline)==false){
										long diff = xdeadline1.getTime() - _stopDate.getTime();
										days = (int) TimeUnit.MILLISECONDS.toDays(diff);
										days+=1;
									}
								}
							}else if(passportState==0){
								Date _startDate = (Date) map.get("start_date");
								if(_startDate!=null && _startDate.after(today_time) ){
									if(_startDate.after(xdeadline)==false){
										long diff = xdeadline1.getTime() - _startDate.getTime();
										days = (int) TimeUnit.MILLISECONDS.toDays(diff);
									}
								}
							}
							// Zero or negative days, which also covers expired passports where
							// days stays 0, leave remainDays unset, and it then becomes an empty
							// string below.
							if(days>0){
								map.put("remainDays", String.valueOf(days));
							}
						}
					}else{
						map.put("deadline", "");
						map.put("deadlinestr", "");
					}
					if(map.get("remainDays")==null){
						map.put("remainDays", "");
					}
					// 判断是否未生效
					Date start_date = (Date) map.get("start_date");
					if(start_date!=null){
						if(start_date.after(now)){
							map.put("notStart", Boolean.TRUE);
						}
					}
					// 判断是未生效停用
					if(passportState==2){
						Date stop_date = (Date) map.get("stop_date");
						if(stop_date!=null){
							if(stop_date.after(today_time) ){
								map.put("notStopped", Boolean.TRUE);
							}
						}
					}
					// A LinkedHashMap keeps the order in which actions are added, which becomes
					// the order of actionList. The permission-set lookups use the action paths,
					// while the stored keys are the links the table calls.
					Map<String, String> operationMap = new LinkedHashMap<String, String>();
					if(passportType!=null){
						//可以修改充值金额 充值日期
						if(passportState==0 && map.get("notStart")==null ){
							if(passportType.getPass_type() == 2 ){
								if(permissions.contains("/manage/updatePassportRechageDate.action")){
									operationMap.put("/manage/updatePassportRechageDate.action", L.get("menuVehicleRegOp7"));
								}
							}else if(passportType.getPass_type() == 1){
								if(permissions.contains("/manage/updatePassportRechageFee.action")){
									operationMap.put("/manage/updatePassportRechageFee.action", L.get("menuVehicleRegOp8"));
								}
							}
						}
					}
					// Each row gets the detail link. Its label is the edit label when the user
					// holds updateCarparkPassport and the view label otherwise.
					if(permissions.contains("/manage/updateCarparkPassport.action")){
						operationMap.put("/manage/showPlateManage.action?op=showPassportDetail",L.get("menuVehicleRegOp2"));//修改车辆信息
					}else{
						operationMap.put("/manage/showPlateManage.action?op=showPassportDetail",L.get("labelViewDetails"));//查看详情
					}
					
					// 加入黑名单|移除黑名单
					if(permissions.contains("/manage/updatePassportPlateBlackList.action") && map.get("notStart")==null ){
						if(passportState==0){
							operationMap.put("/manage/updatePassportPlateBlackList.action?xp=1",L.get("labelAddToBlackList"));
						}else if(passportState==1){
							operationMap.put("/manage/updatePassportPlateBlackList.action?xp=0",L.get("labelRemoveFromBlackList"));
						}
					}
					
					// 激活 及停用
					if(passportType!=null){
						// Activate and deactivate are offered only for types whose
						// passport_type_number is not 0. A state-0 passport with a start after
						// midnight today is offered activation rather than deactivation.
						if(passportType.getPassport_type_number()!=0){
							if(permissions.contains("/manage/updatePassportPlateStop.action")){
								if(passportState==2){
									operationMap.put("/manage/updatePassportPlateStop.action?xp=0", L.get("labelActivatePlateOrCard"));
								}else if(passportState==0){
									if(start_date!=null && start_date.after(today_time)){
										operationMap.put("/manage/updatePassportPlateStop.action?xp=0", L.get("labelActivatePlateOrCard"));
									}else{
										operationMap.put("/manage/updatePassportPlateStop.action?xp=1", L.get("labelDeactivatePlateOrCard"));
									}
								}
							}
						}
						if(passportType.getPass_type()==2){ //月票
							if(passportState==0 && map.get("notStart")==null){
								if(permissions.contains("/manage/updatePassportPlateValidDate.action")){
									operationMap.put("/manage/updatePassportPlateValidDate.action", L.get("menuVehicleRegOp5"));
								}
							}
						}
						
						if(passportState==0 && map.get("notStart")==null ){
							if(passportType.getPass_type() == 2 ){
							}else{
								if(passportType.getPass_type() == 1 ){
								}else{
								}
							}
						}
						
					}
					if(permissions.contains("/manage/delCarparkPassport.action")){
						operationMap.put("/manage/delCarparkPassport.action",  L.get("menuVehicleRegOp6"));//解除绑定
					}
					
					// The map is copied into KeyValueEntry pairs in insertion order, so each row
					// carries an ordered list of path and label pairs.
					List<KeyValueEntry<String, String>> actionList = new LinkedList<KeyValueEntry<String,String>>();
					for(Map.Entry<String, String> en: operationMap.entrySet()){
						actionList.add(new KeyValueEntry<String, String>(en.getKey(),en.getValue()));
					}
					
					map.put("actionList", actionList);
				}
			}
			
			WebUtil.printTableListJson(request, response, pdataList, p.getRecordsCount());
			
		}else if(op.equals("showCarOwnerDetail")){
			// A missing or non-numeric id answers with the 404notfound text instead of an error.
			String _id = request.getParameter("id");
			if(_id==null || _id.length()==0){
				WebUtil.printFinshHtml(response,"404notfound");
				return;
			}
			Long id ;
			try{
				id = Long.valueOf(request.getParameter("id"));
			}catch(Exception ex){
				WebUtil.printFinshHtml(response,"404notfound");
				return;
			}
			
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// The owner must belong to the current carpark and project. Otherwise the request is
			// answered as not found.
			Map<String,Object> carOwner = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkCarOwner.class))
			.addEQ("id", id).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()).addEQ("project_id", ServiceUtil.getServiceContext().getProjectId()));
			
			if(carOwner==null){
				WebUtil.printFinshHtml(response,"404notfound");
				return;
			}
			BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
			List<CarparkPassportType> passportTypeList = getPassportTypeList();
			
			request.setAttribute("passportTypeList", passportTypeList);
			
			List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
			
			request.setAttribute("carTypeList", carTypeList);

			request.setAttribute("carOwner", carOwner);
			
			WebUtil.dispathTemplatePage("carparkCarOwnerManage", request, response);
			
		}else if(op.equals("showPassportDetail")){
			String _id = request.getParameter("id");
			
			if(_id==null || _id.length()==0){
				WebUtil.printFinshHtml(response,"404notfound");
				return;
			}
			Long id ;
			try{
				id = Long.valueOf(request.getParameter("id"));
			}catch(Exception ex){
				WebUtil.printFinshHtml(response,"404notfound");
				return;
			}
			
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// This passport lookup is scoped by carpark only.
			Map<String,Object> passportMap = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkPassport.class))
			.addEQ("id", id).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()));
			
			
			if(passportMap==null){
				WebUtil.printFinshHtml(response,"404notfound");
				return;
			}
			
			request.setAttribute("passportMap", passportMap);
			
			BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
			List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
			
			request.setAttribute("carTypeList", carTypeList);
			
			List<CarparkPassportType> passportTypeList = getPassportTypeList();
			
			request.setAttribute("passportTypeList", passportTypeList);
			
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			
			// The type objects and their names are attached only when the cached maps know the
			// numbers. Otherwise the template gets no passportType or carType entry.
			CarparkPassportType passportType = passportTypeMap.get( passportMap.get("passport_type_no"));
			if(passportType!=null){
				passportMap.put("passportType", passportType);
				passportMap.put("passport_type_name", passportType.getPassport_type_name());
			}
			
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			
			CarparkCarType carType = carTypeMap.get( passportMap.get("car_type_no"));
			
			if(carType!=null){
				passportMap.put("carType", carType);
				passportMap.put("car_type_name", carType.getCar_type_name());
			}
			
			Calendar today = Calendar.getInstance();
			today.set(Calendar.MILLISECOND, 0);
			Date now = today.getTime();
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.HOUR_OF_DAY, 0);
			Date today_time = today.getTime();
			
			Date xdeadline = (Date) passportMap.get("deadline");
			if(xdeadline!=null){
				// 判断是否过期
				if(xdeadline.before(today_time)){
					passportMap.put("xepire", Boolean.TRUE);
				}else{
					long diff = xdeadline.getTime() - today_time.getTime();
					int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
					if(days<=7){
						passportMap.put("x7epire", Boolean.TRUE);
					}
				}
			}
			// The cast requires passport_state to be non-null, as in the list view.
			int passportState = (Integer) passportMap.get("passport_state");
			Date start_date = (Date) passportMap.get("start_date");
			if(start_date!=null){
				if(start_date.after(now) == true){
					passportMap.put("notStart", Boolean.TRUE);
				}
			}
			
			// 判断是未生效停用
			if(passportState==2){
				Date stop_date = (Date) passportMap.get("stop_date");
				if(stop_date!=null){
					if(stop_date.after(today_time) == true){
						passportMap.put("notStopped", Boolean.TRUE);
					}
				}
			}
			
			WebUtil.dispathTemplatePage("carparkCarOwnerManage", request, response);
		}
	}
	
	/**
	 * Takes the text after the first comma of attr, or the whole string when it has no comma, and
	 * removes double quotes, single quotes and spaces. The result is returned only if it is a
	 * property name of beanClass, and null otherwise. For example, "a, register_plate" yields
	 * "register_plate" only when the passport bean exposes that property. Only a returned name is
	 * ever used as a LIKE column.
	 */
	private static String getQueryColumn(String attr, Class<?> beanClass) {
		int xa = attr.indexOf(',');
		String name = attr.substring(xa+1).replaceAll("\"", "").replaceAll("'","").replaceAll(" ", "");
		Set<String> fieldNames = JavaBeanUtil.getGetSetMethods(beanClass).keySet();
		return fieldNames.contains(name) ? name : null;
	}
	
	/**
	 * Fetches the cached passport-type list and removes types with pass_type 5 and pass_type 0
	 * types whose use_muti_car is not 1. The removal happens on the list the service returned,
	 * through its iterator. A null list becomes an empty LinkedList.
	 */
	private List<CarparkPassportType> getPassportTypeList() {
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();
		
		if(passportTypeList==null){
			passportTypeList = new LinkedList<CarparkPassportType>();
		}
		if(passportTypeList.isEmpty()){
			return passportTypeList;
		}
		Iterator<CarparkPassportType> its = passportTypeList.iterator();
		while(its.hasNext()){
			CarparkPassportType t = its.next();
			if(t.getPass_type()==5){
				its.remove();
				continue;
			}
			if(t.getPass_type()==0 && t.getUse_muti_car()!=1){
				its.remove();
			}
		}
		
		return passportTypeList;
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({permissionAdd})")
	@Path(value="/addCarOwner.action")
	public void addCarOwner(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String car_owner_name = request.getParameter("car_owner_name");
		// Double quotes are stripped before the trim. An empty result after both steps answers
		// with code 1 and a please-enter message.
		if(car_owner_name !=null&& car_owner_name.length()>0){
			car_owner_name = car_owner_name.replaceAll("\"", "");
		}
		if(car_owner_name==null || (car_owner_name = car_owner_name.trim()).length()==0){
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("carOwnerName")), response);
			return;
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		car_owner_name = ServiceUtil.getString(car_owner_name, 100);; 
		
		CarparkCarOwner addowner = new CarparkCarOwner();
		addowner.setCar_owner_name(car_owner_name);
		
		JavaBeanMap beanMap = new JavaBeanMap(addowner);
		
		// Every bean property not in notSet is copied from a request parameter of the same name,
		// trimmed. Absent parameters leave the property untouched. Identity, scope, time and
		// balance fields are excluded here and set by the server below.
		Set<String> names = beanMap.keySet();
		
		Set<String> notSet = ServiceUtil.toSet(
				"id",
				"car_owner_no",
				"car_owner_name",
				"sex",
				"birthday",
				"head_photo",
				"created_time",
				"last_updated_time",
				"project_id",
				"carpark_id",
				"account_balance"
		);
		
		for(String name : names){
			if(!notSet.contains(name)){
				String pv = request.getParameter(name);
				if(pv != null){
					pv=pv.trim();
					beanMap.put(name, pv);
				}
			}
		}
		
		String _sex = request.getParameter("sex");
		int sex = 0;
		
		// Sex is 1 only for the exact input 1. Any other number, non-numeric text or an empty
		// value gives 0.
		if(_sex != null && _sex.length() > 0){
			try{
				sex = Integer.parseInt(_sex);
				if(sex!=1){
					sex=0;
				}
			}catch(Exception ex){}
		}
		addowner.setSex(sex);
		
		
		String birthday = request.getParameter("birthday");
		
		
		// A birthday not in yyyy-MM-dd form throws from parse, and the exception leaves the method
		// because it declares throws Exception.
		if(birthday != null && birthday.length() > 0){
			addowner.setBirthday(new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(birthday).getTime()));
		}
		
		Date now = WebUtil.getNow();
		
		addowner.setCreated_time(now);
		addowner.setLast_updated_time(now);
		addowner.setProject_id(project_id);
		
		addowner.setCarpark_id(carpark_id);
		
		// The id must be drawn from the sequence first, because the owner number is derived from
		// it. An id of 1042, for example, yields car_owner_no "C1042".
		addowner.setId(commonDaoService.getSequece("ck_common_seq"));
		
		addowner.setCar_owner_no("C" + addowner.getId());
		
		commonDaoService.insert(addowner);
		
		WebUtil.printFinshJson(0, "success",ServiceUtil.toStringMap(addowner, ""), response);
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({permissionDelete})")
	@Path(value="/delCarOwner.action")
	public void delCarOwner(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		// A missing or non-numeric id throws NumberFormatException out of the handler.
		Long id = Long.valueOf(request.getParameter("id"));
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		CarparkCarOwner addowner = commonDaoService.selectOne(new SearchParam().
		addEQ("id", id).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkCarOwner.class);
		
		// An owner that does not exist in this carpark and project is reported as a success, so
		// repeating a delete does not fail.
		if(addowner==null){
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}
		
		
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkPassport.class)).
		addEQ("car_owner_no", addowner.getCar_owner_no()).
		addEQ("carpark_id", carpark_id).
		addEQ("project_id", project_id)
		);
		
		// An owner with any passport still bound in this carpark and project is refused with code
		// 1. Passports must be unbound first.
		if(count>0){
			//请先解除绑定车辆
			WebUtil.printFinshJson(1, L.get("deleteVehicleFirst"), response);
			return;
		}
		
		// The delete filters by id alone; the scoped lookup above already confirmed the record
		// belongs to this carpark and project.
		commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkCarOwner.class)).addEQ("id", id));
		
		WebUtil.printFinshJson(0, "Success", response);
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({permissionModify})")
	@Path(value="/modifyCarOwner.action")
	public void modifyCarOwner(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		Long id ;
		
		try{
			id = Long.valueOf(request.getParameter("id"));
		}catch(Exception ex){
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		// updateFields is a comma-separated list of the property names the client wants changed,
		// and at least one character is required.
		String updateFields = request.getParameter("updateFields");
		if(updateFields == null || updateFields.length()==0){
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		// This lookup is scoped by carpark but not by project.
		CarparkCarOwner oldowner = commonDaoService.selectOne(new SearchParam().
		addEQ("id", id).addEQ("carpark_id", carpark_id), CarparkCarOwner.class);
		
		if(oldowner==null){
			WebUtil.printFinshJson(1, L.get("errorCarownerData"), response);
			return;
		}
		
		final String m_car_owner_name = "car_owner_name";
		
		Set<String> filedNames = JavaBeanUtil.getGetSetMethods(CarparkCarOwner.class).keySet();
		
		// Unlike addCarOwner, car_owner_name is not excluded here; it is validated separately
		// inside the loop.
		Set<String> notSet = ServiceUtil.toSet(
				"id",
				"car_owner_no",
				"sex",
				"birthday",
				"head_photo",
				"created_time",
				"last_updated_time",
				"project_id",
				"carpark_id",
				"account_balance"
		);
		
		String carOwnerTableName = commonDaoService.getTableName(CarparkCarOwner.class);
		JavaBeanMap carOwMap = new JavaBeanMap(oldowner);
		CommonParam updateP = new CommonParam(carOwnerTableName);
		
		String[] updateFNames = updateFields.split(",");
		// Blank names, names in notSet and names that are not bean properties are skipped, as are
		// parameters absent from the request. For example, "phone_number, id" updates only
		// phone_number, because id is in notSet.
		for(String s : updateFNames){
			s=s.trim();
			if(s.length() ==0){
				continue;
			}
			if(notSet.contains(s)){
				continue;
			}
			
			if(filedNames.contains(s) == false){
				continue;
			}
			
			String value = request.getParameter(s);
			
			if(value!=null){
				value = value.trim();
				
				if(m_car_owner_name.equals(s)){
					if(value !=null&& value.length()>0){
						value = value.replaceAll("\"", "");
					}
					// A name that becomes empty after trimming and quote removal aborts the whole
					// update with code 1, and nothing is written.
					if(value.length()==0){
						WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("carOwnerName")), response);
						return;
					}
					value = ServiceUtil.getString(value, 100);
					updateP.addUpdate(s, value);
					carOwMap.put(s, value);
				}else{
					updateP.addUpdate(s, value);
					carOwMap.put(s, value);
				}
			}
		}
		
		// Birthday and sex are applied whenever their parameters are present, regardless of
		// updateFields. A bad birthday aborts with a time-format error before any write.
		String birthday = request.getParameter("birthday");
		if(birthday!=null && birthday.length() > 0){
			try{
				Date _birthday = new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(birthday).getTime());
				updateP.addUpdate("birthday", _birthday);
				carOwMap.put("birthday", _birthday);
			}catch(Exception ex){
				WebUtil.printFinshJson(1, L.get("tipTimeFormatError"), response);
				return;
			}
		}
		
		
		String _sex = request.getParameter("sex");
		
		if(_sex!=null && _sex.length()>0){
			int sex = 0;
			if(_sex != null && _sex.length() > 0){
				try{
					sex = Integer.parseInt(_sex);
					if(sex!=1){
						sex=0;
					}
				}catch(Exception ex){}
			}
			updateP.addUpdate("sex", sex);
			carOwMap.put("sex", sex);
		}
		
		// When nothing is to be updated, the method answers success without a write, and
		// last_updated_time stays unchanged.
		if(updateP.getUpdateKeyValues() ==null || updateP.getUpdateKeyValues().isEmpty()){
			//没需要更新数据
			WebUtil.printFinshJson(0, "success", response);
			return;
		}
		
		updateP.addUpdate("last_updated_time", ServiceUtil.getNow());
		// The WHERE clause combines carpark_id and id, the same scope as the lookup above.
		updateP.addEQ("carpark_id", carpark_id);
		updateP.addEQ("id", id);
		commonDaoService.update(updateP);
		// The response is built from oldowner, the bean that carOwMap wraps, rather than being
		// read back from the database.
		WebUtil.printFinshJson(0, "success",ServiceUtil.toStringMap(oldowner, ""), response);
	}
}
