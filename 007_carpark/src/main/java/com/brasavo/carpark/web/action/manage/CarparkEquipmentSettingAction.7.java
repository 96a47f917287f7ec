package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.web.WebLog;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CRC;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Action("/manage")
public class CarparkEquipmentSettingAction {
	
	/**
	 * Two-step video push to an LCD net screen lane display. op=upload stores the file locally and
	 * returns its compressed path, CRC and extension. op=uploadToEq passes those values back so
	 * the device downloads the file over HTTP.
	 */
	@Path("/uploadDispalyVideo.action")
	public void uploadDispalyVideo(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String id=request.getParameter("id");
		String op=request.getParameter("op");
		if(id==null||id.length()==0||op==null||op.length()==0) {
			WebUtil.printFinshJson(1, "参数错误", response);
			return;
		}
		// Access is gated by the permission for updating equipment.
		boolean haveSetDeviceNetworkPermission=WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
		if(!haveSetDeviceNetworkPermission) {
			WebUtil.printFinshJson(1, "无操作权限", response);
			return;
		}
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		// The lookup is scoped to the current carpark and project, so an id from another carpark
		// finds no row.
		CarparkEquipment equipment=commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).addEQ("id", Long.valueOf(id)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipment.class);
		if(equipment==null) {
			WebUtil.printFinshJson(1, "设备部存在", response);
			return;
		}
		// Only this driver supports video upload; any other device is rejected as a parameter
		// error.
		if(!"wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver())) {
			WebUtil.printFinshJson(1, "参数错误", response);
			return;
		}
		CarparkEquipmentConfig config=commonDaoService.selectOne(new SearchParam().addEQ("equipment_no", equipment.getEquipment_no()).addEQ("config_key", "ip").addEQ("carpark_id", carpark_id), CarparkEquipmentConfig.class);
		if(config==null||config.getConfig_value()==null||config.getConfig_value().length()==0) {
			WebUtil.printFinshJson(1, "配置错误", response);
			return;
		}
		if("upload".equals(op)) {
			// Check the firmware version before reading the multipart body, so an unsupported
			// device is refused without storing the file. The caller waits at most 3 seconds.
			OperationFuture<KeyValueEntry<String, String>> opf1=WlykLaneDisplayAction.getVersion(config.getConfig_value(), 3100);
			try {
				KeyValueEntry<String, String> result=opf1.get(3, TimeUnit.SECONDS);
				if(result==null||result.getValue()==null||result.getValue().length()==0) {
					WebUtil.printFinshJson(1, "设备响应超时", response);
					return;
				}
				UpgradeService upgradeService=(UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
				int status=upgradeService.compareVersion(result.getValue(), "2.2.3.3");
				if(status<0) {
					WebUtil.printFinshJson(2, "不支持操作，请先升级设备程序", response);
					return;
				}
			}catch(Exception ex) {
				// A timeout and other failures map to different codes: 1 for timeout, 2 for
				// network.
				if(opf1.getException() instanceof TimeoutException) {
					WebUtil.printFinshJson(1, "设备响应超时", response);	
				}else {
					WebUtil.printFinshJson(2, "网络错误", response);	
				}
				
				return;
			}
		
			DiskFileItemFactory diskFactory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(diskFactory);
			// Request size limit of 512*1024*1024 = 536,870,912 bytes (512 MiB).
			upload.setSizeMax(512*1024*1024);
			List<?> fileItemList=upload.parseRequest(request);
			KeyValueEntry<Integer, String> resultKv=null;
			// Files go under a per-day temp directory, in a subfolder named by the equipment id.
			File dir=new File(PathFinder.findRuntimeTempDayDir(), id);
			if(!dir.exists()||!dir.isDirectory()) {
				dir.mkdirs();
			}
			boolean success=false;
			String fieldName=null;String fileName=null;
			File videoFile=null;
			String extend=null;
			CRC crc=new CRC();
			// only the first uploaded file item is saved
			for(Object obj:fileItemList) {
				FileItem fileItem=(FileItem)obj;
				if(fileItem.isFormField()) {
					
				}else {
					fieldName=fileItem.getFieldName();
					fileName=fileItem.getName();
					if(fieldName==null||fieldName.length()==0) {
						WebUtil.printFinshJson(1, "Missing uploaded field name", response);
						return;
					}
					if(fileName==null||fileName.length()==0) {
						WebUtil.printFinshJson(1, "Missing uploaded file name", response);
						return;
					}
					// Lowercasing lets ".MP4" pass the extension check. The stored extension is
					// lowercase too, e.g. "Clip.MP4" gives ".mp4".
					fileName=fileName.toLowerCase();
					if(!fileName.endsWith(".mp4")&&!fileName.endsWith(".avi")&&!fileName.endsWith(".3gp")) {
						WebUtil.printFinshJson(1, "视频格式不正确。只支持MP4, AVI, 3GP格式的视频", response);
						return;
					}
					extend=fileName.substring(fileName.lastIndexOf("."));
					// The timestamp name avoids clashes and drops the client's file name, e.g.
					// video_1700000000000.mp4.
					videoFile=new File(dir, new StringBuilder("video_").append(System.currentTimeMillis()).append(fileName.substring(fileName.lastIndexOf('.'))).toString());
					FileOutputStream out = new FileOutputStream(videoFile);
					InputStream in = fileItem.getInputStream();
					try {
						byte[] buffer = new byte[8*1024];
						int readCount = -1;
						while ((readCount = in.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, readCount);
							// The CRC covers exactly the bytes written, so the device can verify
							// its download against it.
							crc.update(buffer, 0, readCount);
						}
						success=true;
					} catch (Exception ex) {
						resultKv = new KeyValueEntry<Integer, String>(1, "保存视频文件失败！");
						WebLog.getLog().error(ex.getMessage(), ex);
						break;
					} finally {
						in.close();
						if (out != null) {
							out.close();
							out = null;
						}
						// A partly written file is deleted so a failed save leaves nothing behind.
						if(!success) {
							if(videoFile.exists()&&videoFile.isFile()) {
								videoFile.delete();
							}
						}
					}
					break;
				}
			}
			if (resultKv != null) {
				WebUtil.printFinshJson((int) resultKv.getKey(), (String) resultKv.getValue(), response);
				return;
			}
			// Also reached when the request held no file item at all.
			if(!success) {
				WebUtil.printFinshJson(1, "保存视频文件失败", response);
				return;	
			}
			Map<String,String> zMap=new HashMap<String,String>();
			// The absolute path is returned compressed. The client sends it back as filePath for
			// uploadToEq.
			zMap.put("filePath",BytesTool.compressBytes(videoFile.getAbsolutePath().getBytes("UTF-8")));
			zMap.put("crc", String.valueOf(crc.getDigest()));
			zMap.put("ext", extend);
			WebUtil.printFinshJson(0, "SUCCESS", zMap, response);
		}else if("uploadToEq".equals(op)) {
			String filePath=request.getParameter("filePath");
			int crc=Integer.parseInt(request.getParameter("crc"));
			String ext=request.getParameter("ext");
			if(filePath==null||filePath.length()==0||ext==null||ext.length()==0) {
				WebUtil.printFinshJson(1, "缺少参数", response);
				return;
			}
			final OperationFutureHandler<KeyValueEntry<Integer, String>> waitOF=ServiceUtil.getServiceContext().createOperationFuture();
			// The key joins the system clock and the service context clock to tell concurrent
			// uploads apart.
			final String watiResponseKey=new StringBuilder("downloadParkingDisplayVideo_").append(System.currentTimeMillis()).append("_").append(ServiceUtil.getServiceContext().currentTimeMillis()).toString();
			long timeOutMills=TimeUnit.MINUTES.toMillis(10);
			// Park a pending handle in the timeout pool under watiResponseKey. The device's final
			// result is expected to come back later through that key. If nothing arrives within 10
			// minutes, the pool completes the handle with code 600.
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(watiResponseKey, waitOF, new TimeoutObjectPool.TimeoutCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void onTimeout(Object key, Object waitHandler) throws Exception {
					OperationFutureHandler<KeyValueEntry<Integer, String>>  handler=(OperationFutureHandler<KeyValueEntry<Integer, String>>)waitHandler;
					handler.setResult(new KeyValueEntry<Integer, String>(600, "操作超时"));
				}
			}, timeOutMills, TimeUnit.MILLISECONDS);
			final AsyncContext asyncContext=request.startAsync();
			// The async context outlives the pool timeout by one second. This way the pool's
			// code-600 result normally reaches the client before the container's own async timeout
			// fires.
			asyncContext.setTimeout(timeOutMills+1000);
			waitOF.addCompleteListener(new OperationFuture.CompleteListener<KeyValueEntry<Integer,String>>() {
				@Override
				public void operationComplete(OperationFuture<KeyValueEntry<Integer, String>> future) {
					try {
						HttpServletResponse response=(HttpServletResponse) asyncContext.getResponse();
						if(future.getException()!=null) {
							WebUtil.printFinshJson(1, "上传视频到设备失败", response);
							return;
						}
						if(future.getResult()==null||future.getResult().getKey()==null) {
							WebUtil.printFinshJson(1, "上传视频到设备失败", response);
							return;
						}
						if(future.getResult().getKey()==0) {
							WebUtil.printFinshJson(0, "SUCCESS", response);	
						}else {
							WebUtil.printFinshJson(future.getResult().getKey(), future.getResult().getValue(), response);		
						}
					}finally {
						// complete() sits in finally so the async request always ends, even if
						// writing the JSON throws.
						asyncContext.complete();
					}
				}
				
				@Override
				public void waitCompleteTimeout() {
					try {
						HttpServletResponse response=(HttpServletResponse) asyncContext.getResponse();
						WebUtil.printFinshJson(1, "操作超时", response);	
					}finally {
						asyncContext.complete();	
					}
				}
			});
			String path=new StringBuilder(request.getContextPath()).append("/downloadParkingDisplayVideoFile.action?filePath=").append(filePath).toString();
			// The device is given a download URL, the HTTP server port, the expected CRC, the wait
			// key and a result-callback path.
			OperationFuture<Integer> opf=WlykLaneDisplayAction.downloadVideoByUrl(config.getConfig_value(), path, ServiceUtil.getServiceContext().getHttpServiceServer().getPort(), crc, watiResponseKey,new StringBuilder(request.getContextPath()).append("/smc/uploadHandleResultMsg.action").toString(),ext);
			opf.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				@Override
				public void waitCompleteTimeout() {
					handleError(1, "响应超时");
				}
				@SuppressWarnings("unchecked")
				private void handleError(int resultCode,String message) {
					// Taking the handle out of the pool makes completion one-shot. If the pool has
					// already timed it out, or another path already took it, removeObject yields
					// null and nothing is set.
					OperationFutureHandler<KeyValueEntry<Integer, String> > of=(OperationFutureHandler<KeyValueEntry<Integer, String>>) ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(watiResponseKey);
					if(of!=null) {
						of.setResult(new KeyValueEntry<Integer, String>(resultCode, message));
					}
				}
				@Override
				public void operationComplete(OperationFuture<Integer> future) {
					if(future.isCancelled()) {
						handleError(1, "操作已取消");
					}else if(future.getException()!=null) {
						if(future.getException() instanceof TimeoutException) {
							handleError(1, "响应超时");
						}else {
							handleError(1, "网络错误");
						}
					}else if(future.getResult()==null) {
						handleError(1, "响应超时");
					}else if(future.getResult()!=0) {
						handleError(future.getResult(), new StringBuilder("上传失败！错误码：").append(future.getResult()).toString());	
					}
				}
			});
		}else {
			WebUtil.printFinshJson(1, "参数错误", response);
		}
	}

}
