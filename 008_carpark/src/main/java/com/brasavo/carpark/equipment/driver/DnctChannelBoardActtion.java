/*
 * Drives a networked lane control board over TCP with Apache MINA. A job scheduled every 3 seconds
 * reconnects when the configured address changes or the link goes quiet, sends heartbeats, and
 * pushes open-delay, read-card-delay and volume settings when they differ from what the board last
 * reported. Outgoing commands are JSON envelopes framed by a 4-byte length prefix and queued so
 * only one write is in flight at a time; replies are matched through a timeout pool keyed by
 * session id, command and MsgId. BoardProtocol reassembles incoming frames for handleJson, which
 * routes OnLineAction and HeartBeat pushes to input-status and card-read handling and hands other
 * replies to the waiting sender's callback. Gate, voice and RS485 requests made during a pass flow
 * are collected in one interceptor and sent when the flow continues.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassSuccessFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

/**
 * 自助通道板动作<br>
 * eq_serial_id 作为发送数据中的 SN
 *
 */
public class DnctChannelBoardActtion extends AbstractEquipmentAction
		implements IoHandler,EquipmentConfigChanngedListener,
			RoadBarrierAction,
			InputIoDetectedAction,CameraUartAction {
	/**
	 * Handle of the periodic job; null means nothing is scheduled, so start schedules only once,
	 * and stop cancels the job and clears the handle so a later start can schedule again.
	 */
	private ScheduledFuture<?> jobTaskHandle;
	private JobTask jobTask;
	/**
	 * Current connection, stored by setSession when the connector initializes a session. It is
	 * volatile because MINA I/O threads and the job thread both read it, and readers copy it to a
	 * local before testing isConnected.
	 */
	private volatile IoSession iosession;
	/**
	 * Set when a session is stored and after each incoming message that passes validation in
	 * handleJson; the job closes the link at 7000 ms of silence and sends a heartbeat at 2500 ms.
	 */
	private volatile long lastRevMills;///最后一次数据接收的时间
	/**
	 * Address and port of the last connect attempt; the job compares them with the current
	 * configuration to notice a change and reconnect.
	 */
	private String connectIp;
	private int connectPort;
	private InetSocketAddress connAddress;
	/**
	 * Start time of the pending connect; an attempt still unfinished after 20000 ms is cancelled
	 * by the job.
	 */
	private long connectingMills;
	/**
	 * Non-null only while a connect is outstanding: doConnect sets it and its completion listener
	 * clears it, whether the attempt succeeded or failed.
	 */
	private ConnectFuture connectFuture;
	/**
	 * Guarded by the monitor of this object through start, stop and setSession, so a session that
	 * finishes connecting after stop is closed rather than kept.
	 */
	private boolean stopped;
	private static final String CMD_OnLineAction="OnLineAction";///上线
	private static final String CMD_HeartBeat="HeartBeat";///心跳
	///需要发送的队列，解决同一时间只能发送一条信息的问题
	private LinkedList<SendEntry> sendList=new LinkedList<SendEntry>();
	/**
	 * True while one queued entry's write is outstanding; it is read and changed only inside
	 * synchronized(sendList), which makes the check-and-set in trySend atomic.
	 */
	private volatile boolean sending;
	/**
	 * Session attribute key under which each session's own BoardProtocol parser is stored, so
	 * partial frames from an old session never mix with a new one.
	 */
	private static final String BoardProtocolName="BoardProtocol";
	/**
	 * Last input and relay snapshot reported by OnLineAction or HeartBeat; null until the first
	 * such message, in which case every ground-pressure check returns false.
	 */
	private volatile IoStatus ioStatus;
	///音量设定
	private Volume currentVolume;///当前正在使用音量
	/**
	 * MsgData of the last successful GetSysternParam reply. doConnect clears it, so the job reads
	 * the new board's parameters before comparing; while it is null the job only re-requests it.
	 */
	private Map<?,?> eqConfig;
	private volatile long volumeSettingMills;
	
	public DnctChannelBoardActtion(Equipment equipment,EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
	}

	/**
	 * A second call while the job is scheduled only clears stopped; the first run comes 100 ms
	 * after scheduling, then every 3000 ms.
	 */
	synchronized void start() {
		stopped=false;
		// 启动定时任务
		if (this.jobTaskHandle == null) {
			this.jobTask = new JobTask() {
				@Override
				protected void doRun() throws Exception {
					doJobRun();
				}
			};
			///首次运行100毫秒后，然后3秒运行一次
			jobTaskHandle = ServiceUtil.getServiceContext()
					.schedule(this.jobTask, 100, 3000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs at most once per start because of the stopped flag: it cancels the job, closes a
	 * connected session at once and cancels an unfinished connect.
	 */
	synchronized void stop() {
		if(!stopped) {
			stopped=true;
			// 停止定时任务
			if (this.jobTaskHandle != null) {
				this.jobTaskHandle.cancel(true);
				this.jobTaskHandle = null;
			}
			
			if (iosession != null) {
				if (this.iosession.isConnected()) {
					this.iosession.close(true);
				}
			}
			
			// Read into a local because the connect listener may set the field to null on another
			// thread between the check and the cancel.
			ConnectFuture pending = this.connectFuture;
			if (pending != null) {
				if (!pending.isDone()) {
					pending.cancel();
				}
			}
		}
	}
	
	/**
	 * Uses the configured "port" only when it is between 1 and 65534; for example 502 is used,
	 * while a missing value, 0 or 65535 each give the default 1007.
	 */
	private int getPort() {
		int port = 1007;
		Integer _connPort = this.equipment.getEquipmentConfig()
				.getConfigIntValue("port");
		if (!(_connPort == null || _connPort <= 0 || _connPort >= 65535)) {
			port = _connPort;
		}
		return port;
	}

	/**
	 * Runs on the scheduler every 3 seconds and also synchronously from onConfigPropertyChange. It
	 * first decides whether the live session is still valid, then either drives connecting or,
	 * while connected, does the heartbeat and parameter sync. The sync can block this thread for
	 * up to about 12 seconds while it waits for the set reply and the reload.
	 */
	private void doJobRun() {
		//判断是否需要重新构造连接
		String connIp = this.equipment.getIp();
		int port=getPort();
		IoSession session = this.iosession;
		boolean connected = (session != null) && session.isConnected();
		if (connected) {
			// A change of configured IP or port closes the live session, and the not-connected
			// branch below then connects to the new address in the same run.
			if (connIp == null || !connIp.equals(connectIp) || port != connectPort) {
				// 连接已经失效，重新连接
				session.close(true);
				connected = false;
			} else {
				// Heartbeats start at 2500 ms of silence and the job runs every 3000 ms, so 7000
				// ms without any valid message means the board missed about two chances to answer.
				if (ServiceUtil.getServiceContext().currentTimeMillis()
						- this.lastRevMills >= 7000) {
					session.close(true);
					connected = false;
				}
			}
		}

		if (!connected) {
			// An attempt younger than 20 seconds is left to finish and this run returns; an older
			// one is cancelled and a new connect starts below.
			ConnectFuture pending = this.connectFuture;
			if (pending != null) {
				if (!pending.isDone()) {
					long curr = ServiceUtil.getServiceContext()
							.currentTimeMillis();
					///已经进入连接过程，进行中...，等待连接成功，或者超时
					if (curr - this.connectingMills < 20000) {
						return;
					} else {
						// 一直在连接，就取消
						pending.cancel();
						connectFuture = null;
					}
				}
			}
			
			// With no IP configured nothing is attempted; the next run checks the configuration
			// again.
			if (connIp == null || connIp.length() == 0) {
				///没有可以连接的地址，等下次n秒后再连接
				return;
			}

			// connectIp and connectPort are recorded before the address is built, so the change
			// test above compares against the address last attempted even if construction throws.
			try {
				this.connectIp = connIp;
				this.connectPort=port;
				this.connAddress = new InetSocketAddress(connIp, port);
			} catch (Exception ex) {
				return;
			}

			this.doConnect(this.connAddress);
		} else {
			//超过2.5秒未收到数据，就发送心跳命令
			if (ServiceUtil.getServiceContext().currentTimeMillis()
					- lastRevMills >= 2500 ) {
				sendHeartBeat();		
			}
			
			// The comparison below needs the board's own values, so until a GetSysternParam reply
			// has filled eqConfig each run only asks for it.
			if(this.eqConfig==null) {
				getConfigFromEq();
			}else {
				//参数配置
				int openDelay_new=getOpenDelayValue();
				int readCardDelay_new=getReadCardDelayValue();
				int openDelay0=getEqConfigIntValue(this.eqConfig,"OpenDelay",-1);
				int readCardDelay0=getEqConfigIntValue(this.eqConfig,"ReadCardDelay",-1);
				int voiceVaule0=getEqConfigIntValue(this.eqConfig,"VoiceVaule",-1);
				
				// The board's own volume is the default, so nothing volume-related is sent when
				// the application service has no Volume for this equipment; otherwise the value
				// becomes a 1–10 level from getVolumeBytes.
				int voiceVaule_new=voiceVaule0;
				{
					ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
					Volume volume=applicationService.getVolume(this.equipment);
					if(volume!=null) {
						if(this.currentVolume==null) {
							this.currentVolume=volume;
						}
						///距离上次音量设置超过6秒，就重新设置一次
						if(ServiceUtil.getServiceContext().currentTimeMillis()
								-this.volumeSettingMills>6000) {
							voiceVaule_new=getVolumeBytes(volume);
						}
					}
				}
				// Only changed keys go into MsgData: for example openDelay 3 against a board value
				// of 2, with the other two equal, sends {OpenDelay:"3", MsgId:...} and logs just
				// that change.
				if(openDelay_new!=openDelay0
						|| readCardDelay_new!=readCardDelay0
						|| voiceVaule_new!=voiceVaule0) {
					String Cmd="SetSysternParam";
					String MsgId=newMsgId();///消息id
					StringBuilder sbr=new StringBuilder();
					Map<String, Object> MsgData = new LinkedHashMap<String, Object>();
					{
						if(openDelay_new!=openDelay0) {
							MsgData.put("OpenDelay", String.valueOf(openDelay_new));
							sbr.append("The OpenDelay value has changed from ").append(openDelay0).append(" to ").append(openDelay_new);
						}
					}
					{
						if(readCardDelay_new!=readCardDelay0) {
							MsgData.put("ReadCardDelay", String.valueOf(readCardDelay_new));
							if(sbr.length()>0) {sbr.append(", ");}
							sbr.append("The ReadCardDelay value has changed from ").append(readCardDelay0).append(" to ").append(readCardDelay_new);
						}
					}
					{
						if(voiceVaule_new!=voiceVaule0) {
							MsgData.put("VoiceVaule", String.valueOf(voiceVaule_new));
							if(sbr.length()>0) {sbr.append(", ");}
							sbr.append("The VoiceVaule value has changed from ").append(voiceVaule0).append(" to ").append(voiceVaule_new);
						}
					}
					ServiceLog.getLog().info("Configuration parameter change detected! This will send command SetSysternParam. "+sbr);
					MsgData.put("MsgId", MsgId);
					
					// Completed with 0 when the reply's Code equals Constants.YES_STR, with 1 for
					// any other or missing Code, and exceptionally on write failure or reply
					// timeout.
					final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
					doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction(){
						@Override
						public void onResult(IoSession session, Map<?, ?> jsonMap,Map<?, ?> MsgData,String MsgId) {
							Object obj=jsonMap.get("Code");
							if(obj==null) {
								ServiceLog.getLog().error("Device: "+equipment.getIp()+
										", cmd: SetSysternParam.  Response missing Code! "
										+jsonMap);
								handler.setResult(1);
								return;
							}
							String Code;
							if(obj instanceof Number) {
								Code=String.valueOf(((Number)obj).intValue());
							}else {
								Code=obj.toString();
							}
							if(Constants.YES_STR.equals(Code)) {
								handler.setResult(0);
							}else {
								handler.setResult(1);
								ServiceLog.getLog().error("Device: "+equipment.getIp()
										+", cmd: SetSysternParam. The operation to set parameters has failed! "
										+jsonMap);
								return;
							}
						}

						@Override
						public void Exception(int errType, Throwable ex) {
							handler.setException(ex);
						}});
					
					
					// Waits up to 6 s for the set reply and, on success, up to 6 s more for a
					// fresh GetSysternParam, whose callback updates eqConfig. Exceptions,
					// including timeouts, are dropped; if eqConfig still differs, the next run
					// sends the set again.
					try {
						Integer result=handler.get(6, TimeUnit.SECONDS);
						if(result!=null) {
							if(result==0) {
								ServiceLog.getLog().info("Device: "+equipment.getIp()+": Set configuration successfully");
								// getConfigFromEq stores the reply in eqConfig inside its own
								// callback; the returned map is only logged here.
								Map<?,?> map=getConfigFromEq().get(6, TimeUnit.SECONDS);
								if(map!=null) {
									ServiceLog.getLog().info("Device "+equipment.getIp()+": Reload configuration "+map);
								}
							}
						}
					}catch(Exception ex) {
					}
				}
			}
		}
	}
	
	/**
	 * Clamps the configured openDelay to 1–255 and falls back to 1 on a missing value or error;
	 * for example 0 gives 1 and 300 gives 255.
	 */
	private int getOpenDelayValue() {
		try {
			Integer configValue=this.equipment.getEquipmentConfig().getConfigIntValue("openDelay");
			if(configValue==null) {return 1;}
			if(configValue<1) {return 1;}
			if(configValue>255) {return 255;}
			return configValue;
		}catch(Exception ex) {
			return 1;
		}
	}
	
	/**
	 * Clamps readCardDelay to 1–60 with 1 as the fallback; for example 90 gives 60.
	 */
	private int getReadCardDelayValue() {
		try {
			Integer configValue=this.equipment.getEquipmentConfig().getConfigIntValue("readCardDelay");
			if(configValue==null) {return 1;}
			if(configValue<1) {return 1;}
			if(configValue>60) {return 60;}
			return configValue;
		}catch(Exception ex) {
			return 1;
		}
	}
	
	/**
	 * 发出连接动作
	 */
	private void doConnect(InetSocketAddress address) {
		// Any unfinished attempt is cancelled first so that only one connect is outstanding and
		// the connectFuture field refers to it.
		ConnectFuture pending = this.connectFuture;
		if (!(pending == null || pending.isDone())) {
			/// 正在连接过程中
			pending.cancel();
		}

		this.connectingMills = ServiceUtil.getServiceContext()
				.currentTimeMillis();
		// Cleared so parameters reported by a previous connection are not compared against the
		// board reached by this one.
		this.eqConfig=null;
		
		// The connect is non-blocking; the initializer runs when MINA creates the session, so the
		// parser attribute is in place before any data arrives, and the first heartbeat and
		// parameter request are queued straight away.
		this.connectFuture = ServiceUtil
				.getServiceContext()
				.getTcpConnectContext()
				.getNioSocketConnector()
				.connect(address,
						new IoSessionInitializer<ConnectFuture>() {
							@Override
							public void initializeSession(IoSession session,
									ConnectFuture future) {
								///缓存session
								DnctChannelBoardActtion.this.setSession(session);
								sendHeartBeat();
								getConfigFromEq();
							}
						});

		// The listener only logs a failure and releases the field; whether a session exists is
		// decided by the next job run from iosession.
		this.connectFuture.addListener(new IoFutureListener<ConnectFuture>() {
			@Override
			public void operationComplete(ConnectFuture future) {
				try {
					if (future.getException() != null) {
						ServiceLog.getLog().error(
								"Failed to connect to device "
										+ address
										+ ". "+future.getException().getMessage());
					}
				} catch (Throwable ex) {
				}

				// 结束这个连接动作
				DnctChannelBoardActtion.this.connectFuture = null;
			}
		});
	}
	
	/**
	 * Synchronized with stop so a session can't be stored after stop has run. Resetting
	 * lastRevMills keeps a new link from being judged stale by the 7-second rule, and each session
	 * gets a fresh BoardProtocol; the action itself is also stored under a second attribute key.
	 */
	private synchronized void setSession(IoSession session) {
		///缓存session
		if(this.stopped) {
			///已经结束，需要关闭连接
			session.close(true);
			return;
		}
		this.lastRevMills = ServiceUtil.getServiceContext()
				.currentTimeMillis();
		session.setAttribute(BoardProtocolName,
				new BoardProtocol());
		session.setAttribute(
				"BRASAVO_TCPCONNECTIOHANLER",
				this);
		this.iosession = session;
	}
	
	/**
	 * Only the TCP connection state counts; how recently the board sent data is not checked here.
	 */
	@Override
	public boolean isWorkingProperly() {
		IoSession session = this.iosession;
		boolean result = session != null && session.isConnected();
		if (!result) {
			return false;
		}
		return true;
	}
	
	@Override
	public EquipmentState getEquipmentState() {
		return (isWorkingProperly() ? EquipmentState.CONNECTED
				: EquipmentState.DISCONNECTED);
	}
	
	/**
	 * Relay index used for opening; 0 selects Relay1Action in the command builders below.
	 */
	private int getOpenGateIo() {
		return 0;
	}
	/**
	 * Relay index used for closing; 1 selects Relay2Action.
	 */
	private int getCloseGateIo() {
		return 1;
	}
	
	///闸杆一直开闭的设置
	public OperationFuture<Integer> doAlwaysOpen(boolean alwayOpen) {
		////如果配置在1路采用Relay1Action，否则用Relay2Action
		int io = getOpenGateIo();
		// When disconnected the returned future is already complete with 1 and no command is
		// queued.
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);
			return handler;
		}
		
		// "2" keeps the relay open and "3" closes it; the other relay gets "3".
		String value=(alwayOpen ? "2" : "3");///2为一直开
		
		// With getOpenGateIo returning 0, alwayOpen true sends Relay1Action "2" and Relay2Action
		// "3", with empty voice and display fields.
		return doControlAction("0", io == 0 ? value : "3", io == 1 ? value
				: "3", "", "", "");
	}
	
	/**
	 * Outside a pass flow this sends Relay1Action "1" and Relay2Action "3" at once. Inside one it
	 * only marks openGate on the shared interceptor and returns that interceptor's future, which
	 * completes after doFilterNext sends the combined command.
	 */
	@Override
	public OperationFuture<Integer> doRaisePoleAction() {
		////如果配置在1路采用Relay1Action，否则用Relay2Action
		int io = getOpenGateIo();
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);
			return handler;
		}
		
		// getAx returns null when no pass flow is collecting interceptors, so the direct send
		// below is used.
		PassInterceptor interceptor= getAx();
		if(interceptor!=null) {
			///设置开闸
			interceptor.openGate=true;
			return interceptor.handler;
		}
		
		return doControlAction("0", io == 0 ? "1" : "3", io == 1 ? "1"
				: "3", "", "", "");
	}

	/**
	 * Never merged into a pass flow: with close index 1 it sends Relay1Action "3" and Relay2Action
	 * "1" immediately.
	 */
	@Override
	public OperationFuture<Integer> doDownPoleAction() {
		////如果配置在1路采用Relay1Action，否则用Relay2Action
		int io = getCloseGateIo();
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);
			return handler;
		}
		return doControlAction("0", io == 0 ? "1" : "3", io == 1 ? "1"
				: "3", "", "", "");
	}

	/**
	 * Returns a future already complete with 1, matching isSupportStopPole returning false.
	 */
	@Override
	public OperationFuture<Integer> doStopPoleAction() {
		OperationFutureHandler<Integer> handler = ServiceUtil
				.getServiceContext().createOperationFuture();
		handler.setResult(1);
		return handler;
	}

	@Override
	public boolean isSupportStopPole() {
		return false;
	}

	@Override
	public boolean isSupportDownPole() {
		return true;
	}

	@Override
	public void setPoleSate(EquipmentState state) {
	}
	
	/**
	 * Runs the job synchronously on the notifying thread, so an IP or port change reconnects and
	 * parameter changes are pushed without waiting for the next scheduled run.
	 */
	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		if(this.jobTask!=null) {
			this.jobTask.run();
		}
	}
	
	/**
	 * Builds a RomoteOpen command: Relay1Action is left out when null or empty, while the other
	 * fields are left out only when null, so "" values are sent. The result is 0 when Code equals
	 * Constants.YES_STR, 1 for another or missing Code or when disconnected, and an exception on
	 * write failure or timeout.
	 */
	public OperationFuture<Integer> doControlAction(String RemoteAction,
			String Relay1Action, String Relay2Action, String Combined_Voice,
			String Multi_Voice, String Led_Dis) {
		final IoSession session=this.iosession;
		if(session==null || !session.isConnected()) {
			final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(1);
			return handler;
		}
		
		String Cmd="RomoteOpen";
		String MsgId=newMsgId();///消息id
		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();
		MsgData.put("RemoteAction", RemoteAction);
		
		if(Relay1Action!=null && Relay1Action.length()>0)
		{MsgData.put("Relay1Action", Relay1Action);}
		
		if(Relay2Action!=null) {MsgData.put("Relay2Action", Relay2Action);}
		if(Combined_Voice!=null) {MsgData.put("Combined_Voice", Combined_Voice);}
		if(Multi_Voice!=null) {MsgData.put("Multi_Voice", Multi_Voice);}
		if(Led_Dis!=null) {MsgData.put("Led_Dis", Led_Dis);}
		// MsgId sits inside MsgData because handleJson reads it from the reply's MsgData to find
		// the waiting entry.
		MsgData.put("MsgId", MsgId);
		
		final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
		doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction(){
			@Override
			public void onResult(IoSession session, Map<?, ?> jsonMap,Map<?, ?> MsgData,String MsgId) {
				Object obj=jsonMap.get("Code");
				if(obj==null) {
					ServiceLog.getLog().error("Device: "+equipment.getIp()
							+", cmd: RomoteOpen. response missing Code! "
							+jsonMap);
					handler.setResult(1);
					return;
				}
				String Code;
				if(obj instanceof Number) {
					Code=String.valueOf(((Number)obj).intValue());
				}else {
					Code=obj.toString();
				}
				if(Constants.YES_STR.equals(Code)) {
					handler.setResult(0);
				}else {
					handler.setResult(1);
					ServiceLog.getLog().error("Device: "+equipment.getIp()
							+", cmd: RomoteOpen. Operation failed! "
							+jsonMap);
					return;
				}
			}

			@Override
			public void Exception(int errType, Throwable ex) {
				handler.setException(ex);
			}});
		return handler;
	}

	///从设备中获取配置，这里只是发送
	private OperationFuture<Map<?, ?>> getConfigFromEq() {
		// Fails with an "Unconnect" exception when there is no live session. On success the
		// reply's MsgData is stored in eqConfig before the future completes, so callers that
		// ignore the future still rely on that side effect.
		final IoSession session=this.iosession;
		if(session==null || !session.isConnected()) {
			final OperationFutureHandler<Map<?, ?>> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("Unconnect"));
			return handler;
		}
		
		String Cmd="GetSysternParam";
		String MsgId=newMsgId();///消息id
		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();
		MsgData.put("MsgId", MsgId);
		
		final OperationFutureHandler<Map<?, ?>> handler = ServiceUtil.getServiceContext().createOperationFuture();
		doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction(){
			@Override
			public void onResult(IoSession session, Map<?, ?> jsonMap,Map<?, ?> MsgData,String MsgId) {
				Object obj=jsonMap.get("Code");
				if(obj==null) {
					ServiceLog.getLog().error("Device: "+equipment.getIp()
							+", cmd: GetSysternParam. Response missing Code! "
							+jsonMap);
					handler.setException(new Exception("GetSysternParam error"));
					return;
				}
				String Code;
				if(obj instanceof Number) {
					Code=String.valueOf(((Number)obj).intValue());
				}else {
					Code=obj.toString();
				}
				if(Constants.YES_STR.equals(Code)) {
					// Runs on the MINA I/O thread that parsed the reply; the job thread reads
					// eqConfig on its next run.
					eqConfig=MsgData;
					handler.setResult(MsgData);
				}else {
					handler.setException(new Exception("GetSysternParam error"));
					ServiceLog.getLog().error("Device: "+equipment.getIp()
							+", cmd: GetSysternParam. Operation failed! "
							+jsonMap);
					return;
				}
			}

			@Override
			public void Exception(int errType, Throwable ex) {
				handler.setException(ex);
			}});
		return handler;
	}
	
	/**
	 * Picks day or night volume by the local minute of day, where day is begin to end inclusive,
	 * and maps a percentage to a 1–10 level. Example: begin 07:00 (420), end 22:00 (1320); at
	 * 23:15 v=1395 is above end, so it is night, and a nightVolume of 45 gives Math.round(4.5)=5.
	 * A volume of 0 becomes 1 and 150 becomes 10.
	 */
	private int getVolumeBytes(Volume volume) {
		Calendar cl=Calendar.getInstance();
		int hour=cl.get(Calendar.HOUR_OF_DAY);
		int min=cl.get(Calendar.MINUTE);
		
		int v=hour*60+min;
		int begin=volume.getDayBeginHour()*60+volume.getDayBeginMins();
		int end=volume.getDayEndHour()*60+volume.getDayEndMins();
		boolean night=(v<begin || v>end);
		
		int vk;
		if(night) {
			vk=volume.getNightVolume();
		}else {
			vk=volume.getDayVolume();
		}
		
		int r=Math.round((float)vk/100*10);
		if(r<=0) {r=1;}else if(r>10) {r=10;}
		return r;
	}

	
	
	/**
	 * Logs the error and closes the session at once; the job sees the session disconnected and
	 * reconnects on its next run.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable e)
			throws Exception {
		try {
			ServiceLog.getLog().warn(equipment.getIp()+": "+e.getMessage());
		} finally {
			if (session != null) {
				if (session.isConnected()) {
					if (!session.isClosing()) {
						session.close(true);
					}
				}
			}
		}
	}

	/**
	 * Only raw IoBuffer messages are handled. The bytes go to the session's own BoardProtocol,
	 * which may complete several frames from one buffer or keep a partial frame for the next.
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		if (message instanceof IoBuffer) {
			IoBuffer buf = (IoBuffer) message;
			if (buf != null && buf.hasRemaining()) {
				BoardProtocol jsonProtocol = (BoardProtocol) session
						.getAttribute(BoardProtocolName);
				if (jsonProtocol != null) {
					jsonProtocol.parse(session, buf,this);
				}
			}
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

	/**
	 * Only logs; iosession keeps the closed session, and the job treats isConnected false as the
	 * signal to reconnect.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		ServiceLog
				.getLog()
				.info("Lost connection with device: " + this.equipment.getName() + "[" +
						this.equipment.getIp() + "].");
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
	}
	
	/**
	 * Charset used to encode outgoing JSON and decode incoming frames; if it is unsupported, both
	 * sides fall back to the platform default.
	 */
	private String getCharset() {
		return "GBK";
	}
	
	/**
	 * Decodes one frame and parses it to a Map. The command name comes from Cmd for pushes or
	 * ReCmd for replies, and MsgData may be a nested object or a JSON string. Frames missing the
	 * command, MsgData or MsgId are logged and dropped without refreshing lastRevMills, so
	 * malformed traffic does not keep the link alive.
	 */
	public void handleJson(IoSession session,byte[] data, int offset, int length) {
		String json;
		try {
			json = new String(data, offset, length, getCharset());
		} catch (Exception ex) {
			json = new String(data, offset, length);
		}
		
		Map<?,?> jsonMap;
		try {
			jsonMap = (Map<?,?>) ServiceUtil.getHtmlEscapingGson().fromJson(json, Map.class);
		} catch (Exception ex) {
			ServiceLog.getLog().error(
					"Received data from " + this.connectIp + ", "
							// 解析异常
							+ "parse error.  data: " + json);
			return;
		}
		
		try {
			// A non-string Cmd raises ClassCastException, which the outer catch logs with the raw
			// JSON.
			String Cmd = (String) jsonMap.get("Cmd");
			if (Cmd == null || Cmd.length() == 0) {
				Cmd = (String) jsonMap.get("ReCmd");
			}
			
			if (Cmd == null || Cmd.length() == 0) {
				ServiceLog.getLog().error(
						"Received data from " + this.connectIp + ", "
								+ "missing Cmd or ReCmd. data: " + json);
				return;
			}
			
			Object MsgDataObj = jsonMap.get("MsgData");
			if (MsgDataObj == null) {
				ServiceLog.getLog().error(
						"Received data from " + this.connectIp + ", "
								+ "missing MsgData. data: " + json);
				return;
			}
			
			Map<?, ?> dataMap;
			if (MsgDataObj instanceof String) {
				try {
					String msgDataStr=(String) MsgDataObj;
					if(msgDataStr.length()==0){
						ServiceLog.getLog().error(
								"Received data from " + this.connectIp + ", "
										+ "MsgData is empty, data: " + json);
						return;
					}
					if("null".equalsIgnoreCase(msgDataStr)){
						ServiceLog.getLog().error(
								"Received data from " + this.connectIp + ", "
										+ "MsgData is null, data: " + json);
						return;
					}
					
					dataMap = (Map<?, ?>) ServiceUtil
							.getHtmlEscapingGson().fromJson(
									msgDataStr,Map.class);
				} catch (Exception ex) {
					ServiceLog.getLog().error(
							"Received data from " + this.connectIp + ", "
									// 解析异常
									+ "MsgData error. data: " + json);
					return;
				}
			} else if (MsgDataObj instanceof Map) {
				dataMap = (Map<?,?>) MsgDataObj;
			} else {
				ServiceLog.getLog().error(
						"Received data from " + this.connectIp + ", "
								+ "MsgData error. data: " + json);
				return;
			}
			
			String MsgId=(String) dataMap.get("MsgId");
			if (MsgId == null || MsgId.length() == 0) {
				ServiceLog.getLog().error(
						"Received data from " + this.connectIp + ", "
								+ "missing MsgId. data: " + json);
				return;
			}
			this.lastRevMills=ServiceUtil.getServiceContext().currentTimeMillis();
			if(CMD_OnLineAction.equals(Cmd)) {
				handleOnLineAction(session,jsonMap,dataMap,MsgId);			
			}else if(CMD_HeartBeat.equals(Cmd)) {
				///心跳
				handleHeartbeat(session,jsonMap,dataMap,MsgId);
			}else {
				// Replies are matched on session id, the echoed command name and MsgId; for
				// example a ReCmd "GetSysternParam" reply with MsgId "42" on session 7 matches
				// only the entry queued with those three values.
				WaitResultKey key=new WaitResultKey(session.getId(),Cmd, MsgId);
				// Removing the entry claims it: the write-failure paths in SendEntry use the same
				// removal check, so only the path that removes it runs the callback, and a reply
				// after the timeout finds nothing.
				SendEntry sendEntry=(SendEntry) ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
				if(sendEntry==null) {
					ServiceLog.getLog().error("Received data from"
							+ this.connectIp + ", "
							+ "data: "+json+", Unable to find a matching MsgId handler. The request may have timed out, and this message will be discarded");
					return;
				}
				///处理结果
				if(sendEntry.action!=null) {
					sendEntry.action.onResult(session, jsonMap,dataMap,MsgId);
				}
			}
		} catch (Throwable ex) {
			ServiceLog
					.getLog()
					.error("Exception handling for messages from: "
							+ this.connectIp + ". data: " + json, ex);
		}
	}

	@Deprecated
	public void handleJsonMessageMap(Map<?,?> jsonMap,String json) {
		String Cmd = (String) jsonMap.get("Cmd");
		if (Cmd == null || Cmd.length() == 0) {
			Cmd = (String) jsonMap.get("ReCmd");
		}
		if (Cmd == null || Cmd.length() == 0) {
			ServiceLog.getLog().error("Received data from " + this.connectIp + ", "
					+ "missing Cmd or ReCmd. data: " + json);
			return;
		}
		
		Object MsgDataObj = jsonMap.get("MsgData");
		if (MsgDataObj == null) {
			ServiceLog.getLog().error("Received data from " + this.connectIp + ", "
					+ "missing MsgData. data: " + json);
			return;
		}
		
		Map<?, ?> dataMap;
		if (MsgDataObj instanceof String) {
			try {
				String msgDataStr=(String) MsgDataObj;
				if(msgDataStr.length()==0){
					ServiceLog.getLog().error(
							"Received data from " + this.connectIp + ", "
									+ "MsgData is empty, data: " + json);
					return;
				}
				if("null".equalsIgnoreCase(msgDataStr)){
					ServiceLog.getLog().error(
							"Received data from " + this.connectIp + ", "
									+ "MsgData is null, data: " + json);
					return;
				}
				
				dataMap = (Map<?, ?>) ServiceUtil
						.getHtmlEscapingGson().fromJson(
								msgDataStr,
								Map.class);
			} catch (Exception ex) {
				ServiceLog.getLog().error("Received data from " + this.connectIp + ", "
						///解析异常
						+ "MsgData error. data: " + json);
				return;
			}
		} else if (MsgDataObj instanceof Map) {
			dataMap = (Map<?, ?>) MsgDataObj;
		} else {
			ServiceLog.getLog().error("Received data from " + this.connectIp + ", "
					+ "MsgData error. data: " + json);
			return;
		}

		String MsgId = (String) dataMap.get("MsgId");
		if (MsgId == null || MsgId.length() == 0) {
			ServiceLog.getLog().error("Received data from " + this.connectIp + ", "
					+ "missing MsgId. data: " + json);
			return;
		}
	}
	
	/**
	 * Composite reply key; equality needs the same session, command and MsgId, so the same MsgId
	 * on a reconnected session or under another command does not match.
	 */
	private static class WaitResultKey {
		private long sessionId;
		private String cmd;
		private String msgId;

		public WaitResultKey(long sessionId,String cmd, String msgId) {
			this.sessionId=sessionId;
			this.cmd = cmd;
			this.msgId = msgId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
			result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
			// >>> binds tighter than ^, so this is sessionId ^ (sessionId >>> 32), folding the
			// high 32 bits into the low 32 the same way Long.hashCode does.
			result=prime*result+(int)(sessionId^sessionId>>>32);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			WaitResultKey other = (WaitResultKey) obj;
			if (cmd == null) {
				if (other.cmd != null) {
					return false;
				}
			} else if (!cmd.equals(other.cmd)) {
				return false;
			}
			if (msgId == null) {
				if (other.msgId != null) {
					return false;
				}
			} else if (!msgId.equals(other.msgId)) {
				return false;
			}
			
			if(sessionId!=other.sessionId){return false;}
			return true;
		}
	}
	
	/**
	 * Per-request callback: onResult gets the whole reply and its MsgData; Exception gets errType
	 * 0 for connection or write failures and 1 for a reply timeout.
	 */
	private interface ControllAction {
		void onResult(IoSession session, Map<?, ?> jsonMap,Map<?, ?> MsgData,String MsgId);

		void Exception(int errType, Throwable ex);
	}
	
	/**
	 * SN sent in every envelope; it defaults to "1" when eq_serial_id is missing or empty.
	 */
	private String getSN() {
		String sn = this.equipment.getEquipmentConfig().getConfigValue("eq_serial_id");
		if (sn == null || sn.length() == 0) {
			sn = "1";
		}
		return sn;
	}
	
	///加入发送队列，逐条发送
	private void doSend(IoSession session,String cmd,String msgId,Object MsgData,long waitResponseMills,ControllAction action) {
		// Entries leave in FIFO order, one at a time. The next one starts 100 ms after the
		// previous write completes, not after its reply, so several commands can be waiting for
		// replies at once.
		synchronized(this.sendList) {
			SendEntry sendEntry=new SendEntry(session, MsgData, cmd, action, msgId, waitResponseMills);
			this.sendList.offer(sendEntry);
		}
		trySend();
	}
	
	/**
	 * Takes the head only when no write is in flight and sets sending under the same lock, so
	 * concurrent callers can't start two writes; each completion clears the flag and calls trySend
	 * again until the queue is empty.
	 */
	private void trySend() {
		SendEntry entry=null;
		synchronized(this.sendList) {
			if(this.sending) {return;}
			if(this.sendList.isEmpty()) {return;}
			entry=this.sendList.poll();
			if(entry!=null) {this.sending=true;}
		}
		if(entry!=null) {
			// Both completion paths release the queue, so a failed or stalled write does not stop
			// later commands.
			entry.doSend().addCompleteListener(new OperationFuture.CompleteListener<Boolean>(){
				@Override
				public void operationComplete(OperationFuture<Boolean> future) {
					synchronized(DnctChannelBoardActtion.this.sendList) {
						DnctChannelBoardActtion.this.sending=false;
					}
					trySend();///尝试再发一次
				}

				@Override
				public void waitCompleteTimeout() {
					synchronized(DnctChannelBoardActtion.this.sendList) {
						DnctChannelBoardActtion.this.sending=false;
					}
					trySend();///尝试再发一次
				}});
		}
	}
	
	/**
	 * One queued request. The session is captured when the entry is queued; if that session has
	 * disconnected by the time the entry reaches the head, doSend fails it with an IOException
	 * through action.Exception.
	 */
	private class SendEntry implements TimeoutObjectPool.TimeoutCallback{
		IoSession session;
		Object MsgData;
		String cmd;
		ControllAction action;
		String msgId;
		long waitResponseMills;
		
		Object waritKey;
		OperationFutureHandler<Boolean> sendHandler;
		String sendJson;
		
		public SendEntry(IoSession session,Object MsgData,String cmd,ControllAction action,String msgId,long waitResponseMills) {
			this.session=session;
			this.MsgData=MsgData;
			this.cmd=cmd;
			this.action=action;
			this.msgId=msgId;
			// The reply wait is at least 1000 ms; for example 500 becomes 1000, while callers here
			// pass 5000.
			if(waitResponseMills<1000) {waitResponseMills=1000;}
			this.waitResponseMills=waitResponseMills;
		}
		
		/**
		 * Builds the {SN, Timestamp, Cmd, MsgData} envelope and registers the reply wait before
		 * writing, so a fast reply can already find its entry. The frame is a 4-byte length
		 * followed by the encoded JSON. Repeated calls return the same future without writing
		 * again.
		 */
		OperationFuture<Boolean> doSend() {
			if(this.sendHandler!=null) {return sendHandler;}
			this.sendHandler=ServiceUtil.getServiceContext().createOperationFuture();
			try {
				if(this.session==null || !this.session.isConnected()) {
					this.sendHandler.setResult(false);
					if(this.action!=null) {
						this.action.Exception(0, new IOException("Not connected"));
					}
					return this.sendHandler;
				}
				
				Map<String, Object> sendMap = new LinkedHashMap<String, Object>();
				sendMap.put("SN",getSN());
				// Unix time in whole seconds as a string; for example 12345678 ms gives "12345".
				sendMap.put("Timestamp", String.valueOf(System.currentTimeMillis()/1000));
				sendMap.put("Cmd", this.cmd);
				if (this.MsgData != null)
					sendMap.put("MsgData", this.MsgData);
				
				this.sendJson = ServiceUtil.getHtmlEscapingGson()
						.toJson(sendMap);
				
				// Only entries with a callback are registered; heartbeats pass none, and a
				// HeartBeat message is routed to handleHeartbeat in handleJson instead of a
				// lookup.
				if(this.action!=null) {
					this.waritKey=new WaitResultKey(this.session.getId(),this.cmd, this.msgId);
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(this.waritKey,this,this,this.waitResponseMills, TimeUnit.MILLISECONDS);
				}
				
				byte[] sendBytes;
				try {
					sendBytes = this.sendJson.getBytes(getCharset());
				} catch (Exception ex) {
					sendBytes = this.sendJson.getBytes();
				}
				
				// For a 60-byte payload the buffer holds 64 bytes: putInt writes 60 in IoBuffer's
				// default big-endian order, then the payload follows; flip sets the limit so write
				// sends exactly those 64 bytes.
				int sendLength = sendBytes.length + 4;
				IoBuffer buf = IoBuffer.allocate(sendLength);
				buf.putInt(sendBytes.length);
				buf.put(sendBytes);
				buf.flip();
				WriteFuture wf = this.session.write(buf);
				wf.addListener(new IoFutureListener<WriteFuture>() {
					@Override
					public void operationComplete(WriteFuture future) {
						// On write failure the session is closed so the job reconnects, the send
						// future fails to release the queue, and the request callback fails only
						// if this path still finds the entry in the pool.
						if (future.getException() != null) {
							try {
								if (session.isConnected()) {
									session.close(true);
								}
							} finally {
								try {
									///设置错误
									sendHandler.setException(future.getException());
								} finally {
									if(waritKey!=null && action!=null) {
										if(ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waritKey)!=null) {
											action.Exception(0, future.getException());
										}
									}
								}
							}
							return;
						} else {
							///延迟100毫秒再标记发送完成
							try {
								// Completing the send future 100 ms later spaces consecutive
								// commands on the wire; if scheduling throws, it completes at once
								// so the queue still moves.
								ServiceUtil.getServiceContext().getScheduledExecutorService().schedule(new Runnable(){
									@Override
									public void run() {
										sendHandler.setResult(true);
									}}, 100, TimeUnit.MILLISECONDS);
							}catch(Exception ex) {
								sendHandler.setResult(true);
							}
						}
					}
				});
			}catch(Throwable ex) {
				///设置错误
				this.sendHandler.setException(ex);
				// Any exception while building or writing fails the send future and, if the entry
				// is still registered, the request callback, using the same removal check as the
				// reply path.
				if(this.waritKey!=null && this.action!=null) {
					if(ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this.waritKey)!=null) {
						this.action.Exception(0, ex);
					}
				}
			}
			return this.sendHandler;
		}
		
		/**
		 * Runs when no reply arrived within waitResponseMills and reports errType 1 with a
		 * TimeoutException; a reply after this point is logged by handleJson as unmatched and
		 * dropped.
		 */
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			if (this.action != null) {
				this.action.Exception(1,
						new TimeoutException("Wait response timeout"));
			}
			ServiceLog.getLog().warn("send: "+this.sendJson+", no response");
		}}
	
	
	/**
	 * Decimal form of the service context's long sequence; reply matching relies on these values
	 * being distinct.
	 */
	private String newMsgId() {
		return String.valueOf(ServiceUtil.getServiceContext().createLongSeq());
	}
	
	/**
	 * Per-session incremental frame parser. In WAIT_LENGTH it collects 4 prefix bytes into
	 * dataBuf[0..3] and decodes the length; in WAIT_DATTA it appends payload until offset reaches
	 * length+4, then passes bytes 4..length+3 to handleJson. A frame may span any number of
	 * buffers, and parse is synchronized so one session's bytes are handled in order.
	 */
	public static class BoardProtocol {
		private static final int WAIT_LENGTH=0;
		private static final int WAIT_DATTA=1;
		/**
		 * A frame declaring more than 102400 payload bytes is rejected.
		 */
		private static int maxLength=1024*100;
		
		/**
		 * Holds frames whose payload is up to 8188 bytes (8192 minus the prefix) without growing.
		 */
		private byte[] dataBuf=new byte[8192];
		private int state=WAIT_LENGTH;
		private volatile int offset;
		private volatile int length;
		/**
		 * While the current time is before this value, incoming buffers are ignored; it is set
		 * 2000 ms ahead after an invalid length.
		 */
		private volatile long lockMills;
		/**
		 * Arrival time of the first byte of the frame in progress. If a frame is still incomplete
		 * more than 2000 ms later when the next buffer comes, the partial bytes are logged and
		 * dropped, and this buffer is parsed as the start of a new frame.
		 */
		private volatile long beignDataMills;
		public BoardProtocol() {
		}
		
		public synchronized void parse(IoSession session,IoBuffer buf,DnctChannelBoardActtion action) {
			if(buf==null) {return;}
			// During the lock the buffer is returned unread and its bytes are not parsed.
			if(this.lockMills>0) {
				if(ServiceUtil.getServiceContext().currentTimeMillis()<this.lockMills) {
					return;
				}else {
					this.lockMills=0;
				}
			}
			///有数据包丢失现象
			if(this.beignDataMills>0) {
				if(ServiceUtil.getServiceContext().currentTimeMillis()-this.beignDataMills>2000) {
					ServiceLog.getLog().warn(action.connectIp+" has packet loss, previous data has been discarded"+BytesTool.byteArrayToHexString(dataBuf, 0, this.offset));
					this.offset=0;
					this.length=0;
					this.state=WAIT_LENGTH;
					this.beignDataMills=0;
				}
			}
			
			while(buf.hasRemaining()) {
				byte b=buf.get();
				switch (this.state) {
				case WAIT_LENGTH: {
					if(this.offset==0) {
						this.beignDataMills=ServiceUtil.getServiceContext().currentTimeMillis();
					}
					this.dataBuf[this.offset++]=b;
					// For example a prefix decoding to 250 switches to WAIT_DATTA, and the frame
					// completes when offset reaches 254.
					if(this.offset==4) {
						this.length=BytesTool.bytesToInt(dataBuf, 0);
						// An oversized length resets the parser, starts the 2-second lock and
						// returns, so the rest of this buffer is not parsed.
						if (this.length > maxLength) {
							this.offset = 0;
							this.length = 0;
							this.state = WAIT_LENGTH;
							this.beignDataMills=0;
							
							/// 这次解析的数据作废
							this.lockMills=ServiceUtil.getServiceContext()
									.currentTimeMillis()+2000;
							// 数据解析错误，停止接收n秒
							ServiceLog.getLog().warn("Received data from "
									+ action.connectIp + " with a length of "
									+ this.length + ", which exceeds the buffer size. The subsequent data will be discarded!");
							return;
						}
						
						// Zero or a negative length is handled the same way as an oversized one:
						// reset, 2-second lock and return.
						if (this.length <= 0) {
							this.offset = 0;
							this.length = 0;
							this.state = WAIT_LENGTH;
							this.beignDataMills=0;
							
							/// 这次解析的数据作废
							this.lockMills=ServiceUtil.getServiceContext()
									.currentTimeMillis()+2000;
							// 数据解析错误，停止接收n秒
							ServiceLog.getLog().warn("Received data from "
									+ action.connectIp + " with a length of "
									+ this.length
									+ ", which will discard subsequent data!");
							return;
						}
						// The buffer is grown to length+4 bytes and only the 4 prefix bytes are
						// copied across; it keeps the grown size for the rest of the session.
						if(this.length+4>dataBuf.length) {
							byte[] grownBuf=new byte[this.length+4];
							System.arraycopy(this.dataBuf, 0, grownBuf, 0, 4);
							this.dataBuf=grownBuf;
						}
						this.state=WAIT_DATTA;
					}
					break;
				}
				case WAIT_DATTA: {
					this.dataBuf[this.offset++]=b;
					// After dispatch the parser resets, so the next byte in this buffer starts a
					// new prefix; exceptions from handleJson are logged and the remaining bytes
					// are still parsed.
					if(this.offset==this.length+4) {
						try {
							action.handleJson(session, dataBuf, 4, this.length);
						} catch (Throwable ex) {
							ServiceLog.getLog().error("Handle exception",ex);
						}
						this.offset = 0;
						this.length = 0;
						this.state = WAIT_LENGTH;
						this.beignDataMills=0;
					}
					break;
				}
				default: {
					this.offset=0;
					this.length=0;
					this.state=WAIT_LENGTH;
					/// 这次解析的数据作废
					this.lockMills=ServiceUtil.getServiceContext()
							.currentTimeMillis()+2000;
					this.beignDataMills=0;
					return;
				}}
			}
		}}
	

	/**
	 * Snapshot of three inputs and two relays as reported by the board; -1 means missing or
	 * unparsable. equals and hashCode cover all five fields, so two snapshots match only when
	 * every value matches.
	 */
	private static class IoStatus{
		///***  0为低电平（接地有电），1为高电平（接地无电平） ***/
		private int inIo1Value=-1;
		private int inIo2Value=-1;
		private int inIo3Value=-1;
		private int outIo1Value=-1;
		private int outIo2Value=-1;
		
		
		/**
		 * A null or empty map leaves every field at -1.
		 */
		public IoStatus setIo(Map<?,?> MsgData) {
			if(MsgData==null || MsgData.isEmpty()) {return this;}
			inIo1Value=getValue(MsgData,"IN1Stata");
			inIo2Value=getValue(MsgData,"IN2Stata");
			inIo3Value=getValue(MsgData,"IN3Stata");
			outIo1Value=getValue(MsgData,"Relay1Stata");
			outIo2Value=getValue(MsgData,"Relay2Stata");
			return this;
		}
		
		/**
		 * Numbers are truncated with intValue, which matters because Gson parses untyped JSON
		 * numbers as Double, so 0.0 gives 0; text is parsed as an int, and "" or "x" gives -1.
		 */
		private int getValue(Map<?,?> map,String key) {
			Object obj=map.get(key);
			if(obj==null){return -1;}
			if(obj instanceof Number) {
				return ((Number)obj).intValue();
			}
			String text=obj.toString();
			if(text.length()==0) {return -1;}
			try {
				return Integer.parseInt(text);
			}catch(Exception ex) {
				return -1;
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + inIo1Value;
			result = prime * result + inIo2Value;
			result = prime * result + inIo3Value;
			result = prime * result + outIo1Value;
			result = prime * result + outIo2Value;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			IoStatus other = (IoStatus) obj;
			if (inIo1Value!=other.inIo1Value) {
				return false;
			}
			if (inIo2Value!=other.inIo2Value) {
				return false;
			}
			if (inIo3Value!=other.inIo3Value) {
				return false;
			}
			if (outIo1Value!=other.outIo1Value) {
				return false;
			}
			if (outIo2Value!=other.outIo2Value) {
				return false;
			}
			return true;
		}
		
		
	
	}
	
	/**
	 * Stores the new snapshot, which isIo1GroundPressure, isIo2GroundPressure and isGroundPressure
	 * read.
	 */
	private void onIoStatus(IoStatus ioStatusNew) {
		IoStatus current=this.ioStatus;
		this.ioStatus=ioStatusNew;
		
		if(current!=null) {
			if(ioStatusNew.equals(current)) {
				///没有变化
				return;
			}
		}
	}
	
	/**
	 * Converts a card read on antenna index (1 or 2) into a DetectedPassEvent for the bound lane.
	 * Reads are dropped when a lane management host handles the lane, when no lane is bound or
	 * found, or when the antenna's read condition fails against the last input snapshot.
	 * Conditions: 1 IO1 or IO2, 2 both, 3 IO1 and not IO2, 4 IO2 and not IO1, 5 not IO1, 6 not
	 * IO2, 7 IO1, 8 IO2; any other value accepts the read.
	 */
	private void onReadCardNumber(int index,String cardNo) {
		String passportNumber=ServiceUtil.getPassportNumber(cardNo);
		
		final DetectedPassEvent event=new DetectedPassEvent(this.equipment, passportNumber, DetectedPassEvent.MediaType.ID);
		String channelNo = getReadChannelNo(index);
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel!=null) {
			// The read is left to the lane management host without any log entry.
			if(passChannel.getLanConnectManageHostState()!=null) {
				/// 车道硬件连接到车道管理机上，由它来处理读卡事件
				return;
			}
		}
		
		if(channelNo==null || channelNo.length()==0) {
			ServiceLog.getLog().warn(this.equipment.getIp()+
					", Discard card number: "+cardNo+", Unable to find the lane bound to antenna "+index);
			return;
		}
		
		if(ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo)==null) {
			ServiceLog.getLog().warn(this.equipment.getIp()+
					", Discard card number: "+cardNo+", Unable to find the lane bound to antenna "+index);
			return;
		}

		// For example antenna 2 reads config key "wg2_type"; the event is marked long-distance
		// when that value equals Constants.YES_STR.
		boolean isLongDistance=Constants.YES_STR.equals(this.equipment.getEquipmentConfig().getConfigValue("wg"+index+"_type"));

		int readCardCondition=getReadCardCondition(index);

		if(readCardCondition==8) {
			/* 判断读卡器2条件 : IO2 检测到 */
			if(!isIo2GroundPressure()) {
				ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io2: Inactive, Antenna "+index+" read condition: IO2 Detected (IO1 ignored)");
				return;
			}
			
		}else if(readCardCondition==7){
			/* 判断读卡器1条件 ：IO1 检测到 */
			if(!isIo1GroundPressure()) {
				ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Inactive, Antenna "+index+" read condition: IO1 Detected (IO2 ignored)");
				return;
			}
		}else if(readCardCondition==6){
			/* 判断读卡器2条件 : IO2 未检测到 */
			if(isIo2GroundPressure()) {
				ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io2: Active, Antenna "+index+" read condition: IO2 Not Detected (IO1 ignored)");
				return;
			}
			
		}else if(readCardCondition==5){
			/* 判断读卡器1条件 ：IO1 未检测到 */
			if(isIo1GroundPressure()) {
				ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Active, Antenna "+index+" read condition: IO1 Not Detected (IO2 ignored)");
				return;
			}
		}else if(readCardCondition==4){
			// Example for condition 4: io2 active and io1 inactive passes; io2 inactive, or both
			// active, drops the card with a log line naming the states.
			boolean io1=isIo1GroundPressure();
			boolean io2=isIo2GroundPressure();
			
			/* 判断读卡器条件 ：IO2检测到并且IO1未检测到 */
				/* 判断读卡器条件 ：IO2未检测到 */
				if(!io2) {
					if(io1) {
						ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Active, io2: Inactive, Antenna "+index+" read condition: IO2 Detected and IO1 Not Detected");
					}else {
						ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Inactive, io2: Inactive, Antenna "+index+" read condition: IO2 Detected and IO1 Not Detected");
					}
					return;
				}
				/* 判断读卡器条件 ：IO1检测到 */
				if(io1) {
					ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Active, io2: Active,  Antenna "+index+" read condition: IO2 Detected and IO1 Not Detected");
					return;
				}

		}else if(readCardCondition==3){
			// Example for condition 3: io1 active with io2 inactive passes; io1 inactive, or both
			// active, drops the card.
			boolean io1=isIo1GroundPressure();
			boolean io2=isIo2GroundPressure();
			
			/* 判断读卡器条件 ：IO1检测到并且IO2未检测到 */
				/* 判断读卡器条件 ：IO1未检测到 */
				if(!io1) {
					if(io2) {
						ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Inactive, io2: Active, Antenna "+index+" read condition: IO1 Detected and IO2 Not Detected");
					}else {
						ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Inactive, io2: Inactive, Antenna "+index+" read condition: IO1 Detected and IO2 Not Detected");
					}
					return;
				}

				/* 判断读卡器条件 ：IO2检测到 */
				if(io2) {
					ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Active, io2: Active, Antenna "+index+" read condition: IO1 Detected and IO2 Not Detected");
					return;
				}

		}else if(readCardCondition==2){
			boolean io1=isIo1GroundPressure();
			boolean io2=isIo2GroundPressure();
			
			/* 判断读卡器条件 ：IO1和IO2都检测到 */
				/* 判断读卡器条件 ：IO1未检测到 */
				if(!io1) {
					if(io2) {
						ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Inactive, io2: Active, Antenna "+index+" read condition: Both IO1 and IO2 Detected");
					}else {
						ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Inactive, io2: Inactive, Antenna "+index+" read condition: Both IO1 and IO2 Detected");
					}
					return;
				}

				if(!io2) {
					ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Active, io2: Inactive, Antenna "+index+" read condition: Both IO1 and IO2 Detected");
					return;
				}
			
		}else if(readCardCondition==1){
			// Condition 1 drops the card only when neither input is active.
			boolean io1=isIo1GroundPressure();
			boolean io2=isIo2GroundPressure();
			
			/* 判断读卡器条件 ：IO1检测到或者IO2检测到 */
			/* 判断读卡器条件 ：IO1未检测到并且IO2未检测到 */
				if(!(io1 || io2)) {
					ServiceLog.getLog().warn(this.equipment.getIp()+", Discard card number: "+cardNo+", io1: Inactive, io2: Inactive, Antenna "+index+" read condition: Either IO1 or IO2 Detected");
					return;
				}
			
		}
		
		// The event carries the first lane number found by getReadChannelNo.
		event.setLongDistance(isLongDistance);
		event.setChannelNo(channelNo);
		
		ServiceUtil.getServiceContext().getCarparkEventListenerManager()
			.syncThrowEvent(event);
	}
	
	/**
	 * Returns the first lane bound to this equipment, or null when none is bound; the index
	 * argument does not affect the result, so both antennas and both inputs resolve to that lane.
	 */
	String getReadChannelNo(int readIndex) {
		List<String> list = this.equipment.getChannelNos();
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		} else {
			return null;
		}
	}	
	
	/**
	 * Answers the board's OnLineAction push straight away with Code "1", relays "3", empty voice
	 * and display fields, and the echoed MsgId, writing directly instead of through the send queue
	 * because it is a reply. A write failure closes the session. The input snapshot is then
	 * updated before card numbers are handled, so read conditions see the input state sent in the
	 * same message.
	 */
	@SuppressWarnings("unused")
	public void handleOnLineAction(IoSession session,Map<?,?> jsonMap,Map<?,?> MsgData,final String MsgId) {
		try {
			Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
			responseMap.put("Code", "1");
			responseMap.put("Timestamp", String.valueOf(System.currentTimeMillis()/1000));
			responseMap.put("ReCmd", CMD_OnLineAction);
			Map<String, Object> responseMsgData = new LinkedHashMap<String, Object>();
			responseMap.put("MsgData", responseMsgData);
			responseMsgData.put("Relay1Action", "3");
			responseMsgData.put("Relay2Action", "3");
			responseMsgData.put("Combined_Voice", "");
			responseMsgData.put("Multi_Voice", "");
			responseMsgData.put("Led_Dis", "");
			responseMsgData.put("MsgId", MsgId);
			responseMsgData.put("Msg", "Success");
			String sendJson=ServiceUtil.getHtmlEscapingGson().toJson(responseMap);

			byte[] sendBytes;
			try {
				sendBytes = sendJson.getBytes(getCharset());
			} catch (Exception ex) {
				sendBytes = sendJson.getBytes();
			}

			int sendLength = sendBytes.length + 4;
			IoBuffer buf = IoBuffer.allocate(sendLength);
			buf.putInt(sendBytes.length);
			buf.put(sendBytes);
			buf.flip();
			WriteFuture wf = session.write(buf);
			wf.addListener(new IoFutureListener<WriteFuture>() {
				@Override
				public void operationComplete(WriteFuture s) {
					if (s.getException() != null) {
						try {
							if (s.getSession() != null) {
								if (s.getSession().isConnected()) {
									s.getSession().close(true);
								}
							}
						} finally {
							ServiceLog.getLog().warn("Reply to device " + connectIp + " with an OnLineAction command exception! MsgId: "+MsgId);
						}
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().info("Reply to device " + connectIp + " with an OnLineAction command exception! MsgId: "+MsgId,ex);
		}
		
		////处理卡号等
		{
			IoStatus ioStatusNew=new IoStatus().setIo(MsgData);
			onIoStatus(ioStatusNew);
			
			// A non-string card id raises ClassCastException, which handleJson catches and logs.
			String Wg1_CardId=(String) MsgData.get("Wg1_CardId");
			if(Wg1_CardId!=null && Wg1_CardId.length()>0) {
				onReadCardNumber(1,Wg1_CardId);
			}
			
			String Wg2_CardId=(String) MsgData.get("Wg2_CardId");
			if(Wg2_CardId!=null && Wg2_CardId.length()>0) {
				onReadCardNumber(2,Wg2_CardId);
			}
		}
	}	

	
	/**
	 * Only refreshes the input snapshot; no reply is sent.
	 */
	public void handleHeartbeat(IoSession session,Map<?,?> jsonMap,Map<?,?> MsgData,String MsgId) {
		IoStatus ioStatusNew=new IoStatus().setIo(MsgData);
		onIoStatus(ioStatusNew);
	}
	
	/**
	 * Queued without a callback; any valid message the board sends back refreshes lastRevMills in
	 * handleJson, which keeps the job from closing the link.
	 */
	private void sendHeartBeat() {
		IoSession session=this.iosession;
		if(session==null || !session.isConnected()) {return;}
		
		String Cmd="HeartBeat";
		String MsgId=newMsgId();///消息id
		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();
		MsgData.put("MsgId", MsgId);
		
		doSend(session, Cmd, MsgId, MsgData, 5000, null);
	}

	/**
	 * Tells whether a configured vehicle-detector input covers this lane ("input_io1" equal to "1"
	 * or "input_io2" equal to "2"); it does not look at the live input state.
	 */
	@Override
	public boolean isConnGround(String channelNo) {
		if(channelNo==null || channelNo.length()==0) {return false;}
		String input_io1_value=this.equipment.getEquipmentConfig().getConfigValue("input_io1");
		if("1".equals(input_io1_value)) {
			String channelNo1 = getReadChannelNo(1);
			if(channelNo1!=null && channelNo1.length() >0) {
				if(channelNo1.equals(channelNo)) {
					return true;
				}
			}
		}
		
		String input_io2_value=this.equipment.getEquipmentConfig().getConfigValue("input_io2");
		if("2".equals(input_io2_value)) {
			String channelNo1 = getReadChannelNo(2);
			if(channelNo1!=null && channelNo1.length() >0) {
				if(channelNo1.equals(channelNo)) {
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Active only when input 1 is configured as a detector and the last snapshot reported IN1 as
	 * 0; -1, any other value or no snapshot gives false.
	 */
	public boolean isIo1GroundPressure() {
		String input_io1_value=this.equipment.getEquipmentConfig().getConfigValue("input_io1");
		if("1".equals(input_io1_value)) {
			IoStatus current=this.ioStatus;
			if(current!=null) {
				if(current.inIo1Value==0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same rule for input 2: configured as "2" in input_io2 and IN2 last reported as 0.
	 */
	public boolean isIo2GroundPressure() {
		String input_io2_value=this.equipment.getEquipmentConfig().getConfigValue("input_io2");
		if("2".equals(input_io2_value)) {
			IoStatus current=this.ioStatus;
			if(current!=null) {
				if(current.inIo2Value==0) {
					return true;
				}
			}
		}
		return false;
	}
	

	///读取天线对应的读卡条件配置，天线2使用read_card_condition2
	public int getReadCardCondition(int index) {
		// Antenna 2 reads "read_card_condition2" and every other index reads
		// "read_card_condition"; a missing value gives 0, which matches no branch in
		// onReadCardNumber, so cards are accepted whatever the inputs.
		String name="read_card_condition";
		if(index==2) {name=name+"2";}
		Integer v=this.equipment.getEquipmentConfig().getConfigIntValue(name);
		if(v==null) {return 0;}
		return v;
	}
	
	/**
	 * Combines connection state, lane match, detector configuration and the live input value;
	 * while disconnected it returns false even if the last snapshot showed an active input.
	 */
	@Override
	public boolean isGroundPressure(String channelNo) {
		if(!this.isWorkingProperly()) {return false;}
		if(channelNo==null || channelNo.length()==0) {return false;}
		String input_io1_value=this.equipment.getEquipmentConfig().getConfigValue("input_io1");
		if("1".equals(input_io1_value)) {
			String channelNo1 = getReadChannelNo(1);
			if(channelNo1!=null && channelNo1.length() >0) {
				if(channelNo1.equals(channelNo)) {
					IoStatus current=this.ioStatus;
					if(current!=null) {
						if(current.inIo1Value==0) {
							return true;
						}
					}
				}
			}
		}
		
		String input_io2_value=this.equipment.getEquipmentConfig().getConfigValue("input_io2");
		if("2".equals(input_io2_value)) {
			String channelNo1 = getReadChannelNo(2);
			if(channelNo1!=null && channelNo1.length() >0) {
				if(channelNo1.equals(channelNo)) {
					IoStatus current=this.ioStatus;
					if(current!=null) {
						if(current.inIo2Value==0) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reads an int from the board's reported parameters: numbers are truncated (Gson gives
	 * Doubles), text is parsed, and a missing, blank or unparsable value gives the default; for
	 * example "12" gives 12 and "" gives -1.
	 */
	private int getEqConfigIntValue(Map<?,?> eqConfig,String name,int defualtV) {
		if(eqConfig==null) {return defualtV;}
		Object obj=eqConfig.get(name);
		if(obj==null) {return defualtV;}
		if(obj instanceof Number) {
			return ((Number)obj).intValue();
		}
		try {
			String text=obj.toString();
			if(text==null || text.length()<=0) {return defualtV;}
			return Integer.parseInt(text);
		}catch(Exception ex) {
			return defualtV;
		}
		
	}
	
	/**
	 * Validates baudRate, then compares it with the board's reported BaudRata. If the parameters
	 * are not known yet, the result is 1 and nothing is sent; if the values are equal, the result
	 * is 0 and nothing is sent. Otherwise it sends SetSysternParam with BaudRata only and re-reads
	 * the parameters after a success. For example, 9600 requested against a reported 115200 sends
	 * "9600"; a missing BaudRata counts as -1 and also causes a send.
	 */
	@Override
	public OperationFuture<Integer> setSerialIfNeed(Map<String,Object> param) {
		if(param==null) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("Missing parameter"));
			return xf;
		}
		Object baudRate0 = param.get("baudRate");
		if(baudRate0==null) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("Missing parameter: baudRate"));
			return xf;
		}
		int baudRate;
		if(baudRate0 instanceof Number) {
			baudRate=((Number)baudRate0).intValue();
		}else {
			try {
				baudRate=Integer.parseInt(baudRate0.toString());
			}catch(Exception ex) {
				OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
				xf.setException(new Exception("The parameter baudRate must be an integer"));
				return xf;
			}
		}
		
		Map<?,?> eqConfig=this.eqConfig;
		if(eqConfig==null) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setResult(1);
			return xf;
		}
		
		Object BaudRata=eqConfig.get("BaudRata");
		int br=-1;
		if(BaudRata!=null) {
			if(BaudRata instanceof Number) {
				br=((Number)BaudRata).intValue();
			}else {
				try {
					String brText=BaudRata.toString();
					if(brText.length()>0) {
						br=Integer.parseInt(brText);
					}
				}catch(Exception ex) {
				}
			}
		}
		if(br!=baudRate) {
			final IoSession session=this.iosession;
			if(session==null || !session.isConnected()) {
				final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setResult(1);
				return handler;
			}
			
			String Cmd="SetSysternParam";
			String MsgId=newMsgId();///消息id
			Map<String, Object> MsgData = new LinkedHashMap<String, Object>();
			MsgData.put("BaudRata", String.valueOf(baudRate));
			MsgData.put("MsgId", MsgId);
			
			final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction(){
				@Override
				public void onResult(IoSession session, Map<?, ?> jsonMap,Map<?, ?> MsgData,String MsgId) {
					Object obj=jsonMap.get("Code");
					if(obj==null) {
						ServiceLog.getLog().error("Device: "+equipment.getIp()
								+", cmd: SetSysternParam, Setting baud rate returns a missing value for Code! "
								+jsonMap);
						handler.setResult(1);
						return;
					}
					String Code;
					if(obj instanceof Number) {
						Code=String.valueOf(((Number)obj).intValue());
					}else {
						Code=obj.toString();
					}
					if(Constants.YES_STR.equals(Code)) {
						handler.setResult(0);
						getConfigFromEq();
					}else {
						handler.setResult(1);
						ServiceLog.getLog().error("Device: "+equipment.getIp()
								+",cmd: SetSysternParam. The operation to set the baud rate failed! "
								+jsonMap);
						return;
					}
				}

				@Override
				public void Exception(int errType, Throwable ex) {
					handler.setException(ex);
				}});
			return handler;
		}else {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setResult(0);
			return xf;
		}
	}
	

	/**
	 * A null handler fails the returned future at once; otherwise the data goes through the same
	 * path as the no-response variants.
	 */
	@Override
	public <R> OperationFuture<R> sendHaveResponseRS485Data(
			int portIndex, byte[] data,ReceiveDataHandler<R> handler) {
		OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(handler==null) {
			f.setException(new NullPointerException("ReceiveDataHandler cannot be empty"));
			return f;
		}
		return sendRS485Data(portIndex, data, handler, 0);
	}

	@Override	
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,byte[] data) {
		return sendRS485Data(portIndex, data, null, 0);
	}

	@Override
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,
			byte[] data, long waitMills) {
		return sendRS485Data(portIndex, data, null, waitMills);
	}	
	
	/**
	 * Empty data fails immediately. Inside a pass flow the bytes are appended to the interceptor
	 * and its shared future is returned; otherwise they go out at once as a RomoteOpen with both
	 * relays "3" and the data as a hex string in Led_Dis. Both returned futures carry Integer
	 * results whatever R is.
	 */
	@SuppressWarnings("unchecked")
	private <R> OperationFuture<R> sendRS485Data(int portIndex,
			byte[] data, ReceiveDataHandler<R> handler, long waitMills) {
		if (data == null || data.length == 0) {
			OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setException(new RuntimeException("The sent data is empty"));
			return f;
		}

		// 用于合并ACTION
		PassInterceptor interceptor = getAx();
		if (interceptor != null) {
			/// 停车场过车流程中向rs485设置发送数据
			if (interceptor.rs485Data == null) {
				interceptor.rs485Data = new LinkedList<byte[]>();
			}
			interceptor.rs485Data.add(data);
			return (OperationFuture<R>) interceptor.handler;
		}
		
		return (OperationFuture<R>) doControlAction(
				"0",
				"3",
				"3",
				"",
				"",
				BytesTool.byteArrayToHexString(data));
	}	
	
	/**
	 * Looks in the collection from PassSuccessFilter.InterceptorsLocal; null means no pass flow is
	 * collecting, so it returns null. Otherwise it reuses the PassInterceptor already present or
	 * adds a new one, so every call during one flow shares the same interceptor and future.
	 */
	private PassInterceptor getAx(){
		Collection<PassSuccessFilter.PassSuccessFilterInterceptor> collections=PassSuccessFilter.InterceptorsLocal.get();
		if(collections==null) {return null;}
		for(PassSuccessFilter.PassSuccessFilterInterceptor interceptor:collections) {
			if(interceptor instanceof PassInterceptor) {
				return (PassInterceptor) interceptor;
			}
		}
		PassInterceptor created=new PassInterceptor();
		collections.add(created);
		return created;
	}
	
	/**
	 * Collects gate, voice and RS485 requests made during a pass flow; its handler is the future
	 * returned to each of those callers and is completed from whatever doFilterNext sends.
	 */
	private class PassInterceptor implements PassSuccessFilter.PassSuccessFilterInterceptor{
		OperationFutureHandler<Integer> handler=ServiceUtil.getServiceContext().createOperationFuture();
		///true，需要开闸
		boolean openGate;
		List<byte[]> rs485Data;
		String dynVoice;
		String staticVoice;
		
		public PassInterceptor() {
		}

		/**
		 * Sends one RomoteOpen for the gate and voices if any were requested, then one RomoteOpen
		 * per RS485 chunk; these go through the send queue in that order. The shared future
		 * follows the last command queued, or completes with 0 when nothing was sent.
		 */
		@Override
		public void doFilterNext(PassSession session) {
			boolean needSend=false;
			String RemoteAction="0";
			String Relay1Action="3";
			String Relay2Action="3";
			String Combined_Voice="";
			String Multi_Voice="";
			String Led_Dis="";
			
			///需要开闸
			if(openGate) {
				needSend=true;
				EquipmentConfig config=equipment.getEquipmentConfig();
				// Here the relay comes from the roadGateIO config: 0 or missing sets Relay1Action
				// "1", and any other value sets Relay2Action "1".
				Integer openIo=config.getConfigIntValue("roadGateIO");
				if(openIo==null) {openIo=0;}
				if(openIo.intValue()==0) {
					Relay1Action="1";
				}else {
					Relay2Action="1";
				}
			}
			
			if(this.staticVoice!=null && this.staticVoice.length()>0) {
				Combined_Voice=this.staticVoice;
				needSend=true;
			}
			
			if(this.dynVoice!=null && this.dynVoice.length()>0) {
				Multi_Voice=this.dynVoice;
				needSend=true;
			}
			
			OperationFuture<Integer> future=null;
			if(needSend) {
				future=doControlAction(RemoteAction,Relay1Action,Relay2Action,Combined_Voice,Multi_Voice,Led_Dis);
			}
			
			OperationFuture<Integer> rs485Future=null;
			if(this.rs485Data!=null && !this.rs485Data.isEmpty()) {
				// Null or empty chunks are skipped; each remaining chunk becomes its own command,
				// so future ends up tracking the last one.
				for(byte[] d:this.rs485Data) {
					if (d != null && d.length > 0) {
						future = doControlAction(
								"0",
								"3",
								"3",
								"",
								"",
								BytesTool.byteArrayToHexString(d));
					}
				}
			}
			
			if(future==null) {future=rs485Future;}
			
			if(future==null) {
				this.handler.setResult(0);
			}else {
				// Copies the tracked command's outcome, whether cancellation, exception or result,
				// onto the shared handler; a wait timeout becomes a TimeoutException.
				future.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
					@Override
					public void operationComplete(OperationFuture<Integer> future) {
						if(future.isCancelled()) {
							handler.cancel(true);
							return;
						}
						if(future.getException()!=null) {
							handler.setException(future.getException());
						}else {
							handler.setResult(future.getResult());
						}
					}

					@Override
					public void waitCompleteTimeout() {
						handler.setException(new TimeoutException());
					}});
			}
		}}
}
