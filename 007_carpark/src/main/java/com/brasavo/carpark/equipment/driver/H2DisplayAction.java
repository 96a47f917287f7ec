/*
 * Drives a multi-screen text display with a loudspeaker by building HPKDP706Packet commands,
 * handing each to the abstract send together with a response listener, and resolving an
 * OperationFuture when a reply with the matching command type arrives or the 3 s listener wait
 * ends. After start, a scheduled job runs every 2.5 s. It sends a heartbeat and, while replies
 * keep arriving, pushes the screen count, the clock, the advertisement texts and the volume, and
 * clears temporary messages once they expire. Configuration commands are serialized on
 * setconfigLock, and dynamic display state is guarded by displayLock. Subclasses supply the
 * transport and may change the LCD, address-logging and address-change behaviour.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.PacketHandleEquipmentAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.AppResponseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class H2DisplayAction extends PacketHandleEquipmentAction
		implements CarChannelDisplayAction, DynLoudspeakerAction, EquipmentConfigChanngedListener {
	/**
	 * Starts at -1 so that the first value handed out by getNextSendSequence is 0.
	 */
	protected AtomicInteger sequenceCouter = new AtomicInteger(-1);
	/**
	 * Counts consecutive non-zero or missing replies to the screen-count command;
	 * dosetConfigScreenCount gives up after two of them.
	 */
	protected volatile int needSendConfigScreenCountc = 0;
	/**
	 * Last screen count the device accepted or that was given up on. It starts at 0, so the first
	 * job run always sends the configured count.
	 */
	protected volatile int screenCount0 = 0;
	protected volatile long updateDatetimeMill = 0;
	protected volatile boolean needupdateTime = true;
	protected ScheduledFuture<?> schre;
	protected volatile long latestReceTimeMills;
	/**
	 * Cache of the advertisement value last stored on each of up to four screens, indexed by
	 * screen position minus one, so unchanged texts are not resent every tick.
	 */
	protected volatile String[] ad = new String[4];
	/**
	 * Serializes the blocking configuration commands (screen count, clock, advertisements) between
	 * the scheduled job and the config-change worker.
	 */
	protected Object setconfigLock = new Object();
	/**
	 * Volume level last confirmed by the device. Starting at -1 makes the first job run send the
	 * configured volume.
	 */
	protected volatile byte currentVolumeValue = -1;

	/**
	 * Cancels any previous periodic job before scheduling a new one, so calling start twice never
	 * leaves two heartbeat loops running.
	 */
	protected void start() {
		if (schre != null && !schre.isCancelled()) {
			schre.cancel(true);
		}
		schre = startTask();
		equipment.addEquipmentConfigChanngedListener(this);
	}

	/**
	 * Cancels the periodic job with interruption, so a job blocked in a future wait is
	 * interrupted, and stops receiving configuration change events.
	 */
	protected void stop() {
		if (schre != null) {
			schre.cancel(true);
		}
		equipment.removeEquipmentConfigChanngedListener(this);
	}

	/**
	 * Schedules doRunJob through the service context: first after 2000 ms, then every 2500 ms. Any
	 * exception thrown by a run is handled by JobTask.
	 */
	protected ScheduledFuture<?> startTask() {
		final ScheduledFuture<?> task = ServiceUtil.getServiceContext().schedule(new JobTask() {

			@Override
			protected void doRun() throws Exception {
				doRunJob();
			}
		}, 2000, 2500, TimeUnit.MILLISECONDS);
		return task;
	}

	/**
	 * Waits up to 4 s for the device reply while holding setconfigLock, so advertisement and clock
	 * updates queue behind it. A timeout lands in the catch block without counting as a failure,
	 * so the command is retried on the next tick.
	 */
	protected void dosetConfigScreenCount(int screenCount) {

		synchronized (setconfigLock) {
			try {
				if (isWorkingProperly()) {
					if (screenCount0 != screenCount) {
						Integer response = setConfigScreenCount(screenCount).get(4, TimeUnit.SECONDS);
						if (response != null && response == 0) {
							screenCount0 = screenCount;
							needSendConfigScreenCountc = 0;
						} else if (isWorkingProperly()) {
							needSendConfigScreenCountc++;
							if (needSendConfigScreenCountc >= 2) {
								screenCount0 = screenCount;
								needSendConfigScreenCountc = 0;
								ServiceLog.getLog().warn(getAddressInfo() + "设置屏行数失败！可能是不支持此命令导致");
							}
						}
					}
				}
			} catch (Exception ex) {
				ServiceLog.getLog().error(getAddressInfo() + ",设置屏的数量异常!" + ex.getMessage());
			}
		}
	}

	/**
	 * Reads keys x01, x02, … up to the display count and sums how many screens actually received
	 * new text.
	 */
	protected void setAd(Properties properties) {
		synchronized (setconfigLock) {
			int screenCount = getDisplayCount();
			int s = 0;
			for (int i = 1; i <= screenCount; i++) {
				s += setAd1(properties.getProperty("x0" + i), i);
			}
			// Sends the end-dynamic-display command only when at least one screen changed. It
			// waits at most 1 s, and any failure is ignored because the texts are already stored.
			if (s > 0) {
				try {
					finishDynamicDisplay().get(1L, TimeUnit.SECONDS);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The first character of adValue is a mode digit and the rest is the text. Mode 1 downloads
	 * the text; any other mode clears the cache slot so a later mode 1 value is sent again. Values
	 * of two characters or fewer are ignored: the bare "2" produced by getconfig for parking-space
	 * screens leaves the cache untouched. Returns 1 only when the device replied 0.
	 */
	protected int setAd1(String adValue, int position) {
		if (isWorkingProperly() && adValue != null && adValue.length() > 2) {
			int index = position - 1;
			if (adValue.startsWith("1")) {
				// Skips the send when the cached value is identical. Positions above four fall
				// outside the cache and are never sent.
				if (index >= 0 && index < ad.length && (ad[index] == null || !adValue.equals(ad[index]))) {
					String text = adValue.substring(1);
					try {
						Integer response;
						// On LCD devices, screens 2 and up store the text as default text with
						// command -40. Screen 1, and every screen on other devices, uses
						// displayContent with the advertisement flag set.
						if (isLCD()) {
							if (position > 1) {
								response = setDefaultText((byte) position, text).get(4, TimeUnit.SECONDS);
							} else {
								response = displayContent((byte) position, true, text, false, 10).get(4,
										TimeUnit.SECONDS);
							}
						} else {
							response = displayContent((byte) position, true, text, false, 10).get(4, TimeUnit.SECONDS);
						}
						if (response != null && response == 0) {
							// The cache is written only after a zero reply, so a failed or
							// timed-out download is retried on the next tick.
							ad[index] = adValue;
							return 1;
						} else {
							ServiceLog.getLog()
									.warn(getAddressInfo() + " 第" + position + "块屏下载广告语失败!  :" + text);
						}
					} catch (Exception ex) {
						ServiceLog.getLog().warn(
								getAddressInfo() + " 第" + position + "块屏下载广告语异常!  :" + ex.getMessage() + " , " + text);
					}
				}
			} else if (adValue.startsWith("2")) {// 取消广告播放
				if (index >= 0 && index < ad.length) {
					if (ad[index] != null) {
						ad[index] = null;
					}
				}
			} else {
				if (index >= 0 && index < ad.length) {
					if (ad[index] != null) {
						ad[index] = null;
					}
				}
			}
		}
		return 0;

	}

	/**
	 * Time in milliseconds until which the last normal (non-advertisement, non-parking) message
	 * should stay on screen; 0 means no pending expiry.
	 */
	protected volatile long diplayTime;
	/**
	 * Set whenever the device is found disconnected, so that the first healthy tick clears the
	 * dynamic display.
	 */
	protected boolean clearDynDisplay = true;

	/**
	 * The heartbeat is sent before the liveness check on every tick; its replies refresh
	 * latestReceTimeMills, which is what lets isWorkingProperly turn true again after an outage.
	 */
	protected void doRunJob() throws Exception {
		sendHeartBeat0();
		if (isWorkingProperly()) {
			int screenCount = getDisplayCount();
			dosetConfigScreenCount(screenCount);
			// Clock sync runs once after each (re)connection and then every 12 hours. The
			// timestamp is taken before the send too, so a failed attempt still records when it
			// happened.
			if (needupdateTime) {
				updateDatetimeMill = ServiceUtil.getServiceContext().currentTimeMillis();
				synchronized (setconfigLock) {
					try {
						Integer response = updateDisplayTime(null).get(4, TimeUnit.SECONDS);
						if (response != null && response == 0) {
							needupdateTime = false;
							updateDatetimeMill = ServiceUtil.getServiceContext().currentTimeMillis();
						} else {
							ServiceLog.getLog().warn(getAddressInfo() + ",更新时间失败!");
						}
					} catch (Exception ex) {
						ServiceLog.getLog().error(getAddressInfo() + ",更新时间异常!" + ex.getMessage());
					}
				}
			} else {
				if (ServiceUtil.getServiceContext().currentTimeMillis()
						- updateDatetimeMill >= TimeUnit.HOURS.toMillis(12)) {
					needupdateTime = true;
				}
			}
			// Rebuilds the advertisement properties from the current configuration on every tick;
			// setAd1 compares them with the cache, so only changes reach the device.
			setAd(getconfig());

			ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
					.getService(ApplicationService.class);
			Volume volume = applicationService.getVolume(equipment);
			if (volume != null) {
				byte volumeValue = getVolumeValue(volume);
				// Resent on every tick until setVolume0's completion listener records the
				// confirmed value in currentVolumeValue, so a device that never replies with 0
				// receives the command every 2.5 s.
				if (volumeValue != currentVolumeValue) {
					try {

						Integer response = setVolume0(volumeValue).get(4, TimeUnit.SECONDS);
						if (response == null || response != 0) {
							ServiceLog.getLog().warn(getAddressInfo() + ",设置音量大小失败!");
						}
					} catch (Exception ex) {
						ServiceLog.getLog().error(getAddressInfo() + ",设置音量大小异常!" + ex.getMessage());
					}
				}
			}

			synchronized (displayLock) {
				long lockUntil = diplayTime;
				// Clears when a disconnect was seen or the message time has passed. Example: a
				// display with displayTimes 10 sets diplayTime to now + 15000, so the first tick
				// more than 15 s later sends end-dynamic-display and drops the per-position locks.
				if (clearDynDisplay || (lockUntil > 0 && ServiceUtil.getServiceContext().currentTimeMillis() > lockUntil)) {
					clearDynDisplay = false;
					diplayTime = 0L;
					dispLayInfoTimeTable.clear();
					// Not waited on, so this tick does not block while holding displayLock.
					finishDynamicDisplay();
				}
			}

		} else {
			clearDynDisplay = true;
		}
	}

	/**
	 * Builds x01–x04 as a type digit followed by, for types 0 and 1, the configured text. Example:
	 * use 1, screen 2, display_position_2_free_type = 1, display_position_2_free_type1 = "Welcome"
	 * gives x02 = "1Welcome". Type 2 gives just "2".
	 */
	protected Properties getconfig() {
		Properties properties = new Properties();
		EquipmentConfig config = equipment.getEquipmentConfig();
		// Missing display_count means three screens, the same default as getDisplayCount.
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 3;
		}
		String x01 = null;
		String x02 = null;
		String x03 = null;
		String x04 = null;
		// Use 1 reads the "_free_type" keys with default type 1; use 2 reads the "_type" keys with
		// default type 2. Any other use yields empty properties, which later clears nothing and
		// sends nothing.
		if (equipment.getUse() == 1) {
			for (int i = 1; i <= display_count; i++) {
				byte showType = getconfigByteValue(config, "display_position_" + i + "_free_type", (byte) 1);
				String context = String.valueOf(showType);
				if (showType == 0x00 || showType == 0x01) {
					String text = config.getConfigValue("display_position_" + i + "_free_type" + showType);
					// An empty configured text falls back to a fixed default text, so types 0 and
					// 1 always produce more than the mode digit.
					if (text == null || text.length() == 0) {
						text = "车牌识别";
					}
					context += text;
				}
				// Only screens 1 to 4 are kept; a display_count above four adds no further keys.
				if (i == 1) {
					x01 = context;
				} else if (i == 2) {
					x02 = context;
				} else if (i == 3) {
					x03 = context;
				} else if (i == 4) {
					x04 = context;
				}
			}
		} else if (equipment.getUse() == 2) {
			for (int i = 1; i <= display_count; i++) {
				byte showType = getconfigByteValue(config, "display_position_" + i + "_type", (byte) 2);
				String context = String.valueOf(showType);
				if (showType == 0x00 || showType == 0x01) {
					String text = config.getConfigValue("display_position_" + i + "_type" + showType);
					if (text == null || text.length() == 0) {
						text = "车牌识别";
					}
					context += text;
				}
				if (i == 1) {
					x01 = context;
				} else if (i == 2) {
					x02 = context;
				} else if (i == 3) {
					x03 = context;
				} else if (i == 4) {
					x04 = context;
				}
			}
		}
		// Empty values are left out, so setAd sees a missing key as null and setAd1 ignores it.
		if (x01 != null && x01.length() > 0) {
			properties.setProperty("x01", x01);
		}
		if (x02 != null && x02.length() > 0) {
			properties.setProperty("x02", x02);
		}
		if (x03 != null && x03.length() > 0) {
			properties.setProperty("x03", x03);
		}
		if (x04 != null && x04.length() > 0) {
			properties.setProperty("x04", x04);
		}
		return properties;
	}

	/**
	 * Prefix for log messages; empty here.
	 */
	protected String getAddressInfo() {
		return "";
	}

	/**
	 * Falls back to the default when the config or the key is missing. Larger integers are
	 * truncated to their low byte, e.g. 257 becomes 1.
	 */
	protected byte getconfigByteValue(EquipmentConfig config, String key, byte defualtValue) {
		if (config == null) {
			return defualtValue;
		}
		Integer value = config.getConfigIntValue(key);
		if (value == null) {
			return defualtValue;
		}
		return value.byteValue();
	}

	/**
	 * Command -46 with subtype 0x03 carries the count in the second byte. The reply is recognized
	 * by the same command and subtype byte, which keeps it apart from volume replies that share
	 * command -46. The second reply byte, read unsigned, becomes the result, where 0 means
	 * accepted.
	 */
	public OperationFuture<Integer> setConfigScreenCount(int count) {
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {

				@Override
				public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
					if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
						HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
						if (packet.getCommandType() == -46) {
							if (packet.getData() != null && packet.getDataLength() > 1) {
								int type = packet.getData()[packet.getDataOffset()];
								if (type == 0x03) {
									result = packet.getData()[packet.getDataOffset() + 1] & 0xFF;
									return true;
								}
							}
						}
					}
					return false;
				}
			};
			listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -46);
			byte[] data = new byte[] { 0x03, (byte) count };
			sendAppPacket.setData(data);
			sendAppPacket.setDataLength(data.length);
			send(new SendEntry(sendAppPacket, listener, future));
		} catch (Exception ex) {
			future.setException(ex);
		}

		return future;
	}

	/**
	 * Sent without a listener or future; nothing waits for the reply. The reply only counts
	 * through preHandleAppPacket, which updates the liveness timestamp.
	 */
	protected void sendHeartBeat0() {
		HPKDP706Packet sendAppPacket = new HPKDP706Packet();
		sendAppPacket.setCommandType((byte) -2);
		sendAppPacket.setData(new byte[0]);
		send(new SendEntry(sendAppPacket, null, null));
	}

	/**
	 * Same packet as sendHeartBeat0, but any -2 reply completes the future with 0.
	 */
	public OperationFuture<Integer> sendHeartBeat() {
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {

				@Override
				public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
					if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
						HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
						if (packet.getCommandType() == -2) {
							result = 0;
							return true;
						}
					}
					return false;
				}
			};
			listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -2);
			sendAppPacket.setData(new byte[0]);
			send(new SendEntry(sendAppPacket, listener, future));
		} catch (Exception ex) {
			future.setException(ex);
		}
		return future;
	}

	/**
	 * Transport hook implemented by subclasses; it must deliver the packet and let the listener
	 * see incoming replies to resolve the future.
	 */
	protected abstract void send(SendEntry sendEntry);

	/**
	 * Bundles a packet with its optional reply listener and future for send. Fire-and-forget
	 * packets pass null for both.
	 */
	protected static class SendEntry {
		public HPKDP706Packet sendAppPacket;
		public AppResponseListener<Integer> l;
		public OperationFutureHandler<Integer> f;

		public SendEntry(HPKDP706Packet sendAppPacket, AppResponseListener<Integer> l, OperationFutureHandler<Integer> f) {
			this.sendAppPacket = sendAppPacket;
			this.l = l;
			this.f = f;
		}
	}

	/**
	 * A null datetime sends the current local time. Payload order is second, minute, hour, day,
	 * month (1–12), weekday (Sunday 0 to Saturday 6), two-digit year. The first reply byte, read
	 * unsigned, is the result.
	 */
	public OperationFuture<Integer> updateDisplayTime(Date datetime) {
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {

				@Override
				public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
					if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
						HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
						if (packet.getCommandType() == -44) {
							if (packet.getData() != null && packet.getDataLength() > 0) {
								result = packet.getData()[packet.getDataOffset()] & 0xFF;
								return true;
							}
						}
					}
					return false;
				}
			};
			listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
			Calendar calendar = Calendar.getInstance();
			if (datetime != null) {
				calendar.setTime(datetime);
			}
			int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			int moth = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);
			SimpleDateFormat df = new SimpleDateFormat("yy");

			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -44);
			byte[] data = new byte[] { (byte) sec, (byte) min, (byte) hour, (byte) day, (byte) moth, (byte) week,
					(byte) Integer.parseInt(df.format(calendar.getTime())) };
			sendAppPacket.setData(data);
			sendAppPacket.setDataLength(data.length);
			send(new SendEntry(sendAppPacket, listener, future));
		} catch (Exception ex) {
			future.setException(ex);
		}
		return future;
	}

	@Override
	protected void preHandleAppPacket(AppProtocolPacket receivePacket) throws Exception {
		latestReceTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
	}

	/**
	 * Command -42 with no payload; any -42 reply completes the future with 0 regardless of its
	 * contents.
	 */
	protected OperationFuture<Integer> finishDynamicDisplay() {
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {

				@Override
				public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
					if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
						HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
						if (packet.getCommandType() == -42) {
							result = 0;
							return true;
						}
					}
					return false;
				}
			};
			listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -42);
			sendAppPacket.setData(new byte[0]);
			send(new SendEntry(sendAppPacket, listener, future));
		} catch (Exception ex) {
			future.setException(ex);
		}
		return future;
	}

	/**
	 * Base devices are not LCD; this changes advertisement download, the display type byte and how
	 * display replies are matched.
	 */
	public boolean isLCD() {
		return false;
	}

	/**
	 * Per screen position, the time until which a normal message has priority over parking-space
	 * updates.
	 */
	protected Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();
	protected Object displayLock = new Object();

	/**
	 * Holds displayLock for the whole build-and-send, so lock times and diplayTime change together
	 * with the message order. displayTimes is counted in 1.5 s units: 10 gives 15 s.
	 */
	protected OperationFuture<Integer> displayContent(final byte position, boolean ad, final String text,
			final boolean sp, int displayTimes) {
		synchronized (displayLock) {
			final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
			try {
				long lockMills = ServiceUtil.getServiceContext().currentTimeMillis() + displayTimes * 1500;
				// Normal messages claim their screen until lockMills. Parking-space updates on
				// use-1 equipment are dropped while such a claim is still running, and the caller
				// gets an already completed future with 0.
				if (!ad) {
					if (!sp) {// 正常显示
						dispLayInfoTimeTable.put(Integer.valueOf(position), lockMills);
					} else {// 车位信息
						if (equipment.getUse() == 1) {
							Long lastShown = dispLayInfoTimeTable.get(Integer.valueOf(position));
							if (lastShown != null) {
								if (ServiceUtil.getServiceContext().currentTimeMillis() < lastShown.longValue()) {
									OperationFutureHandler<Integer> future1 = ServiceUtil.getServiceContext()
											.createOperationFuture();
									future1.setResult(Integer.valueOf(0));
									return future1;
								}
							}
						}
					}
				}
				AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {
					@Override
					public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
						if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
							HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
							if (packet.getCommandType() == -43) {
								if (packet.getData() != null && packet.getDataLength() > 0) {
									// LCD replies carry the screen index in the first byte and the
									// status in the third, so a reply for another screen is not
									// taken; other devices give the status in the first byte.
									if (isLCD()) {
										if (packet.getDataLength() < 3) {
											return false;
										}
										int receivedPosition = packet.getData()[packet.getDataOffset()];
										byte positionByte = (byte) (position - 1);
										if (positionByte != receivedPosition) {
											return false;
										}
										result = packet.getData()[packet.getDataOffset() + 2] & 0xFF;
									} else {
										result = packet.getData()[packet.getDataOffset()] & 0xFF;
									}
									return true;
								}
							}
						}
						return false;
					}
				};
				listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
				HPKDP706Packet sendAppPacket = new HPKDP706Packet();
				sendAppPacket.setCommandType((byte) -43);
				int offset = 0;
				// Fixed 114-byte buffer: one position byte, one type byte and up to 112 text
				// bytes. The length set on the packet limits what is sent.
				byte[] data = new byte[114];
				data[offset++] = (byte) (position - 1);
				String temp_text = text;
				if (temp_text == null) {
					temp_text = "";
				}
				int dlen = data.length - 2;
				// Limits the text to 112 bytes in GBK before encoding, and the copy below takes at
				// most that many bytes, so the buffer cannot be overrun.
				temp_text = ServiceUtil.getString(temp_text, dlen, "GBK");
				byte[] textBytes = temp_text.getBytes("GBK");
				byte type;
				// Advertisements use 'Q', LCD devices 'R', and other devices pick by byte length.
				// Example: "A12345" is 6 bytes and gets '%'; five Chinese characters take 10 GBK
				// bytes and get 'R'.
				if (ad) {
					type = 'Q';
				} else if (isLCD()) {
					type = 'R';
				} else {
					if (textBytes.length <= 8) {
						type = '%';
					} else {
						type = 'R';
					}
				}
				data[offset++] = type;
				if (textBytes.length < dlen) {
					dlen = textBytes.length;
				}
				System.arraycopy(textBytes, 0, data, offset, dlen);
				offset += dlen;
				sendAppPacket.setData(data);
				// Data length is 2 plus the text bytes actually copied, e.g. 8 for a 6-byte text.
				sendAppPacket.setDataLength(offset);
				send(new SendEntry(sendAppPacket, listener, future));
				// Only normal messages set the global expiry that doRunJob uses to clear the
				// display; advertisements and parking counts never expire this way.
				if (!sp && !ad) {
					diplayTime = ServiceUtil.getServiceContext().currentTimeMillis() + displayTimes * 1500;
				}
			} catch (Exception ex) {
				future.setException(ex);
			}
			return future;
		}
	}

	@Override
	public boolean isWorkingProperly() {
		boolean connected;
		if (ServiceUtil.getServiceContext().currentTimeMillis() - latestReceTimeMills < 6500) {
			connected = true;
		} else {
			connected = false;
			needupdateTime = true;
			clearDynDisplay = true;
		}
		return connected;
	}

	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
		// Fails fast when disconnected and completes with 0 when there is nothing to show or no
		// screen is configured for parking spaces.
		if (!isWorkingProperly()) {
			final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		if (remainSpaceMap == null || remainSpaceMap.isEmpty()) {
			final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		List<DisplaySpaceConfig> list = getSpaceCofigList();
		if (list == null || list.isEmpty()) {
			final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		OperationFuture<Integer> f = null;
		// Each configured screen shows its prefix followed by the count for its space type; types
		// missing from the map are skipped. Example: prefix P, space type "0", count 12 sends
		// "P12". Only the future of the last send is returned.
		for (DisplaySpaceConfig config : list) {
			Integer v = remainSpaceMap.get(config.spaceTypeNo);
			if (v == null) {
				continue;
			} else {
				f = displayContent((byte) config.screenIndex, false, config.spacefix + v, true, 100);
			}
		}
		if (f == null) {
			final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		return f;
	}

	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		List<DisplaySpaceConfig> spaceConfigs = getSpaceCofigList();
		if (spaceConfigs == null || spaceConfigs.isEmpty()) {
			return null;
		} else {
			Set<String> plateSet = new HashSet<String>();
			for (DisplaySpaceConfig c : spaceConfigs) {
				plateSet.add(c.spaceTypeNo);
			}
			return plateSet;
		}
	}

	/**
	 * One screen's parking-space setting: the 1-based screen index, the text shown before the
	 * number, and the space type number looked up in the remaining-space map.
	 */
	private static class DisplaySpaceConfig {
		int screenIndex;// 屏的标号，即第几块屏
		String spacefix;// 余位修饰
		String spaceTypeNo;
	}

	/**
	 * Use 1 needs the "_free_type" key explicitly set to 2, while use 2 treats a missing "_type"
	 * as 2, so every screen of use-2 equipment shows spaces unless configured otherwise. The space
	 * type defaults to "0", and the prefix has its own default. Returns null when no screen
	 * qualifies or for other uses.
	 */
	public List<DisplaySpaceConfig> getSpaceCofigList() {
		int screenCount = getDisplayCount();
		List<DisplaySpaceConfig> list = null;
		final EquipmentConfig config = equipment.getEquipmentConfig();
		if (equipment.getUse() == 1) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_free_type");
				if (displayType != null && displayType.intValue() == 2) {
					String spaceTypeNo = config.getConfigValue("display_position_" + i + "_free_type2");
					if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
						spaceTypeNo = "0";
					}
					String prefix = config.getConfigValue("display_position_" + i + "_free_type2_prefix");
					if (prefix == null || prefix.length() == 0) {
						prefix = "余位";
					}
					if (list == null) {
						list = new LinkedList<DisplaySpaceConfig>();
					}
					final DisplaySpaceConfig c = new DisplaySpaceConfig();
					c.screenIndex = i;
					c.spacefix = prefix;
					c.spaceTypeNo = spaceTypeNo;
					list.add(c);
				}
			}
			return list;
		} else if (equipment.getUse() == 2) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_type");
				if (displayType == null) {
					displayType = 2;
				}
				if (displayType.intValue() == 2) {
					String spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
					if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
						spaceTypeNo = "0";
					}
					String prefix = config.getConfigValue("display_position_" + i + "_type2_prefix");
					if (prefix == null || prefix.length() == 0) {
						prefix = "余位";
					}
					if (list == null) {
						list = new LinkedList<DisplaySpaceConfig>();
					}
					final DisplaySpaceConfig c = new DisplaySpaceConfig();
					c.screenIndex = i;
					c.spacefix = prefix;
					c.spaceTypeNo = spaceTypeNo;
					list.add(c);
				}
			}
			return list;
		}
		return list;
	}

	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		return null;
	}

	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		return this;
	}

	/**
	 * Chooses the day or night volume by comparing the current minute of the day with the day
	 * window, inclusive at both ends, then scales it by a tenth. Example: day 07:30–22:00 is
	 * 450–1320; at 23:00 (1380) the night volume 47 gives round(4.7) = 5. A null volume gives 5.
	 */
	protected byte getVolumeValue(Volume volume) {
		if (volume == null) {
			return 5;
		}
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		int minutes = hour * 60 + min;
		int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();
		boolean night;
		if (minutes >= begin && minutes <= end) {
			night = false;
		} else {
			night = true;
		}
		if (night) {
			return (byte) Math.round((volume.getNightVolume() / 10f));
		} else {
			return (byte) Math.round((volume.getDayVolume() / 10f));
		}
	}

	@Override
	public OperationFuture<Integer> setVolume(final Volume volume) {
		final byte volumeValue = getVolumeValue(volume);
		OperationFuture<Integer> f = setVolume0(volumeValue);
		if (volumeValue > 0) {
			f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				@Override
				public void waitCompleteTimeout() {
				}

				@Override
				public void operationComplete(OperationFuture<Integer> completed) {
					if (completed.getException() == null && completed.getResult() != null
							&& completed.getResult().intValue() == 0) {
						play("音量" + volumeValue);
					}
				}
			});
		}
		return f;
	}

	/**
	 * Command -46 with subtype 0x02; replies are matched on that subtype so they are not confused
	 * with screen-count replies. A confirmed 0 updates currentVolumeValue, which stops doRunJob
	 * from resending.
	 */
	protected OperationFuture<Integer> setVolume0(final byte volumeValue) {
		if (!isWorkingProperly()) {
			final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {
				@Override
				public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
					if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
						HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
						if (packet.getCommandType() == -46) {
							if (packet.getData() != null && packet.getDataLength() > 1) {
								int type = packet.getData()[packet.getDataOffset()];
								if (type == 0x02) {
									result = packet.getData()[packet.getDataOffset() + 1] & 0xFF;
									return true;
								}
							}
						}
					}
					return false;
				}
			};
			listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -46);
			byte[] data = new byte[] { 0x02, volumeValue };
			sendAppPacket.setData(data);
			sendAppPacket.setDataLength(data.length);
			send(new SendEntry(sendAppPacket, listener, future));
			future.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				@Override
				public void waitCompleteTimeout() {
				}

				@Override
				public void operationComplete(OperationFuture<Integer> completed) {
					if (completed.getException() == null && completed.getResult() != null
							&& completed.getResult().intValue() == 0) {
						H2DisplayAction.this.currentVolumeValue = volumeValue;
					}
				}
			});
		} catch (Exception ex) {
			future.setException(ex);
		}
		return future;

	}

	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				if (checkAddressChanged()) {
					synchronized (setconfigLock) {
						for (int i = 0; i < ad.length; i++) {
							ad[i] = null;
						}
					}
				}
				dosetConfigScreenCount(getDisplayCount());
				setAd(getconfig());
			}
		});
	}

	/**
	 * Subclass hook; here an address change is never reported, so config changes only resend texts
	 * that differ from the cache.
	 */
	protected boolean checkAddressChanged() {
		return false;
	}

	@Override
	public OperationFuture<Integer> play(String text) {
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {
				@Override
				public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
					if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
						HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
						if (packet.getCommandType() == -45) {
							if (packet.getData() != null && packet.getDataLength() > 0) {
								result = packet.getData()[packet.getDataOffset()] & 0xFF;
								return true;
							}
						}
					}
					return false;
				}
			};
			listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -45);
			if (text == null) {
				text = "";
			}
			byte[] data = text.getBytes("GB2312");
			sendAppPacket.setData(data);
			sendAppPacket.setDataLength(data.length > 114 ? 114 : data.length);
			send(new SendEntry(sendAppPacket, listener, future));
		} catch (Exception ex) {
			future.setException(ex);
		}
		return future;
	}

	@Override
	public OperationFuture<Integer> play(String text, Integer volume, PlayFinishCallback finishCallback) {
		return play(text);
	}

	@Override
	public boolean isSurpportFinishCallback() {
		return false;
	}

	@Override
	public int getDisplayCount() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 3;
		}
		return display_count;
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, String text) {
		return displayContent((byte) position, false, text, false, displayTimes);
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		OperationFuture<Integer> pf = null;
		if (texts != null && texts.length > 0) {
			int position = 1;
			for (String s : texts) {
				if (s != null && s.length() > 0) {
					pf = display(displayTimes, position, s);
					position++;
				}
			}
			return pf;
		}
		return pf;
	}

	@Override
	public int getDisplayQrCodeType() {
		Integer codeType = equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
		if (codeType != null) {
			return codeType;
		}
		return 0;
	}

	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
		handler.setResult(1);
		return handler;
	}

	@Override
	public boolean isSupportTrafficLights() {
		return false;
	}

	/**
	 * Hands out values 0–255 in a cycle. Example: at 255 the next increment gives 256, which
	 * resets the counter to -1 under the lock, and the loop increments again to 0. The lock
	 * re-checks the value, so concurrent callers reset it only once.
	 */
	protected int getNextSendSequence() {
		int MaxSeq = 255;
		int seq;
		while ((seq = sequenceCouter.incrementAndGet()) > MaxSeq) {
			synchronized (sequenceCouter) {
				int current = sequenceCouter.get();
				if (current > MaxSeq) {
					sequenceCouter.set(-1);
				}
			}
		}
		return seq;
	}

	/**
	 * Command -40 with the 0-based screen index followed by up to 113 bytes of GBK text; an empty
	 * text sends the index alone. A reply counts only when its first byte is the same index, and
	 * its second byte, read unsigned, becomes the result.
	 */
	protected OperationFuture<Integer> setDefaultText(final byte position, String text) {
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			byte[] datB;
			if (text == null || text.length() == 0) {
				datB = new byte[0];
			} else {
				text = ServiceUtil.getString(text, 113, "GBK");
				datB = text.getBytes("GBK");
			}
			AppResponseListener<Integer> listener = new AppResponseListener<Integer>(future) {
				@Override
				public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket) {
					if (receivePacket != null && receivePacket instanceof HPKDP706Packet) {
						HPKDP706Packet packet = (HPKDP706Packet) receivePacket;
						if (packet.getCommandType() == -40) {
							if (packet.getData() != null && packet.getDataLength() > 1) {
								byte index = (byte) (position - 1);
								if (index == packet.getData()[packet.getDataOffset()]) {
									result = packet.getData()[packet.getDataOffset() + 1] & 0xFF;
									return true;
								}
							}
						}
					}
					return false;
				}
			};
			listener.setWaitTimeout(3000, TimeUnit.MILLISECONDS);
			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -40);
			int offset = 0;
			byte[] data = new byte[datB.length + 1];
			data[offset++] = (byte) (position - 1);
			if (datB.length > 0) {
				System.arraycopy(datB, 0, data, offset, datB.length);
			}
			sendAppPacket.setData(data);
			sendAppPacket.setDataLength(data.length);
			send(new SendEntry(sendAppPacket, listener, future));
		} catch (Exception ex) {
			future.setException(ex);
		}
		return future;
	}

	@Override
	public OperationFuture<Integer> displayQrCode(int displaySec, String qrContent, String lineMsg) {
		final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			if (displaySec < 5) {
				qrContent = null;
			}
			byte[] datB;
			if (qrContent == null || qrContent.length() == 0) {
				datB = new byte[0];
			} else {
				datB = qrContent.getBytes();
			}
			if (datB.length > 110) {
				future.setResult(1);
				return future;
			}
			HPKDP706Packet sendAppPacket = new HPKDP706Packet();
			sendAppPacket.setCommandType((byte) -39);
			int offset = 0;
			byte[] data = new byte[datB.length + 4];
			data[offset++] = 1;
			data[offset++] = 0;
			data[offset++] = 0;
			data[offset++] = 0;
			if (datB.length > 0) {
				System.arraycopy(datB, 0, data, offset, datB.length);
			}
			sendAppPacket.setData(data);
			sendAppPacket.setDataLength(data.length);
			send(new SendEntry(sendAppPacket, null, future));
		} catch (Exception ex) {
			future.setException(ex);
		}
		return future;
	}

	@Override
	public String getDisplayStaticQrCodeContent() {
		return equipment.getEquipmentConfig().getConfigValue("qrcode_content");
	}
}
