/*
 * Keeps one TCP session with a camera through MINA and speaks a framed request/response protocol
 * over it. The static connect method opens the socket; initSession attaches a DevPacketProtocol
 * parser to the session; connectDev then sends a connDev handshake, and the session id in its
 * reply must appear in every later packet. Incoming bytes go from messageReceived to
 * DevPacketProtocol.parse, which cuts out 32-byte little-endian headers plus payload. They then go
 * through handleRevSingleDevPacket, which joins split messages in DevPacketList, and on to
 * handleCompleteDevPacket, which pairs responses with pending requests or passes plate-result and
 * RS485 reports to the callback. Each request is a WaitDevResponseDevPacketEntry held both in a
 * shared timeout pool and in a per-command queue. Callers are expected to call keepAliveIfNeed
 * periodically; isConnected closes the connection once replies stop arriving.
 */
package com.brasavo.carpark.equipment.driver;

import com.google.gson.Gson;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CancelAdvice;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * ICE摄像头TCP2.0连接
 */
public class IceCameraTcp2Connection extends IoHandlerAdapter {

    /**
     * Called from the MINA I/O thread that delivered the data. onLprResult and onRs485Data are
     * invoked only after the device has already been acknowledged, and any exception they throw is
     * caught and logged. onClosed is fired by doClose or close, or straight away by
     * setIceCameraTcp2ConnectionCallback when the connection is already closed.
     */
    public static interface IceCameraTcp2ConnectionCallback {

        /**
         * 收到车牌识别结果时的回调
         * 
         * @param iceCameraTcp2Connection
         * @param result
         */
        void onLprResult(IceCameraTcp2Connection iceCameraTcp2Connection, LprResult result);
        
        /**
         * 收到车牌识别模块通过RS485发出的数据
         * @param iceCameraTcp2Connection
         * @param rs485DataMap key为RS485通道号(1或2)  value为该通道的数据
         * 
         */
        void onRs485Data(IceCameraTcp2Connection iceCameraTcp2Connection, Map<Integer,byte[]> rs485DataMap);

        /**
         * TCP连接断开时的回调
         * @param iceCameraTcp2Connection
         */
        void onClosed(IceCameraTcp2Connection iceCameraTcp2Connection);
    }

    /**
     * TCP连接端口
     */
    public static final int ALARM_CONN_PORT = 9117;

    /**
     * 设备日期格式化字符串： yyyy/MM/dd HH:mm:ss
     */
    public static final String DEV_DATE_FORMART_STR = "yyyy/MM/dd HH:mm:ss";
    /**
     * 设备日期格式化
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DEV_DATE_FORMART_STR);

    /**
     * 当前的DevPacketProtocol存放在session的该属性下
     */
    public static final String SESSION_ATTR_PROTOCOL = "IceCameraTcp2Connection_DevPacketProtocol";

    /**
     * Each request id has a matching response command string, and a response comes back with the
     * same cmd_id, which is how waitResponseQueueMap pairs it with its request. disconnectDev
     * reuses this id plus one for disconnDev.
     */
    private static final int CMD_ID_CONN_DEV = 30000;
    private static final String CMD_CONN_DEV = "connDev";
    private static final String CMD_CONN_DEV_RSP = "connDevRsp";

    /**
     * Keepalive queues in waitResponseQueueMap are kept even when empty, unlike every other
     * command id, so the same list is reused for each heartbeat.
     */
    public static final int CMD_ID_KEEP_ALIVE = 30002;
    public static final String CMD_KEEP_ALIVE = "keepalive";
    private static final String CMD_KEEP_ALIVE_RSP = "keepaliveRsp";

    private static final int CMD_ID_SET_TIME = 30003;
    private static final String CMD_SET_TIME = "setTime";
    private static final String CMD_SET_TIME_RSP = "setTimeRsp";

    /**
     * unRegLprResultEvent sends this id plus one, with its request and response command strings
     * written inline.
     */
    private static final int CMD_ID_REG_LPR_RESULT = 30101;
    private static final String CMD_REG_LPR_RESULT = "regLprResultEvent";
    private static final String CMD_REG_LPR_RESULT_RSP = "regLprResultEventRsp";

    /**
     * Pushed by the device rather than requested; handleLprResultPacket answers each one with
     * lprResultRsp, carrying status 0 or 1.
     */
    private static final int CMD_ID_LPR_RESULT = 30100;
    private static final String CMD_LPR_RESULT = "lprResult";
    private static final String CMD_LPR_RESULT_RSP = "lprResultRsp";

    /**
     * Also a device report; handleLprRs485DataPacket acknowledges it with recvRS485DataRsp before
     * passing any channel data to the callback.
     */
    private static final int CMD_ID_RECV_RS485_DATA = 30106;
    private static final String CMD_RECV_RS485_DATA = "recvRS485Data";
    private static final String CMD_RECV_RS485_DATA_RSP = "recvRS485DataRsp";

    /**
     * Registration and unregistration of RS485 events use consecutive ids, and each expects its
     * own response command string.
     */
    private static final int CMD_ID_REG_RS485 = 30107;
    private static final String CMD_REG_RS485 = "regRS485Event";
    private static final String CMD_REG_RS485_RSP = "regRS485EventRsp";

    private static final int CMD_ID_UN_REG_RS485 = 30108;
    private static final String CMD_UN_REG_RS485 = "unregRS485Event";
    private static final String CMD_UN_REG_RS485_RSP = "unregRS485EventRsp";

    /**
     * Fixed for the life of the instance; its devIp also labels every log line and names the
     * parser's device.
     */
    private final DevConfig config;
    /**
     * Reassembly buffers for split messages, keyed by cmd_id, so only one multi-packet message per
     * command can be in progress; a new begin packet replaces the older buffer. Every access
     * synchronizes on the map itself.
     */
    private final Map<Integer, DevPacketList> spiltPackegeMap;

    /**
     * Requests awaiting a reply, queued per cmd_id in send order; a response is paired with the
     * oldest queued entry whose future is not yet done. Every access synchronizes on the map
     * itself.
     */
    private final Map<Integer, LinkedList<WaitDevResponseDevPacketEntry<?>>> waitResponseQueueMap;

    /**
     * Replaced by initSession; readers copy it into a local first, because a new session can be
     * swapped in concurrently.
     */
    private volatile IoSession iosession;

    /**
     * Only ever set to true, under this object's monitor, by doClose or close(false); an instance
     * is never reopened.
     */
    private volatile boolean closed;
    /**
     * Null until the connDev reply arrives, and zero is treated like null everywhere. Once set,
     * incoming packets whose session_id differs are dropped, and every outgoing request and
     * acknowledgement carries this value.
     */
    private volatile Integer devSessionId;

    /**
     * Makes the heartbeat decision in getSendKeepAliveTime and the updates to
     * beginRevLprResultNanoTime atomic with respect to each other.
     */
    private final Object keepAliveLock = new Object();

    /**
     * 上次收设备数据的时间
     */
    private volatile long lastRevNanoTime;

    /**
     * 上次收到心跳应答的时间
     */
    private volatile long lastRevKeepAliveNanoTime;

    /**
     * 上次发送心跳的时间
     */
    private volatile long lastSendKeepAliveNanoTime;

    /**
     * 设备开始收到车牌识别消息的时间，如果收到了，但长时间没处理完成或者没返回，则不需要发心跳，可以在keepAliveLock同步块中读取
     */
    private volatile long beginRevLprResultNanoTime;

    /**
     * Written only under this object's monitor in setIceCameraTcp2ConnectionCallback; readers copy
     * it to a local before invoking it.
     */
    private IceCameraTcp2ConnectionCallback iceCameraTcp2ConnectionCallback;

    /**
     * Set to true before the device confirms registration; registerLprResultEvent closes the
     * connection if confirmation fails, and close(false) clears it before unregistering.
     */
    private volatile boolean registerLprResultEvent;
    
    /**
     * Also flipped before the device answers; registerLprRs485Event rolls it back if the request
     * fails or the reply is false.
     */
    private volatile boolean registerRs485Event;

    /**
     * Instances are created by the static connect method; both maps are plain HashMaps, so all
     * access to them must go through the synchronized blocks below.
     */
    protected IceCameraTcp2Connection(DevConfig config) {
        this.config = config;
        this.spiltPackegeMap = new HashMap<>();
        this.waitResponseQueueMap = new HashMap<>();
    }

    /**
     * 如果需要发送心跳包则返回当前发送心跳包的 纳秒时间 否则返回0<br>
     * 如果开始接收车牌识别消息未超过10秒 则不需要发心跳<br>
     * 如果距上次发送心跳未超过8秒 则不需要发心跳
     * 
     * @return
     */
    private long getSendKeepAliveTime() {
        // Checks the time and records it inside the same lock, so when two threads race, only one
        // of them is told to send a heartbeat in any 8-second window. connectDev sets
        // lastSendKeepAliveNanoTime on success, so the first heartbeat goes out about 8 s after
        // the handshake.
        synchronized (this.keepAliveLock) {
            long current = System.nanoTime();
            // A plate-result message that began arriving less than 10 s ago holds heartbeats back.
            // For example, if its begin packet came 3 s ago this returns 0; after 10 s heartbeats
            // resume even if the message never finished.
            if (this.beginRevLprResultNanoTime > 0) {
                // 时间未超过10秒，不需要发心跳
                if (current - this.beginRevLprResultNanoTime < TimeUnit.SECONDS.toNanos(10)) {
                    return 0;
                }
            }

            // Without a session id the handshake has not completed, and a heartbeat would carry no
            // valid session.
            Integer sId = this.devSessionId;
            if (sId == null || sId == 0) {
                return 0;
            }

            // 时间未超过8秒，不需要发心跳
            if (current - this.lastSendKeepAliveNanoTime < TimeUnit.SECONDS.toNanos(8)) {
                // For example, if the last heartbeat went out 5 s ago this returns 0, and at 9 s
                // it falls through and records the new send time.
                return 0;
            }

            this.lastSendKeepAliveNanoTime = current;
            return this.lastSendKeepAliveNanoTime;
        }
    }

    /**
     * 是否已连接上设备
     * 
     * @return
     */
    public boolean isConnected() {
        // Not a pure query: every failed check except an already-closed state calls doClose, which
        // closes the socket and fires onClosed.
        if (isClosed()) {
            return false;
        }
        // The handshake never completed, or the session was replaced by initSession and has not
        // been re-established.
        if (this.devSessionId == null || this.devSessionId == 0) {
            doClose();
            return false;
        } 

        IoSession iosession = this.iosession;
        // The MINA session is gone or disconnected underneath us.
        if (iosession == null || iosession.isConnected() == false) {
            doClose();
            return false;
        }
        // 超时则关闭连接
        if (System.nanoTime() - this.lastRevNanoTime >= TimeUnit.SECONDS.toNanos(this.config.keepaliveTimeout)) {
            // Reached when lastRevNanoTime is keepaliveTimeout seconds old or older. Only
            // successful replies to requests and plate results refresh it, not RS485 reports. With
            // the default of 30 s and heartbeats every 8 s, several heartbeat replies in a row
            // must be missing before this fires.
            doClose();
            return false;
        }
        return true;
    }

    /**
     * 如果需要 发送心跳包
     */
    public void keepAliveIfNeed() {
        // Meant to be called periodically; the timing gate in getSendKeepAliveTime limits sending
        // to one heartbeat per 8 s however often it is called. The future returned by keepalive is
        // discarded here, so a missing reply shows up only as lastRevNanoTime ageing until
        // isConnected closes the connection.
        Integer sId = this.devSessionId;
        if (sId == null || sId == 0) {
            return;
        }
        IoSession session = this.iosession;
        if (session == null) {
            return;
        }

        if (session.isConnected() == false) {
            return;
        }

        // A non-zero return means this caller won the slot and has already recorded the send time.
        if (getSendKeepAliveTime() > 0) {
            keepalive(true);
        }
    }

    /**
     * 设置回调
     * 
     * @param callback
     */
    public void setIceCameraTcp2ConnectionCallback(IceCameraTcp2ConnectionCallback callback) {
        // The closed check and the store share the monitor that close(false) and doClose use to
        // set the closed flag. A callback set before closing is therefore picked up by the close
        // path, and one set after it is told right away; that notification is made outside the
        // lock.
        boolean callbackClosed = false;
        synchronized (this) {
            if (this.isClosed()) {
                callbackClosed = true;
            } else {
                this.iceCameraTcp2ConnectionCallback = callback;
            }
        }

        // A null callback on a closed connection is simply ignored.
        if (callbackClosed && callback != null) {
            callback.onClosed(this);
        }

    }

    /**
     * 获取回调
     */
    public IceCameraTcp2ConnectionCallback getIceCameraTcp2ConnectionCallback() {
        return this.iceCameraTcp2ConnectionCallback;
    }
    
    /**
     * 是否已注册RS485事件
     * @return
     */
    public boolean isRegisterLprRs485Event() {
        return this.registerRs485Event;
    }
    
    
    /**
     * 注册Rs485事件<br>
     * 使用IceCameraTcp2ConnectionCallback.onRs485Data接收Rs485事件<br>
     * 本方法是线程安全的<br>
     * 返回true表示注册成功<br>
     * 如果已注册返回true<br>
     * 
     * @param enable true为注册  false为取消注册
     * @return true表示操作成功 
     */
    public CompletableFuture<Boolean> registerLprRs485Event(boolean enable) {
        // Uses double-checked locking on the volatile flag, so a call that finds the flag already
        // in the requested state returns without taking the lock. When the connection is not up, f
        // stays null and the method still completes with TRUE, without contacting the device.
        CompletableFuture<Boolean> f = null;
        if (enable) {
            if (this.registerRs485Event == false) {
                synchronized (this) {
                    if (this.registerRs485Event == false) {
                        // isConnected may close the connection here; that happens while this
                        // thread holds the monitor, and onClosed fires on this thread.
                        if (isConnected()) {
                            f = regRS485Event();
                            this.registerRs485Event = true;
                        }
                    }
                }
            }
        } else {
            if (this.registerRs485Event) {
                synchronized (this) {
                    if (this.registerRs485Event) {
                        if (isConnected()) {
                            f = unRegRS485Event();
                            this.registerRs485Event = false;
                        }
                    }
                }
            }
        }
        
        if (f != null) {
            return f.whenComplete((result, ex) -> {
                // whenComplete returns a future with the original outcome, so the caller still
                // sees the exception or the false result; only the local flag is rolled back. For
                // example, an enable request that times out sets registerRs485Event back to false,
                // so a later call will try again.
                if (ex != null) {
                    synchronized (this) {
                        if (enable) {
                            if (this.registerRs485Event) {
                                this.registerRs485Event = false;
                            }
                        } else {
                            if (!this.registerRs485Event) {
                                this.registerRs485Event = true;
                            }
                        }
                    }
                } else if (result == null || result == false) {
                    // A reply with a non-success status or the wrong command string makes
                    // handleResponse return false, which is treated the same as an exception.
                    synchronized (this) {
                        if (enable) {
                            if (this.registerRs485Event) {
                                this.registerRs485Event = false;
                            }
                        } else {
                            if (!this.registerRs485Event) {
                                this.registerRs485Event = true;
                            }
                        }
                    }
                }
            });
        } else {
            // Covers both the flag already being in the requested state and the connection not
            // being up.
            return CompletableFuture.completedFuture(Boolean.TRUE);
        }
    }

    
    /**
     * 是否已注册车牌识别事件
     * @return
     */
    public boolean isRegisterLprResultEvent() {
        return this.registerLprResultEvent;
    }

    /**
     * 注册车牌识别事件<br>
     * 使用IceCameraTcp2ConnectionCallback.onLprResult接收车牌识别事件<br>
     * 本方法是线程安全的<br>
     * 返回true表示注册成功<br>
     * 如果已注册返回true<br>
     * 
     * @param enable true为注册  false为取消注册
     * @return true表示操作成功 
     */
    public CompletableFuture<Boolean> registerLprResultEvent(boolean enable) {
        // Has the same locking pattern as the RS485 variant but a different failure policy.
        // Instead of rolling the flag back, a failed request closes the whole connection with
        // close(false).
        CompletableFuture<Boolean> f = null;
        if (enable) {
            if (this.registerLprResultEvent == false) {
                synchronized (this) {
                    if (this.registerLprResultEvent == false) {
                        if (isConnected()) {
                            f = regLprResultEvent();
                            // Set before the reply arrives. If registration fails, close(false)
                            // therefore still finds the flag true and sends unregLprResultEvent
                            // before disconnDev.
                            this.registerLprResultEvent = true;
                        }
                    }
                }
            }
        } else {
            if (this.registerLprResultEvent) {
                synchronized (this) {
                    if (this.registerLprResultEvent) {
                        if (isConnected()) {
                            f = unRegLprResultEvent();
                            this.registerLprResultEvent = false;
                        }
                    }
                }
            }
        }
        
        if (f != null) {
            return f.whenComplete((result, ex) -> {
                // An exception and a false result are handled the same way: close(false) sets the
                // closed flag and then runs its own unregister-and-disconnect chain.
                if (ex != null) {
                    // 失败则关闭连接
                    close(false);
                } else if (result == null || result == false) {
                    // 失败则关闭连接
                    close(false);
                }
            });
        } else {
            return CompletableFuture.completedFuture(Boolean.TRUE);
        }
    }

    /**
     * 处理等待回应的请求出错<br>
     * 这时可能 entry this.waitResponseQueueMap的 cmdId为key的list中 还留有上一个发送的相同请求
     * 
     * @param entry
     * @param ex
     */
    private void onWaitResponseError(WaitDevResponseDevPacketEntry<?> entry, Throwable ex, boolean removeFromTimeoutPool) {
        // Shared failure path for timeouts, write errors and a missing session. It takes this
        // exact entry out of its per-command queue so that a late response cannot be paired with
        // it, then fails the future. onTimeout passes false for removeFromTimeoutPool; the other
        // callers pass true so the pool entry is withdrawn as well.
        if (entry == null) {
            return;
        }
        if (removeFromTimeoutPool) {
            getTimeoutObjectPool().removeObject(entry);
        }   
        // 判断是否发送了相同的请求
        synchronized (this.waitResponseQueueMap) {
            // List.remove matches by equals, and no entry class overrides it, so only this
            // instance is removed and not another request with the same cmd_id.
            LinkedList<WaitDevResponseDevPacketEntry<?>> list = this.waitResponseQueueMap.get(entry.requestPacket.cmd_id);
            if (list != null) {
                if (list.isEmpty() == false) {
                    list.remove(entry);
                }
                // Empty keepalive lists are kept, just as pollWaitDevResponseDevPacketEntry keeps
                // them.
                if (entry.requestPacket.cmd_id != CMD_ID_KEEP_ALIVE && list.isEmpty()) {
                    this.waitResponseQueueMap.remove(entry.requestPacket.cmd_id);
                }
            }
        }

        // The future may already have completed, for example if a response arrived just before the
        // timeout fired.
        if (entry.future.isDone() == false) {
            entry.future.completeExceptionally(ex);
        }
    }

    /**
     * 把等待响应的请求入队列<br>
     * 如果成功 则返回true<br>
     * 如果入队列失败，则会往entry.future中设置异常，并且返回false
     * 
     * @param entry
     */
    private boolean addWaitDevResponseDevPacketEntry(WaitDevResponseDevPacketEntry<?> entry) {
        // Callers must get true back before writing the request. The entry is placed in the
        // timeout pool and the per-command queue first, so even a very fast response finds it
        // waiting.
        if (entry == null) {
            return false;
        }
        // The entry serves as the key, the value and the timeout callback at once, which is why
        // removeObject(entry) finds it later.
        if (getTimeoutObjectPool().addObject(entry, entry, entry, entry.maxWaitTimeoutMills,
            TimeUnit.MILLISECONDS) == false) {
            entry.future.completeExceptionally(new IllegalStateException("Failed to join cache pool"));
            return false;
        }
        // Stale entries are collected here and failed only after the map lock is released, so
        // stages that run when the futures complete do not run while the monitor is held.
        List<WaitDevResponseDevPacketEntry<?>> timeoutList = null;
        // 存入对应的waitResponseQueueMap中
        synchronized (this.waitResponseQueueMap) {
            LinkedList<WaitDevResponseDevPacketEntry<?>> list = this.waitResponseQueueMap.get(entry.requestPacket.cmd_id);
            if (list == null) {
                list = new LinkedList<>();
                list.offer(entry);
                this.waitResponseQueueMap.put(entry.requestPacket.cmd_id, list);
            } else {
                boolean exist = false;
                if (list.isEmpty() == false) {
                    // A backstop sweep for entries the pool failed to expire. Anything older than
                    // its own timeout plus 2 s is dropped; for example, a 5000 ms keepalive entry
                    // still queued 7 s after it was sent is removed and failed with
                    // TimeoutException.
                    long current = System.nanoTime();
                    // 如果 list很大，可能有些结果已经超过maxWaitTimeoutMills时间没匹配，需要去掉
                    for (Iterator<WaitDevResponseDevPacketEntry<?>> it = list.iterator(); it.hasNext();) {
                        WaitDevResponseDevPacketEntry<?> old = it.next();
                        // Makes a repeated call with the same entry leave a single copy in the
                        // queue.
                        if (old == entry) {
                            exist = true;
                        }
                        if (current - old.requestNanoTime >= TimeUnit.MILLISECONDS
                            .toNanos(old.maxWaitTimeoutMills + 2000)) {
                            if (timeoutList == null) {
                                timeoutList = new LinkedList<>();
                            }
                            timeoutList.add(old);
                            it.remove();
                        }
                    }
                }
                // The new entry goes to the tail, keeping the queue in send order for FIFO
                // matching.
                if (exist == false) {
                    list.offer(entry);
                }
            }
        }

        // 去掉等待超时的对象
        if (timeoutList != null) {
            // Withdrawing each entry from the pool stops its onTimeout from running later against
            // a future that is already failed.
            for (WaitDevResponseDevPacketEntry<?> t : timeoutList) {
                getTimeoutObjectPool().removeObject(t);
                if (t.future.isDone() == false) {
                    t.future.completeExceptionally(new TimeoutException("Waiting for response timeout"));
                }
            }
        }
        return true;
    }

    /**
     * 从等待响应队列中取得对应的应答消息描述对象
     * 
     * @param cmd_id
     * @return
     */
    private WaitDevResponseDevPacketEntry<?> pollWaitDevResponseDevPacketEntry(int cmd_id) {
        // Pairs a response with the oldest queued entry of that cmd_id that is still pending.
        // Entries whose futures were already completed by timeouts or write errors are skipped and
        // thrown away.
        WaitDevResponseDevPacketEntry<?> entry = null;
        // 从对应的waitResponseQueueMap中取出
        synchronized (this.waitResponseQueueMap) {
            LinkedList<WaitDevResponseDevPacketEntry<?>> list = this.waitResponseQueueMap.get(cmd_id);
            if (list != null) {
                if (list.isEmpty() == false) {
                    for (;;) {
                        // Polling removes each inspected entry, so skipped and completed entries
                        // never come back.
                        entry = list.poll();
                        if (entry == null) {
                            break;
                        }   
                        if (entry.future.isDone()) {
                            continue;
                        }
                        break;
                    }
                }
                // Emptied queues are dropped to keep the map small, except for keepalive.
                if (cmd_id != CMD_ID_KEEP_ALIVE && list.isEmpty()) {
                    this.waitResponseQueueMap.remove(cmd_id);
                }
            }
        }
        
        if (entry != null) {
            // 把对象从超时队列中移除
            if (getTimeoutObjectPool().removeObject(entry) == null) {
                // A null from removeObject means the pool no longer held the entry, so it is
                // treated as timed out. The loop then retries with the next queued entry; each
                // retry has one fewer entry, so the recursion ends when the queue runs dry.
                if (entry.future.isDone() == false) {
                    entry.future.completeExceptionally(new TimeoutException("Waiting for response timeout"));
                }
                return pollWaitDevResponseDevPacketEntry(cmd_id);
            }
        }

        return entry;
    }

    /**
     * 检查拆包的消息，清除超过10秒但没有结束包的 拆包缓存对象
     */
    private void checkSpiltPackegeMap() {
        // Called before each multi-packet begin or continuation is stored, so stale buffers are
        // cleared as packets arrive rather than on a timer. For example, with a begin at t = 0 and
        // the next packet at t = 11 s, the buffer is removed here and the later packet is logged
        // as lost.
        synchronized (this.spiltPackegeMap) {
            if (this.spiltPackegeMap.isEmpty()) {
                return;
            }
            // One timestamp is used for the whole pass, so every buffer is judged against the same
            // moment.
            long s1 = System.nanoTime();
            long timeout = TimeUnit.SECONDS.toNanos(10);
            for (Iterator<Map.Entry<Integer, DevPacketList>> it = this.spiltPackegeMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Integer, DevPacketList> entry = it.next();
                // Null keys or values cannot be handled, so they are removed outright.
                if (entry.getKey() == null || entry.getValue() == null) {
                    // 清掉空数据
                    it.remove();
                    continue;
                }
                // The comparison is strict, so a buffer exactly 10 s old survives this pass.
                if (s1 - entry.getValue().beginNanoTime > timeout) {
                    // 删掉超时数据
                    it.remove();
                    // Only buffers that still hold packets are worth a warning; a buffer emptied
                    // by reset is dropped quietly.
                    if (entry.getValue().revpacketList.isEmpty() == false) {
                        ServiceLog.getLog().warn("Waiting for multiple packets of data from device " + this.config.devIp
                            + " to timeout, which will remove all packets that have been received before and discard the number of packets "
                            + entry.getValue().revpacketList.size());
                    }
                }
            }
        }
    }

    public DevConfig getDevConfig() {
        return this.config;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Closes at once without telling the device. Whichever of doClose or close(false) flips the
     * closed flag first is the only one that continues, so onClosed and onClose run once across
     * the two.
     */
    private void doClose() {
        if (this.closed) {
            return;
        }
        synchronized (this) {
            if (this.closed) {
                return;
            }
            // The flag is set before the socket is closed, so the sessionClosed event raised by
            // closing the socket re-enters doClose and returns at the first check.
            this.closed = true;
        }
        try {
            // If the socket was never opened or is already down, only the notifications below run.
            if (this.iosession != null && this.iosession.isConnected()) {
                this.iosession.close(true);
            }
        } finally {
            // Kept in finally so that onClosed and onClose run even if closing the session throws.
            IceCameraTcp2ConnectionCallback callback = this.iceCameraTcp2ConnectionCallback;
            if (callback != null) {
                callback.onClosed(IceCameraTcp2Connection.this);
            }
            onClose();
        }
    }

    /**
     * 当连接关闭时调用
     */
    protected void onClose() {

    }

    /**
     * 异步关闭
     * 
     * @param immediately 是否立即关闭tcp连接<br>
     *            如果是true 则不与设备进行断开命令发送<br>
     *            如果是false 则与设备进行断开命令发送
     * @return
     */
    public CompletableFuture<Boolean> close(boolean immediately) {
        // Starts as an already-completed future so that the optional unregister steps and the
        // disconnect can be chained on it one after another.
        CompletableFuture<Boolean> resultF = new CompletableFuture<>();
        resultF.complete(Boolean.TRUE);

        // Skips the device conversation entirely; the returned future is always TRUE.
        if (immediately) {
            doClose();
            return resultF;
        }

        // A second close returns TRUE without waiting for the first one's chain to finish.
        if (this.closed) {
            return resultF;
        }

        synchronized (this) {
            if (this.closed) {
                return resultF;
            }

            // The flag is set before any network work. From here on isConnected reports false and
            // other close calls return immediately.
            this.closed = true;
        }

        // No socket is available to talk over, so only the notifications are fired.
        if (this.iosession == null || this.iosession.isConnected() == false) {
            IceCameraTcp2ConnectionCallback callback = this.iceCameraTcp2ConnectionCallback;
            if (callback != null) {
                callback.onClosed(this);
            }
            onClose();
            return resultF;
        }

        // Without a session id the device would not accept unregister or disconnect requests, so
        // the socket is simply dropped.
        Integer connectSessionId = this.devSessionId;
        if (connectSessionId == null || connectSessionId == 0) {
            try {
                this.iosession.close(true);
            } finally {
                IceCameraTcp2ConnectionCallback callback = this.iceCameraTcp2ConnectionCallback;
                if (callback != null) {
                    callback.onClosed(this);
                }
                onClose();
            }
            return resultF;
        }

        // 开启断开connection的操作
        if (this.registerLprResultEvent) {
            // Each flag is cleared before its request is chained, and exceptionally turns its
            // failure into TRUE. A device that ignores the unregister request still gets to the
            // disconnect step; for example, an unregLprResultEvent timeout of 3000 ms only delays
            // it.
            this.registerLprResultEvent = false;
            resultF = resultF.thenCompose((v) -> {
                return unRegLprResultEvent();
            }).exceptionally((ex) -> {
                return Boolean.TRUE;
            });
        }
        
        // Chained after the plate-result unregistration, so the two run in order and never overlap
        // on the socket.
        if (this.registerRs485Event) {
            this.registerRs485Event = false;
            resultF = resultF.thenCompose((v) -> {
                return unRegRS485Event();
            }).exceptionally((ex) -> {
                return Boolean.TRUE;
            });
        }
        
        
        // Unlike the unregister steps, a disconnect failure is not swallowed. The returned future
        // then completes exceptionally, although the cleanup below still runs.
        resultF = resultF.thenCompose((v) -> {
            return disconnectDev();
        });

        // Runs on success or failure. In the worst case all three replies time out, about 3 s plus
        // 5 s plus 1.5 s, before the socket is closed and onClosed and onClose fire.
        return resultF.whenComplete((r, ex) -> {
            try {
                IoSession iosession1 = this.iosession;
                if (iosession1 != null && iosession1.isConnected()) {
                    iosession1.close(true);
                }
            } finally {
                IceCameraTcp2ConnectionCallback callback = this.iceCameraTcp2ConnectionCallback;
                if (callback != null) {
                    callback.onClosed(this);
                }
                onClose();
            }
        });
    }

    /**
     * Connects a MINA connect attempt to the caller's OperationFutureHandler. Cancelling the
     * handler aborts the attempt and closes this connection. The handler receives this instance
     * only after a non-zero session id comes back from connDev.
     */
    protected void connect(OperationFutureHandler<IceCameraTcp2Connection> handler) {
        InetSocketAddress destAddress = new InetSocketAddress(this.config.devIp, ALARM_CONN_PORT);
        ConnectFuture connectFuture = getNioSocketConnector().connect(destAddress);
        // Cancellation always ends in doClose, so a cancelled connection object cannot be used
        // afterwards.
        handler.setCancelAdvice(new CancelAdvice() {

            @Override
            public void cancel(boolean r) {
                try {
                    if (connectFuture.isDone() == false) {
                        connectFuture.cancel();
                    }
                    if (connectFuture.isConnected()) {
                        connectFuture.getSession().close(true);
                    }
                } catch (Throwable e) {
                } finally {
                    doClose();
                }
            }

        });
        connectFuture.addListener(new IoFutureListener<ConnectFuture>() {

            @Override
            public void operationComplete(ConnectFuture f) {
                // The handler already finished, for example after cancellation, so a late socket
                // is closed instead of being used.
                if (handler.isDone()) {
                    try {
                        if (f.isConnected()) {
                            if (f.getSession().isConnected()) {
                                f.getSession().close(true);
                            }
                        }
                    } catch (Throwable e) {
                    } finally {
                        doClose();
                    }
                    return;
                }
                // The outer try makes any unexpected error still fail the handler and close the
                // connection.
                try {
                    if (f.isConnected()) {
                        try {
                            // Must come before connectDev: it sets iosession, which the request
                            // write needs, and it attaches the parser, which must be in place
                            // before reply bytes arrive.
                            initSession(f.getSession());
                            // connectDev completes with the session id, or with 0 when the device
                            // refused or replied with the wrong command.
                            connectDev().whenComplete((id, ex1) -> {
                                if (ex1 != null) {
                                    handler.setException(ex1);
                                    doClose();
                                } else {
                                    // A reply of 0 counts as a refusal rather than an exception,
                                    // so the failure is turned into an IOException here.
                                    if (id == null || id == 0) {
                                        handler.setException(new IOException("Connection failed"));
                                        doClose();
                                    } else {
                                        // The success handler in connectDev has normally stored
                                        // the id already; this only fills it in if it is still
                                        // null.
                                        if (IceCameraTcp2Connection.this.devSessionId == null) {
                                            IceCameraTcp2Connection.this.devSessionId = id;
                                        }
                                        handler.setResult(IceCameraTcp2Connection.this);
                                    }
                                }
                            });
                        } catch (Throwable ex) {
                            handler.setException(ex);
                            doClose();
                        }
                    } else if (f.getException() != null) {
                        handler.setException(f.getException());
                        doClose();
                    } else {
                        // Not connected and no error recorded, so a generic failure is reported.
                        try {
                            handler.setException(new IOException("Connection failed"));
                        } finally {
                            doClose();
                        }
                    }
                } catch (Throwable ex) {
                    try {
                        handler.setException(ex);
                    } finally {
                        doClose();
                    }
                }
            }
        });
    }

    /**
     * Public entry point. The returned handler doubles as the future and completes with the
     * connected instance or an exception. A null config, or a missing or empty IP, fails it before
     * any network activity.
     */
    public static OperationFuture<IceCameraTcp2Connection> connect(DevConfig config) {
        IceCameraTcp2Connection iceCameraTcp2Connection = new IceCameraTcp2Connection(config);
        OperationFutureHandler<IceCameraTcp2Connection> handler = iceCameraTcp2Connection.newOperationFutureHandler();

        // The instance was already built; with a bad config it is simply abandoned and never
        // connects.
        if (config == null || config.devIp == null || config.devIp.isEmpty()) {
            handler.setException(new IOException("Connection configuration error"));
            return handler;
        }

        try {
            iceCameraTcp2Connection.connect(handler);
        } catch (Throwable ex) {
            handler.setException(ex);
        }

        return handler;
    }

    /**
     * These accessors pull shared services from ServiceUtil's service context and are protected so
     * that subclasses can supply others.
     */
    protected <R> OperationFutureHandler<R> newOperationFutureHandler() {
        return ServiceUtil.getServiceContext().createOperationFuture();
    }

    protected NioSocketConnector getNioSocketConnector() {
        return ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector();
    }

    protected TimeoutObjectPool getTimeoutObjectPool() {
        return ServiceUtil.getServiceContext().getTimeoutObjectPool();
    }

    /**
     * The same Gson instance both decodes device JSON and builds the outgoing requests.
     */
    protected Gson getGson() {
        return ServiceUtil.getHtmlEscapingGson();
    }

    /**
     * Synchronized with close and setIceCameraTcp2ConnectionCallback. If the instance was closed
     * first, for example because the connect was cancelled, the new session is closed immediately.
     */
    protected synchronized void initSession(IoSession session) {
        if (isClosed()) {
            if (session.isConnected()) {
                session.close(true);
            }
            return;
        }
        // A call with the same session is a no-op, while a different session replaces the old one
        // and closes it.
        IoSession old = this.iosession;
        // 说明已初始化过
        if (old != null) {
            if (old == session) {
                return;
            }
            if (old.isConnected()) {
                old.close(true);
            }
        }
        this.iosession = session;

        // A new session needs a new handshake, so the old session id and heartbeat time are
        // cleared.
        this.devSessionId = null;
        this.lastSendKeepAliveNanoTime = 0;

        // Initial cache of 2048 bytes, a maximum of 2048 bytes per wire packet including the
        // 32-byte header, and 3000 ms to finish one packet. A packet can therefore carry at most
        // 2016 bytes of payload, and anything larger must arrive split.
        session.setAttribute(SESSION_ATTR_PROTOCOL, new DevPacketProtocol(2048, 2048, 3000, this.config.devIp));
        session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
    }

    /**
     * 处理收到的单个摄像头数据包<br>
     * 这里进行拆包消息的合并
     * 
     * @param packet
     */
    private void handleRevSingleDevPacket(DevPacket packet, IoSession session) {
        // Applies the session filter and then sends each packet down one of two paths: straight to
        // handleCompleteDevPacket, or into a DevPacketList keyed by cmd_id until an in-order end
        // packet completes it.
        if (packet == null) {
            return;
        }
        // Bytes that arrive after closing are not processed, and the socket is shut down.
        if (isClosed()) {
            if (session.isConnected()) {
                session.close(true);
            }
            return;
        }
        // 未连接成功时，只处理响应包或连接包
        Integer connDevSessionId = this.devSessionId;
        // Before the handshake only responses and connDev packets get through, because the connDev
        // reply carries the session id. Afterwards the ids must match: with devSessionId 17, a
        // packet with session_id 5 is logged and dropped.
        if (connDevSessionId == null) {
            if (packet.cmd_type != DevPacket.CMD_TYPE_RESPONSE && packet.cmd_id != CMD_ID_CONN_DEV) {
                return;
            }
        } else { // 连接初始化成功，判断会话是否一致
            if (connDevSessionId != packet.session_id) {
                // 当前设备设置的会话id 和 此次收到的数据包不一致，所以丢弃
                LogUtil.getLog().warn("Received camera (ip: " + this.config.devIp + ") data packet, the session ID of the packet does not match the connection, this will discard the data packet. " + packet);
                return;
            }
        }

        // packet_type 3 has both the begin and the end bit, so a single-packet message skips
        // reassembly.
        if (packet.isBeginPacket()) {
            if (packet.isEndPacket()) {
                handleCompleteDevPacket(packet, session);
            } else {
                // 是开始包
                checkSpiltPackegeMap(); // 检查拆包超时 防止溢出

                // A fresh buffer is made for each begin packet, capped at 10 MiB.
                // DevPacketList.append checks that cap only as middle packets accumulate.
                DevPacketList list = new DevPacketList(this.config.devIp, 10 * 1024 * 1024); // 此处最大值 需要根据camera的值来 定
                list.append(packet);
                DevPacketList old = null;
                // append has already set list.beginNanoTime, so this timestamp is the moment the
                // begin packet arrived; it holds heartbeats back until handleLprResultPacket
                // clears it.
                if (packet.cmd_id == CMD_ID_LPR_RESULT) {
                    synchronized (this.keepAliveLock) {
                        this.beginRevLprResultNanoTime = list.beginNanoTime;
                    }
                }
                synchronized (this.spiltPackegeMap) {
                    // Putting the new buffer replaces any unfinished one for the same command; the
                    // log below reports what was lost.
                    old = this.spiltPackegeMap.put(packet.cmd_id, list);
                }

                // An old buffer that was reset, and is therefore empty, lost nothing, so it is not
                // logged.
                if (old != null && old.revpacketList.isEmpty() == false) {
                    LogUtil.getLog().info("Device " + old.ip + " has experienced packet loss and expects packet seq " + old.nextSeq + ", but the current received packet seq is " + packet.packet_seq
                        + ", which will discard the " + old.revpacketList.size() + " packets previously received, totaling " + old.totalDataLength + " bytes of data");
                }
            }
        } else {
            // A continuation packet must find the buffer that its begin packet created.
            checkSpiltPackegeMap(); // 检查拆包超时 防止溢出

            DevPacketList list;
            // The end packet removes the buffer from the map, so a repeated end packet finds
            // nothing and is logged as loss.
            if (packet.isEndPacket()) {
                synchronized (this.spiltPackegeMap) {
                    list = this.spiltPackegeMap.remove(packet.cmd_id);
                }
            } else if (packet.isMiddlePacket()) {
                synchronized (this.spiltPackegeMap) {
                    list = this.spiltPackegeMap.get(packet.cmd_id);
                }
            } else {
                LogUtil.getLog().info("Received a packet with an unknown packet identifier from device (" + this.config.devIp + "). which will be discarded. " + packet);
                return;
            }

            // Covers a missing begin packet, a buffer cleared by the 10 s sweep, and a buffer
            // already removed by an earlier end packet.
            if (list == null) {
                LogUtil.getLog().info("Device " + this.config.devIp + " has experienced packet loss and received packet seq " + packet.packet_seq
                    + ". This may be due to not receiving the start packet or receiving data timeout, and this packet will also be discarded. " + packet);
                return;
            }

            // Returns true only for the end packet arriving at the expected sequence number; gaps
            // or duplicates return false, and a gap also resets the buffer.
            boolean success = list.append(packet);

            if (packet.isEndPacket() && success) {
                // 合并数据
                DevPacket mergePacket = list.merge(true);
                if (mergePacket != null) {
                    handleCompleteDevPacket(mergePacket, session);
                }
            }
        }
    }

    /**
     * Device reports other than plate results and RS485 data are ignored without logging, and a
     * response with no waiting request is dropped quietly.
     */
    protected void handleCompleteDevPacket(DevPacket packet, IoSession session) {
        // Handler exceptions are caught so that one bad report cannot break the MINA receive loop.
        if (packet.cmd_type == DevPacket.CMD_TYPE_DEV_REPORT) {
            if (packet.cmd_id == CMD_ID_LPR_RESULT) {
                try {
                    handleLprResultPacket(packet, session);
                } catch (Throwable ex) {
                    LogUtil.getLog().error("Handling received LPR-Result packet exception", ex);
                }
            } else if (packet.cmd_id == CMD_ID_RECV_RS485_DATA) {
                try {
                    handleLprRs485DataPacket(packet, session);
                } catch (Throwable ex) {
                    LogUtil.getLog().error("Handling received LPR-Rs485 data packet exception", ex);
                }
            }
        } else if (packet.cmd_type == DevPacket.CMD_TYPE_RESPONSE) {
            // Replies are paired with requests only by cmd_id and arrival order; the packet's own
            // fields are not compared with the request.
            WaitDevResponseDevPacketEntry<?> entry = pollWaitDevResponseDevPacketEntry(packet.cmd_id);
            // On success, onReceive completes the entry's future. If it throws, the future is
            // failed here instead of being left pending.
            if (entry != null) {
                try {
                    entry.onReceive(packet);
                } catch (Throwable ex) {
                    LogUtil.getLog().error("Handling received packet exception", ex);
                    if (entry.future.isDone() == false) {
                        entry.future.completeExceptionally(ex);
                    }
                }
            }
        } else if (packet.cmd_type == DevPacket.CMD_TYPE_REQUEST) {
            // 目前不支持设备发起的请求
            LogUtil.getLog().warn("Received camera (IP: " + this.config.devIp + ") data packet, this is a request packet and currently does not support device initiated request messages. " + packet);
        }
    }

    /**
     * 处理RS485数据事件
     * 
     * @param packet
     * @param session
     */
    protected void handleLprRs485DataPacket(DevPacket packet, IoSession session) {

        // Always answers the device with status 1 and an error text on bad input, or status 0
        // otherwise. This path does not refresh lastRevNanoTime, so RS485 traffic alone does not
        // keep isConnected satisfied.
        if (packet.status != DevPacket.STATUS_SUCCESS) {
            LogUtil.getLog().warn(this.config.devIp + " -> Received RS485 data event packet status error. packet: " + packet);
            responseLprPacket(CMD_ID_RECV_RS485_DATA, CMD_RECV_RS485_DATA_RSP, 1, "error:packet status error", session);
            return;
        }
        // An empty report is acknowledged as success and no callback is made.
        if (packet.data_len <= 0) {
            responseLprPacket(CMD_ID_RECV_RS485_DATA, CMD_RECV_RS485_DATA_RSP, 0, "noerror", session);
            return;
        }
        // The whole payload is decoded as UTF-8 text; unlike plate results, no NUL terminator is
        // looked for.
        String json = new String(packet.data, packet.data_offset, packet.data_len, StandardCharsets.UTF_8);

        @SuppressWarnings("rawtypes")
        Map dataMap;
        try {
            // Decoded into a raw Map, so nested objects arrive as further Maps and numbers as
            // Gson's defaults.
            dataMap = getGson().fromJson(json, Map.class);
        } catch (Throwable ex) {
            LogUtil.getLog().warn("Device " + this.config.devIp + " reported RS485 data string parsing error. string data: " + json);
            responseLprPacket(CMD_ID_RECV_RS485_DATA, CMD_RECV_RS485_DATA_RSP, 1, "error:Json text data parse error", session);
            return;
        }
        
        // The cmd inside the JSON must match exactly; otherwise status 1 with "error:Json cmd
        // error" is sent back.
        if (CMD_RECV_RS485_DATA.equals(dataMap.get("cmd")) == false) {
            LogUtil.getLog().warn("Device " + this.config.devIp + " reported RS485 data error. string data: " + json);
            responseLprPacket(CMD_ID_RECV_RS485_DATA, CMD_RECV_RS485_DATA_RSP, 1, "error:Json cmd error", session);
            return;
        }
        
        // Acknowledged before the channels are parsed, so any later channel or callback problem
        // does not change what the device receives.
        responseLprPacket(CMD_ID_RECV_RS485_DATA, CMD_RECV_RS485_DATA_RSP, 0, "noerror", session);
      
        Map<Integer,byte[]> rs485DataMap = null;
        
        // The expected shape is a channelSet object holding dataType and entries chnnRs485-1 and
        // chnnRs485-2, each with a string data field. Missing or mistyped parts simply yield no
        // data.
        Object obj = dataMap.get("channelSet");
        if (obj instanceof Map) {
            Map<?,?> channelSetMap = (Map) obj;
            Object dataTypeObj = channelSetMap.get("dataType");

            String dataType = dataTypeObj == null ? null : dataTypeObj.toString();
            if (dataType != null && dataType.isEmpty() == false) {
                String prefix = "chnnRs485-";
                String hex2string = "hex2string";
                // Only channels 1 and 2 are read, and their numbers become the keys of the map
                // given to the callback.
                for (int i = 1; i <= 2; i++) {
                    obj = channelSetMap.get(prefix + i);
                    if (obj instanceof Map) {
                        Map<?, ?> datax = (Map) obj;
                        obj = datax.get("data");
                        if (obj instanceof String) {
                            String dataS = (String) obj;
                            // Only when dataType equals hex2string is data turned into bytes; any
                            // other dataType produces no callback.
                            if (dataS != null && dataS.isEmpty() == false && hex2string.equals(dataType)) {
                                // Odd-length strings are skipped, for example a 5-character value.
                                // Conversion errors are swallowed, so that channel is left out.
                                if (dataS.length() % 2 == 0) {
                                    try {
                                        byte[] sbytes= BytesTool.hexStringToByteArray(dataS);
                                        if (sbytes.length > 0) {
                                            if (rs485DataMap == null) {
                                                rs485DataMap = new HashMap<>();
                                            }
                                            rs485DataMap.put(i, sbytes);
                                        }
                                    } catch(Throwable ex) {}
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // The callback fires only if at least one channel produced a non-empty byte array.
        if (rs485DataMap != null && rs485DataMap.isEmpty() == false) {
            IceCameraTcp2ConnectionCallback callback = this.iceCameraTcp2ConnectionCallback;
            if (callback != null) {
                try {
                    callback.onRs485Data(this, rs485DataMap);
                } catch (Throwable ex) {
                    LogUtil.getLog().error("Failed to process rs485 data", ex);
                }
            }
        }
    }
    
    /**
     * 处理车牌识别消息
     * 
     * @param packet
     * @param session
     */
    protected void handleLprResultPacket(DevPacket packet, IoSession session) {

        // 标明收到数据的当前时间
        this.lastRevNanoTime = System.nanoTime();
        // 车牌识别消息已处理完
        synchronized (this.keepAliveLock) {
            // The message is complete, so heartbeats are allowed again; the successful
            // acknowledgement below may send one right away.
            this.beginRevLprResultNanoTime = 0;
        }

        // Each rejection below sends lprResultRsp with status 1 and a specific error text, and
        // then stops without calling the callback.
        if (packet.status != DevPacket.STATUS_SUCCESS) {
            LogUtil.getLog().warn(this.config.devIp + " -> Received license plate recognition result event packet status error. packet: " + packet);
            responseLprResultPacket(1, "error:packet status error", session);
            return;
        }
        
        // Unlike RS485 reports, an empty plate result counts as an error.
        if (packet.data_len <= 0) {
            LogUtil.getLog().warn(this.config.devIp + " -> Received license plate recognition result event packet data length error. packet: " + packet);
            responseLprResultPacket(1, "error:packet data length error", session);
            return;
        }

        
        // The payload is laid out as JSON text, a NUL byte, the full picture (fullPicLen bytes)
        // and then the plate picture (platePicLen bytes). The first zero byte in the payload marks
        // where the text ends.
        int stringEndIndex = -1;
        int jsonLength;
        int end = packet.data_offset + packet.data_len;
        for (int i = packet.data_offset; i < end; i++) {
            if (packet.data[i] == 0) {
                stringEndIndex = i;
                break;
            }
        }
        
        // Without a terminator the whole payload is treated as JSON, which makes sense only for a
        // short result with no pictures.
        if (stringEndIndex < 0) {
            jsonLength = packet.data_len;
        } else {
            jsonLength = stringEndIndex - packet.data_offset;
        }
        
        // jsonLength is 0 when the very first payload byte is NUL.
        if (jsonLength <= 0) {
            LogUtil.getLog().warn(this.config.devIp + " -> Received license plate recognition result event packet json data length error. The position of the string terminator '\\ 0' is " + stringEndIndex);
            responseLprResultPacket(1, "error:packet data parse error", session);
            return;
        }
        
        // The JSON text is limited to 2048 bytes. For example, a 5000-byte payload with no NUL
        // gives jsonLength 5000 and the reply "error:Json text terminator not found"; the same
        // length with a NUL at byte 3000 gives "too long".
        if (jsonLength > 2048) {
            LogUtil.getLog().warn(this.config.devIp + " -> Received license plate recognition result event packet json data length error. The position of the string terminator '\\ 0' is " + stringEndIndex + ". json data length: " + jsonLength);
            if (stringEndIndex < 0) {
                responseLprResultPacket(1, "error:Json text terminator not found", session);
            } else {
                responseLprResultPacket(1, "error:Json text data is too long", session);    
            }
            return;
        }
        
        // Only the text part is decoded, so the binary picture data is never run through the UTF-8
        // decoder.
        String json = new String(packet.data, packet.data_offset, jsonLength, StandardCharsets.UTF_8);

        LprResult lprResult;
        // A parse failure is answered with status 1 and the raw text is logged.
        try {
            lprResult = getGson().fromJson(json, LprResult.class);
        } catch (Throwable ex) {
            LogUtil.getLog().warn("Device " + this.config.devIp + " reported license plate result string parsing error. string data: " + json);
            responseLprResultPacket(1, "error:Json text data parse error", session);
            return;
        }
        // Gson leaves cmd null when the key is missing, which fails this check too.
        if (CMD_LPR_RESULT.equals(lprResult.cmd) == false) {
            responseLprResultPacket(1, "error:Json cmd error", session);
            return;
        }

        // The device is acknowledged as soon as the JSON is valid, before the picture offsets are
        // worked out and before the callback runs.
        responseLprResultPacket(0, "noerror", session);

        // These fields are reset in case the device JSON happened to supply values for them; from
        // here on they come only from the payload layout.
        lprResult.fullPicDataArraysOffset = -1;
        lprResult.platePicDataArraysOffset = -1;
        lprResult.picDataArrays = null;
        
        // Worked example with data_offset 0, data_len 10000, NUL at 800, fullPicLen 6000 and
        // platePicLen 1500. The full picture starts at 801 and ends at 6801; 6801 + 1500 = 8301
        // fits within 10000, so the plate picture starts at 6801. With fullPicLen 9500 the full
        // picture would overrun, and both offsets stay at -1.
        if (stringEndIndex > 0 && lprResult.fullPicLen != null && lprResult.fullPicLen.intValue() > 0) {
            stringEndIndex++;
            if (stringEndIndex + lprResult.fullPicLen.intValue() <= end) {
                // 记录整图数据的偏移
                lprResult.fullPicDataArraysOffset = stringEndIndex;
                
                stringEndIndex += lprResult.fullPicLen.intValue();
                
                // The plate picture is located only when the full picture fits first, because its
                // start depends on the full picture's length.
                if (lprResult.platePicLen != null && lprResult.platePicLen.intValue() > 0 && stringEndIndex + lprResult.platePicLen.intValue() <= end) {
                    lprResult.platePicDataArraysOffset = stringEndIndex;
                }
            }  
        }
        
        // The packet's byte array is handed over as it is, and the offsets index into that array;
        // a value of -1 means that picture is absent.
        if (lprResult.fullPicDataArraysOffset > 0 || lprResult.platePicDataArraysOffset > 0) {
            lprResult.picDataArrays = packet.data;
        }

        // 回调
        IceCameraTcp2ConnectionCallback callback = this.iceCameraTcp2ConnectionCallback;
        // The callback runs on the I/O thread after the acknowledgement was sent; its exceptions
        // are logged and never reach the device.
        if (callback != null) {
            try {
                callback.onLprResult(this, lprResult);
            } catch (Throwable ex) {
                LogUtil.getLog().error("Failed to process license plate recognition result", ex);
            }
        }

    }

    /**
     * Plate-result acknowledgements all use the same command id and response command string.
     */
    private void responseLprResultPacket(int status, String msg, IoSession session) {
        responseLprPacket(CMD_ID_LPR_RESULT,CMD_LPR_RESULT_RSP, status,msg,session);
    }

    /**
     * Builds a single response packet whose JSON carries cmd and errMsg. For example, status 1
     * with "error:Json cmd error" gives {"cmd":"lprResultRsp","errMsg":"error:Json cmd error"}.
     * Nothing is sent when the socket is down or the handshake has not finished.
     */
    private void responseLprPacket(int cmdId, String cmd,int status, String msg, IoSession session) {
        if (session == null) {
            session = this.iosession;
        }
        
        if (session.isConnected() == false) {
            return;
        }

        Integer sessionId = this.devSessionId;
        if (sessionId == null) {
            return;
        }

        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put("cmd", cmd);
        
        // An empty message falls back to "noerror" for status 0, and to "error" for any other
        // status.
        if (msg == null || msg.isEmpty()) {
            if (status == DevPacket.STATUS_SUCCESS) {
                msg = Response.NOERROR_MSG0;
            } else {
                msg = "error";
            }
        }
        
        dataMap.put("errMsg", msg);
        // The current devSessionId is used; the device checks it on every message.
        DevPacket responsePacket = DevPacket.newSingleResponseDevPacket(cmdId, sessionId, toJson(dataMap).getBytes(StandardCharsets.UTF_8));
        // newSingleResponseDevPacket defaults to success, so the caller's status is applied
        // afterwards.
        responsePacket.status = status;
        IoBuffer sendBuf = IoBuffer.wrap(responsePacket.toSendBytes());
        WriteFuture f = session.write(sendBuf);
        f.addListener(new IoFutureListener<WriteFuture>() {

            @Override
            public void operationComplete(WriteFuture wf) {
                // A failed write closes the socket; the resulting sessionClosed event runs
                // doClose.
                if (wf.getException() != null) {
                    try {
                        LogUtil.getLog().warn("An error occurred while sending data to device " + IceCameraTcp2Connection.this.config.devIp);
                    } finally {
                        if (wf.getSession() != null && wf.getSession().isConnected()) {
                            wf.getSession().close(true);
                        }
                    }
                } else {
                    // 发送成功
                    if (status == DevPacket.STATUS_SUCCESS) {
                        // 如果需要发心跳，发送心跳
                        if (getSendKeepAliveTime() > 0) {
                            // Heartbeats were held back while the plate message was arriving, and
                            // beginRevLprResultNanoTime has just been cleared. A successful
                            // acknowledgement is therefore a chance to send an overdue heartbeat
                            // straight away.
                            keepalive(true);
                        }
                    }
                }
            }
        });
    }


    /**
     * 对设备发送指令，并异步等待响应
     * 
     * @param <T>
     */
    protected static abstract class WaitDevResponseDevPacketEntry<T> implements TimeoutObjectPool.TimeoutCallback {
        /**
         * Read by the stale sweep in addWaitDevResponseDevPacketEntry to judge an entry's age.
         */
        final long requestNanoTime;

        /**
         * Completed by onReceive on a matched reply; by onWaitResponseError on a timeout or write
         * error; or by the sweeps in addWaitDevResponseDevPacketEntry and
         * pollWaitDevResponseDevPacketEntry. Every completer first checks isDone or relies on
         * CompletableFuture ignoring later completions.
         */
        final CompletableFuture<T> future;

        /**
         * Its cmd_id picks the queue in waitResponseQueueMap where the entry waits.
         */
        final DevPacket requestPacket;
        final IceCameraTcp2Connection connection;
        /**
         * 最大等待时间，超过这个时间仍未收到对应的响应，则认为超时
         */
        final long maxWaitTimeoutMills;
        /**
         * The Gson target type; it must be Response or a subclass, because onReceive casts the
         * result to Response.
         */
        final Class<?> responseClass;

        /**
         * Timeouts are normalized: zero or negative becomes 5000 ms, and anything under 1000 ms
         * becomes 1000 ms, so 500 turns into 1000 while 1500 is kept.
         */
        public WaitDevResponseDevPacketEntry(DevPacket requestPacket, IceCameraTcp2Connection con, long maxWaitTimeoutMills, Class<?> responseClass) {
            this.requestNanoTime = System.nanoTime();
            this.future = new CompletableFuture<>();
            this.requestPacket = requestPacket;
            this.connection = con;
            if (maxWaitTimeoutMills <= 0) {
                maxWaitTimeoutMills = 5000;
            } else if (maxWaitTimeoutMills < 1000) {
                maxWaitTimeoutMills = 1000;
            }
            this.maxWaitTimeoutMills = maxWaitTimeoutMills;
            this.responseClass = responseClass;
        }

        @Override
        public void onTimeout(Object key, Object value) throws Exception {
            // Called by the shared timeout pool; false is passed because the pool itself is the
            // caller.
            this.connection.onWaitResponseError(this, new TimeoutException("Waiting for response timeout"), false);
        }

        /**
         * Converts the reply to JSON, then to a Response, then through handleResponse to T; each
         * stage has its own failure message on the future.
         */
        public void onReceive(DevPacket responsePacket) {
            // A reply with no payload fails the future, even for requests whose handler would have
            // accepted anything.
            if (responsePacket.data_len <= 0) {
                future.completeExceptionally(new IOException("The data length of the response packet is 0"));
                return;
            }

            String json = new String(responsePacket.data, responsePacket.data_offset, responsePacket.data_len, StandardCharsets.UTF_8);
            final Response response;

            try {
                // Catches Exception, so a ClassCastException from an unsuitable responseClass is
                // also reported as a parsing error.
                response = (Response) this.connection.getGson().fromJson(json, this.responseClass);
            } catch (Exception ex) {
                try {
                    LogUtil.getLog().warn("Received a data message from device " + this.connection.config.devIp
                        + ", but the response data is not JSON. packet: " + responsePacket + ", data string: " + json);
                } finally {
                    future.completeExceptionally(new IOException("Data parsing error"));
                }
                return;
            }

            try {
                // A false or 0 result from handleResponse completes the future normally; only
                // thrown exceptions fail it.
                T result = handleResponse(response, responsePacket, json);
                future.complete(result);
            } catch (Throwable ex) {
                try {
                    LogUtil.getLog().error("Processing device (" + this.connection.config.devIp + ") response data error, response data: " + json, ex);
                } finally {
                    future.completeExceptionally(ex);
                }
            }
        }

        protected abstract T handleResponse(Response response, DevPacket responsePacket, String json);
    }

    /**
     * DevPacket列表，动态增加
     */
    private static class DevPacketList {
        /**
         * Packets are kept in arrival order, which append makes equal to sequence order.
         */
        final List<DevPacket> revpacketList;
        /**
         * The packet_seq expected next, always one more than the last accepted packet.
         */
        int nextSeq;
        /**
         * Set when the begin packet is accepted. The 10 s sweep and the heartbeat suppression for
         * plate results both rely on it.
         */
        long beginNanoTime;
        /**
         * Sum of the payload lengths held, and the size of the array merge allocates.
         */
        int totalDataLength;
        final String ip;
        /**
         * Normalized to at least 2048 bytes by the constructor.
         */
        final int maxDataSize;

        DevPacketList(String ip, int maxDataSize) {
            this.ip = ip;
            this.maxDataSize = maxDataSize < 2048 ? 2048 : maxDataSize;
            this.revpacketList = new LinkedList<>();

        }

        /**
         * Afterwards the list is empty, so every continuation packet is rejected until a new begin
         * packet arrives.
         */
        private void reset() {
            if (this.revpacketList != null && this.revpacketList.isEmpty() == false) {
                this.revpacketList.clear();
            }
            this.nextSeq = 0;
            this.beginNanoTime = 0;
            this.totalDataLength = 0;
        }

        /**
         * 合并这里面的设备消息
         * 
         * @return
         */
        public synchronized DevPacket merge(boolean clear) {
            // Joins the payloads in order into one packet flagged as begin-and-end, so downstream
            // code treats it like a single packet. With clear set, the buffer is emptied in the
            // same pass.
            if (this.revpacketList.isEmpty()) {
                return null;
            } else if (this.revpacketList.size() == 1) {
                // A single packet is returned as it is, keeping its own data array and
                // data_offset.
                DevPacket c = this.revpacketList.get(0);
                if (clear) {
                    reset();
                }
                return c;
            }
            // For example, packets carrying 2016, 2016 and 500 bytes produce one 4532-byte array,
            // filled from offset 0 upward.
            int offset = 0;
            byte[] data = new byte[this.totalDataLength];
            DevPacket p = this.revpacketList.get(0);
            try {
                for (Iterator<DevPacket> it = this.revpacketList.iterator(); it.hasNext();) {
                    // When the loop ends, p is the last packet, and its header fields are copied
                    // below.
                    p = it.next();
                    if (p.data_len > 0) {
                        System.arraycopy(p.data, p.data_offset, data, offset, p.data_len);
                        offset += p.data_len;
                    }
                    if (clear) {
                        it.remove();
                    }
                }
            } catch (Throwable ex) {
                // An array copy that overruns, for example from inconsistent lengths, empties the
                // buffer and yields null, so nothing is handled.
                reset();
                LogUtil.getLog().error(ex.getMessage(), ex);
                return null;
            }

            if (clear) {
                this.nextSeq = 0;
                this.beginNanoTime = 0;
                this.totalDataLength = 0;
            }

            // cmd_type, cmd_id, session_id and status come from the last packet, while packet_seq
            // and data_offset are set to 0.
            DevPacket returnP = new DevPacket();
            returnP.head_flag = p.head_flag;
            returnP.cmd_type = p.cmd_type;
            returnP.cmd_id = p.cmd_id;
            returnP.packet_type = DevPacket.PACKET_TYPE_BEGIN_AND_END;
            returnP.packet_seq = 0;
            returnP.session_id = p.session_id;
            returnP.status = p.status;
            returnP.data_len = data.length;
            returnP.data = data;
            returnP.data_offset = 0;
            return returnP;
        }

        /**
         * 加包，如果加包顺序不对、数据超出限制等原因出现异常，则会把内存中的数据清空，并返回false
         * 
         * @param packet
         * @return 是否全部加完即收到结束包
         */
        public synchronized boolean append(DevPacket packet) {
            // Enforces strict sequencing. A begin packet starts over, only the exact next sequence
            // number is accepted, duplicates are ignored, and any gap discards the whole group.
            if (packet == null || packet.data_len < 0) {
                return false;
            }
            // A begin packet arriving while data is held either repeats the held begin packet
            // exactly and is ignored, or restarts the group.
            if (packet.isBeginPacket()) {
                if (this.revpacketList.isEmpty() == false) {
                    // Duplicates are detected with DevPacket.equals, which also compares payload
                    // contents.
                    if (this.revpacketList.size() == 1 && this.revpacketList.get(0).equals(packet)) {
                        // 说明接受到了重复包
                        return false;
                    }
                    LogUtil.getLog().info("Device " + this.ip + " has experienced packet loss and expects packet seq "
                        + this.nextSeq + ", but the current received packet seq is " + packet.packet_seq + ", which will discard the "
                        + this.revpacketList.size() + " packets previously received, totaling " + this.totalDataLength
                        + " bytes of data");
                    this.revpacketList.clear(); // 进行清空，重新接受数据
                }
                // For example, a begin packet with seq 0 means only seq 1 is accepted next.
                this.nextSeq = packet.packet_seq + 1; // 下一个期望的序号为开始包序号加1
                this.beginNanoTime = System.nanoTime();

                this.totalDataLength = packet.data_len;
                this.revpacketList.add(packet);
                if (packet.isEndPacket()) {
                    return true;
                }

            } else {
                // Continuation packets with no begin packet, or following a reset, are rejected.
                if (this.revpacketList.isEmpty()) {
                    // 没收到开始包 丢包了，所以丢弃所有包
                    LogUtil.getLog().info("Device " + this.ip
                        + " has experienced packet loss and received packet seq " + packet.packet_seq
                        + ". This may be due to not receiving or discarding packet data before, and this packet will also be discarded. " + packet);
                    return false;
                }
                // A gap such as expecting 3 and receiving 5 discards everything, including this
                // packet.
                if (packet.packet_seq > this.nextSeq) {
                    // 丢包了 包号超过expect序号，丢弃本组数据
                    LogUtil.getLog().info("Device " + this.ip
                        + " has experienced packet loss and expects packet seq " + this.nextSeq + ", but the current received packet seq is "
                        + packet.packet_seq + ", which will discard the " + this.revpacketList.size() + " packets previously received, totaling "
                        + this.totalDataLength + " bytes of data, and this packet will also be discarded. " + packet);
                    reset();
                } else if (packet.packet_seq < this.nextSeq) {
                    // 序号小于期望的序号，如果与已收到的同序号包相同，说明是重复包，需要丢弃
                    boolean repeat = false;
                    // Only the first held packet with the same sequence number is compared; an
                    // equal one means a harmless retransmission.
                    for (DevPacket p : this.revpacketList) {
                        if (p.packet_seq == packet.packet_seq) {
                            repeat = p.equals(packet);
                            break;
                        }
                    }
                    // Same sequence number but different content means the group is inconsistent,
                    // so all of it is dropped.
                    if (repeat == false) {
                        LogUtil.getLog().info("Device " + this.ip
                            + " has experienced packet loss and expects packet seq " + this.nextSeq + ", but the current received packet seq is "
                            + packet.packet_seq + ", which will discard the " + this.revpacketList.size() + " packets previously received, totaling "
                            + this.totalDataLength + " bytes of data, and this packet will also be discarded. " + packet);
                        // 说明这并不是相同的包，也就不是 当前批次的包，而是旧包号，属于丢包，所以清除当前批次的数据
                        reset();
                    } // 否则说明收到了相同的包，所以需要丢弃
                    return false;
                } else { // packet.packet_seq == this.nextSeq 说明此时收到的包 正是需要的包
                    // Exactly the expected sequence number; whether the packet is kept depends on
                    // its type bits.
                    if (packet.isEndPacket()) {
                        // 是结束包
                        this.revpacketList.add(packet);
                        // Only the end packet returns true, which tells the caller to merge.
                        this.nextSeq = packet.packet_seq + 1;
                        this.totalDataLength +=  packet.data_len;
                        return true;
                    } else if (packet.isMiddlePacket()) {
                        // 既不是开始包，也不是结束包 那就是中间包
                        this.revpacketList.add(packet);
                        this.totalDataLength +=  packet.data_len;
                        
                        this.nextSeq = packet.packet_seq + 1;
                        // The size cap is checked only as middle packets build up. For example,
                        // once 10 MiB of middle data is held the buffer resets, and the later end
                        // packet then finds it empty.
                        if (this.totalDataLength >= this.maxDataSize) {
                            LogUtil.getLog()
                                .info("Currently, a total of " + this.totalDataLength + " bytes have been received from device " + this.ip
                                    + ". The maximum limit of " + this.maxDataSize + " has been exceeded, which will discard previously received data and upcoming data");
                            // 一个设备收到的包数据超过了限制值，把已收到的数据丢弃，
                            reset();
                        }
                    } else {
                        // The packet has neither the end nor the middle bit, so it is logged and
                        // not stored.
                        LogUtil.getLog().info("Received a packet with an unknown packet identifier from device (" + this.ip + "). which will be discarded. " + packet);
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * 设备数据包描述对象
     */
    public static class DevPacket {
        /**
         * Written little-endian like every header field, so its bytes go out as BA BA BA 5A, which
         * is exactly what DevPacketProtocol checks one byte at a time.
         */
        public static final int HEAD = 0x5ABABABA;
        /**
         * Only these three values pass the parser's check on the low byte of cmd_type.
         */
        public static final int CMD_TYPE_REQUEST = 1;
        public static final int CMD_TYPE_RESPONSE = 2;
        public static final int CMD_TYPE_DEV_REPORT = 4;

        /**
         * packet_type is tested bit by bit: begin is 2, end is 1, and their combination 3 is a
         * single packet, so isBeginPacket and isEndPacket are both true for it. Middle is 4.
         */
        public static final int PACKET_TYPE_BEGIN = 0x2;
        public static final int PACKET_TYPE_END = 0x1;
        public static final int PACKET_TYPE_BEGIN_AND_END = (PACKET_TYPE_BEGIN | PACKET_TYPE_END);
        public static final int PACKET_TYPE_MIDDLE = 0x4;

        public static final int STATUS_SUCCESS = 0;

        /**
         * Eight 4-byte little-endian ints, in the order toSendBytes writes them and newDevPacket
         * reads them back.
         */
        public static final int HEAD_DATA_LENGTH = 8 * 4;

        /**
         * 4 byte int, 包头: 0x5ABABABA
         */
        public int head_flag;
        /**
         * 4 byte int, 消息类型 1:请求 2:响应 4:设备上报
         */
        public int cmd_type;
        /**
         * 4 byte int 消息命令
         */
        public int cmd_id;

        /**
         * 4 byte int 数据包标志:1表示拆包结束的数据，2表示拆包开始的数据 3表示单包的数据 4表示拆包中间的数据
         */
        public int packet_type;
        /**
         * 4 byte int 数据包序号
         */
        public int packet_seq;

        /**
         * 4 byte int 会话id 后续所有的消息都是用这个字段来做校验
         */
        public int session_id;
        /**
         * 4 byte int 状态 0-成功
         */
        public int status;
        /**
         * 4 byte int 数据长度
         */
        public int data_len;
        /**
         * The payload is data[data_offset .. data_offset + data_len); parsed and merged packets
         * use offset 0.
         */
        public byte[] data;
        public int data_offset;

        public static DevPacket newSingleRequestDevPacket(int cmd_id, int session_id, byte[] data) {
            return newSingleDevPacket(DevPacket.CMD_TYPE_REQUEST, cmd_id, session_id, data);
        }

        public static DevPacket newSingleResponseDevPacket(int cmd_id, int session_id, byte[] data) {
            return newSingleDevPacket(DevPacket.CMD_TYPE_RESPONSE, cmd_id, session_id, data);
        }

        /**
         * Every outgoing message fits in one packet: sequence 0, type begin-and-end, status
         * success. A null payload gives length 0.
         */
        public static DevPacket newSingleDevPacket(int cmd_type, int cmd_id, int session_id, byte[] data) {
            DevPacket packet = new DevPacket();
            packet.head_flag = HEAD;
            packet.cmd_type = cmd_type;
            packet.cmd_id = cmd_id;
            packet.packet_type = DevPacket.PACKET_TYPE_BEGIN_AND_END;
            packet.packet_seq = 0;
            packet.session_id = session_id;
            packet.status = STATUS_SUCCESS;
            packet.data_len = (data == null ? 0 : data.length);
            packet.data = data;
            packet.data_offset = 0;
            return packet;
        }

        /**
         * These tests pick single bits, so a single packet with type 3 counts as both begin and
         * end.
         */
        public boolean isBeginPacket() {
            if ((this.packet_type & PACKET_TYPE_BEGIN) == PACKET_TYPE_BEGIN) {
                return true;
            }
            return false;
        }

        public boolean isEndPacket() {
            if ((this.packet_type & PACKET_TYPE_END) == PACKET_TYPE_END) {
                return true;
            }
            return false;
        }

        /**
         * 是否拆包的中间包
         * 
         * @return
         */
        public boolean isMiddlePacket() {
            if ((this.packet_type & PACKET_TYPE_MIDDLE) == PACKET_TYPE_MIDDLE) {
                return true;
            }
            return false;
        }

        /**
         * Serializes the header plus payload little-endian. For example, a 30-byte payload gives a
         * 62-byte buffer, flipped so that position 0 is ready for writing.
         */
        public ByteBuffer toSendBytes() {
            final byte[] putData = this.data;
            int dataLen = this.data_len;
            int dataOffset = this.data_offset;
            // If the payload bounds are inconsistent, the header is sent with length 0 and no body
            // rather than failing.
            if (dataLen > 0) {
                if (putData == null || dataOffset < 0 || dataOffset + dataLen > putData.length) {
                    dataLen = 0;
                }
            }
            ByteBuffer buf = ByteBuffer.allocate(HEAD_DATA_LENGTH + dataLen);
            // ByteBuffer is big-endian by default, so the order must be set before any putInt.
            buf.order(ByteOrder.LITTLE_ENDIAN);

            buf.putInt(HEAD);
            buf.putInt(cmd_type);
            buf.putInt(cmd_id);
            buf.putInt(packet_type);
            buf.putInt(packet_seq);
            buf.putInt(session_id);
            buf.putInt(status);
            buf.putInt(dataLen);

            if (dataLen > 0) {
                buf.put(putData, dataOffset, dataLen);
            }

            buf.flip();
            return buf;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("DevPacket [head_flag=");
            builder.append(head_flag);
            builder.append(", cmd_type=");
            builder.append(cmd_type);
            builder.append(", cmd_id=");
            builder.append(cmd_id);
            builder.append(", packet_type=");
            builder.append(packet_type);
            builder.append(", packet_seq=");
            builder.append(packet_seq);
            builder.append(", session_id=");
            builder.append(session_id);
            builder.append(", status=");
            builder.append(status);
            builder.append(", data_len=");
            builder.append(data_len);
            builder.append(", data_offset=");
            builder.append(data_offset);
            builder.append("]");
            return builder.toString();
        }

        /**
         * The hash covers the payload contents and matches equals, which DevPacketList uses to
         * recognize retransmitted packets.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(data);
            result = prime * result + Objects.hash(cmd_id, cmd_type, data_len, data_offset, head_flag, packet_seq, packet_type, session_id, status);
            return result;
        }

        /**
         * Two packets are equal only if every header field, the offset and the full contents of
         * the data array all match.
         */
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
            DevPacket other = (DevPacket) obj;
            if (cmd_id == other.cmd_id && cmd_type == other.cmd_type && Arrays.equals(data, other.data) && data_len == other.data_len && data_offset == other.data_offset
                && head_flag == other.head_flag && packet_seq == other.packet_seq && packet_type == other.packet_type && session_id == other.session_id && status == other.status) {
                return true;
            }
            return false;
        }

    }

    /**
     * 设备消息协议，进行粘包处理
     */
    public static class DevPacketProtocol {
        /**
         * The three states of the byte parser: matching the 4-byte head, collecting the rest of
         * the 32-byte header, and collecting the payload.
         */
        private static final int WAIT_PACKET_HEAD_FLAG = 0;
        private static final int WAIT_PACKET_HEAD_DATA = 1;
        private static final int WAIT_PACKET_DATA = 2;

        /**
         * Expected head bytes in wire order: three 0xBA followed by one 0x5A.
         */
        private static final byte HEX_BA = (byte) 0xba;
        private static final byte HEX_5A = (byte) 0x5a;

        /**
         * Limits header plus payload for one wire packet; longer packets are rejected when their
         * header is read.
         */
        private final int maxAPacketLength;

        /**
         * Filled by parse and drained by messageReceived through poll right after each parse call.
         */
        private final ConcurrentLinkedQueue<DevPacket> packetQueue;

        private final long aPacketTimoutMills;
        private final String deviceIp;

        /**
         * Holds the packet being assembled; it grows when a longer packet is announced and never
         * shrinks.
         */
        private volatile byte[] cache;
        private volatile int offset = 0;
        private volatile int dataLength;
        private volatile int packetLength;
        private volatile int state = WAIT_PACKET_HEAD_FLAG;
        /**
         * Set when the first head byte arrives, and used to drop a packet that has not finished
         * within aPacketTimoutMills.
         */
        private volatile long beginTime = 0;

        /**
         * DevPacketProtocol
         * 
         * @param initCacheLen 临时缓存长度
         * @param maxAPacketLength 单个包的最大值
         * @param aPacketTimoutMills 单个包处理超时时间，在超时时间内没收到一个完整的包就会重置
         * @param deviceIp 发送数据的摄像头IP
         */
        public DevPacketProtocol(int initCacheLen, int maxAPacketLength, long aPacketTimoutMills, String deviceIp) {
            // Inputs are clamped: the cache is at least 64 bytes, the maximum packet at least 2048
            // bytes, and the timeout at least 1000 ms.
            if (initCacheLen < 64) {
                initCacheLen = 64;
            }
            if (maxAPacketLength < 2048) {
                maxAPacketLength = 2048;
            }
            this.maxAPacketLength = maxAPacketLength;
            this.cache = new byte[initCacheLen];
            this.packetQueue = new ConcurrentLinkedQueue<>();
            this.aPacketTimoutMills = aPacketTimoutMills < 1000 ? 1000 : aPacketTimoutMills;
            this.deviceIp = deviceIp;
        }

        /**
         * Returns null when no complete packet is waiting.
         */
        public DevPacket poll() {
            return this.packetQueue.poll();
        }

        /**
         * 按协议粘包
         * 
         * @return
         */
        public boolean parse(ByteBuffer buf) {
            return parse(IoBuffer.wrap(buf));
        }

        /**
         * Clears only the parsing position and state; bytes left in cache are overwritten by the
         * next packet.
         */
        private void reset() {
            this.offset = 0;
            this.dataLength = 0;
            this.packetLength = 0;
            this.beginTime = 0;
            this.state = WAIT_PACKET_HEAD_FLAG;
        }

        /**
         * 把临时缓存的数据封装成一个包描述对象
         * 
         * @return
         */
        private DevPacket newDevPacket() {
            // Reads the header back out of cache and cross-checks it. It returns null if the head
            // value is wrong, the length is negative, or header plus length differs from the byte
            // count collected.
            if (this.packetLength < DevPacket.HEAD_DATA_LENGTH) {
                return null;
            }
            DevPacket packet = new DevPacket();
            ByteBuffer buf = ByteBuffer.wrap(this.cache, 0, DevPacket.HEAD_DATA_LENGTH);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            packet.head_flag = buf.getInt();
            // Guards against cache bytes that passed the byte-by-byte checks but do not form the
            // head value.
            if (packet.head_flag != DevPacket.HEAD) {
                return null;
            }
            packet.cmd_type = buf.getInt();
            packet.cmd_id = buf.getInt();
            packet.packet_type = buf.getInt();
            packet.packet_seq = buf.getInt();
            packet.session_id = buf.getInt();
            packet.status = buf.getInt();
            packet.data_len = buf.getInt();

            // dataLength was already checked for a negative value, so this repeats that guard at
            // the packet level.
            if (packet.data_len < 0) {
                return null;
            }

            // For example, a header claiming 100 payload bytes needs packetLength 132.
            if (packet.data_len + DevPacket.HEAD_DATA_LENGTH != this.packetLength) {
                return null;
            }

            packet.data_offset = 0;
            // The payload is copied into its own array because cache is reused for the next
            // packet.
            packet.data = new byte[packet.data_len]; // 复制包头之后的数据部分
            if (packet.data_len > 0) {
                System.arraycopy(this.cache, DevPacket.HEAD_DATA_LENGTH, packet.data, 0, packet.data_len);
            }
            return packet;
        }

        /**
         * 把buf中的所有数据进行解析
         * 
         * @param buf
         * @return 本次收到的数据是否全部合法
         */
        public synchronized boolean parse(IoBuffer buf) {
            // Handles every byte of the buffer. After an invalid byte it resets and carries on, so
            // packets found later in the same call are still queued, and the result only reports
            // that something was discarded.
            boolean result = true;
            // With the 3000 ms setting from initSession, a packet started 4 s ago and still
            // incomplete is dropped before the new bytes are read.
            if (this.beginTime > 0) {
                if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.beginTime) >= this.aPacketTimoutMills) {
                    // 超时，但是 并不返回false，因为只要当前接收的数据继续接着合法 可以把以前数据丢掉的
                    if (this.offset > 0) {
                        LogUtil.getLog().warn(this.deviceIp + " -> Receiving a data packet timed out, which will discard the previous " + this.offset + " bytes received");
                    }
                    reset();
                }
            }
            // The loop ends only when the buffer has no bytes left.
            for (;;) {
                if (buf.hasRemaining() == false) {
                    break;
                }
                byte b = buf.get();

                switch (this.state) {
                    // Each head byte is stored first and then checked; a wrong byte resets the
                    // parser, so it resynchronizes at the next 0xBA.
                    case WAIT_PACKET_HEAD_FLAG:
                        this.cache[this.offset++] = b;
                        // Positions 1 to 3 must be 0xBA; the first of them also starts the packet
                        // timer.
                        if (this.offset < 4) {
                            if (b != HEX_BA) {
                                reset();
                                if (result != false) {
                                    result = false;
                                }
                            } else if (this.offset == 1) {// 记录开始接收包的时间
                                this.beginTime = System.nanoTime();
                            }
                        } else if (this.offset == 4) {
                            // The fourth byte must be 0x5A; only then does the parser move on to
                            // the rest of the header.
                            if (b != HEX_5A) {
                                reset();
                                if (result != false) {
                                    result = false;
                                }
                            } else {
                                this.state = WAIT_PACKET_HEAD_DATA;
                            }
                        } else {
                            // 出现异常，清除状态
                            reset();
                            if (result != false) {
                                result = false;
                            }
                        }
                        break;
                    case WAIT_PACKET_HEAD_DATA:
                        this.cache[this.offset++] = b;
                        if (this.offset < DevPacket.HEAD_DATA_LENGTH) {
                            // Position 5 is the low byte of cmd_type and must be 1, 2 or 4.
                            // Positions 6 to 8 are its upper bytes and must be zero, so bad
                            // headers are caught before the full 32 bytes arrive.
                            if (offset == 5) { // 校验cmdtype范围
                                if (b != DevPacket.CMD_TYPE_REQUEST && b != DevPacket.CMD_TYPE_RESPONSE && b != DevPacket.CMD_TYPE_DEV_REPORT) {
                                    // 数据错误
                                    reset();
                                    if (result != false) {
                                        result = false;
                                    }
                                }
                            } else if (offset <= 8 && b != 0) { // 校验cmdtype的高位字节为0
                                // 数据错误
                                reset();
                                if (result != false) {
                                    result = false;
                                }
                            }
                        } else if (this.offset == DevPacket.HEAD_DATA_LENGTH) {
                            // 开始包的packet_seq各字节都不为0时视为数据错误
                            if ((this.cache[12] & 0xff & DevPacket.PACKET_TYPE_BEGIN) == DevPacket.PACKET_TYPE_BEGIN
                                && this.cache[16] != 0 && this.cache[17] != 0 && this.cache[18] != 0 && this.cache[19] != 0) {
                                // Reached once the header is complete: byte 12 is the low byte of
                                // packet_type and bytes 16 to 19 hold packet_seq. A begin packet
                                // whose four sequence bytes are all non-zero is rejected.
                                reset();
                                if (result != false) {
                                    result = false;
                                }
                            } else {
                                // 读取了包头位置的长度
                                this.dataLength = ByteBuffer.wrap(this.cache, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                // dataLength comes from bytes 28 to 31, little-endian; a negative
                                // value means a corrupt header.
                                if (this.dataLength < 0) {
                                    reset();
                                    if (result != false) {
                                        result = false;
                                    }
                                } else if (this.dataLength == 0) {
                                    // A header-only packet is complete as soon as its 32 bytes are
                                    // in, so it is queued without entering the data state.
                                    this.packetLength = this.dataLength + this.offset; // 当前的长度刚好是没有数据长度的包头长度
                                    DevPacket packet = newDevPacket();
                                    if (packet != null) {
                                        this.packetQueue.offer(packet);
                                    } else {
                                        result = false;
                                    }
                                    // 重置解析数据
                                    reset();
                                } else {
                                    // For example, dataLength 1500 gives packetLength 1532, which
                                    // is accepted, while dataLength 3000 gives 3032, which is over
                                    // the 2048 limit and rejected.
                                    this.packetLength = this.dataLength + this.offset;
                                    if (this.packetLength > this.maxAPacketLength) {
                                        reset();
                                        if (result != false) {
                                            result = false;
                                        }
                                    } else {
                                        // With the 2048 and 2048 settings used by initSession the
                                        // cache already fits any accepted packet, so growth
                                        // happens only with other settings.
                                        if (this.packetLength > this.cache.length) {
                                            byte[] c = new byte[this.packetLength];
                                            System.arraycopy(this.cache, 0, c, 0, offset);
                                            this.cache = c;
                                        }
                                        this.state = WAIT_PACKET_DATA;
                                    }
                                }
                            }
                        } else {
                            // 出现异常，清除状态
                            reset();
                            if (result != false) {
                                result = false;
                            }
                        }
                        break;
                    case WAIT_PACKET_DATA:
                        // Bytes are copied one at a time until the announced length is reached.
                        if (this.offset < this.packetLength) {
                            this.cache[this.offset++] = b;
                            // The last payload byte completes the packet; it is queued, and the
                            // parser returns to looking for a head.
                            if (this.offset == this.packetLength) {
                                DevPacket packet = newDevPacket();
                                if (packet != null) {
                                    this.packetQueue.offer(packet);
                                } else {
                                    result = false;
                                }
                                reset();
                            }
                        } else {
                            // 出现异常，清除状态
                            reset();
                            if (result != false) {
                                result = false;
                            }
                        }
                        break;
                    default:
                        // state only ever holds the three known values, so this just restarts the
                        // parser.
                        reset();
                        break;
                }
            }

            return result;
        }
    }

    /**
     * Gson target for device replies. Handlers check only cmd and the packet status; errMsg is
     * read through isSuccess.
     */
    public static class Response {
        public String cmd;
        public String errMsg;
        public String datetime;
        public static final String NOERROR_MSG0 = "noerror";
        public static final String NOERROR_MSG1 = "no error";
        public static final String NOERROR_MSG2 = "success";

        /**
         * A reply counts as a success if errMsg is empty, equals "noerror" in any letter case, or
         * is exactly "no error" or "success".
         */
        public boolean isSuccess() {
            if (this.errMsg == null || this.errMsg.isEmpty()) {
                return true;
            }
            if (NOERROR_MSG0.equalsIgnoreCase(this.errMsg) == false && NOERROR_MSG1.equals(this.errMsg) == false
                && NOERROR_MSG2.equals(this.errMsg) == false) {
                return false;
            }
            return true;
        }
    }

    /**
     * Used to build every outgoing JSON payload, including acknowledgements.
     */
    protected String toJson(Object dataObj) {
        return getGson().toJson(dataObj);
    }

    /**
     * Formats in the JVM's default time zone with the yyyy/MM/dd HH:mm:ss pattern.
     */
    public String devDateFormat(Date date) {
        return DATE_FORMATTER.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /**
     * 摄像头配置
     */
    public static class DevConfig {
        /**
         * 连接设备的IP
         */
        public final String devIp;
        /**
         * 用户名
         */
        public final String userName;
        /**
         * 密码
         */
        public final String pwd;
        /**
         * 心跳超时时间（秒）
         */
        public final int keepaliveTimeout;
        /**
         * 设备平台软件版本号
         */
        public final String version;

        /**
         * Uses the defaults for the user name, an empty password, a 30 s keepalive timeout and
         * version 1.0.
         */
        public DevConfig(String devIp) {
            this(devIp, "ICE SDK", "", 30, "1.0");
        }

        /**
         * Blank or invalid values are replaced with defaults, so every field except devIp is
         * always non-null. devIp is checked by the static connect method rather than here.
         */
        public DevConfig(String devIp, String userName, String pwd, int keepaliveTimeout, String version) {
            if (userName == null || userName.isEmpty()) {
                userName = "ICE SDK";
            }
            if (pwd == null) {
                pwd = "";
            }
            if (keepaliveTimeout <= 0) {
                keepaliveTimeout = 30;
            }
            if (version == null || version.isEmpty()) {
                version = "1.0";
            }

            this.devIp = devIp;
            this.userName = userName;
            this.pwd = pwd;
            this.keepaliveTimeout = keepaliveTimeout;
            this.version = version;
        }

        /**
         * Both methods cover all five fields, so configs with equal values are interchangeable as
         * map keys.
         */
        @Override
        public int hashCode() {
            return Objects.hash(devIp, keepaliveTimeout, pwd, userName, version);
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
            DevConfig other = (DevConfig) obj;
            if (Objects.equals(devIp, other.devIp) && keepaliveTimeout == other.keepaliveTimeout && Objects.equals(pwd, other.pwd) && Objects.equals(userName, other.userName)
                && Objects.equals(version, other.version)) {
                return true;
            }
            return false;
        }

    }

    /**
     * Logs only the exception message and then closes the session; the resulting sessionClosed
     * event runs doClose, which notifies the callback.
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable e) throws Exception {
        try {
            ServiceLog.getLog().warn(this.config.devIp
                + ": " + e.getMessage());
        } finally {
            // Skips sessions already closed or closing, so the close is not requested twice.
            if (session != null && session.isConnected() && session.isClosing() == false) {
                session.close(true);
            }
        }
    }

    /**
     * Every loss of the socket, whether from a remote close, a write failure or exceptionCaught,
     * ends in doClose.
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        try {
            ServiceLog.getLog().info("Lost connection with camera " + this.config.devIp);
        } finally {
            // Kept in finally so the connection is marked closed and onClosed fires even if
            // logging throws.
            doClose();
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // Each session carries its own parser from initSession, so bytes from a replaced session
        // cannot mix with the current one's partial packet.
        IoBuffer buf = (IoBuffer) message;
        if (buf == null) {
            return;
        }
        // A session that was never initialized has no parser, and its data is ignored.
        Object obj = session.getAttribute(SESSION_ATTR_PROTOCOL);
        if (obj instanceof DevPacketProtocol) {
            DevPacketProtocol protocol = (DevPacketProtocol) obj;
            protocol.parse(buf);
            DevPacket packet;
            // Every packet completed by this read is handled on the same I/O thread before the
            // next read is processed.
            for (;;) {
                packet = protocol.poll();
                if (packet == null) {
                    break;
                }
                handleRevSingleDevPacket(packet,session);
            }
        }
    }

    /**
     * Callers must have registered the entry with addWaitDevResponseDevPacketEntry first. A
     * missing socket or any write failure fails the entry and takes it out of both structures.
     */
    protected void sendWaitDevResponseDevPacketEntry(WaitDevResponseDevPacketEntry<?> waitEntry) {
        IoSession s = this.iosession;
        // The empty branch means "connected"; only the else branch does any work.
        if (s != null && s.isConnected()) {
        } else {
            onWaitResponseError(waitEntry, new IllegalStateException("Device is not connected"), true);
            return;
        }
        try {
            // A successful write only means the bytes were queued; the request itself succeeds
            // only when a matching reply arrives.
            WriteFuture f = s.write(IoBuffer.wrap(waitEntry.requestPacket.toSendBytes()));
            f.addListener(new IoFutureListener<WriteFuture>() {
    
                @Override
                public void operationComplete(WriteFuture wf) {
                    if (wf.getException() != null) {
                        try {
                            LogUtil.getLog().warn("An error occurred while sending data to device " + IceCameraTcp2Connection.this.config.devIp);
                        } finally {
                            try {
                                onWaitResponseError(waitEntry, wf.getException(), true);
                            } finally {
                                if (wf.getSession() != null && wf.getSession().isConnected()) {
                                    wf.getSession().close(true);
                                }
                            }
                        }
                    }
                }
            });
        } catch (Throwable ex) {
            onWaitResponseError(waitEntry, ex, true);
        }
    }

    /**
     * Sends the handshake with session id 0. The future yields the session id from the reply, or 0
     * when the device refuses, replies with a different command, or returns session id 0.
     */
    private CompletableFuture<Integer> connectDev() {
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", CMD_CONN_DEV);
        requestMap.put("userName", this.config.userName);
        requestMap.put("passwd", this.config.pwd);
        requestMap.put("keepaliveTimeout", this.config.keepaliveTimeout);
        requestMap.put("version", this.config.version);
        // keepaliveTimeout is sent to the device along with the credentials; the same value drives
        // the timeout check in isConnected.
        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_CONN_DEV, 0, toJson(requestMap).getBytes(StandardCharsets.UTF_8));
        WaitDevResponseDevPacketEntry<Integer> waitEntry = new WaitDevResponseDevPacketEntry<Integer>(requestPacket, this, 5000, Response.class) {
            @Override
            protected Integer handleResponse(Response response, DevPacket responsePacket, String json) {

                if (responsePacket.status == DevPacket.STATUS_SUCCESS) {
                    if (CMD_CONN_DEV_RSP.equals(response.cmd)) {
                        // A session id of 0 cannot identify a session, so it is treated as a
                        // failed handshake.
                        if (responsePacket.session_id != 0) {
                            IceCameraTcp2Connection.this.lastRevNanoTime = System.nanoTime();
                            IceCameraTcp2Connection.this.devSessionId = responsePacket.session_id;
                            // Treats the handshake as the last send and the last receive, so
                            // isConnected has a fresh timestamp and the first heartbeat waits 8 s.
                            IceCameraTcp2Connection.this.lastSendKeepAliveNanoTime = IceCameraTcp2Connection.this.lastRevNanoTime;

                            LogUtil.getLog().info("Successfully connected device " + IceCameraTcp2Connection.this.config.devIp +
                                ", Session ID: " + responsePacket.session_id);
                            return responsePacket.session_id;
                        }
                        LogUtil.getLog().warn("Failed to connect device " + IceCameraTcp2Connection.this.config.devIp + ", reason: session ID not returned. ");
                    } else {
                        LogUtil.getLog().error("Failed to connect device " + IceCameraTcp2Connection.this.config.devIp
                            + ", The device responded with a command error, expecting " + CMD_CONN_DEV_RSP + ", but returned " + response.cmd + ", data: " + json);
                    }
                } else {
                    LogUtil.getLog().warn("Failed to connect device " + IceCameraTcp2Connection.this.config.devIp
                        + ", Error code: " + responsePacket.status + ". data: " + json);
                }
                
                // Zero rather than an exception, so connect turns it into an IOException.
                return 0;
            }
        };
        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;    
    }

    /**
     * Fails at once without a session id. Otherwise the request includes needPic set to true, and
     * the future reports true only for a success status with the matching response command.
     */
    private CompletableFuture<Boolean> regLprResultEvent() {
        Integer sessionId = this.devSessionId;
        if (sessionId == null || sessionId == 0) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Device not connected"));
            return future;
        }
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", CMD_REG_LPR_RESULT);
        requestMap.put("needPic", true);

        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_REG_LPR_RESULT, sessionId, toJson(requestMap).getBytes(StandardCharsets.UTF_8));
        WaitDevResponseDevPacketEntry<Boolean> waitEntry = new WaitDevResponseDevPacketEntry<Boolean>(requestPacket, this, 5000, Response.class) {

            @Override
            protected Boolean handleResponse(Response response, DevPacket responsePacket, String json) {
                if (responsePacket.status == DevPacket.STATUS_SUCCESS) {
                    if (CMD_REG_LPR_RESULT_RSP.equals(response.cmd)) {
                        LogUtil.getLog().info("Successfully registered license plate recognition event with device " +
                                IceCameraTcp2Connection.this.config.devIp + ". response data: " + json);
                        IceCameraTcp2Connection.this.lastRevNanoTime = System.nanoTime();
                        return true;
                    } else {
                        LogUtil.getLog().error("Failed to register license plate recognition event with device " +
                                IceCameraTcp2Connection.this.config.devIp + ", The device responded with a command error, expecting " + CMD_REG_LPR_RESULT_RSP + ", but returned " + response.cmd + ", data: " + json);
                    }
                } else {
                    LogUtil.getLog().warn("Failed to register license plate recognition event with device " +
                            IceCameraTcp2Connection.this.config.devIp + ", Error code: " + responsePacket.status + ". data: " + json);
                }
                return false;
            }

        };
        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;    
    }
    
    /**
     * 注册RS485数据事件
     * 
     * @return
     */
    private CompletableFuture<Boolean> regRS485Event() {
        // Subscribes to both channels, RS485-1 and RS485-2, in a single request.
        Integer sessionId = this.devSessionId;
        if (sessionId == null || sessionId == 0) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Device not connected"));
            return future;
        }
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", CMD_REG_RS485);
        // Sent as a JSON array of two channel objects.
        List<Map<String,String>> list = new ArrayList<>(2);
        Map<String,String> m = new HashMap<>();
        m.put("channel", "RS485-1");
        list.add(m);
        m = new HashMap<>();
        m.put("channel", "RS485-2");
        list.add(m);
        requestMap.put("channelSet", list);
        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_REG_RS485, sessionId, toJson(requestMap).getBytes(StandardCharsets.UTF_8));
        WaitDevResponseDevPacketEntry<Boolean> waitEntry = new WaitDevResponseDevPacketEntry<Boolean>(requestPacket, this, 5000, Response.class) {

            @Override
            protected Boolean handleResponse(Response response, DevPacket responsePacket, String json) {
                if (responsePacket.status == DevPacket.STATUS_SUCCESS) {
                    if (CMD_REG_RS485_RSP.equals(response.cmd)) {
                        LogUtil.getLog().info("Successfully registered RS485 data event with device " +
                                IceCameraTcp2Connection.this.config.devIp + ". response data: " + json);
                        IceCameraTcp2Connection.this.lastRevNanoTime = System.nanoTime();
                        return true;
                    } else {
                        LogUtil.getLog().error("Failed to register RS485 data event with device " +
                                IceCameraTcp2Connection.this.config.devIp + ", The device responded with a command error, expecting " + CMD_REG_RS485_RSP + ", but returned " + response.cmd + ", data: " + json);
                    }
                } else {
                    LogUtil.getLog().warn("Failed to register license plate recognition event with device " +
                            IceCameraTcp2Connection.this.config.devIp + ", Error code: " + responsePacket.status + ". data: " + json);
                }
                return false;
            }

        };
        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;    
    }
    
    
    /**
     * 取消注册RS485数据事件
     * @return
     */
    private CompletableFuture<Boolean> unRegRS485Event() {
        // The request carries only the command; success is judged the same way as for
        // registration.
        Integer sessionId = this.devSessionId;
        if (sessionId == null || sessionId == 0) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Device not connected"));
            return future;
        }

        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", CMD_UN_REG_RS485);
        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_UN_REG_RS485, sessionId, toJson(requestMap).getBytes(StandardCharsets.UTF_8));

        WaitDevResponseDevPacketEntry<Boolean> waitEntry = new WaitDevResponseDevPacketEntry<Boolean>(requestPacket, this, 5000, Response.class) {

            @Override
            protected Boolean handleResponse(Response response, DevPacket responsePacket, String json) {
                if (responsePacket.status == DevPacket.STATUS_SUCCESS) {
                    if (CMD_UN_REG_RS485_RSP.equals(response.cmd)) {
                        LogUtil.getLog().info("Successfully unregister RS485 data event with device " + IceCameraTcp2Connection.this.config.devIp
                            + ". response data: " + json);
                        IceCameraTcp2Connection.this.lastRevNanoTime = System.nanoTime();
                        return true;
                    } else {
                        LogUtil.getLog().error("Failed to unregister RS485 data event with device " + IceCameraTcp2Connection.this.config.devIp
                            + ", The device responded with a command error, expecting " + CMD_UN_REG_RS485_RSP + ", but returned " + response.cmd + ", data: " + json);
                    }
                } else {
                    LogUtil.getLog().warn("Failed to unregister license plate recognition event with device " + IceCameraTcp2Connection.this.config.devIp
                        + ", Error code: " + responsePacket.status + ". data: " + json);
                }
                return false;
            }

        };
        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;
    }

    
    
    /**
     * 把设备时间设置为当前时间
     * 
     * @return
     */
    public CompletableFuture<Boolean> setTimeNow() {
        // Uses the local wall-clock time of this JVM.
        return setTime(LocalDateTime.now());
    }
    
    /**
     * A null date means "now"; otherwise the instant is converted in the JVM's default zone.
     */
    public CompletableFuture<Boolean> setTime(Date time) {
        if (time == null) {
            return setTimeNow();
        }
        return setTime(LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault()));
    }
    
    
    /**
     * Sends each field of the local date and time separately, with no zone, so the device receives
     * this host's wall-clock time. For example, 2:05:09 PM local time goes out as hour 14, min 5,
     * second 9.
     */
    public CompletableFuture<Boolean> setTime(LocalDateTime time) {
        Integer sessionId = this.devSessionId;
        if (sessionId == null || sessionId == 0) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Device not connected"));
            return future;
        }
        if (time == null) {
            time = LocalDateTime.now();
        }
        // No lastRevNanoTime update happens unless the device confirms with setTimeRsp.
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", CMD_SET_TIME);
        requestMap.put("year", time.getYear());
        requestMap.put("mon", time.getMonthValue());
        requestMap.put("day", time.getDayOfMonth());
        requestMap.put("hour", time.getHour());
        requestMap.put("min", time.getMinute());
        requestMap.put("second", time.getSecond());
        
        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_SET_TIME, sessionId, toJson(requestMap).getBytes(StandardCharsets.UTF_8));
        WaitDevResponseDevPacketEntry<Boolean> waitEntry = new WaitDevResponseDevPacketEntry<Boolean>(requestPacket, this, 5000, Response.class) {

            @Override
            protected Boolean handleResponse(Response response, DevPacket responsePacket, String json) {

                if (responsePacket.status == DevPacket.STATUS_SUCCESS) {
                    if (CMD_SET_TIME_RSP.equals(response.cmd)) {
                        IceCameraTcp2Connection.this.lastRevNanoTime = System.nanoTime();
                        return true;
                    } else {
                        LogUtil.getLog().error("Setting device " + IceCameraTcp2Connection.this.config.devIp + " time failed, The device responded with a command error, expecting " + CMD_SET_TIME_RSP + ", but returned " + response.cmd + ", data: " + json);
                    }
                } else {
                    LogUtil.getLog().warn("Setting device " + IceCameraTcp2Connection.this.config.devIp
                        + " time failed, Error code: " + responsePacket.status + ". data: " + json);
                }
                return false;
            }

        };
        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;        
    }

    /**
     * 发送心跳消息
     * 
     * @param closeIfFaild 心跳失败时是否关闭连接（当前未使用）
     * @return
     */
    protected CompletableFuture<Boolean> keepalive(boolean closeIfFaild) {
        // The closeIfFaild parameter is never read in the body. A confirmed reply refreshes both
        // lastRevKeepAliveNanoTime and lastRevNanoTime, which is what keeps isConnected satisfied.
        Integer sessionId = this.devSessionId;
        if (sessionId == null || sessionId == 0) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Device not connected"));
            return future;
        }
        LocalDateTime now = LocalDateTime.now();
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", CMD_KEEP_ALIVE);
        // The current local time, in the device date format, goes with every heartbeat.
        requestMap.put("datetime", DATE_FORMATTER.format(now));
        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_KEEP_ALIVE, sessionId, toJson(requestMap).getBytes(StandardCharsets.UTF_8));
        WaitDevResponseDevPacketEntry<Boolean> waitEntry = new WaitDevResponseDevPacketEntry<Boolean>(requestPacket, this, 5000, Response.class) {

            @Override
            protected Boolean handleResponse(Response response, DevPacket responsePacket, String json) {

                if (responsePacket.status == DevPacket.STATUS_SUCCESS) {
                    // Both timestamps get the same value, so the keepalive time always matches the
                    // last receive time it caused.
                    if (CMD_KEEP_ALIVE_RSP.equals(response.cmd)) {
                        IceCameraTcp2Connection.this.lastRevKeepAliveNanoTime = System.nanoTime();
                        IceCameraTcp2Connection.this.lastRevNanoTime = IceCameraTcp2Connection.this.lastRevKeepAliveNanoTime;
                        return true;
                    } else {
                        LogUtil.getLog().error("Failed to send keep alive heartbeat to device " + IceCameraTcp2Connection.this.config.devIp
                            + ", The device responded with a command error, expecting " + CMD_KEEP_ALIVE_RSP + ", but returned " + response.cmd + ", data: " + json);
                    }
                } else {
                    LogUtil.getLog().warn("Failed to send keep alive heartbeat to device " + IceCameraTcp2Connection.this.config.devIp
                        + ", Error code: " + responsePacket.status + ". data: " + json);
                }
                return false;
            }
        };

        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;
    }

    /**
     * 不再 推送车牌识别结果
     * 
     * @return
     */
    private CompletableFuture<Boolean> unRegLprResultEvent() {
        // Waits 3000 ms for a reply, shorter than the 5000 ms used by most requests.
        Integer sessionId = this.devSessionId;
        if (sessionId == null || sessionId == 0) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Device not connected"));
            return future;
        }

        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", "unregLprResultEvent");
        // The id and the response string unregLprResultEventRsp are given inline rather than as
        // named constants.
        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_REG_LPR_RESULT + 1, sessionId, toJson(requestMap).getBytes(StandardCharsets.UTF_8));

        WaitDevResponseDevPacketEntry<Boolean> waitEntry = new WaitDevResponseDevPacketEntry<Boolean>(requestPacket, this, 3000, Response.class) {

            @Override
            protected Boolean handleResponse(Response response, DevPacket responsePacket, String json) {
                if (responsePacket.status == DevPacket.STATUS_SUCCESS) {
                    if ("unregLprResultEventRsp".equals(response.cmd)) {
                        IceCameraTcp2Connection.this.lastRevNanoTime = System.nanoTime();
                        return true;
                    } else {
                        LogUtil.getLog().error("Failed to unregister license plate recognition event with device " + IceCameraTcp2Connection.this.config.devIp
                            + ", The device responded with a command error, expecting " + "unregLprResultEventRsp" + ", but returned " + response.cmd + ", data: " + json);
                    }
                } else {
                    LogUtil.getLog().warn("Failed to unregister license plate recognition event with device " + IceCameraTcp2Connection.this.config.devIp
                        + ", Error code: " + responsePacket.status + ". data: " + json);
                }
                return false;
            }

        };

        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;
    }

    /**
     * 向设备发送断开连接命令
     * 
     * @return
     */
    private CompletableFuture<Boolean> disconnectDev() {
        // With no session id there is nothing to disconnect, so it reports TRUE at once. Otherwise
        // it waits up to 1500 ms.
        Integer sessionId = this.devSessionId;
        if (sessionId == null || sessionId == 0) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(Boolean.TRUE);
            return future;
        }

        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("cmd", "disconnDev");
        requestMap.put("datetime", DATE_FORMATTER.format(LocalDateTime.now()));
        DevPacket requestPacket = DevPacket.newSingleRequestDevPacket(CMD_ID_CONN_DEV + 1, sessionId, toJson(requestMap).getBytes(StandardCharsets.UTF_8));

        // The shortest wait of any request, which limits how long close(false) can be held up by
        // the last step.
        WaitDevResponseDevPacketEntry<Boolean> waitEntry = new WaitDevResponseDevPacketEntry<Boolean>(requestPacket, this, 1500, Response.class) {

            @Override
            protected Boolean handleResponse(Response response, DevPacket responsePacket, String json) {
                // Any reply with a payload counts as success, whatever its status or command
                // string; an empty reply still fails in onReceive.
                return true;
            }
        };
        if (addWaitDevResponseDevPacketEntry(waitEntry)) {
            sendWaitDevResponseDevPacketEntry(waitEntry);
        }
        return waitEntry.future;
    }

    /**
     * 车牌识别结果
     */
    public static class LprResult {
        /**
         * The triggerType values the device is expected to report.
         */
        public static String triggerType_video = "videoTrigger";
        public static String triggerType_hw = "hwTrigger";
        public static String triggerType_st = "stTrigger";
        /**
         * Filled by Gson from the device JSON; handleLprResultPacket rejects the message unless
         * cmd equals lprResult.
         */
        public String cmd;
        public String state;
        /**
         * 触发方式 videoTrigger 视频触发 stTrigger ST 单片机触发 hwTrigger IO引脚输入 触发
         */
        public String triggerType;
        /**
         * 是否识别到车牌
         */
        public Integer hadPlate;
        public PlateInfo plateInfo;
        public VehicleInfo vehicleInfo;
        /**
         * plate_wl 车牌在白名单中 plate_bl 车牌在黑名单中 plate_none 车牌不再黑白名单中
         */
        public String plateState;
        /**
         * bl 在黑名单 wl 在白名单 none 其他
         */
        public String bwlist;
        /**
         * 格式：yyyy/MM/dd HH:mm:ss
         */
        public String capTime;
        /**
         * 整图数据长度（字节）
         */
        public Long fullPicLen;
        public Long platePicLen;
        public String picType;

        /**
         * Set only by handleLprResultPacket, to the packet's own byte array when at least one
         * picture offset was found, and null otherwise.
         */
        public byte[] picDataArrays;
        /**
         * Absolute indexes into picDataArrays; -1 means that picture is absent or did not fit in
         * the payload.
         */
        public int fullPicDataArraysOffset = -1;
        public int platePicDataArraysOffset = -1;

        /**
         * Lists the picture offsets but not the picture bytes themselves.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("LprResult [cmd=");
            builder.append(cmd);
            builder.append(", state=");
            builder.append(state);
            builder.append(", triggerType=");
            builder.append(triggerType);
            builder.append(", hadPlate=");
            builder.append(hadPlate);
            builder.append(", plateInfo=");
            builder.append(plateInfo);
            builder.append(", vehicleInfo=");
            builder.append(vehicleInfo);
            builder.append(", plateState=");
            builder.append(plateState);
            builder.append(", bwlist=");
            builder.append(bwlist);
            builder.append(", capTime=");
            builder.append(capTime);
            builder.append(", fullPicLen=");
            builder.append(fullPicLen);
            builder.append(", platePicLen=");
            builder.append(platePicLen);
            builder.append(", picType=");
            builder.append(picType);
            builder.append(", fullPicOffset=");
            builder.append(fullPicDataArraysOffset);
            builder.append(", platePicOffset=");
            builder.append(platePicDataArraysOffset);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Nested in LprResult and filled by Gson; every field stays null when the device leaves it
     * out.
     */
    public static class PlateInfo {
        public String plateNum;
        public Integer plateWidth;
        /**
         * 白色、黄色、蓝色、黑色、绿色、其它
         */
        public String plateColor;
        /**
         * "true" or "false"
         */
        public String isFlasePlate;
        /**
         * Taken from the device JSON as it is, with no range checked here.
         */
        public Float confidence;
        /**
         * "单层蓝牌" "双层蓝牌" "单层绿牌" "双层绿牌" "新能源小型车" "新能源大型车" "教练车" "使馆车牌" "港澳车" "单层黄牌" "双层黄牌" "加挂车牌"
         */
        public String plateType;

        public Integer plateAngleH;
        public PlateRect plateRect;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PlateInfo [plateNum=");
            builder.append(plateNum);
            builder.append(", plateWidth=");
            builder.append(plateWidth);
            builder.append(", plateColor=");
            builder.append(plateColor);
            builder.append(", isFlasePlate=");
            builder.append(isFlasePlate);
            builder.append(", confidence=");
            builder.append(confidence);
            builder.append(", plateType=");
            builder.append(plateType);
            builder.append(", plateAngleH=");
            builder.append(plateAngleH);
            builder.append(", plateRect=");
            builder.append(plateRect);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Pixel edges of the plate as reported, each null when missing.
     */
    public static class PlateRect {
        public Integer left;
        public Integer top;
        public Integer right;
        public Integer bottom;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PlateRect [left=");
            builder.append(left);
            builder.append(", top=");
            builder.append(top);
            builder.append(", right=");
            builder.append(right);
            builder.append(", bottom=");
            builder.append(bottom);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Gson-filled vehicle attributes; like the other nested types, nothing here is validated.
     */
    public static class VehicleInfo {
        /**
         * 大型汽车、小型汽车、微型汽车、两轮摩托车等
         */
        public String vehicleType;
        public String vehicleColor;
        /**
         * 车辆行驶方向
         */
        public String vehicleDir;

        public String logName;
        public String subLogName;
        public String productYear;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("VehicleInfo [vehicleType=");
            builder.append(vehicleType);
            builder.append(", vehicleColor=");
            builder.append(vehicleColor);
            builder.append(", vehicleDir=");
            builder.append(vehicleDir);
            builder.append(", logName=");
            builder.append(logName);
            builder.append(", subLogName=");
            builder.append(subLogName);
            builder.append(", productYear=");
            builder.append(productYear);
            builder.append("]");
            return builder.toString();
        }
    }
}
