package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Action(value = "/manage")
public class CarparkRecordSearchAction {
	
	/**
	 * Thin wrapper that passes every argument straight to WebUtil.getPicUri.
	 */
	private static String getPicUri(String context, String picUrl, String hostNo, boolean defaultImg) throws Exception {
		return WebUtil.getPicUri(context, picUrl, hostNo, defaultImg);
	}

	@WritePermission
	@Permission(value="查询与统计-记录查询-修改在场车辆车牌")
	@Path(value="/modifyPresenceRecordPlate.action")
	public void modifyPresenceRecordPlate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or non-numeric "id" fails here with NumberFormatException before any service
		// call.
		long id = Long.parseLong(request.getParameter("id"));
		String newPlate = request.getParameter("newPlate");
		String oldPlate = request.getParameter("oldPlate");
		Date opTime = WebUtil.getNow();
		
		String userCode;
		String userName;
		// Client-host login takes precedence; the manage-user session is consulted only when there
		// is none.
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if(clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
		} else {
			// Assumes a manage user is logged in when no client host is; otherwise the field
			// access below throws.
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		appService.modifyEnterPlate(id, oldPlate, newPlate, opTime, userCode, userName);
		
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	@WritePermission
	@Permission(value="查询与统计-记录查询-修改在场车辆类型")
	@Path(value="/modifyPresenceRecordCartype.action")
	public void modifyPresenceRecordCartype(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long id = Long.parseLong(request.getParameter("id"));
		Date opTime = WebUtil.getNow();
		
		String modifyCarTypeNo = request.getParameter("modifyCarTypeNo");
		String oldCarTypeNo = request.getParameter("oldCarTypeNo");
		
		String userCode;
		String userName;
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if(clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
		} else {
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		String result = recordSaveService.modifyPresenceCarType(id, oldCarTypeNo, modifyCarTypeNo
				, userCode, userName, opTime, true);
		
		// Only the exact string "SUCCESS" counts as success; any other reply is shown to the
		// client as the error message with code 1.
		if("SUCCESS".equals(result)) {
			WebUtil.printFinshJson(0, "操作成功", response);
		} else {
			WebUtil.printFinshJson(1, result, response);
		}
	}
	
	@WritePermission
	@Permission(value="查询与统计-记录查询-在场车辆记录移除")
	@Path(value="/removePresenceRecord.action")
	public void removePresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// removal by query is handled by the query handler
		String deleteByQuery = request.getParameter("deleteByQuery");
		// Values "1" and "2" divert the whole request to the query handler with the mode in the
		// "removeByQuery" attribute, so no "id" parameter is read or required on that path.
		if(deleteByQuery != null && ("1".equals(deleteByQuery) || "2".equals(deleteByQuery))) {
			request.setAttribute("removeByQuery", deleteByQuery);
			queryPresenceRecord(request, response);
			return;
		}
		
		long id = Long.parseLong(request.getParameter("id"));
		
		Date opTime = WebUtil.getNow();
		
		String userCode;
		String userName;
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if(clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
		} else {
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		// Always reports success, since this call returns no status to check.
		recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, true);
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	@Permission(value="查询与统计-记录查询-在场车辆记录导出")
	@Path(value="/exportPresenceRecord.action")
	public void exportPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The query handler reads this attribute to produce an export instead of a normal page of
		// results.
		request.setAttribute("export", true);
		queryPresenceRecord(request, response);
	}
	
	@WritePermission
	@Permission(value="查询与统计-记录查询-在场车辆记录导入")
	@Path(value="/importPresenceRecord.action")
	public void importPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DiskFileItemFactory f = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(f);
		// Uploads are capped at 40 MB total (1024*1024*40 = 41943040 bytes); parseRequest rejects
		// larger requests before any file is read.
		upload.setSizeMax(1024*1024*40);
		@SuppressWarnings("rawtypes")
		List fileList = upload.parseRequest(request);
		KeyValueEntry<Integer, String> result = null;
		// only the first uploaded file is imported
		for (Iterator<?> it = fileList.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			if (item.isFormField()) {
				continue;
			}
			
			
			InputStream in = item.getInputStream();
			try {
				String userCode;
				String userName;
				ClientHost clientHost = WebUtil.getLoginClientHost(request);
				if(clientHost != null) {
					userCode = clientHost.getUserCode();
					userName = clientHost.getUserName();
				} else {
					CarparkUser user = WebUtil.getLoginManageUser(request);
					userCode = user.getUser_code();
					userName = user.getUser_name();
				}
				
				ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				result = applicationService.importPresenceRecordFromExcel(item.getName()
						, in, userCode, userName);
				// A null reply from the service is reported as failure code 1 so the client never
				// receives an empty result.
				if(result == null) {
					result = new KeyValueEntry<Integer, String>(1, "无响应");
				}
			} catch (Exception e) {
				result = new KeyValueEntry<Integer, String>(1, "异常：" + e.getMessage());
			} finally {
				// The stream is closed even when the import throws; the exception itself is turned
				// into a JSON error and never escapes the loop.
				in.close();
			}
			// Stops after the first non-form part, so any further files in the same request are
			// ignored.
			break;
		}
		// Result stays null only when the upload held no file part at all, such as form fields
		// alone or an empty multipart body.
		if(result == null) {
			WebUtil.printFinshJson(1, "请选择需要导入的Excel文件", response);
		} else {
			WebUtil.printFinshJson(result.getKey(), result.getValue(), response);
		}
	}
	
}
