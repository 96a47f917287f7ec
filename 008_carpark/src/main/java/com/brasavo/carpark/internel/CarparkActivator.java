/*
 * Starts the car park bundle in a fixed order. It sets the service context as the global context,
 * picks the locale, checks authorization, reads or asks for the database settings, opens and
 * upgrades the database, and registers drivers. It then checks deployment, loads service and web
 * classes, starts the p2p context, and runs fragment activators before and after the data, UDP,
 * background jobs, equipment and web server come up, then starts the GUI. Without a GUI, a missing
 * database or deployment throws IllegalStateException; with a GUI, cancelling a setup dialog calls
 * exitSystem and returns early. The fields hold what start created so that stop can tear it down
 * in reverse, skipping whatever is still null.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.EquipmentLoader;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.ServiceStartActivator;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnection;
import com.brasavo.carpark.dao.ApplicationDao;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.gui.DialogDisponseListener;
import com.brasavo.carpark.gui.GuiActivator;
import com.brasavo.carpark.gui.SlashUtil;
import com.brasavo.carpark.gui.install.DatabaseSetupDialog;
import com.brasavo.carpark.gui.install.DeploySetupDialog;
import com.brasavo.carpark.gui.install.LanguageSelectDialog;
import com.brasavo.carpark.gui.install.LicenseDialog;
import com.brasavo.carpark.p2p.CarparkP2pContext;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;
import com.brasavo.framework.jdbc.datasource.Configuration;
import com.brasavo.framework.jdbc.datasource.DynamicDataSource;
import com.brasavo.framework.jdbc.datasource.PooledDataSource;
import com.brasavo.framework.lib.start.LibStartService;
import com.brasavo.framework.p2p.P2pContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.security.Key;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JDialog;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * 车场bundle的激活器：创建服务上下文，打开数据库（没有设置时先显示数据库设置和部署设置对话框），
 * 登记服务，启动设置了端口的UDP链路、后台任务、web服务、附着的fragment的 {@link ServiceStartActivator} 和界面；停止时反序停止。
 */
public class CarparkActivator implements BundleActivator {

	/** 服务实现、web动作和拦截器所在的包 */
	private static final String[] SERVICE_PACKAGES = { "com.brasavo.carpark.service.impl",
			"com.brasavo.carpark.service.impl.remote", "com.brasavo.carpark.cloud.client" };

	/**
	 * Classes found here are passed to loadServiceClass in the same way as SERVICE_PACKAGES, but
	 * only after all service classes are loaded.
	 */
	private static final String[] WEB_PACKAGES = { "com.brasavo.carpark.web.action",
			"com.brasavo.carpark.web.action.manage", "com.brasavo.carpark.web.intercepter",
			"com.brasavo.carpark.p2p.media" };

	/** 车场自带的设备驱动所在的包 */
	private static final String[] DRIVER_PACKAGES = { "com.brasavo.carpark.equipment.driver" };

	/** fragment的 {@link ServiceStartActivator} 所在的包（含子包） */
	private static final String START_ACTIVATOR_PACKAGE = "com.evrovex.carpark.application";

	/**
	 * Set on the first line of start and cleared last in stop. Every later step reaches it,
	 * directly or through ServiceUtil.
	 */
	private DefaultServiceContext serviceContext;

	/**
	 * Created by openDatabase and destroyed in stop only after the service context is destroyed.
	 */
	private PooledDataSource dataSource;

	private CarparkP2pContext p2pContext;

	private ServiceActivator serviceActivator;

	/**
	 * Kept in discovery order. onLoadDataBefore and onStart run in list order, and onStop runs in
	 * reverse.
	 */
	private final List<ServiceStartActivator> startActivators = new ArrayList<ServiceStartActivator>();

	private GuiActivator guiActivator;

	@Override
	public void start(BundleContext context) throws Exception {
		// The globals must be set before anything else, because later steps such as the database
		// check read them through ServiceUtil.
		serviceContext = new DefaultServiceContext(context);
		FrameworkContextUtil.setFrameworkContext(serviceContext);
		ServiceUtil.setServiceContext(serviceContext);
		ServiceUtil.setLibStartService(getService(context, LibStartService.class));
		serviceContext.getHideSensitiveInfo().addDefaultHideSensitivePermission();
		// 首次运行（还没有保存语言，有界面）先选择语言并保存为trial_locale；每次启动按它选择语言包和日期的语言环境
		if (serviceContext.getConfig().getProperty("trial_locale", "").trim().length() == 0 && serviceContext.isStartGUI()) {
			// The first get waits for the dialog to be created; the second waits for the language
			// the user chooses.
			serviceContext.storeTrialLocale(LanguageSelectDialog.createDialog(null, true).get().getOptionResultFuture().get());
		}
		serviceContext.applyTrialLocale();
		// Runs synchronously on the starting thread, so authorization is checked before any
		// database work.
		new CheckAuthJob().run();
		SlashUtil.addStartProcessValue(1, "Carpark: authorization checked");

		boolean startGui = serviceContext.isStartGUI();
		Properties dbconfig = readDbConfig();
		// This branch is taken when there is no config file or when the connection test with the
		// saved settings fails. The dialog is told whether a file existed.
		if (dbconfig == null || !ServiceUtil.getLibStartService().textConnection(dbconfig)) {
			if (!startGui) {
				throw new IllegalStateException("The database is not set up or cannot be reached: "
						+ new File(PathFinder.findLocalDir(), "conf/db.conf").getAbsolutePath());
			}
			DatabaseSetupDialog dialog = DatabaseSetupDialog.createDialog(null, dbconfig == null, dbconfig, true).get();
			dbconfig = dialog.getOpertaionValueFuture().get();
			// A null result means the dialog closed without settings, so startup stops here and
			// started stays false.
			if (dbconfig == null) {
				serviceContext.exitSystem(null);
				return;
			}
		}
		// The pool must exist and the schema must be upgraded before the service context's DAO is
		// built on it.
		dataSource = openDatabase(dbconfig);
		serviceContext.openDatabase(dbconfig, new CommonDaoService(dataSource, ApplicationDao.class));
		registerDrivers(context);
		SlashUtil.addStartProcessValue(1, "Carpark: database opened");

		// A null local config means this machine has not been deployed yet.
		if (serviceContext.getCarparkLocalConfig() == null) {
			if (!startGui) {
				throw new IllegalStateException("The system is not deployed yet; start it with startGui=true once.");
			}
			// 没有有效授权时先选择授权文件；仍没有有效授权时不部署
			if (!ServiceUtil.isZvalid() && !chooseLicense()) {
				ServiceLog.getLog().warn("No valid authorization: the car park is not deployed");
				serviceContext.exitSystem(null);
				return;
			}
			DeploySetupDialog dialog = DeploySetupDialog.createDialog(null, true).get();
			// A null config means deployment was cancelled. Otherwise the config is reloaded, so
			// later steps see the new deployment.
			if (dialog.getLocalConfigFuture().get() == null) {
				serviceContext.exitSystem(null);
				return;
			}
			serviceContext.reloadCarparkLocalConfig();
		}
		SlashUtil.addStartProcessValue(1, "Carpark: deployment loaded");

		// Every class found is loaded without filtering, unlike the driver and start-activator
		// scans.
		for (Set<String> classNames : serviceContext.scanClassPath(SERVICE_PACKAGES, context.getBundle()).values()) {
			for (String className : classNames) {
				serviceContext.loadServiceClass(context.getBundle().loadClass(className));
			}
		}
		for (Set<String> classNames : serviceContext.scanClassPath(WEB_PACKAGES, context.getBundle()).values()) {
			for (String className : classNames) {
				serviceContext.loadServiceClass(context.getBundle().loadClass(className));
			}
		}

		SlashUtil.addStartProcessValue(1, "Carpark: services loaded");

		p2pContext = new CarparkP2pContext(serviceContext);
		P2pContextUtil.setContext(p2pContext);
		p2pContext.start();

		// Only non-interface ServiceStartActivator classes are instantiated, through their no-arg
		// constructor. An exception there propagates and aborts start.
		for (Set<String> classNames : serviceContext
				.scanClassPath(startActivatorPackages(context), context.getBundle()).values()) {
			for (String className : classNames) {
				Class<?> c = context.getBundle().loadClass(className);
				if (ServiceStartActivator.class.isAssignableFrom(c) && !c.isInterface()) {
					startActivators.add((ServiceStartActivator) c.getDeclaredConstructor().newInstance());
				}
			}
		}
		// Runs after services and p2p are ready, but before the UDP links, background jobs and
		// equipment start.
		for (ServiceStartActivator a : startActivators) {
			a.onLoadDataBefore(serviceContext);
		}

		serviceContext.startUdpLinks();
		// 主机端（部署类型不为1）建立与停车场服务器的联系控制通道
		CarparkUdpP2pConnection udpP2pConnection = serviceContext.getCarparkUdpP2pConnection();
		// The connection is started only when it exists, host_use is 1, and the deploy type is not
		// 1.
		if (udpP2pConnection != null && serviceContext.getCarparkLocalConfig().getHost_use().intValue() == 1
				&& serviceContext.getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1) {
			udpP2pConnection.start();
		}

		SlashUtil.addStartProcessValue(1, "Carpark: connections started");
		serviceActivator = new ServiceActivator();
		serviceActivator.start(serviceContext);
		SlashUtil.addStartProcessValue(1, "Carpark: background jobs started");
		CarparkHost localHost = serviceContext.getLocalHost();
		// 通道已登记（ServiceActivator）后加载本机的设备，服务器主机另加载其它主机的相机
		EquipmentLoader.loadEquipment(serviceContext.getLocalHostNo(), localHost == null ? null : localHost.getHost_name(), true, true, null);
		EquipmentLoader.loadServerAllCamreaIfParkingServer(true);

		// The port is overridden only when the host record has one; otherwise the server keeps its
		// configured port.
		if (localHost != null && localHost.getHost_port() != null) {
			serviceContext.getHttpServiceServer().setPort(localHost.getHost_port());
		}
		try {
			serviceContext.getHttpServiceServer().start();
		} catch (Exception ex) {
			// 有界面时打开端口修复对话框并等它关闭；仍未启动时启动失败
			OperationFuture<Boolean> repair = LocalInetAddressPortCheckJob
					.openRepairDialog(LocalInetAddressPortCheckJob.httpStartErrorMessage(serviceContext.getHttpServiceServer(), ex));
			// openRepairDialog can return null, in which case there is nothing to wait for. In
			// either case startup continues only if the server reports itself started afterwards;
			// otherwise the original exception is rethrown.
			if (repair != null) {
				repair.get();
			}
			if (!serviceContext.getHttpServiceServer().isStarted()) {
				throw ex;
			}
		}
		SlashUtil.addStartProcessValue(1, "Carpark: web service started");

		// Called only once the web server is running, which is later than onLoadDataBefore.
		for (ServiceStartActivator a : startActivators) {
			a.onStart(serviceContext);
		}

		if (startGui) {
			guiActivator = new GuiActivator();
			serviceContext.setGuiActivator(guiActivator);
			guiActivator.start(serviceContext);
		}
		SlashUtil.disposeSlashUI();
		// Reached only when every step succeeds; the early returns leave the context not started.
		serviceContext.setStarted(true);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Teardown reverses start: GUI, fragment activators, web server and equipment, background
		// jobs, p2p, service context, data source, and finally the globals.
		if (guiActivator != null) {
			guiActivator.stop(serviceContext);
			guiActivator = null;
		}
		// Each onStop is caught and logged on its own, so one failing activator does not stop the
		// rest from being called.
		for (int i = startActivators.size() - 1; i >= 0; i--) {
			try {
				startActivators.get(i).onStop(serviceContext);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("stop " + startActivators.get(i).getClass().getName() + " error", ex);
			}
		}
		// Cleared so that a later start on the same instance does not call old activators twice.
		startActivators.clear();
		if (serviceContext != null) {
			serviceContext.getHttpServiceServer().stop();
			stopEquipments();
		}
		if (serviceActivator != null) {
			serviceActivator.stop(serviceContext);
			serviceActivator = null;
		}
		if (p2pContext != null) {
			p2pContext.destroy();
			P2pContextUtil.setContext(null);
			p2pContext = null;
		}
		if (serviceContext != null) {
			serviceContext.destroy();
		}
		if (dataSource != null) {
			dataSource.destory();
			dataSource = null;
		}
		// Cleared last, because the earlier steps may still reach the context through ServiceUtil.
		FrameworkContextUtil.setFrameworkContext(null);
		ServiceUtil.setServiceContext(null);
		serviceContext = null;
	}

	/**
	 * 登记车场自带的设备驱动（有公共无参构造的 {@link EquipmentDriver} 实现），在数据加载和fragment的
	 * onLoadDataBefore之前，使设备记录能按驱动名找到驱动
	 */
	private void registerDrivers(BundleContext context) throws Exception {
		// A driver whose constructor fails is logged and skipped, and the remaining drivers are
		// still registered.
		for (Set<String> classNames : serviceContext.scanClassPath(DRIVER_PACKAGES, context.getBundle()).values()) {
			for (String className : classNames) {
				Class<?> c = context.getBundle().loadClass(className);
				if (EquipmentDriver.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
						&& Modifier.isPublic(c.getModifiers())) {
					try {
						serviceContext.getEquipmentDriverManager().registerDriver((EquipmentDriver) c.getConstructor().newInstance());
					} catch (Exception ex) {
						ServiceLog.getLog().warn("register driver " + className + " error", ex);
					}
				}
			}
		}
	}

	/**
	 * 停止运行中的设备
	 */
	private void stopEquipments() {
		// The enumeration is copied into a list before stopping. A failing driver is logged and
		// the loop moves on to the next equipment.
		for (Equipment e : Collections.list(serviceContext.getEquipmentManager().getAllEquipments())) {
			try {
				e.getDriver().stopEquipment(e);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("stop equipment " + e.getName() + " error", ex);
			}
		}
	}

	/**
	 * 显示授权对话框(用户选择授权文件，对话框检查它)，等它关闭
	 *
	 * @return 授权是否有效
	 */
	private static boolean chooseLicense() throws Exception {
		// The dispose listener sets the result to null, so get returns even when the dialog is
		// closed without choosing. Validity is then read from ServiceUtil, not from the dialog's
		// result.
		final LicenseDialog dialog = LicenseDialog.createDialog(null, true, null).get();
		dialog.addDialogDisponseListener(new DialogDisponseListener() {
			@Override
			public void onDispose(JDialog d) {
				dialog.getResultFuture().setResult(null);
			}
		});
		dialog.getResultFuture().get();
		return ServiceUtil.isZvalid();
	}

	private static <T> T getService(BundleContext context, Class<T> serviceClass) {
		// Returns null when no such service is registered.
		ServiceReference<T> ref = context.getServiceReference(serviceClass);
		return ref == null ? null : context.getService(ref);
	}

	/**
	 * 附着的fragment中含类的 com.evrovex.carpark.application 包及其子包
	 */
	private static String[] startActivatorPackages(BundleContext context) {
		Set<String> packages = new TreeSet<String>();
		// Searches recursively, including attached fragments. An entry such as .../<package
		// path>/sub/A.class is cut from the package path to the last slash, giving <package
		// path>/sub, which becomes the package name ending in .sub. The TreeSet removes
		// duplicates, and a null enumeration yields an empty array.
		Enumeration<URL> en = context.getBundle().findEntries(START_ACTIVATOR_PACKAGE.replace('.', '/'), "*.class", true);
		for (URL url : en == null ? Collections.<URL>emptyList() : Collections.list(en)) {
			String path = url.getPath();
			path = path.substring(path.indexOf(START_ACTIVATOR_PACKAGE.replace('.', '/')), path.lastIndexOf('/'));
			packages.add(path.replace('/', '.'));
		}
		return packages.toArray(new String[packages.size()]);
	}

	/**
	 * 读数据库设置对话框写的 local/conf/db.conf；加密的配置（z=true）解密成未加密的形式
	 * 
	 * @return 未加密的配置（host、port、user、pwd、dbname、locbd），没有文件时为null
	 */
	private Properties readDbConfig() throws Exception {
		File file = new File(PathFinder.findLocalDir(), "conf/db.conf");
		if (!file.isFile()) {
			return null;
		}
		Properties p = new Properties();
		// The stream is closed in finally, even when load fails.
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		// An unencrypted file is returned as loaded, keys included. The encrypted form keeps only
		// the six mapped keys below, and drops z and anything else.
		if (!"true".equals(p.getProperty("z"))) {
			return p;
		}
		Key key = serviceContext.getKeyManager().getKey("KEY_NAME_DB");
		Properties plain = new Properties();
		String[][] names = { { "h", "host" }, { "t", "port" }, { "u", "user" }, { "p", "pwd" }, { "d", "dbname" },
				{ "l", "locbd" } };
		for (String[] n : names) {
			String v = p.getProperty(n[0]);
			if (v != null) {
				// Each short key present is decrypted as UTF-8 with the database key's own
				// algorithm. For example, h becomes host and p becomes pwd; absent keys are simply
				// skipped.
				plain.setProperty(n[1], CryptoUtil.decrypt(v, "UTF-8", key, key.getAlgorithm()));
			}
		}
		return plain;
	}

	/**
	 * 打开连接池，并把数据库结构更新到 InitData.sql
	 */
	private static PooledDataSource openDatabase(Properties dbconfig) throws Exception {
		String url = "jdbc:postgresql://" + dbconfig.getProperty("host") + ":" + dbconfig.getProperty("port") + "/"
				+ dbconfig.getProperty("dbname");
		// User and password default to empty text, and every value is escaped before it is placed
		// into the XML.
		String xml = "<dynamic><dataSource dbid=\"carpark\" type=\"postgresql\"><driverClass>org.postgresql.Driver</driverClass><jdbcUrl>"
				+ xmlText(url) + "</jdbcUrl><user>" + xmlText(dbconfig.getProperty("user", "")) + "</user><password>"
				+ xmlText(dbconfig.getProperty("pwd", "")) + "</password></dataSource></dynamic>";
		DynamicDataSource dds = new DynamicDataSource(Configuration.newConfiguration(new StringReader(xml)), 0, "false");
		PooledDataSource dataSource = dds.getPooledDataSource("carpark");

		// The schema script is required; startup fails when it is not on the classpath.
		URL sql = CarparkActivator.class.getResource("/com/brasavo/carpark/resource/InitData.sql");
		if (sql == null) {
			throw new IllegalStateException("com/brasavo/carpark/resource/InitData.sql not found");
		}
		Connection conn = dataSource.getConnection();
		try {
			// The callback runs every statement, leaves the SQL unchanged, and stops at the first
			// failing statement, because continueExeWhenException returns false.
			conn.setAutoCommit(true);
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(new ExecuteSqlCallback() {
				@Override
				public void logMessage(String message) {
					ServiceLog.getLog().info(message);
				}

				@Override
				public boolean isNeedExeSql(String sql, String type, int version) {
					return true;
				}

				@Override
				public void logExeSql(int version, String sql) {
					ServiceLog.getLog().info("version " + version + ": " + sql);
				}

				@Override
				public boolean continueExeWhenException(String sql, String type, int version, Throwable ex) {
					return false;
				}

				@Override
				public String beforeExeSql(String sql) {
					return sql;
				}
			}, conn, Collections.singletonList(sql), "ck", "UTF-8");
		} finally {
			// Only this connection is closed; the pool stays open and is returned.
			conn.close();
		}
		return dataSource;
	}

	/**
	 * & is replaced first, so the entities added afterwards are not escaped again. For example,
	 * a<b&c becomes a&lt;b&amp;c.
	 */
	private static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
