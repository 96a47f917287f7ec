/*
 * Keeps a TCP connection to a helper Java process launched from NativeLauncher.jar under the home
 * directory, and starts, reconnects and restarts that process as needed. The constructor resolves
 * the port and schedules run() with a one-second fixed delay on the shared scheduler. On each
 * tick, run() either hands a connect() attempt to the work pool when the link is down, runs a
 * restart queued by tryRestart(), or sends a heartbeat after three quiet seconds. Callers send
 * operations through loadNativeDriveIfNeed() and the two doRemoteService() overloads, which
 * complete futures with integer codes or header maps, while messages pushed by the process reach
 * service() and are routed by dispatch name. close() is the final call: it cancels the schedule,
 * asks the process to exit and releases the process, its reader thread and the connection factory.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.framework.Callback;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.tcp.CommonTCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.TCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.TCPConnectionFactoryCreator;
import com.brasavo.framework.communication.tcp.TCPRemoteConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The instance plays three roles: the Runnable the scheduler calls, the ServiceAction registered
 * for "/NativeTrasportPushAction" pushes, and the HMPServiceActionManager whose getAction()
 * resolves dispatch names in service().
 */
public class DefaultLocalProcessTransport extends HMPServiceActionManager implements LocalProcessTransport, Runnable, ServiceAction{
	    /**
	     * Replaced or nulled only inside synchronized connect()/disconnect(), but read without the
	     * lock by getProcessConnection(), isConnected(), run(), close() and restartDestroy(),
	     * which copy it into a local before checking so a concurrent reset cannot turn a checked
	     * non-null value into null mid-use.
	     */
	    private TCPConnection tcpConnection;

	    /**
	     * Set only by tryStartProcess() and cleared by distory()/destroy0(); when it is null
	     * outside the dev environment, connect() tells whatever answers on the port to exit and
	     * launches a fresh process instead of keeping the link.
	     */
	    private Process localTransportProcess;

	    /**
	     * Reader thread for the process output; it destroys the process when the stream ends and
	     * then counts down waitShutlatch1.
	     */
	    private Thread waitT;

	    /**
	     * Host name resolved on every connect() attempt, together with tcpPort.
	     */
	    private String host;

	    /**
	     * Always equal to acceptPort, since both are set from the same constructor argument.
	     */
	    private int tcpPort;

	    /**
	     * Ensures at most one connect task is queued or running on the work pool: run() claims it
	     * with compareAndSet and the task clears it in a finally block, and tryRestart() backs off
	     * while it is set.
	     */
	    private AtomicBoolean connecting = new AtomicBoolean(false);

	    /**
	     * 发送心跳标志
	     */
	    private AtomicBoolean doSendHeatBeat = new AtomicBoolean(false);

	    /**
	     * 错误计数
	     */
	    private volatile int errorCount;

	    /**
	     * 上次连接时间
	     */
	    private long lastConnectTimeMills;
	    
	    /**
	     * Time the last heartbeat was sent; the three-second check uses it only for connections
	     * that are not TCPRemoteConnection, which report their own last receive time instead.
	     */
	    private long sendHeartBeatTimeMills;

	    /**
	     * Handle of the periodic run() schedule; close() cancels it before shutting down so no
	     * reconnect races the teardown.
	     */
	    private ScheduledFuture<?> handler;

	    /**
	     * close() and restartDestroy() wait on this for up to two seconds after sending
	     * "/ExitSystemAction"; the output reader counts it down once the process stream ends, so
	     * the wait ends as soon as the process has exited.
	     */
	    private volatile CountDownLatch waitShutlatch1;

	    /**
	     * Creates every connection made in connect(); only distory() closes it, so restarts
	     * through destroy0() keep using it.
	     */
	    private TCPConnectionFactoryCreator tcpConnectionFactoryCreator;

	    /**
	     * Earliest time tryRestart() may queue another restart. It is pushed 30 seconds ahead when
	     * a restart is queued, when one starts, and on every tick that sees the link down, so
	     * restarts are at least 30 s apart and none can be requested in the 30 s after a
	     * reconnect.
	     */
	    private volatile long restartLockMills;

	    /**
	     * True from the moment run() queues a restart task until that task finishes; run() and
	     * tryRestart() return early while it is set.
	     */
	    private volatile boolean restarting;

	    /**
	     * Restart request set by tryRestart() and consumed by run(); it is cleared on any tick
	     * that finds the link down, so a request made before a disconnect does not fire after the
	     * reconnect.
	     */
	    private volatile boolean needRestart;

	    /**
	     * Makes the check-and-set of needRestart and restartLockMills atomic between tryRestart()
	     * and run().
	     */
	    private final Object restartSetLock = new Object();

	    /**
	     * Selects the os32./os64. port key, the jre32/jre64 directory, the default port and the
	     * Native32/Native64 heap settings.
	     */
	    private final boolean use32bit;

	    /**
	     * Port the process listens on; it is also passed to the process as "port_<n>" when the GUI
	     * flag is on.
	     */
	    private final int acceptPort;

	    /**
	     * Adds the "startApp" launch argument, and only does so when the service context also
	     * reports the GUI flag.
	     */
	    private final boolean startApp;

	    /**
	     * 操作成功
	     */
	    private final static String OPSUCCESS = "true";

	    /**
	     * Reply header whose value is compared with OPSUCCESS to pick the success or failure path.
	     */
	    private final static String OPRESULT_FIELD = "result";

	    /**
	     * Takes the port from ncon.conf or the bitness default before delegating.
	     */
	    public DefaultLocalProcessTransport(String host, boolean use32bit, boolean startApp) {
	        this(host, getAcceptTcpPort(use32bit), use32bit, startApp);
	    }

	    /**
	     * The schedule starts inside initialize(), so the first connection attempt follows about a
	     * second after construction.
	     */
	    public DefaultLocalProcessTransport(String host, int tcpPort, boolean use32bit, boolean startApp) {
	        this.use32bit = use32bit;
	        this.acceptPort = tcpPort;
	        this.startApp = startApp;
	        initialize(host, acceptPort);
	    }

	    /**
	     * Reads "<os32.|os64.>accept.tcp.port" from native/conf/ncon.conf under the home
	     * directory. A missing file, missing key, blank value or out-of-range value falls through
	     * to the default, and a parse or IO error is logged first. For example,
	     * "os64.accept.tcp.port= 50000 " trims to 50000 and is used, while "65535" is rejected and
	     * 48037 is returned.
	     */
	    private static int getAcceptTcpPort(boolean use32bit) {
	        try {
	            // 本地socket端口配置
	            String prefix = use32bit ? "os32." : "os64.";
	            File confFile = new File(new File(PathFinder.findHomeDir(), "native"), "conf");
	            if (confFile.exists() && confFile.isDirectory()) {
	                File nconFile = new File(confFile, "ncon.conf");
	                if (nconFile.isFile()) {
	                    Properties props = new Properties();
	                    // Closed in the finally block even when load() throws, before the
	                    // exception reaches the outer catch.
	                    FileInputStream input = new FileInputStream(nconFile);
	                    try {
	                        props.load(input);
	                    } finally {
	                        input.close();
	                    }
	                    String portText = props.getProperty(prefix + "accept.tcp.port");
	                    if (portText != null) {
	                        portText = portText.trim();
	                        if (portText.length() > 0) {
	                            int port = Integer.parseInt(portText);
	                            // Accepts 1 to 65534 only; 0, negatives and 65535 fall back to the
	                            // default.
	                            if (port > 0 && port < 65535) {
	                                return port;
	                            }
	                        }
	                    }
	                }
	            }
	        } catch (Exception ex) {
	            ServiceLog.getLog().error("加载配置错误" + ex.getMessage() + " ,使用默认的端口 " + (use32bit ? 48036 : 48037));
	        }
	        return use32bit ? 48036 : 48037;
	    }

	    /**
	     * The factory is created before scheduling because the first run() tick may already submit
	     * connect(), which uses it. lastConnectTimeMills starts at 0, so the six-second gap test
	     * passes on that first tick.
	     */
	    private void initialize(String host, int tcpPort) {
	        this.host = host;
	        this.tcpPort = tcpPort;
	        TCPCommunicationHandleFactory tcpCommunicationHandleFactory =
	                new CommonTCPCommunicationHandleFactory(null);
	        tcpConnectionFactoryCreator =
	                new TCPConnectionFactoryCreator(ServiceUtil.getServiceContext().getTcpConnectContext(),
	                        null, ServiceUtil.getServiceContext().getTimeoutObjectPool(),
	                        tcpCommunicationHandleFactory);

	        handler = ServiceUtil.getServiceContext().getScheduledExecutorService()
	                .scheduleWithFixedDelay(this, 1, 1, TimeUnit.SECONDS);
	    }

	    /**
	     * @return 可用的连接，不可用时返回 null
	     */
	    @Override
	    public TCPConnection getProcessConnection() {
	        // Only a connection that still reports connected is handed out; callers treat null as
	        // "no connection" (result -2 or an exception).
	        TCPConnection c = tcpConnection;
	        if (c != null && c.isConnected()) {
	            return c;
	        }
	        return null;
	    }

	    /**
	     * 
	     * @return true:连接可用 否则 false
	     */
	    public boolean isConnected() {
	        // Same check as getProcessConnection(), reduced to a boolean.
	        TCPConnection c = tcpConnection;
	        if (c != null && c.isConnected()) {
	            return true;
	        }
	        return false;
	    }

	    /**
	     * 关闭连接
	     */
	    private synchronized void disconnect() {
	        // The inner finally nulls the field even when close() throws, so the next connect()
	        // never reuses a half-closed connection; the exception is only logged.
	        try {
	            if (tcpConnection != null) {
	                try {
	                    tcpConnection.close();
	                } finally {
	                    tcpConnection = null;
	                }
	            }
	        } catch (Exception ex) {
	            ServiceLog.getLog().warn("关闭tcp连接异常!", ex);
	        }
	    }

	    /**
	     * 与socket建立连接
	     */
	    private synchronized void connect() {
	        // The error count and heartbeat flag are reset before dropping the old link so a
	        // heartbeat still in flight on the old connection does not keep blocking new ones. The
	        // finally block records lastConnectTimeMills on every outcome, which is what spaces
	        // run()'s attempts six seconds apart.
	        try {
	            errorCount = 0;
	            this.doSendHeatBeat.set(false);
	            this.disconnect();

	            try {
	                // 新建立连接
	                TCPConnection conn =
	                        tcpConnectionFactoryCreator.create(new InetSocketAddress(InetAddress
	                                .getByName(this.host), this.tcpPort), null, 8000, null);
	                // A null connection is turned into an exception so it takes the same relaunch
	                // path as a refused connection.
	                if (conn == null) {
	                    // 连接建立失败
	                    throw new Exception("无法获取TCP连接!");
	                }

	                // 本地进程不是由本实例启动的：通知其退出，然后重新启动
	                if (localTransportProcess == null && !ServiceUtil.getServiceContext().isDevEnvironment()) {
	                    // Outside the dev environment, a process this instance did not start is
	                    // told to exit and given two seconds. The "restart" exception then sends
	                    // control to the catch block, which launches this instance's own process,
	                    // so the first successful connect after construction always goes this way.
	                    RequestSender request = conn.createRequest();
	                    request.setRequestActionName("/ExitSystemAction");
	                    request.setHeader("cst", String.valueOf(System.currentTimeMillis()));
	                    request.doRequest(null, null);
	                    Thread.sleep(2000);
	                    conn.close();
	                    throw new Exception("restart");
	                }
	                // Reached only when this instance owns the process or runs in the dev
	                // environment; registering the push action routes messages the process sends
	                // on this link into service().
	                tcpConnection = conn;
	                tcpConnection.register("/NativeTrasportPushAction", this);
	            } catch (Throwable ex) {
	                // 通信失败后重启进程
	                destroy0();
	                // destroy0() has already killed any owned process and its reader, so
	                // tryStartProcess() finds the field null and launches a new one; the
	                // two-second sleep gives it time to open its port before the single retry.
	                tryStartProcess();

	                try {
	                    // An interrupt only shortens the wait; the retry still happens.
	                    Thread.sleep(2000);
	                } catch (InterruptedException e) {
	                }
	                try {
	                    // 新建立连接
	                    TCPConnection conn =
	                            tcpConnectionFactoryCreator.create(new InetSocketAddress(InetAddress
	                                    .getByName(this.host), this.tcpPort), null, 8000, null);
	                    if (conn == null) {
	                        // 连接建立失败
	                        throw new Exception("无法获取TCP连接!");
	                    }

	                    // The retry keeps the connection even if tryStartProcess() returned early
	                    // without a process, and it sends no exit request.
	                    tcpConnection = conn;
	                    tcpConnection.register("/NativeTrasportPushAction", this);
	                } catch (Throwable ex0) {
	                    // Failure is only logged; run() makes the next attempt once six seconds
	                    // have passed since lastConnectTimeMills.
	                    ServiceLog.getLog().warn("无法获取TCP连接! 原因: " + ex0.getMessage() + " ； 连接目标地址: host:" + host + " port:"
	                            + tcpPort + " . 5秒后将尝试重新连接。");
	                }
	            }
	        } finally {
	            // Stamped after both attempts and sleeps, so the six-second spacing counts from
	            // when the attempt ended.
	            lastConnectTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
	        }
	    }

	    /**
	     * Directory expected to hold NativeLauncher.jar.
	     */
	    private static File findNaiveJarDir() {
	        return new File(new File(PathFinder.findHomeDir(), "native"), "jar");
	    }

	    /**
	     * 按物理内存计算默认的 {Xms, Xmx}（单位 MB）
	     * 
	     * @param os32
	     * @return 内存不足或无法获取时返回 null
	     */
	    private static int[] getDefaultXmsX(boolean os32) {
	        // Maps physical memory to {Xms, Xmx} in MB by tiers. For example, 1800 MB gives {256,
	        // 512}; 4096 MB gives {256, 768} for 32-bit and {256, 1024} for 64-bit. At or below
	        // 512 MB, or when the size is unknown (0), the result is null.
	        long physicalM = getTotalPhysicalMemorySizeM();
	        if (physicalM <= 0) {
	            return null;
	        }
	        if (physicalM <= 512) {
	            return null;
	        } else if (physicalM <= 1024) {
	            return new int[] {128, 256};
	        } else if (physicalM <= 1536) {
	            return new int[] {128, 384};
	        } else if (physicalM <= 2048) {
	            return new int[] {256, 512};
	        } else if (physicalM <= 2560) {
	            return new int[] {256, 640};
	        } else if (os32) {
	            return new int[] {256, 768};
	        } else {
	            return new int[] {256, 1024};
	        }
	    }

	    /**
	     * @return 物理内存大小（MB），无法获取时返回 0
	     */
	    private static long getTotalPhysicalMemorySizeM() {
	        try {
	            OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
	            // getTotalPhysicalMemorySize is not on the OperatingSystemMXBean interface, so it
	            // is looked up by name on the runtime class. Any failure, such as a missing method
	            // or refused access, falls through to 0.
	            Method method = mxBean.getClass().getMethod("getTotalPhysicalMemorySize");
	            if (!method.isAccessible()) {
	                method.setAccessible(true);
	            }

	            long totalPhysicalMemorySize = (Long) method.invoke(mxBean);
	            // Bytes to MB by integer division; for example, 8589934592 bytes gives 8192.
	            return totalPhysicalMemorySize / (1024 * 1024);
	        } catch (Throwable e) {
	        }

	        return 0;
	    }

	    /**
	     * 启动本地进程
	     */
	    private synchronized void tryStartProcess() {
	        // Does nothing while a process is held, so a relaunch requires destroy0() or distory()
	        // first.
	        if (localTransportProcess == null) {
	            // Builds <home>/bin/jre32 or jre64/bin/ with a trailing separator, so appending
	            // "java" later yields the executable path.
	            String javaExe =
	                    new File(new File(new File(PathFinder.findHomeDir(), "bin"), "jre" + (use32bit ? "32" : "64")),
	                            "bin").getAbsolutePath()
	                            + File.separator;
	            File javaFile = new File(javaExe);
	            if (!javaFile.exists() || !javaFile.isDirectory()) {
	                ServiceLog.getLog().error("Directory not exist! path:" + javaFile);
	                return;
	            }
	            javaExe = ServiceUtil.getBlankExePath(javaExe);
	            File jarFile = new File(findNaiveJarDir(), "NativeLauncher.jar");
	            if (!jarFile.exists() || !jarFile.isFile()) {
	                ServiceLog.getLog().error("NativeLauncher.jar not found! path:" + jarFile.getAbsolutePath());
	                return;
	            }
	            String jarPath = ServiceUtil.getBlankExePath(jarFile.getAbsolutePath());
	            boolean showGui = ServiceUtil.getServiceContext().isStartGUI();

	            // Heap settings are resolved in order: the bitness-specific pair is kept only when
	            // both values are non-blank; otherwise both come from NativeXms/NativeXmx. For
	            // example, Native64Xms=256m with a blank Native64Xmx is discarded entirely, and
	            // each flag below is added only if its value is non-empty.
	            final Properties conf = ServiceUtil.getServiceContext().getConfig();
	            String Xms = "";
	            String Xmx = "";
	            if (conf != null) {
	                if (use32bit) {
	                    Xms = conf.getProperty("Native32Xms", "").trim();
	                    Xmx = conf.getProperty("Native32Xmx", "").trim();
	                } else {
	                    Xms = conf.getProperty("Native64Xms", "").trim();
	                    Xmx = conf.getProperty("Native64Xmx", "").trim();
	                }
	                if (Xms.length() == 0 || Xmx.length() == 0) {
	                    Xms = conf.getProperty("NativeXms", "").trim();
	                    Xmx = conf.getProperty("NativeXmx", "").trim();
	                }
	            }

	            // For example, with Xms 256m, Xmx 1024m, GUI on and startApp on, the command is
	            // "<jre64/bin/>java -Xms256m -Xmx1024m -jar <jarPath> startApp port_48037".
	            StringBuilder commandBuilder = new StringBuilder(128);
	            commandBuilder.append(javaExe);
	            commandBuilder.append("java");
	            if (Xms.length() > 0) {
	                commandBuilder.append(" -Xms").append(Xms);
	            }
	            if (Xmx.length() > 0) {
	                commandBuilder.append(" -Xmx").append(Xmx);
	            }
	            commandBuilder.append(" -jar ").append(jarPath);
	            // Without the GUI flag the process gets neither startApp nor the port argument.
	            if (showGui) {
	                if (startApp) {
	                    commandBuilder.append(' ').append("startApp");
	                }
	                commandBuilder.append(' ').append("port_" + this.acceptPort);
	            }
	            final String command = commandBuilder.toString();

	            try {
	                localTransportProcess = ServiceUtil.exec(command);
	                // Drains the process output, using GBK on Windows and UTF-8 elsewhere, skips
	                // lines starting with "[h264", and logs the rest at info level. When the
	                // stream ends or reading fails, it destroys the process and releases any
	                // shutdown wait.
	                waitT = new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        // Reads the field once, when the thread starts.
	                        Process p = localTransportProcess;
	                        InputStream stream = p.getInputStream();
	                        try {
	                            BufferedReader reader =
	                                    new BufferedReader(new InputStreamReader(stream, OSUtil.isWindows()
	                                            ? "GBK"
	                                            : "UTF-8"));// 这里一定要调用p.getInputStream()来获取输出信息，否则本地程序的状态将会一直为sleep状态
	                            String line = null;
	                            String ignoredPrefix = "[h264";// 不记录h264的输出
	                            while ((line = reader.readLine()) != null) {
	                                if (line.startsWith(ignoredPrefix)) {
	                                    continue;
	                                }
	                                if (ServiceLog.getLog().isInfoEnabled()) {
	                                    ServiceLog.getLog().info("NativeDevice----->" + line);
	                                }
	                            }
	                        } catch (Throwable e) {
	                        }
	                        // Runs after any read failure too, so a broken pipe still ends the
	                        // process and wakes a waiting close() or restartDestroy().
	                        p.destroy();
	                        if (waitShutlatch1 != null) {
	                            waitShutlatch1.countDown();
	                        }
	                    }
	                });
	                waitT.start();
	            } catch (IOException e) {
	                ServiceLog.getLog().warn("启动本地进程异常!", e);
	            }
	        }
	    }

	    /**
	     * Full teardown: it does what destroy0() does and also closes the connection factory,
	     * which destroy0() leaves open so restarts can keep using it.
	     */
	    @Override
	    public synchronized void distory() {
	        this.disconnect();
	        if (tcpConnectionFactoryCreator != null) {
	            tcpConnectionFactoryCreator.close();
	        }

	        if (localTransportProcess != null) {
	            localTransportProcess.destroy();
	            localTransportProcess = null;
	        }

	        if (this.waitT != null) {
	            // Interrupting only signals the reader; destroying the process first ends its
	            // stream, which is what lets the reader leave readLine().
	            this.waitT.interrupt();
	            waitT = null;
	        }
	    }

	    /**
	     * Teardown used by connect() before relaunching and by restartDestroy(); it keeps the
	     * schedule and the factory alive so run() can reconnect.
	     */
	    public synchronized void destroy0() {
	        this.disconnect();

	        if (localTransportProcess != null) {
	            localTransportProcess.destroy();
	            localTransportProcess = null;
	        }

	        if (this.waitT != null) {
	            this.waitT.interrupt();
	            waitT = null;
	        }
	    }

	    /**
	     * @see java.lang.Runnable#run()
	     */
	    @Override
	    public void run() {
	        // 检测连接状态，并确保连接畅通
	        try {
	            // Skips the tick while a connect task is pending, so ticks never stack attempts.
	            if (connecting.get()) {
	                return;
	            }
	            // Skips the tick while a queued restart is tearing down, so the link is not
	            // reopened mid-restart.
	            if (restarting) {
	                return;
	            }
	            // While the link is down, each tick defers restarts by 30 s and drops any pending
	            // request. A connect is then submitted only if at least six seconds have passed
	            // since the last attempt ended: for example, after an attempt stamped at t=10000,
	            // the ticks at 11000 to 15000 skip and the tick at 16000 submits.
	            if (!this.isConnected()) {
	                synchronized (restartSetLock) {
	                    long mills = ServiceUtil.getServiceContext().currentTimeMillis();
	                    restartLockMills = mills + 30000L;
	                    needRestart = false;
	                }
	                if (ServiceUtil.getServiceContext().currentTimeMillis() - lastConnectTimeMills >= 6000L
	                        && connecting.compareAndSet(false, true)) {
	                    try {
	                        ServiceUtil.getServiceContext().getWorkThreadPool()
	                                .submit(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        try {
	                                            DefaultLocalProcessTransport.this.connect();
	                                        } finally {
	                                            connecting.set(false);
	                                        }
	                                    }
	                                });
	                    } catch (Exception ex) {
	                        // If the pool rejects the task, the flag is released so a later tick
	                        // can retry.
	                        connecting.set(false);
	                    }
	                }

	                // No heartbeat or restart handling happens while disconnected.
	                return;
	            }
	            // Checked again under the lock so that only one tick queues the restart even if
	            // needRestart changes concurrently. The task's restartDestroy() nulls the
	            // connection, so the next tick takes the reconnect path, whose connect()
	            // relaunches the process.
	            if (needRestart) {
	                synchronized (restartSetLock) {
	                    if (needRestart) {
	                        long mills = ServiceUtil.getServiceContext().currentTimeMillis();
	                        restartLockMills = mills + 30000L;
	                        needRestart = false;
	                        restarting = true;
	                        try {
	                            ServiceUtil.getServiceContext().getWorkThreadPool()
	                                    .submit(new Runnable() {
	                                        @Override
	                                        public void run() {
	                                            try {
	                                                ServiceLog.getLog().info("正在重启本地SDK....");
	                                                DefaultLocalProcessTransport.this.restartDestroy();
	                                            } catch (Exception x) {
	                                                ServiceLog.getLog().warn("关闭异常", x);
	                                            } finally {
	                                                restarting = false;
	                                            }
	                                        }
	                                    });
	                        } catch (Throwable ex) {
	                            // needRestart was already cleared, so a rejected submit drops the
	                            // request; tryRestart() can ask again after the 30 s window.
	                            restarting = false;
	                            ServiceLog.getLog().warn(ex.getMessage(), ex);
	                        }
	                        return;
	                    }
	                }
	            }
	            // 距上次接收数据或发送心跳超过3秒则发送心跳

	            final TCPConnection c = tcpConnection;

	            if (c == null) {
	                return;
	            }

	            if (!c.isConnected()) {
	                return;
	            }
	            
	            boolean sendHeatbeat;

	            // For TCPRemoteConnection, quiet time is measured from the last received data, so
	            // regular traffic suppresses heartbeats. For example, data last arrived at 20000
	            // and now is 23500, so a heartbeat is due. Other connection types count from the
	            // last heartbeat sent.
	            if (c instanceof TCPRemoteConnection) {
	                long lastReceiveTime = ((TCPRemoteConnection) c).getLastReceiveTime();
	                if (ServiceUtil.getServiceContext().currentTimeMillis() - lastReceiveTime >= 3000L) {
	                    sendHeatbeat = true;
	                } else {
	                    sendHeatbeat = false;
	                }
	            } else {
	                if (ServiceUtil.getServiceContext().currentTimeMillis()
	                        - sendHeartBeatTimeMills >= 3000L) {
	                    sendHeatbeat = true;
	                } else {
	                    sendHeatbeat = false;
	                }
	            }

	            // compareAndSet keeps at most one heartbeat in flight; both callbacks clear the
	            // flag, and connect() resets it for a new link.
	            if (sendHeatbeat && this.doSendHeatBeat.compareAndSet(false, true)) {
	            	// 发送心跳命令
	            	sendHeartBeatTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
	            	
	                // Sends "/TCPServerHeartbeat" on the captured connection; the reply arrives at
	                // callback() and a failure arrives at onException().
	                TCPConnectionFactoryCreator.checkConnection("/TCPServerHeartbeat", c,
	                        new Callback<Map<String, Object>, Object>() {

	                    public void onException(Throwable ex) {
	                        try {
	                            ServiceLog.getLog().warn(
	                                    "检测心跳异常:" + c.getRemoteAddress() + " 这将关闭连接", ex);
	                            // The first failure only increments the count; a second
	                            // consecutive failure closes the connection, so the next tick sees
	                            // it down and reconnects. Any successful reply resets the count to
	                            // 0.
	                            if (errorCount == 0) {
	                                errorCount++;
	                            } else {
	                                try {
	                                    c.close();
	                                } catch (IOException e) {
	                                    ServiceLog.getLog().warn("关闭连接异常!", e);
	                                }
	                                errorCount = 0;
	                            }
	                        } finally {
	                            doSendHeatBeat.set(false);
	                        }
	                    }

	                    @Override
	                    public Object callback(Map<String, Object> param) throws Exception {
	                        errorCount = 0;
	                        doSendHeatBeat.set(false);
	                        return null;
	                    }
	                });
	            }
	        } catch (Throwable x) {
	            // Catches everything because an exception escaping run() would stop
	            // scheduleWithFixedDelay from running any further ticks.
	            ServiceLog.getLog().error("",  x);
	        }
	    }

	    /**
	     * 通知本地进程退出，最多等待2秒后释放所有资源
	     */
	    void close() {
	        try {
	            // Cancelled first so no tick reconnects or relaunches while shutdown is under way.
	            handler.cancel(true);
	            TCPConnection c = tcpConnection;
	            // The exit request is sent only to a process this instance started, over a live
	            // link; otherwise distory() simply destroys whatever is held.
	            if (c != null && c.isConnected() && localTransportProcess != null) {
	                try {
	                    CountDownLatch latch = new CountDownLatch(1);
	                    waitShutlatch1 = latch;
	                    RequestSender request = c.createRequest();
	                    request.setRequestActionName("/ExitSystemAction");
	                    request.setHeader("cst", String.valueOf(System.currentTimeMillis()));
	                    request.doRequest(null, null);
	                    // Returns early once the reader counts the latch down after the process
	                    // exits. Errors and timeouts are ignored because distory() in the finally
	                    // block always runs.
	                    latch.await(2, TimeUnit.SECONDS);
	                } catch (Exception ex) {
	                }
	            }
	        } finally {
	            this.distory();
	        }
	    }

	    /**
	     * Same polite exit as close(), but it ends with destroy0(), leaving the schedule and the
	     * factory running so run() reconnects and relaunches.
	     */
	    private void restartDestroy() {
	        try {
	            TCPConnection c = tcpConnection;
	            if (c != null && c.isConnected() && localTransportProcess != null) {
	                try {
	                    CountDownLatch latch = new CountDownLatch(1);
	                    waitShutlatch1 = latch;
	                    RequestSender request = c.createRequest();
	                    request.setRequestActionName("/ExitSystemAction");
	                    request.setHeader("cst", String.valueOf(System.currentTimeMillis()));
	                    request.doRequest(null, null);
	                    latch.await(2, TimeUnit.SECONDS);
	                } catch (Exception ex) {
	                }
	            }
	        } finally {
	            this.destroy0();
	        }
	    }

	    // >>>>>>>>>>processPush callback start ────────────────────────────────────────
	    /**
	     * 接收推送的消息
	     * 
	     * @see com.brasavo.framework.communication.protocol.ServiceAction#service(com.brasavo.framework.communication.protocol.Receiver)
	     */
	    @Override
	    public void service(Receiver request) throws Exception {
	        // 推送消息内容
	        String dispatch = request.getHeaderValue("dipatch");
	        // A single "dipatch" header names one action. Otherwise "dipatchs" holds a comma list:
	        // for example, "a,,b" calls the actions for a and then b, skips the empty entry,
	        // passes the same Receiver to each, and calls a duplicated name twice. Names for which
	        // getAction() returns null are dropped.
	        if (dispatch != null) {
	            // 获得dispatch对应的service
	            ServiceAction action = this.getAction(dispatch);
	            if (action != null) {
	                // 直接交给对应的处理
	                action.service(request);
	            }
	        } else {
	            // 消息编组， dispatch用逗号分隔
	            String dispatchs = request.getHeaderValue("dipatchs");
	            if (dispatchs != null && dispatchs.length() > 0) {
	                // 处理成多个相同的消息
	                String[] ss = dispatchs.split(",");
	                for (String s : ss) {
	                    if (s.length() == 0) {
	                        continue;
	                    }
	                    ServiceAction action = this.getAction(s);

	                    if (action != null) {
	                        // 获得dispatch对应的service
	                        // 直接交给对应的处理
	                        action.service(request);
	                    }
	                }
	            }
	        }
	    }

	    // >>>>>>>>>>processPush callback end
	    // ──────────────────────────────────────────

	    /**
	     * 加载驱动
	     * 
	     * @param driveClassName
	     * @param opName
	     * @return 0 成功, 1 失败, -1 超时, -2 无法获得连接
	     */
	    @Override
	    public OperationFuture<Integer> loadNativeDriveIfNeed(String driveClassName, String opName) {
	        // The future completes with 0 on success, 1 on a failed reply, -1 after 6000 ms
	        // without a reply, or -2 when there is no live connection; a send error or a thrown
	        // exception completes it exceptionally.
	        OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
	        try {
	            TCPConnection conn = this.getProcessConnection();
	            if (conn != null) {
	                RequestSender sender = conn.createRequest();
	                sender.setHeader("op", "loadClassIfNeed");
	                // 需要加载的驱动类
	                sender.setHeader("className", driveClassName);
	                sender.setRequestActionName("/NativeClassLoadAction");
	                // Sent unencrypted, as is every request built by this class's operation
	                // methods.
	                sender.setNeedEncrypt(false);
	                sender.doRequest(this.createSendCallback(future, opName),
	                        this.createReceiveCallback(future, 6000, opName));

	            } else {
	                // 无法获得连接
	                future.setResult(-2);
	            }
	        } catch (Throwable ex) {
	            future.setException(ex);
	        }
	        return future;
	    }

	    /**
	     * createSendCallback: 创建消息发送回调.
	     * 
	     * 
	     * @param exceptionHandler
	     * @param opName
	     * @return
	     * @see SendCallback
	     */
	    @Override
	    public SendCallback createSendCallback(final OperationFutureHandler<?> exceptionHandler,
	            final String opName) {
	        // Only failures matter: the warning uses opName (blank when null), and the exception
	        // is set in a finally block so the future completes even if logging throws.
	        return new SendCallback() {
	            @Override
	            // 消息处理异常
	            public void onException(Throwable e) {
	                try {
	                    String vl;
	                    if (opName != null) {
	                        vl = opName;
	                    } else {
	                        vl = "";
	                    }
	                    ServiceLog.getLog().warn(vl + "发送数据异常!原因:" + e.getMessage());
	                } finally {
	                    // 消息处理异常时请 设置该值
	                    exceptionHandler.setException(e);
	                }
	            }

	            @Override
	            public void onCompleted() {
	            }
	        };
	    }

	    /**
	     * createReceiveCallback:
	     * 
	     * 
	     * @param resultHandler
	     *            future结果处理类
	     * @param timeoutMills
	     *            超时时间
	     * @param opName
	     *            操作名称
	     * @return
	     * @see ReceiveCallback
	     */
	    @Override
	    public ReceiveCallback createReceiveCallback(final OperationFutureHandler<Integer> resultHandler,
	            long timeoutMills, final String opName) {

	        // Non-positive timeouts become 5000 ms; for example, 0 waits 5 s.
	        if (timeoutMills <= 0) {
	            timeoutMills = 5000L;
	        }
	        final long waitTimeoutMills = timeoutMills;
	        return new ReceiveCallback() {

	            public void onWaitTimeout() throws Exception {
	                try {
	                    String vl;
	                    if (opName != null) {
	                        vl = opName;
	                    } else {
	                        vl = "操作";
	                    }
	                    vl = vl + "超时";
	                    ServiceLog.getLog().warn(vl);
	                } finally {
	                    // Set in a finally block so the future completes with -1 even if logging
	                    // fails.
	                    resultHandler.setResult(-1);
	                }
	            }

	            public long getWaitTimeoutMills() {
	                return waitTimeoutMills;
	            }

	            /**
	             * opSuccess:操作成功处理逻辑.
	             * 
	             * 
	             * @param receiver
	             */
	            protected void opSuccess(Receiver receiver) {
	                resultHandler.setResult(0);
	            }

	            /**
	             * opError:操作错误处理逻辑.
	             * 
	             * 
	             * @param receiver
	             * @param msg
	             */
	            protected void opError(Receiver receiver, String msg) {
	                try {
	                    if (msg != null && msg.length() > 0) {
	                        ServiceLog.getLog().warn(msg);
	                    }
	                } finally {
	                    resultHandler.setResult(1);
	                }
	            }

	            public void doReceiver(Receiver receiver, int sendId) throws Exception {
	                // 接收返回操作结果
	                // 操作结果
	                String resultValue = receiver.getHeaderValue(OPRESULT_FIELD);
	                // Only the exact value "true" counts as success; a missing or different result
	                // header takes the failure path.
	                if (OPSUCCESS.equals(resultValue)) {
	                    // 操作成功
	                    opSuccess(receiver);
	                    String tipMsg = receiver.getHeaderValue("tipMsg");
	                    if (tipMsg != null && tipMsg.length() > 0) {
	                        // The key lives in the timeout pool for 60 s, so the same tip raises
	                        // at most one InformationEvent per minute. It is raised synchronously,
	                        // with 2 on success and 3 on failure.
	                        String key = "DefaultLocalProcessTransport" + tipMsg;
	                        if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) == null) {
	                            ServiceUtil.getServiceContext().getTimeoutObjectPool()
	                                    .addObject(key, Boolean.TRUE, null, 60L, TimeUnit.SECONDS);
	                            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
	                                    new InformationEvent(this, tipMsg, 2, 30000));
	                        }
	                    }
	                } else {
	                    // Builds the warning from opName plus any msg and msg1 headers; for
	                    // example, opName "load" with msg "x" gives "load 操作失败! x".
	                    StringBuilder errorMessage = new StringBuilder();
	                    if (opName != null) {
	                        errorMessage.append(opName);
	                    }
	                    errorMessage.append(" 操作失败!");
	                    String msg = receiver.getHeaderValue("msg");
	                    if (msg != null) {
	                        errorMessage.append(' ').append(msg);
	                    }
	                    String msg1 = receiver.getHeaderValue("msg1");
	                    if (msg1 != null) {
	                        errorMessage.append(' ').append(msg1);
	                    }
	                    opError(receiver, errorMessage.toString());
	                    String tipMsg = receiver.getHeaderValue("tipMsg");
	                    if (tipMsg != null && tipMsg.length() > 0) {
	                        String key = "DefaultLocalProcessTransport" + tipMsg;
	                        if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) == null) {
	                            ServiceUtil.getServiceContext().getTimeoutObjectPool()
	                                    .addObject(key, Boolean.TRUE, null, 60L, TimeUnit.SECONDS);
	                            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
	                                    new InformationEvent(this, tipMsg, 3, 30000));
	                        }
	                    }
	                }
	            }

	        };
	    }

	    /**
	     * 统一的命令调用
	     */
	    @Override
	    public OperationFuture<Integer> doRemoteService(String path, String serviceName,
	            Map<String, String> param, long timeoutMills, String opName) {
	        // Uses the same result codes as loadNativeDriveIfNeed(), but with the caller's timeout
	        // (5000 ms when non-positive) and opName.
	        OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
	        try {
	            TCPConnection conn = this.getProcessConnection();
	            if (conn != null) {
	                RequestSender sender = conn.createRequest();
	                // Entries with a null or empty key or value are skipped rather than sent as
	                // blank headers.
	                if (param != null && !param.isEmpty()) {
	                    for (Map.Entry<String, String> e : param.entrySet()) {
	                        if (e.getKey() == null || e.getKey().length() <= 0) {
	                            continue;
	                        }
	                        if (e.getValue() == null || e.getValue().length() <= 0) {
	                            continue;
	                        }
	                        sender.setHeader(e.getKey(), e.getValue());
	                    }
	                }
	                // Set after the loop, so it overrides any caller parameter also named "op".
	                sender.setHeader("op", serviceName);
	                sender.setRequestActionName(path);
	                sender.setNeedEncrypt(false);
	                sender.doRequest(this.createSendCallback(future, opName),
	                        this.createReceiveCallback(future, timeoutMills, opName));
	            } else {
	                // 无法获得连接
	                future.setResult(-2);
	            }
	        } catch (Throwable ex) {
	            future.setException(ex);
	        }
	        return future;
	    }

	    @Override
	    public OperationFuture<Map<String, String>> doRemoteService(String path, String serviceName,
	            Map<String, String> param, long timeoutMills) {
	        // Returns the raw reply headers instead of a code. A timeout or a missing connection
	        // completes the future exceptionally, and no result check is made.
	        final OperationFutureHandler<Map<String, String>> future =
	                ServiceUtil.getServiceContext().createOperationFuture();
	        try {
	            if (timeoutMills <= 0) {
	                timeoutMills = 5000L;
	            }
	            final long waitTimeoutMills = timeoutMills;
	            TCPConnection conn = this.getProcessConnection();
	            if (conn != null) {
	                RequestSender sender = conn.createRequest();
	                if (param != null && !param.isEmpty()) {
	                    for (Map.Entry<String, String> e : param.entrySet()) {
	                        if (e.getKey() == null || e.getKey().length() <= 0) {
	                            continue;
	                        }
	                        if (e.getValue() == null || e.getValue().length() <= 0) {
	                            continue;
	                        }
	                        sender.setHeader(e.getKey(), e.getValue());
	                    }
	                }
	                sender.setHeader("op", serviceName);
	                sender.setRequestActionName(path);
	                sender.setNeedEncrypt(false);
	                // The empty opName makes a send-failure warning start with no operation name.
	                sender.doRequest(this.createSendCallback(future, ""), new ReceiveCallback() {

	                    public void onWaitTimeout() throws Exception {
	                        future.setException(new TimeoutException("respose time out!"));
	                    }

	                    public long getWaitTimeoutMills() {
	                        return waitTimeoutMills;
	                    }

	                    public void doReceiver(Receiver receiver, int sendId) throws Exception {
	                        // Copies every reply header in enumeration order into an
	                        // insertion-ordered map.
	                        Map<String, String> resultMap = new LinkedHashMap<>();
	                        Enumeration<String> names = receiver.getHeaderNames();
	                        String name;
	                        while (names.hasMoreElements()) {
	                            name = names.nextElement();
	                            resultMap.put(name, receiver.getHeaderValue(name));
	                        }
	                        future.setResult(resultMap);
	                    }
	                });
	            } else {
	                // 无法获得连接
	                future.setException(new Exception("unconnet ProcessConnection!"));
	            }
	        } catch (Throwable ex) {
	            future.setException(ex);
	        }
	        return future;
	    }

	    @Override
	    public void tryRestart() {
	        // A restart is requested only when the link is up and no connect or restart is
	        // running; run() performs it on a later tick.
	        if (restarting) {
	            return;
	        }
	        if (connecting.get()) {
	            return;
	        }
	        if (!this.isConnected()) {
	            return;
	        }
	        // Under the lock, a request is ignored if one is already pending or the 30 s window is
	        // still open; for example, a request at t=100000 blocks further ones until t=130000.
	        synchronized (restartSetLock) {
	            if (needRestart) {
	                return;
	            }
	            long mills = ServiceUtil.getServiceContext().currentTimeMillis();
	            if (mills < restartLockMills) {
	                return;
	            }
	            restartLockMills = mills + 30000L;
	            needRestart = true;
	        }
	    }
	}
