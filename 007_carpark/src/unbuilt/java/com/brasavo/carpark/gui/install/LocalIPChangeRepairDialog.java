/*
 * Shows a dialog reporting that the IP address stored for this car-park host differs from the
 * addresses the operating system reports, and offers repairs. createDialog builds it on the Swing
 * event thread, sizes it from the screen height and passes the host and local-config records that
 * init0 turns into message rows and buttons. When host_use is 1 the dialog offers to open the
 * management server's host page in a browser. Otherwise it offers to rewrite the host IP and
 * server address in the database on a worker thread, then notify the other hosts over HTTP.
 * repairResultFuture reports TRUE after a completed rewrite and null when the user closes.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.service.impl.BasicSettingServiceImpl;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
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
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.ibatis.session.SqlSession;

/**
 * 本机IP更变窗口
 */
public class LocalIPChangeRepairDialog extends MacDialog implements
		ActionListener, ProcessMessageUI {
	private static final long serialVersionUID = -3070117850017054182L;

	/**
	 * Host record whose IP is being repaired; createDialog assigns it before init, and a
	 * successful rewrite updates its IP and update time in memory after the database commit.
	 */
	private CarparkHost localhost;
	/**
	 * Local configuration row; its server_host_port is the base of every server URL built here and
	 * is replaced after a successful rewrite.
	 */
	private CarparkLocalConfig localConfig;

	/**
	 * Screen size that every pixel and font size here is scaled from, using a 768-pixel-high
	 * reference screen; createDialog sets it before init, so reading it earlier would throw a
	 * NullPointerException.
	 */
	private Dimension mainSize;

	/**
	 * Builds and shows the dialog on the event thread and returns a future that receives the
	 * dialog, or any Throwable thrown while building it. The owner window decides which
	 * constructor is used, and any non-Component parent gives an ownerless dialog. For a modal
	 * dialog, setVisible(true) blocks until the dialog is hidden, so the future completes only
	 * after the user has finished with it. Example: on a screen 1080 pixels high the size is
	 * round(1080*600/768)=844 by round(1080*400/768)=563.
	 */
	public static OperationFuture<LocalIPChangeRepairDialog> createDialog(
			final Object parentCompent, final boolean modal, final CarparkHost localhost,
			final CarparkLocalConfig localConfig) {
		final OperationFutureHandler<LocalIPChangeRepairDialog> f = ServiceUtil
				.getServiceContext().createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				try {

					Window rootWidnow = null;
					LocalIPChangeRepairDialog dilog;
					Component c = null;
					if (parentCompent != null
							&& (parentCompent instanceof Component)) {
						c = (Component) parentCompent;
					}
					if (c == null) {
						dilog = new LocalIPChangeRepairDialog();
					} else {
						Window w = SwingUtil.getWindowForComponent(c);
						if (w instanceof Frame) {
							dilog = new LocalIPChangeRepairDialog(
									(Frame) w, modal);
						} else if (w instanceof Dialog) {
							dilog = new LocalIPChangeRepairDialog(
									(Dialog) w, modal);
						} else if (w instanceof Window) {
							dilog = new LocalIPChangeRepairDialog(
									(Window) w, modal);
						} else {
							dilog = new LocalIPChangeRepairDialog();
						}
						rootWidnow = w;
					}
					// Size and records must be set before init, because init0 and
					// getTitileBarHeight read them.
					dilog.mainSize = SwingUtil.getScreenSize();
					dilog.localhost = localhost;
					dilog.localConfig = localConfig;
					int width = (int) Math.round(dilog.mainSize.getHeight()
							* new Double(600) / new Double(768));
					int hegiht = (int) Math.round(dilog.mainSize.getHeight()
							* new Double(400) / new Double(768));
					Dimension dialogSieze = new Dimension(width, hegiht);
					
					dilog.init(dialogSieze, rootWidnow);
					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin()
							.getImage("logo");
					dilog.setIconImage(logo);
					dilog.setVisible(true);
					f.setResult(dilog);
				} catch (Throwable ex) {
					f.setException(ex);
				}
			}
		});
		return f;
	}

	public LocalIPChangeRepairDialog() {
		super();
	}

	public LocalIPChangeRepairDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public LocalIPChangeRepairDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public LocalIPChangeRepairDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	/**
	 * Title bar height is 30/900 of the screen height, e.g. 30 on a 900-pixel screen and
	 * round(25.6)=26 on a 768-pixel screen.
	 */
	public int getTitileBarHeight() {
		return (int) Math.round(mainSize.getHeight() * new Double(30.00)
				/ new Double(900));
	}
	
	
	
	/**
	 * Created in init0, so getRepairResultFuture returns null until the body has been built.
	 */
	private OperationFutureHandler<Boolean> repairResultFuture;

	
	
	public OperationFutureHandler<Boolean> getRepairResultFuture() {
		return repairResultFuture;
	}

	

	/**
	 * Exists only when host_use is not 1 and the OS reports at least one IPv4 address. Its first
	 * entry has a null key and serves as a "choose an IP" placeholder.
	 */
	private JComboBox<ComboBoxEntry<String>> localIPBox;

	@SuppressWarnings("unchecked")
	protected void init0(JPanel body, Dimension panelSize,Component parentComponent) {
		// A new future per build; only the close button and a completed rewrite set its result.
		repairResultFuture=ServiceUtil.getServiceContext().createOperationFuture();
		boolean isClient = false;
		setTitleInfo("IP配置异常");
		body.setLayout(new XYLayout());
		
		int font13Size = (int) Math.round(mainSize.getHeight() * 13.00
				/ new Double(768));
		int font12Size = (int) Math.round(mainSize.getHeight() * 12.00
				/ new Double(768));
		String fontName = SwingUtil
				.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);
		// A host_use of 1 selects the login-to-server path; any other value selects the local
		// rewrite path. A null host_use would throw here.
		isClient = localhost.getHost_use().intValue() == 1;
		int marginLeft = (int) Math.round(mainSize.getHeight() * 20.00
				/ new Double(768));
		int msgHeight = (int) Math.round(mainSize.getHeight() * 35.00
				/ new Double(768));
		int marginTop = marginLeft;
		int msgWidth = panelSize.width - 2 * marginLeft;
		int x = marginLeft;
		int y = marginTop;
		String msg1, msg2, msg3, msg4, msg5, msg6;
		Color msgColor = Color.BLACK;
		// OS IPv4 addresses. A null or empty set means nothing can be repaired from this dialog,
		// so only the exit instructions and a close button are shown.
		Set<String> ipset = ServiceUtil.getServiceContext().getLocalIpv4(true);
		if (isClient) {
			msg1 = "管理服务器配置的IP："
					+ localhost.getHost_ip() + " ["
					+ localhost.getHost_name() + "] 与本机操作系统IP不一致";
			msg2 = "本机操作系统IP：";
			if (ipset != null && !ipset.isEmpty()) {
				msg2 += ipset.toString();
			} else {
				msg2 += "本机网卡还没有分配IP";
			}
			msg3 = "这导致与其他岗亭主机/服务器无法同步数据，可尝试以下方式修复";
			if (ipset != null && !ipset.isEmpty()) {
				msg4 = "方式一：点击【关闭】退出软件，修改操作系统IP为：" + localhost.getHost_ip()
						+ "，然后重启软件";
				msg5 = "方式二：点击【登录服务器】，在【系统设置-基础设置-岗亭/主机设置】中";
				msg6 = "修改此岗亭主机（" + localhost.getHost_name() + "）的IP，然后点击【关闭】退出并重启软件";
			} else {
				msg4 = "点击【关闭】退出软件，设置操作系统IP为：" + localhost.getHost_ip()
						+ "，然后重启软件";
				msg5 = "";
				msg6 = "";
			}
		} else {
			msg1 = "系统配置的IP：" + localhost.getHost_ip()
					+ " [" + localhost.getHost_name() + "] 与本机操作系统不一致";
			msg2 = "本机操作系统IP：";
			if (ipset != null && !ipset.isEmpty()) {
				msg2 += ipset.toString();
			} else {
				msg2 += "本机网卡还没有分配IP";
			}
			msg3 = "这导致与其他岗亭主机无法同步数据，可尝试以下方式修复";
			if (ipset != null && !ipset.isEmpty()) {
				msg4 = "方式一(推荐)：点击【关闭】退出软件，修改操作系统IP为："
						+ localhost.getHost_ip() + "，然后重启软件";
				msg5 = "方式二(不推荐)：选择一个本机IP，点击【更改配置】";
				msg6 = "如果选择方式二，车场如有多个岗亭主机，还需要到每个岗亭软件中重新设置服务器IP";
			} else {
				msg4 = "点击【关闭】退出软件，设置操作系统IP为："
						+ localhost.getHost_ip() + "，然后重启软件";
				msg5 = "";
				msg6 = "";
			}
		}
		String[] sv = new String[] { msg1, msg2, msg3, msg4, msg5, msg6 };
		JLabel label;
		for (int i = 0; i < sv.length; i++) {
			// Empty messages (msg5 and msg6 when no IP exists) are skipped without advancing y, so
			// no blank rows appear.
			if (sv[i].length() != 0) {
				label = new JLabel(sv[i]);
				label.setFont(font13);
				label.setForeground(msgColor);
				body.add(label, new XYConstraints(x, y, msgWidth, msgHeight));
				y += msgHeight;
			}

		}
		int marginTop1 = (int) Math.round(mainSize.getHeight() * 8.00
				/ new Double(768));
		int marginIpSelectHidht = (int) Math.round(mainSize.getHeight()
				* new Double(28.00) / new Double(768));
		y += marginTop1;
		// The IP selector is laid out beside its caption: the caption width is measured in font13,
		// and the combo box starts where the caption ends.
		if(!isClient){
			if (ipset != null && !ipset.isEmpty()) {
				JLabel invLabel = new JLabel("更改配置IP为：");
				invLabel.setFont(font13);
				int textLen = SwingUtil.getStringFontSize(
						invLabel.getText(), font13).width;
				body.add(invLabel, new XYConstraints(x, y, textLen,
						marginIpSelectHidht));
				int selectWidth = (int) Math.round(mainSize.getHeight() * 200.00
						/ new Double(768));
				x = x + textLen;
				Vector<ComboBoxEntry<String>> ips = new Vector<>();
				ips.add(new ComboBoxEntry<String>(null, "请选择一个本机IP"));
				if (ipset != null && !ipset.isEmpty()) {
					for (String ip : ipset) {
						ips.add(new ComboBoxEntry<String>(ip, ip));
					}
				}
				localIPBox = new JComboBox<>(ips);
				localIPBox.setBackground(Color.WHITE);
				localIPBox.setFont(font13);
				body.add(localIPBox, new XYConstraints(x, y, selectWidth,
						marginIpSelectHidht));
				y = y + marginIpSelectHidht;
			}
		}
		x = marginLeft;
		
		int msgMarTop = (int) Math.round(mainSize.getHeight() * 12.00
				/ new Double(768));
		int msgHegiht = (int) Math.round(mainSize.getHeight() * 20.00
				/ new Double(768));
		y = y + msgMarTop;

		int buttonH = (int) Math.round(mainSize.getHeight() * 25.00
				/ new Double(768));
		int buttonY = y + msgHegiht + msgMarTop;
		int buttonW1 = (int) Math.round(mainSize.getHeight() * 80.00
				/ new Double(768));
		int buttonW2;
		int buttonX;
		// msgLabel and the second button are created only here, so msgLabel stays null on the
		// no-IP path and setprocessMessage has to check for that.
		if (ipset != null && !ipset.isEmpty()) {
			// 进度/提示信息只在可修复时显示
			msgLabel = new JLabel();
			msgLabel.setFont(font12);
			body.add(msgLabel, new XYConstraints(x, y, msgWidth, msgHegiht));
			if(!isClient){
				buttonW2 = (int) Math.round(mainSize.getHeight() * 95.00
						/ new Double(768));
			}else{
				buttonW2 = (int) Math.round(mainSize.getHeight() * 100.00
						/ new Double(768));
			}
			// The two buttons split the free width into three equal gaps. Example at 768 high with
			// a 600-wide panel: w1=80 and w2=95 give a gap of (600-80-95)/3=141, so close sits at
			// x=141 and the second button at 141+141+80=362.
			int buttonGrap = (panelSize.width - buttonW1 - buttonW2) / 3;
			buttonX = buttonGrap;
			closeButton = new JButton("关闭");
			closeButton.setFont(font12);
			closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			closeButton.setToolTipText("点击退出系统");
			closeButton.setActionCommand("closeButton");
			closeButton.addActionListener(this);
			closeButton.setBackground(Color.decode("#FAFAFA"));
			if(isClient){
				loginButton = new JButton("登录服务器");
				loginButton.setFont(font12);
				loginButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				loginButton.setToolTipText("点击登录管理系统");
				loginButton.setActionCommand("loginManger");
				loginButton.addActionListener(this);
				loginButton.setBackground(Color.decode("#249E92"));
				loginButton.setForeground(Color.WHITE);
			}else{
				updateButton = new JButton("更改配置");
				updateButton.setFont(font12);
				updateButton.addActionListener(this);
				updateButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				updateButton.setActionCommand("upateLocalConfigButton");
				updateButton.setBackground(Color.decode("#38A0F4"));
				updateButton.setForeground(Color.WHITE);
			}
			body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1,
					buttonH));
			buttonX += buttonGrap + buttonW1;
			if(isClient){
				body.add(loginButton, new XYConstraints(buttonX, buttonY,
						buttonW2, buttonH));
			}else{
				body.add(updateButton, new XYConstraints(buttonX, buttonY,buttonW2, buttonH));
			}
			
		} else {
			msgHegiht = (int) Math.round(mainSize.getHeight() * 25.00
					/ new Double(768));
			buttonH = (int) Math.round(mainSize.getHeight() * 25.00
					/ new Double(768));
			// With no IP, the lone close button is centred and placed one message height above the
			// bottom edge, e.g. 400-25-25=350 on a 768-high screen with a 400-high panel.
			buttonY = panelSize.height - msgHegiht - buttonH;
			buttonW1 = (int) Math.round(mainSize.getHeight() * 80.00
					/ new Double(768));
			buttonX = (panelSize.width - buttonW1) / 2;
			closeButton = new JButton("关闭");
			closeButton.setFont(font12);
			closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			closeButton.setToolTipText("点击退出系统");
			closeButton.setActionCommand("closeButton");
			closeButton.setBackground(Color.decode("#FAFAFA"));
			closeButton.addActionListener(this);
			body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1,
					buttonH));
		}
	}

	private JLabel msgLabel;

	/**
	 * Thread-safe progress update: the text is posted to the event thread, so the worker threads
	 * below can call it. It does nothing when msgLabel was never created.
	 */
	@Override
	public void setprocessMessage(final String processMessage) {
		if (msgLabel != null) {
			SwingUtil.invokeLater(new Runnable() {
				public void run() {
					msgLabel.setText(processMessage);
				}
			});

		}
	}

	/**
	 * Red marks failure text; msgColor marks progress text on msgLabel. init0 has a black local
	 * variable of the same name for the fixed rows, which hides this field there.
	 */
	private Color redColor = Color.decode("#FF0000");
	private Color msgColor = Color.decode("#0A1676");

	private JButton closeButton;
	private JButton loginButton;
	private JButton updateButton;

	// 把本机主机IP及服务器地址改为新IP，并通知其他岗亭主机
	private void doUpdateLocalServerIP(final String newIp) {
		// Ignoring calls while the button is disabled keeps a second confirmation from starting
		// another rewrite while one is running. Both buttons stay disabled until the finally block
		// re-enables them on the event thread.
		if (!updateButton.isEnabled()) {
			return;
		}
		msgLabel.setForeground(msgColor);
		updateButton.setEnabled(false);
		closeButton.setEnabled(false);
		msgLabel.setText("正在保存配置...");
		ServiceUtil.getServiceContext().getWorkThreadPool()
				.submit(new Runnable() {
					public void run() {
						Throwable ex0 = null;
						StringBuilder alertMsg = new StringBuilder();
						try {
							CommonDaoService commonDaoService = ServiceUtil
									.getServiceContext().getService(
											CommonDaoService.class);
							final Integer carpark_id = ServiceUtil
									.getServiceContext().getCarparkId();
							final Integer project_id = ServiceUtil
									.getServiceContext().getProjectId();
							// Loads every host of the current car park and project, ordered by
							// host_no. The list serves three purposes: it confirms this host still
							// exists, it detects IP clashes, and it gives the set of hosts to
							// notify.
							List<CarparkHost> hostList = commonDaoService
									.selectList(
											new SearchParam().addEQ(
													"carpark_id", carpark_id)
													.addEQ("project_id",
															project_id)
													.setOrerbySql("host_no"),
											CarparkHost.class, null);

							if (hostList == null || hostList.isEmpty()) {
								throw new Exception("主机不存在，或已被删除");
							} else {
								String ipcrash = null;
								boolean found = false;
								// Matches this host by host_no rather than by IP, because its IP
								// is what is changing. The loop stops at the first other host
								// already using newIp.
								loop: //
								for (CarparkHost h : hostList) {
									if (h.getHost_no().equals(
											localhost.getHost_no())) {
										found = true;
									} else if (newIp.equals(h.getHost_ip())) {
										ipcrash = "IP与主机[" + h.getHost_name()
												+ "] 冲突！请使用方案一进行修复";
										break loop;
									}
								}
								if (!found) {
									throw new Exception("主机丢失！请重新启动软件");
								}
								if ((ipcrash == null || ipcrash.length() == 0)) {
									BasicSettingService basicSettingService = new BasicSettingServiceImpl();
									// After the host check, newIp is also checked against
									// equipment IPs. The map is keyed by IP and gives an
									// equipment_no, whose name is looked up only to make the
									// message clearer.
									Map<String, String> eqIpSet = basicSettingService
											.getAllEquipmentIpSetMap(
													carpark_id, project_id,
													commonDaoService);
									if (eqIpSet.containsKey(newIp)) {
										String equipment_no = eqIpSet
												.get(newIp);
										String eqName = "与设备";
										if (equipment_no != null
												&& equipment_no.length() > 0) {
											CarparkEquipment eq = commonDaoService
													.selectOne(
															new SearchParam()
																	.setQueryFields(new String[] { "equipment_name" }) //
																	.addEQ(
																			"carpark_id",
																			carpark_id)
																	.addEQ(
																			"project_id",
																			project_id)
																	.addEQ(
																			"equipment_no",
																			equipment_no),
															CarparkEquipment.class);
											if (eq != null) {
												eqName += "[" + eq.getEquipment_name() + "]";
											}
										}
										ipcrash =  eqName+ "IP冲突！请使用方案一进行修复";
									}
								}
								if (ipcrash != null && ipcrash.length() > 0) {
									throw new Exception(ipcrash);
								}
							}
							Date last_updated_time = ServiceUtil.getNow();
							CommonParam udateParam1 = new CommonParam(
									commonDaoService.getTableName(CarparkHost.class));
							udateParam1.addUpdate("host_ip", newIp);
							udateParam1.addUpdate("last_updated_time",
									last_updated_time);
							// The host row is matched by id. The server address is newIp plus this
							// host's port, e.g. newIp X with port 8080 gives X:8080.
							udateParam1.addEQ("id", localhost.getId());
							// 更新服务器
							String corthostPort = newIp
									+ ":"
									+ localhost.getHost_port();
							CommonParam udateParam2 = new CommonParam(
									commonDaoService.getTableName(CarparkLocalConfig.class));
							udateParam2.addUpdate("server_host_port",
									corthostPort);
							udateParam2.addEQ("id", localConfig.getId());
							// Both updates share one session so that they commit together or both
							// roll back. The session is closed on every path.
							SqlSession sqlSession = commonDaoService
									.openSqlSession();
							try {
								commonDaoService.update(sqlSession,
										udateParam1);
								commonDaoService.update(sqlSession,
										udateParam2);
								sqlSession.commit();
							} catch (Exception ex) {
								sqlSession.rollback();
								throw ex;
							} finally {
								sqlSession.close();
							}
							// The in-memory records change only after the commit has succeeded, so
							// a failed save leaves them matching the database.
							localConfig.setServer_host_port(corthostPort);
							localhost.setHost_ip(newIp);
							localhost
									.setLast_updated_time(last_updated_time);
							// With only one host there is no one to notify and alertMsg stays
							// empty, so the dialog later closes without a summary.
							if(hostList.size()>1){
								// 提醒其他岗亭主机更新服务器
								List<String> failSlit = new LinkedList<>();
								for (CarparkHost h : hostList) {
									if (h.getHost_no().equals(
											localhost.getHost_no()))
										continue;
									boolean success = false;
									try {
										setprocessMessage("配置保存成功！正在通知【"
												+ h.getHost_name() + "】更新服务器IP...");
										StringBuilder url = new StringBuilder(128);
										url.append("http://").append(
												h.getHost_ip());
										// Port 80 is left out of the URL because it is the HTTP
										// default.
										if (h.getHost_port() != 80) {
											url.append(":").append(
													h.getHost_port());
										}
										url.append("/updateClientSeverHost.action?optocken=");
										// Each request carries a token made from this host's
										// record. The reply counts as success only if it equals
										// the token's key followed by "=SUCCESS"; any other body
										// or any exception counts as a failure.
										KeyValueEntry<String, String> keyV = InstallInitAction
												.createOPTocken(localhost);
										url.append(keyV.getValue());
										String result = HttpUtil
												.doRequest(url.toString(), null, null,
														null, null, HttpUtil
																.createSimpleStringCallback(),
														3000, 6000);
										success = (keyV.getKey()
												+ "=SUCCESS").equals(result);
									} catch (Throwable e) {// 通知出错时按通知失败处理
									}
									if (!success) {
										setprocessMessage("配置保存成功！通知【"
												+ h.getHost_name() + "】更新服务器IP失败");
										failSlit.add(h.getHost_name() + "("
												+ h.getHost_ip() + ")");
									} else {
										setprocessMessage("配置保存成功！通知【"
												+ h.getHost_name() + "】更新服务器IP成功");
									}
								}
								// A summary is always built when there are several hosts. When
								// some were not reached, it lists their names and IPs so the user
								// can set the server IP on those machines by hand.
								if (failSlit.isEmpty()) {
									alertMsg.append("配置已成功更新!");
									alertMsg.append("\n并成功通知了所有岗亭客户端程序");
									alertMsg.append("\n不需要再去每个岗亭设置服务器IP了。");
								} else {
									alertMsg.append("配置已成功更新!");
									alertMsg.append("\n您还需要去以下岗亭电脑手动设置服务器IP：");
									alertMsg.append("\n");
									alertMsg.append(failSlit);
								}
							}else{
								setprocessMessage("配置保存成功！");
							}
						} catch (Throwable ex) {
							ServiceLog.getLog().warn(ex.getMessage());
							ex0 = ex;
						} finally {
							// Runs on success and on failure, returning control to the event
							// thread to re-enable the buttons and either show the red error or
							// finish.
							final Throwable ex = ex0;
							SwingUtil.invokeLater(new Runnable() {
								public void run() {
									updateButton.setEnabled(true);
									closeButton.setEnabled(true);
									if (ex != null) {
										msgLabel.setForeground(redColor);
										setprocessMessage("保存配置失败！原因:"
												+ ex.getMessage());
									} else {
										// An empty alertMsg means the single-host case. Otherwise
										// the future completes only after the user dismisses the
										// summary. In both cases the finally blocks set TRUE even
										// if dispose throws.
										if(alertMsg.length()==0){
											try{
												dispose();
											}finally{
												repairResultFuture.setResult(Boolean.TRUE);
											}
										}else{
											// 弹出提醒窗口
											MacOptionDialog.showAlertDialog(LocalIPChangeRepairDialog.this, "操作成功", alertMsg.toString(), new Runnable() {  
												public void run() {
													try{
														dispose();
													}finally{
														repairResultFuture.setResult(Boolean.TRUE);
													}
												}  
											}, "知道了", Color.WHITE);
										}
									}
								}
							});
						}
					}
				});
	}

	// 取得服务路径
	private StringBuilder getServerPath() {
		StringBuilder url = new StringBuilder(128);
		url.append("http://");
		url.append(localConfig.getServer_host_port());
		return url;
	}
	//测试连接的服务器
	private boolean testConnectedServer() {
		// The server counts as reachable only when the test action's body is exactly "ok"; any
		// exception, including timeouts, returns false.
		try {
			StringBuilder url = getServerPath();
			url.append("/testconected.action");
			String result = HttpUtil.doRequest(url.toString(), null, null,
					null, null, HttpUtil.createSimpleStringCallback(), 5000,
					6000);
			return "ok".equals(result);
		} catch (Throwable e) {
			return false;
		}

	}
	
	//更新本机的服务器
	@SuppressWarnings("unchecked")
	private void updateLocalServerIP(){
		// Choosing the placeholder entry (null key) shows a red prompt instead of starting a
		// rewrite. A real choice first opens a confirmation dialog, and only its confirm action
		// calls doUpdateLocalServerIP.
		ComboBoxEntry<String> loclIp=(ComboBoxEntry<String>)localIPBox.getSelectedItem();
		if(loclIp==null||loclIp.getKey()==null){
			msgLabel.setForeground(redColor);
			msgLabel.setText("请选择一个本机IP");
			return;
		}else{
			final String updateIP=loclIp.getKey();
			MacOptionDialog.showConfirmDialog(this, "更新服务器IP确认", "您确定要把"+this.localhost.getHost_name()+"的IP："+this.localhost.getHost_ip()+"\n变更为："+updateIP+"吗？",null,"取消",new Runnable(){
				public void run() {
					doUpdateLocalServerIP(updateIP);
				}
			},"确认",Color.WHITE);
		}
	}
	/**
	 * Dispatches on action command. Close disposes the dialog and sets a null result even if
	 * dispose throws, which tells the caller nothing was changed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final String cmd = e.getActionCommand();
		if ("closeButton".equals(cmd)) {// 关闭窗口
			try {
				dispose();
			}finally{
				repairResultFuture.setResult(null);
			}
		}else if("upateLocalConfigButton".equals(cmd)){
			updateLocalServerIP();
		}else if ("loginManger".equals(cmd)) {// 登录服务器
			// Same guard as the rewrite: while a connection test is running, repeated clicks are
			// ignored.
			if (!loginButton.isEnabled())
				return;
			loginButton.setEnabled(false);
			closeButton.setEnabled(false);
			msgLabel.setForeground(msgColor);
			msgLabel.setText("正在连接车场服务器....");
			ServiceUtil.getServiceContext().getWorkThreadPool()
					.submit(new Runnable() {
						public void run() {
							// Carries the test outcome from the worker to the event thread. An
							// unset key is treated as a failure.
							final KeyValueEntry<Boolean, String> opSuccess = new KeyValueEntry<>();
							try {
								boolean ok = testConnectedServer();
								if (!ok) {
									opSuccess.setKey(Boolean.FALSE);
									opSuccess
											.setValue("无法连接车场服务器："
													+ localConfig
															.getServer_host_port()
													+ "，请使用方案一进行修复");
								} else {
									opSuccess.setKey(Boolean.TRUE);
								}
							} finally {
								// Posted from finally, so the buttons are re-enabled whatever the
								// test did.
								SwingUtil.invokeLater(new Runnable() {
									
									protected String getUrl() {
										StringBuilder url = getServerPath();
										url.append("/manage/showCarparkHost.action");
										return url.toString();
									}

									protected String getLogoutUrl() {
										StringBuilder url = getServerPath();
										url.append("/manage/login/logout.action");
										return url.toString();
									}

									public void run() {
										loginButton.setEnabled(true);
										closeButton.setEnabled(true);
										if (opSuccess.getKey() == null
												|| !opSuccess.getKey()) {
											msgLabel.setForeground(redColor);
											msgLabel.setText("操作失败! 原因: "
													+ (opSuccess.getValue() != null ? opSuccess
															.getValue() : ""));
										} else {
											// When the server answered, its host-management page
											// is opened through the browser process, together with
											// its logout URL. The user is then told to close and
											// restart after editing the IP there.
											ServiceUtil.getServiceContext()
													.getBrowserProcess()
													.openUrl(getUrl(),
															getLogoutUrl());
											msgLabel.setForeground(msgColor);
											msgLabel.setText("如果已经在管理服务器修改IP设置,请点击关闭，"
													+ "然后重启软件");
										}
									}
								});
							}
						}
					});
		}
	}
}
