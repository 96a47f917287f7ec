/*
 * Drives a networked display over UDP. A shared, process-wide UDP listener is bound once under a
 * fixed accept name. Outgoing packets for this display are tagged with a target address and
 * sequence number, then pushed through a per-instance queue that keeps one packet in flight at a
 * time. Incoming packets either raise barrier-open events for the display's channels or refresh
 * the last-received timestamp. start() runs checkUDPEndpointStart before the parent start, so the
 * named handle that directSend looks up has been registered if a bind succeeded.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.CommunicationHandleManger;
import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class H2NetDisplayAction extends H2DisplayAction {

	public final static String NAME_UDP_PC_DP70X_HANDLE="UDP_PC_HMH2DP70x_Handle";
	
	public final static String CONFIG_UDP_DP70X_PORT = "accept.udp.hmdp70x.port";
	
	/**
	 * Shared by all instances and set only after a successful bind, so a failed bind leaves it
	 * null and a later start() tries again.
	 */
	private static volatile UDPConfig udpConfig;
	private static final Object startPortUdpLock = new Object();
	/**
	 * Binds the listener at most once per process, under the lock so that two displays starting
	 * together cannot both bind. It returns early if the endpoint is shut down, if this class
	 * already bound, or if a config is already registered under the accept name.
	 */
	private static void checkUDPEndpointStart(){
		synchronized(startPortUdpLock){
			if(ServiceUtil.getServiceContext().getUDPEndpoint().isShutdown()){
				return;
			}
			if(udpConfig!=null){
				return;
			}
			if(ServiceUtil.getServiceContext().getUDPEndpoint().getUDPConfig(NAME_UDP_PC_DP70X_HANDLE)!=null){
				return;
			}
			// The value is trimmed, so a blank property counts as unset just like an empty one.
			String defaultPortStr = ServiceUtil.getServiceContext().getConfig().getProperty(CONFIG_UDP_DP70X_PORT, "").trim();
			int defaultPort=-1;
			if(defaultPortStr!=null && defaultPortStr.length()>0){
				try{
					defaultPort = Integer.parseInt(defaultPortStr);
				}catch(Exception ex){
					defaultPort = -1;
				}
			}
			// A configured port in 1..65535 is tried alone; if the bind fails, an information
			// event is raised and the method returns without falling back to the scan. An
			// unparsable value gives -1 and an out-of-range one such as 70000 fails this test, and
			// both go on to the scan.
			if(defaultPort>0 && defaultPort<=65535){
				UDPConfig udpc =  new Dp70xUDPConfig(defaultPort);
				try{
					ServiceUtil.getServiceContext().getUDPEndpoint().bind(udpc);
					udpConfig = udpc;
				}catch(Exception ex){
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
							udpc, (new StringBuilder("错误：无法在端口").append(defaultPort).
									append("启动UDP侦听，原因: ").append(ex.getMessage())).toString(), 3, 12000));
					ServiceLog.getLog().warn(ex.getMessage(),ex);
				}
				return;
			}
			//默认端口是5971
			int defPortFrom=5971;//from
			int defPortTo=7000;//to
			boolean okX = false;
			// Tries each port from 5971 up to 6999 and keeps the first that binds; a failed bind
			// only logs a warning.
			for(int p = defPortFrom;p<defPortTo;p++){
				UDPConfig udpc =  new Dp70xUDPConfig(p);
				try{
					ServiceUtil.getServiceContext().getUDPEndpoint().bind(udpc);
					okX = true;
					udpConfig = udpc;
					break;
				}catch(Exception ex){
					ServiceLog.getLog().warn(ex.getMessage(), ex);
				}
			}
			// The user is told by an event only when all 1029 ports have failed.
			if(!okX){
				String s = (new StringBuilder("错误：无可用端口在[").
						append(defPortFrom).append(",").append(defPortTo).append(") 之间，这将导致显示屏无法驱动")).toString();
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						new Object(),s, 3, 12000));
				ServiceLog.getLog().warn(s);
			}
		}
	}
	
	public static class Dp70xUDPConfig implements UDPConfig{
		private int port;
		public Dp70xUDPConfig(int port){
			this.port = port;
		}
		/**
		 * Read side: the root read handler, then the display packet handler;
		 * RootWriteProtocolHandler is appended last.
		 */
		@Override
		public ProtocolHandlerChain createProtocolHandlerChain(
				UDPEndpoint udpEndpoint) {
			ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
			rwchain.appendNextProtocolHandler(new HPKDP706RootReadProtocolHandler());
			rwchain.appendNextProtocolHandler(new HPKDP706ProtocolHandler());
			rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
			return rwchain;
		}
		/**
		 * The ack timeout and resend count are both zero, and send() marks every packet with
		 * send.need.ack set to false.
		 */
		@Override
		public int getACKTimeoutMills() {
			return 0;
		}
		@Override
		public String getAcceptName() {
			return NAME_UDP_PC_DP70X_HANDLE;
		}
		@Override
		public int getAcceptPort() {
			return port;
		}
		@Override
		public int getReSendTimes() {
			return 0;
		}
		
	}
	
	
	/**
	 * Each display instance serializes its own packets independently of other displays.
	 */
	private SendQueue sendQueue = new SendQueue();
	private InetSocketAddress inetSocketAddress;
	
	public H2NetDisplayAction(Equipment equipment,EquipmentDriver driver){
		super();
		this.setEquipment(equipment);
		this.setDriver(driver);
	}
	
	public InetSocketAddress getInetSocketAddress(){
		if(inetSocketAddress==null){
			inetSocketAddress = createInetSocketAddress();
		}
		return inetSocketAddress;
	}
	
	/**
	 * Reads ip and udp_port from the equipment config on every call. The port falls back to 5000
	 * when missing or outside 1..65534, so udp_port=65535 also yields 5000.
	 */
	private InetSocketAddress createInetSocketAddress(){
		String ip = equipment.getEquipmentConfig().getConfigValue("ip");
		Integer udpPortValue = equipment.getEquipmentConfig().getConfigIntValue("udp_port");
		int port = 5000;
		if((udpPortValue!=null && udpPortValue>0 &&udpPortValue<65535)){
			port = udpPortValue;
		}
		InetSocketAddress isa = new InetSocketAddress(ip,port);
		return isa;
	}

	/**
	 * Rebuilds the address from the current config and compares it with the cached one; on a
	 * difference it swaps in the new address and returns true.
	 */
	@Override
	protected boolean checkAddressChanged(){
		InetSocketAddress newIsa = createInetSocketAddress();
		InetSocketAddress oldisa = getInetSocketAddress();
		if(!newIsa.equals(oldisa)){
			this.inetSocketAddress = newIsa;
			return true;
		}
		return false;
	}
	
	@Override
	protected synchronized void start() {
		checkUDPEndpointStart();
		super.start();
	}

	@Override
	protected synchronized void stop() {
		super.stop();
	}
	
	@Override
	public boolean isVerticalScreen() {
		return false;
	}
	
	@Override
	protected String getAddressInfo() {
		return this.getInetSocketAddress().toString();
	}

	/**
	 * Attributes are set before queuing, so the sequence number follows the order of send() calls.
	 */
	@Override
	protected void send(SendEntry entry) {
		//非确认消息
		entry.sendAppPacket.setAttribute(
				"send.need.ack",Boolean.FALSE);
		entry.sendAppPacket.setAttribute(
				"send.target.address",
				this.getInetSocketAddress());
		//发送顺序
		entry.sendAppPacket.setAttribute(
				"send.packet.sequence",
				this.getNextSendSequence());
		sendQueue.send(entry);
	}

	/**
	 * Allows one outstanding packet: sending is the in-flight flag and sendingTimeMills is when
	 * the current packet started, with 0 meaning idle.
	 */
	private class SendQueue{
		 LinkedBlockingDeque<SendEntry> queue = new LinkedBlockingDeque<SendEntry>();
		 volatile long sendingTimeMills;
		 AtomicBoolean sending = new AtomicBoolean(false);
		 public void send(SendEntry entry){
			 queue.offer(entry);
			 // Recovers a stuck flag: if the current send started 5000 ms or more ago, the flag is
			 // cleared. Rereading sendingTimeMills and then using compareAndSet lets only one
			 // caller reset a given start time.
			 if(sending.get() && sendingTimeMills>0){//标记为发送中
				//当发送中但5秒钟没有发送完成(此类错误不应该发生)
				 long smt = sendingTimeMills;
				 if( smt>0 && 
						ServiceUtil.getServiceContext().currentTimeMillis()-smt>=5000L){
					 //二次确认
					 if(smt == sendingTimeMills && sending.compareAndSet(true, false)){
						 sendingTimeMills=0L;
						 ServiceLog.getLog().warn(
								 (new StringBuilder(
										 getAddressInfo())).
										 append("出现一次发送异常！！5s没有发送完成! 该异常不应该出现！！！请检查!!!").
										 toString()
								 );
						 //执行这个方法之前，当前此方法确实没有被执行！
						 //可以进行清空
						 if(queue.size()>10){
							 // A backlog of more than 10 entries is dropped, and the entry just
							 // offered is added back so this call's packet is kept.
							 queue.clear();
							 //当前请求可能还没有处理则增加处理
							 queue.offer(entry);
						 }
					 }
				 }
			 }
			 //尝试进行处理
			 doSend();
		 }
		 private void doSend(){
			 // Only the caller that flips sending from false to true goes on; other callers return
			 // and leave their entry for the active chain to pick up.
			 if(!sending.compareAndSet(false, true)){
				 //正在发送中则返回
				 return;
			 }
			 try{
				 sendingTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
				 SendEntry entry = queue.poll();
				 // Clearing the flag and then peeking again catches an entry offered between the
				 // poll and set(false), whose own doSend was refused by the flag.
				 if(entry==null){
					 //当前消息已经处理完
					 sendingTimeMills=0L;
					 sending.set(false);
					 if(queue.peek()!=null){
						 doSend();
					 }
					 return;
				 }
				 try{
					 // An entry without a future gets one, so the completion listener below can
					 // release the queue.
					 if(entry.f==null){//如果没有返回操作的话
						 entry.f = ServiceUtil.getServiceContext().createOperationFuture();
					 }
					 // The queue moves on when the future completes or after 1000 ms without
					 // completion, whichever comes first; both paths clear the flag and start the
					 // next entry.
					 entry.f.addCompleteListener(new OperationFuture.CompleteListener() {
						
						@Override
						public void waitCompleteTimeout() {
							sendingTimeMills=0L;
							sending.set(false);
							 //存在下一个就要处理
							 if(queue.peek()!=null){
								 doSend();
							 }
						}
						@Override
						public void operationComplete(OperationFuture future) {
							waitCompleteTimeout();
						}
					}, 1000L, TimeUnit.MILLISECONDS);
					 //处理当前发送请求
					 directSend(entry);
				 }catch(final Throwable ex){
					 // If directSend throws, for example because the handle is not registered, the
					 // listener is given the exception and removed. The finally block then frees
					 // the queue and starts the next entry.
					 try{
						 ServiceLog.getLog().error((new StringBuilder(getAddressInfo())).
								 append("send error! ").append(ex).toString());
						 if(entry.l!=null){
							 try{
								entry.l.handleException(ex);
							 }finally{
								cancelInterestResponseListener(entry.l);
							 }
						 }
					 }catch(Exception ex2){
						 ServiceLog.getLog().error((new StringBuilder(getAddressInfo())).
								 append("callback error! ").toString(),ex2);
					 }finally{
						sendingTimeMills=0L;
						sending.set(false);
						if(queue.peek()!=null){
							doSend();
						}
					 }
				 }
			 }catch(Exception ex){
				 // A failure outside the per-entry handling, such as while creating the future,
				 // clears the flag without restarting, so the queue waits for the next send()
				 // call.
				 sendingTimeMills=0L;
				 sending.set(false);
				 ServiceLog.getLog().error((new StringBuilder(getAddressInfo())).
						 append("send error! ").toString(),ex);
				 return;
			 }
		 }
		 //发送消息
		 private void directSend(final SendEntry entry) throws Exception{
			// The handle is looked up by the accept name on each send and is present only if a
			// config was registered under that name.
			CommunicationHandle cHandle = 
				CommunicationHandleManger.getCommunicationHandle(
						NAME_UDP_PC_DP70X_HANDLE);
			if(cHandle == null){
				throw new IOException(NAME_UDP_PC_DP70X_HANDLE + " not register!");
			}
			// The response listener is registered before the packet goes out. If sending fails or
			// times out, the listener receives the exception and is removed.
			if(entry.l!=null){
				offerInterestResponseListener(entry.l);
			}
			cHandle.send(entry.sendAppPacket,new SendCallbackHandler(){
				@Override
				public void onSendTimeout(CommunicationHandle handle) {
					onSendException((new TimeoutException(
							(new StringBuilder("发送超时.. ")).
							append(handle.getName()).toString())), handle);
				}
				@Override
				public void onSendException(Throwable exception, CommunicationHandle handle) {
					if(entry.l!=null){
						try{
							entry.l.handleException(exception);
						}finally{
							cancelInterestResponseListener(entry.l);
						}
					}
				}
				@Override
				public void onSendCompleted(CommunicationHandle handle) {
					// With no response listener, a completed send sets the future's result to 0,
					// which releases the queue at once. With a listener the future is not
					// completed here, so the queue waits for it to complete or for the 1000 ms
					// timeout.
					if(entry.l==null && entry.f!=null){
						entry.f.setResult(0);
					}
				}
			});
		} 
	}

	/**
	 * Time of the last accepted control-box trigger, used to ignore repeats within 5000 ms; 0
	 * means none yet.
	 */
	private volatile long handleControlboxMills;
	
	@Override
	protected void handleAppPacket(AppProtocolPacket receivePacket)
			throws Exception {
		if(receivePacket == null || 
				!(receivePacket instanceof HPKDP706Packet)){
			return;
		}
		HPKDP706Packet dp706Packet = (HPKDP706Packet)receivePacket;
		// Only service type 0 is handled: command 0xD7 is checked for a control-box trigger, while
		// 0xFE only refreshes latestReceTimeMills.
		if(dp706Packet.getServiceType()==0 && 
				dp706Packet.getCommandType() == (byte)0xD7){
			// At least two data bytes are needed: the first is read as the box type and the second
			// as its state, each masked to 0..255.
			if(dp706Packet.getData()!=null 
					&& dp706Packet.getDataLength()>1){
				int controlboxType = 
					dp706Packet.getData()[dp706Packet.getDataOffset()]&0xff;
				int controlboxState = 
					dp706Packet.getData()[dp706Packet.getDataOffset()+1]&0xff;
				// Only type 1 with state 1 triggers; any other pair is ignored.
				if(controlboxType==1 && controlboxState==1){
					//进行抬杆
					Integer handType = this.equipment.getEquipmentConfig().getConfigIntValue("controlbox_handtype");
					// A missing controlbox_handtype counts as 0, and a value of 2 makes this
					// display ignore the trigger.
					if(handType == null){
						handType = 0;
					}
					//面板主动抬杆，不进行处理
					if(handType == 2){
						return;
					}
					long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
					// With a trigger accepted at t=10000, another at t=13000 is ignored and one at
					// t=15000 is handled.
					if(handleControlboxMills==0 || nowMills-handleControlboxMills >= 5000){
						handleControlboxMills = nowMills;
						List<String> channelNos = equipment.getChannelNos();
						if(channelNos!=null && !channelNos.isEmpty()){
							Collection<Equipment> roadGateList = null;
							Set<RoadBarrierStateEvent.SignalType> signals = null;
							Equipment roadGate = null;
							// For each channel of this display, only the first equipment of type 9
							// that lists the same channel gets an event; channels with no match
							// are skipped.
							for(String channelNo : channelNos){
								roadGate = null;
								//查找出响应的抬杆器，进行抬杆
								roadGateList = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(9);
								if(roadGateList!=null && !roadGateList.isEmpty()){
									for(Equipment re1 : roadGateList){
										if(re1.getChannelNos()!=null && re1.getChannelNos().contains(channelNo)){
											roadGate = re1;
											break;
										}
									}
								}
								if(roadGate!=null){
									// The signal set is created once and shared by every event
									// raised in this call.
									if(signals==null){
										signals = EnumSet.noneOf(RoadBarrierStateEvent.SignalType.class);
										signals.add(RoadBarrierStateEvent.SignalType.CONTROL_BOX_OPEN);
									}
									// The old and new state are both the equipment's current
									// state, so the event carries the signal without a state
									// change.
									EquipmentState state = roadGate.getEquipmentAction().getEquipmentState();
									RoadBarrierStateEvent event = new RoadBarrierStateEvent(
											roadGate,
											state,
											state,
											signals,
											channelNo);
									event.setControlBoxOpenHandleType(handType);
									ServiceUtil.getServiceContext().
										getCarparkEventListenerManager().
												asynThrowEvent(event);
								}//end if
							}//end for
						}//end if
					}//end if (判断时间处理)
				}
			}
		}else if(dp706Packet.getServiceType()==0 && 
				dp706Packet.getCommandType() == (byte)0xFE){
			//更新收到的时间撮
			this.latestReceTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		}
	}
	
	@Override
	public boolean isLCD() {
		// Returns true only when protocol_type equals Constants.YES_STR; a missing value gives
		// false.
		String v = this.equipment.getEquipmentConfig().getConfigValue("protocol_type");
		if(v!=null && v.equals(Constants.YES_STR)){
			return true;
		}
		return false;
	}
}
