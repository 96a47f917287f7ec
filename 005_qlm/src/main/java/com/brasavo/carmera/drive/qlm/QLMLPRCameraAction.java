/*
 * Serves camera playback requests from the transport: service reads the op header and reflectively
 * calls a public handler that takes one Receiver, such as playVisible, stopPlay or disConnect.
 * Each handler checks headers on the calling thread, then does the native SDK work on the
 * transport worker pool and answers through a ResponseSender, using responseError for failures.
 * Per-camera state lives in CameraWrap entries keyed by cameraId in a shared concurrent map. Map
 * changes happen under a manager lock, while each wrap's own monitor guards its handle, window id
 * and released flag. Native string memory is cached by text, and a transport close listener clears
 * that cache and stops and drops every camera.
 */
package com.brasavo.carmera.drive.qlm;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibrary;
import com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibraryFactory;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * <p>
 * 摘要:QLM设备操作
 * </p> 
 */
public class QLMLPRCameraAction implements ServiceAction {

	public static final String ACTION_NAME = "/QLMLPRCameraAction";

	/**
	 * Filled once by the static block; maps an op name to its handler method.
	 */
	private static Map<String, Method> methodsMap = new HashMap<String, Method>();

	/**
	 * Live cameras keyed by cameraId; entries are added and removed only under carmeraManagerLock.
	 */
	private static ConcurrentHashMap<String, CameraWrap> camerasMap = new ConcurrentHashMap<String, CameraWrap>();

	/**
	 * Serializes add, replace and remove on camerasMap, so a lookup followed by a put or remove
	 * acts as one step.
	 */
	private static final Object carmeraManagerLock = new Object();
	/**
	 * Serializes the sweeps in closeSameComponentID, so two plays never scan other cameras at the
	 * same time.
	 */
	private static final Object closeAllCameraLock = new Object();

	/**
	 * Native copies of user name and password text, shared by every camera that uses the same text
	 * and cleared when the transport closes.
	 */
	private static Map<String, Pointer> strPointerMap = new HashMap<String, Pointer>();

	/**
	 * 获取字符串暂存器。如果存在则获取，没有则创建
	 * 
	 * @param name
	 * @param create
	 *            是否创建
	 * @return
	 */
	public static Pointer getPointer(String name, boolean create) {
		// The map's own monitor guards lookup and insert, so one text gets one Memory block even
		// when plays run in parallel.
		synchronized (strPointerMap) {
			if (name == null) {
				return null;
			}
			Pointer p = strPointerMap.get(name);
			if (p != null) {
				return p;
			}
			if (create) {
				p = getPointer(name);
				strPointerMap.put(name, p);
				return p;
			}
		}
		return null;
	}

	static {
		try {
			// getMethods returns only public methods, so private helpers can never be reached
			// through op.
			Method[] mehtods = QLMLPRCameraAction.class.getMethods();
			String service = "service";
			for (Method m : mehtods) {
				String name = m.getName();
				Class<?>[] paramTypes = m.getParameterTypes();
				// Keeps methods with exactly one Receiver parameter and leaves out service itself,
				// so an op cannot call back into the dispatcher.
				if (paramTypes == null || paramTypes.length != 1 || !Receiver.class.equals(paramTypes[0])
						|| service.equals(name)) {
					continue;
				}
				methodsMap.put(name, m);
			}
			TransportUtil.addTransportCloseListener(new TransportCloseListener() {
				@Override
				public void onClose() throws Exception {
					try {
						// Dropping the cache makes the next play allocate fresh native strings.
						synchronized (strPointerMap) {
							strPointerMap.clear();
						}
						synchronized (carmeraManagerLock) {
							Iterator<Map.Entry<String, CameraWrap>> it = camerasMap.entrySet().iterator();
							while (it.hasNext()) {
								try {
									CameraWrap rm = it.next().getValue();
									synchronized (rm) {
										// Checking and setting the flag under the wrap's monitor
										// keeps a wrap that release or playVisible already
										// released from being stopped a second time.
										if (!rm.released) {
											rm.released = true;
										} else {
											continue;
										}
									}
									closeConnect(rm);
								} catch (Exception ex) {
								} finally {
									// Runs even after the continue, so already released entries
									// are removed too and the map ends empty.
									it.remove();
								}
							}
						}

					} catch (Exception ex) {
						TransportUtil.getLog().error(new StringBuilder("close error!").append(ex.getMessage()).toString());
					}

				}
			});
		} catch (Exception ex) {
			TransportUtil.getLog().error("", ex);
		}
	}

	/**
	 * State of one camera connection. released turns true once and stays true, and play refuses a
	 * released wrap. displayHandler stays null until LPRYYDSClient_Open returns a positive handle,
	 * and ComponentId holds the window id that is currently streaming.
	 */
	private static class CameraWrap {
		String cameraId;
		volatile boolean released;
		NativeLong displayHandler;
		String ip;
		int port;
		String userName;
		String userPwd;
		volatile Long ComponentId;
		Pointer ipPointer;
	}

	/**
	 * 创建字符串指针
	 * 
	 * @param text
	 * @return
	 */
	static Pointer getPointer(String text) {
		// String.valueOf turns null into the text "null", and the NUL byte ends the C string, so
		// "abc" becomes 4 bytes; encoding uses the platform default charset.
		byte bytes[] = new StringBuilder(String.valueOf(text)).append("\0").toString().getBytes();
		Memory memory = new Memory(bytes.length);
		memory.write(0, bytes, 0, bytes.length);
		return memory;
	}

	/**
	 * * 功能：停止播放
	 *
	 * @param request
	 * @throws Exception
	 */
	public void stopPlay(final Receiver request) throws Exception {
		final String cameraId = request.getHeaderValue("cameraId");
		if (cameraId == null || cameraId.length() == 0) {
			responseError(request, "Missing parameter: cameraId", null);
			return;
		}
		// An unknown camera counts as already stopped and gets result true at once.
		final CameraWrap wrap = camerasMap.get(cameraId);
		if (wrap == null) {
			ResponseSender response = request.createResponse();
			response.setHeader("cameraId", cameraId);
			response.setHeader("result", "true");
			response.doResponse(null, null);
			return;
		}

		final CameraWrap w0 = wrap;
		// The stop runs on the worker pool, and the reply is sent from there rather than from this
		// call.
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					stopPlay0(w0);
					ResponseSender response = request.createResponse();
					response.setHeader("cameraId", cameraId);
					response.setHeader("result", "true");
					try {
						response.doResponse(null, null);
					} catch (IOException e) {
						TransportUtil.getLog().error("", e);
					}
				} catch (Exception ex) {
					// Any failure in stopPlay0 or in building the reply becomes an error response
					// that names the camera ip.
					responseError(request, new StringBuilder("Failed to close the camera: ").append(w0.ip)
							.toString(), ex);
				}

			}
		});
	}

	/**
	 * 返回错误
	 * 
	 * @param request
	 * @param message
	 * @param ex
	 */
	private static void responseError(Receiver request, String message, Throwable ex) {
		try {
			final String cameraId = request.getHeaderValue("cameraId");
			ResponseSender response = request.createResponse();
			// Error replies carry result "error", the caller's message in msg and the exception
			// message in msg1, each only when it is non-empty.
			response.setHeader("result", "error");
			if (cameraId != null && cameraId.length() > 0) {
				response.setHeader("cameraId", cameraId);
			}
			if (message != null && message.length() > 0) {
				response.setHeader("msg", message);
			}
			if (ex != null) {
				String e = ex.getMessage();
				if (e != null && e.length() > 0) {
					response.setHeader("msg1", e);
				}
			}
			response.doResponse(null, null);
		} catch (IOException e) {
			TransportUtil.getLog().error("", e);
		}
	}

	/**
	 * 功能：播放
	 *
	 * @param request
	 * @throws Exception
	 */
	public void playVisible(Receiver request) throws Exception {
		final String cameraId = request.getHeaderValue("cameraId");
		if (cameraId == null || cameraId.length() == 0) {
			responseError(request, "Missing parameter: cameraId", null);
			return;
		}
		// 摄像机ip地址
		final String ip = request.getHeaderValue("ip");
		if (ip == null || ip.length() == 0) {
			responseError(request, "Missing parameter: ip", null);
			return;
		}
		final String componentID = request.getHeaderValue("componentID");
		if (componentID == null || componentID.length() == 0) {
			responseError(request, "Missing parameter: componentID", null);
			return;
		}
		final long componentID0;
		try {
			// A non-numeric componentID, such as "abc", is rejected before any work is queued.
			componentID0 = Long.parseLong(componentID);
		} catch (Exception ex) {
			responseError(request, new StringBuilder("componentID not a integer: ").append(componentID).toString(), null);
			return;
		}

		String userName0 = request.getHeaderValue("userName");
		String userPwd0 = request.getHeaderValue("userPwd");
		String portTmp = request.getHeaderValue("port");
		int port0;
		// A missing, empty or unparsable port falls back to 8857; an empty user name or password
		// falls back to a fixed default below.
		if (portTmp == null || portTmp.length() <= 0) {
			port0 = 8857;
		} else {
			try {
				port0 = Integer.parseInt(portTmp);
			} catch (Exception ex) {
				port0 = 8857;
			}
		}
		final int vPort = port0;
		final String userName1 = (userName0 == null || userName0.length() == 0) ? "admin" : userName0;
		final String userPwd1 = (userPwd0 == null || userPwd0.length() == 0) ? "admin" : userPwd0;

		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				CameraWrap wrap = null;
				// Lookup and replacement happen under the manager lock, so two plays for one
				// cameraId end with a single wrap.
				synchronized (carmeraManagerLock) {
					wrap = camerasMap.get(cameraId);
					if (wrap != null) {
						// A change of ip, port or credentials discards the old connection. For
						// example, if the same camera is asked for port 9000 after 8857, the old
						// wrap is removed, marked released and stopped, and a new wrap is created
						// below.
						if (!ip.equals(wrap.ip) || vPort != wrap.port || !userName1.equals(wrap.userName)
								|| !userPwd1.equals(wrap.userPwd)) {
							camerasMap.remove(wrap.cameraId);
							synchronized (wrap) {
								wrap.released = true;
							}
							closeConnect(wrap);
							wrap = null;
						}
					}

					if (wrap == null) {
						CameraWrap newWrap = new CameraWrap();
						newWrap.ip = ip;
						newWrap.cameraId = cameraId;
						newWrap.userName = userName1;
						newWrap.userPwd = userPwd1;
						newWrap.port = vPort;
						camerasMap.put(cameraId, newWrap);
						wrap = newWrap;
					}
				}

				// play runs outside the manager lock and synchronizes on the wrap itself.
				boolean rsult = play(wrap, componentID0);
				if (rsult == false) {
					responseError(request, new StringBuilder("Playback failed!").append(ip).toString(), null);
					return;
				}
				ResponseSender response = request.createResponse();
				response.setHeader("cameraId", cameraId);
				response.setHeader("result", String.valueOf(rsult));

				try {
					response.doResponse(null, null);
				} catch (IOException e) {
					TransportUtil.getLog().error("", e);
				}
			}
		});
	}

	/**
	 * * 功能：断开连接
	 *
	 * @param request
	 * @throws Exception
	 */

	public void disConnect(final Receiver request) throws Exception {
		final String cameraId = request.getHeaderValue("cameraId");
		if (cameraId == null || cameraId.length() == 0) {
			responseError(request, "DisConnect failed:cameraId", null);
			return;
		}
		// As in stopPlay, an unknown camera is answered with result true without queuing any work.
		final CameraWrap wrap = camerasMap.get(cameraId);

		if (wrap == null) {
			ResponseSender response = request.createResponse();
			response.setHeader("cameraId", cameraId);
			response.setHeader("result", "true");
			response.doResponse(null, null);
			return;
		}

		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// release removes the wrap and stops its playback before the reply is sent.
					release(cameraId);
					ResponseSender response = request.createResponse();
					response.setHeader("cameraId", cameraId);
					response.setHeader("result", "true");
					response.doResponse(null, null);
				} catch (IOException e) {
					TransportUtil.getLog().error("", e);
				}

			}
		});

	}

	/**
	 * 功能：注销并释放相机所占用的资源
	 *
	 * @param cameraId
	 */
	private static void release(String cameraId) {
		if (cameraId == null) {
			return;
		}
		CameraWrap wrap = null;
		synchronized (carmeraManagerLock) {
			// Removal under the manager lock hands the wrap to only one caller, and the released
			// flag, set under the wrap's monitor, makes closeConnect run at most once per wrap.
			wrap = camerasMap.remove(cameraId);
			if (wrap == null) {
				return;
			}
			synchronized (wrap) {
				if (wrap.released) {
					return;
				} else {
					wrap.released = true;
				}
			}
		}
		// The native stop runs outside the manager lock, so other cameras are not held up while it
		// runs.
		closeConnect(wrap);
	}

	/**
	 * 关闭其他相机中使用相同componentID0的窗口
	 * 
	 * @param cameraId
	 * @param componentID0
	 */
	private void closeSameComponentID(String cameraId, Long componentID0) {
		if (cameraId == null || cameraId.length() == 0) {
			return;
		}
		// A null or zero window id skips the sweep.
		if (componentID0 == null || componentID0.longValue() == 0) {
			return;
		}
		synchronized (closeAllCameraLock) {
			// Stops any other live, open camera that streams into the same window, so one window
			// shows one stream; for example, camera B playing into 100 is stopped when camera A
			// asks for 100.
			for (CameraWrap w : camerasMap.values()) {
				if (cameraId.equals(w.cameraId)) {
					continue;
				}
				synchronized (w) {
					if (w.released) {
						continue;
					}
					if (w.displayHandler == null) {
						continue;
					}
					if (w.ComponentId != null && w.ComponentId.longValue() == componentID0.longValue()) {
						stopPlay0(w);
					}
				}
			}
		}

	}

	/**
	 * 播放，执行播放动作之前确保wrap不为null
	 * 
	 * @param wrap
	 * @param componentID0
	 */

	private boolean play(CameraWrap wrap, Long componentID0) {
		if (wrap == null) {
			return false;
		}
		if (componentID0 == null) {
			return false;
		}
		// Runs before this wrap's monitor is taken; the sweep skips this wrap by its cameraId.
		closeSameComponentID(wrap.cameraId, componentID0);
		synchronized (wrap) {
			if (wrap.released) {
				// 注销，执行播放、释放忽略
				return false;
			}
			boolean invokeSet = false;
			// When both fields are set a stream is running. The same window returns true at once,
			// while another window, for example 100 then 200, is moved with SetDisPlayWnd and 200
			// is recorded. A handle with no window, left behind when a start failed, goes straight
			// to StartStream.
			if (wrap.displayHandler != null && wrap.ComponentId != null) {
				// 说明之前已经执行过开始播放动作
				if (wrap.ComponentId.longValue() == componentID0.longValue()) {
					// 之前已经播放了
					return true;
				} else {
					// 窗口不同，执行setDisPlayWnd,设置新窗口播放
					invokeSet = true;
				}
			}

			YYDSSDKLibrary lib = YYDSSDKLibraryFactory.getSDKLibrary();
			// Connects only when there is no handle. A handle of zero or less leaves
			// displayHandler null, so the next play tries the open again.
			if (wrap.displayHandler == null) {// 没有登陆到服务器
				Pointer userName = getPointer(wrap.userName, true);
				Pointer userPwd = getPointer(wrap.userPwd, true);
				lib.LPRYYDSLoadInfo(userName, userPwd, new byte[2]);
				if (wrap.ipPointer == null) {
					wrap.ipPointer = getPointer(wrap.ip);
				}
				NativeLong handle = lib.LPRYYDSClient_Open(wrap.ipPointer, (short) wrap.port, userName, userPwd);
				if (handle.longValue() <= 0) {
					return false;
				}
				wrap.displayHandler = handle;
			}
			if (invokeSet) {
				// 执行播放动作之前，播放过，重新定位播放窗口
				int setResult = lib.LPRYYDSClient_SetDisPlayWnd(wrap.displayHandler, new NativeLong(componentID0));
				// The SDK calls report success with 1; on any other value ComponentId keeps its
				// old value.
				if (setResult != 1) {
					return false;
				}
			} else {
				int startResult = lib.LPRYYDSClient_StartStream(wrap.displayHandler, new NativeLong(componentID0));
				if (startResult != 1) {
					return false;
				}
			}
			// Recorded only after success, so closeSameComponentID and later plays see the window
			// that is actually in use.
			wrap.ComponentId = componentID0;
			return true;
		}

	}

	/**
	 * 关闭SDK中窗口播放
	 * 
	 * @param wrap
	 */
	private static void stopPlay0(CameraWrap wrap) {
		synchronized (wrap) {
			// Stop is called only for an open handle, but both fields are cleared either way, so
			// the next play opens a new connection.
			if (wrap.displayHandler != null) {
				YYDSSDKLibrary lib = YYDSSDKLibraryFactory.getSDKLibrary();
				lib.LPRYYDSClient_Stop(wrap.displayHandler);
			}
			wrap.ComponentId = null;
			wrap.displayHandler = null;
		}
	}

	/**
	 * 关闭相机连接，停止其窗口播放
	 */
	private static void closeConnect(CameraWrap wrap) {
		// 关闭此camera下窗口
		stopPlay0(wrap);
	}

	// 通过op操作码把操作定位到本类中的方法
	public void service(Receiver request) throws Exception {
		final String op = request.getHeaderValue("op");
		if (op == null || op.length() == 0) {
			responseError(request, "Missing parameter: op!", null);
			return;
		}
		try {
			// Op names match handler method names exactly, for example op "playVisible".
			Method method = methodsMap.get(op);
			if (method == null) {
				responseError(request, new StringBuilder("ivalid parameter op value: ").append(op).toString(), null);
				return;
			}
			// Handlers send their own replies. An exception raised here, including one wrapped by
			// invoke, is only logged and sends no reply.
			method.invoke(this, request);
		} catch (Throwable e) {
			TransportUtil.getLog().error("Abnormal execution!", e);
		}
	}
}
