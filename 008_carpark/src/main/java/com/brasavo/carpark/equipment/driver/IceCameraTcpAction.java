/*
 * Drives a networked plate-recognition camera for the carpark service. It keeps one of two links
 * to the camera: a persistent TCP alarm session on port 8200, or an IceCameraTcp2Connection. The
 * link is chosen from configuration or by probing both. Each command runs as its own short-lived
 * TCP exchange on port 8117 through OptRequestEntry. A scheduled job calls
 * checkHandleRevConnHandler every 3 s to choose, check and rebuild the link, and a second job
 * polls the camera's inputs to raise vehicle-detector, barrier-state and IO-state events. Plate
 * results arrive either as type-8194 packages on the alarm session or through onLprResult, are
 * saved to dated picture folders and thrown as CameraEvent, while RS485 data and black/white-list
 * syncing ride on the same command path.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateAction;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.CameraEvent;
import com.brasavo.carpark.event.equipment.EquipmentIoStateEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CancelAdvice;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CancelException;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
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
 * Serves as the MINA IoHandler and package handler for the alarm session, the callback for the
 * SDK-style connection, and the implementation of the plate-camera, serial, barrier and input-IO
 * action interfaces. Calls made from outside through those interfaces mostly end in doOptRequest.
 * Incoming data ends in handlerPackage, onLprResult or onRs485Data.
 */
public class IceCameraTcpAction  extends AbstractEquipmentAction
        implements IceCameraTcp2Connection.IceCameraTcp2ConnectionCallback, PlateRegCameraAction, CameraUartAction, RoadBarrierAction, IoHandler, IceCameraTcpProtocol.IceCameraPackageHandler, ServiceAction, InputIoDetectedAction{
    /**
     * Carries one command exchange from start to end. It connects to the given address with itself
     * as session initializer and connect listener. Once connected, it registers itself in the
     * shared timeout pool with whatever time budget is left, then writes the package. Replies are
     * parsed with its own protocol instance. When the op handler reports completion, the entry
     * leaves the timeout pool, closes the session and sets the result. Every failure path goes
     * through exceptionCaught0, which sets the exception only if the future is not yet done.
     */
    private static class OptRequestEntry<R> extends IoHandlerAdapter implements IceOpHandler<R>, IoSessionInitializer<ConnectFuture> , TimeoutObjectPool.TimeoutCallback, IoFutureListener<IoFuture>, CancelAdvice, IceCameraTcpProtocol.IceCameraPackageHandler{
        private OperationFutureHandler<R> fa;
        private IceOpHandler<R> opHandler;
        private String opName;
        private IceCameraTcpProtocol.IceCameraPackage sendPackage;
        private ConnectFuture connectFuture;
        private long timeoutMills;
        private long connectMills;
        private IceCameraTcpProtocol protocol;
        /**
         * Makes sure the warning for a failed operation is logged once, even when several failure
         * paths fire for the same exchange, such as a timeout followed by a session exception.
         */
        private boolean loggedException = false;
        private volatile IoSession ioSession;
        /**
         * Both the future and the package are required. Any timeout below 6000 ms is raised to
         * 6000, so a 3000 ms request still waits 6 s, while an 8000 ms request keeps 8000. The
         * start time is taken here so that time spent connecting is later taken out of that
         * budget. The entry is also registered as the future's cancel advice, so cancelling the
         * future reaches cancel() below.
         */
        public OptRequestEntry(OperationFutureHandler<R> fa,IceOpHandler<R> opHandler, long timeoutMills, String opName, IceCameraTcpProtocol.IceCameraPackage sendPackage) {
            if(fa == null || sendPackage == null){
                throw new NullPointerException();
            }
            if(opName == null){
                opName = "";
            }
            this.fa = fa;
            this.opHandler = opHandler;
            this.opName = opName;
            this.sendPackage = sendPackage;
            if(timeoutMills < 6000){
                timeoutMills = 6000;
            }
            this.timeoutMills = timeoutMills;
            protocol = new IceCameraTcpProtocol(opName);
            fa.setCancelAdvice(this);
            connectMills = ServiceUtil.getServiceContext().currentTimeMillis();
        }
        /**
         * Connects at most once, because the connect future is kept and a second call does
         * nothing. A connector that throws straight away is treated like a failed connect: it goes
         * to exceptionCaught0 with no session, which fails the future at once.
         */
        private void doRequest(InetSocketAddress address){
            if(connectFuture == null){
                try {
                    this.connectFuture = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector().connect(address, this);
                    this.connectFuture.addListener(this);
                }catch (Throwable ex){
                    exceptionCaught0(null , ex);
                }
            }
        }
        /**
         * True only from the moment onConnectComplete registers the entry in the timeout pool
         * until the first of timeout, success or failure. It is volatile because those paths run
         * on different threads. Each path clears it before calling removeObject, so the entry is
         * removed from the pool only once.
         */
        private volatile boolean addTimeoutPool;
        /**
         * Tears down in a fixed order: leave the timeout pool, close the session, log once, then
         * fail the future. The session falls back to the one captured in initializeSession when
         * the caller has none. Nested finally blocks let every later step run even if an earlier
         * one throws.
         */
        private void exceptionCaught0(IoSession session, Throwable e){
            try {
                try{
                    if(addTimeoutPool){
                        addTimeoutPool = false;
                        ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this);
                    }
                }catch (Exception ex){
                }finally {
                    try{
                        if(session == null){
                            session = ioSession;
                        }
                        if (session != null && session.isConnected() && !session.isClosing()) {
                            session.close(true);
                        }
                    }catch(Exception ex){
                    }
                }
            }finally {
                try {
                    if (!loggedException) {
                        loggedException = true;
                        ServiceLog.getLog().warn(new StringBuilder().append(opName).append(", operation error, cause: ").append(e.getMessage()).toString());
                    }
                }catch (Exception ex2){

                }finally {
                    // Keeps the first outcome: a late error, such as a close failure after a reply
                    // was accepted, does not overwrite a result that was already set.
                    if(!fa.isDone()){
                        fa.setException(e);
                    }
                }
            }
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable e) throws Exception {
            exceptionCaught0(session, e);
        }
        /**
         * Nothing completes the future here. If the camera closes the link before a full reply
         * arrives, the outcome comes from the timeout pool through onTimeout.
         */
        @Override
        public void sessionClosed(IoSession session) throws Exception {
        }
        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            // Each entry owns its own IceCameraTcpProtocol instance, so bytes from different
            // commands never pass through the same parser. The parser calls back
            // handlerPackage(package, session) for each package it decodes.
            IoBuffer buf = (IoBuffer) message;
            if(buf == null){
                return;
            }
            this.protocol.parse(buf, this, session);
        }



        /**
         * Returning true ends the exchange. With no op handler, the first decoded package counts
         * as a complete reply.
         */
        @Override
        public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
            if(opHandler != null){
                return opHandler.handlerPackage(sendP,revP, session);
            }
            return true;
        }
        /**
         * Without an op handler the result is the Integer 0, cast unchecked to R. That value is
         * only meaningful when the caller asked for an Integer.
         */
        @Override
        public R getResult(){
            if(opHandler != null) {
                return opHandler.getResult();
            }
            Integer result = 0;
            return (R) result;
        }
        /**
         * Runs before the connect future completes, so the session is known early. A timeout or
         * exception that comes before onConnectComplete can therefore still close it.
         */
        @Override
        public void initializeSession(IoSession session, ConnectFuture f) {
            session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
            this.ioSession = session;
        }
        /**
         * The pool hands back the session that onConnectComplete registered as the value. The flag
         * is cleared first so that exceptionCaught0 does not try to remove the entry from the pool
         * a second time.
         */
        @Override
        public void onTimeout(Object key, Object value) throws Exception {
            addTimeoutPool = false;
            IoSession session;
            if(value instanceof IoSession){
                session = (IoSession)value;
            }else{
                session = this.ioSession;
            }
            exceptionCaught0(session, new TimeoutException("wait response timeout!"));
        }
        /**
         * The same listener is registered on both the connect future and the write future, so it
         * dispatches on the future's type.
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
         * Checks run in order: connect exception, no session, future already cancelled or done,
         * then remaining budget. Example: a 6100 ms request whose connect took 1500 ms gets 4600
         * ms in the timeout pool. The entry is added to the pool and the flag set before the
         * write. That way, a reply arriving straight after the write still finds the flag set and
         * removes the entry.
         */
        private void onConnectComplete(ConnectFuture f){
            try {
                if (f.getException() != null) {
                    exceptionCaught0(null , f.getException());
                } else if (f.getSession() == null) {
                    exceptionCaught0(null , new IOException("Not connected, or the connection timed out"));
                } else if(fa.isCancelled() || fa.isDone()){
                    exceptionCaught0(f.getSession(), new CancelException("After the connection is successful, it is forced to cancel"));
                }else {
                    long consumeMills = (ServiceUtil.getServiceContext().currentTimeMillis() - connectMills);
                    long newTimeoutMills = timeoutMills - consumeMills;
                    if(newTimeoutMills <= 0){
                        exceptionCaught0(f.getSession(), new TimeoutException("The timeout occurs immediately after the connection is successful. The timeout setting is too short"));
                    }else {
                        ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(this, f.getSession(), this, newTimeoutMills, TimeUnit.MILLISECONDS);
                        this.addTimeoutPool = true;
                        IoBuffer sendBuf = IceCameraTcpProtocol.toSendBuf(sendPackage);
                        WriteFuture wf = f.getSession().write(sendBuf);
                        wf.addListener(this);

                    }
                }
            }catch (Throwable ex){
                exceptionCaught0(this.ioSession, ex);
            }
        }

        /**
         * Only a failed write is handled here. After a successful write the exchange just waits
         * for a reply or for the timeout.
         */
        private void onWriteComplete(WriteFuture f){
            if(f.getException() != null){
                exceptionCaught0(f.getSession(), f.getException());
            }
        }
        /**
         * Only a connect that is still pending can be stopped here. A cancel that lands after the
         * connect is caught by the isCancelled check in onConnectComplete.
         */
        @Override
        public void cancel(boolean mayInterruptIfRunning) {
            if(connectFuture != null && !connectFuture.isDone()){
                connectFuture.cancel();
            }
        }
        /**
         * This is the parser callback for each decoded package. When the handler accepts the
         * package, the entry leaves the timeout pool and closes the session. The result is set in
         * a finally block, so it is delivered even if closing throws. Any exception goes to
         * exceptionCaught, which cannot replace a result that was already set.
         */
        @Override
        public void handlerPackage(IceCameraTcpProtocol.IceCameraPackage p, Object attach) throws Exception {
            IoSession session = (IoSession)attach;
            try {
                if (handlerPackage(this.sendPackage, p, session)) {
                    try{
                        if(addTimeoutPool){
                            addTimeoutPool = false;
                            ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this);
                        }
                    }finally {
                        try {
                            if (session != null && session.isConnected() && !session.isClosing()) {
                                session.close(true);
                            }
                        } finally {
                            fa.setResult(getResult());
                        }
                    }
                }
            }catch (Throwable ex){
                exceptionCaught(session, ex);
            }
        }
    }

    /**
     * Handles commands that are answered only by an acknowledgement. The result is 0 only if the
     * package received has the expected type and status 1, and 1 otherwise. Because it always
     * returns true, the first package received ends the exchange. Example: raising the pole sends
     * type 20581, and a reply of type 20582 with status 1 gives 0.
     */
    private static class SimpleTypeHandler implements IceOpHandler<Integer> {
        /**
         * Starts at 1 so that any reply that does not match counts as failure.
         */
        private int result = 1;
        private int responseType;

        private SimpleTypeHandler(int responseType) {
            this.responseType = responseType;
        }

        @Override
        public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
            if (responseType == revP.getHeadType() && revP.getHeadStatus() == 1) {
                result = 0;
            }
            return true;
        }
        @Override
        public Integer getResult() {
            return result;
        }
    }
	
	
	/**
	 * Session attribute key under which setAlarmSession stores the alarm session's own parser.
	 * messageReceived reads the parser back from this key.
	 */
	private static final String IceCameraTcpProtocolName = IceCameraTcpProtocol.class.getName();

    /**
     * Only stores the equipment and driver and builds the keep-alive helper. No connection is
     * opened until start() is called.
     */
    public IceCameraTcpAction(Equipment equipment,EquipmentDriver driver) {
        setEquipment(equipment);
        setDriver(driver);
        this.iceCameraKeepAliveConnection = new IceCameraKeepAliveConnection();
    }
    /**
     * Each IO poll replaces the whole array rather than writing into it. An array returned here
     * therefore keeps the values of the poll that produced it; before the first poll it reads
     * {1,1}.
     */
    public int[] getLatestInputIoValues(){
        return this.latestInputIoValues;
    }

    /**
     * Port of the persistent alarm session, and of the reachability probe in
     * selectConnectProtocol.
     */
    private static final int ALARM_CONN_PORT = 8200;
    /**
     * Port used by every command exchange made through doOptRequest.
     */
    private static final int OPT_CONN_PORT = 8117;
    ///////////////////////////////报警连接相关//////////////////////////////////////////
    private volatile IoSession alarmIosession ;
    /**
     * Guards the pair alarmConnectFuture and alarmConnectingMills, and the closing of
     * alarmIosession in disconnectTcp.
     */
    private final Object alarmLock = new Object();
    /**
     * Time the current alarm connect began. The value 0 means no connect is in flight, and it is
     * always cleared together with alarmConnectFuture.
     */
    private volatile long alarmConnectingMills;
    private ConnectFuture alarmConnectFuture;
    /**
     * Time the pending alarm request was sent. sendRequestAlarmRequest gives up on that request
     * once it is 3500 ms old.
     */
    private volatile long alarmSendHeartBeatMills = 0;
    /**
     * Refreshed when a package of type 4104, 4162 or 4168 arrives, and when a new alarm session is
     * set. After 9000 ms without such a package the session is treated as dead.
     */
    private volatile long alarmRevHeartBeatMills = 0;
    /**
     * Marks a session as an alarm session. messageReceived and handlerPackage read this mark
     * before treating a package as alarm traffic.
     */
    private static final String SESSION_TYPE_ATTR_NAME = "IceCameraTcpAction.SESSION_TYPE";
    private static final int SESSION_TYPE_ALARM = 0;//连接端口是8200
 
    /**
     * Fixed byte payload that sendRequestAlarmRequest writes as-is on the alarm session.
     */
    private static final byte[] defaultEncryptByts = BytesTool.hexStringToByteArray("2000000041100000010000000100000037D96188216C12EF5BA59A366B80D619");
    /**
     * Prefix for the per-port serial queues stored on the alarm session; the port index is
     * appended, giving keys ending in .0 and .1.
     */
    private static final String SESSION_SerialReadQueue = "ICESerialReadQueue.";

    ///////////////////////////////结束报警连接相关//////////////////////////////////////////

    private void throwErrTipMsg(String msg){
        // Throttles the on-screen tip to at most one InformationEvent every 10 s. The first call
        // always passes because the stored time starts at 0. Example: calls at 0 s, 4 s and 11 s
        // raise events at 0 s and 11 s only.
        long now = ServiceUtil.getServiceContext().currentTimeMillis();
        if(now - throwMsgMills > 10000){
            throwMsgMills = now;
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, msg, 4, 8000));
        }
    }
    /**
     * Starts the keep-alive helper, clears the stopped flag and schedules the two jobs, each only
     * if it is not already scheduled, so a repeated start adds no second copy. The main job starts
     * after 1 ms and repeats every 3000 ms. The IO job starts after 10 ms and repeats every 1000
     * ms. Holding closeJobLock keeps this from overlapping with stop().
     */
    void start(){
        iceCameraKeepAliveConnection.start();
        synchronized (this.closeJobLock){
            this.stopped = false;
            if(jobTaskHandle == null) {
                mainTask = new JobTask(){
                    @Override
                    protected void doRun() throws Exception {
                        // A tick that was already queued when stop() ran exits here instead of
                        // reconnecting.
                        if(stopped){
                            return;
                        }
                        checkHandleRevConnHandler();
                    }
                };
                jobTaskHandle = ServiceUtil.getServiceContext().schedule(mainTask, 1, 3000, TimeUnit.MILLISECONDS);
            }
            if(getIoSateJobTaskHandle == null) {
                // Runs every second but only sends a query when the link works, plate recognition
                // is needed, and the time set in nextQueryTimlls has passed.
                getIoSateJobTaskHandle = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
                    private long nextQueryTimlls;

                    @Override
                    public void run() {
                        try {
                            if (!isWorkingProperly()) {
                                return;
                            }
                            if (!isNeedRegPlate()) {
                                return;
                            }
                            long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
                            if (currentMills < nextQueryTimlls) {
                                return;
                            }
                            int ioInputIndex1 = 0;
                            int ioInputIndex2 = 1;
                            Integer ioOp1 = getEquipment().getEquipmentConfig().getConfigIntValue("inputIO1");
                            Integer ioOp2 = getEquipment().getEquipmentConfig().getConfigIntValue("inputIO2");

                            int ioOpValue1 = 0;
                            int ioOpValue2 = 0;
                            // A missing setting counts as 0. inputIO1 counts only when it is 4,
                            // the value isConnGround also tests. inputIO2 counts only for 1, 2, 3
                            // or 5. Any other value becomes 0, meaning that input is ignored.
                            // Example: inputIO1=4 and inputIO2=7 queries for the coil only; if
                            // neither counts, no query is sent.
                            if (ioOp1 != null) {
                                ioOpValue1 = ioOp1.intValue();
                            }
                            if (ioOp2 != null) {
                                ioOpValue2 = ioOp2.intValue();
                            }
                            if (ioOpValue1 != 4) {
                                ioOpValue1 = 0;
                            }
                            if (ioOpValue2 != 1 && ioOpValue2 != 2 && ioOpValue2 != 3 && ioOpValue2 != 5) {
                                //不需要进行电平判断
                                ioOpValue2 = 0;
                            }
                            if (ioOpValue1 == 0 && ioOpValue2 == 0) {
                                return;
                            }
                            final int ioOp1Value = ioOpValue1;
                            final int ioOp2Value = ioOpValue2;
                            // The next query is held back 8 s before sending, so a slow or lost
                            // reply blocks new queries for at most 8 s. When the reply comes, the
                            // completion listener moves that time back to now, so the next tick
                            // can query again.
                            nextQueryTimlls = currentMills + 8000;
                            doGetIOState().addCompleteListener(new OperationFuture.CompleteListener<byte[]>() {

                                @Override
                                public void waitCompleteTimeout() {
                                }

                                @Override
                                public void operationComplete(OperationFuture<byte[]> f) {
                                    long c1 = ServiceUtil.getServiceContext().currentTimeMillis();
                                    nextQueryTimlls = c1;
                                    if (f.getException() != null) {
                                        ServiceLog.getLog().warn(new StringBuilder().append("[").append(getEquipment().getIp()).append("] Query IO status exception! cause: ").append(f.getException().getMessage()).toString());
                                    } else if (f.getResult() == null) {
                                        return;
                                    } else {
                                        // Byte 0 follows inputIO1. A value of 0 marks the coil
                                        // pressed and 1 released, and only a change of state
                                        // throws a VehicleDetectorEvent on the first channel. That
                                        // event carries 1 when pressed and 0 when released. Any
                                        // other value is ignored. The first press also stamps
                                        // groundPressureMills, which hasLineGround and
                                        // getPressureMills rely on.
                                        if (ioOp1Value == 4) {
                                            int ioValue = (int) (f.getResult()[0]) & 0x00FF;
                                            if (ioValue == 0) {
                                                if (!groundPressure) {
                                                    groundPressure = true;
                                                    groundPressureMills = c1;
                                                    List<String> channelNos = getEquipment().getChannelNos();
                                                    if (channelNos != null && !channelNos.isEmpty()) {
                                                        VehicleDetectorEvent event = new VehicleDetectorEvent(getEquipment(), 0, 1, channelNos.get(0));
                                                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
                                                    }
                                                }
                                            } else if (ioValue == 1) {
                                                if (groundPressure) {
                                                    groundPressure = false;
                                                    List<String> channelNos = getEquipment().getChannelNos();
                                                    if (channelNos != null && !channelNos.isEmpty()) {
                                                        VehicleDetectorEvent event = new VehicleDetectorEvent(getEquipment(), 0, 0, channelNos.get(0));
                                                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
                                                    }
                                                }
                                            }
                                        }
                                        // Byte 1 follows inputIO2 and is used only when its value
                                        // is 0 or 1. Modes 1 and 2 turn it into a barrier state in
                                        // handleGateState. Mode 3 reaches handleGateState but maps
                                        // to no state. Mode 5 skips it here.
                                        if (ioOp2Value == 1 || ioOp2Value == 2 || ioOp2Value == 3 || ioOp2Value == 5) {
                                            if (f.getResult().length >= 2) {
                                                int ioValue = (int) (f.getResult()[1]) & 0x00FF;
                                                if (ioValue == 0 || ioValue == 1) {
                                                    if (ioOp2Value != 5) {
                                                        handleGateState(ioOp2Value, ioValue);
                                                    }
                                                }
                                            }
                                        }
                                        // Builds a new array and then swaps it in, so readers
                                        // never see a half-written one. The event carries the old
                                        // and new arrays. Listeners registered under 875 run on
                                        // this thread one after another, each in its own try, so
                                        // one failing listener does not stop the rest.
                                        int newlatestIoValues[] = new int[2];
                                        newlatestIoValues[0] = (int) (f.getResult()[0]) & 0x00FF;
                                        newlatestIoValues[1] = (int) (f.getResult()[1]) & 0x00FF;
                                        int oldLatestIoValue[] = latestInputIoValues;
                                        latestInputIoValues = newlatestIoValues;
                                        EquipmentIoStateEvent event = new EquipmentIoStateEvent(getEquipment(), oldLatestIoValue, latestInputIoValues);
                                        Collection<CarparkEventListener> listeners = ServiceUtil.getServiceContext().getCarparkEventListenerManager().getHandlers(875);
                                        if (listeners != null && !listeners.isEmpty()) {
                                            for (CarparkEventListener listener : listeners) {
                                                try {
                                                    listener.handleEvent(event);
                                                } catch (Exception ex) {
                                                    ServiceLog.getLog().error(ex.getMessage(), ex);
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
                }, 10, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Mode 1 maps 0 to raised and 1 to dropped; mode 2 inverts this. Any other mode gives no state
     * and nothing is sent. The state goes to every equipment of type 9 whose parent is this
     * equipment and whose action is a RoadBarrierStateAction. The illOpenPole_handtype setting and
     * the first channel are passed along. Every path returns 0.
     */
    private long handleGateState(int configV, int ioValue) {
        EquipmentState state = null;
        if(configV == 1){
            if(ioValue == 0){
                state = EquipmentState.BARRIER_RAISED_IN_PLACE;
            }else{
                state = EquipmentState.BARRIER_DROPPED_IN_PLACE;
            }
        }else if(configV == 2){
            if(ioValue == 0){
                state = EquipmentState.BARRIER_DROPPED_IN_PLACE;
            }else{
                state = EquipmentState.BARRIER_RAISED_IN_PLACE;
            }
        }
        if(state != null){
            Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(9);
            if(eqs != null){
                Integer handleType = getEquipment().getEquipmentConfig().getConfigIntValue("illOpenPole_handtype");
                List<String> channelNos = getEquipment().getChannelNos();
                if(channelNos != null && !channelNos.isEmpty()){
                    for(Equipment e : eqs){
                        if(e.getParentEquipmentNo() != null && getEquipment().getEquipmentNo().equals(e.getParentEquipmentNo())){
                            if(e.getEquipmentAction() instanceof RoadBarrierStateAction){
                                ((RoadBarrierStateAction)e.getEquipmentAction()).setPoleSate(state, handleType, channelNos.get(0));
                            }
                        }
                    }
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Tears down every link: the SDK connection, the keep-alive helper, the local plate-service
     * session, the alarm session and native video. It is called when the IP changes, when the mode
     * switches, and when the auto-mode link is found dead.
     */
    void disconnectAllConnections(){
        IceCameraTcp2Connection con = this.iceCameraTcp2Connection;
        if(con != null && !con.isClosed()){
            con.close(false);
        }
        this.iceCameraKeepAliveConnection.disconnect();
        this.disconnectNativeConnect();
        this.disconnectTcp();
        this.stopNativePlay();
        // A connect that has already finished may hold a live connection that was never adopted as
        // iceCameraTcp2Connection. That connection is closed here too.
        OperationFuture<IceCameraTcp2Connection> c = this.iceCameraTcp2ConnectionConnectFuture;
        if(c != null){
            if(!c.isDone()){
                c.cancel(true);
            }
            if(c.getResult() != null && !c.getResult().isClosed()){
                c.getResult().close(false);
            }
        }
    }

    /**
     * The pending connect is taken and cleared inside the lock but cancelled outside it, so the
     * lock is not held during the cancel. The open session is then closed under the lock. The
     * field is cleared only if the session was still open.
     */
    void disconnectTcp(){
        ConnectFuture cancelf = null;
        synchronized (this.alarmLock){
            if(this.alarmConnectingMills > 0 && this.alarmConnectFuture != null){
                cancelf = this.alarmConnectFuture;
                this.alarmConnectingMills = 0;
                this.alarmConnectFuture = null;
            }
        }
        if(cancelf != null){
            cancelf.cancel();
        }
        synchronized (this.alarmLock){
            IoSession session = this.alarmIosession;
            if(session != null && session.isConnected() && !session.isClosing()){
                session.close(true);
                this.alarmIosession = null;
            }
        }
    }

    /**
     * Setting stopped and cancelling both jobs happens under closeJobLock, so this cannot
     * interleave with start(). RS485 handlers are stopped under the same lock, and
     * getRS485ThreadHandler rechecks stopped under that lock, so no new handler can appear
     * afterwards. The disConnect requests to the plate and video services are sent with a 3000 ms
     * timeout and not awaited.
     */
    void stop() {
        synchronized (this.closeJobLock) {
            stopped = true;
            if(jobTaskHandle != null) {
                jobTaskHandle.cancel(true);
                jobTaskHandle = null;
            }
            if(this.getIoSateJobTaskHandle != null){
                this.getIoSateJobTaskHandle.cancel(true);
                this.getIoSateJobTaskHandle = null;
            }
        }
        this.iceCameraKeepAliveConnection.stop();
        this.disconnectTcp();
        IceCameraTcp2Connection con = this.iceCameraTcp2Connection;
        if(con != null && !con.isClosed()){
            con.close(false);
        }
        OperationFuture<IceCameraTcp2Connection> c = this.iceCameraTcp2ConnectionConnectFuture;
        if(c != null){
            if(!c.isDone()){
                c.cancel(true);
            }
            if(c.getResult() != null && !c.getResult().isClosed()){
                c.getResult().close(false);
            }
        }
        synchronized (this.closeJobLock){
            for(int i=0;i<rs485ThreadHandlers.length;i++){
                final RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[i];
                if(rs485ThreadHandler != null){
                    rs485ThreadHandler.stop();
                    rs485ThreadHandlers[i] = null;
                }
            }
        }
        this.hwnd = null;
        Map<String,String> paramMap = new LinkedHashMap<String,String>();
        String opName = new StringBuilder().append("[").append(this.getEquipment().getIp()).append("] close camera connection").toString();
        String serviceName = "disConnect";
        long timeoutMills = 3000;
        paramMap.put("cameraId", this.getEquipment().getEquipmentNo());
        paramMap.put("ip", this.getEquipment().getIp());
        ServiceUtil.getServiceContext().getLocalProcessTransport().doRemoteService(PLATE_REG_ACTION, serviceName, paramMap, timeoutMills, opName);
        ServiceUtil.getServiceContext().getLocalProcessTransport().doRemoteService(VIDEO_ACTION, serviceName, paramMap, timeoutMills, opName);
    }

    /**
     * Runs on a worker thread so the HTTP call does not block the caller. It posts time_setting to
     * port 8000 with the current time in whole seconds, so 12,345,678 ms becomes "12345". Any
     * reply other than "0", including no reply, is logged as a failure.
     */
    private void setTime(){
        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = new StringBuilder().append("http://").append(getEquipment().getIp()).append(":8000/cgi-bin/set.cgi").toString();
                    Map<String,Object> paramMap = new HashMap<String,Object>();
                    paramMap.put("key","time_setting");
                    paramMap.put("camera_date",String.valueOf((System.currentTimeMillis()/1000)));
                    String result = HttpUtil.doRequest(url,null,paramMap,5000,5000);
                    if(result==null || !"0".equals(result.trim())) {
                        ServiceLog.getLog().warn(new StringBuilder().append(getEquipment().getIp())
                                .append(": Failed to set camera time, return：").append(result).toString());
                    }
                }catch (Exception ex){
                    ServiceLog.getLog().warn(new StringBuilder().append(getEquipment().getIp()).append(": Failed to set camera time, setting time returned exception: ").append(ex.getClass()).append(", ").append(ex.getMessage()).toString());
                }
            }
        });
    }

	
	public String getCameraCharset(){
        // The charset comes from the first source that yields a value. First the configured
        // character_encoding, unless it is empty or equals Constants.NO_STR. Then the
        // cameraCharset field. Last the service's locale encoding.
        EquipmentConfig config =  getEquipment().getEquipmentConfig();
        if(config != null){
            String configCharset = config.getConfigValue("character_encoding");
            if(configCharset != null && configCharset.length() > 0 && !Constants.NO_STR.equals(configCharset)){
                return configCharset;
            }
        }
        String charsetValue = cameraCharset;
        if(charsetValue != null && charsetValue.length() > 0){
            return  charsetValue;
        }
        return  ServiceUtil.getServiceContext().getLocaleCharacterEncoding();
	}
 
    public static final String PLATE_REG_ACTION = "/ICEPlateRegCameraAction";
    public static final String VIDEO_ACTION = "/ICEVideoCameraAction";
    public static final String NATIVE_DRIVE_NAME = "com.brasavo.camera.drive.ice.Drive";
    /**
     * The camera's stored lists as last queried. null means they must be queried again; both are
     * reset when a new alarm session is set and after every download attempt.
     */
    private volatile Collection<PlateEntryWrap> whiteList,blackList;
    /**
     * Makes list synchronisations run one at a time, so two syncs cannot diff against the same
     * cached lists at once.
     */
    private Object downloadLocak = new Object();
    private long throwMsgMills;
    /**
     * Handle of the 3 s connection job; it is non-null only between start() and stop().
     */
    private ScheduledFuture<?> jobTaskHandle;
    private ScheduledFuture<?> getIoSateJobTaskHandle;
    /**
     * Read by the scheduled jobs, the connect paths and the RS485 paths to refuse new work once
     * stop() has run.
     */
    private volatile boolean stopped = false;
    private final Object closeJobLock = new Object();

    /**
     * Asks the local plate service to drop this camera, with a 3000 ms timeout.
     * disconnectAllConnections ignores the returned future.
     */
    private OperationFuture<Integer> disconnectNativeConnect(){
        Map<String,String> paramMap = new LinkedHashMap<String,String>();
        String opName = new StringBuilder().append("[").append(this.getEquipment().getIp()).append("] close camera connection").toString();
        String serviceName = "disConnect";
        long timeoutMills = 3000;
        paramMap.put("cameraId", this.getEquipment().getEquipmentNo());
        paramMap.put("ip", this.getEquipment().getIp());
        return ServiceUtil.getServiceContext().getLocalProcessTransport().doRemoteService(PLATE_REG_ACTION, serviceName, paramMap, timeoutMills, opName);
    }

    /**
     * Asks the local video service to stop playback for this camera, with a 3000 ms timeout.
     */
    private OperationFuture<Integer> stopNativePlay(){
        Map<String,String> paramMap = new LinkedHashMap<String,String>();
        String opName = new StringBuilder().append("[").append(this.getEquipment().getIp()).append("] stop playing").toString();
        String serviceName = "stopPlay";
        long timeoutMills = 3000;
        paramMap.put("cameraId", this.getEquipment().getEquipmentNo());
        paramMap.put("ip", this.getEquipment().getIp());
        return ServiceUtil.getServiceContext().getLocalProcessTransport().doRemoteService(VIDEO_ACTION, serviceName, paramMap, timeoutMills, opName);
    }
    /////////////////////////////RS485////////////////////////////////////////

    private volatile Uart[] serialConfigList = null;
    private static final int serialcount =2;//485串口数量
    /**
     * Created lazily by getRS485ThreadHandler, one per port, and cleared by stop().
     */
    private final RS485ThreadHandler[] rs485ThreadHandlers = new RS485ThreadHandler[2];

    /**
     * The future of the pending alarm request. It completes with 0 when a package of type 4104,
     * 4162 or 4168 arrives, and is replaced once it is done or 3500 ms old.
     */
    private volatile OperationFutureHandler<Integer> sendAlarmHeartBeatHandler;
    private final Object sendingArmRequestLock = new Object();
    /**
     * Video component id given to play. It is kept even when playback cannot start yet, so
     * playIfNeed can replay to it after each reconnect. stopPlay and stop clear it.
     */
    private volatile Long hwnd;
    /**
     * Plate text and serial number of the last plate result, used to drop a repeat of the same
     * record.
     */
    private volatile String lastRegPlate;
    private volatile int lastRegPlateId = -1;
    /**
     * handlePlateResult uses this time to drop serial-0 records that arrive within 5 s of each
     * other.
     */
    private volatile long latestRevZeroRegNumMills;//最后一次收到的图片序号是0的时间毫秒数
    private IceCameraKeepAliveConnection iceCameraKeepAliveConnection;
    /**
     * Holds one of the CONNECT_MODE_* values. It stays UNKNOWN while a probe runs and is set by
     * config, by a probe result, or reset to UNKNOWN when an auto-mode link dies.
     */
    private volatile int connectMethod;//连接方式，默认是0
    public static final int CONNECT_MODE_SDK = 1; //SDK连接
    public static final int CONNECT_MODE_TCP = 2;//TCP连接
    public static final int CONNECT_MODE_UNKNOWN = 0;//自动识别
    private String cameraCharset = null;//相机字符编码,如果为null,则使用ServiceContext.getLocaleCharacterEncoding
    /**
     * The IP the links were built for. Each tick compares it with the equipment's current IP to
     * notice a change.
     */
    private String equipmentIp;
    /**
     * Cleared once a time set has been chained on a new SDK connection. The alarm path sets the
     * time over HTTP instead.
     */
    private boolean needResetCameraTime = true;//是否需要重置相机时间
    /**
     * True while input 1 reports pressure. Only the IO poll changes it, and only on a change of
     * state.
     */
    private volatile boolean groundPressure;
    /**
     * Time the current or most recent press began; it stays 0 until the first press.
     */
    private volatile long groundPressureMills;
    private volatile int[] latestInputIoValues = new int[]{1,1};//最近一次I/O的状态
    /////////////////////////////相机SDK连接相关////////////////////////////////////////
    private volatile IceCameraTcp2Connection iceCameraTcp2Connection;
    /**
     * Pending connection-mode probe. It is restarted after 30 s without an answer, and cleared
     * when the probe finishes.
     */
    private volatile CompletableFuture<Integer> checkConnectModeFutrue;
    private volatile long checkConnectModeMills;
    /**
     * Time of the last successful probe. A link that is down within 10 s of it gets a connect
     * attempt instead of a new probe.
     */
    private volatile long checkConnectModeSuccessMills;
    /**
     * Kept so a finished probe can run one tick at once instead of waiting up to 3 s.
     */
    private JobTask mainTask;
    private volatile OperationFuture<IceCameraTcp2Connection> iceCameraTcp2ConnectionConnectFuture;
    /**
     * Start time of the pending SDK connect; a connect older than 20000 ms is cancelled and
     * retried.
     */
    private volatile long iceCameraTcp2ConnectionConnectingMills;
    /**
     * Plate-kind codes, each a distinct power of two, so several can be combined in one int mask.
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

    private void checkHandleRevConnHandler(){
        //防止修改IP后的不当做法
        if(this.equipmentIp == null || this.equipmentIp.length() == 0){
            this.equipmentIp = this.getEquipment().getIp();
        }else{
            if(!this.equipmentIp.equals(this.getEquipment().getIp())){
                if(this.connectMethod != CONNECT_MODE_UNKNOWN){
                    this.disconnectAllConnections();
                }
                this.equipmentIp = this.getEquipment().getIp();
            }
        }
        // With no IP there is nothing to connect to, so every link is dropped and the tick ends.
        if(this.equipmentIp == null || this.equipmentIp.length() == 0){
            this.disconnectAllConnections();
            return;
        }
        int configMode = this.getConfigConnectMethod();
        long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
        //初始化或未知
        if(this.connectMethod == CONNECT_MODE_UNKNOWN){
            if(configMode != CONNECT_MODE_UNKNOWN){
                CompletableFuture<Integer> c = this.checkConnectModeFutrue;
                if(c != null && !c.isDone()){
                    c.cancel(true);
                }
                this.connectMethod = configMode;
            }else{
                CompletableFuture<Integer> c = this.checkConnectModeFutrue;
                if(c == null){
                    this.checkConnectModeFutrue = this.selectConnectProtocol(this.equipmentIp, true);
                    this.checkConnectModeMills = currentMills;
                }else{
                    if(currentMills - checkConnectModeMills >= 30000){
                        if(!c.isDone()){
                            c.cancel(true);
                        }
                        this.checkConnectModeFutrue = this.selectConnectProtocol(this.equipmentIp, true);
                        this.checkConnectModeMills = currentMills;
                    }
                }
                return;
            }
        }else if(configMode == CONNECT_MODE_UNKNOWN){
            //自动，并检查是否断开
            boolean connected = false;
            if(this.connectMethod == CONNECT_MODE_SDK){
                IceCameraTcp2Connection conn = this.iceCameraTcp2Connection;
                if(conn != null && conn.isConnected()){
                    connected = true;
                }else{
                    OperationFuture<IceCameraTcp2Connection> f = this.iceCameraTcp2ConnectionConnectFuture;
                    if(f != null){
                        boolean connectting = false;
                        if(!f.isDone()){
                            if(currentMills - this.iceCameraTcp2ConnectionConnectingMills < 20000) {
                                connectting = true;
                            }else{
                                f.cancel(true);
                                if(f.getResult() != null && !f.getResult().isClosed()){
                                    f.getResult().close(false);
                                }
                            }

                        }else if(f.getResult() != null){
                            if(f.getResult().isConnected()){
                                connected = true;
                            }else {
                                if(!f.getResult().isClosed()) {
                                    f.getResult().close(false);
                                }
                            }
                        }
                        if(connectting){
                            return;
                        }
                    }
                }
            }else{
                IoSession alarmSession = this.alarmIosession;
                if(alarmSession != null && alarmSession.isConnected()){
                    if(currentMills - this.alarmRevHeartBeatMills >= 9000) {
                        alarmSession.close(true);
                    }else{
                        connected = true;
                    }
                }else{
                    long alarmConnectingTime = this.alarmConnectingMills;
                    boolean connectting = false;
                    ConnectFuture f = this.alarmConnectFuture;
                    if(f != null){
                        if(!f.isDone()){
                            if(currentMills - alarmConnectingTime < 20000){
                                connectting = true;
                            }else{
                                f.cancel();
                                try {
                                    if(f.isConnected()) {
                                        f.getSession().close(true);
                                    }
                                }catch (Exception ex){}
                            }
                        }else{
                            try {
                                if(f.isConnected()) {
                                    connected = true;
                                }
                            }catch (Exception ex){}
                        }
                    }
                    if(connectting){
                        return;
                    }
                }
            }
            // A dead link within 10 s of the last successful probe falls through and gets a fresh
            // connect with the chosen mode. After that it resets to unknown and probes again.
            // Example: probe succeeds at 100 s; a tick at 103 s finding no link reconnects, and
            // one at 111 s reprobes.
            if(!connected){
                if(currentMills - checkConnectModeSuccessMills >= 10000){
                    this.disconnectAllConnections();
                    this.connectMethod = CONNECT_MODE_UNKNOWN;
                    CompletableFuture<Integer> c = this.checkConnectModeFutrue;
                    if(c != null && !c.isDone()){
                        c.cancel(true);
                    }
                    this.checkConnectModeFutrue = this.selectConnectProtocol(this.equipmentIp, true);
                    this.checkConnectModeMills = currentMills;
                    return;
                }
            }
        }else{
            // A fixed configured mode that differs from the current one drops all links before
            // switching, so links of both modes never run together.
            if(this.connectMethod != configMode){
                this.disconnectAllConnections();
                CompletableFuture<Integer> c = this.checkConnectModeFutrue;
                if(c != null && !c.isDone()){
                    c.cancel(true);
                }
                this.connectMethod = configMode;
            }
        }
        // Once a mode is settled, SDK mode drives the SDK connection. TCP mode drives the
        // keep-alive helper and the alarm session.
        if(this.connectMethod == CONNECT_MODE_SDK){
            this.handleRevConnHandler2(this.equipmentIp);
        }else if(this.connectMethod == CONNECT_MODE_TCP){
            this.iceCameraKeepAliveConnection.handleRevConnHandler(this.equipmentIp);
            this.handleRevConnHandler(this.equipmentIp);
        }
    }
    private void handleRevConnHandler2(String connectIp){
        // When connected, the tick makes sure this object is the callback and builds one chain of
        // setup steps. The chain registers for plate results when plates are needed and use is 1,
        // sets the time once, and registers for RS485 events if not done yet. Each step runs only
        // if the one before returned true. The tick then keeps the link alive and replays video.
        IceCameraTcp2Connection conn = this.iceCameraTcp2Connection;
        if(conn != null && conn.isConnected()){
            if(conn.getIceCameraTcp2ConnectionCallback() != this){
                conn.setIceCameraTcp2ConnectionCallback(this);
            }
            CompletableFuture<Boolean> runFuture = null;
            if(!conn.isRegisterLprResultEvent() && this.isNeedRegPlate() && this.getEquipment().getUse()==1){
                runFuture = conn.registerLprResultEvent(true);
            }
            if(this.needResetCameraTime){
                this.needResetCameraTime = false;
                if(runFuture == null){
                    // A failed time set becomes true, so a later RS485 registration in the chain
                    // still runs.
                    runFuture = conn.setTimeNow().exceptionally(ex->{return true;}).thenApply(t->true);
                }else{
                    runFuture = runFuture.thenCompose(v->{
                        if(v == null || !v){
                           return CompletableFuture.completedFuture(v);
                        }
                        return conn.setTimeNow().exceptionally(ex->{return true;}).thenApply(t->true);
                    });
                }
            }
             if(!conn.isRegisterLprRs485Event()){
                if(runFuture == null){
                    runFuture = conn.registerLprRs485Event(true);
                }else{
                    runFuture = runFuture.thenCompose(v->{
                        if(v == null || !v){
                            return CompletableFuture.completedFuture(v);
                        }
                        return conn.registerLprRs485Event(true);
                    });
                }
            }
            conn.keepAliveIfNeed();
            this.connectIfNotConnected1(true,connectIp);
        }else{
            // When not connected, a connect pending under 20 s is left alone; an older one is
            // cancelled and its connection closed. A finished, connected attempt is adopted in
            // place of the old connection. The tick then returns, and the setup chain runs on the
            // next tick.
            long currentMills = System.currentTimeMillis();
            OperationFuture<IceCameraTcp2Connection> f = this.iceCameraTcp2ConnectionConnectFuture;
            boolean connectting = false;
            if(f != null) {
                if(!f.isDone()){
                    if(currentMills - iceCameraTcp2ConnectionConnectingMills < 20000){
                        connectting = true;
                    }else{
                        connectting = false;
                        f.cancel(true);
                        if(f.getResult() != null && !f.getResult().isClosed()){
                            f.getResult().close(false);
                        }
                    }
                }else {
                    if (f.isDone() && f.getResult() != null && f.getResult().isConnected()) {
                        IceCameraTcp2Connection conn1 = this.iceCameraTcp2Connection;
                        if(conn1 != f.getResult()) {
                            this.iceCameraTcp2Connection = f.getResult();
                            if (conn1 != null && !conn1.isClosed()) {
                                conn1.close(false);
                            }
                        }
                        return;
                    }
                }
            }
            // Starts a new connect. The completion listener either adopts the connection or clears
            // the pending future and its start time. Clearing them lets the next tick start over
            // after cancel, error, timeout or a connection that is not connected.
            if(!connectting) {
                this.iceCameraTcp2ConnectionConnectingMills = currentMills;
                f = IceCameraTcp2Connection.connect(new IceCameraTcp2Connection.DevConfig(connectIp));
                this.iceCameraTcp2ConnectionConnectFuture = f;
                f.addCompleteListener(new OperationFuture.CompleteListener<IceCameraTcp2Connection>() {
                    @Override
                    public void operationComplete(OperationFuture<IceCameraTcp2Connection> f) {
                        if(f.isCancelled()){
                            iceCameraTcp2ConnectionConnectFuture = null;
                            iceCameraTcp2ConnectionConnectingMills = 0;
                            ServiceLog.getLog().warn(new StringBuilder().append(equipment.getName()).append(": The connection could not be established: ").append(connectIp).toString());
                        }else if(f.getException() != null){
                            iceCameraTcp2ConnectionConnectFuture = null;
                            iceCameraTcp2ConnectionConnectingMills = 0;
                            ServiceLog.getLog().warn(new StringBuilder().append(equipment.getName()).append(": The connection could not be established: ").append(connectIp).append(", reason: ").append(f.getException()).toString());
                        }else if(f.getResult() == null){
                            iceCameraTcp2ConnectionConnectFuture = null;
                            iceCameraTcp2ConnectionConnectingMills = 0;
                            ServiceLog.getLog().warn(new StringBuilder().append(equipment.getName()).append(": The connection could not be established: ").append(connectIp).toString());
                        }else if(f.getResult().isConnected()){
                            // Time is set inside the chain built here, so the next tick must not
                            // queue a second time set.
                            needResetCameraTime = false;
                            f.getResult().setIceCameraTcp2ConnectionCallback(IceCameraTcpAction.this);
                            CompletableFuture<Boolean> ff;
                            if(isNeedRegPlate() && getEquipment().getUse()== 1){
                                ff = f.getResult().registerLprResultEvent(true);
                            }else{
                                ff = CompletableFuture.completedFuture(true);
                            }
                           IceCameraTcp2Connection newConn=  f.getResult();
                           ff= ff.thenCompose(v->{
                                if(v==null || !v){
                                    return CompletableFuture.completedFuture(v);
                                }
                                // A failed RS485 registration becomes true, so the time is still
                                // set. A false result from plate registration stops the chain
                                // before both later steps.
                                return newConn.registerLprRs485Event(true).exceptionally(ex->{return true;}).thenApply(t->true);
                            }).thenCompose(v->{
                                if(v==null || !v){
                                    return CompletableFuture.completedFuture(v);
                                }
                                return newConn.setTimeNow();
                            });
                            // The new connection is swapped in before the old one is closed, so a
                            // reader of the field never gets null in between.
                            IceCameraTcp2Connection conn = iceCameraTcp2Connection;
                            iceCameraTcp2Connection = newConn;
                            if(conn != newConn && conn != null && !conn.isClosed()) {
                                conn.close(false);
                            }
                            connectIfNotConnected1(true,connectIp);
                            iceCameraTcp2ConnectionConnectFuture = null;
                            iceCameraTcp2ConnectionConnectingMills = 0;
                        }else{
                            iceCameraTcp2ConnectionConnectFuture = null;
                            iceCameraTcp2ConnectionConnectingMills = 0;
                            ServiceLog.getLog().warn(new StringBuilder().append(equipment.getName()).append(": The connection could not be established: ").append(connectIp).toString());
                        }
                    }
                    @Override
                    public void waitCompleteTimeout() {
                        iceCameraTcp2ConnectionConnectFuture = null;
                        iceCameraTcp2ConnectionConnectingMills = 0;
                        ServiceLog.getLog().warn(new StringBuilder().append(equipment.getName()).append(": The connection could not be established: ").append(connectIp).toString());
                    }
                });
            }
        }
    }
    /**
     * 从EquipmentConfig 获取配置的连接方式， 0:自动选择, 1 SDK连接 ,2 TCP监听
     * @return 0:自动选择, 1 SDK连接,2 TCP监听
     */
    private int getConfigConnectMethod(){
        // Any setting other than 1 or 2, including a missing one, means auto; for example 3 gives
        // 0.
        Integer useMode = this.getEquipment().getEquipmentConfig().getConfigIntValue("connect_mode");
        if(useMode == null || !(useMode.intValue() == CONNECT_MODE_SDK || useMode.intValue() == CONNECT_MODE_TCP)){
            return CONNECT_MODE_UNKNOWN;
        }
        return useMode.intValue();
    }
    private CompletableFuture<Integer> selectConnectProtocol(String connectIp,boolean isJobInvoke){
         // Probes both link types at once. A TCP connect to port 8200 is closed as soon as it
         // succeeds. An SDK connect is likewise closed at once. A working SDK link decides the
         // result straight away; otherwise the combination prefers SDK, then TCP, then UNKNOWN.
         CompletableFuture<Integer> returnCompletableFuture = new CompletableFuture<>();
         CompletableFuture<Boolean> alarmReachable = new CompletableFuture<>();//true 可达
         CompletableFuture<Boolean> optReachable = new CompletableFuture<>();//true 可达
         ConnectFuture future1  = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector().connect(new InetSocketAddress(connectIp, ALARM_CONN_PORT));
         future1.addListener(new IoFutureListener<ConnectFuture>() {
             @Override
             public void operationComplete(ConnectFuture f) {
                 try {
                     if(f.isConnected()){
                         try {
                             f.getSession().close(true);
                         }catch (Throwable ex){

                         }finally {
                             alarmReachable.complete(Boolean.TRUE);
                         }
                     }else{
                         alarmReachable.complete(Boolean.FALSE);
                     }
                 }catch (Throwable ex){
                     alarmReachable.complete(Boolean.FALSE);
                 }
             }
         });
         OperationFuture<IceCameraTcp2Connection> future2 =  IceCameraTcp2Connection.connect(new IceCameraTcp2Connection.DevConfig(connectIp));
         future2.addCompleteListener(new OperationFuture.CompleteListener<IceCameraTcp2Connection>() {
             @Override
             public void waitCompleteTimeout() {
                optReachable.complete(Boolean.FALSE);
             }
             @Override
             public void operationComplete(OperationFuture<IceCameraTcp2Connection> f) {
                 if(f.isCancelled()){
                     optReachable.complete(Boolean.FALSE);
                 }else if(f.getException() != null){
                     optReachable.complete(Boolean.FALSE);
                 }else if(f.getResult() == null){
                     optReachable.complete(Boolean.FALSE);
                 }else{
                     try {
                         f.getResult().close(false);
                     }finally {
                         // The result is completed before the alarm probe reports, so an SDK
                         // answer is not held up by a slow TCP probe. The combined path later
                         // finds the result already done and leaves it.
                         returnCompletableFuture.complete(CONNECT_MODE_SDK);
                         optReachable.complete(Boolean.TRUE);
                     }
                 }
             }
         });
         optReachable.thenCombine(alarmReachable,(optOk,alarmOk)->{
                           if(optOk){
                                return CONNECT_MODE_SDK;
                           }else if(alarmOk){
                                return CONNECT_MODE_TCP;
                           }
                           return CONNECT_MODE_UNKNOWN;
            }).whenComplete((result,ex)->{
                            if(!returnCompletableFuture.isDone()){
                                if(result != null){
                                    returnCompletableFuture.complete(result);
                                }else{
                                    returnCompletableFuture.complete(CONNECT_MODE_UNKNOWN);
                                }
                            }
                }
         );
         // Only probes started by the scheduled job update shared state. A failed or unknown
         // result clears the probe, so the next tick starts a new one.
         if(isJobInvoke){
             returnCompletableFuture.whenComplete((result,ex)->{
                      if(ex != null){
                            this.checkConnectModeFutrue = null;
                            this.checkConnectModeMills = 0;
                            ServiceLog.getLog().warn(new StringBuilder().append(equipment.getName()).append(": The connection could not be established: ").append(connectIp).toString());
                      }else{
                          if(result == null || (result != CONNECT_MODE_SDK && result != CONNECT_MODE_TCP)){
                              this.checkConnectModeFutrue = null;
                              this.checkConnectModeMills = 0;
                              ServiceLog.getLog().warn(new StringBuilder().append(equipment.getName()).append(": The connection could not be established: ").append(connectIp).toString());
                          }else if(this.connectMethod != CONNECT_MODE_UNKNOWN || this.getConfigConnectMethod() != CONNECT_MODE_UNKNOWN){
                                this.checkConnectModeFutrue = null;
                                this.checkConnectModeMills = 0;
                          }else {
                             // The success time opens the 10 s window in which a dead link is
                             // reconnected rather than reprobed.
                             this.checkConnectModeSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
                             this.connectMethod = result;
                             this.checkConnectModeFutrue = null;
                             this.checkConnectModeMills = 0;
                             // Runs one tick now, so connecting starts at once instead of on the
                             // next 3 s run; it is skipped if a tick is already running.
                             if(this.mainTask != null && !this.mainTask.isRunning()){
                                 this.mainTask.run();
                             }
                          }
                      }
                 }
             );
         }
         return returnCompletableFuture;
    }


	/**
	 * Device id read through ICECameraUtil on a worker thread while the alarm session is up. It is
	 * cleared whenever the session is found down, so it is read again after a reconnect.
	 */
	private volatile String eq_serial_no;

	public String getEq_serial_no() {
		return eq_serial_no;
	}

	private void handleRevConnHandler(String connectIp){
        // Checked once without the lock and again inside it. A connect older than 8000 ms is
        // cancelled, outside the lock, and the method goes on to reconnect. A younger one makes
        // the method return and wait; if stopped, that connect is cancelled as well.
        if(this.alarmConnectingMills > 0 && this.alarmConnectFuture != null){
            ConnectFuture cancelf  = null;
            synchronized (this.alarmLock ){
                if(this.alarmConnectingMills > 0 && this.alarmConnectFuture != null){
                    if(ServiceUtil.getServiceContext().currentTimeMillis() - this.alarmConnectingMills > 8000){
                        cancelf = this.alarmConnectFuture;
                        this.alarmConnectingMills = 0;
                        this.alarmConnectFuture = null;
                        ServiceLog.getLog().warn(new StringBuilder().append(this.getEquipment().getName()).append(", Camera connection timeout! ").append(this.getEquipment().getIp()).append(":").append(ALARM_CONN_PORT).toString());
                    }else{
                        if(this.stopped && !this.alarmConnectFuture.isDone()){
                            this.alarmConnectFuture.cancel();
                            this.alarmConnectingMills = 0;
                            this.alarmConnectFuture = null;
                        }
                        return;
                    }
                }
            }
            if(cancelf != null){
                cancelf.cancel();
            }
        }
        // A session that is open but has heard no heartbeat for more than 9 s is closed and
        // dropped here.
        IoSession session =  this.alarmIosession;
        boolean connected = session != null && session.isConnected() && !session.isClosing();
        if(connected){
            if( ServiceUtil.getServiceContext().currentTimeMillis() - alarmRevHeartBeatMills > 9000){
                session.close(true);
                this.alarmIosession = null;
                connected = false;
            }
        }
        // While disconnected, the device id is cleared and a new alarm connect is started; the
        // next steps wait for a later tick.
        if(!connected){
            eq_serial_no = null;
            this.doAlarmConnect(connectIp);
            return;
        }
        // Each tick on a live session sends the alarm request. Its reply refreshes the heartbeat
        // time that the 9 s checks use.
        this.sendRequestAlarmRequest(session);
        IoSession currentAlarmSession =  this.alarmIosession;
        String ip = connectIp;
        // A session whose remote address is not the current IP on port 8200 is closed, and the
        // next tick reconnects to the right address.
        if(currentAlarmSession != null && ip != null && ip.length()>0){
            if(!new InetSocketAddress(ip,ALARM_CONN_PORT).equals(currentAlarmSession.getRemoteAddress())){
                currentAlarmSession.close(true);
            }
        }
        this.connectIfNotConnected1(true,connectIp);
        // The device id is fetched off the scheduler thread and only when missing, so each tick
        // does not repeat the lookup.
        if (eq_serial_no == null || eq_serial_no.length() == 0) {
            ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        byte[] devId = ICECameraUtil.getCameraDevID(getEquipment().getIp());
                        if (devId != null && devId.length > 0) {
                            eq_serial_no = new String(devId);
                        }
                    } catch (Exception ex) {
                    }
                }

            });
        }
	}
    private void setAlarmSession(IoSession session){
        // Runs from the connect's session initializer, so type, handler, parser and the two serial
        // queues are in place before any message arrives. The parser is named after the equipment
        // and IP:8200 for its own log lines.
        session.setAttribute(SESSION_TYPE_ATTR_NAME, SESSION_TYPE_ALARM);
        session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
        session.setAttribute(IceCameraTcpProtocolName, new IceCameraTcpProtocol(new StringBuilder(String.valueOf(this.getEquipment().getName())).append("[").append(this.getEquipment().getIp()).append(":").append(ALARM_CONN_PORT).append("]").toString()));
        for(int i=0;i<serialcount;i++) {
            session.setAttribute(new StringBuilder().append(SESSION_SerialReadQueue).append(i).toString(), new SerialReadQueue());
        }
        // A new session may face changed camera contents. The cached black/white lists and the
        // serial config are dropped so they are queried again.
        whiteList = null;
        blackList = null;
        // Sets the heartbeat clock to now, so the 9 s liveness check gives the fresh session a
        // full window before its first reply.
        alarmRevHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();

        this.alarmIosession = session;
        synchronized (this.alarmLock ){
            this.alarmConnectFuture= null;
            this.alarmConnectingMills = 0;
        }
        serialConfigList = null;
    }

    private void connectIfNotConnected1(boolean force,String connectIp){
        // Needs an IP. The native video driver is loaded if needed, and video replays only when
        // that load reports 0.
        String ip = getEquipment().getIp();
        if(ip == null || ip.length() == 0){
            return;
        }
        OperationFuture<Integer> f = ServiceUtil.getServiceContext().getLocalProcessTransport().loadNativeDriveIfNeed( NATIVE_DRIVE_NAME,"Loading camera local video driver");
        f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
            @Override
            public void operationComplete(OperationFuture<Integer> loadResult) {
                if(loadResult.getException() == null && loadResult.getResult() != null && loadResult.getResult().intValue()==0){
                    playIfNeed(force, connectIp);
                }
            }
            @Override
            public void waitCompleteTimeout() {
            }
        });
    }
    private void playIfNeed(boolean force,String connectIp){
        // Replays only when a component id was given through play; otherwise there is nowhere to
        // show video.
        Long h = this.hwnd;
        if(h != null){
            nativePlay(h, force, connectIp);
        }
    }
    private void doAlarmConnect(String connectIp){
        // Checked under closeJobLock, so a connect cannot start after stop() has marked the driver
        // stopped.
        synchronized (this.closeJobLock){
            if(this.stopped){
                return;
            }
        }
        synchronized (alarmLock ){
            ConnectFuture f = this.alarmConnectFuture;
            // A connect already in flight is left alone, so a second connect is never started
            // while one is pending.
            if(this.alarmConnectingMills > 0 && f != null && !f.isDone()){
                return;
            }
            String ip = connectIp;
            if(ip == null || ip.length() == 0){
	    		// An empty IP is logged, and a throttled tip event is raised; nothing is
	    		// connected.
	    		ServiceLog.getLog().warn(new StringBuilder().append(this.getEquipment().getName()).append(": CAMERA IP not configured").toString());
                throwErrTipMsg(new StringBuilder().append(this.getEquipment().getName()).append(": CAMERA IP not configured").toString());
                return;
            }
            // Clears the last request's state, so the first request on the new session is sent at
            // once instead of being deduplicated.
            this.alarmSendHeartBeatMills = 0;
            this.sendAlarmHeartBeatHandler = null;
            this.alarmConnectingMills = ServiceUtil.getServiceContext().currentTimeMillis();
            ConnectFuture future = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector().connect(new InetSocketAddress(ip, ALARM_CONN_PORT),
            new IoSessionInitializer<ConnectFuture>() {
                @Override
                public void initializeSession(IoSession session, ConnectFuture f) {
                    setAlarmSession(session);
                }
            });
            this.alarmConnectFuture = future;
            future.addListener(new IoFutureListener<ConnectFuture>() {
                @Override
                public void operationComplete(final ConnectFuture f) {
                    // A failed connect is only logged. alarmConnectFuture stays set, so
                    // handleRevConnHandler waits until the attempt is 8 s old before trying again.
                    if(f.getException() != null){
                        ServiceLog.getLog().warn(new StringBuilder().append(getEquipment().getName()).append(": The connection could not be established: ")
                                .append(ip).append(":").append(ALARM_CONN_PORT).append(", reason: ").append(f.getException().getMessage()).toString());
                    }else if(f.getSession() == null){
                            return;
                    }else{
                        // A connect that finishes after stop() is closed at once, so no session
                        // outlives the driver.
                        synchronized (closeJobLock){
                            if(stopped){
                                f.getSession().close(true);
                                return;
                            }
                        }
                        // On a successful connect the alarm request is sent, the camera time is
                        // set over HTTP, and video is replayed.
                        sendRequestAlarmRequest(f.getSession());
                        IceCameraTcpAction.this.setTime();
                        IceCameraTcpAction.this.connectIfNotConnected1(true,connectIp);
                    }
                }
            });
        }

    }

    private OperationFuture<Integer> sendRequestAlarmRequest(IoSession session){
        // Without a session the method returns a future already completed with -1.
        if(session == null){
              OperationFutureHandler<Integer> h1 = ServiceUtil.getServiceContext().createOperationFuture();
              h1.setResult(-1);
              return h1;
        }
        boolean needSend = false;
        OperationFutureHandler<Integer> h = null;
        // Deduplicates requests. A request sent under 3500 ms ago is reused and returned; an older
        // pending one is failed with TimeoutException and a new one sent. Example: sent at 0 s
        // with no reply, a tick at 3 s gets the same future and one at 6 s sends again.
        synchronized (sendingArmRequestLock) {
            OperationFutureHandler<Integer> sending = this.sendAlarmHeartBeatHandler;
            long now = ServiceUtil.getServiceContext().currentTimeMillis();
            if (sending == null || sending.isDone()) {
                needSend = true;
            } else {
                if (now  - this.alarmSendHeartBeatMills >= 3500) {
                    sending.setException(new TimeoutException());
                    needSend = true;
                } else {
                    return sending;
                }
            }
            this.alarmSendHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
            if (needSend) {
                h = ServiceUtil.getServiceContext().createOperationFuture();
                this.sendAlarmHeartBeatHandler = h;
            }
        }
        try{
            boolean usePwd = true;//使用加密数据请求报警连接
            if(!usePwd) {
                IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
                int type = 4103;
                p.setHeadType(type);
                p.setHeadStatus(1);
                p.setHeadChannel(1);
                IoBuffer buf = IceCameraTcpProtocol.toSendBuf(p);
                WriteFuture f = session.write(buf);
                f.addListener(new IoFutureListener<WriteFuture>() {
                    public void operationComplete(WriteFuture future) {
                        if (future.getException() != null) {
                            OperationFutureHandler<Integer> previousSending = sendAlarmHeartBeatHandler;
                            if(previousSending != null){
                                previousSending.setException(future.getException());
                            }
                        }
                    }
                });
            }else{
                IoBuffer buf = IoBuffer.allocate(defaultEncryptByts.length);
                buf.put(defaultEncryptByts);
                // flip sets the limit to the bytes written and the position back to 0, so the
                // write sends the whole payload.
                buf.flip();
                WriteFuture f = session.write(buf);
                f.addListener(new IoFutureListener<WriteFuture>() {
                    public void operationComplete(WriteFuture future) {
                        if (future.getException() != null) {
                            // A write failure fails whichever request is current when the failure
                            // is reported.
                            OperationFutureHandler<Integer> previousSending = sendAlarmHeartBeatHandler;
                            if(previousSending != null){
                                previousSending.setException(future.getException());
                            }
                        }
                    }
                });
            }
        }catch (Exception ex){
            h.setException(ex);
        }
        return h;
    }


    private OperationFuture<Integer> nativePlay(Long hwnd, boolean force,String connectIp){
        // The id is stored even if playback is refused, so a later reconnect can replay to it.
        // Unless forced, a broken link returns -1 without asking the video service.
        this.hwnd = hwnd;
        if(!force && !this.isWorkingProperly()){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setResult(-1);
            return xf;
        }
        Map<String,String> paramMap = new LinkedHashMap<String,String>();
	    String opName = new StringBuilder().append("[").append(this.getEquipment().getIp()).append("] Play the video").toString();
		String serviceName = "playVisible";
		long timeoutMills = 5000;
		paramMap.put("cameraId", this.getEquipment().getEquipmentNo());
		paramMap.put("ip", connectIp);
		paramMap.put("componentID", hwnd.toString());
		return ServiceUtil.getServiceContext().getLocalProcessTransport().doRemoteService(VIDEO_ACTION, serviceName, paramMap, timeoutMills, opName);
    }
    @Override
    public OperationFuture<Integer> play(Map<String,Object> param){
        if(param == null){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("Missing parameter: componentID"));
            return xf;
        }
        // componentID may be a Long or anything whose string form parses as a long; anything else
        // fails the future.
        Object x = param.get("componentID");
        if(x == null){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("Missing parameter: componentID"));
            return xf;
        }
        Long h;
        try {
            if (x instanceof Long) {
                h = (Long) x;
            } else {
                h = Long.valueOf(x.toString());
            }
        }catch (Exception ex){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception(new StringBuilder().append("Missing parameter: componentID:").append(x).toString()));
            return xf;
        }
        // Prefers the IP the links were built for, so playback targets the same address as the
        // alarm or SDK link.
        String ip = equipmentIp;
        if(ip == null || ip.length() == 0) {
            ip = getEquipment().getIp();
        }
        return nativePlay(h, false, ip);
    }
    @Override
    public OperationFuture<Integer> stopPlay(Map<String,Object> param){
        // Clearing the id stops later reconnects from restarting playback.
        this.hwnd = null;
        return stopNativePlay();
    }	
    @Override
    public OperationFuture<Integer> capture(Map<String,Object> param){
        // Sends type 4147 with a 6100 ms timeout. A reply of type 4148 with status 1 and a
        // non-empty body is written to savePath, creating parent folders, and gives 0. Any other
        // first reply, or a failed write, gives 1.
        OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
        if(param == null || param.get("savePath") == null){
            xf.setException(new Exception("Missing parameter: savePath"));
            return xf;
        }
        final  String savePath  = param.get("savePath").toString();
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Capture picture").toString();
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        int type = 4147;
        p.setHeadType(type);
        return  doOptRequest(p, 6100, new IceOpHandler<Integer>() {
            private int result = 1;
            @Override
            public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
                    if (sendP.getHeadType()+1 == revP.getHeadType()) {
                        if (revP.getHeadStatus() == 1 && revP.getBodyDataLen() > 0) {
                            try {
                                File saveFile = new File(savePath);
                                File parentDir = saveFile.getParentFile();
                                if (parentDir != null && !parentDir.exists()) {
                                    parentDir.mkdirs();
                                }
                                FileOutputStream out = new FileOutputStream(saveFile);
                                try {
                                    out.write(revP.getBodyData(), revP.getBodyDataOffset(), revP.getBodyDataLen());
                                }finally {
                                    out.close();
                                }
                                result = 0;
                            }catch (Exception ex){
                                ServiceLog.getLog().warn(new StringBuilder().append(opName).append(", Failed to save picture!").toString(), ex);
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
	public boolean isNeedAlwaysPlaying(){
	    return false;
	}
    @Override
    public Long getPlayingComponentID(){
        return hwnd;
    }
    @Override
    public boolean isWorkingProperly(){
        return isWorkingProperly0();
    }
    public boolean isWorkingProperly0(){
        // TCP mode needs an open session that is not closing and has a heartbeat within 9000 ms;
        // SDK mode needs a connected connection. Unknown mode is never working. doOptRequest
        // checks this, so commands fail fast while a probe runs.
        if(this.connectMethod == CONNECT_MODE_TCP){
            IoSession alarmSession = this.alarmIosession;
            if(alarmSession == null) {
                return false;
            }
            if(!alarmSession.isConnected()){
                return false;
            }
            if(alarmSession.isClosing()){
                return false;
            }
            long now = ServiceUtil.getServiceContext().currentTimeMillis();
            if(now - this.alarmRevHeartBeatMills > 9000){
                return false;
            }
            return true;
        }else if(this.connectMethod == CONNECT_MODE_SDK){
            IceCameraTcp2Connection c = this.iceCameraTcp2Connection;
            if(c != null && c.isConnected()){
                return true;
            }
        }
        return false;
    }
    @Override
    public EquipmentState getEquipmentState(){
        // Derived only from isWorkingProperly, so a session that has gone silent reads as
        // disconnected before it is closed.
        return this.isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
    }
    public void exceptionCaught(IoSession session, Throwable e) throws Exception {
        // The error is logged and the session closed. The next tick sees the missing session and
        // reconnects.
        try {
            ServiceLog.getLog().warn(new StringBuilder().append(this.getEquipment().getIp()).append(": ").append(e.getMessage()).toString());
        }finally{
            if (session != null && session.isConnected() && !session.isClosing()) {
                session.close(true);
            }
        }
    }

    public void messageReceived(IoSession session, Object message) throws Exception{
        IoBuffer buf = (IoBuffer) message;
        if(buf == null){
            return;
        }
        // Only sessions marked as alarm sessions in setAlarmSession are parsed. Their parser comes
        // from the session attribute, so bytes split across reads stay with the same parser.
        int sessionType = (Integer) session.getAttribute(SESSION_TYPE_ATTR_NAME);
        if (sessionType == SESSION_TYPE_ALARM) {
            IceCameraTcpProtocol protocol = (IceCameraTcpProtocol) session.getAttribute(IceCameraTcpProtocolName);
            protocol.parse(buf, this, session);
        }
    }

    @Override
    public void messageSent(IoSession session, Object arg1) throws Exception {

    }
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Only logs. The next tick sees the closed session and reconnects.
        ServiceLog.getLog().info(new StringBuilder().append("Lost connection with camera: ").append(this.getEquipment().getName())
                .append("[").append(this.getEquipment().getIp()).append("]").toString());
    }


    @Override
    public void sessionCreated(IoSession session) throws Exception {

    }
    @Override
    public void sessionIdle(IoSession session, IdleStatus arg1) throws Exception {

    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {

    }


    //返回各路IO状态
    private OperationFuture<byte[]> doGetIOState(){
        // Sends type 4165 and expects 4166 with status 1 and at least 4 body bytes that fit in the
        // data. The result is a copy of the first 4 bytes, of which the IO poll reads byte 0 for
        // input 1 and byte 1 for input 2. Any other reply gives null with a warning.
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Get IO status").toString();
        int type = 4165;
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        p.setHeadType(type);
        return  doOptRequest(p, 6100, new IceOpHandler<byte[]>() {
            byte[] ioStates = null;
            @Override
            public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
                if (4166 == revP.getHeadType()) {
                    if (1 == revP.getHeadStatus()) {
                        byte[] data = revP.getBodyData();
                        int offset = revP.getBodyDataOffset();
                        int length = revP.getBodyDataLen();
                        if(data != null && length >= 4 && offset+length <= data.length){
                            ioStates = new byte[4];
                            ioStates[0] = data[offset + 0];
                            ioStates[1] = data[offset + 1];
                            ioStates[2] = data[offset + 2];
                            ioStates[3] = data[offset + 3];
                        }
                    }
                }
                if (ioStates == null) {
                    ServiceLog.getLog().warn(new StringBuilder().append(opName).append(", Failed to get IO status, data: ").append(revP).toString());
                }
                return true;
            }
            @Override
            public byte[] getResult() {
                return ioStates;
            }
        }, opName);
    }
    public OperationFuture<PlateRegCameraAction.XYRegRangle> doGetQuadRangle(){
        // Sends type 17157 and expects 17158 with status 1 and at least 272 body bytes. The four
        // corners are read as 2-byte little-endian values from offsets 168 to 182. Width and
        // height come as 4-byte values from 268 and 272. If width or height is still 0 a warning
        // is logged, but the object is returned anyway.
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Get the identification coil area").toString();
        int type = 17157;
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        p.setHeadType(type);
        return  doOptRequest(p, 6100, new IceOpHandler<PlateRegCameraAction.XYRegRangle>() {
            PlateRegCameraAction.XYRegRangle r = new  PlateRegCameraAction.XYRegRangle();
            @Override
            public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
                if (17158 == revP.getHeadType()) {
                    if (1 == revP.getHeadStatus()) {
                        byte[] data = revP.getBodyData();
                        int offset = revP.getBodyDataOffset();
                        int length = revP.getBodyDataLen();
                        if(data != null && length >= 272 && offset+length <= data.length){
                            this.r.leftTopX = byteArrayToInt(data, offset + 168, 2);
                            this.r.leftTopY = byteArrayToInt(data, offset + 170, 2);
                            this.r.leftBottomX = byteArrayToInt(data, offset + 172, 2);
                            this.r.leftBottomY  = byteArrayToInt(data, offset + 174, 2);
                            this.r.rightBottomX =   byteArrayToInt(data, offset + 176, 2);
                            this.r.rightBottomY   = byteArrayToInt(data, offset + 178, 2);
                            this.r.rightTopX   = byteArrayToInt(data, offset + 180, 2);
                            this.r.rightTopY =    byteArrayToInt(data, offset + 182, 2);
                            this.r.width    = byteArrayToInt(data, offset + 268, 4);
                            this.r.height =  byteArrayToInt(data, offset + 272, 4);
                        }
                    }
                }
                if (this.r.width == 0 || this.r.height== 0) {
                    ServiceLog.getLog().warn(new StringBuilder().append(opName).append(", Failed to get identification coil area, data: ").append(revP).toString());
                }
                return true;
            }
            @Override
            public PlateRegCameraAction.XYRegRangle getResult() {
                return this.r;
            }
        }, opName);
    }
    private static int byteArrayToInt(byte[] bytes,int offset,int count) {
        // Little-endian: byte i is shifted by 8*i bits. Example: bytes 0x10, 0x02 with count 2
        // give 0x0210 = 528.
        int value = 0;
        for (int i = 0; i < count; i++) {
            value +=( bytes[offset+i] & 0xFF) << (8 * i);
        }
        return value;
    }



    @Override
    public OperationFuture<Integer> doRaisePoleAction(){
        // roadGateIO 1 selects request 20791; any other value, with missing taken as 0, selects
        // 20581. The reply must have the request type plus 1 and status 1 to give 0.
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(",IO open gate").toString();
        final EquipmentConfig config =  this.getEquipment().getEquipmentConfig();
        int requestType;
        Integer io = config.getConfigIntValue("roadGateIO");
        if(io == null){
            io = 0;
        }
        if(io == 1){
            requestType = 20791;
        }else{
            requestType = 20581;
        }
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        p.setHeadType(requestType);
        return  doOptRequest(p, 6100, new SimpleTypeHandler(p.getHeadType()+1), opName);
    }


    private OperationFuture<Integer> setUartConfig(Uart[] uarts){
        // Exactly two non-null ports are required, otherwise the future fails at once.
        if(uarts == null || uarts.length != serialcount || uarts[0] == null || uarts[1] == null){
            OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
            f.setException(new Exception("Serial port quantity error!"));
            return f;
        }
        // Each port packs ten little-endian ints, then screen_mode and the 7 reserved bytes: 48
        // bytes, so 96 for both. The position is reset to 0, not flipped, so the whole 136-byte
        // buffer is sent, zeros after byte 96 included.
        ByteBuffer buf = ByteBuffer.allocate(136);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for(Uart uart: uarts){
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
        buf.position(0);
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Setting serial port configuration").toString();
        int requestType = 20599;
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        p.setHeadType(requestType);
        setBordyData(p, buf);
        return  doOptRequest(p, 6100, new SimpleTypeHandler(p.getHeadType()+1), opName);
    }

    /**
     * A heap buffer is shared without copying, with the body starting at arrayOffset plus
     * position. Any other buffer has its remaining bytes copied into a new array starting at 0.
     */
    private static void setBordyData(IceCameraTcpProtocol.IceCameraPackage p, ByteBuffer buf){
        int offset;
        int length;
        byte[] array;
        if(buf.hasArray()){
            offset = buf.position() + buf.arrayOffset();
            length = buf.remaining();
            array = buf.array();
        }else{
            offset = 0;
            length = buf.remaining();
            array = new byte[length];
            buf.get(array);
        }
        p.setBodyDataOffset(offset);
        p.setBodyDataLen(length);
        p.setBodyData(array);
    }

    private OperationFuture<Uart[]> getUartConfig(){
        // Sends type 20601 and accepts only a reply of type 20608 with status 1. Uart.parse turns
        // that reply into two ports. Anything else gives null with a warning.
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Get serial port configuration").toString();
        int reqtype = 20601;
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        p.setHeadType(reqtype);
        return  doOptRequest(p, 6100, new IceOpHandler<Uart[]>() {
            Uart[] uarts = null;
            @Override
            public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
                if (20608 == revP.getHeadType()) {
                    if (1 == revP.getHeadStatus()) {
                        uarts = Uart.parse(revP.getBodyData(), revP.getBodyDataOffset(), revP.getBodyDataLen());
                    }
                }
                if (uarts == null) {
                    ServiceLog.getLog().warn(new StringBuilder().append(opName).append(" Failed to get serial port data! data: ").append(revP).toString());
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
     * A missing roadGateIO setting counts as 0.
     */
    private int getOpenPoleIoPort(EquipmentConfig config){
        Integer io = config.getConfigIntValue("roadGateIO");
        if(io == null){
            io = 0;
        }
        return io.intValue();
    }


    @Override
    public OperationFuture<Integer> doDownPoleAction(){
        // Uses the output opposite to the opening one. If opening uses 0, closing uses output 1
        // and request 20791. Any other opening value means closing uses output 0 and request
        // 20581. Example: roadGateIO=1 raises with 20791 and drops with 20581.
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(",IO close gate").toString();
        final EquipmentConfig config =  this.getEquipment().getEquipmentConfig();
        int requestType;
        int openPoleIo = getOpenPoleIoPort(config);
        if(openPoleIo != 0){
            openPoleIo = 1;
        }
        int closePoleIo;
        if(openPoleIo == 0){
            closePoleIo = 1;
        }else{
            closePoleIo = 0;
        }
        if(closePoleIo == 1){
            requestType = 20791;
        }else{
            requestType = 20581;
        }
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        p.setHeadType(requestType);
        return  doOptRequest(p, 6100, new SimpleTypeHandler(p.getHeadType()+1), opName);
    }

    @Override
    public OperationFuture<Integer> doStopPoleAction(){
        // Answers 1 at once without contacting the camera.
        OperationFutureHandler<Integer> f =   ServiceUtil.getServiceContext().createOperationFuture();
        f.setResult(1);
        return f;

    }
    @Override
    public boolean isSupportStopPole(){
        return false;
    }
    @Override
    public boolean isSupportDownPole(){
        return false;
    }

    @Override
    public OperationFuture<Integer> setSerialIfNeed(final Map<String,Object> param){
        // Each value may be an Integer or a parsable string, and the first missing or bad one
        // fails the future. uatIndex must be 0 or 1. Data bits 5 to 8 become codes 0 to 3, baud
        // rates become 0 to 6 (9600 gives 3), and stop bits 1 or 2 become 0 or 1. screen_mode must
        // be 1 or 2. Parity and flow control are matched by exact name.
        if(param == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
	    	xf.setException(new Exception("Missing parameter"));
            return xf;
        }
        Object uatIndexObj = param.get("uatIndex");
        if(uatIndexObj == null){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("Missing parameter: uatIndex"));
            return xf;
        }
        int uatIndex;
        if(uatIndexObj instanceof Integer){
            uatIndex = ((Integer)uatIndexObj).intValue();
        }else{
            try {
                uatIndex = Integer.parseInt(uatIndexObj.toString());
            }catch (Exception ex){
                OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
                xf.setException(new Exception("The parameter uatIndex must be an integer"));
                return xf;
            }
        }
        if(uatIndex != 0 && uatIndex != 1){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("The value range of uatindex is [1,2]"));
            return xf;
        }
		Object dataBitsObj = param.get("dataBits");
        if(dataBitsObj == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
	    	xf.setException(new Exception("Missing parameter: dataBits"));
            return xf;
        }
        int dataBitsValue;
        if(dataBitsObj instanceof Integer){
            dataBitsValue = ((Integer)dataBitsObj).intValue();
        }else{
            try {
                dataBitsValue = Integer.parseInt(dataBitsObj.toString());
            }catch (Exception ex){
                OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
                xf.setException(new Exception("The parameter dataBits must be an integer"));
                return xf;
            }
        }
        int dataBits;
        switch (dataBitsValue){
            case 5:
                dataBits=Uart.DATABITS_5;
                break;
            case 6:
                dataBits=Uart.DATABITS_6;
                break;
            case 7:
                dataBits=Uart.DATABITS_7;
                break;
            case 8:
                dataBits=Uart.DATABITS_8;
                break;
                default:
                    dataBits = -1;

        }
        if(dataBits == -1){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("The value range of dataBits is [5,6,7,8]"));
            return xf;
        }
        Object baudRateObj = param.get("baudRate");
        if(baudRateObj == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
	    	xf.setException(new Exception("Missing parameter: baudRate"));
            return xf;
        }
        int baudRateValue;
        if(baudRateObj instanceof Integer){
            baudRateValue = ((Integer)baudRateObj).intValue();
        }else{
            try {
                baudRateValue = Integer.parseInt(baudRateObj.toString());
            }catch (Exception ex){
                OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
                xf.setException(new Exception("The parameter baudRate must be an integer"));
                return xf;
            }
        }
        int baudRate;
        switch (baudRateValue){
            case 1200:
                baudRate= Uart.BAUDRATE_1200;
                break;
            case 2400:
                baudRate= Uart.BAUDRATE_2400;
                break;
            case 4800:
                baudRate= Uart.BAUDRATE_4800;
                break;
            case 9600:
                baudRate=Uart.BAUDRATE_9600;
                break;
            case 19200:
                baudRate=Uart.BAUDRATE_19200;
                break;
            case 38400:
                baudRate=Uart.BAUDRATE_38400;
                break;
            case 115200:
                baudRate=Uart.BAUDRATE_115200;
                break;
            default:
                baudRate = -1;
        }
        if(baudRate == -1){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("The value range of baudRate is [1200,2400,4800,9600,19200,38400,115200]"));
            return xf;
        }
        Object stopBitsObj = param.get("stopBits");
        if(stopBitsObj == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
	    	xf.setException(new Exception("Missing parameter: stopBits"));
            return xf;
        }
        int stopBitsValue;
        if(stopBitsObj instanceof Integer){
            stopBitsValue = ((Integer)stopBitsObj).intValue();
        }else{
            try {
                stopBitsValue = Integer.parseInt(stopBitsObj.toString());
            }catch (Exception ex){
                OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
                xf.setException(new Exception("The parameter stopBits must be an integer"));
                return xf;
            }
        }

        int stopBits;
        switch (stopBitsValue){
            case 1:
                stopBits= Uart.STOPBITS_1;
                break;
            case 2:
                stopBits= Uart.STOPBITS_2;
                break;
            default:
                stopBits = -1;

        }
        if(stopBits == -1){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("The value range of stopBits is [1, 2]"));
            return xf;
        }
        Object screenModeObj = param.get("screen_mode");
        if(screenModeObj == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
	    	xf.setException(new Exception("Missing parameter: screen_mode"));
            return xf;
        }
        int screen_mode;
        if(screenModeObj instanceof Integer){
            screen_mode = ((Integer)screenModeObj).intValue();
        }else{
            try {
                screen_mode = Integer.parseInt(screenModeObj.toString());
            }catch (Exception ex){
                OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
                xf.setException(new Exception("The parameter screen_mode must be an integer"));
                return xf;
            }
        }
        if(screen_mode != 1 && screen_mode != 2){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("The value range of screen_mode is [1, 2]"));
            return xf;
        }


        Object parityObj = param.get("parity");
        if(parityObj == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
	    	xf.setException(new Exception("Missing parameter: parity"));
            return xf;
        }
        String parityName = parityObj.toString();
        int parity;
        if("PARITY_NONE".equals(parityName)){
            parity = Uart.PARITY_NONE;
        }else if("PARITY_ODD".equals(parityName)){
            parity = Uart.PARITY_ODD;
        }else if("PARITY_EVEN".equals(parityName)){
            parity = Uart.PARITY_EVEN;
        }else if("PARITY_MARK".equals(parityName)){
            parity = Uart.PARITY_MARK;
        }else if("PARITY_SPACE".equals(parityName)){
            parity = Uart.PARITY_SPACE;
        }else {
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("The value range of parity is [PARITY_NONE, PARITY_ODD, PARITY_EVEN, PARITY_MARK, PARITY_SPACE]"));
            return xf;
        }
        Object flowControlObj = param.get("flowControl");
        if(flowControlObj == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
	    	xf.setException(new Exception("Missing parameter: flowControl"));
            return xf;
        }
        String flowControlName = flowControlObj.toString();
        int flowControl;
        if("NONE".equals(flowControlName)){
            flowControl = Uart.FLOWCONTROL_NONE;
        }else if("HARDWARE".equals(flowControlName)){
            flowControl = Uart.FLOWCONTROL_HARDWARE;
        }else if("XON".equals(flowControlName)){
            flowControl = Uart.FLOWCONTROL_XON;
        }else if("XOFF".equals(flowControlName)){
            flowControl = Uart.FLOWCONTROL_XOFF;
        }else {
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new Exception("The value range of flowControl is [NONE, HARDWARE, XON, XOFF]"));
            return xf;
        }
        final OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();

            // The cached config is dropped on every new alarm session, so the first call after a
            // reconnect reads it from the camera first.
            Uart[] uarts = this.serialConfigList;
            if(uarts == null || uarts.length != serialcount || uarts[0] == null || uarts[1] == null) {
                final int uatIndex5=uatIndex;
                final int baudRate5=baudRate;
                final int dataBits5=dataBits;
                final int parity5=parity;
                final int stopBits5=stopBits;
                final int flowControl5=flowControl;
                final int screen_mode5=screen_mode;
                this.getUartConfig().addCompleteListener(new OperationFuture.CompleteListener<Uart[]>() {
                    @Override
                    public void operationComplete(OperationFuture<Uart[]> f) {
                        if (f.getException() != null) {
                            xf.setException(f.getException());
                        } else if (f.getResult() == null) {
                            xf.setResult(-1);
                        } else {
                            serialConfigList = f.getResult();
                            setUatConfigIfChanged(uatIndex5,baudRate5,dataBits5,parity5,stopBits5,flowControl5,screen_mode5,f.getResult(),xf);
                        }
                    }
                    @Override
                    public void waitCompleteTimeout() {
                        xf.setException(new TimeoutException());
                    }
                });
                return xf;
            } else {
                setUatConfigIfChanged(uatIndex,baudRate,dataBits,parity,stopBits,flowControl,screen_mode,uarts,xf);
            }
        return xf;
    }

    private void setUatConfigIfChanged(int uatIndex,int baudRate,int dataBits,int parity,int stopBits,int flowControl,int screen_mode,Uart[] uarts,
                                                               OperationFutureHandler<Integer> xf){
        try {
            Uart olduart = uarts[uatIndex];
            // The constructor keeps a 7-byte array as given, so the new port shares the old port's
            // reserved array.
            final Uart newUart = new Uart(olduart.as32Reserved);
            newUart.uartEn = Uart.UATEN_ON;
            newUart.uartWorkMode = Uart.UART_WORK_MODE_LED_CONTROL;
            newUart.baudRate = baudRate;
            newUart.dataBits = dataBits;
            newUart.parity = parity;
            newUart.stopBits = stopBits;
            newUart.flowControl = flowControl;
            newUart.screen_mode = (byte) screen_mode;
            newUart.LEDControlCardType = olduart.LEDControlCardType;
            newUart.LEDBusinessType = olduart.LEDBusinessType;
            newUart.u32UartProcOneReSendCnt = olduart.u32UartProcOneReSendCnt;

            if (!newUart.equals1(olduart)) {
                final Uart[] newUarts = new Uart[uarts.length];
                for (int i = 0; i < uarts.length; i++) {
                    newUarts[i] = uarts[i];
                }
                newUarts[uatIndex] = newUart;
                setUartConfig(newUarts).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
                    @Override
                    public void operationComplete(OperationFuture<Integer> f) {
                        if (f.getException() != null) {
                            xf.setException(f.getException());
                        } else {
                            if (f.getResult() != null && f.getResult().intValue() == 0){
                                serialConfigList = newUarts;
                            }
                            xf.setResult(f.getResult());
                        }
                    }
                    @Override
                    public void waitCompleteTimeout() {
                        xf.setException(new TimeoutException());
                    }
                });
            } else {
                xf.setResult(0);
            }
        }catch (Exception ex){
            xf.setException(ex);

        }
    }
    @Override
    public <R> OperationFuture<R> sendHaveResponseRS485Data(int portIndex,byte[] data, ReceiveDataHandler<R> handler){
        OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
        if(handler == null){
            f.setException(new NullPointerException("ReceiveDataHandler Cannot be empty"));
            return f;
        }
        return sendRS485Data(portIndex,data, handler, 0);
    }

    @Override
    public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,byte[] data){
        return sendRS485Data(portIndex,data, null, 0);
    }

    @Override
    public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,byte[] data, long waitMills){
        return sendRS485Data(portIndex,data, null, waitMills);
    }

    private <R> OperationFuture<R> sendRS485Data(int portIndex,byte[] data, ReceiveDataHandler<R> handler, long waitMills) {
        // Empty data fails at once. Otherwise the data is queued on the port's handler, together
        // with the response handler and the wait time, and the same future is passed in to be
        // completed. A missing or unstarted handler fails the future, with a message that depends
        // on whether the driver has stopped.
        OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
        if (data == null || data.length == 0) {
            f.setException(new RuntimeException("Send data is empty!"));
            return f;
        }
        RS485ThreadHandler shandler = getRS485ThreadHandler(portIndex);
        if(shandler != null && shandler.isStarted()){
            shandler.sendToQueue(data, handler,f,waitMills);
            return f;
        }
        if(this.stopped){
            f.setException(new IllegalStateException("The drive has stopped!"));
            return f;
        }
        f.setException(new IllegalStateException("Failed to initialize send serial port thread!"));
        return f;
    }

    protected RS485ThreadHandler getRS485ThreadHandler(int index){
        // Returns null when stopped or when the index is outside 0 to 1. The handler is created
        // lazily with a check inside closeJobLock, which also rechecks stopped, so stop(), which
        // clears handlers under the same lock, cannot race with creation.
        if(this.stopped){
            return null;
        }
        if(index < 0 || index >= this.rs485ThreadHandlers.length){
            return null;
        }
        RS485ThreadHandler rs485ThreadHandler = this.rs485ThreadHandlers[index];
        if(rs485ThreadHandler != null) {
            return rs485ThreadHandler;
        }
        synchronized (this.closeJobLock) {
            rs485ThreadHandler = this.rs485ThreadHandlers[index];
            if (rs485ThreadHandler == null) {
                if(this.stopped){
                    return null;
                }
                rs485ThreadHandler = new RS485ThreadHandler(index) {
                    @Override
                    protected OperationFuture<Boolean> directSend(byte[] data) {
                        try{
                           return sendSerialData(portIndex,data);
                        }catch (Throwable ex){
                            OperationFutureHandler<Boolean> xf = ServiceUtil.getServiceContext().createOperationFuture();
                            xf.setException(ex);
                            return xf;
                        }
                    }
                };
                rs485ThreadHandler.start();
                this.rs485ThreadHandlers[index] = rs485ThreadHandler;
            }
            return rs485ThreadHandler;
        }
    }

    private OperationFuture<Boolean> sendSerialData(int portIndex,byte[] data){
        // Port 0 uses request type 4151 and any other port uses 4163. The payload is the whole
        // byte array. A reply of the request type plus 1 with status 1 gives true.
        if(data == null || data.length == 0){
            OperationFutureHandler<Boolean> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(new NullPointerException(new StringBuilder().append("send data is null at port:").append(portIndex).toString()));
            return xf;
        }
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Send data to serial port ").append(portIndex).toString();
        final int requestType;
        if(portIndex == 0){
            requestType = 4151;
        }else{
            requestType = 4163;
        }
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        p.setHeadType(requestType);
        p.setBodyData(data);
        p.setBodyDataLen(data.length);
        p.setBodyDataOffset(0);
        return  doOptRequest(p, 6100, new IceOpHandler<Boolean>() {
            boolean result = false;
            @Override
            public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
                if(sendP.getHeadType()+1 == revP.getHeadType() && 1 == revP.getHeadStatus()){
                    result = true;
                    try {
                        // A delivered payload also triggers an alarm request on the alarm session,
                        // deduplicated there; any error is ignored.
                        if (alarmIosession != null) {
                            sendRequestAlarmRequest(alarmIosession);
                        }
                    }catch (Exception ex){}
                }
                return true;
            }
            @Override
            public Boolean getResult() {
                return result;
            }
        }, opName);
    }
    ////////////////////////////////////////////////////////////
    //////////////////////接口 PlateRegCameraAction相关///////////////////
    @Override
    public boolean isSupportWhiteList(){
        return true;
    }
    @Override
    public boolean isSupportBlackList(){
        return true;
    }
       @Override
       public void downlodAllWhiteBlackList(Collection<PlateEntry> _whiteList, Collection<PlateEntry> _blackList, ImportPlateCallback callback) throws Exception {
           if (_whiteList == null) {
               _whiteList = new LinkedList<PlateEntry>();
           }
           if (_blackList == null) {
               _blackList = new LinkedList<PlateEntry>();
           }
           downlodAllWhiteBlackList(_whiteList, _blackList, callback, false);
       }
       private void downlodAllWhiteBlackList(Collection<PlateEntry> _whiteList, Collection<PlateEntry> _blackList, ImportPlateCallback callback,boolean onlyCheck) throws Exception {
           // With onlyCheck set, the method only compares and reports through the callback.
           // Otherwise it downloads the differences. A disconnected camera fails with an
           // exception, and every exception is reported to the callback before being rethrown.
           try {
               if(callback != null) {
                   callback.onCheck(this.getEquipment().getEquipmentNo(), onlyCheck);
               }
               if (!this.isWorkingProperly()) {
                   throw new Exception(new StringBuilder().append("Device: ").append(this.getEquipment().getName()).append(" is not connected").toString());
               }
               synchronized (downloadLocak) {
                   Collection<PlateEntryWrap> whiteList = IceCameraTcpAction.this.whiteList;
                   Collection<PlateEntryWrap> blackList = IceCameraTcpAction.this.blackList;
                   if (whiteList == null || blackList == null) {
                       if (callback != null) {
                            callback.onQueryAll(this.getEquipment().getEquipmentNo());
                       }
                       // The query request times out after 15000 ms, and the caller waits 16 s, so
                       // the request's own timeout normally ends it first. A result with null
                       // lists is treated as a timeout.
                       OperationFuture<KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>> v = this.queryAllBalckWhiteList(15 * 1000l);
                       KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>> v1 = v.get(16, java.util.concurrent.TimeUnit.SECONDS);
                       if (v1 == null || v1.getKey() == null || v1.getValue() == null) {
                           throw new Exception("Query black and white list record timeout!");
                       }
                       whiteList = v1.getKey();
                       blackList = v1.getValue();
                       this.whiteList = whiteList;
                       this.blackList = blackList;
                   }
                   if(callback != null) {
                       callback.onQueryAllFinish(getEquipment().getEquipmentNo(),whiteList.size(), blackList.size(), _whiteList.size(), _blackList.size());
                   }
                   // Keyed by plate, so a plate listed twice keeps only its last entry.
                   final HashMap<String, PlateEntryWrap> newWhiteListMap = new HashMap<String, PlateEntryWrap>();
                   final HashMap<String, PlateEntryWrap> newBlackListMap = new HashMap<String, PlateEntryWrap>();
                   if (_whiteList != null && !_whiteList.isEmpty()) {
                       for (PlateEntry e : _whiteList) {
                           newWhiteListMap.put(e.getPlate(), new PlateEntryWrap(e));
                       }
                   }
                   if (_blackList != null && !_blackList.isEmpty()) {
                       for (PlateEntry e : _blackList) {
                           newBlackListMap.put(e.getPlate(), new PlateEntryWrap(e));
                       }
                   }

                   List<PlateEntryWrap> insertW = new LinkedList<PlateEntryWrap>(), updateW = new LinkedList<PlateEntryWrap>(), deleteW = new LinkedList<PlateEntryWrap>(),
                           insertB = new LinkedList<PlateEntryWrap>(), updateB = new LinkedList<PlateEntryWrap>(), deleteB = new LinkedList<PlateEntryWrap>();
                   List<PlateEntryWrap> simpleListW = new LinkedList<PlateEntryWrap>(), simpleListB = new LinkedList<PlateEntryWrap>();
                   setList(insertW, updateW, deleteW, whiteList, newWhiteListMap, simpleListW);
                   setList(insertB, updateB, deleteB, blackList, newBlackListMap, simpleListB);

                   // Nothing to change: counts are reported and no command is sent.
                   if (insertW.size() == 0 && updateW.size() == 0 && deleteW.size() == 0 && insertB.size() == 0 && updateB.size() == 0 && deleteB.size() == 0) {
                       if (callback != null) {
                           callback.onCheckReusult(getEquipment().getEquipmentNo(),0, 0, 0, simpleListW.size(), 0, 0, 0, simpleListB.size(), onlyCheck);
                       }
                   } else {
                       if (callback != null) {
                           callback.onCheckReusult(getEquipment().getEquipmentNo(),insertW.size(), updateW.size(), deleteW.size(), simpleListW.size(), insertB.size(), updateB.size(), deleteB.size(), simpleListB.size(), onlyCheck);
                       }
                       if (!onlyCheck) {
                           if (ServiceLog.getLog().isInfoEnabled()) {
                               ServiceLog.getLog().info(new StringBuilder().append(this.getEquipment().getIp()).append(": The license plate needs to be synchronized and ready to download the latest license plate information! ").toString());
                           }
                           if(callback != null){
                                callback.onStartDownlod(getEquipment().getEquipmentNo());
                           }
                           boolean needRecheck = false;
                           try {
                               // With any plates wanted, changes are applied item by item. With
                               // both lists empty, the camera is cleared in one request instead.
                               if ((_blackList != null && !_blackList.isEmpty()) || (_whiteList != null && !_whiteList.isEmpty())) {
                                   LinkedList<PlateEntry> whiteSuccess = new LinkedList<PlateEntry>();
                                   LinkedList<PlateEntry> whiteFaild = new LinkedList<PlateEntry>();

                                   LinkedList<PlateEntry> blackSuccess = new LinkedList<PlateEntry>();
                                   LinkedList<PlateEntry> blackFaild = new LinkedList<PlateEntry>();
                                   doOpWorBList(insertW, updateW, deleteW, whiteSuccess, whiteFaild, PlateEntryWrap.TYPE_W);
                                   doOpWorBList(insertB, updateB, deleteB, blackSuccess, blackFaild, PlateEntryWrap.TYPE_B);
                                   if (ServiceLog.getLog().isInfoEnabled()) {
                                       ServiceLog.getLog().info(new StringBuilder().append(this.getEquipment().getIp()).append(": Download blacklist completed!").toString());
                                   }

                                   if (ServiceLog.getLog().isInfoEnabled()) {
                                       String ip = this.getEquipment().getIp();
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Total number of license plates in whitelist: ").append(_whiteList.size()).toString());
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Number of whitelist stored in camera: ").append(simpleListW.size()).toString());
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Number of successful whitelist Downloads: ").append(whiteSuccess.size()).append(" ").append(whiteSuccess).toString());
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Number of failed whitelist downloads: ").append(whiteFaild.size()).append(" ").append(whiteFaild).toString());
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Total number of license plates in blacklist: ").append(_blackList.size()).toString());
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Number of blacklist stored in camera: ").append(simpleListB.size()).toString());
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Number of successful blacklist Downloads: ").append(blackSuccess.size()).append(" ").append(blackSuccess).toString());
                                       ServiceLog.getLog().info(new StringBuilder().append(ip).append(": Number of failed blacklist downloads: ").append(blackFaild.size()).append(" ").append(blackFaild).toString());
                                   }
                                   if(callback != null) {
                                        callback.onFinishDownlod(getEquipment().getEquipmentNo(),_whiteList, _blackList, whiteSuccess, whiteFaild, blackSuccess, blackFaild);
                                   }
                                   // A recheck runs only when every item succeeded. A failed item
                                   // would make the recheck report a difference again.
                                   if (whiteFaild.size() == 0 && blackFaild.size() == 0) {
                                       needRecheck = true;
                                   }
                               } else {

                                   // The clear request uses an 8000 ms timeout and is awaited for
                                   // 9 s. null is treated as a timeout, any non-zero value as
                                   // failure.
                                   Integer h = this.delteAllBalckWhiteList(8000).get(9, java.util.concurrent.TimeUnit.SECONDS);
                                   if (h == null) {
                                       throw new Exception(new StringBuilder().append(this.getEquipment().getIp()).append(": Clearing black and white list timeout!").toString());
                                   } else if (h != 0) {
                                       throw new Exception(new StringBuilder().append(this.getEquipment().getIp()).append(": Failed to clear black and white list!").toString());
                                   } else {
                                       ServiceLog.getLog().info(new StringBuilder().append(this.getEquipment().getIp()).append(": The black and white list has been cleared").toString());
                                   }
                                   if(callback != null) {
                                       List<PlateEntry> emptyList = new LinkedList<PlateEntry>();
                                       callback.onFinishDownlod(getEquipment().getEquipmentNo(),_whiteList, _blackList, _whiteList, emptyList, _blackList, emptyList);
                                   }
                                   needRecheck = true;
                               }
                           } finally {
                               // The cache is dropped whatever happens, so the recheck and later
                               // syncs query the camera again.
                               this.whiteList = null;
                               this.blackList = null;
                           }
                           if (!onlyCheck && needRecheck) {
                               // The recheck is run with onlyCheck set, so it re-queries and
                               // reports without downloading, and the recursion stops after one
                               // level. The lock is reentrant, so calling back in while holding it
                               // is allowed.
                               this.downlodAllWhiteBlackList(_whiteList, _blackList, callback, true);
                           }
                       }
                   }
               }
           }catch (Exception ex){
               if(callback != null) {
                   callback.onDownlodException(getEquipment().getEquipmentNo(), ex);
               }
               throw ex;
           }
       }
    private void doOpWorBList(List<PlateEntryWrap> insertList, List<PlateEntryWrap> updateList, List<PlateEntryWrap> delteList, List<PlateEntry> successList, List<PlateEntry> errorList, String opType){
        // Order is deletes, then inserts, then updates. Each item is sent and awaited for up to
        // 6500 ms, just over the 6100 ms request timeout. An empty plate or a broken link fails
        // the item without sending, so after a disconnect the rest fail quickly. Only a reply of 0
        // counts as success.
        if (delteList != null && !delteList.isEmpty()) {
            for (PlateEntryWrap en : delteList) {
                if (en.getPlate() == null || en.getPlate().length() <= 0) {
                    errorList.add(en);
                } else {
                    if (this.isWorkingProperly()) {
                        try {
                            Integer h = this.deleteBalckWhiteListItem(en.getPlate()).get(6500, java.util.concurrent.TimeUnit.MILLISECONDS);
                            if (h != null && h == 0) {
                                successList.add(en);
                            } else {
                                errorList.add(en);
                            }
                        } catch (Exception ex) {
                            errorList.add(en);
                        }
                    } else {
                        errorList.add(en);
                    }
                }
            }
        }
        if (insertList != null && !insertList.isEmpty()) {
            for (PlateEntryWrap en : insertList) {
                if (en.getPlate() == null || en.getPlate().length() <= 0) {
                    errorList.add(en);
                } else {
                    if (this.isWorkingProperly()) {
                        try {
                            Integer h = this.addBalckWhiteListItem(en, opType).get(6500, java.util.concurrent.TimeUnit.MILLISECONDS);
                            if (h != null && h == 0) {
                                successList.add(en);
                            } else {
                                errorList.add(en);
                            }
                        } catch (Exception ex) {
                            errorList.add(en);
                        }
                    } else {
                        errorList.add(en);
                    }
                }
            }
        }

        if (updateList != null && !updateList.isEmpty()) {
            for (PlateEntryWrap en : updateList) {
                if (en.getPlate() == null || en.getPlate().length() <= 0) {
                    errorList.add(en);
                } else {
                    if (this.isWorkingProperly()) {
                        try {
                            Integer h = this.moidfyBalckWhiteListItem(en, opType).get(6500, java.util.concurrent.TimeUnit.MILLISECONDS);
                            if (h != null && h == 0) {
                                successList.add(en);
                            } else {
                                errorList.add(en);
                            }
                        } catch (Exception ex) {
                            errorList.add(en);
                        }
                    } else {
                        errorList.add(en);
                    }
                }
            }
        }
    }

    @Override
    public OperationFuture<Integer> triggerRegPlate() {
        // Sends type 4101; the reply must have type 4102 and status 1 to give 0.
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Soft triggered license plate recognition").toString();
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        int type = 4101;
        p.setHeadType(type);
        return  doOptRequest(p, 6100, new SimpleTypeHandler(p.getHeadType()+1), opName);
    }

    private OperationFuture<Integer> delteAllBalckWhiteList(long timeMills){
        // Sends type 20761 with the caller's timeout, which OptRequestEntry raises to at least
        // 6000 ms.
        final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(IceCameraTcpAction.OPT_CONN_PORT).append(", Delete all black and white license plates").toString();
        IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
        int type = 20761;
        p.setHeadType(type);
        return  doOptRequest(p,timeMills, new SimpleTypeHandler(p.getHeadType()+1), opName);
    }

    private void setList(List<PlateEntryWrap> insert, List<PlateEntryWrap> update, List<PlateEntryWrap> delete, Collection<PlateEntryWrap> oldList, HashMap<String, PlateEntryWrap> newMap, List<PlateEntryWrap> simpleList) throws Exception {
        // Each camera entry takes its plate out of the wanted map. Missing means delete; equal
        // means unchanged; different means update with the wanted entry. Whatever remains in the
        // map is inserted. Example: camera {A,B}, wanted {B',C}, with B' different, gives delete
        // A, update B', insert C.
        PlateEntryWrap newEntry;
        for (PlateEntryWrap oldE : oldList) {
            newEntry = newMap.remove(oldE.getPlate());
            if (newEntry == null) {
                delete.add(oldE);
            } else if (oldE.equals(newEntry)) {
                simpleList.add(oldE);
            } else {
                update.add(newEntry);
            }
        }
        if (!newMap.isEmpty()) {
            insert.addAll(newMap.values());
        }
    }



    private OperationFuture<Integer> deleteBalckWhiteListItem(String plateNumber){
        // The body is 135 zero bytes with the plate, in the camera charset, at offset 0, sent as
        // type 20755. A plate longer than 135 bytes throws in arraycopy and comes back as a failed
        // future.
        try {
            byte[] header = new byte[135];
            byte[] data = plateNumber.getBytes(getCameraCharset());
            System.arraycopy(data, 0, header, 0, data.length);
            final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(IceCameraTcpAction.OPT_CONN_PORT).append(", Delete blacklist license plate: ").append(plateNumber).toString();
            IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
            int type = 20755;
            p.setHeadType(type);
            p.setBodyData(header);
            p.setBodyDataLen(header.length);
            p.setBodyDataOffset(0);
            return doOptRequest(p, 6100, new SimpleTypeHandler(p.getHeadType() + 1), opName);
        }catch (Exception ex){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(ex);
            return xf;
        }
    }
    private OperationFuture<Integer> moidfyBalckWhiteListItem(final PlateEntryWrap wrap,final String BL){
        // Uses a 135-byte body laid out as plate at 0, begin date at 16, end date at 27, begin
        // time at 38, end time at 49, and type "B" or "W" at 60. Dashes in dates become slashes. A
        // missing begin date takes a fixed default, a missing end date copies the begin date, and
        // missing times cover the whole day. Sent as type 20757.
        try {
            byte[] header = new byte[135];
            String beginDate = wrap.plateEntry.getBeginDate();
            if (beginDate == null || beginDate.length() == 0) {
                beginDate = "2000/01/01";
            } else {
                beginDate = beginDate.replaceAll("-", "/");
            }
            String endDate = wrap.plateEntry.getEndDate();
            if (endDate == null || endDate.length() == 0) {
                endDate = beginDate;
            } else {
                endDate = endDate.replaceAll("-", "/");
            }
            String timeBegin = wrap.beginTime;
            if (timeBegin == null || timeBegin.length() == 0) {
                timeBegin = PlateEntryWrap.BEGIN;
            }
            String timeEnd = wrap.endTime;
            if (timeEnd == null || timeEnd.length() == 0) {
                timeEnd = PlateEntryWrap.END;
            }
            String type;
            if (PlateEntryWrap.TYPE_B.equals(BL)) {
                type = PlateEntryWrap.TYPE_B;
            } else {
                type = PlateEntryWrap.TYPE_W;
            }

            final String charset = getCameraCharset();

            byte[] data = wrap.plateEntry.getPlate().getBytes(charset);

            System.arraycopy(data, 0, header, 0, data.length);
            data = beginDate.getBytes(charset);
            System.arraycopy(data, 0, header, 16, data.length);
            data = endDate.getBytes(charset);
            System.arraycopy(data, 0, header, 27, data.length);
            data = timeBegin.getBytes(charset);
            System.arraycopy(data, 0, header, 38, data.length);
            data = timeEnd.getBytes(charset);
            System.arraycopy(data, 0, header, 49, data.length);
            data = type.getBytes(charset);
            System.arraycopy(data, 0, header, 60, data.length);
            final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(IceCameraTcpAction.OPT_CONN_PORT).append(", Modify black and white list: ").append(wrap.plateEntry).toString();
            IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
            int type_int = 20757;
            p.setHeadType(type_int);
            p.setBodyData(header);
            p.setBodyDataLen(header.length);
            p.setBodyDataOffset(0);
            return doOptRequest(p, 6100, new SimpleTypeHandler(p.getHeadType() + 1), opName);
        }catch (Exception ex){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(ex);
            return xf;
        }
    }
    private OperationFuture<Integer> addBalckWhiteListItem(final PlateEntryWrap wrap,final String BL){
        // Uses the same body layout and defaults as the modify request, sent as type 20753. Only
        // the request type and the log name differ.
        try {
            byte[] header = new byte[135];
            String beginDate = wrap.plateEntry.getBeginDate();
            if (beginDate == null || beginDate.length() == 0) {
                beginDate = "2000/01/01";
            } else {
                beginDate = beginDate.replaceAll("-", "/");
            }
            String endDate = wrap.plateEntry.getEndDate();
            if (endDate == null || endDate.length() == 0) {
                endDate = beginDate;
            } else {
                endDate = endDate.replaceAll("-", "/");
            }
            String timeBegin = wrap.beginTime;
            if (timeBegin == null || timeBegin.length() == 0) {
                timeBegin = PlateEntryWrap.BEGIN;
            }
            String timeEnd = wrap.endTime;
            if (timeEnd == null || timeEnd.length() == 0) {
                timeEnd = PlateEntryWrap.END;
            }
            String type;
            if (PlateEntryWrap.TYPE_B.equals(BL)) {
                type = PlateEntryWrap.TYPE_B;
            } else {
                type = PlateEntryWrap.TYPE_W;
            }

            final String charset = getCameraCharset();
            byte[] data = wrap.plateEntry.getPlate().getBytes(charset);

            System.arraycopy(data, 0, header, 0, data.length);
            data = beginDate.getBytes(charset);
            System.arraycopy(data, 0, header, 16, data.length);
            data = endDate.getBytes(charset);
            System.arraycopy(data, 0, header, 27, data.length);
            data = timeBegin.getBytes(charset);
            System.arraycopy(data, 0, header, 38, data.length);
            data = timeEnd.getBytes(charset);
            System.arraycopy(data, 0, header, 49, data.length);
            data = type.getBytes(charset);
            System.arraycopy(data, 0, header, 60, data.length);
            final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(IceCameraTcpAction.OPT_CONN_PORT).append(", Add black and white list: ").append(wrap.plateEntry).toString();
            IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
            int type_int = 20753;
            p.setHeadType(type_int);
            p.setBodyData(header);
            p.setBodyDataLen(header.length);
            p.setBodyDataOffset(0);
            return doOptRequest(p, 6100, new SimpleTypeHandler(p.getHeadType() + 1), opName);
        }catch (Exception ex){
            OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
            xf.setException(ex);
            return xf;
        }
    }
    private OperationFuture<KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>> queryAllBalckWhiteList(long timeoutMills){
	    // Sends type 20741 and accepts only 20742 with status 1. Any other reply leaves both lists
	    // null, which the caller treats as a timeout. An empty body gives two empty lists.
	    final String opName = new StringBuilder().append(this.getEquipment().getIp()).append(":").append(OPT_CONN_PORT).append(", Query all black and white lists").toString();
	    IceCameraTcpProtocol.IceCameraPackage p = new IceCameraTcpProtocol.IceCameraPackage();
	    int type = 20741;
	    p.setHeadType(type);
        return  doOptRequest(p, timeoutMills, new IceOpHandler<KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>>() {
            KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>> entry = new KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>>();

            @Override
            public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendP, IceCameraTcpProtocol.IceCameraPackage revP, IoSession session) throws Exception {
                if (sendP.getHeadType()+1 == revP.getHeadType()) {
                    if (1 == revP.getHeadStatus()) {
                        hanle(revP);
                    }
                }
                return true;
            }
            private void setEmptyResult(){
                entry.setKey(new LinkedList<PlateEntryWrap>());
                entry.setValue(new LinkedList<PlateEntryWrap>());
            }
            private void hanle(IceCameraTcpProtocol.IceCameraPackage revP) throws  Exception{
                if (revP.getBodyData() == null || revP.getBodyDataLen() == 0) {
                    setEmptyResult();
                    return;
                }
                String strContent = new String(revP.getBodyData(), revP.getBodyDataOffset(), revP.getBodyDataLen(), IceCameraTcpAction.this.getCameraCharset());
                if (strContent == null || strContent.length() == 0) {
                    setEmptyResult();
                    return;
                }
                // Lines split on CRLF or LF, and fields on comma, tab or space; a line needs at
                // least six fields. Slashes become dashes here, the reverse of sending, so entries
                // compare with wanted dates written with dashes. Type "B" goes to the black list;
                // anything else goes to the white list.
                String[] lines = strContent.split("\r\n|\n");
                List<PlateEntryWrap> whiteList = new LinkedList<PlateEntryWrap>();
                List<PlateEntryWrap> blackList = new LinkedList<PlateEntryWrap>();
                this.entry.setKey(whiteList);
                this.entry.setValue(blackList);
                String items[];
                String strPlate;
                String strDateBegin, strDateEnd;
                String strTimeBegin, strTimeEnd;
                String strType;
                PlateEntryWrap entry;
                String slash = "/", dash = "-";
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].length() > 0) {
                        items = lines[i].split(",|\t| ");
                        if (items.length >= 6) {
                            strPlate = items[0];
                            if (strPlate != null && strPlate.length() != 0) {
                                strDateBegin = items[1];
                                if (strDateBegin == null || strDateBegin.length() == 0) {
                                    strDateBegin = "2000/01/01";
                                }
                                strDateBegin = strDateBegin.replaceAll(slash, dash);
                                strDateEnd = items[2];
                                if (strDateEnd == null || strDateEnd.length() == 0) {
                                    strDateEnd = "2000/01/01";
                                }
                                strDateEnd = strDateEnd.replaceAll(slash, dash);
                                strTimeBegin = items[3];
                                strTimeEnd = items[4];
                                strType = items[5];
                                if (strTimeBegin == null || strTimeBegin.length() == 0) {
                                    strTimeBegin = PlateEntryWrap.BEGIN;
                                }
                                if (strTimeEnd == null || strTimeEnd.length() == 0) {
                                    strTimeEnd = PlateEntryWrap.END;
                                }
                                entry = new PlateEntryWrap(strPlate, strDateBegin, strDateEnd, strTimeBegin, strTimeEnd);
                                if (PlateEntryWrap.TYPE_B.equals(strType)) {
                                    blackList.add(entry);
                                } else {
                                    whiteList.add(entry);
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public KeyValueEntry<List<PlateEntryWrap>, List<PlateEntryWrap>> getResult() {
                return this.entry;
            }
        }, opName);
    }


    private <R> OperationFuture<R> doOptRequest(IceCameraTcpProtocol.IceCameraPackage p, long timeoutMills, IceOpHandler<R> iceOpHandler, String opName) {
        // Fails at once when the IP is unset, the alarm or SDK link is not working, or the package
        // is null. Otherwise a new OptRequestEntry connects to the IP on port 8117, and the
        // returned future completes from that exchange.
        OperationFutureHandler<R> fa = ServiceUtil.getServiceContext().createOperationFuture();
        String ip = this.getEquipment().getIp();
        if (ip == null || ip.length() == 0) {
            fa.setException(new IllegalStateException(new StringBuilder().append("Camera [").append(this.getEquipment().getName()).append("] IP not set").toString()));
            return fa;
        }
        if(!this.isWorkingProperly()){
            fa.setException(new IOException(new StringBuilder().append("Camera [").append(this.getEquipment().getIp()).append("] Not connected").toString()));
            return fa;
        }
        if (p == null) {
            fa.setException(new IOException("Send data cannot be null"));
            return fa;
        }

        try {
            new OptRequestEntry<R>(fa, iceOpHandler, timeoutMills, opName, p).doRequest(new InetSocketAddress(ip, OPT_CONN_PORT));
        }catch (Throwable ex){
            fa.setException(ex);
        }
        return fa;
    }

    public boolean isNeedRegPlate() {
        // True as soon as any channel of this equipment resolves to a pass channel; no channels
        // gives false.
        List<String> list =  this.getEquipment().getChannelNos();
        boolean r = false;
        if (list != null) {
            for(String channelNo : list) {
                r = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo) != null;
                if(r){
                    break;
                }
            }
        }
        return r;
    }


    private void responseAckIfNeed(IceCameraTcpProtocol.IceCameraPackage p,IoSession session){
        // Only packages on channel 1 are acknowledged, with type 4111 and the package's time as
        // id. The write is not awaited, and a failure is only logged.
        try {
            if (p.getHeadChannel() == 1) {
                IceCameraTcpProtocol.IceCameraPackage ack = new IceCameraTcpProtocol.IceCameraPackage();
                int type = 4111;
                ack.setHeadType(type);
                ack.setHeadId(p.getHeadTime());
                IoBuffer buf = IceCameraTcpProtocol.toSendBuf(ack);
                session.write(buf);
            }
        }catch (Exception ex){
            ServiceLog.getLog().warn(new StringBuilder().append(this.getEquipment().getName()).append("[").append(this.getEquipment().getIp()).append("] write ACK error! ").append(ex.getMessage()).toString());
        }
    }
    @Override
    public void handlerPackage(final IceCameraTcpProtocol.IceCameraPackage p,Object attach) throws Exception {
        final IoSession session = (IoSession) attach;
        // Alarm packages are acknowledged first, then handled by type. 4104, 4162 and 4168 refresh
        // the heartbeat and complete the pending alarm request with 0. 8448 and 8447 carry serial
        // data for ports 0 and 1. 8194 is a plate result, handled on a worker thread so that
        // parsing and file writes do not block the IO thread.
        int sessionType = (Integer)session.getAttribute(SESSION_TYPE_ATTR_NAME);
        if (sessionType == SESSION_TYPE_ALARM) {
            this.responseAckIfNeed(p, (IoSession)attach);
            if(p.getHeadType() == 4104 || p.getHeadType() == 4162 || p.getHeadType() == 4168){
                // This status on type 4162 is logged as a wrong password, raises a throttled tip
                // event and closes the session. The heartbeat is not refreshed.
                if(4162 == p.getHeadType() && -1609957371 == p.getHeadStatus()){
                    ServiceLog.getLog().warn(new StringBuilder().append("Unable to connect camera  ").append(this.getEquipment().getName()).append("[").append(this.getEquipment().getIp()).append("], wrong password").toString());
                    this.throwErrTipMsg(new StringBuilder().append("Unable to connect camera: ").append(this.getEquipment().getName()).append("[").append(this.getEquipment().getIp()).append("], wrong password").toString());
                    session.close(true);
                    return;
                }
                alarmRevHeartBeatMills = ServiceUtil.getServiceContext().currentTimeMillis();
                OperationFutureHandler<Integer> sending = this.sendAlarmHeartBeatHandler;
                if(sending != null){
                    sending.setResult(0);
                }
            }else if(p.getHeadType() == 8448 || p.getHeadType() == 8447) {
                int uatIndex = p.getHeadType() == 8448 ? 0 : 1;
                RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[uatIndex];
                if (rs485ThreadHandler == null || !rs485ThreadHandler.isStarted()) {
                    return;
                }
                // Data is dropped unless the port's handler exists and is started. The queue is
                // per session, so data from a replaced session never mixes into the new one.
                SerialReadQueue queue = (SerialReadQueue) session.getAttribute(new StringBuilder().append(SESSION_SerialReadQueue).append(uatIndex).toString());
                if (queue == null) {
                    return;
                }
                queue.push(rs485ThreadHandler, p);
            }else if(p.getHeadType() == 8194){
                ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            handleAramPackage(p,session);
                        }catch (Exception ex){
                            ServiceLog.getLog().warn(new StringBuilder().append(getEquipment().getName()).append("[").append(getEquipment().getIp()).append("] Handling application package exception!").toString(),ex);
                        }
                    }
                });
            }
        }
    }

    public void handleAramPackage(IceCameraTcpProtocol.IceCameraPackage p, IoSession session) throws Exception {
        if(p.getHeadType() == 8194){
            handlePlateResult(p, session);
        }
    }

    public void handlePlateResult(IceCameraTcpProtocol.IceCameraPackage p, IoSession attach) throws Exception {
        // Skips the record when no pass channel needs plates, when use is not 1, or when the plate
        // is empty.
        if(!isNeedRegPlate()){
            return;
        }
        if(getEquipment().getUse() != 1){
            return;
        }
        IceCameraTcpPlateResult result = IceCameraTcpPlateResult.parse(p.getBodyData(), p.getBodyDataOffset(), p.getBodyDataLen(), getCameraCharset());
        String plate = result.getPlateNum();
        if(plate == null || plate.length() == 0){
            return;
        }
        Calendar capCalendar = Calendar.getInstance();
        // A record with serial 0 and capture milliseconds of 0 is treated as an upload from
        // storage. It is dropped if another such record came within 5 s, or if its capture time is
        // more than 5 s old. The time stamp is updated even when the record is dropped, so a
        // steady burst keeps being dropped.
        if(result.getU32SerialNum() == 0 && result.getStLiveCapTime() != null){
            capCalendar.setTime(result.getStLiveCapTime());
            //序号为0且毫秒为0时视为可能的离线上传记录
            if(capCalendar.get(Calendar.MILLISECOND) == 0){
                long now = ServiceUtil.getServiceContext().currentTimeMillis();
                long previousZeroMills = latestRevZeroRegNumMills;
                latestRevZeroRegNumMills = now;
                if(now - previousZeroMills < 5000){
                    ServiceLog.getLog().warn(new StringBuilder().append(getEquipment().getIp()).append(": Discard offline upload license plate number: ").append(plate)
                            .append(", time: ")
                            .append(result.getStLiveCapTime() == null ? "unknown"
                                    : new StringBuilder().append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(result.getStLiveCapTime()))
                                    .append(", Vehicle serial number: ").append(result.getU32SerialNum()).toString()).toString());
                    return;
                }
                if(System.currentTimeMillis() - result.getStLiveCapTime().getTime() > 5000){
                    ServiceLog.getLog().warn(new StringBuilder().append(getEquipment().getIp()).append("\uff1aDiscard offline upload license plate number: ").append(plate)
                            .append(", time: ")
                            .append(result.getStLiveCapTime() == null ? "unknown"
                                    : new StringBuilder().append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(result.getStLiveCapTime()))
                                    .append(", Vehicle serial number: ").append(result.getU32SerialNum()).toString()).toString());
                    return;
                }
            }
        }
        // The last plate is updated before the comparison, so only a record that repeats both the
        // plate and the serial of the one just before is dropped.
        int previousPlateId = lastRegPlateId;
        String previousPlate = lastRegPlate;
        lastRegPlateId = result.getU32SerialNum();
        lastRegPlate = plate;
        if(previousPlate != null && plate.equals(previousPlate) && result.getU32SerialNum() == previousPlateId){
            ServiceLog.getLog().warn(new StringBuilder().append("Discard duplicate license plate information received: ").append(plate)
                    .append(", id: ").append(result.getU32SerialNum()).toString());
            return;
        }
        int plateColorType = result.getePlateColor();
        String plateColorName = IceCameraTcpPlateResult.getPlateColorName(plateColorType);
        int plateType = result.getePlateType();
        String plateTypeName = IceCameraTcpPlateResult.getPlateTypeName(plateType);
        int carType = result.getS32VehicleType();
        String carTypeName = IceCameraTcpPlateResult.getVehicleTypeName(carType);
        int carColorType = result.geteVehicleColor();
        String carColorName = IceCameraTcpPlateResult.getVehicleColorName(carColorType);
        String carLogo = result.getSzLogName();
        int dir = result.getCarDir();
        String dirName = getDirName(dir);
        float plateConfidence = result.getPlateConfidence();
        float carSpeed = result.getCarSpeed();
        int plateJudge = result.getFalsePlate();
        String plateJudgeName = plateJudge == 1 ? L.get("labelFake") : "";
        String bigPicsavePath = null;
        String smallSavePath = null;
        try {
            byte[] plateBytes;
            try {
                plateBytes = plate.getBytes("UTF-8");
            }catch (Exception ex){
                plateBytes = plate.getBytes();
            }
            // File names use the hex of the UTF-8 plate, so "AB1" gives 414231, plus the time and
            // a random number. The panorama and close-up share these, so they pair up. A close-up
            // is saved only when panorama data exists, and a failed save leaves its path null.
            String plateHex = BytesTool.byteArrayToHexString(plateBytes);
            long timeMillis = System.currentTimeMillis();
            Random random = new Random();
            int randomNum = Math.abs(random.nextInt());
            if(result.getPicData() != null && result.getPicData().length > 0){
                StringBuilder fileNameBtr = new StringBuilder(128).append("plate_").append(plateHex)
                        .append('_').append(timeMillis).append('_').append(randomNum).append(".jpg");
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
                    ServiceLog.getLog().error("Failed to save license plate panorama!", e);
                }
                if(result.getCloseupPictureData() != null && result.getCloseupPictureData().length > 0){
                    fileNameBtr = new StringBuilder(128).append("plateSmall_").append(plateHex)
                            .append('_').append(timeMillis).append('_').append(randomNum).append(".jpg");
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
                        ServiceLog.getLog().error("Failed to save license plate close up!", e);
                    }
                }
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn("Processing picture error: ", ex);
        }
        // The event is thrown synchronously on this worker thread, so listeners finish before the
        // next queued plate result is handled.
        CameraEvent event = new CameraEvent(getEquipment(), plate, plateColorName, bigPicsavePath);
        event.setPlateColorType(plateColorType);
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
        event.setVehicleColor(carColorName);
        event.setVehicleColorType(carColorType);
        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
    }

    private String getDirName(Integer dir){
        // 0 maps to front, 1 to rear, 2 to both, and any other value to an empty string.
        if(dir == null){
            return null;
        }
        if(dir.intValue() == 0){
            return L.get("labelFront");
        }
        if(dir.intValue() == 1){
            return L.get("labelRear");
        }
        if(dir.intValue() == 2){
            return L.get("labelFontAndRear");
        }
        return "";
    }

    /**
     * Queues incoming serial data for one port of one session and drains it on at most one worker
     * task at a time, so data is delivered in arrival order. A failed submit drops the queued data
     * and resets the running flag.
     */
    private static class SerialReadQueue implements Runnable {
        private ConcurrentLinkedQueue<KeyValueEntry<RS485ThreadHandler, IceCameraTcpProtocol.IceCameraPackage>> queue = new ConcurrentLinkedQueue<KeyValueEntry<RS485ThreadHandler, IceCameraTcpProtocol.IceCameraPackage>>();
        private volatile boolean running = false;
        public void push(RS485ThreadHandler handler, IceCameraTcpProtocol.IceCameraPackage p) {
            if (p == null || p.getBodyData() == null || p.getBodyDataLen() == 0 || handler == null) {
                return;
            }
            synchronized (this) {
                queue.offer(new KeyValueEntry<RS485ThreadHandler, IceCameraTcpProtocol.IceCameraPackage>(handler, p));
                // Starting the drain only when it is not running keeps a single drain task per
                // queue.
                if (!running && queue.peek() != null) {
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
        @Override
        public void run() {
            KeyValueEntry<RS485ThreadHandler, IceCameraTcpProtocol.IceCameraPackage> entry;
            while (true) {
                if ((entry = queue.poll()) == null) {
                    synchronized (this) {
                        // The check is repeated under the lock before clearing the running flag.
                        // Without it, data pushed between the empty poll and the flag reset would
                        // sit until the next push.
                        if (queue.peek() != null) {
                            continue;
                        }
                        running = false;
                    }
                    break;
                }
                try {
                    // A throwing handler is logged and draining goes on with the next entry.
                    entry.getKey().handleRecevie(entry.getValue().getBodyData(), entry.getValue().getBodyDataOffset(), entry.getValue().getBodyDataLen());
                } catch (Throwable ex) {
                    ServiceLog.getLog().warn("", ex);
                }
            }
        }
    }

    public  interface IceOpHandler<R> {
        /**
         * Returning true means the exchange is complete, after which getResult is read once to
         * complete the future.
         */
        public boolean handlerPackage(IceCameraTcpProtocol.IceCameraPackage sendPackage,IceCameraTcpProtocol.IceCameraPackage revPackage,IoSession session) throws Exception;
        public R getResult();
    }
    /**
     * One serial port setting as the camera packs it: ten little-endian ints, a screen-mode byte
     * and 7 reserved bytes, 48 bytes per port.
     */
    static class  Uart {
        private static final int UATEN_ON = 1;
        private static final int UART_WORK_MODE_LED_CONTROL = 1;//LED_CONTROL模式
        /**
         * Device codes, not real values. setSerialIfNeed maps 1200 to 115200 baud onto 0 to 6, and
         * data bits 5 to 8 onto 0 to 3.
         */
        private static final int BAUDRATE_1200 = 0;
        private static final int BAUDRATE_2400 = 1;
        private static final int BAUDRATE_4800 = 2;
        private static final int BAUDRATE_9600 = 3;
        private static final int BAUDRATE_19200 = 4;
        private static final int BAUDRATE_38400 = 5;
        private static final int BAUDRATE_115200 = 6;
        private static final int DATABITS_5 = 0;
        private static final int DATABITS_6 = 1;
        private static final int DATABITS_7 = 2;
        private static final int DATABITS_8 = 3;
        private static final int STOPBITS_1 = 0;
        private static final int STOPBITS_2 = 1;
        private static final int PARITY_NONE = 0;//无校验
        private static final int PARITY_ODD = 1;//奇校验
        private static final int PARITY_EVEN = 2;//偶校验
        private static final int PARITY_MARK = 3;//标记校验
        private static final int PARITY_SPACE = 4;//空格校验
        private static final int FLOWCONTROL_NONE = 0;//无流控
        private static final int FLOWCONTROL_HARDWARE = 1;//硬件
        private static final int FLOWCONTROL_XON = 2;//XON
        private static final int FLOWCONTROL_XOFF = 3;//XOFF


        public int uartEn;//使能
        public int uartWorkMode;//工作模式
        public int baudRate;//波特率
        public int dataBits;//数据位
        public int parity;//奇偶校验
        public int stopBits;//停止位
        public int flowControl;//流控
        public int LEDControlCardType;//uartWorkMode为UART_WORKMODE_LEDCONTROL时才有效。连接的LED控制卡的类型
        public int LEDBusinessType;//uartWorkMode为UART_WORKMODE_LEDCONTROL时才有效。业务类型
        public int u32UartProcOneReSendCnt;//相同命令单次发送的次数
        public byte screen_mode;
        public byte[] as32Reserved;

        public Uart() {
            this(null);
        }

        public Uart(byte[] as32Reserved) {
            // Anything other than a 7-byte array is replaced with zeros, so packing always writes
            // exactly 7 reserved bytes. A 7-byte array is kept as given, not copied.
            if (as32Reserved == null || as32Reserved.length != 7) {
                as32Reserved = new byte[7];
            }
            this.as32Reserved = as32Reserved;
        }

        public static Uart[] parse(byte[] data, int offset, int length) {
            // Needs at least 96 bytes, two records of 48, that fit in the data; otherwise null.
            // Reserved bytes are read into each port's own array.
            if (data == null || length < 96 || offset + length > data.length) {
                return null;
            }
            Uart[] uarts = new Uart[]{new Uart(), new Uart()};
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
         * Compares every int field and screen_mode but not the reserved bytes, so a change in
         * reserved bytes alone counts as no change. Its name leaves equals and hashCode untouched.
         */
        public boolean equals1(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Uart)) {
                return false;
            }
            Uart other = (Uart) obj;
            if (this.LEDBusinessType != other.LEDBusinessType) {
                return false;
            }
            if (this.LEDControlCardType != other.LEDControlCardType) {
                return false;
            }
            if (this.baudRate != other.baudRate) {
                return false;
            }
            if (this.dataBits != other.dataBits) {
                return false;
            }
            if (this.flowControl != other.flowControl) {
                return false;
            }
            if (this.parity != other.parity) {
                return false;
            }
            if (this.screen_mode != other.screen_mode) {
                return false;
            }
            if (this.stopBits != other.stopBits) {
                return false;
            }
            if (this.u32UartProcOneReSendCnt != other.u32UartProcOneReSendCnt) {
                return false;
            }
            if (this.uartEn != other.uartEn) {
                return false;
            }
            if (this.uartWorkMode != other.uartWorkMode) {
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
     * Wraps a PlateEntry and adds a daily time window. The getters and setters delegate to the
     * wrapped entry, creating an empty one on first set. Equality covers the window and the
     * wrapped entry, so setList treats a changed time window as an update.
     */
    private static class PlateEntryWrap extends PlateEntry {
        private static final String BEGIN = "00:00:00";
        private static final String END = "23:59:59";
        private static final String TYPE_B = "B";
        private static final String TYPE_W = "W";
        private PlateEntry plateEntry;
        private String beginTime, endTime;

        @Override
        public String toString() {
            if (plateEntry != null) {
                return plateEntry.toString();
            }
            return super.toString();
        }

        /**
         * Entries from the wanted lists always get the whole-day window.
         */
        public PlateEntryWrap(PlateEntry plateEntry) {
            this.plateEntry = plateEntry;
            this.beginTime = BEGIN;
            this.endTime = END;
        }

        /**
         * Entries parsed from the camera keep the times the camera sent.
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
                this.plateEntry = new PlateEntry();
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
                this.plateEntry = new PlateEntry();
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
                this.plateEntry = new PlateEntry();
            }
            plateEntry.setEndDate(endDate);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((beginTime == null) ? 0 : beginTime.hashCode());
            result = prime * result + ((endTime == null) ? 0 : endTime.hashCode());
            result = prime * result + ((plateEntry == null) ? 0 : plateEntry.hashCode());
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
            PlateEntryWrap other = (PlateEntryWrap) obj;
            if (beginTime == null) {
                if (other.beginTime != null)
                    return false;
            } else if (!beginTime.equals(other.beginTime))
                return false;
            if (endTime == null) {
                if (other.endTime != null)
                    return false;
            } else if (!endTime.equals(other.endTime))
                return false;
            if (plateEntry == null) {
                if (other.plateEntry != null)
                    return false;
            } else if (!plateEntry.equals(other.plateEntry))
                return false;
            return true;
        }

    }
    //////////////////////结束接口 PlateRegCameraAction接口相关///////////////////




    ////////////////////////////////////////////////////////////
    //////////////////////接口 Action///////////////////
    @Override
    public void service(Receiver request) throws Exception {
    }
    @Override
    public void setPoleSate(EquipmentState state) {
    }
    ////////////////////////////地锁线圈//////////////////////////////////

    /**
     * 判断是通道否配置了地线圈,且是地线圈
     * @param channelNo
     * @return
     */
    @Override
    public boolean isConnGround(String channelNo){
        // True only for a channel of this equipment while inputIO1 is 4, the same setting that
        // makes the IO poll read the coil.
        if(channelNo == null || channelNo.length() ==0){
            return false;
        }
        List<String> channelNos = this.getEquipment().getChannelNos();
        if(channelNos != null && channelNos.contains(channelNo)) {
            Integer ioOp1 = this.getEquipment().getEquipmentConfig().getConfigIntValue("inputIO1");
            if(ioOp1 != null && ioOp1.intValue() == 4){
                return true;
            }
        }
        return false;
    }
    /**
     * 判断地线圈是否有压力
     * @param channelNo
     * @return
     */
    @Override
    public boolean isGroundPressure(String channelNo){
        // Also requires a working link, so a press recorded before a disconnect is not reported
        // afterwards.
        if(channelNo == null || channelNo.length() ==0){
            return false;
        }
        List<String> channelNos = this.getEquipment().getChannelNos();
        if(channelNos != null && channelNos.contains(channelNo)) {
            if(this.isWorkingProperly() && this.groundPressure){
                return true;
            }
        }
        return false;
    }
    /**
    * 是否配置地线圈
    * @return
    */
    public boolean hasLineGround(){
        // True once any press has been seen and the link works; it never turns false again while
        // connected.
        if(this.isWorkingProperly() && this.groundPressureMills > 0){
            return true;
        }
        return false;
    }
    public long getPressureMills(){
        // Time held so far: pressed at 100000 ms and asked at 103500 ms gives 3500. It is 0 when
        // not pressed or not connected.
        if(this.isWorkingProperly() && this.groundPressure && this.groundPressureMills > 0){
            return ServiceUtil.getServiceContext().currentTimeMillis() - this.groundPressureMills;
        }
        return 0;
    }


    @Override
    public void onClosed(IceCameraTcp2Connection connection){
    }

    @Override
    public void onLprResult(IceCameraTcp2Connection connection, IceCameraTcp2Connection.LprResult lprResult){
        if(lprResult == null){
            return;
        }
        if(!isNeedRegPlate()){
            return;
        }
        if(getEquipment().getUse()!=1){
            return;
        }
        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String plateNumber;
                if(lprResult.plateInfo == null){
                    plateNumber = null;
                }else{
                    if(lprResult.hadPlate != null && lprResult.hadPlate == 0){
                        plateNumber = null;
                    }else {
                        plateNumber = lprResult.plateInfo.plateNum;
                    }
                }

                if(plateNumber == null || plateNumber.isEmpty()){
                    plateNumber = "Unlicensed";
                }

                {
                    String bigPicsavePath = null;
                    String smallSavePath = null;

                    try {
                        byte[] plateBytes = plateNumber.getBytes(StandardCharsets.UTF_8);
                        String plateHex = BytesTool.byteArrayToHexString(plateBytes);
                        long timeMillis = System.currentTimeMillis();
                        Random random = new Random();
                        int randomNum = Math.abs(random.nextInt());
                        // Pictures are saved only for jpg or jpeg data with a valid full-picture
                        // offset and length. The close-up is cut from the same byte array, and
                        // only when the full picture qualified.
                        if (lprResult.picDataArrays != null && lprResult.picDataArrays.length > 0 && lprResult.picType != null) {
                            boolean hasFullPic = lprResult.fullPicDataArraysOffset >= 0 && lprResult.fullPicLen != null && lprResult.fullPicLen.intValue() > 0;
                            boolean isJpg = "jpg".equalsIgnoreCase(lprResult.picType) || "jpeg".equalsIgnoreCase(lprResult.picType);
                            if (hasFullPic && isJpg) {
                                StringBuilder fileNameBtr = new StringBuilder(128).append("plate_").append(plateHex)
                                        .append('_').append(timeMillis).append('_').append(randomNum).append(".jpg");
                                try {
                                    File saveF = new File(getPlateSaveDir(), fileNameBtr.toString());
                                    FileOutputStream out = new FileOutputStream(saveF);
                                    try {
                                        out.write(lprResult.picDataArrays, lprResult.fullPicDataArraysOffset, lprResult.fullPicLen.intValue());
                                    } finally {
                                        out.close();
                                    }
                                    bigPicsavePath = saveF.getAbsolutePath();
                                } catch (IOException e) {
                                    ServiceLog.getLog().error("Failed to save license plate panorama!", e);
                                }
                                boolean hasPlatePic = lprResult.platePicDataArraysOffset >= 0 && lprResult.platePicLen != null && lprResult.platePicLen.intValue() > 0;
                                if (hasPlatePic) {
                                    fileNameBtr = new StringBuilder(128).append("plateSmall_").append(plateHex)
                                            .append('_').append(timeMillis).append('_').append(randomNum).append(".jpg");
                                    try {
                                        File saveF = new File(getPlateSaveDir(), fileNameBtr.toString());
                                        FileOutputStream out = new FileOutputStream(saveF);
                                        try {
                                            out.write(lprResult.picDataArrays, lprResult.platePicDataArraysOffset, lprResult.platePicLen.intValue());
                                        } finally {
                                            out.close();
                                        }
                                        smallSavePath = saveF.getAbsolutePath();
                                    } catch (IOException e) {
                                        ServiceLog.getLog().error("Failed to save license plate close up!", e);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn("Processing picture error: ", ex);
                    }
                    String unknown = "unknown";
                    String undefine = "undefine";
                    String plateColorName = "";
                    int plateColorType = 0;
                    // Colour names are lower-cased before matching, and "unknown" or "undefine"
                    // count as absent. Example: "GreenBlack" becomes "greenblack", giving type 6
                    // and name "green black". An unmatched colour keeps type 0 and an empty name.
                    if(lprResult.plateInfo != null && lprResult.plateInfo.plateColor != null
                            && !lprResult.plateInfo.plateColor.isEmpty()
                            && !unknown.equalsIgnoreCase(lprResult.plateInfo.plateColor)
                            && !undefine.equalsIgnoreCase(lprResult.plateInfo.plateColor)){
                         plateColorName = lprResult.plateInfo.plateColor.toLowerCase(Locale.US);
                         if("blue".equals(plateColorName)){
                             plateColorType = 1;
                         }else if("yellow".equals(plateColorName)){
                             plateColorType = 2;
                         }else if("white".equals(plateColorName)){
                             plateColorType = 3;
                         }else if("black".equals(plateColorName)){
                             plateColorType = 4;
                         }else if("green".equals(plateColorName)){
                             plateColorType = 5;
                         }else if("greenblack".equals(plateColorName) || "blackgreen".equals(plateColorName)){
                             plateColorType = 6;
                             plateColorName = "green black";
                         }else if("yellowgreen".equals(plateColorName) || "greenyellow".equals(plateColorName)){
                             plateColorType = 7;
                             plateColorName = "green yellow";
                         }else {
                             plateColorName = "";
                         }
                    }

                    int carType = 0;
                    String carTypeName= "";
                    if(lprResult.vehicleInfo != null && lprResult.vehicleInfo.vehicleType != null
                            && !lprResult.vehicleInfo.vehicleType.isEmpty()
                            && !unknown.equalsIgnoreCase(lprResult.vehicleInfo.vehicleType)
                            && !undefine.equalsIgnoreCase(lprResult.vehicleInfo.vehicleType)){
                        // Same rule as the colours: matched names give types 1 to 12 with a
                        // readable name; anything else leaves type 0 and an empty name.
                        String value = lprResult.vehicleInfo.vehicleType.toLowerCase(Locale.US);
                        //car\minibus\bus\mediumbus\pickuptruck\non-motorized\suv\mpv\minitruck\lighttruck\mediumtruck\heavytruck
                        if("car".equals(value)){
                            carType = 1; carTypeName = "car";
                        }else if("minibus".equals(value)){
                            carType = 2; carTypeName = "mini bus";
                        }else if("bus".equals(value)){
                            carType = 3; carTypeName = "bus";
                        }else if("mediumbus".equals(value)){
                            carType = 4; carTypeName = "medium bus";
                        }else if("pickuptruck".equals(value)){
                            carType = 5; carTypeName = "pickup truck";
                        }else if("non-motorized".equals(value)){
                            carType = 6; carTypeName = "non-motorized";
                        }else if("suv".equals(value)){
                            carType = 7; carTypeName = "SUV";
                        }else if("mpv".equals(value)){
                            carType = 8; carTypeName = "MPV";
                        }else if("minitruck".equals(value)){
                            carType = 9; carTypeName = "mini truck";
                        }else if("lighttruck".equals(value)){
                            carType = 10; carTypeName = "light truck";
                        }else if("mediumtruck".equals(value)){
                            carType = 11; carTypeName = "medium truck";
                        }else if("heavytruck".equals(value)){
                            carType = 12; carTypeName = "heavy truck";
                        }
                    }

                    int carColorType = 0;
                    String carColorName = "";
                    if(lprResult.vehicleInfo != null && lprResult.vehicleInfo.vehicleColor != null
                            && !lprResult.vehicleInfo.vehicleColor.isEmpty()
                            && !unknown.equalsIgnoreCase(lprResult.vehicleInfo.vehicleColor)
                            && !undefine.equalsIgnoreCase(lprResult.vehicleInfo.vehicleColor)){
                        // Known colours give 1 to 10; an unmatched colour resets both the type and
                        // the name.
                        carColorName = lprResult.vehicleInfo.vehicleColor.toLowerCase(Locale.US);
                        //red | green | blue | yellow | white | gray | black | purple | brown | pink
                        if("red".equals(carColorName)){
                            carColorType = 1;
                        }else if("green".equals(carColorName)){
                            carColorType = 2;
                        }else if("blue".equals(carColorName)){
                            carColorType = 3;
                        }else if("yellow".equals(carColorName)){
                            carColorType = 4;
                        }else if("white".equals(carColorName)){
                            carColorType = 5;
                        }else if("gray".equals(carColorName)){
                            carColorType = 6;
                        }else if("black".equals(carColorName)){
                            carColorType = 7;
                        }else if("purple".equals(carColorName)){
                            carColorType = 8;
                        }else if("brown".equals(carColorName)){
                            carColorType = 9;
                        }else if("pink".equals(carColorName)){
                            carColorType = 10;
                        }else {
                            carColorType = 0;
                            carColorName = "";
                        }
                    }

                    // Defaults to both directions, 2, unless the camera says head, 0, or tail, 1,
                    // in any case.
                    int carDir = 2;
                    String carDirDes = "Front or Rear";
                    if(lprResult.vehicleInfo != null && lprResult.vehicleInfo.vehicleDir != null){
                        //	车头朝向：head：车头朝镜头、tail：车尾朝镜头
                        if("head".equalsIgnoreCase(lprResult.vehicleInfo.vehicleDir)){
                            carDirDes = "Front";
                            carDir = 0;
                        }else if("tail".equalsIgnoreCase(lprResult.vehicleInfo.vehicleDir)){
                            carDirDes = "Rear";
                            carDir = 1;
                        }
                    }
                    final CameraEvent event = new CameraEvent(getEquipment(), plateNumber, plateColorName, bigPicsavePath);
                    event.setPlateColorType(plateColorType);
                    event.setPlateSmallPath(smallSavePath);

                    if(lprResult.plateInfo != null){
                        if(lprResult.plateInfo.confidence != null){
                            event.setPlateConfidence(lprResult.plateInfo.confidence);
                        }
                        int plateJudge = 0;
                        if(lprResult.plateInfo.isFlasePlate != null && ("1".equals(lprResult.plateInfo.isFlasePlate) || "true".equalsIgnoreCase(lprResult.plateInfo.isFlasePlate))) {
                            plateJudge = 1;
                        }
                        String plateJudgeName = plateJudge==1?"Fake":"";
                        event.setPlateJudge(plateJudge);
                        event.setPlateJudgeDes(plateJudgeName);
                    }
                    event.setPlateType(0);
                    event.setPlateTypeDes("");
                    event.setCarType(carType);
                    event.setCarTypeDes(carTypeName);

                    event.setVehicleColor(carColorName);
                    event.setVehicleColorType(carColorType);

                    StringBuilder carLogo = new StringBuilder();
                    if(lprResult.vehicleInfo != null) {
                        //logName +","+subLogName +","+productYear
                        if(lprResult.vehicleInfo.logName != null
                                && !lprResult.vehicleInfo.logName.isEmpty()
                                && !unknown.equalsIgnoreCase(lprResult.vehicleInfo.logName)
                                && !undefine.equalsIgnoreCase(lprResult.vehicleInfo.logName)){
                            carLogo.append(lprResult.vehicleInfo.logName);
                        }
                        if(lprResult.vehicleInfo.subLogName != null
                                && !lprResult.vehicleInfo.subLogName.isEmpty()
                                && !unknown.equalsIgnoreCase(lprResult.vehicleInfo.subLogName)
                                && !undefine.equalsIgnoreCase(lprResult.vehicleInfo.subLogName)){
                            if(carLogo.length()>0){
                                carLogo.append(", ");
                            }
                            carLogo.append(lprResult.vehicleInfo.subLogName);
                        }
                        if(lprResult.vehicleInfo.productYear != null
                                && !lprResult.vehicleInfo.productYear.isEmpty()
                                && !unknown.equalsIgnoreCase(lprResult.vehicleInfo.productYear)
                                && !undefine.equalsIgnoreCase(lprResult.vehicleInfo.productYear)){
                            if(carLogo.length()>0){
                                carLogo.append(", ");
                            }
                            carLogo.append(lprResult.vehicleInfo.productYear);
                        }
                    }
                    event.setDir(carDir);
                    event.setDirDes(carDirDes);

                    // online maps to 0 and offline to 1. Other values leave the event's offline
                    // field untouched.
                    if(lprResult.plateState != null && !lprResult.plateState.isEmpty()){
                        if("online".equalsIgnoreCase(lprResult.plateState)){
                            event.setOffline(0);//	plateState: online: 车牌识别结果来自于取流识别	|	offline: 车牌识别结果来自于断流（存储）识别
                        }else if("offline".equalsIgnoreCase(lprResult.plateState)){
                            event.setOffline(1);
                        }
                    }

                    // videoTrigger gives 3, hwTrigger 4 and stTrigger 2. Any other value leaves
                    // the trigger method untouched.
                    if(lprResult.triggerType != null && !lprResult.triggerType.isEmpty()){
                        if("videoTrigger".equalsIgnoreCase(lprResult.triggerType)){
                            event.setTrigger_method(3);
                        }else if("hwTrigger".equalsIgnoreCase(lprResult.triggerType)){
                            event.setTrigger_method(4);
                        }else if("stTrigger".equalsIgnoreCase(lprResult.triggerType)){
                            event.setTrigger_method(2);
                        }
                    }
                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
                }
            }
        });
    }

    @Override
    public void onRs485Data(IceCameraTcp2Connection connection, Map<Integer,byte[]> rs485DataMap){
        // Map keys are 1-based port numbers, so key 1 feeds handler 0 and key 2 handler 1. Data is
        // handed over on the caller's thread, and skipped when the port's handler is missing or
        // not started.
        if(rs485DataMap == null){
            return;
        }
        for(int i=0;i<this.rs485ThreadHandlers.length;i++) {
            byte[] data = rs485DataMap.get(i+1);
            if(data == null || data.length <= 0){
                continue;
            }
            RS485ThreadHandler rs485ThreadHandler = this.rs485ThreadHandlers[i];
            if (rs485ThreadHandler == null || !rs485ThreadHandler.isStarted()) {
                continue;
            }
            rs485ThreadHandler.handleRecevie(data, 0, data.length);
        }
    }

    /**
     * 图片保存目录
     * @return
     */
    public File getPlateSaveDir(){
        // The folder is the local picture folder, then today's yyyyMMdd, then the equipment
        // number, created when absent. A new day therefore starts a new folder.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        File dateDir = new File(PathFinder.findLocalPicDir(),df.format(new Date()));
        File eqFile = new File(dateDir, getEquipment().getEquipmentNo());
        if(!eqFile.exists()){
            eqFile.mkdirs();
        }
        return eqFile;
    }
}
