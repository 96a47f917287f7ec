/*
 * Drives a TCP-connected channel control board that switches barrier relays, plays voices, passes
 * RS485 data and reports card reads and input levels. A periodic job (doJobRun) keeps one MINA
 * connection alive. It reconnects when the address changes, when the board goes silent or when a
 * connect hangs, sends heartbeats, and writes open delay, read-card delay and volume to the board
 * when they differ from what it reported. Outgoing commands are JSON envelopes framed by a 4-byte
 * length and queued through doSend so only one write is in flight. Replies are matched by session
 * id, command and MsgId in the shared timeout pool. Incoming bytes are reassembled by the
 * per-session BoardProtocol and dispatched by handleJson. When a pass-success interceptor
 * collection is present, gate, voice and RS485 requests are gathered into an Ax and sent together
 * when the filter chain proceeds.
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
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionE0;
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

/**
 * The Class DnctChannelBoardActtion.
 */
public class DnctChannelBoardActtion extends AbstractEquipmentAction implements IoHandler,
		EquipmentConfigChanngedListener, RoadBarrierAction,
		CarparkLoudspeakerAction, DynLoudspeakerAction, InputIoDetectedAction,
		CameraUartAction {
	
	/** The job task handle. */
	private ScheduledFuture<?> jobTaskHandle;
	
	/** The job task. */
	private JobTask jobTask;
	
	/** The iosession. */
	private volatile IoSession iosession;// tcp连接句柄
	
	/** The last rev mills. */
	private volatile long lastRevMills;// 上次收到消息的时间戳记（毫秒）
	
	/** The connect ip. */
	private String connectIp;// 连接的地址
	
	/** The connect port. */
	private int connectPort;// 连接的端口
	
	/** The conn address. */
	private InetSocketAddress connAddress;// 连接的地址
	
	/** The connecting mills. */
	private long connectingMills;// 连接发起的时间戳记（毫秒）
	
	/** The connect future. */
	private ConnectFuture connectFuture;// 连接句柄
	
	/** The stopped. */
	private boolean stopped;// 是否停止了

	/** The Constant CMD_OnLineAction. */
	private static final String CMD_OnLineAction = "OnLineAction";
	
	/** The Constant CMD_HeartBeat. */
	private static final String CMD_HeartBeat = "HeartBeat";

	/** The send list. */
	private LinkedList<SendEntry> sendList = new LinkedList<SendEntry>();
	
	/** The sending. */
	private volatile boolean sending;

	/** The Constant BoardProtocolName. */
	private static final String BoardProtocolName = "BoardProtocol";
	
	/** The io status. */
	private volatile IoStatus ioStatus;
	
	/** The static loud speaker service action. */
	private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;
	
	/** The current volume. */
	private Volume currentVolume;
	
	/** The eq config. */
	private Map<?, ?> eqConfig;
	
	/** The volume setting mills. */
	private volatile long volumeSettingMills;

	/**
	 * Can play voice.
	 *
	 * @return true, if successful
	 */
	private boolean canPlayVoice() {
		// Returns true when no volume schedule is known yet, so voices play before the first
		// volume is loaded; otherwise playback is blocked only when the volume for the current
		// period is 0.
		Volume volume = this.currentVolume;
		if (volume == null) {
			return true;
		}

		boolean night;
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		// Times are compared as minutes since midnight: for a day window 07:30 to 22:00, begin is
		// 450 and end is 1320, and 23:15 gives 1395, which falls outside and counts as night.
		int v = hour * 60 + min;
		int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();

		// Both ends of the window are inclusive. A window whose begin is later than its end
		// matches no minute, so every time of day counts as night.
		if (v >= begin && v <= end) {
			// 正常音量
			night = false;
		} else {
			// 夜晚音量
			night = true;
		}

		if (night) {
			if (volume.getNightVolume() == 0) {
				return false;
			}
		} else {
			if (volume.getDayVolume() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Instantiates a new dnct channel board acttion.
	 *
	 * @param equipment the equipment
	 * @param driver the driver
	 */
	public DnctChannelBoardActtion(Equipment equipment, EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
	}

	/**
	 * Start.
	 */
	synchronized void start() {
		// Clearing stopped first lets setSession accept a new connection again after an earlier
		// stop.
		this.stopped = false;

		// The null check makes repeated start calls schedule only one job; stop clears the handle,
		// so a later start schedules a fresh one.
		if (jobTaskHandle == null) {
			this.jobTask = new JobTask() {
				protected void doRun() throws Exception {
					DnctChannelBoardActtion.this.doJobRun();
				}
			};
			// The job first runs after 100 ms and then every 3000 ms; the 2500 ms heartbeat and
			// 7000 ms silence thresholds in doJobRun are checked at this cadence.
			jobTaskHandle = ServiceUtil.getServiceContext().schedule(jobTask,
					100, 3000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Stop.
	 */
	synchronized void stop() {
		// Repeated stop calls return here without touching the job, the session or a pending
		// connect.
		if (this.stopped) {
			return;
		}
		this.stopped = true;
		if (this.jobTaskHandle != null) {
			// cancel(true) may interrupt a tick that is blocked waiting for a SetSysternParam
			// reply.
			this.jobTaskHandle.cancel(true);
			this.jobTaskHandle = null;
		}
		if (this.iosession != null && this.iosession.isConnected()) {
			this.iosession.close(true);
		}

		// A connect that is still pending is cancelled; one that completes anyway reaches
		// setSession, which closes it because stopped is set.
		ConnectFuture connecting = this.connectFuture;
		if (connecting != null && !connecting.isDone()) {
			connecting.cancel();
		}
	}
	//获取端口
	private int getPort() {
		// Falls back to 1007 when the config has no port or a value outside 1..65534; 65535 itself
		// is rejected by the strict upper bound.
		int port = 1007;
		Integer p = this.equipment.getEquipmentConfig().getConfigIntValue(
				"port");
		if (p != null && p.intValue() > 0 && p.intValue() < 65535) {
			port = p;
		}
		return port;
	}

	/**
	 * 用于检测连接状态，以及连接服务器
	 */
	private void doJobRun() {
		// The address is read from the equipment on every tick, so an IP or port change in the
		// config is picked up here and forces a reconnect.
		String connIp = equipment.getIp();
		int port = getPort();

		IoSession session = this.iosession;
		boolean connected = (session != null && session.isConnected());

		// Liveness is judged by lastRevMills, which handleJson refreshes only for well-formed
		// messages; 7000 ms of silence gives the board a couple of heartbeat rounds to answer
		// before the session is dropped.
		if (connected) {
			// 以前已经连接上
			if (connIp == null || !connIp.equals(connectIp)
					|| port != connectPort) {
				// 连接地址修改了，需要关闭旧连接
				session.close(true);
				connected = false;
			} else if (ServiceUtil.getServiceContext().currentTimeMillis()
					- lastRevMills >= 7000) {
				// 长时间未收消息，认为连接有问题
				session.close(true);
				connected = false;
			}
		}

		// A pending connect gets 20000 ms before it is cancelled; until then the tick returns
		// without starting a second attempt.
		if (!connected) {
			ConnectFuture connecting = this.connectFuture;
			if (connecting != null && !connecting.isDone()) {
				// 处于连接状态
				if (ServiceUtil.getServiceContext().currentTimeMillis()
						- this.connectingMills < 20000) {
					// 不到 20 秒，继续等待
					return;
				}
				// 超过 20 秒，认为连接失败
				connecting.cancel();
				this.connectFuture = null;
			}

			// With no IP configured the board is simply left disconnected, and each tick checks
			// again.
			if (connIp == null || connIp.length() == 0) {
				// 未设置IP
				return;
			}

			// The new target is recorded before connecting so the next tick compares the
			// configured address against it; any exception while building the address abandons
			// this tick.
			try {
				this.connectIp = connIp;
				this.connectPort = port;
				this.connAddress = new InetSocketAddress(this.connectIp,
						this.connectPort);
			} catch (Exception ex) {
				return;
			}
			// 开始连接
			doConnect(this.connAddress);
		} else {
			// Heartbeats go out only after 2500 ms without a received message, so a board that
			// keeps sending OnLineAction messages is not probed.
			long d = ServiceUtil.getServiceContext().currentTimeMillis()
					- lastRevMills;
			if (d >= 2500) {
				sendHeartBeat();
			}

			// eqConfig is cleared by doConnect on every new connection and filled by a successful
			// GetSysternParam reply. Until it is present no comparison is made, and this request
			// is fired without waiting for it.
			if (eqConfig == null) {
				getConfigFromEq();
			} else {
				// Desired values come from the equipment config clamped to 1..255 and 1..60.
				// Device values default to -1 when absent, so a reply lacking a key always counts
				// as different and triggers a write.
				int openDelay = getOpenDelayValue();
				int readCardDelay = getReadCardDelayValue();
				// 对比配置，是否需要修改配置
				int deviceReadCardDelay = getEqConfigIntValue(eqConfig,
						"ReadCardDelay", -1);
				int deviceOpenDelay = getEqConfigIntValue(eqConfig,
						"OpenDelay", -1);
				int deviceVoiceVaule = getEqConfigIntValue(eqConfig,
						"VoiceVaule", -1);

				// voiceVaule ends up either as the 1..10 level derived from the scheduled volume
				// or as the device's own value, and in the second case it can never cause a
				// mismatch.
				final int voiceVaule;
				{
					Integer voice = null;
					ApplicationService as = (ApplicationService) ServiceUtil
							.getServiceContext().getService(
									ApplicationService.class);
					// currentVolume is seeded here only once; after that it changes only through a
					// successful setVolume, and canPlayVoice reads it.
					Volume volume = as.getVolume(equipment);
					if (volume != null) {
						if (this.currentVolume == null) {
							this.currentVolume = volume;
						}
						// 已经修改音量，需要6秒钟之后才能再次发起设置操作
						if (ServiceUtil.getServiceContext().currentTimeMillis()
								- this.volumeSettingMills > 6 * 1000) {
							// Within 6 s of setVolume0 stamping volumeSettingMills the scheduled
							// volume is not pushed, so a manual change is not overwritten while
							// its confirmation and config re-read are in flight.
							voice = getVolumeBytes(volume);
						}
					}

					// 无音量配置，或刚设置过音量，沿用设备值
					if (voice == null) {
						voice = deviceVoiceVaule;
					}
					voiceVaule = voice;
				}

				// Only the parameters that differ go into MsgData, in LinkedHashMap insertion
				// order, followed by the MsgId; for example, config openDelay 3 against device 1,
				// with the others equal, sends only OpenDelay "3".
				if (openDelay != deviceOpenDelay
						|| readCardDelay != deviceReadCardDelay
						|| voiceVaule != deviceVoiceVaule) {
					String Cmd = "SetSysternParam";// 设置参数
					final String MsgId = newMsgId();
					StringBuilder sbr = new StringBuilder();

					Map<String, Object> MsgData = new LinkedHashMap<String, Object>();
					if (openDelay != deviceOpenDelay) {
						MsgData.put("OpenDelay", String.valueOf(openDelay));
						sbr.append("OpenDelay 变化，设备值是：").append(deviceOpenDelay)
								.append(", 修改为：").append(openDelay);
					}
					if (readCardDelay != deviceReadCardDelay) {
						MsgData.put("ReadCardDelay",
								String.valueOf(readCardDelay));
						if (sbr.length() > 0) {
							sbr.append(", ");
						}
						sbr.append("ReadCardDelay 变化，设备值是：")
								.append(deviceReadCardDelay).append(", 修改为：")
								.append(readCardDelay);
					}
					if (voiceVaule != deviceVoiceVaule) {
						MsgData.put("VoiceVaule", String.valueOf(voiceVaule));
						if (sbr.length() > 0) {
							sbr.append(", ");
						}
						sbr.append("VoiceVaule 变化，设备值是：")
								.append(deviceVoiceVaule).append(", 修改为：")
								.append(voiceVaule);
					}

					// 发现参数变化
					ServiceLog.getLog().info(
							"发现参数变化! 这将设置 SetSysternParam， " + sbr);
					// 设置 msgid
					MsgData.put("MsgId", MsgId);

					// The tick thread waits on this handler below, so the device's reply, a
					// timeout or a send failure decides how long this tick blocks.
					final OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
							.getServiceContext().createOperationFuture();
					doSend(session, Cmd, MsgId, MsgData, 5000,
							new ControllAction() {
								public void onResult(IoSession session,
										Map<?, ?> jsonMap, Map<?, ?> MsgData,
										String MsgId) {
									// Gson parses JSON numbers in an untyped Map as Double, so a
									// numeric Code of 1 arrives as 1.0; converting through
									// intValue yields "1" before it is compared with
									// Constants.YES_STR.
									Object obj = jsonMap.get("Code");
									if (obj == null) {
										// 错误
										ServiceLog
												.getLog()
												.error("设备: "
														+ DnctChannelBoardActtion.this.equipment
																.getIp()
														+ ", SetSysternParam 设置参数返回缺少Code! "
														+ jsonMap);
										// A missing or non-matching Code completes with 1 rather
										// than an exception, so the tick treats it as a plain
										// failure.
										handler.setResult(1);// 错误
									} else {
										String Code;
										if (obj instanceof Number) {
											Code = String
													.valueOf(((Number) obj)
															.intValue());
										} else {
											Code = obj.toString();
										}
										if (Constants.YES_STR.equals(Code)) {
											handler.setResult(0);
										} else {
											// 错误
											handler.setResult(1);
											ServiceLog.getLog().error(
													"设备: "
															+ DnctChannelBoardActtion.this.equipment
																	.getIp()
															+ ", SetSysternParam 设置参数操作失败! "
															+ jsonMap);
										}
									}
								}

								public void Exception(int errType, Throwable ex) {
									handler.setException(ex);
								}
							});
					try {
						// Waits up to 6 s, one second longer than the 5000 ms response timeout, so
						// the timeout callback normally completes the handler first; any exception
						// here is swallowed and the next tick compares again.
						Integer result = handler.get(6, TimeUnit.SECONDS);
						if (result != null && result == 0) {
							ServiceLog.getLog().info(
									"设置参数成功! SetSysternParam success");
							// 重新装载配置
							Map<?, ?> map = (Map<?, ?>) getConfigFromEq().get(
									6, TimeUnit.SECONDS);
							if (map != null) {
								ServiceLog.getLog().info("重新装载配置! " + map);
							}
						}
					} catch (Exception ex) {
					}
				}
			}// end if
		}// end if
	}

	private int getOpenDelayValue() {
		// Missing, non-positive or unreadable values become 1 and values above 255 become 255; for
		// example, a configured 300 is sent as 255.
		try {
			// 配置1-255
			Integer delay = this.equipment.getEquipmentConfig()
					.getConfigIntValue("openDelay");
			if (delay == null) {
				return 1;
			}
			if (delay < 1) {
				return 1;
			}
			if (delay > 255) {
				return 255;
			}
			return delay;
		} catch (Exception ex) {
			return 1;
		}
	}

	private int getReadCardDelayValue() {
		// The same clamping over 1..60: a configured 90 is sent as 60 and 0 is sent as 1.
		try {
			// 配置1-60
			Integer delay = this.equipment.getEquipmentConfig()
					.getConfigIntValue("readCardDelay");
			if (delay == null) {
				return 1;
			}
			if (delay < 1) {
				return 1;
			}
			if (delay > 60) {
				return 60;
			}
			return delay;
		} catch (Exception ex) {
			return 1;
		}
	}

	/**
	 * Do connect.
	 *
	 * @param address the address
	 */
	private void doConnect(final InetSocketAddress address) {
		// Any earlier pending attempt is cancelled so at most one connect is outstanding.
		ConnectFuture connecting = this.connectFuture;
		if (connecting != null && !connecting.isDone()) {
			connecting.cancel();
		}

		// connectingMills starts the 20000 ms window that doJobRun uses to abandon a hanging
		// connect.
		this.connectingMills = ServiceUtil.getServiceContext()
				.currentTimeMillis();
		// Clearing eqConfig forces a fresh GetSysternParam after connecting, so the parameter
		// comparison never uses values read on an earlier connection.
		this.eqConfig = null;
		// 开始连接
		connectFuture = ServiceUtil
				.getServiceContext()
				.getTcpConnectContext()
				.getNioSocketConnector()
				.connect(address,
						(ioSession, t) -> {
							// setSession must run before the heartbeat and the config request,
							// because both read this.iosession and return early without a
							// connected session.
							DnctChannelBoardActtion.this.setSession(ioSession);
							// 先设置心跳包，再读配置
							DnctChannelBoardActtion.this.sendHeartBeat();
							DnctChannelBoardActtion.this.getConfigFromEq();
							return;
						});

		// The listener clears connectFuture on every completion, success or failure, so doJobRun's
		// pending check sees only attempts still in progress; failures are only logged and retried
		// on a later tick.
		connectFuture.addListener(new IoFutureListener<ConnectFuture>() {
			public void operationComplete(ConnectFuture f) {
				try {
					if (f.getException() != null) {
						// 连接失败
						ServiceLog.getLog().error(
								"连接设备：" + address + " 失败!  "
										+ f.getException().getMessage());
					}
				} catch (Throwable ex) {
				}

				DnctChannelBoardActtion.this.connectFuture = null;
			}
		});
	}

	/**
	 * Sets the session.
	 *
	 * @param session the new session
	 */
	private synchronized void setSession(IoSession session) {
		// A connection that completes after stop is closed at once and never becomes the active
		// session.
		if (stopped) {
			session.close(true);
			return;
		}

		// Starting lastRevMills at connect time gives the new session the full 7000 ms before
		// doJobRun may drop it for silence.
		this.lastRevMills = ServiceUtil.getServiceContext()
				.currentTimeMillis();
		// Each session gets its own parser, so a partial frame from an old connection never mixes
		// with bytes from a new one; messageReceived looks the parser up under this attribute
		// name.
		session.setAttribute(BoardProtocolName, new BoardProtocol());// 设置协议处理句柄
		// Stores this instance on the session under this key so that code reading the attribute
		// can reach this handler.
		session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		this.iosession = session;
	}

	public boolean isWorkingProperly() {
		// Only a live connection counts. This drives getEquipmentState and short-circuits the
		// gate, voice and ground-pressure calls.
		IoSession session = this.iosession;
		if (session != null && session.isConnected()) {
			return true;
		}

		return false;
	}

	public EquipmentState getEquipmentState() {
		return isWorkingProperly() ? EquipmentState.CONNECTED
				: EquipmentState.DISCONNECTED;
	}

	/**
	 * Gets the open gate io.
	 *
	 * @return the open gate io
	 */
	private int getOpenGateIo() {
		// A fixed index 0, so raising the gate and always-open act on relay 1.
		return 0;
	}

	/**
	 * Gets the close gate io.
	 *
	 * @return the close gate io
	 */
	private int getCloseGateIo() {
		// A fixed index 1, so lowering the pole pulses relay 2.
		return 1;
	}

	/**
	 * 常闸操作
	 *
	 * @param open the open
	 * @return the operation future
	 */
	public OperationFuture<Integer> doAlwaysOpen(boolean open) {
		// 第几个 IO，默认从 0 开始
		int io = getOpenGateIo();

		// Without a connection the call completes at once with 1 instead of queueing a command.
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		// Action codes follow doControlAction's table, where "2" holds a relay open and "3" closes
		// it. With io 0, open=true sends Relay1Action "2" and Relay2Action "3", and open=false
		// sends "3" to both.
		String v = open ? "2" : "3";
		return doControlAction("0", (io == 0) ? v : "3", (io == 1) ? v : "3",
				"", "", "");
	}

	/**
	 * Do raise pole action.
	 *
	 * @return the operation future
	 */
	public OperationFuture<Integer> doRaisePoleAction() {
		// 第几个 IO，默认从 0 开始
		int io = getOpenGateIo();

		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		// Inside a pass-success flow the raise is deferred into the shared Ax, and the caller gets
		// its handler, which completes when Ax sends the combined command; Ax then picks the relay
		// from roadGateIO rather than from getOpenGateIo.
		Ax ax = this.getAx();
		if (ax != null) {
			ax.openGate = true;
			return ax.handler;
		}

		// Outside such a flow the raise is sent at once: with io 0 this is Relay1Action "1"
		// (temporary open) and Relay2Action "3".
		return doControlAction("0", (io == 0) ? "1" : "3", (io == 1) ? "1"
				: "3", "", "", "");
	}

	/**
	 * Do down pole action.
	 *
	 * @return the operation future
	 */
	public OperationFuture<Integer> doDownPoleAction() {
		// 第几个 IO，默认从 0 开始
		int io = getCloseGateIo();
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		// With io 1 this sends Relay1Action "3" and Relay2Action "1", a temporary pulse on relay
		// 2; lowering is never deferred into Ax.
		return doControlAction("0", (io == 0) ? "1" : "3", (io == 1) ? "1"
				: "3", "", "", "");
	}

	public OperationFuture<Integer> doStopPoleAction() {
		// Stopping the pole is not supported, matching isSupportStopPole, so callers always get 1.
		OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
				.getServiceContext().createOperationFuture();
		handler.setResult(1);// 错误
		return handler;
	}

	public boolean isSupportStopPole() {
		return false;
	}

	@Override
	public boolean isSupportDownPole() {
		return true;
	}

	public void setPoleSate(EquipmentState state) {
		// nothing!
	}

	@Override
	public void onConfigPropertyChange(
			Map<String, KeyValueEntry<String, String>> changedProperties) {
		// Config changes trigger the job task on the calling thread, so address changes and
		// parameter writes are handled now rather than at the next 3000 ms tick; the caller can be
		// held while doJobRun waits on replies.
		if (this.jobTask != null) {
			this.jobTask.run();
		}
	}

	/**
	 * Do control action.
	 *
	 * @param RemoteAction 远程动作 "0":无动作,"1":临时开,"2":长时间开,"3":关闭
	 * @param Relay1Action 继电器1动作 取值如上
	 * @param Relay2Action 继电器2动作 取值如上
	 * @param Combined_Voice ”:空 其他："1,23,05,06,07"，第一个数字表示后面有多少组音语码，满足数据协议
	 * @param Multi_Voice "":空 其他：播放 UTF 编码的字符
	 * @param Led_Dis "":空 其他：需要显示的 UTF 编码的字符
	 * @return the operation future
	 */
	public OperationFuture<Integer> doControlAction(
			String RemoteAction, // 远程动作 "0":无动作,"1":临时开,"2":长时间开,"3":关闭
			String Relay1Action, String Relay2Action, String Combined_Voice,
			String Multi_Voice, String Led_Dis) {
		// The session is read once, so the whole request uses a single connection even if
		// iosession is replaced meanwhile.
		IoSession session = this.iosession;
		if (session == null || !session.isConnected()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		String Cmd = "RomoteOpen";
		String MsgId = newMsgId();
		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();

		// RemoteAction is always sent. Relay1Action is added only when non-empty, while the other
		// fields are added whenever non-null, so empty strings are still transmitted as "".
		MsgData.put("RemoteAction", RemoteAction);
		if (Relay1Action != null && Relay1Action.length() > 0) {
			MsgData.put("Relay1Action", Relay1Action);
		}
		if (Relay2Action != null) {
			MsgData.put("Relay2Action", Relay2Action);
		}
		if (Combined_Voice != null) {
			MsgData.put("Combined_Voice", Combined_Voice);
		}
		if (Multi_Voice != null) {
			MsgData.put("Multi_Voice", Multi_Voice);
		}
		if (Led_Dis != null) {
			MsgData.put("Led_Dis", Led_Dis);
		}
		// MsgId goes inside MsgData, and the board's reply must echo it there for handleJson to
		// find the waiting entry.
		MsgData.put("MsgId", MsgId);

		final OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
				.getServiceContext().createOperationFuture();
		// The 5000 ms response wait is registered in the timeout pool when the entry is actually
		// written, not when it is queued.
		doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction() {
			public void onResult(IoSession session, Map<?, ?> jsonMap,
					Map<?, ?> MsgData, String MsgId) {
				// A missing Code, or one that differs from Constants.YES_STR after number
				// normalisation, completes with 1; a match completes with 0.
				Object obj = jsonMap.get("Code");
				if (obj == null) {
					// 错误
					ServiceLog
							.getLog()
							.error("设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", RomoteOpen 返回缺少Code! " + jsonMap);
					handler.setResult(1);
					return;
				}
				String Code;
				if (obj instanceof Number) {
					Code = String.valueOf(((Number) obj).intValue());
				} else {
					Code = obj.toString();
				}
				if (Constants.YES_STR.equals(Code)) {
					handler.setResult(0);
				} else {
					// 错误
					handler.setResult(1);
					ServiceLog.getLog().error(
							"设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", RomoteOpen 操作失败! " + jsonMap);
				}
			}

			// Send failures (errType 0) and response timeouts (errType 1) both surface as an
			// exception on the returned future rather than as a result code.
			public void Exception(int errType, Throwable ex) {
				handler.setException(ex);
			}
		});
		return handler;
	}

	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		// voice_type 2 selects static voice and exposes this object as the carpark loudspeaker;
		// any other value, including the default 1 and the disabled 0, leaves it null.
		if (getVoiceType() == 2) {
			// static 语音
			return this;
		}

		return null;
	}

	public DynLoudspeakerAction getDynLoudspeakerAction() {
		// The two getters are complementary: whenever the static loudspeaker action is null this
		// object serves as the dynamic one, so exactly one of them returns this.
		if (getCarparkLoudspeakerAction() == null) {
			return this;
		}

		return null;
	}

	/**
	 * Gets the config from eq.
	 *
	 * @return the config from eq
	 */
	private OperationFuture<Map<?, ?>> getConfigFromEq() {
		// Unlike the command methods, this one reports failures as exceptions, which doJobRun's
		// blocking get turns into a skipped reload.
		IoSession session = this.iosession;
		if (session == null || !session.isConnected()) {
			OperationFutureHandler<Map<?, ?>> handler = (OperationFutureHandler<Map<?, ?>>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setException(new Exception("Unconnect"));
			return handler;
		}

		String Cmd = "GetSysternParam";
		String MsgId = newMsgId();
		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();

		MsgData.put("MsgId", MsgId);

		final OperationFutureHandler<Map<?, ?>> handler = (OperationFutureHandler<Map<?, ?>>) ServiceUtil
				.getServiceContext().createOperationFuture();
		doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction() {
			public void onResult(IoSession session, Map<?, ?> jsonMap,
					Map<?, ?> MsgData, String MsgId) {
				Object obj = jsonMap.get("Code");
				if (obj == null) {
					// 错误
					ServiceLog
							.getLog()
							.error("设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", GetSysternParam 返回缺少Code! " + jsonMap);
					handler.setException(new Exception("GetSysternParam error"));
					return;
				}
				String Code;
				if (obj instanceof Number) {
					Code = String.valueOf(((Number) obj).intValue());
				} else {
					Code = obj.toString();
				}

				if (Constants.YES_STR.equals(Code)) {
					// On success the reply's MsgData map, not the outer envelope, becomes
					// eqConfig; it holds the device values that doJobRun and setSerialIfNeed
					// compare against.
					DnctChannelBoardActtion.this.eqConfig = MsgData;
					handler.setResult(MsgData);
				} else {
					// 错误
					handler.setException(new Exception("GetSysternParam error"));
					ServiceLog.getLog()
							.error("设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", GetSysternParam 操作失败! " + jsonMap);
				}
			}

			public void Exception(int errType, Throwable ex) {
				handler.setException(ex);
			}
		});
		return handler;
	}

	/**
	 * Sets the volume0.
	 *
	 * @param volumeValue the volume value 1-10
	 * @param playVoiceWhenSuccess when successful, play the new volume as voice
	 * @return the operation future
	 */
	private OperationFuture<Integer> setVolume0(final int volumeValue,
			final boolean playVoiceWhenSuccess) {
		// volumeValue is on the board's 1..10 scale, as produced by getVolumeBytes when called
		// from setVolume.
		IoSession session = this.iosession;
		if (session == null || !session.isConnected()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		String Cmd = "SetSysternParam";
		String MsgId = newMsgId();
		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();

		MsgData.put("VoiceVaule", String.valueOf(volumeValue));
		MsgData.put("MsgId", MsgId);

		final OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
				.getServiceContext().createOperationFuture();
		// Stamping the time before sending starts the 6 s window in which doJobRun leaves the
		// device's volume alone, so the periodic comparison does not fight this change.
		this.volumeSettingMills = ServiceUtil.getServiceContext()
				.currentTimeMillis();
		doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction() {
			public void onResult(IoSession session, Map<?, ?> jsonMap,
					Map<?, ?> MsgData, String MsgId) {
				Object obj = jsonMap.get("Code");
				if (obj == null) {
					// 错误
					ServiceLog
							.getLog()
							.error("设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", SetSysternParam 返回缺少Code! " + jsonMap);
					handler.setResult(1);
					return;
				}
				String Code;
				if (obj instanceof Number) {
					Code = String.valueOf(((Number) obj).intValue());
				} else {
					Code = obj.toString();
				}
				if (Constants.YES_STR.equals(Code)) {
					handler.setResult(0);
					// 重新读取配置
					DnctChannelBoardActtion.this.getConfigFromEq();
					if (playVoiceWhenSuccess) {
						// The confirmation goes through play, which still applies the voice type,
						// the connection check and canPlayVoice.
						DnctChannelBoardActtion.this.play("音量:" + volumeValue);
					}
				} else {
					// 错误
					handler.setResult(1);
					ServiceLog.getLog().error(
							"设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", SetSysternParam 操作失败! " + jsonMap);
				}
			}

			public void Exception(int errType, Throwable ex) {
				handler.setException(ex);
			}
		});
		return handler;
	}

	/**
	 * Gets the volume bytes.
	 *
	 * @param volume the volume
	 * @return the volume bytes
	 */
	private int getVolumeBytes(Volume volume) {
		boolean night;
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		int v = hour * 60 + min;
		int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();

		if (v >= begin && v <= end) {
			// 正常音量
			night = false;
		} else {
			// 夜晚音量
			night = true;
		}
		// Uses the same minute-of-day window as canPlayVoice to choose the night or the day
		// volume.
		final int vk = night ? volume.getNightVolume() : volume.getDayVolume();

		// The 0..100 volume maps to the board's 1..10 scale by dividing by 10 and rounding: 73
		// gives 7 and 100 gives 10, while 0 or 4 round to 0 and are raised to 1, so this method
		// never yields 0; silence is handled by canPlayVoice instead.
		int r = Math.round(((float) vk) / 100 * 10);
		if (r <= 0) {
			r = 1;
		} else if (r > 10) {
			r = 10;
		}
		return r;
	}

	/**
	 * 1-100.
	 *
	 * @param volume the volume
	 * @return the operation future
	 */
	public OperationFuture<Integer> setVolume(final Volume volume) {
		// A null volume completes with 1 without contacting the board.
		if (volume == null) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		int r = getVolumeBytes(volume);

		// Passing true makes the board speak the new level once it confirms the change.
		OperationFuture<Integer> f = setVolume0(r, true);
		f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
			public void operationComplete(OperationFuture<Integer> z) {
				// currentVolume, which canPlayVoice consults, is replaced only after the board
				// confirms with 0; on a failure the previous schedule stays in place.
				if (z.getException() == null && z.getResult() != null
						&& z.getResult() == 0) {
					DnctChannelBoardActtion.this.currentVolume = volume;
				}
			}

			public void waitCompleteTimeout() {
			}
		});

		return f;
	}

	public OperationFuture<Integer> play(String text) {
		return play(text, null, null);
	}

	public OperationFuture<Integer> play(String text, Integer volume,
			final PlayFinishCallback finishCallback) {
		// Not connected gives 1. Voice disabled (type 0), empty text or a silent period gives 0,
		// so callers treat intentional silence as success.
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);
			return handler;
		}

		int voiceType = getVoiceType();
		if (voiceType == 0 || text == null || text.length() == 0
				|| !canPlayVoice()) {
			// 未启用动态语音，或无需语音播放
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(0);// 播放动态语音，返回成功
			return handler;
		}

		// Inside a pass-success flow the text is stored in Ax and sent together with the gate and
		// the static voice in one command; a second play in the same flow replaces the earlier
		// text.
		Ax ax = this.getAx();
		if (ax != null) {
			ax.dynVoice = text;
			return ax.handler;
		}

		// Outside such a flow the text goes alone in Multi_Voice, with both relays set to "3".
		return doControlAction("0", "3", "3", "", text, "");
	}

	public boolean isSurpportFinishCallback() {
		return false;
	}

	private int getVoiceType() {
		// A missing voice_type means dynamic voice (1); the value is read from config on every
		// call, so a change applies immediately.
		Integer voiceType = this.equipment.getEquipmentConfig()
				.getConfigIntValue("voice_type");
		if (voiceType == null) {
			// 默认是动态语音
			return 1;
		}

		return voiceType.intValue();
	}

	public OperationFuture<Integer> play(byte... codes) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);
			return handler;
		}

		int voiceType = getVoiceType();
		if (voiceType == 0 || !canPlayVoice() || codes == null
				|| codes.length == 0) {
			// 未启用动态语音，或无需语音播放
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(0);// 播放动态语音，返回成功
			return handler;
		}

		// Each code is printed as an unsigned decimal and the count is prefixed with a colon:
		// codes {5, (byte) 200} become "2:5,200", because 200 is stored as -56 and the & 0xff
		// restores 200.
		StringBuilder sbr = new StringBuilder();
		for (int i = 0; i < codes.length; i++) {
			if (sbr.length() > 0) {
				sbr.append(',');
			}
			sbr.append(codes[i] & 0xff);
		}
		String sTxt = String.valueOf(codes.length) + ":" + sbr.toString();

		// As with text, a pass-success flow stores the string in Ax, where it is sent as
		// Combined_Voice together with any gate opening.
		Ax ax = this.getAx();
		if (ax != null) {
			ax.staticVoice = sTxt;
			return ax.handler;
		}

		return doControlAction("0", "3", "3", sTxt, "", "");
	}

	public void exceptionCaught(IoSession session, Throwable e)
			throws Exception {
		// The session is closed even if logging fails; doJobRun notices the lost connection on its
		// next tick and reconnects.
		try {
			// 打印
			ServiceLog.getLog().warn(
					this.equipment.getIp() + ": " + e.getMessage());
		} finally {
			if (session != null && session.isConnected()
					&& !session.isClosing()) {
				session.close(true);
			}
		}
	}

	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// Non-buffer messages and empty buffers are ignored. Bytes are handed to the session's own
		// parser, which may deliver zero, one or several complete frames per call.
		if (message instanceof IoBuffer) {
			IoBuffer buf = (IoBuffer) message;
			if (buf != null && buf.hasRemaining()) {
				BoardProtocol jsonProtocol = (BoardProtocol) session.getAttribute(BoardProtocolName);
				if (jsonProtocol != null) {
					jsonProtocol.parse(session, buf, this);
				}
			}
		}
	}

	public void messageSent(IoSession session, Object message) throws Exception {
	}

	public void sessionClosed(IoSession session) throws Exception {
		// This only logs; reconnecting is left to doJobRun, which sees the closed session on its
		// next tick.
		ServiceLog.getLog().info(
				"与设备：" + this.equipment.getName() + "["
						+ this.equipment.getIp() + "] 失去连接 ");
	}

	public void sessionCreated(IoSession session) throws Exception {
	}

	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
	}

	public void sessionOpened(IoSession session) throws Exception {
	}

	/**
	 * Gets the charset.
	 *
	 * @return the charset
	 */
	private String getCharset() {
		// The board's JSON is encoded in GBK in both directions; where that charset cannot be
		// used, the callers fall back to the platform default.
		return "GBK";
	}

	/**
	 * Handle json.
	 *
	 * @param session the session
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 */
	public void handleJson(IoSession session, byte[] data, int offset,
			int length) {
		// BoardProtocol passes the payload starting at offset 4, past the length header.
		// Unparseable JSON is logged and dropped without updating lastRevMills.
		String json;
		try {
			json = new String(data, offset, length, getCharset());
		} catch (Exception ex) {
			json = new String(data, offset, length);
		}

		Map<?, ?> jsonMap;
		try {
			jsonMap = (Map<?, ?>) ServiceUtil.getHtmlEscapingGson().fromJson(
					json, Map.class);
		} catch (Exception ex) {
			ServiceLog.getLog().error(
					"接收到" + connectIp + "一个无法处理的消息：" + json);
			return;
		}

		try {
			// 获得指令
			String Cmd = (String) jsonMap.get("Cmd");
			// Messages are identified by Cmd, falling back to ReCmd, which is the field this class
			// uses when replying to the board's OnLineAction.
			if (Cmd == null || Cmd.length() == 0) {
				Cmd = (String) jsonMap.get("ReCmd");
			}

			if (Cmd == null || Cmd.length() == 0) {
				ServiceLog.getLog().error(
						"接收到" + connectIp + "一个无法处理的消息(缺少Cmd或ReCmd)：" + json);
				return;
			}

			Object MsgDataObj = jsonMap.get("MsgData");
			if (MsgDataObj == null) {
				ServiceLog.getLog().error(
						"接收到" + connectIp + "一个无法处理的消息(缺少MsgData)："
								+ json);
				return;
			}

			Map<?, ?> dataMap;
			// MsgData may arrive as a JSON string holding another object, which is parsed a second
			// time, or already as a nested object; an empty string, the literal "null" and any
			// other type are rejected.
			if (MsgDataObj instanceof String) {
				// 转换成 map
				try {
					String msgDataStr = ((String) MsgDataObj);
					if (msgDataStr.length() == 0) {
						ServiceLog.getLog().error(
								"接收到" + connectIp + "一个无法处理的消息(MsgData空)："
										+ json);
						return;
					}

					if ("null".equalsIgnoreCase(msgDataStr)) {
						ServiceLog.getLog().error(
								"接收到" + connectIp + "一个无法处理的消息(MsgData空)："
										+ json);
						return;
					}

					dataMap = (Map<?, ?>) ServiceUtil.getHtmlEscapingGson()
							.fromJson(msgDataStr, Map.class);
				} catch (Exception ex) {
					ServiceLog.getLog().error(
							"接收到" + connectIp + "一个无法处理的消息(MsgData错误)："
									+ json);
					return;
				}
			} else if (MsgDataObj instanceof Map) {
				dataMap = (Map<?, ?>) MsgDataObj;
			} else {
				ServiceLog.getLog().error(
						"接收到" + connectIp + "一个无法处理的消息(MsgData错误)："
								+ json);
				return;
			}

			// A MsgId that is not a String, such as a bare number, fails this cast and ends in the
			// catch below as a handling error.
			String MsgId = (String) dataMap.get("MsgId");
			// Only messages that pass every check reach the timestamp update below, so a stream of
			// malformed frames still lets doJobRun's 7000 ms silence check drop the connection.
			if (MsgId == null || MsgId.length() == 0) {
				ServiceLog.getLog().error(
						"接收到" + connectIp + "一个无法处理的消息(MsgData错误,缺少MsgId)："
								+ json);
				return;
			}

			// 已经收到消息，更新最后接收的时间戳记
			this.lastRevMills = ServiceUtil.getServiceContext()
					.currentTimeMillis();

			// ===== 下面开始做正式的收发报文处理程序
			if (CMD_OnLineAction.equals(Cmd)) {
				// OnLineAction pushes from the board are answered and processed directly and never
				// consume a waiting entry.
				handleOnLineAction(session, jsonMap, dataMap, MsgId);
				return;
			}

			// HeartBeat messages, including the board's answers to sendHeartBeat, only refresh IO
			// state; sendHeartBeat registers no waiting entry, so nothing else is needed.
			if (CMD_HeartBeat.equals(Cmd)) {
				handleHeartbeat(session, jsonMap, dataMap, MsgId);
				return;
			}
			
			// The key must match the one built in SendEntry.doSend: the reply's command must equal
			// the sent Cmd and its MsgId the sent MsgId, on the same session.
			WaitResultKey key = new WaitResultKey(session.getId(), Cmd, MsgId);
			// Removing the entry makes delivery single-shot, because whichever of the reply and
			// the pool timeout takes the entry first is the only one that notifies the action.
			SendEntry entry = (SendEntry) ServiceUtil.getServiceContext()
					.getTimeoutObjectPool().removeObject(key);
			if (entry == null) {
				// 无法找到匹配 msgId 的处理者，可能请求已超时，应该丢弃此消息
				ServiceLog.getLog().error(
						"接收到" + connectIp + "消息：" + json + ", 无法找到匹配的MsgId处理者，可能请求已超时，这将丢弃此消息");
				return;
			}

			if (entry.action != null) {
				// onResult runs on the thread that is parsing the frame, while BoardProtocol.parse
				// still holds its lock, so a slow callback delays further input from this board.
				entry.action.onResult(session, jsonMap, dataMap, MsgId);
			}
		} catch (Throwable ex) {
			// Throwable is caught so that a failing callback or a bad cast drops only this
			// message, and the parser goes on with the next frame.
			ServiceLog.getLog().error("处理" + connectIp + "消息异常：" + json, ex);
			return;
		}
	}

	/**
	 * 独立出 json 解析方法
	 *
	 * @param jsonMap the json map
	 * @param json the json
	 */
	@Deprecated
	public void handleJsonMessageMap(final Map<?, ?> jsonMap, String json) {
		// 获得指令
		String Cmd = (String) jsonMap.get("Cmd");
		// Repeats handleJson's checks on an already-parsed map, logging and returning at the first
		// missing or malformed field.
		if (Cmd == null || Cmd.length() == 0) {
			Cmd = (String) jsonMap.get("ReCmd");
		}

		if (Cmd == null || Cmd.length() == 0) {
			ServiceLog.getLog().error(
					"接收到" + connectIp + "一个无法处理的消息(缺少Cmd或ReCmd)：" + json);
			return;
		}

		Object MsgDataObj = jsonMap.get("MsgData");
		if (MsgDataObj == null) {
			ServiceLog.getLog().error("接收到" + connectIp + "一个无法处理的消息(缺少MsgData)："
					+ json);
			return;
		}

		Map<?, ?> dataMap;
		if (MsgDataObj instanceof String) {
			// 转换成 map
			try {
				String msgDataStr = ((String) MsgDataObj);
				if (msgDataStr.length() == 0) {
					ServiceLog.getLog().error(
							"接收到" + connectIp + "一个无法处理的消息(MsgData空)："
									+ json);
					return;
				}

				if ("null".equalsIgnoreCase(msgDataStr)) {
					ServiceLog.getLog().error(
							"接收到" + connectIp + "一个无法处理的消息(MsgData空)："
									+ json);
					return;
				}

				dataMap = (Map<?, ?>) ServiceUtil.getHtmlEscapingGson()
						.fromJson(msgDataStr, Map.class);
			} catch (Exception ex) {
				ServiceLog.getLog().error(
						"接收到" + connectIp + "一个无法处理的消息(MsgData错误)："
								+ json);
				return;
			}
		} else if (MsgDataObj instanceof Map) {
			dataMap = (Map<?, ?>) MsgDataObj;
		} else {
			ServiceLog.getLog()
					.error("接收到" + connectIp + "一个无法处理的消息(MsgData错误)："
							+ json);
			return;
		}

		String MsgId = (String) dataMap.get("MsgId");
		if (MsgId == null || MsgId.length() == 0) {
			ServiceLog.getLog().error(
					"接收到" + connectIp + "一个无法处理的消息(MsgData错误,缺少MsgId)："
							+ json);
			return;
		}
	}

	/**
	 * 等待应答的键（会话、指令、MsgId）.
	 */
	private static class WaitResultKey {
		/**
		 * The session id is part of the key, so a late reply arriving on a reconnected session
		 * cannot complete a request that was sent on the old one.
		 */
		private long sessionId;
		private String cmd;
		private String msgId;

		public WaitResultKey(long sessionId, String cmd, String msgId) {
			this.sessionId = sessionId;
			this.cmd = cmd;
			this.msgId = msgId;
		}

		/**
		 * hashCode and equals both cover all three fields, as the timeout pool's lookup with a
		 * freshly built key requires.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
			result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
			result = prime * result
					+ (int) (sessionId ^ (sessionId >>> 32));
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WaitResultKey other = (WaitResultKey) obj;
			if (cmd == null) {
				if (other.cmd != null)
					return false;
			} else if (!cmd.equals(other.cmd))
				return false;
			if (msgId == null) {
				if (other.msgId != null)
					return false;
			} else if (!msgId.equals(other.msgId))
				return false;
			if (sessionId != other.sessionId)
				return false;
			return true;
		}

	}

	/**
	 * One callback per command: onResult receives the whole reply and its MsgData, and Exception
	 * receives errType 0 for an unconnected session or a failed write and 1 for a response
	 * timeout.
	 */
	private interface ControllAction {
		void onResult(IoSession session, Map<?, ?> jsonMap, Map<?, ?> MsgData,
				String MsgId);

		void Exception(int errType, Throwable ex);
	}

	/**
	 * Gets the sN.
	 *
	 * @return the sN
	 */
	private String getSN() {
		// Every outgoing envelope carries eq_serial_id as SN, which defaults to "1" when it is not
		// configured.
		String sn = equipment.getEquipmentConfig().getConfigValue(
				"eq_serial_id");
		if (sn == null || sn.length() == 0) {
			sn = "1";
		}
		return sn;
	}

	/**
	 * Do send.
	 *
	 * @param session the session
	 * @param cmd the cmd
	 * @param msgId the msg id
	 * @param MsgData the msg data
	 * @param waitResponseMills the wait response mills
	 * @param action the action
	 */
	private void doSend(IoSession session, String cmd, String msgId,
			Object MsgData, long waitResponseMills, ControllAction action) {
		// Entries are appended under the sendList lock, so the queue keeps the order of doSend
		// calls across threads.
		synchronized (sendList) {
			SendEntry sendEntry = new SendEntry(session, MsgData, cmd, action,
					msgId, waitResponseMills);
			sendList.offer(sendEntry);
		}

		trySend();
	}

	/**
	 * Try send.
	 */
	private void trySend() {
		// At most one entry is started at a time: the sending flag, read and written only under
		// the sendList lock, stays set until the current entry's sendHandler completes.
		SendEntry s = null;

		synchronized (sendList) {
			if (!sending && !sendList.isEmpty()) {
				s = sendList.poll();
				if (s != null) {
					sending = true;
				}
			}
		}

		if (s != null) {
			// The chain continues from the completion listener: finishing one entry clears sending
			// and calls trySend again, draining the queue one frame after another. Completion
			// means the write finished plus 100 ms, or the write failed, not that a reply arrived.
			s.doSend().addCompleteListener(
					new OperationFuture.CompleteListener<Boolean>() {
						public void operationComplete(OperationFuture<Boolean> f) {
							synchronized (sendList) {
								sending = false;
							}

							trySend();
						}

						// A completion wait timeout also clears the flag and moves on to the next
						// entry.
						public void waitCompleteTimeout() {
							synchronized (sendList) {
								sending = false;
							}

							trySend();
						}
					});
		}
	}

	/**
	 * The Class SendEntry.
	 */
	private class SendEntry implements TimeoutObjectPool.TimeoutCallback {
		
		/** The session. */
		IoSession session;
		
		/** The msg data. */
		Object MsgData;
		
		/** The cmd. */
		String cmd;
		
		/** The action. */
		ControllAction action;
		
		/** The msg id. */
		String msgId;
		
		/** The wait response mills. */
		long waitResponseMills;
		
		/** The warit key. */
		Object waritKey;
		
		/** The send handler. */
		OperationFutureHandler<Boolean> sendHandler;
		
		/** The send json. */
		String sendJson;

		/**
		 * Instantiates a new send entry.
		 *
		 * @param session the session
		 * @param MsgData the msg data
		 * @param cmd the cmd
		 * @param action the action
		 * @param msgId the msg id
		 * @param waitResponseMills the wait response mills
		 */
		public SendEntry(IoSession session, Object MsgData, String cmd,
				ControllAction action, String msgId, long waitResponseMills) {
			// The session is captured when the entry is queued; if it has disconnected by the
			// entry's turn, doSend fails the entry with an IOException instead of writing to a
			// different connection.
			this.session = session;
			this.MsgData = MsgData;
			this.cmd = cmd;
			this.action = action;
			this.msgId = msgId;
			// Response waits shorter than 1000 ms are raised to 1000 ms; every caller here passes
			// 5000.
			if (waitResponseMills < 1000) {
				waitResponseMills = 1000;
			}
			this.waitResponseMills = waitResponseMills;
		}

		/**
		 * Do send.
		 *
		 * @return the operation future
		 */
		OperationFuture<Boolean> doSend() {
			// Returning the existing handler makes repeated doSend calls return the same future
			// without writing twice.
			if (sendHandler != null) {
				return sendHandler;
			}

			sendHandler = (OperationFutureHandler<Boolean>) ServiceUtil
					.getServiceContext().createOperationFuture();
			try {
				if (session == null || !session.isConnected()) {
					// The send result is false, and the action learns of the failure through
					// Exception with errType 0.
					sendHandler.setResult(false);// 没有发送
					if (action != null) {
						action.Exception(0, new IOException("未连接"));
					}

					return sendHandler;
				}

				// 封装数据
				Map<String, Object> sendMap = new LinkedHashMap<String, Object>();
				// The envelope order is SN, Timestamp in seconds, Cmd, then MsgData; the MsgId
				// lives inside MsgData, not in the envelope.
				sendMap.put("SN", getSN());// 关键字
				sendMap.put("Timestamp",
						String.valueOf(System.currentTimeMillis() / 1000));// 关键字
				sendMap.put("Cmd", cmd);// 指令
				if (MsgData != null) {
					sendMap.put("MsgData", MsgData);
				}

				this.sendJson = ServiceUtil.getHtmlEscapingGson().toJson(
						sendMap);

				// The waiting entry is registered before the write, so a reply that arrives
				// immediately still finds it; without an action, as for heartbeats, nothing waits.
				if (action != null) {
					// 等待应答
					waritKey = new WaitResultKey(session.getId(), cmd, msgId);
					ServiceUtil
							.getServiceContext()
							.getTimeoutObjectPool()
							.addObject(waritKey, this, this, waitResponseMills,
									TimeUnit.MILLISECONDS);
				}

				byte[] sendBytes;
				try {
					sendBytes = this.sendJson.getBytes(getCharset());
				} catch (Exception ex) {
					sendBytes = this.sendJson.getBytes();
				}

				// A frame is a 4-byte length followed by the payload: a 120-byte JSON gives a
				// 124-byte buffer whose first int is 120, which IoBuffer writes big-endian by
				// default. flip then readies the buffer to be written out.
				int sendLength = sendBytes.length + 4;
				IoBuffer buf = IoBuffer.allocate(sendLength);
				// 先放数据大小
				buf.putInt(sendBytes.length);
				// 再放数据
				buf.put(sendBytes);
				buf.flip();

				WriteFuture wf = session.write(buf);
				wf.addListener(new IoFutureListener<WriteFuture>() {
					public void operationComplete(WriteFuture s) {
						// A failed write closes the session so doJobRun reconnects, fails the send
						// future, and notifies the action only if it can still remove the waiting
						// entry, so a timeout cannot report the same request a second time.
						if (s.getException() != null) {
							try {
								if (SendEntry.this.session.isConnected()) {
									SendEntry.this.session.close(true);
								}
							} finally {
								try {
									SendEntry.this.sendHandler.setException(s
											.getException());
								} finally {
									if (SendEntry.this.waritKey != null
											&& SendEntry.this.action != null
											&& ServiceUtil
													.getServiceContext()
													.getTimeoutObjectPool()
													.removeObject(
															SendEntry.this.waritKey) != null) {
										SendEntry.this.action.Exception(0,
												s.getException());
									}
								}
							}
						} else {
							// 延迟100毫秒，认为已发送成功
							try {
								// Success is reported 100 ms after the write completes, which
								// spaces consecutive frames to the board by at least that much.
								ServiceUtil
										.getServiceContext()
										.getScheduledExecutorService()
										.schedule(new Runnable() {
													public void run() {
														SendEntry.this.sendHandler
																.setResult(true);
													}
												}, 100, TimeUnit.MILLISECONDS);
							} catch (Exception ex) {
								// 已经处于shufdown状态
								SendEntry.this.sendHandler.setResult(true);
							}
						}
					}
				});
			} catch (Throwable ex) {
				// Errors while building or writing follow the same path: the send future fails,
				// and the action hears of it only if its waiting entry was still in the pool.
				sendHandler.setException(ex);

				if (waritKey != null
						&& action != null
						&& ServiceUtil.getServiceContext()
								.getTimeoutObjectPool().removeObject(waritKey) != null) {
					action.Exception(0, ex);
				}
			}

			return sendHandler;// 异步
		}

		/**
		 * Called by the timeout pool when no reply has removed the entry within waitResponseMills;
		 * errType 1 marks a timeout, and callers' futures fail with this TimeoutException.
		 */
		public void onTimeout(Object key, Object value) throws Exception {
			if (action != null) {
				action.Exception(1, new TimeoutException("Wait response timeout")); // 超时
			}

			ServiceLog.getLog().warn("发送： " + sendJson + ", 无响应");
		}
	}

	/**
	 * New msg id.
	 *
	 * @return the string
	 */
	private String newMsgId() {
		// MsgIds are decimal strings taken from the service context's long sequence, giving each
		// request its own id within WaitResultKey.
		return String.valueOf(ServiceUtil.getServiceContext().createLongSeq());
	}

	/**
	 * The Class BoardProtocol.
	 */
	public static class BoardProtocol {
		
		/** The Constant WAIT_LENGTH. */
		private static final int WAIT_LENGTH = 0;// 等待数据包的长度
		
		/** The Constant WAIT_DATTA. */
		private static final int WAIT_DATTA = 1;// 等待数据
		
		/** The max length. */
		private static int maxLength = 100 * 1024;// 数据包的最大长度（默认100K）
		
		/** The data buf. */
		private byte[] dataBuf = new byte[8 * 1024];// 缓存数据

		/** The state. */
		private int state = WAIT_LENGTH;// 解析状态
		
		/** The offset. */
		private volatile int offset;// 当前buf指针
		
		/** The length. */
		private volatile int length;// 当前数据包长度
		
		/** The lock mills. */
		private volatile long lockMills;
		
		/** The beign data mills. */
		private volatile long beignDataMills;

		/**
		 * Parses the.
		 *
		 * @param session the session
		 * @param buf the buf
		 * @param action the action
		 */
		public synchronized void parse(IoSession session, IoBuffer buf,
				DnctChannelBoardActtion action) {
			// The method is synchronized, so frames from one session are reassembled and
			// dispatched to handleJson one at a time.
			if (buf == null) {
				return;
			}

			// After an invalid length all input is discarded until lockMills passes, 2000 ms
			// later; the first buffer after that starts a new frame.
			if (lockMills > 0) {
				if (ServiceUtil.getServiceContext().currentTimeMillis() < lockMills) {
					// 忽略数据
					return;
				} else {
					lockMills = 0;
				}
			}

			// 如果超过 2 秒钟，认为是数据错乱，这时候以当前方法收到的为新数据包为准
			if (beignDataMills > 0
					&& ServiceUtil.getServiceContext().currentTimeMillis()
							- beignDataMills > 2000) {
				// A frame started more than 2000 ms ago that is still incomplete is discarded, and
				// the bytes in this buffer are read as the start of a new frame.
				ServiceLog.getLog().warn(
						"出现" + action.connectIp + "丢包，之前的数据丢弃！"
								+ BytesTool.byteArrayToHexString(dataBuf, 0, offset));
				offset = 0;
				length = 0;
				state = WAIT_LENGTH;
				beignDataMills = 0;
			}

			// Bytes are consumed one at a time through two states: four length bytes, then exactly
			// length payload bytes, after which the payload is dispatched and the state resets for
			// the next frame.
			loop: while (buf.hasRemaining()) {
				byte b = buf.get();
				switch (state) {
				case WAIT_LENGTH:
					// beignDataMills marks the first header byte and starts the 2000 ms limit for
					// receiving the whole frame.
					if (offset == 0) {
						// 记录开始时间
						beignDataMills = ServiceUtil.getServiceContext()
								.currentTimeMillis();
					}

					dataBuf[offset++] = b;
					// 等待 4 个字节
					if (offset == 4) {
						// The length counts payload bytes only, so a length of 256 completes the
						// frame when offset reaches 260.
						length = BytesTool.bytesToInt(dataBuf, 0);
						// A length above maxLength (102400) or not positive cannot be framed. The
						// parser resets, locks input for 2000 ms and drops the rest of this buffer
						// via break loop, since the following bytes cannot be aligned to a frame.
						if (length > maxLength) {
							// 直接丢弃
							offset = 0;
							length = 0;
							state = WAIT_LENGTH;
							beignDataMills = 0;
							lockMills = ServiceUtil.getServiceContext()
									.currentTimeMillis() + 2000;
							ServiceLog.getLog().warn(
									"接收到" + action.connectIp + "数据长度：" + length
											+ ", 超出缓冲区数据，这将丢弃后面的数据! ");
							break loop;
						}

						if (length <= 0) {
							offset = 0;
							length = 0;
							state = WAIT_LENGTH;
							beignDataMills = 0;
							lockMills = ServiceUtil.getServiceContext()
									.currentTimeMillis() + 2000;
							ServiceLog.getLog().warn(
									"接收到" + action.connectIp + "数据长度：" + length
											+ ", 这将丢弃后面的数据! ");
							break loop;
						}

						// The buffer only grows, to the frame length plus the 4 header bytes. The
						// header bytes are copied across so the payload still starts at index 4.
						if (length + 4 > dataBuf.length) {
							byte[] newBuffer = new byte[length + 4];
							System.arraycopy(dataBuf, 0, newBuffer, 0, 4);
							dataBuf = newBuffer;
						}

						state = WAIT_DATTA;
					}
					break;
				case WAIT_DATTA:
					// Payload bytes land after the 4 header bytes; with a length of 9000, the
					// 8192-byte buffer was already grown to 9004, so this index never overruns.
					dataBuf[offset++] = b;
					// 等待数据
					if (offset == length + 4) {
						try {
							// handleJson receives the payload slice starting at index 4;
							// exceptions are logged so that one bad message does not stop the
							// following frames from being parsed.
							action.handleJson(session, dataBuf, 4, length);
						} catch (Throwable ex) {
							ServiceLog.getLog().error("处理异常", ex);
						}

						// 准备接收下一个数据包
						offset = 0;
						length = 0;
						state = WAIT_LENGTH;
						beignDataMills = 0;
					}
					break;
				default:
					offset = 0;
					length = 0;
					state = WAIT_LENGTH;
					lockMills = ServiceUtil.getServiceContext()
							.currentTimeMillis() + 2000;
					beignDataMills = 0;
					break loop;
				}
			}
		}
	}

	/**
	 * The Class IoStatus.
	 */
	private static class IoStatus {
		
		/** The in io1 value. */
		private int inIo1Value = -1;
		
		/** The in io2 value. */
		private int inIo2Value = -1;
		
		/** The in io3 value. */
		private int inIo3Value = -1;

		/** The out io1 value. */
		private int outIo1Value = -1;
		
		/** The out io2 value. */
		private int outIo2Value = -1;

		/**
		 * Sets the io.
		 *
		 * @param MsgData the msg data
		 * @return the io status
		 */
		public IoStatus setIo(Map<?, ?> MsgData) {
			// A null or empty map leaves every value at -1, meaning unknown.
			if (MsgData == null || MsgData.isEmpty()) {
				return this;
			}

			// Input levels come from IN1Stata to IN3Stata and relay states from Relay1Stata and
			// Relay2Stata; isGroundPressure reads input 1 or 2, where 0 means low level.
			this.inIo1Value = getValue(MsgData, "IN1Stata");
			this.inIo2Value = getValue(MsgData, "IN2Stata");
			this.inIo3Value = getValue(MsgData, "IN3Stata");
			this.outIo1Value = getValue(MsgData, "Relay1Stata");
			this.outIo2Value = getValue(MsgData, "Relay2Stata");
			return this;
		}

		/**
		 * 0: 低电平，1 高电平，-1 未知.
		 *
		 * @param map the map
		 * @param key the key
		 * @return the value
		 */
		private int getValue(Map<?, ?> map, String key) {
			// Numbers are truncated with intValue, so Gson's 1.0 becomes 1; empty or non-numeric
			// text gives -1.
			Object obj = map.get(key);
			if (obj == null) {
				return -1;
			}

			if (obj instanceof Number) {
				return ((Number) obj).intValue();
			}

			String text = obj.toString();
			if (text.length() == 0) {
				return -1;
			}

			try {
				return Integer.parseInt(text);
			} catch (Exception ex) {
				return -1;
			}
		}

		/**
		 * hashCode and equals cover all five levels, so two reports are equal only when every
		 * input and relay matches.
		 */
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

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IoStatus other = (IoStatus) obj;
			if (inIo1Value != other.inIo1Value)
				return false;
			if (inIo2Value != other.inIo2Value)
				return false;
			if (inIo3Value != other.inIo3Value)
				return false;
			if (outIo1Value != other.outIo1Value)
				return false;
			if (outIo2Value != other.outIo2Value)
				return false;
			return true;
		}

	}

	/**
	 * On io status.
	 *
	 * @param ioStatusNew the io status new
	 */
	private void onIoStatus(IoStatus ioStatusNew) {
		// The latest report replaces the stored status wholesale, including -1 for any field the
		// board omitted.
		IoStatus previousStatus = this.ioStatus;
		this.ioStatus = ioStatusNew;
		if (previousStatus != null) {
			ioStatusNew.equals(previousStatus);
		}
	}

	/**
	 * On read card number.
	 *
	 * @param index the index 从1开始
	 * @param cardNo the card no
	 */
	private void onReadCardNumber(int index, String cardNo) {
		// The raw card number is converted by ServiceUtil.getPassportNumber before it goes into
		// the event.
		String passportNumber = ServiceUtil.getPassportNumber(cardNo);
		final DetectedPassEvent event = new DetectedPassEvent(equipment,
				passportNumber, DetectedPassEvent.MediaType.ID);
		String channelNo = getReadChannelNo(index);
		PassChannel passChannel  =  ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		// When the channel reports a LAN connection managing host state, this board's card reads
		// for that channel are ignored here.
		if(passChannel!=null && (passChannel.getLanConnectManageHostState()!=null )){
			return;
		}
		// The card is dropped with a warning when the board has no bound channel, or when the
		// bound channel is not among those managed locally.
		if(channelNo!=null && channelNo.length()!=0 ){
			PassChannel passChannel1 = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
			if(passChannel1==null){
				// 绑定的车道不属于本机管理，丢弃卡号
				ServiceLog
						.getLog()
						.warn(equipment.getIp() + ": 丢弃卡号：" + cardNo
								+ ", 无法找到读头" + index + "对应的车道，绑定的车道不属于本机管理");
				return;	
			}
			
		}else{
			// 找不到读头对应的车道，丢弃卡号
			ServiceLog
					.getLog()
					.warn(equipment.getIp() + ": 丢弃卡号：" + cardNo
							+ ", 无法找到读头" + index + "对应的车道");
			return;
		}

		// The key is "wg" plus the reader index, e.g. wg1_type for reader 1, and it marks the
		// reader as long-distance when it equals Constants.YES_STR.
		boolean isLongDistance = Constants.YES_STR
				.equals(equipment.getEquipmentConfig().getConfigValue(
						"wg" + index + "_type"));

		event.setLongDistance(isLongDistance);
		event.setChannelNo(channelNo);

		// The event carries the equipment, the converted number, media type ID, the long-distance
		// flag and the channel number.
		ServiceUtil.getServiceContext().getCarparkEventListenerManager()
				.syncThrowEvent(event);
	}

	/**
	 * Gets the read channel no.
	 *
	 * @param readIndex 从1开始
	 * @return the read channel no
	 */
	String getReadChannelNo(int readIndex) {
		// readIndex is not consulted: every reader maps to the first channel bound to this
		// equipment, and null is returned when none is bound.
		List<String> list = this.equipment.getChannelNos();
		if( list!=null && !list.isEmpty()){
			return list.get(0);
		}
		
		return null;
	}

	/**
	 * Handle on line action.
	 *
	 * @param session the session
	 * @param jsonMap the json map
	 * @param MsgData the msg data
	 * @param MsgId the msg id
	 */
	public void handleOnLineAction(IoSession session, Map<?, ?> jsonMap,
			final Map<?, ?> MsgData, final String MsgId) {
		// 回应请求
		try {
			// The acknowledgement is written straight to the session rather than through doSend,
			// so it neither waits behind queued commands nor registers a waiting entry.
			Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
			responseMap.put("Code", "1");// 返回成功
			responseMap.put("Timestamp",
					String.valueOf(System.currentTimeMillis() / 1000));
			responseMap.put("ReCmd", "OnLineAction");// 返回是回复的指令代码
			Map<String, Object> responseMsgData = new LinkedHashMap<String, Object>();
			responseMap.put("MsgData", responseMsgData);

			// The reply leaves both relays closed ("3") and sends no voice or display; gate
			// actions go out through separate RomoteOpen commands.
			responseMsgData.put("Relay1Action", "3");// 1是抬 2 是长抬 3是关闭
			responseMsgData.put("Relay2Action", "3");// 1是抬 2 是长抬 3是关闭
			responseMsgData.put("Combined_Voice", "");// :空 其他："1,23,05,06,07"，第一个数字表示后面有多少组音语码，满足数据协议

			responseMsgData.put("Multi_Voice", "");// "":空 其他：播放 UTF 编码的字符
			responseMsgData.put("Led_Dis", "");// "":空 其他：需要显示的 UTF 编码的字符
			// MsgId echoes the board's request so the board can pair the acknowledgement with it.
			responseMsgData.put("MsgId", MsgId);
			responseMsgData.put("Msg", "Success");

			String sendJson = ServiceUtil.getHtmlEscapingGson().toJson(
					responseMap);
			byte[] sendBytes;
			try {
				sendBytes = sendJson.getBytes(getCharset());
			} catch (Exception ex) {
				sendBytes = sendJson.getBytes();
			}

			int sendLength = sendBytes.length + 4;
			IoBuffer buf = IoBuffer.allocate(sendLength);
			// 先放数据大小
			buf.putInt(sendBytes.length);
			// 再放数据
			buf.put(sendBytes);
			buf.flip();

			// A failed write closes the session and is logged; no retry is made for this
			// acknowledgement.
			WriteFuture wf = session.write(buf);
			wf.addListener(new IoFutureListener<WriteFuture>() {
				public void operationComplete(WriteFuture s) {
					if (s.getException() != null) {
						try {
							if (s.getSession() != null
									&& s.getSession().isConnected()) {
								s.getSession().close(true);
							}
						} finally {
							ServiceLog.getLog().warn(
									"向设备："
											+ DnctChannelBoardActtion.this.connectIp
											+ "回复 OnLineAction 指令异常！MsgId：" + MsgId);
						}
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().info(
					"回复 OnLineAction 指令异常！MsgId：" + MsgId, ex);
		}

		// 处理刷卡
		String Wg1_CardId = (String) MsgData.get("Wg1_CardId");
		// Cards from reader 1 and reader 2 (Wg1_CardId and Wg2_CardId) are processed in that
		// order, after the acknowledgement has been written.
		if (Wg1_CardId != null && Wg1_CardId.length() > 0) {
			// 刷卡内容
			onReadCardNumber(1, Wg1_CardId);
		}

		String Wg2_CardId = (String) MsgData.get("Wg2_CardId");
		if (Wg2_CardId != null && Wg2_CardId.length() > 0) {
			// 刷卡内容
			onReadCardNumber(2, Wg2_CardId);
		}

		// The same message also carries input and relay levels, which replace the stored IO
		// status.
		IoStatus ioStatusNew = new IoStatus().setIo(MsgData);
		onIoStatus(ioStatusNew);
	}

	/**
	 * 心跳.
	 *
	 * @param session the session
	 * @param jsonMap the json map
	 * @param MsgData the msg data
	 * @param MsgId the msg id
	 */
	public void handleHeartbeat(IoSession session, Map<?, ?> jsonMap,
			final Map<?, ?> MsgData, final String MsgId) {
		// Heartbeats, whether sent by the board or answering sendHeartBeat, refresh the IO status;
		// lastRevMills has already been updated in handleJson.
		IoStatus ioStatusNew = new IoStatus().setIo(MsgData);
		onIoStatus(ioStatusNew);
	}

	/**
	 * Send heart beat.
	 */
	private void sendHeartBeat() {
		// Without a connected session no heartbeat is queued, and doJobRun reconnects instead.
		IoSession session = this.iosession;
		if (session == null || !session.isConnected()) {
			return;
		}

		String Cmd = CMD_HeartBeat;
		String MsgId = newMsgId();

		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();
		MsgData.put("MsgId", MsgId);

		// Passing no action means no waiting entry: the heartbeat's reply is handled by
		// handleHeartbeat, and liveness is judged only by lastRevMills.
		doSend(session, Cmd, MsgId, MsgData, 5000, null);
	}

	public boolean isConnGround(String channelNo) {
		// Reports whether a ground loop is configured for the channel: input_io1 "1" or input_io2
		// "2" enables it, and the channel must equal the one getReadChannelNo returns.
		if (channelNo == null || channelNo.length() == 0) {
			return false;
		}

		String input_io1_value = this.equipment.getEquipmentConfig()
				.getConfigValue("input_io1");
		if ("1".equals(input_io1_value)) {
			// 显示线圈到地感
			String channelNo1 = getReadChannelNo(1);
			if (channelNo1 != null && channelNo1.length() > 0
					&& channelNo1.equals(channelNo)) {
				// 线圈到地感(入车道)
				return true;
			}
		}

		// 配置2
		String input_io2_value = this.equipment.getEquipmentConfig()
				.getConfigValue("input_io2");
		if ("2".equals(input_io2_value)) {
			// 显示线圈到地感
			String channelNo1 = getReadChannelNo(2);
			if (channelNo1 != null && channelNo1.length() > 0
					&& channelNo1.equals(channelNo)) {
				// 线圈到地感(入车道)
				return true;
			}
		}

		return false;
	}

	public boolean isGroundPressure(String channelNo) {
		// Like isConnGround, but also requires a live connection and a last reported level of 0 on
		// the matching input; an unknown level (-1), or no report yet, counts as not pressed.
		if (!isWorkingProperly()) {
			// 未连接
			return false;
		}

		if (channelNo == null || channelNo.length() == 0) {
			return false;
		}

		String input_io1_value = this.equipment.getEquipmentConfig()
				.getConfigValue("input_io1");
		if ("1".equals(input_io1_value)) {
			// 显示线圈到地感
			String channelNo1 = getReadChannelNo(1);
			if (channelNo1 != null && channelNo1.length() > 0
					&& channelNo1.equals(channelNo)) {
				// 线圈到地感(入车道)
				IoStatus currentStatus = this.ioStatus;
				if (currentStatus != null && currentStatus.inIo1Value == 0) {
					// Io到了
					return true;
				}
			}
		}

		// 配置2
		String input_io2_value = this.equipment.getEquipmentConfig()
				.getConfigValue("input_io2");
		if ("2".equals(input_io2_value)) {
			// 显示线圈到地感
			String channelNo1 = getReadChannelNo(2);
			if (channelNo1 != null && channelNo1.length() > 0
					&& channelNo1.equals(channelNo)) {
				// 线圈到地感(入车道)
				IoStatus currentStatus = this.ioStatus;
				if (currentStatus != null && currentStatus.inIo2Value == 0) {
					// Io到了
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets the eq config int value.
	 *
	 * @param eqConfig the eq config
	 * @param name the name
	 * @param defualtV the defualt v
	 * @return the eq config int value
	 */
	private int getEqConfigIntValue(Map<?, ?> eqConfig, String name,
			int defualtV) {
		// Numbers are truncated with intValue and strings are parsed as integers; absent, empty or
		// unparsable values give defualtV, which doJobRun passes as -1.
		if (eqConfig != null) {
			Object obj = eqConfig.get(name);
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number) obj).intValue();
				}

				try {
					String v = obj.toString();
					if (v == null || v.length() <= 0) {
						return defualtV;
					}

					return Integer.parseInt(v);
				} catch (Exception ex) {
				}
			}
		}

		return defualtV;
	}

	@Override
	public OperationFuture<Integer> setSerialIfNeed(Map<String, Object> param) {
		// baudRate may be a Number or a numeric string; any other input fails the future with an
		// exception rather than a result code.
		if (param == null) {
			OperationFutureHandler<Integer> failed = ServiceUtil
					.getServiceContext().createOperationFuture();
			failed.setException(new Exception("缺少参数"));
			return failed;
		}

		Object rawBaudRate = param.get("baudRate");
		if (rawBaudRate == null) {
			OperationFutureHandler<Integer> failed = ServiceUtil
					.getServiceContext().createOperationFuture();
			failed.setException(new Exception("缺少参数baudRate"));
			return failed;
		}

		int baudRate;
		if (rawBaudRate instanceof Number) {
			// 参数是数字
			baudRate = ((Number) rawBaudRate).intValue();
		} else {
			try {
				baudRate = Integer.parseInt(rawBaudRate.toString());
			} catch (Exception ex) {
				OperationFutureHandler<Integer> failed = ServiceUtil
						.getServiceContext().createOperationFuture();
				failed.setException(new Exception("参数baudRate必须是整数"));
				return failed;
			}
		}

		// The comparison uses the cached device config, so before the first successful
		// GetSysternParam on this connection the call completes with 1.
		Map<?, ?> eqConfig = this.eqConfig;
		if (eqConfig == null) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		Object BaudRata = eqConfig.get("BaudRata");
		// A missing or unreadable BaudRata leaves br at -1, which never equals a real rate and so
		// forces the write.
		int br = -1;
		if (BaudRata != null) {
			if (BaudRata instanceof Number) {
				br = ((Number) BaudRata).intValue();
			} else {
				try {
					String z = BaudRata.toString();
					if (z.length() > 0) {
						br = Integer.parseInt(z);
					}
				} catch (Exception ex) {
				}
			}
		}

		// When the rate already matches, success 0 is returned without contacting the board.
		if (br == baudRate) {
			// 相同波特率，不需要重新设置
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(0);// 正确
			return handler;
		}

		IoSession session = this.iosession;
		if (session == null || !session.isConnected()) {
			OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
					.getServiceContext().createOperationFuture();
			handler.setResult(1);// 错误
			return handler;
		}

		// 设置波特率
		String Cmd = "SetSysternParam";
		String MsgId = newMsgId();
		Map<String, Object> MsgData = new LinkedHashMap<String, Object>();

		MsgData.put("BaudRata", String.valueOf(baudRate));
		MsgData.put("MsgId", MsgId);

		final OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil
				.getServiceContext().createOperationFuture();
		doSend(session, Cmd, MsgId, MsgData, 5000, new ControllAction() {
			public void onResult(IoSession session, Map<?, ?> jsonMap,
					Map<?, ?> MsgData, String MsgId) {
				Object obj = jsonMap.get("Code");
				if (obj == null) {
					// 错误
					ServiceLog
							.getLog()
							.error("设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", SetSysternParam 波特率返回缺少Code! " + jsonMap);
					handler.setResult(1);
					return;
				}
				String Code;
				if (obj instanceof Number) {
					Code = String.valueOf(((Number) obj).intValue());
				} else {
					Code = obj.toString();
				}
				if (Constants.YES_STR.equals(Code)) {
					// Re-reading the config after a success updates the cached BaudRata, so a
					// repeated call with the same rate is answered from the cache.
					handler.setResult(0);
					// 重新读取配置
					DnctChannelBoardActtion.this.getConfigFromEq();
				} else {
					// 错误
					handler.setResult(1);
					ServiceLog.getLog().error(
							"设备: "
									+ DnctChannelBoardActtion.this.equipment
											.getIp()
									+ ", SetSysternParam 波特率操作失败! " + jsonMap);
				}
			}

			public void Exception(int errType, Throwable ex) {
				handler.setException(ex);
			}
		});

		return handler;
	}

	@Override
	public <R> OperationFuture<R> sendHaveResponseRS485Data(int portIndex, byte[] data, ReceiveDataHandler<R> handler) {
		// The future is created first so a null handler can fail it with NullPointerException;
		// otherwise this future goes unused and sendRS485Data's future is returned.
		OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(handler==null){
			f.setException(new NullPointerException("ReceiveDataHandler 不能为空"));
			return f;
		}
		
		
		return (OperationFuture<R>) sendRS485Data(portIndex, data, handler, 0);
	}

	@Override
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex, byte[] data) {
		// The generic future is cast to Integer, matching the 0 or 1 results that doControlAction
		// and Ax produce.
		return (OperationFuture<Integer>) sendRS485Data(portIndex, data, null, 0);
	}

	@Override
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex, byte[] data, long waitMills) {
		return (OperationFuture<Integer>) sendRS485Data(portIndex, data, null, waitMills);
	}

	private <R> OperationFuture<R> sendRS485Data(int portIndex, byte[] data, ReceiveDataHandler<R> handler, long waitMills){
		// Null or empty data fails immediately with an exception.
		if (data == null || data.length == 0) {
			OperationFutureHandler<R> f = ServiceUtil.getServiceContext()
					.createOperationFuture();
			f.setException(new RuntimeException("发送数据为空!"));
			return f;
		}

		// handler 与 waitMills 未使用
		Ax ax = this.getAx();
		// In a pass-success flow each chunk is appended to Ax's list and later sent as its own
		// command; the caller gets Ax's shared handler.
		if (ax != null) {
			if (ax.rs485Data == null) {
				ax.rs485Data = new LinkedList<byte[]>();
			}
			ax.rs485Data.add(data);
			return (OperationFuture<R>) ax.handler;
		}

		// Otherwise the bytes travel hex-encoded in the Led_Dis field of a RomoteOpen command,
		// with both relays closed.
		return (OperationFuture<R>) doControlAction("0", "3", "3", "", "", BytesTool.byteArrayToHexString(data));
	}
	
	@Override
	public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
		// The static voice action is kept in a static field, so all board instances share one
		// StaticLoudSpeakerServiceActionE0, created on first use.
		if(staticLoudSpeakerServiceAction == null) {
			staticLoudSpeakerServiceAction = new StaticLoudSpeakerServiceActionE0();
		}
		return staticLoudSpeakerServiceAction;
	}

	private Ax getAx() {
		// The interceptor collection comes from PassSuccessFilter.InterceptorsLocal; null means no
		// pass-success flow is in progress, and callers then send immediately.
		Collection<PassSuccessFilter.PassSuccessFilterInterceptor> collections = PassSuccessFilter.InterceptorsLocal
				.get();
		if (collections == null) {
			// 自定义流程，不支持音乐/语音
			return null;
		}

		// 查找
		for (PassSuccessFilter.PassSuccessFilterInterceptor i : collections) {
			// The first Ax already in the collection is reused, so gate, voice and RS485 requests
			// made during one pass all merge into a single Ax and share its handler.
			if (i instanceof Ax) {
				return (Ax) i;
			}
		}

		// 追加
		Ax ax = new Ax();
		// A new Ax is appended so the filter will call its doFilterNext.
		collections.add(ax);
		return ax;
	}

	private class Ax implements PassSuccessFilter.PassSuccessFilterInterceptor {
		/**
		 * Every deferred request receives this one handler; it completes once doFilterNext has
		 * sent the merged command or found nothing to send.
		 */
		OperationFutureHandler<Integer> handler = ServiceUtil
				.getServiceContext().createOperationFuture();
		/**
		 * openGate, dynVoice and staticVoice hold single values, so later requests overwrite
		 * earlier ones, while rs485Data keeps every chunk in order.
		 */
		boolean openGate;
		List<byte[]> rs485Data;
		String dynVoice;
		String staticVoice;

		public Ax() {
		}

		public void doFilterNext(PassSession s) {
			boolean needSend = false;
			String RemoteAction = "0";
			String Relay1Action = "3";
			String Relay2Action = "3";
			String Combined_Voice = "";
			String Multi_Voice = "";
			String Led_Dis = "";
			// The gate relay comes from roadGateIO, defaulting to 0: 0 pulses relay 1 with "1",
			// any other value pulses relay 2, and the untouched relay stays at "3".
			if (openGate) {
				needSend = true;
				EquipmentConfig config = DnctChannelBoardActtion.this.equipment
						.getEquipmentConfig();

				Integer openIo = config
						.getConfigIntValue("roadGateIO");
				if (openIo == null) {
					openIo = 0;
				}

				if (openIo.intValue() == 0) {
					Relay1Action = "1";
				} else {
					Relay2Action = "1";
				}
			}

			if (staticVoice != null && staticVoice.length() > 0) {
				Combined_Voice = staticVoice;
				needSend = true;
			}

			if (dynVoice != null && dynVoice.length() > 0) {
				Multi_Voice = dynVoice;
				needSend = true;
			}

			OperationFuture<Integer> f = null;

			// For example, openGate with roadGateIO 1 plus a dynamic text gives one RomoteOpen
			// with Relay1Action "3", Relay2Action "1" and the text in Multi_Voice.
			if (needSend) {
				f = DnctChannelBoardActtion.this.doControlAction(RemoteAction,
						Relay1Action, Relay2Action, Combined_Voice,
						Multi_Voice, Led_Dis);
			}

			OperationFuture<Integer> f1 = null;
			if (rs485Data != null && !rs485Data.isEmpty()) {
				// Each RS485 chunk is sent as its own command after the merged one, and only the
				// last chunk's future is kept in f1.
				for (byte[] d : rs485Data) {
					if (d != null && d.length > 0) {
						f1 = DnctChannelBoardActtion.this.doControlAction("0",
								"3", "3", "", "",
								BytesTool.byteArrayToHexString(d));
					}
				}
			}

			// The handler follows the merged command when there is one and otherwise the last
			// RS485 send; with nothing to send it completes with 0 at once.
			if (f == null) {
				f = f1;
			}

			if (f == null) {
				handler.setResult(0);
				return;
			}

			f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				public void operationComplete(OperationFuture<Integer> z) {
					// Cancellation, exceptions and results of the chosen future are copied to the
					// shared handler, and a wait timeout fails it with TimeoutException.
					if (z.isCancelled()) {
						Ax.this.handler.cancel(true);
					} else if (z.getException() != null) {
						Ax.this.handler.setException(z.getException());
					} else {
						Ax.this.handler.setResult(z.getResult());
					}
				}

				public void waitCompleteTimeout() {
					Ax.this.handler.setException(new TimeoutException());
				}
			});
		}
	}
}
