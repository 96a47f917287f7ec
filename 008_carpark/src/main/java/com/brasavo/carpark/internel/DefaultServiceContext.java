package com.brasavo.carpark.internel;

import com.brasavo.carpark.StrategyConstants;
import com.brasavo.carpark.CurrencyCode;
import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.BlackWhiteListCache;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.DefaultMutiSpaceCarAlgorithm;
import com.brasavo.carpark.DocumentTemplate;
import com.brasavo.carpark.FirefightingJob;
import com.brasavo.carpark.HideSensitiveInfo;
import com.brasavo.carpark.HostEquipmentSateManager;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.MutiSpaceCarAlgorithm;
import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.ParkingKeyManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassChannelManager;
import com.brasavo.carpark.PassChannelManagerListener;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.PermissionManager;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.ScanCarPassDipathUrlHandler;
import com.brasavo.carpark.StrategyDefine;
import com.brasavo.carpark.StrategyDefineRegister;
import com.brasavo.carpark.cloud.CarparkCloudConnectionManager;
import com.brasavo.carpark.cloud.CarparkCloudContext;
import com.brasavo.carpark.cloud.CarparkCloudServiceFactory;
import com.brasavo.carpark.cloud.CloudContext;
import com.brasavo.carpark.cloud.CloudMessageHandler;
import com.brasavo.carpark.cloud.client.OtherHostSateManager;
import com.brasavo.carpark.cloud.trtc.DefaultTRTCCloudContext;
import com.brasavo.carpark.cloud.trtc.NotSupportedTRTCCloudContext;
import com.brasavo.carpark.cloud.trtc.TRTCCloudContext;
import com.brasavo.carpark.conn.udp.BroadCastUdpSocketSender;
import com.brasavo.carpark.conn.udp.CarparkUDPConnectionFactory;
import com.brasavo.carpark.conn.udp.CarparkUdpClient;
import com.brasavo.carpark.conn.udp.CarparkUdpClientManager;
import com.brasavo.carpark.conn.udp.CarparkUdpConnSession;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnection;
import com.brasavo.carpark.conn.udp.CarparkUdpRpcReomtecServiceFactory;
import com.brasavo.carpark.conn.udp.ParkingDisplayLanBroadcastServiceAction;
import com.brasavo.carpark.conn.udp.ParkingDisplayLanServiceAction;
import com.brasavo.carpark.conn.udp.net.LanBroadcastHandleAction;
import com.brasavo.carpark.conn.udp.net.LanBroadcastServiceAction;
import com.brasavo.carpark.conn.udp.net.LanHeartBeatHandleAction;
import com.brasavo.carpark.conn.udp.net.LanPassChannelHandleAction;
import com.brasavo.carpark.conn.udp.net.LanRemoteServiceInvokeAction;
import com.brasavo.carpark.conn.udp.net.LanRpcReomtecServiceFactory;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.CarparkEquipmentDriverManager;
import com.brasavo.carpark.equipment.CarparkEquipmentManager;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriverManager;
import com.brasavo.carpark.equipment.EquipmentManager;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.driver.EQScreenActionTool;
import com.brasavo.carpark.equipment.driver.ZSLprCameraSearcher;
import com.brasavo.carpark.equipment.onvif.DefaultOnvifClientFactory;
import com.brasavo.carpark.equipment.onvif.OnvifClientFactory;
import com.brasavo.carpark.event.CarparkEventListenerManager;
import com.brasavo.carpark.gui.GuiActivator;
import com.brasavo.carpark.gui.login.BottomButtonDefine;
import com.brasavo.carpark.gui.login.CarparkMainFrame;
import com.brasavo.carpark.gui.login.MainUIPluginManager;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.p2p.media.CameraLivePushManager;
import com.brasavo.carpark.pass.filter.DefaultPassFilterChain;
import com.brasavo.carpark.pass.filter.PassFilterChain;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.carpark.web.DefaultWebContext;
import com.brasavo.carpark.web.WebContext;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.Crypto;
import com.brasavo.framework.KeyManager;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.Service;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPAppXProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.communication.tcp.TcpConnectContext;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.communication.udp.UDPFrameXProtocolHandler;
import com.brasavo.framework.communication.udp.UDPKeyGetter;
import com.brasavo.framework.communication.udp.UDPRemoteConnectionFactory;
import com.brasavo.framework.communication.udp.UDPResponseSenderFactory;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.sync.DataSyncService;
import com.brasavo.framework.db.sync.DataSyncWebHelper;
import com.brasavo.framework.db.sync.DefaultDataSyncService;
import com.brasavo.framework.jdbc.datasource.HashTimeoutObjectPool;
import com.brasavo.framework.transfer.TransferCrypto;
import com.brasavo.framework.transfer.connection.RemoteService;
import com.brasavo.framework.transfer.connection.RemoteServiceRegister;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.RequestActionManager;
import com.brasavo.framework.web.RequestIntercepter;
import com.evrovex.framework.language.LanauageService;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.Key;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * 车场bundle的服务上下文：持有各管理器、线程池、数据库服务和本机配置。由 {@link CarparkActivator} 创建，
 * 打开数据库后通过 {@link #openDatabase(Properties)} 交给它。
 */
public class DefaultServiceContext implements ServiceContext {

	/** 工作线程的名称前缀，{@link #currentRunThreadIsWorkThread()} 按它判断 */
	private static final String WORK_THREAD_PREFIX = "carpark-work-";

	private final BundleContext bundleContext;

	private final Properties config;

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	/** 按接口或类登记的服务 */
	private final Map<Class<?>, Object> servicesByClass = new ConcurrentHashMap<Class<?>, Object>();

	/** 按服务名登记的服务 */
	private final Map<String, Object> servicesByName = new ConcurrentHashMap<String, Object>();

	private final List<ServiceRegistration<?>> registrations = new CopyOnWriteArrayList<ServiceRegistration<?>>();

	private final List<Runnable> exitRunnables = new CopyOnWriteArrayList<Runnable>();

	private final ExecutorService workThreadPool;

	private final ScheduledExecutorService scheduledExecutorService;

	private final ExecutorService okHttpExecutorService;

	private final ConnectionPool okHttpConnectionPool = new ConnectionPool();

	private final HashTimeoutObjectPool hashTimeoutObjectPool;

	private final TimeoutObjectPool timeoutObjectPool;

	private final ParkingKeyManager keyManager = new ParkingKeyManager();

	private final OperationFutureHandler<Boolean> startFuture = new OperationFutureHandler<Boolean>();

	private final AtomicLong lastSeq = new AtomicLong();

	private final UDPEndpoint udpEndpoint;

	private final TcpConnectContext tcpConnectContext = new TcpConnectContext();

	private final HMPServiceActionManager serviceActionManager = new HMPServiceActionManager();

	private final RemoteServiceRegister remoteServiceRegister = new RemoteServiceRegister();

	private final CarparkEventListenerManager carparkEventListenerManager = new CarparkEventListenerManager();

	private final PermissionManager permissionManager = new PermissionManager();

	private final DefaultPassChannelManager passChannelManager = new DefaultPassChannelManager();

	private final PassFilterChain passFilterChain = new DefaultPassFilterChain();

	private final DefaultStrategyDefineRegister strategyDefineRegister = new DefaultStrategyDefineRegister();

	private final EquipmentDriverManager equipmentDriverManager = new CarparkEquipmentDriverManager();

	private final EquipmentManager equipmentManager = new CarparkEquipmentManager();

	private final HostEquipmentSateManager hostEquipmentSateManager = new DefaultHostEquipmentSateManager();

	private final KeyLockManager keyLockManager = new KeyLockManager();

	private final DocumentTemplate dynStringTemplate = new FreemarkerStringTemplate();

	private final BottomButtonDefine bottomButtonDefine = new BottomButtonDefine();

	private final OtherHostSateManager otherHostSateManager = new OtherHostSateManager();

	private final MainUIPluginManager mainUIPluginManager = new MainUIPluginManager();

	private final HideSensitiveInfo hideSensitiveInfo = new HideSensitiveInfo();

	private final BrowserProcess browserProcess = new BrowserProcess();

	private final CloudContext cloudContext = new CarparkCloudContext();

	private final WebContext webContext = new DefaultWebContext();

	private final HttpServiceServer httpServiceServer = new HttpServiceServer();

	private final Map<Integer, Map<String, String>> senselessConfig = new ConcurrentHashMap<Integer, Map<String, String>>();

	private final CommonCrypto lanCrypto;

	private final CommonCrypto dbCrypto;

	private volatile boolean destroyed;

	private volatile LanauageService lanauageService;

	private volatile AuthInfo authInfo;

	private volatile Properties dbconfig;

	private volatile CommonDaoService commonDaoService;

	private volatile DataSyncWebHelper dataSyncWebHelper;

	private volatile DBConfigCache dbConfigCache;

	private volatile CarparkLocalConfig carparkLocalConfig;

	private volatile Carpark carpark;

	private volatile GuiActivator guiActivator;

	private volatile CarparkMainFrame mainFrame;

	private volatile BlackWhiteListCache blackWhiteListCache;

	private volatile ConfirmPassDialogCallback confirmPassDialogCallback;

	private volatile ScanCarPassDipathUrlHandler scanCarPassDipathUrlHandler;

	private volatile MutiSpaceCarAlgorithm mutiSpaceCarAlgorithm = new DefaultMutiSpaceCarAlgorithm();

	private volatile FirefightingJob firefightingJob;

	private volatile boolean supportSenselessPay;

	private volatile CarparkUdpP2pConnection carparkUdpP2pConnection;

	private volatile CarparkUDPConnectionFactory carparkUdpConnectionFactory;

	private volatile ConnectionFactory lanUdpConnectionFactory;

	private volatile ConnectionFactory lanBroadCastUdpConnectionFactory;

	private volatile ConnectionFactory wlykDiplayUdpConnectionFactory;

	private volatile LocalProcessTransport localProcessTransport;

	private volatile NativeEthNetwork nativeEthNetwork;

	private volatile ZSLprCameraSearcher zsLprCameraSearcher;

	private volatile BroadCastUdpSocketSender broadCastUdpSocketSender;

	private volatile BroadCastUdpSocketSender wlykLcdBroadCastUdpSocketSender;

	private volatile EQScreenActionTool eqScreenActionTool;

	private volatile TRTCCloudContext trtcCloudContext;

	private volatile OnvifClientFactory onvifClientFactory;

	private volatile CameraLivePushManager cameraLivePushManager;

	public DefaultServiceContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		this.config = loadProperties(new File(PathFinder.findConfDir(), "carpark.conf"), new Properties());
		this.workThreadPool = Executors.newCachedThreadPool(new NamedThreadFactory(WORK_THREAD_PREFIX));
		this.scheduledExecutorService = Executors.newScheduledThreadPool(
				Math.max(4, Runtime.getRuntime().availableProcessors()), new NamedThreadFactory("carpark-schedule-"));
		this.okHttpExecutorService = Executors.newCachedThreadPool(new NamedThreadFactory("carpark-okhttp-"));
		this.hashTimeoutObjectPool = new HashTimeoutObjectPool(Runtime.getRuntime().availableProcessors(), workThreadPool);
		this.timeoutObjectPool = new FrameworkTimeoutObjectPool(hashTimeoutObjectPool);
		this.udpEndpoint = new UDPEndpoint(timeoutObjectPool);
		this.lanCrypto = new SymmetricCrypto(keyManager.getKey("KEY_NAME_CONN"));
		this.dbCrypto = new SymmetricCrypto(keyManager.getKey("KEY_NAME_DB"));
		this.lanauageService = getOsgiService(LanauageService.class);
		this.authInfo = readAuthInfo();
		this.cloudContext.setCloudConnectionManager(new CarparkCloudConnectionManager(cloudContext));
	}

	/**
	 * 授权先读配置目录中的授权文件，没有时读加密狗；都没有时为null
	 */
	private static AuthInfo readAuthInfo() {
		AuthInfo info = ServiceUtil.readFromConfigPath();
		if (info == null) {
			try {
				info = ServiceUtil.readAuthInfoFormDog(ProductLicense.read());
			} catch (Throwable ex) {
				ServiceLog.getLog().warn("read usb dog error: " + ex.getMessage());
			}
		}
		return info;
	}

	/**
	 * 授权对话框选择有效的授权后调用
	 */
	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
		new CheckAuthJob().run();
	}

	/**
	 * 数据库打开后调用：建立数据库服务，并读取本地主机配置
	 * 
	 * @param dbconfig 未加密的数据库配置
	 * @param commonDaoService 数据库服务
	 */
	public void openDatabase(Properties dbconfig, CommonDaoService commonDaoService) {
		this.dbconfig = dbconfig;
		this.commonDaoService = commonDaoService;
		this.dataSyncWebHelper = new DataSyncWebHelper(commonDaoService, "ck_ddl_sync_log");
		registerService(CommonDaoService.class, "commonDaoService", commonDaoService);
		registerService(DataSyncService.class, null, new DefaultDataSyncService(commonDaoService));
		// 车场的表对象（@Table）先登记，同步与分发任务按表名找到它们的类
		if (bundleContext != null) {
			for (Set<String> classNames : scanClassPath(new String[] { "com.brasavo.carpark.dto" }, bundleContext.getBundle()).values()) {
				for (String className : classNames) {
					try {
						commonDaoService.addTableNamePoMapper(bundleContext.getBundle().loadClass(className));
					} catch (ClassNotFoundException ex) {
						ServiceLog.getLog().warn("load " + className + " error: " + ex.getMessage());
					}
				}
			}
		}
		this.dbConfigCache = new DBConfigCache();
		reloadCarparkLocalConfig();
	}

	public void setGuiActivator(GuiActivator guiActivator) {
		this.guiActivator = guiActivator;
	}

	public void setLanauageService(LanauageService lanauageService) {
		this.lanauageService = lanauageService;
	}

	/**
	 * 系统启动完成
	 */
	public void setStarted(boolean success) {
		startFuture.setResult(success);
	}

	/**
	 * 数据库打开后调用：启动carpark.conf设置了端口的UDP链路，端口未设置（-1）的链路不启动。
	 * <ul>
	 * <li>lan.udp.port：局域网UDP端口，{@link #getLanUdpConnectionFactory()}；</li>
	 * <li>lan.broadcast.port：局域网广播与组播的接收端口，{@link #getLanBroadCastUdpConnectionFactory()}，收组播地址 lan.group.address；</li>
	 * <li>wlyk.lcd.broadcast.port：物联网显示屏端口，{@link #getWlykDiplayUdpConnectionFactory()}；</li>
	 * <li>accept.udp.carpark.port：主机间UDP端口 {@link #getCarparkUdpConnectionFactory()}，及经它连接停车场服务器的
	 * {@link #getCarparkUdpP2pConnection()}（由激活器按本机用途启动）。</li>
	 * </ul>
	 * 局域网的三个端口与 {@link BroadCastUdpSocketSender} 的广播句柄用同一协议，其动作登记在 {@link #getServiceActionManager()}。
	 * 端口不可用时记录警告，该链路不启动。
	 */
	public void startUdpLinks() {
		int lanUdpPort = getLanUdpPort();
		int broadcastPort = getBroadcastAndMutiRevPort();
		int wlykPort = getWlykLcdbroadcastPort();
		if (lanUdpPort > 0 || broadcastPort > 0 || wlykPort > 0) {
			serviceActionManager.register(LanHeartBeatHandleAction.ACTION_NAME, new LanHeartBeatHandleAction());
			serviceActionManager.register(LanPassChannelHandleAction.ACTION_NAME, new LanPassChannelHandleAction());
			serviceActionManager.register(LanRemoteServiceInvokeAction.ACTION_NAME, new LanRemoteServiceInvokeAction());
			serviceActionManager.register(LanBroadcastHandleAction.ACTION_NAME, new LanBroadcastHandleAction());
			serviceActionManager.register(LanBroadcastServiceAction.ACTION_NAME, new LanBroadcastServiceAction());
			serviceActionManager.register(ParkingDisplayLanServiceAction.ACTION_NAME, new ParkingDisplayLanServiceAction());
			serviceActionManager.register(ParkingDisplayLanBroadcastServiceAction.ACTION_NAME,
					new ParkingDisplayLanBroadcastServiceAction());
		}
		lanUdpConnectionFactory = bindLanUdp("CARPARK_LAN_UDP_EP", lanUdpPort, null);
		lanBroadCastUdpConnectionFactory = bindLanUdp("CARPARK_LAN_BROADCAST_EP", broadcastPort, getGroupInetAddress());
		wlykDiplayUdpConnectionFactory = bindLanUdp("CARPARK_WLYK_DISPLAY_EP", wlykPort, null);
		int carparkPort = configInt(CarparkUDPConnectionFactory.CONFIG_UDP_CARPARK_PORT, -1);
		if (carparkPort > 0) {
			try {
				carparkUdpConnectionFactory = CarparkUDPConnectionFactory.createInstance(udpEndpoint, serviceActionManager,
						carparkPort, 1, null);
				carparkUdpP2pConnection = new CarparkUdpP2pConnection();
			} catch (IOException ex) {
				ServiceLog.getLog().warn("start carpark udp port " + carparkPort + " error: " + ex.getMessage());
			}
		}
	}

	private ConnectionFactory bindLanUdp(String acceptName, int port, InetAddress group) {
		if (port <= 0) {
			return null;
		}
		try {
			udpEndpoint.bind(new LanUdpConfig(acceptName, port, serviceActionManager, keyManager.getKey("KEY_NAME_CONN")), group);
			return new UDPRemoteConnectionFactory(port, udpEndpoint);
		} catch (IOException ex) {
			ServiceLog.getLog().warn("start lan udp port " + port + " error: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * 登记服务：登记到本上下文，也注册到OSGi服务注册表
	 * 
	 * @param serviceClass 服务接口，为null时按实现的所有接口登记
	 * @param serviceName 服务名，可为null
	 * @param service 服务实现
	 */
	public void registerService(Class<?> serviceClass, String serviceName, Object service) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		if (serviceClass != null) {
			classes.add(serviceClass);
		} else {
			for (Class<?> c = service.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				classes.addAll(java.util.Arrays.asList(c.getInterfaces()));
			}
			classes.add(service.getClass());
		}
		for (Class<?> c : classes) {
			servicesByClass.put(c, service);
		}
		if (serviceName != null && serviceName.length() > 0) {
			servicesByName.put(serviceName, service);
		}
		if (bundleContext != null) {
			String[] names = new String[classes.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = classes.get(i).getName();
			}
			registrations.add(bundleContext.registerService(names, service, null));
		}
	}

	/**
	 * 注销登记的所有服务，关闭线程池和连接
	 */
	public void destroy() {
		destroyed = true;
		for (ServiceRegistration<?> r : registrations) {
			try {
				r.unregister();
			} catch (Exception ignore) {
			}
		}
		registrations.clear();
		servicesByClass.clear();
		servicesByName.clear();
		if (localProcessTransport != null) {
			localProcessTransport.distory();
		}
		if (nativeEthNetwork != null) {
			nativeEthNetwork.destory();
		}
		if (eqScreenActionTool != null) {
			eqScreenActionTool.destroy();
		}
		if (carparkUdpP2pConnection != null) {
			carparkUdpP2pConnection.close();
		}
		if (broadCastUdpSocketSender != null) {
			broadCastUdpSocketSender.shutdown();
		}
		if (wlykLcdBroadCastUdpSocketSender != null) {
			wlykLcdBroadCastUdpSocketSender.shutdown();
		}
		udpEndpoint.shutdown();
		tcpConnectContext.dispose();
		hashTimeoutObjectPool.close();
		scheduledExecutorService.shutdownNow();
		workThreadPool.shutdownNow();
		okHttpExecutorService.shutdownNow();
		okHttpConnectionPool.evictAll();
	}

	private <T> T getOsgiService(Class<T> serviceClass) {
		if (bundleContext == null) {
			return null;
		}
		try {
			ServiceReference<T> ref = bundleContext.getServiceReference(serviceClass);
			return ref == null ? null : bundleContext.getService(ref);
		} catch (IllegalStateException ex) {
			return null;
		}
	}

	private static Properties loadProperties(File file, Properties properties) {
		if (file.isFile()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				ServiceLog.getLog().warn("read " + file.getAbsolutePath() + " error: " + ex.getMessage());
			}
		}
		return properties;
	}

	// ---------------------------------------------------------------- FrameworkContext

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> serviceClass) {
		Object s = servicesByClass.get(serviceClass);
		if (s == null) {
			s = getOsgiService(serviceClass);
		}
		return (T) s;
	}

	@Override
	public Object getService(String serviceName) {
		return serviceName == null ? null : servicesByName.get(serviceName);
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public <T> OperationFutureHandler<T> createOperationFuture() {
		return new OperationFutureHandler<T>();
	}

	@Override
	public ExecutorService getWorkThreadPool() {
		return workThreadPool;
	}

	@Override
	public TimeoutObjectPool getTimeoutObjectPool() {
		return timeoutObjectPool;
	}

	@Override
	public KeyManager getKeyManager() {
		return keyManager;
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable task, long initialDelay, long period, TimeUnit unit) {
		return scheduledExecutorService.scheduleAtFixedRate(task, initialDelay, period, unit);
	}

	@Override
	public ScheduledFuture<?> delay(Runnable task, long delay, TimeUnit unit) {
		return scheduledExecutorService.schedule(task, delay, unit);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	// ---------------------------------------------------------------- ServiceContext

	/**
	 * 列出bundle（含附着的fragment）中各包直接含有的类
	 * 
	 * @return 包名 -&gt; 类全名
	 */
	@Override
	public Map<String, Set<String>> scanClassPath(String[] packagNames, Bundle srcBundle) {
		Map<String, Set<String>> result = new LinkedHashMap<String, Set<String>>();
		for (String packageName : packagNames) {
			Set<String> classNames = new LinkedHashSet<String>();
			Enumeration<URL> en = srcBundle.findEntries(packageName.replace('.', '/'), "*.class", false);
			while (en != null && en.hasMoreElements()) {
				String path = en.nextElement().getPath();
				String simpleName = path.substring(path.lastIndexOf('/') + 1, path.length() - ".class".length());
				if (simpleName.indexOf('$') == -1) {
					classNames.add(packageName + "." + simpleName);
				}
			}
			result.put(packageName, classNames);
		}
		return result;
	}

	/**
	 * 按类的标注加载：{@link Service} 的类创建后登记为服务（远程服务接口另登记到远程服务注册器，云端消息处理接口登记到云端上下文和远程服务注册器），
	 * {@link Action} 的类登记到web请求管理器，{@link RequestIntercepter} 加为web拦截器
	 */
	@Override
	public void loadServiceClass(Class<?> clazz) {
		try {
			Service service = clazz.getAnnotation(Service.class);
			if (service != null) {
				Object impl = clazz.getDeclaredConstructor().newInstance();
				registerService(null, service.value(), impl);
				// 没有名称的服务另按接口名（首字母小写）登记，与远程服务的命名相同
				if (service.value().length() == 0) {
					for (Class<?> i : clazz.getInterfaces()) {
						servicesByName.putIfAbsent(Character.toLowerCase(i.getSimpleName().charAt(0)) + i.getSimpleName().substring(1), impl);
					}
				}
				for (Class<?> i : clazz.getInterfaces()) {
					if (RemoteService.class.isAssignableFrom(i) && i != RemoteService.class) {
						String name = service.value().length() > 0 ? service.value()
								: Character.toLowerCase(i.getSimpleName().charAt(0)) + i.getSimpleName().substring(1);
						remoteServiceRegister.registRemoteService(i.asSubclass(RemoteService.class), name, impl);
					}
					if (CloudMessageHandler.class.isAssignableFrom(i) && i != CloudMessageHandler.class) {
						// 云端消息按“服务名.方法名”交给按服务名登记的服务
						String name = service.value().length() > 0 ? service.value()
								: Character.toLowerCase(i.getSimpleName().charAt(0)) + i.getSimpleName().substring(1);
						cloudContext.registMessageHandler(i.asSubclass(CloudMessageHandler.class), name);
						remoteServiceRegister.registRemoteService(i, name, impl);
					}
				}
			} else if (clazz.getAnnotation(Action.class) != null) {
				getRequestActionManager().registerAction(clazz);
			} else if (RequestIntercepter.class.isAssignableFrom(clazz) && !clazz.isInterface()
					&& !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) {
				getRequestActionManager().addRequestRequestIntercepter(
						(RequestIntercepter) clazz.getDeclaredConstructor().newInstance());
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("load " + clazz.getName() + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public DataSyncWebHelper getDataSyncWebHelper() {
		return dataSyncWebHelper;
	}

	@Override
	public OperationFuture<Boolean> getStartFuture() {
		return startFuture;
	}

	@Override
	public Properties getConfig() {
		return config;
	}

	/**
	 * 保存界面语言（语言选择对话框的键，例如 "es"、"zh_CN"）为carpark.conf的trial_locale：在文件末尾追加一行，其它内容不动。
	 */
	public void storeTrialLocale(String key) {
		if (key == null) {
			return;
		}
		config.setProperty("trial_locale", key);
		try {
			OutputStream out = new FileOutputStream(new File(PathFinder.findConfDir(), "carpark.conf"), true);
			try {
				out.write(("\ntrial_locale=" + key + "\n").getBytes("ISO-8859-1"));
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			ServiceLog.getLog().warn("save trial_locale error: " + ex.getMessage());
		}
	}

	/**
	 * 按trial_locale（例如 "es_ES"、"zh_CN"）设置默认语言环境，语言包（{@link L}）和日期的语言环境都跟随它；没有时保持JVM的语言环境。
	 */
	public void applyTrialLocale() {
		String key = config.getProperty("trial_locale", "").trim();
		if (key.length() > 0) {
			String[] parts = key.split("_");
			Locale.setDefault(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
		}
	}

	@Override
	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	@Override
	public Crypto getCrypto() {
		return dbCrypto;
	}

	@Override
	public TransferCrypto getTransferCrypto() {
		return lanCrypto;
	}

	@Override
	public RemoteServiceRegister getRemoteServiceRegister() {
		return remoteServiceRegister;
	}

	@Override
	public boolean isConected(String hostNo) {
		String localHostNo = getLocalHostNo();
		// 局域网HTTP心跳（SendLanEquipmentStateJob）记录的在线主机也算连接
		if (hostNo != null && localHostNo != null && !hostNo.equals(localHostNo) && hostEquipmentSateManager.isHostOnline(hostNo)) {
			return true;
		}
		return otherHostSateManager.isConnectedLan(hostNo) || otherHostSateManager.isConnectCloud(hostNo);
	}

	@Override
	public boolean isHostOnline(String hostNo) {
		if (hostNo != null && hostNo.equals(getLocalHostNo())) {
			return true;
		}
		return isConected(hostNo);
	}

	/**
	 * 本机返回本地工厂。其他主机按它与本机的网络模式（1 局域网，2 外网）：局域网的主机在局域网UDP链路上已连接时经它调用，发往链路得知的地址；
	 * 外网的主机（或本机在外网）经已连上的主机间UDP链路调用，没有时若connectCloud为true且已连上云端则经云端调用；
	 * 其余经它的数据转发地址（HTTP）调用
	 */
	@Override
	public RpcReomtecServiceFactory createRpcReomtecServiceFactory(String hostNo, boolean connectCloud) {
		String localHostNo = getLocalHostNo();
		if (hostNo == null || hostNo.equals(localHostNo)) {
			return LocalRpcReomtecServiceFactory.getInstance();
		}
		CarparkHost host = getDBConfigCache().getHostsMap().get(hostNo);
		if (host == null) {
			throw new IllegalArgumentException("host not found: " + hostNo);
		}
		CarparkLocalConfig local = getCarparkLocalConfig();
		if (Integer.valueOf(2).equals(host.getNet_mode()) || Integer.valueOf(2).equals(local.getNet_mode())) {
			if (carparkUdpConnectionFactory != null) {
				CarparkUdpConnSession session = carparkUdpP2pConnection == null ? null
						: carparkUdpP2pConnection.getConnectedServerSession();
				CarparkUdpClient client = CarparkUdpClientManager.getInstance().getConnectedClient(hostNo);
				if (session != null && hostNo.equals(session.getCarparkSeverHostNo())) {
					return new CarparkUdpRpcReomtecServiceFactory(session.getCarparkServerAddress(), hostNo, 10000,
							session.getCarparkSignKey(), localHostNo, false, session.isUseCloudProxy(),
							session.getCloudSocketAddress(), session.getProxyToken());
				} else if (client != null) {
					return new CarparkUdpRpcReomtecServiceFactory(client.getClientAddress(), hostNo, 10000,
							getCarpark().getLan_sign_key(), localHostNo, false, client.isUseCloudProxy(),
							client.getCloudSocketAddress(), client.getProxyToken());
				}
			}
			RpcReomtecServiceFactory cloud = connectCloud ? CarparkCloudServiceFactory.createIfConnected() : null;
			if (cloud != null) {
				return cloud;
			}
		} else if (lanUdpConnectionFactory != null && otherHostSateManager.isConnectedLan(hostNo)) {
			return new LanRpcReomtecServiceFactory(hostNo, otherHostSateManager.getConnectedLanSocektAddress(hostNo), 10000);
		}
		try {
			byte[] from = localHostNo.getBytes("UTF-8");
			byte[] to = hostNo.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(BytesTool.intToBytes(from.length));
			out.write(from);
			out.write(BytesTool.intToBytes(to.length));
			out.write(to);
			String token = BytesTool.compressBytes(getCrypto().encrypt(out.toByteArray()));
			String gateway = "http://" + host.getHost_ip() + ":" + host.getHost_port() + "/datatransfer/gateway/" + token;
			return new DefaultRpcReomtecServiceFactory(gateway, new DefaultRpcReomtecServiceFactory.SecurityGetter() {
				@Override
				public String getSignKey() {
					return getCarpark().getLan_sign_key();
				}

				@Override
				public TransferCrypto getCrypto() {
					return getTransferCrypto();
				}
			});
		} catch (IOException ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	@Override
	public boolean isConnectedCloud() {
		return cloudContext.getCarparkCloudConnection() != null && cloudContext.getCarparkCloudConnection().isConnected();
	}

	@Override
	public boolean isWanOk() {
		return WanNetConnectCheckJob.getInstance().isWanNetOk();
	}

	@Override
	public String getLocalHostNo() {
		CarparkLocalConfig c = carparkLocalConfig;
		return c == null ? null : c.getHost_no();
	}

	@Override
	public CarparkHost getLocalHost() {
		String hostNo = getLocalHostNo();
		return hostNo == null || dbConfigCache == null ? null : dbConfigCache.getHostsMap().get(hostNo);
	}

	@Override
	public CarparkEventListenerManager getCarparkEventListenerManager() {
		return carparkEventListenerManager;
	}

	@Override
	public EquipmentDriverManager getEquipmentDriverManager() {
		return equipmentDriverManager;
	}

	@Override
	public EquipmentManager getEquipmentManager() {
		return equipmentManager;
	}

	@Override
	public DBConfigCache getDBConfigCache() {
		return dbConfigCache;
	}

	@Override
	public PassChannelManager getPassChannelManager() {
		return passChannelManager;
	}

	@Override
	public PassFilterChain getPassFilterChain() {
		return passFilterChain;
	}

	@Override
	public boolean isStartGUI() {
		return Boolean.parseBoolean(System.getProperty("startGui", "false"));
	}

	@Override
	public CarparkLocalConfig getCarparkLocalConfig() {
		return carparkLocalConfig;
	}

	@Override
	public Carpark getCarpark() {
		Carpark c = carpark;
		if (c == null && commonDaoService != null && carparkLocalConfig != null) {
			reloadCarpark();
			c = carpark;
		}
		return c;
	}

	@Override
	public int getProjectId() {
		CarparkLocalConfig c = carparkLocalConfig;
		return c == null || c.getProject_id() == null ? 1 : c.getProject_id();
	}

	@Override
	public int getCarparkId() {
		CarparkLocalConfig c = carparkLocalConfig;
		return c == null || c.getCarpark_id() == null ? 1 : c.getCarpark_id();
	}

	@Override
	public Set<String> getLocalIpv4(boolean needLoopbackAddress) {
		Set<String> set = new LinkedHashSet<String>();
		for (Set<String> ips : obtainEthIpv4Map(needLoopbackAddress).values()) {
			set.addAll(ips);
		}
		return set;
	}

	@Override
	public Map<String, Set<String>> obtainEthIpv4Map(boolean needLoopbackAddress) {
		Map<String, Set<String>> map = new LinkedHashMap<String, Set<String>>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp()) {
					continue;
				}
				Set<String> ips = new LinkedHashSet<String>();
				for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
					InetAddress a = as.nextElement();
					if (a instanceof Inet4Address && (needLoopbackAddress || !a.isLoopbackAddress())) {
						ips.add(a.getHostAddress());
					}
				}
				if (!ips.isEmpty()) {
					map.put(ni.getName(), ips);
				}
			}
		} catch (IOException ex) {
			ServiceLog.getLog().warn("read network interfaces error: " + ex.getMessage());
		}
		return map;
	}

	@Override
	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	@Override
	public WebContext getWebContext() {
		return webContext;
	}

	@Override
	public RequestActionManager getRequestActionManager() {
		return webContext.getRequestActionManager();
	}

	@Override
	public String getVersion() {
		return bundleContext == null ? "" : bundleContext.getBundle().getVersion().toString();
	}

	@Override
	public Set<InetAddress> getAllLocalInetAddress(boolean withLoopBackAddress) {
		Set<InetAddress> set = new LinkedHashSet<InetAddress>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				for (Enumeration<InetAddress> as = nis.nextElement().getInetAddresses(); as.hasMoreElements();) {
					InetAddress a = as.nextElement();
					if (withLoopBackAddress || !a.isLoopbackAddress()) {
						set.add(a);
					}
				}
			}
		} catch (IOException ex) {
			ServiceLog.getLog().warn("read network interfaces error: " + ex.getMessage());
		}
		return set;
	}

	@Override
	public void reloadCarpark() {
		if (commonDaoService == null) {
			return;
		}
		carpark = (Carpark) commonDaoService.selectOne(
				new SearchParam().addEQ("id", getCarparkId()).addEQ("project_id", getProjectId()), Carpark.class, null);
	}

	/**
	 * 本地主机配置读表中的第一行，没有（还未部署）时为null
	 */
	@Override
	public void reloadCarparkLocalConfig() {
		if (commonDaoService == null) {
			return;
		}
		List<CarparkLocalConfig> list = commonDaoService.selectList(new SearchParam().setOrerbySql("id"),
				CarparkLocalConfig.class, null);
		carparkLocalConfig = list == null || list.isEmpty() ? null : list.get(0);
		carpark = null;
	}

	@Override
	public EquipmentState getEquipmentState(String id) {
		Equipment eq = equipmentManager.getByEquipmentNo(id);
		return eq == null ? null : eq.getEquipmentState();
	}

	@Override
	public StrategyDefineRegister getStrategyDefineRegister() {
		return strategyDefineRegister;
	}

	/**
	 * 执行退出操作后交给启动器(系统属性 parking.launcher.class，同 SlashUtil)：停止OSGi框架、释放单实例锁，
	 * 再运行退出任务并退出进程。在自己的线程中执行，调用者(界面线程、bundle启动线程)不等框架停止；
	 * 没有启动器时运行退出任务后直接退出进程
	 */
	@Override
	public void exitSystem(final Runnable task) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (task != null) {
						task.run();
					}
				} catch (Throwable ex) {
					ServiceLog.getLog().warn("exit task error", ex);
				} finally {
					Runnable exitTasks = new Runnable() {
						public void run() {
							for (Runnable r : exitRunnables) {
								try {
									r.run();
								} catch (Throwable ex) {
									ServiceLog.getLog().warn("exit task error", ex);
								}
							}
						}
					};
					String launcher = System.getProperty("parking.launcher.class");
					if (launcher != null) {
						try {
							Class.forName(launcher, true, ClassLoader.getSystemClassLoader()).getMethod("exit", Runnable.class).invoke(null, exitTasks);
						} catch (Throwable ex) {
							ServiceLog.getLog().warn("launcher exit error", ex);
						}
					}
					exitTasks.run();
					System.exit(0);
				}
			}
		}, "carpark-exit");
		t.start();
	}

	@Override
	public void addExitRunnable(Runnable exitAfterTask) {
		exitRunnables.add(exitAfterTask);
	}

	@Override
	public void removeExitRunnable(Runnable exitAfterTask) {
		exitRunnables.remove(exitAfterTask);
	}

	@Override
	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	@Override
	@Deprecated
	public LocalProcessTransport getLocalProcessTransport() {
		return getLocalProcessTransport64();
	}

	@Override
	public LocalProcessTransport getLocalProcessTransport32() {
		return getLocalProcessTransport64();
	}

	/**
	 * 本地进程只有一个，端口读 native/conf/ncon.conf
	 */
	@Override
	public synchronized LocalProcessTransport getLocalProcessTransport64() {
		if (localProcessTransport == null) {
			localProcessTransport = new DefaultLocalProcessTransport("127.0.0.1");
		}
		return localProcessTransport;
	}

	@Override
	public boolean isDevEnvironment() {
		return Boolean.parseBoolean(System.getProperty("CARPARK_DEV_MODE", "false"));
	}

	@Override
	public HostEquipmentSateManager getHostEquipmentSateManager() {
		return hostEquipmentSateManager;
	}

	/**
	 * 登录用户文档目录下本程序的目录
	 */
	private static File runtimeDataDir(String directoryName) {
		File dir = new File(new File(System.getProperty("user.home"), "Documents"), "carpark");
		if (directoryName != null && directoryName.length() > 0) {
			dir = new File(dir, directoryName);
		}
		return dir;
	}

	@Override
	public Properties readLocalRuntimeData(String directoryName, String fileName, Object defaultValue) {
		Properties p = new Properties();
		if (defaultValue instanceof Properties) {
			p.putAll((Properties) defaultValue);
		}
		return loadProperties(new File(runtimeDataDir(directoryName), fileName), p);
	}

	@Override
	public void storeRuntimeDataToFile(String directoryName, String fileName, Object value, Properties headerComments) {
		Properties data = value instanceof Properties ? (Properties) value : headerComments;
		Object comments = value instanceof Properties ? headerComments : value;
		if (data == null) {
			return;
		}
		File dir = runtimeDataDir(directoryName);
		dir.mkdirs();
		try {
			OutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				data.store(out, comments == null ? null : String.valueOf(comments));
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			ServiceLog.getLog().warn("save " + fileName + " error: " + ex.getMessage());
		}
	}

	@Override
	public boolean isLocalInstallDataBase() {
		Properties p = dbconfig;
		return p != null && "1".equals(p.getProperty("locbd"));
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public GuiActivator getGuiActivator() {
		return guiActivator;
	}

	@Override
	public HttpServiceServer getHttpServiceServer() {
		return httpServiceServer;
	}

	@Override
	public BrowserProcess getBrowserProcess() {
		return browserProcess;
	}

	/**
	 * 重启carpark bundle
	 */
	@Override
	public void restartSystem() {
		final Bundle bundle = bundleContext.getBundle();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					bundle.stop();
					bundle.start();
				} catch (Exception ex) {
					ServiceLog.getLog().error("restart error", ex);
				}
			}
		}, "carpark-restart").start();
	}

	@Override
	public Properties getDbconfig() {
		return dbconfig;
	}

	/**
	 * 按当前毫秒递增，同一毫秒内顺延
	 */
	@Override
	public long createLongSeq() {
		while (true) {
			long last = lastSeq.get();
			long next = Math.max(last + 1, System.currentTimeMillis());
			if (lastSeq.compareAndSet(last, next)) {
				return next;
			}
		}
	}

	@Override
	public CloudContext getCloudContext() {
		return cloudContext;
	}

	@Override
	public BlackWhiteListCache getBlackWhiteListCache() {
		return blackWhiteListCache;
	}

	@Override
	public void setBlackWhiteListCache(BlackWhiteListCache blackWhiteListCache) {
		this.blackWhiteListCache = blackWhiteListCache;
	}

	@Override
	public UDPEndpoint getUDPEndpoint() {
		return udpEndpoint;
	}

	@Override
	public CarparkUDPConnectionFactory getCarparkUdpConnectionFactory() {
		return carparkUdpConnectionFactory;
	}

	@Override
	public ServiceActionManager getServiceActionManager() {
		return serviceActionManager;
	}

	@Override
	public TcpConnectContext getTcpConnectContext() {
		return tcpConnectContext;
	}

	@Override
	public ConfirmPassDialogCallback getConfirmPassDialogCallback() {
		return confirmPassDialogCallback;
	}

	@Override
	public void setConfirmPassDialogCallback(ConfirmPassDialogCallback confirmPassDialogCallback) {
		this.confirmPassDialogCallback = confirmPassDialogCallback;
	}

	@Override
	public CarparkUdpP2pConnection getCarparkUdpP2pConnection() {
		return carparkUdpP2pConnection;
	}

	@Override
	public KeyLockManager getKeyLockManager() {
		return keyLockManager;
	}

	@Override
	public DocumentTemplate getDynStringTemplate() {
		return dynStringTemplate;
	}

	@Override
	public BottomButtonDefine getBottomButtonDefine() {
		return bottomButtonDefine;
	}

	@Override
	public ScanCarPassDipathUrlHandler getScanCarPassDipathUrlHandler() {
		return scanCarPassDipathUrlHandler;
	}

	@Override
	public void setScanCarPassDipathUrlHandler(ScanCarPassDipathUrlHandler h) {
		this.scanCarPassDipathUrlHandler = h;
	}

	private InetAddress configAddress(String key, String defaultValue) {
		try {
			return InetAddress.getByName(config.getProperty(key, defaultValue).trim());
		} catch (IOException ex) {
			throw new IllegalStateException("invalid " + key + ": " + ex.getMessage(), ex);
		}
	}

	private int configInt(String key, int defaultValue) {
		String v = config.getProperty(key, "").trim();
		try {
			return v.length() == 0 ? defaultValue : Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	@Override
	public InetAddress getGroupInetAddress() {
		return configAddress("lan.group.address", "224.0.0.1");
	}

	@Override
	public InetAddress getBroadcastAddress() {
		return configAddress("lan.broadcast.address", "255.255.255.255");
	}

	@Override
	public int getBroadcastAndMutiRevPort() {
		return configInt("lan.broadcast.port", -1);
	}

	@Override
	public int getLanUdpPort() {
		return configInt("lan.udp.port", -1);
	}

	@Override
	public int getSearchRemoteNetPort() {
		return configInt("lan.search.port", -1);
	}

	@Override
	public CommonCrypto getLanCrypto() {
		return lanCrypto;
	}

	@Override
	public ConnectionFactory getLanUdpConnectionFactory() {
		return lanUdpConnectionFactory;
	}

	@Override
	public ConnectionFactory getLanBroadCastUdpConnectionFactory() {
		return lanBroadCastUdpConnectionFactory;
	}

	@Override
	public ConnectionFactory getWlykDiplayUdpConnectionFactory() {
		return wlykDiplayUdpConnectionFactory;
	}

	@Override
	public int getWlykLcdbroadcastPort() {
		return configInt("wlyk.lcd.broadcast.port", -1);
	}

	@Override
	public synchronized BroadCastUdpSocketSender getWlykLcdBroadCastUdpSocketSender() {
		if (wlykLcdBroadCastUdpSocketSender == null) {
			wlykLcdBroadCastUdpSocketSender = new BroadCastUdpSocketSender(keyManager.getKey("KEY_NAME_CONN"));
		}
		return wlykLcdBroadCastUdpSocketSender;
	}

	@Override
	public boolean isLocalAddress(InetAddress inetAddress) {
		return inetAddress != null && getAllLocalInetAddress(true).contains(inetAddress);
	}

	@Override
	public OtherHostSateManager getOtherHostSateManager() {
		return otherHostSateManager;
	}

	/**
	 * 腾讯实时音视频只在Windows下有
	 */
	@Override
	public synchronized TRTCCloudContext getTRTCCloudContext() {
		if (trtcCloudContext == null) {
			trtcCloudContext = OSUtil.isWindows() ? new DefaultTRTCCloudContext() : new NotSupportedTRTCCloudContext();
		}
		return trtcCloudContext;
	}

	@Override
	public MainUIPluginManager getMainUIPluginManager() {
		return mainUIPluginManager;
	}

	@Override
	public void setSupportSenselessPay(boolean bool) {
		this.supportSenselessPay = bool;
	}

	@Override
	public boolean isSupportSenselessPay() {
		return supportSenselessPay;
	}

	@Override
	public void setSenselessConfig(Integer parkingCode, Map<String, String> config) {
		if (config == null) {
			senselessConfig.remove(parkingCode);
		} else {
			senselessConfig.put(parkingCode, config);
		}
	}

	@Override
	public void setSenselessConfigAll(Map<Integer, Map<String, String>> senselessConfig) {
		this.senselessConfig.clear();
		if (senselessConfig != null) {
			this.senselessConfig.putAll(senselessConfig);
		}
	}

	@Override
	public Map<String, String> getSenselessConfig(Integer parkCode) {
		return parkCode == null ? null : senselessConfig.get(parkCode);
	}

	@Override
	public Map<Integer, Map<String, String>> getAllSenselessConfig() {
		return senselessConfig;
	}

	@Override
	public MutiSpaceCarAlgorithm getMutiSpaceCarAlgorithm() {
		return mutiSpaceCarAlgorithm;
	}

	@Override
	public void setMutiSpaceCarAlgorithm(MutiSpaceCarAlgorithm mutiSpaceCarAlgorithm) {
		this.mutiSpaceCarAlgorithm = mutiSpaceCarAlgorithm;
	}

	@Override
	public FirefightingJob getFirefightingJob() {
		return firefightingJob;
	}

	@Override
	public void setFirefightingJob(FirefightingJob firefightingJob) {
		this.firefightingJob = firefightingJob;
	}

	@Override
	public synchronized EQScreenActionTool getEQScreenActionTool() {
		if (eqScreenActionTool == null) {
			eqScreenActionTool = new EQScreenActionTool();
		}
		return eqScreenActionTool;
	}

	@Override
	public ConnectionPool getOkHttpConnectionPool() {
		return okHttpConnectionPool;
	}

	@Override
	public ExecutorService getOkHttpExecutorService() {
		return okHttpExecutorService;
	}

	@Override
	public boolean currentRunThreadIsWorkThread() {
		return Thread.currentThread().getName().startsWith(WORK_THREAD_PREFIX);
	}

	@Override
	public synchronized OnvifClientFactory getOnvifClientFactory() {
		if (onvifClientFactory == null) {
			onvifClientFactory = new DefaultOnvifClientFactory(okHttpExecutorService, okHttpConnectionPool);
		}
		return onvifClientFactory;
	}

	@Override
	public synchronized CameraLivePushManager getCameraLivePushManager() {
		if (cameraLivePushManager == null) {
			cameraLivePushManager = new CameraLivePushManager(tcpConnectContext.getNioSocketConnector());
		}
		return cameraLivePushManager;
	}

	@Override
	public HideSensitiveInfo getHideSensitiveInfo() {
		return hideSensitiveInfo;
	}

	@Override
	public Locale getDateLocale() {
		return L.getLocale();
	}

	@Override
	public CurrencyCode getCurrencyCode() {
		return StrategyConstants.getCurrencyCode(getDBConfigCache().getCarparkStrategyValue("SYSTEM_CURRENCY_FORMAT"));
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public Locale getMonyLocale() {
		return L.getLocale();
	}

	@Override
	public String getLocaleCharacterEncoding() {
		return System.getProperty("sun.jnu.encoding", Charset.defaultCharset().name());
	}

	@Override
	public LanauageService getLanauageService() {
		return lanauageService;
	}

	@Override
	public Set<String> getLocalIPSet() {
		return getLocalIpv4(true);
	}

	@Override
	public boolean isLocalIP(String ip) {
		if (ip == null) {
			return false;
		}
		try {
			return InetAddress.getByName(ip).isLoopbackAddress() || getLocalIPSet().contains(ip);
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public int getMinPlateCharLength() {
		return dbConfigCache.getMinPlateCharLength();
	}

	@Override
	public synchronized NativeEthNetwork getNativeEthNetwork() {
		if (nativeEthNetwork == null) {
			nativeEthNetwork = new NativeEthNetwork();
		}
		return nativeEthNetwork;
	}

	@Override
	public synchronized ZSLprCameraSearcher getZSLprCameraSearcher() {
		if (zsLprCameraSearcher == null) {
			zsLprCameraSearcher = new ZSLprCameraSearcher();
		}
		return zsLprCameraSearcher;
	}

	/**
	 * 从carpark.conf的 backgroundExcuter 和 isCarparkAllInOne 读
	 */
	@Override
	public SimpleSystemInfo getSimpleSystemInfo() {
		String background = config.getProperty("backgroundExcuter");
		String allInOne = config.getProperty("isCarparkAllInOne");
		return new SimpleSystemInfo(background == null || background.trim().length() == 0 ? null : background.trim(),
				allInOne == null ? null : Boolean.valueOf(allInOne.trim()));
	}

	@Override
	public void setMainFrame(CarparkMainFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	public CarparkMainFrame getMainFrame() {
		return mainFrame;
	}

	@Override
	public synchronized BroadCastUdpSocketSender getBroadCastUdpSocketSender() {
		if (broadCastUdpSocketSender == null) {
			broadCastUdpSocketSender = new BroadCastUdpSocketSender(keyManager.getKey("KEY_NAME_CONN"));
		}
		return broadCastUdpSocketSender;
	}

	/**
	 * 界面配置与程序配置同在carpark.conf
	 */
	@Override
	public Properties getCarparkGuiConfig() {
		return config;
	}

	// ---------------------------------------------------------------- helpers

	private static final class NamedThreadFactory implements ThreadFactory {
		private final String prefix;
		private final AtomicInteger count = new AtomicInteger();

		NamedThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, prefix + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}

	/**
	 * 框架的超时对象池，由数据源bundle的 {@link HashTimeoutObjectPool} 完成；回调在工作线程中执行
	 */
	private static final class FrameworkTimeoutObjectPool implements TimeoutObjectPool {
		private final HashTimeoutObjectPool pool;

		FrameworkTimeoutObjectPool(HashTimeoutObjectPool pool) {
			this.pool = pool;
		}

		@Override
		public boolean addObject(Object key, Object obj, final TimeoutCallback callback, long timeout, TimeUnit unit) {
			com.brasavo.framework.jdbc.datasource.TimeoutObjectPool.TimeoutCallback c = null;
			if (callback != null) {
				c = new com.brasavo.framework.jdbc.datasource.TimeoutObjectPool.TimeoutCallback() {
					@Override
					public void onTimeout(Object key, Object value) throws Exception {
						callback.onTimeout(key, value);
					}

					@Override
					public boolean isRunInSeparateThreadExeOnTimeout() {
						return true;
					}
				};
			}
			return pool.addObject(key, obj, c, timeout, unit);
		}

		@Override
		public boolean restTimeout(Object key, long timeout, TimeUnit unit) {
			return pool.restTimeout(key, timeout, unit);
		}

		@Override
		public Object removeObject(Object key) {
			return pool.removeObject(key);
		}

		@Override
		public Object getObject(Object key) {
			return pool.getObject(key);
		}

		@Override
		public int getObjectsSize() {
			return pool.getObjectsSize();
		}
	}

	/**
	 * 局域网UDP侦听：处理器链与 {@link BroadCastUdpSocketSender} 的广播句柄相同（HMP动作层以连接秘钥加密，帧标记1004）
	 */
	private static final class LanUdpConfig implements UDPConfig {
		private final String acceptName;
		private final int port;
		private final ServiceActionManager actionManager;
		private final Key key;

		LanUdpConfig(String acceptName, int port, ServiceActionManager actionManager, Key key) {
			this.acceptName = acceptName;
			this.port = port;
			this.actionManager = actionManager;
			this.key = key;
		}

		@Override
		public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint udpEndpoint) {
			ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
			rwchain.appendNextProtocolHandler(new HMPAppXProtocolHandler(new UDPResponseSenderFactory(port, udpEndpoint),
					actionManager, acceptName, new SymmetricCryptoFactory(new UDPKeyGetter(key))));
			rwchain.appendNextProtocolHandler(new UDPFrameXProtocolHandler(1004));
			rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
			return rwchain;
		}

		@Override
		public int getACKTimeoutMills() {
			return 1000;
		}

		@Override
		public String getAcceptName() {
			return acceptName;
		}

		@Override
		public int getAcceptPort() {
			return port;
		}

		@Override
		public int getReSendTimes() {
			return 2;
		}
	}

	/**
	 * 已配置的通道，按通道号登记
	 */
	private static final class DefaultPassChannelManager implements PassChannelManager {
		private final Map<String, PassChannel> channels = Collections.synchronizedMap(new LinkedHashMap<String, PassChannel>());
		private final List<PassChannelManagerListener> listeners = new CopyOnWriteArrayList<PassChannelManagerListener>();

		@Override
		public Enumeration<PassChannel> getChannels() {
			return Collections.enumeration(getChannelList());
		}

		@Override
		public int getChannelSize() {
			return channels.size();
		}

		@Override
		public List<PassChannel> getChannelList() {
			synchronized (channels) {
				return new ArrayList<PassChannel>(channels.values());
			}
		}

		@Override
		public PassChannel getPassChannel(String channelName) {
			return channelName == null ? null : channels.get(channelName);
		}

		@Override
		public PassChannel unregister(String channelName) {
			PassChannel ch = channelName == null ? null : channels.remove(channelName);
			if (ch != null) {
				for (PassChannelManagerListener l : listeners) {
					l.onRemovePassChannel(ch);
				}
			}
			return ch;
		}

		/**
		 * 同一通道号再登记时原来的通道换上新的通道记录，保留它进行中的会话
		 */
		@Override
		public void regisger(CarparkChannel channel) {
			PassChannel old = getPassChannel(channel.getChannel_no());
			if (old != null) {
				old.setCarparkChannel(channel);
				return;
			}
			PassChannel ch = new PassChannel(channel);
			channels.put(channel.getChannel_no(), ch);
			for (PassChannelManagerListener l : listeners) {
				l.onAddPassChannel(ch);
			}
		}

		@Override
		public void addPassChannelManagerListener(PassChannelManagerListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removePassChannelManagerListener(PassChannelManagerListener listener) {
			listeners.remove(listener);
		}
	}

	/**
	 * 策略定义注册器：新建策略集合为各注册的策略定义所给集合的合并
	 */
	private static final class DefaultStrategyDefineRegister implements StrategyDefineRegister {
		private final List<StrategyDefine> defines = new CopyOnWriteArrayList<StrategyDefine>();

		private interface Getter {
			List<DesKeyValueEntry<String, String>> get(StrategyDefine d);
		}

		private List<DesKeyValueEntry<String, String>> collect(Getter g) {
			List<DesKeyValueEntry<String, String>> list = new ArrayList<DesKeyValueEntry<String, String>>();
			for (StrategyDefine d : defines) {
				List<DesKeyValueEntry<String, String>> l = g.get(d);
				if (l != null) {
					list.addAll(l);
				}
			}
			return list;
		}

		@Override
		public void register(StrategyDefine strategy) {
			if (strategy != null && !defines.contains(strategy)) {
				defines.add(strategy);
			}
		}

		@Override
		public void unRegister(StrategyDefine strategy) {
			defines.remove(strategy);
		}

		@Override
		public Collection<StrategyDefine> getStrategyDefines() {
			return Collections.unmodifiableList(defines);
		}

		@Override
		public List<DesKeyValueEntry<String, String>> newChannelStrategyList(final String channelNo) {
			return collect(new Getter() {
				public List<DesKeyValueEntry<String, String>> get(StrategyDefine d) {
					return d.newChannelStrategyList(channelNo);
				}
			});
		}

		@Override
		public List<DesKeyValueEntry<String, String>> newPassportTypeStrategyList(final String channelNo) {
			return collect(new Getter() {
				public List<DesKeyValueEntry<String, String>> get(StrategyDefine d) {
					return d.newPassportTypeStrategyList(channelNo);
				}
			});
		}

		@Override
		public List<DesKeyValueEntry<String, String>> newChannelPassportTypeStrategyList(final String channelNo,
				final String passportTypeNo) {
			return collect(new Getter() {
				public List<DesKeyValueEntry<String, String>> get(StrategyDefine d) {
					return d.newChannelPassportTypeStrategyList(channelNo, passportTypeNo);
				}
			});
		}

		@Override
		public List<DesKeyValueEntry<String, String>> newCarparkStrategyList() {
			return collect(new Getter() {
				public List<DesKeyValueEntry<String, String>> get(StrategyDefine d) {
					return d.newCarparkStrategyList();
				}
			});
		}
	}

	/**
	 * 动态字符串模板：模板名即模板正文，由FreeMarker合并数据模型
	 */
	private static final class FreemarkerStringTemplate implements DocumentTemplate {
		private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_33);
		private final Map<String, Template> cache = new ConcurrentHashMap<String, Template>();

		private Template template(String source, Locale locale, String encode) throws IOException {
			String key = source + "\u0000" + locale + "\u0000" + encode;
			Template t = cache.get(key);
			if (t == null) {
				t = new Template("dyn" + cache.size(), new StringReader(source), configuration);
				if (locale != null) {
					t.setLocale(locale);
				}
				if (encode != null) {
					t.setEncoding(encode);
				}
				cache.put(key, t);
			}
			return t;
		}

		@Override
		public StringBuffer createDocumentString(String sTemplateName, Map<?, ?> dataModel) throws IOException {
			return createDocumentString(sTemplateName, null, null, dataModel);
		}

		@Override
		public StringBuffer createDocumentString(String sTemplateName, Locale sLocale, String encode,
				Map<?, ?> dataModel) throws IOException {
			StringWriter out = new StringWriter();
			try {
				template(sTemplateName, sLocale, encode).process(dataModel == null ? new HashMap<Object, Object>() : dataModel, out);
			} catch (freemarker.template.TemplateException ex) {
				throw new IOException(ex.getMessage(), ex);
			}
			return out.getBuffer();
		}

		@Override
		public StringBuffer createTextString(String sTemplateName, Map<?, ?> dataModel) throws IOException {
			return createDocumentString(sTemplateName, dataModel);
		}

		@Override
		public StringBuffer createOneLineString(String sTemplateName, Map<?, ?> dataModel) throws IOException {
			String s = createTextString(sTemplateName, dataModel).toString();
			return new StringBuffer(s.replace("\r", "").replace("\n", ""));
		}
	}
}
