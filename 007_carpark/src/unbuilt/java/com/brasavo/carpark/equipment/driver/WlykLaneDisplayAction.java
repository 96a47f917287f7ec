/*
 * Drives a networked lane display and voice unit. Each operation is sent as request headers under
 * one action name to the equipment's address on a fixed port, and each reply is turned into an
 * OperationFuture. start() schedules a task that refreshes the cached address from the equipment
 * and sends a heartbeat, first after one second and then every three seconds. Each successful
 * reply records lastRevTimeMills, which isWorkingProperly() compares with the current time to
 * decide whether the unit counts as connected. The first good heartbeat after start, or after a
 * lapse, pushes the equipment configuration through setConfig(), and any config change pushes it
 * again. The static methods address a unit by IP alone, for restart, reboot, version, picture,
 * video and upgrade requests.
 */
package com.brasavo.carpark.equipment.driver;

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
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serves three roles on one object: lane display, dynamic loudspeaker (getDynLoudspeakerAction
 * returns this), and listener for equipment config changes, which are forwarded to the device
 * through setConfig.
 */
public class WlykLaneDisplayAction extends AbstractEquipmentAction
		implements CarChannelDisplayAction, DynLoudspeakerAction, EquipmentConfigChanngedListener {

	/**
	 * Handle of the heartbeat task scheduled by start(). It is cancelled by stop(), and by start()
	 * itself before a new task replaces it.
	 */
	private ScheduledFuture<?> shedule;

	/**
	 * Every request carries this action name; the operation is selected by the "op" header.
	 */
	private static final String ACTION_NAME = "/ParkingDisplayLanLaneHandleAction";
	/**
	 * Static, so it is shared by every instance and by the static helpers; every request in this
	 * class targets this port.
	 */
	private static int port = 5100;
	/**
	 * The "version" header from the latest successful heartbeat reply; getVersion() hides it while
	 * the link is stale.
	 */
	private String version;
	/**
	 * Service-clock time of the last SUCCESS reply to a heartbeat, setConfig, setVolume or
	 * displayAndPlay request; isWorkingProperly measures staleness from it.
	 */
	private long lastRevTimeMills;
	/**
	 * When true, the next successful heartbeat reply pushes the configuration. start(), a stale
	 * link and every failure path of setConfig set it; the heartbeat clears it just before calling
	 * setConfig, and a successful setConfig reply clears it too.
	 */
	private boolean needSetConfig = true;

	/**
	 * Device address copied from the equipment by the heartbeat task. Instance requests send to
	 * it, and it stays null until the task first runs with a non-empty IP.
	 */
	private String eqIp;

	public WlykLaneDisplayAction(Equipment equipment, EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
	}

	/**
	 * Completes at once with 0 without contacting the device; remainSpaceMap is not read.
	 */
	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
		OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
		opHander.setResult(0);
		return opHander;
	}

	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		return null;
	}

	/**
	 * Delegates to isWorkingProperly, so asking for the state can also set needSetConfig when the
	 * link has gone stale.
	 */
	@Override
	public EquipmentState getEquipmentState() {
		boolean workp = this.isWorkingProperly();
		if (workp) {
			return EquipmentState.CONNECTED;
		}
		return EquipmentState.DISCONNECTED;
	}

	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		return null;
	}

	/**
	 * Returning this routes loudspeaker calls to the play and setVolume methods of this same
	 * object.
	 */
	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		return this;
	}

	/**
	 * The level sent is computed by getVolumeValue at call time. The future gets 0 for a SUCCESS
	 * reply and 1 for any other respCode. It gets an exception on a send error, after 6000 ms
	 * without a reply, or when building the request throws.
	 */
	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();

		try {

			// A stale link fails the call before anything is sent, so no request goes out while
			// the unit is considered disconnected.
			if (!this.isWorkingProperly()) {
				f.setException(new IOException("Not connected"));
				return f;
			}

			// A fresh connection and request are built for every call; nothing is kept between
			// requests.
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "setVolume");
			// tMills uses the system clock, while liveness uses the service context clock; the two
			// are not compared with each other here.
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("volume", String.valueOf(this.getVolumeValue(volume)));

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog().warn(eqIp + ": send set volume data error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
					// respCode must equal "SUCCESS" exactly; a missing header gives null, which
					// never equals it, so the reply counts as a failure.
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						// A successful reply to any operation refreshes liveness, not only a
						// heartbeat reply.
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						f.setResult(0);
					} else {
						ServiceLog.getLog()
								.warn(eqIp + ": fail to set volume! cause: " + r.getHeaderValue("respMsg"));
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
	 * Picks the day or night level from the local time of day in minutes. Example: a day window of
	 * 07:30 to 21:00 gives begin 450 and end 1260. At 21:00, v is 1260, which is not above end, so
	 * the day volume applies; at 21:01, v is 1261 and the night volume applies; at 07:29, v is
	 * 449, so it is night. A null volume yields 90.
	 */
	protected int getVolumeValue(Volume volume) {

		if (volume == null) {
			return 90;
		}

		boolean night;

		// Calendar.getInstance() uses the JVM default time zone, so the day window is read in that
		// zone.
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		int v = hour * 60 + min;

		int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();

		// Both bounds count as day. If begin is later than end, no minute can satisfy both tests,
		// so every minute counts as night.
		if (v < begin || v > end) {
			night = true;
		} else {
			night = false;
		}

		if (night) {
			return volume.getNightVolume();
		} else {
			return volume.getDayVolume();
		}
	}

	/**
	 * The volume argument and finishCallback are not used; the call goes to play(text), so the
	 * volume_size config rules still apply. isSurpportFinishCallback reports false to match.
	 */
	@Override
	public OperationFuture<Integer> play(String text, Integer volume, PlayFinishCallback finishCallback) {
		return this.play(text);
	}

	@Override
	public boolean isSurpportFinishCallback() {
		return false;
	}

	/**
	 * Three, matching the line1 to line3 headers that displayAndPlay can send.
	 */
	@Override
	public int getDisplayCount() {
		return 3;
	}

	@Override
	public boolean isSupportTrafficLights() {
		return false;
	}

	/**
	 * Completes at once with 1 and sends nothing, consistent with isSupportTrafficLights returning
	 * false.
	 */
	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
		h.setResult(1);
		return h;
	}

	/**
	 * The single message goes to line1, and line2 stays null.
	 */
	@Override
	public OperationFuture<Integer> displayQrCode(int diplayTimes, String qrContent, String lineMsg) {
		return this.displayQrCode(diplayTimes, qrContent, lineMsg, null);
	}

	/**
	 * Null or empty QR content yields a future that fails with an exception, and no request is
	 * sent. Otherwise diplayTimes is passed straight through as the displaySecs header.
	 */
	public OperationFuture<Integer> displayQrCode(int diplayTimes, String qrContent, String line1, String line2) {
		if (qrContent == null || qrContent.length() == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("缺少二维码内容"));
			return h;
		} else {
			return this.displayAndPlay(qrContent, null, diplayTimes, line1, line2, null, null);
		}
	}

	/**
	 * Synchronized with stop() so that replacing and cancelling the schedule cannot interleave.
	 * Any earlier task is cancelled with interruption before a new one is scheduled. needSetConfig
	 * is reset so that the first reply after start pushes the configuration.
	 */
	synchronized void start() {
		equipment.addEquipmentConfigChanngedListener(this);
		if (shedule != null && !shedule.isCancelled()) {
			shedule.cancel(true);
		}
		needSetConfig = true;
		// The first run comes 1000 ms after scheduling, then every 3000 ms.
		shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {

			@Override
			protected void doRun() throws Exception {
				String ip = equipment.getIp();
				// Without an IP this tick sends no heartbeat, so lastRevTimeMills ages and the
				// unit soon reports disconnected.
				if (ip == null || ip.length() == 0) {
					return;
				}
				// A changed equipment IP is picked up on the next tick, and every later instance
				// request goes to the new address.
				if (eqIp == null || !ip.equals(eqIp)) {
					eqIp = ip;
				}
				sendHeartBeat();
			}
		}, 1000, 3000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancels and clears the task and unregisters the listener. lastRevTimeMills is left as it
	 * was, so isWorkingProperly can still return true for up to 6500 ms after the last reply.
	 */
	synchronized void stop() {
		if (shedule != null) {
			shedule.cancel(true);
			shedule = null;
		}
		equipment.removeEquipmentConfigChanngedListener(this);
	}

	/**
	 * One liveness probe, run by the scheduled task. A SUCCESS reply records the version and
	 * refreshes lastRevTimeMills. It also calls setConfig when a push is pending. A failed reply
	 * or a timeout is only logged.
	 */
	private void sendHeartBeat() {

		try {

			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			// Only the heartbeat sets this attribute; the other requests leave the sender at its
			// default.
			requestSender.setAttribute("send.attempt.times", 2);
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "heartbeat");
			requestSender.setHeader("synTime", "5000");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));

			requestSender.doRequest(new SendCallback() {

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
					// The reply wait matches the 3000 ms period of the schedule.
					return 3000;
				}

				@Override
				public void doReceiver(Receiver r, int code) throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						version = r.getHeaderValue("version");
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						// The flag is cleared before setConfig runs, so a second heartbeat reply
						// that arrives while the push is in flight does not start another one;
						// each setConfig failure path sets it again, so the next heartbeat
						// retries.
						if (needSetConfig) {
							needSetConfig = false;
							setConfig();
						}
					} else {
						// A non-SUCCESS reply leaves lastRevTimeMills unchanged, so repeated
						// failures make the link stale after 6500 ms.
						ServiceLog.getLog().warn(eqIp + ": fail to keep conntion! cause: " + r.getHeaderValue("respMsg"));
					}
				}
			});

		} catch (IOException e) {
			ServiceLog.getLog().warn(eqIp + ": send heart beat error: " + e.getMessage());
		}
	}

	/**
	 * Returns null while the link is stale, even if an older version string is still stored.
	 */
	public String getVersion() {
		if (this.isWorkingProperly()) {
			return version;
		}
		return null;
	}

	/**
	 * Builds a map of every config entry that has a non-empty value, except ip, qrcode_content and
	 * display_qrcode. It sends the map as the serialized JSON body of a setDisplayConfig request.
	 * Example: ip=…, volume_size=5, display_qrcode=1 and an empty foo give a body that holds only
	 * volume_size=5. The future gets true or false from respCode.
	 */
	private OperationFuture<Boolean> setConfig() {

		final OperationFutureHandler<Boolean> f = ServiceUtil.getServiceContext().createOperationFuture();

		try {
			String qrcode_content = "qrcode_content";
			String display_qrcode = "display_qrcode";

			Map<String, String> configMap = new HashMap<String, String>();

			EquipmentConfig config1 = equipment.getEquipmentConfig();
			Enumeration<String> enus = config1.getConfigKeys();
			String configIp = "ip";
			while (enus.hasMoreElements()) {
				String configKey = enus.nextElement();
				String value = config1.getConfigValue(configKey);
				// Keys whose value is null or empty are left out, so a value cleared locally is
				// not sent to the device.
				if (value == null || value.length() <= 0) {
					continue;
				}

				if (configIp.equals(configKey)) {
					continue;
				}
				if (qrcode_content.equals(configKey)) {
					continue;
				}
				if (display_qrcode.equals(configKey)) {
					continue;
				}

				configMap.put(configKey, value);
			}

			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "setDisplayConfig");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
			// getBytes("UTF-8") declares UnsupportedEncodingException; like any other exception
			// thrown here, it lands in the catch below.
			byte[] data = GsonBuilder.create().toJson(configMap).getBytes("UTF-8");
			requestSender.setSendData(data);

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					// Every failure path (send error, timeout, non-SUCCESS reply, thrown
					// exception) sets needSetConfig, so the next successful heartbeat retries the
					// push.
					needSetConfig = true;
					ServiceLog.getLog().warn(eqIp + ": send config data error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						needSetConfig = false;
						lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						f.setResult(true);
					} else {
						needSetConfig = true;
						ServiceLog.getLog()
								.warn(eqIp + ": fail to set reomote config! cause: " + r.getHeaderValue("respMsg"));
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

	/**
	 * Empty text or a non-positive displayTimes completes with 1 and sends nothing. position 1
	 * fills line1 and 2 fills line2; any other value, such as 0, 3 or -1, fills line3.
	 */
	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, String text) {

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

		if (position == 1) {
			line1 = text;
		} else if (position == 2) {
			line2 = text;
		} else {
			line3 = text;
		}

		return this.displayAndPlay(null, null, displayTimes, line1, line2, line3, null);
	}

	/**
	 * Takes at most the first three entries, and extra entries are ignored. A null or empty array
	 * leaves every line null, which displayAndPlay sends as a clearDisplay event. Unlike the
	 * positional overload, displayTimes is not checked here.
	 */
	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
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

		return this.displayAndPlay(null, null, displayTimes, line1, line2, line3, null);
	}

	/**
	 * The display_qrcode config value as an int, or 0 when it is absent.
	 */
	@Override
	public int getDisplayQrCodeType() {
		Integer codeType = this.equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
		if (codeType != null) {
			return codeType;
		}
		return 0;
	}

	@Override
	public String getDisplayStaticQrCodeContent() {
		return this.equipment.getEquipmentConfig().getConfigValue("qrcode_content");
	}

	/**
	 * The single path for text, QR, clear and voice output. It builds one displayAndPlay request
	 * whose headers include only the parts that are non-null. The future gets 0 for a SUCCESS
	 * reply, 1 for any other reply, and an exception on a send error, a 6000 ms timeout or a
	 * thrown exception.
	 */
	public OperationFuture<Integer> displayAndPlay(String qrCodeContent, String displayId, int displaySecs,
			String line1, String line2, String line3, String playText) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		try {

			if (!this.isWorkingProperly()) {
				f.setException(new IOException("Not connected"));
				return f;
			}

			// A volume_size of 0 mutes the unit: the voice text is dropped. If no line is left to
			// show either, the call completes with 0 and nothing is sent.
			if (playText != null && playText.length() > 0) {
				Integer volume = this.equipment.getEquipmentConfig().getConfigIntValue("volume_size");
				if (volume != null && volume == 0) {
					playText = null;
					if (line1 == null && line2 == null && line3 == null) {
						f.setResult(0);
						return f;
					}
				}
			}

			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "displayAndPlay");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
			// QR content takes precedence over everything else. Only when all three lines and the
			// voice are null is the event clearDisplay. Example: clearDisplay("a", 5) sends
			// clearDisplay with displaySecs 5 and displayId "a". A muted call that still has line1
			// sends displayMessage.
			if (qrCodeContent != null && qrCodeContent.length() > 0) {
				requestSender.setHeader("eventType", "displayQrCode");
			} else if (line1 == null && line2 == null && line3 == null && playText == null) {
				requestSender.setHeader("eventType", "clearDisplay");
			} else {
				requestSender.setHeader("eventType", "displayMessage");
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

			// getLocale yields "zh_CN" here, the language code and country code joined by an
			// underscore.
			Locale locale = getLocale();
			String lan = locale.getLanguage() + "_" + locale.getCountry();
			requestSender.setHeader("locale", lan);
			if (playText != null) {
				requestSender.setHeader("voice", playText);
			}

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog().warn(eqIp + ": send display data error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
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

	public static Locale getLocale() {
		return Locale.CHINA;
	}

	/**
	 * delaySecs travels as the displaySecs header of a clearDisplay event.
	 */
	public OperationFuture<Integer> clearDisplay(String displayId, int delaySecs) {
		return this.displayAndPlay(null, displayId, delaySecs, null, null, null, null);
	}

	/**
	 * Connected means that the last successful reply is at most 6500 ms old, a little over two
	 * 3000 ms heartbeat periods. Example: with a last reply at 10000, calls up to 16500 return
	 * true and calls from 16501 on return false. A stale result also sets needSetConfig, so the
	 * first heartbeat reply after an outage pushes the config again.
	 */
	@Override
	public boolean isWorkingProperly() {
		boolean connected = (ServiceUtil.getServiceContext().currentTimeMillis() - lastRevTimeMills) <= 6500;
		if (!connected) {
			this.needSetConfig = true;
		}
		return connected;
	}

	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		// Any change, to whichever keys, pushes the full filtered config at once, and the returned
		// future is discarded. Before the first heartbeat tick eqIp is null; InetSocketAddress
		// then throws IllegalArgumentException, which setConfig catches and turns into a pending
		// retry.
		this.setConfig();
	}

	/**
	 * Empty text completes with 1. A volume_size of 0 completes with 0 without sending anything.
	 * Otherwise a voice-only request goes out with displaySecs 0 and no lines.
	 */
	@Override
	public OperationFuture<Integer> play(String text) {

		if (text == null || text.length() == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(1);
			return h;
		}

		Integer volume = this.equipment.getEquipmentConfig().getConfigIntValue("volume_size");
		if (volume != null && volume == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		return this.displayAndPlay(null, null, 0, null, null, null, text);
	}

	/**
	 * Like the other static helpers, this one takes the IP directly, skips the isWorkingProperly
	 * check and leaves instance state such as lastRevTimeMills untouched. The future gets 0 for
	 * SUCCESS, 1 for any other reply, and an exception on error or after 6000 ms.
	 */
	public static OperationFuture<Integer> reStartApp(final String eqIp) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();

		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "reStartApp");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog().warn(eqIp + ": send restart app error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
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
	 * Same request and result pattern as reStartApp, with op rebootSystem.
	 */
	public static OperationFuture<Integer> rebootSystem(final String eqIp) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();

		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "rebootSystem");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog().warn(eqIp + ": send reboot system error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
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
	 * A timeout of zero or less becomes 5000 ms. On SUCCESS the result pairs the serial header, as
	 * key, with the version header, as value. A failed reply fails the future with an IOException
	 * carrying respMsg, rather than completing it with a code.
	 */
	public static OperationFuture<KeyValueEntry<String, String>> getVersion(final String eqIp, long timeoutMIlls) {
		final OperationFutureHandler<KeyValueEntry<String, String>> f = ServiceUtil.getServiceContext()
				.createOperationFuture();

		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "getVersion");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));

			final long lMills;

			if (timeoutMIlls <= 0) {
				lMills = 5000;
			} else {
				lMills = timeoutMIlls;
			}

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog()
							.warn(eqIp + ": send query version data error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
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
	 * picData goes out unchanged as the request body, with picTypeName and extension as headers.
	 * The timeout rule is the same as in getVersion: zero or less becomes 5000 ms. On success the
	 * result is the fixed pair SUCCESS/SUCCESS.
	 */
	public static OperationFuture<KeyValueEntry<String, String>> uploadPic(final String eqIp, String picTypeName,
			String extension, byte[] picData, long timeoutMIlls) {
		final OperationFutureHandler<KeyValueEntry<String, String>> f = ServiceUtil.getServiceContext()
				.createOperationFuture();

		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "uploadDisplayPic");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("picTypeName", picTypeName);
			requestSender.setHeader("extension", extension);

			requestSender.setSendData(picData);

			final long lMills;

			if (timeoutMIlls <= 0) {
				lMills = 5000;
			} else {
				lMills = timeoutMIlls;
			}

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog().warn(eqIp + ": send picture data error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(new KeyValueEntry<String, String>("SUCCESS", "SUCCESS"));
					} else {
						ServiceLog.getLog()
								.warn(eqIp + ": fail to upload picture! cause: " + r.getHeaderValue("respMsg"));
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
	 * Same timeout and result pattern as uploadPic, without a body; the device is told only the
	 * picTypeName to delete.
	 */
	public static OperationFuture<KeyValueEntry<String, String>> delDisplayPic(final String eqIp, String picTypeName,
			long timeoutMIlls) {
		final OperationFutureHandler<KeyValueEntry<String, String>> f = ServiceUtil.getServiceContext()
				.createOperationFuture();

		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "delDisplayPic");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("picTypeName", picTypeName);

			final long lMills;

			if (timeoutMIlls <= 0) {
				lMills = 5000;
			} else {
				lMills = timeoutMIlls;
			}

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog().warn(eqIp + ": delete picture error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
					if ("SUCCESS".equals(r.getHeaderValue("respCode"))) {
						f.setResult(new KeyValueEntry<String, String>("SUCCESS", "SUCCESS"));
					} else {
						ServiceLog.getLog()
								.warn(eqIp + ": fail to delete picture! cause: " + r.getHeaderValue("respMsg"));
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
	 * The device gets the path, port and crc to fetch from, and the notify fields are passed
	 * along. String.valueOf turns a null notifyId into the text "null", while notifyPath and
	 * extend are set as given. The future gets 0 for SUCCESS, 1 otherwise, and an exception on
	 * error or after 6000 ms.
	 */
	public static OperationFuture<Integer> downloadVideoByUrl(final String eqIp, String path, int httpPort, int crc,
			String notifyId, String notifyPath, String extend) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();

		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "downloadVideoByUrl");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("downloadPath", path);
			requestSender.setHeader("httpPort", String.valueOf(httpPort));
			requestSender.setHeader("crc", String.valueOf(crc));
			requestSender.setHeader("notifyId", String.valueOf(notifyId));
			requestSender.setHeader("notifyPath", notifyPath);
			requestSender.setHeader("extend", extend);

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog()
							.warn(eqIp + ": send download video request error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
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

	/**
	 * A SUCCESS reply with state "1" gives 0. Any other state, including a missing one, gives
	 * 10000. A non-SUCCESS reply gives 1. Send errors and the 6000 ms timeout fail the future.
	 */
	public static OperationFuture<Integer> upgradeByUrl(final String eqIp, String path, int httpPort,
			String upgrageVersion, int crc) {
		final OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();

		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getWlykDiplayUdpConnectionFactory()
					.createConnection(new InetSocketAddress(eqIp, port));
			RequestSender requestSender = conn.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "upgradeByUrl");
			requestSender.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("upgradeHttpPath", path);
			requestSender.setHeader("upgradeHttpPort", String.valueOf(httpPort));
			requestSender.setHeader("version", upgrageVersion);
			requestSender.setHeader("crc", String.valueOf(crc));

			requestSender.doRequest(new SendCallback() {

				@Override
				public void onException(Throwable cause) {
					ServiceLog.getLog()
							.warn(eqIp + ": send upgrage request error! cause: " + cause.getMessage());
					f.setException(cause);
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
				public void doReceiver(Receiver r, int code) throws Exception {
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

	/**
	 * Always false for this display.
	 */
	@Override
	public boolean isVerticalScreen() {
		return false;
	}

}
