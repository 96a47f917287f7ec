/*
 * Serves the carpark settings pages: the carpark's own record, its tree of parking areas and its
 * link to a cloud service. The page handler loads the carpark and its area list into request
 * attributes and adds totals, cloud state or one selected area, depending on the op parameter. The
 * two cloud handlers wrap licence and hardware details in a CloudDataProtocol message, post it
 * over HTTP and check the reply's cmd, id and name before acting on its responseCode. Binding
 * stores the sign key encrypted with the KEY_NAME_COMMOM key, both in the database and on the
 * carpark object held by the service context, which later guards read. Adding and deleting areas
 * write several tables in one SqlSession that is committed or rolled back as a whole, and each
 * saved change also writes an operation log entry.
 */
package com.brasavo.carpark.web.action.manage;

import com.google.gson.Gson;
import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.cloud.CloudDataProtocol;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkSpaceType;
import com.brasavo.carpark.dto.CarparkSpaceTypeQuantity;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * Holds no fields, so each request works only from its parameters and the shared service context;
 * the database lookups written here filter on project_id from that context alongside a carpark id.
 */
@Action("/manage")
public class CarparkAreaSettingAction {

	/**
	 * Fills request attributes for the area settings view and renders it unless the ajax parameter
	 * is present. With op "1" it adds the total space count and cloud state; with op "2" it adds
	 * the area named by areaNo and, for a nested area, its parent.
	 */
	@Permission(value = "系统设置-基础设置-车场/区域设置(查询)")
	@LeftMenu(name = "车场/区域设置", parent_name = "基础设置", order = 111)
	@Path("/showCarparkArea.action")
	public void showCarparkArea(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		// Carpark lookup needs both id and project to match, so carpark can be null; only the op
		// "1" branch reads it, and it checks for null first.
		Carpark carpark = commonDaoService.selectOne(new SearchParam().addEQ("id", carparkId).addEQ("project_id", project_id), Carpark.class);
		request.setAttribute("carpark", carpark);
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		List<CarparkArea> areaList = basicSettingService.getCarparkAreaList(carparkId, project_id, commonDaoService);
		request.setAttribute("areaList", areaList);
		// The first entry of the returned list supplies firestRootAreaNo; an empty or null list
		// leaves the attribute unset.
		if(areaList != null && !areaList.isEmpty()) {
			request.setAttribute("firestRootAreaNo", areaList.get(0).getArea_no());
		}
		// A missing op behaves as "1"; any value other than "1" or "2" sets only the common
		// attributes.
		String op = request.getParameter("op");
		if(op == null) {
			op = "1";
		}
		request.setAttribute("op", op);
		if(op.equals("1")) {
			int parkSpaceCount = 0;
			for(CarparkArea area : areaList) {
				// Null and non-positive counts add nothing, so areas holding 100, null and -5 give
				// a parkSpaceCount of 100.
				if(area.getSpace_quantities() != null && area.getSpace_quantities() > 0) {
					parkSpaceCount += area.getSpace_quantities();
				}
			}
			request.setAttribute("parkSpaceCount", parkSpaceCount);
			boolean connected = ServiceUtil.getServiceContext().isConnectedCloud();
			// checkedCloudConnectPath is set only when the cloud is not connected, both the stored
			// cloud id and sign key are non-empty, and the local config's host_use is not 1;
			// otherwise it stays absent.
			if(!connected) {
				if(carpark != null && carpark.getCloud_carpark_id() != null && carpark.getCloud_carpark_id().length() > 0
						&& carpark.getCloud_carpark_sign_key() != null && carpark.getCloud_carpark_sign_key().length() > 0 &&
						ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() != 1) {
					request.setAttribute("checkedCloudConnectPath", "1");
				}
			}
			request.setAttribute("connectedCloud", connected);
		}else if(op.equals("2")) {
			// A null or unknown areaNo matches no entry, so carparkArea stays null and neither
			// carparkArea nor pArea is set.
			String areaNo = request.getParameter("areaNo");
			CarparkArea carparkArea = null;
			for(CarparkArea area : areaList) {
				if(area.getArea_no().equals(areaNo)) {
					carparkArea = area;
					break;
				}
			}
			if(carparkArea != null) {
				request.setAttribute("carparkArea", carparkArea);
				// The parent is searched for only for areas above level 1 that carry a non-empty
				// parent_area_no; a parent missing from the list leaves pArea unset.
				if(carparkArea.getParent_area_no() != null && carparkArea.getParent_area_no().length() > 0 && carparkArea.getArea_level() > 1) {
					CarparkArea pArea = null;
					for(CarparkArea area : areaList) {
						if(area.getArea_no().equals(carparkArea.getParent_area_no())) {
							pArea = area;
							break;
						}
					}
					if(pArea != null) {
						request.setAttribute("pArea", pArea);
					}
				}
			}
		}
		// Any value, even an empty one, counts as ajax; the mere presence of the parameter
		// suppresses page rendering.
		boolean isAjax = request.getParameter("ajax") != null;
		if(!isAjax) {
			WebUtil.showMainContentWithHead("车场/区域设置", "carparkArea", request, response);
		}
	}
	/**
	 * Replies with plain text "1" when the service context reports a live cloud connection and "0"
	 * otherwise.
	 */
	@Path("/checkCloudConnection.action")
	public void checkCloudConnection(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String text = "0";
		boolean connected = ServiceUtil.getServiceContext().isConnectedCloud();
		if(connected) {
			text = "1";
		}
		WebUtil.printFinshText(response, text);
	}
	/**
	 * Besides the write permission, the caller must hold the permission for updateCarpark.action.
	 * The handler validates the entered cloud id, key and t, sends a bindParkId command to the
	 * cloud, and on responseCode "0" saves the id, the encrypted key and bind_cloud 1.
	 */
	@WritePermission
	@Path("/bindCloudCarparkId.action")
	public void bindCloudCarparkId(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!WebUtil.hasPermission(request, "/manage/updateCarpark.action")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// Integer.valueOf throws for a null or non-numeric id, and that is reported as a missing
		// id.
		String id = request.getParameter("id");
		Integer carparkId = null;
		try {
			carparkId = Integer.valueOf(id);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "操作失败,缺少id!", response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Carpark carpark = commonDaoService.selectOne(new SearchParam().addEQ("id", carparkId).addEQ("project_id", project_id), Carpark.class);
		if(carpark == null) {
			WebUtil.printFinshJson(2, "操作失败，车场不存在!", response);
			return;
		}
		String cloud_carpark_id = request.getParameter("cloud_carpark_id");
		if(cloud_carpark_id == null || cloud_carpark_id.length() == 0) {
			WebUtil.printFinshJson(1, "请输入云停车场ID", response);
			return;
		}
		String cloud_carpark_sign_key = request.getParameter("cloud_carpark_sign_key");
		if(cloud_carpark_sign_key == null || cloud_carpark_sign_key.length() == 0) {
			WebUtil.printFinshJson(1, "请输入云API秘钥", response);
			return;
		}
		// t is not read here beyond this check; it is forwarded unchanged as the "t" form field of
		// the cloud request.
		String t = request.getParameter("t");
		if(t == null || t.length() == 0) {
			WebUtil.printFinshJson(1, "非法请求", response);
			return;
		}
		// The guard reads the carpark held by the service context, not the row just loaded. It
		// refuses only when bind_cloud is 1 and a different non-empty id is stored, so rebinding
		// the same id is allowed.
		if(ServiceUtil.getServiceContext().getCarpark().getBind_cloud() != null && 
				ServiceUtil.getServiceContext().getCarpark().getBind_cloud() == 1 && 
				ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id() != null && 
				ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id().length() > 0 && 
				!ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id().equals(cloud_carpark_id)) {
			WebUtil.printFinshJson(1, "已绑定云端ID: " + ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id() + ", 不可绑定其他ID!", response);
			return;
		}
		
		// The plain key must be exactly 32 characters; only after a successful bind is it
		// encrypted for storage.
		if(cloud_carpark_sign_key.length() != 32) {
			WebUtil.printFinshJson(1, "云API秘钥错误，需要重新设置", response);
			return;
		}
		AuthInfo authInfo = ServiceUtil.getServiceContext().getAuthInfo();
		// Null hardware values are sent as empty strings so that every key is present;
		// LinkedHashMap keeps the fields in insertion order.
		HardWareInfo hardWarInfo = HardWareUtils.getHardWareInfo();
		Map<String, String> hostInfoMap = new LinkedHashMap<String, String>();
		hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn() == null ? "" : hardWarInfo.getMotherboardSn());
		hostInfoMap.put("hardDiskSn", hardWarInfo.getHardDiskSn() == null ? "" : hardWarInfo.getHardDiskSn());
		hostInfoMap.put("mac", hardWarInfo.getMac() == null ? "" : hardWarInfo.getMac());
		hostInfoMap.put("cpuSn", hardWarInfo.getCpuSn() == null ? "" : hardWarInfo.getCpuSn());
		hostInfoMap.put("osName", System.getProperty("os.name"));
		Map<String, Object> requestMap = new LinkedHashMap<String, Object>();
		// Installs whose AuthInfo is not official send the literal "trial" in place of a serial
		// number.
		requestMap.put("sn", authInfo.isOfficial() ? authInfo.getSn() : "trial");
		requestMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHost().getHost_no());
		requestMap.put("authMode", String.valueOf(authInfo.getAuthMode()));
		requestMap.put("hostInfo", hostInfoMap);
		// The id and name are kept in locals because the reply must echo both, and it is checked
		// against them below.
		String id1 = cloud_carpark_id;
		String name = "carpark";
		CloudDataProtocol requestProtocol = new CloudDataProtocol();
		requestProtocol.setId(id1);
		requestProtocol.setName(name);
		requestProtocol.setCmd("bindParkId");
		// msgId is the command name plus a sequence value from the service context, for example
		// "bindParkId-" followed by that number.
		requestProtocol.setMsgId(new StringBuilder("bindParkId-").append(ServiceUtil.getServiceContext().createLongSeq()).toString());
		requestProtocol.setData(requestMap);
		requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		// The message is serialized with the plain entered key and the cloud context's transfer
		// crypto; the reply is parsed below with the same pair.
		String connparam = requestProtocol.toSendString(cloud_carpark_sign_key, ServiceUtil.getServiceContext().getCloudContext().getCloudConnTransferCrypto());
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("p", connparam);
		postMap.put("t", t);
		String domian = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getObtainConnectDomain();
		String url = new StringBuilder("http://").append(domian).append("/core/common/carpark/bindCloudCarparkId.do").toString();
		String reulst;
		// Any exception from the HTTP call, not only a network failure, is reported as the cloud
		// server being unreachable.
		try {
			reulst = HttpUtil.doRequest(url, null, postMap);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "无法连接云端服务器，请检查互联网是否可用!", response);
			return;
		}
		if(reulst != null && reulst.length() != 0) {
			// A body starting with "ERROR:" is plain text from the cloud and is passed to the
			// client verbatim as the message.
			if(reulst.startsWith("ERROR:")) {
				WebUtil.printFinshJson(1, reulst, response);
				return;
			}
			CloudDataProtocol responseProtocol;
			try {
				responseProtocol = CloudDataProtocol.parse(reulst, cloud_carpark_sign_key, ServiceUtil.getServiceContext().getCloudContext().getCloudConnTransferCrypto(), null);
			}catch(Exception ex) {
				WebUtil.printFinshJson(1, "云端服务器返回了不可识别的数据", response);
				return;
			}
			// The reply's cmd must be the request cmd followed by the cloud context's response end
			// flag; anything else is rejected before its data is used.
			if(!new StringBuilder("bindParkId").append(ServiceUtil.getServiceContext().getCloudContext().getResponseEndFlag()).toString().equals(responseProtocol.getCmd())) {
				WebUtil.printFinshJson(1, "云端服务器响应命令错误!", response);
				return;
			}
			if(!id1.equals(responseProtocol.getId())) {
				WebUtil.printFinshJson(1, "云端服务器响应id错误", response);
				return;
			}
			if(!name.equals(responseProtocol.getName())) {
				WebUtil.printFinshJson(1, "云端服务器响应name错误", response);
				return;
			}
			if(responseProtocol.getData() == null) {
				WebUtil.printFinshJson(1, "云端服务器响应结果为空", response);
				return;
			}
			// responseCode is read as a String from the reply data map; a null or empty code is
			// rejected.
			Map<?,?> connectMap = (Map<?,?>) responseProtocol.getData();
			String responseCode = (String) connectMap.get("responseCode");
			if(responseCode == null || responseCode.length() == 0) {
				WebUtil.printFinshJson(1, "云端服务器响应缺少结果参数", response);
				return;
			}
			if("0".equals(responseCode)) {
				// The key is encrypted before it is stored; checkCarparkCloudConfig treats a
				// stored value whose length is not 32 as this encrypted form and decrypts it.
				Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				String cloud_carpark_sign_key1 = CryptoUtil.encrypt(cloud_carpark_sign_key, "UTF-8", key, key.getAlgorithm());
				boolean needUpdate = false;
				// carpark0 carries only the columns that differ from the loaded row, plus id and
				// last_updated_time when anything is written.
				Carpark carpark0 = new Carpark();
				if(!cloud_carpark_id.equals(carpark.getCloud_carpark_id())) {
					carpark0.setCloud_carpark_id(cloud_carpark_id);
					needUpdate = true;
				}
				// Comparison is made in encrypted form against the stored value, so re-entering
				// the same key writes nothing.
				if(!cloud_carpark_sign_key1.equals(carpark.getCloud_carpark_sign_key())) {
					carpark0.setCloud_carpark_sign_key(cloud_carpark_sign_key1);
					needUpdate = true;
				}
				if(carpark.getBind_cloud() == null || carpark.getBind_cloud() != 1) {
					carpark0.setBind_cloud(1);
					needUpdate = true;
				}
				if(needUpdate) {
					carpark0.setId(carparkId);
					carpark0.setLast_updated_time(WebUtil.getNow());
					commonDaoService.updateByPrimeryKey(carpark0);
				}
				// The context carpark is updated even when no row changed, so the bound-id guards
				// here and in checkCarparkCloudConfig see the binding without reloading.
				ServiceUtil.getServiceContext().getCarpark().setCloud_carpark_sign_key(cloud_carpark_sign_key1);
				ServiceUtil.getServiceContext().getCarpark().setCloud_carpark_id(cloud_carpark_id);
				ServiceUtil.getServiceContext().getCarpark().setBind_cloud(1);
				WebUtil.insertCarparkOperationLog(null, request, Constants.LOG_OP_CAT_3, Constants.LOG_OP_TYPE_CAT_3_1, new StringBuilder("绑定云端id:").append(cloud_carpark_id).append("成功!").toString());
				WebUtil.printFinshJson(0, "已成功绑定", response);
			}else {
				// For a non-zero code the message joins the code and responseMsg; a missing
				// responseMsg is appended as the text "null".
				WebUtil.printFinshJson(1, new StringBuilder("错误：").append(responseCode).append(", ").append(connectMap.get("responseMsg")).toString(), response);
			}
		}else {
			WebUtil.printFinshJson(1, "云端服务器返回空数据!", response);
		}
	}
	
	/**
	 * Tests whether a cloud id and key work by sending a connect command to checkConnValid.do;
	 * nothing is saved. With op "1" the id and key come from the request, with any other op from
	 * the context carpark. The whole body is wrapped so unexpected exceptions become an
	 * internal-error reply.
	 */
	@WritePermission
	@Path("/checkCarparkCloudConfig.action")
	public void checkCarparkCloudConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Permission here is checked against the showCarparkArea.action path, not the update
			// path.
			if(!WebUtil.hasPermission(request, "/manage/showCarparkArea.action")) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String op = request.getParameter("op");
			if(op == null || op.length() == 0) {
				WebUtil.printFinshJson(1, "缺少参数", response);
				return;
			}
			String cloud_carpark_id;
			String cloud_carpark_sign_key;
			if("1".equals(op)) {
				cloud_carpark_id = request.getParameter("cloud_carpark_id");
				if(cloud_carpark_id == null || cloud_carpark_id.length() == 0) {
					WebUtil.printFinshJson(1, "请输入云停车场ID", response);
					return;
				}
				cloud_carpark_sign_key = request.getParameter("cloud_carpark_sign_key");
				if(cloud_carpark_sign_key == null || cloud_carpark_sign_key.length() == 0) {
					WebUtil.printFinshJson(1, "请输入云API秘钥", response);
					return;
				}
				// Entered values get the same bound-id guard as binding: a different id cannot be
				// checked once another id is bound.
				if(ServiceUtil.getServiceContext().getCarpark().getBind_cloud() != null && 
						ServiceUtil.getServiceContext().getCarpark().getBind_cloud() == 1 && 
						ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id() != null && 
						ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id().length() > 0 && 
						!ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id().equals(cloud_carpark_id)) {
					WebUtil.printFinshJson(1, "已绑定云端ID: " + ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id() + ", 不可查询其它ID!", response);
					return;
				}
			}else {
				// Stored values are used as-is for the id; the stored key is decrypted with the
				// KEY_NAME_COMMOM key unless it is already 32 characters, and a failed decrypt is
				// reported as a key error.
				cloud_carpark_id = ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id();
				cloud_carpark_sign_key = ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_sign_key();
				if(cloud_carpark_id == null || cloud_carpark_id.length() == 0) {
					WebUtil.printFinshJson(1, "车场云ID未配置", response);
					return;
				}
				if(cloud_carpark_sign_key == null || cloud_carpark_sign_key.length() == 0) {
					WebUtil.printFinshJson(1, "云API秘钥未配置", response);
					return;
				}
				if(cloud_carpark_sign_key.length() != 32){
					try {
						Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
						cloud_carpark_sign_key = CryptoUtil.decrypt(cloud_carpark_sign_key, "UTF-8", key, key.getAlgorithm());
					}catch(Exception ex) {
						WebUtil.printFinshJson(1, "云API秘钥错误，需要重新设置", response);
						return;
					}
				}
			}
			// Covers both branches: the entered key, or the stored key after decryption, must be
			// exactly 32 characters.
			if(cloud_carpark_sign_key.length() != 32) {
				WebUtil.printFinshJson(1, "云API秘钥错误，需要重新设置", response);
				return;
			}
			AuthInfo authInfo = ServiceUtil.getServiceContext().getAuthInfo();
			HardWareInfo hardWarInfo = HardWareUtils.getHardWareInfo();
			Map<String, String> hostInfoMap = new LinkedHashMap<String, String>();
			hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn() == null ? "" : hardWarInfo.getMotherboardSn());
			hostInfoMap.put("hardDiskSn", hardWarInfo.getHardDiskSn() == null ? "" : hardWarInfo.getHardDiskSn());
			hostInfoMap.put("mac", hardWarInfo.getMac() == null ? "" : hardWarInfo.getMac());
			hostInfoMap.put("cpuSn", hardWarInfo.getCpuSn() == null ? "" : hardWarInfo.getCpuSn());
			hostInfoMap.put("osName", System.getProperty("os.name"));
			Map<String, Object> requestMap = new LinkedHashMap<String, Object>();
			requestMap.put("sn", authInfo.isOfficial() ? authInfo.getSn() : "trial");
			requestMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHost().getHost_no());
			requestMap.put("authMode", String.valueOf(authInfo.getAuthMode()));
			requestMap.put("hostInfo", hostInfoMap);
			String id = cloud_carpark_id;
			String name = "carpark";
			CloudDataProtocol requestProtocol = new CloudDataProtocol();
			requestProtocol.setId(id);
			requestProtocol.setName(name);
			requestProtocol.setCmd("connect");
			requestProtocol.setMsgId(new StringBuilder("connect-").append(ServiceUtil.getServiceContext().createLongSeq()).toString());
			requestProtocol.setData(requestMap);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			String connparam = requestProtocol.toSendString(cloud_carpark_sign_key, ServiceUtil.getServiceContext().getCloudContext().getCloudConnTransferCrypto());
			// Unlike binding, this request carries only the "p" field and no "t".
			Map<String, String> postMap = new HashMap<String, String>();
			postMap.put("p", connparam);
			String domian = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getObtainConnectDomain();
			String url = new StringBuilder("http://").append(domian).append("/core/common/carpark/checkConnValid.do").toString();
			String reulst;
			try {
				reulst = HttpUtil.doRequest(url, null, postMap);
			}catch(Exception ex) {
				WebUtil.printFinshJson(1, "无法连接云端服务器，请检查互联网是否可用!", response);
				return;
			}
			if(reulst != null && reulst.length() != 0) {
				if(reulst.startsWith("ERROR:")) {
					// The "ERROR:UNBOUND," prefix means the cloud reports the id as unbound. For
					// stored settings the client gets code 10000 asking for the key to be
					// re-entered; for entered values the remainder is decrypted and returned as
					// data with code 10000 and "needbind".
					if(reulst.startsWith("ERROR:UNBOUND,")) {
						if(!"1".equals(op)) {
							WebUtil.printFinshJson(10000, "云服务器已解绑，请点击修改设置，重新输入api秘钥进行绑定", response);
							return;
						}
						try {
							// The text after the prefix is trimmed before decryption, so
							// "ERROR:UNBOUND, abc" yields "abc".
							String encrypted = reulst.substring("ERROR:UNBOUND,".length()).trim();
							String json = ServiceUtil.getServiceContext().getCloudContext().getCloudConnTransferCrypto().decrypt(encrypted);
							Gson gson = GsonBuilder.create();
							// The decrypted text is parsed as a JSON object into a HashMap; a
							// decrypt or parse failure is reported as bad bind data.
							Map<?,?> data = (Map<?, ?>) gson.fromJson(json, HashMap.class);
							WebUtil.printFinshJson(10000, "needbind", data, response);
							return;
						}catch(Exception ex) {
							WebUtil.printFinshJson(1, "云端服务器返回绑定数据异常!", response);
							return;
						}
					}else {
						WebUtil.printFinshJson(1, reulst, response);
						return;
					}
				}
				CloudDataProtocol responseProtocol;
				try {
					responseProtocol = CloudDataProtocol.parse(reulst, cloud_carpark_sign_key, ServiceUtil.getServiceContext().getCloudContext().getCloudConnTransferCrypto(), null);
				}catch(Exception ex) {
					WebUtil.printFinshJson(1, "云端服务器返回了不可识别的数据", response);
					return;
				}
				// Same reply checks as binding, here expecting "connect" followed by the response
				// end flag.
				if(!new StringBuilder("connect").append(ServiceUtil.getServiceContext().getCloudContext().getResponseEndFlag()).toString().equals(responseProtocol.getCmd())) {
					WebUtil.printFinshJson(1, "云端服务器响应命令错误!", response);
					return;
				}
				if(!id.equals(responseProtocol.getId())) {
					WebUtil.printFinshJson(1, "云端服务器响应id错误", response);
					return;
				}
				if(!name.equals(responseProtocol.getName())) {
					WebUtil.printFinshJson(1, "云端服务器响应name错误", response);
					return;
				}
				if(responseProtocol.getData() == null) {
					WebUtil.printFinshJson(1, "云端服务器响应结果为空", response);
					return;
				}
				Map<?,?> connectMap = (Map<?,?>) responseProtocol.getData();
				String responseCode = (String) connectMap.get("responseCode");
				if(responseCode == null || responseCode.length() == 0) {
					WebUtil.printFinshJson(1, "云端服务器响应缺少结果参数", response);
					return;
				}
				// Code "0" only confirms the id and key are usable; the caller still has to bind
				// or save them separately.
				if("0".equals(responseCode)) {
					WebUtil.printFinshJson(0, "配置云id与秘钥可用", response);
				}else {
					WebUtil.printFinshJson(1, new StringBuilder("错误：").append(responseCode).append(", ").append(connectMap.get("responseMsg")).toString(), response);
				}
			}else {
				WebUtil.printFinshJson(1, "云端服务器返回空数据!", response);
			}
		}catch(Exception ex) {
			// A JSON error is written only while nothing has been committed to the client, so a
			// reply already sent is not followed by a second one.
			if(!response.isCommitted()) {
				WebUtil.printFinshJson(1, "内部错误", response);
			}
		}
	}
	/**
	 * Renames the carpark and, when bind_cloud equals Constants.YES_STR, sets its cloud id,
	 * encrypted key and bind flag. Only changed columns are written, and the context carpark's
	 * cloud fields follow the database.
	 */
	@WritePermission
	@Permission(value = "系统设置-基础设置-车场/区域设置-修改车场配置")
	@Path("/updateCarpark.action")
	public void updateCarpark(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		Integer carparkId = null;
		try {
			carparkId = Integer.valueOf(id);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "操作失败,缺少id!", response);
			return;
		}
		String carpark_name = request.getParameter("carpark_name");
		// The name is trimmed before the checks; the 64-byte UTF-8 limit means 21 three-byte CJK
		// characters (63 bytes) pass and 22 (66 bytes) fail.
		if(carpark_name == null || (carpark_name = carpark_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "操作失败，车场名称不能为空!", response);
			return;
		}
		if(carpark_name.getBytes("UTF-8").length > 64) {
			WebUtil.printFinshJson(1, "操作失败，车场名称太长!", response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Carpark carpark = commonDaoService.selectOne(new SearchParam().addEQ("id", carparkId).addEQ("project_id", project_id), Carpark.class);
		if(carpark == null) {
			WebUtil.printFinshJson(2, "操作失败，车场不存在!", response);
			return;
		}
		Carpark carpark0 = new Carpark();
		boolean needUpdate = false;
		StringBuilder op_des = new StringBuilder(128);
		if(!carpark_name.equals(carpark.getCarpark_name())) {
			carpark0.setCarpark_name(carpark_name);
			op_des.append("修改车场名称为: ").append(carpark_name);
			needUpdate = true;
		}
		String bind_cloud = request.getParameter("bind_cloud");
		// Any other bind_cloud value leaves the cloud columns untouched; this handler never clears
		// a binding.
		if(Constants.YES_STR.equals(bind_cloud)) {
			String cloud_carpark_id = request.getParameter("cloud_carpark_id");
			String cloud_carpark_sign_key = request.getParameter("cloud_carpark_sign_key");
			if(cloud_carpark_id == null || cloud_carpark_id.length() == 0) {
				WebUtil.printFinshJson(2, "操作失败，缺少云停车场ID", response);
				return;
			}
			if(cloud_carpark_sign_key == null || cloud_carpark_sign_key.length() == 0) {
				WebUtil.printFinshJson(2, "操作失败，缺少云API秘钥", response);
				return;
			}
			if(cloud_carpark_sign_key.length() != 32) {
				WebUtil.printFinshJson(2, "操作失败，云API秘钥错误", response);
				return;
			}
			// The key is encrypted before comparing, so an unchanged key leaves the stored value
			// as it is, matching bindCloudCarparkId.
			Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
			String cloud_carpark_sign_key1 = CryptoUtil.encrypt(cloud_carpark_sign_key, "UTF-8", key, key.getAlgorithm());
			// Unlike the binding handler, this guard reads the database row: a different id is
			// refused only when a non-empty id is stored and bind_cloud is 1.
			if(!cloud_carpark_id.equals(carpark.getCloud_carpark_id()) && carpark.getCloud_carpark_id() != null && carpark.getCloud_carpark_id().length() > 0
					 && carpark.getBind_cloud() != null && carpark.getBind_cloud() == 1) {
				WebUtil.printFinshJson(2, new StringBuilder("操作失败，已绑定云停车场ID:").append(carpark.getCloud_carpark_id()).append(", 不可再更改").toString(), response);
				return;
			}
			if(!cloud_carpark_id.equals(carpark.getCloud_carpark_id())) {
				carpark0.setCloud_carpark_id(cloud_carpark_id);
				needUpdate = true;
			}
			if(!cloud_carpark_sign_key1.equals(carpark.getCloud_carpark_sign_key())) {
				carpark0.setCloud_carpark_sign_key(cloud_carpark_sign_key1);
				needUpdate = true;
			}
			if(carpark.getBind_cloud() == null || carpark.getBind_cloud() != 1) {
				carpark0.setBind_cloud(1);
				needUpdate = true;
			}
		}
		if(needUpdate) {
			carpark0.setId(carparkId);
			carpark0.setLast_updated_time(WebUtil.getNow());
			commonDaoService.updateByPrimeryKey(carpark0);
			// Only the cloud fields that were changed are copied to the context carpark; a rename
			// alone does not touch it.
			if(carpark0.getCloud_carpark_sign_key() != null && carpark0.getCloud_carpark_sign_key().length() > 0) {
				ServiceUtil.getServiceContext().getCarpark().setCloud_carpark_sign_key(carpark0.getCloud_carpark_sign_key());
			}
			if(carpark0.getCloud_carpark_id() != null && carpark0.getCloud_carpark_id().length() > 0) {
				ServiceUtil.getServiceContext().getCarpark().setCloud_carpark_id(carpark0.getCloud_carpark_id());
			}
			if(carpark0.getBind_cloud() != null) {
				ServiceUtil.getServiceContext().getCarpark().setBind_cloud(carpark0.getBind_cloud());
			}
			// op_des collects only the rename text, so a change to cloud fields alone is logged
			// with a generic description.
			if(op_des.length() == 0) {
				op_des.append("修改车场信息");
			}
			WebUtil.insertCarparkOperationLog(null, request, Constants.LOG_OP_CAT_3, Constants.LOG_OP_TYPE_CAT_3_1, op_des.toString());
		}
		// Success is reported even when nothing differed and nothing was written.
		WebUtil.printFinshJson(0, "操作成功!", response);
	}
	/**
	 * Edits the name and space count of one area of the current carpark. The new name must not be
	 * used by another area of the same carpark and project, and only changed columns are written.
	 */
	@WritePermission
	@Permission(value = "系统设置-基础设置-车场/区域设置-修改停车区域")
	@Path("/updateCarparkArea.action")
	public void updateCarparkArea(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String area_name = request.getParameter("area_name");
		String space_quantities = request.getParameter("space_quantities");
		String id = request.getParameter("id");
		Long areaId = null;
		try {
			areaId = Long.valueOf(id);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "缺少id!", response);
			return;
		}
		if(area_name == null || (area_name = area_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "场区名称不能为空!", response);
			return;
		}
		// The 45-byte UTF-8 limit allows 15 three-byte CJK characters (45 bytes) but not 16 (48
		// bytes).
		if(area_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "场区名称太长!", response);
			return;
		}
		if(space_quantities == null || (space_quantities = space_quantities.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "场区车位数不能为空!", response);
			return;
		}
		Integer space_quantities0;
		try {
			space_quantities0 = Integer.valueOf(space_quantities);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "场区车位数必须是正整数!", response);
			return;
		}
		// The accepted range is 0 to 1000000 inclusive, so zero passes; a non-numeric value fails
		// in Integer.valueOf above.
		if(space_quantities0 < 0) {
			WebUtil.printFinshJson(1, "场区车位数必须是正整数!", response);
			return;
		}
		if(space_quantities0 > 1000000) {
			WebUtil.printFinshJson(1, "场区车位数太大!", response);
			return;
		}
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The area is matched by id together with the context carpark and project, so an id
		// belonging to another carpark reads as not found.
		CarparkArea carparkArea = commonDaoService.selectOne(new SearchParam().addEQ("id", areaId).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), 
				CarparkArea.class);
		if(carparkArea == null) {
			WebUtil.printFinshJson(1, "场区不存在!", response);
			return;
		}
		// The area's own id is excluded, so saving under its current name passes the duplicate
		// check.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkArea.class))
				.addEQ("area_name", area_name).addNotEQ("id", areaId).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if(count > 0) {
			WebUtil.printFinshJson(1, new StringBuilder("场区名称[").append(area_name).append("]，已经存在!").toString(), response);
			return;
		}
		StringBuilder op_des = new StringBuilder(128);
		// The log line starts with the old name and marks areas above level 1 as nested, others as
		// outer.
		op_des.append("修改").append(carparkArea.getArea_level() > 1 ? "嵌套内场:" : "外场:").append(carparkArea.getArea_name()).append(";");
		CarparkArea carparkArea0 = new CarparkArea();
		boolean needUpdate = false;
		if(!area_name.equals(carparkArea.getArea_name())) {
			carparkArea0.setArea_name(area_name);
			needUpdate = true;
			op_des.append("将场区名:").append(carparkArea.getArea_name()).append("变更为:").append(area_name);
		}
		// A stored null count always counts as a change; intValue avoids comparing Integer objects
		// by identity.
		if(carparkArea.getSpace_quantities() == null || carparkArea.getSpace_quantities().intValue() != space_quantities0.intValue()) {
			carparkArea0.setSpace_quantities(space_quantities0);
			needUpdate = true;
			// The old and new counts are both logged, so a change from 100 to 120 records both
			// numbers.
			op_des.append(",将车位数量" ).append(carparkArea.getSpace_quantities()).append("变更为:").append(space_quantities0);
		}
		if(needUpdate) {
			carparkArea0.setId(areaId);
			carparkArea0.setLast_updated_time(WebUtil.getNow());
			commonDaoService.updateByPrimeryKey(carparkArea0);
			WebUtil.insertCarparkOperationLog(null, request, Constants.LOG_OP_CAT_3, Constants.LOG_OP_TYPE_CAT_3_3, op_des.toString());
		}
		WebUtil.printFinshJson(0, "操作成功!", response);
	}
	
	/**
	 * Deletes one area by its number, refusing while any area names it as parent or any
	 * channel-area row uses it. The area row, its space-type quantities, its strategies, its
	 * charge rules and the log entry are all written in one session.
	 */
	@WritePermission
	@Permission(value = "系统设置-基础设置-车场/区域设置-删除停车区域")
	@Path("/delCarparkArea.action")
	public void delCarparkArea(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The id must parse but is not used to find rows; the row deleted is the one found by
		// areaNo.
		String id = request.getParameter("id");
		Long areaId = null;
		try {
			areaId = Long.valueOf(id);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "缺少场区id!", response);
			return;
		}
		String areaNo = request.getParameter("areaNo");
		if(areaNo == null || (areaNo = areaNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "缺少场区编号!", response);
			return;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		long count = commonDaoService.selectCount(
				new SearchParam(commonDaoService.getTableName(CarparkArea.class)).addEQ("parent_area_no", areaNo)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if(count > 0) {
			WebUtil.printFinshJson(1, "无法删除该场区! 请先删除子场区", response);
			return;
		}
		count = commonDaoService.selectCount(
				new SearchParam(commonDaoService.getTableName(CarparkChannelArea.class)).addEQ("area_no", areaNo)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if(count > 0) {
			WebUtil.printFinshJson(1, "无法删除该场区! 请先删除其下的出入通道", response);
			return;
		}
		CarparkArea delArea = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkArea.class))
				.addEQ("area_no", areaNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), 
				CarparkArea.class);
		// A missing area is reported as success, so repeating a delete does not fail.
		if(delArea == null) {
			WebUtil.printFinshJson(0, "操作成功!", response);
			return;
		}
		// Every delete and the log insert share this session: a single commit at the end, a
		// rollback and rethrow on any exception, and close in every case.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkArea.class)).addEQ("id", delArea.getId()));
			SearchParam p = new SearchParam(commonDaoService.getTableName(CarparkSpaceTypeQuantity.class)).addEQ("area_no", areaNo)
					.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
			// Quantity rows are counted first and deleted only when present; strategy rows are
			// deleted without a count.
			long c = commonDaoService.selectCount(session, p);
			if(c > 0) {
				commonDaoService.delete(session, p);
			}
			commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkStrategy.class)).addEQ("area_no", areaNo)
					.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
			BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
			// The charge-rule removal is handed the area number, the scoping ids and the same
			// session.
			basicSettingService.deleteChargeRule(areaNo, null, null, carpark_id, project_id, commonDaoService, session);
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("删除").append(delArea.getArea_level() > 1 ? "嵌套内场:" : "外场:").append(delArea.getArea_name());
			WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_3, Constants.LOG_OP_TYPE_CAT_3_4, op_des.toString());
			session.commit();
		}catch(Exception ex) {
			session.rollback();
			throw ex;
		}finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "操作成功!", response);
	}
	/**
	 * Creates an outer area (type "1") or a nested area (type "2") under an existing parent, then
	 * gives it one zero quantity row for each space type of the carpark. The reply carries the new
	 * area_no on success.
	 */
	@WritePermission
	@Permission(value = "系统设置-基础设置-车场/区域设置-新增停车区域")
	@Path("/addCarparkArea.action")
	public void addCarparkArea(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String area_name = request.getParameter("area_name");
		String space_quantities = request.getParameter("space_quantities");
		// Unlike update and delete, the carpark id comes from the request rather than the service
		// context.
		String carparkId = request.getParameter("carparkId");
		Integer carpark_id = null;
		try {
			carpark_id = Integer.valueOf(carparkId);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "缺少停车场id!", response);
			return;
		}
		if(area_name == null || (area_name = area_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "场区名称不能为空!", response);
			return;
		}
		if(area_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "场区名称太长!", response);
			return;
		}
		if(space_quantities == null || (space_quantities = space_quantities.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "场区车位数不能为空!", response);
			return;
		}
		Integer space_quantities0;
		try {
			space_quantities0 = Integer.valueOf(space_quantities);
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, "场区车位数必须是正整数!", response);
			return;
		}
		if(space_quantities0 < 0) {
			WebUtil.printFinshJson(1, "场区车位数必须是正整数!", response);
			return;
		}
		if(space_quantities0 > 1000000) {
			WebUtil.printFinshJson(1, "场区车位数太大!", response);
			return;
		}
		String areaType = request.getParameter("areaType");
		if(areaType == null || areaType.length() == 0) {
			WebUtil.printFinshJson(1, "请选择场区类型!", response);
			return;
		}
		if(!(areaType.equals("1") || areaType.equals("2"))) {
			WebUtil.printFinshJson(1, "无效场区类型!", response);
			return;
		}
		int areaLevel;
		String parent_area_no = request.getParameter("parent_area_no");
		if(areaType.equals("2")) {
			if(parent_area_no == null || (parent_area_no = parent_area_no.trim()).length() == 0) {
				WebUtil.printFinshJson(1, "请选则父场区!", response);
				return;
			}
			// parent_area_no is sent as "<area_no>,<area_level>"
			int x = parent_area_no.lastIndexOf(',');
			// A value without a comma cannot carry a level and is rejected.
			if(x == -1) {
				WebUtil.printFinshJson(1, "无效父场区编号!", response);
				return;
			}
			int plevel;
			try {
				// lastIndexOf keeps commas inside the number: "C105,2" gives plevel 2, areaLevel 3
				// and parent number "C105".
				plevel = Integer.parseInt(parent_area_no.substring(x + 1));
			}catch(Exception ex) {
				WebUtil.printFinshJson(1, "无效父场区编号!", response);
				return;
			}
			// Levels start at 1, so zero or negative parent levels are rejected.
			if(plevel <= 0) {
				WebUtil.printFinshJson(1, "无效父场区编号!", response);
				return;
			}
			areaLevel = plevel + 1;
			parent_area_no = parent_area_no.substring(0, x);
		}else {
			parent_area_no = "";
			areaLevel = 1;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		if(areaType.equals("2")) {
			CarparkArea parentArea = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkArea.class))
					.addEQ("area_no", parent_area_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), 
					CarparkArea.class);
			// The level the client sent must match the parent's stored level; otherwise the parent
			// number is treated as invalid.
			if(parentArea == null || parentArea.getArea_level() != areaLevel - 1) {
				WebUtil.printFinshJson(1, "无效父场区编号!", response);
				return;
			}
			areaLevel = parentArea.getArea_level() + 1;
		}
		// Names must be unique across every level of the same carpark and project.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkArea.class))
				.addEQ("area_name", area_name).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		if(count > 0) {
			WebUtil.printFinshJson(1, new StringBuilder("场区名称[").append(area_name).append("]，已经存在!").toString(), response);
			return;
		}
		Date now = WebUtil.getNow();
		CarparkArea newArea = new CarparkArea();
		// The id comes from ck_common_seq, and area_no is "C" plus that id, so id 105 gives
		// "C105".
		newArea.setId(commonDaoService.getSequece("ck_common_seq"));
		newArea.setArea_level(areaLevel);
		newArea.setArea_name(area_name);
		newArea.setArea_no(new StringBuilder("C").append(newArea.getId()).toString());
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		// area_number is obtained from BasicSettingService for this carpark and project before the
		// insert.
		newArea.setArea_number(basicSettingService.getAreaNumber(carpark_id, project_id, commonDaoService));
		newArea.setCarpark_id(carpark_id);
		newArea.setCreated_time(now);
		newArea.setLast_updated_time(now);
		newArea.setParent_area_no(parent_area_no);
		newArea.setProject_id(project_id);
		newArea.setSpace_quantities(space_quantities0);
		// The area insert, its quantity rows and the log entry commit together; an exception rolls
		// all of them back and is rethrown.
		SqlSession session = commonDaoService.openSqlSession();
		int insertcount;
		try {
			insertcount = commonDaoService.insert(session, newArea);
			// Only space_type_no is selected; each space type gets a quantity row of 0 for the new
			// area, each with its own ck_common_seq id.
			List<CarparkSpaceType> spaceTypelist = commonDaoService.selectList(
					new SearchParam().setQueryFields(new String[] {"space_type_no"}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), 
					CarparkSpaceType.class, null);
			if(spaceTypelist != null && !spaceTypelist.isEmpty()) {
				for(CarparkSpaceType t : spaceTypelist) {
					CarparkSpaceTypeQuantity q = new CarparkSpaceTypeQuantity();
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
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("新增").append(newArea.getArea_level() > 1 ? "嵌套内场:" : "外场:").append(newArea.getArea_name());
			WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_3, Constants.LOG_OP_TYPE_CAT_3_2, op_des.toString());
			session.commit();
		}catch(Exception ex) {
			session.rollback();
			throw ex;
		}finally {
			session.close();
		}
		// An insert count of zero is reported as a save failure with code 2; otherwise the new
		// area_no is returned as the message.
		if(insertcount > 0) {
			WebUtil.printFinshJson(0, newArea.getArea_no(), response);
		}else {
			WebUtil.printFinshJson(2, "数据保存失败!", response);
		}
	}
	
}
