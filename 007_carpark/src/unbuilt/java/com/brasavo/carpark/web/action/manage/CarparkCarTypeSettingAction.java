/*
 * Web handlers for listing, renaming, deleting and adding car types of the current project and
 * carpark. Each handler reads the project and carpark ids from the service context and filters its
 * lookups by them. Results go back through WebUtil.printFinshJson: code 0 on success, 1 on a
 * rejected request, 2 when an insert saves no row. A delete first checks for registered plates,
 * then runs a cascade of deletes and its log entry in one SqlSession, committed at the end and
 * rolled back on any exception.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDateRange;
import com.brasavo.carpark.dto.CarparkPassPermission;
import com.brasavo.carpark.dto.CarparkPassPermissionChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkRechargeRule;
import com.brasavo.carpark.dto.CarparkSpaceTypeDefine;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.internel.ServiceUtil;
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

@Action("/manage")
public class CarparkCarTypeSettingAction {

	/**
	 * Loads every car type of the current project and carpark, ordered by id, into the dataList
	 * request attribute. With no op it renders the full page with a head, with op=showSearch only
	 * the template, and with any other op it writes no response.
	 */
	@Permission("系统设置-业务设置-车辆类型设置(查询)")
	@LeftMenu(name = "车辆类型设置", parent_name = "业务设置",order=122)
	@Path("/showCarparkCarType.action")
	public void showCarparkCarType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		List<CarparkCarType> dataList = commonDaoService.selectList(
				new SearchParam().addEQ("project_id", project_id).addEQ(
						"carpark_id", carpark_id).setOrerbySql("id"),
				CarparkCarType.class, null);
		if (dataList != null) {
			request.setAttribute("dataList", dataList);
		}
		String op = request.getParameter("op");
		if (op == null) {
			WebUtil.showMainContentWithHead("车辆类型设置", "carparkCarType", request,
					response);
			return;
		} else if ("showSearch".equals(op)) {
			WebUtil.dispathTemplatePage("carparkCarType", request, response);
			return;
		}

	}

	/**
	 * Renames the car type found by car_type_no in the current project and carpark; the name is
	 * the only field this handler changes.
	 */
	@WritePermission
	@Permission("系统设置-业务设置-车辆类型设置-修改车辆类型")
	@Path("/updateCarparkCarType.action")
	public void updateCarparkCarType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String car_type_name = request.getParameter("car_type_name");
		// The assignment inside the condition trims the name, so every later check and the stored
		// value use the trimmed text.
		if (car_type_name == null
				|| ((car_type_name = car_type_name.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请输入车辆类型名", response);
			return;
		}
		// The limit counts UTF-8 bytes, not characters: 45 ASCII letters pass, but 16 Chinese
		// characters at 3 bytes each make 48 bytes and are rejected.
		if (car_type_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "车辆类型名太长", response);
			return;
		}
		String car_type_no = request.getParameter("car_type_no");

		// Unlike the name, the number is not trimmed before the lookup.
		if (car_type_no == null || car_type_no.length() == 0) {
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}

		final Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		final Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		CarparkCarType type = commonDaoService.selectOne(new SearchParam()
				.addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id",project_id),
				CarparkCarType.class);
		if (type == null) {
			WebUtil.printFinshJson(1, "数据不存在，可能已被删除", response);
			return;
		}
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("修改车辆类型:");
		// A fresh object is filled with only the new name, the id and the update time, rather than
		// the loaded row.
		CarparkCarType updateType = new CarparkCarType();
		boolean update = false;
		// An unchanged name skips the update and the log entry but still replies with success.
		if (!car_type_name.equals(type.getCar_type_name())) {
			update = true;
			updateType.setCar_type_name(car_type_name);

			// The duplicate check leaves out the row's own id, so only another type in the same
			// project and carpark with this name blocks the rename.
			long count = commonDaoService.selectCount(new SearchParam(
					commonDaoService.getTableName(CarparkCarType.class))
					.addEQ("car_type_name", car_type_name)
					.addNotEQ("id", type.getId()).addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id));
			if (count > 0L) {
				WebUtil.printFinshJson(1, new StringBuilder("车辆类型名【")
						.append(car_type_name).append("】已经存在").toString(),
						response);
				return;
			}
			op_des.append("将名称：").append(type.getCar_type_name()).append("变更为:")
					.append(car_type_name);
		}
		if (update) {
			updateType.setId(type.getId());
			updateType.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateType);
			WebUtil.insertCarparkOperationLog(null,request,
					Constants.LOG_OP_CAT_8, Constants.LOG_OP_TYPE_CAT_8_2, op_des.toString());
		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	/**
	 * Deletes a car type and its related rows: space type definitions, strategies, pass
	 * permissions with their channels and date ranges, charge rules and recharge rules.
	 */
	@WritePermission
	@Permission("系统设置-业务设置-车辆类型设置-删除车辆类型")
	@Path("/delCarparkCarType.action")
	public void delCarparkCarType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String car_type_no = request.getParameter("car_type_no");

		if (car_type_no == null || car_type_no.length() == 0) {
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}
		final Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		final Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);

		// Deletion is refused while any passport in this project and carpark still uses the car
		// type number.
		long count = commonDaoService.selectCount(new SearchParam(
				commonDaoService.getTableName(CarparkPassport.class))
				.addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if (count > 0L) {
			WebUtil.printFinshJson(
					1,
					"该车辆类型下还有注册的车牌用户,请先将其下的所有车主车牌信息移除，再进行此操作",
					response);
			return;
		}

		final CarparkCarType type = commonDaoService.selectOne(
				new SearchParam().addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),
				CarparkCarType.class);
		// A type that is not found falls through to the success reply, so repeating a delete still
		// reports success.
		if (type != null) {
			// Only types with can_del exactly 1 may be deleted; types created by addCarparkCarType
			// always get 1.
			if (type.getCan_del() != 1) {
				WebUtil.printFinshJson(1, "无法删除系统生成的车辆类型", response);
				return;
			}

			// Every delete below and the log entry share this session, so they take effect
			// together at the single commit.
			final SqlSession session = commonDaoService.openSqlSession();

			try {
				// The car type row itself is matched by its id and project only.
				commonDaoService.delete(session, new SearchParam(
						commonDaoService.getTableName(CarparkCarType.class))
						.addEQ("id", type.getId()).addEQ("project_id", project_id));

				long count1 = commonDaoService.selectCount(session,
						new SearchParam(commonDaoService
								.getTableName(CarparkSpaceTypeDefine.class))
								.addEQ("car_type_no", car_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				if (count1 > 0L) {
					commonDaoService.delete(session, new SearchParam(
							commonDaoService
									.getTableName(CarparkSpaceTypeDefine.class))
							.addEQ("car_type_no", car_type_no).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
				}
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkStrategy.class)).addEQ("car_type_no", car_type_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
				// Fetches only pass_permission_no for permissions with auth_type 1 whose
				// auth_type_no is this car type number.
				List<CarparkPassPermission> passPermissionList = commonDaoService.selectList(
						session,
						new SearchParam().setQueryFields(new String[] { "pass_permission_no" }).addEQ("auth_type", 1)
								.addEQ("auth_type_no", car_type_no).addEQ("project_id", project_id)
								.addEQ("carpark_id", carpark_id), CarparkPassPermission.class, null);
				if (!(passPermissionList == null || passPermissionList.isEmpty())) {
					final Set<String> pass_permission_noSet = new HashSet<String>();
					for (CarparkPassPermission m : passPermissionList) {
						pass_permission_noSet.add(m.getPass_permission_no());
					}
					SearchParam p1 = new SearchParam(commonDaoService.getTableName(CarparkPassPermission.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
					SearchParam p2 = new SearchParam(commonDaoService.getTableName(CarparkPassPermissionChannel.class)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
					// Date ranges with ref_type 0 are tied to a pass permission through ref_no, so
					// they are removed together with the permission and its channels.
					SearchParam p3 = new SearchParam(commonDaoService.getTableName(CarparkDateRange.class)).addEQ("ref_type", 0).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
					// One number gives an equality filter and several give an IN list: {P1}
					// deletes where pass_permission_no = P1, {P1, P2} deletes where it is in both.
					if(pass_permission_noSet.size()==1){
						String pass_permission_no = ServiceUtil.getFirstElement(pass_permission_noSet);
						p1.addEQ("pass_permission_no", pass_permission_no);
						p2.addEQ("pass_permission_no", pass_permission_no);
						p3.addEQ("ref_no", pass_permission_no);
					}else{
						p1.addINList("pass_permission_no", pass_permission_noSet);
						p2.addINList("pass_permission_no", pass_permission_noSet);
						p3.addINList("ref_no", pass_permission_noSet);
					}
					commonDaoService.delete(session, p1);
					commonDaoService.delete(session, p2);
					commonDaoService.delete(session, p3);
				}
				
				BasicSettingService basicSettingService = (BasicSettingService)ServiceUtil.getServiceContext().getService(BasicSettingService.class);
				// Charge rules are removed through BasicSettingService with the same session, so a
				// later rollback also restores them.
				basicSettingService.deleteChargeRule(null, car_type_no, null, carpark_id, project_id, commonDaoService, session);
				// Recharge rules are matched by project and car type number, without the carpark
				// filter.
				commonDaoService.delete(session, new SearchParam(commonDaoService
						.getTableName(CarparkRechargeRule.class))
						.addEQ("project_id", project_id).addEQ("car_type_no", car_type_no));
				
				StringBuilder op_des = new StringBuilder(128);
				op_des.append("删除车辆类型:").append(type.getCar_type_name()).append(",以及其关联的权限，车位类型，计费规则等数据");
				// The log entry is written in the same session, so it is committed or rolled back
				// with the deletes.
				WebUtil.insertCarparkOperationLog(session,request,
						Constants.LOG_OP_CAT_8, Constants.LOG_OP_TYPE_CAT_8_3, op_des.toString());
				session.commit();
			} catch (Exception ex) {
				// After a rollback the exception is rethrown, so no JSON reply is written; the
				// finally block closes the session on both paths.
				session.rollback();
				throw ex;
			} finally {
				session.close();
			}

		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	/**
	 * Adds a car type to the current project and carpark, with a generated number and a code built
	 * from a sequence value.
	 */
	@WritePermission
	@Permission("系统设置-业务设置-车辆类型设置-新增车类型")
	@Path("/addCarparkCarType.action")
	public void addCarparkCarType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String car_type_name = request.getParameter("car_type_name");
		if (car_type_name == null
				|| ((car_type_name = car_type_name.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, "请输入车辆类型名", response);
			return;
		}
		if (car_type_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "车辆类型名太长", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		final Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		final Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		SearchParam p = new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id);
		// Only names and numbers are fetched: names for the duplicate check and numbers for
		// choosing a free number.
		List<CarparkCarType> carTypeList = commonDaoService.selectList(
				p.setQueryFields(new String[] { "car_type_name",
						"car_type_number" }), CarparkCarType.class, null);
		boolean foundSameName = false;
		Set<Integer> numbers = new HashSet<Integer>();
		// The loop stops at a matching name, leaving the number set incomplete, but that path
		// returns before the set is used.
		for (CarparkCarType t : carTypeList) {
			if (car_type_name.equals(t.getCar_type_name())) {
				foundSameName = true;
				break;
			}
			numbers.add(t.getCar_type_number());
		}
		if (foundSameName) {
			WebUtil.printFinshJson(1, new StringBuilder("车辆类型名【")
					.append(car_type_name).append("】已经存在").toString(), response);
			return;
		}

		// lowest unused number from 100 to 255, or 255 when all are taken
		int car_type_number = 255;
		{
			// Numbers below 100 are never picked. With existing numbers {100, 101, 103} the loop
			// stops at 102.
			for (int i = 100; i <= 255; i++) {
				if (!numbers.contains(i)) {
					car_type_number = i;
					break;
				}
			}
		}
		Date now = ServiceUtil.getNow();
		CarparkCarType t = new CarparkCarType();
		t.setCan_del(1);
		t.setCreated_time(now);
		// The id comes from the ck_common_seq sequence and the car type code is "C" followed by
		// it; id 57 gives "C57".
		t.setId(commonDaoService.getSequece("ck_common_seq"));
		t.setLast_updated_time(now);
		t.setCar_type_name(car_type_name);
		t.setCar_type_no(new StringBuilder("C").append(t.getId()).toString());
		t.setCar_type_number(car_type_number);
		t.setProject_id(project_id);
		t.setCarpark_id(carpark_id);
		int insertcount = commonDaoService.insert(t);
		// On success the reply message carries the new car type code instead of text; an insert
		// count of 0 replies with code 2.
		if (insertcount > 0) {
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("新增车辆类型:").append(t.getCar_type_name());
			WebUtil.insertCarparkOperationLog(null,request,
					Constants.LOG_OP_CAT_8, Constants.LOG_OP_TYPE_CAT_8_1, op_des.toString());
			WebUtil.printFinshJson(0, t.getCar_type_no(), response);
		} else {
			WebUtil.printFinshJson(2, "数据保存失败!", response);
		}

	}
}
