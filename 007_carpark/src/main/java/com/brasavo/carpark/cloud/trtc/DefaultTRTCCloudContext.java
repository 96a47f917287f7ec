/*
 * Builds the working TRTC cloud context: it hands out a facade proxy whose calls go to a
 * TRTCCloudProcessor, and it also receives the SDK's events itself as a TRTCCloudCallback and
 * passes each one on to every listener registered with it. The constructor records this object's
 * callback methods in classCallbackMap and gives that same map to the processor before wrapping
 * the processor in the facade proxy. startProcess must then be called to start the processor, and
 * isTrtcSdkNormal reports whether that processor is alive. A lazily read properties file holds the
 * call-accept switch, and destroy hangs up, drops listeners and tears down the processor.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTRTCCloudContext implements TRTCCloudContext, TRTCCloudCallback {
	/**
	 * Keyed by registration name; each value pairs the callback type's public methods, indexed by
	 * method name, with the object that is to receive them.
	 */
	private final Map<String, KeyValueEntry<Map<String, Method>, Object>> classCallbackMap = new HashMap<>();
	/**
	 * Copy-on-write, so each dispatch loop iterates a snapshot; a listener added or removed while
	 * an event is being delivered does not break the loop and only affects later events.
	 */
	private CopyOnWriteArrayList<TRTCCloudCallback> callbackList;
	private TRTCCloudFacade trtcCloudFacade;
	private TRTCCloudProcessor trtcCloudProcessor;

	private TRTCCallManager trtcCallManager;

	public DefaultTRTCCloudContext() {
		this.callbackList = new CopyOnWriteArrayList<>();

		// Must run before the processor is created, because the processor is given this map; the
		// only entry is this context under the key "TRTCCloudCallback".
		registerClass(TRTCCloudCallback.class.getSimpleName(), TRTCCloudCallback.class, this);

		this.trtcCloudProcessor = new TRTCCloudProcessor(this.classCallbackMap);
		// Callers never reach the processor directly; every facade call goes through the proxy
		// built here.
		this.trtcCloudFacade = TRTCCloudSdkProxy.newProxy(TRTCCloudFacade.class, this.trtcCloudProcessor);

		this.trtcCallManager = new DefaultTRTCCallManager();
	}

	/**
	 * Methods are indexed by name alone, so when a type has overloads of one name only one stays
	 * in the map, whichever getMethods lists last. Registering the same className again replaces
	 * the earlier entry.
	 */
	private void registerClass(String className, Class<?> callbackType, Object instance) {
		Map<String, Method> methodsMap = new HashMap<>();

		Method[] mehtods = callbackType.getMethods();
		if (mehtods != null) {
			for (Method method : mehtods) {
				methodsMap.put(method.getName(), method);
			}
		}

		classCallbackMap.put(className, new KeyValueEntry<Map<String, Method>, Object>(methodsMap, instance));
	}

	/**
	 * The constructor does not start the processor; the owner must call this once construction is
	 * done.
	 */
	public void startProcess() {
		this.trtcCloudProcessor.start();
	}

	@Override
	public TRTCCloudFacade getTRTCCloud() {
		return trtcCloudFacade;
	}

	@Override
	public void registerTRTCCloudCallback(TRTCCloudCallback callback) {
		this.callbackList.add(callback);
	}

	@Override
	public void removeTRTCCloudCallback(TRTCCloudCallback callback) {
		this.callbackList.remove(callback);
	}

	@Override
	public boolean containsTRTCCloudCallback(TRTCCloudCallback callback) {
		return this.callbackList.contains(callback);
	}

	@Override
	public void onError(int errCode, String errMsg) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onError(errCode, errMsg);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onWarning(int warningCode, String warningMsg) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onWarning(warningCode, warningMsg);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onEnterRoom(int result) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onEnterRoom(result);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onExitRoom(int reason) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onExitRoom(reason);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onRemoteUserEnterRoom(String userId) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onRemoteUserEnterRoom(userId);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onRemoteUserLeaveRoom(String userId, int reason) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onRemoteUserLeaveRoom(userId, reason);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onUserVideoAvailable(String userId, boolean available) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onUserVideoAvailable(userId, available);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onUserAudioAvailable(String userId, boolean available) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onUserAudioAvailable(userId, available);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onFirstVideoFrame(userId, streamType, width, height);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onFirstAudioFrame(String userId) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onFirstAudioFrame(userId);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onSendFirstLocalVideoFrame(int streamType) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onSendFirstLocalVideoFrame(streamType);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onSendFirstLocalAudioFrame() {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onSendFirstLocalAudioFrame();
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onConnectionLost() {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onConnectionLost();
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onTryToReconnect() {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onTryToReconnect();
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onConnectionRecovery() {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onConnectionRecovery();
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onCameraDidReady() {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onCameraDidReady();
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onMicDidReady() {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onMicDidReady();
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onAudioDeviceCaptureVolumeChanged(int volume, boolean muted) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onAudioDeviceCaptureVolumeChanged(volume, muted);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void onAudioDevicePlayoutVolumeChanged(int volume, boolean muted) {
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.onAudioDevicePlayoutVolumeChanged(volume, muted);
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void destroy() {
		this.trtcCallManager.hangUp();
		this.callbackList.clear();
		this.trtcCloudProcessor.destroy();
	}

	@Override
	public void nativeSdkRelease() {
		// Passed on like the other events, so each listener gets its own chance to react; unlike
		// destroy, this leaves the listener list intact.
		for (TRTCCloudCallback c : this.callbackList) {
			try {
				c.nativeSdkRelease();
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}

	
	/**
	 * Used both as the file name and as the second naming argument to the service context's read
	 * and store calls.
	 */
	private static final String trtcConfigFileName = "carparkTrtc.conf";
	
	private Properties trtcConfig;
	
	public Properties getTrtcConfig() {
		// Read once on first use and cached; the second null check inside the lock stops two
		// threads racing here from both reading the file. Later changes from enableTrtcCallAccept
		// are made to this same cached object.
		if(this.trtcConfig == null) {
			synchronized(this) {
				if(this.trtcConfig == null) {
					this.trtcConfig = ServiceUtil.getServiceContext().readLocalRuntimeData(null, trtcConfigFileName, trtcConfigFileName);
				}
			}
			
		}
		return this.trtcConfig;
	}

	@Override
	public boolean isEnableTrtcCallAccept() {
		Properties config = getTrtcConfig();
		// Only the exact text "true" turns accepting calls on; a missing key, "TRUE" or any other
		// value yields false.
		return "true".equals(config.getProperty("enableTrtcCallAccept"));
	}

	@Override
	public void enableTrtcCallAccept(boolean enable) {
		Properties config = getTrtcConfig();
		String current = config.getProperty("enableTrtcCallAccept");
		String newValue = String.valueOf(enable);
		// Writes the file only on a change. Example: with the key absent and enable false, "false"
		// is set and stored; calling again with false finds "false" equal and skips the write.
		if(current == null || !current.equals(newValue)) {
			config.setProperty("enableTrtcCallAccept", newValue);
			ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, trtcConfigFileName, trtcConfigFileName, config);
		}
	}

	@Override
	public boolean isTrtcSdkNormal() {
		// Reflects only whether the processor is alive, not the outcome of any SDK call.
		return this.trtcCloudProcessor.isAlive();
	}

	@Override
	public TRTCCallManager getTRTCCallManager() {
		return this.trtcCallManager;
	}

}
