/*
 * Builds the main monitoring screen as two side-by-side lane panes. Each pane has a lane selector,
 * a row of equipment-status icons, a video canvas and five action buttons, with the pass record
 * panel under the left pane and the presence record panel under the right. init lays everything
 * out and resolves each pane's lane and camera from the stored config through getChanelEquipment.
 * onWindowOpened starts the 5 s status refresh, loads the newest record, registers for events and
 * starts the video. Clicks arrive through onClick by command prefix, and lane menu choices go
 * through onSelectCamera, which re-resolves, saves and replays; isShowPanel and lockPlay gate
 * refresh and playback.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassChannelManager;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.app.RefreshPresenceRecordEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.VideoCanvas;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.login.CarparkMainFrame.RoundPanelButton;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.gui.util.CarparkGuiUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Serves as a main-frame layer (init, doSelect, disSelected, onClick), as a carpark event listener
 * for record updates, and as the ActionListener of the special-vehicle menu items; the lane menu
 * uses the separate actionListener field instead.
 */
public class MainPassMonitorPanel extends JPanel implements CarparkMainLayerPanel,
		CarparkEventListener, ActionListener {

	private static final long serialVersionUID = -3317277494094972513L;

	/**
	 * Called from the scheduler thread started in onWindowOpened; the label work is deferred
	 * through SwingUtil.invokeLater and skipped if the panel is hidden when it runs, so a hidden
	 * layer does no icon work.
	 */
	public void setEqsState() {
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (isShowPanel) {
					setEqsState0();
				}
			}
		});
	}

	/**
	 * Refreshes both panes without the visibility check; init and doSelect call it at points where
	 * the panel is being shown.
	 */
	private void setEqsState0() {
		setEqsState1(leftPane);
		setEqsState1(rightPane);
	}

	/**
	 * Placed under the right pane's separator line; reloaded when the window opens and on each
	 * PassRecordEvent or RefreshPresenceRecordEvent.
	 */
	private MainPresenceRecordPanel presenceRecordPanel;
	/**
	 * Placed under the left pane's separator line; receives the newest stored record at window
	 * open and the record of each LocalPassRecordEvent.
	 */
	private MainPassRecordPanel passRecordPanel;

	public MainPresenceRecordPanel getPresenceRecordPanel() {
		return presenceRecordPanel;
	}

	public MainPassRecordPanel getMainPassRecordPanel() {
		return passRecordPanel;
	}

	/**
	 * Holds the widgets and current selection of one lane pane. The outer class keeps two of them,
	 * leftPane and rightPane, and tells them apart by identity in getPanex and
	 * popSelectchanelMenu. chanelNo and cameraNo are the live selection read by every button
	 * handler.
	 */
	private class Panex {

		/**
		 * Sizes everything relative to a 496x608 reference pane: a 496x608 pane gets 14 px
		 * margins, a 25 px top strip and a 260 px video area starting at y 39. initMidleButton
		 * must run before initTopPanel because it sets buttonMarginW, which spaces the status
		 * labels.
		 */
		void intPanex(CarparkMainFrame frame, MainPassMonitorPanel mainpanel,
				XYConstraints cons) {
			panel = frame.createRoundPanel();
			panel.setLayout(new XYLayout());
			panel.setBackground(Color.WHITE);
			panelXYConstraints = cons;
			mainpanel.add(panel, panelXYConstraints);
			topPanel = new JPanel();
			topPanel.setLayout(new XYLayout());
			topPanel.setBackground(panel.getBackground());
			int mrginLeft = (int) Math.round(panelXYConstraints.getWidth()
					* 14d / 496);
			int mrginTop = (int) Math.round(panelXYConstraints.getHeight() * 14d / 608);
			int topPanelX = mrginLeft;
			int topPanelY = mrginTop;
			int topPanelWidth = panelXYConstraints.getWidth() - 2 * topPanelX;
			int topPanelHeight = (int) Math.round(panelXYConstraints.getHeight() * 25d / 608);
			// The strip starts 2 px left of the margin and is 2 px wider, so its right edge still
			// meets the video's right edge (mrginLeft + width - 2*mrginLeft in both cases).
			topPanelConstraints = new XYConstraints(topPanelX - 2, topPanelY,
					topPanelWidth + 2, topPanelHeight);
			panel.add(topPanel, topPanelConstraints);
			int videoFontSize = (int) Math.round(frame.getRootSize().getHeight() * 16d / 768);
			videoPanel = new JPanel();
			videoPanel.setBackground(panel.getBackground());
			videoPanel.setLayout(new GridLayout(1, 1));
			videoCanvas = new VideoCanvas();
			videoCanvas.setBackground(Color.decode("#EEF3F7"));
			videoCanvas.setFont(new Font(SwingUtil.getFontFamily(
					"微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, videoFontSize));
			videoPanel.add(videoCanvas);
			int videoPanelWidth = panelXYConstraints.getWidth() - 2 * mrginLeft;
			int videoPanelHeight = (int) Math.round(panelXYConstraints.getHeight() * 260d / 608);
			int videoPanelX = mrginLeft;
			int videoPanelY = topPanelY + topPanelHeight;
			videoPanelConstraints = new XYConstraints(videoPanelX, videoPanelY,
					videoPanelWidth, videoPanelHeight);
			panel.add(videoPanel, videoPanelConstraints);
			// The placeholder image is shared by both panes and scaled only once, to the first
			// pane's video size; the right pane reuses it.
			if (noVideoImage == null) {
				Image skinImage = CarparkGuiSkinUtil.getCarparkGuiSkin()
						.newBufferedImage("no_video");
				noVideoImage = SwingUtil
						.resizeImage(skinImage, videoPanelWidth, videoPanelHeight);
			}
			videoCanvas.setNoVideoImage(noVideoImage);
			videoPanel.setBorder(BorderFactory.createLineBorder(
					Color.decode("#BFBFBF"), 1));
			initMidleButton(frame);
			initTopPanel(frame);
			// Left empty here; popSelectchanelMenu rebuilds its items on every click of the lane
			// button.
			selectchanelMenu = new JPopupMenu();
			selectchanelMenu.setBorder(BorderFactory.createLineBorder(new Color(209,217,222)));
		}

		/**
		 * Builds the lane button at the left of the strip and as many square status labels as fit
		 * to its right. At a 768 px root height the font is 12, the icon 9x6, the initial button
		 * width 6*12+5+9 = 86 and the reserved width 134.
		 */
		private void initTopPanel(CarparkMainFrame frame) {
			int arc = (int) Math.round(frame.getRootSize().getHeight() * 8d / 768);
			RoundPanelButton rb = new RoundPanelButton(arc, arc);
			// chanelNo is still empty at this point, so the command is just the prefix; resetCmd
			// later appends the camera number.
			rb.setCmd(CMD_CHANNEL_SELECT_PRE + chanelNo);
			int rbFontSize = (int) Math.round(frame.getRootSize().getHeight() * 12d / 768);
			Font font = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
					Font.PLAIN, rbFontSize);
			rb.getTextLabel().setToolTipText("点击更改车道");
			rb.getTextLabel().setFont(font);
			rb.getTextLabel().setForeground(Color.WHITE);
			rb.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb.setBorder(new RoundBorder(topPanel.getBackground(), arc));
			rb.setBackground(Color.decode("#4994F9"));
			rb.getTextLabel().addMouseListener(frame.roundButtonMouseListender);
			roudButtonsList.add(rb);
			selectChannelButton = rb;
			//水平垂直居中
			int picWith = rbFontSize * 3 / 4;//图片宽度,图片高度 16:24
			int picHeight = (int) Math.round(picWith * 16d / 24);
			rb.getTextLabel().setHorizontalTextPosition(SwingConstants.LEFT);
			rb.getTextLabel().setHorizontalAlignment(SwingConstants.CENTER);
			rb.getTextLabel().setIconTextGap(5);//图标间隙宽度
			// The initial width allows six characters; setPanelChannel recomputes it from the real
			// lane name.
			int rbwidth = 6 * rbFontSize + rb.getTextLabel().getIconTextGap() + picWith;
			//元件的最大大小
			maxTopButtonSize = (maxTabFontCount + 2) * rbFontSize
					+ rb.getTextLabel().getIconTextGap() + picWith;
			// The button is made taller than the strip by about 6/59 of its height: a 25 px strip
			// gives round(2.54) = 3 extra, so 28.
			int mazz1 =(int)Math.round(topPanelConstraints.getHeight() * 6d/59);
			int rbHeight = topPanelConstraints.getHeight() + mazz1;
			this.tabFontSize = rbFontSize;
			this.tabHeight = rbHeight;
			Image skinImage = CarparkGuiSkinUtil.getCarparkGuiSkin()
					.newBufferedImage("ic_down_white");
			ImageIcon icon = new ImageIcon(SwingUtil.resizeImage(skinImage,
					picWith, picHeight));
			rb.getTextLabel().setIcon(icon);
			//选中的值
			JPanel p1 = new JPanel();
			p1.setBackground(topPanel.getBackground());
			p1.setLayout(new XYLayout());
			p1.add(rb, new XYConstraints(1, 1, rbwidth, rbHeight));
			topPanel.add(p1,
					new XYConstraints(0, 0, maxTopButtonSize, topPanelConstraints.getHeight()));
			// 设备状态标签，从右向左排列
			int labHeight = topPanelConstraints.getHeight();
			int labWidth = labHeight;
			int marginSize = buttonMarginW;
			// Labels are square (strip height) and spaced by buttonMarginW. For example, a 470 px
			// strip minus 134 leaves 336; with 25 px labels and a 10 px gap, 336/35 gives 9
			// labels. If none fit, the list stays empty and setEqsState1 returns at once.
			int reMainWidth = topPanelConstraints.getWidth() - maxTopButtonSize;
			int count = reMainWidth / (labWidth + marginSize);
			if (count > 0) {
				eqStateLabelList = new ArrayList<>(count);
			} else {
				eqStateLabelList = new LinkedList<>();
			}
			// Pushes the labels down by about 5/59 of their height, i.e. 2 px for a 25 px strip.
			int mazz = (int) Math.round(labHeight * 5d / 59);
			int y = (topPanelConstraints.getHeight() - labHeight) / 2 + mazz;
			int x = topPanelConstraints.getWidth() - labWidth;
			eqStateSize = new Dimension(labWidth, labHeight);
			// Labels are added right to left, so the first list entry is the rightmost;
			// setEqsState1 fills them in list order, which puts the highest-priority equipment at
			// the right edge.
			for (int i = 0; i < count; i++) {
				JPanel p = new JPanel();
				p.setBackground(topPanel.getBackground());
				p.setLayout(new GridLayout(1, 1));
				JLabel l = new JLabel();
				l.setHorizontalAlignment(SwingConstants.CENTER);
				p.add(l);
				topPanel.add(p, new XYConstraints(x, y, labWidth, labHeight));
				x -= labWidth + marginSize;
				eqStateLabelList.add(l);
			}
		}

		/**
		 * Rewrites each button command in this pane so the text after its last '_' becomes the
		 * current camera number, e.g. open_pole_ becomes open_pole_E5, and later open_pole_E7.
		 * onClick dispatches only on the prefix and finds the pane through getPanex, so the suffix
		 * does not steer the handlers. Commands without '_' are left as they are.
		 */
		void resetCmd() {
			for (RoundPanelButton button : roudButtonsList) {
				if (button.getCmd() != null && button.getCmd().length() > 0) {
					int lastUnderscore = button.getCmd().lastIndexOf('_');
					if (lastUnderscore != -1) {
						String newCmd = button.getCmd().substring(0,
								lastUnderscore + 1) + cameraNo;
						button.setCmd(newCmd);
					}
				}
			}
		}

		/** 
		 * 初始化中间操作按钮
		 */
		private void initMidleButton(CarparkMainFrame frame) {
			// LinkedHashMap keeps insertion order, which fixes the left-to-right order and the
			// colour split: the first three entries get the first colour pair and the last two the
			// second. Each entry's Integer is filled with its measured width in the first loop.
			Map<String, KeyValueEntry<String, Integer>> buttons =new LinkedHashMap<>();
			buttons.put(CMD_REG_PLATE_PRE +chanelNo, new KeyValueEntry<>("识别车牌",null));
			buttons.put(CMD_SPECIAL_PASS_PRE +chanelNo, new KeyValueEntry<>("特殊车辆",null));
			buttons.put(CMD_CHANEL_PLATE_PASS_PRE +chanelNo, new KeyValueEntry<>("车牌放行",null));
			buttons.put(CMD_CLOSE_POLE_PRE +chanelNo, new KeyValueEntry<>("落杆",null));
			buttons.put(CMD_OPEN_POLE_PRE +chanelNo, new KeyValueEntry<>("起杆",null));
			int arc = (int) Math.round(frame.getRootSize().getHeight() * 8d / 768);
			Border border =new RoundBorder(panel.getBackground(), arc);
			Cursor handCursor= new Cursor(Cursor.HAND_CURSOR);
			Color rbFontColor =  Color.decode("#FFFFFF");
			int rbFontSize = (int) Math.round(frame.getRootSize().getHeight() * 14d / 768);
			Color rbMoveOutColor1 =Color.decode("#00b3ca");
			Color rbMoveOnColor1 =Color.decode("#0093a6");
			Color rbMoveOutColor2 =Color.decode("#38a0f4");
			Color rbMoveOnColor2 =Color.decode("#1690f3");
			//计算元件total大小
			Font font = new Font(SwingUtil.getFontFamily(
					"微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbFontSize);
			int x =videoPanelConstraints.getX();
			int totalSize = videoPanelConstraints.getWidth();
			int marginTop = (int) Math.round(panelXYConstraints.getHeight() * 8d/608) ;
			int y = marginTop + videoPanelConstraints.getY()
					+ videoPanelConstraints.getHeight();
			int height =  (int) Math.round(panelXYConstraints.getHeight() * 30d/608) ;
			int totalx = 0;//total大小
			// Each width is measured with two extra characters appended to the label as padding.
			for (Entry<String, KeyValueEntry<String, Integer>> en : buttons.entrySet()) {
				int width = SwingUtil.getStringFontSize(en.getValue().getKey() + "站位"
						, font).width;
				en.getValue().setValue(width);
				totalx += width;
			}
			// Spreads the leftover width over the four gaps between five buttons. With 468 px
			// available and 400 px of buttons, 68/4 = 17; the gap is capped at 10 and the excess
			// (17-10)*4 = 28 is added once after the third button. The last two buttons then end
			// flush at 400+4*10+28 = 468. A negative gap is clamped to 0.
			int grap0 =(totalSize - totalx)/(buttons.size()-1);
			if(grap0<0) {
				grap0 =0;
			}
			int grap1 =0;
			int grap = grap0;
			if(grap>10) {
				grap =10;
				grap1 = (grap0-grap) * (buttons.size()-1);
			}
			// initTopPanel also reads this as the spacing of the status labels.
			buttonMarginW =grap;
			int index = 0;
			for (Entry<String, KeyValueEntry<String, Integer>> en : buttons.entrySet()) {
				 RoundPanelButton rb = new RoundPanelButton(arc, arc);
				rb.setCmd(en.getKey());
				rb.getTextLabel().setFont(font);
				rb.getTextLabel().setForeground(rbFontColor);
				rb.getTextLabel().setText(en.getValue().getKey());
				rb.getTextLabel().setCursor(handCursor);
				rb.setBorder(border);
				if (index < 3) {
					rb.setBackground(rbMoveOutColor1);
					rb.setMoveOutBgColor(rbMoveOutColor1);
					rb.setMoveOnBgColor(rbMoveOnColor1);
				} else {
					rb.setBackground(rbMoveOutColor2);
					rb.setMoveOutBgColor(rbMoveOutColor2);
					rb.setMoveOnBgColor(rbMoveOnColor2);
				}
				rb.getTextLabel().addMouseListener(
						frame.roundButtonMouseListender);
				JPanel p1 = new JPanel();
				p1.setBackground(panel.getBackground());
				p1.setLayout(new XYLayout());
				// Each button sits 1 px inside a wrapper that is 2 px larger and placed 1 px up
				// and left, so the button itself lands at x, y.
				p1.add(rb, new XYConstraints(1, 1, en.getValue().getValue(), height));
				panel.add(p1,
						new XYConstraints(x -1, y - 1,en.getValue().getValue() + 2, height + 2));
				x +=grap+en.getValue().getValue();
				if(index ==2 && grap1>0) {
					x +=grap1;
				}
				roudButtonsList.add(rb);
				index++;
			}
			//水平线
			int marginTop1 = (int) Math.round(panelXYConstraints.getHeight() * 10d/608) ;
			 linelabel = new JPanel();
			linelabel.setOpaque(true);
			linelabel.setBackground(Color.decode("#DBDBDB"));
			int lineHeight =  (int) Math.round(panelXYConstraints.getHeight() * 1d/608) ;
			int lineWidth = videoPanelConstraints.getWidth();
			int lineX = videoPanelConstraints.getX();
			int lineY = y + height + marginTop1;
			// Both panes pass their separator's y and component to the frame; the right pane is
			// built second, so its values are passed last.
			frame.setConfirmDialogAbsY(lineY);
			frame.confrimDialogLineComponent=linelabel;
			// init reads lineCons to place the record panels below this line.
			lineCons = new XYConstraints(lineX, lineY, lineWidth, lineHeight);
			panel.add(linelabel, lineCons);
		}

		/**
		 * A null channel sets chanelNo to empty, which every button handler treats as "no lane"; a
		 * null camera sets cameraNo to empty, which playCamera treats as nothing to play. The lane
		 * button is resized to its text: a four-character name at font 12 gives (4+2)*12+5+9 = 86,
		 * capped at maxTopButtonSize-2. init passes repaint false, since the panel is not yet
		 * shown.
		 */
		void setPanelChannel(PassChannel channel, Equipment camera,boolean repaint) {
			if (camera == null) {
				cameraNo = "";
			} else {
				cameraNo = camera.getEquipmentNo();
			}
			if (channel == null) {
				chanelNo = "";
				selectChannelButton.getTextLabel().setText("未设通道");
			} else {
				chanelNo = channel.getChannelNo();
				
				String sx = channel.getChannel().getChannel_name();
				if (sx == null || sx.length() == 0) {
					sx = "未知通道";
				}
				selectChannelButton.getTextLabel().setText(sx);
			}
			resetCmd();
			int rbwidth= (selectChannelButton.getTextLabel().getText().length()+2) * tabFontSize
					+ selectChannelButton.getTextLabel().getIconTextGap() + selectChannelButton.getTextLabel().getIcon().getIconWidth();
			int maxSize = maxTopButtonSize -2;
			if(rbwidth  > maxSize) {
				rbwidth =maxSize;
			}
			// The button is removed and added back so that the new width constraints apply.
			Container pareant = selectChannelButton.getParent();
			pareant.remove(selectChannelButton);
			pareant.add(selectChannelButton, new XYConstraints(1, 1, rbwidth,
					tabHeight));
			if(repaint) {
			pareant.repaint();
			}
		}
		
		JPanel panel;
		XYConstraints panelXYConstraints;
		JPanel topPanel;
		XYConstraints topPanelConstraints;
		/**
		 * Set to an empty string rather than null in the shown assignments; onSelectCamera
		 * compares it with equals.
		 */
		String chanelNo = "";
		JPanel videoPanel;
		VideoCanvas videoCanvas;
		XYConstraints videoPanelConstraints;
		int maxTabFontCount = 8;
		int tabFontSize;
		int tabHeight;
		int maxTopButtonSize;
		// ==中间元件===
		int buttonMarginW =0;
		String cameraNo = "";
		//状态标签
		List<JLabel> eqStateLabelList;
		Dimension eqStateSize;
		JPanel linelabel;
		private XYConstraints lineCons;
		/**
		 * Native component ID of videoCanvas, set only in onWindowOpened; playCamera does nothing
		 * while it is null, so no video starts before the window opens.
		 */
		Long hwnd = null;
		RoundPanelButton selectChannelButton;//当前车道[进场,出场]
		/**
		 * Holds the lane button and the five action buttons; resetCmd rewrites them and getPanex
		 * searches them to map a click to its pane.
		 */
		List<RoundPanelButton> roudButtonsList = new LinkedList<RoundPanelButton>();
		
		private JPopupMenu selectchanelMenu;
		
	}

	private Panex leftPane;
	private Panex rightPane;

	private Image noVideoImage;

	/**
	 * onClick matches clicks against these prefixes with startsWith.
	 */
	private static final String CMD_CHANNEL_SELECT_PRE = "main_select_channel_";// +chanelNo
	private static final String CMD_OPEN_POLE_PRE = "open_pole_";
	private static final String CMD_CLOSE_POLE_PRE = "close_pole_";
	private static final String CMD_REG_PLATE_PRE = "hand_reg_plate_";
	private static final String CMD_CHANEL_PLATE_PASS_PRE="chanel_plate_pass_";
	private static final String CMD_SPECIAL_PASS_PRE="special_pass_";
	/**
	 * Runtime data file holding leftcno, lefteno, rightcno and righteno; it is read in init and
	 * written by onSelectCamera when a user choice changes the result.
	 */
	private static final String configName = "mainPassPane.conf";
	private Properties guiPassMainConfig;

	/**
	 * Caches status icons by name, shared by both panes and by the timer-driven refresh;
	 * Boolean.FALSE marks a name with no skin image, so it is not looked up again.
	 */
	private Map<String, Object> eqSateIconMap = new ConcurrentHashMap<String, Object>();

	/**
	 * Non-null once onWindowOpened has run, which also limits that method's body to a single run.
	 */
	private ScheduledFuture<?> stateMoniterHandler;
	private CarparkMainFrame mainFrame;

	/**
	 * Splits the area into two equal panes with a gap scaled from 14 px at a 1280 px root width:
	 * 1020 px wide gives a 1018 px inner width and panes of (1018-14)/2 = 502. It then resolves
	 * lanes and cameras and shows their status, but starts no video; that waits for
	 * onWindowOpened.
	 */
	@Override
	public void init(Dimension size, CarparkMainFrame frame) {
		mainFrame = frame;
		// Loaded only on the first init, so a later init keeps the settings already in memory.
		if (guiPassMainConfig == null) {
			guiPassMainConfig = ServiceUtil.getServiceContext()
					.readLocalRuntimeData("gui", configName, configName);
		}
		this.setLayout(new XYLayout());
		leftPane = new Panex();
		int x = 1;
		int y = 1;
		int width = size.width - 2 * x;
		int height = size.height - 2 * y;
		int margx = (int) Math.round(frame.getRootSize().getWidth() * 14d / 1280);
		int paneX = x;
		int paneY = y;
		int paneWidth = (width - margx) / 2;
		int paneHeight = height;
		XYConstraints leftcons = new XYConstraints(paneX, paneY, paneWidth, paneHeight);
		leftPane.intPanex(frame, this, leftcons);
		paneX += paneWidth + margx;
		rightPane = new Panex();
		XYConstraints rightcons = new XYConstraints(paneX, paneY, paneWidth, paneHeight);
		rightPane.intPanex(frame, this, rightcons);
		passRecordPanel = new MainPassRecordPanel();
		// The record panels fill the space below each separator line, with an 8/608 margin above
		// and below: height = pane height - line y - line height - 2*margin.
		int rplamarginTop = (int) Math.round(leftPane.panelXYConstraints.getHeight() * 8d/608) ;
		Dimension passRecordSize = new Dimension(leftPane.lineCons.getWidth(), (leftcons.getHeight()
				- leftPane.lineCons.getY() - leftPane.lineCons.getHeight()-2*rplamarginTop));
		leftPane.panel.add(passRecordPanel, new XYConstraints(leftPane.lineCons.getX(),
				leftPane.lineCons.getY() + leftPane.lineCons.getHeight() + rplamarginTop, passRecordSize.width,
				passRecordSize.height));
		passRecordPanel.setBackground(leftPane.panel.getBackground());
		
		passRecordPanel.init(passRecordSize, frame);
		presenceRecordPanel = new MainPresenceRecordPanel();
		
		int rplamarginTop0 = (int) Math.round(rightPane.panelXYConstraints.getHeight() * 8d/608) ;
		Dimension presenceRecordPanelSize = new Dimension(rightPane.lineCons.getWidth(), (rightcons.getHeight()
				- rightPane.lineCons.getY() -rightPane.lineCons.getHeight()-2*rplamarginTop0));
		rightPane.panel.add(presenceRecordPanel, new XYConstraints(rightPane.lineCons.getX(),
				rightPane.lineCons.getY() +rightPane.lineCons.getHeight() + rplamarginTop0, presenceRecordPanelSize.width,
				presenceRecordPanelSize.height));
		presenceRecordPanel.setBackground(rightPane.panel.getBackground());
		
		presenceRecordPanel.init(presenceRecordPanelSize, frame);
		// Gives the frame the right edge of the right pane, to go with the line y and component
		// set in initMidleButton.
		frame.setConfirmDialogLineX(paneX + paneWidth);

		// Created empty; its items are built on the first click of the special-vehicle button.
		specialCarMenu =new JPopupMenu();
		specialCarMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
		specialCarMenuFontSize = (int) Math.round(frame.getRootSize().getHeight() * 14d /768);
		specialCarMenuFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.PLAIN, specialCarMenuFontSize);
		specialCarMenuHeight = (int) Math.round(frame.getRootSize().getHeight() * 25d/768);
		// Holds (channel, camera) for left, then right; any part may be null, and setPanelChannel
		// turns nulls into empty selections.
		KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>> ents = getChanelEquipment(guiPassMainConfig);
		KeyValueEntry<PassChannel,Equipment> leftEntry= ents.getKey();
		KeyValueEntry<PassChannel,Equipment> rightEntry= ents.getValue();
		leftPane.setPanelChannel(leftEntry.getKey(), leftEntry.getValue(),false);
		rightPane.setPanelChannel(rightEntry.getKey(), rightEntry.getValue(),false);
		setEqsState0();
		// Timers, history loading, event registration and video start are deferred to the
		// window-open event, where the canvas hwnd values are read.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				onWindowOpened();
			}
		});
	}

	/**
	 * The null check on stateMoniterHandler guards the whole body, so a second open event does
	 * nothing. The canvas IDs are read before playCamera, which skips any pane whose hwnd is null.
	 */
	private void onWindowOpened() {
		if (stateMoniterHandler == null) {
			// The first refresh runs after 5 s and then every 5 s on the service's scheduled
			// executor; onMainWindowDispose cancels it.
			stateMoniterHandler = ServiceUtil.getServiceContext()
					.getScheduledExecutorService()
					.scheduleAtFixedRate(new Runnable() {

						@Override
						public void run() {
							setEqsState();
						}
					}, 5, 5, TimeUnit.SECONDS);
			leftPane.hwnd = CarparkGuiUtil.getComponentID(leftPane.videoCanvas);
			rightPane.hwnd = CarparkGuiUtil
					.getComponentID(rightPane.videoCanvas);
			
			// 加载最近一条通行记录
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try {
						// With deploy type 1, the query matches records of the local lanes: one
						// lane by equality, several by an IN list. With no local lanes it falls
						// back to this host's number, as every other deploy type does.
						SearchParam p = new SearchParam();
						if (ServiceUtil
								.getServiceContext().getCarparkLocalConfig()
								.getCarpark_deploy_type() == 1) {
							List<String> list = new LinkedList<>();
							Enumeration<PassChannel> cx = ServiceUtil.getServiceContext()
									.getPassChannelManager().getChannels();
							if (cx != null) {
								while (cx.hasMoreElements()) {
									PassChannel c = cx.nextElement();
									if (c.isLocalHostChannel()) {
										list.add(c.getChannelNo());
									}
								}
							}
							if (list.isEmpty()) {
								p.addEQ("pass_host_no", ServiceUtil
										.getServiceContext().getLocalHostNo());
							} else if (list.size() == 1) {
								p.addEQ("pass_channel_no", list.get(0));
							} else {
								p.addINList("pass_channel_no", list);
							}
						} else {
							p.addEQ("pass_host_no", ServiceUtil
									.getServiceContext().getLocalHostNo());
						}
						// The window runs from two months ago up to now, with milliseconds
						// cleared; a run at 10:30:15.250 puts both bounds at 10:30:15.000.
						Calendar cl = Calendar.getInstance();
						cl.set(Calendar.MILLISECOND, 0);
						p.addLTE("pass_time", cl.getTime());
						cl.add(Calendar.MONTH, -2);
						p.addGTE("pass_time", cl.getTime());
						p.setOrerbySql("pass_time DESC ,area_level ASC");
						CommonDaoService daoService = (CommonDaoService) ServiceUtil
								.getServiceContext()
								.getService(CommonDaoService.class);
						// Asks for one row with no count query, so only the newest record is
						// fetched: latest pass_time first, then lowest area_level.
						Pagination p1 = new Pagination();
						p1.setNeedQueryCount(false);
						p1.setGotoPage(1);
						p1.setPageSize(1);
						p1.setRecordsCount(1l);
						CarparkPassRecord record = daoService.selectOne(p,
								CarparkPassRecord.class, p1);
						if (record != null) {
							passRecordPanel.setPassRecord(record);
						}
					} catch (Exception ex) {
						GuiLog.getLog().warn("", ex);
					}
				}
			});
			// From here on, handleEvent receives the events listed in getIntestEventId.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.registerParkingEventListener(this);
			presenceRecordPanel.reload();
			playCamera(leftPane, true);
			playCamera(rightPane, true);
		}
	}

	/**
	 * Works out which lane and camera each pane shows from a config with leftcno, lefteno,
	 * rightcno and righteno. Configured lanes are kept only if local. A lane set on both sides
	 * stays on one side unless it has two or more type-33 items. Empty sides are filled from other
	 * local lanes, entry lanes to the left and exit lanes to the right, then the other kind. A
	 * lone lane with several type-33 items fills both sides. Each side then gets its configured
	 * camera or the first one, never the same one for both.
	 */
	private KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>> getChanelEquipment(
			Properties config) {
		PassChannelManager channelManager = ServiceUtil.getServiceContext()
				.getPassChannelManager();
		PassChannel leftChanel = null;
		PassChannel rightChannel = null;
		String leftChanelNo = config.getProperty("leftcno");
		String rightChanelNo = config.getProperty("rightcno");
		if (leftChanelNo != null && leftChanelNo.length() > 0) {
			PassChannel c = channelManager.getPassChannel(leftChanelNo);
			if (c != null && c.isLocalHostChannel()) {
				leftChanel = c;
			}
		}
		if (rightChanelNo != null && rightChanelNo.length() > 0) {
			PassChannel c = channelManager.getPassChannel(rightChanelNo);
			if (c != null && c.isLocalHostChannel()) {
				rightChannel = c;
			}
		}
		Map<String, ChannelArea> channelAreaMap = ServiceUtil
				.getServiceContext().getDBConfigCache().getChannelAreas();
		// The same lane on both sides is kept only if it has two or more type-33 items to split;
		// otherwise it stays on the right if it has exit areas, and on the left if not.
		if (leftChanel != null && rightChannel != null
				&& leftChanel.getChannelNo()
						.equals(rightChannel.getChannelNo())) {
			List<Equipment> chanelCameraList = leftChanel
					.getEquipmentList(33);
			if (chanelCameraList == null || chanelCameraList.size() <= 1) {
				// 默认使用进场车道
				boolean isEnter = true;
				if (channelAreaMap != null) {
					ChannelArea ca = channelAreaMap.get(leftChanel
							.getChannelNo());
					if (ca != null && ca.getExitAreas() != null
							&& !ca.getExitAreas().isEmpty()) {
						isEnter = false;
					}
				}
				if (isEnter) {
					rightChannel = null;
				} else {
					leftChanel = null;
				}
			}
		}
		// A lane counts as exit when its ChannelArea lists exit areas, otherwise as entry,
		// including when it has no area entry. Lanes already chosen are excluded, and candidates
		// are taken in enumeration order. With entries A and B and exit C, and nothing configured,
		// left gets A and right gets C; with only entries A and B, right falls back to B.
		if (leftChanel == null || rightChannel == null) {
			Enumeration<PassChannel> channels = channelManager.getChannels();
			LinkedList<PassChannel> enterChanels = new LinkedList<>();
			LinkedList<PassChannel> exitChanels = new LinkedList<>();
			while (channels.hasMoreElements()) {
				PassChannel c = channels.nextElement();
				if (c.isLocalHostChannel()
						&& (leftChanel == null || !c.getChannelNo().equals(
								leftChanel.getChannelNo()))
						&& (rightChannel == null || !c.getChannelNo().equals(
								rightChannel.getChannelNo()))) {
					boolean isEnter = true;
					if (channelAreaMap != null) {
						ChannelArea ca = channelAreaMap.get(c.getChannelNo());
						if (ca != null && ca.getExitAreas() != null
								&& !ca.getExitAreas().isEmpty()) {
							isEnter = false;
						}
					}
					if (isEnter) {
						enterChanels.offer(c);
					} else {
						exitChanels.offer(c);
					}
				}
			}
			if (leftChanel == null) {
				leftChanel = enterChanels.poll();
			}
			if (rightChannel == null) {
				rightChannel = exitChanels.poll();
			}
			if (leftChanel == null) {
				leftChanel = exitChanels.poll();
			}
			if (rightChannel == null) {
				rightChannel = enterChanels.poll();
			}
		}
		Equipment leftCamera = null;
		Equipment rightCamera = null;
		List<Equipment> leftChanelCameraList = null;
		List<Equipment> rightChanelCameraList = null;
		// When only one side has a lane and it has several type-33 items, both sides use that lane
		// and the same list object, so a camera taken for one side is gone for the other.
		if (leftChanel != null && rightChannel == null) {
			leftChanelCameraList = leftChanel
					.getEquipmentList(33);
			if (leftChanelCameraList != null && leftChanelCameraList.size() > 1) {
				rightChannel = leftChanel;
				rightChanelCameraList = leftChanelCameraList;
			}
		} else if (leftChanel == null && rightChannel != null) {
			rightChanelCameraList = rightChannel
					.getEquipmentList(33);
			if (rightChanelCameraList != null
					&& rightChanelCameraList.size() > 1) {
				leftChanel = rightChannel;
				leftChanelCameraList = rightChanelCameraList;
			}
		} else if (leftChanel != null && rightChannel != null) {
			// The same lane on both sides also shares one list, for the same reason.
			if (leftChanel.getChannelNo().equals(rightChannel.getChannelNo())) {
				leftChanelCameraList = leftChanel
						.getEquipmentList(33);
				rightChanelCameraList = leftChanelCameraList;
			} else {
				leftChanelCameraList = leftChanel
						.getEquipmentList(33);
				rightChanelCameraList = rightChannel
						.getEquipmentList(33);
			}
		}
		// The labelled block lets the loop stop at the first match through break find. The matched
		// camera is removed from the list, so the fallback below cannot pick it again for the
		// other side when the list is shared.
		find: {
			if (leftChanelCameraList != null && !leftChanelCameraList.isEmpty()) {
				String configeqNo = config.getProperty("lefteno");
				if (configeqNo != null && configeqNo.length() > 0) {
					for (Iterator<Equipment> it = leftChanelCameraList
							.iterator(); it.hasNext();) {
						Equipment eq = it.next();
						if (configeqNo.equals(eq.getEquipmentNo())) {
							leftCamera = eq;
							it.remove();
							break find;
						}
					}
				}
			}
		}
		find: {
			if (rightChanelCameraList != null
					&& !rightChanelCameraList.isEmpty()) {
				String configeqNo = config.getProperty("righteno");
				if (configeqNo != null && configeqNo.length() > 0) {
					for (Iterator<Equipment> it = rightChanelCameraList
							.iterator(); it.hasNext();) {
						Equipment eq = it.next();
						if (configeqNo.equals(eq.getEquipmentNo())) {
							rightCamera = eq;
							it.remove();
							break find;
						}
					}
				}
			}
		}
		// With no configured match, the first remaining item is taken: a shared list [K1,K2] with
		// lefteno K2 gives left K2, and then right takes K1.
		if (leftCamera == null && leftChanelCameraList != null
				&& !leftChanelCameraList.isEmpty()) {
			leftCamera = leftChanelCameraList.remove(0);
		}
		if (rightCamera == null && rightChanelCameraList != null
				&& !rightChanelCameraList.isEmpty()) {
			rightCamera = rightChanelCameraList.remove(0);
		}
		// With separate lists the same equipment number can come up on both sides; in that case
		// the right side gets no camera.
		if (leftCamera != null
				&& rightCamera != null
				&& rightCamera.getEquipmentNo().equals(
						leftCamera.getEquipmentNo())) {
			rightCamera = null;
		}
		KeyValueEntry<PassChannel, Equipment> leftEntry = new KeyValueEntry<PassChannel, Equipment>(
				leftChanel, leftCamera);
		KeyValueEntry<PassChannel, Equipment> rightEntry = new KeyValueEntry<PassChannel, Equipment>(
				rightChannel, rightCamera);
		return new KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>>(
				leftEntry, rightEntry);
	}

	/**
	 * Cleared by disSelected and set by doSelect; the status refresh, playback and selectCamera
	 * check it, so a hidden layer does none of that work. It is volatile because the scheduler
	 * thread reads it.
	 */
	private volatile boolean isShowPanel = true;
	/**
	 * While true, no playback starts; stopping a stream and changing the selection still go ahead.
	 */
	public volatile boolean lockPlay = false;
	
	/**
	 * Also hides the special-vehicle menu if it is open.
	 */
	@Override
	public void disSelected() {
		isShowPanel = false;
		if (presenceRecordPanel != null) {
			presenceRecordPanel.onDisSelect();
		}
		if (passRecordPanel != null) {
			passRecordPanel.onDisSelect();
		}
		if (specialCarMenu != null && specialCarMenu.isVisible()) {
			specialCarMenu.setVisible(false);
		}
	}

	/**
	 * Restarts both panes' video with canvas resets and refreshes the icons at once, instead of
	 * waiting for the next 5 s tick.
	 */
	@Override
	public void doSelect() {
		isShowPanel = true;
		if (presenceRecordPanel != null) {
			presenceRecordPanel.onSelect();
		}
		if (passRecordPanel != null) {
			passRecordPanel.onSelect();
		}
		doPlayCalmera();
		setEqsState0();
	}
	
	public  void doPlayCalmera() {
		if (lockPlay) {
			return;
		}
		if (!isShowPanel) {
			return;
		}
		playCamera(leftPane, false);
		playCamera(rightPane, false);
	}

	/**
	 * Starts the pane's camera into its canvas unless the camera's action already reports this
	 * canvas's ID as its playing target. With init true (window open), every resetCount call is
	 * skipped. Otherwise the canvas count is reset when the camera is not working properly, when a
	 * new play is issued, or when the pane has no camera. Errors are logged, so one pane failing
	 * does not stop the other.
	 */
	private void playCamera(Panex pex, boolean init) {
		try {
			if (lockPlay) {
				return;
			}
			if (!isShowPanel) {
				return;
			}
			if (pex != null && pex.videoCanvas != null && pex.hwnd != null) {
				if (pex.cameraNo != null && pex.cameraNo.length() > 0) {
					Equipment eq = ServiceUtil.getServiceContext()
							.getEquipmentManager()
							.getByEquipmentNo(pex.cameraNo);
					if (eq != null) {
						Object onj = eq.getEquipmentAction();
						if (onj instanceof CameraAction) {
							CameraAction action = (CameraAction) onj;
							if (!action.isWorkingProperly() && !init) {
								pex.videoCanvas.resetCount();
							}
							Long x = action.getPlayingComponentID();
							// A camera that is playing nowhere, or into another canvas, gets a
							// play request carrying this canvas's ID.
							if (x == null || x.longValue() != pex.hwnd) {
								if (!init) {
									pex.videoCanvas.resetCount();
								}
								Map<String, Object> param = new HashMap<String, Object>();
								param.put("componentID",
										pex.hwnd);
								action.play(param);
							}
						}
					}
				} else {
					if (!init) {
						pex.videoCanvas.resetCount();
					}
				}
			}
		} catch (Throwable e) {
			LogUtil.getLog().error("", e);
		}
	}

	/**
	 * Unregisters in finally, so the listener is removed even if cancelling the timer or disposing
	 * the presence panel throws; cancel(true) may interrupt a refresh that is running.
	 */
	@Override
	public void onMainWindowDispose() {
		try {
			if (stateMoniterHandler != null) {
				stateMoniterHandler.cancel(true);
			}
			if (presenceRecordPanel != null) {
				presenceRecordPanel.onMainWindowDispose();
			}
		} finally {
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.unRegisterParkingEventListener(this);
		}
	}

	@Override
	public Component getLayerComponent() {
		return this;
	}

	/**
	 * Listener for the lane menu items only: their commands start with L: or R:, and any other
	 * command, or a null one, is ignored. Choices made here are saved to the config file.
	 */
	private ActionListener actionListener = new ActionListener() {

		private String selctLC = "L:";
		private String selctRC = "R:";

		@Override
		public void actionPerformed(ActionEvent event) {
			String cmd = event.getActionCommand();
			if (cmd == null) {
				return;
			}
			if (cmd.startsWith(selctLC) || cmd.startsWith(selctRC)) {
				onSelectCamera(cmd, true);
			}
		}
	};

	/**
	 * Parses "L:" or "R:" + channel + "+" + camera. Both prefixes are two characters long, so the
	 * "L:" length strips either one. The split is at the last '+': L:C1+E5 gives C1 and E5, and
	 * L:C1+ gives C1 with an empty camera. The choice and the other pane's values are re-resolved,
	 * optionally saved, and only panes whose lane or camera changed are stopped, rebound and
	 * replayed.
	 */
	private void onSelectCamera(String cmd, boolean storeConfig) {
		String selctLC = "L:";
		String key = cmd.substring(selctLC.length(), cmd.length());
		int plu = key.lastIndexOf('+');
		if (plu == -1) {
			return;
		}
		String selectChannelNo = key.substring(0, plu);
		String selectCameraNo = key.substring(plu + 1, key.length());
		// 是否左边选中
		boolean isLeft = cmd.startsWith(selctLC);
		Panex selectpanex;
		Panex notSelectPanex;
		if (isLeft) {
			selectpanex = leftPane;
			notSelectPanex = rightPane;
		} else {
			selectpanex = rightPane;
			notSelectPanex = leftPane;
		}
		// Choosing the entry that is already shown does nothing.
		if (selectChannelNo.equals(selectpanex.chanelNo)
				&& selectCameraNo.equals(selectpanex.cameraNo)) {
			return;
		}
		Properties newConfig = new Properties();
		String notCno;
		String notEno;
		if (isLeft) {
			newConfig.setProperty("leftcno", selectChannelNo);
			newConfig.setProperty("lefteno", selectCameraNo);
			notCno = "rightcno";
			notEno = "righteno";
		} else {
			newConfig.setProperty("rightcno", selectChannelNo);
			newConfig.setProperty("righteno", selectCameraNo);
			notCno = "leftcno";
			notEno = "lefteno";
		}
		// If the other pane shows exactly the chosen lane and camera, the panes swap and the other
		// pane gets this pane's previous selection. If only the lane matches, the other pane keeps
		// its own, and getChanelEquipment splits the lane's cameras between the two.
		if (selectChannelNo.equals(notSelectPanex.chanelNo)) {
			// 交换通道冲突
			if (selectCameraNo.equals(notSelectPanex.cameraNo)) {
				newConfig.setProperty(notCno, selectpanex.chanelNo);
				newConfig.setProperty(notEno, selectpanex.cameraNo);
			} else {
				newConfig.setProperty(notCno, notSelectPanex.chanelNo);
				newConfig.setProperty(notEno, notSelectPanex.cameraNo);
			}
		} else {
			newConfig.setProperty(notCno, notSelectPanex.chanelNo);
			newConfig.setProperty(notEno, notSelectPanex.cameraNo);
		}
		// 重新匹配通道摄像头
		KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>> ents = getChanelEquipment(newConfig);
		KeyValueEntry<PassChannel, Equipment> leftEntry = ents.getKey();
		KeyValueEntry<PassChannel, Equipment> rightEntry = ents.getValue();
		// Records the resolved result with empty strings for nulls, so its properties are never
		// null and the equals checks below cannot throw.
		Properties newConfig0 = new Properties();
		newConfig0.setProperty("leftcno",
				leftEntry.getKey() == null ? "" : leftEntry.getKey()
						.getChannelNo());
		newConfig0.setProperty("lefteno",
				leftEntry.getValue() == null ? "" : leftEntry.getValue()
						.getEquipmentNo());
		newConfig0.setProperty("rightcno",
				rightEntry.getKey() == null ? "" : rightEntry.getKey()
						.getChannelNo());
		newConfig0.setProperty("righteno",
				rightEntry.getValue() == null ? "" : rightEntry.getValue()
						.getEquipmentNo());
		// Saves only when storeConfig is true and the stored settings differ. selectCamera passes
		// false, so its changes leave guiPassMainConfig untouched, and resetMonitorPaneByConfig
		// can return to the stored choice.
		if (storeConfig && !guiPassMainConfig.equals(newConfig0)) {
			guiPassMainConfig.putAll(newConfig0);
			ServiceUtil
					.getServiceContext()
					.storeRuntimeDataToFile("gui", configName, configName,
							guiPassMainConfig);
		}
		boolean playLeft = false;
		boolean playRight = false;
		// 判断改变通道
		if (newConfig0.getProperty("leftcno").equals(leftPane.chanelNo)) {
			// 判断是否改变摄像头
			if (!newConfig0.getProperty("lefteno").equals(leftPane.cameraNo)) {
				// 停止播放
				stopPlayCamera0(leftPane.cameraNo);
				// Same lane with a new camera: only cameraNo changes, while the lane button and
				// icons stay as they are.
				leftPane.cameraNo = newConfig0.getProperty("lefteno");
				playLeft = true;
			}
		} else {
			// 停止播放
			stopPlayCamera0(leftPane.cameraNo);
			// 通道改变
			leftPane.setPanelChannel(leftEntry.getKey(),
					leftEntry.getValue(),true);
			setEqsState1(leftPane);
			playLeft = true;
		}
		if (newConfig0.getProperty("rightcno").equals(rightPane.chanelNo)) {
			// 判断是否改变摄像头
			if (!newConfig0.getProperty("righteno").equals(rightPane.cameraNo)) {
				// 停止播放
				stopPlayCamera0(rightPane.cameraNo);
				rightPane.cameraNo = newConfig0.getProperty("righteno");
				playRight = true;
			}
		} else {
			// 停止播放
			stopPlayCamera0(rightPane.cameraNo);
			rightPane.setPanelChannel(rightEntry.getKey(),
					rightEntry.getValue(),true);
			setEqsState1(rightPane);
			playRight = true;
		}
		// Playback is deferred to a later Swing event and re-checks lockPlay and isShowPanel when
		// it runs, since either may have changed in the meantime.
		boolean anyPlay = playLeft || playRight;
		if (anyPlay) {
			final boolean playLeft0 = playLeft;
			final boolean playRight0 = playRight;
			if (!lockPlay) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (lockPlay) {
							return;
						}
						if (!isShowPanel) {
							return;
						}
						if (playLeft0) {
							playCamera(leftPane, false);
						}
						if (playRight0) {
							playCamera(rightPane, false);
						}
					}
				});
			}
		}
	}

	/**
	 * Stops the camera only if its action reports a playing component, and waits at most 200 ms
	 * for the result. A timeout or error from that wait is ignored so the switch goes on; empty or
	 * unknown numbers do nothing.
	 */
	private void stopPlayCamera0(String cameraNo) {
		try {
			if (cameraNo != null && cameraNo.length() > 0) {
				Equipment eq = ServiceUtil.getServiceContext()
						.getEquipmentManager().getByEquipmentNo(cameraNo);
				if (eq != null) {
					Object onj = eq.getEquipmentAction();
					if (onj instanceof CameraAction) {
						CameraAction action = (CameraAction) onj;
						Long x = action.getPlayingComponentID();
						if (x != null) {
							OperationFuture<Integer> future = action.stopPlay(null);
							try {
								future.get(200, TimeUnit.MILLISECONDS);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			GuiLog.getLog().error("", e);
		}
	}

	/**
	 * Menu item that carries the lane, attribute key and text it stands for; actionPerformed reads
	 * them back. onClick overwrites them each time the menu is shown for a lane.
	 */
	private static class SpecialCarMenuItem extends JMenuItem { 
		private static final long serialVersionUID = 1L;
		private volatile String channelNo;
		private volatile String reason_code;
		private volatile String des;
	}
	
	/**
	 * Rebuilds the pane's lane menu from the current local lanes on every click. Each type-33 item
	 * of a lane gets one entry, and a lane without any gets a single entry whose command ends in
	 * '+', so choosing it gives an empty camera. Old items lose the listener before removeAll.
	 */
	private void popSelectchanelMenu(String cmd, MouseEvent event) {
		Panex panex = getPanex(event);
		if (panex == null) {
			return;
		}
		int count = panex.selectchanelMenu.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component c = panex.selectchanelMenu.getComponent(i);
			if (c != null && c instanceof JMenuItem) {
				((JMenuItem) c).removeActionListener(actionListener);
			}
		}
		panex.selectchanelMenu.removeAll();
		int itemFontSize = (int) Math.round(mainFrame.getRootSize()
				.getHeight() * 13d / 768);
		Font itemFont = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.PLAIN, itemFontSize);
		Enumeration<PassChannel> channels = ServiceUtil.getServiceContext()
				.getPassChannelManager().getChannels();
		String tx;
		if (panex == leftPane) {
			tx = "L:";
		} else {
			tx = "R:";
		}
		// Marker placed before the text of the current selection.
		char serl = 0x221A;
		// Uses the same format as the item commands, so equals finds the current selection; a left
		// pane on C1 with camera E5 gives L:C1+E5.
		String selectkey = tx + panex.chanelNo + "+"
				+ panex.cameraNo;
		if (channels != null) {
			while (channels.hasMoreElements()) {
				PassChannel pchanel = channels.nextElement();
				if (!pchanel.isLocalHostChannel()) {
					continue;
				}
				List<Equipment> eqlist = pchanel
						.getEquipmentList(33);
				if (eqlist == null || eqlist.isEmpty()) {
					JMenuItem item = new JMenuItem();
					String key = tx + pchanel.getChannelNo() + "+";
					String c;
					// Unselected entries get a full-width space in place of the marker, so the
					// names line up.
					if (key.equals(selectkey)) {
						// 设置勾
						c = serl+" ";
					} else {
						// 设置站位
						c = "　";
					}
					String textName = c + pchanel.getChannel().getChannel_name();
					item.setText(textName);
					// 设置前缀
					item.setActionCommand(key);
					item.addActionListener(actionListener);
					item.setFont(itemFont);
					// The preferred width is the text plus four extra characters of room, and the
					// height is about twice the font size.
					int w = SwingUtil.getStringFontSize(textName+"空格空格", itemFont).width;
					item.setPreferredSize(new Dimension(w, 2*itemFontSize+3));
					panex.selectchanelMenu.add(item);
				} else {
					for (Equipment eq : eqlist) {
						JMenuItem item = new JMenuItem();
						String key = tx + pchanel.getChannelNo() + "+"
								+ eq.getEquipmentNo();
						String c;
						if (key.equals(selectkey)) {
							// 设置勾
							c = serl+" ";
						} else {
							// 设置站位
							c = "　";
						}
						String textName = c + pchanel.getChannel().getChannel_name() + " [" + eq.getName()
								+ "]";
						item.setText(textName);
						// 设置前缀
						item.setActionCommand(key);
						item.addActionListener(actionListener);
						item.setFont(itemFont);
						int w = SwingUtil.getStringFontSize(textName+"空格空格", itemFont).width;
						item.setPreferredSize(new Dimension(w, 2*itemFontSize+3));
						panex.selectchanelMenu.add(item);
					}
				}
			}
		}
		// With no local lanes, a single item without a listener reports that nothing is
		// configured.
		if (panex.selectchanelMenu.getComponentCount() == 0) {
			String textName ="本机未配置管理通道";
			JMenuItem item = new JMenuItem(textName);
			item.setFont(itemFont);
			int wa = SwingUtil.getStringFontSize("  " + textName + "  ", itemFont).width;
			item.setPreferredSize(new Dimension(wa, 2*itemFontSize+3));
			panex.selectchanelMenu.add(item);
		}
		// The menu opens at the click point, relative to the clicked component.
		Point p = event.getPoint();
		panex.selectchanelMenu.show((Component) event.getSource(), p.x, p.y);
	}

	/**
	 * Returns (channel, camera) for a pane only when both are set and the lane still exists in the
	 * channel manager; otherwise null, including before init has built the panes.
	 */
	KeyValueEntry<String, String> getCurrentSelectCamera(boolean right) {
		Panex pane = right ? rightPane : leftPane;
		if (pane == null) {
			return null;
		}
		String channelNo = pane.chanelNo;
		if (channelNo == null || channelNo.length() == 0) {
			return null;
		}
		PassChannel passChannel = ServiceUtil.getServiceContext()
				.getPassChannelManager().getPassChannel(channelNo);
		if (passChannel == null) {
			return null;
		}
		String cameraNo = pane.cameraNo;
		if (cameraNo == null || cameraNo.length() == 0) {
			return null;
		}
		return new KeyValueEntry<String, String>(channelNo, cameraNo);
	}

	/**
	 * Re-applies the stored selection through selectCamera, which does not save; a side is skipped
	 * when its lane or camera resolves to null. The left change is applied first, so the right one
	 * is resolved against the left pane's new values.
	 */
	void resetMonitorPaneByConfig() {
		KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>> ents = getChanelEquipment(guiPassMainConfig);
		if (ents != null) {
			KeyValueEntry<PassChannel, Equipment> leftEntry = ents.getKey();
			KeyValueEntry<PassChannel, Equipment> rightEntry = ents.getValue();
			if (leftEntry != null && leftEntry.getKey() != null
					&& leftEntry.getValue() != null) {
				selectCamera(
						false,
						leftEntry.getKey().getChannelNo(),
						leftEntry.getValue().getEquipmentNo());
			}
			if (rightEntry != null && rightEntry.getKey() != null
					&& rightEntry.getValue() != null) {
				selectCamera(
						true,
						rightEntry.getKey().getChannelNo(),
						rightEntry.getValue().getEquipmentNo());
			}
		}
	}

	/**
	 * Applies a camera choice that comes from outside the lane menu. It is ignored while the panel
	 * is hidden, and for an unknown lane or equipment, equipment without a driver, a type other
	 * than 33, equipment not linked to the lane, or an action that is not a CameraAction.
	 * Otherwise it builds the same L:/R: command and runs onSelectCamera without saving.
	 */
	void selectCamera(boolean right, String channelNo, String cameraNo) {
		if (!isShowPanel) {
			return;
		}
		if (channelNo == null || channelNo.length() == 0) {
			return;
		}
		PassChannel channel = ServiceUtil.getServiceContext()
				.getPassChannelManager().getPassChannel(channelNo);
		if (channel == null) {
			return;
		}
		if (cameraNo == null || cameraNo.length() == 0) {
			return;
		}
		Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager()
				.getByEquipmentNo(cameraNo);
		if (eq == null) {
			return;
		}
		if (eq.getDriver() == null) {
			return;
		}
		if (eq.getType() != 33) {
			return;
		}
		List<String> channelList = eq.getChannelNos();
		if (channelList == null || channelList.isEmpty()) {
			return;
		}
		if (!channelList.contains(channelNo)) {
			return;
		}
		if (eq.getEquipmentAction() instanceof CameraAction) {
			String tx;
			if (right) {
				tx = "R:";
			} else {
				tx = "L:";
			}
			String cmd = tx + channelNo + "+" + eq.getEquipmentNo();
			onSelectCamera(cmd, false);
		}
	}

	/**
	 * Fills each label with one equipment icon in priority order, and labels beyond the equipment
	 * count are cleared, while equipment beyond the label count is not shown. The icon name is
	 * eq_<type>_<state>, and a missing state counts as DISCONNECTED.
	 */
	private void setEqsState1(Panex pane) {
		List<JLabel> eqStateLabelList0 = pane.eqStateLabelList;
		if (eqStateLabelList0 == null || eqStateLabelList0.isEmpty()) {
			return;
		}
		PassChannel channel = null;
		List<Equipment> eqList = null;
		if (pane.chanelNo != null && pane.chanelNo.length() > 0) {
			channel = ServiceUtil.getServiceContext().getPassChannelManager()
					.getPassChannel(pane.chanelNo);
			if (channel != null) {
				eqList = channel.getEquipmentList();
			}
		}
		
		if (eqList == null || eqList.isEmpty()) {
			for (JLabel l : eqStateLabelList0) {
				clearEqSate(l);
			}
			return;
		}
		PriorityQueue<Equipment> queue = new PriorityQueue<Equipment>(
				eqList.size(), new Comparator<Equipment>() {

					// Types 33, 9 and 10 map to -33, -32 and -31, so they sort ahead of any type
					// above -31; equal keys sort by equipment number. Types 33, 10, 5 and 9 come
					// out as 33, 9, 10, 5.
					private int getType(Equipment eq) {
						if (eq.getType() == 33) {
							return -33;
						} else if (eq.getType() == 9) {
							return -32;
						} else if (eq.getType() == 10) {
							return -31;
						} else {
							return eq.getType();
						}
					}

					@Override
					public int compare(Equipment eq1, Equipment eq2) {
						int type1 = getType(eq1);
						int type2 = getType(eq2);
						if (type1 == type2) {
							return eq1.getEquipmentNo().compareTo(
									eq2.getEquipmentNo());
						} else {
							return Integer.compare(type1, type2);
						}
					}
				});
		for (Equipment eq : eqList) {
			queue.offer(eq);
		}
		for (JLabel l : eqStateLabelList0) {
			Equipment eq = queue.poll();
			if (eq == null) {
				clearEqSate(l);
				continue;
			}
			int eqType = eq.getType();
			EquipmentState state = eq.getEquipmentState();
			if (state == null) {
				state = EquipmentState.DISCONNECTED;
			}
			String name = "eq_" + eqType + "_" + state.name();
			ImageIcon icon = getImageIcon(name, pane.eqStateSize);
			// Icons and tooltips are set only when they differ, so the 5 s refresh does not redo
			// unchanged labels.
			if (l.getIcon() != icon) {
				l.setIcon(icon);
			}
			StringBuilder toolTip = new StringBuilder();
			toolTip.append(eq.getName());
			String ip = eq.getIp();
			if (ip != null && ip.length() > 0) {
				toolTip.append('[').append(ip).append(']');
			}
			// Any state other than DISCONNECTED gets the connected text.
			if (state == EquipmentState.DISCONNECTED) {
				toolTip.append("未连接");
			} else {
				toolTip.append("连接成功");
			}
			String tooTipx = toolTip.toString();
			String x = l.getToolTipText();
			if (!tooTipx.equals(x)) {
				l.setToolTipText(tooTipx);
			}
		}
	}

	/**
	 * Icons are cached by name only and scaled to the size passed on first use; a missing image
	 * returns null now and on every later call.
	 */
	private ImageIcon getImageIcon(String name, Dimension eqStateSize2) {
		Object obj = eqSateIconMap.get(name);
		if (obj == null) {
			BufferedImage image = CarparkGuiSkinUtil.getCarparkGuiSkin()
					.newBufferedImage(name);
			if (image == null) {
				eqSateIconMap.put(name, Boolean.FALSE);
				return null;
			} else {
				ImageIcon icon = new ImageIcon(SwingUtil.resizeImage((Image) image,
						eqStateSize2.width, eqStateSize2.height));
				eqSateIconMap.put(name, icon);
				return icon;
			}
		} else if (obj instanceof ImageIcon) {
			return (ImageIcon) obj;
		} else {
			return null;
		}
	}

	/**
	 * Clears the tooltip, icon and text only where they are set, so a refresh of an already empty
	 * label changes nothing.
	 */
	private void clearEqSate(JLabel l) {
		if (l != null) {
			String text = l.getToolTipText();
			if (text == null) {
				text = "";
			}
			if (!text.equals("")) {
				l.setToolTipText(null);
			}
			if (l.getIcon() != null) {
				l.setIcon(null);
			}
			if (l.getText() != null && l.getText().length() > 0) {
				l.setText(null);
			}
		}
	}

	/**
	 * Maps a click to its pane by identity: the two lane buttons first, then membership in each
	 * pane's button list. Returns null when the click did not come from a RoundPanelButton.
	 */
	private Panex getPanex(MouseEvent event) {
		RoundPanelButton rb = getRoundPanelButton(event);
		if (rb != null) {
			if (leftPane.selectChannelButton == rb) {
				return leftPane;
			} else if (rightPane.selectChannelButton == rb) {
				return rightPane;
			} else if (leftPane.roudButtonsList != null
					&& leftPane.roudButtonsList.contains(rb)) {
				return leftPane;
			} else if (rightPane.roudButtonsList != null
					&& rightPane.roudButtonsList.contains(rb)) {
				return rightPane;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * The mouse listeners are attached to the buttons' text labels, so the source can be a label
	 * inside the button. The button is looked for on the source, its parent and its grandparent;
	 * deeper nesting returns null.
	 */
	private RoundPanelButton getRoundPanelButton(MouseEvent e) {
		Object scs = e.getSource();
		if (scs instanceof RoundPanelButton) {
			return (RoundPanelButton) scs;
		} else if (scs instanceof Component) {
			Component c = (Component) scs;
			Component p1 = c.getParent();
			if (p1 == null) {
			} else if (p1 instanceof RoundPanelButton) {
				return (RoundPanelButton) p1;
			} else {
				Component p2 = p1.getParent();
				if (p2 != null && p2 instanceof RoundPanelButton) {
					return (RoundPanelButton)p2;
				}
			}
		}
		return null;
	}

	/**
	 * Dispatches by command prefix, and no prefix starts another, so the order of checks does not
	 * matter. Each action needs the pane to have a lane that the channel manager still knows;
	 * otherwise an InformationEvent with a message is raised and nothing else happens.
	 */
	@Override
	public void onClick(String cmd, MouseEvent event) {
		if (cmd == null) {
			return;
		}
		if (cmd.startsWith(CMD_CHANNEL_SELECT_PRE)) {
			popSelectchanelMenu(cmd, event);
		} else if (cmd.startsWith(CMD_CHANEL_PLATE_PASS_PRE)) {
			Panex panex = getPanex(event);
			if (panex == null) {
				return;
			}
			if (panex.chanelNo == null || panex.chanelNo.length() <= 0 ) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(new InformationEvent(this,"没有设置通道",4));
				return;
			}
			String channelNo = panex.chanelNo;
			// If the lane already has a manual confirm event pending, it is shown at once instead
			// of starting a new plate entry.
			MainConfirmEvent confirmEvent = MainPassConfirmDialog.getManualConfirmEent(channelNo);
			if (confirmEvent != null) {
				confirmEvent.setShowNow(true);
				MainPassConfirmDialog.addConfirmEvent(confirmEvent,mainFrame);
				return;
			}
			PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
			if (passChannel == null) {
				ServiceUtil.getServiceContext()
				.getCarparkEventListenerManager()
				.syncThrowEvent(new InformationEvent(this,"无效通道设置",4));
				return;
			}
			String palteName = "请输入车牌";
			// Otherwise an asynchronous manual plate-entry event is raised for this lane, with the
			// prompt text as the initial plate.
			ReadPassportNumberEvent readp = new ReadPassportNumberEvent(passChannel,palteName,6,channelNo);
			readp.setPlateNumber(palteName);
			readp.setManualTrigger(true);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(readp);
			return;
		} else if (cmd.startsWith(CMD_OPEN_POLE_PRE)) {
			Panex panex = getPanex(event);
			if (panex == null || panex.chanelNo == null || panex.chanelNo.length() == 0) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "开闸失败，没有设置通道",
										4));
				return;
			}
			PassChannel passChannel = ServiceUtil.getServiceContext()
					.getPassChannelManager().getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "开闸失败，没有设置通道",
										4));
			} else {
				// Passes the last session, plus its plate only when that session was cancelled.
				// The button calls doExceptionPass with 0 and "0", whereas special-vehicle items
				// pass 1 and the attribute key.
				PassSession cancelSession = passChannel.getLastSession();
				String plate = null;
				if (cancelSession != null
						&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
					plate = cancelSession.getPassPlate();
				}
				mainFrame.doExceptionPass(passChannel, true,
						0, "0",
						"软件界面按键开闸", plate, cancelSession);
			}
			return;
		} else if (cmd.startsWith(CMD_CLOSE_POLE_PRE)) {
			Panex panex = getPanex(event);
			if (panex == null || panex.chanelNo == null || panex.chanelNo.length() == 0) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "关闸失败，没有设置通道",
										4));
				return;
			}
			PassChannel passChannel = ServiceUtil.getServiceContext()
					.getPassChannelManager().getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "关闸失败，没有设置通道",
										4));
			} else {
				passChannel.downPole(true);
			}
			return;
		} else if (cmd.startsWith(CMD_REG_PLATE_PRE)) {
			Panex panex = getPanex(event);
			if (panex == null || panex.chanelNo == null || panex.chanelNo.length() == 0) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "操作失败，没有设置通道",
										4));
				return;
			}
			PassChannel passChannel = ServiceUtil.getServiceContext()
					.getPassChannelManager().getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "操作失败，没有设置通道",
										4));
			} else {
				passChannel.triggerRegPlate();
			}
		} else if (cmd.startsWith(CMD_SPECIAL_PASS_PRE)) {
			Panex panex = getPanex(event);
			if (panex == null || panex.chanelNo == null || panex.chanelNo.length() == 0) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "放行失败，没有设置通道",
										4));
				return;
			}
			PassChannel passChannel = ServiceUtil.getServiceContext()
					.getPassChannelManager().getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "放行失败，没有设置通道",
										4));
				return;
			}
			// Special-vehicle types come from the attribute map under key 4; a missing or empty
			// map stops with a message.
			Map<String, CarparkAttribute> specialCarAttrMap = ServiceUtil
					.getServiceContext().getDBConfigCache()
					.getAttributeTypeMap()
					.get(4);
			if (specialCarAttrMap == null || specialCarAttrMap.isEmpty()) {
				ServiceUtil
						.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(
										this,
										"放行失败，未定义特殊车辆类型，请到管理系统-系统设置-业务设置-业务属性设置-特殊车辆设置中进行设置！",
										4));
				return;
			}
			int count=specialCarMenu.getComponentCount();
			List<SpecialCarMenuItem> itemList =new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				Component c = specialCarMenu.getComponent(i);
				if (c != null && c instanceof SpecialCarMenuItem) {
					itemList.add((SpecialCarMenuItem)c);
				}
			}
			// The menu is rebuilt only when the number of types has changed; otherwise the
			// existing items are reused in the map's iteration order and only their lane, key and
			// text are refreshed.
			int showItemCount = specialCarAttrMap.size();
			if (itemList.size() != showItemCount) {
				for (SpecialCarMenuItem item : itemList) {
					item.removeActionListener(this);
				}
				specialCarMenu.removeAll();
				specialCarMenu.setVisible(false);
				// Width in characters is the longest type name, at least 4, plus one, with a
				// minimum of 8. A longest name of 10 gives 11; a longest of 3 gives 5 and then 8.
				// The item width is that count times the menu font size.
				int maxFontSize =4;
				for (CarparkAttribute arr : specialCarAttrMap.values()) {
					if (arr.getAttribute_value() !=null && arr.getAttribute_value().length() >maxFontSize) {
						maxFontSize =arr.getAttribute_value().length();
					}
				}
				if (++maxFontSize < 8) {
					maxFontSize =8;
				}
				//设置
				for (CarparkAttribute arr : specialCarAttrMap.values()) {
					SpecialCarMenuItem item=new SpecialCarMenuItem();
					item.setPreferredSize(new Dimension(maxFontSize*specialCarMenuFontSize, specialCarMenuHeight));
					item.setFont(specialCarMenuFont);
					item.channelNo=passChannel.getChannelNo();
					item.reason_code=arr.getAttribute_key();
					item.des=arr.getAttribute_value();
					item.addActionListener(this);
					item.setText(item.des);
					specialCarMenu.add(item);
				}
			} else {
				int index=0;
				for (CarparkAttribute arr : specialCarAttrMap.values()) {
					SpecialCarMenuItem item= itemList.get(index);
					item.channelNo=passChannel.getChannelNo();
					item.reason_code=arr.getAttribute_key();
					item.des=arr.getAttribute_value();
					String text =item.des;
					if (text ==null) {
						text ="";
					}
					if (!text.equals(item.getText())) {
						item.setText(text);
					}
					index++;
				}
			}
			// A rebuilt menu was hidden first, so it shows again; a click while an unchanged menu
			// is open leaves it in place.
			if (!specialCarMenu.isVisible()) {
				specialCarMenu.show((Component)event.getSource(), event.getX(), event.getY());
			}
		}
	}
	/**
	 * Set in init from the root height, 14/768 for the font and 25/768 for the item height.
	 */
	private int specialCarMenuFontSize;
	private Font specialCarMenuFont;
	private JPopupMenu specialCarMenu;
	private int specialCarMenuHeight;
	
	

	/**
	 * handleEvent checks the event class, not these ids.
	 */
	@Override
	public int[] getIntestEventId() {
		return new int[] { 3324, 5628, 3836 };
	}

	/**
	 * A LocalPassRecordEvent with a record replaces the shown pass record; PassRecordEvent and
	 * RefreshPresenceRecordEvent reload the presence list. Other events are ignored.
	 */
	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		if (event instanceof LocalPassRecordEvent) {
			LocalPassRecordEvent e = (LocalPassRecordEvent) event;
			if (e.getLocalPassRecord() != null && passRecordPanel != null) {
				passRecordPanel.setPassRecord(e.getLocalPassRecord());
			}
		} else if (event instanceof PassRecordEvent || event instanceof RefreshPresenceRecordEvent) {
			if (presenceRecordPanel != null) {
				presenceRecordPanel.reload();
			}
		}
	}

	/**
	 * Handles special-vehicle items only, since lane menu items use actionListener. The lane is
	 * looked up again by the item's channelNo, so a lane removed in the meantime does nothing, and
	 * the item's key and text are passed as the reason.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source instanceof SpecialCarMenuItem) {
			SpecialCarMenuItem item = (SpecialCarMenuItem) source;
			PassChannel passChannel = ServiceUtil.getServiceContext()
					.getPassChannelManager().getPassChannel(item.channelNo);
			if (passChannel != null) {
				PassSession cancelSession = passChannel.getLastSession();
				String plate = null;
				if (cancelSession != null
						&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
					plate = cancelSession.getPassPlate();
				}
				mainFrame.doExceptionPass(passChannel, true,
						1, item.reason_code,
						item.des, plate, cancelSession);
			}
		}
	}
}
