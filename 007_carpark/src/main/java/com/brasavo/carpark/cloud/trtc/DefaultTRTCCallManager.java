/*
 * Manages one answering-side audio or video call through the TRTC cloud object held in the service
 * context. acceptCall checks its input, stores the call's identity, registers this object as a
 * cloud callback, may start a ringtone and raises an AcceptCallEvent. enterRoom then starts
 * preview, audio and room entry, and hangUp tears these down and resets the call fields through
 * clear. The SDK reports back through the TRTCCloudCallback methods, and answer and hang-up
 * notices go to a cloud host over RPC on a worker pool. Call state sits in volatile fields that
 * the callbacks read; acceptCall, enterRoom and the private hangUp are synchronized on this
 * object.
 */
package com.brasavo.carpark.cloud.trtc;

import com.sun.jna.Native;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.cloud.client.CarparkHostSyncRemoteService;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.event.app.AcceptCallEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTRTCCallManager implements TRTCCallManager, TRTCCloudCallback{

	/**
	 * Set true once acceptCall has checked and stored a call, and set false only by clear; almost
	 * every method uses it as a gate.
	 */
	private volatile boolean calling = false;
	
	/**
	 * True only after the SDK enterRoom call returns without throwing; hangUp uses it to decide
	 * whether to stop preview and audio, exit the room and send a hang-up notice.
	 */
	private volatile boolean enterRoom = false;
	
	/**
	 * 1 or 2 as accepted by acceptCall, and 0 when idle; enterRoom and hangUp take the video path
	 * only for 2.
	 */
	private volatile int callType;
	
	/**
	 * acceptCall always sets 2 (answering side); the notice maps and onEnterRoom also handle 1,
	 * and 0 means idle.
	 */
	private volatile int roleType;
	
	private volatile String userId = "";
	
	private volatile String userName = "";
	
	private volatile String remoteUserId = "";
	
	private volatile String remoteUserName = "";
	
	private volatile String channelNo = "";
	
	
	/**
	 * Sent to the cloud as a decimal string under room_id and passed to the SDK enterRoom call.
	 */
	private volatile int roomId;
	
	/**
	 * Passed, together with sdkAppId and userId, to the SDK enterRoom call.
	 */
	private volatile String userSig = "";
	
	private volatile int sdkAppId;
	
	/**
	 * Set only when startSpeaker returns 0, so stopRingtone calls stopSpeaker only for a ringtone
	 * that actually started.
	 */
	private volatile boolean payingRingtone;
	
	/**
	 * Native window IDs of the two AWT components from enterRoom; 0 means no window, and
	 * onUserVideoAvailable draws nothing while the remote one is 0.
	 */
	private volatile long nativeLocalVideoView;
	
	private volatile long nateiveRemoteVideoView;
	
	/**
	 * The remote user whose stream is being drawn, or null; read and written only under
	 * diplayVideoLock.
	 */
	private volatile String currentDisplayRemoteVideoUserId;
	
	/**
	 * Keeps the check-then-set on currentDisplayRemoteVideoUserId atomic across concurrent
	 * onUserVideoAvailable calls, without taking the object monitor.
	 */
	private final Object diplayVideoLock = new Object();
	
	public boolean isCalling() {
		return calling;
	}
	
	public boolean isEnterRoom() {
		return enterRoom;
	}

	public int getCallType() {
		return callType;
	}
	
	public int getRoleType() {
		return roleType;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public int getRoomId() {
		return roomId;
	}

	public String getRemoteUserId() {
		return remoteUserId;
	}

	public String getRemoteUserName() {
		return remoteUserName;
	}
	
	public String getChannelNo() {
		return channelNo;
	}
	
	/**
	 * Copy-on-write, so hangUp can iterate while other threads add or remove; each entry gets
	 * onHangup after every hang-up.
	 */
	private CopyOnWriteArrayList<TRTCCallCallback> callbackList = new CopyOnWriteArrayList<TRTCCallCallback>();
	
	/**
	 * Returns a code and a message: 0 success, 1 already in a call, 2 bad parameters, 500 when
	 * registration, ringtone or event raising throws. For example, callType 3 returns 2. Being
	 * synchronized, two concurrent accepts cannot both pass the isCalling check.
	 */
	public synchronized KeyValueEntry<Integer,String> acceptCall(int sdkAppId,int roomId,int callType,String acceptUserId,String acceptUserName,String acceptUserSig,String callUserId,String callUserName,String channelNo,boolean autoAnswer) {
		if(isCalling()) {
			return new KeyValueEntry<Integer,String>(1, "当前正在通话中");
		}
		if(sdkAppId==0 || roomId==0 || (callType!= 1 && callType!= 2) 
				|| acceptUserId == null || acceptUserId.length()==0 || (acceptUserSig==null || acceptUserSig.length()==0)) {
			return new KeyValueEntry<Integer,String>(2, "参数错误");
		}
		
		// Null names become empty so the getters and request maps never carry null.
		if(acceptUserName == null) acceptUserName = "";
		if(callUserName == null) callUserName = "";
		
		this.sdkAppId = sdkAppId;
		this.roomId = roomId;
		this.callType = callType;
		// Marks the answering side; the callbacks and the notice maps branch on this value.
		this.roleType = 2;
		this.userId = acceptUserId;
		this.userName = acceptUserName;
		this.userSig = acceptUserSig;
		remoteUserId = callUserId;
		remoteUserName = callUserName;
		this.channelNo = channelNo;
		
		
		try {
			// calling is set before registration and the event so callbacks and listeners already
			// see an active call; the catch below undoes ringtone, registration and all fields.
			calling = true;
			ServiceUtil.getServiceContext().getTRTCCloudContext().registerTRTCCloudCallback(this);
			// With autoAnswer there is no ringtone; the flag is passed to listeners in the event.
			if(!autoAnswer) {
				startRingtone();
			}
			AcceptCallEvent event = new AcceptCallEvent(this, autoAnswer);
			// Any Throwable from raising the event reaches the catch below and turns the accept
			// into code 500.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
		}catch (Throwable e) {
			if(payingRingtone) stopRingtone();
			ServiceUtil.getServiceContext().getTRTCCloudContext().removeTRTCCloudCallback(this);
			clear();
			ServiceLog.getLog().warn("接听电话异常! ", e);
			return new KeyValueEntry<Integer,String>(500, "内部错误");
		}
		return new KeyValueEntry<Integer,String>(0, "操作成功");
	}
	
	public void startRingtone() {
		// The ringtone file is under the home directory; if it is missing, no ringtone plays and
		// no error is raised.
		File file = new File(PathFinder.findHomeDir(),"native/WLYKTRTC/ringtone.mp3");
		if(!file.exists() || !file.isFile()) return ;
		int result = ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().startSpeaker(file.getAbsolutePath());
		if(result == 0) {
			payingRingtone = true;
		}
	}
	
	public void stopRingtone() {
		if(payingRingtone) {
			// The flag is cleared before the SDK call, so a throwing stopSpeaker is not retried by
			// later calls.
			payingRingtone = false;
			try {
				ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopSpeaker();
			}catch (Throwable e) {
				ServiceLog.getLog().warn("关闭铃声异常! ", e);
			}
		}
	}
	
	/**
	 * Resets every call field to its idle value; callbackList and the cloud callback registration
	 * are not touched, so callers remove the registration themselves.
	 */
	private void  clear() {
		this.calling = false;
		this.enterRoom = false;
		this.callType = 0;
		this.roleType = 0;
		this.userId = "";
		this.userName = "";
		this.remoteUserId = "";
		this.remoteUserName = "";
		this.channelNo = "";
		this.roomId = 0;
		this.userSig = "";
		this.sdkAppId = 0;
		this.payingRingtone = false;
		
		this.nativeLocalVideoView = 0;
		this.nateiveRemoteVideoView = 0;
		this.currentDisplayRemoteVideoUserId = null;
	}
	
	public void hangUp() {
		// Cheap check outside the monitor so idle hang-ups skip locking; the private overload
		// repeats it under the lock because another thread may end the call first.
		if(!isCalling()) return ;
		hangUp(false);
	}
	
	/**
	 * sdkRelease true comes from nativeSdkRelease: it raises an information event, makes no SDK
	 * calls and only does the bookkeeping in the finally block.
	 */
	private synchronized void hangUp(boolean sdkRelease) {
		if(!isCalling())return;
		
		if(sdkRelease) {
			try {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "非正常挂断通话! 底层内部错误",4));
			}catch (Exception e) {
				//ignore
			}
		}
			
		// Built before clear wipes the role, room and user fields it reads; it is null when no
		// room was entered, so no hang-up notice is sent.
		Map<String,Object> hangupMap = getNofifyHanupMap();
		
		try {
			
			if(!sdkRelease) {
				if(payingRingtone) stopRingtone();
				if(isEnterRoom()) {
					// Each SDK step has its own try, so a failing stopLocalAudio still lets
					// exitRoom run.
					try {
						if(this.callType == 2) {
							ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopLocalPreview();
						}
					}catch (Exception e) {
						ServiceLog.getLog().warn(new StringBuilder().append("停止本地视频异常! ").append(e.getMessage()).toString());
					}
					
					try {
						ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopLocalAudio();
					}catch (Exception e) {
						ServiceLog.getLog().warn(new StringBuilder().append("停止本地音频异常! ").append(e.getMessage()).toString());
					}
					
					try {
						ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().exitRoom();
					}catch (Exception e) {
						ServiceLog.getLog().warn(new StringBuilder().append("退出房间异常! ").append(e.getMessage()).toString());
					}
					
				}
			}
			
		}finally {
			// Runs whatever the SDK steps throw: unregister, reset, send the notice, then
			// onHangup, so callbacks already see isCalling false.
			ServiceUtil.getServiceContext().getTRTCCloudContext().removeTRTCCloudCallback(this);
			clear();
			if(hangupMap!=null)
				notifyStatus(hangupMap);
			
			for(TRTCCallCallback back : callbackList) {
				try {
					back.onHangup();
				}catch(Exception e) {
					ServiceLog.getLog().warn("挂断异常回调! ", e);
				}
			}
			
		}
		
	}
	
	/**
	 * Answering-side room check run on the caller's thread. Codes 10000–10006 cover state, config,
	 * connection and response failures, and 500 covers anything unexpected. Otherwise room_status
	 * maps "0" to 0 (can join), "1" to 1 (answered elsewhere) and any other value to 2; for
	 * example, "3" returns 2.
	 */
	public KeyValueEntry<Integer,String> queryAcceptRoomStatus() {
		try {
			if(! isCalling()) {
				return new KeyValueEntry<Integer,String>(10000, "状态错误，当前不是通话状态");
			}
			if(roleType != 2) {
				return new KeyValueEntry<Integer,String>(10001, "状态错误，当前不是接听状态");
			}
			CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
			// Only deploy type 1 with a host of type 2 goes on; notifyStatus applies the same
			// checks.
			if(localConfig.getCarpark_deploy_type().intValue() != 1) {
				return new KeyValueEntry<Integer,String>(10002, "状态错误，当前不是云端部署");
			}
			CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			if (serverHost == null) {
				return new KeyValueEntry<Integer,String>(10003, "配置错误，无法找到云端主机");
			}
			if (serverHost.getHost_type().intValue() != 2) {
				return new KeyValueEntry<Integer,String>(10003, "配置错误，云端主机类型错误");
			}
			
			RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(serverHost.getHost_no(), true);
			
			if(rpc == null) {
				return new KeyValueEntry<Integer,String>(10004, "未能连接云端服务器");
			}
			CarparkHostSyncRemoteService carparkHostSyncRemoteService = rpc.crateRemoteService(CarparkHostSyncRemoteService.class);
			
			if(carparkHostSyncRemoteService == null) {
				return new KeyValueEntry<Integer,String>(10004, "未能连接云端服务器");
			}
			
			CloudResultResponse cloudResultResponse = null;
			
			Map<String,Object> requestMap = new HashMap<String,Object>();
			
			requestMap.put("room_id", String.valueOf(getRoomId()));
			requestMap.put("userId", getUserId());
			requestMap.put("userName", getUserName());
			
			try {
				cloudResultResponse = carparkHostSyncRemoteService.queryVideoCallRoomStatus(requestMap);
				if(cloudResultResponse == null) {
					// A null response is turned into an exception so it shares the 10005
					// network-failure path.
					throw new Exception();
				}
			}catch(Exception e) {
				ServiceLog.getLog().warn("查询房间状态异常！", e);
				return new KeyValueEntry<Integer,String>(10005, "与云端建立连接失败，网络异常");
			}
			
			if(!cloudResultResponse.isSuccess()) {
				ServiceLog.getLog().warn(new StringBuilder().append("查询房间状态异常！原因：").append(cloudResultResponse.getResponseMsg()).toString());
				return new KeyValueEntry<Integer,String>(10006, new StringBuilder().append("与云端通信失败！原因：").append(cloudResultResponse.getResponseMsg()).toString());
			}
			
			String room_status = (String)cloudResultResponse.get("room_status");
			
			if(room_status ==null || room_status.length()==0) {
				ServiceLog.getLog().warn("查询房间状态异常！原因： 缺少响应参数room_status");
				return new KeyValueEntry<Integer,String>(10006, "与云端通信失败！原因: 缺少响应参数");
			}
			
			if("0".equals(room_status)) {
				return new KeyValueEntry<Integer,String>(0, "可加入房间");
			}else if("1".equals(room_status)) {
				return new KeyValueEntry<Integer,String>(1, "通话已被其他用户接听");
			}else {
				return new KeyValueEntry<Integer,String>(2, "对方已挂断");
			}
		}catch(Throwable e) {
			ServiceLog.getLog().warn("查询房间状态错误", e);
			return new KeyValueEntry<Integer,String>(500, "内部错误");
		}
		
	}
	
	/**
	 * Order is ringtone stop, video setup, microphone, then room entry; codes 1 to 5 name the step
	 * that failed, and later failures undo the preview that was started. The real entry result
	 * arrives later in onEnterRoom.
	 */
	public synchronized KeyValueEntry<Integer,String> enterRoom(Component localVideoComponent,Component remoteVideoCompent){
		
		if(!isCalling()) {
			return new KeyValueEntry<Integer,String>(2, "状态错误，当前不是通话状态");
		}
		if(isEnterRoom()) {
			return new KeyValueEntry<Integer,String>(2, "状态错误，已进入通话，请先挂断");
		}
		
		// The answering side stops its ringtone as the call is picked up.
		if(roleType == 2) {
			stopRingtone();
		}
		
		if(callType == 2) {
			if(localVideoComponent == null || remoteVideoCompent==null) {
				 return new KeyValueEntry<Integer,String>(1, "参数错误，视频通话的视频预览画面为NULL");
			}
			// The IDs stay in fields for onUserVideoAvailable; a 0 ID is treated as a window not
			// open. On the early returns enterRoom stays false, so the call can be retried.
			nativeLocalVideoView = Native.getComponentID(localVideoComponent);
			nateiveRemoteVideoView = Native.getComponentID(remoteVideoCompent);//本地只会启动一个视频进行显示
			
			if(nativeLocalVideoView == 0) {
				return new KeyValueEntry<Integer,String>(1, "参数错误，本地视频窗口未打开");
			}
			if(nateiveRemoteVideoView == 0) {
				return new KeyValueEntry<Integer,String>(1, "参数错误，远程视频窗口未打开");
			}
			
			try {
				// A beauty-style failure is only logged and does not stop the call.
				ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().setBeautyStyle(1, 5, 1, 0);
			} catch (Exception e) {
				ServiceLog.getLog().warn(new StringBuilder().append("设置视频美颜效果异常: ").append(e.getMessage()).toString());
			}
			
			try {
				int videoResolution = 112;        //分辨率
				int resMode = 1; //分辨率模式
				int videoFps	= 15;//视频帧率
				// The bitrate comes from the fixed resolution through TRTCConstants, so changing
				// videoResolution also changes the bitrate.
				int videoBitrate = TRTCConstants.getVideoBitrate(videoResolution);  //视频码率
				int minVideoBitrate = 0;  //最低视频码率
				boolean enableAdjustRes = true;  //是否调整分辨率
				ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().setVideoEncoderParam(videoResolution,resMode,videoFps,
						videoBitrate,minVideoBitrate,enableAdjustRes);
			} catch (Exception e) {
				ServiceLog.getLog().warn(new StringBuilder().append("设置本地视频编码异常: ").append(e.getMessage()).toString());
				return new KeyValueEntry<Integer,String>(3, "设置本地视频编码格式失败");
			}
			
			try {
				ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().startLocalPreview(nativeLocalVideoView);
			}catch (Exception e) {
				ServiceLog.getLog().warn(new StringBuilder().append("预览本地视频异常: ").append(e.getMessage()).toString());
				return new KeyValueEntry<Integer,String>(4, "预览本地视频异常");
			}
		}
		
		try {
			// Audio starts after the preview so its failure can roll the preview back before
			// returning 5.
			ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().startLocalAudio(1);
		}catch (Exception e) {
			if(callType == 2) {
				try {
					ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopLocalPreview();
				} catch (Exception ex) {
					ServiceLog.getLog().warn(new StringBuilder().append("停止本地视频预览异常！").append(e.getMessage()).toString());
				}
			}
			ServiceLog.getLog().warn(new StringBuilder().append("启动本地麦克风音频异常！").append(e.getMessage()).toString());
			return new KeyValueEntry<Integer,String>(5, "启动本地麦克风音频异常");
		}
		
		try {
			// appScene is 2 for audio calls and 0 for video calls.
			int appScene = 2;
			if(callType == 2) {
				appScene = 0;
			}
			int role = 20;
			ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().enterRoom(this.sdkAppId,userId,userSig,roomId, role,appScene);
			// Set as soon as the call returns; a negative result reported later through
			// onEnterRoom ends the call through hangUp.
			enterRoom = true;
		}catch (Throwable e) {
			enterRoom = false;
			if(callType == 2) {
				try {
					ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopLocalPreview();
				} catch (Exception ex) {
					ServiceLog.getLog().warn(new StringBuilder().append("停止本地视频预览异常！").append(e.getMessage()).toString());
				}
			}
			try {
				ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopLocalAudio();
			}catch (Exception ex) {
				ServiceLog.getLog().warn(new StringBuilder().append("停用本地音频异常！").append(e.getMessage()).toString());
			}
			ServiceLog.getLog().warn(new StringBuilder().append("进入房间失败！").append(e.getMessage()).toString());
		}
		
		return new KeyValueEntry<Integer,String>(0, "操作成功");
		
	}
	
	
	
	/**
	 * Null is ignored; adding the same callback twice makes it notified twice, and remove drops
	 * one copy.
	 */
	public void addTRTCCallCallback(TRTCCallCallback callback) {
		if(callback!= null) callbackList.add(callback);
		
	}

	
	public void removeTRTCCallCallback(TRTCCallCallback callback) {
		if(callback!= null) callbackList.remove(callback);
	}
	
	/**
	 * Builds a hang-up notice (option "2") only for a call that entered a room: roleType 2 is sent
	 * as role "1" and roleType 1 as role "2". Any other state gives null.
	 */
	private Map<String,Object> getNofifyHanupMap(){
		if(!isCalling()) {
			return null;
		}
		if(!isEnterRoom()) {
			return null;
		}
		if(roleType == 2) {
			Map<String,Object> requestMap = new HashMap<String,Object>();
			
			requestMap.put("room_id", String.valueOf(getRoomId()));
			requestMap.put("option", "2");//挂断
			requestMap.put("role", "1");//挂断方身份：1代表接听方，2代表呼叫方
			requestMap.put("user_id", getUserId());
			requestMap.put("user_name", getUserName());
			
			return requestMap;
		}else if(roleType == 1) {//呼叫
			Map<String,Object> requestMap = new HashMap<String,Object>();
			
			requestMap.put("room_id", String.valueOf(getRoomId()));
			requestMap.put("option", "2");//挂断
			requestMap.put("role", "2");
			requestMap.put("user_id", getUserId());
			requestMap.put("user_name", getUserName());
			
			
			return requestMap;
		}
		return null;
	}
	
	/**
	 * Sends the answer notice (option "1") with role "1"; it only runs while calling and on the
	 * answering side.
	 */
	private void notifyAnswerEnterRoom() {
		if(! isCalling()) {
			return;
		}
		if(roleType != 2) {//呼叫
			return;
		}
		
		Map<String,Object> requestMap = new HashMap<String,Object>();
		
		requestMap.put("room_id", String.valueOf(getRoomId()));
		requestMap.put("option", "1");//接听
		requestMap.put("role", "1");
		requestMap.put("user_id", getUserId());
		requestMap.put("user_name", getUserName());
		
		notifyStatus(requestMap);
	
	}
	
	/**
	 * The RPC runs on the worker pool so hangUp and SDK callback threads do not wait on the
	 * network. Failures are only logged or ignored and never reach the caller, and a null map
	 * sends nothing.
	 */
	private void notifyStatus(Map<String,Object> requestMap) {
		try {
			if(requestMap == null) return;
			//网络请求异步处理
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try {
						CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
						if(localConfig.getCarpark_deploy_type().intValue() != 1) {
							return;
						}
						CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
						if (serverHost == null) {
							return;
						}
						if (serverHost.getHost_type().intValue() != 2) {
							return;
						}
						
						RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(serverHost.getHost_no(), true);
						if(rpc == null) {
							
							
							ServiceLog.getLog().warn("通知房间状态失败！ 未能连接云端");
							return;
						}
						
						CarparkHostSyncRemoteService carparkHostSyncRemoteService = rpc.crateRemoteService(CarparkHostSyncRemoteService.class);
						if(carparkHostSyncRemoteService == null) {
							
							ServiceLog.getLog().warn("通知房间状态失败！ 未能连接云端");
							
							return;
						}
						
						CloudResultResponse cloudResultResponse = null;
						
						try {
							cloudResultResponse = carparkHostSyncRemoteService.callNotify(requestMap);
							if(cloudResultResponse == null) {
								throw new Exception();
							}
						}catch(Exception e) {
							ServiceLog.getLog().warn("通知房间状态网络异常！", e);
							
							return;
						}
						
						if(!cloudResultResponse.isSuccess()) {
							ServiceLog.getLog().warn(new StringBuilder().append("查询房间状态操作失败！原因：").append(cloudResultResponse.getResponseMsg()).toString());
							return;
						}
					}catch(Exception e) {
						ServiceLog.getLog().warn(new StringBuilder().append("通知房间状态异常！").append(e.getMessage()).toString());
					}
				}
			});
		}catch (Exception e) {
			//ignore
		}
	}
	
	/**
	 * Logging only; SDK errors do not change call state.
	 */
	public void onError(int errCode, String errMsg) {
		ServiceLog.getLog().error(new StringBuilder().append("TRTC通话错误，错误代码：").append(errCode).append(", 错误描述：").append(errMsg).toString());
	}

	public void onWarning(int warningCode, String warningMsg) {
		ServiceLog.getLog().warn(new StringBuilder().append("TRTC通话-->：").append(warningCode).append(", 错误描述：").append(warningMsg).toString());
	}

	
	/**
	 * A negative result is a failure code; otherwise the result is logged as the entry time in
	 * milliseconds.
	 */
	public void onEnterRoom(int result) {
		if(result < 0) {
			ServiceLog.getLog().warn(new StringBuilder().append("进入房间").append(this.roomId).append("失败！ 错误代码：").append(result).toString());
			// The branch logic is as follows. While a call is active, a failed room entry raises
			// an event and then ends the call through hangUp. When not calling, hangUp returns at
			// once.
			if(isCalling()) {
				if(roleType == 2) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, new StringBuilder().append("接听失败！ 错误代码：").append(result).toString(), 4));
				}else if(roleType == 1) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, new StringBuilder().append("呼叫失败！ 错误代码：").append(result).toString(), 4));
				}
				hangUp();
			}else {
				hangUp();
			}
		}else {
			// After a successful entry, only the answering side tells the cloud host that it
			// answered.
			if(roleType == 2) {
				notifyAnswerEnterRoom();
				ServiceLog.getLog().info(new StringBuilder().append("接听进入房间: ").append(this.roomId).append(", 耗时：").append(result).append("毫秒").toString());
			}else if(roleType == 1) {
				ServiceLog.getLog().info(new StringBuilder().append("呼叫进入房间: ").append(this.roomId).append(", 耗时：").append(result).append("毫秒").toString());
			}else {
				ServiceLog.getLog().warn(new StringBuilder().append("不应该出现的情况，请检查，进入房间成功，但是(呼叫与接听状态错误) 进入房间: ").append(this.roomId).append(", 耗时：").append(result).append("毫秒").toString());
			}
		}
	}

	
	public void onExitRoom(int reason) {
		ServiceLog.getLog().info(new StringBuilder().append("退出房间: ").append(this.roomId).append(", reason：").append(reason).toString());
	}

	/**
	 * Only logs when someone other than the caller joins on the answering side; the call goes on
	 * unchanged.
	 */
	public void onRemoteUserEnterRoom(String userId) {
		if(roleType == 2) {
			if(!this.remoteUserId.equals(userId)) {
				ServiceLog.getLog().warn(new StringBuilder().append("有非呼叫方加入了视频对话！考虑平台调度是否出现逻辑问题！这是一对一视频通话，不应该出现这种情况！呼叫方userId: ").append(this.remoteUserId).append(", 加入通话的user_id: ").append(userId).toString());
			}
		}
	}

	/**
	 * If the caller leaves while the call is active, listeners get an event and hangUp runs, which
	 * also sends the role "1" hang-up notice. Other users leaving are only logged.
	 */
	public void onRemoteUserLeaveRoom(String userId, int reason) {
		if(roleType == 2) {
			if(this.remoteUserId.equals(userId)) {
				if(isCalling()) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "当前通话已结束，对方已挂断。", 1));
					hangUp();
				}
			}else {
				ServiceLog.getLog().warn(new StringBuilder().append("有非呼叫方退出了通话！呼叫方userId: ").append(this.remoteUserId).append(", 加入通话的user_id: ").append(userId).toString());
			}
		}
	}
	
	/**
	 * Chooses the single remote stream to draw. Example: caller is B and A is shown; B becomes
	 * available, so A is stopped and B started. Then third party C becomes available, so C is
	 * stopped and B stays. When B becomes unavailable it is stopped and the slot cleared.
	 */
	public void onUserVideoAvailable(String userId, boolean available) {
		if(userId == null) return;
		synchronized (diplayVideoLock) {
			if(roleType == 2) {//仅支持远程- 1V1
				if(available) {//视频
					// With no remote window (audio call, or no enterRoom yet) nothing is drawn.
					if(nateiveRemoteVideoView == 0) {//不显示视频
						
					}else {//显示远程视频
						// When nothing is shown, the first available stream is drawn, whoever sent
						// it.
						if(currentDisplayRemoteVideoUserId == null) {//当前未显示视频
							ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().startRemoteView(userId, 0, nateiveRemoteVideoView);
							currentDisplayRemoteVideoUserId = userId;
						}else {//当前正在显示视频
							if(userId.equals(this.remoteUserId)) {//属于对方的视频
								if(currentDisplayRemoteVideoUserId!=null && (!userId.equals(currentDisplayRemoteVideoUserId))) {
									ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopRemoteView(currentDisplayRemoteVideoUserId, 0);
								}
								ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().startRemoteView(userId, 0, nateiveRemoteVideoView);
								currentDisplayRemoteVideoUserId = userId;
							}else if(userId.equals(currentDisplayRemoteVideoUserId)) {//当前正在显示的视频，重新显示
								ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().startRemoteView(userId, 0, nateiveRemoteVideoView);
								currentDisplayRemoteVideoUserId = userId;
							}else {//需要显示的是第三方的视频
								ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopRemoteView(userId, 0);
							}
						}
					}
				}else {//停止视频
					if(currentDisplayRemoteVideoUserId!=null && userId.equals(currentDisplayRemoteVideoUserId)) {//关闭当前视频
						ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().stopRemoteView(userId, 0);
						currentDisplayRemoteVideoUserId = null;
					}
				}
			}
		}
		
	}

	/**
	 * The SDK notices from here on are accepted but do nothing; call state does not change.
	 */
	public void onUserAudioAvailable(String userId, boolean available) {

	}

	public void onFirstVideoFrame(String userId, int streamType, int width, int height) {

	}

	public void onFirstAudioFrame(String userId) {

	}

	public void onSendFirstLocalVideoFrame(int streamType) {
		
	}

	public void onSendFirstLocalAudioFrame() {
		
	}

	/**
	 * Loss and recovery of the connection are not handled; the call stays active until a room or
	 * user callback ends it.
	 */
	public void onConnectionLost() {
		
	}

	public void onTryToReconnect() {
		
	}

	public void onConnectionRecovery() {
		
	}

	public void onCameraDidReady() {
		
	}

	public void onMicDidReady() {
		
	}

	public void onAudioDeviceCaptureVolumeChanged(int volume, boolean muted) {
		
	}

	public void onAudioDevicePlayoutVolumeChanged(int volume, boolean muted) {
		
	}

	/**
	 * Called when the native SDK is released; it ends an active call without making SDK calls,
	 * through hangUp(true).
	 */
	public void nativeSdkRelease() {
		if(!isCalling())return;
		hangUp(true);
	}
	
	
	
}
