/*
 * Runs the first-run setup wizard that decides whether this installation acts as a management
 * server, a server that also manages lanes, or a booth client, and writes the result into the
 * local database. createDialog builds and shows the dialog, init0 lays out a type selector above
 * two swappable panels, and actionPerformed validates input and dispatches to one of three paths.
 * The server path (doServerConfirm) runs the bundled init SQL and generates carpark, host, area
 * and optional lane rows. The LAN client path fetches configuration from a server over HTTP, and
 * the internet client path checks a cloud host ID and key, then pulls configuration from the cloud
 * gateway or over a UDP peer session. Each path does its network and database work on the shared
 * work thread pool and reports back through SwingUtil.invokeLater; a successful save disposes the
 * dialog and completes localConfigFuture with the saved CarparkInitEntry, while a confirmed cancel
 * completes it with null.
 */
package com.brasavo.carpark.gui.install;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.cloud.CloudConnectTransferCrypto;
import com.brasavo.carpark.conn.udp.CarparkUdpConnSession;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnector;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.equipment.ProductDrivers;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ProductLicense;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.internel.WanNetConnectCheckJob;
import com.brasavo.carpark.service.impl.BasicSettingServiceImpl;
import com.brasavo.carpark.vo.BasicConfigVo;
import com.brasavo.carpark.vo.CarparkClientDeploy;
import com.brasavo.carpark.vo.CarparkInitEntry;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;
import com.brasavo.framework.http.HttpUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.security.Key;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.ibatis.session.SqlSession;

/**
 * Also acts as the ProcessMessageUI target, so progress messages from the SQL executor in
 * doServerConfirm end up in msgLabel.
 */
public class DeploySetupDialog extends MacDialog implements ActionListener, ProcessMessageUI {
	private static final long serialVersionUID = -286829001883428365L;
	/**
	 * Screen size, assigned by createDialog before init is called. Every pixel size in the dialog
	 * is scaled from its height against a 768-pixel reference (900 for the title bar), so init0
	 * and getTitileBarHeight fail if this is still null.
	 */
	private Dimension mainSize;
	/**
	 * Created in init0. It is completed with null when the user confirms cancelling, or with the
	 * saved CarparkInitEntry after a successful server or client install; callers wait on it
	 * through getLocalConfigFuture.
	 */
	private OperationFutureHandler<CarparkInitEntry> localConfigFuture;
	private JLabel deployTypelabel;
	/**
	 * Entry keys are deploy types: 3 is booth client plus management server, 2 is management
	 * server without lanes, 1 is booth client only. actionPerformed and doServerConfirm branch on
	 * these integers.
	 */
	private JComboBox<ComboBoxEntry<Integer>> deployTypeSelect;
	private JLabel deployTypeDesLabel;

	private JPanel contentPanel;
	private JButton cancelButton;
	private JButton okButton;
	private JPanel serverPanel;
	private JLabel localIPLabel;
	private JComboBox<String> localIPBox;
	private JLabel localIPDes;
	private JLabel localPortLabel;
	private JTextField localPortText;
	private JLabel localPortDes;
	private JLabel carparkNameLabel;
	private JTextField carparkNameText;
	private JLabel carparkNameDes;
	private JLabel serverNameLabel;
	private JTextField serverNameText;
	private JLabel serverNameDes;
	private JLabel msgLabel;
	private JPanel clientPanel;
	private JLabel netModeHostLabel;
	/**
	 * Key 1 is LAN mode and key 2 is internet mode; in internet mode the two connect fields below
	 * are reused for the cloud host ID and the cloud communication key.
	 */
	private JComboBox<ComboBoxEntry<Integer>> netModeSelect;
	private JLabel netModeHostDes;
	private JLabel connectServerHostLabel;
	/**
	 * Holds the LAN server IP in LAN mode and the cloud host ID in internet mode, depending on the
	 * current netModeSelect choice.
	 */
	private JTextField connectServerHostText;
	private JLabel connectServerHostDes;
	private JLabel connectServerPortLabel;
	/**
	 * Holds the server port (default "80") in LAN mode and the cloud communication key in internet
	 * mode.
	 */
	private JTextField connectServerPortText;
	private JLabel connectServerPortDes;
	private JLabel clientHostLabel;
	private JLabel clientHostText;
	private JLabel defaultEqLabel;
	/**
	 * Its first entry has an empty key that stands for no choice; the server install refuses to
	 * continue while that entry is selected.
	 */
	private JComboBox<ComboBoxEntry<String>> defaultEqelect;
	private JLabel defaultEqDes;
	/**
	 * Foreground for validation and failure messages in msgLabel; msgColor is used for progress
	 * and success text.
	 */
	private Color redColor = Color.decode("#FF0000");
	private Color msgColor = Color.decode("#0A1676");
	/**
	 * Written by the worker thread in doWanClientInstall0 just before the install is saved, and
	 * read through the getters from other threads, hence volatile. It stays null on every other
	 * install path.
	 */
	private volatile CarparkUdpConnSession successUdpConnSession;
	private volatile long successUdpMills;

	/**
	 * Builds the dialog asynchronously and returns a future that receives the dialog, or the
	 * exception thrown while building it.
	 */
	public static OperationFuture<DeploySetupDialog> createDialog(final Object parentCompent, final boolean modal) {
		final OperationFutureHandler<DeploySetupDialog> future = ServiceUtil.getServiceContext()
				.createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					DeploySetupDialog dialog;
					Window window = null;
					Component parent = null;
					// A parent that is null or not an AWT Component falls through to the ownerless
					// constructor.
					if (parentCompent != null && (parentCompent instanceof Component)) {
						parent = (Component) parentCompent;
					}
					if (parent == null) {
						dialog = new DeploySetupDialog();
					} else {
						// Picks the constructor that matches the owner window's type; if no window
						// is found, the instanceof tests fail and the dialog is created without an
						// owner.
						window = SwingUtil.getWindowForComponent(parent);
						if (window instanceof Frame) {
							dialog = new DeploySetupDialog((Frame) window, modal);
						} else if (window instanceof Dialog) {
							dialog = new DeploySetupDialog((Dialog) window, modal);
						} else if (window instanceof Window) {
							dialog = new DeploySetupDialog(window, modal);
						} else {
							dialog = new DeploySetupDialog();
						}
					}
					// Size example: on a 768-pixel-high screen the dialog is 500 by 400; on a
					// 1080-pixel-high screen it is round(703.1)=703 by round(562.5)=563. Both
					// sides scale from the height only.
					dialog.mainSize = SwingUtil.getScreenSize();
					int width = (int) Math.round(dialog.mainSize.getHeight() * 500.0 / 768.0);
					int height = (int) Math.round(dialog.mainSize.getHeight() * 400.0 / 768.0);
					Dimension dialogSize = new Dimension(width, height);
					// mainSize must already be set here, because init calls back into init0 and
					// getTitileBarHeight, which both read it.
					dialog.init(dialogSize, window);
					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
					dialog.setIconImage(logo);
					dialog.setVisible(true);
					// Runs only after setVisible returns, so callers get the dialog once it has
					// been shown.
					future.setResult(dialog);
				} catch (Throwable ex) {
					future.setException(ex);
				}
			}
		});
		return future;
	}

	public DeploySetupDialog() {
		super();
	}

	public DeploySetupDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public DeploySetupDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public DeploySetupDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	@Override
	public int getTitileBarHeight() {
		// Title bar height scales against 900 pixels: a 900-pixel-high screen gives 30, a
		// 1080-pixel-high screen gives 36.
		return (int) Math.round(mainSize.getHeight() * 30.0 / 900.0);
	}

	public OperationFutureHandler<CarparkInitEntry> getLocalConfigFuture() {
		return localConfigFuture;
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		// A new future is made on each init, so a caller must fetch it through
		// getLocalConfigFuture after the dialog is built, not before.
		localConfigFuture = ServiceUtil.getServiceContext().createOperationFuture();
		String title = "系统部署设置向导";
		setTitleInfo(title);

		body.setLayout(new XYLayout());
		// Font sizes follow the screen height: 13 and 12 on a 768-pixel screen, round(18.28)=18
		// and round(16.88)=17 on a 1080-pixel screen.
		final int font13Size = (int) Math.round(mainSize.getHeight() * 13.0 / 768.0);
		final int font12Size = (int) Math.round(mainSize.getHeight() * 12.0 / 768.0);
		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		final Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		final Font font12 = new Font(fontName, Font.PLAIN, font12Size);
		int marginLeft = (int) Math.round(mainSize.getHeight() * 20.0 / 768.0);
		int tempX = marginLeft;
		int tempW, tempH = (int) Math.round(mainSize.getHeight() * 30.0 / 768.0);
		int tempY = (int) Math.round(mainSize.getHeight() * 20.0 / 768.0);
		int textWidth;
		String selectStr = "本机局域网地：";
		// The label column width comes from measuring this sample label plus 5 pixels, and the
		// same width is passed to both content panels, so all labels line up.
		int fontWidth = SwingUtil.getStringFontSize(selectStr, font13).width + 5;

		deployTypelabel = new JLabel("系统部署类型：");
		deployTypelabel.setFont(font13);
		tempW = fontWidth;
		body.add(deployTypelabel, new XYConstraints(tempX, tempY, tempW, tempH));

		// Order matters: index 0 (type 3) is the default, which is why the server panel is the one
		// shown first.
		Vector<ComboBoxEntry<Integer>> deployTypes = new Vector<>(3);
		deployTypes.add(new ComboBoxEntry<Integer>(3, "岗亭客户端+车场管理服务器"));
		deployTypes.add(new ComboBoxEntry<Integer>(2, "车场管理服务器(不管理通道)"));
		deployTypes.add(new ComboBoxEntry<Integer>(1, "岗亭客户端(通道监控与管理)"));
		deployTypeSelect = new JComboBox<>(deployTypes);
		deployTypeSelect.setFont(font13);
		deployTypeSelect.setBackground(Color.WHITE);
		deployTypeSelect.setSelectedIndex(0);
		deployTypeSelect.addActionListener(this);

		tempX += tempW;
		// The combo takes what remains of the row after the label, leaving a right margin equal to
		// marginLeft.
		textWidth = panelSize.width - marginLeft - tempX;
		tempW = textWidth;
		body.add(deployTypeSelect, new XYConstraints(tempX, tempY, tempW, tempH));

		tempY += tempH;
		tempX = marginLeft;
		tempW = panelSize.width - 2 * tempX;
		deployTypeDesLabel = new JLabel();
		deployTypeDesLabel.setFont(font12);
		deployTypeDesLabel.setForeground(Color.decode("#0000C0"));
		body.add(deployTypeDesLabel, new XYConstraints(tempX, tempY, tempW, tempH));
		// Needs deployTypeSelect to exist and have a selection, which is why it runs after the
		// combo is built.
		setDeployTypeDes();

		// The swappable content area starts just below the description line.
		int contentY = tempY + tempH;

		// set button panel
		final int marginBottom = (int) Math.round(mainSize.getHeight() * 20.0 / 768.0);
		int buttonH = (int) Math.round(mainSize.getHeight() * 25.0 / 768.0);
		// Buttons are placed from the bottom up: the button row sits marginBottom above the
		// panel's bottom edge, and the message line sits above the buttons.
		int buttonY = panelSize.height - marginBottom - buttonH;
		int buttonW = (int) Math.round(mainSize.getHeight() * 80.0 / 768.0);
		// buttonX is the gap that splits the free width into three equal parts. Example: panel
		// width 500 and button width 80 give (500-160)/3=113, so cancel sits at x=113.
		int buttonX = (panelSize.width - 2 * buttonW) / 3;

		cancelButton = new JButton("取消");
		cancelButton.setFont(font12);
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.setToolTipText("如果取消，将退出系统");
		cancelButton.addActionListener(this);
		cancelButton.setBackground(Color.decode("#FAFAFA"));

		okButton = new JButton("确定");
		okButton.setFont(font12);
		okButton.addActionListener(this);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setBackground(Color.decode("#38A0F4"));
		okButton.setForeground(Color.WHITE);

		body.add(cancelButton, new XYConstraints(buttonX, buttonY, buttonW, buttonH));
		// Moves to the second slot: gap + gap + button width. With the example numbers, OK sits at
		// 113+113+80=306, leaving a gap of 114 on the right after integer rounding.
		buttonX += buttonX + buttonW;
		body.add(okButton, new XYConstraints(buttonX, buttonY, buttonW, buttonH));

		final int marginBottom0 = (int) Math.round(mainSize.getHeight() * 10.0 / 768.0);
		msgLabel = new JLabel();
		msgLabel.setFont(font12);
		int msgH = (int) Math.round(mainSize.getHeight() * 25.0 / 768.0);
		int msgX = marginLeft;
		int msgW = panelSize.width - 2 * msgX;
		// The message line is anchored marginBottom0 above the buttons, so the content area below
		// can stretch into whatever height is left.
		int msgY = buttonY - marginBottom0 - msgH;
		body.add(msgLabel, new XYConstraints(msgX, msgY, msgW, msgH));
		redColor = Color.decode("#FF0000");
		msgLabel.setForeground(msgColor);

		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBackground(body.getBackground());
		int contentX = marginLeft;
		int contentW = panelSize.width - 2 * contentX;
		// The content area fills the space between the description line and the message line.
		int contentH = msgY - contentY;
		body.add(contentPanel, new XYConstraints(contentX, contentY, contentW, contentH));

		Dimension contentSize = new Dimension(contentW, contentH);

		// Both panels are built up front with the same size and fonts; only the server panel is
		// added now, and actionPerformed swaps the client panel in when deploy type 1 is chosen.
		initServerClientPanel(contentSize, fontWidth, font13, font12);
		contentPanel.add(serverPanel, BorderLayout.CENTER);

		initClientPanel(contentSize, fontWidth, font13, font12);
	}

	private void initClientPanel(Dimension contentSize, final int labelWidth, final Font font13, final Font font12) {
		// Built only once; repeated calls keep the existing panel and its fields.
		if (clientPanel != null) {
			return;
		}
		clientPanel = new JPanel(new XYLayout());
		clientPanel.setBackground(contentPanel.getBackground());

		Color desColor = Color.decode("#3F7F5F");
		String des2 = "  本机接入网是局域网还是外网";
		int fontWidth = SwingUtil.getStringFontSize(des2, font12).width;
		// Three columns per row: label, input, description. The input width is whatever the label
		// and this panel's longest description leave over.
		int textWidth = contentSize.width - fontWidth - labelWidth;

		int h = (int) Math.round(mainSize.getHeight() * 30.0 / 768.0);
		// Four rows with five equal gaps. Example: content height 200 and row height 30 give
		// (200-120)/5=16 pixels above each row and below the last.
		int maginTop = (contentSize.height - 4 * h) / 5;

		int x = 0;
		int y = maginTop;
		int w = labelWidth;
		netModeHostLabel = new JLabel("连接网络模式：");
		netModeHostLabel.setFont(font13);
		clientPanel.add(netModeHostLabel, new XYConstraints(x, y, w, h));

		Vector<ComboBoxEntry<Integer>> netModes = new Vector<>();
		netModes.add(new ComboBoxEntry<Integer>(1, "局域网模式"));
		netModes.add(new ComboBoxEntry<Integer>(2, "互联网模式"));

		netModeSelect = new JComboBox<>(netModes);
		netModeSelect.setBackground(Color.WHITE);
		netModeSelect.setFont(font13);
		netModeSelect.setSelectedIndex(0);
		netModeSelect.addActionListener(this);

		x += w;
		w = textWidth;
		clientPanel.add(netModeSelect, new XYConstraints(x, y, w, h));

		netModeHostDes = new JLabel();
		netModeHostDes.setFont(font12);
		netModeHostDes.setForeground(desColor);
		netModeHostDes.setText(des2);
		x += w;
		w = fontWidth;
		clientPanel.add(netModeHostDes, new XYConstraints(x, y, w, h));

		y += h + maginTop;
		w = labelWidth;
		x = 0;
		connectServerHostLabel = new JLabel("车场服务器IP：");
		connectServerHostLabel.setFont(font13);
		clientPanel.add(connectServerHostLabel, new XYConstraints(x, y, w, h));

		connectServerHostText = new JTextField();
		connectServerHostText.setFont(font13);
		x += w;
		w = textWidth;
		clientPanel.add(connectServerHostText, new XYConstraints(x, y, w, h));

		connectServerHostDes = new JLabel();
		connectServerHostDes.setFont(font12);
		connectServerHostDes.setForeground(desColor);
		connectServerHostDes.setText("  局域网车场服务器IP地址");
		x += w;
		w = fontWidth;
		clientPanel.add(connectServerHostDes, new XYConstraints(x, y, w, h));

		y += h + maginTop;
		w = labelWidth;
		x = 0;
		connectServerPortLabel = new JLabel("服务器端口号：");
		connectServerPortLabel.setFont(font13);
		clientPanel.add(connectServerPortLabel, new XYConstraints(x, y, w, h));

		connectServerPortText = new JTextField("80");
		connectServerPortText.setFont(font13);
		x += w;
		w = textWidth;
		clientPanel.add(connectServerPortText, new XYConstraints(x, y, w, h));

		connectServerPortDes = new JLabel();
		connectServerPortDes.setFont(font12);
		connectServerPortDes.setForeground(desColor);
		connectServerPortDes.setText("  局域网车场服务器端口号");
		x += w;
		w = fontWidth;
		clientPanel.add(connectServerPortDes, new XYConstraints(x, y, w, h));

		y += h + maginTop;
		w = labelWidth;
		x = 0;
		clientHostLabel = new JLabel("本机IP：");
		clientHostLabel.setFont(font13);
		clientPanel.add(clientHostLabel, new XYConstraints(x, y, w, h));
		x += w;
		w = contentSize.width - x;
		String ipV;
		// Shows the local IPv4 set as its toString form, a bracketed comma list; an empty or null
		// set shows a placeholder telling the user no OS IP is set.
		Set<String> ipset = ServiceUtil.getServiceContext().getLocalIpv4(true);
		if (ipset != null && !ipset.isEmpty()) {
			ipV = ipset.toString();
		} else {
			ipV = "未设置操作系统IP";
		}
		clientHostText = new JLabel(ipV);
		clientHostText.setFont(font13);
		clientPanel.add(clientHostText, new XYConstraints(x, y, w, h));
	}

	private void initServerClientPanel(Dimension contentSize, final int labelWidth, final Font font13,
			final Font font12) {
		// Built only once, like the client panel.
		if (serverPanel != null) {
			return;
		}
		serverPanel = new JPanel(new XYLayout());
		serverPanel.setBackground(contentPanel.getBackground());

		Color desColor = Color.decode("#3F7F5F");
		String des2 = "  局域网IP必须是静态IP,以后不要随便更改";
		int fontWidth = SwingUtil.getStringFontSize(des2, font12).width;
		int textWidth = contentSize.width - fontWidth - labelWidth;

		int h = (int) Math.round(mainSize.getHeight() * 30.0 / 768.0);
		// Five rows with six equal gaps, worked out the same way as the client panel.
		int maginTop = (contentSize.height - 5 * h) / 6;

		int x = 0;
		int y = maginTop;
		int w = labelWidth;
		localIPLabel = new JLabel("本机局域网IP：");
		localIPLabel.setFont(font13);
		serverPanel.add(localIPLabel, new XYConstraints(x, y, w, h));

		// An empty or null IP set leaves the combo empty, which later makes the OK handler stop
		// with a message asking for a static IP.
		Set<String> ipset = ServiceUtil.getServiceContext().getLocalIpv4(true);
		Vector<String> ips = new Vector<>();
		if (ipset != null && !ipset.isEmpty()) {
			ips.addAll(ipset);
		}
		localIPBox = new JComboBox<>(ips);
		localIPBox.setBackground(Color.WHITE);
		localIPBox.setFont(font13);

		x += w;
		w = textWidth;
		serverPanel.add(localIPBox, new XYConstraints(x, y, w, h));

		localIPDes = new JLabel();
		localIPDes.setFont(font12);
		// The description turns red and asks the user to set an IP when no local address was
		// found.
		if (ipset != null && !ipset.isEmpty()) {
			localIPDes.setForeground(desColor);
			localIPDes.setText("  必须是静态IP,且以后不要随意更改");
		} else {
			localIPDes.setForeground(Color.RED);
			localIPDes.setText("  本电脑未设IP,请先设置电脑IP");
		}

		x += w;
		w = fontWidth;
		serverPanel.add(localIPDes, new XYConstraints(x, y, w, h));

		y += h + maginTop;
		w = labelWidth;
		x = 0;
		localPortLabel = new JLabel("服务器端口号：");
		localPortLabel.setFont(font13);
		serverPanel.add(localPortLabel, new XYConstraints(x, y, w, h));

		localPortText = new JTextField("80");
		localPortText.setFont(font13);
		x += w;
		w = textWidth;
		serverPanel.add(localPortText, new XYConstraints(x, y, w, h));

		localPortDes = new JLabel();
		localPortDes.setFont(font12);
		localPortDes.setForeground(desColor);
		localPortDes.setText("  用于服务器通信服务端口");
		x += w;
		w = fontWidth;
		serverPanel.add(localPortDes, new XYConstraints(x, y, w, h));

		y += h + maginTop;
		w = labelWidth;
		x = 0;
		carparkNameLabel = new JLabel("停车场名称：");
		carparkNameLabel.setFont(font13);
		serverPanel.add(carparkNameLabel, new XYConstraints(x, y, w, h));

		carparkNameText = new JTextField();
		carparkNameText.setFont(font13);
		x += w;
		w = textWidth;
		serverPanel.add(carparkNameText, new XYConstraints(x, y, w, h));

		carparkNameDes = new JLabel();
		carparkNameDes.setFont(font12);
		carparkNameDes.setForeground(desColor);
		carparkNameDes.setText("  比如幸福家园，南岭科技园等");
		x += w;
		w = fontWidth;
		serverPanel.add(carparkNameDes, new XYConstraints(x, y, w, h));

		y += h + maginTop;
		w = labelWidth;
		x = 0;
		serverNameLabel = new JLabel("岗亭服务器名：");
		serverNameLabel.setFont(font13);
		serverPanel.add(serverNameLabel, new XYConstraints(x, y, w, h));

		serverNameText = new JTextField("大门岗服务器");
		serverNameText.setFont(font13);
		x += w;
		w = textWidth;

		serverPanel.add(serverNameText, new XYConstraints(x, y, w, h));
		serverNameDes = new JLabel();
		serverNameDes.setFont(font12);
		serverNameDes.setForeground(desColor);
		serverNameDes.setText("  为此电脑任意命个名");
		x += w;
		w = fontWidth;
		serverPanel.add(serverNameDes, new XYConstraints(x, y, w, h));

		y += h + maginTop;
		w = labelWidth;
		x = 0;
		defaultEqLabel = new JLabel("默认设备系列：");
		defaultEqLabel.setFont(font13);
		serverPanel.add(defaultEqLabel, new XYConstraints(x, y, w, h));

		// Decides which product series to offer. The show.select.eqtypes config lists names
		// separated by commas; names are trimmed, and blanks and names unknown to ProductDrivers
		// are dropped. Example: "A, B,Z" with known products A, B and D (D the default) gives A,
		// B, then D appended, and Z is ignored.
		Map<String, ProductDrivers.DriverName[]> pvMap = ProductDrivers.getProductDriverMap();
		Map<String, ProductDrivers.DriverName[]> selectMap = new LinkedHashMap<>();
		// 产品显示配置
		String selectNames = ServiceUtil.getServiceContext().getConfig().getProperty("show.select.eqtypes");
		if (selectNames != null && selectNames.length() > 0) {
			String[] nameParts = selectNames.split(",");
			for (String name : nameParts) {
				name = name.trim();
				if (name.length() > 0 && pvMap.containsKey(name)) {
					selectMap.put(name, pvMap.get(name));
				}
			}
		}
		// With no usable filter every known product is shown; with a filter, the default product
		// is still added so it can be chosen.
		if (selectMap.isEmpty()) {
			selectMap.putAll(pvMap);
		} else {// 确保默认的产品系列一定加入进去
			String defaultV = ProductDrivers.getDefaultProductName();
			if (defaultV != null && !selectMap.containsKey(defaultV) && pvMap.containsKey(defaultV)) {
				selectMap.put(defaultV, pvMap.get(defaultV));
			}
		}

		Vector<ComboBoxEntry<String>> defaultEqs = new Vector<>();
		// Blank first entry: nothing is preselected unless default_eq_driver matches, and the OK
		// handler rejects the blank key.
		defaultEqs.add(new ComboBoxEntry<String>("", ""));
		for (String eqName : selectMap.keySet()) {
			// Shown text is the "<name>.alias" config value, falling back to the product name when
			// that is absent or empty.
			String alias = ServiceUtil.getServiceContext().getConfig().getProperty(eqName + ".alias", eqName);
			String displayName;
			if (alias != null && alias.length() > 0) {
				displayName = alias;
			} else {
				displayName = eqName;
			}
			defaultEqs.add(new ComboBoxEntry<String>(eqName, displayName + " 设备系列"));
		}
		int defaultSelectEqIndex = -1;
		// Preselects the entry whose key equals the trimmed default_eq_driver config value; if
		// there is no match the blank entry stays selected.
		String default_eq_driver = ServiceUtil.getServiceContext().getConfig().getProperty("default_eq_driver");
		if (default_eq_driver != null && default_eq_driver.length() > 0) {
			default_eq_driver = default_eq_driver.trim();
			for (int i = 0; i < defaultEqs.size(); i++) {
				if (default_eq_driver.equals(defaultEqs.get(i).getKey())) {
					defaultSelectEqIndex = i;
					break;
				}
			}
		}
		defaultEqelect = new JComboBox<>(defaultEqs);
		defaultEqelect.setBackground(Color.WHITE);
		defaultEqelect.setFont(font13);
		defaultEqelect.setToolTipText("新增通道时候，默认添加的设备类型与驱动，方便配置使用");
		if (defaultSelectEqIndex != -1) {
			defaultEqelect.setSelectedIndex(defaultSelectEqIndex);
		}
		x += w;
		w = textWidth;
		serverPanel.add(defaultEqelect, new XYConstraints(x, y, w, h));

		defaultEqDes = new JLabel();
		defaultEqDes.setFont(font12);
		defaultEqDes.setForeground(desColor);
		defaultEqDes.setText("  默认新增的设备系列与驱动");
		defaultEqDes.setToolTipText("新增通道时候，默认添加的设备类型与驱动，方便配置使用");
		x += w;
		w = fontWidth;
		serverPanel.add(defaultEqDes, new XYConstraints(x, y, w, h));
	}

	/**
	 * Maps the selected deploy type key to its description line; an unknown key clears the text.
	 */
	private void setDeployTypeDes() {
		ComboBoxEntry<?> selectedEntry = (ComboBoxEntry<?>) deployTypeSelect.getSelectedItem();
		int deployType = (Integer) selectedEntry.getKey();
		String msg;
		if (deployType == 3) {
			msg = "本机即做为管理服务器，同时管理通道，一般安装在岗亭电脑上。";
		} else if (deployType == 2) {
			msg = "本机做为管理服务器，一般安装在管理处电脑上，主要给管理处人员使用。";
		} else if (deployType == 1) {
			msg = "本机做为岗亭客户端，一般安装在岗亭电脑上，主要给岗亭值班人员使用。";
		} else {
			msg = "";
		}
		deployTypeDesLabel.setText(msg);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == deployTypeSelect) {
			setDeployTypeDes();
			ComboBoxEntry<?> entry = (ComboBoxEntry<?>) deployTypeSelect.getSelectedItem();
			int deployType = (Integer) entry.getKey();
			// contentPanel only ever holds one child at index 0, the panel currently shown.
			Component currentComponent = contentPanel.getComponent(0);
			if (deployType == 3 || deployType == 2) {
				String v = serverNameText.getText();

				// The server name is only replaced while it still equals one of the two defaults.
				// Example: the default booth-server name becomes the management-office name when
				// type 2 is picked, but a name the user typed survives the switch.
				boolean nochaged = "大门岗服务器".equals(v) || "管理处服务器".equals(v);
				if (deployType == 3) {
					serverNameLabel.setText("岗亭服务器名：");
					if (nochaged) {
						serverNameText.setText("大门岗服务器");
					}
				} else {// 管理服务器
					serverNameLabel.setText("车场服务器名：");
					if (nochaged) {
						serverNameText.setText("管理处服务器");
					}
				}

				// Swaps panels only when the wrong one is showing; updateUI refreshes the
				// container after the swap.
				if (currentComponent != serverPanel) {
					contentPanel.remove(0);
					contentPanel.add(serverPanel, BorderLayout.CENTER);
					contentPanel.updateUI();
				}
			} else {// 岗亭客户端
				clientHostLabel.setText("本机IP地址：");
				// Re-reads the local IPs each time the client type is chosen, so an address set
				// after the dialog opened is picked up.
				Set<String> ipset = ServiceUtil.getServiceContext().getLocalIpv4(false);
				if (ipset == null || ipset.isEmpty()) {
					clientHostText.setText("本机未设置IP");
				} else {
					clientHostText.setText(ipset.toString());
				}
				if (currentComponent != clientPanel) {
					contentPanel.remove(0);
					contentPanel.add(clientPanel, BorderLayout.CENTER);
					contentPanel.updateUI();
				}
			}
		} else if (netModeSelect != null && source == netModeSelect) {
			ComboBoxEntry<?> netModeEntry = (ComboBoxEntry<?>) netModeSelect.getSelectedItem();
			int netMode = (Integer) netModeEntry.getKey();
			if (netMode == 2) {// 互联网模式
				String labelTxt1 = "云端主机ID：";
				// Fields are reset only on a real mode change, detected through the host label's
				// text, so reselecting the same mode keeps typed values. Going back to LAN
				// restores the port default "80".
				if (!labelTxt1.equals(connectServerHostLabel.getText())) {
					connectServerHostLabel.setText(labelTxt1);
					connectServerHostText.setText("");
					connectServerHostDes.setText("  云端为此主机分配的ID");
					connectServerPortLabel.setText("云端通信秘钥：");
					connectServerPortText.setText("");
					connectServerPortDes.setText(" 云端分配的停车场通信秘钥");
				}
			} else {
				String labelTxt1 = "车场服务器IP：";
				if (!labelTxt1.equals(connectServerHostLabel.getText())) {
					connectServerHostLabel.setText(labelTxt1);
					connectServerHostText.setText("");
					connectServerHostDes.setText("  局域网车场服务器IP地址");
					connectServerPortLabel.setText("服务器端口号：");
					connectServerPortText.setText("80");
					connectServerPortDes.setText("  局域网车场服务器端口号");
				}
			}
		} else if (source == cancelButton) {
			// The confirm button runs the Runnable; dispose sits in try and setResult(null) in
			// finally, so the caller's future completes even if dispose throws.
			MacOptionDialog.showConfirmDialog(DeploySetupDialog.this, "放弃安装", "您确定要放弃本次安装吗？", null, "取消",
					new Runnable() {
						@Override
						public void run() {
							try {
								DeploySetupDialog.this.dispose();
							} finally {
								localConfigFuture.setResult(null);
							}
						}
					}, "确定", Color.WHITE);
		} else if (source == okButton) {
			ComboBoxEntry<?> entry = (ComboBoxEntry<?>) deployTypeSelect.getSelectedItem();
			int deployType = (Integer) entry.getKey();

			// Clicks are ignored while a background step has the button disabled.
			if (!okButton.isEnabled()) {
				return;
			}
			if (deployType == 3 || deployType == 2) {
				// Server validation stops at the first failure with a red message: local IP, then
				// port, then carpark name, then server name, then device series. Port example: "0"
				// or "70000" fail the 1 to 65535 range check, and "8o" fails parsing.
				String ip = (String) localIPBox.getSelectedItem();
				if (ip == null || ip.length() == 0) {
					msgLabel.setForeground(redColor);
					msgLabel.setText("请先设定电脑的静态IP,然后再进行安装");
					return;
				}
				String portStr = localPortText.getText();
				if (portStr == null || (portStr = portStr.trim()).length() == 0) {
					msgLabel.setForeground(redColor);
					msgLabel.setText("请输入端口号");
					return;
				}
				int port;
				try {
					port = Integer.parseInt(portStr);
					if (port < 1 || port > 65535) {
						msgLabel.setForeground(redColor);
						msgLabel.setText("端口必须是在1-65535之间");
						return;
					}
				} catch (Exception ex) {
					msgLabel.setForeground(redColor);
					msgLabel.setText("端口必须是数字");
					return;
				}
				String carparkName = carparkNameText.getText();
				if (carparkName == null || (carparkName = carparkName.trim()).length() == 0) {
					msgLabel.setForeground(redColor);
					msgLabel.setText("请输入车场名称");
					return;
				}
				String serverName = serverNameText.getText();
				if (serverName == null || (serverName = serverName.trim()).length() == 0) {
					msgLabel.setForeground(redColor);
					msgLabel.setText("请输入" + (deployType == 3 ? "岗亭服务器" : "车场服务器") + "的名称");
					return;
				}
				ComboBoxEntry<?> deEQ = (ComboBoxEntry<?>) defaultEqelect.getSelectedItem();
				String deEQName = (String) deEQ.getKey();
				if (deEQName == null || deEQName.length() == 0) {
					msgLabel.setForeground(redColor);
					msgLabel.setText("请选择默认设备系列，方便初始化默认的设备");
					return;
				}

				// On Windows the port is checked against ports already in use. If the scan throws,
				// the check is skipped and the flow goes on to the confirmation dialog.
				if (OSUtil.isWindows()) {// WINDOWS系统
					msgLabel.setForeground(msgColor);
					msgLabel.setText("正在检测端口" + portStr + "是否被占用。");
					try {
						HashMap<Integer, Integer> portMap = WindowsPostgres.findPorts();
						// An occupied port gets a suggestion: the first port from 8899 to 9999
						// missing from the map. Example: if 8899 is taken and 8900 is free, 8900
						// is suggested; if all are taken, no suggestion is shown.
						if (portMap.get(port) != null) {
							int avport = -1;
							for (int i = 8899; i < 10000; i++) {
								if (portMap.get(i) == null) {
									avport = i;
									break;
								}
							}
							msgLabel.setForeground(redColor);
							msgLabel.setText("端口" + port + "已被其他程序占用"
									+ (avport != -1 ? "，可以使用：" + avport : "") + " 建议不要大于10000");
							return;
						} else {
							msgLabel.setText("端口" + portStr + "可用。");
						}
					} catch (Exception ex) {

					}
				}

				// The confirmation warns that a server deployment cannot later be turned into a
				// booth client; only the confirm button leads to doServerConfirm.
				StringBuilder sbr = new StringBuilder(128);
				sbr.append("您确定要将系统部署成服务器吗？\n部署后不可再更改成岗亭客户端。\n");
				sbr.append("用于局域网IP：").append(ip);

				MacOptionDialog.showConfirmDialog(DeploySetupDialog.this, "信息确认", sbr.toString(), null, "取消",
						new Runnable() {
							@Override
							public void run() {
								doServerConfirm();
							}
						}, "确定", Color.WHITE);
			} else {// 岗亭客户端
				// Client installs branch on the net mode: key 2 uses the cloud, any other key uses
				// a LAN server.
				ComboBoxEntry<?> netModeEntry = (ComboBoxEntry<?>) netModeSelect.getSelectedItem();
				int netMode = (Integer) netModeEntry.getKey();
				if (netMode == 2) {
					doWanClientInstall();
				} else {
					doLanClientInstall();
				}
			}
		}
	}

	/**
	 * First step of the internet client install: checks the entered host ID and key with the
	 * cloud, then asks the user to confirm the host and carpark the cloud reports before any
	 * configuration is fetched.
	 */
	private void doWanClientInstall() {
		String cloudHostId = connectServerHostText.getText();
		if (cloudHostId == null || (cloudHostId = cloudHostId.trim()).length() == 0) {
			msgLabel.setForeground(redColor);
			msgLabel.setText("请输入云端主机ID!");
			return;
		}
		String cloudSignKey = connectServerPortText.getText();
		if (cloudSignKey == null || (cloudSignKey = cloudSignKey.trim()).length() == 0) {
			msgLabel.setForeground(redColor);
			msgLabel.setText("请输入云端通信秘钥!");
			return;
		}
		msgLabel.setForeground(msgColor);
		msgLabel.setText("正在连接云端服务器...");
		// Input controls stay disabled until the worker's UI callback runs, which also blocks a
		// second OK click.
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		this.netModeSelect.setEnabled(false);
		this.connectServerHostText.setEnabled(false);
		this.connectServerPortText.setEnabled(false);
		this.deployTypeSelect.setEnabled(false);

		final String cloudSignKey0 = cloudSignKey;
		final String cloudHostId0 = cloudHostId;
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			// Result key "SUCCESS" means the value is the cloud's response map; any other key
			// carries a message string as the value.
			KeyValueEntry<String, Object> result = null;

			@Override
			public void run() {
				try {
					// Gives the whole check a 20000 ms budget; progress messages are written to
					// msgLabel along the way.
					this.result = DeploySetupDialog.validateCloudHostId0(cloudHostId0, cloudSignKey0, 20000,
							msgLabel);
				} catch (Throwable ex) {
					result = new KeyValueEntry<>("CONNECT_ERROR", "连接云端异常");
				} finally {
					// A thrown error or a null result both become CONNECT_ERROR, and the finally
					// block always posts the UI update, so the controls are re-enabled on every
					// outcome.
					if (result == null) {
						result = new KeyValueEntry<>("CONNECT_ERROR", "连接云端失败");
					}
					final KeyValueEntry<String, Object> resultEntry = result;
					SwingUtil.invokeLater(new Runnable() {

						@Override
						public void run() {
							cancelButton.setEnabled(true);
							okButton.setEnabled(true);
							netModeSelect.setEnabled(true);
							connectServerHostText.setEnabled(true);
							connectServerPortText.setEnabled(true);
							deployTypeSelect.setEnabled(true);
							if ("SUCCESS".equals(resultEntry.getKey())) {
								msgLabel.setText("软件部署确认");
								// The value is the cloud response map, from which the carpark
								// name, host name and deploy type are read.
								Map<String, Object> vmap = (Map<String, Object>) resultEntry.getValue();
								String carparkName = (String) vmap.get("carparkName");
								final String hostName = (String) vmap.get("hostName");
								MacOptionDialog.showConfirmDialog(DeploySetupDialog.this, "软件部署确认",
										"您确定将本机软件部署成：" + hostName + "\n\n所属车场：" + carparkName, new Runnable() {
											public void run() {
												msgLabel.setForeground(msgColor);
												msgLabel.setText("您放弃了将软件部署成：" + hostName + "【" + carparkName + "】");
											}
										}, "取消", new Runnable() {
											public void run() {
												// The cloud's carpark_deploy_type picks the path:
												// "1" fetches the full configuration from the cloud
												// (doWanClientInstall1); any other value fetches it
												// from the carpark server over UDP
												// (doWanClientInstall0).
												String carparkDeployType = (String) vmap.get("carpark_deploy_type");
												if (carparkDeployType != null
														&& String.valueOf(1).equals(carparkDeployType)) {
													doWanClientInstall1(cloudHostId0, cloudSignKey0, vmap);
												} else {
													doWanClientInstall0(cloudHostId0, cloudSignKey0, vmap);
												}
											}
										}, "确认", Color.WHITE);
							} else {
								msgLabel.setForeground(redColor);
								msgLabel.setText((String) resultEntry.getValue());
							}
						}
					});
				}
			}
		});

	}

	/**
	 * Internet install where the cloud holds the configuration: fetches it, checks it, completes
	 * derived fields and saves it through doInstanllClient9 on the same worker thread.
	 */
	private void doWanClientInstall1(final String cloudHostId, final String cloudSignKey,
			final Map<String, Object> vmap) {
		msgLabel.setForeground(msgColor);
		msgLabel.setText("正在连接云端获取配置信息...");
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		this.netModeSelect.setEnabled(false);
		this.connectServerHostText.setEnabled(false);
		this.connectServerPortText.setEnabled(false);
		this.deployTypeSelect.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				// 15000 ms budget; getCloudDeployConfig raises any read timeout below 8000 ms to
				// 8000.
				KeyValueEntry<String, Object> entry = getCloudDeployConfig(cloudHostId, cloudSignKey, 15000);
				if (!"SUCCESS".equals(entry.getKey())) {
					showErrorMsg9("获取配置信息失败！" + entry.getValue());
					return;
				}
				CarparkClientDeploy carparkClientDeploy = (CarparkClientDeploy) entry.getValue();
				// Rejects configurations missing the carpark, the host list, the host number,
				// either cloud signing key, the LAN key or the cloud carpark ID. The reported
				// cloud host ID must equal the one the user typed.
				if (carparkClientDeploy.getCarpark() == null || carparkClientDeploy.getHostList() == null
						|| carparkClientDeploy.getHostList().isEmpty()
						|| carparkClientDeploy.getHost_no() == null || carparkClientDeploy.getHost_no().length() == 0
						|| carparkClientDeploy.getCloud_carpark_sign_key() == null
						|| carparkClientDeploy.getCloud_carpark_sign_key().length() == 0
						|| carparkClientDeploy.getCloud_host_id() == null
						|| !carparkClientDeploy.getCloud_host_id().equals(cloudHostId)
						|| carparkClientDeploy.getCarpark().getCloud_carpark_id() == null
						|| carparkClientDeploy.getCarpark().getCloud_carpark_id().length() == 0
						|| carparkClientDeploy.getCarpark().getLan_sign_key() == null
						|| carparkClientDeploy.getCarpark().getLan_sign_key().length() == 0
						|| carparkClientDeploy.getCarpark().getCloud_carpark_sign_key() == null
						|| carparkClientDeploy.getCarpark().getCloud_carpark_sign_key().length() == 0
						) {
					showErrorMsg9("获取配置信息失败！缺少关键配置信息");
					return;
				}
				
				// Fills in a missing data_sign with the MD5 of org ID, LAN key, license auth key
				// and license ID joined by fixed separators, the same formula doServerConfirm uses
				// for a new carpark.
				if(carparkClientDeploy.getCarpark().getData_sign()==null||carparkClientDeploy.getCarpark().getData_sign().length()==0) {
					ProductLicense license = ProductLicense.read();
					String signData = license.getOrg_id() + "@#$"
							+ carparkClientDeploy.getCarpark().getLan_sign_key() 
							+ "!-_+" + license.getAuth_sign_key() + "!-_+"
							+license.getId() ;
					carparkClientDeploy.getCarpark().setData_sign(CryptoUtil.MD5Encode(signData));
				}

				CarparkHost installHost = null;
				// The host to install as is the first host whose host_no equals the deployment's
				// host_no.
				for (CarparkHost host : carparkClientDeploy.getHostList()) {
					if (host.getHost_no().equals(carparkClientDeploy.getHost_no())) {
						installHost = host;
						break;
					}
				}
				if (installHost == null) {
					showErrorMsg9("获取配置信息失败！缺少安装主机配置");// 当前车场下找不到本机配置
					return;
				}
				
				try {
					// The carpark's cloud key is encrypted with the common key before it is
					// stored; a failure here aborts the install with an error message.
					Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
					String cloud_carpark_sign_key1 =  CryptoUtil.encrypt(carparkClientDeploy.getCarpark().getCloud_carpark_sign_key(), "UTF-8", key, key.getAlgorithm());
					carparkClientDeploy.getCarpark().setCloud_carpark_sign_key(cloud_carpark_sign_key1);//本地秘钥加密
				}catch(Exception ex) {
					showErrorMsg9("加密错误");
					return;
				}
				// Installs against the cloud domain on port 80 and passes the deployment's own
				// cloud host ID, key, org, deploy type and host type, which doInstanllClient9
				// copies into the local config.
				doInstanllClient9(ServiceUtil.getCloudDomain(), 80, installHost, carparkClientDeploy,
						carparkClientDeploy.getCloud_host_id(),
						carparkClientDeploy.getCloud_carpark_sign_key(),
						carparkClientDeploy.getOrg_id(),carparkClientDeploy.getCarpark_deploy_type(),
						carparkClientDeploy.getHost_type());
			}
		});

	}

	/**
	 * Internet install where the carpark server holds the configuration: opens a UDP peer session
	 * through the cloud, fetches BasicConfigVo over it and saves it.
	 */
	private void doWanClientInstall0(final String cloudHostId, final String cloudSignKey,
			final Map<String, Object> vmap) {
		msgLabel.setForeground(msgColor);
		msgLabel.setText("正在连接远程停车场服务器...");
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		this.netModeSelect.setEnabled(false);
		this.connectServerHostText.setEnabled(false);
		this.connectServerPortText.setEnabled(false);
		this.deployTypeSelect.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			@Override
			@SuppressWarnings("resource")
			public void run() {
				Throwable ex = null;
				CarparkUdpConnSession connsession = null;
				BasicConfigVo basicConfigVo = null;
				try {
					CarparkUdpP2pConnector conn = new CarparkUdpP2pConnector(cloudHostId, cloudSignKey);
					// Connect budget 15000 ms; get waits 16 s, a second of slack so that the
					// connector's own timeout can finish the future first.
					OperationFuture<CarparkUdpConnSession> connectFuture = conn.connect(15000);
					try {
						connsession = connectFuture.get(16, TimeUnit.SECONDS);
					} catch (Throwable ex1) {
						// When the future finished with its own exception, that is kept instead of
						// the get failure, so the user sees the connector's reason.
						if (connectFuture.isDone() && connectFuture.getException() != null) {
							ex = connectFuture.getException();
						}
						if (ex == null) {
							ex = ex1;
						}
					}
				} catch (Exception ex1) {
					ex = ex1;
				}
				// No session and no exception means nothing answered, which is reported as a
				// connection timeout.
				if (ex == null && connsession == null) {
					ex = new TimeoutException("连接超时");
				}
				if (connsession != null) {// 连接成功
					showMessage("成功连接停车场服务器！正在获取部署配置...", msgLabel, null);
					// 10000 ms for the request and 11 s for get, again leaving a second for the
					// request's own timeout.
					OperationFuture<BasicConfigVo> configFuture = obtianSeverBasicConfigVoFromUdp(connsession, 10000);
					try {
						basicConfigVo = configFuture.get(11, TimeUnit.SECONDS);
					} catch (Exception ex1) {
						if (configFuture.isDone() && configFuture.getException() != null) {
							ex = configFuture.getException();
						}
						if (ex == null) {
							ex = ex1;
						}
					}
					if (basicConfigVo == null) {
						ex = new TimeoutException("获取部署配置信息超时");
					}
				} else {
					if (ex == null) {
						ex = new TimeoutException("连接超时");
					}
				}
				// The error text names the failed stage, connecting or fetching, and appends the
				// exception message when there is one.
				if (basicConfigVo == null || connsession == null) {// 连接错误
					String errMsg;
					if (connsession == null) {
						errMsg = "连接停车场服务器失败！";
						if (ex != null) {
							String dr = ex.getMessage();
							if (dr != null && dr.length() > 0) {
								errMsg += dr;
							}
						}
					} else {
						errMsg = "获取配置信息失败！";
						if (ex != null) {
							String dr = ex.getMessage();
							if (dr != null && dr.length() > 0) {
								errMsg += dr;
							}
						}
					}
					showErrorMsg9(errMsg);
					return;
				}

				showMessage("获取部署配置成功，正在写入配置", msgLabel, null);

				CarparkHost serverHost = null;
				CarparkHost installHost = null;
				// Matches hosts by number: the session's local host number selects the host to
				// install as, and its server host number selects the carpark server. Both must be
				// present.
				if (basicConfigVo.getHostList() != null && !basicConfigVo.getHostList().isEmpty()) {
					for (CarparkHost host1 : basicConfigVo.getHostList()) {
						if (connsession.getLocalHostNo().equals(host1.getHost_no())) {
							installHost = host1;
						} else if (connsession.getCarparkSeverHostNo().equals(host1.getHost_no())) {
							serverHost = host1;
						}
					}
				}
				if (installHost == null) {
					showErrorMsg9("获取配置信息失败！缺少安装主机配置");//当前车场下找不到本机配置
					return;
				}
				if (serverHost == null) {
					showErrorMsg9("获取配置信息失败！缺少服务器主机配置");
					return;
				}
				String serverHostIp = serverHost.getHost_ip();
				Integer serverHttpPort = serverHost.getHost_port();
				// Missing server values fall back to port 80 and a fixed IP before they are
				// written into server_host_port.
				if (serverHttpPort == null) {
					serverHttpPort = 80;
				}
				if (serverHostIp == null) {
					serverHostIp = "192.168.8.1";
				}
				// The session and time are recorded before saving, so getSuccessUdpConnSession and
				// getSuccessUdpMills are set once a configuration has been fetched, whatever the
				// save outcome.
				successUdpConnSession = connsession;
				successUdpMills = ServiceUtil.getServiceContext().currentTimeMillis();
				// No cloud org or deploy type is passed on this path: org 0, deploy type 0 and
				// host type 1.
				doInstanllClient9(serverHostIp, serverHttpPort, installHost, basicConfigVo, cloudHostId, cloudSignKey,
						0,0,1);
			}
		});
	}

	/**
	 * Shared failure exit for the internet workers: re-enables all six input controls and shows
	 * the message in red.
	 */
	private void showErrorMsg9(final String errMsg) {
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				cancelButton.setEnabled(true);
				okButton.setEnabled(true);
				netModeSelect.setEnabled(true);
				connectServerHostText.setEnabled(true);
				connectServerPortText.setEnabled(true);
				deployTypeSelect.setEnabled(true);
				msgLabel.setForeground(redColor);
				msgLabel.setText(errMsg);
			}
		});
	}

	/**
	 * Asks the carpark server for client install configuration over an existing UDP session. The
	 * returned future completes with the parsed BasicConfigVo, or fails on a send error, a
	 * response timeout, a missing or wrong signature, a failure code or unparseable data.
	 */
	public static OperationFuture<BasicConfigVo> obtianSeverBasicConfigVoFromUdp(final CarparkUdpConnSession connSession,
			final long timeoutMills) {
		final OperationFutureHandler<BasicConfigVo> returnF = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			RequestSender sender = ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory()
					.createUdpRequestSender(connSession);
			sender.setRequestActionName("/CarparkUdpHeatBeatAction");
			// The op header names the request, and the source and destination host numbers come
			// from the session.
			sender.setHeader("op", "obtainInstallClientVo");
			sender.setHeader("srcHostNo", connSession.getLocalHostNo());
			sender.setHeader("destHostNo", connSession.getCarparkSeverHostNo());
			sender.setHeader("tmills", String.valueOf(System.currentTimeMillis()));

			Map<String, String> paramMap = new HashMap<>();
			ProductLicense productLicense = ProductLicense.read();
			String v_org = String.valueOf(productLicense.getOrg_id());
			String v_id = String.valueOf(productLicense.getId());
			String v_mills = String.valueOf(System.currentTimeMillis());
			String v_ver = ServiceUtil.getServiceContext().getVersion();
			paramMap.put("v_org", v_org);
			paramMap.put("v_id", v_id);
			paramMap.put("v_mills", v_mills);
			paramMap.put("v_ver", v_ver);
			// The body is signed with the license auth key. Example: org 7, id 3, millis M and
			// version V give MD5("7&3&M&V&" + authKey).
			paramMap.put("v_sign", CryptoUtil
					.MD5Encode(v_org + "&" + v_id + "&" + v_mills + "&" + v_ver + "&" + productLicense.getAuth_sign_key()));

			sender.setSendData(GsonBuilder.create().toJson(paramMap).getBytes("UTF-8"));
			sender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			// The sign header is computed last, after the body and the rand header are set, and
			// uses the session's carpark sign key.
			sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, connSession.getCarparkSignKey()));
			sender.doRequest(new SendCallback() {
				public void onException(Throwable ex) {
					try {
						ServiceLog.getLog().warn(
								"向停车场服务器远程地址 ：" + connSession.getCarparkServerAddress() + " 发送握手数据失败! " + ex.getMessage());
					} finally {
						returnF.setException(ex);
					}
				}

				// Sending alone completes nothing; the future is completed by the response, by the
				// wait timeout or by onException.
				public void onCompleted() {

				}
			}, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {

					try {
						ServiceLog.getLog().warn("等待停车场服务器远程地址 ：" + connSession.getCarparkServerAddress()
								+ " 响应获取客户端安装必要配置失败! ");
					} finally {
						returnF.setException(new TimeoutException("停车场服务器响应超时"));
					}
				}

				@Override
				public long getWaitTimeoutMills() {
					// The wait for a response uses the caller's timeout.
					return timeoutMills;
				}

				@Override
				public void doReceiver(Receiver receiver, int id) throws Exception {
					// The response signature is checked with the same tool and key before respCode
					// is looked at, so an unsigned or tampered reply fails even with a SUCCESS
					// code.
					String code = receiver.getHeaderValue("respCode");
					String sign = receiver.getHeaderValue("sign");
					if (sign == null || sign.length() == 0) {
						try {
							ServiceLog.getLog().warn("停车场服务器响应的客户端部署配置数据签名");
						} finally {
							returnF.setException(new IOException("响应缺少签名数据"));
						}
					} else {
						String checkSign = HMPNetDataSignTool.getSign(receiver, connSession.getCarparkSignKey());
						if (!sign.equals(checkSign)) {
							try {
								ServiceLog.getLog().warn("停车场服务器响应的客户端部署配置数据校验签名失败");
							} finally {
								returnF.setException(new IOException("响应数据验签失败"));
							}
						} else {
							if ("SUCCESS".equals(code)) {
								// A SUCCESS reply with no body is treated as an error.
								if (receiver.getData() == null || receiver.getData().length == 0
										|| receiver.getDataLength() == 0) {
									returnF.setException(new IOException("车场服务器返回空数据"));
								} else {
									String jsonText;
									BasicConfigVo vbvo;
									try {
										// Only the data slice given by offset and length is
										// decoded as UTF-8 JSON.
										jsonText = new String(receiver.getData(), receiver.getDataOffset(),
												receiver.getDataLength(), "UTF-8");
										vbvo = GsonBuilder.create().fromJson(jsonText, BasicConfigVo.class);
									} catch (Exception ex1) {
										returnF.setException(new IOException("车场服务器返回配置数据格式错误"));
										return;
									}
									returnF.setResult(vbvo);
								}
							} else {
								// For a failure code the server's respMsg goes into the exception
								// text, with a generic fallback.
								String msg = receiver.getHeaderValue("respMsg");
								if (msg == null) {
									msg = "操作失败";
								}
								try {
									ServiceLog.getLog().warn("向停车场服务器请求客户端部署配置数据失败：错误代码： " + code + ", 错误原因：" + msg);
								} finally {
									returnF.setException(new IOException("请求配置信息失败:" + msg));
								}
							}
						}
					}
				}

			});
		} catch (Throwable ex) {
			try {
				ServiceLog.getLog().warn("向停车场服务器远程地址 ：" + connSession.getCarparkServerAddress()
						+ " 请求安装初始化信息失败! " + ex.getMessage());
			} finally {
				returnF.setException(ex);
			}
		}
		return returnF;
	}

	/**
	 * LAN client install: checks the server address, fetches its configuration over HTTP and looks
	 * for a registered booth host whose IP belongs to this machine.
	 */
	private void doLanClientInstall() {
		String serverHostIp = connectServerHostText.getText();
		if (serverHostIp == null || (serverHostIp = serverHostIp.trim()).length() == 0) {
			msgLabel.setForeground(redColor);
			msgLabel.setText("请输入车场服务器IP");
			return;
		}

		String serverHostPort = connectServerPortText.getText();
		int port;
		if (serverHostPort == null || (serverHostPort = serverHostPort.trim()).length() == 0) {
			msgLabel.setForeground(redColor);
			msgLabel.setText("请输入车场服务器端口号");
			return;
		} else {
			// Same port rules as the server path: a number from 1 to 65535.
			try {
				port = Integer.parseInt(serverHostPort);
				if (port < 1 || port > 65535) {
					msgLabel.setForeground(redColor);
					msgLabel.setText("端口必须是在1-65535之间");
					return;
				}
			} catch (Exception ex) {
				msgLabel.setForeground(redColor);
				msgLabel.setText("端口必须是数字");
				return;
			}
		}

		msgLabel.setForeground(msgColor);
		msgLabel.setText("正在尝试连接服务器...");
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		final String serverHost = serverHostIp;
		final int serverPort = port;
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			// Result keys: 1 means a connection or response error, 2 means the server has no LAN
			// booth hosts, 3 means none of them has this machine's IP, 0 means a match was found
			// and must be confirmed.
			KeyValueEntry<Integer, Object> resultEntry = new KeyValueEntry<>();
			CarparkHost marchHost = null;
			BasicConfigVo vo = null;

			@Override
			public void run() {
				try {
					KeyValueEntry<String, BasicConfigVo> kv = obtianSeverBasicConfigVo(serverHost, serverPort);
					if (kv == null || kv.getValue() == null) {// 连接错误

						// A blank error text is replaced by a message naming the server address;
						// otherwise the server's reason is shown.
						if (kv == null || kv.getKey() == null || kv.getKey().length() == 0) {
							resultEntry.setKey(1);
							resultEntry.setValue("无法连接停车场服务器，" + serverHost + ":" + serverPort);
						} else {
							resultEntry.setKey(1);
							resultEntry.setValue(kv.getKey());
						}
					} else {// 连接成功
						vo = kv.getValue();
						List<CarparkHost> allClientHosts = new LinkedList<>();
						Set<String> ipSet = ServiceUtil.getServiceContext().getLocalIpv4(false);
						if (vo.getHostList() != null && !vo.getHostList().isEmpty()) {
							for (CarparkHost h : vo.getHostList()) {
								// Only hosts with host_use 1 and net_mode 1 count as LAN booth
								// clients.
								if (h.getHost_use().intValue() == 1 && h.getNet_mode().intValue() == 1) {// 岗亭客户端,局域网模式
									allClientHosts.add(h);
									// No break here, so if several booth hosts share a local IP
									// the last one in the list wins.
									if (ipSet.contains(h.getHost_ip())) {// 找到了与本机IP一致的IP
										marchHost = h;
									}
								}
							}
						}
						if (allClientHosts.isEmpty()) {// 未找到任何客户端主机
							resultEntry.setKey(2);
							resultEntry.setValue(
									"车场管理系统未添加任何岗亭客户端! \n您可点击【去注册】登录服务器，在【系统设置-基础设置-岗亭/主机设置】中添加一个岗亭主机。注意添加的主机IP与本机操作系统IP一致即可。");
						} else {
							// Code 3 lists every configured booth host as name(ip) separated by
							// Chinese enumeration commas, so the user can register this IP or
							// change the OS IP to one of them.
							if (marchHost == null) {
								resultEntry.setKey(3);
								StringBuilder sbr = new StringBuilder(128);

								for (CarparkHost h : allClientHosts) {
									if (sbr.length() > 0) {
										sbr.append('、');
									}
									sbr.append(h.getHost_name()).append('(').append(h.getHost_ip()).append(')');
								}
								StringBuilder vsbr = new StringBuilder(128);
								vsbr.append("未能在车场服务器配置中找到本机IP对应的主机！\n");
								vsbr.append(
										"您可点击【去注册】登录服务器，在【系统设置-基础设置-岗亭/主机设置】中添加/修改一个岗亭主机，注意添加/修改的主机IP与本机操作系统IP一致即可。\n");
								vsbr.append("当然你也可以将本机操作系统IP更改成以下主机中的一个。");
								vsbr.append("服务器已配置的岗亭主机：").append(sbr.toString());
								resultEntry.setValue(vsbr.toString());
								// Returning inside try still runs the finally block, which posts
								// the result to the UI.
								return;
							}
							resultEntry.setKey(0);
							StringBuilder dr = new StringBuilder(128);
							dr.append("成功在服务器配置中找到\n与本机IP配置一致的岗亭主机：\n").append(marchHost.getHost_name()).append("(")
									.append(marchHost.getHost_ip()).append(")。\n").append("您确定将本机软件部署成：")
									.append(marchHost.getHost_name()).append("吗？").append("\n").append("部署成功后将不可更改。");
							resultEntry.setValue(dr.toString());
						}
					}
				} finally {
					// The UI callback re-enables the buttons. If the worker threw before any key
					// was set, nothing else is shown.
					final CarparkHost marchHost0 = marchHost;
					final BasicConfigVo configVo = vo;
					SwingUtil.invokeLater(new Runnable() {

						@Override
						public void run() {
							cancelButton.setEnabled(true);
							okButton.setEnabled(true);
							if (resultEntry.getKey() != null) {
								if (resultEntry.getKey().intValue() == 1) {// 连接错误
									msgLabel.setForeground(redColor);
									msgLabel.setText((String) resultEntry.getValue());
								} else if (resultEntry.getKey().intValue() == 2
										|| resultEntry.getKey().intValue() == 3) {// 本机IP未注册
									msgLabel.setForeground(redColor);
									msgLabel.setText("本机IP未在服务器中注册！");
									MacOptionDialog.showConfirmDialog(DeploySetupDialog.this, "本机IP未注册",
											(String) resultEntry.getValue(), null, "取消", new Runnable() {

												protected String getUrl() {
													// Web page URL on the server; the port is appended
													// only when it is not 80. Example: port 8080 adds
													// ":8080" after the host, port 80 adds nothing.
													StringBuilder url = new StringBuilder(128).append("http://")
															.append(serverHost);
													if (serverPort != 80) {
														url.append(':').append(serverPort);
													}
													url.append("/manage/showCarparkHost.action");
													return url.toString();
												}

												protected String getLogoutUrl() {
													StringBuilder url = new StringBuilder(128).append("http://")
															.append(serverHost);
													if (serverPort != 80) {
														url.append(':').append(serverPort);
													}
													url.append("/manage/login/logout.action");
													return url.toString();
												}

												@Override
												public void run() {// 浏览器登录
													ServiceUtil.getServiceContext().getBrowserProcess()
															.openUrl(this.getUrl(), this.getLogoutUrl());
													msgLabel.setForeground(msgColor);
													msgLabel.setText("如果已经在管理系统注册，请重新点击确定");
												}
											}, "去注册", Color.WHITE);
								} else if (resultEntry.getKey().intValue() == 0) {// 需要确认部署
									msgLabel.setForeground(msgColor);
									msgLabel.setText("请确认您是否需要将软件部署成：" + marchHost0.getHost_name());
									MacOptionDialog.showConfirmDialog(DeploySetupDialog.this, "软件部署确认",
											(String) resultEntry.getValue(), new Runnable() {
												public void run() {

													msgLabel.setForeground(msgColor);
													msgLabel.setText("您放弃了将软件部署成：" + marchHost0.getHost_name());
												}
											}, "取消", new Runnable() {
												public void run() {
													doInstanllClient(serverHost, serverPort, marchHost0, configVo);
												}
											}, "确认", Color.WHITE);

								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Saves a fetched client configuration: replaces the local carpark, local config and host rows
	 * (and roles and users when supplied) in one transaction, deletes old sync record files, then
	 * completes the dialog. It runs on the calling thread, which is a worker thread on every shown
	 * path.
	 */
	private void doInstanllClient9(final String serverHost, final int serverPort, final CarparkHost installHost,
			final BasicConfigVo vo,final String cloud_host_id,
			final String cloud_carpark_sign_key,final int orgId,final int carparkDeployType,final int host_type) {
		Throwable failure = null;
		CarparkInitEntry initEntryResult = null;
		try {
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SqlSession session = commonDaoService.openSqlSession();
			try {
				/*
				 * 系统序列前缀，从2019年1月1号开始计算这里采用【2019年1月1号 距离当前时间的秒】数
				 */
				Calendar calendar = Calendar.getInstance();
				// seq_prefix is the number of whole seconds between now and the fixed reference
				// instant set below. Example: 86400000 ms later gives 86400; abs keeps it positive
				// if the clock is before the reference.
				calendar.set(Calendar.MILLISECOND, 0);
				Date now = calendar.getTime();
				calendar.set(2019, 0, 1, 0, 0, 0);
				int seq_prefix = Math.abs((int) ((now.getTime() - calendar.getTimeInMillis()) / 1000));
				// Deletes all Carpark rows with no filter before inserting the fetched one, so
				// only one carpark remains.
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(Carpark.class)));
				commonDaoService.insert(session, vo.getCarpark());
				CarparkLocalConfig localConfig = new CarparkLocalConfig();
				localConfig.setAuth_info(null);
				localConfig.setCarpark_id(installHost.getCarpark_id());
				localConfig.setHost_no(installHost.getHost_no());
				localConfig.setHost_use(installHost.getHost_use());
				// The local config is a single row with id 1, replaced on each install.
				localConfig.setId(1);
				localConfig.setNet_mode(installHost.getNet_mode());
				localConfig.setProject_id(installHost.getProject_id());
				localConfig.setSeq_prefix(seq_prefix);
				// Stored as "host:port", for example "srv:80".
				localConfig.setServer_host_port(serverHost + ":" + serverPort);
				localConfig.setCarpark_deploy_type(carparkDeployType);
				localConfig.setHost_type(host_type);
				localConfig.setOrg_id(orgId);
				if(cloud_host_id!=null&&cloud_host_id.length()>0) {//云端更新
					localConfig.setCloud_host_id(cloud_host_id);
				}
				// A supplied cloud key is encrypted with the common key before storage; an empty
				// or null value leaves the field unset.
				if(cloud_carpark_sign_key!=null&&cloud_carpark_sign_key.length()>0) {//云端更新
					Key  key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
					String cloud_carpark_sign_key1 =  CryptoUtil.encrypt(cloud_carpark_sign_key, "UTF-8", key, key.getAlgorithm());
					localConfig.setCloud_carpark_sign_key(cloud_carpark_sign_key1);//本地秘钥加密
				}
				
				commonDaoService.delete(session,
						new SearchParam(commonDaoService.getTableName(CarparkLocalConfig.class)));
				commonDaoService.insert(session, localConfig);
				commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkHost.class)));
				// All host rows are replaced by the fetched list.
				for (CarparkHost h : vo.getHostList()) {// 车场主机配置
					commonDaoService.insert(session, h);
				}
				// Roles and users are replaced only when the fetched lists are non-empty;
				// otherwise the existing rows stay.
				if (vo.getRoleList() != null && !vo.getRoleList().isEmpty()) {
					commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkRole.class)));
					for (CarparkRole r : vo.getRoleList()) {// 车场角色配置
						commonDaoService.insert(session, r);
					}
				}
				if (vo.getUserList() != null && !vo.getUserList().isEmpty()) {
					commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkUser.class)));
					for (CarparkUser u : vo.getUserList()) {// 车场用户配置
						commonDaoService.insert(session, u);
					}
				}
				// Commit happens only after every write; any throwable rolls back and is rethrown
				// to the outer handler, and the session is always closed.
				session.commit();
				CarparkInitEntry initEntry = new CarparkInitEntry(vo.getCarpark(), installHost, localConfig);
				initEntryResult = initEntry;
			} catch (Throwable ex) {
				session.rollback();
				throw ex;
			} finally {
				session.close();
			}
			// 删除上次运行留下的同步记录文件
			String fileName = "syncData.conf";

			// The sync record files are removed only after the commit succeeds, so a rolled-back
			// install leaves them in place.
			File file = new File(PathFinder.findLocalRuntimeDir(), fileName);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			fileName = "cloudSync.conf";//云端数据同步配置

			file = new File(PathFinder.findLocalRuntimeDir(), "cloud/"+fileName);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			fileName = "cloudPicSync.conf";//云端图片同步配置

			file = new File(PathFinder.findLocalRuntimeDir(), "cloud/"+fileName);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		} catch (Throwable ex) {
			failure = ex;
			ServiceLog.getLog().warn("", ex);
		} finally {
			final Throwable error = failure;
			final CarparkInitEntry initEntry = initEntryResult;
			// The UI callback re-enables the controls (the client ones only if they were built and
			// disabled), then shows the error or disposes and completes localConfigFuture.
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (netModeSelect != null && !netModeSelect.isEnabled()) {
						netModeSelect.setEnabled(true);
					}
					if (connectServerHostText != null && !connectServerHostText.isEnabled()) {
						connectServerHostText.setEnabled(true);
					}
					if (connectServerPortText != null && !connectServerPortText.isEnabled()) {
						connectServerPortText.setEnabled(true);
					}
					if (deployTypeSelect != null && !deployTypeSelect.isEnabled()) {
						deployTypeSelect.setEnabled(true);
					}
					cancelButton.setEnabled(true);
					okButton.setEnabled(true);
					if (error != null) {// 出错了
						msgLabel.setForeground(redColor);
						msgLabel.setText("保存设置失败！原因:" + error.getMessage());
					} else {
						msgLabel.setForeground(msgColor);
						msgLabel.setText("数据保存成功！");
						// dispose is in try and the future completion in finally, so waiting
						// callers are released even if dispose throws.
						try {
							DeploySetupDialog.this.dispose();
						} finally {
							localConfigFuture.setResult(initEntry);
						}
					}
				}
			});
		}
	}

	/**
	 * Final LAN step after the user confirms: refuses a configuration without a carpark, shows the
	 * chosen host in the panel, and saves it on a worker with no cloud values, org and deploy type
	 * 0 and host type 1.
	 */
	private void doInstanllClient(final String serverHost, final int serverPort, final CarparkHost installHost,
			final BasicConfigVo vo) {
		if (vo.getCarpark() == null) {
			MacOptionDialog.showAlertDialog(DeploySetupDialog.this, "服务器未配置停车场",
					"错误，服务器管理系统未配置停车场，请先配置再重新初始化", null, "关闭", Color.WHITE);
			return;
		}
		msgLabel.setForeground(msgColor);
		msgLabel.setText("正在保存设置...");
		clientHostLabel.setText("软件部署成：");
		clientHostText.setText(installHost.getHost_name() + " [" + installHost.getHost_ip() + "]");
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				doInstanllClient9(serverHost, serverPort, installHost, vo,null, null, 0,0,1);
			}
		});
	}

	/**
	 * Static helper for static and worker code: updates the label through SwingUtil.invokeLater. A
	 * null label does nothing, and a null color keeps the current foreground.
	 */
	private static void showMessage(final String text, final JLabel label, final Color c) {
		if (label == null) {
			return;
		}
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (c != null) {
					Color c1 = label.getForeground();
					if (c1 == null || !c1.equals(c)) {
						label.setForeground(c);
					}
				}
				label.setText(text);
			}
		});
	}

	/**
	 * Fetches the client install configuration from a LAN server over HTTP. The key is "SUCCESS"
	 * with the BasicConfigVo as value; otherwise the key is an error message and the value is
	 * null.
	 */
	private KeyValueEntry<String, BasicConfigVo> obtianSeverBasicConfigVo(String serverHost, int serverPort) {
		try {
			String url = "http://" + serverHost;
			if (serverPort != 80) {
				url += ":" + serverPort;
			}
			url += "/obtainInstallClientVo.action";
			Map<String, String> paramMap = new HashMap<>();
			ProductLicense productLicense = ProductLicense.read();
			String v_org = String.valueOf(productLicense.getOrg_id());
			String v_id = String.valueOf(productLicense.getId());
			String v_mills = String.valueOf(System.currentTimeMillis());
			String v_ver = ServiceUtil.getServiceContext().getVersion();
			paramMap.put("v_org", v_org);
			paramMap.put("v_id", v_id);
			paramMap.put("v_mills", v_mills);
			paramMap.put("v_ver", v_ver);
			// Same license-signed parameters as the UDP request: MD5 over org, id, millis, version
			// and the auth key joined by "&".
			paramMap.put("v_sign", CryptoUtil
					.MD5Encode(v_org + "&" + v_id + "&" + v_mills + "&" + v_ver + "&" + productLicense.getAuth_sign_key()));

			// The signed parameters are turned into a token; its value goes in the URL and its key
			// is the prefix a valid reply must start with.
			KeyValueEntry<String, String> vToken = InstallInitAction.createOPTocken(paramMap);

			url += "?optocken=" + vToken.getValue();

			// 5000 and 8000 are the two timeout arguments to HttpUtil.doRequest; the callback
			// collects the body as a string.
			String result = HttpUtil.doRequest(url.toString(), null, null, null, null,
					HttpUtil.createSimpleStringCallback(), 5000, 8000);
			if (result == null || result.length() == 0) {
				return new KeyValueEntry<>("服务器返回了空数据", null);
			}
			// Reply format: "ERROR:" followed by a message, or the token key followed by one
			// separator character and the encrypted JSON. Example: with key "K", the reply
			// "K:abcd" decrypts "abcd".
			if (result.startsWith("ERROR:")) {
				String rt = result.substring("ERROR:".length());
				return new KeyValueEntry<>(rt, null);
			} else if (result.startsWith(vToken.getKey())) {
				String resultJsonHex = result.substring(vToken.getKey().length() + 1);
				// 解密
				Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				String resultJson = CryptoUtil.decrypt(resultJsonHex, "UTF-8", key, key.getAlgorithm());
				BasicConfigVo vo = GsonBuilder.create().fromJson(resultJson, BasicConfigVo.class);
				return new KeyValueEntry<>("SUCCESS", vo);
			} else {
				return new KeyValueEntry<>("服务器返回未知数据", null);
			}
		} catch (Throwable ex) {
			ServiceLog.getLog().warn("", ex);
			return new KeyValueEntry<>("无法连接停车场服务器，" + serverHost + ":" + serverPort, null);
		}
	}

	/**
	 * Server install after confirmation: runs the bundled init SQL, then creates the carpark,
	 * server host, local config and default area, plus a role permission, two lanes and a device
	 * strategy for type 3, all in one transaction.
	 */
	private void doServerConfirm() {
		// Blocks a second run while a previous one still has the buttons disabled.
		if (!okButton.isEnabled()) {
			return;
		}
		ComboBoxEntry<?> entry = (ComboBoxEntry<?>) deployTypeSelect.getSelectedItem();
		int deployType = (Integer) entry.getKey();

		// Re-reads the fields the OK handler has already validated instead of passing them along.
		int port = Integer.parseInt(localPortText.getText().trim());

		String ip = (String) localIPBox.getSelectedItem();

		final String carparkName = carparkNameText.getText().trim();

		final String serverName = serverNameText.getText().trim();
		ComboBoxEntry<?> deEQ = (ComboBoxEntry<?>) defaultEqelect.getSelectedItem();
		final String deEQName = (String) deEQ.getKey();

		msgLabel.setForeground(msgColor);
		msgLabel.setText("正在生成初始化数据...");
		this.okButton.setEnabled(false);
		this.cancelButton.setEnabled(false);

		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			CarparkInitEntry initEntryResult = null;

			@Override
			public void run() {
				Throwable failure = null;
				try {
					CommonDaoService commonDaoService = ServiceUtil.getServiceContext()
							.getService(CommonDaoService.class);
					SqlSession session = commonDaoService.openSqlSession();
					try {

						// The schema script runs with autocommit on, and the connection's previous
						// setting is restored in finally before the session is closed.
						Connection con = session.getConnection();
						boolean autoCommit = con.getAutoCommit();
						try {
							con.setAutoCommit(true);
							List<URL> sqlUrlList = new LinkedList<>();
							URL sqlurl = ServiceUtil.getServiceContext().getBundleContext().getBundle()
									.getResource("com/brasavo/carpark/resource/InitData.sql");
							sqlUrlList.add(sqlurl);
							JdbcSqlExecutor.checkAndUpdateDatabaseStruct(new ExecuteSqlCallback() {
								@Override
								public void logMessage(String message) {
									// Executor progress is routed to msgLabel through
									// setprocessMessage.
									DeploySetupDialog.this.setprocessMessage(message);
								}

								public boolean isNeedExeSql(String sql, String type, int version) {
									// Every statement in the script is run; none are skipped.
									return true;
								}

								@Override
								public void logExeSql(int version, String sql) {
									if (ServiceUtil.getServiceContext().isDevEnvironment()) {
										ServiceLog.getLog().info("exe sql version:" + version + ",sql:" + sql);
									}
								}

								@Override
								public boolean continueExeWhenException(String sql, String type, int version,
										Throwable ex) {
									// A failing statement is logged; in a development environment
									// execution stops, otherwise it continues with the next
									// statement.
									ServiceLog.getLog().warn("执行SQL异常:" + sql, ex);
									boolean isDev = ServiceUtil.getServiceContext().isDevEnvironment();
									if (isDev) {// 开发环境中退出
										return false;
									} else {
										return true;
									}
								}

								public String beforeExeSql(String sql) {
									return sql;
								}

							}, con, sqlUrlList, "ck", "UTF-8");
						} finally {
							con.setAutoCommit(autoCommit);
						}
					} finally {
						session.close();
					}
					// A fresh server always uses project 1 and carpark 1.
					Integer project_id = 1;
					Integer carpark_id = 1;
					/*
					 * 系统序列前缀，从2019年1月1号开始计算这里采用【2019年1月1号 距离当前时间的秒】数
					 */
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.MILLISECOND, 0);
					Date now = calendar.getTime();
					Date created_time = now;
					Date last_updated_time = now;
					Carpark carPark = new Carpark();
					carPark.setCarpark_name(ServiceUtil.getString(carparkName, 45));
					carPark.setCloud_carpark_id(null);
					carPark.setCloud_carpark_sign_key(null);
					carPark.setCreated_time(created_time);
					carPark.setId(carpark_id);
					// The carpark gets a new random 16-character LAN sign key, and data_sign is
					// derived from it with the license fields.
					carPark.setLan_sign_key(RandomStringGenerator.getDefaultInstance().getNewString(16));
					carPark.setLast_updated_time(last_updated_time);
					carPark.setProject_id(project_id);
					carPark.setValid_date(null);
					ProductLicense license = ProductLicense.read();
					String signData = license.getOrg_id() + "@#$"
							+ carPark.getLan_sign_key() + "!-_+"
							+ license.getAuth_sign_key() + "!-_+"
							+ license.getId();
					carPark.setData_sign(CryptoUtil.MD5Encode(signData));
					
					CarparkHost serverHost = new CarparkHost();
					// IDs come from the shared sequence and codes are "C" plus the ID. Example:
					// sequence value 1001 gives host_no "C1001".
					serverHost.setId(commonDaoService.getSequece("ck_common_seq"));
					serverHost.setHost_no("C" + serverHost.getId());
					serverHost.setCarpark_id(1);
					serverHost.setCreated_time(created_time);
					serverHost.setDisable(0);
					serverHost.setHost_ip(ip);
					serverHost.setHost_name(ServiceUtil.getString(serverName, 45));
					serverHost.setHost_port(port);
					serverHost.setHost_type(1);
					// host_use stores the deploy type (3 or 2), and the host is in LAN mode
					// (net_mode 1).
					serverHost.setHost_use(deployType);
					serverHost.setLast_updated_time(last_updated_time);
					serverHost.setNet_mode(1);
					serverHost.setProject_id(project_id);
					calendar.set(2019, 0, 1, 0, 0, 0);
					int seq_prefix = Math.abs((int) ((now.getTime() - calendar.getTimeInMillis()) / 1000));
					CarparkLocalConfig localConfig = new CarparkLocalConfig();
					localConfig.setAuth_info(null);
					localConfig.setCarpark_id(carpark_id);
					localConfig.setHost_no(serverHost.getHost_no());
					localConfig.setHost_use(serverHost.getHost_use());
					localConfig.setId(1);
					localConfig.setNet_mode(serverHost.getNet_mode());
					localConfig.setProject_id(project_id);
					localConfig.setSeq_prefix(seq_prefix);
					// The server address is the selected local IP and the entered port, for
					// example "ip:8080".
					localConfig.setServer_host_port(serverHost.getHost_ip() + ":" + serverHost.getHost_port());
					localConfig.setOrg_id(0);
					localConfig.setCarpark_deploy_type(0);
					localConfig.setHost_type(1);

					// One top-level area with 100 spaces, which both generated lanes link to.
					CarparkArea area = new CarparkArea();
					area.setId(commonDaoService.getSequece("ck_common_seq"));
					area.setArea_no("C" + area.getId());
					area.setArea_level(1);
					area.setArea_name("外场");
					area.setArea_number(1);
					area.setCarpark_id(carpark_id);
					area.setChildren(null);
					area.setCreated_time(created_time);
					area.setLast_updated_time(last_updated_time);
					area.setParent_area_no("");
					area.setProject_id(project_id);
					area.setSpace_quantities(100);

					CarparkRolePermission permission = null;
					// Only a server that also manages lanes grants role "2" a permission named
					// after its host number.
					if (serverHost.getHost_use().intValue() == 3) {// 同时管理通道
						permission = new CarparkRolePermission();
						permission.setCarpark_id(carpark_id);
						permission.setId(commonDaoService.getSequece("ck_common_seq"));
						permission.setLast_updated_time(now);
						permission.setPermission_no("long_host_client_" + serverHost.getHost_no());
						permission.setProject_id(project_id);
						permission.setRole_no("2");
					}

					session = commonDaoService.openSqlSession();
					try {
						// Each row is deleted by its id before insert, so rerunning the install
						// replaces rows with the same ids instead of failing on duplicates.
						commonDaoService.delete(session,
								new SearchParam(commonDaoService.getTableName(carPark.getClass())).addEQ("id",
										carPark.getId()));
						commonDaoService.insert(session, carPark);
						commonDaoService.delete(session,
								new SearchParam(commonDaoService.getTableName(serverHost.getClass())).addEQ("id",
										serverHost.getId()));
						commonDaoService.insert(session, serverHost);
						commonDaoService.delete(session,
								new SearchParam(commonDaoService.getTableName(localConfig.getClass())).addEQ("id",
										localConfig.getId()));
						commonDaoService.insert(session, localConfig);

						commonDaoService.delete(session,
								new SearchParam(commonDaoService.getTableName(area.getClass())).addEQ("id",
										area.getId()));
						commonDaoService.insert(session, area);

						// 设置角色对本主机的管理权限
						if (permission != null) {
							// The permission is matched by permission number and role number
							// instead of id, because its id is new on each run.
							commonDaoService.delete(session,
									new SearchParam(commonDaoService.getTableName(permission.getClass()))
											.addEQ("permission_no", permission.getPermission_no()).addEQ("role_no",
													permission.getRole_no()));
							commonDaoService.insert(session, permission);
						}
						// Type 3 gets two lanes: number 1 is the entrance (direction 0) and number
						// 2 the exit (direction 1), both managed by the new server host.
						if (deployType == 3) {// 服务器同时管理通道，默认生成2个通道：入口，出口
							BasicSettingServiceImpl settingService = new BasicSettingServiceImpl();
							for (int chanelNumber = 1; chanelNumber <= 2; chanelNumber++) {
								CarparkChannel channel = new CarparkChannel();
								channel.setId(commonDaoService.getSequece("ck_common_seq"));
								channel.setCarpark_id(carpark_id);
								channel.setChannel_mode(0);
								channel.setChannel_name(chanelNumber == 1 ? "大门入口" : "大门出口");
								channel.setChannel_no("C" + channel.getId());
								channel.setChannel_number(chanelNumber);
								channel.setChannel_type(0);
								channel.setCreated_time(now);
								channel.setDisable(0);
								channel.setLast_updated_time(channel.getCreated_time());
								channel.setManaged_host_no(serverHost.getHost_no());
								channel.setProject_id(project_id);
								commonDaoService.insert(session, channel);

								CarparkChannelArea channelArea = new CarparkChannelArea();
								channelArea.setArea_no(area.getArea_no());
								channelArea.setCarpark_id(carpark_id);
								channelArea.setChannel_direction(chanelNumber == 1 ? 0 : 1);
								channelArea.setChannel_no(channel.getChannel_no());
								channelArea.setId(commonDaoService.getSequece("ck_common_seq"));
								channelArea.setLast_updated_time(last_updated_time);
								channelArea.setProject_id(project_id);
								commonDaoService.insert(session, channelArea);

								String productName = deEQName;
								if (productName == null || productName.length() == 0) {
									productName = ProductDrivers.getDefaultProductName();
								}

								// Default equipment for each lane is created through
								// BasicSettingServiceImpl in the same session, addressed at the
								// server host IP and the chosen product series.
								settingService.insertDefaultChannelEquipments(carpark_id, project_id,
										channel.getChannel_no(), commonDaoService, session, serverHost.getHost_ip(),
										productName);
								// The DEFAULT_DQ_TYPES strategy is inserted, or updated when its
								// value differs. The block runs once per lane, and both passes
								// query through the same session.
								if (deEQName != null && deEQName.length() > 0) {// 保存默认设备系列策略DEFAULT_DQ_TYPES
									CarparkStrategy strategy = commonDaoService.selectOne(session,
											new SearchParam().addEQ("strategy_name", "DEFAULT_DQ_TYPES")
													.addEQ("carpark_id", carpark_id)
													.addEQ("project_id", project_id),
											CarparkStrategy.class);
									if (strategy != null) {
										if (!deEQName.equals(strategy.getStrategy_value())) {// 更新默认设备系列
											CommonParam updatep = new CommonParam(
													commonDaoService.getTableName(CarparkStrategy.class));
											updatep.addEQ("id", strategy.getId());
											updatep.addUpdate("strategy_value", deEQName);
											commonDaoService.update(session, updatep);
										}
									} else {
										strategy = new CarparkStrategy();
										strategy.setId(commonDaoService.getSequece("ck_common_seq"));
										strategy.setStrategy_name("DEFAULT_DQ_TYPES");
										strategy.setStrategy_value(deEQName);
										strategy.setArea_no("");
										strategy.setChannel_no("");
										strategy.setPassport_type_no("");
										strategy.setCar_type_no("");
										strategy.setCreated_time(created_time);
										strategy.setLast_updated_time(last_updated_time);
										strategy.setCarpark_id(carpark_id);
										strategy.setProject_id(project_id);
										commonDaoService.insert(session, strategy);
									}
								}
							}
						}
						// Commit makes all rows visible together; an Exception rolls back and is
						// rethrown to the outer handler, and the session is closed either way.
						session.commit();
						CarparkInitEntry initEntry = new CarparkInitEntry(carPark, serverHost, localConfig);
						this.initEntryResult = initEntry;
					} catch (Exception ex) {
						session.rollback();
						throw ex;
					} finally {
						session.close();
					}
				} catch (Throwable ex) {
					ServiceLog.getLog().warn(ex.getMessage(), ex);
					failure = ex;
				} finally {
					// On error the buttons come back and the message is shown in red; on success
					// the dialog is disposed and the future receives the new carpark, host and
					// config.
					final Throwable error = failure;
					final CarparkInitEntry initEntry = this.initEntryResult;
					SwingUtil.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (error != null) {// 出错了
								okButton.setEnabled(true);
								cancelButton.setEnabled(true);
								msgLabel.setForeground(redColor);
								msgLabel.setText("生成初始化数据错误!" + error.getMessage());
							} else {
								try {
									DeploySetupDialog.this.dispose();
								} finally {
									localConfigFuture.setResult(initEntry);
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void setprocessMessage(String processMessage) {
		setprocessMessage(processMessage, null);
	}

	public void setprocessMessage(final String processMessage, final Color color) {
		// Nothing happens before init0 has created msgLabel; the text is set through
		// SwingUtil.invokeLater.
		if (this.msgLabel != null) {
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (color != null) {
						msgLabel.setForeground(color);
					}
					msgLabel.setText(processMessage);
				}
			});
		}
	}

	/**
	 * Asks the cloud gateway to bind this machine and return its full deployment. The result key
	 * is "SUCCESS" with a CarparkClientDeploy as value; otherwise it is an error code with a
	 * message.
	 */
	public static KeyValueEntry<String, Object> getCloudDeployConfig(String cloudHostId, String cloudSignKey,
			long timeOutMills) {
		CloudConnectTransferCrypto transferCrypto = new CloudConnectTransferCrypto();
		TreeMap<String, String> requestMap = new TreeMap<>();
		requestMap.put("hostId", cloudHostId);

		// Random 32-character nonce, included in the signed request.
		String requstRand = RandomStringGenerator.getDefaultInstance().getNewString(32);
		requestMap.put("rand", requstRand);

		Map<String, String> infoMap = new LinkedHashMap<>();
		// 硬件信息：主板、CPU、硬盘、网卡MAC
		HardWareInfo info = HardWareUtils.getHardWareInfo();
		// Hardware serials and MAC are sent as a JSON string in the hardWare field.
		infoMap.put("motherboardSn", info.getMotherboardSn());
		infoMap.put("cpuSn", info.getCpuSn());
		infoMap.put("hardDiskSn", info.getHardDiskSn());
		infoMap.put("mac", info.getMac());
		Gson gson = GsonBuilder.create();
		String va = gson.toJson(infoMap);
		requestMap.put("hardWare", va);
		// doCloudBind=1 is what sets this request apart from the one in validateCloudHostId0.
		requestMap.put("doCloudBind", "1");
		// Signed over the sorted request fields with the user's cloud key; see getSign.
		requestMap.put("sign", getSign(requestMap, cloudSignKey));

		// The whole signed request is encrypted as JSON and posted as the single clientDeployx
		// parameter.
		String vw = transferCrypto.encrypt(gson.toJson(requestMap));
		Map<String, String> postParam = new HashMap<>();
		postParam.put("clientDeployx", vw);

		String resutTxt;

		String requestHost = DeploySetupDialog.getObtainConnectDomain();
		long vMills = ServiceUtil.getServiceContext().currentTimeMillis();
		String url = "http://" + requestHost + "/core/gateway/carpark/obtainP2PConectParkServerAddrPort";

		try {
			// 读超时至少8秒
			if (timeOutMills < 8000) {
				timeOutMills = 8000;
			}
			// This request always goes through the proxy that WanNetHostSelector picks for the
			// host.
			Proxy proxy = WanNetHostSelector.getWanProxyHost(requestHost).getProxy();
			resutTxt = HttpUtil.doRequest(url, null, postParam, null, null, HttpUtil.createSimpleStringCallback(), 6000,
					(int) timeOutMills, proxy);
			long elapsed = ServiceUtil.getServiceContext().currentTimeMillis() - vMills;
			if (timeOutMills > elapsed) {
				timeOutMills -= elapsed;
			} else {
				timeOutMills = 0;
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error("无法连接云端服务器！原因: " + ex.getMessage());
			return new KeyValueEntry<>("CONNECT_ERROR", "无法连接云端服务器!");
		}

		// Replies are decrypted and parsed as a sorted string map; an empty body, failed
		// decryption or bad JSON each give RESPONSE_ERROR.
		if (resutTxt == null || resutTxt.length() == 0) {
			ServiceLog.getLog().error("云端服务器返回空值!");
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回空值!");
		}

		String responseJon;
		try {
			// **解密
			responseJon = transferCrypto.decrypt(resutTxt);
		} catch (Exception ex) {
			ServiceLog.getLog().error("云端服务器返回无法解析的数据,可能秘钥错误,数据: " + resutTxt);
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回无法解析数据!");
		}

		Map<String, String> responseMap;
		try {
			responseMap = gson.fromJson(responseJon, new TypeToken<TreeMap<String, String>>() {
			}.getType());
		} catch (Exception ex) {
			ServiceLog.getLog().error("云端服务器返回不是有效的json数据: " + responseJon);
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回数据的格式错误!");
		}
		String code = responseMap.get("code");
		String msg = responseMap.get("msg");
		// Request, expiry and signature errors from the gateway are returned before the reply's
		// own signature is checked.
		if ("REQUEST_ERROR".equals(code) || "URLEXPIRE_ERROR".equals(code)) {
			return new KeyValueEntry<>(code, msg == null ? "连接失败" : msg);
		}
		if ("SIGN_ERROR".equals(code)) {
			return new KeyValueEntry<>(code, "云端通信秘钥错误");
		}
		// Every other reply must carry a sign that matches getSign over its fields with the same
		// key.
		String respSign = responseMap.get("sign");
		if (respSign == null || respSign.length() == 0) {
			return new KeyValueEntry<>("SIGN_ERROR", "服务器响应数据缺失签名");
		}

		String checkSign = getSign(responseMap, cloudSignKey);
		if (!respSign.equals(checkSign)) {
			return new KeyValueEntry<>("SIGN_ERROR", "验签服务器响应数据失败!");
		}
		if ("SUCCESS".equals(code)) {
			// On success the deployConfig field holds the deployment as JSON.
			String deployConfig = responseMap.get("deployConfig");
			if (deployConfig == null || deployConfig.length() == 0) {
				return new KeyValueEntry<>("RESPONSE_ERROR", "服务器响应缺少配置数据");
			}
			CarparkClientDeploy clientDeploy;
			try {
				clientDeploy = gson.fromJson(deployConfig, CarparkClientDeploy.class);
			} catch (Exception ex) {
				return new KeyValueEntry<>("RESPONSE_ERROR", "服务器响应配置数据格式错误");
			}
			return new KeyValueEntry<>("SUCCESS", clientDeploy);
		} else {
			if (code == null || code.length() == 0) {
				code = "ERROR";
			}
			return new KeyValueEntry<>(code, msg == null ? "连接失败" : msg);
		}
	}

	/**
	 * Checks the cloud host ID and key and reads the carpark's deploy type. For type "1" the
	 * signed response map is returned; for other types it requires a direct internet connection
	 * and hands over to validateCloudHostId.
	 */
	public static KeyValueEntry<String, Object> validateCloudHostId0(String cloudHostId, String cloudSignKey,
			long timeOutMills, final JLabel logMsgLabel) {
		CloudConnectTransferCrypto transferCrypto = new CloudConnectTransferCrypto();
		TreeMap<String, String> requestMap = new TreeMap<>();
		requestMap.put("hostId", cloudHostId);

		String requstRand = RandomStringGenerator.getDefaultInstance().getNewString(32);
		requestMap.put("rand", requstRand);

		Map<String, String> infoMap = new LinkedHashMap<>();
		// 硬件信息：主板、CPU、硬盘、网卡MAC
		HardWareInfo info = HardWareUtils.getHardWareInfo();
		infoMap.put("motherboardSn", info.getMotherboardSn());
		infoMap.put("cpuSn", info.getCpuSn());
		infoMap.put("hardDiskSn", info.getHardDiskSn());
		infoMap.put("mac", info.getMac());
		Gson gson = GsonBuilder.create();
		String va = gson.toJson(infoMap);
		requestMap.put("hardWare", va);
		requestMap.put("sign", getSign(requestMap, cloudSignKey));

		String vw = transferCrypto.encrypt(gson.toJson(requestMap));
		Map<String, String> postParam = new HashMap<>();
		postParam.put("clientDeployx", vw);

		String resutTxt;
		String requestHost = DeploySetupDialog.getObtainConnectDomain();
		long vMills = ServiceUtil.getServiceContext().currentTimeMillis();
		String url = "http://" + requestHost + "/core/gateway/carpark/obtainP2PConectParkServerAddrPort";
		try {
			// 读超时最多8秒
			long readTimeout = timeOutMills < 8000 ? timeOutMills : 8000;
			resutTxt = HttpUtil.doRequest(url, null, postParam, null, null, HttpUtil.createSimpleStringCallback(), 6000,
					(int) readTimeout);
			long elapsed = ServiceUtil.getServiceContext().currentTimeMillis() - vMills;
			if (timeOutMills > elapsed) {
				timeOutMills -= elapsed;
			} else {
				timeOutMills = 0;
			}
		} catch (Exception ex) {
			// After a failed direct request, proxy search is turned on and the network check
			// rerun; the request is retried once through a proxy only if the check reports
			// internet access.
			showMessage("直连云端失败,正在检测是否存在代理网络...", logMsgLabel, null);
			WanNetConnectCheckJob.getInstance().enableProxySearcher(true);
			WanNetConnectCheckJob.getInstance().checkRun();
			if (!WanNetConnectCheckJob.getInstance().isWanNetOk()) {
				ServiceLog.getLog().error("无法连接云端服务器！原因: " + ex.getMessage());
				return new KeyValueEntry<>("CONNECT_ERROR", "无法连接云端服务器!");
			} else {
				try {
					// 通过代理重试
					long readTimeout = timeOutMills < 8000 ? timeOutMills : 8000;
					Proxy proxy = WanNetHostSelector.getWanProxyHost(requestHost).getProxy();
					resutTxt = HttpUtil.doRequest(url, null, postParam, null, null,
							HttpUtil.createSimpleStringCallback(), 6000, (int) readTimeout, proxy);
				} catch (Exception ex1) {
					ServiceLog.getLog().error("无法连接云端服务器！原因: " + ex1.getMessage());
					return new KeyValueEntry<>("CONNECT_ERROR", "无法连接云端服务器!");
				}
			}
		}

		if (resutTxt == null || resutTxt.length() == 0) {
			ServiceLog.getLog().error("云端服务器返回空值!");
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回空值!");
		}
		String responseJon;
		try {
			// **解密
			responseJon = transferCrypto.decrypt(resutTxt);
		} catch (Exception ex) {
			ServiceLog.getLog().error("云端服务器返回无法解析的数据,可能秘钥错误,数据: " + resutTxt);
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回无法解析数据!");
		}

		Map<String, String> responseMap;
		try {
			responseMap = gson.fromJson(responseJon, new TypeToken<TreeMap<String, String>>() {
			}.getType());
		} catch (Exception ex) {
			ServiceLog.getLog().error("云端服务器返回不是有效的json数据: " + responseJon);
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回数据的格式错误!");
		}
		String code = responseMap.get("code");
		String msg = responseMap.get("msg");
		if ("REQUEST_ERROR".equals(code) || "URLEXPIRE_ERROR".equals(code)) {
			return new KeyValueEntry<>(code, msg == null ? "连接失败" : msg);
		}
		if ("SIGN_ERROR".equals(code)) {
			return new KeyValueEntry<>(code, "云端通信秘钥错误");
		}
		String respSign = responseMap.get("sign");
		if (respSign == null || respSign.length() == 0) {
			return new KeyValueEntry<>("SIGN_ERROR", "服务器响应数据缺失签名");
		}
		String checkSign = getSign(responseMap, cloudSignKey);
		if (!respSign.equals(checkSign)) {
			return new KeyValueEntry<>("SIGN_ERROR", "验签服务器响应数据失败!");
		}
		if ("SUCCESS".equals(code)) {

			// A successful reply must include the deploy type and the server time in sMills.
			String carparkDeployType = responseMap.get("carpark_deploy_type");
			if (carparkDeployType == null || carparkDeployType.length() == 0) {
				return new KeyValueEntry<>("RESPONSE_ERROR", "服务器响应缺少车场部署类型!");
			}
			long serverMills;
			try {
				serverMills = Long.parseLong(responseMap.get("sMills"));
			} catch (Exception ex) {
				return new KeyValueEntry<>("RESPONSE_ERROR", "服务器响应缺少服务器时间!");
			}
			// A clock more than 2000 ms off from the server time is set to the server time, then
			// the thread sleeps a second. Example: a 5 s difference triggers it, a 1 s difference
			// does not.
			if (Math.abs(serverMills - System.currentTimeMillis()) > 2000) {
				ServiceUtil.setSystemTime(new Date(serverMills));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex2) {

				}
			}
			if (String.valueOf(1).equals(carparkDeployType)) {
				return new KeyValueEntry<>("SUCCESS", responseMap);
			} else {
				// Non-type-1 carparks need a direct connection: proxy search is switched off and
				// the network check rerun, and failure returns an error saying the machine cannot
				// reach the platform directly.
				WanNetConnectCheckJob.getInstance().enableProxySearcher(false);
				WanNetConnectCheckJob.getInstance().checkRun();
				if (!WanNetConnectCheckJob.getInstance().isDirectWanOk()) {
					WanNetConnectCheckJob.getInstance().enableProxySearcher(false);
					return new KeyValueEntry<>("SIGN_ERROR", "绑定车场为离线部署类型!但当前电脑不能直连平台,请检测网络环境");
				}
				showMessage("正在检测网络环境...", logMsgLabel, null);
				return validateCloudHostId(cloudHostId, cloudSignKey, timeOutMills, logMsgLabel);
			}
		} else {
			if (code == null || code.length() == 0) {
				code = "ERROR";
			}
			return new KeyValueEntry<>(code, msg == null ? "连接失败" : msg);
		}
	}

	/**
	 * Asks the gateway for the carpark server's peer connection details. It sends a timestamped
	 * request, and if the gateway rejects the timestamp it corrects the clock from the server time
	 * and retries once. The result is "SUCCESS" with the response map, or an error code with a
	 * message.
	 */
	public static KeyValueEntry<String, Object> validateCloudHostId(String cloudHostId, String cloudSignKey,
			long timeOutMills, final JLabel logMsgLabel) {
		CloudConnectTransferCrypto transferCrypto = new CloudConnectTransferCrypto();
		TreeMap<String, String> requestMap = new TreeMap<>();
		requestMap.put("hostId", cloudHostId);
		String requstRand = RandomStringGenerator.getDefaultInstance().getNewString(32);
		requestMap.put("rand", requstRand);
		String requestMills = String.valueOf(System.currentTimeMillis());
		// reqMills carries the local time; the gateway answers URLEXPIRE_ERROR when it considers
		// this time too far off.
		requestMap.put("reqMills", requestMills);
		requestMap.put("sign", getSign(requestMap, cloudSignKey));
		Gson gson = GsonBuilder.create();
		String vw = transferCrypto.encrypt(gson.toJson(requestMap));
		Map<String, String> postParam = new HashMap<>();
		postParam.put("clientDeploy", vw);

		String resutTxt;
		String requestHost = DeploySetupDialog.getObtainConnectDomain();
		long vMills = ServiceUtil.getServiceContext().currentTimeMillis();
		String url = "http://" + requestHost + "/core/gateway/carpark/obtainP2PConectParkServerAddrPort";
		try {
			// Both HttpUtil timeouts are the smaller of 8000 ms and the remaining budget.
			long tout = 8000;
			if (timeOutMills < tout) {
				tout = timeOutMills;
			}
			resutTxt = HttpUtil.doRequest(url, null, postParam, null, null, HttpUtil.createSimpleStringCallback(),
					(int) tout, (int) tout);
			long elapsed = ServiceUtil.getServiceContext().currentTimeMillis() - vMills;
			if (timeOutMills > elapsed) {
				timeOutMills -= elapsed;
			} else {
				timeOutMills = 0;
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error("无法连接云端服务器！原因: " + ex.getMessage());
			return new KeyValueEntry<>("CONNECT_ERROR", "无法连接云端服务器!");
		}
		if (resutTxt == null || resutTxt.length() == 0) {
			ServiceLog.getLog().error("云端服务器返回空值!");
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回空值!");
		}
		String responseJon;
		try {
			// **解密
			responseJon = transferCrypto.decrypt(resutTxt);
		} catch (Exception ex) {
			ServiceLog.getLog().error("云端服务器返回无法解析的数据,可能秘钥错误,数据: " + resutTxt);
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回无法解析数据!");
		}
		Map<String, String> responseMap;
		try {
			responseMap = gson.fromJson(responseJon, new TypeToken<TreeMap<String, String>>() {
			}.getType());
		} catch (Exception ex) {
			ServiceLog.getLog().error("云端服务器返回不是有效的json数据: " + responseJon);
			return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回数据的格式错误!");
		}
		String code = responseMap.get("code");

		// An expired request is retried once: the clock is set to the server time only if the
		// reply's signature is valid, then the request is re-signed with reqMills equal to the
		// server time and posted again.
		if ("URLEXPIRE_ERROR".equals(code)) {// 时间过期重新校对系统时间,重新连接
			long serverMills;
			try {
				serverMills = Long.parseLong(responseMap.get("sMills"));
			} catch (Exception ex) {
				ServiceLog.getLog().error("系统时间与云端时间误差过大,被拒绝连接!");
				return new KeyValueEntry<>("RESPONSE_ERROR", "系统时间与服务器时间误差过大！请修同步操作系统时间为北京时间!");
			}

			showMessage("时间误差过大，正在重新设置系统时间，并重新连接云端...", logMsgLabel, null);
			ServiceLog.getLog().warn("系统时间与云端时间误差过大,被拒绝连接!这将同步系统时间重新尝试，云服务器时间:"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(serverMills)));
			if (getSign(responseMap, cloudSignKey).equals(responseMap.get("sign"))) {
				ServiceUtil.setSystemTime(new Date(serverMills));
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex2) {

			}
			requestMap.put("reqMills", String.valueOf(serverMills));
			requestMap.put("sign", getSign(requestMap, cloudSignKey));
			vw = transferCrypto.encrypt(gson.toJson(requestMap));
			postParam.put("clientDeploy", vw);
			// The retry gets at least 3000 ms even when the budget is used up.
			if (timeOutMills < 3000) {
				timeOutMills = 3000;
			}
			vMills = ServiceUtil.getServiceContext().currentTimeMillis();
			url = "http://" + requestHost + "/core/gateway/carpark/obtainP2PConectParkServerAddrPort";
			try {
				long tout = 8000;
				if (timeOutMills < tout) {
					tout = timeOutMills;
				}
				resutTxt = HttpUtil.doRequest(url, null, postParam, null, null,
						HttpUtil.createSimpleStringCallback(), (int) tout, (int) tout);
			} catch (Exception ex) {
				ServiceLog.getLog().error("无法连接云端服务器！原因: " + ex.getMessage());
				return new KeyValueEntry<>("CONNECT_ERROR", "无法连接云端服务器!");
			}
			try {
				// **解密
				responseJon = transferCrypto.decrypt(resutTxt);
			} catch (Exception ex) {
				ServiceLog.getLog().error("云端服务器返回无法解析的数据,可能秘钥错误,数据: " + resutTxt);
				return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回无法解析数据!");
			}
			try {
				responseMap = gson.fromJson(responseJon, new TypeToken<TreeMap<String, String>>() {
				}.getType());
			} catch (Exception ex) {
				ServiceLog.getLog().error("云端服务器返回不是有效的json数据: " + responseJon);
				return new KeyValueEntry<>("RESPONSE_ERROR", "云端服务器返回数据的格式错误!");
			}
			code = responseMap.get("code");
		} else {// 校正系统时间
			// For other replies the clock is corrected when it is more than 30 s off and the
			// signature is valid. Example: 45 s off is corrected, 10 s off is not.
			try {
				String sMills = responseMap.get("sMills");
				if (sMills != null && sMills.length() > 0) {
					long serverMills = Long.parseLong(responseMap.get("sMills"));
					long av = Math.abs(System.currentTimeMillis() - serverMills);
					if (av > TimeUnit.SECONDS.toMillis(30) && getSign(responseMap, cloudSignKey).equals(responseMap.get("sign"))) {// 相差30秒以上校正系统时间
						ServiceUtil.setSystemTime(new Date(serverMills));
					}
				}
			} catch (Exception ex) {

			}
		}

		String msg = responseMap.get("msg");
		// A second expiry after the retry is returned as an error, not retried again.
		if ("REQUEST_ERROR".equals(code) || "URLEXPIRE_ERROR".equals(code)) {
			return new KeyValueEntry<>(code, msg == null ? "连接失败" : msg);
		}
		if ("SIGN_ERROR".equals(code)) {
			return new KeyValueEntry<>(code, "云端通信秘钥错误");
		}
		String respSign = responseMap.get("sign");
		if (respSign == null || respSign.length() == 0) {
			return new KeyValueEntry<>("SIGN_ERROR", "服务器响应数据缺失签名");
		}
		String checkSign = getSign(responseMap, cloudSignKey);
		if (!respSign.equals(checkSign)) {
			return new KeyValueEntry<>("SIGN_ERROR", "验签服务器响应数据失败!");
		}
		if ("SUCCESS".equals(code)) {
			String cloudParkId = responseMap.get("cloudParkId");
			String carparkName = responseMap.get("carparkName");
			String hostNo = responseMap.get("hostNo");
			String hostName = (String) responseMap.get("hostName");
			String _cloudHostId = (String) responseMap.get("cloudHostId");

			// Success needs the cloud park ID, carpark name, host number, host name and a cloud
			// host ID equal to the requested one.
			if (cloudParkId == null || cloudParkId.length() == 0 || carparkName == null || carparkName.length() == 0
					|| hostNo == null || hostNo.length() == 0 || hostName == null || hostName.length() == 0
					|| _cloudHostId == null || _cloudHostId.length() == 0 || !cloudHostId.equals(_cloudHostId)) {
				return new KeyValueEntry<>("RESPONSE_ERROR", "云端响应参数错误");
			}
			return new KeyValueEntry<>("SUCCESS", responseMap);
		} else {
			if (code == null || code.length() == 0) {
				code = "ERROR";
			}
			return new KeyValueEntry<>(code, msg == null ? "连接失败" : msg);
		}
	}

	public static String getObtainConnectDomain() {
		return ServiceUtil.getCloudConnectDomain();
	}

	/**
	 * Signature scheme shared with the cloud: fields sorted by key, leaving out "sign", empty keys
	 * and null values, joined as key=value with "&", then "," and the key appended and MD5-hashed.
	 * Example: {hostId=H1, rand=R, sign=x} hashes "hostId=H1&rand=R,KEY". A TreeMap argument is
	 * used with its own ordering, without copying.
	 */
	private static String getSign(Map<String, String> pMap, String signKey) {
		TreeMap<String, String> sortedMap;
		if (pMap instanceof TreeMap) {
			sortedMap = (TreeMap<String, String>) pMap;
		} else {
			sortedMap = new TreeMap<>();
			sortedMap.putAll(pMap);
		}
		char keyValueSeparator = '=';
		char entrySeparator = '&';
		String sigK = "sign";
		StringBuilder sbr1 = new StringBuilder(128);
		for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
			if (entry.getKey() != null && entry.getKey().length() > 0 && !entry.getKey().equals(sigK)
					&& entry.getValue() != null) {
				if (sbr1.length() > 0) {
					sbr1.append(entrySeparator);
				}
				sbr1.append(entry.getKey()).append(keyValueSeparator).append(entry.getValue());
			}
		}
		return CryptoUtil.MD5Encode(sbr1.toString() + "," + signKey);
	}

	/**
	 * Null unless doWanClientInstall0 fetched a configuration over UDP.
	 */
	public CarparkUdpConnSession getSuccessUdpConnSession() {
		return this.successUdpConnSession;
	}

	/**
	 * Service-context time at which the UDP session was recorded; 0 when no session was recorded.
	 */
	public long getSuccessUdpMills() {
		return this.successUdpMills;
	}

}
