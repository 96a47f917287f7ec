package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.conn.udp.CarparkUdpClient;
import com.brasavo.carpark.conn.udp.CarparkUdpClientManager;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.TimeoutObjectPool;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CarparkMainFrame extends JFrame implements CarparkEventListener,GuiListener {

	private Dimension rootSize;
	
	private JPanel centerRightPanel0;
	private XYConstraints centerRightPanel0XYConstraints;
	private Icon wanNormalIcon;
	private Icon wanErrorIcon;
	private Icon lanNormalIcon;
	private Icon lanErrorIcon;
	private JLabel wanIconLabel;
	private JLabel wanTextLabel;
	
	private JLabel lanIconLabel;
	private JLabel lanTextLabel;
	
	/**
	 * 初始化右侧网络状态面板
	 */
	private void initCenterRightPanel0(){
		// Sizes scale from a 230 by 102 reference panel. For a 460 by 204 panel the WAN icon is 80
		// wide, the LAN icon 70 and both 56 high.
		int picWidth1= (int)Math.round(centerRightPanel0XYConstraints.getWidth() * 40d / 230d) ;
		int picWidth2= (int)Math.round(centerRightPanel0XYConstraints.getWidth() * 35d / 230d) ;
		int picHeight = (int)Math.round(centerRightPanel0XYConstraints.getHeight() * 28d / 102d) ;
		wanNormalIcon =new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_wan"), picWidth1, picHeight));
		wanErrorIcon =new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_wan_fault"), picWidth1, picHeight));
		lanNormalIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_lan"), picWidth2, picHeight));
		lanErrorIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_lan_fault"), picWidth2, picHeight));
		wanIconLabel = new JLabel();
		wanTextLabel = new JLabel();
		lanIconLabel = new JLabel();
		lanTextLabel = new JLabel();
		// Splits the leftover width into three equal gaps: before, between and after the icons.
		// With 460 wide that is (460-80-70)/3 = 103.
		int iconGrapWidth = (centerRightPanel0XYConstraints.getWidth() - picWidth1 - picWidth2)/3;
		// Font scales with window height against a 768 reference, so 12 at 768 and 15 at 960.
		int fontSize =  (int)Math.round(rootSize.getHeight() * 12d / 768d);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),Font.PLAIN,fontSize);
		Color fontColor = Color.decode("#758697");
		int fontMargTop = (int)Math.round(centerRightPanel0XYConstraints.getHeight() * 9d / 102d);
		int iconX = iconGrapWidth;
		// Centers the icon row plus the gap and one text line vertically in the panel.
		int iconY = (centerRightPanel0XYConstraints.getHeight() - picHeight - fontMargTop - fontSize)/2;
		centerRightPanel0.add(wanIconLabel, new XYConstraints(iconX,iconY,picWidth1,picHeight));
		iconX += picWidth1+iconGrapWidth;
		centerRightPanel0.add(lanIconLabel, new XYConstraints(iconX,iconY,picWidth2,picHeight));
		
		// Each text label gets at least seven font heights of width, and at most half the panel.
		int minFontSize = fontSize * 7;
		int halfWidth = centerRightPanel0XYConstraints.getWidth()/2;
		// Sized so the WAN text is centered under the WAN icon: twice the distance from that
		// icon's center to the panel's middle.
		int txt1Width = (halfWidth - (picWidth1/2+iconGrapWidth)) * 2;
		if(txt1Width < minFontSize){
			txt1Width =  minFontSize;
		}
		if(txt1Width > halfWidth){
			txt1Width = halfWidth;
		}
		
		
		
		// The two labels sit side by side and meet at the panel's middle, each txt1Width wide.
		int textX = halfWidth - txt1Width;
		int textY = iconY + picHeight;
		int textHeight = fontMargTop*2+fontSize;
		centerRightPanel0.add(wanTextLabel, new XYConstraints(textX,textY,txt1Width,textHeight));
		wanTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
		wanTextLabel.setFont(font);
		wanTextLabel.setForeground(fontColor);
		
		textX += txt1Width;
		centerRightPanel0.add(lanTextLabel, new XYConstraints(textX,textY,txt1Width,textHeight));
		lanTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lanTextLabel.setFont(font);
		lanTextLabel.setForeground(fontColor);
		
		
		// Icons and labels must exist before this call, since it sets their text, icons and
		// tooltips.
		setNetStatus();
	}
	
	/**
	 * Refreshes both status slots from the service context; every branch sets text, icon and
	 * tooltip on the WAN and LAN labels.
	 */
	private void setNetStatus(){
		
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost == null){
			//本机主机未找到,直接设置为异常状态
			wanTextLabel.setText("无法连接云端");
			wanIconLabel.setIcon(wanErrorIcon);
			wanIconLabel.setToolTipText("本机主机未找到");
			
			
			lanTextLabel.setText("未连接服务器");
			lanIconLabel.setIcon(lanErrorIcon);
			lanIconLabel.setToolTipText("本机主机未找到");
		}else if(localHost.getHost_use().intValue() == 1){
			CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
			
			//网路配置
			if(config.getNet_mode().intValue() == 2 && config.getCarpark_deploy_type().intValue() == 1){
				//内网
				Set<CarparkHost> proxyHostList = null;
				Enumeration<PassChannel> enus =  ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
				Map<String,CarparkHost> hostMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				while (enus.hasMoreElements()) {
					PassChannel channel = enus.nextElement();
					String slaveHostNo = channel.getChannel().getSlave_managed_host_no();
					// Single-pass do/while used as a block that can exit early: each break skips
					// the channel, and the final break ends the loop after at most one add.
					do{
						if(slaveHostNo==null || slaveHostNo.length()==0 ){
							break;
						}
						// Skips channels whose slave host is their own managing host, and further
						// down the local host itself, so only other hosts become peers to check.
						if( slaveHostNo.equals(channel.getManagerHostNo()) ){
							break;
						}
						if(hostMap ==null){
							break;
						}
						if(slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo()) ){
							break;
						}
						CarparkHost host = hostMap.get(slaveHostNo);
						if( host ==null){
							break;
						}
						if(host.getHost_use().intValue() !=1){
							break;
						}
						if(host.getNet_mode().intValue() != 2){
							break;
						}
						// The set is created only when a match is found; null and empty are
						// treated the same further down.
						if(proxyHostList ==null){
							proxyHostList = new HashSet<CarparkHost>();
						}
						if(!proxyHostList.contains(host))
							proxyHostList.add(host);
						break;
					}while(true);
				}
				
				// With no peer host to check, the LAN slot shows internet reachability instead of
				// peer status.
				if(proxyHostList == null || proxyHostList.isEmpty()){
					//没有需要检测的内网主机,显示云端和外网的状态
					if(ServiceUtil.getServiceContext().isConnectedCloud()){
						wanTextLabel.setText("成功接入云端");
						wanIconLabel.setIcon(wanNormalIcon);
						wanIconLabel.setToolTipText("与云端服务器连接正常");
					}else{
						wanTextLabel.setText("无法连接云端");
						wanIconLabel.setIcon(wanErrorIcon);
						wanIconLabel.setToolTipText("未能接入云端服务器");
					}
					if(ServiceUtil.getServiceContext().isWanOk()){
						lanTextLabel.setText("外网正常访问");
						lanIconLabel.setIcon(lanNormalIcon);
						lanIconLabel.setToolTipText("已成功接入互联网");
					}else{
						lanTextLabel.setText("外网无法访问");
						lanIconLabel.setIcon(lanErrorIcon);
						lanIconLabel.setToolTipText("未能成功接入互联网");
					}
					return;
				}else{
					if(ServiceUtil.getServiceContext().isConnectedCloud()){
						wanTextLabel.setText("成功接入云端");
						wanIconLabel.setIcon(wanNormalIcon);
						wanIconLabel.setToolTipText("与云端服务器连接正常");
					}else{
						wanTextLabel.setText("无法连接云端");
						wanIconLabel.setIcon(wanErrorIcon);
						if(ServiceUtil.getServiceContext().isWanOk()){
							wanIconLabel.setToolTipText("外网连接正常,但未连接云端服务器");
						}else{
							wanIconLabel.setToolTipText("未连接云端服务器,不能连接外网");
						}
					}
					
					boolean allConnected = true;//所有内网的主机都连接上
					boolean isCloudConnected = false;
					StringBuilder bsr = new StringBuilder();
					
					for (CarparkHost c : proxyHostList) {
						
						if(bsr.length() >0){
							bsr.append("<br>");
						}
						InetSocketAddress address = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanSocektAddress(c.getHost_no());
						bsr.append("主机:").append(c.getHost_name());
						if(address == null){
							// One offline peer marks the whole LAN slot as faulty; the loop still
							// runs on to list every host in the tooltip.
							if(allConnected)
								allConnected = false;
							
							InetSocketAddress broad = ServiceUtil.getServiceContext().getOtherHostSateManager().getBroadcastReportLanSocketAddress(c.getHost_no());
							if(broad != null){
								bsr.append('[').append(broad.getAddress().getHostAddress()).append(']');
							}
							bsr.append("离线");
							// Only offline peers are asked about their cloud link, and asking
							// stops after the first true, so the flag means some offline peer
							// still reaches the cloud.
							if(!isCloudConnected){
								isCloudConnected = ServiceUtil.getServiceContext().getOtherHostSateManager().isConnectCloud(c.getHost_no());
							}
						}else{
							bsr.append('[').append(address.getAddress().getHostAddress()).append(']');
							bsr.append("在线");
						}
					} 
					
					if(allConnected){
						lanTextLabel.setText("内网主机正常");
						lanIconLabel.setIcon(lanNormalIcon);
						
					}else{
						lanTextLabel.setText("内网主机异常");
						lanIconLabel.setIcon(lanErrorIcon);
						// Raised only in the faulty state, when a peer is off the LAN but still on
						// the cloud.
						if(isCloudConnected){
							final String key = "throwWaningOtherHostSateManagerParkingbox";
							if(ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) ==null){
								// The pool key doubles as a once-only guard: while an entry is
								// pending, later refreshes schedule nothing new, so at most one
								// warning check runs per 35-second window.
								ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, key,new TimeoutObjectPool.TimeoutCallback() {
									@Override
									public void onTimeout(Object key, Object value) throws Exception {
										Map<String,CarparkHost> hostMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
										Enumeration<PassChannel> enus =  ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
										Set<CarparkHost> proxyHostList = null;
										while (enus.hasMoreElements()) {
											PassChannel channel = enus.nextElement();
											String slaveHostNo = channel.getChannel().getSlave_managed_host_no();
											do{
												if(slaveHostNo==null || slaveHostNo.length()==0 ){
													break;
												}
												if( slaveHostNo.equals(channel.getManagerHostNo()) ){
													break;
												}
												if(hostMap ==null){
													break;
												}
												if(slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo()) ){
													break;
												}
												CarparkHost host = hostMap.get(slaveHostNo);
												if( host ==null){
													break;
												}
												if(host.getHost_use().intValue() !=1){
													break;
												}
												if(host.getNet_mode().intValue() != 2){
													break;
												}
												
												// Unlike the outer scan, this keeps only hosts that
												// are off the LAN yet still report a cloud
												// connection; hosts in any other state raise no
												// warning.
												if(ServiceUtil.getServiceContext().getOtherHostSateManager().isConnectedLan(host.getHost_no()))
													break;
												if(!ServiceUtil.getServiceContext().getOtherHostSateManager().isConnectCloud(host.getHost_no())){
													break;
												}
												if(proxyHostList ==null){
													proxyHostList = new HashSet<CarparkHost>();
												}
												if(!proxyHostList.contains(host))
													proxyHostList.add(host);
												break;
											}while(true);
										}
										// No event is raised when the rescan finds no matching
										// host, so a transient outage that clears within the delay
										// stays silent.
										if(proxyHostList !=null && !proxyHostList.isEmpty()){
											StringBuilder sbr = new StringBuilder(128);
											sbr.append("警告：主机控制盒(");
											int i=0;
											for (CarparkHost host : proxyHostList) {
												if(i>0){
													sbr.append('、');
												}
												i++;
												sbr.append(host.getHost_name());
												HostSate state = ServiceUtil.getServiceContext().getOtherHostSateManager().getHostSate(host.getHost_no());
												if(state != null){
													Map<String, Set<InetAddress>> chostLocalIps = state.getChostLocalIps();
													if(chostLocalIps != null && !chostLocalIps.isEmpty()){
														int e = 0;
														sbr.append('[');
														for (Set<InetAddress> address : chostLocalIps.values()) {
															for (InetAddress inetAddress : address) {
																if(e>0)
																	sbr.append(',');
																sbr.append(inetAddress.getHostAddress());
																e++;
															}
														}
														sbr.append(']');
													}
												}
											}
											sbr.append(")与本机具备相同的管理通道，内网无法连接，但是能连接云端，这可能会导致数据错误！请检测网络！");
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, sbr.toString(), 3));
										}
									}
								}, 35, TimeUnit.SECONDS);
							}
						}
					}
					// Wrapped in html so the <br> separators show as line breaks in the Swing
					// tooltip.
					lanIconLabel.setToolTipText(new StringBuilder("<html>").append(bsr).append("</html>").toString());
					return;
				}
			}
			
			// Reached when the network mode or deploy type check fails; the server link decides
			// both icons, and the cloud icon is shown as faulty whenever the server is
			// unreachable.
			CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			// A missing server host counts as not connected.
			boolean isConnectedServer = serverHost !=null && ServiceUtil.getServiceContext().isConected(serverHost.getHost_no());
			
			if(isConnectedServer){
				lanTextLabel.setText("已连接服务器");
				lanIconLabel.setIcon(lanNormalIcon);
				lanIconLabel.setToolTipText("已成功连接局域网停车场服务器");
				
				boolean isConnectedCloud = ServiceUtil.getServiceContext().isConnectedCloud();
				if(isConnectedCloud){
					wanTextLabel.setText("成功接入云端");
					wanIconLabel.setIcon(wanNormalIcon);
					wanIconLabel.setToolTipText("与云端服务器连接正常");
				}else{
					wanTextLabel.setText("无法连接云端");
					wanIconLabel.setIcon(wanErrorIcon);
					wanIconLabel.setToolTipText("未能接入云端服务器");
				}

			}else{
				lanTextLabel.setText("未连接服务器");
				lanIconLabel.setIcon(lanErrorIcon);
				lanIconLabel.setToolTipText("未能与局域网停车场服务器建立连接");
				
				wanTextLabel.setText("无法连接云端");
				wanIconLabel.setIcon(wanErrorIcon);
				wanIconLabel.setToolTipText("未能接入云端服务器");
			}
			
		}else{
			boolean isConnectedCloud = ServiceUtil.getServiceContext().isConnectedCloud();
			if(isConnectedCloud){
				wanTextLabel.setText("成功接入云端");
				wanIconLabel.setIcon(wanNormalIcon);
				wanIconLabel.setToolTipText("与云端服务器连接正常");
			}else{
				wanTextLabel.setText("无法连接云端");
				wanIconLabel.setIcon(wanErrorIcon);
				if(ServiceUtil.getServiceContext().isWanOk()){
					wanIconLabel.setToolTipText("外网连接正常,但未连接云端服务器");
				}else{
					wanIconLabel.setToolTipText("未连接云端服务器,不能连接外网");
				}
			}
			
			//列出所有主机的连接状态
			Map<String,CarparkHost> mapS = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			StringBuilder bsr = new StringBuilder();
			boolean ok = true;
			// A null host map leaves ok true, so the slot reads all online with an empty tooltip.
			if(mapS != null){
				for (CarparkHost c : mapS.values()) {
					if(bsr.length() > 0){
						bsr.append("<br>");
					}
					boolean connected = ServiceUtil.getServiceContext().isConected(c.getHost_no());
					bsr.append("主机:").append(c.getHost_name());
					// Hosts in net mode 1 show their configured IP; all others show the address of
					// a live UDP client, and nothing if none is connected.
					if(c.getNet_mode().intValue() == 1){
						bsr.append('[').append(c.getHost_ip()).append(']');
					}else{
						CarparkUdpClient client = CarparkUdpClientManager.getInstance().getCarparkUdpClient(c.getHost_no());
						if(client != null && client.isConnected()){
							InetSocketAddress address = client.getClientAddress();
							if(address != null){
								// A failure while reading the address only drops the bracketed IP;
								// the online or offline state is still added.
								try{
									bsr.append('[').append(address.getAddress().getHostAddress()).append(']');
								}catch(Exception e1){
									//地址取不到时不显示
								}
							}
						}
					}
					if(!connected){
						ok = false;
						bsr.append("离线");
					}else{
						bsr.append("在线");
					}
				}
			}
			if(!ok){
				lanTextLabel.setText("存在离线主机");
				lanIconLabel.setIcon(lanErrorIcon);
			}else{
				lanTextLabel.setText("所有主机在线");
				lanIconLabel.setIcon(lanNormalIcon);
			}
			lanIconLabel.setToolTipText(new StringBuilder("<html>").append(bsr).append("</html>").toString());
		}
		
	}

}
