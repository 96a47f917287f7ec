/*
 * Drives a multi-line text display with a speaker that sits behind a camera's RS485 UART. Nearly
 * every command (text, clear, light, volume, clock, settings) is framed by toSendBytes and sent
 * through the parent CameraUartAction from getWorkingCameraUartAction; version-2 speech is sent
 * unframed. start schedules connectIfNotConnected1 every 3.5 s. Each tick configures the serial
 * port once, sends a heartbeat whose replies feed isWorkingProperly, pushes volume and clock
 * changes, and calls checkConfig to push static screen settings on a worker thread. Display calls
 * share displayLock and the per-position cleanScreenOnce flags, so the first text on a position
 * after a reconnect clears that position first.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FKLEDLaneDisplayAction extends AbstractEquipmentAction implements CarChannelDisplayAction, DynLoudspeakerAction,
		EquipmentConfigChanngedListener {
	/**
	 * Last settings pushed successfully, keyed by equipment number; it is static, so it is shared
	 * by every instance of this class in the JVM.
	 */
	private static ConcurrentHashMap<String, Properties> synConMap = new ConcurrentHashMap<String, Properties>();
	/**
	 * Handle of the periodic connect task, replaced by start and cancelled by stop.
	 */
	private ScheduledFuture<?> shedule;	
	/**
	 * Set once the serial parameters were accepted; cleared when the camera action disappears so
	 * the port is set up again after it returns.
	 */
	private boolean checkSeriaSetingok = false;
	/**
	 * Guards checkConfig so at most one settings sync runs at a time; it is cleared when that sync
	 * finishes or fails.
	 */
	private AtomicBoolean checkingConfig = new AtomicBoolean(false);

	/**
	 * Per position, the time in milliseconds until which a plain text message owns it, so
	 * parking-space updates do not overwrite it.
	 */
	private Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();
	private Object displayLock = new Object();
	/**
	 * Earliest time of the next clock sync; it starts at 0, so the first working tick syncs at
	 * once.
	 */
	private long nextExeSynTimeMills;
	/**
	 * Bus address written into every frame, refreshed from RS485_ADDR by checkConfig98.
	 */
	private byte rs485Address = 100;
	/**
	 * Two bytes written into each frame before the CRC is computed, refreshed from crypto_key by
	 * checkConfig98.
	 */
	private byte[] crypKey = new byte[2];
	/**
	 * Frame sequence counter; toSendBytes reduces it to one byte.
	 */
	private AtomicInteger seq = new AtomicInteger(0);
	/**
	 * Wait time in milliseconds passed with each no-response send.
	 */
	private long watitSendMills = 100;
	/**
	 * Last volume level known to the screen; -1 means none has been seen yet, so the first reading
	 * is only recorded.
	 */
	private volatile byte currentVolumeValue = -1;
	private volatile long displayingQrCodeMills;
	/**
	 * Per position 1 to 4, whether it has been cleared since the last reconnect; display0 clears a
	 * position before its first text and then sets the flag.
	 */
	private volatile boolean[] cleanScreenOnce = new boolean[4];
	/**
	 * Time of the last heartbeat reply; it starts at 0, so with heartbeats enabled the device
	 * counts as down until the first reply.
	 */
	private volatile long receiveheardbeatTimemills;

	public FKLEDLaneDisplayAction(Equipment equipment, EquipmentDriver driver) {
		this.setEquipment(equipment);
		this.setDriver(driver);
	}
	
	
	/**
	 * Cancels the connect loop and stops listening for configuration changes; cancel(true) may
	 * interrupt a tick that is running.
	 */
	synchronized void stop() {
		if (shedule != null) {
			shedule.cancel(true);
		}
		equipment.removeEquipmentConfigChanngedListener(this);
	}

	/**
	 * Replaces any running connect loop with a new one that starts after 2 s and repeats every 3.5
	 * s. Each tick catches and logs its own exceptions, so a failing tick does not propagate out
	 * of the task.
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
					ServiceLog.getLog().error(
							"Connecting the Display Screen[" + equipment.getName() + "] Exception", ex);
				}
			}
		}, 2000, 3500, TimeUnit.MILLISECONDS);
		equipment.addEquipmentConfigChanngedListener(this);
	}
	
	
	

	/**
	 * Shows the free-space count on every position configured as type 2. For each one, "{0}" in
	 * its prefix is replaced by the count from remainSpaceMap keyed by that position's space type;
	 * for example, prefix "Free {0}" with 37 gives "Free 37". Each is sent for 60 with spaceInfo
	 * true, so display0 may skip it while a text message holds the position. Only the future of
	 * the last send is returned. A result of 0 means nothing matched.
	 */
	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;
		}

		if (remainSpaceMap == null || remainSpaceMap.isEmpty()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		List<DisplaySpaceConfig> list = getSpaceCofigList();
		if (list == null || list.isEmpty()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		OperationFuture<Integer> f = null;
		for (DisplaySpaceConfig config : list) {
			Integer v = remainSpaceMap.get(config.spaceTypeNo);
			if (v == null) {
				continue;
			}
			String zx = config.spacefix;
			if (zx == null) {
				zx = "";
			}
			f = display0(60, config.screenIndex, config.spacefix.replace("{0}",String.valueOf(v)), true, true);
		}
		if (f == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		return f;

	}



	/**
	 * Returns the distinct space type numbers used by type-2 positions, or null when none is
	 * configured, so callers know which counts to supply.
	 */
	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		List<DisplaySpaceConfig> x = getSpaceCofigList();
		if (x == null || x.isEmpty()) {
			return null;
		}
		Set<String> plateSet = new HashSet<String>();
		for (DisplaySpaceConfig c : x) {
			plateSet.add(c.spaceTypeNo);
		}
		return plateSet;
	}
	
	/**
	 * One type-2 position: its 1-based screen index, the space type it shows and the text template
	 * holding "{0}".
	 */
	private static class DisplaySpaceConfig{
		int screenIndex;
		String spaceTypeNo;
		String spacefix;
	}

	/**
	 * Scans positions 1 to getDisplayCount and keeps those whose display_position_N_type is 2. A
	 * missing space type becomes "0" and a missing template becomes empty. Returns null, not an
	 * empty list, when no position qualifies.
	 */
	public List<DisplaySpaceConfig> getSpaceCofigList() {
		int screenCount = getDisplayCount();
		List<DisplaySpaceConfig> list = null;
		EquipmentConfig config = equipment.getEquipmentConfig();
		for (int i = 1; i <= screenCount; i++) {
			Integer displayType = config.getConfigIntValue("display_position_" + i + "_type");
			if (displayType == null || displayType != 2) {
				continue;
			}

			String spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
			if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
				spaceTypeNo = "0";
			}
			String prefix = config.getConfigValue("display_position_" + i + "_type2_c");
			if (prefix == null || prefix.length() == 0) {
				prefix = "";
			}
			if (list == null) {
				list = new LinkedList<DisplaySpaceConfig>();
			}
			DisplaySpaceConfig c = new DisplaySpaceConfig();
			c.screenIndex = i;
			c.spacefix = prefix;
			c.spaceTypeNo = spaceTypeNo;
			list.add(c);
		}

		return list;
	}

	

	/**
	 * Healthy only when a parent action exists and is healthy. When support_heartbeat is on, the
	 * last heartbeat reply must also be at most 7000 ms old, which is two 3.5 s ticks of the
	 * connect loop.
	 */
	@Override
	public boolean isWorkingProperly() {
		EquipmentAction action = getParentEquipmentAction();
		if (action == null) {
			return false;
		}
		if (!action.isWorkingProperly()) {
			return false;
		}
		if (this.isSupportHeartbeat()) {
			long timeMills = ServiceUtil.getServiceContext().currentTimeMillis();
			if (timeMills - receiveheardbeatTimemills > 7000) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Refreshes the address and key first, so any settings sync triggered next uses the new
	 * framing values.
	 */
	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		checkConfig98();
		checkConfig();
	}

	/**
	 * Number of text positions, 2 when display_count is not set.
	 */
	@Override
	public int getDisplayCount() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 2;
		}
		return display_count;
	}

	/**
	 * True only when trafficLights is exactly "1".
	 */
	@Override
	public boolean isSupportTrafficLights() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		String v = config.getConfigValue("trafficLights");
		if (v == null) {
			return false;
		}
		if (!"1".equals(v)) {
			return false;
		}
		return true;
	}

	/**
	 * Value of screen_modex, 0 when unset; 0 selects the plain 1-to-3 color range in getColorByte.
	 */
	public int getScreenMode() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer ax = config.getConfigIntValue("screen_modex");
		if (ax == null) {
			return 0;
		}
		return ax;
	}

	/**
	 * Fixed at 2; it selects the color remapping in getColorByte and the speech frame format in
	 * play.
	 */
	public int getProtocolVersion() {
		return 2;
	}

	/**
	 * Clamps the duration to one byte, so 0 becomes 1 and 300 becomes 255, then sends command 0x13
	 * with that single byte.
	 */
	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		if (sec < 1) {
			sec = 1;
		} else if(sec>255) {
			sec=255;
		}
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;
		}

		byte[] data = new byte[] { (byte) sec };
		byte[] sendData = toSendBytes((byte) 0x13, data);
		OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
		return op;
	}

	/**
	 * A plain text message: it records that it owns the position and clears the position first if
	 * it has not been cleared since the last reconnect.
	 */
	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, String text) {
		return this.display0(displayTimes, position, text, false, true);
	}

	private static final String UNICODE = "unicode";
	private static final byte[] UNICODE_HEAD = new byte[] { (byte) 0xfe, (byte) 0xff };

	/**
	 * Encodes text for the screen. Null gives null and empty gives an empty array. For the
	 * "unicode" charset, Java writes UTF-16 with the big-endian mark FE FF. The limit passed to
	 * ServiceUtil.getString is therefore widened by 2, and the two mark bytes are checked and
	 * stripped. For example, "AB" encodes as FE FF 00 41 00 42 and is returned as 00 41 00 42. A
	 * missing mark throws UnsupportedEncodingException.
	 */
	public static byte[] getTxtBytes(String txt, String charset, int lenthLimit) throws UnsupportedEncodingException {
		if (txt == null) {
			return null;
		}
		if (txt.length() == 0) {
			return new byte[0];
		}
		boolean isUnicode = UNICODE.equals(charset);

		String text = ServiceUtil.getString(txt, isUnicode ? (lenthLimit + 2) : lenthLimit, charset);
		byte[] sendText = text.getBytes(charset);
		if (isUnicode) {
			if (sendText.length <= UNICODE_HEAD.length || sendText[0] != UNICODE_HEAD[0]
					|| sendText[1] != UNICODE_HEAD[1]) {
				throw new UnsupportedEncodingException("unicode encoding error!");
			}
			byte[] t = new byte[sendText.length - 2];
			System.arraycopy(sendText, 2, t, 0, t.length);
			sendText = t;
		}
		return sendText;
	}

	/**
	 * Core text send, serialized on displayLock so clears and text frames for one screen do not
	 * interleave. The payload is position, repeat count (clamped to 1 to 255), mapped color, a
	 * zero byte and up to 240 text bytes. With 240 bytes this gives 244, exactly the data cap in
	 * toSendBytes. Unicode charset uses command 0x47 and other charsets use 0x27.
	 */
	private OperationFuture<Integer> display0(int displayTimes, int position, String text, boolean spaceInfo,
			boolean checkClearPosition) {
		synchronized (displayLock) {
			if (!isWorkingProperly()) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(new Exception("Device not connected"));
				return h;

			}

			CameraUartAction action = getWorkingCameraUartAction();
			if (action == null) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(new Exception("Device not connected"));
				return h;

			}

			if (text == null || text.length() == 0) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setResult(0);
				return h;
			}
			byte[] sendText;
			try {
				sendText = getTxtBytes(text, this.getCharset(), 240);
			} catch (Exception e) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(e);
				return h;
			}
			if (displayTimes < 1) {
				displayTimes = 1;
			} else if (displayTimes > 255) {
				displayTimes = 255;
			}

			// A plain message reserves the position for its duration plus one second; for example,
			// displayTimes 5 holds it until now + 6000 ms.
			if (!spaceInfo) {
				this.dispLayInfoTimeTable.put(position,
						ServiceUtil.getServiceContext().currentTimeMillis() + (displayTimes+1) * 1000);
			} else {

				// Only when getUse() is 1 are parking-space updates held back, either while a
				// plain message still owns the position or while displayingQrCodeMills lies in the
				// future.
				if (this.equipment.getUse() == 1) {
					Long x = this.dispLayInfoTimeTable.get(position);
					long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
					if (x != null && currentMills < x) {
						OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
						h.setResult(0);
						return h;

					}

					if (this.displayingQrCodeMills > 0 && currentMills < this.displayingQrCodeMills) {
						OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
						h.setResult(0);
						return h;
					}
				}

			}

			byte[] dx = new byte[sendText.length + 4];
			dx[0] = (byte) position;
			dx[1] = (byte) displayTimes;
			dx[2] = getColor(position);
			dx[3] = 0x00;

			System.arraycopy(sendText, 0, dx, 4, sendText.length);

			// While displayingQrCodeMills is set, the whole screen is cleared once and all four
			// positions are marked cleared. Otherwise only the target position is cleared, and
			// only the first time after cleanScreenOnce was reset. Positions outside 1 to 4 are
			// never cleared here.
			if (checkClearPosition) {
				if (this.displayingQrCodeMills > 0) {
					cancelDisplay(action, true, true, true, true);
					this.cleanScreenOnce[0] = true;
					this.cleanScreenOnce[1] = true;
					this.cleanScreenOnce[2] = true;
					this.cleanScreenOnce[3] = true;
					this.displayingQrCodeMills = 0;
				} else if (position == 1) {
					if (this.cleanScreenOnce[0] == false) {
						cancelDisplay(action, true, false, false, false);
						this.cleanScreenOnce[0] = true;
					}

				} else if (position == 2) {
					if (this.cleanScreenOnce[1] == false) {
						cancelDisplay(action, false, true, false, false);
						this.cleanScreenOnce[1] = true;
					}
				} else if (position == 3) {
					if (this.cleanScreenOnce[2] == false) {
						cancelDisplay(action, false, false, true, false);
						this.cleanScreenOnce[2] = true;
					}
				} else if (position == 4) {
					if (this.cleanScreenOnce[3] == false) {
						cancelDisplay(action, false, false, false, true);
						this.cleanScreenOnce[3] = true;
					}
				}
			}

			byte[] sendData = toSendBytes(isUnicode() ? (byte) 0x47 : (byte) 0x27, dx);
			OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
			return result;

		}

	}

	/**
	 * Returns the parent action only when it is a CameraUartAction and currently healthy; every
	 * send path treats null as "not connected".
	 */
	protected CameraUartAction getWorkingCameraUartAction() {
		EquipmentAction action = getParentEquipmentAction();
		if (action != null && (action instanceof CameraUartAction)) {
			if (action.isWorkingProperly()) {
				return (CameraUartAction) action;
			}
		}
		return null;
	}

	/**
	 * Heartbeats are used only when support_heartbeat equals Constants.YES_STR.
	 */
	protected boolean isSupportHeartbeat() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		String v = config.getConfigValue("support_heartbeat");
		boolean support = v != null && Constants.YES_STR.equals(v);
		return support;
	}

	/**
	 * One tick of the connect loop; it is also public and can be called directly. The order
	 * matters. Address and key are refreshed before any frame is built. The serial port is set
	 * before anything is sent. The heartbeat goes out before the health check, so a device that
	 * has gone quiet keeps being polled and can recover.
	 */
	public void connectIfNotConnected1() {

		checkConfig98();

		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			if (checkSeriaSetingok) {
				checkSeriaSetingok = false;
			}
			return;
		}

		// Sets the UART to 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control. It
		// waits up to 8 s, and any non-zero or missing result leaves the flag unset so the next
		// tick retries.
		if (!checkSeriaSetingok) {
			EquipmentConfig config = equipment.getEquipmentConfig();
			Integer uatIndex = config.getConfigIntValue("uatIndex");
			if (uatIndex == null) {
				uatIndex = 0;
			}
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("uatIndex", uatIndex);
			param.put("dataBits", 8);
			param.put("baudRate", 9600);
			param.put("stopBits", 1);
			param.put("screen_mode", 2);
			param.put("parity", "PARITY_NONE");
			param.put("flowControl", "NONE");
			OperationFuture<Integer> operf = action.setSerialIfNeed(param);
			try {
				Integer ok = operf.get(8, TimeUnit.SECONDS);
				if (ok == null || ok != 0) {
					return;
				}
				checkSeriaSetingok = true;
			} catch (Exception ex) {
				LogUtil.getLog().warn(ex.getMessage());
				return;
			}
		}
		if (!checkSeriaSetingok) {
			return;
		}

		// The heartbeat is command 2 for unicode and 1 otherwise, with no payload. Any reply is
		// handled by rReceiveDataHandler, which stamps receiveheardbeatTimemills.
		if (isSupportHeartbeat()) {
			byte[] heartBitdata = toSendBytes(isUnicode() ? (byte) 2 : (byte) 1, null);
			action.sendHaveResponseRS485Data(getUatIndex(), heartBitdata, this.rReceiveDataHandler);
		}

		// While unhealthy, every position is marked as not cleared, so the first text after
		// recovery clears its position again.
		if (!isWorkingProperly()) {
			for (int i = 0; i < cleanScreenOnce.length; i++) {
				this.cleanScreenOnce[i] = false;
			}
			return;
		}

		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(
				ApplicationService.class);
		// Compares the level for the current time of day with the last known one. A change is sent
		// with setVolume0 and waited on for up to 4 s. On failure the old value stays, so the next
		// tick tries again.
		Volume volume = applicationService.getVolume(equipment);
		if (volume != null) {
			byte v = getVolumeValue(volume);
			if (this.currentVolumeValue == -1) {
				currentVolumeValue = v;
			} else {
				if (v != this.currentVolumeValue) {
					// a volume of zero is only recorded, not sent to the screen
					if (v == 0) {
						currentVolumeValue = v;
					} else {
						try {
							Integer t = setVolume0(action, v, false).get(4, TimeUnit.SECONDS);
							if (t == null || t != 0) {
								ServiceLog.getLog()
										.warn(equipment.getName() + ",Failed to set volume value!");
							} else {
								if (this.currentVolumeValue != v) {
									currentVolumeValue = v;
								}
							}
						} catch (Exception ex) {
							ServiceLog.getLog().error(
									equipment.getName() + ",Failed to set volume value! " + ex.getMessage());
						}

					}
				}
			}
		}

		// Syncs the screen clock at most once an hour. After a failed send nextExeSynTimeMills is
		// unchanged, so the next tick retries. The payload is the year minus 2000 (floored at 0),
		// month 1 to 12, day, hour, minute and second, each one byte, from the local Calendar.
		long currntMills = ServiceUtil.getServiceContext().currentTimeMillis();
		if (currntMills > nextExeSynTimeMills) {
			Calendar cl = Calendar.getInstance();
			int year = cl.get(Calendar.YEAR);
			year = year - 2000;
			if (year < 0) {
				year = 0;
			}
			int month = cl.get(Calendar.MONTH) + 1;
			int day = cl.get(Calendar.DAY_OF_MONTH);
			int hour = cl.get(Calendar.HOUR_OF_DAY);
			int minus = cl.get(Calendar.MINUTE);
			int sec = cl.get(Calendar.SECOND);
			
			  byte[] data = new byte[] { (byte) year, (byte) month, (byte) day,
			  
			  (byte) hour, (byte) minus, (byte) sec};
			  
			  byte[] sendData = toSendBytes((byte) 0x10, data); OperationFuture<Integer>
			  op = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills); try
			  { Integer a = op.get(5000, TimeUnit.MILLISECONDS); if (a != null && a == 0) {
			  nextExeSynTimeMills = currntMills + TimeUnit.MINUTES.toMillis( 60); } else {
			  ServiceLog.getLog().warn("Failed to set screen time parameters"); } } catch
			  (Exception ex) { ServiceLog.getLog().warn( "Failed to set screen time parameters! " +
			  ex.getMessage()); }
			 

		}

		// Runs last, so settings are pushed only after the port, heartbeat, volume and clock steps
		// of this tick.
		this.checkConfig();

	}
	
	/**
	 * Treats any reply bytes as proof of life and always returns true; getResponseResult always
	 * returns 0.
	 */
	private ReceiveDataHandler<Integer> rReceiveDataHandler = new ReceiveDataHandler<Integer>() {
		int result = 0;

		@Override
		public boolean handleData(byte[] data, int offset, int len) {
			receiveheardbeatTimemills = ServiceUtil.getServiceContext().currentTimeMillis();
			return true;
		}

		@Override
		public Integer getResponseResult() {
			return result;
		}
	};

	/**
	 * High-byte lookup table used by usMBCRC16.
	 */
	private static byte[] aucCRCHi;

	static {
		aucCRCHi = new byte[] {
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
				(byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40
		};
	}

	/**
	 * Low-byte lookup table used by usMBCRC16.
	 */
	private static byte[] aucCRCLo;

	static {
		aucCRCLo = new byte[] {
				(byte) 0x00, (byte) 0xC0, (byte) 0xC1, (byte) 0x01, (byte) 0xC3, (byte) 0x03, (byte) 0x02, (byte) 0xC2,
				(byte) 0xC6, (byte) 0x06, (byte) 0x07, (byte) 0xC7, (byte) 0x05, (byte) 0xC5, (byte) 0xC4, (byte) 0x04,
				(byte) 0xCC, (byte) 0x0C, (byte) 0x0D, (byte) 0xCD, (byte) 0x0F, (byte) 0xCF, (byte) 0xCE, (byte) 0x0E,
				(byte) 0x0A, (byte) 0xCA, (byte) 0xCB, (byte) 0x0B, (byte) 0xC9, (byte) 0x09, (byte) 0x08, (byte) 0xC8,
				(byte) 0xD8, (byte) 0x18, (byte) 0x19, (byte) 0xD9, (byte) 0x1B, (byte) 0xDB, (byte) 0xDA, (byte) 0x1A,
				(byte) 0x1E, (byte) 0xDE, (byte) 0xDF, (byte) 0x1F, (byte) 0xDD, (byte) 0x1D, (byte) 0x1C, (byte) 0xDC,
				(byte) 0x14, (byte) 0xD4, (byte) 0xD5, (byte) 0x15, (byte) 0xD7, (byte) 0x17, (byte) 0x16, (byte) 0xD6,
				(byte) 0xD2, (byte) 0x12, (byte) 0x13, (byte) 0xD3, (byte) 0x11, (byte) 0xD1, (byte) 0xD0, (byte) 0x10,
				(byte) 0xF0, (byte) 0x30, (byte) 0x31, (byte) 0xF1, (byte) 0x33, (byte) 0xF3, (byte) 0xF2, (byte) 0x32,
				(byte) 0x36, (byte) 0xF6, (byte) 0xF7, (byte) 0x37, (byte) 0xF5, (byte) 0x35, (byte) 0x34, (byte) 0xF4,
				(byte) 0x3C, (byte) 0xFC, (byte) 0xFD, (byte) 0x3D, (byte) 0xFF, (byte) 0x3F, (byte) 0x3E, (byte) 0xFE,
				(byte) 0xFA, (byte) 0x3A, (byte) 0x3B, (byte) 0xFB, (byte) 0x39, (byte) 0xF9, (byte) 0xF8, (byte) 0x38,
				(byte) 0x28, (byte) 0xE8, (byte) 0xE9, (byte) 0x29, (byte) 0xEB, (byte) 0x2B, (byte) 0x2A, (byte) 0xEA,
				(byte) 0xEE, (byte) 0x2E, (byte) 0x2F, (byte) 0xEF, (byte) 0x2D, (byte) 0xED, (byte) 0xEC, (byte) 0x2C,
				(byte) 0xE4, (byte) 0x24, (byte) 0x25, (byte) 0xE5, (byte) 0x27, (byte) 0xE7, (byte) 0xE6, (byte) 0x26,
				(byte) 0x22, (byte) 0xE2, (byte) 0xE3, (byte) 0x23, (byte) 0xE1, (byte) 0x21, (byte) 0x20, (byte) 0xE0,
				(byte) 0xA0, (byte) 0x60, (byte) 0x61, (byte) 0xA1, (byte) 0x63, (byte) 0xA3, (byte) 0xA2, (byte) 0x62,
				(byte) 0x66, (byte) 0xA6, (byte) 0xA7, (byte) 0x67, (byte) 0xA5, (byte) 0x65, (byte) 0x64, (byte) 0xA4,
				(byte) 0x6C, (byte) 0xAC, (byte) 0xAD, (byte) 0x6D, (byte) 0xAF, (byte) 0x6F, (byte) 0x6E, (byte) 0xAE,
				(byte) 0xAA, (byte) 0x6A, (byte) 0x6B, (byte) 0xAB, (byte) 0x69, (byte) 0xA9, (byte) 0xA8, (byte) 0x68,
				(byte) 0x78, (byte) 0xB8, (byte) 0xB9, (byte) 0x79, (byte) 0xBB, (byte) 0x7B, (byte) 0x7A, (byte) 0xBA,
				(byte) 0xBE, (byte) 0x7E, (byte) 0x7F, (byte) 0xBF, (byte) 0x7D, (byte) 0xBD, (byte) 0xBC, (byte) 0x7C,
				(byte) 0xB4, (byte) 0x74, (byte) 0x75, (byte) 0xB5, (byte) 0x77, (byte) 0xB7, (byte) 0xB6, (byte) 0x76,
				(byte) 0x72, (byte) 0xB2, (byte) 0xB3, (byte) 0x73, (byte) 0xB1, (byte) 0x71, (byte) 0x70, (byte) 0xB0,
				(byte) 0x50, (byte) 0x90, (byte) 0x91, (byte) 0x51, (byte) 0x93, (byte) 0x53, (byte) 0x52, (byte) 0x92,
				(byte) 0x96, (byte) 0x56, (byte) 0x57, (byte) 0x97, (byte) 0x55, (byte) 0x95, (byte) 0x94, (byte) 0x54,
				(byte) 0x9C, (byte) 0x5C, (byte) 0x5D, (byte) 0x9D, (byte) 0x5F, (byte) 0x9F, (byte) 0x9E, (byte) 0x5E,
				(byte) 0x5A, (byte) 0x9A, (byte) 0x9B, (byte) 0x5B, (byte) 0x99, (byte) 0x59, (byte) 0x58, (byte) 0x98,
				(byte) 0x88, (byte) 0x48, (byte) 0x49, (byte) 0x89, (byte) 0x4B, (byte) 0x8B, (byte) 0x8A, (byte) 0x4A,
				(byte) 0x4E, (byte) 0x8E, (byte) 0x8F, (byte) 0x4F, (byte) 0x8D, (byte) 0x4D, (byte) 0x4C, (byte) 0x8C,
				(byte) 0x44, (byte) 0x84, (byte) 0x85, (byte) 0x45, (byte) 0x87, (byte) 0x47, (byte) 0x46, (byte) 0x86,
				(byte) 0x82, (byte) 0x42, (byte) 0x43, (byte) 0x83, (byte) 0x41, (byte) 0x81, (byte) 0x80, (byte) 0x40
		};
	}

	
	/**
	 * Starts a background settings sync when the built settings differ from those last pushed for
	 * this equipment number. The compareAndSet allows only one sync in flight. Every exit path
	 * resets the flag: the early return, the worker's finally and the catch around submission.
	 * Without that reset, syncing would stop for good.
	 */
	private void checkConfig() {
		if (!isWorkingProperly()) {
			return;
		}

		if (this.checkingConfig.compareAndSet(false, true)) {
			try {
				final Properties curentP = getconfig();
				Properties synP = synConMap.get(this.equipment.getEquipmentNo());
				if (synP != null && curentP.equals(synP)) {
					this.checkingConfig.set(false);
					return;
				}

				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

					@Override
					public void run() {
						try {
							doSynConfig(curentP);
						} catch (Throwable ex) {
							ServiceLog
									.getLog().warn(
											"Abnormal synchronization configuration\uff01device: "
													+ equipment.getName(), ex);
						}finally {
							checkingConfig.set(false);
						}
						
						
					}});
			} catch (Throwable ex) {
				this.checkingConfig.set(false);
				ServiceLog.getLog().warn("Check for abnormal configuration: " + ex.getMessage());
			}
		}

	}

	/**
	 * Sends only the keys whose hex value differs from the last pushed set. All frames go out
	 * first, then each future is awaited for up to 5 s. The first failure logs and returns without
	 * updating synConMap, so the next checkConfig sees a mismatch and resends every key that
	 * differs. Only a fully confirmed set is recorded.
	 */
	private void doSynConfig(Properties config) throws Throwable {
		
		Properties synP = synConMap.get(this.equipment.getEquipmentNo());
		if (synP != null && config.equals(synP)) {
			return;
		}

		if (!isWorkingProperly()) {
			return;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			return;
		}
		Map<String, OperationFuture<Integer>> sendMap = new LinkedHashMap<String, OperationFuture<Integer>>();
		for (Map.Entry<?, ?> e : config.entrySet()) {
			String key = (String) e.getKey();
			String value = (String) e.getValue();
			String value1 = null;
			if (synP != null) {
				value1 = synP.getProperty(key);
			}
			if (value1 != null && value.equals(value1)) {
				continue;
			}

			byte[] paramData = BytesTool.hexStringToByteArray(value);
			byte fun;
			// Keys starting with "x" carry position text and use command 0x45 for unicode or 0x25
			// otherwise. Any other key is the command number in decimal, so "246" is sent as
			// command 0xF6.
			if (key.startsWith("x")) {
				fun = (this.isUnicode() ? (byte) 0x45 : (byte) 0x25);
			} else {
				fun = (byte) Integer.parseInt(key);
			}
			byte[] sendData = toSendBytes(fun, paramData);
			OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
			sendMap.put(key + ":" + value, result);

		}

		for (Map.Entry<String, OperationFuture<Integer>> e : sendMap.entrySet()) {
			try {
				Integer s = e.getValue().get(5, TimeUnit.SECONDS);
				if (s == null || s != 0) {
					throw new Exception("timeout");
				}
			} catch (Throwable ex) {
				ServiceLog.getLog().warn(
						"Abnormal screen parameter setting\uff1a" + "cause:" + ex.getMessage() + ", parameter data:"
								+ e.getKey());
				return;
			}
		}

		synConMap.put(this.equipment.getEquipmentNo(), config);
	}

	/**
	 * Reads an integer setting as one byte; byteValue keeps the low 8 bits, so 300 becomes 44. A
	 * null config or missing key gives the default.
	 */
	private byte getconfigByteValue(EquipmentConfig config, String key, byte defualtValue) {
		if (config == null) {
			return defualtValue;
		}
		Integer v = config.getConfigIntValue(key);
		if (v == null) {
			return defualtValue;
		}
		return v.byteValue();
	}

	/**
	 * Mapped color for a position; an unset color defaults to 1 before mapping.
	 */
	private byte getColor(int pos) {
		EquipmentConfig config = equipment.getEquipmentConfig();
		byte x = getconfigByteValue(config, "display_position_" + pos + "_color", (byte) 1);

		return getColorByte(x);
	}

	/**
	 * In screen mode 0, colors 1 to 3 pass through and anything else becomes 1. In other modes
	 * with protocol 2, the configured numbers 1 to 8 are remapped to the codes 1, 2, 4, 8, 6, 3, 5
	 * and 7 in that order; for example, 5 becomes 6. Any other value becomes 1.
	 */
	private byte getColorByte(byte color) {
		int version = getProtocolVersion();
		int scrM = this.getScreenMode();
		if (scrM == 0) {
			if (color < 1) {
				return 1;
			}
			if (color > 3) {
				return 1;
			}
			return color;
		} else {
			if (version == 2) {
				if (color == 1) {
					return color;
				}
				if (color == 2) {
					return color;
				}
				if (color == 3) {
					return 4;
				}
				if (color == 4) {
					return 8;
				}
				if (color == 5) {
					return 6;
				}
				if (color == 6) {
					return 3;
				}
				if (color == 7) {
					return 5;
				}
				if (color == 8) {
					return 7;
				}
				return 1;
			} else {
				return color;
			}
		}
	}

	/**
	 * Builds the settings to keep on the screen as hex strings for doSynConfig. Key "246" holds
	 * the time-line position, its mapped color and a zero byte. Keys "x01" to "x04" hold position,
	 * configured color, a zero byte and the fixed text for each type-1 position. Type defaults to
	 * 2 when getUse() is 2 and to 1 otherwise.
	 */
	private Properties getconfig() {
		Properties p = new Properties();
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 2;
		}
		
		byte[] x01 = null;
		byte[]x02 = null;
		byte[]x03 = null;
		byte[]x04 =null;
		
		String charset = this.getCharset();
		
		for (int i = 1; i <= display_count; i++) {
			byte color = getconfigByteValue(config, "display_position_" + i + "_color", (byte) 1);

			byte showType = getconfigByteValue(config, "display_position_" + i + "_type",
					equipment.getUse() == 2 ? (byte) 2 : (byte) 1);
			if (showType == 1) {

				String text = config.getConfigValue("display_position_" + i + "_type1");
				byte[] textd = null;
				// Text that fails to encode is dropped silently, so that position's key is left
				// out.
				if (text != null && text.length() > 0) {
					try {
						textd = getTxtBytes(text, charset, 240);
					} catch (UnsupportedEncodingException e) {
					}
				}

				if (i == 1) {
					if (textd != null) {
						x01 = new byte[textd.length + 3];
						x01[0] = 0x01;
						x01[1] = color;
						x01[2] = 0x00;
						System.arraycopy(textd, 0, x01, 3, textd.length);
					}
				} else if (i == 2) {
					if (textd != null) {
						x02 = new byte[textd.length + 3];
						x02[0] = 0x02;
						x02[1] = color;
						x02[2] = 0x00;
						System.arraycopy(textd, 0, x02, 3, textd.length);
					}
				} else if (i == 3) {
					if (textd != null) {
						x03 = new byte[textd.length + 3];
						x03[0] = 0x03;
						x03[1] = color;
						x03[2] = 0x00;
						System.arraycopy(textd, 0, x03, 3, textd.length);
					}
				} else if (i == 4) {
					if (textd != null) {
						x04 = new byte[textd.length + 3];
						x04[0] = 0x04;
						x04[1] = color;
						x04[2] = 0x00;
						System.arraycopy(textd, 0, x04, 3, textd.length);
					}
				}
			}
		}
		// The time-line position is capped at the display count, so 3 with 2 positions becomes 2.
		// A value of 0 or less skips the color lookup and keeps color 1.
		byte timep = getconfigByteValue(config, "show_time_line", (byte) 1);
		if (timep > display_count.byteValue()) {
			timep = display_count.byteValue();
		}

		byte timepColor = 1;
		if (timep > 0) {
			timepColor = getColor(timep);
		}
		byte[] xf6 = new byte[] { timep, timepColor, 0x00 };
		if (xf6 != null && xf6.length > 0) {
			p.setProperty(String.valueOf(246), BytesTool.byteArrayToHexString(xf6));
		}

		if (x01 != null && x01.length > 0) {
			p.setProperty("x01", BytesTool.byteArrayToHexString(x01));
		}

		if (x02 != null && x02.length > 0) {
			p.setProperty("x02", BytesTool.byteArrayToHexString(x02));
		}

		if (x03 != null && x03.length > 0) {
			p.setProperty("x03", BytesTool.byteArrayToHexString(x03));
		}

		if (x04 != null && x04.length > 0) {
			p.setProperty("x04", BytesTool.byteArrayToHexString(x04));
		}

		return p;

	}
	
	/**
	 * UART channel on the camera used for every send, 0 when uatIndex is unset.
	 */
	protected int getUatIndex() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer uatIndex = config.getConfigIntValue("uatIndex");
		if (uatIndex == null) {
			uatIndex = 0;
		}
		return uatIndex;
	}


	public boolean isVerticalScreen() {
		EquipmentConfig config = equipment.getEquipmentConfig();

		Integer display_tyle = config.getConfigIntValue("display_tyle");
		if (display_tyle == null) {// 0 horizontal
			display_tyle = 0;
		}

		if (display_tyle == 1) {// vertical
			return true;
		}
		return false;
	}

	/**
	 * Speech is offered only for non-unicode charsets.
	 */
	private boolean isSupportTTS() {
		if (this.isUnicode()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns itself as the speaker when speech is supported, otherwise null.
	 */
	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		if (this.isSupportTTS()) {
			return this;
		}
		return null;
	}

	/**
	 * Chooses the day volume when the current minute of day lies in the inclusive begin–end
	 * window, and the night volume otherwise. The choice is scaled from 0–100 to 0–9 with
	 * rounding. For example, with a 07:00–22:00 window (420 to 1320) at 23:30 (1410), a night
	 * volume of 75 gives round(7.5) = 8. A null volume returns 50 without clamping.
	 */
	private static byte getVolumeValue(Volume volume) {
		if (volume == null) {
			return 50;
		}
		Calendar cl = Calendar.getInstance();

		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		int v = hour * 60 + min;
		int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();
		boolean night;
		if (v >= begin && v <= end) {
			night = false;
		} else {
			night = true;
		}
		int x;
		if (night) {
			x = Math.round(volume.getNightVolume() / 10f);
		} else {
			x = Math.round(volume.getDayVolume() / 10f);
		}
		if (x < 0) {
			x = 0;
		} else if (x > 9) {
			x = 9;
		}
		return (byte) x;
	}

	/**
	 * Sends command 0xF0 with the level byte. When the device reports result 0, the listener
	 * records the level and, if asked, speaks "Volume n" as feedback.
	 */
	private OperationFuture<Integer> setVolume0(CameraUartAction action, final byte volumeValue,final boolean playVoiceWhenSuccess) {
		byte[] xl = new byte[] { volumeValue };
		byte[] sendData = toSendBytes((byte) 0xF0, xl);
		OperationFuture<Integer> f1 = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
		f1.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
			@Override
			public void waitCompleteTimeout() {
			}

			@Override
			public void operationComplete(OperationFuture<Integer> da) {
				if (da.getException() == null && da.getResult() != null && da.getResult() == 0) {
					currentVolumeValue = volumeValue;
					if(playVoiceWhenSuccess) {
						play("Volume " + volumeValue);
					}
				}
			}
		});
		return f1;
	}

	/**
	 * Public volume change: it checks health, maps the Volume to a level and announces the new
	 * level on success.
	 */
	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;

		}

		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;

		}
		byte v = getVolumeValue(volume);

		OperationFuture<Integer> f = setVolume0(action, v,true);
		return f;
	}

	/**
	 * Frame layout: AA 55, sequence, address, 0, command, 0, data length, the data, then three
	 * trailing bytes. Data over 244 bytes is cut, so a frame never exceeds 255 bytes. With no data
	 * the frame is 11 bytes, and its CRC covers the 8 bytes from index 2 to 9.
	 */
	private byte[] toSendBytes(byte cmd, byte[] data) {
		int dataLen;
		if (data == null) {
			dataLen = 0;
		} else {
			dataLen = data.length;
			if (dataLen > (0x00FF - 11)) {
				dataLen = (0x00FF - 11);
			}
		}

		// The sequence wraps through one byte and starts at 1. Math.abs of Integer.MIN_VALUE stays
		// negative, but that value is divisible by 256 and gives 0.
		byte sendSeq = (byte) (Math.abs(this.seq.incrementAndGet()) % 256);
		byte[] sendData = new byte[dataLen + 11];

		int index = 0;
		sendData[index++] = (byte) 0xAA;
		sendData[index++] = (byte) 0x55;
		sendData[index++] = sendSeq;
		sendData[index++] = rs485Address;
		sendData[index++] = 0x00;
		sendData[index++] = cmd;
		sendData[index++] = 0x00;
		sendData[index++] = (byte) dataLen;
		if (dataLen > 0) {
			System.arraycopy(data, 0, sendData, index, dataLen);
			index = index + dataLen;
		}
		
		byte[] k1 = this.crypKey;
		
		sendData[index] = k1[0];
		sendData[index + 1] = k1[1];
		sendData[index + 2] = (byte) 0xaf;

		// the key bytes take part in the CRC and are then overwritten by it
		int crc = usMBCRC16(sendData, 2, sendData.length - 3);
		// The CRC is stored high byte first in the two slots that held the key, and the final byte
		// stays 0xAF.
		byte x1 = (byte) (crc >> 8);
		byte x2 = (byte) crc;
		sendData[index] = x1;
		sendData[index + 1] = x2;

		return sendData;
	}

	/**
	 * Bus address from RS485_ADDR, 100 when unset; values above 127 wrap to negative bytes but
	 * keep their low 8 bits.
	 */
	private byte getAddress() {
		Integer x = equipment.getEquipmentConfig().getConfigIntValue("RS485_ADDR");
		if (x == null) {
			return 100;
		}
		return x.byteValue();
	}

	/**
	 * Refreshes the address and key used by toSendBytes. The key must parse as exactly two hex
	 * bytes. A missing, blank, malformed or wrong-length value falls back to the default two-byte
	 * key instead of throwing.
	 */
	private void checkConfig98() {
		byte address = getAddress();
		if (address != this.rs485Address) {
			this.rs485Address = address;
		}

		String keyHex = equipment.getEquipmentConfig().getConfigValue("crypto_key");
		if (keyHex == null || (keyHex = keyHex.trim()).length() == 0) {
			keyHex = "0000";
		}
		byte[] k;
		try {
			k = BytesTool.hexStringToByteArray(keyHex);
			if (k.length != 2) {

				k = new byte[2];
			}
		} catch (Exception ex) {
			k = new byte[2];
		}
		byte[] k1 = this.crypKey;
		if (k[0] != k1[0] || k[1] != k1[1]) {
			this.crypKey = k;
		}

	}

	/**
	 * Builds a bit mask with bit 0 for position 1 up to bit 3 for position 4 and sends it with
	 * command 0x21. For example, first and third give 1 | 4 = 5.
	 */
	public OperationFuture<Integer> cancelDisplay(CameraUartAction action, boolean first, boolean second,
			boolean third, boolean fourth) {
		int i = 0;
		if (first) {
			i = i | 1;
		}
		if (second) {
			i = i | 2;
		}
		if (third) {
			i = i | 4;
		}
		if (fourth) {
			i = i | 8;
		}

		byte[] sendData = toSendBytes((byte) 0x21, new byte[] { (byte) i });
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
		return result;
	}

	/**
	 * Speaks text with no volume override and no finish callback.
	 */
	@Override
	public OperationFuture<Integer> play(String text) {
		return play(text, null, null);
	}

	/**
	 * Speaks text through the screen's speaker; the volume and callback arguments are not used
	 * here. Under protocol 2, "[p10]" is inserted before every 'B' and 'D', and the text is capped
	 * at 200 bytes. Empty text, or text that encodes to nothing, completes with result 0 and sends
	 * nothing.
	 */
	@Override
	public OperationFuture<Integer> play(String text, Integer volume, PlayFinishCallback finishCallback) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;

		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("Device not connected"));
			return h;

		}

		if (text == null || text.length() == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		int ttsVersion = getProtocolVersion();
		if (ttsVersion == 2) {
			if (text.indexOf('B') != -1) {
				text = text.replace("B", "[p10]B");
			}
			if (text.indexOf('D') != -1) {
				text = text.replace("D", "[p10]D");
			}
		}

		byte[] sendText;
		try {
			sendText = getTxtBytes(text, getCharset(), 200);
		} catch (UnsupportedEncodingException e) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(e);
			return h;
		}
		if (sendText.length == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		byte[] sendData;
		if (ttsVersion == 1) {
			if (sendText.length == 1) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setResult(0);
				return h;
			}
			sendData = toSendBytes((byte) 0xf7, sendText);

		} else if (ttsVersion == 2) {
			// The version-2 speech frame is not wrapped by toSendBytes: FD 00, a length that
			// counts the text plus 2, then 01 01 and the text. For example, 10 text bytes give FD
			// 00 0C 01 01 followed by the text, 15 bytes in all.
			byte[] da = new byte[sendText.length + 5];
			da[0] = (byte) 0xFD;
			da[1] = 0x00;
			da[2] = (byte) (sendText.length + 2);
			da[3] = 1;
			da[4] = 1;
			System.arraycopy(sendText, 0, da, 5, sendText.length);
			sendData = da;
		} else {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
		return result;
	}

	/**
	 * Finish callbacks are not supported, so callers must not wait for one.
	 */
	@Override
	public boolean isSurpportFinishCallback() {
		return false;
	}

	/** Modbus CRC-16 over data[offset, offset + length). */
	public static int usMBCRC16(byte[] data, int offset, int length) {

		// Both halves start at 0xFF, so an empty range returns 0xFFFF. Each byte is XORed with the
		// low half to pick a table index, and the result packs the high half above the low half.
		int FF = 0xff;
		int ucCRCHi = 0xff;
		int ucCRCLo = 0xff;
		int end = offset + length;
		for (int i = offset; i < end; i++) {

			int iIndex = (ucCRCLo ^ (data[i])) & 0xff;

			ucCRCLo = (ucCRCHi ^ ((aucCRCHi[iIndex]))) & 0xff;
			ucCRCHi = (aucCRCLo[iIndex]) & 0xff;
		}
		int result = (ucCRCHi << 8 | ucCRCLo);
		
		return result;
	}

	/**
	 * Connected exactly when isWorkingProperly holds, so heartbeat age affects the reported state.
	 */
	@Override
	public EquipmentState getEquipmentState() {
		return this.isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
	}

	/**
	 * QR codes are not shown here; the call always completes with result 1 and sends nothing.
	 */
	public OperationFuture<Integer> diplayQrCode(String qrContent, String lineMsg) {
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.setResult(1);
		return f;
	}

	public boolean isSupportDisplayQrCode() {
		return false;
	}

	/**
	 * True when character_encoding is "unicode"; this switches command numbers and the heartbeat,
	 * and turns off speech.
	 */
	public boolean isUnicode() {
		return UNICODE.equals(this.getCharset());
	}
	
	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		
		return null;
	}
	
	/**
	 * Charset from character_encoding, or UTF-8 when unset or empty.
	 */
	private String getCharset() {
		String v = this.equipment.getEquipmentConfig().getConfigValue("character_encoding");
		if (v == null || v.length() == 0) {
			return "UTF-8";
		}
		return v;
	}

	/**
	 * displayTimes 0 or 1 clears the screen: positions 1 and 2 always, and 3 and 4 only when the
	 * count is 4. Otherwise the texts are laid out on the positions. Each text is sent with
	 * display and its future replaces the previous one. If nothing was displayed, the speech
	 * future is returned. If neither exists, a future with result 0 is returned.
	 */
	public OperationFuture<Integer> display(int displayTimes, String[] texts, String ttsVoiceText) {

		OperationFuture<Integer> pf = null;
		if (displayTimes == 1 || displayTimes == 0) {
			synchronized (displayLock) {
				CameraUartAction action = getWorkingCameraUartAction();
				if (action != null) {
					int scount = getDisplayCount();
					pf = this.cancelDisplay(action, true, true, scount == 4, scount == 4);
					this.cleanScreenOnce[0] = true;
					this.cleanScreenOnce[1] = true;
					this.cleanScreenOnce[2] = true;
					this.cleanScreenOnce[3] = true;
					this.displayingQrCodeMills = 0;
				} else {
					OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
					h.setResult(1);
					pf = h;
				}
			}

		} else if (texts != null && texts.length > 0) {
			int scount = this.getDisplayCount();
			if (scount < 2) {
				scount = 2;
			} else if (scount > 4) {
				scount = 4;
			}
			// Non-empty texts are packed in order into positions 1..count, with the count clamped
			// to 2..4; extra texts beyond the count are ignored.
			String[] ss = new String[scount];

			// For example, texts {"A", null, "", "B"} with 4 positions give {"A", "B", null,
			// null}. Positions 3 and 4 are then cleared if their type is 1.
			int position0 = 0;
			for (String s : texts) {
				if (s == null) {
					continue;
				}
				if (s.length() > 0 && position0 < ss.length) {
					ss[position0++] = s;
				}
			}

			if (position0 < ss.length) {
				// The array always has at least 4 slots, so cancelDisplay can read clears[3] even
				// with 2 or 3 positions.
				boolean[] clears = new boolean[ss.length < 4 ? 4 : ss.length];
				boolean needClear = false;
				for (int i = 0; i < ss.length; i++) {
					if (ss[i] == null || ss[i].length() == 0) {
						int pos = i + 1;
						Integer v = this.equipment.getEquipmentConfig()
								.getConfigIntValue("display_position_" + pos + "_type");
						if (v != null && v == 1) {
							clears[i] = true;
							needClear = true;
						}

					}
				}

				if (needClear) {
					synchronized (displayLock) {
						CameraUartAction action = getWorkingCameraUartAction();
						if (action != null) {
							this.cancelDisplay(action, clears[0], clears[1], clears[2], clears[3]);
							for (int i = 0; i < 4; i++) {
								if (clears[i]) {
									this.cleanScreenOnce[i] = true;
								}
							}
						}
					}

				}

			}

			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				int pos = i + 1;
				if (s != null) {
					if (ss.length > 0) {
						pf = this.display(displayTimes, pos, s);
					}
				}
			}
		}

		// Speech is attempted only when the speaker is available, that is, for non-unicode
		// charsets.
		if (ttsVoiceText != null && ttsVoiceText.length() > 0) {
			OperationFuture<Integer> j = null;
			if (this.getDynLoudspeakerAction() != null) {
				j = this.play(ttsVoiceText);
			}
			if (pf == null) {
				if (j != null) {
					pf = j;
				}
			}
		}

		if (pf == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			pf = h;
		}

		return pf;
	}


 

	/**
	 * Prints a sample string as encoded by getTxtBytes under "unicode", then the hex of its
	 * characters padded to even length, so the two lines can be compared.
	 */
	public static void main(String[] args) throws Exception {
		 String s = "ยินดีต้อนรับ";
		 StringBuilder sb = new StringBuilder();
		
		 for(int i=0;i<s.length();i++) {
		 char c = s.charAt(i);
		 String hex = Integer.toHexString(c);
		 
		 
		 if(hex.length()%2!=0) {
		 sb.append('0');
		 } sb.append(hex); }
		
		 System.out.println(BytesTool.byteArrayToHexString(getTxtBytes(s, "unicode",
		 240)));
		 System.out.println(sb.toString().toUpperCase());
		 
		 

	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		return this.display(displayTimes, texts, null);
	}

	/**
	 * The type argument is not used; the call goes to diplayQrCode, which always reports result 1.
	 */
	@Override
	public OperationFuture<Integer> displayQrCode(int type, String qrCode, String content) {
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
}
