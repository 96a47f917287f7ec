/*
 * Keeps a TCP link to a local helper Java process, starting that process when needed, and carries
 * requests to it and pushed messages back from it. Building an instance schedules run() every
 * second; run() reconnects on a worker thread while the link is down and sends heartbeat checks
 * while it is up, closing the link after two failed checks in a row. connect() and
 * tryStartProcess() launch the process from NativeLauncher.jar, with a thread that drains its
 * output. Requests complete an OperationFuture through the send and receive callbacks. close()
 * cancels the schedule, asks the process to exit and releases everything through distory().
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.language.L;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the periodic watchdog (Runnable), as the handler that connect() registers for
 * "/NativeTrasportPushAction" pushes (ServiceAction), and as the registry that service() looks
 * actions up in (via the inherited getAction).
 */
public class DefaultLocalProcessTransport extends HMPServiceActionManager
        implements LocalProcessTransport, Runnable, ServiceAction {
    /**
     * A reply counts as a success only when its "result" header equals this exact string; any
     * other value, or no header, takes the failure path.
     */
    private static final String OPSUCCESS = "true";
    private static final String OPRESULT_FIELD = "result";
    /**
     * Current link to the helper process, or null after disconnect(); readers copy it to a local
     * before checking it, because the watchdog and connect() can swap it at any time.
     */
    private TCPConnection tcpConnection;
    /**
     * Child process started by tryStartProcess(); it stays null when this instance did not launch
     * one, which makes connect() replace whatever already listens on the port.
     */
    private java.lang.Process localTransportProcess;
    private Thread waitT;
    private String host;
    private int tcpPort;
    /**
     * Set while a connect() job is queued or running, so the one-second watchdog never submits a
     * second one.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * True while a heartbeat check is in flight; both heartbeat callbacks and connect() clear it,
     * so at most one check is outstanding.
     */
    private AtomicBoolean doSendHeatBeat = new AtomicBoolean(false);
    /**
     * Counts failed heartbeat checks in a row: the first failure sets it to 1 and the second
     * closes the connection and resets it to 0.
     */
    private volatile int errorCount;
    /**
     * Time, by the service context clock, when the last connect() attempt ended; run() waits 6000
     * ms after it before trying again.
     */
    private long lastConnectTimeMills;
    private long sendHeartBeatTimeMills;
    private ScheduledFuture<?> handler;
    /**
     * Set by close() just before asking the process to exit; the output-reader thread counts it
     * down once the process output ends, so close() can stop waiting early.
     */
    private volatile CountDownLatch waitShutdownLatch;
    private TCPConnectionFactoryCreator tcpConnectionFactoryCreator;

    /**
     * Uses the port from the native configuration file, falling back to 47036 (see
     * getAcceptTcpPort).
     */
    public DefaultLocalProcessTransport(String host) {
        this.ints(host, getAcceptTcpPort());

    }

    /**
     * Reads "accept.tcp.port" from <home>/native/conf/ncon.conf. A missing directory, file or
     * property, a blank value, a value outside 1..65534, or any load or parse error all yield
     * 47036; for example "  48000 " gives 48000, while "abc" throws inside, is logged and gives
     * 47036.
     */
    private static int getAcceptTcpPort() {
        try {
            File confFile = new File(new File(PathFinder.findHomeDir(), "native"), "conf");
            if (!confFile.exists() || !confFile.isDirectory()) {
                return 47036;
            }
            final File nconFile = new File(confFile, "ncon.conf");
            if (!nconFile.isFile()) {
                return 47036;
            }
            final Properties p = new Properties();
            final java.io.FileInputStream in = new java.io.FileInputStream(nconFile);
            try {
                // The finally block closes the stream even when load() throws; that exception then
                // reaches the outer catch and the default port.
                p.load(in);
            } finally {
                in.close();
            }
            String portValue = p.getProperty("accept.tcp.port");
            if (portValue == null) {
                return 47036;
            }
            portValue = portValue.trim();
            if (portValue.length() <= 0) {
                return 47036;
            }
            final int port = Integer.parseInt(portValue);
            if (port <= 0 || port >= 65535) {
                return 47036;
            }
            return port;
        } catch (Exception ex) {
            ServiceLog.getLog()
                    .error(new StringBuilder().append("Load configuration error! ").append(ex.getMessage())
                            .append(" ,use defualt port:  47036").toString());
        }
        return 47036;
    }

    public DefaultLocalProcessTransport(String host, int tcpPort) {

        this.ints(host, tcpPort);

    }

    /**
     * Shared set-up for both constructors. The last step starts run() on the context's scheduler
     * after 1 second and then 1 second after each run ends, so every instance begins watching and
     * reconnecting at once and keeps doing so until close() cancels handler.
     */
    private void ints(String host, int tcpPort) {
        this.host = host;
        this.tcpPort = tcpPort;
        TCPCommunicationHandleFactory tcpCommunicationHandleFactory = new CommonTCPCommunicationHandleFactory(null);
        tcpConnectionFactoryCreator = new TCPConnectionFactoryCreator(ServiceUtil.getServiceContext().getTcpConnectContext(),
                null, ServiceUtil.getServiceContext().getTimeoutObjectPool(), tcpCommunicationHandleFactory);
        handler = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleWithFixedDelay(this, 1, 1,
                TimeUnit.SECONDS);
    }

    @Override
    public TCPConnection getProcessConnection() {
        // Copies the field once so the null check and the connected check see the same object even
        // if connect() or disconnect() replaces it in between.
        final TCPConnection c = this.tcpConnection;
        if (c != null && c.isConnected()) {
            return c;
        }
        return null;
    }

    public boolean isConnected() {
        final TCPConnection c = this.tcpConnection;
        if (c != null && c.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The finally block clears the field even when close() throws, so a broken link is never
     * reused; the exception is only logged.
     */
    private synchronized void disconnect() {
        try {
            if (tcpConnection != null) {
                try {
                    tcpConnection.close();
                } finally {
                    tcpConnection = null;
                }
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn("Close tcp connection exception!", ex);
        }
    }

    /**
     * Resets the heartbeat state and drops any old link before dialing. If dialing fails, or if
     * this instance did not start the process (outside the dev environment), the catch path tears
     * down, starts a fresh process, waits 2 s and dials once more; a second failure is only
     * logged. The finally stamp makes the watchdog's 6 s gap count from the end of this attempt.
     */
    private synchronized void connect() {
        try {
            this.errorCount = 0;
            this.doSendHeatBeat.set(false);
            disconnect();
            TCPConnection conn;
            try {
                conn = this.tcpConnectionFactoryCreator.create(new java.net.InetSocketAddress(java.net.InetAddress.getByName(host), tcpPort), null,
                        8000, null);
                if (conn == null) {
                    throw new Exception("Unable to obtain TCP connection!");
                }
                // A connection that succeeds while localTransportProcess is null reaches a process
                // this instance did not launch. It is sent "/ExitSystemAction", given 2 s, closed,
                // and the thrown "restart" drives the catch block below to launch a process of our
                // own.
                if (this.localTransportProcess == null && !ServiceUtil.getServiceContext().isDevEnvironment()) {
                    final RequestSender request = conn.createRequest();
                    request.setRequestActionName("/ExitSystemAction");

                    request.setHeader("cst", String.valueOf(System.currentTimeMillis()));
                    request.doRequest(null, null);
                    Thread.sleep(2000);
                    conn.close();
                    throw new Exception("restart");
                }
                this.tcpConnection = conn;
                // Registering this instance lets the helper push messages to it; service() then
                // hands them on by header.
                conn.register("/NativeTrasportPushAction", this);
                return;
            } catch (Throwable ex) {
                // Tears down the link, factory and any old process first, so tryStartProcess()
                // sees localTransportProcess as null and actually launches a new one.
                distory();
                tryStartProcess();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                try {
                    conn = this.tcpConnectionFactoryCreator.create(new java.net.InetSocketAddress(java.net.InetAddress.getByName(host), tcpPort), null,
                            8000, null);
                    if (conn == null) {
                        throw new Exception("Unable to obtain TCP connection!");
                    }
                    this.tcpConnection = conn;
                    conn.register("/NativeTrasportPushAction", this);
                } catch (Throwable retryEx) {
                    ServiceLog.getLog().warn(
                            new StringBuilder().append("Unable to obtain TCP connection! cause: ").append(retryEx.getMessage())
                                    .append(" ; Connection destination address: host:").append(host).append(" port:").append(tcpPort)
                                    .append(" . It will try to reconnect after 5 seconds.").toString());
                }

            }
        } finally {
            // Runs whether the attempt succeeded, failed or threw.
            this.lastConnectTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
        }
    }

    private static File findNaiveJarDir() {
        return new File(new File(PathFinder.findHomeDir(), "native"), "jar");

    }

    /**
     * Maps physical memory in MB to default {Xms, Xmx} sizes in MB. Unknown memory (0) or 512 MB
     * or less gives null, which leaves out both heap flags; for example 2000 MB falls in the 2048
     * band and gives {256, 512}, and anything above 2560 MB gives {256, 768}.
     */
    private static int[] getDefaultXmsX() {
        long physicalM = getTotalPhysicalMemorySizeM();
        if (physicalM <= 0L) {
            return null;
        } else if (physicalM <= 512L) {
            return null;
        } else if (physicalM <= 1024L) {
            return new int[] { 128, 256 };
        } else if (physicalM <= 1536L) {
            return new int[] { 128, 384 };
        } else if (physicalM <= 2048L) {
            return new int[] { 256, 512 };
        } else if (physicalM <= 2560L) {
            return new int[] { 256, 640 };
        } else {
            return new int[] { 256, 768 };
        }

    }

    /**
     * Calls getTotalPhysicalMemorySize by reflection because the standard OperatingSystemMXBean
     * interface does not declare it; any failure, including a JVM whose bean lacks the method,
     * returns 0. For example 8589934592 bytes becomes 8192 MB.
     */
    private static long getTotalPhysicalMemorySizeM() {
        try {
            final java.lang.management.OperatingSystemMXBean mxBean = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            final java.lang.reflect.Method m = mxBean.getClass().getMethod("getTotalPhysicalMemorySize");
            if (!m.isAccessible()) {
                m.setAccessible(true);
            }
            final long totalPhysicalMemorySize = (Long) m.invoke(mxBean);
            return (totalPhysicalMemorySize / (1024 * 1024));
        } catch (Throwable e) {
            return 0L;
        }
    }

    /**
     * Does nothing while a process is already recorded. Otherwise it builds
     * "<home>/bin/jreNN/bin/java [-Xms..] [-Xmx..] -jar <jar> [startApp]" (jre32 on Windows, jre32
     * or jre64 elsewhere by OSUtil.isOS32), launches it and starts a thread that reads its output
     * until the stream ends.
     */
    private synchronized void tryStartProcess() {
        if (localTransportProcess == null) {
            String javaExe;
            if (OSUtil.isWindows()) {
                javaExe = new StringBuilder(String.valueOf(
                        new java.io.File(new java.io.File(new java.io.File(PathFinder.findHomeDir(), "bin"), "jre32"), "bin")
                                .getAbsolutePath()))
                                        .append(java.io.File.separator).toString();
            } else {
                javaExe = new StringBuilder(String.valueOf(
                        new java.io.File(new java.io.File(new java.io.File(PathFinder.findHomeDir(), "bin"),
                                new StringBuilder("jre").append(OSUtil.isOS32() ? "32" : "64").toString()), "bin")
                                        .getAbsolutePath()))
                                                .append(java.io.File.separator).toString();
            }

            javaExe = ServiceUtil.getBlankExePath(javaExe);

            final File launcherJar = new File(findNaiveJarDir(), "NativeLauncher.jar");
            // Without the launcher jar nothing is started and localTransportProcess stays null, so
            // the next reconnect attempt comes back here.
            if (!launcherJar.exists() || !launcherJar.isFile()) {
                ServiceLog.getLog()
                        .error("NativeLauncher.jar not found! path:" + launcherJar.getAbsolutePath());
                return;
            }
            final String jarPath = ServiceUtil.getBlankExePath(launcherJar.getAbsolutePath());

            final boolean showGui = ServiceUtil.getServiceContext().isStartGUI();

            Properties conf = ServiceUtil.getServiceContext().getConfig();
            String Xms = conf == null ? "" : conf.getProperty("NativeXms", "").trim();
            String Xmx = conf == null ? "" : conf.getProperty("NativeXmx", "").trim();
            // If either size is missing, both are replaced by the memory-based defaults when those
            // exist. For example, NativeXms=64m with no NativeXmx on a 4096 MB machine gives 256m
            // and 768m; on a 512 MB machine the configured 64m alone is kept.
            if (Xms.length() == 0 || Xmx.length() == 0) { // 分配内存

                int[] xa = getDefaultXmsX();
                if (xa != null) {
                    Xms = new StringBuilder(String.valueOf(xa[0])).append("m").toString();
                    Xmx = new StringBuilder(String.valueOf(xa[1])).append("m").toString();
                }

            }
            final StringBuilder commandBuilder = new StringBuilder(128).append(javaExe);
            commandBuilder.append("java");
            if (Xms.length() > 0) {
                commandBuilder.append(" -Xms").append(Xms);
            }
            if (Xmx.length() > 0) {
                commandBuilder.append(" -Xmx").append(Xmx);
            }
            commandBuilder.append(" -jar ").append(jarPath);
            // The extra "startApp" argument is added only when the service context says to start
            // the GUI.
            if (showGui) {
                commandBuilder.append(' ').append("startApp");
            }
            final String command = commandBuilder.toString();
            try {
                localTransportProcess = exec(command);
                waitT = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Reads the field at thread start; the thread is started inside this
                        // synchronized method right after the assignment, so it sees the process
                        // just launched.
                        final java.lang.Process p = localTransportProcess;
                        final java.io.InputStream xa = p.getInputStream();
                        try {
                            // The output is decoded with the locale encoding on Windows and UTF-8
                            // elsewhere; because exec() merges stderr into stdout, this one loop
                            // drains both and the child never blocks on a full pipe.
                            final BufferedReader reader = new BufferedReader(new InputStreamReader(xa,
                                    OSUtil.isWindows() ? ServiceUtil.getServiceContext().getLocaleCharacterEncoding() : "UTF-8"));
                            String marker = "[h264";
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // h264 output lines are not logged
                                if (line.startsWith(marker)) {

                                } else {
                                    if (ServiceLog.getLog().isInfoEnabled()) {
                                        ServiceLog.getLog().info(line);
                                    }
                                }
                            }
                        } catch (Throwable ee) {
                            // do nothing
                        }
                        // Reached when the output ends or reading fails, including after distory()
                        // destroys the process; releasing close()'s latch here ends its 2 s wait
                        // early.
                        p.destroy();
                        if (waitShutdownLatch != null) {
                            waitShutdownLatch.countDown();
                        }

                    }
                });
                waitT.start();
            } catch (java.io.IOException e) {
                ServiceLog.getLog().warn("Start the local process abnormally!", e);
            }
        }

    }

    /**
     * Splits the command on whitespace with StringTokenizer, so a space inside a path would become
     * two arguments; the paths pass through getBlankExePath before being joined into the command.
     */
    private static Process exec(final String command) throws IOException {
        if (command.length() == 0) {
            throw new IllegalArgumentException("Empty command");
        }

        StringTokenizer st = new StringTokenizer(command);
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            cmdarray[i] = st.nextToken();
        }
        final ProcessBuilder builder = new ProcessBuilder(cmdarray);
        // Merges the error stream into the standard output read by the waiter thread.
        builder.redirectErrorStream(true);
        return builder.start();
    }

    @Override
    public synchronized void distory() {
        disconnect();
        if (tcpConnectionFactoryCreator != null) {
            tcpConnectionFactoryCreator.close();
        }
        if (localTransportProcess != null) {
            localTransportProcess.destroy();
            localTransportProcess = null;
        }
        if (waitT != null) {
            waitT.interrupt();
            waitT = null;
        }
    }

    @Override
    public void run() {
        try {
            if (connecting.get()) {
                return; // 连接进行中
            }

            if (!isConnected()) {
                // 尝试重新连接

                if ((ServiceUtil.getServiceContext().currentTimeMillis() - lastConnectTimeMills) >= 6000) { // 间隔6秒钟
                    // The compare-and-set lets only one tick queue a connect; the worker clears
                    // the flag in finally even if connect() throws, so later ticks can retry.
                    if (connecting.compareAndSet(false, true)) {
                        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    connect();
                                } finally {
                                    connecting.set(false);
                                }

                            }
                        });
                    }
                }
                return;
            }

            // Reads the link again, because connect() or a heartbeat failure may have changed it
            // since isConnected().
            final TCPConnection c = this.tcpConnection;
            if (c == null || (!c.isConnected())) {
                return;
            }
            boolean b;
            if (c instanceof TCPRemoteConnection) {
                b = (ServiceUtil.getServiceContext().currentTimeMillis() - ((TCPRemoteConnection) c).getLastReceiveTime()) >= 3000;
            } else {
                b = (ServiceUtil.getServiceContext().currentTimeMillis() - sendHeartBeatTimeMills) >= 3000;
            }
            if (b) {
                // Skips the tick while an earlier check has not yet reported back; the send time
                // is stamped before the check so the non-remote branch measures its 3000 ms from
                // here.
                if (this.doSendHeatBeat.compareAndSet(false, true)) {
                    sendHeartBeatTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
                    TCPConnectionFactoryCreator.checkConnection("/TCPServerHeartbeat", c, new Callback<Map<String, Object>, Object>() {

                        public void onException(Throwable ex) {
                            try {
                                ServiceLog.getLog().warn(
                                        new StringBuilder().append("Detect heartbeat exception:").append(c.getRemoteAddress())
                                                .append(", This will close the connection").toString(),
                                        ex);
                                // A single failure only arms the counter; the connection is closed
                                // on the second failure in a row, and the next tick's reconnect
                                // path takes over.
                                if (errorCount == 0) {
                                    errorCount++;
                                } else {
                                    try {
                                        c.close();
                                    } catch (IOException e) {
                                        ServiceLog.getLog().warn("Close the connection abnormally!", e);
                                    }
                                    errorCount = 0;

                                }
                            } finally {
                                doSendHeatBeat.set(false);
                            }
                        }

                        @Override
                        public Object callback(Map<String, Object> param) throws Exception {
                            // A good reply clears any earlier single failure.
                            errorCount = 0;
                            doSendHeatBeat.set(false);
                            return null;
                        }
                    });
                }

            }
        } catch (Throwable ex) {
            // Catches everything so that an exception cannot stop the scheduled task, since
            // scheduleWithFixedDelay drops a task that throws.
            ServiceLog.getLog().error("", ex);
        }

    }

    /**
     * Cancels the schedule first so the watchdog cannot reconnect or relaunch during shutdown.
     * When a live link to a process we launched exists, it sends "/ExitSystemAction" and waits up
     * to 2 s for the reader thread's countdown; errors are ignored and distory() always runs last.
     */
    void close() {
        try {
            handler.cancel(true);
            final TCPConnection c = tcpConnection;
            if (c != null && c.isConnected() && localTransportProcess != null) {
                try {
                    CountDownLatch shutdownLatch = new CountDownLatch(1);
                    this.waitShutdownLatch = shutdownLatch;
                    final RequestSender request = c.createRequest();
                    request.setRequestActionName("/ExitSystemAction");

                    request.setHeader("cst", String.valueOf(System.currentTimeMillis()));
                    request.doRequest(null, null);
                    shutdownLatch.await(2, TimeUnit.SECONDS);
                } catch (Exception exx) {
                }
            }
        } finally {
            this.distory();
        }

    }

    @Override
    public void service(Receiver request) throws Exception {
        final String dipatch = request.getHeaderValue("dipatch");
        if (dipatch != null) {
            ServiceAction action = getAction(dipatch);
            if (action != null) {
                action.service(request);
            }
        } else {
            final String dispatchs = request.getHeaderValue("dipatchs");
            if (dispatchs != null && dispatchs.length() > 0) {
                final String[] ss = dispatchs.split(",");
                for (String s : ss) {
                    if (s.length() == 0) {
                        continue;
                    }
                    ServiceAction action = getAction(s);
                    if (action != null) {
                        action.service(request);
                    }
                }
            }

        }

    }

    @Override
    public OperationFuture<Integer> loadNativeDriveIfNeed(final String driveClassName, final String opName) {
        OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
        try {
            TCPConnection conn = getProcessConnection();
            if (conn != null) {
                RequestSender sender = conn.createRequest();
                sender.setHeader("op", "loadClassIfNeed");
                sender.setHeader("className", driveClassName);
                sender.setRequestActionName("/NativeClassLoadAction");
                sender.setNeedEncrypt(false);
                sender.doRequest(createSendCallback(future, opName), createReceiveCallback(future, 6000, opName));
            } else {
                future.setResult(-2);
            }
        } catch (Throwable ex) {
            future.setException(ex);
        }
        return future;
    }

    @Override
    public SendCallback createSendCallback(final OperationFutureHandler<?> exceptionHandler, final String opName) {
        return new SendCallback() {

            public void onException(Throwable e) {
                try {
                    final String vl;
                    if (opName != null) {
                        vl = opName;
                    } else {
                        vl = "";
                    }
                    ServiceLog.getLog().warn(new StringBuilder(String.valueOf(vl)).append("Sending data is abnormal! Reason: ")
                            .append(e.getMessage()).toString());
                } finally {
                    exceptionHandler.setException(e);
                }
            }

            public void onCompleted() {

            }
        };
    }

    @Override
    public ReceiveCallback createReceiveCallback(final OperationFutureHandler<Integer> resultHandler, long timeoutMills, final String opName) {

        if (timeoutMills <= 0) {
            timeoutMills = 5000;
        }
        final long waitTimeoutMills = timeoutMills;
        return new ReceiveCallback() {

            public void onWaitTimeout() throws Exception {
                try {
                    final String vl;
                    if (opName != null) {
                        vl = opName;
                    } else {
                        vl = " operation";
                    }
                    String vl1 = new StringBuilder(String.valueOf(vl)).append(" timeout").toString();
                    ServiceLog.getLog().warn(vl1);
                } finally {
                    // Completes with -1 even if logging throws.
                    resultHandler.setResult(-1);// 超时
                }

            }

            protected void opSuccess(Receiver receiver) {
                resultHandler.setResult(0);

            }

            protected void opError(Receiver receiver, String msg) {
                try {
                    if (msg != null && msg.length() > 0) {
                        ServiceLog.getLog().warn(msg);
                    }
                } finally {
                    resultHandler.setResult(1);// 失败
                }

            }

            public long getWaitTimeoutMills() {
                return waitTimeoutMills;
            }

            public void doReceiver(Receiver receiver, int sendId) throws Exception {
                String resultValue = receiver.getHeaderValue(OPRESULT_FIELD);
                if (OPSUCCESS.equals(resultValue)) {
                    opSuccess(receiver);
                    String tipMsg = receiver.getHeaderValue("tipMsg");
                    if (tipMsg != null && tipMsg.length() > 0) {
                        final String tipKey = new StringBuilder("DefaultLocalProcessTransport").append(tipMsg).toString();
                        // The pool lookup and insert keep the same tip text from being raised
                        // again until its 60 s entry expires.
                        if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(tipKey) == null) {
                            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(tipKey, Boolean.TRUE, null, 60,
                                    TimeUnit.SECONDS);
                            ServiceUtil.getServiceContext().getCarparkEventListenerManager()
                                    .syncThrowEvent(new InformationEvent(this, tipMsg, 2, 30000));
                        }
                    }
                } else {
                    // The failure text is the op name, then the localized "operationFailed" text
                    // and " !", then the "msg" and "msg1" headers when present, each after a
                    // space.
                    final StringBuilder sbr = new StringBuilder();
                    if (opName != null) {
                        sbr.append(opName);
                    }
                    sbr.append(L.get("operationFailed")).append(" !");
                    String msg = receiver.getHeaderValue("msg");
                    if (msg != null) {
                        sbr.append(' ').append(msg);
                    }
                    msg = receiver.getHeaderValue("msg1");
                    if (msg != null) {
                        sbr.append(' ').append(msg);
                    }

                    // The future is completed as a failure before the tip event is raised.
                    opError(receiver, sbr.toString());
                    msg = receiver.getHeaderValue("tipMsg");
                    if (msg != null && msg.length() > 0) {
                        final String tipKey = new StringBuilder("DefaultLocalProcessTransport").append(msg).toString();
                        if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(tipKey) == null) {
                            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(tipKey, Boolean.TRUE, null, 60,
                                    TimeUnit.SECONDS);
                            ServiceUtil.getServiceContext().getCarparkEventListenerManager()
                                    .syncThrowEvent(new InformationEvent(this, msg, 3, 30000));
                        }
                    }
                }
            }
        };
    }

    @Override
    public OperationFuture<Integer> doRemoteService(final String path, final String serviceName, final Map<String, String> param,
            long timeoutMills, final String opName) {
        OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
        try {
            TCPConnection conn = getProcessConnection();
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
                sender.doRequest(createSendCallback(future, opName), createReceiveCallback(future, timeoutMills, opName));
            } else {
                future.setResult(-2);
            }
        } catch (Throwable ex) {
            future.setException(ex);
        }
        return future;

    }

    @Override
    public OperationFuture<Map<String, String>> doRemoteService(final String path, final String serviceName, final Map<String, String> param,
            long timeoutMills) {
        OperationFutureHandler<Map<String, String>> future = ServiceUtil.getServiceContext().createOperationFuture();
        try {
            if (timeoutMills <= 0) {
                timeoutMills = 5000;
            }
            final long waitTimeoutMills = timeoutMills;
            TCPConnection conn = getProcessConnection();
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
                sender.doRequest(createSendCallback(future, ""), new ReceiveCallback() {

                    public void onWaitTimeout() throws Exception {
                        future.setException(new TimeoutException("respose time out!"));

                    }

                    public long getWaitTimeoutMills() {
                        return waitTimeoutMills;
                    }

                    public void doReceiver(Receiver receiver, int sendId) throws Exception {

                        // LinkedHashMap keeps the headers in the order they were listed; a
                        // repeated name keeps its first position and the later value.
                        Map<String, String> resultMap = new LinkedHashMap<>();
                        for (Enumeration<String> names = receiver.getHeaderNames(); names.hasMoreElements();) {
                            String name = names.nextElement();
                            resultMap.put(name, receiver.getHeaderValue(name));
                        }
                        future.setResult(resultMap);

                    }

                });
            } else {
                future.setException(new Exception("unconnet ProcessConnection!"));
            }
        } catch (Throwable ex) {
            future.setException(ex);
        }
        return future;
    }
}
