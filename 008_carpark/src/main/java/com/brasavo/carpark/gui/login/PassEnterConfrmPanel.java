/*
 * Shows one vehicle-entry pass session for an operator to confirm: the captured picture on the
 * left, and on the right an editable plate field, a car-type selector, session details, warning
 * text and Cancel/OK buttons. init builds the layout once, then loadPic and setInfo fill it from
 * the PassSession attachment. Typing in the plate field runs a plate lookup on the worker pool and
 * lists matches in a popup. Picking a match, or a valid plate being typed or the field losing
 * focus, restarts the session with that plate and disables OK until done. Cancel marks the session
 * canceled, and OK runs the remaining pass filters on the worker pool; both then finish the dialog
 * event.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.OperationFuture;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PassEnterConfrmPanel extends JPanel implements MainPassConfirmPanel, ActionListener {

	private static final long serialVersionUID = -5508197188970861968L;
	private JLabel enterPicLabel;
	private JPanel picPanel;
	private XYConstraints picCons;
	/**
	 * Inner picture area, two pixels smaller than the picture cell; every loaded image is scaled
	 * to it once init has run.
	 */
	private Dimension picSize;

	private MainPassConfirmDialog confirmDialog;

	private JLabel titileLabel;

	private JLabel channelTextLabel;
	private JLabel enterTimeTextLabel;
	private PlaceholderTextField plateTextField;

	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	/**
	 * Cleared while setCarType changes the combo from code, so the resulting action event does not
	 * write the type back to the session.
	 */
	private volatile boolean canactionCartype = true;
	
	private JLabel passTypeTextLabel;
	private JLabel attrTextLabel;
	private JLabel carOwnerInfoTextLabel;
	private JLabel errMsgTextLabel;
	private JButton okButton;
	private JButton cancelButton;
	private PassSession passSession;
	private MainConfirmEvent mainConfirmEvent;

	private JPopupMenu selectplatePopupMenu;
	private Dimension popupMenuItemSize;
	/**
	 * Maximum number of plate suggestions requested; init recomputes it from the room below the
	 * plate field, with a floor of 3.
	 */
	private int maxPlateLikeLen = 10;

	private Font plateLikeFont;
	/**
	 * Pending lookup texts; the worker drains the queue and keeps only the newest, so fast typing
	 * costs one query per round.
	 */
	private ConcurrentLinkedQueue<String> plateQueryQueue0 = new ConcurrentLinkedQueue<String>();
	/**
	 * True while a lookup job is in flight; it is reset on the event thread, which starts another
	 * round if more text was queued.
	 */
	private AtomicBoolean querying0 = new AtomicBoolean(false);

	/**
	 * Pending plates for a session restart, drained the same way as the lookup queue so only the
	 * newest plate is applied.
	 */
	private ConcurrentLinkedQueue<String> plateReloadQueue1 = new ConcurrentLinkedQueue<String>();
	private AtomicBoolean plateReloading1 = new AtomicBoolean(false);
	/**
	 * Set by the first OK that passes validation, so the session is confirmed and the dialog
	 * finished at most once.
	 */
	private AtomicBoolean doOkFinish = new AtomicBoolean(false);

	/**
	 * Set when refreshPanel runs while another panel is selected; doSelect then reloads the info
	 * and clears it.
	 */
	private volatile boolean doSelectRsetInfo = false;

	public PassEnterConfrmPanel() {

	}

	@Override
	public Component getLayerComponent() {
		return this;
	}

	/**
	 * Hides the suggestion popup when the dialog switches away from this panel.
	 */
	@Override
	public void disSelected() {
		if (selectplatePopupMenu != null && selectplatePopupMenu.isVisible()) {
			selectplatePopupMenu.setVisible(false);
		}
	}

	/**
	 * Applies a deferred refresh first, then moves focus to the plate field if its plate is
	 * shorter than the configured minimum.
	 */
	@Override
	public void doSelect() {
		if (doSelectRsetInfo) {
			doSelectRsetInfo = false;
			if (passSession != null) {
				setInfo(passSession);
			}
		}
		if (plateTextField != null) {
			String plate = getPlate();
			if (plate == null || plate.length() < ServiceUtil.getServiceContext().getMinPlateCharLength()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						plateTextField.requestFocus();
					}
				});
			}
		}
	}

	/**
	 * Returns at once if the picture panel already exists, so a repeated call keeps the first
	 * layout and session. Sizes are scaled from the main frame's root size against a 1280x768 or
	 * 1024-wide design.
	 */
	@Override
	public void init(Dimension size, MainPassConfirmDialog dialog, MainConfirmEvent event, Color bodyBgColor) {
		if (picPanel != null) {
			return;
		}

		this.mainConfirmEvent = event;
		if (event != null && event.getAttachment() != null
				&& event.getAttachment() instanceof PassSession) {
			this.passSession = (PassSession) event.getAttachment();
		}

		this.confirmDialog = dialog;

		this.setBackground(bodyBgColor);
		this.setLayout(new XYLayout());

		picPanel = new JPanel();
		picPanel.setBackground(Color.WHITE);
		picPanel.setLayout(new GridLayout(1, 1));
		enterPicLabel = new JLabel();
		picPanel.add(enterPicLabel);

		// Gap between picture and form, scaled from a 1280-wide design: a root width of 1920 gives
		// 1920*14/1280 = 21 pixels.
		int margx = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth() * 14 / 1280);
		int picX = 0;
		int picY = 0;
		int picW = (size.width - margx) / 2;
		int picH = size.height;
		picCons = new XYConstraints(picX, picY, picW, picH);
		add(picPanel, picCons);
		picSize = new Dimension(picCons.getWidth() - 2, picCons.getHeight() - 2);

		// A manually triggered read picks the manual-confirm title.
		boolean isManed = passSession != null && passSession.getReadPassportNumberEvent() != null
				&& passSession.getReadPassportNumberEvent().isManualTrigger();
		Color titleColor1 = Color.decode("#c8fffc");
		// Scaled from a 768-high design: a root height of 1080 gives 1080*20/768 = 28.1, rounded
		// to 28.
		int titleFontSize = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 20 / 768);
		titileLabel = new JLabel(isManed ? L.get("entryManualConfirm") : L.get("entryConfirm"));
		Font titleFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, titleFontSize);
		int titleX = picX + picW + 5;
		int titleY = 0;
		int titleH = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 40 / 768);
		int titleW = size.width - titleX - 5;
		titileLabel.setHorizontalAlignment(JLabel.CENTER);
		titileLabel.setForeground(titleColor1);
		titileLabel.setFont(titleFont);

		add(titileLabel, new XYConstraints(titleX, titleY, titleW, titleH));
		int marginBottom = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 15 / 768);
		int marginTop = 0;

		int line1Y = marginTop + titleY + titleH;

		int totoalHeight = size.height - marginBottom - line1Y;
		// The right side below the title is split into six equal rows: five hold the form and the
		// sixth, plus the bottom margin, holds the buttons.
		int avgHeight = totoalHeight / 6;

		int marginLeft = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth() * 15 / 1024);
		int marginRight = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth() * 15 / 1024);

		int linex = picX + picW + marginLeft;
		int lineWidth = size.width - linex - marginRight;

		JPanel p = new JPanel();
		// The form panel spans five rows; the buttons are centered in the space left beneath it.
		XYConstraints pxywh = new XYConstraints(linex, line1Y, lineWidth + marginRight - 2, totoalHeight - avgHeight);
		add(p, pxywh);
		p.setBackground(this.getBackground());
		p.setLayout(new XYLayout());

		int fontSize = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 16 / 768);
		Font textFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
		int lWidth = fontSize * 5;
		// Each form row holds two cells of lWidth + contentWidth, which together make half of
		// lineWidth each.
		int contentWidth = (lineWidth / 2 - lWidth);

		int mglex = 0;

		int leftx = mglex;
		int ty = 0;
		int tH = avgHeight;
		int plateInputHeight = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 30 / 768);
		// The input height is capped at the row height so it cannot overlap the next row.
		if (plateInputHeight > tH) {
			plateInputHeight = tH;
		}
		// Vertical offset that centers the plate input and combo box within the first row.
		int ty0 = (tH - plateInputHeight) / 2;

		int platePanelWidth = contentWidth + lWidth - fontSize;

		Dimension plateTextRightsize = new Dimension(platePanelWidth - 6, plateInputHeight);

		int blockborderSize = (int) Math.floor(dialog.getCarparkMainFrame().getRootSize().getHeight() * 1 / 800);
		if (blockborderSize <= 0) {
			blockborderSize = 1;
		}

		int itemFontSize = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 13 / 768);

		plateLikeFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, itemFontSize);

		// Created only here, and init returns early on a second call, so the field is built once.
		if (plateTextField == null) {
			plateTextField = new PlaceholderTextField();
			plateTextField.setBackground(Color.WHITE);
			plateTextField
					.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.BOLD, itemFontSize));
			plateTextField.setPlaceholder(L.get("plateNumber"));
		}
		XYConstraints plateInputXy = new XYConstraints(leftx, ty + ty0, platePanelWidth, plateInputHeight);
		p.add(plateTextField, plateInputXy);

		selectplatePopupMenu = new JPopupMenu();
		selectplatePopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));

		int itemHeight = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 25 / 768);
		popupMenuItemSize = new Dimension(plateTextRightsize.width, itemHeight);
		// Number of suggestion items that fit between the bottom of the plate field and the bottom
		// of the form: with a 400-high form, a field ending at 60 and 25-high items, (400-60)/25 =
		// 13.
		maxPlateLikeLen = (pxywh.getHeight() - plateInputXy.getY() - plateInputXy.getHeight()) / popupMenuItemSize.height;
		if (maxPlateLikeLen < 3) {
			maxPlateLikeLen = 3;
		}

		// Leaving the field applies the typed plate, but only while this panel is the selected one
		// in the dialog.
		plateTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				if (confirmDialog.isSelectedPanel(PassEnterConfrmPanel.this)) {
					setPlateResult();
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		plateTextField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Enter only closes an open suggestion popup; confirming is handled through
				// onPressEnter.
				if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyChar() == '\n') {
					if (selectplatePopupMenu != null && selectplatePopupMenu.isVisible()) {
						selectplatePopupMenu.setVisible(false);
					}
					return;
				}

				// 如果是上下键，不进行相关搜索
				if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
					return;
				}

				if (confirmDialog.isSelectedPanel(PassEnterConfrmPanel.this)) {
					// Deferred to the event queue so the lookup reads the field after the typed
					// character has been inserted.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							doLikeSelect();
						}
					});
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		leftx += platePanelWidth + fontSize;

		Vector<ComboBoxEntry<CarparkCarType>> items = new Vector<>();

		// Combo entries follow the iteration order of the cached car-type map; a null map leaves
		// the combo empty.
		Map<String, CarparkCarType> typeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		if (typeMap != null) {
			for (CarparkCarType t : typeMap.values()) {
				items.add(new ComboBoxEntry<CarparkCarType>(t, t.getCar_type_name()));
			}
		}
		carTypeSelect = new JComboBox<ComboBoxEntry<CarparkCarType>>(items);
		if (!items.isEmpty()) {
			carTypeSelect.setSelectedIndex(0);
		}
		carTypeSelect.setFont(textFont);
		carTypeSelect.setBackground(Color.WHITE);
		p.add(carTypeSelect, new XYConstraints(leftx, ty + ty0, contentWidth + lWidth, plateInputHeight));
		// Routes selection changes to actionPerformed under this command.
		carTypeSelect.setActionCommand("cartypeselect");
		carTypeSelect.addActionListener(this);

		ty += tH;
		leftx = mglex;

		channelTextLabel = new JLabel();
		channelTextLabel.setFont(textFont);
		channelTextLabel.setForeground(Color.WHITE);

		p.add(channelTextLabel, new XYConstraints(leftx, ty, lWidth + contentWidth, tH));

		leftx += contentWidth + lWidth;
		enterTimeTextLabel = new JLabel();
		enterTimeTextLabel.setFont(textFont);
		enterTimeTextLabel.setForeground(Color.WHITE);
		p.add(enterTimeTextLabel, new XYConstraints(leftx, ty, lWidth + contentWidth + marginRight - 2, tH));
		ty += tH;
		leftx = mglex;

		passTypeTextLabel = new JLabel();
		passTypeTextLabel.setFont(textFont);
		passTypeTextLabel.setForeground(Color.WHITE);
		p.add(passTypeTextLabel, new XYConstraints(leftx, ty, contentWidth + lWidth, tH));
		leftx += contentWidth + lWidth;

		int fontSize11 = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13 / 768);
		Font textFont11 = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize11);

		attrTextLabel = new JLabel();
		attrTextLabel.setFont(textFont11);
		attrTextLabel.setForeground(Color.WHITE);
		p.add(attrTextLabel, new XYConstraints(leftx, ty, contentWidth + lWidth, tH));
		ty += tH;
		leftx = mglex;

		carOwnerInfoTextLabel = new JLabel();
		carOwnerInfoTextLabel.setFont(textFont11);
		carOwnerInfoTextLabel.setForeground(Color.WHITE);
		p.add(carOwnerInfoTextLabel, new XYConstraints(leftx, ty, lineWidth - leftx, tH));

		ty += tH;
		leftx = mglex;
		errMsgTextLabel = new JLabel();
		errMsgTextLabel.setFont(textFont11);
		errMsgTextLabel.setForeground(Color.YELLOW);
		p.add(errMsgTextLabel, new XYConstraints(leftx, ty, lineWidth - leftx, tH));

		int rbfontSize = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 14 / 768);
		Font rbFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, rbfontSize);
		int rbheight = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 28 / 768);
		int rbWidth = rbfontSize * 6;
		// Two buttons and three equal gaps share the right-hand width: width 1000, picture cell
		// 493 and button width 14*6 = 84 give (1000-493-168)/3 = 113.
		int rbgrap = (size.width - picX - picW - 2 * rbWidth) / 3;

		int buttonH = size.height - pxywh.getY() - pxywh.getHeight();
		int rbtop = (buttonH - rbheight) / 2;
		int rbY = rbtop + pxywh.getY() + pxywh.getHeight();

		int rbX = rbgrap + picX + picW;
		cancelButton = new JButton(L.get("buttonCancel"));
		cancelButton.setFont(rbFont);
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.setForeground(Color.decode("#D01A00"));
		cancelButton.setActionCommand("cancelpass");
		cancelButton.addActionListener(this);
		add(cancelButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));

		rbX += rbgrap + rbWidth;
		okButton = new JButton(L.get("buttonOk"));
		okButton.setFont(rbFont);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		add(okButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));
		okButton.addActionListener(this);
		okButton.setActionCommand("okpass");
		okButton.addActionListener(this);

		// Both loaders cast the attachment to PassSession; a null or other attachment ends in
		// their own catch and is only logged.
		loadPic(event == null ? null : event.getAttachment());
		setInfo(event == null ? null : event.getAttachment());
	}

	/**
	 * Hands the event back to the dialog, which finishes it; called after both cancel and OK.
	 */
	private void closeDialog() {
		this.confirmDialog.finishEvent(mainConfirmEvent);
	}

	/**
	 * The finally block closes the dialog even if marking the session throws.
	 */
	public void doCancel() {
		try {
			doCancel0();
		} finally {
			closeDialog();
		}
	}

	/**
	 * The session is marked with both cancel attributes and moved to CANCELED; with no session
	 * there is nothing to mark.
	 */
	private void doCancel0() {
		if (passSession == null) {
			return;
		}
		passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
		passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
		passSession.setSessionState(PassSession.SessionState.CANCELED);
	}

	/**
	 * Normalizes the field and writes the result back when it changed: the placeholder counts as
	 * empty, and the text is trimmed and upper-cased, with ideographic (U+3000) and ASCII spaces
	 * removed, so " ab 12 3" becomes "AB123". Never returns null.
	 */
	public String getPlate() {
		String x = plateTextField.getText();
		if (x == null || x.length() == 0) {
			return "";
		}
		if (x.equals(plateTextField.getPlaceholder())) {
			return "";
		}

		x = x.trim();
		x = x.toUpperCase();
		x = x.replaceAll("　", "");
		x = x.replaceAll(" ", "");

		if (!x.equals(plateTextField.getText())) {
			plateTextField.setText(x);
		}
		return x;
	}

	private boolean isReadCard() {
		if (passSession != null && passSession.isReadCard()) {
			return true;
		}
		return false;
	}

	/**
	 * Validates before confirming. An empty plate is accepted only for a card read; otherwise the
	 * length must be from the configured minimum up to 15. On failure the reason goes to the
	 * warning label and focus returns to the field.
	 */
	public void doOK() {
		String plate = getPlate();
		boolean plateOk = false;
		int minLen = ServiceUtil.getServiceContext().getMinPlateCharLength();
		if (plate == null || plate.length() == 0) {
			if (!isReadCard()) {
				errMsgTextLabel.setText(L.get("enterPlateNumberTip"));
			} else {
				plateOk = true;
			}
		} else if (plate.length() < minLen) {
			errMsgTextLabel.setText(L.get("checkPlateNumber0", String.valueOf(minLen)));
		} else if (plate.length() > 15) {
			errMsgTextLabel.setText(L.get("checkPlateNumber1", "15"));
		} else {
			plateOk = true;
		}

		if (!plateOk) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					plateTextField.requestFocus();
				}
			});
			return;
		}
		// The OK button is disabled while a plate-driven session restart runs, so confirming waits
		// for it.
		if (!okButton.isEnabled()) {
			return;
		}

		// A typed plate that differs from the session's plate starts a restart instead of
		// confirming; the operator presses OK again once the info is refreshed.
		if (!isReadCard()) {
			String passPlate = passSession.getPassPlate();
			if (!plate.equals(passPlate)) {
				setPlateResult();
				return;
			}
		}

		if (this.doOkFinish.compareAndSet(false, true)) {
			try {
				doOK0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * For a card read, a valid typed plate is passed on as GUI_INPUT_PLATE and an invalid one is
	 * removed. The filter chain then runs on the worker pool, so the event thread is not blocked.
	 */
	private void doOK0() {
		if (isReadCard()) {
			String plate = getPlate();
			int minLen = ServiceUtil.getServiceContext().getMinPlateCharLength();
			if (plate == null || plate.length() < minLen || plate.length() > 15) {
				passSession.removeAttribute("GUI_INPUT_PLATE");
			} else {
				passSession.setAttribute("GUI_INPUT_PLATE", plate);
			}
		}
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				try {
					passSession.setAttribute("GUI_OK", Boolean.TRUE);

					ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(passSession,
							passSession.getConfirmPassFilter());

				} catch (Throwable ex) {
					if (passSession != null) {
						passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
						passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
						passSession.setSessionState(PassSession.SessionState.CANCELED);
					}

					GuiLog.getLog().warn("pass exception", ex);
					if (passSession != null) {
						String msg;
						if (passSession.getReadPassportNumberEvent() != null) {
							msg = Constants.getMediumTypeDes(passSession.getReadPassportNumberEvent().getPassportMediumType()) + ": "
									+ passSession.getReadPassportNumberEvent().getPassportNumber();
						} else {
							msg = "";
						}
						String message = passSession.getPassChannel().getChannel().getChannel_name() + ": " + L.get("internalError") + "! " + msg;
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(passSession, message, 4));
					}
				}
			}
		});
	}
	
	/**
	 * Selects the combo entry whose car_type_no equals the session's car type; if none matches, or
	 * the session has no type, the selection stays as it was. The finally block restores action
	 * handling even if selection throws.
	 */
	private void setCarType() {
		try {
			canactionCartype = false;

			CarparkCarType carType = passSession.getCarType();

			if (carType != null) {
				int selectIndex = carTypeSelect.getSelectedIndex();
				int count = carTypeSelect.getItemCount();

				int needSelectIndex = selectIndex;
				ComboBoxEntry<CarparkCarType> t;
				for (int i = 0; i < count; i++) {
					t = carTypeSelect.getItemAt(i);
					if (t.getKey().getCar_type_no().equals(carType.getCar_type_no())) {
						needSelectIndex = i;
						break;
					}
				}
				if (needSelectIndex != selectIndex) {
					carTypeSelect.setSelectedIndex(needSelectIndex);
				}
			}
		} finally {
			canactionCartype = true;
		}
	}

	/**
	 * Fills every label from the session. Any failure is only logged, so labels may be left partly
	 * updated.
	 */
	private void setInfo(Object attach) {
		try {
			PassSession session = (PassSession) attach;
			boolean pleaseEnterPlate = false;

			String plate = session.getPassPlate();
			if (plate == null) {
				plate = "";
			}
			// A session plate with either prefix (the lane monitor's manual entry sends "请输入车牌")
			// means no real plate yet; the field is left as is and the user is asked to enter one.
			if (plate.startsWith("ManualPlateNumber") || plate.startsWith("请输入车牌")) {
				pleaseEnterPlate = true;
			} else {
				// The field is rewritten only when its normalized text differs from the session
				// plate.
				String plate1 = getPlate();
				if (!plate.equals(plate1)) {
					this.plateTextField.setText(plate);
				}
			}
			setCarType();
			this.channelTextLabel.setText(session.getPassChannel().getChannel().getChannel_name());
			Date passTime = (Date) session.getAttribute("passTime");
			if (passTime != null) {
				DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
						ServiceUtil.getServiceContext().getDateLocale());

				enterTimeTextLabel.setText(fmt.format(passTime));
			} else {
				enterTimeTextLabel.setText("");
			}
			if (session.getPassportType() != null) {
				passTypeTextLabel.setText(session.getPassportType().getPassport_type_name());
			} else {
				passTypeTextLabel.setText("");
			}

			// Collects warning fragments, joined by ", ", for the warning label at the end.
			StringBuilder exceptionsbr = new StringBuilder();

			// Union of the allowed, confirm and forbidden exception codes; a code present in
			// several lists counts once.
			Set<Integer> exceptionSet = new HashSet<>();
			if (session.getAllowPassExcetpions() != null) {
				exceptionSet.addAll(session.getAllowPassExcetpions());
			}
			if (session.getConfirmPassExceptions() != null) {
				exceptionSet.addAll(session.getConfirmPassExceptions());
			}
			if (session.getForbidPassExceptions() != null) {
				exceptionSet.addAll(session.getForbidPassExceptions());
			}

			CarparkPassportType bindPassType = session.getDatabasePassportType();

			// Clears a tooltip from an earlier call; only the multi-car branch below sets one.
			String xtop = attrTextLabel.getToolTipText();
			if (xtop != null && !"".equals(xtop)) {
				attrTextLabel.setToolTipText("");
			}

			// Code 7 is checked before 8, so with both present only the code 7 text shows. Each
			// shows the bound passport type name and may add a date to the warning text.
			if (exceptionSet.contains(7)) {
				this.attrTextLabel.setText(L.get("notEnabled") + ": " + (bindPassType == null ? "" : bindPassType.getPassport_type_name()));
				if (session.getPassport() != null && session.getPassport().getStart_date() != null) {
					if (exceptionsbr.length() > 0) {
						exceptionsbr.append(", ");
					}
					exceptionsbr.append(L.get("startDate") + " :").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale())
							.format(session.getPassport().getStart_date()));
				}
			} else if (exceptionSet.contains(8)) {
				this.attrTextLabel.setText(L.get("disabled") + ": " + (bindPassType == null ? "" : bindPassType.getPassport_type_name()));
				if (session.getPassport() != null && session.getPassport().getStop_date() != null) {
					if (exceptionsbr.length() > 0) {
						exceptionsbr.append(", ");
					}
					exceptionsbr.append(L.get("disabledDate") + ": ").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale())
							.format(session.getPassport().getStop_date()));
				}
			} else {
				if (session.getPassportType() == null) {
					this.attrTextLabel.setText("");
				} else if (session.getPassportType().getPass_type().intValue() == 2) {

					if (session.getPassport().getDeadline() != null) {
						this.attrTextLabel.setText(L.get("expiryDate") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale())
								.format(session.getPassport().getDeadline()));
					} else {
						this.attrTextLabel.setText(L.get("expiryDate") + ": ");
					}
				} else if (session.getPassportType().getPass_type().intValue() == 1) {
					if (session.getPassport().getBalance() == null) {
						this.attrTextLabel.setText("");
					} else {
						this.attrTextLabel.setText(L.get("balance") + ": " + session.getPassport().getBalance());
					}
				} else if (session.getPassportType().getPass_type().intValue() == 0
						&& session.getPassportType().getUse_muti_car() == 1) {

					// Lists records from the session attribute "existMutiCarEnterRecords" that
					// have a plate and an enter time, no exit time, and a plate other than the
					// passport's registered plate. The label shows the first plate, and the
					// tooltip lists them all; two records give "<html>A：t1<br>B：t2</html>".
					List<CarparkPresenceRecord> exitplateList = null;
					StringBuilder toolTipBuilder = null;
					if (session.getPassport().getRegister_plate() != null
							&& session.getPassport().getRegister_plate().length() > 0) {

						List<CarparkPresenceRecord> existMutiCarEnterRecords = (List<CarparkPresenceRecord>) session
								.getAttribute("existMutiCarEnterRecords");
						if (existMutiCarEnterRecords != null && !existMutiCarEnterRecords.isEmpty()) {
							DateFormat df = null;
							for (CarparkPresenceRecord r : existMutiCarEnterRecords) {
								if (r.getEnter_plate() != null && r.getEnter_plate().length() > 0
										&& r.getExit_time() == null && r.getEnter_time() != null
										&& !r.getEnter_plate().equals(session.getPassport().getRegister_plate())) {
									if (exitplateList == null) {
										exitplateList = new LinkedList<>();
									}
									exitplateList.add(r);

									if (toolTipBuilder == null) {
										toolTipBuilder = new StringBuilder();
									}

									if (df == null) {
										df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
												ServiceUtil.getServiceContext().getDateLocale());
									}
									if (toolTipBuilder.length() > 0) {
										toolTipBuilder.append("<br>");
									}
									toolTipBuilder.append(r.getEnter_plate()).append('：');
									toolTipBuilder.append(df.format(r.getEnter_time()));
								}
							}
						}
					}
					if (exitplateList != null && !exitplateList.isEmpty()) {
						this.attrTextLabel.setText(L.get("currentParking") + ": " + exitplateList.get(0).getEnter_plate());
						if (toolTipBuilder != null && toolTipBuilder.length() > 0) {
							this.attrTextLabel.setToolTipText("<html>" + toolTipBuilder + "</html>");
						}
					} else {
						this.attrTextLabel.setText("");
					}
				} else {
					this.attrTextLabel.setText("");
				}
			}

			// Owner line: name, then address and, for a card read, the card number, each joined
			// with ", ".
			if (session.getCarOwner() != null) {
				
				String v1 = session.getCarOwner().getCar_owner_name();
				
				if(session.getCarOwner().getAddress()!=null && session.getCarOwner().getAddress().length()>0) {
					v1 = v1 +", "+session.getCarOwner().getAddress();
				}
				if(this.isReadCard()) {
					String cardNo = passSession.getReadPassportNumberEvent().getPassportNumber();
					if(cardNo!=null && cardNo.length()>0) {
						v1 = v1 +", "+cardNo;
					}
				}
				
				
				carOwnerInfoTextLabel.setText(v1);
			} else {
				if(this.isReadCard()) {
					String x = session.getReadPassportNumberEvent().getPassportNumber();
					carOwnerInfoTextLabel.setText(x);
				}else {
					carOwnerInfoTextLabel.setText("");
				}
			}

			// When a plate still has to be entered, that prompt replaces the messages for codes 1,
			// 2, 4, 5 and 6; any date text from codes 7 or 8 stays before it.
			if (pleaseEnterPlate) {
				if (exceptionsbr.length() > 0) {
					exceptionsbr.append(", ");
				}
				exceptionsbr.append(L.get("enterPlateNumberTip"));
			} else {
				if (exceptionSet.contains(1)) {
					if (exceptionsbr.length() > 0) {
						exceptionsbr.append(", ");
					}
					exceptionsbr.append(L.get("noPermissionToEntry"));
				}
				if (exceptionSet.contains(2)) {
					if (exceptionsbr.length() > 0) {
						exceptionsbr.append(", ");
					}
					exceptionsbr.append(L.get("repeatEntryParkingArea"));
				}
				if (exceptionSet.contains(4)) {
					if (exceptionsbr.length() > 0) {
						exceptionsbr.append(", ");
					}
					exceptionsbr.append(L.get("monthlyPassExpired"));
				}

				if (exceptionSet.contains(5)) {
					if (exceptionsbr.length() > 0) {
						exceptionsbr.append(", ");
					}
					exceptionsbr.append(L.get("parkingFull"));
				}
				if (exceptionSet.contains(6)) {
					if (exceptionsbr.length() > 0) {
						exceptionsbr.append(", ");
					}
					exceptionsbr.append(L.get("blacklistCar"));
				}
			}
			this.errMsgTextLabel.setText(exceptionsbr.toString());
		} catch (Throwable ex) {
			GuiLog.getLog().warn("", ex);
		}
	}

	/**
	 * The recognition picture is tried first, with the plate crop drawn on it. Otherwise the first
	 * capture of the read event is used: a finished capture with result 0 is loaded and scaled at
	 * once. A capture still running shows a loading text and fills the picture later.
	 */
	private void loadPic(Object attach) {
		Image image = null;
		try {
			boolean loadNoPic = true;
			PassSession session = (PassSession) attach;

			if (session.getPlateRecognizedEvent() != null) {
				image = loadImage(session.getPlateRecognizedEvent().getPicPath(),
						session.getPlateRecognizedEvent().getPlateSmallPath());
			}
			if (image == null && session.getReadPassportNumberEvent() != null) {
				List<CaptureEvent> list = session.getReadPassportNumberEvent().getCaptures();
				if (list != null && !list.isEmpty()) {
					CaptureEvent ce = list.get(0);
					if (ce.getCaptureHandle() != null) {
						if (ce.getCaptureHandle().isDone()) {
							if (ce.getCaptureHandle().getException() == null) {
								Integer resultCode = ce.getCaptureHandle().getResult();
								if (resultCode != null && resultCode == 0) {

									BufferedImage cap = (BufferedImage) loadImage(ce.getImgLocalPath());
									if (cap != null) {
										if(picSize!=null) {
											image = SwingUtil.resizeImage((Image) cap, picSize.width, picSize.height);
										}else {
											image = cap;
										}
									}
								}
							}
						} else {
							// Stops the no-picture image below from replacing the loading
							// indicator while the capture is pending.
							loadNoPic = false;
							setLoading(enterPicLabel);
							ce.getCaptureHandle().addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

								// Runs when the capture completes, on an unspecified thread, so
								// the label is updated through the event queue in displayPic; a
								// cancelled or failed capture shows the no-picture image.
								public void operationComplete(OperationFuture<Integer> f) {
									Image image = null;
									if (!f.isCancelled() && f.getException() == null) {
										Integer resultCode = f.getResult();

										if (resultCode != null && resultCode == 0) {
											BufferedImage cap = (BufferedImage) loadImage(ce.getImgLocalPath());
											if (cap != null) {
												if(picSize!=null) {
													image = SwingUtil.resizeImage((Image) cap, picSize.width, picSize.height);
												}else {
													image = cap;
												}
											
											}
										}
									}
									displayPic(image);
								}

								private void displayPic(Image image) {
									if (image == null) {
										image = getNoPicImage();
									}
									if (image != null) {
										final Image image0 = image;
										SwingUtil.invokeLater(new Runnable() {
											@Override
											public void run() {
												ImageIcon icon = new ImageIcon(image0);
												enterPicLabel.setIcon(icon);
												enterPicLabel.setText(null);
											}
										});
									}
								}

								// A capture that never completes in time also ends on the
								// no-picture image instead of the loading text.
								public void waitCompleteTimeout() {
									displayPic(null);
								}
							});
						}
					}
				}
			}

			if (image == null && loadNoPic) {
				image = getNoPicImage();
			}
			if (image != null) {
				ImageIcon icon = new ImageIcon(image);
				enterPicLabel.setIcon(icon);
				enterPicLabel.setText(null);
			}
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}

	/**
	 * Centers the loading text beside the loading icon; with no skin image, only the text shows.
	 */
	private void setLoading(JLabel imageLabel) {
		int current = imageLabel.getHorizontalTextPosition();
		if (current != JLabel.TRAILING) {
			imageLabel.setHorizontalTextPosition(JLabel.TRAILING);
		}
		current = imageLabel.getVerticalTextPosition();
		if (current != JLabel.CENTER) {
			imageLabel.setVerticalTextPosition(JLabel.CENTER);
		}
		current = imageLabel.getHorizontalAlignment();
		if (current != JLabel.CENTER) {
			imageLabel.setHorizontalAlignment(JLabel.CENTER);
		}

		Image load = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
		if (load == null) {
			imageLabel.setIcon(null);
		} else {
			imageLabel.setIcon(new ImageIcon(load));
		}
		imageLabel.setText(L.get("loadingPicture"));
	}

	/**
	 * Skin image scaled to the picture area, or null when the skin has none.
	 */
	private Image getNoPicImage() {
		Image image = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic2");
		if (image != null) {
			if(picSize==null) {
				return image;
			}else {
				return SwingUtil.resizeImage(image, picSize.width, picSize.height);
			}
		}
		return null;
	}

	/**
	 * Returns null when the main picture is missing; the plate crop is optional.
	 */
	private BufferedImage loadImage(String bigPath, String smallPath) {
		BufferedImage bigImage = loadImage(bigPath);
		if (bigImage == null) {
			return null;
		}
		BufferedImage smallImage = loadImage(smallPath);

		return createImage(bigImage, smallImage);
	}

	/**
	 * Scales the main picture to picSize and draws the crop in the bottom-left corner, 3 pixels
	 * above the edge. Before scaling by the root size, the crop is capped at 110x45: a 200x60 crop
	 * at 1920x1080 becomes 165x63. Any error, such as an image type the BufferedImage constructor
	 * rejects, falls back to a plain resize, then to the unscaled picture.
	 */
	private BufferedImage createImage(BufferedImage bigImage, BufferedImage smallImage) {
		if (bigImage == null) {
			return null;
		}
		if(picSize==null) {
			return bigImage;
		}
		int bigWith = picSize.width;
		int bigHeight = picSize.height;

		try {
			BufferedImage newImage = new BufferedImage(bigWith, bigHeight, bigImage.getType());

			Graphics g = newImage.getGraphics();
			try {
				Image image = bigImage.getScaledInstance(bigWith, bigHeight, Image.SCALE_SMOOTH);

				g.drawImage(image, 0, 0, null);

				if (smallImage != null) {
					int smallImageWidth = smallImage.getWidth();
					if (smallImageWidth > 110) {
						smallImageWidth = 110;
					}
					int smallImageHegiht = smallImage.getHeight();
					if (smallImageHegiht > 45) {
						smallImageHegiht = 45;
					}

					int smallWidth = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth()
							* smallImageWidth / 1280);
					int smallHeight = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()
							* smallImageHegiht / 768);

					Image i = SwingUtil.resizeImage((Image) smallImage, smallWidth, smallHeight);
					int marginLeft = 0;
					int marginBottom = 3;
					int x = marginLeft;
					int y = bigHeight - marginBottom - smallHeight;
					// A crop taller than the picture is pinned to the top instead of being drawn
					// above it.
					if (y < 0) {
						y = 0;
					}
					g.drawImage(i, x, y, null);
				}
			} finally {
				g.dispose();
			}
			return newImage;
		} catch (Throwable ex) {
			try {
				return (BufferedImage) SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
			} catch (Throwable ex1) {
				return bigImage;
			}
		}
	}

	/**
	 * Null for an empty path, a missing or non-regular file, or a read error (logged);
	 * ImageIO.read itself yields null when no reader fits the file.
	 */
	private BufferedImage loadImage(String path) {
		try {
			if (path == null || path.length() <= 0) {
				return null;
			}
			File f1 = new File(path);
			if (!f1.exists() || !f1.isFile()) {
				return null;
			}
			return ImageIO.read(f1);
		} catch (Throwable ex) {
			GuiLog.getLog().warn("Loading picture exception! path：" + path + ", cause:" + ex.getMessage());
		}
		return null;
	}

	@Override
	public void onRemove() {
		if (selectplatePopupMenu != null && selectplatePopupMenu.isVisible()) {
			selectplatePopupMenu.setVisible(false);
		}
	}

	/**
	 * Commands are acted on only while this panel is selected. When it is not, a car-type change
	 * is undone by setCarType, so the combo keeps showing the session's type.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final String cmd = e.getActionCommand();
		if (confirmDialog.isSelectedPanel(PassEnterConfrmPanel.this)) {
			if (cmd == null) {
				return;
			} else if (cmd.equals("plate_left") || cmd.equals("plate_right")) {

			} else if (cmd.equals("cancelpass")) {
				doCancel();
			} else if (cmd.equals("okpass")) {
				doOK();
			} else if (cmd.startsWith("likePlate_")) {
				// Suggestion items carry their plate after the "likePlate_" prefix; choosing one
				// fills the field and applies it at once.
				String plate = cmd.substring("likePlate_".length());
				if (plateTextField != null) {
					plateTextField.setText(plate);
				}
				setPlateResult();
			} 
			
			else if (cmd.equals("cartypeselect")) {
				if(!canactionCartype) {
					return;
				}
				// Assumes a selected entry exists; the combo only fires here once it has items.
				ComboBoxEntry<?> cb = (ComboBoxEntry<?>) this.carTypeSelect.getSelectedItem();
				CarparkCarType t = (CarparkCarType) cb.getKey();
				if(t!=null) {
					this.passSession.setCarType(t);
				}
			}
		} else {
			if(cmd!=null) {
				if(cmd.equals("cartypeselect")) {
					setCarType();
				}
			}
		}
	}

	/**
	 * A plate of one character or none hides the suggestions without querying. Every keystroke
	 * also calls setPlateResult, so a plate of valid length already starts a session restart while
	 * suggestions load.
	 */
	private void doLikeSelect() {
		String x = getPlate();
		if (x == null || x.length() <= 1) {
			if (selectplatePopupMenu != null && selectplatePopupMenu.isVisible()) {
				selectplatePopupMenu.setVisible(false);
			}
			setPlateResult();
			return;
		}

		plateQueryQueue0.offer(x);

		queryPlateResult0();
		setPlateResult();
	}

	private void queryPlateResult0() {
		// Only one lookup runs at a time; while it runs, new text just waits in the queue.
		if (querying0.compareAndSet(false, true)) {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
							.getService(RecordSaveService.class);
					Collection<String> likePlate = null;
					try {
						String p;
						String lastPlate = null;
						for (;;) {
							p = plateQueryQueue0.poll();
							if (p == null) {
								break;
							}
							lastPlate = p;
						}

						if (lastPlate != null && lastPlate.length() > 0) {
							ChannelArea channelArea = (ChannelArea) passSession.getAttribute("channelArea");
							// The exit-style list is used unless the channel has exit areas or its
							// first entry area has a level above 1; then the in-or-exit list is
							// queried instead.
							boolean useOut = true;
							if (channelArea != null) {
								if (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
									useOut = false;
								} else {
									if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
										CarparkArea area = channelArea.getEnterAreas().get(0);
										if (area != null && area.getArea_level() > 1) {
											useOut = false;
										}
									}
								}
							}
							if (useOut) {
								likePlate = recordSaveService.getEnterOutPlateList(lastPlate, maxPlateLikeLen);
							} else {
								likePlate = recordSaveService.getEnterInOrExitPalteList(lastPlate, maxPlateLikeLen);
							}
						}

					} catch (Exception ex) {
						GuiLog.getLog().error("", ex);
					} finally {
						final Collection<String> likePlate0 = likePlate;
						SwingUtil.invokeLater(new Runnable() {
							public void run() {
								querying0.set(false);
								// If text arrived during the query, this result is dropped and a
								// new round starts with the newest text.
								if (plateQueryQueue0.peek() != null) {
									queryPlateResult0();
								} else {

									if (likePlate0 == null || likePlate0.isEmpty()) {

										if (selectplatePopupMenu != null && selectplatePopupMenu.isVisible()) {
											selectplatePopupMenu.setVisible(false);
										}

										return;
									}
									// Listeners are detached from the old items before removal, so
									// replaced items no longer reach actionPerformed.
									int count = selectplatePopupMenu.getComponentCount();

									for (int i = 0; i < count; i++) {
										Component c = selectplatePopupMenu.getComponent(i);
										if (c != null && c instanceof JMenuItem) {
											((JMenuItem) c).removeActionListener(PassEnterConfrmPanel.this);
										}
									}
									selectplatePopupMenu.removeAll();

									// Hiding first makes the check below always true, so the popup
									// is shown again under the field with the new items, and focus
									// goes back to the field so typing continues.
									selectplatePopupMenu.setVisible(false);

									for (String s : likePlate0) {
										JMenuItem item = new JMenuItem(s);
										item.setPreferredSize(popupMenuItemSize);
										item.setFont(plateLikeFont);
										item.setActionCommand("likePlate_" + s);
										item.addActionListener(PassEnterConfrmPanel.this);
										selectplatePopupMenu.add(item);
									}
									if (!selectplatePopupMenu.isVisible()) {
										selectplatePopupMenu.show(plateTextField, 2, plateTextField.getHeight() - 4);
										plateTextField.requestFocus();
									}
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Only runs for the selected panel and never for a card read. A plate of valid length restarts
	 * the session; otherwise only the dialog's menu entry is renamed.
	 */
	private void setPlateResult() {
		if (!confirmDialog.isSelectedPanel(PassEnterConfrmPanel.this)) {
			return;
		}

		if (isReadCard()) {
			return;
		}

		String inputPlate = getPlate();

		if (inputPlate == null) {
			return;
		}

		if (inputPlate.length() >= ServiceUtil.getServiceContext().getMinPlateCharLength()
				&& inputPlate.length() <= 15) {
			reloadSessionByPlate(inputPlate);
		} else {
			SwingUtil.invokeLater(new Runnable() {
				public void run() {
					String x = getPlate();
					// An empty field names the entry after the channel; a short plate shows as
					// typed.
					mainConfirmEvent.setTitleName(x.length() == 0 ? passSession.getPassChannel().getChannel().getChannel_name() : x);
					confirmDialog.setSelectMunuName(mainConfirmEvent);
				}
			});
		}
	}

	/**
	 * Nothing is queued when the plate already matches the session's plate.
	 */
	private void reloadSessionByPlate(String plate) {
		if (plate == null || plate.length() == 0) {
			return;
		}

		String passPlate = passSession.getPassPlate();
		if (!plate.equals(passPlate)) {
			plateReloadQueue1.offer(plate);
			reloadSessionByPlate0();
		}
	}

	/**
	 * Same single-job scheme as the lookup, with OK disabled until the last queued plate is
	 * handled. The newest plate becomes the read event's plate and passport number, and the
	 * channel starts the session again.
	 */
	private void reloadSessionByPlate0() {
		if (plateReloading1.compareAndSet(false, true)) {
			okButton.setEnabled(false);

			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					try {
						String p;
						String lastPlate = null;
						for (;;) {
							p = plateReloadQueue1.poll();
							if (p == null) {
								break;
							}
							lastPlate = p;
						}
						if (lastPlate != null && lastPlate.length() > 0) {
							String passPlate = passSession.getPassPlate();

							if (!lastPlate.equals(passPlate)) {

								passSession.getReadPassportNumberEvent().setPlateNumber(lastPlate);
								// 6: licence plate medium type
								passSession.getReadPassportNumberEvent()
										.setPassportMediumType(6);
								passSession.getReadPassportNumberEvent().setPassportNumber(lastPlate);
								// GUI_CONFIRM is set only for the restart, and the finally block
								// removes it even when doStartSession throws.
								passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
								try {
									passSession.getPassChannel().doStartSession(passSession);
								} finally {
									passSession.removeAttribute("GUI_CONFIRM");
								}
							}
						}
					} catch (Throwable ex) {
						GuiLog.getLog().error("", ex);
					} finally {
						SwingUtil.invokeLater(new Runnable() {
							public void run() {
								plateReloading1.set(false);
								if (plateReloadQueue1.peek() != null) {
									reloadSessionByPlate0();
								} else {
									okButton.setEnabled(true);
									// After the last restart, the form and the dialog's menu title
									// are refreshed from the session as the channel left it.
									setInfo(passSession);
									String passPlate = passSession.getPassPlate();
									mainConfirmEvent.setTitleName(passPlate);
									confirmDialog.setSelectMunuName(mainConfirmEvent);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Pressing Enter in the dialog follows the same path as the OK button.
	 */
	@Override
	public void onPressEnter() {
		doOK();
	}

	@Override
	public void onScanCodeFound(String scanCode) {

	}

	/**
	 * A refresh while another panel is selected is deferred until doSelect.
	 */
	@Override
	public void refreshPanel() {
		if (confirmDialog.isSelectedPanel(PassEnterConfrmPanel.this)) {
			setInfo(passSession);
		} else {
			doSelectRsetInfo = true;
		}
	}

}
