/*
 * Serves the management pages for pass/card types in the current project and carpark: listing
 * them, adding one, changing its name or multi-car flag, and deleting it. Each handler reads the
 * project and carpark ids from the ServiceUtil service context and filters its queries by them.
 * Write handlers answer through WebUtil.printFinshJson with code 0 on success and a nonzero code
 * plus a message otherwise. A type is addressed by its generated passport_type_no, which the add
 * handler returns and the update and delete handlers take as a request parameter. Deletion also
 * removes the type's dependent rows inside one SQL session committed as a unit.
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
 * The class holds no fields, so handlers share nothing except the service context and the
 * database.
 */
@Action("/manage")
public class CarparkPassportTypeSettingAction {

	@Permission("系统设置-业务设置-车牌/卡类型设置(查询)")
	@LeftMenu(name = "车牌/卡类型设置", parent_name = "业务设置", order = 121)
	@Path("/showCarparkPassportType.action")
	public void showCarparkPassportType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// With no op the full page shell is rendered; op "showSearch" renders only the list
		// fragment; any other op value makes this method write no response.
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("passTypeMap", Constants.getPassTypeMap());
			WebUtil.showMainContentWithHead("车牌/卡类型设置",
					"carparkPassportType", request, response);
			return;
		}
		if ("showSearch".equals(op)) {
			request.setAttribute("passTypeMap", Constants.getPassTypeMap());
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext()
					.getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext()
					.getCarparkId();
			String passType = request.getParameter("passType");
			// The list is filtered by project and carpark, and is ordered by id.
			SearchParam p = new SearchParam().addEQ("project_id",
					project_id).addEQ("carpark_id", carpark_id).setOrerbySql("id");
			// A non-numeric passType is swallowed by the empty catch, so the list is then not
			// filtered by pass type.
			if (passType != null && passType.length() > 0) {
				try {
					p.addEQ("pass_type", Integer.valueOf(passType));
				} catch (Exception e) {
				}
			}
			List<CarparkPassportType> passportTypeList = commonDaoService
					.selectList(p, CarparkPassportType.class, null);
			// A null result is replaced by an empty list so the template always receives a list.
			if (passportTypeList == null) passportTypeList = new LinkedList<CarparkPassportType>();
			request.setAttribute("passportTypeList", passportTypeList);
			WebUtil.dispathTemplatePage("carparkPassportType", request,
					response);
		}
	}

	@WritePermission
	@Permission("系统设置-业务设置-车牌/卡类型设置-新增卡类型")
	@Path("/addCarparkPassportType.action")
	public void addCarparkPassportType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String passport_type_name = request.getParameter("passport_type_name");
		// The trimmed name is the one checked, compared and stored from here on.
		if (passport_type_name == null
				|| (passport_type_name = passport_type_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请输入车牌/卡类型名", response);
			return;
		}
		// The limit counts UTF-8 bytes, not characters: 15 Chinese characters at 3 bytes each make
		// 45 and pass, while 16 make 48 and are rejected.
		if (passport_type_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "车牌/卡类型名太长", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext()
				.getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		SearchParam p = new SearchParam().addEQ("project_id",
				project_id).addEQ("carpark_id", carpark_id);
		// Only the name and number columns are fetched; they are enough for the duplicate-name
		// check and for number allocation.
		List<CarparkPassportType> passportTypeList = commonDaoService
				.selectList(p.setQueryFields(new String[] { "passport_type_name",
						"passport_type_number" }), CarparkPassportType.class, null);
		boolean foundSameName = false;
		Set<Integer> numbers = new HashSet<Integer>();
		// The loop stops at the first name match, so the number set may be incomplete, but the
		// request is rejected in that case anyway.
		for (CarparkPassportType t : passportTypeList) {
			if (passport_type_name.equals(t.getPassport_type_name())) {
				foundSameName = true;
				break;
			} else {
				numbers.add(t.getPassport_type_number());
			}
		}
		if (foundSameName) {
			WebUtil.printFinshJson(1, new StringBuilder("车牌/卡类型名【").append(passport_type_name)
					.append("】已经存在").toString(), response);
			return;
		}
		// The smallest free number from 100 to 255 is taken: with 100, 101 and 103 used, 102 is
		// chosen. If every number in the range is used, the loop ends without a break and 255 is
		// kept.
		int passport_type_number = 255;
		for (int i = 100; i <= 255; i++) {
			if (!numbers.contains(i)) {
				passport_type_number = i;
				break;
			}
		}

		Date now = ServiceUtil.getNow();
		CarparkPassportType t = new CarparkPassportType();
		//新建的可删除
		t.setCan_del(1);
		t.setCreated_time(now);
		// The id must be set before passport_type_no, which is built from it: id 1234 gives
		// "C1234".
		t.setId(commonDaoService.getSequece("ck_common_seq"));
		t.setLast_updated_time(now);
		// pass_type, use_issuer and use_muti_car go through Integer.valueOf, so a missing or
		// non-numeric value throws NumberFormatException out of the handler before anything is
		// inserted.
		t.setPass_type(Integer.valueOf(request.getParameter("pass_type")));
		t.setPassport_type_name(passport_type_name);
		// 卡类型编号 前缀C自动产生
		t.setPassport_type_no(new StringBuilder("C").append(t.getId())
				.toString());
		
		t.setPassport_type_number(passport_type_number);
		t.setProject_id(project_id);
		t.setCarpark_id(carpark_id);
		t.setUse_issuer(Integer.valueOf(request.getParameter("use_issuer")));
		t.setUse_muti_car(Integer.valueOf(request.getParameter("use_muti_car")));
		// 保存卡类型
		int insertcount = commonDaoService.insert(t);
		if (insertcount > 0) {
			// 记录系统操作日志
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("新增车牌/卡类型:").append(t.getPassport_type_name())
					.append(t.getUse_muti_car() == 1 ? "(支持多位多车)"
							: "(不支持多位多车)");
			WebUtil.insertCarparkOperationLog(null, request,
					Constants.LOG_OP_CAT_7, Constants.LOG_OP_TYPE_CAT_7_1,
					op_des.toString());
			// On success the message slot carries the new passport_type_no, so the client learns
			// the key it needs for later updates and deletes.
			WebUtil.printFinshJson(0, t.getPassport_type_no(), response);
		} else {
			WebUtil.printFinshJson(2, "数据保存失败!", response);
		}
	}

	@WritePermission
	@Permission("系统设置-业务设置-车牌/卡类型设置-修改卡类型")
	@Path("/updateCarparkPassportType.action")
	public void updateCarparkPassportType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String passport_type_name = request.getParameter("passport_type_name");
		if (passport_type_name == null
				|| (passport_type_name = passport_type_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请输入车牌/卡类型名", response);
			return;
		}
		if (passport_type_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "车牌/卡类型名太长", response);
			return;
		}
		// The number is not trimmed, unlike the name, and the lookup is limited to the current
		// project and carpark.
		String passport_type_no = request.getParameter("passport_type_no");
		if (passport_type_no == null || passport_type_no.length() == 0) {
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext()
				.getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		CarparkPassportType type = (CarparkPassportType) commonDaoService.selectOne(new SearchParam()
				.addEQ("passport_type_no", passport_type_no).addEQ(
						"project_id", project_id).addEQ("carpark_id",
						carpark_id), CarparkPassportType.class);

		if (type == null) {
			WebUtil.printFinshJson(1, "数据不存在，可能已被删除", response);
			return;
		}
		// updateType starts empty and receives only the changed fields, plus the id and update
		// time when something changed.
		CarparkPassportType updateType = new CarparkPassportType();
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("修改车牌/卡类型:");
		boolean update = false;
		// Uniqueness is checked only when the name actually changes, and the type's own id is
		// excluded from the count.
		if (!passport_type_name.equals(type.getPassport_type_name())) {
			update = true;
			updateType.setPassport_type_name(passport_type_name);
			// 检查修改后的卡/车牌类型名称是否已存在
			long count = commonDaoService
					.selectCount(new SearchParam(commonDaoService
							.getTableName(CarparkPassportType.class))
							.addEQ("passport_type_name", passport_type_name)
							.addNotEQ("id", type.getId()).addEQ(
									"project_id", project_id).addEQ(
									"carpark_id", carpark_id));
			if (count > 0) {
				WebUtil.printFinshJson(1, new StringBuilder("车牌/卡类型名【").append(passport_type_name)
						.append("】已经存在").toString(), response);
				return;
			}
			op_des.append("将名称 ").append(type.getPassport_type_name()).append(
					" 更改为: ").append(passport_type_name);
		}
		// use_muti_car is optional here: a missing or blank value leaves the flag as it is, while
		// a non-numeric value throws from parseInt.
		String use_muti_carStr = request.getParameter("use_muti_car");
		if (use_muti_carStr != null
				&& (use_muti_carStr = use_muti_carStr.trim()).length() > 0) {
			int use_muti_car = Integer.parseInt(use_muti_carStr);
			if (use_muti_car != type.getUse_muti_car()) {
				update = true;
				updateType.setUse_muti_car(use_muti_car);
				op_des.append(";变更为").append(
						use_muti_car == 1 ? "支持多位多车" : "不支持多位多车");
			}
		}
		// When nothing changed, nothing is written and no log entry is made, yet the reply is
		// still success.
		if (update) {
			updateType.setId(type.getId());
			updateType.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(updateType);
			// 记录系统操作日志
			WebUtil.insertCarparkOperationLog(null, request,
					Constants.LOG_OP_CAT_7, Constants.LOG_OP_TYPE_CAT_7_2,
					op_des.toString());
		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	@WritePermission
	@Permission("系统设置-业务设置-车牌/卡类型设置-删除卡类型")
	@Path("/delCarparkPassportType.action")
	public void delCarparkPassportType(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String passport_type_no = request.getParameter("passport_type_no");
		if (passport_type_no == null || passport_type_no.length() == 0) {
			WebUtil.printFinshJson(1, "缺少编号", response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext()
				.getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		// The type cannot be deleted while any passport in this project and carpark still uses its
		// number; this check runs outside the session opened below.
		long count = commonDaoService.selectCount(new SearchParam(
				commonDaoService.getTableName(CarparkPassport.class))
				.addEQ("passport_type_no", passport_type_no).addEQ(
						"carpark_id", carpark_id).addEQ("project_id",
						project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, "该卡类型下还有注册的车牌用户,请先将其下的所有车主车牌信息移除，再进行此操作", response);
			return;
		}
		CarparkPassportType type = (CarparkPassportType) commonDaoService.selectOne(new SearchParam()
				.addEQ("passport_type_no", passport_type_no).addEQ(
						"project_id", project_id).addEQ("carpark_id",
						carpark_id), CarparkPassportType.class);
		// A type that is not found is treated as already deleted and reported as success.
		if (type == null) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		// Only types created through the add handler have can_del set to 1 in the code shown; any
		// other value blocks deletion.
		if (type.getCan_del() != 1) {
			//不可删
			WebUtil.printFinshJson(1, "无法删除系统生成的卡类型", response);
			return;
		}
		// Every delete and the log entry share this session, so they are committed together at the
		// end; any exception rolls all of them back and is rethrown, and the session is always
		// closed.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			//删除本身
			commonDaoService.delete(session,
					new SearchParam(commonDaoService
							.getTableName(CarparkPassportType.class))
							.addEQ("id", type.getId()).addEQ("project_id", project_id));
			//如果有车位类型删除车位类型
			count = commonDaoService.selectCount(session,
					new SearchParam(commonDaoService
							.getTableName(CarparkSpaceTypeDefine.class))
							.addEQ("passport_type_no", passport_type_no)
							.addEQ("project_id", project_id).addEQ(
									"carpark_id", carpark_id));
			// The space-type rows are counted first and deleted only if at least one exists.
			if (count > 0) {
				commonDaoService.delete(session, new SearchParam(
						commonDaoService.getTableName(CarparkSpaceTypeDefine.class))
						.addEQ("passport_type_no", passport_type_no).addEQ(
								"project_id", project_id).addEQ("carpark_id",
								carpark_id));
			}
			//删除策略
			commonDaoService.delete(session, new SearchParam(commonDaoService
					.getTableName(CarparkStrategy.class)).addEQ(
					"passport_type_no", passport_type_no)
					.addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id));
			
			//删除通行权限及其通道、日期范围
			List<CarparkPassPermission> passPermissionList = commonDaoService.selectList(session, 
					new SearchParam().setQueryFields(new String[]{"pass_permission_no"})
						.addEQ("auth_type", 0)
						.addEQ("auth_type_no", passport_type_no)
						.addEQ("project_id", project_id)
						.addEQ("carpark_id", carpark_id),
					CarparkPassPermission.class, null);
			// Permissions with auth_type 0 whose auth_type_no is this type's number are collected;
			// their pass_permission_no values drive the deletion of the permission rows, their
			// channel rows, and date ranges with ref_type 0.
			if (passPermissionList != null && !passPermissionList.isEmpty()) {
				Set<String> pass_permission_noSet = new HashSet<String>();
				for (CarparkPassPermission m : passPermissionList)
					pass_permission_noSet.add(m.getPass_permission_no());
				// The three filters share the carpark and project conditions and differ only in
				// table and key column: date ranges key on ref_no instead of pass_permission_no.
				SearchParam p1 = new SearchParam(commonDaoService
						.getTableName(CarparkPassPermission.class)).addEQ(
						"carpark_id", carpark_id).addEQ("project_id",
						project_id);
				SearchParam p2 = new SearchParam(
						commonDaoService
								.getTableName(CarparkPassPermissionChannel.class))
						.addEQ("carpark_id", carpark_id).addEQ(
								"project_id", project_id);
				SearchParam p3 = new SearchParam(commonDaoService
						.getTableName(CarparkDateRange.class)).addEQ(
						"ref_type", 0).addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id);
				// One number gives an equality condition and several give an IN list; for example,
				// permissions P1 and P2 give "pass_permission_no IN (P1, P2)".
				if (pass_permission_noSet.size() == 1) {
					String pass_permission_no = ServiceUtil
							.getFirstElement(pass_permission_noSet);
					p1.addEQ("pass_permission_no", pass_permission_no);
					p2.addEQ("pass_permission_no", pass_permission_no);
					p3.addEQ("ref_no", pass_permission_no);
				} else {
					p1.addINList("pass_permission_no", pass_permission_noSet);
					p2.addINList("pass_permission_no", pass_permission_noSet);
					p3.addINList("ref_no", pass_permission_noSet);
				}
				// All three deletes use the same key set; the permission rows are removed first,
				// then their channels and date ranges.
				commonDaoService.delete(session, p1);
				commonDaoService.delete(session, p2);
				commonDaoService.delete(session, p3);
			}
			// 删除收费规则
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);
			// The session is passed on so the charge-rule deletes commit or roll back with the
			// rest of this removal.
			basicSettingService.deleteChargeRule(null, null,
					passport_type_no, carpark_id, project_id,
					commonDaoService, session);
			// 删除充值规则
			commonDaoService.delete(session, new SearchParam(commonDaoService
					.getTableName(CarparkRechargeRule.class)).addEQ(
					"project_id", project_id).addEQ("passport_type_no",
					passport_type_no));
			// 记录系统操作日志
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("删除车牌/卡类型:").append(type.getPassport_type_name())
					.append(",以及其关联的权限，计费规则等数据");
			// The log entry is written through the same session, so it persists only if the commit
			// succeeds.
			WebUtil.insertCarparkOperationLog(session, request,
					Constants.LOG_OP_CAT_7, Constants.LOG_OP_TYPE_CAT_7_3,
					op_des.toString());
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		// The reply is sent only after the commit, because an exception has already been rethrown
		// before this point.
		WebUtil.printFinshJson(0, "操作成功", response);
	}

}
