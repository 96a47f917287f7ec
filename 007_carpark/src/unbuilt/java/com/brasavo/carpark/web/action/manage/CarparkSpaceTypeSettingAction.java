/*
 * Serves the carpark space-type settings page. One read handler switches on the op parameter to
 * render the page frame, the form data, the filtered list of space types or the per-area space
 * counts; four write handlers add, update or delete a space type or change one area's count. A
 * space type owns a type row, define rows (each a passport type and car type pair, either side
 * possibly blank) and one quantity row per area. Queries are scoped by the context's project id
 * and mostly also its carpark id. Add, update and delete write in one SqlSession that commits
 * together with its operation log or rolls back and rethrows.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkSpaceType;
import com.brasavo.carpark.dto.CarparkSpaceTypeDefine;
import com.brasavo.carpark.dto.CarparkSpaceTypeQuantity;
import com.brasavo.carpark.internel.ServiceUtil;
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
 * 车位类型定义
 */
@Action("/manage")
public class CarparkSpaceTypeSettingAction {

	/**
	 * Picks the view by the op parameter and renders the shared carparkSpaceType template with
	 * different request attributes; an op value that matches none of the branches writes nothing
	 * to the response.
	 */
	@LeftMenu(name = "车位类型设置", parent_name = "业务设置", order = 123)
	@Permission(value = "系统设置-业务设置-车位类型设置(查询)")
	@Path("/showCarparkSpaceType.action")
	public void showCarparkSpaceType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) {
			// With no op only the page frame with its head is drawn; the sub views are loaded by
			// later requests that carry an op.
			WebUtil.showMainContentWithHead("车位类型设置", "carparkSpaceType", request, response);
		} else if ("showSpaceType".equals(op)) {
			// The form data are passport types and car types of the whole project, ordered by id,
			// and are not limited to the current carpark.
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			List<CarparkPassportType> passportTypeList = commonDaoService
					.selectList(new SearchParam().addEQ("project_id", project_id).setOrerbySql("id"), CarparkPassportType.class, null);
			// The attribute is set only for a non-null list, so the template has to cope with it
			// being absent.
			if (passportTypeList != null)
				request.setAttribute("passportTypeList", passportTypeList);
			List<CarparkCarType> carTypeList = commonDaoService.selectList(new SearchParam().addEQ("project_id", project_id).setOrerbySql("id"),
					CarparkCarType.class, null);
			if (carTypeList != null)
				request.setAttribute("carTypeList", carTypeList);
			WebUtil.dispathTemplatePage("carparkSpaceType", request, response);
		} else if ("showSpaceTypeTableList".equals(op)) {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

			// LinkedHashMap keeps the id order from the query; this number-to-name map labels the
			// defines further down.
			Map<String, String> passportTypeNameMap = new LinkedHashMap<String, String>();
			List<CarparkPassportType> passportTypeList = commonDaoService
					.selectList(new SearchParam().setQueryFields(new String[] { "passport_type_no", "passport_type_name" })
							.addEQ("project_id", project_id).setOrerbySql("id"), CarparkPassportType.class, null);
			if (passportTypeList != null) {
				for (CarparkPassportType t : passportTypeList) {
					passportTypeNameMap.put(t.getPassport_type_no(), t.getPassport_type_name());
				}
			}
			request.setAttribute("passportTypeNameMap", passportTypeNameMap);

			Map<String, String> carTypeNameMap = new LinkedHashMap<String, String>();
			List<CarparkCarType> carTypeList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[] { "car_type_no", "car_type_name" })
					.addEQ("project_id", project_id).setOrerbySql("id"), CarparkCarType.class, null);
			if (carTypeList != null) {
				// Only the car type list is exposed as a list in this view; passport types are
				// exposed only through the name map.
				request.setAttribute("carTypeList", carTypeList);
				for (CarparkCarType t : carTypeList) {
					carTypeNameMap.put(t.getCar_type_no(), t.getCar_type_name());
				}
			}
			request.setAttribute("carTypeNameMap", carTypeNameMap);

			// Both filters are optional, and a blank value is treated the same as a missing one.
			String passport_type_no = request.getParameter("passport_type_no");
			String car_type_no = request.getParameter("car_type_no");

			List<CarparkSpaceType> carparkSpaceTypeList = null;

			// 空位类型求交
			Set<String> querySpaceNos = null;
			Map<String, List<CarparkSpaceTypeDefine>> defineMap = new HashMap<String, List<CarparkSpaceTypeDefine>>();

			// The filter step collects the numbers of space types that have a define matching the
			// filter; when both filters are given, the same define row must carry both the
			// passport type and the car type.
			if ((passport_type_no != null && passport_type_no.length() > 0) || (car_type_no != null && car_type_no.length() > 0)) {
				querySpaceNos = new HashSet<String>();
				// Only the distinct space type numbers are read, so several matching defines of
				// one type add it to the set once.
				SearchParam searchP = new SearchParam().setQueryFields(new String[] { "distinct space_type_no" })
						.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
				if (passport_type_no != null && passport_type_no.length() > 0) {
					searchP.addEQ("passport_type_no", passport_type_no);
				}
				if (car_type_no != null && car_type_no.length() > 0) {
					searchP.addEQ("car_type_no", car_type_no);
				}
				List<CarparkSpaceTypeDefine> defineList = commonDaoService.selectList(searchP, CarparkSpaceTypeDefine.class, null);
				if (defineList != null && !defineList.isEmpty()) {
					for (CarparkSpaceTypeDefine d : defineList) {
						if (querySpaceNos == null) {
							querySpaceNos = new HashSet<String>();
						}
						querySpaceNos.add(d.getSpace_type_no());
					}
				}
			}

			// Second query: the space types of the current carpark, limited to the collected
			// numbers when a filter produced any.
			SearchParam searchP = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
			// When the filter matches no define, the set stays empty and no space type is listed;
			// with no filter the set stays null and all types of the carpark are listed.
			if (querySpaceNos != null && !querySpaceNos.isEmpty()) {
				// One number becomes an equality condition and several become an IN list, e.g.
				// {C12} gives space_type_no = C12 while {C12, C15} gives an IN over both.
				if (querySpaceNos.size() == 1) {
					searchP.addEQ("space_type_no", ServiceUtil.getFirstElement(querySpaceNos));
				} else {
					searchP.addINList("space_type_no", querySpaceNos);
				}
			}
			// With a filter that matched nothing the list stays null, so the define lookup and the
			// list attributes below are skipped.
			if (querySpaceNos == null || !querySpaceNos.isEmpty())
				carparkSpaceTypeList = commonDaoService.selectList(searchP, CarparkSpaceType.class, null);
			if (carparkSpaceTypeList != null && !carparkSpaceTypeList.isEmpty()) {
				// Every define of each listed type is reloaded, not only the ones that matched the
				// filter, so the table shows a type's full definition; ordering by id fixes the
				// order inside each group.
				searchP = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("id");
				// Several types add one IN value each, e.g. C12 and C15 give two addIN calls; a
				// single type uses equality instead.
				if (carparkSpaceTypeList.size() != 1) {
					for (CarparkSpaceType t : carparkSpaceTypeList) {
						searchP.addIN("space_type_no", t.getSpace_type_no());
					}
				} else {
					searchP.addEQ("space_type_no", carparkSpaceTypeList.get(0).getSpace_type_no());
				}
				List<CarparkSpaceTypeDefine> defineList = commonDaoService.selectList(searchP, CarparkSpaceTypeDefine.class, null);
				if (defineList != null && !defineList.isEmpty()) {
					for (CarparkSpaceTypeDefine d : defineList) {
						// Defines are grouped by space type number, each group a LinkedList that
						// keeps the id order of the query.
						List<CarparkSpaceTypeDefine> list = defineMap.get(d.getSpace_type_no());
						if (list == null) {
							list = new LinkedList<CarparkSpaceTypeDefine>();
							defineMap.put(d.getSpace_type_no(), list);
						}
						list.add(d);
					}
				}
			}
			if (carparkSpaceTypeList != null && !carparkSpaceTypeList.isEmpty()) {
				request.setAttribute("carparkSpaceTypeList", carparkSpaceTypeList);
				// For each space type with defines, these maps hold the passport and car type
				// numbers used in its defines with their names, for the template to show beside
				// each row; a type without defines gets no entry.
				Map<String, Map<String, String>> selectedPassportTypeMap = new HashMap<String, Map<String, String>>();
				Map<String, Map<String, String>> selectedCarTypeMap = new HashMap<String, Map<String, String>>();
				for (Map.Entry<String, List<CarparkSpaceTypeDefine>> e : defineMap.entrySet()) {
					Map<String, String> map1 = new LinkedHashMap<String, String>();
					selectedPassportTypeMap.put(e.getKey(), map1);
					Map<String, String> map2 = new LinkedHashMap<String, String>();
					selectedCarTypeMap.put(e.getKey(), map2);
					if (e.getValue() != null) {
						for (CarparkSpaceTypeDefine d : e.getValue()) {
							// A define with a null side adds nothing to that side's map, and a
							// number missing from the name map is shown with an empty name instead
							// of null.
							if (d.getPassport_type_no() != null) {
								String v = passportTypeNameMap.get(d.getPassport_type_no());
								if (v == null)
									v = "";
								map1.put(d.getPassport_type_no(), v);
							}
							if (d.getCar_type_no() != null) {
								String v = carTypeNameMap.get(d.getCar_type_no());
								if (v == null)
									v = "";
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
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

			// Areas are ordered by area_level and then id, and the map keeps that order for the
			// template.
			Map<String, String> areaMap = new LinkedHashMap<String, String>();
			List<CarparkArea> arealist = commonDaoService.selectList(new SearchParam().setQueryFields(new String[] { "area_no", "area_name" })
					.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("area_level,id"), CarparkArea.class, null);
			if (arealist != null && !arealist.isEmpty()) {
				for (CarparkArea area : arealist) {
					areaMap.put(area.getArea_no(), area.getArea_name());
				}
			}
			request.setAttribute("areaMap", areaMap);

			// Number-to-name map of the carpark's space types, used to label the quantity rows.
			Map<String, String> spaceTypeMap = new LinkedHashMap<String, String>();
			List<CarparkSpaceType> spaceTypeList = commonDaoService
					.selectList(new SearchParam().setQueryFields(new String[] { "space_type_no", "space_type_name" }).addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id).setOrerbySql("id"), CarparkSpaceType.class, null);
			if (spaceTypeList != null && !spaceTypeList.isEmpty()) {
				for (CarparkSpaceType t : spaceTypeList) {
					spaceTypeMap.put(t.getSpace_type_no(), t.getSpace_type_name());
				}
			}
			request.setAttribute("spaceTypeMap", spaceTypeMap);

			// Quantity rows are sorted by space type and then area, optionally narrowed to one
			// area and one space type by the request parameters.
			SearchParam searchP = new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("space_type_no,area_no");
			String area_no = request.getParameter("area_no");
			if (area_no != null && area_no.length() > 0) {
				searchP.addEQ("area_no", area_no);
			}
			String space_type_no = request.getParameter("space_type_no");
			if (space_type_no != null && space_type_no.length() > 0) {
				searchP.addEQ("space_type_no", space_type_no);
			}
			List<CarparkSpaceTypeQuantity> spaceQuantityList = commonDaoService.selectList(searchP, CarparkSpaceTypeQuantity.class, null);
			// The list attribute is left unset when no rows match.
			if (spaceQuantityList != null && !spaceQuantityList.isEmpty())
				request.setAttribute("spaceQuantityList", spaceQuantityList);
			WebUtil.dispathTemplatePage("carparkSpaceType", request, response);
		}
	}

	/**
	 * Checks the name and the selected types, rejects a name already used in this carpark, then
	 * inserts the type, its defines, one quantity row per area and an operation log entry in one
	 * session.
	 */
	@WritePermission
	@Permission(value = "系统设置-业务设置-车位类型设置-新增车位类型")
	@Path("/addCarparkSpaceType.action")
	public void addCarparkSpaceType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String space_type_name = request.getParameter("space_type_name");
		String passport_type_nos = request.getParameter("passport_type_nos");
		String car_type_nos = request.getParameter("car_type_nos");
		// The trimmed name is assigned back to the variable, so it is the trimmed value that is
		// checked and stored.
		if (space_type_name == null || (space_type_name = space_type_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请输入车位类型名", response);
			return;
		}
		// The limit counts UTF-8 bytes, not characters: 15 characters of 3 bytes each give 45 and
		// pass, while 16 give 48 and are rejected.
		if (space_type_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "车位类型名太长", response);
			return;
		}

		// Because of the && short circuit, car_type_nos is trimmed here only when the passport
		// side is blank; the per-element trim below covers the other case.
		if ((passport_type_nos == null || (passport_type_nos = passport_type_nos.trim()).length() == 0)
				&& (car_type_nos == null || (car_type_nos = car_type_nos.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "卡类型与车辆类型两者必须选择一个", response);
			return;
		}

		List<String> passportTypeNos = new LinkedList<String>();
		List<String> carTypeNos = new LinkedList<String>();
		if (passport_type_nos != null && passport_type_nos.length() > 0) {
			// Empty pieces are dropped, so " P1, ,P2," gives [P1, P2]; repeated numbers are kept,
			// so "P1,P1" inserts the same define pair twice below.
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
		// Input made only of commas or spaces passes the first check but leaves both lists empty,
		// so it is rejected here.
		if (passportTypeNos.isEmpty() && carTypeNos.isEmpty()) {
			WebUtil.printFinshJson(1, "卡类型与车辆类型两者必须选择一个", response);
			return;
		}
		// A blank side becomes a single empty string so the cross product below still yields rows,
		// e.g. passports [P1, P2] with no car types give two defines whose car type is the empty
		// string.
		if (passportTypeNos.isEmpty())
			passportTypeNos.add("");
		if (carTypeNos.isEmpty())
			carTypeNos.add("");

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The name must be unique within the carpark and project; this count runs before the
		// session opens, outside the transaction.
		long count = commonDaoService.selectCount( new SearchParam(commonDaoService.getTableName(CarparkSpaceType.class)).addEQ("space_type_name", space_type_name).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id) );
		if (count > 0) {
			WebUtil.printFinshJson(1, new StringBuilder("车位类型名【").append(space_type_name).append("】已经存在").toString(), response);
			return;
		}

		CarparkSpaceType t = new CarparkSpaceType();
		Date now = ServiceUtil.getNow();

		SqlSession session = commonDaoService.openSqlSession();
		try {
			t.setCarpark_id(carpark_id);
			t.setCreated_time(now);
			// The space type number is derived from the sequence id, e.g. id 57 gives number C57,
			// which the defines and quantity rows then reference.
			t.setId(commonDaoService.getSequece("ck_common_seq"));
			t.setLast_updated_time(now);
			t.setProject_id(project_id);
			t.setSpace_type_name(space_type_name);
			t.setSpace_type_no(new StringBuilder("C").append(t.getId()).toString());
			commonDaoService.insert(session, t);

			// insert CarparkSpaceTypeDefine
			for (String passport_type_no : passportTypeNos) {
				// One define per pair of the two lists, each with its own sequence id: 2 passport
				// types and 3 car types give 6 rows.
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

			// The area query runs in the same session, and one quantity row is written per
			// existing area so the count view lists the new type in every area.
			List<CarparkArea> arealist = commonDaoService.selectList(session, new SearchParam().setQueryFields(new String[] { "area_no" })
					.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkArea.class, null);
			// default 0
			if (arealist != null && !arealist.isEmpty()) {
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
			// insert operaton log.
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("新增车位类型:").append(t.getSpace_type_name());
			// The log entry is written in the same session, so it is committed or rolled back
			// together with the inserts.
			WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_9, Constants.LOG_OP_TYPE_CAT_9_1, op_des.toString());
			session.commit();
		} catch (Exception ex) {
			// On any failure nothing of the new type is kept; the exception propagates and the
			// success JSON below is never written.
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		WebUtil.printFinshJson(0, "操作成功!", response);
	}

	/**
	 * Changes a space type's name and replaces its defines with the submitted set, writing only
	 * the differences and logging only when something changed.
	 */
	@WritePermission
	@Permission(value = "系统设置-业务设置-车位类型设置-修改车位类型")
	@Path("/updateCarparkSpaceType.action")
	public void updateCarparkSpaceType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String space_type_name = request.getParameter("space_type_name");
		String passport_type_nos = request.getParameter("passport_type_nos");
		String car_type_nos = request.getParameter("car_type_nos");
		String space_type_no = request.getParameter("space_type_no");

		// The space type number identifies the row to change and is required before any other
		// input is checked.
		if (space_type_no == null || (space_type_no = space_type_no.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}

		if (space_type_name == null || (space_type_name = space_type_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请输入车位类型名", response);
			return;
		}
		if (space_type_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "车位类型名太长", response);
			return;
		}

		if ((passport_type_nos == null || (passport_type_nos = passport_type_nos.trim()).length() == 0)
				&& (car_type_nos == null || (car_type_nos = car_type_nos.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "卡类型与车辆类型两者必须选择一个", response);
			return;
		}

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
			WebUtil.printFinshJson(1, "卡类型与车辆类型两者必须选择一个", response);
			return;
		}
		if (passportTypeNos.isEmpty())
			passportTypeNos.add("");
		if (carTypeNos.isEmpty())
			carTypeNos.add("");

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The type is loaded by number within the current carpark and project, and its id is then
		// used for the name check and the update.
		CarparkSpaceType type = (CarparkSpaceType) commonDaoService.selectOne(new SearchParam().addEQ("space_type_no", space_type_no)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkSpaceType.class);

		if (type == null) {
			WebUtil.printFinshJson(1, "车位类型不存在，可能已被删除", response);
			return;
		}

		StringBuilder op_des = new StringBuilder(128);

		boolean update = false;
		// updateType is given only the new name, the id and the update time.
		CarparkSpaceType updateType = new CarparkSpaceType();
		if (!space_type_name.equals(type.getSpace_type_name())) {
			// The uniqueness check runs only when the name changes and excludes this type's own
			// id, so keeping the current name never conflicts with itself.
			long count = commonDaoService.selectCount( new SearchParam(commonDaoService.getTableName(CarparkSpaceType.class))
			.addEQ("space_type_name", space_type_name).addNotEQ("id", type.getId())
			.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id) );
			if (count > 0) {
				WebUtil.printFinshJson(1, new StringBuilder("车位类型名【").append(space_type_name).append("】已经存在").toString(), response);
				return;
			}
			update = true;
			updateType.setSpace_type_name(space_type_name);
			op_des.append("修改车位类型名称为: ").append(space_type_name);
		} else {
			op_des.append("修改车位类型[").append(space_type_name).append(']');
		}

		// The submitted pairs are keyed as "number,passport,car", e.g. "C57,P1," for a pair with
		// no car type; repeated input pairs share a key and collapse into one entry.
		Map<String, CarparkSpaceTypeDefine> opMap = new HashMap<String, CarparkSpaceTypeDefine>();
		for (String passport_type_no : passportTypeNos) {
			for (String car_type_no : carTypeNos) {
				CarparkSpaceTypeDefine d = new CarparkSpaceTypeDefine();
				d.setCar_type_no(car_type_no);
				d.setCarpark_id(carpark_id);
				d.setPassport_type_no(passport_type_no);
				d.setProject_id(project_id);
				d.setSpace_type_no(space_type_no);
				opMap.put(new StringBuilder(String.valueOf(space_type_no)).append(",").append(passport_type_no).append(",").append(car_type_no)
						.toString(), d);
			}
		}

		// Diff against the stored defines: a stored row whose key is in opMap is removed from the
		// map and kept, a stored row with no matching key is queued for deletion, and what is left
		// in opMap is inserted. Stored {P1, P2} with input {P2, P3} deletes P1, keeps P2 and
		// inserts P3.
		List<CarparkSpaceTypeDefine> dbList = commonDaoService.selectList(new SearchParam().addEQ("space_type_no", space_type_no)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkSpaceTypeDefine.class, null);

		List<Long> delDefineIds = new LinkedList<Long>();
		if (dbList != null && !dbList.isEmpty()) {
			for (CarparkSpaceTypeDefine f : dbList) {
				// A null column is appended as the text null, so it never matches the empty string
				// used for a blank side; such a row is deleted and its pair inserted again.
				String key = new StringBuilder(String.valueOf(f.getSpace_type_no())).append(",").append(f.getPassport_type_no()).append(",")
						.append(f.getCar_type_no()).toString();
				CarparkSpaceTypeDefine exi = opMap.remove(key);
				if (exi == null) {
					delDefineIds.add(f.getId());
				}
			}
		}

		Date now = ServiceUtil.getNow();
		SqlSession session = commonDaoService.openSqlSession();
		try {
			if (update) {
				updateType.setLast_updated_time(now);
				updateType.setId(type.getId());
				commonDaoService.updateByPrimeryKey(session, updateType);
			}

			// mox records whether any define row was deleted or inserted, which decides the log
			// suffix and whether a log entry is written.
			boolean mox = false;
			if (delDefineIds != null && !delDefineIds.isEmpty()) {
				SearchParam delParm = new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class));
				// One id is deleted by equality and several by an IN list.
				if (delDefineIds.size() == 1)
					delParm.addEQ("id", delDefineIds.get(0));
				else
					delParm.addINList("id", delDefineIds);
				commonDaoService.delete(session, delParm);
				mox = true;
			}
			if (opMap != null && !opMap.isEmpty()) {
				for (CarparkSpaceTypeDefine add : opMap.values()) {
					add.setId(commonDaoService.getSequece("ck_common_seq"));
					add.setLast_updated_time(now);
					commonDaoService.insert(session, add);
					mox = true;
				}
			}
			if (mox) {
				op_des.append(";修改定义值");
			}
			// When neither the name nor the defines changed, no log is written, yet the empty
			// session is still committed and success is reported.
			if (update || mox) {
				WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_9, Constants.LOG_OP_TYPE_CAT_9_2, op_des.toString());
			}
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "操作成功!", response);
	}

	/**
	 * Deletes a space type with its defines, its quantity rows and any equipment config rows whose
	 * config_value equals its number, all in one session with a log entry.
	 */
	@WritePermission
	@Permission(value = "系统设置-业务设置-车位类型设置-删除车位类型")
	@Path("/delCarparkSpaceType.action")
	public void delCarparkSpaceType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String space_type_no = request.getParameter("space_type_no");
		if (space_type_no == null || (space_type_no = space_type_no.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The type is looked up by number and carpark only; when it is not found nothing is
		// deleted and success is still reported.
		CarparkSpaceType type = (CarparkSpaceType) commonDaoService.selectOne(new SearchParam().addEQ("space_type_no", space_type_no)
				.addEQ("carpark_id", carpark_id), CarparkSpaceType.class);
		if (type != null) {
			SqlSession session = commonDaoService.openSqlSession();
			long count1;
			try {
				// The type, define and quantity deletes share one session, so none of them is kept
				// if a later step fails.
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkSpaceType.class)).addEQ("space_type_no",
						space_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));

				// delete from CarparkSpaceTypeDefine where space_type_no = ?
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class)).addEQ("space_type_no",
						space_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeQuantity.class)).addEQ("space_type_no",
						space_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				// Equipment config rows are counted first and deleted only when the count is above
				// zero, both in the same session.
				count1 = commonDaoService.selectCount(session, new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class)).addEQ("config_value", space_type_no).addEQ(
						"project_id", project_id).addEQ("carpark_id", carpark_id));
				if (count1 > 0) {
					commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class)).addEQ("config_value", space_type_no).addEQ(
							"project_id", project_id).addEQ("carpark_id", carpark_id));
				}
				// insert operaton log.
				StringBuilder op_des = new StringBuilder(128);
				op_des.append("删除车位类型:").append(type.getSpace_type_name());
				WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_9, Constants.LOG_OP_TYPE_CAT_9_3, op_des.toString());
				session.commit();
			} catch (Exception ex) {
				session.rollback();
				throw ex;
			} finally {
				session.close();
			}
		}
		WebUtil.printFinshJson(0, "操作成功!", response);
	}

	/**
	 * Sets the space count of one quantity row, identified by id and limited to the current
	 * carpark and project, and logs the change with the space type and area names.
	 */
	@Permission(value = "系统设置-业务设置-车位类型设置-修改车位数量")
	@Path("/updateCarparkSpaceCount.action")
	public void updateCarparkSpaceCount(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String space_quantity = request.getParameter("space_quantity");
		if (space_quantity == null || (space_quantity = space_quantity.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请输入车位数量", response);
			return;
		}
		String _id = request.getParameter("id");
		if (_id == null || (_id = _id.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}
		Long id;
		try {
			// A non-numeric id is answered with an error message instead of propagating the
			// exception.
			id = Long.valueOf(_id);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "无效编号", response);
			return;
		}
		Integer quantity;
		try {
			// Integer.valueOf rejects text that is not a whole number, such as 3.5, and values
			// beyond the int range.
			quantity = Integer.valueOf(space_quantity);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "车位数量必须是正整数", response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkSpaceTypeQuantity c = (CarparkSpaceTypeQuantity) commonDaoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkSpaceTypeQuantity.class);
		if (c == null) {
			WebUtil.printFinshJson(1, "数据不存在，可能已经被删除!", response);
			return;
		}
		// A write happens only when the value changes; a stored null counts as a change. Stored 5
		// with input 5 writes and logs nothing but still reports success.
		if (c.getQuantity() == null || c.getQuantity().intValue() != quantity.intValue()) {
			CarparkSpaceTypeQuantity u = new CarparkSpaceTypeQuantity();
			u.setLast_updated_time(WebUtil.getNow());
			u.setId(id);
			u.setQuantity(quantity);

			// The update is called without a session, unlike the write handlers above, and sets
			// only the quantity, id and update time.
			commonDaoService.updateByPrimeryKey(u);

			// The names for the log come from the cached config; a space type number missing from
			// the cache yields null, which StringBuilder appends as the text null.
			String space_type_name = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap().get(c.getSpace_type_no());
			CarparkArea carparkArea = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(c.getArea_no());
			String area_name;
			if (carparkArea != null)
				area_name = carparkArea.getArea_name();
			else
				area_name = "";
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("修改").append(space_type_name).append('-').append(area_name).append(" 车位数量为:").append(quantity);
			// The log entry is written with a null session argument, separately from the update
			// above.
			WebUtil.insertCarparkOperationLog(null, request, Constants.LOG_OP_CAT_9, Constants.LOG_OP_TYPE_CAT_9_4, op_des.toString());
		}
		WebUtil.printFinshJson(0, "操作成功!", response);
	}

}
