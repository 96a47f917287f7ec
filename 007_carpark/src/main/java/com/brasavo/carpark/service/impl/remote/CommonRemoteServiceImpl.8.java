package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.SyncRecordDataListener;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.Service;
import com.brasavo.framework.TimeoutObjectPool;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Service
public class CommonRemoteServiceImpl implements CommonRemoteService{
	private List<SyncRecordDataListener> syncRecordDataListeners = new CopyOnWriteArrayList<SyncRecordDataListener>();// 同步记录数据监听器
	
	/**
	 * Soft-triggers a plate recognition camera. op_soruce "0", "1", "2" select the source label
	 * for the event text; any other value, including null, falls back to a generic label.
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
		
		// Type 33 is checked before the action class; both must hold for the cast further down.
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
		
		// Key is first channel number, equipment number and a fixed suffix, e.g. channel 3 and
		// camera "C01" give "3_C01_triggerRegPlate"; the recognition side must build the same key
		// to find this callback. getChannelNos() must hold at least one entry.
		final String key = new StringBuilder(String.valueOf(eq.getChannelNos().get(0))).append("_").append(eq.getEquipmentNo()).append("_triggerRegPlate").toString();
		// Every path (recognised plate, failure, timeout) removes "waitTriggerRegPlate", so the
		// camera never stays marked as waiting.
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
		// The pool entry is replaced before adding so a repeated trigger within the timeout keeps
		// a single callback per key.
		ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);//这里有可能重复添加，先移除
		// The callback lives for 4000 ms, shorter than the 5 s wait on the trigger future below,
		// so a slow trigger can outlive its callback.
		ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, regPlateCallback,new TimeoutObjectPool.TimeoutCallback() {
			public void onTimeout(Object timedOutKey, Object timedOutValue) throws Exception {
				eq.removeAttribute("waitTriggerRegPlate");
			}
		}, 4000L, TimeUnit.MILLISECONDS);//4000毫秒超时
		
		// Set after the callback is registered, so a plate recognised as soon as the attribute
		// appears already has a callback to complete.
		eq.setAttribute("waitTriggerRegPlate", ServiceUtil.getServiceContext().currentTimeMillis() );//即刻放入
		
		boolean success = false;
		String opMsg;
		PlateRegCameraAction raction = (PlateRegCameraAction) action;
		OperationFuture<Integer> opF = raction.triggerRegPlate();
		
		// Runs independently of the blocking get below; any non-zero, null or exceptional result
		// drops both the flag and the pooled callback so a late plate is not reported as a soft
		// trigger.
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
			// Result 0 means the trigger was accepted; null is treated as a timeout and any other
			// value as failure. Success here only means the camera was triggered, not that a plate
			// was read.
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
			// The future's own exception takes precedence over the one thrown by get, so a
			// device-side timeout reports as timeout rather than a generic failure.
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
		
		// responseCode "0"/"SUCCESS" only means the call was handled; the operation outcome is
		// carried in opType and opMsg, as in every early return above.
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
	 * Confirms ("1") or cancels ("0") an open confirmation dialog on a channel; any other option
	 * value is rejected before the channel is looked up.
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
		// Takes the first session with an open dialog raised by an automatic read; sessions whose
		// read was manually triggered are skipped, so they cannot be confirmed remotely.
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
		// The finally block makes the confirm/cancel run even if logging or raising the
		// information event throws.
		try {
			ServiceLog.getLog().info(new StringBuilder("通道:").append(passChannel.getChannel().getChannel_name()).append(", 车牌:").append(plate_number).append(", 接收到一个远程操作信号，放行已 ").append("1".equals(option) ? "确认" : "取消").toString());
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, new StringBuilder(String.valueOf(passChannel.getChannel().getChannel_name()))
					.append(": 放行车牌: ").append(plate_number).append(", 接收到一个远程操作: ").append("1".equals(option) ? "确认" : "取消").append("放行").toString(), 1));
		}finally {
			if( "1".equals(option) ) {
				try {
					// The marker is set before the behind filters run so those filters can tell
					// the pass came from a remote call.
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
					// Returning from inside finally discards any exception from the try block, and
					// the dialog-close step below is skipped on this path.
					return resultMap;	
				}
			}else {
				// A failure to save the cancel record is only logged; the session is still marked
				// cancelled in the inner finally.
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
			// The dialog callback is optional; without one only the session state changes.
			ConfirmPassDialogCallback callback = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
			if( callback != null ) {
				callback.doClosePassDialog(session);
			}
		}
		
		
		final String fcardNo = plate_number;
		Map<String,Object> resultMap = new LinkedHashMap<>( );
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS"); 

		resultMap.put("opType", "SUCCESS");
		resultMap.put("opMsg", "操作成功");
		resultMap.put("plate_number", fcardNo);
		return resultMap;		
	}	

	@Override
	public void addSyncRecordDataListener( SyncRecordDataListener l  ) {
		syncRecordDataListeners.add(l);
	}

	@Override
	public void removeSyncRecordDataListener( SyncRecordDataListener l ) {
		syncRecordDataListeners.remove(l);
	}

	@Override
	public Collection<SyncRecordDataListener> getSyncRecordDataListeners() {
		// Returns the live list; it is a CopyOnWriteArrayList, so callers can iterate while
		// listeners are added or removed.
		return syncRecordDataListeners;
	}
	
	/**
	 * Unlike the methods above, the outcome is reported in returnCode/returnMsg: "403" for a
	 * missing channelNo, "501" for an unknown channel, no barrier or failed open, "0" for success.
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
		// Missing operator code and name default to the cloud user so the exception-pass record
		// always has an operator.
		String opUserCode = param.get("opUserCode");
		if( opUserCode == null || opUserCode.length() == 0 ) {
			opUserCode = "USER_CLOUD_CODE";
		}
		String opUserName = param.get("opUserName");
		if( opUserName == null || opUserName.length() == 0 ) {
			opUserName = "云端用户";
		}
		
		
		// One future per barrier on the channel; null or empty means no barrier is configured.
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
			// Each future is waited for up to 5 s in turn, stopping at the first that answers 0;
			// an exception is treated the same as a failed answer, so all barriers can add up to
			// several waits.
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
			if( success ) {//开闸成功后异步记录异常放行
				String userCode = opUserCode;
				String userName = opUserName;
				// Recording runs on the worker pool so the caller gets its reply without waiting
				// for the record to be saved.
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						PassSession cancelSession = passChannel.getLastSession();
						String plate = null;
						// If the last session was just cancelled, its plate is attached to the
						// exception pass and the session is moved to CAR_LEAVING, so the cancelled
						// dialog is superseded by this open.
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
		
}
