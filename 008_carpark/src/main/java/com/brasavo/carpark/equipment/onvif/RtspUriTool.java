package com.brasavo.carpark.equipment.onvif;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

/**
 * Finds a camera's RTSP addresses over ONVIF: its media profiles, each with the stream URI that
 * the camera gives for it.
 */
public class RtspUriTool {

	/**
	 * 短时缓存时长
	 */
	private static final long CACHE_MILLS = 60L * 1000L;

	private static final DefaultOnvifClientFactory clientFactory = new DefaultOnvifClientFactory();

	private static class CacheEntry {
		final OperationFuture<List<OnvifMediaProfile>> future;
		final long createMills;

		CacheEntry(OperationFuture<List<OnvifMediaProfile>> future, long createMills) {
			this.future = future;
			this.createMills = createMills;
		}
	}

	private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<String, CacheEntry>();

	/**
	 * Same as {@link #getOnvifMediaProfileList(String, Integer, String, String)}, but a query of
	 * the same camera and user in the last minute that did not fail is answered from its result.
	 */
	public static OperationFuture<List<OnvifMediaProfile>> getOnvifMediaProfileListUseShortCache(String ip,
			Integer port, String userName, String password) {
		String key = ip + ":" + port + ":" + userName + ":" + password;
		long now = System.currentTimeMillis();
		CacheEntry entry = cache.get(key);
		if (entry != null && now - entry.createMills < CACHE_MILLS
				&& !(entry.future.isDone() && (entry.future.getException() != null || entry.future.isCancelled())))
			return entry.future;
		OperationFuture<List<OnvifMediaProfile>> future = getOnvifMediaProfileList(ip, port, userName, password);
		cache.put(key, new CacheEntry(future, now));
		// drop expired entries
		for (Map.Entry<String, CacheEntry> e : cache.entrySet()) {
			if (now - e.getValue().createMills >= CACHE_MILLS)
				cache.remove(e.getKey(), e.getValue());
		}
		return future;
	}

	/**
	 * Asks the camera for its media profiles and then for the stream URI of each; the result is
	 * the profiles with their URI set (null where the camera gave none). A failure of the profile
	 * query ends the future with an exception.
	 */
	public static OperationFuture<List<OnvifMediaProfile>> getOnvifMediaProfileList(String ip, Integer port,
			String userName, String password) {
		final OperationFutureHandler<List<OnvifMediaProfile>> handler = new OperationFutureHandler<List<OnvifMediaProfile>>();
		final OnvifClient client = clientFactory.createOnvifClient(new OnvifDevice(ip, port, userName, password));
		client.requestMediaProfiles(new OnvifMediaProfileListener() {
			@Override
			public void onSuccess(final List<OnvifMediaProfile> mediaProfiles) {
				if (mediaProfiles == null || mediaProfiles.isEmpty()) {
					handler.setResult(new ArrayList<OnvifMediaProfile>(0));
					return;
				}
				final AtomicInteger remain = new AtomicInteger(mediaProfiles.size());
				for (final OnvifMediaProfile profile : mediaProfiles) {
					client.requestMediaStreamProfiles(profile, new OnvifMediaStreamUriListener() {
						@Override
						public void onSuccess(String mediaStreamUri) {
							profile.setUri(mediaStreamUri);
							done();
						}

						@Override
						public void onError(OnvifDevice onvifDevice, OnvifRequest onvifRequest, int errorCode,
								String errorMessage) {
							done();
						}

						private void done() {
							if (remain.decrementAndGet() == 0)
								handler.setResult(mediaProfiles);
						}
					});
				}
			}

			@Override
			public void onError(OnvifDevice onvifDevice, OnvifRequest onvifRequest, int errorCode, String errorMessage) {
				handler.setException(new java.io.IOException("ONVIF " + onvifDevice + " error " + errorCode + ": " + errorMessage));
			}
		});
		return handler;
	}
}
