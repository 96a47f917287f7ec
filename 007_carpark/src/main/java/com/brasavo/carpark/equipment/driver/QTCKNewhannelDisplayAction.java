/*
 * Drives an RS485 LED display and voice unit that is wired to the serial port of a parent camera
 * action. Every command is framed by toSendBytes, with header, sequence number, address, function
 * code, length, CRC and end byte, and is sent through CameraUartAction.sendNoResponseRS485Data. A
 * job scheduled by start() polls the device: it sets up the serial port once, pushes screen
 * parameters through checkConfig and doSynConfig against a static per-equipment cache, syncs the
 * clock hourly, expires display locks and reapplies the volume. Text, parking-space, QR-code and
 * voice calls share displayLock and dispLayInfoTimeTable, so a dynamic message holds its screen
 * position while parking-space updates wait.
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
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One object serves as channel display, fixed-code loudspeaker, dynamic text loudspeaker and
 * config listener; getCarparkLoudspeakerAction and getDynLoudspeakerAction pick which voice
 * interface is exposed, based on configuration.
 */
public class QTCKNewhannelDisplayAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction,CarparkLoudspeakerAction,DynLoudspeakerAction,EquipmentConfigChanngedListener{
	/**
	 * Last parameter set pushed successfully, keyed by equipment number; it is static, so every
	 * instance for the same equipment number sees the same entry, and a mismatch triggers a
	 * resync.
	 */
	private static ConcurrentHashMap<String,java.util.Properties> synConMap = new ConcurrentHashMap<String,java.util.Properties>();
	private ScheduledFuture<?> shedule;
	/**
	 * Set once setSerialIfNeed reports 0; cleared whenever the parent camera is not working, so
	 * the serial setup is redone after a reconnect.
	 */
	private boolean checkSeriaSetingok = false;
	/**
	 * Guard that keeps at most one config sync in flight; set by checkConfig and released on each
	 * exit path.
	 */
	private AtomicBoolean checkingConfig = new AtomicBoolean(false);
	/**
	 * Screen position to the time in milliseconds until which a dynamic message owns that
	 * position; parking-space text for use 1 is held back until then.
	 */
	private Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();
	private Object displayLock = new Object();
	/**
	 * Source of the frame sequence byte produced by getSeq.
	 */
	private AtomicInteger sendSeq = new AtomicInteger(0);
	/**
	 * Time after which checkSyncTime resends the clock; 0 forces a sync on the next poll.
	 */
	private volatile long nextSynchrizedTimeMills;
	/**
	 * Expiry of the last successful dynamic text or QR display; once the poll sees the current
	 * time past it, the lock table is cleared.
	 */
	private volatile Long diplayTime;
	/**
	 * Starts true so the first working poll clears the lock table; set again whenever the camera
	 * is lost.
	 */
	private boolean clearDynDisplay = true;
	/**
	 * Volume last confirmed by the device; -1 lies outside the 0..9 range sent, so the first poll
	 * with a configured Volume always sends it.
	 */
	private volatile byte currentVolumeValue = -1;
	/**
	 * Wait value in milliseconds passed with every RS485 send.
	 */
	private int sendWaitMills = 80;
	/**
	 * Shared across all instances through the static field, created on first request.
	 */
	private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;
	public QTCKNewhannelDisplayAction(Equipment equipment, EquipmentDriver driver){
		setEquipment(equipment);
		setDriver(driver);
	}
	
	/**
	 * Restartable: a previous poll job is cancelled before a new one is scheduled, so calling
	 * start twice leaves one job.
	 */
	synchronized void start(){
		if(shedule!=null && !shedule.isCancelled()){
			shedule.cancel(true);
		}
		
		// The job runs connectIfNotConnected1 with 2000 and 4000 ms timing arguments; any
		// Throwable is logged, so one failed poll does not end the job.
		shedule = ServiceUtil.getServiceContext().schedule(new JobTask(){

			@Override
			protected void doRun() throws Exception {
				try {
					connectIfNotConnected1();
				}  catch (Throwable ex) {
					ServiceLog.getLog().error("连接显示屏["+equipment.getName()+"]异常",ex);
				}
			}
			
		}, 2000, 4000, TimeUnit.MILLISECONDS);
		// Config edits then reach onConfigPropertyChange, which reruns checkConfig.
		equipment.addEquipmentConfigChanngedListener(this);
	}
	
	/**
	 * Cancels the poll and detaches the listener; state such as the sync cache and lock table is
	 * kept.
	 */
	synchronized void stop(){
		if(shedule!=null){
			shedule.cancel(true);
		}
		equipment.removeEquipmentConfigChanngedListener(this);
	}
	
	/**
	 * Returns the parent only when it is a CameraUartAction that reports working; each send path
	 * uses it, because isWorkingProperly does not check the parent's type.
	 */
	protected CameraUartAction getWorkingCameraUartAction(){
		EquipmentAction action = getParentEquipmentAction();
		if(action!=null && action instanceof CameraUartAction && action.isWorkingProperly()){
			return (CameraUartAction) action;
		}
		return null;
	}
	
	/**
	 * One poll step. Without a working camera it resets serial, time-sync and lock-clear state and
	 * returns. Otherwise it sets up the serial port if needed, then, when working, syncs config
	 * and time, expires display locks and reapplies the volume, in that order.
	 */
	public void connectIfNotConnected1(){
		CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			if(checkSeriaSetingok){
				checkSeriaSetingok=false;
			}
			// Zero makes checkSyncTime fire on the first poll after the camera comes back.
			nextSynchrizedTimeMills=0L;
			clearDynDisplay = true;
			return;
		}
		// Serial parameters are fixed at 9600 baud, 8 data bits, 1 stop bit and no parity; only
		// the port index comes from config, defaulting to 0.
		if(!checkSeriaSetingok){
			EquipmentConfig config = equipment.getEquipmentConfig();
			Integer uatIndex = config.getConfigIntValue("uatIndex");
			if(uatIndex==null) uatIndex = 0;
			java.util.Map<String,Object> param = new java.util.HashMap<String,Object>();
			param.put("uatIndex", uatIndex);
			param.put("dataBits", 8);
			param.put("baudRate", 9600);
			param.put("stopBits", 1);
			param.put("screen_mode", 2);
			param.put("parity", "PARITY_NONE");
			param.put("flowControl", "NONE");
			OperationFuture<Integer> operf = action.setSerialIfNeed(param);
			try{
				// Blocks the poll thread up to 8 seconds; any result other than 0, a timeout or an
				// exception leaves the flag false, so the next poll retries.
				Integer ok = operf.get(8, TimeUnit.SECONDS);
				if(ok==null || ok!=0) return;
				checkSeriaSetingok = true;
			}catch(Exception ex){
				LogUtil.getLog().warn(ex.getMessage());
				return;
			}
		}
		if(!checkSeriaSetingok) return;
		
		if(isWorkingProperly()){
			checkConfig();
			checkSyncTime();
			synchronized (displayLock) {//清除缓存中的显示状态
				Long lastDisplayTime = diplayTime;
				// Clearing happens when clearDynDisplay is set or the last dynamic display has
				// expired; for example diplayTime of now-1 clears every position lock so
				// parking-space text can show again.
				if(clearDynDisplay || (lastDisplayTime!=null && ServiceUtil.getServiceContext().currentTimeMillis() > lastDisplayTime)){
					if(clearDynDisplay) clearDynDisplay=false;
					if(lastDisplayTime!=null){
						// diplayTime is re-read and nulled only when it still equals the first
						// read, so an expiry written meanwhile by a display completion listener is
						// kept.
						Long currentDisplayTime = diplayTime;
						if(currentDisplayTime!=null){
							//判断确实已经过期
							if(lastDisplayTime.longValue()==currentDisplayTime.longValue()){
								diplayTime=null;
							}
						}
					}
					
					// Removes every position lock, not only the expired one.
					dispLayInfoTimeTable.clear();
				}
			}
			//检查音量
			ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			// Volume is resent only when the scheduled value differs from the last one the device
			// confirmed, so steady polls send nothing.
			Volume volume = applicationService.getVolume(equipment);
			if(volume!=null){
				byte v = getVolumeValue(volume);
				if(v!=currentVolumeValue){
					setVolume0(v);
				}
			}
		}
	}
	/**
	 * Sends the wall clock under function 0x10 once nextSynchrizedTimeMills has passed; the next
	 * sync moves one hour ahead only after the device returns 0, so a failed send is retried on
	 * the next poll.
	 */
	private void checkSyncTime(){
		long synTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		if(synTimeMills > nextSynchrizedTimeMills){
			CameraUartAction action = getWorkingCameraUartAction();
			if(action == null) return;
			//同步时间
			Calendar calendar = Calendar.getInstance();
			int sec = calendar.get(Calendar.SECOND);
			int min = calendar.get(Calendar.MINUTE);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int day = calendar.get(Calendar.DATE);
			int month = calendar.get(Calendar.MONTH)+1;
			// Calendar numbers Sunday as 1, so the device gets 0 for Sunday through 6 for
			// Saturday.
			int week = calendar.get(Calendar.DAY_OF_WEEK)-1;// 1为从周日开始
			// Year is sent as an offset from 2000 in one byte; years before 2000 are floored to 0.
			int year = calendar.get(Calendar.YEAR) - 2000;
			if (year < 0)
			{
				year = 0;
			}
			// Seven data bytes: year, month 1..12, day of month, weekday, hour 0..23, minute,
			// second.
			final byte[] dateBytes = new byte[]{(byte)year,(byte)month,(byte)day,(byte)week,(byte)hour,(byte)min,(byte)sec};
			byte[] sendData = toSendBytes((byte)0x10, dateBytes);
			// Non-blocking: the result is handled in the listener below, so the poll continues at
			// once.
			OperationFuture<Integer> of = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
			of.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){

				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					if(f.getException()==null && f.getResult()!=null && f.getResult()==0){
						nextSynchrizedTimeMills = ServiceUtil.getServiceContext().currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
					}
				}
				
				public void waitCompleteTimeout() {
					
				}
			});
		}
	}
	
	/**
	 * Sequence byte in 0..254: the counter value taken modulo 255, for example 256 gives 1 and 255
	 * gives 0.
	 */
	private byte getSeq(){
		int x = Math.abs(sendSeq.incrementAndGet());
		return (byte)(x%255);
	}
	
	/**
	 * Pushes each entry of config whose value differs from oldP, one frame per entry, waiting up
	 * to 3 seconds for each. The first failure aborts without updating synConMap, so the next
	 * checkConfig retries; only a full pass stores config as synced.
	 */
	private void doSynConfig(java.util.Properties config,java.util.Properties oldP) throws Throwable{
		java.util.Properties synP = synConMap.get(equipment.getEquipmentNo());
		// Rechecked on the worker thread because another instance with the same equipment number
		// may have synced meanwhile.
		if(synP!=null && config.equals(synP)) return;
		if(!isWorkingProperly()) return;
		final CameraUartAction action = getWorkingCameraUartAction();
		if(action==null) return;
		
		int portIndex = getUatIndex();
		
		// Properties iteration follows hash order, so frames are not sent in key order.
		for(java.util.Map.Entry<Object,Object> entry:config.entrySet()){
			try{
				//检查配置项
				if(entry.getKey() ==null || entry.getValue() ==null || !(entry.getKey() instanceof String)) continue;
				String curentV = (String)entry.getValue();
				// A value needs at least 4 hex digits: two for the function code and two for at
				// least one data byte.
				if(curentV.length()<4) continue;
				String oldV = oldP==null?null:oldP.getProperty((String)entry.getKey());//原来的配置是否和现在要更新的一样
				// Entries equal to the previously synced value are skipped, so only changed
				// parameters are sent.
				if(oldV!=null && curentV.equals(oldV)) continue;
				
				//发送配置
				byte cmd = (byte)Integer.parseInt(curentV.substring(0,2), 16);//函数号
				// Example: value 1202 becomes function code 0x12 with data {0x02}; the AD entries
				// start with 30, so they go out under function 0x30.
				byte[] data = BytesTool.hexStringToByteArray(curentV.substring(2));//数据域
				byte[] sendData = toSendBytes(cmd, data);
				
				OperationFuture<Integer> of = action.sendNoResponseRS485Data(portIndex, sendData, sendWaitMills);
				try {
					// Only a result of 0 counts as success; null or any other code is turned into
					// a failure and ends the whole pass.
					Integer resultCode = of.get(3, TimeUnit.SECONDS);
					if(resultCode==null || resultCode!=0){
						throw new Exception("超时");
					}
				} catch (Exception ex) {
					ServiceLog.getLog().warn("设置屏参数异常："+"原因:"+ex.getMessage()+",cmd: 0x"+Integer.toHexString(cmd)+", 下发数据:"+BytesTool.byteArrayToHexString(sendData));
					return;
				}
			}catch(Exception ex){//捕获异常
				ServiceLog.getLog().warn("设置屏参数异常："+"原因:"+ex.getMessage());
				return;
			}
		}
		
		// Stores the generated set itself, so later comparisons in checkConfig use equals against
		// exactly what was pushed.
		synConMap.put(equipment.getEquipmentNo(), config);
	}
	
	/**
	 * Builds the desired parameter set and, when it differs from the cached one, runs doSynConfig
	 * on the work thread pool. The compare-and-set keeps overlapping polls and config events from
	 * starting a second sync; the flag is released on the early return, in the worker's finally,
	 * and on exceptions.
	 */
	private void checkConfig(){
		if(!isWorkingProperly()) return;
		if(checkingConfig.compareAndSet(false, true)){
			try{
				final java.util.Properties curentP = getconfig();
				final java.util.Properties synP = synConMap.get(equipment.getEquipmentNo());
				// An unchanged set releases the guard here, because no worker will run to release
				// it.
				if(synP!=null && curentP.equals(synP)){
					checkingConfig.set(false);
					return;
				}
				
				// Blocking sends happen off the caller's thread; the previously synced set goes
				// along so doSynConfig skips unchanged entries.
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

					@Override
					public void run() {
						try {
							doSynConfig(curentP, synP);
						}  catch (Throwable ex) {
							ServiceLog.getLog().warn("同步配置异常", ex);
						}finally{
							checkingConfig.set(false);
						}
					}
				});
			}catch(Throwable ex){
				checkingConfig.set(false);
				ServiceLog.getLog().warn("检查配置异常", ex);
			}
		}
	}
	
	/**
	 * Missing config or key gives the default; other values are truncated to their low byte, so
	 * 300 becomes 44.
	 */
	private byte getconfigByteValue(EquipmentConfig config,String key,byte defualtValue){
		if(config==null) return defualtValue;
		Integer v = config.getConfigIntValue(key);
		if(v==null) return defualtValue;
		return (byte)v.intValue();
	}
	
	
	/**
	 * Builds the full desired parameter set as hex strings: S11 through S15 hold a function code
	 * and one value byte, and AD{i} holds a function 0x30 frame body with area, color, 0 and GBK
	 * text for each position set to free text. doSynConfig splits each value back into function
	 * code and data.
	 */
	private java.util.Properties getconfig(){
		java.util.Properties props = new java.util.Properties();
		EquipmentConfig config = equipment.getEquipmentConfig();
		//屏类型
		byte screenType = getScreenTypeCmd();
		// The screen type byte comes from getScreenTypeCmd, the same value placed in every frame
		// header.
		props.setProperty("S11", BytesTool.byteArrayToHexString(new byte[]{0x11,screenType}));
		byte display_type= getconfigByteValue(config,"display_type",(byte)1);
		props.setProperty("S12",BytesTool.byteArrayToHexString(new byte[]{0x12,display_type}));
		byte xspkxss= getconfigByteValue(config,"xspkxss",(byte)1);
		props.setProperty("S13",BytesTool.byteArrayToHexString(new byte[]{0x13,xspkxss}));
		byte cpmz_dh= getconfigByteValue(config,"cpmz_dh",(byte)0);
		props.setProperty("S14",BytesTool.byteArrayToHexString(new byte[]{0x14,cpmz_dh}));
		byte time_dp= getconfigByteValue(config,"time_dp",(byte)1);
		props.setProperty("S15",BytesTool.byteArrayToHexString(new byte[]{0x15,time_dp}));
		
		//数据
		int displayCount = getDisplayCount();
		// Positions are 1-based up to display_count; the screen type decides the area byte and
		// which positions are dropped.
		for(int i=1;i<=displayCount;i++){
			final byte lineByte;//屏号/区域号
			// Type 2 swaps areas 3 and 4 and leaves 1 and 2 unchanged.
			if(screenType==2){
				if(i==3){
					lineByte = 4;
				}else if(i==4){
					lineByte = 3;
				}else{
					lineByte = (byte)i;
				}
			}else if(screenType==3){
				if(i==1){
					lineByte = 2;
				}else if(i==2){
					lineByte = 4;
				}else{
					continue;
				}
			}else if(screenType==0){
				// Type 0 only carries positions 1 and 2.
				if(i>2)continue;
				lineByte = (byte)i;
			}else{
				lineByte = (byte)i;
			}
			//<类型>
			final byte adTyValue;
			// Use 1 reads the free-time type key, defaulting to 1 (text); use 2 reads the other
			// key, defaulting to 2; any other use produces no AD entries.
			if(equipment.getUse()==1){
				String adTyKey = "display_position_"+i+"_free_type";
				adTyValue = getconfigByteValue(config, adTyKey, (byte)1);
			}else if(equipment.getUse()==2){
				String adTyKey = "display_position_"+i+"_type";
				adTyValue =  getconfigByteValue(config, adTyKey, (byte)2);//默认显示余位信息
			}else{
				continue;
			}
			
			
			// Only type 1 (fixed text) is pushed as a parameter; type 2 positions are filled at
			// run time by displayParkingSpaces.
			if(adTyValue==1){
				//<内容>
				final String adKey;
				if(equipment.getUse()==1){
					adKey = "display_position_"+i+"_free_type1";
				}else{
					adKey = "display_position_"+i+"_type1";
				}
				String adValue = config.getConfigValue(adKey);
				if(adValue!=null && (adValue=adValue.trim()).length()!=0) {
					byte[] txtBytes;
					try {
						// Text is passed through ServiceUtil.getString with 56 and GBK before
						// encoding; an encoding failure drops that position only.
						adValue = ServiceUtil.getString(adValue, 56, "GBK");
						txtBytes = adValue.getBytes("GBK");
					} catch (Exception e) {
						continue;
					}
					// Layout: 0x30, area byte, color 1..8, a zero byte, then the text; for example
					// two GBK characters give an 8-byte body.
					byte[] adBytes = new byte[4+txtBytes.length];
					adBytes[0] = 48;//0x30
					adBytes[1] = lineByte;
					adBytes[2] = getLineColor(i);
					adBytes[3] = 0;
					//内容
					System.arraycopy(txtBytes, 0, adBytes, 4, txtBytes.length);
					// Keyed AD plus the 1-based position, so changing one position's text changes
					// just that entry.
					props.setProperty("AD"+i, BytesTool.byteArrayToHexString(adBytes));
				}
			}
		}
		
		return props;
	}
	
	/**
	 * For each configured parking-space position that has a count in the map, sends either the
	 * four-digit big-number command or prefixed text. Returns the future of the last send, or a
	 * completed 0 when nothing was sent or the screen was locked.
	 */
	@Override
	public OperationFuture<Integer> displayParkingSpaces(
			Map<String, Integer> remainSpaceMap) {
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		// An empty map or an empty configuration is success with 0, not an error.
		if(remainSpaceMap==null || remainSpaceMap.isEmpty()) {
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		
		// getSpaceCofigList returns null rather than an empty list when no position shows spaces.
		List<DisplaySpaceConfig> list = getSpaceCofigList();
		if(list == null || list.isEmpty()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		EquipmentConfig equipmentConfig = equipment.getEquipmentConfig();
		// This reads the key display_tyle, the same one getScreenTypeCmd and isVerticalScreen
		// read.
		Integer display_tyle = equipmentConfig.getConfigIntValue("display_tyle");//屏荧幕模式
		int dt;
		if(display_tyle!=null) dt = display_tyle;
		else dt = 0;
		
		OperationFuture<Integer> f = null;
		long curretMills = ServiceUtil.getServiceContext().currentTimeMillis();
		for(DisplaySpaceConfig config:list){
			Integer v = remainSpaceMap.get(config.spaceTypeNo);
			if(v == null) continue;
			// The big-number command applies only for display_tyle 2, use 1 and counts up to 9999;
			// for example 12000 falls back to text.
			if(dt==2 && v<=9999 && getEquipment().getUse()==1){//显示余位大数字
				//判断是否能显示
				Long lastShownTime = dispLayInfoTimeTable.get(config.screenIndex);
				// A position still locked by a dynamic message ends the whole call with result 0,
				// so later positions in the list are not updated either.
				if(lastShownTime!=null){//判断是否可以显示
					if(curretMills < lastShownTime){//最后显示信息时间还没有到，不能显示
						OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
						handler.setResult(0);
						return handler;
					}
				}
				// Each big-number send replaces the same count, so with several positions the last
				// count read wins.
				f = setSpace0(v);
			}else{
				// Text like the prefix followed by the count, sent with the maximum stay of 60 and
				// the parking-space flag so it yields to locked positions.
				f = display0(60, config.screenIndex, config.spacefix+v, true);
			}
		}
		// f stays null when no configured space type had a count in the map.
		if(f==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		return f;
	}
	
	/**
	 * Sends the count as the big-number display; negative counts are shown as 0.
	 */
	private OperationFuture<Integer> setSpace0(int space){
		if(space<0) space=0;
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		final CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		
		//余位显示命令：数据域<4位数字，空位补0>
		byte[] sendData = toSendBytes((byte) 0x34, String.format("%04d", space).getBytes());
		// Four ASCII digits padded with zeros under function 0x34; 37 becomes "0037", that is 0x30
		// 0x30 0x33 0x37.
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
		
		return result;
	}
	
	/**
	 * Space type numbers to request counts for, one per type even when several positions share it;
	 * null when no position shows spaces.
	 */
	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		List<DisplaySpaceConfig> spaces = getSpaceCofigList();
		if(spaces==null || spaces.isEmpty()) return null;
		Set<String> plateSet = new HashSet<String>();
		for(DisplaySpaceConfig c:spaces){
			plateSet.add(c.spaceTypeNo);
		}
		return plateSet;
	}
	
	/**
	 * Collects parking-space positions from config as index, prefix and space type. Use 1 needs an
	 * explicit type 2 on the free-time key; use 2 treats a missing type as 2. A missing space type
	 * falls back to "0" and a missing prefix to the default text.
	 */
	public List<DisplaySpaceConfig> getSpaceCofigList(){
		int screenCount = getDisplayCount();
		List<DisplaySpaceConfig> list = null;
		EquipmentConfig config = equipment.getEquipmentConfig();
		if(equipment.getUse()==1){
			for(int i=1;i<=screenCount;i++){
				Integer displayType = config.getConfigIntValue(("display_position_"+i+"_free_type"));
				// For use 1 a missing type means no parking-space display at that position.
				if(displayType==null || displayType!=2) continue;
				String spaceTypeNo = config.getConfigValue("display_position_"+i+"_free_type2");//余位车场别
				if(spaceTypeNo==null || spaceTypeNo.length()==0)spaceTypeNo="0";
				String prefix = config.getConfigValue("display_position_"+i+"_free_type2_prefix");//余位前缀
				if(prefix==null || prefix.length()==0)prefix="余位";
				
				if(list==null) list = new LinkedList<QTCKNewhannelDisplayAction.DisplaySpaceConfig>();
				
				DisplaySpaceConfig c = new DisplaySpaceConfig();
				c.screenIndex = i;
				c.spacefix = prefix;
				c.spaceTypeNo = spaceTypeNo;
				list.add(c);
			}
			return list;
		}else if(equipment.getUse()==2){
			// For use 2 every position with no type set counts as a parking-space position,
			// matching the default in getconfig.
			for(int i=1;i<=screenCount;i++){
				Integer displayType = config.getConfigIntValue(("display_position_"+i+"_type"));
				if(displayType==null) displayType=2;
				if(displayType==2){//余位信息
					String spaceTypeNo = config.getConfigValue("display_position_"+i+"_type2");//余位车场别
					if(spaceTypeNo==null || spaceTypeNo.length()==0)spaceTypeNo="0";
					String prefix = config.getConfigValue("display_position_"+i+"_type2_prefix");//余位前缀
					if(prefix==null || prefix.length()==0)prefix="余位";
					
					if(list==null) list = new LinkedList<QTCKNewhannelDisplayAction.DisplaySpaceConfig>();
					
					DisplaySpaceConfig c = new DisplaySpaceConfig();
					c.screenIndex = i;
					c.spacefix = prefix;
					c.spaceTypeNo = spaceTypeNo;
					list.add(c);
				}
			}
			return list;
		}else{//不需要显示
			// Any other use returns null.
			return list;
		}
	}
	
	/**
	 * Screen position (1-based), text prefix and space type number for one parking-space display
	 * slot.
	 */
	private static class DisplaySpaceConfig{
		int screenIndex;
		String spacefix;
		String spaceTypeNo;
	}

	/**
	 * Only checks that a parent action exists and reports working; sending paths also need the
	 * parent to be a CameraUartAction.
	 */
	@Override
	public boolean isWorkingProperly() {
		EquipmentAction action = getParentEquipmentAction();
		if(action==null) return false;
		if(!action.isWorkingProperly()) return false;
		return true;
	}

	/**
	 * display_tyle 1 and 2 are vertical; missing or any other value is treated as 0, horizontal.
	 */
	@Override
	public boolean isVerticalScreen() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_tyle = config.getConfigIntValue("display_tyle");
		if(display_tyle==null) display_tyle = 0;
		if(display_tyle==1 || display_tyle==2) return true;
		else return false;
	}
	
	/**
	 * Defaults to 2 positions when unset; the value is not range-checked.
	 */
	@Override
	public int getDisplayCount() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if(display_count==null) display_count = 2;
		return display_count;
	}

	/**
	 * Enabled only when the trafficLights key is exactly "1".
	 */
	@Override
	public boolean isSupportTrafficLights() {
		EquipmentConfig config = equipment.getEquipmentConfig();
		String v = config.getConfigValue("trafficLights");
		if(v!=null && "1".equals(v)) return true;
		else return false;
	}
	
	/**
	 * Green for sec seconds under function 0x71; the duration is clamped to 1..255 to fit the
	 * single data byte, so 0 sends 1 and 600 sends 255.
	 */
	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		if(sec<1) sec = 1;
		else if(sec > 255) sec = 255;
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		byte[] sendData = toSendBytes((byte)0x71, new byte[] {(byte)sec});
		OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
		return op;
	}
	
	/**
	 * Function 0x70 with one byte: 0 stays 0 and any other value is sent as 1.
	 */
	public OperationFuture<Integer> lightRedORGreen(byte redOrGreen){
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		
		// Normalises every nonzero input, so 5 and -1 both send 1.
		if(redOrGreen!=0) redOrGreen = 1;
		byte[] sendData = toSendBytes((byte)0x70, new byte[] {redOrGreen});
		OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
		return op;
	}
	
	@Override
	public OperationFuture<Integer> display(int displayTimes,int position,
			String text) {
		return display0(displayTimes, position, text, false);
	}

	/**
	 * Non-empty strings take consecutive positions from 1, so {"A", null, "B"} shows A at 1 and B
	 * at 2. Returns the last send's future, or null when no text was sent.
	 */
	@Override
	public OperationFuture<Integer> display(int displayTimes,
			String[] texts) {
		OperationFuture<Integer> pf = null;
		if(texts==null || texts.length<=0) return pf;
		int position = 1;
		for(String s:texts){
			if(s!=null && s.length()>0){
				pf = display(displayTimes, position, s);
				position++;
			}
		}
		return pf;
	}
	
	
	/**
	 * Sends one line of text under function 0x31 while holding displayLock for the whole call.
	 * Dynamic text, with spaceInfo false, locks its position for displayTimes*1500 ms and records
	 * diplayTime on success; parking-space text for use 1 is dropped while the position is locked.
	 * On display_tyle 2, position 2 is split into a short headline and a body line.
	 */
	private OperationFuture<Integer> display0(int displayTimes,final int position,
			String text,boolean spaceInfo){//spaceInfo 余位信息
		synchronized (displayLock) {
			if(!isWorkingProperly()){
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setException(new Exception("设备未连接"));
				return handler;
			}
			CameraUartAction action = getWorkingCameraUartAction();
			if(action==null){
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setException(new Exception("设备未连接"));
				return handler;
			}
			if(text==null || text.length()==0){
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setResult(0);
				return handler;
			}
			
			// Only one trailing ASCII comma is removed.
			if(text.endsWith(",")) text = text.substring(0, text.length()-1);
			
			// Clamped to 1..255 because the stay time is sent as one byte.
			if(displayTimes<1) displayTimes = 1;
			else if(displayTimes>255) displayTimes = 255;
			
			// Each stay unit counts as 1.5 seconds: displayTimes 3 locks the position for 4500 ms.
			long lockMills = ServiceUtil.getServiceContext().currentTimeMillis()+displayTimes*1500;
			//锁定显示
			if(!spaceInfo){
				// The lock is written before the send, so it holds even when the send later fails.
				dispLayInfoTimeTable.put(position, lockMills);
			}else if(equipment.getUse()==1){//再显示车信息的时候，需要分开处理
				//判断是否能显示
				Long lastShownTime = dispLayInfoTimeTable.get(position);
				if(lastShownTime!=null){
					if(ServiceUtil.getServiceContext().currentTimeMillis() < lastShownTime){//最后显示信息时间还没有到，不能显示
						OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
						handler.setResult(0);
						return handler;
					}
				}
			}
			
			EquipmentConfig config = equipment.getEquipmentConfig();
			// screenType here is the raw display_tyle value, not the code from getScreenTypeCmd
			// used in the frame header.
			Integer display_tyle = config.getConfigIntValue("display_tyle");//屏荧幕模式
			int screenType;
			if(display_tyle!=null) screenType = display_tyle;
			else screenType = 0;
			
			// Only dynamic text at position 2 is split; the recursive call below uses position 5
			// or 7, so it is never split again.
			if(screenType==2 && position==2 && !spaceInfo){
				//拆分显示
				try{
					String line1 = null,line2 = null;
					String moneyKeyword=null;
					int showLineIndex;
					
					// Both payment keywords are three characters long, which the substring of +3
					// below relies on.
					int moneyIndex = text.indexOf("请缴费");
					if(moneyIndex==-1){
						moneyIndex = text.indexOf("请补缴");
						if(moneyIndex!=-1){
							moneyKeyword="请补缴";
						}
					}else{
						moneyKeyword="请缴费";
					}
					
					String playMoney=null;
					// Example: text "A1,请缴费12.50元" gives amount "12.50" and keyword "请缴费12.50元".
					if(moneyIndex!=-1){//提取金额
						String moneyText = text.substring(moneyIndex+3);
						moneyIndex = moneyText.indexOf('元');
						if(moneyIndex!=-1){
							String moneyAmount = moneyText.substring(0, moneyIndex);
							moneyKeyword = moneyKeyword + moneyAmount +"元";
							try{
								// Whole amounts lose their decimals ("10.00" gives "10"); others
								// drop at most one trailing zero ("12.50" gives "12.5"). An
								// unparsable amount leaves playMoney null and falls back to the
								// non-payment layout.
								float f = Float.parseFloat(moneyAmount);
								if(f==(int)f){
									playMoney = String.valueOf((int)f);
								}else{
									playMoney = moneyAmount;
									int dotIndex = playMoney.lastIndexOf('.');
									if(dotIndex!=-1){
										if(playMoney.endsWith("0")){
											playMoney = playMoney.substring(0, playMoney.length()-1);
										}
									}
								}
							}catch(Exception ex){}
						}
					}
					
					if(playMoney!=null && playMoney.length()>0){
						// An amount longer than 6 GBK bytes does not go to the headline;
						// full-width spaces go there and the whole text goes to the body.
						byte[] moneyByte = playMoney.getBytes("GBK");
						if(moneyByte.length>6){
							line1 = "　　　　";//全角空格
							line2 = text;
							showLineIndex = 5;
						}else{
							// The amount goes to area 7 and the text minus the keyword and amount
							// to the body; continuing the example, "A1," loses its trailing comma
							// and becomes "A1".
							showLineIndex = 7;
							line1 = playMoney;
							line2 = text;
							if(moneyKeyword!=null){
								line2 = line2.replace(moneyKeyword, "");
								if(line2.startsWith(",")){
									line2 = line2.substring(1);
								}else if(line2.endsWith(",")){
									line2 = line2.substring(0, line2.length()-1);
								}else if(line2.indexOf(",,")!=-1){
									line2 = line2.replace(",,", ",");
								}
							}
						}
					}else{
						// Without an amount the headline goes to area 5.
						showLineIndex = 5;
						if(text.indexOf("请等待人工确认放行")!=-1){
							line1 = "人工确认";
							line2 = text.replace("请等待人工确认放行", "请稍后");
						}
						else if(text.endsWith("一路顺风") || text.endsWith("一路平安") || text.endsWith("禁止通行") || text.endsWith("车位已满")
								|| text.endsWith("欢迎光临") || text.endsWith("禁止入场") || text.endsWith("禁止离场")){
							// Texts ending in one of the listed four-character phrases show that
							// phrase as the headline and the rest, minus a trailing comma, as the
							// body.
							line1 = text.substring(text.length()-4, text.length());
							line2 = text.substring(0, text.length()-4);
							if(line2.endsWith(",")) line2 = line2.substring(0, line2.length()-1);
						}else{
							String head;
							// Otherwise the first four characters become the headline.
							if(text.length()>4){
								head = text.substring(0, 4);
							}else{
								head = text;
							}
							// A trailing ASCII comma is turned into a full-width one so that four
							// double-byte characters give 8 GBK bytes.
							if(head.endsWith(",")) head = head.substring(0, head.length()-1)+"，";
							// Used only when the head is exactly 8 GBK bytes; a head with ASCII
							// such as "AB12" is 4 bytes, so full-width spaces fill the headline
							// and the whole text goes to the body.
							if(head.getBytes("GBK").length==8){
								line1 = head;
								line2 = text.substring(4);
							}else{
								line1 = "　　　　";//全角空格
								line2 = text;
							}
						}
					}
					
					// Reentrant call under the same lock; its future is dropped, and only the body
					// send's future is returned.
					display0(displayTimes, showLineIndex, line1, spaceInfo);
					// An empty body is replaced by the current date and time in yyyy-MM-dd HH:mm.
					if(line2==null || line2.length()==0) line2 = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
					text = line2;
				}catch(Exception ex){
					ServiceLog.getLog().error(ex.getMessage(),ex);
				}
			}
			
			// Passed through ServiceUtil.getString with 56 and GBK before encoding, the same as
			// the AD parameters.
			text = ServiceUtil.getString(text, 56, "GBK");
			final byte[] sendText;
			try {
				sendText = text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setException(e);
				return handler;
			}
			//按屏荧幕模式映射区域号
			final byte[] dataBytes = new byte[4+sendText.length];
			// Mode 1 swaps positions 3 and 4.
			if(screenType==1){
				if(position==3){
					dataBytes[0]=4 ;
				}else if(position==4){
					dataBytes[0]=3 ;
				}else{
					dataBytes[0]=(byte)position ;
				}
			}else if(screenType==2){
				// Mode 2 maps position 2 to area 3 and passes 1, 5, 6 and 7 through; the other
				// positions are dropped.
				if(position==1){
					dataBytes[0]=0x01;
				}else if(position==2){
					dataBytes[0]=0x03;
				}else if(position==6){
					dataBytes[0]=0x06;
				}else if(position==5){
					dataBytes[0]=0x05;
				}else if(position==7){
					dataBytes[0]=0x07;
				}else{
					// The position lock set above stays in place even though nothing is sent.
					OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
					handler.setResult(0);
					return handler;
				}
			}else{
				dataBytes[0]=(byte)position ;
			}
			// Body: area, stay units, color of the caller's position (not the mapped area), a zero
			// byte, then the text.
			dataBytes[1]=(byte)displayTimes ;//停留时间
			dataBytes[2]=getLineColor(position);
			dataBytes[3]=0;
			System.arraycopy(sendText, 0, dataBytes, 4, sendText.length);
			byte[] sendData = toSendBytes((byte)0x31, dataBytes);
			if(spaceInfo) {
				System.out.println(BytesTool.byteArrayToHexString(sendData));
			}
			OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);

			// Only dynamic text sets diplayTime, which the poll uses to clear all position locks
			// after it expires.
			if(!spaceInfo){//在前端动态显示记录显示时间
				final int displayTimesCopy = displayTimes;
				result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
					
					public void waitCompleteTimeout() {
						
					}
					
					public void operationComplete(OperationFuture<Integer> futrue) {
						if(!futrue.isCancelled() && futrue.getException()==null && futrue.getResult()!=null && futrue.getResult()==0){
							// Timed from completion, not from when the lock was taken, so
							// diplayTime can be a little later than the position lock.
							diplayTime = ServiceUtil.getServiceContext().currentTimeMillis() + displayTimesCopy*1500;
						}
					}
				});
			}
			
			return result;
		}
	}
	
	/**
	 * Ends dynamic text on a line under function 0x33 using a one-bit mask: positions 1, 2 and 3
	 * give 0x01, 0x02 and 0x04, and any other value, including 0 or 5, gives 0x08.
	 */
	public OperationFuture<Integer> finishDynamicDisplay(int position) {
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		final byte lineBit;
		if(position==1) lineBit = 0x01;
		else if(position==2) lineBit = 0x02;
		else if(position==3) lineBit = 0x04;
		else lineBit = 0x08;
		
		byte[] sendData = toSendBytes((byte)0x33, new byte[]{lineBit});
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
		return result;
	}
	
	/**
	 * Header screen type code: display_tyle 0 gives 0 for 2 positions and 1 otherwise, 1 gives 2,
	 * 2 gives 3, and anything else 0.
	 */
	public byte getScreenTypeCmd(){
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_tyle = config.getConfigIntValue("display_tyle");
		if(display_tyle==null) display_tyle = 0;
		if(display_tyle==0){
			Integer display_count = config.getConfigIntValue("display_count");
			if(display_count==null) display_count = 2;
			if(display_count==2){
				return 0;
			}else{
				return 1;
			}
		}else if(display_tyle == 1){
			return 2;
		}else if(display_tyle== 2){
			return 3;
		}else{
			return 0;
		}
	}
	
	/**
	 * Frame layout: 0xfa, 0x58, sequence, RS485 address, two zero bytes, screen type, function,
	 * 16-bit big-endian length, data, CRC high and low, 0xaf. Overhead is 13 bytes, so one data
	 * byte gives a 14-byte frame. Each call uses the next sequence number.
	 */
	public byte[] toSendBytes(byte fun,byte[] data){
		final int len = data.length;
		byte[] sendBuf = new byte[13+data.length];
		int index=0;
		//帧头：0xfa,0x58,序列号,RS485地址,0x00,0x00,屏类型
		sendBuf[index++] = (byte)0xfa;
		sendBuf[index++] = 0x58;
		// getSeq advances the shared counter, so building a frame that is never sent still uses up
		// a number.
		sendBuf[index++] =getSeq();
		sendBuf[index++] = getRs485Address();
		sendBuf[index++] = 0x00;
		sendBuf[index++] = 0x00;
		sendBuf[index++] = getScreenTypeCmd();
		//功能码+数据域(2+N)    +效验码（2）+结束码(1)
		//功能码
		sendBuf[index++] = fun;
		//数据域长度
		if(len>255){
			// Both branches write the same big-endian length, high byte first; 300 gives 0x01 0x2C
			// and 5 gives 0x00 0x05.
			sendBuf[index++] =(byte) (len>>8);
			sendBuf[index++] =(byte)(len);
		}else{
			sendBuf[index++] = 0x00;
			sendBuf[index++] = (byte)(len);
		}
		//数据域
		if(data.length>0){
			System.arraycopy(data, 0, sendBuf, index, data.length);
			index+=data.length;
		}
		// CRC covers the sequence byte through the end of the data, skipping the two start bytes;
		// it is written high byte first and followed by the end byte 0xaf.
		int crc = crc16(sendBuf,2,index-2);
		sendBuf[index++] = (byte)(crc>>8);
		sendBuf[index++] = (byte)(crc);
		//结束码
		sendBuf[index++] = (byte)0xaf;
		return sendBuf;
	}
	
	/**
	 * Bitwise CRC-16 with polynomial 0x8005 and initial value 0, taking each byte's bits from most
	 * significant down. Bits above 16 build up in the int, but toSendBytes writes only the low 16.
	 */
	private static int crc16(byte[] data,int offset, int length)
	{
		int i;
		int j;
		int crc;
		crc=0;
		i=offset;
		while(length-->0)
		{
			for(j=0x80;j!=0;j/=2)
			{
				// Shift out the top bit, feeding back the polynomial when it was set.
				if((crc&0x8000)!=0)
				{
					crc*=2;
					crc^=0x8005;
				}
				else
					crc*=2;
				// Folding in the data bit afterwards equals xoring the polynomial when exactly one
				// of the top bit and the data bit is set.
				if((data[i]&j)!=0)
					crc^=0x8005;
			}
			i++;
		}
		return(crc);
	}
	/**
	 * Any property change reruns checkConfig, which compares the whole generated set with the
	 * cache, so changes that do not affect it send nothing.
	 */
	@Override
	public void onConfigPropertyChange(
			Map<String, KeyValueEntry<String, String>> changedProperties) {
		checkConfig();
	}
	
	/**
	 * Returns this only when dynamic voice is off, so exactly one of the two loudspeaker getters
	 * returns non-null.
	 */
	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		DynLoudspeakerAction dynAction = getDynLoudspeakerAction();
		if(dynAction!=null) return null;
		return this;
		
	}
	

	/**
	 * Dynamic text voice is enabled when voice_type equals Constants.YES_STR.
	 */
	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		boolean isSuportDyn = Constants.YES_STR.equals(equipment.getEquipmentConfig().getConfigValue("voice_type"));
		if(isSuportDyn) return this;
		else return null;
	}
	
	@Override
	public OperationFuture<Integer> play(String text) {
		return play(text, null, null);
	}

	/**
	 * Speaks text under function 0x52 after ServiceUtil.getString with 100 and GBK; volume and
	 * callback are ignored, matching isSurpportFinishCallback returning false.
	 */
	@Override
	public OperationFuture<Integer> play(String text, Integer volume,
			PlayFinishCallback finishCallback) {
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		if(text==null || text.length()==0) {
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		
		text = ServiceUtil.getString(text, 100, "GBK");
		byte[] sendText;
		try {
			sendText = text.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(e);
			return handler;
		}
		byte[] sendData = toSendBytes((byte)0x52, sendText);
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
		return result;
	}

	/**
	 * Completion of speech is never reported, so callers cannot rely on finishCallback.
	 */
	@Override
	public boolean isSurpportFinishCallback() {
		return false;
	}
	
	/**
	 * 
	 * @param codes 语音代码，超过100个时只发送前100个
	 */
	@Override
	public OperationFuture<Integer> play(byte... codes) {
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		if(codes==null || codes.length==0){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setResult(0);
			return handler;
		}
		final byte[] sendCodes;
		if(codes.length>100){
			sendCodes = new byte[100];
			System.arraycopy(codes, 0, sendCodes, 0, sendCodes.length);
		}else{
			sendCodes = codes;
		}
		
		// Fixed voice codes go under function 0x51, one byte each.
		byte[] sendData = toSendBytes((byte)0x51, sendCodes);
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
		return result;
	}
	
	/**
	 * Sends the scheduled volume for the current time, not one volume fixed for the whole day, and
	 * on success announces it by text or fixed codes, depending on the voice mode.
	 */
	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		final byte volumeValue = getVolumeValue(volume);
		OperationFuture<Integer> result = setVolume0(volumeValue);
		result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

			@Override
			public void operationComplete(OperationFuture<Integer> f) {
				if(f.getException()==null && f.getResult()!=null && f.getResult()==0){
					if(getDynLoudspeakerAction()!=null){
						play("音量设置成功, 音量: "+volumeValue);
					}else{
						// Fixed voice announces volume v with codes 0x09 and 0x4D+v; v is already
						// 0..9, so volume 5 sends 0x52.
						play((byte) 0x09,(byte) (0x4D + volumeValue));
					}
				}
			}
			
			public void waitCompleteTimeout() {
				
			}
		});
		return result;
	}
	
	/**
	 * Clamps to 0..9, sends function 0x50 and records the value as current only when the device
	 * returns 0, so a failed send is retried on the next poll.
	 */
	private OperationFuture<Integer> setVolume0(byte volumeValue){
		if(volumeValue < 0) volumeValue = 0;
		else if(volumeValue > 9) volumeValue = 9; 
		
		if(!isWorkingProperly()){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		final CameraUartAction action = getWorkingCameraUartAction();
		if(action==null){
			OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
			handler.setException(new Exception("设备未连接"));
			return handler;
		}
		byte[] sendData = toSendBytes((byte)0x50, new byte[]{volumeValue});
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
		final byte savedVolume = volumeValue;
		result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
			
			@Override
			public void operationComplete(OperationFuture<Integer> f) {
				if(f.getException()==null && f.getResult()!=null && f.getResult()==0){
					currentVolumeValue = savedVolume;
				}
			}
			
			public void waitCompleteTimeout() {
				
			}
		});
		return result;
	}
	
	/**
	 * Chooses the day or night volume by minute of the day and maps 0..100 style values to 0..9 by
	 * dividing by 10 and rounding: a day volume of 47 gives 5 and 100 gives 10, clamped to 9. Null
	 * gives 5.
	 */
	protected byte getVolumeValue(Volume volume) {
		if(volume==null) return 5;
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int minutes = hour*60+min;
		int begin = volume.getDayBeginHour()*60+volume.getDayBeginMins();
		int end = volume.getDayEndHour()*60+volume.getDayEndMins();
		final boolean night;
		// The day window includes both ends: with 08:00 to 20:00, minute 480 and minute 1200 are
		// day, and 1201 is night.
		if(minutes<begin || minutes > end){
			night=true;
		}else{
			night=false;
		}
		byte x;
		if(night){
			x = (byte) Math.round(volume.getNightVolume()/10f);
		}else{
			x = (byte) Math.round(volume.getDayVolume()/10f);
		}
		if(x>9) x= 9;
		else if(x<0) x= 0;
		return x;
	}
	
	/**
	 * Uses RS485_ADDR when it is within 0..255; a missing or out-of-range value gives address 100.
	 */
	private byte getRs485Address(){
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer addr = config.getConfigIntValue("RS485_ADDR");
		if(addr!=null){
			int v = addr;
			if(v>=0 && v<=255) return (byte)v;
		}
		return (byte)100;
	}
	private int getUatIndex(){
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer uatIndex = config.getConfigIntValue("uatIndex");
		if(uatIndex==null) uatIndex = 0;
		return uatIndex;
	}
	
	/**
	 * Use 1 reads the color key and other uses the color1 key; values outside 1..8 or missing give
	 * 1.
	 */
	private byte getLineColor(int lineIndex){
		//颜色取值1-8，其他值默认为1
		String key;
		if(equipment.getUse()==1){
			key = "display_position_"+lineIndex+"_color";
		}else{
			key = "display_position_"+lineIndex+"_color1";
		}
		EquipmentConfig config = equipment.getEquipmentConfig();
		Integer color = config.getConfigIntValue(key);
		if(color==null || color<1 || color>8) return 1;
		return color.byteValue();
	}

	/**
	 * Sends a QR code with a message under function 0x32, after locking all four positions and
	 * diplayTime for 255 seconds, so parking-space text and poll cleanup leave it alone for that
	 * time.
	 */
	@Override
	public OperationFuture<Integer> displayQrCode(int displayTimes,String qrContent,String lineMsg) {
		synchronized (displayLock) {
			OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
			// Empty content returns result 1 instead of an exception.
			if(qrContent==null || qrContent.length()==0){
				opHander.setResult(1);
				return opHander;
			}
			if(!isWorkingProperly()){
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setException(new Exception("设备未连接"));
				return handler;
			}
			if(qrContent==null || qrContent.length()==0){
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setException(new Exception("缺少二维码内容"));
				return handler;
			}
			CameraUartAction action = getWorkingCameraUartAction();
			if(action==null){
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setException(new Exception("设备未连接"));
				return handler;
			}
			if(lineMsg==null || lineMsg.length()==0){
				lineMsg = "请扫码";
			}
			byte[] qrBytes;
			byte[] msgBytes;
			try {
				qrBytes = qrContent.getBytes("GBK");
				msgBytes = lineMsg.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				// GB2312 is tried only if GBK is unsupported; if that also fails the result is 1.
				try{
					qrBytes = qrContent.getBytes("GB2312");
					msgBytes = lineMsg.getBytes("GB2312");
				}catch(Exception ex){
					opHander.setResult(1);
					return opHander;
				}
			}
			//<二维码数据大小><控制类型><样式><颜色><二维码数据><文字数据>
			if(qrBytes.length+msgBytes.length+4>199){
				// Example: 190 content bytes plus a 6-byte message plus 4 header bytes is 200 and
				// is rejected; the limit also keeps the length byte below 256.
				OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
				handler.setException(new Exception("二维码长度过长"));
				return handler;
			}
			// The lock is taken before the send, so it holds even if the send fails.
			long lockMills = ServiceUtil.getServiceContext().currentTimeMillis()+TimeUnit.SECONDS.toMillis(255);
			//锁定显示
			diplayTime = lockMills;
			for(int i=1;i<=4;i++){
				dispLayInfoTimeTable.put(i, lockMills);
			}
			
			// Body: QR length byte, control 0xfe, style 0x08, color of position 4, QR bytes, then
			// message bytes with no length of their own.
			final byte[] contentData = new byte[qrBytes.length+msgBytes.length+4];
			int index=0;
			contentData[index++] = (byte)qrBytes.length;
			contentData[index++] = (byte)0xfe;
			contentData[index++] = (byte)0x8;
			contentData[index++] = getLineColor(4);
			System.arraycopy(qrBytes, 0, contentData, index, qrBytes.length);
			index+=qrBytes.length;
			System.arraycopy(msgBytes, 0, contentData, index, msgBytes.length);
			byte[] sendData = toSendBytes((byte)0x32, contentData);
			OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, sendWaitMills);
			return result;
		}
	}
	
	@Override
	public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
		if(staticLoudSpeakerServiceAction == null){
			staticLoudSpeakerServiceAction = new StaticLoudSpeakerServiceActionA1();
		}
		return staticLoudSpeakerServiceAction ;
	}
	
	/**
	 * Read from display_qrcode, 0 when unset.
	 */
	@Override
	public int getDisplayQrCodeType() {
		Integer codeType = equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
		if(codeType!=null) return codeType;
		else return 0;
	}

	/**
	 * Returns qrcode_content as stored, possibly null.
	 */
	@Override
	public String getDisplayStaticQrCodeContent() {
		return equipment.getEquipmentConfig().getConfigValue("qrcode_content");
	}
	
}
