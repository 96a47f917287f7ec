/*
 * Manages native camera preview streams, one record per cameraId, and serves requests whose "op"
 * header names a public method that takes a single Receiver. The static camerasMap holds a
 * CameraWrap per cameraId. carmeraManagerLock guards adding and removing map entries, and each
 * wrap's own monitor guards its handle, ComponentId and released flag; where both are taken, the
 * manager lock comes first. playVisible, stopPlay and disConnect check their headers on the
 * caller's thread, then do the native work and reply on the worker pool. When the transport
 * closes, every camera is released and the map is emptied.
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
 * Holds no instance fields; all camera state is static and shared by every instance.
 */
public class ICEVideoCameraAction implements ServiceAction{
	/**
	 * action 名称(路径)
	 * */
	public final static String ACTION_NAME = "/ICEVideoCameraAction";

	/**
	 * Maps a method name, which is the value of the "op" header, to its Method; it is filled once
	 * in the static block and only read afterwards.
	 */
	private static Map<String,Method> methodsMap = new HashMap<String, Method>();
	
	/**
	 * Entries are added only by playVisible and removed by release, by an ip change, or by the
	 * close listener.
	 */
	private static ConcurrentHashMap<String,CameraWrap> camerasMap = new ConcurrentHashMap<String, CameraWrap>();

	
	/**
	 * Makes playVisible's look-up-then-create atomic, so two requests for one cameraId cannot
	 * register two wraps.
	 */
	private static final Object carmeraManagerLock = new Object();
	static {
		try {
			// Keeps public methods with exactly one Receiver parameter and skips "service", so an
			// op of "service" cannot recurse; private helpers such as release are never reachable.
			Method[] methods = ICEVideoCameraAction.class.getMethods();
			String fName = "service";
			for (Method method : methods) {
				String name = method.getName();
				Class<?>[] paramsType = method.getParameterTypes();
				if (paramsType !=null && paramsType.length ==1) {
					Class<?> type = paramsType[0];
					if (Receiver.class.equals(type) && !fName.equals(name)) {
						methodsMap.put(name, method);
					}
				}
			}
			
			TransportUtil.addTransportCloseListener(new TransportCloseListener() {
				@Override
				public void onClose() throws Exception {
					try {
						synchronized (carmeraManagerLock) {
							Iterator<Map.Entry<String, CameraWrap>> it = camerasMap.entrySet().iterator();
							while(it.hasNext()){
								try{
									CameraWrap rm = it.next().getValue();
									synchronized (rm) {
										// The released check skips wraps already closed by release
										// or by an ip change, so no handle is closed twice.
										if (!rm.released) {
											rm.released=true;
											
											closeConnect(rm);
										}
									}	
								}catch(Exception e){
									
								}finally{
									// The entry is removed in finally, so it leaves the map even
									// when closing it throws.
									it.remove();
								}
							}
						}
					} catch (Exception e) {
						TransportUtil.getLog().error("close error!"+e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			TransportUtil.getLog().error("", e);
		}
	}
	
	private final static Object closeAllCameraLock = new Object();
	
	/**
	 * Closes the native handle, if there is one, and clears it and ComponentId; a second call
	 * finds a null handle. It does not set released, so the wrap stays usable for a later play.
	 */
	private static void stopPlay0(final CameraWrap wrap){
		synchronized (wrap) {
			if (wrap.displayHandler!=null) {
				ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_Close(wrap.displayHandler);
			}
			wrap.ComponentId=null;
			wrap.displayHandler = null;
		}
	}
	
	/**
	 * Stops the stream but keeps the wrap in camerasMap; an unknown cameraId is answered with
	 * success.
	 */
	public void stopPlay(final Receiver request)throws Exception{
		final String cameraId = request.getHeaderValue("cameraId");
		if (cameraId == null || cameraId.length() == 0) {
			responseError(request, "Missing parameter: cameraId", null);
			return;
		}else{
			final CameraWrap w0 = camerasMap.get(cameraId);
			if (w0 == null) {
				//空的也直接返回true
				ResponseSender response = request.createResponse();
				response.setHeader("cameraId", cameraId);
				response.setHeader("result", "true");
				response.doResponse(null, null);
				return ;
			}
			TransportUtil.getWorkThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try{
						stopPlay0(w0);
						//直接返回true
						ResponseSender response = request.createResponse();
						response.setHeader("cameraId", cameraId);
						response.setHeader("result", "true");
						try {
							response.doResponse(null, null);
						} catch (IOException e) {
							TransportUtil.getLog().error("", e);
						}
					}catch(Exception e){
						responseError(request, "Failed to close the camera: "+w0.ip, e);
					}
				}
			});
		}
	}
	
	/**
	 * Replies with result=error, echoes cameraId when present, sends the message as msg and the
	 * exception text as msg1; a failure to send is only logged.
	 */
	private static void responseError(Receiver request,String message,Throwable e){
		try{
			String cameraId = request.getHeaderValue("cameraId");
			ResponseSender response = request.createResponse();
			response.setHeader("result", "error");	
			if (cameraId != null && cameraId.length() > 0) {
				response.setHeader("cameraId", cameraId);
			}
			if (message != null && message.length() > 0) {
				response.setHeader("msg", message);
			}
			if (e!=null) {
				String e1 = e.getMessage();
				if (e1 !=null && e1.length() > 0) {
					response.setHeader("msg1", e1);
				}
			}				
			response.doResponse(null, null);
		}catch(IOException e1){
			TransportUtil.getLog().error("", e1);
		}
	}
	
	private static class CameraWrap{
		String ip;
		String cameraId;
		Pointer displayHandler;
		/**
		 * A non-null ComponentId together with a non-null displayHandler means a stream is open on
		 * that component.
		 */
		volatile Long ComponentId;
		/**
		 * Set once and never reset; play refuses a released wrap.
		 */
		volatile boolean released=false;
	}
	
	public void playVisible(final Receiver request)throws Exception{
		final String cameraId = request.getHeaderValue("cameraId");
		if (cameraId == null || cameraId.length() == 0) {
			responseError(request, "Missing parameter: cameraId", null);
			return;
		}
		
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
		
		try{
			// For example, "12a" fails here and the request gets an error before any worker task
			// is queued.
			componentID0 = Long.parseLong(componentID);
		}catch(Exception e){
			responseError(request, "componentID not a integer: "+componentID, null);
			return;
		}
		

		TransportUtil.getWorkThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				CameraWrap wrap;
				synchronized(carmeraManagerLock){
					wrap = camerasMap.get(cameraId);
					// If cameraId "c1" is held with ip A and this request brings ip B, the old
					// wrap is unregistered, released and closed, and a fresh wrap for B replaces
					// it.
					if (wrap !=null && !ip.equals(wrap.ip)) {
						//如果获取到的相机ip变化了,修改之前的
						camerasMap.remove(wrap.cameraId);
						synchronized(wrap){
							wrap.released=true;
						}
						closeConnect(wrap);
						wrap = null;
					}
					if (wrap == null) {
						wrap = new CameraWrap();
						wrap.ip=ip;
						wrap.cameraId=cameraId;
						camerasMap.put(cameraId, wrap);
					}
				}
				
				// Runs outside the manager lock, so a concurrent disConnect may release the wrap
				// first; play then returns false.
				boolean rsult = play(wrap,componentID0);
				if (!rsult) {
					responseError(request,"Playback failed!"+ip,null);
					return;
				}else{
					try {
						ResponseSender response = request.createResponse();
						response.setHeader("cameraId", cameraId);
						response.setHeader("result", String.valueOf(rsult));
						response.doResponse(null, null);
					} catch (IOException e) {
						TransportUtil.getLog().error("", e);
					}
				}
			}
		});		
	}
	
	/**
	 * Unlike stopPlay, this removes the wrap and marks it released, so a later playVisible builds
	 * a new one.
	 */
	public void disConnect(final Receiver request)throws Exception{
		final String cameraId = request.getHeaderValue("cameraId");
		if (cameraId == null || cameraId.length() == 0) {
			responseError(request,"DisConnect failed:cameraId", null);
			return;
		}else{
			final CameraWrap w0 = camerasMap.get(cameraId);
			if (w0 == null) {
				ResponseSender response = request.createResponse();
				response.setHeader("cameraId", cameraId);
				response.setHeader("result", "true");
				response.doResponse(null, null);
				return ;
			}
			TransportUtil.getWorkThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// release returns quietly if another task has already removed the wrap
						// since the lookup above.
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
	}

	/**
	 * Removes the entry and sets the flag under the locks, but closes outside the manager lock;
	 * stopPlay0 takes the wrap lock itself.
	 */
	private static void release(String cameraId){
		if (cameraId == null) return ;
		CameraWrap wrap;
		synchronized(carmeraManagerLock){
			wrap = camerasMap.remove(cameraId);
			if (wrap == null)  return ;
			synchronized(wrap){
				if (wrap.released)return ;
				wrap.released = true;
			}
		}
		
		closeConnect(wrap);
	}
	
	/**
	 * Lets one component show only one camera. For example, if c2 shows on component 5 and c1 now
	 * plays on 5, c2's stream is stopped but c2 stays registered. A null or zero id skips the
	 * check.
	 */
	private void closeSameComponentID(String cameraId,Long componentID0){
		if (cameraId==null || cameraId.length() ==0 ||  componentID0 == null || componentID0 == 0) {
			return ;
		}
		synchronized(closeAllCameraLock){
			for(CameraWrap w : camerasMap.values()){
				if (cameraId.equals(w.cameraId)) {
					continue;
				}
				synchronized(w){
					if (!w.released && w.displayHandler !=null && w.ComponentId!=null) {
						if (w.ComponentId.longValue() == componentID0.longValue()) {
							stopPlay0(w);
						}
					}
				}
			}	
		}
	}
	
	private boolean play(final CameraWrap wrap,Long componentID0){
		if (wrap ==null ||  componentID0 ==null) {
			return false;
		}

		// Called before this wrap's lock is taken, so this wrap's lock is not held while other
		// wraps are locked.
		closeSameComponentID(wrap.cameraId, componentID0);

		synchronized (wrap) {
			if (wrap.released) {
				return false;
			}
			if (wrap.displayHandler!=null) {
				// The same component is already showing, so the call succeeds without reopening; a
				// different component is closed first.
				if (wrap.ComponentId !=null  && wrap.ComponentId.longValue() == componentID0.longValue()) {
					return true;
				}else{
					stopPlay0(wrap);
				}
			}
						
			Pointer handle;
			{
				// The trailing NUL byte ends the string for the native side; the bytes use the
				// platform default charset.
				String ip1 = wrap.ip+ "\0";
				ByteBuffer pcIP = ByteBuffer.wrap(ip1.getBytes());
				byte iMediaType = 1;
				byte iStreamType = 1;
				Pointer pUserData = null;
				//返回取流句柄 0:创建失败
				handle = ICEIPCSDKLibraryFactory.getSDKLibrary().GALVOVO_OpenPreview(pcIP, iMediaType, iStreamType,(int) componentID0.longValue(),null,pUserData);
				// On failure the wrap keeps its cleared handle and ComponentId, so a retry opens
				// afresh.
				if (handle == null) {
					return false;
				}	
			}
			
			wrap.ComponentId=componentID0;
			wrap.displayHandler = handle;
		}
		return true;
	}
	
	/**
	 * Closing a connection only stops the preview stream.
	 */
	private static void closeConnect(CameraWrap wrap){
		stopPlay0(wrap);
	}
	
	
	@Override
	public void service(Receiver request) throws Exception {
		// For example, op "disConnect" invokes disConnect(request); an unknown op gets an error
		// reply, while an exception thrown by the invoked method is only logged and no reply is
		// sent.
		String op = request.getHeaderValue("op");
		if (op == null || op.length()==0) {
			responseError(request, "Missing parameter: op!", null);
			return;
		}
		try{
			Method method = methodsMap.get(op);
			if (method == null) {
				responseError(request, "ivalid parameter op value: "+op, null);
			}else{
				method.invoke(this, request);
			}
		}catch(Throwable e){
			TransportUtil.getLog().error("Abnormal execution!",e);
		}
	}
}
