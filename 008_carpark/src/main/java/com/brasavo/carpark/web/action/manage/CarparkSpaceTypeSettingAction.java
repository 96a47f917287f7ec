/*
 * Serves the management screens for parking space types: listing them with their card-type and
 * car-type pairings, creating, editing and deleting them, and editing per-area space counts. Every
 * handler scopes its reads and writes to the project and carpark taken from the service context,
 * and all data access goes through CommonDaoService. A space type owns three kinds of rows: the
 * type row, one define row per card/car pair, and one quantity row per area. Add creates all
 * three, update rewrites only the name and define rows, and delete removes all three plus matching
 * equipment config rows. Multi-row writes share one SQL session that is committed at the end or
 * rolled back on any exception, and write handlers answer with JSON code 0 on success or 1 with a
 * localized message.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkSpaceType;
import com.brasavo.carpark.dto.CarparkSpaceTypeDefine;
import com.brasavo.carpark.dto.CarparkSpaceTypeQuantity;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * Groups the space-type handlers under the /manage route prefix; the class has no fields, so every
 * call re-reads the project, carpark and DAO service from ServiceUtil.
 */
@Action(value = "/manage")
public class CarparkSpaceTypeSettingAction {

	/**
	 * Dispatches on the op parameter: no op renders the page frame, showSpaceType loads card and
	 * car types for the edit form, showSpaceTypeTableList builds the filtered type list, and
	 * showSpaceCount builds the per-area quantity list. All three op branches render the same
	 * carparkSpaceType template, and any other op value writes no response.
	 */
	@LeftMenu(name = "{menuParkingSpaceTypeSetting}", parent_name = "{menuWebBusinessSettings}", order = 123)
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuParkingSpaceTypeSetting}] - ({permissionQuery})")
	@Path(value = "/showCarparkSpaceType.action")
	public void showCarparkSpaceType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");

		if (op == null) {
			// Without op the page frame is rendered with the localized menu title as its heading.
			WebUtil.showMainContentWithHead(L.get("menuParkingSpaceTypeSetting"), "carparkSpaceType", request, response);
		} else if ("showSpaceType".equals(op)) {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
					CommonDaoService.class);
			// Card and car types are filtered by project only, while space types, defines, areas
			// and quantities further down are also filtered by carpark.
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();

			//查询卡类型
			List<CarparkPassportType> passportTypeList = commonDaoService.selectList(
					new SearchParam().addEQ("project_id", project_id).setOrerbySql("id"), CarparkPassportType.class,
					null);

			// The attribute is set only for a non-null result, so the template must cope with it
			// being absent.
			if (passportTypeList != null) {
				request.setAttribute("passportTypeList", passportTypeList);
			}

			//查询车类型
			List<CarparkCarType> carTypeList = commonDaoService.selectList(
					new SearchParam().addEQ("project_id", project_id).setOrerbySql("id"), CarparkCarType.class, null);
			if (carTypeList != null) {
				request.setAttribute("carTypeList", carTypeList);
			}

			WebUtil.dispathTemplatePage("carparkSpaceType", request, response);
		} else if ("showSpaceTypeTableList".equals(op)) {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
					CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

			// LinkedHashMap keeps the number-to-name pairs in the id order of the query; the map
			// later turns stored card numbers into display names.
			Map<String, String> passportTypeNameMap = new LinkedHashMap<String, String>();
			//查询卡类型名称列表
			List<CarparkPassportType> passportTypeList = commonDaoService.selectList(
					new SearchParam().setQueryFields(
							new String[] { "passport_type_no", "passport_type_name" }).addEQ("project_id", project_id).setOrerbySql("id"),
							CarparkPassportType.class, null);
			if (passportTypeList != null) {
				for (CarparkPassportType t : passportTypeList) {
					passportTypeNameMap.put(t.getPassport_type_no(), t.getPassport_type_name());
				}
			}
			// Both name maps are set even when empty, unlike the list attributes.
			request.setAttribute("passportTypeNameMap", passportTypeNameMap);

			Map<String, String> carTypeNameMap = new LinkedHashMap<String, String>();
			//查询车类型名称列表
			List<CarparkCarType> carTypeList = commonDaoService.selectList(
					new SearchParam().setQueryFields(
							new String[] { "car_type_no", "car_type_name" }).addEQ("project_id", project_id)
							.setOrerbySql("id"), CarparkCarType.class, null);
			if (carTypeList != null) {
				request.setAttribute("carTypeList", carTypeList);
				for (CarparkCarType t : carTypeList) {
					carTypeNameMap.put(t.getCar_type_no(), t.getCar_type_name());
				}
			}
			request.setAttribute("carTypeNameMap", carTypeNameMap);


			// Optional filters; an empty string counts the same as a missing parameter.
			String passport_type_no = request.getParameter("passport_type_no");
			String car_type_no = request.getParameter("car_type_no");
			List<CarparkSpaceType> carparkSpaceTypeList = null;
			Set<String> querySpaceNos = null;
			// When either filter is given, querySpaceNos goes from null to a set of only those
			// space type numbers whose define rows match; with both filters one define row must
			// match both, e.g. P1 and V2 select only types that have a P1/V2 row.
			if ((passport_type_no != null && passport_type_no.length() > 0)
					|| (car_type_no != null && car_type_no.length() > 0)) {
				//需要先查找符合条件的space_type_no
				querySpaceNos = new HashSet<String>();
				// distinct in the field list makes the database return each space type number once
				// even when several define rows of that type match.
				SearchParam searchP = new SearchParam().setQueryFields(new String[] {"distinct space_type_no" })
						.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
				if (passport_type_no != null && passport_type_no.length() > 0) {
					searchP.addEQ("passport_type_no", passport_type_no);
				}
				if (car_type_no != null && car_type_no.length() > 0) {
					searchP.addEQ("car_type_no", car_type_no);
				}
				List<CarparkSpaceTypeDefine> defineList = commonDaoService.selectList(searchP,
						CarparkSpaceTypeDefine.class, null);
				if (defineList != null && !defineList.isEmpty()) {
					for (CarparkSpaceTypeDefine d : defineList) {
						if (querySpaceNos == null) {
							querySpaceNos = new HashSet<String>();
						}
						querySpaceNos.add(d.getSpace_type_no());
					}
				}
			}

			//查询停车位类型
			SearchParam searchP = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
			// A single number uses an equality condition and several use an IN list.
			if (querySpaceNos != null && !querySpaceNos.isEmpty()) {
				if (querySpaceNos.size() == 1) {
					searchP.addEQ("space_type_no", ServiceUtil.getFirstElement(querySpaceNos));
				} else {
					searchP.addINList("space_type_no", querySpaceNos);
				}
			}
			//查询停车位种类列表
			if (querySpaceNos == null || !querySpaceNos.isEmpty()) {
				carparkSpaceTypeList = commonDaoService.selectList(searchP, CarparkSpaceType.class, null);
			}

			//查询所有的停车位类型定义
			//查询所有的停车位类型定义（影射）
			Map<String, List<CarparkSpaceTypeDefine>> defineMap = new HashMap<String, List<CarparkSpaceTypeDefine>>();
			// Loads the define rows of only the listed space types and groups them by space type
			// number, e.g. rows (C5,P1,V1), (C5,P2,V1) and (C7,P1,V3) give C5 with two rows and C7
			// with one.
			if (carparkSpaceTypeList != null && !carparkSpaceTypeList.isEmpty()) {
				//查询车位类型定义
				searchP = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id)
						.setOrerbySql("id");
				//车位类型定义
				if (carparkSpaceTypeList.size() != 1) {
					for (CarparkSpaceType t : carparkSpaceTypeList) {
						searchP.addIN("space_type_no", t.getSpace_type_no());
					}
				} else {
					searchP.addEQ("space_type_no", carparkSpaceTypeList.get(0).getSpace_type_no());
				}
				List<CarparkSpaceTypeDefine> defineList = commonDaoService.selectList(searchP,
						CarparkSpaceTypeDefine.class, null);

				if (defineList != null && !defineList.isEmpty()) {
					List<CarparkSpaceTypeDefine> list;
					for (CarparkSpaceTypeDefine d : defineList) {
						list = defineMap.get(d.getSpace_type_no());
						if (list == null) {
							list = new LinkedList<CarparkSpaceTypeDefine>();
							defineMap.put(d.getSpace_type_no(), list);
						}
						list.add(d);
					}
				}
			}

			// Builds, for each space type number that has define rows, two ordered maps from
			// card-type and car-type numbers to display names, which the template uses to show the
			// pairings of each listed type.
			if (carparkSpaceTypeList != null && !carparkSpaceTypeList.isEmpty()) {
				request.setAttribute("carparkSpaceTypeList", carparkSpaceTypeList);

				Map<String, Map<String, String>> selectedPassportTypeMap = new HashMap<String, Map<String, String>>();
				Map<String, Map<String, String>> selectedCarTypeMap = new HashMap<String, Map<String, String>>();
				//处理影射关系
				for (Map.Entry<String, List<CarparkSpaceTypeDefine>> e : defineMap.entrySet()) {
					Map<String, String> map1 = new LinkedHashMap<String, String>();
					selectedPassportTypeMap.put(e.getKey(), map1);
					Map<String, String> map2 = new LinkedHashMap<String, String>();
					selectedCarTypeMap.put(e.getKey(), map2);

					if (e.getValue() != null) {
						for (CarparkSpaceTypeDefine d : e.getValue()) {
							//处理passport_type_no
							if (d.getPassport_type_no() != null) {
								String v = passportTypeNameMap.get(d.getPassport_type_no());
								// A number with no matching card type in the project keeps its key
								// with an empty name rather than a null value.
								if (v == null) {
									v = "";
								}
								// Repeated numbers within one type collapse into one entry: rows
								// (P1,V1) and (P1,V2) give card map {P1} and car map {V1, V2}.
								map1.put(d.getPassport_type_no(), v);
							}
							//处理car_type_no
							if (d.getCar_type_no() != null) {
								String v = carTypeNameMap.get(d.getCar_type_no());
								if (v == null) {
									v = "";
								}
								map2.put(d.getCar_type_no(), v);
							}
						}
					}
				}

				request.setAttribute("selectedPassportTypeMap", selectedPassportTypeMap);
				request.setAttribute("selectedCarTypeMap", selectedCarTypeMap);
			}

			WebUtil.dispathTemplatePage("carparkSpaceType", request, response);
		} else if ("showSpaceCount".equals(op)) {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
					CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

			Map<String, String> areaMap = new LinkedHashMap<String, String>();
			List<CarparkArea> arealist = commonDaoService.selectList(new SearchParam().setQueryFields(
					new String[] { "area_no", "area_name" }).addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id).setOrerbySql("area_level,id"),
					CarparkArea.class, null);
			if (arealist != null && !arealist.isEmpty()) {
				for (CarparkArea area : arealist) {
					// Maps area numbers to names in area_level then id order; a repeated area
					// number would keep its first position but take the later name.
					areaMap.put(area.getArea_no(), area.getArea_name());
				}
			}
			request.setAttribute("areaMap", areaMap);


			Map<String, String> spaceTypeMap = new LinkedHashMap<String, String>();
			List<CarparkSpaceType> spaceTypeList = commonDaoService.selectList(new SearchParam().setQueryFields(
					new String[] { "space_type_no", "space_type_name" }).addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id).setOrerbySql("id"),
					CarparkSpaceType.class, null);
			if (spaceTypeList != null && !spaceTypeList.isEmpty()) {
				for (CarparkSpaceType t : spaceTypeList) {
					spaceTypeMap.put(t.getSpace_type_no(), t.getSpace_type_name());
				}
			}
			request.setAttribute("spaceTypeMap", spaceTypeMap);

			// Quantity rows are sorted by space type and then area so rows of one type sit
			// together; area_no and space_type_no narrow the list only when non-empty.
			SearchParam searchP = new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
					.setOrerbySql("space_type_no,area_no");
			String area_no = request.getParameter("area_no");
			if (area_no != null && area_no.length() > 0) {
				searchP.addEQ("area_no", area_no);
			}
			String space_type_no = request.getParameter("space_type_no");
			if (space_type_no != null && space_type_no.length() > 0) {
				searchP.addEQ("space_type_no", space_type_no);
			}
			List<CarparkSpaceTypeQuantity> spaceQuantityList = commonDaoService.selectList(searchP,
					CarparkSpaceTypeQuantity.class, null);
			if (spaceQuantityList != null && !spaceQuantityList.isEmpty()) {
				request.setAttribute("spaceQuantityList", spaceQuantityList);
			}

			WebUtil.dispathTemplatePage("carparkSpaceType", request, response);
		}
	}

	/**
	 * Creates a space type from a name plus comma-separated card and car type numbers; every
	 * validation failure answers code 1 before anything is written.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuParkingSpaceTypeSetting}] - ({permissionAdd})")
	@WritePermission
	@Path(value = "/addCarparkSpaceType.action")
	public void addCarparkSpaceType(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String space_type_name = request.getParameter("space_type_name");
		String passport_type_nos = request.getParameter("passport_type_nos");
		String car_type_nos = request.getParameter("car_type_nos");

		if (space_type_name != null && space_type_name.length() > 0) {
			// Double quotes are stripped before trimming, so a name made only of quote marks and
			// spaces ends up empty and is rejected below.
			space_type_name = space_type_name.replaceAll("\"", "");
		}

		// The trim happens inside the condition, so the trimmed name is what gets length-checked
		// and stored.
		if (space_type_name == null || (space_type_name = space_type_name.trim()).length() == 0) {
			//{0}不能为空
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelParkingSpaceTypeName")), response);
			return;
		}

		// The limit is 100 UTF-8 bytes, not characters: 34 characters of three bytes each give 102
		// bytes and are rejected, while 100 ASCII characters pass.
		if (space_type_name.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelParkingSpaceTypeName")), response);
			return;
		}

		// Catches only both inputs being blank; when the card list is non-blank the &&
		// short-circuits and car_type_nos is not trimmed here, but each split piece is trimmed on
		// its own below.
		if ((passport_type_nos == null || (passport_type_nos = passport_type_nos.trim()).length() == 0)
				&& (car_type_nos == null || (car_type_nos = car_type_nos.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, L.get("tipSelectAtLeastOneCardAndVehicleType"), response);
			return;
		}

		//记录卡类型和车类型
		List<String> passportTypeNos = new LinkedList<String>();
		List<String> carTypeNos = new LinkedList<String>();

		if (passport_type_nos != null && passport_type_nos.length() > 0) {
			// Blank pieces are dropped, so "P1, ,P2," yields [P1, P2].
			for (String x : passport_type_nos.split(",")) {
				x = x.trim();
				if (x.length() > 0) {
					passportTypeNos.add(x);
				}
			}
		}

		if (car_type_nos != null && car_type_nos.length() > 0) {
			for (String x : car_type_nos.split(",")) {
				x = x.trim();
				if (x.length() > 0) {
					carTypeNos.add(x);
				}
			}
		}

		// Input made only of commas and spaces passes the first check but leaves both lists empty,
		// so it is rejected here.
		if (passportTypeNos.isEmpty() && carTypeNos.isEmpty()) {
			WebUtil.printFinshJson(1, L.get("tipSelectAtLeastOneCardAndVehicleType"), response);
			return;
		}
		
		// An empty side gets one empty-string entry so the nested loops still produce rows: cards
		// P1,P2 with no car types give the pairs (P1,"") and (P2,"").
		if (passportTypeNos.isEmpty()) {
			passportTypeNos.add("");
		}
		if (carTypeNos.isEmpty()) {
			carTypeNos.add("");
		}

		//确保空间类型名称唯一
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
				CommonDaoService.class);

		// Names must be unique within the current project and carpark.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService
				.getTableName(CarparkSpaceType.class)).addEQ("space_type_name", space_type_name).addEQ(
				"carpark_id", carpark_id).addEQ("project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", space_type_name), response);
			return;
		}

		CarparkSpaceType t = new CarparkSpaceType();
		Date now = ServiceUtil.getNow();

		// Every insert below goes through this one session, so the type, its define rows and its
		// quantity rows are committed together or not at all.
		SqlSession session = commonDaoService.openSqlSession();

		try {
			t.setCarpark_id(carpark_id);
			t.setCreated_time(now);
			// The type row takes its id from the ck_common_seq sequence and its space_type_no is
			// built from that id, e.g. id 57 gives C57; the define and quantity rows take further
			// values from the same sequence.
			t.setId(commonDaoService.getSequece("ck_common_seq"));
			t.setLast_updated_time(now);
			t.setProject_id(project_id);
			t.setSpace_type_name(space_type_name);
			t.setSpace_type_no("C" + t.getId());
			//停车位类型表
			commonDaoService.insert(session, t);

			//类型定义表，分开处理每个车类型
			for (String passport_type_no : passportTypeNos) {
				// The cross product of the two lists gives one define row per pair: 2 card types
				// and 3 car types give 6 rows, all tied to the new space type number.
				for (String car_type_no : carTypeNos) {

					CarparkSpaceTypeDefine d = new CarparkSpaceTypeDefine();
					d.setCar_type_no(car_type_no);
					d.setCarpark_id(carpark_id);
					d.setId(commonDaoService.getSequece("ck_common_seq"));
					d.setLast_updated_time(now);
					d.setPassport_type_no(passport_type_no);
					d.setProject_id(project_id);
					d.setSpace_type_no(t.getSpace_type_no());
					commonDaoService.insert(session, d);
				}
			}

			//获取所有的区域
			List<CarparkArea> arealist = commonDaoService.selectList(session, new SearchParam().setQueryFields(
					new String[] { "area_no" }).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),
					CarparkArea.class, null);
			// The area query runs through the same session; each area of the carpark gets a
			// quantity row starting at 0, and a carpark with no areas gets none.
			if (arealist != null && !arealist.isEmpty()) {
				//每一个区域一条数据
				for (CarparkArea area : arealist) {
					CarparkSpaceTypeQuantity q = new CarparkSpaceTypeQuantity();
					q.setArea_no(area.getArea_no());
					q.setCarpark_id(carpark_id);
					q.setId(commonDaoService.getSequece("ck_common_seq"));
					q.setLast_updated_time(now);
					q.setProject_id(project_id);
					q.setQuantity(0);
					q.setSpace_type_no(t.getSpace_type_no());
					commonDaoService.insert(session, q);
				}
			}

			session.commit();
		} catch (Exception ex) {
			// Any failure rolls back every insert of this call and is rethrown, so no success JSON
			// is written; the finally block closes the session on both paths.
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		WebUtil.printFinshJson(0, "Success", response);
	}

	/**
	 * Replaces the name and the card/car pairs of an existing space type identified by
	 * space_type_no, validating input with the same rules as add.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuParkingSpaceTypeSetting}] - ({permissionModify})")
	@WritePermission
	@Path(value = "/updateCarparkSpaceType.action")
	public void updateCarparkSpaceType(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String space_type_name = request.getParameter("space_type_name");
		String passport_type_nos = request.getParameter("passport_type_nos");
		String car_type_nos = request.getParameter("car_type_nos");

		String space_type_no = request.getParameter("space_type_no");
		// A missing or blank number is treated as a malformed request and gets the generic 400
		// message.
		if (space_type_no == null || (space_type_no = space_type_no.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		if (space_type_name != null && space_type_name.length() > 0) {
			space_type_name = space_type_name.replaceAll("\"", "");
		}

		if (space_type_name == null || (space_type_name = space_type_name.trim()).length() == 0) {
			//{0}不能为空
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelParkingSpaceTypeName")), response);
			return;
		}

		if (space_type_name.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelParkingSpaceTypeName")), response);
			return;
		}

		if ((passport_type_nos == null || (passport_type_nos = passport_type_nos.trim()).length() == 0)
				&& (car_type_nos == null || (car_type_nos = car_type_nos.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, L.get("tipSelectAtLeastOneCardAndVehicleType"), response);
			return;
		}

		//记录卡类型和车类型
		List<String> passportTypeNos = new LinkedList<String>();
		List<String> carTypeNos = new LinkedList<String>();

		if (passport_type_nos != null && passport_type_nos.length() > 0) {
			for (String x : passport_type_nos.split(",")) {
				x = x.trim();
				if (x.length() > 0) {
					passportTypeNos.add(x);
				}
			}
		}

		if (car_type_nos != null && car_type_nos.length() > 0) {
			for (String x : car_type_nos.split(",")) {
				x = x.trim();
				if (x.length() > 0) {
					carTypeNos.add(x);
				}
			}
		}

		if (passportTypeNos.isEmpty() && carTypeNos.isEmpty()) {
			WebUtil.printFinshJson(1, L.get("tipSelectAtLeastOneCardAndVehicleType"), response);
			return;
		}

		if (passportTypeNos.isEmpty()) {
			passportTypeNos.add("");
		}
		if (carTypeNos.isEmpty()) {
			carTypeNos.add("");
		}

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
				CommonDaoService.class);

		// The type must exist in the current project and carpark; its row supplies the id and
		// current name used below.
		CarparkSpaceType type = commonDaoService.selectOne(new SearchParam().addEQ("space_type_no", space_type_no)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkSpaceType.class);
		if (type == null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelParkingSpaceType")), response);
			return;
		}

		//name重复性检查
		boolean update = false;
		// updateType carries only the fields to change; its id and timestamp are filled in inside
		// the session. The uniqueness check runs only when the name changes and excludes the
		// type's own id, so an unchanged name leaves update false and the type row untouched.
		CarparkSpaceType updateType = new CarparkSpaceType();
		if (!space_type_name.equals(type.getSpace_type_name())) {
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService
					.getTableName(CarparkSpaceType.class)).addEQ("space_type_name", space_type_name).addNotEQ(
					"id", type.getId()).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
			if (count > 0) {
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists", space_type_name), response);
				return;
			}
			update = true;
			updateType.setSpace_type_name(space_type_name);
		}

		//添加的类型定义
		Map<String, CarparkSpaceTypeDefine> opMap = new HashMap<String, CarparkSpaceTypeDefine>();
		for (String passport_type_no : passportTypeNos) {
			for (String car_type_no : carTypeNos) {
				CarparkSpaceTypeDefine d = new CarparkSpaceTypeDefine();
				d.setCar_type_no(car_type_no);
				d.setCarpark_id(carpark_id);
				d.setPassport_type_no(passport_type_no);
				d.setProject_id(project_id);
				d.setSpace_type_no(space_type_no);

				//key模式：space_type_no,passport_type_no,car_type_no
				opMap.put(space_type_no + "," + passport_type_no + "," + car_type_no, d);
			}
		}

		//找到原始类型定义
		List<CarparkSpaceTypeDefine> dbList = commonDaoService.selectList(
				new SearchParam().addEQ("space_type_no", space_type_no).addEQ("carpark_id", carpark_id).addEQ(
						"project_id", project_id), CarparkSpaceTypeDefine.class, null);

		List<Long> delDefineIds = new LinkedList<Long>();
		if (dbList != null && !dbList.isEmpty()) {
			// Each stored row whose key is in opMap is removed from it and kept as is; a stored
			// row with no match is queued for deletion. Stored P1/V1 and P2/V1 against requested
			// P1/V1 and P1/V2 leave opMap holding only P1/V2 to insert, queue P2/V1 for deletion
			// and leave P1/V1 untouched.
			for (CarparkSpaceTypeDefine f : dbList) {
				//key模式：space_type_no,passport_type_no,car_type_no
				String key = f.getSpace_type_no() + "," + f.getPassport_type_no() + "," + f.getCar_type_no();

				//试图消除相同的key
				CarparkSpaceTypeDefine exi = opMap.remove(key);
				if (exi == null) {
					//不存在就准备删除
					delDefineIds.add(f.getId());
				}
			}
		}

		Date now = ServiceUtil.getNow();
		// The name update, deletions and inserts share this session and are committed together.
		SqlSession session = commonDaoService.openSqlSession();

		try {
			if (update) {
				updateType.setLast_updated_time(now);

				updateType.setId(type.getId());
				//更新name
				commonDaoService.updateByPrimeryKey(session, updateType);
			}

			boolean changed = false;
			//删除类型定义
			if (delDefineIds != null && !delDefineIds.isEmpty()) {
				SearchParam delParm = new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class));
				if (delDefineIds.size() == 1) {
					delParm.addEQ("id", delDefineIds.get(0));
				} else {
					delParm.addINList("id", delDefineIds);
				}
				commonDaoService.delete(session, delParm);
				changed = true;
			}

			//开始添加
			if (opMap != null && !opMap.isEmpty()) {
				// Only pairs with no stored match remain here; each gets a fresh sequence id and
				// the shared timestamp.
				for (CarparkSpaceTypeDefine add : opMap.values()) {
					add.setId(commonDaoService.getSequece("ck_common_seq"));
					add.setLast_updated_time(now);
					commonDaoService.insert(session, add);
					changed = true;
				}
			}

			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		WebUtil.printFinshJson(0, "Success", response);
	}

	/**
	 * Removes a space type and every row tied to its number; an unknown number is not an error and
	 * still returns success without writing anything.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuParkingSpaceTypeSetting}] - ({permissionDelete})")
	@WritePermission
	@Path(value = "/delCarparkSpaceType.action")
	public void delCarparkSpaceType(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String space_type_no = request.getParameter("space_type_no");
		if (space_type_no == null || (space_type_no = space_type_no.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
				CommonDaoService.class);

		// The existence check filters by number and carpark, while the deletes below filter by
		// number, project and carpark.
		CarparkSpaceType type = commonDaoService.selectOne(new SearchParam().addEQ("space_type_no", space_type_no)
				.addEQ("carpark_id", carpark_id), CarparkSpaceType.class);
		if (type != null) {
			//删除
			SqlSession session = commonDaoService.openSqlSession();

			try {
				//停车位类型表
				commonDaoService.delete(session,
						new SearchParam(commonDaoService.getTableName(CarparkSpaceType.class)).addEQ(
								"space_type_no", space_type_no).addEQ("project_id", project_id).addEQ(
								"carpark_id", carpark_id));

				//类型定义表
				commonDaoService.delete(session,
						new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class)).addEQ(
								"space_type_no", space_type_no).addEQ("project_id", project_id).addEQ(
								"carpark_id", carpark_id));

				//类型数量表
				commonDaoService.delete(session,
						new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeQuantity.class)).addEQ(
								"space_type_no", space_type_no).addEQ("project_id", project_id).addEQ(
								"carpark_id", carpark_id));

				// Equipment config rows whose config_value equals the space type number are
				// removed as well, inside the same transaction.
				long count = commonDaoService.selectCount(session,
						new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class)).addEQ(
								"config_value", space_type_no).addEQ("project_id", project_id)
								.addEQ("carpark_id", carpark_id));
				if (count > 0) {
					commonDaoService.delete(session,
							new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class))
									.addEQ("config_value", space_type_no).addEQ("project_id", project_id)
									.addEQ("carpark_id", carpark_id));
				}

				session.commit();
			} catch (Exception ex) {
				session.rollback();
				throw ex;
			} finally {
				session.close();
			}
		}
		WebUtil.printFinshJson(0, "Success", response);
	}

	@Path(value = "/updateCarparkSpaceCount.action")
	public void updateCarparkSpaceCount(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (!WebUtil.hasPermission(request, "/manage/updateCarparkArea.action")) {
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}

		String space_quantity = request.getParameter("space_quantity");

		if (space_quantity == null || (space_quantity = space_quantity.trim()).length() == 0) {
			//{0}不能为空
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelNumberParkingSpaces1")), response);
			return;
		}

		String _id = request.getParameter("id");
		if (_id == null || (_id = _id.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		Long id = null;
		try {
			// The id must parse as a Long, so text such as 12a ends in the 400 message.
			id = Long.valueOf(_id);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		Integer quantity = null;
		try {
			// The quantity must parse as an Integer: 12 passes, while 1.5, abc or a value beyond
			// the int range is rejected.
			quantity = Integer.valueOf(space_quantity);
		} catch (Exception ex) {
			//{0}数据类型不正确
			WebUtil.printFinshJson(1, L.get("checkInputField3", L.get("labelNumberParkingSpaces1")), response);
			return;
		}

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
				CommonDaoService.class);

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		// The row must belong to the current project and carpark, so an id from another carpark
		// reads as not found.
		CarparkSpaceTypeQuantity c = commonDaoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),
				CarparkSpaceTypeQuantity.class);
		if (c == null) {
			//{0}不存在
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelData")), response);
			return;
		}

		// Writes only when the stored quantity is null or differs: stored 10 and submitted 10 skip
		// the update yet still return success. The update object holds only id, quantity and
		// timestamp and is sent without an opened session.
		if (c.getQuantity() == null || c.getQuantity().intValue() != quantity.intValue()) {
			CarparkSpaceTypeQuantity u = new CarparkSpaceTypeQuantity();
			u.setLast_updated_time(WebUtil.getNow());
			u.setId(id);
			u.setQuantity(quantity);

			commonDaoService.updateByPrimeryKey(u);
		}

		WebUtil.printFinshJson(0, "Success", response);
	}

}
