/*
 * Drives a channel display and speaker that sit on an RS485 line reached through the parent
 * camera's UART action. start() schedules a job that runs every 5 seconds: it configures the
 * serial port, optionally sends heartbeats, syncs the clock every four hours, pushes volume
 * changes and re-sends advertisement text that differs from a static per-equipment cache. Public
 * display, play, QR and light methods first check isWorkingProperly and the parent action. They
 * then build a payload that sendOpData wraps through toSendBytes into an addressed, check-summed
 * frame, with replies parsed by a handler chosen from dataResponseCheck. displayLock serializes
 * text and QR output, while displayingQrCodeMills and dispLayInfoTimeTable stop remaining-space
 * updates from overwriting timed messages.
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
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionC0;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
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
 * One instance serves one equipment and answers both as display and as speaker; most settings are
 * read from the equipment config on every call, so config edits take effect without restarting.
 */
public class KefaChannelDisplayAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction,CarparkLoudspeakerAction,DynLoudspeakerAction,EquipmentConfigChanngedListener {
	/**
	 * Turns a parsed frame into an Integer. Parse errors pass through unchanged, a missing frame,
	 * a frame shorter than five bytes or an empty payload give -6, and a command byte (frame[4])
	 * other than the one sent gives -5. Otherwise the result is the first payload byte read
	 * unsigned, so 0..255.
	 */
	private static class StrictACKReceiveHandler extends StrictReceiveHandler<Integer>
	{
		private byte waitCmd;
		public StrictACKReceiveHandler(byte waitCmd,KefaChannelDisplayAction ac)
		{
			// -1 is what getResponseResult reports while no complete frame has been seen yet.
			result=-1;
			this.waitCmd=waitCmd;
			this.action=ac;
		}
		private KefaChannelDisplayAction action;
		@Override
		protected Integer onHanlderResult(int errcode, byte[] frame,int dataOffset,int dataLen) {
			if(errcode!=0)
			{
				return errcode;
			}
			if(frame==null)
			{
				return -6;
			}
			if(frame.length<5)
			{
				return -6;
			}
			if(action!=null)
			{
				// Set before the command check, so any well-formed reply of five bytes or more
				// counts as a sign of life for isWorkingProperly in strict mode, even one
				// answering a different command.
				action.receiveheardbeatTimemills=ServiceUtil.getServiceContext().currentTimeMillis();
			}
			if(waitCmd!=frame[4])
			{
				return -5;
			}
			if(dataLen<=0)
			{
				return -6;
			}
			// Masking keeps the value unsigned, e.g. a payload byte 0xFE gives 254 instead of -2.
			return (0X00FF&frame[dataOffset]);
		}
	}
	/**
	 * Static and keyed by equipment number, so the last ad payloads sent (hex strings under keys
	 * "x01", "x02", ...) survive a stop/start or a new instance for the same equipment, and
	 * unchanged ads are not re-sent.
	 */
	private static ConcurrentHashMap<String,Properties> synConMap=new ConcurrentHashMap<String, Properties>();
	private ScheduledFuture<?> shedule;
	/**
	 * Becomes true only after setSerialIfNeed answers 0. It is cleared when the parent action is
	 * unavailable or baudRate changes, which forces the port to be configured again on the next
	 * tick.
	 */
	private volatile boolean checkSeriaSetingok=false;
	/**
	 * 0 means "sync the clock on the next healthy tick"; otherwise it holds the time of the last
	 * sync request.
	 */
	private volatile long lastestSyncTimeMills;
	/**
	 * Time of the last reply, written by both receive handlers and read by isWorkingProperly when
	 * dataResponseCheck is 0 or 1.
	 */
	private volatile long receiveheardbeatTimemills;
	/**
	 * Maps screen position to the time until which a temporary message owns that position;
	 * remaining-space updates for that position are skipped until then.
	 */
	private Hashtable<Integer, Long> dispLayInfoTimeTable=new Hashtable<Integer, Long>();
	private Object displayLock=new Object();
	/**
	 * Guards checkAdConfig so that at most one ad sync runs at a time; it is released by whichever
	 * path ends the check.
	 */
	private AtomicBoolean checkingConfig=new AtomicBoolean(false);;
	/**
	 * -1 means the device volume is unknown; the first tick adopts the configured value without
	 * sending it.
	 */
	protected volatile byte currentVolumeValue=-1;
	private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;
	/**
	 * 0 means no QR code is on screen; otherwise it is the time at which the shown QR code's play
	 * time ends.
	 */
	private volatile long displayingQrCodeMills;
	public KefaChannelDisplayAction(Equipment equipment, EquipmentDriver driver) {
		this.setEquipment(equipment);
		this.setDriver(driver);
	}
	/**
	 * Cancels the periodic job and unregisters the config listener; synchronized with start so the
	 * two cannot interleave.
	 */
	synchronized void stop()
	{
		if(shedule!=null)
		{
			shedule.cancel(true);
		}
		equipment.removeEquipmentConfigChanngedListener(this);
	}
	/**
	 * Replaces any running job instead of adding a second one. The first run is after 2 seconds
	 * and then every 5 seconds. Errors inside a run are logged here rather than thrown out of the
	 * job.
	 */
	synchronized void start()
	{
		if (shedule != null&&!shedule.isCancelled()) {
			shedule.cancel(true);
		}
		shedule= ServiceUtil.getServiceContext().schedule(new JobTask(){
			@Override
			protected void doRun() throws Exception {
				try
				{
					connectIfNotConnected1();
				}catch(Throwable ex)
				{
					ServiceLog.getLog().error("连接显示屏["+equipment.getName()+"]异常", ex);
				}
			}
			
		}, 2000, 5000, TimeUnit.MILLISECONDS);
		equipment.addEquipmentConfigChanngedListener(this);
	}
	/**
	 * Returns null unless the parent action exists, is a CameraUartAction and reports itself
	 * working, so callers can treat null as "not connected".
	 */
	protected CameraUartAction getWorkingCameraUartAction()
	{
		EquipmentAction action=this.getParentEquipmentAction();
		if(action==null)
		{
			return null;
		}
		if(!(action instanceof CameraUartAction))
		{
			return null;
		}
		if(!action.isWorkingProperly())
		{
			return null;
		}
		return (CameraUartAction)action;
	}
	/**
	 * RS485_ADDR, or 0 when unset; byteValue keeps only the low eight bits, e.g. 300 gives 44.
	 */
	private byte getAddress()
	{
		Integer x=equipment.getEquipmentConfig().getConfigIntValue("RS485_ADDR");
		if(x==null)
		{
			return 0;
		}
		return x.byteValue();
	}
	/**
	 * One tick of the connection loop. The order matters: serial settings must be accepted before
	 * any frame is sent, the heartbeat may revive isWorkingProperly, and only a working link gets
	 * clock sync, volume and ad checks.
	 */
	private void connectIfNotConnected1()
	{
		CameraUartAction action=getWorkingCameraUartAction();
		// Losing the parent clears both the serial flag and the sync time, so the port is
		// configured and the clock synced again once it returns.
		if(action==null)
		{
			if(checkSeriaSetingok)
			{
				checkSeriaSetingok=false;
			}
			this.lastestSyncTimeMills=0;
			return;
		}
		// Defaults are uatIndex 0, 19200 baud, 8 data bits, 1 stop bit, no parity or flow control.
		// The call waits up to 8 seconds; a null or non-zero answer or an exception leaves the
		// flag false and the whole step is retried next tick.
		if(!checkSeriaSetingok)
		{
			EquipmentConfig config=equipment.getEquipmentConfig();
			Integer uatIndex=config.getConfigIntValue("uatIndex");
			if(uatIndex==null)
			{
				uatIndex=0;
			}
			Integer baudRate=config.getConfigIntValue("baudRate");
			if(baudRate==null)
			{
				baudRate=19200;
			}
			Map<String, Object> param=new HashMap<String, Object>();
			param.put("uatIndex",uatIndex);
			param.put("dataBits", 8);
			param.put("baudRate", baudRate);
			param.put("stopBits", 1);
			param.put("screen_mode", 2);
			param.put("parity", "PARITY_NONE");
			param.put("flowControl", "NONE");
			OperationFuture<Integer> operf=action.setSerialIfNeed(param);
			try
			{
				Integer ok=operf.get(8, TimeUnit.SECONDS);
				if(ok==null||ok!=0)
				{
					return;
				}
				checkSeriaSetingok=true;
			}catch(Exception ex)
			{
				ServiceLog.getLog().warn(ex.getMessage());
				return;
			}
		}
		if(!checkSeriaSetingok)
		{
			return;
		}
		// Heartbeats go out only when dataResponseCheck is 0 or 1; an unset value counts as 2,
		// where no reply is expected and the link is judged by the parent alone.
		boolean sendHeatBeat=true;
		EquipmentConfig config=equipment.getEquipmentConfig();
		Integer dataResponseCheck=config.getConfigIntValue("dataResponseCheck");
		if(dataResponseCheck==null)
		{
			dataResponseCheck=2;
		}
		if(dataResponseCheck!=null&&dataResponseCheck==2)
		{
			sendHeatBeat=false;
		}
		if(sendHeatBeat)
		{
			OperationFuture<Integer> result=sendOpData(action, CMD_HEARTBEAT, new byte[6]);
			// Waits for the heartbeat only while the link is down, because its reply updates
			// receiveheardbeatTimemills through the handler and can make isWorkingProperly true
			// again. When no answer arrives within 3 seconds, a listener logs the eventual
			// outcome.
			if(!this.isWorkingProperly())
			{
				try
				{
					Integer t=result.get(3, TimeUnit.SECONDS);
					if(t==null)
					{
						result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

							@Override
							public void waitCompleteTimeout() {
								ServiceLog.getLog().warn(equipment.getName()+"连接失败!对方无应答");
							}

							@Override
							public void operationComplete(OperationFuture<Integer> f) {
								if(f.isDone())
								{
									if(f.getException()!=null)
									{
										ServiceLog.getLog().warn(equipment.getName()+"连接失败!原因:"+f.getException().getMessage());
									}else
									{
										Integer code=f.getResult();
										if(code==null)
										{
											ServiceLog.getLog().warn(equipment.getName()+"连接失败!错误:超时");
										}else if(code!=0)
										{
											ServiceLog.getLog().warn(equipment.getName()+"连接失败!错误代码:"+code);
										}
									}
								}
							}
						});
					}
				}catch(Exception e)
				{
					ServiceLog.getLog().warn(equipment.getName()+"连接失败!原因:"+e.getMessage());
				}
			}
		}
		if(this.isWorkingProperly())
		{
			long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
			// Syncs when never synced or when more than 4 hours (14,400,000 ms) have passed.
			if(lastestSyncTimeMills==0||currentMills-lastestSyncTimeMills>TimeUnit.HOURS.toMillis(4))
			{
				OperationFuture<Integer> result=sendOpData(action, CMD_SYN_TIME, getSynTimeSendData(null));
				result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

					@Override
					public void waitCompleteTimeout() {
						ServiceLog.getLog().warn(equipment.getName()+"同步时间超时!对方无应答");
					}

					@Override
					public void operationComplete(OperationFuture<Integer> f) {
						if(f.isDone())
						{
							if(f.getException()!=null)
							{
								ServiceLog.getLog().warn(equipment.getName()+"同步时间失败!原因:"+f.getException().getMessage());
							}else
							{
								Integer code=f.getResult();
								if(code==null)
								{
									ServiceLog.getLog().warn(equipment.getName()+"同步时间失败!错误:超时");
								}else if(code!=0)
								{
									ServiceLog.getLog().warn(equipment.getName()+"同步时间失败!错误代码:"+code);
								}
							}
						}
					}
				});
				
				// Recorded when the request is sent, not when it succeeds, so a failed sync is
				// retried only after another 4 hours or after the link drops and the value is
				// reset to 0.
				lastestSyncTimeMills=currentMills;
			}
			ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			// On the first healthy tick the computed volume is only remembered. After that, any
			// difference from currentVolumeValue is sent and waited on for up to 4 seconds;
			// setVolume0 updates currentVolumeValue on success.
			Volume volume=applicationService.getVolume(this.equipment);
			if(volume!=null)
			{
				byte v=getVolumeValue(volume);
				if(currentVolumeValue==-1)
				{
					currentVolumeValue=v;
				}else if(v!=currentVolumeValue)
				{
					try
					{
						Integer t=setVolume0(action, v).get(4, TimeUnit.SECONDS);
						if(t==null||t!=0)
						{
							ServiceLog.getLog().warn(equipment.getName()+",设置音量大小失败!");	
						}
					}catch (Exception ex) {
						ServiceLog.getLog().error(equipment.getName()+",设置音量大小异常!"+ex.getMessage());					}
				}
			}
			// Ads are compared with the cache on every healthy tick, so a change lost while the
			// link was down is sent once it is back.
			checkAdConfig();
		}else
		{
			// Resetting here makes the clock sync happen on the first tick after the link
			// recovers.
			lastestSyncTimeMills=0;
		}
	}
	
	/**
	 * Frames the payload with the configured address. With no handler (dataResponseCheck 2 or any
	 * value other than 0 or 1) it uses the no-response send with the argument 250; otherwise the
	 * handler parses the reply and supplies the future's result.
	 */
	private OperationFuture<Integer> sendOpData(CameraUartAction action,byte cmd,byte[] data)
	{
		byte[] heartBitdata=toSendBytes(this.getAddress(), cmd, data);
		ReceiveDataHandler<Integer> handler=createReceiveHandler(cmd);
		OperationFuture<Integer> resultHandler;
		if(handler==null)
		{
			resultHandler=action.sendNoResponseRS485Data(this.getUatIndex(),heartBitdata, 250);
		}else
		{
			resultHandler=action.sendHaveResponseRS485Data(this.getUatIndex(),heartBitdata, handler);
		}
		return resultHandler;
	}
	/**
	 * Byte-by-byte parser that accepts a reply split over several handleData calls; index counts
	 * bytes consumed. Byte 0 is the address. Byte 1 selects the header: 100 gives a 6-byte header
	 * with a one-byte length at [5], and 200 gives a 7-byte header with a two-byte little-endian
	 * length at [5..6]. Payload and two check bytes follow. It returns true once the result is
	 * decided, e.g. header 01 64 FF FF 05 01 means one payload byte and a 9-byte frame.
	 */
	private static abstract class StrictReceiveHandler<T> implements ReceiveDataHandler<T>
	{
		private byte addr;
		private byte[] xb;
		private volatile int index=0;
		private byte[] frameBytes;
		protected T result;
		private int dataLength;
		protected abstract T onHanlderResult(int errcode, byte[] frame,int dataOffset,int dataLen); 
		@Override
		public synchronized boolean handleData(byte[] data,int offset, int len) {
			if(data==null||len==0)
			{
				return false;
			}
			int end=offset+len;
			for(int i=offset;i<end;i++)
			{
				byte b=data[i];
				if(this.index==0)
				{
					addr=b;
					this.index++;
				}else if(this.index==1)
				{
					if(b==100)
					{
						xb=new byte[6];
						xb[0]=addr;
						xb[this.index++]=b;
					}else if(b==(byte)200)
					{
						xb=new byte[7];
						xb[0]=addr;
						xb[this.index++]=b;
					}else
					{
						// Any other second byte ends parsing at once with -2.
						this.result=onHanlderResult(-2, null, -1, 0);
						return true; 
					}
				}else
				{
					if(index<xb.length)
					{
						xb[this.index++]=b;
						if(xb.length==index)
						{
							int dataLen;
							//校验合法性
							if(xb.length==6)
							{
								dataLen=xb[5]&0xFF;
								if(dataLen<=0XFF)
								{
									
								}else
								{
									this.result=onHanlderResult(-4, null, -1, 0);
									return true;
								}
							}else
							{
								// Low byte first: [5]=0x10 and [6]=0x01 give 0x0110 = 272 payload
								// bytes.
								dataLen=((xb[6]&0xFF)<<8)|(xb[5]&0xFF);
								if(dataLen<=0XFFFF)
								{
									
								}else
								{
									this.result=onHanlderResult(-4, null, -1, 0);
									return true;
								}
							}
							this.dataLength=dataLen;
							//初始化返回值
							this.frameBytes=new byte[dataLen+2+xb.length];
							System.arraycopy(xb, 0, this.frameBytes, 0, xb.length);
						}
					}else
					{
						frameBytes[this.index++]=b;
						if(index==frameBytes.length)
						{
							//校验数据呢
							int crc=mbCRC16(frameBytes, 0,frameBytes.length-2);
							// The check runs over everything except the last two bytes, whose low
							// byte comes first, matching how toSendBytes appends it.
							if(((byte)crc)==frameBytes[frameBytes.length-2]&&((byte)(crc>>8))==frameBytes[frameBytes.length-1])
							{
								// The payload starts right after the header, so dataOffset is 6 or
								// 7 depending on the header form.
								this.result=onHanlderResult(0, frameBytes, xb.length,dataLength);
							}else
							{
								this.result=onHanlderResult(-3, null, -1,0);
							}
							return true;
						}
					}
				}
			}
			return false;
		}
		@Override
		public T getResponseResult() {
			return result;
		}
		
	}
	/**
	 * Lazily created and then shared by every send in mode 0. Any incoming data counts as a reply:
	 * it refreshes the heartbeat time and sets the result to 0, which then stays 0 for later
	 * calls.
	 */
	private ReceiveDataHandler<Integer>  notStrictReceiveHandler;
	private ReceiveDataHandler<Integer> createNotStrictReceiveHandler()
	{
		if(this.notStrictReceiveHandler==null)
		{
			notStrictReceiveHandler=new ReceiveDataHandler<Integer>() {
				int result=-1;
				@Override
				public boolean handleData(byte[] data, int offset, int len) {
					receiveheardbeatTimemills=ServiceUtil.getServiceContext().currentTimeMillis();
					result=0;
					return true;
				}
				@Override
				public Integer getResponseResult() {
					return result;
				}
				
			};
		}
		return notStrictReceiveHandler;
	}
	/**
	 * dataResponseCheck 0 gives the shared lenient handler, 1 gives a new strict handler bound to
	 * cmd, and anything else, including the unset default 2, gives null so sendOpData sends
	 * without waiting for a reply.
	 */
	protected ReceiveDataHandler<Integer> createReceiveHandler(byte cmd)
	{
		EquipmentConfig config=equipment.getEquipmentConfig();
		Integer dataResponseCheck=config.getConfigIntValue("dataResponseCheck");
		if(dataResponseCheck==null)
		{
			dataResponseCheck=2;
		}
		if(dataResponseCheck==0)
		{
			return createNotStrictReceiveHandler();
		}else if(dataResponseCheck==1)
		{
			return new StrictACKReceiveHandler(cmd,this);
		}else
		{
			return null;
		}
	}
	/**
	 * Same uatIndex default of 0 as the serial setup in connectIfNotConnected1, so frames go to
	 * the port that was configured.
	 */
	private int getUatIndex()
	{
		EquipmentConfig config=equipment.getEquipmentConfig();
		Integer uatIndex=config.getConfigIntValue("uatIndex");
		if(uatIndex==null)
		{
			uatIndex=0;
		}
		return uatIndex;
	}
	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String,Integer> remainSpaceMap) {
		if(!this.isWorkingProperly())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action=this.getWorkingCameraUartAction();
		if(action==null)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		if(remainSpaceMap==null||remainSpaceMap.isEmpty())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setResult(0);
			return h;
		}
		List<DisplaySpaceConfig> list=getSpaceCofigList();
		if(list==null||list.isEmpty())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setResult(0);
			return h;
		}
		OperationFuture<Integer> f=null;
		for(DisplaySpaceConfig config:list)
		{
			Integer v=remainSpaceMap.get(config.spaceTypeNo);
			if(v==null)
			{
				continue;
			}
			// 100 display times and spaceInfo true, so displayTempText may skip this position
			// while a temporary message or QR code is still showing.
			f=displayTempText(action, 100,config.screenIndex,config.spacefix+v, true);
		}
		if(f==null)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setResult(0);
			return h;
		}else
		{
			return f;
		}
	}
	/**
	 * 用于获取余位显示配置
	 */
	public List<DisplaySpaceConfig> getSpaceCofigList()
	{
		int screenCount=this.getDisplayCount();
		List<DisplaySpaceConfig> list=null;
		EquipmentConfig config=equipment.getEquipmentConfig();
		if(equipment.getUse()==1)
		{
			for(int i=1;i<=screenCount;i++)
			{
				Integer displayType=config.getConfigIntValue("display_position_"+(i)+"_free_type");
				if(displayType==null||displayType!=2)
				{
					continue;
				}
				String spaceTypeNo=config.getConfigValue("display_position_"+(i)+"_free_type2");
				if(spaceTypeNo==null||spaceTypeNo.length()==0)
				{
					spaceTypeNo="0";
				}
				String prefix=config.getConfigValue("display_position_"+(i)+"_free_type2_prefix");
				if(prefix==null||prefix.length()==0)
				{
					prefix="余位";
				}
				if(list==null)
				{
					list=new LinkedList<DisplaySpaceConfig>();
				}
				DisplaySpaceConfig c=new DisplaySpaceConfig();
				c.screenIndex=i;
				c.spacefix=prefix;
				c.spaceTypeNo=spaceTypeNo;
				list.add(c);
				
			}
		}else if(equipment.getUse()==2)
		{
			for(int i=1;i<=screenCount;i++)
			{
				Integer displayType=config.getConfigIntValue("display_position_"+(i)+"_type");
				if(displayType==null)
				{
					displayType=2;
				}
				if(displayType!=2)
				{
					continue;
				}
				String spaceTypeNo=config.getConfigValue("display_position_"+(i)+"_type2");
				if(spaceTypeNo==null||spaceTypeNo.length()==0)
				{
					spaceTypeNo="0";
				}
				String prefix=config.getConfigValue("display_position_"+(i)+"_type2_prefix");
				if(prefix==null||prefix.length()==0)
				{
					prefix="余位";
				}
				if(list==null)
				{
					list=new LinkedList<DisplaySpaceConfig>();
				}
				DisplaySpaceConfig c=new DisplaySpaceConfig();
				c.screenIndex=i;
				c.spacefix=prefix;
				c.spaceTypeNo=spaceTypeNo;
				list.add(c);
				
			}
		}
		return list;
	}
	/**
	 * One screen position that shows a remaining-space count: its 1-based index, the text put
	 * before the number and the space type number used as key into the count map.
	 */
	private static class DisplaySpaceConfig
	{
		int screenIndex;
		String spacefix;
		String spaceTypeNo;
	}
	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		List<DisplaySpaceConfig> x=this.getSpaceCofigList();
		if(x==null||x.isEmpty())
		{
			return null;
		}else
		{
			Set<String> plateSet=new HashSet<String>();
			for(DisplaySpaceConfig c:x)
			{
				plateSet.add(c.spaceTypeNo);
			}
			return plateSet;
		}
	}
	@Override
	public boolean isWorkingProperly() {
		EquipmentAction action=this.getParentEquipmentAction();
		if(action==null)
		{
			return false;
		}
		if(!action.isWorkingProperly())
		{
			return false;
		}
		EquipmentConfig config=equipment.getEquipmentConfig();
		Integer dataResponseCheck=config.getConfigIntValue("dataResponseCheck");
		// 未配置时与发送逻辑一致，按不校验应答(2)处理
		if(dataResponseCheck==null||dataResponseCheck==2)
		{
			return true;
		}
		long timeMills=ServiceUtil.getServiceContext().currentTimeMillis();
		if(timeMills-receiveheardbeatTimemills>=11000)
		{
			return false;
		}
		return true;
	}

	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		DynLoudspeakerAction a=this.getDynLoudspeakerAction();
		if(a!=null)
		{
			return null;
		}
		return this;
	}

	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		boolean isSuportDyn=Constants.YES_STR.equals(equipment.getEquipmentConfig().getConfigValue("voice_type"));
		if(isSuportDyn)
		{
			return this;
		}else
		{
			return null;
		}
	}

	/**
	 * Compares minutes of the day from the system calendar. The day window is inclusive at both
	 * ends and everything outside it is night; a window whose begin is after its end makes every
	 * minute night. The chosen volume is rounded to the nearest ten, e.g. 47 gives 50 and 44 gives
	 * 40; a null volume gives 50.
	 */
	protected byte getVolumeValue(Volume volume)
	{
		if(volume==null)
		{
			return 50;
		}
		Calendar cl=Calendar.getInstance();
		int hour=cl.get(Calendar.HOUR_OF_DAY);
		int min=cl.get(Calendar.MINUTE);
		int v=hour*60+min;
		int begin=volume.getDayBeginHour()*60+volume.getDayBeginMins();
		int end=volume.getDayEndHour()*60+volume.getDayEndMins();
		boolean night;
		if(v<begin||v>end)
		{
			night=true;
		}else
		{
			night=false;
		}
		if(night)
		{
			int x=Math.round(volume.getNightVolume()/10f);
			return (byte)(x*10);
		}else
		{
			int x=Math.round(volume.getDayVolume()/10f);
			return (byte)(x*10);
		}
	}
	
	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		if(!this.isWorkingProperly())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action=this.getWorkingCameraUartAction();
		if(action==null)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		byte v=this.getVolumeValue(volume);
		OperationFuture<Integer> f=this.setVolume0(action, v);
		return f;
	}
	/**
	 * A level of 0 is not sent to the device; it is recorded and reported as success, and play()
	 * then skips speech while the volume is 0. For other levels currentVolumeValue changes only
	 * when the future completes with 0, so a failed send is retried by the next tick's comparison.
	 */
	protected OperationFuture<Integer> setVolume0(CameraUartAction action,final byte volumeValue)
	{
		if(volumeValue==0)
		{
			OperationFutureHandler<Integer> f1=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			f1.setResult(0);
			currentVolumeValue=volumeValue;
			return f1;
		}
		OperationFuture<Integer> f1=sendOpData(action, CMD_VOLUMN, new byte[]{volumeValue});
		f1.addCompleteListener(new OperationFuture.CompleteListener<Integer>(){

			@Override
			public void operationComplete(OperationFuture<Integer> da) {
				if(da.getException()==null&&da.getResult()!=null&&da.getResult().intValue()==0)
				{
					currentVolumeValue=volumeValue;
				}
			}

			@Override
			public void waitCompleteTimeout() {
				
			}
			
		});
		return f1;
	}

	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		if(changedProperties!=null&&changedProperties.containsKey("baudRate"))
		{
			this.checkSeriaSetingok=false;
		}
		this.checkAdConfig();
	}

	@Override
	public OperationFuture<Integer> play(byte...codes) {
		if(!this.isWorkingProperly())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action=this.getWorkingCameraUartAction();
		if(action==null)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		ApplicationService applicationService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Volume volume=applicationService.getVolume(this.equipment);
		if(volume!=null)
		{
			byte v=this.getVolumeValue(volume);
			if(v==0)
			{
				OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
				h.setResult(0);
				return h;
			}
		}
		if(codes==null||codes.length==0)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setResult(0);
			return h;
		}
		byte[] bx=new byte[codes.length+1];
		bx[0]=(byte)0X01;
		System.arraycopy(codes, 0, bx, 1, codes.length);
		return sendOpData(action, CMD_SPEAK, bx);
	}

	@Override
	public int getDisplayCount() {
		EquipmentConfig config=equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 2;
		}
		return display_count;
	}

	@Override
	public boolean isSupportTrafficLights() {
		EquipmentConfig config=equipment.getEquipmentConfig();
		String v=config.getConfigValue("trafficLights");
		if(v!=null&&"1".equals(v))
		{
			return true;
		}else
		{
			return false;
		}
	}
	private static final byte CMD_LIGHT_GREEN=0X0F;
	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		if(sec<1)
		{
			sec=1;
		}else if(sec>255)
		{
			sec=255;
		}
		if(!this.isWorkingProperly())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action=this.getWorkingCameraUartAction();
		if(action==null)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		byte[] bx=new byte[6];
		bx[bx.length-1]=(byte)sec;
		return sendOpData(action, CMD_LIGHT_GREEN, bx);
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes,int position,String text) {
		if(!this.isWorkingProperly())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action=this.getWorkingCameraUartAction();
		if(action==null)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		return displayTempText(action,displayTimes,position,text,false);
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		OperationFuture<Integer> pf=null;
		if(texts!=null&&texts.length>0)
		{
			int position=1;
			for(String s:texts)
			{
				if(s!=null&&s.length()>0)
				{
					pf=this.display(displayTimes, position, s);
					position++;
				}
			}
			return pf;
		}
		return pf;
	}
	@Override
	public int getDisplayQrCodeType()
	{
		Integer codeType=equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
		if(codeType!=null)
		{
			return codeType;
		}
		return 0;
	}
	@Override
	public String getDisplayStaticQrCodeContent() {
		return equipment.getEquipmentConfig().getConfigValue("qrcode_content");
	}
	/**
	 * Table-driven 16-bit check over data[offset .. offset+length-1]. Both halves start at 0xFF
	 * and each byte updates them through one lookup in each table. The result is high<<8 | low,
	 * and callers write the low byte first.
	 */
	public static int mbCRC16(byte[] data,int offset,int length)
	{
		int FF=0XFF;
		int CRCLo= FF;
		int CRCHi=FF;
		int index;
		int end=offset+length;
		for(int i=offset;i<end;i++)
		{
			// data[i] is sign-extended to int, so the mask is needed to keep the index within
			// 0..255.
			index=(CRCLo^data[i])&FF;
			CRCLo=(CRCHi^_CRCHi[index])&FF;
			CRCHi=_CRCLo[index]&FF;
		}
		return ((CRCHi<<8)|CRCLo);
	}
	/**
	 * Frame layout: address, 0x64 (the one-byte-length header form the parser also accepts as
	 * 100), 0xFF, 0xFF, command, payload length, payload, then two check bytes computed over all
	 * that precedes them. The total is 8 plus the payload size, e.g. the six-byte heartbeat gives
	 * 14 bytes. Payloads over 255 bytes are cut to 255.
	 */
	public static byte[] toSendBytes(byte address,byte cmd,byte[] data)
	{
		int dataLen=data==null?0:data.length;
		if(dataLen>255)
		{
			dataLen=255;
		}
		byte[] reb=new byte[8+dataLen];
		int index=0;
		reb[index++]=address;//地址
		reb[index++]=0X64;//长度标识
		reb[index++]=(byte)0XFF;
		reb[index++]=(byte)0XFF;
		reb[index++]=cmd;//命令
		reb[index++]=(byte)dataLen;//数据长度
		if(dataLen>0)
		{
			System.arraycopy(data, 0,reb, index, dataLen);
			index+=dataLen;
		}
		int crc=mbCRC16(reb,0,index);
		reb[index++]=(byte)crc;
		reb[index++]=(byte)(crc>>8);
		return reb;
	}
	/**
	 * Eight bytes: year low byte then high byte, month 1..12, day of month, Calendar.DAY_OF_WEEK
	 * (Sunday is 1 and Saturday is 7), hour 0..23, minute, second. A null date uses the current
	 * time.
	 */
	public static byte[] getSynTimeSendData(Date date)
	{
		Calendar cl=Calendar.getInstance();
		if(date!=null)
		{
			cl.setTime(date);
		}
		int year=cl.get(Calendar.YEAR);
		int month=cl.get(Calendar.MONTH)+1;
		int day=cl.get(Calendar.DAY_OF_MONTH);
		int week=cl.get(Calendar.DAY_OF_WEEK);
		int hour=cl.get(Calendar.HOUR_OF_DAY);
		int min=cl.get(Calendar.MINUTE);
		int sec=cl.get(Calendar.SECOND);
		byte[] data=new byte[8];
		int index=0;
		data[index++]=(byte)year;
		data[index++]=(byte)(year>>8);
		data[index++]=(byte)month;
		data[index++]=(byte)day;
		data[index++]=(byte)week;
		data[index++]=(byte)hour;
		data[index++]=(byte)min;
		data[index++]=(byte)sec;
		return data;
	}
	/**
	 * Command bytes placed at frame offset 4; StrictACKReceiveHandler expects the reply to carry
	 * the same byte there.
	 */
	private static final byte CMD_HEARTBEAT=0X00;
	private static final byte CMD_SYN_TIME=0X05;
	private static final byte CMD_VOLUMN=0X0D;
	private static final byte CMD_SPEAK=0X30;
	private static final byte CMD_TEXT_SET=0X62;
	private static final byte CMD_AD_SET=0X67;
	private static final byte CMD_AD_DISPLAY=0X68;
	private static final byte CMD_QRCODE=(byte)0XE1;
	private static final byte CMD_QRCODE_NEW=(byte)0X84;
	/**
	 * Lookup tables for mbCRC16, filled by the static blocks; indices that are not assigned keep
	 * Java's default of 0.
	 */
	private static int[] _CRCHi=new int[256];
	static
	{
		_CRCHi[0X01]=0XC1;
		_CRCHi[0X02]=0X81;
		_CRCHi[0X03]=0X40;
		_CRCHi[0X04]=0X01;
		_CRCHi[0X05]=0XC0;
		_CRCHi[0X06]=0X80;
		_CRCHi[0X07]=0X41;
		_CRCHi[0X08]=0X01;
		_CRCHi[0X09]=0XC0;
		_CRCHi[0X0A]=0X80;
		_CRCHi[0X0B]=0X41;
		_CRCHi[0X0D]=0XC1;
		_CRCHi[0X0E]=0X81;
		_CRCHi[0X0F]=0X40;
		_CRCHi[0X10]=0X01;
		_CRCHi[0X11]=0XC0;
		_CRCHi[0X12]=0X80;
		_CRCHi[0X13]=0X41;
		_CRCHi[0X15]=0XC1;
		_CRCHi[0X16]=0X81;
		_CRCHi[0X17]=0X40;
		_CRCHi[0X19]=0XC1;
		_CRCHi[0X1A]=0X81;
		_CRCHi[0X1B]=0X40;
		_CRCHi[0X1C]=0X01;
		_CRCHi[0X1D]=0XC0;
		_CRCHi[0X1E]=0X80;
		_CRCHi[0X1F]=0X41;
		_CRCHi[0X20]=0X01;
		_CRCHi[0X21]=0XC0;
		_CRCHi[0X22]=0X80;
		_CRCHi[0X23]=0X41;
		_CRCHi[0X25]=0XC1;
		_CRCHi[0X26]=0X81;
		_CRCHi[0X27]=0X40;
		_CRCHi[0X29]=0XC1;
		_CRCHi[0X2A]=0X81;
		_CRCHi[0X2B]=0X40;
		_CRCHi[0X2C]=0X01;
		_CRCHi[0X2D]=0XC0;
		_CRCHi[0X2E]=0X80;
		_CRCHi[0X2F]=0X41;
		_CRCHi[0X31]=0XC1;
		_CRCHi[0X32]=0X81;
		_CRCHi[0X33]=0X40;
		_CRCHi[0X34]=0X01;
		_CRCHi[0X35]=0XC0;
		_CRCHi[0X36]=0X80;
		_CRCHi[0X37]=0X41;
		_CRCHi[0X38]=0X01;
		_CRCHi[0X39]=0XC0;
		_CRCHi[0X3A]=0X80;
		_CRCHi[0X3B]=0X41;
		_CRCHi[0X3D]=0XC1;
		_CRCHi[0X3E]=0X81;
		_CRCHi[0X3F]=0X40;
		_CRCHi[0X40]=0X01;
		_CRCHi[0X41]=0XC0;
		_CRCHi[0X42]=0X80;
		_CRCHi[0X43]=0X41;
		_CRCHi[0X45]=0XC1;
		_CRCHi[0X46]=0X81;
		_CRCHi[0X47]=0X40;
		_CRCHi[0X49]=0XC1;
		_CRCHi[0X4A]=0X81;
		_CRCHi[0X4B]=0X40;
		_CRCHi[0X4C]=0X01;
		_CRCHi[0X4D]=0XC0;
		_CRCHi[0X4E]=0X80;
		_CRCHi[0X4F]=0X41;
		_CRCHi[0X51]=0XC1;
		_CRCHi[0X52]=0X81;
		_CRCHi[0X53]=0X40;
		_CRCHi[0X54]=0X01;
		_CRCHi[0X55]=0XC0;
		_CRCHi[0X56]=0X80;
		_CRCHi[0X57]=0X41;
		_CRCHi[0X58]=0X01;
		_CRCHi[0X59]=0XC0;
		_CRCHi[0X5A]=0X80;
		_CRCHi[0X5B]=0X41;
		_CRCHi[0X5D]=0XC1;
		_CRCHi[0X5E]=0X81;
		_CRCHi[0X5F]=0X40;
		_CRCHi[0X61]=0XC1;
		_CRCHi[0X62]=0X81;
		_CRCHi[0X63]=0X40;
		_CRCHi[0X64]=0X01;
		_CRCHi[0X65]=0XC0;
		_CRCHi[0X66]=0X80;
		_CRCHi[0X67]=0X41;
		_CRCHi[0X68]=0X01;
		_CRCHi[0X69]=0XC0;
		_CRCHi[0X6A]=0X80;
		_CRCHi[0X6B]=0X41;
		_CRCHi[0X6D]=0XC1;
		_CRCHi[0X6E]=0X81;
		_CRCHi[0X6F]=0X40;
		_CRCHi[0X70]=0X01;
		_CRCHi[0X71]=0XC0;
		_CRCHi[0X72]=0X80;
		_CRCHi[0X73]=0X41;
		_CRCHi[0X75]=0XC1;
		_CRCHi[0X76]=0X81;
		_CRCHi[0X77]=0X40;
		_CRCHi[0X79]=0XC1;
		_CRCHi[0X7A]=0X81;
		_CRCHi[0X7B]=0X40;
		_CRCHi[0X7C]=0X01;
		_CRCHi[0X7D]=0XC0;
		_CRCHi[0X7E]=0X80;
		_CRCHi[0X7F]=0X41;
		_CRCHi[0X80]=0X01;
		_CRCHi[0X81]=0XC0;
		_CRCHi[0X82]=0X80;
		_CRCHi[0X83]=0X41;
		_CRCHi[0X85]=0XC1;
		_CRCHi[0X86]=0X81;
		_CRCHi[0X87]=0X40;
		_CRCHi[0X89]=0XC1;
		_CRCHi[0X8A]=0X81;
		_CRCHi[0X8B]=0X40;
		_CRCHi[0X8C]=0X01;
		_CRCHi[0X8D]=0XC0;
		_CRCHi[0X8E]=0X80;
		_CRCHi[0X8F]=0X41;
		_CRCHi[0X91]=0XC1;
		_CRCHi[0X92]=0X81;
		_CRCHi[0X93]=0X40;
		_CRCHi[0X94]=0X01;
		_CRCHi[0X95]=0XC0;
		_CRCHi[0X96]=0X80;
		_CRCHi[0X97]=0X41;
		_CRCHi[0X98]=0X01;
		_CRCHi[0X99]=0XC0;
		_CRCHi[0X9A]=0X80;
		_CRCHi[0X9B]=0X41;
		_CRCHi[0X9D]=0XC1;
		_CRCHi[0X9E]=0X81;
		_CRCHi[0X9F]=0X40;
		_CRCHi[0XA1]=0XC1;
		_CRCHi[0XA2]=0X81;
		_CRCHi[0XA3]=0X40;
		_CRCHi[0XA4]=0X01;
		_CRCHi[0XA5]=0XC0;
		_CRCHi[0XA6]=0X80;
		_CRCHi[0XA7]=0X41;
		_CRCHi[0XA8]=0X01;
		_CRCHi[0XA9]=0XC0;
		_CRCHi[0XAA]=0X80;
		_CRCHi[0XAB]=0X41;
		_CRCHi[0XAD]=0XC1;
		_CRCHi[0XAE]=0X81;
		_CRCHi[0XAF]=0X40;
		_CRCHi[0XB0]=0X01;
		_CRCHi[0XB1]=0XC0;
		_CRCHi[0XB2]=0X80;
		_CRCHi[0XB3]=0X41;
		_CRCHi[0XB5]=0XC1;
		_CRCHi[0XB6]=0X81;
		_CRCHi[0XB7]=0X40;
		_CRCHi[0XB9]=0XC1;
		_CRCHi[0XBA]=0X81;
		_CRCHi[0XBB]=0X40;
		_CRCHi[0XBC]=0X01;
		_CRCHi[0XBD]=0XC0;
		_CRCHi[0XBE]=0X80;
		_CRCHi[0XBF]=0X41;
		_CRCHi[0XC1]=0XC1;
		_CRCHi[0XC2]=0X81;
		_CRCHi[0XC3]=0X40;
		_CRCHi[0XC4]=0X01;
		_CRCHi[0XC5]=0XC0;
		_CRCHi[0XC6]=0X80;
		_CRCHi[0XC7]=0X41;
		_CRCHi[0XC8]=0X01;
		_CRCHi[0XC9]=0XC0;
		_CRCHi[0XCA]=0X80;
		_CRCHi[0XCB]=0X41;
		_CRCHi[0XCD]=0XC1;
		_CRCHi[0XCE]=0X81;
		_CRCHi[0XCF]=0X40;
		_CRCHi[0XD0]=0X01;
		_CRCHi[0XD1]=0XC0;
		_CRCHi[0XD2]=0X80;
		_CRCHi[0XD3]=0X41;
		_CRCHi[0XD5]=0XC1;
		_CRCHi[0XD6]=0X81;
		_CRCHi[0XD7]=0X40;
		_CRCHi[0XD9]=0XC1;
		_CRCHi[0XDA]=0X81;
		_CRCHi[0XDB]=0X40;
		_CRCHi[0XDC]=0X01;
		_CRCHi[0XDD]=0XC0;
		_CRCHi[0XDE]=0X80;
		_CRCHi[0XDF]=0X41;
		_CRCHi[0XE0]=0X01;
		_CRCHi[0XE1]=0XC0;
		_CRCHi[0XE2]=0X80;
		_CRCHi[0XE3]=0X41;
		_CRCHi[0XE5]=0XC1;
		_CRCHi[0XE6]=0X81;
		_CRCHi[0XE7]=0X40;
		_CRCHi[0XE9]=0XC1;
		_CRCHi[0XEA]=0X81;
		_CRCHi[0XEB]=0X40;
		_CRCHi[0XEC]=0X01;
		_CRCHi[0XED]=0XC0;
		_CRCHi[0XEE]=0X80;
		_CRCHi[0XEF]=0X41;
		_CRCHi[0XF1]=0XC1;
		_CRCHi[0XF2]=0X81;
		_CRCHi[0XF3]=0X40;
		_CRCHi[0XF4]=0X01;
		_CRCHi[0XF5]=0XC0;
		_CRCHi[0XF6]=0X80;
		_CRCHi[0XF7]=0X41;
		_CRCHi[0XF8]=0X01;
		_CRCHi[0XF9]=0XC0;
		_CRCHi[0XFA]=0X80;
		_CRCHi[0XFB]=0X41;
		_CRCHi[0XFD]=0XC1;
		_CRCHi[0XFE]=0X81;
		_CRCHi[0XFF]=0X40;
	}
	private static int[] _CRCLo=new int[256];
	static
	{
		_CRCLo[0X01]=0XC0;
		_CRCLo[0X02]=0XC1;
		_CRCLo[0X03]=0X01;
		_CRCLo[0X04]=0XC3;
		_CRCLo[0X05]=0X03;
		_CRCLo[0X06]=0X02;
		_CRCLo[0X07]=0XC2;
		_CRCLo[0X08]=0XC6;
		_CRCLo[0X09]=0X06;
		_CRCLo[0X0A]=0X07;
		_CRCLo[0X0B]=0XC7;
		_CRCLo[0X0C]=0X05;
		_CRCLo[0X0D]=0XC5;
		_CRCLo[0X0E]=0XC4;
		_CRCLo[0X0F]=0X04;
		_CRCLo[0X10]=0XCC;
		_CRCLo[0X11]=0X0C;
		_CRCLo[0X12]=0X0D;
		_CRCLo[0X13]=0XCD;
		_CRCLo[0X14]=0X0F;
		_CRCLo[0X15]=0XCF;
		_CRCLo[0X16]=0XCE;
		_CRCLo[0X17]=0X0E;
		_CRCLo[0X18]=0X0A;
		_CRCLo[0X19]=0XCA;
		_CRCLo[0X1A]=0XCB;
		_CRCLo[0X1B]=0X0B;
		_CRCLo[0X1C]=0XC9;
		_CRCLo[0X1D]=0X09;
		_CRCLo[0X1E]=0X08;
		_CRCLo[0X1F]=0XC8;
		_CRCLo[0X20]=0XD8;
		_CRCLo[0X21]=0X18;
		_CRCLo[0X22]=0X19;
		_CRCLo[0X23]=0XD9;
		_CRCLo[0X24]=0X1B;
		_CRCLo[0X25]=0XDB;
		_CRCLo[0X26]=0XDA;
		_CRCLo[0X27]=0X1A;
		_CRCLo[0X28]=0X1E;
		_CRCLo[0X29]=0XDE;
		_CRCLo[0X2A]=0XDF;
		_CRCLo[0X2B]=0X1F;
		_CRCLo[0X2C]=0XDD;
		_CRCLo[0X2D]=0X1D;
		_CRCLo[0X2E]=0X1C;
		_CRCLo[0X2F]=0XDC;
		_CRCLo[0X30]=0X14;
		_CRCLo[0X31]=0XD4;
		_CRCLo[0X32]=0XD5;
		_CRCLo[0X33]=0X15;
		_CRCLo[0X34]=0XD7;
		_CRCLo[0X35]=0X17;
		_CRCLo[0X36]=0X16;
		_CRCLo[0X37]=0XD6;
		_CRCLo[0X38]=0XD2;
		_CRCLo[0X39]=0X12;
		_CRCLo[0X3A]=0X13;
		_CRCLo[0X3B]=0XD3;
		_CRCLo[0X3C]=0X11;
		_CRCLo[0X3D]=0XD1;
		_CRCLo[0X3E]=0XD0;
		_CRCLo[0X3F]=0X10;
		_CRCLo[0X40]=0XF0;
		_CRCLo[0X41]=0X30;
		_CRCLo[0X42]=0X31;
		_CRCLo[0X43]=0XF1;
		_CRCLo[0X44]=0X33;
		_CRCLo[0X45]=0XF3;
		_CRCLo[0X46]=0XF2;
		_CRCLo[0X47]=0X32;
		_CRCLo[0X48]=0X36;
		_CRCLo[0X49]=0XF6;
		_CRCLo[0X4A]=0XF7;
		_CRCLo[0X4B]=0X37;
		_CRCLo[0X4C]=0XF5;
		_CRCLo[0X4D]=0X35;
		_CRCLo[0X4E]=0X34;
		_CRCLo[0X4F]=0XF4;
		_CRCLo[0X50]=0X3C;
		_CRCLo[0X51]=0XFC;
		_CRCLo[0X52]=0XFD;
		_CRCLo[0X53]=0X3D;
		_CRCLo[0X54]=0XFF;
		_CRCLo[0X55]=0X3F;
		_CRCLo[0X56]=0X3E;
		_CRCLo[0X57]=0XFE;
		_CRCLo[0X58]=0XFA;
		_CRCLo[0X59]=0X3A;
		_CRCLo[0X5A]=0X3B;
		_CRCLo[0X5B]=0XFB;
		_CRCLo[0X5C]=0X39;
		_CRCLo[0X5D]=0XF9;
		_CRCLo[0X5E]=0XF8;
		_CRCLo[0X5F]=0X38;
		_CRCLo[0X60]=0X28;
		_CRCLo[0X61]=0XE8;
		_CRCLo[0X62]=0XE9;
		_CRCLo[0X63]=0X29;
		_CRCLo[0X64]=0XEB;
		_CRCLo[0X65]=0X2B;
		_CRCLo[0X66]=0X2A;
		_CRCLo[0X67]=0XEA;
		_CRCLo[0X68]=0XEE;
		_CRCLo[0X69]=0X2E;
		_CRCLo[0X6A]=0X2F;
		_CRCLo[0X6B]=0XEF;
		_CRCLo[0X6C]=0X2D;
		_CRCLo[0X6D]=0XED;
		_CRCLo[0X6E]=0XEC;
		_CRCLo[0X6F]=0X2C;
		_CRCLo[0X70]=0XE4;
		_CRCLo[0X71]=0X24;
		_CRCLo[0X72]=0X25;
		_CRCLo[0X73]=0XE5;
		_CRCLo[0X74]=0X27;
		_CRCLo[0X75]=0XE7;
		_CRCLo[0X76]=0XE6;
		_CRCLo[0X77]=0X26;
		_CRCLo[0X78]=0X22;
		_CRCLo[0X79]=0XE2;
		_CRCLo[0X7A]=0XE3;
		_CRCLo[0X7B]=0X23;
		_CRCLo[0X7C]=0XE1;
		_CRCLo[0X7D]=0X21;
		_CRCLo[0X7E]=0X20;
		_CRCLo[0X7F]=0XE0;
		_CRCLo[0X80]=0XA0;
		_CRCLo[0X81]=0X60;
		_CRCLo[0X82]=0X61;
		_CRCLo[0X83]=0XA1;
		_CRCLo[0X84]=0X63;
		_CRCLo[0X85]=0XA3;
		_CRCLo[0X86]=0XA2;
		_CRCLo[0X87]=0X62;
		_CRCLo[0X88]=0X66;
		_CRCLo[0X89]=0XA6;
		_CRCLo[0X8A]=0XA7;
		_CRCLo[0X8B]=0X67;
		_CRCLo[0X8C]=0XA5;
		_CRCLo[0X8D]=0X65;
		_CRCLo[0X8E]=0X64;
		_CRCLo[0X8F]=0XA4;
		_CRCLo[0X90]=0X6C;
		_CRCLo[0X91]=0XAC;
		_CRCLo[0X92]=0XAD;
		_CRCLo[0X93]=0X6D;
		_CRCLo[0X94]=0XAF;
		_CRCLo[0X95]=0X6F;
		_CRCLo[0X96]=0X6E;
		_CRCLo[0X97]=0XAE;
		_CRCLo[0X98]=0XAA;
		_CRCLo[0X99]=0X6A;
		_CRCLo[0X9A]=0X6B;
		_CRCLo[0X9B]=0XAB;
		_CRCLo[0X9C]=0X69;
		_CRCLo[0X9D]=0XA9;
		_CRCLo[0X9E]=0XA8;
		_CRCLo[0X9F]=0X68;
		_CRCLo[0XA0]=0X78;
		_CRCLo[0XA1]=0XB8;
		_CRCLo[0XA2]=0XB9;
		_CRCLo[0XA3]=0X79;
		_CRCLo[0XA4]=0XBB;
		_CRCLo[0XA5]=0X7B;
		_CRCLo[0XA6]=0X7A;
		_CRCLo[0XA7]=0XBA;
		_CRCLo[0XA8]=0XBE;
		_CRCLo[0XA9]=0X7E;
		_CRCLo[0XAA]=0X7F;
		_CRCLo[0XAB]=0XBF;
		_CRCLo[0XAC]=0X7D;
		_CRCLo[0XAD]=0XBD;
		_CRCLo[0XAE]=0XBC;
		_CRCLo[0XAF]=0X7C;
		_CRCLo[0XB0]=0XB4;
		_CRCLo[0XB1]=0X74;
		_CRCLo[0XB2]=0X75;
		_CRCLo[0XB3]=0XB5;
		_CRCLo[0XB4]=0X77;
		_CRCLo[0XB5]=0XB7;
		_CRCLo[0XB6]=0XB6;
		_CRCLo[0XB7]=0X76;
		_CRCLo[0XB8]=0X72;
		_CRCLo[0XB9]=0XB2;
		_CRCLo[0XBA]=0XB3;
		_CRCLo[0XBB]=0X73;
		_CRCLo[0XBC]=0XB1;
		_CRCLo[0XBD]=0X71;
		_CRCLo[0XBE]=0X70;
		_CRCLo[0XBF]=0XB0;
		_CRCLo[0XC0]=0X50;
		_CRCLo[0XC1]=0X90;
		_CRCLo[0XC2]=0X91;
		_CRCLo[0XC3]=0X51;
		_CRCLo[0XC4]=0X93;
		_CRCLo[0XC5]=0X53;
		_CRCLo[0XC6]=0X52;
		_CRCLo[0XC7]=0X92;
		_CRCLo[0XC8]=0X96;
		_CRCLo[0XC9]=0X56;
		_CRCLo[0XCA]=0X57;
		_CRCLo[0XCB]=0X97;
		_CRCLo[0XCC]=0X55;
		_CRCLo[0XCD]=0X95;
		_CRCLo[0XCE]=0X94;
		_CRCLo[0XCF]=0X54;
		_CRCLo[0XD0]=0X9C;
		_CRCLo[0XD1]=0X5C;
		_CRCLo[0XD2]=0X5D;
		_CRCLo[0XD3]=0X9D;
		_CRCLo[0XD4]=0X5F;
		_CRCLo[0XD5]=0X9F;
		_CRCLo[0XD6]=0X9E;
		_CRCLo[0XD7]=0X5E;
		_CRCLo[0XD8]=0X5A;
		_CRCLo[0XD9]=0X9A;
		_CRCLo[0XDA]=0X9B;
		_CRCLo[0XDB]=0X5B;
		_CRCLo[0XDC]=0X99;
		_CRCLo[0XDD]=0X59;
		_CRCLo[0XDE]=0X58;
		_CRCLo[0XDF]=0X98;
		_CRCLo[0XE0]=0X88;
		_CRCLo[0XE1]=0X48;
		_CRCLo[0XE2]=0X49;
		_CRCLo[0XE3]=0X89;
		_CRCLo[0XE4]=0X4B;
		_CRCLo[0XE5]=0X8B;
		_CRCLo[0XE6]=0X8A;
		_CRCLo[0XE7]=0X4A;
		_CRCLo[0XE8]=0X4E;
		_CRCLo[0XE9]=0X8E;
		_CRCLo[0XEA]=0X8F;
		_CRCLo[0XEB]=0X4F;
		_CRCLo[0XEC]=0X8D;
		_CRCLo[0XED]=0X4D;
		_CRCLo[0XEE]=0X4C;
		_CRCLo[0XEF]=0X8C;
		_CRCLo[0XF0]=0X44;
		_CRCLo[0XF1]=0X84;
		_CRCLo[0XF2]=0X85;
		_CRCLo[0XF3]=0X45;
		_CRCLo[0XF4]=0X87;
		_CRCLo[0XF5]=0X47;
		_CRCLo[0XF6]=0X46;
		_CRCLo[0XF7]=0X86;
		_CRCLo[0XF8]=0X82;
		_CRCLo[0XF9]=0X42;
		_CRCLo[0XFA]=0X43;
		_CRCLo[0XFB]=0X83;
		_CRCLo[0XFC]=0X41;
		_CRCLo[0XFD]=0X81;
		_CRCLo[0XFE]=0X80;
		_CRCLo[0XFF]=0X40;
	}
	/**
	 * Defaults to 1; only version 2 selects the CMD_QRCODE_NEW path in displayQrCode and the extra
	 * clear commands in displayTempText.
	 */
	public int getProtocolVersion() {
		EquipmentConfig config=equipment.getEquipmentConfig();
		Integer ax=config.getConfigIntValue("protocol_version");
		if(ax==null)
		{
			return 1;
		}
		return ax;
	}
	/**
	 * A six-character hex display_qrcode_color gives three colour bytes; anything else, including
	 * a parse exception, falls back to FF 00 00.
	 */
	private byte[] getQRCodeRGB()
	{
		try
		{
			String v=equipment.getEquipmentConfig().getConfigValue("display_qrcode_color");
			if(v!=null&&v.length()==6)
			{
				byte[] ax=BytesTool.hexStringToByteArray(v);
				if(ax.length==3)
				{
					return ax;
				}
			}
		}catch(Exception ex)
		{
			
		}
		return new byte[]{(byte)0XFF,(byte)0X00,(byte)0X00};
	}
	/**
	 * Text is encoded as GBK, falling back to GB2312 and then to the platform default. The line
	 * message is dropped when there are at most two screens. The layout is 32 fixed bytes, the QR
	 * content, a 0 terminator, the line message and another 0, so the size is content plus message
	 * plus 34.
	 */
	private byte[] getQrCodeVersion1Bytes(int playTimes,String qrContent,String lineMsg)
	{
		byte[] qrContentBytes;
		if(qrContent!=null&&qrContent.length()>0)
		{
			try
			{
				qrContentBytes=qrContent.getBytes("GBK");
			}catch(UnsupportedEncodingException ex)
			{
				try
				{
					qrContentBytes=qrContent.getBytes("GB2312");
				}catch(UnsupportedEncodingException ex1)
				{
					qrContentBytes=qrContent.getBytes();
				}
			}
		}else
		{
			qrContentBytes=new byte[0];
		}
		byte[] lineMsgBytes;
		if(lineMsg!=null&&lineMsg.length()>0)
		{
			try
			{
				lineMsgBytes=lineMsg.getBytes("GBK");
			}catch(UnsupportedEncodingException ex)
			{
				try
				{
					lineMsgBytes=lineMsg.getBytes("GB2312");
				}catch(UnsupportedEncodingException ex1)
				{
					lineMsgBytes=lineMsg.getBytes();
				}
			}
		}else
		{
			lineMsgBytes=new byte[0];
		}
		int screenCount=this.getDisplayCount();
		if(screenCount<=2)
		{
			lineMsgBytes=new byte[0];
		}
		byte[] dataBytes=new byte[qrContentBytes.length+lineMsgBytes.length+34];
		int index=0;
		dataBytes[index++]=(byte)0X01;
		dataBytes[index++]=(byte)0X00;
		dataBytes[index++]=(byte)0X00;
		if(playTimes<0)
		{
			playTimes=0;
		}else if(playTimes>255)
		{
			playTimes=255;
		}
		// Clamped to 0..255 here; displayQrCode has already clamped it to 1..255.
		dataBytes[index++]=(byte)playTimes;
		dataBytes[index++]=(byte)0X00;
		byte[] rgbBytes=getQRCodeRGB();
		dataBytes[index++]=rgbBytes[0];
		dataBytes[index++]=rgbBytes[1];
		dataBytes[index++]=rgbBytes[2];
		dataBytes[index++]=(byte)0X00;
		// Skips four bytes, which stay 0 from array creation.
		index+=4;
		// Content and message lengths are stored in single bytes.
		dataBytes[index++]=(byte)qrContentBytes.length;
		dataBytes[index++]=(byte)lineMsgBytes.length;
		dataBytes[index++]=(byte)0X80;
		// Screen flag is 1 for at most three screens and 0 otherwise.
		dataBytes[index++]=screenCount<=3?(byte)0X01:0X00;
		// Skips fifteen zero bytes, so the QR content starts at offset 32.
		index+=15;
		if(qrContentBytes.length>0)
		{
			System.arraycopy(qrContentBytes, 0,dataBytes, index, qrContentBytes.length);
			index+=qrContentBytes.length;
		}
		dataBytes[index++]=(byte)0X00;
		if(lineMsgBytes.length>0)
		{
			System.arraycopy(lineMsgBytes, 0, dataBytes, index, lineMsgBytes.length);
			index+=lineMsgBytes.length;
		}
		dataBytes[index++]=(byte)0X00;
		return dataBytes;
	}
	/**
	 * Six header bytes where byte 4 is 0 to clear the code and 1 to show it, followed by the
	 * encoded content with no terminator; clearing is done with the content " ".
	 */
	private byte[] getQrCodeVersion2Bytes(String qrContent,boolean clean)
	{
		byte[] qrContentBytes;
		if(qrContent!=null&&qrContent.length()>0)
		{
			try
			{
				qrContentBytes=qrContent.getBytes("GBK");
			}catch(UnsupportedEncodingException ex)
			{
				try
				{
					qrContentBytes=qrContent.getBytes("GB2312");
				}catch(UnsupportedEncodingException ex1)
				{
					qrContentBytes=qrContent.getBytes();
				}
			}
		}else
		{
			qrContentBytes=new byte[0];
		}
		byte[] dataBytes=new byte[qrContentBytes.length+6];
		int index=0;
		dataBytes[index++]=(byte)0X00;
		dataBytes[index++]=(byte)0X00;
		dataBytes[index++]=(byte)0X00;
		dataBytes[index++]=(byte)0X00;
		dataBytes[index++]=(byte)(clean?0X00:0X01);
		dataBytes[index++]=(byte)0X00;
		if(qrContentBytes.length>0)
		{
			System.arraycopy(qrContentBytes, 0,dataBytes, index, qrContentBytes.length);
			index+=qrContentBytes.length;
		}
		return dataBytes;
	}
	@Override
	public OperationFuture<Integer> displayQrCode(int playTimes, String qrContent, String lineMsg) {
		synchronized(this.displayLock)
		{
			if(qrContent==null||qrContent.length()==0)
			{
				OperationFutureHandler<Integer> opHander=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
				opHander.setResult(1);
				return opHander;
			}
			if(!isWorkingProperly())
			{
				OperationFutureHandler<Integer> opHander=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
				opHander.setException(new Exception("设备未连接"));
				return opHander;
			}
			CameraUartAction action=getWorkingCameraUartAction();
			if(action==null)
			{
				OperationFutureHandler<Integer> opHander=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
				opHander.setException(new Exception("设备未连接"));
				return opHander;
			}
			if(playTimes<1)
			{
				playTimes=1;
			}else if(playTimes>255)
			{
				playTimes=255;
			}
			OperationFuture<Integer> f;
			int version=getProtocolVersion();
			if(version==2)
			{
				// Any QR code still marked as shown is cleared first, so the new one or the
				// plain-text path starts from an empty QR area.
				if(this.displayingQrCodeMills>0)
				{
					this.sendOpData(action, CMD_QRCODE_NEW,this.getQrCodeVersion2Bytes(" ",true));
					this.displayingQrCodeMills=0;
				}
				// With one play or fewer, version 2 shows no QR code: only the line message goes
				// to position 4 when there are at least four screens, and 0 is returned.
				if(playTimes<=1)
				{
					if(lineMsg!=null&&lineMsg.length()>0&&this.getDisplayCount()>=4)
					{
						this.displayTempText(action,playTimes, 4, lineMsg, false);
					}
					OperationFutureHandler<Integer> opHander=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
					opHander.setResult(0);
					return opHander;
				}
				f=this.sendOpData(action, CMD_QRCODE_NEW,this.getQrCodeVersion2Bytes(qrContent,false));
				if(lineMsg!=null&&lineMsg.length()>0&&this.getDisplayCount()>=4)
				{
					this.displayTempText(action,playTimes, 4, lineMsg, false);
				}
				// Set after the line message is sent. displayTempText sends a version 2 clear
				// whenever this value is above 0, so setting it earlier would wipe the QR code
				// just shown.
				this.displayingQrCodeMills=ServiceUtil.getServiceContext().currentTimeMillis()+playTimes*1000;
			}else
			{
				// In version 1 a single play is skipped when no QR code is showing or the last one
				// has expired. If one is still showing it is re-sent with one play, which shortens
				// its end time to about a second from now.
				if(playTimes<=1&&(this.displayingQrCodeMills==0||ServiceUtil.getServiceContext().currentTimeMillis()>this.displayingQrCodeMills))
				{
					OperationFutureHandler<Integer> opHander=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
					opHander.setResult(0);
					return opHander;
				}
				f=this.sendOpData(action, CMD_QRCODE,this.getQrCodeVersion1Bytes(playTimes, qrContent, lineMsg));
				this.displayingQrCodeMills=ServiceUtil.getServiceContext().currentTimeMillis()+playTimes*1000;
			}
			return f;
		}
	}
	@Override
	public boolean isVerticalScreen() {
		return false;
	}
	@Override
	public OperationFuture<Integer> play(String text) {
		return this.play(text, null, null);
	}
	@Override
	public OperationFuture<Integer> play(String text, Integer volume,PlayFinishCallback finishCallback) {
		if(text==null||text.length()==0)
		{
			OperationFutureHandler<Integer> opHander=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			opHander.setResult(1);
			return opHander;
		}
		try
		{
			return this.play(text.getBytes("GB2312"));
		} catch (UnsupportedEncodingException e) {
			return this.play(text.getBytes());
		}
	}
	@Override
	public boolean isSurpportFinishCallback() {
		return false;
	}
	@Override
	public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
		if(staticLoudSpeakerServiceAction==null)
		{
			staticLoudSpeakerServiceAction=new StaticLoudSpeakerServiceActionC0();
		}
		return staticLoudSpeakerServiceAction;
	}
	/**
	 * Runs under displayLock and clamps displayTimes to 1..255. A temporary text (spaceInfo false)
	 * reserves its position until now plus displayTimes+1 seconds, e.g. 5 times gives 6,000 ms. A
	 * space update for use 1 returns success without sending while that position is reserved or a
	 * QR code is showing; for other uses it is sent at once. Any exception, including encoding
	 * failures, becomes a failed future.
	 */
	protected OperationFuture<Integer> displayTempText(CameraUartAction action,int displayTimes,int position,String text,boolean spaceInfo)
	{
		synchronized(this.displayLock)
		{
			try
			{
				if(displayTimes<1)
				{
					displayTimes=1;
				}else if(displayTimes>255)
				{
					displayTimes=255;
				}
				if(!spaceInfo)
				{
					this.dispLayInfoTimeTable.put(position,ServiceUtil.getServiceContext().currentTimeMillis()+(displayTimes+1)*1000);
				}else if(equipment.getUse()==1)
				{
					Long x=this.dispLayInfoTimeTable.get(position);
					long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
					if(x!=null)
					{
						if(currentMills<x)
						{
							OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
							h.setResult(0);
							return h;
						}
					}
					if(displayingQrCodeMills>0&&currentMills<displayingQrCodeMills)
					{
						OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
						h.setResult(0);
						return h;
					}
				}
				// A shown QR code is cleared in version 2; only text on position 1 or 2 ends the
				// QR timing, so text on other positions leaves later space updates blocked until
				// the QR time runs out.
				if(this.displayingQrCodeMills>0)
				{
					int version=this.getProtocolVersion();
					if(version==2)
					{
						this.sendOpData(action, CMD_QRCODE_NEW,this.getQrCodeVersion2Bytes(" ",true));
					}
					if(position==1||position==2)
					{
						this.displayingQrCodeMills=0;
					}
				}
				byte[] databytes;
				if(text==null)
				{
					text="";
				}
				String displayColor;
				Integer ecSpeed;
				Integer textwait;
				Integer displayAc;
				EquipmentConfig config=equipment.getEquipmentConfig();
				// Use 1 reads keys without a suffix and every other use reads the keys ending in
				// "1"; getAdData uses the same choice.
				if(equipment.getUse()==1)
				{
					 displayColor=config.getConfigValue("display_position_"+(position)+"_color");
					 ecSpeed=config.getConfigIntValue("display_position_"+(position)+"_exspeed");
					 textwait=config.getConfigIntValue("display_position_"+(position)+"_textwait");
					 displayAc=config.getConfigIntValue("display_position_"+(position)+"_action");
				}else
				{
					 displayColor=config.getConfigValue("display_position_"+(position)+"_color1");
					 ecSpeed=config.getConfigIntValue("display_position_"+(position)+"_exspeed1");
					 textwait=config.getConfigIntValue("display_position_"+(position)+"_textwait1");
					 displayAc=config.getConfigIntValue("display_position_"+(position)+"_action1");
				}
				// Colour defaults to FF 00 00 when unset, not three bytes of hex, or unparsable.
				byte[] dcolor;
				try
				{
					if(displayColor==null||displayColor.length()==0)
					{
						dcolor=new byte[3];
						dcolor[0]=(byte)0XFF;
					}else
					{
						dcolor=BytesTool.hexStringToByteArray(displayColor);
						if(dcolor.length!=3)
						{
							dcolor=new byte[3];
							dcolor[0]=(byte)0XFF;
						}
					}
				}catch(Exception ex)
				{
					dcolor=new byte[3];
					dcolor[0]=(byte)0XFF;
				}
				// Speed outside 1..32 becomes 1, wait outside 0..255 becomes 2, and a missing
				// action becomes 0x15.
				if(ecSpeed==null||ecSpeed<1||ecSpeed>32)
				{
					ecSpeed=1;
				}
				if(textwait==null||textwait<0||textwait>255)
				{
					textwait=2;
				}
				if(displayAc==null)
				{
					displayAc=0X15;
				}
				// The text first goes through ServiceUtil.getString with 0XE4 and GB2312 and is
				// then encoded as GB2312; the same steps are used in getAdData.
				final byte[] textBytes=ServiceUtil.getString(text,0XE4, "GB2312").getBytes("GB2312");
				// Texts of eight bytes or fewer get action 0, overriding the configured action.
				if(textBytes.length<=8)
				{
					displayAc=0;
				}
				// Nineteen header bytes: position index, action, speed, 0, wait, action, speed, 3,
				// display times, three colour bytes, five zeros and the text length low byte then
				// high byte; the text follows.
				databytes=new byte[textBytes.length+19];
				int index=0;
				// Positions are 1-based in config and 0-based on the wire; position 0 or less maps
				// to 0.
				byte TWID=(byte)(position-1);
				if(TWID<0)
				{
					TWID=0;
				}
				databytes[index++]=TWID;
				databytes[index++]=(byte)displayAc.intValue();
				databytes[index++]=(byte)ecSpeed.intValue();
				databytes[index++]=(byte)0X00;
				databytes[index++]=(byte)textwait.intValue();
				databytes[index++]=(byte)displayAc.intValue();
				databytes[index++]=(byte)ecSpeed.intValue();
				databytes[index++]=(byte)0X03;
				databytes[index++]=(byte)displayTimes;
				databytes[index++]=dcolor[0];
				databytes[index++]=dcolor[1];
				databytes[index++]=dcolor[2];
				databytes[index++]=0X00;
				databytes[index++]=0X00;
				databytes[index++]=0X00;
				databytes[index++]=0X00;
				databytes[index++]=0X00;
				databytes[index++]=(byte)textBytes.length;
				databytes[index++]=(byte)(textBytes.length>>8);
				if(textBytes.length>0)
				{
					System.arraycopy(textBytes, 0, databytes, index, textBytes.length);
					index+=textBytes.length;
				}
				return sendOpData(action, CMD_TEXT_SET, databytes);
			}catch(Throwable ex)
			{
				OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
				h.setException(ex);
				return h;
			}
		}
	}
	/**
	 * Builds a CMD_AD_SET payload from the same settings as displayTempText, but with a 20-byte
	 * header (position index, 0, 0x0C, action, speed, 0, wait, action, speed, 3, colour, five
	 * zeros, length) and no display-times byte or short-text action override. Failures are
	 * rethrown as RuntimeException.
	 */
	protected byte[] getAdData(EquipmentConfig config,int position,String text)
	{
		try
		{
			byte[] databytes;
			if(text==null)
			{
				text="";
			}
			String displayColor;
			Integer ecSpeed;
			Integer textwait;
			Integer displayAc;
			if(equipment.getUse()==1)
			{
				 displayColor=config.getConfigValue("display_position_"+(position)+"_color");
				 ecSpeed=config.getConfigIntValue("display_position_"+(position)+"_exspeed");
				 textwait=config.getConfigIntValue("display_position_"+(position)+"_textwait");
				 displayAc=config.getConfigIntValue("display_position_"+(position)+"_action");
			}else
			{
				 displayColor=config.getConfigValue("display_position_"+(position)+"_color1");
				 ecSpeed=config.getConfigIntValue("display_position_"+(position)+"_exspeed1");
				 textwait=config.getConfigIntValue("display_position_"+(position)+"_textwait1");
				 displayAc=config.getConfigIntValue("display_position_"+(position)+"_action1");
			}
			byte[] dcolor;
			try
			{
				if(displayColor==null||displayColor.length()==0)
				{
					dcolor=new byte[3];
					dcolor[0]=(byte)0XFF;
				}else
				{
					dcolor=BytesTool.hexStringToByteArray(displayColor);
					if(dcolor.length!=3)
					{
						dcolor=new byte[3];
						dcolor[0]=(byte)0XFF;
					}
				}
			}catch(Exception ex)
			{
				dcolor=new byte[3];
				dcolor[0]=(byte)0XFF;
			}
			if(ecSpeed==null||ecSpeed<1||ecSpeed>32)
			{
				ecSpeed=1;
			}
			if(textwait==null||textwait<0||textwait>255)
			{
				textwait=2;
			}
			if(displayAc==null)
			{
				displayAc=0X15;
			}
			final byte[] textBytes=ServiceUtil.getString(text,0XE4, "GB2312").getBytes("GB2312");
			databytes=new byte[textBytes.length+20];
			int index=0;
			byte TWID=(byte)(position-1);
			if(TWID<0)
			{
				TWID=0;
			}
			databytes[index++]=TWID;
			databytes[index++]=(byte)0X00;
			databytes[index++]=(byte)0X0C;
			databytes[index++]=(byte)displayAc.intValue();
			databytes[index++]=(byte)ecSpeed.intValue();
			databytes[index++]=(byte)0X00;
			databytes[index++]=(byte)textwait.intValue();
			databytes[index++]=(byte)displayAc.intValue();
			databytes[index++]=(byte)ecSpeed.intValue();
			databytes[index++]=(byte)0X03;
			databytes[index++]=dcolor[0];
			databytes[index++]=dcolor[1];
			databytes[index++]=dcolor[2];
			databytes[index++]=0X00;
			databytes[index++]=0X00;
			databytes[index++]=0X00;
			databytes[index++]=0X00;
			databytes[index++]=0X00;
			databytes[index++]=(byte)textBytes.length;
			databytes[index++]=(byte)(textBytes.length>>8);
			if(textBytes.length>0)
			{
				System.arraycopy(textBytes, 0, databytes, index, textBytes.length);
				index+=textBytes.length;
			}
			return databytes;
		}catch(Exception ex)
		{
			throw new RuntimeException(ex.getMessage(),ex);
		}
	}
	/**
	 * Builds the ad payload from current config and sends it; any failure, including one from
	 * getAdData, comes back as a failed future instead of being thrown.
	 */
	protected OperationFuture<Integer> setAd(CameraUartAction action,int position,String text)
	{
		try
		{
			byte[] databytes=getAdData(equipment.getEquipmentConfig(),position,text);
			return sendOpData(action, CMD_AD_SET, databytes);
		}catch(Throwable ex)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(ex);
			return h;
		}
	}
	/**
	 * Payload is the 0-based position index followed by 0; doSynAdConfig calls this after an ad
	 * has been stored successfully.
	 */
	public OperationFuture<Integer> displayAd(int position)
	{
		if(!this.isWorkingProperly())
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action=this.getWorkingCameraUartAction();
		if(action==null)
		{
			OperationFutureHandler<Integer> h=ServiceUtil.getServiceContext().<Integer>createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		byte TWID=(byte)(position-1);
		if(TWID<0)
		{
			TWID=0;
		}
		return sendOpData(action, CMD_AD_DISPLAY, new byte[]{TWID,0x00});
	}
	/**
	 * Builds the wanted ad payload per position as hex, under keys "x0" plus position ("x01",
	 * "x02", ...). Only positions whose type is 0 or 1 get an ad. An unset type counts as 1 for
	 * use 1 and as 2 otherwise, so positions of other uses default to remaining-space display and
	 * get no ad. The text comes from the type key plus the type number, e.g.
	 * display_position_1_type0, with a fixed default text.
	 */
	private Properties getAdConfig()
	{
			Properties p=new Properties();
			EquipmentConfig config=equipment.getEquipmentConfig();
			Integer display_count = config.getConfigIntValue("display_count");
			if(display_count == null){
				display_count=2;
			}
			for(int i=1;i<=display_count;i++)
			{
				String showTypeKey;
				if(equipment.getUse()==1)
				{
					showTypeKey="display_position_"+(i)+"_free_type";
				}else
				{
					showTypeKey="display_position_"+(i)+"_type";
				}
				Integer showType=config.getConfigIntValue(showTypeKey);
				if(showType==null)
				{
					if(equipment.getUse()==1)
					{
						showType=1;
					}else
					{
						showType=2;
					}
				}
				if(showType==0||showType==1)
				{}else
				{
					continue;
				}
				String text;
				if(equipment.getUse()==1)
				{
					text=config.getConfigValue("display_position_"+(i)+"_free_type"+showType);
				}else
				{
					text=config.getConfigValue("display_position_"+(i)+"_type"+showType);
				}
				if(text==null||text.length()==0)
				{
					text="高清车牌识别系统";
				}
				byte[] databytes=getAdData(config,i,text);
				String content=BytesTool.byteArrayToHexString(databytes);
				p.setProperty("x0"+i, content);
			}
			return p;
	}
	/**
	 * Returns, in position order, every key whose current payload differs from the cached one; a
	 * null cache makes every key differ. Returns null when nothing changed, and keys missing from
	 * curentP are left untouched in the cache.
	 */
	private Map<String,String> getAdChangeConfig(Properties curentP,Properties cacheP)
	{
		if(curentP==null)
		{
			return null;
		}
		Map<String,String> needSetMap=null;
		int display_count=this.getDisplayCount();
		for(int i=1;i<=display_count;i++)
		{
			String key="x0"+i;
			String c=curentP.getProperty(key);
			if(c==null||c.length()==0)
			{
				continue;
			}
			String s;
			if(cacheP==null)
			{
				s=null;
			}else
			{
				s=cacheP.getProperty(key);
			}
			if(!c.equals(s))
			{
				if(needSetMap==null)
				{
					needSetMap=new LinkedHashMap<String, String>();
				}
				needSetMap.put(key, c);
			}
		}
		return needSetMap;
	}
	/**
	 * compareAndSet lets only one check run at a time. The flag is released immediately when
	 * nothing changed, in the worker's finally block when a sync was submitted, and in the catch
	 * on any error. putIfAbsent followed by get makes two instances for one equipment end up with
	 * the same cache object.
	 */
	private void checkAdConfig()
	{
		if(!this.isWorkingProperly())
		{
			return;
		}
		if(this.checkingConfig.compareAndSet(false, true))
		{
			try
			{
				//检查配置变化情况
				final Properties curentP=getAdConfig();
				Properties synP=synConMap.get(equipment.getEquipmentNo());
				if(synP==null)
				{
					synConMap.putIfAbsent(equipment.getEquipmentNo(), new Properties());
					synP=synConMap.get(equipment.getEquipmentNo());
				}
				final Map<String, String> changeADMap=getAdChangeConfig(curentP,synP);
				if(changeADMap==null||changeADMap.isEmpty())
				{
					this.checkingConfig.set(false);
				}else
				{
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){

						@Override
						public void run() {
							try {
								doSynAdConfig(changeADMap);
							}catch(Throwable ex)
							{
								ServiceLog.getLog().warn("同步配置异常",ex);
							}finally
							{
								checkingConfig.set(false);
							}
						}
					});
				}
			}catch(Throwable ex)
			{
				checkingConfig.set(false);
				ServiceLog.getLog().warn("检查配置异常:"+ex.getMessage());
			}
		}
	}
	/**
	 * Each changed entry gets up to two attempts, each waiting up to 5 seconds for CMD_AD_SET to
	 * answer. On 0 it asks the screen to show that ad, taking the position from the key after "x0"
	 * (e.g. "x03" gives 3), and ignores that result. The early returns leave the cache unchanged,
	 * so those changes are tried again on a later tick.
	 */
	private void doSynAdConfig(Map<String, String> adconfig) throws Throwable {
		if (adconfig == null || adconfig.isEmpty()) {
			return;
		}
		Properties synP = synConMap.get(equipment.getEquipmentNo());
		if (synP == null) {
			return;
		}
		if (!this.isWorkingProperly()) {
			return;
		}
		CameraUartAction action = this.getWorkingCameraUartAction();
		if (action == null) {
			return;
		}

		//进行同步
		for (Map.Entry<String, String> av1 : adconfig.entrySet()) {
			try {
				for (int i = 0; i < 2; i++) {
					try {
						byte[] sendAdData = BytesTool.hexStringToByteArray(av1.getValue());
						OperationFuture<Integer> fe=sendOpData(action, CMD_AD_SET, sendAdData);
						Integer v1 = fe.get(5,
								TimeUnit.SECONDS);
						if(v1!=null&&v1.intValue()==0)
						{
							try
							{
								displayAd(Integer.parseInt(av1.getKey().substring(2))).get(5, TimeUnit.SECONDS);
							}catch(Exception ex)
							{
								
							}
							break;
						}else
						{
							if(v1==null)
							{
								throw new Exception("操作超时");
							}else
							{
								throw new Exception("错误代码:"+v1);
							}
						}
					} catch (Throwable ex) {
						try
						{
							// substring(1) gives the digits after "x", e.g. "03" for "x03", for
							// the log text; a note that one retry follows is added after the first
							// attempt.
							String msg="设置第:" + av1.getKey().substring(1)
									+ "行显示屏广告失败！原因:" + ex.getMessage();
							if(i==0)
							{
								msg+=",这将重新尝试1次";
							}
							ServiceLog.getLog().warn(msg);
						}catch(Exception ex1)
						{
							
						}
					}
				}
			} finally {
				// The cache takes the new value whether or not sending worked, so a failed ad is
				// not tried again until its config changes.
				synP.setProperty(av1.getKey(), av1.getValue());
			}
		}
	}
}
