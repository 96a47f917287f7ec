/*
 * Drives a serial board that sits behind a camera's UART link and acts as a text display, voice
 * player and barrier controller. Every command is a frame from toSendBytes, sent through the
 * parent CameraUartAction. start schedules a job every 5 s that sets up the serial port once per
 * connection and then redraws the configured idle lines. Explicit display calls lock their screen
 * position for a while, so idle text and space counts for that position are held back until the
 * lock expires. The stored Volume decides whether voice codes are sent at the current time of day.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.PacketHandleEquipmentAction;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionD0;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class YKTBoardDisplayAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction, EquipmentConfigChanngedListener, CarparkLoudspeakerAction, RoadBarrierAction{
	/**
	 * Handle of the periodic job from start; it is cancelled and cleared by stop and replaced on
	 * each start.
	 */
	private ScheduledFuture<?> shedule;
	/**
	 * Set after the camera confirms the serial settings; cleared whenever no working camera link
	 * exists, so settings are sent again after a reconnect.
	 */
	private boolean checkSeriaSetingok = false;

	/**
	 * Written by rReceiveDataHandler each time a reply arrives.
	 */
	volatile long receiveheardbeatTimemills ;

	/**
	 * Serialises display0, so checking and updating a position lock happens as one step with
	 * sending the frame.
	 */
	private Object displayLock = new Object();

	private Volume volume;//最新的音量配置

	/**
	 * Running counter behind getNexByte.
	 */
	private AtomicInteger	random			= new AtomicInteger(0);

	// 流水号，取值 1-254
	public byte getNexByte() {
		// The counter is incremented before use, so the first frame gets 2; a counter of 253 gives
		// 254 and 254 gives 1, so 0 and 255 do not come from this path in normal counting.
		int a = Math.abs(random.incrementAndGet()) % 254 + 1;
		return (byte) a;
	}

	
	/**
	 * Voice is allowed when no Volume is stored. Otherwise the current minute of the day is
	 * compared with the inclusive day window, and anything outside it counts as night. Example: a
	 * window of 07:00–22:00 is 420–1320; 23:30 is 1410, so it is night and a night volume of 0
	 * blocks playback.
	 */
	private boolean canPlayVoice() {
		Volume _volume = volume;
		if (_volume == null)
			return true;
		Calendar cl = Calendar.getInstance();

		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		int v = hour * 60 + min;

		int begin = _volume.getDayBeginHour() * 60 + _volume.getDayBeginMins();
		int end = _volume.getDayEndHour() * 60 + _volume.getDayEndMins();

		boolean night = false;

		if (v >= begin && v <= end) {
			night = false;
		} else  {
			night = true;
		}
		if (night) {
			if (_volume.getNightVolume() == 0)
				return false;
		} else {
			if (_volume.getDayVolume() == 0)
				return false;
		}
		
		return true;
	}

	public YKTBoardDisplayAction(Equipment equipment, EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
	}

	/**
	 * Cancels the polling job and stops listening for config changes.
	 */
	synchronized void stop() {
		if (shedule != null) {
			shedule.cancel(true);
			shedule = null;
		}
		this.equipment.removeEquipmentConfigChanngedListener(this);
	}

	synchronized void start() {
		// A failure to load the volume is ignored and the previous value stays in place, which may
		// be null; then canPlayVoice allows every call.
		try {
			ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			this.volume = applicationService.getVolume(this.equipment);
		} catch (Exception e) {

		}

		// Cancels any earlier job first, so repeated start calls leave only one polling job
		// running.
		if (this.shedule != null && !this.shedule.isCancelled()) {
			this.shedule.cancel(true);
		}

		// First run after 2 s, then every 5 s. Exceptions are logged inside the task so that one
		// failing run does not end the schedule.
		this.shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {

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

	/**
	 * Returns the parent only when it is a camera UART action that reports itself working; every
	 * send path needs this object.
	 */
	protected CameraUartAction getWorkingCameraUartAction() {
		EquipmentAction action = getParentEquipmentAction();
		if (action != null) {
			if (action instanceof CameraUartAction && action.isWorkingProperly())
				return (CameraUartAction) action;
		}
		return null;
	}

	
	@Override
	public boolean isWorkingProperly() {
		// Connection state is taken entirely from the parent action's state.
		EquipmentAction action = getParentEquipmentAction();
		if (action == null)
			return false;
		if (!action.isWorkingProperly())
			return false;
		return true;
	}
 

	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		// Redraws idle lines right away with the new settings instead of waiting for the next
		// minute change.
		if (isWorkingProperly()) {
			displayAd();
		}
	}

	/**
	 * Minute of the hour seen at the last full redraw; -1 forces a full redraw on the next working
	 * tick.
	 */
	private volatile int minuAu = -1;

	/**
	 * Screen position mapped to the time in ms until which idle text and space counts must not
	 * overwrite it; written by type-0 display calls.
	 */
	private Map<Integer, Long> lockMap = new ConcurrentHashMap<Integer, Long>();

	
	/**
	 * Reads the x01–x04 entries from getconfig. The first character is the show type. Types 0 and
	 * 1 show the text after the type and colour characters, and type 0 adds the current date and
	 * time. Type 3 shows only the date and time. Any other type, such as 2 for space counts, is
	 * left alone. Example: "01Welcome" shows "Welcome" plus the time. Each send uses type 1, so
	 * active locks are respected.
	 */
	private void displayAd() {
		Properties p = getconfig();
		for (int i = 1; i <= 4; i++) {
			String x = p.getProperty("x0" + i);
			if (x == null || x.length() < 2)
				continue;
			if (!x.startsWith("0") && !x.startsWith("1")) {
				if (x.startsWith("3")) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
					this.display0(33, i, df.format(new Date()), 1);
				}
				continue;
			}
			String text = x.substring(2);
			if (x.startsWith("0")) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
				text += " " + df.format(new Date());
			}
			if (text.length() > 0) {
				this.display0(33, i, text, 1);
			}
		}
	}

	/**
	 * Body of the scheduled job. It first makes sure the serial port is configured. On the first
	 * tick of a new minute it redraws all idle lines, which also updates the clock text. Within
	 * the same minute it redraws only positions whose lock has expired, and display0 then removes
	 * that lock, so each position is restored once.
	 */
	public void connectIfNotConnected1() {
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			if (this.checkSeriaSetingok)
				this.checkSeriaSetingok = false;
			return;
		}
		if (!this.checkSeriaSetingok) {
			EquipmentConfig config = equipment.getEquipmentConfig();

			Integer uatIndex = config.getConfigIntValue("uatIndex");
			// Serial channel defaults to 0 when unset; getUatIndex below uses the same default for
			// sending.
			if (uatIndex == null)
				uatIndex = 0;

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("uatIndex", uatIndex);
			param.put("dataBits", 8);
			param.put("baudRate", 9600);
			param.put("stopBits", 1);
			param.put("screen_mode", 2);
			param.put("parity", "PARITY_NONE");
			param.put("flowControl", "NONE");
			
			final OperationFuture<Integer> operf = action.setSerialIfNeed(param);
			try {
				// Waits up to 8 s; only a result of 0 counts as success, and any other outcome
				// retries on the next tick.
				Integer ok = operf.get(8, TimeUnit.SECONDS);
				if ( ok == null || ok.intValue()!=0)
					return;
				checkSeriaSetingok = true;
			} catch (Exception ex) {
				LogUtil.getLog().warn(ex.getMessage());
				return;
			}
		}
		if (!this.checkSeriaSetingok)
			return;
		if (isWorkingProperly()) {
			Calendar cl = Calendar.getInstance();
			int min = cl.get(Calendar.MINUTE);
			if (min == minuAu) {
				Properties p = getconfig();
				long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
				for (int i = 1; i <= 4; i++) {
					String x = p.getProperty("x0" + i);
					if (x == null || x.length() < 2)
						continue;
					Long lockUntil = lockMap.get(i);
					// A null entry means the position was never locked or was already restored, so
					// it is skipped here; this avoids resending idle text every 5 s.
					if (lockUntil != null && lockUntil <= currentMills) {

						if (!x.startsWith("0") && !x.startsWith("1")) {
							if (x.startsWith("3")) {
								SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								this.display0(33, i, df.format(new Date()), 1);
							}
							continue;
						}

						String text = x.substring(2);
						if (x.startsWith("0")) {
							SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
							text += " " + df.format(new Date());
						}
						if (text.length() > 0) {
							this.display0(33, i, text, 1);
						}
					}
				}
			} else {
				minuAu = min;
				
				displayAd();

			}
		} else {
			// Resetting forces a full redraw as soon as the link works again.
			minuAu = -1;
		}

	}

	private int getUatIndex() {
		EquipmentConfig config = equipment.getEquipmentConfig();

		Integer uatIndex = config.getConfigIntValue("uatIndex");
		if (uatIndex == null)
			uatIndex = 0;

		return uatIndex;
	}

	/**
	 * RS485_ADDR defaults to 1. byteValue keeps only the low 8 bits, so 300 becomes 44.
	 */
	private byte getAddress() {
		EquipmentConfig config = equipment.getEquipmentConfig();

		Integer address = config.getConfigIntValue("RS485_ADDR");
		if (address == null)
			return 1;

		return address.byteValue();
	}

 
	/**
	 * Accepts every reply by only recording its arrival time; result is never assigned, so the
	 * response value stays 0.
	 */
	private ReceiveDataHandler<Integer>  rReceiveDataHandler = new ReceiveDataHandler<Integer>() {
		int result ;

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

	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {

		// Both connection checks fail the future with an exception rather than returning a result
		// code.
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

		// When there are no counts or no positions configured for counts, the call succeeds with 0
		// and sends nothing.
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
			// Positions whose space type has no entry in the map are skipped. Example: prefix "P"
			// and 12 remaining gives the text "P12" on that screen.
			Integer v = remainSpaceMap.get(config.spaceTypeNo);
			if (v == null)
				continue;
			// Type 2 means a locked position is skipped with result 0. Only the future of the last
			// frame sent is returned.
			f = display0(60, config.screenIndex, config.spacefix + v, 2);
		}
		if (f == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		// When several positions were written, the earlier futures are not returned to the caller.
		return f;
	}


	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {

		// Returns null, not an empty set, when no position is set to show space counts.
		List<DisplaySpaceConfig> x = getSpaceCofigList();
		if (x == null || x.isEmpty())
			return null;
		Set<String> plateSet = new HashSet<String>();
		for (DisplaySpaceConfig c : x) {
			plateSet.add(c.spaceTypeNo);
		}
		return plateSet;

	}


	@Override
	public boolean isVerticalScreen() {
		return false;
	}

 
	/**
	 * Static, so all instances share one object, which is created on first request.
	 */
	private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;
	
	@Override
	public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
		if (staticLoudSpeakerServiceAction == null) {
			staticLoudSpeakerServiceAction = new StaticLoudSpeakerServiceActionD0();
		}
		return staticLoudSpeakerServiceAction;
	}

	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		// getDynLoudspeakerAction returns null here, so this method returns this object.
		DynLoudspeakerAction dynAction = getDynLoudspeakerAction();
		if (dynAction != null) {
			return null;
		}
		return this;
	}

	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		return null;
	}

	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		// A null argument keeps the previous volume. The value only feeds canPlayVoice and nothing
		// is sent to the board, so the result is 0 at once.
		if (volume != null) {
			this.volume = volume;
		}

		OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
		h.setResult(0);
		return h;
	}

	/**
	 * 播放语音编号，最多发送30个编号
	 */
	@Override
	public OperationFuture<Integer> play(byte... codes) {
		
		// Blocked playback reports success with 0 and is not treated as an error.
		if (!canPlayVoice()) {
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

		if (codes == null || codes.length == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		// Fixed 31-byte payload: 0x61, then up to 30 codes, with unused slots left as 0xF2.
		// Example: codes {5, 9} give 0x61, 5, 9 and 28 bytes of 0xF2; codes after the 30th are
		// dropped.
		byte[] sendd = new byte[31];
		Arrays.fill(sendd, (byte) 0xF2);
		sendd[0] = (byte) 0x61;
		if (codes.length > 30) {
			System.arraycopy(codes, 0, sendd, 1, 30);
		} else {
			System.arraycopy(codes, 0, sendd, 1, codes.length);
		}

		byte[] sendData = this.toSendBytes(getAddress(), (byte) 0xA7, sendd);

		OperationFuture<Integer>  result = action.sendNoResponseRS485Data(getUatIndex(), sendData, waitNorsponseMills);

		return  result;

	}


	/**
	 * Time in ms passed to each no-response send.
	 */
	private static final long  waitNorsponseMills =150L + 100L;


	@Override
	public int getDisplayCount() {

		EquipmentConfig config = equipment.getEquipmentConfig();

		// Defaults to 2 screen lines when unset; getconfig uses the same default.
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null)
			display_count = 2;

		return display_count;
	}
 

	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, String text) {
		// Type 0 takes a lock on the position, so idle text cannot overwrite this text until
		// displayTimes × 2 s have passed.
		return display0(displayTimes, position, text, 0);

	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		OperationFuture<Integer> pf = null;
		// Returns null, not a finished future, for a missing or empty array.
		if (texts == null || texts.length <= 0)
			return pf;
		int position = 1;
		for (String s : texts) {
			if (s == null || s.length() <= 0)
				continue;
			pf = display0(displayTimes, position, s, 0);
			position++;
		}
		return pf;
	}
	
	@Override
	public int getDisplayQrCodeType() {
		return 0;
	}

	@Override
	public String getDisplayStaticQrCodeContent() {
		return null;
	}

	/**
	 * Type 0 comes from explicit display calls and always sends, moving the position's lock
	 * forward. Other types send only when no unexpired lock exists for the position; an expired
	 * lock is removed. The payload is position, attribute, GBK text, then 0x0D, sent with function
	 * 0xA6.
	 */
	private OperationFuture<Integer> display0(int displayTimes, int position, String text, int type) {
		synchronized (displayLock) {

			if (type == 0) {
				// Lock length is 2000 ms per display time; displayTimes 3 locks the position for
				// 6000 ms.
				int times = 2000;
				lockMap.put(position, ServiceUtil.getServiceContext().currentTimeMillis() + times * displayTimes);
			} else {
				// 非0类型，如果 位置信息较验显示锁,锁未到期,不予显示
				Long lockUntil = lockMap.get(position);
				if (lockUntil != null) {
					if (ServiceUtil.getServiceContext().currentTimeMillis() < lockUntil) {
						OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
						h.setResult(0);
						return h;
					} else {
						lockMap.remove(position);
					}
				}
			}
			CameraUartAction action = getWorkingCameraUartAction();
			if (action == null) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(new Exception("设备未连接"));
				return h;
			}
			// ServiceUtil.getString is applied with 46 and GBK before encoding, so the length rule
			// applies to the GBK form.
			String gbkText = ServiceUtil.getString(text, 46, "GBK");
			byte[] sendText;
			try {
				sendText = gbkText.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(e);
				return h;
			}

			// Three bytes more than the text: position and attribute in front, 0x0D at the end.
			byte[] text1 = new byte[sendText.length + 3];
			System.arraycopy(sendText, 0, text1, 2, sendText.length);

			text1[0] = (byte) position;

			// The attribute sets 0x20 when the encoded text is longer than 8 bytes and ORs in the
			// configured colour. Example: 10 bytes with colour 1 gives 0x21, and 8 bytes with
			// colour 1 gives 0x01.
			int xk = 0;
			if (sendText.length <= 8)
				xk = 0;
			else
				xk = 0x20;
			byte bk = getColor(position);
			xk |= bk;

			text1[1] = (byte) xk;
			text1[text1.length - 1] = 0x0d;

			byte[] sendData = this.toSendBytes(getAddress(), (byte) 0xA6, text1);

			OperationFuture<Integer>  result = action.sendNoResponseRS485Data(getUatIndex(), sendData, waitNorsponseMills);

			return  result;
		}

	}

	/**
	 * Frame layout: 11 fixed header bytes, with the sequence byte at 4, the address at 8 and the
	 * length at 10. A CRC over bytes 1–10 follows, then the function byte at 13, the data, and a
	 * CRC over the function byte and data. Both CRCs are stored low byte first. Length counts
	 * function, data and the closing CRC, so 5 data bytes give len 8 and a 21-byte frame.
	 */
	public  static byte[]  toSendBytes(byte address,byte ranByte,  byte fun, byte[] data) {
		int dataLen = 0;
		if (data != null && data.length > 0) {
			dataLen = data.length;
		}

		// Data longer than 100 bytes is cut to 100, which also keeps the length byte at 103 or
		// below.
		if (dataLen > 100)
			dataLen = 100;

		int len = 3 + dataLen;

		final byte[] sendb = new byte[len + 13];

		sendb[0] = (byte) 0x55;
		sendb[1] = (byte) 0xd5;
		sendb[2] = (byte) 0x44;
		sendb[3] = (byte) 0x00;
		sendb[4] = ranByte;	//流水号
		sendb[5] = (byte) 0x00;
		sendb[6] = (byte) 0x00;
		sendb[7] = (byte) 0x00;
		sendb[8] = (byte) address;
		sendb[9] = (byte) 0x00;
		sendb[10] = (byte) len;	//长度
		
		// Covers bytes 1 to 10, so byte 0 is not part of the header CRC.
		int a = crc16(sendb,  1,10);
		
		sendb[11] = (byte)a;
		sendb[12] = (byte)(a>>8);
		
		sendb[13] = fun ;
		
		int offset = 14;
		
		if (dataLen > 0) {
			System.arraycopy(data, 0, sendb, offset, dataLen);
			offset+=dataLen;
		}


		// Starts at the function byte, so a frame with no data still has a CRC over that single
		// byte.
		a = crc16(sendb,  13 , dataLen+1);
		sendb[offset++ ] = (byte)a;
		sendb[offset++ ] = (byte)(a>>8);
		
		return sendb;
		
	}
	/**
	 * Each frame gets the next sequence byte from the shared counter.
	 */
	public  byte[]  toSendBytes(byte address , byte fun, byte[] data) {
		return toSendBytes(address, getNexByte(), fun, data);
	}
	
	
	/**
	 * Bitwise CRC-16, least significant bit first, with reversed polynomial 0x8408, start value
	 * 0xFFFF and no final XOR. The caller must keep StartPos + len within the array.
	 */
	public static int crc16 (byte[] Bytes,int StartPos, int len) {  
		int Cur_CRC_Value = 0xffff;  
		int Polynomial = 0x8408;  
		for (int i = StartPos; i < len+StartPos; i++) {  
			  
			Cur_CRC_Value ^= (Bytes[i] & 0xff);  
			  
			for (int j = 0; j < 8; j ++) {  
				if ((Cur_CRC_Value & 0x01) != 0) { 
					  Cur_CRC_Value =  (Cur_CRC_Value >> 1) ^ Polynomial;
				}else {  
					  Cur_CRC_Value = Cur_CRC_Value >> 1;
				}  
			}  
		}   
		return Cur_CRC_Value & 0xffff;
	}

	/**
	 * Lists the screen positions set to show space counts (type 2). Use 1 reads the free_type keys
	 * and needs an explicit 2. Use 2 reads the type keys and treats a missing type as 2. Type
	 * number and prefix fall back to "0" and a fixed prefix. Returns null when nothing matches or
	 * for any other use value.
	 */
	public List<DisplaySpaceConfig> getSpaceCofigList() {
		int screenCount = getDisplayCount();
		List<DisplaySpaceConfig> list = null;
		EquipmentConfig config = equipment.getEquipmentConfig();
		if (equipment.getUse() == 1) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_free_type");
				if (displayType == null || displayType.intValue() != 2)
					continue;
				String spaceTypeNo = config.getConfigValue("display_position_" + i + "_free_type2");
				if (spaceTypeNo == null || spaceTypeNo.length() == 0)
					spaceTypeNo = "0";
				String prefix = config.getConfigValue("display_position_" + i + "_free_type2_prefix");
				if (prefix == null || prefix.length() == 0)
					prefix = "余位";
				if (list == null)
					list = new LinkedList<DisplaySpaceConfig>();
				DisplaySpaceConfig c = new DisplaySpaceConfig();
				c.screenIndex = i;
				c.spacefix = prefix;
				c.spaceTypeNo = spaceTypeNo;
				list.add(c);
			}
			return list;
		}
		if (equipment.getUse() == 2) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_type");
				if (displayType == null)
					displayType = 2;
				if (displayType.intValue() != 2)
					continue;
				String spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
				if (spaceTypeNo == null || spaceTypeNo.length() == 0)
					spaceTypeNo = "0";
				String prefix = config.getConfigValue("display_position_" + i + "_type2_prefix");
				if (prefix == null || prefix.length() == 0)
					prefix = "余位";
				if (list == null)
					list = new LinkedList<DisplaySpaceConfig>();
				DisplaySpaceConfig c = new DisplaySpaceConfig();
				c.screenIndex = i;
				c.spacefix = prefix;
				c.spaceTypeNo = spaceTypeNo;
				list.add(c);
			}
			return list;
		}
		return list;
	}

    /**
     * One screen position that shows a space count: its 1-based index, the prefix text and the
     * space type key looked up in the count map.
     */
    private static class DisplaySpaceConfig{
    	int screenIndex;
    	String spacefix;
    	String spaceTypeNo;
    }

	@Override
	public OperationFuture<Integer> doRaisePoleAction() {

		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}


		// Sent without waiting for a reply; the payload is the single byte 0x02.
		byte[]	sendData =	this.toSendBytes(getAddress(), (byte)0xD0, new byte[]{0x02});
		OperationFuture<Integer>  result = action.sendNoResponseRS485Data(getUatIndex(), sendData, waitNorsponseMills);
		return  result;
	}

	@Override
	public OperationFuture<Integer> doDownPoleAction() {

		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}


		byte[]	sendData =	this.toSendBytes(getAddress(), (byte)0xD1, null);

		// Unlike raising, this waits for a reply through rReceiveDataHandler, so the future
		// resolves to that handler's result, which is 0.
		OperationFuture<Integer>  result = action.sendHaveResponseRS485Data(getUatIndex(), sendData, rReceiveDataHandler);
		return result;
	}

	@Override
	public OperationFuture<Integer> doStopPoleAction() {
		// 不支持停杆
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		// Nothing is sent; result 1 is returned, and isSupportStopPole reports false.
		f.setResult(1);
		return f;
	}

	@Override
	public boolean isSupportStopPole() {
		return false;
	}

	@Override
	public boolean isSupportDownPole() {
		return true;
	}

	@Override
	public boolean isSupportTrafficLights() {
		return false;
	}

	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		// Traffic lights are not supported: nothing is sent and the result is 1.
		OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
		h.setResult(1);
		return h;
	}


	/**
	 * Falls back to the default when there is no config or no value; larger values keep only their
	 * low 8 bits.
	 */
	private byte getconfigByteValue(EquipmentConfig config, String key, byte defualtValue) {
		if (config == null) {
			return defualtValue;
		}
		Integer v = config.getConfigIntValue(key);

		if (v == null)
			return defualtValue;
		return v.byteValue();
	}

	/**
	 * The colour key depends on use: "_color" for use 1 and "_color1" for use 2, with 1 as the
	 * default. getconfig reads the same keys.
	 */
	private byte getColor(int pos) {

		EquipmentConfig config = equipment.getEquipmentConfig();
		if (equipment.getUse() == 1) {
			return getconfigByteValue(config, "display_position_" + pos + "_color", (byte) 1);
		}

		if (equipment.getUse() == 2) {
			return getconfigByteValue(config, "display_position_" + pos + "_color1", (byte) 1);
		}
		return 1;
	}

	/**
	 * Builds x01–x04 for up to four positions as show-type digits, then colour digits, then text
	 * for types 0 and 1. Unset text falls back to a fixed string. Example: type 0 with colour 1
	 * and text "Hi" gives "01Hi". Positions above four are ignored, and positions left unset get
	 * no entry.
	 */
	private Properties getconfig() {
		Properties p = new Properties();

		EquipmentConfig config = equipment.getEquipmentConfig();

		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 2;
		}

		String x01 = null;
		String x02 = null;
		String x03 = null;
		String x04 = null;

		if (equipment.getUse() == 1) {

			for (int i = 1; i <= display_count; i++) {
				byte color = getconfigByteValue(config, "display_position_" + i + "_color", (byte) 1);
				byte showType = getconfigByteValue(config, "display_position_" + i + "_free_type", (byte) 1);

				String context = String.valueOf(showType) + String.valueOf(color);

				if (showType == 0 || showType == 1) {
					String text = config.getConfigValue("display_position_" + i + "_free_type" + showType);
					if (text == null || text.length() == 0)
						text = "高清车牌识别系统";


					context += (text);
				}
				if (i==1) {
					x01 = context;
				}else if (i==2) {
					x02 = context;
				}else if (i==3) {
					x03 = context;
				}else if (i==4) {
					x04 = context;
				}

			}
		}

		else if (equipment.getUse() == 2) {
			for (int i = 1; i <= display_count; i++) {
				byte color = getconfigByteValue(config, "display_position_" + i + "_color" + 1, (byte) 1);
				// For use 2 the show type defaults to 2, so an unconfigured position is left for
				// space counts rather than idle text.
				byte showType = getconfigByteValue(config, "display_position_" + i + "_type", (byte) 2);

				String context = String.valueOf(showType) + String.valueOf(color);

				if (showType == 0 || showType == 1) {
					String text = config.getConfigValue("display_position_" + i + "_type" + showType);
					if (text == null || text.length() == 0)
						text = "高清车牌识别系统";
					context += (text);
				}
				if (i==1) {
					x01 = context;
				}else if (i==2) {
					x02 = context;
				}else if (i==3) {
					x03 = context;
				}else if (i==4) {
					x04 = context;
				}

			}
		}

		// Only positions that produced a value get an entry; displayAd skips the missing keys.
		if (x01!=null&&x01.length()>0)
			p.setProperty("x01", x01);

		if (x02!=null&&x02.length()>0)
			p.setProperty("x02", x02);

		if (x03!=null&&x03.length()>0)
			p.setProperty("x03", x03);

		if (x04!=null&&x04.length()>0)
			p.setProperty("x04", x04);

		return p;
	}

	@Override
	public void setPoleSate(EquipmentState state) {


	}

	@Override
	public OperationFuture<Integer> displayQrCode(int sec, String qrContent, String lineMsg) {
		// QR codes are not shown by this board; the call returns 1 without sending anything.
		OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
		opHander.setResult(1);
		return opHander;
	}


}
