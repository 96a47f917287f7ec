/*
 * Shows the undecorated login window of the carpark desktop client and, on success, hands over to
 * CarparkMainFrame. showWindow builds the frame on the event thread and registers it for
 * application events; init and initLoginPannel place every component with XYLayout at positions
 * scaled from the window size. The login button, or Enter in the user box or password field, runs
 * doLogin, which checks the input and calls doLoginRun. doLoginRun runs
 * ApplicationService.doGuiLogin on a worker pool and returns to the event thread to report the
 * result. handleEvent reacts to force-upgrade and expiry notices, and dispose unregisters both
 * listeners.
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
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.OperationFutureHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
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
	 * Background panel that holds every other component and is the parent for this frame's
	 * dialogs; init only builds the layout while it is still null.
	 */
	private ImagePanel rootPanel;

	/**
	 * Shows input prompts, login errors and the expiry tip; the 2044 handler compares its text
	 * before replacing it.
	 */
	private JLabel errMsgLabel;

	/**
	 * Each entry wraps a CarparkUser and shows its user_name; doLogin sends the selected entry's
	 * user_code.
	 */
	@SuppressWarnings("rawtypes")
	private JComboBox<ComboBoxEntry<CarparkUser>> userNameselect;

	/**
	 * Package-private so that showWindow can give it focus once the frame is visible.
	 */
	JPasswordField pwdFild;

	/**
	 * Its enabled state also marks a login in progress or an expired licence, and doLoginRun
	 * refuses to start while it is disabled.
	 */
	private JButton loginButton;

	/**
	 * True makes the exit button shut down the whole system, false only closes this window; it is
	 * also passed on to CarparkMainFrame.
	 */
	private boolean realExitSystem = true;

	private JButton exitButton;

	/**
	 * Set at the start of dispose so that onSystemExit does not dispose twice.
	 */
	private boolean disposed = false;

	/**
	 * Kept so later upgrade events can update its text instead of stacking new dialogs.
	 */
	private MacOptionDialog upgradeAlertDialog;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CarparkLoginFrame(Dimension size, List<CarparkUser> userList, String selectUserCode, boolean realExitSystem) {
		super();
		this.realExitSystem = realExitSystem;
		// The window ignores the platform close action, so the confirmed exit button is the only
		// way to close it.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setUndecorated(true);
		Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		setIconImage(logo);
		setResizable(false);
		setTitle(L.get("loginWidnow"));
		// init needs the size to scale its layout, so it runs before setSize.
		init(size, userList, selectUserCode);
		this.setSize(size);
		// This registration is removed again in dispose.
		ServiceUtil.getServiceContext().getGuiActivator().addGuiListener(this);
	}

	/**
	 * Builds and shows the frame on the event thread; any failure is logged and shown in an alert
	 * whose callback exits the system.
	 */
	public static void showWindow(final Dimension size, final WindowListener windowListener,
			final List<CarparkUser> userList, final String selectUserCode, final boolean realExitSystem) {
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Dimension size1 = size;
					// With no size given, the frame covers the screen; on Mac it is 70 px shorter
					// and placed at y 22, so 1920x1080 becomes 1920x1010.
					if (size1 == null) {
						size1 = SwingUtil.getScreenSize();
						if (OSUtil.isMAC()) {
							size1.setSize(size1.getWidth(), size1.getHeight() - 70);
						}
					}
					CarparkLoginFrame f = new CarparkLoginFrame(size1, userList, selectUserCode, realExitSystem);
					if (windowListener != null)
						f.addWindowListener(windowListener);
					if (OSUtil.isMAC())
						f.setLocation(0, 22);
					f.toFront();
					f.setVisible(true);
					// Focus goes to the password field because the user box already holds a
					// preselected user.
					f.pwdFild.requestFocus();
					// Event registration happens only after the frame is visible; dispose removes
					// it.
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(f);
				} catch (Throwable ex) {
					GuiLog.getLog().warn(ex.getMessage(), ex);
					MacOptionDialog.showAlertDialog(null, L.get("systemException"),
							L.get("loginWidnowStartError") + " " + ex.getMessage(), new Runnable() {
								@Override
								public void run() {
									ServiceUtil.getServiceContext().exitSystem(null);
								}
							}, null);
				}
			}
		});
	}

	@Override
	public void dispose() {
		// The flag is set before anything else so a concurrent onSystemExit sees it, and the
		// finally block still runs super.dispose if unregistering throws.
		disposed = true;
		try {
			ServiceUtil.getServiceContext().getGuiActivator().removeGuiListener(this);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
			if (upgradeAlertDialog != null && upgradeAlertDialog.isVisible()) {
				upgradeAlertDialog.dispose();
			}
		} finally {
			super.dispose();
		}
	}

	private void init(final Dimension size, List<CarparkUser> userList, String selectUserCode) {

		// Each size is a fixed fraction of the window. For 1920x1080: panel 645x464
		// (0.3359375×1920, 550/1280×1080), right margin 207, so x = 1920−207−645 = 1068 and y =
		// round(0.30729×1080) = 332.
		if (rootPanel == null) {
			BufferedImage bgimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_bg");
			ImageIcon bgicon = new ImageIcon(SwingUtil.resizeImage(bgimg, size.width, size.height));

			rootPanel = new ImagePanel(bgicon);
			rootPanel.setLayout(new XYLayout());
			getContentPane().add(rootPanel);

			BufferedImage _loginBgimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_panelbg");

			final int loginPanelWidth = (int) Math.round(0.3359375 * size.getWidth());
			final int loginPanelHeight = (int) Math.round(550.0d / 1280.0d * size.getHeight());
			ImageIcon loginBgimg = new ImageIcon(SwingUtil.resizeImage(_loginBgimg, loginPanelWidth, loginPanelHeight));
			int _loginRight=(int) Math.round(0.1078125 * size.getWidth());
			final int loginPanelX = size.width - _loginRight - loginPanelWidth;
			final int loginPanelY =  (int) Math.round(0.3072916666666667 * size.getHeight());

			final ImagePanel loginPanel = new ImagePanel(loginBgimg);
			loginPanel.setLayout(new XYLayout());
			loginPanel.setOpaque(false);
			loginPanel.setBackground(null);
			rootPanel.add(loginPanel, new XYConstraints(loginPanelX, loginPanelY, loginPanelWidth, loginPanelHeight));

			/**
			 * 初始化登陆面板的内容
			 */
			initLoginPannel(loginPanel, loginPanelWidth, loginPanelHeight, userList, selectUserCode);

			JLabel logoTextLabel = new JLabel();

			// The logo line sits above the panel: gap 63 and font 53 at height 1080, so its top is
			// 332−63−53 = 216.
			final int logoTextHeight1 = (int) Math.round(75.0d / 1280.0d * size.getHeight());

			final int logoTextFontSize = (int) Math.round(0.049479166666666664 * size.getHeight());

			final int logoTopY = loginPanelY - logoTextHeight1 - logoTextFontSize;

			// Spanish text gets a smaller logo font, 39 instead of 53 at height 1080.
			boolean es = "es".equals(ServiceUtil.getServiceContext().getDateLocale().getLanguage());
			int logoTextFontSize0;
			if (es) {
				logoTextFontSize0 = (int) Math.round(0.036458333333333336 * size.getHeight());
			}else {
				logoTextFontSize0 = logoTextFontSize;
			}
			// The label reaches 100 px past each side of the panel, so a long system name fits.
			rootPanel.add(logoTextLabel,
					new XYConstraints(loginPanelX - 100, logoTopY, loginPanelWidth + 200, logoTextFontSize0 + 15));
			String tx = CarparkGuiSkinUtil.getCarparkGuiSkin().getSystemName();
			// A skin without a system name falls back to the localized title.
			if (tx == null || tx.length() == 0) {
				tx = L.get("titleSystemName");
			}
			logoTextLabel.setText(tx);
			// The font is reduced by about 10/82 of the line height, for example 53 − round(6.46)
			// = 47.
			int x = (int) Math.round(10.0d / 82.0d * logoTextFontSize0);
			logoTextLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD,
					logoTextFontSize0 - x));
			logoTextLabel.setForeground(Color.decode("#c4c5ca"));
			logoTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
			logoTextLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

			BufferedImage _logoimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("logo");
			int imgelogoWidth = _logoimg.getWidth();
			int imagelogHeight = _logoimg.getHeight();

			int reiszeWith = logoTextFontSize0;
			int reiszehegiht = logoTextFontSize0;
			// The icon is as tall as the text line; a non-square logo keeps its aspect ratio, so a
			// 200x100 image at height 53 becomes 106x53.
			if (imgelogoWidth != imagelogHeight) {
				reiszeWith = (int) (((double) reiszehegiht / (double) imagelogHeight) * (double) imgelogoWidth);
			}
			ImageIcon logoimg = new ImageIcon(SwingUtil.resizeImage(_logoimg, reiszeWith, reiszehegiht));
			logoTextLabel.setIcon(logoimg);

			JLabel footLabel = new JLabel();

			// The footer is 20 px tall and 42 px above the bottom at height 1080 (y = 1018), inset
			// 50 px on each side.
			final int footBottm = (int) Math.round(50.0d / 1280.0d * size.getHeight());

			final int footFontHeight = (int) Math.round(20.0d / 1280.0d * size.getHeight());
			final int footHeight = (int) Math.round(0.018229166666666668 * size.getHeight());
			footLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, footFontHeight));
			footLabel.setHorizontalAlignment(SwingConstants.CENTER);
			rootPanel.add(footLabel,
					new XYConstraints(50, size.height - footBottm - footHeight, size.width - 100, footHeight));
			footLabel.setForeground(Color.WHITE);
			Calendar cl = Calendar.getInstance();
			String vx;
			// Without a service context the version shown is 1.0.0.
			if (ServiceUtil.getServiceContext() != null) {
				vx = ServiceUtil.getServiceContext().getVersion();
			} else {
				vx = "1.0.0";
			}
			// The end year is the current calendar year.
			footLabel.setText("Copyright © 2018-" + cl.get(Calendar.YEAR) + " "
					+ CarparkGuiSkinUtil.getCarparkGuiSkin().getCopyrightCompany() + " All rights reserved.  v" + vx);

			errMsgLabel = new JLabel();

			// At height 1080: font 23, height 28, and the label sits 8 px above the panel at y =
			// 332−28−8 = 296.
			final int errFontSize = (int) Math.round(0.020833333333333332 * size.getHeight());
			final int errorMsgHeight = (int) Math.round(0.026041666666666668 * size.getHeight());
			errMsgLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, errFontSize));
			errMsgLabel.setHorizontalAlignment(SwingConstants.CENTER);
			errMsgLabel.setForeground(Color.RED);

			/***************判断软件是否过期*******************/
			if (!ServiceUtil.isZvalid()){
				errMsgLabel.setText(L.get("softwareExpiredTip"));
				if(loginButton!=null){
					loginButton.setEnabled(false);
				}
			}
			
			rootPanel.add(errMsgLabel,
					new XYConstraints(loginPanelX, loginPanelY - errorMsgHeight - 8, loginPanelWidth, errorMsgHeight));

		}
	}

	/**
	 * Lays out the contents of the login panel, scaled from its size; with a 645x464 panel the
	 * exit button is 39x39 at (576, 20).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initLoginPannel(final JPanel loginPanel, final int loginPanelWidth, final int loginPanelHeight,
			List<CarparkUser> userList, String selectUserCode) {

		BufferedImage _loginExitImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_exit");

		final int exitWidth = (int) Math.round(0.06046511627906977 * loginPanelWidth);
		final int exitHeight = (int) Math.round(0.08484848484848485 * loginPanelHeight);
		ImageIcon exitIcon = new ImageIcon(SwingUtil.resizeImage(_loginExitImg, exitWidth, exitHeight));
		final int exitY = (int) Math.round(0.04242424242424243 * loginPanelHeight);
		final int exitX = loginPanelWidth - exitWidth - (int) Math.round(0.046511627906976744 * loginPanelWidth);
		exitButton = SwingUtil.createImageButton(exitIcon, null);
		exitButton.setToolTipText(realExitSystem ? L.get("closeTipExitSystem") : L.get("closeWidnowTip"));
		exitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The callback runs only when the user confirms the dialog.
				MacOptionDialog.showConfirmDialog(rootPanel,
						realExitSystem ? L.get("exitSystemConfirm") : L.get("closeWindowConfirm"),
						realExitSystem ? L.get("exitSystemConfirmInfo") : L.get("closeWindowConfirmInfo"), null, null,
						new Runnable() {
							@Override
							public void run() {
								if (realExitSystem) {
									// Shutdown runs on a daemon thread, leaving the event thread
									// free while the wait cursor shows.
									rootPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											ServiceUtil.getServiceContext().exitSystem(null);
										}
									});
									t.setDaemon(true);
									t.start();
								} else {
									dispose();
								}
							}
						}, null);

			}

		});
		loginPanel.add(exitButton, new XYConstraints(exitX, exitY, exitWidth, exitHeight));

		JLabel titleLabel = new JLabel();
		titleLabel.setForeground(new Color(255, 255, 255));
		titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		// Title and rows share one centred column: width round(0.6279×645) = 405 and left edge
		// (645−405)/2 = 120.
		final int titleLabelWidth = (int) Math.round(0.627906976744186 * loginPanelWidth);
		final int fontSize = (int) Math.round(50.0d / 550.0d * loginPanelHeight);
		final int titleLabelHeight = (int) Math.round(0.12121212121212122 * loginPanelHeight);

		int leftx = (loginPanelWidth - titleLabelWidth) / 2;
		int top = (int) Math.round(0.06060606060606061 * loginPanelHeight);
		loginPanel.add(titleLabel, new XYConstraints(leftx, top, titleLabelWidth, titleLabelHeight));
		titleLabel.setText(L.get("userLogin"));

		boolean es = "es".equals(ServiceUtil.getServiceContext().getDateLocale().getLanguage());
		int fontSize0;
		// Spanish shrinks the title font from 42 to 28 at panel height 464.
		if (es) {
			fontSize0 = (int) Math.round(0.06060606060606061 * loginPanelHeight);
		}else {
			fontSize0 = fontSize;
		}
		titleLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, fontSize0));
		// An icon tile in front of the user box that clicking does not focus; at panel height 464
		// it is 62 px square, its icon 25x28, and its top is at 135.
		JButton picUserLabel = new JButton();
		picUserLabel.setToolTipText(L.get("loginUser"));
		final int picUserWidthHeight = (int) Math.round(0.13333333333333333 * loginPanelHeight);

		BufferedImage _loginUserImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_user");

		final int loginUserWidth = (int) Math.round(0.4090909090909091 * picUserWidthHeight);
		final int loginUserHeight = (int) Math.round(0.45454545454545453 * picUserWidthHeight);

		ImageIcon userIcon = new ImageIcon(SwingUtil.resizeImage(_loginUserImg, loginUserWidth, loginUserHeight));

		picUserLabel.setIcon(userIcon);
		final int topx = (int) Math.round(160.0d / 550.0d * loginPanelHeight);

		loginPanel.add(picUserLabel, new XYConstraints(leftx, topx, picUserWidthHeight, picUserWidthHeight));
		picUserLabel.setBackground(new Color(244, 244, 244));
		picUserLabel.setRequestFocusEnabled(false);

		// 角色为 "1" 的用户排在最后
		if (userList != null && !userList.isEmpty()) {
			List<CarparkUser> slist1=new LinkedList<>();
			List<CarparkUser> slist2=new LinkedList<>();
			for (CarparkUser e : userList) {
				if (e.getRole_no()!=null && e.getRole_no().equals("1")) {
					slist2.add(e);
				}else {
					slist1.add(e);
				}
				
			}
			slist1.addAll(slist2);
			userList=slist1;
		}
			
		// The last user whose user_code matches selectUserCode is preselected; with no match, the
		// first entry is.
		Vector<ComboBoxEntry<CarparkUser>> sels = new Vector<>();
		int selectIndex = 0;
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
		userNameselect=new JComboBox(sels);
		// Skipped for an empty list, where setSelectedIndex(0) would throw
		// IllegalArgumentException.
		if (!sels.isEmpty()){
			userNameselect.setSelectedIndex(selectIndex);
		}
		
		// Font round(0.3636×62) = 23; the box fills the rest of the column, 405−62 = 343 px.
		final int userNameselectfonsize = (int) Math.round(0.36363636363636365 * picUserWidthHeight);
		userNameselect.setForeground(Color.decode("#222222"));
		userNameselect.setFont(
				new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, userNameselectfonsize));
		loginPanel.add(userNameselect, new XYConstraints(leftx + picUserWidthHeight, topx,
				titleLabelWidth - picUserWidthHeight, picUserWidthHeight));
		userNameselect.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Key code 10 is Enter and goes through the same path as a click, so the enabled
				// check in doLoginRun also stops repeated Enter presses.
				if (e.getKeyCode() == 10) {
					loginButton.doClick();
				}
			}
		});

		BufferedImage _loginLockImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("login_lock");
		ImageIcon lockIcon = new ImageIcon(SwingUtil.resizeImage(_loginLockImg, loginUserWidth, loginUserHeight));
		

		// The password row starts a 42 px gap below the user row: 135+62+42 = 239. The login
		// button then sits at 239+62+42 = 343, ending at 405 inside the 464 panel.
		final int topx1 = (int) Math.round(50.0d / 550.0d * loginPanelHeight);
		final int lockTop = topx + picUserWidthHeight + topx1;

		JButton lockButon = new JButton();
		lockButon.setIcon(lockIcon);
		lockButon.setBackground(picUserLabel.getBackground());
		lockButon.setRequestFocusEnabled(false);

		loginPanel.add(lockButon, new XYConstraints(leftx, lockTop, picUserWidthHeight, picUserWidthHeight));
		lockButon.setToolTipText(L.get("loginPwd"));

		pwdFild = new JPasswordField();
		loginPanel.add(pwdFild, new XYConstraints(leftx + picUserWidthHeight, lockTop,
				titleLabelWidth - picUserWidthHeight, picUserWidthHeight));
		pwdFild.setFont(
				new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, userNameselectfonsize));
		pwdFild.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == 10) {
					loginButton.doClick();
				}
			}
		});

		loginButton = new JButton();
		loginButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		loginButton.setText(L.get("buttonLogin"));
		loginButton.setForeground(Color.WHITE);
		loginButton
				.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, userNameselectfonsize));
		loginButton.setBackground(Color.decode("#38a0f4"));
		loginButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doLogin();
			}
		});

		loginButton.setBorder(null);

		final int topx2 = (int) Math.round(50.0d / 550.0d * loginPanelHeight);

		loginPanel.add(loginButton, new XYConstraints(leftx, lockTop + picUserWidthHeight + topx2, titleLabelWidth,
				picUserWidthHeight));
	}

	/**
	 * Checks the input on the event thread before any background work; with no users the selection
	 * is null and only a prompt appears.
	 */
	@SuppressWarnings({ "unchecked" })
	private void doLogin() {
		ComboBoxEntry<CarparkUser> userEntry = (ComboBoxEntry<CarparkUser>) userNameselect.getSelectedItem();

		if (userEntry == null) {
			errMsgLabel.setText(L.get("pleaseSelect", L.get("loginUser")));
			return;
		}
		CarparkUser LoginUser = userEntry.getKey();

		char[] pwd = pwdFild.getPassword();

		// An empty password never reaches the service; focus returns to the field.
		if (pwd == null || pwd.length == 0) {
			errMsgLabel.setText(L.get("pleaseEnter", L.get("loginPwd")));
			pwdFild.requestFocus();
			return;
		}
		String password = new String(pwd);

		doLoginRun(LoginUser.getUser_code(), password);

	}

	/**
	 * Changes the exit behaviour of the confirm dialog and the flag passed to the main frame; the
	 * exit button's tooltip was set when the panel was built.
	 */
	public void setRealExitSystem(boolean exit) {
		this.realExitSystem = exit;
	}

	private void doLoginRun(final String userCode, final String password) {
		// Controls stay disabled until the worker's result comes back, so a second click or Enter
		// during a login is ignored here.
		if (!loginButton.isEnabled())
			return;
		loginButton.setEnabled(false);
		pwdFild.setEnabled(false);
		userNameselect.setEnabled(false);
		exitButton.setEnabled(false);
		errMsgLabel.setText("");
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> result = null;
				try {
					ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext()
							.getService(ApplicationService.class);
					result = appService.doGuiLogin(userCode, password);
				} finally {
					final Map<String, Object> loginResult = result;

					SwingUtil.invokeLater(new Runnable() {
						@Override
						public void run() {
							pwdFild.setEnabled(true);
							userNameselect.setEnabled(true);
							loginButton.setEnabled(true);
							exitButton.setEnabled(true);
							if (loginResult == null) {
								errMsgLabel.setText(L.get("loginFailed") + "!");
								return;
							}
							// Only the string SUCCESS opens the main frame. Any other returnValue
							// is shown as the error itself, and a missing or empty one becomes the
							// generic message.
							String result = (String) loginResult.get("returnValue");
							if ("SUCCESS".equals(result)) {
								String tipMsg = (String) loginResult.get("tipMsg");
								// With a tipMsg, the main frame waits until the user acknowledges
								// the alert; the title falls back to the localized prompt.
								if (tipMsg != null && tipMsg.length() > 0) {
									String tipTitle = (String) loginResult.get("tipTitle");
									if (tipTitle == null || tipTitle.length() == 0) {
										tipTitle = L.get("promptDialog");
									}
									MacOptionDialog.showAlertDialog(rootPanel, tipTitle, tipMsg, new Runnable() {
										@Override
										public void run() {
											try {
												CarparkMainFrame.showWindow(null, null, realExitSystem);
											} finally {
												dispose();
											}
										}
									}, L.get("buttonOk"));
								} else {
									// The main frame opens before this frame is disposed, and the
									// finally block closes the login frame even if opening fails.
									try {
										CarparkMainFrame.showWindow(null, null, realExitSystem);
									} finally {
										dispose();
									}
								}
							} else {
								if (result == null || result.length() == 0) {
									result = L.get("loginFailed") + "!";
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
			if (SwingUtilities.isEventDispatchThread()) {
				dispose();
			} else {
				final CountDownLatch l = new CountDownLatch(1);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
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
		return new int[] { 5116, 2044 };
	}

	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		// The message is built on the calling thread with the target version and the seconds left.
		if (event instanceof ForceUpgradeEvent) {
			final ForceUpgradeEvent e = (ForceUpgradeEvent) event;
			final String msg = (L.get("upgradeTip1", e.getUpgradeVersion())) + "\n\n"
					+ L.get("upgradeTip2", String.valueOf(e.getRemainAutoRunSec()));
			final OperationFutureHandler<Boolean> doRestart = e.getDoUpgradeHandler();

			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Nothing is shown once the upgrade handler has a result. Repeated events only
					// refresh the text of the open dialog, and its button sets the result to TRUE.
					if (doRestart.getResult() == null) {
						if (upgradeAlertDialog != null && upgradeAlertDialog.isVisible()) {
							upgradeAlertDialog.getContentArea().setText(msg);
						} else {
							upgradeAlertDialog = MacOptionDialog.showAlertDialog(rootPanel, L.get("labelUpgrage"), msg,
									new Runnable() {
										@Override
										public void run() {
											doRestart.setResult(Boolean.TRUE);
										}
									}, L.get("buttonRestartNow"), null, false);
						}
					}
				}
			});
		}  else if (event.getEventId()==2044) {
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!isVisible())
						return;
					if (errMsgLabel != null) {
						String txt = errMsgLabel.getText();
						if (!L.get("softwareExpiredTip").equals(txt))
							errMsgLabel.setText(L.get("softwareExpiredTip"));
					}
					if (loginButton != null && loginButton.isEnabled()) {
						loginButton.setEnabled(false);
					}
				}
			});
		}
	}
}
