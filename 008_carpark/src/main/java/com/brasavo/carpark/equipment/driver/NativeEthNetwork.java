/*
 * Runs a helper Java program from the home directory's bundled runtime as a child process and
 * talks to it one line at a time over its standard input and output. Each request is a string map
 * turned into JSON, compressed with BytesTool and given a prefix. A reader thread decodes response
 * lines the same way and looks up the waiting handler in the shared timeout pool by command and
 * sequence. doRequest starts the process when it is needed, doRun closes it after 30 seconds
 * without a send, and destory stops it for good. The reader thread sets process, out and in, and
 * closePocess clears them under the instance lock.
 */
package com.brasavo.carpark.equipment.driver;

import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NativeEthNetwork extends JobTask {

	private Process process;
	/**
	 * Once set, this is never cleared, so no later call starts a process again.
	 */
	private volatile boolean distroyed;
	private PrintStream out;
	private BufferedReader in;
	private Thread waitThead;
	/**
	 * Read by doRun outside the lock, so it is volatile; its values come from the service context
	 * clock.
	 */
	private volatile long lastSendMills;

	public final static String EXIT_LINE = "WLYK_PARKIKING_EXIT_PKISS@#$@#$S$^&*&";

	public static interface ResponseHandler extends TimeoutObjectPool.TimeoutCallback {

		/**
		 * 返回true，代表处理成功，将可忽略后续的接收
		 */
		public boolean handle(Map<String, String> values);
	}

	/**
	 * Under the lock, clears any old state and starts the reader thread, then waits up to 8
	 * seconds for it to publish the streams; the result comes from isStarted, not from the latch.
	 */
	private synchronized boolean startProcess() {

		if (distroyed) {
			return false;
		}
		if (isStarted()) {
			return true;
		}

		closePocess();

		// Released after the streams are assigned, when the jar is missing, or in finally when
		// exec throws, so the caller never waits the full 8 seconds for a process that failed.
		final CountDownLatch wait = new CountDownLatch(1);

		waitThead = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isCountDonwn = false;
				Process p = null;
				OutputStream output = null;
				InputStream input = null;
				try {
					final File javaBinDir = new File(PathFinder.findHomeDir(),
							"bin/jre32/bin");
					final String javaExe = javaBinDir.getAbsolutePath()
							+ File.separator + "java";
					File jarFile = new File(PathFinder.findHomeDir(),
							"bin/lib/CameraTools.jar");
					if (!jarFile.exists() || !jarFile.isFile()) {
						ServiceLog.getLog().warn("CameraTools.jar file not found!");
						wait.countDown();
						isCountDonwn = true;
						return;
					}

					p = exec(new String[] { javaExe, "-jar",
							jarFile.getAbsolutePath() });
					output = p.getOutputStream();
					input = p.getInputStream();

					process = p;
					out = new PrintStream(output);
					in = new BufferedReader(new InputStreamReader(input));
					wait.countDown();
					String line;
					// readLine blocks until the child writes a line; null means its output has
					// closed, which ends the loop and runs finally.
					while ((line = in.readLine()) != null) {
						if (line.startsWith(RESPONSE_PREFIX)) {
							final Map<String, String> map = parseLine(line);
							if (map != null) {
								final String cmd = map.get(KEY_CMD);
								final String seq = map.get(KEY_SEQ);
								// Matches the key that doRequest registered, provided the child
								// echoes back the same cmd and seq.
								final CacheKey cacheKey = new CacheKey(cmd, seq);
								final ResponseHandler hander = (ResponseHandler) ServiceUtil
										.getServiceContext()
										.getTimeoutObjectPool()
										.getObject(cacheKey);
								if (hander != null) {
									try {
										// True means the handler is finished; false leaves it in
										// the pool, so later lines with the same key still reach
										// it until the pool timeout.
										boolean removed = hander.handle(map);
										if (removed) {
											ServiceUtil
													.getServiceContext()
													.getTimeoutObjectPool()
													.removeObject(cacheKey);
										}
									} catch (Exception ex) {
										ServiceLog.getLog().warn(
												"handle error! data:" + map);
									}
								}
							}
						} else if (!line.startsWith(REQUEST_PREFIX)) {
							ServiceLog.getLog().warn(line);
						}
					}
				} catch (Throwable ex) {
					 ServiceLog.getLog().warn("",ex);
				} finally {
					try {
						if (!isCountDonwn) {
							wait.countDown();
						}
					} catch (Exception ex) {
						
					}
					
					if (p != null) {
						boolean closeLocal = true;
						// Shared fields are cleared only if this is still the current process; for
						// a replaced process only the local copy is destroyed.
						if (p == process) {
							if (closePocess0(p)) {
								closeLocal = false;
							}
						}

						try {
							if (closeLocal && p != null) {
								p.destroy();
							}
						} catch (Exception ex) {
						}
					}
				}
			}
		});
		waitThead.start();
		try {
			wait.await(8, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
		}
		boolean stated = isStarted();
		if (stated) {
			// Gives a fresh process a full 30 seconds before doRun may close it.
			lastSendMills = ServiceUtil.getServiceContext().currentTimeMillis();
		}
		return stated;

	}

	public synchronized boolean isStarted() {
		if (process == null) {
			return false;
		}
		if (out == null) {
			return false;
		}
		if (process.isAlive()) {
			return true;
		}

		return false;
	}

	private static Process exec(String[] cmdarray) throws IOException {
		ProcessBuilder p = new ProcessBuilder(cmdarray);
		// Merges stderr into stdout so the reader thread sees it.
		p.redirectErrorStream(true);

		return p.start();
	}

	/**
	 * The check is done under the lock, so a stale reader thread cannot tear down a newer process.
	 */
	private synchronized boolean closePocess0(Process p) {
		if (p == process) {
			closePocess();
			return true;
		}
		return false;
	}

	/**
	 * Nulling the fields makes isStarted return false at once, so the next doRequest starts a new
	 * process.
	 */
	private synchronized void closePocess() {
		try {
			if (process != null) {
				process.destroy();
			}
		} catch (Exception ex) {
		}
		process = null;
		in = null;
		out = null;

		if (waitThead != null) {
			try {
				waitThead.interrupt();
			} catch (Exception ex) {
			}
		}
		waitThead = null;
	}

	/**
	 * Returns null for null, empty or non-response lines and for any decompression or JSON
	 * failure; only the text after the prefix goes to BytesTool.unCompress.
	 */
	public Map<String, String> parseLine(String line) {
		try {
			if (line == null || line.length() == 0) {
				return null;
			}

			if (!line.startsWith(RESPONSE_PREFIX)) {
				return null;
			}
			final String json = new String(BytesTool.unCompress(line
					.substring(RESPONSE_PREFIX.length())));

			@SuppressWarnings("unchecked")
			Map<String, String> resultMap = GsonBuilder.create().fromJson(json,
					new TypeToken<Map<String, String>>() {
					}.getType());

			return resultMap;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns true once the message is written, not when it is answered; the response arrives
	 * later on the reader thread. A timeout of 0 or less becomes 5000 ms, and the handler stays
	 * pooled for 6000 ms.
	 */
	public synchronized boolean doRequest(String cmd,
			int waitResponseTimeMills, Map<String, String> paramMap,
			ResponseHandler responseHandler) {
		if (distroyed) {
			// A destroyed instance still closes a process that happens to be left running.
			if (isStarted()) {
				closePocess();
			}
			return false;
		}

		if (cmd == null || cmd.length() == 0) {
			return false;
		}

		if (!isStarted()) {
			startProcess();
		}
		if (waitResponseTimeMills <= 0) {
			waitResponseTimeMills = 5000;
		}

		if (isStarted()) {
			CacheKey cacheKey = null;

			try {
				// Wall-clock time plus a service-context sequence gives each request its own key,
				// even for the same command.
				final String seq = System.currentTimeMillis()
						+ "_NativeEthNetwork_"
						+ ServiceUtil.getServiceContext().createLongSeq();
				Map<String, String> sendMap = new HashMap<String, String>();
				if (paramMap != null && !paramMap.isEmpty()) {
					sendMap.putAll(paramMap);
				}
				// Written after paramMap, so callers cannot override cmd, seq or the timeout.
				sendMap.put(KEY_CMD, cmd);
				sendMap.put(KEY_SEQ, seq);
				sendMap.put(KEY_TIMOUTMILLS,
						String.valueOf(waitResponseTimeMills));

				final String sendMsg = REQUEST_PREFIX
						+ BytesTool.compressBytes(GsonBuilder.create()
								.toJson(sendMap).getBytes());
				// Registered before sending, so a quick response can find its handler.
				if (responseHandler != null) {
					cacheKey = new CacheKey(cmd, seq);

					ServiceUtil.getServiceContext().getTimeoutObjectPool()
							.addObject(cacheKey, responseHandler,
									responseHandler,
									waitResponseTimeMills + 1000,
									TimeUnit.MILLISECONDS);
				}
				lastSendMills = ServiceUtil.getServiceContext()
						.currentTimeMillis();
				out.println(sendMsg);
				out.flush();
				return true;
			} catch (Exception ex) {
				// On failure the handler is withdrawn and the process closed, so the next request
				// restarts it.
				if (cacheKey != null) {
					ServiceUtil.getServiceContext().getTimeoutObjectPool()
							.removeObject(cacheKey);
				}
				closePocess();
			}
		}

		return false;
	}

	/**
	 * Sets distroyed before writing the exit line so that concurrent requests are refused; finally
	 * closes the process even if the write throws.
	 */
	public void destory() {
		if (!distroyed) {
			try {
				if(isStarted()){
 					distroyed = true;
					out.println(EXIT_LINE);
					out.flush();
				}
			} finally {
				distroyed = true;
				closePocess();
			}

		}
	}

	/**
	 * Two keys are equal when both cmd and seq match, with null equal only to null, so a key
	 * rebuilt from a response finds the pooled handler.
	 */
	private static class CacheKey {
		private String cmd;
		private String seq;

		public CacheKey(String cmd, String seq) {
			this.cmd = cmd;
			this.seq = seq;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
			result = prime * result + ((seq == null) ? 0 : seq.hashCode());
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
			CacheKey other = (CacheKey) obj;
			if (cmd == null) {
				if (other.cmd != null)
					return false;
			} else if (!cmd.equals(other.cmd))
				return false;
			if (seq == null) {
				if (other.seq != null)
					return false;
			} else if (!seq.equals(other.seq))
				return false;
			return true;
		}
	}

	/**
	 * Idle check: the first time test skips the lock on the common path; it is repeated under the
	 * lock because doRequest may have sent in between. Idle means 30 * 1000 = 30000 ms since the
	 * last send.
	 */
	@Override
	protected void doRun() throws Exception {
		if (distroyed) {
			return;
		}
		if (!isStarted()) {
			return;
		}
		if (ServiceUtil.getServiceContext().currentTimeMillis()
				- lastSendMills < 30 * 1000) {
			return;
		}
		synchronized (this) {
			if (ServiceUtil.getServiceContext().currentTimeMillis()
					- lastSendMills < 30 * 1000) {
				return;
			}
			if (isStarted()) {
				out.println(EXIT_LINE);
				out.flush();
				closePocess();
			}
		}
	}

	/**
	 * Keys in the maps exchanged with the child; code, msg and data are left for handlers to read.
	 */
	public final static String KEY_CMD = "cmd";
	public final static String KEY_SEQ = "seq";
	public final static String KEY_CODE = "code";
	public final static String KEY_MSG = "msg";
	public final static String KEY_DATA = "data";
	public final static String KEY_TIMOUTMILLS = "timeoutMills";
	public static String CODE_SUCCESS = "SUCCESS";
	public static String CODE_ERROR = "ERROR";

	/**
	 * The prefixes tell requests from responses on the shared line stream; the reader thread
	 * ignores lines carrying the request prefix.
	 */
	private final static String REQUEST_PREFIX = "WLYK_CAMER_TOOL:";
	private final static String RESPONSE_PREFIX = "WLYK_CAMER_TOOL_RESPONSE:";

}
