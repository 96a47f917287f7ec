/*
 * Shows a paged, searchable list of vehicles still inside the car park: presence records with an
 * entry time and no exit time, newest first. Typing, paging and reload requests go through
 * gotoPage, which queues a (plate filter, page) pair. queryResult0 allows one query on the worker
 * pool at a time, runs only the newest queued request, and hands the rows to setRecordList on the
 * Swing thread under setTableLock. Rows can open a channel menu to let a car out by hand, or a
 * popup to correct a misread plate. canPaint, switched by onSelect and onDisSelect, pauses
 * painting, input and queries while the panel is hidden. init must run first because it builds the
 * rows, the pager and both popups.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.login.CarparkMainFrame.RoundPanelButton;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Serves as its own pager callback, as the mouse listener for the search icon and table cells, and
 * as the action listener for exit-channel menu items and the plate input's left and right buttons.
 */
public class MainPresenceRecordPanel extends JPanel implements GotoPageHandler, MouseListener, ActionListener {

	private static final long serialVersionUID = 7678660479349421499L;
	
	private JTextField plateField;
	
	
	/**
	 * Colours ending in 0 are for the idle search box showing the placeholder; colours ending in 1
	 * are for the focused box while the user types.
	 */
	private Color searchFontColor0 = Color.decode("#A0A3A3");
	private Color searchLine0 = Color.decode("#E0E4E9");
	private Color searchLine1 = Color.decode("#42A5F5");
	private Color searchFontColor1 = Color.decode("#616874");
	
	/**
	 * searchBorder0 is a thin grey bottom line for the idle box; searchBorder1 is a thicker blue
	 * line shown while the field has focus.
	 */
	private Border searchBorder0;
	private Border searchBorder1;
	private Font   searchFont0;
	private Font   searchFont1;
	
	private CarparkMainFrame mainFrame;
	private PaginationPanel pagePanel;
	
	/**
	 * One panel per visible table row, built once in init; its size is also the page size sent to
	 * each query.
	 */
	private List<RowPanel> rowPanelList;
	
	private Color platecolor = Color.decode("#337AB7");
	private Color timeColor = Color.decode("#2b425b");
	private Color exitColor = Color.decode("#C288CC");
	private Color cellFontColor = Color.decode("#758697");
	
	private Color rowBorderColor = Color.decode("#E9E9E9");
	
	private int rowBorderSize;
	
	/**
	 * Target size for plate thumbnails, set from the first table column in RowPanel.init and used
	 * when resizing images from disk.
	 */
	private int cellPlatePicWidth;
	private int cellPlatePicHeight;
	
	/**
	 * Lists the exit channels when a car's area has more than one; doExitPass fills it at the
	 * moment it is opened.
	 */
	private JPopupMenu selectPlateChanelPopupMenu;
	
	private Dimension popupMenuItemSize;
	private Font popupMenuItemFont;
	
	/**
	 * False while the panel is not selected; custom repaint overrides, click and action handlers,
	 * refreshPic and reload all check it first.
	 */
	private boolean canPaint = true;
	/**
	 * Set when a reload is asked for while hidden, so onSelect can run it once the panel becomes
	 * visible again.
	 */
	private volatile boolean needReload = false;
	/**
	 * Time the last query was started, in service-context milliseconds; reload uses it to space
	 * queries at least 3000 ms apart.
	 */
	private volatile long relodTimeMills;
	/**
	 * Makes sure at most one delayed reload is waiting at any time.
	 */
	private AtomicBoolean delayReloading = new AtomicBoolean(false);
	
	
	/**
	 * The plate-edit popup currently on screen, or null; every path that closes it hides it and
	 * then sets it back to null.
	 */
	private Popup modifyPlatePop;
	
	
	private ImageIcon editPenIcon;
	
	private ModifyPlatePanel modifyPlatePanel;
	
	/**
	 * Pending (plate filter, page) requests; a query run takes only the newest one and drops the
	 * rest.
	 */
	private ConcurrentLinkedQueue<KeyValueEntry<String, Integer>> queryQueue0 = new ConcurrentLinkedQueue<>();
	/**
	 * True from the moment a query is submitted until its result is handed back on the Swing
	 * thread.
	 */
	private AtomicBoolean querying0 = new AtomicBoolean(false);
	
	/**
	 * Placeholder shown in the empty, unfocused search field; getInputPlate treats it as an empty
	 * filter.
	 */
	private String emptyPlateTip = "输入任意车牌字符查询";
	/**
	 * Guards the row state that refreshPic reads and writes, so that picture updates and
	 * setRecordList never touch the rows at the same time.
	 */
	private final Object setTableLock = new Object();
	
	
	
	public JTextField getPlateField() {
		return plateField;
	}
	
	
	/**
	 * Builds the layout once; sizes scale from a 1024x768 reference. For example, a root height of
	 * 1080 gives searchHeight = round(1080*30/768) = 42.
	 */
	public void init(Dimension size,CarparkMainFrame frame) {
		mainFrame = frame;
		setLayout(new XYLayout());
		
		
		int searchHeight = (int)Math.round((frame.getRootSize().getHeight()*30/768));
		
		JLabel titleLabel = new JLabel("在场车辆");
		int titleFontSize = (int)Math.round((frame.getRootSize().getHeight()*16/768));
		Font titleFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, titleFontSize);
		titleLabel.setFont(titleFont);
		titleLabel.setForeground(Color.decode("#758697"));
		// Title width is (text length + 3) font sizes; a 4-character title at 16 px gives 112 px.
		int titleWidth = (titleLabel.getText().length()+3)*titleFontSize;
		int titleHeight = searchHeight;
		int titleX = 0;
		int tilleY = 0;
		add(titleLabel,new XYConstraints(titleX,tilleY,titleWidth,titleHeight));
		
		
		
		int margLeft = (int)Math.round(frame.getRootSize().getWidth()*6/1024);
		// Repaint is suppressed while canPaint is false, so a hidden panel does no painting.
		JPanel searchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			public void repaint(long tm, int x, int y, int width, int height) {
		        if(MainPresenceRecordPanel.this.canPaint){
		        	super.repaint(tm, x, y, width, height);
		        }
		    }
		};
		searchPanel.setBackground(getBackground());
		searchPanel.setLayout(new BorderLayout());
		
		int searchFontSize = (int)Math.round((frame.getRootSize().getHeight()*14/768));
		searchFont0 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, searchFontSize);
		int searchFontSize1 = (int)Math.round((frame.getRootSize().getHeight()*16/768));
		searchFont1 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, searchFontSize1);
		// The search box is 13 font-sizes wide and right-aligned, so it starts at size.width minus
		// its width.
		int searchWidth = searchFontSize*13;
		int searchX = size.width - searchWidth;
		int searchY = 0;
		add(searchPanel,new XYConstraints(searchX,searchY,searchWidth,searchHeight));
		
		plateField = new JTextField() {
			private static final long serialVersionUID = 1L;
			public void repaint(long tm, int x, int y, int width, int height) {
		        if(MainPresenceRecordPanel.this.canPaint){
		        	super.repaint(tm, x, y, width, height);
		        }
		    }
		};
		plateField.setBorder(BorderFactory.createEmptyBorder(0,margLeft,0,0));
		plateField.setFont(searchFont0);
		searchPanel.add(plateField,BorderLayout.CENTER);
		JLabel searchIconLabel = new SearchIconLabel();
		searchIconLabel.addMouseListener(this);
		searchIconLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		Image simg = CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("search32");
		if(simg!=null){
			searchIconLabel.setIcon(new ImageIcon(SwingUtil.resizeImage(simg, searchFontSize1, searchFontSize1)));
		}
		searchPanel.add(searchIconLabel,BorderLayout.EAST);
		int b1 = (int)Math.round((frame.getRootSize().getHeight()*1.0f/768));//底部框线大小
		int b2 = (int)Math.round((frame.getRootSize().getHeight()*2.0f/768));//输入焦点宽度
		searchBorder0 = BorderFactory.createMatteBorder(0,0,b1,0,searchLine0);
		searchPanel.setBorder(searchBorder0);
		searchBorder1 = BorderFactory.createMatteBorder(0,0,b2,0,searchLine1);
		
		plateField.setBackground(searchPanel.getBackground());
		plateField.setForeground(searchFontColor0);
		plateField.setText(emptyPlateTip);
		// Each typed character queues a page-1 query. The call is deferred to the Swing queue so
		// it reads the field after the character is inserted.
		plateField.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
				 if(!canPaint){
				    	return;
				    }
				    SwingUtilities.invokeLater(new Runnable() {
						@Override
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
		plateField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				// When focus is lost with an empty field, the placeholder, grey colour, smaller
				// font and thin border come back.
				if("".equals(plateField.getText())){
					searchPanel.setBorder(searchBorder0);
					plateField.setText(emptyPlateTip);
					plateField.setForeground(searchFontColor0);
					plateField.setFont(searchFont0);
				}
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				// Focusing the search box closes the channel menu and the plate-edit popup, so the
				// popups never stay open while the user searches.
				if(selectPlateChanelPopupMenu!=null && selectPlateChanelPopupMenu.isVisible()){
					selectPlateChanelPopupMenu.setVisible(false);
				}
				searchPanel.setBorder(searchBorder1);
				// The placeholder is cleared only if it is still the text, so a real filter
				// survives regaining focus.
				if(emptyPlateTip.equals(plateField.getText())){
					plateField.setText("");
					plateField.setForeground(searchFontColor1);
					plateField.setFont(searchFont1);
				}
				
				if(modifyPlatePanel!=null){
					modifyPlatePanel.inputPanel.distory0();
					
				}
				if(modifyPlatePop!=null){
					modifyPlatePop.hide();
					modifyPlatePop = null;
				}
			}
		});
		
		
		
		// The pager sits along the bottom edge, and its page requests come back through the
		// five-argument gotoPage.
		pagePanel = new PaginationPanel();
		pagePanel.setGotoPageHandler(this);
		pagePanel.setBackground(getBackground());
		int pagePanelHeight = (int)Math.round((frame.getRootSize().getHeight()*28/768));
		int pagePanelWidth = size.width;
		int pagePanelX = 0;
		int pagePanelY = size.height - pagePanelHeight;
		
		add(pagePanel,new XYConstraints(pagePanelX,pagePanelY,pagePanelWidth,pagePanelHeight));
		pagePanel.init(new Dimension(pagePanelWidth,pagePanelHeight),frame.getRootSize(),4);
		
		
		
		int marginTop = (int)Math.round((frame.getRootSize().getHeight()*8/768));
		int marginBottom = (int)Math.round((frame.getRootSize().getHeight()*5/768));
		
		
		int tableWidth = size.width;
		int tableX = 0;
		// The table fills the space between the search bar plus marginTop and the pager minus
		// marginBottom.
		int tableY = searchY + searchHeight + marginTop;
		int tableHeight = pagePanelY - tableY - marginBottom;
		JPanel tablePanel = new JPanel();
		tablePanel.setBackground(getBackground());
		add(tablePanel,new XYConstraints(tableX,tableY,tableWidth,tableHeight));
		
		
		int rowHeight0 = (int)Math.round((frame.getRootSize().getHeight()*28/768));
		// Row count is the number of nominal rows that fit; the real row height then spreads the
		// leftover pixels. For example, a 300 px table with 28 px rows gives 10 rows of 30 px; if
		// the table is shorter than one row, the guard avoids dividing by zero.
		int rowCount = (int)tableHeight/rowHeight0;
		int rowHeight = rowCount == 0 ? 0 : (int)tableHeight/rowCount;
		
		rowPanelList = new ArrayList<>(rowCount);
		tablePanel.setLayout(new GridLayout(rowCount,1));//行与行无边距
		
		rowBorderSize = (int)Math.round((frame.getRootSize().getHeight()*1.0f/768));
		
		int cellFontSize =  (int)Math.round((frame.getRootSize().getHeight()*13/768));
		
		int endiPenWidth = (int)Math.round((frame.getRootSize().getHeight()*9/768));
		// The pen icon is placed beside plate text in rows whose plate can be edited.
		editPenIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("highlighter"),endiPenWidth,endiPenWidth));
		
		Font cellFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, cellFontSize);
		for(int i=0;i<rowCount;i++){
			RowPanel p = new RowPanel();
			p.setBackground(tablePanel.getBackground());
			rowPanelList.add(p);
			tablePanel.add(p);
			p.init(tableWidth, rowHeight - rowBorderSize, cellFont,cellFontSize);//留出行线高度
			
		}
		
		
		// The menu is created empty here and is filled when a car with several exit channels is
		// clicked.
		selectPlateChanelPopupMenu = new JPopupMenu();
		selectPlateChanelPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
		int itemFontSize = (int)Math.round((frame.getRootSize().getHeight()*14/768));
		popupMenuItemFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, itemFontSize);
		// Menu items are 8 font-sizes wide and about 25/768 of the root height tall.
		int itemWeight = itemFontSize*8;
		int itemHeight = (int)Math.round((frame.getRootSize().getHeight()*25/768));
		popupMenuItemSize = new Dimension(itemWeight,itemHeight);
		
		
		// One edit panel is built here and reused for every plate edit; mouseClicked loads a row
		// into it before each show.
		modifyPlatePanel = new ModifyPlatePanel();
		int modifyPlateWidth = (int)Math.round((frame.getRootSize().getWidth()*300/1024));
		int modifyPlateHieght = (int)Math.round((frame.getRootSize().getHeight()*200/768));
		modifyPlatePanel.init(new Dimension(modifyPlateWidth,modifyPlateHieght),frame.getRootSize());
		
	}
	
	/**
	 * The title item shows the plate and is ignored by actionPerformed; the other items carry the
	 * channel number and plate that a click sends to doPassExit.
	 */
	private static class SelectChannelMenuItem extends JMenuItem{
		private static final long serialVersionUID = 1L;
		private boolean isTitle;
		private volatile String channelNo;
		private volatile String plateNumber;
	}
	
	/**
	 * actionPerformed and mouseClicked detect the search icon by this class; like the search
	 * field, it does not repaint while hidden.
	 */
	private class SearchIconLabel extends JLabel{
		
		private static final long serialVersionUID = 1L;
		public void repaint(long tm, int x, int y, int width, int height) {
	        if(MainPresenceRecordPanel.this.canPaint){
	        	super.repaint(tm, x, y, width, height);
	        }
	    }
	}
	
	/**
	 * Row of five cells in a fixed order: picture, plate, entry time, area, and exit action or
	 * scan source. enter_plate_pic and picSuccess record whether the picture for the shown path
	 * has been drawn yet, so refreshPic can retry.
	 */
	private class RowPanel extends JPanel{
		private static final long serialVersionUID = 1L;

		
		private List<CellLabel> cellList;
		
		private volatile String enter_plate_pic;
		private volatile boolean picSuccess;
	
		
		/**
		 * Columns are laid out left to right: picture, plate and time get scaled fixed widths, the
		 * exit cell gets 3 font sizes + 5 at the right edge, and the area column takes what is
		 * left between them. With a 13 px font the exit cell is 44 px.
		 */
		private void init(int rowWidth,int rowHeight,Font font,int fontSize){
			setLayout(new XYLayout());
			int cellHeight = rowHeight;
			
			cellList = new ArrayList<>(5);
			
			int x = 0;
			int y = 0;
			int width = (int)Math.round((mainFrame.getRootSize().getHeight()*80/768));//车辆图片
			CellLabel cell = new CellLabel();
			cell.setFont(font);
			cell.setForeground(cellFontColor);
			add(cell,new XYConstraints(x,y,width,cellHeight));
			cellList.add(cell);
			// Each row writes these shared fields; the values are the same for every row, because
			// rows share one height.
			cellPlatePicWidth = width;
			cellPlatePicHeight = cellHeight-4;
			
			x+=width;
			cell = new CellLabel();
			cell.setIconTextGap(0);
			width = (int)Math.round((mainFrame.getRootSize().getWidth()*95/1024));// 车牌
			cell.setHorizontalAlignment(SwingConstants.CENTER);
			cell.setFont(font);
			cell.setHorizontalTextPosition(SwingConstants.LEFT);
			cell.setForeground(platecolor);
			cell.cmd = "modifyPlate";
			// The plate cell listens for edit clicks only when the deploy type is not 1;
			// setRecordList and mouseClicked check the same setting.
			if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()!=1){
				cell.addMouseListener(MainPresenceRecordPanel.this);//修改车牌
			}
			add(cell,new XYConstraints(x,y,width,cellHeight));
			cellList.add(cell);
			
			x+=width;
			cell = new CellLabel();
			width = (int)Math.round((mainFrame.getRootSize().getWidth()*110/1024));///入场时间
			cell.setHorizontalAlignment(SwingConstants.CENTER);
			cell.setFont(font);
			cell.setForeground(timeColor);
			add(cell,new XYConstraints(x,y,width,cellHeight));
			cellList.add(cell);
			
			
			
			int rightWidth = 3*fontSize + 5;//xx字出场
			int rightX = rowWidth - rightWidth;
			
			x+=width;
		  width = rightX - x;//区域
			cell = new CellLabel();
			cell.setHorizontalAlignment(SwingConstants.CENTER);
			cell.setFont(font);
			cell.setForeground(cellFontColor);
			add(cell,new XYConstraints(x,y,width,cellHeight));
			cellList.add(cell);
			
			x += width;
			width = rowWidth - x;
			cell = new CellLabel();
			cell.setHorizontalAlignment(SwingConstants.RIGHT);
			cell.setFont(font);
			cell.setForeground(exitColor);
			
			// The exit cell always listens, but a click does nothing unless setRecordList gave the
			// cell a dataMap.
			cell.cmd="exitPass";
			cell.addMouseListener(MainPresenceRecordPanel.this);
			add(cell,new XYConstraints(x,y,width,cellHeight));
			cellList.add(cell);
		}
	}
	
	/**
	 * cmd tells mouseClicked what a click on this cell means; dataMap holds the record row while
	 * the cell can be clicked, and null otherwise.
	 */
	private class CellLabel extends JLabel{
		private static final long serialVersionUID = 1L;
		private String cmd;
		
		private volatile Map<String, Object> dataMap;
	}

	/**
	 * Re-enables input and paging, and runs at most one reload that was put off while hidden, on
	 * the page the pager currently shows.
	 */
	public void onSelect() {
		canPaint = true;
		if(plateField!=null){
			plateField.setEnabled(true);
		}
		if(pagePanel!=null){
			pagePanel.setCanHandleAction(true);
		}
		if(needReload){
			needReload = false;
			gotoPage(pagePanel==null?1:pagePanel.getCurrentPage());
		}
	}
	
	/**
	 * Blocks input and paging and closes both popups, so nothing stays floating over whatever view
	 * replaces this one.
	 */
	public void onDisSelect() {
		canPaint = false;
		if(plateField!=null){
			plateField.setEnabled(false);
		}
		if(pagePanel!=null){
			pagePanel.setCanHandleAction(false);
		}
		
		if(selectPlateChanelPopupMenu!=null && selectPlateChanelPopupMenu.isVisible()){
			selectPlateChanelPopupMenu.setVisible(false);
		}
		
		if(modifyPlatePanel!=null){
			modifyPlatePanel.inputPanel.distory0();
			
		}
		if(modifyPlatePop!=null){
			modifyPlatePop.hide();
			modifyPlatePop = null;
		}
	}
	
	/**
	 * Retries thumbnails that failed to load when the page was built. Paths of rows with no
	 * picture are gathered under the lock, loaded and resized on the worker pool, then applied on
	 * the Swing thread. A running query cancels the retry, because setRecordList is about to
	 * replace the rows.
	 */
	public void refreshPic() {
		if(!canPaint){
			return;
		}
		if(querying0.get()){
			return;
		}
		List<String> reloadPicList = null;
		synchronized(setTableLock){
		for(RowPanel rowPanel : rowPanelList){
			String picPath = rowPanel.enter_plate_pic;
			if(picPath!=null && picPath.length()>0 && !rowPanel.picSuccess){
				if(reloadPicList==null){
					reloadPicList = new LinkedList<>();
				}
				reloadPicList.add(picPath);
			}
		}
		
		}
		// Nothing to retry, so no worker task is submitted.
		if(reloadPicList==null || reloadPicList.isEmpty()){
			return;
		}
		final List<String> reloadPicList0 = reloadPicList;
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				Map<String, Image> picVmap = new HashMap<>();
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				for(String path:reloadPicList0){
					try {
					BufferedImage image1 = appService.loadLocalPic(path);
					if(image1!=null){
						Image image = SwingUtil.resizeImage(image1, cellPlatePicWidth, cellPlatePicHeight);
						picVmap.put(path, image);
					}
					}catch (Exception ex) {
						GuiLog.getLog().warn("加载图片"+path+"异常!"+ex.getMessage());
					}
				}
				if(picVmap.isEmpty()){
					return;
				}
				// canPaint and querying0 are checked again here and on the Swing thread, because
				// either may have changed while images were loading.
				if(!canPaint){
					return;
				}
				if(querying0.get()){
					return;
				}
				SwingUtil.invokeLater(new Runnable() {
					public void run() {
						if(!canPaint){
							return;
						}
						if(querying0.get()){
							return;
						}
						synchronized(setTableLock){
							for(RowPanel rowPanel : rowPanelList){
								String picPath = rowPanel.enter_plate_pic;
								// Images are matched by path against the rows as they are now, so
								// a picture for a row that has since left the page is dropped.
								if(picPath!=null && picPath.length()>0 && !rowPanel.picSuccess){
									Image image = picVmap.get(picPath);
									if(image!=null){
										rowPanel.cellList.get(0).setText(null);
										rowPanel.cellList.get(0).setIcon(new ImageIcon(image));
										rowPanel.picSuccess = true;
									}
								}
							}
						}
						
					}
				});
				
			}
		});
	}
	
	/**
	 * Throttles refreshes. If the last query started 3000 ms or more ago, it runs now; otherwise
	 * one delayed reload is scheduled for 3000 ms later, and further calls are dropped while it
	 * waits. For example, last query at 10000 and a call at 11000 gives v = 1000, so the reload
	 * runs about 3000 ms later. While hidden, the request is kept in needReload; while a query is
	 * running, it is dropped.
	 */
	public void reload(){
		if(!canPaint){
			needReload = true;
			return;
		}
		if(querying0.get()){
			return;
		}
		long cc = ServiceUtil.getServiceContext().currentTimeMillis();
		long v = cc - relodTimeMills;
		if(v>=3000L){
			relodTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
			reload0();
		}else{
			if(delayReloading.compareAndSet(false, true)){
				ServiceUtil.getServiceContext().delay(new JobTask() {
					
					@Override
					protected void doRun() throws Exception {
						relodTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
						delayReloading.set(false);
						reload0();
					}
				}, 3000L, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	/**
	 * Moves to the Swing thread and re-queries the current page with the current filter text.
	 */
	private void reload0() {
		if(!canPaint){
			needReload = true;
			return;
		}
		if(querying0.get()){
			return;
		}
		SwingUtil.invokeLater(new Runnable() {
            public void run() {
            	 if(querying0.get()){
                 	return;
                 }
            	gotoPage(pagePanel==null?1:pagePanel.getCurrentPage());
            }
        });
	}
	
	private String getInputPlate(){
		String x = plateField.getText();
		String v2 = x;
		if(v2 == null){
			v2 = "";
		}else{
			v2 = v2.trim();
		}
		v2 = v2.toUpperCase();
		v2 = v2.replaceAll("　","");
		v2 = v2.replaceAll(" ","");
		v2 = v2.replaceAll("I","1");
		
		if(!v2.equals(x)){
			plateField.setText(v2);
			x = v2;
		}
		if(emptyPlateTip.equals(x)){x = "";} 
		
		return x;
	}
	
	private void gotoPage(int goPage){
		// Stamping the time here makes reload's 3000 ms spacing count from user-triggered queries
		// too.
		relodTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		String qpate = getInputPlate();
		queryQueue0.offer(new KeyValueEntry<String, Integer>(qpate,goPage));
		queryResult0();
	}
	
	/**
	 * The compare-and-set lets only one caller submit a worker task; other callers just leave
	 * their request in the queue. The worker drains the queue down to its last entry and queries
	 * presence records with an entry time and no exit time, newest first, with an optional LIKE on
	 * the plate. Page size is the row count, or 6 if rows were never built. If "AB" and "ABC" are
	 * queued while a query runs, the next run queries only "ABC".
	 */
	private void queryResult0(){
		if(querying0.compareAndSet(false, true)){
			
			try {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						List<Map<String, Object>> queryList0 = null;
						Pagination pagination0 = null;
						try{
							
							KeyValueEntry<String, Integer> lastP = null;
							KeyValueEntry<String, Integer> p;
							while((p = queryQueue0.poll())!=null){
								lastP = p;
							}
							// Returning here still runs the finally block, which posts an empty
							// list with a null pagination.
							if(lastP==null){
								return;
							}
							String qplate = lastP.getKey();
							
					CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					SearchParam qpram = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
					qpram.setOrerbySql("enter_time DESC");
					qpram.addNotEQ("enter_time", null);
					qpram.addEQ("exit_time", null);
					if(qplate!=null && qplate.length()>0){
					qpram.addLike("enter_plate", qplate);
					}
					qpram.setQueryFields(new String[]{"id","enter_time","enter_plate","medium_type","area_no","area_name","enter_plate_pic","passport_number"});
					pagination0 = new Pagination();
					pagination0.setPageSize(rowPanelList==null?6:rowPanelList.size());
					pagination0.setNeedQueryCount(true);
					pagination0.setGotoPage(lastP.getValue()==null?1:lastP.getValue());
					queryList0 = daoService.selectList(qpram, pagination0);
					// Thumbnails are loaded on the worker and stored in the row map under
					// "plateImage", so the Swing thread only has to wrap them in icons.
					if(queryList0!=null && !queryList0.isEmpty()){
					ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					for(Map<String, Object> pmap:queryList0){
						String enter_plate_pic = (String)pmap.get("enter_plate_pic");
						if(enter_plate_pic==null || enter_plate_pic.length()==0){
							continue;
						}
						BufferedImage image1 = null;
						try {
							image1 = appService.loadLocalPic(enter_plate_pic);
							if(image1!=null){
								Image image = SwingUtil.resizeImage(image1, cellPlatePicWidth, cellPlatePicHeight);
								pmap.put("plateImage", image);
							}
						}catch (Throwable ex) {
							image1 = null;
						}
						
					}
					
					}
						}catch (Throwable ex) {
							queryList0 = null;
							pagination0 = new Pagination();
							GuiLog.getLog().warn("", ex);
						}finally{
							
							if(queryList0==null){
								queryList0 = new ArrayList<Map<String,Object>>(0);
							}
							final Pagination pagination = pagination0;
							final List<Map<String, Object>> queryList = queryList0;
					        SwingUtil.invokeLater(new Runnable() {
					            public void run() {
					            	// The flag is cleared on the Swing thread. Requests that
					            	// arrived during the query start another run, and this result
					            	// is discarded in favour of it.
					            	querying0.set(false);
					            	if(queryQueue0.peek()!=null){
					            		queryResult0();
					            	}else{
					            		setRecordList(queryList,pagination);
					            	}
					            }
					        });
							
						}
					}
				});
			}catch (Throwable ex) {
				querying0.set(false);
				GuiLog.getLog().warn("", ex);
			}
		}
	}
	
	/**
	 * Collects channels whose channel-area config has a non-empty exit-area list. A null areaNo
	 * accepts any such channel; otherwise one exit area's area_no must match. A channel is added
	 * at most once. The result is an empty list, not null, when nothing matches or there are no
	 * channels.
	 */
	private List<PassChannel> getExitChannelList(String areaNo){
		List<PassChannel> passList = new LinkedList<PassChannel>();
		Enumeration<PassChannel> chs = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
		if(chs!=null){
			while(chs.hasMoreElements()){
				PassChannel ch = chs.nextElement();
				Map<String, ChannelArea> chareaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
				if(chareaMap!=null){
					ChannelArea ca = chareaMap.get(ch.getChannelNo());
					if(ca!=null){
						List<CarparkArea> exitAreaList = ca.getExitAreas();
						if(exitAreaList!=null && !exitAreaList.isEmpty()){
							if(areaNo==null){
								passList.add(ch);
							}else{
								for(CarparkArea a:exitAreaList){
									if(areaNo.equals(a.getArea_no())){
										passList.add(ch);
										break;
									}
								}
							}
						}
					}
				}
			}
			return passList;
		}else{
			return passList;
		}
	}
	
	/**
	 * Fills rows from the result under setTableLock; rows past the result count are blanked and
	 * lose their data and pictures. For example, 10 rows with 3 results fill rows 0 to 2, clear
	 * rows 3 to 9, and draw a separator only under rows 0 and 1.
	 */
	private void setRecordList(List<Map<String, Object>> resultList,Pagination pagination){
		synchronized(setTableLock){
			int resultCount = resultList==null?0:resultList.size();
			SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm");
			Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
			for(int i=0;i<rowPanelList.size();i++){
				RowPanel tr = rowPanelList.get(i);
				if(i>=resultCount){
					tr.picSuccess = false;
					tr.enter_plate_pic = null;
					for(CellLabel td : tr.cellList){
						td.setText(null);
						td.setIcon(null);
						td.setToolTipText(null);
						td.setCursor(defaultCursor);
						td.dataMap = null;
					}
					tr.setBorder(BorderFactory.createEmptyBorder(0,0,rowBorderSize,0));
					continue;
				}
				
				Map<String, Object> row = resultList.get(i);
				Integer medium_type = (Integer)row.get("medium_type");
				Image plateImage = (Image)row.get("plateImage");
				String passport_number = (String)row.get("passport_number");
				String enter_plate_pic = (String)row.get("enter_plate_pic");
				
				String scanName = null;
				// For medium_type 1 the scan source name comes from Constants.getScanName, falling
				// back on the WX_ or AL_ prefix of passport_number; an empty name is treated as
				// none.
				if(medium_type!=null && medium_type.intValue() == 1){
					scanName = Constants.getScanName(passport_number);
					if(scanName==null || scanName.length()==0){
						if(passport_number!=null && passport_number.startsWith("WX_")){
							scanName = "微信";
						}else if(passport_number!=null && passport_number.startsWith("AL_")){
							scanName = "支付宝";
						}
					}
					if(scanName!=null && scanName.length()==0){
						scanName = null;
					}
				}
				tr.enter_plate_pic = enter_plate_pic;
				// Without a preloaded image the row shows text and keeps picSuccess false, which
				// marks it for refreshPic.
				if(plateImage==null){
					tr.cellList.get(0).setIcon(null);
					tr.cellList.get(0).setText("无车牌图片");
					tr.picSuccess = false;
				}else{
					tr.cellList.get(0).setText(null);
					tr.cellList.get(0).setIcon(new ImageIcon(plateImage));
					tr.picSuccess = true;
				}
				
				String pate1 = (String)row.get("enter_plate");
				// A known plate becomes editable, unless the deploy type is 1, and carries its row
				// in dataMap. Without a plate the passport number is shown, and the cell is not
				// clickable.
				if(pate1!=null && pate1.length()>0){
					tr.cellList.get(1).setText(pate1);
					if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==1){
						tr.cellList.get(1).setIcon(null);
						tr.cellList.get(1).setCursor(defaultCursor);
						tr.cellList.get(1).setToolTipText(null);
					}else{
					tr.cellList.get(1).setIcon(editPenIcon);
					tr.cellList.get(1).setCursor(handCursor);
					tr.cellList.get(1).setToolTipText("如果识别错误，请修改车牌");
					}
					tr.cellList.get(1).dataMap = row;
				}else{
					tr.cellList.get(1).setText(passport_number==null?null:passport_number);
					tr.cellList.get(1).setIcon(null);
					tr.cellList.get(1).setCursor(defaultCursor);
					
					tr.cellList.get(1).setToolTipText(null);
					tr.cellList.get(1).dataMap = null;
				}
				
				Date enter_time = (Date)row.get("enter_time");
				if(enter_time!=null){
					tr.cellList.get(2).setText(df.format(enter_time));
					tr.cellList.get(2).setIcon(null);
					tr.cellList.get(2).setToolTipText("入场时间");
				}else{
					tr.cellList.get(2).setText(null);
					tr.cellList.get(2).setIcon(null);
					tr.cellList.get(2).setToolTipText(null);
				}
				
				tr.cellList.get(3).setText((String)row.get("area_name"));
				
				//能否离场
				boolean canExit = false;
				// Only medium_type 6 rows whose area has at least one exit channel get the
				// clickable exit link. Otherwise the cell shows the scan source, if any, as plain
				// text. The two cases never meet, because scanName is set only for medium_type 1.
				if(medium_type!=null && medium_type.intValue() == 6){
					String area_no = (String)row.get("area_no");
					if(area_no!=null && area_no.length()>0){
						List<PassChannel> exitchlist = getExitChannelList(area_no);
						if(exitchlist!=null && !exitchlist.isEmpty()){
							canExit = true;
						}
					}
				}
				if(canExit){
					tr.cellList.get(4).setText("离场");
					tr.cellList.get(4).setCursor(handCursor);
					tr.cellList.get(4).setToolTipText("点击进行人工放行离场");
					tr.cellList.get(4).dataMap = row;
				}else{
				if(scanName!=null && scanName.length()>0){
					tr.cellList.get(4).setText(scanName);
					tr.cellList.get(4).setCursor(defaultCursor);
					// The tooltip wording depends on whether the passport number has a WX_ or AL_
					// prefix.
					if(passport_number!=null && (passport_number.startsWith("WX_") || passport_number.startsWith("AL_"))){
						tr.cellList.get(4).setToolTipText(scanName +"名片扫码入场");
					}else{
						tr.cellList.get(4).setToolTipText(scanName +"扫一扫入场");
					}
					tr.cellList.get(4).dataMap = null;
				}else{
					tr.cellList.get(4).setText(null);
					tr.cellList.get(4).setCursor(defaultCursor);
					tr.cellList.get(4).setToolTipText(null);
					tr.cellList.get(4).dataMap = null;
				}
				}
				
				
				// The bottom separator is drawn on every filled row except the last, so the table
				// does not end with a line.
				tr.setBorder(BorderFactory.createMatteBorder(0,0,(i<resultCount-1)?rowBorderSize:0,0,rowBorderColor));
			}
			
			pagePanel.setPagination(pagination);
		}
	}


	/**
	 * Page change from the pager: closes both popups, then queues a query for the requested page
	 * with the current filter.
	 */
	@Override
	public void gotoPage(int goPage, int pageSize, int recordsCount, int currentPage, int totalPages) {
		if(selectPlateChanelPopupMenu!=null && selectPlateChanelPopupMenu.isVisible()){
			selectPlateChanelPopupMenu.setVisible(false);
		}
		
		if(modifyPlatePanel!=null){
			modifyPlatePanel.inputPanel.distory0();
			
		}
		if(modifyPlatePop!=null){
			 modifyPlatePop.hide();
			 modifyPlatePop = null;
		 }
		gotoPage(goPage);
	}
	
	/**
	 * A single exit channel is triggered right away. Several channels open a menu: a title item
	 * with the plate, a separator, and one item per channel. Existing items are reused when their
	 * count already equals channels + 1; otherwise the menu is rebuilt, after unhooking the
	 * listeners from the old items. The separator is not a SelectChannelMenuItem, so it is not
	 * counted.
	 */
	private void doExitPass(CellLabel cell,int x,int y){
		Map<String, Object> row = cell.dataMap;
		if(row==null){
			return;
		}
		
		String area_no = (String)row.get("area_no");
		String plateNumber = (String)row.get("enter_plate");
		if(plateNumber==null || plateNumber.length()<=0){
			return;
		}
		List<PassChannel> channelList = getExitChannelList(area_no);
		if(channelList==null || channelList.isEmpty()){
			return;
		}
		if(channelList.size()==1){
			
			
			doPassExit(channelList.get(0).getChannelNo(),plateNumber);
			return;
		}
		// For example, 2 channels means 3 items are expected: the title plus one per channel.
		int showItemCount = channelList.size()+1;
		int count = selectPlateChanelPopupMenu.getComponentCount();
		List<SelectChannelMenuItem> itemList = new ArrayList<SelectChannelMenuItem>(count);
		for(int i=0;i<count;i++){
			Component c = selectPlateChanelPopupMenu.getComponent(i);
			if(c==null || (!(c instanceof SelectChannelMenuItem))){
				continue;
			}
			itemList.add((SelectChannelMenuItem)c);
		}
		if(itemList.size()!=showItemCount){
			for(SelectChannelMenuItem item : itemList){
				if(!item.isTitle){
					item.removeActionListener(this);
				}
			}
			// Rebuilding hides the menu first, so the show call at the end opens it fresh at the
			// click point.
			selectPlateChanelPopupMenu.removeAll();
			selectPlateChanelPopupMenu.setVisible(false);
			
			SelectChannelMenuItem titleItem = new SelectChannelMenuItem();
			titleItem.isTitle = true;
			titleItem.setText(plateNumber);
			titleItem.setFont(popupMenuItemFont);
			selectPlateChanelPopupMenu.add(titleItem);
			selectPlateChanelPopupMenu.addSeparator();
			for(PassChannel ch : channelList){
				SelectChannelMenuItem item = new SelectChannelMenuItem();
				item.setPreferredSize(popupMenuItemSize);
				item.setFont(popupMenuItemFont);
				item.channelNo = ch.getChannelNo();
				item.plateNumber = plateNumber;
				item.addActionListener(this);
				item.setText(ch.getChannel().getChannel_name());
				selectPlateChanelPopupMenu.add(item);
			}
		}else{
			int index = 0;
			// When reusing, the first counted item becomes the title, and the rest are rewritten
			// in channel order; text is set only when it changed.
			SelectChannelMenuItem titleItem = itemList.get(index++);
			if(!titleItem.isTitle){
				titleItem.isTitle = true;
				titleItem.channelNo = null;
				titleItem.plateNumber = null;
			}
			titleItem.setText(plateNumber);
			for(PassChannel ch : channelList){
				SelectChannelMenuItem item = itemList.get(index);
				if(item.isTitle){
					item.isTitle = false;
				}
				item.channelNo = ch.getChannelNo();
				item.plateNumber = plateNumber;
				String text = ch.getChannel().getChannel_name();
				if(text==null){
					text = "";
				}
				if(!text.equals(item.getText())){
					item.setText(text);
				}
				index++;
			}
		}
		// An already visible menu is updated in place rather than shown again.
		if(!selectPlateChanelPopupMenu.isVisible()){
			selectPlateChanelPopupMenu.show(cell,x,y);
			
		}
	}
	
	/**
	 * Asks for a manual exit by posting a ReadPassportNumberEvent for the plate, with 6, on the
	 * given channel, marked as manually triggered, through the asynchronous listener manager. It
	 * does nothing if the channel is unknown or the plate is empty.
	 */
	private void doPassExit(String channelNo,String plateNumber){
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null){
			return;
		}
		if(plateNumber==null || plateNumber.length()==0){
			return;
		}
		ReadPassportNumberEvent readp = new ReadPassportNumberEvent(passChannel,plateNumber,6,channelNo);
		readp.setPlateNumber(plateNumber);
		readp.setManualTrigger(true);
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(readp);
	}
	
	
	/**
	 * Content of the plate-edit popup: the picture, the current plate, an input for the new plate,
	 * and cancel and OK buttons. recordData is the row map that mouseClicked loads before showing
	 * it.
	 */
	private class ModifyPlatePanel extends JPanel implements KeyListener,MouseListener{
		

		private static final long serialVersionUID = 1L;
		private PlateInputPanel inputPanel;
		private JLabel paltePicLabel;
		private JLabel plateNumberLabel;
		
		private volatile Map<String, Object> recordData;
		
		
		private void init(Dimension size,Dimension rootSize){
			setPreferredSize(size);
			setLayout(new XYLayout());
			setBorder(BorderFactory.createLineBorder(Color.decode("#EBEDF0"),1));
			setBackground(Color.decode("#ECF0F5"));
			
			int fontSize = (int)Math.round((rootSize.getHeight()*14/768));
			Font font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
			
			
			int height = (int)Math.round((rootSize.getHeight()*30/768));
			int marginTop = (int)Math.round((rootSize.getHeight()*8/768));
			// Four rows with three gaps are centred vertically. For example, a 200 px panel with
			// 30 px rows and 8 px gaps starts at (200 - 144) / 2 = 28.
			int y = (size.height - (height*4+marginTop*3))/2;
			
			Color ckl = Color.decode("#758697");
			
			JLabel label1 = new JLabel("车牌图片：");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(SwingConstants.RIGHT);
			label1.setFont(font);
			int x = 0;
			int width = fontSize*7;
			add(label1, new XYConstraints(x,y,width,height));
			
			x += width;
			// Value columns use 85% of the width left after the 7-font-size label column and the 2
			// px border.
			int totalWidth = (int)((size.width-2-x)*0.85);
			paltePicLabel = new JLabel();
			paltePicLabel.setFont(font);
			add(paltePicLabel, new XYConstraints(x,y,totalWidth,height));
			
			x=0;
			y += marginTop + height;
			label1 = new JLabel("入场车牌：");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(SwingConstants.RIGHT);
			label1.setFont(font);
			add(label1, new XYConstraints(x,y,width,height));
			
			x += width;
			plateNumberLabel = new JLabel();
			plateNumberLabel.setFont(font);
			add(plateNumberLabel, new XYConstraints(x,y,totalWidth,height));
			
			x=0;
			y += marginTop + height;
			label1 = new JLabel("修改为：");
			label1.setForeground(ckl);
			label1.setHorizontalAlignment(SwingConstants.RIGHT);
			label1.setFont(font);
			add(label1, new XYConstraints(x,y,width,height));
			
			x += width;
			// Block border thickness is the root height divided by 800, rounded down, but at least
			// 1 px.
			int blockborderSize = (int)Math.floor(rootSize.getHeight()*1f/800);
			if(blockborderSize<=0){
				blockborderSize=1;
			}
			int leftRightsize = (int)Math.round((rootSize.getHeight()*44/768));
			Dimension d1 = new Dimension(leftRightsize, height);
			// The input panel's left and right buttons are each leftRightsize wide; the middle
			// part takes the rest of totalWidth.
			Dimension d2 = new Dimension(totalWidth-2*leftRightsize, height);
			inputPanel = new PlateInputPanel(d1, d2, font, null, null,blockborderSize, null);
			inputPanel.getRightButton().setActionCommand("plate_right");
			inputPanel.getRightButton().addActionListener(MainPresenceRecordPanel.this);
			inputPanel.getLeftButton().setActionCommand("plate_left");
			inputPanel.getLeftButton().addActionListener(MainPresenceRecordPanel.this);
			inputPanel.getTextField().addKeyListener(this);
			add(inputPanel, new XYConstraints(x,y,totalWidth,height));
			
			
			x=0;
			y+= marginTop+height;
			int buttonWidth = fontSize*4;
			// Three equal gaps frame the two buttons. For example, a 300 px panel with 56 px
			// buttons gives (300 - 112 - 2) / 3 = 62.
			int grap = (size.width - 2*buttonWidth - 2)/3;
			
			int arc = (int)Math.round((mainFrame.getRootSize().getHeight()*14/768));
			Color btFontColor = Color.WHITE;
			RoundBorder border = new RoundBorder(getBackground(),arc);
			int bh = (int)Math.round((rootSize.getHeight()*25/768));
			Color moveOutBgColor = Color.decode("#eb3774");
			Color moveOnBgColor = Color.decode("#e7175d");
			
			RoundPanelButton rb1 = new RoundPanelButton(arc,arc);
			rb1.setBorder(border);
			rb1.setCmd("cancelModifyPlate");
			rb1.setBackground(moveOutBgColor);
			rb1.getTextLabel().setFont(font);
			rb1.getTextLabel().setForeground(btFontColor);
			rb1.getTextLabel().setText("取消");
			rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb1.setMoveOutBgColor(moveOutBgColor);
			rb1.setMoveOnBgColor(moveOnBgColor);
			
			rb1.getTextLabel().addMouseListener(this);
			JPanel p1 = new JPanel();
			p1.setBackground(getBackground());
			p1.setLayout(new XYLayout());
			// Each button sits 1 px inside a holder that is 2 px larger, and the holder is
			// bottom-aligned within the fourth row.
			p1.add(rb1,new XYConstraints(1,1,buttonWidth,bh));
			x=grap;
			add(p1,new XYConstraints(x,y + height-bh,buttonWidth+2,bh + 2));
			
			x+=grap+buttonWidth+2;
			moveOutBgColor = Color.decode("#38a0f4");
			moveOnBgColor = Color.decode("#1690f3");
			
			rb1 = new RoundPanelButton(arc,arc);
			rb1.setBorder(border);
			rb1.setCmd("okModifyPlate");
			rb1.setBackground(moveOutBgColor);
			rb1.getTextLabel().setFont(font);
			rb1.getTextLabel().setForeground(btFontColor);
			rb1.getTextLabel().setText("确定");
			rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
			rb1.setMoveOutBgColor(moveOutBgColor);
			rb1.setMoveOnBgColor(moveOnBgColor);
			rb1.getTextLabel().addMouseListener(this);
			p1 = new JPanel();
			p1.setBackground(getBackground());
			p1.setLayout(new XYLayout());
			p1.add(rb1,new XYConstraints(1,1,buttonWidth,bh));
			add(p1,new XYConstraints(x,y + height-bh,buttonWidth+2,bh + 2));
		}

		/**
		 * Uses the same normalisation as getInputPlate, applied after the typed character is
		 * inserted, but without any placeholder check.
		 */
		@Override
		public void keyTyped(KeyEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					String x = inputPanel.getTextField().getText();
					String v2 = x;
					if(v2 == null){
						v2 = "";
					}else{
						v2 = v2.trim();
					}
					v2 = v2.toUpperCase();
					v2 = v2.replaceAll("　","");
					v2 = v2.replaceAll(" ","");
					v2 = v2.replaceAll("I","1");
					if(!v2.equals(x)){
						inputPanel.getTextField().setText(v2);
					}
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
		 * Cancel closes the popup. OK first checks that the new plate has 7 or 8 characters, and
		 * if not shows a message and leaves the popup open. It then closes the popup and, if there
		 * is a stored row with a non-empty old plate that differs, saves the change on the worker
		 * pool and triggers a reload.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			RoundPanelButton b = getRoundPanelButton(e);
			if(b!=null){
			if("cancelModifyPlate".equals(b.getCmd())){
				if(modifyPlatePanel!=null){
					modifyPlatePanel.inputPanel.distory0();
					
				}
				if(modifyPlatePop!=null){
					 modifyPlatePop.hide();
					 modifyPlatePop = null;
				 }
			}else if("okModifyPlate".equals(b.getCmd())){
				Map<String, Object> data = recordData;
				String newPlate = inputPanel.getPlate();
				// The popup stays open on a bad length, so the user can correct the input.
				if(newPlate==null || (newPlate.length()!=7 && newPlate.length()!=8)){
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), "请输入正确的入场车牌!", 4));
					return;
				}
				 if(modifyPlatePanel!=null){
						modifyPlatePanel.inputPanel.distory0();
						
					}
					if(modifyPlatePop!=null){
						 modifyPlatePop.hide();
						 modifyPlatePop = null;
					 }
				if(data==null || recordData.isEmpty()){
					return;
				}
				
				final String oldPlate = (String)recordData.get("enter_plate");
				final Long recordId = (Long)recordData.get("id");
				
				if(oldPlate == null || oldPlate.length()<=0){
					return;
				}
				if(oldPlate.equals(newPlate)){
					return;
				}
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try{
							ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
							appService.modifyEnterPlate(recordId, oldPlate, newPlate, ServiceUtil.getNow(),null,null);
							// reload is called from the worker thread; it checks the throttle and
							// only touches the rows after moving to the Swing thread in reload0.
							reload();
						}catch (Exception ex) {
							GuiLog.getLog().warn("", ex);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(new Object(), "修改车牌:"+oldPlate+"为:"+newPlate+",异常!", 4));
						}
					}
				});
			}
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
			RoundPanelButton b = getRoundPanelButton(e);
			if(b!=null){
				b.onMoveOn();
			}
			
		}

		@Override
		public void mouseExited(MouseEvent e) {
			RoundPanelButton b = getRoundPanelButton(e);
			if(b!=null){
				b.onMoveOut();
			}
		}
		/**
		 * Clicks arrive from the button's text label, so this looks at the source itself and up to
		 * two parent levels to find the RoundPanelButton.
		 */
		private RoundPanelButton getRoundPanelButton(MouseEvent e){
			Object scs = e.getSource();
			if(scs instanceof RoundPanelButton){
				return (RoundPanelButton)scs;
			}
			if(scs instanceof Component){
				Component c = (Component)scs;
				Component p1 = c.getParent();
				if(p1!=null){
					if(p1 instanceof RoundPanelButton){
						return (RoundPanelButton)p1;
					}
					Component p2 = p1.getParent();
					if(p2!=null && p2 instanceof RoundPanelButton){
						return (RoundPanelButton)p2;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * The search icon requeries page 1. The exit cell closes the edit popup and starts the exit
	 * flow at the click point. The plate cell, when editing is allowed and the row has a plate,
	 * loads the row into the edit panel and shows it.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if(!canPaint){ return;}
		Object source = e.getSource();
		if(source instanceof SearchIconLabel){
			gotoPage(1);
		}else if(source instanceof CellLabel){
			CellLabel cell = (CellLabel)source;
			if("exitPass".equals(cell.cmd)){
				if(modifyPlatePanel!=null){
					modifyPlatePanel.inputPanel.distory0();
					
				}
				if(modifyPlatePop!=null){
					 modifyPlatePop.hide();
					 modifyPlatePop = null;
				 }
				doExitPass(cell, e.getX(), e.getY());
			}else if("modifyPlate".equals(cell.cmd)){
				if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==1){
					return;
				}
				Map<String, Object> row = cell.dataMap;
				if(row==null){
					return;
				}
				String pate1 = (String)row.get("enter_plate");
				if(pate1==null || pate1.length()==0){
					return;
				}
				Image plateImage = (Image)row.get("plateImage");
				modifyPlatePanel.inputPanel.setPlate(pate1);
				modifyPlatePanel.plateNumberLabel.setText(pate1);
				if(plateImage!=null){
					modifyPlatePanel.paltePicLabel.setText(null);
					modifyPlatePanel.paltePicLabel.setIcon(new ImageIcon(plateImage));
				}else{
					modifyPlatePanel.paltePicLabel.setText("无车牌图片");
					modifyPlatePanel.paltePicLabel.setIcon(null);
				}
				modifyPlatePanel.recordData = row;
				// distory0 is called on the input panel and any previous popup is hidden before a
				// new one is created, so only one edit popup exists at a time.
				modifyPlatePanel.inputPanel.distory0();
				
				 if(modifyPlatePop!=null){
					 modifyPlatePop.hide();
					 modifyPlatePop = null;
				 }
				 int w = modifyPlatePanel.getPreferredSize().width;
				 int h = modifyPlatePanel.getPreferredSize().height;
				 // The popup is centred on this panel in screen coordinates. For example, an 800
				 // px panel with a 300 px popup puts it 250 px from the panel's left edge on
				 // screen.
				 int x = (this.getWidth()-w)/2;
				 int y = (this.getHeight()-h)/2;
				Point p = this.getLocationOnScreen();
				x +=p.x;
				y +=p.y;
				 PopupFactory factory = PopupFactory.getSharedInstance();
				 modifyPlatePop = factory.getPopup(this, modifyPlatePanel, x, y);
				 modifyPlatePop.show();
				 modifyPlatePanel.inputPanel.getTextField().requestFocus();
				
			}
		}
	}
	
	/**
	 * Closes the edit popup when the main window goes away.
	 */
	public void onMainWindowDispose() {
		if(modifyPlatePanel!=null){
			modifyPlatePanel.inputPanel.distory0();
			
		}
		if(modifyPlatePop!=null){
			 modifyPlatePop.hide();
			 modifyPlatePop = null;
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
	 * Non-title channel items trigger a manual exit. plate_left and plate_right open the input
	 * panel's dialog, with true for left, only while the edit popup is shown. Everything is
	 * ignored while the panel is hidden.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(!canPaint){ return;}
		Object source = e.getSource();
		if(source instanceof SelectChannelMenuItem){
			SelectChannelMenuItem item = (SelectChannelMenuItem)source;
			if(!item.isTitle){
				doPassExit(item.channelNo, item.plateNumber);
			}
		}else{
			String cmd = e.getActionCommand();
			if("plate_right".equals(cmd)){
				if(modifyPlatePop!=null && modifyPlatePanel!=null){
					modifyPlatePanel.inputPanel.popDialog(false);
				}
			}else if("plate_left".equals(cmd)){
				if(modifyPlatePop!=null && modifyPlatePanel!=null){
					modifyPlatePanel.inputPanel.popDialog(true);
				}
			}
		}
		
		
	}
	
}
