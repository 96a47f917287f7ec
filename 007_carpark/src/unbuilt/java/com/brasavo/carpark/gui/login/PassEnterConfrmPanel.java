/*
 * Builds the entry-confirmation panel that a MainPassConfirmDialog shows for one PassSession,
 * taken from the MainConfirmEvent attachment. init lays out the controls once, scaled from the
 * dialog's root size: a picture area on the left, and on the right the plate input, car-type
 * selector, information rows and the cancel/confirm buttons. loadPic and setInfo then fill them
 * from the session. Typing a plate feeds a queued lookup of similar plates on the work thread
 * pool, which fills a popup menu. A changed plate queues a session reload that keeps the confirm
 * button disabled until the UI thread re-runs setInfo. Confirm and cancel both end by handing the
 * event back to the dialog through finishEvent.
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
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.MainHostPassFilter;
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
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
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

/**
 * Serves as the dialog's MainPassConfirmPanel and as the ActionListener for every button, combo
 * box and popup item it creates, dispatching on action command strings.
 */
public class PassEnterConfrmPanel extends JPanel implements MainPassConfirmPanel,ActionListener {
	
	private static final long serialVersionUID = -5508197188970861968L;
	private JLabel enterPicLabel1;
	private JLabel enterPicLabel2;
	private JPanel picPanel;
	private XYConstraints picCons;
	private Dimension picSize;

	private MainPassConfirmDialog confirmDialog;
	private JLabel titileLabel;
	private JLabel channelLabel;
	private JLabel channelTextLabel;
	private JLabel enterTimeLabel;
	private JLabel enterTimeTextLabel;
	
	private PlateInputPanel plateTextLabel;
	private JLabel carTypeLabel;
	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	/**
	 * Cleared while setCarType changes the combo selection from code, so the action event that
	 * change fires is not written back into the session as a user choice.
	 */
	private volatile boolean canactionCartype = true;
	private JLabel passTypeLabel;
	private JLabel passTypeTextLabel;
	private JLabel attrLabel;
	private JLabel attrTextLabel;
	private JLabel carOwnerInfoLabel;
	private JLabel carOwnerInfoTextLabel;
	private JLabel errMsgLabel;
	private JLabel errMsgTextLabel;
	
	private JButton okButton;
	private JButton cancelButton;
	private PassSession passSession;
	private MainConfirmEvent mainConfirmEvent;
	/**
	 * Suggestion popup under the plate field; its items carry the action command prefix likePlate_
	 * followed by the plate.
	 */
	private JPopupMenu selectplatePopupMenu;
	private Dimension popupMenuItemSize;
	/**
	 * Upper bound on how many similar plates a lookup asks for; init recomputes it from the free
	 * space below the plate input and keeps it at 3 or more.
	 */
	private int maxPlateLikeLen = 10;
	private Font plateLikeFont;
	
	/**
	 * Each queue collects requests from the UI thread and its flag allows one worker at a time.
	 * The worker keeps only the newest queued value, and the UI-thread callback clears the flag
	 * and starts again if more arrived meanwhile.
	 */
	private ConcurrentLinkedQueue<String> plateQueryQueue0 = new ConcurrentLinkedQueue<String>();
	private AtomicBoolean querying0 = new AtomicBoolean(false);
	private ConcurrentLinkedQueue<String> plateReloadQueue1 = new ConcurrentLinkedQueue<String>();
	private AtomicBoolean plateReloading1 = new AtomicBoolean(false);
	/**
	 * Set by the first confirm that passes validation and never cleared, so doOK0 and the dialog
	 * close run at most once per panel.
	 */
	private AtomicBoolean doOkFinish = new AtomicBoolean(false);
	
	/**
	 * Set by refreshPanel while another panel is selected; doSelect consumes it and re-runs
	 * setInfo then.
	 */
	private volatile boolean doSelectRsetInfo = false;
	private Font textLevelVFont;
	private Font textLevelVSmallFont;
	
	@Override
	public Component getLayerComponent() {
		return this;
	}

	@Override
	public void disSelected() {
		if(plateTextLabel != null) plateTextLabel.closeAllDialog();
		if(selectplatePopupMenu != null && selectplatePopupMenu.isVisible()){
			selectplatePopupMenu.setVisible(false);
		}
	}
	
	@Override
	public void doSelect() {
		if(doSelectRsetInfo){
			doSelectRsetInfo = false;
			if(this.passSession != null) {
				setInfo(passSession);
			}
		}
		if(this.plateTextLabel != null){
			String plate = plateTextLabel.getPlate();
			if(!isValidPlateLength(plate)) plateTextLabel.getTextField().requestFocus();
		}
	}

	@Override
	public void init(Dimension size, MainPassConfirmDialog dialog,MainConfirmEvent event, Color bodyBgColor) {
		// picPanel is created only here, so a second call returns without rebuilding anything.
		if(picPanel != null) return;
		mainConfirmEvent = event;
		// passSession is taken only when the attachment is a PassSession; every later fill step
		// reads from it.
		if(event != null && event.getAttachment() != null && event.getAttachment() instanceof PassSession){
			this.passSession = (PassSession)event.getAttachment();
		}
		//是否拍摄了车牌识别以外的图片
		boolean hasOtherPic = false;
		if(passSession.getReadPassportNumberEvent() != null){
			List<CaptureEvent> list = passSession.getReadPassportNumberEvent().getCaptures();
			if(list != null && !list.isEmpty()){
				for(CaptureEvent e : list){
					// Any capture whose picture_use is not 1 switches the picture area to two
					// side-by-side labels; otherwise enterPicLabel2 stays null and loadPic skips
					// it.
					if(e.getPicture_use() != 1){
						hasOtherPic = true;
						break;
					}
				}
			}
		}
		this.confirmDialog = dialog;
		this.setBackground(bodyBgColor);
		this.setLayout(new XYLayout());
		picPanel = new JPanel();
		picPanel.setBackground(Color.WHITE);
		if(hasOtherPic){
			picPanel.setLayout(new GridLayout(1, 2));
			enterPicLabel1 = new JLabel();
			enterPicLabel2 = new JLabel();
			picPanel.add(enterPicLabel1);
			picPanel.add(enterPicLabel2);
		}else{
			picPanel.setLayout(new GridLayout(1, 1));
			enterPicLabel1 = new JLabel();
			picPanel.add(enterPicLabel1);
		}
		
		// Sizes scale from the main frame's root size against a 1280-wide or 768-high base. For
		// example, a 1920-wide root gives margx 21, and a panel 1000 wide with margx 14 gives the
		// pictures (1000-14)/2 = 493 px.
		int margx = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth()*14/1280);
		int picX = 0;
		int picY = 0;
		int picW = (size.width - margx)/2;
		int picH = size.height;
		picCons = new XYConstraints(picX, picY, picW, picH);
		this.add(picPanel,picCons);
		// Two pixels smaller than the picture cell each way; createImage and the no-picture
		// fallback scale to this size.
		this.picSize = new Dimension(picCons.getWidth()-2,picCons.getHeight()-2);
		// A manually triggered read changes the title and the channel caption to their
		// manual-release wording.
		boolean isManed = passSession!=null&&passSession.getReadPassportNumberEvent()!=null&&passSession.getReadPassportNumberEvent().isManualTrigger();
		Color titleColor = Color.decode("#F6F6F6");
		Color titleColor1 = Color.decode("#c8fffc");
		// Font sizes follow root height: 20 at 768 high, and 20*1080/768 = 28.125 rounded to 28 at
		// 1080 high.
		int titleFontSize = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*20/768);
		titileLabel = new JLabel(isManed?"入场人工放行":"入场确认");
		Font titleFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, titleFontSize);
		int titleX = picX+picW + 5;
		int titleY = 0;
		int titleH = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*40/768);
		int titleW = size.width - titleX - 5;
		titileLabel.setHorizontalAlignment(JLabel.CENTER);
		titileLabel.setForeground(titleColor1);
		titileLabel.setFont(titleFont);
		this.add(titileLabel, new XYConstraints(titleX, titleY, titleW, titleH));
		
		//按钮上方间距
		int marginBottom = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*15/768);
		int marginTop = 0;
		// The area from below the title to above the bottom margin is split into six equal rows.
		// infoPanel takes five of them and the sixth is left for the buttons. For example, height
		// 500 at root height 768 gives title 40 and margin 15, so 445/6 = 74 px per row.
		int line1Y = marginTop + titleY + titleH;
		int totoalHeight = size.height-marginBottom - line1Y;
		int avgHeight = totoalHeight/6;
		//左右留白
		int marginLeft = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth()*15/1024);
		int marginRight =  (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth()*15/1024);
		int linex = picX+picW + marginLeft;
		int lineWidth = size.width-linex-marginRight;
		JPanel infoPanel = new JPanel();
		XYConstraints pxywh = 
			new XYConstraints(linex, line1Y, lineWidth+marginRight-2, totoalHeight - avgHeight);
		this.add(infoPanel,pxywh);
		infoPanel.setBackground(this.getBackground());
		infoPanel.setLayout(new XYLayout());
		
		int fontSize = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*16/768);
		Font textFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		this.textLevelVFont = textFont;
		this.textLevelVSmallFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				(int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*12/768));
		// Each row holds two caption/value pairs: captions are five font sizes wide, and each
		// value takes what is left of half the line.
		int lWidth = fontSize*5;
		int contentWidth = lineWidth/2 - lWidth;
		
		//第1行：车牌、车辆类型
		int mglex = 0;
		int leftx = mglex;
		int ty = 0;
		int tH = avgHeight;
		int plateInputHeight = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*30/768);
		// The plate input is capped at the row height and centred in it: a 74 px row with a 30 px
		// input gives an offset of (74-30)/2 = 22.
		if(plateInputHeight > tH) plateInputHeight = tH;
		int plateInputWidth = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*44/768);
		//输入框在行内垂直居中
		int ty0 = (tH - plateInputHeight)/2;
		Dimension leftRightsize = new Dimension(plateInputWidth,plateInputHeight);
		int platePanelWidth = contentWidth + lWidth - fontSize;
		// The plate panel is split into a left button, a text part and a right button; the text
		// part gets the panel width minus two button widths.
		Dimension plateTextRightsize = new Dimension(platePanelWidth - 2*leftRightsize.width,plateInputHeight);
		Point dialogPoint = dialog.getLocation();
		// Screen point of the plate input, from the dialog location plus infoPanel's offset and
		// the row offset, plus 3; it is passed twice to PlateInputPanel.
		Point platepanelPonit = 
			new Point(dialogPoint.x+leftx+pxywh.getX()+3, dialogPoint.y+ty+ty0+pxywh.getY()+3);
		// Border thickness is floor(height/800), raised to 1 when that is 0: 768 high gives 1,
		// 1600 high gives 2.
		int blockborderSize = (int)Math.floor(dialog.getCarparkMainFrame().getRootSize().getHeight()*1.0/800);
		if(blockborderSize <= 0) blockborderSize = 1;
		plateTextLabel = new PlateInputPanel(leftRightsize, plateTextRightsize, 
				textFont, platepanelPonit,
				platepanelPonit,blockborderSize,new Runnable(){
					public void run() {
						setPlateResult();
					}
			
		});
		// The side buttons reach actionPerformed as plate_left and plate_right, which open the
		// plate panel's dialog with true or false.
		plateTextLabel.getLeftButton().setActionCommand("plate_left");
		plateTextLabel.getLeftButton().addActionListener(this);
		plateTextLabel.getRightButton().setActionCommand("plate_right");
		plateTextLabel.getRightButton().addActionListener(this);
		XYConstraints plateInputXy = new XYConstraints(leftx, ty+ty0, platePanelWidth, plateInputHeight);
		infoPanel.add(plateTextLabel, plateInputXy);
		this.selectplatePopupMenu = new JPopupMenu();
		this.selectplatePopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
		int itemFontSize = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*13/768);
		plateLikeFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, itemFontSize);
		int itemHeight = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*25/768);
		this.popupMenuItemSize = new Dimension(plateTextRightsize.width, itemHeight);
		// Number of suggestion items that fit below the plate input inside infoPanel. For example,
		// (370 - 22 - 30) / 25 = 12 items, with a floor of 3.
		this.maxPlateLikeLen = ( pxywh.getHeight() - plateInputXy.getY() - plateInputXy.getHeight() )/this.popupMenuItemSize.height;
		if(this.maxPlateLikeLen <  3) this.maxPlateLikeLen =  3;
		//添加监听
		this.plateTextLabel.getTextField().addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Focus also moves when panels switch, so only the selected panel reacts to losing
				// focus.
				if(!confirmDialog.isSelectedPanel(PassEnterConfrmPanel.this)) return;
				setPlateResult();
			}
		});
		this.plateTextLabel.getTextField().addKeyListener(new KeyListener(){

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
				//按回车事件
				if(e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyChar() == '\n'){
					if(PassEnterConfrmPanel.this.selectplatePopupMenu != null
							&& PassEnterConfrmPanel.this.selectplatePopupMenu.isVisible()){
						PassEnterConfrmPanel.this.selectplatePopupMenu.setVisible(false);
					}
					return;
				}
				if(e.getKeyCode()==KeyEvent.VK_UP || e.getKeyCode()==KeyEvent.VK_DOWN) return;
				if(!confirmDialog.isSelectedPanel(PassEnterConfrmPanel.this)) return;
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						doLikeSelect();
					}
				});
			}
			
		});
		leftx+=platePanelWidth + fontSize;
		this.carTypeLabel = new JLabel("车辆类型:");
		this.carTypeLabel.setFont(textFont);
		this.carTypeLabel.setForeground(titleColor);
		infoPanel.add(this.carTypeLabel, new XYConstraints(leftx, ty, lWidth,tH));
		leftx += lWidth;
		// Entries follow the iteration order of the cached car-type map; the first is preselected,
		// and setInfo later moves the selection to the session's car type.
		Vector<ComboBoxEntry<CarparkCarType>> items = new Vector<ComboBoxEntry<CarparkCarType>>();
		Map<String, CarparkCarType> typeMap= ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		if(typeMap != null){
			for(CarparkCarType t : typeMap.values()){
				items.add(new ComboBoxEntry<CarparkCarType>(t, t.getCar_type_name()));
			}
		}
		this.carTypeSelect = new JComboBox<ComboBoxEntry<CarparkCarType>>(items);
		if(!items.isEmpty()) this.carTypeSelect.setSelectedIndex(0);
		this.carTypeSelect.setFont(textFont);
		carTypeSelect.setBackground(Color.WHITE);
		JComboBox<?> comp1 = carTypeSelect;
		infoPanel.add(comp1, new XYConstraints(leftx, ty+ ty0, contentWidth, plateInputHeight));
		comp1.setActionCommand("cartypeselect");
		comp1.addActionListener(this);
		
		ty += tH;
		//第2行：通道、入场时间
		leftx = mglex;
		// The caption reads as a release channel for manual triggers and as an entry channel
		// otherwise.
		this.channelLabel = new JLabel(isManed?"放行通道":"入场通道:");
		this.channelLabel.setFont(textFont);
		this.channelLabel.setForeground(titleColor);
		infoPanel.add(this.channelLabel, new XYConstraints(leftx, ty, lWidth,tH));
		leftx += lWidth;
		this.channelTextLabel = new JLabel();
		this.channelTextLabel.setFont(textFont);
		this.channelTextLabel.setForeground(Color.WHITE);
		infoPanel.add(this.channelTextLabel, new XYConstraints(leftx, ty, contentWidth,tH));
		leftx += contentWidth;
		this.enterTimeLabel = new JLabel("入场时间:");
		this.enterTimeLabel.setFont(textFont);
		this.enterTimeLabel.setForeground(titleColor);
		infoPanel.add(this.enterTimeLabel, new XYConstraints(leftx, ty, lWidth,tH));
		leftx += lWidth;
		this.enterTimeTextLabel = new JLabel();
		this.enterTimeTextLabel.setFont(textFont);
		this.enterTimeTextLabel.setForeground(Color.WHITE);
		infoPanel.add(this.enterTimeTextLabel, new XYConstraints(leftx, ty, contentWidth+marginRight-2,tH));
		
		ty += tH;
		//第3行：车牌类型、属性
		leftx = mglex;
		this.passTypeLabel = new JLabel("车牌类型:");
		this.passTypeLabel.setFont(textFont);
		this.passTypeLabel.setForeground(titleColor);
		infoPanel.add(this.passTypeLabel, new XYConstraints(leftx, ty, lWidth,tH));
		leftx += lWidth;
		this.passTypeTextLabel = new JLabel();
		this.passTypeTextLabel.setFont(textFont);
		this.passTypeTextLabel.setForeground(Color.WHITE);
		infoPanel.add(this.passTypeTextLabel, new XYConstraints(leftx, ty, contentWidth,tH));
		leftx += contentWidth;
		// Starts without a caption; setInfo picks caption and value from the passport state each
		// time.
		this.attrLabel = new JLabel();
		this.attrLabel.setFont(textFont);
		this.attrLabel.setForeground(titleColor);
		infoPanel.add(this.attrLabel, new XYConstraints(leftx, ty, lWidth,tH));
		leftx += lWidth;
		this.attrTextLabel = new JLabel();
		this.attrTextLabel.setFont(textFont);
		this.attrTextLabel.setForeground(Color.WHITE);
		infoPanel.add(this.attrTextLabel, new XYConstraints(leftx, ty, contentWidth,tH));
		
		ty += tH;
		//第4行：车主信息
		leftx = mglex;
		this.carOwnerInfoLabel = new JLabel("车主信息:");
		this.carOwnerInfoLabel.setFont(textFont);
		this.carOwnerInfoLabel.setForeground(titleColor);
		infoPanel.add(this.carOwnerInfoLabel, new XYConstraints(leftx, ty, lWidth,tH));
		leftx += lWidth;
		this.carOwnerInfoTextLabel = new JLabel();
		this.carOwnerInfoTextLabel.setFont(textFont);
		this.carOwnerInfoTextLabel.setForeground(Color.WHITE);
		// Owner info and the exception row each span the rest of the line rather than a single
		// value column.
		infoPanel.add(this.carOwnerInfoTextLabel, new XYConstraints(leftx, ty, lineWidth - leftx,tH));
		
		ty += tH;
		//第5行：异常信息
		leftx = mglex;
		this.errMsgLabel = new JLabel("异常信息:");
		this.errMsgLabel.setFont(textFont);
		this.errMsgLabel.setForeground(titleColor);
		infoPanel.add(this.errMsgLabel, new XYConstraints(leftx, ty, lWidth,tH));
		leftx += lWidth;
		this.errMsgTextLabel = new JLabel();
		this.errMsgTextLabel.setFont(textFont);
		//异常颜色值
		this.errMsgTextLabel.setForeground(Color.decode("#FFD8E2"));
		infoPanel.add(this.errMsgTextLabel, new XYConstraints(leftx, ty, lineWidth - leftx,tH));
		
		//确定按钮
		int rbfontSize = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*14/768);
		Font rbFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbfontSize);
		int rbheight = (int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*28/768);
		int rbWidth = rbfontSize*6;
		int rbgrap =  ( (size.width-picX-picW) - 2*rbWidth )/3;
		// buttonH is the sixth row left below infoPanel, and the buttons are centred vertically in
		// it.
		int buttonH = size.height - pxywh.getY() - pxywh.getHeight();
		int rbtop = (buttonH - rbheight)/2;
		int rbY = rbtop + pxywh.getY() +pxywh.getHeight();
		int rbX = rbgrap+picX+picW;
		this.cancelButton = new JButton("取消放行");
		this.cancelButton.setFont(rbFont);
		this.cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.cancelButton.setForeground(Color.decode("#D01A00"));
		this.cancelButton.setActionCommand("cancelpass");
		this.cancelButton.addActionListener(this);
		this.add(this.cancelButton, new XYConstraints(rbX, rbY, rbWidth,rbheight));
		rbX +=  rbgrap + rbWidth;
		this.okButton = new JButton("确认放行");
		this.okButton.setFont(rbFont);
		this.okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.add(this.okButton, new XYConstraints(rbX, rbY, rbWidth,rbheight));
		this.okButton.addActionListener(this);
		this.okButton.setActionCommand("okpass");
		this.okButton.addActionListener(this);
		
		// Pictures load before the info rows; for enterPicLabel2 in the single-picture layout
		// loadPic returns at once because the label is null.
		this.loadPic(event==null?null:event.getAttachment(), enterPicLabel1);
		this.loadPic(event==null?null:event.getAttachment(), enterPicLabel2);
		this.setInfo(event==null?null:event.getAttachment());
	}
	private void closeDialog(){
		// Both confirm and cancel end here, handing the event back to the dialog.
		confirmDialog.finishEvent(mainConfirmEvent);
	}
	
	public void doCancel(){
		// A pending cancel record is saved first; if saving fails it is only logged, so the
		// session is still marked cancelled, and the finally block closes the dialog even if
		// marking throws.
		try{
			try{
				if(this.passSession != null){
					if(passSession.getOpenDialogCacnelRecord()!=null){
						passSession.doSaveCancelPassRecrodIfExist(true, true);
					}
				}
			}catch(Exception ex){
				ServiceLog.getLog().error("保存取消数据异常！",ex);
			}
			doCancel0();
		}finally{
			this.closeDialog();
		}
	}
	private void doCancel0(){
		if(this.passSession != null){
			// Marks a cancellation made by the operator; doOK0's error path sets the same three
			// values.
			this.passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
			this.passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
			this.passSession.setSessionState(PassSession.SessionState.CANCELED);
		}
	}
	
	public void doOK(){
		// A plate equal to the configured default input is treated as no plate. For plate sessions
		// the plate must be within the minimum length and 15 characters, and a disabled OK button
		// means a reload is running, so the press is ignored. A plate that differs from the
		// session plate starts a reload instead of confirming, so OK must be pressed again once it
		// completes. For card reads a plate is optional, but one that is given must fit the same
		// range.
		String plate = this.plateTextLabel.getPlate();
		if(plate != null && plate.equals(this.getDefaultInputPlate())) plate = null;
		if(!passSession.isReadCard()){
			if(plate == null || plate.length() < this.getMinPlateCharLength()
					|| plate.length() > this.getMaxPlateCharLength()){
				this.errMsgTextLabel.setText("请输入正确的车牌");
				return;
			}
			//车牌正在重新加载
			if(!this.okButton.isEnabled()){
				return;
			}
			String passPlate = passSession.getPassPlate();
			if(!plate.equals(passPlate)){
				this.reloadSessionByPlate(plate);
				return;
			}
		}else{
			if(plate != null && plate.length() > 0 && ( plate.length() < this.getMinPlateCharLength()
					|| plate.length() > this.getMaxPlateCharLength() ) ){
				this.errMsgTextLabel.setText("补录的车牌号错误");
				return;
			}
		}
		
		// Only the first accepted confirm gets through; a second press or Enter after that does
		// nothing.
		if(this.doOkFinish.compareAndSet(false, true)){
			try{
				doOK0();
			}finally{
				this.closeDialog();
			}
		}
	}
	private String defaultInputPlate;
	public String getDefaultInputPlate() {
		// Read from the config cache once; a null setting becomes an empty string so equals checks
		// against it never see null.
		if(this.defaultInputPlate == null){
			this.defaultInputPlate = ServiceUtil.getServiceContext().
				getDBConfigCache().getDefaultInputPlate();
			if(this.defaultInputPlate == null){
				this.defaultInputPlate = "";
			}
		}
		return this.defaultInputPlate;
	}
	private int minPlateCharLength;
	public int getMinPlateCharLength(){
		// Re-read only while not positive; a config value of 0 or less falls back to 3, which is
		// then kept.
		if(this.minPlateCharLength <= 0){
			this.minPlateCharLength = ServiceUtil.getServiceContext().
			getDBConfigCache().getMinPlateCharLength();
			if(this.minPlateCharLength<=0){
				this.minPlateCharLength = 3;
			}
		}
		return this.minPlateCharLength;
	}
	public int getMaxPlateCharLength(){return 15;}
	public boolean isValidPlateLength(String plate){
		// Same rule doOK applies: the default input counts as no plate, and the length must lie
		// between the configured minimum and 15, so with minimum 3 "AB" fails and "AB123" passes.
		if(plate != null && plate.equals(this.getDefaultInputPlate())) plate = null;
		if(plate == null || plate.length() < this.getMinPlateCharLength()
				|| plate.length() > this.getMaxPlateCharLength()){
			return false;
		}
		return true;
	}
	private void doOK0(){
		// For card reads, a valid plate typed in the field is stored as GUI_INPUT_PLATE; otherwise
		// any earlier value is removed.
		if(this.passSession != null && this.passSession.isReadCard()){
			//补录车牌
			String plate = this.plateTextLabel.getPlate();
			if(isValidPlateLength(plate)){
				this.passSession.setAttribute("GUI_INPUT_PLATE", plate);	
			}else{
				this.passSession.removeAttribute("GUI_INPUT_PLATE");
			}
		}
		// The filters run on the work pool under the session's filter lock. They are skipped once
		// the save-success attribute is present, so a confirm that arrives after the data is saved
		// does not run them again.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				try{
					synchronized(passSession.getExeFilterLock()){
						if(passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS") == null){
							passSession.setAttribute("GUI_OK", Boolean.TRUE);
							ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(
									passSession, passSession.getConfirmPassFilter());
						}
					}
				}catch(Throwable ex){
					// Any failure cancels the session the same way doCancel0 does, logs it, and
					// raises an InformationEvent naming the channel and, when a read event exists,
					// its medium description and number.
					if(passSession != null){
						passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
						passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
						passSession.setSessionState(PassSession.SessionState.CANCELED);
					}
					GuiLog.getLog().warn("放行异常",ex);
					if(passSession != null){
						String msg;
						if(passSession.getReadPassportNumberEvent() != null){
							msg = Constants.getMediumTypeDes(passSession.getReadPassportNumberEvent().getPassportMediumType())
							+"："+passSession.getReadPassportNumberEvent().getPassportNumber();
						}else{
							msg = "";
						}
						String message = passSession.getPassChannel().getChannel().getChannel_name()+"放行异常！内部错误！"+msg;
						ServiceUtil.getServiceContext().
								getCarparkEventListenerManager().syncThrowEvent(
										new InformationEvent(passSession, message,4));
					}
				}
			}
		});
	}
	private void setCarType(){
		// Finds the combo entry whose car_type_no equals the session's and selects it only when it
		// differs. With no match, or a null session car type, the selection stays. The finally
		// block re-enables user car-type events even if the lookup throws.
		try{
			this.canactionCartype = false;
			CarparkCarType carType = this.passSession.getCarType();
			if(carType != null){
				int selectIndex = this.carTypeSelect.getSelectedIndex();
				int count = carTypeSelect.getItemCount();
				int needSelectIndex = selectIndex;
				for(int i=0;i<count;i++){
					ComboBoxEntry<CarparkCarType> t = carTypeSelect.getItemAt(i);
					if(t.getKey().getCar_type_no().equals(carType.getCar_type_no())){
						needSelectIndex = i;
						break;
					}
				}
				if(needSelectIndex != selectIndex){
					carTypeSelect.setSelectedIndex(needSelectIndex);
				}
			}
		}finally{
			this.canactionCartype = true;
		}
	}
	
	
	/**
	 * Every failure, including a missing passport, is logged and leaves the
	 * remaining labels as they were.
	 */
	private void setInfo(Object attach){
		try{
			// Field order matters: the plate is written before the car type, and the exception
			// text gathers the date notes from the attribute row before the coded messages are
			// appended.
			PassSession session = (PassSession)attach;
			boolean pleaseEnterPlate = false;
			
			//车牌
			String plate = null;
			plate = session.getPassPlate();
			if(plate == null) plate = "";
			// A session plate that begins with the enter-plate prompt text puts the default input
			// into the field, requests focus later, and replaces the coded exception messages with
			// a single prompt to enter a plate.
			if(plate.startsWith("请输入车牌")){
				pleaseEnterPlate = true;
				plateTextLabel.setPlate(this.getDefaultInputPlate());
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						plateTextLabel.getTextField().requestFocus();
					}
				});
			}else{
				String plate1 = plateTextLabel.getPlate();
				// The field is rewritten only when it differs, so a refresh does not reset text
				// already equal to the session plate.
				if(!plate.equals(plate1)){
					plateTextLabel.setPlate(plate);
				}
			}
			
			//车类型
			setCarType();
			
			//入场通道
			channelTextLabel.setText(session.getPassChannel().
					getChannel().getChannel_name());
			//入场时间
			Date passTime = (Date)session.getAttribute("passTime");
			if(passTime != null) {
				enterTimeTextLabel.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(passTime));
			}else{
				enterTimeTextLabel.setText("");
			}
			//通行证类型
			if(session.getPassportType() != null){
				passTypeTextLabel.setText(session.getPassportType().getPassport_type_name());
			}else{
				passTypeTextLabel.setText("");
			}
			StringBuilder exceptionText = new StringBuilder();
			// Codes from the allow, confirm and forbid lists are merged into one set, so a code in
			// several lists is reported once.
			Set<Integer> exceptionSet = new HashSet<Integer>();
			if(session.getAllowPassExcetpions() != null) exceptionSet.addAll(session.getAllowPassExcetpions());
			if(session.getConfirmPassExceptions()!=null) 
					exceptionSet.addAll(session.getConfirmPassExceptions());
			if(session.getForbidPassExceptions()!=null) 
				exceptionSet.addAll(session.getForbidPassExceptions());
			
			//数据库绑定的车牌类型
			CarparkPassportType bindPassType = session.getDatabasePassportType();
			String oldToolTip = attrTextLabel.getToolTipText();
			// Clears a tooltip left by an earlier multi-car listing so it does not outlive the
			// state that produced it.
			if(oldToolTip != null && !"".equals(oldToolTip)){
				attrTextLabel.setToolTipText("");
			}
			// The attribute row is chosen in order: code 7 shows the bound pass type and notes the
			// start date, and code 8 shows it and notes the stop date. After those, no pass type
			// means blank, pass_type 2 shows the deadline, 1 the balance, and 0 with use_muti_car
			// 1 the other vehicles in the park.
			if(exceptionSet.contains(7)){
				attrLabel.setText("未启用:");				
				attrTextLabel.setText(bindPassType==null?"":bindPassType.getPassport_type_name());
				if(session.getPassport() != null && session.getPassport().getStart_date() != null){
					if(exceptionText.length() > 0) exceptionText.append('、');
					exceptionText.append("启用日期:"+new SimpleDateFormat("yyyy-MM-dd").format(session.getPassport().getStart_date()));
				}
			}else if(exceptionSet.contains(8)){
				attrLabel.setText("已停用:");				
				attrTextLabel.setText(bindPassType==null?"":bindPassType.getPassport_type_name());
				if(session.getPassport() != null && session.getPassport().getStop_date() != null){
					if(exceptionText.length() > 0) exceptionText.append('、');
					exceptionText.append("停用日期:"+new SimpleDateFormat("yyyy-MM-dd").format(session.getPassport().getStop_date()));
				}
			}else if(session.getPassportType() == null){
				attrLabel.setText("");
				attrTextLabel.setText("");
			}else if(session.getPassportType().getPass_type() == 2){
				attrLabel.setText("有效期至:");
				if(session.getPassport().getDeadline() != null){
					attrTextLabel.setText(new SimpleDateFormat("yyyy-MM-dd").format(session.getPassport().getDeadline()));
				}else{
					attrTextLabel.setText("");
				}
			}else if(session.getPassportType().getPass_type() == 1){
				attrLabel.setText("账户余额:");
				if(session.getPassport().getBalance() == null){
					attrTextLabel.setText("");
				}else{
					// The balance is formatted as Chinese-locale currency, so 12.5 shows with the
					// currency sign and two decimals.
					NumberFormat sf = NumberFormat.getCurrencyInstance(Locale.CHINA);
					attrTextLabel.setText(sf.format(session.getPassport().getBalance()));
				}
			}else if(session.getPassportType().getPass_type()==0 && session.getPassportType().getUse_muti_car() == 1){
				//允许多个车牌的月租车在场车辆
				List<CarparkPresenceRecord> exitplateList = null;
				StringBuilder toolTipBuilder = null;
				// Only records with an entry plate and entry time, no exit time, and a plate other
				// than the passport's registered plate are kept. The first is shown, and all are
				// listed in an HTML tooltip as one plate and entry time per line.
				if(session.getPassport().getRegister_plate() != null && session.getPassport().getRegister_plate().length()>0){
					@SuppressWarnings("unchecked")
					List<CarparkPresenceRecord> existMutiCarEnterRecords = 
							(List<CarparkPresenceRecord>)session.getAttribute("existMutiCarEnterRecords");
					if(existMutiCarEnterRecords != null && !existMutiCarEnterRecords.isEmpty()){
						SimpleDateFormat df = null;
						for(CarparkPresenceRecord r : existMutiCarEnterRecords){
							if(r.getEnter_plate() != null && r.getEnter_plate().length()>0 && r.getExit_time() == null 
									&& r.getEnter_time() != null
									&& !r.getEnter_plate().equals(session.getPassport().getRegister_plate()) ){
								if(exitplateList == null) exitplateList = new LinkedList<CarparkPresenceRecord>();
								exitplateList.add(r);
								if(toolTipBuilder == null) toolTipBuilder = new StringBuilder();
								if(df == null) df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
								if(toolTipBuilder.length() > 0) toolTipBuilder.append("<br>");
								//  <html>a<br>b<br>c</html>
								toolTipBuilder.append(r.getEnter_plate()).append('：');
								toolTipBuilder.append( df.format(r.getEnter_time()) );
							}
						}
					}
				}
				if(exitplateList == null || exitplateList.isEmpty()){
					attrLabel.setText("");
					attrTextLabel.setText("");
				}else{
					attrLabel.setText("在场车辆:");
					attrTextLabel.setText((exitplateList.get(0)).getEnter_plate());
					if(toolTipBuilder != null && toolTipBuilder.length()>0){
						attrTextLabel.setToolTipText("<html>"+toolTipBuilder+"</html>");
					}
				}
			}else{
				attrLabel.setText("");
				attrTextLabel.setText("");
			}
			//车主信息
			if(session.getCarOwner() != null){
				// The owner name and the address each pass through the sensitive-value masker
				// under their own field key before being joined.
				String ownerText = session.getCarOwner().getCar_owner_name();
				ownerText = ServiceUtil.getServiceContext().getHideSensitiveInfo().getGuiSensitiveValue(
						"car_owner_name", ownerText);
				if(session.getCarOwner().getAddress() != null && session.getCarOwner().getAddress().length() > 0){
					//车主地址
					ownerText += "、"+ServiceUtil.getServiceContext().getHideSensitiveInfo().getGuiSensitiveValue(
							"address", session.getCarOwner().getAddress());
				}
				carOwnerInfoTextLabel.setText(ownerText);
			}else{
				carOwnerInfoTextLabel.setText("");
			}
			
			//月租免费时长信息
			boolean usesmallTextV = false;
			String key_MonthlyFreeDurationInfo = "MonthlyFreeDurationInfo";
			// The monthly free-duration note applies only when its plate matches the current pass
			// plate. It is put in front of the owner text and switches that label to the smaller
			// font; the font is set only when it changes.
			Map<?, ?> infoMap = (Map<?, ?>)passSession.getAttribute(key_MonthlyFreeDurationInfo);
			if(infoMap != null){
				String platex = (String)infoMap.get("monthlyFreeDurationPlateNo") ;
				if(platex != null && platex.length() > 0 && platex.equals(passSession.getPassPlate())){
					String guiDisplayMonthDuration = (String) infoMap.get("guiDisplayMonthDuration");
					if(guiDisplayMonthDuration != null && guiDisplayMonthDuration.length() > 0 ){
						String currentInfo = carOwnerInfoTextLabel.getText();
						if(currentInfo == null || currentInfo.length() == 0){
							carOwnerInfoTextLabel.setText(guiDisplayMonthDuration);
						}else{
							carOwnerInfoTextLabel.setText(guiDisplayMonthDuration+", "+currentInfo);
						}
						usesmallTextV = true;
					}
				}
			}
			if(usesmallTextV){
				if(carOwnerInfoTextLabel.getFont().equals(this.textLevelVSmallFont)){
				}else{
					carOwnerInfoTextLabel.setFont(this.textLevelVSmallFont);
				}
			}else{
				if(carOwnerInfoTextLabel.getFont().equals(this.textLevelVFont)){
				}else{
					carOwnerInfoTextLabel.setFont(this.textLevelVFont);
				}
			}
			
			//异常信息
			if(pleaseEnterPlate){
				// Messages are joined with the enumeration comma in fixed code order 1, 2, 4, 5,
				// 6, then 100. For example, codes {5, 2} give the repeat-entry message followed by
				// the no-space message. Code 100 adds its session message only when that message
				// is non-empty.
				if(exceptionText.length() > 0) exceptionText.append('、');
				exceptionText.append("请输入放行车牌号");
			}else{
				if(exceptionSet.contains(1)){
					if(exceptionText.length() > 0) exceptionText.append('、');
					exceptionText.append("无权限进入");
				}
				if(exceptionSet.contains(2)){
					if(exceptionText.length() > 0) exceptionText.append('、');
					exceptionText.append("重复入场");
				}
				if(exceptionSet.contains(4)){
					if(exceptionText.length() > 0) exceptionText.append('、');
					exceptionText.append("已过期");
				}
				if(exceptionSet.contains(5)){
					if(exceptionText.length() > 0) exceptionText.append('、');
					exceptionText.append("车位不足");
				}
				if(exceptionSet.contains(6)){
					if(exceptionText.length() > 0) exceptionText.append('、');
					exceptionText.append("黑名单车");
				}
				if(exceptionSet.contains(100)){
					String msg = (String)session.getAttribute("PASS_EXCEPTION_NO_PERMISSSION100_MSG");
					if(msg != null && msg.length()>0){
						if(exceptionText.length() > 0) exceptionText.append('、');
						exceptionText.append(msg);
					}
				}
			}
			
			errMsgTextLabel.setText(exceptionText.toString());
			// For card reads, the media number is appended after the owner info, with a caption
			// chosen by its WX_ or AL_ prefix and a card caption otherwise.
			if(passSession.isReadCard()){
				String mediaNumber = passSession.getReadPassportNumberEvent().
					getDetectedPassEvent().getMediaNumber();
				String idLabel;
				if(mediaNumber.startsWith("WX_")){
					idLabel = "微信ID:";
				} else if(mediaNumber.startsWith("AL_")){
					idLabel = "支付宝ID:";
				} else {
					idLabel = "通行卡号:";
				}
				String currentInfo = carOwnerInfoTextLabel.getText();
				if(currentInfo == null || currentInfo.length() == 0){
					carOwnerInfoTextLabel.setText(idLabel+mediaNumber);
				}else{
					carOwnerInfoTextLabel.setText(currentInfo+" "+idLabel+mediaNumber);
				}
			}
			
		}catch(Throwable ex){
			GuiLog.getLog().warn("",ex);
		}
	}
	private void loadPic(Object attach,JLabel picLabel){
		// The first label tries the plate-recognition picture with the plate thumbnail laid on it.
		// Failing that, the first label takes the first capture whose picture_use is 1 and the
		// second label the first capture with any other value. A finished capture with result 0 is
		// loaded and resized, a running one is shown as loading and filled in later, and anything
		// else gets the no-picture image.
		if(picLabel == null) return;
		Image image = null;
		try{
			boolean loadNoPic = true;
			PassSession session = (PassSession)attach;
			//入场
			if(picLabel == this.enterPicLabel1){
				if(session.getPlateRecognizedEvent() != null){
					image = loadImage(session.getPlateRecognizedEvent().getPicPath(),
							session.getPlateRecognizedEvent().getPlateSmallPath());
				}
			}
			final Dimension picSize1;
			// In the two-picture layout each label gets half the width minus 1: 491 px becomes
			// 244.
			if(this.enterPicLabel2 != null){
				picSize1 = new Dimension(this.picSize.width/2-1,this.picSize.height);
			}else{
				picSize1 = this.picSize;
			}
			if(image == null){
				if(session.getReadPassportNumberEvent()!=null){
					List<CaptureEvent> list = session.getReadPassportNumberEvent().getCaptures();
					if(list != null && !list.isEmpty()){
						CaptureEvent firstCapture = null;
						for(CaptureEvent c : list){
							if(c == null) continue;
							if(this.enterPicLabel1 == picLabel){
								if(c.getPicture_use() == 1){
									firstCapture = c;
									break;
								}
								continue;
							}
							if(c.getPicture_use() != 1){
								firstCapture = c;
								break;
							}
						}
						final CaptureEvent capture = firstCapture;
						if(capture != null && capture.getCaptureHandle() != null){
							if(capture.getCaptureHandle().isDone()){
								if(capture.getCaptureHandle().getException()==null){
									Integer resultCode = capture.getCaptureHandle().getResult();
									if(resultCode != null && resultCode == 0){
										BufferedImage cap = loadImage(capture.getImgLocalPath());
										if(cap != null){
											if(picSize1 != null) image = SwingUtil.resizeImage((Image)cap,picSize1.width,picSize1.height);
											else image = cap;
										}
									}
								}
							}else{
								//异步加载
								loadNoPic = false;
								setLoading(picLabel);
								capture.getCaptureHandle().addCompleteListener(
									new OperationFuture.CompleteListener<Integer>(){
										public void operationComplete(
												OperationFuture<Integer> future) {
											Image image = null;
											if(!future.isCancelled() && future.getException() == null){
												Integer resultCode = future.getResult();
												if(resultCode != null && resultCode == 0){
													BufferedImage cap = loadImage(capture.getImgLocalPath());
													if(cap != null){
														if(picSize1 != null) image = SwingUtil.resizeImage((Image)cap,picSize1.width,picSize1.height);
														else image = cap;
													}
												}
											}
											displayPic(image);
										}
										// The listener may run off the UI thread, so the icon is
										// set through invokeLater. A failed, cancelled or
										// timed-out capture shows the no-picture image.
										private void displayPic(Image image){
											if(image == null){
												image = getNoPicImage(picSize1);
											}
											if(image != null){
												final Image image0 = image;
												SwingUtil.invokeLater(new Runnable(){
													public void run() {
														ImageIcon icon = new ImageIcon(image0);
														picLabel.setIcon(icon);
														picLabel.setText(null);
													}
												});
											}
										}
										@Override
										public void waitCompleteTimeout() {
											displayPic(null);
										}
								});
							}
						}
					}
				}
			}
			if(image == null && loadNoPic){
				image = getNoPicImage(picSize1);
			}
			
			if(image != null){
				ImageIcon icon = new ImageIcon(image);
				picLabel.setIcon(icon);
				picLabel.setText(null);
			}
		}catch(Exception ex){
			GuiLog.getLog().warn("",ex);
		}
	}
	private void setLoading(JLabel imageLabel){
		// Centres the loading text over the icon, changing each property only when it differs,
		// then shows the skin's loading icon or no icon if the skin lacks it.
		int current = imageLabel.getHorizontalTextPosition();
		if(current != JLabel.CENTER){
			imageLabel.setHorizontalTextPosition(JLabel.CENTER);
		}
		current = imageLabel.getVerticalTextPosition();
		if(current != JLabel.CENTER){
			imageLabel.setVerticalTextPosition(JLabel.CENTER);
		}
		current = imageLabel.getHorizontalAlignment();
		if(current != JLabel.CENTER){
			imageLabel.setHorizontalAlignment(JLabel.CENTER);
		}
		Image load = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
		if(load == null) imageLabel.setIcon(null);
		else imageLabel.setIcon(new ImageIcon(load));
		imageLabel.setText("抓拍图片中...");
	}
	private Image getNoPicImage(Dimension picSize){
		// Returns null when the skin has no such image, and the caller then leaves the label
		// unchanged.
		Image image = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic2");
		if(image != null){
			if(picSize == null) return image;
			return SwingUtil.resizeImage(image, picSize.width, picSize.height);
		}
		return null;
	}
	private BufferedImage loadImage(String bigPath,String smallPath){
		// Without the big picture there is nothing to show, even if a thumbnail exists; a missing
		// thumbnail still yields the scaled big picture.
		BufferedImage bigImage = loadImage(bigPath);
		if(bigImage == null) return null;
		BufferedImage smallImage = loadImage(smallPath);
		return createImage(bigImage, smallImage);
	}
	/**
	 * 将车牌小图合并到大图左下角
	 */
	private BufferedImage createImage(BufferedImage bigImage,BufferedImage smallImage){
		// The big picture is stretched to picSize. The thumbnail is capped at 110x45, scaled by
		// root size against 1280x768, and drawn at the left edge 3 px above the bottom, clamped to
		// the top. For example, a 200x60 thumbnail on a 1920x1080 root becomes 110x45 and then
		// 165x63.
		if(bigImage == null) return null;
		if(picSize == null) return bigImage;
		int bigWith = picSize.width;
		int bigHeight = picSize.height;
		try{
			BufferedImage newImage = new BufferedImage(bigWith, bigHeight, bigImage.getType());
			Graphics g = newImage.getGraphics();
			try{
				Image image = bigImage.getScaledInstance(bigWith,bigHeight, Image.SCALE_SMOOTH);
				g.drawImage(image, 0, 0, null);
				if(smallImage != null){
					int smallImageWidth = smallImage.getWidth();
					if(smallImageWidth > 110) smallImageWidth = 110;
					int smallImageHegiht = smallImage.getHeight();
					if(smallImageHegiht > 45) smallImageHegiht = 45;
					int smallWidth = (int)Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getWidth()*smallImageWidth/1280.0);
					int smallHeight = (int)Math.round(this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*smallImageHegiht/768.0);
					Image scaledSmall = SwingUtil.resizeImage((Image)smallImage, smallWidth, smallHeight);
					int marginLeft = 0;
					int marginBottom = 3;
					int x = marginLeft;
					int y = bigHeight - marginBottom - smallHeight;
					if(y < 0) y = 0;
					g.drawImage(scaledSmall, x, y, null);
				}
			}finally{
				g.dispose();
			}
			return newImage;
		}catch(Throwable ex){
			// If composing fails, the plain resized big picture is used, and if that fails too,
			// the unscaled one.
			try{
				return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
			}catch(Throwable ex1){
				return bigImage;
			}
		}
	}
	private BufferedImage loadImage(String path){
		BufferedImage bossImage;
		try{
			// Empty paths and missing files, or paths that are not files, give null without
			// logging; read errors are logged with the path and also give null.
			if(path == null || path.length()<= 0) return null;
			File imageFile = new File(path);
			if(!imageFile.exists() || !imageFile.isFile()) return null;
			bossImage = ImageIO.read(imageFile);
		}catch(Throwable ex){
			GuiLog.getLog().warn("加载图片异常! 路径："+path+", 原因:"+ex.getMessage());
			return null;
		}
		return bossImage;
	}
	
	@Override
	public void onRemove(){
		// Releases the plate panel and detaches this listener from its buttons before the panel is
		// dropped.
		plateTextLabel.distory0();
		plateTextLabel.getLeftButton().removeActionListener(this);
		plateTextLabel.getRightButton().removeActionListener(this);
		if(this.selectplatePopupMenu != null && this.selectplatePopupMenu.isVisible()){
			this.selectplatePopupMenu.setVisible(false);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// An unselected panel ignores every command except a car-type change, which setCarType
		// reverts to the session's car type.
		if(!confirmDialog.isSelectedPanel(this)){
			if(cmd != null && cmd.equals("cartypeselect")) setCarType();
			return;
		}
		if(cmd == null) return;
		if(cmd.equals("plate_left")){
			this.plateTextLabel.popDialog(true);
		}else if(cmd.equals("plate_right")){
			this.plateTextLabel.popDialog(false);
		}else if(cmd.equals("cancelpass")){
			this.doCancel();			
		}else if(cmd.equals("okpass")){
			this.doOK();
		}else if(cmd.startsWith("likePlate_")){
			// Suggestion items put their plate after the prefix; choosing one fills the field and
			// may start a reload.
			String plate = cmd.substring("likePlate_".length());
			if(plateTextLabel != null) plateTextLabel.setPlate(plate);
			this.setPlateResult();
		}else if(cmd.equals("cartypeselect")){
			if(!this.canactionCartype) return;
			@SuppressWarnings("unchecked")
			ComboBoxEntry<CarparkCarType> cb = 
					(ComboBoxEntry<CarparkCarType>)carTypeSelect.getSelectedItem();
			// The user's choice updates the session and is passed on through doLanRemoteModify
			// under the key carTypeNo.
			CarparkCarType t = cb.getKey();
			if( t != null){
				this.passSession.setCarType(t);
				MainHostPassFilter.doLanRemoteModify(this.passSession, "carTypeNo", t.getCar_type_no());
			}
		}
	}
	
	private void doLikeSelect(){
		String rawText = this.plateTextLabel.getTextField().getText();
		String normalized = rawText;
		if(normalized == null) normalized = "";
		else normalized = normalized.trim();
		normalized = normalized.toUpperCase();
		normalized = normalized.replaceAll("\u3000", "");
		normalized = normalized.replaceAll(" ", "");
		normalized = normalized.replaceAll("I", "1");
		if( !normalized.equals(rawText) ){
			this.plateTextLabel.getTextField().setText(normalized);
			rawText = normalized;
		}
		if(rawText == null || rawText.length()<=1){
			if( this.selectplatePopupMenu != null && this.selectplatePopupMenu.isVisible()){
				this.selectplatePopupMenu.setVisible(false);
			}
			return;
		}
		this.plateQueryQueue0.offer(rawText);
		this.queryPlateResult0();
		if(rawText != null && rawText.length()>=5){
			this.setPlateResult();
		}
	}
	private void queryPlateResult0(){
		// Only one lookup runs at a time, and it uses the newest queued text. Suggestions are
		// drawn from vehicles that have left unless the channel area has exit areas, or its first
		// entry area has area_level above 1, in which case the other list is used.
		if(querying0.compareAndSet(false, true)){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				public void run() {
					RecordSaveService recordSaveService = 
							(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					Collection<String> likePlate = null;
					try{
						String lastPlate = null;
						String polled;
						while( ( polled = plateQueryQueue0.poll() ) != null ){
							lastPlate = polled;
						}
						if(lastPlate == null || lastPlate.length() <= 0){
							// Returning here still runs the finally block, so the UI callback
							// always clears the flag.
							return;
						}
						ChannelArea channelArea = (ChannelArea)passSession.
								getAttribute("channelArea");
						boolean useOut = true;
						if(channelArea != null){
							if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()){
								useOut = false;
							}else if(channelArea.getEnterAreas() != null
									&& !channelArea.getEnterAreas().isEmpty() ){
								CarparkArea area = (CarparkArea)channelArea.getEnterAreas().get(0);
								if(area != null && area.getArea_level() > 1) useOut = false;
							}
						}
						if(useOut){
							likePlate = recordSaveService.getEnterOutPlateList(lastPlate, maxPlateLikeLen);
						}else{
							likePlate = recordSaveService.getEnterInOrExitPalteList(lastPlate, maxPlateLikeLen);
						}
					}catch(Exception ex){
						GuiLog.getLog().error("", ex);
					}finally{
						final Collection<String> likePlate0 = likePlate;
						SwingUtil.invokeLater(new Runnable(){
							public void run() {
								// Queued newer text starts another lookup instead of showing
								// results that are now stale. Otherwise the popup is rebuilt, with
								// old items detached, and shown under the field with focus kept on
								// it; an empty result hides the popup.
								querying0.set(false);
								if( plateQueryQueue0.peek() != null){
									queryPlateResult0();
								}else if(likePlate0 != null && !likePlate0.isEmpty()){
									int count = selectplatePopupMenu.getComponentCount();
									for(int i=0;i<count;i++){
										Component c = selectplatePopupMenu.getComponent(i);
										if(c != null && c instanceof JMenuItem){
											((JMenuItem)c).removeActionListener(PassEnterConfrmPanel.this);
										}
									}
									selectplatePopupMenu.removeAll();
									selectplatePopupMenu.setVisible(false);
									for(String s : likePlate0){
										JMenuItem item = new JMenuItem(s);
										item.setPreferredSize(popupMenuItemSize);
										item.setFont(plateLikeFont);
										item.setActionCommand("likePlate_"+s);
										item.addActionListener(PassEnterConfrmPanel.this);
										selectplatePopupMenu.add(item);
									}
									if(!selectplatePopupMenu.isVisible()){
										selectplatePopupMenu.show(plateTextLabel.getTextField(),
												0, plateTextLabel.getHeight() - 4);
										plateTextLabel.getTextField().requestFocus();
									}
								}else{
									if(selectplatePopupMenu != null && selectplatePopupMenu.isVisible()){
										selectplatePopupMenu.setVisible(false);
									}
								}
							}
							
						});
					}
				}
			});
		}
	}
	//输入的车牌与当前不同时按新车牌重新加载
	private void setPlateResult(){
		// Ignored when the panel is not selected, and for card reads, where the typed plate is
		// only stored on confirm.
		if(!confirmDialog.isSelectedPanel(this)) return;
		if(!passSession.isReadCard()){
			String plate = this.plateTextLabel.getPlate();
			if(plate == null)return;
			// Reload only fires for 6 to 9 characters, a narrower range than the 3 to 15 accepted
			// by doOK, so shorter or longer plates reload only when OK is pressed.
			if(plate.length()<6 || plate.length() > 9)return;
			this.reloadSessionByPlate(plate);
		}
	}
	//按车牌重新加载会话
	private void reloadSessionByPlate(String plate){
		// Reloads only when the plate differs from the session's current plate, queueing it for
		// the single reload worker.
		if(plate == null || plate.length() == 0) return;
		String passPlate = passSession.getPassPlate();
		if(!plate.equals(passPlate)){
			this.plateReloadQueue1.offer(plate);
			reloadSessionByPlate0();
		}
	}
	private void reloadSessionByPlate0(){
		// The OK button stays disabled from the first queued reload until the queue is empty. The
		// worker rewrites the read event to the newest plate with medium type 6 and the plate as
		// the passport number. It then restarts the session with GUI_CONFIRM set, removing that
		// attribute even if the restart throws.
		if(this.plateReloading1.compareAndSet(false, true)){
			this.okButton.setEnabled(false);
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				public void run() {
					try{
						String lastPlate = null;
						String polled;
						while( ( polled = plateReloadQueue1.poll() ) != null ){
							lastPlate = polled;
						}
						if(lastPlate == null || lastPlate.length() <= 0) return;
						String passPlate = passSession.getPassPlate();
						if(!lastPlate.equals(passPlate)){
							passSession.getReadPassportNumberEvent().setPlateNumber(lastPlate);
							passSession.getReadPassportNumberEvent().setPassportMediumType(6);
							passSession.getReadPassportNumberEvent().setPassportNumber(lastPlate);
							
							passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
							try{
								passSession.getPassChannel().doStartSession(passSession);
							}finally{
								passSession.removeAttribute("GUI_CONFIRM");
							}
						}
					}catch(Throwable ex){
						GuiLog.getLog().error("", ex);
					}finally{
						SwingUtil.invokeLater(new Runnable(){
							public void run() {
								// Queued plates start another reload while OK stays disabled.
								// Otherwise OK is enabled, the rows are refreshed, and the
								// dialog's menu entry is retitled with the new plate.
								plateReloading1.set(false);
								if( plateReloadQueue1.peek() != null){
									reloadSessionByPlate0();
								}else{
									okButton.setEnabled(true);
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
	@Override
	public void onPressEnter() {
		doOK();
	}

	@Override
	public void onScanCodeFound(String scanCode) {
	}

	@Override
	public void refreshPanel() {
		if(this.confirmDialog.isSelectedPanel(this)){
			this.setInfo(this.passSession);
		}else{
			this.doSelectRsetInfo = true;
		}
	}
}
