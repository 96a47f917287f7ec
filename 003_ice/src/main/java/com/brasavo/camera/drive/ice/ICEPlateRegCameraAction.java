/*
 * Acts as a request-driven service that opens native camera connections, registers
 * plate-recognition and serial-port callbacks on them, and pushes what the cameras report to every
 * connected TCP client. Requests name an operation in the "op" header, and service dispatches it
 * by reflection to a public method taking one Receiver. Each connection lives in a CameraWrap,
 * held in camerasMap under its cameraId, and its handle and callback state are changed only under
 * that wrap's opLock. The static native callbacks find their camera by matching the reported IP
 * against camerasMap, copy the native data, and hand the sending and the picture saving to the
 * work thread pool. A transport close listener releases every camera still held.
 */
package com.brasavo.camera.drive.ice;

import com.sun.jna.Pointer;
import com.brasavo.camera.drive.ice.sdk.ICEIPCSDKLibrary;
import com.brasavo.camera.drive.ice.sdk.ICEIPCSDKLibraryFactory;
import com.brasavo.camera.drive.ice.sdk.T_LprResult;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class ICEPlateRegCameraAction implements ServiceAction {
	/**
	 * The static callbacks and the close listener have no instance of their own, so they use this
	 * name to fetch the registered instance from the service action manager.
	 */
	public static final String ACTION_NAME = "/ICEPlateRegCameraAction";
	
	/**
	 * Built once in the static block and read-only afterwards; the keys are the only values "op"
	 * may take. getMethods returns only public methods, so the private connect(Receiver) can never
	 * be reached this way.
	 */
	private static Map<String, Method> methodsMap = new HashMap<String, Method>();
	
	static{
		Method[] methods = ICEPlateRegCameraAction.class.getMethods();
		String service = "service";
		for(Method m:methods){
			String name = m.getName();
			Class<?>[] cls = m.getParameterTypes();
			if(null == cls || cls.length != 1 || !Receiver.class.equals(cls[0])){
				continue;
			}
			// Leaving out service stops op=service from sending the dispatcher back into itself.
			if(service.equals(name)){
				continue;
			}
			methodsMap.put(name, m);
		}
		
		//当nativetransport退出的时候，释放所有摄像机连接
		TransportUtil.addTransportCloseListener(new TransportCloseListener() {
			
			@Override
			public void onClose() throws Exception {
				try {
					ServiceAction action =TransportUtil.getServiceActionManager().getAction(ACTION_NAME);
					if(null != action && (action instanceof ICEPlateRegCameraAction)){
						ICEPlateRegCameraAction ac = (ICEPlateRegCameraAction)action;
						//做释放操作
						Collection<CameraWrap> catpures = ac.camerasMap.values();
						for(CameraWrap wrap:catpures){
							try {
								ac.release(wrap);
							} catch (Exception ex) {
								TransportUtil.getLog().error("close error! " + ex.getMessage());
							}
						}
					}
				} catch (Exception ex) {
					TransportUtil.getLog().error("close error!  " + ex.getMessage());
				}
			}
		});
	}
	
	/**
	 * 注册车牌读取回调
	 * @param request
	 * @throws Exception
	 */
	public void regCallbackIfNotReg(Receiver request)throws Exception{
		// Answers with result=true on the calling thread when the camera is already connected at
		// the same IP with its callbacks in place. Otherwise connect runs on the work pool and its
		// boolean becomes the result header, or an error response is sent if it throws.
		final String cameraId = request.getHeaderValue("cameraId");
		if(null == cameraId || cameraId.length() == 0){
			responseError(request,"Missing parameter: cameraId", null);
			return;
		}
		
		String ip = request.getHeaderValue("ip");
		if(null != ip && ip.length() != 0){
			
		}else{
			responseError(request,"Missing parameter: ip", null);
			return;
		}
		
		CameraWrap wrap = camerasMap.get(cameraId);
		// All three checks are needed: a changed IP or a null handle means the wrap cannot be
		// reused as it is, and the request must go on to connect.
		if(null != wrap && ip.equals(wrap.ip) && null != wrap.connectHandler){
			boolean success = wrap.callbackSuccess;
			if(success){
				ResponseSender response = request.createResponse();
				response.setHeader("cameraId", cameraId);
				response.setHeader("result", "true");
				try {
					response.doResponse(null, null);
				} catch (IOException e) {
					TransportUtil.getLog().error("", e);
				}
				return;
			}
		}
		
		// Opening a device and registering callbacks go through native calls, so the work runs on
		// the pool and the response is sent from there.
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				boolean c;
				try {
					c = connect(request);
					ResponseSender response = request.createResponse();
					response.setHeader("cameraId", cameraId);
					response.setHeader("result", String.valueOf(c));
					try {
						response.doResponse(null, null);
					} catch (IOException e) {
						TransportUtil.getLog().error("", e);
					}
				} catch (Exception ex) {
					responseError(request, "operation failed!" + request.getHeaderValue("ip"), ex);
					return;
				}
			}
		});
	}
	
	/**
	 * Disconnecting a cameraId that is not in the map still answers result=true, so the call can
	 * be repeated safely. A known camera is released on the pool and true is sent afterwards
	 * whatever the release did.
	 */
	public void disConnect(Receiver request)throws Exception{
		final String cameraId = request.getHeaderValue("cameraId");
		if(null == cameraId || cameraId.length() == 0){
			responseError(request,"Missing parameter: cameraId", null);
			return;
		}
		
		CameraWrap wrap = camerasMap.get(cameraId);
		if(null == wrap){
			ResponseSender response = request.createResponse();
			response.setHeader("cameraId", cameraId);
			response.setHeader("result", "true");
			response.doResponse(null, null);
			return;
		}
		
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				release(wrap);
				try {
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
	 * 处理异常返回的方法
	 * @param request
	 * @param message
	 */
	private static void responseError(Receiver request,String message,Throwable e){
		try {
			String cameraId = request.getHeaderValue("cameraId");
			ResponseSender response = request.createResponse();
			response.setHeader("result", "error");
			if(null != cameraId && cameraId.length()>0){
				response.setHeader("cameraId", cameraId);
			}
			if(null != message && message.length()>0){
				response.setHeader("msg", message);
			}
			if(null != e){
				String e1 = e.getMessage();
				if(null != e1 && e1.length() >0){
					response.setHeader("msg1", e1);
				}
			}
			response.doResponse(null, null);
		} catch (IOException e1) {
			TransportUtil.getLog().error("", e1);
		}
	}
	
	/**
	 * 连接到摄像机
	 * @param request
	 * @return
	 */
	private boolean connect(Receiver request){
		// Chooses whether to reuse, retry or replace a wrap. With the same IP and a live handle
		// that already has its callbacks, none of the early returns is taken; the code falls
		// through to putIfAbsent, which hands back that same wrap, and the method returns true.
		String cameraId = request.getHeaderValue("cameraId");
		String ip = request.getHeaderValue("ip");
		if(null != cameraId && null != ip){
			
		}else{
			return false;
		}
		String charset = request.getHeaderValue("charset");
		String password = request.getHeaderValue("password");
		CameraWrap wrap = camerasMap.get(cameraId);
		if(null != wrap){
			if(ip.equals(wrap.ip) && !wrap.released){
				if(null == wrap.connectHandler){
					return connect(wrap, password);
				}
				
				if(!wrap.callbackSuccess){
					// The flags are checked again under the lock because another thread may have
					// released the wrap or finished registration while this one waited.
					synchronized (wrap.opLock) {
						if(!wrap.released && null != wrap.connectHandler){
							if(!wrap.callbackSuccess){
								setCallback(wrap);
							}
						}
					}
					return wrap.callbackSuccess;
				}
			}else{
				// A different IP or a released wrap is closed and removed from the map, so the
				// putIfAbsent below can install a new wrap for the same cameraId.
				release(wrap);
			}
		}
		
		CameraWrap newWrap = new CameraWrap();
		newWrap.ip = ip;
		newWrap.cameraId = cameraId;
		newWrap.charset = charset;
		
		// When several threads race on one cameraId, putIfAbsent lets only one new wrap into the
		// map, and the losers carry on with the winner's wrap instead of their own.
		wrap = camerasMap.putIfAbsent(cameraId, newWrap);
		if(null != wrap){
			//已有其他线程登记了该摄像机
			if(!wrap.released && null != wrap.connectHandler){
				if(!wrap.callbackSuccess){
					synchronized (wrap.opLock) {
						if(!wrap.released && null != wrap.connectHandler){
							if(!wrap.callbackSuccess){
								setCallback(wrap);
							}
						}
					}
					return wrap.callbackSuccess;
				}
				return true;
			}else{
				return connect(wrap, password);
			}
		}else{
			return connect(newWrap, password);
		}
	}
	
	/**
	 * The handle is opened only when it is missing, and callbacks are registered only when they
	 * are not yet in place, all under opLock so this cannot overlap release or stopCallback. A
	 * null from the native open returns false at once and leaves the wrap without a handle.
	 */
	private boolean connect(CameraWrap wrap,String pwd){
		synchronized (wrap.opLock) {
			if(null == wrap.connectHandler){
				wrap.connectHandler = connect(wrap.ip, pwd);
				if(null == wrap.connectHandler){
					return false;
				}
			}
			if(!wrap.callbackSuccess){
				setCallback(wrap);
			}
		}
		
		// The handle is read again after the lock is dropped, because a concurrent release may
		// already have cleared it.
		if(null == wrap.connectHandler){
			return false;
		}
		
		return wrap.callbackSuccess;
	}
	
	/**
	 * The plate callback is set first, then result delivery is requested. The serial callbacks and
	 * callbackSuccess follow only when that request succeeds, so a failure leaves the flag false
	 * and a later request tries again.
	 */
	private void setCallback(CameraWrap wrap){
		Pointer handle = wrap.connectHandler;
		if(null == handle){
			return;
		}
		ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_SetPlateCallback(handle, plateCallback, null);
		boolean registered = false;
		// A return value of 1 counts as success and the loop tries at most three times: replies of
		// 0, 0, 1 register on the third pass, while three replies other than 1 return with no
		// serial callbacks set.
		for(int j=0;j<3;j++){
			int result = ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_RegLprResult(handle, 1, 0);
			if(1 == result){
				registered = true;
				break;
			}
		}
		if(!registered){
			return;
		}
		
		ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_SetSerialPortCallBack(handle, res485Callback0, null);
		ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_SetSerialPortCallBack_RS232(handle, res485Callback1, null);
		
		wrap.callbackSuccess = true;
	}
	
	/**
	 * The IP and password are passed as NUL-terminated byte buffers in the platform default
	 * charset. The password variant is used only when a non-empty password is given. Callers treat
	 * a null result as a failed open.
	 */
	private Pointer connect(String ip,String pwd){
		String ipWithNull = ip + "\0";
		ByteBuffer pcIP = ByteBuffer.wrap(ipWithNull.getBytes());
		Pointer p;
		if(null == pwd || pwd.length() == 0){
			p = ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_OpenDevice(pcIP);
		}else{
			String pwdWithNull = pwd + "\0";
			ByteBuffer pcPwd = ByteBuffer.wrap(pwdWithNull.getBytes());
			p = ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_OpenDevice_Passwd(pcIP, pcPwd);
		}
		return p;
	}
	
	/**
	 * The map entry is removed and both wraps are marked released under the given wrap's lock.
	 * When the map held a different wrap for the same cameraId, that one is stopped after the
	 * first lock is dropped, since stopCallback takes its own wrap's lock.
	 */
	private void release(CameraWrap wrap){
		if(null == wrap){
			return;
		}
		CameraWrap wrap1 = null;
		boolean sameWrap;
		synchronized (wrap.opLock) {
			wrap1 = camerasMap.remove(wrap.cameraId);
			sameWrap = wrap1 == wrap;
			wrap.released = true;
			if(null != wrap1){
				wrap1.released = true;
			}
			//释放资源
			stopCallback(wrap);
		}
		if(!sameWrap && null != wrap1){
			//释放资源
			stopCallback(wrap1);
		}
		
	}
	
	/**
	 * Result delivery is unregistered before the handle is closed, and the handle is nulled even
	 * when it was already null. Java locks are reentrant, so calling this from release while
	 * holding the same opLock does not deadlock.
	 */
	private void stopCallback(CameraWrap wrap){
		synchronized (wrap.opLock) {
			if(null != wrap.connectHandler){
				ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_UnregLprResult(wrap.connectHandler);
				ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_Close(wrap.connectHandler);
			}
			wrap.connectHandler = null;
		}
	}

	/**
	 * camera link
	 */
	private static class CameraWrap{
		/** 设备编号 */
		String cameraId;
		/** 摄像机的ip */
		String ip;
		/** 连接句柄 */
		Pointer connectHandler;
		/**
		 * Set to true only after setCallback has finished every registration on the current
		 * handle.
		 */
		volatile boolean callbackSuccess;
		/**
		 * Set by release and never cleared, so a released wrap is never reused in place.
		 */
		volatile boolean released;
		
		Object opLock = new Object();
		
		/**
		 * Used to decode the text fields of plate results; PlateCallback falls back to UTF-8 when
		 * it is null or empty.
		 */
		String charset;
	}
	
	/**
	 * One map per action instance; the static callbacks reach it through the instance the service
	 * action manager returns.
	 */
	private ConcurrentHashMap<String, CameraWrap> camerasMap = new ConcurrentHashMap<String, ICEPlateRegCameraAction.CameraWrap>();
	
	@Override
	public void service(Receiver request) throws Exception {
		String op = request.getHeaderValue("op");
		if(null == op || op.length() == 0){
			responseError(request,"Missing parameter: op!", null);
			return;
		}
		try{
			Method method = methodsMap.get(op);
			if(null == method){
				responseError(request,"ivalid parameter op value: " + op, null);
				return;
			}
			method.invoke(this, request);
		}catch(Throwable e){
			TransportUtil.getLog().error("Abnormal execution!",e);
		}
	}
	
	
	/**
	 * Decodes the bytes up to the first NUL. For {0x41, 0x42, 0, ...} the loop stops with i=2 and
	 * two bytes are decoded. When no NUL is found, i stays 0 and the result is "", the same as a
	 * leading NUL. An unsupported charset falls back to the platform default.
	 */
	private static String getString(byte[] bytes,String charset){
		if(null == bytes){
			return null;
		}
		if(bytes.length == 0){
			return "";
		}
		byte end = 0;
		int i=0;
		for(int z=0;z<bytes.length;z++){
			if(bytes[z] == end){
				i = z;
				break;
			}
		}
		if(i == 0){
			return "";
		}
		
		String s;
		try {
			s = new String(bytes, 0, i, charset);
		} catch (UnsupportedEncodingException e) {
			s = new String(bytes, 0, i);
		}
		return s;
	}
	
	/**
	 * Reads native bytes until a NUL or until maxLenth bytes have been read; a negative maxLenth
	 * sets no bound. A null pointer gives null, and a null or empty charset decodes with the
	 * platform default.
	 */
	private static String getString(Pointer p,int maxLenth,String charset){
		if(null != p){
			if(maxLenth == 0){
				return "";
			}
			byte[] buf = new byte[128];
			int offert = 0;
			byte end = 0;
			while(maxLenth<0 || offert<maxLenth){
				byte b = p.getByte(offert);
				if(b == end){
					break;
				}
				// The buffer starts at 128 bytes and doubles when it fills, so the 129th byte
				// grows it to 256.
				if(offert >= buf.length){
					byte[] bigger = new byte[buf.length*2];
					System.arraycopy(buf, 0, bigger, 0, buf.length);
					buf = bigger;
				}
				buf[offert] = b;
				offert ++;
			}
			if(offert <= 0){
				return "";
			}
			String s;
			if(null != charset && charset.length() != 0){
				try {
					s = new String(buf,0,offert,charset);
				} catch (UnsupportedEncodingException e) {
					s = new String(buf,0,offert);
				}
			}else{
				s = new String(buf,0,offert);
			}
			return s;
		}
		return null;
	}
	
	/**
	 * The same callback objects are handed to the native library for every camera. Keeping them in
	 * static final fields keeps them reachable, as JNA callbacks must stay referenced for as long
	 * as native code may call them.
	 */
	private static final SerialPort485Callback res485Callback0 = new SerialPort485Callback(0);
	private static final SerialPort485Callback res485Callback1 = new SerialPort485Callback(1);
	private static final PlateCallback plateCallback = new PlateCallback();

	/**
	 * uatIndex records which setter registered the instance: 0 for the first serial callback and 1
	 * for the RS232 one. It is sent on with the data.
	 */
	public static class SerialPort485Callback implements ICEIPCSDKLibrary.GALVOVO_OnSerialPort{

		int uatIndex;
		public SerialPort485Callback() {
			this(0);
		}
		
		public SerialPort485Callback(int uatIndex) {
			super();
			this.uatIndex = uatIndex;
		}
		
		@Override
		public int apply(Pointer pvParam, Pointer pcIP,
				Pointer pcData, int u32Len) {
			// The IP is read as at most 128 bytes. An unreadable IP, empty data or an IP matching
			// no wrap ends the callback with 0 and sends nothing.
			final String ip = getString(pcIP, 128, null);
			if(null == ip){
				return 0;
			}
			//数据拷贝
			byte[] serialPortData = null;
			// The data is copied into a Java array here because the pool task that sends it runs
			// after this callback has returned.
			if(null != pcData && u32Len>0){
				serialPortData = new byte[u32Len];
				pcData.read(0, serialPortData, 0, u32Len);
			}
			final byte[] sendData = serialPortData;
			if(null == serialPortData || serialPortData.length == 0){
				return 0;
			}
			final String cameraId;
			//查找那个摄像头
			{
				CameraWrap findWrap = null;
				ServiceAction action = TransportUtil.getServiceActionManager().getAction(ACTION_NAME);
				if(null != action && (action instanceof ICEPlateRegCameraAction)){
					Collection<CameraWrap> values = ((ICEPlateRegCameraAction)action).camerasMap.values();
					// The first wrap whose IP matches is used, so two cameraIds on the same IP
					// both report as the one found first.
					for(CameraWrap wrap:values){
						if(null != wrap.ip && wrap.ip.equals(ip)){
							findWrap = wrap;
							break;
						}
					}
				}
				if(null == findWrap){
					return 0;
				}
				cameraId = findWrap.cameraId;
			}
			final int uatIndex = this.uatIndex;
			// The client list is copied first, and each connected client then gets its own request
			// carrying the raw bytes unencrypted.
			TransportUtil.getWorkThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					Enumeration<Client> clients = TransportUtil.getTCPClientManager().getClients();
					final List<Client> cls = new LinkedList<Client>();
					while(clients.hasMoreElements()){
						cls.add(clients.nextElement());
					}
					if(cls.isEmpty()){
						return;
					}
					if(cls.isEmpty()){
						return;
					}
					
					for(Client client:cls){
						if(!client.isConnected()){
							continue;
						}
						RequestSender sender = client.createClientRequest();
						sender.setRequestActionName("/NativeTrasportPushAction");
						sender.setHeader("op", "rs485resData");
						sender.setHeader("cameraId", cameraId);
						sender.setHeader("dipatch", cameraId);
						sender.setHeader("uatIndex", String.valueOf(uatIndex));
						sender.setHeader("timeMills", String.valueOf(System.currentTimeMillis()));
						sender.setSendData(sendData);
						sender.setNeedEncrypt(false);
						try {
							sender.doRequest(null, null);
						} catch (IOException e) {
							TransportUtil.getLog().warn("Failed to send serial data!", e);
						}
					}
				}
			});
			
			
			return 0;
		}
		
	}
	
	/**
	 * Turns one recognition result into a pool task that saves the pictures and pushes the plate
	 * fields to every connected client. All native data is read and copied before apply returns.
	 */
	public static class PlateCallback implements ICEIPCSDKLibrary.GALVOVO_OnPlate{

		@Override
		public int apply(Pointer pvParam, Pointer pcIp, T_LprResult ptLprResult,
				Pointer pFullPicData, int fullPicLen, Pointer pPlatePicData,
				int platePiclen, int u32Reserved1, int u32Reserved2) {
			final String ip = getString(pcIp, 128, null);
			if(null == ip){
				return 0;
			}
			CameraWrap exists = null;
			ServiceAction ac = TransportUtil.getServiceActionManager().getAction(ACTION_NAME);
			if(null != ac && (ac instanceof ICEPlateRegCameraAction)){
				Collection<CameraWrap> values = ((ICEPlateRegCameraAction)ac).camerasMap.values();
				for(CameraWrap wrap:values){
					if(null != wrap.ip && wrap.ip.equals(ip)){
						exists = wrap;
						break;
					}
				}
			}
			if(null == exists){
				return 0;
			}
			// The camera's own charset decodes the text fields, with UTF-8 used when none was
			// given.
			String charset = (null == exists.charset || exists.charset.length() == 0)?"UTF-8":exists.charset;
			String plate = getString(ptLprResult.plateInfo.plateNum, charset);
			// An empty or blank plate is still reported as "Unlicensed" when a full picture came
			// with it; with no full picture the event is dropped.
			if(null == plate || (plate = plate.trim()).length() == 0){
				if(fullPicLen<=0){
					return 0;
				}
				plate = "Unlicensed";
			}
			byte[] bigPicRaw = null;
			if(null != pFullPicData && fullPicLen>0){
				bigPicRaw = new byte[fullPicLen];
				pFullPicData.read(0, bigPicRaw, 0, fullPicLen);
			}
			final byte[] bigPicData = bigPicRaw;
			byte[] smallPicRaw = null;
			if(null != pPlatePicData && platePiclen>0){
				smallPicRaw = new byte[platePiclen];
				pPlatePicData.read(0, smallPicRaw, 0, platePiclen);
			}
			final byte[] smallPicData = smallPicRaw;
			final String plateNo = plate;
			final String cameraId = exists.cameraId;
			final String plateColor;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.plateInfo.plateColor, charset);
				// The device text "unknown" is turned into an empty string, and the same rule is
				// applied to every text field below.
				plateColor = (notfound.equals(pc))?emptyString:pc;
			}
			final float plateConfidence;
			{
				plateConfidence = ptLprResult.plateInfo.confidence;
			}
			final int flasePlate;
			{
				flasePlate = ptLprResult.plateInfo.flasePlate;
			}
			final int plateType;
			{
				plateType = ptLprResult.plateInfo.plateType;
			}
			Date capTime;
			{
				// The current time stays as the fallback. The device fields then replace it, with
				// the month lowered by one because Calendar months start at zero, so iMon=3 gives
				// MARCH. The seconds are set but the milliseconds keep their current value.
				Calendar calendar =Calendar.getInstance();
			    capTime = calendar.getTime();
			    try{
			    	calendar.set(ptLprResult.capTime.iYear, ptLprResult.capTime.iMon-1, ptLprResult.capTime.iDay
			    			, ptLprResult.capTime.iHour, ptLprResult.capTime.iMin, ptLprResult.capTime.iSec);
			    	capTime = calendar.getTime();
			    }catch(Exception ex){
			    	
			    }
			}
			final String regTime;
			{
				// A new formatter is made for each event because SimpleDateFormat is not
				// thread-safe.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				regTime = df.format(capTime);
			}
			final String carType;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.vehicleInfo.vehicleType, charset);
				carType = (notfound.equals(pc))?emptyString:pc;
			}
			final String carColor;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.vehicleInfo.vehicleColor, charset);
				carColor = (notfound.equals(pc))?emptyString:pc;
			}
			final String dirName;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.vehicleInfo.vehicleDir, charset);
				dirName = (notfound.equals(pc))?emptyString:pc;
			}
			final String logName;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.vehicleInfo.logName, charset);
				logName = (notfound.equals(pc))?emptyString:pc;
			}
			final String subLogName;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.vehicleInfo.subLogName, charset);
				subLogName = (notfound.equals(pc))?emptyString:pc;
			}
			final String productYearName;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.vehicleInfo.productYearName, charset);
				productYearName = (notfound.equals(pc))?emptyString:pc;
			}
			//补充 项 
			final int lprState = ptLprResult.lprState;
			final int iHadPlate = ptLprResult.iHadPlate;
			final String triggerType;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.triggerType, charset);
				triggerType = (notfound.equals(pc))?emptyString:pc;
			}
			final String plateState;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.plateState, charset);
				plateState = (notfound.equals(pc))?emptyString:pc;
			}
			final String bwList;
			{
				final String notfound = "unknown";
				final String emptyString = "";
				String pc = getString(ptLprResult.bwList, charset);
				bwList = (notfound.equals(pc))?emptyString:pc;
			}
			TransportUtil.getWorkThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					byte[] b;
					try {
						// Both file names take the BytesTool hex form of the UTF-8 plate bytes
						// plus the same timestamp and random value, so the two pictures of one
						// event share a common suffix.
						b = plateNo.getBytes("UTF-8");
					} catch (Exception e) {
						b = plateNo.getBytes();
					}
					
					String bHex = BytesTool.byteArrayToHexString(b);
					long timeMillis = System.currentTimeMillis();
					Random random = new Random();
					int randomValue = Math.abs(random.nextInt());
					String smallFilePath = null;
					// The full picture is written first, and its path, kept in smallFilePath, is
					// sent later as savePath.
					if(null != bigPicData && bigPicData.length > 0){
						String fileName = new StringBuilder(128).append("plate_").append(bHex).append('_')
								.append(timeMillis).append('_').append(randomValue).append(".jpg").toString();
						try {
							// getPlateSaveDir throws IllegalArgumentException for a cameraId that
							// would leave the date directory. It is caught here, so the push still
							// goes out, only without that path.
							File saveF = new File(getPlateSaveDir(cameraId),fileName);
							FileOutputStream out = new FileOutputStream(saveF);
							try{
								out.write(bigPicData, 0, bigPicData.length);
							}finally{
								out.close();
							}
							smallFilePath = saveF.getAbsolutePath();
						} catch (IOException | IllegalArgumentException e) {
							TransportUtil.getLog().error("Failed to save license plate panorama!", e);
						}
					}
					String bigFilePath = null;
					// The close-up's path is kept in bigFilePath and sent as smallSavePath.
					if(null != smallPicData && smallPicData.length > 0){
						String fileName = new StringBuilder(128).append("plateSmall_").append(bHex).append('_')
								.append(timeMillis).append('_').append(randomValue).append(".jpg").toString();
						try {
							File saveF = new File(getPlateSaveDir(cameraId),fileName);
							FileOutputStream out = new FileOutputStream(saveF);
							try{
								out.write(smallPicData, 0, smallPicData.length);
							}finally{
								out.close();
							}
							bigFilePath = saveF.getAbsolutePath();
						} catch (IOException | IllegalArgumentException e) {
							TransportUtil.getLog().error("Failed to save license plate close up!", e);
						}
					}
					// The clients are copied into a list so the send loop does not iterate the
					// live Enumeration.
					Enumeration<Client> clients = TransportUtil.getTCPClientManager().getClients();
					final List<Client> cls = new LinkedList<Client>();
					while(clients.hasMoreElements()){
						cls.add(clients.nextElement());
					}
					if(cls.isEmpty()){
						return;
					}
					
					for(Client client:cls){
						if(!client.isConnected()){
							continue;
						}
						RequestSender sender = client.createClientRequest();
						sender.setRequestActionName("/NativeTrasportPushAction");
						sender.setHeader("op", "plateCaptureData");
						sender.setHeader("plateNumber", plateNo);
						if(null != bigFilePath && bigFilePath.length()>0){
							sender.setHeader("smallSavePath", bigFilePath);
						}
						if(null != plateColor){
							sender.setHeader("plateColor", plateColor);
						}
						if(null != carColor && carColor.length()>0){
							sender.setHeader("vehicleColor", carColor);
						}
						if(null != smallFilePath && smallFilePath.length()>0){
							sender.setHeader("savePath", smallFilePath);
						}
						// 车标数据的封装
						StringBuilder carLogo = new StringBuilder();
						if (null != logName && logName.length() > 0) {
							if(carLogo.length() > 0){
								carLogo.append(", ");
							}
							carLogo.append(logName);
						}
						if (null != subLogName && subLogName.length() > 0) {
							if(carLogo.length() > 0){
								carLogo.append(", ");
							}
							carLogo.append(subLogName);
						}
						if (null != productYearName && productYearName.length() > 0) {
							if(carLogo.length() > 0){
								carLogo.append(", ");
							}
							carLogo.append(productYearName);
						}
						if (carLogo.length() > 0) {
							sender.setHeader("carLogo", carLogo.toString());
						}

						// The direction text maps without regard to case: headAndTail to 2, head
						// to 0 and tail to 1. Any other text is still sent as dirName, but with no
						// dir header.
						Integer dir = null;
						if(null != dirName && dirName.length() > 0){
							sender.setHeader("dirName", dirName);
							if("headAndTail".equalsIgnoreCase(dirName)){
								dir = 2;
							}else if("head".equalsIgnoreCase(dirName)){
								dir = 0;
							}else if("tail".equalsIgnoreCase(dirName)){
								dir = 1;
							}
						}
						if(null != dir){
							sender.setHeader("dir", dir.toString());
						}
						// The numeric fields are always sent, even when they hold the defaults of
						// the result structure.
						sender.setHeader("plateConfidence", String.valueOf(plateConfidence));
						sender.setHeader("plateType", String.valueOf(plateType));
						sender.setHeader("plateJudge", String.valueOf(flasePlate));
						//增加车型上报
						if (null != carType && carType.trim().length() > 0) {
							sender.setHeader("carTypeName", carType.trim());
						}
						sender.setHeader("cameraId", cameraId);
						sender.setHeader("dipatch", cameraId);
						sender.setHeader("timeMills", String.valueOf(System.currentTimeMillis()));
						sender.setHeader("regTime", regTime);
						
						sender.setHeader("lprState", String.valueOf(lprState));
						sender.setHeader("iHadPlate", String.valueOf(iHadPlate));
						if(null != plateState && plateState.trim().length() > 0){
							sender.setHeader("plateState", plateState.trim());
						}
						if(null != triggerType && triggerType.trim().length() > 0){
							sender.setHeader("triggerType", triggerType.trim());
						}
						if(null != bwList && bwList.trim().length() > 0){
							sender.setHeader("bwList", bwList);
						}
						
						sender.setNeedEncrypt(false);
						try {
							sender.doRequest(null, null);
						} catch (IOException e) {
							TransportUtil.getLog().warn("Failed to send license plate data!", e);
						}
					}
				}
			});
			return 0;
		}

	}
	
	/**
	 * Computed on first use and then cached. Threads that race here all compute the same
	 * directory.
	 */
	private static File localPicDir;
	/**
	 * Treats the home directory as the native directory when it is named "native", and otherwise
	 * uses its "native" child. Pictures go under the sibling local/pic, then a yyyyMMdd folder,
	 * then cameraId, so a home of /opt/app/native gives /opt/app/local/pic/<yyyyMMdd>/cam1.
	 * Missing directories are created.
	 */
	public static File getPlateSaveDir(String cameraId){
		if(null == localPicDir){
			File homeDir = TransportUtil.findHomeDir();
			File nativeDir;
			if("native".equals(homeDir.getName())){
				nativeDir = homeDir;
			}else{
				nativeDir = new File(homeDir,"native");
			}
			//local
			File localPic = new File(nativeDir.getParentFile(),"local/pic");
			if(!localPic.exists()){
				localPic.mkdirs();
			}
			localPicDir = localPic;
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		File dateDir = new File(localPicDir,df.format(new Date()));
		File eqFile = new File(dateDir,cameraId);
		// A cameraId such as "../x" resolves outside the date folder and is rejected before any
		// directory is made.
		if(!isInsideDir(dateDir, eqFile)){
			throw new IllegalArgumentException("Invalid cameraId: " + cameraId);
		}
		if(!eqFile.exists()){
			eqFile.mkdirs();
		}
		return eqFile;
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator stops a sibling
	 * such as /pic/2 from passing as inside /pic/1 through a plain prefix match with /pic/1x. A
	 * failure to resolve either path counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file){
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
}
