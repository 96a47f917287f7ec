/*
 * Handles the remote calls that other hosts, the cloud and self-pay clients make on this carpark
 * host, and answers each one with a response map or object. Synchronised rows are written to the
 * local database under a per-table, per-id lock, with extra steps for pass records, transactions,
 * cancel records, self-pay rows and discount rows; afterwards each stored row goes to every
 * registered SyncRecordDataListener. Pass-session queries pick an open session on a channel and
 * pass it to setQueryPassSessionResult. That method fills the reply with fee, area and timing
 * data, using setEnterChargeFee, setExitCostPassSessionResult and getEnterRecord. Equipment calls
 * raise or lower barriers or trigger plate recognition, and wait a bounded time on the device
 * future. Most methods report failure through codes in the returned value rather than by throwing.
 */
package com.brasavo.carpark.service.impl.remote;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassEventHandler;
import com.brasavo.carpark.SyncRecordDataListener;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.carpark.vo.SyncDBRecord;
import com.brasavo.carpark.vo.SyncDBRecordResult;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.session.SqlSession;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.framework.db.sync.DataSyncService;
import com.brasavo.framework.transfer.ResultResponse;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.vo.DiscountVo;
import com.brasavo.framework.OperationFutureHandler;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import com.brasavo.carpark.dto.CarparkPassportType;
import java.math.BigDecimal;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import java.util.LinkedHashMap;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.framework.OperationFuture;
import java.util.concurrent.TimeoutException;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.carpark.pass.filter.WuhanPlateCheckFilter;
import com.brasavo.carpark.pass.filter.YiChangPlateCheckFilter;
import com.brasavo.carpark.pass.filter.YongchengPlateCheckFilter;

/**
 * Remote service calls for password changes, car type and presence record updates, vehicle scanning,
 * pass session lookup, and discount conversion helpers.
 *
 * 公共远程请求服务
 *
 * Builds the reply map a toll attendant or self-pay client reads for one pass session; every value
 * is put as a String, and "returnCode" is "0" when a fee order is needed, "1" while the duty
 * operator confirms, "2" when no entry record is found.
 */
@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {
	
	/**
	 * Listeners told about each row that synDBRecord stores. The copy-on-write list lets
	 * synDBRecord iterate while other threads add or remove listeners: each loop walks a snapshot,
	 * and a change never breaks a loop that is already running.
	 */
	private List<SyncRecordDataListener> syncRecordDataListeners = new CopyOnWriteArrayList<SyncRecordDataListener>();

	/**
	 * Heartbeat from another host. An unknown hostNo gets responseCode "1" and no equipment data.
	 * Otherwise the method has two side jobs before and after it reads the local equipment state.
	 * When this host has host_use 1 and net_mode 1 and the caller does not have host_use 1, it
	 * marks the hosts in the caller's WAN list as online. It also stores any new server address
	 * the caller reports. Failures in either job are caught, so the local state is always returned
	 * for a known host.
	 */
	@Override
	public HostEquipmentSate getHostEquipmentSate(Map<String, String> paramMap, Map<String, Object> context) {
		String hostNo = paramMap.get("hostNo");
		if (ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo) == null) {
			HostEquipmentSate hostEquipmentSate = new HostEquipmentSate();
			hostEquipmentSate.setResponseCode("1");
			hostEquipmentSate.setResponseMsg(new StringBuilder("主机编号：").append(hostNo).append("不存在，拒绝访问！").toString());
			return hostEquipmentSate;
		}
		// This try only covers the WAN-list step. Bad JSON or a failing lookup only logs a
		// warning, and the heartbeat reply is still built below.
		try {
			//处理服务端对外网设备的连接状态，心跳时间随后在这里同步
			CarparkHost host = ServiceUtil.getServiceContext().getLocalHost();
			// Only a local host with host_use 1 and net_mode 1 takes reports from a caller whose
			// own host_use is not 1. Any other pairing skips the list.
			if(host != null && host.getHost_use() == 1 && host.getNet_mode()==1){
				CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
				if(serverHost != null && serverHost.getHost_use() != 1 ){
					String json = paramMap.get("wanSateList");
					if(json != null && json.length()>0){
						@SuppressWarnings("unchecked")
						List<HostEquipmentSate> wanSateList = GsonBuilder.create().fromJson(json,(Type) new TypeToken<List<HostEquipmentSate>>() {}.getType());
						if(wanSateList != null && !wanSateList.isEmpty()){
							for(HostEquipmentSate ws:wanSateList){
								CarparkHost tmpHost = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(ws.getHostNo());
								// Only listed hosts that this host knows, with host_use 1 and
								// net_mode 2, are marked online. Other entries are ignored.
								if(tmpHost != null && tmpHost.getHost_use() == 1 && tmpHost.getNet_mode()==2 ){
									// The object is given to setHostOnline first. After that, its
									// lastConnectedMills is rewritten in place, from "milliseconds
									// since connection" to an absolute time: now minus elapsed.
									// Example: context clock 1,000,000 and elapsed 30,000 gives
									// 970,000.
									Long lastConnectedMills = ws.getLastConnectedMills();//从连接后到现在的毫秒数
									ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(ws);
									if(lastConnectedMills != null && lastConnectedMills > 0){
										// A zero or negative difference, when the elapsed value is
										// not below the clock, leaves the field at the elapsed
										// value it came with.
										long tms = ServiceUtil.getServiceContext().currentTimeMillis()-lastConnectedMills;
										if(tms > 0){
											//设置为收到心跳消息的时间
											ws.setLastConnectedMills(tms);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ServiceLog.getLog().warn(new StringBuilder("设置外网客户端状态异常：").append(e.getMessage()).toString());
		}
		
		// The local state is stamped with System.currentTimeMillis(), not with the context clock
		// used for the WAN list above.
		HostEquipmentSate state=ServiceUtil.getServiceContext().getHostEquipmentSateManager()
				.getLocalHostEquipmentSate();
		state.setLastConnectedMills(System.currentTimeMillis());
		
		//处理客户端连接方向的主机连接状态
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		if (hostMap != null && paramMap != null) {
			CarparkHost host = hostMap.get(ServiceUtil.getServiceContext().getLocalHostNo());
			// Same gate as above: the local host has host_use 1 and net_mode 1, and hostNo is
			// non-empty. The caller must also be known and have host_use other than 1.
			if (host != null && host.getHost_use() == 1 && host.getNet_mode() == 1 && hostNo != null && hostNo.length() > 0) {
				String serverHostIp = paramMap.get("serverHostIp");
				String serverHostPort = paramMap.get("serverHostPort");
				
				if (serverHostIp != null && serverHostIp.length() > 0 && serverHostPort != null && serverHostPort.length()>0) {
					CarparkHost serverHost=hostMap.get(hostNo);
					if(serverHost != null && serverHost.getHost_use() != 1){
						try {
							// The attribute becomes TRUE only for the exact text "true". A missing
							// or any other value stores FALSE, so every heartbeat overwrites the
							// previous flag.
							String cloudConnected =paramMap.get("cloudConnected");
							if("true".equals(cloudConnected)){
								ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.TRUE);
							}else{
								ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.FALSE);
							}
							// A non-numeric port throws here. The empty catch below swallows it,
							// so nothing is updated and the state is still returned.
							int serverPort = Integer.parseInt(serverHostPort);
							String newHostPort=serverHostIp + ':' + serverHostPort;
							// Two independent checks. needUpdateLocalConfig compares the combined
							// "ip:port" text with the local config. updateServerHost compares ip
							// and port with the caller's host row. Either one alone is enough to
							// open a session.
							boolean needUpdateLocalConfig=!newHostPort.equals(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port());
							boolean updateServerHost=!serverHostIp.equals(serverHost.getHost_ip()) || serverHost.getHost_port() != serverPort;
							if(needUpdateLocalConfig || updateServerHost){
								CommonDaoService commonServie=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
								// Both updates share one SQL session, so they commit together or
								// are rolled back together. The session is always closed in
								// finally.
								SqlSession sqlsession=commonServie.openSqlSession();
								try {
									if(needUpdateLocalConfig){
										CommonParam updateP = new CommonParam(commonServie.getTableName(CarparkLocalConfig.class));
										updateP.addEQ("id", ServiceUtil.getServiceContext().getCarparkLocalConfig().getId());
										updateP.addUpdate("server_host_port", newHostPort);
										commonServie.update(sqlsession, updateP);
									}
									
									if(updateServerHost){
										CommonParam updateP = new CommonParam(commonServie.getTableName(CarparkHost.class));
										updateP.addEQ("id", serverHost.getId());
										updateP.addUpdate("host_ip", serverHostIp);
										updateP.addUpdate("host_port", serverPort);
										commonServie.update(sqlsession, updateP);
									}
									
									sqlsession.commit();
								} catch (Throwable e) {
									sqlsession.rollback();
									ServiceLog.getLog().warn("更新本地配置异常!", e);
								}finally {
									sqlsession.close();
								}
								// The in-memory config and host entry are set to the reported
								// values here. The next heartbeat with the same address then finds
								// no difference and does not touch the database.
								if(needUpdateLocalConfig){
									ServiceUtil.getServiceContext().getCarparkLocalConfig().setServer_host_port(newHostPort);
								}
								if(updateServerHost){
									serverHost.setHost_ip(serverHostIp);
									serverHost.setHost_port(serverPort);
								}
							}
							
						} catch (Throwable e) {
							
						}
						
					}
				}
			}
		}
		
		return state;
	}

	/**
	 * Stores one row pushed by another host. It checks the table name, maps it to a PO class,
	 * parses the JSON, and takes a lock keyed by table and id. Then it sends the row to the
	 * handler for its table, runs the self-pay and discount steps, and notifies the listeners. Any
	 * Throwable becomes returnCode 1 with the exception message, or a default text when the
	 * message is empty. Nothing is thrown to the caller.
	 */
	@Override
	public SyncDBRecordResult synDBRecord(SyncDBRecord record, Map<String, Object> context) {
		SyncDBRecordResult result = new SyncDBRecordResult();
		try {

			// A missing table name throws at once. The outer catch turns it into returnCode 1 with
			// this text.
			if (record.getTableName() == null || record.getTableName().length() == 0) {
				throw new Exception("缺少表名!");
			}
			CommonDaoService commonServie = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Class<?> cl = commonServie.getPoClass(record.getTableName());
			if (cl == null) {
				throw new Exception(new StringBuilder("表名：").append(record.getTableName()).append("对应的pojo未映射！")
						.toString());
			}
			Gson gson = GsonBuilder.create();
			Object po;
			// Any Gson failure is replaced by a fixed message, so the caller sees a short reason
			// instead of parser detail.
			try {
				po = gson.fromJson(record.getJsonRecord(), cl);
			} catch (Exception ex) {
				throw new Exception("不是有效的json数据");
			}
			// The id is read through the bean map, so every PO class is handled the same way. A
			// row without an id gets an empty id, and all such rows of one table share one lock
			// key.
			JavaBeanMap beanMap = new JavaBeanMap(po);
			Object obj_id = beanMap.get("id");
			String id = "";
			if (obj_id != null) {
				id = obj_id.toString();
			}
			// Lock key example: table t and id 42 give "commonRemoteService-synDBRecord-t-42". Two
			// hosts pushing the same row are handled one after the other, while different rows run
			// in parallel.
			KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
			Object lock = keyLockManager.getLock(new StringBuilder("commonRemoteService-synDBRecord-")
					.append(record.getTableName()).append("-").append(id).toString());
			try {
				synchronized (lock) {
					
					// The table names are looked up on each call and compared with the incoming
					// name to choose the handling path below.
					String passRecordTableName = commonServie.getTableName(CarparkPassRecord.class);
					String transactionTableName = commonServie.getTableName(CarparkTransaction.class);
					String selfPayTableName = commonServie.getTableName(CarparkPassSelfPay.class);
					String passDiscountName = commonServie.getTableName(CarparkPassDiscount.class);
					
					// syncPassRecord commits in its own session before checkLocalSession runs, so
					// local dialogs are only closed for a record that is already stored. If
					// storing throws, the session check is skipped and the outer catch reports the
					// failure.
					if (record.getTableName().equals(passRecordTableName)) {
						syncPassRecord((CarparkPassRecord)po);
						checkLocalSession((CarparkPassRecord)po);
					} else if (record.getTableName().equals(transactionTableName)) {
						// syncTransaction inserts or updates the transaction, and deducts money
						// only when the row is new. The escape-order update below then runs as its
						// own statement, outside that session.
						CarparkTransaction transaction=(CarparkTransaction) po;
						syncTransaction(transaction);
						
						//现金放行的交易数据，更新对应的订单数据
						if(transaction.getPay_method() != null && transaction.getPay_method() == 0 && transaction.getPassport_number()!=null ){
							// Only a cash transaction (pay_method 0) with a passport number and an
							// order number that starts with the prefix in sx gets this step. The
							// rest of the order number is the exit record number. Example: the
							// prefix followed by "E123" gives "E123".
							String sx="WLARAG_";
							if(transaction.getOrder_no() != null && transaction.getOrder_no().startsWith(sx) ){
								String exitRecordNo = transaction.getOrder_no().substring(sx.length());
								// Both the enter time and the exit time are needed, because
								// exit_time is part of the match. An empty remainder after the
								// prefix also skips the update.
								if(exitRecordNo != null && exitRecordNo.length()>0 && transaction.getExit_time() != null && transaction.getEnter_time() != null){
									// Marks the matching escape order as paid (order_state 1) and
									// copies the payment fields from the transaction. The order is
									// matched on passport, exit time, medium type, carpark, enter
									// record number and exit record number, so a transaction only
									// settles the order for that same stay.
									CommonParam updateOrder = new CommonParam(commonServie.getTableName(CarparkEscapeOrder.class));
									updateOrder.addUpdate("order_pay_time", transaction.getTran_time());
									updateOrder.addUpdate("order_pay_method", transaction.getPay_method());
									updateOrder.addUpdate("order_pay_scene", transaction.getPay_scene());
									updateOrder.addUpdate("order_charge_org", transaction.getCharge_org());
									updateOrder.addUpdate("order_pay_entry", transaction.getPay_entry());
									// String.valueOf turns a null operator name into the text
									// "null" instead of throwing.
									updateOrder.addUpdate("order_des", new StringBuilder(String.valueOf(transaction.getOperate_user_name())).append("收取现金放行").toString());
									updateOrder.addUpdate("pay_order_no", transaction.getOrder_no());
									updateOrder.addUpdate("tran_record_no", transaction.getTansaction_no());
									updateOrder.addUpdate("order_pay_money", transaction.getTran_money());
									updateOrder.addUpdate("order_state", 1);
									
									updateOrder.addEQ("passport_number", transaction.getPassport_number());
									updateOrder.addEQ("exit_time", transaction.getExit_time());
									updateOrder.addEQ("medium_type", transaction.getMedium_type());
									updateOrder.addEQ("carpark_id", transaction.getCarpark_id());
									updateOrder.addEQ("enter_record_no", transaction.getEnter_record_no());
									updateOrder.addEQ("exit_record_no", exitRecordNo);
									
									commonServie.update(updateOrder);
								}
							}
						}
						
						
					} else {
						// Every other table is written by primary key through synDataByPrimeryKey.
						// Cancel-pass records get further handling after the write.
						commonServie.synDataByPrimeryKey(po);
						if (po instanceof CarparkCancelPassRecord) {
							CarparkCancelPassRecord cancelRecord = (CarparkCancelPassRecord) po;
							RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(
									RecordSaveService.class);
							
							// A null record_state counts as 0, so it falls into the escape-order
							// path below.
							int rState=cancelRecord.getRecord_state()==null?0:cancelRecord.getRecord_state();
							
							// State 32 rolls back the pass record and creates no escape order.
							// Exit details are used when the exit time and exit record number are
							// present; otherwise entry details are used. The direction argument is
							// 1 for exit and 0 for entry, and pass_time falls back to that side's
							// time. With neither side complete, nothing happens.
							if(rState == 32){
								if(cancelRecord.getExit_time() != null && cancelRecord.getExit_record_no() != null && cancelRecord.getExit_record_no().length()>0){
									PassEventHandler.rollbackPassRecord(cancelRecord.getPass_time()==null?cancelRecord.getExit_time():cancelRecord.getPass_time(), 1, cancelRecord.getExit_record_no(), cancelRecord.getCarpark_id(), cancelRecord.getExit_car_trail_pic(), cancelRecord.getExit_remark(), rState, false);
								}else if(cancelRecord.getEnter_time() != null && cancelRecord.getEnter_record_no() != null && cancelRecord.getEnter_record_no().length() >0 ){
									PassEventHandler.rollbackPassRecord(cancelRecord.getPass_time()==null?cancelRecord.getEnter_time():cancelRecord.getPass_time(), 0, cancelRecord.getEnter_record_no(), cancelRecord.getCarpark_id(), cancelRecord.getEnter_car_trail_pic(), cancelRecord.getEnter_remark(), rState, false);
								}
							}else{
								// Any other state builds an escape order from the cancel record.
								// It is inserted only when no order with the same id exists yet,
								// so a cancel record pushed twice does not create two orders.
								CarparkEscapeOrder order = recordSaveService.createEscapeOrder(cancelRecord, false);
								if (order != null) {
									CarparkEscapeOrder oldOrder = commonServie.selectOne(new SearchParam().addEQ("id", order.getId()), CarparkEscapeOrder.class);
									if (oldOrder == null) {
										//先移除历史逃费订单
										CommonParam delParam = new CommonParam(commonServie.getTableName(CarparkEscapeOrder.class));
										delParam.addEQ("passport_number", order.getPassport_number());
										delParam.addLT("exit_time", order.getExit_time());
										delParam.addEQ("medium_type", order.getMedium_type());
										delParam.addEQ("carpark_id", order.getCarpark_id());
										delParam.addEQ("area_no", order.getArea_no());
										delParam.addEQ("enter_time", order.getEnter_time());
										delParam.addEQ("order_state", 0);
										commonServie.delete(delParam);
										//插入逃费订单
										commonServie.insert(order);
										
										// State 31 with an exit time also deletes this passport's
										// presence records that entered before that exit, so the
										// car no longer counts as parked.
										if(cancelRecord.getExit_time() != null && rState == 31){
											SearchParam sp=new SearchParam(commonServie.getTableName(CarparkPresenceRecord.class));
											sp.addEQ("carpark_id", cancelRecord.getCarpark_id());
											sp.addEQ("passport_number", cancelRecord.getPassport_number());
											sp.addEQ("medium_type", cancelRecord.getMedium_type());
											sp.addLT("enter_time", cancelRecord.getExit_time());
											commonServie.delete(sp);
										}
									}
									
								}
							}
							
						}
					}
					// Success is set before the self-pay and discount steps. If one of them
					// throws, the catch below overwrites the result with code 1.
					result.setReturnCode(0);
					result.setReturnMsg("数据已成功保存");
					/* 处理自助收费记录 */
					if (selfPayTableName.equals(record.getTableName())){
						CarparkPassSelfPay selfPay = (CarparkPassSelfPay)po;
						
						// enter_pay 2 is the value setQueryPassSessionResult puts on arrears fee
						// queries. A self-pay row with it marks the matching escape order as paid,
						// matched on the same six keys as the cash path.
						if(selfPay.getEnter_pay() != null && selfPay.getEnter_pay() == 2){
							CommonParam updateOrder = new CommonParam(commonServie.getTableName(CarparkEscapeOrder.class));
							
							updateOrder.addEQ("passport_number", selfPay.getPassport_number());
							updateOrder.addEQ("exit_time", selfPay.getExit_time());
							updateOrder.addEQ("medium_type", selfPay.getMedium_type());
							updateOrder.addEQ("carpark_id", selfPay.getCarpark_id());
							updateOrder.addEQ("enter_record_no", selfPay.getEnter_record_no());
							updateOrder.addEQ("exit_record_no", selfPay.getExit_record_no());
							
							updateOrder.addUpdate("order_state", 1);
							updateOrder.addUpdate("order_pay_money", selfPay.getPaid_amount());
							updateOrder.addUpdate("order_pay_time", selfPay.getPaid_time());
							updateOrder.addUpdate("order_pay_method", selfPay.getPaid_method());
							updateOrder.addUpdate("order_pay_scene", selfPay.getPay_scene());
							updateOrder.addUpdate("order_charge_org", selfPay.getCharge_org());
							updateOrder.addUpdate("order_pay_entry", selfPay.getPay_entry());
							// pay_order_no is only overwritten when the self-pay row has a cloud
							// order number, so an earlier value is kept otherwise.
							if(selfPay.getCloud_order_no() != null){
								updateOrder.addUpdate("pay_order_no", selfPay.getCloud_order_no());
							}
							updateOrder.addUpdate("tran_record_no", selfPay.getCharge_record_no());
							
							commonServie.update(updateOrder);
						}
						
						// Self-pay and discount rows are handed to ApplicationService's asyn…
						// methods. This method does not wait for them before it notifies listeners
						// and returns.
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						appService.asynHandleSelfPay(selfPay);
					}
					/* 处理优惠抵扣记录 */
					if (passDiscountName.equals(record.getTableName())){
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						appService.asynHandleDiscount((CarparkPassDiscount)po);
					}
					// Listeners run inside the row lock and get the table name and the parsed PO.
					// An exception from a listener reaches the outer catch and turns the result
					// into code 1.
					for(SyncRecordDataListener l:syncRecordDataListeners){
						l.onSyncARecord(record.getTableName(),po);
					}
				}
			} finally {
				// The lock is released in finally, so a failure during processing never leaves the
				// key held.
				keyLockManager.releaseLock(lock);
			}
		} catch (Throwable ex) {
			result.setReturnCode(1);
			// A null or empty exception message falls back to a generic failure text, so
			// responseMsg is never blank.
			String msg = ex.getMessage();
			result.setResponseMsg(msg == null || msg.length() == 0 ? "操作失败!" : msg);
			// Logging has its own try. If record.toString() or the logger fails, the method still
			// returns the result.
			try {
				String errmsg = "同步数据异常！";
				if (record != null) {
					errmsg += "数据:" + record;
				} else {
					errmsg += "数据:NULL";
				}
				ServiceLog.getLog().warn(errmsg,ex);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 检测本机通道中与该通行记录车牌相同的会话：关闭未处理的放行弹框，或将等待离场的会话置为已离场
	 */
	private void checkLocalSession(CarparkPassRecord po) {
		// Any exception while scanning sessions is logged and swallowed, so the stored record is
		// kept and synDBRecord still succeeds.
		try {
			// A record with an exit time is handled as an exit, even if it also has an entry time.
			// Only a record with just an entry time takes the entry branch.
			if(po.getExit_time() != null) {
				String otherPassPlate = po.getExit_plate();
				Date otherPassTime = po.getExit_time();
				// An exit record must also carry an entry time and a non-empty exit plate. Without
				// them there is nothing to match sessions against.
				if(po.getEnter_time() == null || otherPassPlate == null || otherPassPlate.length() == 0) {
					//缺少入场时间或离场车牌
					return;
				}
				// Only exit plate sources 0 and 3 are matched. A null source or any other value
				// returns without touching sessions.
				if(po.getExit_plate_source() == null || 
						(po.getExit_plate_source().intValue() != 0 && po.getExit_plate_source().intValue() != 3)) {
					return;
				}
				// Every channel on this host is scanned, and every session in each channel, so
				// several matching sessions can be closed by one record.
				Enumeration<PassChannel> enus = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
				if(enus == null) {
					return;
				}
				while (enus.hasMoreElements()) {
					PassChannel passChannel = enus.nextElement();
					Collection<PassSession> sessions = passChannel.getSessions();
					if(sessions == null) continue;
					for (PassSession session : sessions) {
						// Only dialogs raised automatically are closed. Sessions started by a
						// manual trigger are left open.
						if(session.getSessionState() == SessionState.OPEN_DIALOG 
								&& session.getReadPassportNumberEvent() != null
								&& session.getReadPassportNumberEvent().isManualTrigger() == false) {
							String spassPlate = session.getPassPlate();
							if(spassPlate == null || !otherPassPlate.equals(spassPlate)) continue;
							// Time window: a session is skipped only when it is more than 5 s
							// later than the record. A session earlier than the record by any
							// amount still matches. Example: record 10:00:00, session 10:00:04
							// matches; session 10:00:06 is skipped; session 09:50:00 matches.
							Date spassTime = (Date) session.getAttribute("passTime");
							if(spassTime == null) continue;
							//判断两个时间差是否大于5s
							if(spassTime.getTime() > otherPassTime.getTime() 
									&& (spassTime.getTime() - otherPassTime.getTime()) > 5000) {
								continue;
							}
							// The session's channel must have exit areas, and the session's chosen
							// exit area must be the record's area. A car leaving a different area
							// is not closed.
							ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
							if(channelArea == null || channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()){
								continue;
							}
							CarparkArea exitArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
							if(exitArea == null || exitArea.getArea_no().equals(po.getArea_no()) == false) {
								continue;
							}
							// Order matters. The cancel record is removed first, then GUI_CANCEL
							// and CANCELED are set, and only then is the dialog closed. Closing
							// the dialog therefore finds a cancelled session with nothing to save.
							session.removeCancelPassRecord();
							session.setAttribute("GUI_CANCEL", Boolean.TRUE);
							session.setSessionState(SessionState.CANCELED);
							
							ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
							if(callback != null) {
								callback.doClosePassDialog(session);
							}
							
							String msg;
							// The message depends on whether the record's pass channel is managed
							// by this host or by another one.
							if(ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(po.getPass_channel_no()) != null) {
								msg = new StringBuilder("车辆：").append(spassPlate)
								.append(", 已被其他主机")
								.append(po.getExit_host_name())
								.append("放行！通道: ")
								.append(po.getExit_channel_name())
								.append(" 离场, 离场时间: ")
								.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							                	.format(po.getPass_time())).toString();
							}else {
								msg = new StringBuilder("车辆：").append(spassPlate)
										.append(", 已经在其他通道: ")
										.append(po.getExit_channel_name())
										.append(" 离场, 离场时间: ")
										.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								                	.format(po.getPass_time())).toString();
								
							}
							msg = new StringBuilder(msg).append("，已关闭在本机管理通道的弹出框! ").toString();
							
							ServiceLog.getLog().info(msg);
							// The message is logged and also raised as an InformationEvent with
							// level 2, so the operator sees why the dialog disappeared.
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
							
						}else if((session.getSessionState() == SessionState.WAIT_CAR_LEAVE || session.getSessionState() == SessionState.CAR_LEAVING)
								&& session.getReadPassportNumberEvent() != null
								&& session.getReadPassportNumberEvent().isManualTrigger() == false) {
							//会话处于等待车辆离场状态时，置为已离场
							String spassPlate = session.getPassPlate();
							if(spassPlate == null || !otherPassPlate.equals(spassPlate)) continue;
							Date spassTime = (Date) session.getAttribute("passTime");
							if(spassTime == null) continue;
							//判断两个时间差是否大于5s
							if(spassTime.getTime() > otherPassTime.getTime() 
									&& (spassTime.getTime() - otherPassTime.getTime()) > 5000) {
								continue;
							}
							// A session already waiting for the car, or with the car leaving, is
							// moved to CAR_LEFT when plate and time match. No dialog is involved
							// and no message is raised.
							session.setSessionState(SessionState.CAR_LEFT);
						}
					}
		    	}
			}else if(po.getEnter_time() != null) {
				String otherPassPlate = po.getEnter_plate();
				Date otherPassTime = po.getEnter_time();
				if(otherPassTime == null || otherPassPlate == null || otherPassPlate.length() == 0) {
					//缺少入场时间或入场车牌
					return;
				}
				if(po.getEnter_plate_source() == null || 
						(po.getEnter_plate_source().intValue() != 0 && po.getEnter_plate_source().intValue() != 3)) {
					return;
				}
				Enumeration<PassChannel> enus = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
				if(enus == null) {
					return;
				}
				while (enus.hasMoreElements()) {
					PassChannel passChannel = enus.nextElement();
					Collection<PassSession> sessions = passChannel.getSessions();
					if(sessions == null) continue;
					for (PassSession session : sessions) {
						if(session.getSessionState() == SessionState.OPEN_DIALOG 
								&& session.getReadPassportNumberEvent() != null
								&& session.getReadPassportNumberEvent().isManualTrigger() == false) {
							String spassPlate = session.getPassPlate();
							if(spassPlate == null || !otherPassPlate.equals(spassPlate)) continue;
							Date spassTime = (Date) session.getAttribute("passTime");
							if(spassTime == null) continue;
							//判断两个时间差是否大于5s
							if(spassTime.getTime() > otherPassTime.getTime() 
									&& (spassTime.getTime() - otherPassTime.getTime()) > 5000) {
								continue;
							}
							ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
							if(channelArea == null || channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty()){
								continue;
							}
							// Only the first configured entry area is compared. A channel whose
							// first entry area differs from the record's area is skipped, even if
							// a later entry area matches.
							CarparkArea area = (CarparkArea) channelArea.getEnterAreas().get(0);
							if(area == null || area.getArea_no().equals(po.getArea_no()) == false) {
								continue;
							}
							session.removeCancelPassRecord();
							session.setAttribute("GUI_CANCEL", Boolean.TRUE);
							session.setSessionState(SessionState.CANCELED);

							ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
							if(callback != null) {
								callback.doClosePassDialog(session);
							}
							
							String msg;
							if(ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(po.getPass_channel_no()) != null) {
								msg = new StringBuilder("车辆：").append(spassPlate)
									.append(", 已被其他主机")
									.append(po.getExit_host_name())
									.append("放行！通道: ")
									.append(po.getExit_channel_name())
									.append(", 入场时间: ")
									.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								                	.format(po.getPass_time())).toString();
							}else {
								msg = new StringBuilder("车辆：").append(spassPlate)
										.append(", 已经在其他通道: ")
										.append(po.getExit_channel_name())
										.append(" 入场, 入场时间: ")
										.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								                	.format(po.getPass_time())).toString();
								
							}
							msg = new StringBuilder(msg).append("，已关闭在本机管理通道的弹出框! ").toString();
							
							ServiceLog.getLog().info(msg);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2));
						}else if((session.getSessionState() == SessionState.WAIT_CAR_LEAVE || session.getSessionState() == SessionState.CAR_LEAVING)
								&& session.getReadPassportNumberEvent() != null
								&& session.getReadPassportNumberEvent().isManualTrigger() == false) {
							//会话处于等待车辆离场状态时，置为已离场
							String spassPlate = session.getPassPlate();
							if(spassPlate == null || !otherPassPlate.equals(spassPlate)) continue;
							Date spassTime = (Date) session.getAttribute("passTime");
							if(spassTime == null) continue;
							//判断两个时间差是否大于5s
							if(spassTime.getTime() > otherPassTime.getTime() 
									&& (spassTime.getTime() - otherPassTime.getTime()) > 5000) {
								continue;
							}
							session.setSessionState(SessionState.CAR_LEFT);
						}
					}
				}
			}
		}catch(Exception ex) {
			ServiceLog.getLog().warn("检测LocalPassSession异常", ex);
		}
	}

	/**
	 * New pass records are inserted in one session, together with the presence-record update and
	 * onAddPassRecord. A known id only gets updateIfChangedByPrimeryKey, so a resend does not run
	 * the insert side effects again. On failure the session is rolled back and the error is
	 * rethrown to synDBRecord.
	 */
	private void syncPassRecord(CarparkPassRecord po) throws Throwable{
		CommonDaoService commonServie = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession session = commonServie.openSqlSession();
		try {
			long count = commonServie.selectCount(session, new SearchParam(commonServie.getTableName(po.getClass()))
	        	.addEQ("id", po.getId()));

			if(count == 0l) {
				RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				commonServie.insert(session, po);
				recordSaveService.handlePresenceRecord(session, po);
				recordSaveService.onAddPassRecord(session, po, true);
			}else {
				commonServie.updateIfChangedByPrimeryKey(session, po, null);
			}
		
			session.commit();
		}catch(Throwable e) {
			session.rollback();
			throw e;
		} finally {
			session.close();
		}
		
		// The events are raised only after commit and close, so listeners never see a record that
		// was rolled back.
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(this, po));
		
		// LocalPassRecordEvent is raised in addition only when deploy type is 1 and the record's
		// channel is managed by this host.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1 
				&& po.getPass_channel_no() != null && po.getPass_channel_no().length() > 0) {
			PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(po.getPass_channel_no());
			if(passChannel != null) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new LocalPassRecordEvent(this, po));
			}
		}
	}

	/**
	 * The money is deducted only for a transaction id that is not stored yet, and in the same
	 * session as the insert. A resend of the same transaction neither deducts twice nor inserts
	 * twice, and a failed insert rolls back the deduction. Errors are rethrown after rollback.
	 */
	private void syncTransaction(CarparkTransaction po)  throws Throwable{
		CommonDaoService commonServie = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession session = commonServie.openSqlSession();
		try {
			long count = commonServie.selectCount(session, new SearchParam(commonServie.getTableName(po.getClass()))
	        	.addEQ("id", po.getId()));
			if(count == 0l) {
				RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				recordSaveService.deductMoney(session, po);//扣除金额
				commonServie.insert(session, po);
			}else {
				commonServie.updateIfChangedByPrimeryKey(session, po, null);
			}
			
			session.commit();
		}catch(Throwable e) {
			session.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	/**
	 * Every parameter is required. A missing key or a non-numeric recordId or modifyTimeMills
	 * throws inside the try and becomes responseCode "1" after rollback.
	 */
	@Override
	public ResultResponse handleModifyPassPlate(Map<String, String> paramMap, Map<String, Object> context){
		CommonDaoService commonServie = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		ResultResponse r = new ResultResponse();
		SqlSession session = commonServie.openSqlSession();
		CarparkPassRecord record = null;
		try {
			RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			long recordId = Long.parseLong(paramMap.get("recordId"));
			String oldPlate = paramMap.get("oldPlate").toString();
			String newPlate = paramMap.get("newPlate").toString();
			long modifyTimeMills = Long.parseLong(paramMap.get("modifyTimeMills"));
			String modifyUserCode = paramMap.get("modifyUserCode").toString();
			String modifyUserName = paramMap.get("modifyUserName").toString();
			Date modifyDate = new Date(modifyTimeMills);
			record = recordSaveService.handleModifyPlate(session, recordId, oldPlate, newPlate,
					modifyDate, modifyUserCode, modifyUserName);
		
			session.commit();
			r.setResponseCode("0");
			r.setResponseMsg("success");
		}catch(Throwable e) {
			session.rollback();
			r.setResponseCode("1");
			r.setResponseMsg(new StringBuilder("操作失败,远程异常:").append(e.getMessage()).toString());
			ServiceLog.getLog().warn("修改车牌异常！", e);
		} finally {
			session.close();
		}
		
		// The event is raised after the session is closed, and only when handleModifyPlate
		// returned a record. A failed change raises nothing.
		if(record != null) {
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(this, record));
		}
		
		return r;
	}

	/**
	 * Always replies success. A missing or unparsable deleteTime is only logged and
	 * doFormalOperation is not called, so the caller cannot tell from the reply whether the
	 * operation ran.
	 */
	@Override
	public ResultResponse handleFormalOperation(Map<String, String> paramMap, Map<String, Object> context) {
		String deleteTime = paramMap.get("deleteTime");
		ResultResponse r = new ResultResponse();
		r.setResponseCode("0");
		r.setResponseMsg("success");
		if(deleteTime == null || deleteTime.length() == 0) {
			ServiceLog.getLog().warn("handleFormalOperation 缺少参数: deleteTime");
			return r;
		}
		Date d;
		try {
			// deleteTime must use the format "yyyy-MM-dd HH:mm:ss", for example "2020-01-31
			// 23:59:59". Any other text ends the call with the success reply.
			d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(deleteTime);
	    } catch (Exception ex) {
	    	ServiceLog.getLog().warn(new StringBuilder("handleFormalOperation 无效参数: deleteTime: ")
	    			.append(deleteTime).toString());
	    	return r;
		}
		RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		
		recordSaveService.doFormalOperation(false, d);
		
		return r;
	}

	/**
	 * Replies success at once and does the sync later on the work thread pool. The reply only says
	 * the request was accepted; errors in the worker are only logged.
	 */
	@Override
	public ResultResponse syncServerConfigData(final Map<String, String> paramMap, Map<String, Object> context) {
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Only a host with host_use 1 pulls tables from the server. Any other host
					// drops the request in the worker.
					if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() != 1) {
						return;
					}
					CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					List<DataSyncService.SyncTable> syncTables = new LinkedList<>();
					// Each value of the request map is a table name and the keys are ignored.
					// Names with no mapped PO class are skipped, and when none remain no request
					// is sent.
					for(String tableName : paramMap.values()) {
						Class<?> poClass = commonDaoService.getPoClass(tableName);
						if(poClass != null) {
							syncTables.add(new DataSyncService.SyncTable(tableName, (Class) poClass));
						}
					}
					if(!syncTables.isEmpty()) {
						DataSyncService dataSyncService = ServiceUtil.getServiceContext().getService(DataSyncService.class);
						// The server address comes from the stored server_host_port.
						// getHostEquipmentSate keeps that value current on each heartbeat.
						String url = new StringBuilder("http://").append(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port())
								.append("/syncTableData").toString();
						// This local map shadows the request map inside run(). The server only
						// receives hostNo; the table list travels in syncTables.
						Map<String, String> paramMap = new HashMap<>();
						paramMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHostNo());
						dataSyncService.doSyncRemoteData(url, 5000, null, 1, syncTables, paramMap, "ck_ddl_sync_table_log");
					}
				}catch(Exception ex) {
					ServiceLog.getLog().warn("", ex);
				}
			}
		});
		
		ResultResponse r = new ResultResponse();
		r.setResponseCode("0");
		r.setResponseMsg("success");
		return r;
	}

    /**
     * responseCode is always "0" and the outcome is in returnCode: "5" for an empty old password,
     * "6" for an unknown or missing host, "0" to "3" passed on from modifyUserPwd, and "4" for any
     * other value or an exception.
     */
    @Override
    public Map<String, String> modifyUserPassword(Map<String, String> paramMap, Map<String, Object> context) {
        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("responseCode", "0");
        returnMap.put("responseMsg", "success");
        try {
            String userCode = paramMap.get("userCode");
            String oldPwd = paramMap.get("oldPwd");
            String newPwd = paramMap.get("newPwd");
            if (oldPwd == null || oldPwd.length() == 0) {
                returnMap.put("returnCode", "5");
                returnMap.put("returnMsg", "原密码为空");
                return returnMap;
            }
            // The host check runs after the old-password check. A request with both problems gets
            // "5".
            String hostNo = (String) paramMap.get("hostNo");
            if (hostNo == null || hostNo.length() == 0 || ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo) == null) {
                returnMap.put("returnCode", "6");
                returnMap.put("returnMsg", "主机无权限");
                return returnMap;
            }
            ApplicationService service = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            int v = service.modifyUserPwd(userCode, oldPwd, newPwd);
            if (v == 0) {
                returnMap.put("returnCode", "0");
                returnMap.put("returnMsg", "操作成功，密码已修改。");
            } else if (v == 1) {
                returnMap.put("returnCode", "1");
                returnMap.put("returnMsg", "新密码不能为空！");
            } else if (v == 2) {
                returnMap.put("returnCode", "2");
                returnMap.put("returnMsg", "用户不存在，或已被删除！");
            } else if (v == 3) {
                returnMap.put("returnCode", "3");
                returnMap.put("returnMsg", "原登录密码不正确！");
            } else {
                returnMap.put("returnCode", "4");
                returnMap.put("returnMsg", "操作失败！");
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn("", ex);
            returnMap.put("returnCode", "4");
            returnMap.put("returnMsg", "操作失败！服务器异常!");
        }
        return returnMap;
    }

    /**
     * All parameters are required. A missing key or a non-numeric id or opTimeMills becomes
     * responseCode "1" with the exception message.
     */
    @Override
    public ResultResponse handleModifyPresenceCarType(Map<String, String> paramMap, Map<String, Object> context) {
        ResultResponse r = new ResultResponse();
        try {
            RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);

            long id = Long.parseLong((String) paramMap.get("id"));
            long opTimeMills = Long.parseLong((String) paramMap.get("opTimeMills"));
            String userCode = paramMap.get("userCode").toString();
            String userName = paramMap.get("userName").toString();
            Date opTime = new Date(opTimeMills);
            String oldCarTypeNo = paramMap.get("oldCarTypeNo").toString();
            String newCarTypeNo = paramMap.get("newCarTypeNo").toString();
            recordSaveService.modifyPresenceCarType(id, oldCarTypeNo, newCarTypeNo, userCode, userName, opTime, false);
            r.setResponseCode("0");
            r.setResponseMsg("success");
        } catch (Throwable e) {
            r.setResponseCode("1");
            r.setResponseMsg("操作失败,远程异常:" + e.getMessage());
            ServiceLog.getLog().warn("修改在场车辆类型异常！", e);
        }
        return r;
    }

    /**
     * The same entry point serves two request shapes. A request with exit_record_no,
     * passport_number and exit_time but no id closes an escape order. Any other request removes
     * the presence record with that id.
     */
    @Override
    @SuppressWarnings("all")
    public ResultResponse handleRemoveCarparkPresenceRecord(Map<String, String> paramMap,
                                                            Map<String, Object> context) {
        ResultResponse r = new ResultResponse();
        try {
            RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(
                    RecordSaveService.class);
            //# 做兼容处理
            if (paramMap.get("exit_record_no") != null && paramMap.get("passport_number") != null
                    && paramMap.get("exit_time") != null && paramMap.get("id") == null) {
                // The delegated call builds its own response, so its codes and messages reach the
                // caller unchanged.
                return handleCloseEscapeOrder(paramMap, context);
            }
            long id = Long.parseLong((String) paramMap.get("id"));
            long opTimeMills = Long.parseLong((String) paramMap.get("opTimeMills"));
            String userCode = paramMap.get("userCode").toString();
            String userName = paramMap.get("userName").toString();
            Date opTime = new Date(opTimeMills);

            recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, false);
            r.setResponseCode("0");
            r.setResponseMsg("success");
        } catch (Throwable e) {
            r.setResponseCode("1");
            r.setResponseMsg("操作失败,远程异常:" + e.getMessage());
            ServiceLog.getLog().warn("移除场内记录异常！", e);
        }
        return r;
    }

    /**
     * Simulates a scan at a channel. It throws a ReadPassportNumberEvent marked as a user scan and
     * waits up to 10 s for the pass flow to answer through the attached handler. Missing card or
     * channel gives 403, an unknown channel, dead equipment or a timeout gives 501, and an
     * exception gives 500. Any other answer is mapped from the handler's result.
     */
    @Override
    @SuppressWarnings("all")
    public Map<String, Object> scanCarPass(Map<String, String> paramMap, Map<String, Object> context) {
        final String RETURN_CODE = "returnCode";
        final String RETURN_MSG = "returnMsg";
        Map<String, Object> returnMap = CloudResultResponse.createSuccessResponse();
        try {
            String channelNo = paramMap.get("channelNo");
            String passportNumber = paramMap.get("passportNumber");
            if (passportNumber == null || passportNumber.length() == 0) {
                return CloudResultResponse.createResponse("403", "缺少参数卡号");
            }
            if (channelNo == null || channelNo.length() == 0) {
                return CloudResultResponse.createResponse("403", "缺少通道号");
            }
            PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
            if (passChannel == null) {
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "通道未连接");
                return returnMap;
            }
            String plateNumber = paramMap.get("plateNumber");
            String forceTempStr = paramMap.get("forceTemp");

            // Only the exact text "true" forces temporary handling. A missing or any other value
            // gives false.
            boolean forceTemp = "true".equals(forceTempStr) ? true : false;

            // Outside the dev environment, a channel that has equipment of type 9 needs at least
            // one of them working. A channel with no such equipment is not checked.
            if (!ServiceUtil.getServiceContext().isDevEnvironment()) {
                List<Equipment> list = passChannel.getEquipmentList(9);
                if (list != null && !list.isEmpty()) {
                    boolean ok = false;
                    for (Equipment eq : list) {
                        if (eq.getEquipmentAction() != null
                                && eq.getEquipmentAction().isWorkingProperly()) {
                            ok = true;
                            break;
                        }
                    }
                    if (!ok) {
                        returnMap.put(RETURN_CODE, "501");
                        returnMap.put(RETURN_MSG, "设备未连接!");
                        return returnMap;
                    }
                }
            }

            ReadPassportNumberEvent revent = new ReadPassportNumberEvent(passChannel, passportNumber, 1, channelNo);
            revent.setPlateNumber(plateNumber);
            revent.setUserScan(true);
            revent.setScanCode(passportNumber);
            revent.setForceTemp(forceTemp);

            // The handler is attached before the event is thrown, so the pass flow can complete it
            // while syncThrowEvent is running.
            OperationFutureHandler<Map<String, Object>> remoteExeHandler = ServiceUtil.getServiceContext().createOperationFuture();
            revent.setRemoteExeHandler(remoteExeHandler);
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(revent);

            // A null result after 10 s means the flow never answered and is reported as a timeout.
            Map<String, Object> reMap = remoteExeHandler.get(10, TimeUnit.SECONDS);
            if (reMap != null) {
                // On handler responseCode "0", the handler's returnCode is used when present;
                // otherwise "0" with the handler's responseMsg. On any other responseCode, that
                // code and message become returnCode and returnMsg. Example: handler {responseCode
                // "0", returnCode "2"} gives returnCode "2" with an empty message when none is
                // set.
                boolean success = "0".equals(reMap.get("responseCode"));
                if (success) {
                    if (reMap.get(RETURN_CODE) == null) {
                        returnMap.put(RETURN_CODE, "0");
                        returnMap.put(RETURN_MSG, reMap.get("responseMsg"));
                    } else {
                        returnMap.put(RETURN_CODE, reMap.get(RETURN_CODE));
                        returnMap.put(RETURN_MSG, reMap.get(RETURN_MSG) == null ? "" : reMap.get(RETURN_MSG));
                    }
                } else {
                    returnMap.put(RETURN_CODE, reMap.get("responseCode"));
                    returnMap.put(RETURN_MSG, reMap.get("responseMsg"));
                }
                // All other keys from the handler are copied through, so fee or session data added
                // by the flow reaches the caller. The four code and message keys are skipped so
                // they cannot overwrite the mapping above.
                for (Map.Entry<String, Object> e : reMap.entrySet()) {
                    if ("responseCode".equals(e.getKey()) || "responseMsg".equals(e.getKey())
                            || RETURN_CODE.equals(e.getKey())
                            || RETURN_MSG.equals(e.getKey())) {
                        continue;
                    }
                    returnMap.put(e.getKey(), e.getValue());
                }
            } else {
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "执行放行流程超时");
            }
        } catch (Exception ex) {
            returnMap.put(RETURN_CODE, "500");
            returnMap.put(RETURN_MSG, "内部错误");
            ServiceLog.getLog().warn("", ex);
        }
        return returnMap;
    }

    /**
     * Finds one pending session (OPEN_DIALOG or WAIT_PAY) on a channel and answers with its fee
     * data, or returnCode "3" when none matches. The parameter names end in "0".
     */
    @SuppressWarnings("all")
    @Override
    public Map<String, Object> queryPassSession(Map<String, String> paramMap,
                                                Map<String, Object> context) throws Exception {
        String plateNumber = paramMap.get("plateNumber0");
        String passportNumber = paramMap.get("passportNumber0");
        String mediumType = paramMap.get("mediumType0");
        String scanPassportNumber = paramMap.get("scanPassportNumber0");
        int medium_type = 1;
        // A scanned number replaces passportNumber, and medium type then stays 1 without reading
        // mediumType0. Example: scan "X", passport "Y", medium "3" gives passport "X" and medium
        // 1. Otherwise mediumType0 is parsed only when a passport number is given, and a bad value
        // keeps 1.
        if (scanPassportNumber != null && scanPassportNumber.length() > 0) {
            passportNumber = scanPassportNumber;
        } else {
            if (passportNumber != null && passportNumber.length() > 0
                    && mediumType != null && mediumType.length() > 0) {
                try {
                    medium_type = Integer.parseInt(mediumType);
                } catch (Exception ex) {
                }
            }
        }

        // Neither a plate nor a passport number means no condition, and the last pending session
        // on the channel is taken.
        boolean queryByCondition = (plateNumber != null && plateNumber.length() > 0) || (passportNumber != null && passportNumber.length() > 0);

        final String RETURN_CODE = "returnCode";
        final String RETURN_MSG = "returnMsg";
        Map<String, Object> returnMap = CloudResultResponse.createSuccessResponse();
        try {
            String channelNo = paramMap.get("channelNo");
            if (channelNo == null || channelNo.length() == 0) {
                return CloudResultResponse.createResponse("403", "缺少通道号");
            }
            PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
            if (passChannel == null) {
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "通道未连接");
                return returnMap;
            }

            // cl is used without a null check. The catch below turns a failure here into
            // returnCode "500".
            Collection<PassSession> cl = passChannel.getSessions();
            PassSession passSession = null;
            //# 无查询条件时取通道上最后一个待处理的会话
            if (!queryByCondition) {
                // No break here, so the last pending session in iteration order wins. Manually
                // triggered sessions still showing the placeholder plate prompt are skipped.
                for (PassSession s : cl) {
                    if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                        String passplate = s.getPassPlate();
                        if (passplate != null && s.getReadPassportNumberEvent() != null
                                && s.getReadPassportNumberEvent()
                                .isManualTrigger() && "请输入车牌".equals(passplate)) {
                            continue;
                        }
                        passSession = s;
                    }
                }
            } else {
                //# 先按卡号和介质类型匹配，再按车牌匹配
                if (passportNumber != null && passportNumber.length() > 0) {
                    // The first pending session whose read event has the same passport number and
                    // medium type is taken. Sessions with no read event or with the placeholder
                    // plate are skipped.
                    for (PassSession s : cl) {
                        if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                            String passplate = s.getPassPlate();
                            if ((passplate != null && s.getReadPassportNumberEvent() != null
                                    && s.getReadPassportNumberEvent()
                                    .isManualTrigger() && "请输入车牌".equals(passplate))
                                    || s.getReadPassportNumberEvent() == null
                                    || !passportNumber.equals(
                                    s.getReadPassportNumberEvent().getPassportNumber())
                                    || medium_type != s.getReadPassportNumberEvent()
                                    .getPassportMediumType()) {
                                continue;
                            }
                            passSession = s;
                            break;
                        }
                    }
                }
                // The plate search runs only when the passport search found nothing. It is skipped
                // when medium type is 6 and the plate equals the passport number, since that pair
                // was already searched by number. Example: plate "A1", passport "A1", medium 6
                // does no plate search.
                if (passSession == null && plateNumber != null && plateNumber.length() > 0
                        && ((passportNumber == null || passportNumber.length() <= 0)
                        || !(6 == medium_type
                        && plateNumber.equals(passportNumber)))) {
                    PassSession samePlateSession = null;
                    for (PassSession s : cl) {
                        if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                            String passplate = s.getPassPlate();
                            if ((passplate != null && s.getReadPassportNumberEvent() != null
                                    && s.getReadPassportNumberEvent()
                                    .isManualTrigger() && "请输入车牌".equals(passplate))) {
                                continue;
                            }
                            // A session whose read event has the plate as passport number with
                            // medium type 6 is preferred. A session whose pass plate merely equals
                            // the plate is only a fallback. Both loops keep the last match, not
                            // the first.
                            if (s.getReadPassportNumberEvent() != null && plateNumber
                                    .equals(s.getReadPassportNumberEvent().getPassportNumber())
                                    && 6 == s
                                    .getReadPassportNumberEvent().getPassportMediumType()) {
                                passSession = s;
                            }
                            if (passplate != null && plateNumber.equals(passplate)) {
                                samePlateSession = s;
                            }
                        }
                    }
                    if (passSession == null && samePlateSession != null) {
                        passSession = samePlateSession;
                    }
                }
            }

            if (passSession != null) {
                setQueryPassSessionResult(passSession, returnMap);
            } else {
                // "3" is the no-match code here, and the caller is expected to handle the pass as
                // a card read.
                returnMap.put(RETURN_CODE, "3");
                returnMap.put(RETURN_MSG, "打卡处理");
            }

        } catch (Exception ex) {
            returnMap.put(RETURN_CODE, "500");
            returnMap.put(RETURN_MSG, "内部错误");
            ServiceLog.getLog().warn("", ex);
        }
        return returnMap;
    }

    /**
     * Writes the cost's discounts as JSON into queryFee.discounts_json. A discount with an id is
     * replaced by a new object that carries only id, number, amount, time, method and value. A
     * discount without an id is written in full. A null cost or queryFee, or an empty list, leaves
     * queryFee unchanged.
     */
    public static void setQueryFeeDicount(Cost cost, CarparkQueryFee queryFee) {
        if (cost == null) {
            return;
        }
        if (queryFee == null) {
            return;
        }
        List<CarparkPassDiscount> disocuntList = cost.getDiscountList();
        if (disocuntList == null || disocuntList.isEmpty()) {
            return;
        }
        //带 id 的优惠复制成新对象，只保留需要的字段
        List<CarparkPassDiscount> disList = new ArrayList<>(disocuntList.size());
        for (CarparkPassDiscount c : disocuntList) {
            if (c.getId() == null) {
                disList.add(c);
            } else {
                CarparkPassDiscount c1 = new CarparkPassDiscount();
                c1.setId(c.getId());
                c1.setDiscount_no(c.getDiscount_no());
                c1.setDiscount_amount(c.getDiscount_amount());
                c1.setDiscount_time(c.getDiscount_time());
                c1.setDiscount_method(c.getDiscount_method());
                c1.setDiscount_value(c.getDiscount_value());
                disList.add(c1);
            }
        }
        queryFee.setDiscounts_json(GsonBuilder.create().toJson(disList));
    }

    /**
     * Puts the cost's discounts under "discountList" as a JSON array of DiscountVo, using the
     * short field names the client reads. Nothing is put for a null cost or map or for an empty
     * list, so the key may be missing from the reply.
     */
    public static void setDicountListToQueryMap(Cost cost, Map<String, Object> returnMap) {
        if (cost == null) {
            return;
        }
        if (returnMap == null) {
            return;
        }
        List<CarparkPassDiscount> disocuntList = cost.getDiscountList();
        if (disocuntList == null || disocuntList.isEmpty()) {
            return;
        }
        List<DiscountVo> list = new ArrayList<>(disocuntList.size());
        for (CarparkPassDiscount c : disocuntList) {
            DiscountVo vo = new DiscountVo();
            vo.setId(c.getId());
            vo.setDisNo(c.getDiscount_no());
            vo.setDisTime(c.getDiscount_time());
            vo.setDisMeth(c.getDiscount_method());
            vo.setDisVal(c.getDiscount_value());
            vo.setDisDes(c.getDiscount_value_des());
            // A null discount amount is sent as Constants.MONEY_ZERO, so the client always gets a
            // number.
            vo.setAmount(c.getDiscount_amount() == null ? Constants.MONEY_ZERO : c.getDiscount_amount());
            vo.setMerName(c.getDiscount_merchant_name());
            vo.setMerNo(c.getDiscount_merchant_no());
            vo.setProjNo(c.getDiscount_project_no());
            vo.setProjName(c.getDiscount_project_name());
            vo.setCno(c.getCoupon_no());
            vo.setCorderNo(c.getCoupon_order_no());
            vo.setDisSource(c.getDiscount_source());
            list.add(vo);
        }
        String discountList = GsonBuilder.create().toJson(list);
        returnMap.put("discountList", discountList);
    }

	/**
	 * 设置入场费用数据(入场补费模式)
	 */
	public static Map<String, Object> setEnterChargeFee(PassSession passSession, Map<String, Object>returnMap){
	    // A null map is replaced by a new one, so callers may pass null and use the returned map.
	    if(returnMap == null){
	        returnMap = new HashMap<String, Object>();
	    }
		// A null session, a channel without entry areas or a session without PRE_ENTRY_RECORD_ID
		// returns the map unchanged, with no return code added.
		if(passSession == null){
			return returnMap;
		}
		String RETURN_CODE = "returnCode";
		String RETURN_MSG = "returnMsg";
		// A missing cost becomes an empty Cost, so the amount getters below are called on an
		// object that exists.
		Cost cost = (Cost)passSession.getAttribute("pass_cost");
		if(cost == null){
			cost = new Cost();
		}
		ChannelArea channelArea = (ChannelArea)passSession.getAttribute("channelArea");
		if(channelArea == null || channelArea.getEnterAreas() == null || channelArea.getEnterAreas().isEmpty()){
			return returnMap;
		}
		CarparkArea enterArea = (CarparkArea) channelArea.getEnterAreas().get(0);
		if(passSession.getAttribute("PRE_ENTRY_RECORD_ID") == null) {
			return returnMap;
		}
		// A missing pass time falls back to now, which also becomes the enter time and the charge
		// start.
		Date enterTime = (Date) passSession.getAttribute("passTime");
		if(enterTime == null) {
			enterTime = ServiceUtil.getNow();
		}
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		CarparkQueryFee queryFee = new CarparkQueryFee();
		queryFee.setQuery_time(ServiceUtil.getNow());
		queryFee.setPassport_number(passSession.getPassport().getPassport_number());
		queryFee.setMedium_type(passSession.getPassport().getMedium_type());
		queryFee.setEnter_time(enterTime);
		queryFee.setPlate_number(passSession.getPassPlate());
		// The enter record number is "C" followed by the pre-entry record id. Example: id 57 gives
		// "C57".
		queryFee.setEnter_record_no(
			"C" + passSession.getAttribute("PRE_ENTRY_RECORD_ID"));
		queryFee.setCharge_start_time(enterTime);
		queryFee.setShould_charge(cost.getShouldCharged());
		queryFee.setActual_charge_amount(cost.getActualCharge());
		queryFee.setDiscount_money(cost.getDiscountMoney());
		queryFee.setAlready_paid(cost.getAlready_paid());
		queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
		queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
		queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
		queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
		queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());
		// A zero or negative charge time is stored as 0 minutes.
		if(cost.getChargeTimeMinutes() <= 0){
			queryFee.setCharge_time_length(0);
		}else{
			queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
		}
		queryFee.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		queryFee.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		// The operator fields are read from returnMap, so a caller can fill them in before the
		// call. Otherwise the self-service defaults are used, with duty number "0".
		String operate_user_code = (String)returnMap.get("operate_user_code");
		if(operate_user_code == null || operate_user_code.length() == 0){
			operate_user_code = "USER_SELF";
		}
		queryFee.setOperate_user_code(operate_user_code);
		String operate_user_name = (String)returnMap.get("operate_user_name");
		if(operate_user_name == null || operate_user_name.length() == 0){
			operate_user_name = "自助缴费";
		}
		queryFee.setOperate_user_name(operate_user_name);
		String duty_no = (String)returnMap.get("duty_no");
		if(duty_no == null || duty_no.length() == 0){
			duty_no = "0";
		}
		queryFee.setDuty_no(duty_no);
		queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
		queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());
		queryFee.setPassport_no(passSession.getPassport().getPassport_no());
		queryFee.setPass_type(passSession.getPassportType().getPass_type());
		queryFee.setPassport_type_no(passSession.getPassportType().getPassport_type_no());
		queryFee.setPassport_type_name(passSession.getPassportType().getPassport_type_name());
		queryFee.setCar_type_no(passSession.getCarType().getCar_type_no());
		queryFee.setCar_type_name(passSession.getCarType().getCar_type_name());
		queryFee.setTran_area_no(enterArea.getArea_no());
		queryFee.setTran_area_name(enterArea.getArea_name());
		queryFee.setTran_channel_no(passSession.getPassChannel().getChannel().getChannel_no());
		queryFee.setTran_channel_name(passSession.getPassChannel().getChannel().getChannel_name());
		if(passSession.getCarOwner() != null) {
			queryFee.setTran_user_no(passSession.getCarOwner().getCar_owner_no());
			queryFee.setTran_user_name(passSession.getCarOwner().getCar_owner_name());
		}
		// enter_pay 1 marks this fee query as paid at entry. The reply repeats it as enterPay "1".
		queryFee.setEnter_pay(1);
		setQueryFeeDicount(cost, queryFee);
		returnMap.put("carparkQeuryFee", GsonBuilder.create().toJson(queryFee));
		returnMap.put("plateNumber", queryFee.getPlate_number());
		returnMap.put("passportNumber", queryFee.getPassport_number());
		returnMap.put("mediumType", queryFee.getMedium_type().toString());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		returnMap.put("enterTime", df.format(queryFee.getEnter_time()));
		returnMap.put("enterRecordNo", queryFee.getEnter_record_no());
		returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
		returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
		returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
		returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
		returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
		returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
		returnMap.put("areaNo", enterArea.getArea_no());
		returnMap.put("areaName", enterArea.getArea_name());
		returnMap.put("areaLevel", enterArea.getArea_level().toString());
		returnMap.put("shouldCharge", cost.getShouldCharged().toString());
		returnMap.put("disountFee", cost.getDeduct_money().toString());
		returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString()); // 时段倍率优惠
		returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
		returnMap.put("actualCharge", cost.getActualCharge().toString());
		returnMap.put("enterChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
		returnMap.put("enterChannelName", passSession.getPassChannel().getChannel().getChannel_name());
		setDicountListToQueryMap(cost, returnMap);
		// The plate colour comes from the session's own plate event when there is one. Only when
		// the session has no plate event is the read event's plate event used. An empty colour
		// puts no key.
		if(passSession.getPlateRecognizedEvent() != null){
			if(passSession.getPlateRecognizedEvent().getPlateColor() != null && passSession.getPlateRecognizedEvent().getPlateColor().length() > 0){
				returnMap.put("plateColor", passSession.getPlateRecognizedEvent().getPlateColor());
			}
		}else if(passSession.getReadPassportNumberEvent() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent() != null
			&& passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor().length() > 0){
			returnMap.put("plateColor", passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor());
		}
		// passState: 7 when allowed exceptions contain 7, else 8 when they contain 8. In both
		// cases the pass-type fields are replaced from the database passport type. Otherwise a
		// pass type 2 whose deadline is before the enter time gives 4, and any other case gives 0.
		// Example: deadline yesterday, entry today gives 4 and validDate set to yesterday.
		int passState = 0;
		if(passSession.getAllowPassExcetpions().contains(7)){
			passState = 7;
			if(passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStart_date() != null){
				returnMap.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStart_date()));
			}
			if(passSession.getDatabasePassportType() != null){
				returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
				returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
				returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
			}
		}else if(passSession.getAllowPassExcetpions().contains(8)){
			passState = 8;
			if(passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStop_date() != null){
				returnMap.put("stopDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStop_date()));
			}
			if(passSession.getDatabasePassportType() != null){
				returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
				returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
				returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
			}
		}else{
			Date expirDate = null;
			if(passSession.getPassportType().getPass_type().intValue() == 2){
				expirDate = passSession.getPassport().getDeadline();
			}
			if(expirDate != null){
				if(expirDate.before(enterTime)){
					passState = 4;
				}
				returnMap.put("validDate", new SimpleDateFormat("yyyy-MM-dd").format(expirDate));
			}
		}
		returnMap.put("passState", String.valueOf(passState));
		// 计时开始时间
		Date chargeStartTime = queryFee.getCharge_start_time();
		returnMap.put("chargeStartTime", df.format(chargeStartTime));
		// 计时分钟数
		int chargeLenMinus = cost.getChargeTimeMinutes();
		returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
		// 计时时长描述
		returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
		if(cost.getPeriod_multi_start() != null){
			returnMap.put("periodMulti", "Y");
			returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start())); // 时段倍率起始时间
			returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString()); // 时段倍率已收费金额
			if(cost.getNext_period_multi_start() != null && cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() && cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0){
				returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
				returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
			}
		}else{
			returnMap.put("periodMulti", "N");
		}
		// takeSpacePlate is added only when the record holding the space has a different plate
		// from the session's.
		CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord)passSession.getAttribute("takeChargeRecord");
		if(takeChargeRecord != null){
			if(takeChargeRecord.getEnter_plate() != null){
				if(!takeChargeRecord.getEnter_plate().equals(queryFee.getPlate_number())){
					returnMap.put("takeSpacePlate", takeChargeRecord.getEnter_plate());
				}
			}
		}
		// The last paid time is added only when something was already paid and its time is known.
		if(cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null){
			returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
		}
		// The allowed stay is the charge length, or 15 minutes when that is zero. Example: charge
		// length 0 gives "15". The exit path reads a strategy value for this instead.
		int maxAllowMinus = queryFee.getCharge_time_length();
		if(maxAllowMinus <= 0)
			maxAllowMinus = 15;
		returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));
		returnMap.put("enterChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
		returnMap.put("enterChannelName", passSession.getPassChannel().getChannel().getChannel_name());
		returnMap.put("enterPay", "1");
		returnMap.put("needFeeOrder", "1");
		returnMap.put(RETURN_CODE, "0");
		returnMap.put(RETURN_MSG, "需要交费");
		return returnMap;
	}

	/**
	 * 向收费员返回缴费信息
	 */
	public static Map<String, Object> setQueryPassSessionResult(PassSession passSession, Map<String, Object> returnMap) {
		String RETURN_CODE = "returnCode";
		String RETURN_MSG = "returnMsg";
		// A missing cost becomes an empty Cost. Its actual charge is then tested below and decides
		// whether fee data is returned.
		Cost cost = (Cost) passSession.getAttribute("pass_cost");
		if (cost == null) {
			cost = new Cost();
		}
		if (returnMap == null) {
			returnMap = new HashMap<>();
		}
		// Fee data is only returned for a positive actual charge. Example: 0.00 keeps
		// canReturnChargeInfo false, and the caller gets the "duty operator confirming" reply at
		// the end.
		BigDecimal actualCharge = cost.getActualCharge();
		// 是否允许返回缴费信息
		boolean canReturnChargeInfo = actualCharge.doubleValue() > 0;

		// When the channel strategy CHANNEL_SCAN_SELPAY_AFTER_PLAY is "1", fee data is withheld
		// until the session has the ALREADY_PLAY_CHARGE_VOICE attribute.
		String selPayAfterPlay = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(passSession.getPassChannel().getChannelNo(), "CHANNEL_SCAN_SELPAY_AFTER_PLAY");
		if (selPayAfterPlay != null && "1".equals(selPayAfterPlay) && passSession.getAttribute("ALREADY_PLAY_CHARGE_VOICE") == null) {
			canReturnChargeInfo = false;
		}
		// channelArea is read once and used both in the try block and in the fee branches below.
		ChannelArea channelArea = (ChannelArea) passSession.getAttribute("channelArea");

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date passTime = (Date) passSession.getAttribute("passTime");
		if (passTime == null) {
			passTime = ServiceUtil.getNow();
		}
		String passPlate = passSession.getPassPlate();
		// The basic fields are filled inside this try. A failure is logged and the method goes on
		// with whatever was already put.
		try {
			// With a plate, passportNumber is added only when the read event's number differs from
			// it. Without a plate, the read event's number is the only identifier sent.
			if (passPlate != null && passPlate.length() > 0) {
				returnMap.put("plateNumber", passSession.getPassPlate());
				if (passSession.getReadPassportNumberEvent() != null && !passPlate.equals(passSession.getReadPassportNumberEvent().getPassportNumber())) {
					returnMap.put("passportNumber", passSession.getReadPassportNumberEvent().getPassportNumber());
				}
			} else if (passSession.getReadPassportNumberEvent() != null) {
				returnMap.put("passportNumber", passSession.getReadPassportNumberEvent().getPassportNumber());
			}
			returnMap.put("passTime", df.format(passTime));
			returnMap.put("passChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
			returnMap.put("passChannelName", passSession.getPassChannel().getChannel().getChannel_name());
			returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
			returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
			returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
			returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
			returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
			returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
			// The passState rule matches setEnterChargeFee, except that the deadline is compared
			// with the pass time instead of the enter time.
			int passState = 0;
			if (passSession.getAllowPassExcetpions().contains(7)) {
				passState = 7;
				if (passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStart_date() != null) {
					returnMap.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStart_date()));
				}
				if (passSession.getDatabasePassportType() != null) {
					returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
					returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
					returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
				}
			} else if (passSession.getAllowPassExcetpions().contains(8)) {
				passState = 8;
				if (passSession.getDatabasePassport() != null && passSession.getDatabasePassport().getStop_date() != null) {
					returnMap.put("stopDate", new SimpleDateFormat("yyyy-MM-dd").format(passSession.getDatabasePassport().getStop_date()));
				}
				if (passSession.getDatabasePassportType() != null) {
					returnMap.put("passType", passSession.getDatabasePassportType().getPass_type().toString());
					returnMap.put("passTypeNo", passSession.getDatabasePassportType().getPassport_type_no());
					returnMap.put("passTypeName", passSession.getDatabasePassportType().getPassport_type_name());
				}
			} else {
				Date expirDate = null;
				if (passSession.getPassportType().getPass_type().intValue() == 2) {
					expirDate = passSession.getPassport().getDeadline();
				}
				if (expirDate != null) {
					if (expirDate.before(passTime)) {
						passState = 4;
					}
					returnMap.put("validDate", new SimpleDateFormat("yyyy-MM-dd").format(expirDate));
				}
			}
			returnMap.put("passState", String.valueOf(passState));
			// An exit channel gets direction 1 and uses the last exit area. Otherwise direction is
			// 0 and the first entry area is used when there is one.
			if (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
				returnMap.put("passDirection", String.valueOf(1));
				CarparkArea exitArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
				returnMap.put("areaNo", exitArea.getArea_no());
				returnMap.put("areaName", exitArea.getArea_name());
				returnMap.put("areaLevel", exitArea.getArea_level().toString());
			} else {
				returnMap.put("passDirection", String.valueOf(0));
				if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
					CarparkArea enterArea = channelArea.getEnterAreas().get(0);
					returnMap.put("areaNo", enterArea.getArea_no());
					returnMap.put("areaName", enterArea.getArea_name());
					returnMap.put("areaLevel", enterArea.getArea_level().toString());
				}
			}
		} catch (Throwable ex) {
			ServiceLog.getLog().error(ex.getMessage(), ex);
		}
		// Three outcomes when fee data may be returned. An exit channel gets an exit fee order. A
		// non-exit channel gets an entry fee order when there is a pre-entry record, or an arrears
		// order when there is an escape order. With neither, no return code is added here.
		if (canReturnChargeInfo) {
			if (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
				// The entry record is looked up first for the session's chosen exit area.
				CarparkPresenceRecord enterRecord = getEnterRecord(passSession);
				// If none is found, the areas in PASS_EXIT_AREA_LIST are tried, or the channel's
				// last exit area when that list is missing or empty. The last area in list order
				// that has a presence record wins. Example: list [A, B] with records for both
				// gives B.
				if (enterRecord == null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {// 以配置的出场区域为准
					@SuppressWarnings("unchecked")
					Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) passSession.getAttribute("areaPresenceRecordMap");
					@SuppressWarnings("unchecked")
					List<CarparkArea> existAreaList = (List<CarparkArea>) passSession.getAttribute("PASS_EXIT_AREA_LIST");
					if (existAreaList == null) {
						existAreaList = new LinkedList<>();
					}
					if (existAreaList.isEmpty()) {
						existAreaList.add(channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1));
					}
					for (CarparkArea area : existAreaList) {// 以最后一个有入场记录的配置区域对应的区域
						CarparkPresenceRecord e = areaPresenceRecordMap.get(area.getArea_no());
						if (e != null) {
							enterRecord = e;
						}
					}
				}
				// With no entry record at all, the reply is returnCode "2" and no fee data.
				if (enterRecord == null) {
					returnMap.put(RETURN_CODE, "2");
					returnMap.put(RETURN_MSG, "没有找到出入场记录");
					return returnMap;
				}
				returnMap.put("enterChannelNo", enterRecord.getEnter_channel_no());
				returnMap.put("enterChannelName", enterRecord.getEnter_channel_name());
				ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				CarparkQueryFee queryFee = new CarparkQueryFee();
				queryFee.setQuery_time(passTime);
				queryFee.setPassport_number(passSession.getPassport().getPassport_number());
				queryFee.setMedium_type(passSession.getPassport().getMedium_type());
				queryFee.setEnter_time(enterRecord.getEnter_time());
				queryFee.setPlate_number(passSession.getPassPlate());
				queryFee.setEnter_record_no(enterRecord.getEnter_record_no());
				// The charge start is the cost's own start when it is set, otherwise the entry
				// time.
				queryFee.setCharge_start_time(cost.getCharge_start_time() == null ? enterRecord.getEnter_time() : cost.getCharge_start_time());
				queryFee.setShould_charge(cost.getShouldCharged());
				queryFee.setActual_charge_amount(cost.getActualCharge());
				queryFee.setDiscount_money(cost.getDiscountMoney());
				queryFee.setAlready_paid(cost.getAlready_paid());
				queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
				queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
				queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
				queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
				queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());

				// When the cost has no positive charge time, the length is the minutes from the
				// charge start to the pass time. It is 0 when the pass time is not after the
				// start.
				if (cost.getChargeTimeMinutes() <= 0) {
					if (passTime.getTime() > queryFee.getCharge_start_time().getTime()) {
						queryFee.setCharge_time_length(ServiceUtil.getMins(queryFee.getCharge_start_time(), passTime));
					} else {
						queryFee.setCharge_time_length(0);
					}
				} else {
					queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
				}

				queryFee.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				queryFee.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				// The operator defaults work as in setEnterChargeFee: values already in returnMap
				// win, otherwise the self-service values are used.
				String operate_user_code = (String) returnMap.get("operate_user_code");
				if (operate_user_code == null || operate_user_code.length() == 0) {
					operate_user_code = "USER_SELF";
				}
				queryFee.setOperate_user_code(operate_user_code);
				String operate_user_name = (String) returnMap.get("operate_user_name");
				if (operate_user_name == null || operate_user_name.length() == 0) {
					operate_user_name = "自助缴费";
				}
				queryFee.setOperate_user_name(operate_user_name);
				String duty_no = (String) returnMap.get("duty_no");
				if (duty_no == null || duty_no.length() == 0) {
					duty_no = "0";
				}
				queryFee.setDuty_no(duty_no);
				queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
				queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());

				queryFee.setPassport_no(passSession.getPassport().getPassport_no());
				queryFee.setPass_type(passSession.getPassportType().getPass_type());
				queryFee.setPassport_type_no(passSession.getPassportType().getPassport_type_no());
				queryFee.setPassport_type_name(passSession.getPassportType().getPassport_type_name());
				queryFee.setCar_type_no(passSession.getCarType().getCar_type_no());
				queryFee.setCar_type_name(passSession.getCarType().getCar_type_name());
				queryFee.setTran_area_no(enterRecord.getArea_no());
				queryFee.setTran_area_name(enterRecord.getArea_name());
				queryFee.setTran_channel_no(passSession.getPassChannel().getChannel().getChannel_no());
				queryFee.setTran_channel_name(passSession.getPassChannel().getChannel().getChannel_name());
				if (passSession.getCarOwner() != null) {
					queryFee.setTran_user_no(passSession.getCarOwner().getCar_owner_no());
					queryFee.setTran_user_name(passSession.getCarOwner().getCar_owner_name());
				}
				queryFee.setEnter_pay(0);// 离场补交
				queryFee.setExit_time(passTime);
				// queryFee is serialised after the discounts are attached, so the JSON the client
				// gets includes discounts_json.
				setQueryFeeDicount(cost, queryFee);
				returnMap.put("carparkQeuryFee", GsonBuilder.create().toJson(queryFee));
				returnMap.put("plateNumber", queryFee.getPlate_number());
				returnMap.put("passportNumber", queryFee.getPassport_number());
				returnMap.put("mediumType", queryFee.getMedium_type().toString());
				returnMap.put("enterTime", df.format(queryFee.getEnter_time()));
				returnMap.put("enterRecordNo", queryFee.getEnter_record_no());
				returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
				returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
				returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
				returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
				returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
				returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
				returnMap.put("areaNo", enterRecord.getArea_no());
				returnMap.put("areaName", enterRecord.getArea_name());
				returnMap.put("areaLevel", enterRecord.getArea_level().toString());
				returnMap.put("shouldCharge", cost.getShouldCharged().toString());
				returnMap.put("disountFee", cost.getDeduct_money().toString());
				returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());// 协次减免的金额
				returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
				returnMap.put("actualCharge", cost.getActualCharge().toString());
				setDicountListToQueryMap(cost, returnMap);
				Date chargeStartTime = queryFee.getCharge_start_time();
				returnMap.put("chargeStartTime", df.format(chargeStartTime));
				int chargeLenMinus = cost.getChargeTimeMinutes();
				returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
				returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
				returnMap.put("chargeEndTime", df.format(passTime));
				returnMap.put("exitTime", df.format(passTime));
				// The plate colour uses the same two-step source as the entry path.
				if (passSession.getPlateRecognizedEvent() != null) {
					if (passSession.getPlateRecognizedEvent().getPlateColor() != null && passSession.getPlateRecognizedEvent().getPlateColor().length() > 0) {
						returnMap.put("plateColor", passSession.getPlateRecognizedEvent().getPlateColor());
					}
				} else if (passSession.getReadPassportNumberEvent() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor() != null && passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor().length() > 0) {
					returnMap.put("plateColor", passSession.getReadPassportNumberEvent().getPlateRecognizedEvent().getPlateColor());
				}
				// periodMulti is "Y" when the cost has a time-band start. A next band is sent only
				// when its start differs from the current one and its amount is positive.
				if (cost.getPeriod_multi_start() != null) {
					returnMap.put("periodMulti", "Y");
					returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start()));
					returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString());
					if (cost.getNext_period_multi_start() != null && cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() && cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0) {
						returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
						returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
					}
				} else {
					returnMap.put("periodMulti", "N");
				}
				// Space-holder data: a takeChargeRecord with a different plate gives
				// takeSpacePlate. Otherwise, an entry record whose occupy passport type is known
				// and differs from the session's type gives the occupy* fields.
				CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord) passSession.getAttribute("takeChargeRecord");
				if (takeChargeRecord != null) {
					if (takeChargeRecord.getEnter_plate() != null && !takeChargeRecord.getEnter_plate().equals(queryFee.getPlate_number())) {
						returnMap.put("takeSpacePlate", takeChargeRecord.getEnter_plate());
					}
				} else if (enterRecord.getEnter_time() != null && enterRecord.getOccupy_end_time() != null && enterRecord.getOccupy_passport_type_no() != null && enterRecord.getOccupy_passport_type_no().length() > 0 && enterRecord.getOccupy_plate() != null && !enterRecord.getOccupy_passport_type_no().equals(passSession.getPassportType().getPassport_type_no())) {
					CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(enterRecord.getOccupy_passport_type_no());
					if (pt != null) {
						returnMap.put("occupyPassType", pt.getPass_type().toString());
						returnMap.put("occupyPassTypeNo", pt.getPassport_type_no());
						returnMap.put("occupyPassTypeName", pt.getPassport_type_name());
						returnMap.put("occupyPlate", enterRecord.getOccupy_plate());
						returnMap.put("occupyStartTime", df.format(enterRecord.getEnter_time()));
						returnMap.put("occupyEndTime", df.format(enterRecord.getOccupy_end_time()));
					}
				}
				if (cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null) {
					returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
				}
				// The allowed stay comes from the MAXSTAY_TIME_LENGTH strategy. A missing,
				// unparsable or non-positive value gives 15. Example: "abc" gives 15, "-5" gives
				// 15, "30" gives 30.
				String stayValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
				int maxAllowMinus = 15;
				try {
					if (stayValue != null && stayValue.length() > 0) {
						maxAllowMinus = Integer.parseInt(stayValue);
					}
				} catch (Exception ex) {
				}
				if (maxAllowMinus <= 0) {
					maxAllowMinus = 15;
				}
				returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));
				returnMap.put("exitChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
				returnMap.put("exitChannelName", passSession.getPassChannel().getChannel().getChannel_name());
				// Parking time is counted from the entry record's time to the pass time. It can
				// differ from the charge length when the charge start is later.
				int parkingTimeMins = ServiceUtil.getMins(enterRecord.getEnter_time(), passTime);
				returnMap.put("parkingTimeMins", String.valueOf(parkingTimeMins));
				returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(parkingTimeMins));
				// Per-area lengths are sent as "aclj" only when more than one area is configured.
				// Each entry gets a parkLenDes added, and an entry whose parkLen is missing or not
				// a number is left without one.
				if (ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size() > 1 && cost.getAreaChargeLenList() != null && !cost.getAreaChargeLenList().isEmpty()) {
					for (Map<String, String> areaChargeLen : cost.getAreaChargeLenList()) {
						try {
							areaChargeLen.put("parkLenDes", applicationService.getTimeLenDes(Integer.parseInt(areaChargeLen.get("parkLen"))));
						} catch (Exception ex) {
						}
					}
					returnMap.put("aclj", GsonBuilder.create().toJson(cost.getAreaChargeLenList()));
				}
				returnMap.put("needFeeOrder", "1");
				returnMap.put(RETURN_CODE, "0");
				returnMap.put(RETURN_MSG, "需要交费");
			} else {
				// setEnterChargeFee may return the same map or a new one, so the result is
				// assigned back.
				if (passSession.getAttribute("PRE_ENTRY_RECORD_ID") != null) {// 当天预入场未出场
					returnMap = setEnterChargeFee(passSession, returnMap);
				} else if (passSession.getAttribute("ESCAPE_ORDER") != null) {// 欠费补交
					// Arrears: the identity, times and area come from the stored escape order,
					// while the amounts come from the session's cost.
					CarparkEscapeOrder escapeOrder = (CarparkEscapeOrder) passSession.getAttribute("ESCAPE_ORDER");

					ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					CarparkQueryFee queryFee = new CarparkQueryFee();
					queryFee.setQuery_time(ServiceUtil.getNow());
					queryFee.setPassport_number(escapeOrder.getPassport_number());
					queryFee.setMedium_type(escapeOrder.getMedium_type());
					queryFee.setEnter_time(escapeOrder.getEnter_time());
					queryFee.setPlate_number(escapeOrder.getPass_plate());
					queryFee.setEnter_record_no(escapeOrder.getEnter_record_no());
					queryFee.setCharge_start_time(escapeOrder.getEnter_time());
					queryFee.setShould_charge(cost.getShouldCharged());
					queryFee.setActual_charge_amount(cost.getActualCharge());
					queryFee.setDiscount_money(cost.getDiscountMoney());
					queryFee.setAlready_paid(cost.getAlready_paid());
					queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
					queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
					queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
					queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
					queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());
					if (cost.getChargeTimeMinutes() <= 0) {
						queryFee.setCharge_time_length(0);
					} else {
						queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
					}

					queryFee.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					queryFee.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					String operate_user_code = (String) returnMap.get("operate_user_code");
					if (operate_user_code == null || operate_user_code.length() == 0) {
						operate_user_code = "USER_SELF";
					}
					queryFee.setOperate_user_code(operate_user_code);
					String operate_user_name = (String) returnMap.get("operate_user_name");
					if (operate_user_name == null || operate_user_name.length() == 0) {
						operate_user_name = "自助缴费";
					}
					queryFee.setOperate_user_name(operate_user_name);
					String duty_no = (String) returnMap.get("duty_no");
					if (duty_no == null || duty_no.length() == 0) {
						duty_no = "0";
					}
					queryFee.setDuty_no(duty_no);
					queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
					queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());

					queryFee.setPassport_no(escapeOrder.getPassport_no());
					queryFee.setPass_type(escapeOrder.getPass_type());
					queryFee.setPassport_type_no(escapeOrder.getPassport_type_no());
					queryFee.setPassport_type_name(escapeOrder.getPassport_type_name());
					queryFee.setCar_type_no(escapeOrder.getExit_car_type_no());
					queryFee.setCar_type_name(escapeOrder.getExit_car_type_name());
					queryFee.setTran_area_no(escapeOrder.getArea_no());
					queryFee.setTran_area_name(escapeOrder.getArea_name());
					queryFee.setTran_channel_no(passSession.getPassChannel().getChannel().getChannel_no());
					queryFee.setTran_channel_name(passSession.getPassChannel().getChannel().getChannel_name());
					queryFee.setTran_user_no(escapeOrder.getCar_owner_no());
					queryFee.setTran_user_name(escapeOrder.getCar_owner_name());

					queryFee.setEnter_pay(2);// 欠费补交
					queryFee.setExit_record_no(escapeOrder.getExit_record_no());
					queryFee.setExit_time(escapeOrder.getExit_time());
					setQueryFeeDicount(cost, queryFee);
					returnMap.put("carparkQeuryFee", GsonBuilder.create().toJson(queryFee));
					returnMap.put("plateNumber", queryFee.getPlate_number());
					returnMap.put("passportNumber", queryFee.getPassport_number());
					returnMap.put("mediumType", queryFee.getMedium_type().toString());
					returnMap.put("enterTime", df.format(queryFee.getEnter_time()));
					returnMap.put("enterRecordNo", queryFee.getEnter_record_no());
					if (escapeOrder.getPass_type() != null) {
						returnMap.put("passType", escapeOrder.getPass_type().toString());
					}
					returnMap.put("exitTime", df.format(queryFee.getExit_time()));
					returnMap.put("chargeEndTime", df.format(queryFee.getExit_time()));

					returnMap.put("passTypeNo", escapeOrder.getPassport_type_no());
					returnMap.put("passTypeName", escapeOrder.getPassport_type_name());
					returnMap.put("carTypeNo", escapeOrder.getExit_car_type_no());
					returnMap.put("carTypeName", escapeOrder.getExit_car_type_name());
					returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
					returnMap.put("areaNo", escapeOrder.getArea_no());
					returnMap.put("areaName", escapeOrder.getArea_name());
					returnMap.put("areaLevel", escapeOrder.getArea_level().toString());
					returnMap.put("shouldCharge", cost.getShouldCharged().toString());
					returnMap.put("disountFee", cost.getDeduct_money().toString());
					returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());// 协次减免的金额
					returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
					returnMap.put("actualCharge", cost.getActualCharge().toString());
					returnMap.put("passChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
					returnMap.put("passChannelName", passSession.getPassChannel().getChannel().getChannel_name());
					returnMap.put("enterChannelNo", escapeOrder.getEnter_channel_no());
					returnMap.put("enterChannelName", escapeOrder.getEnter_channel_name());
					returnMap.put("exitChannelNo", escapeOrder.getExit_channel_no());
					returnMap.put("exitChannelName", escapeOrder.getExit_channel_name());
					if (escapeOrder.getExit_car_pic() != null && escapeOrder.getExit_car_pic().length() > 0) {
						returnMap.put("exitCarPic", escapeOrder.getExit_car_pic());
					}
					if (escapeOrder.getEnter_car_pic() != null && escapeOrder.getEnter_car_pic().length() > 0) {
						returnMap.put("enterCarPic", escapeOrder.getEnter_car_pic());
					}
					setDicountListToQueryMap(cost, returnMap);
					Date chargeStartTime = queryFee.getCharge_start_time();
					returnMap.put("chargeStartTime", df.format(chargeStartTime));
					int chargeLenMinus = cost.getChargeTimeMinutes();
					returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
					returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
					// Parking time here is the escape order's stay from entry to exit, not time up
					// to now.
					int parkingTimeMins = ServiceUtil.getMins(escapeOrder.getEnter_time(), escapeOrder.getExit_time());
					returnMap.put("parkingTimeMins", String.valueOf(parkingTimeMins));
					returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(parkingTimeMins));
					if (cost.getPeriod_multi_start() != null) {
						returnMap.put("periodMulti", "Y");
						returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start()));
						returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString());
						if (cost.getNext_period_multi_start() != null && cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() && cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0) {
							returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
							returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
						}
					} else {
						returnMap.put("periodMulti", "N");
					}
					if (cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null) {
						returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
					}
					// Arrears replies always allow 15 minutes. The strategy value is not read on
					// this path.
					returnMap.put("maxAllowMinus", "15");
					returnMap.put("needFeeOrder", "1");
					returnMap.put("enterPay", "2");// 欠费补交
					returnMap.put(RETURN_CODE, "0");
					returnMap.put(RETURN_MSG, "欠费补交");
				}
			}
		} else {
			// Fee data withheld. A non-exit channel gets "1". An exit channel gets "2" when no
			// entry record exists, or "1" with the exit cost details when one does. The message is
			// the same in all three cases.
			String plateNumer = passSession.getPassPlate();
			String msg = new StringBuilder("值班员正在确认 ").append(plateNumer).append(" 放行信息，请等待").toString();
			if (channelArea == null || (channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty())) {
				returnMap.put(RETURN_CODE, "1");
				returnMap.put(RETURN_MSG, msg);
			} else {
				CarparkPresenceRecord enterRecord = getEnterRecord(passSession);
				if (enterRecord == null) {
					returnMap.put(RETURN_CODE, "2");
					returnMap.put(RETURN_MSG, msg);
				} else {
					setExitCostPassSessionResult(passSession, returnMap);
					returnMap.put(RETURN_CODE, "1");
					returnMap.put(RETURN_MSG, msg);
				}
			}
		}
		return returnMap;
	}

	/**
	 * Adds the exit details of a session without building a fee order. Useful when fee data is
	 * withheld but the client should still see the stay. It returns the map unchanged for a null
	 * session, a channel without exit areas, or a missing entry record. A null map is replaced by
	 * a new one.
	 */
	public static Map<String, Object> setExitCostPassSessionResult(PassSession passSession,Map<String,Object> returnMap){
		if(returnMap==null){
			returnMap=new HashMap<>();
		}
		if(passSession==null){
			return returnMap;
		}
		ChannelArea channelArea= (ChannelArea) passSession.getAttribute("channelArea");
		if(channelArea==null||channelArea.getExitAreas()==null||channelArea.getExitAreas().isEmpty()){
			return returnMap;
		}
		CarparkPresenceRecord enterRecord=getEnterRecord(passSession);
		if(enterRecord==null){
			return returnMap;
		}
		Cost cost=(Cost) passSession.getAttribute("pass_cost");
		if(cost==null){
			cost=new Cost();
		}
		// The allowed-stay rule is the same as in setQueryPassSessionResult: the strategy value,
		// or 15 when missing, bad or not positive.
		String sv=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
		int maxAllowMinus=15;
		try{
			if(sv!=null&&sv.length()>0){
				maxAllowMinus=Integer.parseInt(sv);
			}
		}catch(Exception ee){	
		}
		if(maxAllowMinus<=0){
			maxAllowMinus=15;
		}
		returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));
		returnMap.put("exitChannelNo", passSession.getPassChannel().getChannel().getChannel_no());
		returnMap.put("exitChannelName",passSession.getPassChannel().getChannel().getChannel_name());
		returnMap.put("plateNumber", passSession.getPassPlate());
		returnMap.put("passportNumber", passSession.getPassport().getPassport_number());
		if(passSession.getPassport().getMedium_type()!=null){
			returnMap.put("mediumType", passSession.getPassport().getMedium_type().toString());
		}
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		returnMap.put("enterTime", df.format(enterRecord.getEnter_time()));
		returnMap.put("enterRecordNo",enterRecord.getEnter_record_no());
		returnMap.put("enterChannelNo", enterRecord.getEnter_channel_no());
		returnMap.put("enterChannelName", enterRecord.getEnter_channel_name());
		returnMap.put("passType", passSession.getPassportType().getPass_type().toString());
		returnMap.put("passTypeNo", passSession.getPassportType().getPassport_type_no());
		returnMap.put("passTypeName", passSession.getPassportType().getPassport_type_name());
		returnMap.put("carTypeNo", passSession.getCarType().getCar_type_no());
		returnMap.put("carTypeName", passSession.getCarType().getCar_type_name());
		returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
		
		returnMap.put("areaNo", enterRecord.getArea_no());
		returnMap.put("areaName", enterRecord.getArea_name());
		if(enterRecord.getArea_level()!=null){
			returnMap.put("areaLevel", enterRecord.getArea_level().toString());
		}
		returnMap.put("shouldCharge", cost.getShouldCharged().toString());
		returnMap.put("disountFee",cost.getDeduct_money().toString());
		returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());
		returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
		returnMap.put("actualCharge",cost.getActualCharge().toString());
		// The charge start falls back to the entry time. A key is put only when one of the two is
		// known.
		Date chargeStartTime=cost.getCharge_start_time();
		if(chargeStartTime==null){
			chargeStartTime=enterRecord.getEnter_time();
		}
		if(chargeStartTime!=null){
			returnMap.put("chargeStartTime", df.format(chargeStartTime));
		}
		// A negative charge time is sent as 0. Zero is kept as it is.
		int chargeLenMinus=cost.getChargeTimeMinutes();
		if(chargeLenMinus<0){
			chargeLenMinus=0;
		}
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));
		returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
		Date passTime=(Date) passSession.getAttribute("passTime");
		if(passTime==null){
			passTime=ServiceUtil.getNow();
		}
		returnMap.put("exitTime",df.format(passTime));
		returnMap.put("chargeEndTime", df.format(passTime));
		// parkingTimelen repeats parkingTimeMins under a second key, so clients reading either
		// name get the same value.
		int paringMins=ServiceUtil.getMins(enterRecord.getEnter_time(), passTime);
		returnMap.put("parkingTimeMins", String.valueOf(paringMins));
		returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(paringMins));
		returnMap.put("parkingTimelen", String.valueOf(paringMins));
		// As in the exit fee branch, per-area lengths are sent only when more than one area is
		// configured.
		if(ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size()>1){
			//多个区域才输出
			if(cost.getAreaChargeLenList()!=null&&!cost.getAreaChargeLenList().isEmpty()){
				for(Map<String,String> sx:cost.getAreaChargeLenList()){
					try{
						sx.put("parkLenDes",applicationService.getTimeLenDes(Integer.parseInt(sx.get("parkLen"))));
					}catch(Exception ee){		
					}
				}
				returnMap.put("aclj",GsonBuilder.create().toJson(cost.getAreaChargeLenList()));
			}
		}
		setDicountListToQueryMap(cost, returnMap);
		return returnMap;
	}

	/**
	 * Returns the presence record stored for the session's chosen exit area. It returns null when
	 * the area, the map or the entry is missing, or when the map is empty.
	 */
	private static CarparkPresenceRecord getEnterRecord(PassSession passSession){
		CarparkPresenceRecord enterRecord=null;
		CarparkArea exitArea=(CarparkArea) passSession.getAttribute("PASS_EXIT_AREA");
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap=(Map<String, CarparkPresenceRecord>) passSession.getAttribute("areaPresenceRecordMap");
		if(areaPresenceRecordMap!=null&&!areaPresenceRecordMap.isEmpty()&&exitArea!=null){
			enterRecord=areaPresenceRecordMap.get(exitArea.getArea_no());
		}
		return enterRecord;
	}

	/**
	 * Stores an invoice order once. An invoice_order_no that already exists is skipped and still
	 * answered with success, so resends do no harm. A new order is inserted, and its cloud order
	 * numbers are marked on the transactions with invoice_status 2, in one session. Any failure
	 * becomes responseCode "1".
	 */
	@Override
	public ResultResponse invoiceSuccess(CarparkInvoiceOrder invoiceOrder,
			Map<String, Object> context) throws Exception {
		ResultResponse r=new ResultResponse();
		try{
			CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// The existence check runs outside the insert session. Two calls at the same moment
			// for the same number can both see a count of 0.
			long count=daoService.selectCount(new SearchParam(daoService.getTableName(CarparkInvoiceOrder.class))
					.addEQ("invoice_order_no", invoiceOrder.getInvoice_order_no())
					);
			if(count==0L){
				SqlSession session=daoService.openSqlSession();
				try{
					daoService.insert(session,invoiceOrder);
					if(invoiceOrder.getCloudOrderNos()!=null&&!invoiceOrder.getCloudOrderNos().isEmpty()){
						CommonParam updateP=new CommonParam(daoService.getTableName(CarparkTransaction.class));
						// A single order number uses an equality match. Several use an IN list.
						if(invoiceOrder.getCloudOrderNos().size()==1){
							updateP.addEQ("order_no", invoiceOrder.getCloudOrderNos().get(0));
						}else{
							updateP.addINList("order_no", invoiceOrder.getCloudOrderNos());
						}
						updateP.addUpdate("invoice_status", 2);
						updateP.addUpdate("invoice_cloud_no",invoiceOrder.getInvoice_cloud_no());
						daoService.update(session,updateP);
					}
					session.commit();
				}catch(Exception ex){
					session.rollback();
					throw ex;
				}finally{
					session.close();
				}
			}
			r.setResponseCode("0");
			r.setResponseMsg("success");
		}catch(Throwable e){
			r.setResponseCode("1");
			r.setResponseMsg("操作失败,远程异常:"+e.getMessage());
			ServiceLog.getLog().warn("处理电子发票订单异常！", e);
		}
		return r;
	}

	/**
	 * Sets invoice_status 1 on one transaction by id. A missing or non-numeric tranId throws
	 * inside the try and becomes responseCode "1".
	 */
	@Override
	public ResultResponse invoiceOfflineSuccess(Map<String, String> paramMap,
			Map<String, Object> context) throws Exception {
		ResultResponse r=new ResultResponse();
		try{
			Long tranId=Long.valueOf(paramMap.get("tranId"));
			CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CommonParam updateP=new CommonParam(daoService.getTableName(CarparkTransaction.class));
			updateP.addEQ("id", tranId);
			updateP.addUpdate("invoice_status", 1);
			daoService.update(updateP);
			r.setResponseCode("0");
			r.setResponseMsg("success");
		}catch(Throwable e){
			r.setResponseCode("1");
			r.setResponseMsg("操作失败,远程异常:"+e.getMessage());
			ServiceLog.getLog().warn("处理电子发票订单异常！", e);
		}
		return r;
	}

	/**
	 * The three scan-pay methods pass the request to the matching ApplicationService method and
	 * add responseCode "0" to its result map. The service's business result stays in its own keys,
	 * and exceptions reach the caller.
	 */
	@Override
	public Map<String, Object> doScanCodePay(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerScanCodePay(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> doQueryScanPaySate(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerQueryScanPayState(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> doCancelScanPayOrder(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerCancelScanPay(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	/**
	 * Stores dispatch tasks for other hosts and starts running them at once in the background. A
	 * host with host_use 1 drops the request but still replies success.
	 */
	@Override
	public Map<String, Object> proxyExeDispathTask(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
		CarparkLocalConfig config=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config.getHost_use()==1){
			ServiceLog.getLog().warn("本机为岗亭客户端，不应该有程序远程调用此实现！丢弃："+paramMap);
			Map<String,Object>  resultMap=new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			return resultMap;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String taskListJson=(String) paramMap.get("dispatchTaskList");
		// A null or empty task list stores nothing and replies success.
		List<CarparkDispatchTask> taskList=GsonBuilder.create().fromJson(taskListJson, new TypeToken<List<CarparkDispatchTask>>(){}.getType());
		List<CarparkDispatchTask>  exeTaskList=new LinkedList<CarparkDispatchTask>();
		if(taskList!=null&&!taskList.isEmpty()){
			String localHostNo=ServiceUtil.getServiceContext().getLocalHostNo();
			Map<String, CarparkHost> hostMap=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			Date now=ServiceUtil.getNow();
			for(CarparkDispatchTask t:taskList){
				// Tasks missing host number, JSON data or service name are dropped, and so are
				// tasks addressed to this host. Tasks for hosts missing from the cache are dropped
				// with a warning.
				if(t.getHost_no()==null||t.getHost_no().length()==0
						||t.getJson_data()==null||t.getJson_data().length()==0
						||t.getService_name()==null||t.getService_name().length()==0
						||localHostNo.equals(t.getHost_no())){
					continue;
				}
				if(!hostMap.containsKey(t.getHost_no())){
					ServiceLog.getLog().warn("无效指派主机："+t.getHost_no()+",这将丢弃任务："+t.getService_name()+", "+t.getJson_data());
					continue;
				}
				t.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				t.setCreated_time(now);
				// Each kept task gets a sequence id, this carpark and project, and one shared
				// creation time before anything is inserted.
				t.setId(commonDaoService.getSequece("ck_carpark_dispatch_task_seq"));
				t.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				exeTaskList.add(t);
			}
		}
		//-----------------保存数据库
		if(exeTaskList!=null&&exeTaskList.isEmpty()==false){
			// All tasks go into one session. One failed insert rolls back all of them and the
			// exception is rethrown, so the async run below only starts after a full commit.
			SqlSession session=commonDaoService.openSqlSession();
			try{
				for(CarparkDispatchTask task:exeTaskList){
					commonDaoService.insert(session, task);
				}
				session.commit();
			}catch(Exception ex){
				session.rollback();
				throw ex;
			}finally{
				session.close();
			}
			//--------立即异步执行一次任务---------
			ApplicationService appSrvice=ServiceUtil.getServiceContext().getService(ApplicationService.class);
			appSrvice.asynTryRunDispatchTask(exeTaskList);
		}
		Map<String,Object>  resultMap=new LinkedHashMap<>();
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	/**
	 * Stores a plate's car type, where the newest last_updated_time wins. A new plate is inserted.
	 * A known plate is updated only when the incoming time is not older, so equal times do update.
	 * Example: stored 10:00, incoming 09:59 is ignored; incoming 10:00 updates. Requests without
	 * plate or car type only get the success reply.
	 */
	@Override
	public Map<String, Object> syncLocalCartypeMer(Map<String, String> paramMap,Map<String, Object> context) throws Exception {
		String car_type_no=paramMap.get("car_type_no");
		String plate_number=paramMap.get("plate_number");
		if(car_type_no!=null&& car_type_no.length()>0 && plate_number!=null&&plate_number.length()>0){
			String last_updated_time0=paramMap.get("last_updated_time");
			Date last_updated_time=null;
			// A missing time means now. A text that does not parse throws before the lock is
			// taken, and the exception reaches the caller.
			if(last_updated_time0!=null&&last_updated_time0.length()>0){
				last_updated_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(last_updated_time0);
			}
			if(last_updated_time==null){
				last_updated_time=ServiceUtil.getNow();
			}
			// The lock is per plate, so the read and then insert or update for one plate cannot
			// overlap with a second request for it.
			String lockkey="handleMpdofyPlateCarType_"+plate_number;
			KeyLockManager keyLockManager=ServiceUtil.getServiceContext().getKeyLockManager();
			Object lock=keyLockManager.getLock(lockkey);
			try{
				CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				synchronized(lock){
					CarparkPlateCarType platecarType=commonDaoService.selectOne(new SearchParam().addEQ("plate_number", plate_number), CarparkPlateCarType.class);
					if(platecarType==null){
						platecarType=new CarparkPlateCarType();
						platecarType.setCar_type_no(car_type_no);
						platecarType.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
						platecarType.setProject_id(ServiceUtil.getServiceContext().getProjectId());
						ApplicationService appService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
						long plateCarTypeid=appService.createLocalRecordSeq("ck_carpark_plate_car_type_seq");
						platecarType.setId(plateCarTypeid);
						platecarType.setLast_updated_time(last_updated_time);
						platecarType.setPlate_number(plate_number);
						commonDaoService.insert(platecarType);
					}else{
						Date d=platecarType.getLast_updated_time();
						if(d==null||d.getTime()<=last_updated_time.getTime()){
							CommonParam p=new CommonParam(commonDaoService.getTableName(CarparkPlateCarType.class));
							p.addEQ("plate_number", plate_number);
							p.addUpdate("last_updated_time",last_updated_time);
							p.addUpdate("car_type_no", car_type_no);
							commonDaoService.update(p);
						}
					}
				}
			}catch(Exception ex){
				ServiceLog.getLog().warn("",ex);
			}finally{
				keyLockManager.releaseLock(lock);
			}
        }
        Map<String,Object>  resultMap=new LinkedHashMap<>();
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> doSenselessPay(Map<String, Object> paramMap,
			Map<String, Object> context) throws Exception {
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Map<String,Object>  resultMap=applicationService.doServerSenselessPay(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	/**
	 * Raises the barrier of a plate recognition camera that this host manages and waits up to 5 s
	 * for the device. responseCode is always "0". The outcome is in opType: PARAM_ERROR, OP_ERROR
	 * or SUCCESS, with opMsg giving the reason. Only a success raises an InformationEvent.
	 */
	@Override
	public Map<String, Object> triggerCameraOpenPole(final Map<String, String> paramMap, Map<String, Object> context) {
		String camera_no = paramMap.get("camera_no");
		String op_soruce = paramMap.get("op_soruce");
		final String op_sourceName;
		// op_soruce "0", "1" and "2" choose the caller label used in the event text. Any other
		// value uses the generic label.
		if ("0".equals(op_soruce)) {
			op_sourceName = "局域网远程调用";
		} else if ("1".equals(op_soruce)) {
			op_sourceName = "云端远程调用";
		} else if ("2".equals(op_soruce)) {
			op_sourceName = "第三方程序远程调用";
		} else {
			op_sourceName = "远程调用";
		}

		if (camera_no != null && camera_no.length() != 0) {
			Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
			if (eq == null) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号,或非本机管理相机编号");
				return resultMap;
			}

			// 33: plate recognition camera
			if (eq.getType() != 33) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号");
				return resultMap;
			}

			EquipmentAction action = eq.getEquipmentAction();
			// The camera's action must be able to drive a barrier. A camera without one answers
			// OP_ERROR.
			if (!(action instanceof RoadBarrierAction)) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "该相机不支持此操作");
				return resultMap;
			}

			boolean success = false;
			String opMsg = null;
			RoadBarrierAction raction = (RoadBarrierAction) action;
			OperationFuture<Integer> opF = raction.doRaisePoleAction();
			try {
				// A null result inside the wait counts as a timeout. 0 is success and any other
				// code is a failure.
				Integer resultCode = opF.get(5L, TimeUnit.SECONDS);
				if (resultCode == null) {
					// 响应超时
					opMsg = "操作超时";
				} else if (resultCode.intValue() == 0) {
					success = true;
					opMsg = "操作成功";
				} else {
					opMsg = "操作失败";
				}
			} catch (Exception ex) {
				// The future's own exception is preferred: a TimeoutException gives the timeout
				// text, any other gives its message. Without one, the caught exception's message
				// is used, or "未知" when it is blank.
				if (opF.getException() != null) {
					if (opF.getException() instanceof TimeoutException) {
						opMsg = "操作超时";
					} else {
						opMsg = "操作失败！原因：" + opF.getException().getMessage();
					}
				} else {
					String ex_msg = ex.getMessage();
					if (ex_msg == null || ex_msg.length() == 0) {
						ex_msg = "未知";
					}
					opMsg = "操作失败！原因：" + ex_msg;
				}
			}

			Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			if (success) {
				resultMap.put("opType", "SUCCESS");
				resultMap.put("opMsg", "操作成功");
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, op_sourceName + "对车牌识别相机 " + eq.getName() + "[" + eq.getIp() + "] 进行了一次起杆操作", 1));
			} else {
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", opMsg);
			}
			return resultMap;

		} else {
			// The missing-parameter text appends camera_no, so it ends with "null" or with
			// nothing.
			Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			resultMap.put("opType", "PARAM_ERROR");
			resultMap.put("opMsg", "缺少参数：" + camera_no);
			return resultMap;
		}

	}

	/**
	 * Lowers the barrier through a plate recognition camera. Checks, timeout and replies are the
	 * same as for raising. On success it also records an exception pass on the camera's first
	 * channel, in the background.
	 */
	@Override
	public Map<String, Object> triggerCameraDownPole(final Map<String, String> paramMap, Map<String, Object> context) {
		String camera_no = paramMap.get("camera_no");
		String op_soruce = paramMap.get("op_soruce");
		final String op_sourceName;
		if ("0".equals(op_soruce)) {
			op_sourceName = "局域网远程调用开闸";
		} else if ("1".equals(op_soruce)) {
			op_sourceName = "云端远程调用开闸";
		} else if ("2".equals(op_soruce)) {
			op_sourceName = "第三方程序远程调用开闸";
		} else {
			op_sourceName = "远程调用开闸";
		}

		if (camera_no != null && camera_no.length() != 0) {
			Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
			if (eq == null) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号,或非本机管理相机编号");
				return resultMap;
			}

			// 33: plate recognition camera
			if (eq.getType() != 33) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号");
				return resultMap;
			}

			EquipmentAction action = eq.getEquipmentAction();
			if (!(action instanceof RoadBarrierAction)) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "该相机不支持此操作");
				return resultMap;
			}

			boolean success = false;
			String opMsg = null;
			RoadBarrierAction raction = (RoadBarrierAction) action;
			OperationFuture<Integer> opF = raction.doDownPoleAction();
			try {
				Integer resultCode = opF.get(5L, TimeUnit.SECONDS);
				if (resultCode == null) {
					// 响应超时
					opMsg = "操作超时";
				} else if (resultCode.intValue() == 0) {
					success = true;
					opMsg = "操作成功";
				} else {
					opMsg = "操作失败";
				}
			} catch (Exception ex) {
				if (opF.getException() != null) {
					if (opF.getException() instanceof TimeoutException) {
						opMsg = "操作超时";
					} else {
						opMsg = "操作失败！原因：" + opF.getException().getMessage();
					}
				} else {
					String ex_msg = ex.getMessage();
					if (ex_msg == null || ex_msg.length() == 0) {
						ex_msg = "未知";
					}
					opMsg = "操作失败！原因：" + ex_msg;
				}
			}

			Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			if (success) {
				resultMap.put("opType", "SUCCESS");
				resultMap.put("opMsg", "操作成功");
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, op_sourceName + "对车牌识别相机 " + eq.getName() + "[" + eq.getIp() + "] 进行了一次落杆操作", 1));
				
				// Only the camera's first channel is used. A camera with no channel, or a channel
				// not managed here, gets no pass record.
				List<String> channelIst = eq.getChannelNos();
				if (channelIst != null && !channelIst.isEmpty()) {
					String channelNo = channelIst.get(0);
					final PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
					if (passChannel != null) {
						final String userCode = "ORTHER_APP_USER_CODE";
						final String userName = "第三方应用";
						final String des = op_sourceName;
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							@Override
							public void run() {
								// If the channel's last session was cancelled, its plate goes on
								// the pass record and the session moves to CAR_LEAVING. Otherwise
								// the record has no plate and no session changes.
								PassSession cancelSession = passChannel.getLastSession();
								String plate = null;
								if (cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
									plate = cancelSession.getPassPlate();
								}
								passChannel.exceptionPass(false, 0, "0", des, plate, userCode, userName);
								if (cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
									// 当作已开闸
									cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
								}						
							}														
						});
					}
				}
				
			} else {
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", opMsg);
			}
			return resultMap;

		} else {
			Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			resultMap.put("opType", "PARAM_ERROR");
			resultMap.put("opMsg", "缺少参数：" + camera_no);
			return resultMap;
		}

	}

	/**
	 * Asks a plate recognition camera to run one recognition and waits up to 5 s for the trigger
	 * to be accepted. A plate read within 4000 ms reaches the pooled callback, which clears the
	 * wait marker and raises an event with the plate. Timeouts and failed triggers clear the
	 * marker too. The reply codes follow the barrier methods.
	 */
	@Override
	public Map<String,Object> triggerCameraSoftReg(Map<String,String> paramMap , Map<String,Object> context) {
		String camera_no = paramMap.get("camera_no");
		String op_soruce = paramMap.get("op_soruce");
		String op_sourceName;
		if("0".equals(op_soruce)) {
			op_sourceName = "局域网远程调用";
		}else if( "1".equals(op_soruce) ) {
			op_sourceName = "云端远程调用";
		}else if("2".equals(op_soruce)) {
			op_sourceName = "第三方程序远程调用";
		}else {
			op_sourceName = "远程调用";
		}
		
		// Unlike the barrier methods, the missing-parameter text names the parameter instead of
		// appending its value.
		if( camera_no == null || camera_no.length() == 0 ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 

			resultMap.put("opType", "PARAM_ERROR");
			resultMap.put("opMsg", "缺少参数：camera_no");
			return resultMap;
		}
		
		final Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
		if( eq == null ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 
			
			resultMap.put("opType", "OP_ERROR");
			resultMap.put("opMsg", "无效相机编号,或非本机管理相机编号");
			return resultMap;
		}
		
		if( eq.getType() != 33 ) {//车牌识别相机才能软触发
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 
			
			resultMap.put("opType", "OP_ERROR");
			resultMap.put("opMsg", "无效相机编号");
			return resultMap;
		}
		
		EquipmentAction action = eq.getEquipmentAction();
		if( !( action instanceof PlateRegCameraAction) ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 
			
			resultMap.put("opType", "OP_ERROR");
			resultMap.put("opMsg", "该相机不支持此操作");
			return resultMap;			
		}
		
		// One pending callback per channel and camera. Example: channel "C1" and camera "E9" give
		// "C1_E9_triggerRegPlate". The camera's first channel is used without a check that one
		// exists.
		final String key = new StringBuilder(String.valueOf(eq.getChannelNos().get(0))).append("_").append(eq.getEquipmentNo()).append("_triggerRegPlate").toString();
		// onException only clears the wait marker. No event is raised for a failed recognition.
		ObjectCreateCallback<String> regPlateCallback = new ObjectCreateCallback<String>() {//车牌识别后的回调，发出提示事件
			@Override
			public void createSuccess(String plateNo) {
				eq.removeAttribute("waitTriggerRegPlate");
				String msg = new StringBuilder(String.valueOf(op_sourceName)).append(" 对车牌识别相机 ").append(eq.getName()).append("[").append(eq.getIp()).append("]进行了软触发操作,成功识别车牌:").append(plateNo).toString();
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 1 ));
			}
			
			public void onException(Throwable error) {
				eq.removeAttribute("waitTriggerRegPlate");
			}
		};
		// Any earlier callback under the same key is removed first, so a repeated trigger replaces
		// the pending wait instead of adding a second one.
		ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);//这里有可能重复添加，先移除
		ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, regPlateCallback,new TimeoutObjectPool.TimeoutCallback() {
			public void onTimeout(Object timedOutKey, Object timedOutValue) throws Exception {
				eq.removeAttribute("waitTriggerRegPlate");
			}
		}, 4000L, TimeUnit.MILLISECONDS);//4000毫秒超时
		
		// The marker holds the trigger time. It is set after the callback is pooled and before the
		// trigger is sent.
		eq.setAttribute("waitTriggerRegPlate", ServiceUtil.getServiceContext().currentTimeMillis() );//即刻放入
		
		boolean success = false;
		String opMsg;
		PlateRegCameraAction raction = (PlateRegCameraAction) action;
		OperationFuture<Integer> opF = raction.triggerRegPlate();
		
		// A trigger that fails, returns a non-zero code or times out removes both the marker and
		// the pooled callback. A late recognition then has nothing to call.
		opF.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {//触发失败时清理等待状态
			public void operationComplete(OperationFuture<Integer> x) {
				if( x.getException() != null || x.getResult() == null || x.getResult() != 0 ) {
					doErr();
				}
			}
			public void waitCompleteTimeout() {	
				doErr();
			}
			private void doErr() {
				eq.removeAttribute("waitTriggerRegPlate");
				ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);//触发失败，移除等待回调
			}
		});
		
		try {
			// The wait result maps to the reply the same way as in the barrier methods.
			Integer result = opF.get(5L, TimeUnit.SECONDS);
			if( result == null ) {
				opMsg = "操作超时";
			}else if( result == 0 ) {
				success = true;
				opMsg = "操作成功";
			}else {
				opMsg = "操作失败";
			}
		}catch( Exception ex ) {
			if( opF.getException() != null ) {	
				if( opF.getException() instanceof TimeoutException ) {
					opMsg = "操作超时";
				}else {
					opMsg = new StringBuilder("操作失败！原因：").append(opF.getException().getMessage()).toString();
				}
			}else {
				String err = ex.getMessage();
				if( err == null || err.length() == 0 ) {
					err = "未知";
				}
				opMsg = new StringBuilder("操作失败！原因：").append(err).toString();
			}						
		}
		
		Map<String,Object> resultMap = new LinkedHashMap<>( );
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS"); 
		if(success) {
			resultMap.put("opType", "SUCCESS");	
			resultMap.put("opMsg", "操作成功");
		}else {
			resultMap.put("opType", "OP_ERROR");		
			resultMap.put("opMsg", opMsg);
		}
		return resultMap;
	}

	/**
	 * Confirms ("1") or cancels ("0") the first automatically raised dialog on a channel. Any
	 * other option is a PARAM_ERROR. Manual dialogs are not affected, and when none is open the
	 * reply is NO_DIALOG. responseCode is always "0".
	 */
	@Override
	public Map<String,Object> passConfirmOption(Map<String,String> paramMap , Map<String,Object> context) {
		String channel_no = paramMap.get("channel_no");
		String option = paramMap.get("option");
		
		if( channel_no == null || channel_no.length() == 0 ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 

			resultMap.put("opType", "PARAM_ERROR");
			resultMap.put("opMsg", "缺少参数：channel_no");
			return resultMap;
		}
		
		if( option == null || option.length() == 0 ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 

			resultMap.put("opType", "PARAM_ERROR");
			resultMap.put("opMsg", "缺少参数：option");
			return resultMap;
		}
		
		if( !"0".equals(option) && !"1".equals(option) ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 

			resultMap.put("opType", "PARAM_ERROR");
			resultMap.put("opMsg", new StringBuilder("无效option参数值：").append(option).toString());
			return resultMap;
		}
		
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channel_no); 
		if( passChannel == null ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 

			resultMap.put("opType", "SERVICE_ERROR");
			resultMap.put("opMsg", "通道不存在！或不是本机管理的通道");
			return resultMap;		
		}
		
		PassSession session = null;
		// Only the first matching session is acted on, even when several dialogs are open.
		for( PassSession s : passChannel.getSessions() ) {
			if( s.getSessionState() == PassSession.SessionState.OPEN_DIALOG && s.getReadPassportNumberEvent() != null && !s.getReadPassportNumberEvent().isManualTrigger() ) {//手动触发的弹框通道确认不能动作
				session = s;
				break;
			}
		}
		if( session == null ) {
			Map<String,Object> resultMap = new LinkedHashMap<>( );
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS"); 

			resultMap.put("opType", "NO_DIALOG");
			resultMap.put("opMsg", "没有车牌识别要处理的弹框");
			return resultMap;		
		}
		String plate_number = session.getPassPlate();
		// Logging runs in try and the action in finally, so the confirm or cancel still happens if
		// logging throws.
		try {
			ServiceLog.getLog().info(new StringBuilder("通道:").append(passChannel.getChannel().getChannel_name()).append(", 车牌:").append(plate_number).append(", 接收到一个远程操作信号，放行已 ").append("1".equals(option) ? "确认" : "取消").toString());
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name()))
					.append(": 放行车牌: ").append(plate_number).append(", 接收到一个远程操作: ").append("1".equals(option) ? "确认" : "取消").append("放行").toString(), 1));
		}finally {
			// Confirm sets THIRD_INVOKE_PASS and runs the filters after the session's confirm
			// filter. If they throw, the method returns SAVE_PASS_DATA_ERROR at once and the
			// dialog callback below is not reached.
			if( "1".equals(option) ) {
				try {
					session.setAttribute("THIRD_INVOKE_PASS", Boolean.TRUE );
					ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session, session.getConfirmPassFilter() );
				}catch( Exception ex ) {
					ServiceLog.getLog().warn("保存放行数据异常！" , ex );
					String message = new StringBuilder(String.valueOf(session.getPassChannel().getChannel().getChannel_name()))
							.append("放行异常！内部错误！").toString();
					ServiceUtil.getServiceContext().getCarparkEventListenerManager( )
							.syncThrowEvent(new InformationEvent(session, message , 4));
					Map<String,Object> resultMap = new LinkedHashMap<>( );
					resultMap.put("responseCode", "0");
					resultMap.put("responseMsg", "SUCCESS"); 

					resultMap.put("opType", "SAVE_PASS_DATA_ERROR");
					resultMap.put("opMsg", "放行失败! 内部错误，保存放行数据异常");
					return resultMap;	
				}
			}else {
				// Cancel saves the dialog's cancel record when one exists. GUI_CANCEL and CANCELED
				// are set in an inner finally, so a failed save still cancels the session.
				try {
					if( session.getOpenDialogCacnelRecord() != null ) {
						session.doSaveCancelPassRecrodIfExist( true , true );//如有取消记录则保存
					}
				}catch( Exception ex ) {
					ServiceLog.getLog().error("保存取消发行记录异常");
				}finally {
					session.setAttribute("GUI_CANCEL", Boolean.TRUE );
					session.setSessionState(PassSession.SessionState.CANCELED);
				}
			}
			// The dialog is closed after the session state has changed, both after a successful
			// confirm and after a cancel.
			ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
			if( callback != null ) {
				callback.doClosePassDialog(session);
			}
		}
		
		
		// The reply carries the plate read from the session before the action ran.
		final String fcardNo = plate_number;
		Map<String,Object> resultMap = new LinkedHashMap<>( );
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS"); 

		resultMap.put("opType", "SUCCESS");
		resultMap.put("opMsg", "操作成功");
		resultMap.put("plate_number", fcardNo);
		return resultMap;		
	}	

	/**
	 * Add and remove change the copy-on-write list. Loops already running in synDBRecord keep
	 * their snapshot and are not affected.
	 */
	@Override
	public void addSyncRecordDataListener( SyncRecordDataListener l  ) {
		syncRecordDataListeners.add(l);
	}

	@Override
	public void removeSyncRecordDataListener( SyncRecordDataListener l ) {
		syncRecordDataListeners.remove(l);
	}

	/**
	 * Returns the live list itself, so callers see later changes and can change it through this
	 * reference too.
	 */
	@Override
	public Collection<SyncRecordDataListener> getSyncRecordDataListeners() {
		return syncRecordDataListeners;
	}

	/**
	 * Opens every barrier on a channel. It reports success as soon as one barrier answers 0, then
	 * records an exception pass in the background. responseCode is always "0". returnCode is "403"
	 * for a missing channel, "501" for an unknown channel, no barrier or failure, and "0" for
	 * success.
	 */
	@Override
	public Map<String,Object> channelOpenPole( Map<String,String> param , Map<String,Object> context) {
		String channelNo = param.get("channelNo");
		
		Map<String,Object> resultMap = new LinkedHashMap<>( );
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS"); 

		
		
		if( channelNo == null || channelNo.length() == 0 ) {
			resultMap.put("returnCode", "403");
			resultMap.put("returnMsg", "缺少参数：channelNo");
			return resultMap;		
		}
		
		final PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo); 
		if( passChannel == null ) {
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "不是本机管理的通道");
			return resultMap;					
		}
		// Missing operator code and name fall back to the cloud defaults, and these end up on the
		// exception pass record.
		String opUserCode = param.get("opUserCode");
		if( opUserCode == null || opUserCode.length() == 0 ) {
			opUserCode = "USER_CLOUD_CODE";
		}
		String opUserName = param.get("opUserName");
		if( opUserName == null || opUserName.length() == 0 ) {
			opUserName = "云端用户";
		}
		
		
		final List<OperationFuture<Integer>> operationFuture = passChannel.openPole(null);
		if( operationFuture == null || operationFuture.isEmpty() ) {
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "该通道下未配置道闸");
			return resultMap;	
		}else {
			String opDes = param.get("opDes");
			if( opDes == null || opDes.length() == 0 ) {
				opDes = "云端远程开闸";
			}
			boolean success = false;
			final String des = opDes;
			// Each future gets up to 5 s, one after another. The loop stops at the first success.
			// Example: with two barriers, the first timing out and the second answering 0, the
			// call waits about 5 s plus the second answer.
			for( OperationFuture<Integer> f : operationFuture ) {
				try {
					Integer answer = f.get(5000L , TimeUnit.MILLISECONDS);
					if( answer != null && answer == 0 ) {
						success = true;
					}
				}catch( Exception ex ) {
				}
				if( success ) {
					break;
				}
			}
			// The pass record is written on the work pool after the reply is built. The
			// cancelled-session handling matches triggerCameraDownPole.
			if( success ) {//开闸成功后异步记录异常放行
				String userCode = opUserCode;
				String userName = opUserName;
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						PassSession cancelSession = passChannel.getLastSession();
						String plate = null;
						if( cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED ) {//刚发生了取消，要把它更新掉
							plate = cancelSession.getPassPlate();
						}
						passChannel.exceptionPass( false , 0 , "0" , des , plate , userCode , userName);		
						if( cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED  ) {
							cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
						}
					}
				});

				
				resultMap.put("returnCode", "0");
				resultMap.put("returnMsg", "开闸成功");
							
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name())).append(": ").append(opDes).toString(), 1));
			}else {
				resultMap.put("returnCode", "501");
				resultMap.put("returnMsg", "开闸失败");
			}
			return resultMap;
		}
	}

	/**
	 * Lowers every barrier on a channel. The codes and the 5 s per-future wait are the same as in
	 * channelOpenPole. Success only raises an InformationEvent and writes no pass record.
	 */
	@Override
	public Map<String, Object> channelDownPole(Map<String, String> paramMap, Map<String, Object> context) {
		String channelNo = paramMap.get("channelNo");
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		if(channelNo==null||channelNo.length()==0){
			resultMap.put("returnCode", "403");
			resultMap.put("returnMsg", "缺少参数：channelNo");
			return resultMap;
		}
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null){
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "不是本机管理的通道");	
			return resultMap;
		}
		List<OperationFuture<Integer>> operationFuture = passChannel.downPole();
		if(operationFuture==null||operationFuture.isEmpty()){
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "该通道下未配置道闸");	
			return resultMap;
		}
		boolean success = false;
		for(OperationFuture<Integer> f:operationFuture){
			try {
				Integer result = f.get(5000, TimeUnit.MILLISECONDS);
				if(result!=null&&result==0){
					success = true;
				}
			} catch (Exception e) {
			}
			if(success){
				break;
			}
		}
		String opDes = paramMap.get("opDes");
		if(opDes==null||opDes.length()==0){
			opDes = "云端远程落杆";
		}
		if(success){
			resultMap.put("returnCode", "0");
			resultMap.put("returnMsg", "关闸成功");
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
					new InformationEvent(this, passChannel.getChannel().getChannel_name()+": "+opDes, 1)
					);
			return resultMap;
		}else{
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "关闸失败");						
			return resultMap;
		}

	}

	/**
	 * Asks ApplicationService to close the confirm dialog on a channel for another passport than
	 * the one given. Here the 403 errors go in responseCode, while most other calls use
	 * returnCode. Success is "0" with no returnCode.
	 */
	@Override
	public Map<String, Object> otherHostsHandlingPass(Map<String, String> paramMap, Map<String, Object> context) {
		String channelNo = paramMap.get("channelNo");
		String passportNumber = paramMap.get("passportNumber");
		String _mediaType = paramMap.get("mediaType");
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		if(channelNo==null||channelNo.length()==0){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "缺少参数: channelNo");	
			return resultMap;
		}
		if(passportNumber==null||passportNumber.length()==0){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "缺少参数: passportNumber");	
			return resultMap;
		}
		if(_mediaType==null||_mediaType.length()==0){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "缺少参数: mediaType");	
			return resultMap;
		}
		// mediaType must be an integer. Any other text gives 403 with the bad value in the
		// message.
		int mediaType;
		try{
			mediaType = Integer.parseInt(_mediaType);
		}catch(Exception ex){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "无效参数: mediaType: "+_mediaType);
			return resultMap;
		}
		ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		applicationService.closeConfirmDialogWithout(channelNo, passportNumber,mediaType, null);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");	
		return resultMap;
	}

	/**
	 * The three plate-check calls pass the request to the matching filter's server method and add
	 * responseCode "0" to its result. The check outcome stays in the filter's own keys.
	 */
	@Override
	public Map<String, Object> yiChangPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		Map<String, Object> resultMap = YiChangPlateCheckFilter.doServerYiChangPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> yongChengPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		Map<String, Object> resultMap = YongchengPlateCheckFilter.doServerYongchengPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> wuhanPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		Map<String, Object> resultMap = WuhanPlateCheckFilter.doServerWuhanPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	/**
	 * The passport number, medium type, exit time and exit record number are passed on as text
	 * without parsing. Only opTimeMills is parsed, and a missing or bad value becomes responseCode
	 * "1".
	 */
	@Override
	public ResultResponse handleCloseEscapeOrder(Map<String, String> paramMap, Map<String, Object> context) {
		ResultResponse r  = new ResultResponse();
		try{
			RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			long opTimeMills = Long.parseLong(paramMap.get("opTimeMills"));
			String userCode = paramMap.get("userCode");
			String userName = paramMap.get("userName");
			Date opTime = new Date(opTimeMills);
			String passport_number = paramMap.get("passport_number");
			String medium_type = paramMap.get("medium_type");
			String exit_time = paramMap.get("exit_time");
			String exit_record_no = paramMap.get("exit_record_no");				
			recordSaveService.closeCarparkEscapeOrder(passport_number,medium_type,exit_time,exit_record_no,userCode,userName,opTime,false);
			r.setResponseCode("0");
			r.setResponseMsg("success");
		}catch(Throwable t){
			r.setResponseCode("1");
			r.setResponseMsg("操作失败,远程异常:"+t.getMessage());
			ServiceLog.getLog().warn("移除场内记录异常！", t);
		}
		return r;
	}

	/**
	 * Finds the newest pending exit session for a passport in an area and answers with its fee
	 * data, or returnCode "3" when there is none. passportNumber and areaNo are required (403),
	 * and mediumType defaults to 6 and must be an integer.
	 */
	@Override
	public Map<String, Object> queryExitSessionOrder(Map<String, Object> paramMap, Map<String, Object> context) {
		String passportNumber = (String)paramMap.get("passportNumber");
		String mediumType = (String)paramMap.get("mediumType");
		String areaNo = (String)paramMap.get("areaNo");
		String plateNumber = (String)paramMap.get("plateNumber");
		Map<String, Object> returnMap = CloudResultResponse.createSuccessResponse();
		String RETURN_CODE = "returnCode";
		String RETURN_MSG = "returnMsg";
		if(passportNumber==null||passportNumber.length()==0){
			returnMap.put(RETURN_CODE,"403");
			returnMap.put(RETURN_MSG,"缺少参数passportNumber");
			return returnMap;
		}
		if(areaNo==null||areaNo.length()==0){
			returnMap.put(RETURN_CODE,"403");
			returnMap.put(RETURN_MSG,"缺少参数areaNo");
			return returnMap;
		}		
		int medium_type = 6;
		if(mediumType!=null&&mediumType.length()>0){
			try{
				medium_type = Integer.parseInt(mediumType);
			}catch(Exception ex){
				returnMap.put(RETURN_CODE,"403");
				returnMap.put(RETURN_MSG,"参数mediumType错误: "+mediumType);
				return returnMap;
			}
		}
		// Only channels linked to the area are searched. An area with no channels answers "3" at
		// once.
		Map<String, List<String>> areaChannelMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
		List<String> channelNos = areaChannelMap==null?null:areaChannelMap.get(areaNo);
		if(channelNos==null||channelNos.isEmpty()){
			//失败
			returnMap.put(RETURN_CODE, "3");
			returnMap.put(RETURN_MSG, "没有订单");
			return returnMap;
		}
		PassSession passSession = null;
		// A channel counts only when it is managed here and lists the area among its exit areas.
		for(String channelNo:channelNos){
			PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
			if(passChannel==null){
				continue;
			}
			boolean findArea = false;
			ChannelArea channelArea = (ChannelArea)ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
			if(channelArea==null||channelArea.getExitAreas()==null||channelArea.getExitAreas().isEmpty()){
				continue;
			}
			for(CarparkArea area:channelArea.getExitAreas()){
				if(area.getArea_no().equals(areaNo)){
					findArea = true;
					break;
				}
			}
			if(!findArea){
				continue;
			}
			PassSession session = null;
			Collection<PassSession> cls = passChannel.getSessions();
			if(cls!=null&&!cls.isEmpty()){
				// The first pending session whose read event matches passport and medium is taken.
				// A plate search is added only when medium is not 6 and the plate differs from the
				// passport number.
				for(PassSession s: cls){
					if( (s.getSessionState()==PassSession.SessionState.OPEN_DIALOG||s.getSessionState()==PassSession.SessionState.WAIT_PAY) &&
							s.getReadPassportNumberEvent()!=null&&s.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)
							&&s.getReadPassportNumberEvent().getPassportMediumType()==medium_type){
						session = s;
						break;
					}
				}
				if(session==null&&medium_type!=6&&
						plateNumber!=null&&plateNumber.length()>0&&!plateNumber.equals(passportNumber)){
					for(PassSession s: cls){
						if( (s.getSessionState()==PassSession.SessionState.OPEN_DIALOG||s.getSessionState()==PassSession.SessionState.WAIT_PAY) &&
								plateNumber.equals(s.getPassPlate())
						){
							session = s;
							break;
						}
					}
				}
			}
			// Across channels, the session with the largest created time is kept.
			if(session!=null){
				if((passSession==null||session.getCreatedTimeMills()>passSession.getCreatedTimeMills())){
					passSession = session;
				}
			}
		}
		if(passSession!=null){
			//超过5分钟的订单不返回
			if(ServiceUtil.getServiceContext().currentTimeMillis()-passSession.getCreatedTimeMills()>TimeUnit.MINUTES.toMillis(5)){
				passSession = null;
			}else{
				// The session is also dropped when it has no presence record for this area,
				// because there is no stay to charge.
				Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
				if(areaPresenceRecordMap==null||areaPresenceRecordMap.isEmpty()||areaPresenceRecordMap.get(areaNo)==null){
					passSession = null;
				}else{
					//判断是不是出口已经有入场记录
					Collection<PassSession> cls = passSession.getPassChannel().getSessions();
					if(cls==null||cls.isEmpty()){
						passSession = null;
					}else{					
						// Sessions after the chosen one in its channel's list are checked. If any
						// of them has a plate event and an entry record for its exit area, the
						// chosen session is dropped.
						boolean find = false;
						for(PassSession s: cls){
							if(passSession==null){//如果发现场内记录，将passSession置为null，直接返回订单不存在
								break;
							}
							if(s.getSessionId()==passSession.getSessionId()){
								find = true;
							}else if(find&&s.getPlateRecognizedEvent()!=null&&getEnterRecord(s)!=null){
								passSession = null;
								break;
							}
						}
					}
				}
			}
		}
		if(passSession!=null){
			setQueryPassSessionResult(passSession, returnMap);
			// sessionCreatedMills comes from getCreateSysMills, not from the createdTimeMills used
			// in the comparisons above.
			returnMap.put("sessionCreatedMills", String.valueOf(passSession.getCreateSysMills()));
		}else{
			returnMap.put(RETURN_CODE,"3");
			returnMap.put(RETURN_MSG,"无订单");
		}
		return returnMap;
	}

	/**
	 * Passes the call to the firefighting job when one is configured, and always answers success.
	 */
	@Override
	public Map<String, Object> firefighting(Map<String, Object> paramMap, Map<String, Object> context) {
		String eqNo = (String)paramMap.get("eqNo");
		String eqName = (String)paramMap.get("eqName");
		if(ServiceUtil.getServiceContext().getFirefightingJob()!=null){
			ServiceUtil.getServiceContext().getFirefightingJob().firefighting(eqNo, eqName, false);
		}
		return CloudResultResponse.createSuccessResponse();
	}

	/**
	 * Parameters are parsed without a try. A missing or non-numeric remainSpace or opTimeMills
	 * throws to the caller instead of giving an error code. Otherwise the reply is always success.
	 */
	@Override
	public ResultResponse adjustParkingSpace(Map<String, String> paramMap, Map<String, Object> context) {
		String areaNo = paramMap.get("areaNo");
		String spaceTypeNo = paramMap.get("spaceTypeNo");
		String remainSpace = paramMap.get("remainSpace");
		String userCode = paramMap.get("userCode");
		String userName = paramMap.get("userName");
		String opTimeMills = paramMap.get("opTimeMills");
		RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		recordSaveService.adjustParkingSpace(areaNo, spaceTypeNo, Integer.parseInt(remainSpace), userCode, userName, new Date(Long.parseLong(opTimeMills)), false);
		ResultResponse r = new ResultResponse();
		r.setResponseCode("0");
		r.setResponseMsg("SUCCESS");
		return r;
	}
}
