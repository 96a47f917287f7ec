/*
 * Keeps one MINA TCP session to a camera on ALARM_CONN_PORT alive and checks it with request/reply
 * heartbeats. Each call to handleRevConnHandler does three things in turn: it cancels a connect
 * attempt that has run past 8000 ms, closes a session with no reply for 9000 ms, then either
 * reconnects through doAlarmConnect or sends a 4103 request. Replies reach handlerPackage through
 * the per-session parser; they refresh alarmRevHeartBeatMills and complete the pending heartbeat
 * future. The stopped flag, guarded by closeJobLock, blocks new connections, while alarmLock
 * guards the connect future and its start time.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.driver.IceCameraTcpProtocol.IceCameraPackage;
import com.brasavo.carpark.equipment.driver.IceCameraTcpProtocol.IceCameraPackageHandler;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

public class IceCameraKeepAliveConnection extends IoHandlerAdapter implements
		IceCameraPackageHandler {
	/**
	 * Remote port for every connection; also used to spot a session whose remote address no longer
	 * matches cameraIp.
	 */
	public final static int ALARM_CONN_PORT = 8200;
	
	
	private volatile IoSession alarmIosession;
	private final Object alarmLock = new Object();
	/**
	 * Start time of the pending connect attempt; 0 means no attempt is pending.
	 */
	private volatile long alarmConnectingMills;
	private ConnectFuture alarmConnectFuture;
	/**
	 * Start time of the current heartbeat request, used for the 3500 ms reuse window.
	 */
	private volatile long alarmSendHeartBeatMills = 0;
	/**
	 * Time of the last reply; a gap over 9000 ms counts as a dead link.
	 */
	private volatile long alarmRevHeartBeatMills = 0;
	private static final int SESSION_TYPE_ALARM = 0;
	private String cameraIp;
	private volatile boolean stopped = false;
	private final Object closeJobLock = new Object();
	/**
	 * Heartbeat in flight: completed with 0 on a reply, or failed by timeout or a write error.
	 */
	private volatile OperationFutureHandler<Integer> sendAlarmHeartBeatHandler;
	
	private final Object sendingArmRequestLock = new Object();
	/**
	 * Session attribute key; SESSION_TYPE_ALARM is the only value ever stored, and both receive
	 * paths check it.
	 */
	private static final String SESSION_TYPE_ATTR_NAME = "IceCameraTcpAction.SESSION_TYPE";
	/**
	 * The class name serves as the attribute key for the session's own parser.
	 */
	private static final String IceCameraTcpProtocolName = IceCameraTcpProtocol.class.getName();
	
	/**
	 * 允许连接
	 */
	void start() {
		synchronized(closeJobLock) {
			stopped = false;
		}
	}
	
	void handleRevConnHandler(String newCameraIp) {
		cameraIp = newCameraIp;
		
		
		// Cheap check without the lock, repeated inside it because another thread may clear the
		// fields in between.
		if(alarmConnectingMills > 0 && alarmConnectFuture != null) {
			ConnectFuture cancelf = null;
			synchronized(alarmLock) {
				if(alarmConnectingMills > 0 && alarmConnectFuture != null) {
					// Example: an attempt started at 1000 and checked at 9500 is 8500 ms old, over
					// 8000, so it is cancelled and a reconnect follows; checked at 8000 it is 7000
					// ms old, so the method returns and lets it run.
					if(ServiceUtil.getServiceContext().currentTimeMillis() - alarmConnectingMills <= 8000) {
						//超时之前
						if(stopped) {
							// Once stopped, an unfinished attempt is cancelled here; either way
							// the method returns without starting another.
							if( !alarmConnectFuture.isDone() ) {
								alarmConnectFuture.cancel();
								alarmConnectingMills = 0;
								alarmConnectFuture = null;
							}
						}
						return;
					}else {
						cancelf = alarmConnectFuture;
						alarmConnectingMills = 0;
						alarmConnectFuture = null;
						ServiceLog.getLog().warn("Camera connection timeout! ip: " + cameraIp);
					}
				}
			}
			
			if(cancelf != null) {
				// Cancelled outside alarmLock so no listener runs while the lock is held.
				cancelf.cancel();
			}
		}
		
		
		IoSession session = alarmIosession;
		boolean connected = session != null &&  session.isConnected() && !session.isClosing();
		// Example: last reply at 20000 and now 29500 gives 9500 ms, so the session is closed and
		// rebuilt below.
		if(connected && ServiceUtil.getServiceContext().currentTimeMillis() - alarmRevHeartBeatMills > 9000) {
			//最后ACK超时
			session.close(true);
			alarmIosession = null;
			connected = false;
		}
		
		if(!connected) {
			// doAlarmConnect itself returns early if stopped, if an attempt is pending, or if the
			// IP is empty.
			doAlarmConnect();
			return;
		}
		
		// The returned future is ignored; success is recorded later by handlerPackage.
		sendRequestAlarmRequest(session);
		// 再次确认，防止出现NPE问题
		IoSession current = alarmIosession;
		String ip = cameraIp;
		// If cameraIp changed, the old session is closed and a later call connects to the new
		// address.
		if (current != null && ip != null && ip.length() > 0
					&& !new InetSocketAddress(ip, ALARM_CONN_PORT).equals(current.getRemoteAddress())) {
				current.close(true);
		}
	}
	
	void stop() {
		synchronized(closeJobLock) {
			// Set before disconnect so a connect that finishes late sees stopped and closes its
			// session.
			stopped = true;
		}
		
		disconnect();
	}
	
	/**
	 * Does not set stopped, so a later handleRevConnHandler call may reconnect.
	 */
	void disconnect() {
		ConnectFuture cancelf = null;
		synchronized(alarmLock) {
			if(alarmConnectingMills > 0 && alarmConnectFuture != null) {
				cancelf = alarmConnectFuture;
				alarmConnectingMills = 0;
				alarmConnectFuture = null;
			}
		}
		
		if(cancelf != null) {
			cancelf.cancel();
		}
		
		synchronized(alarmLock) {
			IoSession session = alarmIosession;
			if (session != null && session.isConnected() && !session.isClosing()) {
				session.close(true);
				alarmIosession = null;
			}
		}
	}
	
	/**
	 * A null session yields a future already completed with -1.
	 */
	private OperationFuture<Integer> sendRequestAlarmRequest(IoSession session){
		if(session == null) {
			OperationFutureHandler<Integer> failed = ServiceUtil.getServiceContext().createOperationFuture();
			failed.setResult(-1);
			return failed;
		}
		
		OperationFutureHandler<Integer> sending;
		synchronized(sendingArmRequestLock) {
			sending = sendAlarmHeartBeatHandler;
			long now = ServiceUtil.getServiceContext().currentTimeMillis();
			if((sending != null && !sending.isDone())) {
				// Example: a request sent at 10000 and a call at 12000 (2000 ms) share the same
				// future; a call at 14000 (4000 ms) fails the old one with a timeout and sends
				// anew.
				if( now - alarmSendHeartBeatMills < 3500 ) {
					return sending;
				}else {
					sending.setException(new TimeoutException());
				}
			}
			
			alarmSendHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
			sending = ServiceUtil.getServiceContext().createOperationFuture();
			sendAlarmHeartBeatHandler = sending;
		}
		
		try {
			final IceCameraPackage p = new IceCameraPackage();
			int type = 4103;
			p.setHeadType(type);
			p.setHeadStatus(1);
			p.setHeadChannel(1);
			IoBuffer buf = IceCameraTcpProtocol.toSendBuf(p);
			WriteFuture writeFuture = session.write(buf);

			writeFuture.addListener(new IoFutureListener<WriteFuture>() {
				@Override
				public void operationComplete(WriteFuture writeFuture) {
					if (writeFuture.getException() != null) {
						// Fails whichever handler is current when the write completes, which may
						// already be a newer one.
						OperationFutureHandler<Integer> current = sendAlarmHeartBeatHandler;
						if (current != null) {
							current.setException(writeFuture.getException());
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
	 * Starts at most one connect attempt at a time.
	 */
	private void doAlarmConnect() {
		synchronized(closeJobLock) {
			if(stopped) {
				return;
			}
		}
		
		synchronized(alarmLock) {
			ConnectFuture future1 = alarmConnectFuture;
			if (alarmConnectingMills > 0 && future1 != null && !future1.isDone()) {
				return;
			}
			
			final String ip = cameraIp;
			if(ip == null || ip.length() == 0) {
				return;
			}
			
			// Clears heartbeat state so the new session's first request is not matched against the
			// old one.
			alarmSendHeartBeatMills = 0;
			sendAlarmHeartBeatHandler = null;
			
			final ConnectFuture future = ServiceUtil.getServiceContext()
					.getTcpConnectContext()
					.getNioSocketConnector()
					.connect(new InetSocketAddress(ip, ALARM_CONN_PORT),
							new IoSessionInitializer<ConnectFuture>() {
						// Runs before the connect completes, so the session attributes are set
						// before any message arrives.
						public void initializeSession(IoSession session, ConnectFuture initFuture) {
							setAlarmSession(session);
							
						}
					});
			
			
			alarmConnectFuture = future;
			alarmConnectingMills = ServiceUtil.getServiceContext().currentTimeMillis();
			
			future.addListener(new IoFutureListener<ConnectFuture>() {
				public void operationComplete(ConnectFuture connectFuture) {
					// 报警连接可能连接失败
					if (connectFuture.getException() != null) {
						ServiceLog.getLog().warn(
								"Unable to establish connection with camera ["
										+ ip + ":"
										+ ALARM_CONN_PORT + "], cause: "
										+ connectFuture.getException().getMessage());

					} else if (connectFuture.getSession() != null) {
						// stopped may have been set while the connect was in progress.
						synchronized (closeJobLock) {
							if (stopped) {
								// 已经停止的情况，必需立即关闭！
								connectFuture.getSession().close(true);
								return;
							}
						}
						sendRequestAlarmRequest(connectFuture.getSession());
	
					}
				}
			});
		}
		
	}
	
	
	/**
	 * messageReceived depends on these attributes. Setting the reply time to now gives a new
	 * session 9000 ms to answer. Also clears the pending-connect state.
	 */
	private void setAlarmSession(IoSession session) {
		session.setAttribute(SESSION_TYPE_ATTR_NAME, SESSION_TYPE_ALARM);
		session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		session.setAttribute(IceCameraTcpProtocolName, new IceCameraTcpProtocol("[" + cameraIp + ":" + ALARM_CONN_PORT + "]"));
		alarmRevHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
		
		alarmIosession = session;
		synchronized(this.alarmLock) {
			alarmConnectFuture = null;
			alarmConnectingMills = 0;
		}
	}
	
	
	
	/**
	 * Uses the same tests as handleRevConnHandler: the session is open and a reply came within
	 * 9000 ms.
	 */
	public boolean isWorkingProperly() {
		IoSession session = alarmIosession;
		if(session == null) {
			return false;
		}
		
		if(!session.isConnected()) {
			return false;
		}
		
		if(session.isClosing()) {
			return false;
		}
		
		long now = ServiceUtil.getServiceContext().currentTimeMillis();
		if(now - alarmRevHeartBeatMills > 9000) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Parser callback; attach is the session that messageReceived passed to parse.
	 */
	public void handlerPackage(IceCameraPackage packet, Object attach) throws Exception {
		IoSession session = (IoSession)attach;
		int sessionType = (Integer)session.getAttribute(SESSION_TYPE_ATTR_NAME);
		
		if (sessionType == SESSION_TYPE_ALARM) {
			// An ACK goes out before type dispatch, so even a wrong-password reply is
			// acknowledged.
			responseAckIfNeed(packet, (IoSession)attach);
			//应答包：刷新心跳时间
			if(packet.getHeadType() == 4104 ||
									packet.getHeadType() == 4162 ||
									packet.getHeadType() == 4168) {
				
				// The code treats status -1609957371 on a 4162 reply as a wrong password. It
				// closes the session without refreshing the reply time, so the next check
				// reconnects.
				if(4162 == packet.getHeadType() &&
						-1609957371 == packet.getHeadStatus()) {
					//密码错误
					ServiceLog.getLog().warn("Unable to connect camera " + this.cameraIp + ", wrong password");
					session.close(true);
					return;
				}

				alarmRevHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
				OperationFutureHandler<Integer> sending = sendAlarmHeartBeatHandler;
				if(sending != null) {
					sending.setResult(0);
				}
				return;
			}else if(packet.getHeadType()  == 8448 ||
					packet.getHeadType() == 8447) {
				//忽略
			}else if (packet.getHeadType() == 8194){
				handleAramPackage(packet, session);
			}
		}
		
		
	}
	
	/**
	 * Sends type 4111 only for packets with channel 1, echoing the packet's head time as its id.
	 * Failures are logged, not thrown, so dispatch goes on.
	 */
	private void responseAckIfNeed(IceCameraPackage packet, IoSession session) {
		try {
			if (packet.getHeadChannel() == 1) {


				IceCameraPackage ack = new IceCameraPackage();
				ack.setHeadType(4111);
				ack.setHeadId(packet.getHeadTime());
				IoBuffer buf = IceCameraTcpProtocol.toSendBuf(ack);
				
				session.write(buf);
				
			}

		} catch (Exception ex) {
			ServiceLog.getLog().warn(this.cameraIp + ": write ACK error:"+ ex.getMessage());
		}
	}
	
	public void handleAramPackage(IceCameraPackage packet, IoSession session) throws Exception {
		packet.getHeadType();
	}

	
	/**
	 * Closes the session but leaves alarmIosession set; the next handleRevConnHandler call sees it
	 * disconnected and reconnects.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable e)
			throws Exception {
		
		try{
			ServiceLog.getLog().warn(this.cameraIp + ": " + e.getMessage());
		}finally{
			if (session != null && session.isConnected()
					&& !session.isClosing()) {
				session.close(true);
			}
			
		}
	}



	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		IoBuffer buf = (IoBuffer) message;
		if (buf == null) {
			return;
		}
		// The cast assumes setAlarmSession has already stored the type attribute.
		int sessionType = (Integer)session.getAttribute(SESSION_TYPE_ATTR_NAME);
		if (sessionType == SESSION_TYPE_ALARM) {
			IceCameraTcpProtocol protocl = (IceCameraTcpProtocol)session.getAttribute(IceCameraTcpProtocolName);
			// The parser calls back handlerPackage with this session as attach.
			protocl.parse(buf, this, session);
		}

		
		
	}



	@Override
	public void messageSent(IoSession session, Object message)
			throws Exception {
		
	}



	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// Only logs; reconnection is left to the next handleRevConnHandler call.
		ServiceLog.getLog().info("Lost connection with camera " + this.cameraIp);
		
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
	
}
