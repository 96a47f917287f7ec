/*
 * Builds and runs the car park client's main monitoring window. The window is an absolute layout
 * scaled from the design size: a top bar, a bottom bar, four stacked right-hand panels, and a
 * layered centre area whose panels the top buttons switch between. Parking events arrive through
 * handleEvent and go to the shared pass-confirm dialog. When the window is minimised, or the
 * hide-normal-charge option is on, they are instead cached in confirmEventList and summarised in
 * two bottom labels. A one-second task started by doWindowOpened runs the clock, clears stale pay
 * summaries, watches the screen size and refreshes duty cash and network state. Logout runs
 * doExit, doExit0, doExit01 and doExit2 across worker and event threads, and doWindowDisponse
 * tears everything down once.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.web.WebUtil;
import java.awt.Color;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.PriorityQueue;
import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.gui.install.LicenseDialog;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.service.RecordSaveService;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.concurrent.ScheduledFuture;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.vo.ParingSpaceVo;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.conn.udp.CarparkUdpClient;
import com.brasavo.carpark.conn.udp.CarparkUdpClientManager;
import com.brasavo.framework.TimeoutObjectPool;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import javax.swing.KeyStroke;
import com.brasavo.carpark.cloud.trtc.NotSupportedTRTCCloudContext;
import com.brasavo.carpark.gui.RoundPanel;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonParam;
import java.awt.event.WindowListener;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.cloud.trtc.TRTCCallManager;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.app.AcceptCallEvent;
import com.brasavo.carpark.event.app.ForceUpgradeEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.ParkingSpaceRefreshEvent;
import com.brasavo.carpark.event.app.SelfPaySuccessEvent;
import com.brasavo.framework.OperationFutureHandler;
import java.lang.reflect.Method;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.vo.Volume;
import java.awt.FlowLayout;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Main monitoring window. confirmEventList maps session id to its pending confirm event in
 * insertion order. It is shared across threads, so every access is synchronized on the map.
 *
 * Main window of the car park GUI.
 *
 * Main frame: a row of top buttons picks which layer panel is brought to the front of
 * centerLeftPanel, and pass-confirm events are routed to a confirm dialog.
 */
@SuppressWarnings("serial")
public class CarparkMainFrame extends JFrame implements CarparkEventListener, GuiListener {

	/**
	 * Panel classes that addToConfirmDilog passes to the confirm dialog. The exit class is used
	 * for channels with exit areas and the enter class for all others. Both can be replaced
	 * through the static setters, which also affects every later frame.
	 */
	private static Class<? extends MainPassConfirmPanel> enterConfirmPanelClass = PassEnterConfrmPanel.class;
	private static Class<? extends MainPassConfirmPanel> exitConfirmPanelClass = PassExitConfirmPanel.class;

	/**
	 * Settings file for full-screen and hide-charge options, used as both runtime data key and
	 * file name when reading and storing.
	 */
	private final static String carparkMainFrameConfigName = "CarparkMainFrameSettings.conf";
	private static Properties carparkMainFrameConfig;

	/**
	 * Reads the settings on the first call and caches them in the static field. Later calls return
	 * the same Properties object, so values changed by doFullScreenOption or
	 * doHidePayConfirmOption are visible to a frame rebuilt by reInitFrame, even before anything
	 * rereads the file.
	 */
	public static Properties getCarparkMainFrameConfig() {
		if (carparkMainFrameConfig == null) {
			carparkMainFrameConfig = ServiceUtil.getServiceContext().readLocalRuntimeData(null,
					carparkMainFrameConfigName, carparkMainFrameConfigName);
		}
		return carparkMainFrameConfig;
	}

	/**
	 * A null argument is ignored, so the field never becomes null; addToConfirmDilog relies on it
	 * when choosing the panel class for a channel.
	 */
	public static void setEnterConfirmPanelClass(Class<? extends MainPassConfirmPanel> cl) {
		if (cl != null) {
			enterConfirmPanelClass = cl;
		}
	}

	public static void setExitConfirmPanelClass(Class<? extends MainPassConfirmPanel> cl) {
		if (cl != null) {
			exitConfirmPanelClass = cl;
		}
	}

	public static Class<? extends MainPassConfirmPanel> getEnterConfirmPanelClass() {
		return enterConfirmPanelClass;
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Action commands. doClick compares against string literals with these same values, not
	 * against the constants, so a changed value here also has to be changed in doClick or the
	 * command stops being routed.
	 */
	public final static String CMD_MoreOption = "MoreOption";
	public final static String CMD_Logout = "Logout";
	public final static String CMD_setSpacePanel = "setSpacePanel";
	public final static String CMD_editSpaceDialog = "editSpaceDialog";

	public final static String CMD_login_manage_web = "login_manage_web";
	public final static String CMD_sys_version_upgrade = "sys_version_upgrade";
	public final static String CMD_BlackWhilteList_Terminal = "BlackWhilteList_Terminal";

	public final static String CMD_modify_login_pwd = "modify_login_pwd";
	public final static String CMD_sys_auth_info = "sys_auth_info";
	public final static String CMD_full_screen_option = "full_screen_option";
	public final static String CMD_set_accept_trtc_call = "set_accept_trtc_call";

	public final static String CMD_modifylocalconfigServerIpPort = "modifylocalconfigServerIpPort";
	public final static String CMD_next_shift = "next_shift";
	public final static String CMD_cduty_fee = "cduty_fee";
	public final static String CMD_Main_month_query = "Main_month_query";
	public final static String CMD_Main_record_query = "Main_record_query";
	public final static String CMD_hide_charge_dialog_option = "hide_charge_dialog_option";

	public final static String CMD_Main_plate_pass = "Main_plate_pass";
	public final static String CMD_platePassChanel1 = "platePassChanel1";
	public final static String CMD_Main_special_pass = "Main_special_pass";
	public final static String CMD_Main_always_open = "Main_always_open";

	public final static String CMD_special_item_cl = "special_item_cl";
	public final static String CMD_doSetAlwaysOpenPole_cl = "doSetAlwaysOpenPole_cl";

	/**
	 * Prefix of plugin menu commands; doClick strips it to get the plugin item key passed to the
	 * main UI plugin manager.
	 */
	public final static String CMD_PREFIX_MAIN_MORE_UI = "MAIN_MORE_UI:";

	/**
	 * Unlike the other constants, this value repeats the constant name; initTopPannel and doClick
	 * both use this exact text.
	 */
	public final static String CMD_enable_hide_fee_display = "CMD_enable_hide_fee_display";
	/**
	 * Kept so doClick can relabel the fee-visibility item after toggling. It stays null when the
	 * logged-in user is not admin, because initTopPannel then creates no such item.
	 */
	private JMenuItem enable_hide_fee_displayItem;
	/**
	 * The content pane holds only this layered pane, with rootPanel added at index 0 and sized to
	 * rootSize.
	 */
	public JLayeredPane rootLayeredPane;
	private JPanel rootPanel;// 主板块
	/**
	 * Design size given to the constructor. Nearly every pixel value is scaled from it against a
	 * 1280x768 reference: a height of 1080 turns 58 design pixels into 58 * 1080 / 768 = 81 after
	 * integer division.
	 */
	private Dimension rootSize;
	private JPanel topPanel;
	private XYConstraints topPanelXYConstraints;
	private JPanel bottomPanel;
	private XYConstraints bottomPanelXYConstraints;
	private JPanel centerRightPanel0;
	private XYConstraints centerRightPanel0XYConstraints;
	private JPanel centerRightPanel1;
	private XYConstraints centerRightPanel1XYConstraints;
	/**
	 * Title and value label pairs of the space panel. Index 0 is the large total row and indexes 1
	 * to 4 the detail rows; the list size of five bounds how many lines getShowSpaceInfo and
	 * getDefaultDisplayInfo produce.
	 */
	private List<KeyValueEntry<JLabel, JLabel>> spaceLabelList;

	private JPanel centerRightPanel2;
	private XYConstraints centerRightPanel2XYConstraints;

	private JPanel centerRightPanel3;
	private XYConstraints centerRightPanel3XYConstraints;

	// 中间左边板块
	private JLayeredPane centerLeftPanel;

	private XYConstraints centerLeftPanelXYConstraints;

	// 顶部按钮组
	private List<TopButton> topCenterButtons;
	/**
	 * Index into topCenterButtons of the selected top button. Every reader checks it against the
	 * list bounds before use. It is set to 0 in initTopPannel and changed only by
	 * TopButton.mouseClicked0.
	 */
	private volatile int selectedToButtonIndex;
	// 画面组
	private Map<String, CarparkMainLayerPanel> layerPanelMap;

	// 更多
	private JPopupMenu moreOptionMenu; // 更多选择
	/**
	 * Point just under the More button, in rootPanel coordinates, where doClick shows
	 * moreOptionMenu.
	 */
	private java.awt.Point moreOptionMenuPoint;
	private JLabel timeLabel;

	private MainVersionDialog mainVersionDialog;// 版本对话框
	private BlackWhilteListTerminalDialog blackWhilteListTerminalDialog;// 黑白名单终端对话框

	/**
	 * Shows InformationEvent tips and addToConfirmDilog failure tips in the right-hand column area
	 * computed at the end of init.
	 */
	private MainMessgePopManager mainMessgePopManager;// 专门的消息处理器
	// 自动退出
	private AtomicBoolean autoLogout = new AtomicBoolean(false);

	/**
	 * Bottom-bar volume icon. roundButtonMouseListender recognises it by identity and opens
	 * SetVolumeDialog instead of running a command; SetVolumeDialog places itself above this
	 * label.
	 */
	private JLabel setVolumeLabel;// 设置音量
	// 网络
	private Icon wanNormalIcon;
	/**
	 * Prebuilt scaled icons for the two status slots of centerRightPanel0, swapped by
	 * setNetStatus. Depending on the branch, the second slot shows server, internet or peer-host
	 * state.
	 */
	private Icon wanErrorIcon;
	private Icon lanNormalIcon;
	private Icon lanErrorIcon;
	private JLabel wanIconLabel;
	private JLabel wanTextLabel;
	private JLabel lanIconLabel;
	private JLabel lanTextLabel;

	// 当班
	private JLabel dutyMoneyLabel;
	/**
	 * Second money label. It exists only when getDisplayPayMethodPlugins returns ids, and every
	 * use checks it for null.
	 */
	private JLabel dutyMoneyLabel1;
	private JLabel dutyUserNameLabel;
	private JLabel dutyTmeLabel;

	/**
	 * Offset from the top of the centre-left area to the top of the confirm dialog, set through
	 * setConfirmDialogAbsY. getConfirmDialogSize subtracts it from the area height.
	 */
	private int confirmDialogY;
	private int confirmDialogLineX;

	/**
	 * Maps line0 to line4 to space-info keys. getShowSpaceInfo loads it lazily from spacePanel.ini
	 * and fills defaults in memory when it is missing or empty; only SpaceSettingDialog writes it
	 * back to the file.
	 */
	private Properties spaceInfoLocalConfig;// 本地的是否显示

	private final static String spaceInfoLocalConfigFileName = "spacePanel.ini";
	/**
	 * When set, getConfirmDialogLocation takes the dialog's screen y from this component instead
	 * of computing it from confirmDialogY.
	 */
	public JComponent confrimDialogLineComponent;
	// 选择车道 车牌放行
	private JPopupMenu selectPlatePassChanelPopupMenu;

	// 特殊放行
	private JPopupMenu specialPassPopupMenu;
	// 长开
	private JPopupMenu alwaysOpenPopupMenu;

	/**
	 * Makes doWindowDisponse run once. Tasks queued on the event thread also check it, so they do
	 * nothing after teardown.
	 */
	private volatile boolean doDisponsed = false;
	/**
	 * Passed unchanged to the GUI activator on logout, and to the replacement frame created by
	 * reInitFrame.
	 */
	private boolean realExitSystem;
	/**
	 * Forced-upgrade alert. handleEvent updates its text while it is visible; doWindowDisponse
	 * disposes it.
	 */
	private MacOptionDialog upgradeAlertDialog;
	// 程序是否正在退出
	private AtomicBoolean exiting = new AtomicBoolean(false);

	// 全屏
	private boolean fullScreen;

	/**
	 * Screen size used by the timer. Any difference in width or height on a later tick triggers
	 * reInitFrame.
	 */
	private Dimension screenDimension;
	// 是不是隐藏停车收费界面
	private boolean hideChargeFeeDialog;
	/**
	 * Session id currently shown in the bottom pay labels, or 0 when none. It is checked by the
	 * state listener, the timer and the label click handler.
	 */
	private volatile long currentDisplayPaySessionId;
	private JLabel payConfirmLabel1;
	private JLabel payConfirmLabel2;

	// 当前的正在确认的费用
	private LinkedHashMap<Long, ConfirmPassEvent> confirmEventList = new LinkedHashMap<Long, ConfirmPassEvent>();
	/**
	 * Attached to every session put into confirmEventList. Any new state other than OPEN_DIALOG
	 * ends the pending confirm: the cache entry is dropped and the listener removes itself, so it
	 * fires at most once per caching.
	 */
	private PassSession.SessionStateChangeListener confirmListStateListenr = new PassSession.SessionStateChangeListener() {

		@Override
		public void sessionStateChanged(PassSession session, PassSession.SessionState oldState,
				PassSession.SessionState newState) {
			if (newState != PassSession.SessionState.OPEN_DIALOG) {
				ConfirmPassEvent event = null;
				synchronized (confirmEventList) {
					event = confirmEventList.remove(session.getSessionId());
				}
				session.removeSessionStateChangeListener(this);
				// Only a change to the session shown in the pay labels needs a redraw. The id is
				// compared again on the event thread because another session may have been
				// displayed in between.
				if (event != null && event.getPassSession() != null
						&& event.getPassSession().getSessionId() == currentDisplayPaySessionId) {
					long sessionId = event.getPassSession().getSessionId();
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							if (sessionId == currentDisplayPaySessionId) {
								// Null makes displayPaySessionInfo pick another cached normal-pay
								// session, or clear the labels when there is none.
								displayPaySessionInfo(null);
							}
						}
					});
				}
			}
		}

	};

	/**
	 * Setup order matters. Flags and the hide option are read first, because init, through
	 * initTopPannel, uses fullScreen and hideChargeFeeDialog for menu labels. Only then does the
	 * frame register as a GUI listener. Parking events start arriving later, in doWindowOpened.
	 */
	public CarparkMainFrame(Dimension size, boolean realExitSystem, boolean fullScreen) {
		this.realExitSystem = realExitSystem;
		// Tooltip font scales with height: 768 gives 11, and 1080 gives 11880 / 768 = 15 after
		// integer division.
		int fontSize = size.height * 11 / 768;
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		UIManager.put("ToolTip.font", font);
		// Closing the window does nothing by itself; the frame goes away only through logout,
		// reInitFrame or onSystemExit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.fullScreen = fullScreen;
		this.hideChargeFeeDialog = false;
		// A missing key defaults to "0", so hide mode is off unless the stored value equals
		// Constants.YES_STR.
		String hideChargeFeeDialogValue = getCarparkMainFrameConfig().getProperty("hideChargeFeeDialog", "0");
		if (Constants.YES_STR.equals(hideChargeFeeDialogValue)) {
			this.hideChargeFeeDialog = true;
		}
		if (fullScreen) {
			setUndecorated(true);
		} else {
			setUndecorated(false);
		}
		Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		setIconImage(logo);
		setResizable(false);
		setTitle("监控窗体");
		init(size);
		// Registers for GUI callbacks such as onSystemExit; dispose removes the registration.
		ServiceUtil.getServiceContext().getGuiActivator().addGuiListener(this);
		// Baseline for the timer's screen-size check; doWindowOpened's task also sets it if it is
		// null.
		this.screenDimension = SwingUtil.getScreenSize();
		// 窗口从最小化恢复时重新弹出待确认的对话框
		addWindowStateListener(new WindowStateListener() {

			@Override
			public void windowStateChanged(WindowEvent e) {
				// Any non-iconified state, maximised included, drains the cache, so confirms
				// received while the window was minimised get their dialogs.
				if (e.getNewState() != JFrame.ICONIFIED) {
					fillAllDilaog();
				}
			}
		});
		// 窗口移动时让已显示的对话框跟随
		addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				// Keeps the confirm dialog and the three search dialogs attached to the frame
				// while it is dragged. The centre-left panel's screen position is fetched at most
				// once and shared by all three search dialogs.
				MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
				if (dialog != null && dialog.isVisible()) {
					dialog.setLocation(getConfirmDialogLocation());
				}
				Point lo = null;
				if (RegisterPassportSearchDialog.isDShowing()) {
					if (lo == null) {
						lo = getCenterLeftPanel().getLocationOnScreen();
					}
					RegisterPassportSearchDialog.getInstance().setLocation(lo);
				}
				if (MainRecordSearchDialog.isDShowing()) {
					if (lo == null) {
						lo = getCenterLeftPanel().getLocationOnScreen();
					}
					MainRecordSearchDialog.getInstance().setLocation(lo);
				}
				if (DutyChargeSearchDialog.isDShowing()) {
					if (lo == null) {
						lo = getCenterLeftPanel().getLocationOnScreen();
					}
					DutyChargeSearchDialog.getInstance().setLocation(lo);
				}
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
	}

	/**
	 * 自动隐藏
	 * 
	 */
	private boolean isNormalPlatePay(PassSession passSession) {
		// Decides whether a session may skip the confirm dialog in hide mode. It returns true only
		// for a plate-recognised pass with positive cash whose plate was not edited, and then only
		// if the exit area has an entry record, or the channel is an entry channel without an
		// ESCAPE_ORDER attribute. Manual, ID-card or IC-card triggers, free passes, edited plates
		// and channels without areas all return false.
		if (passSession == null) {
			return false;
		}
		if (passSession.getReadPassportNumberEvent() != null && (passSession.getReadPassportNumberEvent()
				.isManualTrigger() || (passSession.getReadPassportNumberEvent().getDetectedPassEvent() != null
						&& (passSession.getReadPassportNumberEvent().getDetectedPassEvent()
								.getMediaType() == DetectedPassEvent.MediaType.ID
								|| passSession.getReadPassportNumberEvent().getDetectedPassEvent()
										.getMediaType() == DetectedPassEvent.MediaType.IC)))) {
			return false;// 刷到身份证或IC卡必须确认费用
		}
		// Example: cash 10 with the recognised plate equal to the pass plate passes this test.
		// Cash 0, a missing recognition event, or a pass plate changed by hand fails it.
		Cost cost = (Cost) passSession.getAttribute("pass_cost");
		if (cost == null || cost.getCash().doubleValue() <= 0 || passSession.getPlateRecognizedEvent() == null
				|| passSession.getPlateRecognizedEvent().getPlateNumber() == null || !passSession
						.getPlateRecognizedEvent().getPlateNumber().equals(passSession.getPassPlate())) {
			return false;// 免费或者手工编辑车牌必须确认费用
		}
		ChannelArea channelArea = (ChannelArea) passSession.getAttribute("channelArea");
		CarparkArea outArea = (CarparkArea) passSession.getAttribute("PASS_EXIT_AREA");
		// Exit channel: normal only when the session's presence map holds a record for the exit
		// area number, meaning the entry into that area is known.
		if (channelArea != null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()
				&& outArea != null) {
			@SuppressWarnings("unchecked")
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) passSession
					.getAttribute("areaPresenceRecordMap");
			if (areaPresenceRecordMap != null && areaPresenceRecordMap.get(outArea.getArea_no()) != null) {
				return true;
			} else {
				return false;
			}
		} else if (channelArea != null && channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
			if (passSession.getAttribute("ESCAPE_ORDER") != null) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the two bottom labels with a waiting-payment summary, or clears them. With null it
	 * scans the cache in insertion order and keeps the last OPEN_DIALOG normal-pay session, so the
	 * most recently cached one wins. Outside hide mode nothing qualifies and the labels clear.
	 */
	private void displayPaySessionInfo(PassSession session) {
		if (session == null) {// 未指定时从待确认列表中选取
			synchronized (confirmEventList) {
				for (ConfirmPassEvent enent : this.confirmEventList.values()) {
					if (enent.getPassSession() != null
							&& enent.getPassSession().getSessionState() == PassSession.SessionState.OPEN_DIALOG) {// 过滤出可用的一个
						if (hideChargeFeeDialog && isNormalPlatePay(enent.getPassSession())) {
							session = enent.getPassSession();
						}
					}
				}
			}
		}
		// The previous first-line text shows whether the labels were empty. Clearing, and the
		// cursor and tooltip setup, happen only on a change between empty and filled.
		String text1 = payConfirmLabel1.getText();
		if (session == null) {
			this.currentDisplayPaySessionId = 0;
			// Already empty: only the id is reset, avoiding needless label updates on every timer
			// tick.
			if (text1 == null || "".equals(text1)) {
				return;
			}
			this.payConfirmLabel1.setText("");
			this.payConfirmLabel2.setText("");

			this.payConfirmLabel1.setCursor(Cursor.getDefaultCursor());
			this.payConfirmLabel2.setCursor(Cursor.getDefaultCursor());

			this.payConfirmLabel2.setToolTipText(null);
		} else {
			Cost cost = (Cost) session.getAttribute("pass_cost");
			Date date = (Date) session.getAttribute("passTime");
			if (date == null) {
				date = new Date();
			}
			StringBuilder sbr1 = new StringBuilder();
			StringBuilder sbr2 = new StringBuilder();

			// The first line holds the bracketed pass time, plate, channel name, passport type and
			// car type, joined by commas. A missing passTime attribute falls back to the current
			// time.
			sbr1.append('[').append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)).append("]: ");
			sbr1.append(session.getPassPlate());
			if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
				sbr1.append("(扫码输入车牌)");
			}
			sbr1.append(", ").append(session.getPassChannel().getChannel().getChannel_name());
			sbr1.append(", ").append(session.getPassportType().getPassport_type_name()).append(", ")
					.append(session.getCarType().getCar_type_name());
			// With cash due, the second line lists the amount, then any positive parking discount,
			// multi-stay discount and in-park amount already paid, then the parking time when it
			// is known. Without cash due it says the pass is waiting for manual confirmation.
			if (cost != null && cost.getCash().doubleValue() > 0) {
				sbr2.append("正在等待支付: ").append(cost.getCash()).append("元");
				if (cost.getDiscountMoney() != null && cost.getDiscountMoney().doubleValue() > 0) {
					sbr2.append(", 停车优惠: ").append(cost.getDiscountMoney()).append("元");
				}
				if (cost.getPeriod_multi_free() != null && cost.getPeriod_multi_free().doubleValue() > 0) {
					sbr2.append(", 周期内多次停车优惠: ").append(cost.getPeriod_multi_free()).append("元");
				}
				if (cost.getAlready_paid().doubleValue() > 0) {
					sbr2.append(", 场内已支付: ").append(cost.getAlready_paid()).append("元(超时)");
				}
				ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
				CarparkArea outArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
				if (channelArea != null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()
						&& outArea != null) {
					@SuppressWarnings("unchecked")
					Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String,CarparkPresenceRecord>)session.getAttribute("areaPresenceRecordMap");
					if (areaPresenceRecordMap != null) {
						CarparkPresenceRecord enter = areaPresenceRecordMap.get(outArea.getArea_no());
						if (enter != null && enter.getEnter_time() != null) {
							// Parking time is pass time minus the enter time of the exit area's
							// record. For example, 7,500,000 ms becomes 7500 s, which
							// ApplicationService.getTimeLenSecDes formats.
							int sec = (int) TimeUnit.MILLISECONDS
									.toSeconds(date.getTime() - enter.getEnter_time().getTime());
							ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
									.getService(ApplicationService.class);
							sbr2.append(", 停车").append(applicationService.getTimeLenSecDes(sec));
						}
					}
				}
				sbr2.append(", 点击查看收费详情");
			} else {
				sbr2.append("正在等待人工确认放行, 点击查看收费详情");
			}
			String s1 = sbr1.toString();
			String s2 = sbr2.toString();
			// The id is recorded when the labels are filled, so the state listener, the timer and
			// the click handler can match it against the cache.
			this.currentDisplayPaySessionId = session.getSessionId();
			this.payConfirmLabel1.setText(s1);
			this.payConfirmLabel2.setText(s2);
			// Tooltip and hand cursor are set only when the labels go from empty to filled;
			// replacing one summary with another keeps them.
			if (text1 == null || "".equals(text1)) {
				this.payConfirmLabel2.setToolTipText("点此查看此车牌收费详情");
				Cursor sor = new Cursor(Cursor.HAND_CURSOR);
				this.payConfirmLabel1.setCursor(sor);
				this.payConfirmLabel2.setCursor(sor);
			}

		}
	}

	/**
	 * Moves cached confirm events back into the confirm dialog. Under the map lock it removes
	 * every entry except the hidden normal-pay ones; when hide mode is off, that is every entry.
	 * Outside the lock it detaches the cache listener and calls addToConfirmDilog for each. It
	 * runs when the window leaves the iconified state and when hide mode is switched off.
	 */
	private void fillAllDilaog() {
		List<ConfirmPassEvent> list = null;
		synchronized (confirmEventList) {
			if (confirmEventList.isEmpty()) {
				return;
			}
			list = new LinkedList<ConfirmPassEvent>();
			Iterator<Map.Entry<Long, ConfirmPassEvent>> it = confirmEventList.entrySet().iterator();
			Map.Entry<Long, ConfirmPassEvent> entry;
			while (it.hasNext()) {
				entry = it.next();
				if (hideChargeFeeDialog && isNormalPlatePay(entry.getValue().getPassSession())) {
					// 正常计费就不移除
				} else {
					list.add(entry.getValue());
					it.remove();
				}
			}
		}

		if (list.isEmpty()) {
			return;
		}
		// Dialogs are added outside the map lock, so the state listener, which locks the same map,
		// cannot be blocked by dialog work.
		for (ConfirmPassEvent event : list) {
			if (event != null && event.getPassSession() != null) {
				// Detached because the event has left the cache; addToConfirmDilog itself ignores
				// sessions no longer in OPEN_DIALOG.
				event.getPassSession().removeSessionStateChangeListener(this.confirmListStateListenr);
				addToConfirmDilog(event);
			}
		}
		List<ConfirmPassEvent> list0 = list;
		try {
			// 延迟检查, 已不在等待确认状态的会话直接关闭对话框
			ServiceUtil.getServiceContext().delay(new JobTask() {

				@Override
				protected void doRun() throws Exception {
					for (ConfirmPassEvent event : list0) {
						if (event != null && event.getPassSession() != null) {
							boolean dirClose = false;
							synchronized (event.getPassSession().getExeFilterLock()) {
								// One second later, each returned session is checked under its
								// filter lock. Any that left OPEN_DIALOG in the meantime gets its
								// dialog closed through the registered callback. Scheduling
								// failures are ignored.
								if (event.getPassSession().getSessionState() != PassSession.SessionState.OPEN_DIALOG) {
									dirClose = true;
								}
							}
							if (dirClose) {
								ConfirmPassDialogCallback dc = ServiceUtil.getServiceContext()
										.getConfirmPassDialogCallback();
								if (dc != null) {
									dc.doClosePassDialog(event.getPassSession());
								}
							}
						}
					}
				}

			}, 1, TimeUnit.SECONDS);
		} catch (Throwable e1) {

		}
	}

	public Dimension getRootSize() {
		return rootSize;
	}


    /**
     * Builds the layout in absolute coordinates from the design size: top bar, bottom bar, four
     * stacked right panels, and the layered centre-left area, after which each part is filled.
     * centerLeftPanel and its constraints must exist before initTopPannel, which creates the layer
     * panels inside it, and the right-panel constraints must exist before the message manager is
     * sized from them.
     */
    private void init(Dimension size){
    	rootSize=size;
    	rootPanel=new JPanel();
    	rootPanel.setLayout(new XYLayout());
    	rootPanel.setBackground(Color.decode("#EFF4F8"));
    	
       	rootPanel.setBounds(0, 0,  rootSize.width, rootSize.height);
    
       	rootLayeredPane=new JLayeredPane();
       	rootLayeredPane.setBackground(rootPanel.getBackground());
       	rootLayeredPane.setPreferredSize(rootSize);
    	rootLayeredPane.add(rootPanel,0);
       	getContentPane().add(rootLayeredPane);
    	
    	layerPanelMap=new HashMap<String, CarparkMainLayerPanel>();
    	
    	topPanel=new JPanel();
    	topPanel.setLayout(new XYLayout());
    	topPanel.setBackground(Color.decode("#333545"));
    	int topX=0;
    	int topY=0;
    	int topWidth=size.width;
    	// At 1280x768 the top bar is 58 high and the bottom bar 48, so the bottom bar starts at y
    	// = 720.
    	int topHeight=58*size.height/768;
    	topPanelXYConstraints=new XYConstraints(topX, topY, topWidth, topHeight);
    	rootPanel.add(topPanel,topPanelXYConstraints);
        
    	bottomPanel=new JPanel();
    	bottomPanel.setLayout(new XYLayout());
    	bottomPanel.setBackground(Color.decode("#333545"));
    	int bottomWidth=topWidth;
    	int bottomHeight=48*size.height/768;
    	int bottomX=0;
    	int bottomY=size.height-bottomHeight;
    	bottomPanelXYConstraints=new XYConstraints(bottomX, bottomY, bottomWidth, bottomHeight);
    	rootPanel.add(bottomPanel,bottomPanelXYConstraints);
    	
    	// Right margin 16 and top margin 14 at the reference size, rounded to the nearest pixel.
    	int marginRight=(int) Math.round(size.getWidth()*16d/1280d);
		int marginTop=(int) Math.round(size.getHeight()*14d/768d);
    	    
    	centerRightPanel0=createRoundPanel();
    	centerRightPanel0.setLayout(new XYLayout());
    	centerRightPanel0.setBackground(Color.WHITE);
    	// At 1280x768 panel 0 is 230 wide and 105 high (102 + 3), at x = 1280 - 16 - 230 = 1034
    	// and y = 58 + 14 = 72. All four right panels share this x and width.
    	int centerRightPanel0Width=(int) Math.round(size.getWidth()*230d/1280d);
    	int centerRightPanel0Height=(int) Math.round(size.getHeight()*102d/768d)+3;
    	int centerRightPanel0X=size.width-marginRight-centerRightPanel0Width;
    	int centerRightPanel0Y=topY+topHeight+marginTop;
    	centerRightPanel0XYConstraints=new XYConstraints(centerRightPanel0X, centerRightPanel0Y, centerRightPanel0Width, centerRightPanel0Height);
		rootPanel.add(centerRightPanel0,centerRightPanel0XYConstraints);
	
		
    
    	int centerRightPanel1Height=(int) Math.round(size.getHeight()*160d/768d)+3;
    	int centerRightPanel2Height=(int) Math.round(size.getHeight()*159d/768d)+3;
    	int centerRightPanel3Height=(int) Math.round(size.getHeight()*140d/768d)+3;
    	int bottomGap=marginTop;
    	// the free height is shared out as the three gaps between the four right panels
    	int gap=(int) (size.height-bottomHeight-topHeight-marginTop-bottomGap-(centerRightPanel0Height+centerRightPanel1Height+centerRightPanel2Height+centerRightPanel3Height));
    	// At 1280x768 the heights 105, 163, 162 and 143 sum to 573. The free height is 768 - 48 -
    	// 58 - 14 - 14 - 573 = 61, so each gap is 61 / 3 = 20 and the remainder of 1 is left over.
    	gap=gap/3;
    			
    	centerRightPanel1=createRoundPanel();
    	centerRightPanel1.setLayout(new XYLayout());
    	centerRightPanel1.setBackground(Color.WHITE);
    	int centerRightPanel1Y=centerRightPanel0Y+centerRightPanel0Height+gap;
    	centerRightPanel1XYConstraints=new XYConstraints(centerRightPanel0X, centerRightPanel1Y, centerRightPanel0Width, centerRightPanel1Height);
		rootPanel.add(centerRightPanel1,centerRightPanel1XYConstraints);
		
    	centerRightPanel2=createRoundPanel();
    	centerRightPanel2.setLayout(new XYLayout());
    	centerRightPanel2.setBackground(Color.WHITE);
    	int centerRightPanel2X=centerRightPanel0X;
    	int centerRightPanel2Y=centerRightPanel1Y+centerRightPanel1Height+gap;
    	centerRightPanel2XYConstraints=new XYConstraints(centerRightPanel2X, centerRightPanel2Y, centerRightPanel0Width, centerRightPanel2Height);
		rootPanel.add(centerRightPanel2,centerRightPanel2XYConstraints);
		
    	centerRightPanel3=createRoundPanel();
    	centerRightPanel3.setLayout(new XYLayout());
    	centerRightPanel3.setBackground(Color.WHITE);
    	int centerRightPanel3X=centerRightPanel0X;
    	// Panel 3 is anchored to the bottom bar instead of stacked, so the leftover pixel lands
    	// above it. At 768 it starts at 720 - 143 - 14 = 563, one pixel below the stacked end 380
    	// + 162 + 20 = 562.
    	int centerRightPanel3Y=bottomY-centerRightPanel3Height-bottomGap;
    	centerRightPanel3XYConstraints=new XYConstraints(centerRightPanel3X, centerRightPanel3Y, centerRightPanel0Width, centerRightPanel3Height);
		rootPanel.add(centerRightPanel3,centerRightPanel3XYConstraints);
		
		centerLeftPanel = new JLayeredPane();
		centerLeftPanel.setBackground(rootPanel.getBackground());
		// The centre-left area runs from one pixel inside its margin to the right column, and from
		// one pixel above panel 0 to two below panel 3. At 1280x768 that is x 13, width 1034 - 26
		// + 2 = 1010, y 71 and height 563 + 143 - 71 + 2 = 637.
		int centerLeftPanelX=(int) Math.round(size.getWidth()*14d/1280d)-1;
		int centerLeftPanelWidth=centerRightPanel0X-2*centerLeftPanelX+2;
		int centerLeftPanelY=centerRightPanel0Y-1;
		int centerLeftPanelHeght=centerRightPanel3XYConstraints.getY() + centerRightPanel3XYConstraints.getHeight() - centerLeftPanelY+2;
		centerLeftPanelXYConstraints=new XYConstraints(centerLeftPanelX, centerLeftPanelY, centerLeftPanelWidth, centerLeftPanelHeght);
		centerLeftPanel.setPreferredSize(new Dimension(centerLeftPanelWidth, centerLeftPanelHeght));
		rootPanel.add(centerLeftPanel,centerLeftPanelXYConstraints);
    	
    	// initCenterRightPanel1 fills spaceLabelList, which getShowSpaceInfo and
    	// SpaceSettingDialog later read for the line count.
    	initCenterRightPanel0();
    	initCenterRightPanel1();
    	initCenterRightPanel2();
    	initCenterRightPanel3();
    	initTopPannel();
    	initBottomPanel();
    	
    	// The tip area covers the right column from 5 pixels below the top bar to the bottom of
    	// panel 3, and is 9 pixels wider than the panels.
    	mainMessgePopManager=new MainMessgePopManager(this,centerRightPanel0XYConstraints.getX()-3,
    			topPanelXYConstraints.getHeight()+5,centerRightPanel0XYConstraints.getWidth()+9,
    			centerRightPanel3XYConstraints.getY() + centerRightPanel3XYConstraints.getHeight() - topPanelXYConstraints.getHeight());
   
    }

    private String getHostPath(CarparkHost host){
    	String hostIp;
    	if(host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
    		hostIp="127.0.0.1";
    	}else{
    		hostIp=host.getHost_ip();
    	}
    	if(hostIp==null || hostIp.length()==0){
    		hostIp="127.0.0.1";
    	}
    	String path="http://" + hostIp;
		if(host.getHost_port()!=null && host.getHost_port()!=80){
			path+=":" + host.getHost_port();
		}
		return path;
    }

    /**
     * URL of the management web page opened in the browser. Deploy type 1 uses this machine's
     * embedded HTTP server: admins get the index page with an online token, everyone else the
     * login page. Otherwise the target is this host when its host use is 2 or 3, else the cached
     * server host. A token is appended only when a non-empty one is created. A missing local host
     * gives the bare loopback URL.
     */
    protected String getManagerUrl() {
    	
	  
		String path ;
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1){
			ApplicationService appSerivce=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			UserSession userSession = appSerivce.getUserSession();
			if (userSession == null || userSession.getUser() == null ||  !"admin".equals(userSession.getUser().getUser_code())){
				 path="http://127.0.0.1:" + ServiceUtil.getServiceContext().getHttpServiceServer().getPort() + "/manage/login/show.action";
			}else{
				path="http://127.0.0.1:" + ServiceUtil.getServiceContext().getHttpServiceServer().getPort() + "/manage/index.action?vtocken=" + WebUtil.createVtockenOnline();
			}
		
		}else{
			CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
			if(localHost==null){
				return "http://127.0.0.1";
			}
			CarparkHost serverhost=null;
			if(localHost.getHost_use()==2 || localHost.getHost_use()==3){
				serverhost=localHost;
			}else{
				serverhost=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			}
			
			path=getHostPath(serverhost);
			
			path+="/manage/index.action" ;
			String vtocken=WebUtil.createVtocken();
			if(vtocken!=null &&  vtocken.length()>0){
				path+="?vtocken=" + vtocken;
			}
		}
		return path;
	}

    /**
     * Logout URL given to the browser together with getManagerUrl's result. It picks the host the
     * same way, but returns null when there is no local host.
     */
    protected String getManagerLogoutUrl(){
	
    	String path;
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1){
			path="http://127.0.0.1:" + ServiceUtil.getServiceContext().getHttpServiceServer().getPort();
			
		}else{
			CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
			if(localHost==null){
				return null  ;
			}
			CarparkHost serverhost=null;
			if(localHost.getHost_use()==2 || localHost.getHost_use()==3){
				serverhost=localHost;
			}else{
				serverhost=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			}
			path=getHostPath(serverhost);
		}
		path+="/manage/login/logout.action";
		return path;
	}

    /**
     * Stores the opposite of the current full-screen flag ("0" when the frame is full screen now,
     * "1" otherwise), then rebuilds the frame through reInitFrame.
     */
    private void doFullScreenOption(){
		Properties conf=getCarparkMainFrameConfig();
		if(fullScreen){
			conf.setProperty("fullScreenValue", "0");
		}else{
			conf.setProperty("fullScreenValue", "1");
		}
		ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, "CarparkMainFrameSettings.conf",
				  "CarparkMainFrameSettings.conf",conf);
    	reInitFrame();
    }

    /**
     * Toggles hide mode from the menu item that was clicked. Switching off puts every cached event
     * back into the dialog. Switching on moves every open normal-pay dialog into the cache. Either
     * way the choice is saved and the bottom labels are refreshed. A source that is not a
     * JMenuItem does nothing.
     */
    private void doHidePayConfirmOption(Object source){
		if(!( source instanceof JMenuItem)){
			return;
		}
		JMenuItem item=(JMenuItem) source;
		PassSession latestSession=null;
		if(hideChargeFeeDialog){
			hideChargeFeeDialog=false;
			item.setText("   隐藏正常收费框   ");
			fillAllDilaog();//重新填充
		}else{
			hideChargeFeeDialog=true;
			item.setText("   显示正常收费框   ");
			
			// Sessions are polled oldest first, so after the loop latestSession holds the newest
			// one, which is then shown in the labels.
			PriorityQueue<PassSession> sessionQueue=new PriorityQueue<PassSession>(16, new Comparator<PassSession>() {
				@Override
				public int compare(PassSession o1, PassSession o2) {
					return Long.compare(o1.getCreatedTimeMills(), o2.getCreatedTimeMills());
				}
			});
			//拿出并关闭所有的正常收费的通道
			Enumeration<PassChannel> chs=ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
			if(chs!=null){
				for(;chs.hasMoreElements();){
					PassChannel ch=chs.nextElement();
					Collection<PassSession> passSessions=ch.getSessions();
					if(passSessions==null){
						continue;
					}
					for(PassSession session: passSessions){
						// Only sessions whose dialog is open and that pass isNormalPlatePay are
						// moved; every other dialog stays where it is.
						if(session.getSessionState()==PassSession.SessionState.OPEN_DIALOG && isNormalPlatePay(session)){//只有对话框显示状态才能
							sessionQueue.offer(session);
						}
					}
				}
				
				if(!sessionQueue.isEmpty()){
					PassSession session;
					while((session=sessionQueue.poll())!=null){
						synchronized (confirmEventList) {
							confirmEventList.put(session.getSessionId(),new ConfirmPassEvent(session.getPassChannel(), session));
						}
						if(!session.containsSessionStateChangeListener(confirmListStateListenr)){
							session.addSessionStateChangeListener(confirmListStateListenr);
						}
						latestSession=session;
						// A session now tracked by the cache has its event finished in the visible
						// dialog; it remains in OPEN_DIALOG while waiting in the cache.
						MainPassConfirmDialog dialog=MainPassConfirmDialog.getMainPassConfirmDialog();
		        		if(dialog !=null && dialog.isVisible()){
		        			MainConfirmEvent event=MainPassConfirmDialog.getConfirmEventByPassSession(session);
							if(event!=null){
								dialog.finishEvent(event);//结束这个操作
							}
		        		}
					}
				}
			}
		}
		
		// The setting is stored in the shared Properties and the file, so the next frame's
		// constructor reads it.
		Properties ps=getCarparkMainFrameConfig();
		ps.setProperty("hideChargeFeeDialog", hideChargeFeeDialog?Constants.YES_STR:Constants.NO_STR);
		ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, "CarparkMainFrameSettings.conf",
				  "CarparkMainFrameSettings.conf",ps);
		// After switching off, latestSession is null and the cache has just been drained, so the
		// labels clear. After switching on, the newest moved session is shown.
		displayPaySessionInfo(latestSession);
	}

	/**
	 * One listener for menu items, setting buttons and function-key bindings; it passes the
	 * command and source component to doClick.
	 */
	private ActionListener xActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			doClick(e.getActionCommand(), e.getSource());
		}
	};

	/**
	 * Runs every command of the frame by comparing string literals. Commands matched nowhere fall
	 * through to the plugin prefix and then to the configured bottom buttons, and are ignored if
	 * neither knows them. Popups open above the button found from the source, in rootPanel
	 * coordinates.
	 */
	private void doClick(String cmd, Object source) {
		if ("MoreOption".equals(cmd)) {
			moreOptionMenu.show(this.rootPanel, moreOptionMenuPoint.x, moreOptionMenuPoint.y);
		} else if ("Logout".equals(cmd)) {
			// While an earlier logout is still saving sessions, only a tip is shown.
			if (exiting.get()) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(
						new InformationEvent(this, "正在保存数据，数据保存完成后将自动注销", 3));
				return;
			}
			String msg = "您确定要登出吗？";
			// Builds the logout warning. totalSize counts all pending confirm events and
			// dialogSize the plate-recognised ones, which are split by the channel's
			// timeout-auto-pass flag into passed (ok) and cancelled.
			int totalSize = MainPassConfirmDialog.getConfirmEventSize();
			if (totalSize > 0) {
				List<PassSession> regSizeList = MainPassConfirmDialog.getAllRegPassPassSession();
				int cancelCount = 0, okCount = 0;
				if (regSizeList != null) {
					for (PassSession s : regSizeList) {
						if (s.getPassChannel().getTimeoutAutoPassOk()) {
							++okCount;
						} else {
							++cancelCount;
						}
					}
				}
				int dialogSize = cancelCount + okCount;
				// Every pending confirm is a plate confirm: the message says whether all are
				// passed, all cancelled, or how they split, for example 2 passed and 1 cancelled.
				if (totalSize == dialogSize) {
					String vm;
					if (cancelCount == 0) {
						vm = "全部当成确认放行处理。";
					} else if (okCount == 0) {
						vm = "全部当成取消放行处理。";
					} else {
						vm = new StringBuilder("有").append(okCount).append("个当成确认放行处理, ")
								.append(cancelCount).append("个当成取消处理。").toString();
					}
					msg += "\n" + "当前还有" + dialogSize
							+ "个车牌识别放行确认框未处理，\n点击确定登出后，系统将" + vm;
				} else {
					// Mixed case example: totalSize 5 and dialogSize 3 reports 3 plate confirms
					// and 2 manual ones; manual confirms are always cancelled on logout.
					if (dialogSize == 0) {
						msg += "\n" + "当前还有" + totalSize
								+ "个人工放行确认框未处理，\n点击确定登出后，系统将全部当成取消放行处理。";
					} else {
						String vm;
						if (cancelCount == 0) {
							vm = "全部当成确认放行处理。";
						} else if (okCount == 0) {
							vm = "全部当成取消放行处理。";
						} else {
							vm = new StringBuilder("有").append(okCount).append("个当成确认放行处理, ")
									.append(cancelCount).append("个当成取消处理。").toString();
						}
						if (totalSize > dialogSize) {
							msg += "\n" + "当前还有" + dialogSize + "个车牌识别，"
									+ (totalSize - dialogSize) + "个人工放行，确认框未处理。\n点击确定登出后，车牌识别框将" + vm + "。\n人工放行框将全部取消处理。";
						} else {
							msg += "\n" + "当前还有" + dialogSize
									+ "个车牌识别放行确认框未处理，\n点击确定登出后，系统将" + vm;
						}
					}
				}
			}
			// doExit runs only if the user presses the confirm button; cancel has no action.
			Runnable exitRun = new Runnable() {
				@Override
				public void run() {
					doExit();
				}
			};
			MacOptionDialog.showConfirmDialog(this, "登出系统确认", msg, null, "取消", exitRun, "确定");
		} else if ("setSpacePanel".equals(cmd)) {
			SpaceSettingDialog.showDialog(this);
		} else if ("login_manage_web".equals(cmd)) {
			// URL building and opening the browser run on the work pool, off the event thread.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					ServiceUtil.getServiceContext().getBrowserProcess().openUrl(getManagerUrl(),
							getManagerLogoutUrl());
				}
			});
		} else if ("sys_version_upgrade".equals(cmd)) {
			// Only one version dialog exists at a time; a visible one is brought to the front. The
			// last argument is true when the local config's host use is not 1.
			if (mainVersionDialog != null && mainVersionDialog.isVisible()) {
				mainVersionDialog.toFront();
			} else {
				mainVersionDialog = MainVersionDialog.createDialog(this, null, null,
						ServiceUtil.getServiceContext().getCarparkLocalConfig()
								.getHost_use().intValue() != 1);
				mainVersionDialog.setVisible(true);
			}
		} else if ("BlackWhilteList_Terminal".equals(cmd)) {
			if (blackWhilteListTerminalDialog != null && blackWhilteListTerminalDialog.isVisible()) {
				blackWhilteListTerminalDialog.toFront();
			} else {
				// The black and white list dialog follows the same single-instance rule, sized
				// from rootSize.
				blackWhilteListTerminalDialog = BlackWhilteListTerminalDialog.createDialog(this, rootSize, null);
				blackWhilteListTerminalDialog.setVisible(true);
			}
		} else if ("modify_login_pwd".equals(cmd)) {
			ModifyPasswordDialog.showDialog(this, rootSize, null);
		} else if ("editSpaceDialog".equals(cmd)) {
			SetRemainSpaceDialog.showDialog(this, rootSize, null);
		} else if ("sys_auth_info".equals(cmd)) {
			// Builds the license text from AuthInfo. Trial versions show whether they have expired
			// or how many days remain. Official ones show validity date, serial number,
			// certificate id and key type (1 prints as USB certificate). The second button opens
			// LicenseDialog with its test button relabelled; any exception there is swallowed.
			final AuthInfo auth = ServiceUtil.getServiceContext().getAuthInfo();
			String msg, bu;
			if (!auth.isOfficial()) {
				bu = "导入授权文件";
				msg = "您正在使用试用版软件\n";
				if (!auth.isValid()) {
					msg += "软件已到期！";
				} else {
					msg += "软件还剩：" + auth.getRemainDays() + "天到期！\n";
					msg += "请尽快购买正式版。";
				}
			} else {
				if (!auth.isValid()) {
					bu = "导入授权文件";
					msg = "软件已到期！\n 请导入新的授权文件或新序列号";
				} else {
					msg = "软件已授权\n";
					msg += "有效期至：" + auth.getValidDate();
					msg += "\n授权序列号：" + auth.getSn();
					msg += "\n授权证书ID：" + auth.getG();
					msg += "\n授权方式：" + (auth.getKeyType() == 1 ? "USB证书" : "序列号证书");
					bu = "更改授权文件";
				}
			}
			MacOptionDialog.showConfirmDialog(this, "软件授权信息", msg, null, "关闭", new Runnable() {
				@Override
				public void run() {
					try {
						((LicenseDialog) LicenseDialog.createDialog(rootPanel, false,
								ServiceUtil.getServiceContext().getCarparkLocalConfig()).get()).getUseTestButton()
								.setText("取消");
					} catch (Exception e) {}
				}
			}, bu);
		} else if ("full_screen_option".equals(cmd)) {
			doFullScreenOption();
		} else if ("set_accept_trtc_call".equals(cmd)) {
			TrtcConfigSettingDialog.showConfirmDialog(this, getRootSize(),
					false, null);
		} else if ("modifylocalconfigServerIpPort".equals(cmd)) {
			ModifyServerHostPortDialog.showDialog(this, rootSize, null);
		} else if ("next_shift".equals(cmd)) {
			// An open duty charge dialog is closed before the shift change dialog opens.
			DutyChargeSearchDialog.colseIfShow();
			ChangeShiftsDialog.showDialog(this);
		} else if ("cduty_fee".equals(cmd)) {
			DutyChargeSearchDialog.showDialog(this);
		} else if ("Main_month_query".equals(cmd)) {
			RegisterPassportSearchDialog.showDialog(this);
		} else if ("Main_record_query".equals(cmd)) {
			MainRecordSearchDialog.showDialog(this);
		} else if ("hide_charge_dialog_option".equals(cmd)) {
			doHidePayConfirmOption(source);
		} else if ("CMD_enable_hide_fee_display".equals(cmd)) {
			// Flips the global flag, announces the new state, and relabels the menu item to offer
			// the reverse action.
			boolean enable = !ServiceUtil.isEnableNonAdminWatchFee();
			ServiceUtil.setEnableNonAdminWatchFee(enable);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this,
							"已" + (enable ? "允许" : "禁止") + "非管理员查看停车费用信息",
							2));
			if (enable_hide_fee_displayItem != null) {
				String text = "   " + (enable ? "禁止非管理员查看费用" : "允许非管理员查看费用") + "   ";
				enable_hide_fee_displayItem.setText(text);
			}
		} else if ("Main_plate_pass".equals(cmd)) {
			// Channel picker for a manual plate pass. A host without managed channels gets an
			// error tip instead of a menu.
			List<PassChannel> channelList = ServiceUtil.getServiceContext().getPassChannelManager().getChannelList();
			int showItemCount = channelList.size();
			if (showItemCount == 0) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "放行失败，本机无管理通道，您可到管理系统-系统设置-主机设置-为此主机添加管理通道！", 4));
				return;
			}
			if (selectPlatePassChanelPopupMenu == null) {
				selectPlatePassChanelPopupMenu = new JPopupMenu();
				selectPlatePassChanelPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
			}
			// A menu left open is hidden before it is refilled and shown again.
			if (selectPlatePassChanelPopupMenu != null && selectPlatePassChanelPopupMenu.isVisible()) {
				selectPlatePassChanelPopupMenu.setVisible(false);
			}
			// Existing channel items are collected so that they can be reused.
			int count = selectPlatePassChanelPopupMenu.getComponentCount();
			List<SelectChannelMenuItem> itemList = new ArrayList<>(count);
			for (int i = 0; i < count; ++i) {
				Component c = selectPlatePassChanelPopupMenu.getComponent(i);
				if (c != null && c instanceof SelectChannelMenuItem) {
					itemList.add((SelectChannelMenuItem) c);
				}
			}
			// The popup opens from the clicked button, whose width also sets the item width;
			// without a button, no menu appears.
			RoundPanelButton rb = getRoundPanelButton(source);
			if (rb == null) {
				return;
			}
			// Each row is 25 pixels at height 768, plus 2 for the separator, so 3 channels need 3
			// * 27 = 81. The popup is lifted by that much to open above the button.
			int itemHeight = (int) Math.round(this.getRootSize().getHeight() * 25 / 768f);
			int totalHeight = showItemCount * (itemHeight + 2);
			// Rebuild the menu only when the channel count changed, otherwise reuse the items
			if (itemList.size() != showItemCount) {
				// Channel count changed: old items lose the shared listener before removeAll, and
				// one item per channel is created, separated by separators.
				for (SelectChannelMenuItem item : itemList) {
					item.removeActionListener(xActionListener);
				}
				selectPlatePassChanelPopupMenu.removeAll();
				int itemFontSize = (int) Math.round(this.getRootSize().getHeight() * 12 / 768f);
				Font popupMenuItemFont = new Font(
						SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
						itemFontSize);
				int itemWidth = rb.getWidth();
				Dimension popupMenuItemSize = new Dimension(itemWidth, itemHeight);
				int inex = 0;
				for (PassChannel ch : channelList) {
					if (inex > 0) {
						selectPlatePassChanelPopupMenu.addSeparator();
					}
					SelectChannelMenuItem item = new SelectChannelMenuItem();
					item.setPreferredSize(popupMenuItemSize);
					item.setFont(popupMenuItemFont);
					item.setActionCommand("platePassChanel1");
					item.channelNo = ch.getChannelNo();
					item.addActionListener(xActionListener);
					item.setText(ch.getChannel().getChannel_name());
					selectPlatePassChanelPopupMenu.add(item);
					++inex;
				}
			} else {
				// Same count: items are matched to channels by position, so a reordered channel
				// list only rebinds channel numbers and relabels items.
				int index = 0;
				for (PassChannel ch : channelList) {
					SelectChannelMenuItem item = itemList.get(index);
					item.channelNo = ch.getChannelNo();
					String text = ch.getChannel().getChannel_name();
					if (text == null) {
						text = "";
					}
					if (!text.equals(item.getText())) {
						item.setText(text);
					}
					++index;
				}
			}
			// Show the popup above the button, kept inside the root panel
			int x1, y1;
			Point p1 = rb.getLocationOnScreen();
			Point p2 = rootPanel.getLocationOnScreen();
			x1 = p1.x - p2.x;
			y1 = p1.y - p2.y;
			// Example: a button at y 730 inside rootPanel with an 81-pixel menu opens at y 649.
			// Negative coordinates are clamped to 0, so the menu's corner stays inside rootPanel.
			y1 -= totalHeight;
			if (x1 < 0) {
				x1 = 0;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			selectPlatePassChanelPopupMenu.show(rootPanel, x1, y1);
		} else if ("platePassChanel1".equals(cmd)) {
			if (source instanceof SelectChannelMenuItem) {
				String channelNo = ((SelectChannelMenuItem) source).channelNo;
				// A pending manual confirm for this channel already exists: it is shown again
				// immediately instead of a second one being started.
				MainConfirmEvent confirmEvent = MainPassConfirmDialog.getManualConfirmEent(channelNo);
				if (confirmEvent != null) {
					confirmEvent.setShowNow(true);
					MainPassConfirmDialog.addConfirmEvent(confirmEvent, this);
				} else {
					PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
							.getPassChannel(channelNo);
					if (passChannel == null) {
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(this, "无效通道设置",
										4));
					} else {
						// Otherwise an asynchronous manual plate-read event is thrown with
						// placeholder plate text; addToConfirmDilog replaces that placeholder with
						// the channel name in the event it creates.
						String palteName = "请输入车牌";
						ReadPassportNumberEvent readp = new ReadPassportNumberEvent(passChannel,
								palteName, 6, channelNo);
						readp.setPlateNumber(palteName);
						readp.setManualTrigger(true);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(readp);
					}
				}
			}
		} else if ("Main_special_pass".equals(cmd)) {
			List<PassChannel> channelList = ServiceUtil.getServiceContext().getPassChannelManager().getChannelList();
			int showItemCount = channelList.size();
			if (showItemCount == 0) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "放行失败，本机无管理通道，您可到管理系统-系统设置-主机设置-为此主机添加管理通道！", 4));
				return;
			}
			// Reasons are the attributes stored under key 4 of the attribute type map. When there
			// are none, the tip reports that no special vehicle types are defined and no menu
			// opens.
			@SuppressWarnings("unchecked")
			Map<String, CarparkAttribute> specialCarAttrMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getAttributeTypeMap().get(4);
			if (specialCarAttrMap == null || specialCarAttrMap.isEmpty()) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "放行失败，未定义特殊车辆类型，请到管理系统-系统设置-业务设置-业务属性设置-特殊车辆设置中进行设置！",
						4));
				return;
			}
			if (specialPassPopupMenu == null) {
				specialPassPopupMenu = new JPopupMenu();
				specialPassPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
			}
			if (specialPassPopupMenu != null && specialPassPopupMenu.isVisible()) {
				specialPassPopupMenu.setVisible(false);
			}
			int count = specialPassPopupMenu.getComponentCount();
			List<JMenu> itemList = new ArrayList<>(count);
			for (int i = 0; i < count; ++i) {
				Component c = specialPassPopupMenu.getComponent(i);
				if (c != null && c instanceof JMenu) {
					itemList.add((JMenu) c);
				}
			}
			RoundPanelButton rb = getRoundPanelButton(source);
			if (rb == null) {
				return;
			}
			int itemHeight = (int) Math.round(this.getRootSize().getHeight() * 25 / 768f);
			int totalHeight = showItemCount * (itemHeight + 2);
			int itemFontSize = (int) Math.round(this.getRootSize().getHeight() * 12 / 768f);
			Font popupMenuItemFont = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
					itemFontSize);
			// Channel menu width is the widest of the button and every channel name plus four
			// spaces. Reason item width is the widest reason text plus three spaces, or the button
			// width when nothing was measured.
			int maxWith1 = rb.getWidth();
			int maxWith2 = 0;
			for (PassChannel ch : channelList) {
				int w = SwingUtil
						.getStringFontSize(ch.getChannel().getChannel_name() + "    ", popupMenuItemFont).width;
				if (w > maxWith1) {
					maxWith1 = w;
				}
			}
			for (CarparkAttribute arr : specialCarAttrMap.values()) {
				int w = SwingUtil.getStringFontSize(arr.getAttribute_value() + "   ", popupMenuItemFont).width;
				if (w > maxWith2) {
					maxWith2 = w;
				}
			}
			if (maxWith2 == 0) {
				maxWith2 = rb.getWidth();
			}
			Dimension popupMenuItemSize = new Dimension(maxWith1, itemHeight);
			Dimension popupMenuItemSize1 = new Dimension(maxWith2, itemHeight);
			// Channel count changed: every submenu loses its listeners and items, then each
			// channel gets a submenu with one item per reason. Each item carries the channel
			// number, reason key and reason text.
			if (itemList.size() != showItemCount) {
				if (itemList != null && !itemList.isEmpty()) {
					for (JMenu m : itemList) {
						int menuItemcount = m.getItemCount();
						if (menuItemcount > 0) {
							for (int z = 0; z < menuItemcount; ++z) {
								JMenuItem t = m.getItem(z);
								if (t != null) {
									t.removeActionListener(xActionListener);
								}
							}
							m.removeAll();
						}
					}
				}
				specialPassPopupMenu.removeAll();
				int inex = 0;
				for (PassChannel ch : channelList) {
					if (inex > 0) {
						specialPassPopupMenu.addSeparator();
					}
					JMenu item = new JMenu();
					item.setPreferredSize(popupMenuItemSize);
					item.setFont(popupMenuItemFont);
					item.setText(ch.getChannel().getChannel_name());
					specialPassPopupMenu.add(item);
					int vla = 0;
					for (CarparkAttribute arr : specialCarAttrMap.values()) {
						if (vla > 0) {
							item.addSeparator();
						}
						SpcialMenuItem item11 = new SpcialMenuItem();
						item11.setPreferredSize(popupMenuItemSize1);
						item11.setFont(popupMenuItemFont);
						item11.channelNo = ch.getChannelNo();
						item11.reason_code = arr.getAttribute_key();
						item11.des = arr.getAttribute_value();
						item11.addActionListener(xActionListener);
						item11.setActionCommand("special_item_cl");
						item11.setText(item11.des);
						item.add(item11);
						++vla;
					}
					++inex;
				}
			} else {
				int index = 0, vla;
				for (PassChannel ch : channelList) {
					JMenu menu = itemList.get(index);
					String text = ch.getChannel().getChannel_name();
					if (text == null) {
						text = "";
					}
					if (!text.equals(menu.getText())) {
						menu.setText(text);
					}
					int menuItemcount = menu.getItemCount();
					List<SpcialMenuItem> vlist = new ArrayList<>(menuItemcount);
					for (int z = 0; z < menuItemcount; ++z) {
						JMenuItem t = menu.getItem(z);
						if (t instanceof SpcialMenuItem) {
							vlist.add((SpcialMenuItem) t);
						}
					}
					// Same channel count: a submenu is rebuilt only when its reason count differs;
					// otherwise its items are rebound by position to the current reasons.
					if (specialCarAttrMap.size() != vlist.size()) {
						for (SpcialMenuItem t : vlist) {
							t.removeActionListener(xActionListener);
						}
						menu.removeAll();
						vla = 0;
						for (CarparkAttribute arr : specialCarAttrMap.values()) {
							if (vla > 0) {
								menu.addSeparator();
							}
							SpcialMenuItem item11 = new SpcialMenuItem();
							item11.setPreferredSize(popupMenuItemSize1);
							item11.setFont(popupMenuItemFont);
							item11.channelNo = ch.getChannelNo();
							item11.reason_code = arr.getAttribute_key();
							item11.des = arr.getAttribute_value();
							item11.addActionListener(xActionListener);
							item11.setActionCommand("special_item_cl");
							item11.setText(item11.des);
							menu.add(item11);
							++vla;
						}
					} else {
						vla = 0;
						for (CarparkAttribute arr : specialCarAttrMap.values()) {
							SpcialMenuItem item = vlist.get(vla);
							item.channelNo = ch.getChannelNo();
							item.reason_code = arr.getAttribute_key();
							String tez = arr.getAttribute_value();
							if (tez == null) {
								tez = "";
							}
							item.des = tez;
							if (!tez.equals(item.getText())) {
								item.setText(tez);
							}
							++vla;
						}
					}
					++index;
				}
			}
			int x1, y1;
			Point p1 = rb.getLocationOnScreen();
			Point p2 = rootPanel.getLocationOnScreen();
			x1 = p1.x - p2.x;
			y1 = p1.y - p2.y;
			y1 -= totalHeight;
			if (x1 < 0) {
				x1 = 0;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			specialPassPopupMenu.show(rootPanel, x1, y1);
		} else if ("Main_always_open".equals(cmd)) {
			List<PassChannel> channelList = ServiceUtil.getServiceContext().getPassChannelManager().getChannelList();
			int showItemCount = channelList.size();
			if (showItemCount == 0) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "操作失败，本机无管理通道，您可到管理系统-系统设置-主机设置-为此主机添加管理通道！",
						4));
				return;
			}
			// A channel counts as always open if any of its always-open equipment is open
			Map<String, Boolean> stateMap = new HashMap<>();
			// A channel counts as open when any equipment in its list 9 has an AlwaysOpenAction
			// that reports always open.
			Object e;
			List<Equipment> list;
			for (PassChannel ch : channelList) {
				Boolean x = Boolean.FALSE;
				list = ch.getEquipmentList(9);
				if (list != null && !list.isEmpty()) {
					for (Equipment eq : list) {
						e = eq.getEquipmentAction();
						if (e instanceof AlwaysOpenAction) {
							if (((AlwaysOpenAction) e).isAlwaysOpen()) {
								x = Boolean.TRUE;
							}
						}
					}
				}
				stateMap.put(ch.getChannelNo(), x);
			}
			if (alwaysOpenPopupMenu == null) {
				alwaysOpenPopupMenu = new JPopupMenu();
				alwaysOpenPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
			}
			if (alwaysOpenPopupMenu != null && alwaysOpenPopupMenu.isVisible()) {
				alwaysOpenPopupMenu.setVisible(false);
			}
			int count = alwaysOpenPopupMenu.getComponentCount();
			List<JMenu> itemList = new ArrayList<>(count);
			for (int i = 0; i < count; ++i) {
				Component c = alwaysOpenPopupMenu.getComponent(i);
				if (c != null && c instanceof JMenu) {
					itemList.add((JMenu) c);
				}
			}
			RoundPanelButton rb = getRoundPanelButton(source);
			if (rb == null) {
				return;
			}
			int itemHeight = (int) Math.round(this.getRootSize().getHeight() * 25 / 768f);
			int totalHeight = showItemCount * (itemHeight + 2);
			int itemFontSize = (int) Math.round(this.getRootSize().getHeight() * 12 / 768f);
			Font popupMenuItemFont = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
					itemFontSize);
			// Toggle items are sized to the width of a four-character text; channel menus fit the
			// channel name plus a status suffix and a spare character.
			int popWith = SwingUtil.getStringFontSize("开启关闭", popupMenuItemFont).width;
			int itemWidth, maxWith = rb.getWidth();
			for (PassChannel ch : channelList) {
				int w = SwingUtil.getStringFontSize(ch.getChannel().getChannel_name() + " 已开启开", popupMenuItemFont).width;
				if (w > maxWith) {
					maxWith = w;
				}
			}
			itemWidth = maxWith;
			Dimension popupMenuItemSize = new Dimension(itemWidth, itemHeight);
			Dimension popupMenuItemSize1 = new Dimension(popWith, itemHeight);
			if (itemList.size() != showItemCount) {
				if (itemList != null && !itemList.isEmpty()) {
					for (JMenu m : itemList) {
						int menuItemcount = m.getItemCount();
						if (menuItemcount > 0) {
							for (int z = 0; z < menuItemcount; ++z) {
								JMenuItem t = m.getItem(z);
								if (t != null) {
									t.removeActionListener(xActionListener);
								}
							}
							m.removeAll();
						}
					}
				}
				alwaysOpenPopupMenu.removeAll();
				int inex = 0;
				Boolean ov;
				String v1;
				for (PassChannel ch : channelList) {
					if (inex > 0) {
						alwaysOpenPopupMenu.addSeparator();
					}
					JMenu item = new JMenu();
					item.setPreferredSize(popupMenuItemSize);
					item.setFont(popupMenuItemFont);
					ov = stateMap.get(ch.getChannelNo());
					if (ov != null && ov.booleanValue()) {
						v1 = " 已开启";
					} else {
						v1 = " 已关闭";
					}
					item.setText(ch.getChannel().getChannel_name() + v1);
					alwaysOpenPopupMenu.add(item);
					SpcialMenuItem item11 = new SpcialMenuItem();
					item11.setPreferredSize(popupMenuItemSize1);
					item11.setFont(popupMenuItemFont);
					item11.channelNo = ch.getChannelNo();
					// The toggle offers the opposite of the current state: reason code doDisable
					// with a close label when the channel is open, doEnable with an open label
					// when it is closed.
					item11.reason_code = ov != null && ov.booleanValue() ? "doDisable" : "doEnable";
					item11.des = "  " + (ov != null && ov.booleanValue() ? "关闭" : "开启");
					item11.addActionListener(xActionListener);
					item11.setActionCommand("doSetAlwaysOpenPole_cl");
					item11.setText(item11.des);
					item.add(item11);
					++inex;
				}
			} else {
				int index = 0;
				Boolean ov;
				String v1;
				List<SpcialMenuItem> vlist;
				for (PassChannel ch : channelList) {
					JMenu menu = itemList.get(index);
					ov = stateMap.get(ch.getChannelNo());
					if (ov != null && ov.booleanValue()) {
						v1 = " 已开启";
					} else {
						v1 = " 已关闭";
					}
					String text = ch.getChannel().getChannel_name() + v1;
					if (!text.equals(menu.getText())) {
						menu.setText(text);
					}
					int menuItemcount = menu.getItemCount();
					vlist = new ArrayList<>(menuItemcount);
					for (int z = 0; z < menuItemcount; ++z) {
						JMenuItem t = menu.getItem(z);
						if (t instanceof SpcialMenuItem) {
							vlist.add((SpcialMenuItem) t);
						}
					}
					// Each submenu must hold exactly one toggle item; any other count rebuilds it.
					if (vlist.size() != 1) {
						for (SpcialMenuItem t : vlist) {
							t.removeActionListener(xActionListener);
						}
						menu.removeAll();
						SpcialMenuItem item11 = new SpcialMenuItem();
						item11.setPreferredSize(popupMenuItemSize1);
						item11.setFont(popupMenuItemFont);
						item11.channelNo = ch.getChannelNo();
						item11.reason_code = ov != null && ov.booleanValue() ? "doDisable" : "doEnable";
						item11.des = "  " + (ov != null && ov.booleanValue() ? "关闭" : "开启");
						item11.addActionListener(xActionListener);
						item11.setActionCommand("doSetAlwaysOpenPole_cl");
						item11.setText(item11.des);
						menu.add(item11);
					} else {
						SpcialMenuItem item = vlist.get(0);
						item.channelNo = ch.getChannelNo();
						item.reason_code = ov != null && ov.booleanValue() ? "doDisable" : "doEnable";
						String tez = "  " + (ov != null && ov.booleanValue() ? "关闭" : "开启");
						item.des = tez;
						if (!tez.equals(item.getText())) {
							item.setText(tez);
						}
					}
					++index;
				}
			}
			int x1, y1;
			Point p1 = rb.getLocationOnScreen();
			Point p2 = rootPanel.getLocationOnScreen();
			x1 = p1.x - p2.x;
			y1 = p1.y - p2.y;
			y1 -= totalHeight;
			if (x1 < 0) {
				x1 = 0;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			alwaysOpenPopupMenu.show(rootPanel, x1, y1);
		} else if ("special_item_cl".equals(cmd)) {
			if (source instanceof SpcialMenuItem) {
				SpcialMenuItem item = (SpcialMenuItem) source;
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
						.getPassChannel(item.channelNo);
				if (passChannel == null) {
					return;
				}
				// The channel's last session is passed along. Only when it is CANCELED does its
				// plate go into the exception pass, and only then does doExceptionPass move it to
				// CAR_LEAVING.
				PassSession cancelSession = passChannel.getLastSession();
				String plate = null;
				if (cancelSession != null
						&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
					plate = cancelSession.getPassPlate();
				}
				// Opens the pole with record type 1, the chosen reason key and reason text.
				doExceptionPass(passChannel, true, 1,
						item.reason_code, item.des, plate, cancelSession);
			}
		} else if ("doSetAlwaysOpenPole_cl".equals(cmd)) {
			if (source instanceof SpcialMenuItem) {
				SpcialMenuItem item = (SpcialMenuItem) source;
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
						.getPassChannel(item.channelNo);
				if (passChannel == null) {
					return;
				}
				List<Equipment> list = passChannel.getEquipmentList(9);
				Object e;
				List<AlwaysOpenAction> actionList = null;
				if (list != null && !list.isEmpty()) {
					for (Equipment eq : list) {
						e = eq.getEquipmentAction();
						if (e instanceof AlwaysOpenAction) {
							if (actionList == null) {
								actionList = new LinkedList<>();
							}
							actionList.add((AlwaysOpenAction) e);
						}
					}
				}
				// True when the item asks to enable. Only actions not already in the requested
				// state are switched, and needLog tracks whether any switched.
				final boolean alwaysOpen = "doEnable".equals(item.reason_code);
				if (actionList != null && !actionList.isEmpty()) {
					boolean b;
					boolean needLog = false;
					for (AlwaysOpenAction action : actionList) {
						b = action.isAlwaysOpen();
						if (b != alwaysOpen) {
							action.setAlwaysOpen(alwaysOpen);
							needLog = true;
						}
					}
					// Record the change only when some equipment actually switched state
					if (needLog) {
						// The record is saved on the work pool with a capture from the channel; a
						// failure is only logged with the channel name.
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							@Override
							public void run() {
								try {
									RecordSaveService recordService = ServiceUtil.getServiceContext()
											.getService(RecordSaveService.class);
									recordService.saveIllegalPassRecord(
											0, "0",
											alwaysOpen ? "开启道闸常开"
													: "关闭道闸常开",
											null, passChannel.getChannelNo(),
											passChannel.captureOne(8), null, null);
								} catch (Throwable ex) {
									String msg = passChannel.getChannel().getChannel_name() + ":保存"
											+ (alwaysOpen ? "开启道闸常开"
													: "关闭道闸常开")
											+ "数据错误!";
									ServiceLog.getLog().warn(msg, ex);
								}
							}
						});
					}
					String v = alwaysOpen ? "车队模式已开启" : "车队模式已关闭";
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(this, passChannel.getChannel().getChannel_name() + "：" + v,
									1));
					return;
				}
				// Reached only when the channel has no equipment with an AlwaysOpenAction, so
				// nothing was switched.
				String v = alwaysOpen ? "开启车队模式" : "关闭车队模式";
				ServiceUtil.getServiceContext().getCarparkEventListenerManager()
						.syncThrowEvent(new InformationEvent(this,
								passChannel.getChannel().getChannel_name() + "：" + v
										+ " 操作失败，原因：未找到合适的道闸设备",
								4));
			}
		} else if (cmd != null && cmd.startsWith("MAIN_MORE_UI:")) {
			// Plugin items carry their key after the prefix: "MAIN_MORE_UI:abc" looks up key
			// "abc". An unknown key does nothing.
			String itemKey = cmd.substring("MAIN_MORE_UI:".length());
			MainMoreItemUI mainMoreItemUI = ServiceUtil.getServiceContext().getMainUIPluginManager()
					.getMainMoreItemUI(itemKey);
			if (mainMoreItemUI != null) {
				mainMoreItemUI.onClick(this);
			}
		} else {
			// Any remaining command is looked up among the configured bottom buttons; unknown
			// commands do nothing.
			BottomButtonDefine.BottomButton bottomButton = ServiceUtil.getServiceContext().getBottomButtonDefine()
					.getBottomButton(cmd);
			if (bottomButton != null) {
				bottomButton.onClick(this);
			}
		}
	}

	/**
	 * Menu item holding the channel number, reason code and display text for the special-pass and
	 * always-open commands. doClick fills the fields when building the menu and reads them on
	 * click.
	 */
	private static class SpcialMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;
		private volatile String channelNo;
		private volatile String reason_code;
		private volatile String des;
	}

	/**
	 * Plate-pass menu item holding only the number of the channel it stands for.
	 */
	private static class SelectChannelMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;
		private volatile String channelNo;
	}

    /**
     * Runs passChannel.exceptionPass on the work pool. If the given session is still CANCELED
     * afterwards, it is moved to CAR_LEAVING; a null session skips that step.
     */
    public void doExceptionPass(final PassChannel passChannel,final boolean openPole,final int record_type,final String reason_code,final String des,final String plateNumber,final PassSession cancelSession){
    	
    	ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				passChannel.exceptionPass(openPole, record_type, reason_code, des,plateNumber);
				if(cancelSession!=null&&cancelSession.getSessionState()==PassSession.SessionState.CANCELED){
					cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
				}
			}

		});
    }

    /**
     * Shared mouse listener for round buttons and the volume label. A button inside a layer panel
     * reacts only when that panel belongs to the selected top button, and its clicks go to the
     * panel's onClick. Buttons outside layer panels run doClick with their command.
     */
    public  MouseAdapter roundButtonMouseListender=new MouseAdapter() {
		
		/**
		 * if mouse click,do the command
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource()==setVolumeLabel)
			{
				SetVolumeDialog.showDialog(CarparkMainFrame.this);
				return;
			}
			
			RoundPanelButton b=getRoundPanelButton(e.getSource());
			
			CarparkMainLayerPanel p=getCarparkMainLayerPanel(e.getSource());
			
			if(p!=null)
			{
				if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
				{
					TopButton t=topCenterButtons.get(selectedToButtonIndex);
					if(t!=null&&t.panelName!=null)
					{
						CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
						
						if(mainLayerPane==p)
						{
							// b is null when the click hit a part of the panel that is not a
							// button; the panel still receives the click with a null command.
							p.onClick(b==null?null:b.getCmd(),e);
						}
						
					}
				}
			}else{
				if(b!=null)
				{
					doClick(b.getCmd(),e.getSource());
				}
			}
			
		}

		// Walks up through parents until it finds a layer panel. It stops at a non-component or at
		// a null parent, which the null check catches one recursion later.
		CarparkMainLayerPanel getCarparkMainLayerPanel(Object souce)
		{
			if(souce==null)
			{
				return null;
			}
			if(souce instanceof CarparkMainLayerPanel)
			{
				return (CarparkMainLayerPanel)souce;
			}else if(!(souce instanceof Component)){
				return null;
			}
			Component p=((Component) souce).getParent();
			if(p!=souce)
			{
				return getCarparkMainLayerPanel(p);
			}
			
			return null;
		}
		/**
		 * called when mouse move into button area
		 */
		@Override
		public void mouseEntered(MouseEvent e)
		{
			
			if(e.getSource()==setVolumeLabel)
			{
				return;
			}
			
			// Hover handling follows the same rule as clicks: inside a layer panel only the
			// selected layer's buttons change colour.
			RoundPanelButton b=getRoundPanelButton(e.getSource());
			CarparkMainLayerPanel p=getCarparkMainLayerPanel(e.getSource());
			if(p!=null)
			{
				if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
				{
					TopButton t=topCenterButtons.get(selectedToButtonIndex);
					if(t!=null&&t.panelName!=null)
					{
						CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
						if(mainLayerPane==p)
						{
							if(b!=null)
							{
								b.onMoveOn();
							}
						}
						
					}
				}
			}else{
				if(b!=null)
				{
					b.onMoveOn();
				}
			}
		}

		/**
		 * called when mouse move out of button area
		 */
		@Override
		public void mouseExited(MouseEvent e) {

			if(e.getSource()==setVolumeLabel)
			{
				return;
			}
			RoundPanelButton b=getRoundPanelButton(e.getSource());
			CarparkMainLayerPanel p=getCarparkMainLayerPanel(e.getSource());
			if(p!=null)
			{
				if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
				{
					TopButton t=topCenterButtons.get(selectedToButtonIndex);
					if(t!=null&&t.panelName!=null)
					{
						CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
						if(mainLayerPane==p)
						{
							if(b!=null)
							{
								b.onMoveOut();
							}
							
						}
					}
				}
			}else{
				if(b!=null)
				{
					b.onMoveOut();
				}
			}
		}
	};

    private ScheduledFuture<?> timeRateHandler;

	/**
	 * Finds the RoundPanelButton for an event source. An EventObject is unwrapped to its source
	 * first. Then the component itself, its parent and its grandparent are tried, so a button's
	 * text label, or a component one level deeper, resolves to the button. Anything deeper returns
	 * null.
	 */
	public RoundPanelButton getRoundPanelButton(Object obj)
	{
		if(obj==null)
		{
			return null;
		}
		Object source=obj;
		if(obj instanceof EventObject)
		{
			source=((EventObject) obj).getSource();
		}
		
		if(source instanceof RoundPanelButton)
		{
			return ((RoundPanelButton)source);
		}else if(!(source instanceof Component)){
			return null;
		}
		Component c=(Component)source;
		Component p1=c.getParent();
		if(p1!=null)
		{
			if(p1 instanceof RoundPanelButton)
			{
				return ((RoundPanelButton)p1);
			}
			
			Component p2=p1.getParent();
			
			if(p2!=null&&p2 instanceof RoundPanelButton)
			{
				return ((RoundPanelButton)p2);
			}
			
		}
		
		return null;
	}

	/**
	 * True when c lies inside the layer panel of the selected top button; false for components
	 * outside any layer panel.
	 */
	public boolean isSelectedMainLayerPanel(Component c)
	{
		
		CarparkMainLayerPanel p=getCarparkMainLayerPanel(c);
		if(p!=null)
		{
			if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
			{
				TopButton t=topCenterButtons.get(selectedToButtonIndex);
				if(t!=null&&t.panelName!=null)
				{
					CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
					if(mainLayerPane==p)
					{
						return true;
					}
					
				}
			}
		}
		
		return false;
		
	}

	/**
	 * Recursive parent walk that returns null once the top of the hierarchy is passed.
	 */
	public CarparkMainLayerPanel getCarparkMainLayerPanel(Component c)
	{
		if(c==null)
		{
			return null;
		}
		if(c instanceof CarparkMainLayerPanel)
		{
			return (CarparkMainLayerPanel)c;
		}
		
		return getCarparkMainLayerPanel(c.getParent());
	}

	/**
	 * Lays out two equal square buttons in panel 3 for the next_shift and cduty_fee commands,
	 * coloured on hover through the shared mouse listener.
	 */
	private void initCenterRightPanel3()
	{
		// The square's side is 60/140 of the panel height, so 143 at height 768 gives 61.
		int buttonWidth0=(int)Math.round(centerRightPanel3XYConstraints.getHeight()*60.0/140.0);
		

		int fontSize=(int)Math.round(rootSize.getHeight()*14.0/768.0);

		Font font=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.PLAIN,fontSize);

		Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		
		int roundSize=(int)Math.round(rootSize.getHeight()*16.0/768.0);
		Color fontColor=Color.decode("#FFFFFF");
		
		Border border=new RoundBorder(centerRightPanel3.getBackground(), roundSize);
		
		Color bgColor=Color.decode("#38a0f4");
		Color moveOnBgColor=Color.decode("#1690f3");
		Color moveOnFontColor=Color.decode("#F8F8F8");
		
		int buttonWidth=buttonWidth0;
		
		RoundPanelButton leftb=new RoundPanelButton(roundSize,roundSize);
		leftb.setCmd("next_shift");
		leftb.setBackground(bgColor);
		leftb.getTextLabel().setFont(font);
		leftb.getTextLabel().setForeground(fontColor);
		leftb.getTextLabel().setText("\u4ea4\u63a5\u73ed");
		leftb.getTextLabel().setCursor(handCursor);
		leftb.setBorder(border);
		leftb.moveOutBgColor=bgColor;
		leftb.moveOutFontColor=fontColor;
		leftb.moveOnBgColor=moveOnBgColor;
		leftb.moveOnFontColor=moveOnFontColor;
		leftb.addMouseListener(this.roundButtonMouseListender);

		// Two buttons and three equal gaps: (230 - 122) / 3 = 36. y centres the squares
		// vertically: (143 - 61) / 2 = 41.
		int gtap=(centerRightPanel3XYConstraints.getWidth()-2*buttonWidth)/3;
		int x=gtap;
		int y=(centerRightPanel3XYConstraints.getHeight()-buttonWidth)/2;
		
		JPanel p1=new JPanel();
		p1.setBackground(centerRightPanel3.getBackground());
		
		p1.setLayout(new XYLayout());
		// Each button sits one pixel inside a wrapper panel with the panel's background, two
		// pixels larger in each direction.
		p1.add(leftb, new XYConstraints(1, 1, buttonWidth, buttonWidth));
		centerRightPanel3.add(p1, new XYConstraints(x-1, y-1, buttonWidth+2, buttonWidth+2));

		// The three-argument constructor stacks two text labels for a two-line caption; the second
		// label is textLabel2.
		RoundPanelButton rightb=new RoundPanelButton(roundSize,roundSize,1);
		rightb.setCmd("cduty_fee");
		rightb.setBackground(bgColor);
		rightb.getTextLabel().setFont(font);
		rightb.getTextLabel().setForeground(fontColor);
		rightb.getTextLabel().setText("\u5f53\u73ed");
		rightb.getTextLabel().setCursor(handCursor);
		rightb.textLabel2.setFont(font);
		rightb.textLabel2.setForeground(fontColor);
		rightb.textLabel2.setText("\u6536\u8d39");
		rightb.textLabel2.setCursor(handCursor);
		
		rightb.setBorder(border);
		rightb.moveOutBgColor=bgColor;
		rightb.moveOutFontColor=fontColor;
		rightb.moveOnBgColor=moveOnBgColor;
		rightb.moveOnFontColor=moveOnFontColor;
		rightb.addMouseListener(this.roundButtonMouseListender);
		
		JPanel p2=new JPanel();
		p2.setBackground(centerRightPanel3.getBackground());
		
		p2.setLayout(new XYLayout());
		p2.add(rightb, new XYConstraints(1, 1, buttonWidth, buttonWidth));
		x+=buttonWidth+gtap;
		centerRightPanel3.add(p2, new XYConstraints(x-1, y-1, buttonWidth+2, buttonWidth+2));

	}

	/**
	 * Builds the space panel: a settings button at top right, an edit button at top left for
	 * deploy type 0, a large centred total with its title, then four title and value rows. It
	 * finishes by filling them from the current space data.
	 */
	private void initCenterRightPanel1()
	{
		JButton settingButton=new JButton();
		settingButton.setActionCommand("setSpacePanel");
		settingButton.setToolTipText("\u70b9\u51fb\u8bbe\u7f6e\u8f66\u4f4d\u9762\u677f\u5185\u5bb9");
		
		settingButton.setBorderPainted(false); 
		settingButton.setContentAreaFilled(false); 
		settingButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		settingButton.addActionListener(xActionListener);
		
		int imageWidth=(int)Math.round(rootSize.getHeight()*16.0/768.0);
		settingButton.setIcon(new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("config_379"),imageWidth,imageWidth)));
	
		int margin=(int)Math.round(rootSize.getHeight()*6.0/768.0);
		
		int x=centerRightPanel1XYConstraints.getWidth()-margin-imageWidth;
		int y=(int)Math.round(rootSize.getHeight()*6.0/768.0);
		
		
		this.centerRightPanel1.add(settingButton, new XYConstraints(x, y, imageWidth, imageWidth));
		
		// The remaining-spaces edit button is added only for deploy type 0.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==0)
		{
			JButton editButton=new JButton();
			editButton.setActionCommand("editSpaceDialog");
			editButton.setToolTipText("\u70b9\u51fb\u8bbe\u7f6e\u573a\u533a\u5269\u4f59\u8f66\u4f4d");
			
			editButton.setBorderPainted(false); 
			editButton.setContentAreaFilled(false); 
			editButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			editButton.addActionListener(xActionListener);
			editButton.setIcon(new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("edit"),imageWidth,imageWidth)));
		
			this.centerRightPanel1.add(editButton, new XYConstraints(margin, y, imageWidth, imageWidth));
		}
		
		
		
		Color valueColor=Color.decode("#FC8E22");
		Color titleColor=Color.decode("#888888");
		
		spaceLabelList=new ArrayList<KeyValueEntry<JLabel,JLabel>>(5);
		
		JLabel valueLabel=new JLabel();
	
		int height=(int)Math.round(rootSize.getHeight()*26.0/768.0);
		// The side margin is derived from the settings button's x: panel width minus x plus 5
		// equals the icon size, the margin and 5. The centred total therefore stays clear of the
		// icons on both sides.
		int xm=centerRightPanel1XYConstraints.getWidth()-x+5;
		int width=centerRightPanel1XYConstraints.getWidth()-2*xm;
		x=xm;
		y=(int)Math.round(rootSize.getHeight()*10.0/768.0);
		
		int totalFontSize=(int)Math.round(rootSize.getHeight()*18.0/768.0);
		Font totlaFont=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.BOLD,totalFontSize);
		valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		valueLabel.setForeground(valueColor);
		valueLabel.setFont(totlaFont);
		this.centerRightPanel1.add(valueLabel,  new XYConstraints(x, y, width, height));

		JLabel titleLabel=new JLabel();
		int mxtFontSize=(int)Math.round(rootSize.getHeight()*12.0/768.0);
		y+=height;
		height=(int)Math.round(rootSize.getHeight()*16.0/768.0);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setFont(new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.PLAIN,mxtFontSize));
		titleLabel.setForeground(titleColor);		
		titleLabel.setVerticalAlignment(SwingConstants.TOP);
		this.centerRightPanel1.add(titleLabel,  new XYConstraints(x, y, width , height));
		
		spaceLabelList.add(new KeyValueEntry<JLabel, JLabel>(titleLabel, valueLabel));
		
		
		int margTop=(int)Math.round(rootSize.getHeight()*5.0/768.0);
		int margBottom=(int)Math.round(rootSize.getHeight()*8.0/768.0);
		y=y+height+margTop;
		
		int count=4;
		
		
		// The four detail rows share the height left below the title. For example, 100 remaining
		// pixels gives 25 per row. Each row splits its width 70/30 between title and right-aligned
		// value.
		int totalHeight=centerRightPanel1XYConstraints.getHeight()-y-margBottom;
		int avgHeight=totalHeight/count;
		int marginLeft=(int)Math.round(rootSize.getWidth()*15.0/1280.0);
		int fontSize=(int)Math.round(rootSize.getHeight()*13.0/768.0);
		int fontValueSize=(int)Math.round(rootSize.getHeight()*14.0/768.0);
		
		Font subTitleFont=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.PLAIN,fontSize);
		Font subValueFont=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.BOLD,fontValueSize);
		int totalWidth=centerRightPanel1XYConstraints.getWidth()-2*marginLeft;
		int valueWidth=(int)Math.round(totalWidth*0.3);		
		for(int i=0;i<count;i++)
		{
		
			JLabel titlL=new JLabel();
			titlL.setFont(subTitleFont);
			titlL.setForeground(titleColor);			
			
			x=marginLeft;
			width=totalWidth-valueWidth;
			this.centerRightPanel1.add(titlL, new XYConstraints(x, y, width, avgHeight));
			
			x+=width;
			JLabel alueL=new JLabel();
			alueL.setFont(subValueFont);
			alueL.setForeground(valueColor);
			alueL.setHorizontalAlignment(SwingConstants.RIGHT);
			this.centerRightPanel1.add(alueL, new XYConstraints(x, y, valueWidth, avgHeight));
			
			y+=avgHeight;
			
			spaceLabelList.add(new KeyValueEntry<JLabel, JLabel>(titlL, alueL));
			
		}
		
		// Fills the labels immediately from the cached space data.
		setParkingSpaceInfo(null);
	}

	/**
	 * Writes space entries into the label pairs. Each entry is (title, (value, tooltip)), and the
	 * tooltip goes on both labels of the pair.
	 */
	private void setParkingSpaceInfo(List<KeyValueEntry<String,KeyValueEntry<String,String>>> displayList)
	{
		try
		{
			// Null means compute the entries from the current ParkingSpace instance.
			if(displayList==null)
			{
				displayList=this.getSpaceInfo(null);
			}
			
			int index=0;
			int count=displayList.size();
			// Labels beyond the end of the list, and those matching null entries, are blanked, so
			// a shorter list never leaves stale text.
			for(KeyValueEntry<JLabel,JLabel> v:spaceLabelList)
			{
				if(index<count)
				{	
					KeyValueEntry<String,KeyValueEntry<String,String>> e=displayList.get(index);
					
					if(e!=null)
					{
						((JLabel)v.getKey()).setText(e.getKey());
						((JLabel)v.getKey()).setToolTipText(e.getValue().getValue());
						((JLabel)v.getValue()).setText(e.getValue().getKey());
						((JLabel)v.getValue()).setToolTipText(e.getValue().getValue());
					}else{
						((JLabel)v.getKey()).setText(null);
						((JLabel)v.getKey()).setToolTipText(null);
						((JLabel)v.getValue()).setText(null);
						((JLabel)v.getValue()).setToolTipText(null);
					}
				}else{
					((JLabel)v.getKey()).setText(null);
					((JLabel)v.getKey()).setToolTipText(null);
					((JLabel)v.getValue()).setText(null);
					((JLabel)v.getValue()).setToolTipText(null);
				}
				index++;
			}
			
		}catch(Exception ex){
			// Any failure is only logged; labels already written keep their new text.
			GuiLog.getLog().warn("", ex);
		}
	}

	/**
	 * Chooses the key and title for each of the five lines. The local config is loaded lazily.
	 * When it is missing or empty, the defaults are used and remembered in memory as line keys.
	 * Otherwise each configured key is used if the space map has a non-empty title for it; if not,
	 * the default entry at the same index replaces it.
	 */
	private List<KeyValueEntry<String,String>> getShowSpaceInfo( Map<String, String> allSpaceInfoMap)
	{
		if(this.spaceInfoLocalConfig==null)
		{
			this.spaceInfoLocalConfig=ServiceUtil.getServiceContext().readLocalRuntimeData(null, "spacePanel.ini", "spacePanel.ini");
		}
		
		List<KeyValueEntry<String,String>> showInfoList;
		if(this.spaceInfoLocalConfig==null||this.spaceInfoLocalConfig.isEmpty())
		{
			showInfoList=getDefaultDisplayInfo(allSpaceInfoMap);
			
			if(this.spaceInfoLocalConfig==null)
			{
				this.spaceInfoLocalConfig=new Properties();
			}
			int index=0;
			for(KeyValueEntry<String,String> s:showInfoList)
			{
				// Defaults are remembered in memory only; nothing is written to disk here.
				this.spaceInfoLocalConfig.put("line"+index, s.getKey());
				index++;
			}
			
			return showInfoList;
		}
		
		int count=this.spaceLabelList.size();
		
		showInfoList=new ArrayList<KeyValueEntry<String,String>>(count);
		List<KeyValueEntry<String,String>> defaultList = null;
		for(int i=0;i<count;i++)
		{
			String key=this.spaceInfoLocalConfig.getProperty("line"+i);
			String value=null;
			if(key!=null&&key.length()>0)
			{
				value=allSpaceInfoMap.get(key);
			}
			
			// A key missing from the space map, such as an area that no longer exists, falls back
			// to the default entry at the same index, and that default's key replaces it in
			// memory.
			if(value!=null&&value.length()>0)
			{
				showInfoList.add(new KeyValueEntry<String, String>(key, value));
				
			}else{
				if(defaultList==null)
				{
					defaultList=getDefaultDisplayInfo(allSpaceInfoMap);
				}
				
				if(i<defaultList.size())
				{
					showInfoList.add(defaultList.get(i));
					this.spaceInfoLocalConfig.put("line"+i, defaultList.get(i).getKey());
				}else{
					// With no default for this index either, a null placeholder keeps the
					// following lines at their positions.
					showInfoList.add(null);
				}
				
			}
				
		}
		return showInfoList;
	}

	/**
	 * Turns the chosen lines into label entries. Keys starting with "t-" show a took count. Keys
	 * starting with "r-" show the remaining count, with total and took in the tooltip. Null lines
	 * and other prefixes are skipped, so later entries move up one label.
	 */
	private List<KeyValueEntry<String, KeyValueEntry<String, String>>> getSpaceInfo(
			ParkingSpace sp) {
		Map<String, String> allSpaceInfoMap = ServiceUtil.getServiceContext()
				.getDBConfigCache().getDisplaySpaceInfoMap();
		List<KeyValueEntry<String, String>> list = getShowSpaceInfo(allSpaceInfoMap);
		if (sp == null)
			sp = ParkingSpace.getInstance();

		List<KeyValueEntry<String, KeyValueEntry<String, String>>> returnList = new ArrayList<KeyValueEntry<String, KeyValueEntry<String, String>>>(
				spaceLabelList.size());
		KeyValueEntry<String, KeyValueEntry<String, String>> entry;
		for (KeyValueEntry<String, String> s1 : list) {
			if (s1 == null)
				continue;
			String key = s1.getKey();
			if (key.startsWith("t-")) {
				int count = sp.getTookSpaceCount(key);
				entry = new KeyValueEntry<String, KeyValueEntry<String, String>>(
						s1.getValue(), new KeyValueEntry<String, String>(
								String.valueOf(count), null));
				returnList.add(entry);
			} else if (key.startsWith("r-")) {
				String spaceName = s1.getValue();
				if (spaceName != null) {
					String subAreaSuffix = "(含子区域)";
					String noSubAreaSuffix = "(不含子区域)";
					// Area titles lose a trailing sub-area qualifier, with or without sub-areas,
					// before display.
					if (spaceName.endsWith(subAreaSuffix)) {
						spaceName = spaceName.substring(0, spaceName.length()
								- subAreaSuffix.length());
					} else {
						if (spaceName.endsWith(noSubAreaSuffix))
							spaceName = spaceName.substring(0, spaceName.length()
									- noSubAreaSuffix.length());
					}
				}

				// The remaining-space figures for the key come from ParkingSpace; its total and
				// took values go into the tooltip.
				ParingSpaceVo vo = sp.getRemainSpaceInfo(key);
				StringBuilder sb = new StringBuilder();
				sb.append("车位数:").append(vo.getTotal());
				sb.append(",已占用车位数:").append(vo.getTook());
				String tooTip = sb.toString();
				entry = new KeyValueEntry<String, KeyValueEntry<String, String>>(
						spaceName, new KeyValueEntry<String, String>(
								String.valueOf(vo.getRemain()), tooTip));
				returnList.add(entry);
			}
		}
		return returnList;
	}

	/**
	 * Default lines, up to the label count of five. Key r-a_0 comes first, then areas, then
	 * per-passport-type took counts, then per-car-type took counts, each in the cache maps'
	 * iteration order.
	 */
	private List<KeyValueEntry<String, String>> getDefaultDisplayInfo(
			Map<String, String> allSpaceInfoMap) {
		int index = 0;
		int count = spaceLabelList.size();
		List<KeyValueEntry<String, String>> returnList = new ArrayList<KeyValueEntry<String, String>>(
				count);
		String key;
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext()
				.getDBConfigCache().getAreasMap();
		int outArea = 0;
		int innerArea = 0;
		// Counts level-1 areas and deeper areas to decide which areas get lines.
		if (areaMap != null) {
			for (CarparkArea area : areaMap.values()) {
				if (area.getArea_level().intValue() == 1) {
					outArea++;
				} else
					innerArea++;
			}
		}
		if (index < count) {
			key = "r-a_0";
			returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
					.get(key)));
			index++;
		}
		// With more than one level-1 area, every area in the map is listed; with a single one,
		// only the deeper areas are. Example: one level-1 and two level-2 areas give r-a_0, two
		// area lines, then two passport-type lines to fill the five slots.
		if (outArea > 1) {
			for (CarparkArea area : areaMap.values()) {
				if (index < count) {
					key = new StringBuilder().append("r-a_")
							.append(area.getArea_no()).toString();
					returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
							.get(key)));
					index++;
				}
			}
		} else if (innerArea > 0) {
			for (CarparkArea area : areaMap.values()) {
				if (area.getArea_level().intValue() > 1) {
					if (index < count) {
						key = new StringBuilder().append("r-a_")
								.append(area.getArea_no()).toString();
						returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
								.get(key)));
						index++;
					}
				}
			}
		}

		// Passport-type keys look like "t-a_0-b_" + type number; car-type keys below look like
		// "t-a_0-c_" + type number.
		if (index < count) {
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil
					.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if (passportTypeMap != null) {
				for (CarparkPassportType t : passportTypeMap.values()) {
					if (index < count) {
						key = new StringBuilder().append("t-a_0-b_")
								.append(t.getPassport_type_no()).toString();
						returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
								.get(key)));
						index++;
					}
				}
			}
		}

		if (index < count) {
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null) {
				for (CarparkCarType t : carTypeMap.values()) {
					if (index < count) {
						key = new StringBuilder("t-a_0-c_")
								.append(t.getCar_type_no()).toString();
						returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
								.get(key)));
						index++;
					}
				}
			}
		}
		return returnList;
	}

	public JLabel getDutyMoneyLabel() {
		return this.dutyMoneyLabel;
	}

	/**
	 * Computes the entries on the calling thread and applies them to the labels on the event
	 * thread.
	 */
	private void rereshParkingSpaceInfo(final ParkingSpace sp) {
		final List<KeyValueEntry<String, KeyValueEntry<String, String>>> info = getSpaceInfo(sp);
		SwingUtil.invokeLater(new Runnable() {

					@Override
					public void run() {
						setParkingSpaceInfo(info);
					}

				});
	}

	/**
	 * Reads a comma-separated list of pay method ids from a system property: "3,5" gives {3, 5}.
	 * An unset or empty property returns null. Any part that fails to parse, including " 5" with a
	 * leading space, makes the whole result null.
	 */
	private int[] getDisplayPayMethodPlugins() {
		String showPayMethods = System
				.getProperty("monitor.panel.showpaymethods");
		if (showPayMethods == null || showPayMethods.length() <= 0)
			return null;
		int[] ids;
		try {
			String[] parts = showPayMethods.split(",");
			ids = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				ids[i] = Integer.parseInt(parts[i]);
			}
			return ids;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lays out the duty panel: cash total and caption, an optional second total for the configured
	 * pay methods, then the on-duty user and the shift start time. With the second total present,
	 * fonts and spacing shrink so everything fits.
	 */
	private void initCenterRightPanel2() {
		int[] addPayMethods = getDisplayPayMethodPlugins();
		if (addPayMethods != null && addPayMethods.length > 0) {
			dutyMoneyLabel1 = new JLabel();
		}
		int moneyX = 5;
		int moneyWidth = centerRightPanel2XYConstraints.getWidth()
				- 2 * moneyX;
		int moneyFontSize = (int) Math
				.round(rootSize.getHeight() * 22.0 / 768);

		int moneyFontSize1;
		if (dutyMoneyLabel1 != null) {
			moneyFontSize1 = (int) Math.round(rootSize.getHeight() * 16.0 / 768);
		} else
			moneyFontSize1 = moneyFontSize;
		Color yellow = Color.decode("#FC8E22");
		int mxtFontSize = (int) Math
				.round(rootSize.getHeight() * 12.0 / 768);
		int mxtFontSize1;
		if (dutyMoneyLabel1 != null)
			mxtFontSize1 = (int) Math
					.round(rootSize.getHeight() * 10.0 / 768);
		else
			mxtFontSize1 = mxtFontSize;

		// Vertical padding is 7/160 of the panel height minus 3, never negative: a height of 162
		// gives round(7.09) - 3 = 4.
		int dbMtop = (int) Math.round(centerRightPanel2XYConstraints
				.getHeight() * 7.0 / 160) - 3;
		if (dbMtop < 0)
			dbMtop = 0;
		int moneyHeight = moneyFontSize1 + 2 * dbMtop;
		// At height 162 the money label starts at round(26.3) - 4 = 22, or at round(16.2) - 4 = 12
		// when the second total is shown.
		int moneyY = (int) Math.round(centerRightPanel2XYConstraints
				.getHeight() * 26.0 / 160)
				- dbMtop;
		if (dutyMoneyLabel1 != null) {
			moneyY = (int) Math.round(centerRightPanel2XYConstraints
					.getHeight() * 16.0 / 160)
					- dbMtop;
		}

		dutyMoneyLabel = new JLabel();
		dutyMoneyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dutyMoneyLabel.setForeground(yellow);
		dutyMoneyLabel.setFont(new Font(SwingUtil
				.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD,
				moneyFontSize1));
		centerRightPanel2.add(dutyMoneyLabel, new XYConstraints(moneyX, moneyY,
				moneyWidth, moneyHeight));

		Color gray = Color.decode("#888888");
		JLabel mxt = new JLabel("本班收费(现金)");
		mxt.setHorizontalAlignment(SwingConstants.CENTER);
		mxt.setForeground(gray);
		mxt.setVerticalAlignment(SwingConstants.TOP);
		mxt.setFont(new Font(SwingUtil
				.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				mxtFontSize1));
		int mxtWith = moneyWidth;
		int mxtX = moneyX;
		int mxtY = moneyY + moneyHeight;
		int mxzz = (int) Math.round(centerRightPanel2XYConstraints
				.getHeight() * 20.0 / 160) - 3;
		if (dutyMoneyLabel1 != null)
			mxzz = (int) Math
					.round(centerRightPanel2XYConstraints.getHeight()
							* 10.0 / 160) - 3;
		int mxtHeight = mxzz + mxtFontSize1;
		centerRightPanel2.add(mxt, new XYConstraints(mxtX, mxtY, mxtWith,
				mxtHeight));

		// The second total and its caption are stacked below the first caption, and the following
		// rows move down by their height plus the padding.
		if (dutyMoneyLabel1 != null) {
			dutyMoneyLabel1.setHorizontalAlignment(SwingConstants.CENTER);
			dutyMoneyLabel1.setForeground(yellow);
			dutyMoneyLabel1.setFont(new Font(SwingUtil
					.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD,
					moneyFontSize1));
			mxtY+= mxtHeight;
			centerRightPanel2.add(dutyMoneyLabel1, new XYConstraints(moneyX,
					mxtY, moneyWidth, moneyHeight));

			String payMethodName = System
					.getProperty("monitor.panel.showpaymethodName");
			if (payMethodName == null)
				payMethodName = "";
			mxt = new JLabel("本班收费(" + payMethodName + ")");
			mxt.setHorizontalAlignment(SwingConstants.CENTER);
			mxt.setForeground(gray);
			mxt.setVerticalAlignment(SwingConstants.TOP);
			mxt.setFont(new Font(SwingUtil
					.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
					mxtFontSize1));
			
			mxtY += moneyHeight;
			centerRightPanel2.add(mxt, new XYConstraints(mxtX, mxtY, mxtWith,
					mxtHeight));
			mxtY += dbMtop;
		}

		JLabel userLabel = new JLabel("值班人员");
		userLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		userLabel.setForeground(gray);
		userLabel.setVerticalAlignment(SwingConstants.TOP);

		int txFontSize = (int) Math
				.round(rootSize.getHeight() * 14.0 / 768);
		if (dutyMoneyLabel1 != null)
			txFontSize = (int) Math
					.round(rootSize.getHeight() * 12.0 / 768);
		Font f1 = new Font(SwingUtil
				.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN,
				txFontSize);
		userLabel.setFont(f1);

		int y = mxtY + mxtHeight;
		int x = moneyX;
		int h = mxzz + txFontSize;
		int w = (int) Math.round(centerRightPanel2XYConstraints.getWidth()
				* 70.0 / 230);
		// The caption column is 70/230 of the panel width, but never narrower than its four
		// characters at the font size plus 11.
		int minW = userLabel.getText().length() * txFontSize + 11;
		if (w < minW)
			w = minW;
		centerRightPanel2.add(userLabel, new XYConstraints(x, y, w, h));

		Color black = Color.decode("#222222");
		dutyUserNameLabel = new JLabel();
		dutyUserNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dutyUserNameLabel.setVerticalAlignment(SwingConstants.TOP);
		dutyUserNameLabel.setForeground(black);
		dutyUserNameLabel.setFont(f1);

		ApplicationService appService = (ApplicationService) ServiceUtil
				.getServiceContext().getService(ApplicationService.class);
		// User name and start time come from the current user session; without one, both stay
		// empty until refreshDutyInfo runs.
		UserSession session = appService.getUserSession();
		if (session != null) {
			dutyUserNameLabel.setText(session.getUser().getUser_name());
		}
		int x1 = x
				+ w
				+ (int) Math.round(centerRightPanel2XYConstraints.getWidth()
						* 10.0 / 230);
		int w1 = centerRightPanel2XYConstraints.getWidth() - 3 - x1;
		centerRightPanel2.add(dutyUserNameLabel,
				new XYConstraints(x1, y, w1, h));

		y += h;
		int h2 = centerRightPanel2XYConstraints.getHeight() - 3 - y;

		JLabel dutyLabel = new JLabel("上班时间");
		dutyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		dutyLabel.setForeground(gray);
		dutyLabel.setVerticalAlignment(SwingConstants.TOP);
		dutyLabel.setFont(f1);
		centerRightPanel2.add(dutyLabel, new XYConstraints(x, y, w, h2));

		dutyTmeLabel = new JLabel();
		dutyTmeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dutyTmeLabel.setVerticalAlignment(SwingConstants.TOP);
		dutyTmeLabel.setForeground(black);
		dutyTmeLabel.setFont(f1);
		if (session != null && session.getDutyNumber() != null) {
			if (session.getDutyNumber().getStart_time() != null) {
				SimpleDateFormat df1 = new SimpleDateFormat("MM月dd日 HH:mm");
				dutyTmeLabel.setText(df1.format(session.getDutyNumber()
						.getStart_time()));
			}
		}
		centerRightPanel2.add(dutyTmeLabel, new XYConstraints(x1, y, w1, h2));
	}

	/**
	 * Reloads user, shift start time and cash after a shift change. It expects a user session with
	 * a duty number and start time to exist.
	 */
	public void refreshDutyInfo() {
		ApplicationService appService = (ApplicationService) ServiceUtil
				.getServiceContext().getService(ApplicationService.class);
		UserSession session = appService.getUserSession();
		SimpleDateFormat df1 = new SimpleDateFormat("MM月dd日 HH:mm");
		dutyTmeLabel.setText(df1
				.format(session.getDutyNumber().getStart_time()));
		dutyUserNameLabel.setText(session.getUser().getUser_name());
		refreshTotalDutyCash();
	}

	/**
	 * Queries the shift totals on the work pool and posts the formatted text to the event thread.
	 * The cash total comes from ApplicationService; the optional second total comes from the local
	 * query for the configured pay methods.
	 */
	private void refreshTotalDutyCash() {
		ServiceUtil.getServiceContext().getWorkThreadPool()
				.submit(new Runnable() {
			
					// Sums transaction money for the current duty and the given pay methods. It
					// returns zero when there is no session, no duty number, no row, or no sum.
					public BigDecimal queryDutyTotalPays(
							ApplicationService appService, int[] payMethods,
							Date endDate) {
						UserSession loginUserSession = appService
								.getUserSession();
						if (loginUserSession == null)
							return Constants.MONEY_ZERO;
						CarparkDutyNumber dutyNumber = loginUserSession
								.getDutyNumber();
						if (dutyNumber == null)
							return Constants.MONEY_ZERO;
						CommonDaoService commonServie = (CommonDaoService) ServiceUtil
								.getServiceContext().getService(
										CommonDaoService.class);
						SearchParam p = new SearchParam(
								commonServie.getTableName(CarparkTransaction.class));
						// Only transactions from the duty start time onward count, and only up to
						// endDate when one is given.
						p.addGTE("tran_time", dutyNumber.getStart_time());
						if (endDate != null) {
							p.addLTE("tran_time", endDate);
						}
						// One method uses an equality test; several are added one by one to an IN
						// condition.
						if (payMethods.length == 1)
							p.addEQ("pay_method", payMethods[0]);
						else {
							for (int payMethod : payMethods) {
								p.addIN("pay_method", payMethod);
							}
						}

						Set<String> hostSet = new HashSet<String>();
						hostSet.add(ServiceUtil.getServiceContext()
								.getLocalHostNo());
						CarparkLocalConfig config = ServiceUtil
								.getServiceContext().getCarparkLocalConfig();
						if (config != null) {
							// When host use is 1, net mode 2 and deploy type 1, the slave-managed
							// hosts of the local channels are included, so their transactions join
							// this duty's total.
							if (config.getHost_use().intValue() == 1
									&& config.getNet_mode().intValue() == 2
									&& config.getCarpark_deploy_type()
											.intValue() == 1) {
								Enumeration<PassChannel> channelEnum = ServiceUtil
										.getServiceContext()
										.getPassChannelManager().getChannels();
								if (channelEnum != null) {
									while (channelEnum.hasMoreElements()) {
										PassChannel chanel = channelEnum
												.nextElement();
										String slaveHostNo = chanel
												.getChannel()
												.getSlave_managed_host_no();
										if (slaveHostNo != null
												&& slaveHostNo.length() > 0)
											hostSet.add(slaveHostNo);
									}
								}
							}
						}

						// With only the local host, host_no uses an equality test; otherwise it
						// uses an IN list.
						if (hostSet.size() == 1)
							p.addEQ("host_no", ServiceUtil.getServiceContext()
									.getLocalHostNo());
						else
							p.addINList("host_no", hostSet);
						p.addEQ("duty_no", dutyNumber.getDuty_no());
						p.addEQ("operate_user_code",
								dutyNumber.getLogin_duty_user_code());
						// Only pay scene 0 and transaction type 0 are summed for the duty number
						// and the duty's login user.
						p.addEQ("pay_scene", 0);
						p.addEQ("tran_type", 0);
						p.addQueyField("SUM(tran_money) AS total_cash");
						Map<String, Object> map = commonServie.selectOne(p);
						if (map == null || map.isEmpty())
							return Constants.MONEY_ZERO;
						BigDecimal money = (BigDecimal) map.get("total_cash");
						if (money == null)
							return Constants.MONEY_ZERO;
						return money;
					}

					@Override
					public void run() {
						try {
							ApplicationService appService = (ApplicationService) ServiceUtil
									.getServiceContext().getService(
											ApplicationService.class);
							BigDecimal money = appService
									.queryDutyTotalCash(null);
							// Both totals are formatted as China-locale currency.
							NumberFormat sf = NumberFormat
									.getCurrencyInstance(Locale.CHINA);

							final String moneyDes = sf.format(money);
							String moneydes0 = null;
							if (dutyMoneyLabel1 != null) {
								int[] addPayMethods = getDisplayPayMethodPlugins();
								if (addPayMethods != null
										&& addPayMethods.length > 0) {
									BigDecimal money1 = queryDutyTotalPays(
											appService, addPayMethods, null);
									if (money1 != null) {
										moneydes0 = sf.format(money1);
									}
								}
							}
							final String moneydes1 = moneydes0;
							// The second label is set to null text when no extra total was
							// computed.
							SwingUtil.invokeLater(new Runnable() {
								@Override
								public void run() {
									dutyMoneyLabel.setText(moneyDes);
									if(dutyMoneyLabel1!=null){
										dutyMoneyLabel1.setText(moneydes1);
									}
								}
							});

						} catch (Exception ex) {
							GuiLog.getLog().warn("", ex);
						}
					}
				});
	}

	/**
	 * 初始化右侧网络状态面板
	 */
	private void initCenterRightPanel0(){
		// Icon sizes scale with panel 0: at 230x105 the icons are 40 and 35 wide and round(28.8) =
		// 29 high.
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
		// Three equal gaps around the two icons: (230 - 40 - 35) / 3 = 51.
		int iconGrapWidth = (centerRightPanel0XYConstraints.getWidth() - picWidth1 - picWidth2)/3;
		int fontSize =  (int)Math.round(rootSize.getHeight() * 12d / 768d);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),Font.PLAIN,fontSize);
		Color fontColor = Color.decode("#758697");
		int fontMargTop = (int)Math.round(centerRightPanel0XYConstraints.getHeight() * 9d / 102d);
		int iconX = iconGrapWidth;
		// Icon row and text below are centred together vertically in the panel.
		int iconY = (centerRightPanel0XYConstraints.getHeight() - picHeight - fontMargTop - fontSize)/2;
		centerRightPanel0.add(wanIconLabel, new XYConstraints(iconX,iconY,picWidth1,picHeight));
		iconX += picWidth1+iconGrapWidth;
		centerRightPanel0.add(lanIconLabel, new XYConstraints(iconX,iconY,picWidth2,picHeight));
		
		// Each caption is twice the distance from the panel centre to the first icon's centre,
		// clamped between seven font sizes and half the panel. At 230 wide: (115 - (20 + 51)) * 2
		// = 88, within 84 and 115. The two captions then sit side by side, meeting at the centre.
		int minFontSize = fontSize * 7;
		int halfWidth = centerRightPanel0XYConstraints.getWidth()/2;
		int txt1Width = (halfWidth - (picWidth1/2+iconGrapWidth)) * 2;
		if(txt1Width < minFontSize){
			txt1Width =  minFontSize;
		}
		if(txt1Width > halfWidth){
			txt1Width = halfWidth;
		}
		
		
		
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
		
		
		// Sets the initial icons and texts; the timer later repeats this every five seconds
		// through setRereshInfo.
		setNetStatus();
	}

	/**
	 * Sets both status slots from the local host's role. Without a local host, both show errors.
	 * Host use 1 with net mode 2 and deploy type 1 checks peer hosts on the LAN. Other host-use-1
	 * setups check the server connection. Any other host use lists the state of every cached host
	 * in the second slot's tooltip.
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
				// Collects peer hosts: each channel's slave-managed host that is set, is not the
				// channel's manager host or this host, exists in the cache, and has host use 1 and
				// net mode 2. The do-while(true) with breaks is a block that any failed test
				// leaves early.
				Enumeration<PassChannel> enus =  ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
				Map<String,CarparkHost> hostMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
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
						if(proxyHostList ==null){
							proxyHostList = new HashSet<CarparkHost>();
						}
						if(!proxyHostList.contains(host))
							proxyHostList.add(host);
						break;
					}while(true);
				}
				
				// No such peers: the first slot shows the cloud connection and the second shows
				// internet access.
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
					
					// With peers, the second slot reports whether every peer is reachable on the
					// LAN. Its HTML tooltip lists each peer with its address and online state, one
					// per line.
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
							if(allConnected)
								allConnected = false;
							
							// For an offline peer, the address it last broadcast is shown when
							// known.
							InetSocketAddress broad = ServiceUtil.getServiceContext().getOtherHostSateManager().getBroadcastReportLanSocketAddress(c.getHost_no());
							if(broad != null){
								bsr.append('[').append(broad.getAddress().getHostAddress()).append(']');
							}
							bsr.append("离线");
							// Remembers whether any offline peer still reaches the cloud; that
							// case triggers the delayed warning below.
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
						// Offline peers that still reach the cloud schedule a recheck 35 seconds
						// later under a fixed key. While the key is in the timeout pool, no second
						// recheck is scheduled.
						if(isCloudConnected){
							final String key = "throwWaningOtherHostSateManagerParkingbox";
							if(ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key) ==null){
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
												
												// On recheck a peer counts only if it is still off
												// the LAN but on the cloud. The warning names each
												// such host with its reported local addresses in
												// brackets, separated by commas.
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
					lanIconLabel.setToolTipText(new StringBuilder("<html>").append(bsr).append("</html>").toString());
					return;
				}
			}
			
			// Remaining host-use-1 case: the second slot shows the connection to the cached server
			// host. Without that connection, the first slot reports the cloud as unreachable
			// without checking it.
			CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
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
			// Any other host use: the first slot shows cloud state, and when it is down the
			// tooltip says whether the internet is reachable.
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
			if(mapS != null){
				for (CarparkHost c : mapS.values()) {
					if(bsr.length() > 0){
						bsr.append("<br>");
					}
					boolean connected = ServiceUtil.getServiceContext().isConected(c.getHost_no());
					bsr.append("主机:").append(c.getHost_name());
					// Net mode 1 hosts show their configured IP. Others show the address of their
					// connected UDP client, and nothing if reading it fails.
					if(c.getNet_mode().intValue() == 1){
						bsr.append('[').append(c.getHost_ip()).append(']');
					}else{
						CarparkUdpClient client = CarparkUdpClientManager.getInstance().getCarparkUdpClient(c.getHost_no());
						if(client != null && client.isConnected()){
							InetSocketAddress address = client.getClientAddress();
							if(address != null){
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
			// A single offline host is enough to switch the second slot to its error icon and
			// text.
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

	{
		// Field initializers and instance initializers run in source order before the constructor
		// body, so this assignment replaces the map created at the field's declaration. All later
		// locking and lookups use this map.
		confirmEventList = new LinkedHashMap<Long,ConfirmPassEvent>();
	}

	/**
	 * Queued on the event thread every five seconds by the timer: refreshes network status, and
	 * the pictures of the selected layer's record panels.
	 */
	private void setRereshInfo(){
		SwingUtil.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				setNetStatus();
				//刷新抓拍图片
				if (topCenterButtons != null && topCenterButtons.size() > selectedToButtonIndex && selectedToButtonIndex >= 0) {
					TopButton t = topCenterButtons.get(selectedToButtonIndex);
					if (t != null && t.panelName != null) {
						CarparkMainLayerPanel mainLayerPane = layerPanelMap.get(t.panelName);
						if (mainLayerPane != null) {
							// Only the pass monitor and camera monitor layers have record panels;
							// each existing one refreshes its pictures.
							if (mainLayerPane instanceof MainPassMonitorPanel) {
								if(((MainPassMonitorPanel)mainLayerPane).getPresenceRecordPanel()!=null) {
									((MainPassMonitorPanel)mainLayerPane).getPresenceRecordPanel().refreshPic();
								}
								if(((MainPassMonitorPanel)mainLayerPane).getMainPassRecordPanel()!=null) {
									((MainPassMonitorPanel)mainLayerPane).getMainPassRecordPanel().refreshPic();
								}
							}else if(mainLayerPane instanceof MainCameraMontitorPanel) {
								if(((MainCameraMontitorPanel)mainLayerPane).getPresenceRecordPanel()!=null) {
									((MainCameraMontitorPanel)mainLayerPane).getPresenceRecordPanel().refreshPic();
								}
								if(((MainCameraMontitorPanel)mainLayerPane).getMainPassRecordPanel()!=null) {
									((MainCameraMontitorPanel)mainLayerPane).getMainPassRecordPanel().refreshPic();
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the bottom bar from right to left: volume icon, clock, then the command buttons from
	 * the left edge, and the pay summary labels in the space between the buttons and the clock.
	 */
	private void initBottomPanel(){
		int bmargin=(int) Math.round(bottomPanelXYConstraints.getWidth() * 24d / 1280d);
		int vlWith= (int) Math.round(bottomPanelXYConstraints.getWidth() * 25d / 1280d);
		int vlHeight= (int) Math.round(bottomPanelXYConstraints.getHeight() * 26d / 66d);
		BufferedImage volumeImage= CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_volume");
		ImageIcon volumeIcon=new ImageIcon(SwingUtil.resizeImage(volumeImage, vlWith, vlHeight));
		
		// For deploy type 1 the volume icon gets zero size and is never added, and the right
		// margin shrinks to 10/1280 of the width. The label is still created, so setVolumeLabel is
		// never null.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig()!=null&&
				ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()!=null&&
				ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1) {
			 vlWith= 0;
			 vlHeight= 0;
			 bmargin=(int) Math.round(bottomPanelXYConstraints.getWidth() * 10d / 1280d);
		}
		
		JLabel vlLabel=new JLabel();
		vlLabel.setIcon(volumeIcon);
		vlLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		vlLabel.setToolTipText("点击设置通道音量大小");
		setVolumeLabel=vlLabel;
		setVolumeLabel.addMouseListener(roundButtonMouseListender);
		int vlX=bottomPanelXYConstraints.getWidth()- bmargin-vlWith;
		int vlY=(bottomPanelXYConstraints.getHeight()-vlHeight)/2;
		if(!(vlWith==0||vlHeight==0))
			bottomPanel.add(vlLabel, new XYConstraints(vlX, vlY, vlWith, vlHeight));
		
		timeLabel=new JLabel();
		timeLabel.setForeground(Color.WHITE);
		timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		SimpleDateFormat df = new SimpleDateFormat("yyyy" + "年" + "MM" + "月" + "dd" + "日" + " " + "HH" + ":" + "mm" + ":" + "ss");//设置日期格式
		timeLabel.setText(df.format(new Date()));
		
		int fontSize=(int) Math.round(rootSize.getHeight()*12d/768d);
		timeLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
		
		
		// The clock's width is measured on the pattern text plus four trailing spaces; the clock
		// sits 30/1280 of the width left of the volume icon.
		int timeLabelWidth=SwingUtil.getStringFontSize("yyyy" + "年" + "MM" + "月" + "dd" + "日" + " " + "HH" + ":" + "mm" + ":" + "ss    ", timeLabel.getFont()).width;
		int bmidmargin=(int) Math.round(bottomPanelXYConstraints.getWidth() * 30d / 1280d);
		
		int timeLabelX=vlX-bmidmargin-timeLabelWidth;
		int timeLabelY=2;
		int timeLabelHeight=bottomPanelXYConstraints.getHeight()-timeLabelY*2;
		XYConstraints timeLabelXYConstraints=new XYConstraints(timeLabelX, timeLabelY, timeLabelWidth, timeLabelHeight);
		bottomPanel.add(timeLabel, timeLabelXYConstraints);
		
		
		int rbmargin= (int) Math.round(bottomPanelXYConstraints.getWidth() * 20d / 1280d);
		
		// Maps each command to a caption and function key, in insertion order, which is also
		// left-to-right order. A system property can hide the month query button. Plugin buttons
		// with both command and name are appended; a plugin reusing a built-in command replaces
		// its caption and key in place.
		Map<String,KeyValueEntry<String,Integer>> buTbuttonStrisMap=new LinkedHashMap<String,KeyValueEntry<String,Integer>>();
		buTbuttonStrisMap.put("Main_plate_pass", new KeyValueEntry<String,Integer>("车牌放行",KeyEvent.VK_F1));
		buTbuttonStrisMap.put("Main_special_pass", new KeyValueEntry<String,Integer>("特殊车辆",KeyEvent.VK_F2));
		boolean hideMain_month_query="true".equals(System.getProperty("wkyk_hideMain_month_query","false"));
		if(!hideMain_month_query)
			buTbuttonStrisMap.put("Main_month_query", new KeyValueEntry<String,Integer>("月卡查询",KeyEvent.VK_F3));
		buTbuttonStrisMap.put("Main_record_query", new KeyValueEntry<String,Integer>("记录查询",KeyEvent.VK_F4));
		buTbuttonStrisMap.put("Main_always_open", new KeyValueEntry<String,Integer>("车队模式",KeyEvent.VK_F5));
		Collection<BottomButtonDefine.BottomButton> bottomButtons=ServiceUtil.getServiceContext().getBottomButtonDefine().getBottomButtons();
		if(bottomButtons!=null) {
			for (BottomButtonDefine.BottomButton button:bottomButtons) {
				if(button.getActionCmd()!=null&&button.getActionCmd().length()>0&&button.getBottomName()!=null&&button.getBottomName().length()>0)
					buTbuttonStrisMap.put(button.getActionCmd(), new KeyValueEntry<String,Integer>(button.getBottomName(), button.getKeyEventType()));
			}
		}
		
		int rbx=rbmargin;
		int rbFontSize= rootSize.height*13/768;
		Font rbFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbFontSize);
		Color rbBgColor=Color.decode("#fafafa");
		Color rbFontColor=Color.decode("#222222");
		Color moveOnBgColor=Color.decode("#e8e8e8");
		Color moveOnFontColor=rbFontColor;
		
		int rbPadinglr=3;
		int rbPadingtb=(int) Math.round(bottomPanelXYConstraints.getHeight()*8d/66d);
		
		int rbHeight=rbFontSize+rbPadingtb*2;
		int rbY=(bottomPanelXYConstraints.getHeight()-rbHeight)/2;
		int rbArc=rbHeight;
		Cursor handCursor=new Cursor(Cursor.HAND_CURSOR);
		Border border=new RoundBorder(bottomPanel.getBackground(),rbArc);
		XYConstraints lastXYConstraints=null;
		for (Map.Entry<String, KeyValueEntry<String, Integer>> entry:buTbuttonStrisMap.entrySet()) {
			// Width is the caption plus two spaces, grown by a third, plus 3 pixels of padding on
			// each side: a measured 60 becomes 80 + 6 = 86.
			int fontWidth=SwingUtil.getStringFontSize(entry.getValue().getKey()+"  ", rbFont).width;
			fontWidth=fontWidth+fontWidth/3;
			int rbWidth=fontWidth+rbPadinglr*2;
			
			RoundPanelButton rb=new RoundPanelButton(rbArc, rbArc);
			rb.setCmd(entry.getKey());
			rb.setBackground(rbBgColor);
			rb.getTextLabel().setFont(rbFont);
			rb.getTextLabel().setForeground(rbFontColor);
			rb.getTextLabel().setText(entry.getValue().getKey());
			rb.getTextLabel().setCursor(handCursor);
			rb.setBorder(border);
			rb.moveOutBgColor=rbBgColor;
			rb.moveOutFontColor=rbFontColor;
			rb.moveOnBgColor=moveOnBgColor;
			rb.moveOnFontColor=moveOnFontColor;
			// The mouse listener sits on the text label; getRoundPanelButton resolves the button
			// as its parent.
			rb.textLabel.addMouseListener(roundButtonMouseListender);
			// Function keys fire xActionListener with the button's command whenever the frame has
			// focus, without going through the mouse listener. A null key from a plugin means no
			// binding.
			if(entry.getValue().getValue()!=null)
				rb.textLabel.registerKeyboardAction(xActionListener, rb.getCmd(),KeyStroke.getKeyStroke(entry.getValue().getValue().intValue(), 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			JPanel buttonWrapper=new JPanel();
			buttonWrapper.setBackground(bottomPanel.getBackground());
			buttonWrapper.setLayout(new XYLayout());
			buttonWrapper.add(rb, new XYConstraints(1, 1, rbWidth, rbHeight));
			
			// Buttons are placed left to right with a 20/1280-width gap, each inside a wrapper one
			// pixel larger on every side.
			lastXYConstraints=new XYConstraints(rbx-1, rbY-1, rbWidth+2, rbHeight+2);
			bottomPanel.add(buttonWrapper, lastXYConstraints);
			rbx=rbx+rbmargin+rbWidth;
			
		}	

		payConfirmLabel1=new JLabel();
		payConfirmLabel2=new JLabel();
		Font payConfirmFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rootSize.height*10/768);
		payConfirmLabel2.setFont(payConfirmFont);
		payConfirmLabel1.setFont(payConfirmFont);
		Color payConfirmColor =new Color(237,157,33);
		payConfirmLabel1.setForeground(payConfirmColor);
		payConfirmLabel2.setForeground(payConfirmColor);
		payConfirmLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		payConfirmLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		payConfirmLabel1.setVerticalAlignment(SwingConstants.BOTTOM);
		payConfirmLabel2.setVerticalAlignment(SwingConstants.TOP);
		
		
		//单击移除对应交费信息，会话仍在等待确认时重新加入确认对话框
		MouseAdapter mouseAdapter=new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicking the summary takes the shown session out of the cache. If it still waits
				// in OPEN_DIALOG and the dialog has no event for it, it returns to the confirm
				// dialog. Then the next cached session is shown, or the labels clear.
				if(currentDisplayPaySessionId>0) {
					ConfirmPassEvent event=null;
					synchronized (confirmEventList) {
						event=confirmEventList.remove(currentDisplayPaySessionId);
					}
					if(event!=null&&event.getPassSession()!=null) {
						event.getPassSession().removeSessionStateChangeListener(confirmListStateListenr);
						if(event.getPassSession().getSessionState()==PassSession.SessionState.OPEN_DIALOG&&MainPassConfirmDialog.getConfirmEventByPassSession(event.getPassSession())==null) {
							addToConfirmDilog(event);
						}
					}
					displayPaySessionInfo(null);
				}
			}
		};
		
		payConfirmLabel1.addMouseListener(mouseAdapter);
		payConfirmLabel2.addMouseListener(mouseAdapter);
		
		// The pay labels fill the space between the last button and the clock, split into two rows
		// with a gap of 3/768 of the height.
		int fx=lastXYConstraints.getX()+lastXYConstraints.getWidth()+rbmargin;
		int maxwidth=timeLabelXYConstraints.getX()-fx-rbmargin;
		int gp=(int) Math.round(rootSize.getHeight()*3d/768d);
		int halfHeight1=(timeLabelXYConstraints.getHeight()-gp)/2;
		bottomPanel.add(payConfirmLabel1, new XYConstraints(fx, timeLabelXYConstraints.getY(), maxwidth, halfHeight1));
		bottomPanel.add(payConfirmLabel2, new XYConstraints(fx, timeLabelXYConstraints.getY()+halfHeight1+gp, maxwidth, halfHeight1));
		
	}

	/**
	 * Builds the top bar: logo and system name on the left, the layer-switching buttons from
	 * 430/1280 of the width, Logout and More at the right, and the More popup menu whose items
	 * depend on local config, login user, plugins and current options.
	 */
	private void initTopPannel(){

		int marginLeft = (int)Math.round(topPanelXYConstraints.getWidth()*20.0/1280.0);
		// Logo height at height 768 is round(58 * 36 / 66) = 32.
		int logoHeight = (int)Math.round(topPanelXYConstraints.getHeight()*36.0/66.0);
		BufferedImage _logoimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("logo");
		final int imgelogoWidth = _logoimg.getWidth();
		final int imagelogHeight = _logoimg.getHeight();
		int logWidth = logoHeight;
		// A non-square logo keeps its aspect ratio: a 200x100 image at height 32 becomes 64 wide.
		if(imgelogoWidth != imagelogHeight) {
			logWidth = (int)(((double)logoHeight/(double)imagelogHeight)*imgelogoWidth);
		}
		JLabel logoLabel = new JLabel();
		int logoY = (topPanelXYConstraints.getHeight() - logoHeight)/2;
		int logoX = marginLeft;
		topPanel.add(logoLabel,new XYConstraints(logoX,logoY,logWidth,logoHeight));
		ImageIcon logoimg = new ImageIcon(SwingUtil.resizeImage(_logoimg,logWidth, logoHeight));
		logoLabel.setIcon(logoimg);
		//系统名称
		
		int cpFontSize = (int)Math.round(rootSize.getHeight()*16.0/768.0);
		int leftButtonMarginleft = (int)Math.round(topPanelXYConstraints.getWidth()*430.0/1280.0);
		int cpFontMx = (int)Math.round(topPanelXYConstraints.getWidth()*8.0/1280.0);
		int cpFontX = logoX + logWidth + cpFontMx;
		// The system name fills the space from just after the logo to 5 pixels before the centre
		// buttons.
		int cpFontWidth = leftButtonMarginleft - 5 - cpFontX;
		JLabel cpLabel = new JLabel();
		topPanel.add(cpLabel,new XYConstraints(cpFontX,2,cpFontWidth,topPanelXYConstraints.getHeight() - 4));
		cpLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,cpFontSize));
		cpLabel.setForeground(new Color(196,197,202));

		cpLabel.setText(CarparkGuiSkinUtil.getCarparkGuiSkin().getSystemName());

		//中间按钮
		KeyValueEntry<String,Class<? extends CarparkMainLayerPanel>> [] topCenterButtonsText = new KeyValueEntry[]{
			new KeyValueEntry<>("主出入口监控",MainPassMonitorPanel.class),
			new KeyValueEntry<>("所有视频监控",MainCameraMontitorPanel.class),
			new KeyValueEntry<>("设备状态监控",MainEqStateMonitorPanel.class)
		};

		int topBfontSize = (int)Math.round(rootSize.getHeight()*15.0/768.0);
		topCenterButtons = new ArrayList<>(topCenterButtonsText.length);
		Color selectBgColor = rootPanel.getBackground();
		Color selectLineColor = Color.decode("#4994F9");
		Color notSelectFontColor = Color.WHITE;
		
		int topHeightButton = (int)Math.round(topPanelXYConstraints.getHeight()*50.0/66.0);
		int topButtonY = topPanelXYConstraints.getHeight() - topHeightButton;
		int lineHeight = (int)Math.round(topHeightButton*4.0/50.0);
		
		int xbtopm = (int)Math.round(topPanelXYConstraints.getWidth()*50.0/1280.0);
		Font topXfont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,topBfontSize);
		
		int b1X = leftButtonMarginleft;
		CarparkMainLayerPanel first = null;
		for(int i=0;i<topCenterButtonsText.length;i++) {
			// Each button gets its layer panel, created by reflection and added to centerLeftPanel
			// at index i. Both the map key and the button's panelName are the class's simple name.
			CarparkMainLayerPanel tl = initLayerPanel((Class<? extends CarparkMainLayerPanel>)topCenterButtonsText[i].getValue(),i,topCenterButtonsText[i].getValue().getSimpleName());
			String bText = topCenterButtonsText[i].getKey();
			// Width is 50/1280 of the width plus one font size per character: a six-character
			// caption at font 15 gives 50 + 90 = 140.
			int bTextWidth = bText.length()*topBfontSize;
			TopButton b = new TopButton(selectBgColor, selectLineColor, notSelectFontColor,i,topCenterButtonsText[i].getValue().getSimpleName());
			
			int bWidth = xbtopm + bTextWidth;
			b.init(new Dimension(bWidth,topHeightButton),bTextWidth,lineHeight,bText);
			b.textLabel.setFont(topXfont);
			// The first button starts selected, and its panel is moved to the front after the
			// loop; the others start deselected.
			if(i==0) {
				selectedToButtonIndex = 0;
				first = tl;
				b.onSelect();
			}else {
				b.onDisSelect();
			}
			topPanel.add(b,new XYConstraints(b1X,topButtonY,bWidth,topHeightButton));
			topCenterButtons.add(b);
			b1X = b1X + bWidth + 1;
		}
		if(first!=null) {
			centerLeftPanel.moveToFront(first.getLayerComponent());
		}
		
		//右边按钮

		Color rbBgColor = Color.decode("#fafafa");
		Color moveOnBgColor = Color.decode("#e8e8e8");
		int arc = (int)Math.round(rootSize.getHeight()*8.0/768.0);
		RoundBorder border = new RoundBorder(topPanel.getBackground(), arc);
		RoundPanelButton rb1 = new RoundPanelButton(arc, arc);
		rb1.setBorder(border);
		rb1.setCmd("Logout");
		rb1.setBackground(rbBgColor);
		Color rbfColor = Color.decode("#222222");
		int rbFontSize = (int)Math.round(rootSize.getHeight()*12.0/768.0);

		int rb1iconWidth = rootSize.height*11/768;
		BufferedImage exitimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_exit");
		ImageIcon exitimgIcon = new ImageIcon(SwingUtil.resizeImage(exitimg,rb1iconWidth,rb1iconWidth));
		rb1.getTextLabel().setIcon(exitimgIcon);
		rb1.getTextLabel().setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,rbFontSize));
		rb1.getTextLabel().setForeground(rbfColor);
		rb1.getTextLabel().setIconTextGap(2);
		rb1.getTextLabel().setText("退出");
		rb1.getTextLabel().setToolTipText("点击登出系统");
		rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
		rb1.moveOutBgColor = rbBgColor;
		rb1.moveOutFontColor = rbfColor;
		rb1.moveOnBgColor = moveOnBgColor;
		rb1.moveOnFontColor = rbfColor;
		rb1.getTextLabel().addMouseListener(roundButtonMouseListender);
		
		int rbMaglr = (int)Math.round(rootSize.getWidth()*12.0/1280.0);
		int rbMagtb = (int)Math.round(rootSize.getHeight()*7.0/768.0);
		
		// Right buttons are sized by character count, not measured text: two characters at 12, gap
		// 2, icon 11 and padding 2 * 12 give 24 + 2 + 11 + 24 = 61.
		int rb1Width = rb1.getTextLabel().getText().length()*rbFontSize + rb1.getTextLabel().getIconTextGap() + rb1iconWidth + 2*rbMaglr;
		int rb1Height = rbFontSize + 2*rbMagtb;
		// Both right buttons sit 2 * 7 pixels above the bottom of the bar; More is placed left of
		// Logout with the same 20/1280 gap.
		int rb1Y = topPanelXYConstraints.getHeight() - rb1Height - 2*rbMagtb;
		int rb1Mgright = (int)Math.round(topPanelXYConstraints.getWidth()*20.0/1280.0);
		int rb1X = topPanelXYConstraints.getWidth() - rb1Mgright - rb1Width;
		JPanel p1 = new JPanel();
		p1.setBackground(topPanel.getBackground());
		p1.setLayout(new XYLayout());
		p1.add(rb1,new XYConstraints(1,1,rb1Width,rb1Height));
		topPanel.add(p1,new XYConstraints(rb1X-1,rb1Y-1,(rb1Width + 2),(rb1Height + 2)));
		
		RoundPanelButton rb2 = new RoundPanelButton(arc,arc);
		rb2.setBackground(rb1.getBackground());
		rb2.setBorder(border);
		BufferedImage moreimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_more");
		int rb2iconWidth = rb1iconWidth;
		
		ImageIcon moreimgIcon = new ImageIcon(SwingUtil.resizeImage(moreimg,rb2iconWidth,rb2iconWidth));
		rb2.getTextLabel().setIcon(moreimgIcon);
		rb2.getTextLabel().setFont(rb1.getTextLabel().getFont());
		rb2.getTextLabel().setForeground(rbfColor);
		rb2.getTextLabel().setText("更多");
		rb2.getTextLabel().setIconTextGap(2);
		rb2.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
		rb2.setCmd("MoreOption");
		rb2.moveOutBgColor = rbBgColor;
		rb2.moveOutFontColor = rbfColor;
		rb2.moveOnBgColor = moveOnBgColor;
		rb2.moveOnFontColor = rbfColor;
		rb2.getTextLabel().addMouseListener(roundButtonMouseListender);
		int rb2Width = rb2.getTextLabel().getText().length()*rbFontSize + rb2.getTextLabel().getIconTextGap() + rb2iconWidth + 2*rbMaglr;
		int rb2Height = rb1Height;
		JPanel p2 = new JPanel();
		p2.setBackground(topPanel.getBackground());
		p2.setLayout(new XYLayout());
		p2.add(rb2,new XYConstraints(1,1,rb2Width,rb2Height));
		int rb2Y = rb1Y;
		int rb2X = rb1X - rb2Width - rb1Mgright;
		topPanel.add(p2,new XYConstraints(rb2X-1,rb2Y-1,(rb2Width + 2),(rb2Height + 2)));
		
		//更多选项菜单
		
		moreOptionMenu = new JPopupMenu();
		moreOptionMenu.setBorder(BorderFactory.createLineBorder(new Color(209,217,222)));
		Map<String, String> moreopsMap = new LinkedHashMap<>();
		
		CarparkLocalConfig lcaoConf = ServiceUtil.getServiceContext().getCarparkLocalConfig();//客户端设置
		boolean isWanClient = lcaoConf.getHost_use() == 1 && lcaoConf.getNet_mode() == 2;

		moreopsMap.put("login_manage_web", "登录管理系统");//登录管理系统
		moreopsMap.put("sys_auth_info", "系统授权信息");//系统授权信息
		// Outside deploy type 1 everyone may change the password; under deploy type 1 only admin
		// sees that item.
		if(lcaoConf.getCarpark_deploy_type() != 1) {
			moreopsMap.put("modify_login_pwd", "修改登录密码");//修改登录密码
		}else {//部署类型为1时，只有管理员才能修改登录密码
			ApplicationService appSerivce = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			UserSession userSession = appSerivce.getUserSession();
			if(userSession!=null && userSession.getUser()!=null && "admin".equals(userSession.getUser().getUser_code())) {
				moreopsMap.put("modify_login_pwd", "修改登录密码");//修改登录密码
			}
			
		}
		
		moreopsMap.put("BlackWhilteList_Terminal", "黑白名单终端");//进入黑白名单终端管理
		// Server settings appear only for host use 1 outside deploy type 1, labelled by whether
		// net mode is 2. The version item's label depends on host use.
		if(lcaoConf.getHost_use() == 1 && lcaoConf.getCarpark_deploy_type() != 1) {
			moreopsMap.put("sys_version_upgrade", "系统版本");
			moreopsMap.put("modifylocalconfigServerIpPort", isWanClient?"云端通信秘钥设置":"服务器IP/端口设置");
		}else if(lcaoConf.getHost_use() == 1) {
			moreopsMap.put("sys_version_upgrade", "系统版本");
		}else {
			moreopsMap.put("sys_version_upgrade", "系统版本/在线升级");
		}

		// Call settings appear only with a call context that is not the not-supported kind.
		if(ServiceUtil.getServiceContext().getTRTCCloudContext()!=null && !(ServiceUtil.getServiceContext().getTRTCCloudContext() instanceof NotSupportedTRTCCloudContext)) {
			moreopsMap.put("set_accept_trtc_call", "车道呼叫接听设置");
		}
		// Plugin items use the prefixed command so doClick can route them back to the plugin.
		Collection<MainMoreItemUI> connectionUi = ServiceUtil.getServiceContext().getMainUIPluginManager().getMainMoreItemUIs();
		if(connectionUi!=null) {
			for(MainMoreItemUI ui : connectionUi) {
				moreopsMap.put("MAIN_MORE_UI:"+ui.getItemKey(), ui.getItemName());
			}
		}
		
		if(fullScreen) {
			moreopsMap.put("full_screen_option", "退出全屏显示");
		}else {
			moreopsMap.put("full_screen_option", "全屏显示");
		}
		if(hideChargeFeeDialog) {
			moreopsMap.put("hide_charge_dialog_option", "显示正常收费框");
		}else {
			moreopsMap.put("hide_charge_dialog_option", "隐藏正常收费框");
		}
		
		ApplicationService appSerivce = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		UserSession userSession = appSerivce.getUserSession();
		// The fee-visibility toggle is offered only to admin, labelled with the action opposite to
		// the current flag.
		if(userSession!=null && userSession.getUser()!=null && "admin".equals(userSession.getUser().getUser_code())) {
			if( ServiceUtil.isEnableNonAdminWatchFee()) {
				moreopsMap.put("CMD_enable_hide_fee_display", "禁止非管理员查看费用");
			}else{
				moreopsMap.put("CMD_enable_hide_fee_display", "允许非管理员查看费用");
			}
		}


		int itemFontSize = rootSize.height*12/768;
		Font itemFont =  new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,itemFontSize);
		
		int xindex = 0;
		// All items share one width measured on a fixed text, and a height of two font sizes plus
		// 3.
		int itemWidth = SwingUtil.getStringFontSize("   登录管理系统管理系统管理  ", itemFont).width;
		for(Map.Entry<String, String> entry : moreopsMap.entrySet()) {
			if(xindex >0 ) {
				moreOptionMenu.addSeparator();
			}
			String text = "   "+entry.getValue()+"   ";
			JMenuItem item = new JMenuItem(text);
			item.setActionCommand(entry.getKey());
			item.addActionListener(xActionListener);
			item.setFont(itemFont);
			item.setPreferredSize(new Dimension(itemWidth,2*itemFontSize+3));
			
			if("CMD_enable_hide_fee_display".equals(entry.getKey())) {
				enable_hide_fee_displayItem = item;
			}
			moreOptionMenu.add(item);
			xindex ++;
		}
		moreOptionMenuPoint = new Point(rb2X,rb2Y+rb2Height);

	}

	/**
	 * Sets the offset used by getConfirmDialogSize and by getConfirmDialogLocation when no line
	 * component is set.
	 */
	public  void setConfirmDialogAbsY(int y) {
		this.confirmDialogY = y;
	}

	/**
	 * The dialog spans from the centre-left area's x to the right edge of the right column, less 3
	 * pixels, and from confirmDialogY down to the bottom of the centre-left area. At 1280x768 the
	 * width is 1034 + 230 - 13 - 1 - 2 = 1248.
	 */
	public Dimension getConfirmDialogSize() {
		
		int w = centerRightPanel3XYConstraints.getX() + centerRightPanel3XYConstraints.getWidth() - centerLeftPanelXYConstraints.getX() - 1;
		int h = centerLeftPanelXYConstraints.getHeight() - confirmDialogY;
		return new Dimension(w-2,h);
	}

	/**
	 * Screen position for the confirm dialog: two pixels inside the centre-left area. y comes from
	 * the line component when set, otherwise from frame y plus the area offset plus
	 * confirmDialogY.
	 */
	public Point getConfirmDialogLocation() {
		
		int x = centerLeftPanel.getLocationOnScreen().x + 2;
		int y = this.confrimDialogLineComponent==null?(getY() + centerLeftPanelXYConstraints.getY()+ confirmDialogY):confrimDialogLineComponent.getLocationOnScreen().y;
		return new Point(x,y);
	}

	public Component getCenterLeftPanel() {
		return centerLeftPanel;
	}

	public XYConstraints getCenterLeftPanelXYConstraints() {
		return centerLeftPanelXYConstraints;
	}

	/**
	 * Rounded panel with a shaded border and corner size 16 at height 768.
	 */
	public JPanel createRoundPanel() {
		int roundSize = (int)Math.round(rootSize.getHeight()*16.0/768.0);
		return RoundPanel.createPanelWithShadeBorder(roundSize, new Color(216, 221,225), new Color(235, 238, 242),new Color(233, 238, 242));
	}

	/**
	 * Ensures only one rebuild is queued, even if the screen-size check fires on several ticks
	 * before the frame is replaced.
	 */
	private AtomicBoolean resizeInit = new AtomicBoolean(false);

	/**
	 * Starts the frame's live work once: a one-second timer, event listener registration, and
	 * loading of sessions already waiting for confirmation. The null check on timeRateHandler
	 * makes later calls do nothing until doWindowDisponse clears it.
	 */
	protected void doWindowOpened() {
		if(timeRateHandler==null){
			//每隔1秒刷新一次
			timeRateHandler=ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(new Runnable(){
				// Tick counter, reset to 0 if it ever wraps negative.
				volatile long counter=0;
				@Override
				public void run() {
					// Label and window work runs on the event thread; the counter logic below runs
					// on the scheduler thread.
					SwingUtil.invokeLater(new Runnable(){
						@Override
						public void run() {
							SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							if(timeLabel!=null&&CarparkMainFrame.this.isVisible()){
								timeLabel.setText(df.format(new Date()));// new Date()为获取当前系统时间
							}
							// A pay session is only kept on display while its event is still
							// queued, its session is valid and it is still in OPEN_DIALOG;
							// otherwise the display is cleared. The event stays in the queue on
							// every check.
							if(currentDisplayPaySessionId>0){
								ConfirmPassEvent event=null;
								synchronized (confirmEventList) {
									event=confirmEventList.get(currentDisplayPaySessionId);
								}
								if(event==null||(!event.getPassSession().isValid())
										||event.getPassSession().getSessionState()!=PassSession.SessionState.OPEN_DIALOG){
									displayPaySessionInfo(null);
								}
							}
							// A changed screen resolution rebuilds the whole frame through
							// reInitFrame.
							Dimension currentScreenSize=SwingUtil.getScreenSize();
							if(screenDimension==null){
								screenDimension=currentScreenSize;
							}else{
								if(currentScreenSize.width!=screenDimension.width||currentScreenSize.height!=screenDimension.height){
									reInitFrame();
								}
							}
						}
					});
					if(counter<0){
						counter=0;
					}
					// Cash refreshes on ticks 0, 60, 120 and so on. Network and picture refresh
					// runs when the incremented counter is a multiple of 5, that is every five
					// seconds from the fifth tick.
					boolean firstTrigger=(counter%60==0);
					counter++;
					if(firstTrigger){
						refreshTotalDutyCash();
					}
					if((counter%5)==0){//每5秒钟刷新一次
						 setRereshInfo();
					}
				}
			}, 1,1, TimeUnit.SECONDS);
			// Events arrive from this point on; sessions already waiting are collected next.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(this);
			// Sessions are shown oldest first, by creation time.
			final PriorityQueue<PassSession> sessionQueue=new PriorityQueue<PassSession>(16, new Comparator<PassSession>(){
				//按顺序排序,先到的先显示
				@Override
				public int compare(PassSession session1, PassSession session2) {
					return Long.compare(session1.getCreatedTimeMills(), session2.getCreatedTimeMills());
				}
			});
			Enumeration<PassChannel> chs=ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
			if(chs!=null){
				while(chs.hasMoreElements()){
					 PassChannel c=chs.nextElement();
					 Collection<PassSession> sessions=c.getSessions();
					 if(sessions==null||sessions.isEmpty()){
						 continue ;
					 }
					 for(PassSession s:sessions){
						 if(s.getSessionState()==PassSession.SessionState.OPEN_DIALOG){
							 sessionQueue.offer(s);
						 }
					 }
				}
			}
			if(!sessionQueue.isEmpty()){
				PassSession passSession=null;
				List<PassSession> hideList=null;
				while((passSession=sessionQueue.poll())!=null){
					try {
						if(passSession.getSessionState()==PassSession.SessionState.OPEN_DIALOG){
							// In hide mode, normal-pay sessions go into the cache instead, and the
							// newest of them is shown in the pay labels.
							if((hideChargeFeeDialog)&&isNormalPlatePay(passSession)){
								if(hideList==null){
									hideList=new LinkedList<PassSession>();
								}
								hideList.add(passSession);
							}else{
								addToConfirmDilog(new ConfirmPassEvent(passSession.getPassChannel(), passSession));
							}
						}
					} catch (Exception e1) {
						GuiLog.getLog().warn("", e1);
					}
				}
				if(hideList!=null&&(!hideList.isEmpty())){
					PassSession displaySession=null;
					for(PassSession hideSession:hideList){
						synchronized (confirmEventList) {
							confirmEventList.put(hideSession.getSessionId(), new ConfirmPassEvent(hideSession.getPassChannel(), hideSession));
						}
						if(!hideSession.containsSessionStateChangeListener(confirmListStateListenr)){
							hideSession.addSessionStateChangeListener(confirmListStateListenr);
						}
						displaySession=hideSession;
					}
					displayPaySessionInfo(displaySession);
				}
			}
		}
	}

	/**
	 * Replaces the frame with a new one. On the work pool it stops camera playback and waits for
	 * the stops. Then, on the event thread, it tears this frame down with closeSession false,
	 * disposes it, and shows a new frame through the starter with a null size.
	 */
	private void reInitFrame(){
		if(resizeInit.compareAndSet(false, true)){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				@Override
				public void run() {
					do{
						try {
							Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
							List<OperationFuture<Integer>> futures=new LinkedList<OperationFuture<Integer>>();
							if(eqs!=null&&(!eqs.isEmpty())){
								for(Equipment eq:eqs){
									Object obj=eq.getEquipmentAction();
									if(obj!=null&&(obj instanceof CameraAction)){
										final CameraAction action=(CameraAction)obj;
										Long playingComponentId=action.getPlayingComponentID();
										if(playingComponentId!=null){
											final OperationFuture<Integer> stopFuture=action.stopPlay(null);
											// Only stops from cameras that report working properly
											// are awaited, up to 3 seconds each; failures and
											// timeouts are ignored.
											if(action.isWorkingProperly()){
												futures.add(stopFuture);
											}
										}
									}
								}
							}
							if(futures!=null&&(!futures.isEmpty())){
								for(OperationFuture<Integer> future:futures){
									try {
										future.get(3, TimeUnit.SECONDS);
									} catch (Exception e) {
									}
								}
							}
						} catch (Exception ex) { } 
					}while(false);
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							// doWindowDisponse runs here with false; the doWindowDisponse(true)
							// inside dispose then returns at once because doDisponsed is already
							// set.
							CarparkMainFrame.this.doWindowDisponse(false);
							CarparkMainFrame.this.dispose();
							CarparkMainFrame.showWindow(null, null,CarparkMainFrame.this.realExitSystem);
						}
					});
				}});
		}
	}

	public int getConfirmDialogLineX() {
		return confirmDialogLineX;
	}

	public void setConfirmDialogLineX(int confirmDialogLineX) {
		this.confirmDialogLineX = confirmDialogLineX;
	}

	/**
	 * Logs out once. Confirm dialogs still open are resolved on the work pool first, then doExit0
	 * continues.
	 */
	private void doExit(){
		if(exiting.compareAndSet(false, true)){
			// Sessions registered in the confirm dialog are resolved by their channel's timeout
			// rule, the same rule the logout warning describes.
			List<PassSession> passSessionlist=MainPassConfirmDialog.getAllRegPassPassSession();
			if(passSessionlist!=null&&(!passSessionlist.isEmpty())){
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try{
							PassFilter saveFilter=ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter();
							for(PassSession session:passSessionlist){
								try{
									try{
										// Channels with timeout auto pass save the pass through
										// the save filter and end as CAR_LEFT. The others are
										// marked EXIT_CANCEL and CANCELED, and their cancel record
										// is saved when the channel has no LAN manage host state.
										if(session.getPassChannel().getTimeoutAutoPassOk()){
											if(saveFilter!=null){
												saveFilter.doFilter(session);
											}
											session.setSessionState(PassSession.SessionState.CAR_LEFT);
										}else{
											session.setAttribute("EXIT_CANCEL",Boolean.TRUE);
											session.setSessionState(PassSession.SessionState.CANCELED);
											if((session.getOpenDialogCacnelRecord()!=null)){
												if(session.getPassChannel().getLanConnectManageHostState()==null){
													session.doSaveCancelPassRecrodIfExist(true, false);
												}
											}
										}
									}catch (Exception ex) {
										ServiceLog.getLog().warn("保存数据异常", ex);
									}
									finally{
										// Whether saving worked or not, the dialog is closed
										// through the callback and the session invalidated.
										ConfirmPassDialogCallback callback=ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
										if(callback!=null){
											callback.doClosePassDialog(session);
										}
									}
								}catch(Exception ex){
									ServiceLog.getLog().warn(ex.getMessage(), ex);
								}finally{
									try{
										session.getPassChannel().invalidateSession(session);
									}catch(Exception ex){
									}
								}
							}
						}finally{
							// doExit0 runs even if resolving the sessions threw; on this path
							// exiting is not reset.
							doExit0();
						}
					}
				});
			}else{
				try{
					doExit0();
				}
				finally{
					// With nothing to resolve, the flag is cleared as soon as doExit0 has queued
					// or run the exit.
					exiting.set(false);
				}
			}
		}
	}

	/**
	 * Stops playback on every CameraAction that has a playing component, and waits up to 3 seconds
	 * for each stop from a working camera. Every error is ignored.
	 */
	private void doClosePlayAllCamera(){
		try {
			Collection<Equipment> eqs=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
			List<OperationFuture<Integer>> futures=new LinkedList<OperationFuture<Integer>>();
			if(eqs!=null&&(!eqs.isEmpty())){
				for(Equipment eq:eqs){
					Object obj=eq.getEquipmentAction();
					if(obj!=null&&(obj instanceof CameraAction)){
						final CameraAction action=(CameraAction)obj;
						Long playingComponentId=action.getPlayingComponentID();
						if(playingComponentId!=null){
							final OperationFuture<Integer> stopFuture=action.stopPlay(null);
							if(action.isWorkingProperly()){
								futures.add(stopFuture);
							}
						}
					}
				}
			}
			if(futures!=null&&(!futures.isEmpty())){
				for(OperationFuture<Integer> future:futures){
					try {
						future.get(3, TimeUnit.SECONDS);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception ex) { } 
	}

	/**
	 * Moves exit work off the event thread; from any other thread it runs directly.
	 */
	private void doExit0(){
		if(SwingUtilities.isEventDispatchThread()){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				@Override
				public void run() {
					doExit01();
				}
			});
		}else{
			doExit01();
		}
	}

	/**
	 * Stops camera playback, sets the current duty record's state to 1 in the database, then
	 * finishes on the event thread in doExit2. If that update throws, an alert appears whose only
	 * button ends the process.
	 */
	private void doExit01(){
		do{
			doClosePlayAllCamera();//先停止播放
			try {
				ApplicationService appSerivce = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				UserSession userSession=appSerivce.getUserSession();
				if(userSession!=null&&userSession.getDutyNumber()!=null){
					CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					CommonParam uparam = new CommonParam(commonDaoService.getTableName(CarparkDutyNumber.class));
					uparam.addEQ("id",userSession.getDutyNumber().getId());
					uparam.addUpdate("state",1);
					commonDaoService.update(uparam);
				}
				SwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						doExit2();
					}
				});
				break;
			}catch (final Throwable ex) {
				ServiceLog.getLog().error("保存用户退出状态失败！",ex);
				SwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							ServiceLog.getLog().warn("登出异常", ex);
						}finally{
							MacOptionDialog.showAlertDialog(CarparkMainFrame.this, "注销异常", "注销异常，点击关闭将直接退出系统", new Runnable(){
								@Override
								public void run() {
									System.exit(0);
								}}, "关闭");
						}
					}
				});
				break;
			}
		}while(false);
	}

	/**
	 * Tears down the window, clears the user session and restarts the GUI activator with
	 * realExitSystem before disposing. Any failure shows the same exit-only alert as doExit01.
	 */
	private void doExit2(){
		do{
			try {
				doWindowDisponse(true);
				ApplicationService appSerivce = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				appSerivce.setUserSession(null);
				ServiceUtil.getServiceContext().getGuiActivator().doStart(ServiceUtil.getServiceContext(), null,realExitSystem);
				dispose();
				break;
			}catch (final Exception ex) {
				try {
					ServiceLog.getLog().warn("登出异常", ex);
				}finally{
					MacOptionDialog.showAlertDialog(CarparkMainFrame.this, "注销异常", "注销异常，点击关闭将直接退出系统", new Runnable(){
						@Override
						public void run() {
							System.exit(0);
						}}, "关闭");
				}
			}
		}while(false);
	}

	/**
	 * Runs once, guarded by doDisponsed. It cancels the timer, notifies the layer panels, closes
	 * tip dialogs, hangs up an active call, unregisters from events, and closes every dialog this
	 * frame may have opened, including plugin and bottom-button windows.
	 */
	protected void doWindowDisponse(boolean closeSession){
		if(this.doDisponsed){
			return;
		}
		this.doDisponsed=true;
		if(timeRateHandler!=null){
			timeRateHandler.cancel(true);
			timeRateHandler=null;
		}
		if(layerPanelMap!=null){
			for(CarparkMainLayerPanel p:layerPanelMap.values()){
				p.onMainWindowDispose();
			}
		}
		if(mainMessgePopManager!=null){
			mainMessgePopManager.closeAllDialog();
		}
		// An active call is hung up on the work pool, where the call state is checked again.
		if(ServiceUtil.getServiceContext().getTRTCCloudContext()!=null
				&&ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager()!=null
				&&ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager().isCalling()){
			try {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						if(ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager().isCalling()){
							ServiceUtil.getServiceContext().getTRTCCloudContext().getTRTCCallManager().hangUp();
						}
					}
				});
			} catch (Exception e) {
			}
		}
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
		SpaceSettingDialog.colseIfShow();
		ChangeShiftsDialog.colseIfShow();
		DutyChargeSearchDialog.colseIfShow();
		RegisterPassportSearchDialog.colseIfShow();
		MainRecordSearchDialog.colseIfShow();
		SetVolumeDialog.colseIfShow();
		ModifyPasswordDialog.closeIfShow();
		SetRemainSpaceDialog.closeIfShow();
		ModifyServerHostPortDialog.closeIfShow();
		// closeSession is passed to the confirm dialog's closeAllDialog: reInitFrame passes false
		// and logout passes true.
		MainPassConfirmDialog.closeAllDialog(closeSession);
		TrtcConfigSettingDialog.closeIfShow();
		Collection<MainMoreItemUI> mainMoreItemUIList=ServiceUtil.getServiceContext().getMainUIPluginManager().getMainMoreItemUIs();
		if(mainMoreItemUIList!=null){
			for(MainMoreItemUI ui:mainMoreItemUIList){
				ui.onWindowClose(this);
			}
		}
		Collection<BottomButtonDefine.BottomButton> buttons=ServiceUtil.getServiceContext().getBottomButtonDefine().getBottomButtons();
		if(buttons!=null){
			for(BottomButtonDefine.BottomButton button:buttons){
				button.oncarparkMainFrameDisponse();
			}
		}
		if(mainVersionDialog!=null&&mainVersionDialog.isVisible()){
			mainVersionDialog.dispose();
		}
		if(this.upgradeAlertDialog!=null&&upgradeAlertDialog.isVisible()){
			upgradeAlertDialog.dispose();
		}
		if(this.blackWhilteListTerminalDialog!=null&&blackWhilteListTerminalDialog.isVisible()){
			blackWhilteListTerminalDialog.dispose();
		}
	}

	/**
	 * Clears the confirm callback, stops GUI callbacks, and runs doWindowDisponse, which does
	 * nothing if teardown already happened. Then it drops every cached confirm event and detaches
	 * its listener. The frame itself is disposed in finally, even if an earlier step throws.
	 */
	@Override
	public void dispose() {
		try{
			ServiceUtil.getServiceContext().setConfirmPassDialogCallback(null);
			ServiceUtil.getServiceContext().getGuiActivator().removeGuiListener(this);
			doWindowDisponse(true);
			List<ConfirmPassEvent> list=null;
			// Entries are removed under the lock and their listeners detached afterwards, outside
			// it.
			synchronized (confirmEventList) {
				if(!confirmEventList.isEmpty()){
					list=new LinkedList<ConfirmPassEvent>();
					for(Iterator<Map.Entry<Long, ConfirmPassEvent>> it=confirmEventList.entrySet().iterator();it.hasNext();){
						list.add(it.next().getValue());
						it.remove();
					}
				}
			}
			if(list!=null&&(!list.isEmpty())){
				for(ConfirmPassEvent event:list){
					if(event!=null&&event.getPassSession()!=null){
						event.getPassSession().removeSessionStateChangeListener(confirmListStateListenr);
					}
				}
			}
		}
		finally{
			super.dispose();
		}
	}

	/**
	 * Creation is handed to the event thread through CarparkMainFrameStarter; reInitFrame passes a
	 * null size.
	 */
	public static void showWindow(Dimension size,final WindowListener windowListener,final boolean realExitSystem){
		SwingUtil.invokeLater(new CarparkMainFrameStarter(size, realExitSystem, windowListener));
	}

	/**
	 * Creates a layer panel through its no-argument constructor, wrapping any failure in a
	 * RuntimeException. The panel is sized to the centre-left area, added at the given index, and
	 * registered in layerPanelMap under the given name.
	 */
	private CarparkMainLayerPanel initLayerPanel(Class<? extends CarparkMainLayerPanel> layerClass,int addIndex,String name){
		CarparkMainLayerPanel panel=null;
		try{
			panel=layerClass.newInstance();
		}catch(Exception ex){
			throw new RuntimeException(ex.getMessage(),ex);
		}
		Component component=panel.getLayerComponent();
		component.setBackground(rootPanel.getBackground());
		Dimension size=new Dimension(centerLeftPanelXYConstraints.getWidth(), centerLeftPanelXYConstraints.getHeight());
		panel.init(size, this);
		component.setBounds(0, 0, this.centerLeftPanelXYConstraints.getWidth(), this.centerLeftPanelXYConstraints.getHeight());
		centerLeftPanel.add(component,addIndex);
		layerPanelMap.put(name, panel);
		return panel;
	}

	/**
	 * Top bar tab. Selected, it shows a filled background, an underline and coloured text;
	 * unselected, it is transparent with white text and a hand cursor. Hover shows the underline
	 * on unselected tabs, and a click switches the visible layer panel.
	 */
	private class TopButton extends JPanel implements
			MouseListener {

			private JLabel textLabel;
			private JLabel lineLabel;

			private Color selectBgColor;
			private Color selectLineColor;
			private Color notSelectFontColor;
			private int buttonIndex;
			private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
			private Cursor dfaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			private String panelName;
		
			public TopButton(Color cb, Color cl,Color nf, int bi,String name) {
				super();
				setLayout(new XYLayout());
				selectBgColor = cb;
				selectLineColor = cl;
				notSelectFontColor = nf;
				buttonIndex = bi;
				panelName=name;
			}

			/**
			 * The underline is lineIndent wide and centred at the bottom; both sizes are clamped
			 * to the button size. The text label fills the rest, one pixel inside, and carries the
			 * mouse listener.
			 */
			private void init(Dimension size, int lineIndent, int lineHeight,
					String text) {

				if (lineIndent > size.width) {
					lineIndent = size.width;
				}
				if (lineHeight > size.height) {
					lineHeight = size.height;
				}
				// 实例化线条Label
				lineLabel = new JLabel();

				int x2 = (size.width - lineIndent) / 2;
				int y2 = size.height - lineHeight;
				add(lineLabel, new XYConstraints(x2, y2, lineIndent, lineHeight));
				if (selectLineColor != null) {
					lineLabel.setBackground(selectLineColor);
				}
				// 实例化文字Label
				textLabel = new JLabel(text);
				textLabel.setHorizontalAlignment(SwingConstants.CENTER);
				textLabel.setForeground(notSelectFontColor);
				int x3 = 1;
				int y3 = 1;
				int w3 = size.width - 2;
				int h3 = size.height - lineHeight - 1;
				add(textLabel, new XYConstraints(x3, y3, w3, h3));
				textLabel.addMouseListener(this);
			}

			public void onSelect() {
				Color c = getBackground();
				// Colours and cursors are compared by reference and set only when they differ.
				if ((c == null || c != selectBgColor)) {
					this.setBackground(selectBgColor);
				}
				boolean ret = this.isOpaque();
				if (!ret) {
					this.setOpaque(true);
				}
				ret = this.lineLabel.isOpaque();
				if (!ret) {
					this.lineLabel.setOpaque(true);
				}
				c = lineLabel.getBackground();
				if (c == null || c != selectLineColor) {
					this.lineLabel.setBackground(selectLineColor);
				}
				c = textLabel.getForeground();
				if (c == null || c != selectLineColor) {
					textLabel.setForeground(selectLineColor);
				}
				Cursor cursor = textLabel.getCursor();
				if (cursor == null || cursor != dfaultCursor) {
					textLabel.setCursor(dfaultCursor);
				}
			}

			/**
			 * Makes the button and its underline transparent with no background, so the bar colour
			 * shows through.
			 */
			public void onDisSelect() {
				boolean ret = this.isOpaque();
				if (ret) {
					this.setOpaque(false);
				}
				if (this.getBackground() != null)
					this.setBackground(null);

				ret = this.lineLabel.isOpaque();
				if (ret) {
					this.lineLabel.setOpaque(false);
				}
				if (this.lineLabel.getBackground() != null)
					this.lineLabel.setBackground(null);

				Color c = textLabel.getForeground();
				if (c == null || c != notSelectFontColor) {
					textLabel.setForeground(notSelectFontColor);
				}
				Cursor cursor = textLabel.getCursor();
				if (cursor == null || cursor != handCursor) {
					textLabel.setCursor(handCursor);
				}
			}

			/**
			 * Hover draws the underline only on unselected tabs; onMoveOut removes it by
			 * deselecting again.
			 */
			public void onMoveOn() {
				if (selectedToButtonIndex != buttonIndex) {
					boolean ret = this.lineLabel.isOpaque();
					if (!ret) {
						this.lineLabel.setOpaque(true);
					}
					Color c = this.lineLabel.getBackground();
					if (c == null || c != selectLineColor) {
						this.lineLabel.setBackground(selectLineColor);
					}
				}
			}

			public void onMoveOut() {
				if (selectedToButtonIndex != buttonIndex) {
					this.onDisSelect();
				}
			}

			/**
			 * Switches layers. The new index is stored first, then the old tab is deselected and
			 * its panel's disSelected is called. In finally, this tab is always selected, its
			 * panel's doSelect is called and the panel moved to the front. Clicking the selected
			 * tab does nothing.
			 */
			public void mouseClicked0() {
				if (selectedToButtonIndex != buttonIndex) {

					CarparkMainLayerPanel oldpanel=null;
					try {
						int oldSelect = selectedToButtonIndex;
						selectedToButtonIndex = buttonIndex;
						// 更新上次选择
						for (TopButton b : topCenterButtons) {
							if (oldSelect == b.buttonIndex) {
								b.onDisSelect();
								CarparkMainLayerPanel mainLayerPane= layerPanelMap.get(b.panelName);
								if(mainLayerPane!=null){
									try
									{
										oldpanel=mainLayerPane;
										mainLayerPane.disSelected();
									} catch (Exception ex)
									{
										GuiLog.getLog().warn("",ex);
									}
								}break;
							}
						}
					} catch (Exception ex)
					{
						GuiLog.getLog().warn("",ex);
					}
					finally{
						onSelect();
	
						CarparkMainLayerPanel mainLayerPane= layerPanelMap.get(panelName);
	
						if(mainLayerPane!=null){
							try
							{
								mainLayerPane.doSelect();
							} catch (Exception ex)
							{
								GuiLog.getLog().warn("",ex);
							}
							centerLeftPanel.moveToFront(mainLayerPane.getLayerComponent());
						}
					}
				}
				
			}

			public void mouseClicked(MouseEvent e) {
				mouseClicked0();
			}

			public void mousePressed(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {
				onMoveOn();
			}

			public void mouseExited(MouseEvent e) {
				onMoveOut();
			}
		
			private static final long serialVersionUID = 1L;
		}

	/**
	 * Selects a tab by index as if it were clicked; an unknown index or the current one does
	 * nothing.
	 */
	private void doSelectTopButton(int buttonIndex)
	{
		if (selectedToButtonIndex != buttonIndex)
		{
			List<TopButton> list = topCenterButtons;
			if(list!=null && !list.isEmpty()){
				for (TopButton b : list){
					if(b.buttonIndex==buttonIndex){
						b.mouseClicked0();
						break;
					}
				}
			}
			
		}
		
	}

	/**
	 * 圆角按钮面板,鼠标移入移出时切换背景、字体颜色和边框
	 */
			public static class RoundPanelButton extends JPanel {

			private static final long serialVersionUID = 1L;

			/**
			 * Corner sizes for the clip in paint. cmd is the command doClick runs. The move-on and
			 * move-out colours and borders are applied on hover and skipped when null.
			 */
			private int arcW;
			private int arcH;
			private JLabel textLabel,textLabel2;
			private String cmd;
			private Color moveOnBgColor, moveOutBgColor,moveOnFontColor, moveOutFontColor;
			private Border moveOnBorder, moveOutBorder;

			/**
			 * Applies the hover colours and border where they are set and differ, and repaints the
			 * parent only if something changed.
			 */
			public void onMoveOn() {
				boolean changed = false;
				if (moveOnBgColor != null) {

					Color c = getBackground();
					if (c == null || !c.equals(moveOnBgColor)) {
						this.setBackground(moveOnBgColor);
						changed = true;
					}
				}
				if (moveOnFontColor != null) {
					if(textLabel !=null){
					Color c = textLabel.getForeground();
					if (c == null || !c.equals(moveOnFontColor)) {
						textLabel.setForeground(moveOnFontColor);
						changed = true;
					}
					}
					if(textLabel2 !=null){
					Color c = textLabel2.getForeground();
					if (c == null || !c.equals(moveOnFontColor)) {
						textLabel2.setForeground(moveOnFontColor);
						changed = true;
					}
					}
				}
				if (moveOnBorder != null) {
					Border b = getBorder();
					if (b == null || !b.equals(moveOnBorder)) {
						setBorder(moveOnBorder);
						changed = true;
					}
				}
				if (changed)
					if (this.getParent() != null)
						this.getParent().repaint();
			}

			/**
			 * Restores the normal colours and border, following the same change check as onMoveOn.
			 */
			public void onMoveOut() {
				boolean changed = false;
				if (moveOutBgColor != null) {
					Color c = getBackground();
					if (c == null || !c.equals(moveOutBgColor)) {
						this.setBackground(moveOutBgColor);
						changed = true;
					}
				}
				if (moveOutFontColor != null) {
					if(textLabel !=null){
					Color c = textLabel.getForeground();
					if (c == null || !c.equals(moveOutFontColor)) {
						textLabel.setForeground(moveOutFontColor);
						changed = true;
					}
					}
					if(textLabel2 !=null){
					Color c = textLabel2.getForeground();
					if (c == null || !c.equals(moveOutFontColor)) {
						textLabel2.setForeground(moveOutFontColor);
						changed = true;
					}
					}
				}
				if (moveOutBorder != null) {
					Border b = getBorder();
					if (b == null || !b.equals(moveOutBorder)) {
						setBorder(moveOutBorder);
						changed = true;
					}
				}
				if (changed)
					if (this.getParent() != null)
						this.getParent().repaint();
			}

			/**
			 * Single centred text label filling the button.
			 */
			public RoundPanelButton(int arcW, int arcH) {

				this.arcW = arcW;
				this.arcH = arcH;

				textLabel = new JLabel();
				textLabel.setHorizontalAlignment(SwingConstants.CENTER);
				this.setLayout(new BorderLayout());
				this.add(textLabel, BorderLayout.CENTER);

			}
			
			/**
			 * Two stacked labels in a two-row grid: the first aligned to its bottom and the second
			 * to its top, so the lines meet in the middle. The int argument only selects this
			 * form.
			 */
			public RoundPanelButton(int arcW, int arcH,int x) {
				

				this.arcW = arcW;
				this.arcH = arcH;

				textLabel = new JLabel();
				textLabel.setHorizontalAlignment(SwingConstants.CENTER);
				textLabel.setVerticalAlignment(SwingConstants.BOTTOM);
				textLabel2= new JLabel();
				textLabel2.setHorizontalAlignment(SwingConstants.CENTER);
				textLabel2.setVerticalAlignment(SwingConstants.TOP);
				this.setLayout(new GridLayout(2,1));
				this.add(textLabel);
				this.add(textLabel2);

			}

			public JLabel getTextLabel() {
				return textLabel;
			}

			/**
			 * Clips painting to a rounded rectangle of the button's size, with antialiasing when a
			 * Graphics2D is given.
			 */
			public void paint(Graphics g) {
				if (g instanceof Graphics2D) {
					Graphics2D g2d = (Graphics2D) g;
					// 消除java.awt.Graphics2D画图时图形的锯齿
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
				}
				RoundRectangle2D shape = new RoundRectangle2D.Double(0, 0, getWidth(),
						getHeight(), arcW, arcH);
				g.setClip(shape);
				super.paint(g);

			}

			public String getCmd() {
				return cmd;
			}

			public void setCmd(String cmd) {
				this.cmd = cmd;
			}

			public int getArcW() {
				return arcW;
			}

			public void setArcW(int arcW) {
				this.arcW = arcW;
			}

			public int getArcH() {
				return arcH;
			}

			public void setArcH(int arcH) {
				this.arcH = arcH;
			}

			public JLabel getTextLabel2() {
				return textLabel2;
			}

			public void setTextLabel2(JLabel textLabel2) {
				this.textLabel2 = textLabel2;
			}

			public Color getMoveOnBgColor() {
				return moveOnBgColor;
			}

			public void setMoveOnBgColor(Color moveOnBgColor) {
				this.moveOnBgColor = moveOnBgColor;
			}

			public Color getMoveOutBgColor() {
				return moveOutBgColor;
			}

			public void setMoveOutBgColor(Color moveOutBgColor) {
				this.moveOutBgColor = moveOutBgColor;
			}

			public Color getMoveOnFontColor() {
				return moveOnFontColor;
			}

			public void setMoveOnFontColor(Color moveOnFontColor) {
				this.moveOnFontColor = moveOnFontColor;
			}

			public Color getMoveOutFontColor() {
				return moveOutFontColor;
			}

			public void setMoveOutFontColor(Color moveOutFontColor) {
				this.moveOutFontColor = moveOutFontColor;
			}

			public Border getMoveOnBorder() {
				return moveOnBorder;
			}

			public void setMoveOnBorder(Border moveOnBorder) {
				this.moveOnBorder = moveOnBorder;
			}

			public Border getMoveOutBorder() {
				return moveOutBorder;
			}

			public void setMoveOutBorder(Border moveOutBorder) {
				this.moveOutBorder = moveOutBorder;
			}

			public void setTextLabel(JLabel textLabel) {
				this.textLabel = textLabel;
			}

		}

	/**
	 * Fixed list of event ids this listener declares interest in; handleEvent also matches 6140
	 * directly.
	 */
	@Override
	public int[] getIntestEventId()
	{
		return new int[]{1532, 3068, 3324, 764, 5116, 5884, 6140, 8700};
	}

	/**
	 * Turns a ConfirmPassEvent into a MainConfirmEvent for the shared confirm dialog. Sessions no
	 * longer in OPEN_DIALOG are ignored. Sessions without a channel, a read event, or a known
	 * channel area are cancelled, two of these cases with a tip.
	 */
	private void addToConfirmDilog(ConfirmPassEvent e){
		if(e.getPassSession().getSessionState()!=PassSession.SessionState.OPEN_DIALOG){
			return;
		}
		if(e.getPassSession().getPassChannel()==null){
			e.getPassSession().setSessionState(PassSession.SessionState.CANCELED);
			mainMessgePopManager.showTip(4, "缺少放行通道,放行失败!", 8000l);
			return;
		}
		if(e.getPassSession().getReadPassportNumberEvent()==null){
			e.getPassSession().setSessionState(PassSession.SessionState.CANCELED);
			return;
		}
		boolean force=false;
		String passPlate=null;
		// Manual triggers are forced. Their placeholder plate is replaced by the channel name, and
		// an empty plate is replaced the same way for other triggers.
		if(e.getPassSession().getReadPassportNumberEvent()!=null && e.getPassSession().getReadPassportNumberEvent().isManualTrigger()){
			force=true;
			passPlate=e.getPassSession().getPassPlate();
			if("请输入车牌".equals(passPlate)){
				passPlate=e.getPassSession().getPassChannel().getChannel().getChannel_name();
			}
		}else{
			force=false;
			passPlate=e.getPassSession().getPassPlate();
			if(passPlate==null||passPlate.length()<=0){
				passPlate=e.getPassSession().getPassChannel().getChannel().getChannel_name();
			}
		}
		// The channel area comes from the session attribute, or failing that from the cache by
		// channel number.
		ChannelArea channelArea= (ChannelArea) e.getPassSession().getAttribute("channelArea") ;
		if(channelArea==null){
		    channelArea=(ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().
				getChannelAreas().get( e.getPassSession().getPassChannel().getChannelNo());
		}
		if(channelArea==null){
			e.getPassSession().setSessionState(PassSession.SessionState.CANCELED);
			mainMessgePopManager.showTip(4, e.getPassSession().getPassChannel().getChannel().getChannel_name()+",未知同行区域,放行失败!", 8000l);
			return;
		}
		//需要注意出口通道的出口区域必须填写，缺少同行区域即无法增加
		Class<? extends MainPassConfirmPanel> comClass;
	    // Channels with exit areas use the exit panel class. The others use the enter class,
	    // switched to the arrearage panel only when the default enter class is in use and the
	    // CARPARK_ENTER_COLLECTION_FEE strategy is "1".
	    if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
	    	comClass=exitConfirmPanelClass;
	    }else{
	    	comClass=enterConfirmPanelClass;
	    	//根据策略选择包含缴费的插卡放行窗体
	    	if(comClass.equals(PassEnterConfrmPanel.class) && "1".equals(ServiceUtil.getServiceContext().getDBConfigCache().
	    			getCarparkStrategyValue("CARPARK_ENTER_COLLECTION_FEE"))){
	    		comClass=PassEnterArrearageConfrmPanel.class;
	    	}
	    }
		
		// The session id, as a string, serves as the event's key in the dialog.
		MainConfirmEvent ev=new MainConfirmEvent(passPlate, String.valueOf(e.getPassSession().getSessionId()), this, comClass,e.getPassSession(),force);
		MainPassConfirmDialog.addConfirmEvent(ev,this);
	}

    /**
     * Routes parking events. Information tips go to the message manager. Id 6140 schedules a
     * single exit. Forced upgrades show or refresh a countdown alert. Pass records may refresh
     * cash. Space refreshes update the labels. Confirm events go to the dialog or the cache.
     * Self-pay results finish or redisplay a confirm. Accepted calls open the call dialog.
     */
    @Override
    public void handleEvent(CarparkEvent<?> event) throws Exception {
        if(event instanceof InformationEvent) {
            InformationEvent e = (InformationEvent) event;
            if(mainMessgePopManager != null) {
                int tipMills = e.getTipTimeMills();
                // A tip time of zero or less means the default of 8000 ms.
                if(tipMills <= 0) tipMills = 8000;//默认显示8秒钟
                mainMessgePopManager.showTip(e.getTipType(), e.getMessage(), tipMills);
            }
        } else if (event.getEventId() == 6140) {
            //执行自动退出
            if(this.autoLogout.compareAndSet(false, true)) {
                //30秒后执行退出应用
                ServiceUtil.getServiceContext().delay(new JobTask() {

                    @Override
                    protected void doRun() throws Exception {
                        // The exit runs on the event thread 30 seconds after the first such event.
                        SwingUtil.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                doExit();
                            }});
                    }}, 30, TimeUnit.SECONDS);
            }
        } else if(event instanceof ForceUpgradeEvent) {
            final ForceUpgradeEvent e = (ForceUpgradeEvent) event;

            // 显示重启确认框
            String msg = "系统软件需要升级到新版本："+e.getUpgradeVersion()+"\n，这将会重启软件。\n系统将在"+e.getRemainAutoRunSec()+"秒后自动更新并重启...";
            final OperationFutureHandler<Boolean> doRestart = e.getDoUpgradeHandler();

            SwingUtil.invokeLater(new Runnable() {

                @Override
                public void run() {

                    // Nothing is shown once the handler has a result. A visible alert only gets
                    // the new text; otherwise a new alert appears whose button sets the result to
                    // true.
                    if(doRestart.getResult() == null) {
                        if(upgradeAlertDialog != null && upgradeAlertDialog.isVisible()) {
                            //直接更新
                            upgradeAlertDialog.getContentArea().setText(msg);
                        } else {
                            //显示弹出提示框
                            upgradeAlertDialog = MacOptionDialog.showAlertDialog(rootPanel,
                                    "软件更新提醒", msg, new Runnable() {

                                        @Override
                                        public void run() {
                                            doRestart.setResult(true);
                                        }}, "重启更新", null, false);
                        }
                    }
                }});

        } else if(event instanceof LocalPassRecordEvent) {
            // Cash is refreshed when the record has a positive cash payment, or for every record
            // when the supportenterpay system property is "1".
            LocalPassRecordEvent local = (LocalPassRecordEvent) event;
            if(local.getLocalPassRecord() != null && local.getLocalPassRecord().getCash_pay() != null && local.getLocalPassRecord().getCash_pay().doubleValue() > 0) {
                //现金支付刷新
                refreshTotalDutyCash();
            } else {
                String supportEnterPay = System.getProperty("monitor.panel.supportenterpay");
                if(supportEnterPay != null && "1".equals(supportEnterPay)) {
                    //停入的时候刷新
                    refreshTotalDutyCash();
                }
            }
        } else if(event instanceof ParkingSpaceRefreshEvent) {
            //刷新停车场车位信息
            rereshParkingSpaceInfo(((ParkingSpaceRefreshEvent)event).getSource());
        } else if(event instanceof ConfirmPassEvent) {
            // Checks run on the calling thread. A missing channel or read event cancels the
            // session, and a session no longer in OPEN_DIALOG is ignored.
            final ConfirmPassEvent e = (ConfirmPassEvent) event;

            if(e.getPassSession() == null) return;
            if(e.getPassSession().getPassChannel() == null) {
                e.getPassSession().setSessionState(SessionState.CANCELED);
                mainMessgePopManager.showTip(4, "缺少放行通道,放行失败!", 8000);
                return;
            }
            if(e.getPassSession().getReadPassportNumberEvent() == null) {
                e.getPassSession().setSessionState(SessionState.CANCELED);
                return;
            }
            if(e.getPassSession().getSessionState() != SessionState.OPEN_DIALOG) return;

            SwingUtil.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // Events queued before teardown are dropped.
                    if(doDisponsed) return;

                    if(CarparkMainFrame.this.getState() == java.awt.Frame.ICONIFIED) {
                        //如果窗体缩小到任务栏，放行确认界面缓存到list里面
                        synchronized(confirmEventList) {
                            confirmEventList.put(e.getPassSession().getSessionId(), e);
                        }

                        if(!e.getPassSession().containsSessionStateChangeListener(confirmListStateListenr)) {
                            e.getPassSession().addSessionStateChangeListener(confirmListStateListenr);
                        }
                    } else if(hideChargeFeeDialog && isNormalPlatePay(e.getPassSession())) {
                        //隐藏收费窗口模式，缓存确认事件
                        synchronized(confirmEventList) {
                            confirmEventList.put(e.getPassSession().getSessionId(), e);
                        }
                        if(!e.getPassSession().containsSessionStateChangeListener(confirmListStateListenr)) {
                            e.getPassSession().addSessionStateChangeListener(confirmListStateListenr);
                        }
                        //显示支付信息
                        displayPaySessionInfo(e.getPassSession());
                    } else {
                        addToConfirmDilog(e);
                    }
                }});
        } else if(event instanceof SelfPaySuccessEvent) {
            final SelfPaySuccessEvent ev = (SelfPaySuccessEvent) event;
            // Ignored unless the session still waits in OPEN_DIALOG and has a confirm filter to
            // continue from.
            if(ev.getPassSession() == null || ev.getPassSession().getSessionState() != SessionState.OPEN_DIALOG || ev.getPassSession().getConfirmPassFilter() == null) return;
            SwingUtilities.invokeLater(new Runnable() {
                private void doSession(final PassSession passSession){
                    //在工作线程触发放行流程
                    ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

                        @Override
                        public void run() {

                            try {


                                //判定执行
                                synchronized(passSession.getExeFilterLock()) {
                                    // The filters after the confirm filter run only if the session
                                    // is still in OPEN_DIALOG and the save filter has not marked
                                    // success. The check and the run happen together under the
                                    // session's filter lock.
                                    if(passSession.getSessionState() == SessionState.OPEN_DIALOG && passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS") == null) {
                                        ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(passSession, passSession.getConfirmPassFilter());
                                    }
                                }
                            } catch (Throwable e) {
                                String msg = null;
                                if(passSession != null) {
                                    // A failure cancels the session with a GUI_CANCEL mark and
                                    // sends a tip naming the channel and, when known, the medium
                                    // and passport number.
                                    passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
                                    passSession.setSessionState(SessionState.CANCELED);
                                }
                                GuiLog.getLog().warn("放行异常",e);
                                if(passSession != null) {
                                    if(passSession.getReadPassportNumberEvent() != null) {
                                        msg = Constants.getMediumTypeDes(passSession.getReadPassportNumberEvent().getPassportMediumType())+"："+passSession.getReadPassportNumberEvent().getPassportNumber();
                                    } else {
                                        msg = "";
                                    }
                                    msg = passSession.getPassChannel().getChannel().getChannel_name()+"放行异常！内部错误！"+msg;
                                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, msg,
                                             4));
                                }
                            }
                        }});
                }
                @Override
                public void run() {
                    //找到该会话对应的确认事件
                    MainConfirmEvent confirmEvent = MainPassConfirmDialog.getConfirmEventByPassSession(ev.getPassSession());
                    if(confirmEvent != null) {
                        MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
                        if(dialog != null) {
                            MainPassConfirmPanel confirmPanel = dialog.findMainPassConfirmPanel(confirmEvent);
                            // No panel shows this event: when a pass is needed, it is started in
                            // the background and the event is finished even if starting it threw.
                            // When no pass is needed, nothing happens.
                            if(confirmPanel == null) {
                                //没有弹窗，在后台执行放行
                                if(ev.isNeedOkPass()) {
                                    try {
                                        doSession(ev.getPassSession());
                                    } finally {
                                        dialog.finishEvent(confirmEvent);
                                    }
                                }
                            } else {
                                //当前confirm界面正常处理
                                //如果是出口面板，调用方法重新显示出口界面
                                if(confirmPanel instanceof PassExitConfirmPanel) {
                                    ((PassExitConfirmPanel)confirmPanel).reDisplayRechargeWhenPaySuccess(ev.isNeedOkPass());
                                } else {
                                    //其他面板通过反射调用同名方法
                                    try {
                                        // Other panel classes are called by reflection when they
                                        // declare a public
                                        // reDisplayRechargeWhenPaySuccess(boolean). A missing
                                        // method throws NoSuchMethodException, which the outer
                                        // catch only logs.
                                        Method method = confirmPanel.getClass().getMethod("reDisplayRechargeWhenPaySuccess", boolean.class);
                                        if( method != null) {
                                            try {
                                                method.invoke(confirmPanel, ev.isNeedOkPass());
                                            } catch (Exception e) {
                                                GuiLog.getLog().warn("调用"+confirmPanel.getClass().getName()+"."+method.getName()+"异常! ", e);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        GuiLog.getLog().warn(confirmPanel.getClass().getName()+"未定义reDisplayRechargeWhenPaySuccess(boolean)"+" 方法，支付成功回调窗口处理异常!");
                                    }
                                }
                            }
                        }
                    }
                }});
        } else if(event instanceof AcceptCallEvent && event.getSource() instanceof TRTCCallManager) {
            //通话中且满足角色类型时才响应处理
            final TRTCCallManager trtcCallManager = (TRTCCallManager) event.getSource();
            // Handled only while a call is active and the call manager's role type is 2.
            if(trtcCallManager.isCalling() && trtcCallManager.getRoleType() == 2) {
                final boolean autoAnswer = ((AcceptCallEvent)event).isAutoAnswer();
                SwingUtil.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        XYConstraints videoConstants = null;
                        XYConstraints voiceConstants = null;

                        if(videoConstants == null) {
                            // At 1280x768 the margins are 3 vertically and 15 horizontally. The
                            // video box is as tall as the space above the confirm dialog minus 6,
                            // with width (height - 40) * 720 / 1280, set against the frame's right
                            // edge. A dialog at y 400 gives height 394 and width 354 * 720 / 1280
                            // = 199.
                            int marginY = (int) Math.round(0.00390625 * CarparkMainFrame.this.getRootSize().getHeight());
                            int marginX = (int) Math.round(0.01171875 * CarparkMainFrame.this.getRootSize().getWidth());

                            //视频通话展示，在重叠位置放到最上面
                            Point p = CarparkMainFrame.this.getLocation();

                            int height = CarparkMainFrame.this.getConfirmDialogLocation().y - 2 * marginY;
                            int bottomHeight = (int) Math.round(CarparkMainFrame.this.getRootSize().getHeight() * 40.0 / 768.0);
                            int videoHeight = height - bottomHeight; //视频显示高度
                            int width = videoHeight * 720 / 1280;
                            int showX = p.x + CarparkMainFrame.this.getWidth() - marginX - width;
                            int showY = CarparkMainFrame.this.getLocation().y + marginY;
                            videoConstants = new XYConstraints(showX,showY,width,height);
                        }

                        if(voiceConstants == null) {
                            //语音通话在业务流程面板重叠或者右边显示

                            int sideMargin = (int) Math.round(0.0046875 * CarparkMainFrame.this.getRootSize().getWidth());
                            int widthTrim = (int) Math.round(0.00234375 * CarparkMainFrame.this.getRootSize().getWidth());

                            int topOffset = 0;

                            //语音通话展示，在重叠位置放到最上面
                            int showX = CarparkMainFrame.this.centerRightPanel0XYConstraints.getX() - sideMargin;
                            int showY = CarparkMainFrame.this.centerRightPanel0XYConstraints.getY() - topOffset;
                            int width = CarparkMainFrame.this.centerRightPanel0XYConstraints.getWidth() + sideMargin * 3 - widthTrim;

                            //计算高度，同时原基础上加上顶部显示电平状态,底部显示按钮
                            int[] resolution = {16, 9};
                            int pannelVideoMarginHeight = (int) Math.round(CarparkMainFrame.this.getRootSize().getHeight() * 2.0 / 768.0);
                            int pannelVideoHeight = width * resolution[1] / resolution[0];
                            int pannelVideoButtonHeight = (int) Math.round(CarparkMainFrame.this.getRootSize().getHeight() * 40.0 / 768.0);
                            // At 1280x768 the voice box starts 6 pixels left of panel 0, is 230 +
                            // 18 - 3 = 245 wide, and is 2 + 137 + 137 + 40 = 316 high, where 137 =
                            // 245 * 9 / 16.
                            int pannelTotalHeight = pannelVideoMarginHeight + pannelVideoHeight + pannelVideoHeight + pannelVideoButtonHeight;
                            voiceConstants = new XYConstraints(showX,showY,width,pannelTotalHeight);
                        }

                        Runnable hangupCallback = null;
                        try {
                            //自动查找当前界面是否可以展示对话框界面
                            PassSession lastestSession = null;
                            // For a call tied to a channel whose last session waits for
                            // confirmation, its cached event, if any, returns to the dialog, and
                            // on the next event-thread turn the dialog is asked to show it.
                            if(trtcCallManager.getChannelNo() != null && trtcCallManager.getChannelNo().length()>0) {
                                PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(trtcCallManager.getChannelNo());
                                if(passChannel != null) {
                                    //取通道最后一次会话
                                    PassSession lastSession = passChannel.getLastSession();
                                    if(lastSession != null && lastSession.getSessionState() == SessionState.OPEN_DIALOG) {
                                        lastestSession = lastSession;
                                    }
                                }
                            }
                            if(lastestSession != null) {
                                ConfirmPassEvent event = null;
                                synchronized(confirmEventList) {
                                    event = confirmEventList.remove(lastestSession.getSessionId());
                                }
                                if(event != null && event.getPassSession() != null) {
                                    //缓存中的确认事件重新加入确认对话框
                                    event.getPassSession().removeSessionStateChangeListener(confirmListStateListenr);
                                    addToConfirmDilog(event);
                                }
                            }

                            //窗体最小化时还原
                            if(CarparkMainFrame.this.getState() == java.awt.Frame.ICONIFIED) {
                                // A minimised frame is restored so the call dialog and the confirm
                                // are visible.
                                CarparkMainFrame.this.setState(java.awt.Frame.NORMAL);
                            }
                            //尝试重新显示打开的界面
                            if(lastestSession != null) {
                                final PassSession lastSession = lastestSession;
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        if(lastSession != null && lastSession.getSessionState() == SessionState.OPEN_DIALOG) {
                                            //找到该会话对应的确认事件
                                            MainConfirmEvent confirmEvent = MainPassConfirmDialog.getConfirmEventByPassSession(lastSession);
                                            if(confirmEvent != null) {
                                                MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
                                                if(dialog != null && dialog.isVisible()) {
                                                    dialog.showMainConfirmEvent(confirmEvent);
                                                }
                                            }
                                        }
                                    }});
                            }

                            //查找通道流程面板和摄像头面板的按钮
                            TopButton mainPassMonitorButton = null;
                            MainPassMonitorPanel monitorPanel = null;
                            TopButton mainCameraMontitorButton = null;
                            // Finds the tabs of the pass monitor and camera monitor layers through
                            // the layer map.
                            List<TopButton>list = CarparkMainFrame.this.topCenterButtons;
                            if(list != null && !list.isEmpty()) {
                                for(TopButton t : list) {
                                    if(t != null && t.panelName != null) {

                                        //定义本地变量，避免使用全局变量
                                        CarparkMainLayerPanel mainLayerPane = CarparkMainFrame.this.layerPanelMap.get(t.panelName);
                                        if(mainLayerPane != null) {
                                            if(mainLayerPane instanceof MainPassMonitorPanel) {
                                                //通道流程面板
                                                monitorPanel = (MainPassMonitorPanel)mainLayerPane;
                                                mainPassMonitorButton = t;
                                            } else if(mainLayerPane instanceof MainCameraMontitorPanel) {
                                                //摄像头面板
                                                mainCameraMontitorButton = t;
                                            }
                                        }
                                    }
                                }
                            }
                            // While the camera layer is selected and a waiting session exists, the
                            // switch to the pass monitor is skipped.
                            if(lastestSession != null && mainCameraMontitorButton != null && CarparkMainFrame.this.selectedToButtonIndex == mainCameraMontitorButton.buttonIndex) {
                                //当前展示有当前放行通道，且在摄像头面板，在摄像头面板上，仅显示流程，不更新通道的展示
                                mainPassMonitorButton = null;
                                monitorPanel = null;
                            }
                            // Otherwise the view switches to the pass monitor with playback
                            // locked, its right camera moves to the calling channel unless already
                            // there, and a callback is built that restores the previous tab and
                            // camera at hang-up. The lock is always released and playback
                            // restarted.
                            if(mainPassMonitorButton != null && monitorPanel != null) {
                                //找到图标，并且位置不对，则选中新窗口
                                monitorPanel.lockPlay = true;
                                try {
                                    int restTopButtonIndex = CarparkMainFrame.this.selectedToButtonIndex;
                                    if(restTopButtonIndex != mainPassMonitorButton.buttonIndex) {
                                        //切换到通道流程面板
                                        CarparkMainFrame.this.doSelectTopButton(mainPassMonitorButton.buttonIndex);
                                    }

                                    //记录切换前面板右侧摄像头
                                    KeyValueEntry<String, String>resetRightChannelCamera = monitorPanel.getCurrentSelectCamera(true);
                                    if(trtcCallManager.getChannelNo() != null && trtcCallManager.getChannelNo().length()>0) {
                                        //找到当前呼叫的通道
                                        PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(trtcCallManager.getChannelNo());
                                        if(passChannel != null) {
                                            //当前界面摄像头
                                            if(resetRightChannelCamera == null || resetRightChannelCamera.getKey() == null || !resetRightChannelCamera.getKey().equals(passChannel.getChannelNo())) {
                                                //当前没有或者不是该通道的摄像头，切换到呼叫通道的摄像头
                                                Equipment eq = passChannel.getCamera(false);
                                                if(eq != null) {
                                                    monitorPanel.selectCamera(true, passChannel.getChannelNo(), eq.getEquipmentNo());
                                                }
                                            }
                                        }
                                    }

                                    //挂机后重置
                                    hangupCallback = new ResetHangupCallback(restTopButtonIndex,resetRightChannelCamera,monitorPanel);

                                } finally {
                                    //重新播放摄像头
                                    monitorPanel.lockPlay = false;
                                    monitorPanel.doPlayCalmera();
                                }
                            }
                        } catch(Exception ex) {
                            GuiLog.getLog().warn(ex.getMessage(),ex);
                        }

                        //对话框
                        AcceptCallDialog dialog = AcceptCallDialog.createDialog(CarparkMainFrame.this, videoConstants,
                                voiceConstants, CarparkMainFrame.this.getRootSize(), false,autoAnswer,trtcCallManager,hangupCallback);
                        // The call dialog receives both box layouts, the auto-answer flag and the
                        // restore callback, which is null when no switch happened.
                        dialog.setVisible(true);
                    }});
            }
        }
    }

    /**
     * Run at hang-up. On the event thread, unless the frame has been torn down, it restores the
     * pass monitor's previous right camera and then reselects the tab that was active before the
     * call.
     */
    private class ResetHangupCallback implements Runnable{
        private final int restTopButtonIndex;
        private KeyValueEntry<String,String> resetRightChannelCamera;
        private MainPassMonitorPanel monitorPanel;
        public ResetHangupCallback(int restTopButtonIndex,KeyValueEntry<String,String> resetRightChannelCamera,MainPassMonitorPanel monitorPanel) {
            this.restTopButtonIndex = restTopButtonIndex;
            this.resetRightChannelCamera = resetRightChannelCamera;
            this.monitorPanel = monitorPanel;
        }
        @Override
        public void run() {
            SwingUtil.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if(CarparkMainFrame.this.doDisponsed) {
                        return;
                    }
                    List<TopButton> list = CarparkMainFrame.this.topCenterButtons;
                    TopButton topButton = null;
                    // True when the tab to return to shows the camera monitor layer.
                    boolean resetMainCameraMontitorPanel = false;
                    if(list != null && !list.isEmpty()) {
                        for(TopButton t:list) {
                            if(t.buttonIndex == restTopButtonIndex) {
                                topButton = t;
                                if(t.panelName != null) {
                                    CarparkMainLayerPanel mainLayerPane = CarparkMainFrame.this.layerPanelMap.get(t.panelName);
                                    if(mainLayerPane != null && mainLayerPane instanceof MainCameraMontitorPanel) {
                                        //此处必须只对主监控层面板进行处理
                                        //必须锁定主监控面板，才能执行
                                        resetMainCameraMontitorPanel = true;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Playback is locked during the camera restore only when returning to an
                    // unselected camera monitor tab; it is always unlocked afterwards.
                    if(monitorPanel != null && topButton != null &&
                            (topButton.buttonIndex != CarparkMainFrame.this.selectedToButtonIndex)) {
                        //表示不是对当前面板的监控扫描
                        //必须锁定主监控面板，才能执行
                        if(resetMainCameraMontitorPanel){
                            monitorPanel.lockPlay = true;
                        }
                    }
                    try {
                        if(monitorPanel != null && resetRightChannelCamera != null &&
                                resetRightChannelCamera.getKey() != null &&
                                resetRightChannelCamera.getValue() != null) {
                            monitorPanel.selectCamera(true,resetRightChannelCamera.getKey(),resetRightChannelCamera.getValue());
                        }
                    }finally {
                        if(monitorPanel != null && monitorPanel.lockPlay) {
                            monitorPanel.lockPlay = false;
                        }
                    }
                    if(topButton != null && (topButton.buttonIndex != CarparkMainFrame.this.selectedToButtonIndex)){
                        CarparkMainFrame.this.doSelectTopButton(topButton.buttonIndex);
                    }
                }
            });
        }
    }

    /**
     * Dialog laid over the space panel for choosing which space key each line shows. Only one
     * instance exists at a time, and opening it again replaces the old one.
     */
    private static class SpaceSettingDialog extends JDialog implements ActionListener{
        private static final long serialVersionUID = 1L;

        private List<JComboBox<ComboBoxEntry<String>>> selectList;
        private CarparkMainFrame frame;

        private static SpaceSettingDialog instance;
        public static void showDialog(CarparkMainFrame frame) {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
            instance = new SpaceSettingDialog(frame);
            instance.setVisible(true);
        }
        public static void colseIfShow() {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
        }

        /**
         * The dialog covers panel 1 exactly, with the same rounded shape. Each line gets a combo
         * box over every space key, preselected with the key that line shows now; a key not found
         * leaves the combo on its first entry.
         */
        private SpaceSettingDialog(CarparkMainFrame frame) {
            super(frame, "", false);
            this.frame = frame;
            this.setUndecorated(true);
            this.setResizable(false);
            int roundSize = (int)Math.round(frame.rootSize.getHeight()*16.0/768.0);

            int width = frame.centerRightPanel1XYConstraints.getWidth();
            int height = frame.centerRightPanel1XYConstraints.getHeight();

            this.setSize(width, height);
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0,
                    width, height, roundSize, roundSize);
            this.setShape(shape);

            int fontSzie = (int)Math.round(frame.rootSize.getHeight()*12.0/768.0);
            Font totlaFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSzie);

            // One combo box per label pair, plus one grid row for the confirm button.
            int count = frame.spaceLabelList.size();
            selectList = new ArrayList<>(count);
            JPanel rootPanel = new JPanel( new GridLayout(count+1,1));
            rootPanel.setBackground(frame.centerRightPanel1.getBackground());
            Map<String, String> allSpaceInfoMap = ServiceUtil.getServiceContext().getDBConfigCache().getDisplaySpaceInfoMap();
            List<KeyValueEntry<String, String>> showList = frame.getShowSpaceInfo(allSpaceInfoMap);
            Vector<ComboBoxEntry<String>> vector = new Vector<>();
            // Items are listed in the space map's iteration order, each showing its title with
            // trailing padding.
            for(Map.Entry<String, String> e:allSpaceInfoMap.entrySet()) {
                vector.add(new ComboBoxEntry<String>(e.getKey(),e.getValue()+"   "));
            }
            for(int i=0;i<count;i++) {
                JComboBox<ComboBoxEntry<String>> s = new JComboBox<ComboBoxEntry<String>>(vector);
                JPanel p = new JPanel(new FlowLayout());
                p.setBackground(rootPanel.getBackground());
                p.add(s);
                s.setFont(totlaFont);
                selectList.add(s);
                rootPanel.add(p);
                if(showList != null && i<showList.size()) {
                    KeyValueEntry<String, String> vs = showList.get(i);
                    int index = 0;
                    for(ComboBoxEntry<String> t:vector) {
                        if(t.getKey().equals(vs.getKey())) {
                            s.setSelectedIndex(index);
                            break;
                        }
                        index++;
                    }
                }
            }
            JButton button = new JButton();
            button.setText(" 确 定 ");
            button.setFont(totlaFont);
            JPanel p = new JPanel(new FlowLayout());
            p.setBackground(rootPanel.getBackground());
            p.add(button);
            button.addActionListener(this);
            rootPanel.add(p);
            JPanel p1 = new JPanel(new BorderLayout());
            p1.setBackground(rootPanel.getBackground());
            int margin = (int)Math.round(frame.rootSize.getHeight()*10.0/768.0);
            p1.setBorder(BorderFactory.createEmptyBorder(margin,margin,margin,margin));
            p1.add(rootPanel,BorderLayout.CENTER);
            this.getContentPane().add(p1);
            Point lo = frame.centerRightPanel1.getLocationOnScreen();
            this.setLocation(lo);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                Properties p = new Properties();
                int index = 0;
                for(JComboBox<ComboBoxEntry<String>> box:selectList) {
                    p.setProperty( "line"+index , ((ComboBoxEntry<String>) box.getSelectedItem()).getKey());
                    index++;
                }
                // Saves only when the chosen line keys differ from the stored config, which
                // Properties.equals compares as a whole table. The config is non-null here because
                // the constructor's getShowSpaceInfo call always assigns it. Afterwards the labels
                // are rebuilt from the new keys.
                if(!p.equals(frame.spaceInfoLocalConfig)) {
                    frame.spaceInfoLocalConfig.putAll(p);
                    ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, "spacePanel.ini","spacePanel.ini",frame.spaceInfoLocalConfig);
                    frame.setParkingSpaceInfo(null);
                }
            }finally {
                // The dialog closes, and its single instance is cleared, whether or not saving
                // succeeded.
                this.dispose();
                instance = null;
            }

        }
    }

    /**
     * Dialog for the daytime window and the day and night volumes, placed above the volume icon.
     * Only one instance exists, and opening it again replaces the old one.
     */
    private static class SetVolumeDialog extends JDialog implements ActionListener{
        private static final long serialVersionUID = 1L;
        private static SetVolumeDialog instance;
        
        private JSpinner beginHour;
        private JSpinner beginMins;
        
        private JSpinner endHour;
        private JSpinner endMins;
        
        private JSlider daySlider;
        private JSlider nightSlider;

        public static void showDialog(CarparkMainFrame frame) {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
            instance = new SetVolumeDialog(frame);
            instance.setVisible(true);
        }
        public static void colseIfShow() {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
        }

        /**
         * Builds a time row of spinners and unit labels, then two slider rows of the same width,
         * then cancel and OK buttons with three equal gaps around them.
         */
        private SetVolumeDialog(CarparkMainFrame frame) {
            super(frame, "", false);
            this.setUndecorated(true);
            this.setResizable(false);
            int roundSize = (int)Math.round(frame.rootSize.getHeight()*16.0/768.0);

            int width = (int)Math.round(frame.rootSize.getHeight()*385.0/768.0);
            int height = (int)Math.round(frame.rootSize.getHeight()*200.0/768.0);

            this.setSize(width, height);
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0,
                    width, height, roundSize, roundSize);
            this.setShape(shape);

            Font totlaFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, (int)Math.round(frame.rootSize.getHeight()*13.0/768.0));
            Font font12 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, (int)Math.round(frame.rootSize.getHeight()*11.0/768.0));

            JPanel bodyPanel = new JPanel();
            bodyPanel.setBackground(Color.decode("#F0F0F0"));
            bodyPanel.setBorder(new RoundBorder(Color.decode("#EEEEEE"), roundSize));
            bodyPanel.setLayout(new XYLayout());
            
            ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            Volume volume = appService.getLocalConfigVolume();

            JLabel titleLabel = new JLabel("白天时间：");
            titleLabel.setFont(totlaFont);

            int titileLabelWidth = SwingUtil.getStringFontSize(titleLabel.getText(), totlaFont).width;
            int marginTop = (int)Math.round(frame.rootSize.getHeight()*20.0/768.0);
            int marginLeft = (int)Math.round(frame.rootSize.getHeight()*15.0/768.0);
            int titleHeight = (int)Math.round(frame.rootSize.getHeight()*30.0/768.0);
            int x = marginLeft;
            int y = marginTop;
            int w = titileLabelWidth;
            int h = titleHeight;

            bodyPanel.add(titleLabel, new XYConstraints(x, y, w, h));
            
            int marginL = (int)Math.round(frame.rootSize.getHeight()*1.0/768.0);
            int spinWidth = (int)Math.round(frame.rootSize.getHeight()*50.0/768.0);
            int spinHeight = (int)Math.round(frame.rootSize.getHeight()*25.0/768.0);

            // Hours range over 0 to 23 and minutes over 0 to 59 in steps of 1, starting from the
            // stored Volume values.
            beginHour = new JSpinner(new SpinnerNumberModel(volume.getDayBeginHour(),0,23,1));
            beginHour.setFont(totlaFont);
            SwingUtil.setSpin(beginHour);
            x += marginL+w;
            int ssw = x;
            w = spinWidth;
            // spinners are centred vertically on the label row
            int y1 = y+(h-spinHeight)/2;
            h = spinHeight;
            bodyPanel.add(beginHour, new XYConstraints(x, y1, w, h));
            
            JLabel a = new JLabel("时");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            int aWdith = SwingUtil.getStringFontSize(a.getText(), totlaFont).width+6;
            x += w;
            w = aWdith;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            beginMins = new JSpinner(new SpinnerNumberModel(volume.getDayBeginMins(),0,59,1));
            beginMins.setFont(totlaFont);
            SwingUtil.setSpin(beginMins);
            x += w;
            w = spinWidth;
            h = spinHeight;
            bodyPanel.add(beginMins, new XYConstraints(x, y1, w, h));
            
            a = new JLabel("分 - ");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            int aWdith1 = SwingUtil.getStringFontSize(a.getText(), totlaFont).width+6;
            x += w;
            w = aWdith1;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            endHour = new JSpinner(new SpinnerNumberModel(volume.getDayEndHour(),0,23,1));
            endHour.setFont(totlaFont);
            SwingUtil.setSpin(endHour);
            x += w;
            w = spinWidth;
            h = spinHeight;
            bodyPanel.add(endHour, new XYConstraints(x, y1, w, h));
            
            a = new JLabel("时");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            x += w;
            w = aWdith;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            endMins = new JSpinner(new SpinnerNumberModel(volume.getDayEndMins(),0,59,1));
            endMins.setFont(totlaFont);
            SwingUtil.setSpin(endMins);
            x += w;
            w = spinWidth;
            h = spinHeight;
            bodyPanel.add(endMins, new XYConstraints(x, y1, w, h));
            
            a = new JLabel("分");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            x += w;
            w = aWdith;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            x += w;
            // Sliders span the time row's width, from the first spinner to the last unit label.
            int slitWidth = x-ssw;
            daySlider = createSlider(0, 100, 10, volume.getDayVolume(), font12);
            
            int marginxTop = (int)Math.round(frame.rootSize.getHeight()*15.0/768.0);
            
            y += titleHeight+marginxTop;
            
            titleLabel = new JLabel("白天音量：");
            titleLabel.setFont(totlaFont);

            int spl = (int)Math.round(frame.rootSize.getHeight()*40.0/768.0);
            int spl1 = (int)Math.round(frame.rootSize.getHeight()*10.0/768.0);
            
            x = marginLeft;
            w = titileLabelWidth;
            h = titleHeight;

            bodyPanel.add(titleLabel, new XYConstraints(x, y, w, h));

            x += marginL+w;
            w = slitWidth;
            bodyPanel.add(daySlider, new XYConstraints(x, y-spl1, w, spl));
            
            y += titleHeight+marginxTop;
            
            titleLabel = new JLabel("夜间音量：");
            titleLabel.setFont(totlaFont);
            
            x = marginLeft;
            w = titileLabelWidth;
            h = titleHeight;
            bodyPanel.add(titleLabel, new XYConstraints(x, y, w, h));

            x += marginL+w;
            w = slitWidth;
            
            nightSlider = createSlider(0, 100, 10, volume.getNightVolume(), font12);
            bodyPanel.add(nightSlider, new XYConstraints(x, y-spl1, w, spl));
            
            y += titleHeight+marginxTop;
            
            JButton button = new JButton();
            button.setText("取消");
            button.setActionCommand("cancel");
            button.setFont(totlaFont);
            button.addActionListener(this);
            button.setCursor(new Cursor(Cursor.HAND_CURSOR));

            int buttonH = (int)Math.round(frame.rootSize.getHeight()*25.0/768.0);
            int buttonW = (int)Math.round(frame.rootSize.getHeight()*75.0/768.0);
            // Two buttons with three equal gaps: a width of 385 and button width 75 give (385 -
            // 150) / 3 = 78.
            int grap = (width-2*buttonW)/3;
            x = grap;
            w = buttonW;
            h = buttonH;
            bodyPanel.add(button, new XYConstraints(x, y, w, h));
            
            button = new JButton();
            button.setActionCommand("ok");
            button.setText("确定");
            button.setFont(totlaFont);
            button.addActionListener(this);
            button.setCursor(new Cursor(Cursor.HAND_CURSOR));
            
            x += w+grap;
            bodyPanel.add(button, new XYConstraints(x, y, w, h));
            this.getContentPane().add(bodyPanel);
            // The dialog's right edge lines up with the volume icon's right edge, and its bottom
            // sits 5 pixels above the icon.
            Point lo = frame.setVolumeLabel.getLocationOnScreen();
            
            Point show = new Point(lo.x-width+frame.setVolumeLabel.getWidth(), lo.y-height-5);
            this.setLocation(show);
        }
        /**
         * Horizontal slider with ticks every spacing step and labels every 10 units, 0 to 100
         * inclusive.
         */
        private JSlider createSlider(int min,int max,int spsce,int value,Font font) {
            JSlider s = new JSlider(JSlider.HORIZONTAL,min ,max ,value );  
            s.setPaintTicks(true);  
            s.setMajorTickSpacing(spsce);

            Hashtable<Integer,JLabel> labelTable = new Hashtable<>();    

            // Labels every 10 percent. The ends get words and colours, 50 gets a colour, and the
            // rest show the percentage: i = 3 labels 30 with "30%".
            for(int i=0;i<=10;i++) {
                JLabel xl = new JLabel();
                xl.setFont(font);
                if(i == 0) {
                    xl.setText("禁音");
                    xl.setForeground(Color.decode("#FF2849"));
                } else if( i == 5){
                    xl.setText(""+i*10+"%");
                    xl.setForeground(Color.decode("#008467"));
                } else if(i == 10){
                    xl.setForeground(Color.decode("#0007F0"));
                    xl.setText("最大");
                } else {
                    xl.setText(""+i*10+"%");
                }
                labelTable.put(i*10, xl);
            }
            s.setLabelTable(labelTable);    
            s.setPaintLabels(true);
            s.setPaintTrack(true);
            return s;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            if("cancel".equals(cmd)) {
                this.dispose();
                instance = null;
            } else if("ok".equals(cmd)) {
                ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                // A new Volume built from the spinners and sliders replaces the stored one; cancel
                // discards changes.
                Volume volume = new Volume();
                volume.setDayBeginHour((int)beginHour.getValue());
                volume.setDayBeginMins((int)beginMins.getValue());
                volume.setDayEndHour((int)endHour.getValue());
                volume.setDayEndMins((int)endMins.getValue());
                volume.setDayVolume(daySlider.getValue());
                volume.setNightVolume(nightSlider.getValue());
                appService.saveLocalConfigVolume(volume);
                this.dispose();
                instance = null;
            }
        }

    }

    /**
     * Stops camera playback, waiting up to 2 seconds for each stop from a working camera, and
     * disposes the frame in finally even if stopping fails.
     */
    private void onSystemExit0() {
        try {
            Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
            List<OperationFuture<Integer>> caslt = new LinkedList<>();
            if(eqs != null && !eqs.isEmpty()) {
                for(Equipment eq:eqs) {
                    Object obj = eq.getEquipmentAction();
                    if(obj != null && obj instanceof CameraAction) {
                        CameraAction action = (CameraAction)obj;
                        Long payingcid = action.getPlayingComponentID();
                        if(payingcid != null) {
                            OperationFuture<Integer> op = action.stopPlay(null);
                            if(action.isWorkingProperly()) {
                                caslt.add(op);
                            }
                        }
                    }
                }
            }
            if(caslt != null && !caslt.isEmpty()) {
                for(OperationFuture<Integer> f:caslt) {
                    try {
                        f.get(2L, TimeUnit.SECONDS);
                    }catch(Exception e) {}
                }
            }

        }catch(Exception e) {
        }
        finally {
            this.dispose();
        }
    }

    /**
     * Runs shutdown on the event thread. From another thread it waits on a latch until
     * onSystemExit0 finishes; an interrupt ends the wait early. Nothing happens once teardown has
     * run.
     */
    @Override
    public void onSystemExit() {
        if(!doDisponsed){
            if(SwingUtilities.isEventDispatchThread()){
                onSystemExit0();
            }else{
                final CountDownLatch l = new CountDownLatch(1);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            onSystemExit0();
                        }finally{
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
}
