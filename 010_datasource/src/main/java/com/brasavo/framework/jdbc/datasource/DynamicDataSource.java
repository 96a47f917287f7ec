/*
 * Routes JDBC connection requests to one of several named connection pools keyed by dbid, built
 * from a Configuration that is either passed in or loaded lazily from an XML source: the
 * classpath, a plain file, a servlet resource or an encrypted HTTP feed. The first connection call
 * runs ensureInitConfiguration, which prefers a locally cached copy of the XML, then falls back to
 * xmlPath, creates one PooledDataSource per config and only then publishes the configuration. When
 * dynamic deployment is on, a daemon task re-reads the source every 30 seconds, compares it with
 * the live config and adds, replaces, re-authenticates, resizes or removes pools in place, caching
 * the new XML locally. Registered listeners are told of each pool added or removed; the instance
 * is itself one such listener and keeps a type-to-dbid index that way.
 */
package com.brasavo.framework.jdbc.datasource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.Key;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DynamicDataSource implements javax.sql.DataSource, PooledDataSourceListener {

    /**
     * Live map from dbid to its pool. Every connection lookup goes through it, and so does every
     * add, replace or remove made by the refresh task.
     */
    private final Map<String, PooledDataSource> ds = new ConcurrentHashMap<String, PooledDataSource>();//dbid,datasoure
    /**
     * Read-only view over ds returned by getAllDataSourceMap. As a view it reflects later puts and
     * removes rather than holding a snapshot.
     */
    private Map<String, PooledDataSource> unmodifydatasouceMap = java.util.Collections.unmodifiableMap(ds);
    /**
     * Index from a data source type to the dbids of that type, kept by addPooledDataSource and
     * removePooledDataSource. The lists are CopyOnWriteArrayList so readers need no lock.
     */
    private Map<String/* type */, List<String>/*dbids*/> typeDbidMap = new ConcurrentHashMap<String, List<String>>();
    /**
     * Guards the check-then-put and check-then-remove steps on the typeDbidMap lists.
     */
    private final Object typedbidLock = new Object();
    /**
     * Volatile because ensureInitConfiguration and checkTask use double-checked locking on it. It
     * is set only after the pools exist, so a thread that sees it non-null also finds the pools in
     * ds.
     */
    private volatile Configuration configuration;
    private String xmlPath;
    private String xmlConfigReaderClass;
    private String dynamicDeployment = "false";
    /**
     * Cached parse of dynamicDeployment; true only for the exact string "true".
     */
    private boolean dynamicDeploymentEnabled;
    /**
     * A value above zero turns on the periodic long-running-connection warnings; it is also passed
     * to each new pool.
     */
    private int logWarnConMaxUseTime;
    private String xmlLocalCacheDir;
    private String autoUseFirstDbidWhenNotSet = "false";
    /**
     * When true, getDbid falls back to the configuration's first dbid instead of throwing when no
     * dbid was resolved.
     */
    private boolean autoUseFirstDbidWhenNotSetEnabled;

    public String getAutoUseFirstDbidWhenNotSet() {
        return autoUseFirstDbidWhenNotSet;
    }

    /**
     * The comparison is case-sensitive, so "True" or "1" leave the fallback off.
     */
    public void setAutoUseFirstDbidWhenNotSet(String autoUseFirstDbidWhenNotSet) {
        this.autoUseFirstDbidWhenNotSet = autoUseFirstDbidWhenNotSet;
        this.autoUseFirstDbidWhenNotSetEnabled = "true".equals(autoUseFirstDbidWhenNotSet);
    }

    /**
     * An explicit directory wins. Otherwise it falls back to the directory that holds this class's
     * jar or classes folder, computed once and cached statically. That lookup can return null, and
     * a null parent makes java.io.File resolve the cache file name relative to the working
     * directory.
     */
    private String getXmlLocalCacheDir() {
        if (this.xmlLocalCacheDir != null && this.xmlLocalCacheDir.length() > 0) {
            return xmlLocalCacheDir;
        }
        if (cachedJarPath == null) {
            cachedJarPath = findJarPath();
        }
        return cachedJarPath;
    }

    /**
     * Null or empty input keeps the previous value. A non-empty path has its directory created
     * with mkdirs before it is stored.
     */
    public void setXmlLocalCacheDir(String xmlLocalCacheDir) {
        if (xmlLocalCacheDir != null && xmlLocalCacheDir.length() > 0) {
            java.io.File dir = new java.io.File(xmlLocalCacheDir);
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            this.xmlLocalCacheDir = xmlLocalCacheDir;
        }
    }

    /**
     * Calls this() first so the timeout pool exists and the instance is registered as a listener
     * before the pools are built. Without that, typeDbidMap would miss the pools created here.
     */
    public DynamicDataSource(Configuration configuration, int logWarnConMaxUseTime, String dynamicDeployment) {
        this();
        this.logWarnConMaxUseTime = logWarnConMaxUseTime;
        setDynamicDeployment(dynamicDeployment);
        this.configuration = configuration;
        _createPooledDataSources(configuration);
    }

    /**
     * Sizes the shared timeout object pool by the processor count and registers the instance so
     * its own type index receives every add and remove notification.
     */
    public DynamicDataSource() {
        timeoutObjectPool = new HashTimeoutObjectPool(Runtime.getRuntime().availableProcessors());
        pooledDataSourceListeners.add(this);
    }

    /**
     * @param logWarnConMaxUseTime the logWarnConMaxUseTime to set
     */
    public void setLogWarnConMaxUseTime(int logWarnConMaxUseTime) {
        this.logWarnConMaxUseTime = logWarnConMaxUseTime;
    }

    /**
     * @return an unmodifiable view of all pooled data sources
     */
    public Collection<PooledDataSource> getAllDataSource() {
        // The view is unmodifiable but live over ds.values(), so it changes as pools are added or
        // removed.
        return Collections.unmodifiableCollection(ds.values());
    }

    public Map<String, PooledDataSource> getAllDataSourceMap() {
        return unmodifydatasouceMap;
    }

    /**
     * The null guard is needed because ConcurrentHashMap rejects null keys with a
     * NullPointerException. An unknown type yields null rather than an empty list. Otherwise the
     * result is a read-only view of the live list.
     */
    public List<String> getDbidsByType(String type) {
        if (type == null) {
            return null;
        }
        List<String> list = typeDbidMap.get(type);
        if (list == null) {
            return null;
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns null when no pool is registered under the dbid.
     */
    public String getConnectionUrl(String dbid) {
        PooledDataSource d = ds.get(dbid);

        if (d != null) {
            return d.getDataSourceConfig().getJdbcUrl();
        }
        return null;
    }

    /**
     * @param dbid
     * @return the dataSouce
     */
    public PooledDataSource getPooledDataSource(String dbid) {
        return ds.get(dbid);
    }
    /**
     * One pool shared by every PooledDataSource this instance creates; destory closes it.
     */
    private final HashTimeoutObjectPool timeoutObjectPool;

    /**
     * Hands back the single shared timeout pool, so every PooledDataSource receives the same
     * instance.
     */
    private TimeoutObjectPool getMinHoldPoolAndIncrementHold() {
        return timeoutObjectPool;
    }

    private void resetTimeoutPoolArray(String poolNumStr) {
    }

    /**
     * Each pool is put into ds before the listeners are notified, because removePooledDataSource
     * reads ds to decide what to drop. A listener that throws is logged and does not stop the loop
     * or the remaining notifications.
     */
    private void _createPooledDataSources(Configuration configuration) {
        this.resetTimeoutPoolArray(configuration.getTimeoutPools());
        for (DataSourceConfig config : configuration.getAllDataSourceConfig()) {
            PooledDataSource np = new PooledDataSource(config.getDbid(), configuration, this.getMinHoldPoolAndIncrementHold(), logWarnConMaxUseTime);
            this.ds.put(config.getDbid(), np);
            //新建好之后才putlist
            for (PooledDataSourceListener l : pooledDataSourceListeners) {
                try {
                    l.addPooledDataSource(np);
                } catch (Exception ex) {
                    LogUtil.getLog().error("", ex);
                }
            }
        }
    }

    /**
     * CopyOnWriteArrayList lets the notification loops iterate while listeners are added or
     * removed on another thread, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<PooledDataSourceListener> pooledDataSourceListeners = new CopyOnWriteArrayList<PooledDataSourceListener>();

    /**
     * Registers the listener first and then forces initialization, so a listener added before
     * first use gets addPooledDataSource for every initial pool. Once a configuration exists the
     * init returns at once, so pools created earlier are not replayed to the new listener. An init
     * failure is only logged.
     */
    public void addPooledDataSourceListener(PooledDataSourceListener l) {
        pooledDataSourceListeners.add(l);
        try {
            this.ensureInitConfiguration();
        } catch (SQLException ex) {
            LogUtil.getLog().error("init Configuration error!", ex);
        }
    }

    /**
     * The instance itself cannot be removed, since its type index depends on these notifications.
     */
    public void removePooledDataSourceListener(PooledDataSourceListener l) {
        if (l != this) {
            pooledDataSourceListeners.remove(l);
        }
    }

    /**
     * Returns a snapshot array; later registrations do not show up in it.
     */
    public PooledDataSourceListener[] getPooledDataSourceListeners() {
        return this.pooledDataSourceListeners.toArray(new PooledDataSourceListener[]{});
    }
    private static Key key;

    /**
     * Lazily loads the key, once per JVM, from a resource named "key" resolved relative to this
     * class's package, using double-checked locking on the class. Any load failure surfaces as an
     * SQLException; because key stays null, the next call tries again.
     */
    private static Key getKey() throws SQLException {
        if (key == null) {
            synchronized (DynamicDataSource.class) {
                if (key == null) {
                    try {
                        key = DBCryptoUtil.readKeyFromURL(DynamicDataSource.class.getResource("key"));
                    } catch (Exception ex) {
                        throw new SQLException(ex);
                    }
                }
            }
        }
        return key;
    }

    /**
     * Starts the refresh task first, when enabled, before any config exists, so checkTask can
     * still build the pools later if this load fails. The local cache is tried before xmlPath, and
     * only text fetched from xmlPath is written back to the cache. Pools are created before
     * this.configuration is assigned. On failure configuration stays null, so the next call
     * retries.
     */
    private void ensureInitConfiguration() throws SQLException {
        this.initCheckConfigTask();
        if (this.configuration == null) {
            // Without a configuration from the constructor and without xmlPath there is nothing to
            // load from.
            if (this.xmlPath == null) {
                throw new SQLException("xmlPath is null");
            }
            synchronized (this) {
                if (this.configuration == null) {
                    try {
                        //先从缓存的文件中读取
                        Configuration conf = this.newLocalConfiguration();
                        //如果没有，再尝试从xmlPath读取
                        if (conf == null) {
                            XmlConfigReader xmlReader = getXmlConfigReader();
                            // If the reader returns null, the read below throws a
                            // NullPointerException, which the catch turns into an SQLException.
                            StringReader stringReader = xmlReader.getReader(this.xmlPath);
                            // The text is drained into a string so it can be parsed and then
                            // written to the cache through two fresh StringReaders.
                            StringBuilder buf = new StringBuilder();
                            int ch;
                            while ((ch = stringReader.read()) != -1) {
                                buf.append((char) ch);
                            }
                            Configuration c = Configuration.newConfiguration(new StringReader(buf.toString()));
                            if (c != null) {
                                conf = c;
                                // storeFile writes only when dynamic deployment is enabled.
                                storeFile(new StringReader(buf.toString()));
                            }
                        }
                        if (conf == null) {
                            throw new Exception(new StringBuilder("can not load configuration from path:").append(xmlPath).toString());
                        }
                        _createPooledDataSources(conf);
                        this.configuration = conf;

                    } catch (Exception ex) {
                        throw new SQLException(ex);
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless dynamic deployment is on. Otherwise it writes the text line by line to
     * xmlFileName in getXmlLocalCacheDir as UTF-8; println ends each line with the platform line
     * separator.
     */
    private void storeFile(Reader r) throws IOException {
        if (!dynamicDeploymentEnabled) {
            return;
        }
        // xmlFileName is a static field, so this lock orders writes across all instances and
        // against the reads in newLocalConfiguration.
        synchronized (xmlFileName) {
            BufferedReader br = new BufferedReader(r);
            PrintWriter pw = new PrintWriter(new java.io.File(getXmlLocalCacheDir(), xmlFileName), "UTF-8");
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    pw.println(line);
                }
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
    }
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Creates at most one scheduled task per instance, using double-checked locking on
     * scheduledFuture under this.
     */
    private void initCheckConfigTask() {
        if (!dynamicDeploymentEnabled) {
            return;
        }
        if (scheduledFuture == null) {
            synchronized (this) {
                if (scheduledFuture == null) {
                    if (scheduledExecutorService == null) {
                        // One worker thread is enough because there is only one periodic task.
                        scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable r) {
                                // Daemon threads do not keep the JVM from exiting; the sequence
                                // number makes each thread name unique within this instance.
                                Thread t = new Thread(r, new StringBuilder("Thrad-synchronize-xmlconfig-").append(sequence.incrementAndGet()).toString());
                                t.setDaemon(true);
                                return t;
                            }
                        });
                    }
                    // A scheduled task that throws stops all its later runs, so both methods
                    // called here catch their own exceptions. With a fixed delay, a slow fetch
                    // pushes the next run back: each 30-second wait starts when the previous run
                    // ends.
                    scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            checkTask();
                            logWarningConningMaxUseTime();
                        }
                    }, 30, 30, TimeUnit.SECONDS);//30秒
                }
            }
        }
    }
    /**
     * Per-instance counter used only for worker thread names.
     */
    private AtomicInteger sequence = new AtomicInteger(0);

    /**
     * Does nothing when the threshold is zero or negative. Otherwise each pool logs its own
     * warnings, and any exception is logged so the scheduled task survives.
     */
    public void logWarningConningMaxUseTime() {
        try {
            if (logWarnConMaxUseTime > 0) {
                for (PooledDataSource d : ds.values()) {
                    d.logWarningConningMaxUseTime();
                }
            }
        } catch (Exception ex) {
            LogUtil.getLog().error("", ex);
        }
    }

    /**
     * Re-reads xmlPath and, if it parses, either builds the first configuration or compares each
     * dbid with the live one. For each dbid it checks, in order: new dbid, then changed driver or
     * URL, then changed type, then changed credentials, then changed pool settings. Afterwards it
     * drops dbids that are gone. Any change marks isChange, which triggers writing the fetched
     * text to the local cache.
     */
    private void checkTask() {
        try {
            boolean isChange = false;
            XmlConfigReader xmlReader = getXmlConfigReader();
            StringReader stringReader = xmlReader.getReader(this.xmlPath);
            StringBuilder buf = new StringBuilder();
            int ch;
            while ((ch = stringReader.read()) != -1) {
                buf.append((char) ch);
            }
            // The first reader is used up, so a fresh one over the same text is kept for storeFile
            // at the end.
            stringReader = new StringReader(buf.toString());
            Configuration c = Configuration.newConfiguration(new StringReader(buf.toString()));

            if (c != null) {
                this.resetTimeoutPoolArray(c.getTimeoutPools());

                if (this.configuration != null) {
                    // A changed timeoutPools value only marks a change and copies the value
                    // across.
                    if (!c.propertyEquals("timeoutPools", configuration.getTimeoutPools())) {
                        isChange = true;
                        this.configuration.setTimeoutPools(c.getTimeoutPools());
                    }
                    // Changes are made in place on the live configuration's map instead of
                    // swapping the Configuration, so pools built from this.configuration see the
                    // updated DataSourceConfig.
                    Map<String, DataSourceConfig> oldDsMap = this.configuration.dataSouceConfigMap;
                    Map<String, DataSourceConfig> newDsMap = c.dataSouceConfigMap;
                    for (Map.Entry<String, DataSourceConfig> entry : newDsMap.entrySet()) {
                        DataSourceConfig newnds = entry.getValue();
                        String nid = entry.getKey();
                        DataSourceConfig oldnds = oldDsMap.get(nid);
                        // For a new dbid, the entry is added to the live map first, because the
                        // PooledDataSource constructor is given configuration and nid.
                        if (oldnds == null) {
                            if (LogUtil.getLog().isInfoEnabled()) {
                                LogUtil.getLog().info(new StringBuilder("新增数据源dbid:").append(nid).append("！").toString());
                            }
                            isChange = true;
                            oldDsMap.put(nid, newnds);
                            PooledDataSource np = new PooledDataSource(nid, configuration, this.getMinHoldPoolAndIncrementHold(), logWarnConMaxUseTime);
                            // put returns any previous pool under this dbid. The new pool is
                            // announced before the old one is destroyed and removed. Example: a
                            // dbid of type "mysql" being replaced is already in that type's list,
                            // so the add is skipped. The later remove then sees a different
                            // current pool of the same type and keeps the entry.
                            PooledDataSource replacedDs = this.ds.put(nid, np);
                            //新建好之后才putlist
                            for (PooledDataSourceListener l : pooledDataSourceListeners) {
                                try {
                                    l.addPooledDataSource(np);
                                } catch (Exception ex) {
                                    LogUtil.getLog().error("", ex);
                                }
                            }
                            if (replacedDs != null) {
                                replacedDs.destory();
                                for (PooledDataSourceListener l : pooledDataSourceListeners) {
                                    try {
                                        l.removePooledDataSource(replacedDs);
                                    } catch (Exception ex) {
                                        LogUtil.getLog().error("", ex);
                                    }
                                }
                            }

                            continue;
                        }
                        // A changed driver or URL rebuilds the whole pool with the same
                        // replace-then-announce sequence as above; continue skips the remaining
                        // comparisons.
                        if (!oldnds.driverEquals(newnds)) {
                            if (LogUtil.getLog().isInfoEnabled()) {
                                LogUtil.getLog().info(new StringBuilder("数据源dbid:").append(nid).append(" 连接驱动或连接URL发生改变!").toString());
                            }
                            isChange = true;
                            oldDsMap.put(nid, newnds);
                            PooledDataSource np = new PooledDataSource(nid, configuration, this.getMinHoldPoolAndIncrementHold(), logWarnConMaxUseTime);
                            PooledDataSource replacedDs = this.ds.put(nid, np);
                            //新建好之后才putlist
                            for (PooledDataSourceListener l : pooledDataSourceListeners) {
                                try {
                                    l.addPooledDataSource(np);
                                } catch (Exception ex) {
                                    LogUtil.getLog().error("", ex);
                                }
                            }
                            if (replacedDs != null) {
                                replacedDs.destory();
                                for (PooledDataSourceListener l : pooledDataSourceListeners) {
                                    try {
                                        l.removePooledDataSource(replacedDs);
                                    } catch (Exception ex) {
                                        LogUtil.getLog().error("", ex);
                                    }
                                }
                            }
                            continue;
                        }//if
                        // A changed type only marks a change; the pool is kept as it is.
                        if (!oldnds.propertyEquals("type", newnds.getType())) {
                            isChange = true;
                        }
                        // Old credentials are captured before oldnds is changed, because the pools
                        // inside a PooledDataSource are keyed by DBAuth and the old key is needed
                        // to find the pool to drop.
                        DBAuth au = new DBAuth(oldnds.getUser(), oldnds.getPassword());
                        // Credentials are updated in place and the default auth is pointed at the
                        // new ones. Only the pool keyed by the old credentials is destroyed; pools
                        // under other credentials stay. Because of continue, any pool-setting
                        // change in the same refresh is applied on a later run, when poolEquals
                        // still differs.
                        if (!oldnds.AuthEquals(newnds)) {
                            isChange = true;
                            if (LogUtil.getLog().isInfoEnabled()) {
                                LogUtil.getLog().info(new StringBuilder("数据源dbid:").append(nid).append(" 连接账号或密码发生改变!").toString());
                            }
                            oldnds.setUser(newnds.getUser());
                            oldnds.setPassword(newnds.getPassword());
                            oldnds.setProperties(newnds.getProperties());
                            //移除并销毁旧账号对应的连接池
                            PooledDataSource ds1 = this.ds.get(nid);

                            if (ds1 != null) {
                                ds1.setDefaultAuth(new DBAuth(newnds.getUser(), newnds.getPassword()));

                                ConnectionPool pool = ds1.pools.remove(au);
                                if (pool != null) {
                                    pool.destory();
                                }
                            }
                            continue;
                        }//!AuthEquals

                        // Properties are copied on every pass without marking a change.
                        oldnds.setProperties(newnds.getProperties());
                        // A change in pool settings resizes the existing pools in place instead of
                        // rebuilding them. Each value is read back through
                        // configuration.getAtrribute for this dbid and user, defaulting to 0 or
                        // "".
                        if (!oldnds.poolEquals(newnds)) {
                            isChange = true;
                            if (LogUtil.getLog().isInfoEnabled()) {
                                LogUtil.getLog().info(new StringBuilder("数据源dbid:").append(nid).append(" 池属性发生改变!").toString());
                            }
                            oldnds.setPoolConfig(newnds);
                            PooledDataSource ds1 = this.ds.get(nid);
                            if (ds1 != null) {
                                for (ConnectionPool pool : ds1.pools.values()) {
                                    // Applied to every pool of this dbid, whatever credentials it
                                    // is keyed by, using au's user. au matches the current
                                    // credentials here because the auth comparison above passed.
                                    pool.setMaxPoolSize(this.configuration.getAtrribute(nid, au.getUser(), "maxPoolSize", 0));
                                    pool.setMinPoolSize(this.configuration.getAtrribute(nid, au.getUser(), "minPoolSize", 0));
                                    pool.setCheckoutTimeout(this.configuration.getAtrribute(nid, au.getUser(), "checkoutTimeout", 0));
                                    pool.setMaxIdleTime(this.configuration.getAtrribute(nid, au.getUser(), "maxIdleTime", 0));
                                    pool.setMaxUsedAge(this.configuration.getAtrribute(nid, au.getUser(), "maxUsedAge", 0));
                                    pool.setAutomaticTestTable(this.configuration.getAtrribute(nid, au.getUser(), "automaticTestTable", ""));
                                    pool.setPreferredTestQuery(this.configuration.getAtrribute(nid, au.getUser(), "preferredTestQuery", ""));
                                }
                            }
                        }
                    }//for
                    //移除数据源
                    for (Map.Entry<String, DataSourceConfig> entry : oldDsMap.entrySet()) {
                        String nid = entry.getKey();
                        DataSourceConfig newnds = newDsMap.get(nid);
                        if (newnds == null) {
                            isChange = true;
                            oldDsMap.remove(nid);
                            PooledDataSource removedDs = this.ds.remove(nid);
                            if (removedDs != null) {
                                removedDs.destory();
                                for (PooledDataSourceListener l : pooledDataSourceListeners) {
                                    try {
                                        l.removePooledDataSource(removedDs);
                                    } catch (Exception ex) {
                                        LogUtil.getLog().error("", ex);
                                    }
                                }
                            }
                            if (LogUtil.getLog().isInfoEnabled()) {
                                LogUtil.getLog().info(new StringBuilder("数据源dbid:").append(nid).append(" 被移除!").toString());
                            }
                        }
                    }
                } else {
                    // No configuration yet, because the first load failed or has not run. The
                    // pools are built from the fetched config under the same lock as
                    // ensureInitConfiguration, re-checking so that a load that won the race is not
                    // repeated.
                    synchronized (this) {
                        if (this.configuration == null) {
                            this._createPooledDataSources(c);
                            this.configuration = c;
                            isChange = true;
                        }
                    }
                }
            }
            if (isChange) {
                if (LogUtil.getLog().isInfoEnabled()) {
                    LogUtil.getLog().info("发现数据源配置有改动!");
                }
                // Writes the fetched text to the cache only when something differed from the live
                // configuration.
                storeFile(stringReader);
            }
        } catch (Exception ex) {

            // Only the message is logged. The method never throws, which keeps the schedule alive.
            LogUtil.getLog().error(new StringBuilder("error~~~").append(ex.getMessage()).toString());
        }
    }

    /**
     * Does nothing once a configuration exists. With newThreadRunifNeed true and no readable local
     * cache, the load runs on a new thread so the caller is not held up by a remote fetch;
     * otherwise it runs on the caller's thread. Errors are logged, not thrown.
     * newLocalConfiguration returns null whenever dynamic deployment is off, so the flag alone
     * then picks the thread.
     */
    public void initConfig(boolean newThreadRunifNeed) {
        if (this.configuration == null) {
            if (newThreadRunifNeed && this.newLocalConfiguration() == null) {
                //启动线程读取配置信息
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ensureInitConfiguration();
                        } catch (SQLException ex) {
                            LogUtil.getLog().error("", ex);
                        }
                    }
                }).start();

            } else {
                try {
                    ensureInitConfiguration();
                } catch (SQLException ex) {
                    LogUtil.getLog().error("", ex);
                }
            }
        }
    }

    /**
     * Returns null when the cache file is absent or is not a regular file.
     */
    private Reader newLocalConfigurationReader() throws IOException {
        java.io.File f = new java.io.File(this.getXmlLocalCacheDir(), xmlFileName);
        if (f.exists() && f.isFile()) {
            return new java.io.FileReader(f);
        }
        return null;
    }

    /**
     * Returns null when dynamic deployment is off, when there is no cache file, or when reading or
     * parsing fails (logged). The reader is closed in finally. The xmlFileName lock keeps it from
     * reading a file that storeFile is still writing.
     */
    private Configuration newLocalConfiguration() {
        if (!dynamicDeploymentEnabled) {
            return null;
        }
        try {
            synchronized (xmlFileName) {
                Reader reader = this.newLocalConfigurationReader();
                if (reader == null) {
                    return null;
                } else {
                    try {
                        return Configuration.newConfiguration(reader);
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.getLog().error("", ex);
            return null;
        }
    }

    /**
     * The DriverManager settings are global to the JVM. Each of these methods forces
     * initialization first so a load failure surfaces here as well.
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        ensureInitConfiguration();
        return DriverManager.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        ensureInitConfiguration();
        DriverManager.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        ensureInitConfiguration();
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        ensureInitConfiguration();
        return DriverManager.getLoginTimeout();
    }

    /**
     * After initializing, unwrap always returns null and isWrapperFor always returns false.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        ensureInitConfiguration();
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        ensureInitConfiguration();
        return false;
    }

    /**
     * The null dbid is rejected explicitly, because ConcurrentHashMap.get(null) would otherwise
     * throw a NullPointerException.
     */
    public Connection getConnection(String dbid, String username, String password) throws SQLException {
        ensureInitConfiguration();
        if (dbid == null) {
            throw new SQLException("unknown datasouce id! dbid is null!");
        }

        PooledDataSource polldataSouce = ds.get(dbid);
        if (polldataSouce == null) {
            throw new SQLException(new StringBuilder("unknown datasouce id! dbid:").append(dbid).toString());
        }
        return polldataSouce.getConnection(username, password);
    }

    /**
     * Finds the current dbid from the configured class and static method, or from DBID.get() when
     * no usable class is set. Any reflection failure is wrapped in an SQLException. A null result
     * falls back to the configuration's first dbid when autoUseFirstDbidWhenNotSet is on, and
     * otherwise throws.
     */
    protected String getDbid(Configuration configuration) throws SQLException {
        String id = null;
        try {
            String className = configuration.getDbidGetClass();
            String method = configuration.getDbidStaticMethd();
            Class<?> dbidClass = configuration.getDbidClass();
            // The class is loaded only when none is cached yet and both names are non-empty.
            // Naming DBID itself skips loading and goes straight to DBID.get().
            if (dbidClass == null && className != null && className.length() > 0 && method != null && method.length() > 0 && !DBID.class.getName().equals(className)) {
                try {
                    dbidClass = Class.forName(className);
                    // Caching the class on the configuration means Class.forName runs once, not on
                    // every connection request.
                    configuration.setDbidClass(dbidClass);
                } catch (ClassNotFoundException ex) {
                    // A missing class is logged at debug level and leaves dbidClass null, so the
                    // DBID fallback below applies.
                    LogUtil.getLog().debug(new StringBuilder("can not find class:").append(className).append(" use default: DBID.class").toString(), ex);
                }

            }
            if (dbidClass == null) {
                dbidClass = DBID.class;
                id = DBID.get();
            } else {
                // getMethod finds only a public no-argument method. Passing the Class object as
                // the target works only for a static method; an instance method would fail with an
                // IllegalArgumentException.
                Method m = dbidClass.getMethod(method);
                Object obj = m.invoke(dbidClass);
                if (obj != null) {
                    id = obj.toString();
                }
            }
        } catch (Exception ex) {
            throw new SQLException("获取dbid异常! ", ex);
        }

        if (id != null) {
            return id;
        }
        if (autoUseFirstDbidWhenNotSetEnabled) {
            return configuration.getFistDbid();
        } else {
            throw new SQLException("dbid未设置,getconnection 前请先设置dbid!");
        }
    }

    public Connection getConnection(String dbid) throws SQLException {
        ensureInitConfiguration();
        PooledDataSource polldataSouce = ds.get(dbid);
        if (polldataSouce == null) {
            throw new SQLException(new StringBuilder("unknown datasouce id! dbid:").append(dbid).toString());
        }
        return polldataSouce.getConnection();
    }

    /**
     * Resolves the dbid through getDbid, then uses the explicit-credential lookup.
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        ensureInitConfiguration();
        return getConnection(getDbid(configuration), username, password);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Same dbid resolution, then the pool's default credentials.
        ensureInitConfiguration();
        return getConnection(getDbid(configuration));
    }
    /**
     * Static, filled in on first need and shared by every instance.
     */
    private static String cachedJarPath;

    /**
     * Returns the directory that contains this class's code location, or null when any step of the
     * lookup is missing.
     */
    private static String findJarPath() {
        // trying to find path of the currently loaded jar
        ProtectionDomain pd = DynamicDataSource.class.getProtectionDomain();
        if (pd == null) {
            return null;
        }
        CodeSource cs = pd.getCodeSource();
        if (cs == null) {
            return null;
        }
        URL url = cs.getLocation();
        if (url == null) {
            return null;
        }
        String result = url.toString();
        // normalization
        if (!result.endsWith(".jar")) {
            if (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        // removing the last path segment
        result = result.substring(0, result.lastIndexOf('/'));
        try {
            // Turns the file: URI into a platform path. A URISyntaxException is logged and yields
            // null.
            return new java.io.File(new URI(result)).getAbsolutePath();
        } catch (URISyntaxException e) {
            LogUtil.getLog().error("", e);
        }
        return null;
    }

    /**
     * Returns the whole content with each line ended by '\n'. It returns null for a null path, and
     * for a path found neither as a file nor through the servlet context.
     */
    static StringBuffer getReaderBufer(String filePath) throws IOException {
        if (filePath != null) {
            if (filePath.startsWith("classpath:")) {
                String path = filePath.substring("classpath:".length()).trim();
                // The leading slash makes getResource resolve from the classpath root instead of
                // this class's package. Example: "classpath: conf/db.xml" becomes "/conf/db.xml".
                if (!path.startsWith("/")) {
                    path = new StringBuilder("/").append(path).toString();
                }
                java.net.URL url = DynamicDataSource.class.getResource(path);
                if (url == null) {
                    throw new IOException(new StringBuilder("can not find the file ").append(path).append(" in the classpath!").toString());
                }
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(url.openStream(), "UTF-8"));
                try {
                    StringBuffer buf = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        buf.append(line).append('\n');
                    }
                    return buf;
                } finally {
                    br.close();
                }
            } else if (filePath.startsWith("http://")) {
                URL url = new URL(filePath);

                // Bypasses proxies and caches and bounds the wait with a 6-second connect timeout
                // and a 10-second read timeout.
                java.net.URLConnection urlCon = url.openConnection(Proxy.NO_PROXY);
                urlCon.setUseCaches(false);
                urlCon.setConnectTimeout(6000);
                urlCon.setReadTimeout(10000);
                urlCon.connect();
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(urlCon.getInputStream(), "UTF-8"));
                StringBuffer buf = new StringBuffer();
                try {
                    String line;
                    int index = 0;
                    while ((line = br.readLine()) != null) {
                        // the first line must be the marker line, the rest are AES encrypted lines
                        if (index == 0) {
                            index++;
                            // The first line must equal this fixed marker; any other first line
                            // rejects the whole response.
                            if (line.equals("ae38dce3213450900876368a9d627c84")) {
                                continue;
                            } else {
                                throw new IOException(new StringBuilder("invalid url!").append(filePath).toString());
                            }
                        }
                        try {
                            // Each remaining line is decrypted on its own with the lazily loaded
                            // key. Any failure, including a key load error, reaches the caller as
                            // an IOException.
                            line = DBCryptoUtil.decrypt(line, "UTF-8", getKey(), "AES");
                            buf.append(line).append('\n');
                        } catch (Exception ex) {
                            if (ex instanceof IOException) {
                                throw (IOException) ex;
                            } else {
                                throw new IOException(ex);
                            }
                        }
                    }
                    return buf;
                } finally {
                    br.close();
                }

            } else {
                java.io.File f = new java.io.File(filePath);
                if (f.exists() && f.isFile()) {
                    java.io.BufferedReader br = null;
                    StringBuffer buf = new StringBuffer();
                    // The file is read as UTF-8.
                    br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8"));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            buf.append(line).append('\n');
                        }
                    } finally {
                        br.close();
                    }
                    return buf;
                } else {
                    if (servletContext != null) {
                        try {
                            // Asks the servlet context for the resource through reflection and
                            // returns null when it has none. Any failure is wrapped in an
                            // IOException.
                            URL url = (URL) servletContext.getClass().getMethod("getResource", String.class).invoke(servletContext, filePath);
                            if (url == null) {
                                return null;
                            }
                            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(url.openStream(), "UTF-8"));
                            try {
                                StringBuffer buf = new StringBuffer();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    buf.append(line).append('\n');
                                }
                                return buf;
                            } finally {
                                br.close();
                            }
                        } catch (Exception ex) {
                            throw new IOException(ex);
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Held as Object and called through reflection, so this class needs no servlet type at compile
     * time. It is static, so it is shared by every instance.
     */
    static Object servletContext = null;
    /**
     * Name of the local cache file, also used as the lock for reading and writing that file.
     */
    private static String xmlFileName = "dynamicDbConfig.xml";
    private XmlConfigReader xmlConfigReader;

    /**
     * Adapts getReaderBufer to a StringReader and passes a null result through.
     */
    private XmlConfigReader newXmlConfigReader() {
        return new XmlConfigReader() {
            @Override
            public StringReader getReader(String filePath) throws IOException {
                StringBuffer buf = getReaderBufer(filePath);
                if (buf == null) {
                    return null;
                }
                return new StringReader(buf.toString());
            }
        };
    }

    /**
     * Lazily creates the default reader; a reader set earlier through a setter is used as is.
     */
    public XmlConfigReader getXmlConfigReader() {
        XmlConfigReader reader;
        if (xmlConfigReader == null) {
            reader = newXmlConfigReader();
            this.xmlConfigReader = reader;
        } else {
            reader = xmlConfigReader;
        }
        return reader;
    }

    public void setXmlConfigReader(XmlConfigReader xmlConfigReader) {
        this.xmlConfigReader = xmlConfigReader;
    }

    public String getXmlConfigReaderClass() {
        return xmlConfigReaderClass;
    }

    /**
     * Creates the reader through its public no-argument constructor; a class that is not an
     * XmlConfigReader fails with a ClassCastException. The name is stored only after that
     * succeeds.
     */
    public void setXmlConfigReaderClass(String xmlConfigReaderClass) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        this.setXmlConfigReader((XmlConfigReader) Class.forName(xmlConfigReaderClass).newInstance());
        this.xmlConfigReaderClass = xmlConfigReaderClass;

    }

    /**
     * Stops the shared timeout pool, cancels the refresh task with interruption, shuts down its
     * executor, and destroys every pool before emptying ds.
     */
    public void destory() {
        this.timeoutObjectPool.close();
        this.pooledDataSourceListeners.clear();
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            // shutdown refuses new tasks and shutdownNow then interrupts a run in progress.
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }

        for (PooledDataSource d : ds.values()) {
            d.destory();
            for (PooledDataSourceListener l : pooledDataSourceListeners) {
                try {
                    l.removePooledDataSource(d);
                } catch (Exception ex) {
                    LogUtil.getLog().error("", ex);
                }
            }
        }
        ds.clear();
    }

    /**
     * @return the xmlPath
     */
    public String getXmlPath() {
        return xmlPath;
    }

    /**
     * @param xmlPath the xmlPath to set
     */
    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    /**
     * @return the dynamicDeployment
     */
    public String getDynamicDeployment() {
        return dynamicDeployment;
    }

    /**
     * @param dynamicDeployment the dynamicDeployment to set
     */
    public void setDynamicDeployment(String dynamicDeployment) {
        // Only the exact string "true" enables it. initCheckConfigTask, storeFile and
        // newLocalConfiguration read the cached flag, so set it before first use.
        this.dynamicDeployment = dynamicDeployment;
        this.dynamicDeploymentEnabled = "true".equals(dynamicDeployment);
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void addPooledDataSource(PooledDataSource dataSource) throws Exception {
        // Creates the list on first use of a type and skips a dbid already listed, so a replaced
        // pool does not add a duplicate.
        synchronized (this.typedbidLock) {
            List<String> list = this.typeDbidMap.get(dataSource.getType());
            if (list == null) {
                list = new CopyOnWriteArrayList<String>();
                this.typeDbidMap.put(dataSource.getType(), list);
            }
            if (!list.contains(dataSource.getDbid())) {
                list.add(dataSource.getDbid());
            }
        }
    }

    @Override
    public void removePooledDataSource(PooledDataSource dataSource) throws Exception {

        synchronized (this.typedbidLock) {
            // A dbid still served by another pool of the same type stays listed.
            PooledDataSource current = this.ds.get(dataSource.getDbid());
            if (current != null && current != dataSource && dataSource.getType().equals(current.getType())) {
                return;
            }
            // Otherwise the dbid is dropped. A list that becomes empty is removed, so
            // getDbidsByType returns null for a type with no dbids left.
            List<String> list = this.typeDbidMap.get(dataSource.getType());
            if (list != null) {
                list.remove(dataSource.getDbid());
                if (list.isEmpty()) {
                    this.typeDbidMap.remove(dataSource.getType());
                }
            }
        }
    }
}
