/*
 * Runs a separate Java child process from a jar under the home directory and talks to it over its
 * stdin and stdout, one text line per message: heartbeat and exit lines, and invoke lines whose
 * payload is a compressed, serialized ProcessPacket. As a scheduled JobTask, doRun starts the
 * process when none is running and otherwise sends a heartbeat; the reader thread created in
 * startProcess records each reply time, and after 7 seconds without one the next run restarts the
 * process. invokeNativeSdk parks a future in the service context's timeout pool, keyed by class,
 * method and request id, and the reader thread completes it when the matching response packet
 * arrives. Requests from the child are dispatched by reflection to the objects in callbackClassMap
 * on the worker pool and answered with a response packet.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * TRTC子进程交互
 */
public class TRTCCloudProcessor extends JobTask {

	/**
	 * Prefix of a line carrying a packet; send appends the BytesTool.compressBytes text of the
	 * serialized packet, and the reader strips it and calls BytesTool.unCompress.
	 */
	private static final String INVOKE_CMD = "WLYK_TRTC_C:";

	/**
	 * Written only by destroy; the child's EXIT_CMD_RESPONSE line counts down releaseLatch.
	 */
	private static final String EXIT_CMD = "WLYK_TRTC_EXIT";

	private static final String EXIT_CMD_RESPONSE = "WLYK_TRTC_EXIT:SUCCESS";

	/**
	 * Written by every successful doRun path; the matching HEARTBEAT_RES_CMD reply refreshes
	 * lastRevMills.
	 */
	private static final String HEARTBEAT_CMD = "WLYK_TRTC_HEARTBEAT:ALIVE";

	private static final String HEARTBEAT_RES_CMD = "WLYK_TRTC_HEARTBEAT:RE_ALIVE";

	// ===================================请求报文start
	/**
	 * 请求头t, 表示报文类型: S为请求, R为响应
	 */
	private static final String INVOKE_HEAD_TYPE = "t";

	/**
	 * An S packet is a request from the child and runs on the worker pool; an R packet answers one
	 * of our invokeNativeSdk calls.
	 */
	private static final String INVOKE_HEAD_TYPE_S = "S";

	private static final String INVOKE_HEAD_TYPE_R = "R";

	/**
	 * 请求头值i对应的值, 表示请求ID
	 */
	private static final String INVOKE_HEAD_INVOKE_ID = "i";

	/**
	 * 请求头值c对应的值, 表示请求的类
	 */
	private static final String INVOKE_HEAD_CLASS = "c";

	/**
	 * 请求头值m对应的值, 表示请求大类的方法
	 */
	private static final String INVOKE_HEAD_METHOD = "m";

	/**
	 * 请求头值p前缀: 表示方法的参数, 真正的参数值加上字段的索引序号, 如p6, 前者p代表参数, 6代表方法参数的索引
	 */
	private static final String INVOKE_HEAD_PARAM_PREFIX = "p";

	/**
	 * 请求头值n前缀: 表示方法的参数值为NULL情况
	 */
	private static final String INVOKE_HEAD_PARAM_NULL_PREFIX = "n";

	/**
	 * Marker value for the n<i> and w headers; any other value is not read as null.
	 */
	private static final String NULL_TRUE = "1";

	/**
	 * 响应状态码
	 */
	private static final String INVOKE_HEAD_RETURN_CODE = "z";

	/**
	 * 响应状态信息
	 */
	private static final String INVOKE_HEAD_RETURN_MSG = "g";

	/**
	 * 响应状态码: 成功
	 */
	private static final String INVOKE_HEAD_RETURN_CODE_SUCCESS = "0";

	/**
	 * 响应状态信息: 成功
	 */
	private static final String INVOKE_HEAD_RETURN_MSG_SUCCESS = "SUCCESS";

	/**
	 * Error codes put into the z header by responseError: 1 a required header is missing, 2 the
	 * class or its method map is not registered, 3 the method is not in the map, 4 a parameter is
	 * missing or cannot be deserialized, 5 the instance is missing or the invocation threw.
	 */
	private static final String INVOKE_HEAD_RETURN_CODE_ERROR_HEAD = "1";

	private static final String INVOKE_HEAD_RETURN_CODE_ERROR_CLASS_NOTFOUND = "2";

	private static final String INVOKE_HEAD_RETURN_CODE_ERROR_METHOD_NOTFOUND = "3";

	private static final String INVOKE_HEAD_RETURN_CODE_ERROR_METHOD_PARAM_ERROR = "4";

	private static final String INVOKE_HEAD_RETURN_CODE_ERROR_INVOKE_ERROR = "5";

	/**
	 * 结果产生的返回值, 底层SDK返回调用Java的结果字符串值, 该值单个字符串
	 */
	private static final String INVOKE_HEAD_RETURN_RESULT = "v";

	/**
	 * 结果产生的返回值, 底层SDK返回调用Java的结果是NULL的
	 */
	private static final String INVOKE_HEAD_RETURN_RESULT_NULL = "w";

	// ===================================请求报文end

	private Process process;

	/**
	 * Reader thread of the current child process; closePocess interrupts it and drops the
	 * reference.
	 */
	private Thread waitThead;

	/**
	 * Writer on the child's stdin; null whenever no process is set, which makes isStarted false
	 * and send throw.
	 */
	private PrintStream out;

	/**
	 * Reader on the child's merged stdout and stderr, set by the reader thread right after the
	 * process is started.
	 */
	private BufferedReader in;

	/**
	 * Handle of this task's schedule; being non-null keeps start from scheduling twice, and
	 * destroy cancels it.
	 */
	private ScheduledFuture<?> hander;

	/**
	 * Created only by destroy just before it writes the exit command, so the reader thread can
	 * count it down when the acknowledgement arrives.
	 */
	private volatile CountDownLatch releaseLatch;

	/**
	 * Service-clock time of the startup banner or of the last heartbeat reply; it starts at 0, so
	 * the heartbeat counts as stale until the banner is seen.
	 */
	private volatile long lastRevMills;

	/**
	 * One-way flag; once set, start, doRun and startProcess return early and send throws.
	 */
	private volatile boolean destroyed;

	/**
	 * 类名称, 包含方法名称与方法
	 */
	private Map<String, KeyValueEntry<Map<String, Method>, Object>> callbackClassMap;

	/**
	 * Shared zero-length argument array for reflective calls to methods without parameters.
	 */
	private static final Object[] emptyObjects = new Object[0];

	/**
	 * Keys are the class names the child sends in the c header; each entry pairs a
	 * method-name-to-Method map with the instance the methods are invoked on.
	 */
	public TRTCCloudProcessor(Map<String, KeyValueEntry<Map<String, Method>, Object>> classMap) {
		callbackClassMap = classMap;
	}

	/**
	 * Schedules this task through the service context, passing 1 and 3 seconds, only once; later
	 * calls, or any call after destroy, do nothing.
	 */
	public synchronized void start() {
		if (this.destroyed) {
			return;
		}
		if (hander == null) {
			this.hander = ServiceUtil.getServiceContext().schedule(this, 1, 3, TimeUnit.SECONDS);
		}
	}

	public boolean isDestroyed() {
		return this.destroyed;
	}

	/**
	 * The flag is set first so that a concurrent doRun or send stops. The schedule is then
	 * cancelled, a live child is asked to exit, and the process is closed whether or not it
	 * acknowledged.
	 */
	public synchronized void destroy() {
		if (this.destroyed) {
			return;
		}
		this.destroyed = true;
		try {
			if (hander != null) {
				// Passing true may interrupt a doRun that is running at that moment.
				hander.cancel(true);
				hander = null;
			}
		} catch (Exception ex) {

		}
		if (this.isStarted()) {
			// The latch exists before the exit command is written, so an acknowledgement that
			// comes back at once still finds it.
			this.releaseLatch = new CountDownLatch(1);
			this.out.println(EXIT_CMD);
			this.out.flush();
			try {
				// Gives up after 2 seconds without an acknowledgement; an interrupt is ignored and
				// the forced close below still runs.
				this.releaseLatch.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {

			}
		}
		this.closePocess();
	}

	/**
	 * Kills the process and clears process, in and out, so isStarted turns false. It then
	 * interrupts and drops the reader thread; that thread's own finally block releases the rest.
	 */
	private synchronized void closePocess() {
		try {
			if (process != null) {
				this.process.destroy();
			}
		} catch (Exception ex) {

		}
		this.process = null;
		this.in = null;
		this.out = null;
		if (waitThead != null) {
			try {
				waitThead.interrupt();
			} catch (Exception ex) {

			}
		}
		this.waitThead = null;
	}

	/**
	 * Each run handles three cases: no live process, so start one; a live process with a fresh
	 * heartbeat, so ping it; a live process with a stale heartbeat, so restart it. Every
	 * successful path ends by writing a heartbeat, and any Throwable is logged so none leaves
	 * doRun.
	 */
	protected void doRun() throws Exception {
		try {
			if (this.destroyed) {
				return;
			}
			if (!this.isStarted()) {
				if (this.startProcess()) {
					// First ping right after startup; the banner already set lastRevMills, so the
					// reply only keeps it fresh.
					this.out.println(HEARTBEAT_CMD);
					this.out.flush();
					return;
				}
				// 未成功清理资源
				this.closePocess();
				return;
			}
			// 已经打开
			if (this.isHeartBeatNormal()) {
				this.out.println(HEARTBEAT_CMD);
				this.out.flush();
				return;
			}
			// 心跳已经异常
			ServiceLog.getLog().warn("TRTC进程是活动的, 但是心跳超时, 这将关闭进程并重新打开");
			// The process is alive but has not replied within 7 seconds, so it is killed before a
			// new one is started.
			this.closePocess();
			if (this.startProcess()) {
				this.out.println(HEARTBEAT_CMD);
				this.out.flush();
				return;
			}
			// 未成功清理资源
			this.closePocess();
			return;
		} catch (Throwable ex) {
			ServiceLog.getLog().warn("", ex);
			return;
		}
	}

	/**
	 * All three are needed: the process must exist and be alive, and out must be set, which the
	 * reader thread does only after exec succeeds.
	 */
	public synchronized boolean isStarted() {
		if (this.process != null && this.out != null && this.process.isAlive()) {
			return true;
		}
		return false;
	}

	/**
	 * With a ping every 3 seconds, a 7 second window tolerates about two lost replies. Example:
	 * last reply at 10,000 ms, now 16,999 gives a diff of 6,999, which is normal, while 17,000 is
	 * stale.
	 */
	private boolean isHeartBeatNormal() {
		long diff = ServiceUtil.getServiceContext().currentTimeMillis() - this.lastRevMills;
		if (diff < 7000L) {
			return true;
		}
		return false;
	}

	/**
	 * Only true when the process is running and it has replied within the heartbeat window.
	 */
	public boolean isAlive() {
		if (isStarted() && isHeartBeatNormal()) {
			return true;
		}
		return false;
	}

	/**
	 * Called from the reader thread's finally block once the child's output ends or reading fails.
	 * It invokes nativeSdkRelease on the object registered under TRTCCloudCallback's simple name,
	 * silently skips if any part of that registration is missing, and only logs a failed call.
	 */
	private void onSdkReleaseCallback() {
		String className = TRTCCloudCallback.class.getSimpleName();
		KeyValueEntry<Map<String, Method>, Object> entry = callbackClassMap.get(className);
		if (entry == null) {
			return;
		}
		Map<String, Method> methodsMap = entry.getKey();
		if (methodsMap == null) {
			return;
		}
		String methodName = "nativeSdkRelease";
		Method method = methodsMap.get(methodName);
		if (method == null) {
			return;
		}

		Object classIntance = entry.getValue();
		if (classIntance == null) {
			return;
		}
		try {
			method.invoke(classIntance, emptyObjects);
		} catch (Exception ex) {
			ServiceLog.getLog().warn(new StringBuilder("回调").append(className).append(".").append(methodName)
					.append(" 异常").toString(), ex);
		}
	}

	/**
	 * Holds this object's lock for up to 8 seconds while the reader thread starts the child, so
	 * destroy, isStarted and send wait meanwhile. The result only checks isStarted, so a process
	 * that is alive but has not printed the banner in time still counts as started; later
	 * heartbeat checks decide its fate.
	 */
	private synchronized boolean startProcess() {
		if (this.destroyed) {
			return false;
		}
		if (this.isStarted()) {
			return true;
		}
		// Clears any leftover dead process so the fields describe only the one about to start.
		this.closePocess();
		final CountDownLatch wait = new CountDownLatch(1);
		waitThead = new Thread(new Runnable() {
			public void run() {
				Process p = null;
				OutputStream output = null;
				InputStream input = null;
				// Becomes true once the starter has been released; it also moves the read loop
				// from startup mode, waiting for the banner, into command mode.
				boolean isCountDonwn = false;
				try {
					String jrePath;
					// Chooses the bundled JRE directory by OSUtil.isOS32.
					if (OSUtil.isOS32()) {
						jrePath = "bin/jre32/bin";
					} else {
						jrePath = "bin/jre64/bin";
					}
					File javaBinDir = new File(PathFinder.findHomeDir(), jrePath);
					String javaExe = new StringBuilder(javaBinDir.getAbsolutePath()).append(File.separator)
							.append("java").toString();
					File jarFile = new File(PathFinder.findHomeDir(), "bin/lib/CarparkCloudTrtcLib.jar");
					// Without the jar the starter is released at once and, with process never set,
					// startProcess returns false.
					if (!jarFile.exists() || !jarFile.isFile()) {
						ServiceLog.getLog().warn("CarparkCloudTrtcLib.jar 文件不存在!");
						// 倒数计数器减一
						wait.countDown();
						isCountDonwn = true;
						return;
					}
					// exec merges stderr into stdout, so error output shows up in this same
					// stream, logged before the banner and ignored after it.
					p = exec(new String[] { javaExe, "-jar", jarFile.getAbsolutePath(), "product" });
					output = p.getOutputStream();
					input = p.getInputStream();
					process = p;
					out = new PrintStream(output);
					in = new BufferedReader(new InputStreamReader(input));
					String line;
					String suceess = "The trtc native process has been started";
					// Reads until the child's output ends. Before the banner every non-empty line
					// is logged; afterwards lines are matched by prefix or exact text, and
					// anything else is dropped.
					while ((line = in.readLine()) != null) {
						if (isCountDonwn == false) {
							if (line.equals(suceess)) {
								// The banner counts as the first heartbeat, so isHeartBeatNormal
								// is true right after startup.
								lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
								wait.countDown();
								isCountDonwn = true;
								handleInitSuccess();
							} else {
								if (line.length() > 0) {
									ServiceLog.getLog().warn(new StringBuilder("trtc init-->").append(line).toString());
								}
							}
						} else if (line.startsWith(INVOKE_CMD)) {
							try {
								// Reverses send: strip the prefix, uncompress, then deserialize
								// the bytes as UTF-8. A bad line is logged and the loop keeps
								// reading.
								byte[] data = BytesTool.unCompress(line.substring(INVOKE_CMD.length()));
								ProcessPacket packet = ProcessPacket.deserialize(data, 0, data.length, "UTF-8");
								handlePacket(packet);
							} catch (Throwable ex) {
								ServiceLog.getLog().warn(new StringBuilder("处理异常! data:").append(line).toString(), ex);
							}
						} else if (line.equals(HEARTBEAT_RES_CMD)) {
							lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
							handleHeartbeatResponse();
						} else if (line.equals(EXIT_CMD_RESPONSE)) {
							// Local copy of the volatile latch, which is null unless destroy is
							// waiting.
							CountDownLatch lo = releaseLatch;
							if (lo != null) {
								lo.countDown();
							}
						}
					}
				} catch (Throwable ex) {
					ServiceLog.getLog().warn(new StringBuilder("trtc processor exit: ").append(ex.getMessage()).toString());
				} finally {
					// The nested finally blocks make sure the starter is released, then the
					// release callback runs, then the process is closed, even if an earlier step
					// throws.
					try {
						if (isCountDonwn == false) {
							wait.countDown();
							isCountDonwn = true;
						}
					} finally {
						try {
							onSdkReleaseCallback();
						} finally {
							if (p != null) {
								boolean closeLocalProc = true;
								// If p is still the current process, closePocess0 clears the
								// shared fields under the lock. If a restart or destroy has
								// already replaced or cleared it, only p itself is destroyed, so a
								// newer process's fields stay untouched.
								if (p == process) {
									if (closePocess0(p)) {
										closeLocalProc = false;
									}
								}
								try {
									if (closeLocalProc && p != null) {
										p.destroy();
									}
								} catch (Exception eex) {

								}
							}
						}
					}
				}
			}
		});
		waitThead.start();
		try {
			// Waits for the banner, a missing jar or the reader's end, for at most 8 seconds; an
			// interrupt is ignored and isStarted decides the result.
			wait.await(8, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
		}
		return this.isStarted();
	}

	/**
	 * Compares under the lock, so a reader thread from an older process cannot tear down a newer
	 * one.
	 */
	private synchronized boolean closePocess0(Process p) {
		if (p == this.process) {
			this.closePocess();
			return true;
		}
		return false;
	}

	/**
	 * Merges the child's stderr into its stdout so that a single reader sees all of its output.
	 */
	private static Process exec(String[] cmdarray) throws IOException {
		ProcessBuilder p = new ProcessBuilder(cmdarray);
		p.redirectErrorStream(true);
		return p.start();
	}

	/**
	 * Submits the logging setup to the worker pool so the reader thread goes straight back to
	 * reading. It creates a trtcLogs directory under the local directory, and a failure is logged
	 * at info level with only its message.
	 */
	private void handleInitSuccess() {
		ServiceLog.getLog().info("TRTCCloud 初始化成功!");
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			public void run() {
				try {
					ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud()
							.setLogLevel(2);
					ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().setConsoleEnabled(false);
					ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud().setLogCompressEnabled(false);
					File trtcLogs = new File(PathFinder.findLocalDir(), "trtcLogs");
					if (!trtcLogs.exists() || !trtcLogs.isDirectory()) {
						trtcLogs.mkdirs();
					}
					ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCloud()
							.setLogDirPath(trtcLogs.getAbsolutePath());
					trtcTest();
				} catch (Exception ex) {
					ServiceLog.getLog().info(new StringBuilder("设置TRTC日志等配置异常! ").append(ex.getMessage()).toString());
				} 
			}
		});
	}

	private void trtcTest() {
		
	}

	private void handleHeartbeatResponse() {

	}

	/**
	 * A packet without a t header, or with a value other than S or R, is dropped without any
	 * reply. Requests run callback code and then send, so they leave the reader thread; responses
	 * only complete a waiting future.
	 */
	private void handlePacket(final ProcessPacket packet) {
		String invokeType = packet.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_TYPE);
		if (invokeType == null || invokeType.length() == 0) {
			// 错误的头值
			return;
		}
		if (TRTCCloudProcessor.INVOKE_HEAD_TYPE_S.equals(invokeType)) {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					handleRequestInvoke(packet);
				}
			});
		} else if (TRTCCloudProcessor.INVOKE_HEAD_TYPE_R.equals(invokeType)) {
			// 响应数据在读取线程中直接处理
			handleResponseInvoke(packet);
		} else {
			// 错误的头值
			return;
		}
	}

	/**
	 * Echoes the request's i, c and m headers so the child can match this error to its request; a
	 * send failure is only logged.
	 */
	private void responseError(ProcessPacket requestPacket, String errorCode, String errMsg) {
		ProcessPacket responsePacket = new ProcessPacket();
		responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_TYPE, TRTCCloudProcessor.INVOKE_HEAD_TYPE_R);
		String invokeId = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_INVOKE_ID);
		String invokeClassName = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_CLASS);
		String invokeMethodName = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_METHOD);
		if (invokeId != null) {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_INVOKE_ID, invokeId);
		}
		if (invokeClassName != null) {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_CLASS, invokeClassName);
		}
		if (invokeMethodName != null) {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_METHOD, invokeMethodName);
		}
		responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE, errorCode);
		responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_RETURN_MSG, errMsg);
		try {
			send(responsePacket.serialize("UTF-8"));
		} catch (Exception ex) {
			ServiceLog.getLog().warn(new StringBuilder("发送异常! ").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Checks run in this order, and the first failure answers with its code: the class header,
	 * then registration, then the method map, then the method header, then the method, then the
	 * instance. Methods are looked up by name alone, and only the return and parameter types of
	 * the Method found here are used.
	 */
	private void handleRequestInvoke(ProcessPacket requestPacket) {
		String className = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_CLASS);
		if (className == null || className.length() == 0) {
			// 错误的头值
			ServiceLog.getLog().warn("TRC回调请求缺少参数: " + TRTCCloudProcessor.INVOKE_HEAD_CLASS);
			responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_HEAD,
					new StringBuilder("Missing head value ").append(TRTCCloudProcessor.INVOKE_HEAD_CLASS).toString());
			return;
		}
		KeyValueEntry<Map<String, Method>, Object> entry = callbackClassMap.get(className);
		if (entry == null) {
			ServiceLog.getLog().warn(new StringBuilder("TRC回调请求, 类 ").append(className).append(" 未注册").toString());
			responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_CLASS_NOTFOUND,
					new StringBuilder("Class: ").append(className).append(" is not supported").toString());
			return;
		}
		Map<String, Method> methodsMap = entry.getKey();
		if (methodsMap == null) {
			ServiceLog.getLog().warn(new StringBuilder("TRC回调请求, 类 ").append(className).append(" 方法集合未注册").toString());
			responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_CLASS_NOTFOUND,
					new StringBuilder("Class: ").append(className).append(" is not supported").toString());
			return;
		}
		String methodName = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_METHOD);
		if (methodName == null || methodName.length() == 0) {
			// 错误的头值
			ServiceLog.getLog().warn("TRC回调请求缺少参数: " + TRTCCloudProcessor.INVOKE_HEAD_METHOD);
			responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_HEAD,
					new StringBuilder("Missing head value ").append(TRTCCloudProcessor.INVOKE_HEAD_METHOD).toString());
			return;
		}

		Method method = methodsMap.get(methodName);
		if (method == null) {
			ServiceLog.getLog().warn(new StringBuilder("TRC回调请求, 类 ").append(className).append(".").append(methodName)
					.append(" 方法未定义").toString());
			responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_METHOD_NOTFOUND,
					new StringBuilder("Method: ").append(methodName).append(" is not supported").toString());
			return;
		}
		Object classIntance = entry.getValue();
		if (classIntance == null) {
			ServiceLog.getLog().warn(new StringBuilder("TRC回调请求, 类 ").append(className).append(" 实例未注册!")
					.toString());
			responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_INVOKE_ERROR,
					new StringBuilder("Unable to get object instance for ").append(className).toString());
			return;
		}

		Class<?> returnType = method.getReturnType();

		Class<?>[] paramTypes = method.getParameterTypes();

		Object[] paramObjects;

		if (paramTypes != null && paramTypes.length != 0) {
			paramObjects = new Object[paramTypes.length];
			// For each declared parameter index i, the header p<i> is deserialized to that
			// parameter's type; headers beyond the parameter count are ignored.
			for (int i = 0; i < paramTypes.length; i++) {
				String value = requestPacket
						.getHeaderValue(new StringBuilder(TRTCCloudProcessor.INVOKE_HEAD_PARAM_PREFIX).append(i).toString());
				Object paramValue;
				// Without p<i>, an n<i> value of 1 passes null. Example: for a method (String,
				// int) with p0="abc" and n1="1", the null for the int parameter makes
				// Method.invoke throw IllegalArgumentException, which the catch below answers with
				// code 5.
				if (value == null) {
					String nullV = requestPacket
							.getHeaderValue(new StringBuilder(TRTCCloudProcessor.INVOKE_HEAD_PARAM_NULL_PREFIX).append(i).toString());
					if (nullV != null && TRTCCloudProcessor.NULL_TRUE.equals(nullV)) {
						paramValue = null;
					} else {
						// 无参数值
						ServiceLog.getLog()
								.warn(new StringBuilder("TRC回调请求, 类 ").append(className).append(".").append(methodName).append(" 缺少参数: ")
										.append(TRTCCloudProcessor.INVOKE_HEAD_PARAM_PREFIX).append(i).toString());
						responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_METHOD_PARAM_ERROR,
								new StringBuilder("Missing head value ").append(TRTCCloudProcessor.INVOKE_HEAD_PARAM_PREFIX).append(i).toString());
						return;
					}
				} else {
					Class<?> paramType = paramTypes[i];
					try {
						paramValue = TRTCCloudSerializeTool.deserialize(value, paramType);
					} catch (Exception ex) {
						ServiceLog.getLog().warn(new StringBuilder("TRC回调请求, 类 ").append(className).append(".").append(methodName)
								.append(" 参数反序列化失败! 值:").append(value).append(", 参数索引: ").append(i).append(", 参数类型: ").append(paramType).toString());
						responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_METHOD_PARAM_ERROR, new StringBuilder(
								"Parameter index ").append(i).append(", value: ").append(value).append(", cannot be resolved! invoke method: ")
								.append(className).append(".").append(methodName).append(", cause: ").append(ex.getMessage()).toString());
						return;
					}
				}
				paramObjects[i] = paramValue;
			}
		} else {
			paramObjects = emptyObjects;
		}

		Object resultObj;
		try {
			// InvocationTargetException is unwrapped so the reply carries the callback's own
			// exception message instead of the wrapper's.
			resultObj = method.invoke(classIntance, paramObjects);
		} catch (Throwable ex) {
			String msg;
			if (ex instanceof InvocationTargetException) {
				InvocationTargetException e = (InvocationTargetException) ex;
				if (e.getTargetException() != null) {
					msg = new StringBuilder("invoke error! ").append(e.getTargetException().getMessage()).toString();
				} else {
					msg = new StringBuilder("invoke error! ").append(ex.getMessage()).toString();
				}
			} else {
				msg = new StringBuilder("invoke error! ").append(ex.getMessage()).toString();
			}
			ServiceLog.getLog().warn(new StringBuilder("TRC回调请求, 类 ").append(className).append(".").append(methodName).append(" 处理异常!")
					.toString(), ex);
			responseError(requestPacket, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_ERROR_INVOKE_ERROR, msg);
			return;
		}
		String returnValue;
		// A void method, or a null result, sends w=1 instead of a v value.
		if (resultObj != null) {
			if (void.class.equals(returnType) || Void.class.equals(returnType)) {
				returnValue = null;
			} else {
				try {
					returnValue = TRTCCloudSerializeTool.serialize(resultObj);
				} catch (Exception ex) {
					ex.toString();
					return;
				}
			}
		} else {
			returnValue = null;
		}

		ProcessPacket responsePacket = new ProcessPacket();
		responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_TYPE, TRTCCloudProcessor.INVOKE_HEAD_TYPE_R);
		String invokeId = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_INVOKE_ID);
		String invokeClassName = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_CLASS);
		String invokeMethodName = requestPacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_METHOD);
		if (invokeId != null) {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_INVOKE_ID, invokeId);
		}
		if (invokeClassName != null) {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_CLASS, invokeClassName);
		}
		if (invokeMethodName != null) {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_METHOD, invokeMethodName);
		}
		responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE, TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_SUCCESS);
		responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_RETURN_MSG, TRTCCloudProcessor.INVOKE_HEAD_RETURN_MSG_SUCCESS);
		// Either w=1 or v is set, never both, matching how handleResponseInvoke reads a result.
		if (returnValue == null) {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_RETURN_RESULT_NULL, TRTCCloudProcessor.NULL_TRUE);
		} else {
			responsePacket.setHeader(TRTCCloudProcessor.INVOKE_HEAD_RETURN_RESULT, returnValue);
		}
		try {
			send(responsePacket.serialize("UTF-8"));
		} catch (Exception ex) {
			ServiceLog.getLog().warn(new StringBuilder("发送异常! ").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Rebuilds the waiting key from the i, c and m headers. Removing the entry claims the waiter;
	 * if it is gone, because it timed out or never existed, the response is only logged. On a
	 * success code the result is null for a void type, v deserialized to the registered type, null
	 * if w=1, or an UNKNOWN_RETURN_VALUE error; any other code fails the future with the code and
	 * the g message.
	 */
	private void handleResponseInvoke(ProcessPacket responsePacket) {
		String invokeId = responsePacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_INVOKE_ID);
		String invokeClassName = responsePacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_CLASS);
		String invokeMethodName = responsePacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_METHOD);
		WaitInvokeNativeSdkResponseKey waitKey = new WaitInvokeNativeSdkResponseKey(invokeClassName, invokeMethodName, invokeId);
		@SuppressWarnings("unchecked")
		KeyValueEntry<OperationFutureHandler<Object>, Class<?>> objf = (KeyValueEntry<OperationFutureHandler<Object>, Class<?>>) ServiceUtil
				.getServiceContext().getTimeoutObjectPool().removeObject(waitKey);
		if (objf == null) {
			ServiceLog.getLog().warn(new StringBuilder("处理").append(invokeClassName).append(".").append(invokeMethodName)
					.append("本地方法返回结果失败! 原因: 缓存对象不存在! 可能是设置的超时期过短导致! 请检查程序").toString());
		} else {
			String returnCode = responsePacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE);
			if (TRTCCloudProcessor.INVOKE_HEAD_RETURN_CODE_SUCCESS.equals(returnCode)) {
				if (void.class.equals(objf.getValue()) || Void.class.equals(objf.getValue())) {
					objf.getKey().setResult(null);
				} else {
					String result = responsePacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_RETURN_RESULT);
					if (result == null) {
						String vs = responsePacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_RETURN_RESULT_NULL);
						if (vs != null && TRTCCloudProcessor.NULL_TRUE.equals(vs)) {
							objf.getKey().setResult(null);
						} else {
							objf.getKey().setException(new InvokeSdkException("UNKNOWN_RETURN_VALUE", "缺少返回值!"));
						}
					} else {
						try {
							Object resultV = TRTCCloudSerializeTool.deserialize(result, objf.getValue());
							objf.getKey().setResult(resultV);
						} catch (Exception ex) {
							objf.getKey().setException(ex);
						}
					}
				}
			} else {
				String returnMsg = responsePacket.getHeaderValue(TRTCCloudProcessor.INVOKE_HEAD_RETURN_MSG);
				objf.getKey().setException(new InvokeSdkException(returnCode, returnMsg));
			}
		}
	}

	/**
	 * Key for pending calls in the timeout pool. Equality and hashCode use all three fields
	 * null-safely, so a response matches only when its echoed headers equal the request's exactly.
	 */
	private static class WaitInvokeNativeSdkResponseKey {

		String invokeClassName;

		String invokeMethodName;

		String requestId;

		public WaitInvokeNativeSdkResponseKey(String invokeClassName, String invokeMethodName, String requestId) {
			this.invokeClassName = invokeClassName;
			this.invokeMethodName = invokeMethodName;
			this.requestId = requestId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((invokeClassName == null) ? 0 : invokeClassName.hashCode());
			result = prime * result + ((invokeMethodName == null) ? 0 : invokeMethodName.hashCode());
			result = prime * result + ((requestId == null) ? 0 : requestId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WaitInvokeNativeSdkResponseKey other = (WaitInvokeNativeSdkResponseKey) obj;
			if (invokeClassName == null) {
				if (other.invokeClassName != null)
					return false;
			} else if (!invokeClassName.equals(other.invokeClassName))
				return false;
			if (invokeMethodName == null) {
				if (other.invokeMethodName != null)
					return false;
			} else if (!invokeMethodName.equals(other.invokeMethodName))
				return false;
			if (requestId == null) {
				if (other.requestId != null)
					return false;
			} else if (!requestId.equals(other.requestId))
				return false;
			return true;
		}

	}

	/**
	 * Returns the future at once and never throws; every failure goes into the future. A timeout
	 * below 1000 ms is raised to it, so 200 becomes 1000. Parameters are already serialized
	 * strings: a null becomes n<i>=1, anything else becomes p<i> as is.
	 */
	public OperationFuture<Object> invokeNativeSdk(String invokeClassName, String invokeMethodName, long waitTimeoutMills, Class<?> returnType,
			String... paramValues) {
		OperationFutureHandler<Object> handler = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			if (waitTimeoutMills < 1000) {
				waitTimeoutMills = 1000;
			}
			// The id joins the simple class name, the service clock and a sequence number, so two
			// calls in the same millisecond still differ.
			final String requestId = new StringBuilder(TRTCCloudProcessor.class.getSimpleName()).append("-")
					.append(ServiceUtil.getServiceContext().currentTimeMillis()).append("-")
					.append(ServiceUtil.getServiceContext().createLongSeq()).toString();
			final WaitInvokeNativeSdkResponseKey waitKey = new WaitInvokeNativeSdkResponseKey(invokeClassName, invokeMethodName, requestId);
			ProcessPacket packet = new ProcessPacket();
			packet.setHeader(TRTCCloudProcessor.INVOKE_HEAD_TYPE, TRTCCloudProcessor.INVOKE_HEAD_TYPE_S);
			packet.setHeader(TRTCCloudProcessor.INVOKE_HEAD_INVOKE_ID, requestId);
			packet.setHeader(TRTCCloudProcessor.INVOKE_HEAD_CLASS, invokeClassName);
			packet.setHeader(TRTCCloudProcessor.INVOKE_HEAD_METHOD, invokeMethodName);
			if (paramValues != null && paramValues.length > 0) {
				for (int i = 0; i < paramValues.length; i++) {
					if (paramValues[i] == null) {
						packet.setHeader(new StringBuilder(TRTCCloudProcessor.INVOKE_HEAD_PARAM_NULL_PREFIX).append(i).toString(), TRTCCloudProcessor.NULL_TRUE);
					} else {
						packet.setHeader(new StringBuilder(TRTCCloudProcessor.INVOKE_HEAD_PARAM_PREFIX).append(i).toString(), paramValues[i]);
					}
				}
			}
			// Registered before sending, so a reply that arrives very quickly still finds its
			// waiter; on timeout the future fails with TimeoutException.
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(waitKey, new KeyValueEntry<OperationFutureHandler<Object>, Class<?>>(handler,
					returnType), new TimeoutObjectPool.TimeoutCallback() {
				public void onTimeout(Object key, Object value) throws Exception {
					@SuppressWarnings("unchecked")
					KeyValueEntry<OperationFutureHandler<Object>, Class<?>> entry = (KeyValueEntry<OperationFutureHandler<Object>, Class<?>>) value;
					entry.getKey().setException(new TimeoutException("Invoke timeout excetpion"));
				}
			}, waitTimeoutMills, TimeUnit.MILLISECONDS);
			try {
				send(packet.serialize("UTF-8"));
			} catch (Throwable ex) {
				try {
					// A failed send removes the waiter first so its timeout does not fire later on
					// an already failed future.
					ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitKey);
				} finally {
					handler.setException(ex);
				}
			}
		} catch (Throwable ex) {
			handler.setException(ex);
		}
		return handler;
	}

	public void send(byte[] data) throws IOException {
		send(data, 0, data.length);
	}

	/**
	 * Refuses while destroyed, not started, or with a heartbeat 7 seconds old or more, so calls
	 * fail fast while a restart is pending. Otherwise the bytes go out compressed, after the
	 * invoke prefix on one line.
	 */
	public void send(byte[] data, int offset, int length) throws IOException {
		if (this.destroyed) {
			throw new IOException("TRTCCloudProcessor已经被销毁");
		}
		if (!this.isStarted()) {
			throw new IOException("TRTCCloudProcessor未启动");
		}
		if (!this.isHeartBeatNormal()) {
			throw new IOException("TRTCCloudProcessor状态不正常");
		}
		String x = BytesTool.compressBytes(data, offset, length);
		out.println(TRTCCloudProcessor.INVOKE_CMD + x);
		out.flush();
	}

}
