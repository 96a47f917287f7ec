/*
 * Builds and runs the carpark login window, a borderless frame whose layout is worked out as fixed
 * fractions of the frame size. showWindow creates the frame on the Swing event thread and
 * registers it for application events. A login click reads the chosen user and password and runs
 * doGuiLogin on the work thread pool, with inputs locked meanwhile. The reply comes back on the
 * event thread: on success the main frame opens and this one is disposed; otherwise an error text
 * is shown. Separate callbacks handle system exit, forced-upgrade prompts and an expiry event that
 * disables login.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ForceUpgradeEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.ImagePanel;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.OperationFutureHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class CarparkLoginFrame extends JFrame implements GuiListener, CarparkEventListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Full-frame background panel with absolute XY layout. init builds the whole component tree
	 * only while this is still null, and it is also the parent for the dialogs.
	 */
	private ImagePanel rootPanel;
	/**
	 * Red message line above the login panel. It shows validation errors, login failures and the
	 * expiry notice.
	 */
	private JLabel errMsgLabel;

	private JComboBox<ComboBoxEntry<CarparkUser>> userNameselect;
	/**
	 * Package-private so the static showWindow can give it focus once the frame is visible.
	 */
	JPasswordField pwdFild;
	private JButton loginButton;
	/** 是否真的退出系统 */
	private boolean realExitSystem = true;
	private JButton exitButton;
	/**
	 * Set at the start of dispose so onSystemExit does not dispose the frame a second time.
	 */
	private boolean disposed = false;
	/**
	 * Kept so that repeated upgrade events update one dialog instead of opening new ones, and so
	 * dispose can close it.
	 */
	private MacOptionDialog upgradeAlertDialog;

	public CarparkLoginFrame(Dimension size, List<CarparkUser> userList, String selectUserCode,
			boolean realExitSystem) {
		this.realExitSystem = realExitSystem;
		// The window close action is ignored, so the frame closes only through the exit button's
		// confirm dialog, a successful login or a system exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setUndecorated(true);
		Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		this.setIconImage(logo);
		this.setResizable(false);
		this.setTitle("停车场登录窗体");
		// init runs before setSize, but it lays everything out from the size argument, so
		// positions do not depend on the frame's current size.
		init(size, userList, selectUserCode);
		setSize(size);
		// Registers as a GuiListener so onSystemExit is called. dispose removes the registration
		// again.
		ServiceUtil.getServiceContext().getGuiActivator().addGuiListener(this);

	}

	/**
	 * 在事件线程中创建并显示登录窗体
	 */
	public static void showWindow(final Dimension size, final WindowListener windowListener,
			final List<CarparkUser> userList, final String selectUserCode, final boolean realExitSystem) {
		// All frame creation and showing happens on the event thread, so callers may invoke this
		// from any thread.
		SwingUtil.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					Dimension size1 = size;
					// A null size means full screen. On macOS the height is reduced by 70 and the
					// frame is later placed at y = 22.
					if (size1 == null) {
						size1 = SwingUtil.getScreenSize();
						if (OSUtil.isMAC()) {
							size1.setSize(size1.getWidth(), size1.getHeight() - 70);
						}
					}
					CarparkLoginFrame f = new CarparkLoginFrame(size1, userList, selectUserCode, realExitSystem);
					if (windowListener != null) {
						f.addWindowListener(windowListener);
					}
					if (OSUtil.isMAC()) {
						f.setLocation(0, 22);
					}
					f.toFront();
					f.setVisible(true);
					f.pwdFild.requestFocus();
					// Event registration happens only after the frame is shown. dispose
					// unregisters it.
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(f);
				} catch (Throwable ex) {
					// Any failure while building the frame is logged, and an alert is shown whose
					// confirm callback ends the process with status 0.
					GuiLog.getLog().warn(ex.getMessage(), ex);
					MacOptionDialog.showAlertDialog(null, "系统异常", "系统启动登录窗体异常！原因:" + ex.getMessage(), new Runnable() {
						@Override
						public void run() {
							System.exit(0);
						}
					}, null);
				}
			}
		});
	}

	@Override
	public void dispose() {
		// The flag is set first, so a concurrent onSystemExit that runs later sees the frame as
		// already gone.
		disposed = true;
		try {
			ServiceUtil.getServiceContext().getGuiActivator().removeGuiListener(this);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
			if (this.upgradeAlertDialog != null && upgradeAlertDialog.isVisible()) {
				upgradeAlertDialog.dispose();
			}
		} finally {
			// In a finally block so the Swing resources are released even if unregistering throws.
			super.dispose();
		}

	}

	private void init(Dimension size, List<CarparkUser> userList, String selectUserCode) {

		// Guards against building the tree twice. In practice init is called once, from the
		// constructor.
		if (this.rootPanel == null) {
			BufferedImage bgimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_bg");
			ImageIcon bgicon = new ImageIcon(SwingUtil.resizeImage(bgimg, size.width, size.height));
			this.rootPanel = new ImagePanel(bgicon);
			this.rootPanel.setLayout(new XYLayout());
			getContentPane().add(this.rootPanel);

			BufferedImage _loginBgimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_panelbg");
			// The sizes are fractions of a 640 x 768 reference. For a 1280 x 768 frame: width
			// round(215/640*1280) = 430 and height round(330/768*768) = 330.
			int loginPanelWidth = (int) Math.round(215.0d / 640 * size.getWidth());
			int loginPanelHeight = (int) Math.round(330.0d / 768 * size.getHeight());
			ImageIcon loginBgimg = new ImageIcon(
					SwingUtil.resizeImage(_loginBgimg, loginPanelWidth, loginPanelHeight));

			int _loginRight = (int) Math.round(69.0d / 640 * size.getWidth());
			// With the same frame, the right margin is round(69/640*1280) = 138, so x = 1280 - 138
			// - 430 = 712. The y offset divides the height by 640: round(205/640*768) = 246.
			int loginPanelX = size.width - _loginRight - loginPanelWidth;
			int loginPanelY = (int) Math.round(205.0d / 640 * size.getHeight());

			ImagePanel loginPanel = new ImagePanel(loginBgimg);

			loginPanel.setLayout(new XYLayout());
			loginPanel.setOpaque(false);
			loginPanel.setBackground(null);
			this.rootPanel.add(loginPanel, new XYConstraints(loginPanelX, loginPanelY, loginPanelWidth, loginPanelHeight));
			initLoginPannel(loginPanel, loginPanelWidth, loginPanelHeight, userList, selectUserCode);

			JLabel logoTextLabel = new JLabel();

			int logoTextHeight1 = (int) Math.round(45.0d / 768 * size.getHeight());

			int logoTextFontSize = (int) Math.round(38.0d / 768 * size.getHeight());// 系统名称字体大小

			// The system-name label sits above the login panel. At height 768, gap 45 and font 38
			// give y = 246 - 45 - 38 = 163. The label is 200 px wider than the panel and centred
			// on it.
			int logoTopY = loginPanelY - logoTextHeight1 - logoTextFontSize;// 文字y坐标
			this.rootPanel.add(logoTextLabel,
					new XYConstraints(loginPanelX - 100, logoTopY, loginPanelWidth + 200, logoTextFontSize + 15));
			logoTextLabel.setText(CarparkGuiSkinUtil.getCarparkGuiSkin().getSystemName());
			// Shrinks the font a little below the label height. For 38: x = round(5/41*38) = 5, so
			// the font size is 33.
			int x = (int) Math.round(5.0 / 41 * logoTextFontSize);
			logoTextLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD,
					logoTextFontSize - x));
			logoTextLabel.setForeground(new Color(196, 197, 202));
			logoTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
			logoTextLabel.setVerticalTextPosition(SwingConstants.BOTTOM);// 文字在图标下面

			BufferedImage _logoimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("logo");
			int imgelogoWidth = _logoimg.getWidth();
			int imagelogHeight = _logoimg.getHeight();
			// 宽高不等时按高度等比缩放宽度

			int reiszeWith = logoTextFontSize;
			int reiszehegiht = logoTextFontSize;

			// The logo is scaled to the label font height. A non-square logo keeps its aspect
			// ratio: a 200 x 100 image at height 38 becomes (38/100)*200 = 76 wide.
			if (imgelogoWidth != imagelogHeight) {
				reiszeWith = (int) ((reiszehegiht / (double) imagelogHeight) * imgelogoWidth);
			}
			ImageIcon logoimg = new ImageIcon(SwingUtil.resizeImage(_logoimg, reiszeWith, reiszehegiht));
			logoTextLabel.setIcon(logoimg);

			JLabel footLabel = new JLabel();

			int footBottm = (int) Math.round(30.0d / 768 * size.getHeight());// 底部的y坐标
			int footFontHeight = (int) Math.round(12.0d / 768 * size.getHeight());// 底部字体大小
			int footHeight = (int) Math.round(14.0d / 768 * size.getHeight());// 字体高度
			footLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, footFontHeight));
			footLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// The footer is anchored to the bottom edge. At height 768: y = 768 - 30 - 14 = 724,
			// with 50 px of inset on each side.
			this.rootPanel.add(footLabel, new XYConstraints(50, size.height - footBottm - footHeight, size.width - 100,
					footHeight));
			footLabel.setForeground(Color.WHITE);
			Calendar cl = Calendar.getInstance();
			String vx;
			// The version comes from the service context, or a fixed string when there is none.
			if (ServiceUtil.getServiceContext() != null) {
				vx = ServiceUtil.getServiceContext().getVersion();
			} else {
				vx = "1.0.0";
			}
			footLabel.setText("Copyright © 2018-" + cl.get(Calendar.YEAR) + " "
					+ CarparkGuiSkinUtil.getCarparkGuiSkin().getCopyrightCompany() + "版权所有.  v" + vx);
			errMsgLabel = new JLabel();
			int errorMsgHeight = (int) Math.round(16.0d / 768 * size.getHeight());
			errMsgLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, errorMsgHeight));
			errMsgLabel.setHorizontalAlignment(SwingConstants.CENTER);
			errMsgLabel.setForeground(Color.RED);

			// initLoginPannel has already created loginButton by this point, so when isZvalid
			// returns false the button is disabled and the expiry text is shown before first
			// display.
			if (!ServiceUtil.isZvalid()) {
				errMsgLabel.setText("软件使用已到期,请联系业务或售后人员处理");
				if (this.loginButton != null) {
					this.loginButton.setEnabled(false);
				}

			}

			this.rootPanel.add(errMsgLabel,
					new XYConstraints(loginPanelX, loginPanelY - errorMsgHeight - 8, loginPanelWidth, errorMsgHeight));

		}
	}

	private void initLoginPannel(JPanel loginPanel, int loginPanelWidth, int loginPanelHeight,
			List<CarparkUser> userList, String selectUserCode) {
		BufferedImage _loginExitImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_exit");
		// Child sizes are fractions of the 215 x 330 panel reference. For a 430 x 330 panel the
		// exit icon is 26 x 28 at x = 430 - 26 - 20 = 384 and y = 14.
		int exitWidth = (int) Math.round(13.0d / 215 * loginPanelWidth);
		int exitHeight = (int) Math.round(28.0d / 330 * loginPanelHeight);
		ImageIcon exitIcon = new ImageIcon(SwingUtil.resizeImage(_loginExitImg, exitWidth, exitHeight));
		int exitY = (int) Math.round(14.0d / 330 * loginPanelHeight);
		int exitX = loginPanelWidth - exitWidth - (int) Math.round(10.0d / 215 * loginPanelWidth);
		exitButton = SwingUtil.createImageButton(exitIcon, null);
		exitButton.setToolTipText(realExitSystem ? "点击退出系统" : "点击关闭窗体");
		// Opens a confirm dialog. On confirm it either exits the whole system or closes only this
		// frame, depending on realExitSystem.
		exitButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				MacOptionDialog.showConfirmDialog(rootPanel, realExitSystem ? "退出系统确认" : "关闭窗口确认",
						realExitSystem ? "您确定要退出系统吗？" : "您确定关闭窗口吗？", null, null, new Runnable() {

							@Override
							public void run() {
								if (realExitSystem) {
									rootPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
									// exitSystem runs on a separate daemon thread so the event
									// thread stays free while shutting down. The daemon flag means
									// this thread does not keep the JVM running.
									Thread t = new Thread(new Runnable() {

										@Override
										public void run() {
											ServiceUtil.getServiceContext().exitSystem(null);
										}
									});
									t.setDaemon(true);
									t.start();
								}else {
									dispose();
								}
							}
						}, null);
			}
		});
		loginPanel.add(exitButton, new XYConstraints(exitX, exitY, exitWidth, exitHeight));

		JLabel titleLabel = new JLabel();
		titleLabel.setForeground(new java.awt.Color(255, 255, 255));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		int titleLabelWidth = (int) Math.round(135.0d / 215 * loginPanelWidth);
		int titleLabelHeight = (int) Math.round(30.0d / 330 * loginPanelHeight);
		// The input column is centred. A title width of round(135/215*430) = 270 gives leftx =
		// (430 - 270) / 2 = 80, and the icons, fields and button all reuse this left edge.
		int leftx = (loginPanelWidth - titleLabelWidth) / 2;
		int top = (int) Math.round(30.0d / 330 * loginPanelHeight);
		loginPanel.add(titleLabel, new XYConstraints(leftx, top, titleLabelWidth, titleLabelHeight));
		titleLabel.setText("系统登录");
		titleLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, titleLabelHeight));

		JButton picUserLabel = new JButton();
		picUserLabel.setToolTipText("登录用户");
		// The square icon size for the user and lock rows is round(44/330*330) = 44. The icon
		// image is 9/22 x 10/22 of it (18 x 20), and the input font is 8/22 of it (16).
		int picUserWidthHeight = (int) Math.round(44.0d / 330 * loginPanelHeight);// 用户图片宽高

		BufferedImage _loginUserImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_user");
		int loginUserWidth = (int) Math.round(9.0 / 22 * picUserWidthHeight);
		int loginUserHeight = (int) Math.round(10.0 / 22 * picUserWidthHeight);
		ImageIcon userIcon = new ImageIcon(SwingUtil.resizeImage(_loginUserImg, loginUserWidth, loginUserHeight));
		picUserLabel.setIcon(userIcon);

		int topx = (int) Math.round(96.0d / 330 * loginPanelHeight);
		loginPanel.add(picUserLabel, new XYConstraints(leftx, topx, picUserWidthHeight, picUserWidthHeight));
		picUserLabel.setBackground(new Color(244, 244, 244));
		picUserLabel.setRequestFocusEnabled(false);

		// Reorders users so that those with role_no "1" come last. Both groups keep their original
		// relative order.
		if (userList != null && !userList.isEmpty()) {
			List<CarparkUser> slist1 = new LinkedList<>();
			List<CarparkUser> slist2 = new LinkedList<>();
			for (CarparkUser e : userList) {
				if (e.getRole_no() != null && e.getRole_no().equals("1")) {
					slist2.add(e);
				} else {
					slist1.add(e);
				}
			}
			slist1.addAll(slist2);
			userList = slist1;
		}

		Vector<ComboBoxEntry<CarparkUser>> sels = new Vector<>();
		int selectIndex = 0;
		// The preselected entry is the last user whose user_code matches selectUserCode. It stays
		// at index 0 when none match or when the code is null or empty.
		if (userList != null && !userList.isEmpty()) {
			int i = 0;
			for (CarparkUser e : userList) {
				sels.add(new ComboBoxEntry<CarparkUser>(e, e.getUser_name()));
				if (selectUserCode != null && selectUserCode.length() > 0
						&& selectUserCode.equals(e.getUser_code())) {
					selectIndex = i;
				}
				i++;
			}
		}
		userNameselect = new JComboBox<>(sels);
		// setSelectedIndex is skipped for an empty list, so doLogin then sees a null selection.
		if (!sels.isEmpty()) {
			userNameselect.setSelectedIndex(selectIndex);
		}
		int userNameselectfonsize = (int) Math.round(8.0 / 22 * picUserWidthHeight);
		userNameselect.setForeground(Color.decode("#222222"));
		userNameselect.setFont(
				new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, userNameselectfonsize));

		loginPanel.add(userNameselect, new XYConstraints(leftx + picUserWidthHeight, topx,
				titleLabelWidth - picUserWidthHeight, picUserWidthHeight));

		// Enter in the user box or the password field clicks the login button, so keyboard login
		// follows the same path as a mouse click.
		userNameselect.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					loginButton.doClick();
				}
			}
		});

		/// ---登录密码
		BufferedImage _loginLockImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_lock");
		ImageIcon lockIcon = new ImageIcon(SwingUtil.resizeImage(_loginLockImg, loginUserWidth, loginUserHeight));
		int topx1 = (int) Math.round(30.0d / 330 * loginPanelHeight);
		// The rows are stacked with 30/330 gaps. With topx = 96 and size 44: lockTop = 96 + 44 +
		// 30 = 170, and the login button goes at 170 + 44 + 30 = 244.
		int lockTop = topx + picUserWidthHeight + topx1;
		JButton lockButon = new JButton();
		lockButon.setIcon(lockIcon);
		lockButon.setBackground(picUserLabel.getBackground());
		lockButon.setRequestFocusEnabled(false);
		loginPanel.add(lockButon, new XYConstraints(leftx, lockTop, picUserWidthHeight, picUserWidthHeight));
		lockButon.setToolTipText("登录密码");

		pwdFild = new JPasswordField();
		loginPanel.add(pwdFild, new XYConstraints(leftx + picUserWidthHeight, lockTop, titleLabelWidth - picUserWidthHeight,
				picUserWidthHeight));
		pwdFild.setFont(
				new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, userNameselectfonsize));
		pwdFild.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					loginButton.doClick();
				}
			}
		});

		// ---登录按钮

		loginButton = new JButton();
		loginButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		loginButton.setText("登  录");
		loginButton.setForeground(Color.WHITE);
		loginButton.setFont(
				new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, userNameselectfonsize));
		loginButton.setBackground(Color.decode("#38a0f4"));
		loginButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				doLogin();
			}
		});
		loginButton.setBorder(null);
		int topx2 = (int) Math.round(30.0d / 330 * loginPanelHeight);
		loginPanel.add(loginButton, new XYConstraints(leftx, lockTop + picUserWidthHeight + topx2, titleLabelWidth,
				picUserWidthHeight));
	}

	private void doLogin() {
		@SuppressWarnings("unchecked")
		ComboBoxEntry<CarparkUser> userEntry = (ComboBoxEntry<CarparkUser>) this.userNameselect.getSelectedItem();

		// A null selection happens only when the user list was empty or null.
		if (userEntry == null) {
			errMsgLabel.setText("请选择登录用户");
			return;
		}
		CarparkUser LoginUser = userEntry.getKey();
		char[] pwd = pwdFild.getPassword();
		if (pwd == null || pwd.length == 0) {
			errMsgLabel.setText("请输入登录密码");
			pwdFild.requestFocus();
			return;
		}
		// The password travels as a String from here on, through to doGuiLogin.
		String password = new String(pwd); // char[]转化数据类型（数组-String）
		doLoginRun(LoginUser.getUser_code(), password);
	}

	/**
	 * 设置点击退出按钮是否真的退出系统
	 */
	public void setRealExitSystem(boolean exit) {
		this.realExitSystem = exit;
	}

	private void doLoginRun(String userCode, String password) {

		// A disabled button means either a login is in flight or login is blocked by expiry. The
		// check drops repeated Enter presses or clicks in both cases.
		if (!this.loginButton.isEnabled())
			return;

		// Every input is locked before the background call, so the user and password cannot change
		// mid-login.
		this.loginButton.setEnabled(false);
		this.pwdFild.setEnabled(false);
		this.userNameselect.setEnabled(false);
		this.exitButton.setEnabled(false);
		this.errMsgLabel.setText("");

		// doGuiLogin runs off the event thread, and all UI updates are posted back with
		// invokeLater.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> result = null;
				try {
					ApplicationService appService = ServiceUtil.getServiceContext()
							.getService(ApplicationService.class);
					result = appService.doGuiLogin(userCode, password);
				} finally {
					Map<String, Object> loginResult = result;
					SwingUtil.invokeLater(new Runnable() {

						@Override
						public void run() {
							pwdFild.setEnabled(true);
							userNameselect.setEnabled(true);
							loginButton.setEnabled(true);
							exitButton.setEnabled(true);
							if (loginResult == null) {
								errMsgLabel.setText("登录失败!");
								return;
							}
							String result = (String) loginResult.get("returnValue");
							// Only the exact returnValue "SUCCESS" counts as a login. Any other
							// non-empty value is shown as the error text itself.
							if ("SUCCESS".equals(result)) {
								String tipMsg = (String) loginResult.get("tipMsg");
								// When the reply has a tip message, the main frame opens only
								// after the alert is confirmed. A missing title falls back to a
								// default.
								if (tipMsg != null && tipMsg.length() > 0) {
									String tipTitle = (String) loginResult.get("tipTitle");
									if (tipTitle == null || tipTitle.length() == 0) {
										tipTitle = "提示窗体";
									}
									MacOptionDialog.showAlertDialog(rootPanel, tipTitle, tipMsg, new Runnable() {
										@Override
										public void run() {
											try {
												CarparkMainFrame.showWindow(null, null, realExitSystem);
											} finally {
												// dispose is in a finally block, so the login frame
												// is closed even if opening the main frame throws.
												dispose();
											}
										}
									}, "确 定");
								} else {
									try {
										CarparkMainFrame.showWindow(null, null, realExitSystem);
									} finally {
										dispose();
									}
								}
							} else {
								if (result == null || result.length() == 0) {
									result = "登录失败!";
								}
								errMsgLabel.setText(result);
							}
						}
					});

				}
			}
		});
	}

	@Override
	public void onSystemExit() {
		if (!disposed) {
			// On the event thread it disposes directly. Otherwise it posts the dispose and blocks
			// on the latch until it has run, so the caller returns only after the frame is gone.
			if (SwingUtilities.isEventDispatchThread()) {
				dispose();
			} else {
				final CountDownLatch l = new CountDownLatch(1);
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						try {
							// disposed is checked again because the frame may have been disposed
							// between posting and running.
							if (!disposed) {
								dispose();
							}
						} finally {
							l.countDown();
						}
					}
				});
				try {
					l.await();
				} catch (InterruptedException e) {
				}
			}
		}

	}

	@Override
	public int[] getIntestEventId() {
		// These are the two event ids this listener subscribes to. handleEvent tells them apart by
		// event type and by id 6140.
		return new int[] { 5116, 6140 };
	}

	@Override
	public void handleEvent(final CarparkEvent<?> event) throws Exception {
		if (event instanceof ForceUpgradeEvent) {
			ForceUpgradeEvent e = (ForceUpgradeEvent) event;
			// The message includes the target version and the remaining seconds before the
			// automatic upgrade.
			final String msg = "系统软件需要升级到新版本：" + e.getUpgradeVersion() + "\n，这将会重启软件。\n系统将在" + e.getRemainAutoRunSec()
					+ "秒后自动更新并重启...";
			final OperationFutureHandler<Boolean> doRestart = e.getDoUpgradeHandler();
			SwingUtil.invokeLater(new Runnable() {

				@Override
				public void run() {
					// A non-null handler result means restart was already chosen, so later events
					// are ignored. Otherwise the open dialog's text is replaced, which refreshes
					// the countdown without stacking dialogs.
					if (doRestart.getResult() == null) {
						if (upgradeAlertDialog != null && upgradeAlertDialog.isVisible()) {
							upgradeAlertDialog.getContentArea().setText(msg);
						} else {
							upgradeAlertDialog = MacOptionDialog.showAlertDialog(rootPanel, "软件更新提醒", msg,
									new Runnable() {

										@Override
										public void run() {
											// Confirming the dialog records TRUE on the upgrade
											// handler.
											doRestart.setResult(Boolean.TRUE);
										}
									}, "重启更新", null, false);
						}
					}
				}
			});
		} else if (event.getEventId() == 6140) {
			SwingUtil.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Only a visible frame reacts. It shows the expiry text and disables the login
					// button, which makes doLoginRun ignore further attempts.
					if (isVisible()) {
						if (errMsgLabel != null) {
							String txt = errMsgLabel.getText();
							if (!"软件使用已到期,请联系业务或售后人员处理".equals(txt)) {
								errMsgLabel.setText("软件使用已到期,请联系业务或售后人员处理");
							}

						}
						if (loginButton != null) {
							if (loginButton.isEnabled()) {
								loginButton.setEnabled(false);
							}
						}
					}
				}
			});
		}
	}

}
