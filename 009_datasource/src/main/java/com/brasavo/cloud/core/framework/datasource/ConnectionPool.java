/*
 * Lends pooled JDBC connections with a bound on concurrent loans, reuses connections that come
 * back open, and closes idle or overdue ones on timers. A checkout first takes a seat in usedPool,
 * which has a capacity of maxPoolSize and waits up to checkoutTimeout for room. It then takes the
 * most recently returned idle connection or opens a new one, wraps it in a proxy, and records the
 * loan either in the shared timeout pool (when maxUsedAge is set) or in usedMap. checkIn,
 * destoryUseed and the loan-timeout callback each start by removing that loan record, and only the
 * caller that gets a non-null result closes or re-parks the connection. The seat is released on
 * every return path. Idle timers close connections while the idle count is above minPoolSize, and
 * destory() closes everything and makes later checkouts fail.
 */
package com.brasavo.cloud.core.framework.datasource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.brasavo.framework.jdbc.datasource.BlockingHashSet;
import com.brasavo.framework.jdbc.datasource.DBAuth;
import com.brasavo.framework.jdbc.datasource.TimeoutObjectPool;

public class ConnectionPool {

    /**
     * Credentials passed to the data source each time a new physical connection has to be opened.
     */
    private final DBAuth dbAuth;

    /**
     * One entry per active loan or checkout in progress, bounded by maxPoolSize; the seat is taken
     * before any connection exists, so failed or slow connection opens also count against the
     * limit until released.
     */
    private final BlockingHashSet<ConnectionWrapper> usedPool;

    /**
     * Open connections not on loan; returns are appended at the tail and checkout polls the tail,
     * so the most recently used connection is lent first and older ones age toward their idle
     * timeout.
     */
    private final LinkedBlockingDeque<ConnectionWrapper> idlePool;

    /**
     * Timer registry keyed by wrapper, holding both idle timers for parked wrappers and loan
     * timers for borrowed ones when maxUsedAge is above zero.
     */
    private final TimeoutObjectPool timeoutObjectPool;

    /**
     * Milliseconds a parked connection may stay idle before its timer fires; normalized to 15000
     * when not positive.
     */
    private int maxIdleTime;

    /**
     * Milliseconds a checkout waits for a seat before failing; normalized to 30000 when not
     * positive.
     */
    private int checkoutTimeout;

    private final DriverManagerDataSource driverManagerDataSource;

    /**
     * Loan limit in milliseconds; 0 means no loan timer, and loans are then tracked in usedMap
     * instead of the timeout pool.
     */
    private int maxUsedAge;

    /**
     * Loan tracker used when maxUsedAge is 0; key and value are the same wrapper, so
     * removeLoanTracker gets the wrapper back from either tracker.
     */
    private final ConcurrentHashMap<Object, Object> usedMap;

    private final IdleTimeoutCallback idleTimeoutCallback = new IdleTimeoutCallback();

    private final UsedTimeoutCallback usedTimeoutCallback = new UsedTimeoutCallback();

    /**
     * Fixed at class load so now() yields small relative values; only differences between now()
     * readings carry meaning.
     */
    private final static long NANO_ORIGIN = System.nanoTime();

    /**
     * Static, so ids are unique across every pool in the same class loader, starting at 1.
     */
    private final static AtomicInteger connectionIds = new AtomicInteger(0);

    /**
     * Read once at construction; turning debug logging on later does not enable this pool's debug
     * output.
     */
    private final boolean ISDEBUG = LogUtil.getLog().isDebugEnabled();

    /**
     * When non-empty, takes precedence over preferredTestQuery in testConnectionIsOk.
     */
    private String automaticTestTable;
    private String preferredTestQuery;

    /**
     * Used only as a label in log text in this class.
     */
    String dbid;

    /**
     * Floor of idle connections that idle timers leave open; kept within 0..maxPoolSize by the
     * constructor and setMinPoolSize.
     */
    private int minPoolSize;
    private int maxPoolSize;

    /**
     * Milliseconds; above zero enables capturing the checkout stack and warning about loans held
     * longer than this.
     */
    private int logWarnConMaxUseTime;

    /**
     * Nanoseconds since NANO_ORIGIN; every created, checkout and checkin time in the wrappers uses
     * this clock.
     */
    static final long now() {
        return System.nanoTime() - NANO_ORIGIN;
    }

    /**
     * Set once by destory(); checkOut, checkIn and destoryUseed read it to refuse or tear down
     * instead of pooling.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Normalizes every size and time to a usable default before storing it. minPoolSize is clamped
     * against the already normalized maxPoolSize, so minPoolSize 150 with maxPoolSize 0 ends as
     * 100 and 100.
     */
    public ConnectionPool(
            final DriverManagerDataSource driverManagerDataSource,
            final DBAuth dbAuth,
            final TimeoutObjectPool timeoutObjectPool,
            int maxPoolSize,
            int maxIdleTime,
            int checkoutTimeout,
            int maxUsedAge,
            String automaticTestTable,
            String preferredTestQuery, int logWarnConMaxUseTime, int minPoolSize) {

        this.automaticTestTable = automaticTestTable;
        this.preferredTestQuery = preferredTestQuery;

        // The seat set below is sized from this value, so the default must be applied first.
        if (maxPoolSize <= 0) {
            maxPoolSize = 100;
        }
        this.usedPool = new BlockingHashSet<>(maxPoolSize);
        this.maxPoolSize = maxPoolSize;
        this.idlePool = new LinkedBlockingDeque<>();
        this.timeoutObjectPool = timeoutObjectPool;
        if (maxIdleTime <= 0) {
            maxIdleTime = 15000;
        }
        this.maxIdleTime = maxIdleTime;
        if (checkoutTimeout <= 0) {
            checkoutTimeout = 30000;
        }
        this.checkoutTimeout = checkoutTimeout;
        this.dbAuth = dbAuth;
        this.driverManagerDataSource = driverManagerDataSource;
        // Negative loan limits collapse to 0, which selects the usedMap tracker at checkout.
        if (maxUsedAge <= 0) {
            maxUsedAge = 0;
        }
        this.maxUsedAge = maxUsedAge;
        this.usedMap = new ConcurrentHashMap<>();

        this.logWarnConMaxUseTime = logWarnConMaxUseTime;

        if (minPoolSize < 0) {
            minPoolSize = 0;
        }
        if (minPoolSize > maxPoolSize) {
            minPoolSize = maxPoolSize;
        }
        this.minPoolSize = minPoolSize;
    }

    /**
     * Fires when a parked connection has been idle for maxIdleTime, and closes it only if the pool
     * still holds more idle connections than minPoolSize.
     */
    private class IdleTimeoutCallback implements TimeoutObjectPool.TimeoutCallback {

        @Override
        public void onTimeout(Object key, Object object) throws Exception {

            ConnectionWrapper wrapper = (ConnectionWrapper) key;
            // The size is read before the removal and not atomically with it, so concurrent timers
            // may each see a count above the minimum.
            int size = idlePool.size();
            if (size > minPoolSize) {
                // Only a successful remove lets this timer close the connection, so a connection
                // already taken by checkOut is never closed under the borrower.
                if (idlePool.remove(wrapper)) {// 可能与checkout中的pollLast并发，remove失败说明连接已被取走
                    final Connection con = wrapper.getConnection();
                    try {
                        con.close();
                    } finally {
                        if (ISDEBUG) {
                            LogUtil.getLog().debug(Thread.currentThread()
                                    + "Idle for more than maximum time, this will close the connection connection id:" + wrapper.getConnectionId());
                        }
                    }
                } else {
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread()
                                + "-->Send concurrently with the checkout thread, which was originally marked as a connection that should be closed beyond the maximum idle time, but do not close it now! connection id:" + wrapper.getConnectionId());
                    }
                }
            } else {
                if (ISDEBUG) {
                    LogUtil.getLog().debug(Thread.currentThread() + " The number of idle connections in the pool is:" + size + " Minimum number of connections set for connection pool:" + minPoolSize + " dbid:" + dbid);
                }
            }
        }

        @Override
        public boolean isRunInSeparateThreadExeOnTimeout() {
            return false;
        }

    }

    /**
     * Fires when a loan outlives maxUsedAge and ends the loan on the borrower's behalf.
     */
    private class UsedTimeoutCallback implements TimeoutObjectPool.TimeoutCallback {

        @Override
        public void onTimeout(Object key, Object object) throws Exception {
            ConnectionWrapper wap = (ConnectionWrapper) key;
            try {
                // Closes the proxy handed out at checkout rather than the raw connection, so the
                // loan ends through the same close the borrower would call.
                wap.getConnectionProxy().close();
            } finally {
                if (LogUtil.getLog().isWarnEnabled()) {
                    LogUtil.getLog().warn(Thread.currentThread() + "Connection loan exceeded maximum time(" + maxUsedAge + "mills)not returned! Force the connection back! connection id:" + wap.getConnectionId());
                }
            }
        }

        @Override
        public boolean isRunInSeparateThreadExeOnTimeout() {
            return false;
        }

    }

    /**
     * Hands out the proxy, not the raw connection, so the borrower's close goes back through the
     * pool.
     */
    public Connection checkOut() throws InterruptedException, SQLException {
        ConnectionWrapper w = this.checkOutConnectionWrapper();
        if (w != null) {
            return w.getConnectionProxy();
        }
        return null;
    }

    /**
     * Takes a seat, fills a fresh wrapper with a reused or new connection, builds its proxy and
     * records the loan. On any failure after the seat is taken, it frees the seat, closes any
     * connection obtained, and throws SQLException.
     */
    ConnectionWrapper checkOutConnectionWrapper() throws InterruptedException, SQLException {
        if (destroyed.get()) {
            throw new SQLException("connection pool is destroyed!");
        }
        if (ISDEBUG) {
            LogUtil.getLog().debug(getDebugSizeInfo());
        }
        if (ISDEBUG) {
            LogUtil.getLog().debug(Thread.currentThread() + "-->Need to get a connection! Grab a seat... ,dbid:" + dbid);
        }
        // A new wrapper per loan, so the loan record and the borrower's proxy never share an
        // object with an idle entry whose timer may still fire.
        final ConnectionWrapper wrapper = new ConnectionWrapper();
        // Returns false when no seat frees up within checkoutTimeout, which leads to the
        // SQLException at the end.
        final boolean seatGranted = usedPool.add(wrapper, checkoutTimeout, TimeUnit.MILLISECONDS);

        if (seatGranted) {
            if (ISDEBUG) {
                LogUtil.getLog().debug(Thread.currentThread() + "-->Successfully grabbed an empty seat! Good luck! dbid:" + dbid);
            }
            try {
                ConnectionWrapper wrapper1 = idlePool.pollLast();// 采用先进后出的策略，尽量保证已有的连接都在使用，其它的连接等待回收关闭以及重建的代价
                if (wrapper1 != null) {
                    final Object removedObj;
                    if (ISDEBUG) {
                        // Cancels the idle timer. A null result means the idle callback may be
                        // running right now, but its idlePool.remove will fail because pollLast
                        // already took the wrapper, so it will not close this connection.
                        removedObj = timeoutObjectPool.removeObject(wrapper1);
                        LogUtil.getLog().debug(Thread.currentThread() + "-->Successfully acquired a cached JDBC connection,Connection Id:" + wrapper1.getConnectionId() + (removedObj == null ? "! This thread may be concurrent with a timeout trigger thread" : "! Successfully removed from timeout trigger pool! dbid" + dbid));
                    } else {
                        timeoutObjectPool.removeObject(wrapper1);
                    }
                    // Identity and timestamps carry over from the idle wrapper, so the connection
                    // id stays the same across loans and the created time reflects the physical
                    // connection.
                    wrapper.setConnection(wrapper1.getConnection());
                    wrapper.setCheckinTime(wrapper1.getCheckinTime());
                    wrapper.setCreatedTime(wrapper1.getCreatedTime());
                    wrapper.setConnectionId(wrapper1.getConnectionId());
                } else {

                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread() + "-->No connection is available in the pool, which will create a new connection! dbid:" + dbid);
                    }
                    long time1 = 0;
                    if (ISDEBUG) {
                        time1 = now();
                    }
                    // No idle connection was available, so a physical connection is opened while
                    // the seat is already held.
                    wrapper.setConnection(driverManagerDataSource.getConnection(dbAuth.getUser(), dbAuth.getPassword()));
                    if (ISDEBUG) {
                        LogUtil.getLog().debug("dbid:" + dbid + ", Creating a new connection pool takes time:" + TimeUnit.NANOSECONDS.toMillis(now() - time1) + " mills!");
                    }
                    wrapper.setCreatedTime(now());
                    // A connection id is assigned only to newly opened connections; reused ones
                    // keep theirs.
                    wrapper.setConnectionId(connectionIds.incrementAndGet());
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread() + "-->Successfully created a new connection!Connection Id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                    }
                }
                if (ISDEBUG) {
                    LogUtil.getLog().debug(Thread.currentThread() + "-->This empty seat is connected connection id:" + wrapper.getConnectionId() + " use , dbid:" + dbid);
                }
                // The proxy is bound to this pool and this loan wrapper, which is the object
                // checkIn and destoryUseed later receive.
                wrapper.setConnectionProxy(ConnectionProxy.newProxy(wrapper.getConnection(), this, wrapper).getProxy());
                // A loan limit puts the loan on a timer that calls usedTimeoutCallback; without
                // one the loan goes into usedMap, so removeLoanTracker finds it in exactly one
                // tracker.
                if (maxUsedAge > 0) {
                    final boolean timeoutAdded = timeoutObjectPool.addObject(wrapper, wrapper, usedTimeoutCallback, maxUsedAge, TimeUnit.MILLISECONDS);
                    if (timeoutAdded == false) {
                        // Thrown inside the try, so the catch below still frees the seat and
                        // closes the new connection.
                        throw new RuntimeException("oh!my god! may be a bug occured~~~timeoutObjectPool add Object return false!");
                    }
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread() + "-->Maximum connection usage (loan) time will be set:" + maxUsedAge + " Mills! connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                    }
                } else {
                    usedMap.put(wrapper, wrapper);
                }

            } catch (Throwable ex) {
                // Runs for any Throwable, including errors, so a failed checkout never keeps its
                // seat.
                try {
                    usedPool.remove(wrapper);// 与checkIn()中的remove对照，不能在finally中，否则这里会清理掉正常放入的连接
                } catch (Exception ex1) {
                    LogUtil.getLog().error("remove error!", ex1);
                } finally {
                    // A non-null connection means the failure came after obtaining it, for example
                    // while building the proxy or registering the loan, so the connection is
                    // closed and any loan record dropped.
                    if (wrapper.getConnection() != null) {
                        if (ISDEBUG) {
                            LogUtil.getLog().debug(Thread.currentThread() + "-->Seat released! connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                        }
                        try {
                            wrapper.getConnection().close();
                        } catch (SQLException e) {
                            LogUtil.getLog().error("close connection error!", e);
                        } finally {
                            if (ISDEBUG) {
                                LogUtil.getLog().debug(Thread.currentThread() + "-->Exception getting connection! Close destroying connection! Connection Id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                            }
                        }
                        removeLoanTracker(wrapper);
                        wrapper.setConnection(null);
                        wrapper.setConnectionProxy(null);
                    } else {
                        if (ISDEBUG) {
                            LogUtil.getLog().debug(Thread.currentThread() + "-->Seat released! Hairless get connected! dbid:" + dbid);
                        }
                    }
                }
                // Callers see only SQLException; any other Throwable is wrapped, keeping the
                // declared exceptions of checkOut.
                if (ex instanceof SQLException) {
                    throw (SQLException) ex;
                }
                throw new SQLException(ex);
            }
            // destory() may have run while this checkout was in progress and would have missed
            // this loan's connection. Closing it here and freeing the seat keeps a destroyed pool
            // from lending.
            if (destroyed.get()) {
                this.destory(wrapper, true);
                throw new SQLException("connection pool is destroyed!");
            }
            // Stamped only on success; logWarningConningMaxUseTime skips wrappers whose checkout
            // time is still 0.
            wrapper.setCheckoutTime(now());
            if (ISDEBUG) {
                LogUtil.getLog().debug(this.getDebugSizeInfo());
            }
            if (logWarnConMaxUseTime > 0) {
                // Captures the borrower's stack at checkout so an overdue warning can show where
                // the connection was taken.
                Throwable t = new Throwable();
                StringWriter stackWriter = new StringWriter();
                t.printStackTrace(new PrintWriter(stackWriter));
                wrapper.setCheckoutThreadStack(Thread.currentThread() + ": " + stackWriter.toString());
            }
            return wrapper;
        } else {
            if (ISDEBUG) {
                LogUtil.getLog().debug(Thread.currentThread()
                        + "-->Seat grab failed! Unable to get JDBC connection, maximum wait time exceeded:" + checkoutTimeout + " Mills! dbid:" + dbid);
            }
            // No seat was taken on this path, so nothing needs to be released.
            throw new SQLException("Can not get JDBC connection has exceeded the maximum wait time: " + checkoutTimeout + " ms");
        }
    }

    /**
     * Ends a loan. If this caller wins the loan record, a connection that is still open is parked
     * at the idle tail with a fresh idle timer, and a closed one is dropped. The seat is released
     * in every case, and after destruction the connection is closed instead.
     */
    void checkIn(final ConnectionWrapper wrapper) throws SQLException {
        try {
            if (wrapper == null) {
                return;
            }
            if (ISDEBUG) {
                LogUtil.getLog().debug(Thread.currentThread() + "--> This will return a connection, connection Id:" + wrapper.getConnectionId() + " dbid:" + dbid);
            }
            if (!destroyed.get()) {
                try {
                    // Winning this removal makes this thread the owner of the return; a null means
                    // the loan timer or another path already handled it.
                    final ConnectionWrapper wrapper1 = removeLoanTracker(wrapper);
                    if (wrapper1 != null) {// null 可能是延迟任务已经执行，remove fault了
                        assert (wrapper1 == wrapper);
                        Connection conn = wrapper.getConnection();
                        if (conn != null) {
                            // Starts as closed so that only a successful isClosed() returning
                            // false leads to re-parking.
                            boolean closed = true;
                            try {
                                closed = conn.isClosed();
                            } catch (SQLException ex) {
                                try {
                                    conn.close();
                                    closed = true;
                                } finally {
                                    if (ISDEBUG) {
                                        LogUtil.getLog().debug(Thread.currentThread() + "--> invoke connection.isClosed exception, Probably a database error, the connection will be closed here, connection Id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                                    }
                                }
                            }
                            if (!closed) {
                                // A separate idle wrapper keeps the idle deque and idle timer off
                                // the loan wrapper, which the borrower's proxy still references.
                                ConnectionWrapper idleWrapper = new ConnectionWrapper();
                                idleWrapper.setConnection(conn);
                                idleWrapper.setCreatedTime(wrapper.getCreatedTime());
                                idleWrapper.setCheckoutTime(wrapper.getCheckoutTime());
                                idleWrapper.setCheckinTime(now());
                                idleWrapper.setConnectionId(wrapper.getConnectionId());
                                // The deque is created without a capacity, but a refusal is still
                                // handled by closing the connection.
                                boolean offered = idlePool.offerLast(idleWrapper);
                                if (!(offered)) {
                                    if (ISDEBUG) {
                                        LogUtil.getLog().debug(Thread.currentThread() + "-->Failed to put connection into cache pool! What should not happen when the connection pool is probably full! Destroy the connection, connection Id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                                    }
                                    conn.close();
                                } else {
                                    if (ISDEBUG) {
                                        LogUtil.getLog().debug(Thread.currentThread() + "-->Successfully Cached Connections, connection Id:" + wrapper.getConnectionId());
                                    }
                                    if (maxIdleTime > 0) {
                                        if (ISDEBUG) {
                                            LogUtil.getLog().debug(Thread.currentThread() + "-->Connect flags to idle, although the connection may no longer be idle, connection Id:" + wrapper.getConnectionId());
                                        }
                                        // The idle timer is keyed by the idle wrapper, which
                                        // checkout later passes to removeObject when it reuses the
                                        // connection.
                                        final boolean timeoutAdded = timeoutObjectPool.addObject(idleWrapper, idleWrapper, idleTimeoutCallback, maxIdleTime, TimeUnit.MILLISECONDS);
                                        if (!timeoutAdded) {
                                            if (ISDEBUG) {
                                                LogUtil.getLog().debug(Thread.currentThread() + "-->Blamed!Flag connection failed to be idle, should be a bug, connection Id:" + wrapper.getConnectionId());
                                            }
                                            LogUtil.getLog().warn("may be a bug occured~~~timeoutObjectPool add Object return false!");
                                            // The entry is closed only if this thread can still
                                            // remove it; otherwise a checkout already took it and
                                            // now owns it.
                                            if (idlePool.remove(idleWrapper)) {
                                                try {
                                                    conn.close();
                                                } finally {
                                                    if (ISDEBUG) {
                                                        LogUtil.getLog().debug(Thread.currentThread() + "-->Unable to set to idle and not marked as used, destroy connection, connection Id:" + wrapper.getConnectionId());
                                                    }
                                                }
                                            } else {
                                                if (ISDEBUG) {
                                                    LogUtil.getLog().debug(Thread.currentThread() + "-->Unable to set to idle, but marked as used by other threads for concurrency and not processed, connection Id:" + wrapper.getConnectionId());
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (ISDEBUG) {
                                    LogUtil.getLog().debug(Thread.currentThread() + "-->The connection has been closed and will not be put back into the cache, connection Id:" + wrapper.getConnectionId());
                                }
                            }
                        }
                    } else {
                        if (ISDEBUG) {
                            LogUtil.getLog().debug(Thread.currentThread() + "-->Connections may have been concurrently processed! Not here anymore ！ connection Id:" + wrapper.getConnectionId());
                        }
                    }
                } finally {
                    // Runs even when closing or parking throws, so a bad connection never keeps a
                    // seat.
                    usedPool.remove(wrapper);
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread() + "-->The number of unreturned connections has been exhausted, release location for other threads, connection Id:" + wrapper.getConnectionId());
                    }
                }
            } else {
                if (ISDEBUG) {
                    LogUtil.getLog().debug(Thread.currentThread() + "--> The connection pool is closed and cannot be returned. Only one connection can be destroyed! connection Id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                }
                // After destruction, returns close the connection and free the seat instead of
                // parking.
                this.destory(wrapper, true);
            }
        } finally {
            if (ISDEBUG) {
                LogUtil.getLog().debug(this.getDebugSizeInfo());
            }
        }
    }

    /**
     * Builds the debug line showing idle count, seats in use, timeout-pool size and usedMap size.
     */
    private String getDebugSizeInfo() {
        StringBuilder info = new StringBuilder();
        info.append(Thread.currentThread().toString()).append("dbid:").append(dbid).append("Current number of connections: number of cached connections：").append(idlePool.size()).append(" Number of unreturned connections used:").append(usedPool.size());
        if (timeoutObjectPool != null) {
            info.append(" Shared Object Pool:").append(timeoutObjectPool.getObjectsSize());
        }
        if (usedMap != null) {
            info.append(" map pool:").append(usedMap.size());
        }
        return info.toString();
    }

    /**
     * Removes a loan from whichever tracker holds it, since maxUsedAge may have changed since
     * checkout. Returns null if neither held it.
     */
    private ConnectionWrapper removeLoanTracker(final ConnectionWrapper wrapper) {
        // The timeout pool is checked first, then usedMap. A second call for the same wrapper
        // returns null, which is how concurrent returns and timeouts avoid double handling.
        Object removed = timeoutObjectPool.removeObject(wrapper);
        if (removed == null) {
            removed = usedMap.remove(wrapper);
        }
        return (ConnectionWrapper) removed;
    }

    /**
     * Closes the raw connection. When removed is true, it also drops the loan record and frees the
     * seat in a finally block, so both happen even if close throws. All calls here pass true.
     */
    private void destory(final ConnectionWrapper wrapper, boolean removed) throws SQLException {
        if (wrapper != null) {
            try {
                if (wrapper.getConnection() != null) {
                    try {
                        wrapper.getConnection().close();
                    } finally {
                        if (ISDEBUG) {
                            LogUtil.getLog().debug(Thread.currentThread() + "-->Connection destroyed connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                        }
                    }
                }
            } finally {
                if (removed) {
                    removeLoanTracker(wrapper);
                    usedPool.remove(wrapper);
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread() + "-->Seat released! connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                    }
                }

            }
        }
    }

    /**
     * Ends a loan by closing its connection instead of re-parking it. If this caller wins the loan
     * record it closes the connection, and the seat is freed either way.
     */
    void destoryUseed(final ConnectionWrapper wrapper) throws SQLException {
        if (destroyed.get()) {
            this.destory(wrapper, true);
        } else {
            if (wrapper != null) {
                try {
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread() + "-->This will destroy used connections connection id:" + wrapper.getConnectionId());
                    }
                    // A null result means a timeout or return already ended this loan, so the
                    // connection is not closed a second time here.
                    final ConnectionWrapper wrapper1 = removeLoanTracker(wrapper);
                    if (wrapper1 != null) {
                        assert (wrapper1 == wrapper);
                        Connection conn = wrapper.getConnection();
                        if (conn != null) {
                            try {
                                conn.close();
                            } finally {
                                if (ISDEBUG) {
                                    LogUtil.getLog().debug(Thread.currentThread() + "-->Close was called to destroy the used connection, connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                                }
                            }
                        }
                    } else {
                        if (ISDEBUG) {
                            LogUtil.getLog().debug(Thread.currentThread() + "-->Destroying used connections may result in concurrent operations, which are already handled and will not be handled here connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                        }
                    }
                } finally {
                    usedPool.remove(wrapper);
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(Thread.currentThread() + "-->Seat released! connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                    }
                    if (ISDEBUG) {
                        LogUtil.getLog().debug(this.getDebugSizeInfo());
                    }
                }
            }
        }
    }

    /**
     * Probes with the test table first, then the test query, and returns true without probing when
     * neither is set. Any exception, including one from a null connection, yields false.
     */
    public boolean testConnectionIsOk(Connection conn) {
        try {
            if (automaticTestTable != null && automaticTestTable.length() > 0) {
                return testConnectionIsOkByTable(conn, this.automaticTestTable);
            }
            if (preferredTestQuery != null && preferredTestQuery.length() > 0) {
                return testConnectionIsOkBySqlQuery(conn, this.preferredTestQuery);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs the query and reads at most the first row; any failure surfaces as an exception that
     * testConnectionIsOk maps to false.
     */
    private static boolean testConnectionIsOkBySqlQuery(Connection conn, String sql) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            ResultSet res = stmt.executeQuery(sql);
            if (res.next()) {
            }
            res.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return true;
    }

    /**
     * Selects from the configured table and reads at most the first row, so the probe only
     * requires the query to run.
     */
    private static boolean testConnectionIsOkByTable(Connection conn, String tableName) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            ResultSet res = stmt.executeQuery(" SELECT * FROM " + tableName);
            if (res.next()) {
            }
            res.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return true;
    }

    /**
     * The compare-and-set makes teardown run once even if several threads call it. It closes all
     * idle connections, then the raw connections of loans still out.
     */
    public void destory() {
        if (destroyed.compareAndSet(false, true)) {
            if (ISDEBUG) {
                LogUtil.getLog().debug(Thread.currentThread() + "-->Destroy Connection Pool!");
            }
            // poll takes from the head until empty, so idle entries parked during teardown are
            // also drained.
            for (ConnectionWrapper wrapper; (wrapper = idlePool.poll()) != null;) {
                try {
                    if (wrapper.getConnection() != null) {
                        try {
                            wrapper.getConnection().close();
                        } finally {
                            if (ISDEBUG) {
                                LogUtil.getLog().debug(Thread.currentThread() + "-->Destroy Connection Pool - Destroy idle connections connection id:" + wrapper.getConnectionId() + " dbid:" + dbid);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.getLog().error("close connection error!", ex);
                } finally {
                    // In a finally block, so the idle timer is cancelled even when closing fails.
                    timeoutObjectPool.removeObject(wrapper);
                }
            }
            // Closes the raw connection under each outstanding loan. A later checkIn through that
            // loan's proxy sees destroyed and goes to destory(wrapper, true).
            for (Iterator<ConnectionWrapper> iterator = usedPool.iterator(); iterator.hasNext();) {
                ConnectionWrapper ct = null;

                try {
                    ct = iterator.next();
                    iterator.remove();
                    if (ct.getConnection() != null) {
                        try {
                            ct.getConnection().close();
                        } finally {
                            if (ISDEBUG) {
                                LogUtil.getLog().debug(Thread.currentThread() + "-->Destroy Connection Pool - Destroy used (loaned) connections connection id:" + ct.getConnectionId() + " dbid:" + dbid);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.getLog().error("close connection error!", ex);
                } finally {
                    if (ct != null) {
                        removeLoanTracker(ct);
                    }
                }
            }
        }
    }

    /**
     * Affects only timers registered after the call; idle entries already parked keep their old
     * timeout.
     */
    public void setMaxIdleTime(int maxIdleTime) {
        if (maxIdleTime <= 0) {
            maxIdleTime = 15000;
        }
        this.maxIdleTime = maxIdleTime;
    }

    public void setCheckoutTimeout(int checkoutTimeout) {
        if (checkoutTimeout <= 0) {
            checkoutTimeout = 30000;
        }
        this.checkoutTimeout = checkoutTimeout;
    }

    /**
     * Affects later checkouts only; loans already out stay in whichever tracker they were put in,
     * which removeLoanTracker handles by checking both.
     */
    public void setMaxUsedAge(int maxUsedAge) {
        if (maxUsedAge <= 0) {
            maxUsedAge = 0;
        }
        this.maxUsedAge = maxUsedAge;
    }

    public void setAutomaticTestTable(String automaticTestTable) {
        this.automaticTestTable = automaticTestTable;
    }

    public void setPreferredTestQuery(String preferredTestQuery) {
        this.preferredTestQuery = preferredTestQuery;
    }

    /**
     * Resizes the seat set only when the value changes; minPoolSize is not re-clamped here.
     */
    public void setMaxPoolSize(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            maxPoolSize = 100;
        }
        if (this.maxPoolSize != maxPoolSize) {
            usedPool.setCapacity(maxPoolSize);
            this.maxPoolSize = maxPoolSize;
        }
    }

    /**
     * Lowers or raises the idle floor, clamped to 0..maxPoolSize. When lowered, it also closes
     * parked connections beyond the new floor that are not registered with the timeout pool and
     * have been idle longer than maxIdleTime.
     */
    public synchronized void setMinPoolSize(int minPoolSize) {
        if (minPoolSize < 0) {
            minPoolSize = 0;
        }
        if (minPoolSize > maxPoolSize) {
            minPoolSize = maxPoolSize;
        }
        int old = this.minPoolSize;
        this.minPoolSize = minPoolSize;
        if (old > minPoolSize) {//当前最小数值减少了，需要关闭空闲过期并超出的
            int count = 0;
            LinkedList<ConnectionWrapper> removeQueue = new LinkedList<>();
            Iterator<ConnectionWrapper> it = idlePool.iterator();
            while (it.hasNext()) {
                ConnectionWrapper wap = it.next();
                // The count grows only for entries not registered with the timeout pool and idle
                // longer than maxIdleTime.
                if (timeoutObjectPool.getObject(wap) == null && TimeUnit.NANOSECONDS.toMillis(now() - wap.getCheckinTime()) > maxIdleTime) {
                    count++;
                }
                // This check runs for every entry visited. With the new minimum at 1 and entries A
                // (stale), B (stale) and C (fresh), A raises the count to 1 and is kept, while B
                // (count 2) and C (count still 2) are both queued.
                if (count > minPoolSize) {
                    removeQueue.offer(wap);
                }
            }
            ConnectionWrapper w;
            while ((w = removeQueue.poll()) != null) {
                // The connection is closed only when the remove succeeds; otherwise a checkout
                // took it and owns it.
                if (idlePool.remove(w)) {// 可能与checkout中的pollLast并发，remove失败说明连接已被取走
                    try {
                        w.getConnection().close();
                    } catch (SQLException e) {
                        LogUtil.getLog().error(Thread.currentThread() + "-->Failed to close connection: connection id:" + w.getConnectionId() + " dbid:" + dbid);
                    } finally {
                        if (ISDEBUG) {
                            LogUtil.getLog().debug(Thread.currentThread()
                                    + "-->Idle exceeds maximum time and minimum number of connections in pool " + minPoolSize + ", This will close the connection connection id:" + w.getConnectionId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Warns for each loan held longer than logWarnConMaxUseTime, including its checkout stack.
     * Only loans that completed checkout with stack capture are considered.
     */
    void logWarningConningMaxUseTime() {
        if (logWarnConMaxUseTime > 0) {
            BlockingHashSet<ConnectionWrapper> usedPool1 = usedPool;
            if (usedPool1 != null) {
                // Works on a snapshot array, so concurrent checkouts and returns do not disturb
                // the iteration.
                final ConnectionWrapper[] array = usedPool1.toArray(new ConnectionWrapper[0]);
                if (array != null && array.length > 0) {
                    final long nowNanos = now();
                    final long thresholdNanos = TimeUnit.MILLISECONDS.toNanos(logWarnConMaxUseTime);
                    for (ConnectionWrapper w1 : array) {
                        long checkoutTime1 = w1.getCheckoutTime();
                        // Skips loans whose checkout is still in progress (time 0) or that were
                        // taken before stack capture was enabled.
                        if (checkoutTime1 > 0L && w1.getCheckoutThreadStack() != null) {
                            long heldNanos = nowNanos - checkoutTime1;
                            if (heldNanos > thresholdNanos) {
                                LogUtil.getLog().warn(new StringBuilder("conntion id:").append(w1.getConnectionId()).append(" Lended：").append(getTimeStr(TimeUnit.NANOSECONDS.toMillis(heldNanos))).append(" Not returned! Loaned threads and stacks are:").append(w1.getCheckoutThreadStack()).append(" dbid:").append(dbid).toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats milliseconds as days, hours, minutes, seconds and millis. It starts at the largest
     * non-zero unit, and every smaller unit follows even when zero. For example, 75000 gives
     * "1minus 15secs 0mills", and 0 gives an empty string.
     */
    private static String getTimeStr(long vmills) {
        StringBuilder sb = new StringBuilder(64);
        long remaining = vmills;

        final int mills = (int) (remaining % 1000);// millis
        remaining /= 1000; // seconds remaining
        final int sec = (int) (remaining % 60);// seconds
        remaining /= 60; // minutes remaining
        final int min = (int) (remaining % 60);// minutes
        remaining /= 60; // hours remaining
        final int hour = (int) (remaining % 24);// hours
        remaining /= 24; // days remaining
        // sb is still empty here, so days print only when non-zero; each later check prints its
        // unit once any larger unit has been printed.
        if (remaining > 0 || sb.length() > 0) {
            sb.append(remaining).append("days ");
        }
        if (hour > 0 || sb.length() > 0) {
            sb.append(hour).append("hours ");
        }
        if (min > 0 || sb.length() > 0) {
            sb.append(min).append("minus ");
        }
        if (sec > 0 || sb.length() > 0) {
            sb.append(sec).append("secs ");
        }
        if (mills > 0 || sb.length() > 0) {
            sb.append(mills).append("mills");
        }
        return sb.toString();
    }

}
