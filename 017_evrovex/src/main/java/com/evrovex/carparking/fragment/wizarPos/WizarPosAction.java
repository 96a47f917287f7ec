/*
 * Keeps a TCP link to a card-payment terminal and uses it to take payment for, or read cards at,
 * one pass channel. A job runs every 3 seconds. It connects or reconnects to the configured IP and
 * port, and while idle it sends a handshake. Each successful handshake then sends the next
 * command: a query for an unresolved purchase, a Purchase for the pending session's cash due, or a
 * ReadCard. Requests that expect a reply wait in a per-session queue and in the shared timeout
 * pool, and received packets are matched against them or handled as unsolicited ReadCard or
 * Purchase reports. Car-park events set or clear preparePaymentSession and trigger cancels.
 * posWorkStatus and several time limits, guarded mostly by this object's monitor, decide which
 * command may go next.
 */
package com.evrovex.carparking.fragment.wizarPos;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.CurrencyCode;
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
import com.brasavo.carpark.dto.CarparkPassportType;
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
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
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
 * 本对象处理 wizarPOS 通信(默认端口6031)
 * 
 *
 */
public class WizarPosAction extends IoHandlerAdapter implements EquipmentAction, CarparkEventListener, WizarPosPacketHandler {
	
	//空闲的工作模式
	public final static int POS_STAUTS_IDLE=0;
	//等待刷卡中的工作模式
	public final static int POS_STATUS_WAIT_SWIPE=1;
	//等待付款结果中的工作模式
	public final static int POS_STATUS_WAIT_PAYMENT=2;

	//当前工作模式
	private volatile int posWorkStatus;
	/**
	 * 当前套接口
	 */
	private volatile IoSession iosession;
	/**
	 * Supplies the IP, the port config, the channel numbers and the config values read on every
	 * job run; setEquipment can replace it while running.
	 */
	private Equipment equipment;
	private EquipmentDriver driver;
	/**
	 * 是否已经停止
	 */
	private boolean stopped;
	/**
	 * Created by start together with jobTaskHandle; a non-null handle means the periodic job is
	 * scheduled and the event listener is registered.
	 */
	private JobTask jobTask;
	private ScheduledFuture<?> jobTaskHandle;
	
	/**
	 * One outgoing request. When waitResponseMills is above zero it sits both in the session's
	 * pending queue and in the timeout pool, keyed by itself with the queue as value. Whichever
	 * comes first completes futureHandler: a matching reply in handle0, a timeout, or a write
	 * failure. With zero wait the future completes as soon as the write succeeds.
	 */
	protected abstract static class SendEntry<R> implements TimeoutObjectPool.TimeoutCallback, IoFutureListener<WriteFuture> {
		
		protected final WizarPosPacket sendPacket;
		/**
		 * Set only by setResult, so it stays null until a matching reply arrives.
		 */
		protected WizarPosPacket reponsePacket;
		protected OperationFutureHandler<R>  futureHandler;
		/**
		 * Above zero, the entry waits this many milliseconds for a matching reply; zero or below
		 * means success on write alone.
		 */
		protected final long  waitResponseMills;
		
		public SendEntry(WizarPosPacket sendPacket,OperationFutureHandler<R> futureHandler,long waitResponseMills) {
			this.sendPacket=sendPacket;
			this.futureHandler=futureHandler;
			this.waitResponseMills=waitResponseMills;
		}
		
		/**
		 * The pool hands back the queue that doRequest registered as the value, so the entry is
		 * dropped from it and a late reply can no longer match it.
		 */
		public void onTimeout(Object key, Object value) throws Exception {
			if (value instanceof Queue){
				((Queue<?>)value).remove(SendEntry.this);
			}
			if (futureHandler!=null){
				futureHandler.setException(new TimeoutException("Wait response timeout"));
			}
		}
		
		/**
		 * A parse failure is routed to the future as an exception instead of propagating into
		 * handle0's matching loop.
		 */
		public void setResult(WizarPosPacket reponsePacket){
			try {
				this.reponsePacket=reponsePacket;
				R parsedResult=parseResponse(reponsePacket);
				if (futureHandler!=null){
					futureHandler.setResult(parsedResult);
				}
			} catch (Throwable ex) {
				if (futureHandler!=null){
					futureHandler.setException(ex);
				}
			}
		}
		
		public WizarPosPacket getReponsePacket() {
			return reponsePacket;
		}
	
		/**
		 * handle0 asks each queued entry in iteration order; the first entry that returns true
		 * consumes the packet and no later entry or unsolicited handler sees it.
		 */
		public abstract boolean isMatchResponse(WizarPosPacket reponsePacket);
		
		/**
		 * Called with the matched packet; whatever it returns becomes the future's result.
		 */
		public abstract R parseResponse(WizarPosPacket reponsePacket);
		
		/**
		 * On write failure the nested finally blocks ensure that logging, closing the session,
		 * leaving the pool and queue, and failing the future all run even if an earlier step
		 * throws.
		 */
		@Override
		public void operationComplete(WriteFuture writeFuture) {
			if (writeFuture.getException()!=null){
				try {
					LogUtil.getLog().error(new StringBuilder("Send error, cause: ").append(writeFuture.getException()).toString());
				} finally{
					try {
						if (writeFuture.getSession()!=null && writeFuture.getSession().isConnected()){
							writeFuture.getSession().close(true);
						}
					} finally {
						try {
							// Only entries with a positive wait were registered in the pool and
							// queue by doRequest, so only they need removing.
							if (waitResponseMills>0) {
								Object obj=ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(SendEntry.this);
								if (obj!=null && obj instanceof Queue<?>){
									((Queue<?>)obj).remove(SendEntry.this);
								}
							}
						} finally {
							if (futureHandler!=null){
								futureHandler.setException(writeFuture.getException());
							}
						}
					}
				}
			} else if (waitResponseMills<=0 && futureHandler!=null){
				//不需要等待返回的情况,只要写成功了,就当作成功了
				try {
					// The unchecked cast holds because every zero-wait entry built in this class
					// is a SendEntry<Boolean>.
					futureHandler.setResult((R) Boolean.TRUE);
				} catch (Throwable e) {}
			}
		}
		
	}
	
	//本对象是否已经成功处理握手报文(即 是否可以正常返回数据)
	private volatile boolean connected=false;
	
	//连接使用的 IP和端口信息
	private String connectIp;
	/**
	 * connectIp and connectPort record the address the current session was opened with; doJobRun
	 * compares them with the equipment's current values to detect a changed configuration.
	 */
	private int connectPort;
	
	//最后一次开始尝试连接的时间戳(超过20秒没有联接成功的，就允许开始尝试新的连接)
	private long connectingMills;
	
	/**
	 * Kept for log messages about handshake and query failures.
	 */
	private InetSocketAddress connAddress;
	
	/**
	 * Session attribute key under which setSession stores a fresh protocol parser for each
	 * connection.
	 */
	private static final String WizarPosProtocol_Name=WizarPosProtocol.class.getName();
	
	/**
	 * Session attribute key for the pending-request queue read by doRequest and handle0.
	 */
	private static final String QueueName="SendEntry.Queue";
	
	/**
	 * Lets doJobRun resend a handshake when the previous one has been outstanding for 15 seconds
	 * or more.
	 */
	private volatile long lastSendHandShakeMills;
	/**
	 * Refreshed on every received packet and when a session is installed; 10 seconds of silence
	 * while idle makes doJobRun send a handshake.
	 */
	private volatile long lastRevMills;
	/**
	 * Reset to 0 by doConnect, so the first request on a new connection gets sequence 1.
	 */
	private AtomicInteger seq=new AtomicInteger(0);
	
	/**
	 * The last Purchase sent and its session; they stay set until a Purchase report or a
	 * QueryTransaction reply resolves them. A reconnect does not clear them, so the next
	 * successful handshake can query the outcome by TransIndexCode.
	 */
	private volatile WizarPosRequest currentPaymentRequest;
	private volatile PassSession   currentPaymentSession;
	//缓存正在等待付款的 Session
	private volatile PassSession   preparePaymentSession;
	
	//等待发送 Cancel 指令时,应该延伸到什么时间
	private volatile long cancelLimitMills;
	/**
	 * The outer future of the latest handshake. Callers only start a new handshake when this is
	 * null or done, so handshakes do not overlap.
	 */
	private volatile OperationFuture<Boolean> handShakeFuture;
	
	/**
	 * No ReadCard is sent before this time; a successful card read or purchase sets it 5 seconds
	 * ahead.
	 */
	private volatile long searchCardLimitMills;
	
	//进入 POS_STATUS_WAIT_SWIPE 模式的时间
	private volatile long POS_STATUS_WAIT_SWIPE_MIILS	=0;
	//进入 POS_STATUS_WAIT_PAYMENT 模式的时间
	private volatile long POS_STATUS_WAIT_PAYMENT_MILLS	=0;
	
	//在此时间之前不发送 handshake 握手数据
	private volatile long handshakeLimitMills=0;
	/**
	 * Runs tryHandshake after the delay that delayHandshake asks for; delayFlag lets at most one
	 * such run be scheduled at a time.
	 */
	private final JobTask handshakeDeayJob;
	private final AtomicBoolean delayFlag;
	
	//最后一次成功处理交易的时间截止时间(到了这个时间再发送读卡指令 ，就可能重新发送读卡指令 )
	private volatile long transactionLimitMills;
	
	/**
	 * True until the first successful handshake on a session. That handshake only opens a
	 * 4.5-second wait before any Purchase or ReadCard is sent.
	 */
	private volatile boolean firstHandshake=true;
	
	/**
	 * Shared by handshake payloads and order numbers; both callers synchronize on it before
	 * drawing bytes.
	 */
	private final Random random=new Random();
	
	/**
	 * A fixed epoch computed once in the static initializer, in the default time zone;
	 * createWizarPosOrderNo counts seconds from it.
	 */
	private static long MILLS_20250101;
	
	
	/**
	 * handle hands every decoded packet to this queue instead of calling handle0 directly; handle0
	 * may run database inserts and synchronous event dispatch through handlePaySuccess.
	 */
	private final SingleThreadRunQueue singleThreadQueue=new SingleThreadRunQueue();
	
	
	static{
		// Clearing MILLISECOND first matters because set(year, month, day, h, m, s) leaves the
		// current milliseconds in place.
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(2025, 0, 1, 0, 0, 0);
		MILLS_20250101=calendar.getTimeInMillis();
		
	}
	
	/**
	 * The delayed job clears delayFlag before calling tryHandshake, so a later delayHandshake can
	 * schedule again even if this run finds nothing to do.
	 */
	public WizarPosAction(Equipment equipment,EquipmentDriver driver){
		this.equipment=equipment;
		this.driver=driver;
		delayFlag=new AtomicBoolean(false);
		handshakeDeayJob=new JobTask() {
			protected void doRun() throws Exception {
				delayFlag.set(false);
				tryHandshake();
			}
		};
	}
	
	/**
	 * Idempotent while running: the null check on jobTaskHandle prevents a second schedule and a
	 * second listener registration. A start after stop creates both again.
	 */
	synchronized void start(){
		stopped=false;
		if (jobTaskHandle==null){
			jobTask=new JobTask() {
				protected void doRun() throws Exception {
					doJobRun();
				}
			};
			// First run after 100 ms, then every 3000 ms.
			jobTaskHandle=ServiceUtil.getServiceContext().schedule(jobTask, 100,3000, TimeUnit.MILLISECONDS);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(this);
		}
	}
	
	/**
	 * Runs only once until start is called again. disconnect may block for up to a second while it
	 * sends a cancel, and a connect still in progress is cancelled as well; setSession also closes
	 * a session that arrives after stopped is set.
	 */
	synchronized void stop(){
		if (!stopped){
			stopped=true;
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
			if (jobTaskHandle!=null){
				jobTaskHandle.cancel(true);
				jobTaskHandle=null;
			}
			delayFlag.set(false);
			disconnect(iosession);
			ConnectFuture currentConnectFuture=connectFuture;
			if (currentConnectFuture!=null && !currentConnectFuture.isDone()){
				currentConnectFuture.cancel();
			}
		}
	}
	
	
	/**
	 * Keeps sequence numbers in 0..65534; for example the counter value 65535 gives 0 and 65536
	 * gives 1.
	 */
	public int createReqSeq(){
		int seqValue=Math.abs(seq.incrementAndGet());
		return (seqValue%65535);
	}
	
	/**
	 * Accepts a configured port from 1 to 65534; 0, a negative value, 65535 or more, or no value
	 * falls back to 6031.
	 */
	private int getPort(){
		int port=6031;
		Integer configPort=equipment.getEquipmentConfig().getConfigIntValue("port");
		if (configPort!=null && configPort>0 && configPort<65535){
			port=configPort;
		}
		return port;
	}
	
	/**
	 * Resets the work mode and every time gate, but keeps currentPaymentRequest,
	 * currentPaymentSession and preparePaymentSession. The next successful handshake can therefore
	 * query or resend the payment. iosession is left as is, and doJobRun detects the closed
	 * session.
	 */
	private void onDisconnect(){
		posWorkStatus=POS_STAUTS_IDLE;
		connected=false;
		cancelLimitMills=0L;
		searchCardLimitMills=0L;
		handshakeLimitMills=0L;
		transactionLimitMills=0L;
		firstHandshake=true;
	}
	
	/**
	 * A cancel is sent only when the terminal had answered and is busy swiping or paying. The zero
	 * wait means the cancel future completes once the write succeeds, and failures and the
	 * 1-second limit are ignored before closing.
	 */
	private void disconnect(IoSession session){
		if (session!=null && session.isConnected()){
			if (connected){
				//如当前正在等待刷卡或等待付款结果，则先发起Cancel
				if (posWorkStatus==POS_STATUS_WAIT_SWIPE || posWorkStatus==POS_STATUS_WAIT_PAYMENT){
					try {
						//之前已连接上了,并且正在工作中
						sendCancel(session,0).get(1000,TimeUnit.MILLISECONDS);
					} catch (Throwable e) {}
					posWorkStatus=POS_STAUTS_IDLE;
				}
			}
			// Closing happens whether or not the cancel was sent.
			session.close(true);
		}
		onDisconnect();
	}
	
	/**
	 * Non-null while a connect attempt is outstanding; its completion listener sets it back to
	 * null.
	 */
	private ConnectFuture connectFuture;
	
	/**
	 * Each tick follows one of three paths. A connected session whose address still matches is
	 * driven by posWorkStatus. A connect attempt younger than 20 seconds is left alone. Otherwise
	 * a new connect to the current IP and port starts.
	 */
	private void doJobRun(){
		if (stopped){
			return;
		}
		final String connIp=equipment.getIp();
		final int port=getPort();
		
		boolean c=false;
		IoSession session=iosession;
    	c=session!=null && session.isConnected();
    	
    	// A change of IP or port in the equipment config drops the existing session so the code
    	// below reconnects in the same tick.
    	if (c && (connIp==null || !connIp.equals(connectIp) || port!=connectPort)){
    		//之前连接的IP和现在的不一样,断开原连接
    		disconnect(session);
    		c=false;
    	}
    	
		// The connected branch always returns, so a live session never reaches the connect code.
		if (c){
			//已连接
			synchronized (this) {
				// State is re-read under the lock because the session may have closed or stop may
				// have run since the unlocked check.
				if (stopped){
					return;
				}
				session=iosession;
				if (session==null || !session.isConnected()){
					return;
				}
				// While idle, three cases decide if a handshake is needed, in priority order: a
				// pending payment session, card reading, and a keep-alive after 10 seconds without
				// any received packet.
				if (posWorkStatus==POS_STAUTS_IDLE){
					long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
					if (currentMills>=handshakeLimitMills){
						//可以和 WIZARPOS 发送 handshake握手
						boolean needHandshake=false;
						// For example, a session in WAIT_PAY whose car has not left gets a
						// handshake once transactionLimitMills has passed, and onHandshakeSuccess
						// then sends its Purchase.
						final PassSession passSession=preparePaymentSession;
						if (passSession!=null 
								&& (passSession.getSessionState()==SessionState.OPEN_DIALOG || passSession.getSessionState()==SessionState.WAIT_PAY)
								&& passSession.getCarLeftEvent()==null){
								if (currentMills>=transactionLimitMills){
									needHandshake=true;
								}
						} else if (isNeedSendCardSearch()){
							// Card reading needs both the search-card hold and the
							// post-transaction hold to have passed.
							if (currentMills>=searchCardLimitMills && currentMills>transactionLimitMills){
								needHandshake=true;
							}
						} else if (currentMills-lastRevMills>=10000L){
							//超过10秒没有收到心跳后,需要时发送 handshake来激活握手
							needHandshake=true;
						}
						if (needHandshake){
							OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
							// A handshake still outstanding for 15 seconds or more is overtaken by
							// a new one; the old one fails through its own timeout.
							if (currentHandShakeFuture==null || currentHandShakeFuture.isDone()){
								doHandshake(session);
							} else if (currentMills-lastSendHandShakeMills>=15000L){
								doHandshake(session);
							}
						}
					}
				} else if (posWorkStatus==POS_STATUS_WAIT_SWIPE){
					// Swipe mode times out after 3 minutes plus 10 seconds, 190,000 ms, counted
					// from when enableSearchCardMode entered it.
					final long timeOutMills=TimeUnit.MINUTES.toMillis(3)+10000L;
					if (ServiceUtil.getServiceContext().currentTimeMillis()-POS_STATUS_WAIT_SWIPE_MIILS>=timeOutMills){
						checkAndSendCancel(session);
					}
				}
				// Only the swipe wait is timed out here; a payment wait ends through a terminal
				// report, an event-driven cancel or a disconnect.
				return;
			}
		} else {
			//离最后一次开始尝试连接的时间，如果小于20秒，则不能连接
			ConnectFuture currentConnectFuture=connectFuture;
			if (currentConnectFuture!=null && !currentConnectFuture.isDone()){
				if ((ServiceUtil.getServiceContext().currentTimeMillis()-connectingMills)<20000){
					return;
				}
				currentConnectFuture.cancel();
				connectFuture=null;
			}
		}
		
		// Without an IP no connection is attempted; the job retries on the next tick.
		if (connIp==null || connIp.length()==0){
			return;
		}
		
		try {
			// Recorded before connecting, so the next tick's comparison refers to the address this
			// attempt used.
			connectIp=connIp;
			connectPort=port;
			connAddress=new InetSocketAddress(connIp, port);
			doConnect(connAddress);
		} catch (Exception ex){
			//暂时忽略
			return;
		}
	}
	
	/**
	 * Wraps handshake() in an outer future that reflects the whole step. Any failure closes the
	 * session if it is still current and resets state through onDisconnect. On success, whatever
	 * remains of the 10-second budget is passed to onHandshakeSuccess; for example, a reply after
	 * 2,500 ms leaves 7,500 ms.
	 */
	private synchronized OperationFuture<Boolean> doHandshake(final IoSession session){
		final OperationFutureHandler<Boolean> resultFuture=ServiceUtil.getServiceContext().createOperationFuture();
		
		//总共 10秒完成 HandShake
		final long sMills=ServiceUtil.getServiceContext().currentTimeMillis();
		// handshake() raises any wait below 5,000 ms to 5,000 ms, so the full 10 seconds apply
		// here.
		final long timeoutMills=10*1000L;
		
		this.lastSendHandShakeMills=sMills;
		OperationFuture<Boolean> handshakeFuture=handshake(session,timeoutMills);
		handshakeFuture.addCompleteListener(new OperationFuture.CompleteListener<Boolean>() {
			
			
			private void onError(String message){
				try {
					LogUtil.getLog().error(new StringBuilder("Handshake failed with device: ").append(WizarPosAction.this.getEquipment().getName()).append(" [")
							.append(connAddress).append("]. ").append(message).toString());
				} finally {
					// Only the current session is closed, so a reply on a replaced session does
					// not close its successor; onDisconnect runs in either case.
					if (session==iosession){
						session.close(true);
					}
					onDisconnect();
				}
			}
			

			// Treated like any other failure, except that the outer future gets its own
			// TimeoutException.
			@Override
			public void waitCompleteTimeout() {
				try {
					onError("Handshake timeout");
				} finally {
					resultFuture.setException(new TimeoutException("Handshake timeout"));
				}
			}
			
			@Override
			public void operationComplete(OperationFuture<Boolean> f) {
				if (f.isCancelled()){
					try {
						onError("Handshake operation canceled");
					} finally {
						resultFuture.cancel(true);
					}
				} else if (f.getException()!=null){
					try {
						onError(new StringBuilder("Handshake Exception: ").append(f.getException()).toString());
					} finally {
						resultFuture.setException(f.getException());
					}
				} else if (f.getResult()==null){
					try {
						onError("Handshake returns null result");
					} finally {
						resultFuture.setResult(null);
					}
				} else if (!f.getResult().booleanValue()){
					try {
						onError("Handshake failed");
					} finally {
						resultFuture.setResult(Boolean.FALSE);
					}
				} else {
					// Time already spent on the handshake is subtracted so that any query that
					// follows stays within the same overall budget.
					long cost=ServiceUtil.getServiceContext().currentTimeMillis()-sMills;
					onHandshakeSuccess(resultFuture, timeoutMills-cost);
				}
			}
		});
		// Stored under the instance lock, so the null-or-done checks elsewhere see this handshake
		// as in flight until it resolves.
		handShakeFuture=resultFuture;
		return handShakeFuture;
	}
	
	//成功完成 handshake 后的工作
	//handshake后,最后一次未成功处理的交易,需要重新执行查询交易操作
	private synchronized void onHandshakeSuccess(final OperationFutureHandler<Boolean> resultFuture,long waitTimeoutMills){
		// A successful handshake marks the device connected, returns it to idle and clears the
		// swipe, payment and cancel timers. If a Purchase is still unresolved, its outcome is
		// queried first. Otherwise the first handshake on a session only opens a 4.5-second wait,
		// and later ones send the pending Purchase or, failing that, a ReadCard.
		if (stopped){
			return;
		}
		if (!connected){
			connected=true;
		}
		if (posWorkStatus!=POS_STAUTS_IDLE){
			posWorkStatus=POS_STAUTS_IDLE;
		}
		cancelLimitMills=0L;
		POS_STATUS_WAIT_SWIPE_MIILS		=0;
		POS_STATUS_WAIT_PAYMENT_MILLS	=0;
		handshakeLimitMills=0L;
		
		// Snapshots are compared later by identity, so a query reply can tell whether a newer
		// payment replaced these while it was in flight.
		final WizarPosRequest snapshotRequest=currentPaymentRequest;
		final PassSession snapshotSession=currentPaymentSession;
		if (snapshotRequest!=null && snapshotSession!=null && snapshotRequest.TransIndexCode!=null && snapshotRequest.TransIndexCode.length()>0){
			//有未成功处理的结果
			final IoSession session=iosession;
			if (session==null || !session.isConnected()){
				return;
			}
			// The query gets at least 3 seconds even if the handshake used almost all of its
			// budget.
			if (waitTimeoutMills<3000L){
				waitTimeoutMills=3000L;
			}
			// A reply of type QueryTransaction or Purchase with the same TransIndexCode completes
			// this query; see queryQueryTransaction.
			OperationFuture<WizarPosResponse> opf=queryQueryTransaction(session,snapshotRequest.TransIndexCode,waitTimeoutMills);
			opf.addCompleteListener(new OperationFuture.CompleteListener<WizarPosResponse>() {
				
				private void onError(String message){
					LogUtil.getLog().error(new StringBuilder("Query transaction failed with device: ").append(WizarPosAction.this.getEquipment().getName()).append(" [")
							.append(connAddress).append("]. ").append(message).toString());
				}
				
				@Override
				public void operationComplete(OperationFuture<WizarPosResponse> f) {
					if (f.isCancelled()){
						try {
							onError("Query transaction operation canceled");
						} finally {
							resultFuture.cancel(true);
						}
					} else if (f.getException()!=null){
						try {
							onError(new StringBuilder("Query transaction Exception: ").append(f.getException()).toString());
						} finally {
							resultFuture.setException(f.getException());
						}
					} else if (f.getResult()==null){
						try {
							onError("Query transaction returns null result");
						} finally {
							resultFuture.setResult(null);
						}
					} else {
						//查询到结果后,清理与本次查询对应的付款状态
						boolean reHandshake=false;
						boolean paySuccess=false;
						boolean openGate=false;
						synchronized (WizarPosAction.this) {
							try {
								// On success, the pending payment is cleared only if it is still
								// the same request and session. Clearing preparePaymentSession as
								// well marks that no new Purchase must be sent for it.
								if (f.getResult().TransResult!=null && f.getResult().TransResult==true){
									if (snapshotRequest==currentPaymentRequest && snapshotSession==currentPaymentSession){
										currentPaymentSession=null;
										currentPaymentRequest=null;
										paySuccess=true;
										
									}
									if (snapshotSession==preparePaymentSession){
										preparePaymentSession=null;
										openGate=true;
									}
								} else {
									if (snapshotRequest==currentPaymentRequest && snapshotSession==currentPaymentSession){
										currentPaymentSession=null;
										currentPaymentRequest=null;
									}
								}
								
								// A further handshake is needed when there is still a session to
								// charge or cards to read, because only a handshake success sends
								// the next command.
								final PassSession passSession=preparePaymentSession;
								if (passSession!=null 
										&& (passSession.getSessionState()==SessionState.OPEN_DIALOG || passSession.getSessionState()==SessionState.WAIT_PAY)
										&& passSession.getCarLeftEvent()==null){
									
									reHandshake=true;
								} else if (isNeedSendCardSearch()){
									reHandshake=true;
								}
							} finally {
								// The outer handshake future completes in finally, before
								// handlePaySuccess and the follow-up handshake run outside the
								// lock.
								resultFuture.setResult(Boolean.TRUE);
							}
						}
						
						// A successful query result for the request that was still pending is
						// recorded through handlePaySuccess.
						if (paySuccess){
							// isQuery true makes the recorded payment time the pass time, not the
							// time this late answer arrived.
							handlePaySuccess(snapshotSession,snapshotRequest,f.getResult(),openGate,true);
						}
						
						// The follow-up handshake is sent only if the session is still live, the
						// device is idle and no other handshake is in flight.
						if (reHandshake){
							synchronized (WizarPosAction.this) {
								IoSession session=iosession;
								if (session!=null && session.isConnected() && posWorkStatus==POS_STAUTS_IDLE){
									OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
									if (currentHandShakeFuture==null || currentHandShakeFuture.isDone()){
										doHandshake(session);
									}
								}
							}
						}
						
					}
				}

				// A query timeout fails the outer future but keeps currentPaymentRequest, so the
				// next successful handshake queries the same order again.
				@Override
				public void waitCompleteTimeout() {
					try {
						onError("Query transaction timeout");
					} finally {
						resultFuture.setException(new TimeoutException("Query transaction timeout"));
					}
				}
			});
			
		} else {
			try {
				// Example: the first handshake succeeds at time t, so nothing is sent until
				// t+4500. The job's next idle handshake after that point takes the else-if path
				// below and sends a command.
				if (firstHandshake){
					//第一次握手成功,4.5秒后开始可以发送读卡指令
					firstHandshake=false;
					transactionLimitMills=ServiceUtil.getServiceContext().currentTimeMillis()+4500L;
				} else if (ServiceUtil.getServiceContext().currentTimeMillis()>=transactionLimitMills){
					if (!checkPreparePaymentSession()){
						if (canSendCardSearch()){
							enableSearchCardMode();
						}
					}
				} 
			} finally {
				resultFuture.setResult(Boolean.TRUE);
			}
		}
	}
	
	
	/**
	 * 开始执行连接
	 * @param address
	 */
	private void doConnect(final InetSocketAddress address){
		// A connect still in progress is cancelled first, and the connected flag and sequence
		// counter are reset for the new link.
		ConnectFuture currentConnectFuture=connectFuture;
		if (currentConnectFuture!=null && !currentConnectFuture.isDone()) {
			currentConnectFuture.cancel();
		}
		
		
		connected=false;
		seq.set(0);
		
		
		connectingMills=ServiceUtil.getServiceContext().currentTimeMillis();
		// When the connector opens the session, setSession installs it, and the first handshake is
		// submitted to the work pool. It takes the instance lock there and only runs if no
		// handshake is in flight.
		connectFuture = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector().connect(address, 
				new IoSessionInitializer<ConnectFuture>(){
					@Override
					public void initializeSession(IoSession session,ConnectFuture f) {
						setSession(session);
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							@Override
							public void run() {
								synchronized (WizarPosAction.this) {
									IoSession session=iosession;
									if (session!=null && session.isConnected()){
										OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
										if (currentHandShakeFuture==null ||  currentHandShakeFuture.isDone()){
											doHandshake(session);
										}
									}
								}
							}
						});
					}
		});
		
		// The failure is only logged; clearing connectFuture in every outcome lets the next job
		// tick start a new attempt.
		connectFuture.addListener(new IoFutureListener<ConnectFuture>(){
			@Override
			public void operationComplete(ConnectFuture f) {
				try {
					if (f.getException()!=null) {
						LogUtil.getLog().error(new StringBuilder("Failed to connect device: ").append(equipment.getName()).append(", Address: ").append(address).append(". cause: ").append(f.getException()).toString());
					} 
				} catch (Throwable e) {}
				WizarPosAction.this.connectFuture=null;
			}
			
		});
		
	}
	
	/**
	 * Installs a new session with its own protocol parser, a handler reference and an empty
	 * pending queue, and returns the device to idle. The first command is held off for 4.5
	 * seconds. A different old session that is still open is closed in finally even if setting
	 * attributes throws.
	 */
	private synchronized void setSession(IoSession session){
		if (stopped){
			session.close(true);
			return;
		}
		IoSession oldSession=iosession;
		try {
			// Each connection gets a new parser, so partial data from an old connection cannot mix
			// with the new one.
			session.setAttribute(WizarPosProtocol_Name, new WizarPosProtocol());
			session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
			session.setAttribute(QueueName, new ConcurrentLinkedQueue<WizarPosAction.SendEntry<?>>());
			posWorkStatus=POS_STAUTS_IDLE;
			iosession=session;
			connectingMills=0L;
			lastRevMills=ServiceUtil.getServiceContext().currentTimeMillis();
			firstHandshake=true;
			// Matches the 4.5-second hold that onHandshakeSuccess applies on the first handshake.
			transactionLimitMills=lastRevMills+4500L;
		} finally {
			if (oldSession!=null && oldSession!=session && oldSession.isConnected() && !oldSession.isClosing()){
				oldSession.close(true);
			}
		}
	}
	
	/**
	 * Also called by messageReceived when parsing fails. The session is closed and state reset
	 * even if logging throws, and doJobRun reconnects on a later tick.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable e)
			throws Exception {
		try {
			ServiceLog.getLog().warn(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append(e).toString());
		} finally {
			try {
				if (session!=null && session.isConnected() && !session.isClosing()){
					session.close(true);
				}
			} finally {
				onDisconnect();
			}
		}
	}
	
	
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// Only IoBuffer messages with remaining bytes are parsed; the parser receives this object
		// as its packet handler.
		if (message instanceof IoBuffer){
			IoBuffer buf=(IoBuffer)message;
			if (buf==null || !buf.hasRemaining()){
				return;
			}
			WizarPosProtocol protocol=(WizarPosProtocol)session.getAttribute(WizarPosProtocol_Name);
			if (protocol!=null){
				try {
					protocol.parse(buf, session, this);
				} catch (Throwable ex) {
					exceptionCaught(session,ex);
				}
			}
		}
	}
	
	
	/**
	 * Only the state is reset here; iosession keeps the closed session until doJobRun notices it
	 * is disconnected and reconnects.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		ServiceLog.getLog().info(new StringBuilder("Lost connection with device : ").append(equipment.getName()).append("[").append(equipment.getIp()).append("]").toString());
		onDisconnect();
	}
	
	
	/**
	 * The entry joins the queue and the timeout pool before the write. A reply that arrives
	 * quickly can then find it, and a failed registration fails the future without sending. A
	 * session that is missing or disconnected fails the future at once with an IOException.
	 */
	protected void doRequest(IoSession ioSession,SendEntry<?>  entry){
		Queue<Object> queue=null;
		try {
			if (ioSession==null || !ioSession.isConnected()){
				if (entry.futureHandler!=null){
					entry.futureHandler.setException(new IOException("Socket not connected"));
				}
				return;
			}
		    final byte[] sendBytes=entry.sendPacket.toBytes();
		    if (entry.waitResponseMills>0){
		    	queue=(Queue<Object>)ioSession.getAttribute(QueueName);
		    	queue.offer(entry);
		    	// Key and callback are both the entry and the value is the queue;
		    	// SendEntry.onTimeout relies on receiving that queue.
		    	if (!ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(entry,queue,entry,entry.waitResponseMills,TimeUnit.MILLISECONDS)){
		    		queue.remove(entry);
					if (entry.futureHandler!=null){
						entry.futureHandler.setException(new IOException("Failed to join the waiting result cache pool"));
					}
		    		return;
		    	}
		    }
		    // The entry listens for the write result: a failure removes it and closes the session,
		    // and a zero-wait entry succeeds here.
		    WriteFuture writeFuture=ioSession.write(IoBuffer.wrap(sendBytes));
		    writeFuture.addListener(entry);
		} catch (Throwable ex) {
			if (entry!=null){
				if (queue!=null){
					queue.remove(entry);
				}
				if (entry.waitResponseMills>0){
					ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(entry);
				}
				if (entry.futureHandler!=null){
					entry.futureHandler.setException(ex);//命令没有执行成功
				}
			}
		}
	}
	
	
	@Override
	public void handle(WizarPosPacket packet, IoSession ioSession) {
		singleThreadQueue.submit(new WizarPosPacketTask(packet,ioSession));
	}
	
	
	/**
	 * Carries one packet and its session into singleThreadQueue.
	 */
	private class WizarPosPacketTask implements Runnable{
		
		private WizarPosPacket packet;
		private IoSession ioSession;
		
		public WizarPosPacketTask(WizarPosPacket packet, IoSession ioSession) {
			super();
			this.packet = packet;
			this.ioSession = ioSession;
		}

		
		@Override
		public void run() {
			handle0(packet,ioSession);
		}
		
	}
	
	/**
	 * Any received packet marks the device connected and refreshes lastRevMills. Packets with
	 * command 2 or 194 have their content decoded as JSON. The packet then goes to the first
	 * pending request that matches it, or else, for command 2, to the unsolicited ReadCard or
	 * Purchase handling.
	 */
	private void handle0(WizarPosPacket packet, IoSession ioSession) {
		if (packet==null){
			return;
		}
		if (!connected){
			connected=true;
		}
		lastRevMills=ServiceUtil.getServiceContext().currentTimeMillis();
		// Other command codes, such as the handshake echo, are matched by their raw content and
		// never parsed.
		if ((packet.getCtrl_cmd()==2 || packet.getCtrl_cmd()==194) 
				&& packet.getContentLength()>0 && packet.getContent()!=null){
			String json;
			try {
				json=new String(packet.getContent(),packet.getContentOffset(),packet.getContentLength(),StandardCharsets.UTF_8);
			} catch (Throwable ex) {
				// Falls back to the platform charset only if UTF-8 decoding throws.
				json=new String(packet.getContent(),packet.getContentOffset(),packet.getContentLength());
			}
			try {
				packet.setContentJson(json);
				// If the JSON cannot be parsed, no response is stored on the packet, so matchers
				// that check the parsed response will not match it.
				WizarPosResponse response=ServiceUtil.getHtmlEscapingGson().fromJson(json, WizarPosResponse.class);
				packet.setWizarPosResponse(response);
				
				try {
					LogUtil.getLog().info(new StringBuilder("Revice ").append(equipment.getName()).append(" [").append(connectIp).append("] Response: ").append(json).toString());
				} catch (Throwable e) {}
				
			} catch (Throwable ex) {
				LogUtil.getLog().error(new StringBuilder("Device: ").append(equipment.getName()).append(" returns unresolvable JSON data: ").append(json).toString());
			}
		}
		
		// The first matching entry is removed. Its result is delivered only if this call also
		// removed it from the timeout pool, so an entry that timed out at the same moment is not
		// completed twice. A Purchase report matched by a pending query goes to that query and
		// skips the unsolicited handling below.
		Queue<Object> queue= (Queue<Object>)ioSession.getAttribute(QueueName);
		if (queue!=null){
			for (Iterator<Object> it=queue.iterator();it.hasNext();){
				Object obj=it.next();
				try {
					if (!(obj instanceof SendEntry<?>)){
						continue;
					}
					SendEntry<?> entry=(SendEntry<?>)obj;
					if (entry.isMatchResponse(packet)){
						it.remove();
						// removeObject returns null when the timeout has already fired and failed
						// the future.
						if (ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(entry)!=null){
							entry.setResult(packet);
						}
						//消息已处理,退出
						return;
					}
				} catch (Throwable ex){
					LogUtil.getLog().error(ex.getMessage(),ex);
				}
			}
		}
		
		// Unsolicited reports: the terminal sends ReadCard and Purchase results on its own,
		// because those commands were sent with zero wait.
		if (packet.getCtrl_cmd()==2){
			final WizarPosResponse wizarPosResponse=packet.getWizarPosResponse();
			if (wizarPosResponse!=null){
				//需要处理
				if ("ReadCard".equals(wizarPosResponse.TransType)){
					//读卡消息主动上报
					String cardNo=null;
					// Any ReadCard report ends swipe mode. It also drops the cancel wait key and
					// cancelLimitMills, so a cancel sequence in progress stops waiting.
					synchronized (this) {	
						ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(WaitCancelResponeKey());
						cancelLimitMills=0L;
						POS_STATUS_WAIT_SWIPE_MIILS		=0;
						POS_STATUS_WAIT_PAYMENT_MILLS	=0;
						posWorkStatus=POS_STAUTS_IDLE;
						
						
						// Example: a card read at time t blocks the job's handshake until t+1000
						// and card reading until t+5000; the pass event is raised after the lock
						// is released.
						if (wizarPosResponse.TransResult!=null && wizarPosResponse.TransResult==true && wizarPosResponse.CardUniqueId!=null && wizarPosResponse.CardUniqueId.length()>0){
							final long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
							searchCardLimitMills=currentMills+5000L;
							handshakeLimitMills=currentMills+1000L;
							cardNo=wizarPosResponse.CardUniqueId;
						} else {
							// Failed read: tryHandshake runs after 1 second. It does not check
							// handshakeLimitMills, so that limit, set 3 seconds ahead, only holds
							// back the job's own idle handshakes.
							searchCardLimitMills=0L;
							OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
							if (currentHandShakeFuture==null ||  currentHandShakeFuture.isDone()){
								delayHandshake(1000, 3000L);
							}
						}
					}
					// Raised outside the lock because handleReadCardSuccess dispatches the event
					// synchronously.
					if (cardNo!=null && cardNo.length()>0){
						handleReadCardSuccess(cardNo);
					}
				} else if ("Purchase".equals(wizarPosResponse.TransType)){
					// Any Purchase report ends payment mode and clears the cancel wait, like the
					// ReadCard branch.
					PassSession paySuccessSession=null;
					WizarPosRequest paySuccessRequest=null;
					WizarPosResponse paySuccessRespnse=null;
					synchronized (this) {
						ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(WaitCancelResponeKey());
						cancelLimitMills=0L;
						POS_STATUS_WAIT_SWIPE_MIILS		=0;
						POS_STATUS_WAIT_PAYMENT_MILLS	=0;
						posWorkStatus=POS_STAUTS_IDLE;
						// On success, handshakes and card reading are both held off for 5 seconds,
						// and all three payment fields are cleared whatever the order number says.
						// The records are written only if the reported TransIndexCode equals the
						// one sent.
						if (wizarPosResponse.TransResult!=null && wizarPosResponse.TransResult==true){
							final long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
							searchCardLimitMills=currentMills+5000L;
							handshakeLimitMills=currentMills+5000L;
							final PassSession snapshotSession=currentPaymentSession;
							final WizarPosRequest snapshotRequest=currentPaymentRequest;
							currentPaymentSession=null;
							currentPaymentRequest=null;
							preparePaymentSession=null;
							
							if (wizarPosResponse.TransIndexCode!=null && wizarPosResponse.TransIndexCode.length()>0){
								if (snapshotRequest!=null && snapshotSession!=null){ 
									if (!wizarPosResponse.TransIndexCode.equals(snapshotRequest.TransIndexCode)){
										LogUtil.getLog().warn(new StringBuilder("Unable to process successful POS terminal transaction response. Reason: TransIndexCode is not equal. request: ").append(snapshotRequest.TransIndexCode)
												.append(", response: ").append(wizarPosResponse.TransIndexCode).toString());
									} else {
										//在同步块外处理支付成功
										paySuccessSession=snapshotSession;
										paySuccessRequest=snapshotRequest;
										paySuccessRespnse=wizarPosResponse;
									}
								} else {
									LogUtil.getLog().warn("Unable to process successful POS terminal transaction response. Reason: The currently processed session is null");
								}
							} else {
								LogUtil.getLog().warn("Unable to process successful POS terminal transaction response. Reason: Response missing key field: TransIndexCode");
							}
						} else {
							// On failure the current payment is dropped only if the report names
							// its order. A handshake is then retried after 4.5 seconds for a
							// still-pending session or for card reading, with the job held off for
							// 5 seconds.
							searchCardLimitMills=0L;
							
							if (wizarPosResponse.TransIndexCode!=null && wizarPosResponse.TransIndexCode.length()>0){
								final PassSession snapshotSession=currentPaymentSession;
								final WizarPosRequest snapshotRequest=currentPaymentRequest;
								if (snapshotSession!=null && snapshotRequest!=null && wizarPosResponse.TransIndexCode.equals(snapshotRequest.TransIndexCode)){
									currentPaymentSession=null;
									currentPaymentRequest=null;
								}
							}
							
							final PassSession passSession=preparePaymentSession;
							if (passSession!=null 
									&& (passSession.getSessionState()==SessionState.OPEN_DIALOG || passSession.getSessionState()==SessionState.WAIT_PAY)
									&& passSession.getCarLeftEvent()==null){
								
								OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
								if (currentHandShakeFuture==null ||  currentHandShakeFuture.isDone()){
									delayHandshake(4500L, 5000L);
								}
							} else if (isNeedSendCardSearch()){
								OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
								if (currentHandShakeFuture==null ||  currentHandShakeFuture.isDone()){
									delayHandshake(4500L, 5000L);
								}
							}
						}
					}
					// openGate true and isQuery false: the payment time is the moment the report
					// arrived.
					if (paySuccessSession!=null){
						//存在可以处理的支付成功消息
						handlePaySuccess(paySuccessSession,paySuccessRequest,paySuccessRespnse,true,false);
					}
				}
			}
		}
		
	}
	
	/**
	 * Shared entry point for delayed and direct handshakes; it skips when stopped, when busy, when
	 * a handshake is in flight or when there is no live session. handshakeLimitMills is not
	 * checked here.
	 */
	private synchronized void tryHandshake(){
		if (stopped){
			return;
		}
		if (posWorkStatus!=POS_STAUTS_IDLE){
			return;
		}
		OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
		if (currentHandShakeFuture==null ||  currentHandShakeFuture.isDone()){
			IoSession session=iosession;
			if (session!=null && session.isConnected()){
				doHandshake(session);
			}
		}
	}
	
	/**
	 * The limit is set even when no new run is scheduled because one is already pending. For
	 * example, delayHandshake(4500, 5000) at time t tries a handshake at t+4500 and keeps the job
	 * from sending one before t+5000.
	 */
	private void delayHandshake(long delayMills,long limitMills){
		handshakeLimitMills=ServiceUtil.getServiceContext().currentTimeMillis()+limitMills;
		if (delayMills<=0){
			tryHandshake();
		} else {
			if (delayFlag.compareAndSet(false, true)){
				ServiceUtil.getServiceContext().delay(handshakeDeayJob, delayMills, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	/**
	 * A read card becomes a DetectedPassEvent for the equipment's first channel, flagged with the
	 * bound temporary passport type. Nothing is raised if either is missing, and errors are only
	 * logged.
	 */
	private void handleReadCardSuccess(String cardNo){
		try {
			final String tempPassportTypeNo=getBindTempPassportTypeNo();
			final String channelNo=getPassChannelNo();
			LogUtil.getLog().info(new StringBuilder("Read card number: ").append(cardNo).toString());
			if (tempPassportTypeNo!=null && tempPassportTypeNo.length()>0 && channelNo!=null && channelNo.length()>0){
				final DetectedPassEvent event=new DetectedPassEvent(equipment,cardNo,DetectedPassEvent.MediaType.ID);
				event.setTempPassportTypeNo(tempPassportTypeNo);
				event.setLongDistance(false);
				event.setChannelNo(channelNo);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
			}
		} catch (Throwable ex) {
			LogUtil.getLog().error(ex.getMessage(),ex);
		}
	}
	 
	
	//把最小单位的金额按币种转换为金额,币种号与系统币种一致时使用系统币种
	private BigDecimal getPayment(long amount,String currencyCode){
		// Converts an amount in minor units to a 2-decimal BigDecimal using the currency's digit
		// count. For example, with 2 digits 1234 gives 12.34, with 0 digits 500 gives 500.00, and
		// with 3 digits 12340 gives 12.34. An unknown currency number or more than 4 digits gives
		// null.
		final CurrencyCode systemCurrency=getCurrencyCode();
		//支付的币种
		CurrencyCode currency=null;
		// The system currency is preferred when its number string equals the given code; any other
		// code is looked up by number.
		if (systemCurrency!=null && systemCurrency.getNum().equals(currencyCode)){
			currency=systemCurrency;
		} else {
			currency=CurrencyCode.getCurrencyCodeByNum(currencyCode);
		}
		if (currency==null){
			LogUtil.getLog().error(new StringBuilder("Invalid currency number: ").append(currencyCode).toString());
			return null;
		} else {
			BigDecimal payAmount;
			if (currency.getDigits()==0){
				payAmount=(new BigDecimal(String.valueOf(amount))).setScale(2,BigDecimal.ROUND_HALF_UP);
			}else if (currency.getDigits()==1){
				payAmount=(new BigDecimal(amount/10.0)).setScale(2,BigDecimal.ROUND_HALF_UP);
			}else if (currency.getDigits()==2){
				payAmount=(new BigDecimal(amount/100.0)).setScale(2,BigDecimal.ROUND_HALF_UP);
			}else if (currency.getDigits()==3){
				payAmount=(new BigDecimal(amount/1000.0)).setScale(2,BigDecimal.ROUND_HALF_UP);
			}else if (currency.getDigits()==4){
				payAmount=(new BigDecimal(amount/10000.0)).setScale(2,BigDecimal.ROUND_HALF_UP);
			} else {
				payAmount=null;
			}
			return payAmount;
		}
	}
	
	
	/**
	 * True only if the channel has entry areas and the session carries PRE_ENTRY_RECORD_ID; the
	 * session must have a channelArea attribute.
	 */
	private static boolean isEnterPay(PassSession passSession){
		
		ChannelArea channelArea=(ChannelArea)passSession.getAttribute("channelArea");
		if (channelArea.getEnterAreas()==null || channelArea.getEnterAreas().size()==0){
			return false;
		}
		if (passSession.getAttribute("PRE_ENTRY_RECORD_ID")!=null){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Looks up the presence record for the exit area's area number; the result is null if the exit
	 * area, the map or the entry is missing.
	 */
	private static CarparkPresenceRecord getEnterRecord(PassSession passSession){
		
		//根据出口区域获取在场记录
		CarparkArea exitArea=(CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
		CarparkPresenceRecord enterRecord=null;
		if (exitArea!=null){
			Map<String,CarparkPresenceRecord> areaPresenceRecordMap=(Map<String,CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
			if (areaPresenceRecordMap!=null && !areaPresenceRecordMap.isEmpty()){
				enterRecord=areaPresenceRecordMap.get(exitArea.getArea_no());
			}
		}
		return enterRecord;
	}
	
	/**
	 * 支付成功后生成自助支付记录、交易记录等相应记录。注：不做重复支付检测
	 * openGate：自助支付后是否需要立即抬杆
	 * isQuery：是否本操作是因为主动查询引起的(读卡和支付成功上报 这里传入false)
	 * 
	 * @param session
	 * @param wizarPosRequest
	 * @param wizarPosRespnse
	 * @param openGate
	 * @param isQuery
	 */
	private void handlePaySuccess(final PassSession session,final WizarPosRequest wizarPosRequest,final WizarPosResponse wizarPosRespnse,boolean openGate,final boolean isQuery){
		// Checks the reported payment against the request and writes a self-pay record, a
		// transaction record and its dispatch tasks in one database transaction. It then rebuilds
		// the session's pass_cost with this payment added, announces it, and either confirms the
		// pass or raises SelfPaySuccessEvent. Every failure is logged and ends processing without
		// rethrowing.
		try {
			
			
			// The reported amount must be present, numeric and above zero, or nothing is recorded.
			final String responseTransAmount=wizarPosRespnse.TransAmount;
			if (responseTransAmount==null || responseTransAmount.length()==0){
				LogUtil.getLog().warn("Payment result that cannot be processed. Missing key field: TransAmount");
				return;
			}
			
			// Checked again here because the query path calls this method directly; the request's
			// TransIndexCode must not be null.
			if (!wizarPosRequest.TransIndexCode.equals(wizarPosRespnse.TransIndexCode)){
				LogUtil.getLog().warn(new StringBuilder("Unable to process successful POS terminal transaction response. Reason: TransIndexCode is not equal. request: ").append(wizarPosRequest.TransIndexCode)
						.append(", response: ").append(wizarPosRespnse.TransIndexCode).toString());
				return;
			}
			
			long responseTransAmountInt;
			try {
				responseTransAmountInt=Long.parseLong(responseTransAmount);
			} catch (Exception ex) {
				LogUtil.getLog().warn(new StringBuilder("Payment result that cannot be processed. Invalid TransAmount: ").append(responseTransAmount).toString());
				return;
			}
			if (responseTransAmountInt<=0){
				//只处理大于0的支付
				LogUtil.getLog().warn(new StringBuilder("Payment result that cannot be processed. Invalid TransAmount: ").append(responseTransAmount).toString());
				return;
			}
			
			
			// The request amount was built from a long in checkPreparePaymentSession, so it
			// parses.
			final long requestTransAmountInt=Long.parseLong(wizarPosRequest.TransAmount);
			
			final String responseCurrencyCode=wizarPosRespnse.CurrencyCode;
			if (responseCurrencyCode==null || responseCurrencyCode.length()==0){
				LogUtil.getLog().warn("Payment result that cannot be processed. Missing key field: CurrencyCode");
				return;
			}
			
			// Codes count as equal if they match as strings or as integers; for example, a leading
			// zero on one side still matches.
			boolean CurrencyCodeEqual=responseCurrencyCode.equals(wizarPosRequest.CurrencyCode);
			if (!CurrencyCodeEqual){
				try {
					int requestCurrencyNum=Integer.parseInt(wizarPosRequest.CurrencyCode);
					int responseCurrencyNum=Integer.parseInt(responseCurrencyCode);
					if (requestCurrencyNum==responseCurrencyNum){
						CurrencyCodeEqual=true;
					}
				} catch (Exception e) {}
			}
					
			final BigDecimal payAmount; 
			// With matching currency the reported amount is used, converted with the request's
			// currency. For example, a request of 1500 and a report of 1200 at 2 digits records
			// 12.00 and warns about 15.00. Mismatched currencies fall back to the requested
			// amount.
			if (!CurrencyCodeEqual){
				//请求付款的币种 和 对应的自助支付币种不一致,因无法得知当时汇率，只能以请求支付的金额为准
				LogUtil.getLog().warn(new StringBuilder("The currency requested for payment and the corresponding payment currency are inconsistent. As the exchange rate at that time cannot be determined, the requested payment amount will be used by default.")
						.append(" request CurrencyCode: ").append(wizarPosRequest.CurrencyCode).append(", reponse CurrencyCode: ").append(responseCurrencyCode).toString());
				payAmount=getPayment(requestTransAmountInt, wizarPosRequest.CurrencyCode);
			} else {
				//以实际的支付金额为准
				payAmount = getPayment(responseTransAmountInt,wizarPosRequest.CurrencyCode);
				if (requestTransAmountInt!=responseTransAmountInt) {
					LogUtil.getLog().warn(new StringBuilder("The amount requested for payment does not match the actual successful payment amount. This will be based on the actual payment amount: ").append(payAmount)
							.append(".  The requested order amount: ").append(getPayment(requestTransAmountInt, wizarPosRequest.CurrencyCode)).toString());
				}
			}
			
			// A null amount, from an unknown currency or too many digits, ends processing before
			// anything is written.
			if (payAmount==null || payAmount.doubleValue()<=0){
				return;
			}
			
			Date passTime = (Date)session.getAttribute("passTime");
			if (passTime == null){
				passTime = ServiceUtil.getNow();
			}
			
			// A live report stamps the current time; a query answer, which may come long after a
			// reconnect, uses the pass time.
			final Date tranTime;
			if (!isQuery) {
				tranTime=ServiceUtil.getNow();
			} else {
				tranTime=passTime;
			}
			
			// The session's cost must be present; its fields are copied into both records below.
			Cost passCost=(Cost)session.getAttribute("pass_cost");
			
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			long selfPayId = applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq");
			
			CarparkPassSelfPay sefPay=new CarparkPassSelfPay();
			if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() == 1){
				selfPayId = (int)selfPayId;
			}
			
			String dutyNo="0";
			String dutyUserCode = "USER_SELF";
			String dutyUserName = Constants.getUserSelfName();
			
			sefPay.setId(selfPayId);
			sefPay.setPaid_amount(payAmount);
			//支付方式
			sefPay.setPaid_method(60);
			sefPay.setPay_scene(4);
			sefPay.setCharge_org(120);
			//出入口支付标识
			sefPay.setPay_entry(0);
			sefPay.setPaid_time(tranTime);
			// Planned leave time is the payment time plus MAXSTAY_TIME_LENGTH minutes, or 15 when
			// the value is missing, unparsable or not positive. For example, with a value of 30 a
			// payment at 10:00 gives 10:30.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(tranTime);
			String maxStayValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
			int maxAllowMinus = 15;
			try{
				if(maxStayValue != null && maxStayValue.length() > 0)
					maxAllowMinus = Integer.parseInt(maxStayValue);
			}catch(Exception e){}
			if(maxAllowMinus <= 0)
				maxAllowMinus = 15;
			calendar.add(Calendar.MINUTE, maxAllowMinus);
			sefPay.setPlan_leave_time(calendar.getTime());
			sefPay.setPassport_number(session.getReadPassportNumberEvent().getPassportNumber());
			sefPay.setMedium_type(session.getReadPassportNumberEvent().getPassportMediumType());
			
			ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
			CarparkArea area;
			
			// An entry payment takes the first entry area and the pre-entry record; an exit
			// payment takes the presence record and exit area held on the session.
			if(isEnterPay(session)){
				area = (CarparkArea) channelArea.getEnterAreas().get(0);
				sefPay.setEnter_time(passTime);
				sefPay.setEnter_record_no("C" + session.getAttribute("PRE_ENTRY_RECORD_ID"));
				sefPay.setEnter_pay(1);
			}else{
				//根据出口区域获取在场记录
				CarparkPresenceRecord presRecord = getEnterRecord(session);
				
				sefPay.setEnter_time(presRecord == null ? null : presRecord.getEnter_time());
				sefPay.setEnter_pay(0);
				sefPay.setEnter_record_no(presRecord == null ? null : presRecord.getEnter_record_no());
				//获取出口区域
				area = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
			}
			// Without an area from either path, the channel's last exit area is used, then its
			// first entry area; the transaction's area fields stay null if neither exists.
			if(area == null){
				if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()){
					area = (CarparkArea) channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
				}else if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()){
					//没有出口信息，则用入口信息替换
					area = (CarparkArea) channelArea.getEnterAreas().get(0);
				}
			}
			
			// The cost's charge start time is used when present, otherwise the entry time just
			// set.
			sefPay.setCharge_start_time(passCost.getCharge_start_time() == null ? sefPay.getEnter_time() : passCost.getCharge_start_time());
			sefPay.setPlate_number(session.getPassPlate());
			sefPay.setShould_charge(passCost.getShouldCharged());
			sefPay.setDiscount_money(passCost.getDiscountMoney());
			sefPay.setAlready_paid(passCost.getAlready_paid());
			sefPay.setPeriod_multi_free(passCost.getPeriod_multi_free());
			sefPay.setPeriod_multi_received(passCost.getPeriod_multi_received());
			sefPay.setPeriod_multi_start(passCost.getPeriod_multi_start());
			sefPay.setNext_period_multi_cur(passCost.getNext_period_multi_cur());
			sefPay.setNext_period_multi_start(passCost.getNext_period_multi_start());
			sefPay.setCharge_time_length(passCost.getChargeTimeMinutes());
			// The terminal order number links the self-pay and the transaction to the terminal's
			// own record.
			sefPay.setCloud_order_no(wizarPosRequest.TransIndexCode);
			sefPay.setCreated_time(ServiceUtil.getNow());
			sefPay.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			sefPay.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			
			sefPay.setDuty_no(dutyNo);
			//生成交易记录
			CarparkTransaction transaction = new CarparkTransaction();
			long tranId = applicationService.createLocalRecordSeq("ck_carpark_transaction_seq");
			transaction.setId(tranId);
			// The same "C"-prefixed number becomes the self-pay's charge_record_no below.
			transaction.setTansaction_no("C" + transaction.getId().toString());
			transaction.setTran_type(0);
			transaction.setService_type(0);
			transaction.setPlate_number(sefPay.getPlate_number());
			transaction.setPassport_number(sefPay.getPassport_number());
			transaction.setMedium_type(sefPay.getMedium_type());
			transaction.setPassport_no(session.getPassport().getPassport_no());
			transaction.setPass_type(session.getPassportType().getPass_type());
			transaction.setPassport_type_no(session.getPassportType().getPassport_type_no());
			transaction.setPassport_type_name(session.getPassportType().getPassport_type_name());
			transaction.setCar_type_no(session.getCarType().getCar_type_no());
			transaction.setCar_type_name(session.getCarType().getCar_type_name());
			transaction.setOrder_no(sefPay.getCloud_order_no());
			transaction.setTran_money(sefPay.getPaid_amount());
			transaction.setTran_time(sefPay.getPaid_time());
			transaction.setPay_method(sefPay.getPaid_method());
			transaction.setPay_scene(sefPay.getPay_scene());
			transaction.setCharge_org(sefPay.getCharge_org());
			transaction.setPay_entry(sefPay.getPay_entry());
			transaction.setTran_area_no(area == null ? null : area.getArea_no());
			transaction.setTran_area_name(area == null ? null : area.getArea_name());
			
			transaction.setTran_channel_no(session.getPassChannel().getChannelNo());
			transaction.setTran_channel_name(session.getPassChannel().getChannel().getChannel_name());
			if(session.getCarOwner() != null){
				transaction.setTran_user_no(session.getCarOwner().getCar_owner_no());
				transaction.setTran_user_name(session.getCarOwner().getCar_owner_name());
			}
			
			transaction.setDuty_no(sefPay.getDuty_no());
			transaction.setEnter_record_no(sefPay.getEnter_record_no());
			transaction.setEnter_time(sefPay.getEnter_time());
			transaction.setOperate_user_code(dutyUserCode);
			transaction.setOperate_user_name(dutyUserName);
			
			// Date and time from the report are appended with no separator between them.
			String remark = new StringBuilder().append(wizarPosRespnse.CardBrand).append(", ").append(wizarPosRespnse.TransDate).append(wizarPosRespnse.TransTime).toString();
			
			transaction.setTran_des(remark);

			transaction.setShould_charge(sefPay.getShould_charge());
			transaction.setDiscount_money(sefPay.getDiscount_money());
			transaction.setAlready_paid(sefPay.getAlready_paid());
			transaction.setPeriod_multi_free(sefPay.getPeriod_multi_free());
			transaction.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
			CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
			if (localHost!=null) {
				transaction.setHost_name(localHost.getHost_name());
			}
			transaction.setCreated_time(sefPay.getCreated_time());
			transaction.setCarpark_id(sefPay.getCarpark_id());
			transaction.setProject_id(sefPay.getProject_id());
			//通道有出口区域时，保存出场时间
			if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty())
				transaction.setExit_time(passTime);

			sefPay.setCharge_record_no(transaction.getTansaction_no());
			final CommonDaoService daoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<CarparkDispatchTask> dispatchTaskList=new LinkedList<CarparkDispatchTask>();
			
			// The dispatch tasks target the new transaction row; they are inserted in the same
			// database transaction and run asynchronously only after commit.
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkTransaction.class), transaction.getId().toString(), "ALL_HOSTS"));
			// Self-pay, transaction and tasks commit together or roll back together. The rethrown
			// error reaches the outer catch, so no cost update or event follows a failed write.
			SqlSession daoSession=daoService.openSqlSession();
			try {
				daoService.insert(daoSession, sefPay);
				daoService.insert(daoSession, transaction);
				if (dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
					for (CarparkDispatchTask task:dispatchTaskList){
						daoService.insert(daoSession, task);
					}
				}
				daoSession.commit();
			} catch (Exception ex) {
				daoSession.rollback();
				throw ex;
			} finally {
				daoSession.close();
			}
			
			// The session's earlier self-payments are followed by this one, and the list becomes
			// the new cost's payment history.
			List<CarparkPassSelfPay> selfPayList = new ArrayList<CarparkPassSelfPay>();
			List<CarparkPassSelfPay> existingSelfPayList = passCost.getAlreadyPaidList();
			if(existingSelfPayList != null && !existingSelfPayList.isEmpty()){
				selfPayList.addAll(existingSelfPayList);
			}
			
			selfPayList.add(sefPay);
			
			int lastIndex = selfPayList.size() - 1;
			// A clone is adjusted so the stored record in the list keeps its original
			// already_paid.
			CarparkPassSelfPay selfPay = selfPayList.get(lastIndex).clone();
			
			//自助支付的已支付金额
			BigDecimal alreadyPaidSum = Constants.MONEY_ZERO;
			// Example: earlier self-payments of 5.00 and 3.00 with a recorded already_paid of 6.00
			// raise already_paid to 8.00.
			for(int i = 0; i < lastIndex; i++){
				CarparkPassSelfPay paidSelfPay = selfPayList.get(i);
				if(paidSelfPay.getPaid_amount() != null)
					alreadyPaidSum = alreadyPaidSum.add(paidSelfPay.getPaid_amount());
			}
			//已缴金额不少于之前所有自助支付的总和
			if(selfPay.getAlready_paid() == null || selfPay.getAlready_paid().doubleValue() < alreadyPaidSum.doubleValue())
				selfPay.setAlready_paid(alreadyPaidSum);
			
			// The new cost copies the charging fields of this payment record; the discount list
			// comes from the previous cost.
			Cost cost = new Cost();
			cost.setShouldCharged(selfPay.getShould_charge());
			cost.setPeriod_multi_start(selfPay.getPeriod_multi_start());
			cost.setPeriod_multi_received(selfPay.getPeriod_multi_received());
			cost.setPeriod_multi_free(selfPay.getPeriod_multi_free());
			cost.setNext_period_multi_start(selfPay.getNext_period_multi_start());
			cost.setNext_period_multi_cur(selfPay.getNext_period_multi_cur());
			cost.setDiscountMoney(selfPay.getDiscount_money());
			cost.setCharge_start_time(selfPay.getCharge_start_time());
			cost.setChargeTimeMinutes(selfPay.getCharge_time_length());
			cost.setChargeDetail(new HashMap<>());
			// Example: paying 12.00 on top of 8.00 already paid sets the cost's already_paid to
			// 20.00.
			BigDecimal money = selfPay.getPaid_amount();
			if(selfPay.getAlready_paid() != null && selfPay.getAlready_paid().doubleValue() > 0.0){
				//加上之前已缴的金额
				money = money.add(selfPay.getAlready_paid());
			}
			cost.setAlready_paid(money);
			cost.setAlready_paid_method(selfPay.getPaid_method());
			cost.setAlready_paid_scene(selfPay.getPay_scene());
			cost.setAlready_paid_time(selfPay.getPaid_time());
			cost.setAlready_paid_charge_org(selfPay.getCharge_org());
			//将历史记录和本次自助支付记录加入新的费用
			cost.setAlreadyPaidList(selfPayList);
			cost.setCash(cost.getActualCharge());
			cost.setDiscountList(passCost.getDiscountList());
			//实际费用, 现金和余额
			BigDecimal actualCharge = cost.getActualCharge();
			// For pass type 1 the remaining charge is deducted from the passport balance when the
			// balance covers all of it; otherwise it stays as cash.
			if(session.getPassportType().getPass_type().intValue() == 1){
				//若是储值卡, 再次尝试从余额中扣除
				if(session.getPassport().getBalance()!=null&&session.getPassport().getBalance().doubleValue() >= actualCharge.doubleValue()){
					//可以全额扣除
					cost.setDeduct_money(actualCharge);
					cost.setCash(Cost.ZERO);
					//若余额小于费用, 则不扣除, 需要维护现金
				}else{
					cost.setCash(actualCharge);
					cost.setDeduct_money(Cost.ZERO);
				}
			}else{
				//普通卡完全现金支付
				cost.setCash(actualCharge);
				cost.setDeduct_money(Cost.ZERO);
			}
			
			// Replaces the cost that handlePlayCostEvent and checkPreparePaymentSession read, so
			// the next Purchase charges only what remains.
			session.setAttribute("pass_cost", cost);
			
			//信息通知
			StringBuilder sbr = new StringBuilder();
			// Notification text for the InformationEvent; for medium type 6 the plate is shown,
			// otherwise the passport number.
			sbr.append("Self payment successful");
			if(sefPay.getPaid_amount() != null)
				sbr.append(L.get("paymentAmount")).append(": ").append(sefPay.getPaid_amount() );
			if(sefPay.getPaid_time() != null)
				sbr.append(", ").append(L.get("paymentTime")).append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sefPay.getPaid_time()));
			if(session.getReadPassportNumberEvent().getPassportMediumType() == 6){
				sbr.append(", ").append(L.get("plateNumber")).append(": ").append(session.getPassPlate());
			}else{
				sbr.append(", ").append(L.get("cardNo")).append(": ").append(session.getReadPassportNumberEvent().getPassportNumber());
			}
			
			InformationEvent infoEvent = new InformationEvent(session, sbr.toString(), 1, 10000);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(infoEvent);
			
			// Runs only after the commit above succeeded.
			if (dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
				applicationService.asynTryRunDispatchTask(dispatchTaskList);
			}
			
			// Nothing left to pay confirms the pass. Otherwise SelfPaySuccessEvent is raised,
			// which this class receives too; currentPaymentSession is already null by then, so it
			// does not cancel anything.
			if(cost.getCash().doubleValue() <= 0.0){
				//无需再付现金,确认通行
				checkIsConfirmSession(session,cost,sefPay);
				
			} else {
				//自助缴费成功,仍需付款
				SelfPaySuccessEvent  event=new SelfPaySuccessEvent(session,sefPay,false);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
			}
			
			
		} catch (Throwable ex) {
			LogUtil.getLog().error(ex.getMessage(),ex);
		}
	}
	
	
	/**
	 * Confirms a session still in OPEN_DIALOG or WAIT_PAY. WAIT_PAY locks on the session's filter
	 * lock; OPEN_DIALOG takes a key lock for channel and session from the key lock manager,
	 * released in finally. The state is checked again inside the lock, and the pass dialog is
	 * closed whether the filters succeed or fail.
	 */
	private static void checkIsConfirmSession(PassSession session,Cost cost,CarparkPassSelfPay sefPay){
		if (session.getSessionState()==SessionState.OPEN_DIALOG || session.getSessionState()==SessionState.WAIT_PAY){
			KeyLockManager keyLockManager=null;
			final Object lock;
			if (session.getSessionState()==SessionState.WAIT_PAY){
				lock=session.getExeFilterLock();
			}else{
				keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
				lock=ServiceUtil.getConfirmDialogHandelrLock(keyLockManager, session.getPassChannel().getChannelNo(), session.getSessionId());
			} 
			try {
				synchronized (lock) {
					//可能已经其它地方处理了
					if (session.getSessionState()==SessionState.OPEN_DIALOG || session.getSessionState()==SessionState.WAIT_PAY){
						try {
							// Filters resume after the session's confirm filter when one is set,
							// otherwise from the save-data filter.
							if (session.getConfirmPassFilter()!=null){
								ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session,session.getConfirmPassFilter());
							}else{
								ServiceUtil.getServiceContext().getPassFilterChain().excecutePassFilterAndBehind(session, ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter());
							}
						} catch (Exception ex) {
							ServiceLog.getLog().warn("Save data exception",ex);
							//处理出现异常 
							session.removeCancelPassRecord();
							session.setAttribute("GUI_CANCEL", Boolean.TRUE);
							session.setSessionState(SessionState.CANCELED);
							
							final String message=new StringBuilder(String.valueOf(session.getPassChannel().getChannel().getChannel_name())).append(": ").append(L.get("internalError")).toString();
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,message,4));
						} finally {
							ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
							if (callback!=null){
								callback.doClosePassDialog(session);
							}
						}
					}
				}
			} finally {
				if (keyLockManager!=null){
					keyLockManager.releaseLock(lock);
				}
			}
		}
	}
	

	/**
	 * true:已正常连接
	 * false:未连接
	 */
	@Override
	public boolean isWorkingProperly() {
		// True once a handshake succeeds or any packet arrives; onDisconnect sets it back to
		// false.
		return connected;
	}

	@Override
	public Equipment getEquipment() {
		return equipment;
	}

	@Override
	public EquipmentDriver getDriver() {
		return driver;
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
		 return isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
	}

	@Override
	public <T extends EquipmentAction> T getParentEquipmentAction() {
		// This equipment has no parent action.
		return null;
	}

	@Override
	public <R> OperationFuture<R> doAction(String anctionName,Map<?, ?> paramMap) {
		final OperationFutureHandler<R> future=ServiceUtil.getServiceContext().createOperationFuture();
		future.setException(new UnsupportedOperationException(new StringBuilder("action:").append(anctionName).append(" not supported yet!").toString()));
		return future;
	}

	@Override
	public boolean isSupportAction(String anctionName) {
		return false;
	}

	@Override
	public Collection<String> getSupportActionNames() {
		return Collections.emptyList();
	}
	
	/**
	 * Sends a QueryTransaction with command 1 and waits for a command-2 reply of type
	 * QueryTransaction or Purchase carrying the same TransIndexCode. An empty code fails the
	 * future without sending.
	 */
	private OperationFuture<WizarPosResponse> queryQueryTransaction(IoSession session,final String TransIndexCode,long waitTimeoutMills){
		final OperationFutureHandler<WizarPosResponse> future=ServiceUtil.getServiceContext().createOperationFuture();
		if (TransIndexCode==null || TransIndexCode.length()==0){
			future.setException(new NullPointerException("TransIndexCode is null or empty"));
			return future;
		}
		WizarPosRequest request=new WizarPosRequest();
		request.TransType="QueryTransaction";
		request.TransIndexCode=TransIndexCode;
		request.OriTransIndexCode=TransIndexCode;
		String content=ServiceUtil.getHtmlEscapingGson().toJson(request);
		byte[] reqContect=content.getBytes(StandardCharsets.UTF_8);
		final WizarPosPacket sendPacket=new WizarPosPacket(1, createReqSeq(), reqContect);
		
		doRequest(session, new SendEntry<WizarPosResponse>(sendPacket, future, waitTimeoutMills) {
			
			@Override
			public boolean isMatchResponse(WizarPosPacket reponsePacket) {
				if (reponsePacket.getCtrl_cmd()==2 && reponsePacket.getWizarPosResponse()!=null 
						&& ("QueryTransaction".equals(reponsePacket.getWizarPosResponse().TransType) || "Purchase".equals(reponsePacket.getWizarPosResponse().TransType)) 
						&& TransIndexCode.equals(reponsePacket.getWizarPosResponse().TransIndexCode)){
					return true;
				}
				return false;
			}
			
			@Override
			public WizarPosResponse parseResponse(WizarPosPacket reponsePacket) {
				return reponsePacket.getWizarPosResponse();
			}
		});
		return future;
	}
	
	/**
	 * Sends command 241 with 4 random bytes and succeeds when a command-242 packet echoes the same
	 * bytes. A match always gives TRUE, so failure only comes from a timeout or a write error, and
	 * the wait is at least 5 seconds.
	 */
	private OperationFuture<Boolean> handshake(IoSession session,long waitTimeoutMills){
		final OperationFutureHandler<Boolean> future=ServiceUtil.getServiceContext().createOperationFuture();
		byte[] reqContect=new byte[4];
		synchronized (random) {
			random.nextBytes(reqContect);
		}
		if (waitTimeoutMills<5000L){
			waitTimeoutMills=5000L;
		}
		final WizarPosPacket handshakePacket=new WizarPosPacket(241, createReqSeq(), reqContect);
		doRequest(session, new SendEntry<Boolean>(handshakePacket, future, waitTimeoutMills) {
			
			@Override
			public boolean isMatchResponse(WizarPosPacket reponsePacket) {
				if (reponsePacket.getCtrl_cmd()==242 && Arrays.equals(sendPacket.getContent(), reponsePacket.getContent())){
					return true;
				}
				return false;
			}
			
			@Override
			public Boolean parseResponse(WizarPosPacket reponsePacket) {
				return Boolean.TRUE;
			}
		});
		return future;
	}
	
	
	/**
	 * 发送取消指令,结果为对端是否已取消
	 * 
	 * @param session
	 * @param waitTimeoutMills
	 * @return
	 */
	private OperationFuture<Boolean> sendCancel(IoSession session,long waitTimeoutMills){
		// Sends command 193 with empty content, and any command-194 packet answers it. The result
		// is the reply's cancelled field, or FALSE if absent. With zero wait, as in disconnect,
		// the future gives TRUE as soon as the write succeeds.
		final OperationFutureHandler<Boolean> future=ServiceUtil.getServiceContext().createOperationFuture();
		final WizarPosPacket sendPacket=new WizarPosPacket(193,createReqSeq(), new byte[0]);
		
		
		doRequest(session, new SendEntry<Boolean>(sendPacket, future, waitTimeoutMills) {
			
			@Override
			public boolean isMatchResponse(WizarPosPacket reponsePacket) {
				if (reponsePacket.getCtrl_cmd()==194){
					return true;
				}
				return false;
			}
			
			@Override
			public Boolean parseResponse(WizarPosPacket reponsePacket) {
				if (reponsePacket.getWizarPosResponse()!=null && reponsePacket.getWizarPosResponse().cancelled !=null) {
					return reponsePacket.getWizarPosResponse().cancelled;
				} else {
					return Boolean.FALSE;
				} 
			}
		});
		return future;
	}
	
	
	@Override
	public int[] getIntestEventId() {
		return new int[]{7164, 9212, 5884, 9468, 102};
	}
	
	/**
	 * The equipment's first channel number; events for any other channel are ignored.
	 */
	public String getPassChannelNo(){
		final List<String> channelNos=getEquipment().getChannelNos();
		if(channelNos!=null && !channelNos.isEmpty()){
			return channelNos.get(0);
		} else {
			return null;
		}
	}
	
	public PassChannel getPassChannel(){
		final String channelNo=getPassChannelNo();
		if (channelNo!=null && channelNo.length()>0){
			return ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		} else {
			return null;
		}
	}
	
	
	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		if(event instanceof PassSessionStateChangedEvent){
			handlePassSessionStateChangedEvent((PassSessionStateChangedEvent)event);
		}else if(event instanceof PlayCostEvent){
			handlePlayCostEvent((PlayCostEvent)event);
		} else if (event instanceof SelfPaySuccessEvent){
			handleSelfPaySuccessEvent((SelfPaySuccessEvent)event);
		} else if(event instanceof CarLeftEventSessionEvent){
			handleCarLeftEventSessionEvent((CarLeftEventSessionEvent)event);
		} else if(event instanceof VehicleDetectorEvent){
			handleVehicleDetectorEvent((VehicleDetectorEvent)event);
		}
	}
	
	/**
	 * Called when a cost is shown for a session on this channel. If the session needs cash, is an
	 * entry pay or has a presence record, is in OPEN_DIALOG or WAIT_PAY and the car has not left,
	 * it becomes preparePaymentSession. A payment or swipe in progress is then cancelled, or, when
	 * idle, a handshake leads to the Purchase.
	 */
	private void handlePlayCostEvent(PlayCostEvent event){
		if (stopped){
			return;
		}
		final PassSession passesion=event.getPassSession();
		if(passesion==null){
			return;
		}
		if (!passesion.getPassChannel().getChannelNo().equals(getPassChannelNo())){
			return;
		}
		//支持 OPEN_DIALOG,WAIT_PAY 模式
		Cost cost=(Cost)passesion.getAttribute("pass_cost");
 		if(cost==null){
			return;
		}
		final BigDecimal money=cost.getCash();
 		if (money==null || money.doubleValue()<=0){
			return;
		}
 		
 		final  CurrencyCode currencyCode=getCurrencyCode();
		if (currencyCode==null){
			return;
		}
		// Example: 12.34 in a 2-digit currency gives 1234; a result of 0 stops processing.
		final long payMoney=getPayMoney(money, currencyCode);
		if (payMoney<=0){
			return;
		}
		

		if (isEnterPay(passesion) || getEnterRecord(passesion)!=null) {
			
		} else {
			return;
		}
		
		//必须要对话框或付款模式
		if (passesion.getSessionState()!=SessionState.OPEN_DIALOG && passesion.getSessionState()!=SessionState.WAIT_PAY) {
			return;
		}
		
		if (passesion.getCarLeftEvent()!=null){
			return;
		}
		
		synchronized (this) {
			if (stopped){
				return;
			}
			// Without a live session the payment is only remembered; the handshake after
			// reconnecting sends it.
			final IoSession session=iosession;
			if (session==null || !session.isConnected()){
				//保存处理最后一个可以发送付款请求的 PaySession记录
				preparePaymentSession=passesion;
				return;
			}
			// An identical request for the same session sent under 10 seconds ago is kept. For
			// example, 1500 sent 4 seconds ago stays pending, while a changed amount of 1600 goes
			// on to cancel it.
			if (posWorkStatus==POS_STATUS_WAIT_PAYMENT){
				WizarPosRequest req=currentPaymentRequest;
				if (currentPaymentSession==passesion && req!=null && currencyCode.getNum().equals(req.CurrencyCode) && String.valueOf(payMoney).equals(req.TransAmount) 
						&& (ServiceUtil.getServiceContext().currentTimeMillis()-POS_STATUS_WAIT_PAYMENT_MILLS)<10000L) {
					//可以保留当前的未处理完的操作
					return;
				}
			}
			preparePaymentSession=passesion;
			// A cancel clears the way; the Purchase for the remembered session follows only after
			// a later handshake succeeds.
			if (posWorkStatus==POS_STATUS_WAIT_PAYMENT || posWorkStatus==POS_STATUS_WAIT_SWIPE){
				//正等待刷卡或等待付款结果时,取消之前的执行，并保留本次支付记录
				checkAndSendCancel(session);
			} else if (posWorkStatus==POS_STAUTS_IDLE){
				//空闲状态时，先检查 WizarPOS的连接是否正常(避免杆到了却无法刷卡)
				//同时检查 预成功付款会话 是否失败
				long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
				// Example: with 800 ms left the handshake runs in 800 ms and the job waits 2300
				// ms; with 150 ms left the delay is raised to 200 ms and the limit to 1700 ms.
				if (handshakeLimitMills>currentMills){
					final long remainingMills=handshakeLimitMills-currentMills;
					final long delayTime;
					if (remainingMills<200){
						delayTime=200;
					} else {
						delayTime=remainingMills;
					}
					delayHandshake(delayTime, delayTime+1500);
				} else {
					OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
					if (currentHandShakeFuture==null ||  currentHandShakeFuture.isDone()){
						doHandshake(session);
					}
				}
			}
		}
	}
	
	
	/**
	 * Per-equipment key in the shared timeout pool; while present, a cancel was acknowledged and
	 * no further cancel is sent.
	 */
	private String WaitCancelResponeKey(){
		return new StringBuilder("WAITWIZAPOS-CANCELRESPONSE-").append(equipment.getEquipmentNo()).toString();
	}
	
	
	/**
	 * 是否可发送读卡命令
	 * @return
	 */
	private boolean canSendCardSearch(){
		// Same as isNeedSendCardSearch, except it also respects the 5-second hold after a read or
		// purchase.
		if (ServiceUtil.getServiceContext().currentTimeMillis()>=searchCardLimitMills){
			return isNeedSendCardSearch();	
		}
		return false;
	}
	
	/**
	 * 是否需要读卡(已绑定临时通行类型并且存在对应通道)
	 * @return
	 */
	private boolean isNeedSendCardSearch(){
		// Card reading is needed only when a valid temporary passport type is bound and the
		// equipment's first channel resolves to a PassChannel.
		final String bindPassportTypeNo=getBindTempPassportTypeNo();
		if (bindPassportTypeNo!=null && bindPassportTypeNo.length()>0){
			PassChannel passChannel=getPassChannel();
			if (passChannel!=null){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Builds a new order number: the seconds since the fixed epoch, converted by BytesTool,
	 * followed by 10 random bytes, hex-encoded after the prefix. It reads
	 * System.currentTimeMillis, not the service-context clock used elsewhere.
	 */
	private String createWizarPosOrderNo(){
		
		final byte[] randomBytes=new byte[10];
		synchronized (random) {
			random.nextBytes(randomBytes);
		}
		final int secondsSince2025=(int)((System.currentTimeMillis()-MILLS_20250101)/1000L);
		final byte[] timeBytes=BytesTool.intToBytes(secondsSince2025);
		final byte[] orderBytes=new byte[randomBytes.length+timeBytes.length];
		System.arraycopy(timeBytes, 0, orderBytes, 0, timeBytes.length);
		System.arraycopy(randomBytes, 0, orderBytes, timeBytes.length, randomBytes.length);
		
		StringBuilder sbr=new StringBuilder("wpos");
		sbr.append(BytesTool.byteArrayToHexString(orderBytes));
		
		return sbr.toString();
	}
	
	/**
	 * When idle and connected, sends a Purchase for preparePaymentSession if it belongs to this
	 * channel, is still in a pay state, its car has not left and its cash converts to a positive
	 * amount. It returns true once the request is handed to doRequest. The outcome arrives later
	 * as an unsolicited Purchase report.
	 */
	private synchronized boolean checkPreparePaymentSession(){
		if (stopped){
			return false;
		}
		if (posWorkStatus!=POS_STAUTS_IDLE){
			return false;
		}
		IoSession session=iosession;
		if (session==null || !session.isConnected()){
			return false;
		}
		
		final String channelNo=getPassChannelNo();
		
		final PassSession needPaySession=preparePaymentSession;
		if (needPaySession!=null && needPaySession.getPassChannel().getChannelNo().equals(channelNo) 
				&& (needPaySession.getSessionState()==SessionState.OPEN_DIALOG || needPaySession.getSessionState()==SessionState.WAIT_PAY )
				&& needPaySession.getCarLeftEvent()==null){
			// 最后一个 缴费会话 属于当前付款设备端口,并且这种是在  付款界面/付款模式 ,并且车还没有离开
			
			//支持 OPEN_DIALOG,WAIT_PAY 模式
			Cost cost=(Cost)needPaySession.getAttribute("pass_cost");
			if (cost!=null){
				final  CurrencyCode currencyCode=getCurrencyCode();
				if (currencyCode!=null){
					final BigDecimal money=cost.getCash();
					final long payMoney=getPayMoney(money, currencyCode);
					if (payMoney>0){
						
						final WizarPosRequest paymentRequest=new WizarPosRequest();
						paymentRequest.TransType="Purchase";
						paymentRequest.CallerName="Parking fee";
						paymentRequest.TransIndexCode=createWizarPosOrderNo();
						paymentRequest.CurrencyCode=currencyCode.getNum();
						paymentRequest.TransAmount=String.valueOf(payMoney);
						
						String content=ServiceUtil.getHtmlEscapingGson().toJson(paymentRequest);
						byte[] reqContect=content.getBytes(StandardCharsets.UTF_8);
						final WizarPosPacket sendPacket=new WizarPosPacket(1, createReqSeq(), reqContect);
						
						//进入付款检测模式
						posWorkStatus=POS_STATUS_WAIT_PAYMENT;
						final OperationFutureHandler<Boolean>  sendFuture=ServiceUtil.getServiceContext().createOperationFuture();
						currentPaymentRequest=paymentRequest;
						currentPaymentSession=needPaySession;
						POS_STATUS_WAIT_PAYMENT_MILLS	=ServiceUtil.getServiceContext().currentTimeMillis();
						doRequest(session, new SendEntry<Boolean>(sendPacket, sendFuture, 0) {
							
							@Override
							public boolean isMatchResponse(
									WizarPosPacket reponsePacket) {
								return false;
							}
							
							@Override
							public Boolean parseResponse(WizarPosPacket reponsePacket) {
								return Boolean.TRUE;
							}
						});
						return true;
					}
				}
			}
		}
		return false;
		
	}
	
	
	
	/**
	 * When idle and connected, sends a ReadCard with zero wait and enters swipe mode; the card
	 * number arrives later as an unsolicited report.
	 */
	private synchronized void enableSearchCardMode(){
		if (stopped){
			return;
		}
		if (posWorkStatus!=POS_STAUTS_IDLE){
			return;
		}
		WizarPosRequest request=new WizarPosRequest();
		request.TransType="ReadCard";
		String content=ServiceUtil.getHtmlEscapingGson().toJson(request);
		byte[] reqContect=content.getBytes(StandardCharsets.UTF_8);
		final WizarPosPacket sendPacket=new WizarPosPacket(1, createReqSeq(), reqContect);
		
		final IoSession session=iosession;
		if (session==null || !session.isConnected()){
			return;
		}
		//进入刷卡检测模式
		posWorkStatus=POS_STATUS_WAIT_SWIPE;
		// Start of the 190-second swipe timeout checked by doJobRun.
		POS_STATUS_WAIT_SWIPE_MIILS=ServiceUtil.getServiceContext().currentTimeMillis();
		final OperationFutureHandler<Boolean>  sendFuture=ServiceUtil.getServiceContext().createOperationFuture();
		doRequest(session, new SendEntry<Boolean>(sendPacket, sendFuture, 0) {
			
			@Override
			public boolean isMatchResponse(WizarPosPacket reponsePacket) {
				return false;
			}

			@Override
			public Boolean parseResponse(WizarPosPacket reponsePacket) {
				return Boolean.TRUE;
			}
		});
		
	}

	
	
	/**
	 * Reads tempParkingPassType from the equipment config. It is returned only when it is
	 * non-empty, not "0", and names a cached passport type with pass_type 0 and use_muti_car 0;
	 * otherwise the result is null.
	 */
	private String getBindTempPassportTypeNo(){
		final String bindPassportTypeNo =equipment.getEquipmentConfig().getConfigValue("tempParkingPassType");
		if (bindPassportTypeNo!=null && bindPassportTypeNo.length()>0 && !"0".equals(bindPassportTypeNo)){
			// 可以绑定人员通行类型
			final Map<String, CarparkPassportType> passportTyes=ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			final CarparkPassportType passportType=passportTyes==null ? null : passportTyes.get(bindPassportTypeNo);
			
			if (passportType!=null && passportType.getPass_type()!=null && passportType.getPass_type().intValue()==0
					&& passportType.getUse_muti_car()!=null && passportType.getUse_muti_car().intValue()==0) {
				//需要一个卡对应一辆车辆
				return bindPassportTypeNo;
			}
			
		} 
		return null;
	}
	
	
	/**
	 * After the terminal acknowledges a cancel, holds off further cancels for 10 seconds and
	 * registers the wait key for 5 seconds. If no report has reset cancelLimitMills by then,
	 * canncelCheckHandshake runs, because a report zeroes it and a newer cancel changes it.
	 */
	private void startWaitCancelResponeWhenCancelSuccess(){
			
			final long expectedCancelLimitMills=ServiceUtil.getServiceContext().currentTimeMillis()+10000L;
			
			this.cancelLimitMills=expectedCancelLimitMills;
			//创建一个检测等待
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(WaitCancelResponeKey(), Boolean.TRUE, new TimeoutObjectPool.TimeoutCallback() {
				
				@Override
				public void onTimeout(Object key, Object value) throws Exception {
					if (expectedCancelLimitMills==cancelLimitMills){
						canncelCheckHandshake(expectedCancelLimitMills);
					}
				}
			},5,TimeUnit.SECONDS);
	}
	
	
	
	/**
	 * Last step of the cancel sequence. If the terminal is still busy and this cancel's limit is
	 * unchanged, a handshake is sent, and its success returns the device to idle. The limit is
	 * pushed 10 seconds on so no new cancel starts meanwhile.
	 */
	private synchronized void canncelCheckHandshake(final long expectedCancelLimitMills){
		if (expectedCancelLimitMills!=this.cancelLimitMills){
			return;
		}
		if (stopped){
			return;
		}
		if (expectedCancelLimitMills==this.cancelLimitMills && (posWorkStatus==POS_STATUS_WAIT_PAYMENT || posWorkStatus==POS_STATUS_WAIT_SWIPE)){
			OperationFuture<Boolean> currentHandShakeFuture=handShakeFuture;
			if (currentHandShakeFuture==null ||  currentHandShakeFuture.isDone()){
				//3步：已经发送了 cancel,再发送 handshake
				IoSession session=iosession;
				if (session==null || !session.isConnected()){
					return;
				}
				cancelLimitMills=ServiceUtil.getServiceContext().currentTimeMillis()+10000L;
				doHandshake(session);
			}
		}
	}
	
	/**
	 * 尝试发送  request cancel 
	 * 
	 * 延伸 cancelLimitMills 时间
	 * 
	 * 步骤1
	 * @param session
	 */
	private synchronized void checkAndSendCancel(final IoSession session){
		
		// Step 1: only while swiping or paying, and only once the previous cancel's 10-second hold
		// has passed and no acknowledged cancel is waiting. Step 2 sends the cancel with a
		// 7-second reply wait. expectedCancelLimitMills acts as a token, so callbacks from an
		// older cancel do nothing once cancelLimitMills changes.
		if (posWorkStatus==POS_STATUS_WAIT_PAYMENT || posWorkStatus==POS_STATUS_WAIT_SWIPE){
			
			final long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
			if (currentMills<cancelLimitMills){
				return;
			}
			
			final Object cancelWaitKey=ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(WaitCancelResponeKey());
			
			final long expectedCancelLimitMills=currentMills+10000L;
			if (cancelWaitKey==null){
				this.cancelLimitMills=expectedCancelLimitMills;
				
				//步骤2
				final OperationFuture<Boolean> cancellingFuture=sendCancel(session, 7000L);
				// Example: cancel at time t sets the limit to t+10000. A reply with cancelled true
				// at t+300 starts the 5-second wait, and without a report by t+5300 a handshake is
				// sent. A failed or timed-out cancel goes to the handshake straight away.
				cancellingFuture.addCompleteListener(new OperationFuture.CompleteListener<Boolean>() {
					
					@Override
					public void operationComplete(OperationFuture<Boolean> f) {
						if (f.isCancelled() || f.getException()!=null){
							if(expectedCancelLimitMills==WizarPosAction.this.cancelLimitMills){
								//步骤3
								canncelCheckHandshake(expectedCancelLimitMills);
							}
						}else{
							//已发送
							if (expectedCancelLimitMills==WizarPosAction.this.cancelLimitMills){
								// The listener runs outside this method's lock, so it takes the
								// lock and checks the token again.
								synchronized (WizarPosAction.this) {
									if (stopped){
										return;
									}
									if (expectedCancelLimitMills==WizarPosAction.this.cancelLimitMills){
										
										if (f.getResult()!=null && f.getResult().booleanValue()){
											// cancel命令发送成功,需要收到 cancel 响应才算,在收到之前，不可发送其它的 cancel命令
											if (posWorkStatus==POS_STATUS_WAIT_PAYMENT || posWorkStatus==POS_STATUS_WAIT_SWIPE){
												startWaitCancelResponeWhenCancelSuccess();
											} else {
												cancelLimitMills=0L;
											}
										} else {
											//可能读卡已经成功或支付已经成功，这时不需要等待Cancel成功了
											cancelLimitMills=0L;
										}
										
									}
								}
							}
						}
					}
					
					@Override
					public void waitCompleteTimeout() {
						if(expectedCancelLimitMills==WizarPosAction.this.cancelLimitMills){
							//步骤3
							canncelCheckHandshake(expectedCancelLimitMills);
						}
					}
				});
			}
		}
			
	}
	
	
	public CurrencyCode getCurrencyCode(){
		return ServiceUtil.getServiceContext().getCurrencyCode();
	}
	
	/**
	 * 获取当前付款币种的最小支付金额
	 * @param currencyCode 
	 * @param money
	 * @return
	 */
	public long getPayMoney(final BigDecimal money,final CurrencyCode currencyCode){
		// Converts a major-unit amount to minor units by multiplying by 10 to the currency's
		// digits; longValue drops the extra decimals. For example, 12.345 at 2 digits gives 1234.
		// Null, zero, negative, a missing currency or more than 4 digits give 0.
		if (currencyCode==null){
			//未设置币种
			return 0;
		}
		if (money!=null && money.doubleValue()>0){
			long payMoney;
			if (currencyCode.getDigits()==0){
				payMoney=money.longValue();
			} else if (currencyCode.getDigits()==1){
				payMoney=money.multiply(new BigDecimal("10")).longValue();
			} else if (currencyCode.getDigits()==2){
				//2位小数
				payMoney=money.multiply(new BigDecimal("100")).longValue();
			}  else if (currencyCode.getDigits()==3){
				//三位小数
				payMoney=money.multiply(new BigDecimal("1000")).longValue();
			} else if (currencyCode.getDigits()==4){
				//四位小数
				payMoney=money.multiply(new BigDecimal("10000")).longValue();
			} else {
				//不支持这种格式
				payMoney=0;
			}
			return payMoney;
		}
		return 0;
	}

	
	/**
	 * A self-payment completed elsewhere for this channel's session removes it from the pending
	 * slot and cancels a terminal Purchase still running for that session.
	 */
	private void handleSelfPaySuccessEvent(SelfPaySuccessEvent event){
		final PassSession passesion=event.getPassSession();
		if(passesion==null){
			return;
		}
		if (!passesion.getPassChannel().getChannelNo().equals(getPassChannelNo())){
			return;
		}
		synchronized (this) {
			if (preparePaymentSession==passesion){
				preparePaymentSession=null;
			}
			if (posWorkStatus==POS_STATUS_WAIT_PAYMENT && currentPaymentSession==passesion){
				IoSession session=iosession;
				if (session!=null && session.isConnected()){
					checkAndSendCancel(session);
				}
			}
		}
	}

	
	
	/**
	 * A cancelled session is dropped and its own running Purchase is cancelled. A move into
	 * WAIT_CAR_LEAVE from OPEN_DIALOG, WAIT_PAY or PROCESSING clears any pending session and
	 * cancels any running Purchase, whichever session it belongs to.
	 */
	private void handlePassSessionStateChangedEvent(PassSessionStateChangedEvent event){
		final PassSession passesion=event.getPassSession();
		if(passesion==null){
			return;
		}
		if (!passesion.getPassChannel().getChannelNo().equals(getPassChannelNo())){
			return;
		}
		synchronized (this) {
			if (event.getNewSessionState() == SessionState.CANCELED){
				if (preparePaymentSession==passesion){
					preparePaymentSession=null;
				}
				if (posWorkStatus==POS_STATUS_WAIT_PAYMENT && currentPaymentSession==passesion){
					IoSession session=iosession;
					if (session!=null && session.isConnected()){
						checkAndSendCancel(session);
					}
				}
			} else if (event.getNewSessionState() == SessionState.WAIT_CAR_LEAVE && (event.getOldSessionState()==SessionState.OPEN_DIALOG || event.getOldSessionState()==SessionState.WAIT_PAY || event.getOldSessionState()==SessionState.PROCESSING)) {
				//付款模式,对话框模式进入 等待车辆离开 时允许发送指令取消
				preparePaymentSession=null;
				if (posWorkStatus==POS_STATUS_WAIT_PAYMENT){
					IoSession session=iosession;
					if (session!=null && session.isConnected()){
						checkAndSendCancel(session);
					}
				}
			}
		}
	}

	/**
	 * Once the car has left, its session is no longer charged and its running Purchase is
	 * cancelled.
	 */
	private void handleCarLeftEventSessionEvent(CarLeftEventSessionEvent event){
		final PassSession passSession=event.getPassSession();
		if(passSession==null){
			return;
		}
		if (!passSession.getPassChannel().getChannelNo().equals(getPassChannelNo())){
			return;
		}
		synchronized (this) {
			if (preparePaymentSession==passSession){
				preparePaymentSession=null;
			}
			if (posWorkStatus==POS_STATUS_WAIT_PAYMENT && currentPaymentSession==passSession){
				IoSession session=iosession;
				if (session!=null && session.isConnected()){
					checkAndSendCancel(session);
				}
			}
		}
	}
	
	/**
	 * The channel comes from the event, or else from the source equipment's first channel. For
	 * type 0 with a press value other than 1, any pending session is dropped and any running
	 * Purchase is cancelled.
	 */
	private void handleVehicleDetectorEvent(VehicleDetectorEvent event) {
		final Equipment sourceEquipment=(Equipment)event.getSource();
		String channelNo=event.getChannelNo();
		if (channelNo==null || channelNo.length()==0){
			List<String> channelNos=sourceEquipment.getChannelNos();
			if (channelNos==null || channelNos.isEmpty()){
				//没有对应的过车设备
				return;
			}
			channelNo=channelNos.get(0);
		}
		if (channelNo==null || channelNo.length()==0 || !channelNo.equals(getPassChannelNo())){
			return;
		}
		if (event.getType()==0 && event.getPressValue()!=1){
			//车离开了线圈,如果当前正在付款，取消付款
			synchronized (this) {
				preparePaymentSession=null;
				if (posWorkStatus==POS_STATUS_WAIT_PAYMENT){
					IoSession session=iosession;
					if (session!=null && session.isConnected()){
						checkAndSendCancel(session);
					}
				}
			}
		}
	}

}
