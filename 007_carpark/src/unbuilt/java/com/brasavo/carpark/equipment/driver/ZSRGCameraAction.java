/*
 * Keeps a network camera connected over an Apache MINA TCP session, exchanges JSON commands with
 * it, and turns its pushed alarm frames into alarm tracking, barrier state and vehicle pass
 * events. Once start() has run, a scheduled job (doJobRun) runs 2 s later and then every 5 s. Each
 * run reconnects when the configured address changed or no heartbeat arrived for 12 s, sends a
 * heartbeat, ages the barrier state and asks a local helper process to connect for video. On
 * connect, onConnectSuccess reads the serial number, sets the camera clock and enables event
 * upload, each step starting from the previous one's completion. A request is matched to its reply
 * by a WaitResponseKey: send() puts the key into the shared timeout pool and handlerPackage()
 * removes it when the reply arrives. Alarm results are queued on one SingleThreadRunQueue and
 * grouped by event type and group_id into EventResultEntry lists, which drive tips, escalation,
 * pass events and the automatic pole drop.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.SingleThreadRunQueue;
import com.brasavo.carpark.dto.CarparkAlarmEvent;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateSupport;
import com.brasavo.carpark.equipment.action.VehiclePassDetectedAction;
import com.brasavo.carpark.equipment.driver.ZSCameraTcpProtocol.ZSCameraPackage;
import com.brasavo.carpark.equipment.driver.ZSCameraTcpProtocol.ZSCameraPackageHandler;
import com.brasavo.carpark.equipment.driver.ZSRGEvent.Image;
import com.brasavo.carpark.equipment.driver.ZSRGEvent.Result;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFuture.CompleteListener;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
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
import java.util.Locale;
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
 * Serves as the MINA IoHandler for its own session and as the ZSCameraPackageHandler for that
 * session's parser, so socket events and parsed frames both come back into this one instance.
 * Equipment and driver are fixed in the constructor.
 */
public class ZSRGCameraAction extends AbstractEquipmentAction implements IoHandler, ZSCameraPackageHandler, CameraAction, InputIoDetectedAction, VehiclePassDetectedAction {
	/**
	 * Base name of the native library that getLocalProcessTransport looks for; getLibFileName adds
	 * the .dll or .so suffix.
	 */
	public final static String LIBRARY_NAME = "VzLPRSDK";
	
	/**
	 * Action path sent with every doRemoteService call to the local helper process, for
	 * playVisible, stopPlay, disConnect and connectIfNotConnect.
	 */
	public final static String ACTION_NAME = "/ZSCameraAction";
	
	/**
	 * Turns a reply map into the normalized code from getOpCode, where 0 means success. Heartbeat,
	 * set_time and stay_event_enable use it, and callers test the result against 0.
	 */
	private static class OPResponseHandler extends ResponseHandler<Integer> {
		@Override
		public Integer handler(Map<?, ?> responseMap) throws Exception {
			return getOpCode(responseMap);
		}
	}
	
	/**
	 * Session attribute key. Each connected session keeps its own ZSCameraTcpProtocol parser under
	 * it, and messageReceived reads the parser back from there.
	 */
	private final static String ZSCameraTcpProtocolName = ZSCameraTcpProtocol.class.getName();
	/**
	 * The camera's success value for state_code. handlerPackage builds heartbeat replies with this
	 * value, so OPResponseHandler maps them to 0.
	 */
	private final static int SUCCESS_CODE = 200;
	private final static String RESP_FIELD_STATE_CODE = "state_code";
	private final static String RESP_FIELD_HEARTBEAT = "heartBeat";
	private final static String RESP_FIELD_CMD = "cmd";
	private final static String RESP_FIELD_ID = "id";
	/**
	 * Brace bytes that handlerPackage counts to find where the JSON part of a frame ends and the
	 * binary image block begins.
	 */
	private final static byte JSON_BEGIN = '{';
	private final static byte JSON_END = '}';
	/**
	 * Command values in their quoted form. isCmd searches the raw text for them, so alarm and
	 * close_socket frames are recognised before any full JSON parse.
	 */
	private final static String JSON_CMD_common_alarm_result = "\"common_alarm_result\"";
	private final static String JSON_CMD_close_socket = "\"close_socket\"";
	private final static String JSON_RESP_FIELD_CMD = "\"cmd\"";
	
	/**
	 * idseq supplies the JSON id field and seqFac the one-byte frame sequence. A WaitResponseKey
	 * combines both, so replies to different requests do not collide.
	 */
	private AtomicInteger idseq = new AtomicInteger(0);
	private AtomicInteger seqFac = new AtomicInteger(0);
	/**
	 * Guards stopped, the job handle, connectFuture, connectingMills and replacement of iosession.
	 * start, stop, disconnect, doConnect and the connect listener therefore cannot interleave
	 * their updates.
	 */
	private final Object closeJobLock = new Object();
	/**
	 * Volatile, so the job, event callbacks and hanleEventResult can see a stop without taking the
	 * lock.
	 */
	private volatile boolean stopped = false;
	/**
	 * One job instance for the object's whole life. The heartbeat failure path in doJobRun also
	 * runs it directly to reconnect at once.
	 */
	private final JobTask connectCheckJobTask;
	private ScheduledFuture<?> connectCheckJobTaskHandle;
	/**
	 * Serial number read after each connect and handed to enableUploadEvent. disconnect clears it.
	 */
	private String eq_serial_no;
	private volatile int heartErrCount;
	/**
	 * Set on connect and on every incoming heartbeat frame. doJobRun disconnects once 12000 ms
	 * pass without one.
	 */
	private volatile long lastRevHeartBeat;
	/**
	 * Start time of the pending connect. doConnect lets a pending attempt run for up to 10000 ms
	 * before it cancels the attempt and dials again.
	 */
	private volatile long connectingMills;
	private volatile ConnectFuture connectFuture;
	/**
	 * The current session. It is replaced only under closeJobLock in onSetConnectSuccess; other
	 * code reads it through the volatile field without the lock.
	 */
	private volatile IoSession iosession;
	/**
	 * Address used by the last connect attempt. doJobRun compares it with the configuration to
	 * detect a changed IP or port.
	 */
	private String connectIp;
	private int connectPort;
	
	private LocalProcessTransport localProcessTransport;
	/**
	 * Display component ID. play sets it and stopPlay and stop clear it; setNativeReusetParam adds
	 * it to helper requests only while it is non-null.
	 */
	private volatile Long hwnd;
	
	/**
	 * Only wires in the equipment and driver and builds the periodic job; nothing connects until
	 * start(). The barrier timestamp starts here so the first ageing checks in doJobRun have a
	 * base time.
	 */
	public ZSRGCameraAction(Equipment equipment, EquipmentDriver driver) {
		this.setEquipment(equipment);
		this.setDriver(driver);
		connectCheckJobTask = new JobTask() {
			@Override
			protected void doRun() throws Exception {
				doJobRun();
			}
		};
		this.roadBarrierStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
	}

	/**
	 * Clears stopped and schedules the job only if no handle exists yet, so calling it twice does
	 * not create a second schedule. The first run comes after 2 s, then one every 5 s.
	 */
	void start() {
		synchronized(closeJobLock) {
			stopped = false;
			if(connectCheckJobTaskHandle == null) {
				connectCheckJobTaskHandle = ServiceUtil.getServiceContext().schedule(connectCheckJobTask, 2, 5, TimeUnit.SECONDS);
			}
		}
	}
	
	/**
	 * Acts only once until the next start(). It tears down in this order: job handle, pending
	 * connect, session, display handle, native helper link. Because the job is cancelled first, no
	 * run can reconnect during the teardown.
	 */
	void stop() {
		synchronized(closeJobLock) {
			if(!stopped) {
				stopped = true;
				
				if(this.connectCheckJobTaskHandle != null) {
					this.connectCheckJobTaskHandle.cancel(true);
					this.connectCheckJobTaskHandle = null;
				}
				
				// Only an unfinished connect is cancelled. Clearing connectFuture makes that
				// attempt's listener treat any late session as stale and close it.
				if(this.connectFuture != null && !this.connectFuture.isDone()) {
					this.connectFuture.cancel();
					this.connectFuture = null;
					this.connectingMills = 0;
				}
				
				if(this.iosession != null && this.iosession.isConnected()) {
					this.iosession.close(true);
				}
				
				this.hwnd = null;
				
				this.nativeDisConnect();
			}
		}
	}
	
	/**
	 * Maps an event type to its tracked entries. Only the opening types 80, 112, 144, 81 and 129
	 * are used as keys; the closing types look in their opening type's list.
	 */
	private Map<Integer, List<EventResultEntry>> eventResultMap = new HashMap<>();
	/**
	 * Runs event handling and the delayed pole-drop check one task at a time on the work pool, so
	 * the entry lists and their entries are changed by a single task at once.
	 */
	private SingleThreadRunQueue singleThreadRunQueue = new SingleThreadRunQueue();
	/**
	 * Public entry point for one parsed result. Results are dropped once stopped and otherwise
	 * queued. Exceptions are logged, so a failing event does not stop later ones.
	 */
	public void hanleEventResult(final EventResult eventResult) {
		if(stopped) {
			return;
		}
		singleThreadRunQueue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					hanleEventResult0(eventResult);
				}
				catch(Throwable ex) {
					ServiceLog.getLog().error("处理事件异常", ex);
				}
			}
		}, ServiceUtil.getServiceContext().getWorkThreadPool());
	}
	
	/**
	 * Counts native connect failures that happen while TCP is up. From the second such failure on,
	 * each failure restarts the helper.
	 */
	private volatile int nativeConnectErrorCounter;
	/**
	 * One job run. It drops the session if the address changed or heartbeats stopped. Then it
	 * either starts a connect, or sends a heartbeat, ages the barrier state and re-checks the
	 * native video connection.
	 */
	private void doJobRun() {
		if(this.stopped) {
			return;
		}
		String configIp = getConfigIp();
		int configPort = getConfigPort();
		boolean connected = false;
		// Takes a local copy because a connect callback can swap iosession at any moment.
		IoSession session = this.iosession;
		if(session != null) {
			connected = session.isConnected();
		}
		if(connected) {
			String ip = connectIp;
			int port = connectPort;
			// Compared with the address used for the current session. A configuration change
			// therefore takes effect within one 5 s period, through a disconnect followed by a new
			// connect.
			if(configIp == null ||
				!configIp.equals(ip) ||
				configPort != port) {
				this.disconnect();
				connected = false;
			}
		}
		if(connected) {
			long cms1 = ServiceUtil.getServiceContext().currentTimeMillis();
			// 12000 ms spans more than two 5 s job periods, so several heartbeat replies must be
			// missing before the link is dropped.
			if((cms1 - lastRevHeartBeat) >= 12000) {
				this.disconnect();
				connected = false;
			}
		}
		if(!connected) {
			// With no IP configured, the run only warns and returns, and the next run tries again.
			if(configIp == null || configIp.length() == 0) {
				ServiceLog.getLog().warn(equipment.getName() + " Camera IP not configured");
				return;
			}
			this.doConnect(configIp, configPort);
		}
		else {
			// A reply whose result is not 0, or a timeout, counts as a failure. The second failure
			// in a row disconnects and runs the job directly so a reconnect starts without waiting
			// 5 s. Any success resets the count.
			this.sendHearbeat().addCompleteListener(new CompleteListener<Integer>() {
				@Override
				public void waitCompleteTimeout() {
					heartErrCount++;
					if(heartErrCount >= 2) {
						disconnect();
						// The direct run is skipped while a run is already in progress.
						if(!connectCheckJobTask.isRunning()) {
							connectCheckJobTask.run();
						}
					}
				}
				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					if(f.getResult() == null || f.getResult() != 0) {
						waitCompleteTimeout();
					}
					else {
						if(heartErrCount != 0) {
							heartErrCount = 0;
						}
					}
				}
			});
			
			//处理道闸状态
			if(this.isEnableGateStatusDetect() && this.isNeedHandleEvent()) {
				// Ages the barrier state when the camera sends no newer barrier event. CONNECTED
				// becomes dropped after 8000 ms, and raised becomes dropped after 12000 ms.
				// Example: event 131 sets raised at t=0; the runs at about 5 s and 10 s leave it,
				// and the run at about 15 s sets dropped.
				synchronized (roadBarrierStateLock) {
					if(this.roadBarrierState == EquipmentState.CONNECTED) {
						long cms1 = ServiceUtil.getServiceContext().currentTimeMillis();
						if((cms1 - this.roadBarrierStateMills) >= 8000) {
							this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
						}
					}
					else if(this.roadBarrierState == EquipmentState.BARRIER_DROPPED_IN_PLACE) {
						// Setting the state refreshes its timestamp, so while the state is dropped
						// this branch repeats on each run and pushes the dropped state to the gate
						// action again.
						long cms1 = ServiceUtil.getServiceContext().currentTimeMillis();
						if((cms1 - this.roadBarrierStateMills) < 12000) {
							this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
						}
					}
					else if(this.roadBarrierState == EquipmentState.BARRIER_RAISED_IN_PLACE) {
						long cms1 = ServiceUtil.getServiceContext().currentTimeMillis();
						if((cms1 - this.roadBarrierStateMills) >= 12000) {
							this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
						}
					}
				}
			}
			
			// Called on every connected run as well as on connect, so a native helper that failed
			// or restarted gets the camera registered again.
			this.connectIfNotConnected1();
		}
	}
	
	private String getConfigIp() {
		String configIp = equipment.getIp();
		return configIp;
	}
	
	/**
	 * Reads the port from configuration. A missing value, or one outside 1..65534, falls back to
	 * 8131. Examples: 70000 gives 8131 and 8080 gives 8080.
	 */
	private int getConfigPort() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer port = config.getConfigIntValue("port");
		int _port;
		if(port == null) {
			_port = 8131;
		}
		else {
			_port = port;
			if(_port < 1 || _port >= 65535) {
				_port = 8131;
			}
		}
		return _port;
	}
	
	/**
	 * Closes the session and forgets the serial number under the lock. It then asks the native
	 * helper to disconnect after leaving the lock.
	 */
	private void disconnect() {
		synchronized(closeJobLock) {
			if(iosession != null && iosession.isConnected()) {
				iosession.close(true);
			}
			eq_serial_no = null;
		}
		nativeDisConnect();
	}
	
	/**
	 * Runs under closeJobLock from the connect listener. If a stop raced the connect, the new
	 * session is closed at once. An older live session is closed before being replaced. The parser
	 * and handler are attached before the session is published, and the heartbeat state is reset
	 * so the next run does not drop the new link.
	 */
	private void onSetConnectSuccess(IoSession session) {
		if(this.stopped) {
			session.close(true);
			return;
		}
		if(iosession != null && iosession.isConnected()) {
			iosession.close(true);
		}
		session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		session.setAttribute(ZSCameraTcpProtocolName, new ZSCameraTcpProtocol(
				equipment.getName() + "[" + equipment.getIp() + "]"));
		lastRevHeartBeat = ServiceUtil.getServiceContext().currentTimeMillis();
		heartErrCount = 0;
		this.iosession = session;
	}
	
	/**
	 * Chains three requests: getsn, then set_time, then stay_event_enable with the serial. An
	 * empty or failed serial ends the chain. A failed clock set is only logged, and upload is
	 * still enabled. A timeout at any step ends the chain without a log here. The native
	 * connection check starts alongside the chain.
	 */
	private void onConnectSuccess() {
		//读取相机序列号
		this.getCameraSn().addCompleteListener(new CompleteListener<String>() {
			@Override
			public void waitCompleteTimeout() {
			}
			@Override
			public void operationComplete(OperationFuture<String> futrue) {
				String sn = futrue.getResult();
				if(sn != null && sn.length() > 0) {
					//设置相机时间
					eq_serial_no = sn;
					setCameraTime(new Date()).addCompleteListener(new CompleteListener<Integer>() {
						@Override
						public void waitCompleteTimeout() {
						}
						@Override
						public void operationComplete(OperationFuture<Integer> futrue0) {
							if(futrue0.getException() != null || 
								futrue0.getResult() == null || 
								futrue0.getResult() != 0) {
								ServiceLog.getLog().error("设置相机: " + equipment.getName() + 
										"[" + equipment.getIp() + "] 时间失败");
							}
							// Starts regardless of whether the clock was set.
							enableUploadEvent(sn).addCompleteListener(new CompleteListener<Integer>() {
								@Override
								public void waitCompleteTimeout() {
								}
								@Override
								public void operationComplete(OperationFuture<Integer> futrue1) {
									if(futrue1.getException() != null || futrue1.getResult() == null || futrue1.getResult() != 0) {
										ServiceLog.getLog().error("设置相机: " + equipment.getName() + 
												"[" + equipment.getIp() + "] 开启上报事件失败");
									}
								}
							});
						}
					});
				}
			}
		});
		this.connectIfNotConnected1();
	}
	
	public String getEq_serial_no() {
		return eq_serial_no;
	}
	
	/**
	 * Returns when stopped or already connected. A pending attempt younger than 10000 ms is left
	 * alone; an older one is cancelled and replaced. Example: a connect starts at t=0, the run at
	 * 5 s returns, and the run at 10 s cancels it and dials again.
	 */
	private void doConnect(String ip, int port) {
		synchronized(closeJobLock) {
			if(stopped) {
				return;
			}
			if(iosession != null && iosession.isConnected()) {
				return;
			}
			long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
			if(connectFuture != null && !connectFuture.isDone()) {
				if((currentMills - connectingMills) < 10000) {
					return;
				}
				connectFuture.cancel();
			}
			connectingMills = currentMills;
			this.connectIp = ip;
			this.connectPort = port;
			final ConnectFuture connectFuture0 = ServiceUtil.getServiceContext().
					getTcpConnectContext().getNioSocketConnector().connect(new InetSocketAddress(ip, port));
			connectFuture = connectFuture0;
			connectFuture0.addListener(new IoFutureListener<ConnectFuture>() {
				@Override
				public void operationComplete(ConnectFuture f) {
					IoSession session = null;
					synchronized(closeJobLock) {
						if(f.isConnected()) {
							session = f.getSession();
							if(session == null || !session.isConnected()) {
								session = null;
							}
							else {
								// A future that a later doConnect replaced, or that stop cleared,
								// is stale. Its session is closed instead of installed.
								if(connectFuture0 != connectFuture) {
									session.close(true);
									session = null;
								}
								else {
									onSetConnectSuccess(session);
								}
							}
						}
						else if(f.getException() != null) {
							ServiceLog.getLog().warn("Failed to connect camera " + equipment.getName() + 
									"(" + ip + ":" + port + "), cause: " + f.getException());
						}
						// Only the current attempt clears the pending markers, so a late callback
						// from a stale attempt cannot erase a newer one.
						if(connectFuture0 == connectFuture) {
							connectFuture = null;
							connectingMills = 0;
						}
					}
					// Runs outside the lock. The barrier state is reset to CONNECTED, which starts
					// the 8000 ms ageing rule, and then the getsn/set_time/enable chain begins.
					if(session != null) {
						roadBarrierState = EquipmentState.CONNECTED;
						roadBarrierStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
						onConnectSuccess();
					}
				}
			});
		}
	}
	
	/**
	 * True only while the TCP session exists and is connected. The state of the native video link
	 * is not part of this check.
	 */
	@Override
	public boolean isWorkingProperly() {
		boolean connected = false;
		IoSession session = this.iosession;
		if(session != null) {
			connected = session.isConnected();
		}
		return connected;
	}
	
	@Override
	public EquipmentState getEquipmentState() {
		return isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
	}
	
	/**
	 * Needs a componentID given as a Long or as decimal text, for example "123" giving 123L. A
	 * missing or unparsable value gives a failed future. The ID is remembered even when
	 * disconnected, in which case the result is -1, so later helper calls carry it. When
	 * connected, it asks the helper to play with a 5000 ms timeout.
	 */
	@Override
	public OperationFuture<Integer> play(Map<String, Object> param) {
		Long hwnd;
		if(param == null) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数:componentID"));
			return xf;
		}
		Object x = param.get("componentID");
		if(x == null) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数:componentID"));
			return xf;
		}
		try {
			if(x instanceof Long) {
				hwnd = (Long)x;
			}
			else {
				hwnd = Long.valueOf(x.toString());
			}
		}
		catch(Exception ex) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("错误参数:componentID:" + x));
			return xf;
		}
		this.hwnd = hwnd;
		if(!this.isWorkingProperly()) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setResult(-1);
			return xf;
		}
		Map<String, String> paramMap = new LinkedHashMap<>();
		String opName = "[" + equipment.getIp() + "]播放视频";
		String serviceName = "playVisible";
		long timeoutMills = 5000;
		// Login details and any remembered componentID come from the shared builder, and the line
		// below then writes componentID again from the local value.
		setNativeReusetParam(paramMap);
		paramMap.put("componentID", hwnd.toString());
		return this.getLocalProcessTransport().doRemoteService(
				ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	/**
	 * Clears the remembered component ID first, so later helper requests omit it. It then asks the
	 * helper to stop, with a 3000 ms timeout.
	 */
	@Override
	public OperationFuture<Integer> stopPlay(Map<String, Object> param) {
		this.hwnd = null;
		Map<String, String> paramMap = new LinkedHashMap<>();
		String opName = "[" + equipment.getIp() + "]停止播放";
		String serviceName = "stopPlay";
		long timeoutMills = 3000;
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		return this.getLocalProcessTransport().doRemoteService(
				ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	/**
	 * Completes at once with -1, so callers always see a failed capture from this action.
	 */
	@Override
	public OperationFuture<Integer> capture(Map<String, Object> param) {
		OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
		handler.setResult(-1);
		return handler;
	}
	
	@Override
	public boolean isNeedAlwaysPlaying() {
		return false;
	}
	
	@Override
	public Long getPlayingComponentID() {
		return hwnd;
	}
	
	/**
	 * Heartbeat frames carry no JSON, so the key uses an empty id and the heartBeat name.
	 * handlerPackage builds the same key for an incoming heartbeat and fakes a 200 reply, which
	 * OPResponseHandler turns into 0. The reply matches only if it echoes this frame's seq and
	 * data type.
	 */
	public OperationFuture<Integer> sendHearbeat() {
		String opName = "发送心跳";
		byte sendSeq = getSendSeq();
		ZSCameraPackage p = ZSCameraTcpProtocol.toSendPackage(null, sendSeq);
		WaitResponseKey waitResponseKey = new WaitResponseKey(
				p.getSeq(), p.getDataType(), "", RESP_FIELD_HEARTBEAT, equipment.getEquipmentNo());
		return this.send(opName, iosession, p, waitResponseKey, 
				new OPResponseHandler(), 5000);
	}
	
	/**
	 * The result is the reply's value string when the code maps to 0, and null otherwise.
	 * onConnectSuccess treats null or empty as a failure and stops the chain.
	 */
	public OperationFuture<String> getCameraSn() {
		String opName = "获取相机序列号";
		byte sendSeq = getSendSeq();
		String cmd = "getsn";
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("cmd", cmd);
		String id = String.valueOf(getIdSeq());
		dataMap.put(RESP_FIELD_ID, id);
		ZSCameraPackage p = ZSCameraTcpProtocol.toSendPackage(dataMap, sendSeq);
		WaitResponseKey waitResponseKey = new WaitResponseKey(
				p.getSeq(), p.getDataType(), id, cmd, equipment.getEquipmentNo());
		return this.send(opName, iosession, p, waitResponseKey, 
				new ResponseHandler<String>() {
					@Override
					public String handler(Map<?, ?> responseMap) throws Exception {
						int code = getOpCode(responseMap);
						if(code != 0) {
							return null;
						}
						String value = (String)responseMap.get("value");
						return value;
					}
				}, 5000);
	}
	
	/**
	 * A null date means now. The date is sent as local time text in the pattern yyyy-MM-dd
	 * HH:mm:ss.
	 */
	public OperationFuture<Integer> setCameraTime(Date date) {
		if(date == null) {
			date = new Date();
		}
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String opName = "设置相机时间";
		byte sendSeq = getSendSeq();
		String cmd = "set_time";
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("cmd", cmd);
		String id = String.valueOf(getIdSeq());
		dataMap.put(RESP_FIELD_ID, id);
		dataMap.put("timestring", df.format(date));
		ZSCameraPackage p = ZSCameraTcpProtocol.toSendPackage(dataMap, sendSeq);
		WaitResponseKey waitResponseKey = new WaitResponseKey(
				p.getSeq(), p.getDataType(), id, cmd, equipment.getEquipmentNo());
		return this.send(opName, iosession, p, waitResponseKey, 
				new OPResponseHandler(), 5000);
	}
	
	/**
	 * Sends a body that is a one-element list holding the serial, enable=true, JSON format, image
	 * upload on and image_type 2. The result is the normalized code.
	 */
	public OperationFuture<Integer> enableUploadEvent(String sn) {
		String opName = "事件上报使能";
		byte sendSeq = getSendSeq();
		String cmd = "stay_event_enable";
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("cmd", cmd);
		String id = String.valueOf(getIdSeq());
		dataMap.put(RESP_FIELD_ID, id);
		
		Map<String, Object> bodyMap = new LinkedHashMap<>();
		bodyMap.put("sn", sn);
		bodyMap.put("enable", Boolean.TRUE);
		bodyMap.put("format", "json");
		bodyMap.put("image", Boolean.TRUE);
		bodyMap.put("image_type", 2);
		
		List<Object> body = new ArrayList<>(1);
		body.add(bodyMap);
		dataMap.put("body", body);
		
		ZSCameraPackage p = ZSCameraTcpProtocol.toSendPackage(dataMap, sendSeq);
		WaitResponseKey waitResponseKey = new WaitResponseKey(
				p.getSeq(), p.getDataType(), id, cmd, equipment.getEquipmentNo());
		return this.send(opName, iosession, p, waitResponseKey, 
				new OPResponseHandler(), 5000);
	}
	

	/**
	 * Runs only for equipment bound to a known pass channel. It needs a uid and a non-empty
	 * results list. The first full_image id and the first small_image id found among the parsed
	 * images become the big and small image that every result shares. A result missing result_id,
	 * group_id or event_type is logged and skipped; each other result is queued separately.
	 */
	@SuppressWarnings("unchecked")
	private void handleEnvent(ZSCameraPackage p, String dataJson, int pigBeginIndex) {
		if(!this.isNeedHandleEvent()) {
			return;
		}
		ZSRGEvent rgEvent;
		try {
			// Unparsable JSON is logged with the raw text and the whole frame is dropped.
			rgEvent = ServiceUtil.getHtmlEscapingGson().fromJson(dataJson, ZSRGEvent.class);
		}
		catch(Exception ex) {
			ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp() + 
					"]返回了一个无法解析的json的数据:  " + dataJson);
			return;
		}
		
		if(rgEvent.getUid() == null) {
			ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp() + 
					"]推送事件缺少: uid" + dataJson);
			return;
		}
		
		List<Result> results = rgEvent.getResults();
		if(results == null || results.isEmpty()) {
			ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp() + 
					"]推送事件缺少: results! " + dataJson);
			return;
		}
		
		// Image bytes are copied out of the frame into new arrays, so they remain usable after the
		// frame buffer is reused.
		Map<Long, ZSCameraImageEntry> imageMap = paresePic(p.getData(), pigBeginIndex);
		ZSCameraImageEntry bigImage = null;
		ZSCameraImageEntry smallImage = null;
		ZSCameraImageEntry temp;
		if(rgEvent.getFull_image() != null && !rgEvent.getFull_image().isEmpty()) {
			for(Image img : rgEvent.getFull_image()) {
				if(img == null || img.getFull_image_id() == null) {
					continue;
				}
				temp = imageMap.get(img.getFull_image_id());
				// An id that arrived as a negative number is tried again as its unsigned 32-bit
				// value, which is how paresePic stores ids. Example: -1 becomes 4294967295.
				if(temp == null && img.getFull_image_id() < 0) {
					temp = imageMap.get(img.getFull_image_id() & 0xFFFFFFFFL);
				}
				if(temp != null) {
					bigImage = temp;
					break;
				}
			}
		}
		if(rgEvent.getSmall_image() != null && !rgEvent.getSmall_image().isEmpty()) {
			for(Image img : rgEvent.getSmall_image()) {
				if(img == null || img.getSmall_image_id() == null) {
					continue;
				}
				temp = imageMap.get(img.getSmall_image_id());
				if(temp == null && img.getSmall_image_id() < 0) {
					temp = imageMap.get(img.getSmall_image_id() & 0xFFFFFFFFL);
				}
				if(temp != null) {
					smallImage = temp;
					break;
				}
			}
		}
		for(Result result : results) {
			if(result == null) {
				continue;
			}
			if(result.getResult_id() == null) {
				ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp() + 
						"]推送事件缺少: results[].result_id! " + dataJson);
				continue;
			}
			if(result.getGroup_id() == null) {
				ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp() + 
						"]推送事件缺少: results[].group_id! " + dataJson);
				continue;
			}
			if(result.getEvent_type() == null) {
				ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp() + 
						"]推送事件缺少: results[].event_type! " + dataJson);
				continue;
			}
			// The rule id defaults to 127 when device_info or its rule_id is missing.
			int ruleId = 127;
			if(rgEvent.getDevice_info() != null && rgEvent.getDevice_info().getRule_id() != null) {
				ruleId = rgEvent.getDevice_info().getRule_id();
			}
			EventResult eventResult = new EventResult(ruleId, result, bigImage, smallImage);
			this.hanleEventResult(eventResult);
		}
	}
	/**
	 * Creates one LinkedList per type key on first use, under the map's lock. Callers lock the
	 * returned list on their own.
	 */
	private List<EventResultEntry> getEventResultEntryList(Integer eventType) {
		List<EventResultEntry> list;
		synchronized(eventResultMap) {
			list = eventResultMap.get(eventType);
			if(list == null) {
				list = new LinkedList<>();
				eventResultMap.put(eventType, list);
			}
		}
		return list;
	}
	/**
	 * Cleans the list while it searches. It removes entries that lack start or latest, entries
	 * whose close deadline has passed, and entries started 60 minutes or more ago. It returns the
	 * last still-open entry with this group_id, or null. Example: an open entry for group 7 that
	 * started 61 minutes ago is removed, so the next group 7 result starts a new entry.
	 */
	private EventResultEntry findSameGroupIdEntry(long group_id, List<EventResultEntry> list) {
		EventResultEntry entry, rEntry;
		synchronized(list) {
			if(list.isEmpty()) {
				return null;
			}
			rEntry = null;
			// Age limit measured from the entry's first result, not from its latest repeat.
			final long timeoutMills = TimeUnit.MINUTES.toMillis(60);
			long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
			for(Iterator<EventResultEntry> its = list.iterator(); its.hasNext();) {
				entry = its.next();
				if(entry.start == null || entry.latest == null) {
					its.remove();
					continue;
				}
				if(entry.flagClosedMills != null && entry.flagClosedMills <= currentMills) {
					its.remove();
					continue;
				}
				if(currentMills - entry.start.revNonTimeMills >= timeoutMills) {
					its.remove();
					continue;
				}
				if(entry.end == null && entry.start.group_id == group_id) {
					rEntry = entry;
				}
			}
		}
		return rEntry;
	}
	/**
	 * Before adding, each ended entry gets a 30 s close deadline and its image bytes are freed.
	 * Open entries beyond reserveUnReleaseCount-1 are removed oldest first, so at most
	 * reserveUnReleaseCount open entries remain after the add. Example: with a reserve of 2 and
	 * three open entries, two are removed, leaving one plus the new entry.
	 */
	private EventResultEntry addNewEventResult(EventResult eventResult, List<EventResultEntry> list, boolean createLog, int alarmType, int alarmStatus, int reserveUnReleaseCount) {
		EventResultEntry entry;
		synchronized(list) {
			if(!list.isEmpty()) {
				LinkedList<EventResultEntry> unFinishList = null;
				for(EventResultEntry entry1 : list) {
					if(entry1.end != null) {
						if(entry1.flagClosedMills == null) {
							// Ended entries are never returned as matches. This deadline only
							// decides when findSameGroupIdEntry purges them.
							entry1.flagClosedMills = ServiceUtil.getServiceContext().currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
							if(entry1.start != null) {
								entry1.start.bigImgData = null;
								entry1.start.smallImgData = null;
							}
							if(entry1.latest != null) {
								entry1.latest.bigImgData = null;
								entry1.latest.smallImgData = null;
							}
						}
					}
					else if(entry1.flagClosedMills == null) {
						if(unFinishList == null) {
							unFinishList = new LinkedList<>();
						}
						unFinishList.offer(entry1);
					}
				}
				int reserveCount = reserveUnReleaseCount - 1;
				if(reserveCount < 0) {
					reserveCount = 0;
				}
				if(unFinishList != null && unFinishList.size() > reserveCount) {
					EventResultEntry entry1;
					do {
						entry1 = unFinishList.poll();
						if(entry1 == null) {
							break;
						}
						list.remove(entry1);
					}while(unFinishList.size() > reserveCount);
				}
			}
			entry = new EventResultEntry();
			entry.start = eventResult;
			entry.latest = eventResult;
			entry.revTimes = 1;
			// When createLog is set, an alarm row is built (pictures saved, id allocated) and
			// inserted, and the entry keeps the row id, picture paths, plate and level for later
			// updates.
			if(createLog) {
				CarparkAlarmEvent event = this.createCarparkAlarmEvent(eventResult, alarmType, alarmStatus);
				entry.dbLogId = event.getId();
				entry.lastestPlateNumber = event.getPlate_number();
				entry.startBigImagePath = event.getAlarm_start_pic_path();
				entry.lastestBigImagePath = event.getAlarm_latest_pic_path();
				entry.latestSmallImagePath = event.getAlarm_small_pic_path();
				entry.level = event.getAlarm_level();
				CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				commonDaoService.insert(event);
			}
			list.add(entry);
		}
		return entry;
	}
	/**
	 * Always records the result as latest and counts the repeat. Database work happens only for
	 * entries that have a row. The plate and pictures are updated when present. A replaced latest
	 * big picture is deleted unless it is the start picture, and a replaced small picture is
	 * deleted after the row update. The level only rises, to 2 at levelHighTimes and to 1 at
	 * levelMediumTimes; a threshold of 0 is disabled.
	 */
	private void updateNewEventResult(EventResult eventRuslt, EventResultEntry entry, int levelMediumTimes, int levelHighTimes) {
		entry.latest = eventRuslt;
		entry.revTimes++;
		if(entry.dbLogId != null) {
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CommonParam updateP;
			//更新报警记录
			updateP = new CommonParam(commonDaoService.getTableName(CarparkAlarmEvent.class));
			updateP.addEQ("id", entry.dbLogId);
			Calendar cl = Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			Date now = cl.getTime();
			cl.setTimeInMillis(eventRuslt.revSysTimeMills);
			cl.set(Calendar.MILLISECOND, 0);
			updateP.addUpdate("alarm_times", entry.revTimes);
			updateP.addUpdate("alarm_latest_time", cl.getTime());
			updateP.addUpdate("last_updated_time", now);
			
			// The plate column changes only when a non-empty plate differs from the last one
			// stored.
			if(eventRuslt.plateNumber != null && eventRuslt.plateNumber.length() > 0 &&
				!eventRuslt.plateNumber.equals(entry.lastestPlateNumber)) {
				updateP.addUpdate("plate_number", eventRuslt.plateNumber);
				entry.lastestPlateNumber = eventRuslt.plateNumber;
			}
			String delBigPicPath = null;
			if(eventRuslt.bigImgData != null) {
				String bigPic = this.getDbSavePicPath(this.savePic(eventRuslt.bigImgType, eventRuslt.bigImgData, false, eventRuslt.plateNumber));
				if(bigPic != null && bigPic.length() > 0) {
					String old = entry.lastestBigImagePath;
					entry.lastestBigImagePath = bigPic;
					updateP.addUpdate("alarm_latest_pic_path", bigPic);
					// The start picture is kept, because the row still points to it in
					// alarm_start_pic_path.
					if(old != null && old.length() > 0 && !old.equals(entry.startBigImagePath)) {
						delBigPicPath = old;
					}
				}
			}
			String delSmallPicPath = null;
			// A small plate picture is saved only when a plate number exists.
			if(eventRuslt.smallImgData != null && eventRuslt.plateNumber != null && eventRuslt.plateNumber.length() > 0) {
				String smallPic = this.getDbSavePicPath(this.savePic(eventRuslt.smallImageType, eventRuslt.smallImgData, true, eventRuslt.plateNumber));
				if(smallPic != null && smallPic.length() > 0) {
					delSmallPicPath = entry.latestSmallImagePath;
					entry.latestSmallImagePath = smallPic;
					updateP.addUpdate("alarm_small_pic_path", smallPic);
				}
			}
			if(eventRuslt.time != null && eventRuslt.time.length() > 0) {
				try {
					final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					updateP.addUpdate("alarm_latest_device_time", df.parse(eventRuslt.time));
				}
				catch(Exception ex) {
				}
			}
			
			//更新级别
			if(entry.level < 2 && levelHighTimes > 0 && entry.revTimes >= levelHighTimes) {
				updateP.addUpdate("alarm_level", 2);
				entry.level = 2;
			}
			// Checked after the high rule, so an entry already at level 2 is not lowered. Example
			// with medium 3 and high 5: the third repeat gives level 1 and the fifth gives level
			// 2.
			if(entry.level < 1 && levelMediumTimes > 0 && entry.revTimes >= levelMediumTimes) {
				updateP.addUpdate("alarm_level", 1);
				entry.level = 1;
			}
			// Old files are deleted only after the row points at the new paths.
			commonDaoService.update(updateP);
			RecordSaveService saveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			if(delBigPicPath != null && delBigPicPath.length() > 0) {
				String absPath = saveService.getLocalPicPath(delBigPicPath);
				if(absPath != null && absPath.length() > 0) {
					File file = new File(absPath);
					if(file.exists() && file.isFile()) {
						file.delete();
					}
				}
			}
			if(delSmallPicPath != null && delSmallPicPath.length() > 0) {
				String absPath = saveService.getLocalPicPath(delSmallPicPath);
				if(absPath != null && absPath.length() > 0) {
					File file = new File(absPath);
					if(file.exists() && file.isFile()) {
						file.delete();
					}
				}
			}
		}
	}
	/**
	 * Closes an entry once and ignores entries already ended or flagged. It sets end and a 15 s
	 * close deadline, updates the row if there is one, shows a closing tip if an opening tip was
	 * shown, and frees the image bytes. If the cloud alarm already has a cloudId, the finish
	 * notice goes to the pool now. If the alarm notice is still in flight, the end images are kept
	 * for that task.
	 */
	private void finishEvent(EventResult eventResult, final EventResultEntry entry, List<EventResultEntry> list, int alarm_status) {
		if(entry.end != null || entry.flagClosedMills != null) {
			return;
		}
		boolean notifyCloudFinish = false;
		boolean delayRemoveFinishImage = false;
		// Takes the image references before the entry's copies are cleared at the end, so the
		// saves below and the cloud task still have them.
		final byte[] bigImageData = eventResult.bigImgData;
		final byte[] smallImageData = eventResult.smallImgData;
		// Pairs with the locked block in notifyEvent's cloud task. Whichever side sees both
		// cloudId and end first sets notifyCloudFinish, so at most one finish notice is sent.
		synchronized(entry) {
			entry.end = eventResult;
			if(!entry.notifyCloudFinish && entry.cloudId != null) {
				entry.notifyCloudFinish = true;
				notifyCloudFinish = true;
			}
			else if(entry.notifyCloudAlarm) {
				delayRemoveFinishImage = true;
			}
		}
		// Once this deadline passes, the next findSameGroupIdEntry purges the entry.
		entry.flagClosedMills = ServiceUtil.getServiceContext().currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
		if(entry.dbLogId != null) {
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CommonParam updateP;
			//更新报警记录
			updateP = new CommonParam(commonDaoService.getTableName(CarparkAlarmEvent.class));
			updateP.addEQ("id", entry.dbLogId);
			Calendar cl = Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			Date now = cl.getTime();
			cl.setTimeInMillis(eventResult.revSysTimeMills);
			cl.set(Calendar.MILLISECOND, 0);
			updateP.addUpdate("alarm_status", alarm_status);
			updateP.addUpdate("alarm_release_time", cl.getTime());
			updateP.addUpdate("last_updated_time", now);
			// savePic gives null when there are no image bytes, and only a non-empty path is
			// written to alarm_release_pic_path.
			String bigPicPath = this.getDbSavePicPath(this.savePic(eventResult.bigImgType, bigImageData, false, eventResult.plateNumber));
			if(bigPicPath != null && bigPicPath.length() > 0) {
				updateP.addUpdate("alarm_release_pic_path", bigPicPath);
			}
			if(eventResult.plateNumber != null && eventResult.plateNumber.length() > 0 && 
				!eventResult.plateNumber.equals(entry.lastestPlateNumber)) {
				updateP.addUpdate("plate_number", eventResult.plateNumber);
				entry.lastestPlateNumber = eventResult.plateNumber;
			}
			String delSmallPicPath = null;
			if(eventResult.smallImgData != null && eventResult.plateNumber != null && eventResult.plateNumber.length() > 0) {
				String smallPic = this.getDbSavePicPath(this.savePic(eventResult.smallImageType, smallImageData, true, eventResult.plateNumber));
				if(smallPic != null && smallPic.length() > 0) {
					delSmallPicPath = entry.latestSmallImagePath;
					entry.latestSmallImagePath = smallPic;
					updateP.addUpdate("alarm_small_pic_path", smallPic);
				}
			}
			commonDaoService.update(updateP);
			if(delSmallPicPath != null && delSmallPicPath.length() > 0) {
				RecordSaveService saveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				String absPath = saveService.getLocalPicPath(delSmallPicPath);
				if(absPath != null && absPath.length() > 0) {
					File file = new File(absPath);
					if(file.exists() && file.isFile()) {
						file.delete();
					}
				}
			}
		}
		// tipEndMills is set only after notifyEvent showed a tip, so only alarms that were
		// announced get a closing tip.
		if(entry.tipEndMills > 0) {
			this.tipEventResult(eventResult);
		}
		if(notifyCloudFinish) {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					doNotifyCloudFinish(entry.end, entry.cloudId, bigImageData, smallImageData);
				}
			});
		}
		//释放内存
		if(entry.start != null) {
			entry.start.bigImgData = null;
			entry.start.smallImgData = null;
		}
		if(entry.latest != null) {
			entry.latest.bigImgData = null;
			entry.latest.smallImgData = null;
		}
		// While the cloud alarm task is still running, the end images stay so that task can send
		// them with the finish notice; the task clears them afterwards.
		if(entry.end != null && !delayRemoveFinishImage) {
			entry.end.bigImgData = null;
			entry.end.smallImgData = null;
		}
	}
	
	/**
	 * Builds an alarm row at level 0 with a count of 1 and the latest time equal to the start
	 * time. The start time is the reception time truncated to the second. The device time is taken
	 * from the camera's text when it parses. The channel is the first bound channel, or empty.
	 * Pictures are saved before the id is allocated.
	 */
	private CarparkAlarmEvent createCarparkAlarmEvent(EventResult eventRuslt, int alarmType, int alarmStatus) {
		CarparkAlarmEvent event = new CarparkAlarmEvent();
		event.setAlarm_ref_id(eventRuslt.result_id);
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND, 0);
		Date now = cl.getTime();
		cl.setTimeInMillis(eventRuslt.revSysTimeMills);
		cl.set(Calendar.MILLISECOND, 0);
		event.setAlarm_start_time(cl.getTime());
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(eventRuslt.time != null && eventRuslt.time.length() > 0) {
			try {
				event.setAlarm_start_device_time(df.parse(eventRuslt.time));
			}
			catch(Exception ex) {
			}
		}
		event.setAlarm_type(alarmType);
		event.setAlarm_status(alarmStatus);
		event.setAlarm_type_id(eventRuslt.group_id);
		event.setAlarm_times(1);
		event.setAlarm_latest_time(event.getAlarm_start_time());
		event.setAlarm_latest_device_time(event.getAlarm_start_device_time());
		event.setAlarm_level(0);
		event.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
		event.setDevice_no(equipment.getEquipmentNo());
		List<String> cls = equipment.getChannelNos();
		event.setChannel_no((cls != null && !cls.isEmpty()) ? cls.get(0) : "");
		event.setPlate_number(eventRuslt.plateNumber);
		
		event.setCreated_time(now);
		event.setLast_updated_time(now);
		event.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		event.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		
		if(eventRuslt.bigImgData != null) {
			event.setAlarm_start_pic_path(this.getDbSavePicPath(this.savePic(
					eventRuslt.bigImgType, eventRuslt.bigImgData, false, eventRuslt.plateNumber)));
			event.setAlarm_latest_pic_path(event.getAlarm_start_pic_path());
		}
		if(eventRuslt.plateNumber != null && eventRuslt.plateNumber.length() > 0 && eventRuslt.smallImgData != null) {
			event.setAlarm_small_pic_path(this.getDbSavePicPath(this.savePic(eventRuslt.smallImageType, eventRuslt.smallImgData, true, eventRuslt.plateNumber)));
		}
		
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The id comes from a local record sequence.
		long id = appService.createLocalRecordSeq("ck_carpark_alarm_event_seq");
		event.setId(id);
		return event;
	}
	
	private String getDbSavePicPath(String localSavePth) {
		RecordSaveService saveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		return saveService.getDbPicPath(localSavePth);
	}
	
	/**
	 * Writes one image into today's folder for this equipment and returns its absolute path. It
	 * returns null when there is no data or on any failure. The name is plate_ or plateSmall_
	 * followed by the plate's GB2312 bytes in hex (the platform charset if that fails), or
	 * snapshot_; then the time and a random number. Recompressed bytes are saved as .jpg; without
	 * them, the original bytes are kept as .jpg for type 0 and .png otherwise.
	 */
	private String savePic(int imgType, byte[] imgData, boolean small, String plate) {
		if(imgData == null || imgData.length == 0) {
			return null;
		}
		try {
			long xatime = System.currentTimeMillis();
			Random r = new Random();
			int ranx = Math.abs(r.nextInt());
			String namex;
			if(plate != null && plate.length() > 0) {
				byte[] b1;
				try {
					b1 = plate.getBytes("GB2312");
				}
				catch(Exception ex) {
					b1 = plate.getBytes();
				}
				String plateHex = BytesTool.byteArrayToHexString(b1);
				if(small) {
					namex = "plateSmall_" + plateHex;
				}
				else {
					namex = "plate_" + plateHex;
				}
			}
			else {
				namex = "snapshot_";
			}
			
			int width, height;
			if(small) {
				width = 105;
				height = 35;
			}
			else {
				width = 1024;
				height = 576;
			}
			StringBuilder fileNameBtr = new StringBuilder(128).
					append(namex).append('_').append(xatime).append('_').append(ranx);
			
			byte[] saveImageData;
			try {
				byte[] d = ServiceUtil.compressPic(new ByteArrayInputStream(imgData), width, height, 0.75f);
				if(d != null && d.length > 0) {
					saveImageData = d;
					fileNameBtr.append(".jpg");
				}
				else {
					if(imgType == 0) {
						fileNameBtr.append(".jpg");
					}
					else {
						fileNameBtr.append(".png");
					}
					saveImageData = imgData;
				}
			}
			catch(Exception ex) {
				if(imgType == 0) {
					fileNameBtr.append(".jpg");
				}
				else {
					fileNameBtr.append(".png");
				}
				saveImageData = imgData;
			}
			
			// The stream is closed in finally, so a failed write still releases the file.
			File saveF = new File(this.getPicSaveDir(), fileNameBtr.toString());
			FileOutputStream out = new FileOutputStream(saveF);
			try {
				out.write(saveImageData);
			}
			finally {
				out.close();
			}
			return saveF.getAbsolutePath();
		}
		catch(Exception ex) {
			ServiceLog.getLog().warn("处理图片异常: ", ex);
			return null;
		}
	}
	
	/**
	 * The folder is the local picture directory, then today's date as yyyyMMdd, then the equipment
	 * number. It is created when missing; if creation fails, the error shows up later as a write
	 * failure in savePic.
	 */
	public File getPicSaveDir() {
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		File dateDir = new File(PathFinder.findLocalPicDir(), df.format(new Date()));
		File eqFile = new File(dateDir, equipment.getEquipmentNo());
		if(!eqFile.exists()) {
			eqFile.mkdirs();
		}
		
		return eqFile;
	}
	
	/**
	 * From levelMediumTimes on, a tip is shown for the latest result unless the previous tip's
	 * hold time has not run out. Example with medium 2: the first result shows nothing, the second
	 * shows a tip held for 60 s, and a third within that time shows nothing. From levelHighTimes
	 * on, one cloud alarm task is started per entry, guarded by a double check under the entry
	 * lock.
	 */
	private void notifyEvent(EventResultEntry entry, int levelMediumTimes, int levelHighTimes) {
		if((levelMediumTimes > 0) && (entry.revTimes >= levelMediumTimes)) {
			long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
			if(currentMills >= entry.tipEndMills) {
				int tiemeout = this.tipEventResult(entry.latest);
				if(tiemeout > 0) {
					entry.tipEndMills = currentMills + tiemeout;
				}
			}
		}
		if((levelHighTimes > 0) && (entry.revTimes >= levelHighTimes)) {
			//通知云端
			if(entry.cloudId == null && !entry.notifyCloudAlarm) {
				boolean aCloud = false;
				synchronized(entry) {
					if(entry.cloudId == null && !entry.notifyCloudAlarm) {
						entry.notifyCloudAlarm = true;
						aCloud = true;
					}
				}
				if(aCloud) {
					try {
						// The result and its image arrays are captured before the task is queued,
						// because finishEvent and addNewEventResult can null the fields on the
						// entry's results.
						final EventResult eventResult = entry.latest;
						final byte[] bigImageData = eventResult.bigImgData;
						final byte[] smallImageData = eventResult.smallImgData;
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							public void run() {
								Long cloudId = null;
								try {
									cloudId = doAdviceCloudResult(eventResult, bigImageData, smallImageData);
								}
								catch(Throwable ex) {
									ServiceLog.getLog().warn("通知云端异常", ex);
									return;
								}
								finally {
									// Runs even after a failure. On success it stores cloudId,
									// clears the in-flight flag, and sends the finish notice if
									// the alarm ended in the meantime. On failure it only frees
									// the end images that were kept for this task.
									boolean notifyFinish = false;
									byte[] bigImageData0 = null;
									byte[] smallImageData0 = null;
									synchronized(entry) {
										if(cloudId != null) {
											entry.cloudId = cloudId;
											entry.notifyCloudAlarm = false;
											if(entry.end != null && !entry.notifyCloudFinish) {
												entry.notifyCloudFinish = true;
												notifyFinish = true;
												bigImageData0 = entry.end.bigImgData;
												smallImageData0 = entry.end.smallImgData;
												entry.end.bigImgData = null;
												entry.end.smallImgData = null;
											}
										}
										else if(entry.end != null) {
											entry.end.bigImgData = null;
											entry.end.smallImgData = null;
										}
									}
									if(notifyFinish) {
										doNotifyCloudFinish(entry.end, cloudId, bigImageData0, smallImageData0);
									}
								}
							}
						});
					}
					catch(Throwable ex) {
						// If the task cannot be queued, the in-flight flag is cleared so a later
						// repeat can try again.
						synchronized(entry) {
							entry.notifyCloudAlarm = false;
						}
					}
				}
			}
		}
	}
	private Long doAdviceCloudResult(EventResult eventResult, byte[] bigImageData, byte[] smallImageData) {
		return null;
	}
	private void doNotifyCloudFinish(EventResult eventResult,  Long cloudId, byte[] bigImageData, byte[] smallImageData) {
	}
	
	/**
	 * Logs the result and raises an InformationEvent with the time, channel name and group id. It
	 * returns how long the tip holds: 60000 ms for the opening types 80, 112, 144, 81, 84 and 129,
	 * 15000 ms for the closing types 73, 113, 145 and 82, and 0 for any other type, which shows
	 * nothing.
	 */
	private int tipEventResult(EventResult eventResult) {
		String msg;
		if(eventResult == null) {
			return 0;
		}
		int eventType = eventResult.event_type;
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStr = df.format(new Date(eventResult.revSysTimeMills));
		PassChannel passChannel = null;
		List<String> channelNos = equipment.getChannelNos();
		if(channelNos != null && !channelNos.isEmpty()) {
			// The channel name comes from the first bound channel. An unknown channel gives an
			// empty name.
			passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNos.get(0));
		}
		String passChannelName = (passChannel == null) ? "" : passChannel.getChannel().getChannel_name();
		if(eventType == 80) {
			msg = "["+timeStr+"] "+passChannelName+": 出现人员长时间滞留预警, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 20000));
			return 60000;
		}
		else if(eventType == 73) {
			msg = "["+timeStr+"] "+passChannelName+": 人员滞留预警解除, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().info(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 15000));
			return 15000;
		}
		else if(eventType == 112) {
			msg = "["+timeStr+"] "+passChannelName+": 出现非机动车长时间滞留预警, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 20000));
			return 60000;
		}
		else if(eventType == 113) {
			msg = "["+timeStr+"] "+passChannelName+": 非机动车滞留预警解除, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().info(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 15000));
			return 15000;
		}
		else if(eventType == 144) {
			msg = "["+timeStr+"] "+passChannelName+": 出现拥堵预警, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 20000));
			return 60000;
		}
		else if(eventType == 145) {
			msg = "["+timeStr+"] "+passChannelName+": 拥堵预警解除, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().info(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 15000));
			return 15000;
		}
		else if(eventType == 81) {
			msg = "["+timeStr+"] "+passChannelName+": 车辆"+((eventResult.plateNumber == null) ? "" : eventResult.plateNumber)+"长时间滞留, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 20000));
			return 60000;
		}
		else if(eventType == 82) {
			msg = "["+timeStr+"] "+passChannelName+": 车辆"+((eventResult.plateNumber == null) ? "" : eventResult.plateNumber)+"滞留解除, 预警ID: " + eventResult.group_id;
			ServiceLog.getLog().info(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 2, 15000));
			return 15000;
		}
		else if(eventType == 84) {
			msg = "["+timeStr+"] "+passChannelName+": 车辆"+((eventResult.plateNumber == null) ? "" : eventResult.plateNumber)+"倒车折返";
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 20000));
			return 60000;
		}
		else if(eventType == 129) {
			msg = "["+timeStr+"] "+passChannelName+": 道闸杆长时间未归位";
			ServiceLog.getLog().warn(msg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 20000));
			return 60000;
		}
		return 0;
	}
	/**
	 * A missing or negative count gives 0, which turns off that level in notifyEvent and
	 * updateNewEventResult.
	 */
	private int getNotifyTimes(String key) {
		Integer x = this.equipment.getEquipmentConfig().getConfigIntValue(key);
		if(x == null || x < 0) {
			return 0;
		}
		return x;
	}
	/**
	 * Dispatches on event type. The opening types 80, 112, 144, 81 and 129 find the open entry for
	 * their group_id in their own list, or add one, and may tip or escalate. The closing types 73,
	 * 113, 145, 82 and 130 look in their opening type's list and finish a match. Types 81 through
	 * 84 also feed pass events and the pole drop when ground detection is on. Types 129, 130 and
	 * 131 set the barrier state.
	 */
	private void hanleEventResult0(EventResult eventResult) throws Exception {
		int eventType = eventResult.event_type;
		int alarmType, alarmStatus;
		final boolean createLog = false;
		int levelMediumTimes, levelHighTimes;
		List<EventResultEntry> list;
		EventResultEntry entry;
		if(eventType == 80) {
			alarmType = 2;
			alarmStatus = 0;
			
			// Counts are read for each event, so configuration changes apply at once.
			levelMediumTimes = this.getNotifyTimes("personStayAlarmMediumAfterTimes");
			levelHighTimes = this.getNotifyTimes("personStayAlarmHighAfterTimes");
			list = this.getEventResultEntryList(80);
			// A repeat with the same group_id updates the open entry. A new group keeps at most
			// two open entries in this list.
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry == null) {
				entry = addNewEventResult(eventResult, list, createLog, alarmType, alarmStatus, 2);
			}
			else {
				updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			notifyEvent(entry, levelMediumTimes, levelHighTimes);
		}
		else if(eventType == 73) {
			list = this.getEventResultEntryList(80);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry != null) {
				finishEvent(eventResult, entry, list, 100);
			}
		}
		else if(eventType == 112) {
			alarmType = 3;
			alarmStatus = 0;
			
			levelMediumTimes = this.getNotifyTimes("nonMotorStayAlarmMediumAfterTimes");
			levelHighTimes = this.getNotifyTimes("nonMotorStayAlarmHighAfterTimes");
			list = this.getEventResultEntryList(112);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry == null) {
				entry = addNewEventResult(eventResult, list, createLog, alarmType, alarmStatus, 2);
			}
			else {
				updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			notifyEvent(entry, levelMediumTimes, levelHighTimes);
		}
		else if(eventType == 113) {
			list = this.getEventResultEntryList(112);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry != null) {
				finishEvent(eventResult, entry, list, 100);
			}
		}
		else if(eventType == 144) {
			alarmType = 4;
			alarmStatus = 0;
			
			levelMediumTimes = this.getNotifyTimes("vehicleJamAlarmMediumAfterTimes");
			levelHighTimes = this.getNotifyTimes("vehicleJamAlarmHighAfterTimes");
			list = this.getEventResultEntryList(144);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry == null) {
				entry = addNewEventResult(eventResult, list, createLog, alarmType, alarmStatus, 2);
			}
			else {
				updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			notifyEvent(entry, levelMediumTimes, levelHighTimes);
		}
		else if(eventType == 145) {
			list = this.getEventResultEntryList(144);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry != null) {
				finishEvent(eventResult, entry, list, 100);
			}
		}
		else if(eventType == 81) {
			alarmType = 5;
			alarmStatus = 0;
			
			levelMediumTimes = this.getNotifyTimes("vehicleStayAlarmMediumAfterTimes");
			levelHighTimes = this.getNotifyTimes("vehicleStayAlarmHighAfterTimes");
			list = this.getEventResultEntryList(81);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry == null) {
				entry = addNewEventResult(eventResult, list, createLog, alarmType, alarmStatus, 2);
			}
			else {
				updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			// A car is present, so the pass event is sent and any pending pole drop is cancelled.
			if(this.isEnableGroundStatusDetect()) {
				VehiclePassEvent passEvent = this.createVehiclePassEvent(eventResult);
				if(passEvent != null) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().
							syncThrowEvent(passEvent);
				}
				this.cancelAutoDownPoleWhenNoCar();
			}
			notifyEvent(entry, levelMediumTimes, levelHighTimes);
		}
		else if(eventType == 82) {
			// The pass event is sent before the entry is closed, and the pole-drop check is
			// scheduled 6 s later.
			boolean enableGroundStatusDetect = this.isEnableGroundStatusDetect();
			if(enableGroundStatusDetect) {
				VehiclePassEvent passEvent = this.createVehiclePassEvent(eventResult);
				if(passEvent != null) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().
						syncThrowEvent(passEvent);
				}
			}
			list = this.getEventResultEntryList(81);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry != null) {
				finishEvent(eventResult, entry, list, 100);
			}
			//通行记录离场
			if(enableGroundStatusDetect) {
				this.startCheckAutoDownPoleWhenNoCar(1000 * 6);
			}
		}
		else if(eventType == 83) {
			//车辆通过事件， 处理自动落杆。
			if(this.isEnableGroundStatusDetect()) {
				VehiclePassEvent passEvent = this.createVehiclePassEvent(eventResult);
				if(passEvent != null) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().
							syncThrowEvent(passEvent);
				}
				// Type 83 has no entry list. It only sends the pass event and schedules the
				// pole-drop check.
				this.startCheckAutoDownPoleWhenNoCar(1000 * 6);
			}
		}
		else if(eventType == 84) {
			boolean enableGroundStatusDetect = this.isEnableGroundStatusDetect();
			
			if(enableGroundStatusDetect) {
				// Defaults to YES_STR when not configured. Only YES sends a pass event; if no pass
				// event can be built, a plain tip is shown instead.
				String vehicleTurnBackHandleType = this.equipment.getEquipmentConfig().getConfigValue("" +
						"vehicleTurnBackHandleType");
				if(vehicleTurnBackHandleType == null || vehicleTurnBackHandleType.length() == 0) {
					vehicleTurnBackHandleType = Constants.YES_STR;
				}
				if(Constants.YES_STR.equals(vehicleTurnBackHandleType)) {
					VehiclePassEvent passEvent = this.createVehiclePassEvent(eventResult);
					if(passEvent != null) {
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().
								syncThrowEvent(passEvent);
					}
					else {
						this.tipEventResult(eventResult);
					}
				}
				else {
					this.tipEventResult(eventResult);
				}
			}
			else {
				this.tipEventResult(eventResult);
			}
			if(enableGroundStatusDetect) {
				this.startCheckAutoDownPoleWhenNoCar(1000 * 6);
			}
		}
		else if(eventType == 129) {
			this.setRoadBarrierState(EquipmentState.BARRIER_RAISED_IN_PLACE);
			alarmType = 6;
			alarmStatus = 0;
			levelMediumTimes = this.getNotifyTimes("gatePoleAlarmMediumAfterTimes");
			levelHighTimes = this.getNotifyTimes("gatePoleAlarmHighAfterTimes");
			// Every barrier alarm uses group_id 0, so one open entry gathers repeated 129 events
			// until a 130 closes it, and the reserve of 1 keeps only that entry open.
			eventResult.group_id = 0;
			list = this.getEventResultEntryList(129);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry == null) {
				entry = addNewEventResult(eventResult, list, createLog, alarmType, alarmStatus, 1);
			}
			else {
				updateNewEventResult(eventResult, entry, levelMediumTimes, levelHighTimes);
			}
			notifyEvent(entry, levelMediumTimes, levelHighTimes);
		}
		else if(eventType == 131) {
			this.setRoadBarrierState(EquipmentState.BARRIER_RAISED_IN_PLACE);
		}
		else if(eventType == 130) {
			// Closes the open group-0 barrier alarm, if there is one.
			this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
			eventResult.group_id = 0;
			list = this.getEventResultEntryList(129);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry != null) {
				finishEvent(eventResult, entry, list, 100);
			}
		}
		else if(eventType == 129) {
			this.setRoadBarrierState(EquipmentState.BARRIER_DROPPED_IN_PLACE);
			eventResult.group_id = 0;
			list = this.getEventResultEntryList(129);
			entry = findSameGroupIdEntry(eventResult.group_id, list);
			if(entry != null) {
				finishEvent(eventResult, entry, list, 100);
			}
		}
		else {
			ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp() + 
					"] 给了一个暂不支持的事件类型:  " + eventType);
		}
	}
	
	/**
	 * Replaces any pending check. With a positive delay, a check is scheduled only when a
	 * pole-down timeout is configured and no car is present now; the configured timeout only
	 * enables the check, and the wait is the delay argument. The callback queues onto
	 * singleThreadRunQueue so it runs between event tasks. A zero or negative delay checks at
	 * once. All call sites pass 6000 ms.
	 */
	private void startCheckAutoDownPoleWhenNoCar(long delay) {
		this.cancelAutoDownPoleWhenNoCar();
		if(delay > 0) {
			long mills = this.getAutoDownloadMills();
			if(mills > 0 && !haveCar()) {
				ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(this.checkAutoDownloadTaskKey,
						this.checkAutoDownloadTaskKey, new TimeoutObjectPool.TimeoutCallback() {
					@Override
					public void onTimeout(Object key, Object value) throws Exception {
						//防止另一个线程插进来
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
		else {
			this.checkAndDownloadPole();
		}
	}
	/**
	 * Sends the pole-down command only when all of these hold: ground detection is on, a timeout
	 * is configured, no car is present, the paired gate reports raised or raising, the channel
	 * exists with no LAN host state, and the gate is not set to always open.
	 */
	private void checkAndDownloadPole() {
		if(this.isEnableGroundStatusDetect()) {
			long mills = this.getAutoDownloadMills();
			if(mills > 0 && !this.haveCar()) {
				ICECameraRoadGateAction roadAction = this.getRoadBarrierStateAction();
				// Only a barrier with state detection is lowered, and only when it reports raised
				// or raising.
				if(roadAction != null && roadAction.isSupportBarrierStateDetected() && (roadAction.getEquipmentState() == EquipmentState.BARRIER_RAISED_IN_PLACE ||
						roadAction.getEquipmentState() == EquipmentState.BARRIER_RAISING)) {
					PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(this.getChannelNo());
					if(passChannel != null && passChannel.getLanConnectManageHostState() == null && !roadAction.isAlwaysOpen()) {
						roadAction.doDownPoleAction();
						ServiceLog.getLog().info("检测到车辆离开识别区后，没有任何车辆，道闸杆当前是开到位, 道闸未设置常开, 这将发送落杆指令");
					}
				}
			}
		}
	}
	private void cancelAutoDownPoleWhenNoCar() {
		ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this.checkAutoDownloadTaskKey);
	}
	/**
	 * Key used to add the pending pole-drop check to the timeout pool and to remove it.
	 */
	private final String checkAutoDownloadTaskKey = ZSRGCameraAction.class.getSimpleName() + "--checkAutoDownloadTask";
	/**
	 * Reads CHANNEL_POLE_DOWN_TIMEOUT, in seconds, for the first channel. Empty, non-numeric or
	 * non-positive text gives 0. Example: "8" gives 8000.
	 */
	private long getAutoDownloadMills() {
		String timeoutValue = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(this.getChannelNo(), "CHANNEL_POLE_DOWN_TIMEOUT");
		if(timeoutValue == null || timeoutValue.length() == 0) {
			return 0;
		}
		else {
			int seconds;
			try {
				seconds = Integer.parseInt(timeoutValue);
				if(seconds <= 0) {
					return 0;
				}
			}
			catch(Exception ex) {
				return 0;
			}
			return seconds * 1000l;
		}
	}
	private String getChannelNo() {
		List<String> list = equipment.getChannelNos();
		return ((list != null && !list.isEmpty()) ? list.get(0) : null);
	}
	
	/**
	 * Records the state and its time under the lock. With gate detection on, it then pushes the
	 * state to the paired gate action, unless that gate's real barrier action detects its own
	 * state.
	 */
	private void setRoadBarrierState(EquipmentState state) {
		synchronized (roadBarrierStateLock) {
			this.roadBarrierState = state;
			this.roadBarrierStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
		}
		if(this.isEnableGateStatusDetect()) {
			ICECameraRoadGateAction action = this.getRoadBarrierStateAction();
			if(action != null) {
				boolean hasIoConn = false;
				RoadBarrierAction rAction = action.getRealRoadBarrierAction();
				// A separate real barrier action with its own state detection reports the barrier
				// through its IO, so the camera's view is not pushed.
				if(rAction != null && rAction != action && rAction instanceof RoadBarrierStateSupport && ((RoadBarrierStateSupport)rAction).isSupportBarrierStateDetected()) {
					//这种情况将是靠IO检测道闸状态的
					hasIoConn = true;
				}
				if(!hasIoConn) {
					List<String> channelNos = this.equipment.getChannelNos();
					action.setPoleSate(state, null, (channelNos != null && !channelNos.isEmpty()) ? channelNos.get(0) : null);
				}
			}
		}
	}
	/**
	 * Looks at equipment of type 9 that shares this camera's first channel and has an
	 * ICECameraRoadGateAction. It picks the one with the smallest name, so repeated calls choose
	 * the same gate. It returns null when there is none.
	 */
	public ICECameraRoadGateAction getRoadBarrierStateAction() {
		ICECameraRoadGateAction gateAction = null;
		//先找相同通道
		List<String> list = this.equipment.getChannelNos();
		if(list != null && !list.isEmpty()) {
			String channelNo = list.get(0); 
			Collection<Equipment> cl = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(9);
			if(cl != null) {
				List<String> list0;
				for(Equipment eq : cl) {
					list0 = eq.getChannelNos();
					if(list0 != null && list0.contains(channelNo)) {
						if(eq.getEquipmentAction() instanceof ICECameraRoadGateAction) {
							if(gateAction == null) {
								gateAction = (ICECameraRoadGateAction)eq.getEquipmentAction();
							}
							else {
								//选一个合适的
								if(eq.getName().compareTo(gateAction.getEquipment().getName()) < 0) {
									// When names are equal, the first one found stays.
									gateAction = (ICECameraRoadGateAction)eq.getEquipmentAction();
								}
							}
						}
					}
				}
			}
		}
		return gateAction;
	}
	
	/**
	 * Returns null for a plate that failed to decode, for equipment with no channel, and for types
	 * other than 81, 82, 83 and 84, which map to pass types 0, 3, 1 and 2. An empty plate is
	 * reported as an unplated vehicle; a plate of 10 or more characters gives null. The device
	 * time comes from the camera's text, or else from the reception time.
	 */
	private VehiclePassEvent createVehiclePassEvent(EventResult eventResult) {
		//只有未推送error的车牌号才处理
		if(eventResult.plateError) {
			return null;
		}
		List<String> channelNos = this.equipment.getChannelNos();
		if(channelNos == null || channelNos.isEmpty()) {
			return null;
		}
		int passEventType;
		int eventType = eventResult.event_type;
		if(eventType == 81) {
			passEventType = 0;
		}
		else if(eventType == 82) {
			passEventType = 3;
		}
		else if(eventType == 83) {
			passEventType = 1;
		}
		else if(eventType == 84) {
			passEventType = 2;
		}
		else {
			return null;
		}
		VehiclePassEvent passEvent = new VehiclePassEvent(this.equipment, channelNos.get(0));
		passEvent.setEventPassId(eventResult.group_id);
		passEvent.setEventType(passEventType);
		passEvent.setRevNonTimeMills(eventResult.revNonTimeMills);
		passEvent.setRevSysTimeMills(eventResult.revSysTimeMills);
		Date deviceTime = null;
		if(eventResult.time != null && eventResult.time.length() > 0) {
			try {
				final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				deviceTime = df.parse(eventResult.time);
			}
			catch(Exception ex) {
			}
		}
		if(deviceTime != null) {
			passEvent.setRevDeviceMills(deviceTime.getTime());
		}
		else {
			passEvent.setRevDeviceMills(eventResult.revSysTimeMills);
		}
		if(eventResult.plateNumber == null || eventResult.plateNumber.length() == 0) {
			if(eventType == 81) {
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + ") 车辆滞留事件返回空车牌号, 这将当成无牌车处理");
			}
			else if(eventType == 82) {
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + ") 车辆滞留事件返回空车牌号, 这将当成无牌车处理");
			}
			else if(eventType == 83) {
				passEventType = 1;
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + ") 车辆通过事件返回空车牌号, 这将当成无牌车处理");
			}
			else if(eventType == 84) {
				passEventType = 2;
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + ") 车辆折返事件返回空车牌号, 这将当成无牌车处理");
			}
			passEvent.setPlateNumber("无牌车");
		}
		else if(eventResult.plateNumber.length() >= 10) {
			// Example: a 10-character plate string is logged and no pass event is produced.
			if(eventType == 81) {
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + 
						") 车辆滞留事件返回错误的车牌号: " + eventResult.plateNumber + 
						", 这将不处理此车牌事件");
			}
			else if(eventType == 82) {
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + 
						") 车辆滞留事件返回错误的车牌号: " + eventResult.plateNumber + 
						", 这将不处理此车牌事件");
			}
			else if(eventType == 83) {
				passEventType = 1;
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + 
						") 车辆通过事件返回错误的车牌号: " + eventResult.plateNumber + 
						", 这将不处理此车牌事件");
			}
			else if(eventType == 84) {
				passEventType = 2;
				ServiceLog.getLog().warn(equipment.getName() + " (" + equipment.getIp() + 
						") 车辆折返事件返回错误的车牌号: " + eventResult.plateNumber + 
						", 这将不处理此车牌事件");
			}
			return null;
		}
		else {
			passEvent.setPlateNumber(eventResult.plateNumber);
		}

		passEvent.setPlateColor(eventResult.plateColor);
		if(eventResult.confidence != null) {
			passEvent.setPlateConfidence(eventResult.confidence.floatValue());
		}

		//设置车牌车辆类型
		if(eventResult.plateType != null && eventResult.plateType.length() > 0) {
			// The plate type code is fixed at 0, and the decoded type text is passed as the
			// description.
			passEvent.setPlateType(0);
			passEvent.setPlateTypeDes(eventResult.plateType);
		}
		
		//设置车牌信息
		passEvent.setPicFormatType(eventResult.bigImgType);
		passEvent.setPicData(eventResult.bigImgData);
		passEvent.setPlateSmallPicFormatType(eventResult.smallImageType);
		passEvent.setPlateSmallPicData(eventResult.smallImgData);
		
		return passEvent;
	}
	
	/**
	 * Barrier state and the time of its last change. doJobRun's ageing rules read them;
	 * setRoadBarrierState, the connect listener and sessionClosed write them.
	 */
	private volatile long roadBarrierStateMills;
	private final Object roadBarrierStateLock = new Object();
	private volatile EquipmentState roadBarrierState = EquipmentState.DISCONNECTED;
	/**
	 * For a channel bound to this camera, reports a ground connection whenever gate status
	 * detection is enabled.
	 */
	@Override
	public boolean isConnGround(String channelNo) {
		if(channelNo == null || channelNo.length() == 0) {
			return false;
		}
		List<String> channelNos = this.equipment.getChannelNos();
		if(channelNos == null || !channelNos.contains(channelNo)) {
			return false;
		}
		return this.isEnableGateStatusDetect();
	}
	/**
	 * For a bound channel, ground pressure means haveCar().
	 */
	@Override
	public boolean isGroundPressure(String channelNo) {
		if(channelNo == null || channelNo.length() == 0) {
			return false;
		}
		List<String> channelNos = this.equipment.getChannelNos();
		if(channelNos == null || !channelNos.contains(channelNo)) {
			return false;
		}
		return this.haveCar();
	}
	
	@Override
	public boolean isPassDetectedSupported() {
		return this.isEnableGroundStatusDetect();
	}
	
	/**
	 * Looks only at the newest entry for type 81. A car is present when that entry has not ended
	 * or been flagged and its latest repeat arrived less than 12000 ms ago. Example: a repeat 5 s
	 * ago gives true; one 13 s ago gives false even without an 82.
	 */
	private boolean haveCar() {
		List<EventResultEntry> list;
		EventResultEntry entry;
		list = this.getEventResultEntryList(81);
		synchronized(list) {
			if(!list.isEmpty()) {
				// peekLast reads the tail directly instead of walking the list by index.
				if(list instanceof LinkedList) {
					entry = ((LinkedList<EventResultEntry>)list).peekLast();
				}
				else {
					entry = list.get(list.size() - 1);
				}
				if(entry.end == null && entry.flagClosedMills == null && entry.latest != null && 
						ServiceUtil.getServiceContext().currentTimeMillis() - 
						entry.latest.revNonTimeMills < 12000) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Both flags compare the configured text with YES_STR, so a missing key counts as off.
	 */
	public boolean isEnableGroundStatusDetect() {
		return Constants.YES_STR.equals(this.equipment.getEquipmentConfig().getConfigValue("groundStatusDetect"));
	}
	public boolean isEnableGateStatusDetect() {
		return Constants.YES_STR.equals(this.equipment.getEquipmentConfig().getConfigValue("gateStatusDetect"));
	}
	
	/**
	 * One decoded result together with the images its event shares. Image arrays are nulled once
	 * they are no longer needed, to free memory while the entry lives on.
	 */
	static class EventResult {
		int rule_id;
		int event_type;
		long group_id;
		long result_id;
		String time;
		int bigImgType;//0-jpg,1-png
		byte[] bigImgData;
		int smallImageType;//0-jpg图,1-png图(车牌小图)
		byte[] smallImgData;
		String plateColor;
		String plateNumber;
		boolean plateError;
		Integer confidence;//可信度
		Integer plateWidth;
		String plateType;
		long revSysTimeMills;
		long revNonTimeMills;
		
		/**
		 * Shallow copy: the image arrays are shared by reference, not duplicated.
		 */
		public EventResult copy() {
			EventResult r = new EventResult();
			r.rule_id = rule_id;
			r.event_type = event_type;
			r.group_id = group_id;
			r.result_id = result_id;
			r.time = time;
			r.bigImgType = bigImgType;
			r.bigImgData = bigImgData;
			r.smallImageType = smallImageType;
			r.smallImgData = smallImgData;
			r.plateColor = plateColor;
			r.plateNumber = plateNumber;
			r.plateError = plateError;
			r.confidence = confidence;
			r.plateWidth = plateWidth;
			r.plateType = plateType;
			r.revSysTimeMills = revSysTimeMills;
			r.revNonTimeMills = revNonTimeMills;
			return r;
		}
		private EventResult() {}
		/**
		 * Plate colour, number and type arrive Base64-encoded and are decoded as UTF-8. A number
		 * that fails to decode sets plateError, which later stops a pass event; failures for
		 * colour or type are only logged.
		 */
		public EventResult(int ruleId, Result r, ZSCameraImageEntry bigImage, ZSCameraImageEntry smallImage) {
			this.rule_id = ruleId;
			// Records two clocks at reception: wall time for the stored records, and the service
			// context's time for comparisons with its currentTimeMillis elsewhere in the class.
			this.revSysTimeMills = System.currentTimeMillis();
			this.revNonTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
			this.event_type = r.getEvent_type();
			this.group_id = r.getGroup_id();
			this.result_id = r.getResult_id();
			this.time = r.getTime();
			if(bigImage != null) {
				bigImgType = bigImage.image_type;
				bigImgData = bigImage.data;
			}
			if(smallImage != null) {
				smallImageType = smallImage.image_type;
				smallImgData = smallImage.data;
			}
			if(r.getPlate_result() != null) {
				if(r.getPlate_result().getColor_type() != null && r.getPlate_result().getColor_type().length() > 0) {
					try {
						plateColor = new String(Base64.getDecoder().decode(r.getPlate_result().getColor_type()), "UTF-8");
					}
					catch(Exception ex) {
						ServiceLog.getLog().warn("解析车牌颜色信息异常 " + r.getPlate_result().getColor_type());
					}
				}
				if(r.getPlate_result().getLicense() != null && r.getPlate_result().getLicense().length() > 0) {
					try {
						plateNumber = new String(Base64.getDecoder().decode(r.getPlate_result().getLicense()), "UTF-8");
					}
					catch(Exception ex) {
						plateError = true;
						ServiceLog.getLog().warn("解析车牌号信息异常 " + r.getPlate_result().getLicense());
					}
				}
				if(r.getPlate_result().getType() != null && r.getPlate_result().getType().length() > 0) {
					try {
						plateType = new String(Base64.getDecoder().decode(r.getPlate_result().getType()), "UTF-8");
					}
					catch(Exception ex) {
						ServiceLog.getLog().warn("解析车牌类型信息异常 " + r.getPlate_result().getType());
					}
				}
				if(r.getPlate_result().getConfidence() != null) {
					confidence = r.getPlate_result().getConfidence();
				}
				if(r.getPlate_result().getPlate_true_width() != null) {
					plateWidth = r.getPlate_result().getPlate_true_width();
				}
			}
		}
	}
	/**
	 * Tracks one alarm group: its start, latest and end results, the repeat count, an optional row
	 * id with picture paths, the level, when the tip hold ends, and the cloud state. After
	 * flagClosedMills passes, findSameGroupIdEntry purges the entry.
	 */
	private static class EventResultEntry {
		EventResult start;
		EventResult latest;
		EventResult end;
		int revTimes;
		Long dbLogId;
		volatile Long cloudId;
		Long flagClosedMills;
		String startBigImagePath;
		String lastestPlateNumber;
		String lastestBigImagePath;
		String latestSmallImagePath;
		int level;
		long tipEndMills;
		volatile boolean notifyCloudAlarm;
		volatile boolean notifyCloudFinish;
	}
	
	/**
	 * One image from a frame's binary block, with its type (0 jpg, 1 png) and a copy of its bytes.
	 */
	private static class ZSCameraImageEntry {
		int image_type;
		byte[] data;
	}
	//0x56, 0x5A,两字节
	//image_type： 类型 0-jpg, 1-png,两字节
	//image_id：聚合图ID，四字节
	//image_lens：图片大小，四字节
	//image_content：图片内容
	//uint8_t[] 0x56, 0x5A,uint16 image_type, uint32 image_id, uint32 image_lens, char* image_content
	private Map<Long, ZSCameraImageEntry> paresePic(byte[] data, int offset) {
		// Reads image records one after another from offset to the end of the array. Each record
		// has a 12-byte header (2 marker bytes, a 16-bit type with its high byte second, then
		// 32-bit id and length) followed by the bytes. Parsing stops at a bad marker, short
		// header, negative length or overrun, and keeps the records read so far. Example: a length
		// of 100 at offset 0 takes bytes 12..111, and the next header starts at 112.
		if(data == null || data.length == 0 || offset < 0 || data.length <= offset) {
			return Collections.emptyMap();
		}
		Map<Long, ZSCameraImageEntry> rMap = new HashMap<>();
		
		int headLength = 0;
		//图片头
		headLength += 2;
		//image_type
		headLength += 2;
		//image_id
		headLength += 4;
		//image_length
		headLength += 4;
		
		int image_length;
		long image_id;
		ZSCameraImageEntry e;
		int image_offset;
		while(offset < data.length) {
			if(data.length < offset + headLength) {
				ServiceLog.getLog().warn("图片头数据解析错误");
				break;
			}
			if(data[offset++] != 0x56) {
				ServiceLog.getLog().warn("图片头数据解析错误");
				break;
			}
			if(data[offset++] != 0x5A) {
				ServiceLog.getLog().warn("图片头数据解析错误");
				break;
			}
			e = new ZSCameraImageEntry();
			e.image_type = (((data[offset + 1]) & 0xFF) << 8);
			e.image_type |= (data[offset] & 0xFF);
			offset += 2;
			// The id is stored as an unsigned 32-bit value, which is why handleEnvent also tries
			// masked negative ids.
			image_id = BytesTool.bytesToIntL(data, offset) & 0xFFFFFFFFL;
			offset += 4;
			image_length = BytesTool.bytesToIntL(data, offset);
			// A negative length means the 32-bit value had its top bit set, and parsing stops
			// there.
			if(image_length < 0) {
				ServiceLog.getLog().warn("图片数据解析错误");
				break;
			}
			offset += 4;
			image_offset = offset;
			offset += image_length;
			if(offset > data.length) {
				ServiceLog.getLog().warn("图片头数据解析错误");
				break;
			}
			if(image_length > 0) {
				e.data = new byte[image_length];
				System.arraycopy(data, image_offset, e.data, 0, image_length);
				rMap.put(image_id, e);
			}
			if(offset == data.length) {
				break;
			}
		}
		
		return rMap;
	}
	
	/**
	 * OS names containing win get .dll, names containing nux get .so, and any other OS falls back
	 * to .dll.
	 */
	private static String getLibFileName() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if(OS_NAME.indexOf("win") != -1) {
			return LIBRARY_NAME + ".dll";
		}
		else if(OS_NAME.indexOf("nux") != -1) {
			return LIBRARY_NAME + ".so";
		}
		return LIBRARY_NAME + ".dll";
	}
	
	/**
	 * Gives the OS folder name (win, linux, unix or mac) plus 32 or 64; an unknown OS gives only
	 * the bit count.
	 */
	private static String getLibDirName(boolean os32) {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if(OS_NAME.indexOf("win") != -1) {
			return "win" + (os32 ? "32" : "64");
		}
		else if(OS_NAME.indexOf("nux") != -1) {
			return "linux" + (os32 ? "32" : "64");
		}
		else if(OS_NAME.indexOf("nix") != -1) {
			return "unix" + (os32 ? "32" : "64");
		}
		else if(OS_NAME.indexOf("mac") != -1) {
			return "mac" + (os32 ? "32" : "64");
		}
		return os32 ? "32" : "64";
	}
	
	/**
	 * Chosen once and cached. Without a 64-bit transport, the 32-bit one is used and the library
	 * is looked for only for logging. Otherwise it takes the 64-bit transport if a 64-bit library
	 * is found, then the 32-bit one if a 32-bit library is found; if neither is found it warns and
	 * uses 64-bit.
	 */
	public LocalProcessTransport getLocalProcessTransport() {
		if(localProcessTransport == null) {
			if(ServiceUtil.getServiceContext().getLocalProcessTransport64() == null) {
				//仅32位
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				String libFileName = getLibFileName();
				File libFile = new File(PathFinder.findHomeDir(), 
						"native/" + LIBRARY_NAME + "/" + getLibDirName(true) + "/" + libFileName);
				if(libFile.exists() && libFile.isFile()) {
					ServiceLog.getLog().info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
				}
				else {
					libFile = new File(PathFinder.findHomeDir(), 
							"bin/jre32/bin/" + libFileName);
					if(libFile.exists() && libFile.isFile()) {
						ServiceLog.getLog().info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
					}
					else {
						ServiceLog.getLog().warn(equipment.getIp() + 
								": 无法找到相机视频本地库，这可能导致相机视频无法显示!!!!");
					}
				}
			}
			else {
				//32+64位
				String libFileName = getLibFileName();
				File libFile = new File(PathFinder.findHomeDir(), 
						"native/" + LIBRARY_NAME + "/" + getLibDirName(false) + "/" + libFileName);
				if(libFile.exists() && libFile.isFile()) {
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
					//使用64位
					ServiceLog.getLog().info(equipment.getIp() + ": 使用64位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}
				libFile = new File(PathFinder.findHomeDir(), 
						"bin/jre64/bin/" + libFileName);
				if(libFile.exists() && libFile.isFile()) {
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
					//使用64位
					ServiceLog.getLog().info(equipment.getIp() + ": 使用64位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}
				libFile = new File(PathFinder.findHomeDir(), 
						"native/" + LIBRARY_NAME + "/" + getLibDirName(true) + "/" + libFileName);
				if(libFile.exists() && libFile.isFile()) {
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
					//使用32位
					ServiceLog.getLog().info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}
				libFile = new File(PathFinder.findHomeDir(), 
						"bin/jre32/bin/" + libFileName);
				if(libFile.exists() && libFile.isFile()) {
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
					//使用32位
					ServiceLog.getLog().info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}
				ServiceLog.getLog().warn(equipment.getIp() + 
						": 无法找到相机视频本地库，这可能导致相机视频无法显示!!!!");
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
			}
		}
		return localProcessTransport;
	}
	
	/**
	 * The helper's future is not watched, so the caller does not wait for the disconnect to
	 * finish. Timeout is 3000 ms.
	 */
	private void nativeDisConnect() {
		Map<String, String> paramMap = new LinkedHashMap<>();
		String opName = "[" + equipment.getIp() + "]关闭相机连接";
		String serviceName = "disConnect";
		long timeoutMills = 3000;
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		this.getLocalProcessTransport().doRemoteService(
				ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	/**
	 * Asks the helper to connect to the camera if it has not already done so, sending the login
	 * details, with a 10000 ms timeout.
	 */
	private OperationFuture<Integer> registerIfNeed() {
		Map<String, String> paramMap = new LinkedHashMap<>();
		String opName = "连接相机[" + equipment.getIp() + "]";
		String serviceName = "connectIfNotConnect";
		long timeoutMills = 10000;
		setNativeReusetParam(paramMap);
		return this.getLocalProcessTransport().doRemoteService(
				ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	/**
	 * Fills in the helper's parameters. The helper port is always 80, whatever TCP port is
	 * configured. The login user and password fall back to a default when not configured, and
	 * componentID is added only while a display handle is set.
	 */
	private void setNativeReusetParam(Map<String, String> paramMap) {
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		paramMap.put("port", "80");
		EquipmentConfig config = equipment.getEquipmentConfig();
		String userName = config.getConfigValue("login_user");
		if(userName == null || userName.length() == 0) {
			userName = "admin";
		}
		String userPwd = config.getConfigValue("login_pwd");
		if(userPwd == null || userPwd.length() == 0) {
			userPwd = "admin";
		}
		paramMap.put("userName", userName);
		paramMap.put("userPwd", userPwd);
		Long x = hwnd;
		if(x != null) {
			paramMap.put("componentID", x.toString());
		}
	}
	/**
	 * Loads the native driver and then registers the camera with the helper. A failed registration
	 * while TCP is up raises nativeConnectErrorCounter, and from the second consecutive failure on
	 * each failure restarts the helper. A success, or a failure while TCP is down, resets the
	 * count. Example: fail, fail gives a restart on the second.
	 */
	private void connectIfNotConnected1() {
		synchronized(closeJobLock) {
			if(this.stopped) {
				return;
			}
		}
		String ip = equipment.getIp();
		if(ip == null || ip.length() == 0) {
			return;
		}
		// If loading fails, or gives a non-zero result, this run stops here and the next job run
		// tries again.
		OperationFuture<Integer> f = this.getLocalProcessTransport().loadNativeDriveIfNeed(
				"com.brasavo.camera.drive.zs.Drive", "加载ZS相机本地驱动");
		f.addCompleteListener(new CompleteListener<Integer>() {
			public void waitCompleteTimeout() {
			}
			@Override
			public void operationComplete(OperationFuture<Integer> xd) {
				if(xd.getException() != null || xd.getResult() == null || xd.getResult() != 0) {
					return;
				}
				OperationFuture<Integer> opf = registerIfNeed();
				opf.addCompleteListener(new CompleteListener<Integer>() {
					@Override
					public void waitCompleteTimeout() {
					}
					@Override
					public void operationComplete(OperationFuture<Integer> f) {
						if(f.getException() == null && f.getResult() != null && f.getResult() == 0) {
							nativeConnectErrorCounter = 0;
						}
						else {
							if(!isWorkingProperly()) {
								nativeConnectErrorCounter = 0;
							}
							else {
								nativeConnectErrorCounter++;
								if(nativeConnectErrorCounter >= 2) {
									ServiceLog.getLog().warn(equipment.getName() + "[" + equipment.getIp() +
											"] TCP能连接上！但是使用相机厂商SDK无法连接此相机! SDK估计出现错误! 这将尝试" +
											"重启SDK, 这会影响视频显示， 并不会影响预警"); 
									getLocalProcessTransport().tryRestart();
								}
								else {
									ServiceLog.getLog().warn(equipment.getName() + "[" + equipment.getIp() +
											"] TCP能连接上！但是使用相机厂商SDK无法连接此相机! SDK问题？稍后重新检测..."); 
								}
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * Logs the error and closes the session. sessionClosed then marks the barrier as disconnected,
	 * and the next job run reconnects.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable e) throws Exception {
		try {
			ServiceLog.getLog().warn(equipment.getIp() + ": " + e);
		}
		finally {
			// The isClosing check keeps a session that is already closing from being closed a
			// second time.
			if(session != null && session.isConnected() && !session.isClosing()) {
				session.close(true);
			}
		}
	}
	/**
	 * Hands the raw bytes to this session's own parser, passing this object as the
	 * ZSCameraPackageHandler that receives each parsed frame.
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IoBuffer buf = (IoBuffer)message;
		if(buf == null) {
			return;
		}
		ZSCameraTcpProtocol protocol = 
				(ZSCameraTcpProtocol)session.getAttribute(ZSCameraTcpProtocolName);
		protocol.parse(buf, this);
	}
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		//nothing to do
	}
	/**
	 * Only the barrier state changes here. iosession stays set, and doJobRun sees the closed link
	 * through isConnected.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		ServiceLog.getLog().info("Lost connection with：" + equipment.getName() + "[" + equipment.getIp() + "]");
		this.roadBarrierState = EquipmentState.DISCONNECTED;
		this.roadBarrierStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
	}
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		//nothing to do now
	}
	@Override
	public void sessionIdle(IoSession session, IdleStatus arg1) throws Exception {
		//nothing to do now
	}
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		//nothing to do now
	}
	
	/**
	 * Returns a future whose errors and timeouts are logged. An invalid session fails the future
	 * at once. With a key and a handler, both are put into the timeout pool under the key before
	 * writing; the handler's onTimeout fails the future after waitMills, which defaults to 5000
	 * when not positive. A failed write removes the entry, fails the future and closes the
	 * session. Without a key, the future completes with 0 once written, or 1 if not.
	 */
	private <R> OperationFuture<R> send(final String opName, IoSession session, ZSCameraPackage p, WaitResponseKey waitResponseKey, ResponseHandler<R> handler, long waitMills) {
		if(waitMills <= 0) {
			waitMills = 5000;
		}
		final OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.addCompleteListener(new CompleteListener<R>() {
			@Override
			public void operationComplete(OperationFuture<R> f) {
				if(f.getException() != null) {
					ServiceLog.getLog().warn(equipment.getName() + "[" + equipment.getIp() + 
							"]: " + opName + " error: " + f.getException());
				}
			}
			@Override
			public void waitCompleteTimeout() {
				ServiceLog.getLog().warn(equipment.getName() + "[" + equipment.getIp() + 
						"]: " + opName + " timeout");
			}
		});
		if(session == null || !session.isConnected() || session.isClosing()) {
			f.setException(new IOException("session is invalid! unconnected!"));
			return f;
		}
		
		try {
			IoBuffer buf = ZSCameraTcpProtocol.toSendBuf(p);
			if(waitResponseKey != null && handler != null) {
				handler.opName = opName;
				KeyValueEntry<OperationFutureHandler<R>, ResponseHandler<R>> entry = 
						new KeyValueEntry<>(f, handler);
				// Registered before the write, so a reply that arrives before the write listener
				// runs still finds its entry.
				ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(
						waitResponseKey, entry, handler, waitMills, TimeUnit.MILLISECONDS);
				WriteFuture wf = session.write(buf);
				wf.addListener(new IoFutureListener<WriteFuture>() {
					@Override
					public void operationComplete(WriteFuture s) {
						if(s.isDone() && s.getException() != null) {
							try {
								@SuppressWarnings("unchecked")
								KeyValueEntry<OperationFutureHandler<?>, 
									ResponseHandler<?>> entry = (KeyValueEntry<OperationFutureHandler<?>, 
											ResponseHandler<?>>)ServiceUtil.getServiceContext().
											getTimeoutObjectPool().removeObject(waitResponseKey);
								if(entry != null) {
									@SuppressWarnings("unchecked")
									OperationFutureHandler<R> f0 = (OperationFutureHandler<R>)entry.getKey();
									f0.setException(s.getException());
								}
							}
							finally {
								// Closing the session on a failed write lets the job see the
								// broken link and reconnect.
								if(s.getSession() != null && s.getSession().isConnected() && 
									!s.getSession().isClosing()) {
									s.getSession().close(true);
								}
							}
						}
					}
				});
			}
			else {
				WriteFuture wf = session.write(buf);
				wf.addListener(new IoFutureListener<WriteFuture>() {
					@SuppressWarnings("unchecked")
					@Override
					public void operationComplete(WriteFuture s) {
						if(s.isDone()) {
							if(s.getException() != null) {
								try {
									f.setException(s.getException());
								}
								finally {
									if(s.getSession() != null && s.getSession().isConnected() && 
										!s.getSession().isClosing()) {
										s.getSession().close(true);
									}
								}
							}
							else {
								f.setResult((R)Integer.valueOf(s.isWritten() ? 0 : 1));
							}
						}
					}
				});
			}
		}
		catch(Exception ex) {
			f.setException(ex);
		}
		
		return f;
	}
	
	/**
	 * Reduced to one byte: 256 gives 0 and 257 gives 1, and values from 128 to 255 become negative
	 * bytes, for example 200 becomes -56. Matching only needs the same byte on both sides.
	 */
	private byte getSendSeq() {
		int seq = Math.abs(seqFac.incrementAndGet());
		return (byte)(seq % 256);
	}
	private int getIdSeq() {
		return Math.abs(idseq.incrementAndGet());
	}
	
	/**
	 * Identifies one outstanding request by frame seq, data type, JSON id, command and equipment
	 * number. equals and hashCode cover all five fields, so keys from different cameras stay apart
	 * in the shared pool.
	 */
	private static class WaitResponseKey {
		private byte seq;
		private byte dataType;
		private String id;
		private String cmd;
		private String eqNo;
		public WaitResponseKey(byte seq, byte dataType, 
				String id, String cmd, String eqNo) {
			this.seq = seq;
			this.dataType = dataType;
			this.id = id;
			this.cmd = cmd;
			this.eqNo = eqNo;
		}
		@Override
		public int hashCode() {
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
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			WaitResponseKey other = (WaitResponseKey)obj;
			if(cmd == null) {
				if(other.cmd != null)
					return false;
			}
			else if(!cmd.equals(other.cmd))
				return false;
			if(dataType != other.dataType)
				return false;
			if(eqNo == null) {
				if(other.eqNo != null)
					return false;
			}
			else if(!eqNo.equals(other.eqNo))
				return false;
			if(id == null) {
				if(other.id != null)
					return false;
			}
			else if(!id.equals(other.id))
				return false;
			if(seq != other.seq)
				return false;
			return true;
		}
	}
	
	/**
	 * Turns a matched reply into the future's result. As the pool's timeout callback, it also
	 * fails the future when no reply came. The base version returns the raw reply map.
	 */
	private static class ResponseHandler<R> 
		implements TimeoutObjectPool.TimeoutCallback {
		public String opName;
		@SuppressWarnings("unchecked")
		public R handler(Map<?, ?> responseMap) throws Exception {
			return (R)responseMap;
		}
		/**
		 * Maps state_code: missing gives -1, 200 gives 0, 0 gives -2, and anything else is
		 * returned as it is, for example 404 gives 404.
		 */
		protected int getOpCode(Map<?, ?> responseMap) {
			if(responseMap == null) {
				return -1;
			}
			Integer state_code = getInteger(responseMap, ZSRGCameraAction.RESP_FIELD_STATE_CODE);
			if(state_code == null) {
				return -1;
			}
			if(state_code == SUCCESS_CODE) {
				return 0;
			}
			else if(state_code == 0) {
				return -2;
			}
			return state_code;
		}
		/**
		 * Called by the pool when the key was not removed in time. The future fails with a
		 * TimeoutException, which send's listener logs.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			if(value == null || !(value instanceof KeyValueEntry)) {
				return;
			}
			KeyValueEntry<OperationFutureHandler<?>, ResponseHandler<?>> entry = 
					(KeyValueEntry<OperationFutureHandler<?>, ResponseHandler<?>>)value;
			entry.getKey().setException(new TimeoutException("Waiting for camera response timeout!"));
		}
	}
	/**
	 * Accepts numbers, truncated (200.0 gives 200, which matters because Gson reads JSON numbers
	 * into a map as Double), and decimal text. Empty text gives null, and non-numeric text throws
	 * NumberFormatException.
	 */
	private static Integer getInteger(Map<?, ?> dataMap, String key) {
		if(dataMap == null) {
			return null;
		}
		Object obj = dataMap.get(key);
		if(obj == null) {
			return null;
		}
		if(obj instanceof Number) {
			return ((Number)obj).intValue();
		}
		if(obj instanceof String) {
			String text = (String)obj;
			if(text.length() == 0) {
				return null;
			}
			return Integer.valueOf(text);
		}
		return Integer.valueOf(obj.toString());
	}
	
	/**
	 * For a JSON frame, it finds the end of the first balanced brace group and decodes that part
	 * as UTF-8. It sends common_alarm_result frames, with their trailing binary, to handleEnvent
	 * and ignores close_socket. Any other frame is parsed, and its seq, data type, id and cmd form
	 * the reply key. For a heartbeat frame, it records the time and fakes a 200 reply. A waiting
	 * request with that key is removed from the pool and completed.
	 */
	@Override
	public void handlerPackage(ZSCameraPackage p) throws Exception {
		WaitResponseKey waitResponseKey = null;
		Map<?, ?> dataMap = null;
		boolean useThread = false;
		if(!p.isHeartBeat()) {
			int jsonEndIndx = -1;
			int end = p.getDataOffset() + p.getDataLen();
			
			int jsonFinish = 0;
			byte bz;
			// Counts braces byte by byte. If no balanced end is found, the whole payload is taken
			// as JSON. Example: {"a":{}}xx ends just after the second closing brace.
			for(int i=p.getDataOffset(); i<end; i++) {
				bz = p.getData()[i];
				if(bz == JSON_BEGIN) {
					jsonFinish++;
					continue;
				}
				if(bz == JSON_END) {
					jsonFinish--;
					if(jsonFinish == 0) {
						jsonEndIndx = i + 1;
						break;
					}
				}
			}
			int jsonEndLen;
			if(jsonEndIndx != -1) {
				jsonEndLen = jsonEndIndx - p.getDataOffset();
			}
			else {
				jsonEndLen = p.getDataLen();
			}
			
			String chaset = "UTF-8";
			String json = new String(p.getData(), p.getDataOffset(), jsonEndLen, chaset);
			if(isCmd(json, JSON_CMD_common_alarm_result)) {
				int dataEnd = p.getDataLen() + p.getDataOffset();
				int pigBeginIndex = -1;
				// The image block starts just after the first zero byte that follows the JSON, so
				// the index passed on is that byte's position plus one.
				for(int i=jsonEndIndx; i<dataEnd; i++) {
					if(p.getData()[i] == 0) {
						pigBeginIndex = i;
						break;
					}
				}
				this.handleEnvent(p, json, pigBeginIndex + 1);
				return;
			}
			else if(isCmd(json, JSON_CMD_close_socket)) {
				//close_socket 通知不做处理
				return;
			}
			try {
				dataMap = ServiceUtil.getHtmlEscapingGson().fromJson(json, LinkedHashMap.class);
			}
			catch(Exception ex) {
				ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + 
						equipment.getIp() + "]返回了一个不是json的数据:  " + json);
				return;
			}
			// A reply without cmd cannot be matched. An empty object such as {} is dropped without
			// a log, since its length is 2.
			String cmd = (String)dataMap.get(RESP_FIELD_CMD);
			if(cmd == null || cmd.length() == 0) {
				if(json.length() > 2) {
					ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + 
							equipment.getIp() + "]响应json缺少" + RESP_FIELD_CMD + "! json:" + json);
				}
				return;
			}
			//执行回调命令
			Object id = dataMap.get(RESP_FIELD_ID);
			String idstr = null;
			if(id != null) {
				idstr = id.toString();
			}
			// Uses the incoming frame's seq and data type, so the camera must echo the request's
			// values for the waiting future to be found.
			waitResponseKey = new WaitResponseKey(p.getSeq(), p.getDataType(), idstr, cmd, this.equipment.getEquipmentNo());
		}
		else {
			// Every heartbeat frame refreshes the liveness time, whether or not a request is
			// waiting for it.
			this.lastRevHeartBeat = ServiceUtil.getServiceContext().currentTimeMillis();
			waitResponseKey = new WaitResponseKey(p.getSeq(), 
					p.getDataType(), "", RESP_FIELD_HEARTBEAT, equipment.getEquipmentNo());
			Map<String, Object> dataMap1 = new HashMap<String, Object>();
			dataMap1.put(RESP_FIELD_CMD, RESP_FIELD_HEARTBEAT);
			dataMap1.put(RESP_FIELD_STATE_CODE, SUCCESS_CODE);
			dataMap = dataMap1;
		}
		if(waitResponseKey != null && dataMap != null) {
			@SuppressWarnings("unchecked")
			KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>> entry = 
					(KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>>)
					ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitResponseKey);
			// A reply with no waiting entry, for example one that arrives after a timeout has
			// already removed the key, is dropped.
			if(entry != null) {
				final Map<?, ?> responseMap = dataMap;
				this.handleResponseZS0(responseMap, entry, useThread);
			}
		}
	}
	
	/**
	 * Text check: the first occurrence of the quoted value must be preceded, ignoring whitespace,
	 * by a colon and then the quoted cmd key. Example: {"cmd" : "close_socket"} gives true; a
	 * value that first appears under another key gives false.
	 */
	private static boolean isCmd(String json, String cmdValue) {
		if(json == null || json.length() == 0) {
			return false;
		}
		if(cmdValue == null || cmdValue.length() == 0) {
			return false;
		}
		int h = json.indexOf(cmdValue);
		if(h == -1) {
			return false;
		}
		String x = json.substring(0, h).trim();
		if(x.charAt(x.length() - 1) != ':') {
			return false;
		}
		x = x.substring(0, x.length() - 1).trim();
		if(!x.endsWith(JSON_RESP_FIELD_CMD)) {
			return false;
		}
		return true;
	}
	
	/**
	 * The only caller passes useThread as false, so replies, and the completion listeners they
	 * trigger, run on the I/O thread.
	 */
	private void handleResponseZS0(final Map<?, ?> responseMap, final KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>> entry, 
			boolean async) {
		if(async) {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					handleResponseZS1(responseMap, entry);
				}
			});
		}
		else {
			handleResponseZS1(responseMap, entry);
		}
	}
	/**
	 * A non-200 code is only logged. The handler still runs in finally, and its result completes
	 * the future, so callers see the code through getOpCode. If the handler throws, the future
	 * fails instead.
	 */
	private void handleResponseZS1(Map<?, ?> responseMap, KeyValueEntry<OperationFutureHandler<Object>, ResponseHandler<Object>> entry) {
		try {
			try {
				Integer state_code = getInteger(responseMap, RESP_FIELD_STATE_CODE);
				if(state_code == null || state_code != SUCCESS_CODE) {
					String opName = entry.getValue().opName;
					if(opName == null) {
						opName = "";
					}
					ServiceLog.getLog().warn(equipment.getName() + "[" + equipment.getIp() + 
							"] Return error! " + responseMap + ", Operation: " + opName);
				}
			}
			catch(Exception ex) {
			}
			finally {
				Object result = entry.getValue().handler(responseMap);
				entry.getKey().setResult(result);
			}
		}
		catch(Exception ex) {
			entry.getKey().setException(ex);
		}
	}
	
	/**
	 * True when at least one bound channel is known to the pass channel manager. Otherwise alarm
	 * frames are ignored and barrier ageing is skipped.
	 */
	public boolean isNeedHandleEvent() {
		List<String> list = this.equipment.getChannelNos();
		boolean r = false;
		if(list != null) {
			for(String channelNo : list) {
				r = ServiceUtil.getServiceContext().getPassChannelManager().
						getPassChannel(channelNo) != null;
				if(r) {
					break;
				}
			}
		}
		return r;
	}
}
