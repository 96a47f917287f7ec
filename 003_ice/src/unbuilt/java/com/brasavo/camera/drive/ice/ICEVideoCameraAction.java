/*
 * Serves "op" requests that open and close video connections to cameras through the galvovo SDK.
 * service picks the handler named by op from methodsMap, which reflection fills when the class
 * loads. Each handler validates headers and answers trivial cases on the calling thread, then does
 * the native work and replies on the transport's work pool. camerasMap holds one CameraWrap per
 * camera id and is changed only under carmeraManagerLock. A wrap's fields change under the wrap's
 * own monitor, and code that needs both locks takes the manager lock first. On transport close,
 * every wrap is closed and the map is emptied.
 */
package com.brasavo.camera.drive.ice;

import com.sun.jna.Pointer;
import com.brasavo.camera.drive.ice.sdk.ICEIPCSDKLibraryFactory;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens and closes camera video playback; requests are dispatched by the "op" header.
 */
public class ICEVideoCameraAction implements ServiceAction {
	
	public final static  String ACTION_NAME = "/ICEVideoCameraAction";
	
	/**
	 * Maps op names to handlers; filled once in the static initializer and only read after that.
	 */
	private static Map<String,Method> methodsMap = new HashMap<String,Method>();
	/**
	 * Keyed by cameraId; being a ConcurrentHashMap lets stopPlay and disConnect read it without
	 * the manager lock.
	 */
	private static ConcurrentHashMap<String,CameraWrap> camerasMap = new ConcurrentHashMap<String,CameraWrap>();
	private static final Object carmeraManagerLock = new Object();
	
	/**
	 * displayHandler and ComponentId are either both set or both null. Once released is true, play
	 * refuses to reopen the wrap.
	 */
	private static class CameraWrap{
		
		
		String cameraId;
		
		String ip;
		
		Pointer displayHandler;
		
		volatile Long ComponentId;
		
		volatile boolean released;
		
	}
	
	
	/**
	 * Closes the open handle but keeps the wrap in camerasMap, so a later playVisible can reopen
	 * it. An unknown cameraId still answers result=true.
	 */
	public void stopPlay(final Receiver request) throws Exception {
		String cameraId = request.getHeaderValue("cameraId");
		if(cameraId == null || cameraId.length() == 0) {
			responseError(request,"Missing parameter: cameraId",null);
			return;
		}
		CameraWrap wrap = camerasMap.get(cameraId);
		if(wrap == null) {
			final ResponseSender response = request.createResponse();
			response.setHeader("cameraId", cameraId);
			response.setHeader("result", "true");
			response.doResponse(null, null);
			return;
		}
		final CameraWrap w0  = wrap;
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					stopPlay(w0);
					ResponseSender response = request.createResponse();
					response.setHeader("cameraId", cameraId);
					response.setHeader("result", "true");
					try {
						response.doResponse(null, null);
					}catch(IOException e){
						TransportUtil.getLog().error("",e);
					}
				}catch(Exception ex) {
					responseError(request,"Failed to close the camera: " + w0.ip,ex);
				}
			}
		});
		
	}
	/**
	 * Sends result=error with msg, plus msg1 when the exception has a message; a failure to send
	 * is only logged.
	 */
	private static void responseError(final Receiver request,String message,Throwable e) {
		try {
			String cameraId = request.getHeaderValue("cameraId");
			ResponseSender response = request.createResponse();
			response.setHeader("result", "error");
			if(cameraId != null && cameraId.length() > 0) {
				response.setHeader("cameraId", cameraId);
			}
			if(message != null && message.length() > 0) {
				response.setHeader("msg", message);
			}
			if(e != null ) {
				String e1 = e.getMessage();
				if(e1 != null && e1.length() > 0) {
					response.setHeader("msg1", e1);
				}
			}
			response.doResponse(null, null);
		}catch(IOException e1){
			TransportUtil.getLog().error("",e1);
		}
	}
	/**
	 * componentID must parse as a long: "12" is accepted and "12a" is rejected. It is later
	 * narrowed to an int to serve as the SDK channel.
	 */
	public void playVisible(final Receiver request) throws Exception {
		final String cameraId = request.getHeaderValue("cameraId");
		if(cameraId == null || cameraId.length() == 0) {
			responseError(request,"Missing parameter: cameraId",null);
			return ;
		}
		final String ip = request.getHeaderValue("ip");
		if(ip == null || ip.length() == 0) {
			responseError(request,"Missing parameter: ip",null);
			return ;
		}
		
		final String componentID = request.getHeaderValue("componentID");
		if(componentID == null || componentID.length() == 0) {
			responseError(request,"Missing parameter: componentID",null);
			return;
		}
		final long componentID0;
		try {
			componentID0 = Long.parseLong(componentID);
		}catch(Exception ex) {
			responseError(request,"componentID not a integer: " + componentID,null);
			return; 
		}
		
		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				CameraWrap wrap;
				// A cached wrap for a different ip is removed, marked released and closed, then
				// replaced by a fresh wrap for the new ip. A request with the same ip reuses the
				// existing wrap.
				synchronized(carmeraManagerLock) {
					wrap = camerasMap.get(cameraId);
					if(wrap != null && !ip.equals(wrap.ip)) {
						camerasMap.remove(wrap.cameraId);
						synchronized(wrap) {
							wrap.released = true;
						}
						closeConnect(wrap);
						wrap = null;
					}
					if(wrap == null) {
						CameraWrap newWrap = new CameraWrap();
						newWrap.ip = ip;
						newWrap.cameraId = cameraId;
						camerasMap.put(cameraId, newWrap);
						wrap = newWrap;
					}
				}
				
				// Runs outside the manager lock, holding only this wrap's lock, so opening a
				// device does not hold up other cameras' requests.
				boolean rsult = play(wrap, componentID0);
				if(!rsult) {
					responseError(request,"Playback failed!" + ip,null);
					return;
				}
				ResponseSender response;
				try {
					response = request.createResponse();
				} catch (IOException e) {
					TransportUtil.getLog().error("",e);
					return;
				}
				response.setHeader("cameraId", cameraId);
				// rsult is always true here, because a false result has already returned above.
				response.setHeader("result", String.valueOf(rsult));
				try {
					response.doResponse(null, null);
				}catch(IOException e) {
					TransportUtil.getLog().error("", e);
				}
			}
		});
		
	}
	/**
	 * Unlike stopPlay, this removes the wrap from camerasMap, so the next playVisible builds a new
	 * one.
	 */
	public void disConnect(final Receiver request) throws Exception {
		final String cameraId = request.getHeaderValue("cameraId");
		if(cameraId == null || cameraId.length() == 0) {
			responseError(request,"Playback failed:cameraId",null);
			return;
		}
		
		final CameraWrap wrap = camerasMap.get(cameraId);
		if(wrap == null) {
			final ResponseSender response = request.createResponse();
			response.setHeader("cameraId", cameraId);
			response.setHeader("result", "true");
			response.doResponse(null, null);
			return;
		}
		
		 TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// If a concurrent request has already removed the wrap, release does nothing,
					// and the reply is still result=true.
					release(cameraId);
					ResponseSender response = request.createResponse();
					response.setHeader("cameraId", cameraId);
					response.setHeader("result", "true");
					response.doResponse(null, null);
				}catch(IOException e){
					TransportUtil.getLog().error("",e);
				}
			}
		});
		
	}
	
	/**
	 * The released check under the wrap lock makes sure a wrap retired by playVisible or onClose
	 * is not closed a second time.
	 */
	private static void release(String cameraId) {
		if(cameraId == null) {
			return;
		}
		CameraWrap wrap;
		synchronized(carmeraManagerLock) {
			wrap = camerasMap.remove(cameraId);
			if(wrap == null) {
				return;
			}
		
			synchronized(wrap) {
				if(wrap.released) {
					return;
				}
				wrap.released = true;
			}
		}
		// The native close runs after the manager lock has been released.
		closeConnect(wrap);
	}
	
	/**
	 * For example, a wrap already open on component 3 returns true at once when asked for 3. Asked
	 * for 4, it closes the current handle and opens channel 4. It returns false for a released
	 * wrap or when the SDK returns a null handle.
	 */
	private boolean play(CameraWrap wrap,Long componentID0) {
		if(wrap == null ||  componentID0 == null) {
			return false;
		}
		synchronized(wrap) {
			if(wrap.released) {
				return false;
			}
			if( wrap.displayHandler != null) {
				if(wrap.ComponentId != null && wrap.ComponentId.longValue() == componentID0.longValue()) {
					return true;
				}
				stopPlay(wrap);
			}
			// A NUL terminator is appended so the buffer reads as a C string; getBytes uses the
			// platform default charset.
			String ip1 = wrap.ip + "\0";
			ByteBuffer pcIP = ByteBuffer.wrap(ip1.getBytes());
			// intValue keeps only the low 32 bits of a larger id. getSDKLibrary loads and
			// initialises the SDK on first use.
			Pointer handle =  ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_OpenDeviceEx(pcIP,(byte) 1,componentID0.intValue());
			if(handle == null) {
				return false;
			}
			wrap.ComponentId = componentID0;
			wrap.displayHandler = handle;
			return true;
		}
	}
	/**
	 * Clears both fields even when no handle was open, so calling it again has no further effect.
	 */
	private static void stopPlay(CameraWrap wrap) {
		synchronized(wrap) {
			if(wrap.displayHandler != null) {
				ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_Close(wrap.displayHandler);
			}
			wrap.ComponentId = null;
			wrap.displayHandler = null;
		}
	}
	private static void closeConnect(CameraWrap wrap) {
		stopPlay(wrap);
		
	}
	/**
	 * Handler exceptions, including those wrapped by reflection, are only logged, and no error
	 * response is sent for them.
	 */
	@Override
	public void service(Receiver request) throws Exception {
		String op = request.getHeaderValue("op");
		
		if(op == null || op.length() == 0) {
			responseError(request,"Missing parameter: op!",null);
			return;
		}
		try {
			Method method = methodsMap.get(op);
			if(method == null) {
				responseError(request,"ivalid parameter op value: " + op,null);
				return ;
			}
			method.invoke(this, request);
		}catch(Throwable e) {
			TransportUtil.getLog().error("Abnormal execution!",e);
		}
		
	}
	
	static {
		try {
			// every public method taking a single Receiver, except service, is an op handler
			Method[] mehtods = ICEVideoCameraAction.class.getMethods();
			String service = "service";
			
			for(Method m : mehtods) {
				String name = m.getName();
				Class[] cls = m.getParameterTypes();
				// getMethods also returns inherited public methods, so any public method taking
				// one Receiver becomes callable by its name as op.
				if(cls != null && cls.length == 1  && Receiver.class.equals(cls[0])  && !service.equals(name)) {
					methodsMap.put(name, m);
				}
			}
			// Each wrap not yet released is marked and closed, and its entry is removed in
			// finally, even if closing it throws.
			TransportUtil.addTransportCloseListener(new TransportCloseListener() {
				@Override
				public void onClose() throws Exception {
					try {
						synchronized(carmeraManagerLock) {
							Iterator<Map.Entry<String,CameraWrap>> it = camerasMap.entrySet().iterator();
							while(it.hasNext()) {
								try {
									CameraWrap rm = it.next().getValue();
									synchronized(rm ) {
										if(!rm .released) {
											rm .released = true;
											closeConnect(rm);
										}
									}
								}catch(Exception e) {}
								finally {
									it.remove();
								}
							}
						}
					}catch(Exception ex) {
						TransportUtil.getLog().error("close error!" + ex.getMessage());
					}
				}
			});
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
	}
}
