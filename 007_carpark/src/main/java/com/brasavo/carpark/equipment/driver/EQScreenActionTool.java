/*
 * Prepares the native LED-screen driver and checks whether each screen answers over UDP, as a job
 * that runs every 3 s. start binds a UDP endpoint on the first free port from 8974 up to 19999,
 * then schedules doRun. Each run may start checkInitConfig. It collects per-equipment settings,
 * has the local process transport load a native driver, and calls its "init" service; the outcome
 * sets the static inited flag. Each run also sends a probe packet to every screen address. The
 * probe is paired with a callback kept in the timeout pool under a per-screen key.
 * EQProtocolHandler marks a screen connected when a datagram arrives from its address; a pool
 * timeout or a send failure marks it disconnected.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.CommunicationHandleManger;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.SimpleAttributeHolder;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The static flags are shared by every instance, while job and udpConfig belong to the instance
 * that called start.
 */
public class EQScreenActionTool extends JobTask {
	public static final String LIBRARY_NAME = "EQ2008_Dll";
	public static final String ACTION_NAME = "/EQAction";

	/**
	 * Set from outside; while false, doRun returns at once and checkInitConfig resolves to 1.
	 */
	private volatile static boolean allEqLoaded = false;
	/**
	 * Becomes true only when the native "init" call returns 0; every failure path in
	 * checkInitConfig resets it to false.
	 */
	private volatile static boolean inited = false;

	/**
	 * Set by doRun before it calls checkInitConfig and cleared when that future completes or its
	 * 10 s wait elapses, so only one config check is in flight at a time.
	 */
	private volatile static AtomicBoolean checking = new AtomicBoolean(false);
	private ScheduledFuture<?> job;

	// 用于UDP接收
	public static final String NAME_UDP_EQSCREEN_HANDLE = "UDP_EQScreen2008_Handle";

	// 配置监听端口
	public static final String CONFIG_UDP_EQSCREEN_PORT = "accept.udp.eqscreen.port";

	/**
	 * Probe payload, decoded on the first checkConnected call and reused for every later send.
	 */
	private static byte[] testBytes;

	/**
	 * Holds the config whose bind succeeded; it stays null if every port failed or a handle with
	 * this name was already registered.
	 */
	protected UDPConfig udpConfig;

	/**
	 * Chosen once by getLocalProcessTransport and cached for later calls.
	 */
	private LocalProcessTransport localProcessTransport;

	public void setAllEqLoaded(boolean allEq) {
		allEqLoaded = allEq;
	}

	public boolean isAllEqLoaded() {
		return allEqLoaded;
	}

	public boolean isInitSuccess() {
		return inited;
	}

	/**
	 * Gives ".so" only when the OS name contains "nux"; every other OS, mac included, falls back
	 * to ".dll".
	 */
	private static String getLibFileName() {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return LIBRARY_NAME + ".dll";
		} else if (OS_NAME.indexOf("nux") != -1) {
			return LIBRARY_NAME + ".so";
		}
		return LIBRARY_NAME + ".dll";
	}

	/**
	 * Builds a subdirectory name such as "win64" or "linux32"; an OS name that matches none of the
	 * checks gives just "32" or "64".
	 */
	private static String getLibDirName(boolean os32) {
		String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return "win" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("nux") != -1) {
			return "linux" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("nix") != -1) {
			return "unix" + (os32 ? "32" : "64");
		} else if (OS_NAME.indexOf("mac") != -1) {
			return "mac" + (os32 ? "32" : "64");
		}
		return os32 ? "32" : "64";
	}

	/**
	 * The file checks only steer which transport is picked and what gets logged; a transport is
	 * still returned and cached even when no library file is found.
	 */
	public LocalProcessTransport getLocalProcessTransport() {
		if (localProcessTransport == null) {
			// With no 64-bit transport, the 32-bit transport is used whether or not a library file
			// exists; the lookups below only log where it was found.
			if (ServiceUtil.getServiceContext().getLocalProcessTransport64() == null) {// 说明启动的是32位的应用程序
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();

				String libFileName = getLibFileName();
				File libFile = new File(PathFinder.findHomeDir(), "native/EQ_LEDSdk/" + getLibDirName(true) + "/" + libFileName);
				if (libFile.exists() && libFile.isFile()) {
					ServiceLog.getLog().info("EQ屏使用32位处理库:" + libFile.getAbsolutePath());
				} else {// 再查找32位运行环境目录
					libFile = new File(PathFinder.findHomeDir(), "bin/jre32/bin/" + libFileName);
					if (libFile.exists() && libFile.isFile()) {
						ServiceLog.getLog().info("EQ屏使用32位处理库:" + libFile.getAbsolutePath());
					} else {
						ServiceLog.getLog().warn("EQ屏无法找到本地库，这可能导致EQ屏无法显示!!!!");
					}
				}

				return localProcessTransport;
			}

			// 启动的是64位的应用程序
			// 首先使用64位驱动
			String libFileName = getLibFileName();
			File libFile = new File(PathFinder.findHomeDir(), "native/EQ_LEDSdk/" + getLibDirName(false) + "/" + libFileName);
			if (libFile.exists() && libFile.isFile()) {
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
				ServiceLog.getLog().info("EQ屏使用64位处理库:" + libFile.getAbsolutePath());
				return localProcessTransport;
			}
			libFile = new File(PathFinder.findHomeDir(), "bin/jre64/bin/" + libFileName);
			if (libFile.exists() && libFile.isFile()) {
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
				ServiceLog.getLog().info("EQ屏使用64位处理库:" + libFile.getAbsolutePath());
				return localProcessTransport;
			}

			// 然后使用32位驱动
			libFile = new File(PathFinder.findHomeDir(), "native/EQ_LEDSdk/" + getLibDirName(true) + "/" + libFileName);
			if (libFile.exists() && libFile.isFile()) {
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				ServiceLog.getLog().info("EQ屏使用32位处理库:" + libFile.getAbsolutePath());
				return localProcessTransport;
			}
			libFile = new File(PathFinder.findHomeDir(), "bin/jre32/bin/" + libFileName);
			if (libFile.exists() && libFile.isFile()) {
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				ServiceLog.getLog().info("EQ屏使用32位处理库:" + libFile.getAbsolutePath());
				return localProcessTransport;
			}

			ServiceLog.getLog().warn("EQ屏无法找到本地库，这可能导致无法显示!!!!");
			// 选择64位的解析器
			localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
			return localProcessTransport;
		}
		return localProcessTransport;
	}

	/**
	 * Returns a future at once. It resolves to 1 on any failed precondition or synchronous
	 * exception; otherwise it carries the result, exception or cancellation of the remote "init"
	 * call.
	 */
	private OperationFuture<Integer> checkInitConfig() {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			if (!isAllEqLoaded()) {
				inited = false;
				f.setResult(1);
				return f;
			}
			Collection<Equipment> eqls = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(10);
			if (eqls == null || eqls.isEmpty()) {
				inited = false;
				f.setResult(1);
				return f;
			}
			Map<String, String> configMap = new HashMap<>();
			// Each non-empty value is stored under name_equipmentNo. For example, equipment 7 with
			// ip set yields key "ip_7"; a null or empty value leaves its key out of the map.
			String[] paramStrs = new String[] { "ip", "screemWidth", "screemHeight", "cardType", "colorStyle", "serialBaud", "serialNum", "netPort", "communicationMode" };
			// Comma-joined numbers of matching equipment; for equipment 3 and 7 this becomes
			// "3,7".
			StringBuilder eqIds = new StringBuilder();
			for (Equipment eq : eqls) {
				if (eq.getEquipmentAction() instanceof EQScreenAction) {
					if (eqIds.length() > 0) {
						eqIds.append(',');
					}
					eqIds.append(eq.getEquipmentNo());

					EquipmentConfig config = eq.getEquipmentConfig();
					for (String name : paramStrs) {
						String value = config.getConfigValue(name);
						if (value != null && value.length() > 0) {
							configMap.put(name + "_" + eq.getEquipmentNo(), value);
						}
					}
				}
			}
			// Type-10 equipment exists, but none of it uses EQScreenAction.
			if (eqIds.length() == 0) {
				inited = false;
				f.setResult(1);
				return f;
			}
			configMap.put("eqIds", eqIds.toString());

			if (getLocalProcessTransport() == null) {
				inited = false;
				f.setResult(1);
				return f;
			}
			// The driver counts as loaded only when this future ends without an exception and with
			// result 0; any other outcome resolves f to 1.
			OperationFuture<Integer> f1 = getLocalProcessTransport().loadNativeDriveIfNeed("com.brasavo.screen.eq.drive.Drive", "加载EQ控制本地驱动");

			f1.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

				@Override
				public void operationComplete(OperationFuture<Integer> of) {
					if (of.getException() == null && of.getResult() != null && of.getResult().intValue() == 0) {
						// configMap is handed to the native "init" service with a 5000 ms limit.
						OperationFuture<Integer> fxx = getLocalProcessTransport().doRemoteService(ACTION_NAME, "init", configMap, 5000, "检查配置文件");
						fxx.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

							@Override
							public void operationComplete(OperationFuture<Integer> done) {
								if (done.getException() != null) {
									inited = false;
									f.setException(done.getException());
									return;
								}

								if (done.isCancelled()) {
									inited = false;
									f.cancel(true);
									return;
								}

								Integer r = done.getResult();
								if (r != null && r.intValue() == 0) {
									inited = true;
								} else {
									inited = false;
								}
								f.setResult(r);
							}

							@Override
							public void waitCompleteTimeout() {
								// 不处理
							}
						});
						return;
					}
					inited = false;
					f.setResult(1);
				}

				@Override
				public void waitCompleteTimeout() {
					// 不处理
				}
			});

		} catch (Exception ex) {
			// Catches exceptions thrown before the listeners are attached; the result is 1 and the
			// exception is logged.
			inited = false;
			f.setResult(1);
			ServiceLog.getLog().warn(ex.getMessage(), ex);
		}
		return f;
	}

	/**
	 * Does nothing while a job exists. The UDP binding comes before scheduling so that the first
	 * run, 1000 ms later, can find the handle; the exit runnable cancels the job when the service
	 * shuts down.
	 */
	public synchronized void start() {
		if (job == null) {
			checkUDPEndpointStart();

			job = ServiceUtil.getServiceContext().schedule(this, 1000, 3000, TimeUnit.MILLISECONDS);
			ServiceUtil.getServiceContext().addExitRunnable(new Runnable() {

				@Override
				public void run() {
					EQScreenActionTool.this.destroy();
				}
			});
		}
	}

	/**
	 * Cancels with interruption. Clearing job makes later doRun calls return early and lets start
	 * schedule again.
	 */
	public synchronized void destroy() {
		if (job != null) {
			job.cancel(true);
			job = null;
		}
	}

	/**
	 * Skips binding when the endpoint is shut down or a config with this handle name is already
	 * registered.
	 */
	private void checkUDPEndpointStart() {
		if (ServiceUtil.getServiceContext().getUDPEndpoint().isShutdown()) {
			return;
		}

		if (ServiceUtil.getServiceContext().getUDPEndpoint().getUDPConfig(NAME_UDP_EQSCREEN_HANDLE) == null) {
			int end = 20000;
			int begin = 8974;
			boolean success = false;
			// Tries ports 8974 through 19999 in ascending order; the first bind that succeeds
			// wins, and each failure is logged before the next port is tried.
			for (int port = begin; port < end; port++) {
				UDPConfig config = new UDPDetectedConfig(port);
				try {
					ServiceUtil.getServiceContext().getUDPEndpoint().bind(config);
					success = true;

					udpConfig = config;
					break;
				} catch (Exception ex) {
					ServiceLog.getLog().warn(ex.getMessage(), ex);
					continue;
				}
			}
			// When no port can be bound, the error is raised as an information event and also
			// logged as a warning.
			if (!success) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(),
						"错误：无可用端口在[" + begin + "," + end + ") 之间，这将导致显示屏无法驱动", 3, 12000));
				ServiceLog.getLog().warn("错误：无可用端口在[" + begin + "," + end + ") 之间，这将导致显示屏无法驱动");
			}
		}
	}

	@Override
	protected void doRun() throws Exception {
		if (!isAllEqLoaded() || job == null) {
			return;
		}
		if (checking.compareAndSet(false, true)) {
			OperationFuture<Integer> f = checkInitConfig();
			f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

				@Override
				public void operationComplete(OperationFuture<Integer> of) {
					checking.set(false);
				}

				@Override
				public void waitCompleteTimeout() {
					checking.set(false);
				}
			}, 10, TimeUnit.SECONDS);
		}
		checkConnected();
	}

	/**
	 * Screens with no address, or a missing UDP handle, are marked disconnected at once; the rest
	 * get a probe unless one is already pending.
	 */
	private void checkConnected() {

		Collection<Equipment> eqls = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(10);
		if (eqls != null && !eqls.isEmpty()) {
			for (Equipment eq : eqls) {
				if (!(eq.getEquipmentAction() instanceof EQScreenAction)) {
					continue;
				}

				EQScreenAction action = (EQScreenAction) eq.getEquipmentAction();
				InetSocketAddress address = action.getInetSocketAddress();
				if (address == null) {
					action.setConnected(false);
					continue;
				}

				CommunicationHandle h1 = CommunicationHandleManger.getCommunicationHandle(NAME_UDP_EQSCREEN_HANDLE);
				if (h1 == null) {
					// 连接句柄无效了
					action.setConnected(false);
					continue;
				}

				String key = getKey(eq, address);

				// A pending callback under the same key means a probe is still waiting, so no
				// second probe is sent to that target.
				if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) == null) {// 防止多个任务同时发送给同一目标
					EqBytesDataCallback callback = new EqBytesDataCallback(eq, key);
					// The callback serves as both the pool entry and its timeout handler; if no
					// reply removes it within 5000 ms, onTimeout marks the screen disconnected.
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, callback, callback, 5000, TimeUnit.MILLISECONDS);

					if (testBytes == null) {
						testBytes = BytesTool.hexStringToByteArray("acacacacfeff008001000a0000920fca");
					}

					byte[] sendBytes = testBytes;
					ByteArrayAppPacket appPacket = new ByteArrayAppPacket();
					appPacket.setAttribute("send.target.address", address);
					ByteBufferPacket sendPacket = new ByteBufferPacket(ByteBuffer.wrap(sendBytes));
					sendPacket.setSocketAddress(address);
					// EQProtocolHandler.handleWrite unwraps this array into the message that is
					// actually sent.
					appPacket.sendBytes = new ByteArrayPacket[] { sendPacket };
					h1.send(appPacket, callback);
				}
			}
		}
	}

	/**
	 * Combines driver name, equipment number and address text, so the sender and the receive
	 * handler derive the same key for the same screen.
	 */
	private static String getKey(Equipment eq, SocketAddress address) {
		String key = "EQ_" + eq.getDriver().getName() + "_" + eq.getEquipmentNo() + "_" + address.toString() + "_conn";
		return key;
	}

	/**
	 * Ties one probe to its outcome: a reply marks the screen connected, and a pool timeout, send
	 * exception or send timeout marks it disconnected.
	 */
	private static class EqBytesDataCallback implements TimeoutObjectPool.TimeoutCallback, SendCallbackHandler {
		protected Equipment equpment;
		protected String key;

		public EqBytesDataCallback(Equipment equpment, String key) {
			this.equpment = equpment;
			this.key = key;
		}

		@Override
		public void onTimeout(Object timeoutKey, Object timeoutArg) throws Exception {
			EQScreenAction action = (EQScreenAction) equpment.getEquipmentAction();
			action.setConnected(false);
		}

		/**
		 * The packet content is not inspected; any datagram from the screen's address counts as a
		 * reply.
		 */
		protected void handle(ByteArrayPacket byteArray) {
			EQScreenAction action = (EQScreenAction) equpment.getEquipmentAction();
			action.setConnected(true);
		}

		@Override
		public void onSendCompleted(CommunicationHandle sendHandle) {
			// do nothing
		}

		@Override
		public void onSendException(Throwable error, CommunicationHandle sendHandle) {
			if (key != null) {
				// Removing the pending entry lets the next run send a fresh probe instead of
				// waiting out the 5 s pool timeout.
				ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
			}
			EQScreenAction action = (EQScreenAction) equpment.getEquipmentAction();
			action.setConnected(false);
		}

		@Override
		public void onSendTimeout(CommunicationHandle sendHandle) {
			ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
			EQScreenAction action = (EQScreenAction) equpment.getEquipmentAction();
			action.setConnected(false);
		}

	}

	/**
	 * Read side: matches a datagram's source address against screen addresses. Write side: turns a
	 * ByteArrayAppPacket into raw packets.
	 */
	private static class EQProtocolHandler extends AbstractProtocolHandler {

		@Override
		protected boolean handleRead(ProtocolContext ctx) throws Exception {
			if (ctx.getMessage() instanceof ByteArrayPacket) {
				SocketAddress sourceAddress = (SocketAddress) ctx.getAttribute("receive.source.address");
				if (sourceAddress != null && sourceAddress instanceof InetSocketAddress) {
					ByteArrayPacket byteArray = (ByteArrayPacket) ctx.getMessage();

					Collection<Equipment> eqls = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(10);
					if (eqls == null || eqls.isEmpty()) {
						// 没有配置EQ屏
						return true;
					}
					for (Equipment eq : eqls) {
						Object obj = eq.getEquipmentAction();
						if (obj != null && obj instanceof EQScreenAction) {
							EQScreenAction action = (EQScreenAction) obj;
							SocketAddress address = action.getInetSocketAddress();
							if (address == null) {
								continue;
							}
							// InetSocketAddress equality compares both address and port, so a
							// reply from a different port matches no screen.
							if (address.equals(sourceAddress)) {
								String key = getKey(eq, address);

								// The reply only has an effect when a probe is pending under that
								// key; without a pool entry nothing is updated.
								Object tobj = ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
								if (tobj != null && tobj instanceof EqBytesDataCallback) {
									((EqBytesDataCallback) tobj).handle(byteArray);
								}

								// Stops at the first match, so if two screens share an address
								// only the first is updated.
								break;
							}
						}
					}
				}
			}
			return true;
		}

		@Override
		protected boolean handleWrite(ProtocolContext ctx) throws Exception {
			Object message = ctx.getMessage();
			if (message instanceof ByteArrayAppPacket) {
				ByteArrayAppPacket p = (ByteArrayAppPacket) message;
				// An empty payload returns false rather than replacing the message.
				if (p.sendBytes == null || p.sendBytes.length == 0) {
					return false;
				}
				ctx.setMessage(p.sendBytes);
			}
			return true;
		}

	}

	/**
	 * Attributes come from SimpleAttributeHolder; sendBytes is filled in by checkConnected.
	 */
	private static class ByteArrayAppPacket extends SimpleAttributeHolder implements AppProtocolPacket {
		private ByteArrayPacket[] sendBytes;
	}

	/**
	 * One instance is built per candidate port; its accept name is how checkConnected looks up the
	 * handle and how checkUDPEndpointStart detects an existing binding.
	 */
	private static class UDPDetectedConfig implements UDPConfig {

		private int port;

		public UDPDetectedConfig(int port) {
			this.port = port;
		}

		@Override
		public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint endpoint) {
			// EQProtocolHandler sits ahead of the root write handler in the chain.
			ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
			rwchain.appendNextProtocolHandler(new EQProtocolHandler());
			rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
			return rwchain;
		}

		@Override
		public int getACKTimeoutMills() {
			return 0;
		}

		@Override
		public String getAcceptName() {
			return NAME_UDP_EQSCREEN_HANDLE;
		}

		@Override
		public int getAcceptPort() {
			return port;
		}

		@Override
		public int getReSendTimes() {
			return 0;
		}
	}
}
