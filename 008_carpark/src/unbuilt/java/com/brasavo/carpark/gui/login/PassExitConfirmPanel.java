/*
 * Runs the exit confirmation panel for one pass session. The left column shows the entry picture
 * and entry details, or a grid of similar entry records to pick from. The middle column shows the
 * exit picture, an editable plate field and the exit channel and time. The right column shows the
 * passport, car type, discount and charge rows, plus the cancel, OK and voice buttons. init builds
 * the components once and reSetInfo fills them from session attributes such as pass_cost,
 * PASS_EXIT_AREA, areaPresenceRecordMap and passTime. Plate, car type, discount and tile changes
 * rerun the session or its charge filter on the work thread pool, with the OK button disabled as a
 * busy marker until the labels are refreshed on the event thread.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.TimeoutObjectPool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The panel is its own ActionListener for the combos, buttons, suggestion items and candidate
 * tiles, dispatching on the action command string. It is also its own MouseListener for the
 * rounded voice button's text label.
 */
public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel,
        ActionListener, MouseListener {

	private static final long serialVersionUID = 4029055115801832228L;

	/**
	 * Makes init a one-time call: a second call returns at once, so components are never built
	 * twice.
	 */
	private boolean inited = false;

	/**
	 * Taken from the confirm event's attachment in init. setExitInfo, setPassportInfo and most
	 * other methods read it without a null check, so the panel expects init to receive a
	 * PassSession attachment.
	 */
	private PassSession passSession;

	/**
	 * Its title name is rewritten with the current plate and handed back to the dialog. It is also
	 * the argument to finishEvent when the dialog closes.
	 */
	private MainConfirmEvent mainConfirmEvent;

	/**
	 * Supplies the root window size that every scaled font, margin and height is computed from. It
	 * also supplies isSelectedPanel, which gates most user-driven handlers.
	 */
	private MainPassConfirmDialog confirmDialog;

	/**
	 * Left column: picture stack on top, entry info stack below, separated from the middle column
	 * by a one-pixel right border.
	 */
	private JPanel panel1;

	private XYConstraints panel1Cons;

	// 车辆进场信息
	// top进场图片信息，bottom进场信息
	private JLayeredPane panel1TopLayer;

	/**
	 * One face of panel1TopLayer, showing either the single entry picture or the no-picture image.
	 */
	private JPanel enterPicPanel;

	// 进场图片区域
	private JLabel enterPicLabel;

	/**
	 * Drawing area of the entry picture: the top stack's size minus its one-pixel bottom border.
	 * It also sizes the candidate grid and the tiles inside it.
	 */
	private Dimension enterPicSize;
	// 选择多张图片
	private JScrollPane enterPicSelectScrPane;

	/**
	 * XYLayout grid of SelectPicPnaelx tiles. setLeftTopButtonSelect rebuilds it, and it is
	 * emptied whenever another face of the top stack is brought forward.
	 */
	private JPanel enterPicSelectPanel;

	// 放置进场信息与凭证panel
	private JLayeredPane panel1BottomLayer;

	/**
	 * Three text rows: plate or card number, entry channel, and entry time.
	 */
	private JPanel enterInfoPanel;

	private JLabel enterPlateLabelText;

	private JLabel enterChannelLabelText;

	private JLabel enterTimeLabelText;
	// 凭证panel
	private JPanel certificatesPanel;

	private JLabel certificatesPicLabel;

	/**
	 * Child currently in front of panel1TopLayer. It is volatile because background image loaders
	 * read it to decide whether their grid is still showing.
	 */
	private volatile Component panel1TopSelectP = null;

	/**
	 * Child currently in front of panel1BottomLayer. setPanel1BottomSelectedComponent compares
	 * against it so that moveToFront is only called on a real change.
	 */
	private volatile Component panel1BottomSelectP = null;

	// 车辆离场信息

	private JPanel panel2;

	private XYConstraints panel2Cons;
	// 离场图片区域
	private JLabel exitPicLabel;

	/**
	 * Target size for exit pictures: the picture area minus its one-pixel bottom border.
	 */
	private Dimension exitPicSize;
	// 车牌号
	private PlaceholderTextField plateTextField;
	// exitInfo

	private JLabel exitChannelLabelText;

	private JLabel exitTimeLabelText;

	/**
	 * Header strip holding the centered title. It sits 2 pixels below the top of the right column.
	 */
	private JPanel panel3;

	private XYConstraints panel3Cons;
	// 离场确认标题
	private JLabel titleLabel;

	// 离场计费信息
	private JPanel panel4;

	/**
	 * Right column body, filling the space between the title strip and the button row (panel5).
	 */
	private XYConstraints panel4Cons;

	private JLabel passportTypeText;

	/**
	 * Items come from the configuration cache's car type map. A user change sets the session's car
	 * type and reruns the charge filter.
	 */
	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;

	/**
	 * Cleared while code changes the car type selection, so the resulting action event is ignored
	 * instead of starting a recharge.
	 */
	private volatile boolean canactionCartype = true;

	/**
	 * Holds exactly one child: either the discount combo box or the read-only discount label,
	 * swapped by setDiscountInfo.
	 */
	private JPanel discountPanel;

	/**
	 * Size shared by the discount combo and label. Its height matches the car type combo's value
	 * height.
	 */
	private Dimension discountPanelSize;

	/**
	 * Created lazily the first time entry discounts exist and need to be shown read-only.
	 */
	private JLabel discountInfoLabel;

	/**
	 * Created lazily the first time a selectable discount list is built, then reused by clearing
	 * and refilling its items.
	 */
	private JComboBox<ComboBoxEntry<CarparkDiscountProject>> dicountPojSelect;

	/**
	 * Cleared while setDiscountInfo refills or reselects the combo, so those programmatic events
	 * do not reach the recharge path.
	 */
	private volatile boolean canactionDiscountpoj = true;

	private JLabel parkTimeText;

	/**
	 * First free message line: validity, balance, charge time or owner text composed by
	 * setPassportInfo.
	 */
	private JLabel infoLabel1;

	/**
	 * Second message line, yellow by default. setPassportInfo writes warnings here, and doOK
	 * writes its plate-validation prompts here.
	 */
	private JLabel infoLabel2;

	private JLabel shouldChargeLabel;

	private JLabel shouldChargeText;

	private JLabel discontFreeLabel;

	private JLabel discontFreeText;

	private JLabel alreadyPayLabel;

	private JLabel alreadyPayText;

	/**
	 * Text switches between the payment label and the deduction label, depending on whether the
	 * cost carries a deduction.
	 */
	private JLabel actualChargeLabel;

	private JLabel actualChargeText;

	/**
	 * Button row at the bottom of the right column: cancel, OK and the voice-announcement button.
	 */
	private JPanel panel5;

	private XYConstraints panel5Cons;

	private JButton cancelButton;

	/**
	 * Its enabled state doubles as a busy flag. Reloads and recharges disable it, and recharge0,
	 * doOK and onClickSelectPicPnaelx refuse to start while it is disabled.
	 */
	private JButton okButton;

	/**
	 * Plates waiting for a fuzzy suggestion lookup. Only the newest entry is queried; older ones
	 * are dropped.
	 */
	private ConcurrentLinkedQueue<String> plateQueryQueue0 = new ConcurrentLinkedQueue<>();

	/**
	 * True while a suggestion lookup task is submitted, so at most one runs at a time.
	 */
	private AtomicBoolean querying0 = new AtomicBoolean(false);

	/**
	 * Popup under the plate field listing suggested plates. Each item's command is "likePlate_"
	 * followed by the plate.
	 */
	private JPopupMenu selectplatePopupMenu;

	/**
	 * Preferred size of each suggestion item: the plate field's width minus 6, with a height of 25
	 * scaled pixels.
	 */
	private Dimension popupMenuItemSize;

	/**
	 * Passed along with the typed plate as the second argument of the fuzzy plate lookup.
	 */
	private int maxPlateLikeLen = 5;

	/**
	 * Font for suggestion items, the same size as the plate field's font but plain.
	 */
	private Font plateLikeFont;
	// 通过车牌重新加载SESSION
	private ConcurrentLinkedQueue<String> plateReloadQueue1 = new ConcurrentLinkedQueue<>();

	/**
	 * True while a session reload task is running. It serialises reloads in the same way querying0
	 * serialises lookups.
	 */
	private AtomicBoolean plateReloading1 = new AtomicBoolean(false);

	/**
	 * Set once by doOK or doOK1 before confirming. Because nothing clears it, a second
	 * confirmation on the same panel does nothing.
	 */
	private AtomicBoolean doOkFinish = new AtomicBoolean(false);

	/**
	 * Collapses bursts of pay-success refresh requests into one queued event-thread run.
	 */
	private AtomicBoolean refreshingPaysuccess = new AtomicBoolean(false);

	/**
	 * Set by onRemove. The delayed focus callback in setCostInfo checks it so it does not move
	 * focus after the panel is gone.
	 */
	private volatile boolean removed = false;

	/**
	 * Set by refreshPanel while another panel is selected. doSelect consumes it and runs the
	 * deferred refresh.
	 */
	private volatile boolean doSelectRsetInfo = false;

	/**
	 * The panel itself is the component the dialog places in its layer.
	 */
	@Override
	public Component getLayerComponent() {
		return this;
	}

	/**
	 * Called when another panel takes over, so the suggestion popup does not stay on screen over
	 * it.
	 */
	@Override
	public void disSelected() {
		if (this.selectplatePopupMenu != null && this.selectplatePopupMenu.isVisible()) {
			this.selectplatePopupMenu.setVisible(false);
		}
	}

	/**
	 * Returns the normalised plate and writes it back to the field. Empty text or the placeholder
	 * gives "". Otherwise the text is trimmed, upper-cased, and stripped of both full-width
	 * (U+3000) and ASCII spaces. Example: " ab 12 " becomes "AB12".
	 */
	public String getPlate() {
		String x = this.plateTextField.getText();
		if (x == null || x.length() == 0) {
			return "";
		} else if (x.equals(this.plateTextField.getPlaceholder())) {
			return "";
		}
		// 去前后空格
		x = x.trim();
		// 全部大写
		x = x.toUpperCase();
		// 去掉中间所有空格
		x = x.replaceAll("\u3000", "");
		// Both space kinds are removed because a full-width space is not ASCII whitespace, and
		// trim does not touch it.
		x = x.replaceAll(" ", "");
		// 如果处理后的字符串与原输入不同,替换成处理后的车牌
		if (!x.equals(plateTextField.getText())) {
			// Because the field is rewritten here, every caller of getPlate (doOK, focus loss, key
			// typing) also normalises what the operator sees.
			this.plateTextField.setText(x);
		}
		return x;
	}

	/**
	 * Runs when the dialog selects this panel. It first applies a refresh that was deferred while
	 * the panel was hidden, then pulls focus to the plate field if the plate is too short.
	 */
	@Override
	public void doSelect() {
		if (this.doSelectRsetInfo) {
			this.doSelectRsetInfo = false;
			if (this.passSession != null) {
				reSetInfo();
			}
		}
		boolean skipCheck = false;
		if (!skipCheck) {
			if (this.passSession != null) {
				// 车牌长度不够时，光标focus到车牌号上
				String plate = getPlate();
				// When a session exists and the plate is shorter than the configured minimum,
				// focus is moved back to the plate field.
				if (plate == null || plate.length() < ServiceUtil.getServiceContext().getMinPlateCharLength()) {
					// Focus is requested on a later event-thread turn, after the selection change
					// that called doSelect has finished.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							plateTextField.requestFocus();
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the whole component tree once. It takes the session from the event attachment and
	 * lays out the two picture columns, the title strip, the button row and the charge body. It
	 * then loads the exit picture and fills every field through reSetInfo.
	 */
	@Override
	public void init(Dimension size, MainPassConfirmDialog dialog, MainConfirmEvent event, Color bodyBgColor) {
		if (this.inited) {
			return;
		}
		this.inited = true;
		this.mainConfirmEvent = event;
		if (event != null) {
			if (event.getAttachment() != null) {
				if (event != null && event.getAttachment() instanceof PassSession) {
					this.passSession = (PassSession) event.getAttachment();
				}
			}
		}
		// The dialog must be stored before any size is computed, because every scaled size below
		// reads the main frame's root size through it.
		this.confirmDialog = dialog;
		this.setBackground(bodyBgColor);
		this.setLayout(new XYLayout());
		// Sizes scale with the root window against a 1280x768 base. Example: at a height of 1536
		// the divider term is 2 and the title font is 40.
		int borderWithx = (int) Math.round((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight()) * 1.0 / 768.0);
		// Fixed one-pixel width of the divider borders between columns. The picture and info areas
		// subtract it from their sizes.
		int borderWith = 1;
		int margx = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth() * 14.0 / 1280.0);
		int x = 0;
		int y = 0;
		// Each of the two picture panels gets roughly a quarter of the width plus margins; the
		// charge area takes the rest.
		int w = (size.width - margx) / 2;
		// 进出场两块面板，用一个分割线分开,分割线宽度1
		w = (w + margx + borderWithx * 2) / 2;
		// All three columns share the panel's full height. Only the right column is split again
		// into title, body and buttons.
		int h = size.height;
		{
			// Example: with a panel width of 1000 on a 1280x768 root, margx is 14. w is first
			// (1000-14)/2 = 493, then (493+14+2)/2 = 254, so panel1 covers x 0-254 and panel2
			// covers x 254-508.
			this.panel1 = new JPanel();
			this.panel1.setBackground(this.getBackground());
			this.panel1.setLayout(new XYLayout());
			// Right matte border in the light grey divider colour separates the entry column from
			// the exit column.
			this.panel1.setBorder(BorderFactory.createMatteBorder(0, 0, 0, borderWith, Color.decode("#ECF0F5")));
			this.panel1Cons = new XYConstraints(x, y, w, h);
			this.add(this.panel1, this.panel1Cons);
			// Children get the width minus the border, so nothing paints over the divider line.
			initPanel1(new Dimension(this.panel1Cons.getWidth() - borderWith, this.panel1Cons.getHeight()));
		}
		{
			this.panel2 = new JPanel();
			this.panel2.setLayout(new XYLayout());
			this.panel2.setBackground(this.getBackground());
			this.panel2.setBorder(BorderFactory.createMatteBorder(0, 0, 0, borderWith, Color.decode("#ECF0F5")));
			// 放置左右分割线
			x += w;
			this.panel2Cons = new XYConstraints(x, y, w, h);
			this.add(this.panel2, this.panel2Cons);
			// panel1's constraints give the size here. Both picture columns were created with the
			// same w and h, so the size is identical.
			initPanel2(new Dimension(this.panel1Cons.getWidth() - borderWith, this.panel1Cons.getHeight()));
		}
		{
			this.panel3 = new JPanel();
			this.panel3.setLayout(new BorderLayout());
			this.panel3.setBackground(this.getBackground());
			// 右面面板的title Label 标题字体

			int titleFontSize = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 20.0 / 768.0);
			Font titleFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, titleFontSize);
			// The title reads as a manual exit confirmation when the session's read event was
			// manually triggered, and as a normal exit confirmation otherwise.
			boolean isManed = (this.passSession != null && this.passSession.getReadPassportNumberEvent() != null && this.passSession.getReadPassportNumberEvent().isManualTrigger());
			// 青色
			Color titleColor = Color.decode("#c8fffc");
			this.titleLabel = new JLabel((isManed ? L.get("exitManualConfirm") : L.get("exitConfirm")));
			this.titleLabel.setFont(titleFont);
			this.titleLabel.setForeground(titleColor);
			this.titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			this.panel3.add(this.titleLabel, BorderLayout.CENTER);
			// The right column starts after both picture columns plus a 5-pixel gap, and 2 pixels
			// below the top.
			x += w;
			x += 5;
			y = 2;
			int titileY = y;
			// 头部
			h = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 40.0 / 768.0);
			// Header height is 40 scaled pixels. The width leaves a 5-pixel right margin, and the
			// same x and w are reused for the button row and the body.
			w = size.width - x - 5;
			int titleHeight = h;
			this.panel3Cons = new XYConstraints(x, y, w, h);
			this.add(this.panel3, this.panel3Cons);

			// 操作按钮区
			this.panel5 = new JPanel();
			this.panel5.setBackground(this.getBackground());
			this.panel5.setLayout(new XYLayout());
			int rbheight;
			int panel5Y;
			{
				int rbmarginBottom = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 8.0 / 768.0);
				{
					rbheight = (int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight() * 28.0 / 768.0);
					// Example at a 768-high root: buttons are 28 high and each margin is 8, so
					// panel5 is 44 high. It is placed at size.height - 45, one pixel above the
					// bottom.
					int panel5H = rbheight + rbmarginBottom * 2;
					panel5Y = size.height - panel5H - 1;
					// x放在panel4下同一块区域
					int panel5X = x;
					int panel5W = w;
					this.panel5Cons = new XYConstraints(panel5X, panel5Y, panel5W, panel5H);
					this.add(this.panel5, this.panel5Cons);
					// The button row is built before the body, so its y position is known when the
					// body's height is computed.
					this.initPanel5(new Dimension(panel5W, panel5H), rbheight);
				}
			}
			{
				this.panel4 = new JPanel();
				this.panel4.setBackground(this.getBackground());
				this.panel4.setLayout(new XYLayout());
				int panel4X = x;
				int panel4Y = titileY + titleHeight;
				int panel4W = w;
				// panel5 is laid out first, so panel4 can fill exactly the space between the title
				// and the buttons.
				int panel4H = panel5Y - panel4Y;
				this.panel4Cons = new XYConstraints(panel4X, panel4Y, panel4W, panel4H);
				this.add(this.panel4, this.panel4Cons);
				intPanel4(new Dimension(panel4W, panel4H));
			}
		}
		// The exit picture is loaded only here, while reSetInfo reloads the entry side. Later
		// refreshes leave the exit picture as it is.
		loadExitPic();
		reSetInfo();
	}

	/**
	 * Refreshes every section from the current session. setExitInfo runs first so the plate field
	 * holds the session plate before getPlate is read for the similar-record search. With no entry
	 * record in the exit area, a plate of 3 to 15 characters starts a fuzzy search; otherwise the
	 * single picture face is shown.
	 */
	private void reSetInfo() {
		// 显示内容
		setExitInfo();
		setEnterInfo();
		setCostInfo();
		setPassportInfo();
		setDiscountInfo();
		loadEnterPic();
		// Example: a typed plate of "AB" (2 characters) skips the search and shows the no-record
		// picture.
		if (getEnterRecord() == null) {
			String plate = getPlate();
			// 模糊查询进场记录
			if ((plate != null && (plate.length() >= 3 && plate.length() <= 15))) {
				loadSimilarPresenceRecord(plate);
			} else {
				// 无记录，显示无图
				this.setPanel1TopSelectedComponent(this.enterPicPanel);
			}
		} else {
			this.setPanel1TopSelectedComponent(this.enterPicPanel);
		}
	}

	/**
	 * Copies the session plate, exit channel name and pass time into the middle column. Any
	 * exception is logged, and labels not yet reached keep their previous text.
	 */
	private void setExitInfo() {
		try {
			PassSession session = this.passSession;
			String plate = session.getPassPlate();
			if (plate == null) {
				plate = "";
			}
			// Plates starting with "ManualPlateNumber" are left out of the text field, so the
			// operator types the real plate there.
			if (!plate.startsWith("ManualPlateNumber")) {
				String plate1 = this.getPlate();
				// The field is only rewritten when the normalised text differs, so an operator's
				// equal input is left untouched.
				if (!plate.equals(plate1)) {
					this.plateTextField.setText(plate);
				}
			}
			this.exitChannelLabelText.setText(session.getPassChannel().getChannel().getChannel_name());

			// passTime must be a Date attribute. If it is absent, DateFormat.format throws, and
			// the catch below logs it.
			Date passTime = (Date) this.passSession.getAttribute("passTime");
			this.exitTimeLabelText.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale()).format(passTime));
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}

	/**
	 * Splits the body into six equal rows. The left half holds passport type, car type combo,
	 * discount, and park time. The right half holds four label-value pairs: charge, discount,
	 * paid, and payment. The last two rows span the full width for the two message lines.
	 */
	private void intPanel4(Dimension size) {
		int halfWidth = size.width / 2;
		int fontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 16.0 / 768.0);
		Font textFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
		Color titleColor = Color.decode("#F6F6F6");
		Color textColor = Color.WHITE;
		int rowSize = 6;
		// Example: a body 240 pixels high gives rows 40 pixels high.
		int avgHeight = size.height / rowSize;
		{
			String labelCharge = (L.get("labelCharge") + ":");
			String labelDiscount = (L.get("labelDiscount") + ":");
			String labelPaid = (L.get("labelPaid") + ":");
			String labelPayment = (L.get("labelPayment") + ":");
			String labelDeduction = (L.get("labelDeduction") + ":");
			// The label column is as wide as the widest of the five captions plus two spaces, so
			// all values start at the same x. The deduction caption is measured too, because
			// setCostInfo can swap it into the payment row.
			int maxLabelW = SwingUtil.getStringFontSize(labelCharge + "  ", textFont).width;
			int labelW = SwingUtil.getStringFontSize(labelDiscount + "  ", textFont).width;
			if (labelW > maxLabelW) {
				maxLabelW = labelW;
			}
			labelW = SwingUtil.getStringFontSize(labelPaid + "  ", textFont).width;
			if (labelW > maxLabelW) {
				maxLabelW = labelW;
			}
			labelW = SwingUtil.getStringFontSize(labelPayment + "  ", textFont).width;
			if (labelW > maxLabelW) {
				maxLabelW = labelW;
			}
			labelW = SwingUtil.getStringFontSize(labelDeduction + "  ", textFont).width;
			if (labelW > maxLabelW) {
				maxLabelW = labelW;
			}
			// Caption width reserved on the left half, three characters of the text font, added
			// back to the left value widths below.
			int leftTileW = 3 * fontSize;
			int rightTitleW = maxLabelW;
			// The left margin is 14 scaled pixels minus 5, matching the outer margin used in init.
			int marginLeft = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * 14.0 / 1280.0) - 5;
			int marginRight = 5;
			int x = marginLeft;
			int topY = 0;
			int topHeight = avgHeight;

			// The left widths leave out both margins, while the right value width is simply the
			// half width minus the caption column.
			int leftTextWith = (halfWidth - marginLeft - marginRight - leftTileW);
			int rightTextWidth = (halfWidth - rightTitleW);
			{
				this.shouldChargeLabel = new JLabel(labelCharge);
				this.shouldChargeText = new JLabel();
				this.discontFreeLabel = new JLabel(labelDiscount);
				this.discontFreeText = new JLabel();
				this.alreadyPayLabel = new JLabel(labelPaid);
				this.alreadyPayText = new JLabel();
				this.actualChargeLabel = new JLabel(labelPayment);
				this.actualChargeText = new JLabel();

				// Only these four pairs are placed in the right half; the loop below stacks them
				// one row apart starting at the top.
				List<KeyValueEntry<JLabel, Component>> list = new ArrayList<KeyValueEntry<JLabel, Component>>(rowSize);
				list.add(new KeyValueEntry<JLabel, Component>(this.shouldChargeLabel, this.shouldChargeText));
				list.add(new KeyValueEntry<JLabel, Component>(this.discontFreeLabel, this.discontFreeText));
				list.add(new KeyValueEntry<JLabel, Component>(this.alreadyPayLabel, this.alreadyPayText));
				list.add(new KeyValueEntry<JLabel, Component>(this.actualChargeLabel, this.actualChargeText));

				int costLeft = halfWidth;
				int cellX = costLeft;
				int cellY = 0;
				int titleW = rightTitleW;
				int valueW = rightTextWidth;
				int rowH = avgHeight;
				for (KeyValueEntry<JLabel, Component> e : list) {
					// 对齐
					cellX = costLeft;
					// 标题
					e.getKey().setFont(textFont);
					e.getKey().setForeground(titleColor);
					this.panel4.add(e.getKey(), new XYConstraints(cellX, cellY, titleW, rowH));
					// 值
					cellX += titleW;
					e.getValue().setFont(textFont);
					if (e.getValue() instanceof JLabel) {
						e.getValue().setForeground(textColor);
						this.panel4.add(e.getValue(), new XYConstraints(cellX, cellY, valueW, rowH));
					} else {
						int valueHeight = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0 / 768.0);
						if (valueHeight > rowH) {
							valueHeight = rowH;
						}
						int valueYOffset = (rowH - valueHeight) / 2;
						this.panel4.add(e.getValue(), new XYConstraints(cellX, cellY + valueYOffset, valueW, valueHeight));
					}
					cellY += rowH;
				}
			}
			{
				// The amount to pay uses a larger bold green font (20 versus 16 at a 768-high
				// root) so it stands out from the other values.
				int chargeFontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 20.0 / 768.0);
				this.actualChargeText.setForeground(Color.decode("#C0FF80"));
				this.actualChargeText.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.BOLD, chargeFontSize));
			}

			int smallFontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
			Font smallTextFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, smallFontSize);
			{
				this.passportTypeText = new JLabel();
				this.passportTypeText.setFont(textFont);
				this.passportTypeText.setForeground(Color.WHITE);
				this.panel4.add(this.passportTypeText, new XYConstraints(x, topY, (leftTextWith + leftTileW), topHeight));
			}

			// Combo and discount rows use a 25-pixel scaled height, clamped to the row height and
			// centered vertically within it.
			int valueHeight = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0 / 768.0);
			if (valueHeight > topHeight) {
				valueHeight = topHeight;
			}
			int valueYOffset = (topHeight - valueHeight) / 2;
			{
				x = marginLeft;
				topY += avgHeight;
				// Items follow the map's value order. setCarTypeInfo later moves the selection to
				// the session's car type.
				Vector<ComboBoxEntry<CarparkCarType>> items = new Vector<ComboBoxEntry<CarparkCarType>>();
				Map<String, CarparkCarType> typeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
				if (typeMap != null) {
					for (CarparkCarType t : typeMap.values()) {
						items.add(new ComboBoxEntry<CarparkCarType>(t, t.getCar_type_name()));
					}
				}
				this.carTypeSelect = new JComboBox<>(items);
				if (!items.isEmpty()) {
					this.carTypeSelect.setSelectedIndex(0);
				}
				this.carTypeSelect.setFont(smallTextFont);
				this.carTypeSelect.setBackground(Color.WHITE);
				this.carTypeSelect.setActionCommand("cartypeselect");
				// The listener is attached after the default selection is made, so building the
				// combo does not fire a recharge.
				this.carTypeSelect.addActionListener(this);
				// The combo takes 80% of the left width, the same ratio used for the discount
				// combo.
				this.panel4.add(this.carTypeSelect, new XYConstraints(x, topY + valueYOffset, (int) ((leftTextWith + leftTileW) * 0.8), valueHeight));
			}
			{
				x = marginLeft;
				topY += avgHeight;
				this.discountPanel = new JPanel();
				this.discountPanel.setLayout(new XYLayout());
				// The discount area uses the full left width and the combo row height. The
				// discount combo later takes 80% of this width and the label all of it.
				this.discountPanelSize = new Dimension(leftTextWith + leftTileW, valueHeight);
				this.discountPanel.setBackground(this.panel4.getBackground());
				this.panel4.add(this.discountPanel, new XYConstraints(x, topY + valueYOffset, this.discountPanelSize.width, this.discountPanelSize.height));
			}
			{
				x = marginLeft;
				topY += avgHeight;
				this.parkTimeText = new JLabel();
				this.parkTimeText.setFont(smallTextFont);
				this.parkTimeText.setForeground(Color.WHITE);
				this.panel4.add(this.parkTimeText, new XYConstraints(x, topY, (leftTextWith + leftTileW), topHeight));
			}

			x = marginLeft;
			topY += avgHeight;
			// The message lines span the body's width minus both margins, across both halves.
			int widx = size.width - marginLeft - marginRight;
			this.infoLabel1 = new JLabel();
			this.infoLabel1.setFont(smallTextFont);
			this.infoLabel1.setForeground(Color.WHITE);
			this.panel4.add(this.infoLabel1, new XYConstraints(x, topY, widx, topHeight));

			x = marginLeft;
			topY += avgHeight;
			this.infoLabel2 = new JLabel();
			this.infoLabel2.setFont(smallTextFont);
			this.infoLabel2.setForeground(Color.YELLOW);
			this.panel4.add(this.infoLabel2, new XYConstraints(x, topY, widx, topHeight));
		}
	}

	/**
	 * Lays out cancel, OK and the rounded voice button in one row with equal gaps before, between,
	 * and after them. The voice button is wrapped in its own small panel so it can be vertically
	 * centered against the taller buttons.
	 */
	private void initPanel5(Dimension size, int buttonHeight) {
		int arc = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 8.0 / 768.0);
		Color rbBgColor = Color.decode("#fafafa");
		Color moveOnBgColor = Color.decode("#e8e8e8");
		RoundBorder border = new RoundBorder(this.panel5.getBackground(), arc);
		CarparkMainFrame.RoundPanelButton rb1 = new CarparkMainFrame.RoundPanelButton(arc, arc);
		rb1.setBorder(border);
		// The command "playCharge" is what mouseClicked checks before starting the voice
		// announcement.
		rb1.setCmd("playCharge");
		rb1.setBackground(rbBgColor);
		Color rbfColor = Color.decode("#222222");
		{
			int rbFontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
			rb1.getTextLabel().setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, rbFontSize));
			rb1.getTextLabel().setForeground(rbfColor);
			rb1.getTextLabel().setText(L.get("buttonPlayPayment"));
			rb1.getTextLabel().setToolTipText(L.get("buttonPlayPaymentTip"));
			rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb1.setMoveOutBgColor(rbBgColor);
			rb1.setMoveOutFontColor(rbfColor);
			rb1.setMoveOnBgColor(moveOnBgColor);
			rb1.setMoveOnFontColor(Color.decode("#002550"));
			// The listener sits on the text label rather than the button, so getRoundPanelButton
			// walks up the parents to find the button.
			rb1.getTextLabel().addMouseListener(this);
		}
		// The voice button's width fits its text plus three spaces, so longer translations widen
		// it.
		int rb1Width = SwingUtil.getStringFontSize(rb1.getTextLabel().getText() + "   ", rb1.getTextLabel().getFont()).width;
		int rb1Height = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 22.0 / 768.0);

		int rbfontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 14.0 / 768.0);
		Font rbFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, rbfontSize);
		int rbWidth = rbfontSize * 6;
		int rbheight = buttonHeight;
		int rbY = (size.height - buttonHeight) / 2;
		int rbCount = 2;
		// Two buttons and the voice button share the width with four equal gaps. Example: 400 -
		// 2*84 - 60 = 172, so each gap is 43.
		int rbgrap = (size.width - rbCount * rbWidth - rb1Width) / (rbCount + 2);
		// 首尾都显示一个grap
		int rbX = rbgrap;
		this.cancelButton = new JButton(L.get("buttonCancel"));
		this.cancelButton.setFont(rbFont);
		this.cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Cancel is drawn in red to set it apart from OK.
		this.cancelButton.setForeground(Color.decode("#D01A00"));
		this.cancelButton.setActionCommand("cancelpass");
		this.cancelButton.addActionListener(this);
		this.panel5.add(this.cancelButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));
		rbX += rbgrap + rbWidth;
		this.okButton = new JButton(L.get("buttonOk"));
		this.okButton.setFont(rbFont);
		this.okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.okButton.addActionListener(this);
		this.okButton.setActionCommand("okpass");
		this.okButton.addActionListener(this);
		this.panel5.add(this.okButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));
		{
			JPanel p1 = new JPanel();
			p1.setBackground(this.panel5.getBackground());
			p1.setLayout(new XYLayout());
			// 通过p1放置rb1
			p1.add(rb1, new XYConstraints(1, 1, rb1Width, rb1Height));
			// 居中
			int hx = (rbheight - rb1Height - 1) / 2;
			// The voice button follows OK by one gap, offset down by half the height difference.
			this.panel5.add(p1, new XYConstraints(rbX + rbWidth + rbgrap, rbY + hx, rb1Width, rb1Height));
		}

	}

	/**
	 * Builds the exit column: picture area on top, and an info block at the bottom with the plate
	 * field, exit channel and exit time. It also sets up the suggestion popup and the focus and
	 * key listeners that drive plate editing.
	 */
	private void initPanel2(Dimension size) {
		JPanel exitInfoPanel = new JPanel();
		exitInfoPanel.setLayout(new XYLayout());
		exitInfoPanel.setBackground(this.panel2.getBackground());

		// 离场信息界面
		int fontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 16.0 / 768.0);
		Font textFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
		int borderWith = 1;
		int w = size.width;
		int avgHeight = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 30.0 / 768.0);
		int marginLeft = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * 5.0 / 1280.0);
		int marginTopBottom = (avgHeight - fontSize) / 2;
		int textCount = 3;
		// Example at a 768-high root: font 16 and row height 30 give a margin of 7, so the info
		// block is 3*30 + 14 = 104 pixels high.
		int infoHeight = (avgHeight * textCount + marginTopBottom * 2);
		int y = size.height - infoHeight;
		int x = 0;
		XYConstraints exitInfoPanelCons = new XYConstraints(x, y, w, infoHeight);
		this.panel2.add(exitInfoPanel, exitInfoPanelCons);
		int lWidth = fontSize * 5;
		int lx = marginLeft;
		int ly = marginTopBottom;
		int lw = lWidth;
		int lh = avgHeight;
		// The minimum border size is 1. Example: a height of 768 floors to 0, which becomes 1.
		int blockborderSize = (int) Math.floor((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 1.0 / 800.0));
		if (blockborderSize <= 0) {
			blockborderSize = 1;
		}
		// 车牌号输入框
		{
			int platePanelWidth = size.width - 2 * lx;
			int itemFontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
			// The field is created only once; init's guard means this method runs a single time
			// per panel.
			if (this.plateTextField == null) {
				this.plateTextField = new PlaceholderTextField();
				this.plateTextField.setBackground(Color.WHITE);
				this.plateTextField.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.BOLD, itemFontSize));
				this.plateTextField.setPlaceholder(L.get("plateNumber"));
			}
			exitInfoPanel.add(this.plateTextField, new XYConstraints(lx, ly, platePanelWidth, lh));
			// 车牌号选择菜单
			{
				this.selectplatePopupMenu = new JPopupMenu();
				this.selectplatePopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
				this.plateLikeFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, itemFontSize);
				// Suggestion items are 25 scaled pixels high and 6 pixels narrower than the plate
				// field.
				int itemHeight = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0 / 768.0);
				this.popupMenuItemSize = new Dimension(platePanelWidth - 6, itemHeight);
			}
			// Leaving the plate field applies the typed plate, which can reload the session, but
			// only while this panel is the selected one.
			this.plateTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					// 只有选择到本panel才验证车牌号
					if (PassExitConfirmPanel.this.confirmDialog.isSelectedPanel(PassExitConfirmPanel.this)) {
						setPlateResult();
					}
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			// Listens on keyTyped. The real handling is in the existing branch comments;
			// keyPressed and keyReleased do nothing.
			this.plateTextField.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
					// Enter only closes the suggestion popup. Other keys start a fuzzy search on a
					// later event-thread turn, only while this panel is selected, so the field
					// already holds the new text when the search runs.
					if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyChar() == '\n') {
						// 回车键
						if (PassExitConfirmPanel.this.selectplatePopupMenu != null) {
							if (PassExitConfirmPanel.this.selectplatePopupMenu.isVisible()) {
								PassExitConfirmPanel.this.selectplatePopupMenu.setVisible(false);
							}
						}
					} else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
						// UP,DOWN不做自动搜索
					} else if (!PassExitConfirmPanel.this.confirmDialog.isSelectedPanel(PassExitConfirmPanel.this)) {
						// 不是选中的
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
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
		}
		lx = marginLeft;
		ly += avgHeight;
		lw = lWidth;
		{
			this.exitChannelLabelText = new JLabel();
			this.exitChannelLabelText.setForeground(Color.WHITE);
			this.exitChannelLabelText.setFont(textFont);
			lw = exitInfoPanelCons.getWidth() - lx - marginLeft;
			exitInfoPanel.add(this.exitChannelLabelText, new XYConstraints(lx, ly, lw, lh));
		}
		lx = marginLeft;
		ly += avgHeight;
		lw = lWidth;
		{
			this.exitTimeLabelText = new JLabel();
			this.exitTimeLabelText.setForeground(Color.WHITE);
			this.exitTimeLabelText.setFont(textFont);
			lw = exitInfoPanelCons.getWidth() - lx - marginLeft;
			exitInfoPanel.add(this.exitTimeLabelText, new XYConstraints(lx, ly, lw, lh));
		}

		// The picture area fills the column above the info block. Its height is the column height
		// minus infoHeight.
		x = 0;
		y = 0;
		int h = size.height - infoHeight;
		{
			JPanel exitPicPanel = new JPanel();
			exitPicPanel.setBorder(BorderFactory.createMatteBorder(0, 0, borderWith, 0, Color.decode("#ECF0F5")));
			exitPicPanel.setBackground(Color.WHITE);
			exitPicPanel.setLayout(new BorderLayout());
			// 出场图片区域
			this.exitPicLabel = new JLabel();
			exitPicPanel.add(this.exitPicLabel, BorderLayout.CENTER);
			XYConstraints exitPicLabelCons = new XYConstraints(x, y, w, h);
			this.panel2.add(exitPicPanel, exitPicLabelCons);
			// 此处减去边线
			this.exitPicSize = new Dimension(w, h - borderWith);
		}

	}

	/**
	 * Builds the entry column as two JLayeredPane stacks. The top stack holds a blank face, the
	 * single entry picture, and the candidate grid scroll pane. The bottom stack holds a blank
	 * face, the entry info, and a certificate picture panel. The setPanel1*SelectedComponent
	 * methods choose which face is in front.
	 */
	private void initPanel1(Dimension size) {
		int borderWith = 1;
		// 进场信息
		this.enterInfoPanel = new JPanel();
		this.enterInfoPanel.setLayout(new XYLayout());
		this.enterInfoPanel.setBackground(this.panel1.getBackground());
		int fontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 16.0 / 768.0);
		Font textFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
		int w = size.width;
		int avgHeight = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 30.0 / 768.0);
		int marginLeft = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * 5.0 / 1280.0);
		int marginTopBottom = (avgHeight - fontSize) / 2;
		int textCount = 3;
		int infoHeight = (avgHeight * textCount + marginTopBottom * 2);
		int y = size.height - infoHeight;
		int x = 0;
		XYConstraints enterInfoPanelCons = new XYConstraints(x, y, w, infoHeight);
		// Explicit bounds are needed because JLayeredPane lays out its children without a layout
		// manager.
		this.enterInfoPanel.setBounds(0, 0, w, infoHeight);
		// 凭证图片区域
		this.certificatesPanel = new JPanel();
		this.certificatesPanel.setBackground(Color.WHITE);
		this.certificatesPanel.setLayout(new BorderLayout());
		this.certificatesPicLabel = new JLabel();
		this.certificatesPanel.add(this.certificatesPicLabel, BorderLayout.CENTER);
		this.certificatesPanel.setBounds(0, 0, w, infoHeight);
		this.panel1BottomLayer = new JLayeredPane();
		this.panel1BottomLayer.setPreferredSize(new Dimension(w, infoHeight));
		{
			JPanel blankPanel0 = new JPanel();
			blankPanel0.setBackground(Color.WHITE);
			blankPanel0.setBounds(0, 0, w, infoHeight);
			// All three faces go into the default layer at different positions. moveToFront later
			// reorders them within that layer.
			this.panel1BottomLayer.add(blankPanel0, 0);
			this.panel1BottomLayer.add(this.enterInfoPanel, 1);
			this.panel1BottomLayer.add(this.certificatesPanel, 2);
		}
		this.panel1.add(this.panel1BottomLayer, enterInfoPanelCons);
		int lWidth = fontSize * 5;
		int lx = marginLeft;
		int ly = marginTopBottom;
		int lw = lWidth;
		int lh = avgHeight;
		{
			this.enterPlateLabelText = new JLabel();
			this.enterPlateLabelText.setForeground(Color.WHITE);
			this.enterPlateLabelText.setFont(textFont);
			lw = enterInfoPanelCons.getWidth() - lx - marginLeft;
			this.enterInfoPanel.add(this.enterPlateLabelText, new XYConstraints(lx, ly, lw, lh));
		}
		lx = marginLeft;
		ly += avgHeight;
		lw = lWidth;
		{
			this.enterChannelLabelText = new JLabel();
			this.enterChannelLabelText.setForeground(Color.WHITE);
			this.enterChannelLabelText.setFont(textFont);
			lw = enterInfoPanelCons.getWidth() - lx - marginLeft;
			this.enterInfoPanel.add(this.enterChannelLabelText, new XYConstraints(lx, ly, lw, lh));
		}
		lx = marginLeft;
		ly += avgHeight;
		lw = lWidth;
		{
			this.enterTimeLabelText = new JLabel();
			this.enterTimeLabelText.setForeground(Color.WHITE);
			this.enterTimeLabelText.setFont(textFont);
			lw = enterInfoPanelCons.getWidth() - lx - marginLeft;
			this.enterInfoPanel.add(this.enterTimeLabelText, new XYConstraints(lx, ly, lw, lh));
		}

		x = 0;
		y = 0;
		int h = size.height - infoHeight;
		this.enterPicPanel = new JPanel();
		this.enterPicPanel.setBorder(BorderFactory.createMatteBorder(0, 0, borderWith, 0, Color.decode("#ECF0F5")));
		this.enterPicPanel.setBackground(Color.WHITE);
		this.enterPicPanel.setLayout(new BorderLayout());
		// 进场图片区域
		this.enterPicLabel = new JLabel();
		this.enterPicPanel.add(this.enterPicLabel, BorderLayout.CENTER);
		XYConstraints enterPicLabelCons = new XYConstraints(x, y, w, h);
		this.enterPicSize = new Dimension(w, h - borderWith);
		this.enterPicPanel.setBounds(0, 0, w, h);
		{
			// 相似进场记录选择区域
			this.enterPicSelectPanel = new JPanel();
			this.enterPicSelectPanel.setLayout(new XYLayout());
			this.enterPicSelectScrPane = new JScrollPane(this.enterPicSelectPanel,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			this.enterPicSelectScrPane.getVerticalScrollBar().setUnitIncrement(40);
			this.enterPicSelectScrPane.setBackground(this.enterPicSelectPanel.getBackground());
			this.enterPicSelectScrPane.setBorder(BorderFactory.createMatteBorder(0, 0, borderWith, 0, Color.decode("#ECF0F5")));
			this.enterPicSelectScrPane.setBounds(0, 0, w, h);
		}
		// 放置进场图片与选择panel
		this.panel1TopLayer = new JLayeredPane();
		this.panel1TopLayer.setPreferredSize(new Dimension(w, h));
		{
			JPanel blankPanel0 = new JPanel();
			blankPanel0.setBackground(Color.WHITE);
			blankPanel0.setBounds(0, 0, w, h);
			this.panel1TopLayer.add(blankPanel0, 0);
			this.panel1TopLayer.add(this.enterPicPanel, 1);
			this.panel1TopLayer.add(this.enterPicSelectScrPane, 2);
		}
		this.panel1.add(this.panel1TopLayer, enterPicLabelCons);
		// The entry info and the single picture start in front, so an empty session shows plain
		// faces rather than the grid.
		this.setPanel1BottomSelectedComponent(this.enterInfoPanel);
		this.setPanel1TopSelectedComponent(this.enterPicPanel);
	}

	/**
	 * Brings c to the front of the top stack and records it. Nothing happens when c is already in
	 * front.
	 */
	private void setPanel1TopSelectedComponent(Component c) {
		// Leaving the candidate grid clears its tiles, so stale candidates and their pending
		// images are discarded.
		if (this.panel1TopSelectP != c) {
			if (this.panel1TopSelectP == this.enterPicSelectScrPane) {
				this.enterPicSelectPanel.removeAll();
				// After clearing, the grid's preferred size returns to the single-picture size,
				// dropping any extra height from a scrolling multi-row grid.
				this.enterPicSelectPanel.setPreferredSize(new Dimension(this.enterPicSize.width, this.enterPicSize.height));
				this.enterPicSelectPanel.updateUI();
			}
			this.panel1TopLayer.moveToFront(c);
			this.panel1TopSelectP = c;
		}
	}

	/**
	 * Brings c to the front of the bottom stack, skipping moveToFront when c is already there.
	 */
	private void setPanel1BottomSelectedComponent(Component c) {
		if (this.panel1BottomSelectP != c) {
			this.panel1BottomLayer.moveToFront(c);
			this.panel1BottomSelectP = c;
		}
	}

	/**
	 * Loads the skin's "no_pic2" image, resized to picSize when given. It returns null when the
	 * skin has no such image.
	 */
	private Image getNoPicImage0(Dimension picSize) {
		Image image = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic2");
		if (image != null) {
			if (picSize == null) {
				return image;
			} else {
				return SwingUtil.resizeImage(image, picSize.width, picSize.height);
			}

		}
		return null;
	}

	/**
	 * Wraps the no-picture image in an icon. A null result lets setIcon clear the label instead.
	 */
	private ImageIcon getNoPicImage(Dimension picSize) {
		Image image = getNoPicImage0(picSize);
		if (image != null) {
			return new ImageIcon(image);
		}
		return null;
	}

	/**
	 * Fills the entry info rows from the entry record for the exit area. For a card read, the
	 * first row shows the card number and the second shows the channel, or a no-match notice.
	 * Otherwise, the first row shows the entry plate or the notice.
	 */
	private void setEnterInfo() {
		CarparkPresenceRecord r = getEnterRecord();
		String enterPlate = null;
		String channelName = null;
		String enterTime = null;
		if (r != null) {
			enterPlate = r.getEnter_plate();
			channelName = r.getEnter_channel_name();
			if (r.getEnter_time() != null) {
				enterTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale()).format(r.getEnter_time());
			}
		}
		// For card reads the first row keeps the card number even without a record, so the
		// no-match notice moves to the channel row.
		if (this.isReadCard()) {
			String cardNo = this.passSession.getReadPassportNumberEvent().getPassportNumber();
			this.enterPlateLabelText.setText(cardNo);
			if (r == null) {
				this.enterChannelLabelText.setText(L.get("noMatchEntryRecord"));
			} else {
				this.enterChannelLabelText.setText(channelName);
			}
		} else {
			this.enterPlateLabelText.setText(r == null ? L.get("noMatchEntryRecord") : enterPlate);
			this.enterChannelLabelText.setText(channelName);
		}
		// The time is null when there is no record or no entry time, which clears the label.
		this.enterTimeLabelText.setText(enterTime);
		// Brings the entry info face to the front, since another face may have been in front of
		// it.
		setPanel1BottomSelectedComponent(this.enterInfoPanel);
	}

	/**
	 * Moves the car type combo to the session's car type, matched by car_type_no. When the session
	 * has no car type or no item matches, the selection stays as it is.
	 */
	private void setCarTypeInfo() {
		try {
			// Same guard as the discount combo: selecting the session's car type in code must not
			// be treated as a user change.
			this.canactionCartype = false;
			CarparkCarType carType = this.passSession.getCarType();
			if (carType != null) {
				// setSelectedIndex is only called on a real change, so no action event fires for
				// an unchanged selection.
				int selectIndex = this.carTypeSelect.getSelectedIndex();
				int count = this.carTypeSelect.getItemCount();
				int needSelectIndex = selectIndex;
				ComboBoxEntry<CarparkCarType> t;
				for (int i = 0; i < count; i++) {
					t = carTypeSelect.getItemAt(i);
					// 按Key的car_type_no匹配
					if (t.getKey().getCar_type_no().equals(carType.getCar_type_no())) {
						needSelectIndex = i;
						break;
					}
				}
				if (needSelectIndex != selectIndex) {
					this.carTypeSelect.setSelectedIndex(needSelectIndex);
				}
			}
		} finally {
			this.canactionCartype = true;
		}

	}

	/**
	 * Fills the left half of the body: passport type, car type, park time, and the two message
	 * lines with their tooltips. Messages from exception codes, pass validity, charge time, and
	 * owner data compete for the two lines, and later sources only fill lines left empty.
	 * Exceptions are logged and leave the remaining labels as they were.
	 */
	private void setPassportInfo() {
		try {
			if (this.passSession.getPassportType() != null) {
				this.passportTypeText.setText(this.passSession.getPassportType().getPassport_type_name());
			} else {
				this.passportTypeText.setText("");
			}
			setCarTypeInfo();
			ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);

			CarparkPresenceRecord enterRecord = getEnterRecord();
			// Park time is only computed when the entry record has an entry time, so passTime is
			// read here but used only in that case.
			Date passTime = (Date) this.passSession.getAttribute("passTime");
			Integer parkTimeLen = null;
			if (enterRecord != null && enterRecord.getEnter_time() != null) {
				// Minutes are truncated. Example: 1 hour 59 minutes 59 seconds gives 119.
				parkTimeLen = (int) TimeUnit.MILLISECONDS.toMinutes(passTime.getTime() - enterRecord.getEnter_time().getTime());

			}
			if (parkTimeLen != null) {
				this.parkTimeText.setText(L.get("parking") + ": " + appService.getTimeLenDes(parkTimeLen.intValue()));
			} else {
				this.parkTimeText.setText(null);
			}
			String plate = this.passSession.getPassPlate();
			if (plate == null) {
				plate = "";
			}
			Color clor = Color.YELLOW;
			this.infoLabel2.setForeground(clor);

			// Placeholder plates short-circuit the rest, so no exception, charge or owner text is
			// shown until a real plate is entered.
			if (plate.startsWith("ManualPlateNumber")) {
				this.infoLabel1.setText(null);
				this.infoLabel2.setText(L.get("enterPlateNumberTip"));
				this.infoLabel1.setToolTipText(null);
				this.infoLabel2.setToolTipText(null);
				return;
			}

			// The allowed, confirm and forbid exception collections are merged, so a code counts
			// whichever list reported it.
			Set<Integer> exceptionSet = new HashSet<Integer>();
			if (this.passSession.getAllowPassExcetpions() != null) {
				exceptionSet.addAll(this.passSession.getAllowPassExcetpions());
			}
			if (this.passSession.getConfirmPassExceptions() != null) {
				exceptionSet.addAll(this.passSession.getConfirmPassExceptions());
			}
			if (this.passSession.getForbidPassExceptions() != null) {
				exceptionSet.addAll(passSession.getForbidPassExceptions());
			}
			String text1 = null;
			String totip1 = null;
			String text2 = null;
			String totip2 = null;
			// Without an entry record the second line starts with a no-match notice, and later
			// warnings are appended to it.
			if (enterRecord == null) {
				text2 = L.get("noMatchEntryRecord");
			}
			// 无离场权限
			if (exceptionSet.contains(1)) {
				// Warnings are joined with ", ". Example: no entry record plus code 1 gives the
				// no-match text followed by ", " and the no-permission text.
				if (text2 != null && text2.length() > 0) {
					text2 += ", " + L.get("noPermissionToLeave");
				} else {
					text2 = L.get("noPermissionToLeave");
				}
			}
			// 黑名单
			if (exceptionSet.contains(6)) {
				if (text2 != null && text2.length() > 0) {
					text2 += ", " + L.get("blacklistCar");
				} else {
					text2 = L.get("blacklistCar");
				}
			}
			// 数据库里配置的卡类型
			CarparkPassportType bindPassType = passSession.getDatabasePassportType();
			if (exceptionSet.contains(7)) {
				if (bindPassType != null) {
					text1 = bindPassType.getPassport_type_name() + " " + L.get("notEnabled");
					if (this.passSession.getPassport() != null && this.passSession.getPassport().getStart_date() != null) {
						String dateText = L.get("startDate") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(this.passSession
								.getPassport().getStart_date());
						if (text2 == null) {
							text2 = dateText;
						} else {
							totip1 = dateText;
						}

					}
				}

			} else if (exceptionSet.contains(8)) {
				if (bindPassType != null) {
					text1 = bindPassType.getPassport_type_name() + " " + L.get("disabled");
					if (this.passSession.getPassport() != null && this.passSession.getPassport().getStop_date() != null) {
						String dateText = L.get("disabledDate") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(this.passSession
								.getPassport().getStop_date());
						if (text2 == null) {
							text2 = dateText;
						} else {
							totip1 = dateText;
						}
					}
				}

			} else if (this.passSession.getPassportType() != null && this.passSession.getPassportType().getPass_type().intValue() == 2) {
				if (this.passSession.getPassport().getDeadline() != null) {
					text1 = L.get("expiryDate") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(this.passSession.getPassport()
							.getDeadline());
					if (exceptionSet.contains(4)) {
						text1 += " (" + L.get("monthlyPassExpired") + ")";
					}
				}
			} else if (this.passSession.getPassportType() != null && this.passSession.getPassportType().getPass_type().intValue() == 1) {
				// Pass type 1 shows the balance. The insufficient-funds note is added when the
				// cost still leaves cash to pay.
				if (this.passSession.getPassport().getBalance() != null) {
					text1 = L.get("balance") + ": " + this.passSession.getPassport().getBalance();
					// The cost attribute may be absent, so the note depends on a null check here
					// as well.
					Cost cost = (Cost) this.passSession.getAttribute("pass_cost");
					if (cost != null && cost.getCash().doubleValue() > 0) {
						text1 += " (" + L.get("notEnough1") + ")";
					}
				}
			}
			// Charge-time details fill only the lines still empty. With a level-1 exit area they
			// come from takeChargeRecord, otherwise from the cost's charge start when it differs
			// from the entry time.
			if (text1 == null || text2 == null) {
				// A level-1 exit area with a takeChargeRecord uses that record's entry time and
				// plate in the charge-time texts and tooltip.
				CarparkArea exitArea = (CarparkArea) this.passSession.getAttribute("PASS_EXIT_AREA");
				if (exitArea != null && exitArea.getArea_level().intValue() == 1) {
					CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord) this.passSession.getAttribute("takeChargeRecord");
					if (takeChargeRecord != null && takeChargeRecord.getEnter_time() != null) {
						Cost cost = (Cost) this.passSession.getAttribute("pass_cost");
						int tp;
						// The cost's own charge minutes win when positive. Otherwise minutes are
						// counted from the takeChargeRecord's entry to passTime, truncated.
						if (cost.getChargeTimeMinutes() > 0) {
							tp = cost.getChargeTimeMinutes();
						} else {
							tp = (int) TimeUnit.MILLISECONDS.toMinutes(passTime.getTime() - takeChargeRecord.getEnter_time().getTime());
						}
						if (text1 == null && text2 == null) {
							text1 = L.get("chargeTime") + ": " + appService.getTimeLenDes(tp);
							totip1 = null;
							text2 = L.get("chargeStart") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(takeChargeRecord
									.getEnter_time());
							totip2 = L.get("temporarySpacesCharged", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale())
									.format(takeChargeRecord.getEnter_time()), takeChargeRecord.getEnter_plate());
						} else {
							String chargeTimeText = L.get("chargeTime") + ": " + appService.getTimeLenDes(tp);
							String chargeTipText = L.get("temporarySpacesCharged", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(
									takeChargeRecord.getEnter_time()), takeChargeRecord.getEnter_plate());

							if (text1 == null) {
								text1 = chargeTimeText;
								totip1 = chargeTipText;
							} else if (text2 == null) {
								text2 = chargeTimeText;
								totip2 = chargeTipText;
							}
						}
					} else {
						Cost cost = (Cost) this.passSession.getAttribute("pass_cost");
						if (cost.getCharge_start_time() != null && parkTimeLen != null) {
							// The charge-time text is only added when charging started later than
							// entry. parkTimeLen being non-null guarantees the entry record and
							// its time exist here.
							if (enterRecord.getEnter_time().getTime() != cost.getCharge_start_time().getTime()) {
								if (text1 == null && text2 == null) {
									text1 = L.get("chargeTime") + ": " + appService.getTimeLenDes(cost.getChargeTimeMinutes());
									text2 = L.get("chargeStart") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(cost
											.getCharge_start_time());
								} else if (text1 == null) {
									text1 = L.get("chargeTime") + ": " + appService.getTimeLenDes(cost.getChargeTimeMinutes());
									totip1 = L.get("chargeStart") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(cost
											.getCharge_start_time());
								} else if (text2 == null) {
									text2 = L.get("chargeTime") + ": " + appService.getTimeLenDes(cost.getChargeTimeMinutes());
									totip2 = L.get("chargeStart") + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(cost
											.getCharge_start_time());
								}
							}

						}
					}
				}
			}
			if (passSession.getCarOwner() != null) {
				String ownerText = passSession.getCarOwner().getCar_owner_name();
				// The owner name and address are joined with ", ". Either one alone is used when
				// the other is empty.
				if (passSession.getCarOwner().getAddress() != null && passSession.getCarOwner().getAddress().length() > 0) {
					if (ownerText != null && ownerText.length() > 0) {
						ownerText += ", " + passSession.getCarOwner().getAddress();
					} else {
						ownerText = passSession.getCarOwner().getAddress();
					}
				}
				// Owner text goes into the first empty line. When it lands in the second line that
				// line turns white; if both lines are used it is appended to the first.
				if (ownerText != null && ownerText.length() > 0) {
					if (text1 == null || text1.length() == 0) {
						text1 = ownerText;
					} else if (text2 == null || text2.length() == 0) {
						text2 = ownerText;
						this.infoLabel2.setForeground(Color.WHITE);

					} else {
						text1 += ", " + ownerText;
					}
				}
			}
			this.infoLabel1.setText(text1);
			this.infoLabel2.setText(text2);
			// Tooltips are wrapped in html so their text renders as HTML. An empty tooltip is
			// cleared rather than set to blank.
			if (totip1 != null && totip1.length() > 0) {
				this.infoLabel1.setToolTipText("<html>" + totip1 + "</html>");
			} else {
				this.infoLabel1.setToolTipText(null);
			}
			if (totip2 != null && totip2.length() > 0) {
				this.infoLabel2.setToolTipText("<html>" + totip2 + "</html>");
			} else {
				this.infoLabel2.setToolTipText(null);
			}
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}

	/**
	 * Rebuilds the discount area from the cost's discount list. Discounts with an id are treated
	 * as entry discounts; one without an id is the operator's earlier choice. When entry discounts
	 * remain, a read-only label summarises them; otherwise a combo of "no discount" plus
	 * configured projects is shown, preselecting the earlier choice.
	 */
	private void setDiscountInfo() {
		try {
			// The flag is cleared while the combo box is rebuilt, so programmatic selection
			// changes do not fire actionPerformed and trigger a recharge loop. The finally block
			// always restores it.
			this.canactionDiscountpoj = false;
			List<CarparkPassDiscount> enterDicountList = null;
			CarparkPassDiscount selectDiscount = null;
			Cost cost = (Cost) this.passSession.getAttribute("pass_cost");
			if (cost != null) {
				List<CarparkPassDiscount> discountList = cost.getDiscountList();
				if (discountList != null && !discountList.isEmpty()) {
					for (CarparkPassDiscount d : discountList) {
						// If several discounts lack an id, the last one in the list wins.
						if (d.getId() == null) {
							// 将由用户选择的折扣保留下来
							selectDiscount = d;
						} else {
							if (enterDicountList == null) {
								enterDicountList = new LinkedList<CarparkPassDiscount>();
							}
							enterDicountList.add(d);
						}
					}
				}
			}
			// 已有折扣次数少于策略要求的次数时，不显示已有折扣
			if (enterDicountList != null && !enterDicountList.isEmpty()) {
				// The threshold comes from a strategy value parsed as an integer, defaulting to 1.
				// Positive values are capped at 10, and non-numeric values keep 1. Example: "3"
				// with two entry discounts clears the list, so the combo is shown instead.
				String value = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_DISCOUT_T_ACARAPARK");
				int detaultTimes = 1;
				try {
					if (value != null && (value = value.trim()).length() > 0) {
						int parsed = Integer.parseInt(value);
						if (parsed > 0) {
							if (parsed > 10) {
								parsed = 10;
							}
							detaultTimes = parsed;
						}
					}
				} catch (Exception ex) {

				}
				if (enterDicountList.size() < detaultTimes) {
					enterDicountList.clear();
				}
			}
			ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			String textValue = null;
			StringBuilder textTooltip = new StringBuilder();
			CarparkDiscountProject selectedProject = null;

			Vector<ComboBoxEntry<CarparkDiscountProject>> projectSelectList = null;

			if (enterDicountList != null && !enterDicountList.isEmpty()) {
				// 有折扣时
				int size = enterDicountList.size();
				// A user-chosen "certificates_free" discount counts as one extra discount for the
				// " ..." suffix. Example: one entry discount plus it gives size 2, so the name
				// gets " ...".
				if (selectDiscount != null && "certificates_free".equals(selectDiscount.getDiscount_project_no())) {
					textValue = selectDiscount.getDiscount_project_name();
					textTooltip.append(selectDiscount.getDiscount_project_name());
					if (selectDiscount.getDiscount_method() != null && selectDiscount.getDiscount_value() != null) {
						textTooltip.append(':').append(appService.getDiscountValueDes(selectDiscount.getDiscount_method().intValue(), selectDiscount.getDiscount_value().intValue()));
					}
					size++;
				} else {
					// Without a certificate discount, the label shows the first entry discount's
					// name.
					textValue = enterDicountList.get(0).getDiscount_project_name();
				}
				if (size > 1 && textValue != null) {
					textValue += " ...";
				}
				// Each entry discount with both a method and a value becomes one tooltip row:
				// name, a colon, and the service's description of method and value, separated by
				// <br>.
				for (CarparkPassDiscount d : enterDicountList) {
					if (d.getDiscount_method() == null || d.getDiscount_value() == null) {

					} else {
						if (textTooltip.length() > 0) {
							textTooltip.append("<br>");
						}
						textTooltip.append(d.getDiscount_project_name());
						textTooltip.append(':').append(' ').append(appService.getDiscountValueDes(d.getDiscount_method().intValue(), d.getDiscount_value().intValue()));
					}
				}
			} else {
				// 没有折扣时
				projectSelectList = new Vector<ComboBoxEntry<CarparkDiscountProject>>();
				{
					// The first entry is a sentinel with id -1 and an empty project number.
					// actionPerformed treats an empty number as "no discount".
					CarparkDiscountProject p = new CarparkDiscountProject();
					p.setId(-1l);
					p.setDiscount_method(0);
					p.setDiscount_project_name(L.get("noDiscount"));
					p.setDiscount_value(0);
					p.setDiscount_project_no("");
					projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(p, p.getDiscount_project_name()));
					selectedProject = p;
				}
				Map<String, CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
				if (dmap != null && !dmap.isEmpty()) {
					for (CarparkDiscountProject dp : dmap.values()) {
						// Projects with discount method 3 or use type 2 are left out of the list.
						if (dp.getDiscount_method().intValue() == 3) {
							continue;
						}
						if (dp.getUse_type().intValue() == 2) {
							continue;
						}
						projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(dp, dp.getDiscount_project_name()));
						// The operator's earlier choice is found again by project number, so the
						// combo can preselect it after the rebuild.
						if (selectDiscount != null && selectDiscount.getDiscount_project_no() != null) {
							if (selectDiscount.getDiscount_project_no().equals(dp.getDiscount_project_no())) {
								selectedProject = dp;
							}
						}
					}
				}

				// The certificate-free project does not come from the configuration map, so a
				// synthetic entry is added for it to keep that discount selectable and
				// preselected.
				if (selectDiscount != null && "certificates_free".equals(selectDiscount.getDiscount_project_no())) {
					CarparkDiscountProject p = new CarparkDiscountProject();
					p.setId(0l);
					p.setDiscount_method(2);
					p.setDiscount_project_name("Free ID capture");
					p.setDiscount_value(100);
					p.setDiscount_project_no("certificates_free");
					p.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					p.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					p.setCreated_time(new Date());
					p.setLast_updated_time(p.getCreated_time());
					projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(p, p.getDiscount_project_name()));
					selectedProject = p;
				}
			}
			boolean showSelectList = false;
			boolean showLabelString = false;
			Component c;
			// Records which kind of child the discount panel holds now, so the swap below only
			// happens when the kind changes.
			int count = this.discountPanel.getComponentCount();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					c = this.discountPanel.getComponent(i);
					if (c != null) {
						if (this.discountInfoLabel != null && c == this.discountInfoLabel) {
							showLabelString = true;
						}
						if (this.dicountPojSelect != null && c == this.dicountPojSelect) {
							showSelectList = true;
						}
					}
				}
			}
			// The combo box is shown only when no entry discounts remain. Otherwise a read-only
			// label with the tooltip summary replaces it in the same panel.
			if (projectSelectList != null && selectedProject != null) {
				// 折扣下拉框选项
				if (this.dicountPojSelect != null) {
					// Refilling fires action events, but canactionDiscountpoj is false here, so
					// they are ignored.
					this.dicountPojSelect.removeAllItems();

					for (ComboBoxEntry<CarparkDiscountProject> t : projectSelectList) {
						this.dicountPojSelect.addItem(t);
					}
					if (projectSelectList != null && !projectSelectList.isEmpty()) {
						this.dicountPojSelect.setSelectedIndex(0);
					}
				} else {
					this.dicountPojSelect = new JComboBox<ComboBoxEntry<CarparkDiscountProject>>(projectSelectList);
					this.dicountPojSelect.setActionCommand("selectDiscountPoject");
					this.dicountPojSelect.addActionListener(this);
					int fontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
					Font textFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
					this.dicountPojSelect.setFont(textFont);
					this.dicountPojSelect.setBackground(Color.WHITE);
					if (projectSelectList != null && !projectSelectList.isEmpty()) {
						this.dicountPojSelect.setSelectedIndex(0);
					}
				}
				// Matches items by project number. When nothing matches, the first entry, "no
				// discount", stays selected.
				int selectIndex = this.dicountPojSelect.getSelectedIndex();
				count = this.dicountPojSelect.getItemCount();
				int needSelectIndex = selectIndex;
				ComboBoxEntry<CarparkDiscountProject> t;
				for (int i = 0; i < count; i++) {
					t = dicountPojSelect.getItemAt(i);
					// 按Key的project_no匹配
					if (t.getKey().getDiscount_project_no().equals(selectedProject.getDiscount_project_no())) {
						needSelectIndex = i;
						break;
					}
				}
				if (needSelectIndex != selectIndex) {
					this.dicountPojSelect.setSelectedIndex(needSelectIndex);
				}
				// The panel's child is swapped only when the other kind is showing. updateUI is
				// forced only when a previous child actually existed to replace.
				if (!showSelectList) {
					this.discountPanel.removeAll();
					this.discountPanel.add(this.dicountPojSelect, new XYConstraints(0, 0, (int) (this.discountPanelSize.width * 0.8), this.discountPanelSize.height));
					if (showLabelString) {
						this.discountPanel.updateUI();
					}
				}

				// The return still passes through the finally block, which restores
				// canactionDiscountpoj.
				return;
			} else {
				// The label keeps its font and colour across calls; only the text and tooltip
				// change.
				if (this.discountInfoLabel == null) {
					this.discountInfoLabel = new JLabel();
					int fontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
					Font textFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
					this.discountInfoLabel.setFont(textFont);
					this.discountInfoLabel.setForeground(Color.WHITE);
				}
				this.discountInfoLabel.setText(textValue);
				this.discountInfoLabel.setToolTipText(textTooltip.toString());
				if (!showLabelString) {
					this.discountPanel.removeAll();
					this.discountPanel.add(this.discountInfoLabel, new XYConstraints(0, 0, this.discountPanelSize.width, this.discountPanelSize.height));
					if (showSelectList) {
						this.discountPanel.updateUI();
					}
				}
			}
		} catch (final Exception e) {
			GuiLog.getLog().warn("", e);
		} finally {
			this.canactionDiscountpoj = true;
		}
	}

	/**
	 * Looks up the entry record keyed by the exit area's number in the session's
	 * areaPresenceRecordMap. It returns null when the map, the area, or the key is missing.
	 */
	private CarparkPresenceRecord getEnterRecord() {
		CarparkArea exitArea = (CarparkArea) this.passSession.getAttribute("PASS_EXIT_AREA");
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) this.passSession.getAttribute("areaPresenceRecordMap");
		CarparkPresenceRecord enterRecord = null;
		if (areaPresenceRecordMap != null && !areaPresenceRecordMap.isEmpty()) {
			if (exitArea != null) {
				enterRecord = areaPresenceRecordMap.get(exitArea.getArea_no());
			}
		}
		return enterRecord;
	}

	/**
	 * Fills the right-half amounts from the session's pass_cost, using an empty Cost when there is
	 * none. It builds the discount tooltip from multi-period data and the discount list, and
	 * chooses the payment or deduction row. It can also schedule focus to move to OK.
	 */
	private void setCostInfo() {
		try {
			Cost cost = (Cost) this.passSession.getAttribute("pass_cost");
			if (cost == null) {
				cost = new Cost();
			}
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			this.shouldChargeText.setText(ServiceUtil.getMoneyStr(cost.getShouldCharged()));
			StringBuilder discountTooTip = new StringBuilder();
			// Example: a discount of 5 with 3 of multi-period free money displays -8, while the
			// tooltip's discount amount line still says 5.
			BigDecimal discount = cost.getDiscountMoney();
			BigDecimal originalDiscount = discount;
			if (cost.getPeriod_multi_start() != null) {
				BigDecimal periodFreeValue = cost.getPeriod_multi_free();
				if (periodFreeValue != null && periodFreeValue.doubleValue() > 0) {
					// Multi-period free money is added to the displayed discount. originalDiscount
					// keeps the cost's own discount amount for the tooltip.
					discount = discount.add(periodFreeValue);
					discountTooTip.append(L.get("labelDiscountForMulitpleParking") + ": " + ServiceUtil.getMoneyStr(periodFreeValue));
				} else {
					discountTooTip.append(L.get("labelDiscountForMulitpleParking") + ": " + ServiceUtil.getMoneyStr(Constants.MONEY_ZERO));
				}
				discountTooTip.append("<br>").append(L.get("labelPeriodCycleStartTime") + ": " + df.format(cost.getPeriod_multi_start()));
				discountTooTip.append("<br>").append(L.get("labelPeriodReceivedAmout") + ": " +
						ServiceUtil.getMoneyStr(cost.getPeriod_multi_received()));
				// The cross-period lines appear only when the next period starts at a different
				// time and its accumulated amount is positive.
				if (cost.getNext_period_multi_start() != null) {
					if (cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime()) {
						if (cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0) {
							discountTooTip.append("<br>").append(L.get("labelParkingCrossPeriod"));
							discountTooTip.append("<br>").append(L.get("labelNewPeriodStartTime") + ": " + df.format(cost.getNext_period_multi_start()));
							discountTooTip.append("<br>").append(L.get("labelNewCycleAccumulation") + ": " + cost.getNext_period_multi_cur());
						}
					}
				}
			}
			if (cost.getDiscountList() != null && !cost.getDiscountList().isEmpty()) {
				if (discountTooTip.length() > 0) {
					discountTooTip.append("<br>");
				}
				ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				if (originalDiscount != null && originalDiscount.doubleValue() > 0) {
					discountTooTip.append(L.get("labelDiscountAmount") + ": " + ServiceUtil.getMoneyStr(originalDiscount));
				} else {
					discountTooTip.append(L.get("labelDiscountAmount") + ": " + ServiceUtil.getMoneyStr(Constants.MONEY_ZERO));
				}
				// Discounts are numbered from 1. Each shows its time in brackets and its name,
				// then the method description on an indented second line.
				int index = 1;
				for (CarparkPassDiscount d : cost.getDiscountList()) {
					discountTooTip.append("<br>").append(index).append('.').append(' ')
							.append('[').append(df.format(d.getDiscount_time())).append(']').append(' ')
							.append(d.getDiscount_project_name()).append("<br>&nbsp;&nbsp;&nbsp;&nbsp;").append('(')
							.append(appService.getDiscountValueDes(d.getDiscount_method().intValue(), d.getDiscount_value().intValue())).append(')');
					index++;
				}
			}
			// Discount and paid amounts are shown with a leading minus sign, since they reduce
			// what is due.
			this.discontFreeText.setText("-" + ServiceUtil.getMoneyStr(discount));
			if (discountTooTip.length() == 0) {
				this.discontFreeText.setToolTipText(null);
			} else {
				this.discontFreeText.setToolTipText("<html>" + discountTooTip.toString() + "</html>");
			}
			BigDecimal alreadyPaid = cost.getAlready_paid();
			String alreadyPaidText = "-" + ServiceUtil.getMoneyStr(alreadyPaid);
			String totip = "";
			// The paid tooltip lists the pay method name and paid time. It is built only when
			// something was paid and a method is recorded.
			if (alreadyPaid.doubleValue() > 0 && cost.getAlready_paid_method() != null) {
				String paidMethodName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(cost.getAlready_paid_method());
				if (paidMethodName != null && paidMethodName.length() > 0) {
					totip = paidMethodName + ", ";
				}
				if (cost.getAlready_paid_time() != null) {
					totip += df.format(cost.getAlready_paid_time());
				}
			}
			this.alreadyPayText.setText(alreadyPaidText);
			if (totip.length() == 0) {
				totip = null;
			}
			this.alreadyPayText.setToolTipText(totip);
			// A positive deduction replaces the payment row, showing the raw deducted amount
			// instead of the cash due.
			if (cost.getDeduct_money().doubleValue() > 0) {
				String labelDeduction = (L.get("labelDeduction") + ":");
				this.actualChargeLabel.setText(labelDeduction);
				this.actualChargeText.setText(cost.getDeduct_money().toString());
			} else {
				String labelPayment = (L.get("labelPayment") + ":");
				this.actualChargeLabel.setText(labelPayment);
				this.actualChargeText.setText(ServiceUtil.getMoneyStr(cost.getCash()));
			}
			// An amount still to pay hides the suggestion popup, so it does not cover the screen
			// while the operator deals with payment.
			if (cost != null && cost.getCash().doubleValue() > 0) {
				if (selectplatePopupMenu != null) {
					if (selectplatePopupMenu.isVisible()) {
						selectplatePopupMenu.setVisible(false);
					}
				}
			}
			// The focus hand-off to OK only applies when there is a positive actual charge and the
			// operator is still in the plate field.
			if (cost.getActualCharge().doubleValue() > 0) {

				if (this.plateTextField != null) {
					if (this.plateTextField.isFocusOwner()) {
						String plateT = getPlate();
						// When a charge is due and the plate field has focus, focus moves to OK if
						// the plate has stayed the same for 2 seconds. The callback checks removed
						// again, because the panel can go away while waiting.
						if (!this.removed) {
							// 车牌2秒未变化时焦点移到确定按钮
							ServiceUtil.getServiceContext()
									.getTimeoutObjectPool().addObject(new Object(),
											plateT, new TimeoutObjectPool.TimeoutCallback() {
												// Fires after 2 seconds on the pool's thread. The
												// check itself is posted to the event thread, where
												// the current plate is compared with the plate
												// captured when the timer was set.
												public void onTimeout(Object key, Object value) throws Exception {
													SwingUtilities.invokeLater(new Runnable() {
														@Override
														public void run() {
															// 防止切换界面导致其他列表面板获得焦点
															if (!PassExitConfirmPanel.this.removed) {
																String plate = getPlate();
																if (plate != null && plate.length() > 0) {
																	if (plate.equals(plateT)) {
																		if (PassExitConfirmPanel.this.plateTextField.isFocusOwner()) {
																			PassExitConfirmPanel.this.okButton.requestFocus();
																		}
																	}

																}
															}
														}
													});
												}
											}, 2L, TimeUnit.SECONDS);
						}
					}
				}
			}
		} catch (final Exception e) {
			GuiLog.getLog().warn("", e);
		}
	}

	/**
	 * Handles every action command while this panel is selected. It dispatches on cancel, OK,
	 * suggestion items, candidate tiles, and the car type and discount combos. When the panel is
	 * not selected, combo events are reverted to the session's values instead.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		final String cmd = e.getActionCommand();
		if (this.confirmDialog.isSelectedPanel(this)) {
			if (cmd == null) {
				return;
			}
			if (cmd.equals("plate_left") || cmd.equals("plate_right")) {
				// 不处理
			} else if (cmd.equals("cancelpass")) {
				// 取消过场
				doCancel();
			} else if (cmd.equals("okpass")) {
				doOK();
			} else if (cmd.startsWith("likePlate_")) {
				// Suggestion items carry their plate after the "likePlate_" prefix. Putting it in
				// the field and applying it reloads the session for that plate.
				String plate = cmd.substring(("likePlate_").length());
				if (this.plateTextField != null) {
					this.plateTextField.setText(plate);
				}
				this.setPlateResult();
			} else if (cmd.equals("cartypeselect")) {
				if (!this.canactionCartype) {
					return;
				}
				ComboBoxEntry<?> cb = (ComboBoxEntry<?>) this.carTypeSelect.getSelectedItem();
				CarparkCarType t = (CarparkCarType) cb.getKey();
				if (t != null) {
					CarparkCarType t1 = this.passSession.getCarType();
					// The session's car type is set before the recharge, so the charge filter
					// computes with the new type. Reselecting the current type does nothing.
					if (t1 == null || !t.getCar_type_no().equals(t1.getCar_type_no())) {
						this.passSession.setCarType(t);
						recharge0(null, "carTypeNo", t.getCar_type_no());
					}
				}
			} else if (cmd.startsWith("selectplate_")) {
				// A tile's button sits directly in its SelectPicPnaelx, so the button's parent is
				// the tile that was clicked.
				Component sourceComp = (Component) e.getSource();
				onClickSelectPicPnaelx((SelectPicPnaelx) sourceComp.getParent());
			} else if (cmd.equals("selectDiscountPoject")) {
				if (!this.canactionDiscountpoj) {
					return;
				}
				if (this.dicountPojSelect == null) {
					return;
				}
				ComboBoxEntry<?> cb = (ComboBoxEntry<?>) this.dicountPojSelect.getSelectedItem();
				if (cb == null) {
					return;
				}
				CarparkDiscountProject p = (CarparkDiscountProject) cb.getKey();
				CarparkDiscountProject sp = (CarparkDiscountProject) this.passSession.getAttribute("GUI_SELECT_DISCOUNT");
				boolean needRechrage = false;
				String updateV = null;
				// An empty project number is the "no discount" entry. Choosing it recharges only
				// if a discount was selected before, and removes that selection from the session.
				if ("".equals(p.getDiscount_project_no())) {
					if (sp != null) {
						needRechrage = true;
						this.passSession.removeAttribute("GUI_SELECT_DISCOUNT");
						updateV = "noDiscount";
					}
				} else {
					if (sp == null || !p.getDiscount_project_no().equals(sp.getDiscount_project_no())) {
						needRechrage = true;
						this.passSession.setAttribute("GUI_SELECT_DISCOUNT", p);
						updateV = p.getDiscount_project_no();
					}
				}
				if (needRechrage) {
					recharge0(null, "discount", updateV);
				}
			} else {
				cmd.equals("capturecet");
			}
		} else {
			// When this panel is not the selected one, a combo event is undone by re-selecting the
			// value held in the session instead of recharging.
			if (cmd != null) {
				if (cmd.equals("cartypeselect")) {
					setCarTypeInfo();
				} else if (cmd.equals("selectDiscountPoject")) {
					CarparkDiscountProject sp = (CarparkDiscountProject) this.passSession.getAttribute("GUI_SELECT_DISCOUNT");
					String selectProjecNo;
					if (sp == null) {
						selectProjecNo = "";
					} else {
						selectProjecNo = sp.getDiscount_project_no();
					}
					// 需要重新设置值
					int selectIndex = this.dicountPojSelect.getSelectedIndex();
					int count = this.dicountPojSelect.getItemCount();
					// Same project-number match as setDiscountInfo, with an empty number standing
					// for the "no discount" entry.
					int needSelectIndex = selectIndex;
					for (int i = 0; i < count; i++) {
						ComboBoxEntry<CarparkDiscountProject> t = (ComboBoxEntry<CarparkDiscountProject>) dicountPojSelect.getItemAt(i);
						// 按Key的project_no匹配
						if (selectProjecNo.equals(t.getKey().getDiscount_project_no())) {
							needSelectIndex = i;
							break;
						}
					}
					if (needSelectIndex != selectIndex) {
						this.dicountPojSelect.setSelectedIndex(needSelectIndex);
					}

				}
			}

		}
	}

	/**
	 * Restarts the session for the clicked candidate tile on the work thread. It then refreshes
	 * the sections directly rather than through reSetInfo, which could bring the single picture
	 * forward and clear the grid. Finally it marks the clicked tile.
	 */
	private void onClickSelectPicPnaelx(final SelectPicPnaelx p) {
		// Entry records can be picked only while the candidate grid is showing, the tile is not
		// already selected, and no recharge holds the OK button disabled.
		if (this.panel1TopSelectP != this.enterPicSelectScrPane) {
			return;
		} else if (p.selected) {
			// 已经选择过
			return;
		} else if (!this.okButton.isEnabled()) {
			return;
		}
		// 先锁定面板，再执行
		this.plateTextField.setEnabled(false);
		if (this.carTypeSelect != null) {
			this.carTypeSelect.setEnabled(false);
		}
		if (this.dicountPojSelect != null) {
			this.dicountPojSelect.setEnabled(false);
		}
		// With OK disabled, recharge0 and further tile clicks are refused until the refresh below
		// re-enables it.
		this.okButton.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The read event's plate and number become the tile's reload plate, and the
					// entry lookup uses the tile's passport number. For the "no entry record" tile
					// both values are the typed plate.
					PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setPlateNumber(p.reloadPlate);
					PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setPassportMediumType(6);
					PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setPassportNumber(p.reloadPlate);
					PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(p.querypassportNumber);
					// GUI_CONFIRM is set only around doStartSession, and the finally block always
					// removes it.
					PassExitConfirmPanel.this.passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
					PassExitConfirmPanel.this.passSession.removeAttribute("GUI_SELECT_DISCOUNT");
					try {
						// 去掉旧证件事件
						CaptureEvent certCapture = null;
						List<CaptureEvent> clist = PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().getCaptures();
						if (clist != null && !clist.isEmpty()) {
							for (CaptureEvent e : clist) {
								// A capture with trigger method 8 is dropped before the session
								// restarts, so a stale capture is not carried into the new
								// session.
								if (e.getTrigger_method() == 8) {
									certCapture = e;
									break;
								}
							}
						}
						if (certCapture != null) {
							if (clist != null) {
								clist.remove(certCapture);
							}
						}
						// The session is rebuilt with GUI_CONFIRM set and any previous GUI
						// discount choice removed, so the charge starts from no discount.
						PassExitConfirmPanel.this.passSession.getPassChannel().doStartSession(PassExitConfirmPanel.this.passSession);
					} finally {
						PassExitConfirmPanel.this.passSession.removeAttribute("GUI_CONFIRM");
					}
				} catch (final Throwable ex) {
					GuiLog.getLog().warn("", ex);
				} finally {
					// Runs whether or not the restart threw, so the controls are always unlocked.
					SwingUtil.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								PassExitConfirmPanel.this.setExitInfo();
								PassExitConfirmPanel.this.setEnterInfo();
								PassExitConfirmPanel.this.setCostInfo();
								PassExitConfirmPanel.this.setPassportInfo();
								PassExitConfirmPanel.this.setDiscountInfo();
								// 清除已选择
								int count = PassExitConfirmPanel.this.enterPicSelectPanel.getComponentCount();
								Component c;
								for (int i = 0; i < count; i++) {
									c = PassExitConfirmPanel.this.enterPicSelectPanel.getComponent(i);
									if (c != null && c instanceof SelectPicPnaelx) {
										SelectPicPnaelx pan = (SelectPicPnaelx) c;
										if (pan.selected) {
											pan.selected = false;
											pan.setBorder(BorderFactory.createEmptyBorder());
										}
									}
								}
								// The selection border is 2 scaled pixels in the same orange used
								// for the default tile.
								int borderSize = (int) Math.round(PassExitConfirmPanel.this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 2.0 / 768.0);
								p.setBorder(BorderFactory.createLineBorder(Color.decode("#FC8E22"), borderSize));
								p.selected = true;
								// Keeps the grid in front. This is a no-op when it already is, so
								// the tiles are not cleared.
								PassExitConfirmPanel.this.setPanel1TopSelectedComponent(PassExitConfirmPanel.this.enterPicSelectScrPane);
							} finally {
								// Unlocking sits in finally, so a failed refresh cannot leave the
								// plate field, combos and OK disabled.
								PassExitConfirmPanel.this.plateTextField.setEnabled(true);
								if (PassExitConfirmPanel.this.carTypeSelect != null) {
									PassExitConfirmPanel.this.carTypeSelect.setEnabled(true);
								}
								if (PassExitConfirmPanel.this.dicountPojSelect != null) {
									PassExitConfirmPanel.this.dicountPojSelect.setEnabled(true);
								}
								PassExitConfirmPanel.this.okButton.setEnabled(true);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Marks the panel as gone for pending callbacks and hides the suggestion popup.
	 */
	@Override
	public void onRemove() {
		this.removed = true;
		if (this.selectplatePopupMenu != null) {
			if (this.selectplatePopupMenu.isVisible()) {
				this.selectplatePopupMenu.setVisible(false);
			}
		}
	}

	/**
	 * Enter from the dialog takes the same validated path as the OK button.
	 */
	@Override
	public void onPressEnter() {
		this.doOK();
	}

	/**
	 * Only the voice button reacts to clicks, and only while this panel is selected. The
	 * announcement runs on the work thread pool, passing the session to playMoney.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (this.confirmDialog.isSelectedPanel(this)) {
			CarparkMainFrame.RoundPanelButton b = this.getRoundPanelButton(e);
			if (b != null) {
				String cmd = b.getCmd();
				if ("playCharge".equals(cmd)) {
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
						@Override
						public void run() {
							DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							sp.playMoney(PassExitConfirmPanel.this.passSession);
						}
					});
				}
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Finds the rounded button from the event source by checking the source, its parent, and its
	 * grandparent. Example: a click on the button's text label resolves to the label's parent. It
	 * returns null when none of the three is a rounded button.
	 */
	private CarparkMainFrame.RoundPanelButton getRoundPanelButton(MouseEvent e) {
		Object scs = e.getSource();
		if (scs instanceof CarparkMainFrame.RoundPanelButton) {
			return ((CarparkMainFrame.RoundPanelButton) scs);
		} else if (scs instanceof Component) {
			Component c = (Component) scs;
			Component p1 = c.getParent();
			if (p1 != null) {
				if (p1 instanceof CarparkMainFrame.RoundPanelButton) {
					return ((CarparkMainFrame.RoundPanelButton) p1);
				} else {
					Component p2 = p1.getParent();
					if (p2 != null) {
						if (p2 instanceof CarparkMainFrame.RoundPanelButton) {
							return ((CarparkMainFrame.RoundPanelButton) p2);
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Hover colours are applied by the button itself through onMoveOn and onMoveOut.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		CarparkMainFrame.RoundPanelButton b = this.getRoundPanelButton(e);
		if (b != null) {
			b.onMoveOn();
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		CarparkMainFrame.RoundPanelButton b = this.getRoundPanelButton(e);
		if (b != null) {
			b.onMoveOut();
		}
	}

	/**
	 * Reads an image file. It returns null for an empty path, a missing or non-regular file, or a
	 * read error (logged). ImageIO.read also returns null for formats it cannot decode.
	 */
	private BufferedImage loadImage(String path) {
		try {
			if (path == null || path.length() <= 0) {
				return null;
			}
			File f1 = new File(path);
			if (f1.exists() && f1.isFile()) {
				return ImageIO.read(f1);
			}
		} catch (Throwable ex) {
			GuiLog.getLog().warn("loading pic exception! path\uff1a" + path + ", cause:" + ex.getMessage());
		}
		return null;
	}

	/**
	 * Returns null when the big image cannot be loaded. A missing small image only drops the plate
	 * inset.
	 */
	private BufferedImage loadImage(String bigPath, String smallPath, Dimension picSize) {
		BufferedImage bigImage = loadImage(bigPath);
		if (bigImage == null) {
			return null;
		}
		BufferedImage smallImage = loadImage(smallPath);
		return createImage(bigImage, smallImage, picSize);
	}

	/**
	 * Scales the big image to picSize and draws the small plate image into the bottom-left corner.
	 * A null picSize returns the big image unchanged.
	 */
	private BufferedImage createImage(BufferedImage bigImage, BufferedImage smallImage, Dimension picSize) {
		if (bigImage == null) {
			return null;
		} else if (picSize == null) {
			return bigImage;
		}
		int bigWith = picSize.width;
		int bigHeight = picSize.height;
		try {
			// Uses the source image type. A TYPE_CUSTOM source makes this constructor throw, which
			// lands in the fallback below.
			BufferedImage newImage = new BufferedImage(bigWith, bigHeight, bigImage.getType());
			Graphics g = newImage.getGraphics();
			try {
				Image image = bigImage.getScaledInstance(bigWith, bigHeight, Image.SCALE_SMOOTH);
				g.drawImage(image, 0, 0, null);
				if (smallImage != null) {
					int smallImageWidth = smallImage.getWidth();
					// The plate inset is capped at 110x45 source pixels and scaled to the screen
					// (1280x768 base). Example: on a 1920-wide root, 110 px becomes 165 - 10 =
					// 155.
					if (smallImageWidth > 110) {
						smallImageWidth = 110;
					}
					int smallImageHegiht = smallImage.getHeight();
					if (smallImageHegiht > 45) {
						smallImageHegiht = 45;
					}
					// 车牌小图按屏幕比例缩放后画在左下角
					int smallWidth = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * smallImageWidth / 1280.0) - 10;
					// Example: a 45-pixel source height on a 768-high root stays 45. Both inset
					// sides are clamped so the inset never exceeds the picture.
					int smallHeight = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * smallImageHegiht / 768.0);
					if (smallWidth > bigWith) {
						smallWidth = bigWith;
					}
					if (smallHeight > bigHeight) {
						smallHeight = bigHeight;
					}
					Image smallScaled = SwingUtil.resizeImage((Image) smallImage, smallWidth, smallHeight);
					int marginLeft = 0;
					int marginBottom = 3;
					int x = marginLeft;
					// The inset sits 3 pixels above the bottom edge, clamped to 0 when it is
					// taller than the picture.
					int y = bigHeight - marginBottom - smallHeight;
					if (y < 0) {
						y = 0;
					}
					g.drawImage(smallScaled, x, y, null);
				}
			} finally {
				g.dispose();
			}
			return newImage;
		} catch (final Throwable ex) {
			// If compositing fails, the plain resized big image is shown; if that also fails, the
			// original big image is.
			try {
				return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
			} catch (Throwable ex1) {
				return bigImage;
			}
		}
	}

	/**
	 * Shows the exit picture, preferring the plate recognition picture with its plate inset. Next
	 * it tries the first capture of the read event: immediately if finished, or through a
	 * completion listener if still running. Otherwise it falls back to the no-picture image.
	 */
	private void loadExitPic() {
		Image image = null;
		try {
			boolean loadNoPic = true;
			PassSession session = this.passSession;
			// 优先显示车牌识别图片
			if (session.getPlateRecognizedEvent() != null) {
				image = loadImage(session.getPlateRecognizedEvent().getPicPath(), session.getPlateRecognizedEvent().getPlateSmallPath(), this.exitPicSize);
			}
			if (image == null) {
				if (session.getReadPassportNumberEvent() != null) {
					List<CaptureEvent> list = session.getReadPassportNumberEvent().getCaptures();
					if (list != null && !list.isEmpty()) {
						// Only the first capture is considered, even when several were taken.
						final CaptureEvent ce = list.get(0);
						if (ce.getCaptureHandle() != null) {
							// A finished capture is shown only if it completed without exception
							// and returned result code 0. An unfinished capture shows a loading
							// state and fills the label when it completes or times out.
							if (ce.getCaptureHandle().isDone()) {
								if (ce.getCaptureHandle().getException() == null) {
									Integer resultCode = (Integer) ce.getCaptureHandle().getResult();
									if (resultCode != null && resultCode.intValue() == 0) {
										BufferedImage cap = loadImage(ce.getImgLocalPath());
										if (cap != null) {
											if (this.exitPicSize != null) {
												image = SwingUtil.resizeImage((Image) cap, this.exitPicSize.width, this.exitPicSize.height);
											} else {
												image = cap;
											}
										}
									}
								}
							} else {
								// 抓拍未完成，完成后再动态加载
								loadNoPic = false;
								// loadNoPic is false here, so the loading text and icon are not
								// overwritten by the no-picture image below.
								setLoading(this.exitPicLabel, L.get("snapshotting"));
								ce.getCaptureHandle().addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
									public void operationComplete(OperationFuture<Integer> f) {
										Image image = null;
										if (!f.isCancelled() && f.getException() == null) {
											Integer resultCode = (Integer) f.getResult();
											if (resultCode != null && resultCode.intValue() == 0) {
												BufferedImage cap = loadImage(ce.getImgLocalPath());
												if (cap != null) {
													if (PassExitConfirmPanel.this.exitPicSize != null) {
														image = SwingUtil.resizeImage((Image) cap, PassExitConfirmPanel.this.exitPicSize.width, PassExitConfirmPanel.this.exitPicSize.height);
													} else {
														image = cap;
													}
												}
											}
										}
										// displayPic posts the label update through
										// SwingUtil.invokeLater instead of touching the label from
										// the listener directly.
										displayPic(image);
									}

									private void displayPic(Image image) {
										if (image == null) {
											image = getNoPicImage0(PassExitConfirmPanel.this.exitPicSize);
										}
										if (image == null) {
											return;
										}
										final Image image0 = image;
										SwingUtil.invokeLater(new Runnable() {
											@Override
											public void run() {
												ImageIcon icon = new ImageIcon(image0);
												PassExitConfirmPanel.this.exitPicLabel.setIcon(icon);
												PassExitConfirmPanel.this.exitPicLabel.setText(null);
											}
										});
									}

									// A capture that never completes in time ends with the
									// no-picture image instead of a permanent loading state.
									public void waitCompleteTimeout() {
										displayPic(null);
									}
								});
							}
						}
					}
				}
			}

			// image stays null while a capture is still pending, and the loading state set above
			// remains.
			if (image == null) {
				if (loadNoPic) {
					image = getNoPicImage0(this.exitPicSize);
				}
			}
			if (image != null) {
				ImageIcon icon = new ImageIcon(image);
				this.exitPicLabel.setIcon(icon);
				this.exitPicLabel.setText(null);
			}
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}

	/**
	 * Puts the label into a loading state: text to the right of the skin's "loading1" icon, all
	 * centered. A missing skin image shows the text alone.
	 */
	private void setLoading(JLabel imageLabel, String msg) {
		int currentValue = imageLabel.getHorizontalTextPosition();
		if (currentValue != SwingConstants.TRAILING) {
			imageLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
		}
		currentValue = imageLabel.getVerticalTextPosition();
		if (currentValue != SwingConstants.CENTER) {
			imageLabel.setVerticalTextPosition(SwingConstants.CENTER);
		}
		currentValue = imageLabel.getHorizontalAlignment();
		if (currentValue != SwingConstants.CENTER) {
			imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}
		// A missing skin image gives a null icon, so only the text is shown.
		Image load = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
		if (load == null) {
			imageLabel.setIcon(null);
		} else {
			imageLabel.setIcon(new ImageIcon(load));
		}
		imageLabel.setText(msg);
	}

	/**
	 * Shows the entry record's car picture with its plate inset. A locally cached copy from
	 * RecordSaveService comes first, then the stored path as a file. Otherwise both pictures are
	 * requested from the entry host and drawn when they arrive. Any failure ends with the
	 * no-picture image.
	 */
	private void loadEnterPic() {
		try {
			final CarparkPresenceRecord r = getEnterRecord();
			if (r == null) {
				// 无进场信息
				this.enterPicLabel.setIcon(getNoPicImage(this.enterPicSize));
				this.enterPicLabel.setText(null);
				return;
			} else {
				final String enterCarPic = r.getEnter_car_pic();
				final String enterPlatePic = r.getEnter_plate_pic();
				if (enterCarPic == null || enterCarPic.length() == 0) {
					this.enterPicLabel.setIcon(getNoPicImage(this.enterPicSize));
					this.enterPicLabel.setText(null);
					return;
				}
				// 是否已经有本地缓存
				RecordSaveService s = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				// Each stored picture name is first mapped to a local cache path; the raw name is
				// only tried as a file path when that fails.
				String path = s.getLocalPicPath(enterCarPic);
				String localCarPath = null;
				String localPlatePath = null;
				File f1 = new File(path);
				if (f1.exists() && f1.isFile()) {
					localCarPath = f1.getAbsolutePath();
				} else {
					f1 = new File(enterCarPic);
					if (f1.exists() && f1.isFile()) {
						localCarPath = f1.getAbsolutePath();
					}
				}
				// The plate picture is optional; without it the car picture is drawn without an
				// inset.
				if (enterPlatePic == null || enterPlatePic.length() <= 0) {

				} else {
					path = s.getLocalPicPath(enterPlatePic);
					f1 = new File(path);
					if (f1.exists() && f1.isFile()) {
						localPlatePath = f1.getAbsolutePath();
					} else {
						f1 = new File(enterPlatePic);
						if (f1.exists() && f1.isFile()) {
							localPlatePath = f1.getAbsolutePath();
						}
					}
				}
				if (localCarPath != null) {
					Image image = loadImage(localCarPath, localPlatePath, this.enterPicSize);
					if (image == null) {
						this.enterPicLabel.setIcon(getNoPicImage(this.enterPicSize));
						this.enterPicLabel.setText(null);
						return;
					} else {
						this.enterPicLabel.setIcon(new ImageIcon(image));
						this.enterPicLabel.setText(null);
					}
				} else {
					ApplicationService appservice = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					List<String> picNames = new ArrayList<String>(2);
					picNames.add(enterCarPic);
					if (enterPlatePic != null && enterPlatePic.length() > 0) {
						picNames.add(enterPlatePic);
					}
					// The plate at request time is kept so that late results can be checked
					// against the current input.
					final String plate = getPlate();
					setLoading(this.enterPicLabel, L.get("loadingPicture"));
					// Both names are requested from the host that recorded the entry, and the
					// result maps each name to its image.
					OperationFuture<Map<String, BufferedImage>> op = appservice.asynLoadRemotePic(r.getEnter_host_no(), picNames.toArray(new String[picNames.size()]));
					op.addCompleteListener(new OperationFuture.CompleteListener<Map<String, BufferedImage>>() {
						public void operationComplete(OperationFuture<Map<String, BufferedImage>> xf) {
							// Cancellation, an exception, a null map, or a missing car picture all
							// end in setNopic. A missing plate picture only drops the inset.
							if (xf.isCancelled() || xf.getException() != null) {
								setNopic();
								return;
							}
							Map<String, BufferedImage> mv = xf.getResult();
							if (mv == null) {
								setNopic();
								return;
							}
							BufferedImage b1 = mv.get(enterCarPic);
							if (b1 == null) {
								// 下载失败
								setNopic();
								return;
							}
							BufferedImage b2;
							if (enterPlatePic == null || enterPlatePic.length() <= 0) {
								b2 = null;
							} else {
								b2 = mv.get(enterPlatePic);
							}
							SwingUtil.invokeLater(new Runnable() {
								@Override
								public void run() {
									String plate1 = getPlate();
									if (plate1 == null) {
										plate1 = "";
									}
									// Remote pictures are applied only if the plate is still the
									// one they were requested for, so a slow reply cannot
									// overwrite newer data.
									if (!plate1.equals(plate)) {
										return;
									}
									// Composition runs on the event thread after the staleness
									// check, so the typed plate is read on the thread that owns
									// the field.
									BufferedImage imsx = PassExitConfirmPanel.this.createImage(b1, b2, PassExitConfirmPanel.this.enterPicSize);
									if (imsx == null) {
										PassExitConfirmPanel.this.enterPicLabel.setIcon(getNoPicImage(PassExitConfirmPanel.this.enterPicSize));
										PassExitConfirmPanel.this.enterPicLabel.setText(null);
									} else {
										PassExitConfirmPanel.this.enterPicLabel.setIcon(new ImageIcon(imsx));
										PassExitConfirmPanel.this.enterPicLabel.setText(null);
									}

								}
							});

						}

						public void waitCompleteTimeout() {
							setNopic();
						}

						private void setNopic() {
							SwingUtil.invokeLater(new Runnable() {
								@Override
								public void run() {
									String plate1 = getPlate();
									if (plate1 == null) {
										plate1 = "";
									}
									// The same staleness check guards the fallback, so a late
									// failure cannot blank a newer picture.
									if (!plate1.equals(plate)) {
										return;
									}
									PassExitConfirmPanel.this.enterPicLabel.setIcon(getNoPicImage(PassExitConfirmPanel.this.enterPicSize));
									PassExitConfirmPanel.this.enterPicLabel.setText(null);
								}
							});
						}

					});
				}
			}
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
			try {
				// The inner try keeps a second failure from escaping the fallback.
				this.enterPicLabel.setIcon(getNoPicImage(this.enterPicSize));
				this.enterPicLabel.setText(null);
			} catch (Exception ex0) {
			}
		}
	}

	/**
	 * Runs after each typed key. It queues a suggestion lookup for plates of two or more
	 * characters and applies the plate to the session.
	 */
	private void doLikeSelect() {
		String x = getPlate();
		// Fuzzy suggestions need at least two characters. Shorter input hides the popup.
		if (x != null && x.length() > 1) {
			this.plateQueryQueue0.offer(x);
			queryPlateResult0();
		} else if (this.selectplatePopupMenu != null) {
			if (this.selectplatePopupMenu.isVisible()) {
				this.selectplatePopupMenu.setVisible(false);
			}
		}
		// Applying the plate on every key means a plate of valid length also triggers a session
		// reload, which reloadSessionByPlate coalesces.
		this.setPlateResult();
	}

	private void queryPlateResult0() {
		// Only one lookup runs at a time. Keystrokes that arrive while a lookup is in flight only
		// enqueue their plate, and the running task drains the queue and queries just the newest
		// value.
		if (this.querying0.compareAndSet(false, true)) {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					Collection<String> likePlate = null;
					try {
						String p;
						String lastPlate = null;
						// 只查询最后一次输入的车牌
						while ((p = PassExitConfirmPanel.this.plateQueryQueue0.poll()) != null) {
							lastPlate = p;
						}
						// An empty last plate leaves likePlate null, which hides the popup.
						if (lastPlate == null || lastPlate.length() <= 0) {
							likePlate = null;
						} else {
							likePlate = recordSaveService.getEnterInOrExitPalteList(lastPlate, PassExitConfirmPanel.this.maxPlateLikeLen);
						}
					} catch (final Exception ex) {
						GuiLog.getLog().error("", ex);
					} finally {
						final Collection<String> likePlate0 = likePlate;
						SwingUtil.invokeLater(new Runnable() {
							@Override
							public void run() {
								// The flag is cleared on the event thread before the queue is
								// checked, so a plate queued during the lookup starts a new query
								// instead of being lost.
								PassExitConfirmPanel.this.querying0.set(false);
								if (PassExitConfirmPanel.this.plateQueryQueue0.peek() != null) {
									queryPlateResult0();
								} else {
									if (likePlate0 == null || likePlate0.isEmpty()) {
										if (PassExitConfirmPanel.this.selectplatePopupMenu != null) {
											if (PassExitConfirmPanel.this.selectplatePopupMenu.isVisible()) {
												PassExitConfirmPanel.this.selectplatePopupMenu.setVisible(false);
											}
										}
									} else {
										// Listeners are removed from the old items before they are
										// discarded, so they no longer point at this panel.
										int count = PassExitConfirmPanel.this.selectplatePopupMenu.getComponentCount();
										for (int i = 0; i < count; i++) {
											Component c = PassExitConfirmPanel.this.selectplatePopupMenu.getComponent(i);
											if (c != null) {
												if (c instanceof JMenuItem) {
													((JMenuItem) c).removeActionListener(PassExitConfirmPanel.this);
												}
											}
										}
										PassExitConfirmPanel.this.selectplatePopupMenu.removeAll();
										PassExitConfirmPanel.this.selectplatePopupMenu.setVisible(false);
										for (String s : likePlate0) {
											JMenuItem item = new JMenuItem(s);
											item.setPreferredSize(PassExitConfirmPanel.this.popupMenuItemSize);
											item.setFont(PassExitConfirmPanel.this.plateLikeFont);
											item.setActionCommand("likePlate_" + s);
											item.addActionListener(PassExitConfirmPanel.this);
											PassExitConfirmPanel.this.selectplatePopupMenu.add(item);
										}
										// The popup opens 2 pixels in and 4 pixels above the
										// field's bottom edge. Focus is handed back to the field
										// so typing can continue.
										if (!PassExitConfirmPanel.this.selectplatePopupMenu.isVisible()) {
											PassExitConfirmPanel.this.selectplatePopupMenu.show(PassExitConfirmPanel.this.plateTextField, 2, PassExitConfirmPanel.this.plateTextField.getHeight() - 4);
											PassExitConfirmPanel.this.plateTextField.requestFocus();
										}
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
	 * Applies the typed plate while this panel is selected and the session is not a card read. A
	 * plate from the minimum length to 15 characters reloads the session. Any other plate only
	 * updates the dialog's menu title, to the plate or to the channel name when the plate is
	 * empty.
	 */
	private void setPlateResult() {
		if (!this.confirmDialog.isSelectedPanel(this)) {
			// 非当前菜单
			return;
		} else if (isReadCard()) {
			// 刷卡不能影响结果
			return;
		}
		// getPlate never returns null, so in practice this branch is only a guard.
		String inputPlate = getPlate();
		if (inputPlate == null) {
			return;
		} else if (inputPlate.length() >= ServiceUtil.getServiceContext().getMinPlateCharLength() && inputPlate.length() <= 15) {
			reloadSessionByPlate(inputPlate);
		} else {
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					String x = PassExitConfirmPanel.this.getPlate();
					// An empty plate shows the exit channel name as the title, so the menu entry
					// is never blank.
					PassExitConfirmPanel.this.mainConfirmEvent.setTitleName((x.length() == 0 ? PassExitConfirmPanel.this.passSession.getPassChannel().getChannel().getChannel_name() : x));
					PassExitConfirmPanel.this.confirmDialog.setSelectMunuName(mainConfirmEvent);
				}
			});
		}
	}

	/**
	 * Queues a session reload for a non-empty plate that differs from the session's current plate.
	 */
	private void reloadSessionByPlate(String plate) {
		if (plate == null || plate.length() == 0) {
			return;
		}
		String passPlate = this.passSession.getPassPlate();
		// The reload is skipped when the plate already matches the session, so refocusing causes
		// no needless restart.
		if (!plate.equals(passPlate)) {
			this.plateReloadQueue1.offer(plate);
			reloadSessionByPlate0();
		}
		return;
	}

	/**
	 * 重新加载session
	 */
	private void reloadSessionByPlate0() {
		// Same single-runner pattern as the fuzzy plate lookup. The OK button stays disabled until
		// the queue is empty and the session has been rebuilt for the last typed plate.
		if (this.plateReloading1.compareAndSet(false, true)) {
			this.okButton.setEnabled(false);
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try {
						String plate;
						String lastPlate = null;
						while ((plate = PassExitConfirmPanel.this.plateReloadQueue1.poll()) != null) {
							lastPlate = plate;
						}
						// An empty queue means another run already took the plates, so nothing is
						// restarted.
						if (lastPlate == null || lastPlate.length() <= 0) {

						} else {
							String passPlate = PassExitConfirmPanel.this.passSession.getPassPlate();
							if (!lastPlate.equals(passPlate)) {
								// 重新加载session
								PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setPlateNumber(lastPlate);
								PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setPassportMediumType(6);
								PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setPassportNumber(lastPlate);
								// Unlike a tile selection, a typed plate clears the separate entry
								// lookup number, so the entry record is searched by the plate
								// itself.
								PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(null);
								PassExitConfirmPanel.this.passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
								PassExitConfirmPanel.this.passSession.removeAttribute("GUI_SELECT_DISCOUNT");

								try {
									// 去掉旧证件事件
									CaptureEvent certCapture = null;
									List<CaptureEvent> clist = PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().getCaptures();
									if (clist != null && !clist.isEmpty()) {
										for (CaptureEvent e : clist) {
											if (e.getTrigger_method() == 8) {
												certCapture = e;
												break;
											}
										}
									}
									if (certCapture != null) {
										if (clist != null) {
											clist.remove(certCapture);
										}
									}
									PassExitConfirmPanel.this.passSession.getPassChannel().doStartSession(PassExitConfirmPanel.this.passSession);
								} finally {
									PassExitConfirmPanel.this.passSession.removeAttribute("GUI_CONFIRM");
								}
							}
						}
					} catch (final Throwable ex) {
						GuiLog.getLog().error("", ex);
					} finally {
						SwingUtil.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Only once no plate is left in the queue are OK re-enabled and
								// the panel redrawn, so intermediate sessions are never shown.
								PassExitConfirmPanel.this.plateReloading1.set(false);
								if (PassExitConfirmPanel.this.plateReloadQueue1.peek() != null) {
									reloadSessionByPlate0();
								} else {
									PassExitConfirmPanel.this.okButton.setEnabled(true);
									// After the last reload, reSetInfo redraws every section, and
									// the dialog's title follows the session plate.
									reSetInfo();
									String passPlate = PassExitConfirmPanel.this.passSession.getPassPlate();
									PassExitConfirmPanel.this.mainConfirmEvent.setTitleName(passPlate);
									PassExitConfirmPanel.this.confirmDialog.setSelectMunuName(mainConfirmEvent);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Queries similar presence records for the plate in the exit area on the work thread. Each
	 * record has passport number, picture names and host. The grid is shown only if the plate is
	 * still the one typed.
	 */
	private void loadSimilarPresenceRecord(final String plate) {
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				CarparkArea exitArea = (CarparkArea) PassExitConfirmPanel.this.passSession.getAttribute("PASS_EXIT_AREA");
				List<Map<String, Object>> similarList = appService.querySimilarPresenceRecord(
						new String[] { "passport_number", "enter_car_pic", "enter_plate_pic", "enter_host_no" }, plate, exitArea.getArea_no(), 2);
				SwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						// If the operator typed on, the result is dropped and the face stays as it
						// is.
						String inputPlate = getPlate();
						if (!plate.equals(inputPlate)) {
							// 输入的车牌已经变化
						} else if (similarList == null || similarList.isEmpty()) {
							// 显示无进场记录图片
							PassExitConfirmPanel.this.setPanel1TopSelectedComponent(PassExitConfirmPanel.this.enterPicPanel);
						} else {
							PassExitConfirmPanel.this.setLeftTopButtonSelect(similarList, plate);
						}

					}
				});
			}
		});
	}

	/**
	 * Builds the candidate grid. The first tile is "no entry record" and is preselected; after it
	 * come one tile per similar record, two per row. The grid is brought forward and a background
	 * task fills the tile images, local copies first, then remote ones.
	 */
	private void setLeftTopButtonSelect(final List<Map<String, Object>> similarList, final String plate) {

		int totoalCount = similarList.size() + 1;
		int cols = 2;
		// Cells include the leading "no entry record" tile, and at least two rows are laid out.
		// Example: 3 similar records give 4 cells, which is 2 rows of 2.
		int rows = (totoalCount % cols == 0 ? totoalCount / cols : (totoalCount / cols) + 1);
		if (rows < 2) {
			rows = 2;
		}
		this.enterPicSelectPanel.removeAll();
		// Each row is half the picture height, so two rows fill the visible area exactly.
		int h = this.enterPicSize.height / 2;
		int paneWidth = this.enterPicSize.width;
		// Beyond two rows the content scrolls vertically, so 15 pixels are taken from the width
		// for the scroll bar.
		if (rows > 2) {
			// 减去滚动条的宽度
			paneWidth -= 15;
		}
		this.enterPicSelectPanel.setPreferredSize(new Dimension(paneWidth, h * rows));
		int gap = 1;
		// Example: a 254-pixel pane with 1-pixel gaps gives tiles (254-3)/2 = 125 pixels wide.
		int picWidth = (paneWidth - (cols + 1) * gap) / cols;
		int picHeight = (h * rows - (rows + 1) * gap) / rows;
		int x = gap;
		int y = gap;
		int indx = 0;
		SelectPicPnaelx panel;
		Color selectedPColor = Color.decode("#FC8E22");
		int fontSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
		int fontSize0 = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 11.0 / 768.0);
		Font font0 = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize0);
		int borderSize = (int) Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 2.0 / 768.0);
		// The default tile both queries and reloads with the typed plate, and uses the smaller
		// font for its notice text.
		panel = new SelectPicPnaelx(plate, font0, plate);
		this.enterPicSelectPanel.add(panel, new XYConstraints(x, y, picWidth, picHeight));
		// 默认选择无进场记录
		panel.selected = true;
		panel.setBorder(BorderFactory.createLineBorder(selectedPColor, borderSize));
		panel.button.setText(L.get("noEntryRecord"));
		Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		panel.button.setActionCommand("selectplate_" + plate);
		panel.button.setCursor(handCursor);
		panel.button.addActionListener(this);

		indx++;
		// Tile images are made smaller by the selection border on each side, so a selected tile's
		// border does not cover the picture.
		Dimension dpicSize = new Dimension((picWidth - borderSize * 2), (picHeight - borderSize * 2));
		for (Map<String, Object> m : similarList) {
			// Every second tile wraps to a new row; otherwise the next tile moves one column
			// right.
			if (indx % cols == 0) {
				x = gap;
				y += picHeight + gap;
			} else {
				x += picWidth + gap;
			}
			String passport_number = (String) m.get("passport_number");
			panel = new SelectPicPnaelx(passport_number, font, plate);
			this.enterPicSelectPanel.add(panel, new XYConstraints(x, y, picWidth, picHeight));
			this.enterPicSelectPanel.setBorder(BorderFactory.createEmptyBorder());
			panel.button.setActionCommand("selectplate_" + passport_number);
			panel.button.setCursor(handCursor);
			panel.button.addActionListener(this);
			// The button is stored in the record's map, so the loader can find the tile that each
			// picture belongs to.
			m.put("swingbutton", panel.button);
			indx++;
		}
		// updateUI runs before the grid is shown, so the new tiles are laid out with the grid's
		// new preferred size.
		this.enterPicSelectPanel.updateUI();
		this.setPanel1TopSelectedComponent(this.enterPicSelectScrPane);
		// 加载图片
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			// Posts the image to the tile on the event thread. Null images and missing buttons are
			// skipped, and the tile keeps its passport number text.
			private void setImage(final JButton swingbutton, final BufferedImage xb) {
				if (xb != null) {
					if (swingbutton != null) {
						SwingUtil.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Tiles load asynchronously. An image is dropped if the grid has
								// been replaced or the typed plate has changed since loading
								// started.
								if (PassExitConfirmPanel.this.panel1TopSelectP != PassExitConfirmPanel.this.enterPicSelectScrPane) {
									// 已经切换到其他图上
								} else {
									String inputPlate = getPlate();
									if (inputPlate != null && inputPlate.equals(plate)) {
										ImageIcon ic = new ImageIcon(xb);
										swingbutton.setText(null);
										swingbutton.setIcon(ic);
									}
								}
							}
						});
					}
				}
			}

			// Any exception from loadPic yields null, so one failed tile does not stop the
			// remaining ones.
			private BufferedImage loadRemoteImage(String picHost, String dbpath,
					ApplicationService appService, CarparkHost serverHost, CarparkHost localHost)
			{
				try {
					return appService.loadPic(picHost, dbpath);
				} catch (final Exception ex) {
					return null;
				}
			}

			// Local pass first: cached images are drawn immediately, and uncached records are
			// collected for the slower remote pass.
			@Override
			public void run() {
				ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				List<Map<String, Object>> remotePicList = null;
				// 本地有缓存图片，直接加载
				for (Map<String, Object> m : similarList) {
					// Loading stops as soon as the grid is no longer in front, so work for stale
					// candidates ends early. Local images are loaded first, and tiles without a
					// local copy are fetched remotely afterward.
					if (PassExitConfirmPanel.this.panel1TopSelectP != PassExitConfirmPanel.this.enterPicSelectScrPane) {
						// 页面已经切换
						return;
					}
					String enter_car_pic = (String) m.get("enter_car_pic");
					String enter_plate_pic = (String) m.get("enter_plate_pic");
					JButton swingbutton = (JButton) m.get("swingbutton");
					if (enter_car_pic == null || enter_car_pic.length() <= 0) {
						// 无进场图片
					} else if (swingbutton == null) {

					} else {
						// No local copy moves the record to the remote list instead of drawing
						// anything now.
						BufferedImage b = appService.loadLocalPic(enter_car_pic);
						if (b == null) {
							// 无缓存
							if (remotePicList == null) {
								remotePicList = new LinkedList<Map<String, Object>>();
							}
							remotePicList.add(m);
						} else {
							BufferedImage b1 = null;
							if (enter_plate_pic != null && enter_plate_pic.length() > 0) {
								b1 = appService.loadLocalPic(enter_plate_pic);
							}
							final BufferedImage xb = createImage(b, b1, dpicSize);
							setImage(swingbutton, xb);
						}
					}
				}
				// 加载远程图
				if (remotePicList != null && !remotePicList.isEmpty()) {
					CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
					CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
					// Without a local host, the remote pass is skipped and those tiles keep their
					// text.
					if (localHost == null) {
						return;
					} else {
						for (Map<String, Object> m : remotePicList) {
							if (PassExitConfirmPanel.this.panel1TopSelectP != PassExitConfirmPanel.this.enterPicSelectScrPane) {
								return;
							}
							String enter_car_pic = (String) m.get("enter_car_pic");
							String enter_plate_pic = (String) m.get("enter_plate_pic");
							JButton swingbutton = (JButton) m.get("swingbutton");
							String picHost = (String) m.get("enter_host_no");
							if (enter_car_pic == null || enter_car_pic.length() <= 0) {
								// 无进场图片
							} else if (swingbutton == null) {
							} else {
								BufferedImage b = loadRemoteImage(picHost, enter_car_pic, appService, serverHost, localHost);
								if (b != null) {
									BufferedImage b1 = null;
									if (enter_plate_pic != null && enter_plate_pic.length() > 0) {
										b1 = loadRemoteImage(picHost, enter_plate_pic, appService, serverHost, localHost);
									}
									BufferedImage xb = createImage(b, b1, dpicSize);
									setImage(swingbutton, xb);
								}
							}
						}
					}
				}

			}

		});
	}

	/**
	 * A grid tile. The button shows the passport number or a notice until an image replaces it.
	 * querypassportNumber and reloadPlate feed the session restart when the tile is clicked.
	 * selected is only read and written on the event thread.
	 */
	private class SelectPicPnaelx extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Drawn without border, fill or rollover, so the whole tile reads as a picture rather than
		 * a button.
		 */
		private JButton button = new JButton();
		private String querypassportNumber;
		private String reloadPlate;
		/**
		 * Set on the default tile at build time and on the clicked tile after a restart. A tile
		 * already marked ignores further clicks.
		 */
		private boolean selected;

		// 可以当成title，也可以当成button
		SelectPicPnaelx(String passportNumber, Font font, String reloadPlateValue) {
			this.setBackground(Color.decode("#ECF0F5"));
			this.button.setText(passportNumber);
			this.button.setFont(font);
			this.button.setBorderPainted(false);
			this.button.setContentAreaFilled(false);
			this.button.setRolloverEnabled(false);
			this.setLayout(new BorderLayout());
			this.add(this.button, BorderLayout.CENTER);
			this.querypassportNumber = passportNumber;
			this.reloadPlate = reloadPlateValue;
		}
	}

	/**
	 * Reruns the session's charge filter on the work thread after a car type or discount change,
	 * with the input controls locked. It then refreshes the cost and passport sections and
	 * unlocks. chargeFinish, when given, runs last on the event thread. The modifyItem and
	 * modifyValue arguments are accepted but not read here.
	 */
	private void recharge0(final Runnable chargeFinish, final String modifyItem, final String modifyValue) {
		// A disabled OK button means a recharge or reload is already running. Returning here keeps
		// two charge filters from running against the same session at once.
		if (!this.okButton.isEnabled()) {
			return;
		}
		// 先锁定面板，再执行
		this.plateTextField.setEnabled(false);
		if (this.carTypeSelect != null) {
			this.carTypeSelect.setEnabled(false);
		}
		if (this.dicountPojSelect != null) {
			this.dicountPojSelect.setEnabled(false);
		}
		this.okButton.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// A session without a charge filter skips straight to the refresh below.
					if (PassExitConfirmPanel.this.passSession.getChargeFilter() != null) {
						PassExitConfirmPanel.this.passSession.getChargeFilter().doFilter(PassExitConfirmPanel.this.passSession);
					}
				} catch (final Throwable ex) {
					GuiLog.getLog().warn("", ex);
				} finally {
					// Only cost and passport sections are redrawn. The discount combo keeps the
					// operator's choice, so it is not rebuilt here.
					SwingUtil.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								PassExitConfirmPanel.this.setCostInfo();
								PassExitConfirmPanel.this.setPassportInfo();
							} catch (final Throwable ex) {
								GuiLog.getLog().warn("", ex);
							} finally {
								try {
									PassExitConfirmPanel.this.okButton.setEnabled(true);
									PassExitConfirmPanel.this.plateTextField.setEnabled(true);
									if (PassExitConfirmPanel.this.carTypeSelect != null) {
										PassExitConfirmPanel.this.carTypeSelect.setEnabled(true);
									}
									if (PassExitConfirmPanel.this.dicountPojSelect != null) {
										PassExitConfirmPanel.this.dicountPojSelect.setEnabled(true);
									}
								} finally {
									// chargeFinish sits in the innermost finally, so it runs even
									// if re-enabling a control throws.
									if (chargeFinish != null) {
										chargeFinish.run();
									}
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 支付成功后刷新费用显示，连续调用时只执行一次
	 * 
	 * @param needOkPass
	 *            刷新后是否确认放行
	 */
	public void reDisplayRechargeWhenPaySuccess(final boolean needOkPass) {
		// Calls that arrive while a refresh is already queued are dropped. The flag is cleared in
		// the innermost finally, after the optional doOK1, so even a failing refresh cannot leave
		// it stuck.
		if (this.refreshingPaysuccess.compareAndSet(false, true)) {
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						PassExitConfirmPanel.this.setCostInfo();
						PassExitConfirmPanel.this.setPassportInfo();
					} catch (final Throwable ex) {
						GuiLog.getLog().warn("", ex);
					} finally {
						try {
							// Controls are re-enabled unconditionally, because a pay-success
							// refresh can arrive while a recharge had them locked.
							if (!PassExitConfirmPanel.this.okButton.isEnabled()) {
								PassExitConfirmPanel.this.okButton.setEnabled(true);
							}

							PassExitConfirmPanel.this.plateTextField.setEnabled(true);
							if (PassExitConfirmPanel.this.carTypeSelect != null) {
								if (!PassExitConfirmPanel.this.carTypeSelect.isEnabled()) {
									PassExitConfirmPanel.this.carTypeSelect.setEnabled(true);
								}
							}
							if (PassExitConfirmPanel.this.dicountPojSelect != null) {
								if (!PassExitConfirmPanel.this.dicountPojSelect.isEnabled()) {
									PassExitConfirmPanel.this.dicountPojSelect.setEnabled(true);
								}
							}
						} finally {
							try {
								// doOK1 repeats the plate checks, so an automatic pass after
								// payment still respects the plate rules.
								if (needOkPass) {
									doOK1();
								}
							} finally {
								PassExitConfirmPanel.this.refreshingPaysuccess.set(false);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Hands the event back to the dialog, which ends this panel's confirmation.
	 */
	private void closeDialog() {
		this.confirmDialog.finishEvent(this.mainConfirmEvent);
	}

	/**
	 * True only with a session that reports a card read. Card reads skip plate matching and keep
	 * the typed plate separately.
	 */
	private boolean isReadCard() {
		if (this.passSession != null && this.passSession.isReadCard()) {
			return true;
		}
		return false;
	}

	/**
	 * Confirms the exit from the OK button or Enter. It checks the plate, with prompts written to
	 * infoLabel2 and focus returned to the field. It refuses while busy and reloads instead when
	 * the plate differs from the session plate. Otherwise it runs doOK0 once and closes the
	 * dialog.
	 */
	public void doOK() {
		String plate = getPlate();
		boolean plateOk = false;
		int minLen = ServiceUtil.getServiceContext().getMinPlateCharLength();
		if (plate == null || plate.length() == 0) {
			// With a card read, an empty plate is allowed. Otherwise a plate of minimum length to
			// 15 characters is required, and it must match the session's plate, or a reload runs
			// instead of confirming.
			if (!isReadCard()) {
				this.infoLabel2.setForeground(Color.YELLOW);
				this.infoLabel2.setText(L.get("enterPlateNumberTip"));
			} else {
				plateOk = true;
			}
		} else if (plate.length() < minLen) {
			// 手动输入车牌号长度不小于minLen
			this.infoLabel2.setForeground(Color.YELLOW);
			this.infoLabel2.setText(L.get("checkPlateNumber0", String.valueOf(minLen)));
		} else if (plate.length() > 15) {
			this.infoLabel2.setForeground(Color.YELLOW);
			this.infoLabel2.setText(L.get("checkPlateNumber1", "15"));
		} else {
			plateOk = true;
		}
		if (!plateOk) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					PassExitConfirmPanel.this.plateTextField.requestFocus();
				}
			});
			return;
		} else if (!this.okButton.isEnabled()) {
			// A disabled OK button means a reload or recharge is in flight, so the confirmation is
			// dropped rather than queued.
			return;
		} else if (!isReadCard()) {
			String passPlate = this.passSession.getPassPlate();
			// A changed plate reloads the session first, so the operator confirms against the
			// charge for the plate actually entered.
			if (!plate.equals(passPlate)) {
				setPlateResult();
				return;
			}
		}
		// doOkFinish is never reset. That makes confirmation one-shot per panel even when Enter,
		// the OK button and a pay-success refresh race each other.
		if (this.doOkFinish.compareAndSet(false, true)) {
			try {
				doOK0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * Same checks as doOK, used by the pay-success refresh. It shares doOkFinish with doOK, so
	 * only one of them ever confirms this panel.
	 */
	public void doOK1() {
		// 非刷卡模式下检查车牌长度，不合适时光标focus到车牌号上
		String plate = getPlate();
		int minLen = ServiceUtil.getServiceContext().getMinPlateCharLength();
		boolean plateOk = false;
		if (plate == null || plate.length() == 0) {
			if (!isReadCard()) {
				this.infoLabel2.setForeground(Color.YELLOW);
				this.infoLabel2.setText(L.get("enterPlateNumberTip"));
			} else {
				plateOk = true;
			}
		} else if (plate.length() < minLen) {
			// 手动输入车牌号长度不小于minLen
			this.infoLabel2.setForeground(Color.YELLOW);
			this.infoLabel2.setText(L.get("checkPlateNumber0", String.valueOf(minLen)));
		} else if (plate.length() > 15) {
			this.infoLabel2.setForeground(Color.YELLOW);
			this.infoLabel2.setText(L.get("checkPlateNumber1", "15"));
		} else {
			plateOk = true;
		}
		if (!plateOk) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					PassExitConfirmPanel.this.plateTextField.requestFocus();
				}
			});
			return;
		} else if (!this.okButton.isEnabled()) {
			return;
		} else if (!isReadCard()) {
			String passPlate = this.passSession.getPassPlate();
			if (!plate.equals(passPlate)) {
				setPlateResult();
				return;
			}
		}
		// Whichever of doOK and doOK1 wins this flag confirms; the other returns without closing
		// the dialog again.
		if (this.doOkFinish.compareAndSet(false, true)) {
			try {
				doOK0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * Stores the typed plate for card reads, then runs the behind-pass filters on the work thread.
	 * The caller closes the dialog right after submission, without waiting for the filters.
	 */
	private void doOK0() {
		// For card reads, the typed plate is stored only when its length is valid; otherwise any
		// earlier value is removed.
		if (isReadCard()) {
			// 刷卡时把输入的车牌存起来
			String plate = getPlate();
			int minLen = ServiceUtil.getServiceContext().getMinPlateCharLength();
			if (plate != null && plate.length() >= minLen && plate.length() <= 15) {
				this.passSession.setAttribute("GUI_INPUT_PLATE", plate);
			} else {
				this.passSession.removeAttribute("GUI_INPUT_PLATE");
			}
		}
		// The filters run off the event thread, so slow pass handling does not freeze the dialog.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// GUI_OK is set before the filters run, so they see the operator's
					// confirmation.
					PassExitConfirmPanel.this.passSession.setAttribute("GUI_OK", Boolean.TRUE);
					ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(PassExitConfirmPanel.this.passSession,
							PassExitConfirmPanel.this.passSession.getConfirmPassFilter());
				} catch (final Throwable ex) {
					// A failure in the pass filters cancels the session and reports an internal
					// error event with the medium and number.
					if (PassExitConfirmPanel.this.passSession != null) {
						PassExitConfirmPanel.this.passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
						PassExitConfirmPanel.this.passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
						PassExitConfirmPanel.this.passSession.setSessionState(PassSession.SessionState.CANCELED);
					}
					GuiLog.getLog().warn("Pass exception", ex);
					if (PassExitConfirmPanel.this.passSession != null) {
						String msg;
						if (PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent() != null) {
							msg = Constants.getMediumTypeDes(PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent().getPassportMediumType()) + ": " + PassExitConfirmPanel.this.passSession.getReadPassportNumberEvent()
									.getPassportNumber();
						} else {
							msg = "";
						}
						String message = PassExitConfirmPanel.this.passSession.getPassChannel().getChannel().getChannel_name() + ": " + L.get("internalError") + "! " + msg;
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(PassExitConfirmPanel.this.passSession, message, 4));
					}
				}
			}
		});
	}

	/**
	 * Cancels the pass from the cancel button. The cancel strategy can block it; otherwise any
	 * open-dialog cancel record is saved, the session is marked cancelled, and the dialog closes.
	 */
	public void doCancel() {
		if (this.passSession != null && this.passSession.getReadPassportNumberEvent() != null) {
			// The cancel strategy applies only to automatically triggered sessions. A value of NO
			// blocks the cancel with an alert.
			if (!this.passSession.getReadPassportNumberEvent().isManualTrigger()) {
				// 策略禁止取消时提示
				String strategyValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY");
				if (strategyValue != null && Constants.NO_STR.equals(strategyValue)) {
					MacOptionDialog.showAlertDialog(this, L.get("error"), L.get("forbitCancelTip"), null, L.get("gotIt"), null);
					return;
				}
			}
		}
		// Nested finally blocks ensure the session is marked canceled and the dialog closes even
		// if saving the cancel record throws.
		try {
			try {
				// A cancel record is saved only when the session holds an open-dialog one.
				if (this.passSession.getOpenDialogCacnelRecord() != null) {
					this.passSession.doSaveCancelPassRecrodIfExist(true, true);
				}
			} finally {
				doCancel0();
			}
		} finally {
			closeDialog();
		}
	}

	/**
	 * Sets both cancel attributes and moves the session into the CANCELED state.
	 */
	private void doCancel0() {
		if (this.passSession != null) {
			this.passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
			this.passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
			this.passSession.setSessionState(PassSession.SessionState.CANCELED);
		}
	}

	/**
	 * Scanned codes are ignored by this panel.
	 */
	@Override
	public void onScanCodeFound(String scanCode) {
	
	}

	/**
	 * Refreshes from the session, immediately when this panel is selected and otherwise on its
	 * next doSelect.
	 */
	@Override
	public void refreshPanel() {
		if (this.confirmDialog.isSelectedPanel(this)) {
			// A full reSetInfo can start a new similar-record search, since the plate is read
			// again.
			reSetInfo();
		} else {
			// A refresh for a panel that is not showing is deferred until doSelect.
			this.doSelectRsetInfo = true;
		}
	}

}
