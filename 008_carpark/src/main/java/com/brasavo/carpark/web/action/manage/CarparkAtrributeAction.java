/*
 * Serves the management pages for two kinds of per-carpark attribute rows: type 8 holds custom
 * car-owner attribute names and type 4 holds express pass types. Each show action puts its four
 * endpoint paths, labels and permission flags on the request, then lists the rows of that type for
 * the current project and carpark. The add, update and delete actions reply through
 * WebUtil.printFinshJson, where code 0 means success and codes 1 or 2 carry a localized message.
 * Owner attributes take keys attribute1 to attribute10, and deleting one also blanks the matching
 * column in the car-owner table.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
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

/**
 * Has no fields, so every action reads the project and carpark ids from the service context on
 * each call and nothing is shared between requests.
 */
@Action("/manage")
public class CarparkAtrributeAction {
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCustomizeOwnerAttributes}] - ({permissionQuery})")
	@LeftMenu(name="{menuCustomizeOwnerAttributes}", parent_name="{menuWebVehicleManagement}",order=213)
	@Path("/showCarOwnerAttrDefine.action")
	public void showCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The page calls these paths back for its own operations, and the same strings are passed
		// to hasPermission below to set the add, update and delete flags.
		String queryPath = "/manage/showCarOwnerAttrDefine.action";
		String addPath = "/manage/addCarOwnerAttrDefine.action";
		String updatePath = "/manage/updateCarOwnerAttrDefine.action";
		String delPath = "/manage/delCarOwnerAttrDefine.action";
		String atrributeKeyDes = L.get("labelCustomAttributeName"); 
		String attributeValueTip = L.get("pleaseEnter", atrributeKeyDes);
		// Type 8 marks owner-attribute rows, and the add, update and delete actions for owner
		// attributes hard-code the same number, so all of them must change together.
		int atrributeType = 8;
		String tipDelMsg = L.get("delCarownerAttributesTip");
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
		// Both show actions dispatch to the same "carparkAtrribute" template and differ only in
		// the request attributes set above.
		showAttributeList(L.get("titleCustomizeOwnerAttributes"),
				"carparkAtrribute", atrributeType, request, response);
		return;
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCustomizeOwnerAttributes}] - ({permissionAdd})")
	@Path("/addCarOwnerAttrDefine.action")
	public void addCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int attribute_type = 8;
		List<CarparkAttribute> list = getAttrList(attribute_type);
		String attribute_key = null;
		Set<String> attrKeyset = new HashSet<String>();
		// Collects the keys already used in this project and carpark so the loop below can find a
		// free slot.
		if (list != null && !list.isEmpty()) {
			CarparkAttribute a;
			for (int i = 0, size = list.size(); i < size; ++i) {
				a = list.get(i);
				attrKeyset.add(a.getAttribute_key());
			}
		}
		String a;
		// Picks the lowest unused slot; for example, with attribute1, attribute2 and attribute4
		// taken, the key becomes attribute3. If all ten are taken, attribute_key stays null and
		// the request fails with code 1.
		for (int i = 1; i <= 10; ++i) {
			a = (new StringBuilder("attribute")).append(i).toString();
			if (!attrKeyset.contains(a)) {
				attribute_key = a;
				break;
			}
		}
		if (attribute_key == null || attribute_key.length() == 0) {
			WebUtil.printFinshJson(1, L.get("tipAddUpCarownerAttributes"), response);
			return;
		}
		// Passes the list it already loaded, so addAttribute checks key and value uniqueness
		// without querying again.
		addAttribute(list, attribute_key, attribute_type, L.get("labelCustomAttributeName"), true, request, response);
		return;
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCustomizeOwnerAttributes}] - ({permissionModify})")
	@Path("/updateCarOwnerAttrDefine.action")
	public void updateCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		modifyAttribute(true, 8, L.get("labelCustomAttributeName"), request, response);
		return;
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCustomizeOwnerAttributes}] - ({permissionDelete})")
	@Path("/delCarOwnerAttrDefine.action")
	public void delCarOwnerAttrDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or non-numeric id throws NumberFormatException before anything is read or
		// deleted.
		Long id = Long.parseLong(request.getParameter("id"));
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		// The lookup is limited to type 8 and the current project and carpark, so an id from
		// another scope or type is treated as not found.
		CarparkAttribute t = (CarparkAttribute) commonDaoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("attribute_type", 8).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkAttribute.class);
		// A row that is already gone counts as success, so sending the same delete twice is
		// harmless.
		if (t == null) {
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}
		
		//delete
		SqlSession session = commonDaoService.openSqlSession();
		try {
			commonDaoService.delete(session, (new SearchParam(commonDaoService.getTableName(CarparkAttribute.class))).addEQ("id", id));
			CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkCarOwner.class));
			
			// Every owner of this project and carpark that has a value in this attribute's column
			// gets it blanked. This lets a later definition that reuses the same key start empty.
			updateP.addUpdate(t.getAttribute_key(), "");
			updateP.addUpdate("last_updated_time", ServiceUtil.getNow());
			
			// The attribute key is used as a column name in both the SET and the WHERE parts, so
			// it must match a real column of the car-owner table, as the attributeN slot keys do.
			updateP.addNotEQ(t.getAttribute_key(), null);
			updateP.addNotEQ(t.getAttribute_key(), "");
			updateP.addEQ("project_id", project_id);
			updateP.addEQ("carpark_id", carpark_id);
			
			commonDaoService.update(updateP);
			session.commit();
		} catch (Exception ex) {
			// The rollback covers the attribute delete done on this session; the exception is
			// rethrown, so the caller gets no JSON reply.
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		
		WebUtil.printFinshJson(0, "Success", response);
		return;
	}
	
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuExpressPassTypesSettings}] - ({permissionQuery})")
	@LeftMenu(name="{menuExpressPassTypesSettings}",parent_name="{menuWebBusinessSettings}",order=127)
	@Path("/showSpecialCarSetting.action")
	public void showSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String queryPath = "/manage/showSpecialCarSetting.action";
		String addPath = "/manage/addSpecialCarSetting.action";
		String updatePath = "/manage/updateSpecialCarSetting.action";
		String delPath = "/manage/delSpecialCarSetting.action";
		String atrributeKeyDes = L.get("labelType"); 
		String attributeValueTip = L.get("pleaseEnter", atrributeKeyDes);
		// Type 4 rows are the pass types; their add, update and delete actions pass the same
		// number.
		int atrributeType = 4;
		String tipDelMsg = L.get("confirmDeleteType");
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
		showAttributeList(L.get("menuExpressPassTypesSettings"),
				"carparkAtrribute", atrributeType, request, response);
		return;
	}
	
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuExpressPassTypesSettings}] - ({permissionAdd})")
	@Path("/addSpecialCarSetting.action")
	public void addSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int attribute_type = 4;
		// No key is given here, so addAttribute builds one from the new row id, and the ten-slot
		// limit does not apply.
		addAttribute(getAttrList(attribute_type), null, attribute_type, L.get("labelType"), true, request, response);
		return;
	}
	
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuExpressPassTypesSettings}] - ({permissionModify})")
	@Path("/updateSpecialCarSetting.action")
	public void updateSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		modifyAttribute(true, 4, L.get("labelType"), request, response);
		return;
	}
	
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuExpressPassTypesSettings}] - ({permissionDelete})")
	@Path("/delSpecialCarSetting.action")
	public void delSpecialCarSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
		delAtrribute(request, response);
		return;
	}
	
	/**
	 * Finds the row by id alone, without type, project or carpark filters, and deletes it directly
	 * with no change to car-owner rows.
	 */
	private void delAtrribute(HttpServletRequest request, HttpServletResponse response) {
		Long id = Long.parseLong(request.getParameter("id"));
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkAttribute t = (CarparkAttribute) commonDaoService.selectOne(new SearchParam().addEQ("id", id), CarparkAttribute.class);
		if (t == null) {
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}
		
		//delete
		commonDaoService.delete((new SearchParam(commonDaoService.getTableName(CarparkAttribute.class))).addEQ("id", id));
		
		WebUtil.printFinshJson(0, "Success", response);
		return;
	}
	
	/**
	 * Reads id and attribute_value from the request; the value must be non-empty after cleaning
	 * and at most 100 UTF-8 bytes, and it must be unique within its type, project and carpark.
	 */
	private void modifyAttribute(boolean uniqueueValue, int attribute_type, String atrrValueName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long id = Long.parseLong(request.getParameter("id"));
		String attribute_value = request.getParameter("attribute_value");
		if (attribute_value != null && attribute_value.length() > 0) {
			// Quotes are removed before trimming, so the input ' "A" ' becomes ' A ' and then 'A'.
			attribute_value = attribute_value.replaceAll("\"", "").replaceAll("\'", "");
		}
		
		//modify column
		if (attribute_value == null || (attribute_value = attribute_value.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", atrrValueName), response);
			return;
		}
		
		// The limit counts bytes, not characters: 34 three-byte characters come to 102 bytes and
		// are rejected, while 100 ASCII characters pass.
		if (attribute_value.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", atrrValueName), response);
			return;
		}
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CarparkAttribute t = (CarparkAttribute) commonDaoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("attribute_type", attribute_type).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkAttribute.class);
		if (t == null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelData")), response);
			return;
		}
		
		// An unchanged value ends here without a write, which also stops the uniqueness count
		// below from matching this same row.
		if (attribute_value.equals(t.getAttribute_value())) {
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}
		
		// This uniqueness count is scoped to the type, project and carpark, so only an existing row
		// of the same scope with the same value blocks the rename.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class))
				.addEQ("attribute_value", attribute_value).addEQ("attribute_type", attribute_type)
				.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", attribute_value), response);
			return;
		}
		
		// Only the value and timestamp change; the key stays the same, so owner data stored under
		// that key column remains linked.
		CommonParam u = new CommonParam(commonDaoService.getTableName(CarparkAttribute.class));
		u.addEQ("id", id);
		u.addUpdate("attribute_value", attribute_value);
		u.addUpdate("last_updated_time", WebUtil.getNow());
		commonDaoService.update(u);
		
		WebUtil.printFinshJson(0, "Success", response);
		return;
	}
	
	private void addAttribute(List<CarparkAttribute> list, String attribute_key,
			int attribute_type, String atrrValueName, boolean uniqueueValue, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both sets come from the caller's list, which getAttrList limits to the same type,
		// project and carpark, so clashes are only checked within that scope.
		Set<String> attrKeyset = new HashSet<String>();
		Set<String> attrValueSet = new HashSet<String>();
		if (list != null && !list.isEmpty()) {
			CarparkAttribute a;
			for (int i = 0, size = list.size(); i < size; ++i) {
				a = list.get(i);
				attrKeyset.add(a.getAttribute_key());
				attrValueSet.add(a.getAttribute_value());
			}
		}
		// A caller-supplied key that already exists is rejected; a null or empty key skips this
		// check because one is generated later.
		if (attribute_key != null && attribute_key.length() > 0 && attrKeyset.contains(attribute_key)) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", L.get("labelData")), response);
			return;
		}
		
		String attribute_value = request.getParameter("attribute_value");
		if (attribute_value != null && attribute_value.length() > 0) {
			attribute_value = attribute_value.replaceAll("\"", "").replaceAll("\'", "");
		}
		if (attribute_value == null || (attribute_value = attribute_value.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", atrrValueName), response);
			return;
		}
		
		if (attribute_value.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", atrrValueName), response);
			return;
		}
		
		// Matching is exact and case-sensitive, and it runs on the cleaned and trimmed value, so
		// 'A' and ' "A" ' count as duplicates.
		if (uniqueueValue && attrValueSet.contains(attribute_value)) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", attribute_value), response);
			return;
		}
		
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Date now = WebUtil.getNow();
		
		CarparkAttribute t = new CarparkAttribute();
		// The id comes from the "ck_common_seq" sequence before the insert so that a generated key
		// can use it; for example, id 1234 gives the key "C1234".
		t.setId(commonDaoService.getSequece("ck_common_seq"));
		if (attribute_key != null && attribute_key.length() > 0) {
			t.setAttribute_key(attribute_key);
		} else {
			t.setAttribute_key((new StringBuilder("C")).append(t.getId()).toString());
		}
		t.setAttribute_type(attribute_type);
		t.setAttribute_value(attribute_value);
		// New rows are marked as deletable with can_del set to 1; no action here reads this flag.
		t.setCan_del(1);
		t.setCarpark_id(carpark_id);
		t.setCreated_time(now);
		t.setLast_updated_time(now);
		t.setProject_id(project_id);
		
		int insertcount = commonDaoService.insert(t);
		if (insertcount > 0) {
			// On success the message field carries the new attribute key instead of "Success", so
			// the page can use the key right away.
			WebUtil.printFinshJson(0, t.getAttribute_key(), response);
		} else {
			WebUtil.printFinshJson(2, L.get("saveDataError"), response);
		}
		return;
	}
	
	/**
	 * Returns every row of the given type for the current project and carpark, ordered by id;
	 * showAttributeList displays them, and the add actions use them for key and value checks.
	 */
	private List<CarparkAttribute> getAttrList(int attribute_type) {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		List<CarparkAttribute> dataList =
			commonDaoService.selectList((new SearchParam()).addEQ("attribute_type", attribute_type)
				.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("id")
				, CarparkAttribute.class, null);
		return dataList;
	}
	
	private void showAttributeList(String headName, String dispapthPath, int attribute_type, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<CarparkAttribute> dataList = getAttrList(attribute_type);
		// A null result leaves dataList unset on the request instead of storing null.
		if (dataList != null) {
			request.setAttribute("dataList", dataList);
		}
		
		// With no op the full page and heading are rendered, with "showSearch" only the template
		// fragment is rendered, and any other op value sends no output.
		String op = request.getParameter("op");
		if (op == null) {
			WebUtil.showMainContentWithHead(headName, dispapthPath, request, response);
		} else if ("showSearch".equals(op)) {
			WebUtil.dispathTemplatePage(dispapthPath, request, response);
		}
		return;
	}
}
