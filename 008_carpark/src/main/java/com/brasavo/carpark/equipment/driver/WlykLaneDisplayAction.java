/*
 * Drives a networked lane display that also speaks text, talking to it by UDP request and response
 * on a fixed port. Each operation builds a request carrying ACTION_NAME and an "op" header, sends
 * it to the device IP, and completes an OperationFuture from the reply's respCode. start()
 * schedules a heartbeat every 3 s that tracks the equipment IP and refreshes lastRevTimeMills.
 * isWorkingProperly() counts the device as connected only while some instance request got a
 * successful reply within the last 6.5 s, and instance display and volume calls fail fast
 * otherwise. needSetConfig is raised on start, on staleness and on failed pushes, and the next
 * successful heartbeat then pushes the equipment config. The static helpers address any device by
 * IP and neither read nor change instance state.
 */
package com.brasavo.carpark.equipment.driver;

import com.evrovex.framework.language.LanauageFactoryManager;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One object fills the lane display role, the dynamic loudspeaker role and the config-change
 * listener role. getDynLoudspeakerAction hands back this same instance, so voice calls share the
 * connection state used by display calls.
 */
public class WlykLaneDisplayAction extends AbstractEquipmentAction
		implements
			CarChannelDisplayAction, DynLoudspeakerAction,
			EquipmentConfigChanngedListener {
	/**
	 * Handle of the heartbeat job. start() replaces it and stop() cancels it and sets it to null.
	 */
	private ScheduledFuture<?> shedule;
	/**
	 * Every request built here, instance or static, carries this action name together with an "op"
	 * header that selects the operation.
	 */
	private static final String ACTION_NAME = "/ParkingDisplayLanLaneHandleAction";
	/**
	 * This field is static and not final, so every instance and every static helper sends to the
	 * same port, and changing it changes the port for all devices at once.
	 */
	public  static int port = 5100;
	/**
	 * Taken from the "version" header of the most recent successful heartbeat reply.
	 */
	private String version;
	/**
	 * It starts at zero, so isWorkingProperly() is false until the first successful reply arrives.
	 * The heartbeat, setVolume, setConfig and the display replies update it; the static helpers
	 * never do.
	 */
	private long lastRevTimeMills;//最后一次收到设备响应的时间
	/**
	 * True means the equipment config must be pushed to the device after the next successful
	 * heartbeat.
	 */
	private boolean needSetConfig = true;
	/**
	 * Stays null until the heartbeat job first sees a non-empty equipment IP. Instance requests
	 * are guarded by isWorkingProperly(), which cannot turn true before a reply has come from this
	 * address.
	 */
	private String eqIp;
	/**
	 * Caches each raw language setting string with its parsed Locale. It is shared by all
	 * instances and entries are never removed.
	 */
	private static Map<String,Locale> localeMap = new ConcurrentHashMap<String,Locale>();

	/**
	 * The constructor does not contact the device; start() must run before the heartbeat, eqIp and
	 * connection state come to life.
	 */
	public WlykLaneDisplayAction(Equipment equipment, EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
	}


	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
		// The map argument is ignored and the future resolves with 0 at once, without any network
		// traffic.
		OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
		opHander.setResult(0); //此功能外部处理,无需其他处理
		return opHander;
	}


	/**
	 * Returns null, not an empty set, so callers must cope with null.
	 */
	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		//此功能外部处理,无需其他处理
		return null;
	}


	@Override
	public EquipmentState getEquipmentState() {
		// The state comes only from how recently a reply arrived; there is no separate connect
		// step. The check can also set needSetConfig as a side effect.
		boolean workp = isWorkingProperly();
		if (workp) {
			return EquipmentState.CONNECTED;
		}
		return EquipmentState.DISCONNECTED;
	}


	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {//不支持车场背景音乐(喇叭)
		return null;
	}


	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		return this;
	}


	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		// Resolves 0 when the device answers SUCCESS and 1 when it answers anything else. It fails
		// with an exception when disconnected, when the send fails, on a 6 s timeout, or when
		// building the request throws.
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			if (!isWorkingProperly()) {
				f.setException(new IOException("Not connected"));
				return f;
			}
			// A new UDP connection is created for every request; nothing is cached between calls.
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "setVolume");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			// The volume level is chosen at send time, from the local clock and the day/night
			// window in the given Volume.
			requestSender.setHeader("volume",String.valueOf(getVolumeValue(volume)));
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send set volume data error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": set volume timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						// Any successful reply, not only a heartbeat reply, keeps the device
						// counted as connected.
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						f.setResult(0);
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to set volume! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(1);
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": set volume error!");
			f.setException(ex);
		}
		return f;
	}


	/**
	 * A null Volume yields 90. Otherwise the current time and both window edges are turned into
	 * minutes since midnight and compared. Example: a day window from 07:00 (420) to 22:00 (1320);
	 * at 21:30 v=1290, which is inside the window, so the day volume is used; at 23:15 v=1395, so
	 * the night volume is used.
	 */
	protected int getVolumeValue(Volume volume) {
		if (volume == null) {
			return 90;
		}
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);

		// Minutes since midnight, in the JVM's default time zone, taken from
		// Calendar.getInstance().
		int v = hour * 60 + min;
		int begin = volume.getDayBeginHour() * 60
				+ volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60
				+ volume.getDayEndMins();
		boolean night;
		// Both ends are inclusive, so the end minute itself still counts as day. Example: with an
		// end of 22:00, 22:00 gives the day volume and 22:01 gives the night volume.
		if (v >= begin && v <= end) {
			night = false;
		} else {
			night = true;
		}

		if (night)
			return volume.getNightVolume();
		else
			return volume.getDayVolume();
	}


	/**
	 * The volume and finishCallback arguments are ignored. Loudness instead depends on the
	 * volume_size config checked in play(String).
	 */
	@Override
	public OperationFuture<Integer> play(String text, Integer volume,PlayFinishCallback finishCallback) {
		//声音输出不支持播放结束回调
		return play(text);
	}


	@Override
	public boolean isSurpportFinishCallback() {
		return false;
	}

	/**
	 * 返回显示屏数量
	 */
	@Override
	public int getDisplayCount() {
		// Three is fixed, matching the line1, line2 and line3 headers sent by the display methods.
		return 3;
	}

	@Override
	public boolean isSupportTrafficLights() {
		// 不支持交通灯
		return false;
	}

	@Override
	public OperationFuture<Integer> lightGreen(final int sec) {
		// The sec argument is ignored and the future resolves with 1 without contacting the
		// device.
		final OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
		h.setResult(1);
		return h;
	}


	/**
	 * Resolves with 1 without contacting the device. It is reached through displayQrCode(int,
	 * String, String).
	 */
	public OperationFuture<Integer> diplayQrCode(String qrContent, String lineMsg) {
		OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
		opHander.setResult(1);
		return opHander;
	}

	/**
	 * start() and stop() are synchronized together, so replacing and cancelling the schedule never
	 * interleave.
	 */
	synchronized void start() {
		equipment.addEquipmentConfigChanngedListener(this);		
		// Cancels a job still running from an earlier start(), so a restart does not leave two
		// heartbeats sending.
		if (shedule != null && !shedule.isCancelled()) {
			shedule.cancel(true);
		}
		// Each new run pushes the config again after its first successful heartbeat.
		needSetConfig = true;
		// The first run comes after 1 s, then one every 3 s. Against the 6.5 s window in
		// isWorkingProperly(), this means roughly one missed beat is tolerated and two missed
		// beats in a row mark the device disconnected.
		shedule = ServiceUtil.getServiceContext().schedule(new JobTask(){
			@Override
			protected void doRun() throws Exception {
				String ip = equipment.getIp();
				// While no IP is configured the tick does nothing, and eqIp keeps whatever value
				// it last had.
				if (ip == null || ip.length() == 0) {
					return;
				}
				// A changed equipment IP is picked up on the next tick, and every later request
				// goes to the new address.
				if (eqIp==null || !ip.equals(eqIp)) {
					eqIp = ip;
				}
				sendHeartBeat();
			}}, 1000, 3000, TimeUnit.MILLISECONDS);
	}


	/**
	 * Cancels the heartbeat and unregisters the listener. It leaves lastRevTimeMills alone, so the
	 * device still counts as connected for up to 6.5 s after stopping.
	 */
	synchronized void stop() {
		if (shedule != null) {
			shedule.cancel(true);
			shedule = null;
		}
		equipment.removeEquipmentConfigChanngedListener(this);		
	}


	/**
	 * The heartbeat waits up to 3 s, the same as the schedule period. A timeout or error is only
	 * logged here; disconnection shows up only through the elapsed time that isWorkingProperly()
	 * checks.
	 */
	private void sendHeartBeat() {
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			// The heartbeat is the only request in this class that sets the send.attempt.times
			// attribute, here to 2.
			requestSender.setAttribute("send.attempt.times", 2);
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "heartbeat");
			// Sends a fixed synTime header of 5000 with every heartbeat.
			requestSender.setHeader("synTime",String.valueOf(5000));
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn(eqIp + ": send heart beat data error! " + ex.getMessage());
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": wait heart beat response timeout! ");
				}

				@Override
				public long getWaitTimeoutMills() {
					return 3000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						// The version is overwritten by every successful heartbeat, including with
						// null when the reply has no version header.
						version = r.getHeaderValue("version");
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						if (needSetConfig) {
							// The flag is cleared before setConfig() runs, so heartbeats arriving
							// while the push is pending do not start a second push. setConfig()
							// raises the flag again on any failure, and a later heartbeat then
							// retries.
							needSetConfig = false;
							setConfig();
						}
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to keep conntion! cause: " + r.getHeaderValue("respMsg"));
					}
				}
			});
		} catch (IOException e) {
			ServiceLog.getLog().warn(eqIp + ": send heart beat error: " + e.getMessage());
		}
	}


	/**
	 * Returns null whenever the device counts as disconnected, even if a version was received
	 * earlier.
	 */
	public String getVersion() {
		if (isWorkingProperly()) {
			return version;
		}
		return null;
	}
	
	/**
	 * Pushes the whole equipment config, not just the changed keys, as a UTF-8 JSON body. The
	 * future resolves true on SUCCESS and false otherwise; it fails with an exception on a send
	 * error, a 6 s timeout or a local exception. Every failure path sets needSetConfig again so
	 * the next heartbeat retries. There is no connection check here: if eqIp is still null, the
	 * InetSocketAddress constructor throws IllegalArgumentException and the catch below handles
	 * it.
	 */
	private OperationFuture<Boolean> setConfig() {
		final OperationFutureHandler<Boolean> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {			
			Map<String, String> configMap = new HashMap<String, String>();
			EquipmentConfig config1 = equipment.getEquipmentConfig();
			Enumeration<String> enus = config1.getConfigKeys();
			String configIp = "ip";
			while (enus.hasMoreElements()) {
				String configKey = enus.nextElement();
				//IP参数不下发给设备
				String value = config1.getConfigValue(configKey);
				// Empty values are dropped too. Example: keys ip, volume_size=5 and title=""
				// produce the body {"volume_size":"5"}.
				if (value!=null && value.length() >0 && !configIp.equals(configKey)) {
					configMap.put(configKey, value);
				}
			}
			
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "setDisplayConfig");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			// Serializes the map as a flat JSON object of string keys and string values.
			byte[] data = GsonBuilder.create().toJson(configMap).getBytes("UTF-8");
			requestSender.setSendData(data);
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					// Raising the flag here lets the next successful heartbeat retry the push.
					needSetConfig = true;
					ServiceLog.getLog().warn(eqIp + ": send config data error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					needSetConfig = true;
					ServiceLog.getLog().warn(eqIp + ": set config data timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					// Success clears the flag again; it may already be false because the heartbeat
					// cleared it before calling.
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						needSetConfig = false;
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						f.setResult(true);
					} else {
						needSetConfig = true;
						ServiceLog.getLog().warn(eqIp + ": fail to set reomote config! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(false);
					}
				}
			});
		} catch (Exception ex) {
			needSetConfig = true;
			ServiceLog.getLog().warn(eqIp + ": set remote config error!");
			f.setException(ex);
		}	
		
		
		return f;
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, String text) {
		// Empty text and a displayTimes of zero or less both resolve 1 without sending anything.
		if (text == null || text.length() == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(1);
			return h;
		}
		if (displayTimes <= 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(1);
			return h;
		}
		String line1 = null;
		String line2 = null;
		String line3 = null;
		
		// Position 1 selects line1 and 2 selects line2; any other value, such as 0 or 5, falls
		// through to line3.
		if (position == 1) {
			line1 = text;
		} else if (position == 2) {
			line2 = text;
		} else {
			line3 = text;
		}
		
		// displayTimes is forwarded as the number of seconds to display.
		return displayAndPlay(null, displayTimes, line1, line2, line3, null);
	}


	/**
	 * Texts beyond the third are ignored. If texts is null or empty and ttsVoiceText is null,
	 * every field is null, so displayAndPlay sends a clearDisplay request with delaySecs set to
	 * displayTimes.
	 */
	public OperationFuture<Integer> display(int displayTimes, String[] texts, String ttsVoiceText) {
		String line1 = null;
		String line2 = null;
		String line3 = null;
		
		if (texts != null && texts.length > 0) {
			if (texts.length == 1) {
				line1 = texts[0];
			} else if (texts.length == 2) {
				line1 = texts[0];
				line2 = texts[1];
			} else if (texts.length >= 3) {
				line1 = texts[0];
				line2 = texts[1];
				line3 = texts[2];
			}
		}
		
		return displayAndPlay(null, displayTimes, line1, line2, line3, ttsVoiceText);
	}
	
	
	/**
	 * If volume_size is configured as 0, the voice text is dropped. If no line remains, the future
	 * resolves 0 without sending; for example, voice only with volume 0 sends nothing. When
	 * everything is null, the request is clearDisplay with a delaySecs header instead of
	 * displaySecs. The future resolves 0 or 1 from respCode, or fails as in setVolume.
	 */
	public OperationFuture<Integer> displayAndPlay(String displayId,int displaySecs, 
			String line1, String line2, String line3, String playText) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			if (!isWorkingProperly()) {
				f.setException(new IOException("Not connected"));
				return f;
			}
			if (playText != null && playText.length() > 0) {
				// A missing volume_size (null) leaves the voice text as it is.
				Integer volume = equipment.getEquipmentConfig().getConfigIntValue("volume_size");
				if (volume != null && volume == 0) {
					playText = null;
					if (line1 == null && line2 == null && line3 == null) {
						f.setResult(0);
						return f;
					}
				}
			}
			
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "displayAndPlay");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			// Here a null line counts as absent and an empty string does not, so a line of ""
			// still produces a displayMessage request.
			if (line1 == null && line2 == null && line3 == null && playText==null) {
				requestSender.setHeader("eventType","clearDisplay");
				requestSender.setHeader("delaySecs", String.valueOf(displaySecs));
			} else {
				requestSender.setHeader("eventType","displayMessage");
				requestSender.setHeader("displaySecs", String.valueOf(displaySecs));
			}
			if (displayId != null) {
				requestSender.setHeader("displayId", displayId);
			}
			if (line1 != null) {
				requestSender.setHeader("line1", line1);
			}
			if (line2 != null) {
				requestSender.setHeader("line2", line2);
			}
			if (line3 != null) {
				requestSender.setHeader("line3", line3);
			}
			
			Locale locale = getLocale();
			// The header is language and country joined by an underscore; a locale with no country
			// yields a trailing underscore, for example "en_".
			String lan = locale.getLanguage() + "_" + locale.getCountry();
			requestSender.setHeader("locale", lan);
			
			if (playText != null) {
				requestSender.setHeader("voice",playText);
			}
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send display data error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": display and play timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						f.setResult(0);
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to display! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(1);
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": display and play error!");
			f.setException(ex);
		}	
		return f;
	}


	/**
	 * Sends a QR request with no line3 and no voice. A non-empty qrContent makes the eventType
	 * displayQrCode.
	 */
	public OperationFuture<Integer> displayQrCode(String displayId,int displaySecs,
			String qrContent, String line1, String line2) {
		return displayAndPlayNow(qrContent, null, displayId, displaySecs, line1, line2, null, null, null, null);
	}


	/**
	 * Same as displayQrCode but with an explicit eventType, and it may attach partnerLogo as the
	 * request body.
	 */
	public OperationFuture<Integer> displayDuitNowQrCode(String displayId,int displaySecs,
			String qrContent, String line1, String line2,byte[] partnerLogo) {
		return displayAndPlayNow(qrContent, "displayDuitNowQrCode", displayId, displaySecs, line1, line2, null, null, null, partnerLogo);
	}

	
	/**
	 * Unlike the six-argument displayAndPlay, this path does not apply the volume_size mute,
	 * accepts a per-call locale, and sends displaySecs even for clearDisplay. Example: a
	 * qrCodeContent of "" with all lines and voice null becomes clearDisplay, yet a qrCodeContent
	 * header of "" is still sent because the check below only tests for null.
	 */
	public OperationFuture<Integer> displayAndPlayNow(String qrCodeContent,String eventType,String displayId, int displaySecs, 
			String line1, String line2, String line3, String playText,
			String localeV,byte[] partnerLogo) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			if (!isWorkingProperly()) {
				f.setException(new IOException("Not connected"));
				return f;
			}
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "displayAndPlay");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			// The caller's eventType counts only when QR content is present; otherwise it is
			// ignored and the type comes from the lines and voice.
			if (qrCodeContent != null && qrCodeContent.length() > 0) {
				if (eventType!=null && !eventType.isEmpty()) {
					requestSender.setHeader("eventType", eventType);
				} else {
					requestSender.setHeader("eventType","displayQrCode");
				}
			}
			else if (line1 == null && line2 == null && line3 == null && playText==null) {
				requestSender.setHeader("eventType","clearDisplay");
			} else {
				requestSender.setHeader("eventType","displayMessage");
			}
			requestSender.setHeader("displaySecs", String.valueOf(displaySecs));
			
			if (qrCodeContent != null) {
				requestSender.setHeader("qrCodeContent", qrCodeContent);
			}
			if (displayId != null) {
				requestSender.setHeader("displayId", displayId);
			}
			if (line1 != null) {
				requestSender.setHeader("line1", line1);
			}
			if (line2 != null) {
				requestSender.setHeader("line2", line2);
			}
			if (line3 != null) {
				requestSender.setHeader("line3", line3);
			}
			
			// localeV must be a two-letter language, optionally followed by an underscore and a
			// two-letter country. Example: "ms" becomes Locale("ms") and "en_US" becomes en/US.
			// "eng", "en_USA" and "en-US" are rejected and fall back to getLocale().
			Locale locale = null;
			if (localeV != null && localeV.length() > 0) {
				int x = localeV.indexOf('_');
				if (x == -1) {
					if (localeV.length() == 2) {
						locale = new Locale(localeV);
					}
				} else {
					String lg = localeV.substring(0, x);
					String cn = localeV.substring(x+1);
					if (lg.length() == 2 && cn.length()==2) {
						locale = new Locale(lg, cn);
					}
				}
			} 
			
			if (locale == null) {
				locale = getLocale();
			}
			String lan = locale.getLanguage() + "_" + locale.getCountry();
			requestSender.setHeader("locale", lan);
			
			if (playText != null) {
				requestSender.setHeader("voice",playText);
			}
			// Only a non-empty logo becomes the body, and its byte length goes in a header beside
			// it.
			if (partnerLogo != null && partnerLogo.length > 0) {
				requestSender.setHeader("partnerLogoLength", String.valueOf(partnerLogo.length));
				requestSender.setSendData(partnerLogo);
			}
			
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send display data error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": display and play timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						f.setResult(0);
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to display! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(1);
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": display and play error!");
			f.setException(ex);
		}	
		return f;
	}
	

	/**
	 * Goes through displayAndPlayNow, so volume_size does not mute this overload and localeV can
	 * override the language.
	 */
	public OperationFuture<Integer> displayAndPlay(String displayId,int displaySecs, 
			String line1, String line2, String line3, String playText, String localeV) {
		return displayAndPlayNow(null, null, displayId, displaySecs, line1, line2, line3, playText, localeV, null);
	}

	
	/**
	 * Reads the carpark strategy SYSTEM_DEVICE_LANGUAGE; a value equal to Constants.NO_STR counts
	 * as unset. "zh_CN" becomes Locale("zh","CN") and "fr" becomes Locale("fr",""). Results are
	 * cached by the raw string, so each distinct spelling is parsed once. Without a usable
	 * setting, it falls back to the "carpark" language manager's current locale and then to the
	 * JVM default.
	 */
	public static Locale getLocale() {
		String s = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("SYSTEM_DEVICE_LANGUAGE");
		Locale setLocal = null;
		if (s != null && s.length()>0 && !Constants.NO_STR.equals(s)) {
			setLocal = localeMap.get(s);
			if (setLocal == null) {
				try {
					int x = s.indexOf('_');
					if (x == -1) {
						setLocal = new Locale(s, "");
					} else {
						setLocal = new Locale(s.substring(0, x), s.substring(x+1));
					}
					localeMap.put(s, setLocal);
				} catch (Exception ex) {
					
				}				
			}
		}
		if (setLocal != null) {
			return setLocal;
		}
		// The manager map is looked up by the key "carpark" and cast; a missing entry or a null
		// current locale leads to Locale.getDefault().
		LanauageFactoryManager lanauageFactoryManager = (LanauageFactoryManager) ServiceUtil.getServiceContext().getLanauageService().getLanauageFactoryManagers().get("carpark");
		if (lanauageFactoryManager != null) {
			Locale l = lanauageFactoryManager.getCurrentLocale();
			if (l != null) {
				return l;
			}
		}
		return Locale.getDefault();
	}
	
	/**
	 * Takes the six-argument displayAndPlay path, so it needs a connected device and sends
	 * clearDisplay with delaySecs, plus displayId when one is given.
	 */
	public OperationFuture<Integer> clearDisplay(String displayId,int delaySecs) {
		return displayAndPlay(displayId, delaySecs, null, null, null, null);
	}

	@Override
	public boolean isWorkingProperly() {
		//超过6.5秒未收到响应视为断开
		boolean connected = ServiceUtil.getServiceContext().currentTimeMillis()-lastRevTimeMills <= 6500;
		if (!connected) {
			// Flagging the config whenever the device is stale makes the first successful
			// heartbeat after reconnection push it again.
			needSetConfig = true;
		}
		return connected;
	}


	@Override
	public void onConfigPropertyChange(
			Map<String, KeyValueEntry<String, String>> changedProperties) {
		// The map of changed properties is ignored; the full config is pushed at once, even while
		// disconnected, and a failure leaves the retry to the heartbeat.
		setConfig();
	}


	@Override
	public OperationFuture<Integer> play(String text) {
		if (text == null || text.length() == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(1);
			return h;
		}
		// With volume_size set to 0, play resolves 0 and sends nothing; empty text resolves 1.
		Integer volume = equipment.getEquipmentConfig().getConfigIntValue("volume_size");
		if (volume != null && volume == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		
		// Voice-only request with no lines and 0 display seconds, so displayAndPlay sends
		// displayMessage carrying just the voice header.
		return displayAndPlay(null, 0, null, null, null, text);
	}

	
	/**
	 * The static helpers take the device IP as an argument, skip the connection check and never
	 * touch lastRevTimeMills. This one resolves 0 on SUCCESS and 1 otherwise, and fails on a send
	 * error, a 6 s timeout or a local exception.
	 */
	public static OperationFuture<Integer> reStartApp(final String eqIp) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "reStartApp");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));

			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send restart app error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": restart app timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(0);
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to restart app! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(1);
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": restart app error!");
			f.setException(ex);
		}	
		return f;
	}
	
	
	/**
	 * Same request and response pattern as reStartApp, with op rebootSystem.
	 */
	public static OperationFuture<Integer> rebootSystem(final String eqIp) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "rebootSystem");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));

			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send reboot system error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": reboot system timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(0);
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to reboot system! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(1);
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": reboot system error!");
			f.setException(ex);
		}	
		return f;
	}
	
	
	/**
	 * A timeout of zero or less becomes 5000 ms. On SUCCESS the result pairs the serial and
	 * version headers. A non-success reply fails the future with an IOException carrying respMsg,
	 * unlike the display methods, which resolve 1 instead.
	 */
	public static OperationFuture<KeyValueEntry<String,String>> getVersion(final String eqIp, final long timeoutMIlls) {
		final OperationFutureHandler<KeyValueEntry<String,String>> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "getVersion");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));

			final long lMills;
			if (timeoutMIlls <= 0) {
				lMills = 5000;
			} else {
				lMills = timeoutMIlls;
			}
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send query version data error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": get version timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return lMills;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(new KeyValueEntry<String, String>(r.getHeaderValue("serial"), r.getHeaderValue("version")));
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to get version! cause: " + r.getHeaderValue("respMsg"));
						f.setException(new IOException(r.getHeaderValue("respMsg")));
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": get version error!");
			f.setException(ex);
		}	
		return f;
	}
	
	/**
	 * The picture bytes go as the request body, with type name and extension as headers. Success
	 * yields the pair SUCCESS/SUCCESS; a rejection fails with an IOException carrying respMsg; a
	 * timeout of zero or less becomes 5000 ms.
	 */
	public static OperationFuture<KeyValueEntry<String,String>> uploadPic(final String eqIp, final String picTypeName,final String extension,
			final byte[] picData, final long timeoutMIlls) {
		final OperationFutureHandler<KeyValueEntry<String,String>> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "uploadDisplayPic");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("picTypeName", picTypeName);
			requestSender.setHeader("extension", extension);
			requestSender.setSendData(picData);
			
			final long lMills;
			if (timeoutMIlls <= 0) {
				lMills = 5000;
			} else {
				lMills = timeoutMIlls;
			}
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send picture data error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": upload picture timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return lMills;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(new KeyValueEntry<String, String>("SUCCESS", "SUCCESS"));
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to upload picture! cause: " + r.getHeaderValue("respMsg"));
						f.setException(new IOException(r.getHeaderValue("respMsg")));
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": upload picture error!");
			f.setException(ex);
		}	
		return f;
	}
	
	
	/**
	 * Same pattern as uploadPic, but it sends no body and only the picture type name.
	 */
	public static OperationFuture<KeyValueEntry<String,String>> delDisplayPic(final String eqIp, final String picTypeName, final long timeoutMIlls) {
		final OperationFutureHandler<KeyValueEntry<String,String>> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "delDisplayPic");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("picTypeName", picTypeName);
			
			final long lMills;
			if (timeoutMIlls <= 0) {
				lMills = 5000;
			} else {
				lMills = timeoutMIlls;
			}
			
			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": delete picture error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": delete picture timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return lMills;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(new KeyValueEntry<String, String>("SUCCESS", "SUCCESS"));
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to delete picture! cause: " + r.getHeaderValue("respMsg"));
						f.setException(new IOException(r.getHeaderValue("respMsg")));
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": delete picture error!");
			f.setException(ex);
		}	
		return f;
	}
	
	/**
	 * On SUCCESS the result is 0 when the state header is "1" and 10000 for any other or missing
	 * state. It is 1 when the device does not answer SUCCESS.
	 */
	public static OperationFuture<Integer> upgradeByUrl(final String eqIp, final String path, final int httpPort, final String upgrageVersion,int crc) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "upgradeByUrl");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("upgradeHttpPath", path);
			requestSender.setHeader("upgradeHttpPort", String.valueOf(httpPort));
			requestSender.setHeader("version", upgrageVersion);
			requestSender.setHeader("crc", String.valueOf(crc));
			

			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send upgrage request error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": upgrage timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						String state = r.getHeaderValue("state");
						if ("1".equals(state)) {
							f.setResult(0);
						} else {
							f.setResult(10000);
						}
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to upgrage! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(1);
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": upgrage error!");
			f.setException(ex);
		}	
		return f;
	}


	public boolean isSupportDisplayQrCode() {
		return false;
	}
	
	/**
	 * String.valueOf turns a null notifyId into the text "null", while notifyPath and extend are
	 * passed to setHeader unchanged. It resolves 0 on SUCCESS and 1 otherwise.
	 */
	public static OperationFuture<Integer> downloadVideoByUrl(final String eqIp, final String path, final int httpPort,int crc,String notifyId,String notifyPath,String extend) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext()
					.getLanUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "downloadVideoByUrl");
			requestSender.setHeader("tMills",String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("downloadPath", path);
			requestSender.setHeader("httpPort", String.valueOf(httpPort));
			requestSender.setHeader("crc", String.valueOf(crc));
			requestSender.setHeader("notifyId", String.valueOf(notifyId));
			requestSender.setHeader("notifyPath", notifyPath);
			requestSender.setHeader("extend", extend);

			requestSender.doRequest(new SendCallback(){
				@Override
				public void onException(Throwable error) {
					ServiceLog.getLog().warn(eqIp + ": send download video request error! cause: " + error.getMessage());
					f.setException(error);
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn(eqIp + ": download video timeout!");
					f.setException(new TimeoutException("wait response timeout"));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 6000;
				}

				@Override
				public void doReceiver(Receiver r, int retryCount)
						throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(0);
					} else {
						ServiceLog.getLog().warn(eqIp + ": fail to download! cause: " + r.getHeaderValue("respMsg"));
						f.setResult(1);
					}
				}
			});
		} catch (Exception ex) {
			ServiceLog.getLog().warn(eqIp + ": download error!");
			f.setException(ex);
		}	
		return f;
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		// Same as the three-argument display with no voice, so null or empty texts result in a
		// clearDisplay request.
		return this.display(displayTimes, texts, null);
	}

	@Override
	public OperationFuture<Integer> displayQrCode(int type, String qrCode, String content) {
		// The type argument is ignored, and diplayQrCode resolves 1 without contacting the device.
		return this.diplayQrCode(qrCode, content);
	}

	@Override
	public int getDisplayQrCodeType() {
		return 0;
	}

	@Override
	public String getDisplayStaticQrCodeContent() {
		return null;
	}

	@Override
	public boolean isVerticalScreen() {
		return false;
	}
}
