/*
 * Manages the vehicle types of the carpark selected by the service context's project and carpark
 * ids: listing them, renaming one, deleting one together with its dependent records, and adding
 * one. Each action reads request parameters, checks them, queries or writes through
 * CommonDaoService, and answers through WebUtil, mostly as a JSON result whose code is 0 for
 * success, 1 for a rejected request and 2 for a failed insert. Deletion runs all of its deletes in
 * one SqlSession so they commit or roll back together.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDateRange;
import com.brasavo.carpark.dto.CarparkPassPermission;
import com.brasavo.carpark.dto.CarparkPassPermissionChannel;
import com.brasavo.carpark.dto.CarparkPassport;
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
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

@Action(value = "/manage")
public class CarparkCarTypeSettingAction {

	/**
	 * Loads every car type of the current project and carpark ordered by id; with no op the full
	 * page with header is rendered, with op "showSearch" only the template is dispatched, and any
	 * other op writes nothing.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuvehicleTypeSettings}] - ({permissionQuery})")
	@LeftMenu(name = "{menuvehicleTypeSettings}", parent_name = "{menuWebBusinessSettings}", order = 122)
	@Path(value = "/showCarparkCarType.action")
	public void showCarparkCarType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		List<CarparkCarType> dataList = commonDaoService.selectList(new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("id"),
				CarparkCarType.class, null);
		if (dataList != null) {
			request.setAttribute("dataList", dataList);
		}
		String op = request.getParameter("op");
		if (op == null) {
			WebUtil.showMainContentWithHead(L.get("menuvehicleTypeSettings"), "carparkCarType", request, response);
			return;
		}
		if ("showSearch".equals(op)) {
			WebUtil.dispathTemplatePage("carparkCarType", request, response);
			return;
		}
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuvehicleTypeSettings}] - ({permissionModify})")
	@Path(value = "/updateCarparkCarType.action")
	public void updateCarparkCarType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the name can be changed; car_type_no just locates the existing row.
		String car_type_name = request.getParameter("car_type_name");
		if (car_type_name != null && car_type_name.length() > 0) {
			// Quotes are removed before the trim below, so a value holding only quotes and spaces
			// ends up empty and is rejected as missing.
			car_type_name = car_type_name.replaceAll("\"", "");
		}
		if (car_type_name == null || (car_type_name = car_type_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelVehicleTypeName")), response);
			return;
		}

		// The limit counts UTF-8 bytes, not characters: 34 three-byte characters make 102 bytes
		// and are rejected.
		if (car_type_name.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelVehicleTypeName")), response);
			return;
		}

		String car_type_no = request.getParameter("car_type_no");

		if (car_type_no == null || car_type_no.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkCarType type = (CarparkCarType) commonDaoService.selectOne(new SearchParam().addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),
				CarparkCarType.class);
		if (type == null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelVehicle")), response);
			return;
		}
		// A fresh object is filled only with the changed name, the row id and the update time.
		CarparkCarType updateType = new CarparkCarType();
		boolean update = false;
		if (!car_type_name.equals(type.getCar_type_name())) {
			update = true;
			updateType.setCar_type_name(car_type_name);
			// The duplicate check skips the row's own id and is limited to the same project and
			// carpark.
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkCarType.class)).addEQ("car_type_name", car_type_name).addNotEQ("id", type.getId())
					.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
			if (count > 0) {
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists", car_type_name), response);
				return;
			}
		}
		if (update) {
			updateType.setId(type.getId());
			updateType.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateType);
		}
		// An unchanged name also reports success, without any write.
		WebUtil.printFinshJson(0, "Success", response);
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuvehicleTypeSettings}] - ({permissionDelete})")
	@Path(value = "/delCarparkCarType.action")
	public void delCarparkCarType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Deletion is refused while any passport still uses this type; it then cascades to space
		// type definitions, strategies, pass permissions, charge rules and recharge rules.
		String car_type_no = request.getParameter("car_type_no");
		if (car_type_no == null || car_type_no.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		long count = commonDaoService.selectCount(
				new SearchParam(commonDaoService.getTableName(CarparkPassport.class)).addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, L.get("deleteVehicleTypeTip"), response);
			return;
		}
		CarparkCarType type = (CarparkCarType) commonDaoService.selectOne(new SearchParam().addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkCarType.class);
		if (type != null) {
			// Only types with can_del equal to 1, which addCarparkCarType always sets, may be
			// removed.
			if (type.getCan_del().intValue() != 1) {
				WebUtil.printFinshJson(1, "The system generated type cannot be deleted", response);
				return;
			}
			// Every delete below uses this one session; it commits once at the end, rolls back on
			// any exception before rethrowing, and is always closed.
			SqlSession session = commonDaoService.openSqlSession();
			try {
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkCarType.class)).addEQ("id", type.getId()).addEQ("project_id", project_id));

				count = commonDaoService.selectCount(session,
						new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class)).addEQ("car_type_no", car_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				if (count > 0) {
					commonDaoService.delete(session,
							new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeDefine.class)).addEQ("car_type_no", car_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				}

				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkStrategy.class)).addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
				
				// Finds pass permissions granted by vehicle type (auth_type 1) for this type,
				// fetching only their numbers to drive the deletes below.
				List<CarparkPassPermission> passPermissionList = commonDaoService.selectList(session,
						new SearchParam().setQueryFields(new String[] { "pass_permission_no" }).addEQ("auth_type", 1).addEQ("auth_type_no", car_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id),
						CarparkPassPermission.class, null);
				if (passPermissionList != null && !passPermissionList.isEmpty()) {
					Set<String> pass_permission_noSet = new HashSet<String>();
					for (CarparkPassPermission m : passPermissionList) {
						pass_permission_noSet.add(m.getPass_permission_no());
					}

					// All three filters share the carpark and project scope; date ranges are
					// matched by ref_type 0 and ref_no instead of pass_permission_no.
					SearchParam p1 = new SearchParam(commonDaoService.getTableName(CarparkPassPermission.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
					SearchParam p2 = new SearchParam(commonDaoService.getTableName(CarparkPassPermissionChannel.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
					
					SearchParam p3 = new SearchParam(commonDaoService.getTableName(CarparkDateRange.class)).addEQ("ref_type", 0).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);

					// A single number uses an equality match, several use an IN list: for
					// permissions {P1, P2} all three filters get IN (P1, P2).
					if (pass_permission_noSet.size() == 1) {
						String pass_permission_no = ServiceUtil.getFirstElement(pass_permission_noSet);
						p1.addEQ("pass_permission_no", pass_permission_no);
						p2.addEQ("pass_permission_no", pass_permission_no);
						
						p3.addEQ("ref_no", pass_permission_no);
					} else {
						p1.addINList("pass_permission_no", pass_permission_noSet);
						p2.addINList("pass_permission_no", pass_permission_noSet);
						p3.addINList("ref_no", pass_permission_noSet);
					}

					commonDaoService.delete(session, p1);
					commonDaoService.delete(session, p2);
					commonDaoService.delete(session, p3);
				}
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
				// Charge rules for this type are deleted by the shared service inside the same
				// session, so they roll back with the rest.
				basicSettingService.deleteChargeRule(null, car_type_no, null, carpark_id, project_id, commonDaoService, session);

				// Recharge rules are matched only by project and type number, without a carpark
				// filter.
				commonDaoService.delete(session,
						new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class)).addEQ("project_id", project_id).addEQ("car_type_no", car_type_no));
				session.commit();
			} catch (Exception ex) {
				session.rollback();
				throw ex;
			} finally {
				session.close();
			}
		}
		// Success is also returned when no type exists for the given number, so repeating a delete
		// is not an error.
		WebUtil.printFinshJson(0, "Success", response);
		return;
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuvehicleTypeSettings}] - ({permissionAdd})")
	@Path(value = "/addCarparkCarType.action")
	public void addCarparkCarType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The name is cleaned and length-checked the same way as in updateCarparkCarType.
		String car_type_name = request.getParameter("car_type_name");
		if (car_type_name != null && car_type_name.length() > 0) {
			car_type_name = car_type_name.replaceAll("\"", "");
		}
		if (car_type_name == null || (car_type_name = car_type_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelVehicleTypeName")), response);
			return;
		}

		if (car_type_name.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelVehicleTypeName")), response);
			return;
		}

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		SearchParam p = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
		// Only names and numbers are fetched, enough for the duplicate check and for choosing a
		// free number.
		List<CarparkCarType> carTypeList = commonDaoService.selectList(p.setQueryFields(new String[] { "car_type_name", "car_type_number" }), CarparkCarType.class, null);
		boolean foundSameName = false;
		Set<Integer> numbers = new HashSet<Integer>();
		// The loop stops at the first duplicate name, which leaves the number set incomplete, but
		// the method then returns without using it.
		for (CarparkCarType t : carTypeList) {
			if (car_type_name.equals(t.getCar_type_name())) {
				foundSameName = true;
				break;
			}
			numbers.add(t.getCar_type_number());
		}
		if (foundSameName) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", car_type_name), response);
			return;
		}
		// Takes the lowest number from 100 to 255 that is not in use: with 100, 101 and 103 taken
		// it picks 102; if all 156 values are taken it stays 255.
		int car_type_number = 255;
		for (int i = 100; i <= 255; i++) {
			if (numbers.contains(i)) {
				continue;
			}
			car_type_number = i;
			break;
		}

		Date now = ServiceUtil.getNow();
		CarparkCarType t = new CarparkCarType();
		t.setCan_del(1);
		t.setCreated_time(now);
		// The id comes from the ck_common_seq sequence and the type number is derived from it, so
		// id 57 yields "C57".
		t.setId(commonDaoService.getSequece("ck_common_seq"));
		t.setLast_updated_time(now);
		t.setCar_type_name(car_type_name);
		t.setCar_type_no("C" + t.getId());
		t.setCar_type_number(car_type_number);

		t.setProject_id(project_id);
		t.setCarpark_id(carpark_id);
		// On success the new car_type_no is sent back as the message; when no row was inserted the
		// reply carries code 2.
		int insertcount = commonDaoService.insert(t);
		if (insertcount > 0) {
			WebUtil.printFinshJson(0, t.getCar_type_no(), response);

		} else {
			WebUtil.printFinshJson(2, L.get("saveDataError"), response);
		}
		return;
	}

}
