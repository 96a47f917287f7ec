/*
 * Keeps a TCP client connection to a network QR-code scanner and turns each line it sends into a
 * scan event. start schedules run every 3 s. run, under lock, abandons a connect attempt older
 * than 5 s and connects again when no session is connected or the IP or port changed;
 * initializeSession then records the new session. messageReceived, under readLock, builds lines in
 * a 512-byte buffer and drops a repeat of the last code within 3 s. Outside the lock it then
 * checks the channel and the code and fires ScanCodeFoundEvent asynchronously. stop cancels the
 * task, any pending connect and the session.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.ValidateUtil;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.event.app.ScanCodeFoundEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

/*
 * NT371网络二维码扫码器设备动作
 */
public class NT371QRCodeScanAction extends AbstractEquipmentAction implements Runnable, IoHandler, IoSessionInitializer<ConnectFuture> {
	private volatile boolean started;
	private ScheduledFuture<?> jobTaskHandle;
	/**
	 * Holds the time the pending connect began, or 0 when there is none; run compares it with 5 s
	 * to give up a stalled attempt.
	 */
	private volatile long connectingMills; // 正在连接
	private volatile ConnectFuture connectFuture;
	private volatile String connectIp;
	private volatile int connectPort;
	private volatile IoSession connectSession;
	private final Object lock = new Object();
	private final Object readLock = new Object();
	/**
	 * Holds the current line until its terminator arrives. cacheBufferOffet is its fill count, and
	 * readMills is when its first byte arrived.
	 */
	private byte[] cacheBuffer = new byte[512];
	private volatile int cacheBufferOffet = 0;
	private volatile long readMills;
	
	private final byte HEX_D = 0x0d;
	private final byte HEX_A = 0x0a;
	private volatile String lastRevCode = null;
	private volatile long lastRevCodeMills = 0;		// 上次接收扫码时间
	/**
	 * 创建设备动作
	 * 
	 * @param equipment 设备
	 * @param driver 设备所属驱动对象
	 */
	public NT371QRCodeScanAction(Equipment equipment, EquipmentDriver driver) {
		super();
		this.setEquipment(equipment);
		this.setDriver(driver);
	}
	
	@Override
	public boolean isWorkingProperly() {
		// Reading the volatile field once keeps it from changing between the null check and
		// isConnected.
		IoSession currentSession = connectSession;
		if(currentSession != null && currentSession.isConnected()){
			return true;
		}
		return false;
	}
	
	@Override
	public EquipmentState getEquipmentState() {
		return this.isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
	}
	
	void start(){
		synchronized(lock){
			// Because started is checked under lock, repeated start calls schedule only one task,
			// whose first run comes after 1 s.
			if(!started){
				started = true;
				jobTaskHandle = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(this, 1000,  3000, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	void stop(){
		synchronized(lock){
			if(started){
				started = false;
				if(jobTaskHandle != null){
					try{
						// All handles are cleared and started is reset, so a later start begins
						// fresh.
						jobTaskHandle.cancel(true);
					}catch(Exception ignore){}
					jobTaskHandle = null;
				}
				if(connectFuture != null){
					try{
						if(!connectFuture.isDone()){
							connectFuture.cancel();
						}
					}catch(Exception ignore){}
					connectFuture = null;
				}
				connectingMills = 0;
				if(connectSession != null){
					try{
						connectSession.close(true);
					}catch(Exception ignore){}
					connectSession = null;
				}
			}
		}
	}
	
	@Override
	public void run() {
		try{
			synchronized(lock){
				if(!started){
					return;
				}
				// A connect less than 5 s old is left until a later tick. An older one is
				// cancelled and logged, and this same run then tries again.
				if(connectingMills > 0 && connectFuture != null){
					if(ServiceUtil.getServiceContext().currentTimeMillis() - connectingMills < 1000 * 5){
						return;
					}
					try{
						if(!connectFuture.isDone()){
							connectFuture.cancel();
						}
					}finally{
						connectingMills = 0;
						connectFuture = null;
					}
					ServiceLog.getLog().warn(equipment.getName() + '[' + equipment.getIp() + "] connection timeout! ip: " + connectIp + ":" + connectPort);
				}
				String ip = equipment.getIp();
				if(ip == null || ip.length() == 0){
					ServiceLog.getLog().warn(equipment.getName() + " 未设置IP");
					return;
				}
				// A missing or out-of-range port falls back to 8849.
				Integer port = equipment.getEquipmentConfig().getConfigIntValue("port");
				if(port == null){
					port = 8849;
				}
				if(port < 1 || port > 65535){
					port = 8849;
				}
				IoSession currentSession = connectSession;
				// A connected session to the same address needs no action, and a session to an old
				// address is closed first. A session closed by the scanner reports not connected,
				// so the next tick reconnects.
				if(currentSession != null && currentSession.isConnected()){
					if(ip.equals(connectIp) && port == connectPort){
						return;
					}else{
						currentSession.close(true);
					}
				}
				connectIp = ip;
				connectPort = port;
				connectingMills = ServiceUtil.getServiceContext().currentTimeMillis();
				connectFuture = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector().connect(new InetSocketAddress(ip,port), this);
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn("NT371QRCodeScanAction.run错误: "+ex.getMessage());
		}
	}

	@Override
	public void initializeSession(IoSession session, ConnectFuture future) {
		session.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		synchronized(lock){
			this.connectSession = session;
			this.connectFuture = null;
			this.connectingMills = 0;
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		
		   IoBuffer buf = (IoBuffer)message;
		   if(buf == null) {
			   return;
		   }
		   String scanCodeValue = null;
		   synchronized (readLock) {
		   
			   long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
			   // A partial line that received no byte for 3 s or more is discarded before the new
			   // bytes are read. currentMills is taken once per message.
			   if(cacheBufferOffet > 0){
				   if(currentMills - readMills >= 3000){
					   //超过3秒未收到数据
					   cacheBufferOffet = 0;
				   }
			   }
			   while(buf.hasRemaining()){
			       if(cacheBufferOffet == 0){
			       	 readMills = currentMills;
			       }else if(cacheBufferOffet >= cacheBuffer.length){
			     	  cacheBufferOffet = 0;
			     	  return;
			       }
			       byte b = buf.get();
			       cacheBuffer[cacheBufferOffet ++]  = b;
			       if(cacheBufferOffet >= 2){
			    	   // For "123\r\n", the CR is found in the second-to-last slot when the LF
			    	   // arrives, and the last two bytes are cut, giving "123". A line of two
			    	   // bytes or fewer yields no code. If one message holds several lines, only
			    	   // the last line's code is kept.
			    	   if(cacheBuffer[cacheBufferOffet -2] == HEX_D || cacheBuffer[cacheBufferOffet -1] == HEX_A){
			    		   try{
			    			   if(cacheBufferOffet > 2){
			    				   String value = new String(cacheBuffer,0, cacheBufferOffet- 2);
			    				   scanCodeValue = value;
			    			   }
			    		   }finally {
			    			   cacheBufferOffet = 0;
			       		   }
			    	   }
			       }
			   }
			   if(scanCodeValue != null && scanCodeValue.length() > 0){
				   // A suppressed repeat does not move the window, so the same code at 0, 2000 and
				   // 3500 ms passes at 0 and 3500. The code is recorded here, before the channel
				   // and numeric checks.
				   if(lastRevCode != null && scanCodeValue.equals(lastRevCode) && currentMills - lastRevCodeMills < 3000){
					    return;
				   }
				   lastRevCode = scanCodeValue;
				   lastRevCodeMills = currentMills;
			   }
		   }
		   if(scanCodeValue != null && scanCodeValue.length() > 0){
			   List<String> channelNos = equipment.getChannelNos();
			   if(channelNos != null && !channelNos.isEmpty()){
				   // Only the first channel number is used. With no channels, or an unknown
				   // channel, nothing is raised.
				   String channelNo = channelNos.get(0);
				   PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
				   if(channel == null){
						return;
				   }
				   CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
					// Under deploy type 1, net mode 2 and host use 1, a channel managed by another
					// host is skipped when that host's record also has host use 1 and net mode 2.
					if(config != null && config.getCarpark_deploy_type() == 1 && config.getNet_mode() == 2 && config.getHost_use() == 1){
						String slaveHostNo = channel.getChannel().getSlave_managed_host_no();
						//过滤掉从机通道设备
						if(slaveHostNo != null && slaveHostNo.length() > 0 && !slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
							//存在从机
							CarparkHost host = (CarparkHost) ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
							if(host != null && host.getHost_use() == 1 && host.getNet_mode() == 2){
								return;
							}
						}
					}
					if(!ValidateUtil.isNumeric(scanCodeValue)) {
						return;
					}
				   ScanCodeFoundEvent event = new ScanCodeFoundEvent(scanCodeValue, channelNo);
				   ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
			   }	
		   }
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		ServiceLog.getLog().info("与设备: " + equipment.getName() + '[' + equipment.getIp() + "]失去连接");

	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {

	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
	}

}
