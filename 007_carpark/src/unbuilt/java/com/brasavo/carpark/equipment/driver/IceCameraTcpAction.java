/*
 * Drives a plate-recognition camera over TCP through two kinds of connection. A long-lived alarm
 * session on port 8200 carries heartbeats, plate results and RS485 serial data. Each command, such
 * as raising or lowering the barrier, querying IO, capturing, configuring the serial ports or
 * editing the black/white list, opens its own short connection to port 8117 through
 * OptRequestEntry. That connection completes an OperationFuture from the reply. start() schedules
 * a 3-second job that reconnects the alarm session when it is down or silent for 9 s. It also
 * schedules a 500 ms job that polls the IO inputs to track the ground loop and barrier state and
 * to raise events. Every command is gated on isWorkingProperly(), which is built from the alarm
 * session and its last heartbeat, so commands fail until the alarm session is up. stop() cancels
 * both jobs, the RS485 sender threads, the TCP sessions and the native video connection.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateSupport;
import com.brasavo.carpark.equipment.driver.IceCameraTcpProtocol.IceCameraPackage;
import com.brasavo.carpark.equipment.driver.IceCameraTcpProtocol.IceCameraPackageHandler;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.CameraEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent.SignalType;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CancelAdvice;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFuture.CompleteListener;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool.TimeoutCallback;
import com.brasavo.framework.communication.CancelException;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

/**
 * Acts as the MINA IoHandler for the alarm session and as its package handler, so every complete
 * package parsed from that session comes back through handlerPackage(IceCameraPackage, Object).
 */
public class IceCameraTcpAction extends AbstractEquipmentAction
		implements PlateRegCameraAction, CameraUartAction, RoadBarrierAction, RoadBarrierStateSupport, IoHandler,
		IceCameraPackageHandler, InputIoDetectedAction {

	/**
	 * One request/response exchange on its own connection. The sequence is connect, then
	 * initializeSession stores the session, then onConnectComplete registers a timeout and writes
	 * sendPackage. After that, messageReceived parses replies, and handlerPackage completes the
	 * future when the op handler reports done. Every failure path (connect error, write error,
	 * timeout, handler exception) funnels into exceptionCaught0.
	 */
	private static class OptRequestEntry<R> extends IoHandlerAdapter
			implements IceOpHandler<R>, IoSessionInitializer<ConnectFuture>, TimeoutCallback,
			IoFutureListener<IoFuture>, CancelAdvice, IceCameraPackageHandler {
		/**
		 * Set in initializeSession on the connector thread and read by the timeout and exception
		 * paths on other threads, hence volatile.
		 */
		private volatile IoSession ioSession;
		private ConnectFuture connectFuture;
		/**
		 * Taken at construction so the time spent connecting is subtracted from the timeout. For
		 * example, a 6100 ms timeout with a 1500 ms connect leaves 4600 ms to wait for the reply.
		 */
		private long connectMills;
		private IceCameraTcpProtocol protocol;
		private IceOpHandler<R> opHandler;
		private long timeoutMills;
		private OperationFutureHandler<R> future;
		/**
		 * True only between registration in the timeout pool and the first removal. Each path
		 * clears it before removing, so later paths skip the removal.
		 */
		private volatile boolean addTimeoutPool;
		private String opName;
		/**
		 * Keeps the warning to one line per request even when both a timeout and a session
		 * exception reach exceptionCaught0.
		 */
		private boolean loggedException = false;
		private IceCameraPackage sendPackage;

		/**
		 * Connects only on the first call; afterwards connectFuture is non-null. A connector that
		 * throws synchronously still completes the future, with the exception and no session.
		 */
		private void doRequest(final InetSocketAddress address) {
			if (connectFuture == null) {
				try {
					connectFuture = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector()
							.connect(address, this);
					// The same object listens to the connect future and later to the write future;
					// operationComplete tells them apart by type.
					connectFuture.addListener(this);
				} catch (Throwable ex) {
					exceptionCaught0(null, ex);
				}
			}
		}

		/**
		 * Tears down in a fixed order: drop the timeout registration, close the session (falling
		 * back to ioSession when none is passed), log once, then fail the future. Each step sits
		 * in its own try, so a failure in one cannot skip setting the exception.
		 */
		private void exceptionCaught0(IoSession session, Throwable e) {
			try {
				if (addTimeoutPool) {
					addTimeoutPool = false;
					ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this);
				}
			} catch (Exception ex) {
			} finally {
				try {
					if (session == null) {
						session = ioSession;
					}
					if (session != null && session.isConnected() && !session.isClosing()) {
						session.close(true);
					}
				} catch (Exception ex) {
				}
			}

			try {
				if (!loggedException) {
					loggedException = true;
					ServiceLog.getLog()
							.warn(opName + " 操作异常," + "原因: " + e.getMessage());
				}
			} catch (Exception ex) {
			} finally {
				// A future that already holds a result keeps it; a late timeout or close after a
				// reply does not overwrite it.
				if (!future.isDone()) {
					future.setException(e);
				}
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable e) throws Exception {
			exceptionCaught0(session, e);
		}

		/**
		 * A session closed without a reply is reported only later, when the timeout pool fires
		 * onTimeout.
		 */
		@Override
		public void sessionClosed(IoSession arg0) throws Exception {

		}

		/**
		 * Each entry owns its own protocol parser, so partial packages from this connection are
		 * buffered separately. The parser calls handlerPackage(p, session) once for each complete
		 * package.
		 */
		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
			IoBuffer buf = (IoBuffer) message;
			if (buf == null) {
				return;
			}
			protocol.parse(buf, this, session);
		}

		/**
		 * Rejects a null future or package with NullPointerException and turns a null opName into
		 * "". It registers itself as the future's cancel advice, so cancelling the future aborts a
		 * pending connect.
		 */
		public OptRequestEntry(OperationFutureHandler<R> future, IceOpHandler<R> opHandler, long timeoutMills,
				String opName, IceCameraPackage sendPackage) {
			if (future == null || sendPackage == null) {
				throw new NullPointerException();
			}
			if (opName == null) {
				opName = "";
			}
			this.future = future;
			this.opHandler = opHandler;
			this.opName = opName;
			this.sendPackage = sendPackage;

			// The timeout has a floor of 6000 ms: a request of 3000 becomes 6000, while 15000 is
			// kept.
			if (timeoutMills < 6000L) {
				timeoutMills = 6000L;
			}
			this.timeoutMills = timeoutMills;
			this.protocol = new IceCameraTcpProtocol(opName);
			future.setCancelAdvice(this);
			connectMills = ServiceUtil.getServiceContext().currentTimeMillis();
		}

		/**
		 * Without an op handler the first reply ends the request.
		 */
		@Override
		public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
				throws Exception {
			if (this.opHandler != null) {
				return this.opHandler.handlerPackage(sendP, revP, session);
			}
			return true;
		}

		@Override
		public R getResult() {
			if (opHandler != null) {
				return opHandler.getResult();
			}
			Integer zero = 0;
			return (R) zero;
		}

		/**
		 * Runs before the session opens, so ioSession is set before any message or exception can
		 * arrive on it.
		 */
		@Override
		public void initializeSession(IoSession session, ConnectFuture f) {
			session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
			ioSession = session;
		}

		/**
		 * When the op handler returns true, the request ends: the timeout is removed, the session
		 * closed and the future completed with getResult(). The nested finally blocks make sure
		 * the result is set even if removal or close throws. A false return leaves the session
		 * open to wait for more packages within the same timeout. Exceptions from the handler fail
		 * the future via exceptionCaught.
		 */
		@Override
		public void handlerPackage(IceCameraPackage p, Object attach) throws Exception {
			IoSession session = (IoSession) attach;
			try {
				boolean closed = handlerPackage(this.sendPackage, p, session);
				if (closed) {
					try {
						if (addTimeoutPool) {
							addTimeoutPool = false;
							ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this);
						}
					} finally {
						try {
							if (session != null && session.isConnected() && !session.isClosing()) {
								session.close(true);
							}
						} finally {
							future.setResult(getResult());
						}
					}
				}
			} catch (Throwable ex) {
				exceptionCaught(session, ex);
			}
		}

		/**
		 * The pool has already dropped this object when it fires, so the flag is cleared without
		 * calling removeObject. arg1 is the session passed at registration.
		 */
		@Override
		public void onTimeout(Object arg0, Object arg1) throws Exception {
			addTimeoutPool = false;
			IoSession session;
			if (arg1 instanceof IoSession) {
				session = (IoSession) arg1;
			} else {
				session = ioSession;
			}

			exceptionCaught0(session, new TimeoutException("wait response timeout!"));

		}

		/**
		 * Dispatches on the future type because this listener is attached to both the connect
		 * future and the write future.
		 */
		@Override
		public void operationComplete(IoFuture iof) {
			if (iof instanceof WriteFuture) {
				onWriteComplete((WriteFuture) iof);
			} else if (iof instanceof ConnectFuture) {
				onConnectComplete((ConnectFuture) iof);
			}
		}

		/**
		 * Gives up with an exception when the connect failed, produced no session, was cancelled
		 * or already completed meanwhile, or used up the whole timeout while connecting. Only then
		 * does it register the remaining time and write the request.
		 */
		private void onConnectComplete(ConnectFuture f) {
			try {
				if (f.getException() != null) {
					exceptionCaught0(null, f.getException());
					return;
				}
				if (f.getSession() == null) {
					exceptionCaught0(null, new IOException("未连接,或连接超时"));
					return;
				}

				// A future cancelled while connecting still got a session, so that session is
				// closed here through exceptionCaught0.
				if (future.isCancelled() || future.isDone()) {
					exceptionCaught0(f.getSession(), new CancelException("连接成功后,被取消"));
					return;
				}

				long timeMillis = ServiceUtil.getServiceContext().currentTimeMillis();
				long elapsedMills = timeMillis - connectMills;
				long realTimeout = timeoutMills - elapsedMills;
				if (realTimeout <= 0) {
					exceptionCaught0(f.getSession(), new TimeoutException("连接成功后立即超时,超时期设置太短导致"));
					return;
				}
				// Registration comes before the write and before addTimeoutPool is set. That way a
				// fast reply finds the flag true and removes the entry instead of leaving a
				// timeout to fire later.
				ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(this, f.getSession(), this, realTimeout,
						TimeUnit.MILLISECONDS);
				addTimeoutPool = true;
				IoBuffer sendBuf = IceCameraTcpProtocol.toSendBuf(sendPackage);
				WriteFuture wf = f.getSession().write(sendBuf);
				wf.addListener(this);
			} catch (Throwable ex) {
				exceptionCaught0(ioSession, ex);
			}

		}

		/**
		 * Only write failures matter here; a successful write just waits for the reply or the
		 * timeout.
		 */
		private void onWriteComplete(WriteFuture f) {
			if (f.getException() != null) {
				exceptionCaught0(f.getSession(), f.getException());
			}
		}

		/**
		 * Cancellation only aborts a connect still in progress; once connected, the request ends
		 * by reply or timeout, and onConnectComplete checks isCancelled.
		 */
		@Override
		public void cancel(boolean arg0) {
			if (connectFuture != null && !connectFuture.isDone()) {
				connectFuture.cancel();
			}

		}

	}

	/**
	 * Result handler for commands that only report success. The result starts at 1 and becomes 0
	 * only when the reply has the expected type and status 1.
	 */
	private static class SimpleTypeHandler implements IceOpHandler<Integer> {
		private int responseType;
		private int result = 1;

		private SimpleTypeHandler(int responseType) {
			this.responseType = responseType;
		}

		@Override
		public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
				throws Exception {
			// It always returns true, so the first reply of any type ends the request; an
			// unrelated type leaves the result at 1.
			if (responseType == revP.getHeadType()) {
				if (revP.getHeadStatus() == 1) {
					result = 0;
				}
			}
			return true;
		}

		@Override
		public Integer getResult() {
			return result;
		}

	}

	/**
	 * The alarm session counts as dead once no heartbeat reply has arrived for 9000 ms. This limit
	 * is checked by isWorkingProperly and by handleRevConnHandler, which then closes and
	 * reconnects.
	 */
	private static final int TCP_HEARTBEAT_TIMOUT_MILLS = 1000 * 9;
	
	public static final String LIBRARY_NAME = "galvovo";

	/**
	 * Session attribute key under which setAlarmSession stores the alarm session's own
	 * IceCameraTcpProtocol parser.
	 */
	private static final String IceCameraTcpProtocolName = IceCameraTcpProtocol.class.getName();

	/**
	 * Port of the long-lived alarm session that carries heartbeats, plate results and serial data.
	 */
	private static final int ALARM_CONN_PORT = 8200;

	/**
	 * Port used by every one-shot command connection opened through doOptRequest.
	 */
	private static final int OPT_CONN_PORT = 8117;

	/**
	 * Set by setAlarmSession. It is cleared by disconnectTcp or by handleRevConnHandler when
	 * heartbeats stop.
	 */
	private volatile IoSession alarmIosession;

	/**
	 * Guards alarmConnectFuture and alarmConnectingMills so a pending connect is started, timed
	 * out or cancelled by one thread at a time.
	 */
	private final Object alarmLock = new Object();

	/**
	 * Non-zero while an alarm connect is pending. handleRevConnHandler cancels a connect older
	 * than 8000 ms.
	 */
	private volatile long alarmConnectingMills;

	private ConnectFuture alarmConnectFuture;

	/**
	 * Refreshed on each heartbeat reply and on session setup; the 9 s liveness check compares
	 * against it.
	 */
	private volatile long alarmRevHeartBeatMills = 0L;

	/**
	 * Start time of the heartbeat currently in flight, used by sendRequestAlarmRequest to reuse
	 * that heartbeat for 3.5 s.
	 */
	private volatile long alarmSendHeartBeatMills = 0L;

	private static final String SESSION_TYPE_ATTR_NAME = "IceCameraTcpAction.SESSION_TYPE";

	private static final int SESSION_TYPE_ALARM = 0;

	/**
	 * Future of the heartbeat in flight. handlerPackage completes it with 0 when a heartbeat reply
	 * arrives; a write failure completes it with an exception.
	 */
	private volatile OperationFutureHandler<Integer> sendAlarmHeartBeatHandler;

	/**
	 * Fixed byte block written as the heartbeat on the alarm session.
	 */
	private static final byte[] defaultEncryptByts = BytesTool
			.hexStringToByteArray("2000000041100000010000000100000037D96188216C12EF5BA59A366B80D619");

	/**
	 * Serializes the check-and-replace of sendAlarmHeartBeatHandler between the 3 s job, the
	 * connect listener and sendSerialData.
	 */
	private final Object sendingArmRequestLock = new Object();

	/**
	 * Prefix joined with port index 0 or 1 to key the per-session SerialReadQueue attributes.
	 */
	private static final String SESSION_SerialReadQueue = "ICESerialReadQueue.";

	public static final String VIDEO_ACTION = "/ICEVideoCameraAction";

	/**
	 * Serializes whole black/white list synchronizations, including the recursive recheck.
	 */
	private Object downloadLocak = new Object();

	public static final String NATIVE_DRIVE_NAME = "com.brasavo.camera.drive.ice.Drive";

	/**
	 * Single-bit plate type codes. getPlateTypeString maps only exact single values, so a combined
	 * value yields null.
	 */
	public static final int ICE_PLATE_UNCERTAIN = 0;
	public static final int ICE_PLATE_BLUE = 1;
	public static final int ICE_PLATE_YELLOW = 2;
	public static final int ICE_PLATE_POLICE = 4;
	public static final int ICE_PLATE_WUJING = 8;
	public static final int ICE_PLATE_DBYELLOW = 16;
	public static final int ICE_PLATE_MOTOR = 32;
	public static final int ICE_PLATE_INSTRUCTIONCAR = 64;
	public static final int ICE_PLATE_MILITARY = 128;
	public static final int ICE_PLATE_PERSONAL = 256;
	public static final int ICE_PLATE_GANGAO = 512;
	public static final int ICE_PLATE_EMBASSY = 1024;
	public static final int ICE_PLATE_NONGLARE = 2048;
	public static final int ICE_PLATE_AVIATION = 4096;
	public static final int ICE_PLATE_NEWENERGY = 8192;

	/**
	 * Component id of the current video target, or null when nothing should play. While set, each
	 * reconnect replays the video into it.
	 */
	private volatile Long hwnd;

	/**
	 * Plate and serial number of the last result, used to drop an exact repeat of the previous
	 * upload.
	 */
	private volatile String lastRegPlate;

	private volatile int lastRegPlateId = -1;

	/**
	 * Time the last possibly re-uploaded result (serial number 0) arrived; another such result
	 * within 5 s of it is dropped.
	 */
	private volatile long latestRevZeroRegNumMills;

	/**
	 * Second connection helper started, fed the camera IP and stopped alongside the alarm session.
	 */
	private IceCameraKeepAliveConnection iceCameraKeepAliveConnection;

	/**
	 * IP the sessions were opened against. When equipment.getIp() changes, all connections are
	 * torn down and rebuilt.
	 */
	private String equipmentIp;

	/**
	 * Time of the last control-box open event, throttling triggerIllOpenPole to one event per 5 s.
	 */
	private volatile long handleControlboxMills;

	/**
	 * Current ground-loop state from the IO poll; true while the input reads 0.
	 */
	private volatile boolean groundPressure;

	/**
	 * Time of the last press. Once non-zero it is never reset, which hasLineGround relies on.
	 */
	private volatile long groundPressureMills;

	/**
	 * Time of the last release; checking for a barrier left raised expires 5 s after it while the
	 * barrier reads dropped.
	 */
	private volatile long groundReleaseMills;

	/**
	 * Set when the loop is released, so the IO poll starts timing how long the barrier stays
	 * raised. Cleared by a press, a completed raise/drop cycle, or an auto-lower.
	 */
	private volatile boolean startCheckOpenPole;

	/**
	 * When the barrier was first seen raised during a check; 0 means not yet seen.
	 */
	private volatile long poleOpenedMills;

	private LocalProcessTransport localProcessTransport;

	/**
	 * Barrier state of the previous gate-input reading, used to detect a raise followed by a drop.
	 */
	private volatile EquipmentState lastEquipmentState;

	/**
	 * Builds the keep-alive connection up front; nothing connects until start().
	 */
	public IceCameraTcpAction(Equipment equipment, EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
		iceCameraKeepAliveConnection = new IceCameraKeepAliveConnection();
	}

	private long throwMsgMills;

	/**
	 * Shows at most one tip event per 10 s however often it is called.
	 */
	private void throwErrTipMsg(String msg) {
		long now = ServiceUtil.getServiceContext().currentTimeMillis();
		if (now - throwMsgMills > 10000L) {
			throwMsgMills = now;
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this, msg, 4, 8000));
		}
	}

	/**
	 * True only for a channel of this equipment whose inputIO1 is configured as 4, the same value
	 * the IO poll treats as the loop input.
	 */
	@Override
	public boolean isConnGround(String channelNo) {
		if (channelNo == null || channelNo.length() == 0) {
			return false;
		}
		List<String> channelNos = equipment.getChannelNos();
		if (channelNos == null || !channelNos.contains(channelNo)) {
			return false;
		}
		// The answer comes from configuration only, not from the live input.
		Integer ioOp1 = equipment.getEquipmentConfig().getConfigIntValue("inputIO1");
		if (ioOp1 != null && ioOp1.intValue() == 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports the live loop state only while the alarm session is healthy; a disconnected camera
	 * reads as not pressed.
	 */
	@Override
	public boolean isGroundPressure(String channelNo) {
		if (channelNo == null || channelNo.length() == 0) {
			return false;
		}
		List<String> channelNos = equipment.getChannelNos();
		if (channelNos == null || !channelNos.contains(channelNo)) {
			return false;
		}
		if (isWorkingProperly() && groundPressure) {
			return true;
		}
		return false;
	}

	/**
	 * True once any press has been seen since construction, because groundPressureMills is never
	 * reset.
	 */
	public boolean hasLineGround() {
		if (isWorkingProperly() && groundPressureMills > 0L) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 地感压住后的时间
	 */
	public long getPressureMills() {
		// Gives 0 when disconnected or not pressed; otherwise it is the time since the last press,
		// such as 1200 ms when pressed 1.2 s ago.
		if (isWorkingProperly() && groundPressure && groundPressureMills > 0L) {
			return ServiceUtil.getServiceContext().currentTimeMillis() - groundPressureMills;
		}
		return 0L;
	}

	/**
	 * Guards stopped, both job handles and the rs485ThreadHandlers slots, so start, stop and lazy
	 * creation see a consistent state.
	 */
	private final Object closeJobLock = new Object();

	private ScheduledFuture<?> jobTaskHandle;
	private ScheduledFuture<?> getIoSateJobTaskHandle;

	/**
	 * Safe to call again: each job is created only when its handle is null, and stopped is reset.
	 * The reconnect job first runs after 1 s and then every 3 s.
	 */
	void start() {
		iceCameraKeepAliveConnection.start();
		synchronized (closeJobLock) {
			this.stopped = false;
			if (jobTaskHandle == null) {
				jobTaskHandle = ServiceUtil.getServiceContext().schedule(new JobTask() {
					@Override
					protected void doRun() throws Exception {
						if (stopped) {
							return;
						}
						checkHandleRevConnHandler();
					}
				}, 1000L, 3000L, TimeUnit.MILLISECONDS);
			}
			if (getIoSateJobTaskHandle == null) {
				getIoSateJobTaskHandle = ServiceUtil.getServiceContext().getScheduledExecutorService()
						.scheduleAtFixedRate(new Runnable() {
							// Next time a query may start. It is pushed 6 s ahead when a query
							// starts and reset to now when it completes, so at most one IO query
							// is normally in flight.
							private long nextQueryTimlls;

							@Override
							public void run() {
								try {
									// Polling only happens while connected and while some channel
									// of this equipment has a pass channel.
									if (!isWorkingProperly()) {
										return;
									}
									if (!IceCameraTcpAction.this.isNeedRegPlate()) {
										return;
									}
									long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
									if (currentMills < nextQueryTimlls) {
										return;
									}

									int ioInputIndex1 = 0;
									int ioInputIndex2 = 1;

									Integer ioOp1 = IceCameraTcpAction.this.equipment.getEquipmentConfig()
											.getConfigIntValue("inputIO1");
									Integer ioOp2 = IceCameraTcpAction.this.equipment.getEquipmentConfig()
											.getConfigIntValue("inputIO2");
									int ioOpValue1 = 0;
									int ioOpValue2 = 0;

									if (ioOp1 != null) {
										ioOpValue1 = ioOp1.intValue();
									}
									if (ioOp2 != null) {
										ioOpValue2 = ioOp2.intValue();
									}

									// Normalizes the configuration. inputIO1 counts only when it
									// is 4, and inputIO2 only when it is 1, 2, 3 or 5. Value 5
									// also needs a firefighting job, so any other value becomes 0,
									// meaning unwatched.
									if (ioOpValue1 != 4) {
										ioOpValue1 = 0;
									}
									if (ioOpValue2 == 1 || ioOpValue2 == 2 || ioOpValue2 == 3 || ioOpValue2 == 5) {

									} else {
										ioOpValue2 = 0;
									}

									if (ioOpValue2 == 5
											&& ServiceUtil.getServiceContext().getFirefightingJob() == null) {
										ioOpValue2 = 0;
									}

									// With neither input watched, the open-barrier check is
									// abandoned and no query is sent.
									if (ioOpValue1 == 0 && ioOpValue2 == 0) {
										IceCameraTcpAction.this.startCheckOpenPole = false;
										return;
									}
									final int ioOp1Value = ioOpValue1;
									final int ioOp2Value = ioOpValue2;
									nextQueryTimlls = currentMills + 6000L;
									doGetIOState().addCompleteListener(new CompleteListener<byte[]>() {

										@Override
										public void waitCompleteTimeout() {

										}

										@Override
										public void operationComplete(OperationFuture<byte[]> f) {
											long now = ServiceUtil.getServiceContext().currentTimeMillis();
											// Completion, success or failure, allows the next
											// query on the next 500 ms tick.
											nextQueryTimlls = now;
											if (f.getException() != null) {
												ServiceLog.getLog().warn("[" + IceCameraTcpAction.this.equipment.getIp()
														+ "] Query IO status exception! cause: "
														+ f.getException().getMessage());
											} else {
												if (f.getResult() != null) {

													// Input 1 is byte 0 of the IO state: 0 means pressed
													// and 1 means released. Events fire only on a
													// change. A press clears the open-barrier check,
													// while a release starts it with poleOpenedMills
													// reset to 0.
													if (ioOp1Value == 4) {
														int ioValue = f.getResult()[ioInputIndex1] & 0xff;
														if (ioValue == 0) {
															if (!IceCameraTcpAction.this.groundPressure) {
																IceCameraTcpAction.this.groundPressure = true;
																IceCameraTcpAction.this.groundPressureMills = now;
																IceCameraTcpAction.this.startCheckOpenPole = false;
																List<String> channelNos = IceCameraTcpAction.this.equipment
																		.getChannelNos();
																if (!(channelNos == null || channelNos.isEmpty())) {
																	// The press event carries 1 and the first channel of
																	// this equipment; the release event below carries 0.
																	VehicleDetectorEvent event = new VehicleDetectorEvent(
																			IceCameraTcpAction.this.equipment,
																			0,
																			1,
																			channelNos.get(0));
																	ServiceUtil.getServiceContext()
																			.getCarparkEventListenerManager()
																			.syncThrowEvent(event);
																}
															}
														} else if (ioValue == 1) {
															if (IceCameraTcpAction.this.groundPressure) {
																IceCameraTcpAction.this.groundPressure = false;
																IceCameraTcpAction.this.groundReleaseMills = now;
																IceCameraTcpAction.this.poleOpenedMills = 0L;

																IceCameraTcpAction.this.startCheckOpenPole = true;
																List<String> channelNos = IceCameraTcpAction.this.equipment
																		.getChannelNos();
																if (!(channelNos == null || channelNos.isEmpty())) {
																	VehicleDetectorEvent event = new VehicleDetectorEvent(
																			IceCameraTcpAction.this.equipment,
																			0,
																			0,
																			channelNos.get(0));
																	ServiceUtil.getServiceContext()
																			.getCarparkEventListenerManager()
																			.syncThrowEvent(event);
																}
															}
														}
													} else {
														// With input 1 unwatched, no release ever starts a
														// check, so any running check is stopped.
														IceCameraTcpAction.this.startCheckOpenPole = false;
													}

													// Input 2 is byte 1. Only readings of 0 or 1 are
													// acted on: config 5 goes to the firefighting
													// handler, and configs 1, 2 and 3 go to the gate
													// handler.
													if (ioOp2Value == 1 || ioOp2Value == 2 || ioOp2Value == 3
															|| ioOp2Value == 5) {
														if (f.getResult().length >= 2) {
															int ioValue = f.getResult()[ioInputIndex2] & 0xff;
															if (ioValue == 0 || ioValue == 1) {
																if (ioOp2Value == 5) {
																	handleFirefighting(ioOp2Value, ioValue);
																} else {
																	handleGateState(ioOp2Value, ioValue);
																}
															}
														}
													}

												}
											}
										}

									});
								} catch (Exception ex) {
									ServiceLog.getLog().warn("", ex);
								}
							}
						}, 2000L, 500L, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Acts only for config 5 and an input of 0, telling the firefighting job this equipment is not
	 * in the firefighting state; an input of 1 is ignored here.
	 */
	private void handleFirefighting(int configV, int ioValue) {
		if (configV != 5) {
			return;
		}
		try {
			if (ioValue == 0) {
				// 正常
				if (ServiceUtil.getServiceContext().getFirefightingJob() != null) {
					ServiceUtil.getServiceContext().getFirefightingJob().firefighting(equipment.getEquipmentNo(),
							equipment.getName(), false);
				}
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * Maps input 2 to a barrier state. Config 1 reads 0 as raised and 1 as dropped, config 2 the
	 * reverse, while config 3 with input 0 raises a control-box open event and changes no state.
	 * It always returns 0.
	 */
	private long handleGateState(int configV, int ioValue) {
		EquipmentState state = null;
		if (configV == 1) {
			if (ioValue == 0) {
				state = EquipmentState.BARRIER_RAISED_IN_PLACE;
			} else {
				state = EquipmentState.BARRIER_DROPPED_IN_PLACE;
			}
		} else if (configV == 2) {
			if (ioValue == 0) {
				state = EquipmentState.BARRIER_DROPPED_IN_PLACE;
			} else {
				state = EquipmentState.BARRIER_RAISED_IN_PLACE;
			}
		} else if (configV == 3) {
			if (ioValue == 0) {

				triggerIllOpenPole();
			}
			return 0L;
		}
		if (state != null) {
			boolean autoDownloadPole = false;
			long openedPoleDuration = 0L;
			// While a release started the check, the first raised reading stamps poleOpenedMills.
			// Later raised readings compare the elapsed time with CHANNEL_POLE_DOWN_TIMEOUT
			// seconds. For example, a value of 30 gives 30000 ms; raised at t and polled at
			// t+31000, auto-lowering is chosen and the check ends.
			if (state == EquipmentState.BARRIER_RAISED_IN_PLACE) {
				if (startCheckOpenPole) {
					if (poleOpenedMills > 0L) {
						String channelNo = null;
						List<String> chs = equipment.getChannelNos();
						if (chs != null && !chs.isEmpty()) {
							channelNo = chs.get(0);
						}
						if (channelNo == null || channelNo.length() <= 0) {
							startCheckOpenPole = false;
							poleOpenedMills = 0L;
						} else {
							String v = ServiceUtil.getServiceContext().getDBConfigCache()
									.getChannelStrategyValue(channelNo, "CHANNEL_POLE_DOWN_TIMEOUT");
							// A missing, empty, non-numeric or non-positive timeout stops the
							// check, so the barrier is never auto-lowered for that channel.
							if (v == null || v.length() <= 0) {
								startCheckOpenPole = false;
								poleOpenedMills = 0L;
							} else {
								try {
									int timeoutSeconds = Integer.parseInt(v);
									if (timeoutSeconds > 0) {
										long timeoutMills = timeoutSeconds * 1000;
										openedPoleDuration = ServiceUtil.getServiceContext().currentTimeMillis()
												- poleOpenedMills;
										if (openedPoleDuration >= timeoutMills) {
											autoDownloadPole = true;
											startCheckOpenPole = false;
											poleOpenedMills = 0L;
										}
									} else {
										startCheckOpenPole = false;
										poleOpenedMills = 0L;
									}
								} catch (Exception ex) {
									startCheckOpenPole = false;
									poleOpenedMills = 0L;
								}
							}
						}

					} else {
						poleOpenedMills = ServiceUtil.getServiceContext().currentTimeMillis();
					}

				}
			} else {
				if (lastEquipmentState == EquipmentState.BARRIER_RAISED_IN_PLACE) {
					startCheckOpenPole = false;
					poleOpenedMills = 0L;
				} else {
					if (startCheckOpenPole) {
						if (ServiceUtil.getServiceContext().currentTimeMillis() - groundReleaseMills >= 5000L) {
							startCheckOpenPole = false;
							poleOpenedMills = 0L;
						}
					}
				}
			}

			// Passes the state to child barrier equipment of type 9 whose parent is this
			// equipment, together with the illOpenPole_handtype setting and the first channel.
			Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager()
					.getByEquipmentType(9);
			if (eqs != null) {
				Integer handleType = equipment.getEquipmentConfig().getConfigIntValue("illOpenPole_handtype");
				List<String> channelNos = equipment.getChannelNos();
				if (!(channelNos == null || channelNos.isEmpty())) {
					for (Equipment e : eqs) {
						if (e.getParentEquipmentNo() == null
								|| !equipment.getEquipmentNo().equals(e.getParentEquipmentNo())) {
							continue;
						}
						if (e.getEquipmentAction() instanceof RoadBarrierStateAction) {
							((RoadBarrierStateAction) e.getEquipmentAction()).setPoleSate(state, handleType,
									channelNos.get(0));
						}
						// Auto-lowering skips barriers set always open. It only proceeds when the
						// pass channel exists and reports no LAN connect manage host state.
						if (autoDownloadPole) {
							boolean isAlwaysOpen = false;

							if (e.getEquipmentAction() instanceof AlwaysOpenAction) {
								isAlwaysOpen = ((AlwaysOpenAction) e.getEquipmentAction()).isAlwaysOpen();
							}

							if (!isAlwaysOpen) {
								if (e.getEquipmentAction() instanceof RoadBarrierAction) {
									PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
											.getPassChannel(channelNos.get(0));
									if (passChannel != null && passChannel.getLanConnectManageHostState() == null) {
										((RoadBarrierAction) e.getEquipmentAction()).doDownPoleAction();
										ServiceLog.getLog()
												.info("检测到车辆离开识别区后，没有任何车辆，道闸当前是开到位，这种状态已经连续" + openedPoleDuration
														+ "毫秒, 道闸未设置常开, 这将发送落杆指令");
									}
								}
							}
						}
					}
				}
			}

			// Stored after the decision so the next reading compares against this one.
			lastEquipmentState = state;
		}
		return 0;
	}

	/**
	 * Raises a control-box open event for the barriers this camera controls. It does nothing when
	 * illOpenPole_handtype is unset or 2, or when the last event was under 5 s ago.
	 */
	protected void triggerIllOpenPole() {
		Integer handleType = equipment.getEquipmentConfig().getConfigIntValue("illOpenPole_handtype");
		if (handleType == null || handleType == 2) {
			return;
		}

		long now = ServiceUtil.getServiceContext().currentTimeMillis();
	
		if (handleControlboxMills != 0 && now - handleControlboxMills < 5000L) {
			return;
		}
		// The throttle time is stamped before the channel check, so even a call that finds no
		// channel blocks the next 5 s.
		handleControlboxMills = now;
		List<String> channelNos = equipment.getChannelNos();
		if (channelNos == null || channelNos.isEmpty()) {
			return;
		}

		Set<SignalType> signals = null;
		// Each channel notifies only its first barrier of type 9 that serves the channel and whose
		// action has this action as parent.
		for (String channelNo : channelNos) {
			Collection<Equipment> roadGateList = ServiceUtil.getServiceContext().getEquipmentManager()
					.getByEquipmentType(9);
			if (roadGateList == null || roadGateList.isEmpty()) {
				continue;
			}
			// 每个通道只通知第一个匹配的道闸
			for (Equipment eq : roadGateList) {
				if (eq.getChannelNos() == null || !eq.getChannelNos().contains(channelNo)) {
					continue;
				}

				if (eq.getEquipmentAction().getParentEquipmentAction() != this) {
					continue;
				}

				if (signals == null) {
					signals = EnumSet.noneOf(SignalType.class);
					signals.add(SignalType.CONTROL_BOX_OPEN);
				}
				EquipmentState state = eq.getEquipmentAction().getEquipmentState();
				// Old and new state are the same because only the control-box signal changed; the
				// event is thrown asynchronously.
				RoadBarrierStateEvent event = new RoadBarrierStateEvent(eq, state, state, signals, channelNo);
				event.setControlBoxOpenHandleType(handleType);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
				break;
			}

		}
	}

	/**
	 * Takes the pending connect out under the lock but cancels it outside. The open session is
	 * then closed under the lock; alarmIosession is only cleared when it was still open.
	 */
	void disconnectTcp() {
		ConnectFuture cancelf = null;
		synchronized (alarmLock) {
			if (alarmConnectingMills > 0L && alarmConnectFuture != null) {
				cancelf = alarmConnectFuture;
				alarmConnectingMills = 0L;
				alarmConnectFuture = null;
			}
		}

		if (cancelf != null) {
			cancelf.cancel();
		}

		synchronized (alarmLock) {
			IoSession session = alarmIosession;
			if (session != null && session.isConnected() && !session.isClosing()) {
				session.close(true);
				alarmIosession = null;
			}
		}
	}

	private volatile boolean stopped = false;

	/**
	 * Stops in order: set stopped and cancel both jobs under the lock so nothing restarts a
	 * connection, then stop the keep-alive connection and alarm session, then stop the RS485
	 * sender threads. Finally it clears the video target and asks the native side to disconnect.
	 */
	void stop() {
		synchronized (closeJobLock) {
			this.stopped = true;
			if (jobTaskHandle != null) {
				jobTaskHandle.cancel(true);
				jobTaskHandle = null;
			}
			if (getIoSateJobTaskHandle != null) {
				getIoSateJobTaskHandle.cancel(true);
				getIoSateJobTaskHandle = null;
			}
		}

		iceCameraKeepAliveConnection.stop();
		disconnectTcp();
		synchronized (closeJobLock) {
			for (int i = 0; i < rs485ThreadHandlers.length; i++) {
				RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[i];
				if (rs485ThreadHandler != null) {
					rs485ThreadHandler.stop();
					rs485ThreadHandlers[i] = null;
				}
			}
		}
		// Clearing hwnd keeps a later reconnect from replaying video into the old component.
		this.hwnd = null;
		disconnectNativeConnect();
	}

	/**
	 * Chooses the local process transport once and caches it. Without a 64-bit transport the
	 * 32-bit one is always used, and the file check only decides the log line.
	 */
	public LocalProcessTransport getLocalProcessTransport() {
		if (localProcessTransport == null) {
			if (ServiceUtil.getServiceContext().getLocalProcessTransport64() == null) {
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				String libFileName = getLibFileName();
				File libFile = new File(PathFinder.findHomeDir(),
						"native/" + LIBRARY_NAME + "/" + getLibDirName(true) + "/" + libFileName);
				if (libFile.exists() && libFile.isFile()) {
					ServiceLog.getLog()
							.info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
				} else {
					libFile = new File(PathFinder.findHomeDir(), "bin/jre32/bin/" + libFileName);

					if (libFile.exists() && libFile.isFile()) {
						ServiceLog.getLog()
								.info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
					} else {

						ServiceLog.getLog().warn(equipment.getIp() + ": 无法找到相机视频本地库，这可能导致相机视频无法显示!!!!");
					}
				}
				return localProcessTransport;
			} else {
				// With a 64-bit transport available, the library is searched in order:
				// native/<lib>/<os>64, bin/jre64/bin, native/<lib>/<os>32, then bin/jre32/bin. The
				// first existing file picks the matching transport.
				String libFileName = getLibFileName();
				File libFile = new File(PathFinder.findHomeDir(),
						"native/" + LIBRARY_NAME + "/" + getLibDirName(false) + "/" + libFileName);
				if (libFile.exists() && libFile.isFile()) { // 如果该文件存在
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
					ServiceLog.getLog()
							.info(equipment.getIp() + ": 使用64位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}

				libFile = new File(PathFinder.findHomeDir(), "bin/jre64/bin/" + libFileName);
				if (libFile.exists() && libFile.isFile()) { // 如果该文件存在
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
					ServiceLog.getLog()
							.info(equipment.getIp() + ": 使用64位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}
				libFile = new File(PathFinder.findHomeDir(),
						"native/" + LIBRARY_NAME + "/" + getLibDirName(true) + "/" + libFileName);
				if (libFile.exists() && libFile.isFile()) { // 如果该文件存在
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
					ServiceLog.getLog()
							.info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}

				libFile = new File(PathFinder.findHomeDir(), "bin/jre32/bin/" + libFileName);
				if (libFile.exists() && libFile.isFile()) { // 如果该文件存在
					localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
					ServiceLog.getLog()
							.info(equipment.getIp() + ": 使用32位视频处理库:" + libFile.getAbsolutePath());
					return localProcessTransport;
				}
				// No library found anywhere falls back to the 64-bit transport after the warning.
				ServiceLog.getLog().warn(equipment.getIp() + ": 无法找到相机视频本地库，这可能导致相机视频无法显示!!!!");
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
				return localProcessTransport;
			}
		} else {
			return localProcessTransport;
		}
	}

	/**
	 * Names containing "nux" get the .so name; every other system, including mac, gets .dll.
	 */
	private static String getLibFileName() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return LIBRARY_NAME + ".dll";
		}
		if (OS_NAME.indexOf("nux") != -1) {
			return LIBRARY_NAME + ".so";
		}
		return LIBRARY_NAME + ".dll";
	}

	/**
	 * Builds the platform directory name, for example "Windows 10" with os32 false gives "win64"
	 * and "Linux" with os32 true gives "linux32". An unknown system gives just "32" or "64".
	 */
	private static String getLibDirName(boolean os32) {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return "win" + (os32 ? "32" : "64");
		}

		if (OS_NAME.indexOf("nux") != -1) {
			return "linux" + (os32 ? "32" : "64");
		}

		if (OS_NAME.indexOf("nix") != -1) {
			return "unix" + (os32 ? "32" : "64");
		}

		if (OS_NAME.indexOf("mac") != -1) {
			return "mac" + (os32 ? "32" : "64");
		}
		return os32 ? "32" : "64";
	}

	/**
	 * 每次连接成功时调用
	 */
	private void setTime() {
		// Runs on the work pool so the connect listener is not held up by the HTTP call.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {

					// Sends the key time_setting and the current time in whole seconds since the
					// epoch to the camera's CGI on port 8000, with 5 s connect and read timeouts.
					String url = "http://" + equipment.getIp() + ":8000/cgi-bin/set.cgi";
					Map<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("key", "time_setting");
					paramMap.put("camera_date", String.valueOf(System.currentTimeMillis() / 1000L));
					String result = HttpUtil.doRequest(url, null, paramMap, 5000, 5000);
					// Only a trimmed body of "0" counts as success; anything else, or null, is
					// logged.
					if (result == null || !"0".equals(result.trim())) {
						ServiceLog.getLog().warn(
								equipment.getIp() + ": Failed to set camera time, return：" + result);
					}
				} catch (Exception ex) {
					ServiceLog.getLog()
							.warn(equipment.getIp() + ": Failed to set camera time, setting time returned exception: "
									+ ex.getClass() + ", " + ex.getMessage());
				}
			}
		});
	}

	/**
	 * Asks the native video service to drop this camera with a 3 s timeout; the returned future is
	 * not waited on.
	 */
	private void disconnectNativeConnect() {
		Map<String, String> paramMap = new LinkedHashMap<String, String>();
		String opName = "[" + equipment.getIp() + "] close camera connection";
		String serviceName = "disConnect";
		long timeoutMills = 1000 * 3;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		getLocalProcessTransport().doRemoteService(VIDEO_ACTION, serviceName, paramMap, timeoutMills, opName);
	}

	/**
	 * Runs every 3 s from the job. It first remembers the configured IP; on an IP change it tears
	 * down every connection so the code below reconnects to the new address.
	 */
	private void checkHandleRevConnHandler() {
		if (equipmentIp == null || equipmentIp.length() == 0) {
			equipmentIp = equipment.getIp();
		} else if (!equipmentIp.equals(equipment.getIp())) {
			iceCameraKeepAliveConnection.disconnect();
			disconnectTcp();
			disconnectNativeConnect();
			equipmentIp = equipment.getIp();
		}
		if (equipmentIp == null || equipmentIp.length() == 0) {
			return;
		}
		// Checks the keep-alive connection before the alarm session.
		iceCameraKeepAliveConnection.handleRevConnHandler(equipmentIp);
		handleRevConnHandler(equipmentIp);
	}

	/**
	 * Camera serial number, cleared when the alarm session is down. checkSign fills it, or a
	 * background lookup does while connected.
	 */
	private String eq_serial_no;

	public String getEq_serial_no() {
		return eq_serial_no;
	}

	/**
	 * Runs three phases. First, a pending connect older than 8 s is cancelled, while a younger one
	 * makes this call return early, after cancelling it if stopped. Second, a connected session
	 * silent for over 9 s is closed. Third, a dead session is reconnected, and a live one gets a
	 * heartbeat, an address check, a video replay and a serial lookup.
	 */
	private void handleRevConnHandler(final String connectIp) {
		// Checked once without the lock as a cheap filter and again under the lock before acting.
		if (alarmConnectingMills > 0L && alarmConnectFuture != null) {
			ConnectFuture cancelf = null;
			synchronized (alarmLock) {
				if (alarmConnectingMills > 0L && alarmConnectFuture != null) {
					long mills = ServiceUtil.getServiceContext().currentTimeMillis();
					if (mills - alarmConnectingMills > 8000L) {
						cancelf = alarmConnectFuture;
						alarmConnectingMills = 0L;
						alarmConnectFuture = null;
						ServiceLog.getLog()
								.warn(equipment.getName() + ", Camera connection timeout! " + equipment.getIp() + ":"
										+ ALARM_CONN_PORT);
					} else {
						if (stopped && !alarmConnectFuture.isDone()) {
							alarmConnectFuture.cancel();
							alarmConnectingMills = 0L;
							alarmConnectFuture = null;
						}

						return;
					}
				}
			}

			if (cancelf != null) {
				cancelf.cancel();
			}
		}

		IoSession session = alarmIosession;
		boolean connected = (session != null && session.isConnected() && !session.isClosing());

		if (connected) {
			long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
			// A session that is open but has sent no heartbeat reply for 9 s is closed and treated
			// as disconnected.
			if (nowMills - alarmRevHeartBeatMills > TCP_HEARTBEAT_TIMOUT_MILLS) { // 心跳超时了
				session.close(true);
				alarmIosession = null;
				connected = false;
			}
		}

		if (!connected) {
			eq_serial_no = null;
			doAlarmConnect(connectIp);
		} else {
			// A live session gets a heartbeat every cycle; its reply keeps alarmRevHeartBeatMills
			// fresh.
			sendRequestAlarmRequest(session);
			IoSession session1 = alarmIosession;
			String ip = connectIp;
			if (session1 != null && ip != null && ip.length() > 0) {
				InetSocketAddress address = new InetSocketAddress(ip, ALARM_CONN_PORT);
				// A session whose peer is not the configured IP on port 8200 is closed, so a later
				// cycle reconnects to the right address.
				if (!address.equals(session1.getRemoteAddress())) {
					session1.close(true);
				}
			}
			connectIfNotConnected1(true, connectIp);
			// Looks up the serial on the work pool only while it is unknown, so a failing lookup
			// is retried every cycle.
			if (eq_serial_no == null || eq_serial_no.length() == 0) {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

					@Override
					public void run() {
						try {
							String devId = ICECameraUtil.getCameraDevID(getEquipment().getIp());
							if (devId != null && devId.length() > 0) {
								eq_serial_no = devId;
							}
						} catch (Exception ex) {
						}
					}

				});

			}
		}
	}

	/**
	 * Called from the connector's session initializer before the session opens. It tags the
	 * session type, installs the parser and two SerialReadQueues, and stamps the heartbeat time so
	 * isWorkingProperly is true at once. It clears the pending-connect state.
	 */
	private void setAlarmSession(IoSession session) {
		session.setAttribute(SESSION_TYPE_ATTR_NAME, SESSION_TYPE_ALARM);
		session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		session.setAttribute(IceCameraTcpProtocolName,
				new IceCameraTcpProtocol(equipment.getName() + "[" + equipment.getIp() + ":" + ALARM_CONN_PORT + "]"));

		for (int i = 0; i < 2; i++) {
			session.setAttribute(SESSION_SerialReadQueue + i, new SerialReadQueue());
		}

		// Cached list and serial-port configuration belong to the previous camera session, so
		// clearing them forces a fresh query.
		whiteList = null;
		blackList = null;
		alarmRevHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
		alarmIosession = session;
		synchronized (alarmLock) {
			alarmConnectFuture = null;
			alarmConnectingMills = 0L;
		}
		serialConfigList = null;
	}

	/**
	 * Loads the native video driver through the transport. Only a successful result of 0 goes on
	 * to replay the video.
	 */
	private void connectIfNotConnected1(final boolean force, final String connectIp) {
		String ip = equipment.getIp();
		if (ip == null || ip.length() == 0) {
			return;
		}
		OperationFuture<Integer> f = getLocalProcessTransport().loadNativeDriveIfNeed(NATIVE_DRIVE_NAME,
				"Loading camera local video driver");
		f.addCompleteListener(new CompleteListener<Integer>() {

			@Override
			public void waitCompleteTimeout() {
			}

			@Override
			public void operationComplete(OperationFuture<Integer> driveResult) {
				if (driveResult.getException() == null && driveResult.getResult() != null
						&& (int) driveResult.getResult() == 0) {
					playIfNeed(force, connectIp);
				}
			}

		});

	}

	/**
	 * Replays only when a play request set hwnd and no stopPlay cleared it.
	 */
	private void playIfNeed(boolean force, String connectIp) {
		Long hwnd0 = hwnd;
		if (hwnd0 != null) {
			nativePlay(hwnd0, force, connectIp);
		}

	}

	/**
	 * Deduplicates tips per equipment with a 30 s entry in the timeout pool; the tip itself is
	 * shown for 20000 ms.
	 */
	private void throwTipErrorMsg(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		String key = this.getClass().getSimpleName() + "-" + getEquipment().getEquipmentNo() + "-throwTipErrorMsg00009";
		Object v = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key);
		if (v == null) {
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, Boolean.TRUE, null, 30L,
					TimeUnit.SECONDS);
			
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this, msg, 4, 20000));
		}
	}

	/**
	 * 获得并校验相机签名数据
	 */
	private boolean checkSign(String connectIp) {

		// Returns false only to refuse the connection. If the serial number or the sign data
		// cannot be read, or the sign data lacks the expected framing, it returns true and the
		// connection goes ahead.
		boolean needCheckCameraSign = ServiceUtil.getServiceContext().getAuthInfo().isN();
		String serialNo;
		try {
			serialNo = ICECameraUtil.getCameraDevID(connectIp);
		} catch (Exception ex) {
			ServiceLog.getLog().error("获取相机: " + connectIp + "序列号网络异常！" + ex);
			return true;
		}
		if (serialNo == null || serialNo.length() == 0) {
			ServiceLog.getLog().error("获取相机: " + connectIp + "序列号失败！");
			return true;
		}
		eq_serial_no = serialNo;
		String encryptData;
		try {
			encryptData = ICECameraUtil.readDataFromCamera(connectIp);
		} catch (Exception ex) {
			ServiceLog.getLog().error("获取相机: " + connectIp + " 签名数据网络异常！" + ex);
			return true;
		}
		String realEncryptData = null;
		if (encryptData != null && encryptData.length() > 4) {
			if (encryptData.startsWith("WL")) {
				try {
					// Sign data is framed as "WL", two hex characters giving a length n, then n
					// characters that must end in "YK". For example, "WL05abcYK" gives n = 5, x =
					// "abcYK" and payload "abc".
					int hexLen = BytesTool.hexStringToByteArray(encryptData.substring(2, 4))[0] & 0xff;
					String x = encryptData.substring(4, 4 + hexLen);
					if (x.endsWith("YK")) {
						realEncryptData = x.substring(0, x.length() - 2);
					}
				} catch (Exception ex) {
				}
			}
		}
		if (realEncryptData == null || realEncryptData.length() == 0) {
			return true;
		}
		encryptData = realEncryptData;
		Key aeskey = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
		CameraSign cameraSign = CameraSign.parse(encryptData, aeskey);
		// Unparsable sign data, or data for a different serial number, refuses the connection only
		// when the auth info flag from isN() is set.
		if (cameraSign == null) {
			if (needCheckCameraSign) {
				throwTipErrorMsg("相机:" + connectIp + "[" + this.getEquipment().getName()
						+ "] 拒绝连接，原因：相机未签名, 无法解析的数据");
				return false;
			}
			return true;
		} else if (!serialNo.equals(cameraSign.getSerialNo())) {// 序列号校验
			if (needCheckCameraSign) {
				throwTipErrorMsg("相机:" + connectIp + "[" + this.getEquipment().getName()
						+ "] 拒绝连接，原因：相机签名数据错误");
				return false;
			}
			return true;
		} else {
			// An organization mismatch refuses the connection in both branches; only the tip text
			// depends on the flag.
			if (ServiceUtil.getServiceContext().getAuthInfo().getOrgId() != cameraSign.getOrgId()) {// 发行主体校验
				if (needCheckCameraSign) {
					throwTipErrorMsg("相机:" + connectIp + "[" + this.getEquipment().getName()
							+ "] 拒绝连接，原因：相机发行主体错误！相机发行主体:" + cameraSign.getOrgId() + "[" + cameraSign.getLicenceId() + "]");
				} else {
					throwTipErrorMsg("相机:" + connectIp + "[" + this.getEquipment().getName()
							+ "] 拒绝连接，原因：相机已被厂商加密！相机发行主体:" + cameraSign.getOrgId() + "[" + cameraSign.getLicenceId()
							+ "]");
				}

				return false;
			} else {
				// With a matching organization, the sign must still verify against the key and the
				// auth info value from getL(), or the connection is refused.
				if (!CameraSign.checkSign(encryptData, aeskey,
						ServiceUtil.getServiceContext().getAuthInfo().getL())) {
					throwTipErrorMsg("相机:" + connectIp + "[" + this.getEquipment().getName()
							+ "] 拒绝连接，原因：相机连接签名错误！相机发行许可证:" + cameraSign.getLicenceId());
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * 校验相机签名后建立报警连接
	 */
	private void doAlarmConnect(final String connectIp) {
		// Bails out early after stop() so the job cannot open a new session during shutdown.
		synchronized (closeJobLock) {
			if (stopped) {
				return;
			}
		}

		synchronized (alarmLock) {

			// Exceptions from the sign check are only logged, and the connection attempt
			// continues.
			try {
				if (!checkSign(connectIp)) {
					return;
				}
			} catch (Exception ex) {
				ServiceLog.getLog().error("获取相机签名数据异常! " + ex);
			}

			// A connect still in progress is left alone rather than duplicated.
			ConnectFuture pendingFuture = alarmConnectFuture;
			if (alarmConnectingMills > 0L && pendingFuture != null) {
				if (!pendingFuture.isDone()) {
					return;
				}
			}
			final String ip = connectIp;
			if (ip == null || ip.length() == 0) {
				ServiceLog.getLog().warn(equipment.getName() + ": CAMERA IP not configured");
				throwErrTipMsg(equipment.getName() + ": CAMERA IP not configured");
				return;
			}
			// A heartbeat still pending from the old session must not block the first heartbeat on
			// the new one, so the throttle state is reset.
			alarmSendHeartBeatMills = 0L;
			sendAlarmHeartBeatHandler = null;
			// setAlarmSession runs as the initializer, so the session is registered before any
			// packet from it is handled.
			ConnectFuture future = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector()
					.connect(new InetSocketAddress(ip, ALARM_CONN_PORT), new IoSessionInitializer<ConnectFuture>() {
						@Override
						public void initializeSession(IoSession session, ConnectFuture f) {
							setAlarmSession(session);
						}
					});
			alarmConnectFuture = future;
			alarmConnectingMills = ServiceUtil.getServiceContext().currentTimeMillis();
			future.addListener(new IoFutureListener<ConnectFuture>() {
				@Override
				public void operationComplete(ConnectFuture f) {
					if (f.getException() != null) {

						ServiceLog.getLog().warn(equipment.getName() + ": The connection could not be established: " + ip
								+ ":" + ALARM_CONN_PORT + ", reason: " + f.getException().getMessage());
					} else if (f.getSession() == null) {
						return;
					} else {
						// A connect that finishes after stop() is closed immediately.
						synchronized (closeJobLock) {
							if (stopped) {
								f.getSession().close(true);
								return;
							}
						}

						// A successful connect sends a heartbeat, sets the camera clock and
						// replays the video.
						sendRequestAlarmRequest(f.getSession());

						setTime();
						connectIfNotConnected1(true, connectIp);
					}
				}
			});
		}

	}

	/**
	 * 发送心跳
	 */
	private OperationFuture<Integer> sendRequestAlarmRequest(IoSession session) {
		// With no session there is nothing to send, so the result is -1 at once.
		if (session == null) {
			OperationFutureHandler<Integer> failed = ServiceUtil.getServiceContext().createOperationFuture();
			failed.setResult(-1);
			return failed;
		}
		OperationFutureHandler<Integer> sending;
		// A heartbeat in flight for less than 3.5 s is returned as is. An older one is failed with
		// TimeoutException and replaced, so at most one is pending at a time.
		synchronized (sendingArmRequestLock) {
			sending = sendAlarmHeartBeatHandler;
			long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
			if (sending != null && !sending.isDone()) {
				if (nowMills - alarmSendHeartBeatMills < 3500L) {
					return sending;
				}
				sending.setException(new TimeoutException());
			}
			alarmSendHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
			sending = ServiceUtil.getServiceContext().createOperationFuture();
			sendAlarmHeartBeatHandler = sending;
		}

		try {
			boolean usePwd = true;

			WriteFuture f;
			if (!usePwd) {
				IceCameraPackage p = new IceCameraPackage();
				int type = 0x1007;
				p.setHeadType(type);
				p.setHeadStatus(1);
				p.setHeadChannel(1);
				IoBuffer buf = IceCameraTcpProtocol.toSendBuf(p);
				f = session.write(buf);
			} else {
				// Writes the fixed defaultEncryptByts block on the alarm session; the reply is
				// matched in handlerPackage.
				IoBuffer buf = IoBuffer.allocate(defaultEncryptByts.length);
				buf.put(defaultEncryptByts);
				buf.flip();
				f = session.write(buf);
			}
			// Only write failures are reported here; success waits for the heartbeat reply to
			// complete the future.
			f.addListener(new IoFutureListener<WriteFuture>() {

				@Override
				public void operationComplete(WriteFuture arg0) {
					if (arg0.getException() != null) {
						OperationFutureHandler<Integer> sending = sendAlarmHeartBeatHandler;
						if (sending != null) {
							sending.setException(arg0.getException());
						}
					}
				}
			});
		} catch (Exception ex) {
			sending.setException(ex);
		}
		return sending;
	}

	/**
	 * Records hwnd0 before the connection check, so a request refused while disconnected still
	 * plays after the next reconnect.
	 */
	private OperationFuture<Integer> nativePlay(Long hwnd0, boolean force, final String connectIp) {
		hwnd = hwnd0;

		// Forced calls from the connect path skip the check; an unforced call while disconnected
		// returns -1.
		if (!force && !isWorkingProperly()) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setResult(-1);
			return future;
		}

		Map<String, String> paramMap = new LinkedHashMap<String, String>();
		String opName = "[" + equipment.getIp() + "] Play the video";
		String serviceName = "playVisible";
		long timeoutMills = 1000 * 5;
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", connectIp);
		// The native service gets the equipment number, the IP and the component id, with a 5 s
		// timeout.
		paramMap.put("componentID", hwnd0.toString());
		return getLocalProcessTransport().doRemoteService(VIDEO_ACTION, serviceName, paramMap, timeoutMills, opName);

	}

	/**
	 * componentID may be a Long or anything whose text parses as a long; otherwise the future
	 * fails.
	 */
	@Override
	public OperationFuture<Integer> play(Map<String, Object> param) {
		if (param == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("Missing parameter: componentID"));
			return future;
		}
		Object x = param.get("componentID");
		if (x == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("Missing parameter: componentID"));
			return future;
		}
		Long hwnd0;
		try {
			if (x instanceof Long) {
				hwnd0 = (Long) x;
			} else {
				hwnd0 = Long.valueOf(x.toString());
			}
		} catch (Exception ex) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("Missing parameter: componentID:" + x));
			return future;
		}
		// Prefers the IP the sessions were opened against and uses the configured IP only before
		// the first connect.
		String ip = equipmentIp;
		if (ip == null || ip.length() == 0) {
			ip = equipment.getIp();
		}
		return nativePlay(hwnd0, false, ip);
	}

	/**
	 * hwnd is cleared before stopping so the next reconnect does not restart playback.
	 */
	@Override
	public OperationFuture<Integer> stopPlay(Map<String, Object> param) {
		hwnd = null;
		return stopNativePlay();
	}

	private OperationFuture<Integer> stopNativePlay() {
		Map<String, String> paramMap = new LinkedHashMap<String, String>();
		String opName = "[" + equipment.getIp() + "] stop playing";
		String serviceName = "stopPlay";
		long timeoutMills = 1000 * 3;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		return getLocalProcessTransport().doRemoteService(VIDEO_ACTION, serviceName, paramMap, timeoutMills, opName);

	}

	/**
	 * Requests type 0x1033 over a command connection. A reply of the next type with status 1 and a
	 * non-empty body is written to savePath, creating the parent directories, and gives result 0.
	 * Any other reply gives 1.
	 */
	@Override
	public OperationFuture<Integer> capture(Map<String, Object> param) {
		OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		if (param == null || param.get("savePath") == null) {
			future.setException(new Exception("缺少参数: savePath"));
			return future;
		}
		final String savePath = param.get("savePath").toString();

		final String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",抓拍图片";
		IceCameraPackage p = new IceCameraPackage();

		int type = 0x1033;
		p.setHeadType(type);
		return doOptRequest(p, 6100L, new IceOpHandler<Integer>() {
			private int result = 1;

			@Override
			public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
					throws Exception {
				if (sendP.getHeadType() + 1 == revP.getHeadType()) {
					if (revP.getHeadStatus() == 1 && revP.getBodyDataLen() > 0) {
						try {
							// A save path with no parent directory fails in the catch below and
							// leaves the result at 1.
							File saveF = new File(savePath);
							File pa = saveF.getParentFile();
							if (!pa.exists()) {
								pa.mkdirs();
							}
							FileOutputStream out = new FileOutputStream(saveF);
							try {
								out.write(revP.getBodyData(), revP.getBodyDataOffset(), revP.getBodyDataLen());
							} finally {
								out.close();
							}
							result = 0;
						} catch (Exception ex) {
							ServiceLog.getLog().warn(opName + "保存图片失败!", ex);
						}
					}
				}
				return true;
			}

			@Override
			public Integer getResult() {
				return result;
			}
		}, opName);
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
	 * Healthy means the alarm session exists, is connected, is not closing, and has had a
	 * heartbeat reply within 9 s; every command checks this first.
	 */
	@Override
	public boolean isWorkingProperly() {
		IoSession alarmIosession0 = IceCameraTcpAction.this.alarmIosession;
		if (alarmIosession0 == null) {
			return false;
		}
		if (!alarmIosession0.isConnected()) {
			return false;
		}
		if (alarmIosession0.isClosing()) {
			return false;
		}
		long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
		if (nowMills - alarmRevHeartBeatMills > TCP_HEARTBEAT_TIMOUT_MILLS) { // 心跳超时了
			return false;
		}

		return true;
	}

	@Override
	public EquipmentState getEquipmentState() {
		return isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
	}

	/**
	 * Alarm-session errors are logged and the session closed; the 3 s job then sees it down and
	 * reconnects.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable e) throws Exception {
		try {
			ServiceLog.getLog().warn(equipment.getIp() + ": " + e.getMessage());
		} finally {
			if (session != null && session.isConnected() && !session.isClosing()) {
				session.close(true);
			}
		}
	}

	/**
	 * Expects the session-type attribute set by setAlarmSession. The session's own parser calls
	 * back handlerPackage for each complete package.
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IoBuffer buf = (IoBuffer) message;
		if (buf == null) {
			return;
		}

		int sessionType = (Integer) session.getAttribute(SESSION_TYPE_ATTR_NAME);
		if (sessionType == SESSION_TYPE_ALARM) {
			IceCameraTcpProtocol protocl = (IceCameraTcpProtocol) session.getAttribute(IceCameraTcpProtocolName);
			protocl.parse(buf, this, session);
		}

	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

	/**
	 * Only logs; the 3 s job notices the closed session and reconnects.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		ServiceLog.getLog().info("与相机：" + equipment.getName() + "[" + equipment.getIp() + "]失去连接 ");
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {

	}

	/**
	 * Contract for command result handlers: handlerPackage returns true once the request is
	 * finished, and getResult is then read to complete the future.
	 */
	public interface IceOpHandler<R> {
		public boolean handlerPackage(IceCameraPackage sendPackage, IceCameraPackage revPackage, IoSession session)
				throws Exception;

		public R getResult();
	}

	/**
	 * Requests type 0x1045. A reply of type 0x1046 with status 1 and a body of at least 4 bytes
	 * gives those four bytes as the result, index 0 for input 1 and index 1 for input 2. Any other
	 * reply leaves the result null, which the IO poll ignores.
	 */
	private OperationFuture<byte[]> doGetIOState() {
		final String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",获取io状态";
		int type = 0x1045;
		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(type);
		return doOptRequest(p, 6100L, new IceOpHandler<byte[]>() {
			byte[] ioStates = null;

			@Override
			public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
					throws Exception {

				if (0x1046 == revP.getHeadType()) {
					if (1 == revP.getHeadStatus()) {
						byte[] data = revP.getBodyData();
						int offset = revP.getBodyDataOffset();
						int length = revP.getBodyDataLen();
						// The offset and length are checked against the array before copying, so a
						// short or inconsistent body yields null.
						if (data != null && length >= 4 && (offset + length <= data.length)) {
							ioStates = new byte[4];
							ioStates[0] = data[offset + 0];
							ioStates[1] = data[offset + 1];
							ioStates[2] = data[offset + 2];
							ioStates[3] = data[offset + 3];
						}
					}

				}
				if (ioStates == null) {
					ServiceLog.getLog()
							.warn(opName + " 获取IO状态信息失败: 数据信息: " + revP);
				}
				return true;

			}

			@Override
			public byte[] getResult() {
				return ioStates;
			}
		}, opName);
	}

	/**
	 * Requests type 0x4305. A reply of type 0x4306 with status 1 and a body of at least 276 bytes
	 * fills the four corners from 2-byte little-endian values at offsets 168 to 183, and the width
	 * and height from 4-byte values at 268 and 272.
	 */
	public OperationFuture<XYRegRangle> doGetQuadRangle() {
		final String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",获取识别线圈区域";
		int type = 0x4305;
		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(type);
		return doOptRequest(p, 6100L, new IceOpHandler<XYRegRangle>() {
			XYRegRangle r = new XYRegRangle();

			@Override
			public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
					throws Exception {

				if (0x4306 == revP.getHeadType()) {
					if (1 == revP.getHeadStatus()) {
						byte[] data = revP.getBodyData();
						int offset = revP.getBodyDataOffset();
						int length = revP.getBodyDataLen();
						if (data != null && length >= 276 && (offset + length <= data.length)) {
							r.leftTopX = byteArrayToInt(data, offset + 168, 2);
							r.leftTopY = byteArrayToInt(data, offset + 170, 2);
							r.leftBottomX = byteArrayToInt(data, offset + 172, 2);
							r.leftBottomY = byteArrayToInt(data, offset + 174, 2);
							r.rightBottomX = byteArrayToInt(data, offset + 176, 2);
							r.rightBottomY = byteArrayToInt(data, offset + 178, 2);
							r.rightTopX = byteArrayToInt(data, offset + 180, 2);
							r.rightTopY = byteArrayToInt(data, offset + 182, 2);
							r.width = byteArrayToInt(data, offset + 268, 4);
							r.height = byteArrayToInt(data, offset + 272, 4);
						}
					}

				}
				// Any other reply leaves the rectangle with its initial values and logs the raw
				// package.
				if (r.width == 0 || r.height == 0) {
					ServiceLog.getLog()
							.warn(opName + " 获取识别线圈区域失败: 数据信息: " + revP);
				}
				return true;

			}

			@Override
			public XYRegRangle getResult() {
				return r;
			}
		}, opName);
	}

	/**
	 * Reads count bytes as a little-endian unsigned value. For example, bytes 0x34 then 0x12 give
	 * 0x34 + (0x12 << 8) = 4660.
	 */
	private static int byteArrayToInt(byte[] bytes, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value += (bytes[offset + i] & 0xff) << (8 * i);
		}
		return value;
	}

	/**
	 * roadGateIO 1 sends type 0x5137 and anything else, including unset, sends 0x5065. The result
	 * is 0 only for a reply of the next type with status 1.
	 */
	@Override
	public OperationFuture<Integer> doRaisePoleAction() {
		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",IO开闸";
		EquipmentConfig config = equipment.getEquipmentConfig();
		int openPoleIo = getOpenPoleIoPort(config);

		int type;
		if (openPoleIo == 1) {
			type = 0x5137;
		} else {
			type = 0x5065;
		}

		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(type);
		return doOptRequest(p, 6100L, new SimpleTypeHandler(p.getHeadType() + 1), opName);
	}

	/**
	 * Cached serial-port configuration of the camera, cleared on each new alarm session. It is
	 * refreshed after a read or a write that returned 0.
	 */
	private volatile Uart[] serialConfigList = null;

	/**
	 * Needs exactly two non-null records. Each is packed little-endian as ten ints, the
	 * screen_mode byte and 7 reserved bytes, 48 bytes in all. The 136-byte buffer therefore sends
	 * 96 bytes of data followed by 40 zero bytes.
	 */
	private OperationFuture<Integer> setUartConfig(Uart[] uarts) {
		if (uarts == null || uarts.length != 2 || uarts[0] == null || uarts[1] == null) {
			OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setException(new Exception("串口数量错误!"));
			return f;
		}
		ByteBuffer buf = ByteBuffer.allocate(136);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		for (Uart uart : uarts) {
			buf.putInt(uart.uartEn);
			buf.putInt(uart.uartWorkMode);
			buf.putInt(uart.baudRate);
			buf.putInt(uart.dataBits);
			buf.putInt(uart.parity);
			buf.putInt(uart.stopBits);
			buf.putInt(uart.flowControl);
			buf.putInt(uart.LEDControlCardType);
			buf.putInt(uart.LEDBusinessType);
			buf.putInt(uart.u32UartProcOneReSendCnt);
			buf.put(uart.screen_mode);
			buf.put(uart.as32Reserved);
		}
		// Rewinding to 0 instead of flipping keeps the whole 136 bytes as the body.
		buf.position(0);

		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",设置串口配置";
		IceCameraPackage p = new IceCameraPackage();

		int type = 0x5077;

		p.setHeadType(type);
		setBordyData(p, buf);

		return doOptRequest(p, 6100L, new SimpleTypeHandler(p.getHeadType() + 1), opName);
	}

	/**
	 * A heap buffer's array is shared with the package at position plus arrayOffset. A direct
	 * buffer is copied out, which also advances its position.
	 */
	private static void setBordyData(IceCameraPackage p, ByteBuffer buf) {
		int offset, length;
		byte[] array;
		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			array = buf.array();
		} else {
			offset = 0;
			length = buf.remaining();
			array = new byte[length];
			buf.get(array);
		}
		p.setBodyDataOffset(offset);
		p.setBodyDataLen(length);
		p.setBodyData(array);
	}

	/**
	 * Requests type 0x5079. A reply of type 0x5080 with status 1 is parsed into two records; a
	 * body under 96 bytes, or any other reply, gives null.
	 */
	private OperationFuture<Uart[]> getUartConfig() {
		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",获取串口配置";
		int reqtype = 0x5079;
		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(reqtype);
		return doOptRequest(p, 6100L, new IceOpHandler<Uart[]>() {
			Uart[] uarts = null;

			@Override
			public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
					throws Exception {
				if (0x5080 == revP.getHeadType()) {
					if (1 == revP.getHeadStatus()) {
						uarts = Uart.parse(revP.getBodyData(), revP.getBodyDataOffset(), revP.getBodyDataLen());
					}

				}
				if (uarts == null) {
					ServiceLog.getLog()
							.warn(opName + " 获取串口信息失败: 数据信息: " + revP);
				}
				return true;

			}

			@Override
			public Uart[] getResult() {
				return uarts;
			}
		}, opName);
	}

	/**
	 * An unset roadGateIO reads as 0.
	 */
	private int getOpenPoleIoPort(EquipmentConfig config) {
		Integer io = config.getConfigIntValue("roadGateIO");
		if (io == null) {
			io = 0;
		}
		return io;
	}

	/**
	 * Picks the opposite command type to doRaisePoleAction. roadGateIO 0 gives openPoleIo 0, v 1
	 * and serialIndex 1, so 0x5137 is sent. A non-zero roadGateIO gives 0x5065.
	 */
	@Override
	public OperationFuture<Integer> doDownPoleAction() {
		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",IO落闸";
		EquipmentConfig config = equipment.getEquipmentConfig();
		int openPoleIo = getOpenPoleIoPort(config) == 0 ? 0 : 1;
		int v = openPoleIo == 0 ? 1 : 0;
		int serialIndex = v == 0 ? 0 : 1;
		int type;
		if (serialIndex == 1) {
			type = 0x5137;
		} else {
			type = 0x5065;
		}
		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(type);

		return doOptRequest(p, 6100L, new SimpleTypeHandler(p.getHeadType() + 1), opName);
	}

	/**
	 * Stopping mid-travel is not supported, so the result is 1 at once without contacting the
	 * camera.
	 */
	@Override
	public OperationFuture<Integer> doStopPoleAction() {
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.setResult(1);
		return f;
	}

	@Override
	public boolean isSupportStopPole() {
		return false;
	}

	@Override
	public boolean isSupportDownPole() {
		return true;
	}

	/**
	 * One sender thread per serial port index 0 and 1, created on first use and dropped by stop().
	 */
	private final RS485ThreadHandler[] rs485ThreadHandlers = new RS485ThreadHandler[2];

	// param option: data uatIndex baudRate dataBits parity stopBits flowControl
	// screen_mode
	@Override
	public OperationFuture<Integer> setSerialIfNeed(Map<String, Object> param) {
		// Every parameter is required and validated in turn; the first problem fails the returned
		// future with a message instead of throwing.
		if (param == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数"));
			return future;
		}
		Object uatIndex0 = param.get("uatIndex");
		if (uatIndex0 == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数uatIndex"));
			return future;
		}

		int uatIndex;
		if (uatIndex0 instanceof Integer) {
			uatIndex = (Integer) uatIndex0;
		} else {
			try {
				uatIndex = Integer.parseInt(uatIndex0.toString());
			} catch (Exception ex) {
				OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
				future.setException(new Exception("参数uatIndex必须是整数"));
				return future;
			}
		}

		if (uatIndex != 0 && uatIndex != 1) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("参数uatIndex必须是整数0或者1"));
			return future;
		}

		Object dataBits0 = param.get("dataBits");
		if (dataBits0 == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数dataBits"));
			return future;
		}
		int dataBits1;
		if (dataBits0 instanceof Integer) {
			dataBits1 = (Integer) dataBits0;
		} else {
			try {
				dataBits1 = Integer.parseInt(dataBits0.toString());
			} catch (Exception ex) {
				OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
				future.setException(new Exception("参数dataBits必须是整数"));
				return future;
			}
		}
		int dataBits;
		// Data bits 5 to 8 become device codes 0 to 3, so 8 becomes 3.
		switch (dataBits1) {
		case 5:
			dataBits = 0;
			break;
		case 6:
			dataBits = 1;
			break;
		case 7:
			dataBits = 2;
			break;
		case 8:
			dataBits = 3;
			break;
		default:
			dataBits = -1;
			break;
		}

		if (dataBits == -1) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("参数dataBits必须是【5、6、7、8】中的一个"));
			return future;
		}

		Object baudRate0 = param.get("baudRate");
		if (baudRate0 == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数baudRate"));
			return future;
		}
		int baudRate1;
		if (baudRate0 instanceof Integer) {
			baudRate1 = (Integer) baudRate0;
		} else {
			try {
				baudRate1 = Integer.parseInt(baudRate0.toString());
			} catch (Exception ex) {
				OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
				future.setException(new Exception("参数baudRate必须是整数"));
				return future;
			}
		}

		int baudRate;
		// Baud rates become codes by their position in the list, so 9600 becomes 3 and 115200
		// becomes 6.
		switch (baudRate1) {
		case 1200:
			baudRate = 0;
			break;
		case 2400:
			baudRate = 1;
			break;
		case 4800:
			baudRate = 2;
			break;
		case 9600:
			baudRate = 3;
			break;
		case 19200:
			baudRate = 4;
			break;
		case 38400:
			baudRate = 5;
			break;
		case 115200:
			baudRate = 6;
			break;
		default:
			baudRate = -1;
			break;
		}

		if (baudRate == -1) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("参数baudRate必须是【1200、2400、4800、9600、19200、38400、115200】中的一个"));
			return future;
		}

		Object stopBits0 = param.get("stopBits");
		if (stopBits0 == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数stopBits"));
			return future;
		}
		int stopBits1;
		if (stopBits0 instanceof Integer) {
			stopBits1 = (Integer) stopBits0;
		} else {
			try {
				stopBits1 = Integer.parseInt(stopBits0.toString());
			} catch (Exception ex) {
				OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
				future.setException(new Exception("参数stopBits必须是整数"));
				return future;
			}
		}
		int stopBits;
		// Stop bits 1 and 2 become codes 0 and 1.
		switch (stopBits1) {
		case 1:
			stopBits = 0;
			break;
		case 2:
			stopBits = 1;
			break;
		default:
			stopBits = -1;
			break;
		}

		if (stopBits == -1) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("参数stopBits必须是【1、2】中的一个"));
			return future;
		}

		Object screen_mode0 = param.get("screen_mode");
		if (screen_mode0 == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数screen_mode"));
			return future;
		}
		int screen_mode;
		if (screen_mode0 instanceof Integer) {
			screen_mode = (Integer) screen_mode0;
		} else {
			try {
				screen_mode = Integer.parseInt(screen_mode0.toString());
			} catch (Exception ex) {
				OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
				future.setException(new Exception("参数screen_mode必须是整数"));
				return future;
			}
		}
		// screen_mode is sent as is and must be 1 or 2.
		if (screen_mode != 1 && screen_mode != 2) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("参数screen_mode必须是整数1或者2"));
			return future;
		}

		Object parity0 = param.get("parity");
		if (parity0 == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数parity"));
			return future;
		}
		String parity1 = parity0.toString();
		int parity;
		// Parity names NONE, ODD, EVEN, MARK and SPACE become codes 0 to 4.
		if ("PARITY_NONE".equals(parity1)) {
			parity = 0;
		} else if ("PARITY_ODD".equals(parity1)) {
			parity = 1;
		} else if ("PARITY_EVEN".equals(parity1)) {
			parity = 2;
		} else if ("PARITY_MARK".equals(parity1)) {
			parity = 3;
		} else if ("PARITY_SPACE".equals(parity1)) {
			parity = 4;
		} else {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("参数parity必须是PARITY_NONE、PARITY_ODD、PARITY_EVEN、PARITY_MARK、PARITY_SPACE"));
			return future;
		}

		Object flowControl0 = param.get("flowControl");
		if (flowControl0 == null) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("缺少参数flowControl"));
			return future;
		}
		String flowControl1 = flowControl0.toString();
		int flowControl;
		// Flow control names NONE, HARDWARE, XON and XOFF become codes 0 to 3.
		if ("NONE".equals(flowControl1)) {
			flowControl = 0;
		} else if ("HARDWARE".equals(flowControl1)) {
			flowControl = 1;
		} else if ("XON".equals(flowControl1)) {
			flowControl = 2;
		} else if ("XOFF".equals(flowControl1)) {
			flowControl = 3;
		} else {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new Exception("参数flowControl必须是NONE、HARDWARE、XON、XOFF"));
			return future;
		}

		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		final int uatIndex5 = uatIndex;

		final int baudRate5 = baudRate;
		final int dataBits5 = dataBits;
		final int parity5 = parity;
		final int stopBits5 = stopBits;
		final int flowControl5 = flowControl;
		final int screen_mode5 = screen_mode;
		// Without a cached two-record configuration it is read from the camera first; a null read
		// ends with -1 and caches nothing.
		Uart[] uarts = serialConfigList;
		if ((uarts == null || uarts.length != 2 || uarts[0] == null || uarts[1] == null)) {
			getUartConfig().addCompleteListener(new CompleteListener<Uart[]>() {
				@Override
				public void waitCompleteTimeout() {
					future.setException(new TimeoutException());
				}

				@Override
				public void operationComplete(OperationFuture<Uart[]> uartFuture) {
					if (uartFuture.getException() != null) {
						future.setException(uartFuture.getException());
					} else if (uartFuture.getResult() == null) {
						future.setResult(-1);
					} else {
						serialConfigList = uartFuture.getResult();
						setUatConfigIfChanged(uatIndex5, baudRate5, dataBits5, parity5, stopBits5, flowControl5,
								screen_mode5, uartFuture.getResult(), future);
					}

				}

			});
		} else {
			setUatConfigIfChanged(uatIndex5, baudRate5, dataBits5, parity5, stopBits5, flowControl5, screen_mode5,
					uarts, future);
		}

		return future;
	}

	/**
	 * Builds the new record for the chosen port. The port is enabled with work mode 1, the
	 * requested serial settings, and the LED and resend fields plus reserved bytes kept from the
	 * old record. If nothing but reserved bytes differs, it returns 0 without sending.
	 */
	private void setUatConfigIfChanged(final int uatIndex, int baudRate, int dataBits, int parity, int stopBits,
			int flowControl, int screen_mode, Uart[] uarts, final OperationFutureHandler<Integer> future) {
		try {
			Uart olduart = uarts[uatIndex];

			Uart newUart = new Uart(olduart.as32Reserved);

			newUart.uartEn = 1;
			newUart.uartWorkMode = 1;
			newUart.baudRate = baudRate;
			newUart.dataBits = dataBits;
			newUart.parity = parity;
			newUart.stopBits = stopBits;
			newUart.flowControl = flowControl;
			newUart.screen_mode = (byte) screen_mode;
			newUart.LEDControlCardType = olduart.LEDControlCardType;
			newUart.LEDBusinessType = olduart.LEDBusinessType;
			newUart.u32UartProcOneReSendCnt = olduart.u32UartProcOneReSendCnt;
			if (newUart.equals1(olduart)) {
				future.setResult(0);
				return;
			}

			// Copies the array so the cached configuration is replaced only when the write
			// succeeds.
			Uart newUarts[] = new Uart[uarts.length];
			for (int i = 0; i < uarts.length; i++) {
				newUarts[i] = uarts[i];
			}
			newUarts[uatIndex] = newUart;
			final Uart[] newUarts1 = newUarts;
			setUartConfig(newUarts).addCompleteListener(new CompleteListener<Integer>() {

				@Override
				public void waitCompleteTimeout() {
					future.setException(new TimeoutException());

				}

				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					if (f.getException() != null) {
						future.setException(f.getException());
					} else {
						// The cache takes the new configuration only on result 0; other results
						// are passed on unchanged.
						if (f.getResult() != null) {
							if (f.getResult() == 0) {
								serialConfigList = newUarts1;
							}
						}
						future.setResult(f.getResult());
					}

				}
			});

		} catch (Exception ex) {
			future.setException(ex);
		}
	}

	/**
	 * Rejects a null handler; a data exchange with a response needs a handler to consume the
	 * reply.
	 */
	@Override
	public <R> OperationFuture<R> sendHaveResponseRS485Data(int portIndex, byte[] data,
			ReceiveDataHandler<R> handler) {
		OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if (handler == null) {
			f.setException(new NullPointerException("ReceiveDataHandler 不能为空"));
			return f;
		}
		return sendRS485Data(portIndex, data, handler, 0L);
	}

	@Override
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex, byte[] data) {
		return sendRS485Data(portIndex, data, null, 0L);
	}

	@Override
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex, byte[] data, long waitMills) {
		return sendRS485Data(portIndex, data, null, waitMills);
	}

	/**
	 * Empty data fails at once. Otherwise the data is queued on the port's sender thread, which
	 * completes the future. A missing or unstarted thread fails with a message saying whether the
	 * driver is stopped.
	 */
	private <R> OperationFuture<R> sendRS485Data(int portIndex, byte[] data, ReceiveDataHandler<R> handler,
			long waitMills) {
		OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if (data == null || data.length == 0) {
			f.setException(new RuntimeException("发送数据为空!"));
			return f;
		}
		RS485ThreadHandler shandler = getRS485ThreadHandler(portIndex);
		if (shandler == null || !shandler.isStarted()) {
			if (stopped) {
				f.setException(new IllegalStateException("驱动已经停止!"));
			} else {
				f.setException(new IllegalStateException("初始化发送串口线程失败!"));
			}
			return f;
		}
		shandler.sendToQueue(data, handler, f, waitMills);
		return f;
	}

	/**
	 * Returns null after stop() or for an index outside 0 and 1. Creation uses double-checked
	 * locking on closeJobLock and rechecks stopped, so no thread is started once stop() has run.
	 */
	protected RS485ThreadHandler getRS485ThreadHandler(int index) {
		if (stopped) {
			return null;
		}
		if (index < 0 || index >= rs485ThreadHandlers.length) {
			return null;
		}
		RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[index];
		if (rs485ThreadHandler == null) {
			synchronized (closeJobLock) {
				rs485ThreadHandler = rs485ThreadHandlers[index];
				if (rs485ThreadHandler == null) {
					if (stopped) {
						return null;
					}
					// Each sender thread sends through sendSerialData and turns any throwable into
					// a failed future instead of letting it escape.
					rs485ThreadHandler = new RS485ThreadHandler(index) {
						@Override
						protected OperationFuture<Boolean> directSend(byte[] data) {
							try {
								return sendSerialData(portIndex, data);
							} catch (Throwable ex) {
								OperationFutureHandler<Boolean> future = ServiceUtil.getServiceContext()
										.createOperationFuture();
								future.setException(ex);
								return future;

							}
						}
					};
					rs485ThreadHandler.start();
					rs485ThreadHandlers[index] = rs485ThreadHandler;
				}
				return rs485ThreadHandler;
			}
		} else {
			return rs485ThreadHandler;
		}
	}

	/**
	 * Port 0 sends type 0x1037 and any other port 0x1043, with the data as the whole body. A reply
	 * of the next type with status 1 gives true.
	 */
	private OperationFuture<Boolean> sendSerialData(int portIndex, byte[] data) {
		if (data == null || data.length == 0) {
			OperationFutureHandler<Boolean> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new NullPointerException("send data is null at port:" + portIndex));
			return future;
		}

		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",向串口" + portIndex + "发送数据";
		int requestType;
		if (portIndex == 0) {
			requestType = 0x1037;
		} else {
			requestType = 0x1043;
		}

		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(requestType);
		p.setBodyData(data);
		p.setBodyDataLen(data.length);
		p.setBodyDataOffset(0);
		return doOptRequest(p, 6100L, new IceOpHandler<Boolean>() {
			boolean result = false;

			@Override
			public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
					throws Exception {
				if (sendP.getHeadType() + 1 == revP.getHeadType()) {
					if (1 == revP.getHeadStatus()) {
						result = true;
						try {
							// After a confirmed send, a heartbeat is also sent on the alarm
							// session.
							if (alarmIosession != null) {
								sendRequestAlarmRequest(alarmIosession);
							}
						} catch (Exception ex) {
						}
					}

				}
				return true;
			}

			@Override
			public Boolean getResult() {
				return result;
			}
		}, opName);
	}



	@Override
	public boolean isSupportWhiteList() {
		return true;
	}

	@Override
	public boolean isSupportBlackList() {
		return true;
	}

	/**
	 * Cached camera list content, with white as key and black as value. Null forces a fresh query;
	 * both are cleared on a new session and after every download attempt.
	 */
	private volatile Collection<PlateEntryWrap> whiteList;
	private volatile Collection<PlateEntryWrap> blackList;

	/**
	 * Treats null desired lists as empty, so two nulls clear the camera's lists.
	 */
	@Override
	public void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList0, Collection<PlateEntry> blackList0,
			ImportPlateCallback callback) throws Exception {
		if (whiteList0 == null) {
			whiteList0 = new LinkedList<PlateEntry>();
		}

		if (blackList0 == null) {
			blackList0 = new LinkedList<PlateEntry>();
		}

		downlodAllWhiteBlackList(whiteList0, blackList0, callback, false);
	}

	/**
	 * Syncs the camera lists to the desired ones. It needs a healthy connection and runs under
	 * downloadLocak. It reads the camera lists if not cached, computes the changes and reports
	 * them through the callback. If onlyCheck is false and there are changes, it applies them and
	 * then runs itself again in check-only mode. Any exception goes to onDownlodException and is
	 * rethrown.
	 */
	private void downlodAllWhiteBlackList(Collection<PlateEntry> whiteListxx, Collection<PlateEntry> blackListxx,
			ImportPlateCallback callback, boolean onlyCheck) throws Exception {
		try {
			if (callback != null) {
				callback.onCheck(equipment.getEquipmentNo(), onlyCheck);
			}
			if (!isWorkingProperly()) {
				throw new Exception("设备" + equipment.getName() + "未连接!");
			}
			synchronized (downloadLocak) {
				Collection<PlateEntryWrap> whiteList1 = whiteList;
				Collection<PlateEntryWrap> blackList1 = blackList;
				if (whiteList1 == null || blackList1 == null) {
					if (callback != null) {
						callback.onQueryAll(equipment.getEquipmentNo());
					}
					OperationFuture<KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>> v = queryAllBalckWhiteList(
							15000L);
					// The query has a 15 s command timeout and is waited on for 16 s; a failed
					// reply leaves null key and value, which is reported as a query failure.
					KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>> v1 = v.get(16L,
							TimeUnit.SECONDS);
					if (v1 == null || v1.getKey() == null || v1.getValue() == null) {
						throw new Exception("查询黑白名单记录超时!");
					}
					whiteList1 = v1.getKey();
					blackList1 = v1.getValue();
					whiteList = whiteList1;
					blackList = blackList1;
				}

				if (callback != null) {
					callback.onQueryAllFinish(equipment.getEquipmentNo(), whiteList1.size(), blackList1.size(),
							whiteListxx.size(), blackListxx.size());
				}

				// Keyed by plate, so a plate listed twice in the desired list keeps its last
				// entry.
				HashMap<String, PlateEntryWrap> newWhiteListMap = new HashMap<String, PlateEntryWrap>();
				HashMap<String, PlateEntryWrap> newBlackListMap = new HashMap<String, PlateEntryWrap>();
				if (whiteListxx != null && !whiteListxx.isEmpty()) {
					for (PlateEntry e : whiteListxx) {
						newWhiteListMap.put(e.getPlate(), new PlateEntryWrap(e));
					}
				}

				if (blackListxx != null && !blackListxx.isEmpty()) {
					for (PlateEntry e : blackListxx) {
						newBlackListMap.put(e.getPlate(), new PlateEntryWrap(e));
					}
				}

				List<PlateEntryWrap> insertW, updateW, deleteW, insertB, updateB, deleteB;
				insertW = new LinkedList<PlateEntryWrap>();
				updateW = new LinkedList<PlateEntryWrap>();
				deleteW = new LinkedList<PlateEntryWrap>();
				insertB = new LinkedList<PlateEntryWrap>();
				updateB = new LinkedList<PlateEntryWrap>();
				deleteB = new LinkedList<PlateEntryWrap>();

				List<PlateEntryWrap> simpleListW = new LinkedList<PlateEntryWrap>();
				List<PlateEntryWrap> simpleListB = new LinkedList<PlateEntryWrap>();
				setList(insertW, updateW, deleteW, whiteList1, newWhiteListMap, simpleListW);
				setList(insertB, updateB, deleteB, blackList1, newBlackListMap, simpleListB);

				// With nothing to change, only the counts are reported; no commands are sent and
				// no recheck runs.
				if (insertW.size() == 0 && updateW.size() == 0 && deleteW.size() == 0 && insertB.size() == 0
						&& updateB.size() == 0 && deleteB.size() == 0) {
					if (callback != null) {
						callback.onCheckReusult(equipment.getEquipmentNo(), 0, 0, 0, simpleListW.size(), 0, 0, 0,
								simpleListB.size(), onlyCheck);
					}
				}

				else {
					if (callback != null) {
						callback.onCheckReusult(equipment.getEquipmentNo(), insertW.size(), updateW.size(),
								deleteW.size(), simpleListW.size(), insertB.size(), updateB.size(), deleteB.size(),
								simpleListB.size(), onlyCheck);
					}
					if (onlyCheck) {
						return;
					}
					if (ServiceLog.getLog().isInfoEnabled()) {
						ServiceLog.getLog().info(equipment.getIp() + ": 发现车牌需要同步，准备下载最新的车牌信息! ");
					}

					if (callback != null) {
						callback.onStartDownlod(equipment.getEquipmentNo());
					}
					boolean needRecheck = false;
					try {
						// When both desired lists are empty, one delete-all command is used;
						// otherwise each change is sent item by item.
						if ((blackListxx != null && !blackListxx.isEmpty())
								|| (whiteListxx != null && !whiteListxx.isEmpty())) {
							LinkedList<PlateEntry> whiteSuccess = new LinkedList<PlateEntry>();
							LinkedList<PlateEntry> whiteFaild = new LinkedList<PlateEntry>();
							LinkedList<PlateEntry> blackSuccess = new LinkedList<PlateEntry>();
							LinkedList<PlateEntry> blackFaild = new LinkedList<PlateEntry>();
							doOpWorBList(insertW, updateW, deleteW, whiteSuccess, whiteFaild, "W");
							doOpWorBList(insertB, updateB, deleteB, blackSuccess, blackFaild, "B");

							if (ServiceLog.getLog().isInfoEnabled()) {
								ServiceLog.getLog().info(equipment.getIp() + ": 下载黑白名单操作完成!");
							}

							if (ServiceLog.getLog().isInfoEnabled()) {
								String ip = equipment.getIp();
								ServiceLog.getLog().info(ip + ": 通道白名单总车牌数: " + whiteListxx.size());
								ServiceLog.getLog().info(ip + ": 白名单相机已存在数: " + simpleListW.size());
								ServiceLog.getLog().info(
										ip + ": 白名单本次成功数: " + whiteSuccess.size() + " " + whiteSuccess);
								ServiceLog.getLog()
										.info(ip + ": 白名单本次失败数: " + whiteFaild.size() + " " + whiteFaild);
								ServiceLog.getLog().info(ip + ": 通道黑名单总车牌数: " + blackListxx.size());
								ServiceLog.getLog().info(ip + ": 黑名单相机已存在数: " + simpleListB.size());
								ServiceLog.getLog().info(
										ip + ": 黑名单本次成功数: " + blackSuccess.size() + " " + blackSuccess);
								ServiceLog.getLog().info(
										ip + ": 黑名单本次失败数: " + blackFaild.size() + " " + blackFaild);
							}

							if (callback != null) {
								callback.onFinishDownlod(equipment.getEquipmentNo(), whiteListxx, blackListxx,
										whiteSuccess, whiteFaild, blackSuccess, blackFaild);
							}

							// The recheck runs only when every item succeeded, so a partial
							// failure is not followed by a second query.
							if (whiteFaild.size() == 0 && blackFaild.size() == 0) {
								needRecheck = true;
							}
						} else {
							// Delete-all has an 8 s command timeout and a 9 s wait; null means it
							// timed out and non-zero means it was refused.
							Integer h = delteAllBalckWhiteList(8000L).get(9L,
									TimeUnit.SECONDS);
							if (h == null) {
								throw new Exception(equipment.getIp() + ": 清空黑白名单超时!");
							} else if (h != 0) {
								throw new Exception(equipment.getIp() + ": 清空黑白名单失败!");
							} else {
								ServiceLog.getLog().info(equipment.getIp() + ": 黑白名单已被清空");
								if (callback != null) {
									List<PlateEntry> emptyList = new LinkedList<PlateEntry>();
									callback.onFinishDownlod(equipment.getEquipmentNo(), whiteListxx, blackListxx,
											whiteListxx, emptyList, blackListxx, emptyList);
								}
								needRecheck = true;
							}
						}
					} finally {
						// Clearing the cache in finally makes the recheck, or the next sync, read
						// the camera again.
						this.whiteList = null;
						this.blackList = null;
					}
					// The recheck passes onlyCheck true, so it can only report and never recurse
					// further.
					if (!onlyCheck && needRecheck) {
						downlodAllWhiteBlackList(whiteListxx, blackListxx, callback, true);
					}
				}
			}
		} catch (Exception ex) {
			if (callback != null) {
				callback.onDownlodException(equipment.getEquipmentNo(), ex);
			}
			throw ex;
		}
	}

	/**
	 * Applies deletes first, then inserts, then updates, each item waiting up to 6.5 s. Items with
	 * an empty plate, or met while the camera is disconnected, go to the error list without a
	 * request.
	 */
	private void doOpWorBList(List<PlateEntryWrap> insertList, List<PlateEntryWrap> updateList,
			List<PlateEntryWrap> delteList, List<PlateEntry> successList, List<PlateEntry> errorList, String opType) {
		// 先delete
		if (delteList != null && !delteList.isEmpty()) {
			for (PlateEntryWrap en : delteList) {
				if (en.getPlate() == null || en.getPlate().length() <= 0) {
					errorList.add(en);
					continue;
				}

				if (!isWorkingProperly()) {
					errorList.add(en);
					continue;
				}

				try {
					Integer h = deleteBalckWhiteListItem(en.getPlate())
							.get(6500L, TimeUnit.MILLISECONDS);
					if (h != null && h == 0) {
						successList.add(en);
						continue;
					} else {
						errorList.add(en);
						continue;
					}
				} catch (Exception ex) {
					errorList.add(en);
					continue;
				}
			}
		}

		// Insert
		if (insertList != null && !insertList.isEmpty()) {
			for (PlateEntryWrap en : insertList) {
				if (en.getPlate() == null || en.getPlate().length() <= 0) {
					errorList.add(en);
					continue;
				}
				if (!isWorkingProperly()) {
					errorList.add(en);
					continue;
				}
				try {
					Integer h = addBalckWhiteListItem(en, opType).get(6500L, TimeUnit.MILLISECONDS);
					if (h != null && h == 0) {
						successList.add(en);
						continue;
					} else {
						errorList.add(en);
					}
				} catch (Exception ex) {
					errorList.add(en);
					continue;
				}
			}
		}

		// Update
		if (updateList != null && !updateList.isEmpty()) {
			for (PlateEntryWrap en : updateList) {
				if (en.getPlate() == null || en.getPlate().length() <= 0) {
					errorList.add(en);
					continue;
				}
				if (!isWorkingProperly()) {
					errorList.add(en);
					continue;
				}
				try {
					Integer h = moidfyBalckWhiteListItem(en, opType).get(6500L, TimeUnit.MILLISECONDS);
					if (h != null && h == 0) {
						successList.add(en);
						continue;
					} else {
						errorList.add(en);
					}
				} catch (Exception ex) {
					errorList.add(en);
					continue;
				}
			}
		}
	}

	/**
	 * 清空黑白名单
	 */
	private OperationFuture<Integer> delteAllBalckWhiteList(long timeMills) {
		// Type 20761 with no body; the result is 0 only for a reply of the next type with status
		// 1.
		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",删除所有黑白名单车牌";
		int type = 20761;

		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(type);
		return doOptRequest(p, timeMills, new SimpleTypeHandler(p.getHeadType() + 1), opName);
	}

	/**
	 * Diffs the camera content against the desired map and consumes the map. For example, camera
	 * {A, B} and desired {A', C}, where A' differs from A, give update A', delete B and insert C.
	 * Equal entries go to the unchanged list.
	 */
	private void setList(List<PlateEntryWrap> insert, List<PlateEntryWrap> update, List<PlateEntryWrap> delete,
			Collection<PlateEntryWrap> oldList, HashMap<String, PlateEntryWrap> newMap,
			List<PlateEntryWrap> simpleList) throws Exception {
		for (PlateEntryWrap oldE : oldList) {
			PlateEntryWrap newEntry = newMap.remove(oldE.getPlate());
			if (newEntry == null) {
				delete.add(oldE);
				continue;
			} else {
				// Equality includes the begin and end times. Desired entries always carry 00:00:00
				// and 23:59:59, so a camera entry with other times counts as an update.
				if (oldE.equals(newEntry)) {
					simpleList.add(oldE);
				} else {
					update.add(newEntry);
				}

			}

		}
		if (!newMap.isEmpty()) {
			insert.addAll(newMap.values());
		}
	}

	/**
	 * 删除黑白名单单个车牌
	 */
	private OperationFuture<Integer> deleteBalckWhiteListItem(String plateNumber) {
		try {
			// Body is 135 bytes with the GB2312 plate at offset 0 and zeros after it; type 20755.
			// A plate longer than the body makes the copy throw, and the future fails.
			byte[] header = new byte[135];
			byte[] data;
			data = plateNumber.getBytes("GB2312");

			System.arraycopy(data, 0, header, 0, data.length);

			String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",删除黑白名单车牌" + plateNumber;
			int type = 20755;

			IceCameraPackage p = new IceCameraPackage();
			p.setHeadType(type);
			p.setBodyData(header);
			p.setBodyDataLen(header.length);
			p.setBodyDataOffset(0);
			return doOptRequest(p, 6100L, new SimpleTypeHandler(p.getHeadType() + 1), opName);
		} catch (Exception ex) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(ex);
			return future;
		}

	}

	/**
	 * 修改黑白名单单个车牌
	 */
	private OperationFuture<Integer> moidfyBalckWhiteListItem(PlateEntryWrap wrap, String BL) {
		// Body is 135 bytes with GB2312 fields at fixed offsets: plate 0, begin date 16, end date
		// 27, begin time 38, end time 49 and list letter 60. The type is 20757.
		try {
			byte[] header = new byte[135];
			byte[] data;
			String beginDate = wrap.getBeginDate();
			// Dates are sent with "/" separators. A missing begin date becomes a fixed default, a
			// missing end date copies the begin date, and missing times become the whole day.
			if (beginDate == null || beginDate.length() == 0) {
				beginDate = "2000/01/01";
			} else {
				beginDate = beginDate.replaceAll("-", "/");
			}

			String endDate = wrap.getEndDate();
			if (endDate == null || endDate.length() == 0) {
				endDate = beginDate;
			} else {
				endDate = endDate.replaceAll("-", "/");
			}

			String timeBegin = wrap.beginTime;
			if (timeBegin == null || timeBegin.length() == 0) {
				timeBegin = "00:00:00";
			}

			String timeEnd = wrap.endTime;
			if (timeEnd == null || timeEnd.length() == 0) {
				timeEnd = "23:59:59";
			}
			String type;
			if ("B".equals(BL)) {
				type = "B";
			} else {
				type = "W";
			}

			// The list letter is "B" only for "B"; anything else is sent as "W".
			data = wrap.getPlate().getBytes("GB2312");
			System.arraycopy(data, 0, header, 0, data.length);

			data = beginDate.getBytes("GB2312");
			System.arraycopy(data, 0, header, 16, data.length);

			data = endDate.getBytes("GB2312");
			System.arraycopy(data, 0, header, 27, data.length);
			data = timeBegin.getBytes("GB2312");
			System.arraycopy(data, 0, header, 38, data.length);

			data = timeEnd.getBytes("GB2312");
			System.arraycopy(data, 0, header, 49, data.length);

			data = type.getBytes("GB2312");
			System.arraycopy(data, 0, header, 60, data.length);
			String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",修改黑白名单" + wrap;
			int type1 = 20757;

			IceCameraPackage p = new IceCameraPackage();
			p.setHeadType(type1);
			p.setBodyData(header);
			p.setBodyDataLen(header.length);
			p.setBodyDataOffset(0);
			return doOptRequest(p, 6100L, new SimpleTypeHandler(p.getHeadType() + 1), opName);
		} catch (Exception ex) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(ex);
			return future;
		}
	}

	/**
	 * Builds the same 135-byte body as moidfyBalckWhiteListItem but sends type 20753.
	 */
	private OperationFuture<Integer> addBalckWhiteListItem(PlateEntryWrap wrap, String BL) {
		try {
			byte[] header = new byte[135];
			byte[] data;
			String beginDate = wrap.getBeginDate();
			if (beginDate == null || beginDate.length() == 0) {
				beginDate = "2000/01/01";
			} else {
				beginDate = beginDate.replaceAll("-", "/");
			}

			String endDate = wrap.getEndDate();
			if (endDate == null || endDate.length() == 0) {
				endDate = beginDate;
			} else {
				endDate = endDate.replaceAll("-", "/");
			}

			String timeBegin = wrap.beginTime;
			if (timeBegin == null || timeBegin.length() == 0) {
				timeBegin = "00:00:00";
			}

			String timeEnd = wrap.endTime;
			if (timeEnd == null || timeEnd.length() == 0) {
				timeEnd = "23:59:59";
			}
			String type;
			if ("B".equals(BL)) {
				type = "B";
			} else {
				type = "W";
			}

			data = wrap.getPlate().getBytes("GB2312");
			System.arraycopy(data, 0, header, 0, data.length);

			data = beginDate.getBytes("GB2312");
			System.arraycopy(data, 0, header, 16, data.length);

			data = endDate.getBytes("GB2312");
			System.arraycopy(data, 0, header, 27, data.length);
			data = timeBegin.getBytes("GB2312");
			System.arraycopy(data, 0, header, 38, data.length);

			data = timeEnd.getBytes("GB2312");
			System.arraycopy(data, 0, header, 49, data.length);

			data = type.getBytes("GB2312");
			System.arraycopy(data, 0, header, 60, data.length);
			String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",添加黑白名单" + wrap;
			int type1 = 20753;

			IceCameraPackage p = new IceCameraPackage();
			p.setHeadType(type1);
			p.setBodyData(header);
			p.setBodyDataLen(header.length);
			p.setBodyDataOffset(0);
			return doOptRequest(p, 6100L, new SimpleTypeHandler(p.getHeadType() + 1), opName);
		} catch (Exception ex) {
			OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(ex);
			return future;
		}

	}

	private OperationFuture<KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>> queryAllBalckWhiteList(
			long timeoutMills) {
		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",查询所有黑白名单";
		// Type 20741; the result is only filled for a reply of the next type with status 1.
		int type = 20741;
		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(type);
		return doOptRequest(p, timeoutMills,
				new IceOpHandler<KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>>() {

					KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>> entry = new KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>();

					@Override
					public boolean handlerPackage(IceCameraPackage sendP, IceCameraPackage revP, IoSession session)
							throws Exception {
						if (sendP.getHeadType() + 1 == revP.getHeadType()) {
							if (1 == revP.getHeadStatus()) {
								hanle(revP);
							}

						}
						return true;

					}

					private void setEmptyResult() {
						this.entry.setKey(new LinkedList<PlateEntryWrap>());
						this.entry.setValue(new LinkedList<PlateEntryWrap>());
					}

					private void hanle(IceCameraPackage revP) throws Exception {
						// An empty body means both camera lists are empty, not a failure.
						if (revP.getBodyData() == null || revP.getBodyDataLen() == 0) {
							setEmptyResult();
							return;
						}
						String strContent = new String(revP.getBodyData(), revP.getBodyDataOffset(),
								revP.getBodyDataLen(), "GB2312");
						if (strContent == null || strContent.length() == 0) {
							setEmptyResult();
							return;
						}
						// 按行分隔
						final String split1 = ",|\t| ";
						final String split2 = "\r\n|\n";
						// The body is GB2312 text with one entry per line. Each line holds plate,
						// begin date, end date, begin time, end time and list letter, separated by
						// a comma, tab or space.
						String[] lines = strContent.split(split2);
						List<PlateEntryWrap> whiteList = new LinkedList<PlateEntryWrap>();
						List<PlateEntryWrap> blackList = new LinkedList<PlateEntryWrap>();
						entry.setKey(whiteList);
						entry.setValue(blackList);
						// 逐行读取
						String rep1 = "/";
						String rep2 = "-";
						for (int i = 0; i < lines.length; i++) {
							if (lines[i].length() <= 0) {
								continue;
							}
							// 用逗号、制表符或空格分隔
							String items[] = lines[i].split(split1);
							// Lines with fewer than six fields are skipped. Two separators in a
							// row give an empty field, which then takes its default.
							if (items.length < 6) {
								continue;
							}
							String strPlate = items[0];
							if (strPlate == null || strPlate.length() == 0) {
								continue;
							}

							String strDateBegin = items[1];
							if (strDateBegin == null || strDateBegin.length() == 0) {
								strDateBegin = "2000/01/01";
							}
							// Dates are turned back to "-" separators, so a field of yyyy/MM/dd
							// becomes yyyy-MM-dd.
							strDateBegin = strDateBegin.replaceAll(rep1, rep2);

							String strDateEnd = items[2];
							if (strDateEnd == null || strDateEnd.length() == 0) {
								strDateEnd = "2000/01/01";
							}
							strDateEnd = strDateEnd.replaceAll(rep1, rep2);

							String strTimeBegin = items[3];
							String strTimeEnd = items[4];
							String strType = items[5];

							if (strTimeBegin == null || strTimeBegin.length() == 0) {
								strTimeBegin = "00:00:00";
							}
							if (strTimeEnd == null || strTimeEnd.length() == 0) {
								strTimeEnd = "23:59:59";
							}

							PlateEntryWrap entry = new PlateEntryWrap(strPlate, strDateBegin, strDateEnd,
									strTimeBegin, strTimeEnd);
							// Only "B" goes to the black list; every other letter goes to the
							// white list.
							if ("B".equals(strType)) {
								blackList.add(entry);
							} else {
								whiteList.add(entry);
							}

						}

					}

					@Override
					public KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>> getResult() {
						return entry;
					}

				}, opName);
	}

	/**
	 * Type 0x1005 with no body; the result is 0 only for a reply of the next type with status 1.
	 */
	@Override
	public OperationFuture<Integer> triggerRegPlate() {
		String opName = equipment.getIp() + ":" + OPT_CONN_PORT + ",软触发识别车牌";
		IceCameraPackage p = new IceCameraPackage();
		p.setHeadType(0x1005);
		return doOptRequest(p, 6100L, new SimpleTypeHandler(p.getHeadType() + 1), opName);
	}

	/**
	 * Common path for every command. Problems are reported through the returned future, never
	 * thrown, and each call opens a new connection to port 8117.
	 */
	private <R> OperationFuture<R> doOptRequest(IceCameraPackage p, long timeoutMills, IceOpHandler<R> iceOpHandler,
			String opName) {
		OperationFutureHandler<R> future = ServiceUtil.getServiceContext().createOperationFuture();
		String ip = equipment.getIp();
		if (ip == null || ip.length() == 0) {
			future.setException(new IllegalStateException("相机[" + equipment.getName() + "]IP未设置"));
			return future;
		}

		// Commands are refused while the alarm session is down or silent, even though they use a
		// different port.
		if (!isWorkingProperly()) {
			future.setException(new IOException("相机[" + equipment.getIp() + "]未连接"));
			return future;
		}
		if (p == null) {
			future.setException(new IOException("发送数据不能null"));
			return future;
		}

		try {
			OptRequestEntry<R> entry = new OptRequestEntry<R>(future, iceOpHandler, timeoutMills, opName, p);
			entry.doRequest(new InetSocketAddress(ip, OPT_CONN_PORT));
		} catch (Throwable ex) {
			future.setException(ex);
		}
		return future;
	}

	/**
	 * True when at least one channel of this equipment has a pass channel; plate results and IO
	 * polling depend on it.
	 */
	public boolean isNeedRegPlate() {
		List<String> list = equipment.getChannelNos();
		if (list == null) {
			return false;
		}
		for (String channelNo : list) {
			boolean r = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo) != null;
			if (r) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 反馈初始化指令
	 */
	private void responseAckIfNeed(IceCameraPackage p, IoSession session) {
		try {
			// Only packages with channel 1 are acknowledged. The ack has type 0x100F and carries
			// the received package's time field as its id.
			if (p.getHeadChannel() == 1) {
				IceCameraPackage ack = new IceCameraPackage();
				ack.setHeadType(0x100F);
				ack.setHeadId(p.getHeadTime());
				IoBuffer buf = IceCameraTcpProtocol.toSendBuf(ack);
				session.write(buf);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp()
					+ "] 响应ACK异常!  原因:" + ex.getMessage());
		}
	}

	/**
	 * Handles packages from the alarm session only. It acknowledges first, then dispatches by
	 * type: heartbeat replies, serial data from port 0 or 1, or plate results.
	 */
	@Override
	public void handlerPackage(final IceCameraPackage p, Object attach) throws Exception {
		final IoSession session = (IoSession) attach;
		int sessionType = (Integer) session.getAttribute(SESSION_TYPE_ATTR_NAME);
		if (sessionType == SESSION_TYPE_ALARM) {
			responseAckIfNeed(p, session);

			if (p.getHeadType() == 0x1008 || p.getHeadType() == 0x1042 || p.getHeadType() == 0x1048) {// 心跳

				// A 0x1042 package with this status is not counted as a heartbeat: a tip is shown
				// and the session is closed.
				if (0x1042 == p.getHeadType() && 0xA00A0005 == p.getHeadStatus()) {
					ServiceLog.getLog()
							.warn("无法连接相机 " + equipment.getName() + "[" + equipment.getIp() + "]，密码错误");
					throwErrTipMsg("无法连接相机 " + equipment.getName() + "[" + equipment.getIp() + "]，密码错误");
					session.close(true);
					return;
				}

				// Refreshing the time keeps isWorkingProperly true; completing the heartbeat
				// future lets sendRequestAlarmRequest start a new one.
				IceCameraTcpAction.this.alarmRevHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
				OperationFutureHandler<Integer> sending = sendAlarmHeartBeatHandler;
				if (sending != null) {
					sending.setResult(0);
				}

			} else if (p.getHeadType() == 0x2100 || p.getHeadType() == 0x20FF) { // RS485 串口有数据(主动上传)
				// Type 0x2100 carries data from port 0 and 0x20FF from port 1. The data is dropped
				// when that port's sender thread was never started.
				int uatIndex = p.getHeadType() == 0x2100 ? 0 : 1;

				RS485ThreadHandler rs485ThreadHandler = this.rs485ThreadHandlers[uatIndex];
				if (rs485ThreadHandler == null || !rs485ThreadHandler.isStarted()) {
					return;
				}
				SerialReadQueue queue = (SerialReadQueue) session.getAttribute(SESSION_SerialReadQueue + uatIndex);
				if (queue != null) {
					queue.push(rs485ThreadHandler, p);
				}
			} else if (p.getHeadType() == 0x2002) {
				// Plate results are handled on the work pool so parsing, disk writes and the
				// database lookup do not block the session's IO thread.
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try {
							handleAramPackage(p, session);
						} catch (Exception ex) {
							ServiceLog.getLog().warn("相机：" + equipment.getName() + "[" + equipment.getIp()
									+ "] 处理应用包异常!", ex);
						}
					}
				});
			}
		}
	}

	public void handleAramPackage(IceCameraPackage p, IoSession session) throws Exception {
		if (p.getHeadType() == 0x2002) {
			handlePlateResult(p, session);
		}
	}

	/**
	 * Maps only the exact single-bit codes; 0 and any combination give null.
	 */
	private static String getPlateTypeString(int plateTypeCode) {
		String typeName;
		switch (plateTypeCode) {
		case ICE_PLATE_BLUE:
			typeName = "蓝牌车";
			break;
		case ICE_PLATE_YELLOW:
			typeName = "单层黄牌车";
			break;
		case ICE_PLATE_POLICE:
			typeName = "警车";
			break;
		case ICE_PLATE_WUJING:
			typeName = "武警车辆";
			break;
		case ICE_PLATE_DBYELLOW:
			typeName = "双层黄牌";
			break;
		case ICE_PLATE_MOTOR:
			typeName = "摩托车";
			break;
		case ICE_PLATE_INSTRUCTIONCAR:
			typeName = "教练车";
			break;
		case ICE_PLATE_MILITARY:
			typeName = "军车";
			break;
		case ICE_PLATE_PERSONAL:
			typeName = "个性化车";
			break;
		case ICE_PLATE_GANGAO:
			typeName = "港澳车";
			break;
		case ICE_PLATE_EMBASSY:
			typeName = "使馆车";
			break;
		case ICE_PLATE_NONGLARE:
			typeName = "老式车牌";
			break;
		case ICE_PLATE_AVIATION:
			typeName = "民航车牌";
			break;
		case ICE_PLATE_NEWENERGY:
			typeName = "新能源车牌";
			break;
		default:
			typeName = null;
			break;
		}
		return typeName;
	}

	/**
	 * Drops results when no channel needs plates or equipment.getUse() is not 1. It then filters
	 * repeats, saves the pictures and throws a CameraEvent.
	 */
	public void handlePlateResult(IceCameraPackage p, IoSession attach) throws Exception {

		if (!isNeedRegPlate()) {
			return;
		}
		if (equipment.getUse() != 1) {
			return;
		}
		// An empty plate ends processing without an event.
		IceCameraTcpPlateResult result = IceCameraTcpPlateResult.parse(p.getBodyData(), p.getBodyDataOffset(),
				p.getBodyDataLen());
		String plate = result.getPlateNum();
		if (plate == null ||plate.length()==0)return;

		Calendar calendar = Calendar.getInstance();
		// A result with serial number 0 whose capture time has a zero millisecond part is treated
		// as possibly re-uploaded. Other capture times are truncated to whole seconds.
		boolean mayBeReUpload = false;
		if (result.getU32SerialNum() == 0) {
			if (result.getStLiveCapTime() != null) {
				calendar.setTime(result.getStLiveCapTime());
				if (calendar.get(Calendar.MILLISECOND) == 0) {
					mayBeReUpload = true;
				}

			}
		}

		if (result.getStLiveCapTime() != null && !mayBeReUpload) {
			calendar.setTime(result.getStLiveCapTime());
			calendar.set(Calendar.MILLISECOND, 0);
			result.setStLiveCapTime(calendar.getTime());
		}
		if (mayBeReUpload) { // 可能是离线上传的车牌

			long cumill = ServiceUtil.getServiceContext().currentTimeMillis();
			long latestRevZeroRegNumMills0 = latestRevZeroRegNumMills;
			// The time is stored before the check, so a burst keeps being dropped. For example,
			// results at 0 s, 2 s and 6 s: the first passes, the second is 2 s after it and
			// dropped, and the third is 4 s after the second and dropped too.
			latestRevZeroRegNumMills = cumill;
			if (cumill - latestRevZeroRegNumMills0 < 5000) {
				ServiceLog.getLog().warn(getEquipment().getIp() + ": 丢弃离线上传车牌号1：" + plate + ", 识别时间："
						+ (result.getStLiveCapTime() == null ? "未知"
								: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(result.getStLiveCapTime())
										+ ", 车辆流水号:" + result.getU32SerialNum()));
				return;
			}

			// Re-uploads captured more than 60 s before the local clock are dropped.
			if (System.currentTimeMillis() - result.getStLiveCapTime().getTime() > 60000) {
				ServiceLog.getLog()
						.warn(getEquipment().getIp() + ": 丢弃离线上传车牌号2：" + plate + ", 识别时间："
								+ (result.getStLiveCapTime() == null ? "未知"
										: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS")
												.format(result.getStLiveCapTime())
												+ ", 车辆流水号:" + result.getU32SerialNum()));
				return;
			}
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			// A re-upload already stored for the same capture time, camera and plate is dropped.
			long count = commonDaoService.selectCount(new SearchParam(
					commonDaoService.getTableName(CarparkRegplateRecord.class))
							.addEQ("camera_reg_time", result.getStLiveCapTime().getTime())
							.addEQ("camera_no", equipment.getEquipmentNo()).addEQ("plate_number", plate));
			if (count > 0L) { // 重复了
				ServiceLog.getLog()
						.warn(getEquipment().getIp() + ": 丢弃离线上传到车牌号3：" + plate + ", 识别时间："
								+ (result.getStLiveCapTime() == null ? "未知"
										: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS")
												.format(result.getStLiveCapTime())
												+ ", 车辆流水号:" + result.getU32SerialNum()));
				return;
			}

		}
		int lastRegPlateId0 = this.lastRegPlateId;
		String lastRegPlate0 = this.lastRegPlate;
		this.lastRegPlateId = result.getU32SerialNum();
		this.lastRegPlate = plate;
		// The last plate and serial are updated before the check, so only a repeat of the
		// immediately previous result is dropped.
		if (lastRegPlate0 != null) {
			if (plate.equals(lastRegPlate0) && result.getU32SerialNum() == lastRegPlateId0) {
				ServiceLog.getLog().warn("丢弃收到重复车牌信息：" + plate + ", 识别id：" + result.getU32SerialNum());
				return;
			}
		}

		String plateColor = result.getPlateColor();
		// Only the first character of the plate colour is kept.
		if (plateColor != null && plateColor.length() > 1) {
			plateColor = plateColor.substring(0, 1);
		}
		String carLogo = result.getSzLogName();
		int dir = result.getCarDir();
		String dirName;
		// Direction 0, 1 and 2 get names; any other value leaves the name null.
		if (dir == 0) {
			dirName = "车头方向";
		} else if (dir == 1) {
			dirName = "车尾方向 ";
		} else if (dir == 2) {
			dirName = "车头车尾";
		} else {
			dirName = null;
		}
		float plateConfidence = result.getPlateConfidence();
		int plateType = result.getePlateType();
		String plateTypeName = getPlateTypeString(plateType);

		int carType = result.getS32VehicleType();
		String carTypeName = result.getcVehicleType();
		float carSpeed = result.getCarSpeed();

		int plateJudge = result.getFalsePlate();
		String plateJudgeName = plateJudge == 1 ? "假车牌" : "真车牌";

		String bigPicsavePath = null;
		String smallSavePath = null;

		try {

			byte[] b1;
			try {
				b1 = plate.getBytes("GB2312");
			} catch (Exception ex) {
				b1 = plate.getBytes();
			}
			String plateHex = BytesTool.byteArrayToHexString(b1);
			// File names combine the GB2312 plate in hex, the current time and a random number,
			// and the close-up shares them with a "plateSmall_" prefix.
			long xatime = System.currentTimeMillis();
			Random r = new Random();
			int ranx = Math.abs(r.nextInt());
			if (result.getPicData() != null && result.getPicData().length > 0) {
				StringBuilder fileNameBtr = new StringBuilder(128).append("plate_").append(plateHex).append('_')
						.append(xatime).append('_').append(ranx).append(".jpg");

				try {
					File saveF = new File(getPlateSaveDir(), fileNameBtr.toString());

					FileOutputStream out = new FileOutputStream(saveF);
					try {
						out.write(result.getPicData(), 0, result.getPicData().length);
					} finally {
						out.close();
					}
					bigPicsavePath = saveF.getAbsolutePath();
				} catch (IOException e) {
					ServiceLog.getLog().error("保存车牌全景图失败!", e);
				}
				// The close-up is only saved when a full picture exists; each save failure is
				// logged and leaves its path null.
				if (result.getCloseupPictureData() != null && result.getCloseupPictureData().length > 0) {
					fileNameBtr = new StringBuilder(128).append("plateSmall_").append(plateHex).append('_')
							.append(xatime).append('_').append(ranx).append(".jpg");

					try {
						File saveF = new File(getPlateSaveDir(), fileNameBtr.toString());

						FileOutputStream out = new FileOutputStream(saveF);
						try {
							out.write(result.getCloseupPictureData(), 0, result.getCloseupPictureData().length);
						} finally {
							out.close();
						}
						smallSavePath = saveF.getAbsolutePath();
					} catch (IOException e) {
						ServiceLog.getLog().error("保存车牌特写图失败!", e);
					}
				}

			}

		} catch (Exception ex) {
			ServiceLog.getLog().warn("处理车牌识别图片异常: ", ex);
		}

		CameraEvent event = new CameraEvent(equipment, plate, plateColor, bigPicsavePath);
		event.setCarLogo(carLogo);
		event.setCarSpeed((int) carSpeed);
		event.setCarType(carType);
		event.setCarTypeDes(carTypeName);
		event.setDir(dir);
		event.setDirDes(dirName);
		event.setPlateConfidence(plateConfidence);
		event.setPlateJudge(plateJudge);
		event.setPlateJudgeDes(plateJudgeName);
		event.setPlateSmallPath(smallSavePath);
		event.setPlateType(plateType);
		event.setPlateTypeDes(plateTypeName);

		String carColor = result.getCarColor();
		// An empty colour or the unknown marker leaves the vehicle colour unset.
		if (carColor != null && carColor.length() > 0 && !"未知".equals(carColor)) {
			event.setVehicleColor(carColor);
		}

		if (result.getStLiveCapTime() != null) {
			event.setCameraRegPlateMills(result.getStLiveCapTime().getTime());
		}

		// Thrown synchronously on the work-pool thread handling this package.
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);

	}

	/**
	 * Pictures go under <local picture dir>/<yyyyMMdd>/<equipment number>, created on demand.
	 */
	public File getPlateSaveDir() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		File dateDir = new File(PathFinder.findLocalPicDir(), df.format(new Date()));
		File eqFile = new File(dateDir, equipment.getEquipmentNo());
		if (!eqFile.exists()) {
			eqFile.mkdirs();
		}
		return eqFile;
	}

	/**
	 * Per-session, per-port queue that hands serial data to its sender thread in arrival order.
	 * The running flag ensures at most one drain task runs on the work pool at a time.
	 */
	private static class SerialReadQueue implements Runnable {
		private ConcurrentLinkedQueue<KeyValueEntry<RS485ThreadHandler, IceCameraPackage>> queue = new ConcurrentLinkedQueue<KeyValueEntry<RS485ThreadHandler, IceCameraPackage>>();
		private volatile boolean running = false;

		/**
		 * Packages without body data or without a handler are ignored.
		 */
		public void push(RS485ThreadHandler handler, IceCameraPackage p) {
			if (p == null || p.getBodyData() == null || p.getBodyDataLen() == 0 || handler == null) {
				return;
			}
			// The offer and the running check happen under the same lock as the drain task's exit,
			// so an item is never left queued with no task running.
			synchronized (this) {
				queue.offer(new KeyValueEntry<RS485ThreadHandler, IceCameraPackage>(handler, p));
				if (!running) {
					if (queue.peek() != null) {
						try {
							running = true;
							ServiceUtil.getServiceContext().getWorkThreadPool().submit(this);
						} catch (Exception ex) {
							queue.clear();
							running = false;
							ServiceLog.getLog().warn("", ex);
						}
					}
				}
			}
		}

		/**
		 * Drains the queue and stops when it is empty. Handler exceptions are logged and the next
		 * item is processed.
		 */
		@Override
		public void run() {

			KeyValueEntry<RS485ThreadHandler, IceCameraPackage> entry;
			for (;;) {

				entry = queue.poll();
				// Re-checks under the lock before clearing running, so an item pushed between the
				// poll and the exit is drained by this task instead of waiting.
				if (entry == null) {
					synchronized (this) {
						if (queue.peek() != null) {
							continue;
						}
						running = false;
					}
					return;
				} else {
					try {
						entry.getKey().handleRecevie(entry.getValue().getBodyData(),
								entry.getValue().getBodyDataOffset(), entry.getValue().getBodyDataLen());
					} catch (Throwable ex) {
						ServiceLog.getLog().warn("", ex);
					}
				}

			}

		}
	}

	/**
	 * One 48-byte serial-port record in the camera's little-endian layout: ten ints, one
	 * screen_mode byte and 7 reserved bytes.
	 */
	static class Uart {
		public int uartEn;
		public int uartWorkMode;
		public int baudRate;
		public int dataBits;
		public int parity;
		public int stopBits;
		public int flowControl;
		public int LEDControlCardType;
		public int LEDBusinessType;
		public int u32UartProcOneReSendCnt;
		public byte screen_mode;
		public byte[] as32Reserved;

		public Uart() {
			this(null);
		}

		/**
		 * The reserved array must be exactly 7 bytes, or it is replaced with zeros so the packed
		 * record keeps its size.
		 */
		public Uart(byte[] as32Reserved) {
			if (as32Reserved == null || as32Reserved.length != 7) {
				as32Reserved = new byte[7];
			}
			this.as32Reserved = as32Reserved;
		}

		/**
		 * Needs at least 96 bytes within the array and reads two records back to back.
		 */
		public static Uart[] parse(byte[] data, int offset, int length) {
			if (data == null || length < 96 || offset + length > data.length) {
				return null;
			}
			Uart[] uarts = { new Uart(), new Uart() };
			ByteBuffer buf = ByteBuffer.wrap(data, offset, length);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < uarts.length; i++) {
				uarts[i].uartEn = buf.getInt();
				uarts[i].uartWorkMode = buf.getInt();
				uarts[i].baudRate = buf.getInt();
				uarts[i].dataBits = buf.getInt();
				uarts[i].parity = buf.getInt();
				uarts[i].stopBits = buf.getInt();
				uarts[i].flowControl = buf.getInt();
				uarts[i].LEDControlCardType = buf.getInt();
				uarts[i].LEDBusinessType = buf.getInt();
				uarts[i].u32UartProcOneReSendCnt = buf.getInt();
				uarts[i].screen_mode = buf.get();
				buf.get(uarts[i].as32Reserved);
			}
			return uarts;
		}

		/**
		 * 比较除保留字节以外的所有配置项
		 */
		public boolean equals1(Object obj) {
			// Used by setUatConfigIfChanged to skip writing a record that matches the camera's; it
			// is not an override of equals.
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Uart)) {
				return false;
			}
			Uart other = (Uart) obj;
			if (LEDBusinessType != other.LEDBusinessType) {
				return false;
			}
			if (LEDControlCardType != other.LEDControlCardType) {
				return false;
			}
			if (baudRate != other.baudRate) {
				return false;
			}
			if (dataBits != other.dataBits) {
				return false;
			}
			if (flowControl != other.flowControl) {
				return false;
			}
			if (parity != other.parity) {
				return false;
			}
			if (screen_mode != other.screen_mode) {
				return false;
			}
			if (stopBits != other.stopBits) {
				return false;
			}
			if (u32UartProcOneReSendCnt != other.u32UartProcOneReSendCnt) {
				return false;
			}
			if (uartEn != other.uartEn) {
				return false;
			}
			if (uartWorkMode != other.uartWorkMode) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Uart [uartEn=");
			builder.append(uartEn);
			builder.append(", uartWorkMode=");
			builder.append(uartWorkMode);
			builder.append(", baudRate=");
			builder.append(baudRate);
			builder.append(", dataBits=");
			builder.append(dataBits);
			builder.append(", parity=");
			builder.append(parity);
			builder.append(", stopBits=");
			builder.append(stopBits);
			builder.append(", flowControl=");
			builder.append(flowControl);
			builder.append(", LEDControlCardType=");
			builder.append(LEDControlCardType);
			builder.append(", LEDBusinessType=");
			builder.append(LEDBusinessType);
			builder.append(", u32UartProcOneReSendCnt=");
			builder.append(u32UartProcOneReSendCnt);
			builder.append(", screen_mode=");
			builder.append(screen_mode);
			builder.append(", as32Reserved=");
			builder.append(Arrays.toString(as32Reserved));
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * List entry that delegates plate and dates to a wrapped PlateEntry and adds begin and end
	 * times; equality and hashing cover both parts.
	 */
	private static class PlateEntryWrap extends PlateEntry {
		private static final String BEGIN = "00:00:00";
		private static final String END = "23:59:59";
		private PlateEntry plateEntry;
		private String beginTime;
		private String endTime;

		@Override
		public String toString() {
			if (plateEntry != null) {
				return plateEntry.toString();
			}
			return super.toString();
		}

		/**
		 * Entries built from the desired list always get the whole-day times.
		 */
		public PlateEntryWrap(PlateEntry plateEntry) {
			this.plateEntry = plateEntry;
			this.beginTime = BEGIN;
			this.endTime = END;
		}

		/**
		 * Entries built from the camera's list keep the times the camera reported.
		 */
		public PlateEntryWrap(String plate, String beginDate, String endDate, String beginTime, String endTime) {
			this.plateEntry = new PlateEntry(plate, beginDate, endDate);
			this.beginTime = beginTime;
			this.endTime = endTime;
		}

		@Override
		public String getPlate() {
			if (plateEntry == null) {
				return null;
			}
			return plateEntry.getPlate();
		}

		@Override
		public void setPlate(String plate) {
			if (plateEntry == null) {
				plateEntry = new PlateEntry();
			}
			plateEntry.setPlate(plate);
		}

		@Override
		public String getBeginDate() {
			if (plateEntry == null) {
				return null;
			}
			return plateEntry.getBeginDate();
		}

		@Override
		public void setBeginDate(String beginDate) {
			if (plateEntry == null) {
				plateEntry = new PlateEntry();
			}
			plateEntry.setBeginDate(beginDate);
		}

		@Override
		public String getEndDate() {
			if (plateEntry == null) {
				return null;
			}
			return plateEntry.getEndDate();
		}

		@Override
		public void setEndDate(String endDate) {
			if (plateEntry == null) {
				plateEntry = new PlateEntry();
			}
			plateEntry.setEndDate(endDate);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (beginTime == null ? 0 : beginTime.hashCode());
			result = prime * result + (endTime == null ? 0 : endTime.hashCode());
			result = prime * result + (plateEntry == null ? 0 : plateEntry.hashCode());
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
			PlateEntryWrap other = (PlateEntryWrap) obj;
			if (beginTime == null) {
				if (other.beginTime != null) {
					return false;
				}
			} else if (!beginTime.equals(other.beginTime)) {
				return false;
			}
			if (endTime == null) {
				if (other.endTime != null) {
					return false;
				}
			} else if (!endTime.equals(other.endTime)) {
				return false;
			}
			if (plateEntry == null) {
				if (other.plateEntry != null) {
					return false;
				}
			} else if (!plateEntry.equals(other.plateEntry)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Barrier state changes are not stored on the camera itself.
	 */
	@Override
	public void setPoleSate(EquipmentState state) {

	}

	/**
	 * True only for inputIO2 values 1 and 2, the two configurations handleGateState maps to
	 * barrier states.
	 */
	@Override
	public boolean isSupportBarrierStateDetected() {
		Integer ioOp = getEquipment().getEquipmentConfig().getConfigIntValue("inputIO2");
		if (ioOp != null && (ioOp.intValue() == 1 || ioOp.intValue() == 2)) {
			return true;
		}
		return false;
	}

}
