/*
 * Drives one plate-recognition camera for a car park. It keeps a TCP result connection open and
 * turns incoming packets into plate events, serial data and soft-trigger replies. It polls two
 * GPIO inputs for vehicle presence, barrier position or fire alarms, and drives relay outputs. A
 * TaskRunner scheduled by start() owns the connection state and health checks; the MINA handler
 * built by createCameraMessageIoHandler feeds handleCameraRevPacket, which passes each packet to
 * asynThrowPlate, the soft-trigger queue or the RS485 handlers. Video playback goes through a
 * local process transport using the component ID held in hwnd, and black/white lists are
 * synchronised by diffing a cached copy of the camera's list, tied to the camera serial number,
 * against the requested entries.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.LocalProcessTransport;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateSupport;
import com.brasavo.carpark.equipment.driver.QLMCameraTool.CameraPlate;
import com.brasavo.carpark.equipment.driver.QLMCameraTool.CameraPlateList;
import com.brasavo.carpark.equipment.driver.QLMCameraTool.DataPacket;
import com.brasavo.carpark.equipment.driver.QLMCameraTool.DataPacketParser;
import com.brasavo.carpark.equipment.driver.QLMCameraTool.OsdText;
import com.brasavo.carpark.equipment.driver.QLMCameraTool.SerialPortConfig;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.CameraEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent.SignalType;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * State here is touched by the scheduler thread running TaskRunner, by MINA I/O threads delivering
 * packets, by GPIO reply listeners and by callers of the public actions. Many shared fields are
 * therefore volatile, and compound updates use synchronized blocks on this object or on the
 * runner.
 */
public class QLMCameraAction extends AbstractEquipmentAction 
	implements PlateRegCameraAction, CameraUartAction, RoadBarrierAction,
	RoadBarrierStateSupport,InputIoDetectedAction {
	/**
	 * 底层依赖库
	 */
	final static public String LIBRARY_NAME = "yydsLprSdk";
	
	public QLMCameraAction(Equipment equipment,EquipmentDriver driver){
		this.setEquipment(equipment);
		this.setDriver(driver);
	}
	//CHANNEL_POLE_DOWN_TIMEOUT (车辆离开后道闸持续开到位超过此时间自动落杆), 单位秒, 0(或小于0)表示不自动落杆
	
	private ScheduledFuture<?> jobTask;
	/**
	 * Created by the first start() and replaced only by a later start() after stop(). stop() marks
	 * it stopped but keeps the reference, so getCameraSn and isWorkingProperly still read the last
	 * runner.
	 */
	private TaskRunner taskRunner;
	/**
	 * Each session stores its own DataPacketParser under this key. doRun, the health check and
	 * messageReceived all look it up, and a session found without one is closed.
	 */
	private final static String DataPacketParserKey = "QLMCameraTool_DataPacketParser";
	/**
	 * Built lazily on the first successful connect and reused for every later session of this
	 * camera.
	 */
	private IoHandler cameraMessageIoHandler;
	/**
	 * Playback component ID from play(). Null means nothing should be shown, and the reconnect
	 * paths call playIfNeed, which does nothing while it is null.
	 */
	private volatile Long hwnd;
	/**
	 * Callbacks waiting for a packet produced by a soft trigger, in the order the triggers were
	 * sent. Packets with trigger method 8 are matched to the oldest entry that is still fresh.
	 */
	private ConcurrentLinkedQueue<SoftTriggerPlatePacketCallback<?>> softTriggerQueue
		= new ConcurrentLinkedQueue<SoftTriggerPlatePacketCallback<?>>();
	/**
	 * Refreshed by every successful camera call. While it is younger than 3 s, doRun skips its
	 * serial-number probe.
	 */
	private volatile long latestedOpSuccessMills;//最后一次操作相机成功的时间, 用于检测连接是否断开
	public static final String NATIVE_DRIVE_NAME = "com.brasavo.carmera.drive.qlm.Drive";
	private LocalProcessTransport localProcessTransport;
	public static final String VIDEO_ACTION = "/QLMLPRCameraAction";
	/**
	 * Idempotent while a job is scheduled: jobTask stays non-null until stop(), so a second call
	 * does nothing. The runner is scheduled on the service context with 2 and 5 second arguments,
	 * so doRun repeats to establish and check the connection.
	 */
	synchronized void start(){
		if(jobTask==null){
			taskRunner = new TaskRunner();
			jobTask = ServiceUtil.getServiceContext().schedule(taskRunner, 2, 5, TimeUnit.SECONDS);
		}
	}
	/**
	 * Order matters. The runner is flagged stopped first so a concurrent doRun or RS485 lookup
	 * bails out, then the job is cancelled and play state and the list cache are dropped. The
	 * native connection is closed next, and the RS485 handlers are stopped in a finally block so
	 * they are released even if the remote disconnect throws.
	 */
	synchronized void stop(){
		if(jobTask==null)return;
		if(taskRunner==null)return;
		if(taskRunner.stopped)return;
		taskRunner.stop();
		jobTask.cancel(true);
		jobTask = null;
		hwnd = null;
		cameraBlackWhiteList = null;
		cameraBlackWhiteSn = null;
		try{
			disconnectNativeConnect();
		}finally{
			for(int i=0;i<rs485ThreadHandlers.length;i++){
				RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[i];
				if(rs485ThreadHandler!=null){
					rs485ThreadHandler.stop();
					rs485ThreadHandlers[i] = null;
				}
			}
		}
	}
	/**
	 * Asks the local process transport to close the native connection for this camera, identified
	 * by equipment number and IP, with a 3 s timeout. The returned future is not awaited.
	 */
	private void disconnectNativeConnect(){
		Map<String,String> paramMap = new LinkedHashMap<String,String>();
		String opName = new StringBuilder("[")
			.append(equipment.getIp())
			.append("] close camera connection")
			.toString();
		String serviceName="disConnect";
		long timeoutMills = 3000;
		paramMap.put("cameraId",equipment.getEquipmentNo());
		paramMap.put("ip",equipment.getIp());
		
		getLocalProcessTransport().doRemoteService(
			VIDEO_ACTION,
			serviceName, 
			paramMap, 
			timeoutMills, 
			opName
		);
	}
	
	
	/**
	 * Periodic job holding the connection state. Without a pass channel it only probes
	 * reachability through the serial number and reports the result in tConnected. With a channel
	 * it keeps a MINA session to the result port, probes that session and runs the GPIO polling
	 * job.
	 */
	private class TaskRunner extends JobTask{
		//true 表示任务已停止
		volatile boolean stopped;
		/**
		 * Current result session. It is written only inside synchronized(TaskRunner.this) in
		 * connectRegPlate and read without locking elsewhere.
		 */
		volatile IoSession iosession;
		String cameraSn;//相机序列号
		String cameraIp;
		/**
		 * Start time of the pending connect. Every failure path and the success path reset it to
		 * 0, and doRun starts a new attempt only when it is 0 or at least 8500 ms old.
		 */
		volatile long connectingMills;//如果不为0, 表示连接中
		OperationFuture<IoSession> connectFuture;
		/**
		 * Meaningful only in channel-less mode, where it is set by the asynchronous serial-number
		 * poll.
		 */
		volatile boolean tConnected;
		/**
		 * The mode depends on whether the equipment has a pass channel. Without one the last
		 * serial-number poll decides; with one the session must be open and not closing.
		 */
		public boolean isConnected(){
			if(getPassChannel()==null){
				return this.tConnected;
			}
			IoSession session = this.iosession;
			boolean connected = session!=null && session.isConnected() && !session.isClosing();
			return connected;
		}
		protected void doRun() throws Exception {
			if(stopped)return;
			// Channel-less mode tears down any result session and GPIO job left over from channel
			// mode, then tests reachability only with an asynchronous serial-number query. This
			// branch always returns without touching connectFuture.
			if(getPassChannel()==null){
				IoSession session = this.iosession;
				boolean connected = session!=null && session.isConnected() && !session.isClosing();
				if(connected){
					session.close(true);
				}
				if(this.getIoSateJobTask!=null){
					synchronized(this){
						if(this.getIoSateJobTask!=null){
							this.getIoSateJobTask.cancel(true);
							this.getIoSateJobTask = null;
						}
					}
				}
				final String connIp = equipment.getIp();
				// An empty IP marks the camera unreachable and stops any playback, because no
				// address is left to play from.
				if(connIp==null || connIp.length()==0){
					this.tConnected = false;
					if(hwnd!=null){
						stopNativePlay();
					}
					return;
				}
				// A changed IP stops playback bound to the old address. The success listener below
				// restarts it for connIp through connectIfNotConnected1.
				if(!connIp.equals(cameraIp) && hwnd!=null){
					stopNativePlay();
				}
				cameraIp = connIp;
				//获取相机设备序列号，成功则认为连接是正常的
				QLMCameraTool.getDeviceSn(connIp).addCompleteListener(
					new OperationFuture.CompleteListener<String>() {
						public void operationComplete(
								OperationFuture<String> futrue) {
							if(futrue.isCancelled() || futrue.getException()!=null || futrue.getResult() ==null || futrue.getResult().length()<=0){
								tConnected = false;
								return;
							}
							cameraSn = futrue.getResult();
							tConnected = true;
							connectIfNotConnected1(false,connIp);
							// A different serial number means another physical camera answers at
							// this IP. The cached black/white list no longer describes it, so it
							// is dropped and a fresh query follows.
							if(cameraBlackWhiteSn !=null){
								if(!futrue.getResult().equals(cameraBlackWhiteSn)){
									//说明不是同一台相机, 应该重新获取黑白名单列表
									if(cameraBlackWhiteList!=null){
										cameraBlackWhiteList = null;
									}
									cameraBlackWhiteSn = null;
								}
							}						
						}
						public void waitCompleteTimeout() {
						}
					}
				);
				
				return;
			}
			final String connIp = equipment.getIp();
			IoSession session = this.iosession;
			boolean  connected = session!=null && session.isConnected() && !session.isClosing();
			if(connected){
				// In channel mode, a session to an address that no longer matches the configured
				// IP is closed, and playback and GPIO polling stop. The code below then reconnects
				// to the new IP in the same run.
				if(connIp==null || connIp.length()==0 || !connIp.equals(cameraIp)){
					disconnect();
					connected = false;
					if(hwnd!=null){
						stopNativePlay();
					}
					if(this.getIoSateJobTask!=null){
						synchronized(this){
							if(this.getIoSateJobTask!=null){
								this.getIoSateJobTask.cancel(true);
								this.getIoSateJobTask = null;
							}
						}
					}
				}else{
					//读取数据包超时, 则重新连接
					Object obj = session.getAttribute(DataPacketParserKey);
					// A parser that reports a read timeout has its session closed and connected
					// cleared. The !connected branch below therefore starts a reconnect in this
					// same run.
					if(obj instanceof DataPacketParser){
						DataPacketParser parser = (DataPacketParser)obj;
						if(parser.isReadTimeout()){
							ServiceLog.getLog().error(new StringBuilder()
								.append("读取 ")
								.append(equipment.getName())
								.append("[")
								.append(connIp)
								.append("] 数据包超时, 可能网络丢包导致，这将尝试重新连接!")
								.toString()
							);
							session.close(true);
							connected = false;
						}
					}
				}
			}
			
			if(connIp==null || connIp.length()==0){
				return;
			}
			if(!connected){
				// Example: an attempt started at t and still unfinished is left alone until t+8500
				// ms. After that the old future is cancelled, any session it produced is closed,
				// and connect() starts over under the runner lock.
				if(connectingMills ==0 || (ServiceUtil.getServiceContext().currentTimeMillis() - connectingMills) >= (8500)){
					//尝试连接
					synchronized(this){
						OperationFuture<IoSession> connectFuture = this.connectFuture;
						if(connectFuture!=null){
							if(!connectFuture.isDone()){
								connectFuture.cancel(true);
							}
							if(connectFuture.getResult()!=null && connectFuture.getResult().isConnected()){
								connectFuture.getResult().close(true);
							}
						}
						this.connectFuture = this.connect(connIp);
					}
				}
			}else{//测试读数据包是否处理正常
				// Health check for an open session. If no packet has been parsed for 30 s, a soft
				// trigger is sent with a throwaway callback queued. Otherwise, once 3 s pass
				// without a successful camera call, the serial number is read synchronously.
				long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
				boolean triggerTest = false;
				Object obj = session.getAttribute(DataPacketParserKey);
				if(!(obj instanceof DataPacketParser)){
					session.close(true);
					return;
				}
				DataPacketParser parser = (DataPacketParser)obj;
				if((currentMills - parser.getLatestRevMills())>=30000){
					triggerTest = true;
				}
					
				if(triggerTest){
					//测试软触发识别是否正常
					OperationFutureHandler<Boolean> futureX = ServiceUtil.getServiceContext().createOperationFuture();
					// The callback only has to complete futureX. Its completion, either by a
					// matching plate packet or by the 5 s queue timeout, triggers the re-check
					// below.
					SoftTriggerPlatePacketCallback<Boolean> callx = new SoftTriggerPlatePacketCallback<Boolean>() {
						public Boolean onSuccess(PlatePacket packet) throws Exception {
							return true;
						}		
					};
					callx.addToQueue(futureX);
					final IoSession checkSession = session;
					futureX.addCompleteListener(new OperationFuture.CompleteListener<Boolean>() {
						public void operationComplete(OperationFuture<Boolean> futrue) {
							IoSession session = iosession;
							// Only the probed session is judged; if a reconnect replaced iosession
							// in the meantime, the result is ignored. The session is closed if
							// nothing has been parsed within the last 5 s even after the trigger.
							if(checkSession==session){
								boolean connected = session!=null && session.isConnected() && !session.isClosing();
								if(connected){
									//再检测一次
									Object obj = session.getAttribute(DataPacketParserKey);
									if(obj instanceof DataPacketParser){
										DataPacketParser parser = (DataPacketParser)obj;
										if((ServiceUtil.getServiceContext().currentTimeMillis() - parser.getLatestRevMills()) >= 5000){
											ServiceLog.getLog().error(new StringBuilder()
												.append("检测到相机长时间无结果输出,调用强制识别触发5秒后仍然没结果输出, 这将断开与相机")
												.append(equipment.getName())
												.append("[")
												.append(equipment.getIp())
												.append("]连接")
												.toString()
											);
											session.close(true);
										}
									}else{
										session.close(true);
									}
								}
							}
						}
						public void waitCompleteTimeout() {
						}
					});
					try{
						// Blocks the scheduler thread for up to 4 s, and a null or non-zero code
						// counts as failure. On failure the queued callback is withdrawn from both
						// the timeout pool and the queue before the session is closed, so it
						// cannot consume a later packet.
						Integer ax = QLMCameraTool.softTrigger(connIp).get(4000,TimeUnit.MILLISECONDS);
						if(ax==null || ((Integer)ax)!=0){
							throw new Exception();
						}
						//记录最后一次操作时间
						latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
					}catch(Exception ex){
						ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(callx);
						softTriggerQueue.remove(callx);
						session.close(true);
						ServiceLog.getLog().error(new StringBuilder()
							.append("调用软件触发识别检测连接操作失败, 这将断开与相机")
							.append(equipment.getName())
							.append("[")
							.append(equipment.getIp())
							.append("]连接")
							.toString()
						);
						return;
					}
				}else if((currentMills - latestedOpSuccessMills)>=3000){//定时获取相机序列号，检测连接是否正常
					try{
						String v = QLMCameraTool.getDeviceSn(connIp).get(4000,TimeUnit.MILLISECONDS);
						if(v==null || ((String)v).length()==0){
							throw new Exception();
						}
						//记录最后一次操作时间
						latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
						cameraSn = v;
					}catch(Exception ex){
						ServiceLog.getLog().error(new StringBuilder()
							.append("调用获取设备序列号检测连接操作失败, 这将断开与相机")
							.append(equipment.getName())
							.append("[")
							.append(equipment.getIp())
							.append("]连接")
							.toString()
						);
						session.close(true);
						return;
					}
				}
				// Each healthy run retries native video and re-evaluates whether GPIO polling is
				// needed, so changes to inputIO1 or inputIO2 take effect within one period.
				QLMCameraAction.this.connectIfNotConnected1(false,this.cameraIp);
				checkGpioJob();
			}
		}
		/**
		 * Handle of the 500 ms GPIO poll. It is created and cancelled only under
		 * synchronized(this) with a re-check, and is never created once the runner is stopped.
		 */
		private ScheduledFuture<?> getIoSateJobTask;
		/**
		 * Polling is needed when inputIO1 is 4, when inputIO2 is 1, 2 or 3, or when inputIO2 is 5
		 * while a firefighting job exists; otherwise any running poll is cancelled. Example:
		 * inputIO1=0 and inputIO2=5 with no firefighting job cancels the poll.
		 */
		void checkGpioJob(){
			Integer ioOp1 = equipment.getEquipmentConfig().getConfigIntValue("inputIO1");
			Integer ioOp2 = equipment.getEquipmentConfig().getConfigIntValue("inputIO2");
			boolean checkIo1 = false,checkIo2 = false;
			if(ioOp1!=null && ioOp1.intValue()==4){
				checkIo1 = true;
			}
			if(ioOp2!=null){
				if(ioOp2.intValue()==1
						|| ioOp2.intValue()==2
						|| ioOp2.intValue()==3
				){
					checkIo2 = true;
				}else if(ioOp2.intValue()==5){
					if(ServiceUtil.getServiceContext().getFirefightingJob()!=null){
						checkIo2 = true;
					}
				}
			}
			if(checkIo1 || checkIo2){
				if(this.getIoSateJobTask==null){
					synchronized(this){
						if(this.getIoSateJobTask==null && !this.stopped){
							// Runs every 500 ms after a 1000 ms delay on the shared scheduled
							// executor, separately from this runner's own schedule.
							this.getIoSateJobTask = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(newGpioJob(), 1000, 500, TimeUnit.MILLISECONDS);
						}
					}
				}
			}else{
				if(this.getIoSateJobTask!=null){
					synchronized(this){
						if(this.getIoSateJobTask!=null){
							this.getIoSateJobTask.cancel(true);
							this.getIoSateJobTask = null;
						}
					}
				}
			}
		}
		/**
		 * Each input has its own next-query time. Sending a query pushes it 6 s ahead, so a slow
		 * or lost reply cannot cause overlapping requests. The reply pulls it back to the reply
		 * time, so the next 500 ms tick queries again.
		 */
		Runnable newGpioJob(){
			return new Runnable(){
				private long nextQueryTimlls1;
				private void doRunx1(){
					long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
					if(currentMills < this.nextQueryTimlls1)return;
					final int ioInputIndex = 0;
					Integer ioOp = equipment.getEquipmentConfig().getConfigIntValue("inputIO1");
					if(ioOp==null)return;
					final int ioOpValue = ioOp.intValue();
					// Only value 4 is handled on input 1. Any other value clears
					// startCheckOpenPole, so the automatic pole drop is not tracked without
					// presence detection.
					if(ioOpValue==4){//地感
						nextQueryTimlls1 = currentMills+6000;
						QLMCameraTool.getInputGPIOValue(
							equipment.getIp(), 
							ioInputIndex
						).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
								public void operationComplete(
										OperationFuture<Integer> f) {
									long c1 = ServiceUtil.getServiceContext().currentTimeMillis();
									nextQueryTimlls1 = c1;//据此最少间隔多久再次触发
									if(f.getException()!=null){
										ServiceLog.getLog().warn(new StringBuilder()
											.append("[")
											.append(equipment.getIp())
											.append("] 查询Io1状态异常！ 原因: ")
											.append(f.getException().getMessage())
											.toString()
										);
									}else if(f.getResult()==null || (f.getResult().intValue() != 0 && f.getResult().intValue() != 1)){
										//忽略无效值
									}else{
										latestedOpSuccessMills = c1;
										if(ioOpValue==4){
											int ioValue = f.getResult().intValue();
											// A 0→1 edge marks pressure, records its time and
											// cancels any pending auto-drop check. A 1→0 edge
											// records the release time, clears the pole-open
											// timestamp and arms startCheckOpenPole. Each edge
											// emits one VehicleDetectorEvent on the first channel,
											// and repeated equal readings emit nothing.
											if(ioValue ==1 ){
												if(!groundPressure){
													groundPressure=true;
													groundPressureMills = c1;
													startCheckOpenPole = false;
													final List<String> channelNos = equipment.getChannelNos();
													if(channelNos!=null && !channelNos.isEmpty()){
														VehicleDetectorEvent event = new VehicleDetectorEvent(equipment,0,1,channelNos.get(0));
														ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
													}
												}
											}else if(ioValue == 0 && groundPressure){
												groundPressure = false;
												groundReleaseMills = c1;
												poleOpenedMills = 0;
												startCheckOpenPole=true;
												final List<String> channelNos = equipment.getChannelNos();
												if(channelNos!=null && !channelNos.isEmpty()){
													VehicleDetectorEvent event = new VehicleDetectorEvent(equipment,0,0,channelNos.get(0));
													ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
												}
											}
										}else{
											startCheckOpenPole=false;
										}
									}
								}
								public void waitCompleteTimeout() {
								}
							});
					}else{
						startCheckOpenPole=false;
					}					
				}
				private long nextQueryTimlls2;
				private void doRunx2(){
					long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
					if(currentMills < this.nextQueryTimlls2)return;
					final int ioInputIndex = 1;
					Integer ioOp = equipment.getEquipmentConfig().getConfigIntValue("inputIO2");
					if(ioOp==null)return;
					final int ioOpValue = ioOp.intValue();
					// Value 5 first clears startCheckOpenPole and is skipped entirely while no
					// firefighting job exists. Replies for values 1–3 go to handleGateState, and
					// replies for 5 go to handleFirefighting.
					if(ioOpValue==1 || ioOpValue==2 || ioOpValue==3 || ioOpValue==5){
						if(ioOpValue==5){
							startCheckOpenPole=false;
							if(ServiceUtil.getServiceContext().getFirefightingJob()==null){
								return;
							}
						}
						nextQueryTimlls2 = currentMills+6000;
						QLMCameraTool.getInputGPIOValue(
								equipment.getIp(), 
								ioInputIndex
							).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
								public void operationComplete(
										OperationFuture<Integer> f) {
									long c1 = ServiceUtil.getServiceContext().currentTimeMillis();
									nextQueryTimlls2 = c1;//据此最少间隔多久再次触发
									if(f.getException()!=null){
										ServiceLog.getLog().warn(new StringBuilder()
											.append("[")
											.append(equipment.getIp())
											.append("] 查询Io2状态异常！ 原因: ")
											.append(f.getException().getMessage())
											.toString()
										);
									}else if(f.getResult()==null || (f.getResult().intValue() != 0 && f.getResult().intValue() != 1)){
										//忽略无效值
									}else{
										latestedOpSuccessMills = c1;
										if(ioOpValue==1 || ioOpValue==2 || ioOpValue==3){
											handleGateState(ioOpValue,f.getResult().intValue());
										}else if(ioOpValue==5){
											handleFirefighting(ioOpValue,f.getResult().intValue());
										}
									}
								}
								public void waitCompleteTimeout() {
								}
							});
					}else{
						startCheckOpenPole=false;
					}
				}
				// Polling is skipped while disconnected, without a pass channel, or when the
				// equipment's use flag is not 1. Input 1 is handled before input 2 on each tick.
				public void run() {
					if(!isConnected())return;
					if(getPassChannel()==null)return;
					if(equipment.getUse()!=1)return;
					doRunx1();
					doRunx2();
				}
			};
		}
		/**
		 * 业务流程:
		 * 1, 获取相机序列号
		 * 2, 获取车队模式成功后, 异步连接到相机结果端口
		 * 3, 连接成功后请求获取设备当前时间, 与服务器时间有误差大于2秒的, 则需要重设相机时间
		 * @param connIp 相机IP
		 * @return 连接结果
		 */
		@SuppressWarnings("deprecation")
		OperationFuture<IoSession> connect(final String connIp){
			// connectingMills is stamped before any asynchronous work so doRun does not start a
			// parallel attempt. Every failure path below resets it to 0, so the next run retries
			// at once.
			connectingMills = ServiceUtil.getServiceContext().currentTimeMillis();
			cameraIp = connIp;
			final OperationFutureHandler<IoSession> returnFuture = ServiceUtil.getServiceContext().createOperationFuture();
			OperationFuture<String> xd = QLMCameraTool.getDeviceSn(connIp);
			xd.addCompleteListener(new OperationFuture.CompleteListener<String>() {
				public void operationComplete(OperationFuture<String> futrue) {
					// Runs under the runner lock so it cannot interleave with doRun's
					// cancel-and-replace of connectFuture. A cancelled returnFuture means that
					// replacement already happened, and this result is discarded.
					synchronized(TaskRunner.this){
						if(returnFuture.isCancelled())return;
						//先判断是否能通讯, 如果获取序列号成功, 再次连接
						if(futrue.isCancelled()){
							connectingMills = 0;
							ServiceLog.getLog().error(new StringBuilder()
								.append("连接相机")
								.append(equipment.getName())
								.append("[")
								.append(connIp)
								.append("]失败, 获取相机SN失败")
								.toString()
							);
							returnFuture.setException(new ConnectException("获取相机SN失败"));
							return;
						}else if(futrue.getException()!=null){
							connectingMills = 0;
							ServiceLog.getLog().error(new StringBuilder()
								.append("连接相机")
								.append(equipment.getName())
								.append("[")
								.append(connIp)
								.append("]失败, 获取相机SN失败, ")
								.append(futrue.getException())
								.toString()
							);
							returnFuture.setException(futrue.getException());
							return;
						}
						
						String sn = futrue.getResult();
						//获取到的值可能是null或长度0
						if(sn==null || sn.length()<=0){
							connectingMills = 0;
							ServiceLog.getLog().error(new StringBuilder()
								.append("连接相机")
								.append(equipment.getName())
								.append("[")
								.append(connIp)
								.append("]失败, 获取相机SN失败,返回空字符串")
								.toString()
							);
							returnFuture.setException(new ConnectException("获取相机SN失败, 相机返回空字符"));
							return;
						}
						cameraSn = sn;
						// Unlike the channel-less path, a missing cached serial also clears the
						// cached list here, because equals(null) is false.
						if(!sn.equals(cameraBlackWhiteSn)){
							//说明不是同一台相机, 应该重新获取黑白名单列表
							cameraBlackWhiteList = null;
							cameraBlackWhiteSn = null;
						}
						/**
						 * 读取车队常开模式, 同步到下属道闸后再连接相机
						 */
						QLMCameraTool.getCheduiMode(connIp).addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
							public void operationComplete(OperationFuture<Integer> f6) {
								// Only a mode of 0 or 1 goes on to the socket connect. A failed
								// query or any other value leaves returnFuture pending and
								// connectingMills set, so doRun tries again after the 8.5 s
								// window.
								if(f6.isCancelled() || f6.getException()!=null || f6.getResult()==null)return;
								int cv = (f6.getResult()).intValue();
								if(cv==0 || cv==1){
									// Each type-9 equipment whose parent is this camera and whose
									// action is an ICECameraRoadGateAction receives the mode as
									// its always-open flag, with mode 1 giving true. Nothing is
									// passed on when this camera has no channel.
									Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(9);
									if(eqs!=null){
										final List<String> channelNos = equipment.getChannelNos();
										if(channelNos!=null && !channelNos.isEmpty()){
											for(Equipment e:eqs){
												if(e.getParentEquipmentNo()!=null && equipment.getEquipmentNo().equals(e.getParentEquipmentNo())){
													if(e.getEquipmentAction() instanceof ICECameraRoadGateAction){
														((ICECameraRoadGateAction)e.getEquipmentAction()).setAlwaysOpenValue(((Integer)f6.getResult()).intValue()==1);											
													}
												}
											}
										}
									}
									if(cv == 1){
										PassChannel channel = getPassChannel();
										if(channel!=null){
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
												channel,
												new StringBuilder()
												.append(channel.getChannel().getChannel_name())
												.append(" 当前处于车队常开模式")
												.toString(),
												2,
												15*1000
											));
										}
									}
									connectRegPlate(connIp,8865,returnFuture);
								}
							}
							public void waitCompleteTimeout() {
							}});
					}
				}
				public void waitCompleteTimeout() {}
			});
			return returnFuture;
		}
		/**
		 * Connects with the shared MINA NioSocketConnector. A synchronous exception from connect
		 * fails the future directly; otherwise the listener decides the outcome. On success the
		 * new session replaces any older open one before it is published in iosession, and it gets
		 * a fresh parser so no partial packet carries over.
		 */
		void connectRegPlate(final String ip,int port,final OperationFutureHandler<IoSession> returnFutrue){
			try{
				ConnectFuture connectFuture9 = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector().connect(new InetSocketAddress(ip,port));
				connectFuture9.addListener(new IoFutureListener<ConnectFuture>(){
					public void operationComplete(ConnectFuture future) {
						if(future.isConnected()){
							IoSession session;
							try{
								session = future.getSession();
							}catch(Throwable ex){
								session = null;
							}
							synchronized(TaskRunner.this){
								if(session==null){
									connectingMills = 0;
									ServiceLog.getLog().error(new StringBuilder()
										.append("连接相机")
										.append(equipment.getName())
										.append("[")
										.append(ip)
										.append("]失败")
										.toString()
									);
									returnFutrue.setException(new ConnectException("connect failed"));
								}else{
									//优先关闭接口上的连接，并同步设置新的连接信息
									{
										IoSession session0 = TaskRunner.this.iosession;
										if(session0!=null && session0!=session && session0.isConnected()){
											session0.close(true);
										}										
									}
									session.setAttribute(DataPacketParserKey,new DataPacketParser());
									// One handler instance serves every session of this camera and
									// is attached through a session attribute.
									if(cameraMessageIoHandler==null){
										cameraMessageIoHandler = createCameraMessageIoHandler();
									}
									session.setAttribute("BRASAVO_TCPCONNECTIOHANLER",cameraMessageIoHandler);
									// Success resets the probe clock, so the 3 s serial-number
									// check does not fire right after connecting.
									latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
									TaskRunner.this.iosession = session;
									connectingMills = 0;
									TaskRunner.this.connectFuture=null;
									returnFutrue.setResult(session);
									//请求获取相机时间
									doConnectSuccess(ip);
								}
							}
							// Called outside the runner lock because it starts native work and may
							// resume video playback for the current IP.
							QLMCameraAction.this.connectIfNotConnected1(false,TaskRunner.this.cameraIp);
						}else if(!returnFutrue.isDone()){
			        		Throwable tx = future.getException();
			        		if(tx!=null){
					    		connectingMills = 0;
					    		ServiceLog.getLog().error(new StringBuilder()
					    			.append("连接相机")
					    			.append(equipment.getName())
					    			.append("[")
					    			.append(ip)
					    			.append("]失败,  ")
					    			.append(tx)
									.toString()
					    		);
					    		returnFutrue.setException(tx);
			        		}else{
			        			connectingMills = 0;
					    		ServiceLog.getLog().error(new StringBuilder()
					    				.append("连接相机")
					    				.append(equipment.getName())
					    				.append("[")
					    				.append(ip)
					    				.append("]失败")
					    				.toString()
			    				);
			    				returnFutrue.setException(new ConnectException("connect failed"));
			        		}
			        	}
					}					
				});
			}catch(Throwable ex){
				returnFutrue.setException(ex);
			}
		}
		/**
		 * Half the round trip estimates the one-way delay: if the reply arrives 400 ms after
		 * sendT, c=200, and the camera time plus 200 ms is compared with server time. A gap of
		 * 2000 ms or more sets the camera clock to now plus c and then checks the OSD; a smaller
		 * gap goes straight to the OSD. GPIO polling is evaluated immediately rather than waiting
		 * for doRun.
		 */
		void doConnectSuccess(final String ip){
			final long sendT = ServiceUtil.getServiceContext().currentTimeMillis();
			QLMCameraTool.getDeviceDateTime(ip).addCompleteListener(new OperationFuture.CompleteListener<Date>(){
				public void operationComplete(OperationFuture<Date> futrue) {
					if(futrue.isCancelled() || futrue.getException()!=null || futrue.getResult()==null)return;
					latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
					long c = (ServiceUtil.getServiceContext().currentTimeMillis() - sendT)/2;
					long cameraMills = (futrue.getResult()).getTime()+c;
					long nowMills = new Date().getTime();
					long abs = Math.abs(nowMills - cameraMills);
					if(abs >= 2000){
						setCameraTime(ip,new Date(nowMills+c));
					}else{
						setOSD(ip);
					}
				}
				public void waitCompleteTimeout() {}				
			});
			checkGpioJob();
		}
		/**
		 * The OSD is checked only after the camera confirms the new time with code 0. A failed set
		 * leaves the OSD untouched until the next connect.
		 */
		private void setCameraTime(final String ip,Date date){
			QLMCameraTool.setDeviceDateTime(ip, date).addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
				public void operationComplete(OperationFuture<Integer> futrue) {
					if(futrue.isCancelled() || futrue.getException()!=null || futrue.getResult()==null || (futrue.getResult()).intValue()!=0)return;
					latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
					setOSD(ip);
				}
				public void waitCompleteTimeout() {}			
			});
		}
		/**
		 * The desired overlay is the channel name passed through ServiceUtil.getString with 60 and
		 * GBK. Nothing happens without a pass channel or with an empty name, and a write is sent
		 * only when the camera's current OsdText differs.
		 */
		private void setOSD(final String ip){
			PassChannel channel = getPassChannel();
			String channeName = null;
			if(channel!=null){
				channeName = ServiceUtil.getString(channel.getChannel().getChannel_name(),60,"GBK");
			}
			final String channeName0=channeName;
			if(channeName==null || channeName.length()<=0)return;
			QLMCameraTool.getOsdTextConfig(ip).addCompleteListener(new OperationFuture.CompleteListener<OsdText>(){
				public void operationComplete(OperationFuture<OsdText> futrue) {
					if(futrue.isCancelled() || futrue.getException()!=null || futrue.getResult()==null)return;
					latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
					//相机OSD叠加与通道名不一致时重新设置
					QLMCameraTool.OsdText osdText = OsdText.createOsdText(channeName0);
					if(!osdText.equals(futrue.getResult())){
						OperationFuture<Integer> of = QLMCameraTool.setOsdTextConfig(ip, osdText);
						setOpLog(of,"设置视频OSD字符叠加");
					}
				}
				public void waitCompleteTimeout() {}
			});
		}
		/**
		 * Cancels a pending connect and closes an open session under the runner lock. It does not
		 * clear iosession, so isConnected turns false through the session's own closed state.
		 */
		void disconnect(){
			synchronized(this){
				OperationFuture<IoSession> connectFuture = TaskRunner.this.connectFuture;
				if(connectFuture!=null && !connectFuture.isDone()){
					connectFuture.cancel(true);
				}
				IoSession session = this.iosession;
				boolean connected = session!=null && session.isConnected() && !session.isClosing();
				if(connected){
					session.close(true);
				}
			}			
		}
		/**
		 * stopped is set and the GPIO job cancelled under the same lock that guards job creation,
		 * so checkGpioJob cannot schedule a new poll afterwards. The disconnect runs after that
		 * block.
		 */
		void stop(){
			synchronized(this){
				if(this.stopped)return;
				this.stopped=true;
				if(this.getIoSateJobTask!=null){
					this.getIoSateJobTask.cancel(true);
					this.getIoSateJobTask = null;
				}
			}
			disconnect();
		}
	}
	/**
	 * 创建MINA相机数据包处理器
	 * @return
	 */
	private IoHandler createCameraMessageIoHandler(){
		// A received buffer may hold several packets, so it is handed to the session's parser
		// repeatedly while bytes remain, and a null result is skipped. After a parse error the
		// rest of the buffer is dropped and the session closed, which makes doRun reconnect.
		IoHandler handler = new IoHandlerAdapter(){
			public void messageReceived(IoSession session, Object message)
					throws Exception {
				Object obj = session.getAttribute(DataPacketParserKey);
				if(!(obj instanceof DataPacketParser))return;
				DataPacketParser parser = (DataPacketParser)obj;
				if(!(message instanceof IoBuffer))return;
				IoBuffer buf = (IoBuffer)message;
				while(buf.hasRemaining()){
					DataPacket packet;
					try{
						packet = parser.parsePacket(buf);
					}catch(Exception ex){
						try{
							ServiceLog.getLog().error(new StringBuilder()
								.append("解析相机")
								.append(equipment.getName())
								.append("[")
								.append(equipment.getIp())
								.append("]数据异常")
								.append(ex)
								.toString()
							);
						}finally{
							if(session.isConnected() && !session.isClosing()){
								session.close(true);
							}
						}
						return;
					}
					if(packet!=null){
						handleCameraRevPacket(packet);
					}
				}				
			}
			// Any I/O error is logged and the session closed; reconnecting is left to doRun.
			public void exceptionCaught(IoSession session, Throwable ex)
					throws Exception {
				try{
					ServiceLog.getLog().error(new StringBuilder()
						.append("与相机")
						.append(equipment.getName())
						.append("[")
						.append(equipment.getIp())
						.append("] 失去连接, 连接出现异常！ ")
						.append(ex)
						.toString()
					);
				}finally{
					if(session.isConnected() && !session.isClosing()){
						session.close(true);
					}
				}
			}
			public void messageSent(IoSession session, Object message)
					throws Exception {
			}
			// Only logs. doRun notices the closed session through its connected checks and
			// reconnects.
			public void sessionClosed(IoSession session) throws Exception {
				ServiceLog.getLog().error(new StringBuilder()
					.append("与相机")
					.append(equipment.getName())
					.append("[")
					.append(equipment.getIp())
					.append("] 失去连接")
					.toString()
				);
			}			
		};
		return handler;
	}
	
	/**
	 * Last barrier state seen by handleGateState, used to detect when the pole leaves the raised
	 * position.
	 */
	private volatile EquipmentState lastEquipmentState;
	/**
	 * Debounce timestamp for triggerIllOpenPole, updated only when an event is actually handled.
	 */
	private volatile long handleControlboxMills;//最后一次处理控制盒非法开闸的时间戳, 避免短期内重复处理
	
	private volatile boolean groundPressure;//True表示车道存在压车
	private volatile long groundPressureMills;//最后一次压车检测到的毫秒数
	private volatile long groundReleaseMills;//最后一次车辆离开后的检测时间
	private volatile boolean startCheckOpenPole;//是否开始检测道闸开启持续时间,如长时间未关闭,则执行全自动落杆
	private volatile long poleOpenedMills;//开杆到位的毫秒数,只要非开杆到位,都应该清空该值
	/**
	 * 触发非法开杆
	 */
	protected void triggerIllOpenPole(){
		/**
		 * 获取配置的处理方式
		 */
		Integer handleType = equipment.getEquipmentConfig().getConfigIntValue("illOpenPole_handtype");
		// A missing handling type or 2 does nothing, and any other value is passed on with the
		// event. Repeats within 5 s of the last handled one are dropped: inputs at t, t+3 s and
		// t+6 s yield events at t and t+6 s only.
		if(handleType ==null || handleType.intValue()==2 ){
			//2表示无任何操作
			return;
		}
		long xd1 = ServiceUtil.getServiceContext().currentTimeMillis();
		if(handleControlboxMills>0 && (xd1 - handleControlboxMills) < 5000){
			return;
		}
		handleControlboxMills = xd1;
		//执行广播, 由道闸根据自身情况进行处理
		List<String> channelNos = equipment.getChannelNos();
		// For each channel of this camera, the first type-9 equipment on that channel whose parent
		// action is this object receives a RoadBarrierStateEvent. The event carries the unchanged
		// state as both old and new state and the CONTROL_BOX_OPEN signal, and is thrown
		// asynchronously. The signal set is created once and shared by all these events.
		if(channelNos!=null && !channelNos.isEmpty()){
			Set<SignalType> signals = null;
			for(String channelNo:channelNos){
				Collection<Equipment> roadGateList = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(9);
				if(roadGateList==null || roadGateList.isEmpty())continue;
				for(Equipment eq:roadGateList){
					//仅针对本相机下的道闸, 每个通道只处理第一个
					if(eq.getChannelNos()!=null && 
						eq.getChannelNos().contains(channelNo)){
						if(eq.getEquipmentAction().getParentEquipmentAction()==this){
							if(signals==null){
								signals = EnumSet.noneOf(SignalType.class);
								signals.add(SignalType.CONTROL_BOX_OPEN);
							}
							EquipmentState state = eq.getEquipmentAction().getEquipmentState();
							RoadBarrierStateEvent event = new RoadBarrierStateEvent(
								eq,
								state,
								state,
								signals,
								channelNo);
							//控制开启的处理方式
							event.setControlBoxOpenHandleType(handleType);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Mode 1 maps input 1 to raised and 0 to dropped, and mode 2 inverts that. Mode 3 treats 1 as
	 * an illegal opening and returns without touching the barrier state. The return value is
	 * always 0.
	 */
	private long handleGateState(final int configV,int ioValue){
		EquipmentState state = null;
		if(configV==1){//表示常开(正常开闸)到位输入
			if(ioValue==1){
				state = EquipmentState.BARRIER_RAISED_IN_PLACE;
			}else{
				state = EquipmentState.BARRIER_DROPPED_IN_PLACE;
			}
		}else if(configV==2){//表示常闭(反向输入)
			if(ioValue==1){
				state = EquipmentState.BARRIER_DROPPED_IN_PLACE;
			}else{
				state = EquipmentState.BARRIER_RAISED_IN_PLACE;
			}
		}else if(configV==3){//表示常开(非法开杆)
			if(ioValue==1){
				this.triggerIllOpenPole();
			}
			return 0;
		}
		if(state!=null){
			/**
			 * 下面的变量表示否需要执行全自动落杆(车辆离开后长时间无车自动落杆)
			 */
			boolean autoDownloadPole=false;
			long openedPoleDuration=0;
			// The auto-drop check runs only after a vehicle has left (startCheckOpenPole). The
			// first raised reading after that records poleOpenedMills, and later raised readings
			// compare the elapsed time with the channel strategy CHANNEL_POLE_DOWN_TIMEOUT in
			// seconds. Example: value 10 gives 10000 ms, so a pole first seen raised at t is
			// dropped on the reading at t+10000 or later. A missing, non-positive or unparsable
			// value stops the check.
			if(state==EquipmentState.BARRIER_RAISED_IN_PLACE){
				if(startCheckOpenPole){
					if(this.poleOpenedMills>0){
						//其实就是当前地感所在的车道
						String channelNo = null;
						List<String> chs = equipment.getChannelNos();
						if(chs!=null && !chs.isEmpty()){
							channelNo = chs.get(0);
						}
						if(channelNo==null || channelNo.length()<=0){
							startCheckOpenPole = false;
							this.poleOpenedMills=0;
						}else{
							String v = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_POLE_DOWN_TIMEOUT");
							if(v!=null && v.length()>0){
								try{
									int a = Integer.parseInt(v);
									if(a>0){
										long timeoutMills = a*1000;
										openedPoleDuration = ServiceUtil.getServiceContext().currentTimeMillis() - this.poleOpenedMills;
										if(openedPoleDuration >= timeoutMills){
											autoDownloadPole = true;
											startCheckOpenPole = false;
											this.poleOpenedMills=0;
										}
									}else{
										startCheckOpenPole = false;
										this.poleOpenedMills=0;
									}
								}catch(Exception ex){
									startCheckOpenPole = false;
									this.poleOpenedMills=0;
								}
							}else{
								startCheckOpenPole = false;
								this.poleOpenedMills=0;
							}
						}
					}else{
						this.poleOpenedMills = ServiceUtil.getServiceContext().currentTimeMillis();
					}						
				}
			}else if(this.lastEquipmentState==EquipmentState.BARRIER_RAISED_IN_PLACE){
				startCheckOpenPole = false;
				this.poleOpenedMills=0;
			}else{
				//车辆离开超过5秒道闸仍未开到位, 则不再检测自动落杆
				if(startCheckOpenPole && (ServiceUtil.getServiceContext().currentTimeMillis() - this.groundReleaseMills) >= 5000){
					startCheckOpenPole = false;
					this.poleOpenedMills=0;
				}
			}
			
			// Every type-9 child of this camera receives the state, the illOpenPole_handtype value
			// and the first channel on every poll that yields a state, not only when the state
			// changes.
			Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(9);
			if(eqs!=null){
				Integer handleType = equipment.getEquipmentConfig().getConfigIntValue("illOpenPole_handtype");
				final List<String> channelNos = equipment.getChannelNos();
				if(channelNos!=null && !channelNos.isEmpty()){
					for(Equipment e:eqs){
						if(e.getParentEquipmentNo()!=null && equipment.getEquipmentNo().equals(e.getParentEquipmentNo())){
							if(e.getEquipmentAction() instanceof RoadBarrierStateAction){
								((RoadBarrierStateAction)e.getEquipmentAction()).setPoleSate(state,handleType,channelNos.get(0));
							}
							// The drop command is sent only when the child reports no always-open
							// mode, implements RoadBarrierAction, and the first channel's pass
							// channel exists with no LAN manage-host state.
							if(autoDownloadPole){//自动落杆
								boolean isAlwaysOpen = false;
								if(e.getEquipmentAction() instanceof AlwaysOpenAction){
									isAlwaysOpen = ((AlwaysOpenAction)e.getEquipmentAction()).isAlwaysOpen();
								}
								if(!isAlwaysOpen){//道闸常开时, 不执行自动落杆
									//且通道无局域网管理主机状态
									if(e.getEquipmentAction() instanceof RoadBarrierAction){
										PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNos.get(0));
										if(passChannel!=null && passChannel.getLanConnectManageHostState()==null){
											((RoadBarrierAction)e.getEquipmentAction()).doDownPoleAction();
											ServiceLog.getLog().info(new StringBuilder()
												.append("检测到车辆离开识别区后，没有任何车辆，道闸当前是开到位，这种状态已经连续")
												.append(openedPoleDuration)
												.append("毫秒, 道闸未设置常开, 这将发送落杆指令")
												.toString()
											);
										}
									}
								}
							}
						}
					}
				}
			}
			// Recorded after the children are updated, so the next call can tell whether the pole
			// was raised before.
			this.lastEquipmentState = state;
		}
		return 0;
	}
	/**
	 * 处理消防联动输入信号
	 * @param configV
	 * @param ioValue
	 */
	private void handleFirefighting(int configV,int ioValue){
		// Only an input value of 1 with a firefighting job present triggers it, passing this
		// equipment's number and name and false. Exceptions are logged so the GPIO reply listener
		// carries on.
		if(configV!=5)return;
		try{
			if(ioValue==1 && ServiceUtil.getServiceContext().getFirefightingJob()!=null){
				ServiceUtil.getServiceContext().getFirefightingJob().firefighting(equipment.getEquipmentNo(), equipment.getName(), false);
			}
		}catch(Exception ex){
			ServiceLog.getLog().error(ex.getMessage(),ex);
		}
	}
	/**
	 * The packet is dropped without a pass channel or when use is not 1. Otherwise decoding, image
	 * saving and event throwing run on the work pool, so the MINA I/O thread that parsed the
	 * packet is not held up by file writes.
	 */
	private void asynThrowPlate(final PlatePacket platePacket){
		if(platePacket==null)return;
		if(getPassChannel()==null)return;
		if(equipment.getUse()!=1)return;
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				try{
					String plateNumber0;
					int plateLen = platePacket.getPlateLength();
					// The length counts the bytes before the first zero. All 16 bytes non-zero
					// gives 16, which exceeds 15 and is rejected with a log entry and an
					// information event; a plate that fails to decode as GBK is also dropped.
					// Length 0 is thrown with the fixed no-plate label.
					if(plateLen > 0){
						if(plateLen>15){//可能加密车牌
							ServiceLog.getLog().error(new StringBuilder()
								.append(getEquipment().getIp())
								.append(": 无效车牌！车牌可能已加密,长度:")
								.append(plateLen)
								.toString()
							);
							PassChannel ph = getPassChannel();
							if(ph!=null){
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
									ph,
									new StringBuilder()
									.append(ph.getChannel().getChannel_name())
									.append("相机:")
									.append(getEquipment().getIp())
									.append("识别的车牌号无效,长度错误,车牌可能已加密")
									.toString(),
									4,
									8000
								));
							}
							return;
						}
						try{
							plateNumber0 = new String(platePacket.plateBytes,0,plateLen,"GBK");
						}catch(Exception ex){
							ServiceLog.getLog().error(new StringBuilder()
								.append("识别车牌编码错误! ")
								.append(ex)
								.toString()
							);
							return;
						}
					}else{
						plateNumber0 = "";
					}
					
					String throwPlateNumer = plateNumber0.length()==0?"无牌车":plateNumber0;
					byte[] b1;
					try{
						b1 = throwPlateNumer.getBytes("GBK");
					}catch(Exception ex){
						b1 = throwPlateNumer.getBytes();
					}
					// File names combine the GBK hex of the thrown plate, the current millis and a
					// random int, so two captures of the same plate in the same millisecond still
					// differ. The full picture and its crop share the same suffix.
					final String plateHex = BytesTool.byteArrayToHexString(b1); 
					long xatime = System.currentTimeMillis();//加上当前时间戳, 防止重复
					Random r = new Random();
					int ranx = Math.abs(r.nextInt());
					String localBigPicPath=null;
					String localPlatePicPath=null;
					// The full image is written only when the packet carried picture bytes. The
					// crop is still attempted if that write failed.
					if(platePacket.pic!=null && platePacket.pic.length>0){
						StringBuilder fileNameBtr= new StringBuilder(128)
							.append("plate_")
							.append(plateHex)
							.append('_')
							.append(xatime)
							.append('_')
							.append(ranx);
						fileNameBtr.append(".jpg");
						try{
							File saveF = new File(getPlateSaveDir(), fileNameBtr.toString());
							FileOutputStream out = new FileOutputStream(saveF);
							try{
								out.write(platePacket.pic);
							}finally{
								out.close();
							}
							localBigPicPath = saveF.getAbsolutePath();
						}catch(Exception e){
							ServiceLog.getLog().error("保存车牌全景图失败!",e);
						}
						
						/*图例:
						 * ------------------
						 *| plateLeft,plateTop |------------
						 *|					  :	     			|
						 *|					.					      .				    |
						 *|					.					      .					|
						 *------------.-------------- plateRight,plateBottom
						 */
						if(platePacket.platePicRight>0 
							&& platePacket.platePicLeft>=0
							&& platePacket.platePicTop>=0
							&& platePacket.platePicBottom>0
							&& platePacket.platePicRight > platePacket.platePicLeft
							&& platePacket.platePicBottom > platePacket.platePicTop){
							// Example: left 100, top 200, right 340 and bottom 280 give a 240×80
							// image. Drawing the full picture at (-100,-200) puts the plate region
							// at the origin, and everything outside it is clipped.
							try{
								int with = platePacket.platePicRight - platePacket.platePicLeft;
								int height = platePacket.platePicBottom - platePacket.platePicTop;
								
								BufferedImage image = ImageIO.read(new ByteArrayInputStream(platePacket.pic));
								BufferedImage newImage = new BufferedImage(with,height, image.getType());
								Graphics2D g = newImage.createGraphics();
								try{
									g.drawImage(
										image,
										(-platePacket.platePicLeft),
										(-platePacket.platePicTop),
										null
									);
								}finally{
									g.dispose();
								}
								fileNameBtr= new StringBuilder(128)
									.append("plateSmall_")
									.append(plateHex)
									.append('_')
									.append(xatime)
									.append('_')
									.append(ranx);
								fileNameBtr.append(".jpg");
								File saveF = new File(getPlateSaveDir(), fileNameBtr.toString());
								ImageIO.write(newImage, "JPEG",saveF);
								localPlatePicPath = saveF.getAbsolutePath();
							}catch(Exception e){
								ServiceLog.getLog().error("保存车牌图失败!",e);
							}
						}
					}
					final String plateNumber = throwPlateNumer;
					String plateColor = platePacket.getPlateColor();
					String vehicleColor = null;
					// The camera timestamp from the packet is preferred, and local time is used
					// only when none was parsed.
					CameraEvent event = new CameraEvent(equipment,plateNumber,plateColor,localBigPicPath);
					event.setPlateSmallPath(localPlatePicPath);
					event.setVehicleColor(vehicleColor);
					if(platePacket.dateTime!=null){
						event.setCameraRegPlateMills(platePacket.dateTime.getTime());
					}else{
						event.setCameraRegPlateMills(System.currentTimeMillis());
					}
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
				}catch(Exception ex){
					ServiceLog.getLog().error(ex.getMessage(),ex);
				}
			}
		});
	}
	/**
	 * 获取车牌图片保存的目录
	 * @return
	 */
	public File getPlateSaveDir(){
		// The path is the local picture directory, then a yyyyMMdd folder for today, then the
		// equipment number. It is created on demand, and a failed mkdirs only shows up later as a
		// write error.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		File dateDir = new File(PathFinder.findLocalPicDir(),df.format(new Date()));
		File eqFile = new File(dateDir, equipment.getEquipmentNo());
		if(!eqFile.exists()){
			eqFile.mkdirs();
		}
		return eqFile;
	}
	/**
	 * Every polled callback is first removed from the timeout pool. The first one younger than 5 s
	 * is returned, and older ones fail with TimeoutException. Example: entries aged 6 s and 1 s —
	 * the first is failed, the second gets the packet. An empty queue returns null, and the packet
	 * is then dropped.
	 */
	private SoftTriggerPlatePacketCallback<?> pollSoftTriggerPlatePacketCallback(){
		SoftTriggerPlatePacketCallback<?> c;
		long x = 0;
		while((c = this.softTriggerQueue.poll())!=null){
			ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(c);
			if(x ==0){
				x = ServiceUtil.getServiceContext().currentTimeMillis();
			}
			if((x - c.addQueueMills) < 5000){
				return c;
			}
			try{
				if(c.future!=null && !c.future.isDone()){
					c.future.setException(new TimeoutException("Wait timeout"));
				}
			}catch(Exception e){}
		}
		return null;
	}
	/**
	 * Only the first configured channel counts; null means the equipment has no channel or the
	 * manager does not know it.
	 */
	private PassChannel getPassChannel(){
		List<String> channelNos = equipment.getChannelNos();
		if(channelNos==null || channelNos.isEmpty()){
			return null;
		}
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNos.get(0));
		return passChannel;
	}
	/**
	 * Plate result decoded from the little-endian body of a (0,0) data packet.
	 */
	private static class PlatePacket{
		public static final int DEVICE_NET_LPRC_PLATECOLOR_BLUE = 1;//蓝牌
		public static final int DEVICE_NET_LPRC_PLATECOLOR_YELLOW = 2;//黄牌
		public static final int DEVICE_NET_LPRC_PLATECOLOR_WHITE =3;//白牌
		public static final int DEVICE_NET_LPRC_PLATECOLOR_BLACK = 4;//黑牌
		public static final int DEVICE_NET_LPRC_PLATECOLOR_GREEN = 5;//绿牌
		int triggerMethod;
		byte[] plateBytes;
		int plateColor;
		int platePicLeft;
		int platePicTop;
		int platePicRight;
		int platePicBottom;
		Date dateTime;
		byte[] pic;
		
		public static PlatePacket parse(byte[] data,int offset,int lendth){
			// 84 is the fixed header: a 4-byte trigger method and 16 plate bytes, followed by
			// sixteen 4-byte ints. Those are confidence, colour, type, four box edges, picture
			// length, six date-time fields and two reserved, so 4+16+64=84. Shorter bodies yield
			// null.
			int len = 84;
			if(lendth >= len){
				PlatePacket packet = new PlatePacket();
				// ByteBuffer.wrap with an offset and length sets the position to the offset and
				// the limit to offset+length, so reads start at the body inside the shared array.
				ByteBuffer buf = ByteBuffer.wrap(data, offset, lendth);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				//记录方式
				packet.triggerMethod = buf.getInt();
				//车牌号
				packet.plateBytes = new byte[16];
				buf.get(packet.plateBytes);
				//车牌识别置信度
				buf.getInt();
				//车牌颜色
				packet.plateColor = buf.getInt();
				//车牌类型
				buf.getInt();
				//车牌位置之左
				packet.platePicLeft = buf.getInt();
				//车牌位置之上
				packet.platePicTop = buf.getInt();
				//车牌位置之右
				packet.platePicRight = buf.getInt();
				//车牌位置之下
				packet.platePicBottom = buf.getInt();
				//图片大小
				int picLength = buf.getInt();
				//时间年
				int year = buf.getInt();
				//时间月
				int month = buf.getInt();
				//时间日期
				int day = buf.getInt();
				//时间小时
				int hour = buf.getInt();
				//时间分钟
				int mins= buf.getInt();
				//时间秒
				int secs = buf.getInt();
				
				// Months are 1-based in the packet but 0-based in Calendar. Milliseconds are
				// zeroed because set() leaves those of the current time, and the server's default
				// time zone applies.
				Calendar cl = Calendar.getInstance();
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(year, month-1, day, hour, mins, secs);
				packet.dateTime = cl.getTime();
				//保留区1
				buf.getInt();
				//保留区2
				buf.getInt();
				// The picture is copied only when the bytes after the header hold all of it; a
				// truncated body keeps pic null, so no image is saved. Example: a body of 1084
				// bytes copies a picLength of 1000 but not 1001.
				if(picLength>0){
					if((lendth-len)>=picLength){
						packet.pic = new byte[picLength];
						buf.get(packet.pic);
					}
				}
				return packet;
			}
			return null;
		}
		
		/**
		 * Counts bytes up to the first zero, giving 0 to 16; a missing array counts as 0.
		 */
		public int getPlateLength(){
			int len = 0;
			if(this.plateBytes!=null && this.plateBytes.length>0){
				for(int i=0;i<this.plateBytes.length;i++){
					if(this.plateBytes[i]==0){
						break;
					}
					len++;
				}
				return len;
			}
			return len;
		}
		/**
		 * Unknown colour codes fall back to the blue label.
		 */
		public String getPlateColor(){
			String cl;
			switch (this.plateColor) {
				case DEVICE_NET_LPRC_PLATECOLOR_BLUE:
					cl = "蓝";
					break;
				case DEVICE_NET_LPRC_PLATECOLOR_YELLOW:
					cl = "黄";
					break;
				case DEVICE_NET_LPRC_PLATECOLOR_WHITE:
					cl = "白";
					break;
				case DEVICE_NET_LPRC_PLATECOLOR_BLACK:
					cl = "黑";
					break;
				case DEVICE_NET_LPRC_PLATECOLOR_GREEN:
					cl = "绿";
					break;		
				default:
					cl = "蓝";
					break;
			}
			return cl;
		}
	}
	
	/**
	 * Packets whose head differs from HEAD_0, whose reserve or cmdType is non-zero, or that have
	 * no data are ignored. Command bytes (2,16) and (3,16) go to serial port indexes 0 and 1,
	 * (0,0) is a plate result, and anything else is ignored. All throwables are caught so the I/O
	 * thread keeps reading.
	 */
	private void handleCameraRevPacket(DataPacket packet){
		try{
			//过虑不合理数据包
			if(!Arrays.equals(DataPacket.HEAD_0,packet.head))return;
			int cmd0 = packet.cmd[0];
			int cmd1 = packet.cmd[1];
			if(packet.reserve!=0)return;
			if(packet.cmdType!=0)return;
			if(packet.data==null || packet.length==0)return;
			{
				if(cmd0==2 && cmd1==16){//串口1
					hanleSerialData(0,packet);
				}else if(cmd0==3 && cmd1==16){//串口2
					hanleSerialData(1,packet);
				}else if(cmd0==0 && cmd1==0 ){//车牌号
					//车牌数据包
					PlatePacket platePacket = PlatePacket.parse(packet.data, packet.dataOffset, packet.length);
					if(platePacket!=null){
						// Trigger method 8 results answer a soft trigger and go to the oldest
						// fresh waiting callback; with none waiting they are dropped rather than
						// thrown as plates. Every other result is thrown as a plate event.
						if(platePacket.triggerMethod==8){//软件触发
							SoftTriggerPlatePacketCallback<?> call = pollSoftTriggerPlatePacketCallback();
							if(call!=null){
								call.callback(platePacket);
							}
						}else{
							asynThrowPlate(platePacket);
						}
					}
				}
			}
		}catch(Throwable ex){
			ServiceLog.getLog().error("处理相机数据包异常!",ex);
		}
	}
	private static final int serialcount = 2;
	/**
	 * One lazily created handler per port index, 0 and 1. stop() clears the entries.
	 */
	private final RS485ThreadHandler[] rs485ThreadHandlers = new RS485ThreadHandler[2];
	/**
	 * Received serial bytes are forwarded only to a started handler. Data for a port that has
	 * never been used is dropped.
	 */
	private void hanleSerialData(int port,DataPacket packet){
		RS485ThreadHandler rs485ThreadHandler = this.rs485ThreadHandlers[port];
		if(rs485ThreadHandler!=null && rs485ThreadHandler.isStarted() && packet.length>0){
			rs485ThreadHandler.handleRecevie(packet.data, packet.dataOffset, packet.length);
		}
	}
	/**
	 * 开闸
	 */
	public OperationFuture<Integer> doRaisePoleAction() {
		// A null roadGateIO is treated as 0. Value 0 selects output 1 and any other value selects
		// output 2, and the value written is always 0; for example, roadGateIO 1 writes 0 to
		// output 2.
		Integer io = equipment.getEquipmentConfig().getConfigIntValue("roadGateIO");	
		if(io==null){
			io = 0;
		}
		//0:1路无源继电器&2路无源继电器
		OperationFuture<Integer> f = QLMCameraTool.setOutputGPIOValue(equipment.getIp(), io==0?1:2, 0);
		setOpLog(f,new StringBuilder()
			.append(io==0?"继电器1":"继电器2")
			.append("开闸")
			.toString()
		);
		return f;
	}
	
	public OperationFuture<Integer> doDownPoleAction() {
		Integer io = equipment.getEquipmentConfig().getConfigIntValue("roadGateIO");	
		if(io==null){
			io = 0;
		}
		// io1 flips the selection, so the output opposite to the raise command is driven.
		// roadGateIO 0 gives io1=1 and output 2; any other value gives io1=0 and output 1.
		int io1 = (io==0?1:0);
		//0:1路无源继电器&2路无源继电器
		OperationFuture<Integer> f = QLMCameraTool.setOutputGPIOValue(equipment.getIp(), io1==0?1:2, 0);
		setOpLog(f,new StringBuilder()
			.append(io1==0?"继电器1":"继电器2")
			.append("关闸")
			.toString()
		);
		return f;
	}
	/**
	 * 不支持停止操作, 直接返回1
	 * @return
	 */
	public OperationFuture<Integer> doStopPoleAction() {
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.setResult(1);
		return f;
	}
	/**
	 * 获取相机序列号
	 * @return
	 */
	public String getCameraSn(){
		// The serial number last read by the runner, or null before start() or before any
		// successful read.
		TaskRunner taskRunner0=this.taskRunner;
		if(taskRunner0!=null){
			return taskRunner0.cameraSn;
		}
		return null;
	}
	/**
	 * componentID may be a Long or anything whose toString parses as a long, and a missing or
	 * unparsable value fails the returned future. The ID is stored before playing, so reconnects
	 * can replay it even when this attempt returns -1 because the camera is not yet connected.
	 */
	@Override
	public OperationFuture<Integer> play(Map<String, Object> param) {
		if(param==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("Missing parameter: componentID"));
			return xf;
		}
		Object x = param.get("componentID");
		if(x==null){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception("Missing parameter: componentID"));
			return xf;
		}
		Long hwnd0 ;
		try{
			if(x instanceof Long){
				hwnd0 = (Long)x; 
			}else{
				hwnd0 = Long.valueOf(x.toString());
			}
		}catch(Exception ex){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setException(new Exception(new StringBuilder().append("Missing parameter: componentID:").append(x).toString()));
			return xf;
		}	
		this.hwnd = hwnd0;
		return nativePlay(hwnd0,false,this.equipment.getIp());
	}
	/**
	 * hwnd is cleared first so later reconnects do not restart playback.
	 */
	public OperationFuture<Integer> stopPlay(Map<String, Object> param) {
		this.hwnd=null;
		return stopNativePlay();
	}
	
	private OperationFuture<Integer> stopNativePlay(){
		Map<String,String> paramMap = new LinkedHashMap<String,String>();
		String opName = new StringBuilder("[")
			.append(equipment.getIp())
			.append("] stop playing")
			.toString();
		String serviceName="stopPlay";
		long timeoutMills = 3000;
		paramMap.put("cameraId",equipment.getEquipmentNo());
		paramMap.put("ip",equipment.getIp());
		
		return getLocalProcessTransport().doRemoteService(
			VIDEO_ACTION,
			serviceName, 
			paramMap, 
			timeoutMills, 
			opName
		);
	}

	@Override
	public boolean isNeedAlwaysPlaying() {
		return false;
	}

	@Override
	public Long getPlayingComponentID() {
		return hwnd;
	}
	/**
	 * False before start(). After stop() it reports the stopped runner's connection state.
	 */
	public boolean isWorkingProperly() {
		TaskRunner taskRunner0 = this.taskRunner;
		if(taskRunner0!=null){
			return taskRunner0.isConnected();
		}
		return false;
	}
	/**
	 * Queues a callback that throws the resulting plate like a normal recognition, then sends the
	 * trigger. The returned future is the trigger command's own result; the callback's future only
	 * records delivery or the 5 s timeout.
	 */
	public OperationFuture<Integer> triggerRegPlate() {
		OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
		final SoftTriggerPlatePacketCallback<Integer> ax = new SoftTriggerPlatePacketCallback<Integer>() {
			public Integer onSuccess(PlatePacket packet) throws Exception {
				asynThrowPlate(packet);
				return 0;
			}
		};
		ax.addToQueue(xf);
		OperationFuture<Integer> r = QLMCameraTool.softTrigger(equipment.getIp());
		setOpLog(r,"软触发识别");
		return r;
	}
	/**
	 * Returns the callback's future, not the trigger's. It completes with 0 once the picture is
	 * written to savePath, 1 if the packet had no picture or the trigger failed, and -30000 if
	 * writing threw; it fails with TimeoutException after 5 s without a packet. The callback runs
	 * on the work pool because it writes a file.
	 */
	public OperationFuture<Integer> capture(Map<String, Object> param) {
		OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
		if(param==null || param.get("savePath")==null){
			xf.setException(new Exception("缺少参数: savePath"));
			return xf;
		}
		final String savePath = param.get("savePath").toString();
		final SoftTriggerPlatePacketCallback<Integer> ax = new SoftTriggerPlatePacketCallback<Integer>() {
			@Override
			public Integer onSuccess(PlatePacket packet) throws Exception {
				try{
					if(packet.pic==null || packet.pic.length==0){
						return 1;
					}
					File saveF = new File(savePath);
					File pa = saveF.getParentFile();
					if(pa!=null && !pa.exists()){
						pa.mkdirs();
					}
					FileOutputStream out = new FileOutputStream(saveF);
					try{
						out.write(packet.pic);
					}finally{
						out.close();
					}
				}catch(Exception ex){
					ServiceLog.getLog().info(new StringBuilder(String.valueOf(equipment.getName()))
						.append("[")
						.append(equipment.getIp())
						.append("]保存图片异常: ")
						.append(ex.getMessage())
						.toString()
					);
					return -30000;
				}
				return 0;
			}
		};
		ax.isAsynRunCallback = true;
		ax.addToQueue(xf);
		OperationFuture<Integer> r = QLMCameraTool.softTrigger(equipment.getIp());
		setOpLog(r,"抓拍图片(软触发识别)");
		// If the trigger itself fails, the queued callback is withdrawn from the queue and the
		// timeout pool so it cannot consume a packet meant for another trigger.
		r.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
			public void operationComplete(OperationFuture<Integer> future) {
				if(future.isCancelled() || future.getException()!=null || future.getResult()==null || (future.getResult()).intValue()!=0){
					softTriggerQueue.remove(ax);
					ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(ax);
					xf.setResult(1);
				}
			}
			public void waitCompleteTimeout() {
			}
		});
		return xf;
	}
	@Override
	public EquipmentState getEquipmentState() {
		return isWorkingProperly()?EquipmentState.CONNECTED:EquipmentState.DISCONNECTED;
	}
	/**
	 * Cancellation, exceptions, a null result and non-zero codes are logged separately. Only
	 * result 0 refreshes latestedOpSuccessMills, which postpones doRun's serial-number probe.
	 */
	private void setOpLog(OperationFuture<Integer> f,final String opName){
		f.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
			public void waitCompleteTimeout() {
			}
			public void operationComplete(OperationFuture<Integer> futrue) {
				if(futrue.isCancelled()){
					ServiceLog.getLog().error(new StringBuilder("相机: ")
							.append(equipment.getName())
							.append("[")
							.append(equipment.getIp())
							.append("] ")
							.append(opName)
							.append(", 操作被取消")
							.toString()
					);
				}else if(futrue.getException()!=null){
					ServiceLog.getLog().error(new StringBuilder("相机: ")
							.append(equipment.getName())
							.append("[")
							.append(equipment.getIp())
							.append("] ")
							.append(opName)
							.append(", 操作异常，原因: ")
							.append(futrue.getException())
							.toString());
				}else if(futrue.getResult()==null){
					ServiceLog.getLog().error(new StringBuilder("相机: ")
							.append(equipment.getName())
							.append("[")
							.append(equipment.getIp())
							.append("] ")
							.append(opName)
							.append(", 操作失败, 未知结果")
							.toString());
				}else if((futrue.getResult()).intValue()!=0){
					ServiceLog.getLog().error(new StringBuilder("相机: ")
							.append(equipment.getName())
							.append("[")
							.append(equipment.getIp())
							.append("] ")
							.append(opName)
							.append(", 操作失败，错误码: ")
							.append(futrue.getResult())
							.toString());
				}else{
					latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
				}
			}});
	}
	/**
	 * Reads the port's current settings first and writes only when they differ from the requested
	 * SerialPortConfig, returning 0 without a write when they are equal. Otherwise the outcome of
	 * the write — cancel, exception or code — is passed through to xf.
	 */
	@Override
	public OperationFuture<Integer> setSerialIfNeed(Map<String,Object> param) {
		final OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
		final SerialPortConfig config = SerialPortConfig.createFromMap(param);
		OperationFuture<SerialPortConfig> ix = QLMCameraTool.getSerialPortConfig(equipment.getIp(), config.port);
		ix.addCompleteListener(new OperationFuture.CompleteListener<SerialPortConfig>() {
			public void operationComplete(OperationFuture<SerialPortConfig> fu) {
				if(fu.isCancelled()){
					xf.cancel(true);
				}else if(fu.getException()!=null){
					xf.setException(fu.getException());
				}else{
					SerialPortConfig config1 = fu.getResult();
					if(config1!=null && config1.equals(config)){
						xf.setResult(0);
						return;
					}
					OperationFuture<Integer> ix = QLMCameraTool.setSerialPortConfig(equipment.getIp(), config);
					setOpLog(ix,new StringBuilder("设置串口")
						.append(config.port)
						.append("设置")
						.toString()
					);
					ix.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
						public void operationComplete(OperationFuture<Integer> f) {
							if(f.isCancelled()){
								xf.cancel(true);
							}else if(f.getException()!=null){
								xf.setException(f.getException());
							}else{
								xf.setResult(f.getResult());
							}
						}
						public void waitCompleteTimeout() {}
					});
				}
			}
			public void waitCompleteTimeout() {}
		});
		return xf;
	}
	
	/**
	 * Switches the port to transparent RS485 mode; the result is only logged and never awaited.
	 */
	private OperationFuture<Integer> startSerial(int port){
		String opName = new StringBuilder("打开串口")
			.append(port)
			.toString();
		OperationFuture<Integer> f = QLMCameraTool.enableRs485Transparent(equipment.getIp(), port, true);
		setOpLog(f,opName);
		return f;
	}
	
	/**
	 * Returns null when the runner is absent or stopped, or when the index is outside 0..1.
	 * Creation uses double-checked locking on this object and re-checks stopped inside, so it
	 * cannot race with stop(), which holds the same monitor. The handler is started and stored
	 * before the port mode is switched, and that switch is not awaited.
	 */
	protected RS485ThreadHandler getRS485ThreadHandler(final int index){
		TaskRunner taskRunner0=this.taskRunner;
		if(taskRunner0 ==null || taskRunner0.stopped)return null;
		if(index <0 || index >= this.rs485ThreadHandlers.length)return null;
		RS485ThreadHandler rs485ThreadHandler = this.rs485ThreadHandlers[index];
		if(rs485ThreadHandler==null){
			synchronized(this){
				rs485ThreadHandler = this.rs485ThreadHandlers[index];
				if(rs485ThreadHandler==null){
					if(taskRunner0.stopped)return null;
					rs485ThreadHandler = new RS485ThreadHandler(index) {
						// A send counts as true only when the camera returns code 0; cancellation
						// and exceptions are passed on unchanged.
						protected OperationFuture<Boolean> directSend(byte[] data) {
							final OperationFutureHandler<Boolean> xf = ServiceUtil.getServiceContext().createOperationFuture();
							try {
								OperationFuture<Integer> of = QLMCameraTool.sendSerialData(
									equipment.getIp(), 
									this.portIndex, 
									data);
								setOpLog(of,new StringBuilder("向串口")
									.append(this.portIndex)
									.append("发送RS485数据")
									.toString()
								);
								of.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
									public void operationComplete(OperationFuture<Integer> future){
										if(future.isCancelled()){
											xf.cancel(true);
										}else if(future.getException()!=null){
											xf.setException(future.getException());
										}else{
											xf.setResult(future.getResult()!=null && (future.getResult().intValue()==0)?true:false);
										}
									}
									public void waitCompleteTimeout() {
									}
								});
							} catch (Throwable ex) {
								xf.setException(ex);
							}
							return xf;
						}						
					};
					rs485ThreadHandler.start();
					this.rs485ThreadHandlers[index] = rs485ThreadHandler;
					startSerial(index);
				}else{
					return rs485ThreadHandler;
				}
			}
		}else{
			return rs485ThreadHandler;
		}
		return rs485ThreadHandler;
	}
	@Override
	public <R> OperationFuture<R> sendHaveResponseRS485Data(int portIndex, byte[] data,
			ReceiveDataHandler<R> handler) {
		// A response handler is required on this path, so null fails the future at once.
		final OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(handler==null){
			f.setException(new NullPointerException("ReceiveDataHandler 不能为空"));
			return f;
		}
		return this.sendRS485Data(portIndex, data, handler, 0);
	}
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,byte[] data){
		return this.sendRS485Data(portIndex, data, null, 0);
	}
	public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex,byte[] data,long waitMills){
		return this.sendRS485Data(portIndex, data, null, waitMills);
	}
	/**
	 * Empty data fails at once. A missing or unstarted handler fails with a message that tells a
	 * stopped driver apart from a handler that could not be created. Otherwise the data, handler,
	 * future and wait time are queued on the port's handler.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <R> OperationFuture<R> sendRS485Data(int portIndex,byte[] data,ReceiveDataHandler<R> handler,long waitMills){
		OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
		if(data==null || data.length==0){
			f.setException(new RuntimeException("发送数据为空!"));
			return f;
		}
		TaskRunner taskRunner0=this.taskRunner;
		RS485ThreadHandler shandler = getRS485ThreadHandler(portIndex);
		if(shandler == null || !shandler.isStarted()){
			if(taskRunner0 ==null || taskRunner0.stopped){
				f.setException(new IllegalStateException("驱动已经停止!"));
			}else{
				f.setException(new IllegalStateException("初始化发送串口线程失败!"));
			}
			return f;
		}
		shandler.sendToQueue(data, handler, f, waitMills);
		return f;
	}

	@Override
	@Deprecated
	public void setPoleSate(EquipmentState state) {}

	@Override
	public boolean isSupportStopPole() {
		return false;
	}
	@Override
	public boolean isSupportDownPole() {
		return true;
	}
	/**
	 * True only for a channel of this camera, and only while inputIO1 is configured as 4.
	 */
	@Override
	public boolean isConnGround(String channelNo) {
		if(channelNo==null || channelNo.length()==0)return false;
		List<String> channelNos = this.equipment.getChannelNos();
		if(channelNos==null || !channelNos.contains(channelNo))return false;
		Integer ioOp1 = equipment.getEquipmentConfig().getConfigIntValue("inputIO1");
		if(ioOp1!=null && ioOp1.intValue()==4){
			return true;
		}
		return false;
	}
	/**
	 * Also requires a live connection, so a pressure flag left over from before a disconnect is
	 * ignored.
	 */
	@Override
	public boolean isGroundPressure(String channelNo) {
		if(channelNo==null || channelNo.length()==0)return false;
		List<String> channelNos = this.equipment.getChannelNos();
		if(channelNos==null || !channelNos.contains(channelNo))return false;
		return this.isWorkingProperly() && this.groundPressure;
	}

	/**
	 * Only modes 1 and 2 report barrier position; mode 3 does not count.
	 */
	@Override
	public boolean isSupportBarrierStateDetected() {
		Equipment equipment = this.getEquipment();
		Integer ioOp = equipment.getEquipmentConfig().getConfigIntValue("inputIO2");
		if(ioOp!=null && (ioOp.intValue()==1 || ioOp.intValue()==2)){
			return true;
		}
		return false;
	}
	/**
	 * groundPressureMills is set on each pressure edge and never reset, so this stays true once
	 * any pressure was seen, as long as the camera is connected.
	 */
	public boolean hasLineGround(){
		return this.isWorkingProperly() && this.groundPressureMills>0;
	}
	/**
	 * Duration of the current pressure: pressure first seen at t gives 1500 at t+1500 ms. It
	 * returns 0 with no pressure or no connection.
	 */
	public long getPressureMills(){
		if(this.isWorkingProperly() && this.groundPressure && (this.groundPressureMills>0)){
			return ServiceUtil.getServiceContext().currentTimeMillis() - this.groundPressureMills;
		}
		return 0;
	}
	
	
	/**
	 * Returns the raw camera future. A mode of 0 or 1 also counts as a successful operation for
	 * the connection probe.
	 */
	public OperationFuture<Integer> getCheduiMode(){
		OperationFuture<Integer> fx = QLMCameraTool.getCheduiMode(equipment.getIp());
		fx.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
			public void operationComplete(OperationFuture<Integer> future) {
				if(future.isCancelled() || future.getException()!=null || future.getResult()==null)return;
				int cv = (future.getResult()).intValue();
				if(cv==0 || cv==1){
					latestedOpSuccessMills = ServiceUtil.getServiceContext().currentTimeMillis();
				}
			}
			public void waitCompleteTimeout() {
			}});
		return fx;
	}
	
	public OperationFuture<Integer> enableCheduiMode(boolean enable){
		OperationFuture<Integer> fx = QLMCameraTool.enableCheduiMode(equipment.getIp(),enable);
		this.setOpLog(fx,new StringBuilder().append(enable?"开启":"关闭").append("车队模式").toString());
		return fx;
	}
	
	/**
	 * Cached camera list keyed by plate, valid only for the camera whose serial is in
	 * cameraBlackWhiteSn. Null forces a full paged query on the next sync, and doOpWhiteBlackList
	 * mirrors each successful change into it.
	 */
	private volatile Map<String,CameraPlate> cameraBlackWhiteList;
	private volatile String cameraBlackWhiteSn;
	/**
	 * Serialises whole sync runs, so two callers never diff or modify the camera list at the same
	 * time.
	 */
	private final Object downloadBlackWhiteListLock = new Object();

	@Override
	public boolean isSupportWhiteList() {
		return true;
	}
	@Override
	public boolean isSupportBlackList() {
		return true;
	}

	@Override
	public void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList, Collection<PlateEntry> blackList,ImportPlateCallback callback) throws Exception {
		downlodAllWhiteBlackList(whiteList,blackList,callback,false);
	}
	/**
	 * Appended to ten-character day strings: the start of day for begin dates and the last second
	 * for end dates.
	 */
	private static final String TIME1 = " 00:00:00";
	private static final String TIME2 = " 23:59:59";
	/**
	 * Reports onCheck, then requires a connected runner with a serial number and drops the cache
	 * if the serial changed. Under the lock it loads the camera list when not cached, diffs it
	 * against the requested lists and reports the counts. Unless onlyCheck is set, it then applies
	 * deletes, updates and inserts. Null request lists count as empty.
	 */
	private void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList01, Collection<PlateEntry> blackList01,ImportPlateCallback callback,boolean onlyCheck) throws Exception{
		try{
			if(callback!=null){
				callback.onCheck(equipment.getEquipmentNo(),onlyCheck);
			}
			TaskRunner taskRunner0=this.taskRunner;
			if(taskRunner0 ==null){
				throw new Exception(new StringBuilder("设备").append(equipment.getName()).append("未连接!").toString());
			}
			if(!taskRunner0.isConnected()){
				throw new Exception(new StringBuilder("设备").append(equipment.getName()).append("未连接!").toString());
			}
			String camearaSn = taskRunner0.cameraSn;
			if(camearaSn==null || camearaSn.length()==0){
				throw new Exception(new StringBuilder("设备").append(equipment.getName()).append("未连接!").toString());
			}
			if(this.cameraBlackWhiteSn!=null){
				if(!camearaSn.equals(this.cameraBlackWhiteSn)){
					this.cameraBlackWhiteSn = null;
					this.cameraBlackWhiteList = null;
				}
			}
			final Collection<PlateEntry> whiteList0;
			if(whiteList01!=null){
				whiteList0 = whiteList01; 
			}else{
				whiteList0 = new LinkedList<PlateEntry>();
			}
			final Collection<PlateEntry> blackList0;
			if(blackList01!=null){
				blackList0 = blackList01;
			}else{
				blackList0 = new LinkedList<PlateEntry>();
			}
			synchronized(this.downloadBlackWhiteListLock){
				String ip = equipment.getIp();
				Map<String,CameraPlate> cameraBlackWhiteListMap = this.cameraBlackWhiteList;
				if(cameraBlackWhiteListMap==null){
					if(callback!=null){
						callback.onQueryAll(equipment.getEquipmentNo());
					}
					cameraBlackWhiteListMap = new HashMap<String,CameraPlate>();
					int pageNum = 1;
					// Pages start at 1 with a 12 s wait each, and a null page fails the sync.
					// Paging stops on an empty page, a zero count, or a page shorter than
					// pageSize: with pageSize 100 and 250 entries it reads 100, 100 and 50 and
					// stops. The connection is re-checked before every page.
					while(true){
						if(taskRunner0.stopped){
							throw new Exception(new StringBuilder("设备").append(equipment.getName()).append("已断开连接!").toString());
						}
						if(!taskRunner0.isConnected()){
							throw new Exception(new StringBuilder("设备").append(equipment.getName()).append("已断开连接!").toString());
						}
						OperationFuture<CameraPlateList> of = QLMCameraTool.queryBlackWhiteList(ip, pageNum++, null);
						CameraPlateList list = of.get(12,TimeUnit.SECONDS);
						if(list==null){
							throw new Exception(new StringBuilder("设备").append(equipment.getName()).append(" 查询黑白名单列表超时").toString());
						}
						if(list.list!=null && !list.list.isEmpty()){
							for(CameraPlate p:list.list){
								if(p!=null && p.plate!=null && p.plate.length()>0){
									cameraBlackWhiteListMap.put(p.plate,p);
								}
							}
						}
						if(list.count ==0 || list.list==null || list.list.isEmpty()){
							break;
						}
						if(list.list.size() < list.pageSize){
							break;
						}						
					}
					this.cameraBlackWhiteList = cameraBlackWhiteListMap;
					this.cameraBlackWhiteSn = camearaSn;
				}
				// The diff works on a copy so the cache keeps every entry. Type 0 counts as white
				// and any other type as black.
				Map<String,CameraPlate> cameraPlateListMap0 = new HashMap<String,CameraPlate>();
				int cameraWhiteCount = 0,cameraBlackCount=0;
				for(CameraPlate p:cameraBlackWhiteListMap.values()){
					if(p.type ==0)
						cameraWhiteCount++;
					else
						cameraBlackCount++;
					cameraPlateListMap0.put(p.plate, p);
				}
				if(callback!=null){
					callback.onQueryAllFinish(equipment.getEquipmentNo(), cameraWhiteCount, cameraBlackCount, whiteList0.size(), blackList0.size());
				}
				//黑白名单各自的新增、更新、删除及无需处理分类
				List<PlateEntry> insertW=new LinkedList<PlateEntry>(),
					updateW=new LinkedList<PlateEntry>(),
					deleteW=new LinkedList<PlateEntry>(),
					insertB=new LinkedList<PlateEntry>(),
					updateB=new LinkedList<PlateEntry>(),
					deleteB=new LinkedList<PlateEntry>(),
					simpleListW=new LinkedList<PlateEntry>(),
					simpleListB=new LinkedList<PlateEntry>();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Each requested plate removes its camera entry from the copy. Absent means
				// insert; present but disabled, time-segmented or of the other type means update;
				// otherwise it is updated only when the begin or end second differs. A plate
				// requested twice, or in both lists, finds nothing the second time and lands in an
				// insert list.
				for(PlateEntry white:whiteList0){
					if(white.getPlate()==null || white.getPlate().length()<=0)continue;
					CameraPlate plateA = cameraPlateListMap0.remove(white.getPlate());
					if(plateA==null){
						insertW.add(white);
						continue;
					}
					boolean needUpdate = false;
					if(!plateA.enable || plateA.useTimeSeg || plateA.type!=0){
						needUpdate = true;
					}else{//有效期不一致时需要更新
						long bTime = getTimeSecs(white.getBeginDate(),df,true);
						long eTime = getTimeSecs(white.getEndDate(),df,false);
						if(bTime!= plateA.beginTime || eTime!=plateA.endTime){
							needUpdate = true;
						}
					}
					if(needUpdate){
						updateW.add(white);
					}else{
						simpleListW.add(white);
					}
				}
				for(PlateEntry black:blackList0){
					if(black.getPlate()==null || black.getPlate().length()<=0)continue;
					CameraPlate plateA = cameraPlateListMap0.remove(black.getPlate());
					if(plateA==null){
						insertB.add(black);
						continue;
					}
					boolean needUpdate = false;
					if(!plateA.enable || plateA.useTimeSeg || plateA.type!=1){
						needUpdate = true;
					}else{
						long bTime = getTimeSecs(black.getBeginDate(),df,true);
						long eTime = getTimeSecs(black.getEndDate(),df,false);
						if(bTime!= plateA.beginTime || eTime!=plateA.endTime){
							needUpdate = true;
						}
					}
					if(needUpdate){
						updateB.add(black);
					}else{
						simpleListB.add(black);
					}
				}
				// Whatever is left in the copy is on the camera but was not requested, so it is
				// deleted from the list matching its type. The dates are rebuilt from the stored
				// seconds only for reporting.
				if(!cameraPlateListMap0.isEmpty()){//（需要删除）清空相机多余的黑白名单
					SimpleDateFormat df1= new SimpleDateFormat("yyyy-MM-dd");
					Iterator<Map.Entry<String, CameraPlate>> it = cameraPlateListMap0.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry<String, CameraPlate> entry = it.next();
						it.remove();
						PlateEntry del = new PlateEntry();
						del.setPlate(entry.getValue().plate);
						try{
							del.setBeginDate(df1.format(new Date(entry.getValue().beginTime*1000)));
							del.setEndDate(df1.format(new Date(entry.getValue().endTime*1000)));
						}catch(Exception e){}
						if(entry.getValue().type==0){
							deleteW.add(del);
						}else{
							deleteB.add(del);
						}
					}
					
				}
				// With nothing to change, the counts are reported and the method returns with the
				// cache kept.
				if(insertW.size()==0
					&& updateW.size() == 0
					&& deleteW.size() ==0
					&& insertB.size() == 0
					&& updateB.size() == 0
					&& deleteB.size() ==0){
					if(callback!=null){
						callback.onCheckReusult(
							equipment.getEquipmentNo(), 
							0,
							0,
							0,
							simpleListW.size(),
							0,
							0,
							0,
							simpleListB.size(),
							onlyCheck
						);
					}
					return;
				}else{
					if(callback!=null){
						callback.onCheckReusult(
							equipment.getEquipmentNo(), 
							insertW.size(),
							updateW.size(),
							deleteW.size(),
							simpleListW.size(),
							insertB.size(),
							updateB.size(),
							deleteB.size(),
							simpleListB.size(),
							onlyCheck
						);
					}
				}
				//仅仅检测是否需要同步
				if(onlyCheck)return;
				if(ServiceLog.getLog().isInfoEnabled()){
					ServiceLog.getLog().info(new StringBuilder()
						.append(equipment.getIp())
						.append(": 发现车牌需要同步，准备下载最新的车牌信息! ")	
						.toString()
					);
				}
				boolean needRecheck = false;
				if(callback!=null){
					callback.onStartDownlod(equipment.getEquipmentNo());
				}
				boolean reLoadAll = true;//下载出现错误后，应该释放总车牌缓存，强制下次重新获取最新车牌
				try{
					// When both requested lists are empty but the camera has entries, one
					// clear-all command with a 15 s wait replaces per-entry deletes, and
					// everything is reported as succeeded. needRecheck then runs a check-only
					// pass, which queries the camera again because the cache is dropped in the
					// finally block.
					if(whiteList0.isEmpty() && blackList0.isEmpty() && !cameraBlackWhiteListMap.isEmpty()){//清空所有黑白名单
						Integer h = QLMCameraTool.clearAllBlackWhiteList(ip).get(15, TimeUnit.SECONDS);
						if(h==null){
							throw new Exception(new StringBuilder().append(equipment.getIp()).append(": 清空黑白名单超时!").toString());
						}
						if(h.intValue() !=0 ){
							throw new Exception(new StringBuilder().append(equipment.getIp()).append(": 清空黑白名单失败!").toString());
						}
						ServiceLog.getLog().info(new StringBuilder().append(equipment.getIp()).append(": ").append("黑白名单已被清空").toString());
						if(callback!=null){
							List<PlateEntry> emptyList = new LinkedList<PlateEntry>();
							callback.onFinishDownlod(equipment.getEquipmentNo(),
								whiteList0, 
								blackList0, 
								whiteList0, 
								emptyList, 
								blackList0,
								emptyList
							);
						}
						needRecheck = true;
					}else{
						LinkedList<PlateEntry> whiteSuccess = new LinkedList<PlateEntry>();
						LinkedList<PlateEntry> whiteFaild = new LinkedList<PlateEntry>();
						LinkedList<PlateEntry> blackSuccess = new LinkedList<PlateEntry>();
						LinkedList<PlateEntry> blackFaild = new LinkedList<PlateEntry>();
						doOpWhiteBlackList(ip,cameraBlackWhiteListMap,insertW, updateW, deleteW,whiteSuccess,whiteFaild,0);
						doOpWhiteBlackList(ip,cameraBlackWhiteListMap,insertB, updateB, deleteB,blackSuccess,blackFaild,1);
						if(ServiceLog.getLog().isInfoEnabled()){
							ServiceLog.getLog().info(new StringBuilder().append(equipment.getIp()).append(": ").append("下载黑白名单操作完成!").toString());
						}
						if(ServiceLog.getLog().isInfoEnabled()){
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 通道白名单总车牌数: ").append(whiteList0.size()).toString());
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 白名单相机已存在数: ").append(simpleListW.size()).toString());
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 白名单本次成功数: ").append(whiteSuccess.size()).append(" ").append(whiteSuccess).toString());
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 白名单本次失败数: ").append(whiteFaild.size()).append(" ").append(whiteFaild).toString());
							
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 通道黑名单总车牌数: ").append(blackList0.size()).toString());
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 黑名单相机已存在数: ").append(simpleListB.size()).toString());
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 黑名单本次成功数: ").append(blackSuccess.size()).append(" ").append(blackSuccess).toString());
							ServiceLog.getLog().info(new StringBuilder().append(ip).append(": 黑名单本次失败数: ").append(blackFaild.size()).append(" ").append(blackFaild).toString());
						}
						if(callback!=null){
							callback.onFinishDownlod(equipment.getEquipmentNo(),whiteList0, blackList0, whiteSuccess, whiteFaild, blackSuccess, blackFaild);
						}
						if(whiteFaild.size()==0 && blackFaild.size()==0){//所有都执行下载了, 则不应该释放缓存
							reLoadAll = false;
						}
					}
				}finally{
					// Any failure or exception drops the cache, so the next sync reads the camera
					// list again instead of trusting a partly applied state.
					if(reLoadAll){
						this.cameraBlackWhiteList=null;
					}
				}
				if(!onlyCheck && needRecheck){
					// The recursive call re-enters downloadBlackWhiteListLock on the same thread,
					// which Java monitors allow.
					downlodAllWhiteBlackList(whiteList0, blackList0, callback,true);
				}
			}
		}catch(Exception  ex){
			if(callback!=null){
				// The callback receives the cause of an ExecutionException from a timed get, and
				// the reassigned ex is what gets rethrown. Without a callback the original
				// exception is thrown unchanged.
				if(ex instanceof ExecutionException){
					ExecutionException ex1 = (ExecutionException)ex;
					if(ex1.getCause()!=null){
						Throwable ex0 = ex1.getCause();
						if(ex0 instanceof Exception){
							ex = (Exception)ex0;
						}else{
							ex = new Exception(ex0.getMessage(),ex0);
						}
					}
				}
				callback.onDownlodException(equipment.getEquipmentNo(),ex);
			}		
			throw ex;
		}
	}
	/**
	 * Ten-character values are taken as whole days and extended with TIME1 or TIME2. Null, empty
	 * or unparsable values, and results at or before the epoch, fall back to the fixed midnight
	 * calendar instant set below in the default zone. The result is in seconds, matching
	 * CameraPlate begin and end times.
	 */
	private long getTimeSecs(String dateTime,SimpleDateFormat dateTimeFormat,boolean beginTime){
		long timeMills =0;
		if(dateTime!=null && dateTime.length()>0){
			if(dateTime.length()==10){//仅仅是天
				if(beginTime){
					dateTime = new StringBuilder(dateTime).append(TIME1).toString();
				}else{
					dateTime = new StringBuilder(dateTime).append(TIME2).toString();
				}
			}
			if(dateTimeFormat==null){
				dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			try{
				timeMills = dateTimeFormat.parse(dateTime).getTime();
			}catch(Exception e){}		
		}
		if(timeMills <=0){
			//默认获取2000年的时间戳
			Calendar cl = Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			cl.set(2000, 0, 1, 0, 0, 0);
			timeMills = cl.getTimeInMillis();
		}
		return timeMills/1000;
	}
	/**
	 * Applies deletes, then updates, then inserts for one list type passed as opType, waiting up
	 * to 8.5 s per camera call. Every entry ends in exactly one of successList or errorList, and
	 * once the connection is lost the remaining entries fail without calling the camera.
	 * Successful changes are mirrored into the cache map.
	 */
	private void doOpWhiteBlackList(
		String ip,
		Map<String,CameraPlate> cameraBlackWhiteListMap,
		List<PlateEntry> insertList,
		List<PlateEntry> updateList,
		List<PlateEntry> deleteList,
		List<PlateEntry> successList,
		List<PlateEntry> errorList,
		int opType
	){
		if(deleteList!=null && !deleteList.isEmpty()){
			for(PlateEntry en:deleteList){
				if(en.getPlate()==null || en.getPlate().length()<=0){
					errorList.add(en);
					continue;
				}
				if(!isWorkingProperly()){
					errorList.add(en);
					continue;
				}
				// Deletes go by the camera id taken from the cache, so an entry missing from the
				// cache fails.
				CameraPlate old = cameraBlackWhiteListMap.get(en.getPlate());
				if(old!=null){
					try{
						Integer h = QLMCameraTool.delBlackWhiteListById(ip, old.id).get(8500,TimeUnit.MILLISECONDS);
						if(h==null || h.intValue()!=0){
							errorList.add(en);
						}else{
							successList.add(en);
							cameraBlackWhiteListMap.remove(old.plate);
						}
					}catch(Exception ex){
						errorList.add(en);
					}
				}else{
					errorList.add(en);
				}
			}
		}
		if(updateList!=null && !updateList.isEmpty()){
			SimpleDateFormat dateTimeFormat = null;
			for(PlateEntry en:updateList){
				if(en.getPlate()==null || en.getPlate().length()<=0){
					errorList.add(en);
					continue;
				}
				if(!isWorkingProperly()){
					errorList.add(en);
					continue;
				}
				CameraPlate old = cameraBlackWhiteListMap.get(en.getPlate());
				if(old!=null){
					try{
						// The update keeps id, creation time and plate from the camera entry, and
						// sets enabled, no time segments, the list type and the new begin and end
						// seconds. The cached entry is changed in place only after code 0.
						CameraPlate updateP = new CameraPlate();
						updateP.id = old.id;
						updateP.createTime = old.createTime;
						updateP.plate = old.plate;
						updateP.useTimeSeg = false;
						updateP.enable = true;
						updateP.type = opType;
						if(dateTimeFormat==null){
							dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						}
						updateP.beginTime = getTimeSecs(en.getBeginDate(),dateTimeFormat,true);
						updateP.endTime = getTimeSecs(en.getEndDate(),dateTimeFormat,false);
						Integer h = QLMCameraTool.updateBlackWhiteList(ip, updateP).get(8500,TimeUnit.MILLISECONDS);
						if(h==null || h.intValue()!=0){
							errorList.add(en);
						}else{
							old.useTimeSeg = updateP.useTimeSeg;
							old.enable = updateP.enable;
							old.type = updateP.type;
							old.beginTime = updateP.beginTime;
							old.endTime = updateP.endTime;
							successList.add(en);
						}
					}catch(Exception ex){
						errorList.add(en);
					}
				}else{
					errorList.add(en);
				}
			}
		}
		if(insertList!=null && !insertList.isEmpty()){
			SimpleDateFormat dateTimeFormat = null;
			for(PlateEntry en:insertList){
				if(en.getPlate()==null || en.getPlate().length()<=0){
					errorList.add(en);
					continue;
				}
				if(!isWorkingProperly()){
					errorList.add(en);
					continue;
				}
				CameraPlate add = new CameraPlate();
				add.plate = en.getPlate();
				add.useTimeSeg = false;
				add.enable = true;
				add.type = opType;
				if(dateTimeFormat==null){
					dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				add.beginTime = getTimeSecs(en.getBeginDate(),dateTimeFormat,true);
				add.endTime = getTimeSecs(en.getEndDate(),dateTimeFormat,false);
				try{
					CameraPlate newAdd = QLMCameraTool.addBlackWhiteListOne(ip, add).get(8500,TimeUnit.MILLISECONDS);
					// The camera echoes the stored entry. A null reply, or any field differing
					// from what was sent, counts as a failure and leaves the cache unchanged.
					if(newAdd==null){
						errorList.add(en);
					}else if(//判断是否成功添加
						!add.plate.equals(newAdd.plate) 
							|| add.type != newAdd.type 
							|| add.enable!= newAdd.enable
							|| add.useTimeSeg!= newAdd.useTimeSeg
							|| add.beginTime!= newAdd.beginTime
							|| add.endTime != newAdd.endTime
						){
						errorList.add(en);										
					}else{
						cameraBlackWhiteListMap.put(newAdd.plate, newAdd);
						successList.add(en);
					}
				}catch(Exception ex){
					errorList.add(en);
				}
			}
		}
	}
	/**
	 * Waiter for one soft-trigger packet. addToQueue registers it with the timeout pool for 5 s
	 * and appends it to softTriggerQueue. It is completed either by callback when a matching
	 * packet arrives or by onTimeout, and the isDone checks let only the first outcome set the
	 * future.
	 */
	private abstract class SoftTriggerPlatePacketCallback<T> implements TimeoutObjectPool.TimeoutCallback{
		OperationFutureHandler<T> future;
		long addQueueMills;
		boolean isAsynRunCallback;
		
		/**
		 * isAsynRunCallback moves onSuccess to the work pool; otherwise it runs on the I/O thread
		 * that parsed the packet.
		 */
		public void callback(final PlatePacket packet){			
			if(isAsynRunCallback){
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
					public void run() {
						callback0(packet);
					}					
				});
			}else{
				callback0(packet);
			}
		}
		
		protected void callback0(PlatePacket packet){
			T result= null;
			try{
				result = onSuccess(packet);
			}catch(Throwable ex){
				if(future != null && !future.isDone()){
					future.setException(ex);
				}
				return;
			}
			if(future != null && !future.isDone()){
				future.setResult(result);
			}
		}
		
		public abstract T onSuccess(PlatePacket packet) throws Exception;

		/**
		 * Removes itself from the queue so a late packet cannot be delivered to an already-failed
		 * waiter.
		 */
		public void onTimeout(Object key, Object value) throws Exception {	
			softTriggerQueue.remove(this);
			if(future != null && !future.isDone()){
				future.setException(new TimeoutException("Wait timeout"));
			}
		}
		public void addToQueue(OperationFutureHandler<T> future){
			this.future = future;
			addQueueMills = ServiceUtil.getServiceContext().currentTimeMillis();
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(this, this, this, 5000, TimeUnit.MILLISECONDS);
			softTriggerQueue.offer(this);
		}
	}
	/**
	 * The transport is chosen once and cached. Without a 64-bit transport the 32-bit one is used
	 * regardless, and the library search only decides the log message. Otherwise the search order
	 * is the native 64-bit directory, bin/jre64/bin, the native 32-bit directory, then
	 * bin/jre32/bin; the first hit picks the matching transport, and no hit falls back to 64-bit
	 * with a warning.
	 */
	public LocalProcessTransport getLocalProcessTransport(){
		if(localProcessTransport==null){
			if(ServiceUtil.getServiceContext().getLocalProcessTransport64()==null){
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				String libFileName = getLibFileName();
				File libFile = new File(PathFinder.findHomeDir(),new StringBuilder().append("native/qlmlprsdk/").append(getLibDirName(true)).append("/").append(libFileName).toString());
				if(libFile.exists() && libFile.isFile()){
					ServiceLog.getLog().info(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("使用32位视频处理库:").append(libFile.getAbsolutePath()).toString());
				}else{
					libFile = new File(PathFinder.findHomeDir(),new StringBuilder("bin/jre32/bin/").append(libFileName).toString());
					if(libFile.exists() && libFile.isFile()){
						ServiceLog.getLog().info(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("使用32位视频处理库:").append(libFile.getAbsolutePath()).toString());
					}else{
						ServiceLog.getLog().warn(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("无法找到相机视频本地库，这可能导致相机视频无法显示!!!!").toString());
					}
				}
				return localProcessTransport;
			}
			String libFileName = getLibFileName();
			File libFile = new File(PathFinder.findHomeDir(),new StringBuilder().append("native/qlmlprsdk/").append(getLibDirName(false)).append("/").append(libFileName).toString());
			if(libFile.exists() && libFile.isFile()){
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
				ServiceLog.getLog().info(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("使用64位视频处理库:").append(libFile.getAbsolutePath()).toString());
				return localProcessTransport;
			}
			libFile = new File(PathFinder.findHomeDir(),new StringBuilder("bin/jre64/bin/").append(libFileName).toString());
			if(libFile.exists() && libFile.isFile()){
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
				ServiceLog.getLog().info(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("使用64位视频处理库:").append(libFile.getAbsolutePath()).toString());
				return localProcessTransport;
			}
			libFile = new File(PathFinder.findHomeDir(),new StringBuilder().append("native/qlmlprsdk/").append(getLibDirName(true)).append("/").append(libFileName).toString());
			if(libFile.exists() && libFile.isFile()){
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				ServiceLog.getLog().info(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("使用32位视频处理库:").append(libFile.getAbsolutePath()).toString());
				return localProcessTransport;
			}
			libFile = new File(PathFinder.findHomeDir(),new StringBuilder("bin/jre32/bin/").append(libFileName).toString());
			if(libFile.exists() && libFile.isFile()){
				localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport32();
				ServiceLog.getLog().info(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("使用32位视频处理库:").append(libFile.getAbsolutePath()).toString());
				return localProcessTransport;
			}
			ServiceLog.getLog().warn(new StringBuilder(String.valueOf(equipment.getIp())).append(": ").append("无法找到相机视频本地库，这可能导致相机视频无法显示!!!!").toString());
			localProcessTransport = ServiceUtil.getServiceContext().getLocalProcessTransport64();
			return localProcessTransport;
		}
		return localProcessTransport;
	}
	/**
	 * Picks an OS prefix by substring of os.name followed by the bit width: Linux with os32 false
	 * gives "linux64", and an unrecognised OS gives a bare "32" or "64".
	 */
	private static String getLibDirName(boolean os32){
		final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return new StringBuilder("win").append(os32?"32":"64").toString();
		}
		if (OS_NAME.indexOf("nux") != -1) {
			return new StringBuilder("linux").append(os32?"32":"64").toString();
		}
		if (OS_NAME.indexOf("nix") != -1) {
			return new StringBuilder("unix").append(os32?"32":"64").toString();
		}
		if (OS_NAME.indexOf("mac") != -1) {
			return new StringBuilder("mac").append(os32?"32":"64").toString();
		}
		return os32?"32":"64";
	}
	/**
	 * Names containing "nux" get the .so suffix; every other OS gets .dll.
	 */
	private static String getLibFileName(){
		final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
		if (OS_NAME.indexOf("win") != -1) {
			return LIBRARY_NAME+".dll";
		}
		if (OS_NAME.indexOf("nux") != -1) {
			return LIBRARY_NAME+".so";
		}
		//其他系统默认使用dll
		return LIBRARY_NAME+".dll";
	}
	/**
	 * Fills the camera ID, IP, a fixed port and the login from login_user and login_pwd, with
	 * built-in defaults when those are empty. nativePlay then overwrites ip with the address it
	 * was asked to play.
	 */
	private void setNativeReusetParam(Map<String, String> paramMap){
		paramMap.put("cameraId",equipment.getEquipmentNo());
		paramMap.put("ip",equipment.getIp());
		paramMap.put("port","8857");
		EquipmentConfig config = equipment.getEquipmentConfig();
		String userName = config.getConfigValue("login_user");
		if(userName==null || userName.length()==0){
			userName = "admin";
		}
		String userPwd = config.getConfigValue("login_pwd");
		if(userPwd==null || userPwd.length()==0){
			userPwd = "admin";
		}
		paramMap.put("userName",userName);
		paramMap.put("userPwd",userPwd);
	}
	
	/**
	 * Loads the native drive if needed and, only when that returns 0, plays the stored component
	 * for connectIp. Nothing happens when the equipment has no IP or no component is stored. force
	 * is passed through to skip the connection check in nativePlay.
	 */
	private void connectIfNotConnected1(boolean force,final String connectIp){
		final String ip = equipment.getIp();
		if(ip==null || ip.length()==0)return;
		OperationFuture<Integer> f = this.getLocalProcessTransport().loadNativeDriveIfNeed(NATIVE_DRIVE_NAME,"Loading camera local video driver");
		f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
			public void waitCompleteTimeout() {
			}
			public void operationComplete(OperationFuture<Integer> xd) {
				if(xd.getException()!=null)return;
				if(xd.getResult()==null || xd.getResult()!=0)return;
				playIfNeed(force,connectIp);
			}
		});
	}
	private void playIfNeed(boolean force,final String connectIp){
		Long hwnd0 = this.hwnd;
		if(hwnd0==null)return;
		nativePlay(hwnd0,force,connectIp);
	}
	/**
	 * Unless forced, returns an already-completed -1 when the camera is not working properly, so
	 * the remote call is made only with a live connection. The remote playVisible call waits up to
	 * 5 s.
	 */
	private OperationFuture<Integer> nativePlay(Long hwnd0,boolean force,final String connectIp){
		if(!force && !this.isWorkingProperly()){
			OperationFutureHandler<Integer> xf = ServiceUtil.getServiceContext().createOperationFuture();
			xf.setResult(-1);
			return xf;
		}
		Map<String,String> paramMap = new LinkedHashMap<String,String>();
		String opName = new StringBuilder("[")
			.append(equipment.getIp())
			.append("] Play the video")
			.toString();
		String serviceName="playVisible";
		long timeoutMills = 5000;
		setNativeReusetParam(paramMap);
		paramMap.put("ip",connectIp);
		paramMap.put("componentID", hwnd0.toString());
		return getLocalProcessTransport().doRemoteService(
			VIDEO_ACTION,
			serviceName, 
			paramMap, 
			timeoutMills, 
			opName
		);
	}

}
