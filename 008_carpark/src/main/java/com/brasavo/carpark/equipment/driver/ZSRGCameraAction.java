/*
 * Drives a camera that talks a framed JSON protocol over a MINA TCP session, and also asks a local
 * helper process to open the same camera through a native SDK for video. A check job, first run 2
 * seconds after start and then every 5 seconds, reconnects, sends heartbeats, drops sessions that
 * go quiet or whose configured address changed, and re-registers the camera with the local
 * process. Requests go out through send(), which parks a future in the shared timeout pool under a
 * WaitResponseKey; handlerPackage rebuilds the same key from each reply and completes that future.
 * Alarm frames carry JSON followed by binary image blocks; each result becomes an EventResult that
 * is queued on a single-thread run queue. There, per-type lists of open event chains matched by
 * group_id are created, updated and finished, pictures are saved, and vehicle pass events are
 * raised. closeJobLock guards connection state, while the event map and each list are locked
 * separately.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.SingleThreadRunQueue;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.equipment.driver.ZSCameraTcpProtocol.ZSCameraPackage;
import com.brasavo.carpark.equipment.driver.ZSRGEvent.Image;
import com.brasavo.carpark.equipment.driver.ZSRGEvent.Result;
import com.brasavo.carpark.event.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFuture.CompleteListener;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Acts as the MINA IoHandler for the sessions it opens, receives parsed frames from the
 * per-session protocol object through handlerPackage, and serves the CameraAction calls used for
 * video play and stop.
 */
public class ZSRGCameraAction extends AbstractEquipmentAction implements IoHandler,ZSCameraTcpProtocol.ZSCameraPackageHandler,CameraAction{

	/**
	 * Service path passed with every local-process call made here: play, stopPlay, disConnect and
	 * connectIfNotConnect.
	 */
	public static final String ACTION_NAME="/ZSCameraAction";

	/**
	 * Turns a reply map into getOpCode's number, so callers see 0 for success; it is used by
	 * heartbeat, set_time and stay_event_enable.
	 */
	private static class OPResponseHandler extends ResponseHandler<Integer> {
		@Override
		public Integer handler(Map<?,?> responseMap) throws Exception {
			return getOpCode(responseMap);
		}
	}
	
	/**
	 * Session attribute key for the protocol parser; onSetConnectSuccess stores a fresh parser per
	 * session and messageReceived reads it back.
	 */
	private final static String ZSCameraTcpProtocolName=ZSCameraTcpProtocol.class.getName();
	
	/**
	 * state_code value treated as success; getOpCode maps it to 0, and the synthetic heartbeat
	 * reply in handlerPackage carries it so heartbeats count as successful.
	 */
	private final static int SUCCESS_CODE=200;
	
	private final static String RESP_FIELD_STATE_CODE="state_code";
	private final static String RESP_FIELD_HEARTBEAT="heartBeat";
	private final static String RESP_FIELD_CMD="cmd";
	private final static String RESP_FIELD_ID="id";
	
	/**
	 * Byte values of the opening and closing braces, counted by handlerPackage to find where the
	 * JSON text ends and binary image data begins.
	 */
	private final static byte JSON_BEGIN=0x7B;
	private final static byte JSON_END=0x7D;

	/**
	 * 事件数据包（附带图片）
	 * cmd:common_alarm_result
	 */
	private final static String JSON_CMD_common_alarm_result="\"common_alarm_result\"";
	
	/**
	 * 服务器主动关闭 Socket
	 */
	private final static String JSON_CMD_close_socket="\"close_socket\"";
	
	/**
	 * Includes the quote marks so isCmd only accepts a match when the text before the colon ends
	 * with the quoted field name, not merely with a word that contains cmd.
	 */
	private final static String JSON_RESP_FIELD_CMD="\"cmd\"";

	
	
	/**
	 * Guards stopped, the scheduled job handle, connectFuture, connectingMills and the swap or
	 * close of iosession, so that stop, doConnect and the connect listener cannot interleave.
	 */
	private final Object closeJobLock=new Object();//lock
	/**
	 * Volatile so hanleEventResult and doJobRun can check it without taking closeJobLock; writes
	 * happen only under the lock.
	 */
	private volatile boolean stopped=false;
	
	//=============================
	//开启一个定时任务，检查设备状态
	private final JobTask connectCheckJobTask;
	/**
	 * Null when no job is scheduled; start only schedules when it is null, so repeated start calls
	 * do not add a second periodic job.
	 */
	private ScheduledFuture<?> connectCheckJobTaskHandle;
	
	/**
	 * 设备序列号
	 */
	private String eq_serial_no;
	
	//=================
	
	private volatile int heartErrCount;
	/**
	 * Service-clock time at which the pending connect began, or 0 when none is pending; doConnect
	 * lets a pending attempt run for 10 seconds before cancelling it.
	 */
	private volatile long connectingMills;
	/**
	 * The in-flight connect attempt; the connect listener compares against it to tell whether its
	 * own attempt is still the current one.
	 */
	private volatile ConnectFuture connectFuture;//连接中...
	/**
	 * Only sessions that completed onSetConnectSuccess are stored here; isWorkingProperly and send
	 * read it without locking, which is why it is volatile.
	 */
	private volatile IoSession iosession;//当前连接会话
	
	/**
	 * Address the current session was opened to; doJobRun compares it with the configured address
	 * each cycle and disconnects when they differ.
	 */
	private String connectIp;
	private int connectPort;
	
	/**
	 * id 序列
	 */
	private AtomicInteger idseq=new AtomicInteger(0);
	/**
	 * Feeds getSendSeq, which folds it into one byte; replies are matched on that byte, so the
	 * camera must echo it.
	 */
	private AtomicInteger seqFac=new AtomicInteger(0);
	
	/**
	 * Set on connect and on every heartbeat frame received; doJobRun closes the session when 12
	 * seconds pass without an update.
	 */
	private volatile long lastRevHeartBeat;//最后一次接收到心跳
	
	/**
	 * Component ID from play(); it is reported by getPlayingComponentID, added to native
	 * registration parameters, and cleared by stopPlay and stop.
	 */
	private volatile Long hwnd;
	
	/**
	 * 本地进程调用连接失败计数
	 */
	private volatile int nativeConnectErrorCounter;

	
	/**
	 * Keyed by the event type that starts a chain; end events look up their starting type's list,
	 * for example type 73 looks in list 80. The map is locked only for get-or-create, and each
	 * list is locked on its own.
	 */
	private Map<Integer,List<EventResultEntry>> eventResultMap=new HashMap<Integer,List<EventResultEntry>>();
	
	/**
	 * Only wires the equipment, driver and job; nothing connects until start() is called.
	 */
	public ZSRGCameraAction(Equipment equipment,EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
		connectCheckJobTask=new JobTask() {
			@Override
			protected void doRun() throws Exception {
				doJobRun();
			}
		};
		// Gives the barrier timer a defined starting point before the first connect resets it.
		this.roadBarrierStateMills=ServiceUtil.getServiceContext().currentTimeMillis();
	}

	/**
	 * Clears stopped before scheduling, so a start after stop lets doJobRun and doConnect proceed
	 * again. The job runs after 2 seconds and then every 5 seconds on the service scheduler.
	 */
	void start(){
		synchronized (closeJobLock) {
			stopped=false;//重新开始...
			if(this.connectCheckJobTaskHandle==null) {
				this.connectCheckJobTaskHandle=ServiceUtil.getServiceContext().schedule(this.connectCheckJobTask, 2, 5, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Returns at once if already stopped. Otherwise it cancels the job, abandons an unfinished
	 * connect, closes the session, forgets the play component and tells the local process to drop
	 * its SDK connection, all under closeJobLock.
	 */
	void stop() {
		synchronized (closeJobLock) {
			if(this.stopped) {
				return;
			}
			this.stopped=true;
			if(this.connectCheckJobTaskHandle!=null) {
				this.connectCheckJobTaskHandle.cancel(true);
				this.connectCheckJobTaskHandle=null;
			}
			// A finished connect future is left alone; its listener has already run or will see
			// stopped and close the session.
			if(this.connectFuture!=null&&!this.connectFuture.isDone()) {
				this.connectFuture.cancel();
				this.connectFuture=null;
				this.connectingMills=0;
			}
			if(iosession!=null&&iosession.isConnected()) {
				iosession.close(true);
			}
			this.hwnd=null;
			this.nativeDisConnect();
		}
	}
	
	/**
	 * 收到事件
	 */
	public void hanleEventResult(final EventResult eventResult) {
		// Events that arrive after stop are dropped instead of being queued.
		if(stopped) {
			return;
		}
		// The single-thread queue processes events one at a time in arrival order on the work
		// pool, so chain updates for one camera never run concurrently. Throwables are logged
		// inside the runnable.
		singleThreadRunQueue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					hanleEventResult0(eventResult);
				}catch(Throwable ex) {
					ServiceLog.getLog().error("Handle event exception", ex);
				}
			}
		}, ServiceUtil.getServiceContext().getWorkThreadPool());
		
	}
	
	/**
	 * Runs each cycle. It drops a session whose address no longer matches config or that has had
	 * no heartbeat for 12 seconds, reconnects when there is no session, and otherwise pings,
	 * infers barrier state and re-registers with the local process.
	 */
	private void doJobRun() {
		if(stopped) {
			return;
		}
		
		String configIp=getConfigIp();
		int configPort=getConfigPort();

		IoSession session=this.iosession;
		boolean connected=session!=null&&session.isConnected();
		if(connected) {
			String ip=this.connectIp;
			int port=this.connectPort;
			// A null configured IP also counts as a change, so a session stays open only while
			// config still names the address it was opened to.
			if(configIp==null||!configIp.equals(ip)||configPort!=port) {
				disconnect();
				connected=false;
			}
		}

		//超过12秒未收到心跳，关闭当前链接
		if(connected) {
			long cms=ServiceUtil.getServiceContext().currentTimeMillis();
			// With a 5-second cycle, a session connected at t=0 whose last heartbeat was at t=3s
			// is closed on the cycle where t reaches 15s or later.
			if(cms-lastRevHeartBeat>=12*1000) {
				disconnect();
				connected=false;
			}
		}
		
		// Without an IP nothing can be dialled, so the cycle only logs and waits for
		// configuration.
		if(!connected) {//重连设备
			if(configIp==null||configIp.length()==0) {
				ServiceLog.getLog().warn(equipment.getName()+" Camera IP not configured");
				return;
			}
			this.doConnect(configIp,configPort);
		}else {
			//检测心跳
			this.sendHearbeat().addCompleteListener(new CompleteListener<Integer>() {
				@Override
				public void waitCompleteTimeout() {
					// Shared by real timeouts and error replies, since operationComplete calls it
					// too. Two consecutive failures close the session, and the job is run at once
					// instead of waiting up to 5 seconds, unless it is already running.
					heartErrCount++;
					if(heartErrCount>=2) {
						disconnect();
						if(!connectCheckJobTask.isRunning()) {
							connectCheckJobTask.run();//立即重新连接...
						}
					}
				}

				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					// Only a reply code of 0 clears the failure count, so a single good heartbeat
					// forgives one earlier miss.
					if(f.getResult()!=null&&f.getResult().intValue()==0) {
						if(heartErrCount!=0) {
							heartErrCount=0;
						}
					}else {
						//心跳返回错误...
						this.waitCompleteTimeout();
					}
				
				}
			});
			
			// Infers barrier position from elapsed time when gate detection is enabled and a pass
			// channel exists. For example, after connecting at t=0 with no barrier events, the
			// cycle at t=10s sees 10000 ms ≥ 8000 ms and reports dropped. A raised state lasting
			// 12 seconds also becomes dropped.
			if(this.isEnableGateStatusDetect()&&this.isNeedHandleEvent()) {
				synchronized (this.roadBarrierStateLock) {
					if(this.roadBarrierState==EquipmentState.CONNECTED) {
						long cms=ServiceUtil.getServiceContext().currentTimeMillis();
						if(cms-this.roadBarrierStateMills>=8*1000) {
							//超出8S，依旧未变化，认为落杆
							this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
						}
					}else if(this.roadBarrierState==EquipmentState.BARRIER_DROPPED_IN_PLACE) {
						//之前已经落杆
						long cms=ServiceUtil.getServiceContext().currentTimeMillis();
						if(cms-this.roadBarrierStateMills<12*1000) {
							//12秒内，继续为落地！
							this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
						}
					}else if(this.roadBarrierState==EquipmentState.BARRIER_RAISED_IN_PLACE) {
						long cms=ServiceUtil.getServiceContext().currentTimeMillis();
						if(cms-this.roadBarrierStateMills>=12*1000) {
							this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
						}
					}
				}
			}
			
			//确保本地进程已连接到摄像机
			connectIfNotConnected1();//保持摄像机的连接正常
		}
	}
	
	private String getConfigIp() {
		return equipment.getIp();
	}

	/**
	 * Reads "port" from equipment config and falls back to 8131 when it is missing or outside 1 to
	 * 65534; a configured 65535 therefore also yields 8131.
	 */
	private int getConfigPort() {
		EquipmentConfig config=equipment.getEquipmentConfig();
		Integer _port=config.getConfigIntValue("port");
		if(_port==null) {
			_port=8131;
		}else {
			if(_port<1||_port>=65535) {
				_port=8131;
			}
		}
		return _port;
	}
	
	/**
	 * Closes the session and forgets the serial number under the lock, then asks the local process
	 * to disconnect outside it. A pending connectFuture is left untouched.
	 */
	private void disconnect() {
		synchronized (closeJobLock) {
			if(iosession!=null&&iosession.isConnected()) {
				iosession.close(true);
			}
			eq_serial_no=null;	
		}
		nativeDisConnect();
	}

	/**
	 * 设置连接成功
	 */
	private void onSetConnectSuccess(IoSession session) {
		// Called under closeJobLock from the connect listener. A session that finishes connecting
		// after stop() is closed rather than adopted.
		if(this.stopped) {
			session.close(true);
			return;
		}
		
		// Keeps at most one live session by closing any older one before the new one is installed.
		if(this.iosession!=null&&this.iosession.isConnected()) {
			this.iosession.close(true);
		}
		
		// Each session gets its own parser, so bytes buffered from one connection are never parsed
		// together with another connection's data.
		session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		session.setAttribute(ZSCameraTcpProtocolName, new ZSCameraTcpProtocol(
				this.equipment.getName()+
				"["+equipment.getIp()+"]"
		));
		// Restarts the 12-second heartbeat window from connect time, so a new session is not
		// dropped for the previous session's silence.
		this.lastRevHeartBeat=ServiceUtil.getServiceContext().currentTimeMillis();
		this.heartErrCount=0;
		// Assigned last, so send and isWorkingProperly only see the session after its attributes
		// are in place.
		this.iosession=session;

	}
	
	/**
	 * 连接成功， 需要执行操作
	 */
	private void onConnectSuccess() {
		//查询设备唯一标识...
		this.getCameraSn().addCompleteListener(new CompleteListener<String>() {
			@Override
			public void waitCompleteTimeout() {}
			
			@Override
			public void operationComplete(OperationFuture<String> futrue) {
				// Runs the startup chain in order: getsn, then set_time, then stay_event_enable
				// using the serial number. A missing or empty serial stops the chain, and a failed
				// time set is only logged before event upload is still requested.
				String sn=futrue.getResult();
				if(sn!=null&&sn.length()>0) {
					eq_serial_no=sn;
					
					// Sends the server's current local time, formatted by setCameraTime to whole
					// seconds.
					setCameraTime(new Date()).addCompleteListener(new CompleteListener<Integer>() {
						
						@Override
						public void waitCompleteTimeout() {}
						
						@Override
						public void operationComplete(OperationFuture<Integer> futrue0) {
							// Treats an exception, a missing result or any non-zero op code as
							// failure; the outcome only affects logging.
							if(futrue0.getException()!=null||futrue0.getResult()==null||futrue0.getResult().intValue()!=0) {
								ServiceLog.getLog().error("Failed to set camera time! "+equipment.getName()+"["+equipment.getIp()+"] ");
							}
							
							//启动摄像机上传事件...
							enableUploadEvent(sn).addCompleteListener(new CompleteListener<Integer>() {
								@Override
								public void waitCompleteTimeout() {}
								
								@Override
								public void operationComplete(OperationFuture<Integer> futrue1) {
									// Failure here means the camera may not push alarm frames; the
									// next reconnect repeats the whole chain.
									if(futrue1.getException()!=null||futrue1.getResult()==null||futrue1.getResult().intValue()!=0) {
										ServiceLog.getLog().error(
												"Failed to set camera to enable reporting of events! "+
												equipment.getName()+"["+equipment.getIp()+"] ");
									}
								}
							});
							
						}
					});
					
					
				}
					
			}
		});
			
		
		//判断本地进程的业务服务是否正常...
		this.connectIfNotConnected1();
	}
	
	/**
	 * Null until getsn succeeds after a connect, and reset to null by disconnect.
	 */
	public String getEq_serial_no() {
		return eq_serial_no;
	}


	/**
	 * Returns without action when stopped, when already connected, or when an attempt younger than
	 * 10 seconds is pending. For example, with a start at t=0, the cycle at t=5s waits, and at
	 * t=10s the old attempt is cancelled and a new one begins.
	 */
	private void doConnect(String ip,int port) {
		synchronized (closeJobLock) {
			if(this.stopped){
				return;
			}
			
			if(this.iosession!=null&&this.iosession.isConnected()) {
				return;//已连接
			}
			
			long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
			// Only an unfinished attempt is considered; a completed one has already cleared itself
			// in its listener.
			if(this.connectFuture!=null&&!this.connectFuture.isDone()) {
				//之前的链接未完成
				if(currentMills-this.connectingMills<10000l) {
					//之前连接的任务还在进行，可以先等待...
					return;
				}
				//cancel 之前的链接
				this.connectFuture.cancel();
			}
			
			// The start time and address are recorded before connect() so that doJobRun's config
			// comparison applies to this attempt once it succeeds.
			this.connectingMills=currentMills;
			this.connectIp=ip;
			this.connectPort=port;
			final ConnectFuture connectFuture0=ServiceUtil.getServiceContext()
					.getTcpConnectContext()
					.getNioSocketConnector()
					.connect(new InetSocketAddress(ip, port));
			this.connectFuture=connectFuture0;
			
			//添加完成监听器...
			connectFuture0.addListener(new IoFutureListener<ConnectFuture>() {
				@Override
				public void operationComplete(ConnectFuture f) {
					// The listener runs on a connector thread; the decision to adopt or discard
					// the session is made under closeJobLock so it cannot race with stop or a
					// newer doConnect.
					IoSession session=null;
					synchronized (closeJobLock) {
						if(f.isConnected()) {
							session=f.getSession();
							if(session==null||!session.isConnected()) {
								session=null;
							}else {
								// A session from an attempt that was cancelled or replaced is
								// closed, so only the current attempt's session is adopted.
								if(connectFuture0!=connectFuture) {
									session.close(true);
									session=null;
								}else {
									//连接成功
									onSetConnectSuccess(session);
								}
							}
						}else {
							//连接失败...
							if(f.getException()!=null) {
								ServiceLog.getLog().warn("Failed to connect camera "+equipment.getName()+"("+ip+":"+port+"), cause: "+f.getException());
							}
						}
						// Only the current attempt clears the pending markers; a stale listener
						// must not erase a newer attempt's state.
						if(connectFuture0==connectFuture) {
							connectFuture=null;
							connectingMills=0;
						}
					}//sync
					
					// Barrier state is reset and the startup requests are sent outside the lock,
					// because onConnectSuccess issues network requests and registers callbacks.
					if(session!=null) {
						roadBarrierState=EquipmentState.CONNECTED;
						roadBarrierStateMills=ServiceUtil.getServiceContext().currentTimeMillis();
					
						//on connect success
						onConnectSuccess();
					}
					
					
				}//this.operationComplete(...)
			});
			
		}//sync(closeJobLock)
	}
	
	//==============================

	@Override
	public boolean isNeedAlwaysPlaying() {
		// Video does not need to be kept playing for this camera.
		return false;
	}
	
	@Override
	public Long getPlayingComponentID() {
		// Returns the component ID most recently passed to play, or null after stopPlay or stop.
		return hwnd;
	}

	@Override
	public OperationFuture<Integer> play(final Map<String,Object> p) {
		// A missing map, a missing componentID, or a value that is neither a Long nor a parseable
		// number yields a future that already holds an exception.
		if(p==null){
			OperationFutureHandler<Integer> xf= ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("Missing parameter: componentID"));
			return xf;
		}
		
		Object x=p.get("componentID");
		if(x==null){
			OperationFutureHandler<Integer> xf= ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("Missing parameter: componentID"));
			return xf;
		}
		
		Long hwnd0;
		try{
			if(x instanceof Long){
				hwnd0=(Long)x;
			}else{
				hwnd0=Long.valueOf(x.toString());
			}
		}catch(Exception ex){
			OperationFutureHandler<Integer> xf= ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("Missing parameter: componentID:"+x));
			return xf;
		}
		
		// Stored before the connection check, so a later connectIfNotConnected1 registration
		// carries the component even if this call returns -1.
		this.hwnd=hwnd0;
		
		// Without a TCP session the native play is not attempted, and the future completes with -1
		// at once.
		if(!this.isWorkingProperly()){
			//not run...
			OperationFutureHandler<Integer> xf= ServiceUtil.getServiceContext().createOperationFuture();
			xf.setResult(-1);
			return xf;
		}
		
		final Map<String,String> paramMap=new LinkedHashMap<String,String>();
		final String opName="["+equipment.getIp()+"]Play Video";
		final String serviceName="playVisible";
		final long timeoutMills=5000l;//5 秒

		// Fills in camera ID, address and credentials as for registration; componentID is then set
		// from the parsed value.
		this.setNativeReusetParam(paramMap);//设置原生连接参数...
		
		paramMap.put("componentID", hwnd0.toString());
		
		// The local process gets 5 seconds; the returned future completes with its result code.
		return this.getLocalProcessTransport()
				.doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);

	}

	@Override
	public OperationFuture<Integer> stopPlay(Map<String,Object> p){
		// Cleared first, so registrations sent after this no longer carry the old component ID.
		this.hwnd=null;//置空

		final Map<String,String> paramMap=new LinkedHashMap<String,String>();
		final String opName="["+equipment.getIp()+"]stop playing";
		final String serviceName="stopPlay";
		final long timeoutMills=3000l;//3 秒
		
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		
		return this.getLocalProcessTransport()
				.doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	@Override
	public boolean isWorkingProperly(){
		// Reflects only the TCP session; the native SDK link and heartbeat health are not
		// considered.
		IoSession session=this.iosession;
		boolean connected=session!=null&&session.isConnected();
		return connected;
	}
	
	@Override
	public EquipmentState getEquipmentState() {
		// Reports connection only; barrier positions are kept separately in roadBarrierState.
		return isWorkingProperly()?EquipmentState.CONNECTED:EquipmentState.DISCONNECTED;
	}
	

	@Override
	public OperationFuture<Integer> capture(Map<String, Object> param) {
		//不使用的功能
		OperationFutureHandler<Integer> handler=ServiceUtil.getServiceContext().createOperationFuture();
		// Snapshots are not served here; callers get -1.
		handler.setResult(-1);
		return handler;
	}

	//=============================
	public OperationFuture<Integer> sendHearbeat(){
		// A heartbeat frame has no body. Its key uses an empty id and the heartBeat cmd, matching
		// the synthetic key handlerPackage builds when a heartbeat frame arrives with the same seq
		// and data type.
		final String opName="Send heartbeat";
		final byte sendSeq=getSendSeq();
		ZSCameraPackage p=ZSCameraTcpProtocol.toSendPackage(
				null,//无数据
				sendSeq
			);

		WaitResponseKey waitResponseKey=new WaitResponseKey(
				p.getSeq(), 
				p.getDataType(),
				"", 
				RESP_FIELD_HEARTBEAT, 
				equipment.getEquipmentNo());
		
		// Uses whatever session is current; with none, send completes the future with an
		// IOException.
		return send(opName, this.iosession, p, waitResponseKey, new OPResponseHandler(), 5000l);
	}
	
	/**
	 * 获取摄像机唯一编码
	 */
	public OperationFuture<String> getCameraSn() {
		// Resolves to the reply's "value" field when the op code is 0, or to null otherwise;
		// onConnectSuccess treats null or empty as no serial.
		final String opName="Obtain camera serial number";
		final byte sendSeq=getSendSeq();
		final String cmd="getsn";
		Map<String,Object> dataMap = new LinkedHashMap<String, Object>();
		dataMap.put(RESP_FIELD_CMD, cmd);
		// The numeric request id is sent as a string and must come back in the reply's id field
		// for the key to match.
		String id=String.valueOf(this.getIdSeq());
		dataMap.put(RESP_FIELD_ID,id);
				
		ZSCameraPackage p=ZSCameraTcpProtocol.toSendPackage(
				dataMap,
				sendSeq
			);
		
		WaitResponseKey waitResponseKey=new WaitResponseKey(
				p.getSeq(), 
				p.getDataType(),
				id, 
				cmd, 
				equipment.getEquipmentNo());
		
		return send(opName, this.iosession, p, waitResponseKey, new ResponseHandler<String>() {
			@Override
			public String handler(Map<?, ?> responseMap) throws Exception {
				int code=super.getOpCode(responseMap);
				if(code!=0) {
					return null;
				}
				String value=(String)responseMap.get("value");
				return value;
			}
		}, 5000l);

	}
	
	
	/**
	 * @return 设置状态：成功 0，失败非 0
	 */
	public OperationFuture<Integer> setCameraTime(Date date) {
		// A null date means now. The result is the op code: 0 when the camera answers with
		// state_code 200.
		final String opName="Set camera time";
		if(date==null) {date=new Date();}
		// Formats in the JVM's default time zone, so the camera clock follows the server's local
		// time.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		final byte sendSeq=getSendSeq();
		
		final String cmd="set_time";
		
		Map<String,Object> dataMap = new LinkedHashMap<String, Object>();
		dataMap.put(RESP_FIELD_CMD, cmd);
		String id=String.valueOf(this.getIdSeq());
		dataMap.put(RESP_FIELD_ID,id);
		
		dataMap.put("timestring",df.format(date));
		
		ZSCameraPackage p=ZSCameraTcpProtocol.toSendPackage(
				dataMap,
				sendSeq
			);
		
		WaitResponseKey waitResponseKey=new WaitResponseKey(
				p.getSeq(), 
				p.getDataType(),
				id, 
				cmd, 
				equipment.getEquipmentNo());
		
		return send(opName, this.iosession, p, waitResponseKey, new OPResponseHandler(), 5000l);
	}
	

	/**
	 * 摄像机启动事件数据上报
	 */
	public OperationFuture<Integer> enableUploadEvent(final String sn) {
		// Requests alarm push for the given serial, with JSON format and image upload enabled; the
		// body is a one-element list holding those settings.
		final String opName="Event reporting enablement";
		final byte sendSeq=getSendSeq();
		final String cmd="stay_event_enable";
		Map<String,Object> dataMap = new LinkedHashMap<String, Object>();
		dataMap.put(RESP_FIELD_CMD, cmd);
		String id=String.valueOf(this.getIdSeq());
		dataMap.put(RESP_FIELD_ID,id);
		
		
		Map<String,Object> bodyMap=new LinkedHashMap<String,Object>();
		bodyMap.put("sn", sn);
		bodyMap.put("enable", true);
		bodyMap.put("format","json");
		//设定图片类型和是否回传图片
		bodyMap.put("image", true);//是否回传图片，true 回传图片，false 不回传图片
		bodyMap.put("image_type", 2);//回传图片的格式,0 jpg  格式图片回传，1 png 格式图片回传，2 原图回传(图片格式 到底是jpg ？还是png)
		
		List<Object> body=new ArrayList<Object>(1);
		body.add(bodyMap);
		dataMap.put("body", body);
		
		ZSCameraPackage p=ZSCameraTcpProtocol.toSendPackage(
				dataMap,
				sendSeq
			);
		
		// Matched by seq, data type, request id and cmd, so replies to concurrent requests cannot
		// complete the wrong future.
		WaitResponseKey waitResponseKey=new WaitResponseKey(
				p.getSeq(), 
				p.getDataType(),
				id, 
				cmd, 
				equipment.getEquipmentNo());
		
		return send(opName, this.iosession, p, waitResponseKey, new OPResponseHandler(), 5000l);
	}
	
	
	//=============================
	private void handleEnvent(ZSCameraPackage p,String dataJson,int pigBeginIndex) {
	
		// Frames from a camera with no known pass channel are ignored before any JSON or image
		// parsing.
		if(!this.isNeedHandleEvent()) {
			return;
		}
		ZSRGEvent rgEvent;
		try {
			// An unparseable payload is logged and dropped; the images that follow it are not
			// parsed.
			rgEvent=ServiceUtil.getHtmlEscapingGson().fromJson(dataJson, ZSRGEvent.class);
		}catch(Exception ex) {
			ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+this.equipment.getIp()+"] "+"Returned an unresolved JSON data: "+dataJson);
			return;
		}
		
		// A uid is required but not used further; results are what drive the event chains.
		if(rgEvent.getUid()==null) {
			ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+this.equipment.getIp()+"] "+""+"Missing push event: uid"+dataJson);
			return;
		}
		
		List<Result> results=rgEvent.getResults();
		
		if(results==null||results.isEmpty()) {
			ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+this.equipment.getIp()+"]  push events missing: results! "+dataJson);
			return;
		}
		
		//解析图片数据
		Map<Long,ZSCameraImageEntry> imageMap=this.paresePic(p.getData(), pigBeginIndex);
		
		// Only one full and one small image are attached to every result in this frame, picked by
		// matching JSON image ids against the ids parsed from the binary blocks.
		ZSCameraImageEntry bigImage=null;
		ZSCameraImageEntry smallImage=null;
				
		//只取第一个大图数据
		if(rgEvent.getFull_image()!=null&&(!rgEvent.getFull_image().isEmpty())) {
			// The first listed full image whose id has parsed data wins; later ones are not
			// checked.
			for(Image img:rgEvent.getFull_image()) {
				if(img==null||img.getFull_image_id()==null) {
					continue;
				}
				ZSCameraImageEntry entry=imageMap.get(img.getFull_image_id());
				// paresePic stores ids as unsigned 32-bit values, while the JSON may carry the
				// same id as a negative number. Masking maps it back, for example -1 becomes
				// 4294967295.
				if(entry==null&&img.getFull_image_id()<0) {
					entry=imageMap.get(img.getFull_image_id()&0x00000000ffffffffl);
				}
				if(entry!=null) {
					bigImage=entry;
					break;
				}
			}
		}
		
		//只取第一个小图数据
		if(rgEvent.getSmall_image()!=null&&(!rgEvent.getSmall_image().isEmpty())) {
			for(Image img:rgEvent.getSmall_image()) {
				if(img==null||img.getSmall_image_id()==null) {
					continue;
				}
				ZSCameraImageEntry entry=imageMap.get(img.getSmall_image_id());
				// Same signed-to-unsigned fallback as for the full image.
				if(entry==null&&img.getSmall_image_id()<0) {
					entry=imageMap.get(img.getSmall_image_id()&0x00000000ffffffffl);
				}
				if(entry!=null) {
					smallImage=entry;
					break;
				}
				
			}
		}
		
		//处理results
		for(Result result:results) {
			// Each valid result becomes its own EventResult sharing the same image arrays; results
			// missing result_id, group_id or event_type are skipped with a warning.
			if(result==null) {
				continue;
			}
			if(result.getResult_id()==null) {
				ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+this.equipment.getIp()+"]"+"push events missing: results[].result_id! "+dataJson);
				continue;
			}

			if(result.getGroup_id()==null) {
				ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+this.equipment.getIp()+"]"+"push events missing: results[].group_id! "+dataJson);
				continue;
			}
			
			if(result.getEvent_type()==null) {
				ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+this.equipment.getIp()+"]"+"push events missing: results[].event_type! "+dataJson);
				continue;
			}
			
			//规则编号，默认 127
			int ruleId=127;
			// Rule id comes from device_info for the whole frame, defaulting to 127 when absent.
			if(rgEvent.getDevice_info()!=null) {
				if(rgEvent.getDevice_info().getRule_id()!=null) {
					ruleId=rgEvent.getDevice_info().getRule_id();
				}
			}

			// The constructor stamps both the wall clock and the service clock at this moment and
			// decodes the plate fields.
			EventResult eventResult=new EventResult(
					ruleId,
					result, 
					bigImage,
					smallImage
				);
			
			// Queued instead of handled inline, keeping parsing on the I/O thread short and chain
			// handling ordered.
			this.hanleEventResult(eventResult);
		
		}
		
	}

	/**
	 * 事件链
	 */
	private static class EventResultEntry{
		//开始， 其它操作可能都使用这个事件的属性
		EventResult start;
		/**
		 * Replaced by every update; notifyEvent tips and reports from this value.
		 */
		EventResult latest;
		/**
		 * Set by finishEvent. Once set, findSameGroupIdEntry no longer returns the entry, and
		 * addNewEventResult schedules its removal.
		 */
		EventResult end;
		/**
		 * Starts at 1 for the opening event and is compared against the medium and high thresholds
		 * from config.
		 */
		int revTimes;
		
		/**
		 * Database record id; only when it is set do update and finish write changes and manage
		 * picture files.
		 */
		Long dbLogId;
		/**
		 * Written by the cloud-report worker thread, hence volatile; non-null means a finish
		 * notice can be sent.
		 */
		volatile Long cloudId;
		/**
		 * Service-clock time after which findSameGroupIdEntry removes the entry, giving ended
		 * events a short grace period.
		 */
		Long flagClosedMills;

		/**
		 * Start picture path; updateNewEventResult never deletes a file that equals it.
		 */
		String startBigImagePath;
		/**
		 * Last plate written to the record, so an unchanged plate is not written again.
		 */
		String lastestPlateNumber;
		String lastestBigImagePath;
		String latestSmallImagePath;
		
		/**
		 * 0 normal, 1 after the medium threshold, 2 after the high threshold; it only rises.
		 */
		int level;
		/**
		 * Tips are held back until this service-clock time; a value above 0 also makes finishEvent
		 * tip the end event.
		 */
		long tipEndMills;

		
		/**
		 * True while a cloud report is in flight; it makes finishEvent keep end images for the
		 * worker.
		 */
		volatile boolean notifyCloudAlarm;
		volatile boolean notifyCloudFinish;
	}
	
	/**
	 * Lists are created on first use and never removed. Callers must lock the returned list
	 * themselves, because the map lock is released before it is returned.
	 */
	private List<EventResultEntry> getEventResultEntryList(Integer eventType) {
		List<EventResultEntry> list;
		synchronized (this.eventResultMap) {
			list=this.eventResultMap.get(eventType);
			if(list==null) {
				list=new LinkedList<EventResultEntry>();
				this.eventResultMap.put(eventType, list);
			}
		}
		return list;
	}

	/**
	 * Prunes the list while it looks for an open chain with this group_id. Entries without start
	 * or latest, entries past flagClosedMills, and entries started 60 or more minutes ago are
	 * removed. Because the scan does not stop early, the last matching open entry is returned.
	 */
	private EventResultEntry findSameGroupIdEntry(long group_id,List<EventResultEntry> list) {
		synchronized (list) {
			if(list.isEmpty()) {
				return null;
			}
			EventResultEntry rEntry=null;
			//超过 60 分钟的未结束事件， 可以认为已经结束
			long timeoutMills=TimeUnit.MINUTES.toMillis(60);
			long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
			Iterator<EventResultEntry> its=list.iterator();
			while(its.hasNext()) {
				EventResultEntry entry=its.next();
				if(entry.start==null||entry.latest==null) {
					its.remove();
				}else if(entry.flagClosedMills!=null&&entry.flagClosedMills<=currentMills) {
					//认为已经关闭, 删除记录
					its.remove();
				}else{
					// Age is measured from the chain's first event on the service clock, so a long
					// but still active chain is also dropped after an hour.
					if(currentMills-entry.start.revNonTimeMills>=timeoutMills) {//超过60分钟，认为是上一个事件
						its.remove();
					}else {
						// Ended entries stay in the list until their grace time passes, but they
						// are never matched again.
						if(entry.end==null) {
							if(entry.start.group_id==group_id) {
								rEntry=entry;
							}
						}
					}
					
				}
			}
			return rEntry;
		}
		
	}
	
	/**
	 * 未解除的事件积压， 只保留 reserveUnReleaseCount 条
	 */
	private EventResultEntry addNewEventResult(EventResult eventResult,List<EventResultEntry> list,boolean createLog,int alarmType,int alarmStatus,int reserveUnReleaseCount) {
		// Marks ended entries for removal in 30 seconds and frees their images, trims the oldest
		// open entries so that open entries plus the new one stay within reserveUnReleaseCount,
		// then appends the new chain.
		synchronized (list) {
			if(!list.isEmpty()) {
				//移除已经解除的事件
				LinkedList<EventResultEntry> unFinishList=null;
				for(EventResultEntry entry:list) {
					// The grace time is set only once, so repeated calls do not keep extending it.
					if(entry.end!=null) {
						//已经解除, 30秒后删除
						if(entry.flagClosedMills==null) {
							entry.flagClosedMills=ServiceUtil.getServiceContext().currentTimeMillis()+TimeUnit.SECONDS.toMillis(30);
							
							//简单的清理图片(不删除记录)
							if(entry.start!=null) {
								entry.start.bigImgData=null;
								entry.start.smallImgData=null;
							}
							
							if(entry.latest!=null) {
								entry.latest.bigImgData=null;
								entry.latest.smallImgData=null;
							}
						}
						
					}else {
						// Entries already flagged but not ended are counted neither as open nor as
						// ended.
						if(entry.flagClosedMills!=null) {
							//已标记关闭，跳过
						}else {
							//需要控制未解除事件的最大上限...
							if(unFinishList==null) {
								unFinishList=new LinkedList<EventResultEntry>();
							}
							unFinishList.offer(entry);
						}
						
					}

				}
				
				//需要清除多余的未解除记录
				int reserveCount=reserveUnReleaseCount-1;//给新增的事件留一条的位置
				// For example, with a limit of 2 and three open entries, the reserve is 1, so the
				// two oldest are removed and one old entry plus the new one remain. With a limit
				// of 1, every open entry is removed.
				if(reserveCount<0) {reserveCount=0;}
				if(unFinishList!=null&&unFinishList.size()>reserveCount) {
					//存在多余事件, 直接移除
					EventResultEntry entry;
					// Entries are appended at the tail, so polling the front removes the oldest
					// open chains first.
					do {
						entry=unFinishList.poll();
						if(entry==null) {
							break;
						}else {
							list.remove(entry);
						}
					}while(unFinishList.size()>reserveCount);
				}
					
			}
			
			// The starting event also serves as latest, so notifyEvent can act on a chain of one.
			EventResultEntry entry=new EventResultEntry();
			entry.start=eventResult;
			entry.latest=eventResult;
			entry.revTimes=1;
		
			list.add(entry);
			
			return entry;
		}
		
	
	}
	
	/**
	 * Always records the newest event and bumps the count. Record updates, picture saving and
	 * old-file deletion happen only when the chain has a database id.
	 */
	private void updateNewEventResult(EventResult eventRuslt,EventResultEntry entry,int levelMediumTimes,int levelHighTimes) {
		entry.latest=eventRuslt;
		entry.revTimes++;
		
		if(entry.dbLogId!=null) {
			CommonParam updateP=new CommonParam();
			updateP.addEQ("id", entry.dbLogId);
			
			// Both timestamps are truncated to whole seconds; the alarm time comes from the
			// wall-clock receive time.
			Calendar cl=Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			Date now=cl.getTime();
			
			cl.setTimeInMillis(eventRuslt.revSysTimeMills);
			cl.set(Calendar.MILLISECOND, 0);
			
			updateP.addUpdate("alarm_times", entry.revTimes);
			updateP.addUpdate("alarm_latest_time", cl.getTime());
			updateP.addUpdate("last_updated_time", now);
			
			// The plate is written only when it is non-empty and differs from the one last
			// written.
			if(eventRuslt.plateNumber!=null&&eventRuslt.plateNumber.length()>0) {
				if(!eventRuslt.plateNumber.equals(entry.lastestPlateNumber)) {
					updateP.addUpdate("plate_number", eventRuslt.plateNumber);
					entry.lastestPlateNumber=eventRuslt.plateNumber;
				}
			}
			
			String delBigPicPath=null;
			
			// A new big picture becomes the latest. The previous latest file is deleted
			// afterwards, unless it is the start picture, so the first and latest images are both
			// kept.
			if(eventRuslt.bigImgData!=null) {
				String bigPic=this.getDbSavePicPath(
					savePic(eventRuslt.bigImgType, eventRuslt.bigImgData, false, eventRuslt.plateNumber)
				);
				if(bigPic!=null&&bigPic.length()>0) {
					String old=entry.lastestBigImagePath;
					entry.lastestBigImagePath=bigPic;
					updateP.addUpdate("alarm_latest_pic_path", bigPic);
					if(old!=null&&old.length()>0&&(!old.equals(entry.startBigImagePath))) {
						delBigPicPath=old;
					}
				}
			}
			
			//更新最新的小图
			String delSmallPicPath=null;
			// Small pictures are only kept when a plate was read, since savePic names them after
			// the plate.
			if(eventRuslt.smallImgData!=null&&eventRuslt.plateNumber!=null&&eventRuslt.plateNumber.length()>0) {
				String smallPic=this.getDbSavePicPath(
					savePic(eventRuslt.smallImageType, eventRuslt.smallImgData, true, eventRuslt.plateNumber)
				);
				if(smallPic!=null&&smallPic.length()>0) {
					delSmallPicPath=entry.latestSmallImagePath;
					entry.latestSmallImagePath=smallPic;
					updateP.addUpdate("alarm_small_pic_path", smallPic);
				}
			}
			
			// A device time that fails to parse is skipped, and the rest of the update still goes
			// ahead.
			if(eventRuslt.time!=null&&eventRuslt.time.length()>0) {
				try{
					SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					updateP.addUpdate("alarm_latest_device_time", df.parse(eventRuslt.time));
				}catch(Exception ex) {}
			}
			//更新告警级别
			if(entry.level<2&&levelHighTimes>0&&entry.revTimes>=levelHighTimes) {
				updateP.addUpdate("alarm_level", 2);
				entry.level=2;
			}
			if(entry.level<1&&levelMediumTimes>0&&entry.revTimes>=levelMediumTimes) {
				updateP.addUpdate("alarm_level", 1);
				entry.level=1;
			}
						
			RecordSaveService saveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);

			// Files are deleted only after the new paths are recorded; paths the record service
			// cannot resolve are left alone.
			if(delBigPicPath!=null&&delBigPicPath.length()>0) {
				//删除旧的大图
				String absPath=saveService.getLocalPicPath(delBigPicPath);
				if(absPath!=null&&absPath.length()>0) {
					File file=new File(absPath);
					if(file.exists()&&file.isFile()) {
						file.delete();
					}
				}
			}
			
			if(delSmallPicPath!=null&&delSmallPicPath.length()>0) {
				//删除旧的小图
				String absPath=saveService.getLocalPicPath(delSmallPicPath);
				if(absPath!=null&&absPath.length()>0) {
					File file=new File(absPath);
					if(file.exists()&&file.isFile()) {
						file.delete();
					}
				}
			}
			
		}
		
	}
	
	/**
	 * 事件解除
	 */
	private void finishEvent(final EventResult eventResult,final EventResultEntry entry,List<EventResultEntry> list,int alarm_status){
		// A repeated leave event for a chain that is already finished or flagged is ignored.
		if(entry.end!=null||entry.flagClosedMills!=null) {
			return;
		}
	
		boolean notifyCloudFinish=false;
		boolean delayRemoveFinishImage=false;
		
		// Captured before the cleanup at the end nulls the arrays, so the asynchronous finish
		// notice still has the pictures.
		final byte[] bigImageData=eventResult.bigImgData;
		final byte[] smallImageData=eventResult.smallImgData;
				
		if(true) {
			// The lock coordinates with notifyEvent's worker. If a cloud id is known and no finish
			// was sent, this thread sends it. If a report is still in flight, the end images are
			// kept so the worker can send them once the id arrives.
			synchronized (entry) {
				entry.end=eventResult;
				if((!entry.notifyCloudFinish)&&entry.cloudId!=null) {
					entry.notifyCloudFinish=true;
					notifyCloudFinish=true;
				}else {
					if(entry.notifyCloudAlarm) {
						//正在通知云端，需要保留图片...
						delayRemoveFinishImage=true;
					}
				}
			}
			
			//延长finish标志
			entry.flagClosedMills=ServiceUtil.getServiceContext().currentTimeMillis()+TimeUnit.SECONDS.toMillis(15);
						
			// The release status, time, picture, plate and small picture are written only for
			// chains that have a database record.
			if(entry.dbLogId!=null) {
				//更新事件，结束时间
				CommonParam updateP=new CommonParam();
				updateP.addEQ("id", entry.dbLogId);
				
				Calendar cl=Calendar.getInstance();
				cl.set(Calendar.MILLISECOND, 0);
				Date now=cl.getTime();
				
				cl.setTimeInMillis(eventResult.revSysTimeMills);
				cl.set(Calendar.MILLISECOND, 0);
				
				updateP.addUpdate("alarm_status", alarm_status);
				updateP.addUpdate("alarm_release_time", cl.getTime());
				updateP.addUpdate("last_updated_time", now);
				
				// The end event's big picture is saved as the release picture; savePic returns
				// null when the event has none.
				String bigPicPath=this.getDbSavePicPath(
					savePic(eventResult.bigImgType, bigImageData, false, eventResult.plateNumber));
				if(bigPicPath!=null&&bigPicPath.length()>0) {
					updateP.addUpdate("alarm_release_pic_path", bigPicPath);
				}
				
				if(eventResult.plateNumber!=null&&eventResult.plateNumber.length()>0) {
					if(!eventResult.plateNumber.equals(entry.lastestPlateNumber)) {
						updateP.addUpdate("plate_number", eventResult.plateNumber);
						entry.lastestPlateNumber=eventResult.plateNumber;
					}
				}
				
				String delSmallPicPath=null;
				//更新小图
				if(eventResult.smallImgData!=null&&eventResult.plateNumber!=null&&eventResult.plateNumber.length()>0) {
					String smallPic=this.getDbSavePicPath(
						savePic(eventResult.smallImageType, smallImageData, true, eventResult.plateNumber)
					);
					if(smallPic!=null&&smallPic.length()>0) {
						// The replaced small picture is deleted once the new one is recorded.
						delSmallPicPath=entry.latestSmallImagePath;
						entry.latestSmallImagePath=smallPic;
						updateP.addUpdate("alarm_small_pic_path", smallPic);
					}
				}
							
				if(delSmallPicPath!=null&&delSmallPicPath.length()>0) {
					//删除已有的小图
					RecordSaveService saveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					String absPath=saveService.getLocalPicPath(delSmallPicPath);
					if(absPath!=null&&absPath.length()>0) {
						File file=new File(absPath);
						if(file.exists()&&file.isFile()) {
							file.delete();
						}
					}
				}
				
			}
			
		}
			
		// A chain that was tipped during its life is tipped again on release; a chain that never
		// reached the medium threshold ends silently.
		if(entry.tipEndMills>0) {
			this.tipEventResult(
				eventResult
			);
		}
		
		// The finish notice runs on the work pool with the images captured earlier, because the
		// entry's own arrays are cleared below.
		if(notifyCloudFinish) {
			//已通知过云，且没解除过，尝试解除...
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					doNotifyCloudFinish(entry.end,entry.cloudId,bigImageData,smallImageData);
				}
			});
		}
		
		
		//简单的清理图片(不删除记录)
		if(entry.start!=null) {
			// Images are released once the chain ends to limit memory; the entry itself stays
			// until its grace time passes.
			entry.start.bigImgData=null;
			entry.start.smallImgData=null;
		}
		
		if(entry.latest!=null) {
			entry.latest.bigImgData=null;
			entry.latest.smallImgData=null;
		}
		
		// End images survive only while a cloud report is in flight; the worker clears them when
		// it is done.
		if(entry.end!=null) {
			//如果 notifyEvent 会使用，则不删除...
			if(!delayRemoveFinishImage) {
				entry.end.bigImgData=null;
				entry.end.smallImgData=null;
			}
		}
	
	}

	
	/**
	 * Converts an absolute saved path into the form stored in the database; a null input is passed
	 * through to the record service.
	 */
	private String getDbSavePicPath(String localSavePth) {
		RecordSaveService saveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		return saveService.getDbPicPath(localSavePth);
	}
	
	/**
	 * 返回文件名称，不保存时 返回 null
	 */
	private String savePic(int imgType,byte[] imgData,boolean small,String plate) {
		// Returns the absolute path of the written file, or null when there is no data or writing
		// fails. The name combines a plate-based prefix, the wall-clock time and a random number
		// to avoid collisions.
		if(imgData==null||imgData.length==0) {return null;}
		try{
			long xatime=System.currentTimeMillis();
			Random r=new Random();
			int ranx=Math.abs(r.nextInt());
			
			String namex;
			
			// The plate is written as hex of its UTF-8 bytes, keeping file names ASCII whatever
			// characters the plate contains.
			if(plate!=null&&plate.length()>0) {
				byte[] b1;
				try {
					b1=plate.getBytes("UTF-8");
				}catch(Exception ex) {
					b1=plate.getBytes();
				}
				String plateHex=BytesTool.byteArrayToHexString(b1);
				if(small) {
					namex="plateSmall_"+plateHex;
				}else {
					namex="plate_"+plateHex;
				}
			}else {
				namex="snapshot_";
			}
			
			// Target sizes for compression: 105×35 for plate crops and 1024×576 for full frames.
			int width;
			int height;
			if(small) {
				width=105;
				height=35;
			}else {
				//大图
				width=1024;
				height=576;
			}

			
			StringBuilder fileNameBtr=new StringBuilder(128).append(namex).append('_').append(xatime).append('_').append(ranx);
			
			byte[] saveImageData;
			try {
				// Compressed output at quality 0.75 is saved as .jpg. If compression yields
				// nothing or throws, the original bytes are saved with an extension chosen by
				// type: 0 becomes .jpg, anything else .png.
				byte[] d=ServiceUtil.compressPic(
						new ByteArrayInputStream(imgData),
						width, 
						height, 
						0.75f);
				if(d!=null&&d.length>0) {
					saveImageData=d;
					fileNameBtr.append(".jpg");
				}else {
					if(imgType==0) {
						fileNameBtr.append(".jpg");
					}else {
						fileNameBtr.append(".png");
					}
					saveImageData=imgData;
				}
			}catch(Exception ex) {
				if(imgType==0) {
					fileNameBtr.append(".jpg");
				}else {
					fileNameBtr.append(".png");
				}
				saveImageData=imgData;
			}
			
			// The target folder is created on demand by getPicSaveDir.
			File saveF=new File(this.getPicSaveDir(),fileNameBtr.toString());
			FileOutputStream out=new FileOutputStream(saveF);
			try{
				out.write(saveImageData);
			}finally{
				out.close();
			}
			return saveF.getAbsolutePath();
		}catch(Exception ex){
			ServiceLog.getLog().warn("Handle image exception: ", ex);
			return null;
		}
		
	}
	
	/**
	 * Files go under the local picture root, then a yyyyMMdd folder for today, then the equipment
	 * number; the folders are created when missing.
	 */
	public File getPicSaveDir() {
		SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
		File dateDir=new File(
				PathFinder.findLocalPicDir(),
				df.format(new Date())
				);
		File eqFile=new File(dateDir,this.equipment.getEquipmentNo());
		if(!eqFile.exists()){
			eqFile.mkdirs();
		}
		return eqFile;
		
	}
	
	/**
	 * 通知上层事件
	 */
	private void notifyEvent(EventResultEntry entry,int levelMediumTimes,int levelHighTimes) {
		// Tips once the count reaches the medium threshold and the suppression window has passed.
		// For example, for type 80 with medium 3, the third report tips and the next tip is
		// allowed 60 seconds later, the window that tipEventResult returns.
		if(levelMediumTimes>0&&entry.revTimes>=levelMediumTimes) {
			long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
			if(currentMills>=entry.tipEndMills) {
					
				//提示
				int tiemeout=this.tipEventResult(
					entry.latest
				);
				
				if(tiemeout>0) {
					entry.tipEndMills=currentMills+tiemeout;
				}
			}
		}
			
		// The high-level report is claimed with a check, then a re-check under the entry lock, so
		// only one thread submits it per chain.
		if(levelHighTimes>0&&entry.revTimes>=levelHighTimes) {
			//异步通知报警...
			if(entry.cloudId==null&&(entry.notifyCloudAlarm==false)) {//尚未上报...
				boolean aCloud=false;
				//尝试上报到云端...
				synchronized (entry) {
					if(entry.cloudId==null&&entry.notifyCloudAlarm==false) {
						entry.notifyCloudAlarm=true;
						aCloud=true;
					}
				}
				
				if(aCloud) {
					//异步执行，上报到云端
					try {
						// Latest event and its images are captured now, since a later update or
						// finish may replace or clear them.
						final EventResult eventResult=entry.latest;
						final byte[] bigImageData=eventResult.bigImgData;
						final byte[] smallImageData=eventResult.smallImgData;
						
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							@Override
							public void run() {
								// If doAdviceCloudResult throws, the catch returns, but the
								// finally block still runs with cloudId null. With a cloud id, the
								// worker stores it and sends any finish that arrived meanwhile.
								// Without one, it only frees kept end images, and notifyCloudAlarm
								// remains set.
								Long cloudId=null;
								try {
									cloudId=doAdviceCloudResult(eventResult,bigImageData,smallImageData);
								}catch(Throwable ex) {
									ServiceLog.getLog().warn("Notify cloud exception", ex);
									return;
								}finally {
									boolean notifyFinish=false;
									byte[] bigImageData0=null;
									byte[] smallImageData0=null;
										
									synchronized (entry) {
										// The end images are moved out of the entry under the
										// lock, so finishEvent's cleanup and this worker cannot
										// both send them.
										if(cloudId!=null) {
											entry.cloudId=cloudId;
											entry.notifyCloudAlarm=false;
											//判断是否已结束
											if(entry.end!=null&&!entry.notifyCloudFinish) {
												entry.notifyCloudFinish=true;
												notifyFinish=true;
												bigImageData0=entry.end.bigImgData;
												smallImageData0=entry.end.smallImgData;
												entry.end.bigImgData=null;
												entry.end.smallImgData=null;
											}
										}else {
											//清除结束事件保留的大小图...
											if(entry.end!=null) {
												entry.end.bigImgData=null;
												entry.end.smallImgData=null;
											}
										}
									}
									
									if(notifyFinish) {
										//事件已结束，通知结束
										doNotifyCloudFinish(entry.end,cloudId,bigImageData0,smallImageData0);
									}
									
								}
								
							}
						});
						
						
					}catch(Throwable ex) {
						// If the task could not be submitted, the claim is released so a later
						// event can try again.
						synchronized (entry) {
							entry.notifyCloudAlarm=false;
						}
					}
					
				}
				
				
			}//entry.notifyCloudAlarm==false
		}//levelHighTimes>0
		
	}
	
	/**
	 * 上报阀值，上报到云端。
	 * @return cloudId 如果不需要解除监控，可以返回 null
	 */
	private Long doAdviceCloudResult(EventResult eventResult,byte[] bigImageData,byte[] smallImageData) {
		
		return null;
	}

	/**
	 * 通知云端事件已结束
	 */
	private void doNotifyCloudFinish(EventResult eventResult,Long cloudId,byte[] bigImageData,byte[] smallImageData) {
	}
	
	/**
	 * 返回间隔提示的毫秒数
	 */
	private int tipEventResult(EventResult eventResult) {
		// Returns the tip suppression time by event type: 60 seconds for types 80, 112, 144, 81,
		// 84 and 129, 15 seconds for 73, 113, 145 and 82, and 0 for anything else.
		if(eventResult==null) {
			return 0;
		}
		
		int eventType=eventResult.event_type;
		
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.format(new Date(eventResult.revSysTimeMills));
		
		PassChannel passChannel=null;
		List<String> channelNos=this.equipment.getChannelNos();
		if(channelNos!=null&&(!channelNos.isEmpty())) {
			passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNos.get(0));
		}
		
		String passChannelName=passChannel==null?"":passChannel.getChannel().getChannel_name();
		
		if(eventType==80){//只采取高告警压制时间
			return 60*1000;//
		}else if(eventType==73) {
			return 15*1000;
		}else if(eventType==112){//只采取高告警压制时间
			return 60*1000;//
		}else if(eventType==113) {
			return 15*1000;
		}else if(eventType==144){//只采取高告警压制时间
			return 60*1000;//
		}else if(eventType==145) {
			return 15*1000;
		}else if(eventType==81) {
			return 60*1000;//车辆停留，只采取高告警压制时间
		}else if(eventType==82) {
			return 15*1000;
		}else if(eventType==84) {
			return 60*1000;
		}else if(eventType==129) {
			return 60*1000;
		}
		
		
		return 0;
	}

	/**
	 * A missing or negative value yields 0, which notifyEvent treats as a threshold that is
	 * switched off.
	 */
	private int getNotifyTimes(String key) {
		Integer x=this.equipment.getEquipmentConfig().getConfigIntValue(key);
		if(x!=null&&x.intValue()>=0) {
			return x;
		}else {
			return 0;
		}
	}
	
	private void hanleEventResult0(EventResult eventResult) throws Exception {
		// Start and update types create or extend a chain in their own list; each matching leave
		// type finishes the chain in the starting type's list with status 100. Vehicle types also
		// feed ground detection and auto-drop timing.
		int eventType=eventResult.event_type;
		
		boolean createLog=false;//DEBUG
		
		if(eventType==80) {//人员徘徊
			
			final int levelMediumTimes=this.getNotifyTimes("personStayAlarmMediumAfterTimes");//recent_mediaum_alarm_time
			final int levelHighTimes=this.getNotifyTimes("personStayAlarmHighAfterTimes");//recent_severity_alarm_time
			final List<EventResultEntry> list=this.getEventResultEntryList(80);
			EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			
			if(entry==null) {//创建新的徘徊...
				// The limit of 2 keeps at most one older open loitering chain alongside the new
				// one.
				entry=this.addNewEventResult(eventResult, list,createLog,2,0,2);
			}else {//更新
				this.updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			
			this.notifyEvent(entry, levelMediumTimes, levelHighTimes);

			
		}else if(eventType==73) {//人员离开
			
			// Person-leave events look in the loitering list; a leave without an open chain of the
			// same group is ignored.
			final List<EventResultEntry> list=this.getEventResultEntryList(80);
			final EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			if(entry!=null) {
				this.finishEvent(eventResult, entry, list,100);//人员徘徊解除
			}

			
		}else if(eventType==112) {//机非徘徊
			
			final int levelMediumTimes=this.getNotifyTimes("nonMotorStayAlarmMediumAfterTimes");//recent_mediaum_alarm_time
			final int levelHighTimes=this.getNotifyTimes("nonMotorStayAlarmHighAfterTimes");//recent_severity_alarm_time
			
			List<EventResultEntry> list=this.getEventResultEntryList(112);
			EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			
			if(entry==null) {//创建新的徘徊...
				entry=this.addNewEventResult(eventResult, list,createLog,3,0,2);
			}else {//更新
				this.updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			
			this.notifyEvent(entry, levelMediumTimes, levelHighTimes);
			
		}else if(eventType==113) {//机非离开
			
			final List<EventResultEntry> list=this.getEventResultEntryList(112);
			final EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			if(entry!=null) {
				this.finishEvent(eventResult, entry, list,100);//机非徘徊解除
			}
			
		}else if(eventType==144) {//车辆拥堵
			
			final int levelMediumTimes=this.getNotifyTimes("vehicleJamAlarmMediumAfterTimes");//recent_mediaum_alarm_time
			final int levelHighTimes=this.getNotifyTimes("vehicleJamAlarmHighAfterTimes");//recent_severity_alarm_time
			
			List<EventResultEntry> list=this.getEventResultEntryList(144);
			EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			
			if(entry==null) {//创建车辆拥堵...
				entry=this.addNewEventResult(eventResult, list,createLog,4,0,2);
			}else {//更新
				this.updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			
			this.notifyEvent(entry, levelMediumTimes, levelHighTimes);
			
		}else if(eventType==145) {//车辆拥堵 解除
			
			final List<EventResultEntry> list=this.getEventResultEntryList(144);
			final EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			if(entry!=null) {
				this.finishEvent(eventResult, entry, list,100);//车辆拥堵解除
			}
			
		}else if(eventType==81) {//汽车停留
			
			final int levelMediumTimes=this.getNotifyTimes("vehicleStayAlarmMediumAfterTimes");//recent_mediaum_alarm_time
			final int levelHighTimes=this.getNotifyTimes("vehicleStayAlarmHighAfterTimes");//recent_severity_alarm_time
				
			List<EventResultEntry> list=this.getEventResultEntryList(81);
			EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			
			if(entry==null) {//创建新的车辆停留事件
				entry=this.addNewEventResult(eventResult, list,createLog,5,0,2);
			}else {//更新
				this.updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			
			//闸机地磁，由摄像头通道里面获取事件...
			if(this.isEnableGroundStatusDetect()) {
				//地磁事件
				VehiclePassEvent passEvent=this.createVehiclePassEvent(eventResult);
				// The pass event is thrown synchronously, so listeners run before notification.
				// Any pending auto-drop is cancelled because a vehicle is now stopped.
				if(passEvent!=null) {
					//同步发送
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(passEvent);
				}
				//取消停车超时落杆任务
				this.cancelAutoDownPoleWhenNoCar();
							
			}//地磁检测
			
			
			this.notifyEvent(entry, levelMediumTimes, levelHighTimes);

		}else if(eventType==82) {//汽车停离

			// The pass event for the departure is raised before the stay chain is finished.
			boolean enableGroundStatusDetect=this.isEnableGroundStatusDetect();
			if(enableGroundStatusDetect) {
				VehiclePassEvent passEvent=this.createVehiclePassEvent(eventResult);
				if(passEvent!=null) {
					//同步发送
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(passEvent);
				}
			}
			
			final List<EventResultEntry> list=this.getEventResultEntryList(81);
			final EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			if(entry!=null) {
				this.finishEvent(eventResult, entry, list,100);
			}
			
			// After the stay ends, a drop check is scheduled 6 seconds later.
			if(enableGroundStatusDetect) {
				//6 秒超时， 给平台，进卡，识别称号留 一些时间，超时自动落杆
				this.startCheckAutoDownPoleWhenNoCar(6000l);
			}
			
			
		}else if(eventType==83) {//汽车通过事件

			// A passing vehicle is reported and then followed by a drop check 6 seconds later.
			if(this.isEnableGroundStatusDetect()) {
				VehiclePassEvent passEvent=this.createVehiclePassEvent(eventResult);
				if(passEvent!=null) {
					//同步发送
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(passEvent);
				}

				//尝试自动落杆
				this.startCheckAutoDownPoleWhenNoCar(6000l);
			}

		}else if(eventType==84) {//汽车倒退事件

			boolean enableGroundStatusDetect=this.isEnableGroundStatusDetect();
			if(enableGroundStatusDetect) {
				
				// When the config value is empty, it defaults to treating a reverse as a pass
				// event. If no pass event can be built, or the setting says otherwise, only the
				// tip runs.
				String vehicleTurnBackHandleType=this.equipment.getEquipmentConfig().getConfigValue("vehicleTurnBackHandleType");
				if(vehicleTurnBackHandleType==null||vehicleTurnBackHandleType.length()==0) {
					vehicleTurnBackHandleType=Constants.YES_STR;
				}
				if(Constants.YES_STR.equals(vehicleTurnBackHandleType)) {
					//处理为，车辆通过...
					VehiclePassEvent passEvent=this.createVehiclePassEvent(eventResult);
					if(passEvent!=null) {
						//同步发送
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(passEvent);
					}else {
						//正常提示....
						this.tipEventResult(eventResult);
					}
				}else {
					//正常提示...
					this.tipEventResult(eventResult);
				}
			}else {
				//正常提示...
				this.tipEventResult(eventResult);
			}
			
			if(enableGroundStatusDetect) {
				//尝试，自动落杆
				this.startCheckAutoDownPoleWhenNoCar(6000l);
			}

		}
		else if(eventType==129) {
			// Group id is forced to 0 so every raise event joins one shared chain; the limit of 1
			// means a new raise replaces any earlier open one.
			this.setRoadBarrierState(EquipmentState.BARRIER_RAISED_IN_PLACE);
			//需要记录摄像机的抬杆事件...
			final int levelMediumTimes=this.getNotifyTimes("gatePoleAlarmMediumAfterTimes");//recent_mediaum_alarm_time
			final int levelHighTimes=this.getNotifyTimes("gatePoleAlarmHighAfterTimes");//recent_severity_alarm_time
			// Must be set before the lookup, since findSameGroupIdEntry matches on it.
			eventResult.group_id=0l;
			
			List<EventResultEntry> list=this.getEventResultEntryList(129);
			EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			
			if(entry==null) {//创建
				entry=this.addNewEventResult(eventResult, list,createLog,6,0,1);//一次未解除
			}else {//更新
				this.updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			this.notifyEvent(entry, levelMediumTimes, levelHighTimes);

		}else if(eventType==131) {
			// Type 131 only updates barrier state and keeps no chain.
			this.setRoadBarrierState(EquipmentState.BARRIER_RAISED_IN_PLACE);
		}
		else if(eventType==130) {
			
			// A drop finishes the shared raise chain, found through the same forced group id 0.
			this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
			//落杆后清理本地未解除的抬杆事件
			eventResult.group_id=0l;
			
			List<EventResultEntry> list=this.getEventResultEntryList(129);
			EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			if(entry!=null) {
				this.finishEvent(eventResult, entry, list,100);
			}
			
		}
		
		else if(eventType==129) {
			
			this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
			eventResult.group_id=0l;
			
			List<EventResultEntry> list=this.getEventResultEntryList(129);
			EventResultEntry entry=this.findSameGroupIdEntry(eventResult.group_id,list);
			if(entry!=null) {
				this.finishEvent(eventResult, entry, list,100);
			}
			
		}
				
		else {
			// Unknown types are logged and otherwise ignored.
			ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+this.equipment.getIp()+"] "+"Event types not currently supported:  "+eventType);
		}
		
	}
	
	/**
	 * 开始检查 自动落杆
	 */
	private void startCheckAutoDownPoleWhenNoCar(long delay) {
		// Cancelling first keeps at most one pending drop check under checkAutoDownloadTaskKey.
		this.cancelAutoDownPoleWhenNoCar();
		
		// A positive delay schedules the check only when auto-drop time is configured above 0 and
		// no stopped vehicle was seen in the last 12 seconds; a delay of 0 or less checks
		// immediately.
		if(delay>0) {
			long mills=this.getAutoDownloadMills();
			if(mills>0) {
				//看是否存在车辆进入事件... 见 haveCar() 方法...
				if(!this.haveCar()) {
					// The timeout callback re-queues the check on the event queue, so it runs in
					// order with event handling.
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(checkAutoDownloadTaskKey, checkAutoDownloadTaskKey, new TimeoutObjectPool.TimeoutCallback() {
						@Override
						public void onTimeout(Object key, Object value) throws Exception {
							singleThreadRunQueue.submit(new Runnable() {
								@Override
								public void run() {
									checkAndDownloadPole();
								}
							});
						}
					}, delay, TimeUnit.MILLISECONDS);
				}

			}
			
		}else {
			//check...
			this.checkAndDownloadPole();
		}
	
		
	}
	
	private void checkAndDownloadPole() {
	}

	/**
	 * Removing the key drops any pending check; removing a key that is absent is harmless.
	 */
	private void cancelAutoDownPoleWhenNoCar() {
		//check...
		ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(checkAutoDownloadTaskKey);
	}
	
	private long getAutoDownloadMills() {
		return 0L;
	}
	
	/**
	 * 获取通道编号
	 */
	@SuppressWarnings("unused")
	private String getChannelNo() {
		// Returns the first configured channel, or null when there are none.
		List<String> list=equipment.getChannelNos();
		if(list==null||list.isEmpty()) {
			return null;
		}else {
			return list.get(0);
		}
	}

	/**
	 * 停车超时自动落杆关联
	 */
	private final String checkAutoDownloadTaskKey=ZSRGCameraAction.class.getSimpleName()+"--checkAutoDownloadTask";
	
	/**
	 * Set to CONNECTED after each connect and to DISCONNECTED when the session closes; doJobRun
	 * reads it under roadBarrierStateLock.
	 */
	private volatile EquipmentState roadBarrierState=EquipmentState.DISCONNECTED;
	private volatile long roadBarrierStateMills;
	
	/**
	 * Serializes doJobRun's time-based barrier inference.
	 */
	private final Object roadBarrierStateLock=new Object();

	/**
	 * Shared by event handling and auto-drop checks, so both run strictly one after another.
	 */
	private final SingleThreadRunQueue singleThreadRunQueue=new SingleThreadRunQueue();
	
	/**
	 * 设置通道状态，落杆与抬杆状态,
	 */
	private void setRoadBarrierState(EquipmentState state) {
	}

	/**
	 * Finds type-9 equipment that serves this camera's first channel and has an
	 * ICECameraRoadGateAction; when several match, the one with the smallest name is chosen, for
	 * example "A" over "B".
	 */
	public ICECameraRoadGateAction getRoadBarrierStateAction() {
		ICECameraRoadGateAction gateAction=null;
		
		List<String> list=this.equipment.getChannelNos();
		if(list==null||list.isEmpty()) {
			return gateAction;
		}
		String channelNo=list.get(0);
		
		Collection<Equipment> cl=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(9);
		if(cl!=null) {
			for(Equipment eq:cl) {
				List<String> list0=eq.getChannelNos();
				if(list0!=null&&list0.contains(channelNo)) {
					//这里只用到ICECameraRoadGateAction
					if(eq.getEquipmentAction() instanceof ICECameraRoadGateAction) {
						if(gateAction==null) {
							gateAction=(ICECameraRoadGateAction)eq.getEquipmentAction();
						}else {
							if(eq.getName().compareTo(gateAction.getEquipment().getName())<0) {
								gateAction=(ICECameraRoadGateAction)eq.getEquipmentAction();
							}
						}
					}
						
				}
			}
		}
		
		return gateAction;
	}

	/**
	 * 创建车辆事件
	 */
	private VehiclePassEvent createVehiclePassEvent(EventResult eventResult) {

		// Returns null when the plate failed to decode, no channel is configured, the type is not
		// a vehicle type, or the plate is 20 characters or longer.
		if(eventResult.plateError) {
			return null;//车牌号解析异常（所有类型的车辆事件...）
		}

		List<String> channelNos=this.equipment.getChannelNos();
		if(channelNos==null||channelNos.isEmpty()) {
			return null;//通道未配置
		}
		
		final int eventType=eventResult.event_type;
		
		int passEventType;
		
		// Maps camera types to pass-event types: 81 stay to 0, 83 pass to 1, 84 reverse to 2, 82
		// leave to 3.
		if(eventType==81) { //车辆停留
			passEventType=0;
				
		}else if(eventType==82) { //车辆停离
			passEventType=3;

		}else if(eventType==83) {  //车辆通过
			passEventType=1;
			
		}else if(eventType==84){//车辆回退
			passEventType=2;
			
		}else{
			//other type, not handle
			return null;
		}
		
		VehiclePassEvent passEvent=new VehiclePassEvent(this.equipment,channelNos.get(0));
		// The camera's group id links the stay, pass and leave events of one vehicle for
		// listeners.
		passEvent.setEventPassId(eventResult.group_id);
		passEvent.setEventType(passEventType);
		passEvent.setRevNonTimeMills(eventResult.revNonTimeMills);
		passEvent.setRevSysTimeMills(eventResult.revSysTimeMills);
		
		Date deviceTime=null;
		// A device time that is missing or unparseable falls back to the wall-clock receive time.
		if(eventResult.time!=null&&eventResult.time.length()>0) {
			try {
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				deviceTime=df.parse(eventResult.time);
			}catch(Exception ex) {
			}
		}
		if(deviceTime!=null) {
			passEvent.setRevDeviceMills(deviceTime.getTime());
		}else {
			passEvent.setRevDeviceMills(eventResult.revSysTimeMills);
		}
		
		//车牌号为空时按无牌车处理
		if(eventResult.plateNumber==null||eventResult.plateNumber.length()==0) {
			if(eventType==81) {
				ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle stop event returns an empty license plate number, which will be treated as an unlicensed vehicle");
			}else if(eventType==82) {
				ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle stop release event returns an empty license plate number, which will be treated as an unlicensed vehicle");
			}else if(eventType==83) {
				passEventType=1;
				ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle pass event returns an empty license plate number, which will be treated as an unlicensed vehicle");
			}else if(eventType==84) {
				passEventType=2;
				ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle back event returns an empty license plate number, which will be treated as an unlicensed vehicle");
			}
			// An empty plate is still reported, using this placeholder, so unlicensed vehicles are
			// handled rather than dropped.
			passEvent.setPlateNumber("Unlicensed");//无牌车
		}else {
			// For example, a 19-character plate is accepted, while a 20-character one makes the
			// method return null after logging.
			if(eventResult.plateNumber.length()>=20) {
				//plateNumber must < 20
				if(eventType==81) {
					ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle stop event returns incorrect license plate number: "+eventResult.plateNumber+", this will not handle this event");
				}else if(eventType==82) {
					ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle stop release event returns incorrect license plate number: "+eventResult.plateNumber+", this will not handle this event");
				}else if(eventType==83) {
					passEventType=1;
					ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle pass event returns incorrect license plate number: "+eventResult.plateNumber+", this will not handle this event");
				}else if(eventType==84) {
					passEventType=2;
					ServiceLog.getLog().warn(this.equipment.getName()+" ("+equipment.getIp()+") Vehicle back event returns incorrect license plate number: "+eventResult.plateNumber+", this will not handle this event");
				}
				return null;
			}else {
				passEvent.setPlateNumber(eventResult.plateNumber);
			}
		}
		
		passEvent.setPlateColor(eventResult.plateColor);
		//plateConfidence
		if(eventResult.confidence!=null) {
			passEvent.setPlateConfidence(eventResult.confidence.floatValue());
		}
		//plate type
		if((eventResult.plateType!=null&&eventResult.plateType.length()>0)){
			// Plate type code 0 is paired with the decoded text description from the camera.
			passEvent.setPlateType(0);//字典无
			passEvent.setPlateTypeDes(eventResult.plateType);
		}
		
		// The image arrays are passed by reference, so a listener that needs them later must copy
		// them before finishEvent clears them.
		passEvent.setPicFormatType(eventResult.bigImgType);
		passEvent.setPicData(eventResult.bigImgData);
		
		//添加小图
		passEvent.setPlateSmallPicFormatType(eventResult.smallImageType);
		passEvent.setPlateSmallPicData(eventResult.smallImgData);
		
		return passEvent;
	}
	
	/**
	 * 超时自动落杆问题
	 * @return 是否存在车辆...
	 */
	private boolean haveCar() {
		// Returns true only when the newest stay chain is still open and its latest report is
		// under 12 seconds old on the service clock.
		List<EventResultEntry> list=this.getEventResultEntryList(81);//停车事件...
		synchronized (list) {
			if(!list.isEmpty()) {
				EventResultEntry last;
				if(list instanceof LinkedList) {
					last=((LinkedList<EventResultEntry>)list).peekLast();
				}else {
					last=list.get(list.size()-1);
				}
				//判断是否存在未解除的停车事件...
				if(last.end==null&&last.flagClosedMills==null&&last.latest!=null) {
					//存在停车事件在12秒内...
					if(ServiceUtil.getServiceContext().currentTimeMillis()-last.latest.revNonTimeMills<12*1000) {
						return true;
					}
				}
			}
			return false;
		}
	}
		
	
	
	/**
	 * Ground detection is fixed on, so vehicle events always produce pass events here.
	 */
	public boolean isEnableGroundStatusDetect() {
		return true;
	}
	
	/**
	 * Enabled only when the "gateStatusDetect" config equals the YES constant; any other or
	 * missing value disables barrier inference.
	 */
	public boolean isEnableGateStatusDetect() {
		return Constants.YES_STR.equals(this.equipment.getEquipmentConfig().getConfigValue("gateStatusDetect"));
	}
	
	/**
	 * One camera result with decoded plate data, optional image bytes and two receive times.
	 */
	static class EventResult{
		int rule_id;
		int event_type;
		
		/**
		 * Same group id across start, update and leave results is what ties them into one chain.
		 */
		long group_id;
		long result_id;
		String time;
		
		int bigImgType;
		byte[] bigImgData;
		
		int smallImageType;
		byte[] smallImgData;
		
		String plateColor;
		String plateNumber;
		boolean plateError;
		Integer confidence;
		Integer plateWidth;
		String plateType;
		
		/**
		 * Wall-clock time, used for database timestamps and saved in pass events.
		 */
		long revSysTimeMills;
		/**
		 * Service-clock time, used for all age checks such as the 60-minute chain limit and the
		 * 12-second stay check.
		 */
		long revNonTimeMills;
		
		
		/**
		 * Scalar fields are copied while image arrays are shared, so clearing them on the copy
		 * does not affect the original, but changes to the bytes would.
		 */
		public EventResult copy() {
			EventResult r=new EventResult();
			r.rule_id=this.rule_id;
			r.event_type=this.event_type;
			
			r.group_id=this.group_id;
			r.result_id=this.result_id;
			r.time=this.time;
			
			r.bigImgType=this.bigImgType;
			r.bigImgData=this.bigImgData;//别拷贝了
			
			r.smallImageType=this.smallImageType;
			r.smallImgData=this.smallImgData;//不拷贝了
			
			r.plateColor=this.plateColor;
			r.plateNumber=this.plateNumber;
			
			r.plateError=this.plateError;
			
			r.confidence=this.confidence;
			r.plateWidth=this.plateWidth;
			r.plateType=this.plateType;
			
			r.revSysTimeMills=this.revSysTimeMills;
			r.revNonTimeMills=this.revNonTimeMills;
			
			return r;
		}
		
		/**
		 * Only used by copy().
		 */
		private EventResult() {}
		
		
		/**
		 * Plate color, number and type are Base64 text decoded as UTF-8. A bad plate number sets
		 * plateError so no pass event is made, while bad color or type is only logged.
		 */
		public EventResult(int rule_id, Result r, ZSCameraImageEntry bigImage, ZSCameraImageEntry smallImage) {
			this.rule_id = rule_id;
			this.revSysTimeMills=System.currentTimeMillis();
			this.revNonTimeMills=ServiceUtil.getServiceContext().currentTimeMillis();

			this.event_type = r.getEvent_type();
			this.group_id = r.getGroup_id();
			this.result_id = r.getResult_id();
			this.time = r.getTime();

			if(bigImage!=null) {
				this.bigImgType=bigImage.image_type;
				this.bigImgData=bigImage.data;
			}
			
			if(smallImage!=null) {
				this.smallImageType=smallImage.image_type;
				this.smallImgData=smallImage.data;
			}
			
			if(r.getPlate_result()!=null) {
				
				if(r.getPlate_result().getColor_type()!=null&&r.getPlate_result().getColor_type().length()>0) {
					try {
						this.plateColor=new String(Base64.getDecoder().decode(r.getPlate_result().getColor_type()),"UTF-8");
					}catch(Exception ex) {
						ServiceLog.getLog().warn("Abnormal analysis of license plate color information: "+r.getPlate_result().getColor_type());
					}
				}
				
				if(r.getPlate_result().getLicense()!=null&&r.getPlate_result().getLicense().length()>0) {
					try {
						this.plateNumber=new String(Base64.getDecoder().decode(r.getPlate_result().getLicense()),"UTF-8");
					}catch(Exception ex) {
						this.plateError=true;
						ServiceLog.getLog().warn("Abnormal analysis of license plate number information: "+r.getPlate_result().getLicense());
					}
				}
				
				if(r.getPlate_result().getType()!=null&&r.getPlate_result().getType().length()>0) {
					try {
						this.plateType=new String(Base64.getDecoder().decode(r.getPlate_result().getType()),"UTF-8");
					}catch(Exception ex) {
						ServiceLog.getLog().warn("Abnormal analysis of license plate type information: "+r.getPlate_result().getType());
					}
				}
				
				if(r.getPlate_result().getConfidence()!=null) {
					this.confidence=r.getPlate_result().getConfidence();
				}
				
				if(r.getPlate_result().getPlate_true_width()!=null) {
					this.plateWidth=r.getPlate_result().getPlate_true_width();
				}

			}
		}
		
	}//ZSRGCameraAction->EventResult
	
	/**
	 * One binary image block: its type from the header and its bytes.
	 */
	private static class ZSCameraImageEntry{
		int image_type;
		byte[] data;
	}
	
	/**
	 * Walks the blocks after the JSON. Each has a 12-byte header: 'V','Z', a 2-byte type with the
	 * low byte first, a 4-byte id and a 4-byte length, followed by the data. For example, a block
	 * at 100 with length 5000 has data at 112..5111, and the next block starts at 5112.
	 */
	private Map<Long,ZSCameraImageEntry> paresePic(byte[] data,int offset){
		if(data==null||data.length==0||offset<0||data.length<=offset) {
			return Collections.emptyMap();
		}
		Map<Long,ZSCameraImageEntry> rMap=new HashMap<Long,ZSCameraImageEntry>();
		
		final int headLength=12;//头十二个字节
		while(offset<data.length) {
			
			if(data.length<offset+headLength) {
				ServiceLog.getLog().warn("Image header data parsing error");
				break;
			}
			
			// A bad marker stops parsing; blocks already read are kept.
			if(data[offset++]!='V') {//不规范， 放弃解析
				ServiceLog.getLog().warn("Image header data parsing error");
				break;
			}
			if(data[offset++]!='Z') {//不规范， 放弃解析
				ServiceLog.getLog().warn("Image header data parsing error");
				break;
			}
			ZSCameraImageEntry e=new ZSCameraImageEntry();
			e.image_type=(data[offset+1]&0xff)<<8;
			e.image_type|=(data[offset+0]&0xff);
			offset+=2;
			
			// Masked to unsigned, which is why handleEnvent retries negative JSON ids in masked
			// form.
			long image_id=BytesTool.bytesToIntL(data, offset)&0xffffffffl;
			offset+=4;
			
			int image_length=BytesTool.bytesToIntL(data, offset);
			// A negative length, or one that runs past the end, stops parsing instead of reading
			// out of range.
			if(image_length<0) {
				ServiceLog.getLog().warn("Image data parsing error");
				break;
			}
			
			offset+=4;//图片数据偏移
			int image_offset=offset;
			
			offset+=image_length;
			
			if(offset>data.length) {
				ServiceLog.getLog().warn("Image header data parsing error");
				break;
			}
			
			// Zero-length blocks are skipped and never entered in the map.
			if(image_length>0) {
				e.data=new byte[image_length];
				System.arraycopy(data, image_offset, e.data, 0, image_length);
				rMap.put(image_id, e);
			}
			
			if(offset==data.length) {
				break;
			}
		}//while
		
		return rMap;
	}
	
	
	public LocalProcessTransport getLocalProcessTransport(){
		return ServiceUtil.getServiceContext().getLocalProcessTransport();
	}
	
	
	/**
	 * Fire-and-forget with a 3-second limit; the result is not checked.
	 */
	private void nativeDisConnect() {
		final Map<String,String> paramMap=new LinkedHashMap<String,String>();
		final String opName="["+equipment.getIp()+"]Close camera connection";
		final String serviceName="disConnect";
		final long timeoutMills=3000l;//3 秒
		
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());

		this.getLocalProcessTransport()
		.doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);

	}
	
	
	/**
	 * Asks the local process to open the camera through its SDK if not already open; it is allowed
	 * 10 seconds.
	 */
	private OperationFuture<Integer> registerIfNeed() {
		final Map<String,String> paramMap=new LinkedHashMap<String,String>();
		final String opName="Connect camera["+equipment.getIp()+"]";
		final String serviceName="connectIfNotConnect";
		final long timeoutMills=10000l;//10 秒
		
		this.setNativeReusetParam(paramMap);//设置原生连接参数...
		
		return this.getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	
	/**
	 * Fills the native connection parameters. The SDK port is fixed at "80", apart from the TCP
	 * control port, and the name and password fall back to built-in defaults when config values
	 * are empty.
	 */
	private void setNativeReusetParam(Map<String,String> paramMap) {
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		paramMap.put("port", "80");//port
		
		EquipmentConfig config=this.equipment.getEquipmentConfig();
		String userName=config.getConfigValue("login_user");
		if(userName==null||userName.length()==0) {
			userName="admin";
		}
		
		String userPwd=config.getConfigValue("login_pwd");
		if(userPwd==null||userPwd.length()==0) {
			userPwd="admin";
		}
		paramMap.put("userName", userName);
		paramMap.put("userPwd", userPwd);
		
		// componentID is sent only while video is playing, so re-registration restores playback
		// into the same component.
		Long x=this.hwnd;
		//播放窗口句柄
		if(x!=null) {
			paramMap.put("componentID",x.toString());
		}
	}
	
	/**
	 * 加载本地驱动并确保本地进程已连接摄像机
	 */
	private void connectIfNotConnected1() {
		// Does nothing after stop or without an IP. Otherwise it makes sure the native driver is
		// loaded, then registers the camera; it runs on connect and every healthy job cycle.
		synchronized (this.closeJobLock) {
			if(this.stopped) {
				return;
			}
		}
		
		String ip=this.equipment.getIp();
		if(ip==null||ip.length()==0) {
			return;
		}
		
		//尝试加载驱动库...
		OperationFuture<Integer> f=this.getLocalProcessTransport().loadNativeDriveIfNeed(
				"com.brasavo.camera.drive.zs.Drive", "Load ZS camera local drive");

		f.addCompleteListener(new CompleteListener<Integer>() {
			@Override
			public void waitCompleteTimeout() {}

			@Override
			public void operationComplete(OperationFuture<Integer> xd) {
				// Registration is attempted only when the driver load reports 0.
				if(xd.getException()==null&&xd.getResult()!=null&&xd.getResult().intValue()==0) {
				
					OperationFuture<Integer> opf=registerIfNeed();
					opf.addCompleteListener(new CompleteListener<Integer>() {

						@Override
						public void waitCompleteTimeout() {}

						@Override
						public void operationComplete(OperationFuture<Integer> f) {
							if(f.getException()==null&&f.getResult()!=null&&f.getResult().intValue()==0) {
								nativeConnectErrorCounter=0;
							}else {
								// Failures while TCP is down are not counted, since the camera is
								// unreachable anyway.
								if(!isWorkingProperly()) {
									//连接已关闭...
									nativeConnectErrorCounter=0;
									return;
								}
								//连接错误...
								nativeConnectErrorCounter++;
								// Two or more failures in a row while TCP is up log the stronger
								// message; any success resets the count.
								if(nativeConnectErrorCounter>=2) {
									//连续出现多次， 可以不考虑 偶然存在错误...
									ServiceLog.getLog().warn(equipment.getName()+"["+equipment.getIp()+"] "
										+"TCP can connect! But this camera cannot be connected using the camera manufacturer SDK! SDK estimation error! This will try to restart the SDK, which will affect the video display and will not affect the event Warning"
									);
										
								}else {
									//可不告警...
									ServiceLog.getLog().warn(equipment.getName()+"["+equipment.getIp()+"] "
										+"TCP can connect! But this camera cannot be connected using the camera manufacturer SDK! SDK problem? Re detect later..."
									);
								}
							}
						}
						
						
					});
					
				}

			}
		});
		
	}
	
	
	
	//=====================================mina 数据处理...
	
	@Override
	public void exceptionCaught(IoSession session, Throwable e)
			throws Exception {
		// Any I/O error closes the session; the next job cycle reconnects.
		try{
			ServiceLog.getLog().warn(this.equipment.getIp()+": "+e);
		}finally{
			if(session!=null&&session.isConnected()&&!session.isClosing()){
				session.close(true);
			}
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// The session's parser buffers the bytes and calls handlerPackage once for each complete
		// frame.
		IoBuffer buf=(IoBuffer)message;
		if(buf==null) {
			return;
		}
		ZSCameraTcpProtocol protocol=(ZSCameraTcpProtocol)session.getAttribute(ZSCameraTcpProtocolName);
 		protocol.parse(buf, this);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// iosession is not cleared here; isWorkingProperly and doJobRun notice the closed state
		// through isConnected.
		ServiceLog.getLog().info("Lost connection with："+equipment.getName()+"["+equipment.getIp()+"]");
				
		this.roadBarrierState=EquipmentState.DISCONNECTED;
		this.roadBarrierStateMills=ServiceUtil.getServiceContext().currentTimeMillis();
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {}

	@Override
	public void sessionIdle(IoSession session, IdleStatus idleStatus)
			throws Exception {}

	@Override
	public void sessionOpened(IoSession session) throws Exception {}

	
	
	/**
	 * 等待响应的 key, 确保数据协议响应信息的一致性
	 */
	private <R> OperationFuture<R> send(
			final String opName,
			final IoSession session, 
			final ZSCameraPackage p,
			final WaitResponseKey waitResponseKey,
			final ResponseHandler<R> handler,
			long waitMills) {
		
		// Registers the reply wait before writing, so a fast reply already finds the entry. With a
		// key and handler, the reply or the timeout completes the future. Without them, the future
		// gets 0 when written and 1 otherwise. A missing or closing session fails it with an
		// IOException.
		if(waitMills<=0) {
			waitMills=5000l;
		}
		
		// The listener only logs errors and timeouts; callers attach their own listeners to the
		// same future.
		OperationFutureHandler<R> f= ServiceUtil.getServiceContext().createOperationFuture();
		
		f.addCompleteListener(new CompleteListener<R>() {

			@Override
			public void operationComplete(OperationFuture<R> f) {
				if(f.getException()!=null) {
					ServiceLog.getLog().warn(equipment.getName()+"["+equipment.getIp()+"]: "+opName+" error: "+f.getException());
				}
			}

			@Override
			public void waitCompleteTimeout() {
				ServiceLog.getLog().warn(equipment.getName()+"["+equipment.getIp()+"]: "+opName+" timeout");
			}
		});
		
		try {
			if(session!=null&&session.isConnected()&&(!session.isClosing())) {
				final IoBuffer buf = ZSCameraTcpProtocol.toSendBuf(p);
				if(waitResponseKey!=null&&handler!=null) {//等待响应
					// Stored on the handler so reply error logs can name the operation.
					handler.opName=opName;
					//等待响应的
					KeyValueEntry<OperationFutureHandler<R>,ResponseHandler<R>>  entry=
							new KeyValueEntry<OperationFutureHandler<R>, ResponseHandler<R>>(f,handler);
					//加入等待响应
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(waitResponseKey, entry, handler, waitMills, TimeUnit.MILLISECONDS);
					
					//发送数据...
					WriteFuture wf=session.write(buf);
					// A failed write removes the wait entry, fails its future at once instead of
					// waiting for the timeout, and closes the session.
					wf.addListener(new IoFutureListener<WriteFuture>() {
						@SuppressWarnings({ "unchecked" })
						@Override
						public void operationComplete(WriteFuture s) {
							if(s.isDone()){
								if(s.getException()!=null){
									try{
										KeyValueEntry<OperationFutureHandler<?>,ResponseHandler<?>> entry=
												(KeyValueEntry<OperationFutureHandler<?>, ResponseHandler<?>>) 
												ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitResponseKey);
										if(entry!=null){
											OperationFutureHandler<R> handler0=(OperationFutureHandler<R>) entry.getKey();
											handler0.setException(s.getException());
										}
									}finally{
										if(s.getSession()!=null&&s.getSession().isConnected()&&!s.getSession().isClosing()){
											s.getSession().close(true);
										}
									}
								}//s.getException()!=null
							}//s.isDone()
						}
						
					});//只要发送数据出现错误，立即关闭
					
				}else {
					//不用等待响应
					WriteFuture wf=session.write(buf);
					wf.addListener(new IoFutureListener<WriteFuture>() {
						@SuppressWarnings("unchecked")
						@Override
						public void operationComplete(WriteFuture s) {
							if(s.isDone()){
								if(s.getException()!=null){
									try{
										f.setException(s.getException());
									}finally{
										if(s.getSession()!=null&&s.getSession().isConnected()&&!s.getSession().isClosing()){
											s.getSession().close(true);
										}
									}
								}else{
									// Cast to R is only valid when callers expect an Integer,
									// since this path reports a write flag.
									f.setResult((R)Integer.valueOf(s.isWritten()?0:1));
								}
							}
						}
						
					});
				}
			}else {
				//invalid session...
				f.setException(new IOException("session is invalid! unconnected!"));
			}
		}catch(Exception ex) {
			f.setException(ex);
		}

		return f;
	}

	
	/**
	 * Folds the counter into one byte; for example, 200 becomes the byte -56, and 256 wraps to 0.
	 * Both the request key and the reply key use the byte form, so they compare equal.
	 */
	private byte getSendSeq() {
		int seq=Math.abs(this.seqFac.incrementAndGet());
		return (byte)(seq%256);
	}
	
	/**
	 * Request ids grow without wrapping and are sent as decimal strings.
	 */
	private int getIdSeq() {
		return Math.abs(this.idseq.incrementAndGet());
	}
	
	/**
	 * Key into the shared timeout pool; equality covers all five fields, so the camera must echo
	 * seq, data type, id and cmd exactly.
	 */
	private static class WaitResponseKey{
		private byte seq;
		private byte dataType;
		
		private String id;
		private String cmd;
		
		private String eqNo;

		public WaitResponseKey(byte seq, byte dataType, String id, String cmd, String eqNo) {
			super();
			this.seq = seq;
			this.dataType = dataType;
			this.id = id;
			this.cmd = cmd;
			this.eqNo = eqNo;
		}

		@Override
		public int hashCode() {
			// Hash covers the same fields as equals, as the timeout pool's lookup needs.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
			result = prime * result + dataType;
			result = prime * result + ((eqNo == null) ? 0 : eqNo.hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + seq;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WaitResponseKey other = (WaitResponseKey) obj;
			if (cmd == null) {
				if (other.cmd != null)
					return false;
			} else if (!cmd.equals(other.cmd))
				return false;
			if (dataType != other.dataType)
				return false;
			if (eqNo == null) {
				if (other.eqNo != null)
					return false;
			} else if (!eqNo.equals(other.eqNo))
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (seq != other.seq)
				return false;
			return true;
		}
		
	}
	
	/**
	 * Converts a reply into the future's value, by default the raw map. The same object is the
	 * pool's timeout callback, which fails the future with a TimeoutException.
	 */
	private static class ResponseHandler<R> implements TimeoutObjectPool.TimeoutCallback{
		public String opName;
		
		public R handler(Map<?, ?> responseMap) throws Exception {
			@SuppressWarnings("unchecked")
			R r=(R)responseMap;
			return r;
		}
		
		/**
		 * 成功返回 0；state_code 为空返回 -1，为 0 返回 -2，其它返回 state_code
		 */
		protected int getOpCode(Map<?, ?> responseMap) {
			// For example, state_code 200 gives 0, a missing field gives -1, 0 gives -2, and 404
			// gives 404. A non-numeric string makes getInteger throw.
			if(responseMap==null) {
				return -1;
			}
			
			Integer state_code=getInteger(responseMap,RESP_FIELD_STATE_CODE);
			
			if(state_code==null) {
				return -1;
			}else if(state_code.intValue()==SUCCESS_CODE) {
				return 0;
			}else if(state_code.intValue()==0) {
				//未知错误
				return -2;
			}else {
				return state_code;
			}

		}

		@SuppressWarnings("unchecked")
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			// The value is the pending entry stored by send; its future is failed so listeners see
			// the timeout as an exception.
			if(value!=null&&value instanceof KeyValueEntry) {
				KeyValueEntry<OperationFutureHandler<?>, ResponseHandler<?>> entry=
						(KeyValueEntry<OperationFutureHandler<?>, ResponseHandler<?>>)value;
				((OperationFutureHandler<R>)entry.getKey()).setException(new TimeoutException("Waiting for camera response timeout!"));
			}
		}
		
	}
	
	/**
	 * Accepts Numbers, including the doubles Gson produces for JSON numbers (200.0 gives 200), and
	 * numeric strings. An empty string gives null, and other text throws NumberFormatException.
	 */
	private static Integer getInteger(Map<?,?> dataMap,String key) {
		if(dataMap==null) {return null;}
		Object obj=dataMap.get(key);
		if(obj==null) {
			return null;
		}else {
			if(obj instanceof Number) {
				return ((Number)obj).intValue();
			}else if(obj instanceof String) {
				String v=(String)obj;
				if(v.length()==0) {return null;}
				return Integer.valueOf(v);
			}else {
				return Integer.valueOf(obj.toString());
			}
		}
	}

	@Override
	public void handlerPackage(ZSCameraPackage p) throws Exception {
		
		// Builds a reply key and map from each frame: heartbeats get a synthetic success reply,
		// while JSON replies are parsed and keyed by seq, data type, id and cmd. Alarm and close
		// frames return early without completing any request.
		WaitResponseKey waitResponseKey=null;
		Map<?,?> dataMap=null;//
		
		// Replies are completed on the I/O thread that parsed the frame.
		boolean useThread=false;//同步处理
		
		//不是心跳数据,
		if(!p.isHeartBeat()) {
			//除开心跳数据，其它都转换为 json...，确定一下数据是否结束...
			
			//最后一个json 关闭标志
			int jsonEndIndx=-1;
			// Counts brace depth from the payload start and stops where it first returns to zero.
			// For example, {"a":{"b":1}} followed by image bytes ends right after the final brace.
			// If the depth never returns to zero, the whole payload is taken as JSON.
			int jsonFinish=0;
			int end=p.getDataOffset()+p.getDataLen();
			for(int i=p.getDataOffset();i<end;i++) {
				byte bz=p.getData()[i];
				if(bz==JSON_BEGIN) {//{
					jsonFinish++;
				}else if(bz==JSON_END) {//}
					--jsonFinish;
					if(jsonFinish==0) {
						//给定指针(不包含当前关闭的位置)
						jsonEndIndx=i+1;
						break;
					}
				}
			}//for scan
			
			int jsonEndLen;
			if(jsonEndIndx!=-1) {
				jsonEndLen=jsonEndIndx-p.getDataOffset();
			}else {
				jsonEndLen=p.getDataLen();
			}
			
			//组装json
			String chaset="UTF-8";
			// Only the JSON part is decoded as text; image bytes after it stay binary.
			String json=new String(p.getData(), p.getDataOffset(), jsonEndLen,chaset);
			
			//根据cmd
			if(isCmd(json,JSON_CMD_common_alarm_result)) {
				// Image blocks start after the first zero byte following the JSON, and the index
				// passed on is one past that byte.
				final int dataEnd=p.getDataLen()+p.getDataOffset();
				
				//找零
				int pigBeginIndex=-1;
				for(int i=jsonEndIndx;i<dataEnd;i++) {
					if(p.getData()[i]==0) {
						pigBeginIndex=i;
						break;
					}
				}
				
				this.handleEnvent(p, json, pigBeginIndex+1);
				
				return;//finish... 不会有数据返回...
			}else if(isCmd(json,JSON_CMD_close_socket)) {
				//服务器主动关闭当前连接，不处理
				return;
			}else {
				// {"cmd":"getsn",,,,}
				try {
					// Parsed into a LinkedHashMap, so nested values come back as maps, lists,
					// strings and doubles.
					dataMap=ServiceUtil.getHtmlEscapingGson().fromJson(json, LinkedHashMap.class);
				}catch(Exception ex) {
					ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+equipment.getIp()+"] "
							+"Returned data that is not JSON:  "+json);
					return;
				}
				
				// Replies with no cmd cannot be matched and are dropped; only non-trivial payloads
				// are logged.
				String cmd=(String)dataMap.get(RESP_FIELD_CMD);
				if(cmd==null||cmd.length()==0) {
					if(json.length()>2) {
						ServiceLog.getLog().warn("Camera: "+this.equipment.getName()+"["+equipment.getIp()+"] "
							+"Response JSON is missing cmd! json:"+json);
					}
					return;
				}else {
					// The id is rebuilt as text to match the string id stored by the request; a
					// missing id stays null.
					Object id=dataMap.get(RESP_FIELD_ID);//
					String idstr;
					if(id!=null) {
						idstr=id.toString();
					}else {
						idstr=null;
					}
					waitResponseKey=new WaitResponseKey(
							p.getSeq(), 
							p.getDataType(), 
							idstr,
							cmd,
							equipment.getEquipmentNo()
					);
				}
				
			}

		}else {
			//最后一次心跳...
			this.lastRevHeartBeat=ServiceUtil.getServiceContext().currentTimeMillis();
			// A heartbeat frame refreshes the liveness time and is answered locally with success,
			// completing any pending heartbeat with the same seq and data type.
			waitResponseKey=new WaitResponseKey(
					p.getSeq(), 
					p.getDataType(), 
					"",
					RESP_FIELD_HEARTBEAT, 
					equipment.getEquipmentNo()
			);
			
			// Built as a reply map so the normal matching path and OPResponseHandler can handle it
			// like any other reply.
			Map<String,Object> dataMap1=new HashMap<String,Object>();
			dataMap1.put(RESP_FIELD_CMD, RESP_FIELD_HEARTBEAT);
			dataMap1.put(RESP_FIELD_STATE_CODE, SUCCESS_CODE);
			dataMap=dataMap1;
		}
		
		//有效查询的 响应结果...
		if(waitResponseKey!=null&&dataMap!=null) {
			//尝试取回响应等待...
			@SuppressWarnings("unchecked")
			KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>> entry=
				(KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>>)
				ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitResponseKey);
			// Removing the entry claims it, so its timeout cannot fire later; replies with no
			// pending request are ignored.
			if(entry!=null) {
				final Map<?,?> responseMap=dataMap;
				this.handleResponseZS0(responseMap,entry,useThread);
				
			}//entry!=null
		}//有效的处理器响应

	}
	
	
	/**
	 * Looks at the first place the quoted value appears and accepts it only when the text before
	 * it ends with the quoted cmd field and a colon, spaces allowed. For example, {"cmd" :
	 * "close_socket"} matches, while {"msg":"close_socket"} does not.
	 */
	private static boolean isCmd(String json,String cmdValue) {
		if(json==null||json.length()==0) {
			return false;
		}
		if(cmdValue==null||cmdValue.length()==0) {
			return false;
		}
		int h=json.indexOf(cmdValue);
		if(h==-1) {
			return false;
		}
		
		//检查，前面是否存在  "cmd":  
		String x=json.substring(0,h).trim();
		// The value must directly follow a colon, so a match inside another string is rejected.
		if(x.charAt(x.length()-1)!=':') {
			return false;//
		}
		
		x=x.substring(0,x.length()-1).trim();
		if(!x.endsWith(JSON_RESP_FIELD_CMD)) {
			return false;//没有cmd
		}
		
		return true;
	}
	
	
	/**
	 * @param async true 异步, false 同步
	 */
	private void handleResponseZS0(final Map<?, ?> responseMap,
			final KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>> entry,
			boolean async) {
		// Chooses whether the handler runs on the calling thread or on the work pool.
		if(async) {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					handleResponseZS1(responseMap,entry);
				}
			});
		}else {
			handleResponseZS1(responseMap,entry);
		}
		
	}
	
	/**
	 * 处理响应结果，异常时设置到 future
	 */
	private void handleResponseZS1(Map<?, ?> responseMap,
			KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>> entry) {
		// Logs replies whose state_code is not 200, then in the finally block runs the handler and
		// sets its value as the future's result. An exception from the handler is set on the
		// future instead.
		final Object result;
		try {
			try {
				Integer state_code=getInteger(responseMap,RESP_FIELD_STATE_CODE);
				// Error codes are only logged here; the handler decides what result the caller
				// sees.
				if(state_code==null||state_code.intValue()!=SUCCESS_CODE) {
					//摄像机返回提示... 码不清楚
					String opName=entry.getValue().opName;
					if(opName==null) {opName="";}
					ServiceLog.getLog().warn(equipment.getName()+"["+equipment.getIp()+"] "+"Return error! "+responseMap+", Operation: "+opName);
				}
			}catch(Exception ex) {
				//不处理...
				return;
			}finally {
				result=entry.getValue().handler(responseMap);
				entry.getKey().setResult(result);
			}
		}catch(Exception ex) {
			entry.getKey().setException(ex);
		}
	}
	
	//==============================
	/**
	 * 返回是否需要处理事件
	 */
	public boolean isNeedHandleEvent() {
		// Returns true as soon as any configured channel is known to the pass-channel manager;
		// with no channels it is false.
		List<String> list=this.equipment.getChannelNos();
		boolean r=false;
		if(list!=null) {
			for(String channelNo:list) {
				PassChannel passChannel=ServiceUtil.getServiceContext()
						.getPassChannelManager()
						.getPassChannel(channelNo);
				r=(passChannel!=null);
				if(r) {
					return true;
				}
			}
		}
		return r;
	}
	
}
