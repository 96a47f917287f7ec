/*
 * Abstract search tab built once by init with XYLayout: a search row of time range, plate, channel
 * and search button, a paged JTable in a scroll pane, and a pagination panel at the bottom, all
 * sized from mainSize against 1280x768 or 1024-wide reference values. Subclasses give the table,
 * columns, fixed conditions and detail dialog through the abstract hooks. Each search goes through
 * gotoPage, which only works while the tab is selected: it builds a SearchParam on the event
 * thread, uses the disabled search button as the busy flag, queries and loads plate pictures on
 * the work thread pool, then swaps in a new table model on the event thread. Date fields open
 * DateTimePicker popups, and a double-click on a row opens one detail dialog per record id.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.DateTimePicker;
import com.brasavo.carpark.gui.DialogDisponseListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * 记录查询标签页的公共部分：时间段、车牌、通道条件，分页表格和双击打开详情，
 * 与 PresenceRecordSearchTabPane 同样的布局和检索方式。子类给出表、列和条件。
 */
abstract class RecordSearchTabPane extends JPanel implements MainTabPane,MouseListener,ActionListener,GotoPageHandler{

	private static final long serialVersionUID = 2270541380761953457L;

	private JTextField date1Field;
	
	private JTextField date2Field;
	
	private JTextField plateField;
	
	private JComboBox<ComboBoxEntry<String>> channelSelect;
	
	private JButton searchButton;
	
	private JTable eqTable;
	
	private PaginationPanel pagePanel;
	
	/**
	 * Static, so every record tab asks for pages of 10 rows.
	 */
	private static int recordPageSize = 10;
	
	/**
	 * Set in init; it is both the picture column's cell size and the size pictures are scaled to.
	 */
	private Dimension platePicSize;
	
	/**
	 * One pattern is shared by the date fields, the pickers and the parsing in getSearchParam, so
	 * picked text always parses back.
	 */
	private String queryDateFormat = "yy/MM/dd HH:mm:ss";
	
	/**
	 * Makes only the first doSelect load page 1; later selections keep the earlier results.
	 */
	private volatile boolean loadFirst=false;
	
	/**
	 * While false, gotoPage and mouseClicked do nothing, so clicks and searches on a hidden tab
	 * are ignored.
	 */
	private volatile boolean selected = false;
	
	/**
	 * Time of the last table click, compared with the next click to detect a double-click.
	 */
	private volatile long tableRowDbClickMills;
	
	private DateTimePicker datePicker1;
	
	private DateTimePicker datePicker2;
	
	/**
	 * Record id to open detail dialog; entries are removed by each dialog's dispose listener.
	 */
	private ConcurrentHashMap<Object,JDialog> detailDialogMap = new ConcurrentHashMap<>();
	
	/**
	 * Reference size for scaling; set in init and read later by getDetailDialogSize and the
	 * subclasses' detail dialogs.
	 */
	protected Dimension mainSize;
	
	/** 查询的记录DTO */
	protected abstract Class<?> getRecordClass();
	
	/** 时间条件和排序的列 */
	protected abstract String getTimeColumn();
	
	/** 车牌条件的列 */
	protected abstract String getPlateColumn();
	
	/** 通道条件的列 */
	protected abstract String getChannelColumn();
	
	/** 车牌图片的列，null时表格没有图片列 */
	protected abstract String getPicColumn();
	
	/** 时间条件的标题 */
	protected abstract String getTimeLabel();
	
	/** 通道下拉只列入口(true)或出口(false)通道，null列所有通道 */
	protected abstract Boolean isEnterChannel();
	
	/** 本页固定的查询条件 */
	protected abstract void addConditions(SearchParam p);
	
	/** 图片列之后各列的标题 */
	protected abstract String[] getTitles();
	
	/** 图片列之后第col列(从0起)的显示值 */
	protected abstract Object getCellValue(Map<String,Object> row, int col);
	
	/** 双击打开的详情窗口，没有详情时返回null */
	protected abstract MacDialog createDetailDialog(Map<String,Object> record);
	
	@Override
	public void init(final Dimension size,final Dimension mainSize) {
		this.mainSize = mainSize;
		this.setLayout(new XYLayout());
		final Color cl = Color.decode("#222222");
		// Example: a 768-high main size gives 13; 1080 gives round(18.28) = 18.
		int fontSize = (int)Math.round(mainSize.getHeight() * 13/768.0d);
		final Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		
		final int searchTWidth = (int)Math.round(mainSize.getWidth() * 70/1280.0d);
		final int searchHeight = (int)Math.round(mainSize.getHeight() * 28/768.0d);
		final int searchMarginTop = (int)Math.round(mainSize.getHeight() * 15/768.0d);
		final int grap = (int)Math.round(mainSize.getWidth()*30/1280.0d);
		final int searchButtonWidth = 5*fontSize;
		// Scaled against a 1024 width, unlike the other widths that use 1280.
		final int dateWidth = (int)Math.round(mainSize.getWidth() * 130d/1024.0d);
		final int label2Weidht = (int)Math.round(mainSize.getWidth()*25/1280.0d);
		
		// Splits the width left over into the plate field and the channel drop-down. With size and
		// main width 1280 and height 768: date fields 163, labels 70, gaps 30, "至" 25, button 65,
		// so each field gets (1280 - 716) / 2 = 282 and the row fills 1280.
		int avgtxtwidth = (size.width - 2*dateWidth - label2Weidht - 3*searchTWidth - 3*grap - searchButtonWidth)/2;
		
		int x = 0;	int y = searchMarginTop;int w = searchTWidth; int h = searchHeight;
		
		JLabel lable = new JLabel(getTimeLabel());
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		x += w;
		w = dateWidth;
		date1Field = new JTextField();
		date1Field.setFont(font);
		// Not editable: dates only come from the pickers, which the mouse listener opens.
		date1Field.setEditable(false);
		date1Field.addMouseListener(this);
		this.add(date1Field,new XYConstraints(x, y, w, h));
		x += w;
		w = label2Weidht;
		JLabel labl2 = new JLabel("至");
		labl2.setHorizontalAlignment(SwingConstants.CENTER);
		labl2.setFont(font);
		labl2.setForeground(cl);
		this.add(labl2,new XYConstraints(x, y, w, h));
		x += w;
		w = dateWidth;
		date2Field = new JTextField();
		date2Field.setFont(font);
		date2Field.setEditable(false);
		date2Field.addMouseListener(this);
		this.add(date2Field,new XYConstraints(x, y, w, h));
		
		x += w + grap;
		w = searchTWidth;
		lable = new JLabel("车牌号码");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		x += w;
		w = avgtxtwidth;
		plateField = new JTextField();
		plateField.setFont(font);
		this.add(plateField,new XYConstraints(x, y, w, h));
		
		x += w + grap;
		w = searchTWidth;
		lable = new JLabel("通道");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		
		Boolean enter = isEnterChannel();
		Vector<ComboBoxEntry<String>> channelList = new Vector<>();
		// The empty key means all channels; getSearchParam adds no channel condition for it.
		channelList.add(new ComboBoxEntry<String>("", "所有通道"));
		Map<String,ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		Map<String,CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		if( channelMap != null && !channelMap.isEmpty()) {
			for(CarparkChannel ch : channelMap.values()) {
				// With a direction set, a channel stays only if its ChannelArea has an area for
				// that direction; if the area map is null, only "所有通道" remains.
				if( enter != null ) {
					ChannelArea cha = channalAreaMap == null ? null : channalAreaMap.get(ch.getChannel_no());
					List<?> areas = cha == null ? null : (enter ? cha.getEnterAreas() : cha.getExitAreas());
					if( areas == null || areas.isEmpty()) {
						continue;
					}
				}
				channelList.add(new ComboBoxEntry<String>(ch.getChannel_no(), ch.getChannel_name()));
			}
		}
		channelSelect = new JComboBox<>(channelList);
		channelSelect.setBackground(Color.WHITE);
		channelSelect.setFont(font);
		// Choosing a channel searches at once, through actionPerformed to page 1.
		channelSelect.addActionListener(this);
		x += w;
		w = avgtxtwidth;
		this.add(channelSelect,new XYConstraints(x, y, w, h));
		
		searchButton = new JButton("查询");
		searchButton.addActionListener(this);
		searchButton.setFont(font);
		searchButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		x += w + grap;
		w = searchButtonWidth;
		this.add(searchButton,new XYConstraints(x, y, w, h));
		
		//分页控制
		pagePanel = new PaginationPanel();
		pagePanel.setGotoPageHandler(this);
		pagePanel.setBackground(this.getBackground());
		int pagePanelHeight = (int)Math.round(mainSize.getHeight()*28/768.0d);
		int apagePanelWidth = (int)Math.round(mainSize.getHeight()*38/768.0d);
		int apagePanelMarButtom = (int)Math.round(mainSize.getHeight()*7/768.0d);
		// The pagination panel is anchored to the bottom; the data panel takes the height between
		// the search row and it.
		int pagePanelY = size.height - pagePanelHeight - apagePanelMarButtom;
		this.add(pagePanel,new XYConstraints(0, pagePanelY, size.width, pagePanelHeight));
		pagePanel.setInitPagePanelWidth(apagePanelWidth);
		pagePanel.init(new Dimension(size.width, pagePanelHeight), mainSize,7);
		
		//数据区域
		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.setBackground(this.getBackground());
		int dataMarginTop = (int)Math.round(mainSize.getHeight() * 15/768.0d);
		int dataMarginBottom = (int)Math.round(mainSize.getHeight() * 8/768.0d);
		int dataPanelY = y + h + dataMarginTop;
		// Example with size height 600 and main height 768: pagination at y 565, data panel from y
		// 58 with height 565 - 8 - 58 = 499.
		this.add(dataPanel,new XYConstraints(0, dataPanelY, size.width, pagePanelY - dataMarginBottom - dataPanelY));
		
		int picWidth = (int)Math.round(mainSize.getWidth()*80d/1024.0d);
		int rowHeight = (int)Math.round(mainSize.getHeight()*34d/768.0d);
		platePicSize = new Dimension(picWidth, rowHeight);
		
		eqTable = new JTable();
		eqTable.setRowHeight(rowHeight);
		eqTable.setShowGrid(true);
		eqTable.setBackground(dataPanel.getBackground());
		eqTable.setGridColor(Color.decode("#D4D8DC"));
		int cellFontSize = (int)Math.round(mainSize.getHeight() * 12/768.0d);
		eqTable.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, cellFontSize));
		eqTable.getTableHeader().setFont(font);
		// Sets an empty model first, so the headers show before any query.
		setTableModel(null);
		eqTable.addMouseListener(this);
		
		JScrollPane resultTablePanel = new JScrollPane(eqTable);
		resultTablePanel.setBackground(dataPanel.getBackground());
		resultTablePanel.getViewport().setBackground(Color.decode("#F5F8FD"));
		dataPanel.add(resultTablePanel, BorderLayout.CENTER);
	}
	
	private void setTableModel(List<Map<String,Object>> recordList) {
		// A new model rebuilds the column model, so the picture column's width and renderer must
		// be set again after every swap.
		eqTable.setModel(new SetTableModel(recordList));
		if( getPicColumn() != null ) {
			eqTable.getColumnModel().getColumn(0).setPreferredWidth(platePicSize.width);
			eqTable.getColumnModel().getColumn(0).setCellRenderer(new JLabelCellRender());
		}
	}
	
	private static class JLabelCellRender extends JLabel implements TableCellRenderer{

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) { 
			// Returns the JLabel that getValueAt built; it is installed only on the picture
			// column, where values are JLabels.
			return (JLabel)value;
		} 
	}
	
	private class SetTableModel extends AbstractTableModel{

		private static final long serialVersionUID = 1L;
		
		/**
		 * picCols, 0 or 1, shifts the subclass columns right; it and the titles are read from the
		 * hooks when each model is made.
		 */
		private final int picCols = getPicColumn() == null ? 0 : 1;
		
		private final String[] titleHeaders = getTitles();
		
		private List<Map<String,Object>> dataList;
		
		private SetTableModel(List<Map<String,Object>> dataList) {
			this.dataList = dataList;
		}
		
		@Override
		public String getColumnName(int column) {
			// With a picture column, table column 1 maps to subclass column 0, and so on.
			if( column < picCols ) {
				return "车牌图片";
			}
			return titleHeaders[column - picCols];
		}
		
		@Override
		public int getColumnCount() {
			return titleHeaders.length + picCols;
		}

		@Override
		public int getRowCount() {
			return this.dataList == null ? 0:this.dataList.size();
		}

		@Override
		public Object getValueAt(final int rowIndex, final int col) {
			// A row index beyond the list shows an empty cell instead of failing.
			if( dataList == null || rowIndex >= dataList.size() ) {
				return "";
			}
			Map<String,Object> row = dataList.get(rowIndex);
			if( col < picCols ) {//图片展示
				JLabel label = new JLabel();
				// plateImage is put into the row by the worker in gotoPage; with no picture or a
				// failed load, the text below is shown instead.
				Image image = (Image)row.get("plateImage");
				label.setHorizontalAlignment(SwingConstants.CENTER);
				if( image == null ) {
					label.setText("无车牌图片");
					label.setFont(eqTable.getFont());
				}else {
					label.setIcon(new ImageIcon(image));
				}
				return label;
			}
			Object v = getCellValue(row, col - picCols);
			// null values from the subclass show as empty text.
			return v == null ? "" : v;
		}
	}
	
	/**
	 * 规范输入的车牌: 去空格、转大写，I 换成 1
	 */
	public String getPlate() {
		final String x = plateField.getText();
		String v2 = x == null ? "" : x.trim();
		v2 = v2.toUpperCase();
		// Also removes full-width spaces. Example: " ab i2 " becomes "AB12". replaceAll takes
		// regexes, but these literals hold no special characters.
		v2 = v2.replaceAll("　", "");
		v2 = v2.replaceAll(" ", "");
		v2 = v2.replaceAll("I", "1");
		// Writes the cleaned text back, so the field shows exactly what is searched.
		if( !v2.equals(x) ) {
			plateField.setText(v2);
		}
		return v2;
	}
	
	public SearchParam getSearchParam() {
		final CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The table name comes from the subclass's DTO class through CommonDaoService.
		SearchParam p = new SearchParam(commonDaoService.getTableName(getRecordClass()));
		SimpleDateFormat df = new SimpleDateFormat(this.queryDateFormat);
		String beginDate = date1Field.getText();
		if( beginDate != null && beginDate.length() > 0  ) {
			try {
				// Text that does not parse is ignored, so that side of the range is left open
				// instead of failing the search.
				p.addGTE(getTimeColumn(), df.parse(beginDate));
			}catch(Exception e) {}
		}
		String endDate = date2Field.getText();
		if( endDate != null && endDate.length() > 0  ) {
			try {
				p.addLTE(getTimeColumn(), df.parse(endDate));
			}catch(Exception e) {}
		}
		String plate = getPlate();
		if( plate != null && plate.length() > 0 ) {
			// The plate is matched with like, so part of a plate is enough to match.
			p.addLike(getPlateColumn(), plate);
		}
		ComboBoxEntry<?> box = (ComboBoxEntry<?>)channelSelect.getSelectedItem();
		if( box != null ) {
			String v  = (String)box.getKey();
			if( v != null && v.length() > 0 ) {
				p.addEQ(getChannelColumn(), v);
			}
		}
		// Subclass conditions are added after the user's and apply to every search of this tab.
		addConditions(p);
		// Newest first by the same column the time range filters on.
		p.setOrerbySql(getTimeColumn() + " DESC");
		return p;
	}
	
	private void hidePickers() {
		if( datePicker1 != null && datePicker1.isShow() ) {
			datePicker1.hidePanel();
		}
		if( datePicker2 != null && datePicker2.isShow() ) {
			datePicker2.hidePanel();
		}
	}

	@Override
	public void doDiselct() {
		this.selected = false;
		// Leaving the tab also hides its pickers and disposes its open detail dialogs.
		onWidnowDispose();
	}

	@Override
	public void doSelect() {
		this.selected = true;
		if( !this.loadFirst ) {
			this.loadFirst=true;
			// A recordsCount of -1 asks gotoPage to have the total counted.
			gotoPage(1, recordPageSize, -1, 0, 0);
		}
	}

	@Override
	public void onWidnowDispose() {
		hidePickers();
		// Disposing a dialog runs its listener, which removes it from this map;
		// ConcurrentHashMap's iterator tolerates that removal during the loop.
		for(JDialog dialog : this.detailDialogMap.values()) {
			if( dialog != null && dialog.isVisible() ) {
				dialog.dispose();
			}
		}
	}

	@Override
	public Component getTabComponent() {
		return this;
	}

	@Override
	public Icon getTabIcon() {
		return null;
	}
	
	private DateTimePicker createPicker(final JTextField field) {
		// One clearable picker per date field: onPicking copies each change into the field live,
		// and clear or confirm reloads page 1.
		return DateTimePicker.createDateTimePicker(null, queryDateFormat, new DateTimePicker.DateTimePickerCallback() {
			@Override
			public void onPicking(String dateTime) {
				field.setText(dateTime);
			}
			@Override
			public void onPickClear() {
				field.setText("");
				gotoPage(1, recordPageSize, -1, 0,0);
			}
			@Override
			public void doPick(String dateTime) {
				field.setText(dateTime);
				gotoPage(1, recordPageSize, -1, 0,0);
			}
		},true);
	}
	
	private void showPicker(DateTimePicker picker, DateTimePicker other, JTextField field, boolean dayEnd) {
		// Only one picker is open at a time; clicking the field of an open picker closes it.
		if( other != null && other.isShow() ) {
			other.hidePanel();
		}
		if( picker.isShow() ) {
			picker.hidePanel();
			return;
		}
		String t = field.getText();
		if( t == null || t.length() == 0 ) {
			// 开始默认今天 00:00:00，结束默认今天 23:59:59
			Calendar cl = Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			cl.set(Calendar.HOUR_OF_DAY, dayEnd ? 23 : 0);
			cl.set(Calendar.MINUTE, dayEnd ? 59 : 0);
			cl.set(Calendar.SECOND, dayEnd ? 59 : 0);
			// Formats the default with the picker's own format, so setDateTime parses it back
			// exactly.
			t = picker.getFormat().format(cl.getTime());
		}
		picker.setDateTime(t);
		picker.showPicker(field);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if( !this.selected ) {
			return;
		}
		Object source = e.getSource();
		if( source == date1Field ) {
			if( datePicker1 == null ) {
				datePicker1 = createPicker(date1Field);
			}
			showPicker(datePicker1, datePicker2, date1Field, false);
		}else if( source == date2Field ) {
			if( datePicker2 == null ) {
				datePicker2 = createPicker(date2Field);
			}
			showPicker(datePicker2, datePicker1, date2Field, true);
		}else if( source == eqTable ) {
			long currentTime = ServiceUtil.getServiceContext().currentTimeMillis();
			// Two clicks within 350 ms on the service context clock count as a double-click; a
			// third quick click pairs with the second.
			boolean dbClick = (currentTime - this.tableRowDbClickMills) <= 350L;  
			this.tableRowDbClickMills = currentTime;
			int rowIndex = this.eqTable.getSelectedRow();
			if( !dbClick || rowIndex < 0 ) {
				return;
			}
			SetTableModel dataModel = (SetTableModel)eqTable.getModel();
			// Guards against a selection that does not match the current model's rows, for example
			// right after a model swap.
			if( dataModel.dataList == null || rowIndex >= dataModel.dataList.size() ) {
				return;
			}
			Map<String,Object> recordMap = dataModel.dataList.get(rowIndex);
			final Object id = recordMap == null ? null : recordMap.get("id");
			if( id == null ) {
				return;
			}
			// One dialog per record id: a second double-click brings the existing dialog to the
			// front.
			JDialog d = this.detailDialogMap.get(id);
			if( d != null ) {
				d.toFront();
				return;
			}
			MacDialog dialog = createDetailDialog(recordMap);
			if( dialog != null ) {
				// When a dialog closes, its entry is removed, and focus goes to another open
				// detail dialog if there is one, otherwise back to this tab.
				dialog.addDialogDisponseListener(new DialogDisponseListener() {
					@Override
					public void onDispose(JDialog dialog) {
						detailDialogMap.remove(id);
						JDialog dialog1 = ServiceUtil.getFirstElement(detailDialogMap.values());
						if( dialog1 != null ) {
							dialog1.toFront();
							dialog1.requestFocus();
						}else {
							requestFocusInWindow();
						}
					}
				});
				this.detailDialogMap.put(id, dialog);
			}
		}
	}
	
	/** 表格中的时间显示 */
	protected static String formatTime(Object date) {
		// Anything that is not a Date, like null, shows as empty; a new format is made on each
		// call.
		return date instanceof java.util.Date ? new SimpleDateFormat("yy年MM月dd日 HH:mm:ss").format((java.util.Date)date) : "";
	}
	
	/** 两个值以"/"相连，空值显示为空 */
	protected static String join(Object v1, Object v2) {
		// Example: null and 5 give "/5"; two nulls give "/".
		return (v1 == null ? "" : v1.toString()) + "/" + (v2 == null ? "" : v2.toString());
	}
	
	/** 详情窗口的大小，与在场记录的详情一样 */
	protected Dimension getDetailDialogSize() {
		// Main sizes up to 1280 wide use 750/1280 of the width, wider ones 650/1280: 1280x768
		// gives 750x450, and 1920x1080 gives 975x633.
		int dialogWidth = (int)Math.round(mainSize.getWidth()*(mainSize.width <= 1280 ? 750 : 650)/1280d);
		return new Dimension(dialogWidth, (int)Math.round(mainSize.getHeight()*450/768d));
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

	@Override
	public void actionPerformed(ActionEvent e) {
		// Shared by the search button and the channel drop-down; both start again at page 1.
		gotoPage(1, recordPageSize, -1, 0,0);
	}
	
	@Override
	public void gotoPage(final int goPage,final int pageSize,final int recordsCount,final int currentPage,final int totalPages) {
		if( !this.selected ) {
			return;
		}
		hidePickers();
		
		final Pagination pagination = new Pagination();
		// A negative count means the total is unknown and must be counted; otherwise the known
		// total is reused when paging.
		pagination.setNeedQueryCount(recordsCount < 0);
		pagination.setPageSize(pageSize);
		pagination.setGotoPage(goPage);  
		if( recordsCount >= 0 ) {
			pagination.setRecordsCount(recordsCount);
		}
		
		// Built on the event thread before the busy check, because it reads the fields and may
		// rewrite the plate field.
		final SearchParam p = getSearchParam();
		// A disabled search button means a query is already running, so this request is dropped.
		if( !searchButton.isEnabled() ) {
			return;
		}
		searchButton.setEnabled(false);
		setCursor(new Cursor(Cursor.WAIT_CURSOR)); 
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					final CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					// The same pagination object is read back on the event thread for the counts
					// shown in the pagination panel.
					final List<Map<String,Object>> recordList = commonDaoService.selectList(p, pagination);
					String picColumn = getPicColumn();
					if( picColumn != null && recordList != null && !recordList.isEmpty() ){
						ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						for(Map<String,Object> pmap : recordList) {
							String pic = (String)pmap.get(picColumn);
							if( pic != null && pic.length() > 0 ) {
								try {
									// Pictures are loaded and scaled here, off the event thread; a
									// failure only leaves that row without a picture.
									BufferedImage image1 = appService.loadLocalPic(pic);
									if( image1 != null ) {
										pmap.put("plateImage", SwingUtil.resizeImage(image1, platePicSize.width, platePicSize.height));
									}	
								}catch(Throwable ex) {
								}
							}
						}
					}
					
					// The table and pagination are updated on the event thread; finally re-enables
					// the button even if that update throws.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								setTableModel(recordList);
								pagePanel.setPagination(pagination, "总记录数:" + pagination.getRecordsCount() + "，每页显示:" + pagination.getPageSize() + "，当前/总页:"
										+ pagination.getCurrentPage() + "/" + pagination.getTotalPages());
							}finally {
								searchButton.setEnabled(true); 
								setCursor(new Cursor(Cursor.DEFAULT_CURSOR));  
							}
						}
					});
				}catch(Throwable ex) {
					// On a query failure the old rows stay, the button and cursor are restored,
					// and the error is logged.
					searchButton.setEnabled(true); 
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); 
					GuiLog.getLog().warn("", ex);
				}
			}
		});
	}

	@Override
	public void onPressEnter() {
		// Enter searches from page 1 with a fresh count, like the search button.
		gotoPage(1, recordPageSize, -1, 0,0);
	}
	
}
