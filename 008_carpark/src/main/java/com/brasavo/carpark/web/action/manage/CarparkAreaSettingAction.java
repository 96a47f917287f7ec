/*
 * Serves the /manage web actions that show and edit a car park, edit its parking areas, and link
 * it to a cloud account. showCarparkArea only fills request attributes for a view, and its op
 * parameter picks the view mode. The update actions build a sparse DTO holding just the changed
 * fields and pass it to updateByPrimeryKey. Delete and add run several statements on one
 * SqlSession that is committed at the end or rolled back on any exception. The cloud actions need
 * a CloudConnectionManager from the service context. After a cloud change is written, the
 * in-memory carpark held by that context is updated too.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.cloud.CloudConnectionManager;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkSpaceType;
import com.brasavo.carpark.dto.CarparkSpaceTypeQuantity;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * 停车场区域设置
 */
@Action("/manage")
public class CarparkAreaSettingAction {

	/**
	 * Loads the current context's carpark and area list into request attributes. Op "1", the
	 * default, adds the total space count and cloud status. Op "2" adds one area chosen by areaNo,
	 * plus its parent. With an ajax parameter present, only the attributes are set and no page is
	 * rendered here.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebParkingAreaSettings}] - ({permissionQuery})")
	@LeftMenu(name = "{menuWebParkingAreaSettings}", parent_name = "{menuWebBasicSettings}", order = 111)
	@Path("/showCarparkArea.action")
	public void showCarparkArea(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Carpark and project ids come from the service context, not from the request, so this
		// page always shows the context's own carpark.
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		// The lookup matches both id and project_id, so a row from another project is not found
		// and the view then receives a null carpark.
		Carpark carpark = (Carpark) commonDaoService.selectOne(
				new SearchParam().addEQ("id", carparkId).addEQ("project_id",
						project_id), Carpark.class);
		request.setAttribute("carpark", carpark);
		BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
				.getServiceContext().getService(BasicSettingService.class);
		List<CarparkArea> areaList = basicSettingService.getCarparkAreaList(
				carparkId, project_id, commonDaoService);
		request.setAttribute("areaList", areaList);
		// Exposes the area_no of the first entry in the list, in whatever order the service
		// returns it.
		if (areaList != null && !areaList.isEmpty()) {
			request.setAttribute("firestRootAreaNo", areaList.get(0)
					.getArea_no());
		}
		// A missing op becomes "1". Op values other than "1" and "2" get only the shared
		// attributes set before and after the branch.
		String op = request.getParameter("op");
		if (op == null) {
			op = "1";
		}
		request.setAttribute("op", op);
		// Cloud support only means a connection manager exists; whether a connection is currently
		// live is checked separately below.
		boolean isSupportCloud = ServiceUtil.getServiceContext()
				.getCloudContext().getCloudConnectionManager() != null;
		if (isSupportCloud) {
			request.setAttribute("supportCloud", "1");
		}
		if (op.equals("1")) {
			// 停车场设置
			int parkSpaceCount = 0;
			// Adds only positive space counts and skips null or negative ones, so areas with 50,
			// null, -3 and 20 give a total of 70.
			for (CarparkArea area : areaList) {
				if (area.getSpace_quantities() != null
						&& area.getSpace_quantities().intValue() > 0) {
					parkSpaceCount += area.getSpace_quantities().intValue();
				}
			}
			request.setAttribute("parkSpaceCount", parkSpaceCount);
			boolean connected = ServiceUtil.getServiceContext()
					.isConnectedCloud();
			// Sets the flag only when the carpark has a non-empty cloud id and sign key but is not
			// connected right now, and host_use is not 1.
			if (!connected && carpark != null
					&& carpark.getCloud_carpark_id() != null
					&& carpark.getCloud_carpark_id().length() > 0
					&& carpark.getCloud_carpark_sign_key() != null
					&& carpark.getCloud_carpark_sign_key().length() > 0
					&& ServiceUtil.getServiceContext()
							.getCarparkLocalConfig().getHost_use() != 1) {
				request.setAttribute("checkedCloudConnectPath",
						"1");
			}
			request.setAttribute("connectedCloud", connected);
		} else if (op.equals("2")) {
			// 编辑区域
			String areaNo = request.getParameter("areaNo");
			// Linear search by area_no. If areaNo is missing or nothing matches, carparkArea stays
			// null and no area attributes are set.
			CarparkArea carparkArea = null;
			for (CarparkArea area : areaList) {
				if (area.getArea_no().equals(areaNo)) {
					carparkArea = area;
					break;
				}
			}
			if (carparkArea != null) {
				request.setAttribute("carparkArea", carparkArea);
				// The parent is looked up only for an area above level 1 that names a non-empty
				// parent. The search runs in the same in-memory list rather than in the database.
				if (carparkArea.getParent_area_no() != null
						&& carparkArea.getParent_area_no().length() > 0
						&& carparkArea.getArea_level().intValue() > 1) {
					CarparkArea pArea = null;
					for (CarparkArea area : areaList) {
						if (area.getArea_no().equals(
								carparkArea.getParent_area_no())) {
							pArea = area;
							break;
						}
					}
					if (pArea != null) {
						request.setAttribute("pArea", pArea);
					}
				}
			}
		}
		// Any value for the ajax parameter, even an empty one, counts as an ajax request.
		boolean isAjax = request.getParameter("ajax") != null;
		if (!isAjax) {
			WebUtil.showMainContentWithHead(L.get("menuWebParkingAreaSettings"), "carparkArea", request,
					response);
		}
	}

	/**
	 * 修改停车场信息
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@WritePermission
	@Path("/updateCarpark.action")
	public void updateCarpark(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Rights are checked against the area-update path, so the same permission governs editing
		// both the carpark and its areas.
		if (!WebUtil.hasPermission(request,
				"/manage/updateCarparkArea.action")) {
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}
		// Integer.valueOf throws on a null or non-numeric id, and that is reported as a 400-style
		// error.
		String id = request.getParameter("id");
		Integer carparkId = null;
		try {
			carparkId = Integer.valueOf(id);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		String carpark_name = request.getParameter("carpark_name");

		// The trim is assigned back inside the condition, so every later check and the stored name
		// use the trimmed value.
		if (carpark_name == null
				|| (carpark_name = carpark_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("enterParkingLotNameTip"), response);
			return;
		}

		// Double quotes are stripped before the length check. The limit is 100 UTF-8 bytes, not
		// characters, so 34 three-byte CJK characters (102 bytes) are rejected.
		carpark_name = carpark_name.replaceAll("\"", "");
		if (carpark_name.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelParkinglotName")), response);
			return;
		}

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Carpark carpark = (Carpark) commonDaoService.selectOne(
				new SearchParam().addEQ("id", carparkId).addEQ("project_id",
						project_id), Carpark.class);
		if (carpark == null) {
			WebUtil.printFinshJson(2, L.get("entryNotExist",  L.get("labelParkingLot")), response);
			return;
		}
		// carpark0 starts empty and receives only the fields that differ from the stored row; the
		// id and timestamp are added just before the write.
		Carpark carpark0 = new Carpark();
		boolean needUpdate = false;
		StringBuilder op_des = new StringBuilder(128);
		
		if (!carpark_name.equals(carpark.getCarpark_name())) {
			carpark0.setCarpark_name(carpark_name);
			op_des.append((new StringBuilder("Modify the parking lot name to")).append(carpark_name).toString());
			needUpdate = true;
		}

		// Cloud fields are read and validated only when bind_cloud equals Constants.YES_STR;
		// otherwise the stored cloud settings are left as they are.
		String bind_cloud = request.getParameter("bind_cloud");
		if (Constants.YES_STR.equals(bind_cloud)) {
			String cloud_carpark_id = request.getParameter("cloud_carpark_id");
			String cloud_carpark_sign_key = request
					.getParameter("cloud_carpark_sign_key");
			if (cloud_carpark_id == null || cloud_carpark_id.length() == 0) {
				WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
				return;
			}
			if (cloud_carpark_sign_key == null
					|| cloud_carpark_sign_key.length() == 0) {
				WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
				return;
			}

			// The sign key is written encrypted, so the new key is encrypted with the common key
			// first and compared with the stored value in that form.
			Key key = ServiceUtil.getServiceContext().getKeyManager()
					.getKey("KEY_NAME_COMMOM");
			String cloud_carpark_sign_key1 = CryptoUtil.encrypt(
					cloud_carpark_sign_key, "UTF-8", key, key.getAlgorithm());
			if (!cloud_carpark_id.equals(carpark.getCloud_carpark_id())) {
				carpark0.setCloud_carpark_id(cloud_carpark_id);
				needUpdate = true;
			}
			if (!cloud_carpark_sign_key1.equals(carpark
					.getCloud_carpark_sign_key())) {
				carpark0.setCloud_carpark_sign_key(cloud_carpark_sign_key1);
				needUpdate = true;
			}
			if (carpark.getBind_cloud() == null
					|| carpark.getBind_cloud().intValue() != 1) {
				carpark0.setBind_cloud(1);
				needUpdate = true;
			}

		}

		// When nothing differs, no write happens, but the reply is still Success.
		if (needUpdate) {
			carpark0.setId(carparkId);
			carpark0.setLast_updated_time(WebUtil.getNow());

			commonDaoService.updateByPrimeryKey(carpark0);
			// Copies only the cloud fields that were just written into the context's in-memory
			// carpark, so running code sees them without a reload. The name is not copied there.
			if (carpark0.getCloud_carpark_sign_key() != null
					&& carpark0.getCloud_carpark_sign_key().length() > 0) {
				ServiceUtil.getServiceContext().getCarpark()
						.setCloud_carpark_sign_key(
								carpark0.getCloud_carpark_sign_key());
			}
			if (carpark0.getCloud_carpark_id() != null
					&& carpark0.getCloud_carpark_id().length() > 0) {
				ServiceUtil.getServiceContext().getCarpark()
						.setCloud_carpark_id(carpark0.getCloud_carpark_id());
			}
			if (carpark0.getBind_cloud() != null) {
				ServiceUtil.getServiceContext().getCarpark()
						.setBind_cloud(carpark0.getBind_cloud());
			}
		}
		WebUtil.printFinshJson(0, "Success", response);
	}

	/**
	 * 修改停车场区域名
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebParkingAreaSettings}] - ({permissionModify})")
	@Path("/updateCarparkArea.action")
	public void updateCarparkArea(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Validates a new name and space count for one area of the current carpark, rejects a name
		// used by another area, and writes only the fields that changed.
		String area_name = request.getParameter("area_name");
		String space_quantities = request.getParameter("space_quantities");
		String id = request.getParameter("id");
		Long areaId = null;
		try {
			// A null or non-numeric id fails Long.valueOf and is answered with the 400-style
			// error.
			areaId = Long.valueOf(id);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		if (area_name == null
				|| (area_name = area_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelParkingAreaName")), response);
			return;
		}

		area_name = area_name.replaceAll("\"", "");
		if (area_name.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelParkingAreaName")), response);
			return;
		}

		// The count is trimmed in place before parsing, so " 25 " is accepted as 25.
		if (space_quantities == null
				|| (space_quantities = space_quantities.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelNumberParkingSpaces1")), response);
			return;
		}

		Integer space_quantities0 = null;
		try {
			space_quantities0 = Integer.valueOf(space_quantities);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("checkInputField3", L.get("labelNumberParkingSpaces1")),
					response);
			return;
		}
		// Allowed range is 0 to 1000000 inclusive: "-1" fails as invalid input and "1000001" fails
		// as too large.
		if (space_quantities0.intValue() < 0) {
			WebUtil.printFinshJson(1, L.get("checkInputField3", L.get("labelNumberParkingSpaces1")),
					response);
			return;
		}
		if (space_quantities0.intValue() > 1000000) {
			WebUtil.printFinshJson(1, L.get("numberTooLarge", L.get("labelNumberParkingSpaces1")),
					response);
			return;
		}

		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);

		// The lookup is scoped to the context's carpark and project, so an id belonging to another
		// carpark is reported as not existing.
		CarparkArea carparkArea = (CarparkArea) commonDaoService
				.selectOne(
						new SearchParam().addEQ("id", areaId)
								.addEQ("carpark_id", carpark_id)
								.addEQ("project_id", project_id),
						CarparkArea.class);
		if (carparkArea == null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelParkingArea")), response);
			return;
		}

		// The duplicate check excludes this area's own id, so saving an unchanged name does not
		// count as a clash.
		long count = commonDaoService.selectCount(new SearchParam(
				commonDaoService.getTableName(CarparkArea.class))
				.addEQ("area_name", area_name).addNotEQ("id", areaId)
				.addEQ("carpark_id", carpark_id)
				.addEQ("project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", area_name), response);
			return;
		}

		CarparkArea carparkArea0 = new CarparkArea();
		boolean needUpdate = false;
		if (!area_name.equals(carparkArea.getArea_name())) {
			carparkArea0.setArea_name(area_name);
			needUpdate = true;
		}
		// A null stored quantity always counts as a change, so the parsed value gets written.
		if (carparkArea.getSpace_quantities() == null
				|| carparkArea.getSpace_quantities().intValue() != space_quantities0
						.intValue()) {
			carparkArea0.setSpace_quantities(space_quantities0);
			needUpdate = true;
		}
		// As in updateCarpark, Success is returned even when no field changed and nothing was
		// written.
		if (needUpdate) {
			carparkArea0.setId(areaId);
			carparkArea0.setLast_updated_time(WebUtil.getNow());
			commonDaoService.updateByPrimeryKey(carparkArea0);
		}

		WebUtil.printFinshJson(0, "Success", response);
	}

	/**
	 * 删除停车场区域
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebParkingAreaSettings}] - ({permissionDelete})")
	@Path("/delCarparkArea.action")
	public void delCarparkArea(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The id must parse as a number. The row actually removed is found by areaNo within the
		// current carpark and project.
		String id = request.getParameter("id");
		Long areaId = null;
		try {
			areaId = Long.valueOf(id);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		String areaNo = request.getParameter("areaNo");
		if ((areaNo == null || (areaNo = areaNo.trim()).length() == 0)) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();

		// Refuses deletion while any area names this one as its parent, so sub-areas must be
		// deleted first.
		long count = commonDaoService.selectCount(new SearchParam(
				commonDaoService.getTableName(CarparkArea.class))
				.addEQ("parent_area_no", areaNo)
				.addEQ("carpark_id", carpark_id)
				.addEQ("project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, L.get("deleteAreaError1"), response);
			return;
		}
		// Also refuses while channel-area rows still reference this area_no.
		count = commonDaoService.selectCount(new SearchParam(commonDaoService
				.getTableName(CarparkChannelArea.class))
				.addEQ("area_no", areaNo).addEQ("carpark_id", carpark_id)
				.addEQ("project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, L.get("deleteAreaError2"), response);
			return;
		}

		// If no area has this area_no, it is treated as already deleted and Success is returned
		// without opening a session.
		CarparkArea delArea = (CarparkArea) commonDaoService.selectOne(
				new SearchParam(commonDaoService.getTableName(CarparkArea.class))
						.addEQ("area_no", areaNo)
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id), CarparkArea.class);
		if (delArea == null) {
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}

		// Every delete below uses this one session. Commit happens only after all of them succeed;
		// any exception rolls back, the session is closed in finally, and the exception is
		// rethrown.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			commonDaoService.delete(
					session,
					new SearchParam(commonDaoService
							.getTableName(CarparkArea.class)).addEQ("id",
							delArea.getId()));

			SearchParam p = new SearchParam(
					commonDaoService
							.getTableName(CarparkSpaceTypeQuantity.class))
					.addEQ("area_no", areaNo).addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id);
			// The count runs on the same session, and the quantity rows are deleted only when at
			// least one exists.
			long c = commonDaoService.selectCount(
					session, p);
			if (c > 0) {
				commonDaoService.delete(session, p);
			}

			commonDaoService.delete(
					session,
					new SearchParam(commonDaoService
							.getTableName(CarparkStrategy.class))
							.addEQ("area_no", areaNo)
							.addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id));

			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);
			// The session is passed along so the charge-rule deletion joins the same transaction
			// as the area deletion.
			basicSettingService.deleteChargeRule(areaNo, null, null,
					carpark_id, project_id, commonDaoService, session);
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
	 * 新增停车场区域
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebParkingAreaSettings}] - ({permissionAdd})")
	@Path("/addCarparkArea.action")
	public void addCarparkArea(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Creates a top-level or sub-area for the carpark named in the request, with the same name
		// and count checks as updateCarparkArea. The area and its per-space-type quantity rows are
		// inserted in one transaction, and the new area_no is returned on success.
		String area_name = request.getParameter("area_name");
		String space_quantities = request.getParameter("space_quantities");
		String carparkId = request.getParameter("carparkId");
		Integer carpark_id = null;
		try {
			carpark_id = Integer.valueOf(carparkId);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		// The carparkId in the request must equal the context's carpark id, so areas cannot be
		// added to any other carpark.
		if (!carpark_id.equals(ServiceUtil.getServiceContext().getCarparkId())) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		if (area_name == null
				|| (area_name = area_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelParkingAreaName")), response);
			return;
		}

		area_name = area_name.replaceAll("\"", "");
		if (area_name.getBytes("UTF-8").length > 100) {
			WebUtil.printFinshJson(1, L.get("characterTooLong",
					 L.get("labelParkingAreaName")), response);
			return;
		}

		if (space_quantities == null
				|| (space_quantities = space_quantities.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelNumberParkingSpaces1")),
					response);
			return;
		}

		Integer space_quantities0 = null;
		try {
			space_quantities0 = Integer.valueOf(space_quantities);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("checkInputField3", L.get("labelNumberParkingSpaces1")),
					response);
			return;
		}

		if (space_quantities0.intValue() < 0) {
			WebUtil.printFinshJson(1, L.get("checkInputField3", L.get("labelNumberParkingSpaces1")),
					response);
			return;
		}
		if (space_quantities0.intValue() > 1000000) {
			WebUtil.printFinshJson(1, L.get("numberTooLarge", L.get("labelNumberParkingSpaces1")),
					response);
			return;
		}

		// Only "2" creates a sub-area; a missing, empty or unknown areaType falls back to "1", a
		// top-level area.
		String areaType = request.getParameter("areaType");

		if (areaType == null || areaType.length() == 0) {
			areaType = "1";
		}

		if (!areaType.equals("1") && !areaType.equals("2")) {
			areaType = "1";
		}

		int areaLevel;
		String parent_area_no = request.getParameter("parent_area_no");

		if (areaType.equals("2")) {
			if (parent_area_no == null
					|| (parent_area_no = parent_area_no.trim()).length() == 0) {
				WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelParentArea")), response);
				return;
			}
			// parent_area_no is "<area no>,<area level>"
			int x = parent_area_no.lastIndexOf(',');
			if (x == -1) {
				WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelParentArea")), response);
				return;
			}
			int plevel;
			try {
				// The text after the last comma is the parent's level, and the new area sits one
				// level below it. "C12,1" gives x = 3, plevel 1, areaLevel 2 and parent_area_no
				// "C12". Using lastIndexOf means only the final comma splits the two parts.
				plevel = Integer.parseInt(parent_area_no.substring(x + 1));
			} catch (Exception ex) {
				WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelParentArea")), response);
				return;
			}
			// A zero or negative parent level is rejected the same way as a missing comma or a
			// non-numeric level.
			if (plevel <= 0) {
				WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelParentArea")), response);
				return;
			}
			areaLevel = plevel + 1;
			parent_area_no = parent_area_no.substring(0, x);

		} else {
			// A top-level area is stored with an empty parent and level 1.
			parent_area_no = "";
			areaLevel = 1;
		}

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);

		// The name must be unique across the whole carpark, at every level.
		long count = commonDaoService.selectCount(new SearchParam(
				commonDaoService.getTableName(CarparkArea.class)).addEQ(
				"area_name", area_name).addEQ("carpark_id", carpark_id)
				.addEQ("project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", area_name), response);
			return;
		}

		Date now = WebUtil.getNow();
		CarparkArea newArea = new CarparkArea();
		// The id comes from the ck_common_seq sequence, and area_no is "C" followed by that id, so
		// id 57 gives "C57".
		newArea.setId(commonDaoService.getSequece("ck_common_seq"));
		newArea.setArea_level(areaLevel);
		newArea.setArea_name(area_name);
		newArea.setArea_no(new StringBuilder("C").append(newArea.getId())
				.toString());
		BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
				.getServiceContext().getService(BasicSettingService.class);
		newArea.setArea_number(basicSettingService.getAreaNumber(carpark_id,
				project_id, commonDaoService));
		newArea.setCarpark_id(carpark_id);
		newArea.setCreated_time(now);
		newArea.setLast_updated_time(now);
		newArea.setParent_area_no(parent_area_no);
		newArea.setProject_id(project_id);
		newArea.setSpace_quantities(space_quantities0);

		// The area and its quantity rows are inserted on one session and committed together; a
		// failure rolls back all of them and rethrows.
		SqlSession session = commonDaoService.openSqlSession();
		int insertcount = 0;
		try {
			insertcount = commonDaoService.insert(session, newArea);

			// Only space_type_no is fetched. Each new quantity row gets its own sequence id and a
			// starting quantity of 0.
			List<CarparkSpaceType> spaceTypelist = commonDaoService
				 .selectList(new SearchParam()
				 		.setQueryFields(new String[] { "space_type_no" })
				 		.addEQ("carpark_id", carpark_id)
				 		.addEQ("project_id", project_id), CarparkSpaceType.class, null);
			if (spaceTypelist != null && !spaceTypelist.isEmpty()) {
				CarparkSpaceTypeQuantity q;
				for (CarparkSpaceType t : spaceTypelist) {
					q = new CarparkSpaceTypeQuantity();
					q.setArea_no(newArea.getArea_no());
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
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		// On success, the message field carries the new area_no so the caller can refer to the
		// area; an insert count of 0 yields code 2.
		if (insertcount > 0) {
			WebUtil.printFinshJson(0, newArea.getArea_no(), response);
		} else {
			WebUtil.printFinshJson(2, L.get("saveDataError"), response);
		}
	}

	/**
	 * Writes plain text "1" when the service context reports a live cloud connection and "0"
	 * otherwise, despite the variable name.
	 */
	@Path("/checkCloudConnection.action")
	public void checkCloudConnection(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// online or offline
		String text;

		boolean isSupportCloud = ServiceUtil.getServiceContext()
				.isConnectedCloud();
		if (isSupportCloud) {
			text = "1";
		} else {
			text = "0";
		}
		WebUtil.printFinshText(response, text);
	}

	/**
	 * Sends the given cloud id and sign key to the connection manager. Only when it returns code 0
	 * are the changed fields written, the in-memory carpark updated and the bind logged. The
	 * manager's code and message are then passed on to the client unchanged.
	 */
	@WritePermission
	@Path("/bindCloudCarparkId.action")
	public void bindCloudCarparkId(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A permission failure here sends HTTP 403 instead of the JSON error that updateCarpark
		// returns.
		if (!WebUtil.hasPermission(request,
				"/manage/updateCarparkArea.action")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String id;
		Integer carparkId;

		try {
			id = request.getParameter("id");
			carparkId = Integer.valueOf(id);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}

		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Carpark carpark = (Carpark) commonDaoService.selectOne(
				new SearchParam().addEQ("id", carparkId).addEQ("project_id",
						project_id), Carpark.class);
		if (carpark == null) {
			WebUtil.printFinshJson(2, L.get("entryNotExist", L.get("labelParkingLot")), response);
			return;
		}
		String cloud_carpark_id = request.getParameter("cloud_carpark_id");

		if (cloud_carpark_id == null || cloud_carpark_id.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		String cloud_carpark_sign_key = request
				.getParameter("cloud_carpark_sign_key");
		if (cloud_carpark_sign_key == null
				|| cloud_carpark_sign_key.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		// The t parameter is not checked and may be null when forwarded to the manager.
		String t = request.getParameter("t");

		CloudConnectionManager cloudConnectionManager = ServiceUtil
				.getServiceContext().getCloudContext()
				.getCloudConnectionManager();
		if (cloudConnectionManager == null) {
			WebUtil.printFinshJson(1, "Operation not supported", response);
			return;
		}

		// The manager receives the plaintext sign key; only the encrypted form is stored
		// afterwards.
		KeyValueEntry<Integer, String> kv = cloudConnectionManager
				.bindCloudCarpark(null, cloud_carpark_id,
						cloud_carpark_sign_key, t);
		if (kv.getKey().intValue() == 0) {
			// 绑定成功
			Key key = ServiceUtil.getServiceContext().getKeyManager()
					.getKey("KEY_NAME_COMMOM");
			String cloud_carpark_sign_key1 = CryptoUtil.encrypt(
					cloud_carpark_sign_key, "UTF-8", key, key.getAlgorithm());
			boolean needUpdate = false;
			Carpark carpark0 = new Carpark();
			if (!cloud_carpark_id.equals(carpark.getCloud_carpark_id())) {
				carpark0.setCloud_carpark_id(cloud_carpark_id);
				needUpdate = true;
			}
			if (!cloud_carpark_sign_key1.equals(carpark
					.getCloud_carpark_sign_key())) {
				carpark0.setCloud_carpark_sign_key(cloud_carpark_sign_key1);
				needUpdate = true;
			}
			if (carpark.getBind_cloud() == null
					|| carpark.getBind_cloud().intValue() != 1) {
				carpark0.setBind_cloud(1);
				needUpdate = true;
			}
			if (needUpdate) {
				carpark0.setId(carparkId);
				carpark0.setLast_updated_time(WebUtil.getNow());
				commonDaoService.updateByPrimeryKey(carpark0);
			}

			// The in-memory carpark is updated whenever binding succeeds, even if the database row
			// already held the same values.
			ServiceUtil.getServiceContext().getCarpark()
					.setCloud_carpark_sign_key(cloud_carpark_sign_key1);
			ServiceUtil.getServiceContext().getCarpark()
					.setCloud_carpark_id(cloud_carpark_id);
			ServiceUtil.getServiceContext().getCarpark()
					.setBind_cloud(1);
			WebUtil.insertCarparkOperationLog(null, request,
					Constants.LOG_OP_CAT_3, Constants.LOG_OP_TYPE_CAT_3_1,
					(new StringBuilder("Bind cloud ID: ")).append(cloud_carpark_id).toString());
		}
		// Any nonzero code from the manager is forwarded unchanged, with its message.
		WebUtil.printFinshJson(kv.getKey().intValue(), kv.getValue(), response);
	}

	/**
	 * 检测车场云配置
	 * 
	 * @param request
	 * @param response
	 */
	@WritePermission
	@Path("/checkCarparkCloudConfig.action")
	public void checkCarparkCloudConfig(HttpServletRequest request,
			HttpServletResponse response) {
		// Op "1" checks the cloud id and sign key given in the request. Any other non-empty op
		// checks the values held by the context's in-memory carpark. Every exception is caught,
		// and a generic error is written only if the response has not been committed yet.
		try {
			if (!WebUtil.hasPermission(request,
					"/manage/showCarparkArea.action")) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			String op;
			String cloud_carpark_id;
			String cloud_carpark_sign_key;

			op = request.getParameter("op");
			if (op == null || op.length() == 0) {
				WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
				return;
			}

			if ("1".equals(op)) {
				cloud_carpark_id = request.getParameter("cloud_carpark_id");
				cloud_carpark_sign_key = request
						.getParameter("cloud_carpark_sign_key");
			} else {
				cloud_carpark_id = ServiceUtil.getServiceContext().getCarpark()
						.getCloud_carpark_id();
				cloud_carpark_sign_key = ServiceUtil.getServiceContext()
						.getCarpark().getCloud_carpark_sign_key();
			}
			CloudConnectionManager cloudConnectionManager = ServiceUtil
					.getServiceContext().getCloudContext()
					.getCloudConnectionManager();
			if (cloudConnectionManager == null) {
				WebUtil.printFinshJson(1, "Operation not supported", response);
				return;
			}
			KeyValueEntry<Integer, String> kv = cloudConnectionManager.checkCarparkCloudConfig(null,
					cloud_carpark_id, cloud_carpark_sign_key);
			// Only result code 10000 has its value parsed as JSON into a map, which is returned as
			// data with the message needBind for op "1" or needReBind otherwise.
			if (kv.getKey().intValue() == 10000) {
				Map<?, ?> data = (Map<?, ?>) GsonBuilder.create().fromJson(
						kv.getValue(), HashMap.class);
				WebUtil.printFinshJson(kv.getKey().intValue(), "1"
						.equals(op) ? "needBind" : "needReBind", data, response);
			} else {
				WebUtil.printFinshJson(kv.getKey().intValue(), kv.getValue(), response);
			}
		} catch (Exception ex) {
			// If a 403 or partial output has already committed the response, no second reply is
			// attempted.
			if (!response.isCommitted()) {
				WebUtil.printFinshJson(1, "Internal Error", response);
			}
		}
	}
}
