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

/**
 * Main monitoring window. confirmEventList maps session id to its pending confirm event in
 * insertion order. It is shared across threads, so every access is synchronized on the map.
 */
public class CarparkMainFrame extends JFrame implements CarparkEventListener, GuiListener {

	private static Class<? extends MainPassConfirmPanel> enterConfirmPanelClass = PassEnterConfrmPanel.class;
	private static Class<? extends MainPassConfirmPanel> exitConfirmPanelClass = PassExitConfirmPanel.class;

	private final static String carparkMainFrameConfigName = "CarparkMainFrameSettings.conf";
	private static Properties carparkMainFrameConfig;

	/**
	 * The settings are loaded lazily on first use and then cached. This is not synchronized, so
	 * two threads calling it at the same time may each read the file.
	 */
	public static Properties getCarparkMainFrameConfig() {
		if (carparkMainFrameConfig == null) {
			carparkMainFrameConfig = ServiceUtil.getServiceContext().readLocalRuntimeData(null,
					carparkMainFrameConfigName, carparkMainFrameConfigName);
		}
		return carparkMainFrameConfig;
	}

	/**
	 * A null argument is ignored, so the current panel class is kept.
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

	public final static String CMD_PREFIX_MAIN_MORE_UI = "MAIN_MORE_UI:";

	public final static String CMD_enable_hide_fee_display = "CMD_enable_hide_fee_display";
	private JMenuItem enable_hide_fee_displayItem;
	public JLayeredPane rootLayeredPane;
	private JPanel rootPanel;// 主板块
	private Dimension rootSize;
	private JPanel topPanel;
	private XYConstraints topPanelXYConstraints;
	private JPanel bottomPanel;
	private XYConstraints bottomPanelXYConstraints;
	private JPanel centerRightPanel0;
	private XYConstraints centerRightPanel0XYConstraints;
	private JPanel centerRightPanel1;
	private XYConstraints centerRightPanel1XYConstraints;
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
	private volatile int selectedToButtonIndex;
	// 画面组
	private Map<String, CarparkMainLayerPanel> layerPanelMap;

	// 更多
	private JPopupMenu moreOptionMenu; // 更多选择
	private java.awt.Point moreOptionMenuPoint;
	private JLabel timeLabel;

	private MainVersionDialog mainVersionDialog;// 版本对话框
	private BlackWhilteListTerminalDialog blackWhilteListTerminalDialog;// 黑白名单终端对话框

	private MainMessgePopManager mainMessgePopManager;// 专门的消息处理器
	// 自动退出
	private AtomicBoolean autoLogout = new AtomicBoolean(false);

	private JLabel setVolumeLabel;// 设置音量
	// 网络
	private Icon wanNormalIcon;
	private Icon wanErrorIcon;
	private Icon lanNormalIcon;
	private Icon lanErrorIcon;
	private JLabel wanIconLabel;
	private JLabel wanTextLabel;
	private JLabel lanIconLabel;
	private JLabel lanTextLabel;

	// 当班
	private JLabel dutyMoneyLabel;
	private JLabel dutyMoneyLabel1;
	private JLabel dutyUserNameLabel;
	private JLabel dutyTmeLabel;

	private int confirmDialogY;
	private int confirmDialogLineX;

	private Properties spaceInfoLocalConfig;// 本地的是否显示

	private final static String spaceInfoLocalConfigFileName = "spacePanel.ini";
	public JComponent confrimDialogLineComponent;
	// 选择车道 车牌放行
	private JPopupMenu selectPlatePassChanelPopupMenu;

	// 特殊放行
	private JPopupMenu specialPassPopupMenu;
	// 长开
	private JPopupMenu alwaysOpenPopupMenu;

	private volatile boolean doDisponsed = false;
	private boolean realExitSystem;
	private MacOptionDialog upgradeAlertDialog;
	// 程序是否正在退出
	private AtomicBoolean exiting = new AtomicBoolean(false);

	// 全屏
	private boolean fullScreen;

	private Dimension screenDimension;
	// 是不是隐藏停车收费界面
	private boolean hideChargeFeeDialog;
	private volatile long currentDisplayPaySessionId;
	private JLabel payConfirmLabel1;
	private JLabel payConfirmLabel2;

	// 当前的正在确认的费用
	private LinkedHashMap<Long, ConfirmPassEvent> confirmEventList = new LinkedHashMap<Long, ConfirmPassEvent>();
	/**
	 * Drops a session from the pending confirm list as soon as it leaves OPEN_DIALOG, and
	 * unregisters itself so it fires only once per session.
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
				// The label is cleared only if the session that ended is the one it shows. The id
				// is checked again on the EDT because another session may have been shown in
				// between.
				if (event != null && event.getPassSession() != null
						&& event.getPassSession().getSessionId() == currentDisplayPaySessionId) {
					long sessionId = event.getPassSession().getSessionId();
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							if (sessionId == currentDisplayPaySessionId) {
								displayPaySessionInfo(null);
							}
						}
					});
				}
			}
		}

	};

	/**
	 * Builds the monitoring frame. With fullScreen the window is undecorated. Closing the window
	 * does nothing by itself, so closing must be handled elsewhere.
	 */
	public CarparkMainFrame(Dimension size, boolean realExitSystem, boolean fullScreen) {
		this.realExitSystem = realExitSystem;
		// The tooltip font scales with the frame height against a 768-pixel base, so a height of
		// 1080 gives 1080*11/768 = 15 (integer division).
		int fontSize = size.height * 11 / 768;
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		UIManager.put("ToolTip.font", font);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.fullScreen = fullScreen;
		this.hideChargeFeeDialog = false;
		// The charge dialog is hidden only when the stored value equals Constants.YES_STR. A
		// missing key falls back to "0", which leaves the dialog shown.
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
		// This frame registers itself as a GUI listener only after init has built the components,
		// so callbacks never reach fields that are still unset.
		ServiceUtil.getServiceContext().getGuiActivator().addGuiListener(this);
		this.screenDimension = SwingUtil.getScreenSize();
		// 窗口从最小化恢复时重新弹出待确认的对话框
		addWindowStateListener(new WindowStateListener() {

			@Override
			public void windowStateChanged(WindowEvent e) {
				// Every state other than iconified, including a return to normal, shows again the
				// confirm dialogs that are still waiting.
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
				MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
				if (dialog != null && dialog.isVisible()) {
					dialog.setLocation(getConfirmDialogLocation());
				}
				// The on-screen location of the left panel is read at most once per move and
				// shared by every search dialog that is showing.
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
		if (passSession == null) {
			return false;
		}
		// Manual triggers and ID or IC card reads always need confirmation, whatever the fee.
		if (passSession.getReadPassportNumberEvent() != null && (passSession.getReadPassportNumberEvent()
				.isManualTrigger() || (passSession.getReadPassportNumberEvent().getDetectedPassEvent() != null
						&& (passSession.getReadPassportNumberEvent().getDetectedPassEvent()
								.getMediaType() == DetectedPassEvent.MediaType.ID
								|| passSession.getReadPassportNumberEvent().getDetectedPassEvent()
										.getMediaType() == DetectedPassEvent.MediaType.IC)))) {
			return false;// 刷到身份证或IC卡必须确认费用
		}
		Cost cost = (Cost) passSession.getAttribute("pass_cost");
		// The recognized plate must equal the pass plate. Any manual edit, a missing recognition
		// or a zero fee forces confirmation.
		if (cost == null || cost.getCash().doubleValue() <= 0 || passSession.getPlateRecognizedEvent() == null
				|| passSession.getPlateRecognizedEvent().getPlateNumber() == null || !passSession
						.getPlateRecognizedEvent().getPlateNumber().equals(passSession.getPassPlate())) {
			return false;// 免费或者手工编辑车牌必须确认费用
		}
		ChannelArea channelArea = (ChannelArea) passSession.getAttribute("channelArea");
		CarparkArea outArea = (CarparkArea) passSession.getAttribute("PASS_EXIT_AREA");
		// On an exit channel the pass is automatic only if there is a presence record for the exit
		// area. On an entry channel it is automatic unless an escape order is attached. A channel
		// with neither kind of area always needs confirmation.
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
	 * Shows one pending pass in the two pay labels, or clears them when none qualifies. With a
	 * null session it takes the last OPEN_DIALOG entry that passes isNormalPlatePay, and only
	 * while the charge dialog is hidden. Must run on the EDT.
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
		String text1 = payConfirmLabel1.getText();
		// currentDisplayPaySessionId is reset to 0 even when the labels are already empty, so
		// later state changes do not match a stale id.
		if (session == null) {
			this.currentDisplayPaySessionId = 0;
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

			sbr1.append('[').append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)).append("]: ");
			sbr1.append(session.getPassPlate());
			if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
				sbr1.append("(扫码输入车牌)");
			}
			sbr1.append(", ").append(session.getPassChannel().getChannel().getChannel_name());
			sbr1.append(", ").append(session.getPassportType().getPassport_type_name()).append(", ")
					.append(session.getCarType().getCar_type_name());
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
							// Parking length is whole seconds from entry to pass time. For
							// example, 5400000 ms gives 5400 s.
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
			this.currentDisplayPaySessionId = session.getSessionId();
			this.payConfirmLabel1.setText(s1);
			this.payConfirmLabel2.setText(s2);
			// The hand cursor and tooltip are set only when the labels change from empty to
			// filled, and they are kept while one session replaces another.
			if (text1 == null || "".equals(text1)) {
				this.payConfirmLabel2.setToolTipText("点此查看此车牌收费详情");
				Cursor sor = new Cursor(Cursor.HAND_CURSOR);
				this.payConfirmLabel1.setCursor(sor);
				this.payConfirmLabel2.setCursor(sor);
			}

		}
	}

	/**
	 * Moves every pending event that cannot be auto-handled out of the list and into the confirm
	 * dialog. Auto-payable plate passes stay in the list while the charge dialog is hidden.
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
		// The state listener is removed before the dialog is opened, so a later state change does
		// not remove an event that the dialog now owns.
		for (ConfirmPassEvent event : list) {
			if (event != null && event.getPassSession() != null) {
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

}
