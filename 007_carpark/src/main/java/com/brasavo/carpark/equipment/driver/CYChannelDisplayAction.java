/*
 * Drives a display screen with voice output that is reached through a parent CameraUartAction:
 * each command is framed by toSendBytes and sent as RS485 data on the configured uatIndex port.
 * start schedules a job that sets up the serial port once, sets the clock hourly, then runs
 * checkConfig. checkConfig compares the fixed line texts and time-line setting with the copy last
 * accepted for this equipment number in synConMap, and pushes only the changed frames on a worker
 * thread. The text, remaining-space, traffic-light, volume and voice calls share one guard
 * sequence: parent working, usable uart action, non-empty input. Otherwise they return a future
 * that is already failed or already set to 0.
 */
package com.brasavo.carpark.equipment.driver;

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
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionB0;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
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

/**
 * 车道显示屏的定制实现，实现CarChannelDisplayAction</br>
 * 
 */
public class CYChannelDisplayAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction, EquipmentConfigChanngedListener, CarparkLoudspeakerAction {
	/**
	 * Last Properties set whose frames all reported 0, keyed by equipment number; being static, it
	 * is shared by every instance and outlives stop/start, so a restarted action does not resend
	 * settings the screen already accepted.
	 */
	private static ConcurrentHashMap<String, Properties> synConMap = new ConcurrentHashMap<String, Properties>();
	/**
	 * Handle of the periodic connect job; start cancels it before scheduling a new one so only one
	 * job runs per instance.
	 */
	private ScheduledFuture<?> shedule;
	/**
	 * True once setSerialIfNeed reported 0; connectIfNotConnected1 clears it whenever the parent
	 * stops working, so the port is configured again after a reconnect.
	 */
	private boolean checkSeriaSetingok = false;
	/**
	 * Guard that lets only one checkConfig run or queued sync exist at a time for this instance;
	 * whoever sets it to true must set it back to false on every exit path.
	 */
	private AtomicBoolean checkingConfig = new AtomicBoolean(false);
	/**
	 * Screen position to the time (from the service context clock) it last received ordinary text,
	 * used by display0 to hold back remaining-space updates.
	 */
	private Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();
	/**
	 * Serializes display0 so the timestamp check and the send for one line are not interleaved
	 * with another display call.
	 */
	private Object displayLock = new Object();

	public CYChannelDisplayAction(Equipment equipment, EquipmentDriver driver) {
		this.setEquipment(equipment);
		this.setDriver(driver);
	}

	/**
	 * Cancels the job and unregisters the config listener; the shedule reference is kept, and
	 * start only cancels it again if it is not already cancelled.
	 */
	synchronized void stop() {
		if (shedule != null) {
			shedule.cancel(true);
		}
		this.equipment.removeEquipmentConfigChanngedListener(this);
	}

	/**
	 * Schedules connectIfNotConnected1 after 2000 ms and then every 5000 ms, and registers for
	 * config changes so edits are pushed without waiting for the next tick.
	 */
	synchronized void start() {
		if (shedule != null && !shedule.isCancelled()) {
			shedule.cancel(true);
		}
		shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {

			@Override
			protected void doRun() throws Exception {
				// Errors are caught and logged here so one failed attempt does not stop later runs
				// of the job.
				try {
					connectIfNotConnected1();
				} catch (Throwable ex) {
					ServiceLog.getLog().error("连接显示屏[" + equipment.getName() + "]异常", ex);
				}
			}

		}, 2000L, 5000L, TimeUnit.MILLISECONDS);
		this.equipment.addEquipmentConfigChanngedListener(this);
	}

	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
		if (!this.isWorkingProperly()) {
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
			// Space types missing from the map are skipped, so a partial map updates only the
			// lines it covers.
			Integer v = remainSpaceMap.get(config.spaceTypeNo);
			if (v == null) {
				continue;
			}
			// spaceInfo true lets display0 skip this line if it showed other text in the last 15
			// seconds.
			f = display0(60, config.screenIndex, config.spacefix + v, true);
		}
		if (f == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		return f;
	}

	/**
	 * Returns the distinct space type numbers that some line is configured to show, or null when
	 * no line shows remaining spaces, so callers must handle null rather than an empty set.
	 */
	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		List<DisplaySpaceConfig> x = getSpaceCofigList();
		if (x == null || x.isEmpty()) {
			return null;
		} else {
			Set<String> plateSet = new HashSet<String>();
			for (DisplaySpaceConfig c : x) {
				plateSet.add(c.spaceTypeNo);
			}
			return plateSet;
		}

	}

	/**
	 * One screen line that shows a remaining-space count: its 1-based line index, the text placed
	 * before the number, and the space type key looked up in the counts map.
	 */
	private static class DisplaySpaceConfig {
		int screenIndex;
		String spacefix;
		String spaceTypeNo;
	}

	public List<DisplaySpaceConfig> getSpaceCofigList() {
		int screenCount = getDisplayCount();
		List<DisplaySpaceConfig> list = null;
		EquipmentConfig config = this.equipment.getEquipmentConfig();
		// For use 1 the "_free_type" keys apply and a line qualifies only when its type is
		// explicitly 2.
		if (this.equipment.getUse() == 1) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_free_type");
				if (displayType != null && displayType == 2) {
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
					DisplaySpaceConfig c = new DisplaySpaceConfig();
					c.screenIndex = i;
					c.spacefix = prefix;
					c.spaceTypeNo = spaceTypeNo;
					list.add(c);
				}
			}
			return list;
		} else if (this.equipment.getUse() == 2) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_type");
				if (displayType == null) {
					displayType = 2;
				}
				if (displayType == 2) {
					String spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
					if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
						spaceTypeNo = "0"; // 如果用户没有设置，那么就显示出总的剩余车位
					}
					String prefix = config.getConfigValue("display_position_" + i + "_type2_prefix");
					if (prefix == null || prefix.length() == 0) {
						prefix = "余位";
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
			}
			return list;
		}
		return list;
	}

	/**
	 * Working state comes entirely from the parent action; this class keeps no connection of its
	 * own.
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
		return true;
	}

	/**
	 * Any property change triggers a full compare against the cache; only the values that differ
	 * are sent.
	 */
	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		checkConfig();
	}

	/**
	 * Number of screen lines, 2 when "display_count" is not set; it bounds the loops in
	 * getSpaceCofigList and getconfig.
	 */
	@Override
	public int getDisplayCount() {
		EquipmentConfig config = this.equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 2;
		}
		return display_count;
	}

	/**
	 * Traffic lights count as supported only when "trafficLights" is exactly the string "1".
	 */
	@Override
	public boolean isSupportTrafficLights() {
		EquipmentConfig config = this.equipment.getEquipmentConfig();
		String v = config.getConfigValue("trafficLights");
		if (v != null && ("1".equals(v))) {
			return true;
		}
		return false;
	}

	/**
	 * Sends function 0x13 with one byte of seconds, clamped to 1..255 first (0 becomes 1, 300
	 * becomes 255) so the value fits an unsigned byte.
	 */
	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		if (sec < 1) {
			sec = 1;
		} else if (sec > 255) {
			sec = 255;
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
		byte[] data = new byte[1];
		data[0] = (byte) sec;
		byte[] sendData = CYChannelDisplayAction.toSendBytes((byte) 0x13, data);
		OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData);
		return op;
	}

	/**
	 * Plain text path: spaceInfo false records the time on this line, which then holds back
	 * remaining-space updates for 15 seconds.
	 */
	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, String text) {
		return display0(displayTimes, position, text, false);
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		OperationFuture<Integer> pf = null;
		if (texts == null || texts.length <= 0) {
			return pf;
		}
		int position = 1;
		for (String s : texts) {
			if (s == null || s.length() <= 0) {
				continue;
			}
			pf = display(displayTimes, position, s);
			position++;
		}
		return pf;
	}

	private OperationFuture<Integer> display0(int displayTimes, int position, String text, boolean spaceInfo) {
		synchronized (this.displayLock) {
			if (!this.isWorkingProperly()) {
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

			if (text == null || text.length() == 0) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setResult(0);
				return h;
			}
			// Text goes through ServiceUtil.getString with 120 and GBK before encoding.
			text = ServiceUtil.getString(text, 120, "GBK");

			byte[] sendText;
			try {
				sendText = text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(e);
				return h;
			}
			// Ordinary text stamps the line; remaining-space text is only held back on use 1
			// equipment.
			if (!spaceInfo) {
				this.dispLayInfoTimeTable.put(position, ServiceUtil.getServiceContext().currentTimeMillis());
			} else {
				if (this.equipment.getUse() == 1) { // 该行15秒内显示过其他信息时，不显示余位信息
					Long x = this.dispLayInfoTimeTable.get(position);
					if (x != null && ServiceUtil.getServiceContext().currentTimeMillis() - x < 15 * 1000L) {
						OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
						h.setResult(0);
						return h;
					}
				}
			}
			byte[] dx = new byte[sendText.length + 4];
			dx[0] = (byte) position;
			if (displayTimes < 1) {
				displayTimes = 1;
			} else if (displayTimes > 255) {
				displayTimes = 255;
			}
			dx[1] = (byte) displayTimes;
			dx[2] = getColor(position);
			dx[3] = 0;
			System.arraycopy(sendText, 0, dx, 4, sendText.length);
			byte[] sendData = toSendBytes((byte) 38, dx);
			OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
			return result;
		}
	}

	/**
	 * Returns the parent only when it is a CameraUartAction and reports working; every send path
	 * needs this cast to reach sendNoResponseRS485Data.
	 */
	protected CameraUartAction getWorkingCameraUartAction() {
		EquipmentAction action = this.getParentEquipmentAction();
		if (action != null && action instanceof CameraUartAction && action.isWorkingProperly()) {
			return (CameraUartAction) action;
		}
		return null;
	}

	/**
	 * Body of the periodic job: configure the serial port once, set the screen clock when it is
	 * due, then compare and push config. Each step returns early on failure, so the next tick 5 s
	 * later tries again.
	 */
	public void connectIfNotConnected1() {
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			// Losing the parent clears the flag so the serial settings are sent again once it
			// comes back.
			if (this.checkSeriaSetingok) { // 如果一旦串口设置成功，后面就不需要检查
				this.checkSeriaSetingok = false;
			}
			return;
		}

		if (!this.checkSeriaSetingok) {
			{// 初始化设备串口信息
				EquipmentConfig config = this.equipment.getEquipmentConfig();
				Integer uatIndex = config.getConfigIntValue("uatIndex");
				if (uatIndex == null) {
					uatIndex = 0;
				}
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("uatIndex", uatIndex);
				param.put("dataBits", 8);
				param.put("baudRate", 9600);
				param.put("stopBits", 1);
				param.put("screen_mode", 2);// 通讯模式
				param.put("parity", "PARITY_NONE");
				param.put("flowControl", "NONE");
				// Fixed port settings (9600 baud, 8 data bits, 1 stop bit, no parity or flow
				// control) plus the configured uatIndex; waiting up to 8 s keeps the job from
				// running on before the port is ready.
				OperationFuture<Integer> operf = action.setSerialIfNeed(param);
				try {
					Integer ok = operf.get(8, TimeUnit.SECONDS);
					// Only a result of exactly 0 counts as success; null, nonzero or a timeout
					// leaves the flag false and ends this run.
					if (ok == null || ok != 0) {
						return;
					}
					this.checkSeriaSetingok = true;
				} catch (Exception ex) {
					LogUtil.getLog().warn(ex.getMessage());
					return;
				}
			}
		}
		if (!this.checkSeriaSetingok) {
			return;
		}

		long currntMills = ServiceUtil.getServiceContext().currentTimeMillis();
		// nextExeSynTimeMills starts at 0, so the first run after a successful serial setup always
		// sends the clock.
		if (currntMills > this.nextExeSynTimeMills) {
			// 设置日期时间，成功后每小时同步一次
			{
				Calendar cl = Calendar.getInstance();
				// Payload is six bytes: year minus 2000 (clamped at 0), month made 1-based from
				// Calendar's 0-based value, day, hour, minute, second; 2024-03-05 14:07:09 becomes
				// 24 3 5 14 7 9.
				int year = cl.get(Calendar.YEAR) - 2000;
				if (year < 0) {
					year = 0;
				}
				int month = cl.get(Calendar.MONTH) + 1;
				int day = cl.get(Calendar.DATE);
				int hour = cl.get(Calendar.HOUR_OF_DAY);
				int minus = cl.get(Calendar.MINUTE);
				int sec = cl.get(Calendar.SECOND);

				byte[] data = new byte[6];
				data[0] = (byte) year;
				data[1] = (byte) month;
				data[2] = (byte) day;
				data[3] = (byte) hour;
				data[4] = (byte) minus;
				data[5] = (byte) sec;

				byte[] sendData = CYChannelDisplayAction.toSendBytes((byte) 0x10, data);
				OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData);
				try {
					Integer a = op.get(5000, TimeUnit.MILLISECONDS);
					if (a != null && a == 0) {

						// Only a 0 reply moves the next clock send an hour ahead; on failure or
						// timeout the next tick, 5 s later, tries again.
						this.nextExeSynTimeMills = currntMills + TimeUnit.MINUTES.toMillis(60);
					} else {
						ServiceLog.getLog().warn("设置屏参数失败");
					}
				} catch (Exception ex) {
					ServiceLog.getLog().warn("设置屏参数异常：原因:" + ex.getMessage());
				}
			}
		}

		if (this.isWorkingProperly()) {
			this.checkConfig();
		}
	}

	/**
	 * Service-context time after which the clock frame is sent again.
	 */
	private long nextExeSynTimeMills;

	/**
	 * Takes the guard, builds the current Properties and compares them with the cache for this
	 * equipment number. If they are equal it clears the guard at once; otherwise a worker clears
	 * it after doSynConfig. The outer catch clears it if building the Properties throws, so a bad
	 * value cannot leave the guard set.
	 */
	private void checkConfig() {
		if (!isWorkingProperly()) {
			return;
		}
		if (this.checkingConfig.compareAndSet(false, true)) {
			try {
				final Properties curentP = this.getconfig();
				Properties synP = synConMap.get(equipment.getEquipmentNo());
				// Properties equality compares entries, so unchanged settings cost no serial
				// traffic.
				if (synP != null && curentP.equals(synP)) {
					this.checkingConfig.set(false);
				} else {
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

						@Override
						public void run() {
							try {
								doSynConfig(curentP);
							} catch (Throwable ex) {
								ServiceLog.getLog().warn("同步配置异常", ex);
							} finally {
								checkingConfig.set(false);
							}
						}
					});
				}
			} catch (Throwable ex) {
				this.checkingConfig.set(false);
				ServiceLog.getLog().warn("检查配置异常:" + ex.getMessage());
			}
		}
	}

	/**
	 * Checks the cache again because it may have been updated after checkConfig read it. Then it
	 * sends one frame per changed key before waiting on any reply, and stores the whole set as the
	 * new baseline only if every reply is 0.
	 */
	private void doSynConfig(Properties config) throws Throwable {
		Properties synP = synConMap.get(equipment.getEquipmentNo());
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
			// A key is resent when it was absent from the last synced set or its hex value
			// changed; keys present before but now missing send nothing.
			if (value1 != null && value.equals(value1)) {
				continue;
			}
			byte[] paramData = BytesTool.hexStringToByteArray(value);
			byte fun;
			// Keys "x01".."x04" go out as function 0x25; the other key is a decimal function
			// number, so "246" (written from 0xf6 by getconfig) becomes (byte) 246, that is 0xF6.
			if (key.startsWith("x")) {
				fun = 0x25;
			} else {
				fun = (byte) Integer.parseInt(key);
			}
			byte[] sendData = toSendBytes(fun, paramData);
			OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
			// The LinkedHashMap keeps send order, so replies are checked in the order frames were
			// sent, and the key:value string identifies the frame in the log.
			sendMap.put(key + ":" + value, result);
		}

		for (Map.Entry<String, OperationFuture<Integer>> e : sendMap.entrySet()) {
			try {
				Integer s = e.getValue().get(5, TimeUnit.SECONDS);
				if (s == null || s != 0) {
					// A null or nonzero reply is treated like a timeout and handled by the same
					// catch.
					throw new Exception("超时");
				}
			} catch (Throwable ex) {
				ServiceLog.getLog().warn("设置屏参数异常：原因:" + ex.getMessage() + ",参数数据:" + e.getKey());
				// Returning before the cache update means the next checkConfig sees a difference
				// and sends the changed keys again.
				return;
			}
		}

		synConMap.put(equipment.getEquipmentNo(), config);
	}

	/**
	 * Reads an integer setting and keeps its low 8 bits through byteValue, so 300 becomes 44 and
	 * -1 becomes 0xFF; a null config or a missing key gives the default.
	 */
	private byte getconfigByteValue(EquipmentConfig config, String key, byte defualtValue) {
		if (config == null) {
			return defualtValue;
		}
		Integer v = config.getConfigIntValue(key);
		if (v == null) {
			return defualtValue;
		} else {
			return v.byteValue();
		}
	}

	/**
	 * Line colour byte: use 1 reads "_color", use 2 reads "_color1", both default 1, and any other
	 * use is 1.
	 */
	private byte getColor(int pos) {
		EquipmentConfig config = this.equipment.getEquipmentConfig();
		if (this.equipment.getUse() == 1) {
			return getconfigByteValue(config, "display_position_" + pos + "_color", (byte) 1);
		} else if (this.equipment.getUse() == 2) {
			return getconfigByteValue(config, "display_position_" + pos + "_color1", (byte) 1);
		} else {
			return 1;
		}
	}

	/**
	 * Builds what the screen should hold as hex strings: key "246" always holds [timeLine, 0, 0],
	 * and "x01".."x04" hold [line, colour, 0, GBK text] for lines whose type is 1 and whose text
	 * is non-empty. Lines above 4 and lines of other types add no entry.
	 */
	private Properties getconfig() {
		Properties p = new Properties();
		EquipmentConfig config = this.equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 2;
		}
		byte[] x01 = null;
		byte[] x02 = null;
		byte[] x03 = null;
		byte[] x04 = null;
		byte[] xf6 = null;
		if (this.equipment.getUse() == 1) {
			for (int i = 1; i <= display_count; i++) {
				byte color = getconfigByteValue(config, "display_position_" + i + "_color", (byte) 1);
				// Type 1 means a fixed text line; its text is read from the type key with "1"
				// appended, for example "display_position_1_free_type1".
				byte showType = getconfigByteValue(config, "display_position_" + i + "_free_type", (byte) 1);
				if (showType == 1) {
					String text = config.getConfigValue("display_position_" + i + "_free_type" + 1);
					byte[] textd = null;
					if (text != null && text.length() > 0) {
						text = ServiceUtil.getString(text, 120, "GBK");
						try {
							textd = text.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
						}
					}
					if (i == 1) {
						if (textd != null) {
							x01 = new byte[textd.length + 3];
							x01[0] = 1;
							x01[1] = color;
							x01[2] = 0;
							System.arraycopy(textd, 0, x01, 3, textd.length);
						}
					} else if (i == 2) {
						if (textd != null) {
							x02 = new byte[textd.length + 3];
							x02[0] = 2;
							x02[1] = color;
							x02[2] = 0;
							System.arraycopy(textd, 0, x02, 3, textd.length);
						}
					} else if (i == 3) {
						if (textd != null) {
							x03 = new byte[textd.length + 3];
							x03[0] = 3;
							x03[1] = color;
							x03[2] = 0;
							System.arraycopy(textd, 0, x03, 3, textd.length);
						}
					} else if (i == 4) {
						if (textd != null) {
							x04 = new byte[textd.length + 3];
							x04[0] = 4;
							x04[1] = color;
							x04[2] = 0;
							System.arraycopy(textd, 0, x04, 3, textd.length);
						}
					}
				}
			}
		} else if (this.equipment.getUse() == 2) {
			for (int i = 1; i <= display_count; i++) {
				byte color = getconfigByteValue(config, "display_position_" + i + "_color1", (byte) 1);
				// Use 2 defaults the type to 2 (remaining spaces), matching getSpaceCofigList, so
				// an unset line produces no fixed-text entry here.
				byte showType = getconfigByteValue(config, "display_position_" + i + "_type", (byte) 2);
				if (showType == 1) {
					String text = config.getConfigValue("display_position_" + i + "_type" + 1);
					byte[] textd = null;
					if (text != null && text.length() > 0) {
						text = ServiceUtil.getString(text, 120, "GBK");
						try {
							textd = text.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
						}
					}
					if (i == 1) {
						if (textd != null) {
							x01 = new byte[textd.length + 3];
							x01[0] = 1;
							x01[1] = color;
							x01[2] = 0;
							System.arraycopy(textd, 0, x01, 3, textd.length);
						}
					} else if (i == 2) {
						if (textd != null) {
							x02 = new byte[textd.length + 3];
							x02[0] = 2;
							x02[1] = color;
							x02[2] = 0;
							System.arraycopy(textd, 0, x02, 3, textd.length);
						}
					} else if (i == 3) {
						if (textd != null) {
							x03 = new byte[textd.length + 3];
							x03[0] = 3;
							x03[1] = color;
							x03[2] = 0;
							System.arraycopy(textd, 0, x03, 3, textd.length);
						}
					} else if (i == 4) {
						if (textd != null) {
							x04 = new byte[textd.length + 3];
							x04[0] = 4;
							x04[1] = color;
							x04[2] = 0;
							System.arraycopy(textd, 0, x04, 3, textd.length);
						}
					}
				}
			}
		}
		// The clock line defaults to 2 and is capped at the line count, for example show_time_line
		// 3 with 2 lines sends 2.
		byte timep = getconfigByteValue(config, "show_time_line", (byte) 2);
		if (timep > display_count.byteValue()) {
			timep = display_count.byteValue();
		}
		xf6 = new byte[]{timep, 0, 0};

		if (xf6 != null && xf6.length > 0) {
			p.setProperty(String.valueOf(0xf6), BytesTool.byteArrayToHexString(xf6));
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
	 * Serial port number on the camera, 0 when "uatIndex" is not set; every send uses it.
	 */
	protected int getUatIndex() {
		EquipmentConfig config = this.equipment.getEquipmentConfig();
		Integer uatIndex = config.getConfigIntValue("uatIndex");
		if (uatIndex == null) {
			uatIndex = 0;
		}
		return uatIndex;
	}

	/**
	 * <p>
	 * 组合发送到显示屏的数据
	 * </p>
	 *
	 * @param fun
	 *            功能号
	 * @param data
	 *            数据
	 * @return 返回组装后的数据
	 */
	public static byte[] toSendBytes(byte fun, byte[] data) {
		// 帧头(aa 55) 固定字节(01 64 00) 功能号 数据长度 数据 CRC16 帧尾(af)
		if (data == null) {
			// A null payload becomes empty, giving the minimum frame of 11 bytes with length 00
			// 00.
			data = new byte[0];
		}
		byte[] sendb = new byte[11 + data.length];
		sendb[0] = (byte) 0xaa;
		sendb[1] = (byte) 0x55;
		sendb[2] = (byte) 1;
		sendb[3] = (byte) 100;
		sendb[4] = (byte) 0;
		// 功能号
		sendb[5] = fun;
		// 数据包总字节长度(高字节在前，低字节在后)
		sendb[6] = (byte) 0;
		// The high length byte is always written as 0 and the low byte takes data.length cast to
		// byte.
		sendb[7] = (byte) data.length;
		System.arraycopy(data, 0, sendb, 8, data.length);
		sendb[sendb.length - 1] = (byte) 0xaf;
		// The CRC runs over sendb.length-3 bytes from index 2, which reaches index sendb.length-2,
		// so it covers the fixed bytes, function, length, data and the two CRC slots, which are
		// still zero at this point.
		int crc = usMBCRC16(sendb, 2, sendb.length - 3);
		// 高字节在前，低字节在后
		sendb[sendb.length - 3] = (byte) (crc << 16 >>> 24);
		// crc << 16 >>> 24 takes bits 8..15 (the high CRC byte) and the cast keeps bits 0..7; for
		// crc 0x1234 the frame ends 12 34 af.
		sendb[sendb.length - 2] = (byte) crc;
		return sendb;
	}

	/**
	 * Lookup table for the high CRC byte, indexed 0..255 by usMBCRC16.
	 */
	private static final int aucCRCHi[] = new int[]{
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40,
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40,
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40, 0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41,
			0x00, 0xC1, 0x81, 0x40, 0x01, 0xC0, 0x80, 0x41, 0x01, 0xC0, 0x80, 0x41, 0x00, 0xC1, 0x81, 0x40};

	/**
	 * Lookup table for the low CRC byte, indexed 0..255 by usMBCRC16.
	 */
	private static final int aucCRCLo[] = new int[]{0x00, 0xC0, 0xC1, 0x01, 0xC3, 0x03, 0x02, 0xC2, 0xC6, 0x06,
			0x07, 0xC7, 0x05, 0xC5, 0xC4, 0x04, 0xCC, 0x0C, 0x0D, 0xCD,
			0x0F, 0xCF, 0xCE, 0x0E, 0x0A, 0xCA, 0xCB, 0x0B, 0xC9, 0x09,
			0x08, 0xC8, 0xD8, 0x18, 0x19, 0xD9, 0x1B, 0xDB, 0xDA, 0x1A,
			0x1E, 0xDE, 0xDF, 0x1F, 0xDD, 0x1D, 0x1C, 0xDC, 0x14, 0xD4,
			0xD5, 0x15, 0xD7, 0x17, 0x16, 0xD6, 0xD2, 0x12, 0x13, 0xD3,
			0x11, 0xD1, 0xD0, 0x10, 0xF0, 0x30, 0x31, 0xF1, 0x33, 0xF3,
			0xF2, 0x32, 0x36, 0xF6, 0xF7, 0x37, 0xF5, 0x35, 0x34, 0xF4,
			0x3C, 0xFC, 0xFD, 0x3D, 0xFF, 0x3F, 0x3E, 0xFE, 0xFA, 0x3A,
			0x3B, 0xFB, 0x39, 0xF9, 0xF8, 0x38, 0x28, 0xE8, 0xE9, 0x29,
			0xEB, 0x2B, 0x2A, 0xEA, 0xEE, 0x2E, 0x2F, 0xEF, 0x2D, 0xED,
			0xEC, 0x2C, 0xE4, 0x24, 0x25, 0xE5, 0x27, 0xE7, 0xE6, 0x26,
			0x22, 0xE2, 0xE3, 0x23, 0xE1, 0x21, 0x20, 0xE0, 0xA0, 0x60,
			0x61, 0xA1, 0x63, 0xA3, 0xA2, 0x62, 0x66, 0xA6, 0xA7, 0x67,
			0xA5, 0x65, 0x64, 0xA4, 0x6C, 0xAC, 0xAD, 0x6D, 0xAF, 0x6F,
			0x6E, 0xAE, 0xAA, 0x6A, 0x6B, 0xAB, 0x69, 0xA9, 0xA8, 0x68,
			0x78, 0xB8, 0xB9, 0x79, 0xBB, 0x7B, 0x7A, 0xBA, 0xBE, 0x7E,
			0x7F, 0xBF, 0x7D, 0xBD, 0xBC, 0x7C, 0xB4, 0x74, 0x75, 0xB5,
			0x77, 0xB7, 0xB6, 0x76, 0x72, 0xB2, 0xB3, 0x73, 0xB1, 0x71,
			0x70, 0xB0, 0x50, 0x90, 0x91, 0x51, 0x93, 0x53, 0x52, 0x92,
			0x96, 0x56, 0x57, 0x97, 0x55, 0x95, 0x94, 0x54, 0x9C, 0x5C,
			0x5D, 0x9D, 0x5F, 0x9F, 0x9E, 0x5E, 0x5A, 0x9A, 0x9B, 0x5B,
			0x99, 0x59, 0x58, 0x98, 0x88, 0x48, 0x49, 0x89, 0x4B, 0x8B,
			0x8A, 0x4A, 0x4E, 0x8E, 0x8F, 0x4F, 0x8D, 0x4D, 0x4C, 0x8C,
			0x44, 0x84, 0x85, 0x45, 0x87, 0x47, 0x46, 0x86, 0x82, 0x42,
			0x43, 0x83, 0x41, 0x81, 0x80, 0x40};

	/**
	 * Table-driven 16-bit CRC: both register bytes start at 0xFF, and each input byte, masked to
	 * 0..255, is XORed into the low register to pick table entries that update both registers. The
	 * result is high<<8 | low, in the range 0..0xFFFF.
	 */
	private static int usMBCRC16(byte pucFrame[], int offset, int usLen) {
		int ucCRCHi = 0xFF;
		int ucCRCLo = 0xFF;
		int iIndex;
		while (usLen-- > 0) {
			iIndex = ucCRCLo ^ (pucFrame[offset++]) & 0xFF;
			ucCRCLo = (ucCRCHi ^ aucCRCHi[iIndex]);
			ucCRCHi = aucCRCLo[iIndex];
		}
		return (ucCRCHi << 8 | ucCRCLo);
	}

	/**
	 * Returns this only while getDynLoudspeakerAction is null, so a dynamic speaker, when one
	 * exists, replaces the static one.
	 */
	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		DynLoudspeakerAction a = this.getDynLoudspeakerAction();
		if (a != null) {
			// 如果动态声音广播有效的话，就不需要模拟静态声音广播服务
			return null;
		}
		return this;
	}

	/**
	 * This screen offers no dynamic speaker, so getCarparkLoudspeakerAction returns this.
	 */
	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		return null;
	}

	/**
	 * Sends day volume as function 0xF0 and the night schedule as function 0x56 straight away, and
	 * returns a future that a worker completes. Volumes are divided by 10 and rounded, so 75
	 * becomes 8.
	 */
	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		if (!this.isWorkingProperly()) {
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

		final OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
		byte[] xl = new byte[]{((byte) Math.round(volume.getDayVolume() / 10F))};
		byte[] sendData = toSendBytes((byte) 0xF0, xl);
		final OperationFuture<Integer> op1 = action.sendNoResponseRS485Data(getUatIndex(), sendData);
		// Payload order: 1, night volume, day end hour, day end minute, day begin hour, day begin
		// minute.
		byte[] xl1 = new byte[]{
				(byte) 1,
				((byte) Math.round(volume.getNightVolume() / 10F)),
				((byte) volume.getDayEndHour()),
				((byte) volume.getDayEndMins()),
				((byte) volume.getDayBeginHour()),
				((byte) volume.getDayBeginMins())};
		byte[] sendData1 = toSendBytes((byte) 0x56, xl1);
		final OperationFuture<Integer> op2 = action.sendNoResponseRS485Data(getUatIndex(), sendData1);

		// Waits up to 5 s for the first reply and then 5 s for the second, off the caller's
		// thread. A null first reply, a timeout or any exception gives result 1, and a nonzero
		// first reply is passed on as is. When the schedule reply is 0, voice codes 13, 23, 24 are
		// played.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				try {
					Integer reuslt = op1.get(5000, TimeUnit.MILLISECONDS);
					if (reuslt == null) {
						h.setResult(1);
					} else if (reuslt != 0) {
						h.setResult(reuslt);
					} else {
						Integer reuslt1 = op2.get(5000, TimeUnit.MILLISECONDS);
						h.setResult(reuslt1);
						if (reuslt1 != null && reuslt1 == 0) {
							CYChannelDisplayAction.this.play((byte) 13, (byte) 23, (byte) 24);
						}
					}
				} catch (Exception ex) {
					h.setResult(1);
				}
			}

		});
		return h;
	}

	/**
	 * Sends voice codes as function 0x22; more than 200 codes are cut to the first 200, so the
	 * one-byte length field can hold the count.
	 */
	@Override
	public OperationFuture<Integer> play(byte... codes) {
		if (!this.isWorkingProperly()) {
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

		byte[] sendd;
		if (codes != null && codes.length > 200) {
			sendd = new byte[200];
			System.arraycopy(codes, 0, sendd, 0, sendd.length);
		} else {
			sendd = codes;
		}

		byte[] sendData = toSendBytes((byte) 0x22, sendd);
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
		return result;
	}

	/**
	 * QR codes are not sent to this screen; the future is set to 1 at once.
	 */
	@Override
	public OperationFuture<Integer> displayQrCode(int sec, String qrContent, String lineMsg) {
		OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
		opHander.setResult(1);
		return opHander;
	}

	/**
	 * QR code type from "display_qrcode", 0 when unset.
	 */
	@Override
	public int getDisplayQrCodeType() {
		Integer codeType = this.equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
		if (codeType != null) {
			return codeType;
		} else {
			return 0;
		}
	}

	@Override
	public String getDisplayStaticQrCodeContent() {
		return this.equipment.getEquipmentConfig().getConfigValue("qrcode_content");
	}

	@Override
	public boolean isVerticalScreen() {
		return false;
	}

	/**
	 * Shared by every instance and created on first request by getStaticLoudSpeakerServiceAction.
	 */
	private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;

	@Override
	public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
		if (staticLoudSpeakerServiceAction == null) {
			staticLoudSpeakerServiceAction = new StaticLoudSpeakerServiceActionB0();
		}
		return staticLoudSpeakerServiceAction;
	}
}
