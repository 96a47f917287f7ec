/*
 * Swing dialog that lets an administrator re-point a parking-lot client station at its server, or
 * re-check the station's cloud link, and repair the local configuration. The mode is read from the
 * local config: host_use 1 with net_mode 2 is treated as a WAN client that shows the cloud host ID
 * and cloud key, and every other combination edits the server IP and port. In either mode the
 * admin password is checked against the stored MD5 hash. The LAN path then fetches the server's
 * configuration over HTTP and either updates the local database or offers a repair or a full
 * re-deploy. The WAN path validates the cloud key and pulls the configuration over a UDP
 * peer-to-peer session. Network and database work runs on the service work thread pool, and every
 * label or button change goes back through SwingUtil.invokeLater; a static instance keeps at most
 * one visible dialog.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.conn.udp.CarparkUdpConnSession;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnection;
import com.brasavo.carpark.conn.udp.CarparkUdpP2pConnector;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.install.DeploySetupDialog;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.BasicConfigVo;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.Key;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.ibatis.session.SqlSession;

/**
 * Non-modal dialog that handles its own button clicks; the same two text fields carry the
 * host/port pair or the cloud ID/key pair, depending on the mode chosen in init0.
 */
public class ModifyServerHostPortDialog extends MacDialog implements ActionListener {

	private static final long serialVersionUID = -6898696859604941775L;
	// 窗口基准尺寸，其他尺寸依照此尺寸比例计算
	private Dimension rootSize;

	/**
	 * The dialog currently registered as shown; showDialog sets it and dispose clears it, but only
	 * when the disposing object is this one.
	 */
	private static ModifyServerHostPortDialog instance;

	private JTextField connectServerHostText;
	private JTextField connectServerPortText;
	private JPasswordField adminPwd;
	private JLabel msgLabel;

	private JButton cancelButton;
	private JButton okButton;
	
	/**
	 * Placeholder put in the key field in WAN mode so the stored key is never shown;
	 * doCheckUdpWanok treats an unchanged placeholder as "keep the stored key", and rejects any
	 * typed key that contains '*'.
	 */
	private final String signKeyHIDDEN = "********************************";

	private Color infoColor = Color.BLUE;
	private Color errColor = Color.RED;

	/**
	 * Reuses a visible dialog by bringing it to the front instead of opening a second one;
	 * otherwise builds a fresh dialog, registers it and shows it.
	 */
	public static ModifyServerHostPortDialog showDialog(Component parentComponent, Dimension rootSize,
			Dimension dialogSize) {

		if (instance != null && instance.isVisible()) {
			instance.toFront();
		} else {
			instance = createDialog(parentComponent, rootSize, dialogSize);
			instance.setVisible(true);
		}
		return instance;
	}

	/**
	 * Used by the "give up" action of the repair confirmation to close the registered dialog, if
	 * it is open.
	 */
	public static void closeIfShow() {
		if (instance != null && instance.isVisible()) {
			instance.dispose();
		}
	}

	/**
	 * Chooses the owner from the parent's window ancestor, sizes and initialises the dialog, then
	 * sets the title for the current mode; it does not register the result as the shared instance.
	 */
	public static ModifyServerHostPortDialog createDialog(Component parentComponent, Dimension rootSize,
			Dimension dialogSize) {
		// A null rootSize falls back to the screen size, so every size derived later is scaled
		// against the screen height.
		if (rootSize == null)
			rootSize = SwingUtil.getScreenSize();
		ModifyServerHostPortDialog instance;
		if (parentComponent == null) {
			instance = new ModifyServerHostPortDialog();
		} else {
			Window window = SwingUtil.getWindowForComponent(parentComponent);
			if (window instanceof Frame) {
				instance = new ModifyServerHostPortDialog((Frame) window, false);
			} else if (window instanceof Dialog) {
				instance = new ModifyServerHostPortDialog((Dialog) window, false);
			} else if (window instanceof Window) {
				instance = new ModifyServerHostPortDialog(window, false);
			} else {
				instance = new ModifyServerHostPortDialog();
			}
		}
		// The default size scales a 380x250 design at 768 pixels of height; for example, a height
		// of 1080 gives round(534.375)=534 by round(351.5625)=352.
		if (dialogSize == null) {
			int width = (int) Math.round(rootSize.getHeight() * 380 / 768f);
			int height = (int) Math.round(rootSize.getHeight() * 250 / 768f);
			dialogSize = new Dimension(width, height);
		}
		// rootSize must be set before init, because init0 and getTitileBarHeight both read it
		// while the dialog is laid out.
		instance.rootSize = rootSize;
		instance.init(dialogSize, parentComponent);
		
		CarparkLocalConfig carparkLocalConfig=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		
		// Same WAN-client test as in init0: the client role (host_use 1) combined with net_mode 2.
		boolean isWanClient=carparkLocalConfig.getHost_use().intValue()==1 && carparkLocalConfig.getNet_mode().intValue()==2;
		if (isWanClient) {
			instance.setTitleInfo("修改连接服务器的秘钥/检测配置是否异常");			
		}else {
			instance.setTitleInfo("修改连接服务器的IP与端口/检测配置是否异常");
		}
		
		return instance;
	}

	public ModifyServerHostPortDialog() {
		super();
	}

	public ModifyServerHostPortDialog(Frame owner, boolean modal) {
		super(owner, (String) null, modal);
	}

	public ModifyServerHostPortDialog(Window owner, boolean modal) {
		super(owner, (String) null, modal);
	}

	public ModifyServerHostPortDialog(Dialog owner, boolean modal) {
		super(owner, (String) null, modal);
	}

	/**
	 * The title bar height scales 30 pixels against a 900-pixel base; at a height of 768 this is
	 * round(25.6)=26.
	 */
	@Override
	public int getTitileBarHeight() {
		return (int) Math.round(rootSize.getHeight() * 30 / 900f);
	}

	/**
	 * The static slot is cleared only when this object is the registered one, so disposing an
	 * older dialog cannot unregister a newer one.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (instance == this)
			instance = null;
	}

	// 窗口主体控件初始化
	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {

		// Absolute XY layout: every control below is placed at pixel coordinates derived from
		// rootSize, in rows of label plus input.
		body.setLayout(new XYLayout());

		// 字体大小，尺寸根据rootSize计算
		int font13Size = (int) Math.round(rootSize.getHeight() * 13 / 768f);
		// Fonts scale from a 768-pixel design height; at 768 they are 13 and 12 points, and at
		// 1080 they are round(18.28)=18 and round(16.875)=17.
		Font font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font13Size);
		int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768f);
		Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font12Size);

		this.connectServerHostText = new JTextField();
		this.connectServerHostText.setFont(font13);
		
		this.connectServerPortText = new JTextField();
		this.connectServerPortText.setFont(font13);
		
		// In both modes the admin password is required before anything is checked or saved.
		this.adminPwd = new JPasswordField("");
		this.adminPwd.setFont(font13);
		this.adminPwd.setToolTipText("需要超级管理员(admin)权限，请输入登录口令");

		// Inner left and right padding for the three inputs, 3 pixels at a height of 768.
		int marg = (int) Math.round(rootSize.getHeight() * 3 / 768f);
		this.connectServerHostText.setMargin(new Insets(0, marg, 0, marg));
		this.connectServerPortText.setMargin(new Insets(0, marg, 0, marg));
		this.adminPwd.setMargin(new Insets(0, marg, 0, marg));

		this.msgLabel = new JLabel();
		this.msgLabel.setFont(font12);
		
		
		// The mode is read again from the local config, because init0 runs before createDialog
		// computes it for the title.
		CarparkLocalConfig carparkLocalConfig=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		
		boolean isWanClient=carparkLocalConfig.getHost_use().intValue()==1 && carparkLocalConfig.getNet_mode().intValue()==2;

		// 边距尺寸，依然根据rootSize计算
		int margTop = (int) Math.round(rootSize.getHeight() * 25 / 768f);

		// The first two rows are relabelled by mode: in WAN mode the host field shows the cloud
		// host ID and the port field holds the cloud key.
		JLabel bl1 = new JLabel(isWanClient?"云主机ID：":"车场服务器IP：");
		bl1.setFont(font13);

		JLabel bl2 = new JLabel(isWanClient?"云通信秘钥：":"车场服务器端口：");
		bl2.setFont(font13);

		JLabel bl3 = new JLabel("超级管理员密码：");
		bl3.setFont(font13);

		// The label column width comes from the third label's rendered text plus 20 pixels, and
		// the same width is used for all three rows.
		Dimension fsz3 = SwingUtil.getStringFontSize(bl3.getText(), font13);
		int textWidth = fsz3.width + 20;

		int marginRL = (int) Math.round(rootSize.getHeight() * 20 / 768f);
		int margint = (int) Math.round(rootSize.getHeight() * 10 / 768f);
		int gh = (int) Math.round(rootSize.getHeight() * 28 / 768f);
		int x, y, w, h;
		x = marginRL;
		y = margTop;
		w = textWidth;
		h = gh;
		// Input width is what remains of the panel after both side margins and the label column;
		// for example, a 380-pixel panel at height 768 with a 120-pixel label column gives
		// 380-20-20-120=220.
		int pw = panelSize.width - marginRL - marginRL - textWidth;
		body.add(bl1, new XYConstraints(x, y, w, h));
		x += w;
		w = pw;
		body.add(this.connectServerHostText, new XYConstraints(x, y, w, h));

		// Each following row moves down by one row height plus the 10-pixel (at 768) row gap, and
		// x resets to the left margin.
		y += h + margint;
		x = marginRL;
		w = textWidth;
		body.add(bl2, new XYConstraints(x, y, w, h));
		x += w;
		w = pw;
		body.add(this.connectServerPortText, new XYConstraints(x, y, w, h));

		y += h + margint;
		x = marginRL;
		w = textWidth;
		body.add(bl3, new XYConstraints(x, y, w, h));
		x += w;
		w = pw;
		body.add(this.adminPwd, new XYConstraints(x, y, w, h));

		int marg1 = (int) Math.round(rootSize.getHeight() * 8 / 768f);

		// The message label spans the full inner width, under the password row, and shows every
		// progress, error and success text.
		w = panelSize.width - marginRL - marginRL;
		y += h + marg1;
		x = marginRL;
		body.add(this.msgLabel, new XYConstraints(x, y, w, h));

		// The OK button is wider than Cancel (110 against 80 at 768) because its caption holds two
		// actions.
		int buttonW1 = (int) Math.round(rootSize.getHeight() * 80 / 768f);
		int buttonW2 = (int) Math.round(rootSize.getHeight() * 110 / 768f);
		int buttonH = (int) Math.round(rootSize.getHeight() * 25 / 768f);

		this.cancelButton = new JButton("取消");
		this.cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.cancelButton.setFont(font13);
		this.cancelButton.setForeground(new Color(38, 38, 38));
		this.cancelButton.setBackground(new Color(239, 239, 239));
		this.cancelButton.setActionCommand("cancel");
		this.cancelButton.addActionListener(this);
		// This overrides the background set three lines above, so the earlier colour has no
		// visible effect.
		this.cancelButton.setBackground(Color.decode("#FAFAFA"));

		this.okButton = new JButton("确定/检测");
		this.okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.okButton.setFont(font13);
		this.okButton.setForeground(new Color(255, 255, 255));
		this.okButton.setBackground(new Color(20, 138, 224));
		// The OK button's command selects the handler in actionPerformed: doCheckUdpWanok in WAN
		// mode, or the HTTP check in LAN mode.
		if (isWanClient) {
			this.okButton.setActionCommand("checkUdpWanok");		
		}else {
			this.okButton.setActionCommand("ok");	
		}		
		this.okButton.addActionListener(this);
		this.okButton.setBackground(Color.decode("#38A0F4"));
		this.okButton.setForeground(Color.WHITE);

		// The two buttons are centred with three equal gaps; for example, at 768 on a 380-wide
		// panel the gap is (380-80-110)/3=63, so Cancel sits at x=63 and OK at x=206.
		int butGrap = (panelSize.width - buttonW1 - buttonW2) / 3;
		x = butGrap;
		w = buttonW1;

		y += h + marg1;
		h = buttonH;
		body.add(this.cancelButton, new XYConstraints(x, y, w, h));
		x += w + butGrap;
		w = buttonW2;
		body.add(this.okButton, new XYConstraints(x, y, w, h));
		
		// WAN mode shows the stored cloud host ID read-only and masks the key, so the operator can
		// only replace the key.
		if (isWanClient) {
			connectServerHostText.setText(carparkLocalConfig.getCloud_host_id());
			connectServerHostText.setEditable(false);  
			connectServerPortText.setText(signKeyHIDDEN);  
		
		}else {		
			// server_host_port is stored as "host:port"; for example, "abc:8080" splits into "abc"
			// and "8080", while a value without a colon keeps the whole text as host and defaults
			// the port to "80".
			String serverHostPort = ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port();			
			if(serverHostPort != null && serverHostPort.length() > 0) {
				
				int colonIndex = serverHostPort.indexOf(':');
				String ip,port;
				if(colonIndex == -1) {
					ip = serverHostPort;
					port = "80";
				}else {
					ip = serverHostPort.substring(0, colonIndex);
					port = serverHostPort.substring(colonIndex+1);
				}
				connectServerHostText.setText(ip);
				connectServerPortText.setText(port);
			}
		}
	}

	/**
	 * Posts the label update to the Swing thread so that worker threads can report progress; a
	 * null colour keeps the label's current colour.
	 */
	private void setMsg(final String msg, final Color cl) {
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (cl != null) {
					msgLabel.setForeground(cl);
				}
				msgLabel.setText(msg);
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Cancel disposes the dialog, and the two OK commands start the WAN or the LAN check; any
		// other command is ignored.
		final String cmd = e.getActionCommand();
		if ("cancel".equals(cmd)) {
			this.dispose();
		}else if("checkUdpWanok".equals(cmd)) {
			doCheckUdpWanok();
		} else if ("ok".equals(cmd)) {

			// Inputs are validated in order (host, port, password, host not local), and the first
			// failure shows its message, focuses the field and stops.
			String serverHostIp = connectServerHostText.getText();
			if (serverHostIp == null || (serverHostIp = serverHostIp.trim()).length() == 0) {
				this.msgLabel.setForeground(this.errColor);
				this.msgLabel.setText("请输入车场服务器IP");
				connectServerHostText.requestFocus();
				return;
			}
			
			int port;
			String _port = connectServerPortText.getText();
			if (_port == null || (_port = _port.trim()).length() == 0) {
				this.msgLabel.setForeground(this.errColor);
				this.msgLabel.setText("请输入车场服务器端口号");
				connectServerPortText.requestFocus();
				return;
			}else {
				try {
					// Non-numeric text is caught as an exception and anything outside 1..65535 is
					// rejected, so newPort below is always a valid TCP port.
					port = Integer.parseInt(_port);
					if(port<1 || port>65535) {
						this.msgLabel.setForeground(this.errColor);
						this.msgLabel.setText("端口必须是在1-65535之间");
						connectServerPortText.requestFocus();
						return;
					}
				} catch (Exception ex) {
					this.msgLabel.setForeground(this.errColor);
					this.msgLabel.setText("端口必须是数字");
					connectServerPortText.requestFocus();
					return;
				}
			}
			
			final String adminPassword = new String(this.adminPwd.getPassword()).trim();
			if (adminPassword.length() == 0) {
				this.msgLabel.setForeground(this.errColor);
				this.msgLabel.setText("此操作需要超级管理员授权，请输入其登录密码。");
				this.adminPwd.requestFocus();
				return;
			}			
			
			
			// The server address must not be one of this machine's own IPs; a client cannot use
			// itself as its server.
			boolean isLocalIp = ServiceUtil.getServiceContext().isLocalIP(serverHostIp);
			if (isLocalIp) {
				msgLabel.setForeground(errColor);
				msgLabel.setText("服务器IP不能是本机操作系统IP，请重新输入");
				connectServerHostText.requestFocus();
				return;
			}
			
			this.msgLabel.setForeground(this.infoColor);
			this.msgLabel.setText("正在校验管理员口令...");
			
			// If a check is already running, OK stays disabled until the worker's finally block
			// re-enables it, so a second submit is dropped here.
			if(!okButton.isEnabled())return;

			this.okButton.setEnabled(false);
			this.cancelButton.setEnabled(false);
			
			final String newHostIp = serverHostIp;
			final int newPort = port;
			final String adPwd = adminPassword;
			
			// The password check, the HTTP fetch and the database writes run off the Swing thread;
			// the outcome is passed to the finally block through resultEntry.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				
				@Override
				public void run() {
					// The key records the outcome ("error", "success", "confirmRepaire" or
					// "confirmReInit") and the value holds the message; the finally block turns
					// this into UI.
					KeyValueEntry<String,Object> resultEntry=new KeyValueEntry<>();
					CarparkHost marchHost=null;//用于服务器校对后，是否本机IP匹配到无主机编号的情况，需要修复。或者是否是本机所配置的车场客户端主机
					BasicConfigVo vo=null;
					try {
						CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						CarparkUser admin=commonDaoService.selectOne(new SearchParam().addEQ("user_code", "admin"), CarparkUser.class);
						// The admin hash is compared in lower case on both sides, so a stored MD5
						// hex string matches whatever case it was saved in.
						String adminPwdMd5=CryptoUtil.MD5Encode(adPwd).toLowerCase();
						if(admin==null || admin.getPassword()==null || !admin.getPassword().toLowerCase().equals(adminPwdMd5)) {
							resultEntry.setKey("error");
							resultEntry.setValue("操作失败，超级管理员密码错误！");
							return;
						}else {							
							setMsg("正在尝试连接服务器...",infoColor);
							// A null result covers an unreachable server, a wrong reply prefix,
							// and decryption or JSON failure alike; all give the same "cannot
							// connect" error.
							BasicConfigVo config=obtianSeverBasicConfigVo(newHostIp,newPort);
							if(config==null) {
								resultEntry.setKey("error");
								resultEntry.setValue("操作失败，无法连接停车场服务器："+newHostIp+":"+newPort);
								return;
							}
							vo=config;							
							setMsg("正在校验配置信息...",infoColor);
							CarparkHost byhostNoMarchHost=null;							
							CarparkHost serverHost=null;
							// Classifies the server's host list: a client (host_use 1) on net_mode
							// 1 whose host_no equals this station's number is this station's
							// record, and any host with host_use other than 1 is taken as the
							// server, the last one winning if several exist.
							if(config.getHostList()!=null && !config.getHostList().isEmpty()) {
								for(CarparkHost h:config.getHostList()) {
									if(h.getHost_use().intValue()==1) {										
										if(h.getNet_mode().intValue()==1 && h.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
											byhostNoMarchHost=h;
										}
									}else {
										serverHost=h;										
									}
								}
							}	
							// Missing LAN sign keys are compared as empty strings, so two missing
							// keys count as equal.
							String newSignKey=config.getCarpark().getLan_sign_key();
							String localSignKey=ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
							if(newSignKey==null)newSignKey="";
							if(localSignKey==null)localSignKey="";
							
							CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
							
							if(localHost==null) {
								resultEntry.setKey("error");
								resultEntry.setValue("致命错误：本机主机配置丢失！");
								return;
							}
							if(serverHost==null) {
								resultEntry.setKey("error");
								resultEntry.setValue("致命错误：服务器"+newHostIp+"丢失服务器配置！");
								return;
							}
							
							// The server's own record must carry exactly the IP and port the
							// operator typed; otherwise the stored address would disagree with the
							// server's view.
							if(!serverHost.getHost_ip().equals(newHostIp)
									|| serverHost.getHost_port().intValue()!=newPort) {
								resultEntry.setKey("error");
								resultEntry.setValue("服务器配置的IP与端口不一致！"+serverHost.getHost_ip()+":"+serverHost.getHost_port());
								return;
							}
							
							// Normal path: the server lists this station under its current host
							// number and id and the LAN keys agree, so only the stored records
							// need refreshing.
							if(byhostNoMarchHost!=null && localHost.getId().longValue()==byhostNoMarchHost.getId().longValue()
									&& newSignKey.equals(localSignKey)) {
								// The IP the server assigned to this station must be one of its
								// local IPv4 addresses; otherwise the server's record is wrong and
								// nothing is written.
								Set<String> ipset=ServiceUtil.getServiceContext().getLocalIpv4(false);
								if(!ipset.contains(byhostNoMarchHost.getHost_ip())) {
									resultEntry.setKey("error");
									resultEntry.setValue("服务器为此主机设置了错误IP:"+byhostNoMarchHost.getHost_ip());
									return;
								}
								
								boolean changed=false;
								// One transaction refreshes the server host row, this station's
								// row and server_host_port; any exception rolls everything back
								// and is rethrown to the outer catch, which reports it.
								SqlSession session=commonDaoService.openSqlSession();
								try {
								CarparkHost localServerHost=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
								// The cached server row is inserted when absent, replaced when its
								// id differs from the server's record, and otherwise updated only
								// where fields changed.
								if(localServerHost==null) {
									commonDaoService.insert(session, serverHost);
								}else if(localServerHost.getId().longValue() != serverHost.getId().longValue()) {
									commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkHost.class)).addEQ("id", localServerHost.getId()));
									commonDaoService.insert(session, serverHost);
								}else {
									commonDaoService.updateIfChangedByPrimeryKey(session, serverHost,null);
								}								
								
								commonDaoService.updateIfChangedByPrimeryKey(session, byhostNoMarchHost,null);
								String updateHostport=newHostIp+":"+newPort;
								CarparkLocalConfig localConfig=ServiceUtil.getServiceContext().getCarparkLocalConfig();
								// server_host_port is written only when it differs, and changed
								// decides whether the success message says the configuration was
								// updated or found correct.
								if(!updateHostport.equals(localConfig.getServer_host_port())) {									
									CommonParam updateC=new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
									updateC.addEQ("id", localConfig.getId());
									updateC.addUpdate("server_host_port", updateHostport);
									commonDaoService.update(session, updateC);
									localConfig.setServer_host_port(updateHostport);
									changed=true;
								}
								
								session.commit();
								}catch(Exception ex) {
									session.rollback();
									throw ex;
								}finally {
									session.close();
								}
								resultEntry.setKey("success");
								resultEntry.setValue(changed?"操作成功，已更新配置。":"未检测到异常，配置正确。");
								return;
							}else {
								// Fallback path: the host number, id or key did not match, so the
								// station is located by IP among the server's net_mode 1 client
								// hosts; the last one whose IP is local wins.
								List<CarparkHost> allClientHosts=new LinkedList<>();
								Set<String> ipSet=ServiceUtil.getServiceContext().getLocalIpv4(false);
								if(config.getHostList()!=null && !config.getHostList().isEmpty()) {
									for(CarparkHost h:config.getHostList()) {
										if(h.getHost_use().intValue()==1 && h.getNet_mode().intValue()==1) {
											allClientHosts.add(h);
											if(ipSet.contains(h.getHost_ip())) {
												marchHost=h;
											}
										}
									}
								}
								if(allClientHosts.isEmpty()) {
									resultEntry.setKey("error");
									resultEntry.setValue("服务器未配置任何岗亭客户端主机。");
									return;
								}else {
									if(marchHost==null) {
										resultEntry.setKey("error");
										resultEntry.setValue("服务器未将本机IP添加到主机管理中");
										return;										
									}else {		
										CarparkHost localServerHost=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
										String repairMsg;
										// The same LAN key plus the same cached server host number
										// means only this station's number changed, so a repair is
										// offered; otherwise the server looks re-deployed and the
										// riskier re-init is offered.
										if(newSignKey.equals(localSignKey) && localServerHost!=null && localServerHost.getHost_no().equals(serverHost.getHost_no())) {
											repairMsg="需要修复配置：主机编号不一致！这会导致无法连接服务器！\n 本主机应该是被服务器删除后再重新添加！\n 请点击下方【修复】配置，系统将部署为【"+marchHost.getHost_name()+"】。";
											resultEntry.setKey("confirmRepaire");
										}else {
											repairMsg="风险操作：主机编号丢失！\n服务器应该是重新部署的主机。\n建议服务器恢复之前的数据。\n当然如果仍要继续配置，软件将会重启，并重新同步服务器数据。\n这可能会导致部分数据不一致或丢失。\n您确定还需要继续将本机部署为【"+marchHost.getHost_name()+"】吗？";
											resultEntry.setKey("confirmReInit");											
										}
										resultEntry.setValue(repairMsg);										
										return;	
									}
								}								
							}
						}						
					}catch(Throwable ex) {
						// Catches Throwable so that even errors fall through to the finally block,
						// which re-enables the buttons and reports the failure.
						GuiLog.getLog().warn("", ex);
						resultEntry.setKey("error");
						resultEntry.setValue("操作失败，原因："+ex.getMessage());
						return;
					}finally {			
						// The finally block runs on every return above; marchHost and vo are
						// copied into finals so the Swing runnable can capture them.
						final CarparkHost marchHost0=marchHost;
						final BasicConfigVo configVo=vo;
						SwingUtil.invokeLater(new Runnable() {
							@Override
							public void run() {
								okButton.setEnabled(true);
								cancelButton.setEnabled(true);
								
								if("error".equals(resultEntry.getKey())) {
									msgLabel.setForeground(errColor);
									msgLabel.setText((String) resultEntry.getValue());		
								}else if("success".equals(resultEntry.getKey())) {
									msgLabel.setForeground(infoColor);
									msgLabel.setText((String) resultEntry.getValue());
								}else if("confirmRepaire".equals(resultEntry.getKey()) || "confirmReInit".equals(resultEntry.getKey())) {
									String tiil="confirmRepaire".equals(resultEntry.getKey())?"检测到异常需要修复":"风险警告操作";
									String okText="confirmRepaire".equals(resultEntry.getKey())?"修复":"已知风险,仍要继续";
									// The first runnable ("give up") closes the dialog; the second
									// passes the chosen host and the fetched config to
									// doReinitClient with the typed IP and port.
									MacOptionDialog.showConfirmDialog(ModifyServerHostPortDialog.this, tiil, (String) resultEntry.getValue(), new Runnable() {										
										@Override
										public void run() {
											ModifyServerHostPortDialog.closeIfShow();
										}
									}, "放弃", new Runnable() {										
										@Override
										public void run() {											
											doReinitClient(newHostIp,newPort,marchHost0,configVo);
										}
									}, okText, Color.WHITE);
								}
							}
						});
					}
				}
			});			
		}
	}
	
	/**
	 * Fetches the server's install configuration over plain HTTP and returns null on any failure,
	 * after logging it.
	 */
	private BasicConfigVo obtianSeverBasicConfigVo(String serverHost,int serverPort) {
		try{
			String url="http://"+serverHost;
			// Port 80 is left out of the URL because it is the HTTP default.
			if(serverPort!=80) {
				url+=":"+serverPort;
			}
			url+="/obtainInstallClientVo.action";			
			// A fresh operation token pair is made per call: the value is sent as the query
			// parameter, and a valid reply must start with the key.
			KeyValueEntry<String,String> vToken=InstallInitAction.createOPTocken(new HashMap<String,Object>());
			
			url+="?optocken="+vToken.getValue();
			
			String result=(String)HttpUtil.doRequest(url.toString(), null, null, null, null,HttpUtil.createSimpleStringCallback(), 5000,8000);
			if(result==null || !result.startsWith(vToken.getKey())) {
				return null;
			}
			// The reply is laid out as the token key, one separator character, then encrypted JSON
			// in hex, which is decrypted with the shared common key.
			String resultJsonHex=result.substring(vToken.getKey().length()+1);
			Key key=ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
			String resultJson=CryptoUtil.decrypt(resultJsonHex, "UTF-8", key, key.getAlgorithm());
			BasicConfigVo vo=GsonBuilder.create().fromJson(resultJson, BasicConfigVo.class);
			return vo;
		}catch(Throwable ex) {
			ServiceLog.getLog().warn(ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Rewrites the local carpark, local config and host tables from the server's config, and the
	 * role and user tables when the server sent any, then restarts the application; called from
	 * the confirm dialog's continue action.
	 */
	private void doReinitClient(String serverHost,int serverPort,CarparkHost installHost,BasicConfigVo vo) {
		this.msgLabel.setForeground(this.infoColor);
		this.msgLabel.setText("正在保存设置...");
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {			
			@Override
			public void run() {
				Throwable ex=null;
				try {
					CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					SqlSession session=commonDaoService.openSqlSession();
					try {
						// seq_prefix is the number of whole seconds from a fixed reference moment,
						// set on the calendar below, to now with the milliseconds cleared; for
						// example, now 100000 s after it gives 100000, and Math.abs keeps the
						// value non-negative when the clock is earlier.
						Calendar calendar=Calendar.getInstance();
						calendar.set(Calendar.MILLISECOND, 0);
						final Date now=calendar.getTime();
						calendar.set(2019, 0, 1, 0, 0, 0);
						final int seq_prefix=Math.abs((int)((now.getTime()-calendar.getTimeInMillis())/1000));
						
						commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(Carpark.class)));
						commonDaoService.insert(session, vo.getCarpark());
						
						// A new config row with id 1 replaces the old one, keeping only the old
						// auth_info and taking the host number, role, net mode, carpark and
						// project from the chosen host.
						final CarparkLocalConfig localConfig=new CarparkLocalConfig();
						localConfig.setAuth_info(ServiceUtil.getServiceContext().getCarparkLocalConfig().getAuth_info());
						localConfig.setCarpark_id(installHost.getCarpark_id());
						localConfig.setHost_no(installHost.getHost_no());
						localConfig.setHost_use(installHost.getHost_use());
						localConfig.setId(1);
						localConfig.setNet_mode(installHost.getNet_mode());
						localConfig.setProject_id(installHost.getProject_id());
						localConfig.setSeq_prefix(seq_prefix);
						localConfig.setServer_host_port(serverHost+":"+serverPort);
						commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkLocalConfig.class)));
						commonDaoService.insert(session, localConfig);		
						
						// The whole host table is cleared and refilled with the server's list,
						// inside the same transaction as the carpark and config rows.
						commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkHost.class)));
						for(CarparkHost h:vo.getHostList()) {
							commonDaoService.insert(session, h);
						}
						
						// Roles and users are replaced only when the server sends a non-empty
						// list, so an empty or missing list keeps the local rows.
						if(vo.getRoleList()!=null && !vo.getRoleList().isEmpty()) {
							commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkRole.class)));
							for(CarparkRole r:vo.getRoleList()) {
								commonDaoService.insert(session, r);
							}
						}
						
						if(vo.getUserList()!=null && !vo.getUserList().isEmpty()) {
							commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkUser.class)));
							for(CarparkUser u:vo.getUserList()) {
								commonDaoService.insert(session, u);
							}
						}
						// Commit happens only after every delete and insert succeeds; any
						// throwable rolls back and is rethrown to the outer catch.
						session.commit();
					}catch(Throwable ex0) {
						session.rollback();
						throw ex0;
					}finally {
						session.close();
					}
					// The runtime-dir sync file is deleted only after a successful commit; an
					// earlier failure skips this step.
					String fileName = "syncData.conf"; 
					File file = new File(PathFinder.findLocalRuntimeDir(), fileName);
					if(file.exists() && file.isFile()) {
						file.delete();
					}					
				}catch(Throwable ex0) {
					ex=ex0;
					ServiceLog.getLog().warn("", ex0);
				}finally {
					final Throwable ex1=ex;
					SwingUtil.invokeLater(new Runnable() {						
						@Override
						public void run() {
							cancelButton.setEnabled(true);
							okButton.setEnabled(true);
							// The restart is requested only when no exception was recorded; on
							// failure the buttons are re-enabled and the error message is shown.
							if(ex1!=null) {
								msgLabel.setForeground(errColor);
								msgLabel.setText("正在保存设置失败！原因:"+ex1.getMessage());
							}else {
								msgLabel.setForeground(infoColor);
								msgLabel.setText("数据保存成功！正在重启软件...");
								ServiceUtil.getServiceContext().restartSystem();
							}
						}
					});
					
				}
			}
		});
	}
	
	
	//使用云秘钥，检验新Cloudhost信息是否正确，并尝试重新从服务器同步配置
	private void doCheckUdpWanok() {
		
		// The cloud host ID comes from the stored config rather than the read-only field, and
		// without it nothing can be checked.
		String cloudHostId=ServiceUtil.getServiceContext().getCarparkLocalConfig().getCloud_host_id();
		if(cloudHostId==null || (cloudHostId=cloudHostId.trim()).length()==0) {
			msgLabel.setForeground(errColor);
			msgLabel.setText("致命错误，缺少云主机ID，系统需要重新安装部署");			
			return;
		}
		
		String cloudSignKey=connectServerPortText.getText();
		if(cloudSignKey==null || (cloudSignKey=cloudSignKey.trim()).length()==0) {
			msgLabel.setForeground(errColor);
			msgLabel.setText("请输入车场云端通信秘钥");
			connectServerPortText.requestFocus();
			return;			
		}else {
			
			// An unchanged placeholder means "use the stored key", which is decoded from the
			// encrypted config value and must be 32 characters.
			if(signKeyHIDDEN.equals(cloudSignKey)) {
				String signKey0=CarparkUdpP2pConnection.getSignKey(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCloud_carpark_sign_key());
				if(signKey0==null || signKey0.length()!=32) {					
					msgLabel.setForeground(errColor);
					msgLabel.setText("云端通信秘钥配置错误，请重新输入");
					connectServerPortText.requestFocus();
					return;
				}
				cloudSignKey=signKey0;
			}else {
				// A newly typed key must be exactly 32 characters and contain no '*', so a partly
				// edited placeholder is rejected.
				if(cloudSignKey.length()!=32) {
					msgLabel.setForeground(errColor);
					msgLabel.setText("云端通信秘钥错误，请重新输入");
					connectServerPortText.requestFocus();
					return;
				}else {
					if(cloudSignKey.indexOf('*')!=-1) {
						msgLabel.setForeground(errColor);
						msgLabel.setText("云端通信秘钥错误，请重新输入");
						connectServerPortText.requestFocus();
						return;
					}
				}
			}			
		}
		
		final String adminPassword = new String(this.adminPwd.getPassword()).trim();
		if (adminPassword.length() == 0) {
			this.msgLabel.setForeground(this.errColor);
			this.msgLabel.setText("此操作需要超级管理员授权，请输入其登录密码。");
			this.adminPwd.requestFocus();
			return;
		}
	
		// The key field is disabled along with both buttons; showErr and the success path in
		// doWanClientInstall0 re-enable all three.
		this.msgLabel.setForeground(this.infoColor);
		this.msgLabel.setText("正在校验管理员秘钥...");
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		connectServerPortText.setEnabled(false);
		
		final String cloudSignKey0=cloudSignKey;
		final String cloudHostId0=cloudHostId;
		final String adPwd = adminPassword;
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			
			@Override
			public void run() {
				// A database failure during the admin check has its own message, distinct from a
				// wrong password.
				try {
					CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					CarparkUser admin=commonDaoService.selectOne(new SearchParam().addEQ("user_code", "admin"), CarparkUser.class);
					String adminPwdMd5=CryptoUtil.MD5Encode(adPwd).toLowerCase();
					if(admin==null || admin.getPassword()==null || !admin.getPassword().toLowerCase().equals(adminPwdMd5)) {
						showErr("操作失败，超级管理员密码错误！");
						return;
					}
				}catch(Exception ex) {
					showErr("操作失败,查询数据库异常");					
					return;
				}					
				
				Map<String,Object> vmap=null;
				try{
					setMsg("正在验证云端通信秘钥是否正确...",infoColor);
					// The cloud validation waits up to 15 seconds and may write progress to
					// msgLabel; only a "SUCCESS" key with a map value lets the flow continue.
					KeyValueEntry<String,Object> entry=DeploySetupDialog.validateCloudHostId(cloudHostId0, cloudSignKey0, 15*1000, msgLabel);
					if(entry==null) {
						showErr("连接云端失败");
						return;
					}
					if(!"SUCCESS".equals(entry.getKey())) {
						showErr(entry.getValue()==null?"连接云端失败":entry.getValue().toString());
						return;
					}
					vmap=(Map<String,Object>)entry.getValue();
				}catch(Throwable ex) {
					showErr("连接云端异常");
					return;
				}
				
				setMsg("正在与停车场服务器建立连接...",null);
				
				try {
					// Runs on this worker thread; any exception thrown inside is shown as the
					// failure reason.
					doWanClientInstall0(cloudHostId0, cloudSignKey0, vmap);
				} catch (Exception ex) {
					showErr("操作失败:"+ex.getMessage());
					return;
				}	
			}
		});

	}
	
	/**
	 * Opens a UDP peer-to-peer session through the cloud, fetches the configuration over it, then
	 * updates the local key, host number and host and carpark rows; each step's failure ends in
	 * showErr.
	 */
	private void doWanClientInstall0(String cloudHostId,String cloudSignKey,Map<String,Object> vmap) throws Exception{	
		
		Throwable ex=null;
		CarparkUdpConnSession connsession=null;
		BasicConfigVo basicConfigVo=null;
		

		try {
			CarparkUdpP2pConnector conn=new CarparkUdpP2pConnector(cloudHostId, cloudSignKey);
			// The connector gets 15 seconds and the wait gets 16, so a connector timeout or error
			// normally arrives before the wait itself times out.
			final OperationFuture<CarparkUdpConnSession> connectFuture=conn.connect(15*1000);			
			try {
				connsession=connectFuture.get(16, TimeUnit.SECONDS);
			}catch(Throwable ex1) {
				// An exception stored in a finished future is preferred over the wait's own
				// exception, because it carries the real cause.
				if(connectFuture.isDone() && connectFuture.getException()!=null) {
					ex=connectFuture.getException();
				}
				if(ex==null)ex=ex1;
			}						
		} catch (Exception ex1) {
			ex=ex1;
		}
		// No session and no error means the wait returned nothing, which is reported as a
		// connection timeout.
		if(ex==null && connsession==null) {
			ex=new TimeoutException("连接超时");
		}
		if(connsession!=null) {
			setMsg("成功连接停车场服务器！正在获取部署配置...",null);			
			
			// The config fetch has 10 seconds and the wait 11, with the same one-second margin and
			// error preference as the connect step.
			OperationFuture<BasicConfigVo> configFuture=DeploySetupDialog.obtianSeverBasicConfigVoFromUdp(connsession,10*1000);				
			try {
				basicConfigVo=configFuture.get(11,TimeUnit.SECONDS);
			}catch(Exception ex1) {		
				if(configFuture.isDone() && configFuture.getException()!=null) {
					ex=configFuture.getException();
				}
				if(ex==null)ex=ex1;
			}
			// A missing config always ends in a timeout error, which replaces any cause recorded
			// just above.
			if(basicConfigVo==null) {
				ex=new TimeoutException("获取部署配置信息超时");
			}
		}else {
			if(ex==null)ex=new TimeoutException("连接超时");
		}
		if(basicConfigVo!=null && connsession!=null) {//SUCCESS
			setMsg("获取本机配置成功，正在校验配置信息",null);			

			CarparkHost serverHost=null;
			CarparkHost installHost=null;
		
			if(basicConfigVo.getHostList()!=null && !basicConfigVo.getHostList().isEmpty()) {
				// Hosts are matched by the host numbers the session reports: this station's number
				// marks the install host and the carpark server's number marks the server host;
				// continue keeps one record from filling both roles.
				for(CarparkHost host:basicConfigVo.getHostList()) {
					if(connsession.getLocalHostNo().equals(host.getHost_no())) {
						installHost=host;
						continue;
					}
					if(connsession.getCarparkSeverHostNo().equals(host.getHost_no())) {
						serverHost=host;
					}
				}
			}
			
			if(installHost==null) {				
				showErr("获取配置信息失败！停车场服务器缺少本机主机配置");			
				return;				
			}else if(serverHost==null) {
				showErr("获取配置信息失败！缺少服务器主机配置");			
				return;	
			}else {
				String serverHostIp=serverHost.getHost_ip();
				Integer serverHttpPort=serverHost.getHost_port();
				if(serverHttpPort==null) {
					serverHttpPort=80;
				}	
				
				if(serverHostIp==null)serverHostIp="192.168.8.1";
				
				
				
				boolean needUpdateLocalConfig=false;
				CarparkLocalConfig localConfig=ServiceUtil.getServiceContext().getCarparkLocalConfig();
				
				final Key key=ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				// The key is encrypted with the common key and compared with the stored
				// ciphertext; a difference stores the new value and marks the config for update.
				final String cloud_carpark_sign_key1=CryptoUtil.encrypt(cloudSignKey, "UTF-8", key, key.getAlgorithm());
				
				if(!cloud_carpark_sign_key1.equals(localConfig.getCloud_carpark_sign_key())) {
					localConfig.setCloud_carpark_sign_key(cloud_carpark_sign_key1);
					needUpdateLocalConfig=true;
				}				
				
				// The host number the server knows this station by replaces a different local one,
				// so later connections present the server's number.
				if(!installHost.getHost_no().equals(localConfig.getHost_no())) {
					localConfig.setHost_no(installHost.getHost_no());
					needUpdateLocalConfig=true;
				}
				
				CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				if(needUpdateLocalConfig) {					
					// The config row is written only when the key or host number changed; the
					// server and install host rows and the carpark row are then synced from the
					// fetched data.
					commonDaoService.updateIfChangedByPrimeryKey(localConfig,null);
				}
				commonDaoService.synDataByPrimeryKey(serverHost);
				commonDaoService.synDataByPrimeryKey(installHost);
				if(basicConfigVo.getCarpark()!=null) {
					commonDaoService.updateIfChangedByPrimeryKey(basicConfigVo.getCarpark(), null);
				}				
				SwingUtil.invokeLater(new Runnable() {				
					@Override
					public void run() {
						cancelButton.setEnabled(true);
						okButton.setEnabled(true);
						connectServerPortText.setEnabled(true);
						msgLabel.setForeground(infoColor);
						msgLabel.setText("配置检测完成，成功接入服务器！");
					}
				});
				return;				
			}
		}else {//error
			// The message tells a failed connection apart from a failed config fetch and appends
			// the exception's message when it is non-empty.
			String errMsg;
			if(connsession==null) {				
				errMsg="连接停车场服务器失败！";
				if(ex!=null) {
					String dr=ex.getMessage();
					if(dr!=null && dr.length()>0) {
						errMsg+=dr;
					}
				}
				
			}else {
				errMsg="获取配置信息失败！";
				if(ex!=null) {
					String dr=ex.getMessage();
					if(dr!=null && dr.length()>0) {
						errMsg+=dr;
					}
				}
			}
			showErr(errMsg);
			return;		
		}		
	}
	
	
	/**
	 * Shared failure exit for the WAN flow: on the Swing thread it re-enables both buttons and the
	 * key field, then shows the message in the error colour.
	 */
	private void showErr(final String errMsg) {
		SwingUtil.invokeLater(new Runnable() {						
			@Override
			public void run() {
				cancelButton.setEnabled(true);
				okButton.setEnabled(true);
				connectServerPortText.setEnabled(true);
				msgLabel.setForeground(errColor);	
				msgLabel.setText(errMsg);
			}
		});
	}

}
