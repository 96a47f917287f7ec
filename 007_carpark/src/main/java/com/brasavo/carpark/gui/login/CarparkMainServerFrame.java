/*
 * Builds and runs the server manager window: a fixed-size frame with five status rows (HTTP
 * service, database, connected hosts, Internet access, cloud link), an options menu and a
 * system-tray icon. The constructor lays out the window, registers it as a GUI listener and hands
 * runState to the service scheduler with 5 and 6 second timings. runState probes the database on
 * the scheduler thread and posts setLabelState to the event thread, which rewrites each row
 * through setInfo. Sizes, fonts and icons are scaled from the screen height against a 768-pixel
 * baseline. Menu items, the tray icon and the URL button all route through actionPerformed by
 * action command, and dispose or onSystemExit releases the listener, tray icon and version dialog.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.conn.udp.CarparkUdpClient;
import com.brasavo.carpark.conn.udp.CarparkUdpClientManager;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.install.LicenseDialog;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

/**
 * 停车场系统服务管理器主窗口
 */
public class CarparkMainServerFrame extends JFrame implements ActionListener, GuiListener {
	private static final long serialVersionUID = 2348438998986680371L;

	/**
	 * Screen size that every size, font and icon in the frame is scaled from, as value*height/768.
	 */
	private Dimension screenSize;

	private JMenuBar menuBar;

	private TrayIcon trayIcon;

	private JPanel rootPanel;

	/**
	 * Cache of icons already resized to the current screen scale, keyed by skin image name;
	 * getIcon fills it lazily.
	 */
	private Map<String, ImageIcon> iconsMap;

	/**
	 * The five status rows in fixed order: 0 HTTP, 1 database, 2 hosts, 3 Internet, 4 cloud;
	 * setLabelState reaches them by these positions.
	 */
	private List<JLabel> labelList;
	
	/**
	 * Result of the last database probe. runState writes it on the scheduler thread and
	 * setLabelState reads it on the event thread, hence volatile. It starts true, so the first
	 * render, before any probe, shows the database as up.
	 */
	private volatile boolean dbOk=true;
	
	/**
	 * Handle of the periodic status job; dispose cancels it only when it is non-null.
	 */
	private ScheduledFuture<?> runHanlder;

	/**
	 * Row foreground colours: errColor for failure, okColor for healthy and wanColor for warning
	 * states.
	 */
	private Color errColor=Color.decode("#eb2521");


	private Color okColor=Color.decode("#128ef2");
	
	private Color wanColor=Color.decode("#f29000");

	/**
	 * Square button at the right end of the first row. It carries an icon, tooltip and hand cursor
	 * only while the HTTP row shows a usable URL, and clicking it opens openMenu.
	 */
	private JButton linkUrlButton;

	/**
	 * Popup offering three ways to use the management URL, built on the first click of
	 * linkUrlButton.
	 */
	private JPopupMenu openMenu;

	/**
	 * Shared preferred size of the popup items, also used to shift the popup to the left of the
	 * button.
	 */
	private Dimension itemSize;

	/**
	 * Version and upgrade dialog; at most one is kept visible, and it is closed before the browser
	 * or monitor window opens.
	 */
	private MainVersionDialog mainVersionDialog;

	/**
	 * Directory chooser for saveUrlToFile, created on first use and then reused.
	 */
	private JFileChooser fileChooser;

	/**
	 * Set at the start of dispose, so that onSystemExit skips a second dispose.
	 */
	private boolean disposed = false;

	/**
	 * A null screenSize falls back to the detected screen. A null size is derived from the screen
	 * height, e.g. height 1080 gives round(703.1)=703 by round(351.6)=352.
	 */
	public CarparkMainServerFrame(Dimension size,Dimension screenSize) {
		if(screenSize==null) {
			screenSize =SwingUtil.getScreenSize();
		}
		this.screenSize = screenSize;
		Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		this.setIconImage(logo);
		this.setResizable(false);
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.setTitle("停车场系统服务管理器");
		if (size == null) {
			int w = (int) Math.round(screenSize.getHeight()*500/768);
			int h = (int) Math.round(screenSize.getHeight()*250/768);
			size = new Dimension(w, h);
		}
		this.setSize(size.width, size.height);

		menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);

		// initMenuBar needs menuBar assigned, and init must follow setSize because it lays the
		// rows out from getWidth and getHeight.
		initMenuBar();
		init();
		// Centres the frame on the screen; an offset outside the screen, such as a negative one
		// for a frame larger than the screen, is reset to 0.
		int x = (screenSize.width - size.width) / 2;
		int y = (screenSize.height - size.height) / 2;
		if (x < 0 || x > screenSize.width) {
			x = 0;
		}
		if (y < 0 || y > screenSize.height) {
			y = 0;
		}
		this.setLocation(x, y);
		// Registering as a GUI listener is how onSystemExit reaches this frame.
		ServiceUtil.getServiceContext().getGuiActivator().addGuiListener(this);
		// The status refresh runs on the service scheduler, so the blocking database probe in
		// runState stays off the event thread.
		ServiceUtil.getServiceContext().schedule(new JobTask() {
			@Override
			protected void doRun() throws Exception {
				CarparkMainServerFrame.this.runState();
			}
		}, 5, 6, TimeUnit.SECONDS);
		
	}
	/**
	 * Releases what the constructor and init acquired: the listener registration, the status job,
	 * the tray icon and a visible version dialog. Tray removal errors are ignored, which also
	 * covers platforms where the tray is unsupported and init never added the icon.
	 */
	private void doDispose0() {
		ServiceUtil.getServiceContext().getGuiActivator().removeGuiListener(this);
		if(runHanlder!=null) {
			runHanlder.cancel(true);
		}
		try {
			SystemTray tray = SystemTray.getSystemTray();
			tray.remove(trayIcon);
		} catch (Exception ex) {
		}
		if(mainVersionDialog!=null && mainVersionDialog.isVisible()) {
			mainVersionDialog.dispose();
		}
	}
	/**
	 * Marks the frame disposed before cleanup, and the finally releases the Swing window even if
	 * cleanup throws.
	 */
	@Override
	public void dispose() {
		this.disposed = true;
		try {
			this.doDispose0();
		}finally {
			super.dispose();
		}
	}
	/**
	 * Database health probe: a count query on the CarparkLocalConfig table for id 1. The count
	 * itself is ignored; only whether the query throws decides dbOk. The label update is posted to
	 * the event thread because Swing components must not be changed from the scheduler thread.
	 */
	private void runState() {
		try {
			CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkLocalConfig.class)).addEQ("id", 1));
			this.dbOk=true;
		}catch(Exception ex) {
			this.dbOk=false;
		}
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				CarparkMainServerFrame.this.setLabelState();
			}
		});
	}
	/**
	 * Recomputes all five rows from the current service state and must run on the event thread.
	 * For each row it picks an icon, text, tooltip and colour, then setInfo applies only what
	 * changed.
	 */
	private void setLabelState() {
		Color color;
		Icon icon;
		String text;
		String tipText;
		boolean displayLinkButton=false;
		// When the HTTP server is running, the row is a warning if the local host record is
		// missing or its IP is not among the OS IPv4 addresses; only the matching case shows the
		// URL and enables the link button.
		boolean httpOk=ServiceUtil.getServiceContext().getHttpServiceServer().isStarted();
		if(httpOk) {
			Set<String> ipSet=ServiceUtil.getServiceContext().getLocalIpv4(true);
			CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
			boolean wanning=false;
			if(localHost==null) {
				wanning=true;
				text="主机配置丢失，请重启软件！";
				tipText="严重错误，请重启软件，重新初始化";
			}else if(!ipSet.contains(localHost.getHost_ip())) {
				wanning=true;
				text=localHost.getHost_name()+"配置IP："+localHost.getHost_ip()
						+",与操作系统IP:"+ipSet+" 不一致";
				tipText="需要在[选项]中登录管理系统，重新设置IP！或者重启软件！";
			}else {
				text="HTTP服务已启动。管理系统访问URL：http://"+localHost.getHost_ip();
				if(localHost.getHost_port()!=null&&localHost.getHost_port().intValue()!=80) {
					text+=":"+localHost.getHost_port();
				}
				tipText="可以在局域网络任何一台电脑，打开浏览器输入URL访问管理系统";
				displayLinkButton=true;
			}
			if(wanning) {
				color=wanColor;
			}else {
				color=okColor;
			}
			// The healthy and warning cases share one icon; only the colour tells them apart.
			icon=this.getIcon("http_server_ok");
		}else {
			color=errColor;
			icon=this.getIcon("http_sever_fail");
			text="服务器HTTP服务未启动! 端口："+ServiceUtil.getServiceContext().getHttpServiceServer().getPort();
			tipText="请检查端口是否无权限访问，是否被其他程序占用！";
		}
		this.setInfo(this.labelList.get(0), icon, text, tipText, color);
		// When the URL is not usable, the icon, tooltip and pressed icon are cleared and the
		// default cursor restored, so the button shows as an empty area.
		if(displayLinkButton) {
			if(linkUrlButton.getIcon()==null) {
				linkUrlButton.setIcon(this.getIcon("ie"));
			}
			if(linkUrlButton.getPressedIcon()==null) {
				linkUrlButton.setPressedIcon(this.getIcon("ie1"));
			}
			// The tooltip comes from getShowOpenUrl, which takes the port from the running HTTP
			// server rather than the host record's port used in the row text.
			String t1="点击打开连接："+this.getShowOpenUrl();
			String t2=linkUrlButton.getToolTipText();
			if(!t1.equals(t2)) {
				linkUrlButton.setToolTipText(t1);
			}
			Cursor c=linkUrlButton.getCursor();
			Cursor cursor =new Cursor(Cursor.HAND_CURSOR);
			if(c==null || !c.equals(cursor)) {
				linkUrlButton.setCursor(cursor);
			}
		}else {
			Cursor cursor =new Cursor(Cursor.DEFAULT_CURSOR);
			if(linkUrlButton.getIcon()!=null) {
				linkUrlButton.setIcon(null);
			}
			if(linkUrlButton.getToolTipText()!=null) {
				linkUrlButton.setToolTipText(null);
			}
			if(linkUrlButton.getPressedIcon()!=null) {
				linkUrlButton.setPressedIcon(null);
			}
			Cursor c=linkUrlButton.getCursor();
			if(c==null || !c.equals(cursor)) {
				linkUrlButton.setCursor(cursor);
			}
		}
		// The database row reflects the last probe stored by runState.
		if(this.dbOk) {
			color=okColor;
			icon=this.getIcon("database_ok");
			text="服务器数据库已启动，运行良好。";
			tipText="已成功连接数据库。";
		}else {
			color=errColor;
			icon=this.getIcon("database_fail");
			text="无法连接数据库，请检查数据库是否已启动";
			tipText="致命错误，无法连接数据库，可尝试重启软件修复";
		}
		this.setInfo(this.labelList.get(1), icon, text, tipText, color);
		
		
		//检查主机数据
		Map<String, CarparkHost> mapS=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		// Host row: bsr builds an HTML tooltip with one host per line joined by <br>, bsr1 lists
		// only the offline hosts joined by '、' for the row text, ok turns false at the first
		// offline host, and clientCount counts hosts whose host_use is 1 or 3.
		StringBuilder bsr=new StringBuilder();
		StringBuilder bsr1=new StringBuilder();
		int clientCount=0;
		boolean ok=true;
		// A null host map leaves ok true and clientCount 0, so the row shows the no-client
		// warning.
		if(mapS!=null) {
			for(CarparkHost c:mapS.values()) {
				if(bsr.length()>0) {
					bsr.append("<br>");
				}
				boolean connected=ServiceUtil.getServiceContext().isConected(c.getHost_no());
				bsr.append("主机:").append(c.getHost_name());
				// Net mode 1 shows the configured IP; other modes show the remote address of the
				// host's UDP client, and nothing when that client is absent, disconnected or has
				// no address.
				if(c.getNet_mode()==1) {
					bsr.append('[').append(c.getHost_ip()).append(']');
				}else {
					CarparkUdpClient client=CarparkUdpClientManager.getInstance().getCarparkUdpClient(c.getHost_no());
					if(client!=null && client.isConnected()) {
						InetSocketAddress address=client.getClientAddress();
						if(address!=null) {
							try {
								bsr.append('[').append(address.getAddress().getHostAddress()).append(']');
							}catch(Exception ex) {}
						}
					}
				}
				if(!connected) {
					ok=false;
					bsr.append("离线");
					if(bsr1.length()>0) {
						bsr1.append('、');
					}
					bsr1.append(c.getHost_name()).append('[').append(c.getHost_ip()).append(']').append("离线");
				}else {
					bsr.append("在线");
				}
				if(c.getHost_use()==1 || c.getHost_use()==3) {
					clientCount++;
				}
			}
		}
		// Example: host A online and host B offline give ok false and the text 存在离线主机！B[ip]离线,
		// with both hosts in the tooltip; all hosts online but none with host_use 1 or 3 gives the
		// warning colour instead.
		if(ok) {
			if(clientCount==0) {
				color=wanColor;
				text="未设置通道管理主机(岗亭客户端)";
				tipText="未设置任何岗亭客户端";
			}else {
				color=okColor;
				text="所有主机都在线";
				tipText="<html>"+bsr.toString()+"</html>";
			}
			icon=this.getIcon("all_host_ok");
		}else {
			color=wanColor;
			text="存在离线主机！"+bsr1;
			tipText="<html>"+bsr.toString()+"</html>";
			icon=this.getIcon("lost_host");
		}
		this.setInfo(this.labelList.get(2), icon, text, tipText, color);

		//检查网络
		if(ServiceUtil.getServiceContext().isWanOk()) {
			color=okColor;
			text="本机已成功接入互联网";
			tipText="Internet访问";
			icon=this.getIcon("wan_ok");
		}else {
			color=wanColor;
			text="未能访问互联网，在线支付等功能将无法使用";
			tipText="无法打开Internet";
			icon=this.getIcon("wan_fail");
		}
		this.setInfo(this.labelList.get(3), icon, text, tipText, color);
		
		//检查云端
		if(ServiceUtil.getServiceContext().isConnectedCloud()) {
			color=okColor;
			text="成功连接云端服务器。";
			tipText="已接入云端";
			icon=this.getIcon("cloud_conected");
		}else {
			color=wanColor;
			text="未能接入云端，";
			if(ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id()!=null
					&&ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id().length()!=0) {
				text +="无法连接云端服务器！";
				if(ServiceUtil.getServiceContext().isWanOk()) {
					text +="请检查接入云端配置是否正确";
				}else {
					text +="无法访问Internet";
				}
				tipText="与云端服务器失去连接，这会影响在线支付等云端功能！";
			}else {
				text +="未设置车场云ID，未开通";
				tipText="如果需要微信、支付宝等在线支付、无人值守、无感支付、云管理等功能，建议开通。";
			}
			icon=this.getIcon("cloud_disconect");
		}
		this.setInfo(this.labelList.get(4), icon, text, tipText, color);
	}

	/**
	 * Applies a row's state, calling each setter only when the value differs, so the periodic
	 * refresh does not repaint unchanged labels. Icons are compared by reference, which works
	 * because getIcon returns one cached instance per name. A null colour counts as black on both
	 * sides, and a null text or tooltip clears the old value only if one was set.
	 */
	private void setInfo(JLabel label,Icon icon,String text,String tipText,Color color) {
		String oldText=label.getText();
		String oldTipText=label.getToolTipText();
		Icon oldIcon =label.getIcon();
		Color oldColr=label.getForeground();
		
		if(icon!=oldIcon) {
			label.setIcon(icon);
		}
		if(color==null) {
			color=Color.BLACK;
		}
		if(oldColr==null) {
			oldColr=Color.BLACK;
		}
		if(!oldColr.equals(color)) {
			label.setForeground(color);
		}
		if(text==null && oldText!=null) {
			label.setText(text);
		}else if(text!=null && !text.equals(oldText)) {
			label.setText(text);
		}
		if(tipText==null && oldTipText!=null) {
			label.setToolTipText(tipText);
		}else if(tipText!=null && !tipText.equals(oldTipText)) {
			label.setToolTipText(tipText);
		}
	}
	private String getShowOpenUrl() {
		CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
		String hostIp;
		if(localHost==null) {
			hostIp="127.0.0.1";
		}else {
			hostIp=localHost.getHost_ip();
			if(hostIp==null ||hostIp.length()==0) {
				hostIp="127.0.0.1";
			}
		}
		int port=ServiceUtil.getServiceContext().getHttpServiceServer().getPort();
		String url="http://"+hostIp;
		if(port!=80) {
			url+=":"+port;
		}
		return url;
	}
	/**
	 * Builds the status rows and the tray icon. With the default 500 by 250 size at screen height
	 * 768, rows are 32 high, the side margin is 20, the row width is 460 and the vertical gap is
	 * (250-7*32)/5=5, so rows start at y 5, 42, 79, 116 and 153; a negative gap is clamped to 0.
	 */
	private void init() {
		this.rootPanel = new JPanel(new XYLayout());
		this.rootPanel.setBackground(Color.WHITE);
		this.getContentPane().add(this.rootPanel);

		this.iconsMap = Collections.synchronizedMap(new HashMap<String, ImageIcon>());
		
		this.labelList=new ArrayList<JLabel>();

		int labelHeight = (int) Math.round(screenSize.getHeight()*32/768);
		int labelCount=5;
		int marginLR=(int) Math.round(screenSize.getHeight()*20/768);
		int lableWidth=this.getWidth()-2*marginLR;
		int margin=(this.getHeight()-(labelCount+2)*labelHeight)/labelCount;
		int marginTB=margin;
		if(marginTB<0) {
			marginTB=0;
		}
		
		int x=marginLR;
		int y=marginTB;
		
		int w=lableWidth;
		int h=labelHeight;
		int font13Size=(int) Math.round(screenSize.getHeight()*13/768);
		Font font13=new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), 0, font13Size);
		int iconGrap=(int) Math.round(screenSize.getHeight()*3/768);
		// The link button is created before the loop because the first iteration places it; it has
		// no icon until setLabelState finds the URL usable.
		this.linkUrlButton=SwingUtil.createImageButton(null, null);
		this.linkUrlButton.setActionCommand("openURLM");
		this.linkUrlButton.addActionListener(this);
		int buttonWH=labelHeight;
		for(int i=0;i<labelCount;i++) {
			// 第一行右侧留出打开链接按钮的位置
			if(i==0) {
				w=lableWidth-buttonWH;
			}else {
				w=lableWidth;
			}
			JLabel label=new JLabel();
			label.setFont(font13);
			label.setIconTextGap(iconGrap);
			
			rootPanel.add(label, new XYConstraints(x, y, w, h));
			
			labelList.add(label);
			if(i==0) {
				// The button sits at the end of the shortened first row, at x 20+428=448 in the
				// example above, as a square as tall as a row.
				int lax=(x+w);
				rootPanel.add(this.linkUrlButton, new XYConstraints(lax, y, buttonWH, buttonWH));
			}
			y=y+ h+marginTB;
		}
		// Fills the rows at once, since the scheduled refresh only starts after its delay; this
		// needs labelList, linkUrlButton and iconsMap, all created above.
		this.setLabelState();
		
		
		// The tray popup's Open item sends showFrame1 and activating the icon sends showFrame;
		// both restore the frame in actionPerformed.
		try {
			PopupMenu popup = new PopupMenu();
			
			MenuItem exitItem = new MenuItem("Open");
			exitItem.setFont(font13);
			exitItem.setActionCommand("showFrame1");
			exitItem.addActionListener(this);
			popup.add(exitItem);
		
			this.trayIcon = new TrayIcon(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("parking"),
					"停车场系统服务管理器，双击打开窗体", popup);
			trayIcon.setImageAutoSize(true);
			trayIcon.setActionCommand("showFrame");
			trayIcon.addActionListener(this);

			// Get system tray
			SystemTray tray = SystemTray.getSystemTray();

			tray.add(trayIcon);
		} catch (Exception ex) {
			GuiLog.getLog().warn("TrayIcon could not be added! " + ex.getMessage());
			// Without a tray icon a hidden frame could not be shown again, so closing is disabled
			// instead of hiding.
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		}
	}

	/**
	 * Returns a skin image scaled to a square of 22/768 of the screen height, e.g.
	 * round(1080*22/768)=31 pixels, and caches it by name. A missing image returns null and is not
	 * cached, so it is looked up again on every call.
	 */
	private Icon getIcon(String iconName) {
		ImageIcon icon = this.iconsMap.get(iconName);
		if (icon == null) {
			Image image = CarparkGuiSkinUtil.getCarparkGuiSkin().newImage(iconName);
			if (image == null) {
				return null;
			}
			int wh = (int) Math.round((screenSize.getHeight()*22)/768);
			icon = new ImageIcon(SwingUtil.resizeImage(image, wh, wh));
			this.iconsMap.put(iconName, icon);
		}
		return icon;
	}

	/**
	 * Builds the single options menu; each item's action command is handled by a branch of
	 * actionPerformed.
	 */
	private void initMenuBar() {
		int font13Size=(int) Math.round(screenSize.getHeight()*13/768);
		Font font13=new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), 0, font13Size);
		menuBar.setFont(font13);

		JMenu menu = null;
		JMenuItem item = null;

		menu = new JMenu("选项");
		menu.setFont(font13);
		menuBar.add(menu);
		
		
		item =new JMenuItem("打开通道/视频监控窗口");
		item.setToolTipText("这将打开客户端监控窗口");
		item.setFont(font13);
		item.setActionCommand("openChannelMonitor");
		item.addActionListener(this);
		menu.add(item);
		
		
		menu.addSeparator();
		
		
		item =new JMenuItem("打开管理系统登录窗口");
		item.setToolTipText("这将打开管理系统页面");
		item.setFont(font13);
		item.setActionCommand("openManager");
		item.addActionListener( this);
		menu.add(item);
		
		menu.addSeparator();
		
		
		item =new JMenuItem("软件授权信息");
		item.setToolTipText("查看软件授权信息");
		item.setFont(font13);
		item.setActionCommand("sys_auth_info");
		item.addActionListener( this);
		menu.add(item);
		
		
		menu.addSeparator();
		
		
		item=new JMenuItem("系统软件版本/在线升级");
		item.setToolTipText("点击查看当前系统软件版本，并检查是否有新版本需要更新");
		item.setFont(font13);
		item.setActionCommand("openVersion");
		item.addActionListener(this);
		menu.add(item);
		
		
		menu.addSeparator();

		item =new JMenuItem("关闭/退出系统");
		item.setToolTipText("这将退出系统");
		item.setFont(font13);
		item.setActionCommand("exitSystem");
		item.addActionListener( this);
		menu.add(item);
	}
	/**
	 * Creates and shows the frame on the event thread with the detected screen size. Any failure
	 * while building it is logged and reported in an alert whose action exits the whole system.
	 */
	public static void showWindow(Dimension size,WindowListener windowListener) {
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					CarparkMainServerFrame f =new CarparkMainServerFrame(size,null);
					if(windowListener!=null) {
						f.addWindowListener(windowListener);
					}
					f.toFront();
					f.setVisible(true);
				}catch(Throwable ex) {
					GuiLog.getLog().warn(ex.getMessage(), ex);
					MacOptionDialog.showAlertDialog(null, "系统异常", "系统启动窗体异常！原因:"+ex.getMessage(), new Runnable() {
						@Override
						public void run() {
							ServiceUtil.getServiceContext().exitSystem(null);
						}
					}, null);
				}
			}
		});
	}

	/**
	 * Dispatches every command from the menu, the tray icon, the link button and its popup by
	 * action command string; an unknown command does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd=e.getActionCommand();
		// Restores the frame from the tray or from a minimised state and raises it.
		if("showFrame".equals(cmd) ||"showFrame1".equals(cmd)) {
			if(!this.isVisible()) {
				this.setVisible(true);
			}
			if (this.getState() != Frame.NORMAL) {
				this.setState(Frame.NORMAL);
			}
			this.toFront();
		}else if("openURLM".equals(cmd)) {
			// The popup is built once. Its width comes from measuring a padded label in the item
			// font, and every item shares that width with a height of twice the font size plus 3.
			if(openMenu==null) {
				openMenu=new JPopupMenu();
				openMenu.setBorder(BorderFactory.createLineBorder(new Color(209, 217, 222)));
				JMenuItem item;
				String text;
				int itemFontSize=(int) Math.round(screenSize.getHeight()*13/768);
				Font itemFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), 0, itemFontSize);  
				text="   使用操作系统浏览器打开   ";
				int itemW =SwingUtil.getStringFontSize(text, itemFont).width;
				itemSize =new Dimension(itemW,2*itemFontSize+3);
				text=" 使用操作系统浏览器打开 ";
				item=new JMenuItem(text);
				item.setActionCommand("openwithSystemBrowser");
				item.addActionListener(this);
				item.setFont(itemFont);
				item.setToolTipText("支持IE、Firefox、Chrome、Safari、Opera等主流浏览器，如果是IE必须是IE9以上");
				item.setPreferredSize(itemSize);
				openMenu.add(item);
				openMenu.addSeparator();
				
				
				text=" 使用系统自带浏览器打开  ";
				item=new JMenuItem(text);
				item.setActionCommand("openwithCaparkBrowser");
				item.addActionListener(this);
				item.setFont(itemFont);
				item.setPreferredSize(itemSize);
				openMenu.add(item);
				openMenu.addSeparator();

				text=" 保存管理系统URL到文件 ";
				item=new JMenuItem(text);
				item.setToolTipText("建议保存到桌面，方便快捷打开管理系统");
				item.setActionCommand("saveUrlToFile");
				item.addActionListener(this);
				item.setFont(itemFont);
				item.setPreferredSize(itemSize);
				openMenu.add(item);
			}
			
			if(!openMenu.isVisible()) {
				// The negative x offset opens the popup to the left of the button by the item
				// width, starting half-way down the button.
				openMenu.show(linkUrlButton, -itemSize.width, linkUrlButton.getHeight()/2);
			}
		}else if("openwithCaparkBrowser".equals(cmd) || "openManager".equals(cmd)) {
			if(mainVersionDialog!=null && mainVersionDialog.isVisible()) {
				mainVersionDialog.dispose();
			}
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					int port=ServiceUtil.getServiceContext().getHttpServiceServer().getPort();
					String url="http://127.0.0.1";
					if(port!=80) {
						url+=":"+port;
					}
					ServiceUtil.getServiceContext().getBrowserProcess().openUrl(url, null);
				}
			});
		}else if("openVersion".equals(cmd)) {
			// Only one version dialog at a time: a visible one is raised instead of creating
			// another.
			if(mainVersionDialog==null||!mainVersionDialog.isVisible()) {
				mainVersionDialog=MainVersionDialog.createDialog(this, null, null, true);
				mainVersionDialog.setVisible(true);
			}else {
				mainVersionDialog.toFront();
			}
		}else if("sys_auth_info".equals(cmd)) {
			// Builds the licence summary: trial licences report expiry or the remaining days, full
			// licences report expiry or the validity date, serial, certificate id and key type (1
			// is USB, any other value serial). The Runnable passed with label bu opens
			// LicenseDialog, and failures opening it are ignored.
			AuthInfo auth=ServiceUtil.getServiceContext().getAuthInfo();
			String msg,bu;
			
			if(!auth.isOfficial()) {
				msg="您正在使用试用版软件\n";
				if(!auth.isValid()) {
					msg+="软件已到期！";
				}else {
					msg+="软件还剩："+auth.getRemainDays()+"天到期！\n";
					msg+="请尽快购买正式版。";
				}
				bu="导入授权文件";
			}else {
				if(!auth.isValid()) {
					msg="软件已到期！\n 请导入新的授权文件或序列号";
					bu="导入授权文件";
				}else {
					msg="软件已授权\n";
					msg+="有效期至："+auth.getValidDate();
					msg+="\n授权序列号："+auth.getSn();
					msg+="\n授权证书ID："+auth.getG();
					msg+="\n授权方式："+(auth.getKeyType()==1?"USB证书":"序列号证书");
					bu="更改授权文件";
				}
			}
			MacOptionDialog.showConfirmDialog(this, "软件授权信息", msg, null, "关闭",new Runnable() {
				@Override
				public void run() {
					try {
						LicenseDialog dia=(LicenseDialog)LicenseDialog.createDialog(rootPanel, false, ServiceUtil.getServiceContext()
								.getCarparkLocalConfig()).get();
						dia.getUseTestButton().setText("取消");
					} catch (Exception ex) {
					}
				}
			},bu);
		}else if("openChannelMonitor".equals(cmd)) {
			if(mainVersionDialog!=null && mainVersionDialog.isVisible()) {
				mainVersionDialog.dispose();
			}
			// 已有监控或登录窗口时将其前置，否则启动客户端界面
			Iterator<?> iterator=ServiceUtil.getServiceContext().getGuiActivator().getGuiListeners().iterator();
			// Only the first CarparkMainFrame or CarparkLoginFrame among the registered listeners
			// is restored and raised; the method returns there, so doStart runs only when neither
			// exists.
			while(iterator.hasNext()) {
				GuiListener l=(GuiListener)iterator.next();
				if(l instanceof CarparkMainFrame) {
					CarparkMainFrame f=(CarparkMainFrame)l;
					if(f.getState()!=Frame.NORMAL) {
						f.setState(Frame.NORMAL);
					}
					f.toFront();
					return;
				}
				if(l instanceof CarparkLoginFrame) {
					CarparkLoginFrame f=(CarparkLoginFrame)l;
					if(f.getState()!=Frame.NORMAL) {
						f.setState(Frame.NORMAL);
					}
					f.toFront();
					return;
				}
			}
			ServiceUtil.getServiceContext().getGuiActivator().doStart(ServiceUtil.getServiceContext(), null, false);
		}else if("saveUrlToFile".equals(cmd)) {
			// The chooser is created once, selects directories only and titles its dialog with the
			// target file name.
			if(fileChooser==null) {
				fileChooser =new JFileChooser() {
					private static final long serialVersionUID = 1L;
					@Override
					protected JDialog createDialog(Component parent) throws HeadlessException {
						JDialog d=super.createDialog(parent);
						d.setIconImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("folder"));
						d.setTitle("请选择文件【车场管理系统登录.html】保存目录");
						return d;
					}
				};
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setApproveButtonText("确定");
			}
			// Each time, the chooser starts in the file system view's home directory when that
			// exists as a directory.
			File desktopDir=FileSystemView.getFileSystemView().getHomeDirectory();
			if(desktopDir.exists()&&desktopDir.isDirectory()) {
				fileChooser.setCurrentDirectory(desktopDir);
			}
			int reurnV=fileChooser.showOpenDialog(this);
	        if (reurnV == JFileChooser.APPROVE_OPTION) {  
	        	File saveDir =fileChooser.getSelectedFile();
	        	// A selected path that is an existing file aborts silently; a missing directory is
	        	// created, and the page is written inside it as 车场管理系统登录.html, replacing any
	        	// existing file.
	        	if(saveDir.isFile()) {
	        		return;
	        	}
	        	if(!saveDir.exists()) {
	        		saveDir.mkdirs();
	        	}
	        	File file1 =new File(saveDir, "车场管理系统登录.html");
	        	boolean saveSuccess=true;
	        	FileOutputStream out=null;
	        	try {
	        		out =new FileOutputStream(file1);
	        		// A write error shows an alert with the path and cause; the stream is closed
	        		// in finally, and the success alert appears only when no exception occurred.
	        		out.write(this.getMagemtmal().getBytes("UTF-8"));
	        		
	        	}catch(Exception ex) {
	        		saveSuccess=false;
	        		GuiLog.getLog().warn("保存文件异常:"+file1,ex);
	        		MacOptionDialog.showAlertDialog(this, "保存文件异常", "无法保存文件到指定路径: "+file1.getAbsolutePath()+"，原因："+ex.getMessage(), null, "关闭");
	        	}finally {
	        		if(out!=null) {
	        			try {
							out.close();
						} catch (IOException ex) {
						}
	        		}
	        	}
	        	if(saveSuccess) {
	        		MacOptionDialog.showAlertDialog(this, "保存文件成功", "文件已保存到指定路径: "+file1.getAbsolutePath(), null, "知道了");
	        	}
	        }
		}else if("openwithSystemBrowser".equals(cmd)) {
			// Tries the desktop browser first; if Desktop or BROWSE is unsupported or browse
			// throws, it falls back to cmd start on Windows only, and a failure there is ignored.
			String url=this.getShowOpenUrl();
			boolean ok=false;
			if(Desktop.isDesktopSupported()) {
				try {
					URI uri=URI.create(url);
		        	 Desktop dp = Desktop.getDesktop();
		             if (dp.isSupported(Desktop.Action.BROWSE)) {  
		             	dp.browse(uri);  
		             	ok=true;
		             }  
				}catch(Exception ex) {
				}
			}
			try {
				if(!ok) {
					if(OSUtil.isWindows()) {
						Runtime.getRuntime().exec("cmd   /c   start   "+url);
					}
				}
			} catch (IOException ex) {
			}
		}else if("exitSystem".equals(cmd)) {
			// After confirmation it shows a wait cursor and runs exitSystem on a daemon thread, so
			// the event thread stays responsive during shutdown and that thread never keeps the
			// JVM running.
			MacOptionDialog.showConfirmDialog(this.rootPanel, "退出系统确认", "您确定要退出系统吗？", null, null,new Runnable() {
				@Override
				public void run() {
					CarparkMainServerFrame.this.rootPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					Thread t=new Thread(new Runnable() {
						@Override
						public void run() {
							ServiceUtil.getServiceContext().exitSystem(null);
						}
					});
					t.setDaemon(true);
					t.start();
				}
			}, null);
			
		}
	}
	/**
	 * Returns a minimal HTML page whose script redirects the browser to getShowOpenUrl;
	 * saveUrlToFile stores it as a shortcut file.
	 */
	private String getMagemtmal() {
		StringBuilder s=new StringBuilder(128);
		s.append("<!DOCTYPE html><html><head><script type=\"text/javascript\">");
		s.append("location.href='").append(this.getShowOpenUrl()).append("'");
		s.append("</script></head></html>");
		return s.toString();
	}
	/**
	 * Disposes the frame on the event thread. From another thread it posts the dispose and blocks
	 * on the latch until it has run; disposed is checked again inside because dispose may have
	 * happened meanwhile, and the finally releases the waiting thread even if dispose throws.
	 */
	@Override
	public void onSystemExit() {
		if(!this.disposed) {
			if(SwingUtilities.isEventDispatchThread()) {
				this.dispose();
			}else {
				final CountDownLatch l=new CountDownLatch(1);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							if(!CarparkMainServerFrame.this.disposed) {
								CarparkMainServerFrame.this.dispose();
							}
						}finally {
							l.countDown();
						}
					}
				});
				try {
					l.await();
				} catch (InterruptedException ex) {
				}
			}
		}
	}
}
