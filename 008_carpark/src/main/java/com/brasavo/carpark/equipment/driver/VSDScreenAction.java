/*
 * Pushes remaining-space counts and program switches to a networked display screen over UDP, and
 * tracks whether that screen is alive from its replies. displaySpace and switchProgram each build
 * a text frame wrapped in 0x55…0xAA, put it in a VSDScreenPacket and send it through the handle
 * registered under NAME_UDP_PC_VSDSCREEN_HANDLE to the address built from the equipment's ip and
 * netPort settings. That handle belongs to one UDP listener shared by every instance, which
 * checkUDPEndpointStart binds when start is called. The listener's read handler matches each
 * datagram's sender to a type-10 equipment and stamps lastRevMills on a valid "OK" reply.
 * isWorkingProperly and getEquipmentState judge the connection from that timestamp.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.ParkingSpaceScreenAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.ParingSpaceVo;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.CommunicationHandleManger;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.SimpleAttributeHolder;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class VSDScreenAction extends AbstractEquipmentAction implements
		ParkingSpaceScreenAction, EquipmentConfigChanngedListener{

	/**
	 * Serializes checkUDPEndpointStart across all instances so that concurrent starts cannot bind
	 * two listeners or race on udpConfig.
	 */
	private static final Object startPortUdpLock = new Object();
	
	public static final String NAME_UDP_PC_VSDSCREEN_HANDLE = "UDP_PC_VSDScreen_Handle";
	
	public static final String CONFIG_UDP_VSDSCREEN_PORT = "accept.udp.vsdscreen.port";  	//配置文件udp端口，默认为-1，此时遍历 
	
	/**
	 * Static, so every screen shares one binding; it is reconciled against the endpoint's
	 * registered config on each start.
	 */
	private static volatile UDPConfig udpConfig;
	
	/**
	 * Time of this screen's last valid "OK" reply, written by the UDP read handler on its own
	 * thread, hence volatile.
	 */
	private volatile long lastRevMills;
	
	public VSDScreenAction(Equipment equipment, EquipmentDriver driver) {
		super();
		setEquipment(equipment);
		setDriver(driver);
	}
	
	/**
	 * Binds or reuses the shared UDP listener; the handle lookups in displaySpace and
	 * switchProgram only succeed once it is registered.
	 */
	void start() {
		checkUDPEndpointStart();
	}

	void stop() {
		
	}

	/**
	 * Healthy only while the last valid reply is under 11 seconds old: a reply at t=100000 keeps
	 * this true through t=110999 and false from t=111000. lastRevMills changes only in the read
	 * handler, so a screen that never answers is judged by its initial value.
	 */
	@Override
	public boolean isWorkingProperly() {
		if(ServiceUtil.getServiceContext().currentTimeMillis()-lastRevMills<11*1000){
			return true;
		}
		return false;
	}

	@Override
	public EquipmentState getEquipmentState() {
		return isWorkingProperly()?EquipmentState.CONNECTED:EquipmentState.DISCONNECTED;
	}

	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties){
		
	}
	
	/**
	 * Returns silently for null codes and any length other than three; the characters are not
	 * checked to be digits. Code "007" gives the 7-byte frame 0x55 '$' '0' '0' '7' '#' 0xAA. A
	 * missing handle or address just returns, and of the send callbacks only exceptions are
	 * logged.
	 */
	public synchronized void switchProgram(String programCode) {
		if(programCode==null ||programCode.length()!=3){
			return ;
		}
		StringBuilder sbr = new StringBuilder();
		sbr.append('$');
		//初始化节目编码
		sbr.append(programCode);//从000到999，共1000组
		sbr.append('#');
		
		byte[] dataBytes = sbr.toString().getBytes();
		
		// Two extra bytes hold the 0x55 header and the 0xAA trailer around the text.
		byte[] sendBytes = new byte[dataBytes.length+2];
		
		sendBytes[0] = 0x55;
		System.arraycopy(dataBytes, 0, sendBytes, 1, dataBytes.length);
		sendBytes[sendBytes.length-1] = (byte)0xAA;
		
		CommunicationHandle handle = CommunicationHandleManger.getCommunicationHandle(NAME_UDP_PC_VSDSCREEN_HANDLE);
		if (handle == null) {
			ServiceLog.getLog().warn(NAME_UDP_PC_VSDSCREEN_HANDLE + " unregistered!");
			return;
		}
		
		InetSocketAddress socektAddress = getDestSocketAddress();
		if(socektAddress == null){
			return;
		}
		
		VSDScreenPacket appPacket = new VSDScreenPacket();
		
		// The destination is set on the outer packet as an attribute and on the raw packet that
		// handleWrite substitutes for it.
		appPacket.setAttribute("send.target.address", socektAddress);
		
		ByteBufferPacket sendPacket = new ByteBufferPacket(ByteBuffer.wrap(sendBytes));
		
		sendPacket.setSocketAddress(socektAddress);
		
		appPacket.sendBytes = new ByteArrayPacket[1];
		appPacket.sendBytes[0] = sendPacket;
		
		handle.send(appPacket, new SendCallbackHandler() {

			@Override
			public void onSendTimeout(CommunicationHandle handle) {
			
			}
			
			@Override
			public void onSendException(Throwable ex, CommunicationHandle handle) {
				ServiceLog.getLog().warn("Sending exception! " + ex.getMessage());
			
			}
			
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
				
			}
		});
	}
	
	/**
	 * Builds "!" plus one remaining count per display position joined by '/', then "#", and frames
	 * and sends it as switchProgram does. With display_count 2, position 1 at numformat 3 with 5
	 * spaces left and position 2 unformatted with 123 left, the text is "!005/123#".
	 */
	@Override
	public synchronized void displaySpace(ParkingSpace parkingSpace) {
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config!=null && config.getCarpark_deploy_type()==1 && config.getNet_mode()==2 && config.getHost_use() == 1){
			List<String> channelNos = equipment.getChannelNos();
			if(channelNos!=null && !channelNos.isEmpty()){
				String channelNo = channelNos.get(0);
				ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
			}
		}
		StringBuilder sbr = new StringBuilder();
		// A missing count means one position; other values are clamped to 1..20, so 0 becomes 1
		// and 25 becomes 20.
		Integer displaySize = equipment.getEquipmentConfig().getConfigIntValue("display_count");
		if(displaySize == null){
			displaySize = 1;
		}else{
			if(displaySize<1){
				displaySize = 1;
			}else if(displaySize>20){
				displaySize = 20;
			}
		}
		
		String defaultKey = "r-a_0";//默认取所有停车场车位数据进行展示
		
		// frame: '!' + remain counts separated by '/' + '#'
		sbr.append('!');
		String spaceKey = null;
		for (int i = 1; i <= displaySize; i++) {
			int numFormat = 0;
			spaceKey = equipment.getEquipmentConfig().getConfigValue("display_position_"+i+"_type");
			// A non-numeric numformat is swallowed and leaves numFormat at 0, which means no
			// padding.
			String txc = equipment.getEquipmentConfig().getConfigValue("display_position_"+i+"_numformat");
			if(txc!=null && txc.length()>0){
				try {
					numFormat = Integer.parseInt(txc);
				} catch (Exception e) {
				}
			}
			// Any missing or unrecognized key falls back to the car-park-wide total "r-a_0".
			if(!checkIsValueKey(spaceKey)){
				spaceKey = defaultKey;
			}
			final ParingSpaceVo paringSpaceVo = parkingSpace.getRemainSpaceInfo(spaceKey);
			if(i>1){sbr.append('/');}
			String numberStr;
			// Widths above 1 zero-pad: numformat 4 with 37 left gives "0037", while 12345 stays
			// "12345" because wider numbers are not cut.
			if(numFormat>1){
				String format = "%0"+numFormat+"d";
				numberStr = String.format(format,paringSpaceVo.getRemain());
			}else{
				numberStr = String.valueOf(paringSpaceVo.getRemain());
			}
			sbr.append(numberStr);
		}
		sbr.append('#');
		
		byte[] dataBytes = sbr.toString().getBytes();
		
		byte[] sendBytes = new byte[dataBytes.length+2];
		
		sendBytes[0] = 0x55;
		System.arraycopy(dataBytes, 0, sendBytes, 1, dataBytes.length);
		sendBytes[sendBytes.length-1] = (byte)0xAA;
		
		CommunicationHandle handle = CommunicationHandleManger.getCommunicationHandle(NAME_UDP_PC_VSDSCREEN_HANDLE);
		if (handle == null) {
			ServiceLog.getLog().warn(NAME_UDP_PC_VSDSCREEN_HANDLE + " unregistered!");
			return;
		}
		
		InetSocketAddress socektAddress = getDestSocketAddress();
		if(socektAddress == null){
			return;
		}
		
		VSDScreenPacket appPacket = new VSDScreenPacket();
		
		appPacket.setAttribute("send.target.address", socektAddress);
		
		ByteBufferPacket sendPacket = new ByteBufferPacket(ByteBuffer.wrap(sendBytes));
		
		sendPacket.setSocketAddress(socektAddress);
		
		appPacket.sendBytes = new ByteArrayPacket[1];
		appPacket.sendBytes[0] = sendPacket;
		
		handle.send(appPacket, new SendCallbackHandler() {

			@Override
			public void onSendTimeout(CommunicationHandle handle) {

			}
			
			@Override
			public void onSendException(Throwable ex, CommunicationHandle handle) {
				ServiceLog.getLog().warn("Sending exception! " + ex.getMessage());

			}
			
			@Override
			public void onSendCompleted(CommunicationHandle handle) {

			}
		});
	}
	
	/**
	 * A blank ip logs a warning and yields null. A missing port, or one below 1 or above 65535,
	 * falls back to 6666. The senders and the read handler both call this, so replies are matched
	 * against the same address that sends go to.
	 */
	private InetSocketAddress getDestSocketAddress(){
		
		String ip = equipment.getEquipmentConfig().getConfigValue("ip");
		if(ip==null || ip.length()==0){
			ServiceLog.getLog().warn("Sending exception! "+getEquipment().getName()+" IP not set");
			return null;
		}
		Integer port = equipment.getEquipmentConfig().getConfigIntValue("netPort");
		if(port==null){
			port = 6666;
		}else if(port<1){
			port = 6666;
		}else if(port>65535){
			port = 6666;
		}
		
		// Construction failures are logged with the ip and port and returned as null, so callers
		// skip this screen.
		try {
			final InetSocketAddress socektAddress = new InetSocketAddress(ip, port);
			return socektAddress;
		} catch (Exception ex) {
			ServiceLog.getLog().warn("Sending exception! "+getEquipment().getName()+", Invalid network address: "+ip+":"+port);
			return null;
		}
		
	}
	
	/**
	 * Accepts only "r-a_0", "r-a_<area>", "r-a_<area>-d_<type>" and "r-a_<area>-s_<type>", and the
	 * area and type must exist in the DB config cache; "a_0" passes without a lookup. For example,
	 * "r-a_3-d_1" splits after the prefix into "a_3" and "d_1" and passes only if area 3 and space
	 * type 1 are both known.
	 */
	private boolean checkIsValueKey(String key){
		if(key==null||key.length()==0){
			return false;
		}
		if(!key.startsWith("r-")){
			return false;
		}
		String value = key.substring(2);
		String[] parts = value.split("-");
		if(parts.length==1){
			if(parts[0].startsWith("a_")){
				if("a_0".equals(parts[0])){
					return true;
				}else{
					String areaNo = parts[0].substring(2);
					Map<String,CarparkArea> areasMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
					if(areasMap.get(areaNo)!=null){
						return true;
					}else {
						return false;
					}
				}
			}else{
				return false;
			}
		}else if(parts.length==2){
			if(parts[0].startsWith("a_") && (parts[1].startsWith("d_")||parts[1].startsWith("s_"))){
				Map<String,String> spaceTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
				if(spaceTypeMap==null){
					return false;
				}
				String areaNo = parts[0].substring(2);
				String spaceTypeNo = parts[1].substring(2);
				Map<String,CarparkArea> areasMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
				if(areasMap.get(areaNo)!=null && spaceTypeMap.get(spaceTypeNo)!=null){
					return true;
				}else {
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Every read and write on the bound port runs through VSDScreenUDPProtocol first and then
	 * RootWriteProtocolHandler.
	 */
	private static class VSDScreenUDPConfig implements UDPConfig {
		private int port;
		public VSDScreenUDPConfig(int port){
			this.port = port;
		}
		@Override
		public ProtocolHandlerChain createProtocolHandlerChain(
				UDPEndpoint udpEndpoint) {
			ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
			rwchain.appendNextProtocolHandler(new VSDScreenUDPProtocol());
			rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
			return rwchain;
		}

		@Override
		public int getACKTimeoutMills() {
			return 0;
		}

		@Override
		public String getAcceptName() {
			return NAME_UDP_PC_VSDSCREEN_HANDLE;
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
	
	private static class VSDScreenUDPProtocol extends
	AbstractProtocolHandler {
		
		@Override
		protected boolean handleRead(ProtocolContext context) throws Exception {
			if(context.getMessage() instanceof ByteArrayPacket){
				ByteArrayPacket byteArray = (ByteArrayPacket)context.getMessage();
				SocketAddress sourceAddress = (SocketAddress)context.getAttribute("receive.source.address");
				if(sourceAddress!=null && sourceAddress instanceof InetSocketAddress){
					
					Collection<Equipment> col = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(10);
					if(col!=null){
						for(Equipment eq: col){
							if(eq.getEquipmentAction() instanceof VSDScreenAction){
								VSDScreenAction action = (VSDScreenAction)eq.getEquipmentAction();
								InetSocketAddress socektAddress = action.getDestSocketAddress();
								if(socektAddress==null){
									continue;
								}else if(socektAddress.equals((InetSocketAddress)sourceAddress)){
									// the screen acknowledges with "OK"
									if(byteArray.getByteArray()==null || byteArray.getByteArrayLength()!=2 || byteArray.getByteArray()[byteArray.getByteArrayOffset()] != ((byte)0x4F) || byteArray.getByteArray()[byteArray.getByteArrayOffset()+1]!=(byte)0x4B){
										final String hex;
										if(byteArray.getByteArrayLength()==0){
											hex = "Return 0 byte length data";
										}else{
											hex = BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()).toUpperCase();
										}
										
										ServiceLog.getLog().warn(action.getEquipment().getName()+", "+socektAddress+" returning incorrect data, HEX: "+hex);
									}else{
										action.lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
									}
									break;
								}else{
									continue;
								}
							}
						}
					}
				}
			}
			return true;
		}
		
		@Override
		protected boolean handleWrite(ProtocolContext context) throws Exception {
			Object message = context.getMessage();
			if (message instanceof VSDScreenPacket) {
				VSDScreenPacket p = (VSDScreenPacket) message;
				if(p.sendBytes==null || p.sendBytes.length==0){
					return false;
				}
				context.setMessage(p.sendBytes);
				return true;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Outgoing app-level packet: attributes come from SimpleAttributeHolder, and sendBytes holds
	 * the framed datagrams that handleWrite unwraps.
	 */
	private static class VSDScreenPacket extends SimpleAttributeHolder
	implements AppProtocolPacket {

		private ByteArrayPacket[] sendBytes;
		
	}
	
	
	/**
	 * Does nothing once the endpoint is shut down. Otherwise it reconciles the cached udpConfig
	 * with whatever the endpoint has registered under the handle name, and binds only when neither
	 * holds one.
	 */
	private static void checkUDPEndpointStart() {
		synchronized(startPortUdpLock){
			if(ServiceUtil.getServiceContext().getUDPEndpoint().isShutdown()){
				return;
			}
			if(udpConfig!=null){
				// If the endpoint has lost the registration, the cache is cleared so that a new
				// bind is tried; if the ports differ, the endpoint's config is adopted.
				UDPConfig config = ServiceUtil.getServiceContext().getUDPEndpoint().getUDPConfig(NAME_UDP_PC_VSDSCREEN_HANDLE);
				if(config==null){
					udpConfig = null;
				}else if(config.getAcceptPort()!=udpConfig.getAcceptPort()){
					udpConfig = config;
				}
			}
			if(udpConfig==null){
				UDPConfig tmp = ServiceUtil.getServiceContext().getUDPEndpoint().getUDPConfig(NAME_UDP_PC_VSDSCREEN_HANDLE);
				if(tmp!=null){
					// The listener is already registered on the endpoint, so it is reused rather
					// than bound again.
					return;
				}
				
				// A blank, non-numeric or out-of-range value, as with the default, leaves portp at
				// -1 and selects the port scan.
				String v = ServiceUtil.getServiceContext().getConfig().getProperty(CONFIG_UDP_VSDSCREEN_PORT, "").trim();
				int portp = -1;
				if(v!=null && v.length()>0){
					try {
						portp = Integer.parseInt(v);
					} catch (Exception ex) {
						portp = -1;
					}
				}
				
				// An explicit port is tried once; a failure is reported by an InformationEvent and
				// a log entry, and no scan follows.
				if(portp>0 && portp<=65535){
					UDPConfig udpConfig0 = new VSDScreenUDPConfig(portp);
					try {
						ServiceUtil.getServiceContext().getUDPEndpoint().bind(udpConfig0);
						udpConfig = udpConfig0;
					} catch (Exception e) {
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(udpConfig0, "Error: Listening to UDP port "+portp+" failed. Case: "+e.getMessage(), 3, 12000));
						ServiceLog.getLog().warn(e.getMessage(), e);
					}
				}else{
				
					// Scans ports 6171 through 9999 (end exclusive) and keeps the first that
					// binds; each failed port is logged, and an exhausted range raises an
					// InformationEvent.
					int end = 10000;
					int begin = 6171;
				
					boolean success = false;
					for(int port=begin; port<end; port++){
						UDPConfig udpConfig0 = new VSDScreenUDPConfig(port);
						try {
							ServiceUtil.getServiceContext().getUDPEndpoint().bind(udpConfig0);
							success = true;
							udpConfig = udpConfig0;
							break;
						} catch (Exception e) {
							ServiceLog.getLog().warn(e.getMessage(), e);
						}
					}
					if(!success){
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), "Error: No available ports between ["+begin+","+end+"), display screen not working properly", 3, 12000));
						ServiceLog.getLog().warn("Error: No available ports between ["+begin+","+end+"),  display screen not working properly");
					}
				}
			}
		}
	}
	
	
	public static void main(String[] args) throws Exception {
		
		
		
	}
}
