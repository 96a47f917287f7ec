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

@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {
	
	private List<SyncRecordDataListener> syncRecordDataListeners = new CopyOnWriteArrayList<SyncRecordDataListener>();

	@Override
	public HostEquipmentSate getHostEquipmentSate(Map<String, String> paramMap, Map<String, Object> context) {
		String hostNo = paramMap.get("hostNo");
		if (ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo) == null) {
			HostEquipmentSate hostEquipmentSate = new HostEquipmentSate();
			hostEquipmentSate.setResponseCode("1");
			hostEquipmentSate.setResponseMsg(new StringBuilder("主机编号：").append(hostNo).append("不存在，拒绝访问！").toString());
			return hostEquipmentSate;
		}
		try {
			//处理服务端对外网设备的连接状态，心跳时间随后在这里同步
			CarparkHost host = ServiceUtil.getServiceContext().getLocalHost();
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
								if(tmpHost != null && tmpHost.getHost_use() == 1 && tmpHost.getNet_mode()==2 ){
									Long lastConnectedMills = ws.getLastConnectedMills();//从连接后到现在的毫秒数
									ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(ws);
									if(lastConnectedMills != null && lastConnectedMills > 0){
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
		
		HostEquipmentSate state=ServiceUtil.getServiceContext().getHostEquipmentSateManager()
				.getLocalHostEquipmentSate();
		state.setLastConnectedMills(System.currentTimeMillis());
		
		//处理客户端连接方向的主机连接状态
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		if (hostMap != null && paramMap != null) {
			CarparkHost host = hostMap.get(ServiceUtil.getServiceContext().getLocalHostNo());
			if (host != null && host.getHost_use() == 1 && host.getNet_mode() == 1 && hostNo != null && hostNo.length() > 0) {
				String serverHostIp = paramMap.get("serverHostIp");
				String serverHostPort = paramMap.get("serverHostPort");
				
				if (serverHostIp != null && serverHostIp.length() > 0 && serverHostPort != null && serverHostPort.length()>0) {
					CarparkHost serverHost=hostMap.get(hostNo);
					if(serverHost != null && serverHost.getHost_use() != 1){
						try {
							String cloudConnected =paramMap.get("cloudConnected");
							if("true".equals(cloudConnected)){
								ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.TRUE);
							}else{
								ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.FALSE);
							}
							int serverPort = Integer.parseInt(serverHostPort);
							String newHostPort=serverHostIp + ':' + serverHostPort;
							boolean needUpdateLocalConfig=!newHostPort.equals(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port());
							boolean updateServerHost=!serverHostIp.equals(serverHost.getHost_ip()) || serverHost.getHost_port() != serverPort;
							if(needUpdateLocalConfig || updateServerHost){
								CommonDaoService commonServie=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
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

	@Override
	public SyncDBRecordResult synDBRecord(SyncDBRecord record, Map<String, Object> context) {
		SyncDBRecordResult result = new SyncDBRecordResult();
		try {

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
			try {
				po = gson.fromJson(record.getJsonRecord(), cl);
			} catch (Exception ex) {
				throw new Exception("不是有效的json数据");
			}
			JavaBeanMap beanMap = new JavaBeanMap(po);
			Object obj_id = beanMap.get("id");
			String id = "";
			if (obj_id != null) {
				id = obj_id.toString();
			}
			KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
			Object lock = keyLockManager.getLock(new StringBuilder("commonRemoteService-synDBRecord-")
					.append(record.getTableName()).append("-").append(id).toString());
			try {
				synchronized (lock) {
					
					String passRecordTableName = commonServie.getTableName(CarparkPassRecord.class);
					String transactionTableName = commonServie.getTableName(CarparkTransaction.class);
					String selfPayTableName = commonServie.getTableName(CarparkPassSelfPay.class);
					String passDiscountName = commonServie.getTableName(CarparkPassDiscount.class);
					
					if (record.getTableName().equals(passRecordTableName)) {
						syncPassRecord((CarparkPassRecord)po);
						checkLocalSession((CarparkPassRecord)po);
					} else if (record.getTableName().equals(transactionTableName)) {
						CarparkTransaction transaction=(CarparkTransaction) po;
						syncTransaction(transaction);
						
						//现金放行的交易数据，更新对应的订单数据
						if(transaction.getPay_method() != null && transaction.getPay_method() == 0 && transaction.getPassport_number()!=null ){
							String sx="WLARAG_";
							if(transaction.getOrder_no() != null && transaction.getOrder_no().startsWith(sx) ){
								String exitRecordNo = transaction.getOrder_no().substring(sx.length());
								if(exitRecordNo != null && exitRecordNo.length()>0 && transaction.getExit_time() != null && transaction.getEnter_time() != null){
									CommonParam updateOrder = new CommonParam(commonServie.getTableName(CarparkEscapeOrder.class));
									updateOrder.addUpdate("order_pay_time", transaction.getTran_time());
									updateOrder.addUpdate("order_pay_method", transaction.getPay_method());
									updateOrder.addUpdate("order_pay_scene", transaction.getPay_scene());
									updateOrder.addUpdate("order_charge_org", transaction.getCharge_org());
									updateOrder.addUpdate("order_pay_entry", transaction.getPay_entry());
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
						commonServie.synDataByPrimeryKey(po);
						if (po instanceof CarparkCancelPassRecord) {
							CarparkCancelPassRecord cancelRecord = (CarparkCancelPassRecord) po;
							RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(
									RecordSaveService.class);
							
							int rState=cancelRecord.getRecord_state()==null?0:cancelRecord.getRecord_state();
							
							if(rState == 32){
								if(cancelRecord.getExit_time() != null && cancelRecord.getExit_record_no() != null && cancelRecord.getExit_record_no().length()>0){
									PassEventHandler.rollbackPassRecord(cancelRecord.getPass_time()==null?cancelRecord.getExit_time():cancelRecord.getPass_time(), 1, cancelRecord.getExit_record_no(), cancelRecord.getCarpark_id(), cancelRecord.getExit_car_trail_pic(), cancelRecord.getExit_remark(), rState, false);
								}else if(cancelRecord.getEnter_time() != null && cancelRecord.getEnter_record_no() != null && cancelRecord.getEnter_record_no().length() >0 ){
									PassEventHandler.rollbackPassRecord(cancelRecord.getPass_time()==null?cancelRecord.getEnter_time():cancelRecord.getPass_time(), 0, cancelRecord.getEnter_record_no(), cancelRecord.getCarpark_id(), cancelRecord.getEnter_car_trail_pic(), cancelRecord.getEnter_remark(), rState, false);
								}
							}else{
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
					result.setReturnCode(0);
					result.setReturnMsg("数据已成功保存");
					/* 处理自助收费记录 */
					if (selfPayTableName.equals(record.getTableName())){
						CarparkPassSelfPay selfPay = (CarparkPassSelfPay)po;
						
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
							if(selfPay.getCloud_order_no() != null){
								updateOrder.addUpdate("pay_order_no", selfPay.getCloud_order_no());
							}
							updateOrder.addUpdate("tran_record_no", selfPay.getCharge_record_no());
							
							commonServie.update(updateOrder);
						}
						
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						appService.asynHandleSelfPay(selfPay);
					}
					/* 处理优惠抵扣记录 */
					if (passDiscountName.equals(record.getTableName())){
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						appService.asynHandleDiscount((CarparkPassDiscount)po);
					}
					for(SyncRecordDataListener l:syncRecordDataListeners){
						l.onSyncARecord(record.getTableName(),po);
					}
				}
			} finally {
				keyLockManager.releaseLock(lock);
			}
		} catch (Throwable ex) {
			result.setReturnCode(1);
			String msg = ex.getMessage();
			result.setResponseMsg(msg == null || msg.length() == 0 ? "操作失败!" : msg);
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
}
