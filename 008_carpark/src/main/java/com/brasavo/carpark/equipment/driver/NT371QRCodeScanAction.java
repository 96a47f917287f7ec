/*
 * Keeps one TCP session open to a networked scan module and turns the bytes it sends into
 * scan-code events for the lanes it is bound to. start schedules run on a shared executor; each
 * pass, under lock, cancels a connect older than 5 s and reconnects when the endpoint changed or
 * no session is up. When heartbeats are needed, the pass also sends a keep-awake packet after 10 s
 * without data and drops the session after 15 s. The connector calls initializeSession to record
 * the new session. messageReceived assembles terminated records under readLock, drops repeats and
 * posts events asynchronously; stop tears everything down.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.event.app.ScanCodeFoundEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;

import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

/**
 * 使用NT371扫码模块, 默认以TCP连接为主, 默认采用8849端口
 */
public class NT371QRCodeScanAction extends AbstractEquipmentAction
		implements Runnable, IoHandler, IoSessionInitializer<ConnectFuture> {

	/**
	 * Set and cleared only under lock; run checks it first, so a pass already queued when stop
	 * runs does nothing.
	 */
	private volatile boolean started;

	/**
	 * 周期性执行任务的句柄, 用于停止任务
	 */
	private ScheduledFuture<?> jobTaskHandle;

	/**
	 * Time the pending connect was issued; 0 means no connect is pending.
	 */
	private volatile long connectingMills;

	private volatile ConnectFuture connectFuture;

	private volatile String connectIp;

	private volatile int connectPort;

	/**
	 * Replaced in initializeSession and never cleared when the peer closes, so every reader also
	 * checks isConnected.
	 */
	private volatile IoSession connectSession;
	
	/**
	 * Guards the connection fields and the schedule handle, while readLock guards the receive
	 * buffer and repeat filter, so parsing never waits on the scheduled pass.
	 */
	private final Object lock = new Object();

	private final Object readLock = new Object();

	/** 用于接收二维码数据缓存队列 */
	private byte[] cacheBuffer = new byte[512];

	/** 缓存区已用偏移 */
	private volatile int cacheBufferOffet = 0;

	/** 最后一次读取到数据的时间戳 */
	private volatile long readMills;

	private static final byte HEX_D = 0x0D;

	private static final byte HEX_A = 0x0A;

	/** TCP连接非休眠心跳包 */
	private static final byte[] openSscnBytes = new byte[] { 0x16, 0x54, 0x0D, 0x21 };

	/** 最后一次收到的二维码 */
	private volatile String lastRevCode = null;

	/** 最后一次收到的二维码的时间 */
	private volatile long lastRevCodeMills = 0L;

	/** 最后一次收到设备发送数据的时间戳 */
	private volatile long lastRevDataMills = 0L;

	public NT371QRCodeScanAction(Equipment equipment, EquipmentDriver driver) {
		this.setEquipment(equipment);
		this.setDriver(driver);
	}

	/**
	 * A closed session stays referenced but counts as down, so this is true only while a session
	 * exists and is connected.
	 */
	@Override
	public boolean isWorkingProperly() {
		IoSession connectSession0 = this.connectSession;
		if (connectSession0 != null && connectSession0.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	public EquipmentState getEquipmentState() {

		return isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
	}

	/**
	 * The first pass runs 3 s after start, then every 6 s; calling start again while started does
	 * nothing.
	 */
	void start() {
		synchronized (lock) {
			if (!started) {
				started = true;
				jobTaskHandle = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(this,
						3000L, 6000L, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Cancels the schedule before the pending connect and the session, so no later pass can
	 * reconnect; each step swallows its own error so the rest still run.
	 */
	void stop() {
		synchronized (lock) {
			if (started) {
				started = false;
				if (jobTaskHandle != null) {
					try {
						jobTaskHandle.cancel(true);
					} catch (Exception e) {
					}
					jobTaskHandle = null;
				}
				if (connectFuture != null) {
					try {
						if (!connectFuture.isDone()) {
							connectFuture.cancel();
						}
					} catch (Exception e) {
					}
					connectFuture = null;
				}
				connectingMills = 0L;
				if (connectSession != null) {
					try {
						connectSession.close(true);
					} catch (Exception e) {
					}
					connectSession = null;
				}
			}
		}
	}

	@Override
	public void run() {

		try {

			synchronized (lock) {

				if (!this.started) {
					return;
				}

				// Example: a connect issued at t=0 is left alone by a pass at t=3 s; a pass at t=9
				// s cancels it, logs, and issues a new connect in that same pass.
				if (connectingMills > 0L && connectFuture != null) {
					if (ServiceUtil.getServiceContext().currentTimeMillis() - this.connectingMills < 5000L) {
						// 连接未超时
						return;
					}
					try {
						if (!connectFuture.isDone()) {
							connectFuture.cancel();
						}
					} finally {
						connectingMills = 0L;
						connectFuture = null;
					}
					ServiceLog.getLog().warn(equipment.getName() + "[" + equipment.getIp() + "] connection timeout! ip: "
							+ this.connectIp + ":" + this.connectPort);
				}

				// 需要先配置设备 IP
				String ip = this.equipment.getIp();
				if (ip == null || ip.length() == 0) {
					ServiceLog.getLog().warn(equipment.getName() + ", IP not set");
					return;
				}

				// A missing port, or one outside 1–65535 such as 70000, falls back to 8849.
				Integer port = equipment.getEquipmentConfig().getConfigIntValue("port");
				if (port == null) {
					port = 8849;
				}
				if (port < 1 || port > 65535) {
					port = 8849;
				}

				IoSession currentSession = this.connectSession;
				if (currentSession != null && currentSession.isConnected()) {
					// After closing for a changed endpoint, control falls through to connect to
					// the new one.
					if (!ip.equals(this.connectIp) || port != connectPort) {

						currentSession.close(true);
					} else {

						// When no heartbeat is needed, the session is kept however long it stays
						// silent.
						if (!needSendHartbeat()) {
							// 无需发心跳包
							return;
						}

						// Silence under 10 s does nothing, 10–15 s sends the heartbeat, 15 s or
						// more closes and falls through to reconnect. That window is 5 s wide and
						// passes are 6 s apart, so a silent session gets at most one heartbeat.
						long h = ServiceUtil.getServiceContext().currentTimeMillis() - lastRevDataMills;
						if (h < 15000L) {
							// 尚在收到数据的时间范围内

							if (h >= 10000L) {

								// 已超过10秒没有收到任何数据, 发送非休眠心跳包
								try {
									WriteFuture fu = currentSession.write(IoBuffer.wrap(NT371QRCodeScanAction.openSscnBytes));
									// A failed write closes whichever session is current when it
									// completes, and the next pass reconnects.
									fu.addListener(new IoFutureListener<WriteFuture>() {

										@Override
										public void operationComplete(WriteFuture future) {
											if (future.getException() != null) {
												
												IoSession activeSession = connectSession;
												if (activeSession != null && activeSession.isConnected()) {
													activeSession.close(true);
												}
											}
										}
									});
								} catch (Exception ex) {
									// 发送出错, 将连接关闭, 等待下次发起重连
									currentSession.close(true);
								}
							}
							return;
						}

						currentSession.close(true);
					}
				}
				// Endpoint and start time are stored before connecting so the next pass can time
				// out the attempt and detect endpoint changes; passing this as initializer makes
				// the connector call initializeSession.
				this.connectIp = ip;
				this.connectPort = port;
				this.connectingMills = ServiceUtil.getServiceContext().currentTimeMillis();
				this.connectFuture = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector()
						.connect(new InetSocketAddress(ip, port), this);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("NT371QRCodeScanAction.run error: " + ex.getMessage());
		}
	}

	@Override
	public void initializeSession(IoSession session, ConnectFuture future) {
		// Links the session back to this handler through a session attribute.
		session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		synchronized (lock) {
			// Closes a different earlier session so only one is held, clears the pending connect
			// so run stops timing it, and seeds lastRevDataMills so the new session gets the full
			// 15 s of grace.
			IoSession s = this.connectSession;
			if (s != null && s != session && s.isConnected()) {
				s.close(true);
			}
			this.connectSession = session;
			this.connectFuture = null;
			this.connectingMills = 0L;
			this.lastRevDataMills = ServiceUtil.getServiceContext().currentTimeMillis();
		}
	}

	/**
	 * Errors are ignored here; recovery relies on run finding the session no longer connected.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {

	}

	/**
	 * 判断是否需要向设备发送心跳包以保持连接
	 */
	private boolean needSendHartbeat() {
		// Only the first bound channel decides.
		List<String> channelNos = this.equipment.getChannelNos();
		if (channelNos == null || channelNos.isEmpty()) {
			// 未绑定车道, 不需要发心跳包
			return false;
		}
		String channelNo = channelNos.get(0);
		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (channel == null) {
			// 找不到车道, 不需要发心跳包
			return false;
		}
		// 按本机的部署类型和网络模式判断车道是否由其他主机管理
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		// Heartbeats are skipped only when the local config matches this combination and the
		// channel's slave host is another host with host_use 1 and net_mode 2.
		if (config != null && config.getCarpark_deploy_type() == 1 && config.getNet_mode() == 2
				&& config.getHost_use() == 1) {
			String slaveHostNo = channel.getChannel().getSlave_managed_host_no();
			if (slaveHostNo != null && slaveHostNo.length() > 0
					&& !slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
				CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
				if (host != null && host.getHost_use() == 1 && host.getNet_mode() == 2) {
					// 车道归属于子服且属于网络模式
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IoBuffer buf = (IoBuffer) message;
		if (buf == null) {
			return;
		}

		// Any data, including a heartbeat reply, resets the silence timer used by run.
		lastRevDataMills = ServiceUtil.getServiceContext().currentTimeMillis();
		int dataL = buf.remaining();
		byte b1;
		byte b2;
		if (dataL >= 2) {
			int pos = buf.position();
			int limit = buf.limit();
			b1 = buf.get();
			b2 = buf.get();
			// A 2-byte heartbeat reply ends processing; if more bytes follow, those two are
			// consumed and the rest is parsed as scan data. Any other start is rewound.
			if (b1 == 0x54 && b2 == 6) {
				// 非休眠心跳包的响应信息
				if (dataL == 2) {
					return;
				}
			} else {
				// 复位指针
				buf.position(pos);
				buf.limit(limit);
			}
		}

		String scanCodeValue = null;
		synchronized (readLock) {
			long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
			// Example: 5 bytes buffered at t=0 with no terminator are thrown away when the next
			// data arrives at t=3.2 s.
			if (this.cacheBufferOffet > 0 && currentMills - this.readMills >= 3000L) {
				// 上一次收发数据时间已经过了3秒, 直接抛弃上一次没发送完毕的数据
				cacheBufferOffet = 0;
			}
			// If one message holds several records, only the last one found is kept as
			// scanCodeValue.
			while (buf.hasRemaining()) {

				if (cacheBufferOffet == 0) {

					// readMills is stamped at a record's first byte, so the 3 s age counts from
					// when the record began.
					readMills = currentMills;
				} else if (cacheBufferOffet >= cacheBuffer.length) {
					// 单次扫码数据长度超出指定长度, 直接清空数据
					cacheBufferOffet = 0;
					// Once 512 bytes collect without a terminator, the partial record and the rest
					// of this message are dropped.
					return;
				}

				b1 = buf.get();
				cacheBuffer[cacheBufferOffet++] = b1;
				if (cacheBufferOffet < 2) {
					continue;
				}
				// The last two bytes are stripped from the value: "AB\r\n" gives offset 4 and
				// value "AB". Bytes are decoded with the platform default charset.
				if (cacheBuffer[cacheBufferOffet - 2] == 0x0D || cacheBuffer[cacheBufferOffet - 1] == 0x0A) {

					// 0d 0a结尾, 数据读取完毕
					try {
						// An offset of exactly 2 means the record was only the terminator, so no
						// value is produced.
						if (cacheBufferOffet > 2) {

							String value = new String(cacheBuffer, 0, cacheBufferOffet - 2);
							scanCodeValue = value;
						}
					} finally {
						cacheBufferOffet = 0;
					}
				}
			}

			// A repeat is dropped without updating the timestamp, so the window counts from the
			// last accepted code: accepted at t=0, dropped at 2 s, accepted again at 3.5 s.
			if (scanCodeValue != null && scanCodeValue.length() > 0) {

				// 过滤连续3秒内收到的支付码
				if (lastRevCode != null && scanCodeValue.equals(this.lastRevCode)
						&& currentMills - this.lastRevCodeMills < 3000L) {

					ServiceLog.getLog().info(equipment.getName() + "-->" + "Discard payment codes received continuously within 3 seconds: " + scanCodeValue);
					return;
				
				}
				this.lastRevCode = scanCodeValue;
				this.lastRevCodeMills = currentMills;
			
			}
		}

		
		if (scanCodeValue != null && scanCodeValue.length() > 0) {
		
			// Only channels the lane manager resolves at this moment are sent the event. This runs
			// outside readLock.
			List<String> channelNos = equipment.getChannelNos();
			if (channelNos == null || channelNos.isEmpty()) {
				// 未绑定车道
				return;
			}
			List<String> validChannelNos = new LinkedList<String>();
			for (String channelNo : channelNos) {
				PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
				if (channel != null) {
					validChannelNos.add(channelNo);
				}
			}
			if (validChannelNos.isEmpty()) {
				// 找不到有效的通道
				return;
			}

			ServiceLog.getLog().info(equipment.getName() + "-->" + "Received qr-code: " + scanCodeValue);
			ScanCodeFoundEvent event = new ScanCodeFoundEvent(scanCodeValue, validChannelNos);

			// Dispatch is asynchronous, so event handling does not hold up the session's receive
			// thread.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {

		// Only logs; the next run pass sees the session as not connected and reconnects.
		ServiceLog.getLog().info("Lost connection with device: " + equipment.getName() + "[" + equipment.getIp() + "]");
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

}
