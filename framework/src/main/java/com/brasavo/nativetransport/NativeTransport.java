/*
 * Runs a separate process that listens on the loopback interface for HMP over TCP connections and
 * serves their requests from the shared action registry in TransportUtil. main picks a port, start
 * registers two built-in actions, binds the acceptor and publishes this instance through
 * TransportUtil, and a shutdown hook then calls close. sessionCreated wraps each accepted session
 * as a client connection and keeps it in a set until that session closes, so getClients can give
 * drivers the current peers. close does its work at most once, whether reached from
 * /ExitSystemAction or from the hook.
 */
package com.brasavo.nativetransport;

import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.tcp.CommonTCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.DispathConnectIoHandler;
import com.brasavo.framework.communication.tcp.TCPConnectionFactoryCreator;
import com.brasavo.framework.communication.tcp.TCPRemoteConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * 本地传输进程：承载相机、屏幕等设备SDK的独立 Java 进程，在 127.0.0.1 上接受车场进程的 HMP over TCP 连接
 * （车场一方见 DefaultLocalProcessTransport）。车场进程经 /NativeClassLoadAction 让本进程加载驱动类
 * （驱动类在类初始化时把自己的动作登记到 {@link TransportUtil#getServiceActionManager()}），之后请求这些动作；
 * /ExitSystemAction 使本进程关闭并退出。驱动经 {@link #getClients()} 向车场进程推送 /NativeTrasportPushAction。
 */
public class NativeTransport extends DispathConnectIoHandler {

	private static final int DEFAULT_PORT = 47036;

	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

	/**
	 * Built with the shared action registry, so requests arriving on any accepted session reach
	 * the built-in actions and those registered by loaded driver classes.
	 */
	private final TCPConnectionFactoryCreator connectionCreator = new TCPConnectionFactoryCreator(null,
			TransportUtil.getServiceActionManager(), null, new CommonTCPCommunicationHandleFactory(null));

	/**
	 * Concurrent set, because sessions are added on acceptor threads and removed by close-future
	 * listeners while drivers may be reading it.
	 */
	private final Set<Client> clients = ConcurrentHashMap.newKeySet();

	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * 参数 port_&lt;端口&gt; 给出监听端口；没有时读 native/conf/ncon.conf 的 accept.tcp.port，默认 47036。
	 */
	public static void main(String[] args) throws IOException {
		int port = 0;
		// Each port_ argument overrides the one before, so the last wins; a non-numeric value
		// throws NumberFormatException out of main before anything is bound.
		for (String arg : args) {
			if (arg.startsWith("port_")) {
				port = Integer.parseInt(arg.substring("port_".length()).trim());
			}
		}
		final NativeTransport transport = new NativeTransport();
		// A port of zero or below, as with no argument or port_0, falls back to the configuration
		// file; if start throws, the shutdown hook below is never added.
		transport.start(port > 0 ? port : getAcceptTcpPort());
		// 进程被结束时也释放设备SDK
		Runtime.getRuntime().addShutdownHook(new Thread(transport::close));
	}

	/**
	 * 与车场一方读同一个配置：文件、键缺少，值不是 1..65534 的数字时为 47036。
	 */
	private static int getAcceptTcpPort() {
		File home = TransportUtil.findHomeDir();
		// A home already named native is used as is; any other home gets native appended, giving
		// <home>/native/conf/ncon.conf.
		File nativeDir = "native".equals(home.getName()) ? home : new File(home, "native");
		File nconFile = new File(new File(nativeDir, "conf"), "ncon.conf");
		if (!nconFile.isFile()) {
			return DEFAULT_PORT;
		}
		try {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(nconFile)) {
				p.load(in);
			}
			// A missing key yields an empty string, whose parse fails and lands in the catch
			// below; 0 or 65535 also give the default.
			int port = Integer.parseInt(p.getProperty("accept.tcp.port", "").trim());
			return port > 0 && port < 65535 ? port : DEFAULT_PORT;
		} catch (Exception ex) {
			TransportUtil.getLog().warn("Load configuration error! " + ex.getMessage() + " ,use defualt port: " + DEFAULT_PORT);
			return DEFAULT_PORT;
		}
	}

	private void start(int port) throws IOException {
		// Registered before binding, so the first connection can already request these actions.
		TransportUtil.getServiceActionManager().register("/NativeClassLoadAction", request -> {
			String className = request.getHeaderValue("className");
			ResponseSender response = request.createResponse();
			try {
				// 类初始化时驱动登记自己的动作；已加载的类不再初始化
				Class.forName(className, true, NativeTransport.class.getClassLoader());
				response.setHeader("result", "true");
			} catch (Throwable ex) {
				TransportUtil.getLog().error("Load class failed! " + className, ex);
				response.setHeader("result", "false");
				response.setHeader("msg", String.valueOf(ex));
			}
			// Sent on both paths, so the caller always receives a result header.
			response.doResponse(null, null);
		});
		TransportUtil.getServiceActionManager().register("/ExitSystemAction", request -> {
			// close runs before exit so the listeners are notified; when the shutdown hook calls
			// close again, closed is already set and it returns at once.
			close();
			System.exit(0);
		});
		// Set before bind, so a restarted process can bind the port while old connections are
		// still closing.
		acceptor.setReuseAddress(true);
		acceptor.setHandler(this);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		// Published only after bind succeeds, so getTCPClientManager stays null while not
		// listening or when bind throws.
		TransportUtil.setTransport(this);
	}

	/**
	 * @return 当前连到本进程的客户端（车场进程）
	 */
	public Enumeration<Client> getClients() {
		// Copies the set first, so the enumeration is a snapshot that later connects and
		// disconnects cannot change.
		return Collections.enumeration(new ArrayList<Client>(clients));
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		final TCPRemoteConnection conn = connectionCreator.accept(session);
		clients.add(conn);
		// Removes exactly this connection when its session closes, so the set holds only open
		// sessions.
		session.getCloseFuture().addListener(f -> clients.remove(conn));
	}

	/**
	 * 只执行一次：通知 {@link TransportCloseListener}，然后停止监听并关闭全部连接。
	 */
	void close() {
		// Only the first caller gets through, whether it is /ExitSystemAction, the shutdown hook
		// or another thread.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		try {
			// Listeners go first, while the acceptor and connections are still open; finally still
			// tears both down if notification throws.
			TransportUtil.fireClose();
		} finally {
			acceptor.dispose();
			connectionCreator.close();
		}
	}
}
