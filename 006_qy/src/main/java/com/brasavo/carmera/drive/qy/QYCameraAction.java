/*
 * Serves camera requests inside the native process. service picks the op from the "op" header and
 * calls the public method of that name that takes one Receiver; these methods are found by
 * reflection when the class loads. Each camera lives as a CameraWrap in camerasMap, keyed by
 * cameraId. connect adds and connects it in the SDK and registers the two shared callbacks;
 * release disconnects it, deletes it and removes it from the map. Every SDK call on a camera holds
 * that camera's CameraWrap monitor, and slower ops answer from the work thread pool. The callbacks
 * find the wrap by its SDK index and push plate or RS485 data to every connected client.
 */
package com.brasavo.carmera.drive.qy;

import com.sun.jna.Pointer;
import com.brasavo.carmera.drive.qy.sdk.E_ReportMess;
import com.brasavo.carmera.drive.qy.sdk.NetSDKLibrary;
import com.brasavo.carmera.drive.qy.sdk.NetSDKLibraryFactory;
import com.brasavo.carmera.drive.qy.sdk.T_BlackWhiteList;
import com.brasavo.carmera.drive.qy.sdk.T_ControlGate;
import com.brasavo.carmera.drive.qy.sdk.T_DCImageSnap;
import com.brasavo.carmera.drive.qy.sdk.T_GetBlackWhiteList;
import com.brasavo.carmera.drive.qy.sdk.T_ImageUserInfo2;
import com.brasavo.carmera.drive.qy.sdk.T_PicInfo;
import com.brasavo.carmera.drive.qy.sdk.T_RS485Data;
import com.brasavo.carmera.drive.qy.sdk.T_RS485Setup;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.nativetransport.NativeTransport;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 摘要:QY车牌识别相机的本地进程一方。车场进程的 QYCameraAction 以头 op 请求本类同名的方法，
 * 车牌与串口数据经 /NativeTrasportPushAction 推送回去（plateCaptureData、rs485resData）。
 * </p>
 * What the code does not show, and is assumed here:
 * <ul>
 * <li>{@code Net_AddCamera}'s camera information is the camera's ip as a C string (platform
 * charset, ending in 0), the only camera setting that the carpark sends; the call returns the
 * camera's index (negative on failure), which every other call takes. {@code Net_ConnCamera} is
 * called with {@link #CONNECT_TIMEOUT} and search port 0. The carpark sends no port, user or
 * password; its pwds header is not used, as the code does not show which of them
 * {@code Net_SetDecPwd} would take.</li>
 * <li>Every {@code Net_*} call returns 0 for success (the carpark takes 0 as an imported list file);
 * {@code Net_QueryConnState} returns 0 while connected.</li>
 * <li>Plate text comes in GBK, the charset of the camera's list files. The plate picture is the
 * panorama, the close-up is the vehicle picture.</li>
 * <li>RS485 port index = uatIndex = {@code T_RS485Setup.ucIndex} = {@code T_RS485Data.rs485Id};
 * screen_mode goes to {@code ucFunction}, uacType to {@code ucType}, parity to {@code ucCheckOut};
 * flowControl and a gate's ioPort have no field and are not sent.</li>
 * <li>List mode 2 is the white list (the comment in T_GetBlackWhiteList); of the files of one import
 * the first replaces the camera's list ({@code Lprnew} 1) and the rest add to it.</li>
 * <li>The SDK plays no video into a window: playVisible connects and starts the video stream,
 * stopPlay stops it. capture snaps and saves the next picture to savePath.</li>
 * </ul>
 */
public class QYCameraAction implements ServiceAction {

	/**
	 * Request path of this action; the tests send camera requests to it.
	 */
	public static final String ACTION_NAME = "/QYCameraAction";

	/** Net_ConnCamera's time-out (seconds) */
	private static final short CONNECT_TIMEOUT = 5;

	/** 白名单 */
	private static final byte WHITE_LIST_MODE = 2;

	/**
	 * Decodes plate and brand text from the callback, and encodes the plate for picture file
	 * names.
	 */
	private static final Charset CAMERA_CHARSET = Charset.forName("GBK");

	/**
	 * Filled once in the static block and only read after that, so the plain HashMap is never
	 * written concurrently.
	 */
	private static Map<String, Method> methodsMap = new HashMap<String, Method>();

	/**
	 * Holds at most one wrap per cameraId. It is concurrent because the callbacks (through
	 * findWrap) and the close listener iterate it while connect and release change it.
	 */
	private static final ConcurrentHashMap<String, CameraWrap> camerasMap = new ConcurrentHashMap<String, CameraWrap>();

	/**
	 * Makes connect's get-compare-replace and release's remove atomic with each other, so two
	 * connects for one id cannot both create a wrap.
	 */
	private static final Object carmeraManagerLock = new Object();

	/** Held for as long as the SDK may call them. */
	private static final ImageCallback imageCallback = new ImageCallback();
	private static final ReportCallback reportCallback = new ReportCallback();

	static {
		// getMethods returns only public methods, inherited ones included. The filter keeps those
		// with exactly one Receiver parameter and drops service itself, so op "capture" maps to
		// capture(Receiver), while private helpers such as connectedWrap can never be reached by
		// an op.
		for (Method m : QYCameraAction.class.getMethods()) {
			Class<?>[] paramTypes = m.getParameterTypes();
			if (paramTypes.length != 1 || !Receiver.class.equals(paramTypes[0]) || "service".equals(m.getName())) {
				continue;
			}
			methodsMap.put(m.getName(), m);
		}
		// 本地进程退出时释放所有摄像机（Drive 随后登记的监听器再 Net_UNinit）
		TransportUtil.addTransportCloseListener(new TransportCloseListener() {
			@Override
			public void onClose() throws Exception {
				// Iterating the ConcurrentHashMap while release removes from it is allowed. Each
				// failure is logged separately, so one camera's error does not stop the others
				// from being released.
				for (CameraWrap wrap : camerasMap.values()) {
					try {
						release(wrap);
					} catch (Exception ex) {
						TransportUtil.getLog().error("close error! " + ex.getMessage());
					}
				}
			}
		});
	}

	/**
	 * devIndex and the two callback flags are changed only under the wrap's monitor. regPlate,
	 * released and capture are volatile because the SDK callbacks read them without taking that
	 * monitor.
	 */
	private static class CameraWrap {
		String cameraId;
		String ip;
		/** Net_AddCamera's index, -1 until added */
		int devIndex = -1;
		/**
		 * A registration that failed stays false and is tried again on the next connect.
		 */
		boolean imageCallbackSet;
		boolean reportCallbackSet;
		/** plate results are pushed only once a connect asked for them */
		volatile boolean regPlate;
		/**
		 * Once set, the wrap is finished: connect returns null for it and snap returns -1. release
		 * has already removed it from the map, so a later connect for the same id creates a new
		 * wrap.
		 */
		volatile boolean released;
		/** set while capture waits for the snapped picture */
		volatile CompletableFuture<byte[]> capture;
	}

	@Override
	public void service(Receiver request) throws Exception {
		final String op = request.getHeaderValue("op");
		if (op == null || op.length() == 0) {
			responseError(request, "Missing parameter: op!", null);
			return;
		}
		// An exception that escapes the op arrives wrapped by invoke and is only logged here; no
		// response is sent from this method.
		try {
			Method method = methodsMap.get(op);
			if (method == null) {
				responseError(request, "ivalid parameter op value: " + op, null);
				return;
			}
			method.invoke(this, request);
		} catch (Throwable e) {
			TransportUtil.getLog().error("Abnormal execution!", e);
		}
	}

	/**
	 * 连接相机（已连接时不再连接），reciveRegPlate 为 true 时接收识别结果
	 */
	public void connectIfNotConnect(final Receiver request) throws Exception {
		final String cameraId = request.getHeaderValue("cameraId");
		final String ip = request.getHeaderValue("ip");
		if (!checkParams(request, cameraId, ip)) {
			return;
		}
		// Only the exact text "true" asks for plate results; a missing header counts as false.
		final boolean regPlate = "true".equals(request.getHeaderValue("reciveRegPlate"));
		// connect may wait for the SDK's connect time-out, so it runs on the pool. service returns
		// at once and the answer is sent later.
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					response(request, connect(cameraId, ip, regPlate) != null, null);
				} catch (Throwable ex) {
					responseError(request, "Failed to connect the camera: " + ip, ex);
				}
			}
		});
	}

	/**
	 * 连接相机并开始视频流
	 */
	public void playVisible(final Receiver request) throws Exception {
		final String cameraId = request.getHeaderValue("cameraId");
		final String ip = request.getHeaderValue("ip");
		if (!checkParams(request, cameraId, ip)) {
			return;
		}
		final boolean regPlate = "true".equals(request.getHeaderValue("reciveRegPlate"));
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					CameraWrap wrap = connect(cameraId, ip, regPlate);
					if (wrap == null) {
						responseError(request, "Playback failed!" + ip, null);
						return;
					}
					int r;
					// Holding the wrap keeps a concurrent release from deleting the SDK index
					// while the video starts.
					synchronized (wrap) {
						r = NetSDKLibraryFactory.getSDKLibrary().Net_StartVideo(wrap.devIndex, 5, 5);
					}
					response(request, r == 0, r == 0 ? null : "Net_StartVideo: " + r);
				} catch (Throwable ex) {
					responseError(request, "Playback failed!" + ip, ex);
				}
			}
		});
	}

	public void stopPlay(final Receiver request) throws Exception {
		// String.valueOf turns a missing cameraId into the key "null". That normally finds
		// nothing, and the request still answers true.
		final CameraWrap wrap = camerasMap.get(String.valueOf(request.getHeaderValue("cameraId")));
		if (wrap != null) {
			synchronized (wrap) {
				// A camera that was released or never added is skipped, and the request still
				// answers true.
				if (!wrap.released && wrap.devIndex >= 0) {
					NetSDKLibraryFactory.getSDKLibrary().Net_StopVideo(wrap.devIndex);
				}
			}
		}
		response(request, true, null);
	}

	/**
	 * 断开并删除相机；未连接的相机也回答成功
	 */
	public void disConnect(final Receiver request) throws Exception {
		final CameraWrap wrap = camerasMap.get(String.valueOf(request.getHeaderValue("cameraId")));
		// An unknown camera is not an error and is answered true at once.
		if (wrap == null) {
			response(request, true, null);
			return;
		}
		// The answer follows release, so true arrives only after the SDK disconnect and delete
		// have returned.
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				release(wrap);
				response(request, true, null);
			}
		});
	}

	/**
	 * 触发软识别：结果经识别回调推送
	 */
	public void triggerRegPlate(final Receiver request) throws Exception {
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// snap returns -1 if the camera was released in the meantime. The recognised plate
				// arrives later through ImageCallback as a plateCaptureData push, not in this
				// answer.
				int r = snap(wrap);
				response(request, r == 0, r == 0 ? null : "Net_ImageSnap: " + r);
			}
		});
	}

	/**
	 * 抓拍图片，保存到 savePath
	 */
	public void capture(final Receiver request) throws Exception {
		final String savePath = request.getHeaderValue("savePath");
		if (savePath == null || savePath.length() == 0) {
			responseError(request, "Missing parameter: savePath", null);
			return;
		}
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// The future is installed before the snap, so a picture that the callback delivers
				// while Net_ImageSnap is still running is not missed.
				final CompletableFuture<byte[]> picture = new CompletableFuture<byte[]>();
				wrap.capture = picture;
				try {
					int r = snap(wrap);
					if (r != 0) {
						response(request, false, "Net_ImageSnap: " + r);
						return;
					}
					// Waits up to 6 seconds for ImageCallback to complete the future with a
					// panorama picture; a time-out throws TimeoutException, which is answered as
					// an error.
					byte[] data = picture.get(6, TimeUnit.SECONDS);
					File file = new File(savePath);
					// getParentFile is null for a bare file name. If mkdirs fails, the
					// FileOutputStream below throws, and that is answered as an error.
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(data);
					}
					response(request, true, null);
				} catch (Throwable ex) {
					responseError(request, "Capture failed!" + wrap.ip, ex);
				} finally {
					// Clearing the future lets later images be handled as plate results instead of
					// as captures.
					wrap.capture = null;
				}
			}
		});
	}

	/**
	 * controlState: 1 开闸 2 关闸 3 停闸
	 */
	public void controlGate(final Receiver request) throws Exception {
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		final T_ControlGate gate = new T_ControlGate();
		try {
			// A missing header throws NumberFormatException, since parseByte(null) throws it, and
			// any value outside -128..127 is rejected the same way.
			gate.ucState = Byte.parseByte(request.getHeaderValue("controlState"));
		} catch (Exception ex) {
			responseError(request, "ivalid parameter controlState", null);
			return;
		}
		int r;
		synchronized (wrap) {
			r = NetSDKLibraryFactory.getSDKLibrary().Net_GateSetup(wrap.devIndex, gate);
		}
		response(request, r == 0, r == 0 ? null : "Net_GateSetup: " + r);
	}

	/**
	 * 串口设置与请求的不同时才设置
	 */
	public void setSerialIfNeed(final Receiver request) throws Exception {
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		final T_RS485Setup want = new T_RS485Setup();
		// Each header must parse as a byte, so a missing header, or a value such as "9600" outside
		// -128..127, answers an error before the camera is touched.
		try {
			want.ucIndex = Byte.parseByte(request.getHeaderValue("uatIndex"));
			want.ucBaudRate = Byte.parseByte(request.getHeaderValue("baudRate"));
			want.ucDataBits = Byte.parseByte(request.getHeaderValue("dataBits"));
			want.ucCheckOut = Byte.parseByte(request.getHeaderValue("parity"));
			want.ucStopBits = Byte.parseByte(request.getHeaderValue("stopBits"));
			want.ucFunction = Byte.parseByte(request.getHeaderValue("screen_mode"));
			want.ucType = Byte.parseByte(request.getHeaderValue("uacType"));
		} catch (Exception ex) {
			responseError(request, "ivalid serial parameters", ex);
			return;
		}
		int r;
		synchronized (wrap) {
			NetSDKLibrary lib = NetSDKLibraryFactory.getSDKLibrary();
			T_RS485Setup current = new T_RS485Setup();
			// The query reads the port named by ucIndex, so it must be set first. When the query
			// fails, or equals1 finds a difference, the wanted setup is sent.
			current.ucIndex = want.ucIndex;
			if (lib.Net_QueryRS485Setup(wrap.devIndex, current) == 0 && want.equals1(current)) {
				r = 0;
			} else {
				r = lib.Net_RS485Setup(wrap.devIndex, want);
			}
		}
		response(request, r == 0, r == 0 ? null : "Net_RS485Setup: " + r);
	}

	/**
	 * 从相机串口 uatIndex 发出请求的数据；相机拒绝时回答 invokeerror=1
	 */
	public void sendRS485Data(final Receiver request) throws Exception {
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		final int uatIndex;
		try {
			uatIndex = Integer.parseInt(request.getHeaderValue("uatIndex"));
		} catch (Exception ex) {
			responseError(request, "ivalid parameter uatIndex", null);
			return;
		}
		final int length = request.getDataLength();
		// The length is passed as a short, so it is bounded at Short.MAX_VALUE: for example, 40000
		// would become -25536 when cast.
		if (request.getData() == null || length <= 0 || length > Short.MAX_VALUE) {
			responseError(request, "ivalid data length: " + length, null);
			return;
		}
		// A direct buffer gives JNA native memory to pass. flip resets the position to 0, with the
		// limit at length.
		final ByteBuffer data = ByteBuffer.allocateDirect(length);
		data.put(request.getData(), request.getDataOffset(), length);
		data.flip();
		int r;
		synchronized (wrap) {
			r = NetSDKLibraryFactory.getSDKLibrary().Net_TransRS485DataEx(wrap.devIndex, uatIndex, data, (short) length);
		}
		// The answer is built here rather than by response() so that invokeerror can be added;
		// cameraId comes from the wrap, not from the request.
		ResponseSender response = request.createResponse();
		response.setHeader("cameraId", wrap.cameraId);
		response.setHeader("result", String.valueOf(r == 0));
		if (r != 0) {
			response.setHeader("invokeerror", "1");
		}
		response.doResponse(null, null);
	}

	/**
	 * 相机的白名单导出到 csvFilePath
	 */
	public void exportWhiteListCsv(final Receiver request) throws Exception {
		final String path = request.getHeaderValue("csvFilePath");
		if (path == null || path.length() == 0) {
			responseError(request, "Missing parameter: csvFilePath", null);
			return;
		}
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				T_GetBlackWhiteList list = new T_GetBlackWhiteList();
				list.LprMode = WHITE_LIST_MODE;
				// The export path goes into the struct's fixed byte array, cut to fit (see
				// cString).
				cString(path, list.aucLplPath);
				int r;
				synchronized (wrap) {
					r = NetSDKLibraryFactory.getSDKLibrary().Net_GetBlackWhiteList(wrap.devIndex, list);
				}
				response(request, r == 0, r == 0 ? null : "Net_GetBlackWhiteList: " + r);
			}
		});
	}

	public void clearBlackWhiteList(final Receiver request) throws Exception {
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				int r;
				synchronized (wrap) {
					r = NetSDKLibraryFactory.getSDKLibrary().Net_DeleteAllBlackWhiteList(wrap.devIndex);
				}
				response(request, r == 0, r == 0 ? null : "Net_DeleteAllBlackWhiteList: " + r);
			}
		});
	}

	/**
	 * 导入白名单文件（数据为以逗号分隔的文件路径），回答数据为每个文件的 "路径,结果码;"
	 */
	public void importWhiteList(final Receiver request) throws Exception {
		final CameraWrap wrap = connectedWrap(request);
		if (wrap == null) {
			return;
		}
		if (request.getData() == null || request.getDataLength() <= 0) {
			responseError(request, "Missing data: files", null);
			return;
		}
		final String files = new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8");
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder sbr = new StringBuilder();
					boolean first = true;
					// Empty entries are skipped: "a.csv,,b.csv" sends a.csv with Lprnew 1, then
					// b.csv with Lprnew 0. first turns false after the first file sent, whatever
					// that file's result.
					for (String path : files.split(",")) {
						if (path.length() == 0) {
							continue;
						}
						T_BlackWhiteList list = new T_BlackWhiteList();
						list.LprMode = WHITE_LIST_MODE;
						list.Lprnew = (byte) (first ? 1 : 0);
						cString(path, list.aucLplPath);
						int r;
						synchronized (wrap) {
							r = NetSDKLibraryFactory.getSDKLibrary().Net_BlackWhiteListSend(wrap.devIndex, list);
						}
						first = false;
						// The data answer looks like "a.csv,0;b.csv,0;". The result header is
						// always "true"; each file's SDK code is in the data.
						sbr.append(path).append(',').append(r).append(';');
					}
					ResponseSender response = request.createResponse();
					response.setHeader("cameraId", wrap.cameraId);
					response.setHeader("result", "true");
					response.setSendData(sbr.toString().getBytes("UTF-8"));
					response.doResponse(null, null);
				} catch (Throwable ex) {
					responseError(request, "Import failed!" + wrap.ip, ex);
				}
			}
		});
	}

	/**
	 * @return the camera, added, connected and its callbacks set; null when that failed
	 */
	private static CameraWrap connect(String cameraId, String ip, boolean regPlate) {
		// Phase one, under carmeraManagerLock, finds or creates the wrap. Phase two, under the
		// wrap's own monitor, makes the SDK calls, so a slow connect does not block map changes
		// for other cameras.
		CameraWrap wrap;
		synchronized (carmeraManagerLock) {
			wrap = camerasMap.get(cameraId);
			// The same id with a new ip releases the old camera and starts a new wrap.
			if (wrap != null && !ip.equals(wrap.ip)) {
				release(wrap);
				wrap = null;
			}
			if (wrap == null) {
				wrap = new CameraWrap();
				wrap.cameraId = cameraId;
				wrap.ip = ip;
				camerasMap.put(cameraId, wrap);
			}
		}
		synchronized (wrap) {
			// A disConnect that ran between the two phases has released this wrap, so the connect
			// fails.
			if (wrap.released) {
				return null;
			}
			NetSDKLibrary lib = NetSDKLibraryFactory.getSDKLibrary();
			if (wrap.devIndex < 0) {
				// The ip is sent in the platform default charset, with a terminating 0.
				int index = lib.Net_AddCamera(ByteBuffer.wrap((ip + "\0").getBytes()));
				if (index < 0) {
					return null;
				}
				wrap.devIndex = index;
			}
			// Net_ConnCamera is called only when Net_QueryConnState reports a non-zero state, so
			// an already connected camera is not connected again.
			if (lib.Net_QueryConnState(wrap.devIndex) != 0 && lib.Net_ConnCamera(wrap.devIndex, CONNECT_TIMEOUT, (short) 0) != 0) {
				return null;
			}
			if (!wrap.reportCallbackSet) {
				wrap.reportCallbackSet = lib.Net_RegReportMessEx(wrap.devIndex, reportCallback, null) == 0;
			}
			if (!wrap.imageCallbackSet) {
				wrap.imageCallbackSet = lib.Net_RegImageRecvEx2(wrap.devIndex, imageCallback, null) == 0;
			}
			// OR-ing keeps plate pushes on once any connect asked for them; a later connect with
			// false does not turn them off.
			wrap.regPlate |= regPlate;
			// Success needs the report callback, and the image callback only when this connect
			// asked for plates; for example, connect(false) succeeds even if image registration
			// failed.
			return wrap.reportCallbackSet && (!regPlate || wrap.imageCallbackSet) ? wrap : null;
		}
	}

	private static void release(CameraWrap wrap) {
		synchronized (carmeraManagerLock) {
			// The two-argument remove deletes the entry only while it still maps to this wrap, so
			// releasing a replaced wrap leaves its successor in place.
			camerasMap.remove(wrap.cameraId, wrap);
		}
		synchronized (wrap) {
			wrap.released = true;
			// SDK calls are skipped when the factory reports the SDK as not initialised.
			if (wrap.devIndex >= 0 && NetSDKLibraryFactory.isInited()) {
				NetSDKLibrary lib = NetSDKLibraryFactory.getSDKLibrary();
				lib.Net_DisConnCamera(wrap.devIndex);
				lib.Net_DelCamera(wrap.devIndex);
			}
			// With devIndex at -1, findWrap and connectedWrap no longer match this wrap.
			wrap.devIndex = -1;
		}
	}

	private static int snap(CameraWrap wrap) {
		synchronized (wrap) {
			if (wrap.released || wrap.devIndex < 0) {
				return -1;
			}
			// Each snap passes a new, empty T_DCImageSnap.
			return NetSDKLibraryFactory.getSDKLibrary().Net_ImageSnap(wrap.devIndex, new T_DCImageSnap());
		}
	}

	/**
	 * @return the camera that the request names when it is added; else answers an error and gives null
	 */
	private static CameraWrap connectedWrap(Receiver request) {
		String cameraId = request.getHeaderValue("cameraId");
		CameraWrap wrap = cameraId == null ? null : camerasMap.get(cameraId);
		// Checks only that the camera is in the map, not released and added; the connection state
		// is not queried.
		if (wrap == null || wrap.released || wrap.devIndex < 0) {
			responseError(request, "Camera not connected: " + request.getHeaderValue("ip"), null);
			return null;
		}
		return wrap;
	}

	/**
	 * Linear scan by SDK index. connect never stores a negative index, so the -1 of a released
	 * wrap never matches a callback's index.
	 */
	private static CameraWrap findWrap(int devIndex) {
		for (CameraWrap wrap : camerasMap.values()) {
			if (wrap.devIndex == devIndex && !wrap.released) {
				return wrap;
			}
		}
		return null;
	}

	private static boolean checkParams(Receiver request, String cameraId, String ip) {
		if (cameraId == null || cameraId.length() == 0) {
			responseError(request, "Missing parameter: cameraId", null);
			return false;
		}
		if (ip == null || ip.length() == 0) {
			responseError(request, "Missing parameter: ip", null);
			return false;
		}
		return true;
	}

	/** Copies s into the fixed array as a C string, cut to fit. */
	private static void cString(String s, byte[] dest) {
		// Uses the platform default charset. A destination of n bytes takes at most n-1, so its
		// last byte keeps its initial 0 and the string stays terminated.
		byte[] b = s.getBytes();
		System.arraycopy(b, 0, dest, 0, Math.min(b.length, dest.length - 1));
	}

	private static String getString(byte[] bytes) {
		int n = 0;
		// Stops at the first 0 byte, or at the end of the array when there is none.
		while (n < bytes.length && bytes[n] != 0) {
			n++;
		}
		return new String(bytes, 0, n, CAMERA_CHARSET).trim();
	}

	private static void response(Receiver request, boolean result, String msg) {
		try {
			ResponseSender response = request.createResponse();
			String cameraId = request.getHeaderValue("cameraId");
			if (cameraId != null && cameraId.length() > 0) {
				response.setHeader("cameraId", cameraId);
			}
			response.setHeader("result", String.valueOf(result));
			if (msg != null) {
				response.setHeader("msg", msg);
			}
			response.doResponse(null, null);
		} catch (IOException e) {
			TransportUtil.getLog().error("", e);
		}
	}

	private static void responseError(Receiver request, String message, Throwable ex) {
		try {
			final String cameraId = request.getHeaderValue("cameraId");
			ResponseSender response = request.createResponse();
			// "error" marks a request that was rejected or threw, as distinct from "false", which
			// an SDK call returned as failure.
			response.setHeader("result", "error");
			if (cameraId != null && cameraId.length() > 0) {
				response.setHeader("cameraId", cameraId);
			}
			if (message != null && message.length() > 0) {
				response.setHeader("msg", message);
			}
			if (ex != null && ex.getMessage() != null && ex.getMessage().length() > 0) {
				response.setHeader("msg1", ex.getMessage());
			}
			response.doResponse(null, null);
		} catch (IOException e) {
			TransportUtil.getLog().error("", e);
		}
	}

	/**
	 * 推送给连到本进程的车场进程，由它按 dipatch 交给该相机的动作
	 */
	private static void push(final String cameraId, final String op, final Map<String, String> headers, final byte[] data) {
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the pool so the SDK callback thread is not blocked. When there is no
				// transport, the push is dropped.
				NativeTransport transport = TransportUtil.getTCPClientManager();
				if (transport == null) {
					return;
				}
				for (Enumeration<Client> clients = transport.getClients(); clients.hasMoreElements();) {
					Client client = clients.nextElement();
					if (!client.isConnected()) {
						continue;
					}
					RequestSender sender = client.createClientRequest();
					sender.setRequestActionName("/NativeTrasportPushAction");
					sender.setHeader("op", op);
					for (Map.Entry<String, String> e : headers.entrySet()) {
						sender.setHeader(e.getKey(), e.getValue());
					}
					sender.setHeader("cameraId", cameraId);
					// The dipatch header carries the cameraId, and the receiving side routes the
					// push by it.
					sender.setHeader("dipatch", cameraId);
					sender.setHeader("timeMills", String.valueOf(System.currentTimeMillis()));
					if (data != null) {
						sender.setSendData(data);
					}
					sender.setNeedEncrypt(false);
					try {
						sender.doRequest(null, null);
					} catch (IOException e) {
						TransportUtil.getLog().warn("Failed to push " + op + "!", e);
					}
				}
			}
		});
	}

	private static byte[] read(Pointer p, int length) {
		// getByteArray copies the native picture into a Java array while the callback's pointer is
		// still valid; with no pointer or a length of 0 or less, the result is null.
		return p == null || length <= 0 ? null : p.getByteArray(0, length);
	}

	/**
	 * 识别结果：抓拍中的图片交给 capture，有车牌的结果推送 plateCaptureData
	 */
	public static class ImageCallback implements NetSDKLibrary.FGetImageCbEx2Callback {
		@Override
		public int apply(int iDevIndex, int iIndex, T_ImageUserInfo2 info, T_PicInfo pic, Pointer pContext) {
			// Runs on an SDK thread; images from cameras that are not in the map are ignored.
			final CameraWrap wrap = findWrap(iDevIndex);
			if (wrap == null || info == null) {
				return 0;
			}
			final byte[] panorama = pic == null ? null : read(pic.ptPanoramaPicBuff, pic.uiPanoramaPicLen);
			final CompletableFuture<byte[]> capture = wrap.capture;
			// While a capture waits, any image with a panorama completes it and is not pushed as a
			// plate.
			if (capture != null && panorama != null) {
				capture.complete(panorama);
				return 0;
			}
			final String plate = getString(info.szLprResult);
			if (plate.length() == 0 || !wrap.regPlate) {
				return 0;
			}
			final byte[] vehicle = pic == null ? null : read(pic.ptVehiclePicBuff, pic.uiVehiclePicLen);
			final Map<String, String> headers = new HashMap<String, String>();
			headers.put("plateNumber", plate);
			// The masks read the fields as unsigned: a ucScore byte of -106 gives "150".
			headers.put("carSpeed", String.valueOf(info.usSpeed & 0xFFFF));
			headers.put("plateConfidence", String.valueOf(info.ucScore & 0xFF));
			headers.put("plateType", String.valueOf(info.ucLprType & 0xFF));
			final String brand = getString(info.strVehicleBrand);
			if (brand.length() > 0) {
				headers.put("carLogo", brand);
			}
			// The plate's GBK bytes in hex keep the file name ASCII, and the millisecond time
			// separates repeated plates.
			final String name = "plate_" + BytesTool.byteArrayToHexString(plate.getBytes(CAMERA_CHARSET)) + "_"
					+ System.currentTimeMillis();
			// The panorama is saved as .jpg and the vehicle picture as _small.jpg; a picture that
			// is missing or not saved leaves its header out.
			String path = save(wrap.cameraId, name + ".jpg", panorama);
			if (path != null) {
				headers.put("savePath", path);
			}
			path = save(wrap.cameraId, name + "_small.jpg", vehicle);
			if (path != null) {
				headers.put("smallSavePath", path);
			}
			push(wrap.cameraId, "plateCaptureData", headers, null);
			return 0;
		}
	}

	/**
	 * 主动上报：RS485 口收到的数据推送 rs485resData
	 */
	public static class ReportCallback implements NetSDKLibrary.FGetReportCBExCallback {
		@Override
		public int apply(int iDevIndex, byte ucReportMess, Pointer pData, Pointer pContext) {
			// Only RS485 input reports carrying data are handled; all others return 0 unchanged.
			if (ucReportMess != E_ReportMess.REPORT_MESS_RS485_IN_DATA || pData == null) {
				return 0;
			}
			final CameraWrap wrap = findWrap(iDevIndex);
			if (wrap == null) {
				return 0;
			}
			T_RS485Data data = new T_RS485Data(pData);
			// The struct is created over the SDK's pointer, and read() copies its native fields
			// into the Java fields before they are used.
			data.read();
			// dataLen is read as unsigned and capped at the array size, so a dataLen of 0xFFFF
			// copies only data.length bytes.
			int length = Math.min(data.dataLen & 0xFFFF, data.data.length);
			if (length <= 0) {
				return 0;
			}
			byte[] bytes = new byte[length];
			System.arraycopy(data.data, 0, bytes, 0, length);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("uatIndex", String.valueOf(data.rs485Id & 0xFF));
			push(wrap.cameraId, "rs485resData", headers, bytes);
			return 0;
		}
	}

	/**
	 * 图片存于 &lt;home&gt;/local/pic/yyyyMMdd/&lt;cameraId&gt;/
	 * @return the file's path, or null when there is no picture or it could not be saved
	 */
	private static String save(String cameraId, String fileName, byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			File home = TransportUtil.findHomeDir();
			// Uses the home directory when it is named native, else its native subdirectory;
			// pictures go beside it. For example, home /srv/app leads to
			// /srv/app/local/pic/<yyyyMMdd>/<cameraId>.
			File nativeDir = "native".equals(home.getName()) ? home : new File(home, "native");
			File dateDir = new File(new File(nativeDir.getAbsoluteFile().getParentFile(), "local/pic"),
					new SimpleDateFormat("yyyyMMdd").format(new Date()));
			File dir = new File(dateDir, cameraId);
			// A cameraId such as "../x" resolves outside the date directory, and is rejected; that
			// exception, like an IOException, is caught below and gives null.
			if (!dir.getCanonicalPath().startsWith(dateDir.getCanonicalPath() + File.separator)) {
				throw new IllegalArgumentException("Invalid cameraId: " + cameraId);
			}
			// A failed mkdirs shows up as the IOException thrown by FileOutputStream.
			dir.mkdirs();
			File file = new File(dir, fileName);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			return file.getAbsolutePath();
		} catch (IOException | IllegalArgumentException e) {
			TransportUtil.getLog().error("Failed to save the plate picture!", e);
			return null;
		}
	}
}
