/*
 * Shows a window for checking one duty shift's cash charges: a header with the shift's details and
 * cash total, and a filtered, paged table of that shift's transactions. A single static instance
 * is kept; showDialog creates it, and init builds a layout scaled to the main window, then loads
 * the logged-in user's current shift through doSeachDutyNumber. doSeachDutyNumber and gotoPage run
 * their database queries on the work thread pool and apply the results on the Swing event thread.
 * A disabled search button marks a query in progress, so a second query is refused until the first
 * finishes. Arrow buttons step to the previous or next shift, and queryMinDate/queryMaxDate, reset
 * for each shift, bound the time range that later searches may use.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.DateTimePicker;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * Acts as the page handler of its own PaginationPanel and as the listener for the two arrow
 * buttons and the search button; each is told apart by its action command.
 */
public class DutyChargeSearchDialog extends MainSearchDialog implements
		GotoPageHandler, ActionListener {
	private static final long serialVersionUID = -2257958785851757941L;
	/**
	 * The one open dialog, or null; showDialog, colseIfShow and doPressCloseButton keep it in step
	 * with the window's lifetime.
	 */
	private static DutyChargeSearchDialog instance;
	/**
	 * The six value labels, in caption order: index 0 shift number, 1 start time, 2 hand-over
	 * time, 3 cashier name, 4 login account, 5 cash total. Other methods reach them by these
	 * indexes.
	 */
	private List<JLabel> dutyLabelList;
	private JTextField date1Field;
	private JTextField date2Field;
	private JComboBox<ComboBoxEntry<Integer>> serviceTypeBox;
	private JButton searchButton;
	private PaginationPanel pagePanel;
	private JPanel dataPanel;
	private JTable eqTable;
	private JScrollPane resultTablePanel;
	private JTextField plateSearch;
	private JButton buttonRight;
	private JButton buttonLeft;

	private Icon upIcon;
	private Icon downIcon;

	/**
	 * The shift on display. upNumber is the shift that started just before it and downNumber the
	 * one just after it, for the same user and host. Either is null when there is none or when it
	 * has not been looked up yet.
	 */
	private CarparkDutyNumber currentNumber;
	private CarparkDutyNumber upNumber;
	private CarparkDutyNumber downNumber;
	/**
	 * Rows per table page, used for the first page after a shift loads and for every new search.
	 */
	private int recordPageSize = 10;
	/**
	 * Bounds for the charge-time filter, set to the shift's start and its end (or the time of
	 * loading) each time a shift is loaded; null until then.
	 */
	private Date queryMinDate;
	private Date queryMaxDate;
	private DateTimePicker datePicker1;
	private DateTimePicker datePicker2;

	/**
	 * True only when an instance exists and is visible. A disposed but still referenced instance
	 * reports false.
	 */
	public static boolean isDShowing() {
		DutyChargeSearchDialog d = instance;
		if (d != null && d.isVisible()) {
			return true;
		}
		return false;
	}

	public static DutyChargeSearchDialog getInstance() {
		return instance;
	}

	/**
	 * Raises the visible dialog instead of opening a second one; otherwise replaces the static
	 * reference with a newly built dialog.
	 */
	public static void showDialog(CarparkMainFrame frame) {
		if (instance != null && instance.isVisible()) {
			instance.toFront();
		} else {
			instance = new DutyChargeSearchDialog(frame);
			instance.setTitleInfo("当班收费");
			instance.setVisible(true);
		}
	}

	/**
	 * Clears the static reference only when the dialog was visible, so a hidden instance stays
	 * referenced.
	 */
	public static void colseIfShow() {
		if (instance != null && instance.isVisible()) {
			instance.dispose();
			instance = null;
		}
	}

	/**
	 * Date pickers are separate popups anchored to the date fields, so they are hidden first; the
	 * finally block makes sure the window is released even if hiding throws.
	 */
	public void dispose() {
		try {
			if (datePicker1 != null && datePicker1.isShow()) {
				datePicker1.hidePanel();
			}
			if (datePicker2 != null && datePicker2.isShow()) {
				datePicker2.hidePanel();
			}
		} finally {
			super.dispose();
		}
	}

	/**
	 * Dropping the reference lets the next showDialog build a fresh dialog and reload the current
	 * shift.
	 */
	@Override
	protected void doPressCloseButton() {
		super.doPressCloseButton();
		instance = null;
	}

	protected DutyChargeSearchDialog(CarparkMainFrame frame) {
		super(frame);
	}

	/**
	 * Every size is scaled from a 1280x768 (sometimes 1024 wide) reference against mainSize, and
	 * components are placed at absolute XY positions, so y and x are carried from row to row. The
	 * body ends by loading the session's shift.
	 */
	protected void init(JPanel bodyPanel, Dimension bodySize,
			Dimension mainSize) {
		bodyPanel.setLayout(new XYLayout());

		Color titleColor = Color.decode("#222222");
		// For a main window 768 high this gives 13; for 1080 high it gives round(18.28) = 18.
		int titleFontSize = (int) Math
				.round(mainSize.getHeight() * 13d / 768d);

		// 班次信息 Title
		JLabel dutyTitleLabel = new JLabel("班次信息");
		int titleWidth = (int) (bodySize.width * 0.35);
		int titleHeight = (int) Math.round(mainSize.getHeight() * 35d / 768d);
		int titleX = 0;
		int titleY = 0;

		Font titleFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.BOLD, titleFontSize);
		dutyTitleLabel.setFont(titleFont);
		dutyTitleLabel.setForeground(titleColor);
		bodyPanel.add(dutyTitleLabel,
				new XYConstraints(titleX, titleY, titleWidth, titleHeight));

		// The arrow icon size is capped at the title row height so the buttons stay inside that
		// row.
		int imageWH = (int) Math.round(mainSize.getHeight() * 16d / 768d);
		if (titleHeight < imageWH) {
			imageWH = titleHeight;
		}

		upIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil
				.getCarparkGuiSkin().newImage("arrow_up_333"), imageWH,
				imageWH));
		downIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil
				.getCarparkGuiSkin().newImage("arrow_down_344"), imageWH,
				imageWH));

		// Both arrow buttons start with no icon; doSeachDutyNumber later assigns upIcon or
		// downIcon. actionPerformed acts on the icon a button carries, not on which button it is.
		buttonRight = SwingUtil.createImageButton(null, null);
		buttonRight.addActionListener(this);
		buttonRight.setActionCommand("queryDutyNum_right");

		buttonLeft = SwingUtil.createImageButton(null, null);
		buttonLeft.addActionListener(this);
		buttonLeft.setActionCommand("queryDutyNum_left");

		// The right button sits flush with the right edge. The left one sits two icon widths
		// further left, leaving a one-icon gap between them.
		int rightButtonX = bodySize.width - imageWH;
		int buttonY = (titleHeight - imageWH) / 2;
		bodyPanel.add(buttonRight, new XYConstraints(rightButtonX, buttonY,
				imageWH, imageWH));
		rightButtonX = rightButtonX - imageWH - imageWH;
		bodyPanel.add(buttonLeft, new XYConstraints(rightButtonX, buttonY,
				imageWH, imageWH));

		int firstColumnTitleWidth = (int) Math
				.round(mainSize.getWidth() * 90d / 1280d);
		int secondColumnTitleWidth = (int) Math
				.round(mainSize.getWidth() * 100d / 1280d);
		int thirdColumnTitleWidth = secondColumnTitleWidth;
		// Each of the three columns is caption width plus textFieldWidth. For a body 1200 wide
		// with a 1280-wide main window this is (1200 - 90 - 100 - 100) / 3 = 303.
		int textFieldWidth = (bodySize.width - firstColumnTitleWidth
				- secondColumnTitleWidth - thirdColumnTitleWidth) / 3;
		int textHeight = (int) Math.round(mainSize.getHeight() * 30d / 768d);
		String[] labelTexts = new String[] { "班次号", "上班时间", "交班时间", "收费员",
				"登录账号", "收费现金" };

		int dutyLabelCount = labelTexts.length;
		int dutyFontSize = (int) Math
				.round(mainSize.getHeight() * 13d / 768d);
		final Font dutyFont = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN,
				dutyFontSize);
		dutyLabelList = new ArrayList<JLabel>(dutyLabelCount);
		Color labelColor = Color.decode("#222222");
		Color captionColor = Color.decode("#666666");
		int x = 0;
		int y = titleY + titleHeight;
		int cellWidth = 0;
		// Lays the six captions out as two rows of three. Each value label goes right after its
		// caption, and only value labels are kept in dutyLabelList.
		for (int i = 0; i < dutyLabelCount; i++) {
			if (i == 0 || i == 3) {
				cellWidth = firstColumnTitleWidth;
			} else if (i == 1 || i == 4) {
				cellWidth = secondColumnTitleWidth;
			} else if (i == 2 || i == 5) {
				cellWidth = thirdColumnTitleWidth;
			}

			// Indexes 0 and 3 start a row at x = 0. Other cells start after the previous caption
			// (already added to x) plus a value-field width.
			if (i == 0 || i == 3) {
				x = 0;
				if (i == 3) {
					y = y + textHeight;// 下一行
				}
			} else {
				x = x + textFieldWidth;
			}

			JLabel captionLabel = new JLabel(labelTexts[i]);
			captionLabel.setForeground(captionColor);
			captionLabel.setFont(dutyFont);
			bodyPanel.add(captionLabel,
					new XYConstraints(x, y, cellWidth, textHeight));
			x = x + cellWidth;

			JLabel valueLabel = new JLabel();
			valueLabel.setFont(dutyFont);
			valueLabel.setForeground(labelColor);
			bodyPanel.add(valueLabel, new XYConstraints(x, y, textFieldWidth,
					textHeight));
			dutyLabelList.add(valueLabel);
		}

		JPanel linePanel = new JPanel();
		linePanel.setBackground(Color.decode("#EDEDED"));
		int lineHeight = (int) Math.round(mainSize.getHeight() * 1d / 768d);
		int lineMarginTop = (int) Math.round(mainSize.getHeight() * 8d / 768d);
		// The divider sits one text row below the second row's top, plus the margin.
		y = y + textHeight + lineMarginTop;
		bodyPanel.add(linePanel, new XYConstraints(0, y, bodySize.width,
				lineHeight));

		y = y + lineHeight;
		// 收费明细 Title
		JLabel lable2 = new JLabel("收费明细");
		lable2.setFont(titleFont);
		lable2.setForeground(titleColor);
		bodyPanel.add(lable2,
				new XYConstraints(titleX, y, titleWidth, titleHeight));
		int sectionMarginTop = 0;
		int fieldHeight = (int) Math.round(mainSize.getHeight() * 28d / 768d);
		int labelWidth = (int) Math.round(mainSize.getWidth() * 70d / 1280d);
		JLabel timeLabel = new JLabel("收费时间");
		timeLabel.setFont(dutyFont);
		timeLabel.setForeground(labelColor);

		y = y + titleHeight + sectionMarginTop;
		x = 0;
		bodyPanel.add(timeLabel,
				new XYConstraints(x, y, labelWidth, fieldHeight));
		x = x + labelWidth;
		date1Field = new JTextField();
		int dateWidth = (int) Math.round(mainSize.getWidth() * 146d / 1024d);
		date1Field.setFont(dutyFont);
		date1Field.setEditable(false);
		bodyPanel.add(date1Field,
				new XYConstraints(x, y, dateWidth, fieldHeight));
		// The picker is created on first click. Clicking again toggles it, and the other field's
		// picker is closed so only one popup is open at a time.
		date1Field.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (datePicker1 == null) {
					datePicker1 = DateTimePicker
							.createDateTimePicker(new DateTimePicker.DateTimePickerCallback() {
								@Override
								public void onPicking(String dateTime) {
								}

								@Override
								public void onPickClear() {
								}

								@Override
								public void doPick(String dateTime) {
									try {
										Date d = datePicker1.getFormat().parse(
												dateTime);
										// A picked time outside the current shift's range is
										// replaced by the nearer bound, formatted back into the
										// field. If the text cannot be parsed, the raw picked text
										// is written instead.
										if (queryMinDate != null
												&& d.getTime() < queryMinDate
												.getTime()) {
											d = queryMinDate;
											date1Field.setText(datePicker1
													.getFormat().format(d));
											return;
										}

										if (queryMaxDate != null
												&& d.getTime() > queryMaxDate
												.getTime()) {
											d = queryMaxDate;
											date1Field.setText(datePicker1
													.getFormat().format(d));
											return;
										}
									} catch (Exception e2) {
									}
									date1Field.setText(dateTime);
								}
							}, false);
				}
				if (datePicker2 != null && datePicker2.isShow()) {
					datePicker2.hidePanel();
				}
				if (datePicker1.isShow()) {
					datePicker1.hidePanel();
				} else {
					// Opens the picker on the field's current value, so it starts at the time last
					// shown or clamped.
					datePicker1.setDateTime(date1Field.getText());
					datePicker1.showPicker(date1Field);
				}
			}
		});

		x = x + dateWidth;
		JLabel toLabel = new JLabel("至");
		toLabel.setHorizontalAlignment(SwingUtilities.CENTER);
		toLabel.setFont(dutyFont);
		toLabel.setForeground(labelColor);
		int toLabelWidth = (int) Math.round(mainSize.getWidth() * 25d / 1280d);
		bodyPanel.add(toLabel,
				new XYConstraints(x, y, toLabelWidth, fieldHeight));
		x = x + toLabelWidth;
		date2Field = new JTextField();
		date2Field.setFont(dutyFont);
		date2Field.setEditable(false);
		// Mirrors the start field's picker: the same clamping to queryMinDate/queryMaxDate, and it
		// closes the start picker when it opens.
		date2Field.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (datePicker2 == null) {
					datePicker2 = DateTimePicker
							.createDateTimePicker(new DateTimePicker.DateTimePickerCallback() {
								@Override
								public void onPicking(String dateTime) {
								}

								@Override
								public void onPickClear() {
								}

								@Override
								public void doPick(String dateTime) {
									try {
										Date d = datePicker2.getFormat().parse(
												dateTime);
										if (queryMinDate != null
												&& d.getTime() < queryMinDate
												.getTime()) {
											d = queryMinDate;
											date2Field.setText(datePicker2
													.getFormat().format(d));
											return;
										}

										if (queryMaxDate != null
												&& d.getTime() > queryMaxDate
												.getTime()) {
											d = queryMaxDate;
											date2Field.setText(datePicker2
													.getFormat().format(d));
											return;
										}
									} catch (Exception e2) {
									}
									date2Field.setText(dateTime);
								}
							}, false);
				}
				if (datePicker1 != null && datePicker1.isShow()) {
					datePicker1.hidePanel();
				}
				if (datePicker2.isShow()) {
					datePicker2.hidePanel();
				} else {
					datePicker2.setDateTime(date2Field.getText());
					datePicker2.showPicker(date2Field);
				}
			}
		});
		bodyPanel.add(date2Field,
				new XYConstraints(x, y, dateWidth, fieldHeight));
		int spacing = (int) Math.round(mainSize.getWidth() * 13d / 1280d);
		JLabel typeLabel = new JLabel("收费类型 ");
		typeLabel.setFont(dutyFont);
		typeLabel.setHorizontalAlignment(SwingUtilities.RIGHT);
		typeLabel.setForeground(labelColor);
		// Combo keys map to service_type filters in gotoPage: -1 adds none, 0 keeps types up to 1,
		// and 1 keeps types above 1.
		Vector<ComboBoxEntry<Integer>> serviceTypeList = new Vector<ComboBoxEntry<Integer>>();
		serviceTypeList.add(new ComboBoxEntry<Integer>(-1, "全部类型"));
		serviceTypeList.add(new ComboBoxEntry<Integer>(0, "临停车费"));
		serviceTypeList.add(new ComboBoxEntry<Integer>(1, "充值/延期"));
		serviceTypeBox = new JComboBox<ComboBoxEntry<Integer>>(serviceTypeList);
		serviceTypeBox.setSelectedIndex(0);
		serviceTypeBox.setFont(dutyFont);
		serviceTypeBox.setBackground(Color.WHITE);
		x = x + dateWidth + spacing;
		bodyPanel.add(typeLabel, new XYConstraints(x, y, labelWidth,
				fieldHeight));
		x = x + labelWidth;
		int serviceTypeWidth = (int) Math.round(mainSize.getWidth() * 100d / 1024d);
		bodyPanel.add(serviceTypeBox, new XYConstraints(x, y, serviceTypeWidth,
				fieldHeight));
		// The search button is five font sizes wide and aligned to the right edge. The plate field
		// takes whatever width is left between it and the last label.
		int searchButtonWidth = 5 * dutyFontSize;
		JLabel plateLabel = new JLabel("收费车牌 ");
		plateLabel.setFont(dutyFont);
		plateLabel.setForeground(labelColor);
		plateLabel.setHorizontalAlignment(SwingUtilities.RIGHT);
		x = x + serviceTypeWidth + spacing;
		bodyPanel.add(plateLabel, new XYConstraints(x, y, labelWidth,
				fieldHeight));
		x = x + labelWidth;

		int buttonX = bodySize.width - searchButtonWidth;
		plateSearch = new JTextField();
		plateSearch.setFont(dutyFont);
		// Normalisation is deferred with invokeLater so it runs after the typed character has
		// reached the field's text.
		plateSearch.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getPlate();
					}
				});
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		// Leaves two spacings before the button, so x + plateSearchWidth + 2 * spacing lands
		// exactly on buttonX.
		int plateSearchWidth = buttonX - spacing * 2 - x;
		bodyPanel.add(plateSearch, new XYConstraints(x, y, plateSearchWidth,
				fieldHeight));

		searchButton = new JButton("查询");
		searchButton.setActionCommand("queryDetailTran");
		searchButton.addActionListener(this);
		searchButton.setFont(dutyFont);
		searchButton.setCursor(new java.awt.Cursor(Cursor.HAND_CURSOR));// 鼠标小手
		x = x + plateSearchWidth + spacing * 2;
		bodyPanel.add(searchButton, new XYConstraints(x, y, searchButtonWidth,
				fieldHeight));

		// 先设置底部主的分页面板,这样 tabelPanel 才可以通过高度减去并设置top
		pagePanel = new PaginationPanel();
		// This dialog handles page requests from the panel through gotoPage.
		pagePanel.setGotoPageHandler(this);
		pagePanel.setBackground(bodyPanel.getBackground());
		int pagePanelHeight = (int) Math
				.round(mainSize.getHeight() * 28d / 768d);
		int initPagePanelWidth = (int) Math.round(mainSize.getHeight() * 38d / 768d);
		int pagePanelMarginBottom = (int) Math
				.round(mainSize.getHeight() * 6d / 768d);
		int pagePanelWidth = bodySize.width;
		int pagePanelX = 0;
		// Anchored to the bottom of the body, with a margin below it.
		int pagePanelY = bodySize.height - pagePanelHeight
				- pagePanelMarginBottom;
		bodyPanel.add(pagePanel, new XYConstraints(pagePanelX, pagePanelY,
				pagePanelWidth, pagePanelHeight));
		pagePanel.setInitPagePanelWidth(initPagePanelWidth);
		pagePanel.init(new Dimension(pagePanelWidth, pagePanelHeight),
				mainSize, 7);

		dataPanel = new JPanel(new BorderLayout());
		dataPanel.setBackground(bodyPanel.getBackground());
		int dataMarginTop = (int) Math
				.round(mainSize.getHeight() * 15d / 768d);
		int dataMarginBottom = (int) Math.round(mainSize.getHeight() * 8d / 768d);
		int dataPanelX = 0;
		int dataPanelY = y + fieldHeight + dataMarginTop;
		int dataPanelWidth = bodySize.width;
		// The table fills the space between the filter row and the pagination panel.
		int dataPanelHeight = pagePanelY - dataMarginBottom - dataPanelY;
		bodyPanel.add(dataPanel, new XYConstraints(dataPanelX, dataPanelY,
				dataPanelWidth, dataPanelHeight));
		eqTable = new JTable();
		int rowHeight = (int) Math
				.round(mainSize.getHeight() * 30d / 768d);
		eqTable.setRowHeight(rowHeight);
		eqTable.setShowGrid(true);
		// Starts with an empty model, which reports zero rows until a shift is loaded.
		eqTable.setModel(new SetTableModel(null));
		eqTable.setBackground(dataPanel.getBackground());
		eqTable.setGridColor(Color.decode("#D4D8DC"));
		int cellFontSize = (int) Math
				.round(mainSize.getHeight() * 12d / 768d);
		Font cellFont = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, cellFontSize);
		eqTable.setFont(cellFont);
		JTableHeader tableHeader = eqTable.getTableHeader();
		tableHeader.setFont(dutyFont);
		resultTablePanel = new JScrollPane(eqTable);
		resultTablePanel.setBackground(dataPanel.getBackground());
		resultTablePanel.getViewport().setBackground(
				Color.decode("#F5F8FD"));
		dataPanel.add(resultTablePanel, BorderLayout.CENTER);

		// The cashier name and account come from the session user, and the session's shift becomes
		// the first one shown.
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext()
				.getService(ApplicationService.class);
		UserSession userSession = appService.getUserSession();
		currentNumber = userSession.getDutyNumber();
		if (userSession != null) {
			if (userSession.getUser() != null) {
				dutyLabelList.get(3).setText(userSession.getUser().getUser_name());
				dutyLabelList.get(4).setText(userSession.getUser().getUser_code());
			}
		}

		// Passes true so the first load also looks up the shift before the current one. downNumber
		// stays null at this point, so no next-shift arrow is offered yet.
		doSeachDutyNumber(true);
	}

	/**
	 * Loads currentNumber: finds the neighbouring shift in the direction given, sums the shift's
	 * cash, fetches the first page of its transactions, then refreshes the header, the filters and
	 * the arrows on the event thread. It does nothing if there is no shift with a start time, or
	 * if a query is already running.
	 */
	private void doSeachDutyNumber(boolean up) {
		if (currentNumber == null || currentNumber.getStart_time() == null) {
			return;
		}

		if (datePicker1 != null && datePicker1.isShow()) {
			datePicker1.hidePanel();
		}
		if (datePicker2 != null && datePicker2.isShow()) {
			datePicker2.hidePanel();
		}
		// The button's enabled state is the in-flight flag. It is cleared here and set again in
		// the UI callback's finally block or in the worker's catch block.
		if (!searchButton.isEnabled()) {
			return;
		}
		searchButton.setEnabled(false);
		bodyPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		ServiceUtil.getServiceContext().getWorkThreadPool()
		.submit(new Runnable() {
			public void run() {
				try {
					CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
							.getServiceContext().getService(CommonDaoService.class);
					SearchParam p = new SearchParam();
					p.addEQ("login_duty_user_code",
							currentNumber.getLogin_duty_user_code());
					p.addEQ("login_host_no", currentNumber.getLogin_host_no());
					CarparkDutyNumber adjacentNumber;
					// The neighbouring shift belongs to the same user code and host. Earlier start
					// times, newest first, give the shift just before; later start times, oldest
					// first, give the shift just after. Only one row is read.
					if (up) {
						p.addLT("start_time", currentNumber.getStart_time());
						p.setOrerbySql("start_time DESC");
					} else {
						p.addGT("start_time", currentNumber.getStart_time());
						p.setOrerbySql("start_time ASC");
					}

					// A single-row page with no count query; selectOne may return null when there
					// is no neighbour.
					Pagination page = new Pagination();
					page.setRecordsCount(1);
					page.setNeedQueryCount(false);
					page.setGotoPage(1);
					page.setPageSize(1);
					adjacentNumber = commonDaoService.selectOne(p,
							CarparkDutyNumber.class, page);// 有可能为空.

					// The cash total covers transactions from the shift's start to its end, or to
					// now while the shift is still open, restricted to pay_method 0, pay_scene 0,
					// this shift number, cashier and host set.
					p = new SearchParam(commonDaoService
							.getTableName(CarparkTransaction.class));
					p.addGTE("tran_time", currentNumber.getStart_time());

					Date endTime;
					if (currentNumber.getEnd_time() != null) {
						endTime = currentNumber.getEnd_time();
					} else {
						endTime = ServiceUtil.getNow();
					}
					p.addLTE("tran_time", endTime);// 有交班时间则用交班时间,否则用当前时间
					p.addEQ("pay_method", 0);

					p.addEQ("duty_no", currentNumber.getDuty_no());
					setHostNoSp(p, currentNumber.getLogin_host_no());
					p.addEQ("operate_user_code",
							currentNumber.getLogin_duty_user_code());
					p.addEQ("pay_scene", 0);
					p.addQueyField("SUM(tran_money) AS total_cash");
					Map<String, Object> map = commonDaoService
							.selectOne(p);
					BigDecimal money;

					// A missing row or a null SUM (no matching transactions) both display as zero.
					if (map != null && !map.isEmpty()) {
						money = (BigDecimal) map.get("total_cash");
						if (money == null) {
							money = Constants.MONEY_ZERO;
						}
					} else {
						money = Constants.MONEY_ZERO;
					}
					// Formatted with the China currency format, for example a yuan sign before
					// 1,234.50.
					NumberFormat sf = NumberFormat
							.getCurrencyInstance(Locale.CHINA);
					final String moneyDes = sf.format(money);

					// ..........................................下面查记录
					p = new SearchParam();
					// Same filters as the cash sum, so the table's first page lists the rows that
					// make up that total.
					p.addEQ("pay_method", 0);

					p.addEQ("duty_no", currentNumber.getDuty_no());
					setHostNoSp(p, currentNumber.getLogin_host_no());
					p.addEQ("operate_user_code",
							currentNumber.getLogin_duty_user_code());
					p.addEQ("pay_scene", 0);
					p.addGTE("tran_time", currentNumber.getStart_time());
					p.addLTE("tran_time", endTime);
					p.setOrder_by("tran_time");
					final Pagination pagination = new Pagination();
					pagination.setNeedQueryCount(true);// 第一次查,需要查总记录数

					pagination.setPageSize(recordPageSize);
					pagination.setGotoPage(1);

					final List<CarparkTransaction> recordList = commonDaoService
							.selectList(p, CarparkTransaction.class, pagination);
					// Copied into effectively final locals so the event-thread runnable can
					// capture them.
					final CarparkDutyNumber _adjacentNumber = adjacentNumber;
					final Date _endTime = endTime;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								dutyLabelList.get(0).setText(
										currentNumber.getDuty_no());

								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy年MM月dd日 HH:mm:ss");
								dutyLabelList.get(1).setText(
										df.format(currentNumber.getStart_time()));
								if (currentNumber.getEnd_time() == null) {
									dutyLabelList.get(2)
									.setText("未交班");// 结束时间
								} else {
									dutyLabelList
									.get(2)
									.setText(
											df.format(currentNumber
													.getEnd_time()));// 结束时间
								}
								dutyLabelList.get(5).setText(moneyDes);// 收费现金.

								// Loading a shift resets every filter: all types, the full shift
								// time range, no plate. The same range becomes the clamping bounds
								// for later searches.
								serviceTypeBox.setSelectedIndex(0);
								SimpleDateFormat df1 = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								date1Field.setText(df1
										.format(currentNumber.getStart_time()));// 开始时间
								date2Field.setText(df1.format(_endTime));
								plateSearch.setText("");
								queryMinDate = currentNumber.getStart_time();
								queryMaxDate = _endTime;// 后查询不能超该时间
								// Only the neighbour in the direction searched is refreshed. The
								// other one was set by actionPerformed just before this load, or
								// is still null on the first load.
								if (up) {
									upNumber = _adjacentNumber;
								} else {
									downNumber = _adjacentNumber;
								}
								// With both neighbours, left shows next and right shows previous.
								// With one neighbour, the right button carries its icon and the
								// left is blanked. With none, both are blanked, so clicks on them
								// are ignored.
								if (downNumber != null && upNumber != null) {
									buttonLeft.setIcon(downIcon);
									buttonLeft
									.setCursor(new Cursor(
											Cursor.HAND_CURSOR));// 鼠标小手
									buttonLeft
									.setToolTipText("点击查看下一班次信息");
									buttonRight.setIcon(upIcon);
									buttonRight
									.setCursor(new Cursor(
											Cursor.HAND_CURSOR));// 鼠标小手
									buttonRight
									.setToolTipText("点击查看上一班次信息");
								} else if (downNumber != null
										&& upNumber == null) {
									buttonLeft.setToolTipText(null);
									buttonLeft.setIcon(null);
									buttonLeft.setCursor(new Cursor(
											Cursor.DEFAULT_CURSOR));// 默认鼠标
									buttonRight.setIcon(downIcon);
									buttonRight
									.setCursor(new Cursor(
											Cursor.HAND_CURSOR));// 鼠标小手
									buttonRight
									.setToolTipText("点击查看下一班次信息");
								} else if (downNumber == null
										&& upNumber != null) {
									buttonLeft.setToolTipText(null);
									buttonLeft.setIcon(null);
									buttonLeft.setCursor(new Cursor(
											Cursor.DEFAULT_CURSOR));// 默认鼠标
									buttonRight.setIcon(upIcon);
									buttonRight
									.setCursor(new Cursor(
											Cursor.HAND_CURSOR));// 鼠标小手
									buttonRight
									.setToolTipText("点击查看上一班次信息");
								} else {
									buttonRight.setToolTipText(null);
									buttonRight.setIcon(null);
									buttonRight.setCursor(new Cursor(
											Cursor.DEFAULT_CURSOR));// 默认鼠标
									buttonLeft.setToolTipText(null);
									buttonLeft.setIcon(null);
									buttonLeft.setCursor(new Cursor(
											Cursor.DEFAULT_CURSOR));// 默认鼠标
								}

								// The first page arrives with its total count, which the
								// pagination panel then reuses for later page changes.
								eqTable.setModel(new SetTableModel(recordList));
								pagePanel.setPagination(pagination,
										"总记录数:" + pagination.getRecordsCount()
												+ "，每页显示:"
												+ pagination.getPageSize()
												+ "，当前/总页:"
												+ pagination.getCurrentPage()
												+ "/"
												+ pagination.getTotalPages());
							} finally {
								searchButton.setEnabled(true);
								bodyPanel.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
							}
						}

					});
				} catch (Throwable ex) {
					// Any failure in the queries only re-enables searching and logs it; the header
					// and table keep their previous contents.
					searchButton.setEnabled(true);
					bodyPanel.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
					GuiLog.getLog().warn("", ex);
				}
			}
		});
	}

	/**
	 * Read-only table model over one page of transactions. A null list gives an empty table, and
	 * every null cell value is shown as an empty string.
	 */
	private static class SetTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 5225431626950004306L;

		private String[] titleHeaders = { "收费时间", "收费现金", "收费员", "收费通道",
				"收费岗亭", "收费车牌", "车牌类型", "入场时间", "收费类型", "收费描述" };

		private List<CarparkTransaction> dataList;
		/**
		 * Each model builds its own formatters, and they are used only from the table's painting
		 * calls.
		 */
		private SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		private SimpleDateFormat df1;
		private NumberFormat sf = NumberFormat.getCurrencyInstance(Locale.CHINA);

		private SetTableModel(List<CarparkTransaction> dataList) {
			this.dataList = dataList;
		}

		public int getColumnCount() {
			return titleHeaders.length;
		}

		public int getRowCount() {
			return this.dataList == null ? 0 : this.dataList.size();
		}

		/**
		 * Works out each column's text from the transaction; the row guard returns an empty string
		 * for indexes past the list.
		 */
		public Object getValueAt(int row, int col) {
			String v = null;
			if (dataList == null || dataList.isEmpty()) {
				return "";
			}
			if (row >= dataList.size()) {
				return "";
			}
			CarparkTransaction t = dataList.get(row);
			switch (col) {
			case 0: {
				v = t.getTran_time() == null ? null : df.format(t.getTran_time());// 收费时间
				break;
			}
			case 1: {
				v = t.getTran_money() == null ? null : sf.format(t.getTran_money());// 收费金额
				break;
			}
			case 2: {
				v = t.getOperate_user_name();// 收费员名称
				break;
			}
			case 3: {
				v = t.getTran_channel_name();// 收费通道
				break;
			}
			case 4: {
				v = t.getHost_name();// 收费岗亭
				break;
			}
			case 5: {
				v = t.getPlate_number();
				break;
			}
			// Joins the pass type and car type with a Chinese enumeration comma when both are
			// present, and falls back to the car type alone when there is no pass type.
			case 6: {
				v = t.getPassport_type_name();
				if (v == null || v.length() == 0) {
					v = t.getCar_type_name();
				} else {
					if (t.getCar_type_name() != null
							&& t.getCar_type_name().length() > 0) {
						v += "、" + t.getCar_type_name();
					}
				}
				break;
			}
			case 7: {
				v = t.getEnter_time() == null ? null : df.format(t.getEnter_time());// 入场时间
				break;
			}
			// A type missing from Constants' map gives null, shown as blank.
			case 8: {
				v = t.getService_type() == null ? null : (String) Constants.getTranServiceTypeMap()
						.get(t.getService_type());// 收费类型
				break;
			}
			// Starts from the stored description. Type 0 replaces it with the amount due plus each
			// discount, period discount or other payment that is above zero; for example due 10
			// with discount 2 gives "应收:10,折扣:2". Types 2 and 3 replace it with the validity dates
			// when both exist. Type 1 keeps the stored description.
			case 9: {
				v = t.getTran_des();// 收费描述
				if (t.getService_type() != null) {
					if ((int)t.getService_type() == 0) { // 临停
						v = "应收:" + (t.getShould_charge() == null ?  Constants.MONEY_ZERO :t.getShould_charge());
						if (t.getDiscount_money() != null && t.getDiscount_money().doubleValue() > 0) {
							v += ",折扣:" + t.getDiscount_money();
						}
						if (t.getPeriod_multi_free() != null && t.getPeriod_multi_free().doubleValue() > 0) {
							v += ",周期优惠:" + t.getPeriod_multi_free();
						}

						if (t.getAlready_paid() != null && t.getAlready_paid().doubleValue() > 0) {
							v += ",其他支付:" + t.getAlready_paid();
						}
					} else if (t.getService_type() == 2 || t.getService_type() == 3) {
						// The date-only formatter is created lazily on first use.
						if (t.getStart_date() != null && t.getEnd_date() != null) {
							if (df1 == null) {
								df1 = new SimpleDateFormat("yy年MM月dd日");
							}
							v = "开始:" + df1.format(t.getStart_date())
									+ ",结束:"
									+ df1.format(t.getEnd_date());
						}
					} else if (t.getService_type() == 2 || t.getService_type() == 3) {
						if (t.getRecharge_money() != null) {
							v = "充值停车费:" + t.getRecharge_money() + "元";
						}
					}
				}
				break;
			}
			}
			if (v == null) {
				v = "";
			}

			return v;
		}

		public String getColumnName(int column) {
			return titleHeaders[column];
		}

	}

	/**
	 * Adds the host filter. An empty host number falls back to the local host. Under one specific
	 * combination of local config values, the slave hosts managed by the pass channels are added
	 * too, so their transactions are counted as well.
	 */
	private void setHostNoSp(SearchParam sp, String hostNo) {
		if(hostNo == null ||  hostNo.length() == 0) {
			hostNo = ServiceUtil.getServiceContext().getLocalHostNo();
		}
		// A set, so a slave host equal to the main host, or shared by several channels, is counted
		// once.
		Set<String> hostSet = new HashSet<String>();
		hostSet.add(hostNo);
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config != null){
			if(config.getHost_use().intValue() == 1
				&& config.getNet_mode().intValue() == 2
				&& config.getCarpark_deploy_type().intValue() == 1) {
				Enumeration<PassChannel> channels = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
				if(channels != null) {
					while(channels.hasMoreElements()) {
						PassChannel channel = channels.nextElement();
						String slaveHostNo = channel.getChannel().getSlave_managed_host_no();
						if(slaveHostNo !=null && slaveHostNo.length() > 0) {
							hostSet.add(slaveHostNo);
						}
					}
				}
			}
		}

		// Uses equality for a single host and an IN list only when extra hosts were found.
		if(hostSet.size() == 1) {
			sp.addEQ("host_no", hostNo);
		} else {
			sp.addINList("host_no", hostSet);
		}
	}

	/**
	 * Runs a search for one page. A negative recordsCount asks for a fresh total; otherwise the
	 * caller's total is reused and no count query runs. The date fields are clamped to the shift's
	 * range, and an inverted range shows an empty result without a query.
	 */
	@Override
	public void gotoPage(int goPage, int pageSize, int recordsCount, int currentPage, int totalPages) {
		if (datePicker1 != null && datePicker1.isShow()) {
			datePicker1.hidePanel();
		}
		if (datePicker2 != null && datePicker2.isShow()) {
			datePicker2.hidePanel();
		}

		final Pagination pagination = new Pagination();
		if (recordsCount < 0) {
			pagination.setNeedQueryCount(true);// 第一次查,需要查总记录数
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);
		} else {
			pagination.setNeedQueryCount(false);// 分页,不需要查总记录数
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);
			pagination.setRecordsCount(recordsCount);
		}
		// An empty or unparseable start time becomes null and is then replaced by queryMinDate,
		// and the field is rewritten to match.
		String date1str = date1Field.getText();
		Date beginDate = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (date1str != null && date1str.length() > 0) {
			try {
				beginDate = df.parse(date1str);
			} catch (Exception e) {
			}
		}

		if (queryMinDate != null
				&& (beginDate == null || beginDate.getTime() < queryMinDate
				.getTime())) {
			beginDate = queryMinDate;
			date1Field.setText(df.format(beginDate));
		}

		String date2str = date2Field.getText();
		Date endDate = null;
		if (date2str != null && date2str.length() > 0) {
			try {
				endDate = df.parse(date2str);
			} catch (Exception e2) {
			}
		}

		// The end time gets the same treatment, capped at queryMaxDate.
		if (queryMaxDate != null
				&& (endDate == null || endDate.getTime() > queryMaxDate
				.getTime())) {
			endDate = queryMaxDate;
			date2Field.setText(df.format(endDate));
		}

		// With a start after the end nothing can match, so a zero count is set and calculatePage
		// gives the panel consistent zero-row page numbers.
		if (beginDate != null && endDate != null
				&& beginDate.getTime() > endDate.getTime()) {
			pagination.setRecordsCount(0);
			pagination.calculatePage();// 确保后面计算出0行
			eqTable.setModel(new SetTableModel(null));
			pagePanel.setPagination(pagination,
					"总记录数:" + pagination.getRecordsCount() + "，每页显示:"
							+ pagination.getPageSize() + "，当前/总页:"
							+ pagination.getCurrentPage() + "/"
							+ pagination.getTotalPages());
			return;
		}

		// The same base filters as the shift load, so unfiltered results match the shift's cash
		// total. The type, plate and date limits only narrow them.
		final SearchParam p = new SearchParam();
		p.addEQ("pay_method", 0);

		p.addEQ("duty_no", currentNumber.getDuty_no());
		setHostNoSp(p, currentNumber.getLogin_host_no());
		p.addEQ("operate_user_code", currentNumber.getLogin_duty_user_code());
		p.addEQ("pay_scene", 0);
		p.setOrder_by("tran_time");
		if (beginDate != null) {
			p.addGTE("tran_time", beginDate);
		}
		if (endDate != null) {
			p.addLTE("tran_time", endDate);
		}
		// The combo key -1 adds no type condition.
		ComboBoxEntry<?> entry = (ComboBoxEntry<?>) serviceTypeBox.getSelectedItem();
		if (entry != null) {
			Integer typeKey = (Integer) entry.getKey();
			if (typeKey != null) {
				// 大于一为充值延期类型
				if (typeKey.intValue() == 0) {
					p.addLTE("service_type", 1);// 临停类型
				} else if (typeKey.intValue() == 1) {
					p.addGT("service_type", 1);// 充值
				}
			}
		}
		// Reads the plate after normalising it, so the query uses the same text the field shows.
		String plate = getPlate();
		if (plate != null && plate.length() > 0) {
			p.addLike("plate_number", plate);
		}

		p.setOrder_by("tran_time");
		// The busy check comes after the date fields have been rewritten, so a refused request
		// still leaves the fields clamped.
		if (!searchButton.isEnabled()) {
			return;
		}
		searchButton.setEnabled(false);
		bodyPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		ServiceUtil.getServiceContext().getWorkThreadPool()
		.submit(new Runnable() {
			public void run() {
				try {
					CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
							.getServiceContext().getService(CommonDaoService.class);
					// Reads through the same pagination object the panel is then given, so the
					// panel shows the page and count the query produced.
					final List<CarparkTransaction> recordList = commonDaoService
							.selectList(p, CarparkTransaction.class,
									pagination);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								eqTable.setModel(new SetTableModel(recordList));
								pagePanel.setPagination(pagination,
										"总记录数:"
												+ (pagination
														.getRecordsCount())
												+ "，每页显示:"
												+ (pagination.getPageSize())
												+ "，当前/总页:"
												+ (pagination
														.getCurrentPage())
												+ "/"
												+ pagination
														.getTotalPages());
							} finally {
								searchButton.setEnabled(true);
								bodyPanel.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
							}
						}
					});
				} catch (Throwable ex) {
					searchButton.setEnabled(true);
					bodyPanel.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
					GuiLog.getLog().warn("", ex);
				}
			}
		});
	}

	private String getPlate() {
		String text = plateSearch.getText();
		String result = text;
		if (result == null) {
			result = "";
		} else {
			result = result.trim();
		}
		result = result.toUpperCase();
		result = result.replaceAll("　", "");
		result = result.replaceAll(" ", "");
		result = result.replaceAll("I", "1");
		// Writes back only when something changed, so typing already-normal text does not trigger
		// another set on the field.
		if (!result.equals(text)) {// 自动转大写后则设置回去
			plateSearch.setText(result);
		}

		return result;
	}

	/**
	 * Enter starts a fresh search from page 1, with a new total count.
	 */
	@Override
	protected void onPressEnter() {
		gotoPage(1, recordPageSize, -1, 0, 0);
	}

	/**
	 * Arrow clicks are ignored while a query runs or when the button has no icon. The icon decides
	 * the direction, because the same button can show either arrow.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd == null) {
			return;
		}
		if (cmd.startsWith("queryDutyNum_")) {
			if (!searchButton.isEnabled()) {
				return;
			}
			JButton button = (JButton) e.getSource();
			Icon icon = button.getIcon();
			if (icon == null) {
				return;
			}
			// Stepping to the previous shift makes the old current shift the next one, then looks
			// further back to fill upNumber.
			if (icon == upIcon) {
				// 有上一班信息
				if (upNumber != null) {
					downNumber = currentNumber;
					currentNumber = upNumber;
					upNumber = null;
					doSeachDutyNumber(true);// 找更上一班
				}
			} else if (icon == downIcon) {
				// 有下一班信息
				if (downNumber != null) {
					// Stepping to the next shift makes the old current shift the previous one,
					// then looks further forward to fill downNumber.
					upNumber = currentNumber;
					currentNumber = downNumber;
					downNumber = null;
					doSeachDutyNumber(false);// 找更下一班
				}
			}
		} else if ("queryDetailTran".equals(cmd)) {
			// The search button runs the same fresh page-1 search as Enter.
			gotoPage(1, recordPageSize, -1, 0, 0);
		}
	}
}
