/*
 * Drives a car-channel LED display that also speaks, shows QR codes and switches a traffic light,
 * reaching it only as RS485 frames sent through the parent camera's UART action. start() schedules
 * a job that calls connectIfNotConnected1 every 5 seconds. That method sets the camera's serial
 * port once, syncs the display clock hourly, pushes changed configuration, corrects the volume and
 * clears expired temporary text. Configuration is built into a ConfigParam and compared field by
 * field with a static per-equipment-number record of what was last accepted, so only changed
 * fields are sent. Every command method builds its frame with toSendBytes, sends it through doSend
 * and hands the OperationFuture back to its caller.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.PacketHandleEquipmentAction;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionA1;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFuture.CompleteListener;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class QTCKhannelDisplayAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction,
		CarparkLoudspeakerAction, DynLoudspeakerAction, EquipmentConfigChanngedListener {

	/**
	 * Last configuration each display accepted, keyed by equipment number and shared by all
	 * instances; removing an entry makes the next sync resend every non-empty field.
	 */
	private static ConcurrentHashMap<String, ConfigParam> synConMap = new ConcurrentHashMap<String, QTCKhannelDisplayAction.ConfigParam>();

	/**
	 * Periodic connect job; start() replaces it and stop() cancels it.
	 */
	private ScheduledFuture<?> shedule;
	/**
	 * True once the camera accepted the serial parameters; cleared when the camera action is
	 * unavailable, so they are sent again after a reconnect.
	 */
	private boolean checkSeriaSetingok = false;
	/**
	 * Lets only one configuration check or sync run at a time; it is released in the sync worker's
	 * finally block, or right away when nothing differs.
	 */
	private AtomicBoolean checkingConfig = new AtomicBoolean(false);
	/**
	 * Time of the last non-space text per 1-based position, used by display0 to hold back
	 * remaining-space updates for 15 seconds.
	 */
	private Hashtable<Integer,Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();
	private Object displayLock = new Object();
	/**
	 * Time when the next clock sync is due; it starts at 0, so the first connected pass syncs the
	 * clock.
	 */
	private long nextExeSynTimeMills;
	private AtomicInteger sequence = new AtomicInteger(0);
	/**
	 * Protocol version seen on the previous pass; 0 until the first pass records one.
	 */
	private int protocolVersion;

	public QTCKhannelDisplayAction(Equipment equipment, EquipmentDriver driver) {
		this.setEquipment(equipment);
		this.setDriver(driver);
	}

	/**
	 * Cancels any earlier job, then runs the connect pass first after 2000 ms and then every 5000
	 * ms. Catching Throwable turns each failed pass into a log entry. The config listener is added
	 * here and removed in stop().
	 */
	synchronized void start() {
		if (shedule != null && !shedule.isCancelled()) {
			shedule.cancel(true);
		}
		shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {

			@Override
			protected void doRun() throws Exception {
				try {
					connectIfNotConnected1();
				} catch (Throwable ex) {
					ServiceLog.getLog().error("连接显示屏[" + equipment.getName() + "]异常", ex);
				}
			}

		}, 2000, 5000, TimeUnit.MILLISECONDS);

		this.equipment.addEquipmentConfigChanngedListener(this);

	}

	synchronized void stop() {
		if (shedule != null) {
			shedule.cancel(true);
		}
		// Read once into a local because the field is volatile and lightGreen may replace it
		// concurrently.
		ScheduledFuture<?> greenShedule0 = greenShedule;
		if (greenShedule0 != null) {
			greenShedule0.cancel(true);
			greenShedule = null;
		}
		this.equipment.removeEquipmentConfigChanngedListener(this);

	}

	/**
	 * Returns the parent only when it is a CameraUartAction that reports working; callers treat
	 * null as "device not connected".
	 */
	protected CameraUartAction getWorkingCameraUartAction() {
		EquipmentAction action = getParentEquipmentAction();
		if (action != null && action instanceof CameraUartAction && action.isWorkingProperly()) {
			return (CameraUartAction) action;
		}
		return null;
	}

	/**
	 * UART index from config, defaulting to 0; every send goes to this port.
	 */
	protected int getUatIndex() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer uatIndex = config.getConfigIntValue("uatIndex");
		if (uatIndex == null)
			uatIndex = 0;
		return uatIndex;
	}

	/**
	 * Wait time handed to sendNoResponseRS485Data for each frame.
	 */
	private static final long waitNorsponseMills = 100;

	/**
	 * 组包，序号递增并取 256 的余数
	 */
	private byte[] toSendBytes(byte cmd, byte... data) {
		// Each frame gets the next counter value reduced to one byte, e.g. the 300th frame carries
		// 300 % 256 = 44.
		int x = Math.abs(sequence.incrementAndGet()) % 256;
		byte seq = (byte) x;
		// Every frame built through toSendBytes carries 0x80 in this slot.
		byte bn = (byte) (0x80);
		return toSendBytes0(seq, bn, cmd, data);
	}
	
	/**
	 * Frame layout: two header bytes, seq, bn, cmd, big-endian 16-bit payload length, payload, two
	 * CRC bytes and one trailer byte, so the size is 10 + payload length. Version 2 uses AA 55 …
	 * AF, and any other version uses FF 22 … F2. Example: 0xD6 with no payload gives 10 bytes with
	 * length 00 00.
	 */
	private byte[] toSendBytes0(byte seq, byte bn, byte cmd, byte... data) {
		// 组包
		int version = getProtocolVersion();
		int len = data.length;
		byte[] sendBytes = new byte[10 + len];

		int index = 0;
		sendBytes[index++] = version == 2 ? (byte) 0xAA : (byte) 0xFF ;
		sendBytes[index++] = version == 2 ? (byte) 0x55 : (byte) 0x22 ;
		sendBytes[index++] = seq;
		sendBytes[index++] = bn;
		sendBytes[index++] = cmd;
		// Only the low 16 bits of the length fit; high byte first.
		sendBytes[index++] = (byte) (len >> 8);
		sendBytes[index++] = (byte) len;

		for (byte b : data) {
			sendBytes[index++] = b;
		}
		// Total length minus 6 starting at index 3 covers bn, cmd, both length bytes and the
		// payload. Header, seq, CRC and trailer are left out; the CRC and trailer slots are still
		// zero at this point anyway.
		int crc = CRC16(sendBytes, 3, sendBytes.length - 6);
		// CRC is written high byte first; only its low 16 bits reach the frame.
		sendBytes[index++] = (byte) (crc >> 8);
		sendBytes[index++] = (byte) crc;
		sendBytes[index++] = version == 2 ? (byte) 0xAF : (byte) 0xF2 ;
		return sendBytes;

	}

	
	/**
	 * Bitwise CRC with polynomial 0x8005 and initial value 0, reading each byte most significant
	 * bit first. For every bit the register shifts left, is XORed with the polynomial if its top
	 * bit was set, and is XORed again if the data bit is 1. The register is an unmasked int, so
	 * bits above 16 can build up; the caller keeps only bits 0 to 15.
	 */
	private static int CRC16(byte[] ptr, int offset, int len) {

		int i, index = offset;
		int crc = 0x0000;
		int _0x8005 = 0x8005; // （CRC-16 polynomial）

		while (len-- > 0) {
			for (i = 0x80; i != 0; i /= 2) {
				if ((crc & 0x8000) != 0) {
					crc *= 2;
					crc ^= _0x8005;
				} else
					crc *= 2;
				if ((ptr[index] & i) != 0)
					crc ^= _0x8005;
			}
			index++;
		}
		return crc;
	}

	/**
	 * Runs on the scheduled thread and blocks on device replies: serial setup for up to 8 s, then
	 * the clock sync for up to 5 s, then an optional config check, volume update and clearing of
	 * temporary text. Each stage depends on the camera action found here being usable.
	 */
	public void connectIfNotConnected1() {
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			if (checkSeriaSetingok) {  //相机断开
        		checkSeriaSetingok = false;
        	}
			return;
		}

		if (!checkSeriaSetingok) {
			// 设置串口参数
			EquipmentConfig config = equipment.getEquipmentConfig();
			Integer uatIndex = config.getConfigIntValue("uatIndex");
			if (uatIndex == null)
				uatIndex = 0;
			// Fixed serial settings: 9600 baud, 8 data bits, 1 stop bit, no parity, no flow
			// control, screen_mode 2, on the configured UART index.
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("uatIndex", uatIndex);
			param.put("dataBits", 8);
			param.put("baudRate", 9600);
			param.put("stopBits", 1);
			param.put("screen_mode", 2);
			param.put("parity", "PARITY_NONE");
			param.put("flowControl", "NONE");
			@SuppressWarnings("unchecked")
			OperationFuture<Integer> operf = action.setSerialIfNeed(param);
			try {
				Integer ok = (Integer) operf.get(8, TimeUnit.SECONDS);
				// A null or non-zero result leaves the flag false, so the next tick, 5 seconds
				// later, tries the serial setup again.
				if (ok == null || ok != 0) {
					return;
				}
				checkSeriaSetingok = true;
			} catch (Exception ex) {
				LogUtil.getLog().warn(ex.getMessage());
				return;
			}

		}

		
		if (!checkSeriaSetingok)
			return;

		// If the configured protocol version changes, the synced record is dropped so all
		// configuration is resent in the new frame format.
		int version1 = getProtocolVersion();
		if(protocolVersion == 0) {
			protocolVersion = version1;
		}else if(version1 != protocolVersion) {
			synConMap.remove(equipment.getEquipmentNo());
			protocolVersion = version1;
		}		
		
		// 检测设备 校准时间
		long currntMills = ServiceUtil.getServiceContext().currentTimeMillis();
		// Clock payload in order: second, minute, hour, day, month, weekday, year. The year is
		// counted from 2000 and floored at 0, and the weekday is Sunday=0 (DAY_OF_WEEK 1..7 minus
		// 1, so Wednesday gives 3).
		if (currntMills > nextExeSynTimeMills) {
			Calendar cl = Calendar.getInstance();
			int year = cl.get(Calendar.YEAR) - 2000;
			if (year < 0)
				year = 0;
			int month = cl.get(Calendar.MONTH) + 1;
			int day = cl.get(Calendar.DAY_OF_MONTH);
			int hour = cl.get(Calendar.HOUR_OF_DAY);
			int minus = cl.get(Calendar.MINUTE);
			int sec = cl.get(Calendar.SECOND);
			int week = cl.get(Calendar.DAY_OF_WEEK) - 1;

			byte data[] = new byte[] { (byte) sec, (byte) minus, (byte) hour, (byte) day, (byte) month, (byte) week,
					(byte) year };

			byte[] sendData = toSendBytes((byte) 0xD4, data);
			OperationFuture<Integer> op = doSend(action, sendData);
			try {
				// On success the next sync is due in 60 minutes; on failure or timeout the due
				// time stays as it was, so the next tick tries again.
				Integer a = op.get(5000, TimeUnit.MILLISECONDS);
				if (a != null && a == 0) { // 成功
					nextExeSynTimeMills = currntMills + TimeUnit.MINUTES.toMillis(60); // 60分钟校准一次
				} else {
					ServiceLog.getLog().warn("设置屏参数失败");
				}
			} catch (Exception ex) {
				ServiceLog.getLog().warn("设置屏参数异常：原因:" + ex.getMessage());
			}
		}

		// 配置参数
		if (!isWorkingProperly())// 不可用了
			return;

		// lastCheckConfigMills changes only after a sync worker finishes, so once a minute has
		// passed, ticks with no differences keep calling checkConfig.
		if ((ServiceUtil.getServiceContext().currentTimeMillis() - lastCheckConfigMills) >= (1000 * 60)) {
			checkConfig();
		}

		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
				.getService(ApplicationService.class);
		// The first volume value computed is only recorded, not sent. Later ticks send a differing
		// value, and setVolume0 stores it only if the device returns 0, so a failure is retried on
		// the next tick.
		Volume volume = applicationService.getVolume(this.equipment);
		if (volume != null) {
			byte v = getVolumeValue(volume);
			if (currentVolumeValue == -1) {// 没有更新
				currentVolumeValue = v;
			} else {
				if (v != currentVolumeValue) {
					try {
						Integer t = this.setVolume0(action, v).get(4, TimeUnit.SECONDS);
						if (t == null || t != 0)
							ServiceLog.getLog().warn(equipment.getName() + "," + "设置音量大小失败!");
					} catch (Exception ex) {
						ServiceLog.getLog().error(equipment.getName() + "," + "设置音量大小异常!" + ex.getMessage());
					}
				}
			}
		}

		// Takes a snapshot of the deadline so the listener clears only that deadline. If display0
		// sets a newer one before the finish command completes, the newer one survives.
		Long a = diplayTime;
		if (clearDynDisplay // 需要清除临时显示
				// 或者超时
				|| (a != null && ServiceUtil.getServiceContext().currentTimeMillis() > a)) {
			// Sent when a clear was requested (initially, or after a disconnect) or when the
			// temporary text's deadline has passed. Both flags are reset only when the device
			// returns 0.
			finishDynamicDisplay(action).addCompleteListener(new CompleteListener<Integer>() {

				@Override
				public void operationComplete(OperationFuture<Integer> futrue) {
					if (!futrue.isCancelled()) {
						if (futrue.getException() != null) {
							ServiceLog.getLog()
									.error(getEquipment().getName() + ", 终止显示临时信息 异常!" + futrue.getException().getMessage());
						} else {
							if (futrue.getResult() != null && futrue.getResult() == 0) {
								if (clearDynDisplay) {
									clearDynDisplay = false;
								}
								if (a != null && a == diplayTime) {
									diplayTime = null;
								}

							} else {
								ServiceLog.getLog().warn(getEquipment().getName() + ", 终止临时显示信息 失败!");
							}
						}
					}
				}

				@Override
				public void waitCompleteTimeout() {

				}

			});

		}

	}

	/**
	 * Read from config for every frame; only the string "2" selects version 2, and null, empty or
	 * any other value gives 1.
	 */
	private int getProtocolVersion(){
		String protocolVersion0 = equipment.getEquipmentConfig().getConfigValue("protocol_version");
		if(protocolVersion0!= null && protocolVersion0.length() >0) {
			if("2".equals(protocolVersion0)){
				return 2;
			}
		}
		return 1;
	}
	
	
	private OperationFuture<Integer> doSend(CameraUartAction action, byte[] sendBytes) {
		return action.sendNoResponseRS485Data(getUatIndex(), sendBytes, waitNorsponseMills);
	}

	/**
	 * Finish command 0xD6 with an empty payload; it ends the temporary text sent by display0.
	 */
	protected OperationFuture<Integer> finishDynamicDisplay(CameraUartAction action) {
		return this.doSend(action, toSendBytes((byte) 0xD6));
	}

	/**
	 * Uses command 0xD2, the same command doSynConfig uses for config fields, with a payload of 2
	 * followed by the level. currentVolumeValue follows the device only when it returns 0.
	 */
	protected OperationFuture<Integer> setVolume0(CameraUartAction action, byte volumeValue) {
		OperationFuture<Integer> op = doSend(action,
				toSendBytes((byte) 0xD2, (byte) 2, volumeValue));
		op.addCompleteListener(new CompleteListener<Integer>() {

			@Override
			public void operationComplete(OperationFuture<Integer> da) {
				if (da.getException() == null) {
					if (da.getResult() != null && da.getResult() == 0) {
						currentVolumeValue = volumeValue;
					}
				}
			}

			@Override
			public void waitCompleteTimeout() {

			}
		});
		return op;
	}
	/**
	 * Volume level last confirmed by the device; -1 means none is known yet.
	 */
	protected volatile byte currentVolumeValue = -1;
	private volatile ScheduledFuture<?> greenShedule;
	/**
	 * Starts true so the first connected pass clears any temporary text; isWorkingProperly sets it
	 * again whenever the parent stops working.
	 */
	protected boolean clearDynDisplay = true;
	/**
	 * Time in ms after which temporary text should be cleared; null when there is nothing to
	 * clear.
	 */
	protected volatile Long diplayTime;

	/**
	 * Maps a configured color index to the device's color byte: displayType 0 uses the eight-entry
	 * table, and any other type knows only 0, 2 and 3. Indexes not listed give 0.
	 */
	private  byte getColorByte(int displayType, int colorType) {
		 byte r = 0;
		if (displayType == 0) { // 单色

			switch (colorType) {
			case 0:
				r = 0x07;
				break;
			case 1:
				r = 1 | 2 | 4 | 8;
				break;
			case 2:
				r = (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | 1;
				break;
			case 3:
				r = (1 << 5) | (1 << 4) | (1 << 3) | 8 | 16;
				break;
			case 4:
				r = (byte) ((1 << 5) | (1 << 4) | (1 << 3) | (1 << 7) | (1 << 6) | (1 << 4) | (1 << 3));
				break;
			case 5:
				r = (byte) ((1 << 7) | (1 << 6));
				break;
			case 6:
				r = (byte) ((1 << 7) | (1 << 6) | (1 << 2) | (1 << 1) | 1);
				break;
			case 7:
				r = (byte) ((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | 1);
				break;
			}

		} else {
			switch (colorType) {
			case 0:
				r = 0x00;
				break;
			
			case 2:
				r = 0x02;
				break;
			case 3:
				r = 0x01;
				break;
			}

		}
		return r;
	}
	
	/**
	 * Each byte[] field holds a whole 0xD2 payload whose first byte selects the parameter. The ad
	 * fields are the exception: they hold raw GBK text that doSynConfig wraps into a 0xD5 frame.
	 * Diff and sync both find fields by reflection, so any byte[] field added here is compared and
	 * sent automatically.
	 */
	static class ConfigParam {
		byte screenStyle[];
		byte screenType[];
		byte timeType[];
		byte actionType1[];
		byte actionType2[];
		byte actionType3[];
		byte actionType4[];

		byte colorType1[];
		byte colorType2[];
		byte colorType3[];
		byte colorType4[];

		byte ad1[];
		byte ad2[];
		byte ad3[];
		byte ad4[];

		/**
		 * Only a non-empty new value counts. Old {0x25,0x01} against new {0x25,0x00} is a change,
		 * but an empty new ad text is never a change, so it triggers no send.
		 */
		private static boolean isChanged(byte[] a, byte[] newA) {
			if (newA != null && newA.length > 0) {
				if (a == null || a.length == 0)
					return true;
				if (Arrays.equals(a, newA)) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}

		/**
		 * True as soon as any byte[] field differs; a null argument or a reflection failure gives
		 * false.
		 */
		public boolean isNeedRestEqConfig(ConfigParam newOther) {
			if (newOther == null) {
				return false;
			}
			Field[] fields = ConfigParam.class.getDeclaredFields();
			try {
				for (Field f : fields) {
					if (f.getType().equals(byte[].class)) {
						byte[] a = (byte[]) f.get(this);
						byte[] b = (byte[]) f.get(newOther);
						if (isChanged(a, b)) {
							return true;
						}
					}
				}
				return false;
			} catch (Exception e) {

			}
			return false;

		}
	}

	/**
	 * Builds the configuration the display should have; it reads positions up to display_count and
	 * leaves defaults in the rest.
	 */
	private ConfigParam getconfig() {
		ConfigParam p = new ConfigParam();

		EquipmentConfig config = equipment.getEquipmentConfig();
		// Position count defaults to 2 and is clamped to 1..4.
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null)
			display_count = 2;
		if (display_count < 1)
			display_count = 1;
		else if (display_count > 4)
			display_count = 4;

		Integer display_tyle = config.getConfigIntValue("display_tyle");
		if (display_tyle == null)
			display_tyle = 0;

		// The first byte is 0x05 + 0x0b = 0x10. The second is 2 when display_tyle is 1, otherwise
		// 1 with four positions and 0 with fewer.
		byte x10[] = new byte[] { 0x05 + 0x0b, 0x00 };
		if (display_tyle == 1) {
			x10[1] = 0x02;
		} else {
			if (display_count == 4) {
				x10[1] = 0x01;
			}
		}

		// Parameter 0x25 is 1 unless display_type is 0.
		byte x25[] = new byte[] { 0x25, 0x01 };
		Integer display_type = config.getConfigIntValue("display_type");
		if (display_type == null)
			display_type = 1;

		if (display_type == 0) { // 单色
			x25[1] = 0;
		}

		// One entry per position A–D; the third byte becomes 0x07 for show type 0 and 0x0f for
		// show type 3. Only one entry is chosen later as timeType.
		byte x27[][] = new byte[][] { //
				new byte[] { 0x27, 0x41, 0x00 }, new byte[] { 0x27, 0x42, 0x00 },
				new byte[] { 0x27, 0x43, 0x00 }, new byte[] { 0x27, 0x44, 0x00 } };

		// Action per position A–D, clamped to 0..2 below.
		byte x28[][] = new byte[][] { //
				new byte[] { 0x28, 0x41, 0x00 }, // 1
				new byte[] { 0x28, 0x42, 0x00 }, // 2
				new byte[] { 0x28, 0x43, 0x00 }, // 3
				new byte[] { 0x28, 0x44, 0x00 } };// 4

		// Positions beyond display_count keep the color for index 0 of this display type.
		byte x0C[] = new byte[] { 0x0c, this.getColorByte(display_type, 0) };
		byte x0D[] = new byte[] { 0x0d, this.getColorByte(display_type, 0) };
		byte x0E[] = new byte[] { 0x0e, this.getColorByte(display_type, 0) };
		byte x0F[] = new byte[] { 0x0f, this.getColorByte(display_type, 0) };
		byte colorBytes[][] = new byte[][] { x0C, x0D, x0E, x0F };

		// Empty ad payloads count as unchanged, so unused positions send no text.
		byte adBytes[][] = new byte[][] { new byte[0], new byte[0], new byte[0], new byte[0] };

		// Use 1 reads the "_free_type" keys with show type defaulting to 1; use 2 reads "_type",
		// "_color1" and "_action1" with show type defaulting to 2. Any other use keeps all
		// defaults.
		if (equipment.getUse() == 1) {
			for (int i = 1; i <= display_count; i++) {
				Integer colorType = config.getConfigIntValue("display_position_" + i + "_color");
				if (colorType == null)
					colorType = 0;

				Integer showType = config.getConfigIntValue("display_position_" + i + "_free_type");
				if (showType == null)
					showType = 1;

				Integer actionType = config
						.getConfigIntValue("display_position_" + i + "_action");
				if (actionType == null)
					actionType = 0;

				if (actionType < 0)
					actionType = 0;
				else if (actionType > 2)
					actionType = 2;

				String adText = null;
				if (showType == 0) {
					adText = config
							.getConfigValue("display_position_" + i + "_free_type0");
					x27[i - 1][2] = 0x07;

				} else if (showType == 1) { // 广告信息
					adText = config
							.getConfigValue("display_position_" + i + "_free_type1");
				} else if (showType == 2) {// 余位 实时动态余位信息
					adText = null;
				} else if (showType == 3) {
					adText = null;
					x27[i - 1][2] = 0x0f;
				}
				byte adTextBytes[] = null;
				if (adText != null && adText.length() > 0) {
					// Text is limited to 88 bytes in GBK. If GBK is unavailable the ad stays empty
					// and is not sent.
					adText = ServiceUtil.getString(adText, 88, "GBK"); // 最多可显示44汉字 or 88个字节
					try {
						adTextBytes = adText.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
					}
				}
				if (adTextBytes != null)
					adBytes[i - 1] = adTextBytes;

				colorBytes[i - 1][1] = this.getColorByte(display_type, colorType);
				x28[i - 1][2] = actionType.byteValue();
			}

		} else if (equipment.getUse() == 2) {

			for (int i = 1; i <= display_count; i++) {
				Integer colorType = config.getConfigIntValue("display_position_" + i + "_color1");
				if (colorType == null)
					colorType = 0;

				Integer showType = config.getConfigIntValue("display_position_" + i + "_type");
				if (showType == null)
					showType = 2;

				Integer actionType = config
						.getConfigIntValue("display_position_" + i + "_action1");
				if (actionType == null)
					actionType = 0;

				if (actionType < 0)
					actionType = 0;
				else if (actionType > 2)
					actionType = 2;

				String adText = null;
				if (showType == 0) {
					adText = config
							.getConfigValue("display_position_" + i + "_type0");
					x27[i - 1][2] = 0x07;

				} else if (showType == 1) { // 广告信息
					adText = config
							.getConfigValue("display_position_" + i + "_type1");
				} else if (showType == 2) {// 余位 实时动态余位信息
					adText = null;
				} else if (showType == 3) {
					adText = null;
					x27[i - 1][2] = 0x0f;
				}
				byte adTextBytes[] = null;
				if (adText != null && adText.length() > 0) {
					adText = ServiceUtil.getString(adText, 88, "GBK"); // 最多可显示44汉字 or 88个字节
					try {
						adTextBytes = adText.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
					}
				}

				if (adTextBytes != null)
					adBytes[i - 1] = adTextBytes;

				colorBytes[i - 1][1] = this.getColorByte(display_type, colorType);
				x28[i - 1][2] = actionType.byteValue();
			}

		}
		
		// Picks the first position marked 0x07 or 0x0f, otherwise position A. Example: positions 1
		// and 3 set to show types 0 and 3 give {0x27,0x41,0x07}.
		byte timeType[] = null; //同一个屏幕，本代码默认只使用一个组合显示模式
		for(int i=0; i<x27.length; i++){
			byte x1 = x27[i][2];
			if(x1 == 0x07 || x1 == 0x0f){
				timeType = x27[i];
				break;
			}
		}
		if(timeType ==null)
			timeType = x27[0];

		p.screenStyle = x10;
		p.screenType = x25;
		p.timeType = timeType;
		p.actionType1 = x28[0];
		p.actionType2 = x28[1];
		p.actionType3 = x28[2];
		p.actionType4 = x28[3];
		p.colorType1 = colorBytes[0];
		p.colorType2 = colorBytes[1];
		p.colorType3 = colorBytes[2];
		p.colorType4 = colorBytes[3];
		p.ad1 = adBytes[0];
		p.ad2 = adBytes[1];
		p.ad3 = adBytes[2];
		p.ad4 = adBytes[3];

		return p;
	}

	/**
	 * Set when a sync worker finishes; the connect loop uses it to space out checks by a minute.
	 */
	private volatile long lastCheckConfigMills;

	/**
	 * The comparison runs on the caller's thread and sending runs on the work pool. While a sync
	 * is in progress, other calls return at once, and the change is picked up by a later check.
	 */
	private void checkConfig() {
		if (!isWorkingProperly())
			return;

		if (checkingConfig.compareAndSet(false, true)) {
			try {
				ConfigParam curentP = getconfig();
				ConfigParam synP = synConMap.get(equipment.getEquipmentNo());
				// A new equipment number starts from an empty record, so every non-empty field
				// differs and is sent.
				if (synP == null) {
					synP = new ConfigParam();
					synConMap.put(equipment.getEquipmentNo(), synP);
				}
				if (synP.isNeedRestEqConfig(curentP)) {
					// 同步配置
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

						@Override
						public void run() {
							try {
								doSynConfig(curentP);
							} catch (Throwable ex) {
								ServiceLog.getLog().warn("同步配置异常", ex);
							} finally {
								checkingConfig.set(false);
								lastCheckConfigMills = ServiceUtil.getServiceContext().currentTimeMillis();
							}

						}
					});
				} else {
					checkingConfig.set(false);
				}

			} catch (Throwable ex) {
				checkingConfig.set(false);
				ServiceLog.getLog().warn("检查配置异常:" + ex.getMessage());
			}
		}
	}

	/**
	 * Checks the record again because it may have changed since the check. It then sends each
	 * changed field as its own frame, waiting up to 5 s for each, and records a field only after
	 * the device returns 0. The first failure ends the pass, and the remaining fields wait for the
	 * next check.
	 */
	private void doSynConfig(final ConfigParam curentP) throws Throwable {
		ConfigParam synP = synConMap.get(equipment.getEquipmentNo());
		if (synP == null) {
			synP = new ConfigParam();
			synConMap.put(equipment.getEquipmentNo(), synP);
		}
		if (synP.isNeedRestEqConfig(curentP)) {
			if (!isWorkingProperly())
				return;

			CameraUartAction action = this.getWorkingCameraUartAction();
			if (action == null) {
				return;
			}

			int dpCount = getDisplayCount();

			byte D2 = (byte) 0xD2;
			byte D5 = (byte) 0xD5;

			String fName;
			byte[] a;
			byte[] b;
			byte[] sx;
			Field[] fields = ConfigParam.class.getDeclaredFields();

			String l3 = "3";
			String l4 = "4";
			String ad1 = "ad1";
			String ad2 = "ad2";
			String ad3 = "ad3";
			String ad4 = "ad4";

			byte cmd;
			byte[] data;
			for (Field f : fields) {
				if (f.getType().equals(byte[].class)) {
					a = (byte[]) f.get(synP);
					b = (byte[]) f.get(curentP);
					// Only non-empty values that differ from the record are sent.
					if (b != null && b.length > 0 && ConfigParam.isChanged(a, b)) {
						fName = f.getName();
						// 显示屏数量不大于 2 时，不需要配置第3、第4个屏
						if (!(fName.endsWith(l3) || fName.endsWith(l4)) || dpCount > 2) {
							cmd = D2;
							data = b;
							// Ad text goes out as 0xD5 with the position letter ('A'..'D', as
							// display0 uses) and 81 in front of the GBK text.
							if (fName.equals(ad1)) {
								cmd = D5;
								data = new byte[b.length + 2];
								data[0] = (byte) 'A';
								data[1] = (byte) 81;
								System.arraycopy(b, 0, data, 2, b.length);

							} else if (fName.equals(ad2)) {
								cmd = D5;
								data = new byte[b.length + 2];
								data[0] = (byte) 'B';
								data[1] = (byte) 81;
								System.arraycopy(b, 0, data, 2, b.length);

							} else if (fName.equals(ad3)) {
								cmd = D5;
								data = new byte[b.length + 2];
								data[0] = (byte) 'C';
								data[1] = (byte) 81;
								System.arraycopy(b, 0, data, 2, b.length);
							} else if (fName.equals(ad4)) {
								cmd = D5;
								data = new byte[b.length + 2];
								data[0] = (byte) 'D';
								data[1] = (byte) 81;
								System.arraycopy(b, 0, data, 2, b.length);
							}

							sx = toSendBytes(cmd, data);
							OperationFuture<Integer> op = doSend(action, sx);
							try {
								Integer s = op.get(5, TimeUnit.SECONDS);
								if (s == null || s != 0) {
									throw new Exception("超时");
								} else {
									// Writes the accepted array into the shared record, so later
									// diffs for this equipment number compare against it.
									f.set(synP, b);
								}

							} catch (Throwable ex) {
								ServiceLog.getLog().warn("设置屏参数异常：原因:" + ex.getMessage() + ",参数数据:" + fName);
								return;
							}
						} else {
							// 同步一下
							f.set(synP, b);
						}
					}
				}
			}

		}

	}

	/**
	 * Null gives level 5. Otherwise the minute of day inside begin..end (inclusive) uses the day
	 * volume, and any other minute uses the night volume. The volume is divided by 10, rounded and
	 * clamped to 0..9, e.g. a day volume of 75 gives 7.5 and rounds to 8.
	 */
	protected byte getVolumeValue(Volume volume) {
		if (volume == null)
			return (byte) 5;
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		int v = hour * 60 + min;
		int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();
		boolean night = true;
		if (v >= begin && v <= end) {
			night = false;
		}
		if (night) {
			int x = Math.round((float) volume.getNightVolume() / (float) 10);
			if (x > 9) {
				x = 9;
			} else if (x < 0) {
				x = 0;
			}
			return (byte) x;
		} else {
			int x = Math.round((float) volume.getDayVolume() / (float) 10);
			if (x > 9) {
				x = 9;
			} else if (x < 0) {
				x = 0;
			}
			return (byte) x;
		}
	}

	/**
	 * For each configured space position whose space type is in the map, sends prefix plus count
	 * as remaining-space text. Only the last send's future is returned, and unmatched positions
	 * are skipped. With no configured or matching position the result is 0 without sending.
	 */
	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action = this.getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		if (remainSpaceMap == null || remainSpaceMap.isEmpty()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		List<DisplaySpaceConfig> list = this.getSpaceCofigList();
		if (list == null || list.isEmpty()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		} else {

			Integer v;
			OperationFuture<Integer> f = null;
			for(DisplaySpaceConfig config : list){
				v = remainSpaceMap.get(config.spaceTypeNo);
				if(v == null)
					continue;
				// With the default prefix "余位" and a count of 12, the text is "余位12". The
				// spaceInfo flag means no clear deadline is set, and the update may be held back.
				f = display0(60, config.screenIndex, config.spacefix + v, true);
			}
			
			if (f == null) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setResult(0);
				return h;
			} else {
				return f;
			}

		}
	}
	
	
	/**
	 * Returns null, not an empty set, when no position shows remaining spaces.
	 */
	@Override
	public Set<String> getNeedDisplaySpaceTypeNos(){
		List<DisplaySpaceConfig> x = getSpaceCofigList();
		if(x == null || x.isEmpty()){
			return null;
		}else{
			Set<String> plateSet = new HashSet<String>();
			for(DisplaySpaceConfig c : x){
				plateSet.add(c.spaceTypeNo);
			}
			return plateSet;
		}
	}
	
	private static class DisplaySpaceConfig{
		int screenIndex;//从1开始
		String spacefix;
		String spaceTypeNo;
	}
	
	/**
	 * Use 1 needs an explicit "_free_type" of 2, while use 2 treats a missing "_type" as 2, so
	 * every position shows spaces unless configured otherwise. The space type defaults to "0" and
	 * the prefix to "余位"; null is returned when nothing matches.
	 */
	public List<DisplaySpaceConfig> getSpaceCofigList(){
		int screenCount = getDisplayCount();
		List<DisplaySpaceConfig> list = null;
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer displayType;
		String spaceTypeNo, prefix;
		DisplaySpaceConfig c;
		if (equipment.getUse() == 1) {
			for (int i = 1; i<=screenCount; i++) {
				displayType = config.getConfigIntValue("display_position_" + i + "_free_type");
				if (displayType != null && displayType.intValue() == 2) {
					spaceTypeNo = config.getConfigValue("display_position_" + i + "_free_type2");
					if(spaceTypeNo == null || spaceTypeNo.length() ==0)
						spaceTypeNo = "0";
					prefix = config.getConfigValue("display_position_" + i + "_free_type2" + "_prefix");
					if(prefix == null || prefix.length()==0)
						prefix = "余位";
					if(list == null){
						list = new LinkedList<DisplaySpaceConfig>();
					}
					c = new DisplaySpaceConfig();
					c.screenIndex = i;
					c.spacefix = prefix;
					c.spaceTypeNo = spaceTypeNo;
					list.add(c);
				}
			}
			return list;

		} else if (equipment.getUse() == 2) {
			for (int i = 1; i <= screenCount; i++) {
				displayType = config.getConfigIntValue("display_position_" + i + "_type");
				if(displayType == null)
					displayType = 2;
				if (displayType == 2) {
					spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
					if(spaceTypeNo == null || spaceTypeNo.length() ==0)
						spaceTypeNo = "0";
					prefix = config.getConfigValue("display_position_" + i + "_type2" + "_prefix");
					if(prefix == null || prefix.length()==0)
						prefix = "余位";
					if(list == null){
						list = new LinkedList<DisplaySpaceConfig>();
					}
					c = new DisplaySpaceConfig();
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
	


	/**
	 * Besides reporting the parent's state, this sets clearDynDisplay when the parent is down, so
	 * temporary text is cleared after a reconnect.
	 */
	@Override
	public boolean isWorkingProperly() {
		EquipmentAction action = getParentEquipmentAction();
		if (action == null)
			return false;
		if (!action.isWorkingProperly()) {
			clearDynDisplay = true;//重置
			return false;
		}
		return true;
	}

	/**
	 * Returns this only when dynamic speech is disabled, so the two speaker roles exclude each
	 * other.
	 */
	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		DynLoudspeakerAction a = this.getDynLoudspeakerAction();
		if (a != null)
			return null;

		return this;
	}

	/**
	 * Dynamic speech is enabled only when voice_type equals Constants.YES_STR.
	 */
	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {

		boolean isSuportDyn = Constants.YES_STR
				.equals(equipment.getEquipmentConfig().getConfigValue("voice_type"));
		if (isSuportDyn) {
			return this;
		}
		return null;
	}

	/**
	 * Sends the level, and only on a device result of 0 announces it. With dynamic speech it
	 * speaks text; otherwise it plays code 0x09 followed by level + 0x4d, e.g. level 5 gives 0x52.
	 * The announcement's future is not returned.
	 */
	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		final byte v = getVolumeValue(volume);
		OperationFuture<Integer> f = this.setVolume0(action, v);
		final byte xv = (byte) (v + 0x4d);
		f.addCompleteListener(new CompleteListener<Integer>() {

			@Override
			public void operationComplete(OperationFuture<Integer> f) {
				if (f.getException() == null) {
					if (f.getResult() != null && f.getResult() == 0) {
						if(getDynLoudspeakerAction()!= null)
							play("音量设置成功");
						else
							play((byte) 0x09, xv);
						
					}
				}
			}

			@Override
			public void waitCompleteTimeout() {

			}

		});
		return f;
	}

	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		// Runs a check at once rather than waiting for the one-minute spacing of the connect loop,
		// unless a check is already running.
		checkConfig();
	}

	/**
	 * Sends the codes as the payload of command 0xDA; an empty or null array returns 0 without
	 * sending.
	 */
	@Override
	public OperationFuture<Integer> play(byte... codes) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		if (codes == null || codes.length == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		byte[] sendData = toSendBytes((byte) 0xDA, codes);
		OperationFuture<Integer> result = this.doSend(action, sendData);

		return result;

	}

	@Override
	public int getDisplayCount() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null)
			display_count = 2;
		return display_count;
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, String text) {
		return display0(displayTimes, position, text, false);
	}
	
	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		OperationFuture<Integer> pf = null;
		if (texts != null && texts.length > 0) {
			int position = 1;
			for (String s : texts) {
				if (s != null && s.length() > 0) {
					pf = this.display(displayTimes, position, s);
					position++;
				}
			}
			return pf;
		}
		return pf;
	}

	/**
	 * @param displayTimes
	 * @param position 从1开始
	 * @param text
	 * @return
	 */
	private OperationFuture<Integer> display0(int displayTimes, int position, String text, boolean spaceInfo) {
		// The lock keeps frame building and updates to the time table in order; the method returns
		// before the send completes.
		synchronized (displayLock) {
			if (!isWorkingProperly()) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(new Exception("设备未连接"));
				return h;
			}

			CameraUartAction action = getWorkingCameraUartAction();
			if (action == null) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(new Exception("设备未连接"));
				return h;
			}

			if (text == null || text.length() == 0) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setResult(0);
				return h;
			}

			text = ServiceUtil.getString(text, 88, "GBK"); // 最多可显示44汉字 or
															// 88个字节
			byte sendText[] = null;
			try {
				sendText = text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(e);
				return h;
			}
			// Other text stamps its position. In use 1, a remaining-space update within 15 s of
			// that stamp is skipped with result 0, e.g. text at 0 s suppresses a space update at
			// 10 s but not one at 16 s.
			if(!spaceInfo){
				dispLayInfoTimeTable.put(position, ServiceUtil.getServiceContext().currentTimeMillis());
			}else{
				if(equipment.getUse() == 1){ //余位信息与其它信息共用显示位置时
					Long x = dispLayInfoTimeTable.get(position);
					if(x != null && (ServiceUtil.getServiceContext().currentTimeMillis() - x.longValue() < 15000)){//15秒内有其它显示信息，不显示余位信息
						OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
						h.setResult(0);
						return h;
					}
				}
			}

			byte cmd = (byte) 0xD5; // 44汉字or88字节 临时信息
			// 分配内存
			byte[] data = new byte[sendText.length + 2];
			// Positions at or below 1 map to 'A' and those at or above 4 map to 'D'.
			if (position <= 1) {
				data[0] = 0x41;
			} else if (position == 2) {
				data[0] = 0x42;
			} else if (position == 3) {
				data[0] = 0x43;
			} else {
				data[0] = 0x44;
			}
			// Up to 8 GBK bytes (e.g. four Chinese characters) use 0x25, and longer text uses
			// 0x52.
			if (sendText.length <= 8) { // 1行
				data[1] = 0x25;
			} else { // 两行
				data[1] = 0x52;
			}
			System.arraycopy(sendText, 0, data, 2, sendText.length);

			// The minimum of 1 matters only for the clear deadline set below.
			if (displayTimes < 1)
				displayTimes = 1;

			byte[] sendData = toSendBytes(cmd, data);

			OperationFuture<Integer> result = this.doSend(action, sendData);
			// Only non-space text sets a deadline of displayTimes × 1500 ms after a successful
			// send, e.g. 3 gives 4500 ms. The connect loop clears the text on its first tick after
			// that deadline.
			if(!spaceInfo){
				final int displayTimes0 = displayTimes;
				result.addCompleteListener(new CompleteListener<Integer>() {

					@Override
					public void waitCompleteTimeout() {
					}

					@Override
					public void operationComplete(OperationFuture<Integer> futrue) {
						if (!futrue.isCancelled()) {
							if (futrue.getException() == null) {
								if (futrue.getResult() != null && futrue.getResult() == 0) {
									diplayTime = ServiceUtil.getServiceContext().currentTimeMillis()
											+ displayTimes0 * 1500; // 每次显示 1.5 秒
								}
							}
						}
					}

				});
			}
			return result;
		}

	}

	@Override
	public boolean isSupportTrafficLights() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		// Traffic lights are supported only when the value is exactly "1".
		String v = config.getConfigValue("trafficLights");
		if (v != null && "1".equals(v))
			return true;
		return false;
	}

	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		ScheduledFuture<?> greenShedule0 = greenShedule;
		if (greenShedule0 != null) {
			greenShedule0.cancel(true);
			greenShedule = null;
		}
		if (sec <= 5) {
			return this.lightGreen0(1);
		} else {
			int count;
			if (sec % 4 == 0) {
				count = sec / 4;
			} else {
				count = (sec / 4) + 1;
			}
			return this.lightGreen0(count);
		}
	}

	/**
	 * Sends 0xD7 with a single zero byte. Each further pulse is sent from the previous send's
	 * completion listener, and only after result 0, so a failure ends the chain. Only the first
	 * pulse's future is returned.
	 */
	public OperationFuture<Integer> lightGreen0(final int count) {
		if (count <= 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		OperationFuture<Integer> f = this.doSend(action, toSendBytes((byte) 0xD7, new byte[1]));
		final int mCount = count - 1;
		if (mCount > 0) {
			f.addCompleteListener(new CompleteListener<Integer>() {

				@Override
				public void waitCompleteTimeout() {
				}

				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					if (f.getException() == null && f.getResult() != null && f.getResult() == 0) {
						lightGreen0(mCount);
					}
				}
			});
		}
		return f;
	}

	// 红灯
	public OperationFuture<Integer> lightRed() {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		// Same 0xD7 command as a green pulse, with payload 0x01.
		return this.doSend(action, toSendBytes((byte) 0xD7, new byte[] { 0x01 }));
	}

	@Override
	public OperationFuture<Integer> play(String text) {
		// Delegates to the three-argument form with no volume and no callback.
		return this.play(text, null, null);
	}

	@Override
	public OperationFuture<Integer> play(String text, Integer volume,
			com.brasavo.carpark.equipment.action.DynLoudspeakerAction.PlayFinishCallback finishCallback) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		if (text == null || text.length() == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		text = ServiceUtil.getString(text, 88, "GB2312"); // 最多可显示44汉字 or 88个字节
		byte sendText[] = null;
		try {
			sendText = text.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(e);
			return h;
		}

		byte[] data = sendText;

		byte cmd = (byte) 0xD3; // 上位机 TTS 转换，GB2312 字库
		byte[] sendData = toSendBytes(cmd, data);

		OperationFuture<Integer> result = this.doSend(action, sendData);
		return result;
	}

	@Override
	public boolean isSurpportFinishCallback() {
		// Tells callers that completion of speech is not reported.
		return false;
	}

	@Override
	public OperationFuture<Integer> displayQrCode(final int diplaySec, final String qrContent, String lineMsg) {
		final OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();

		if (qrContent == null || qrContent.length() == 0 || lineMsg == null || lineMsg.length() == 0) {
			opHander.setResult(1);
			return opHander;
		}

		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		final CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		int offset = 1;
		byte qrData1[], lineData1[];
		// If GBK is unavailable, both strings are encoded as GB2312; if that also fails, the
		// result is 1.
		try {
			qrData1 = qrContent.getBytes("GBK");
			lineData1 = lineMsg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			try {
				qrData1 = qrContent.getBytes("GB2312");
				lineData1 = lineMsg.getBytes("GB2312");
			} catch (Exception ex) {
				opHander.setResult(1);
				return opHander;
			}
		}

		final byte qrData[] = new byte[qrData1.length + offset];
		qrData[0] = 0x00;

		final byte lineData[] = new byte[lineData1.length + offset];
		lineData[0] = 0x01;

		System.arraycopy(qrData1, 0, qrData, offset, qrData1.length);
		System.arraycopy(lineData1, 0, lineData, offset, lineData1.length);

		final byte[] sendQrData = toSendBytes((byte) 0xDB, qrData);
		final byte[] sendlineData = toSendBytes((byte) 0xDB, lineData);

		// The line message is sent only after the QR frame returns 0, which keeps the two frames
		// in order.
		doSend(action, sendQrData).addCompleteListener(new CompleteListener<Integer>() {

			@Override
			public void waitCompleteTimeout() {
				opHander.setException(new TimeoutException());
			}

			@Override
			public void operationComplete(OperationFuture<Integer> f) {
				if (f.getException() != null) {
					opHander.setException(f.getException());
				} else {
					if (f.isCancelled()) {
						opHander.cancel(true);
					} else {
						Integer a = f.getResult();
						if (a == null) {
							opHander.setResult(null);
						} else if (a == 0) {
							doSend(action, sendlineData).addCompleteListener(new CompleteListener<Integer>() {

								@Override
								public void waitCompleteTimeout() {
									opHander.setException(new TimeoutException());
								}

								@Override
								public void operationComplete(OperationFuture<Integer> f) {
									if (f.getException() != null) {
										opHander.setException(f.getException());
									} else {
										if (f.isCancelled()) {
											opHander.cancel(true);
										} else {
											opHander.setResult(f.getResult());
										}
									}
								}

							});

						} else { // 失败信息给出去
							// A non-zero result from the QR frame is passed on, and the line
							// message is not sent.
							opHander.setResult(a);
						}
					}
				}
			}

		});
		return opHander;
	}

	@Override
	public boolean isVerticalScreen() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_tyle = config.getConfigIntValue("display_tyle");
		if (display_tyle == null)
			display_tyle = 0;
		if (display_tyle == 1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Shared by all instances and created on first request.
	 */
	private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;

	@Override
	public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
		if (staticLoudSpeakerServiceAction == null) {
			staticLoudSpeakerServiceAction = new StaticLoudSpeakerServiceActionA1();
		}
		return staticLoudSpeakerServiceAction;
	}

	@Override
	public int getDisplayQrCodeType() {
		Integer codeType = this.equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
		if (codeType != null)
			return codeType;
		return 0;
	}

	@Override
	public String getDisplayStaticQrCodeContent() {
		return this.equipment.getEquipmentConfig().getConfigValue("qrcode_content");
	}

}
