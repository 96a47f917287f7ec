/*
 * Shows one operator shift and the cash transactions recorded during it, in a single shared Swing
 * dialog with arrow buttons that step to the earlier or later shift of the same user at the same
 * host. init lays out every widget at absolute XYLayout positions scaled from the main frame size,
 * then loads the session's current shift through doSeachDutyNumber. doSeachDutyNumber and gotoPage
 * both run their database queries on the work thread pool and apply the results on the event
 * thread. The enabled state of searchButton doubles as a busy flag that blocks overlapping queries
 * and shift switches. Loading a shift sets queryMinDate and queryMaxDate, which later clamp the
 * date range that gotoPage searches.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.DateTimePicker;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * pagePanel calls back into gotoPage through GotoPageHandler, and actionPerformed serves the two
 * arrow buttons and the search button, told apart by their action commands.
 */
public class DutyChargeSearchDialog extends MainSearchDialog implements GotoPageHandler, ActionListener{	
	private static final long serialVersionUID = -2257958785851757941L;
	/**
	 * Holds the one open dialog; showDialog reuses it while it is visible, and colseIfShow and
	 * doPressCloseButton set it to null so the next showDialog builds a new one.
	 */
	private static DutyChargeSearchDialog instance;

	/**
	 * Six labels in the same order as dutyTexts: shift number, start time, handover time, user
	 * name, account and cash received, so index i of one list always pairs with index i of the
	 * other.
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

	private PlaceholderTextField plateSearch;
	
	/**
	 * Neither button has a fixed direction: doSeachDutyNumber gives each one upIcon, downIcon or
	 * no icon, and actionPerformed picks the direction by comparing the icon's identity, so a
	 * button with no icon does nothing.
	 */
	private JButton buttonRight;
	private JButton buttonLeft;
	
	private Icon upIcon; //向上箭头的图标
	private Icon downIcon; //向下箭头的图标
	
	/**
	 * currentNumber is the shift on display; upNumber is the earlier neighbour and downNumber the
	 * later one, and either is null when it is unknown or does not exist.
	 */
	private CarparkDutyNumber currentNumber;
	private CarparkDutyNumber upNumber;
	private CarparkDutyNumber downNumber;
	/**
	 * Page size for both the first page loaded with a shift and every search started from the
	 * button or the Enter key.
	 */
	private int recordPageSize = 10;
	
	/**
	 * Bounds of the shown shift, from its start time to its end time (or the time of loading if it
	 * has not ended); date picks and gotoPage clamp the search range into these bounds.
	 */
	private Date queryMinDate;
	private Date queryMaxDate;
	
	private DateTimePicker datePicker1;
	private DateTimePicker datePicker2;
	private String [] dutyTexts;//班次文本
	
	//查询日期格式
	private String queryDateFormat;

	/**
	 * Brings an already visible dialog to the front instead of opening a second one.
	 */
	public static void showDialog(CarparkMainFrame frame){
		if(instance != null && instance.isVisible()){
			instance.toFront();
		}else{
			instance = new DutyChargeSearchDialog(frame);
			instance.setTitleInfo(L.get("titleShitCharges"));
			instance.setVisible(true);
		}
	}
	
	/**
	 * Does nothing when the dialog exists but is hidden, so the field is cleared only for a
	 * visible dialog.
	 */
	public static void colseIfShow(){
		if(instance != null && instance.isVisible()){
			instance.dispose();
			instance = null;
		}
	}
	
	/**
	 * Any open date picker popup is hidden first, and the finally block disposes the dialog even
	 * if hiding a picker throws.
	 */
	@Override
	public void dispose() {
		try{
			if( datePicker1 != null && datePicker1.isShow()){
				datePicker1.hidePanel();
			}
			
			if( datePicker2 != null && datePicker2.isShow()){
				datePicker2.hidePanel();
			}
		}finally{
			super.dispose();
		}
	}

	/**
	 * Clearing the static field makes the next showDialog build a fresh dialog rather than reuse
	 * the closed one.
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
	 * Most sizes scale from mainSize against a 1280 by 768 base (a few widths use 1024). Once the
	 * layout is built, the method reads the session's shift and loads it, looking up the earlier
	 * shift at the same time.
	 */
	@Override
	protected void init(JPanel bodyPanel, Dimension bodySize, Dimension mainSize) {
		// Built once per dialog; the trailing ": " lets each label simply append its value.
		if(dutyTexts == null){
			dutyTexts = new String[]{
            		L.get("shiftNumber") + ": ",
            		L.get("shiftStartTime") + ": ",
            		L.get("handOverTime") + ": ",
            		L.get("titleUserName") + ": ",
            		L.get("loginAccount") + ": ",
            		L.get("receivedCash") + ": ",
            };
		}
		
		// The chosen pattern is shared by both date pickers, the parser in gotoPage and the
		// date-range column of the table, so text written into the date fields always parses back;
		// en_US uses month first, other English locales day first, and all other languages year
		// first.
		boolean en = "en".equals( ServiceUtil.getServiceContext().getDateLocale().getLanguage());
		
		//日期查询格式设置
		if( en ){
			if( "US".equals( ServiceUtil.getServiceContext().getDateLocale().getCountry())){
	        	//查询日期格式 = M/d/yyyy HH:mm:ss;
	        	queryDateFormat = "M/d/yyyy HH:mm:ss";
	        }else{
	        	//非US地区 = dd/MM/yyyy HH:mm:ss;
	        	queryDateFormat = "dd/MM/yyyy HH:mm:ss";
	        }
		}else{
			queryDateFormat = "yyyy/MM/dd HH:mm:ss";
		}
		
		bodyPanel.setLayout(new XYLayout());
		
		//标题样式
		Color titleColor = Color.decode("#222222");
		// For a frame 768 pixels high this gives 13; for a frame 1080 pixels high it gives
		// round(18.28), which is 18.
		int titleFontSize = (int)Math.round(mainSize.getHeight() * 13D / 768D);
		
		JLabel dutyTitleLabel = new JLabel(L.get("shiftInfo"));
				
		int titleWidth = (int)(bodySize.width * 0.35);
		int titleHeight = (int)Math.round(mainSize.getHeight() * 35D / 768D);	
		
		int titleX = 0 ;
		int titleY = 0 ;
		
		Font titleFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.BOLD, titleFontSize);
		dutyTitleLabel.setFont(titleFont);
		dutyTitleLabel.setForeground(titleColor);
		bodyPanel.add(dutyTitleLabel, new XYConstraints(titleX, titleY,   titleWidth, titleHeight));		
		
		// The arrow icons are 16/768 of the frame height but never taller than the title row, so
		// they always fit inside it.
		int imageWH = (int)Math.round(mainSize.getHeight() * 16D / 768D);
		
		if(titleHeight < imageWH){
			imageWH = titleHeight;
		}
		
		upIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("arrow_up_333"), imageWH, imageWH));
		downIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("arrow_down_344"), imageWH, imageWH));
		
		buttonRight = SwingUtil.createImageButton(null, null);
		buttonRight.addActionListener(this);
		buttonRight.setActionCommand("queryDutyNum_right");
		
		buttonLeft = SwingUtil.createImageButton(null, null);
		buttonLeft.addActionListener(this);
		buttonLeft.setActionCommand("queryDutyNum_left");
		
		int arrowX;
		int arrowY;

		// The right arrow sits flush with the right edge and is centred vertically in the title
		// row; the left arrow goes two icon widths further left, leaving a one-icon gap, so
		// 16-pixel icons in an 800-wide body land at 784 and 752.
		arrowX = bodySize.width - imageWH;
		arrowY = (titleHeight - imageWH) / 2 ;
		
		bodyPanel.add(buttonRight, new XYConstraints(arrowX, arrowY,   imageWH, imageWH));
		
		arrowX -= imageWH + imageWH;
		
		bodyPanel.add(buttonLeft, new XYConstraints(arrowX, arrowY,   imageWH, imageWH));
		
		//标签样式
		int textTitleWidth0 = (int)Math.round(mainSize.getWidth() * 90D / 1280D);
		int textTitleWidth1 = (int)Math.round(mainSize.getWidth() * 100D / 1280D);
		int textTitleWidth2 = textTitleWidth1;
		// The width left after the three label-title columns is shared equally among the three
		// value columns; a 1000-wide body on a 1280-wide frame gives (1000 - 90 - 100 - 100) / 3 =
		// 236.
		int textFiledWidth = (bodySize.width - textTitleWidth0 - textTitleWidth1 - textTitleWidth2) / 3;
		int textHegiht = (int)Math.round(mainSize.getHeight() * 30D / 768D);
				
		int dutyLabelCount = dutyTexts.length;
		
		int dutyFontSize = (int)Math.round(mainSize.getHeight() * 13D / 768D);
		Font dutyFont = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, dutyFontSize);
		
		dutyLabelList = new ArrayList<JLabel>(dutyLabelCount);
		
		Color textColor = Color.decode("#222222");
		
		int x = 0;
		int y = titleY + titleHeight;
		int w = 0;
		
		//两行三列排列班次信息
		for(int i=0 ; i < dutyLabelCount ; i++){
			// Index i falls in column i % 3, and i == 3 starts the second row; with the numbers
			// above, the labels start at x = 0, 326 and 662 and are 326, 336 and 336 wide, ending
			// at 998.
			if(i == 0 || i == 3){
				w = textTitleWidth0;
			}else if(i == 1 || i == 4 ){
				w = textTitleWidth1;
			}else if(i == 2 || i == 5 ){
				w = textTitleWidth2;
			}			
			if(i == 0 || i == 3){
				x = 0;
				if( i == 3 )
					y += textHegiht;
			}else{
				x += textFiledWidth;
			}
			
			JLabel dutyLabel = new JLabel();
			dutyLabel.setFont(dutyFont);
			dutyLabel.setForeground(textColor);
			
			bodyPanel.add(dutyLabel, new XYConstraints(x, y,   (textFiledWidth + w), textHegiht));
			
			x += w;
			
			dutyLabelList.add(dutyLabel);
		}
		
		//分割线
		JPanel linePanel = new JPanel();
		linePanel.setBackground(Color.decode("#EDEDED"));
		
		int lineHeight = (int)Math.round(mainSize.getHeight() * 1D / 768D);		
		int lineMaginTop = (int)Math.round(mainSize.getHeight() * 8D / 768D);
		
		// y still points at the second label row, so one row height plus the margin moves it below
		// that row to place the separator.
		y += textHegiht + lineMaginTop;

		bodyPanel.add(linePanel, new XYConstraints(0, y,   (bodySize.width), lineHeight));
		
		y += lineHeight;
		
		//标题样式 2
		JLabel dutyTitleLabel2 = new JLabel(L.get("chargeDetails"));
		dutyTitleLabel2.setFont(titleFont);
		dutyTitleLabel2.setForeground(titleColor);	
		
		bodyPanel.add(dutyTitleLabel2, new XYConstraints(titleX, y,   titleWidth, titleHeight));	
		
		int searchMarginTop = 0;
		int searchHeight;
		int searchTWidth;
		
		searchHeight = (int)Math.round(mainSize.getHeight() * 28D / 768D);
		
		searchTWidth =  (int)Math.round(mainSize.getWidth() * 70D / 1280D);
		
		y += titleHeight + searchMarginTop;
		x = 0;
		
		date1Field = new JTextField();
		// The date field is 146/1024 of the frame width plus half of searchTWidth; the same width
		// is used for date2Field.
		int dateWidth = (int)Math.round(mainSize.getWidth() * 146D / 1024D) + (searchTWidth / 2);
		date1Field.setFont(dutyFont);
		date1Field.setEditable(false);
		bodyPanel.add(date1Field, new XYConstraints(x, y,   dateWidth, searchHeight));	
		
		// The picker is created on the first click only and then reused.
		date1Field.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {				
				if( datePicker1 == null ){
					datePicker1 = DateTimePicker.createDateTimePicker( null, queryDateFormat, new DateTimePicker.DateTimePickerCallback(){

						@Override
						public void onPicking(String dateTime) {
							
						}

						@Override
						public void onPickClear() {
							
						}

						@Override
						public void doPick(String dateTime) {
							// A parsed date before queryMinDate or after queryMaxDate is replaced
							// by that bound and written back formatted; if parsing throws, the
							// exception is swallowed and the picked text is used as it is.
							Date date;
							try {								
								date = datePicker1.getFormat().parse( dateTime );								
								if( queryMinDate != null && date.getTime() < queryMinDate.getTime() ){						
									date = queryMinDate;									
									date1Field.setText( datePicker1.getFormat().format( date ) );
									return;
								}							
								if(queryMaxDate != null && date.getTime() > queryMaxDate.getTime() ){									
									date = queryMaxDate;						
									date1Field.setText( datePicker1.getFormat().format( date ) );
									return;
								}							
							} catch (Exception e) {
								
							}			
							
							date1Field.setText( dateTime);
						}

					}, false);	
				}				
				//打开前关闭另一个日期选择器
				if( datePicker2 != null && datePicker2.isShow() ){
					datePicker2.hidePanel();
				}
				
				// A second click on the field closes the open picker; otherwise the picker opens
				// preset to the field's current text.
				if(datePicker1.isShow()){
					datePicker1.hidePanel();
				}else{
					datePicker1.setDateTime(date1Field.getText());
					datePicker1.showPicker(date1Field);
				}
			}
			
		});
		
		x += dateWidth;
		
		JLabel dashLabel = new JLabel("-");
		dashLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dashLabel.setFont(dutyFont);
		dashLabel.setForeground(textColor);
		
		int dashWidth = (int)Math.round(mainSize.getWidth() * 25D / 1280D);
		bodyPanel.add(dashLabel, new XYConstraints(x, y,   dashWidth, searchHeight));
		
		x += dashWidth;
		
		
		date2Field = new JTextField();
		date2Field.setFont(dutyFont);
		date2Field.setEditable(false);
		
		date2Field.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {				
				// Same lazy creation and clamping as the picker on date1Field, but it writes to
				// date2Field.
				if( datePicker2 == null ){
					datePicker2 = DateTimePicker.createDateTimePicker( null, queryDateFormat, new DateTimePicker.DateTimePickerCallback(){

						@Override
						public void onPicking(String dateTime) {
							
						}

						@Override
						public void onPickClear() {
							
						}

						@Override
						public void doPick(String dateTime) {
							Date date;
							try {								
								date = datePicker2.getFormat().parse( dateTime );								
								if( queryMinDate != null && date.getTime() < queryMinDate.getTime() ){						
									date = queryMinDate;									
									date2Field.setText( datePicker2.getFormat().format( date ) );
									return;
								}							
								if(queryMaxDate != null && date.getTime() > queryMaxDate.getTime() ){									
									date = queryMaxDate;						
									date2Field.setText( datePicker2.getFormat().format( date ) );
									return;
								}							
							} catch (Exception e) {
								
							}					
							
							date2Field.setText( dateTime );
						}

					}, false);	
				}
				//打开前关闭另一个日期选择器
				if( datePicker1 != null && datePicker1.isShow() ){
					datePicker1.hidePanel();
				}
				
				if(datePicker2.isShow()){
					datePicker2.hidePanel();
				}else{
					datePicker2.setDateTime(date2Field.getText());
					datePicker2.showPicker(date2Field);
				}				
			}
			
		});
		
		bodyPanel.add(date2Field, new XYConstraints(x, y,   dateWidth, searchHeight));	
		
		int spacing = (int)Math.round(mainSize.getWidth() * 13D / 1280D);
		
		// Keys are -1 for all types, 0 for temporary parking and 1 for recharge or renewal;
		// gotoPage turns 0 into service_type <= 1, turns 1 into service_type > 1, and adds no
		// filter for -1.
		Vector<ComboBoxEntry<Integer>> serviceTypeList = new Vector<ComboBoxEntry<Integer>>();
		serviceTypeList.add(new ComboBoxEntry<Integer>(-1, L.get("allChargeTypes")));
		serviceTypeList.add(new ComboBoxEntry<Integer>(0, L.get("temporaryParkingFee")));
		serviceTypeList.add(new ComboBoxEntry<Integer>(1, L.get("rechargeOrRenewal")));
		
		serviceTypeBox = new JComboBox<ComboBoxEntry<Integer>>(serviceTypeList);
		serviceTypeBox.setSelectedIndex(0);
		serviceTypeBox.setFont(dutyFont);
		
		serviceTypeBox.setBackground(Color.WHITE);
		
		x += dateWidth + spacing;
		
		int typeBoxWidth = (int)Math.round(mainSize.getWidth() * 100D / 1024D) + searchTWidth;
		
		bodyPanel.add(serviceTypeBox, new XYConstraints(x, y,   typeBoxWidth, searchHeight));	
		
		// The button width is the measured width of its caption plus ten spaces of padding.
		int buttonWidth = SwingUtil.getStringFontSize(L.get("buttonQuery") + "          ", dutyFont).width;
		x += typeBoxWidth + spacing;
		
		int buttonX = bodySize.width - buttonWidth;
		
		plateSearch = new PlaceholderTextField();
		plateSearch.setPlaceholder(L.get("plateNumber"));
		plateSearch.setFont(dutyFont);
		plateSearch.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Deferring the call lets the typed character reach the field before getPlate
				// reads and normalizes the text in place.
				SwingUtilities.invokeLater(new Runnable(){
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
		
		// The plate box fills the gap between the type combo and the search button, which is
		// aligned to the right edge, less two spacings.
		int plateSearchWidth = buttonX - (spacing * 2) - x;
		bodyPanel.add(plateSearch, new XYConstraints(x, y, plateSearchWidth, searchHeight));	
		
		searchButton = new JButton(L.get("buttonQuery"));
		searchButton.setActionCommand("queryDetailTran");
		searchButton.addActionListener(this);
		searchButton.setFont(dutyFont);
		
		searchButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		// After this step x equals buttonX, because plateSearchWidth was computed as buttonX - 2 *
		// spacing - x, so the button lands flush right.
		x += plateSearchWidth + spacing * 2 ;
		 
		bodyPanel.add(searchButton, new XYConstraints(x, y,   buttonWidth, searchHeight));	
		
		pagePanel = new PaginationPanel();		
        pagePanel.setGotoPageHandler(this);		
		pagePanel.setBackground(bodyPanel.getBackground());
		
		int pagePanelHeight = (int)Math.round(mainSize.getHeight() * 28D / 768D);
		//初始页码宽度
		int pageNavWidth = (int)Math.round(mainSize.getHeight() * 38D / 768D);
		int pagePanelMarginBottom = (int)Math.round(mainSize.getHeight() * 6D / 768D);	
		int pagePanelWidth = bodySize.width;
		int pagePanelX = 0;
		
		// The pagination bar is anchored to the bottom of the body, with a small margin below it.
		int pagePanelY = bodySize.height - pagePanelHeight - pagePanelMarginBottom;
		
		bodyPanel.add(pagePanel, new XYConstraints(pagePanelX, pagePanelY, pagePanelWidth, pagePanelHeight));
		
		//设置
		pagePanel.setInitPagePanelWidth( pageNavWidth );
		
		//初始化分页面板		
		pagePanel.init( new Dimension( pagePanelWidth, pagePanelHeight), mainSize, 7 );

		dataPanel = new JPanel(new BorderLayout());
		dataPanel.setBackground(bodyPanel.getBackground());
		
		//计算数据表格的面板
		int dataMarginTop = (int)Math.round(mainSize.getHeight() * 15D / 768D);	
		int dataMarginBottom = (int)Math.round(mainSize.getHeight() * 8D / 768D);	
		
		int dataPanelX = 0;
		int dataPanelY = y + searchHeight + dataMarginTop;
		int dataPanelWidth = bodySize.width;
		// The table area runs from just under the search row down to just above the pagination
		// bar.
		int dataPanelHeight = pagePanelY - dataMarginBottom - dataPanelY;
		
		bodyPanel.add(dataPanel,  new XYConstraints(dataPanelX, dataPanelY, dataPanelWidth, dataPanelHeight));
		
		eqTable = new JTable();
		
		int rowHeight = (int)Math.round(mainSize.getHeight() * 30D / 768D);		
		eqTable.setRowHeight(rowHeight);		
		eqTable.setShowGrid(true);
		//init mode
		eqTable.setModel(new SetTableModel(null));
		eqTable.setBackground(dataPanel.getBackground());
		//表格网格的颜色
		eqTable.setGridColor(Color.decode("#D4D8DC"));
		
		//表格字体调为12
		int cellFontSize = (int)Math.round(mainSize.getHeight() * 12D / 768D);
        Font cellFont = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, cellFontSize);
        eqTable.setFont( cellFont );

        eqTable.getTableHeader().setFont(dutyFont);
		
		resultTablePanel = new JScrollPane(eqTable);
		resultTablePanel.setBackground(dataPanel.getBackground());
		resultTablePanel.getViewport().setBackground( Color.decode("#F5F8FD") );
		
		dataPanel.add(resultTablePanel, BorderLayout.CENTER);
		
		// The starting shift comes from the session; if it is null or has no start time,
		// doSeachDutyNumber returns at once and the shift labels stay blank.
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService( ApplicationService.class );
		
		UserSession userSession = appService.getUserSession();
		
		currentNumber = userSession.getDutyNumber();
		
		// Labels 3 and 4 show the logged-in user and are filled only here; doSeachDutyNumber fills
		// the other four.
		if(userSession != null && userSession.getUser() != null){
			dutyLabelList.get(3).setText( dutyTexts[3] + userSession.getUser().getUser_name() );
			dutyLabelList.get(4).setText( dutyTexts[4] + userSession.getUser().getUser_code() );
		}											
		
		// Loads the session's shift and also looks up the earlier one, so the back arrow appears
		// only when an earlier shift exists.
		doSeachDutyNumber( true );
	}
	
	//查询上一班或下一班
	private void doSeachDutyNumber(final boolean up){
		if( currentNumber == null || currentNumber.getStart_time() == null )
			return;
		
		if( datePicker1 != null && datePicker1.isShow() ){
			datePicker1.hidePanel();
		}
		
		if( datePicker2 != null && datePicker2.isShow() ){
			datePicker2.hidePanel();
		}
		
		//查询进行中则不重复提交
		if(!searchButton.isEnabled())
			return;
		
		// Set false here and back to true only in the event-thread finally block or the catch
		// block below, which makes it the busy flag checked at the top of this method, in gotoPage
		// and in actionPerformed.
		searchButton.setEnabled(false);
		bodyPanel.setCursor( new Cursor(Cursor.WAIT_CURSOR));
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit( new Runnable(){
			@Override
			public void run() {
				try {
				
					CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService( CommonDaoService.class );
					
					//查找相邻的班次
					SearchParam p = new SearchParam();
					// The neighbour is the same user at the same host, with the nearest start_time
					// before (sorted descending) or after (sorted ascending) the current one; a
					// one-row page without a count query returns just that row.
					p.addEQ("login_duty_user_code", currentNumber.getLogin_duty_user_code());
					p.addEQ("login_host_no", currentNumber.getLogin_host_no());
					if( up ){
						p.addLT("start_time", currentNumber.getStart_time());
						p.setOrerbySql("start_time DESC");
					}else{
						p.addGT("start_time", currentNumber.getStart_time());
						p.setOrerbySql("start_time ASC");
					}
					
					Pagination page = new Pagination();
					page.setRecordsCount( 1 );
					page.setNeedQueryCount( false );
					page.setGotoPage(1);
					page.setPageSize(1);
					
					CarparkDutyNumber xNumber = (CarparkDutyNumber)commonDaoService.selectOne(p, CarparkDutyNumber.class, page);
					
					//统计本班次收到的现金
					p = new SearchParam(commonDaoService.getTableName(CarparkTransaction.class));
					
					// The cash total covers tran_time from the shift start to its end, or to now
					// for a shift still open, and only pay_method 0 (cash) for this duty number,
					// host and user.
					p.addGTE("tran_time", currentNumber.getStart_time());
					Date endTime;
					if( currentNumber.getEnd_time() != null ){
						endTime = currentNumber.getEnd_time();
					}else{
						endTime = ServiceUtil.getNow();
					}					
					p.addLTE("tran_time", endTime);
					
					p.addEQ("pay_method", 0);
					
					p.addEQ("duty_no", currentNumber.getDuty_no());
					p.addEQ("host_no", currentNumber.getLogin_host_no());
					p.addEQ("operate_user_code", currentNumber.getLogin_duty_user_code());
					
					p.addQueyField("SUM(tran_money) AS total_cash");
					
					Map<String, Object> map = commonDaoService.selectOne(p);
					
					BigDecimal money;
					// No row, an empty row or a null SUM all give zero, so moneyDes is always set.
					if( map == null || map.isEmpty()){
						money = Constants.MONEY_ZERO; 
					}else{
						money = (BigDecimal)map.get("total_cash");
						if( money == null ){
							money = Constants.MONEY_ZERO; 
						}
					}
					
					String moneyDes;
					// A negative total is formatted from its absolute value with a leading minus,
					// so -12.5 is shown as "-" followed by the string for 12.5.
					if( money.doubleValue() >= 0 ){
						moneyDes = ServiceUtil.getMoneyStr(money);							
					}else{
						moneyDes = "-" + ServiceUtil.getMoneyStr(money.abs());
					}
					
					// Uses the same filters as the cash total, ordered by time, and asks for the
					// first page with a count so the pagination text can show the totals.
					p = new SearchParam();				
					p.addEQ("pay_method", 0);
					p.addEQ("duty_no", currentNumber.getDuty_no());
					
					p.addEQ("host_no", currentNumber.getLogin_host_no());
					p.addEQ("operate_user_code", currentNumber.getLogin_duty_user_code());	
					p.addGTE("tran_time", currentNumber.getStart_time());
					p.addLTE("tran_time", endTime);
					p.setOrder_by("tran_time");
										
					final Pagination pagination = new Pagination();
					pagination.setNeedQueryCount(true);
					pagination.setPageSize(recordPageSize);
					pagination.setGotoPage(1);
					
					final List<CarparkTransaction> recordList = commonDaoService.selectList(p, CarparkTransaction.class, pagination);
										
					// All the Swing updates run on the event thread; the values they use were
					// built above and captured as final.
					SwingUtilities.invokeLater( new Runnable(){

						@Override
						public void run() {
							try{
								dutyLabelList.get(0).setText(dutyTexts[0] + currentNumber.getDuty_no() );
								DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
								dutyLabelList.get(1).setText(dutyTexts[1] + df.format(currentNumber.getStart_time()));
								if( currentNumber.getEnd_time() == null)
									dutyLabelList.get(2).setText(dutyTexts[2]);
								else
									dutyLabelList.get(2).setText(dutyTexts[2] + df.format(currentNumber.getEnd_time()));
								
								dutyLabelList.get(5).setText(dutyTexts[5] + moneyDes);
								
								// Resets every filter to cover the whole shift: all charge types,
								// the full date range and an empty plate.
								serviceTypeBox.setSelectedIndex( 0 );
								SimpleDateFormat df1 = new SimpleDateFormat( queryDateFormat );
								
								date1Field.setText( df1.format( currentNumber.getStart_time()) );
								date2Field.setText( df1.format( endTime ));
								plateSearch.setText( "" );
								
								queryMinDate = currentNumber.getStart_time();
								queryMaxDate = endTime;
								
								// Only the neighbour in the searched direction is replaced; the
								// other one was set by actionPerformed, or stays null on the first
								// load.
								if(up){
									upNumber = xNumber;
								}else{
									downNumber = xNumber;
								}
								
								// With both neighbours, the left arrow goes to the later shift and
								// the right arrow to the earlier one. With only one neighbour, the
								// right arrow carries it and the left arrow is blanked; with none,
								// both are blanked and ignore clicks.
								if( downNumber != null && upNumber != null ){
									buttonLeft.setIcon( downIcon );
									buttonLeft.setCursor(new Cursor(Cursor.HAND_CURSOR));
									buttonLeft.setToolTipText( L.get("nextShift"));
									buttonRight.setIcon( upIcon );									
									buttonRight.setCursor(new Cursor(Cursor.HAND_CURSOR));
									buttonRight.setToolTipText( L.get("lastShift"));
								}else{
									if( downNumber != null && upNumber == null ){
										buttonLeft.setToolTipText( null );
										buttonLeft.setIcon( null );
										buttonLeft.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
										buttonRight.setIcon( downIcon );
										buttonRight.setCursor(new Cursor(Cursor.HAND_CURSOR));
										buttonRight.setToolTipText( L.get("nextShift"));
									}else if( downNumber == null && upNumber != null ){
										buttonLeft.setToolTipText( null );
										buttonLeft.setIcon( null );
										buttonLeft.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
										buttonRight.setIcon( upIcon );
										buttonRight.setCursor(new Cursor(Cursor.HAND_CURSOR));
										buttonRight.setToolTipText( L.get("lastShift"));
									}else{										
										buttonRight.setToolTipText( null );
										buttonRight.setIcon( null );
										buttonRight.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
										
										buttonLeft.setToolTipText( null );
										buttonLeft.setIcon( null );
										buttonLeft.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
									}
								}
								eqTable.setModel(new SetTableModel(recordList));
								
								pagePanel.setPagination( pagination, L.get("pageTotal") + ": " + pagination.getRecordsCount() + ", " + L.get("pageNumber") + ": " + pagination.getCurrentPage() + "/" + pagination.getTotalPages());							
							}finally{
								searchButton.setEnabled(true);
								bodyPanel.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));
							}
						}	
						
					});						
				} catch (final Throwable e) {
					// A failure before the result is posted frees the busy flag, restores the
					// cursor and logs the error, and the dialog keeps showing the previous data.
					searchButton.setEnabled(true);
					bodyPanel.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));
					GuiLog.getLog().warn("", e);
				}
			}});
	}
	
	/**
	 * A read-only model over one page of transactions; a null list gives zero rows.
	 */
	private class SetTableModel extends AbstractTableModel{
		private static final long serialVersionUID = 5225431626950004306L;
		/**
		 * Ten columns, whose order must match the case numbers in getValueAt.
		 */
		private String[] titleHeaders = {L.get("labelTime"), L.get("paymentMethodCash"), L.get("labelOperator"), L.get("labelLane"), L.get("labelHost"), L.get("plateNumber"), L.get("labelType"), L.get("labelEntryTime"), L.get("chargeType"), L.get("labelDescription")};
		
		private List<CarparkTransaction> dataList;
		/**
		 * df formats the transaction and entry times; df1 is created on first use for the date
		 * ranges in the description column.
		 */
		DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
		private SimpleDateFormat df1;
		
		private SetTableModel(List<CarparkTransaction> dataList){
			this.dataList = dataList;
		}
		@Override
		public int getColumnCount() {
			return titleHeaders.length;
		}

		@Override
		public int getRowCount() {
			return dataList == null ? 0 : dataList.size();
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			String v = null;	
			// Any out-of-range row returns an empty cell instead of throwing.
			if( dataList == null || dataList.isEmpty() ) {
				return "";
			}
			
			if( row >= dataList.size() )
				return "";
						
			final CarparkTransaction t = dataList.get(row);	
			switch(col){
				case 0:
					v = t.getTran_time() == null ? null : df.format( t.getTran_time() );
					break;	
				case 1:
					// A negative amount is formatted from its absolute value with a leading minus,
					// as the cash total is.
					v = t.getTran_money() == null ? null : t.getTran_money().doubleValue() >= 0 ? ServiceUtil.getMoneyStr(t.getTran_money()) : "-" + ServiceUtil.getMoneyStr(t.getTran_money().abs() );
					break;
				case 2:					
					v = t.getOperate_user_name();
					break;
				case 3:
					v = t.getTran_channel_name();
					break;
				case 4:
					v = t.getHost_name();
					break;						
				case 5:			
					v = t.getPlate_number();
					break;	
				case 6:	
					// Joins the passport type and the car type as "A, B", falls back to the car
					// type alone when the passport type is empty, and gives null when both are
					// missing.
					v = t.getPassport_type_name();
					
					if( v == null || v.length() == 0 ){
						v = t.getCar_type_name();
					}else{
						if( t.getCar_type_name() != null && t.getCar_type_name().length() > 0 ){
							v += ", " + t.getCar_type_name();
						}
					}
					break;
				case 7:
					v = t.getEnter_time() == null ? null : df.format(t.getEnter_time());
					break;					
				case 8:				
					// Maps the service type code to its display text through Constants; an unknown
					// code gives null, which is shown as an empty cell.
					v = t.getService_type() == null ? null : (String)Constants.getTranServiceTypeMap().get( t.getService_type() );
					break;
				case 9:				
					// Starts from tran_des, which the cases below replace. Type 0 shows the
					// charge, the discount and any other payments; for example a charge of 20 with
					// discount_money 5 and period_multi_free 3 shows a discount of 8. Types 2 and
					// 3 show a start and end date, and types 5 and 6 show the recharge amount.
					v = t.getTran_des();
					if(t.getService_type() != null){
						if(t.getService_type().intValue() == 0){
							
							v = L.get("parkingCharge") + ": " + ServiceUtil.getMoneyStr( t.getShould_charge() == null ? Constants.MONEY_ZERO : t.getShould_charge());
							BigDecimal tx = t.getDiscount_money();
							if(tx == null) tx = Constants.MONEY_ZERO;
							if(t.getPeriod_multi_free() != null && t.getPeriod_multi_free().doubleValue() > 0){
								tx = tx.add(t.getPeriod_multi_free());
							}
							
							if( tx.doubleValue() > 0){
								v += ", " + L.get("labelDiscount") + ": " + ServiceUtil.getMoneyStr( tx );
							}
							if( t.getAlready_paid() != null && t.getAlready_paid().doubleValue() > 0 ){
								v += ", " + L.get("otherPayments") + ": " + ServiceUtil.getMoneyStr(t.getAlready_paid());
							}
						}else if(t.getService_type().intValue() == 2 || t.getService_type().intValue() == 3)
						{
							if( t.getStart_date() != null && t.getEnd_date() != null ){
								if(df1 == null){
									df1 = new SimpleDateFormat( queryDateFormat );
								}
								
								v = L.get("startDate") + ": " + df1.format(t.getStart_date()) + ", " + L.get("endDate")+ ": " +  df1.format(t.getEnd_date());
							}
						}else if(t.getService_type().intValue() == 5 || t.getService_type().intValue() == 6){
							
							if( t.getRecharge_money() != null){
								v = L.get("rechargeParkingFee") + ": " + ServiceUtil.getMoneyStr(t.getRecharge_money());
							}							
						}
					}
					break;	
				default :
					break;
			}
			if( v == null )
				v = "";	
			
			// Puts the cell text on the renderer's tooltip so long values can be read on hover; an
			// empty cell clears it.
			TableCellRenderer render = eqTable.getCellRenderer(row, col);
			
			if( render instanceof DefaultTableCellRenderer ){
				if( v != null && v.length() > 0){
					((DefaultTableCellRenderer)render).setToolTipText(v);
				}else{
					((DefaultTableCellRenderer)render).setToolTipText(null);
				}
			}

			return v;
		}

		 /**
		  * Column names come from titleHeaders, which is why its order must match the switch in
		  * getValueAt.
		  */
		 public String getColumnName(int column){
			 return titleHeaders[column] ;
         }
	}

	/**
	 * Called by pagePanel when the page changes, and by the search button and Enter with
	 * recordsCount -1 so the total is counted again. It reads and clamps the filters on the event
	 * thread and runs only the query in the background.
	 */
	@Override
	public void gotoPage(int goPage, int pageSize, int recordsCount, int currentPage, int totalPages) {
		if( datePicker1 != null && datePicker1.isShow() ){
			datePicker1.hidePanel();
		}
		
		if( datePicker2 != null && datePicker2.isShow() ){
			datePicker2.hidePanel();
		}
		
		final Pagination pagination = new Pagination();
		// A negative count asks the query to count the records; otherwise the known count is
		// reused and no count query runs.
		if(recordsCount < 0 ){
			//查询总条目
			pagination.setNeedQueryCount(true);
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);				
		}else{
			pagination.setNeedQueryCount(false);
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);		
			pagination.setRecordsCount( recordsCount );
		}		
		
		String date1str = date1Field.getText();
		
		Date beginDate = null;
		SimpleDateFormat df = new SimpleDateFormat( queryDateFormat );
		
		// Text that cannot be parsed leaves beginDate null, and the clamp below then sets it to
		// the shift start.
		if(date1str != null && date1str.length() > 0 ){
			try {
				//(开始时间)
				beginDate = df.parse( date1str );				
			} catch (Exception e1) {
			}
		}
		
		//限制在班次时间范围内
		if( queryMinDate != null && ( beginDate == null || ( beginDate.getTime() < queryMinDate.getTime()) ) ){						
			beginDate = queryMinDate;									
			date1Field.setText( df.format( beginDate ) );	
		}
		
		String date2str = date2Field.getText();
		Date endDate = null;
		
		if(date2str != null && date2str.length() > 0 ){
			try {
				//(结束时间)
				endDate = df.parse( date2str );				
			} catch (Exception e1) {
			}
		}
		
		// Same rule at the other end: an empty, unparsable or too-late end date becomes the shift
		// end and is written back.
		if(queryMaxDate != null && ( endDate == null || ( endDate.getTime() > queryMaxDate.getTime()) ) ){			
			endDate = queryMaxDate;						
			date2Field.setText( df.format( endDate ) );
		}
		
		// A begin date after the end date shows an empty table with a zero count, and no query
		// runs.
		if( beginDate != null && endDate != null && ( beginDate.getTime() > endDate.getTime() )){
			pagination.setRecordsCount(0);
			pagination.calculatePage();
			
			eqTable.setModel(new SetTableModel(null));
			pagePanel.setPagination( pagination, L.get("pageTotal") + ": " + pagination.getRecordsCount() + ", " + L.get("pageNumber") + ": " + pagination.getCurrentPage() + "/" + pagination.getTotalPages());
			return;
		}
		
		SearchParam p = new SearchParam();
		// The duty number, host and user all come from currentNumber, so the search always stays
		// within the shown shift.
		p.addEQ("pay_method", 0);//现金支付才是记录人交来的现金
		
		p.addEQ("duty_no", currentNumber.getDuty_no());
		
		p.addEQ("host_no", currentNumber.getLogin_host_no());
		p.addEQ("operate_user_code", currentNumber.getLogin_duty_user_code());
		
		p.setOrder_by("tran_time");
		
		if( beginDate != null ){
			p.addGTE("tran_time", beginDate);
		}
			
		
		if( endDate != null ){			
			p.addLTE("tran_time", endDate);	
		}	
		
		
		// Combo key 0 (temporary parking) becomes service_type <= 1 and key 1 (recharge or
		// renewal) becomes service_type > 1; key -1 adds no condition.
		ComboBoxEntry<?> entry = (ComboBoxEntry<?>)serviceTypeBox.getSelectedItem();
		if( entry != null ){
			Integer value = (Integer)entry.getKey();
			if(value != null){
				if( value.intValue() == 0 ){
					p.addLTE("service_type", 1);
				}else if( value.intValue() == 1 ){
					p.addGT("service_type", 1);
				}
			}
		}
		
		// Besides returning the filter, getPlate rewrites the field with the normalized text.
		String plate = getPlate();
		
		if(plate != null && plate.length() > 0)
			p.addLike("plate_number", plate);

		p.setOrder_by("tran_time");
		
		// The busy check comes after the date fields have been clamped, so a click during a
		// running query can still rewrite those fields but sends no second query.
		if(!searchButton.isEnabled())
			return;
		
		searchButton.setEnabled(false);
		bodyPanel.setCursor( new Cursor(Cursor.WAIT_CURSOR));
				
		// The query and pagination objects are used only by this job once it is submitted, and the
		// event-thread part installs the new rows and page text.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit( new Runnable(){

			@Override
			public void run() {
				try{
					CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService( CommonDaoService.class );
					
					final List<CarparkTransaction> recordList = commonDaoService.selectList(p, CarparkTransaction.class, pagination);				
			
					SwingUtilities.invokeLater( new Runnable(){
	
						@Override
						public void run() {
							try{
								eqTable.setModel(new SetTableModel(recordList));
								
								pagePanel.setPagination( pagination, L.get("pageTotal") + ": " + pagination.getRecordsCount() + ", " + L.get("pageNumber") + ": " + pagination.getCurrentPage() + "/" + pagination.getTotalPages());
							}finally{
								searchButton.setEnabled(true);
								bodyPanel.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));
							}
						}	
						
					});	
				} catch (final Throwable e) {
					searchButton.setEnabled(true);
					bodyPanel.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));
					GuiLog.getLog().warn("", e);					
				}
			}});		
	}

	/**
	 * Returns an empty string while the field shows only its placeholder. Otherwise it trims,
	 * upper-cases, and removes full-width (U+3000) and ASCII spaces, so " ab 12 " becomes "AB12",
	 * which gotoPage uses as a LIKE filter.
	 */
	private String getPlate() {
		final String text = plateSearch.getText();
		String plate = text;
		
		if( plate == null)
			plate = "" ;
		
		if(text.equals(plateSearch.getPlaceholder()))
			return "";
				
		plate = plate.trim();	
		
		//大写
		plate = plate.toUpperCase();
		
		//去掉全角
		plate = plate.replaceAll("\u3000", "");
		
		//去掉半角
		plate = plate.replaceAll(" ", "");
		
		// The field is rewritten only when the text actually changed, so unchanged input is left
		// as it is.
		if( !plate.equals( text ) ){
			plateSearch.setText( plate );
		}

		return plate;
	}
	
	/**
	 * Enter runs the same search as the button: page one, with the total counted again.
	 */
	@Override
	protected void onPressEnter() {
		gotoPage( 1, recordPageSize, -1, 0, 0 );
	}

	/**
	 * Arrow buttons are told apart by icon rather than by command suffix, and a button with no
	 * icon has no neighbour behind it. Stepping to the earlier shift moves the current shift into
	 * downNumber, promotes upNumber and clears it for the new lookup; when shifts A, B and C are
	 * in order and B is shown, clicking up leaves down = B, current = A and up = null until the
	 * query finds the shift before A.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if( cmd == null )
			return ;
		
		if( cmd.startsWith("queryDutyNum_")){
			JButton b = (JButton)e.getSource();
			Icon icon = b.getIcon();
			
			if(icon == null )
				return ;
			
			//查询进行中则不切换班次
			if(!searchButton.isEnabled())
				return ;
			
			if(icon == upIcon){
				if( upNumber != null ){
					downNumber = currentNumber;
					currentNumber = upNumber;
					upNumber = null;
					doSeachDutyNumber(true);
				}
			}else if( icon == downIcon ){
				if( downNumber != null ){
					upNumber = currentNumber;
					currentNumber = downNumber;
					downNumber = null;
					doSeachDutyNumber(false);
				}
			}
			
		}else if( "queryDetailTran".equals( cmd )){
			// The search button always restarts at page one with a fresh count, using the current
			// filters.
			gotoPage( 1, recordPageSize, -1, 0, 0 );
		}
	}
}
