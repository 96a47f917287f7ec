/*
 * Drives a parking-space count screen over UDP. displaySpace builds a frame of remaining-space
 * counts from the equipment's configured display positions and sends it through a communication
 * handle looked up by a fixed name. That handle exists once checkUDPEndpointStart has bound a
 * static UDP config, shared by every instance and guarded by a lock. Replies pass through
 * VSDScreenUDPProtocol, which matches the sender to a screen's configured address and, on a valid
 * reply, refreshes that screen's lastRevMills. isWorkingProperly and getEquipmentState judge the
 * connection only from how fresh lastRevMills is.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.cloud.client.HostSate;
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

public class VSDScreenAction extends AbstractEquipmentAction implements ParkingSpaceScreenAction, EquipmentConfigChanngedListener {
	
	/**
	 * Serializes checkUDPEndpointStart, so concurrent start() calls from several screens cannot
	 * bind the shared endpoint twice.
	 */
	private static final Object startPortUdpLock = new Object();
	public static final String NAME_UDP_PC_VSDSCREEN_HANDLE = "UDP_PC_VSDScreen_Handle";
	public static final String CONFIG_UDP_VSDSCREEN_PORT = "accept.udp.vsdscreen.port";
	/**
	 * The UDP config this class bound, shared by all screens; null means nothing is recorded yet
	 * or the endpoint no longer holds it, and the next start() tries again.
	 */
	private static volatile UDPConfig udpConfig = null;
	/**
	 * Time of the last valid reply or mirrored connected state; written by the UDP read thread and
	 * by displaySpace, hence volatile.
	 */
	private volatile long lastRevMills;
	
	public VSDScreenAction(Equipment equipment, EquipmentDriver driver) {
		super();
		setEquipment(equipment);
		setDriver(driver);
	}

	/**
	 * Only binds the shared endpoint; stop() does nothing, so the endpoint stays bound for the
	 * other screens.
	 */
	void start() {
		checkUDPEndpointStart();
	}
	
	void stop() {
		
	}
	

	@Override
	public boolean isWorkingProperly() {
		// A screen counts as working for 11 seconds after the last refresh: a refresh at 100000 ms
		// checked at 110500 gives 10500 < 11000, true; checked at 111000 it gives false.
		if(ServiceUtil.getServiceContext().currentTimeMillis() - lastRevMills < 11 * 1000) {
			return true;
		}
		return false;
	}

	@Override
	public EquipmentState getEquipmentState() {
		return isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
	}

	/**
	 * Nothing is cached here; ip, netPort and the display positions are reread on every send, so
	 * their changes take effect on the next displaySpace call.
	 */
	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
	}
	
	
	/**
	 * 按配置的显示位置发送余位数, 帧格式: 0x55 '!' 余位[/余位...] '#' 0xAA
	 */
	@Override
	public void displaySpace(ParkingSpace parkingSpace) {
		CarparkLocalConfig c = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(c != null) {
			// In this deploy/net/host combination nothing is sent; the connection state is copied
			// from the first channel's host state. It falls through to a normal send only if there
			// is no channel, PassChannel or host state.
			if(c.getCarpark_deploy_type() == 1 && 
					c.getNet_mode() == 2 && 
					c.getHost_use() == 1) {
				List<String> cks = equipment.getChannelNos();
				if(cks != null && !cks.isEmpty()) {
					String channelNo = cks.get(0);
					PassChannel ck = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
					if(ck != null) {
						HostSate state = ck.getLanConnectManageHostState();
						if(state != null) {
							boolean isc = false;
							Map<String, String> sm = state.getLanConnectedEqSatesMap();
							if(sm != null) {
								String v = sm.get(this.getEquipment().getEquipmentNo());
								if(v != null && EquipmentState.CONNECTED.name().equals(v)) {
									isc = true;
								}
							}
							if(isc) {
								lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
							} else {
								// Backdating by 20 seconds, more than the 11-second window, makes
								// isWorkingProperly false at once.
								lastRevMills = (ServiceUtil.getServiceContext().currentTimeMillis() - 20 * 1000);
							}
							return;
						}
					}
				}
			}
		}
		StringBuilder sbr = new StringBuilder();
		// The position count is clamped to 1..20, and null counts as 1, so 0 becomes 1 and 25
		// becomes 20.
		Integer displaySize = equipment.getEquipmentConfig().getConfigIntValue("display_count");
		int size;
		if(displaySize == null) {
			size = 1;
		} else {
			if(displaySize.intValue() < 1) {
				size = 1;
			} else if(displaySize.intValue() > 20) {
				size = 20;
			} else {
				size = displaySize.intValue();
			}
		}
		// Fallback key; checkIsValueKey accepts this exact value without any cache lookup.
		String defaultKey = "r-a_0";
		
		sbr.append('!');
		for(int i = 1;i <= size;i++) {
			int numFormat = 0;
			String spaceKey = equipment.getEquipmentConfig().getConfigValue("display_position_" + i + "_type");
			// A missing or unparsable numformat leaves numFormat at 0, which means plain digits.
			String txc = equipment.getEquipmentConfig().getConfigValue("display_position_" + i + "_numformat");
			if(txc != null && txc.length() > 0) {
				try {
					numFormat = Integer.parseInt(txc);
				} catch(Exception e) {					
				}
			}
			if(!checkIsValueKey(spaceKey)) {
				spaceKey = defaultKey;
			}
			// The remaining-space info is used without a null check, so the space key must resolve
			// in ParkingSpace.
			ParingSpaceVo paringSpaceVo = parkingSpace.getRemainSpaceInfo(spaceKey);
			if(i > 1) {
				sbr.append('/');
			}
			// Zero-pads to numFormat digits: numFormat 3 with remain 7 gives "007". Wider numbers
			// are not cut, and 0 or 1 gives plain digits.
			if(numFormat > 1) {
				String format = "%0" + numFormat + "d"; 
				sbr.append(String.format(format, paringSpaceVo.getRemain()));
			} else {
				sbr.append(String.valueOf(paringSpaceVo.getRemain()));
			}
		}
		sbr.append('#');
		
		byte[] dataBytes = sbr.toString().getBytes();
		// Frame example: two positions with remains 5 and 12 give "!5/12#", wrapped as 0x55 + 6
		// bytes + 0xAA, 8 bytes in all.
		byte[] sendBytes = new byte[dataBytes.length + 2];
		sendBytes[0] = (byte) 0x55;
		System.arraycopy(dataBytes, 0, sendBytes, 1, dataBytes.length);
		sendBytes[sendBytes.length - 1] = (byte) 0xAA;
		// The handle is registered under the accept name when checkUDPEndpointStart binds; before
		// that the send is skipped with a warning.
		CommunicationHandle h = CommunicationHandleManger.getCommunicationHandle(VSDScreenAction.NAME_UDP_PC_VSDSCREEN_HANDLE);
		if(h == null) {
			ServiceLog.getLog().warn(VSDScreenAction.NAME_UDP_PC_VSDSCREEN_HANDLE + " 未注册!");
			return;
		}
		InetSocketAddress socektAddress = getDestSocketAddress();
		if(socektAddress == null) {
			return;
		}
		// The target address goes both on the app packet's attributes and on the byte packet.
		// handleWrite later replaces the app packet with its sendBytes array.
		VSDScreenPacket appPacket = new VSDScreenPacket();
		appPacket.setAttribute("send.target.address", socektAddress);
		ByteBufferPacket sendPacket = new ByteBufferPacket(ByteBuffer.wrap(sendBytes));
		sendPacket.setSocketAddress(socektAddress);
		appPacket.sendBytes = new ByteArrayPacket[]{ sendPacket };
		// Send failures are only logged. Timeouts and completion are ignored, and the UDP config
		// asks for no ACK or resend, so a lost frame shows up only as the 11-second staleness.
		h.send(appPacket, new SendCallbackHandler() {
			
			@Override
			public void onSendTimeout(CommunicationHandle communicationHandle) {
			}
			
			@Override
			public void onSendException(Throwable ex, CommunicationHandle communicationHandle) {
				ServiceLog.getLog().warn("发送异常! " + ex.getMessage());
			}
			
			@Override
			public void onSendCompleted(CommunicationHandle communicationHandle) {
			}
		});
	}
	
	/**
	 * Also used by the read handler to match replies, so a reply counts only if it comes from
	 * exactly this ip and port. The port falls back to 6666 when missing or outside 1..65535.
	 */
	private InetSocketAddress getDestSocketAddress() {
		String ip = equipment.getEquipmentConfig().getConfigValue("ip");
		if(ip == null || ip.length() == 0) {
			ServiceLog.getLog().warn("发送余位错误! " + getEquipment().getName() + " ip未设置");
			return null;
		}
		Integer port = equipment.getEquipmentConfig().getConfigIntValue("netPort");
		if(port == null) {
			port = 6666;
		} else {
			if(port.intValue() < 1) {
				port = 6666;
			} else if(port.intValue() > 65535) {
				port = 6666;
			}
		}
		// If construction fails, the error is logged and null is returned, so callers skip the
		// send or the match.
		try {
			InetSocketAddress socektAddress = new InetSocketAddress(ip, port);
			return socektAddress;
		} catch(Exception ex) {
			ServiceLog.getLog().warn("发送余位错误! " + getEquipment().getName() + ", 无效网络地址: " + ip + ":" + port);
		}
		return null;
	}
	
	/**
	 * Accepts "r-a_0", "r-a_<area>" with the area in the areas map, or "r-a_<area>-d_<type>" /
	 * "r-a_<area>-s_<type>" with both in the maps. For example "r-a_3-s_2" splits into "a_3" and
	 * "s_2", then looks up area "3" and space type "2". Anything else is false.
	 */
	private boolean checkIsValueKey(String key) {
		if(key == null || key.length() == 0) {
			return false;
		}
		if(!key.startsWith("r-")) {
			return false;
		}
		String v = key.substring(2);
		String[] vs = v.split("-");
		if(vs.length == 1) {
			if(vs[0].startsWith("a_")) {
				if("a_0".equals(vs[0])) {
					return true;
				} else {
					String areaNo = vs[0].substring(2);
					if(ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(areaNo) != null) {
						return true;
					}
					return false;
				}
			}
		} else if(vs.length == 2) {
			if(vs[0].startsWith("a_") && (vs[1].startsWith("d_") || vs[1].startsWith("s_"))) {
				Map<String, String> spaceTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
				if(spaceTypeMap == null) {
					return false;
				}
				String areaNo = vs[0].substring(2);
				String spaceTypeNo = vs[1].substring(2);
				if(ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(areaNo) != null && 
						spaceTypeMap.get(spaceTypeNo) != null) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Carries the prepared byte packets from displaySpace to handleWrite.
	 */
	private static class VSDScreenPacket extends SimpleAttributeHolder implements AppProtocolPacket{
		
		private ByteArrayPacket[] sendBytes;
	}
	
	
	private static class VSDScreenUDPProtocol extends AbstractProtocolHandler{

		@Override
		protected boolean handleRead(ProtocolContext context) throws Exception {
			if(context.getMessage() instanceof ByteArrayPacket) {
				ByteArrayPacket byteArray = (ByteArrayPacket)context.getMessage();
				SocketAddress sourceAddress = (SocketAddress)context.getAttribute("receive.source.address");
				if(sourceAddress != null && sourceAddress instanceof InetSocketAddress) {
					Collection<Equipment> col = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(10);
					if(col != null) {
						for(Equipment eq : col) {
							if(eq.getEquipmentAction() instanceof VSDScreenAction) {
								VSDScreenAction action = (VSDScreenAction)eq.getEquipmentAction();
								InetSocketAddress socektAddress = action.getDestSocketAddress();
								if(socektAddress != null) {
									if(socektAddress.equals((InetSocketAddress)sourceAddress)) {
										if(byteArray.getByteArray() == null || byteArray.getByteArrayLength() != 2 ||
												byteArray.getByteArray()[byteArray.getByteArrayOffset()] != 79 || 
												byteArray.getByteArray()[byteArray.getByteArrayOffset() + 1] != 75) {
											String ax;
											// A zero-length reply is logged as text, because there
											// are no bytes to show in hex.
											if(byteArray.getByteArrayLength() == 0) {
												ax = "返回0个字节长度数据";
											} else {
												ax = BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()).toUpperCase();
											}
											ServiceLog.getLog().warn("向余位屏: " + action.getEquipment().getName() + ", " + socektAddress + " 发送余位后返回错误的数据, HEX: " + ax);
											return true;
										} else {
											action.lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
											return true;
										}
									}
								}
							}
						}
						return true;
					}
				}
			}
			return true;
			
		}

		@Override
		protected boolean handleWrite(ProtocolContext context) throws Exception {
			Object message = context.getMessage();
			if(message instanceof VSDScreenPacket) {
				VSDScreenPacket p = (VSDScreenPacket)message;
				if(p.sendBytes == null || p.sendBytes.length == 0) {
					return false;
				}
				context.setMessage(p.sendBytes);
			}
			return true;
		}
		
	}
	
	/**
	 * Fire-and-forget settings: zero ACK timeout and zero resends. The accept name ties the bound
	 * endpoint to the handle displaySpace looks up.
	 */
	private static class VSDScreenUDPConfig implements UDPConfig {
		
		private int port;
		
		public VSDScreenUDPConfig(int port) {
			super();
			this.port = port;
		}

		@Override
		public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint udpEndpoint) {
			// The screen protocol is appended before RootWriteProtocolHandler, so it sees replies
			// and converts outgoing app packets into byte packets.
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
	
	
	/**
	 * Does nothing if the endpoint is shut down. If a config was recorded, it is rechecked against
	 * the endpoint: gone resets it so the code below rebinds, and a different port adopts the
	 * endpoint's config. With nothing recorded, a config already registered under the name is left
	 * alone and not adopted.
	 */
	private static void checkUDPEndpointStart() {
		synchronized(startPortUdpLock) {
			if(ServiceUtil.getServiceContext().getUDPEndpoint().isShutdown()) {
				return;
			}
			if(udpConfig != null) {
				UDPConfig config = ServiceUtil.getServiceContext().getUDPEndpoint().getUDPConfig(NAME_UDP_PC_VSDSCREEN_HANDLE);
				if(config == null) {
					udpConfig = null;
				} else {
					if(config.getAcceptPort() != udpConfig.getAcceptPort()) {
						//端口发生了变化
						udpConfig = config;
					}
				}
			}
			if(udpConfig == null) {
				UDPConfig config = ServiceUtil.getServiceContext().getUDPEndpoint().getUDPConfig(NAME_UDP_PC_VSDSCREEN_HANDLE);
				if(config != null) {
					return;
				}
				// The port comes from the accept.udp.vsdscreen.port property. A blank, unparsable
				// or out-of-range value becomes -1, which selects the port scan below.
				String v = ServiceUtil.getServiceContext().getConfig().getProperty(CONFIG_UDP_VSDSCREEN_PORT, "").trim();
				int portp = -1;
				if(v != null && v.length() > 0) {
					try {
						portp = Integer.parseInt(v);
					} catch(Exception ex) {
						portp = -1;
					}
				}
				if(portp <= 0 || portp > 65535) {
					final int end = 10000;
					final int begin = 6171;
					boolean success = false;
					// Tries ports 6171 to 9999 in order and keeps the first that binds, logging
					// each failure. If all fail, a user-visible event is raised and udpConfig
					// stays null.
					for(int port = begin; port < end; port++) {
						UDPConfig udpConfig0 = new VSDScreenUDPConfig(port);
						try {
							ServiceUtil.getServiceContext().getUDPEndpoint().bind(udpConfig0);
							success = true;
							udpConfig = udpConfig0;
							break;
						} catch(Exception e) {
							ServiceLog.getLog().warn(e.getMessage(), e);
						}
					}
					if(!success) {
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
								new InformationEvent(new Object(), "错误：无可用端口在[" + begin + "," + end + ") 之间，这将导致显示屏无法驱动", 3, 12 * 1000));
						ServiceLog.getLog().warn("错误：无可用端口在[" + begin + "," + end + ") 之间，这将导致显示屏无法驱动");
					}
				} else {
					// A configured port is tried once with no fallback scan. On failure udpConfig
					// stays null, so the next start() retries.
					UDPConfig udpConfig0 = new VSDScreenUDPConfig(portp);
					try {
						ServiceUtil.getServiceContext().getUDPEndpoint().bind(udpConfig0);
						udpConfig = udpConfig0;
					} catch(Exception e) {
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
								new InformationEvent(udpConfig0, "错误：无法在端口" + portp + "启动UDP侦听，原因: " + e.getMessage(), 3, 12 * 1000));
						ServiceLog.getLog().warn(e.getMessage(), e);
					}
				}
			}
		}
	}

}
