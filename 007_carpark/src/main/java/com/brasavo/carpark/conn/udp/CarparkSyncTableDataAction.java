/*
 * Serves a signed UDP request through which a client host downloads table data from this carpark
 * server, either as a full copy of one table or as the sync-log entries after a log id it already
 * holds. service checks the signature, both hosts' roles, the routing headers and op, then hands
 * off to syncAllData or syncLogData. Both paths send pages of up to 100 rows, and each page with
 * more to come registers a receive callback. When the client acknowledges with SUCCESS and the
 * same tableName, reqId and a valid sign, that callback calls the same paging method again with
 * the last id sent. A full copy ends in doSyncAllDataFinish, which sends the newest sync-log entry
 * as a checkpoint, so the client can later continue through the log path.
 */
package com.brasavo.carpark.conn.udp;

import com.google.gson.Gson;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.sync.DelOp;
import com.brasavo.framework.db.sync.SyncTableLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-request fields; all state for one sync session travels in the final parameters that
 * the paging methods pass on and that their anonymous callbacks capture.
 */
public class CarparkSyncTableDataAction implements ServiceAction {
	public static final String ActionName = "/CarparkSyncTableDataAction";
	public static final String OP_SYNCALLDATA = "syncAllData";//针对同步表进行业务数据的同步
	public static final String OP_SYNCLOGDATA = "syncLogData";//针对同步表进行日志的同步
	
	/**
	 * Physical table name for which setSyncAllDataSearchParam narrows a full sync.
	 */
	private static final String ck_carpark_escape_order = "ck_carpark_escape_order";
	
	@Override
	public void service(Receiver request) throws Exception {
		// Until the local host is known the LAN sign key is not read either, so this error reply
		// goes out with a null key.
		CarparkHost local_Host = ServiceUtil.getServiceContext().getLocalHost();
		if (local_Host == null) {
			CarparkUdpActionUtil.doSimpleResponse(request, "REQUEST_ERROR", "系统未初始化",null);
			return;
		}
		String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
		String signKey = ServiceUtil.getServiceContext().getCarpark()
				.getLan_sign_key();
		String sign = request.getHeaderValue("sign");
		if (sign == null || sign.length() == 0) {

			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：sign",signKey);
			return;
		}
		// The signature is checked before any routing or role rule, and every reply after this
		// point is signed with the same carpark LAN key.
		String checkSign = HMPNetDataSignTool.getSign(request, signKey);
		if (!sign.equals(checkSign)) {
			CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误",signKey);
			return;
		}
		// 必须是停车场服务器才能访问此接口
		if (local_Host.getHost_use() != 2&&local_Host.getHost_use()!= 3) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "本机不是停车场服务器，拒绝访问此接口",signKey);
			return;
		}
		
		String srcHostNo = request.getHeaderValue("srcHostNo");
		if (srcHostNo == null || srcHostNo.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo",signKey);
			return;
		}
		
		String destHostNo = request.getHeaderValue("destHostNo");
		if (destHostNo == null || destHostNo.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo",signKey);
			return;
		}
		// The request must be addressed to this host's own number, or it is answered with
		// ROUTE_ERROR.
		if(!destHostNo.equals(localHostNo)){
			CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号错误",signKey);
			return;
		}
		
		//检测客户端主机
		CarparkHost clientHost = null;
		// A null hosts map is treated the same as a source number that is not in the map, and both
		// are refused.
		Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		if(null!=hmap){
			clientHost = hmap.get(srcHostNo);
		}
		
		if(clientHost==null){
			CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "主机不存在,主机编号无效",signKey);
			return;
		}
		
		//只有客户端才能使用此接口
		if(clientHost.getHost_use()!=1){
			CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "必须是客户端主机才能访问此接口",signKey);
			return;
		}
		
		
		// A request whose source and destination numbers are equal is rejected here.
		if(srcHostNo.equals(destHostNo)){
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同",signKey);
			return;
		}
		
		String op = request.getHeaderValue("op");
		if (op == null || op.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：op",signKey);
			return;
		}
		
		// The client's latest request is recorded before dispatch, and each acknowledged page
		// records it again.
		CarparkUdpClientManager.getInstance().updateClient(srcHostNo, request);
		
		if (OP_SYNCALLDATA.equals(op)) {
			syncAllData(request, srcHostNo, signKey);
		} else if (OP_SYNCLOGDATA.equals(op)) {
			syncLogData(request, srcHostNo, signKey);
		} else {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "参数：op值："+op+"，错误",signKey);
			return;
		}
	}
	
	/**
	 * 对同步表进行全量同步
	 * @param request
	 * @param srcHostNo
	 * @param signKey 
	 */
	private void syncAllData(Receiver request,String srcHostNo,String signKey){
		// tableName picks the table to copy, and reqId tags every page so that the client's
		// acknowledgements can be matched to this session.
		String tableName = request.getHeaderValue("tableName");
		if (tableName == null || tableName.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少表名称",signKey);
			return;
		}
		
		String reqId = request.getHeaderValue("reqId");
		if (reqId == null || reqId.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数reqId",signKey);
			return;
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The start time is cut to whole seconds. doSyncAllDataFinish uses it as the upper bound
		// when it looks for the newest log entry, and as op_time on any marker row it inserts.
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND, 0);
		Date opTime = cl.getTime();
		// Only the first primary-key column drives paging. An empty key array would throw here
		// before any reply is sent.
		String primeryKey = commonDaoService.getPrimaryKeyNames(tableName)[0];
		//开始同步业务数据
		int fetchSize = 100; 
		// The cursor starts at text "0", so the first page holds rows whose key is greater than 0.
		String idValue = "0";
		Gson gson = GsonBuilder.create();
		doSyncAllData0(request, primeryKey, idValue, fetchSize, commonDaoService, tableName, opTime, signKey,gson,reqId,srcHostNo);
	}
	
	/**
	 * 全量同步结束
	 * @param request
	 * @param commonDaoService
	 * @param tableName
	 * @param opTime
	 * @param signKey
	 * @param gson
	 * @param reqId 
	 */
	private void doSyncAllDataFinish(Receiver request,CommonDaoService commonDaoService,String tableName,Date opTime,
			Gson gson,String reqId,String signKey){
		// Finds the newest sync-log row for the table with op_time at or before the sync start,
		// fetching one row of page 1 by id DESC with no count query.
		String syncLogTableName = "ck_ddl_sync_log";
		Pagination pagination = new Pagination();
		pagination.setRecordsCount(1L);
		pagination.setPageSize(1);
		pagination.setNeedQueryCount(false);
		pagination.setGotoPage(1);
		SearchParam searchParam = new SearchParam(syncLogTableName)
				.addEQ("table_name", tableName)
				.addLTE("op_time", opTime)
				.setOrerbySql("id DESC");

		Map<String, Object> object = commonDaoService.selectOne(searchParam,
				pagination);
		
		SyncTableLog rdata = new SyncTableLog();
		List<String> syncDataList = null;
		try {
			// No log entry exists at or before the start time, so a marker row is written to give
			// the client a checkpoint to resume from.
			if (object == null) {
				String syncLogTableSeqName = "ck_ddl_sync_log_seq";
				// 同步表日志中没有数据，则创建数据
				CommonParam insertParam = new CommonParam(syncLogTableName);
				insertParam.addInsert("id",
						commonDaoService.getSequece(syncLogTableSeqName));
				insertParam.addInsert("table_name", tableName);
				// The marker carries pk_value 0 and op_type D, and it is stamped with the sync
				// start time.
				insertParam.addInsert("pk_value", 0L);
				insertParam.addInsert("op_type", "D");
				insertParam.addInsert("op_time", opTime);
				commonDaoService.insert(insertParam);

				// GTE on opTime includes the marker just inserted plus anything logged since, so
				// the list is expected to be non-empty when its last element is read below.
				searchParam = new SearchParam(syncLogTableName)
						.addEQ("table_name", tableName)
						.addGTE("op_time", opTime).setOrerbySql("id ASC");
				List<Map<String, Object>> logMapList = commonDaoService
						.selectList(searchParam, null);
				syncDataList = new ArrayList<>(logMapList.size());
				try{
					// Each log row is turned into a "data,hexlog" string by getSyncByLogData. One
					// failure aborts the finish step with a service error.
					for (Map<String, Object> logMap : logMapList) {
						String datax = getSyncByLogData(logMap,
								commonDaoService, gson);
						syncDataList.add(datax);
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn(
							"客户同步表：" + tableName + "数据异常,创建日志数据异常",ex);
					CarparkUdpActionUtil.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "内部错误，同步表"+tableName+"日志异常",signKey);
					return;
				}
				
				// The list is ordered by ascending id, so its last element is the newest entry and
				// becomes the checkpoint.
				rdata.setLatest_sync_log_id((Long) logMapList.get(
						logMapList.size() - 1).get("id"));
				rdata.setLatest_sync_log_time((Date) logMapList.get(
						logMapList.size() - 1).get("op_time"));
				rdata.setOp_type((String) logMapList.get(logMapList.size() - 1)
						.get("op_type"));
				rdata.setTable_name((String) logMapList.get(
						logMapList.size() - 1).get("table_name"));
			} else {
				// An existing entry becomes the checkpoint directly, and no data list is attached
				// to the reply.
				rdata.setLatest_sync_log_id((Long) object.get("id"));
				rdata.setLatest_sync_log_time((Date) object.get("op_time"));
				rdata.setOp_type((String) object.get("op_type"));
				rdata.setTable_name((String) object.get("table_name"));
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("同步数据服务器内部错误：",ex);
			CarparkUdpActionUtil.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "内部错误，同步表"+tableName+"异常",signKey);
			return;
		}
		
		try {
			ResponseSender sender = request.createResponse();
			sender.setHeader("respCode", "SUCCESS");
			sender.setHeader("tmills",String.valueOf(System.currentTimeMillis()));
			sender.setHeader("reqId",reqId);
			sender.setHeader("tableName",tableName);
			sender.setHeader("finish","true");
			sender.setHeader("bb", gson.toJson(rdata));
			// A body is attached only on the marker path, with dataV "ee" marking it as a list of
			// encoded log strings.
			if (syncDataList!=null&&!syncDataList.isEmpty()) {
				sender.setHeader("dataListSize", String.valueOf(syncDataList.size()));
				sender.setHeader("dataV","ee");
				byte[] sendData = gson.toJson(syncDataList).getBytes("UTF-8");
				sender.setSendData(sendData);
			}
			// The sign covers the headers and body set so far, so it must be set last, just before
			// sending.
			sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, signKey));
			// No receive callback is passed, because finish "true" ends the exchange and the
			// client sends no further acknowledgement.
			sender.doResponse(new SendCallback() {
				
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("响应客户端发送消息异常！" + ex.getMessage());
				}
				
				@Override
				public void onCompleted() {
				}
			},null);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("同步数据服务器响应异常：" + ex.getMessage());
		}
	}
	
	/**
	 * Called on each page's fresh SearchParam, so for the escape-order table every page holds only
	 * records whose order_state is 0.
	 */
	private void setSyncAllDataSearchParam(SearchParam sp){
		//停车离场单，只同步 order_state 为 0 的记录
		if(ck_carpark_escape_order.equals(sp.getPhysical_table_name())){
			sp.addEQ("order_state", 0);
		}
	}
	
	private void doSyncAllData0(final Receiver request,final String primeryKey,
			final String idValue,final int fetchSize,final CommonDaoService commonDaoService,final String tableName,final Date opTime,
			final String signKey,final Gson gson,final String reqId,final String srcHostNo){
		// Keyset paging. With fetchSize 100 and idValue "0" it selects up to 100 rows with key > 0
		// in ascending order; if the last key is 137, the next call uses "137". A short page does
		// not end the sync; only an empty page leads to doSyncAllDataFinish.
		Pagination pagination = new Pagination();
		pagination.setRecordsCount(fetchSize);
		pagination.setPageSize(fetchSize);
		pagination.setNeedQueryCount(false);
		pagination.setGotoPage(1);
		SearchParam searchParam = new SearchParam(tableName);
		searchParam.setWhereString(" AND " + primeryKey + " > " + idValue);
		searchParam.setOrder_by(primeryKey + " ASC");
		setSyncAllDataSearchParam(searchParam);
		List<Map<String, Object>> list = null;
		try{
			list = commonDaoService.selectList(searchParam, pagination);
		}catch(Exception ex){
			ServiceLog.getLog().warn("客户下载表："+tableName+"数据异常",ex);
			CarparkUdpActionUtil.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "内部错误，查询表"+tableName+"异常",signKey);
			return;
		}
		
		if (list == null || list.isEmpty()) {
			doSyncAllDataFinish(request, commonDaoService, tableName, opTime, gson,reqId,signKey);
			return;
		}
		// Read before sending and kept final so that the callback can hand it to the next page as
		// its cursor.
		final String lastIdValue = list.get(list.size()-1).get(primeryKey).toString();
		try {
			ResponseSender sender = request.createResponse();
			sender.setHeader("respCode", "SUCCESS");
			sender.setHeader("tmills",String.valueOf(System.currentTimeMillis()));
			sender.setHeader("dataListSize", String.valueOf(list.size()));
			sender.setHeader("reqId",reqId);
			sender.setHeader("tableName",tableName);
			sender.setHeader("finish","false");
			// dataV "cc" marks the body as raw row maps, as opposed to the "ee" list of encoded
			// log strings.
			sender.setHeader("dataV","cc");
			String dataListJson = gson.toJson(list);
			byte[] dataBytes = dataListJson.getBytes("UTF-8");
			sender.setSendData(dataBytes);
			sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, signKey));
			// The next page is sent only from doReceiver. If the client stays silent for 20
			// seconds, the timeout is logged and the session stops without a resend.
			sender.doResponse(new SendCallback() {
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("同步数据错误，发送客户端数据失败!" + ex.getMessage());
				}
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn("同步数据错误，客户端响应超时");
				}

				@Override
				public long getWaitTimeoutMills() {
					return 20 * 1000L;
				}

				@Override
				public void doReceiver(Receiver r, int id) throws Exception {
					// A reply with a missing respCode gets an error reply. Any code other than
					// SUCCESS ends the session with only a log line.
					String respCode = r
							.getHeaderValue("respCode");
					if (respCode == null
							|| respCode.length() == 0) {
						CarparkUdpActionUtil.doSimpleResponse(r, "PARAM_ERROR",
								"缺少响应码",signKey);
						return;
					}
					if (!"SUCCESS".equals(respCode)) {
						ServiceLog
								.getLog()
								.warn("客户端放弃连接请求继续同步数据操作："+respCode);
						return;
					}

					String tableName0 = r
							.getHeaderValue("tableName");
					if (tableName0 == null || tableName0.length() == 0) {
						CarparkUdpActionUtil.doSimpleResponse(r, "PARAM_ERROR", "缺少表名称",signKey);
						return;
					}
					String reqId0 = r.getHeaderValue("reqId");
					if (reqId0 == null || reqId0.length() == 0) {
						CarparkUdpActionUtil.doSimpleResponse(r, "PARAM_ERROR", "缺少参数reqId",signKey);
						return;
					}
					// 校验
					if (!tableName0.equals(tableName)) {
						CarparkUdpActionUtil.doSimpleResponse(r,"PARAM_ERROR", "表名称不一致!",signKey);
						return;
					}
					if (!reqId0.equals(reqId)) {
						CarparkUdpActionUtil.doSimpleResponse(r,"PARAM_ERROR", "业务ID不一致!",signKey);
						return;
					}
					String sign = r.getHeaderValue("sign");
					if (sign == null || sign.length() == 0) {
						CarparkUdpActionUtil.doSimpleResponse(r,"PARAM_ERROR", "缺少参数签名字段",signKey);
						return;
					}
					// The client's acknowledgement is verified with the same LAN key as the
					// original request.
					String checkSign = HMPNetDataSignTool.getSign(r, signKey);
					if (!sign.equals(checkSign)) {
						CarparkUdpActionUtil.doSimpleResponse(r,
								"SIGN_ERROR", "数据签名错误",signKey);
						return;
					}
					
					// A failure while recording the client is swallowed so that it cannot block
					// the next page.
					try{
						CarparkUdpClientManager.getInstance().updateClient(srcHostNo, r);
					}catch(Exception ex){
						
					}
					
					// The client's acknowledgement r becomes the request that the next page
					// answers, carrying every other session parameter over unchanged.
					doSyncAllData0(r, primeryKey,
							lastIdValue, fetchSize, commonDaoService,
							tableName, opTime, signKey, gson, reqId,srcHostNo);
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn("与客户端通信异常：" + ex.getMessage());
		}
	}
	
	/**
	 * 获取同步日志对应的业务数据内容
	 * @param logMap
	 * @param service
	 * @param gson
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String getSyncByLogData(Map<String, Object> logMap,
			CommonDaoService service, Gson gson)
			throws UnsupportedEncodingException {
		// Builds "dataJson,hex(logJson)". For example, log id 42 with op_type U and pk_value 7
		// whose row still exists yields the row as JSON, a comma, then the hex of the UTF-8 bytes
		// of a SyncTableLog JSON. The hex part never contains a comma, so the last comma separates
		// the two parts.
		boolean delete = false;
		String tableName = logMap.get("table_name").toString();
		String primeryKey = service.getPrimaryKeyNames(tableName)[0];
		String dataStr = null;
		String logStr = null;

		// A D entry skips the table lookup entirely and goes straight to the delete form.
		if ("D".equals(logMap.get("op_type"))) {
			delete = true;
		} else {
			SearchParam searchParam = new SearchParam(tableName);
			// The key value is inserted into the WHERE text as it stands, matched against the
			// table's first primary-key column.
			searchParam.setWhereString(" AND " + primeryKey + " = "
					+ logMap.get("pk_value").toString());
			Object data = service.selectOne(searchParam);
			// A row that no longer exists is sent as a delete, whatever type the log entry
			// recorded.
			if (data == null)
				delete = true;
			else {
				dataStr = gson.toJson(data);
				SyncTableLog vMap = new SyncTableLog();
				vMap.setLatest_sync_log_time((Date) logMap.get("op_time"));
				vMap.setLatest_sync_log_id((Long) logMap.get("id"));
				vMap.setOp_type((String) logMap.get("op_type"));
				vMap.setTable_name(tableName);
				logStr = gson.toJson(vMap);
			}
		}

		if (delete) {
			DelOp delOp = new DelOp();
			// A delete carries only the key value as text inside a DelOp.
			delOp.setPk_value(logMap.get("pk_value").toString());
			dataStr = gson.toJson(delOp);
			SyncTableLog vMap = new SyncTableLog();
			vMap.setLatest_sync_log_time((Date) logMap.get("op_time"));
			vMap.setLatest_sync_log_id((Long) logMap.get("id"));
			// The log part of a delete always says D, even when the log entry itself recorded
			// another type.
			vMap.setOp_type("D");
			vMap.setTable_name(tableName);
			logStr = gson.toJson(vMap);
		}
		
		return dataStr + "," + BytesTool.byteArrayToHexString(logStr.getBytes("UTF-8"));
	}

	/**
	 * 对同步表进行同步操作
	 * @param request
	 * @param srcHostNo
	 * @param signKey 
	 */
	private void syncLogData(Receiver request,String srcHostNo,String signKey) {
		// Incremental sync starts from the client's latest_sync_log_id, which must be an existing
		// log row for this same table.
		String tableName = request.getHeaderValue("tableName");
		if (tableName == null || tableName.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少表名称",signKey);
			return;
		}
		String latest_sync_log_id0 = request.getHeaderValue("latest_sync_log_id");
		if (latest_sync_log_id0 == null || latest_sync_log_id0.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少最后同步日志id",signKey);
			return;
		}
		
		Long latest_sync_log_id = null;
		try{
			// A value that does not parse as a Long is answered with PARAM_ERROR and echoed back
			// in the message.
			latest_sync_log_id = Long.valueOf(latest_sync_log_id0);
		}catch(Exception ex){
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "后同步日志id数据格式错误："+latest_sync_log_id0,signKey);
			return;
		}

		String reqId = request.getHeaderValue("reqId");
		if (reqId == null || reqId.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数reqId",signKey);
			return;
		}

		CommonDaoService commonDaoService = ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		String syncLogTableName = "ck_ddl_sync_log";
		SearchParam searchParam = new SearchParam(syncLogTableName).addEQ(
				"table_name", tableName).addEQ("id", latest_sync_log_id);

		Map<String, Object> dx = null;
		try{
			dx = commonDaoService.selectOne(searchParam);
		}catch(Exception ex){
			ServiceLog.getLog().warn("查询表："+syncLogTableName+"异常！",ex);
			CarparkUdpActionUtil.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "服务器内部错误，查询表异常",signKey);
			return;
		}
		
		// The client's id is unknown for this table, so the reply carries header syncTable "true"
		// and no data, and paging never starts.
		if (dx == null) {
			try {
				ResponseSender sender = CarparkUdpActionUtil
						.createBasicResponse(request, "SUCCESS", "SUCCESS");
				sender.setHeader("syncTable", "true");
				sender.setHeader("reqId", reqId);
				sender.setHeader("tableName", tableName);
				sender.setHeader("sign",HMPNetDataSignTool.getSign(sender, signKey));
				sender.doResponse(null, null);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("响应异常:" + ex.getMessage());
			}
			return;
		}
		
		//开始同步数据
		int fetchSize = 100; 
		// Paging starts strictly after the client's id, so the entry it already holds is not sent
		// again.
		long idValue = latest_sync_log_id;
		Gson gson = GsonBuilder.create();
		syncLogData0(request, syncLogTableName, idValue, fetchSize, commonDaoService, tableName, signKey, gson, reqId,srcHostNo);
	}
	
	private void syncLogData0(final Receiver request,final String syncLogTableName,
			final long idValue,final int fetchSize,final CommonDaoService commonDaoService,
			final String tableName,final String signKey,final Gson gson,final String reqId,final String srcHostNo){
		// Pages log rows with id greater than idValue in ascending id order. With 250 new entries
		// the pages hold 100, 100 and 50, and only the third is marked finish. With exactly 200, a
		// third call finds nothing and sends finish with dataListSize 0.
		Pagination pagination = new Pagination();
		pagination.setRecordsCount(fetchSize);
		pagination.setPageSize(fetchSize);
		pagination.setNeedQueryCount(false);
		pagination.setGotoPage(1);
		SearchParam searchParam = new SearchParam(syncLogTableName)
				.addEQ("table_name", tableName).addGT("id", idValue);
		searchParam.setOrder_by("id ASC");
		List<Map<String, Object>> loglist = null;
		try{
			loglist = commonDaoService.selectList(searchParam, pagination);
		}catch(Exception ex){
			ServiceLog.getLog().warn("客户同步表："+tableName+"数据异常,查询日志表异常",ex);
			CarparkUdpActionUtil.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "内部错误，查询表"+tableName+"日志异常",signKey);
			return;
		}
		
		// The empty-page reply carries no body and no receive callback, which closes the session.
		if (loglist == null || loglist.isEmpty()) {
			try {
				ResponseSender sender = CarparkUdpActionUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
				sender.setHeader("finish", "true");
				sender.setHeader("reqId", reqId);
				sender.setHeader("tableName", tableName);
				sender.setHeader("dataListSize", "0");
				sender.setHeader("sign",HMPNetDataSignTool.getSign(sender, signKey));
				sender.doResponse(null, null);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("响应异常:" + ex.getMessage());
			}
			return;
		}
		
		// The id is cast to Long, and the last id of the page becomes the cursor for the next
		// call.
		final long lastIdValue = (Long)loglist.get(loglist.size()-1).get("id");
		// A page shorter than fetchSize means the log has no more entries for now.
		final boolean finish = loglist.size() < fetchSize;
		List<String> syncDataList = new ArrayList<>(loglist.size());
		// Any entry that fails to encode aborts the whole page, so the client never receives part
		// of a page.
		try{
			for (Map<String, Object> logMap : loglist) {
				String datax = getSyncByLogData(logMap, commonDaoService, gson);
				syncDataList.add(datax);
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn("客户同步表："+tableName+"数据异常,创建日志数据异常",ex);
			CarparkUdpActionUtil.doSimpleResponse(request, "RESP_CODE_SERVICE_ERROR", "内部错误，同步表"+tableName+"日志异常",signKey);
			return;
		}
		
		try {
			ResponseSender sender = request.createResponse();
			sender.setHeader("respCode", "SUCCESS");
			sender.setHeader("tmills",String.valueOf(System.currentTimeMillis()));
			sender.setHeader("dataListSize",String.valueOf(syncDataList.size()));
			sender.setHeader("reqId",reqId);
			sender.setHeader("tableName",tableName);
			sender.setHeader("dataV","ee");
			sender.setHeader("finish",String.valueOf(finish));
			String dataListJson = gson.toJson(syncDataList);
			byte[] dataBytes = dataListJson.getBytes("UTF-8");
			sender.setSendData(dataBytes);
			sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, signKey));
			// Stays null on the last page, so no acknowledgement is awaited after finish "true".
			ReceiveCallback revCallback = null;
			if(!finish){
				revCallback = new ReceiveCallback() {
					@Override
					public void onWaitTimeout() throws Exception {
						ServiceLog.getLog().warn("同步数据错误，客户端响应超时");
					}
		
					@Override
					public long getWaitTimeoutMills() {
						return 20 * 1000L;
					}
		
					@Override
					public void doReceiver(Receiver r, int id) throws Exception {
						// The same acknowledgement rules as the full-copy path apply: respCode
						// SUCCESS, matching table and reqId, and a valid sign.
						String respCode = r
								.getHeaderValue("respCode");
						if (respCode == null
								|| respCode.length() == 0) {
							CarparkUdpActionUtil.doSimpleResponse(r, "PARAM_ERROR",
									"缺少响应码",signKey);
							return;
						}
						if (!"SUCCESS".equals(respCode)) {
							ServiceLog
									.getLog()
									.warn("客户端放弃连接请求继续同步数据操作："+respCode);
							return;
						}
		
						String tableName0 = r
								.getHeaderValue("tableName");
						if (tableName0 == null || tableName0.length() == 0) {
							CarparkUdpActionUtil.doSimpleResponse(r, "PARAM_ERROR", "缺少表名称",signKey);
							return;
						}
						String reqId0 = r.getHeaderValue("reqId");
						if (reqId0 == null || reqId0.length() == 0) {
							CarparkUdpActionUtil.doSimpleResponse(r, "PARAM_ERROR", "缺少参数reqId",signKey);
							return;
						}
						// 校验
						if (!tableName0.equals(tableName)) {
							CarparkUdpActionUtil.doSimpleResponse(r,"PARAM_ERROR", "表名称不一致!",signKey);
							return;
						}
						if (!reqId0.equals(reqId)) {
							CarparkUdpActionUtil.doSimpleResponse(r,"PARAM_ERROR", "业务ID不一致!",signKey);
							return;
						}
						String sign = r.getHeaderValue("sign");
						if (sign == null || sign.length() == 0) {
							CarparkUdpActionUtil.doSimpleResponse(r,"PARAM_ERROR", "缺少参数签名字段",signKey);
							return;
						}
						String checkSign = HMPNetDataSignTool.getSign(r, signKey);
						if (!sign.equals(checkSign)) {
							CarparkUdpActionUtil.doSimpleResponse(r,
									"SIGN_ERROR", "数据签名错误",signKey);
							return;
						}
						
						// Recording errors are ignored. The page after lastIdValue is then sent as
						// the reply to this acknowledgement.
						try{
							CarparkUdpClientManager.getInstance().updateClient(srcHostNo, r);
						}catch(Exception ex){
							
						}
						//客户端响应成功，继续同步
						syncLogData0(r, syncLogTableName, lastIdValue, fetchSize, 
								commonDaoService, tableName, signKey, gson, reqId,srcHostNo);
					}
				};
			}
			// Send failures and timeouts are only logged, and the session ends without a resend.
			sender.doResponse(new SendCallback() {
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("同步数据错误，发送客户端数据失败!" + ex.getMessage());
				}
				@Override
				public void onCompleted() {
				}
			}, revCallback);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("与客户端通信异常：" + ex.getMessage());
		}
	}

}
