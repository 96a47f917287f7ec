package com.brasavo.carpark.internel;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.web.CarparkActionFilter;
import com.brasavo.carpark.web.StaticResourceServlet;
import com.brasavo.framework.db.sync.DataSyncServlet;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.comet.CometAddOn;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.strategies.SameThreadIOStrategy;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.grizzly.websockets.WebSocketAddOn;

/**
 * HTTP SERVER 服务 使用Grizzly 实现
 */
public class HttpServiceServer {

	/** HTTP 端口 */
	private int port;

	/**
	 * Set only after the whole start sequence succeeds, and cleared in stop's finally block.
	 */
	private volatile boolean started = false;

	private HttpServer httpServer;

	private OSGiServletContext context;

	public HttpServiceServer() {
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Calling start on a running server does nothing. The HTTP listener reads port at this point,
	 * so setPort must be called first to take effect.
	 */
	public synchronized void start() throws Exception {
		if (started) {
			return;
		}
		try {
			httpServer = new HttpServer();
			httpServer.addListener(newHttpNetworkListener());
			HttpsConfig config = readHttpsConfig();
			if (config != null) {
				httpServer.addListener(newHttpsNetworkListener(config));
			}
			httpServer.start();
			context = new OSGiServletContext();

			CarparkActionFilter f = new CarparkActionFilter();
			f.setRequestActionManager(ServiceUtil.getServiceContext().getRequestActionManager());
			HttpContextUtil.registerFilter(context, f, "/*");

			HttpContextUtil.registerServlet(context, new StaticResourceServlet("/manage/index.action"), "/");
			HttpContextUtil.registerServlet(context, new DataSyncServlet(ServiceUtil.getServiceContext().getDataSyncWebHelper()), syncTableData);
			context.deploy(httpServer);
			started = true;
		} catch (Exception ex) {
			ServiceLog.getLog().error("启动http服务异常", ex);
			throw ex;
		}
	}
	
	private static final String syncTableData = "/syncTableData";

	/**
	 * Holder for validated HTTPS settings; only readHttpsConfig fills it.
	 */
	private static class HttpsConfig {
		int port;
		File sslFile;
		String sslPwd;
	}

	/**
	 * Returns null, meaning no HTTPS, whenever a setting is missing or invalid. Only I/O and other
	 * unexpected errors escape, wrapped in RuntimeException.
	 */
	public static HttpsConfig readHttpsConfig() {
		File configFile = new File(PathFinder.findConfDir(), "https-ssl.conf");
		if (!configFile.exists() || !configFile.isFile()) {
			return null;
		}
		FileInputStream fileIn;
		try {
			fileIn = new FileInputStream(configFile);
			Properties props = new Properties();
			try {
				props.load(fileIn);
			} finally {
				fileIn.close();
			}
			String _port = props.getProperty("https.port", "").trim();
			if (_port.length() <= 0) {// 配置文件不配置端口则不启动https 服务
				return null;
			}
			// An unparsable value leaves 0, which the range check rejects. https.port=8443 is
			// accepted, while abc, 0 or 65535 return null.
			int httpsPort = 0;
			try {
				httpsPort = Integer.parseInt(_port);
			} catch (Exception exx) {
			}
			if (httpsPort <= 0 || httpsPort >= 65535) {
				return null;
			}
			// The password is read under the key ssl.pssword, and a value that is blank after
			// trimming counts as missing.
			String sslPwd = props.getProperty("ssl.pssword");
			if (sslPwd == null || (sslPwd = sslPwd.trim()).length() <= 0) {
				return null;
			}
			String filesslFileName = props.getProperty("ssl.file.name");// ssl 证书文件
			if (filesslFileName == null || (filesslFileName = filesslFileName.trim()).length() <= 0) {
				return null;
			}
			// The keystore file name is resolved against the directory that holds https-ssl.conf.
			File file = new File(configFile.getParentFile(), filesslFileName);
			if (!file.exists() || !file.isFile()) {
				return null;
			}
			HttpsConfig config = new HttpsConfig();
			config.port = httpsPort;
			config.sslFile = file;
			config.sslPwd = sslPwd;
			return config;
		} catch (Throwable ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	private NetworkListener newHttpsNetworkListener(HttpsConfig config) {
		NetworkListener httpsNetworkListener = new NetworkListener("web-https-listener", NetworkListener.DEFAULT_NETWORK_HOST, config.port);
		httpsNetworkListener.setSecure(true);
		// false stops the configurator from reading the javax.net.ssl system properties, so only
		// the configured keystore and password are used.
		SSLContextConfigurator sslContext = new SSLContextConfigurator(false);
		sslContext.setKeyStoreFile(config.sslFile.getAbsolutePath());
		sslContext.setKeyStorePass(config.sslPwd);
		// Server mode, with client certificates neither required nor requested.
		SSLEngineConfigurator sslEngineConfig = new SSLEngineConfigurator(sslContext.createSSLContext(), false, false, false);
		httpsNetworkListener.setSSLEngineConfig(sslEngineConfig);
		// Core threads follow the CPU count but with a floor: 1 CPU gives 2, 2 or 3 CPUs give 4,
		// and 4 or more keep the CPU count (8 CPUs give 8).
		int coresCount = Runtime.getRuntime().availableProcessors(); // 内核总数
		if (coresCount <= 1) {// 单核
			coresCount = 2;
		} else if (coresCount < 4) { // 2-3核
			coresCount = 4;
		}
		TCPNIOTransportBuilder builder = TCPNIOTransportBuilder.newInstance();
		ThreadPoolConfig threadPoolConfig = ThreadPoolConfig.defaultConfig();
		threadPoolConfig.setPoolName("Grizzly-https-worker");
		threadPoolConfig.setCorePoolSize(coresCount);
		// The HTTPS pool may grow to 2048 threads, against 500 for plain HTTP. Idle threads above
		// the core size are kept for 60 s.
		threadPoolConfig.setMaxPoolSize(2048);
		threadPoolConfig.setMemoryManager(builder.getMemoryManager());
		threadPoolConfig.setDaemon(false);
		threadPoolConfig.setKeepAliveTime(60000L, TimeUnit.MILLISECONDS);// 60s
		// With SameThreadIOStrategy, each I/O event is processed on the selector thread that
		// detected it.
		builder.setIOStrategy(SameThreadIOStrategy.getInstance());
		builder.setWorkerThreadPoolConfig(threadPoolConfig);
		// Read and write buffer sizes are set to 128 KiB (131072 bytes).
		builder.setReadBufferSize(1024 * 128);
		builder.setWriteBufferSize(1024 * 128);
		TCPNIOTransport transport = builder.build();
		httpsNetworkListener.setTransport(transport);
		// Comet and WebSocket add-ons are registered on both listeners.
		httpsNetworkListener.registerAddOn(new CometAddOn());
		httpsNetworkListener.registerAddOn(new WebSocketAddOn());
		return httpsNetworkListener;
	}

	/**
	 * Uses the same transport setup as the HTTPS listener, without SSL and with a 500-thread
	 * ceiling.
	 */
	private NetworkListener newHttpNetworkListener() {
		NetworkListener networkListener = new NetworkListener("web-http-listener", NetworkListener.DEFAULT_NETWORK_HOST, port);
		int coresCount = Runtime.getRuntime().availableProcessors(); // 内核总数
		if (coresCount <= 1) {// 单核
			coresCount = 2;
		} else if (coresCount < 4) { // 2-3核
			coresCount = 4;
		}
		TCPNIOTransportBuilder builder = TCPNIOTransportBuilder.newInstance();
		ThreadPoolConfig threadPoolConfig = ThreadPoolConfig.defaultConfig();
		threadPoolConfig.setPoolName("Grizzly-http-worker");
		threadPoolConfig.setCorePoolSize(coresCount);
		threadPoolConfig.setMaxPoolSize(500);
		threadPoolConfig.setMemoryManager(builder.getMemoryManager());
		threadPoolConfig.setDaemon(false);
		threadPoolConfig.setKeepAliveTime(60000L, TimeUnit.MILLISECONDS);// 60s
		builder.setIOStrategy(SameThreadIOStrategy.getInstance());
		builder.setWorkerThreadPoolConfig(threadPoolConfig);
		builder.setReadBufferSize(1024 * 128);
		builder.setWriteBufferSize(1024 * 128);
		TCPNIOTransport transport = builder.build();
		networkListener.setTransport(transport);
		networkListener.registerAddOn(new CometAddOn());
		networkListener.registerAddOn(new WebSocketAddOn());
		return networkListener;
	}

	/**
	 * Undeploys the context before shutting the server down. An undeploy error is only logged, so
	 * shutdown still goes ahead, and started is reset even when shutdown throws.
	 */
	public synchronized void stop() {
		try {
			if (context != null) {
				try {
					context.undeploy();
				} catch (Exception ex) {
					ServiceLog.getLog().error(ex.getMessage(), ex);
				}
				context = null;
			}

			if (httpServer != null && httpServer.isStarted()) {
				httpServer.shutdownNow();
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error(ex.getMessage(), ex);
		} finally {
			started = false;
		}
	}

	/**
	 * Holding the lock across stop, the 1 s pause and start keeps other start or stop calls out;
	 * the nested calls re-enter the same monitor. An interrupt during the pause is swallowed and
	 * start still runs.
	 */
	public synchronized void reStart() throws Exception {
		stop();
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {
		}
		start();
	}
}
