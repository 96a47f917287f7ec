/*
 * Handles the /manage actions for three kinds of rows in the CarparkAttribute table, told apart by
 * attribute_type: owner custom attributes (8), special vehicles (4) and vehicle type bindings (2).
 * Each show action puts paths, labels and permission flags into the request and calls
 * showAttributeList, which loads rows through getAttrList for the current project and carpark. Add
 * and update actions hand the submitted attribute_value to addAttribute or modifyAttribute, which
 * share a 100-byte UTF-8 limit and a per-type uniqueness check. Update actions, and
 * special-vehicle deletes, first call hasAttribute to confirm the id belongs to that type in the
 * current context. Replies are JSON from WebUtil.printFinshJson: code 0 on success, 1 on rejected
 * input, and 2 when a write affected no row.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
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

@Action("/manage")
public class CarparkAtrributeAction {

	@Permission("业务办理-车辆/车主管理-自定义车主属性(查询)")
	@LeftMenu(name = "自定义车主属性", parent_name = "车辆/车主管理", order = 213)
	@Path("/showCarOwnerAttrDefine.action")
	public void showCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// These four paths must equal the @Path values of the sibling actions, because the page
		// calls them and WebUtil.hasPermission checks the caller against them to set the three
		// has*Permission flags.
		String queryPath = "/manage/showCarOwnerAttrDefine.action";
		String addPath = "/manage/addCarOwnerAttrDefine.action";
		String updatePath = "/manage/updateCarOwnerAttrDefine.action";
		String delPath = "/manage/delCarOwnerAttrDefine.action";
		String atrributeKeyDes = "自定义车主属性名";
		String attributeValueTip = "请输入车主属性名";
		// 自定义字段属性类型
		int atrributeType = 8;
		String tipDelMsg = "危险操作！您确定要删除该车主属性吗？<br><br>这会清除所有车主维护该属性的数据。<br><br> 您确定要继续吗？";
		request.setAttribute("tipDelMsg", tipDelMsg);
		request.setAttribute("queryPath", queryPath);
		request.setAttribute("addPath", addPath);
		request.setAttribute("updatePath", updatePath);
		request.setAttribute("delPath", delPath);
		request.setAttribute("atrributeType", atrributeType);
		request.setAttribute("atrributeKeyDes", atrributeKeyDes);
		request.setAttribute("attributeValueTip", attributeValueTip);
		request.setAttribute("hasAddPermission", WebUtil.hasPermission(request, addPath));
		request.setAttribute("hasUpdatePermission", WebUtil.hasPermission(request, updatePath));
		request.setAttribute("hasDelPermission", WebUtil.hasPermission(request, delPath));
		// Both show actions render the same carparkAtrribute view; only the request attributes set
		// above differ between them.
		showAttributeList("自定义车主属性", "carparkAtrribute", atrributeType, request, response);
	}

	@WritePermission
	@Permission("业务办理-车辆/车主管理-自定义车主属性-新增属性名称")
	@Path("/addCarOwnerAttrDefine.action")
	public void addCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int attribute_type = 8;
		// The type-8 rows are loaded once and used twice: here to find taken keys, and in
		// addAttribute to reject a duplicate value.
		List<CarparkAttribute> list = getAttrList(attribute_type);
		// 如果key为null 则自定义key
		// 自定义 attribute1.....attribute10
		String attribute_key = null;
		Set<String> attrKeyset = new HashSet<String>();
		if (list != null && !list.isEmpty()) {
			for (CarparkAttribute attr : list) {
				attrKeyset.add(attr.getAttribute_key());
			}
		}
		// Picks the first free slot among attribute1..attribute10. For example, with attribute1
		// and attribute3 taken, attribute2 is chosen. When all ten are taken, attribute_key stays
		// null and the limit message is returned. The key is used later as a column name in the
		// car owner table, so only these ten names are produced.
		for (int i = 1; i <= 10; i++) {
			String candidate = new StringBuilder("attribute").append(i).toString();
			if (!attrKeyset.contains(candidate)) {
				attribute_key = candidate;
				break;
			}
		}
		if (attribute_key == null || attribute_key.length() == 0) {
			WebUtil.printFinshJson(1, "自定义车主属性最多新增10个！", response);
		} else {
			addAttribute(list, attribute_key, attribute_type, "自定义车主属性", true, request, response);
		}
	}

	@WritePermission
	@Permission("业务办理-车辆/车主管理-自定义车主属性-修改属性名称")
	@Path("/updateCarOwnerAttrDefine.action")
	public void updateCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// modifyAttribute looks the row up by id alone, so this check is what ties the id to type
		// 8 and the current project and carpark.
		if (!hasAttribute(request, 8)) {
			WebUtil.printFinshJson(1, "数据不存在，可能已被删除", response);
			return;
		}
		// 修改属性名
		modifyAttribute(true, "自定义车主属性", request, response);
	}

	@WritePermission
	@Permission("业务办理-车辆/车主管理-自定义车主属性-删除属性")
	@Path("/delCarOwnerAttrDefine.action")
	public void delCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or non-numeric id makes parseLong throw NumberFormatException before any
		// lookup.
		Long id = Long.parseLong(request.getParameter("id"));
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkAttribute t = commonDaoService.selectOne(new SearchParam().addEQ("id", id).addEQ("attribute_type", 8).addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkAttribute.class);
		// A row that is already gone is reported as success, so repeating a delete gives the
		// client the same answer.
		if (t == null) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		// The row delete runs on this session and is committed or rolled back with it; close runs
		// in finally on every path.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			// 自定义车主删除属性
			commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkAttribute.class)).addEQ("id", id));
			// 把车主表属性内的值置空
			CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkCarOwner.class));
			// Blanks the owner column named by the deleted key, and stamps last_updated_time, only
			// on owners where that column is neither null nor empty.
			updateP.addUpdate(t.getAttribute_key(), "");
			updateP.addUpdate("last_updated_time", ServiceUtil.getNow());
			updateP.addNotEQ(t.getAttribute_key(), null);
			updateP.addNotEQ(t.getAttribute_key(), "");
			commonDaoService.update(updateP);
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			// Rethrowing after rollback means no success JSON is written when the delete or update
			// fails.
			throw ex;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	@Permission("系统设置-业务设置-特殊车辆设置(查询)")
	@LeftMenu(name = "特殊车辆设置", parent_name = "业务设置", order = 127)
	@Path("/showSpecialCarSetting.action")
	public void showSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String queryPath = "/manage/showSpecialCarSetting.action";
		String addPath = "/manage/addSpecialCarSetting.action";
		String updatePath = "/manage/updateSpecialCarSetting.action";
		String delPath = "/manage/delSpecialCarSetting.action";
		String atrributeKeyDes = "特殊车辆名";
		String attributeValueTip = "请输入特殊车辆名";
		// 特殊车辆
		int atrributeType = 4;
		String tipDelMsg = "您确定要删除该特殊车辆吗？";
		request.setAttribute("tipDelMsg", tipDelMsg);
		request.setAttribute("queryPath", queryPath);
		request.setAttribute("addPath", addPath);
		request.setAttribute("updatePath", updatePath);
		request.setAttribute("delPath", delPath);
		request.setAttribute("atrributeType", atrributeType);
		request.setAttribute("atrributeKeyDes", atrributeKeyDes);
		request.setAttribute("attributeValueTip", attributeValueTip);
		request.setAttribute("hasAddPermission", WebUtil.hasPermission(request, addPath));
		request.setAttribute("hasUpdatePermission", WebUtil.hasPermission(request, updatePath));
		request.setAttribute("hasDelPermission", WebUtil.hasPermission(request, delPath));
		showAttributeList("特殊车辆设置", "carparkAtrribute", atrributeType, request, response);
	}

	@WritePermission
	@Permission("系统设置-业务设置-特殊车辆设置-新增特殊车辆")
	@Path("/addSpecialCarSetting.action")
	public void addSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A null key makes addAttribute build the key from the new id, so special vehicles have no
		// ten-slot cap.
		int attribute_type = 4;
		// 特殊车辆属性的key 自动生成id
		addAttribute(getAttrList(attribute_type), null, attribute_type, "特殊车辆名称", true, request, response);
	}

	@WritePermission
	@Permission("系统设置-业务设置-特殊车辆设置-修改特殊车辆")
	@Path("/updateSpecialCarSetting.action")
	public void updateSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!hasAttribute(request, 4)) {
			WebUtil.printFinshJson(1, "数据不存在，可能已被删除", response);
			return;
		}
		// 修改属性名
		modifyAttribute(true, "特殊车辆名称", request, response);
	}

	@WritePermission
	@Permission("系统设置-业务设置-特殊车辆设置-删除特殊车辆")
	@Path("/delSpecialCarSetting.action")
	public void delSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing row is answered as success. delAtrribute removes only the attribute row and
		// touches no car owner data.
		if (!hasAttribute(request, 4)) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		// 删除
		delAtrribute(request, response);
	}

	/**
	 * True only when a row matches this id and type and the current project and carpark. A missing
	 * or non-numeric id throws NumberFormatException.
	 */
	private boolean hasAttribute(HttpServletRequest request, int attribute_type) {
		Long id = Long.parseLong(request.getParameter("id"));
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkAttribute t = commonDaoService.selectOne(new SearchParam().addEQ("id", id).addEQ("attribute_type", attribute_type).addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkAttribute.class);
		return t != null;
	}

	@Permission("系统设置-业务设置-车型绑定(查询)")
	@LeftMenu(name = "车型绑定", parent_name = "业务设置", order = 128)
	@Path("/vehicleTypeSysBind.action")
	public void vehicleTypeSysBind(HttpServletRequest request, HttpServletResponse response) throws Exception {
		//绑定目前只有证件类型和停车场车类型可绑定
		//排除证件类型中 停车场该绑定用途的特殊证件
		final Map<String, CarparkPassportType> passportTypeMap1 = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		// Filters into a new map so the cached map from getDBConfigCache is left untouched.
		// Passport types with pass_type 2, 1 or 5 are dropped, as are those with pass_type 0 and
		// use_muti_car 1. The rest are keyed by passport_type_no.
		final Map<String, CarparkPassportType> passportTypeMap = new HashMap<String, CarparkPassportType>();
		for(CarparkPassportType t :  passportTypeMap1.values()) {
			if(t.getPass_type()!= 2 && t.getPass_type()!= 1 && t.getPass_type()!=5) {
				if(t.getPass_type()==0 && t.getUse_muti_car() == 1) {
					continue;	
				}
				passportTypeMap.put(t.getPassport_type_no(), t);
			}
		}
		final Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		// op=query answers with the binding list as JSON; any other op value renders the page with
		// the two type maps.
		String op = request.getParameter("op");
		if ("query".equals(op)) {
			List<CarparkAttribute> qList = getAttrList(2);
			// LinkedHashMap keeps the id order from getAttrList. If two rows share a key, the
			// later one wins.
			Map<String, CarparkAttribute> vlistMap = new LinkedHashMap<String, CarparkAttribute>();
			if (qList != null) {
				for (CarparkAttribute attr : qList) {
					vlistMap.put(attr.getAttribute_key(), attr);
				}
			}
			List<Map<String,Object>> dataList = new LinkedList<Map<String,Object>>();
			// System default types come first, in Constants order, and are removed from vlistMap
			// so they are not listed twice. A default with no stored row is still listed:
			// setVehicleBindType gets null and yields type_mode 2, type_value 0 and the no-binding
			// label.
			for(String key : Constants.SYSTEM_DEFAULT_VEHICLE_TYPES) {
				CarparkAttribute attr = vlistMap.remove(key);
				Map<String,Object> vMap = new HashMap<String, Object>();
				vMap.put("attr_key",key);
				vMap.put("modify_key", "0");//系统默认类型不可改
				vMap.put("delete_key", "0");//系统默认类型不可删除
				this.setVehicleBindType(attr,passportTypeMap, carTypeMap, vMap);
				dataList.add(vMap);
			}
			// Whatever is left is a non-default key, so it is flagged as editable and deletable.
			if(!vlistMap.isEmpty()) {
				for(CarparkAttribute attr : vlistMap.values()) {
					Map<String,Object> vMap = new HashMap<String, Object>();
					vMap.put("attr_key",attr.getAttribute_key());
					vMap.put("modify_key", "1");
					vMap.put("delete_key", "1");
					this.setVehicleBindType(attr,passportTypeMap, carTypeMap, vMap);
					dataList.add(vMap);
				}
			}
			Map<String,Object> rMap = new HashMap<String, Object>();
			rMap.put("data", dataList);
			String json = GsonBuilder.create().toJson(rMap);
			WebUtil.printFinshJson(response, json);
			return;
		}
		request.setAttribute("passportTypeMap", passportTypeMap);
		request.setAttribute("carTypeMap", carTypeMap);
		WebUtil.showMainContentWithHead("车型绑定", "carparkVehicleTypeBind", request, response);
	}

	@WritePermission
	@Permission("系统设置-业务设置-车型绑定(保存)")
	@Path("/doSysBindVehicleType.action")
	public void doSysBindVehicleType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Quotes are stripped before the checks, so a key made only of quote characters becomes
		// empty and is rejected as missing.
		String attr_key = request.getParameter("attr_key");
		if (attr_key != null && attr_key.length() > 0) {
			attr_key = attr_key.replaceAll("'", "").replaceAll("\"", "");
		}
		if (attr_key == null || attr_key.length() == 0) {
			WebUtil.printFinshJson(1, "缺少键", response);
			return;
		}
		// The limit counts UTF-8 bytes, not characters. For example, 15 Chinese characters at 3
		// bytes each make 45 and pass; 16 make 48 and fail.
		if(attr_key.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "车型名定义过长", response);
			return;
		}
		String attr_value = request.getParameter("attr_value");
		if (attr_value == null || attr_value.length() == 0) {
			WebUtil.printFinshJson(1, "缺少值", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// 查询是否存在 存在更新 不存在 插入
		CarparkAttribute t = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class)).addEQ("attribute_type", 2).addEQ("attribute_key", attr_key)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkAttribute.class);
		// An existing row is updated only when the value changed. Otherwise a new row is inserted
		// with the same fields addAttribute sets.
		if (t != null) {
			if (!attr_value.equals(t.getAttribute_value())) {
				// 只有值不同才更新
				CommonParam p = new CommonParam(commonDaoService.getTableName(CarparkAttribute.class));
				p.addEQ("attribute_type", 2).addEQ("attribute_key", attr_key).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
				p.addUpdate("attribute_value", attr_value);
				commonDaoService.update(p);
			}
		} else {
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			Date now = WebUtil.getNow();
			t = new CarparkAttribute();
			t.setId(commonDaoService.getSequece("ck_common_seq"));
			t.setAttribute_key(attr_key);
			t.setAttribute_type(2);
			t.setAttribute_value(attr_value);
			t.setCan_del(1);
			t.setCarpark_id(carpark_id);
			t.setCreated_time(now);
			t.setLast_updated_time(now);
			t.setProject_id(project_id);
			commonDaoService.insert(t);
		}
		// On success the key is sent back in the message field.
		WebUtil.printFinshJson(0, t.getAttribute_key(), response);
	}

	@WritePermission
	@Permission("系统设置-业务设置-车型绑定(删除)")
	@Path("/deleteSysBindVehicleType.action")
	public void deleteSysBindVehicleType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String attr_key = request.getParameter("attr_key");
		if (attr_key == null || attr_key.length() == 0) {
			WebUtil.printFinshJson(1, "缺少键", response);
			return;
		}
		// A default type is refused even when a stored row exists for it, so defaults always keep
		// a row once saved.
		boolean sysD = false;
		for(String key : Constants.SYSTEM_DEFAULT_VEHICLE_TYPES) {
			if(attr_key.equals(key)) {
				sysD = true;
				break;
			}
		}
		if(sysD) {
			WebUtil.printFinshJson(1, "系统默认类型不可删除", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// 查询是否存在 存在则删除
		CarparkAttribute t = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class)).addEQ("attribute_type", 2).addEQ("attribute_key", attr_key)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkAttribute.class);
		// Deletion uses the same three conditions as the lookup. A key with no row still returns
		// success.
		if (t != null) {
			commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class)).addEQ("attribute_type", 2).addEQ("attribute_key", attr_key)
					.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()));
		}
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	/**
	 * Splits attribute_value as mode,value. For example, "1,ABC" looks up passport type ABC and
	 * "2,XYZ" looks up car type XYZ. A value without exactly two parts, or with a mode other than
	 * 1 or 2, falls back to mode 2 with no value. A value not found in the maps becomes type_value
	 * 0 with the no-binding label. Mode 1 looks only in the filtered passport map, so a binding to
	 * an excluded passport type shows as unbound.
	 */
	private void setVehicleBindType(CarparkAttribute attr, Map<String, CarparkPassportType> passportTypeMap, 
			Map<String, CarparkCarType> carTypeMap, Map<String, Object> vMap) {
		String typeMode = null;
		String typeValue = null;
		if (attr != null && attr.getAttribute_value() != null && attr.getAttribute_value().length() > 0) {
			String[] av = attr.getAttribute_value().split(",");
			if (av.length == 2 && ("1".equals(av[0]) || "2".equals(av[0]))) {
				typeMode = av[0];
				typeValue = av[1];
			}
		}
		if (typeMode == null || typeMode.length() == 0) {
			typeMode = "2";
		}
		vMap.put("type_mode", typeMode);
		if (typeValue != null && typeValue.length() > 0) {
			if ("1".equals(typeMode)) {
				CarparkPassportType type = passportTypeMap.get(typeValue);
				if (type != null) {
					vMap.put("type_value", type.getPassport_type_no());
					vMap.put("type_value_des", type.getPassport_type_name());
				}
			} else if ("2".equals(typeMode)) {
				CarparkCarType carType = carTypeMap.get(typeValue);
				if (carType != null) {
					vMap.put("type_value", carType.getCar_type_no());
					vMap.put("type_value_des", carType.getCar_type_name());
				}
			}
		}
		if (vMap.get("type_value") == null) {
			vMap.put("type_value", "0");
			vMap.put("type_value_des", "不绑定");
		}
		// id is added, as a string, only when a stored row exists, which lets the page tell saved
		// bindings from unsaved defaults.
		if(attr != null && attr.getId() != null) {
			vMap.put("id", attr.getId().toString());
		}
	}

	/**
	 * Looks up and deletes by id alone; its caller must already have checked type and scope
	 * through hasAttribute.
	 */
	private void delAtrribute(HttpServletRequest request, HttpServletResponse response) {
		Long id = Long.parseLong(request.getParameter("id"));
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkAttribute t = commonDaoService.selectOne(new SearchParam().addEQ("id", id), CarparkAttribute.class);
		if (t == null) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class)).addEQ("id", id));
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	/**
	 * Order: trim and validate the value, load by id, exit early if the value is unchanged, reject
	 * a value already used within the same type, project and carpark, then update the value and
	 * last_updated_time.
	 */
	private void modifyAttribute(boolean uniqueueValue, String atrrValueName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long id = Long.parseLong(request.getParameter("id"));
		String attribute_value = request.getParameter("attribute_value");
		// The assignment inside the condition trims before the empty check, so a whitespace-only
		// value is rejected and the trimmed value is the one stored.
		if (attribute_value == null || (attribute_value = attribute_value.trim()).length() == 0) {
			WebUtil.printFinshJson(1, atrrValueName + "不能为空", response);
			return;
		}
		if (attribute_value.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, atrrValueName + "太长", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkAttribute t = commonDaoService.selectOne(new SearchParam().addEQ("id", id), CarparkAttribute.class);
		if (t == null) {
			WebUtil.printFinshJson(1, "数据不存在，可能已被删除", response);
			return;
		}
		// This check must run before the duplicate count, or the row's own current value would be
		// counted as a duplicate and an unchanged save would be refused.
		if (attribute_value.equals(t.getAttribute_value())) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		// 再次检查值是否存在
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class)).addEQ("attribute_value", attribute_value)
				.addEQ("attribute_type", t.getAttribute_type()).addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()));
		if (count > 0) {
			WebUtil.printFinshJson(1, attribute_value + "已经存在，请修改！", response);
			return;
		}
		CommonParam u = new CommonParam(commonDaoService.getTableName(CarparkAttribute.class));
		u.addEQ("id", id);
		u.addUpdate("attribute_value", attribute_value);
		u.addUpdate("last_updated_time", WebUtil.getNow());
		int ucount = commonDaoService.update(u);
		// Zero affected rows means the row vanished after the lookup above; that case is reported
		// with code 2.
		if (ucount > 0) {
			WebUtil.printFinshJson(0, "操作成功", response);
		} else {
			WebUtil.printFinshJson(2, "数据保存失败! 可能已被删除", response);
		}
	}

	/**
	 * list holds the caller's rows of the same type in the current project and carpark. A given
	 * key is rejected if already used. The value is then trimmed, checked for empty, the 100-byte
	 * limit and, when uniqueueValue is true, duplicates. The row is inserted with can_del 1 and
	 * matching created and updated times.
	 */
	private void addAttribute(List<CarparkAttribute> list, String attribute_key, int attribute_type, String atrrValueName, boolean uniqueueValue, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Set<String> attrKeyset = new HashSet<String>();
		Set<String> attrValueSet = new HashSet<String>();
		if (list != null && !list.isEmpty()) {
			for (CarparkAttribute attr : list) {
				attrKeyset.add(attr.getAttribute_key());
				attrValueSet.add(attr.getAttribute_value());
			}
		}
		if (attribute_key != null && attribute_key.length() > 0) {
			if (attrKeyset.contains(attribute_key)) {
				WebUtil.printFinshJson(1, "属性已存在！", response);
				return;
			}
		}
		String attribute_value = request.getParameter("attribute_value");
		if (attribute_value == null || (attribute_value = attribute_value.trim()).length() == 0) {
			WebUtil.printFinshJson(1, atrrValueName + "不能为空", response);
			return;
		}
		if (attribute_value.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, atrrValueName + "太长", response);
			return;
		}
		// Uniqueness here only covers the given list, that is the same type in the current project
		// and carpark, like the check in modifyAttribute.
		if (uniqueueValue && attrValueSet.contains(attribute_value)) {
			WebUtil.printFinshJson(1, attribute_value + " 已存在！", response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Date now = WebUtil.getNow();
		CarparkAttribute t = new CarparkAttribute();
		// The id comes from the ck_common_seq sequence before the insert, so a generated key can
		// be derived from it.
		t.setId(commonDaoService.getSequece("ck_common_seq"));
		if (attribute_key != null && attribute_key.length() > 0) {
			t.setAttribute_key(attribute_key);
		} else {
			// For example, id 1234 gives the key C1234, so generated keys cannot collide with the
			// attributeN keys.
			t.setAttribute_key("C" + t.getId());
		}
		t.setAttribute_type(attribute_type);
		t.setAttribute_value(attribute_value);
		t.setCan_del(1);
		t.setCarpark_id(carpark_id);
		t.setCreated_time(now);
		t.setLast_updated_time(now);
		t.setProject_id(project_id);
		int insertcount = commonDaoService.insert(t);
		if (insertcount > 0) {
			// The new key, not a message, is sent on success so the page can refer to the new row.
			WebUtil.printFinshJson(0, t.getAttribute_key(), response);
		} else {
			WebUtil.printFinshJson(2, "数据保存失败!", response);
		}
	}

	/**
	 * Returns rows of one type for the current project and carpark, ordered by id. Callers allow
	 * for a null result.
	 */
	private List<CarparkAttribute> getAttrList(int attribute_type) {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		List<CarparkAttribute> dataList = commonDaoService.selectList(new SearchParam().addEQ("attribute_type", attribute_type).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("id"),
				CarparkAttribute.class, null);
		return dataList;
	}

	private void showAttributeList(String headName, String dispapthPath, int attribute_type, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<CarparkAttribute> dataList = getAttrList(attribute_type);
		if (dataList != null) {
			request.setAttribute("dataList", dataList);
		}
		String op = request.getParameter("op");
		// With no op the full page and header are rendered. op=showSearch renders only the
		// template, for refreshing the list. Any other op value writes no response here.
		if (op == null) {
			WebUtil.showMainContentWithHead(headName, dispapthPath, request, response);
		} else if ("showSearch".equals(op)) {
			WebUtil.dispathTemplatePage(dispapthPath, request, response);
		}
	}

}
