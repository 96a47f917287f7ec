/*
 * Holds static, process-wide state that NativeTransport and driver classes share: one action
 * registry that incoming requests are dispatched to, the running transport once it is bound, a
 * daemon worker pool, a cached home directory and close listeners. NativeTransport sets the
 * transport after binding and calls fireClose from its close, which notifies listeners in the
 * order they were added.
 */
package com.brasavo.nativetransport;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;

/**
 * 本地传输进程中设备驱动所用的共用部分：动作登记表（车场进程经本地 TCP 请求这些动作）、
 * 连到本进程的客户端、工作线程池、目录、日志和进程关闭时的通知。
 */
public class TransportUtil {

	private static final HMPServiceActionManager serviceActionManager = new HMPServiceActionManager();

	private static final List<TransportCloseListener> closeListeners = new CopyOnWriteArrayList<TransportCloseListener>();

	/**
	 * Daemon threads, so pending driver work never keeps the JVM alive after main and exit; the
	 * cached pool grows as needed and reuses idle threads.
	 */
	private static final ExecutorService workThreadPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "nativetransport-work");
		t.setDaemon(true);
		return t;
	});

	private static volatile NativeTransport transport;

	private static volatile File homeDir;

	/**
	 * @return 车场进程可请求的动作的登记表
	 */
	public static ServiceActionManager getServiceActionManager() {
		return serviceActionManager;
	}

	/**
	 * @return 正在运行的本地传输服务，由它取得连到本进程的客户端；未启动时为 null
	 */
	public static NativeTransport getTCPClientManager() {
		return transport;
	}

	static void setTransport(NativeTransport t) {
		transport = t;
	}

	public static ExecutorService getWorkThreadPool() {
		return workThreadPool;
	}

	public static Log getLog() {
		return LogUtil.getLog();
	}

	/**
	 * 进程以 java -jar &lt;home&gt;/native/jar/NativeLauncher.jar 启动时为 &lt;home&gt;/native；
	 * 以类目录启动时为该目录。调用者在名字不是 native 时自己加上 native。
	 */
	public static File findHomeDir() {
		// Lazy cache without a lock: two threads may compute it at the same time, but both arrive
		// at the same directory.
		if (homeDir == null) {
			String cp = System.getProperty("java.class.path", "");
			int i = cp.indexOf(File.pathSeparatorChar);
			// Only the first classpath entry counts, and an empty classpath gives the working
			// directory. Example: <home>/native/jar/NativeLauncher.jar is a file, so its parent
			// <home>/native/jar is taken, and that is named jar, so the result steps up to
			// <home>/native.
			File f = new File(i < 0 ? cp : cp.substring(0, i)).getAbsoluteFile();
			File dir = f.isFile() ? f.getParentFile() : f;
			if ("jar".equals(dir.getName()) && dir.getParentFile() != null) {
				dir = dir.getParentFile();
			}
			homeDir = dir;
		}
		return homeDir;
	}

	/**
	 * 本地传输进程关闭时通知监听器。
	 */
	public static void addTransportCloseListener(TransportCloseListener listener) {
		closeListeners.add(listener);
	}

	/**
	 * 按添加顺序通知全部监听器，一个出错不影响其余的。
	 */
	static void fireClose() {
		// The copy-on-write list iterates over a snapshot, so listeners added during notification
		// are not called in this pass.
		for (TransportCloseListener l : closeListeners) {
			try {
				l.onClose();
			} catch (Throwable ex) {
				getLog().error("close error!", ex);
			}
		}
	}
}
