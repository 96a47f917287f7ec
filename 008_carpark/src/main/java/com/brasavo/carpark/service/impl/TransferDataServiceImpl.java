/*
 * Sends queued dispatch-task payloads to other hosts. Each method parses the task's JSON, mostly
 * into a flat string map via toMap, then either calls the matching CommonRemoteService method
 * through remote(hostNo) or, for pictures, posts the file over HTTP to the host's address from the
 * config cache. Every exception funnels through failed(), which logs and returns false so the task
 * is retried, while local data that no longer exists returns true so the task is dropped. No state
 * is kept between calls.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.TransferDataService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.SyncDBRecord;
import com.brasavo.carpark.vo.SyncDBRecordResult;
import com.brasavo.carpark.vo.UploadPicToken;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 发送数据到其它主机。远程调用经{@link com.brasavo.carpark.service.ServiceContext#createRpcReomtecServiceFactory}
 * 给出的目标主机的数据转发地址，由目标主机的commonRemoteService接收；图片上传到目标主机的/uploadlocalpic.action。
 * <p>
 * Every method is called by ApplicationService.exeDispatchTask with the task's json data first
 * and its host number second (the interface names some of them the other way round). It returns
 * true when the target host took the data (or when there is nothing left to send), false when the
 * host could not be reached or refused it (the remote proxy throws on a reply that is not a
 * success): the task then stays queued and is tried again.
 */
@Service("transferDataService")
public class TransferDataServiceImpl implements TransferDataService {

	/**
	 * 发送数据库记录：jsonData为{"tableName","id"}
	 */
	@Override
	public boolean sendDbRecordById(String jsonData, String hostNo) {
		try {
			Map<String, String> p = toMap(jsonData);
			String tableName = p.get("tableName");
			CommonDaoService dao = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Class<?> cl = dao.getPoClass(tableName);
			// Without a class for the table name the record cannot be read, so false keeps the
			// task queued instead of discarding it.
			if (cl == null) {
				ServiceLog.getLog().warn("No class is known for the table " + tableName + ", the record stays queued: " + jsonData);
				return false;
			}
			// The id is parsed with Long.valueOf; a missing or non-numeric id throws and ends in
			// failed(), returning false.
			Object po = dao.selectOne(new SearchParam().addEQ("id", Long.valueOf(p.get("id"))), cl);
			if (po == null) {
				ServiceLog.getLog().warn("The record to send no longer exists, nothing to send: " + jsonData);
				// Returning true drops the task, because a record deleted since the task was
				// queued leaves nothing to send.
				return true;
			}
			SyncDBRecord record = new SyncDBRecord();
			record.setTableName(tableName);
			// The whole object is serialised with the same GsonBuilder used for parsing, and sent
			// together with the table name.
			record.setJsonRecord(GsonBuilder.create().toJson(po));
			SyncDBRecordResult r = remote(hostNo).synDBRecord(record, null);
			// Only return code 0 counts as saved; a null code or any other value keeps the task
			// queued.
			if (r.getReturnCode() == null || r.getReturnCode().intValue() != 0) {
				ServiceLog.getLog().warn("Host " + hostNo + " did not save the record " + jsonData + ": " + r.getResponseMsg());
				return false;
			}
			return true;
		} catch (Exception ex) {
			return failed("sendDbRecordById", hostNo, ex);
		}
	}

	/**
	 * 发送图片：jsonData为{"path": 图片的数据库路径}
	 */
	@Override
	public boolean sendLocalPic(String jsonData, String hostNo) {
		return sendLanLocalPic(jsonData, hostNo);
	}

	/**
	 * 代理转发：jsonData为{"serviceName","json_data","dispathHosts": 逗号分隔的主机编号}，交给hostNo(服务器)转发给各主机
	 */
	@Override
	public boolean proxyDispath(String jsonData, String hostNo) {
		try {
			Map<String, String> p = toMap(jsonData);
			List<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
			// Creates one task per comma-separated host, all with the same service name and data,
			// so "2,5" makes two tasks. A missing dispathHosts throws and returns false.
			for (String destHostNo : p.get("dispathHosts").split(",")) {
				CarparkDispatchTask t = new CarparkDispatchTask();
				t.setHost_no(destHostNo);
				t.setService_name(p.get("serviceName"));
				t.setJson_data(p.get("json_data"));
				taskList.add(t);
			}
			Map<String, Object> param = new HashMap<String, Object>();
			// The list travels as one JSON string under dispatchTaskList; hostNo is the relaying
			// host, not one of the destinations.
			param.put("dispatchTaskList", GsonBuilder.create().toJson(taskList));
			remote(hostNo).proxyExeDispathTask(param, null);
			return true;
		} catch (Exception ex) {
			return failed("proxyDispath", hostNo, ex);
		}
	}

	/**
	 * 上传图片到目标主机的/uploadlocalpic.action，保存在它的图片目录的同一路径下
	 */
	@Override
	public boolean sendLanLocalPic(String jsonData, String hostNo) {
		try {
			String dbPath = toMap(jsonData).get("path");
			RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
					.getService(RecordSaveService.class);
			File file = new File(recordSaveService.getLocalPicPath(dbPath));
			// A missing local file returns true, so the task is dropped instead of retried.
			if (!file.isFile()) {
				ServiceLog.getLog().warn("The picture to send does not exist, nothing to send: " + file);
				return true;
			}
			CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
			if (host == null) {
				ServiceLog.getLog().warn("Cannot send the picture " + dbPath + ", unknown host: " + hostNo);
				return false;
			}
			// A null token returns false without a log line, leaving the task queued.
			String token = UploadPicToken.createUploadPicToken(dbPath);
			if (token == null) {
				return false;
			}
			// host_ip, plus ":" and the port only when a port is set; without one the URL uses the
			// HTTP default.
			String address = host.getHost_ip() + (host.getHost_port() == null ? "" : ":" + host.getHost_port());
			Map<String, String> fileMap = new HashMap<String, String>();
			fileMap.put("file", file.getAbsolutePath());
			// The token is URL-encoded into the upToken query parameter, and the file is posted
			// under the form field "file".
			String res = HttpUtil.uploadFile("http://" + address + "/uploadlocalpic.action?upToken="
					+ URLEncoder.encode(token, "UTF-8"), null, null, fileMap, 5000, 10000);
			// Success means the trimmed reply is exactly "upload:true"; anything else, including
			// null, is logged and returns false.
			if (res == null || !"upload:true".equals(res.trim())) {
				ServiceLog.getLog().warn("Host " + hostNo + " did not take the picture " + dbPath + ": " + res);
				return false;
			}
			return true;
		} catch (Exception ex) {
			return failed("sendLanLocalPic", hostNo, ex);
		}
	}

	/**
	 * 云端同样使用http连接方式上传
	 */
	@Deprecated
	@Override
	public boolean sendCloudLocalPic(String jsonData, String hostNo) {
		return sendLanLocalPic(jsonData, hostNo);
	}

	/**
	 * jsonData为{"recordId","oldPlate","newPlate","modifyTimeMills","modifyUserCode","modifyUserName"}
	 */
	@Override
	public boolean sendModifyPassPlate(String jsonData, String hostNo) {
		try {
			remote(hostNo).handleModifyPassPlate(toMap(jsonData), null);
			return true;
		} catch (Exception ex) {
			return failed("sendModifyPassPlate", hostNo, ex);
		}
	}

	/**
	 * jsonData为{"id","userCode","userName","opTimeMills"}
	 */
	@Override
	public boolean sendRemoveCarparkPresenceRecord(String jsonData, String hostNo) {
		try {
			remote(hostNo).handleRemoveCarparkPresenceRecord(toMap(jsonData), null);
			return true;
		} catch (Exception ex) {
			return failed("sendRemoveCarparkPresenceRecord", hostNo, ex);
		}
	}

	/**
	 * jsonData为{"id","userCode","userName","opTimeMills","oldCarTypeNo","newCarTypeNo"}
	 */
	@Override
	public boolean sendModifyPresenceCarType(String jsonData, String hostNo) {
		try {
			remote(hostNo).handleModifyPresenceCarType(toMap(jsonData), null);
			return true;
		} catch (Exception ex) {
			return failed("sendModifyPresenceCarType", hostNo, ex);
		}
	}

	/**
	 * jsonData为发票订单{@link CarparkInvoiceOrder}
	 */
	@Override
	public boolean invoiceSuccess(String jsonData, String hostNo) {
		try {
			// The order is parsed straight into CarparkInvoiceOrder rather than a string map; JSON
			// that does not fit throws and returns false.
			CarparkInvoiceOrder order = GsonBuilder.create().fromJson(jsonData, CarparkInvoiceOrder.class);
			remote(hostNo).invoiceSuccess(order, null);
			return true;
		} catch (Exception ex) {
			return failed("invoiceSuccess", hostNo, ex);
		}
	}

	/**
	 * jsonData为{"tranId"}
	 */
	@Override
	public boolean invoiceOfflineSuccess(String jsonData, String hostNo) {
		try {
			remote(hostNo).invoiceOfflineSuccess(toMap(jsonData), null);
			return true;
		} catch (Exception ex) {
			return failed("invoiceOfflineSuccess", hostNo, ex);
		}
	}

	/**
	 * jsonData为{"car_type_no","plate_number","last_updated_time"}
	 */
	@Override
	public boolean syncLocalCartypeMer(String jsonData, String hostNo) {
		try {
			remote(hostNo).syncLocalCartypeMer(toMap(jsonData), null);
			return true;
		} catch (Exception ex) {
			return failed("syncLocalCartypeMer", hostNo, ex);
		}
	}

	/**
	 * No host can take it: its receiving side (commonRemoteService.handleFormalOperation and
	 * RecordSaveService.doFormalOperation) stands nowhere, so the task stays queued.
	 */
	@Override
	public boolean sendFormalOperation(String jsonData, String hostNo) {
		ServiceLog.getLog().warn("Host " + hostNo + " cannot take a formal operation: not supported, " + jsonData);
		return false;
	}

	/**
	 * jsonData为{"passport_number","medium_type","exit_time","exit_record_no","userCode","userName","opTimeMills"}
	 */
	@Override
	public boolean sendCloseEscapeOrder(String jsonData, String hostNo) {
		try {
			remote(hostNo).handleCloseEscapeOrder(toMap(jsonData), null);
			return true;
		} catch (Exception ex) {
			return failed("sendCloseEscapeOrder", hostNo, ex);
		}
	}

	/**
	 * jsonData为{"areaNo","spaceTypeNo","remainSpace","userCode","userName","opTimeMills"}
	 */
	@Override
	public boolean sendAdjustParkingSpace(String jsonData, String hostNo) {
		try {
			remote(hostNo).adjustParkingSpace(toMap(jsonData), null);
			return true;
		} catch (Exception ex) {
			return failed("sendAdjustParkingSpace", hostNo, ex);
		}
	}

	private static CommonRemoteService remote(String hostNo) {
		return ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(hostNo, true)
				.crateRemoteService(CommonRemoteService.class);
	}

	private static Map<String, String> toMap(String jsonData) {
		// Parses into a LinkedHashMap of strings, so key order is kept. Each value must be a JSON
		// string or primitive that Gson can read as a string; a nested object throws and the
		// caller returns false.
		return GsonBuilder.create().fromJson(jsonData, new TypeToken<LinkedHashMap<String, String>>() {
		}.getType());
	}

	private static boolean failed(String method, String hostNo, Exception ex) {
		// Only the exception message is logged, not the stack trace, and the false result leaves
		// the task queued for retry.
		ServiceLog.getLog().warn("transferDataService." + method + " to host " + hostNo + " failed: " + ex.getMessage());
		return false;
	}
}
