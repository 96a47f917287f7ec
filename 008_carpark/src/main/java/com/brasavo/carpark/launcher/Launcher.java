/*
 * Starts the carpark application on an Equinox OSGi runtime and shuts it down again. main reads
 * the optional conf/carpark.conf under the home directory, copies a few settings into system
 * properties and may create a splash UI; start then takes an exclusive lock file, sets the
 * framework properties (including an osgi.bundles list built by scanning the plugins directory),
 * runs EclipseStarter by reflection and fails if any non-fragment bundle is not ACTIVE.
 * findHomeDir caches the home directory, and every other directory helper builds on it and creates
 * its folder on demand. exit stops the framework, releases the lock, runs a caller's final action
 * and ends the JVM, while on Windows an optional background thread registers the executable for
 * auto run through REG commands.
 */
package com.brasavo.carpark.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * All launcher state lives in static fields: main and start fill them, and exit and the accessors
 * read them later.
 */
public class Launcher {
	
    /**
     * The startup directory.
     */
    private static File startupDir;
    /**
     * The Start SlashUI
     */
    private static SlashUI startSlashUI;
    /**
     * Usage file lock.
     */
    static FileLock fileLock = null;
    /**
     * Usage file random access file.
     */
    static RandomAccessFile lockFile = null;
    /**
     * The eclipse starter class.
     */
    static Class<?> eclipseStarterClass;

    /**
     * Filled together by getEclipseStarterClass and null until it has run, which is why start and
     * exit both call it before invoking any of them.
     */
    static Method EclipseStarter_getSystemBundleContext;
    static Method EclipseStarter_run;
    static Method EclipseStarter_shutdown;

    /**
     * Get the eclipse starter class.
     *
     * @return Class eclipse starter class
     * @throws Exception if error occurs when loading the eclipse starter
     * class from the boot class loader
     */
    static Class<?> getEclipseStarterClass() throws Exception {
        // The class and its three methods are resolved only on the first call; later calls return
        // the cached Class and reuse the cached Method objects.
        if (eclipseStarterClass == null) {
            eclipseStarterClass = Class.forName("org.eclipse.core.runtime.adaptor.EclipseStarter");
            EclipseStarter_getSystemBundleContext = eclipseStarterClass.getMethod("getSystemBundleContext");
            // run takes the framework argument array and a Runnable; start passes null for the
            // Runnable.
            EclipseStarter_run = eclipseStarterClass.getMethod("run", new Class[] {String[].class, Runnable.class});
            EclipseStarter_shutdown = eclipseStarterClass.getMethod("shutdown");
        }
        return eclipseStarterClass;
    }

    /**
     * Find the configuration directory.
     *
     * @return File configuration directory.
     */
    private static File findConfDir() {
        // With a null home directory, File(null, "conf") resolves against the working directory;
        // mkdir creates one level only, so the parent must already exist.
        File conf = new File(Launcher.findHomeDir(), "conf");
        if (!conf.exists() || !conf.isDirectory()) {
            conf.mkdir();
        }
        return conf;
    }

    /**
     * Get the StartSlashUI
     */
    public static SlashUI getStartSlashUI() {
        return startSlashUI;
    }
    
    /** 
     * Get the StopSlashUI
     */
    public static SlashUI getStopSlashUI() {
    	// No stop UI is provided; this always returns null.
    	return null;
    }
    
    
    /**
	 * Find the home(boot) directory, which is the parent of the directory
	 * that contains the launcher code.
	 *
	 * @return the home directory, or null if it cannot be determined
	 */
	static File findHomeDir()
	{
	    // Resolved once and cached; while startupDir stays null, each call repeats the lookup.
	    if (startupDir == null) {
	        ProtectionDomain pd = Launcher.class.getProtectionDomain();
	        if (pd == null) {
	            // Should never reach here.
	            return null;
	        }
	        CodeSource cs = pd.getCodeSource();
	        if (cs == null) {
	            // Should never reach here.
	            return null;
	        }
	        // The location of the jar or class folder the launcher was loaded from.
	        URL url = cs.getLocation();
	        if (url == null) {
	            // Should never reach here.
	            return null;
	        }
	        String result = url.toString();
	        // Example: "file:/opt/app/lib/launcher.jar" loses the jar name to give
	        // "file:/opt/app/lib", then the step up gives "file:/opt/app"; a class folder
	        // "file:/opt/app/bin/" loses the slash and "/bin" to give "file:/opt/app", then the
	        // step up gives "file:/opt".
	        if (result.endsWith(".jar")) {
	            // Remove the jar file name.
	            result = result.substring(0, result.lastIndexOf('/'));
	        } else {
	            // Remove trailing '/'.
	            if (result.endsWith("/")) {
	                result = result.substring(0, result.length() - 1);
	            }
	            // Remove trailing '/bin'.
	            if (result.endsWith("/bin")) {
	                result = result.substring(0, result.lastIndexOf('/'));
	            }
	        }
	        // Go up to the parent directory.
	        result = result.substring(0, result.lastIndexOf('/'));
	        if (result == null) {
	            // Should never reach this.
	            throw new RuntimeException("Can not find the app boot path.");
	        }
	        // Make sure the first character is lowercase.
	        if (Character.isUpperCase(result.charAt(0))) {
	            // Only the first character is lowered; for the usual "file:" URL it is already
	            // lowercase and nothing changes.
	            char[] chars = result.toCharArray();
	            chars[0] = Character.toLowerCase(chars[0]);
	            result = new String(chars);
	        }
	        try {
	            // File(URI) accepts only an absolute file-scheme URI with no authority, query or
	            // fragment, and throws IllegalArgumentException otherwise; on URISyntaxException
	            // startupDir stays null, so a later call tries again.
	            startupDir = new File(new URI(result));
	            // Set a system property 'CARPARK_HOME' to let other components know about it.
	            System.setProperty("CARPARK_HOME", startupDir.getAbsolutePath());
	        } catch (URISyntaxException e) {
	            // Should never happen.
	            RuntimeException ex = new RuntimeException(e);
	        }
	    }
	    // This may be null after the early returns; the directory helpers then pass null as the
	    // File parent, so their folders resolve against the working directory.
	    return startupDir;
	}
    /**
     * Main method.
     *
     * @param args arguments form the command line.
     */
    public static void main(String[] args) throws Exception {
        // 启动对象类
        System.setProperty("parking.launcher.class", Launcher.class.getName());
        
        // Load configuration file.
        final Properties conf = new Properties();
        // The configuration file is optional; when it is missing, conf stays empty and every
        // lookup below falls back to its default.
        File carparkconf = new File(findConfDir(), "carpark.conf");
        if (carparkconf.exists() && carparkconf.isFile()) {
            FileInputStream in = new FileInputStream(carparkconf);
            try {
                conf.load(in);
            } finally {
                in.close();
            }
        }
        // Enable or disable logo.
        if (conf.getProperty("no_logo") != null) {
            // Copied through unchanged so code started inside the framework can read it as a
            // system property.
            System.setProperty("no_logo", conf.getProperty("no_logo"));
        }
        // Show slash UI.
        boolean startGui = Boolean.parseBoolean(conf.getProperty("startGui", "true"));
        // The default is "true"; Boolean.parseBoolean treats any value other than a
        // case-insensitive "true" as false.
        if (startGui) {
            System.setProperty("startGui", "true");
            startSlashUI = new DefaultSlashUI();
        } else {
            System.setProperty("startGui", "false");
            // Headless mode keeps AWT from opening windows when there is no splash UI.
            System.setProperty("java.awt.headless", "true");
        }
        // Use 32bit or 64bit database?
        boolean useDb32 = Boolean.parseBoolean(conf.getProperty("useDb32", "false"));
        // sun.arch.data.model gives the JVM's bitness; when the property is absent it counts as
        // "32", which forces useDb32 to true.
        boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
        if (os32) {
            useDb32 = true;
        }
        System.setProperty("useDb32", String.valueOf(useDb32));
            
        // Start the system.
        try {
            // start throws when another holder has the lock file or when a bundle fails to become
            // ACTIVE.
            start(conf, args);
        }catch (Exception ex) {
            // With a GUI, show the error and exit; otherwise rethrow it.
            if (startGui && startSlashUI != null) {
                // The message carries only the exception's getMessage, which for bundle failures
                // is the list built in start.
                String message = new StringBuilder("Sorry! A fatal error occurred during startup！\nException information:\n").append(ex.getMessage()).toString();
                String title = "Startup error";
                // await is called on each returned object in turn, so the alert comes before
                // disposal and both come before System.exit.
                startSlashUI.alert(message, title).await();
                startSlashUI.disposeWindow().await();
                System.exit(-1);
            } else {
                throw ex;
            }
        }
    }
        

    /**
     * Start the server.
     *
     * @param args arguments from command line.
     */
    private static void start(final Properties conf, String[] args) throws Exception {
        // Try require start system lock
        boolean rt = canLaunch();
        // false means tryLock found runtime.lock already locked by another holder.
        if (rt) {
            // Setup slash UI
            if (startSlashUI != null) {
                // The window is shown before initProperty, because setInitbundles reports the
                // plugin count to it.
                startSlashUI.showSlashWindow(conf.getProperty("LookAndFeel")).await();
            }
            // Start eclipse runtime
            initProperty(conf);
            Class<?> startClass = getEclipseStarterClass();
            // For a static method the receiver is ignored, so passing the Class works; the
            // command-line args go to the framework.
            EclipseStarter_run.invoke(startClass, new Object[] {args, null});
            // The system bundle context is read only after run has returned, once the framework is
            // up.
            BundleContext context = (BundleContext) EclipseStarter_getSystemBundleContext.invoke(startClass);
            Bundle[] bundleList = context.getBundles();
            // Check bundles and report errors
            String fragmentKeyWord = conf.getProperty("fragment.keyword", ".fragment.");
            LinkedList<String> errlist = new LinkedList<String>();
            for (Bundle b : bundleList) {
                // Bundles whose symbolic name contains the fragment keyword are skipped, since
                // OSGi fragments never reach the ACTIVE state.
                if (b.getSymbolicName().indexOf(fragmentKeyWord) == -1) {
                    int state = b.getState();
                    if (state != Bundle.ACTIVE) {
                        errlist.add(b.getSymbolicName());
                    }
                }
            }
            if (!errlist.isEmpty()) {
                StringBuilder sbr = new StringBuilder(128);
                sbr.append("Unable to start the following modules:\n");
                for (String s : errlist) {
                    sbr.append("start up").append(s).append(" Exception!\n");
                }
                // Propagates to main, which shows it in the splash alert or rethrows it.
                throw new Exception(sbr.toString());
            }
            
            System.out.println("carpark system has been launched!");
            
            // Locale.US keeps the lowercasing independent of the default locale, for example the
            // Turkish dotless i.
            boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win");
            // autoRun must equal "true" exactly after trimming, so unlike startGui this check is
            // case-sensitive.
            if (isWindows && "true".equals(conf.getProperty("autoRun", "false").trim())){
            	//获取启动exe全路径
            	new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs on its own thread so the registry commands, each waited on for up
						// to a second, do not hold up start; the value name is "carpark" and its
						// data is home/carpark.exe.
						setAutoRun(new File(findHomeDir(), "carpark.exe").getAbsolutePath(), "carpark", true);
					}}).start();
            }
        } else {
            // Reached only when canLaunch returned false.
            throw new Exception("The system has started! Please do not restart!");
        }
    }

    // Stop Lock
    private static Object stopLock = new Object();
    /**
             * 关闭系统的方法
     *
     * @param run 当退出前是最后被调用的动作；主要是关闭或者释放资源；释放所有被锁定的文件
     */
    public static void exit(Runnable run) {
        // Only one exit sequence runs at a time; a later caller blocks while the first one ends
        // the JVM.
        synchronized (stopLock) {
            System.out.println("Closing application...");
            try {
                System.out.println("Closing all plugins...");
                Object startClass = getEclipseStarterClass();
                // Loading the starter class here makes the reflected methods available even if
                // start never ran; a failure is printed and the lock release below still runs.
                EclipseStarter_shutdown.invoke(startClass);
                System.out.println("All plugins have been closed");
            } catch (Throwable e) {
                System.err.println("An error occurred when stopping the equinox container: ");
                e.printStackTrace();
            }
            // Release system mark
            try {
                // Each release step has its own catch, so a failure in one does not skip the next.
                if (fileLock != null && fileLock.isValid()) {
                    fileLock.release();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                if (lockFile != null) {
                    lockFile.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Executing the last task
            try {
                // run is the caller's last action; the finally exits with status 0 even if it
                // throws.
                if (run != null) {
                    run.run();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                System.out.println("Ready to exit the application");
                System.exit(0);
            }
        }
    }
    
    
    /////////////////////////////
    //
    //          Runtime
    //
    /////////////////////////////
    /**
     * @return /local
     */
    private static File findLocalDir() {
        // Created on demand with a single-level mkdir directly under the home directory.
        File findLocalDir = new File(findHomeDir(), "local");
        if (!findLocalDir.exists() || !findLocalDir.isDirectory()) {
            findLocalDir.mkdir();
        }
        return findLocalDir;
    }

    /**
     * @return /local/logs
     */
    private static File findLogsDir() {
        File logs = new File(findLocalDir(), "logs");
        if (!logs.exists() || !logs.isDirectory()) {
            logs.mkdir();
        }
        return logs;
    }
    
    
    /**
     * @return /local/runtime/osgi
     */
    private static File findOsgiCacheDir() {
        // runtime/osgi is two levels deep, so mkdirs is used to create both.
        File osgiDir =  new File(findLocalDir(), "runtime/osgi");
        if (!osgiDir.exists() || !osgiDir.isDirectory()) {
            osgiDir.mkdirs();
        }
        return osgiDir;
    }

    
    /**
     * 同一目录只能允许一个实例
     * @return if true or return false
     */
    private static boolean canLaunch() {
        // The lock file lives in local/runtime, so only one running instance per installation
        // directory can hold it.
        File runtimeFile = new File(findLocalDir(), "runtime");
        if (!runtimeFile.exists() || !runtimeFile.isDirectory()) {
            runtimeFile.mkdirs();
        }
        File fileLockPath = new File(runtimeFile, "runtime.lock");
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fileLockPath, "rw");
            FileChannel fc = raf.getChannel();
            // tryLock returns null when another process holds an overlapping lock on the file.
            FileLock lock = fc.tryLock();
            if (lock == null) {
                raf.close();
                return false;
            }
            // The lock and file are kept open in static fields for the life of the process; exit
            // releases and closes them.
            fileLock = lock;
            lockFile = raf;
        } catch (IOException e) {
            // An IOException while opening or locking is printed, and the method still returns
            // true, so the launch goes ahead without a held lock.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 启动osgi框架的参数设置
     *
     * @param conf properties loaded from carpark.conf.
     * @throws Exception e
     */
    private static void initProperty(Properties conf) throws Exception {
    	
    	// 先删除上次启动残留的启动日志
        try {
            // The previous run's log is removed before the framework is told below to write to the
            // same path; a failure to delete is ignored.
            File f = new File(findLogsDir(), "launcher.log");
            if (f.exists() && f.isFile()) {
                f.delete();
            }
        } catch (Throwable ex) {
        }
        
        // These keys are Equinox framework properties; with osgi.framework.useSystemProperties set
        // to true, the framework reads its settings from the system properties set below.
        String PROP_BUNDLES = "osgi.bundles";
        String PROP_BUNDLES_STARTLEVEL = "osgi.bundles.defaultStartLevel";
        String PROP_SYSPATH = "osgi.syspath";
        String PROP_LOGFILE = "osgi.logfile";
        String PROP_NOSHUTDOWN = "osgi.noShutdown";
        String PROP_IGNOREAPP = "eclipse.ignoreApp";
        String DEFAULT_BUNDLES_STARTLEVEL = "4";
        String USING_SYSTEM_PROPERTIES_KEY = "osgi.framework.useSystemProperties";
        String PROP_INSTALL_AREA = "osgi.install.area";
        String PROP_PLUGINS_DIRNAME = "plugins";
        String PROP_CONFIG_AREA = "osgi.configuration.area";
        String PROP_CONIFG_BUNDLE_PARENT = "org.osgi.framework.bundle.parent";
        // 设置OSGI日志文件
        System.setProperty(PROP_LOGFILE, new File(findLogsDir(), "launcher.log").getAbsolutePath());
        // 设置OSGI配置目录
        System.setProperty(PROP_CONFIG_AREA, findOsgiCacheDir().getAbsolutePath());
        // 设置使用系统属性
        System.setProperty(USING_SYSTEM_PROPERTIES_KEY, "true");
        // 设置org.osgi.framework.bundle.parent
        System.setProperty(PROP_CONIFG_BUNDLE_PARENT, conf.getProperty(PROP_CONIFG_BUNDLE_PARENT, "app"));
        // 设置结束不进行关闭框架
        System.setProperty(PROP_NOSHUTDOWN, conf.getProperty(PROP_NOSHUTDOWN, "true"));
        // 设置忽略app
        System.setProperty(PROP_IGNOREAPP, conf.getProperty(PROP_IGNOREAPP, "true"));
        
        // 设置osgi.install.area
        File pluginDir = new File(findHomeDir(), PROP_PLUGINS_DIRNAME);
        // File.toURI adds a trailing slash for an existing directory, so home /opt/app gives
        // "file:/opt/app/plugins/".
        URL pluginsURL = pluginDir.toURI().toURL();
        // A value in carpark.conf replaces the computed install area.
        System.setProperty(PROP_INSTALL_AREA, conf.getProperty(PROP_INSTALL_AREA, pluginsURL.toExternalForm()));
        
        // 设置初始化bundles
        System.setProperty(PROP_SYSPATH, conf.getProperty(PROP_SYSPATH, pluginDir.getAbsolutePath()));
        // Entries from carpark.conf come first; setInitbundles appends the jars it finds in the
        // plugins directory.
        setInitbundles(conf.getProperty(PROP_BUNDLES), pluginDir, conf, PROP_BUNDLES);
        // The default start level 4 applies to entries without their own level, such as "@:start",
        // while "@1:start" starts at level 1.
        System.setProperty(PROP_BUNDLES_STARTLEVEL, conf.getProperty(PROP_BUNDLES_STARTLEVEL, DEFAULT_BUNDLES_STARTLEVEL));
        
        //如果devmode则设置devmode
        String devModeStr = "false";
        // Always published as "false".
        System.setProperty("CARPARK_DEV_MODE", devModeStr);
    }

    /////////////////////////////
    // Property
    /////////////////////////////
    private static Set<String> loadProperty(String value) {
        // LinkedHashSet keeps first-seen order and drops duplicates: " a_, b_ ,a_" gives [a_, b_];
        // a null or blank value gives an empty set.
        Set<String> set = new LinkedHashSet<String>();
        if (value != null && value.trim().length() > 0) {
            String[] parts = value.split(",");
            if (parts != null) {
                for (String s : parts) {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }
    /**
     * 设置osgi.bundles
     *
     * @param propBundles0 bundles already listed in the configuration
     * @param pluginsDir directory scanned for plugin jars
     * @param conf configuration properties
     * @param PROP_BUNDLES name of the system property to set
     * @throws Exception
     */
    private static void setInitbundles(String propBundles0, File pluginsDir, final Properties conf, String PROP_BUNDLES)
            throws Exception {
        // Turning null into "" lets the indexOf check in the filter run without a null test.
        if (propBundles0 == null) {
            propBundles0 = "";
        }
        final String propBundles = propBundles0;
        int pluginCount = 0;
        // TreeSet sorts the file names, so the generated list is alphabetical whatever order
        // listFiles returns.
        final Set<String> bundlesEntries = new TreeSet<String>();
        // By default, jar names starting with org.eclipse.osgi_ (the framework jar) are kept out
        // of the list.
        final Set<String> allUnload = loadProperty(conf.getProperty("parking.all.notloaded.jars.prefix", "org.eclipse.osgi_"));
        final String fragmentKeyWord = conf.getProperty("fragment.keyword", ".fragment.");
        // The filter is used only for its side effects and returns false, so listFiles returns an
        // empty array, which is discarded; if pluginsDir does not exist, listFiles returns null
        // and nothing is added.
        pluginsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                if (pathname.isFile() && (fileName != null && fileName.endsWith(".jar"))) {
                    boolean loaded = true;
                    // This is a substring test against the whole configured string, so any jar
                    // name already appearing in it is skipped.
                    if (propBundles.indexOf(fileName) == -1) {
                        if (loaded) {
                            for (String x : allUnload) {
                                if (fileName.startsWith(x)) {
                                    loaded = false;
                                    break;
                                }
                            }
                        }
                        if (loaded) {
                            bundlesEntries.add(fileName);
                        }
                    }
                }
                return false;
            }
        });
        // 生成bundles字符串
        StringBuilder buffer = new StringBuilder();
        boolean index = false;
        // 第一个启动插件
        String[] firstStart = new String[2];
        // 最后启动的插件
        String[] lastStart = new String[1];
        for (String _bundles : bundlesEntries) {
            // The jar with this prefix is taken out of the sorted order and placed first with
            // start level 1; it still counts as a plugin.
            if(_bundles.startsWith("com.evrovex.framework.log_")){/*设定log插件第一个启动*/
                firstStart[0] = new StringBuilder(_bundles).append("@1:start").toString();
                pluginCount++;
                continue;
            }
            // index records whether an entry has already been written, so commas go only between
            // entries.
            if (!index) {
                index = true;
            } else {
                buffer.append(",");
            }
            buffer.append(_bundles);
            // Fragments get no start directive and are not counted, since fragments cannot be
            // started.
            if(_bundles != null && _bundles.indexOf(fragmentKeyWord) > -1){
                continue;
            }
            buffer.append("@:start");
            pluginCount++;
        }
        // Example with no configured bundles and jars a_1.jar, x.fragment.y.jar and the log jar:
        // buffer is "a_1.jar@:start,x.fragment.y.jar", sb is "<log
        // jar>@1:start,a_1.jar@:start,x.fragment.y.jar", and pluginCount is 2.
        StringBuilder sb = new StringBuilder();
        for (String v : firstStart) {
            if (v == null) {
                continue;
            }
            sb.append(v);
            // The comma follows a first-start entry only when the main list has entries, so no
            // trailing comma is left.
            if (buffer.length() > 0) {
                sb.append(',');
            }
        }
        sb.append(buffer);
        for (String v : lastStart) {
            if (v == null) {
                continue;
            }
            // Each filled last-start slot is added after a comma, and only when sb already has
            // content.
            if (sb.length() > 0) {
                sb.append(',');
                sb.append(v);
            }
        }
        // Configured entries are joined to the generated list with one comma: "foo.jar@2:start"
        // becomes "foo.jar@2:start," followed by sb.
        String pBundles = propBundles.trim();
        if (pBundles.length() > 0) {
            if (!pBundles.endsWith(",")) {
                pBundles = pBundles + ",";
            }
            pBundles = pBundles + sb.toString();
        } else {
            pBundles = sb.toString();
        }
        // 设置总插件数
        if (startSlashUI != null) {
            // The count covers only the start-marked entries, fragments excluded, and is sent to
            // the splash UI.
            startSlashUI.setTotalPlugins(pluginCount);
        }
        // 设置
        System.setProperty(PROP_BUNDLES, pBundles);
    }
    
    /**
     * 设置自动运行
     * @param runPath path of the executable to register
     * @param keyName registry value name
     * @param autoRun whether to enable or disable auto run
     */
    private static void setAutoRun(final String runPath, final String keyName, boolean autoRun) {
    	try {
			// Every failure is caught and printed here, since this runs on a background thread
			// with no caller to report to.
			boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win");
			if (isWindows) {
				setWindowsAutoRun(runPath, keyName, autoRun);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
    }
    
    private static void setWindowsAutoRun(final String runPath, final String keyName, boolean autoRun) throws IOException, InterruptedException {
		File file = new File(runPath);
		// A missing executable leaves the registry untouched.
		if (!file.exists() || !file.isFile()) {
			return;
		}
		final StringBuilder okInfo = new StringBuilder(128);
		final StringBuilder errInfo = new StringBuilder(64);
		String cmd;
		final String keyPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
		cmd = new StringBuilder("REG QUERY ").append(keyPath).append(" /v ").append(keyName).toString();
		final Process process = Runtime.getRuntime().exec(cmd);
		final BufferedReader outin = new BufferedReader(new InputStreamReader(process.getInputStream()));
		final BufferedReader errin = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		// One count per reader thread; reading stdout and stderr at the same time keeps either
		// pipe from filling and stalling REG.
		final CountDownLatch counter = new CountDownLatch(2);
		// Read the registered value from the query output
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String s;
					while ((s = outin.readLine()) != null) {
						s = s.trim();
						// A matching line looks like "carpark    REG_SZ    C:\app\carpark.exe";
						// the trimmed text after REG_SZ, "C:\app\carpark.exe", is the registered
						// path.
						if (s.length() > 0 && s.contains(keyName)) {
							String s1 = "REG_SZ";
							int h = s.indexOf(s1);
							if (h > 0) {
								okInfo.append(s.substring(h + s1.length()).trim());
							}
						}
					}
					// The count drops only when the stream ends normally; after an IOException it
					// does not, and the await below runs until its timeout.
					counter.countDown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		// Collect any error output of the query
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String s;
					while ((s = errin.readLine()) != null) {
						s = s.trim();
						if (s.length() > 0) {
							errInfo.append(s);
						}
					}
					counter.countDown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		try {
			// Waits at most one second; then the streams are closed and the process destroyed even
			// if the readers are still running, so okInfo may be partial.
			counter.await(1, TimeUnit.SECONDS);
		} finally {
			try {
				errin.close();
			} catch (Exception ex0) {
			}
			try {
				outin.close();
			} catch (Exception ex0) {
			}
			try {
				process.destroy();
			} catch (Exception ex0) {
			}
		}
		boolean del = false;
		boolean add = false;
		String s1 = okInfo.toString().trim();
		String s2 = errInfo.toString().trim();
		// To disable, the value is deleted only when it points at this runPath.
		if (!autoRun) {
			if (s1.length() > 0 && s1.equals(runPath)) {
				del = true;
			}
		} else {
			// To enable, it is added when the query printed nothing, or printed anything on
			// stderr, such as a value not being found; a value pointing elsewhere is deleted and
			// re-added; a value already equal to runPath is left as it is.
			if ((s1.length() == 0 && s2.length() == 0) || s2.length() > 0) {
				add = true;
			} else {
				if (s1.length() > 0 && !s1.equals(runPath)) {
					del = true;
					add = true;
				}
			}
		}
		if (del) {
			cmd = new StringBuilder("REG DELETE ").append(keyPath).append(" /v ").append(keyName).append(" /f").toString();
			doCommand(cmd);
		}
		if (add) {
			// Passed as an array, so a runPath containing spaces stays one argument.
			doCommand(new String[] {"REG", "ADD", keyPath, "/v", keyName, "/t", "REG_SZ", "/d", runPath});
		}
	}
    
    private static void doCommand(final String cmd) throws IOException, InterruptedException {
    	// Splits on single spaces; the key path and the "carpark" value name contain none, so each
    	// argument stays whole.
    	doCommand(cmd.split(" "));
    }

    private static void doCommand(final String[] cmdArray) throws IOException, InterruptedException {
    	// The command's output is not read; the helper thread counts down in finally, so the latch
    	// is released even if waitFor fails.
    	final CountDownLatch counter = new CountDownLatch(1);
    	final Process process = Runtime.getRuntime().exec(cmdArray);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					process.waitFor();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					counter.countDown();
				}
			}
		}).start();
		try {
			// Waits up to one second for the command to finish, then destroys the process whether
			// or not it has ended.
			counter.await(1, TimeUnit.SECONDS);
		} finally {
			try {
				process.destroy();
			} catch (Exception ex0) {
			}
		}
    }

}
