package com.brasavo.carpark.service;

import com.brasavo.carpark.CurrencyCode;
import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.BlackWhiteListCache;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.DocumentTemplate;
import com.brasavo.carpark.FirefightingJob;
import com.brasavo.carpark.HideSensitiveInfo;
import com.brasavo.carpark.HostEquipmentSateManager;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.MutiSpaceCarAlgorithm;
import com.brasavo.carpark.PassChannelManager;
import com.brasavo.carpark.PermissionManager;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.ScanCarPassDipathUrlHandler;
import com.brasavo.carpark.StrategyDefineRegister;
import com.brasavo.carpark.cloud.CloudContext;
import com.brasavo.carpark.cloud.client.OtherHostSateManager;
import com.brasavo.carpark.cloud.trtc.TRTCCloudContext;
import com.brasavo.carpark.conn.udp.BroadCastUdpSocketSender;
import com.brasavo.carpark.conn.udp.CarparkUDPConnectionFactory;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnection;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.EquipmentDriverManager;
import com.brasavo.carpark.equipment.EquipmentManager;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.driver.EQScreenActionTool;
import com.brasavo.carpark.equipment.driver.ZSLprCameraSearcher;
import com.brasavo.carpark.equipment.onvif.OnvifClientFactory;
import com.brasavo.carpark.event.CarparkEventListenerManager;
import com.brasavo.carpark.gui.GuiActivator;
import com.brasavo.carpark.gui.login.BottomButtonDefine;
import com.brasavo.carpark.gui.login.CarparkMainFrame;
import com.brasavo.carpark.gui.login.MainUIPluginManager;
import com.brasavo.carpark.internel.BrowserProcess;
import com.brasavo.carpark.internel.HttpServiceServer;
import com.brasavo.carpark.internel.NativeEthNetwork;
import com.brasavo.carpark.p2p.media.CameraLivePushManager;
import com.brasavo.carpark.pass.filter.PassFilterChain;
import com.brasavo.carpark.web.WebContext;
import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.Crypto;
import com.brasavo.framework.FrameworkContext;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.tcp.TcpConnectContext;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.db.sync.DataSyncWebHelper;
import com.brasavo.framework.transfer.TransferCrypto;
import com.brasavo.framework.transfer.connection.RemoteServiceRegister;
import com.brasavo.framework.web.RequestActionManager;
import com.evrovex.framework.language.LanauageService;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.ConnectionPool;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * 所有service上下文
 * 
 * 
 */
public interface ServiceContext extends FrameworkContext {
	
	/**
	 * 实现包扫描需要的的一些操作
	 * 
	 * @param packagNames
	 * @param srcBundle
	 * @return
	 */
	Map<String, Set<String>> scanClassPath(String[] packagNames, Bundle srcBundle);
	
	/**
	 * 加载外部类
	 * 
	 * @param clazz
	 */
	void loadServiceClass(Class<?> clazz);
	
	/**
	 * @return {@linkplain DataSyncWebHelper}
	 * 
	 */
	DataSyncWebHelper getDataSyncWebHelper();
	
	/**
	 * @return 系统启动完成future(不管远程服务注册成功或失败)<br>
	 *         key异步操作是否完成,等于false,result表示PlateWinCloudLink是否启动成功<br>
	 *         key,等于true,值result全是null<br>
	 * 
	 */
	OperationFuture<Boolean> getStartFuture();

	/**
	 * @return 数据库配置
	 * 
	 */
	Properties getConfig();

	/**
	 * @return {@linkplain AuthInfo}
	 * 
	 */
	AuthInfo getAuthInfo();

	/**
	 * @return 数据库读配置的用户密码，主要用于有些连接配置手动注入的方式
	 * 
	 */
	Crypto getCrypto();
	
	/**
	 * @return 核心层加密器
	 * 
	 */
	TransferCrypto getTransferCrypto();

	/**
	 * @return 远程服务注册器
	 * 
	 */
	RemoteServiceRegister getRemoteServiceRegister();

	/**
	 * @param hostNo 主机号
	 * @return 主机是否存在链接，不判断是否能连上
	 * 
	 */
	boolean isConected(String hostNo);
	
	/**
	 * @param hostNo 主机号
	 * @return 判断主机是否存在心跳
	 * 
	 */
	boolean isHostOnline(String hostNo);

	/**
	 * @param hostNo 主机号
	 * @param connectCloud true:返回云端连接器,false:只返回局域网连接器<br>
	 *        一般请设置为true，设置为false的情况,请去参考ServiceContext接口注释 
	 * @return 创建远程服务工厂
	 * 
	 */
	RpcReomtecServiceFactory createRpcReomtecServiceFactory(String hostNo, boolean connectCloud);

	/**
	 * 云端是否连上
	 * @return
	 */
	boolean isConnectedCloud();

	/**
	 * 外网是否通
	 * @return
	 */
	boolean isWanOk();

	/**
	 * @return 获取当前的本地主机id
	 * 
	 */
	String getLocalHostNo();

	/**
	 * @return 获取当前的主机
	 * 
	 */
	CarparkHost getLocalHost();

	/**
	 * @return 获取事件监听器管理器
	 * 
	 */
	CarparkEventListenerManager getCarparkEventListenerManager();

	/**
	 * @return 获取事件驱动器管理
	 * 
	 */
	EquipmentDriverManager getEquipmentDriverManager();

	/**
	 * @return 获取设备管理器
	 * 
	 */
	EquipmentManager getEquipmentManager();

	/**
	 * @return 缓存时间
	 * 
	 */
	DBConfigCache getDBConfigCache();

	/**
	 * @return 当前已经配置的通道
	 * 
	 */
	PassChannelManager getPassChannelManager();

	/**
	 * The filter chain each pass goes through before it is allowed. Filter order decides which
	 * rejection wins.
	 */
	PassFilterChain getPassFilterChain();

	/**
	 * @return true:表示调用 startMainGUI启动的, 否则false
	 * 
	 */
	boolean isStartGUI();

	/**
	 * 配置本地主机需要的信息
	 * @return
	 */
	CarparkLocalConfig getCarparkLocalConfig();

	/**
	 * 获取车场配置
	 */
	Carpark getCarpark();

	/**
	 * 默认返回Constants.DEFAULT_PROJECT_ID
	 *
	 * @return 工程Id
	 * 
	 */
	int getProjectId();

	/**
	 * @return 返回自动分配的停车场编号
	 * 
	 */
	int getCarparkId();

	/**
	 * 获取本地Ipv4地址
	 * 
	 * @param needLoopbackAddress 是否返回环回地址
	 * @return
	 */
	Set<String> getLocalIpv4(boolean needLoopbackAddress);

	/**
	 * 获取ethurl和地址映射关系
	 * 
	 * @param needLoopbackAddress 是否返回环回地址
	 * @return
	 */
	Map<String, Set<String>> obtainEthIpv4Map(boolean needLoopbackAddress);

	/**
	 * @return 获取权限管理器
	 * 
	 */
	PermissionManager getPermissionManager();

	/**
	 * @return 获取web上下文
	 * 
	 */
	WebContext getWebContext();
	
	/**
	 * @return WebRequestAction管理器
	 * 
	 */
	RequestActionManager getRequestActionManager();

	/**
	 * @return 版本号，带构建日期
	 * 
	 */
	String getVersion();

	/**
	 * @param withLoopBackAddress
	 * @return 本机的所有地址,参考Constants#isPrivateAddress判断一个地址是否为内网地址
	 * 
	 */
	Set<InetAddress> getAllLocalInetAddress(boolean withLoopBackAddress);

	/**
	 * 一般用于上传各种配置文件的操作完成后，重新再加载它们到内存
	 * 
	 * 有些操作可能会去向远程主机更新配置文件,最终配置文件都应该保存在数据库
	 */
	void reloadCarpark();
	
	/**
	 * 重新加载所有车场设置
	 * 
	 */
	void reloadCarparkLocalConfig();

	/**
	 * 获取设备状态
	 * 
	 * @param id 设备id
	 * @return 设备状态
	 * 
	 */
	EquipmentState getEquipmentState(String id);
	
	/**
	 * 获取策略和实现注册器
	 * 
	 * @return {@linkplain StrategyDefineRegister}
	 * 
	 */
	StrategyDefineRegister getStrategyDefineRegister();

	/**
	 * 跨平台执行系统退出
	 * @param task 退出的操作 执行后不论成功与否,则退出系统
	 */
	void exitSystem(final Runnable task);
	
	/**
	 * 系统退出后，执行的任务
	 * 
	 * @param exitAfterTask
	 */
	void addExitRunnable(Runnable exitAfterTask);

	/**
	 * 正常系统退出后，移除执行的任务
	 * 
	 * @param exitAfterTask
	 */
	void removeExitRunnable(Runnable exitAfterTask);

	/**
	 * @return 创建定时调度执行器
	 * 
	 */
	ScheduledExecutorService getScheduledExecutorService();

	/**
	 * 使用{@linkplain #getLocalProcessTransport32()}<br>
	 * 或者{@linkplain #getLocalProcessTransport64()}<br>
	 * 
	 */
	@Deprecated
	LocalProcessTransport getLocalProcessTransport();

	/**
	 * Transport to the 32-bit local helper process. Pick this one or getLocalProcessTransport64
	 * explicitly instead of the deprecated getLocalProcessTransport.
	 */
	LocalProcessTransport getLocalProcessTransport32();

	/**
	 * Transport to the 64-bit local helper process.
	 */
	LocalProcessTransport getLocalProcessTransport64();

	/**
	 * 获取是否为开发开发环境
	 * 
	 * @return
	 * 
	 */
	boolean isDevEnvironment();
	
	/**
	 * Tracks the state of the equipment attached to each host.
	 */
	HostEquipmentSateManager getHostEquipmentSateManager();

	/**
	 * 读取这个目录的这个文件，配置文件存放在文档目录下
	 * 
	 * @param directoryName 文件所在目录
	 * @param fileName 文件名
	 * @param defaultValue 没找到文件时的默认值
	 * @return
	 */
	Properties readLocalRuntimeData(String directoryName, String fileName, Object defaultValue);

	/**
	 * 把一些配置写到登录用户的文档目录下
	 * 
	 * @param directoryName 目录文件夹
	 * @param fileName 文件名称
	 * @param value 内容
	 * @param headerComments 头部注释
	 */
	void storeRuntimeDataToFile(String directoryName, String fileName, Object value, Properties headerComments);

	/**
	 * 是否本地安装数据库
	 * 
	 * @return true本地,false不在本地数据库
	 * 
	 */
	boolean isLocalInstallDataBase();

	/**
	 * @return 主程序的BundleContext，如果获取不到，返回null
	 * 
	 */
	BundleContext getBundleContext();

	/**
	 * @return 获取GuiActivator，如果是gui模式
	 * 
	 */
	GuiActivator getGuiActivator();

	/**
	 * @return 获取网页终端用的服务
	 * 
	 */
	HttpServiceServer getHttpServiceServer();

	/**
	 * @return 获取浏览器进程工作类
	 * 
	 */
	BrowserProcess getBrowserProcess();
	
	/**
	 * 重启系统,用在收银端切换用户时进行启动
	 */
	void restartSystem();

	/**
	 * Database connection properties, which are kept apart from the configuration returned by
	 * getConfig.
	 */
	Properties getDbconfig();

	/**
	 * 创建唯一长整形序号
	 * 
	 * @return 返回值=uniqe.id.offset+last?last++?uniqe.id.max<0:++last:uniqe.id.offset + 10000
	 * 
	 */
	long createLongSeq();

	/**
	 * @return 云上下文
	 * 
	 */
	CloudContext getCloudContext();

	/**
	 * @return 黑白名单缓存
	 * 
	 */
	BlackWhiteListCache getBlackWhiteListCache();
	
	/**
	 * 设置黑白名单缓存
	 * 
	 * @param blackWhiteListCache {@linkplain BlackWhiteListCache} 是线程安全的
	 */
	void setBlackWhiteListCache(BlackWhiteListCache blackWhiteListCache);
	
	/**
	 * @return {@linkplain UDPEndpoint}
	 * 
	 */
	UDPEndpoint getUDPEndpoint();


	/**
	 * @return 客户端UDP通信器
	 */
	CarparkUDPConnectionFactory getCarparkUdpConnectionFactory();


	/**
	 * @return {@linkplain ServiceActionManager}
	 * 
	 */
	ServiceActionManager getServiceActionManager();

	/**
	 * @return {@linkplain TcpConnectContext}
	 * 
	 */
	TcpConnectContext getTcpConnectContext();

	/**
	 * 获取鉴别窗回调
	 * @return
	 */
	ConfirmPassDialogCallback getConfirmPassDialogCallback();


	/**
	 * 设置鉴别窗实现<br>
	 *
	 * 优先使用 {@linkplain ConfirmPassDialogCallback#CONFIRM_PASS_DIALOG_CALLBACK_SERVICE_NAME}<br>
	 *
	 * 如果没找到，则使用此注册的<br>
	 */
	void setConfirmPassDialogCallback(ConfirmPassDialogCallback confirmPassDialogCallback);

	/**
	 * @return {@linkplain CarparkUdpP2pConnection}
	 * 
	 */
	CarparkUdpP2pConnection getCarparkUdpP2pConnection();

	/**
	 * @return 锁管理器
	 * 
	 */
	KeyLockManager getKeyLockManager();

	/**
	 * 动态字符串模块管理器
	 *
	 * @return {@linkplain DocumentTemplate}
	 * 
	 */
	DocumentTemplate getDynStringTemplate();

	/**
	 * 用于gui底部状态栏自定义实现
	 * @return
	 */
	BottomButtonDefine getBottomButtonDefine();

	/**
	 * Handler for the dispatch URLs produced when a driver scans a code to pass. It is replaceable
	 * through setScanCarPassDipathUrlHandler.
	 */
	ScanCarPassDipathUrlHandler getScanCarPassDipathUrlHandler();

	/**
	 * Replaces the scan-pass dispatch handler. Later calls to getScanCarPassDipathUrlHandler
	 * return h.
	 */
	void setScanCarPassDipathUrlHandler(ScanCarPassDipathUrlHandler h);


	/**
	 * 组播地址
	 * 
	 * @return
	 * 
	 */
	InetAddress getGroupInetAddress();
	
	/**
	 * 广播地址
	 * 
	 * @return
	 * 
	 */
	InetAddress getBroadcastAddress();
	
	/**
	 * 大于0是广播模式，带组播端口是组播模式，默认-1
	 * 
	 * @return
	 * 
	 */
	int getBroadcastAndMutiRevPort();
	
	/**
	 * 组播监听端口
	 * 
	 * @return
	 */
	int getLanUdpPort();
	
	/**
	 * 组播
	 * 
	 * @return
	 */
	int getSearchRemoteNetPort();

	/**
	 * 获取局域网传输加密器
	 * @return
	 */
	CommonCrypto getLanCrypto();

	/**
	 * 获取UDP连接器工厂
	 * @return
	 */
	ConnectionFactory getLanUdpConnectionFactory();
	
	/**
	 * 获取UDP通道
	 * @return
	 */
	ConnectionFactory getLanBroadCastUdpConnectionFactory();

	/**
	 * 获取物联网的UdpConnectionFactory
	 * @return
	 */
	ConnectionFactory getWlykDiplayUdpConnectionFactory();

	/**
	 * 物联网UDP广播端口
	 * @return
	 */
	int getWlykLcdbroadcastPort();
	
	/**
	 * Sender for the UDP broadcasts sent to the IoT LCD displays on getWlykLcdbroadcastPort.
	 */
	BroadCastUdpSocketSender getWlykLcdBroadCastUdpSocketSender();
	
	/**
	 * 获取本机当前未被过滤的IP地址
	 * @param inetAddress
	 * @return
	 */
	boolean isLocalAddress(InetAddress inetAddress);

	/**
	 * 取消不必要的高频控制,将链接状态管理进行集中管理
	 * @return {@link OtherHostSateManager}
	 */
	OtherHostSateManager getOtherHostSateManager();

	/**
	 * 获取trtc云上下文
	 * @return
	 */
	TRTCCloudContext getTRTCCloudContext();

	/**
	 * Manager for the plugins shown in the main GUI.
	 */
	MainUIPluginManager getMainUIPluginManager();
	
	/**
	 * 设置是否支持中间件类型功能
	 * @param bool
	 */
	void setSupportSenselessPay(boolean bool);
	
	/**
	 * 判断是否支持  中间件类型功能  
	 * @return
	 */
	boolean isSupportSenselessPay();
	
	/**
	 * 
	 * @param parkingCode  停车场编号
	 * @param config	{ip : yyy,port : xxxx,topidc : ccc}
	 */
	void setSenselessConfig(Integer parkingCode, Map<String,String> config);
	
	/**
	 * 设置多个停车场配置
	 * @param senselessConfig
	 */
	void setSenselessConfigAll(Map<Integer, Map<String,String>> senselessConfig);
	
	/**
	 * 获取有感支付配置
	 * @param parkCode
	 * @return
	 */
	Map<String,String> getSenselessConfig(Integer parkCode);
	
	/**
	 * 获取所有有感支付配置
	 * @return
	 */
	Map<Integer, Map<String,String>> getAllSenselessConfig();

	/**
	 * 获取一级模糊通行算法
	 * @return
	 */
	MutiSpaceCarAlgorithm getMutiSpaceCarAlgorithm();

	/**
	 * Replaces the first-level fuzzy pass algorithm returned by getMutiSpaceCarAlgorithm.
	 */
	void setMutiSpaceCarAlgorithm(MutiSpaceCarAlgorithm mutiSpaceCarAlgorithm);

	/**
	 * The fire-fighting job, which may be null until setFirefightingJob has been called.
	 */
	FirefightingJob getFirefightingJob();

	/**
	 * Sets the fire-fighting job returned by getFirefightingJob.
	 */
	void setFirefightingJob(FirefightingJob firefightingJob);

	/**
	 * 获取屏显类
	 * @return
	 */
	EQScreenActionTool getEQScreenActionTool();

	/**
	 * socket池化技术 连接池
	 *
	 * @return
	 **/
	ConnectionPool getOkHttpConnectionPool();

	/**
	 * 获取共享的Dispacther对象
	 *
	 * @return
	 **/
	ExecutorService getOkHttpExecutorService();

    /**
     * 判断当前线程是否是工作线程
     * @return
     **/
	boolean currentRunThreadIsWorkThread();

	/**
	 * 获取OnvifClient实例化工厂
	 *
	 * @return
	 **/
	OnvifClientFactory getOnvifClientFactory();

	/**
	 * 获取摄像头推拉流管理器
	 *
	 * @return
     **/
	CameraLivePushManager getCameraLivePushManager();

	/**
	 * Masks sensitive fields before they are shown or logged.
	 */
	HideSensitiveInfo getHideSensitiveInfo();

	/**
	 * @return 日期显示用的语言环境
	 */
	Locale getDateLocale();

	/**
	 * @return 系统设置的币种（策略 SYSTEM_CURRENCY_FORMAT）
	 */
	CurrencyCode getCurrencyCode();

	/**
	 * @return 上下文是否已经销毁（系统正在停止或已停止）
	 */
	boolean isDestroyed();

	/**
	 * @return 金额显示用的语言环境
	 */
	Locale getMonyLocale();

	/**
	 * @return 本地系统的字符编码，用于导出文本和本地进程输出
	 */
	String getLocaleCharacterEncoding();

	/**
	 * @return 多语言服务，找不到时返回null
	 */
	LanauageService getLanauageService();

	/**
	 * @return 本机的所有IPv4地址（含环回地址）
	 */
	Set<String> getLocalIPSet();

	/**
	 * @param ip IP地址
	 * @return 是否为本机地址
	 */
	boolean isLocalIP(String ip);

	/**
	 * @return 车牌最少字符数
	 */
	int getMinPlateCharLength();

	/**
	 * @return 网络工具进程的连接,用于搜索相机和设置相机地址
	 */
	NativeEthNetwork getNativeEthNetwork();

	/**
	 * @return ZS相机搜索器
	 */
	ZSLprCameraSearcher getZSLprCameraSearcher();

	/**
	 * @return 系统简要信息
	 */
	SimpleSystemInfo getSimpleSystemInfo();

	/**
	 * 设置当前的主窗口
	 * 
	 * @param mainFrame 主窗口
	 */
	void setMainFrame(CarparkMainFrame mainFrame);

	/**
	 * @return 局域网UDP广播发送器
	 */
	BroadCastUdpSocketSender getBroadCastUdpSocketSender();

	/**
	 * @return 界面配置
	 */
	Properties getCarparkGuiConfig();

	/**
	 * 系统简要信息
	 */
	public static class SimpleSystemInfo {

		/** 后台执行程序，没有时为null */
		private String backgroundExcuter;

		/** 是否为车场一体机 */
		private Boolean isCarparkAllInOne;

		public SimpleSystemInfo(String backgroundExcuter, Boolean isCarparkAllInOne) {
			this.backgroundExcuter = backgroundExcuter;
			this.isCarparkAllInOne = isCarparkAllInOne;
		}

		public String getBackgroundExcuter() {
			return backgroundExcuter;
		}

		public Boolean getIsCarparkAllInOne() {
			return isCarparkAllInOne;
		}
	}
}
