/*
 * A Swing tab that searches presence records (vehicles currently parked) and shows them in a paged
 * table with a plate thumbnail column. init builds a two-row filter bar, a JTable and a
 * PaginationPanel sized from mainSize. Every filter change, date pick, Enter press or page change
 * funnels into gotoPage. gotoPage turns the form into a SearchParam through getSearchParam and
 * queries on the work thread pool, where it also loads and resizes plate pictures, then swaps in a
 * new SetTableModel on the event thread. The selected flag gates all of this: queries and clicks
 * are ignored until doSelect runs, and the first selection triggers the initial load.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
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
import com.brasavo.framework.JavaBeanMap;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
 * 在场车辆查询
 */
public class PresenceRecordSearchTabPane extends JPanel implements MainTabPane,MouseListener,ActionListener,GotoPageHandler{

	private static final long serialVersionUID = -6627533288536980472L;

	private JTextField date1Field;
	
	private JTextField date2Field;
	
	private JTextField plateField;
	
	private JComboBox<ComboBoxEntry<String>> arrSelect;
	
	private JTextField attrTextField;
	
	private JComboBox<ComboBoxEntry<String>> areaSelect;
	
	private JComboBox<ComboBoxEntry<String>> enterChannelSelect;
	
	private JComboBox<ComboBoxEntry<String>> passportTypeSelect;
	
	private JComboBox<ComboBoxEntry<String>> carTypeSelect;
	
	private JButton searchButton;
	
	private JTable eqTable;
	
	private JScrollPane resultTablePanel;
	
	private PaginationPanel pagePanel;
	
	/**
	 * Rows per page for every query this tab issues. It is static, so all instances share it.
	 */
	private static int recordPageSize = 10;
	
	/**
	 * Thumbnail size for column 0, computed in init and read by the worker thread in gotoPage when
	 * resizing plate pictures, so init must run before any query.
	 */
	private Dimension platePicSize;
	
	/**
	 * Shared by the date pickers, which write text in this pattern, and by getSearchParam, which
	 * parses it back; both sides must keep the same pattern or the date bounds are silently
	 * dropped.
	 */
	private String queryDateFormat = "yy/MM/dd HH:mm:ss";
	
	//是否加载了一次数据
	private volatile boolean loadFirst=false;
	
	/**
	 * True only between doSelect and doDiselct; gotoPage and mouseClicked return early while it is
	 * false.
	 */
	private volatile boolean selected = false;
	
	//上次点击表格的时间,用于判断双击
	private volatile long tableRowDbClickMills;
	
	private DateTimePicker datePicker1;
	
	private DateTimePicker datePicker2;
	
	/**
	 * Open detail dialogs keyed by record id, so a second double-click on the same record brings
	 * its dialog forward instead of opening another. Entries are removed by each dialog's dispose
	 * listener.
	 */
	private ConcurrentHashMap<Object,JDialog> detailDialogMap = new ConcurrentHashMap<>();
	
	/**
	 * Full main-window size; every pixel and font measure in init and createDetailDialog scales
	 * from it against a 1280x768 (or 1024-wide) reference.
	 */
	private Dimension mainSize;
	
	@Override
	public void init(final Dimension size,final Dimension mainSize) {
		this.mainSize = mainSize;
		this.setLayout(new XYLayout());
		final Color cl = Color.decode("#222222");
		int fontSize = (int)Math.round(mainSize.getHeight() * 13/768.0d);
		final Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		
		//检索条件宽度和高度
		final int searchTWidth = (int)Math.round(mainSize.getWidth() * 70/1280.0d);
		
		final int searchHeight = (int)Math.round(mainSize.getHeight() * 28/768.0d);
		final int searchAttrWidth = (int)Math.round(mainSize.getWidth() * 110/1280.0d);
		
		//检索区域离顶部的距离
		final int searchMarginTop = (int)Math.round(mainSize.getHeight() * 15/768.0d);
		final int grap = (int)Math.round(mainSize.getWidth()*30/1280.0d);
		//查询按钮的宽度
		final int searchButtonWidth = 5*fontSize;
		
		final int dateWidth = (int)Math.round(mainSize.getWidth() * 130d/1024.0d);
		
		//平均文本框的宽度
		int avgtxtwidth = (size.width - 4*searchTWidth - 4*grap - searchButtonWidth)/4;
		
		int x = 0;	int y = searchMarginTop;int w = searchTWidth; int h = searchHeight;
		
		JLabel lable = new JLabel("入场时间");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		x += w;
		w = dateWidth;
		date1Field = new JTextField();
		date1Field.setFont(font);
		date1Field.setEditable(false);
		date1Field.addMouseListener(this);
		this.add(date1Field,new XYConstraints(x, y, w, h));
		x += w;
		int label2Weidht = (int)Math.round(mainSize.getWidth()*25/1280.0d);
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
		
		//布局第二行位置参数
		final int left1Width = x + w;
		//进场车牌
		x += w + grap;
		w = searchTWidth;
		// Takes whatever width is left on row one for the attribute text box. In the 1280 example
		// the plate label starts at 451, so txtwidth = 1280-451-70-30-110-203 = 416 and the box
		// ends exactly at 1280.
		int txtwidth = size.width - x - searchTWidth - grap - searchAttrWidth - avgtxtwidth;
		lable = new JLabel("入场车牌");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		
		x += w;
		w = avgtxtwidth;
		plateField = new JTextField();
		plateField.setFont(font);
		plateField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				// keyTyped fires before the typed character is inserted into the document, so
				// normalisation is deferred with invokeLater to see the updated text.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getPlate();//规范输入的车牌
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
		this.add(plateField,new XYConstraints(x, y, w, h));
		
		// The entry keys double as database column names: getSearchParam adds a LIKE on whichever
		// key is selected.
		Vector<ComboBoxEntry<String>> arrt = new Vector<>();
		arrt.add(new ComboBoxEntry<String>("car_owner_addr", "车主住址"));
		arrt.add(new ComboBoxEntry<String>("car_owner_name", "车主姓名"));
		
		arrSelect = new JComboBox<>(arrt);
		arrSelect.setBackground(Color.WHITE);
		arrSelect.setFont(font);
		arrSelect.addActionListener(this);
		x += w + grap;
		w = searchAttrWidth;
		this.add(arrSelect,new XYConstraints(x, y, w, h));
		
		attrTextField = new JTextField();
		attrTextField.setFont(font);
		x += w;
		w = txtwidth;
		this.add(attrTextField,new XYConstraints(x, y, w, h));
		
		int maginTop = (int)Math.round(mainSize.getHeight() * 8/768.0d);
		//第二行
		x = 0;
		y += h + maginTop;
		w = searchTWidth;
		txtwidth = avgtxtwidth;
		lable = new JLabel("通行场区");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		
		//场区列表下拉
		int ramin = left1Width - 2*searchTWidth - grap - 2*txtwidth;
		Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		Vector<ComboBoxEntry<String>> areaList = new Vector<>();
		// Each combo starts with an empty-key "all" entry; getSearchParam skips empty keys, so
		// this entry means no filter on that column.
		areaList.add(new ComboBoxEntry<String>("", "所有场区"));
		if( areaMap != null) {
			for(CarparkArea area : areaMap.values()) {
				areaList.add(new ComboBoxEntry<String>(area.getArea_no(), area.getArea_name()));
			}
		}
		
		areaSelect = new JComboBox<>(areaList);
		areaSelect.setBackground(Color.WHITE);
		areaSelect.setFont(font);
		areaSelect.addActionListener(this);
		x += w ;
		w = txtwidth + ramin;
		this.add(areaSelect,new XYConstraints(x, y, w, h));
		
		//有进场权限的入口通道
		x += w + grap/2;
		w = searchTWidth;
		lable = new JLabel("入场通道");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		
		Vector<ComboBoxEntry<String>> channelList = new Vector<>();
		channelList.add(new ComboBoxEntry<String>("", "所有入场通道"));
		Map<String,ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		Map<String,CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		if( channelMap != null && !channelMap.isEmpty()) {
			// Lists only channels that have a ChannelArea entry with at least one enter area;
			// channels with no enter area are never offered as entry channels.
			for(CarparkChannel ch : channelMap.values()) {
				// channalAreaMap is not null-checked here, unlike the other maps.
				ChannelArea cha = channalAreaMap.get(ch.getChannel_no());
				if( cha == null || cha.getEnterAreas() == null || cha.getEnterAreas().isEmpty()) {
					continue;
				}
				channelList.add(new ComboBoxEntry<String>(ch.getChannel_no(), ch.getChannel_name()));
			}
		}
		
		enterChannelSelect = new JComboBox<>(channelList);
		enterChannelSelect.setBackground(Color.WHITE);
		enterChannelSelect.setFont(font);
		enterChannelSelect.addActionListener(this);
		x += w;
		w = txtwidth + grap / 2;
		this.add(enterChannelSelect,new XYConstraints(x, y, w, h));
		
		//车牌类型
		x += w + grap;
		w = searchTWidth ;
		lable = new JLabel("车牌类型");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		
		Vector<ComboBoxEntry<String>> passportTypeList = new Vector<>();
		passportTypeList.add(new ComboBoxEntry<String>("", "全部类型"));
		Map<String,CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		if( passportTypeMap != null) {
			for(CarparkPassportType t : passportTypeMap.values()) {
				passportTypeList.add(new ComboBoxEntry<String>(t.getPassport_type_no(), t.getPassport_type_name()));
			}
		}
		passportTypeSelect = new JComboBox<>(passportTypeList);
		passportTypeSelect.setBackground(Color.WHITE);
		passportTypeSelect.setFont(font);
		passportTypeSelect.addActionListener(this);
		x += w ;
		w = txtwidth;
		this.add(passportTypeSelect,new XYConstraints(x, y, w, h));
		
		x += w + grap;
		w = searchTWidth ;
		lable = new JLabel("车辆类型");
		lable.setFont(font);
		lable.setForeground(cl);
		this.add(lable,new XYConstraints(x, y, w, h));
		
		Vector<ComboBoxEntry<String>> carTypeList = new Vector<>();
		carTypeList.add(new ComboBoxEntry<String>("", "全部车型"));
		Map<String,CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		if( carTypeMap != null) {
			for(CarparkCarType t : carTypeMap.values()) {
				carTypeList.add(new ComboBoxEntry<String>(t.getCar_type_no(), t.getCar_type_name()));
			}
		}
		carTypeSelect = new JComboBox<>(carTypeList);
		carTypeSelect.setBackground(Color.WHITE);
		carTypeSelect.setFont(font);
		carTypeSelect.addActionListener(this);
		x += w ;
		w = txtwidth  - ramin;
		this.add(carTypeSelect,new XYConstraints(x, y, w, h));
		
		searchButton = new JButton("查询");
		searchButton.addActionListener(this);
		searchButton.setFont(font);
		searchButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		x += w + grap ;
		w = searchButtonWidth;
		this.add(searchButton,new XYConstraints(x, y, w, h));
		
		//分页控制
		pagePanel = new PaginationPanel();
		pagePanel.setGotoPageHandler(this);
		pagePanel.setBackground(this.getBackground());
		
		int pagePanelHeight = (int)Math.round(mainSize.getHeight()*28/768.0d);
		int apagePanelWidth = (int)Math.round(mainSize.getHeight()*38/768.0d);
		int apagePanelMarButtom = (int)Math.round(mainSize.getHeight()*7/768.0d);
		int pagePanelWidth = size.width;
		
		int pagePanelX = 0;
		// Pins the pagination bar to the bottom: at height 768 it is 28 px tall with a 7 px bottom
		// margin, so pagePanelY = size.height - 35.
		int pagePanelY = size.height - pagePanelHeight - apagePanelMarButtom;
		this.add(pagePanel,new XYConstraints(pagePanelX, pagePanelY, pagePanelWidth, pagePanelHeight));
		pagePanel.setInitPagePanelWidth(apagePanelWidth);
		pagePanel.init(new Dimension(pagePanelWidth, pagePanelHeight), mainSize,7);
		
		//数据区域
		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.setBackground(this.getBackground());
		
		//数据区域上下留白
		int dataMarginTop = (int)Math.round(mainSize.getHeight() * 15/768.0d);
		int dataMarginBottom = (int)Math.round(mainSize.getHeight() * 8/768.0d);
		
		int dataPanelX = 0;
		int dataPanelY = y + h + dataMarginTop;
		int dataPanelWidth = size.width;
		// The data panel takes all vertical space between the filter rows plus a 15 px top margin
		// and the pagination bar less an 8 px bottom margin.
		int dataPanelHeight = pagePanelY - dataMarginBottom - dataPanelY;
		this.add(dataPanel,new XYConstraints(dataPanelX, dataPanelY, dataPanelWidth, dataPanelHeight));
		
		int picWidth = (int)Math.round(mainSize.getWidth()*80d/1024.0d);
		int rowHeight = (int)Math.round(mainSize.getHeight()*34d/768.0d);
		// Thumbnails are exactly one row tall so the resized plate image fits the row.
		int picHeight = rowHeight;
		platePicSize = new Dimension(picWidth, picHeight);
		
		eqTable = new JTable();
		eqTable.setRowHeight(rowHeight);
		eqTable.setShowGrid(true);
		// Starts with a null data list, which the model reports as zero rows, so the table shows
		// only headers until the first query returns.
		eqTable.setModel(new SetTableModel(null));
		eqTable.setBackground(dataPanel.getBackground());
		eqTable.setGridColor(Color.decode("#D4D8DC"));

		int cellFontSize = (int)Math.round(mainSize.getHeight() * 12/768.0d);
		final Font cellFont = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, cellFontSize);
		
		eqTable.setFont(cellFont);
		eqTable.getTableHeader().setFont(font);
		eqTable.getColumnModel().getColumn(0).setPreferredWidth(picWidth);
		// Column 0 holds JLabel values built by SetTableModel, so it needs the pass-through
		// renderer; the default renderer would show the label's toString text.
		eqTable.getColumnModel().getColumn(0).setCellRenderer(new JLabelCellRender());
		eqTable.addMouseListener(this);
		
		resultTablePanel = new JScrollPane(eqTable);
		resultTablePanel.setBackground(dataPanel.getBackground());
		resultTablePanel.getViewport().setBackground(Color.decode("#F5F8FD"));
		dataPanel.add(resultTablePanel, BorderLayout.CENTER);
	}
	
	/**
	 * Returns the cell value itself as the rendering component, which relies on the model putting
	 * a ready JLabel (text or icon) into column 0.
	 */
	private static class JLabelCellRender extends JLabel implements TableCellRenderer{

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) { 
			return (JLabel)value;
		} 
		
	}
	
	/**
	 * Read-only model over the raw row maps from the DAO; each getValueAt call builds display text
	 * from several map keys. Column 0 returns a JLabel and the other seven return Strings, never
	 * null.
	 */
	private class SetTableModel extends AbstractTableModel{

		private static final long serialVersionUID = 5225431626950004306L;
		
		/**
		 * Eight headers; getColumnCount uses this length, so adding a column means adding a header
		 * and a branch in getValueAt.
		 */
		private String[] titleHeaders = {"车牌图片","入场车牌","入场时间","类型/车型","场区/通道","值班信息","车主信息","其它信息"};

		/**
		 * Instance formatters are used only from getValueAt, which Swing calls on the event
		 * thread.
		 */
		SimpleDateFormat df1 = new SimpleDateFormat("yy年MM月dd日 HH:mm:ss");
		SimpleDateFormat df2 = new SimpleDateFormat("yy年MM月dd日");
		
		private List<Map<String,Object>> dataList;
		
		private SetTableModel(List<Map<String,Object>> dataList) {
			this.dataList = dataList;
		}
		
		@Override
		public int getColumnCount() {
			return titleHeaders.length;
		}

		@Override
		public int getRowCount() {
			return this.dataList == null ? 0:this.dataList.size();
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object getValueAt(final int rowIndex, final int col) {
			String v = null;
			 if( dataList == null || dataList.isEmpty() ) {
				return ""; 
			 }
			 if( rowIndex >= dataList.size() ) {
				 return "";
			 }
			 
			 Map<String,Object> row = dataList.get(rowIndex);
			 // Builds a new label on each call: centred icon from "plateImage" (put there by
			 // gotoPage's worker) or a text placeholder in the table font when no picture loaded.
			 if( col == 0 ) {//图片展示
				 JLabel label = new JLabel();
				 Image image = (Image)row.get("plateImage");
				 label.setHorizontalAlignment(SwingConstants.CENTER);
				 if( image == null ) {
					 label.setText("无车牌图片");
					 label.setFont(eqTable.getFont());
				 }else {
					 label.setIcon(new ImageIcon(image));
				 }
				 return label;
			 }else if( col == 1) {
				 // Column 1 starts from the plate and appends a source tag chosen by
				 // enter_plate_source: 0 recognition, 1 manual release, 3 ETC, 4 fuzzy match, 5
				 // self-service scan, 6 plate back-entry. Value 2 adds medium, modifier and
				 // recognised-plate details. With no plate it shows only the passport number,
				 // tagged by prefix. Other source values leave the plate bare.
				 v = (String)row.get("enter_plate");
				 
				 Integer enter_plate_source = (Integer)row.get("enter_plate_source");
				 if( enter_plate_source != null && v != null) {
					 if( enter_plate_source == 0 ) {
						 v += "[车牌识别]";
					 }else if( enter_plate_source == 1 ) {
						 v += "[人工放行]";
					 }else if( enter_plate_source == 2 ) {
						 // For media types 0 and 1 the passport number is tagged by its prefix:
						 // WX_ and AL_ as name cards, wx- and al- as scan codes, anything else as
						 // card release.
						 Object _medium_type = row.get("medium_type");
						 if( _medium_type != null && (_medium_type instanceof Integer)) {
							 int medium_type = (Integer)_medium_type;
							 if( medium_type == 0 || medium_type == 1 ) {
								 String v1 = (String)row.get("passport_number");
								 if( v1 != null ) {
									 if( v1.startsWith("WX_")) {
										 v += "[微信名片]" + v1;
									 }else if( v1.startsWith("AL_")) {
										 v += "[支付宝名片]" + v1; 
									 }else if( v1.startsWith("wx-")) {
										 v += "[微信扫一扫]" + v1;
									 }else if( v1.startsWith("al-")) {
										 v += "[支付宝扫一扫]" + v1; 
									 }else {
										 v = "[读卡放行]" + v1; 
									 }
								 }
							 }
						 }
						 
						 String enter_plate_modify_user_name = (String)row.get("enter_plate_modify_user_name");
						 if( enter_plate_modify_user_name != null && enter_plate_modify_user_name.length() > 0 ) {
							 v += ("["+enter_plate_modify_user_name+"修改车牌]");
						 }else {
							 v += "人工修改车牌";
						 }
						 
						 // Shows the recognised plate if present, otherwise falls back to the OBU
						 // plate, so at most one of the two is appended.
						 String enter_reg_plate = (String)row.get("enter_reg_plate");
						 if( enter_reg_plate != null && enter_reg_plate.length() > 0 ) {
							 v += (",车牌识别:"+enter_reg_plate);
						 }else {
							 String enter_obu_plate = (String)row.get("enter_obu_plate");
							 if( enter_obu_plate != null && enter_obu_plate.length() > 0 ) {
								 v += (",ETC:"+enter_obu_plate);
							 }
							 
						 }
						 
					 }else if( enter_plate_source == 3 ) {
						 v += "[ETC]";
					 }else if( enter_plate_source == 4 ) {
						 v += "[模糊匹配]";
						 String enter_reg_plate = (String)row.get("enter_reg_plate");
						 if( enter_reg_plate != null && enter_reg_plate.length() > 0 ) {
							 v += (",车牌识别:"+enter_reg_plate);
						 }else {
							 String enter_obu_plate = (String)row.get("enter_obu_plate");
							 if( enter_obu_plate != null && enter_obu_plate.length() > 0 ) {
								 v += (",ETC:"+enter_obu_plate);
							 }
								 
						 }
					 }else if( enter_plate_source == 5) {
						 // For self-service scans the tag is chosen by the wx-/al- prefix and then
						 // the passport number itself is appended, e.g. "wx-…" gives plate + scan
						 // tag + "wx-…".
						 String v1 = (String)row.get("passport_number");
						 if( v1 != null && v1.length() > 0) {
							 if( v1.startsWith("wx-")) {
								 v += "[微信扫一扫]";
							 }else if( v1.startsWith("al-")) {
								 v += "[支付宝扫一扫]";
							 }else {
								 v += "[自助扫码]";
							 }
							 v += v1;
						 }else {
							 v += "[自助扫码]";
						 }
					 }else if( enter_plate_source == 6) {
						 String v1 = (String)row.get("passport_number");
						 if( v1 != null && v1.length() > 0) {
							 if( v1.startsWith("WX_")) {
								 v += "[车牌补录, 微信名片]";
							 }else if( v1.startsWith("al-")) {
								 v += "[车牌补录, 支付宝名片]";
							 }else {
								 v += "[车牌补录, 读卡放行]";
							 }
							 v += v1;
						 }else {
							 v += "[车牌补录, 读卡放行]";
						 }
					 }
					 
				 } else {
					 // Fallback when the plate is null or the source is unknown: show the passport
					 // number with a tag from its prefix, or leave v null, which becomes "" at the
					 // end.
					 v = (String)row.get("passport_number");
					 if( v != null ) {
						 if( v.startsWith("WX_")) {
							 v = "[微信名片]" + v;
						 }else if( v.startsWith("AL_")) {
							 v = "[支付宝名片]" + v; 
						 }else if( v.startsWith("wx-")) {
							 v = "[微信扫一扫]" + v;
						 }else if( v.startsWith("al-")) {
							 v = "[支付宝扫一扫]" + v; 
						 }else {
							 v = "[读卡放行]" + v; 
						 }
					 }
				 }
			 }else if( col == 2) {
				 Date enter_time = (Date)row.get("enter_time");
				 if( enter_time != null ) {
					 v = df1.format(enter_time);	 
				 }
			 }else if( col == 3 ) {//类型和车型
				 // Joins pass type and car type with "、" only when both are non-empty, so a
				 // missing part never leaves a stray separator; columns 4 and 5 follow the same
				 // rule.
				 v = (String)row.get("passport_type_name");
				 if( v == null ) v = "";
				 String enter_car_type_name = (String)row.get("enter_car_type_name");
				 if( enter_car_type_name != null && enter_car_type_name.length() > 0 ) {
					 if( v.length() > 0 ) v += "、";
					 v += enter_car_type_name;
				 }
			 }else if( col == 4 ) {//场区和通道
				 v = (String)row.get("area_name");
				 if( v== null) v = "";
				 String enter_channel_name = (String)row.get("enter_channel_name");
				 if( enter_channel_name != null && enter_channel_name.length() > 0 ) {
					 if( v.length() > 0 ) v += "、";
					 v += enter_channel_name;
				 }
			 }else if( col == 5 ) {//值班信息
				 v = (String)row.get("enter_host_name");
				 if( v== null) v = "";
				 String enter_duty_user_name = (String)row.get("enter_duty_user_name");
				 if( enter_duty_user_name != null && enter_duty_user_name.length() > 0 ) {
					 if( v.length() > 0 ) v += "、";
					 v += enter_duty_user_name;
				 }
			 }else if( col == 6 ) {//车主信息
				 // Owner name and address pass through the service context's sensitive-info hider
				 // before display. The address is appended only when the masked name is non-empty,
				 // so a row with an address but no name shows nothing.
				 String car_owner_name = (String)row.get("car_owner_name");
				 car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo().getGuiSensitiveValue("car_owner_name",(String)car_owner_name);
				 if( car_owner_name != null && car_owner_name.length() > 0 ) {
					 String addr = (String)row.get("car_owner_addr");
					 addr = ServiceUtil.getServiceContext().getHideSensitiveInfo().getGuiSensitiveValue("address",(String)addr);
					 if( addr != null && addr.length() > 0 ) {
						 car_owner_name += ("," + addr);
					 }
				 }
				 v = car_owner_name;
			 }else if( col == 7 ) {//其它信息
				 v = "";
				 
				 // Only the listed state codes get a label (6 blacklist, 7 not enabled, 8
				 // disabled, 4 expired, 1 no permission); other positive values and null leave v
				 // empty.
				 Integer pass_state_value = (Integer)row.get("pass_state_value"); 
				 if( pass_state_value != null && pass_state_value > 0  ) {
					if( pass_state_value == 6 ) { 
						v = "黑名单车";
					}else if( pass_state_value == 7  ) {
						v = "未启用";
					}else if( pass_state_value == 8 ) { 
						v = "已停用";
					}else if( pass_state_value == 4  ) {
						v = "已过期";
					}else if( pass_state_value == 1  ) {
						v = "无权限";
					}
				 
				 }
				 
				 // pass_type 2 appends the validity date and 1 appends the balance. Every later
				 // part is prefixed by ";" only if v already has text, e.g. state 4 with pass_type
				 // 2 gives the expired label, ";", then the validity date.
				 Integer pass_type = (Integer)row.get("pass_type");
				 if( pass_type != null ) {
					 if( pass_type == 2 ) {
						 Date enter_valid_date = (Date)row.get("enter_valid_date");
						 if( enter_valid_date != null ) {
							 if( v.length() > 0 ) v += ";";
							 v += "有效期:"+df2.format(enter_valid_date);
						 }
					 }else if(  pass_type == 1 ) {
						 BigDecimal enter_balance = (BigDecimal)row.get("enter_balance");
						 if( enter_balance != null ) {
							 if( v.length() > 0 ) v += ";";
							 v += "余额:"+enter_balance;
						 }
					 }
				 }

				 String discountInfo = (String)row.get("discountInfo");
				 if( discountInfo != null && discountInfo.length() > 0) {
					 if( v.length() > 0 ) v += ";";
					 v += discountInfo;
				 }
				 
				 String selfPayInfo = (String)row.get("selfPayInfo");
				 if( selfPayInfo != null && selfPayInfo.length() > 0) {
					 if( v.length() > 0 ) v += ";";
					 v += selfPayInfo;
				 }
			}

			 if( v == null ) {
				 v = "";
			 }
			 return v;
		 }
	
		@Override
        public String getColumnName(int column) {
			return titleHeaders[column];
        }
	}
	
	private String getPlate() {
		String x = plateField.getText();
		String v2 = x;
		if(v2 == null) {
			v2 = "";
		}else {
			v2 = v2.trim();
		}
		v2 = v2.toUpperCase();
		v2 = v2.replaceAll("　", "");
		v2 = v2.replaceAll(" ", "");
		v2 = v2.replaceAll("I", "1");
		if( !v2.equals(x) ) {
			plateField.setText(v2);
		}
		return v2;
	}
	
	/**
	 * Builds the query against the presence-record table from the current form. Empty fields and
	 * "all" combo entries add no condition. Unparsable date text is swallowed and just drops that
	 * bound.
	 */
	public SearchParam getSearchParam() {
		final CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam p = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
		String beginDate = date1Field.getText();
		// Created lazily and reused for both date bounds; it is local, so each call gets its own
		// formatter.
		SimpleDateFormat df = null;
		if( beginDate != null && beginDate.length() > 0  ) {
			try {
				if( df == null ) {
					df = new SimpleDateFormat(this.queryDateFormat);
				}
				p.addGTE("enter_time", df.parse(beginDate));
			}catch(Exception e) {}
		}
		
		String endDate = date2Field.getText();
		if( endDate != null && endDate.length() > 0  ) {
			try {
				if( df == null ) {
					df = new SimpleDateFormat(this.queryDateFormat);
				}
				p.addLTE("enter_time", df.parse(endDate));
			}catch(Exception e) {}
		}
		// getPlate also writes the normalised plate back into the field as a side effect.
		String plate = getPlate();
		if( plate != null && plate.length() > 0 ) {
			p.addLike("enter_plate", plate);
		}
		
		String addrValue = attrTextField.getText();
		// The trimmed text is matched against the column named by the attribute combo key (owner
		// address or owner name).
		if( addrValue != null && (addrValue = addrValue.trim()).length() > 0  ) {
			ComboBoxEntry<?> sa = (ComboBoxEntry<?>)arrSelect.getSelectedItem();
			if( sa != null ) {
				p.addLike((String)sa.getKey(), addrValue);
			}
		}
		
		ComboBoxEntry<?> box = (ComboBoxEntry<?>)areaSelect.getSelectedItem();
		if( box != null ) {
			String v  = (String)box.getKey();
			if( v != null && v.length() > 0 ) {
				p.addEQ("area_no", v);
			}
		}
		
		box = (ComboBoxEntry<?>)enterChannelSelect.getSelectedItem();
		if( box != null ) {
			String v  = (String)box.getKey();
			if( v != null && v.length() > 0 ) {
				p.addEQ("enter_channel_no", v);
			}
		}
		
		box = (ComboBoxEntry<?>)passportTypeSelect.getSelectedItem();
		if( box != null ) {
			String v  = (String)box.getKey();
			if( v != null && v.length() > 0 ) {
				p.addEQ("passport_type_no",v);
			}
		}

		box = (ComboBoxEntry<?>)carTypeSelect.getSelectedItem();
		if( box != null ) {
			String v  = (String)box.getKey();
			if( v != null && v.length() > 0 ) {
				p.addEQ("enter_car_type_no", v);
			}
		}
		
		// Newest entries first; ties on enter_time are ordered by area_level descending.
		p.setOrerbySql("enter_time DESC, area_level DESC");
		return p;
	}

	@Override
	public void doDiselct() {
		this.selected = false;
		if( datePicker1 != null && datePicker1.isShow() ) {
			datePicker1.hidePanel();
		}
		if( datePicker2 != null && datePicker2.isShow() ) {
			datePicker2.hidePanel();
		}
		if( this.detailDialogMap != null ) {
			for(JDialog dialog : this.detailDialogMap.values()) {
				if( dialog != null && dialog.isVisible() ) {
					dialog.dispose();
				}
			}
		}
	}

	@Override
	public void doSelect() {
		this.selected = true;
		//开始检索
		if( !this.loadFirst ) {
			this.loadFirst=true;
			gotoPage(1, recordPageSize, -1, 0, 0);
		}
	}

	@Override
	public void onWidnowDispose() {
		if( datePicker1 != null && datePicker1.isShow() ) {
			datePicker1.hidePanel();
		}
		if( datePicker2 != null && datePicker2.isShow() ) {
			datePicker2.hidePanel();
		}
		if( this.detailDialogMap != null ) {
			for(JDialog dialog : this.detailDialogMap.values()) {
				if( dialog != null && dialog.isVisible() ) {
					dialog.dispose();
				}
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

	@Override
	public String getTabName() {
		return "在场车辆记录";
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if( !this.selected ) {
			return;
		}
		Object source = e.getSource();
		if( source == date1Field  ) {
			if( datePicker1 == null ) {
				// Created on first use and reused. onPicking only mirrors the text, while doPick
				// and onPickClear also rerun the search from page 1.
				datePicker1 = DateTimePicker.createDateTimePicker(null, queryDateFormat, new DateTimePicker.DateTimePickerCallback() {
					@Override
					public void onPicking(String dateTime) {
						date1Field.setText(dateTime);
					}
					@Override
					public void onPickClear() {
						date1Field.setText("");
						//清除后检索一次
						gotoPage(1, recordPageSize, -1, 0,0);
					}
					
					@Override
					public void doPick(String dateTime) {
						date1Field.setText(dateTime);
						//选择后检索一次
						gotoPage(1, recordPageSize, -1, 0,0);
					}
				},true);
			}
			
			// Only one picker is open at a time: opening this one hides the other.
			if( datePicker2 != null && datePicker2.isShow() ) {
				datePicker2.hidePanel();
			}
			
			if( datePicker1.isShow() ) {
				datePicker1.hidePanel();
			}else {
				String t = date1Field.getText();
				if( t == null || t.length() == 0 ) {
					// An empty start field is prefilled with today at 00:00:00 before showing the
					// picker.
					Calendar cl = Calendar.getInstance();
					cl.set(Calendar.MILLISECOND, 0);
					cl.set(Calendar.HOUR_OF_DAY, 00);
					cl.set(Calendar.MINUTE, 00);
					cl.set(Calendar.SECOND, 00);
					t = datePicker1.getFormat().format(cl.getTime());
				}
				datePicker1.setDateTime(t);
				datePicker1.showPicker(this.date1Field);
			}
		}else if( source == date2Field  ) {
			if( datePicker2 == null ) {
				datePicker2 = DateTimePicker.createDateTimePicker(null, queryDateFormat, new DateTimePicker.DateTimePickerCallback() {
					@Override
					public void onPicking(String dateTime) {
						date2Field.setText(dateTime);
					}
					@Override
					public void onPickClear() {
						date2Field.setText("");
						//清除后检索一次
						gotoPage(1, recordPageSize, -1, 0,0);
					}
					
					@Override
					public void doPick(String dateTime) {
						date2Field.setText(dateTime);
						//选择后检索一次
						gotoPage(1, recordPageSize, -1, 0,0);
					}
				},true);
			}
			
			if( datePicker1 != null && datePicker1.isShow() ) {
				datePicker1.hidePanel();
			}
			
			if( datePicker2.isShow() ) {
				datePicker2.hidePanel();
			}else {
				String t = date2Field.getText();
				// An empty end field is prefilled with today at 23:59:59, so both defaults
				// together cover the whole current day.
				if( t == null || t.length() == 0 ) {
					//预填下的值
					Calendar cl = Calendar.getInstance();
					cl.set(Calendar.MILLISECOND, 0);
					cl.set(Calendar.HOUR_OF_DAY, 23);
					cl.set(Calendar.MINUTE, 59);
					cl.set(Calendar.SECOND, 59);
					t = datePicker2.getFormat().format(cl.getTime());
				}
				datePicker2.setDateTime(t);
				datePicker2.showPicker(this.date2Field);
			}
		}else if( source == eqTable ) {
			long currentTime = ServiceUtil.getServiceContext().currentTimeMillis();
			// A click within 350 ms of the previous table click counts as a double-click, e.g.
			// clicks at 1000 and 1300 ms differ by 300. The timestamp is updated on every click,
			// so a third quick click also counts.
			boolean dbClick = (currentTime - this.tableRowDbClickMills) <= 350L;  
			this.tableRowDbClickMills = currentTime;
			if( dbClick ) {
				int rowIndex = this.eqTable.getSelectedRow();
				if( rowIndex > -1 ) {
					//打开详情
					SetTableModel dataModel = (SetTableModel)eqTable.getModel();
					// Reads the row map straight from the current model; the bounds check guards
					// against a model swapped by a query after the click selected a row.
					if( dataModel.dataList != null && rowIndex < dataModel.dataList.size() ) {
						Map<String,Object> recordMap = dataModel.dataList.get(rowIndex);
						if( recordMap != null ) {
							final Object id = recordMap.get("id");
							if( id != null ) {
								JDialog d = this.detailDialogMap.get(id);
								if( d != null ) {
									//已经存在
									d.toFront();
								}else {
									MacDialog  dialog = createDetailDialog(recordMap);
									if(dialog != null) {
										// On dispose the entry is removed and focus moves to
										// another open detail dialog, or back to this panel when
										// none remain.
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
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sizes the dialog from mainSize: 750/1280 of the width up to 1280 px wide, 650/1280 above
	 * (1920 gives 975), and 450/768 of the height. The row map is converted to a
	 * CarparkPresenceRecord bean for the dialog.
	 */
	protected MacDialog createDetailDialog(Map<String,Object> record) {
		final int dialogWidth;
		if( mainSize.width <= 1280 ) {
			dialogWidth = (int)Math.round(mainSize.getWidth()*750/1280d);
		}else {
			dialogWidth = (int)Math.round(mainSize.getWidth()*650/1280d);
		}

		final int dialogHeight = (int)Math.round(mainSize.getHeight()*450/768d);
		CarparkPresenceRecord r = (CarparkPresenceRecord)new JavaBeanMap(record).toJavaBean(CarparkPresenceRecord.class);
		MacDialog dialog = EnterRecordDetailDialog.showDialog(r, PresenceRecordSearchTabPane.this, new Dimension(dialogWidth,dialogHeight),mainSize,false);
		String title = r.getEnter_plate();
		if( title == null ) title = "";
		// For media types 0 and 1 the passport number is shown in brackets after the plate in the
		// title.
		if( r.getMedium_type() != null && ( r.getMedium_type() == 1 || r.getMedium_type() == 0 ) ) {
			title += ("[" + r.getPassport_number() + "]");
		}
		dialog.setTitleInfo(title + " 在场详细信息");
		return dialog;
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
		if( e.getSource() == arrSelect ) {
			String v = attrTextField.getText();
			if( v != null && v.length() > 0 ) {
				attrTextField.setText("");
				gotoPage(1, recordPageSize, -1, 0,0);
			}
			attrTextField.requestFocus();
		}else {
			gotoPage(1, recordPageSize, -1, 0,0);
		}
	}
	
	@Override
	public void gotoPage(final int goPage,final int pageSize,final int recordsCount,final int currentPage,final int totalPages) {
		//防止回调
		if( !this.selected ) {
			return;
		}
		
		if( datePicker1 != null && datePicker1.isShow() ) {
			datePicker1.hidePanel();
		}
		if( datePicker2 != null && datePicker2.isShow() ) {
			datePicker2.hidePanel();
		}
		
		Pagination pagination = new Pagination();
		if( recordsCount < 0 ) {
			pagination.setNeedQueryCount(true);
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);
		}else {
			pagination.setNeedQueryCount(false);
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);  
			pagination.setRecordsCount(recordsCount);
		}
		
		// The form is read on the calling event-thread side before the worker starts, so the
		// worker never touches the Swing fields.
		final SearchParam p = getSearchParam();
		
		// The disabled search button doubles as a busy flag: a request made while a query is
		// running is dropped, not queued.
		if( !searchButton.isEnabled() ) {
			return;
		}
		
		//开始执行
		searchButton.setEnabled(false);
		setCursor(new Cursor(Cursor.WAIT_CURSOR)); 
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					final CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					// Runs off the event thread; pagination is filled in by the DAO and read later
					// on the event thread for the pager text.
					final List<Map<String,Object>> recordList = commonDaoService.selectList(p, pagination);
					
					if( recordList != null && !recordList.isEmpty() ){
						ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						// Loads and resizes each plate picture here so the event thread only
						// builds icons. A failure on one picture only leaves that row without
						// "plateImage".
						for(Map<String,Object> pmap : recordList) {
							String enter_plate_pic = (String)pmap.get("enter_plate_pic");
							if( enter_plate_pic != null && enter_plate_pic.length() > 0 ) {
								BufferedImage image1 = null;
								try {
									image1 = appService.loadLocalPic(enter_plate_pic);
									if( image1 != null ) {
										Image image = SwingUtil.resizeImage(image1, platePicSize.width, platePicSize.height);
										pmap.put("plateImage", image);
									}	
								}catch(Throwable ex) {
									image1 = null;
								}
							}
						}
					}
					
					//主线程更新UI
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								eqTable.getColumnModel().getColumn(0).setPreferredWidth(platePicSize.width);
								// setModel with default auto-created columns rebuilds the column
								// model, dropping the custom renderer, so the renderer must be set
								// again afterwards.
								eqTable.setModel(new SetTableModel(recordList));
								
								eqTable.getColumnModel().getColumn(0).setCellRenderer(new JLabelCellRender());

								pagePanel.setPagination(pagination, "总记录数:" + pagination.getRecordsCount() + "，每页显示:" + pagination.getPageSize() + "，当前/总页:"
										+ pagination.getCurrentPage() + "/" + pagination.getTotalPages());
							}finally {
								searchButton.setEnabled(true); 
								setCursor(new Cursor(Cursor.DEFAULT_CURSOR));  
							}
						}
					});
				}catch(Throwable ex) {
					// Failure path for the DAO query or image stage: it restores the button and
					// cursor and logs the error, leaving the previous table contents in place.
					searchButton.setEnabled(true); 
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); 
					GuiLog.getLog().warn("", ex);
				}
			}
		});
	}

	@Override
	public void onPressEnter() {
		gotoPage(1, recordPageSize, -1, 0,0);
	}
	
}
