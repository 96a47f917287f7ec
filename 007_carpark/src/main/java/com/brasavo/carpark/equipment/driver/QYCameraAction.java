/*
 * Drives a plate-recognition camera by sending most device operations as named service requests to
 * a local helper process. The helper transport is 32- or 64-bit, chosen by which native library
 * file exists. start() schedules a job that loads the native driver and registers the camera. The
 * job sets the volatile connected flag, which isWorkingProperly and getEquipmentState report. Gate
 * control, video play and capture, serial setup and white-list sync each build a parameter map
 * keyed by cameraId and ip and return the transport's future. RS485 frames go through per-port
 * queue handlers. Incoming helper requests reach service(), which turns plate captures into
 * CameraEvents and routes serial replies to the matching port handler.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.event.equipment.CameraEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.TCPConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serves one Equipment as a plate-recognition camera, a serial (UART) port owner and a road
 * barrier. It also implements ServiceAction so that service() can receive requests coming back
 * from the helper process.
 */
public class QYCameraAction extends AbstractEquipmentAction implements PlateRegCameraAction,CameraUartAction,RoadBarrierAction,ServiceAction{
	/**
	 * Base name of the native library. getLibFileName appends ".dll" or ".so" to it.
	 */
	private static final String LIBRARY_NAME = "NetSDK";
	
	/**
	 * Handle of the reconnect job. connectIfNotConnected1 checks between its steps that this is
	 * non-null and not cancelled, so a stop() during a connection attempt makes the attempt end as
	 * disconnected.
	 */
	private ScheduledFuture<?> shedule;
	/**
	 * Video surface id set by play and cleared by stopPlay. Every registration attempt passes it
	 * again as componentID while it is set.
	 */
	private volatile Long hwnd;
	/**
	 * Action name put on every request sent to the helper process.
	 */
	public static final String ACTION_NAME = "/QYCameraAction";
	/**
	 * 缓存白名单数据
	 */
	private volatile Collection<PlateEntry> whiteList;
	/**RS485 请求发送对象*/
	private final RS485ThreadHandler rs485ThreadHandlers[] =new RS485ThreadHandler[2];
	/**
	 * Set by stop(). While it is true, getRS485ThreadHandler returns null, so no serial handler
	 * can be created or used. connectIfNotConnected1 clears it again.
	 */
	private volatile boolean stopped = false;
	/**
	 * Values of the "op" header that service() recognises: a plate capture and RS485 received
	 * data.
	 */
	private static final String op_plateCaptureData = "plateCaptureData";
	private static final String op_RS485RECEIVEDATA = "rs485resData";
	private static final String OP_PARAM_NAME = "op";
	/**
	 * Comma-separated value sent unchanged as the "pwds" parameter by registration and play
	 * requests.
	 */
	private static final String pwds = "CAMERA_PASSWORD_1,CAMERA_PASSWORD_2";
	/**
	 * Result of the last connection attempt. It is written by the scheduled job and read by status
	 * queries on other threads, hence volatile.
	 */
	private volatile boolean connected;
	/**
	 * Monitor that serialises white-list syncs. Only one export, compare and import runs at a
	 * time, and the cached whiteList is never rebuilt concurrently.
	 */
	private Object downloadLocak = new Object();
	/**
	 * Chosen once by getLocalProcessTransport and then reused for every request.
	 */
	private LocalProcessTransport localProcessTransport;
	public QYCameraAction(Equipment equipment,EquipmentDriver driver) {
		this.setEquipment(equipment);
		this.setDriver(driver);
	}
	
	/**
	 * Cancels any previous job before scheduling a new one, so only one reconnect loop runs per
	 * instance. The 1000 and 4000 ms arguments are the initial delay and repeat interval passed to
	 * the service context scheduler.
	 */
	synchronized void start(){
		if(shedule != null && !shedule.isCancelled()){
			shedule.cancel(true);
		}
		shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {
			@Override
			protected void doRun() throws Exception {
				try {
					// Any Throwable, including a future timeout, is caught here. The failure is
					// only logged and clears connected, and the next scheduled run tries again.
					connectIfNotConnected1();
				} catch (Throwable e) {
					connected = false;
					ServiceLog.getLog().error("连接摄像机异常,ip:"+equipment.getIp()+",原因: "+e.getMessage());
				}
			}
		}, 1000, 4000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Steps run in this order. stopped is set first so getRS485ThreadHandler refuses new handlers.
	 * Then the reconnect job is cancelled, the port handlers are shut down, and finally the helper
	 * is asked to disconnect. Errors are logged, not thrown.
	 */
	synchronized void stop(){
		try {
			stopped = true;
			if(shedule != null){
				shedule.cancel(true);
			}
			
			// Each slot is nulled after its handler stops, so a later send fails with the "driver
			// stopped" error instead of reaching a dead handler.
			for(int i=0;i<rs485ThreadHandlers.length;i++){
				RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[i];
				if(rs485ThreadHandler != null){
					rs485ThreadHandler.stop();
					rs485ThreadHandlers[i] = null;
				}
			}
			
			Map<String,String> paramMap = new LinkedHashMap<String, String>();
			String opName = "["+equipment.getIp()+"]关闭相机连接";
			String serviceName = "disConnect";
 			final long timeoutMills = 3000;
 
 			paramMap.put("cameraId", equipment.getEquipmentNo());
 			paramMap.put("ip", equipment.getIp());
 			
 			// The disconnect future is not awaited, so stop() returns before the helper has
 			// answered.
 			getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
		} catch (Exception e) {
			ServiceLog.getLog().error("", e);
		}
	}
	
	/**
	 * One connection attempt, in two steps. It loads the native driver (waiting up to 6500 ms),
	 * then registers the camera (waiting up to 10500 ms). After each step it checks again that the
	 * schedule is still live. connected becomes true only when both steps return 0. A null or
	 * non-zero result leaves it false, and an exception from get propagates to the job's catch.
	 */
	private void connectIfNotConnected1() throws Exception{
		OperationFuture<Integer> f;
		// Copies the field once, so every check in this run refers to the same schedule even if
		// start() replaces the field meanwhile.
		final ScheduledFuture<?> shedule = this.shedule;
		// Clearing stopped here means that, after a restart, RS485 handlers can be created again.
		stopped = false;
		if(shedule == null || shedule.isCancelled()){
			return;
		}
		final String ip = this.equipment.getIp();
		// A missing ip makes every run throw, so the job logs the error each period until an ip is
		// configured.
		if(ip==null || ip.length()==0){
			throw new Exception("相机ip未配置");
		}
		f = this.getLocalProcessTransport().loadNativeDriveIfNeed("com.brasavo.carmera.drive.qy.Drive", "加载QY相机本地驱动");
		Integer result = f.get(6500, TimeUnit.MILLISECONDS);
		if(result == null || result != 0){
			connected = false;
			return;
		}
		
		if(shedule == null || shedule.isCancelled()){
			connected = false;
			return;
		}
		f = registerIfNeed();
		// The wait is 500 ms longer than the 10000 ms service timeout set in registerIfNeed, so
		// the remote timeout normally completes the future first.
		result = f.get(10500, TimeUnit.MILLISECONDS);
		if(result == null || result != 0){
			connected = false;
			return;
		}
		
		if(shedule == null || shedule.isCancelled()){
			connected = false;
			return;
		}
		connected = true;
	}
	
	/**
	 * Builds the "connectIfNotConnect" request. componentID is included only while a video surface
	 * is set. reciveRegPlate carries the current isNeedRegPlate result, so the helper is told on
	 * each attempt whether plate results are wanted.
	 */
	private OperationFuture<Integer> registerIfNeed(){
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		String opName = "连接相机["+equipment.getIp()+"]";
		String serviceName = "connectIfNotConnect";
		final long timeoutMills = 10000;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		paramMap.put("pwds", pwds);
		// The volatile field is read once, so the null check and the value sent are the same.
		final Long x = hwnd;
		if(x!=null){
			paramMap.put("componentID", x.toString());
		}
		paramMap.put("reciveRegPlate", String.valueOf(this.isNeedRegPlate()));
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	/**
	 * 相机是否需要接收识别数据
	 */
	public boolean isNeedRegPlate() {
		// Returns true as soon as any of the equipment's channel numbers maps to a pass channel,
		// and false for a null or empty list. Example: for channels ["A","B"] where only B is
		// registered, the loop sets false, then true, and breaks.
		List<String> list = this.equipment.getChannelNos();
		boolean r = false;
		if(list != null){
			for(String channelNo:list){
				r = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo) != null;
				if(r){
					break;
				}
			}
		}
		return r;
	}

	@Override
	public OperationFuture<Integer> play(Map<String, Object> param) {
		// Each validation failure is returned as an already-failed future, not thrown. componentID
		// may be a Long or anything whose toString parses as a long, such as Integer 12345 or the
		// string "12345".
		if(param == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数:componentID"));
			return xf;
		}
		final Object x = param.get("componentID");
		if(x == null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数:componentID"));
			return xf;
		}
		final Long hwnd0;
		try {
			if(x instanceof Long){
				hwnd0 = (Long) x;
			}else{
				hwnd0 = Long.valueOf(x.toString());
			}
		} catch (Exception e) {
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("错误参数:componentID:"+x));
			return xf;
		}
		
		// hwnd is stored before the request is sent, so later registrations carry it even if this
		// play request fails.
		this.hwnd = hwnd0;
		
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		String opName = "["+equipment.getIp()+"]播放视频";
		String serviceName = "playVisible";
		final long timeoutMills = 5000;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		paramMap.put("componentID", hwnd0.toString());
		paramMap.put("pwds", pwds);
		paramMap.put("reciveRegPlate", String.valueOf(this.isNeedRegPlate()));
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}

	@Override
	public OperationFuture<Integer> stopPlay(Map<String, Object> param) {
		// hwnd is cleared first, so registrations that start after this point omit componentID.
		hwnd = null;
		
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		String opName = "["+equipment.getIp()+"]停止播放";
		String serviceName = "stopPlay";
		final long timeoutMills = 3000;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}

	@Override
	public OperationFuture<Integer> capture(Map<String, Object> param) {
		// Requires a savePath entry whose value is a String. When it is absent, a failed future is
		// returned and the helper is not contacted.
		if(param != null && param.get("savePath") !=null){
			Map<String,String> paramMap = new LinkedHashMap<String, String>();
			String opName = "["+equipment.getIp()+"]抓拍图片";
			String serviceName = "capture";
			final long timeoutMills = 7000;

			paramMap.put("cameraId", equipment.getEquipmentNo());
			paramMap.put("ip", equipment.getIp());
			paramMap.put("savePath", (String)param.get("savePath"));
			
			return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
		}
		OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
		xf.setException(new Exception("缺少参数: savePath"));
		return xf;
	}

	@Override
	public OperationFuture<Integer> triggerRegPlate() {
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		String opName = "["+equipment.getIp()+"]触发软识别";
		String serviceName = "triggerRegPlate";
		final long timeoutMills = 5000;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}

	@Override
	public boolean isNeedAlwaysPlaying() {
		return false;
	}

	@Override
	public Long getPlayingComponentID() {
		return hwnd;
	}

	@Override
	public boolean isWorkingProperly() {
		if(!connected){
			whiteList = null;
		}
		return connected;
	}

	@Override
	public EquipmentState getEquipmentState() {
		return this.isWorkingProperly()?EquipmentState.CONNECTED:EquipmentState.DISCONNECTED;
	}

	@Override
	public OperationFuture<Integer> doRaisePoleAction() {
		// Raise sends controlState 1 on ioPort 0. Lower (below) sends controlState 2 on ioPort 1.
		return this.controlGate0(1, 0);
	}

	@Override
	public OperationFuture<Integer> doDownPoleAction() {
		return this.controlGate0(2, 1);
	}

	@Override
	public OperationFuture<Integer> doStopPoleAction() {
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
        f.setResult(1);
        return f;
	}

	/**
	 * Maps controlState 1, 2 and 3 to an operation label. Any other value fails at once without a
	 * request. The ioPort is forwarded as given.
	 */
	private OperationFuture<Integer> controlGate0(int controlState,int ioPort){
		int state = controlState;
		
		String name1;
		if(state == 1){
			name1 = "开闸";
		}else if(state == 2){
			name1 = "关闸";
		}else if(state == 3){
			name1 = "停闸";
		}else{
			OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setException(new Exception("错误控制值"));
			return f;
		}
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		String opName = "["+equipment.getIp()+"]"+name1;
		String serviceName = "controlGate";
		final long timeoutMills = 5000;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		paramMap.put("controlState", String.valueOf(controlState));
		paramMap.put("ioPort", String.valueOf(ioPort));
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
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
	public OperationFuture<Integer> setSerialIfNeed(Map<String, Object> map) {
		if(map==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数"));
			return xf;
		}
		Object uatIndex0 = map.get("uatIndex");
		if(uatIndex0==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数uatIndex"));
			return xf;
		}
		int uatIndex;
		if(uatIndex0 instanceof Integer){
			uatIndex = (Integer)uatIndex0;
		}else{
			try {
				uatIndex = Integer.parseInt(uatIndex0.toString());
			} catch (Exception e) {
				OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
				xf.setException(new Exception("参数uatIndex必须是整数"));
				return xf;
			}
		}
		// Only ports 0 and 1 are accepted, matching the two RS485 handler slots.
		if(uatIndex == 0 || uatIndex == 1){
			
		}else{
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("参数uatIndex必须是整数0或者1"));
			return xf;
		}
		
		//串口类型 1-RS485 2-RS232
		String protocol = (String)map.get("protocol");
		if(protocol==null || protocol.length()==0){
			protocol = "RS485";
		}
		int uacType;
		if("RS485".equals(protocol)){
			uacType = 1;
		}else if("RS232".equals(protocol)){
			uacType = 2;
		}else{
			uacType = 0;
		}
		
		
	    //baudRate: 0：1200bps，1：2400 bps，2：4800 bps, 3：9600 bps， 4：19200， 5:38400， 6：57600，7：115200
		
		Object dataBits0 = map.get("dataBits");
		if(dataBits0==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数dataBits"));
			return xf;
		}
		int dataBits;
		if(dataBits0 instanceof Integer){
			dataBits = (Integer)dataBits0;
		}else{
			try {
				dataBits = Integer.parseInt(dataBits0.toString());
			} catch (Exception e) {
				OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
				xf.setException(new Exception("参数dataBits必须是整数"));
				return xf;
			}
		}
		// dataBits is sent unchanged but must lie between 5 and 8 inclusive.
		if(dataBits<5 || dataBits > 8){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("参数dataBits必须是【5、6、7、8】中的一个"));
			return xf;
		}
		
		Object baudRate0 = map.get("baudRate");
		if(baudRate0==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数baudRate"));
			return xf;
		}
		int baudRate1;
		if(baudRate0 instanceof Integer){
			baudRate1 = (Integer)baudRate0;
		}else{
			try {
				baudRate1 = Integer.parseInt(baudRate0.toString());
			} catch (Exception e) {
				OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
				xf.setException(new Exception("参数baudRate必须是整数"));
				return xf;
			}
		}
		int baudRate;
		// Converts a bit rate to the index code listed in the comment above, from 1200 giving 0 up
		// to 115200 giving 7. Any other rate becomes -1 and is rejected next.
		switch(baudRate1){
			case 1200:
				baudRate = 0;
				break;
			case 2400:
				baudRate = 1;
				break;
			case 4800:
				baudRate = 2;
				break;
			case 9600:
				baudRate = 3;
				break;
			case 19200:
				baudRate = 4;
				break;
			case 38400:
				baudRate = 5;
				break;
			case 57600:
				baudRate = 6;
				break;
			case 115200:
				baudRate = 7;
				break;
			default:
				baudRate = -1;
		}
		if(baudRate==-1){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("参数baudRate必须是【1200、2400、4800、9600、19200、38400、57600、115200】中的一个"));
			return xf;
		}
		
		Object stopBits0 = map.get("stopBits");
		if(stopBits0==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数stopBits"));
			return xf;
		}
		int stopBits;
		if(stopBits0 instanceof Integer){
			stopBits = (Integer)stopBits0;
		}else{
			try {
				stopBits = Integer.parseInt(stopBits0.toString());
			} catch (Exception e) {
				OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
				xf.setException(new Exception("参数stopBits必须是整数"));
				return xf;
			}
		}
		// stopBits is sent unchanged and must be 0, 1 or 2.
		if(stopBits<0 || stopBits > 2){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("参数stopBits必须是【0、1、2】中的一个"));
			return xf;
		}
		//screen_mode 入参 1、2、3 分别对应相机值 1、0、2
		Object screen_mode0 = map.get("screen_mode");
		if(screen_mode0==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数screen_mode"));
			return xf;
		}
		int _screen_mode;
		if(screen_mode0 instanceof Integer){
			_screen_mode = (Integer)screen_mode0;
		}else{
			try {
				_screen_mode = Integer.parseInt(screen_mode0.toString());
			} catch (Exception e) {
				OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
				xf.setException(new Exception("参数screen_mode必须是整数"));
				return xf;
			}
		}
		if(_screen_mode != 1 && _screen_mode != 2 && _screen_mode != 3){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("参数screen_mode必须是整数1或者2"));
			return xf;
		}
		int screen_mode;
		// Translates the caller's value to the camera's: 1 gives 1, 2 gives 0, and 3 gives 2.
		if(_screen_mode == 1){
			screen_mode = 1;
		}else if(_screen_mode == 2){
			screen_mode = 0;
		}else if(_screen_mode == 3){
			screen_mode = 2;
		}else{
			screen_mode = 0;
		}
		
		Object parity0 = map.get("parity");
		if(parity0==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数parity"));
			return xf;
		}
		// parity is matched exactly, case-sensitively, on its toString form. flowControl below is
		// matched the same way.
		final String parity1 = parity0.toString();
		int parity;
		if("PARITY_NONE".equals(parity1)){
			parity = 0;
		}else if("PARITY_ODD".equals(parity1)){
			parity = 1;
		}else if("PARITY_EVEN".equals(parity1)){
			parity = 2;
		}else if("PARITY_MARK".equals(parity1)){
			parity = 3;
		}else if("PARITY_SPACE".equals(parity1)){
			parity = 4;
		}else{
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("参数parity必须是PARITY_NONE、PARITY_ODD、PARITY_EVEN、PARITY_MARK、PARITY_SPACE"));
			return xf;
		}
		
		Object flowControl0 = map.get("flowControl");
		if(flowControl0==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("缺少参数flowControl"));
			return xf;
		}
		final String flowControl1 = flowControl0.toString();
		int flowControl;
		if("NONE".equals(flowControl1)){
			flowControl = 0;
		}else if("HARDWARE".equals(flowControl1)){
			flowControl = 1;
		}else if("XON".equals(flowControl1)){
			flowControl = 2;
		}else if("XOFF".equals(flowControl1)){
			flowControl = 3;
		}else{
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("参数flowControl必须是NONE、HARDWARE、XON、XOFF"));
			return xf;
		}
			
		// All values are sent as decimal strings, in camera codes, not in the caller's units.
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		
		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		paramMap.put("uatIndex", String.valueOf(uatIndex));
		paramMap.put("baudRate", String.valueOf(baudRate));
		paramMap.put("dataBits", String.valueOf(dataBits));
		paramMap.put("parity", String.valueOf(parity));
		paramMap.put("stopBits", String.valueOf(stopBits));
		paramMap.put("flowControl", String.valueOf(flowControl));
		paramMap.put("screen_mode", String.valueOf(screen_mode));
		paramMap.put("uacType", String.valueOf(uacType));
		
		String opName = "["+equipment.getIp()+"]检查并设置串口操作";
		String serviceName = "setSerialIfNeed";
		final long timeoutMills = 5000;
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}

	@Override
	public <R> OperationFuture<R> sendHaveResponseRS485Data(int portIndex,
			byte[] data, ReceiveDataHandler<R> handler) {
		OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(handler == null){
			f.setException(new NullPointerException("ReceiveDataHandler 不能为空"));
			return f;
		}
		return sendRS485Data(portIndex, data, handler, 0);
	}

	@Override
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,
			byte[] data) {
		// Sends with no response handler and a wait of 0.
		return sendRS485Data(portIndex, data, null, 0);
	}

	@Override
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,
			byte[] data, long waitMills) {
		// Sends with no response handler and hands waitMills through to the port's queue handler.
		return sendRS485Data(portIndex, data, null, waitMills);
	}

	/**
	 * Rejects null or empty data, then gets the port's handler, creating it if needed. The
	 * returned future is completed by the handler once the queued frame is processed.
	 */
	private <R> OperationFuture<R> sendRS485Data(int portIndex,
			byte[] data, ReceiveDataHandler<R> handler,long waitMills) {
		OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(data==null || data.length == 0){
			f.setException(new RuntimeException("发送数据为空!"));
			return f;
		}
		RS485ThreadHandler shandler = this.getRS485ThreadHandler(portIndex);
		// An out-of-range port index also arrives here, because getRS485ThreadHandler returns null
		// for it. The error message distinguishes a stopped driver from any other missing handler.
		if(shandler==null || !shandler.isStarted()){
			if(stopped){
				f.setException(new IllegalStateException("驱动已经停止!"));
				return f;
			}
			f.setException(new IllegalStateException("初始化发送串口线程失败!"));
			return f;
		}
		shandler.sendToQueue(data, handler, f, waitMills);
		
		return f;
	}

	@Override
	public boolean isSupportWhiteList() {
		return true;
	}
	@Override
	public boolean isSupportBlackList() {
		return false;
	}

	@Override
	public void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList,
			Collection<PlateEntry> blackList,
			ImportPlateCallback callback) throws Exception {
		// Public entry point. It runs a full sync with onlyCheck false, so differences are written
		// to the camera and then verified.
		this.downlodAllWhiteBlackList(whiteList, blackList, callback, false);
	}
	
	/**
	 * Asks the helper to write the camera's current white list as CSV to filePath, with a 60 s
	 * service timeout.
	 */
	private OperationFuture<Integer> exportCsv(String filePath){
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		String opName = "["+equipment.getIp()+"]"+" 导出白名单csv文件";
		String serviceName = "exportWhiteListCsv";
		final long timeoutMills = 60000;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		paramMap.put("csvFilePath", filePath);
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	/**
	 * Asks the helper to empty the camera's white and black lists, with a 30 s service timeout.
	 */
	private OperationFuture<Integer> clearAllBlackWiteList(){
		Map<String,String> paramMap = new LinkedHashMap<String, String>();
		String opName = "["+equipment.getIp()+"]"+" 清空所有黑白名单";
		String serviceName = "clearBlackWhiteList";
		final long timeoutMills = 30000;

		paramMap.put("cameraId", equipment.getEquipmentNo());
		paramMap.put("ip", equipment.getIp());
		
		return getLocalProcessTransport().doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
	}
	
	/**
	 * Sends a raw request over the process connection instead of doRemoteService, because the file
	 * list travels in the body and the reply body must be parsed. The request body is the absolute
	 * paths joined by commas, in UTF-8. The reply body holds "path,code" items separated by ';'.
	 * Example: "/t/a_0.ini,0;/t/a_1.ini,3" gives {a_0.ini=0, a_1.ini=3}. The receive wait is
	 * 300000 ms.
	 */
	private OperationFuture<Map<File,Integer>> importWhiteList(final List<File> fileList){
		final OperationFutureHandler<Map<File,Integer>> xf = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			TCPConnection conn = this.getLocalProcessTransport().getProcessConnection();
			if(conn == null || !conn.isConnected()){
				throw new Exception("未连接!");
			}
			final String opName = "["+equipment.getIp()+"]"+" 导入白名单";
 			
 			RequestSender sender = conn.createRequest();
 			
 			sender.setHeader("cameraId", equipment.getEquipmentNo());
 			sender.setHeader("ip", equipment.getIp());
 			sender.setHeader(OP_PARAM_NAME, "importWhiteList");
 			
 			sender.setRequestActionName(ACTION_NAME);
 			StringBuilder sbr = new StringBuilder();
 			for(File f:fileList){
				if(sbr.length()>0){
					sbr.append(',');
				}
				sbr.append(f.getAbsolutePath());
			}
 			final byte[] data = sbr.toString().getBytes("UTF-8");
 			sender.setSendData(data);
 			sender.setNeedEncrypt(false);
 			
 			// A send failure is logged by the base callback and also fails the future, so the
 			// caller's get does not wait for the receive timeout.
 			sender.doRequest(new SendCallback0(opName){
				@Override
				public void onException(Throwable exception) {
					try {
						super.onException(exception);
					} finally {
						xf.setException(exception);
					}
				}
 			}, new ReceiveCallback0(opName, 300000){
 				protected void opSuccess(Receiver receiver) {
 					// An empty reply body fails the future.
 					if(receiver.getData()!=null && receiver.getDataLength()>0){
 						try {
 							final String sttr = new String(receiver.getData(),receiver.getDataOffset(),receiver.getDataLength(),"UTF-8");
 							final Map<File,Integer> resultMap = new LinkedHashMap<File, Integer>(); 
 							
 							for(String s:sttr.split(";")){
 								s=s.trim();
								if(s.length()==0){
									continue;
								}
								// The last comma splits the path from the code, so commas inside a
								// path still work. An item with no comma makes substring throw,
								// which the catch turns into a response-data error.
								int ko = s.lastIndexOf(',');
								resultMap.put(new File(s.substring(0,ko)), Integer.valueOf(s.substring(ko+1)));
							}
 							
 							xf.setResult(resultMap);
 							return;
 						} catch (Exception e) {
 							xf.setException(new Exception("响应数据异常:"+e.getMessage()));
						}
 					}else{
 						xf.setException(new Exception("响应数据异常"));
 					}
 				}
 				@Override
 				protected void opError(Receiver receiver) {
 					// On a timeout the receiver is null, so both message parts are empty.
 					final String evl = receiver==null?null:receiver.getHeaderValue("msg");
 					final String evl1 = receiver==null?null:receiver.getHeaderValue("msg1");
 					xf.setException(new Exception("导入白名单操作失败!"+(evl==null?"":evl)+" "+(evl1==null?"":evl1)));
 				}
 			});
		} catch (Exception e) {
			xf.setException(e);
		}
		return xf;
	}
	
	/**
	 * Core sync, run under downloadLocak. It gets the camera's list, from the cache or by
	 * exporting and parsing a CSV. It compares that list with the desired list by plate and
	 * reports counts through the callback. In full mode with differences, it imports the whole
	 * desired list (or clears the camera when that list is empty). It then drops the cache and
	 * calls itself once in check mode to verify. blackList is only counted and passed to
	 * callbacks.
	 */
	private void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList,
			Collection<PlateEntry> blackList,ImportPlateCallback callback,boolean onlyCheck)
			throws Exception {
		try {
			OperationFuture<Integer> resultCsv;
			Integer result;
			
			if(callback!=null){
				callback.onCheck(this.equipment.getEquipmentNo(), onlyCheck);
			}
			
			// Fails before taking the lock. The isWorkingProperly call also drops the cache when
			// disconnected.
			if(!this.isWorkingProperly()){
				throw new Exception("设备"+equipment.getName()+"未连接!");
			}
			
			synchronized (downloadLocak) {
				final SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
				final SimpleDateFormat df3 = new SimpleDateFormat("yyyyMMddHHmmss");
				
				// The cached camera list is reused across calls. It is dropped after any import
				// attempt and whenever the camera is found disconnected.
				Collection<PlateEntry> whiteList1 = this.whiteList;
				
				if(whiteList1==null){
					File tempDir = PathFinder.findRuntimeTempDayDir();
					// The equipment number, current millis and six random characters make the name
					// unique across cameras and runs.
					final File csvFile = new File(tempDir,"QYR_"+this.equipment.getEquipmentNo()+"_"+System.currentTimeMillis()+"_"+RandomStringGenerator.getDefaultInstance().getNewString(6)+".csv");
					
					if(callback!=null){
						callback.onQueryAll(equipment.getEquipmentNo());
					}
					
					resultCsv = this.exportCsv(csvFile.getAbsolutePath());
					// Waits 61 s, one second past the 60 s service timeout. A null result is
					// treated as a timeout.
					result = resultCsv.get(61, TimeUnit.SECONDS);
					if(result == null){
						throw new Exception("导出相机白名单超时!");
					}
					if(result != 0){
						throw new Exception("导出相机白名单失败!");
					}
					
					if(!csvFile.exists()||!csvFile.isFile()){
						throw new Exception("白名单文件不存在! 文件: "+csvFile);
					}
					
					final Set<String> vset = new HashSet<String>();
					whiteList1 = new LinkedList<PlateEntry>();
					// The exported CSV is decoded as GB2312.
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile),"GB2312"));
					try {
						final char lsr = ',';
						final String del = String.valueOf(lsr);
						String line;
						// A row is kept only if it has at least six comma fields, a numeric first
						// field, a plate of 7 or 8 characters, and 14-character begin and end
						// fields in columns 4 and 5. For duplicate plates the first row wins.
						while ((line = reader.readLine())!=null) {
							line = line.trim();
							final String palte;
							final String beginTime;
							final String endTime;
							if(line.length()==0){
								continue;
							}
							if(line.indexOf(',')==-1){
								continue;
							}
							final String[] lineSpit = line.split(del);
							if(lineSpit.length<6){
								continue;
							}
							try {
								Integer.parseInt(lineSpit[0]);
							} catch (Exception e) {
								continue;
							}
							palte = lineSpit[1].trim();
							if(palte.length()!=7 && palte.length()!=8){
								continue;
							}
							beginTime = lineSpit[4].trim();
							endTime = lineSpit[5].trim();
							if(beginTime.length() != 14 || endTime.length() != 14){
								continue;
							}
							if(vset.contains(palte)){
								continue;
							}
							vset.add(palte);
							
							// The yyyyMMddHHmmss fields are reformatted to yyyy-MM-dd. A
							// 14-character field that does not parse throws, which aborts the
							// whole sync rather than skipping the row.
							final PlateEntry entry = new PlateEntry(palte,df1.format(df3.parse(beginTime)),df1.format(df3.parse(endTime)));
							
							whiteList1.add(entry);
						}
					} finally {
						reader.close();
					}
					try {
						// The temporary export is removed once it has been read.
						csvFile.delete();
					} catch (Exception e) {
						ServiceLog.getLog().warn("删除文件:"+csvFile+"失败", e);
					}
					
					// The cache is set only after the whole file has parsed, so a failed parse
					// leaves no partial list behind.
					this.whiteList = whiteList1;
				}
				
				
				if(callback!=null){
					// Reports the camera count, zero for the camera black list, then the desired
					// white and black list sizes.
					callback.onQueryAllFinish(equipment.getEquipmentNo(), whiteList1.size(), 0, whiteList==null?0:whiteList.size(), blackList==null?0:blackList.size());
				}
				
				
				
				// The desired list is keyed by plate, so a later duplicate plate replaces an
				// earlier one.
				Map<String,PlateEntry> whilteListMap = new HashMap<String, PlateEntry>();
				{
					if(whiteList!=null && whiteList.isEmpty()==false ){
						for(PlateEntry en:whiteList){
							whilteListMap.put(en.getPlate(), en);
						}
					}
				}
				///// 开始校验与下载
				//需要新增的白名单数量
	 			int insertW = 0;
	 			//需要更新的白名单数量
	 			int updateW = 0;
	 			//需要删除的白名单数量
	 			int deleteW = 0;
	 			//已经同步的白名单数量
	 			int synW = 0;
	 			
	 			List<PlateEntry> errorWList = null;
	 			List<PlateEntry> successWList = null;
	 			
	 			if(onlyCheck){
	 				errorWList = new LinkedList<PlateEntry>();
	 				successWList = new LinkedList<PlateEntry>();
	 			}
				
				// Each camera entry is classified. Absent from the desired map means delete; equal
				// by PlateEntry.equals means synced; otherwise it is an update. Whatever stays in
				// the map is to insert. Example: camera {A,B}, desired {B',C} with B' differing
				// from B gives delete 1, update 1, insert 1, synced 0.
				for(PlateEntry en:whiteList1){
					PlateEntry n = whilteListMap.remove(en.getPlate());
					if(n==null){
						deleteW++;
						if(errorWList!=null){
							errorWList.add(en);
						}
						continue;
					}
					if(n.equals(en)){
						synW++;
						if(successWList!=null){
							successWList.add(en);
						}
						continue;
					}
					updateW++;
					if(errorWList!=null){
						errorWList.add(en);
					}
				}
				if(!whilteListMap.isEmpty()){
					insertW+=whilteListMap.size();
					if(errorWList!=null){
						errorWList.addAll(whilteListMap.values());
					}
				}
				//信息输出
				if(onlyCheck && ServiceLog.getLog().isInfoEnabled()){
					final String ip = equipment.getIp();
					ServiceLog.getLog().info(ip+": 通道白名单总车牌数: "+(whiteList==null?0:whiteList.size()));
					ServiceLog.getLog().info(ip+": 白名单相机已存在数: "+successWList.size());
					ServiceLog.getLog().info(ip+": 白名单本次成功数: "+successWList.size());
					ServiceLog.getLog().info(ip+": 白名单本次失败数: "+errorWList.size()+" "+errorWList);
				}
				// Any difference causes the entire desired list to be imported, not just the
				// changed entries.
				if(insertW!=0 || updateW!=0 || deleteW!=0){//需要导入
					if(callback!=null){
						if(onlyCheck){
							List<PlateEntry> blac = new LinkedList<PlateEntry>();
							callback.onFinishDownlod(equipment.getEquipmentNo(), whiteList, blackList, successWList, errorWList, blac, blac);
						}
						callback.onCheckReusult(equipment.getEquipmentNo(), insertW, updateW, deleteW, synW, 0, 0, 0, 0, onlyCheck);
					}
					// Check mode only reports the result and never writes to the camera.
					if(onlyCheck){
						return;
					}
					
					//开始导入
					if(ServiceLog.getLog().isInfoEnabled()){
						ServiceLog.getLog().info(equipment.getIp()+": 发现车牌需要同步，准备下载最新的车牌信息! ");
					}
					if(callback!=null){
						callback.onStartDownlod(this.equipment.getEquipmentNo());
					}
					final List<File> fileList;
					try {
						if(whiteList!=null && whiteList.isEmpty()==false){
							File tempDir = PathFinder.findRuntimeTempDayDir();
							final int pageSize = 2000;
							int offset = 0;
							int fileIndex = 0;
							final String f1 = "QYW_"+this.equipment.getEquipmentNo()+"_"+System.currentTimeMillis()+"_"+RandomStringGenerator.getDefaultInstance().getNewString(6);
							fileList = new LinkedList<File>();
							File file = new File(tempDir,f1+"_"+(fileIndex++)+".ini");
							fileList.add(file);
							PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file),"GB2312"));
							try {
								final char lha = '@';
								final String v1s = "@ABCD@1234567890";
								final String v2s = "@10@10@";
								final String vll = "-";
								final String luius = "000000";
								final String luius1 = "235959";
								
								for(PlateEntry entry:whiteList){
									// Before the next entry is written, the file rolls over
									// whenever the running offset is a non-zero multiple of
									// pageSize.
									if(offset>0 && offset%pageSize==0){
										out.close();
										file = new File(tempDir,f1+"_"+(fileIndex++)+".ini");
										fileList.add(file);
										out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file),"GB2312"));
									}
									final StringBuilder sbr = new StringBuilder(100);
									offset++;
									// Each line is offset@plate, then v2s, then the begin date
									// with dashes removed plus "000000@", then the end date with
									// dashes removed plus "235959", then v1s. A yyyy-MM-dd date
									// thus becomes 8 digits and, with the time, 14.
									sbr.append(offset).append(lha).append(entry.getPlate());
									sbr.append(v2s);
									sbr.append(entry.getBeginDate().replace(vll, "")).append(luius).append(lha);
									sbr.append(entry.getEndDate().replace(vll, "")).append(luius1).append(v1s);
									out.println(sbr.toString());
								}
							} finally {
								out.close();
							}
							OperationFuture<Map<File, Integer>> reuf = importWhiteList(fileList);
							// Waits 301 s, one second past the 300 s receive timeout in
							// importWhiteList.
							Map<File, Integer> rmap = reuf.get(301000, TimeUnit.MILLISECONDS);
							if(rmap==null){
								throw new Exception(equipment.getIp()+": 导入白名单超时! 文件路径："+fileList);
							}
							// Files that imported with code 0 are deleted. Failed files are kept
							// on disk and logged with their code.
							for(Map.Entry<File, Integer> entry:rmap.entrySet()){
								if(entry.getValue()==0){
									ServiceLog.getLog().info(equipment.getIp()+": 导入白名单:"+entry.getKey()+" 成功!");
									if(entry.getKey().exists() && entry.getKey().isFile()){
										entry.getKey().delete();
									}
								}else{
									ServiceLog.getLog().warn(equipment.getIp()+": 导入白名单:"+entry.getKey()+" 失败! 错误代码:"+entry.getValue());
								}
							}
						}else{
							//清空白名单
							result = this.clearAllBlackWiteList().get(31, TimeUnit.SECONDS);
							if(result == null){
								throw new Exception(equipment.getIp()+": 清空黑白名单超时!");
							}
							if(result != 0){
								throw new Exception(equipment.getIp()+": 清空黑白名单失败!");
							}
							if(ServiceLog.getLog().isInfoEnabled()){
								ServiceLog.getLog().info(equipment.getIp()+": 清空黑白名单成功! ");
							}
						}
					} finally {
						// The cache is dropped whatever the outcome, so the verification pass
						// exports fresh data from the camera.
						this.whiteList = null;
					}
					// Re-entering the same monitor is allowed. With onlyCheck true, this pass
					// reports final counts and returns without importing again, so the recursion
					// is only one level deep.
					this.downlodAllWhiteBlackList(whiteList, blackList, callback,true);
				}else{
					// No differences: only the synced count is reported, plus the finished lists
					// in check mode.
					if(callback!=null){
						if(onlyCheck){
							List<PlateEntry> blac = new LinkedList<PlateEntry>();
							callback.onFinishDownlod(equipment.getEquipmentNo(), whiteList, blackList, successWList, errorWList, blac, blac);
						}
						callback.onCheckReusult(equipment.getEquipmentNo(), 0, 0, 0, synW, 0, 0, 0, 0, onlyCheck);
					}
				}
			}//在锁之内
		} catch (Exception e) {
			// The callback sees every failure, including those from the verification pass, and the
			// exception is then rethrown to the caller.
			if(callback!=null){
				callback.onDownlodException(equipment.getEquipmentNo(), e);
			}
			throw e;
		}
	}

	/**
	 * Chosen on first use and then kept. Without a 64-bit transport, the 32-bit one is always used
	 * and the library search only decides what is logged. Otherwise the search order is the 64-bit
	 * native dir, then jre64/bin (both with the 64-bit transport), then the 32-bit native dir,
	 * then jre32/bin (both with the 32-bit transport). If none exists, a warning is logged and the
	 * 64-bit transport is used.
	 */
	public LocalProcessTransport getLocalProcessTransport() {
		if(localProcessTransport == null){
			if(ServiceUtil.getServiceContext().getLocalProcessTransport64() == null){
				localProcessTransport  = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				final String libFileName = getLibFileName();
				
				File libFile = new File(PathFinder.findHomeDir(),"native/qy_lprsdk/"+getLibDirName(true)+"/"+libFileName);
				if(libFile.exists()&&libFile.isFile()){
					ServiceLog.getLog().info(equipment.getIp()+": 使用32位视频处理库:"+libFile.getAbsolutePath());
				}else{
					libFile = new File(PathFinder.findHomeDir(),"bin/jre32/bin/"+libFileName);
					if(libFile.exists()&&libFile.isFile()){
						ServiceLog.getLog().info(equipment.getIp()+": 使用32位视频处理库:"+libFile.getAbsolutePath());
					}else{
						ServiceLog.getLog().warn(equipment.getIp()+": 无法找到相机视频本地库，这可能导致相机视频无法显示!!!!");
					}
				}
			}else{
				final String libFileName = getLibFileName();
				
				File libFile = new File(PathFinder.findHomeDir(),"native/qy_lprsdk/"+getLibDirName(false)+"/"+libFileName);
				if(libFile.exists()&&libFile.isFile()){
					localProcessTransport  = ServiceUtil.getServiceContext().getLocalProcessTransport64();
					ServiceLog.getLog().info(equipment.getIp()+": 使用64位视频处理库:"+libFile.getAbsolutePath());
					return localProcessTransport;
				}
				
				libFile = new File(PathFinder.findHomeDir(),"bin/jre64/bin/"+libFileName);
				if(libFile.exists()&&libFile.isFile()){
					localProcessTransport  = ServiceUtil.getServiceContext().getLocalProcessTransport64();
					ServiceLog.getLog().info(equipment.getIp()+": 使用64位视频处理库:"+libFile.getAbsolutePath());
					return localProcessTransport;
				}
				
				libFile = new File(PathFinder.findHomeDir(),"native/qy_lprsdk/"+getLibDirName(true)+"/"+libFileName);
				if(libFile.exists()&&libFile.isFile()){
					localProcessTransport  = ServiceUtil.getServiceContext().getLocalProcessTransport32();
					ServiceLog.getLog().info(equipment.getIp()+": 使用32位视频处理库:"+libFile.getAbsolutePath());
					return localProcessTransport;
				}
				
				libFile = new File(PathFinder.findHomeDir(),"bin/jre32/bin/"+libFileName);
				if(libFile.exists()&&libFile.isFile()){
					localProcessTransport  = ServiceUtil.getServiceContext().getLocalProcessTransport32();
					ServiceLog.getLog().info(equipment.getIp()+": 使用32位视频处理库:"+libFile.getAbsolutePath());
					return localProcessTransport;
				}
					
				ServiceLog.getLog().warn(equipment.getIp()+": 无法找到相机视频本地库，这可能导致相机视频无法显示!!!!");
				
				localProcessTransport  = ServiceUtil.getServiceContext().getLocalProcessTransport64();
			}
		}
		return localProcessTransport;
	}
	
	/**
	 * An os.name containing "nux" gives ".so". Windows and every other system give ".dll".
	 */
	private static String getLibFileName(){
		String OS_NAME = System.getProperty("os.name").toLowerCase(java.util.Locale.US);
		if(OS_NAME.indexOf("win")!=-1){
			return LIBRARY_NAME+".dll"; 
		}else if(OS_NAME.indexOf("nux")!=-1){
			return LIBRARY_NAME+".so"; 
		}
		return LIBRARY_NAME+".dll"; 
	}
	
	/**
	 * Returns a platform folder such as "win64" or "linux32". An unknown system gets just "32" or
	 * "64".
	 */
	private static String getLibDirName(boolean os32){
		String OS_NAME = System.getProperty("os.name").toLowerCase(java.util.Locale.US);
		if(OS_NAME.indexOf("win")!=-1){
			return "win"+(os32?"32":"64"); 
		}else if(OS_NAME.indexOf("nux")!=-1){
			return "linux"+(os32?"32":"64"); 
		}else if(OS_NAME.indexOf("nix")!=-1){
			return "unix"+(os32?"32":"64"); 
		}else if(OS_NAME.indexOf("mac")!=-1){
			return "mac"+(os32?"32":"64"); 
		}
		return os32?"32":"64"; 
	}
	
	
	/**
	 * Creates the handler lazily with a check outside and again inside this object's monitor.
	 * stop() holds the same monitor, so stopped is rechecked inside the lock and no handler can
	 * appear after stop has cleared the slots. Invalid indexes return null.
	 */
	protected RS485ThreadHandler getRS485ThreadHandler(int index){
		if(stopped){
			return null;
		}
		if(index <0 || index >= rs485ThreadHandlers.length){
			return null;
		}
		RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[index];
		if(rs485ThreadHandler==null){
			synchronized(this){
				rs485ThreadHandler = rs485ThreadHandlers[index];
				if(rs485ThreadHandler==null){
					if(stopped){
						return null;
					}
					// Each queued frame is sent as a raw body with op sendRS485Data and the port
					// index, waiting 3 s for a reply. result "true" gives TRUE and invokeerror "1"
					// gives FALSE. Anything else fails the future with the reply's msg, or a
					// default text, and logs a warning.
					rs485ThreadHandler = new RS485ThreadHandler(index){
						@Override
						protected OperationFuture<Boolean> directSend(final byte[] data){
							final OperationFutureHandler<Boolean> xf = ServiceUtil.getServiceContext().createOperationFuture();
							try {
								TCPConnection conn = getLocalProcessTransport().getProcessConnection();
								if(conn!=null){
									RequestSender sender = conn.createRequest();
									sender.setHeader(OP_PARAM_NAME, "sendRS485Data");
						 			sender.setHeader("cameraId", equipment.getEquipmentNo());
						 			sender.setHeader("ip", equipment.getIp());
						 			// this.portIndex is the handler's own port, not a field of the
						 			// camera action.
						 			sender.setHeader("uatIndex", String.valueOf(this.portIndex));
						 			
						 			sender.setSendData(data);
						 			sender.setRequestActionName(ACTION_NAME);
						 			sender.setNeedEncrypt(false);
						 			
						 			
						 			sender.doRequest(new SendCallback() {
										
										@Override
										public void onException(Throwable throwabe) {
											xf.setException(throwabe);
										}
										
										@Override
										public void onCompleted() {
										}
									}, new ReceiveCallback() {
										
										@Override
										public void onWaitTimeout() throws Exception {
											xf.setException(new TimeoutException("等待数据是否成功发送串口操作超时"));
										}
										
										@Override
										public long getWaitTimeoutMills() {
											return 3000;
										}
										
										@Override
										public void doReceiver(Receiver receiver, int sendId) throws Exception {
											String result = receiver.getHeaderValue("result");
											if("true".equals(result)){
												xf.setResult(Boolean.TRUE);
											}else{
												String invokeerror = receiver.getHeaderValue("invokeerror");
												if("1".equals(invokeerror)){
													xf.setResult(Boolean.FALSE);
												}else{
													String errmsg = receiver.getHeaderValue("msg");
													if(errmsg==null || errmsg.length()==0){
														errmsg = "调用相机串口发送数据失败";
													}
													try {
														xf.setException(new Exception(errmsg));
													} finally{
														ServiceLog.getLog().warn(equipment.getIp()+":"+errmsg);
													}
												}
											}
										}
									});
								}else{
									xf.setException(new Exception("本地连接未建立"));
								}
							} catch (Throwable e) {
								xf.setException(e);
							}
							return xf;
						}
					};
					// The handler is started before it is stored in its slot, so a thread reading
					// the array sees either null or a started handler.
					rs485ThreadHandler.start();
					rs485ThreadHandlers[index] = rs485ThreadHandler;
				}
				return rs485ThreadHandler;
			}
		}
		return rs485ThreadHandler;
	}

	@Override
	public void service(Receiver request) throws Exception {
		// Dispatches on the "op" header. Unknown ops are ignored without a reply.
		final String op = request.getHeaderValue(OP_PARAM_NAME);
		if(op_plateCaptureData.equals(op)){
			String plateNumber = request.getHeaderValue("plateNumber");
			String plateColor = request.getHeaderValue("plateColor");
			String vehicleColor = request.getHeaderValue("vehicleColor");
			String savePath = request.getHeaderValue("savePath");
			String smallSavePath = request.getHeaderValue("smallSavePath");
			String carLogo = request.getHeaderValue("carLogo");
			String _carSpeed = request.getHeaderValue("carSpeed");
			String _carType = request.getHeaderValue("carType");
			String carTypeName = request.getHeaderValue("carTypeName");
			String _plateConfidence = request.getHeaderValue("plateConfidence");
			String _plateType = request.getHeaderValue("plateType");
			String plateTypeName = request.getHeaderValue("plateTypeName");
			String _plateJudge = request.getHeaderValue("plateJudge");
			String plateJudgeName = request.getHeaderValue("plateJudgeName");
			String _dir = request.getHeaderValue("dir");
			String dirName = request.getHeaderValue("dirName");
			
			// An event is raised only when plateNumber is present. Numeric headers that are empty
			// or do not parse are left unset, with no error.
			if(plateNumber!=null){
				CameraEvent event = new CameraEvent(this.equipment, plateNumber, plateColor, savePath);
				event.setCarLogo(carLogo);
				if(_carSpeed!=null && _carSpeed.length()>0){
					try {
						event.setCarSpeed(Integer.valueOf(_carSpeed));
					} catch (Exception e) {
					}
				}
				if(_carType!=null && _carType.length()>0){
					try {
						event.setCarType(Integer.valueOf(_carType));
					} catch (Exception e) {
					}
				}
				event.setCarTypeDes(carTypeName);
				if(_dir!=null && _dir.length()>0){
					try {
						event.setDir(Integer.valueOf(_dir));
					} catch (Exception e) {
					}
				}
				event.setDirDes(dirName);
				if(_plateConfidence!=null && _plateConfidence.length()>0){
					try {
						event.setPlateConfidence(Float.valueOf(_plateConfidence));
					} catch (Exception e) {
					}
				}
				if(_plateJudge!=null && _plateJudge.length()>0){
					try {
						event.setPlateJudge(Integer.valueOf(_plateJudge));
					} catch (Exception e) {
					}
				}
				event.setPlateJudgeDes(plateJudgeName);
				event.setPlateSmallPath(smallSavePath);
				
				if(_plateType!=null && _plateType.length()>0){
					try {
						event.setPlateType(Integer.valueOf(_plateType));
					} catch (Exception e) {
					}
				}
				event.setPlateTypeDes(plateTypeName);
				event.setVehicleColor(vehicleColor);
				// The event goes to the listener manager's syncThrowEvent, which is called on this
				// request thread.
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
			}
			
		}else if(op_RS485RECEIVEDATA.equals(op)){
			// Serial replies are routed by uatIndex to an existing started handler. A bad index, a
			// missing or stopped handler, or an empty body drops the data. This path never creates
			// a handler.
			final String _uatIndex = request.getHeaderValue("uatIndex");
			if(_uatIndex!=null && _uatIndex.length()>0){
				int uatIndex;
				try {
					uatIndex = Integer.parseInt(_uatIndex);
				} catch (Exception e) {
					uatIndex = -1;
				}
				if(uatIndex>=0 && uatIndex < this.rs485ThreadHandlers.length){
					RS485ThreadHandler rs485ThreadHandler = this.rs485ThreadHandlers[uatIndex];
					if(rs485ThreadHandler!=null && rs485ThreadHandler.isStarted()){
						final byte[] data = request.getData();
						final int dataOffset = request.getDataOffset();
						final int datalen = request.getDataLength();
						if(data!=null && datalen>0){
							rs485ThreadHandler.handleRecevie(data, dataOffset, datalen);
						}
					}
				}
			}
		}
	}

	/**
	 * Send callback that only logs. Subclasses add failure handling, as importWhiteList does.
	 */
	private static class SendCallback0 implements SendCallback{
		String opName;
		SendCallback0(String opName){
			this.opName = opName;
		}
		@Override
		public void onException(Throwable exception) {
			ServiceLog.getLog().warn(opName+" 命令发送失败!"+exception.getMessage());
		}
		@Override
		public void onCompleted() {
			if(ServiceLog.getLog().isDebugEnabled()){
				ServiceLog.getLog().debug(opName+" 命令发送成功!");
			}
		}
	}
	
	/**
	 * Template receive callback. doReceiver calls opSuccess when result is "true" and opError
	 * otherwise. A wait timeout calls opError(null), so overrides must accept a null receiver.
	 */
	private static class ReceiveCallback0 implements ReceiveCallback{
		String opName;
		long timeoutMills;
		ReceiveCallback0(String opName,long timeoutMills){
			this.opName = opName;
			this.timeoutMills = timeoutMills;
		}
		@Override
		public void onWaitTimeout() throws Exception {
			ServiceLog.getLog().warn(opName+" 超时!");
			opError(null);
		}
		@Override
		public long getWaitTimeoutMills() {
			return timeoutMills;
		}
		@Override
		public void doReceiver(Receiver receiver, int sendId) throws Exception {
			final String rx = receiver.getHeaderValue("result");
 					if("true".equals(rx)){
 						if(ServiceLog.getLog().isDebugEnabled()){
 							ServiceLog.getLog().debug(opName+" 操作成功!");
 						}
 						opSuccess(receiver);
 					}else{
 						// Only "error" and "false" log the msg headers. Any other non-"true"
 						// value, including a missing header, still goes to opError, but silently.
 						if("error".equals(rx)||"false".equals(rx)){
 							final StringBuilder sbr = new StringBuilder();
 							sbr.append(opName+" 操作失败! ");
 							final String msg = receiver.getHeaderValue("msg");
 							if(msg!=null){
 								sbr.append(' ').append(msg);
 							}
 							final String msg1 = receiver.getHeaderValue("msg1");
 							if(msg1!=null){
 								sbr.append(' ').append(msg1);
 							}
 							ServiceLog.getLog().warn(sbr.toString());
 						}
 						
 						opError(receiver);
 					}
					
		}
		
		protected void opSuccess(Receiver receiver){
		}
		
		protected void opError(Receiver receiver){
		}
		
	}

	/**
	 * Empty: this action keeps no pole state.
	 */
	@Override
	public void setPoleSate(EquipmentState state) {
	}
}
