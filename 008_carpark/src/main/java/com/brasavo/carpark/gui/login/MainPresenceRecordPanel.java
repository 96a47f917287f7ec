/*
 * Shows a paged table of the vehicles currently parked (presence records queried with an entry
 * time and no exit time), filtered by a plate search field, and lets the operator edit a record's
 * plate or car type or start a manual exit through an exit channel. Every search goes through
 * gotoPage, which queues a (plate, page) request; queryResult0 keeps at most one query job on the
 * work thread pool, runs only the newest queued request, loads and scales plate pictures, then
 * hands the rows back to the Swing thread for setRecordList. The canPaint flag, switched by
 * onSelect and onDisSelect, gates repainting, input handling and reloads, and a reload requested
 * while hidden is deferred through needReload. reload limits refreshes to one per 3000 ms, and
 * refreshPic retries pictures that failed to load, sharing row state with setRecordList under
 * setTableLock. One Popup field, modifyPlatePop, holds whichever edit panel is open, and every
 * overlay-closing path hides and clears it.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.login.CarparkMainFrame.RoundPanelButton;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * 
 *         当前停车辆
 */
public class MainPresenceRecordPanel extends JPanel implements GotoPageHandler, MouseListener, ActionListener {

	private static final long serialVersionUID = 7678660479349421499L;

	/**
	 * Returns the search field built in init, so it is null until init has run.
	 */
	public JTextField getPlateField() {
		return this.plateField;
	}

	/**
	 * Search input; while unfocused and empty it holds emptyPlateTip as visible text, so any code
	 * reading it must treat that exact text as no filter, as getInputPlate does.
	 */
	private JTextField plateField;
	/**
	 * The tip colour and tipFont are applied while the placeholder shows and the input colour and
	 * inputFont while the user types; the focus listener in init swaps between the two sets.
	 */
	private Color tipFontColor = Color.decode("#A0A3A3");
	private Color normalLineColor = Color.decode("#E0E4E9");
	private Color focusLineColor = Color.decode("#42A5F5");
	private Color inputFontColor = Color.decode("#616874");
	/**
	 * Bottom-only matte lines for the search panel, built in init; the focus line is twice as
	 * thick as the normal one (2/768 against 1/768 of the root height).
	 */
	private Border normalBorder;
	private Border focusBorder;
	private Font tipFont;
	private Font inputFont;
	/**
	 * Source of getRootSize, against which every size here is scaled from a 1024x768 reference,
	 * and owner window of the edit popups.
	 */
	private CarparkMainFrame mainFrame;
	private PaginationPanel pagePanel;
	/**
	 * Row panels created once in init and refilled on every query; their count is the query page
	 * size, and list index i shows result row i.
	 */
	private List<RowPanel> rowPanelList;
	/**
	 * Pen icon drawn after editable plate and car-type text; resizeCells adds its width to those
	 * two cells.
	 */
	private ImageIcon editPenIcon;
	private Color platecolor = Color.decode("#337AB7");
	private Color timeColor = Color.decode("#2b425b");
	private Color exitColor = Color.decode("#C288CC");
	private Color cellFontColor = Color.decode("#758697");
	private Color rowBorderColor = Color.decode("#E9E9E9");
	/**
	 * Bottom border thickness of each row, subtracted from the row height in init so content plus
	 * border fit the grid cell.
	 */
	private int rowBorderSize;
	/**
	 * Thumbnail size for plate pictures, written by RowPanel.init and read by the query and
	 * refreshPic worker threads when scaling images.
	 */
	private int cellPlatePicWidth;
	private int cellPlatePicHeight;
	/**
	 * Channel chooser for manual exit, built empty in init and filled by doExitPass, which reuses
	 * its items when the channel count matches.
	 */
	private JPopupMenu selectPlateChanelPopupMenu;

	private Dimension popupMenuItemSize;
	private Font popupMenuItemFont;

	/**
	 * True while this panel is the selected view; while false the repaint overrides drop requests,
	 * key and mouse handlers return early and reload only sets needReload.
	 */
	private boolean canPaint = true;
	/**
	 * Set when a reload arrives while the panel is hidden; onSelect clears it and reloads the
	 * current page.
	 */
	private volatile boolean needReload = false;
	/**
	 * Time of the most recent query start or reload, compared in reload against a 3000 ms window.
	 */
	private volatile long relodTimeMills;
	/**
	 * Guards against stacking delayed reloads: only the caller that flips it from false to true
	 * schedules a job, and the job clears it.
	 */
	private AtomicBoolean delayReloading = new AtomicBoolean(false);

	/**
	 * Popup showing either edit panel; a new Popup is obtained for each showing, and every close
	 * path hides it and sets the field to null.
	 */
	private Popup modifyPlatePop;
	private ModifyPlatePanel modifyPlatePanel;
	private ModifyCarTypePanel modifyCarTypePanel;

	/**
	 * Pending (plate filter, page) requests; gotoPage adds one per call and the query job drains
	 * them all, acting only on the last.
	 */
	private ConcurrentLinkedQueue<KeyValueEntry<String, Integer>> queryQueue = new ConcurrentLinkedQueue<KeyValueEntry<String, Integer>>();
	/**
	 * True from the moment a query job is claimed until its results are handed back on the Swing
	 * thread; reload, reload0 and refreshPic back off while it is set.
	 */
	private AtomicBoolean querying = new AtomicBoolean(false);

	/**
	 * Localized placeholder shown in the empty search field; getInputPlate maps it to an empty
	 * filter.
	 */
	private String emptyPlateTip = L.get("inputPlateQuery");

	/**
	 * Lays out title, search box, row grid and pagination bar with absolute XYLayout positions,
	 * and builds the exit menu and both edit panels; it must run once before any other method,
	 * since every later method uses the rows, pagePanel or popups created here. All sizes scale
	 * with the frame's root size: at a root height of 768 the search row is 30 px and the title
	 * font 16 px.
	 */
	public void init(Dimension size, CarparkMainFrame frame) {
		this.mainFrame = frame;
		this.setLayout(new XYLayout());

		// Example: a root height of 1080 gives round(1080 * 30 / 768) = round(42.19) = 42 px.
		int searchHeight = (int) Math.round(frame.getRootSize().getHeight() * 30 / 768);

		JLabel titleLabel = new JLabel(L.get("currentParkingVehicles"));
		int titleFontSize = (int) Math.round(frame.getRootSize().getHeight() * 16 / 768);
		Font titleFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, titleFontSize);
		titleLabel.setFont(titleFont);
		titleLabel.setForeground(Color.decode("#758697"));
		// The title width allows three extra font widths beyond the text length: a six-character
		// title at 16 px gets (6 + 3) * 16 = 144 px.
		int titleWidth = (titleLabel.getText().length() + 3) * titleFontSize;
		int titleHeight = searchHeight;
		int titleX = 0;
		int tilleY = 0;
		this.add(titleLabel, new XYConstraints(titleX, tilleY, titleWidth, titleHeight));

		int margLeft = (int) Math.round(frame.getRootSize().getWidth() * 6 / 1024);

		// Like the field and icon label below, this panel swallows repaint requests while canPaint
		// is false, so the hidden view does no painting.
		JPanel searchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			public void repaint(long tm, int x, int y, int width, int height) {
				if (MainPresenceRecordPanel.this.canPaint) {
					super.repaint(tm, x, y, width, height);
				}
			}
		};
		searchPanel.setBackground(this.getBackground());
		searchPanel.setLayout(new BorderLayout());
		int searchFontSize = (int) Math.round(frame.getRootSize().getHeight() * 14 / 768);
		this.tipFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, searchFontSize);
		int iconSize = (int) Math.round(frame.getRootSize().getHeight() * 16 / 768);
		this.inputFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, iconSize);
		// The search box is 13 font sizes wide and right-aligned: at 14 px it is 182 px wide and
		// starts at size.width - 182.
		int searchWidth = searchFontSize * 13;
		int searchX = size.width - searchWidth;
		int searchY = 0;
		this.add(searchPanel, new XYConstraints(searchX, searchY, searchWidth, searchHeight));
		this.plateField = new JTextField() {
			private static final long serialVersionUID = 1L;

			public void repaint(long tm, int x, int y, int width, int height) {
				if (MainPresenceRecordPanel.this.canPaint) {
					super.repaint(tm, x, y, width, height);
				}
			}
		};

		// The empty left border indents typed text by margLeft, 6/1024 of the root width.
		this.plateField.setBorder(BorderFactory.createEmptyBorder(0, margLeft, 0, 0));
		this.plateField.setFont(this.tipFont);
		searchPanel.add(this.plateField, BorderLayout.CENTER);

		JLabel searchIconLabel = new SearchIconLabel();
		searchIconLabel.addMouseListener(this);
		searchIconLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		Image simg = CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("search32");
		if (simg != null) {
			searchIconLabel.setIcon(new ImageIcon(SwingUtil.resizeImage(simg, iconSize, iconSize)));
		}
		searchPanel.add(searchIconLabel, BorderLayout.EAST);
		int normalLineWidth = (int) Math.round(frame.getRootSize().getHeight() * 1 / 768);
		int focusLineWidth = (int) Math.round(frame.getRootSize().getHeight() * 2 / 768);
		this.normalBorder = BorderFactory.createMatteBorder(0, 0, normalLineWidth, 0, this.normalLineColor);
		searchPanel.setBorder(this.normalBorder);
		this.focusBorder = BorderFactory.createMatteBorder(0, 0, focusLineWidth, 0, this.focusLineColor);
		this.plateField.setBackground(searchPanel.getBackground());
		this.plateField.setForeground(this.tipFontColor);
		// The field starts in the placeholder state: tip text, tip colour and tipFont.
		this.plateField.setText(this.emptyPlateTip);

		// Every typed key starts a new search from page 1; queryResult0 collapses bursts of
		// keystrokes so only the newest text is queried.
		this.plateField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				if (!MainPresenceRecordPanel.this.canPaint) {
					return;
				}
				// The typed character has not yet reached the field when keyTyped runs, so the
				// search is deferred to a later Swing turn where getInputPlate sees the updated
				// text.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						gotoPage(1);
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
		this.plateField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// Only an empty field gets the placeholder and thin border back; leftover search
				// text keeps the focus border and the input font.
				if ("".equals(MainPresenceRecordPanel.this.plateField.getText())) {
					searchPanel.setBorder(MainPresenceRecordPanel.this.normalBorder);
					MainPresenceRecordPanel.this.plateField.setText(MainPresenceRecordPanel.this.emptyPlateTip);
					MainPresenceRecordPanel.this.plateField.setForeground(MainPresenceRecordPanel.this.tipFontColor);
					MainPresenceRecordPanel.this.plateField.setFont(MainPresenceRecordPanel.this.tipFont);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				// Gaining focus closes the exit menu and any edit popup so the search box is never
				// used with an overlay still open.
				if (MainPresenceRecordPanel.this.selectPlateChanelPopupMenu != null && MainPresenceRecordPanel.this.selectPlateChanelPopupMenu.isVisible()) {
					MainPresenceRecordPanel.this.selectPlateChanelPopupMenu.setVisible(false);
				}
				searchPanel.setBorder(MainPresenceRecordPanel.this.focusBorder);
				// The field is cleared only when it holds the placeholder itself, so real search
				// text survives refocusing.
				if (MainPresenceRecordPanel.this.emptyPlateTip.equals(MainPresenceRecordPanel.this.plateField.getText())) {
					MainPresenceRecordPanel.this.plateField.setText("");
					MainPresenceRecordPanel.this.plateField.setForeground(MainPresenceRecordPanel.this.inputFontColor);
					MainPresenceRecordPanel.this.plateField.setFont(MainPresenceRecordPanel.this.inputFont);
				}
				if (MainPresenceRecordPanel.this.modifyPlatePop != null) {
					MainPresenceRecordPanel.this.modifyPlatePop.hide();
					MainPresenceRecordPanel.this.modifyPlatePop = null;
				}
			}
		});
		// The pagination bar sits along the bottom and calls back this panel's five-argument
		// gotoPage when the user changes page.
		this.pagePanel = new PaginationPanel();
		this.pagePanel.setGotoPageHandler(this);
		this.pagePanel.setBackground(this.getBackground());
		int pagePanelHeight = (int) Math.round(frame.getRootSize().getHeight() * 28 / 768);
		int pagePanelWidth = size.width;
		int pagePanelX = 0;
		int pagePanelY = size.height - pagePanelHeight;
		this.add(this.pagePanel, new XYConstraints(pagePanelX, pagePanelY, pagePanelWidth, pagePanelHeight));
		this.pagePanel.init(new Dimension(pagePanelWidth, pagePanelHeight), frame.getRootSize(), 4);

		int marginTop = (int) Math.round(frame.getRootSize().getHeight() * 8 / 768);
		int marginBottom = (int) Math.round(frame.getRootSize().getHeight() * 5 / 768);
		int tableWidth = size.width;
		int tableX = 0;
		// The table starts below the search row plus marginTop and ends marginBottom above the
		// pagination bar.
		int tableY = searchY + searchHeight + marginTop;
		int tableHeight = pagePanelY - tableY - marginBottom;
		JPanel tablePanel = new JPanel();

		tablePanel.setBackground(this.getBackground());
		this.add(tablePanel, new XYConstraints(tableX, tableY, tableWidth, tableHeight));

		int rowHeight0 = (int) Math.round(frame.getRootSize().getHeight() * 28 / 768);
		// rowCount is how many 28/768-scaled rows fit, and rowHeight then spreads the leftover
		// height over them: a tableHeight of 410 with rowHeight0 28 gives 14 rows of 410 / 14 = 29
		// px.
		int rowCount = tableHeight / rowHeight0;

		int rowHeight = rowHeight0 == 0 ? 0 : tableHeight / rowCount;
		this.rowPanelList = new ArrayList<RowPanel>(rowCount);
		// One-column grid, so the rows stack top to bottom in the order they are added.
		tablePanel.setLayout(new GridLayout(rowCount, 1));
		this.rowBorderSize = (int) Math.round(frame.getRootSize().getHeight() * 1 / 768);
		// Unlike the other sizes the cell font size is truncated rather than rounded.
		int cellFontSize = (int) (frame.getRootSize().getHeight() * 10 / 768);
		int endiPenWidth = (int) Math.round(frame.getRootSize().getHeight() * 8 / 768);
		this.editPenIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("highlighter"), endiPenWidth, endiPenWidth));
		Font cellFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, cellFontSize);
		RowPanel p;
		// Rows are added to the list and to the grid in the same order, which is what lets
		// setRecordList pair row i with result i.
		for (int i = 0; i < rowCount; i++) {
			p = new RowPanel();
			p.setBackground(tablePanel.getBackground());
			this.rowPanelList.add(p);
			tablePanel.add(p);
			// Each row's content height leaves room for its bottom border.
			p.init(tableWidth, rowHeight - this.rowBorderSize, cellFont, cellFontSize);
		}

		this.selectPlateChanelPopupMenu = new JPopupMenu();

		this.selectPlateChanelPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));

		int itemFontSize = (int) Math.round(frame.getRootSize().getHeight() * 14 / 768);
		this.popupMenuItemFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, itemFontSize);
		// Menu items are eight font sizes wide and 25/768 of the root height tall.
		int itemWeight = itemFontSize * 8;
		int itemHeight = (int) Math.round(frame.getRootSize().getHeight() * 25 / 768);
		this.popupMenuItemSize = new Dimension(itemWeight, itemHeight);

		// Both edit panels share one size, 300/1024 of the root width by 200/768 of its height,
		// and are shown centred over this panel by mouseClicked.
		this.modifyPlatePanel = new ModifyPlatePanel();
		int modifyPlateWidth = (int) Math.round(frame.getRootSize().getWidth() * 300 / 1024);
		int modifyPlateHieght = (int) Math.round(frame.getRootSize().getHeight() * 200 / 768);
		this.modifyPlatePanel.init(new Dimension(modifyPlateWidth, modifyPlateHieght), frame.getRootSize());

		this.modifyCarTypePanel = new ModifyCarTypePanel();
		this.modifyCarTypePanel.init(new Dimension(modifyPlateWidth, modifyPlateHieght), frame.getRootSize());
	}

	/**
	 * Entry in the exit-channel menu: the first entry is a title carrying the plate and is ignored
	 * by actionPerformed, while the others carry the channelNo and plateNumber passed to
	 * doPassExit; doExitPass rewrites these fields when it reuses the menu.
	 */
	private static class SelectChannelMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;

		private boolean isTitle;
		private volatile String channelNo;
		private volatile String plateNumber;
	}

	/**
	 * Search icon beside the field; mouseClicked recognises it by this type and runs a page 1
	 * search.
	 */
	private class SearchIconLabel extends JLabel {
		private static final long serialVersionUID = 1L;

		public void repaint(long tm, int x, int y, int width, int height) {
			if (MainPresenceRecordPanel.this.canPaint) {
				super.repaint(tm, x, y, width, height);
			}
		}
	}

	/**
	 * One table row of six cells: 0 plate picture, 1 plate or card number, 2 entry time, 3 car
	 * type, 4 area name, 5 manual exit action or scan name. Cell positions depend on their text
	 * and are recomputed by resizeCells after every fill.
	 */
	private class RowPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private List<CellLabel> cellList;

		/**
		 * The picture path and whether its image is shown let refreshPic find rows to retry;
		 * setRecordList and refreshPic update both under setTableLock.
		 */
		private volatile String enter_plate_pic;
		private volatile boolean picSuccess;

		private int rowWidth;
		private int rowHeight;

		/**
		 * Creates the six cells with their fonts, colours and click roles; a cell's cmd string is
		 * what mouseClicked dispatches on.
		 */
		private void init(int rowWidth, int rowHeight, Font font, int fontSize) {
			this.setLayout(new XYLayout());
			this.rowWidth = rowWidth;
			this.rowHeight = rowHeight;
			// Despite its name this is the number of cells in the row.
			int totalRow = 6;
			this.cellList = new ArrayList<CellLabel>(totalRow);
			CellLabel cell;
			for (int i = 0; i < totalRow; i++) {
				cell = new CellLabel();
				cell.setFont(font);
				cell.setHorizontalAlignment(JLabel.CENTER);
				this.cellList.add(cell);
				cell.setIconTextGap(0);
				if (i == 1) {
					cell.cmd = "modifyPlate";
					// Plate and car-type cells listen for clicks only when the deploy type is not
					// 1; the exit cell below always listens.
					if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1) {
						cell.addMouseListener(MainPresenceRecordPanel.this);
					}
					cell.setForeground(MainPresenceRecordPanel.this.platecolor);
					cell.setHorizontalTextPosition(JLabel.LEFT);
				} else if (i == 2) {
					cell.setForeground(MainPresenceRecordPanel.this.timeColor);
				} else if (i == 3) {
					cell.cmd = "modifyCartype";
					if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1) {
						cell.addMouseListener(MainPresenceRecordPanel.this);
					}
					cell.setHorizontalTextPosition(JLabel.LEFT);
				} else if (i == totalRow - 1) {
					cell.cmd = "exitPass";
					cell.addMouseListener(MainPresenceRecordPanel.this);
					cell.setForeground(MainPresenceRecordPanel.this.exitColor);
				} else {
					cell.setForeground(MainPresenceRecordPanel.this.cellFontColor);
				}
			}
			// These are outer fields, so every row writes them; all rows share one height, so they
			// end with the same value, the thumbnail being 4 px shorter than the row.
			MainPresenceRecordPanel.this.cellPlatePicWidth = (int) Math.round(MainPresenceRecordPanel.this.mainFrame.getRootSize().getHeight() * 80 / 768);
			MainPresenceRecordPanel.this.cellPlatePicHeight = rowHeight - 4;
		}

		/**
		 * Places cell 0 at the left with the thumbnail width, right-aligns the last cell at its
		 * measured width, and spreads cells 1 to 4 over the width between them. Widths come from
		 * the current texts, so this must run after the cells are filled.
		 */
		public void resizeCells() {
			if (this.cellList.isEmpty()) {
				return;
			}
			// XYLayout takes positions when a component is added, so every cell is removed and
			// re-added with fresh constraints.
			this.removeAll();
			int cellHeight = this.rowHeight;
			int x = 0;
			int y = 0;
			int width = MainPresenceRecordPanel.this.cellPlatePicWidth;
			this.add(this.cellList.get(0), new XYConstraints(x, y, width, cellHeight));
			int remainSize = this.rowWidth - width;
			int beginX = width;
			List<Dimension> sizeList = new ArrayList<Dimension>(this.cellList.size() - 1);
			Dimension d;
			// Width of nine "A" characters in the plate font, used as the plate column's minimum
			// width.
			Dimension placeholderSize = SwingUtil.getStringFontSize("AAAAAAAAA", this.cellList.get(1).getFont());
			int totalWith = 0;
			for (int i = 1; i < this.cellList.size(); i++) {
				String txt = this.cellList.get(i).getText();
				// Empty cells are measured with sample text so empty rows keep column widths close
				// to filled ones: nine "A"s for cell 1, the current date and time in short format
				// for cell 3 and the manual exit label for the last cell.
				if (txt == null || txt.length() == 0) {
					if (i == 1) {
						txt = "AAAAAAAAA";
					} else if (i == 3) {
						DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
						txt = df.format(new Date());
					} else if (i == this.cellList.size() - 1) {
						txt = L.get("labelManualExit");
					}
				}
				if (txt == null) {
					txt = "";
				}
				// Three "A" characters are appended as padding, so every cell is wider than its
				// text.
				d = SwingUtil.getStringFontSize(txt + "AAA", this.cellList.get(i).getFont());
				// The plate cell is widened to at least the nine-character width and both editable
				// cells get room for the pen icon.
				if (i == 1) {
					if (placeholderSize != null && d.width < placeholderSize.width) {
						d.width = placeholderSize.width;
					}
					if (MainPresenceRecordPanel.this.editPenIcon != null) {
						d.width += MainPresenceRecordPanel.this.editPenIcon.getIconWidth();
					}
				} else if (i == 3) {
					if (MainPresenceRecordPanel.this.editPenIcon != null) {
						d.width += MainPresenceRecordPanel.this.editPenIcon.getIconWidth();
					}
				}
				sizeList.add(d);
				// totalWith sums cells 1 to 4 only; the last cell's width is placed separately on
				// the right.
				if (i != this.cellList.size() - 1) {
					totalWith += d.width;
				}

			}
			int lastWith = sizeList.get(sizeList.size() - 1).width;
			this.add(this.cellList.get(this.cellList.size() - 1), new XYConstraints(this.rowWidth - lastWith, y, lastWith, cellHeight));
			// When centerW equals totalWith, the first branch runs with no spare width to
			// share.
			int centerW = remainSize - lastWith;
			// With room to spare, the extra width is divided by five and added to each middle
			// cell: centerW 600 and totalWith 400 give grap 40, so each of cells 1 to 4 is 40 px
			// wider than measured.
			if (centerW >= totalWith) {
				int grap = (centerW - totalWith) / 5;
				for (int i = 1; i < this.cellList.size() - 1; i++) {
					d = sizeList.get(i - 1);
					width = d.width + grap;
					this.add(this.cellList.get(i), new XYConstraints(beginX, y, width, cellHeight));
					beginX += width;
				}
			} else if (centerW < totalWith) {

				totalWith -= sizeList.get(sizeList.size() - 2).width;
				int grap = (centerW - totalWith) / 5;

				for (int i = 1; i < this.cellList.size() - 2; i++) {
					d = sizeList.get(i - 1);
					width = d.width + grap;
					this.add(this.cellList.get(i), new XYConstraints(beginX, y, width, cellHeight));
					beginX += width;
				}

			}
		}
	}

	/**
	 * Table cell whose cmd names its click action; dataMap is the query row behind an editable or
	 * exit cell and is null when the cell offers no action, in which case the click handlers
	 * return early.
	 */
	private class CellLabel extends JLabel {
		private static final long serialVersionUID = 1L;
		private String cmd;
		private volatile Map<String, Object> dataMap;
	}

	/**
	 * Called when the panel becomes the selected view: repaint and input come back, and a reload
	 * deferred while hidden now runs for the current page.
	 */
	public void onSelect() {
		this.canPaint = true;
		if (this.plateField != null) {
			this.plateField.setEnabled(true);
		}
		if (this.pagePanel != null) {
			this.pagePanel.setCanHandleAction(true);
		}
		if (this.needReload) {
			this.needReload = false;
			this.gotoPage(this.pagePanel == null ? 1 : this.pagePanel.getCurrentPage());
		}
	}

	/**
	 * Called when another view is selected: painting and paging are blocked and the exit menu and
	 * edit popup are closed so no overlay stays on screen over the other view.
	 */
	public void onDisSelect() {
		this.canPaint = false;
		if (this.plateField != null) {
			this.plateField.setEnabled(false);
		}
		if (this.pagePanel != null) {
			this.pagePanel.setCanHandleAction(false);
		}
		if (this.selectPlateChanelPopupMenu != null && this.selectPlateChanelPopupMenu.isVisible()) {
			this.selectPlateChanelPopupMenu.setVisible(false);
		}
		if (this.modifyPlatePop != null) {
			this.modifyPlatePop.hide();
			this.modifyPlatePop = null;
		}
	}

	/**
	 * Retries loading pictures for rows whose path is set but whose image is not shown. Paths are
	 * collected under the lock, loaded and scaled on the work thread pool, then applied on the
	 * Swing thread under the lock again; canPaint and querying are checked at each stage because a
	 * new query can replace the rows meanwhile.
	 */
	public void refreshPic() {
		if (!this.canPaint) {
			return;
		}
		if (this.querying.get()) {
			return;
		}
		List<String> reloadPicList = null;

		// Snapshot the pending paths under the lock so a concurrent setRecordList cannot mix two
		// result sets.
		synchronized (this.setTableLock) {
			for (RowPanel rowPanel : this.rowPanelList) {
				String picPath = rowPanel.enter_plate_pic;
				if (picPath != null && picPath.length() > 0 && !rowPanel.picSuccess) {
					if (reloadPicList == null) {
						reloadPicList = new LinkedList<String>();
					}
					reloadPicList.add(picPath);
				}
			}
		}

		// No pending pictures means no background job is submitted.
		if (reloadPicList == null || reloadPicList.isEmpty()) {
			return;
		}
		final List<String> reloadPicList0 = reloadPicList;
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			public void run() {
				BufferedImage image1;
				Image image;
				Map<String, Image> picVmap = new HashMap<String, Image>();
				ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				for (String path : reloadPicList0) {
					try {
						image1 = appService.loadLocalPic(path);
						if (image1 != null) {
							// Images are scaled to the same thumbnail size the query job uses, so
							// retried and first-time pictures match.
							image = SwingUtil.resizeImage(image1, MainPresenceRecordPanel.this.cellPlatePicWidth, MainPresenceRecordPanel.this.cellPlatePicHeight);
							picVmap.put(path, image);
						}
					} catch (Exception ex) {
						GuiLog.getLog().warn("loading pic " + path + " exception!" + ex.getMessage());
					}
				}
				if (!picVmap.isEmpty()) {
					if (!MainPresenceRecordPanel.this.canPaint) {
						return;
					}
					if (MainPresenceRecordPanel.this.querying.get()) {
						return;
					}
					SwingUtil.invokeLater(new Runnable() {
						public void run() {
							Image image;
							if (!MainPresenceRecordPanel.this.canPaint) {
								return;
							}
							if (MainPresenceRecordPanel.this.querying.get()) {
								return;
							}
							synchronized (MainPresenceRecordPanel.this.setTableLock) {
								for (RowPanel rowPanel : MainPresenceRecordPanel.this.rowPanelList) {
									String picPath = rowPanel.enter_plate_pic;
									// Matching by current path and picSuccess means a row that now
									// shows a different record, or already has its image, is left
									// alone.
									if (picPath != null && picPath.length() > 0 && !rowPanel.picSuccess) {
										image = picVmap.get(picPath);
										if (image != null) {
											((CellLabel) rowPanel.cellList.get(0)).setText(null);
											((CellLabel) rowPanel.cellList.get(0)).setIcon(new ImageIcon(image));
											rowPanel.picSuccess = true;
										}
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
	 * Refreshes the current page on request. While hidden it only marks needReload, and while a
	 * query runs it does nothing. If the last query started 3000 ms or more ago it reloads at
	 * once; otherwise one delayed reload is scheduled for 3000 ms later and further calls in that
	 * window are absorbed. Example: last query at 10000 ms, call at 11000 ms: elapsed is 1000, so
	 * the reload runs in a job about 3000 ms later.
	 */
	public void reload() {
		if (!this.canPaint) {
			this.needReload = true;
			return;
		}
		if (this.querying.get()) {
			return;
		}
		long now = ServiceUtil.getServiceContext().currentTimeMillis();
		long elapsed = now - this.relodTimeMills;
		if (elapsed >= 3000) {
			this.relodTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
			this.reload0();
		} else {
			if (this.delayReloading.compareAndSet(false, true)) {
				ServiceUtil.getServiceContext().delay(new JobTask() {
					protected void doRun() throws Exception {
						// The timestamp is refreshed and the flag cleared before reloading, so a
						// call right after this job falls inside the new 3000 ms window and
						// schedules a fresh delay.
						MainPresenceRecordPanel.this.relodTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						MainPresenceRecordPanel.this.delayReloading.set(false);
						MainPresenceRecordPanel.this.reload0();
					}
				}, 3000, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Runs gotoPage for the current page on the Swing thread; the edit panels call it from worker
	 * threads after saving, which is why the page change is posted rather than run directly.
	 */
	private void reload0() {
		if (!this.canPaint) {
			this.needReload = true;
			return;
		}
		if (this.querying.get()) {
			return;
		}
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				// querying is checked again on the Swing thread since a query may have started
				// between posting and running.
				if (MainPresenceRecordPanel.this.querying.get()) {
					return;
				}
				MainPresenceRecordPanel.this.gotoPage(MainPresenceRecordPanel.this.pagePanel == null ? 1 : MainPresenceRecordPanel.this.pagePanel.getCurrentPage());
			}
		});
	}

	/**
	 * Returns the plate filter: empty when the placeholder is shown, otherwise the text trimmed,
	 * upper-cased and stripped of both the ideographic space U+3000 and ASCII spaces. When
	 * normalisation changes the text it is written back, so the field shows exactly what is
	 * searched: " ab 12" becomes "AB12".
	 */
	private String getInputPlate() {

		String rawText = this.plateField.getText();
		String plate = rawText;
		if (plate == null) {
			plate = "";
		} else {
			plate = plate.trim();
		}
		// The placeholder test uses the raw text, so only the exact tip string counts as no
		// filter.
		if (this.emptyPlateTip.equals(rawText)) {
			rawText = "";
			return rawText;
		}
		plate = plate.toUpperCase();
		plate = plate.replaceAll("\u3000", "");
		plate = plate.replaceAll(" ", "");
		if (!plate.equals(rawText)) {
			this.plateField.setText(plate);
			rawText = plate;
		}
		return rawText;
	}

	/**
	 * Stamps relodTimeMills so user-driven searches also count toward reload's 3000 ms window,
	 * then queues the request and tries to start a query.
	 */
	private void gotoPage(int goPage) {
		this.relodTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		String qpate = this.getInputPlate();
		this.queryQueue.offer(new KeyValueEntry<String, Integer>(qpate, goPage));
		this.queryResult0();
	}

	/**
	 * Starts a query job only if none is running; otherwise the request waits in the queue and the
	 * running job's Swing callback starts another query when it sees the queue non-empty. The
	 * finally block always posts a callback, so querying is cleared even when the query fails.
	 */
	private void queryResult0() {
		if (this.querying.compareAndSet(false, true)) {
			try {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					public void run() {
						Pagination pagination0 = null;
						List<Map<String, Object>> queryList0 = null;
						try {
							KeyValueEntry<String, Integer> p1;
							KeyValueEntry<String, Integer> lastP = null;
							// only the most recent queued request is executed
							while ((p1 = MainPresenceRecordPanel.this.queryQueue.poll()) != null) {
								lastP = p1;
							}
							// If the queue was already drained, both results stay null and the
							// finally block turns the list into an empty one.
							if (lastP != null) {
								p1 = lastP;
								String qplate = p1.getKey();
								CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
								SearchParam qpram = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
								qpram.setOrerbySql("enter_time DESC");
								qpram.addNotEQ("enter_time", null);
								qpram.addEQ("exit_time", null);
								if (qplate != null && qplate.length() > 0) {
									qpram.addLike("enter_plate", qplate);
								}
								// These column keys, plus "plateImage" added below, are exactly
								// what setRecordList, doExitPass and the edit panels read from
								// each row map.
								qpram.setQueryFields(new String[] { "id", "enter_time", "enter_plate", "medium_type", "area_no", "area_name", "enter_plate_pic", "passport_number", "enter_car_type_no", "enter_car_type_name" });
								pagination0 = new Pagination();
								// The page size equals the number of row panels on screen, with 6
								// used if the rows do not exist yet.
								pagination0.setPageSize(MainPresenceRecordPanel.this.rowPanelList == null ? 6 : MainPresenceRecordPanel.this.rowPanelList.size());
								pagination0.setNeedQueryCount(true);
								// A null page in the request means page 1.
								pagination0.setGotoPage(p1.getValue() == null ? 1 : p1.getValue().intValue());
								queryList0 = daoService.selectList(qpram, pagination0);
								if (queryList0 != null && !queryList0.isEmpty()) {
									ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
									for (Map<String, Object> pmap : queryList0) {
										String enter_plate_pic = (String) pmap.get("enter_plate_pic");
										// A picture that cannot be loaded leaves no "plateImage"
										// in the row; setRecordList then shows the no-picture
										// label and refreshPic retries the path later.
										if (enter_plate_pic != null && enter_plate_pic.length() > 0) {
											BufferedImage image1 = null;
											try {
												image1 = appService.loadLocalPic(enter_plate_pic);
												if (image1 != null) {
													Image image = SwingUtil.resizeImage(image1, MainPresenceRecordPanel.this.cellPlatePicWidth, MainPresenceRecordPanel.this.cellPlatePicHeight);
													pmap.put("plateImage", image);
												}
											} catch (Throwable ex) {
												image1 = null;
											}
										}
									}
								}
							}
						} catch (Throwable ex) {
							queryList0 = null;
							pagination0 = new Pagination();
							GuiLog.getLog().warn("", ex);
						} finally {
							if (queryList0 == null) {
								queryList0 = new ArrayList<Map<String, Object>>(0);
							}
							final Pagination pagination = pagination0;
							final List<Map<String, Object>> queryList = queryList0;
							SwingUtil.invokeLater(new Runnable() {
								public void run() {
									// The flag is cleared on the Swing thread before checking the
									// queue so that queryResult0 can claim it again at once.
									MainPresenceRecordPanel.this.querying.set(false);
									// When newer requests arrived during the query these results
									// are discarded unshown and the newest request is queried
									// instead.
									if (MainPresenceRecordPanel.this.queryQueue.peek() != null) {
										MainPresenceRecordPanel.this.queryResult0();
									} else {
										MainPresenceRecordPanel.this.setRecordList(queryList, pagination);
									}
								}
							});
						}
					}
				});
			} catch (Throwable ex) {
				this.querying.set(false);
				GuiLog.getLog().warn("", ex);
			}
		}
	}

	/**
	 * Returns the channels whose configured exit areas include areaNo, or with a null areaNo every
	 * channel having at least one exit area; the result is never null and is empty when nothing
	 * matches. Example: channels A (exit area P1), B (P2) and C (none): "P1" gives [A] and null
	 * gives [A, B]. The labelled continue stops at the first matching area, so a channel is added
	 * only once.
	 */
	private List<PassChannel> getExitChannelList(String areaNo) {
		List<PassChannel> passList = new LinkedList<PassChannel>();
		Enumeration<PassChannel> chs = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
		if (chs != null) {
			PassChannel ch;
			ChannelArea ca;
			List<CarparkArea> exitAreaList;
			nextChannel: while (chs.hasMoreElements()) {
				ch = chs.nextElement();
				Map<String, ChannelArea> chareaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
				if (chareaMap != null) {
					ca = chareaMap.get(ch.getChannelNo());
					if (ca != null) {
						exitAreaList = ca.getExitAreas();
						if (exitAreaList != null && !exitAreaList.isEmpty()) {
							if (areaNo == null) {
								passList.add(ch);
							} else {
								for (CarparkArea area : exitAreaList) {
									if (areaNo.equals(area.getArea_no())) {
										passList.add(ch);
										continue nextChannel;
									}
								}
							}
						}
					}
				}
			}
			return passList;
		} else {
			return passList;
		}
	}

	/**
	 * Guards the row and cell state shared by setRecordList and the two phases of refreshPic.
	 */
	private final Object setTableLock = new Object();

	/**
	 * Fills row i from result i and blanks the rows beyond the results, then re-lays out each row,
	 * updates the pagination bar and repaints the grid. It is called on the Swing thread from the
	 * query callback.
	 */
	private void setRecordList(List<Map<String, Object>> resultList, Pagination pagination) {
		synchronized (this.setTableLock) {
			CellLabel td;
			int resultCount = resultList == null ? 0 : resultList.size();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
			for (int i = 0; i < this.rowPanelList.size(); i++) {
				RowPanel tr = this.rowPanelList.get(i);
				// A blank row loses its picture path and click data, so refreshPic skips it and
				// clicks on it do nothing.
				if (i >= resultCount) {
					tr.picSuccess = false;
					tr.enter_plate_pic = null;
					for (CellLabel cellLabel : tr.cellList) {
						td = cellLabel;
						td.setText(null);
						td.setIcon(null);
						td.setToolTipText(null);
						td.setCursor(defaultCursor);
						td.dataMap = null;
					}

					tr.setBorder(BorderFactory.createEmptyBorder(0, 0, this.rowBorderSize, 0));
				} else {
					Map<String, Object> row = resultList.get(i);
					Integer medium_type = (Integer) row.get("medium_type");
					Image plateImage = (Image) row.get("plateImage");

					String passport_number = (String) row.get("passport_number");
					String enter_plate_pic = (String) row.get("enter_plate_pic");
					String scanName = null;
					// Only rows with medium_type 1 look up a scan name from the passport number;
					// an empty name is treated as none.
					if (medium_type != null && medium_type.intValue() == 1) {
						scanName = Constants.getScanName(passport_number);
						if (scanName != null && scanName.length() == 0) {
							scanName = null;
						}
					}

					// The path is kept even when the image is missing, which is what lets
					// refreshPic retry it.
					tr.enter_plate_pic = enter_plate_pic;
					if (plateImage == null) {
						((CellLabel) tr.cellList.get(0)).setIcon(null);
						((CellLabel) tr.cellList.get(0)).setText(L.get("labelNoPic"));
						tr.picSuccess = false;
					} else {
						((CellLabel) tr.cellList.get(0)).setText(null);
						((CellLabel) tr.cellList.get(0)).setIcon(new ImageIcon(plateImage));
						tr.picSuccess = true;
					}
					String pate1 = (String) row.get("enter_plate");
					// Rows with a plate show it in cell 1 with pen icon, hand cursor and tooltip
					// unless the deploy type is 1; dataMap is set either way, and mouseClicked
					// checks the deploy type again before editing.
					if (pate1 != null && pate1.length() > 0) {
						((CellLabel) tr.cellList.get(1)).setText(pate1);
						if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
							((CellLabel) tr.cellList.get(1)).setIcon(null);
							((CellLabel) tr.cellList.get(1)).setCursor(defaultCursor);
							((CellLabel) tr.cellList.get(1)).setToolTipText(null);
						} else {
							((CellLabel) tr.cellList.get(1)).setIcon(this.editPenIcon);
							((CellLabel) tr.cellList.get(1)).setCursor(handCursor);
							((CellLabel) tr.cellList.get(1)).setToolTipText(L.get("modifyPlateNumber"));
						}
						((CellLabel) tr.cellList.get(1)).dataMap = row;
					} else {
						// Rows without a plate show the passport number cut to 7 characters plus
						// "...", with the full number in the tooltip: "123456789" shows as
						// "1234567...". dataMap is null, so this cell cannot be edited.
						String cardNo = passport_number;
						if (cardNo != null && cardNo.length() > 7) {
							cardNo = cardNo.substring(0, 7) + "...";
						}
						((CellLabel) tr.cellList.get(1)).setText(cardNo);
						((CellLabel) tr.cellList.get(1)).setIcon(null);
						((CellLabel) tr.cellList.get(1)).setCursor(defaultCursor);
						if (passport_number != null && passport_number.length() > 0) {
							((CellLabel) tr.cellList.get(1)).setToolTipText("Card: " + passport_number);
						} else {
							((CellLabel) tr.cellList.get(1)).setToolTipText(null);
						}
						((CellLabel) tr.cellList.get(1)).dataMap = null;
					}
					Date enter_time = (Date) row.get("enter_time");
					if (enter_time != null) {
						((CellLabel) tr.cellList.get(2)).setText(df.format(enter_time));
						((CellLabel) tr.cellList.get(2)).setIcon(null);
						((CellLabel) tr.cellList.get(2)).setToolTipText(L.get("labelEntryTime"));
					} else {
						((CellLabel) tr.cellList.get(2)).setText(null);
						((CellLabel) tr.cellList.get(2)).setIcon(null);
						((CellLabel) tr.cellList.get(2)).setToolTipText(null);
					}
					// The car-type cell is editable only when the row has a type name and the
					// deploy type is not 1.
					String enter_car_type_name = (String) row.get("enter_car_type_name");
					if (enter_car_type_name != null && enter_car_type_name.length() > 0) {
						((CellLabel) tr.cellList.get(3)).setText(enter_car_type_name);
						if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
							((CellLabel) tr.cellList.get(3)).setIcon(null);
							((CellLabel) tr.cellList.get(3)).setCursor(defaultCursor);
							((CellLabel) tr.cellList.get(3)).setToolTipText(null);
						} else {
							((CellLabel) tr.cellList.get(3)).setIcon(this.editPenIcon);
							((CellLabel) tr.cellList.get(3)).setCursor(handCursor);
						}
						((CellLabel) tr.cellList.get(3)).dataMap = row;
					} else {
						((CellLabel) tr.cellList.get(3)).setText(null);
						((CellLabel) tr.cellList.get(3)).setIcon(null);
						((CellLabel) tr.cellList.get(3)).setCursor(defaultCursor);
						((CellLabel) tr.cellList.get(3)).setToolTipText(null);
						((CellLabel) tr.cellList.get(3)).dataMap = null;
					}

					((CellLabel) tr.cellList.get(4)).setText((String) row.get("area_name"));

					// Manual exit is offered only for medium_type 6 rows whose area has at least
					// one exit channel; other rows show the scan name in cell 5, or nothing.
					boolean canExit = false;
					if (medium_type != null && medium_type.intValue() == 6) {
						String area_no = (String) row.get("area_no");
						if (area_no != null && area_no.length() > 0) {
							List<PassChannel> exitchlist = this.getExitChannelList(area_no);
							if (exitchlist != null && !exitchlist.isEmpty()) {
								canExit = true;
							}
						}
					}
					if (canExit) {
						((CellLabel) tr.cellList.get(5)).setText(L.get("labelManualExit"));
						((CellLabel) tr.cellList.get(5)).setCursor(handCursor);
						((CellLabel) tr.cellList.get(5)).dataMap = row;
					} else {
						if (scanName != null && scanName.length() > 0) {
							((CellLabel) tr.cellList.get(5)).setText(scanName);
							((CellLabel) tr.cellList.get(5)).setCursor(defaultCursor);
							((CellLabel) tr.cellList.get(5)).dataMap = null;
						} else {
							((CellLabel) tr.cellList.get(5)).setText(null);
							((CellLabel) tr.cellList.get(5)).setCursor(defaultCursor);
							((CellLabel) tr.cellList.get(5)).setToolTipText(null);
							((CellLabel) tr.cellList.get(5)).dataMap = null;
						}
					}

					// Every filled row gets a separator line except the last filled one; blank
					// rows keep an empty border of the same height.
					tr.setBorder(BorderFactory.createMatteBorder(0, 0, i < resultCount - 1 ? this.rowBorderSize : 0, 0, this.rowBorderColor));
				}
				// Widths depend on the new texts, so the row is laid out again after filling.
				tr.resizeCells();
			}
			this.pagePanel.setPagination(pagination);
			if (this.rowPanelList != null && !this.rowPanelList.isEmpty()) {
				((JComponent) this.rowPanelList.get(0).getParent()).repaint();
			}
		}
	}

	/**
	 * Callback from the pagination bar: closes any open overlay and queries the requested page;
	 * only goPage is used.
	 */
	public void gotoPage(int goPage, int pageSize, int recordsCount, int currentPage, int totalPages) {
		if (this.selectPlateChanelPopupMenu != null && this.selectPlateChanelPopupMenu.isVisible()) {
			this.selectPlateChanelPopupMenu.setVisible(false);
		}
		if (this.modifyPlatePop != null) {
			this.modifyPlatePop.hide();
			this.modifyPlatePop = null;
		}
		this.gotoPage(goPage);
	}

	/**
	 * Starts a manual exit for the clicked row's plate. Rows without data or plate, or whose area
	 * has no exit channel, are ignored. With one channel the exit fires at once; with several, the
	 * menu shows the plate as title and one item per channel at the click point. Example: three
	 * channels need four items, so a menu built for three channels is reused and relabelled, while
	 * one built for two (three items) is rebuilt.
	 */
	private void doExitPass(CellLabel cell, int x, int y) {
		Map<String, Object> row = cell.dataMap;
		if (row == null) {
			return;
		}
		String area_no = (String) row.get("area_no");
		String plateNumber = (String) row.get("enter_plate");
		if (plateNumber == null || plateNumber.length() <= 0) {
			return;
		}
		List<PassChannel> channelList = this.getExitChannelList(area_no);
		if (channelList == null || channelList.isEmpty()) {
			return;
		}

		if (channelList.size() == 1) {
			PassChannel channel = channelList.get(0);
			this.doPassExit(channel.getChannelNo(), plateNumber);
			return;
		}
		int showItemCount = channelList.size() + 1;
		// The separator added under the title is not a SelectChannelMenuItem, so only the title
		// and channel items are counted.
		int count = this.selectPlateChanelPopupMenu.getComponentCount();
		List<SelectChannelMenuItem> itemList = new ArrayList<MainPresenceRecordPanel.SelectChannelMenuItem>(count);

		Component c;

		for (int i = 0; i < count; i++) {
			c = this.selectPlateChanelPopupMenu.getComponent(i);
			if (c != null && c instanceof SelectChannelMenuItem) {
				itemList.add((SelectChannelMenuItem) c);
			}
		}
		SelectChannelMenuItem item;
		// On rebuild the old channel items are detached from this listener before removal.
		if (itemList.size() != showItemCount) {
			for (SelectChannelMenuItem item1 : itemList) {
				if (!item1.isTitle) {
					item1.removeActionListener(this);
				}
			}
			this.selectPlateChanelPopupMenu.removeAll();
			this.selectPlateChanelPopupMenu.setVisible(false);
			SelectChannelMenuItem titleItem = new SelectChannelMenuItem();
			titleItem.isTitle = true;
			titleItem.setText(plateNumber);
			titleItem.setFont(this.popupMenuItemFont);
			this.selectPlateChanelPopupMenu.add(titleItem);
			this.selectPlateChanelPopupMenu.addSeparator();
			for (PassChannel ch : channelList) {
				item = new SelectChannelMenuItem();
				item.setPreferredSize(this.popupMenuItemSize);
				item.setFont(this.popupMenuItemFont);
				item.channelNo = ch.getChannelNo();
				item.plateNumber = plateNumber;
				item.addActionListener(this);
				item.setText(ch.getChannel().getChannel_name());
				this.selectPlateChanelPopupMenu.add(item);
			}
		} else {

			// On reuse the first item becomes the title and the rest are reassigned in channel
			// order; item text is set only when it changes.
			int index = 0;
			SelectChannelMenuItem titleItem = itemList.get(index++);
			if (!titleItem.isTitle) {
				titleItem.isTitle = true;
				titleItem.channelNo = null;
				titleItem.plateNumber = null;
			}
			titleItem.setText(plateNumber);
			for (PassChannel ch : channelList) {
				item = itemList.get(index);
				if (item.isTitle) {
					item.isTitle = false;
				}
				item.channelNo = ch.getChannelNo();
				item.plateNumber = plateNumber;
				String text = ch.getChannel().getChannel_name();
				if (text == null) {
					text = "";
				}
				if (!text.equals(item.getText())) {
					item.setText(text);
				}
				index++;
			}

		}

		// An already visible menu is updated in place rather than shown again.
		if (!this.selectPlateChanelPopupMenu.isVisible()) {
			this.selectPlateChanelPopupMenu.show(cell, x, y);
		}
	}

	/**
	 * Raises a manual ReadPassportNumberEvent for the plate on the given channel, attaching the
	 * first capture returned by that channel's working equipment of type 33, and throws it
	 * asynchronously through the event listener manager. An unknown channel or empty plate returns
	 * without doing anything.
	 */
	private void doPassExit(String channelNo, String plateNumber) {
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if (passChannel == null) {
			return;
		}
		if (plateNumber == null || plateNumber.length() == 0) {
			return;
		}

		ReadPassportNumberEvent readp = new ReadPassportNumberEvent(passChannel, plateNumber, 6, channelNo);
		readp.setPlateNumber(plateNumber);
		readp.setManualTrigger(true);

		List<Equipment> camearas = passChannel.getWorkNomalEquipmentList(33);
		if (camearas != null && !camearas.isEmpty()) {
			CaptureEvent ce;
			// only the first successful capture is attached
			for (Equipment e : camearas) {
				ce = passChannel.capture(1, 32, e.getEquipmentNo());
				if (ce != null) {
					readp.addCaptureEvent(ce);
					break;
				}
			}
		}
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(readp);
	}

	/**
	 * Content of the plate-edit popup: picture, "old plate + update-to" text, an input field
	 * prefilled by mouseClicked, and Cancel and OK buttons whose clicks come here through the
	 * buttons' text labels.
	 */
	private class ModifyPlatePanel extends JPanel implements KeyListener, MouseListener {
		private static final long serialVersionUID = 1L;
		private JTextField inputPanel;
		private JLabel paltePicLabel;
		private JLabel plateNumberLabel;
		private volatile Map<String, Object> recordData;

		/**
		 * Stacks four rows centred vertically: y = (height - (4 * rowHeight + 3 * margin)) / 2, so
		 * a 200 px panel at root height 768 starts at (200 - (120 + 24)) / 2 = 28. Label columns
		 * are four font sizes wide and value columns take 85% of the remaining width.
		 */
		private void init(Dimension size, Dimension rootSize) {
			this.setPreferredSize(size);
			this.setLayout(new XYLayout());
			this.setBorder(BorderFactory.createLineBorder(Color.decode("#EBEDF0"), 1));
			this.setBackground(Color.decode("#ECF0F5"));
			int fontSize = (int) Math.round(rootSize.getHeight() * 14 / 768);
			Font font = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
			int height = (int) Math.round(rootSize.getHeight() * 30 / 768);
			int marginTop = (int) Math.round(rootSize.getHeight() * 8 / 768);
			int y = (size.height - (height * 4 + marginTop * 3)) / 2;
			Color ckl = Color.decode("#758697");

			JLabel label1 = new JLabel("");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(JLabel.RIGHT);
			label1.setFont(font);
			int x = 0;
			int width = fontSize * 4;
			this.add(label1, new XYConstraints(x, y, width, height));
			x += width;

			// Example: a 300 px panel with a 56 px label column gives (300 - 2 - 56) * 0.85 =
			// 205.7, truncated to 205.
			int totalWidth = (int) ((size.width - 2 - x) * 0.85);

			this.paltePicLabel = new JLabel();
			this.paltePicLabel.setFont(font);
			this.add(this.paltePicLabel, new XYConstraints(x, y, totalWidth, height));

			x = 0;
			y += marginTop + height;
			label1 = new JLabel("");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(JLabel.RIGHT);
			label1.setFont(font);
			this.add(label1, new XYConstraints(x, y, width, height));
			x += width;

			this.plateNumberLabel = new JLabel();
			this.plateNumberLabel.setFont(font);
			this.add(this.plateNumberLabel, new XYConstraints(x, y, totalWidth, height));

			x = 0;
			y += marginTop + height;
			label1 = new JLabel("");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(JLabel.RIGHT);
			label1.setFont(font);
			this.add(label1, new XYConstraints(x, y, width, height));
			x += width;

			int blockborderSize = (int) Math.floor(rootSize.getHeight() * 1 / 800);
			if (blockborderSize <= 0) {
				blockborderSize = 1;
			}

			this.inputPanel = new JTextField();
			this.inputPanel.setFont(font);

			this.add(this.inputPanel, new XYConstraints(x, y, totalWidth, height));

			x = 0;
			y += marginTop + height;
			int buttonWidth = fontSize * 4;
			// Three equal gaps surround the two buttons: width 300 and buttonWidth 56 give (300 -
			// 112 - 2) / 3 = 62, placing Cancel at x 62 and OK at 62 + 62 + 56 + 2 = 182.
			int grap = (size.width - buttonWidth * 2 - 2) / 3;
			int arc = (int) Math.round(MainPresenceRecordPanel.this.mainFrame.getRootSize().getHeight() * 14 / 768);
			Color btFontColor = Color.WHITE;
			RoundBorder border = new RoundBorder(this.getBackground(), arc);
			int bh = (int) Math.round(rootSize.getHeight() * 25 / 768);
			Color moveOutBgColor = Color.decode("#eb3774");
			Color moveOnBgColor = Color.decode("#e7175d");
			RoundPanelButton rb1 = new RoundPanelButton(arc, arc);
			rb1.setBorder(border);
			rb1.setCmd("cancelModifyPlate");
			rb1.setBackground(moveOutBgColor);
			rb1.getTextLabel().setFont(font);
			rb1.getTextLabel().setForeground(btFontColor);
			rb1.getTextLabel().setText(L.get("buttonCancel"));
			rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb1.setMoveOutBgColor(moveOutBgColor);
			rb1.setMoveOnBgColor(moveOnBgColor);
			// The listener sits on the button's text label, so events arrive with the label as
			// source and getRoundPanelButton walks up to the button.
			rb1.getTextLabel().addMouseListener(this);

			// Each button sits at (1, 1) inside a wrapper 2 px larger, bottom-aligned with the
			// fourth row.
			JPanel p1 = new JPanel();
			p1.setBackground(this.getBackground());
			p1.setLayout(new XYLayout());
			p1.add(rb1, new XYConstraints(1, 1, buttonWidth, bh));
			x = grap;
			this.add(p1, new XYConstraints(x, y + height - bh, buttonWidth + 2, bh + 2));

			x += grap + buttonWidth + 2;

			moveOutBgColor = Color.decode("#38a0f4");
			moveOnBgColor = Color.decode("#1690f3");
			rb1 = new RoundPanelButton(arc, arc);
			rb1.setBorder(border);
			rb1.setCmd("okModifyPlate");
			rb1.setBackground(moveOutBgColor);
			rb1.getTextLabel().setFont(font);
			rb1.getTextLabel().setForeground(btFontColor);
			rb1.getTextLabel().setText(L.get("buttonOk"));
			rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb1.setMoveOutBgColor(moveOutBgColor);
			rb1.setMoveOnBgColor(moveOnBgColor);
			rb1.getTextLabel().addMouseListener(this);

			p1 = new JPanel();
			p1.setBackground(this.getBackground());
			p1.setLayout(new XYLayout());
			p1.add(rb1, new XYConstraints(1, 1, buttonWidth, bh));
			this.add(p1, new XYConstraints(x, y + height - bh, buttonWidth + 2, bh + 2));

		}

		/**
		 * Normalises the input the same way as the search filter (trim, strip U+3000 and ASCII
		 * spaces, upper-case) and writes the result back when it differs; there is no placeholder
		 * check here.
		 */
		private String getPlate() {
			String rawText = this.inputPanel.getText();
			String plate = rawText;
			if (plate == null) {
				plate = "";
			} else {
				plate = plate.trim();
			}
			plate = plate.replaceAll("\u3000", "");
			plate = plate.replaceAll(" ", "");
			plate = plate.toUpperCase();
			if (!plate.equals(rawText)) {
				this.inputPanel.setText(plate);
			}
			return plate;
		}

		@Override
		public void keyTyped(KeyEvent e) {
			// Normalisation is deferred so it runs after the typed character has been inserted.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getPlate();
				}
			});
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		/**
		 * OK checks the new plate in order: empty, shorter than the configured minimum, longer
		 * than 15; each failure raises an information event and leaves the popup open. With a
		 * minimum of 7, "AB12" (length 4) is rejected. After passing, the popup closes, and the
		 * save is skipped when there is no record or the old plate is missing or unchanged.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			RoundPanelButton b = this.getRoundPanelButton(e);
			if (b == null) {
				return;
			}
			if ("cancelModifyPlate".equals(b.getCmd())) {
				if (MainPresenceRecordPanel.this.modifyPlatePop != null) {
					MainPresenceRecordPanel.this.modifyPlatePop.hide();
					MainPresenceRecordPanel.this.modifyPlatePop = null;
				}
			} else if ("okModifyPlate".equals(b.getCmd())) {
				Map<String, Object> data = this.recordData;
				String newPlate = this.getPlate();
				int minLen = ServiceUtil.getServiceContext().getMinPlateCharLength();
				if (newPlate == null || newPlate.length() == 0) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), L.get("enterPlateNumberTip"), 4));
					return;
				}
				if (newPlate.length() < minLen) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), L.get("checkPlateNumber0", String.valueOf(minLen)), 4));
					return;
				}

				if (newPlate.length() > 15) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), L.get("checkPlateNumber1", "15"), 4));
					return;
				}
				if (MainPresenceRecordPanel.this.modifyPlatePop != null) {
					MainPresenceRecordPanel.this.modifyPlatePop.hide();
					MainPresenceRecordPanel.this.modifyPlatePop = null;
				}
				if (data == null || this.recordData.isEmpty()) {
					return;
				}
				final String oldPlate = (String) this.recordData.get("enter_plate");
				final Long recordId = (Long) this.recordData.get("id");
				if (oldPlate == null || oldPlate.length() <= 0 || oldPlate.equals(newPlate)) {
					return;
				}
				// The save runs on the work thread pool; on success reload0 refreshes the table,
				// and on failure the error is logged and an information event is raised.
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					public void run() {
						try {
							ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
							appService.modifyEnterPlate(recordId, oldPlate, newPlate, ServiceUtil.getNow(), null, null);
							MainPresenceRecordPanel.this.reload0();
						} catch (Exception ex) {
							GuiLog.getLog().warn("", ex);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), L.get("modifyPlateNumber") + " " + L.get("exception"), 4));
						}
					}
				});
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			RoundPanelButton b = this.getRoundPanelButton(e);
			if (b != null) {
				b.onMoveOn();
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			RoundPanelButton b = this.getRoundPanelButton(e);
			if (b != null) {
				b.onMoveOut();
			}
		}

		/**
		 * Accepts the button itself or a component up to two levels below it; anything else yields
		 * null and the handlers ignore the event.
		 */
		private RoundPanelButton getRoundPanelButton(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof RoundPanelButton) {
				return (RoundPanelButton) source;
			} else if (source instanceof Component) {
				Component c = (Component) source;
				Component p1 = c.getParent();
				if (p1 != null) {
					if (p1 instanceof RoundPanelButton) {
						return (RoundPanelButton) p1;
					}
					Component p2 = p1.getParent();
					if (p2 != null) {
						if (p2 instanceof RoundPanelButton) {
							return (RoundPanelButton) p2;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Content of the car-type edit popup: a combo box of car types in the first row, the plate
	 * picture in the second, the plate text in the third and Cancel and OK buttons in the fourth,
	 * laid out on the same grid as the plate panel.
	 */
	private class ModifyCarTypePanel extends JPanel implements MouseListener {
		private static final long serialVersionUID = 1L;
		private JComboBox<ComboBoxEntry<String>> carTypeSelect;
		private JLabel paltePicLabel;
		private JLabel plateNumberLabel;
		private volatile Map<String, Object> recordData;

		private void init(Dimension size, Dimension rootSize) {
			this.setPreferredSize(size);
			this.setLayout(new XYLayout());
			this.setBorder(BorderFactory.createLineBorder(Color.decode("#EBEDF0"), 1));
			this.setBackground(Color.decode("#ECF0F5"));
			int fontSize = (int) Math.round(rootSize.getHeight() * 12 / 768);
			Font font = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
			int height = (int) Math.round(rootSize.getHeight() * 30 / 768);
			int marginTop = (int) Math.round(rootSize.getHeight() * 8 / 768);
			int y = (size.height - (height * 4 + marginTop * 3)) / 2;

			Color ckl = Color.decode("#758697");

			JLabel label1 = new JLabel("");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(JLabel.RIGHT);
			label1.setFont(font);
			int x = 0;
			int width = fontSize * 4;
			this.add(label1, new XYConstraints(x, y, width, height));
			x += width;

			this.carTypeSelect = new JComboBox<ComboBoxEntry<String>>();
			this.carTypeSelect.setBackground(Color.WHITE);
			this.carTypeSelect.setFont(font);
			// After a choice the combo's popup list is closed, checked again on a later Swing turn
			// in case it is still visible, and the panel is repainted.
			this.carTypeSelect.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					carTypeSelect.hidePopup();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (carTypeSelect.isPopupVisible()) {
								carTypeSelect.hidePopup();
							}

							repaint();
						}
					});
				}
			});

			int totalWidth = (int) ((size.width - 2 - x) * 0.85);

			this.paltePicLabel = new JLabel();
			this.paltePicLabel.setFont(font);
			this.add(this.carTypeSelect, new XYConstraints(x, y, totalWidth, height));

			x = 0;
			y += marginTop + height;
			label1 = new JLabel("");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(JLabel.RIGHT);
			label1.setFont(font);
			this.add(label1, new XYConstraints(x, y, width, height));
			x += width;

			this.plateNumberLabel = new JLabel();
			this.plateNumberLabel.setFont(font);
			this.add(this.paltePicLabel, new XYConstraints(x, y, totalWidth, height));

			x = 0;
			y += marginTop + height;
			label1 = new JLabel("");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(JLabel.RIGHT);
			label1.setFont(font);
			this.add(label1, new XYConstraints(x, y, width, height));
			x += width;

			int blockborderSize = (int) Math.floor(rootSize.getHeight() * 1 / 800);
			if (blockborderSize <= 0) {
				blockborderSize = 1;
			}
			this.add(this.plateNumberLabel, new XYConstraints(x, y, totalWidth, height));
			x = 0;
			y += marginTop + height;
			int buttonWidth = fontSize * 4;
			int grap = (size.width - buttonWidth * 2 - 2) / 3;
			int arc = (int) Math.round(MainPresenceRecordPanel.this.mainFrame.getRootSize().getHeight() * 14 / 768);
			Color btFontColor = Color.WHITE;
			RoundBorder border = new RoundBorder(this.getBackground(), arc);
			int bh = (int) Math.round(rootSize.getHeight() * 25 / 768);
			Color moveOutBgColor = Color.decode("#eb3774");
			Color moveOnBgColor = Color.decode("#e7175d");
			RoundPanelButton rb1 = new RoundPanelButton(arc, arc);
			rb1.setBorder(border);
			rb1.setCmd("cancelModifyCarType");
			rb1.setBackground(moveOutBgColor);
			rb1.getTextLabel().setFont(font);
			rb1.getTextLabel().setForeground(btFontColor);
			rb1.getTextLabel().setText(L.get("buttonCancel"));
			rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb1.setMoveOutBgColor(moveOutBgColor);
			rb1.setMoveOnBgColor(moveOnBgColor);
			rb1.getTextLabel().addMouseListener(this);

			JPanel p1 = new JPanel();
			p1.setBackground(this.getBackground());
			p1.setLayout(new XYLayout());
			p1.add(rb1, new XYConstraints(1, 1, buttonWidth, bh));
			x = grap;
			this.add(p1, new XYConstraints(x, y + height - bh, buttonWidth + 2, bh + 2));
			x += grap + buttonWidth + 2;

			moveOutBgColor = Color.decode("#38a0f4");
			moveOnBgColor = Color.decode("#1690f3");
			rb1 = new RoundPanelButton(arc, arc);
			rb1.setBorder(border);
			rb1.setCmd("okModifyCarType");
			rb1.setBackground(moveOutBgColor);
			rb1.getTextLabel().setFont(font);
			rb1.getTextLabel().setForeground(btFontColor);
			rb1.getTextLabel().setText(L.get("buttonOk"));
			rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb1.setMoveOutBgColor(moveOutBgColor);
			rb1.setMoveOnBgColor(moveOnBgColor);
			rb1.getTextLabel().addMouseListener(this);

			p1 = new JPanel();
			p1.setBackground(this.getBackground());
			p1.setLayout(new XYLayout());
			p1.add(rb1, new XYConstraints(1, 1, buttonWidth, bh));
			this.add(p1, new XYConstraints(x, y + height - bh, buttonWidth + 2, bh + 2));

		}

		/**
		 * Rebuilds the combo from the cached car-type map in its iteration order, then appends a
		 * "please select" entry with an empty key. The record's type is preselected, or the last
		 * entry when it is not found: types [A, B, C] with record B select index 1, and record Z
		 * selects index 3. Focus moves to the combo on a later Swing turn.
		 */
		private void setRecordData(Map<String, Object> recordData) {
			this.recordData = recordData;
			this.carTypeSelect.removeAllItems();
			String selected = recordData == null ? null : (String) recordData.get("enter_car_type_no");
			if (selected == null) {
				selected = "";
			}
			int selectedIndex = -1;
			Vector<ComboBoxEntry<String>> carTypeList = new Vector<ComboBoxEntry<String>>();
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null) {
				int index = 0;
				for (CarparkCarType t : carTypeMap.values()) {
					carTypeList.add(new ComboBoxEntry<String>(t.getCar_type_no(), t.getCar_type_name()));
					if (t.getCar_type_no().equals(selected)) {
						selectedIndex = index;
					}
					index++;
				}
			}
			carTypeList.add(new ComboBoxEntry<String>("", L.get("pleaseSelect", " ")));

			if (selectedIndex == -1) {
				selectedIndex = carTypeList.size() - 1;
			}
			for (ComboBoxEntry<String> c1 : carTypeList) {
				this.carTypeSelect.addItem(c1);
			}

			this.carTypeSelect.setSelectedIndex(selectedIndex);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					carTypeSelect.requestFocus();
				}
			});
		}

		/**
		 * Cancel just closes the popup. OK reads the selected key and closes the popup first; an
		 * empty key (the "please select" entry), missing data or id, or an unchanged type saves
		 * nothing. Otherwise the change is saved on the work thread pool under the current user,
		 * falling back to the "admin" code and the super-admin role name when no user is logged
		 * in, then the table is reloaded.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			RoundPanelButton b = this.getRoundPanelButton(e);
			if (b == null) {
				return;
			}
			if ("cancelModifyCarType".equals(b.getCmd())) {
				if (MainPresenceRecordPanel.this.modifyPlatePop != null) {
					MainPresenceRecordPanel.this.modifyPlatePop.hide();
					MainPresenceRecordPanel.this.modifyPlatePop = null;
				}
			} else if ("okModifyCarType".equals(b.getCmd())) {
				Map<String, Object> data = this.recordData;
				String newCarTypeNo = ((ComboBoxEntry<String>) this.carTypeSelect.getSelectedItem()).getKey();

				if (MainPresenceRecordPanel.this.modifyPlatePop != null) {
					MainPresenceRecordPanel.this.modifyPlatePop.hide();
					MainPresenceRecordPanel.this.modifyPlatePop = null;
				}
				if (data == null || newCarTypeNo == null || newCarTypeNo.length() <= 0) {
					return;
				}
				final String oldCarTypeNo = (String) data.get("enter_car_type_no");
				final Long recordId = (Long) this.recordData.get("id");
				if (recordId == null || newCarTypeNo.equals(oldCarTypeNo)) {
					return;
				}
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					public void run() {
						try {
							ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
							UserSession userSession = appService.getUserSession();
							String modifyUserCode;
							String modifyUserName;
							if (userSession == null || userSession.getUser() == null) {
								modifyUserCode = "admin";
								modifyUserName = L.get("roleSuperAdmin");
							} else {
								modifyUserCode = userSession.getUser().getUser_code();
								modifyUserName = userSession.getUser().getUser_name();
							}
							Date modifyDate = ServiceUtil.getNow();
							RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
							recordSaveService.modifyPresenceCarType(recordId, oldCarTypeNo, newCarTypeNo, modifyUserCode, modifyUserName, modifyDate, true);
							MainPresenceRecordPanel.this.reload0();
						} catch (Exception ex) {
							GuiLog.getLog().warn("", ex);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), L.get("modifyPlateNumber") + " " + L.get("exception"), 4));
						}
					}
				});
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			RoundPanelButton b = this.getRoundPanelButton(e);
			if (b != null) {
				b.onMoveOn();
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			RoundPanelButton b = this.getRoundPanelButton(e);
			if (b != null) {
				b.onMoveOut();
			}
		}

		private RoundPanelButton getRoundPanelButton(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof RoundPanelButton) {
				return (RoundPanelButton) source;
			} else if (source instanceof Component) {
				Component c = (Component) source;
				Component p1 = c.getParent();
				if (p1 != null) {
					if (p1 instanceof RoundPanelButton) {
						return (RoundPanelButton) p1;
					}
					Component p2 = p1.getParent();
					if (p2 != null) {
						if (p2 instanceof RoundPanelButton) {
							return (RoundPanelButton) p2;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Dispatches clicks by source while the panel is selected: the search icon queries page 1, and
	 * table cells act on their cmd. Both edit popups are centred over this panel in screen
	 * coordinates and shown on a later Swing turn; the plate input then takes focus.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (!this.canPaint) {
			return;
		}
		Object source = e.getSource();
		if (source instanceof SearchIconLabel) {
			this.gotoPage(1);
		} else if (source instanceof CellLabel) {
			CellLabel cell = (CellLabel) source;
			// Any edit popup is closed first; the exit menu opens at the click point relative to
			// the clicked cell.
			if ("exitPass".equals(cell.cmd)) {
				if (this.modifyPlatePop != null) {
					this.modifyPlatePop.hide();
					this.modifyPlatePop = null;
				}
				this.doExitPass(cell, e.getX(), e.getY());
			} else if ("modifyPlate".equals(cell.cmd)) {
				// The deploy-type check is repeated here, so editing stays disabled even if a
				// listener is attached to the cell.
				if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
					return;
				}
				Map<String, Object> row = cell.dataMap;
				if (row == null) {
					return;
				}
				String pate1 = (String) row.get("enter_plate");
				if (pate1 == null || pate1.length() == 0) {
					return;
				}
				Image plateImage = (Image) row.get("plateImage");
				// The panel is prefilled from the clicked row before being shown; OK later reads
				// the row back from recordData.
				this.modifyPlatePanel.inputPanel.setText(pate1);
				this.modifyPlatePanel.plateNumberLabel.setText(pate1 + " " + L.get("updateTo"));
				if (plateImage != null) {
					this.modifyPlatePanel.paltePicLabel.setText(null);
					this.modifyPlatePanel.paltePicLabel.setIcon(new ImageIcon(plateImage));
				} else {
					this.modifyPlatePanel.paltePicLabel.setText(L.get("labelNoPic"));
					this.modifyPlatePanel.paltePicLabel.setIcon(null);
				}
				this.modifyPlatePanel.recordData = row;
				// Any earlier popup is hidden first so that only one edit panel is ever open.
				if (this.modifyPlatePop != null) {
					this.modifyPlatePop.hide();
					this.modifyPlatePop = null;
				}
				int w = this.modifyPlatePanel.getPreferredSize().width;
				int h = this.modifyPlatePanel.getPreferredSize().height;
				// Centring example: a panel 800 px wide and a popup 300 px wide give an offset of
				// (800 - 300) / 2 = 250, to which the panel's screen x is added.
				int x = (this.getWidth() - w) / 2;
				int y = (this.getHeight() - h) / 2;
				Point p = this.getLocationOnScreen();
				x += p.x;
				y += p.y;
				this.modifyPlatePop = PopupFactory.getSharedInstance().getPopup(this.mainFrame, this.modifyPlatePanel, x, y);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						MainPresenceRecordPanel.this.modifyPlatePop.show();
						MainPresenceRecordPanel.this.modifyPlatePanel.inputPanel.requestFocus();
					}
				});
			} else if ("modifyCartype".equals(cell.cmd)) {
				if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
					return;
				}
				Map<String, Object> row = cell.dataMap;
				if (row == null) {
					return;
				}
				String enter_car_type_no = (String) row.get("enter_car_type_no");
				// Car-type editing needs the row to carry an existing car type number.
				if (enter_car_type_no == null || enter_car_type_no.length() == 0) {
					return;
				}
				this.modifyCarTypePanel.setRecordData(row);
				String pate1 = (String) row.get("enter_plate");
				Image plateImage = (Image) row.get("plateImage");
				this.modifyCarTypePanel.plateNumberLabel.setText(pate1);
				if (plateImage != null) {
					this.modifyCarTypePanel.paltePicLabel.setText(null);
					this.modifyCarTypePanel.paltePicLabel.setIcon(new ImageIcon(plateImage));
				} else {
					this.modifyCarTypePanel.paltePicLabel.setText(L.get("labelNoPic"));
					this.modifyCarTypePanel.paltePicLabel.setIcon(null);
				}
				if (this.modifyPlatePop != null) {
					this.modifyPlatePop.hide();
					this.modifyPlatePop = null;
				}
				int w = this.modifyCarTypePanel.getPreferredSize().width;
				int h = this.modifyCarTypePanel.getPreferredSize().height;
				int x = (this.getWidth() - w) / 2;
				int y = (this.getHeight() - h) / 2;
				Point p = this.getLocationOnScreen();
				x += p.x;
				y += p.y;
				this.modifyPlatePop = PopupFactory.getSharedInstance().getPopup(this.mainFrame, this.modifyCarTypePanel, x, y);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						MainPresenceRecordPanel.this.modifyPlatePop.show();
					}
				});
			}

		}
	}

	/**
	 * Closes any open edit popup when the main window is disposed, so it does not stay on screen
	 * by itself.
	 */
	public void onMainWindowDispose() {
		if (this.modifyPlatePop != null) {
			this.modifyPlatePop.hide();
			this.modifyPlatePop = null;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	/**
	 * Ignored while hidden; a non-title exit menu item triggers doPassExit with the channel and
	 * plate stored on the item when the menu was built.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!this.canPaint) {
			return;
		}

		Object source = e.getSource();
		if (source instanceof SelectChannelMenuItem) {
			SelectChannelMenuItem item = (SelectChannelMenuItem) source;
			if (!item.isTitle) {
				this.doPassExit(item.channelNo, item.plateNumber);
			}
		} else {
			String cmd = e.getActionCommand();
			if ("plate_right".equals(cmd)) {
				if (this.modifyPlatePop != null) {
				}
			} else if ("plate_left".equals(cmd)) {
				if (this.modifyPlatePop != null) {
				}
			}
		}
	}
}
