/*
 * Drives a payment terminal for one parking lane over a MINA TCP connection, exchanging
 * newline-terminated JSON and recording approved sales. A scheduled job connects, reconnects when
 * the configured address changes, and paces ping-test, cancel and sale requests through the shared
 * posWorkStatus, nextSendMills and delaySendCacnel fields. Carpark events pick the pass session to
 * charge (preparePaymentSession) or force a cancel. Terminal replies are queued and handled by
 * handle0. An approved sale is stored with its transaction and updates the session's cost, then
 * either releases the pass or raises a payment event.
 */
package com.evrovex.carparking.fragment.mpaypos;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.SingleThreadRunQueue;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.CarLeftEventSessionEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PassSessionStateChangedEvent;
import com.brasavo.carpark.event.app.PlayCostEvent;
import com.brasavo.carpark.event.app.SelfPaySuccessEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.dao.CommonDaoService;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.session.SqlSession;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

/**
 * Serves as the MINA IoHandler for its own sessions, a carpark event listener, the receiver of
 * framed terminal messages and the write-completion listener. The IO, job, queue and event threads
 * all touch the fields below, which is why they are volatile. It is also why payment transitions
 * in the event handlers, checkPreparePaymentSession and handle0 run under the instance monitor.
 */
public class MPayPosAction extends IoHandlerAdapter implements EquipmentAction, CarparkEventListener, MPayPosMessageHandler,IoFutureListener<WriteFuture>{
	
	/**
	 * Shared request templates whose tranType strings also serve as the command names kept in
	 * SendingEntry and matched when replies arrive.
	 */
	private static BaseRequest CANCEL_REQUEST = new BaseRequest("cancel");
	private static BaseRequest PING_TEST_REQUEST = new BaseRequest("ping-test");
	
	/**
	 * Plain-text reply to a ping test; handle0 recognises it before any JSON parsing because it
	 * contains no '{'.
	 */
	private static final String FIX_PING_SUCCESS_MESSAGE="PING TEST SUCCESS";
	
	
	/**
	 * The only two posWorkStatus values used: nothing outstanding, or a sale written to the
	 * terminal and not yet answered.
	 */
	public static final int POS_STAUTS_IDLE=0;
	public static final int POS_STATUS_WAIT_PAYMENT=2;	
	/**
	 * Moves to WAIT_PAYMENT only when checkPreparePaymentSession writes a sale. Moves back to IDLE
	 * on any reply reaching handle0's locked section, on a deferred cancel in the job, and on
	 * disconnect or socket error.
	 */
	private volatile int posWorkStatus;
	
	/**
	 * Session currently used for all writes; replaced by setSession, which closes the previous
	 * one.
	 */
	private volatile IoSession iosession;
	private Equipment equipment;
	private EquipmentDriver driver;
	/**
	 * Set by stop and cleared by start; the job, setSession, handle0 and the event handlers check
	 * it so callbacks arriving after stop do nothing.
	 */
	private boolean stopped;
	private JobTask jobTask;
	private ScheduledFuture<?> jobTaskHandle;
	/**
	 * Pending connect attempt, nulled by its own completion listener whether it succeeded or
	 * failed.
	 */
	private ConnectFuture connectFuture;
	private volatile boolean connected = false;
	/**
	 * Address used by the latest attempt, compared by the job with the current configuration to
	 * detect a change.
	 */
	private String connectIp;
	private int connectPort;
	/**
	 * Start of the current connect attempt, reset to 0 once a session is installed; the job
	 * derives a 20 s attempt timeout and a 3 s retry gap from it.
	 */
	private long connectingMills;
	private InetSocketAddress connAddress;
	
	private static final String MPAYPosProtocol_Name=MpayPosProtocol.class.getName();
	/**
	 * Zero means no ping has been sent on the current session yet, which makes the job ping first.
	 */
	private volatile long lastSendPingTestMills;
	/**
	 * Time of the last non-empty message; seeded in setSession so silence is measured from the
	 * connect.
	 */
	private volatile long lastRevMills;
	
	/**
	 * Asks for the outstanding sale to be cancelled once sending is allowed again. It is set by
	 * sendCancelCheckDelay while nextSendMills is still in the future, and consumed by the job.
	 */
	private volatile boolean delaySendCacnel;
	/**
	 * Earliest time the job may send something new. Each send pushes it ahead by its timeout;
	 * replies set it to now-1 after a ping success or now+4500 after a coded JSON result.
	 */
	private volatile long nextSendMills;
	
	/**
	 * Last command written; handle0 and the write listener complete its future. Sale entries carry
	 * no future, so only ping and cancel entries are completed.
	 */
	private volatile SendingEntry currentSendingEntry;
		
	/**
	 * Counter feeding the final digit of each uniqueTranNumber.
	 */
	private AtomicInteger seq = new AtomicInteger(0);
	
	/**
	 * Sale on the terminal and the session it charges; cleared by a "00" reply or a failure reply,
	 * but kept on a busy reply.
	 */
	private volatile SaleRequest currentPaymentRequest;
	private volatile PassSession currentPaymentSession;
	/**
	 * Session waiting to be charged, set by handlePlayCostEvent and dropped by the cancel,
	 * car-left, detector and success paths. checkPreparePaymentSession charges it without clearing
	 * it, so after a declined sale it can be offered again.
	 */
	private volatile PassSession preparePaymentSession;
	/**
	 * Time the current sale was written; handlePlayCostEvent ignores a repeated cost event for the
	 * same session and amount within 20000 ms of it.
	 */
	private volatile long POS_STATUS_WAIT_PAYMENT_MILLS;
	
	/**
	 * Replies go through this queue as MPayPosPacketTask, so handle0 runs from the queue rather
	 * than inside the MINA receive callback.
	 */
	private final SingleThreadRunQueue singleThreadQueue=new SingleThreadRunQueue();
	
	
	/**
	 * Only stores the collaborators; nothing connects until start.
	 */
	public MPayPosAction(Equipment equipment,EquipmentDriver driver) {
		this.equipment=equipment;
		this.driver=driver;		
	}
	
	
	
	/**
	 * The job and the listener registration are created only when no job handle exists, so a
	 * second start schedules nothing new. After stop the handle is null and start schedules again.
	 * The schedule arguments give a first run after 100 ms and then one every 2000 ms.
	 */
	synchronized void start() {
		stopped =false;
		if(jobTaskHandle ==null) {
			jobTask = new JobTask() {
				@Override
				protected void doRun() throws Exception {					
						doJobRun();	
				}	
			};
			jobTaskHandle = ServiceUtil.getServiceContext().schedule(jobTask, 100, 2000, TimeUnit.MILLISECONDS);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(this);
		}
	}
	
	/**
	 * Order matters: unregistering first stops new payments from being chosen, and cancelling the
	 * job stops reconnects. Disconnect may then cancel an outstanding sale, waiting up to 1 s, and
	 * finally any pending connect is abandoned. A repeated stop does nothing.
	 */
	synchronized void stop() {
		if(!stopped) {
			stopped=true;
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
			if(jobTaskHandle!=null) {
				jobTaskHandle.cancel(true);
				jobTaskHandle=null;
			}
			disconnect(iosession);
			final ConnectFuture pendingConnect = connectFuture;		
			if(pendingConnect!=null && !pendingConnect.isDone()) {
				pendingConnect.cancel();
			}		
		}		
	}
	
	/**
	 * Defaults to 6031; a configured value is used only from 1 to 65534, so 0, negatives or 65535
	 * fall back to 6031.
	 */
	private int getPort() {
		int port=6031;
		Integer configPort=this.equipment.getEquipmentConfig().getConfigIntValue("port");
		if(configPort!=null && configPort.intValue()>0 && configPort.intValue()<65535) {
			port=configPort.intValue();
		}
		return port;
	}
	
	/**
	 * Only resets status and the connected flag. currentPaymentRequest, currentPaymentSession and
	 * preparePaymentSession stay, so a prepared session can still be charged after the reconnect's
	 * ping succeeds.
	 */
	private void onDisconnect() {
		posWorkStatus=POS_STAUTS_IDLE;
		connected=false;
	}
	
	/**
	 * With a sale outstanding it first sends a cancel and blocks up to 1000 ms for a reply. A
	 * timeout or failure is ignored and the close goes ahead. onDisconnect runs even when the
	 * session was already closed or null.
	 */
	private void disconnect(IoSession session) {
		if(session!=null && session.isConnected()) {
			
			if(connected && posWorkStatus== POS_STATUS_WAIT_PAYMENT) {
				try {
					// The 1100 passed here only sets the send hold; the 1000 ms bound on get is
					// what limits the wait.
					sendCancel(1100).get(1000,TimeUnit.MILLISECONDS);
				}catch(Throwable e) {
					
				}
				posWorkStatus=POS_STAUTS_IDLE;
			}
			
			session.close(true);
		
		}	
		onDisconnect();
	}
	
	/**
	 * Runs on each job tick. When connected, it pings to keep the link alive and sends or cancels
	 * sales as the hold allows. Otherwise it manages connect attempts.
	 */
	private void doJobRun() {
		if(stopped) return ;
		String connIp = this.equipment.getIp();
		int port=getPort();

		IoSession session=this.iosession;
		boolean c= session!=null && session.isConnected();
		if(c) {
			// A changed port, a changed IP or a removed IP drops the session, and the disconnected
			// branch below reconnects to the new address in this same run.
			if(connIp==null ||!connIp.equals(connectIp) || port!=connectPort) {
				disconnect(session);
				c=false;
			}			
		}
		
		if(c) {
			
			synchronized (this) {			
				// Re-checked under the lock because stop or a session swap may have happened since
				// the unlocked test above.
				if(stopped) return;
				session=this.iosession;
				if(session==null || !session.isConnected()) {
					return;
				}			
				long currentMills= ServiceUtil.getServiceContext().currentTimeMillis() ;
				// Nothing is sent until the hold set by the previous send or reply has passed.
				if(currentMills > this.nextSendMills) {				
					if(posWorkStatus == POS_STAUTS_IDLE) {
						// A deferred cancel has nothing left to cancel once the status is idle, so
						// the flag is just dropped.
						if( delaySendCacnel) {
							delaySendCacnel=false;
						}
						if(lastSendPingTestMills==0) {
							sendPingTest(4000, true);
						}else {
							// After 5 s or more of silence, a ping goes out if the last one is at
							// least 8 s old or if a dry-run check finds a payable session. The
							// sale then waits for the ping reply. With recent traffic the sale is
							// sent directly. Example: last receipt 6000 ms ago, last ping 4500 ms
							// ago, no payable session: nothing is sent this run.
							if ((currentMills - lastRevMills) >= 5000) {
								if ((currentMills - lastSendPingTestMills) >= 8000 || checkPreparePaymentSession(false)) {
									sendPingTest(4000, true);
								}
							}else {
								checkPreparePaymentSession(true);
							}
							
						}
							
					}else if(posWorkStatus== POS_STATUS_WAIT_PAYMENT) {					
						// Sends the cancel deferred by sendCancelCheckDelay and marks the terminal
						// idle without waiting for its reply.
						if(delaySendCacnel) {
							sendCancel(3000);
							posWorkStatus=POS_STAUTS_IDLE;
						}				
					}
				}
			}
		
		}else {
			long currentMills= ServiceUtil.getServiceContext().currentTimeMillis() ;
			long connMills = currentMills - connectingMills;
			final ConnectFuture pendingConnect = connectFuture;		
			// A pending attempt gets 20 s; on a 2 s tick that is about ten runs before it is
			// cancelled and a fresh attempt is made.
			if(pendingConnect!=null && !pendingConnect.isDone()) {
				if(connMills < 20000) return;
				pendingConnect.cancel();
				connectFuture = null;
			}
			
			// No IP configured: stay disconnected and try again next run.
			if(connIp==null || connIp.length()==0) {
				return;
			}
			
			// Keeps at least 3 s between attempts. With the 2 s tick, a failed attempt started at
			// 0 ms is skipped at 2000 ms and retried at 4000 ms.
			if(connectingMills>0 && connMills <3000) {
				return;
			}			
			// Errors from building the address or connecting are swallowed, so the next run simply
			// retries.
			try {
				connectIp=connIp;
				connectPort=port;
				connAddress = new InetSocketAddress(connIp,port);
				doConnect(connAddress);
			}catch(Exception ex) {
				
			}			
		}
	}
	
	/**
	 * Records one written command with its send time, session and result future. When addCallback
	 * is set and a future exists, the entry registers itself with the future, with the given
	 * timeout in ms if that is positive.
	 */
	private static class SendingEntry  implements OperationFuture.CompleteListener<Boolean>{
		private final String cmd;
		private final long sendingMills ;
		private final OperationFutureHandler<Boolean> future;
		private final IoSession session;
		private final String deviceInfo;
		public SendingEntry(String cmd,OperationFutureHandler<Boolean> future,IoSession session,boolean addCallback,long maxWaitResultTimeoutMills,String deviceInfo) {
			this.sendingMills=ServiceUtil.getServiceContext().currentTimeMillis() ;
			this.cmd=cmd;
			this.future=future;
			this.session=session;
			if(addCallback && future!=null) {
				if(maxWaitResultTimeoutMills>0) {
					future.addCompleteListener(this, maxWaitResultTimeoutMills, TimeUnit.MILLISECONDS);
				}else {
					future.addCompleteListener(this);
				}				
			}
			this.deviceInfo = deviceInfo;
		}
		@Override
		public void operationComplete(OperationFuture<Boolean> f) {
		}
		/**
		 * Only a ping-test entry reacts: it logs and closes its session, after which sessionClosed
		 * resets the state and the job reconnects. Cancel and sale entries ignore this.
		 */
		public void waitCompleteTimeout() {
			
			if(PING_TEST_REQUEST.getTranType().equals(cmd)) {
				try {
					ServiceLog.getLog().warn(new StringBuilder("The sending of the PingTest command timed out, possibly indicating that the connection to device ").append(deviceInfo==null?"":deviceInfo).append(" has been disconnected. This will close the connection").toString());
				}finally {
					if(this.session!=null && this.session.isConnected()){
						this.session.close(true);
					}					
				}							
			}			
		}
	}
	
	/**
	 * Builds "name [ip] " for log lines; a null name prints as "null".
	 */
	private String getDeviceInfo() {
		return new StringBuilder(String.valueOf(this.equipment.getName())).append(" [")
				.append( this.equipment.getIp())
				.append("] ").toString();
	}
	
	/**
	 * Writes a cancel and holds further sends for maxTimeoutMills from now. No timeout listener is
	 * added. The future succeeds when the next coded JSON reply arrives while this is the current
	 * entry, fails on a write error, or fails at once with ConnectException when unconnected. It
	 * leaves posWorkStatus to the caller.
	 */
	private OperationFuture<Boolean> sendCancel(long maxTimeoutMills) {
		IoSession session=this.iosession;
		
		OperationFutureHandler<Boolean> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(session!=null && session.isConnected()) {
			
			this.delaySendCacnel=false;
			SendingEntry entry=new SendingEntry(CANCEL_REQUEST.getTranType(),f,session,false,maxTimeoutMills,null);
			this.nextSendMills= entry.sendingMills+maxTimeoutMills;
			currentSendingEntry=entry;
			try {
				session.write(IoBuffer.wrap(toSendBytes(CANCEL_REQUEST))).addListener(this);
			}catch(Throwable ex) {
				f.setException(ex);
			}
		}else {
			f.setException(new ConnectException("Device not connected"));
		}
		return f;		
	}
	
	/**
	 * The listener timeout is 500 ms shorter than the send hold: 4000 gives 3500 ms and 4000 ms.
	 * An unanswered ping therefore closes the session before the job could send again. Values of
	 * 500 or less use the full timeout. The future completes on a ping-success text or any coded
	 * JSON reply.
	 */
	private OperationFuture<Boolean> sendPingTest(long maxTimeoutMills,boolean addWaitResultCallback) {
		IoSession session=this.iosession;
		
		OperationFutureHandler<Boolean> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(session!=null && session.isConnected()) {
			long x=maxTimeoutMills-500;
			if(x<=0) {
				x=maxTimeoutMills;
			}
			SendingEntry entry=new SendingEntry(PING_TEST_REQUEST.getTranType(),f,session,addWaitResultCallback,x,this.getDeviceInfo());
			this.nextSendMills= entry.sendingMills+maxTimeoutMills;
			this.lastSendPingTestMills=entry.sendingMills;
			currentSendingEntry=entry;
			try {
				session.write(IoBuffer.wrap(toSendBytes(PING_TEST_REQUEST))).addListener(this);
			}catch(Throwable ex) {
				f.setException(ex);
			}
		}else {
			f.setException(new ConnectException("Device not connected"));
		}
		return f;		
	}
	
	
	/**
	 * Reports whether preparePaymentSession can be charged now. It must be idle and connected,
	 * with the session on this lane in OPEN_DIALOG or WAIT_PAY, no car-left event, positive cash,
	 * and a valid storeID and posID. With send false it only checks. With send true it also writes
	 * the sale, returning false only if no transaction number could be built.
	 */
	private synchronized boolean checkPreparePaymentSession(boolean send) {
		if(stopped) return false;
		if(this.posWorkStatus!=POS_STAUTS_IDLE) {
			return false;
		}
		IoSession session = this.iosession;
		if(session==null || !session.isConnected()) {
			return false;
		}
		
		String channelNo = getPassChannelNo();
		
		PassSession needPaySession = this.preparePaymentSession;
		if(needPaySession==null
				||!needPaySession.getPassChannel().getChannelNo().equals(channelNo)
				|| (
					needPaySession.getSessionState()!=SessionState.OPEN_DIALOG
					&&
					needPaySession.getSessionState()!=SessionState.WAIT_PAY
					)
				) {
			return false;
		}
		
		if(needPaySession.getCarLeftEvent()!=null) {
			return false;
		}
		
		// Amount comes from the session's pass_cost attribute, so a cost event that replaced it
		// changes what the next sale charges.
		Cost cost =(Cost)needPaySession.getAttribute("pass_cost");
		
		if(cost==null) {			
			return false;
		}
		
		BigDecimal money = cost.getCash();
		
		if(money.doubleValue() <=0) {
			return false;
		}
		
		String storeId=getStoreId();
		if(storeId==null || storeId.length()==0) {
			return false;
		}
		
		String posId=getPosId();
		if(posId==null || posId.length()==0) {
			return false;
		}
		
		if(!send) {
			return true;
		}
		
		
		
		// Needs exactly four store digits and two POS digits, which getStoreId and getPosId pad
		// to.
		String uniqueTranNumber= newUniqueTranNumber(storeId,posId);
		if(uniqueTranNumber==null|| uniqueTranNumber.length()==0) {
			return false;
		}
		
		// Config "3" gives a plain SaleRequest "sale", "2" gives "qr-sale", and anything else a
		// CardSaleRequest "card-sale".
		final String tranType=getSaleTransType();
		
		SaleRequest saleRequest;
		
		if("sale".equals(tranType)) {
			saleRequest=new SaleRequest();
			saleRequest.setTranType("sale");
		}else if ("qr-sale".equals(tranType)) {
			saleRequest=new SaleRequest();
			saleRequest.setTranType("qr-sale");
		}else {
			saleRequest=new CardSaleRequest();					
			saleRequest.setTranType("card-sale");
		}

		saleRequest.setStoreID(storeId);
		saleRequest.setUniqueTranNumber(uniqueTranNumber);
		// BigDecimal.toString keeps the scale, so cash of 12.50 is sent as "12.50".
		saleRequest.setAmount(money.toString());
		
		// Status, request and session are recorded before the write, since handle0 matches the
		// reply's uniqueTranNumber against currentPaymentRequest.
		this.delaySendCacnel=false;
		this.posWorkStatus=POS_STATUS_WAIT_PAYMENT;
		this.currentPaymentRequest=saleRequest;
		this.currentPaymentSession=needPaySession;
		// Null future: a reply to the sale never completes a ping or cancel future.
		SendingEntry sendingEntry = new SendingEntry(saleRequest.getTranType(),null,session,false,0,null);
		currentSendingEntry=sendingEntry;
		
		// A 3000 ms hold; a cancel asked for within it is deferred by sendCancelCheckDelay instead
		// of being written at once.
		this.nextSendMills= sendingEntry.sendingMills +3000;
		this.POS_STATUS_WAIT_PAYMENT_MILLS=sendingEntry.sendingMills;
		
		String sendJson = toSendJsonString(saleRequest);
		
		ServiceLog.getLog().info(new StringBuilder("Send a transaction request to Device : ").append(getDeviceInfo()).append(".  --> ").append(sendJson).toString());
		
		// The write listener reacts only to failures, closing the session.
		session.write(IoBuffer.wrap(toSendBytes(sendJson))).addListener(this);
		return true;
	}
	
	
	/**
	 * Cancels any earlier pending attempt, marks the link down and stamps the attempt time, then
	 * connects through the shared NioSocketConnector. The initializer hands the new session to
	 * setSession as MINA creates it. The completion listener logs a failure and nulls
	 * connectFuture either way, so the job stops waiting on it.
	 */
	private void doConnect(InetSocketAddress address) {
		final ConnectFuture pendingConnect = connectFuture;		
		if(pendingConnect!=null && !pendingConnect.isDone()) {
			pendingConnect.cancel();
		}	
		this.connected=false;
		this.connectingMills=ServiceUtil.getServiceContext().currentTimeMillis();
		connectFuture = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector().connect(address,new IoSessionInitializer<ConnectFuture>() {
			@Override
			public void initializeSession(IoSession session, ConnectFuture future) {
				MPayPosAction.this.setSession(session);
			}});
		
		connectFuture.addListener(new IoFutureListener<ConnectFuture>() {
			@Override
			public void operationComplete(ConnectFuture f) {
				try {
					if (f.getException() != null) {						
						LogUtil.getLog().error(new StringBuilder("Failed to connect device: ").append(equipment.getName()).append(", Address: ").append(address).append(". cause: ").append(f.getException()).toString());
					}
				}catch(Throwable e) {}
				
				connectFuture = null;
			}
			
		});
	}
	
	/**
	 * Installs a new session: a per-session MpayPosProtocol parser and this handler as attributes,
	 * plus fresh status, ping and receive times. Its first command is a cancel, so a sale left
	 * open on the terminal is not continued. A session arriving after stop is closed at once.
	 */
	private synchronized void setSession(IoSession session) {
		if(stopped) {
			session.close(true);
			return ;
		}
		IoSession oldSession = this.iosession;		
		try {
			session.setAttribute(MPAYPosProtocol_Name, new MpayPosProtocol());
			session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
			
			this.posWorkStatus=POS_STAUTS_IDLE;
			this.lastSendPingTestMills=0;
			this.lastRevMills=ServiceUtil.getServiceContext().currentTimeMillis();
			this.iosession=session;						
			this.connectingMills=0;
			// The cancel's 2000 ms hold delays the job's first ping, and any coded reply to it
			// extends the hold to 4500 ms from that reply.
			sendCancel(2000);
			
		}finally {
			// The previous session is closed only if it differs and is still open and not already
			// closing.
			if(oldSession!=null && oldSession!=session && oldSession.isConnected() && (!oldSession.isClosing())) {
				oldSession.close(true);
			}
		}					
	}
	
	private String toSendJsonString(BaseRequest request) {
		return ServiceUtil.getHtmlEscapingGson().toJson(request);
	}
	
	private byte[] toSendBytes(BaseRequest request) {
		return toSendBytes(toSendJsonString(request));
	}
	
	private byte[] toSendBytes(String jsonString) {
		// A trailing newline frames each message, encoded as UTF-8; a null string would be sent as
		// the text null.
		return new StringBuilder(String.valueOf(jsonString)).append("\n").toString().getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Logs, closes the session if still open and resets status. messageReceived routes parser
	 * errors here, so a malformed frame drops the connection.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable e) throws Exception {
		
		try {
			ServiceLog.getLog().warn(new StringBuilder(String.valueOf(this.equipment.getIp())).append(": ").append(e).toString());	
		}finally {
			try {
				if(session!=null && session.isConnected()&&(!session.isClosing())) {
					session.close(true);
				}
			}finally {
				onDisconnect();
			}
		}		
	}
	
	@Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (message instanceof IoBuffer) {
            IoBuffer buf = (IoBuffer) message;
            if (buf != null && buf.hasRemaining()) {
            	MpayPosProtocol protocol = (MpayPosProtocol) session.getAttribute(MPAYPosProtocol_Name);
                if (protocol != null) {
                    try {
                    	protocol.parse(buf, session, this);
                    } catch (Throwable ex) {
                        exceptionCaught(session, ex);
                    }
                }
            }
        }
    }
	
	/**
	 * Only logs and resets state; reconnecting is left to the job.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		ServiceLog.getLog().info(new StringBuilder("Lost connection with device : ").append(this.equipment.getName()).append("[").append(this.equipment.getIp()).append("]").toString());
		onDisconnect();
	}



	/**
	 * Successful writes are ignored. On failure the session is closed and the current entry's
	 * future, if still pending, fails with the write's exception.
	 */
	@Override
	public void operationComplete(WriteFuture s) {
		if(s.getException()!=null) {
			try {
				LogUtil.getLog().error(new StringBuilder("Send error, cause: ").append(s.getException()).toString());
			}finally {
				if(s.getSession()!=null && s.getSession().isConnected()) {
					s.getSession().close(true);
				}
			}
			SendingEntry entry = this.currentSendingEntry;
			if(entry!=null && entry.future!=null && (!entry.future.isDone())) {
				entry.future.setException(s.getException());
			}
		}
	}

	/**
	 * Queues each framed message so handle0 runs from singleThreadQueue with the session it came
	 * from.
	 */
	@Override
	public void handleResponseMsg(IoSession ioSession, String message) throws Throwable {

		this.singleThreadQueue.submit(new MPayPosPacketTask(message,ioSession));
	}

	/**
	 * Runs handle0 and logs any exception with the device info instead of letting it propagate.
	 */
	private class MPayPosPacketTask implements Runnable{

		private String message;
		private IoSession ioSession;

		public MPayPosPacketTask(String message, IoSession ioSession) {
			this.message = message;
			this.ioSession = ioSession;
		}

		@Override
		public void run(){
			try {
				handle0(message,ioSession);
			}catch(Throwable ex) {
				ServiceLog.getLog().error(new StringBuilder("Handling message exceptions from device ").append(getDeviceInfo()).toString(),ex);
			}
		}
	}

	/**
	 * Handles one terminal message. It marks the link alive, completes ping or cancel futures, and
	 * on a sale result either records the payment or abandons the request. Every coded JSON reply
	 * handled while not stopped leaves the status idle.
	 */
	private void handle0(String message, IoSession ioSession) {

		String curTranType;	
		
		if(message==null || message.length()==0) {
			return;
		}
		
		// The connected flag is set here rather than on TCP connect, so isWorkingProperly reports
		// true only once the terminal has answered something.
		if(!this.connected && (!this.stopped)) this.connected=true;
		this.lastRevMills=ServiceUtil.getServiceContext().currentTimeMillis();
		
		

		// A message without '{' is text: a ping success in any letter case, or else logged and
		// dropped.
		int jsonStart= message.indexOf('{');
		if(jsonStart==-1) {
			if(message.equals(FIX_PING_SUCCESS_MESSAGE) || message.toUpperCase().contains(FIX_PING_SUCCESS_MESSAGE)) {
				// Ping success lifts the hold at once and immediately tries to send a waiting
				// sale.
				this.nextSendMills=ServiceUtil.getServiceContext().currentTimeMillis()-1;
				SendingEntry sendingEntry=this.currentSendingEntry;
				if(sendingEntry!=null &&  PING_TEST_REQUEST.getTranType().equals(sendingEntry.cmd) && sendingEntry.future!=null) {
					sendingEntry.future.setResult(Boolean.TRUE);
				}
				checkPreparePaymentSession(true);
			}else {
				ServiceLog.getLog().warn(new StringBuilder("Failed to parse the message from device device ").append(getDeviceInfo()).append(", message: ").append(message).toString());
			}
			return;
		}
		

		PosResponse response;
		try {
			response=ServiceUtil.getHtmlEscapingGson().fromJson(message, PosResponse.class);
		}catch(Throwable ex) {
			ServiceLog.getLog().warn(new StringBuilder("Failed to parse the message from device device ").append(getDeviceInfo()).append(", message: ").append(message).toString());
			return;
		}
			
		// A JSON reply without a responseCode is logged and ignored, leaving state and futures
		// untouched.
		if(response==null ||response.getResponseCode()==null || response.getResponseCode().length()==0) {
			ServiceLog.getLog().warn(new StringBuilder("The message from device A ").append(getDeviceInfo()).append(" is missing the responseCode, message: ").append(message).toString());
			return;
		}
		SendingEntry sendingEntry=this.currentSendingEntry;
		// Any coded reply completes a pending ping or cancel future, even if it answers a
		// different command.
		if(sendingEntry!=null&& sendingEntry.future!=null &&
			(PING_TEST_REQUEST.getTranType().equals(sendingEntry.cmd) 
			|| CANCEL_REQUEST.getTranType().equals(sendingEntry.cmd)
		)) {
			sendingEntry.future.setResult(Boolean.TRUE);
		}
			
		if(stopped) return ;
		synchronized(this) {
			if(stopped) return ;
			ServiceLog.getLog().warn(new StringBuilder("Receive -->").append(getDeviceInfo()).append(": ").append(message).append(", status: ").append((this.posWorkStatus==POS_STATUS_WAIT_PAYMENT)?"in-payment":"idle").toString());
			if("00".equals(response.getResponseCode())) {
				
				// A "00" result holds further sends for 4500 ms and clears the outstanding payment
				// whatever command it answers.
				this.nextSendMills=ServiceUtil.getServiceContext().currentTimeMillis()+4500;
				this.delaySendCacnel=false;
				this.posWorkStatus=POS_STAUTS_IDLE;
				
				SaleRequest payingRequest = this.currentPaymentRequest;
				PassSession payingSession=this.currentPaymentSession;
				this.currentPaymentRequest=null;
				this.currentPaymentSession=null;
				if( payingSession!=null) {
					// The prepared session is cleared only if it is the one just answered; a newer
					// session chosen in the meantime stays queued.
					if(payingSession == this.preparePaymentSession) {
						this.preparePaymentSession=null;
					}
				}
				
				// Only sale types continue; a "00" to a cancel or ping ends here with the state
				// already reset.
				if("card-sale".equals((curTranType=response.getTranType()))
						||"qr-sale".equals(curTranType) 
						||"sale".equals(curTranType) 
						) {
					if(payingSession==null || payingRequest==null) {
						ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: The currently processed session is null").toString());
						return;
					}

					
					// Needs a cardResponse or qrResponse string, each holding nested JSON that is
					// parsed separately below.
					if(response.getCardResponse()!=null && response.getCardResponse().length()>0
							|| (response.getQrResponse()!=null && response.getQrResponse().length()>0) 
							) {
						
						// The reply must carry the outstanding request's uniqueTranNumber,
						// otherwise nothing is recorded.
						if(!payingRequest.getUniqueTranNumber().equals(response.getUniqueTranNumber())) {
							ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: The uniqueTranNumber of the request and the response are not equal. Request json: ").append(toSendJsonString(payingRequest)).toString());					
							return ;
						}
						
						CardResponse cardResponse=null;
						QRResponse qrResponse=null;
						
						// The request type decides which payload is tried first: card-sale prefers
						// cardResponse and qr-sale prefers qrResponse, each falling back to the
						// other when empty. A differing reply tranType is only logged.
						if("card-sale".equals(payingRequest.getTranType())) {
							if(!"card-sale".equals(response.getTranType())) {
								ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> The tranType of the request and the response are not equal. Request json: ").append(toSendJsonString(payingRequest)).toString());
							}
							if(response.getCardResponse()!=null && response.getCardResponse().length()>0) {
								try {
									cardResponse =ServiceUtil.getHtmlEscapingGson().fromJson(response.getCardResponse(), CardResponse.class);
								}catch(Throwable ex) {
									ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Failed to parse cardResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
								}
							}else {
								try {
									qrResponse =ServiceUtil.getHtmlEscapingGson().fromJson(response.getQrResponse(), QRResponse.class);
								}catch(Throwable ex) {
									ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Failed to parse cardResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
								}
							}
							
						}else if("qr-sale".equals(payingRequest.getTranType())) {
							if(!"qr-sale".equals(response.getTranType())) {
								ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> The tranType of the request and the response are not equal. Request json: ").append(toSendJsonString(payingRequest)).toString());
							}
							
							if(response.getQrResponse()!=null && response.getQrResponse().length()>0) {
								try {
									qrResponse =ServiceUtil.getHtmlEscapingGson().fromJson(response.getQrResponse(), QRResponse.class);
								}catch(Throwable ex) {
									ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Failed to parse cardResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
								}							
							}else {
								try {
									cardResponse =ServiceUtil.getHtmlEscapingGson().fromJson(response.getCardResponse(), CardResponse.class);
								}catch(Throwable ex) {
									ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Failed to parse cardResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
								}
							}
						}else {
							if(response.getCardResponse()!=null && response.getCardResponse().length()>0) {
								try {
									cardResponse =ServiceUtil.getHtmlEscapingGson().fromJson(response.getCardResponse(), CardResponse.class);
								}catch(Throwable ex) {
									ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Failed to parse cardResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
								}
							}else {
								try {
									qrResponse =ServiceUtil.getHtmlEscapingGson().fromJson(response.getQrResponse(), QRResponse.class);
								}catch(Throwable ex) {
									ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Failed to parse cardResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
								}
							}
						}
						
						// A payment is recorded only if one payload parsed; a parse failure leaves
						// both null and the approved result unrecorded.
						if(cardResponse!=null || qrResponse!=null) {
							handlePaySuccess(payingSession, payingRequest, cardResponse, qrResponse, true);
						}
						
					}else {
						if("card-sale".equals(payingRequest.getTranType())) {
							ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Missing cardResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
						}else if("qr-sale".equals(payingRequest.getTranType())) {
							ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Missing qrResponse. Request json: ").append(toSendJsonString(payingRequest)).toString());
						}else {
							ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Missing cardResponse or qrResponse. Request: ").append(toSendJsonString(payingRequest)).toString());
						}					
					}						
				}				
			}else {
				
				// On a busy terminal, a cancel goes out with a 3000 ms hold and the status goes
				// idle. Current payment fields are kept, and the next successful sale send
				// replaces them.
				if(response.getResponseMessage()!=null && response.getResponseMessage().equalsIgnoreCase("TERMINAL IS BUSY")){
					sendCancel(3000);
					posWorkStatus=POS_STAUTS_IDLE;
					return ;
				}
				
				
				//固定间隔4500,x秒内不在发送pingTest命令
				this.currentPaymentRequest=null;
				// Any other result drops the outstanding payment but keeps preparePaymentSession.
				// Once the hold passes, the job may send a fresh sale for it with a new
				// uniqueTranNumber.
				this.currentPaymentSession=null;
				this.delaySendCacnel=false;
				this.posWorkStatus=POS_STAUTS_IDLE;
				long haltMills=4500;
				this.nextSendMills=ServiceUtil.getServiceContext().currentTimeMillis()+haltMills;	
				
			}
		}
	}
	
	/**
	 * True only when the lane has entry areas and the session carries PRE_ENTRY_RECORD_ID, meaning
	 * the fee is paid at an entry lane.
	 */
	private static boolean isEnterPay(PassSession passSession) {
		ChannelArea channelArea=(ChannelArea) passSession.getAttribute("channelArea");
		if(channelArea.getEnterAreas()!=null && (!channelArea.getEnterAreas().isEmpty())) {
			if( passSession.getAttribute("PRE_ENTRY_RECORD_ID")!=null) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	/**
	 * Looks up the presence record of the session's exit area by area number; returns null when
	 * there is no exit area, no map, or no entry for that area.
	 */
	private static CarparkPresenceRecord getEnterRecord(PassSession passSession) {
		CarparkPresenceRecord enterRecord=null;
		CarparkArea exitArea=(CarparkArea) passSession.getAttribute("PASS_EXIT_AREA");
		if(exitArea!=null) {
			Map<String,CarparkPresenceRecord> areaPresenceRecordMap=(Map<String,CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
			if(areaPresenceRecordMap==null || areaPresenceRecordMap.isEmpty()) {
				
			}else {
				enterRecord=areaPresenceRecordMap.get(exitArea.getArea_no());
			}		
		}
		return enterRecord;
	}
	
	
	/**
	 * Records one approved terminal payment. It derives order number, time and amount from the
	 * payload, then builds a self-pay record and a transaction from the session's cost. These and
	 * their dispatch tasks are stored in one database transaction. It then rebuilds the session's
	 * cost and either releases the pass or raises SelfPaySuccessEvent. Any failure is logged and
	 * the session's cost stays as it was.
	 */
	private void handlePaySuccess(PassSession session,SaleRequest payRequest,CardResponse cardResponse,QRResponse qrResponse,boolean openGate) {
		try {
			String orderNumber;
			BigDecimal payAmount = new BigDecimal(payRequest.getAmount());
			Date tranTime ;
			if(cardResponse!=null) {
				if(cardResponse.getTraceNumber()==null || cardResponse.getTraceNumber().length()==0) {
					ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Missing cardResponse.traceNumber. Request: ").append(toSendJsonString(payRequest)).toString());
					return ;
				}
				
				// Order number is "uniqueTranNumber-traceNumber"; a payload without a trace number
				// is not recorded.
				orderNumber=new StringBuilder(String.valueOf(payRequest.getUniqueTranNumber())).append("-").append(cardResponse.getTraceNumber()).toString();
				// Only an 8-character date plus a 6-character time is parsed as yyyyMMddHHmmss; a
				// missing, short or unparsable value falls back to the current time.
				if(cardResponse.getTransactionDate()!=null
						&& cardResponse.getTransactionDate().length()==8
						&& cardResponse.getTransactionTime()!=null
						&& cardResponse.getTransactionTime().length()==6
						) {
					try {
						tranTime=DateUtil.parseDatetime(new StringBuilder(cardResponse.getTransactionDate()).append(cardResponse.getTransactionTime()).toString(), "yyyyMMddHHmmss");
					}catch(Exception ex) {
						tranTime= ServiceUtil.getNow();
					}			
				}else {
					tranTime= ServiceUtil.getNow();
				}
				
			}else {
				if(qrResponse.getTraceNumber()==null || qrResponse.getTraceNumber().length()==0) {
					ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> Unable to process transaction response. Reason: Missing qrResponse.traceNumber. Request: ").append(toSendJsonString(payRequest)).toString());
					return ;
				}
				orderNumber=new StringBuilder(String.valueOf(payRequest.getUniqueTranNumber())).append("-").append(qrResponse.getTraceNumber()).toString();

				if(qrResponse.getTransactionDate()!=null
						&& qrResponse.getTransactionDate().length()==8
						&& qrResponse.getTransactionTime()!=null
						&& qrResponse.getTransactionTime().length()==6
						) {
					try {
						tranTime=DateUtil.parseDatetime(new StringBuilder(qrResponse.getTransactionDate()).append(qrResponse.getTransactionTime()).toString(), "yyyyMMddHHmmss");
					}catch(Exception ex) {
						tranTime= ServiceUtil.getNow();
					}					
				}else {
					tranTime= ServiceUtil.getNow();
				}
				
				// A differing positive amountMYR replaces the requested amount: request "10.00"
				// with amountMYR "9.50" records 9.50 and logs a warning. An unparsable amountMYR
				// is ignored.
				if(qrResponse.getAmountMYR()!=null && qrResponse.getAmountMYR().length()>0) {
					try {
						BigDecimal x=new BigDecimal(qrResponse.getAmountMYR());				
						if(x.doubleValue()!=payAmount.doubleValue()) {
							ServiceLog.getLog().warn(new StringBuilder(getDeviceInfo()).append("--> The order amount (").append(payAmount).append(") does not match the payment amount (").append(x).append(") [qrResponse.amountMYR]. Request: ").append(toSendJsonString(payRequest)).toString());
							if(x.doubleValue()>0) {
								payAmount=x;
							}	
						}									
					}catch(Exception e){
						
					}
				}
				
			}
			
			
			// A non-positive amount stores nothing and raises no event.
			if(payAmount==null || payAmount.doubleValue()<=0) {
				return ;
			}
			
			Cost cost0 = (Cost) session.getAttribute("pass_cost");
			
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			
			long selfPayId = applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq");
			
			CarparkPassSelfPay sefPay = new CarparkPassSelfPay();
			
			// Deploy type 1 narrows the sequence value to int before it is used as the id.
			if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==1) {
				selfPayId=(int)selfPayId;
			}
			
			
			String dutyNo="0";
			String dutyUserCode="USER_SELF";			
			String dutyUserName = Constants.getUserSelfName();
			
			
			sefPay.setId(selfPayId);
			sefPay.setPaid_amount(payAmount);
			sefPay.setPaid_method(60);
			sefPay.setPay_scene(4);
			sefPay.setCharge_org(121);			
			sefPay.setPay_entry(cardResponse!=null?3:4);		
			sefPay.setPaid_time(tranTime);
			
			//下次需要缴费时间
			Calendar cl = Calendar.getInstance();
			// Planned leave time is the paid time plus the MAXSTAY_TIME_LENGTH minutes. A missing,
			// unparsable or non-positive value uses 15: paid at 10:00 with "20" gives 10:20, with
			// "0" gives 10:15.
			cl.setTime(tranTime);			
			String sv=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
			int maxAllowMinus=15;
			try {
				if(sv!=null && sv.length()>0) {
					maxAllowMinus=Integer.parseInt(sv);
				}
			}catch(Exception e) {
				
			}
			if(maxAllowMinus<=0) {
				maxAllowMinus=15;
			}		
			cl.add(Calendar.MINUTE,maxAllowMinus);			
			sefPay.setPlan_leave_time(cl.getTime());						
			
			sefPay.setPassport_number(session.getReadPassportNumberEvent().getPassportNumber());
			sefPay.setMedium_type(session.getReadPassportNumberEvent().getPassportMediumType());	
			
			Date passTime=(Date)session.getAttribute("passTime");
			if(passTime==null) {
				passTime = ServiceUtil.getNow();
			}
			
			
			ChannelArea channelArea=(ChannelArea) session.getAttribute("channelArea");
			
			CarparkArea area;
			
			// Entry-lane payments use the first entry area, the pass time as entry time and "C"
			// plus the pre-entry id. Exit payments use the presence record and the exit area,
			// either of which may be null.
			if(isEnterPay(session)) {
				area=channelArea.getEnterAreas().get(0);				
				sefPay.setEnter_time(passTime);			
				sefPay.setEnter_record_no(new StringBuilder("C").append((Object) session.getAttribute("PRE_ENTRY_RECORD_ID")).toString());
				sefPay.setEnter_pay(1);
				
			}else {
				CarparkPresenceRecord presRecord=getEnterRecord(session);					
				sefPay.setEnter_time(presRecord==null?null:presRecord.getEnter_time());
				sefPay.setEnter_pay(0);
				sefPay.setEnter_record_no(presRecord==null?null:presRecord.getEnter_record_no());	
				area=(CarparkArea) session.getAttribute("PASS_EXIT_AREA");
			}
			
			
			// Without an area, the last exit area of the lane is used, else its first entry area,
			// else none.
			if(area==null) {
				if(channelArea.getExitAreas()!=null && (!channelArea.getExitAreas().isEmpty())) {
					area=channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1);
				}else if(channelArea.getEnterAreas()!=null && (!channelArea.getEnterAreas().isEmpty())) {
					area=channelArea.getEnterAreas().get(0);
				}
			}
			
			
			// Charge start falls back to the entry time chosen above when the cost has none.
			sefPay.setCharge_start_time(cost0.getCharge_start_time()==null?sefPay.getEnter_time():cost0.getCharge_start_time());					
			sefPay.setPlate_number(session.getPassPlate());
			sefPay.setShould_charge(cost0.getShouldCharged());	
			sefPay.setDiscount_money(cost0.getDiscountMoney());	
			sefPay.setAlready_paid(cost0.getAlready_paid());				
			sefPay.setPeriod_multi_free(cost0.getPeriod_multi_free());
			sefPay.setPeriod_multi_received(cost0.getPeriod_multi_received());
			sefPay.setPeriod_multi_start(cost0.getPeriod_multi_start());
			
			sefPay.setNext_period_multi_cur(cost0.getNext_period_multi_cur());
			sefPay.setNext_period_multi_start(cost0.getNext_period_multi_start());
			
			sefPay.setCharge_time_length(cost0.getChargeTimeMinutes());
			sefPay.setCloud_order_no(orderNumber);
			
			
			sefPay.setCreated_time(ServiceUtil.getNow());
			sefPay.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());					
			sefPay.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			
			sefPay.setDuty_no(dutyNo);
			
			// Transaction number is "C" followed by the sequence id; the self-pay record points
			// back to it through charge_record_no.
			CarparkTransaction t=new CarparkTransaction();
			long tranId = applicationService.createLocalRecordSeq("ck_carpark_transaction_seq");					
			t.setId(tranId);
			t.setTansaction_no(new StringBuilder("C").append(t.getId().toString()).toString());
			
			t.setTran_type(0);
			t.setService_type(0);
			t.setPlate_number(sefPay.getPlate_number());
			t.setPassport_number(sefPay.getPassport_number());
			t.setMedium_type(sefPay.getMedium_type());
			t.setPassport_no(session.getPassport().getPassport_no());
			t.setPass_type(session.getPassportType().getPass_type());
			t.setPassport_type_no(session.getPassportType().getPassport_type_no());
			t.setPassport_type_name(session.getPassportType().getPassport_type_name());
			t.setCar_type_no(session.getCarType().getCar_type_no());
			t.setCar_type_name(session.getCarType().getCar_type_name());
			
			
			t.setOrder_no(sefPay.getCloud_order_no());
			t.setTran_money(sefPay.getPaid_amount());
			t.setTran_time(sefPay.getPaid_time());			
			t.setPay_method(sefPay.getPaid_method());			
			t.setPay_scene(sefPay.getPay_scene());
			t.setCharge_org(sefPay.getCharge_org());
			t.setPay_entry(sefPay.getPay_entry());			
			t.setTran_area_no(area==null?null:area.getArea_no());
			t.setTran_area_name(area==null?null:area.getArea_name());						
			t.setTran_channel_no(session.getPassChannel().getChannelNo());
			t.setTran_channel_name(session.getPassChannel().getChannel().getChannel_name());
			if (session.getCarOwner()!=null) {
				t.setTran_user_no(session.getCarOwner().getCar_owner_no());
				t.setTran_user_name(session.getCarOwner().getCar_owner_name());
			}
			
			t.setDuty_no(sefPay.getDuty_no());
			t.setEnter_record_no(sefPay.getEnter_record_no());				
			t.setEnter_time(sefPay.getEnter_time());
			t.setOperate_user_code(dutyUserCode);
			t.setOperate_user_name(dutyUserName);
			
			String remark;
			// Remark lists the payment type and whichever card or QR details are non-empty, each
			// as ", label: value".
			if(cardResponse!=null ) {
				StringBuilder sbr=new StringBuilder(200);
				sbr.append("card-sale");
				if(cardResponse.getCardNumber()!=null && cardResponse.getCardNumber().length()>0) {
					sbr.append(", cardNumber:").append(cardResponse.getCardNumber());
				}			
				if(cardResponse.getAid()!=null && cardResponse.getAid().length()>0) {
					sbr.append(", AID: ").append(cardResponse.getAid());
				}
				if(cardResponse.getTc()!=null && cardResponse.getTc().length()>0) {
					sbr.append(", TC: ").append(cardResponse.getTc());
				}			
				if(cardResponse.getApprovalCode()!=null && cardResponse.getApprovalCode().length()>0) {
					sbr.append(", approvalCode: ").append(cardResponse.getApprovalCode());
				}
				
				if(cardResponse.getBankMerchantID()!=null && cardResponse.getBankMerchantID().length()>0) {
					sbr.append(", bankMerchantID: ").append(cardResponse.getBankMerchantID());
				}
				
				if(cardResponse.getBankTerminalID()!=null && cardResponse.getBankTerminalID().length()>0) {
					sbr.append(", bankTerminalID: ").append(cardResponse.getBankTerminalID());
				}
				
				if(cardResponse.getBatchNumber()!=null && cardResponse.getBatchNumber().length()>0) {
					sbr.append(", batchNumber: ").append(cardResponse.getBatchNumber());
				}
				
				remark=sbr.toString();
			}else {
				StringBuilder sbr=new StringBuilder(200);
				sbr.append("qr-sale");
				if(qrResponse.getBankMerchantID()!=null && qrResponse.getBankMerchantID().length()>0) {
					sbr.append(", bankMerchantID: ").append(qrResponse.getBankMerchantID());
				}
				
				if(qrResponse.getBankTerminalID()!=null && qrResponse.getBankTerminalID().length()>0) {
					sbr.append(", bankTerminalID: ").append(qrResponse.getBankTerminalID());
				}
				
				if(qrResponse.getMpayMerchantID()!=null && qrResponse.getMpayMerchantID().length()>0) {
					sbr.append(", mpayMerchantID: ").append(qrResponse.getMpayMerchantID());
				}
				
				if(qrResponse.getMpayTerminalID()!=null && qrResponse.getMpayTerminalID().length()>0) {
					sbr.append(", mpayTerminalID: ").append(qrResponse.getMpayTerminalID());
				}
				
				
				if(qrResponse.getAmountMYR()!=null && qrResponse.getAmountMYR().length()>0) {
					sbr.append(", amountMYR: ").append(qrResponse.getAmountMYR());
				}
				
				if(qrResponse.getQrUserID()!=null && qrResponse.getQrUserID().length()>0) {
					sbr.append(", arUserID: ").append(qrResponse.getQrUserID());
				}			
				remark=sbr.toString();
			}						
			// Remark is passed to ServiceUtil.getString with 200 as its bound, matching the
			// builder's initial capacity.
			t.setTran_des(ServiceUtil.getString(remark, 200));			
			t.setShould_charge(sefPay.getShould_charge());	
			t.setDiscount_money(sefPay.getDiscount_money());	
			t.setAlready_paid(sefPay.getAlready_paid());	
			t.setPeriod_multi_free(sefPay.getPeriod_multi_free());
			
			t.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
			CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
			if(localHost!=null) {
				t.setHost_name(localHost.getHost_name());
			}		
			t.setCreated_time(sefPay.getCreated_time());
			t.setCarpark_id(sefPay.getCarpark_id());
			t.setProject_id(sefPay.getProject_id());
			// Exit time is set only for lanes with exit areas, using the pass time.
			if(channelArea.getExitAreas()!=null && (!channelArea.getExitAreas().isEmpty())) {
				t.setExit_time(passTime);			
			}
			
			sefPay.setCharge_record_no(t.getTansaction_no());

			// record pos pay info to database
			

			CommonDaoService daoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			
			List<CarparkDispatchTask> dispatchTaskList = new LinkedList<>();
			
			// Dispatch tasks for the transaction row, targeted at "ALL_HOSTS", are built before
			// the insert so they go into the same database transaction.
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkTransaction.class), t.getId().toString(),"ALL_HOSTS"));
			
			
			
			// Self-pay, transaction and dispatch tasks commit together. On any exception the
			// database session rolls back and the exception is rethrown to the outer catch, so no
			// cost update or event follows a failed save.
			SqlSession daoSession=daoService.openSqlSession();		
			try {
				
				
				daoService.insert(daoSession, sefPay);
				daoService.insert(daoSession, t);	
				
				if(dispatchTaskList!=null && dispatchTaskList.isEmpty()==false) {
					for(CarparkDispatchTask task:dispatchTaskList) {
						daoService.insert(daoSession, task);
					}
				}
				daoSession.commit();			
				
			}catch(Exception ex) {
				daoSession.rollback();
				throw ex;
			}finally {
				daoSession.close();
			}
			
			
			
			// Previous payments from the old cost plus this one, in order, with this payment last.
			List<CarparkPassSelfPay> selfPayList=new ArrayList<CarparkPassSelfPay>();
			List<CarparkPassSelfPay> selfPayList0=cost0.getAlreadyPaidList();
			if(selfPayList0!=null && selfPayList0.isEmpty()==false) {
				selfPayList.addAll(selfPayList0);
			}						
			selfPayList.add(sefPay);
			
			int lastIndex =selfPayList.size()-1;
			
			// Cloned so raising already_paid below does not alter the self-pay record that was
			// stored and is passed to the events.
			CarparkPassSelfPay selfPay=selfPayList.get(lastIndex).clone();
			
			BigDecimal d1=Constants.MONEY_ZERO;		
			for(int i=0;i<lastIndex;i++) {
				CarparkPassSelfPay p=selfPayList.get(i);
				if(p.getPaid_amount()!=null) {
					d1=d1.add(p.getPaid_amount());
				}
			}
			
			// already_paid becomes at least the sum of earlier payments: earlier 5.00 and 3.00
			// with a stored 6.00 gives 8.00.
			if(selfPay.getAlready_paid()==null || selfPay.getAlready_paid().doubleValue()<d1.doubleValue()) {
				selfPay.setAlready_paid(d1);
			}
			
			Cost cost =new Cost();
			cost.setShouldCharged(selfPay.getShould_charge());
			
			cost.setPeriod_multi_start(selfPay.getPeriod_multi_start());
			cost.setPeriod_multi_received(selfPay.getPeriod_multi_received());
			cost.setPeriod_multi_free(selfPay.getPeriod_multi_free());
			
			cost.setNext_period_multi_start(selfPay.getNext_period_multi_start());
			cost.setNext_period_multi_cur(selfPay.getNext_period_multi_cur());
			
			cost.setDiscountMoney(selfPay.getDiscount_money());
			cost.setCharge_start_time(selfPay.getCharge_start_time());
			cost.setChargeTimeMinutes(selfPay.getCharge_time_length());
			
			cost.setChargeDetail(new HashMap<String,String>());
			
			// Cost already paid is this payment plus earlier ones: 4.00 after 8.00 gives 12.00,
			// and cash becomes the remaining actual charge.
			BigDecimal money=selfPay.getPaid_amount();
			if(selfPay.getAlready_paid()!=null && selfPay.getAlready_paid().doubleValue()>0 ) {
				money=money.add(selfPay.getAlready_paid());
			}
			cost.setAlready_paid(money);
			cost.setAlready_paid_method(selfPay.getPaid_method());
			cost.setAlready_paid_scene(selfPay.getPay_scene());
			cost.setAlready_paid_time(selfPay.getPaid_time());
			cost.setAlready_paid_charge_org(selfPay.getCharge_org());
			
			cost.setAlreadyPaidList(selfPayList);
			cost.setCash(cost.getActualCharge());
			cost.setDiscountList(cost0.getDiscountList());
			
			
			BigDecimal ac=cost.getActualCharge();
			// For pass type 1, a passport balance covering the remaining charge takes it as a
			// deduction with zero cash; otherwise the whole remainder stays cash.
			if(session.getPassportType().getPass_type().intValue()== 1) {
				if(session.getPassport().getBalance()!=null &&session.getPassport().getBalance().doubleValue()>=ac.doubleValue()) {
					cost.setDeduct_money(ac);
					cost.setCash(Cost.ZERO);							
				}else {
					cost.setCash(ac);
					cost.setDeduct_money(Cost.ZERO);
				}
			}else{
				cost.setCash(ac);
				cost.setDeduct_money(Cost.ZERO);
			}
			
			
			// Replacing pass_cost lets later checks, including checkPreparePaymentSession, see
			// only what is still owed.
			session.setAttribute("pass_cost", cost);
			
			StringBuilder sbr=new StringBuilder();
			sbr.append("Self payment successful");
			if(sefPay.getPaid_amount()!=null) {
				sbr.append( L.get("paymentAmount")).append(": ").append( sefPay.getPaid_amount());
			}
			if(sefPay.getPaid_time()!=null) {
				sbr.append(", ").append(L.get("paymentTime")).append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sefPay.getPaid_time()));
			}
			
			if(session.getReadPassportNumberEvent().getPassportMediumType()==6) {
				sbr.append(", ").append( L.get("plateNumber")).append(": ").append( session.getPassPlate());
			}else {
				sbr.append(", ").append(L.get("cardNo")).append(": ").append(session.getReadPassportNumberEvent().getPassportNumber());
			}
			
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,sbr.toString(),1,10000));
			
			// Dispatch tasks are started only after the commit succeeded.
			if(dispatchTaskList!=null &&dispatchTaskList.isEmpty()==false) {
				applicationService.asynTryRunDispatchTask(dispatchTaskList);
			}
			
			// With nothing left to pay the pass is released through the filter chain; otherwise
			// SelfPaySuccessEvent announces the partial payment.
			if(cost.getCash().doubleValue()<=0) {
				checkIsConfirmSession(session,cost,sefPay);
			}else {				
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new SelfPaySuccessEvent(session,sefPay,false));				
			}
			
			
		}catch(Throwable ex) {
			LogUtil.getLog().error(ex.getMessage(),ex);
		}
		
	}
	
	
	/**
	 * Continues a session still in OPEN_DIALOG or WAIT_PAY by running the pass filters. WAIT_PAY
	 * locks on the session's filter lock. OPEN_DIALOG takes a keyed lock per channel and session
	 * from KeyLockManager and releases it in finally.
	 */
	private static void checkIsConfirmSession(PassSession session,Cost cost,CarparkPassSelfPay sefPay) {
		if(session.getSessionState()==SessionState.OPEN_DIALOG||session.getSessionState()==SessionState.WAIT_PAY) {
			KeyLockManager keyLockManager=null;
			Object lock;
			if(session.getSessionState()==SessionState.WAIT_PAY) {
				lock =session.getExeFilterLock();
			}else {
				keyLockManager=ServiceUtil.getServiceContext().getKeyLockManager();						
				lock = ServiceUtil.getConfirmDialogHandelrLock(keyLockManager, session.getPassChannel().getChannelNo(), session.getSessionId());
			}
			try {
				synchronized(lock) {
					// Re-checked inside the lock because another path may have moved the session
					// on while the lock was awaited.
					if(session.getSessionState()==SessionState.OPEN_DIALOG||session.getSessionState()==SessionState.WAIT_PAY) {
						try {
							// Resumes after the confirm filter when one is set; otherwise the
							// chain runs from the save-pass-data filter onward.
							if(session.getConfirmPassFilter()!=null) {
								ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session, session.getConfirmPassFilter());	
							}else {
								ServiceUtil.getServiceContext().getPassFilterChain().excecutePassFilterAndBehind(session ,ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter());
							}
							
						}catch(Exception ex) {
							// A failed save cancels the session and shows a channel-prefixed
							// internal-error message at level 4.
							ServiceLog.getLog().warn("Save data exception",ex);
							session.removeCancelPassRecord();
							session.setAttribute("GUI_CANCEL", Boolean.TRUE);
							session.setSessionState(SessionState.CANCELED);
							
							String message = new StringBuilder(String.valueOf(session.getPassChannel().getChannel().getChannel_name())).append(": ").append(L.get("internalError")).toString();
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,message,4));		
						}finally {
							// The pass dialog is closed whether the filters succeeded or not.
							ConfirmPassDialogCallback cb=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
							if(cb!=null) {
								cb.doClosePassDialog(session);
							}
						}												
					}
				}					
			}finally {
				if(keyLockManager!=null) {
					keyLockManager.releaseLock(lock);
				}				
			}
		}
	}
	
	
	

	/**
	 * Tracks the connected flag, true only after the terminal has sent a message on the current
	 * link.
	 */
	@Override
	public boolean isWorkingProperly() {
		return this.connected;
	}

	@Override
	public Equipment getEquipment() {
		return this.equipment;
	}

	@Override
	public EquipmentDriver getDriver() {
		return this.driver;
	}

	@Override
	public void setEquipment(Equipment equipment) {
		this.equipment=equipment;
	}

	@Override
	public void setDriver(EquipmentDriver driver) {
		this.driver=driver;
	}

	@Override
	public EquipmentState getEquipmentState() {
		return this.isWorkingProperly()?EquipmentState.CONNECTED:EquipmentState.DISCONNECTED;
	}

	@Override
	public <T extends EquipmentAction> T getParentEquipmentAction() {
		return null;
	}

	/**
	 * No actions are supported; callers always get a future already failed with
	 * UnsupportedOperationException.
	 */
	@Override
	public <R> OperationFuture<R> doAction(String anctionName, Map<?, ?> paramMap) {
		OperationFutureHandler<R> op=ServiceUtil.getServiceContext().createOperationFuture();
		op.setException(new UnsupportedOperationException(new StringBuilder("action:").append(anctionName).append(" not supported yet!").toString()));
		return op;
	}

	@Override
	public boolean isSupportAction(String anctionName) {
		return false;
	}

	@Override
	public Collection<String> getSupportActionNames() {
		return Collections.<String>emptyList();
	}

	@Override
	public int[] getIntestEventId() {
		return new int[] {7164, 9212, 5884, 9468, 102};
	}

	/**
	 * First channel of the equipment, or null. A null never equals a session's channel, so all
	 * session events are then ignored.
	 */
	public String getPassChannelNo() {
		List<String> channelNos = this.getEquipment().getChannelNos();
		
		if(channelNos!=null && !channelNos.isEmpty()) {
			return channelNos.get(0);
		}
		return null;
	}

	
	/**
	 * Builds a 21-character number from 8 date digits, the 4-digit store, the 2-digit POS, 6 time
	 * digits and one counter digit. Store "0042", POS "07" and counter 13 give date + "004207" +
	 * time + "3". Any other store or POS length returns null.
	 */
	public String newUniqueTranNumber(String storeId,String posId) {

		if(storeId==null || storeId.length()!=4) {
			return null;
		}
		if(posId==null || posId.length()!=2) {
			return null;
		}

		StringBuilder sbr=new StringBuilder(21);

		String dateTimeStr = LocalDateTime.now().format(DateUtil.yyyyMMddHHmmss_Formatter);

		sbr.append(dateTimeStr.substring(0, 8));//yyyyMMdd 8位
		sbr.append(storeId);
		sbr.append(posId);
		
		sbr.append(dateTimeStr.substring(8));
		sbr.append(Math.abs(seq.incrementAndGet())%10);

		return sbr.toString();
	}
	
	
	/**
	 * Config "3" selects sale and "2" qr-sale; anything else, null included, selects card-sale.
	 */
	public String getSaleTransType() {
		String saleTransType=this.equipment.getEquipmentConfig().getConfigValue("saleType");
		if("3".equals(saleTransType)) {
			return "sale";
		}else if("2".equals(saleTransType)) {
			return "qr-sale";
		}else {
			return "card-sale";
		}		
	}
	
	/**
	 * Accepts one to four ASCII digits and left-pads with zeros to four, so "7" becomes "0007".
	 * Missing, longer or non-digit values are logged as configuration errors and give null.
	 */
	public String getStoreId() {
		String configStoreId = this.equipment.getEquipmentConfig().getConfigValue("storeID");
		if(configStoreId==null || configStoreId.length()==0) {
			ServiceLog.getLog().error(new StringBuilder("Device: ").append(this.equipment.getName()).append(" [").append(this.equipment.getIp()).append("]. Configuration error: storeID not set").toString());
			return null;
		}else if(configStoreId.length() > 4) {
			ServiceLog.getLog().error(new StringBuilder("Device: ").append(this.equipment.getName()).append(" [").append(this.equipment.getIp()).append("]. Configuration error: Invalid storeID: ").append(configStoreId).toString());
			return null;
		}else if(!isPureDigits(configStoreId)) {
			ServiceLog.getLog().error(new StringBuilder("Device: ").append(this.equipment.getName()).append(" [").append(this.equipment.getIp()).append("]. Configuration error: Invalid storeID: ").append(configStoreId).toString());
			return null;
		}else {
			if(configStoreId.length()==1) {
				configStoreId=new StringBuilder("000").append(configStoreId).toString();
			}else if(configStoreId.length()==2) {
				configStoreId=new StringBuilder("00").append(configStoreId).toString();
			}else if(configStoreId.length()==3) {
				configStoreId=new StringBuilder("0").append(configStoreId).toString();
			}
			return configStoreId;
		}
		
	}
	
	/**
	 * Accepts one or two ASCII digits, padding "5" to "05"; anything else is logged and gives
	 * null.
	 */
	public String getPosId() {
		
		String configPosId = this.equipment.getEquipmentConfig().getConfigValue("posID");
		if(configPosId==null || configPosId.length()==0) {
			ServiceLog.getLog().error(new StringBuilder("Device: ").append(this.equipment.getName()).append(" [").append(this.equipment.getIp()).append("]. Configuration error: posId not set").toString());
			return null;
		}else if(configPosId.length() > 2) {
			ServiceLog.getLog().error(new StringBuilder("Device: ").append(this.equipment.getName()).append(" [").append(this.equipment.getIp()).append("]. Configuration error: Invalid posId: ").append(configPosId).toString());
			return null;
		}else if(!isPureDigits(configPosId)) {
			ServiceLog.getLog().error(new StringBuilder("Device: ").append(this.equipment.getName()).append(" [").append(this.equipment.getIp()).append("]. Configuration error: Invalid posId: ").append(configPosId).toString());
			return null;
		}else {
			if(configPosId.length()==1) {
				configPosId=new StringBuilder("0").append(configPosId).toString();
			}
			return configPosId;
		}
		
	}
	
	/**
	 * True only for a non-empty string of ASCII '0' to '9'; "12a" or a sign character gives false.
	 */
	public static boolean isPureDigits(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (!(c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }
	
	
	/**
	 * Resolves this lane's channel through the pass channel manager, or null without a channel
	 * number.
	 */
	public PassChannel getPassChannel() {
		String channelNo = this.getPassChannelNo();
		if(channelNo!=null &&channelNo.length()>0) {
			return ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		}else {
			return null;
		}
	}
	
	
	/**
	 * Dispatches by event class; other events are ignored.
	 */
	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception{
		
		if(event instanceof PassSessionStateChangedEvent) {			
			handlePassSessionStateChangedEvent((PassSessionStateChangedEvent)event);
		}else if(event instanceof PlayCostEvent) {
			handlePlayCostEvent((PlayCostEvent)event);
		}else if(event instanceof SelfPaySuccessEvent) {
			handleSelfPaySuccessEvent((SelfPaySuccessEvent)event);	
		}else if(event instanceof CarLeftEventSessionEvent) {
			handleCarLeftEventSessionEvent((CarLeftEventSessionEvent)event);
		}else if(event instanceof VehicleDetectorEvent) {			
			handleVehicleDetectorEvent((VehicleDetectorEvent)event);
		}
	}
	
	/**
	 * Chooses a session to charge when its cost is shown: it must be on this lane with positive
	 * cash, in OPEN_DIALOG or WAIT_PAY, and without a car-left event. Offline, the session is only
	 * remembered. With a different sale outstanding, that sale is cancelled first. When idle and
	 * the hold has passed, the sale or a ping goes out now.
	 */
	private void handlePlayCostEvent(PlayCostEvent event) {
		if(stopped) return ;
		PassSession passesion = event.getPassSession();
		if(passesion==null) return ;
		if(!passesion.getPassChannel().getChannelNo().equals(getPassChannelNo())) return ;
		
		Cost cost =(Cost)passesion.getAttribute("pass_cost");
		if(cost==null) {
			
			return ;
		}
		BigDecimal money = cost.getCash();
		if(money==null ||  money.doubleValue() <=0) {
			return ;
		}
		
		// Exit payments also need an entry presence record; entry-lane payments do not.
		if(!isEnterPay(passesion)) {
			if(getEnterRecord(passesion)==null) {
				return ;
			}
		}		
		
		if(passesion.getSessionState()==SessionState.OPEN_DIALOG || passesion.getSessionState()==SessionState.WAIT_PAY) {
		
		}else {
			return ;
		}
		
		if(passesion.getCarLeftEvent()!=null) {
			return;
		}
			
		synchronized(this) {
			if(stopped) return;
			IoSession session =this.iosession;
			// Remembered so the ping success after reconnecting can send the sale.
			if(session==null || !session.isConnected()) {
				this.preparePaymentSession=passesion;
				return ;
			}
				
			if(this.posWorkStatus==POS_STATUS_WAIT_PAYMENT) {
				
				// An unparsable or missing outstanding amount leaves sendingMoney null, so the
				// duplicate check below never matches.
				SaleRequest saleRequest=this.currentPaymentRequest;	
				BigDecimal sendingMoney=null;				
				try {
					if(saleRequest!=null && saleRequest.getAmount()!=null && saleRequest.getAmount().length()>0) {
						sendingMoney=new BigDecimal(saleRequest.getAmount());
					}					
				}catch(Exception e) {}
				
				// the same amount is already being paid for this session
				if(
					this.currentPaymentSession==passesion 
					&& this.preparePaymentSession==passesion 
					&& sendingMoney!=null 
					&& sendingMoney.doubleValue()==money.doubleValue()
					&& (ServiceUtil.getServiceContext().currentTimeMillis()-POS_STATUS_WAIT_PAYMENT_MILLS)<20000
					) {
					return ;
				}
			}
			
			this.preparePaymentSession=passesion;
			
			// A different sale is outstanding: cancel it, and the job sends the new one once the
			// terminal is idle again.
			if(this.posWorkStatus==POS_STATUS_WAIT_PAYMENT) {
				sendCancelCheckDelay();
				
			}else if(this.posWorkStatus==POS_STAUTS_IDLE){
				
				long currentMills= ServiceUtil.getServiceContext().currentTimeMillis() ;
				if( currentMills >=this.nextSendMills 
					
					) {
					// If nothing has arrived for 3000 ms or more, the sale is sent straight away;
					// otherwise a ping goes first and its success reply sends the sale.
					if((currentMills-this.lastRevMills) >= 3000) {
						checkPreparePaymentSession(true);	
					}else {
						sendPingTest(4000, true);
					}					
				}				
			}	
		}		
	}
	
	/**
	 * Cancels at once with a 2000 ms hold if sending is allowed; otherwise sets the deferred flag
	 * for the job. Status is left as WAIT_PAYMENT until a reply or the job resets it.
	 */
	private void sendCancelCheckDelay() {
		if(this.posWorkStatus==POS_STATUS_WAIT_PAYMENT) {			
			long currentMills= ServiceUtil.getServiceContext().currentTimeMillis() ;
			if( currentMills >=this.nextSendMills) {
				sendCancel(2000);
			}else {
				this.delaySendCacnel=true;
			}
		}
	}
	  
	
	/**
	 * Once a session is paid by any path it is no longer offered. If the terminal is still waiting
	 * on that same session, its sale is cancelled.
	 */
	private void handleSelfPaySuccessEvent(SelfPaySuccessEvent event) {
		PassSession passesion = event.getPassSession();
		if(passesion==null) return ;
		if(!passesion.getPassChannel().getChannelNo().equals(getPassChannelNo())) return ;
		synchronized(this) {
			if(this.preparePaymentSession == passesion) {
				this.preparePaymentSession=null;
			}	
			if(this.posWorkStatus != POS_STATUS_WAIT_PAYMENT) {
				return;
			}
			if(this.currentPaymentSession != passesion) {
				return;
			}
			IoSession session =this.iosession;
			if(session==null || !session.isConnected()) {
				return ;
			}
			sendCancelCheckDelay();
		}	
	}
	
	private void handlePassSessionStateChangedEvent(PassSessionStateChangedEvent event) {
		PassSession passesion = event.getPassSession();
		if(passesion==null) return ;
		if(!passesion.getPassChannel().getChannelNo().equals(getPassChannelNo())) return ;
		synchronized(this) {
			// A cancelled session is dropped and its own outstanding sale cancelled; a sale for
			// another session is left alone.
			if(event.getNewSessionState()==SessionState.CANCELED) {
				
				if(this.preparePaymentSession == passesion) {
					this.preparePaymentSession=null;
				}	
				if(this.posWorkStatus != POS_STATUS_WAIT_PAYMENT) {
					return;
				}
				if(this.currentPaymentSession != passesion) {
					return;
				}
				IoSession session =this.iosession;
				if(session==null || !session.isConnected()) {
					return ;
				}
				sendCancelCheckDelay();
			}else if(event.getNewSessionState()==SessionState.WAIT_CAR_LEAVE 
					&&(event.getOldSessionState()==SessionState.OPEN_DIALOG || event.getOldSessionState()==SessionState.WAIT_PAY || event.getOldSessionState()==SessionState.PROCESSING)) {
				this.preparePaymentSession=null;
				if(this.posWorkStatus != POS_STATUS_WAIT_PAYMENT) {
					return;
				}
				IoSession session =this.iosession;
				if(session==null || !session.isConnected()) {
					return ;
				}
				sendCancelCheckDelay();
			}		
		}	
	}
	
	/**
	 * After the car leaves, the session is dropped and its own outstanding sale cancelled.
	 */
	private void handleCarLeftEventSessionEvent(CarLeftEventSessionEvent event) {
		PassSession passSession = event.getPassSession();
		if(passSession==null) return ;
		if(!passSession.getPassChannel().getChannelNo().equals(getPassChannelNo())) return ;
		
		synchronized (this) {
			if (this.preparePaymentSession == passSession) {
				this.preparePaymentSession = null;
			}
			
			if(this.posWorkStatus != POS_STATUS_WAIT_PAYMENT) {
				return;
			}
			if(this.currentPaymentSession != passSession) {
				return;
			}
			IoSession session =this.iosession;
			if(session==null || !session.isConnected()) {
				return ;
			}		
			sendCancelCheckDelay();
		}		
	}
	
	/**
	 * Takes the channel from the event, or else the first channel of the source equipment, and
	 * acts only for this lane. Type 0 with a press value other than 1 drops the prepared session
	 * and cancels any outstanding sale.
	 */
	private void handleVehicleDetectorEvent(VehicleDetectorEvent event) {
		Equipment eq=(Equipment)event.getSource();		
		String channelNo=event.getChannelNo();		
		if(channelNo==null || channelNo.length()==0) {
			List<String> channelNos=eq.getChannelNos();
			if(channelNos==null ||channelNos.isEmpty()) {
				return ;
			}
			channelNo=channelNos.get(0);
		}
		if(channelNo==null || channelNo.length()==0 ) {
			return ;
		}
		
		if(!channelNo.equals(getPassChannelNo())) {
			return ;
		}
		
		if(event.getType()==0 && event.getPressValue()!=1) {	
			synchronized(this) {
				this.preparePaymentSession=null;
				if(this.posWorkStatus != POS_STATUS_WAIT_PAYMENT) {
					return;
				}
				IoSession session =this.iosession;
				if(session==null || !session.isConnected()) {
					return ;
				}
				sendCancelCheckDelay();		
			}	
		}
		
	}
	
	
}
