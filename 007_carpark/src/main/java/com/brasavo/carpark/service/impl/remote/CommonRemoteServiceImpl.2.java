package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.sync.DataSyncService;
import com.brasavo.framework.transfer.ResultResponse;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {
	
	/**
	 * 检测本机通道中与该通行记录车牌相同的会话：关闭未处理的放行弹框，或将等待离场的会话置为已离场
	 */
	private void checkLocalSession(CarparkPassRecord po) {
		try {
			// When the record has an exit time, it is handled as an exit even if an enter time is
			// also set. The enter branch runs only for records with no exit time.
			if(po.getExit_time() != null) {
				String otherPassPlate = po.getExit_plate();
				Date otherPassTime = po.getExit_time();
				// An exit record with no enter time, or with an empty exit plate, touches no
				// session.
				if(po.getEnter_time() == null || otherPassPlate == null || otherPassPlate.length() == 0) {
					//缺少入场时间或离场车牌
					return;
				}
				// Only records whose exit plate source is 0 or 3 go on. A null source returns at
				// once.
				if(po.getExit_plate_source() == null || 
						(po.getExit_plate_source().intValue() != 0 && po.getExit_plate_source().intValue() != 3)) {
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
						// Only sessions started by a non-manual plate read are matched. Manually
						// triggered sessions are never cancelled or marked as left here.
						if(session.getSessionState() == SessionState.OPEN_DIALOG 
								&& session.getReadPassportNumberEvent() != null
								&& session.getReadPassportNumberEvent().isManualTrigger() == false) {
							String spassPlate = session.getPassPlate();
							// The plate must match exactly, case included. A session with no plate
							// is never matched.
							if(spassPlate == null || !otherPassPlate.equals(spassPlate)) continue;
							Date spassTime = (Date) session.getAttribute("passTime");
							if(spassTime == null) continue;
							//判断两个时间差是否大于5s
							if(spassTime.getTime() > otherPassTime.getTime() 
									&& (spassTime.getTime() - otherPassTime.getTime()) > 5000) {
								continue;
							}
							ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
							if(channelArea == null || channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()){
								continue;
							}
							// The session's stored exit area must have the same area number as the
							// record. The session's channel must also list at least one exit area.
							CarparkArea exitArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
							if(exitArea == null || exitArea.getArea_no().equals(po.getArea_no()) == false) {
								continue;
							}
							// The session is first marked as GUI-cancelled and moved to CANCELED,
							// and only then is the dialog closed. The close callback therefore
							// sees a session that is already cancelled.
							session.removeCancelPassRecord();
							session.setAttribute("GUI_CANCEL", Boolean.TRUE);
							session.setSessionState(SessionState.CANCELED);
							
							ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
							if(callback != null) {
								callback.doClosePassDialog(session);
							}
							
							String msg;
							// The wording differs by whether the record's pass channel is one this
							// host manages. Either way, the same suffix is added below.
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
							// The event is thrown synchronously, so listeners run before the loop
							// moves on to the next session.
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
							// A session that is waiting for or in the middle of leaving is moved
							// straight to CAR_LEFT, with no dialog and no message.
							session.setSessionState(SessionState.CAR_LEFT);
						}
					}
		    	}
			}else if(po.getEnter_time() != null) {
				String otherPassPlate = po.getEnter_plate();
				Date otherPassTime = po.getEnter_time();
				// In this branch the enter time is already known to be non-null. Only an empty or
				// null plate stops here.
				if(otherPassTime == null || otherPassPlate == null || otherPassPlate.length() == 0) {
					//缺少入场时间或入场车牌
					return;
				}
				// Only records whose enter plate source is 0 or 3 go on, as on the exit side.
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
							// Only the first enter area of the channel is compared with the
							// record's area. Any further enter areas are ignored.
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
			// Any failure is logged and swallowed, so checking local sessions never breaks the
			// caller.
			ServiceLog.getLog().warn("检测LocalPassSession异常", ex);
		}
	}
	
	/**
	 * Inserts the record if no row has its id, otherwise updates changed columns. It commits, then
	 * fires events. On failure it rolls back, rethrows, and fires no event.
	 */
	private void syncPassRecord(CarparkPassRecord po) throws Throwable{
		CommonDaoService commonServie = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession session = commonServie.openSqlSession();
		try {
			long count = commonServie.selectCount(session, new SearchParam(commonServie.getTableName(po.getClass()))
	        	.addEQ("id", po.getId()));

			if(count == 0l) {
				RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				// The insert and the presence and add-record handling share one session. They
				// commit or roll back together.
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
		
		// Events are thrown only after the commit and close, so listeners see stored data.
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(this, po));
		
		// The local event fires only when the deploy type is 1 and the record's channel is
		// non-empty and managed by this host.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1 
				&& po.getPass_channel_no() != null && po.getPass_channel_no().length() > 0) {
			PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(po.getPass_channel_no());
			if(passChannel != null) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new LocalPassRecordEvent(this, po));
			}
		}
	}
	
	/**
	 * Inserts or updates a transaction by id in one database session.
	 */
	private void syncTransaction(CarparkTransaction po)  throws Throwable{
		CommonDaoService commonServie = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession session = commonServie.openSqlSession();
		try {
			long count = commonServie.selectCount(session, new SearchParam(commonServie.getTableName(po.getClass()))
	        	.addEQ("id", po.getId()));
			if(count == 0l) {
				RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				// Money is deducted only when the id is new, inside the same commit as the insert.
				// A repeated sync of the same id only updates and never deducts twice.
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
	
	@Override
	public ResultResponse handleModifyPassPlate(Map<String, String> paramMap, Map<String, Object> context){
		CommonDaoService commonServie = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		ResultResponse r = new ResultResponse();
		SqlSession session = commonServie.openSqlSession();
		CarparkPassRecord record = null;
		try {
			RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			// A missing or non-numeric parameter throws here. The catch below turns that into
			// response code 1.
			long recordId = Long.parseLong(paramMap.get("recordId"));
			String oldPlate = paramMap.get("oldPlate").toString();
			String newPlate = paramMap.get("newPlate").toString();
			long modifyTimeMills = Long.parseLong(paramMap.get("modifyTimeMills"));
			String modifyUserCode = paramMap.get("modifyUserCode").toString();
			String modifyUserName = paramMap.get("modifyUserName").toString();
			Date modifyDate = new Date(modifyTimeMills);
			// The changed record is returned only on success. It stays null on failure, so no
			// event is thrown.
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
		
		if(record != null) {
			// The event is thrown after the session is closed, and only when the change committed.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(this, record));
		}
		
		return r;
	}
	
	@Override
	public ResultResponse handleFormalOperation(Map<String, String> paramMap, Map<String, Object> context) {
		// This method always answers code 0. A missing or unparsable deleteTime is only logged,
		// and no operation runs.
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
			// deleteTime must match yyyy-MM-dd HH:mm:ss, for example 2020-01-02 03:04:05.
			d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(deleteTime);
	    } catch (Exception ex) {
	    	ServiceLog.getLog().warn(new StringBuilder("handleFormalOperation 无效参数: deleteTime: ")
	    			.append(deleteTime).toString());
	    	return r;
		}
		RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		
		// Runs with false as its first argument and the parsed time.
		recordSaveService.doFormalOperation(false, d);
		
		return r;
	}
	
	@Override
	public ResultResponse syncServerConfigData(final Map<String, String> paramMap, Map<String, Object> context) {
		// The work runs on the pool, so the caller gets success at once whatever the outcome.
		// Errors are only logged.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Only a host whose host_use is 1 pulls data. Any other value does nothing.
					if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() != 1) {
						return;
					}
					CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					List<DataSyncService.SyncTable> syncTables = new LinkedList<>();
					// The values of the request map are table names. Names with no known class are
					// dropped. If none remain, nothing is requested.
					for(String tableName : paramMap.values()) {
						Class<?> poClass = commonDaoService.getPoClass(tableName);
						if(poClass != null) {
							syncTables.add(new DataSyncService.SyncTable(tableName, (Class) poClass));
						}
					}
					if(!syncTables.isEmpty()) {
						DataSyncService dataSyncService = ServiceUtil.getServiceContext().getService(DataSyncService.class);
						String url = new StringBuilder("http://").append(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port())
								.append("/syncTableData").toString();
						// This new map, holding only hostNo, is what is sent to the server. The
						// request's own map supplies only table names.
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
}
