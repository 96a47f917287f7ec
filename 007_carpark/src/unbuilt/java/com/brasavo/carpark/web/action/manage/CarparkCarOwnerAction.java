/*
 * Serves the car owner management screens under "/manage". A single display handler branches on
 * the "op" parameter: it renders the page shell, a paginated owner table, one owner's detail, the
 * passports bound to an owner, or one passport's detail. Separate handlers add, delete and modify
 * owners and answer with JSON codes. The handlers take the carpark and project ids from
 * ServiceUtil's shared context and add them as equality filters to most queries. Owner and
 * passport rows travel as column-name maps, enriched with derived keys and put on the request for
 * the "carparkCarOwnerManage" template, while passport type rules come from the cached DB config.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.ValidateUtil;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.vo.PaginationDisplay;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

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
 * The class declares no fields, and every handler looks up its services through ServiceUtil on
 * each call, so no state is carried between requests.
 */
@Action("/manage")
public class CarparkCarOwnerAction {
	/**
	 * Every branch first puts today's date, the plate prefix and the owner custom attributes on
	 * the request. A null op renders the full page with its head, and the known ops fill the
	 * template. An unknown op writes no response at all.
	 */
	@Permission("业务办理-车辆/车主管理-车主注册与管理(查询)")
	@LeftMenu(name = "车主注册与管理", parent_name = "车辆/车主管理", order = 212)
	@Path("/showCarOwnerManage.action")
	public void showCarOwnerManage(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final String op = request.getParameter("op");//操作
		// The unchecked cast relies on the cached entry under key 8 being a String-keyed map of
		// attributes; a null entry just skips the attribute block below.
		final Map<String, CarparkAttribute> carOwnerAttrMap = (Map<String, CarparkAttribute>) ServiceUtil
				.getServiceContext().getDBConfigCache().getAttributeTypeMap()
				.get(8);//车主自定义信息属性
		// SimpleDateFormat is not thread-safe, so each request builds its own instance rather than
		// sharing one.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		request.setAttribute("today", df.format(new Date()));//当前日期
		String platePrefix = ServiceUtil.getServiceContext()
				.getDBConfigCache()
				.getCarparkStrategyValue("DEFAULT_PLATE_PREFIX");
		// Both a missing and an empty strategy value fall back to the built-in prefix, so the
		// template always receives a non-empty prefix.
		if (platePrefix == null || platePrefix.length() == 0) {
			platePrefix = "粤B";
		}
		request.setAttribute("platePrefix", platePrefix);//默认的车牌前缀
		// The list copy follows the map's iteration order. When there are no attributes, none of
		// the three request attributes is set, so the template must cope with their absence.
		if (carOwnerAttrMap != null && !carOwnerAttrMap.isEmpty()) {
			final List<CarparkAttribute> carOwnerAtrrList = new ArrayList<CarparkAttribute>();
			request.setAttribute("carOwnerAttrMap", carOwnerAttrMap);
			Iterator<CarparkAttribute> t = carOwnerAttrMap.values().iterator();
			while (t.hasNext()) {
				carOwnerAtrrList.add(t.next());
			}
			request.setAttribute("carOwnerAtrrList", carOwnerAtrrList);//车主信息列表
			request.setAttribute("carOwnerAtrrListSize", carOwnerAtrrList
					.size());//自定义信息数量
		}
		if (op == null) {
			WebUtil.showMainContentWithHead("车主注册与管理",
					"carparkCarOwnerManage", request,
					response);
		} else if ("showCarOwnerTable".equals(op)) {
			// Pagination state comes from the request. In the passport search only, its count flag
			// decides whether a COUNT query runs first.
			final Pagination p = WebUtil.getPagination(request);
			String attr_value = request.getParameter("attr_value");//车主属性值
			final String attr = request.getParameter("attr");//车主属性名
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			// The passport-side search is chosen only when attr has the form "a,<field>" and
			// <field> is a real CarparkPassport bean property. The value must also be non-empty
			// after trimming. For example, attr "a,register_plate" with value " B123 " becomes a
			// LIKE on register_plate with "B123". Checking the property name keeps arbitrary
			// request text out of the column position.
			boolean byPassportType = false;
			if (attr != null && attr.length() > 0 && attr_value != null
					&& (attr_value = attr_value.trim()).length() > 0
					&& attr.startsWith("a,")
					&& isBeanProperty(new CarparkPassport(), attr.substring(2))) {
				byPassportType = true;
			}
			// The account-balance strategy must be exactly "1"; any other value, including null,
			// leaves the flag unset.
			if ("1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
					.getCarparkStrategyValue(
							"CAR_OWNER_ACCOUNT_BALANCE"))) {
				request.setAttribute("carownerAccountSupport", "true");//启用账户
			}
			List<Map<String, Object>> carOwnerList = null;
			Map<String, List<String>> plateListMap = null;
			// Maps owner number to passport type number to the summed parking-space count for that
			// owner.
			final Map<String/*CAR_OWNER_NO*/, Map<String/*PASSPORT_TYPE_NO*/, Integer/*VALUE*/>> carOwnerSpaceMap = new HashMap<String, Map<String, Integer>>();
			// Maps each multi-car space type to its space count: first a default of 1, then
			// overridden below by the type's PASSPORTTYPE_SPACE_NUM setting when that is greater
			// than 1.
			final Map<String/*PASSPORT_TYPE_NO*/, Integer/*值*/> passSpaceTypeNumMap = new HashMap<String, Integer>();
			// Keeps the type objects for the same keys so their display names can be looked up
			// when the space summary text is built.
			final Map<String/*PASSPORT_TYPE_NO*/, CarparkPassportType> passSpaceTypeMap = new HashMap<String, CarparkPassportType>();
			List<Map<String, Object>> pateList = null;
			if (byPassportType) {//按照车辆查询
				// The count is of distinct owners, not passports, because one owner can hold
				// several passports and the table is paged per owner. The driver may return the
				// count as Long, Integer or another type, hence the three-way conversion; an empty
				// result counts as 0.
				if (p.isNeedQueryCount()) {
					SearchParam sp = new SearchParam(commonDaoService
							.getTableName(CarparkPassport.class));
					int commaIndex = attr.indexOf(',');
					sp.addLike(attr.substring(commaIndex + 1), attr_value);
					sp.setQueryFields(new String[] { "COUNT(DISTINCT car_owner_no) AS c" });
					sp.addEQ("carpark_id", carpark_id);
					sp.addEQ("project_id", project_id);
					Map<String, Object> countMap = commonDaoService
							.selectOne(sp);
					long count = 0;
					if (countMap != null && !countMap.isEmpty()) {
						Object countValue = countMap.get("c");
						if (countValue != null) {
							if (countValue instanceof Long) {
								count = ((Long) countValue);
							} else if (countValue instanceof Integer) {
								count = ((Integer) countValue);
							} else {
								count = Long.valueOf(countValue.toString());
							}
						}
					}
					// Storing the count and clearing the flag records the total on p. The page
					// query below runs only when at least one owner matched.
					p.setNeedQueryCount(false);
					p.setRecordsCount(count);
				}
				if (p.getRecordsCount() > 0) {
					// The same LIKE and tenant filters are repeated, but the query now selects
					// distinct owner numbers ordered by car_owner_no and limited to the current
					// page.
					SearchParam sp = new SearchParam(commonDaoService
							.getTableName(CarparkPassport.class));
					int commaIndex = attr.indexOf(',');
					sp.addLike(attr.substring(commaIndex + 1), attr_value);
					sp.addEQ("carpark_id", carpark_id);
					sp.addEQ("project_id", project_id);
					sp.setQueryFields(new String[] { "DISTINCT car_owner_no" });
					sp.setOrder_by("car_owner_no");
					final List<Map<String, Object>> carownerNoMapList = commonDaoService
							.selectList(sp, p);
					if (carownerNoMapList != null
							&& !carownerNoMapList.isEmpty()) {
						// A single SearchParam is reused for two tables. It first selects the full
						// owner rows for the page's owner numbers, then switches table, clears the
						// ordering and narrows the fields to load those owners' passports. The
						// order of these setter calls matters, because the owner query must run
						// before the fields are narrowed.
						sp = new SearchParam();
						// With one owner number an EQ filter is used; with several, each number is
						// added through addIN.
						if (carownerNoMapList.size() != 1) {//超过一个值
							Iterator<Map<String, Object>> it = carownerNoMapList
									.iterator();
							while (it.hasNext()) {
								Map<String, Object> ob = it.next();
								sp.addIN("car_owner_no", ob
										.get("car_owner_no"));
							}
						} else {
							sp.addEQ("car_owner_no", carownerNoMapList.get(0)
									.get("car_owner_no"));
						}
						sp.addEQ("carpark_id", carpark_id);
						sp.addEQ("project_id", project_id);
						sp.setOrder_by("car_owner_no");
						sp.setTableName(commonDaoService
								.getTableName(CarparkCarOwner.class));
						carOwnerList = commonDaoService.selectList(sp, null);
						sp.setTableName(commonDaoService
								.getTableName(CarparkPassport.class));
						sp.setOrder_by(null);
						sp.setQueryFields(new String[] { "car_owner_no",
								"register_plate", "passport_type_no",
								"passport_number", "medium_type" });
						pateList = commonDaoService.selectList(sp, null);
					}
				}
			} else {
				// The owner-side search applies a LIKE only when attr holds a comma after position
				// 0 and the text after the comma is a CarparkCarOwner property. For example,
				// "x,phone_number" filters on phone_number, while ",phone_number" or an unknown
				// field yields an unfiltered list. Rows come newest first by id DESC.
				SearchParam sp = new SearchParam();
				if (attr != null && attr.length() > 0 && attr_value != null
						&& attr_value.length() > 0) {
					int commaIndex = attr.indexOf(',');
					if (commaIndex > 0
							&& isBeanProperty(new CarparkCarOwner(), attr
									.substring(commaIndex + 1))) {
						sp.addLike(attr.substring(commaIndex + 1), attr_value);
					}
				}
				sp.addEQ("carpark_id", carpark_id);
				sp.addEQ("project_id", project_id);
				sp.setOrder_by("id DESC");
				sp.setTableName(commonDaoService
						.getTableName(CarparkCarOwner.class));
				carOwnerList = commonDaoService.selectList(sp, p);
				if (carOwnerList != null && !carOwnerList.isEmpty()) {
					// Passports are loaded only for the owners on the current page, with just the
					// columns needed to build the plate lists and space counts.
					sp = new SearchParam(commonDaoService
							.getTableName(CarparkPassport.class));
					sp.setQueryFields(new String[] { "car_owner_no",
							"register_plate", "passport_type_no",
							"passport_number", "medium_type" });
					sp.addEQ("carpark_id", carpark_id);
					sp.addEQ("project_id", project_id);
					if (carOwnerList.size() != 1) {//超过一个值
						Iterator<Map<String, Object>> it = carOwnerList
								.iterator();
						while (it.hasNext()) {
							Map<String, Object> o = it.next();
							sp.addIN("car_owner_no", o.get("car_owner_no"));
						}
					} else {
						sp.addEQ("car_owner_no", carOwnerList.get(0).get(
								"car_owner_no"));
					}
					pateList = commonDaoService.selectList(sp, null);
				}
			}
			// The first pass over the passports builds each owner's display list of plates. Rows
			// without an owner number or passport number are left out of that list, but they still
			// take part in the space-type detection below.
			if (carOwnerList != null && !carOwnerList.isEmpty()) {
				if (pateList != null && !pateList.isEmpty()) {
					plateListMap = new HashMap<String, List<String>>();//车牌信息
					Iterator<Map<String, Object>> it = pateList.iterator();
					while (it.hasNext()) {
						Map<String, Object> map = it.next();
						String car_owner_no = (String) map.get("car_owner_no");
						String register_plate = (String) map
								.get("register_plate");
						String passport_number = (String) map
								.get("passport_number");
						if (car_owner_no != null && car_owner_no.length() > 0
								&& passport_number != null
								&& passport_number.length() > 0) {
							List<String> list = plateListMap.get(car_owner_no);
							if (list == null) {
								list = new ArrayList<String>();
								plateListMap.put(car_owner_no, list);
							}
							// When the registered plate differs from the passport number, both are
							// shown, as in "A001(B12345)". Otherwise only the passport number
							// appears.
							if (register_plate != null
									&& register_plate.length() > 0
									&& !register_plate.equals(passport_number)) {
								list.add(passport_number + "("
										+ register_plate + ")");
							} else {
								list.add(passport_number);
							}
						}
						String passport_type_no = (String) map
								.get("passport_type_no");
						CarparkPassportType t = (CarparkPassportType) ServiceUtil
								.getServiceContext().getDBConfigCache()
								.getPassportTypeMap()
								.get(passport_type_no);
						// Only types with use_muti_car 1 and pass_type 2 or 4 count as multi-car
						// space types; each one starts with a space count of 1.
						if (t != null
								&& t.getUse_muti_car().intValue() == 1
								&& (t.getPass_type().intValue() == 2
								|| t.getPass_type().intValue() == 4)) {
							passSpaceTypeMap.put(t.getPassport_type_no(),
									t);//车位类通行证,允许多车
							passSpaceTypeNumMap.put(t
									.getPassport_type_no(), 1);//车位类通行证
						}
					}
					// Each type's PASSPORTTYPE_SPACE_NUM is parsed and clamped to 1..1000. An
					// empty or unparsable value stays 1. For example "3" gives 3, "0" gives 1 and
					// "5000" gives 1000, and only results above 1 replace the default.
					if (!passSpaceTypeMap.isEmpty()) {//多车车位
						Iterator<String> ps = passSpaceTypeMap.keySet()
								.iterator();
						while (ps.hasNext()) {
							String no = ps.next();
							String x = ServiceUtil
									.getServiceContext()
									.getDBConfigCache()
									.getPassportTypeStrategyValue(no,
											"PASSPORTTYPE_SPACE_NUM");
							int num = 1;
							try {
								if (x != null && x.length() > 0) {
									num = Integer.parseInt(x);
								}
							} catch (Exception e) {
							}
							if (num < 1) {
								num = 1;
							} else if (num > 1000) {
								num = 1000;
							}
							if (num > 1) {
								passSpaceTypeNumMap.put(no, num);
							}
						}
					}
					// The second pass adds up the spaces per owner and type. An owner holding two
					// passports of a type whose count is 3 ends with 6 for that type.
					it = pateList.iterator();
					while (it.hasNext()) {
						Map<String, Object> map = it.next();
						String car_owner_no = (String) map.get("car_owner_no");
						String passport_type_no = (String) map
								.get("passport_type_no");
						if (car_owner_no != null && car_owner_no.length() > 0
								&& passport_type_no != null
								&& passport_type_no.length() > 0
								&& passSpaceTypeNumMap
								.containsKey(passport_type_no)) {
							Integer spaceNum = passSpaceTypeNumMap
									.get(passport_type_no);
							Map<String, Integer> spaceMap = carOwnerSpaceMap
									.get(car_owner_no);
							if (spaceMap == null) {
								spaceMap = new HashMap<String, Integer>();
								carOwnerSpaceMap.put(car_owner_no, spaceMap);
							}
							Integer x = spaceMap.get(passport_type_no);
							if (x == null) {
								spaceMap.put(passport_type_no, spaceNum);
							} else {
								spaceMap.put(passport_type_no,
										spaceNum + x.intValue());
							}
						}
					}
					// Each owner row on the page gets car_owner_space_info. It holds one "type
					// name, 车位数:n" line per space type, joined by "<br>", and is empty for owners
					// without such passports. The key is added only when at least one owner has
					// space data.
					if (carOwnerSpaceMap != null && !carOwnerSpaceMap.isEmpty()) {
						Iterator<Map<String, Object>> it2 = carOwnerList
								.iterator();
						while (it2.hasNext()) {
							Map<String, Object> ob = it2.next();
							String car_owner_no = (String) ob
									.get("car_owner_no");
							Map<String, Integer> pxMap = carOwnerSpaceMap
									.get(car_owner_no);
							final StringBuilder sbr = new StringBuilder(128);
							if (pxMap != null && !pxMap.isEmpty()) {
								Iterator<Map.Entry<String, Integer>> pm = pxMap
										.entrySet().iterator();
								while (pm.hasNext()) {
									Map.Entry<String, Integer> entry = pm
											.next();
									CarparkPassportType t = passSpaceTypeMap
											.get(entry.getKey());
									if (t != null) {
										final String v = t
												.getPassport_type_name()
												+ ", 车位数:"
												+ entry.getValue();
										if (sbr.length() > 0) {
											sbr.append("<br>");
										}
										sbr.append(v);
									}
								}
							}
							ob.put("car_owner_space_info", sbr.toString());//车位信息
						}
					}
				}//end if
				// The owner list is published only when it is non-empty. The same row maps are
				// masked afterwards, so the template sees the masked values.
				request.setAttribute("carOwnerList", carOwnerList);
			}
			if (plateListMap != null && !plateListMap.isEmpty()) {
				request.setAttribute("plateListMap", plateListMap);
			}
			// Every String column of each owner row, including the space summary built above, is
			// passed through getWebSensitiveValue under its column name. plateListMap is not
			// passed through this step.
			if (carOwnerList != null && !carOwnerList.isEmpty()) {
				Iterator<Map<String, Object>> it = carOwnerList.iterator();
				while (it.hasNext()) {
					Map<String, Object> m = it.next();
					Iterator<Map.Entry<String, Object>> iit = m.entrySet()
							.iterator();
					while (iit.hasNext()) {
						Map.Entry<String, Object> en = iit.next();
						if (en.getValue() instanceof String) {
							en
							.setValue(ServiceUtil
									.getServiceContext()
									.getHideSensitiveInfo()
									.getWebSensitiveValue(en.getKey(),
											(String) en.getValue(), request));
						}
					}
				}
			}
			// The pagination display is set even when nothing matched, so the pager renders on an
			// empty table too.
			request.setAttribute("paginationDisplay", new PaginationDisplay(p, 5));
			WebUtil.dispathTemplatePage("carparkCarOwnerManage",
					request, response);
		} else if ("showCarOwnerDetail".equals(op)) {
			// A missing or non-numeric id makes Long.valueOf throw NumberFormatException before
			// any lookup happens.
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			Map<String, Object> carOwner = commonDaoService
					.selectOne(new SearchParam(commonDaoService
							.getTableName(CarparkCarOwner.class)).addEQ("id",
									id));
			// An unknown id writes the "404notfound" page and skips the template.
			if (carOwner == null) {
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			if ("1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
					.getCarparkStrategyValue(
							"CAR_OWNER_ACCOUNT_BALANCE"))) {
				request.setAttribute("carownerAccountSupport", "true");//启用账户
			}
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(
							BasicSettingService.class);
			// The passport type list for the form is filtered through getPassportTypeList, which
			// drops type 5 and single-car type 0.
			List<CarparkPassportType> passportTypeList = getPassportTypeList();
			request.setAttribute("passportTypeList", passportTypeList);//可用通行证类型列表
			List<CarparkCarType> carTypeList = basicSettingService
					.getCarTypeListFromCache();
			request.setAttribute("carTypeList", carTypeList);//可用车类列表
			// Values are masked only for users who cannot modify owners, so users with edit rights
			// see the raw values in the form.
			if (!WebUtil.hasPermission(request,
					"/manage/modifyCarOwner.action")) {
				Iterator<Map.Entry<String, Object>> it = carOwner.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Object> en = it.next();
					if (en.getValue() instanceof String) {
						en.setValue(ServiceUtil.getServiceContext()
								.getHideSensitiveInfo().getWebSensitiveValue(
										en.getKey(), (String) en.getValue(),
										request));
					}
				}
			}
			request.setAttribute("carOwner", carOwner);
			WebUtil.dispathTemplatePage("carparkCarOwnerManage",
					request, response);
		} else if ("loadBindPlates".equals(op)) {
			// Without an owner number the request ends with an empty response.
			String car_owner_no = request.getParameter("car_owner_no");
			if (car_owner_no == null || car_owner_no.length() == 0) {
				return;
			}
			boolean carownerAccountSupport = false;
			if ("1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
					.getCarparkStrategyValue(
							"CAR_OWNER_ACCOUNT_BALANCE"))) {
				carownerAccountSupport = true;
			}
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			boolean existDedcutPlate = false;
			// An owner's passports are listed in id order within the current carpark and project.
			List<Map<String, Object>> pdataList = commonDaoService
					.selectList(new SearchParam(commonDaoService
							.getTableName(CarparkPassport.class)).addEQ(
									"car_owner_no", car_owner_no).addEQ(
											"carpark_id", carpark_id)
											.addEQ("project_id", project_id).setOrerbySql("id"), null);
			if (pdataList != null && !pdataList.isEmpty()) {
				Map<String, CarparkCarType> carTypeMap = ServiceUtil
						.getServiceContext().getDBConfigCache().getCarTypeMap();
				Map<String, CarparkPassportType> passportTypeMap = ServiceUtil
						.getServiceContext().getDBConfigCache()
						.getPassportTypeMap();
				// today is midnight of the current day and is captured as a Date before the loop.
				// Later setTime calls on todayCalendar, made to truncate deadlines, therefore
				// leave it unchanged.
				final Calendar todayCalendar = Calendar.getInstance();
				todayCalendar.set(Calendar.MILLISECOND, 0);
				todayCalendar.set(Calendar.SECOND, 0);
				todayCalendar.set(Calendar.MINUTE, 0);
				todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
				final Date today = todayCalendar.getTime();
				// getSession(false) is assumed to return a live session. A session without the
				// permission attribute gets an empty set, which hides every action below.
				Set<?> permissions = (Set<?>) request.getSession(false)
						.getAttribute("MANAGE_USER_PERMISSIONS");
				if (permissions == null) {
					permissions = Collections.EMPTY_SET;
				}
				Iterator<Map<String, Object>> it = pdataList.iterator();
				while (it.hasNext()) {
					Map<String, Object> map = it.next();
					CarparkCarType carType = carTypeMap.get(map
							.get("car_type_no"));
					if (carType != null) {
						map.put("carType", carType);
						map.put("car_type_name", carType.getCar_type_name());
					}
					CarparkPassportType passportType = passportTypeMap
							.get(map.get("passport_type_no"));
					if (passportType != null) {
						map.put("passportType", passportType);
						map.put("passport_type_name", passportType
								.getPassport_type_name());
						map.put("pass_type", passportType.getPass_type());
						// A pass_type of 1 marks a deduct-style passport and turns on the fee
						// column. When owner accounts are enabled, the type's
						// STOREAGE_DECUNT_AOUHNT strategy decides which account is shown as
						// charged: "1" means the owner's account, anything else the vehicle's.
						if (passportType.getPass_type().intValue() == 1) {
							existDedcutPlate = true;
							if (carownerAccountSupport) {
								if ("1".equals(ServiceUtil
										.getServiceContext()
										.getDBConfigCache()
										.getPassportTypeStrategyValue(
												passportType
												.getPassport_type_no(),
												"STOREAGE_DECUNT_AOUHNT"))) {
									map.put("deduct_account_name", "车主账户");
								} else {
									map.put("deduct_account_name", "车辆账户");
								}
							}
						}
						// Multi-car space types get their space count with the same
						// parse-and-clamp rule as the owner table, 1..1000 with 1 as fallback.
						if (passportType.getPass_type().intValue() == 2
								|| passportType.getPass_type().intValue() == 4) {//车位类
							if (passportType.getUse_muti_car().intValue() == 1) {//允许多车
								String x = ServiceUtil
										.getServiceContext()
										.getDBConfigCache()
										.getPassportTypeStrategyValue(
												passportType
												.getPassport_type_no(),
												"PASSPORTTYPE_SPACE_NUM");
								int num = 1;
								try {
									if (x != null && x.length() > 0) {
										num = Integer.parseInt(x);
									}
								} catch (Exception e) {
								}
								if (num < 1) {
									num = 1;
								} else if (num > 1000) {
									num = 1000;
								}
								map.put("space_type_pnum", String.valueOf(num));//车位类通行
							}
						}
					}
					// Unboxing requires every passport row to carry a non-null passport_state.
					int passportState = (Integer) map
							.get("passport_state");
					Date deadline = (Date) map.get("deadline");
					if (deadline != null) {
						todayCalendar.setTime(deadline);
						todayCalendar.set(Calendar.MILLISECOND, 0);
						todayCalendar.set(Calendar.SECOND, 0);
						todayCalendar.set(Calendar.MINUTE, 0);
						todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
						final Date deadlineDay = todayCalendar.getTime();
						int days = 0;
						// Expiry compares the raw deadline with today's midnight. Remaining days
						// use the midnight-truncated deadline. For example, a deadline three days
						// ahead at 15:30 gives 3 days and the x7epire flag. A deadline later today
						// gives 0 days, which counts as near expiry, not expired.
						if (deadline.before(today)) {
							map.put("xepire", Boolean.TRUE);
						} else {
							days = (int) TimeUnit.MILLISECONDS.toDays(deadlineDay
									.getTime()
									- today.getTime()); //转换成天数
							if (days < 7) {
								map.put("x7epire", Boolean.TRUE);
							}
						}
						map.put("deadlinestr", new SimpleDateFormat("yyyy-MM-dd")
						.format(deadline));
						// For monthly passports the remaining days depend on state. A stopped
						// passport (2) with stop_date at or before today and the deadline gets
						// deadlineDay minus stop_date plus 1, so a stop exactly 10 days before
						// deadlineDay yields 11. An open passport (0) with a future start_date
						// counts from that start date. Otherwise the day count from above is kept.
						if (passportType != null && passportType.getPass_type() == 2) {//月票
							if (passportState == 2) {//已经停用
								Date _stopDate = (Date) map.get("stop_date");
								if (_stopDate != null && !_stopDate.after(today)
										&& !_stopDate.after(deadline)) {
									days = (int) TimeUnit.MILLISECONDS.toDays(deadlineDay
											.getTime()
											- _stopDate.getTime())
											+ 1; //转换成天数
								}
							} else if (passportState == 0) {
								Date _startDate = (Date) map.get("start_date");
								if (_startDate != null && _startDate.after(today)
										&& !_startDate.after(deadline)) {
									days = (int) TimeUnit.MILLISECONDS.toDays(deadlineDay
											.getTime()
											- _startDate.getTime()); //转换成天数
								}
							}
							// Only positive day counts are published, so expired passports show no
							// remainDays.
							if (days > 0) {
								map.put("remainDays", String.valueOf(days)); //剩余天数
							}
						}
					}

					// notStart marks a start date after today's midnight. notStopped marks a
					// stopped passport whose stop date is still in the future. Both flags gate the
					// actions below.
					Date start_date = (Date) map
							.get("start_date");
					if (start_date != null) {
						if (start_date.after(today)) {
							map.put("notStart", Boolean.TRUE);//尚未开始
						}
					}
					if (passportState == 2) {//已经停用
						Date stop_date = (Date) map
								.get("stop_date");
						if (stop_date != null) {
							if (stop_date.after(today)) {
								map.put("notStopped", Boolean.TRUE);//停用尚未开始
							}
						}
					}
					// The LinkedHashMap keeps insertion order, so the action menu lists entries in
					// the order of these checks. Keys are action URLs, values are labels, and each
					// entry requires its action path in the session permission set.
					final Map<String, String> operationMap = new LinkedHashMap<String, String>();
					if (passportType != null && passportState == 0//开启
							&& map.get("notStart") == null) {//非!已开通
						// Renewal (type 2) and top-up (type 1) are offered only for open passports
						// that have already started.
						if (passportType.getPass_type() == 2) {// 月票
							if (permissions.contains("/manage/updatePassportRechageDate.action")) {
								operationMap.put("/manage/updatePassportRechageDate.action", "续费延期");
							}
						} else if (passportType.getPass_type() == 1) {//储值卡
							if (permissions.contains("/manage/updatePassportRechageFee.action")) {
								operationMap.put("/manage/updatePassportRechageFee.action", "充值停车费");
							}
						}
					}
					if (permissions.contains("/manage/updateCarparkPassport.action")) {
						operationMap.put("/manage/showCarOwnerManage.action?op=showPassportDetail", "修改车辆信息");
					}
					// Blacklist toggling depends on state: open (0) offers adding and blacklisted
					// (1) offers removal. Stopped passports and passports not yet started get
					// neither.
					if (permissions.contains("/manage/updatePassportPlateBlackList.action")
							&& map.get("notStart") == null) {
						if (passportState == 0) {//开启
							operationMap.put("/manage/updatePassportPlateBlackList.action?xp=1", "加入黑名单");
						} else if (passportState == 1) {//黑名单
							operationMap.put("/manage/updatePassportPlateBlackList.action?xp=0", "解除黑名单");
						}
					}
					if (passportType != null) {
						// Enable/stop is offered only when the type's passport_type_number is
						// non-zero. An open passport whose start date is still ahead is offered
						// "enable" rather than "stop".
						if (passportType.getPassport_type_number().intValue() != 0//数量不等于0
								&& permissions.contains("/manage/updatePassportPlateStop.action")) {
							//允许的通行证类型
							if (passportState == 2) {//停用
								operationMap.put("/manage/updatePassportPlateStop.action?xp=0", "启用车牌/卡");
							} else if (passportState == 0) {//开启
								if (start_date != null && start_date.after(today)) {
									operationMap.put("/manage/updatePassportPlateStop.action?xp=0", "启用车牌/卡");
								} else {
									operationMap.put("/manage/updatePassportPlateStop.action?xp=1", "停用车牌/卡");
								}
							}
						}
						if (passportType.getPass_type() == 2 && passportState == 0 //开启
								&& map.get("notStart") == null && permissions.contains("/manage/updatePassportPlateValidDate.action")) {	//非!已开通
							operationMap.put("/manage/updatePassportPlateValidDate.action", "修改有效期");
						}
						// The online-payment toggle applies to started, open passports of types 1
						// and 2. A null forbid_online_pay counts as 0, which offers forbidding.
						if (passportState == 0//开启
								&& map.get("notStart") == null&& (passportType.getPass_type() == 2 ||  passportType.getPass_type() == 1)
								&& permissions.contains("/manage/updatePassportFobitOnlinePay.action")) {
							Integer forbid_online_pay = (Integer) map
									.get("forbid_online_pay");
							if (forbid_online_pay == null) {
								forbid_online_pay = 0;
							}
							if (forbid_online_pay == 1) {
								operationMap.put("/manage/updatePassportFobitOnlinePay.action?xp=0", "允许在线充值");
							} else {
								operationMap.put("/manage/updatePassportFobitOnlinePay.action?xp=1", "禁止在线充值");
							}
						}
					}
					if (permissions.contains("/manage/delCarparkPassport.action")) {
						operationMap.put("/manage/delCarparkPassport.action", "注销车牌/卡");
					}
					// actionMap is omitted when no permission matched, so the template can skip
					// the menu altogether.
					if (!operationMap.isEmpty()) {
						map.put("actionMap", operationMap);
					}
				}//end while
				request.setAttribute("pdataList", pdataList);
			}
			// showDedcutField needs at least one type-1 passport. showDedcutAccount also needs
			// owner accounts to be enabled.
			if (existDedcutPlate) {
				request.setAttribute("showDedcutField", "1");//显示停车费
			}
			if (existDedcutPlate && carownerAccountSupport) {
				request.setAttribute("showDedcutAccount", "1");//允许显示扣账户
			}
			WebUtil.dispathTemplatePage("carparkCarOwnerManage",
					request, response);
		} else if ("showPassportDetail".equals(op)) {//显示车辆信息
			// A missing or non-numeric id throws NumberFormatException here as well.
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			Map<String, Object> passportMap = commonDaoService
					.selectOne(new SearchParam(commonDaoService
							.getTableName(CarparkPassport.class)).addEQ("id",
									id));
			if (passportMap != null) {
				request.setAttribute("passportMap", passportMap);
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
						.getServiceContext().getService(
								BasicSettingService.class);
				List<CarparkCarType> carTypeList = basicSettingService
						.getCarTypeListFromCache();
				request.setAttribute("carTypeList", carTypeList);
				List<CarparkPassportType> passportTypeList = getPassportTypeList();
				request.setAttribute("passportTypeList", passportTypeList);
				Map<String, CarparkPassportType> passportTypeMap = ServiceUtil
						.getServiceContext().getDBConfigCache()
						.getPassportTypeMap();
				CarparkPassportType passportType = passportTypeMap
						.get(passportMap.get("passport_type_no"));
				// Type and car type names are attached only when their codes resolve in the cached
				// maps; unknown codes leave those keys absent.
				if (passportType != null) {
					passportMap.put("passportType", passportType);
					passportMap.put("passport_type_name", passportType
							.getPassport_type_name());
				}
				Map<String, CarparkCarType> carTypeMap = ServiceUtil
						.getServiceContext().getDBConfigCache().getCarTypeMap();
				CarparkCarType carType = carTypeMap.get(passportMap
						.get("car_type_no"));
				if (carType != null) {
					passportMap.put("carType", carType);
					passportMap.put("car_type_name", carType.getCar_type_name());
				}
				final Calendar todayCalendar = Calendar.getInstance();
				todayCalendar.set(Calendar.MILLISECOND, 0);
				todayCalendar.set(Calendar.SECOND, 0);
				todayCalendar.set(Calendar.MINUTE, 0);
				todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
				final Date today = todayCalendar.getTime();
				Date deadline = (Date) passportMap.get("deadline");
				// Here the day count uses the raw deadline and includes 7. For example, a deadline
				// 7 days after today's midnight at 09:00 floors to 7 days and sets x7epire.
				if (deadline != null) {
					if (deadline.before(today)) {
						passportMap.put("xepire", Boolean.TRUE);
					} else {
						int days = (int) TimeUnit.MILLISECONDS.toDays(deadline
								.getTime()
								- today.getTime()); //转换成天数
						if (days <= 7) {
							passportMap.put("x7epire", Boolean.TRUE);
						}
					}
				}
				// Unboxing requires passport_state to be present on the row.
				int passportState = (Integer) passportMap
						.get("passport_state");
				Date start_date = (Date) passportMap
						.get("start_date");
				if (start_date != null) {
					if (start_date.after(today)) {
						passportMap.put("notStart", Boolean.TRUE);//尚未开始
					}
				}
				if (passportState == 2) {
					Date stop_date = (Date) passportMap
							.get("stop_date");
					if (stop_date != null) {
						if (stop_date.after(today)) {
							passportMap.put("notStopped", Boolean.TRUE);//停用尚未开始
						}
					}
				}
				WebUtil.dispathTemplatePage("carparkCarOwnerManage",
						request, response);
			} else {
				WebUtil.printFinshHtml(response, "404notfound");
			}
		}
	}

	/**
	 * Accepts a name only when it appears among the bean's JavaBeanMap keys; null or empty names
	 * are rejected without building the map. Callers use it to check request-supplied column names
	 * before they reach addLike.
	 */
	private static boolean isBeanProperty(final Object bean, final String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		Set<String> names = new JavaBeanMap(bean).keySet();
		return names.contains(name);
	}

	/**
	 * Returns the cached passport type list minus pass_type 5 and minus pass_type 0 types that do
	 * not allow multiple cars. Removal goes through the iterator on the list the service returned.
	 * A null list from the service becomes a new empty LinkedList.
	 */
	private List<CarparkPassportType> getPassportTypeList() {
		BasicSettingService basicSettingService;
		basicSettingService = (BasicSettingService) ServiceUtil
		.getServiceContext().getService(
				BasicSettingService.class);
		final List<CarparkPassportType> passportTypeList = basicSettingService
		.getPassportTypeListFromCache();
		if (passportTypeList == null) {
			return new LinkedList<CarparkPassportType>();
		}
		if (!passportTypeList.isEmpty()) {
			//去掉类型5,以及不允许多车的类型0
			Iterator<CarparkPassportType> its = passportTypeList.iterator();
			while (its.hasNext()) {
				CarparkPassportType t = its.next();
				if (t.getPass_type() == 5) {
					its.remove();
				} else if (t.getPass_type() == 0 && t.getUse_muti_car() != 1) {
					its.remove();
				}
			}
		}
		return passportTypeList;
	}

	/**
	 * Checks run in this order: the name, then the format and uniqueness of ID number, phone and
	 * email, then driver-number uniqueness, then the birthday. The first failure answers code 1
	 * with a message. On success the reply is code 0 with "id,car_owner_no".
	 */
	@WritePermission
	@Permission("业务办理-车辆/车主管理-车主注册与管理-新增车主")
	@Path("/addCarOwner.action")
	public void addCarOwner(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		String car_owner_name = request.getParameter("car_owner_name");
		if (car_owner_name == null || (car_owner_name = car_owner_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请输入车主名称", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
		.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		car_owner_name = ServiceUtil.getString(car_owner_name, 45);
		CarparkCarOwner addowner = new CarparkCarOwner();
		addowner.setCar_owner_name(car_owner_name);
		// Every bean property not in notSet is copied straight from the request parameter of the
		// same name after trimming. The excluded fields are either set explicitly below or
		// assigned by the server.
		JavaBeanMap beanMap = new JavaBeanMap(addowner);
		Set<String> names = beanMap.keySet();
		Set<String> notSet = ServiceUtil.toSet(new String[] { "id",
				"car_owner_no", "car_owner_name", "sex", "birthday",
		"head_photo", "created_time", "last_updated_time", "project_id",
		"carpark_id", "account_balance" });
		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String name = it.next();
			if (notSet.contains(name)) {
				continue;
			}
			String pv = request.getParameter(name);
			if (pv != null) {
				pv = pv.trim();
				beanMap.put(name, pv);
			}
		}
		// Only "1" stays 1; any other number, an unparsable value or a missing parameter gives 0.
		String _sex = request.getParameter("sex");
		int sex = 0;
		if (_sex != null && _sex.length() > 0) {
			try {
				sex = Integer.parseInt(_sex);
				if (sex != 1) {
					sex = 0;
				}
			} catch (Exception e) {
			}
		}
		addowner.setSex(sex);//性别
		// The ID number is upper-cased before validation and the duplicate check. A lower-case
		// trailing letter therefore matches a stored upper-case one.
		if (addowner.getId_number() != null
				&& addowner.getId_number().length() > 0) {
			addowner.setId_number(addowner.getId_number().toUpperCase());//大写
			if (!ValidateUtil.isIDCard(addowner.getId_number())) {
				WebUtil.printFinshJson(1, "身份证号错误！", response);
				return;
			}
			// Each uniqueness check counts owners with the same value in the current carpark and
			// project only. Empty values are skipped, so any number of owners may leave a field
			// blank.
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService
					.getTableName(CarparkCarOwner.class)).addEQ("carpark_id",
							carpark_id).addEQ("project_id", project_id).addEQ(
									"id_number", addowner.getId_number()));
			if (count > 0) {
				WebUtil.printFinshJson(1, "身份证号为："
						+ addowner.getId_number() + " 的车主已存在!", response);
				return;
			}
		}
		if (addowner.getPhone_number() != null
				&& addowner.getPhone_number().length() > 0) {
			if (!ValidateUtil.isCellPhone(addowner.getPhone_number())) {
				WebUtil.printFinshJson(1, "手机号错误！", response);
				return;
			}
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService
					.getTableName(CarparkCarOwner.class)).addEQ("carpark_id",
							carpark_id).addEQ("project_id", project_id).addEQ(
									"phone_number", addowner.getPhone_number()));
			if (count > 0) {
				WebUtil.printFinshJson(1, "手机号为："
						+ addowner.getPhone_number() + " 的车主已存在!", response);
				return;
			}
		}
		if (addowner.getEmail() != null && addowner.getEmail().length() > 0) {
			if (!ValidateUtil.isEmail(addowner.getEmail())) {
				WebUtil.printFinshJson(1, "电子邮箱格式错误！", response);
				return;
			}
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService
					.getTableName(CarparkCarOwner.class)).addEQ("carpark_id",
							carpark_id).addEQ("project_id", project_id).addEQ(
									"email", addowner.getEmail()));
			if (count > 0) {
				WebUtil.printFinshJson(1, "电子邮箱为："
						+ addowner.getEmail() + " 的车主已存在!", response);
				return;
			}
		}
		// The driver number has no format check, only the duplicate check.
		if (addowner.getDriver_number() != null
				&& addowner.getDriver_number().length() > 0) {
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService
					.getTableName(CarparkCarOwner.class)).addEQ("carpark_id",
							carpark_id).addEQ("project_id", project_id).addEQ(
									"driver_number", addowner.getDriver_number()));
			if (count > 0) {
				WebUtil.printFinshJson(1, "驾驶证号为："
						+ addowner.getDriver_number() + " 的车主已存在!", response);
				return;
			}
		}
		// A birthday that does not parse as yyyy-MM-dd throws ParseException out of the handler,
		// and nothing is inserted.
		String birthday = request.getParameter("birthday");
		if (birthday != null && birthday.length() > 0) {
			addowner.setBirthday(new java.sql.Date(new SimpleDateFormat(
					"yyyy-MM-dd").parse(birthday).getTime()));
		}
		Date now = WebUtil.getNow();
		addowner.setCreated_time(now);
		addowner.setLast_updated_time(now);
		addowner.setProject_id(project_id);
		addowner.setCarpark_id(carpark_id);
		// The owner number is derived from the sequence id; for example id 1024 gives "C1024".
		addowner.setId(commonDaoService.getSequece("ck_common_seq"));
		//生成车主编号
		addowner.setCar_owner_no("C" + addowner.getId());
		commonDaoService.insert(addowner);
		WebUtil.printFinshJson(0, addowner.getId()
				+ "," + addowner.getCar_owner_no(), response);
	}

	/**
	 * A missing owner answers success, so repeated deletes are harmless. Owners with any bound
	 * passport in this carpark and project are refused. With op=checkDel nothing is deleted: a
	 * positive balance answers code 2 with the balance so the caller can confirm, and otherwise
	 * the answer is code 0 with "confirmDel".
	 */
	@WritePermission
	@Permission("业务办理-车辆/车主管理-车主注册与管理-删除车主")
	@Path("/delCarOwner.action")
	public void delCarOwner(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		Long id = Long.valueOf(request.getParameter("id"));
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
		.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CarparkCarOwner addowner = (CarparkCarOwner) commonDaoService
		.selectOne(new SearchParam().addEQ("id", id), CarparkCarOwner.class);
		if (addowner == null) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService
				.getTableName(CarparkPassport.class)).addEQ("car_owner_no",
						addowner.getCar_owner_no())
						.addEQ("carpark_id", carpark_id).addEQ("project_id",
								project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, "该车主下还绑定有车牌，请先注销车牌/卡",
					response);
			return;
		}
		String op = request.getParameter("op");
		if ("checkDel".equals(op)) {//检查是否能删除
			if (addowner.getAccount_balance() != null
					&& addowner.getAccount_balance().doubleValue() > 0) {
				WebUtil.printFinshJson(2, addowner
						.getAccount_balance().toString(), response);
				return;
			}
			WebUtil.printFinshJson(0,
					"confirmDel", response);
			return;
		}
		// The operation log is written only when a row was really deleted and the balance was
		// non-zero. A negative balance is logged as well.
		int v = commonDaoService.delete(new SearchParam(commonDaoService
				.getTableName(CarparkCarOwner.class)).addEQ("id", id));
		if (v > 0 && addowner.getAccount_balance() != null
				&& addowner.getAccount_balance().doubleValue() != 0) {
			Date now = ServiceUtil.getNow();
			final StringBuilder op_des = new StringBuilder(128);
			op_des.append("车主:").append(addowner.getCar_owner_name());
			op_des.append(",账户:").append(addowner.getCar_owner_no());
			op_des.append(",已被成功注销！");
			op_des.append("注销时车主账户余额:").append(
					addowner.getAccount_balance());
			// The logged-in manage user supplies the code and name recorded on the log entry.
			final CarparkUser opuser = WebUtil.getLoginManageUser(request);
			final CarparkOperationLog opLog = new CarparkOperationLog();
			opLog.setOp_cat(Constants.LOG_OP_CAT_1);
			opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_7);
			opLog.setOp_time(now);
			opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
			opLog.setOp_user_code(opuser.getUser_code());
			opLog.setOp_user_name(opuser.getUser_name());
			opLog.setCarpark_id(carpark_id);
			opLog.setProject_id(project_id);
			ApplicationService appService = (ApplicationService) ServiceUtil
			.getServiceContext().getService(ApplicationService.class);
			// The log id comes from the application service's local sequence rather than the
			// common DAO sequence used for owners.
			opLog.setId(appService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
			commonDaoService.insert(opLog);
		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	@WritePermission
	@Permission("业务办理-车辆/车主管理-车主注册与管理-修改车主信息")
	@Path("/modifyCarOwner.action")
	public void modifyCarOwner(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		// Always loads the owner by numeric id, so a missing owner answers code 1 instead of
		// silent success.
		modifyCarOwner0(request, response, false);
	}

	/**
	 * With updateByPassportInvoke the owner is found by car_owner_no within the current carpark
	 * and project, and a missing number or owner answers success without changes. Otherwise the
	 * owner is loaded by id. Unlike adding, this path runs no uniqueness checks.
	 */
	public static void modifyCarOwner0(final HttpServletRequest request,
			final HttpServletResponse response, final boolean updateByPassportInvoke) throws Exception {
		String car_owner_name = request.getParameter("car_owner_name");
		if (car_owner_name == null
				|| (car_owner_name = car_owner_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请输入车主名称",
					response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
		.getServiceContext().getService(CommonDaoService.class);
		CarparkCarOwner addowner = null;
		if (updateByPassportInvoke) {
			String car_owner_no = request.getParameter("car_owner_no");
			if (car_owner_no == null || car_owner_no.length() == 0) {
				WebUtil.printFinshJson(0,
						"操作成功", response);
				return;
			}
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			addowner = (CarparkCarOwner) commonDaoService.selectOne(
					new SearchParam().addEQ("car_owner_no", car_owner_no)
					.addEQ("project_id", project_id).addEQ(
							"carpark_id", carpark_id), CarparkCarOwner.class);
			if (addowner == null) {
				WebUtil.printFinshJson(0,
						"操作成功", response);
				return;
			}
		} else {
			Long id = Long.valueOf(request.getParameter("id"));
			addowner = (CarparkCarOwner) commonDaoService.selectOne(
					new SearchParam().addEQ("id", id), CarparkCarOwner.class);
			if (addowner == null) {
				WebUtil.printFinshJson(1,
						"车主不存在，可能已被删除", response);
				return;
			}
		}
		car_owner_name = ServiceUtil.getString(car_owner_name, 45);
		String old_id_number = addowner.getId_number();
		if (old_id_number == null)
			old_id_number = "";
		String old_driver_number = addowner.getDriver_number();
		if (old_driver_number == null)
			old_driver_number = "";
		String old_email = addowner.getEmail();
		if (old_email == null)
			old_email = "";
		String old_phone_number = addowner.getPhone_number();
		if (old_phone_number == null)
			old_phone_number = "";
		addowner.setCar_owner_name(car_owner_name);
		// The bean map writes into the loaded owner, so properties without a matching request
		// parameter keep their stored values.
		JavaBeanMap beanMap = new JavaBeanMap(addowner);
		Set<String> names = beanMap.keySet();
		Set<String> notSet = ServiceUtil.toSet(new String[] { "id",
				"car_owner_no", "car_owner_name", "sex", "birthday",
		"head_photo", "created_time", "last_updated_time", "project_id",
		"carpark_id", "account_balance" });
		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String name = it.next();
			if (notSet.contains(name)) {
				continue;
			}
			String pv = request.getParameter(name);
			if (pv != null) {
				pv = pv.trim();
				beanMap.put(name, pv);
			}
		}
		// A missing sex parameter keeps the stored value. A present but unparsable or non-1 value
		// becomes 0.
		String _sex = request.getParameter("sex");
		int sex = 0;
		if (_sex != null && _sex.length() > 0) {
			try {
				sex = Integer.parseInt(_sex);
				if (sex != 1) {
					sex = 0;
				}
			} catch (Exception e) {
			}
		} else if (addowner.getSex() != null) {
			sex = addowner.getSex();
		}
		addowner.setSex(sex);//性别
		// A stored ID number is re-validated even when the request did not change it, so an
		// invalid stored value blocks any edit.
		if (addowner.getId_number() != null
				&& addowner.getId_number().length() > 0) {
			addowner.setId_number(addowner.getId_number().toUpperCase());//大写
			if (!ValidateUtil.isIDCard(addowner.getId_number())) {
				WebUtil.printFinshJson(1, "身份证号错误！",
						response);
				return;
			}
		}
		if (addowner.getPhone_number() != null
				&& addowner.getPhone_number().length() > 0) {
			if (!ValidateUtil.isCellPhone(addowner.getPhone_number())) {
				WebUtil.printFinshJson(1, "手机号错误！",
						response);
				return;
			}
		}
		if (addowner.getEmail() != null && addowner.getEmail().length() > 0) {
			if (!ValidateUtil.isEmail(addowner.getEmail())) {
				WebUtil.printFinshJson(1, "电子邮箱格式错误！",
						response);
				return;
			}
		}
		if (addowner.getDriver_number() != null) {
			if (addowner.getDriver_number().length() > 0) {

			}
		}
		// A bad birthday throws ParseException before the update runs.
		String birthday = request.getParameter("birthday");
		if (birthday != null && birthday.length() > 0) {
			addowner.setBirthday(new java.sql.Date(new SimpleDateFormat(
					"yyyy-MM-dd").parse(birthday).getTime()));
		}
		// last_updated_time is refreshed before the update, so the owner is written with the new
		// timestamp.
		Date now = WebUtil.getNow();
		addowner.setLast_updated_time(now);
		commonDaoService.updateIfChangedByPrimeryKey(addowner, new String[] { "last_updated_time" });
		WebUtil.printFinshJson(0, "操作成功", response);
	}

}
