/*
 * Handles an upload request that stores a picture sent by another host under the local picture
 * directory. Checks run in a fixed order before any disk write: local initialisation, presence of
 * data and signature headers, source and destination host numbers, a signature recomputed with the
 * LAN sign key, a known source host, and a target equal to this host. The bytes are then written
 * under a per-path lock. Each failed check and the final result are answered through
 * CarparkUdpActionUtil.doSimpleResponse.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * 
 * 上传图片
 *
 */
public class CarparkUploadPicAction implements ServiceAction {

	public static final String ActionName = "/CarparkUploadPicAction";

	@Override
	public void service(Receiver request) throws Exception {

		// -----------------------------------------------------------------------------------------------
		// 检查系统是否初始化完成
		// -----------------------------------------------------------------------------------------------
		
		CarparkHost local_Host = ServiceUtil.getServiceContext().getLocalHost();
		if (local_Host == null) {
			// The sign key is read only after this check, so this error reply is sent with a null
			// key.
			CarparkUdpActionUtil.doSimpleResponse(request, "REQUEST_ERROR", "系统未初始化", null);
			return;
		}
		String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();

		String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();

		// -----------------------------------------------------------------------------------------------
		// 检查数据域是否存在
		// -----------------------------------------------------------------------------------------------

		if (request.getDataLength() == 0 || request.getData() == null || request.getData().length == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少数据域", signKey);
			return;
		}

		// -----------------------------------------------------------------------------------------------
		// 检查签名是否正确
		// -----------------------------------------------------------------------------------------------

		String sign = request.getHeaderValue("sign");
		if (sign == null || sign.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少签名", signKey);
			return;
		}

		// -----------------------------------------------------------------------------------------------
		// 请求参数检查
		// -----------------------------------------------------------------------------------------------

		String srcHostNo = request.getHeaderValue("srcHostNo");
		if (srcHostNo == null || srcHostNo.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", signKey);
			return;
		}

		String destHostNo = request.getHeaderValue("destHostNo");
		if (destHostNo == null || destHostNo.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", signKey);
			return;
		}

		// The expected signature is computed from the received request with the local LAN key and
		// compared by exact string equality, so any mismatch in key or content rejects the request
		// before the host lookup.
		String checkSign = HMPNetDataSignTool.getSign(request, signKey);
		if (!sign.equals(checkSign)) {
			CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
			return;
		}

		CarparkHost requestHost = null;
		Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		// A missing host map is handled the same way as an unknown source host and is refused.
		if (hmap != null) {
			requestHost = hmap.get(srcHostNo);
		}
		if (requestHost == null) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "禁止访问,主机不存在,主机编号无效",
					signKey);
			return;
		}

		if (srcHostNo.equals(destHostNo)) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", signKey);
			return;
		}

		// Only requests addressed to this host are stored; no relaying to another host happens
		// here.
		if (!destHostNo.equals(localHostNo)) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "目标主机不是本机！", signKey);
			return;
		}

		// -----------------------------------------------------------------------------------------------
		// 请求参数检查2
		// -----------------------------------------------------------------------------------------------

		String path = request.getHeaderValue("path");
		if (path == null || path.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数path！", signKey);
			return;
		}

		if (request.getData() == null || request.getDataLength() == 0 || request.getData().length == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少图片数据！", signKey);
			return;
		}
		
		// -----------------------------------------------------------------------------------------------
		// 更新请求方客户端状态
		// -----------------------------------------------------------------------------------------------
		
		if(local_Host.getHost_use()==2 || local_Host.getHost_use()==3){
			CarparkUdpClientManager.getInstance().updateClient(srcHostNo, request);
		}

		// -----------------------------------------------------------------------------------------------
		// 执行上传图片逻辑
		// -----------------------------------------------------------------------------------------------
		KeyLockManager lockManager = ServiceUtil.getServiceContext().getKeyLockManager();
		// The lock is keyed by the relative path, so two uploads of the same path are written one
		// after another while different paths do not wait on each other.
		Object lock = lockManager.getLock("CarparkUploadPicAction." + path);
		try {
			synchronized (lock) {
				try {
					File file = new File(PathFinder.findLocalPicDir(), path);
					// 文件必须位于图片目录之内
					File baseDir = new File(PathFinder.findLocalPicDir(), ".");
					// Canonical paths resolve '..' segments and links, so a path such as ../x.jpg
					// lands outside the base directory, fails the prefix test and is refused; the
					// appended separator also keeps a sibling directory whose name merely starts
					// with the base name from passing.
					if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
						CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "非法参数path！", signKey);
						return;
					}
					File pf = file.getParentFile();
					// The result of mkdirs is not checked, so a failure to create the directory
					// shows up as an exception from FileOutputStream and becomes the save-error
					// reply.
					if (!pf.exists() || !pf.isDirectory()) {
						pf.mkdirs();
					}
					FileOutputStream out = new FileOutputStream(file);
					try {
						// Writes only the data segment given by offset and length, replacing any
						// existing file at that path.
						out.write(request.getData(), request.getDataOffset(), request.getDataLength());
					} finally {
						out.close();
					}
				} catch (Exception ex) {
					ServiceLog.getLog().warn("保存文件异常：" + ex.getMessage());
					CarparkUdpActionUtil.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "保存图片失败！",
							signKey);
					return;
				}
			}
		} finally {
			// Runs on every exit from the block, including the early returns inside it, so each
			// obtained lock is handed back once.
			lockManager.releaseLock(lock);
		}

		// -----------------------------------------------------------------------------------------------
		// 响应请求
		// -----------------------------------------------------------------------------------------------

		CarparkUdpActionUtil.doSimpleResponse(request, "SUCCESS", "SUCCESS", signKey);
		
	}

}
