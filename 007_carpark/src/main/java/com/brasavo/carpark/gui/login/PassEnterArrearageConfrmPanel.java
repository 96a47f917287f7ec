/*
 * Shows a pass-confirmation page for a vehicle whose session may carry an unpaid earlier order,
 * and lets the operator cancel, pass, pass without fee, or take a scan-code payment. init builds
 * the page once: a left picture area whose stacked panels switch between live capture pictures and
 * a 2x2 grid with the unpaid order's details and its entry and exit pictures, and a right form
 * with the plate input, cost fields, car type and payment-code field. Editing the plate queues a
 * fuzzy plate lookup and, once the plate has 6 to 9 characters, a re-run of the session on a
 * worker thread; the result returns to the event thread and setInfo redraws the page. Confirming
 * runs the remaining pass filters on a worker thread; a scan code with cash due first opens a
 * non-modal WaitPayingDialog, and a later reDisplayRechargeWhenPaySuccess call unlocks the page
 * and can finish the pass. The shared state is the PassSession and its attributes, mainly
 * "pass_cost" and "ESCAPE_ORDER".
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkOrderScanPayRefund;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.MainHostPassFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.TimeoutObjectPool;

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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import java.util.concurrent.ScheduledFuture;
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The panel is its own ActionListener and MouseListener, so every button, menu-item and combo
 * command goes through actionPerformed, which acts only while the dialog has this panel selected.
 */
public class PassEnterArrearageConfrmPanel extends JPanel implements MainPassConfirmPanel, ActionListener, MouseListener{
	private static final long serialVersionUID = -5508197188970861968L;
	private JLayeredPane picLayeredPane; //2张以上切换图片用的容器
	private XYConstraints picLayeredPaneCons; 
	private JLabel enterPicLabel1;
	private JLabel enterPicLabel2;
	private JPanel picPanel1;
	/**
	 * Size of the single-picture area, 2 px smaller than the layered pane each way; loadCurrentPic
	 * halves its width when two entry pictures sit side by side.
	 */
	private Dimension picSize1x;
	/**
	 * Each flag makes loadCurrentPic load its picture set only once for the life of the panel,
	 * however often setCostInfo switches modes.
	 */
	private boolean loadedCurrentPic1;
	private boolean loadedCurrentPic2;
	
	private JPanel picPanel2;
	private JLabel captureLabel;
	private JPanel arrearageInfoPanel;
	private JLabel arrearageEnterPicLabel;
	private JLabel arrearageExitPicLabel;
	/**
	 * Size of one cell of the 2x2 grid, half the picture area each way; it is used for the
	 * capture, the info cell and both remote pictures.
	 */
	private Dimension picSize2;
	private JLabel arrearageTitileLabel;
	private JLabel arrOrderEnterTimeLabel;
	private JLabel arrOrderExitTimeLabel;
	private JLabel arrOrderParkingTimeLenLabel;
	private JLabel arrOrderPassTypeLabel;
	private JLabel arrOrderCostLabel;
	
	private MainPassConfirmDialog confirmDialog;
	private JLabel titileLabel;
	private PlateInputPanel plateTextLabel;
	private JLabel carTypeLabel;
	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	/**
	 * Set to false while setCarType changes the combo from code, so the "cartypeselect" action
	 * fired by that change is not written back into the session.
	 */
	private volatile boolean canactionCartype=true;
	private JLabel passTypeLabel;
	private JLabel passTypeTextLabel;
	private JLabel enterTimeLabel;
	private JLabel enterTimeTextLabel;
	private JLabel shouldChargeLabel;
	private JLabel shouldChargeText;
	private JLabel periodFreeLabel;
	private JLabel periodFreeText;
	private JLabel discountFreeLabel;
	private JLabel discountFreeText;
	private JLabel alreadyPayLabel;
	private JLabel alreadyPayText;
	private JLabel actualChargeLabel;
	private JLabel actualChargeText;
	private JLabel scanLabel;
	JTextField scanTexts; //扫描付款码
	private JLabel errMsgTextLabel;
	private JButton okButton;
	private JButton cancelButton;
	private JButton noFeeOkButton;
	private XYConstraints  noFeeObButtonConstraints;
	private JPanel noFeeOkButtonPanel;
	private PassSession passSession;
	private MainConfirmEvent mainConfirmEvent;
	private JPopupMenu selectplatePopupMenu;
	private Dimension popupMenuItemSize;
	/**
	 * Upper bound on fuzzy plate suggestions asked from the record service. init recomputes it
	 * from the height left below the plate input and never lets it fall under
	 * MIN_WARN_SEMARE_SIZE.
	 */
	private int maxPlateLikeLen=10;
	private Font plateLikeFont;
	/**
	 * Typed plate texts wait here, and the querying flag allows only one lookup worker at a time.
	 * The worker drains the queue and looks up only the last text, so fast typing produces one
	 * query instead of one per key.
	 */
	private ConcurrentLinkedQueue<String> plateQueryQueue=new ConcurrentLinkedQueue<String>();
	private AtomicBoolean querying=new AtomicBoolean(false);
	/**
	 * Same pattern for re-running the session: only the newest queued plate is applied, and
	 * plateReloading keeps reloads from overlapping.
	 */
	private ConcurrentLinkedQueue<String> plateReloadQueue=new ConcurrentLinkedQueue<String>();
	private AtomicBoolean plateReloading=new AtomicBoolean(false);
	/**
	 * Flipped by compareAndSet in doOK and doOK1, so the pass filters are submitted and the dialog
	 * closed at most once even if OK is triggered twice.
	 */
	private AtomicBoolean doOkFinish=new AtomicBoolean(false);
	/**
	 * Set by refreshPanel when a refresh arrives while another panel is selected; doSelect then
	 * reapplies setInfo when this panel comes back into view.
	 */
	private volatile boolean doSelectRsetInfo=false;
	/**
	 * Set by onRemove; delayed callbacks check it so they do not move focus on a panel that has
	 * already been removed.
	 */
	private volatile boolean removed=false;
	private WaitPayingDialog waitPayingDialog;
	/**
	 * Keeps payment-success refreshes from overlapping; a call that arrives while one is pending
	 * is dropped.
	 */
	private AtomicBoolean refreshingPaysuccess=new AtomicBoolean(false);
	
	/**
	 * Builds the components once: a non-null picLayeredPane makes later calls return at once. The
	 * event must carry a PassSession attachment, because passSession is used without a null check
	 * from here on. setInfo runs last because it fills labels created throughout this method.
	 */
	public void init (Dimension size,MainPassConfirmDialog dialog, MainConfirmEvent event,Color bodyBgColor){
		if(picLayeredPane!=null){
			return;
		}
		mainConfirmEvent=event;
		if(event!=null&&event.getAttachment()!=null && event.getAttachment() instanceof PassSession){
			this.passSession=(PassSession) event.getAttachment();
		}
		boolean hasOtherPic=false;
		// The labelled block is left at the first capture whose picture_use is not 1. Finding one
		// means picPanel1 gets two side-by-side labels instead of one.
		cp:{
			if(passSession.getReadPassportNumberEvent()!=null){
				List<CaptureEvent > list=passSession.getReadPassportNumberEvent().getCaptures();
				if(list!=null && !list.isEmpty()){
					for(CaptureEvent e : list ){
						if(e.getPicture_use()!=1){
							hasOtherPic=true;
							break cp;
						}
					}
				}
			}
		}
		this.confirmDialog=dialog;
		this.setBackground(bodyBgColor);
		this.setLayout(new XYLayout());
		picLayeredPane=new JLayeredPane();
		picPanel1=new JPanel();
		picPanel1.setBackground(Color.WHITE);
		if(hasOtherPic){
			picPanel1.setLayout(new GridLayout(1, 2));
			enterPicLabel1=new JLabel();
			enterPicLabel2=new JLabel();
			picPanel1.add(enterPicLabel1);
			picPanel1.add(enterPicLabel2);
		}else{
			picPanel1.setLayout(new GridLayout(1, 1));
			enterPicLabel1=new JLabel();
			picPanel1.add(enterPicLabel1);
		}
		
		//占用左侧比例
		int margx=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth()*14/1280);
		int pPPicX=0;
		int pPPicY=0;
		int pPPicW=(size.width-margx)/2;
		int pPPicH=size.height;
		picLayeredPaneCons=new XYConstraints(pPPicX, pPPicY, pPPicW, pPPicH);
		picLayeredPane.setPreferredSize(new Dimension(pPPicW,pPPicH));
		JPanel blankPanel0=new JPanel();
		blankPanel0.setBackground(Color.WHITE);
		blankPanel0.setBounds(0, 0, pPPicW,pPPicH);
		// The blank panel, picPanel1 and picPanel2 share the same bounds inside the layered pane;
		// setCostInfo decides which one shows by calling moveToFront.
		picLayeredPane.add(blankPanel0,0);
		picPanel1.setBounds(0, 0, pPPicW,pPPicH);
		picLayeredPane.add(picPanel1,1);
		
		// Grid cells fill row by row: capture picture top-left, unpaid-order details top-right,
		// its entry picture bottom-left and its exit picture bottom-right.
		picPanel2=new JPanel(new GridLayout(2, 2, 1, 1));
		captureLabel=new JLabel();
		arrearageInfoPanel=new JPanel(new XYLayout());
		arrearageInfoPanel.setBackground(getBackground());
		
		arrearageEnterPicLabel=new JLabel();
		arrearageExitPicLabel=new JLabel();
		picPanel2.add(captureLabel);
		picPanel2.add(arrearageInfoPanel);
		picPanel2.add(arrearageEnterPicLabel);
		picPanel2.add(arrearageExitPicLabel);
		picPanel2.setBounds(0, 0, pPPicW,pPPicH);
		picLayeredPane.add(picPanel2,2);
		
		
		this.add(picLayeredPane,picLayeredPaneCons);
		picSize1x=new Dimension(pPPicW-2,pPPicH-2);
		// Example: a 489x500 picture column gives picSize1x 487x498 and grid cells of 243x249.
		picSize2=new Dimension((pPPicW-2)/2,(pPPicH-2)/2);
		initArrearageInfoPanel(picSize2,dialog.getCarparkMainFrame().getRootSize());
		
		
		
		//标题
		boolean isManed=this.passSession!=null && this.passSession.getReadPassportNumberEvent()!=null&&this.passSession.getReadPassportNumberEvent().isManualTrigger();
		Color titleColor= Color.decode("#F6F6F6");
		Color titleColor1= Color.decode("#c8fffc");
		// Every font and height scales with root height over a 768 reference; at a height of 1080,
		// 16*1080/768 = 22.5, which rounds to 23.
		int titileFontSize=(int) Math.round(16*dialog.getCarparkMainFrame().getRootSize().getHeight()/768);
		titileLabel=new JLabel(passSession.getPassChannel().getChannel().getChannel_name()+ (isManed?"人工放行":"确认放行") );
		Font titlefont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, titileFontSize);
		int margeableX=pPPicX+pPPicW+5;
		int margeableY=0;
		int margeabelHeigh=(int) Math.round(40*dialog.getCarparkMainFrame().getRootSize().getHeight()/768);
		int margeableWidth=size.width-margeableX-5;
		titileLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titileLabel.setForeground(titleColor1);
		titileLabel.setFont(titlefont);
		this.add(titileLabel, new XYConstraints(margeableX, margeableY, margeableWidth, margeabelHeigh));
		 
		int rbheight=(int) Math.round(25*dialog.getCarparkMainFrame().getRootSize().getHeight()/768);
		int rbmarginBottom=(int) Math.round(8*dialog.getCarparkMainFrame().getRootSize().getHeight()/768);
		// The bottom strip holds the buttons, with a margin above and below. The space between
		// title and strip is split into six equal rows. At a root height of 768 and a panel 500
		// high: strip 41, strip top 458, rows start at 40, 418 high, so each row is 69.
		int panel5H=rbheight+2*rbmarginBottom;
		int panel5Y=size.height-panel5H-1;
		int panel4Y=margeableY+margeabelHeigh;
		int panel4H=panel5Y-panel4Y;
		int line1Y=panel4Y;
		int totoalHeight=panel4H;
		int avgHeight=(int) totoalHeight/6;
		
		//右侧
		int marginLeft=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth()*15/1024);
		int rMarginright=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getWidth()*15/1024);
		int pX=pPPicX+pPPicW+marginLeft;
		int pW=size.width-pX-rMarginright;
		JPanel p=new JPanel();
		XYConstraints pxywh=new XYConstraints(pX, line1Y, pW+rMarginright-2, totoalHeight);
		this.add(p,pxywh );
		p.setBackground(this.getBackground());
		p.setLayout(new XYLayout() );
		
		int fontSize=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*14/768);
		Font sfont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		//label 1 车牌
		
		int labelWidth=fontSize*5;
		int lWidth=labelWidth;
		int contentWidth=(pW/2)-lWidth;
		int leftx=0;
		int ty=0;
		int tH=avgHeight;
		int plateInputHeight=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*30/768);
		// The plate input may never be taller than a form row; ymargh then centres it vertically
		// in the row.
		if(plateInputHeight>tH){
			plateInputHeight=tH;
		}
		int plateInputWidth=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*44/768);
		int ymargh=(tH-plateInputHeight)/2;
		
		Dimension leftRightsize=new Dimension(plateInputWidth , plateInputHeight);
		// The plate input spans the first column except one font width. Its middle text area is
		// that width minus the two side buttons.
		int plateTlabeW=contentWidth+lWidth-fontSize;
		Dimension plateTextRightsize=new Dimension(plateTlabeW-2*leftRightsize.width , plateInputHeight);
		Point dialogPoint=dialog.getLocation();
		// Screen position handed to PlateInputPanel: the dialog's location plus the form's offset
		// and a 3 px inset.
		Point platepanelPonit=new Point( dialogPoint.x+leftx+pxywh.getX()+3,dialogPoint.y+ty+ymargh+pxywh.getY()+3 );
		// floor(height/800) is 0 for root heights under 800, so the border is raised to at least 1
		// px.
		int blockborderSize=(int) Math.floor(dialog.getCarparkMainFrame().getRootSize().getHeight()*1.0/800);
		if(blockborderSize<=0){
			blockborderSize=1;
		}
		// The runnable passed in calls setPlateResult, so a plate completed inside PlateInputPanel
		// also reloads the session.
		plateTextLabel=new PlateInputPanel(leftRightsize,
				plateTextRightsize,
				sfont, platepanelPonit, platepanelPonit,blockborderSize
				, new Runnable() {
			@Override
			public void run() {
				setPlateResult();
			}
		});
		// The side buttons send "plate_left" and "plate_right" to actionPerformed, which opens the
		// matching PlateInputPanel popup.
		plateTextLabel.getLeftButton().setActionCommand("plate_left");
		plateTextLabel.getLeftButton().addActionListener(this);
		plateTextLabel.getRightButton().setActionCommand("plate_right");
		plateTextLabel.getRightButton().addActionListener(this);
		
		XYConstraints plateInputXy=new XYConstraints(leftx, ty+ymargh, plateTlabeW, plateInputHeight);
		p.add(plateTextLabel,plateInputXy);

		// add selectplatePopupMenu
		selectplatePopupMenu=new JPopupMenu();
		selectplatePopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
		int selectplateLiketFontSize=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*13/768);
		plateLikeFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, selectplateLiketFontSize);
		int popupMenuItemHeight=(int)Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*25/768);
		popupMenuItemSize= new Dimension(plateTextRightsize.width, popupMenuItemHeight);
		// Suggestions are limited to the number of popup rows that fit below the plate input.
		// Example: form 418 high, input at 19 and 30 high leaves 369 px, and 369/25 gives 14 rows.
		maxPlateLikeLen=(pxywh.getHeight()-plateInputXy.getY()-plateInputXy.getHeight())/popupMenuItemSize.height;
		if(maxPlateLikeLen<MIN_WARN_SEMARE_SIZE){
			maxPlateLikeLen=MIN_WARN_SEMARE_SIZE;
		}
		
		// Leaving the plate field applies the typed plate, but only while this panel is the
		// selected one.
		plateTextLabel.getTextField().addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				if(confirmDialog.isSelectedPanel(PassEnterArrearageConfrmPanel.this)){
					setPlateResult();
				}
			}
			public void focusGained(FocusEvent e) {
				
			}
		});
		plateTextLabel.getTextField().addKeyListener(new KeyListener() {
			
			public void keyTyped(KeyEvent e) {
				
				// keyTyped fires before Swing inserts the character, so doLikeSelect is deferred
				// with invokeLater to read the updated text. Enter only closes the suggestion
				// popup, and arrow keys are ignored.
				if(e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyChar()=='\n'){
					if(selectplatePopupMenu!=null){
						if(selectplatePopupMenu.isVisible() ){
							selectplatePopupMenu.setVisible(false);
						}
					}
				}else if(e.getKeyCode()==KeyEvent.VK_UP || e.getKeyCode()==KeyEvent.VK_DOWN){
					return;
				}else {
					if(confirmDialog.isSelectedPanel(PassEnterArrearageConfrmPanel.this)){
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								doLikeSelect();		
							}
						});
						
					}
				}
				
			}
			
			public void keyReleased(KeyEvent e) {
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		
		
		// Rows below the plate use a shorter field height (25 on the 768 reference), again clamped
		// to the row height.
		plateInputHeight=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*25/768);
		if(plateInputHeight>tH){
			plateInputHeight=tH;
		}
		ymargh=(tH-plateInputHeight)/2;
		
		fontSize=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*13/768);
		sfont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		// This equals the first font size (the gap left at the right of the plate input), so the
		// combo and the scan field stop at the same right edge as the plate input.
		int marginLeft0 = contentWidth+lWidth-plateInputXy.getWidth();
		
		int fontSize6=(int) Math.round(16*confirmDialog.getCarparkMainFrame().getRootSize().getHeight()/768);
		Font fontBold16=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, fontSize6);
		
		// The second column starts one font width after the plate input, which is exactly
		// contentWidth+lWidth from the left.
		leftx+=plateTlabeW+fontSize;
		shouldChargeLabel=new JLabel("欠费应收:");
		shouldChargeLabel.setFont(sfont);
		shouldChargeLabel.setForeground(titleColor);
		p.add(shouldChargeLabel, new XYConstraints(leftx, ty, lWidth, tH));
		leftx+=lWidth;
		shouldChargeText=new JLabel();
		shouldChargeText.setFont(fontBold16);
		shouldChargeText.setForeground(Color.WHITE);
		p.add(shouldChargeText, new XYConstraints(leftx, ty, contentWidth, tH));
	
		
		ty+=tH;
		leftx=0;
		//label 2
		
		carTypeLabel=new JLabel("车辆类型:");
		carTypeLabel.setFont(sfont);
		carTypeLabel.setForeground(titleColor);
		p.add(carTypeLabel, new XYConstraints(leftx, ty, lWidth, tH));
		// Car types come from the configuration cache; a null map leaves the combo empty and
		// without a selection.
		Vector<ComboBoxEntry<CarparkCarType>> items=new Vector<ComboBoxEntry<CarparkCarType>>();
		Map<String, CarparkCarType> typeMap=ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		if(typeMap!=null){
			for(CarparkCarType t :typeMap.values()){
				items.add(new ComboBoxEntry<CarparkCarType>(t,t.getCar_type_name()) );
			}
		}
		leftx+=lWidth;
		
		carTypeSelect=new JComboBox<ComboBoxEntry<CarparkCarType>>(items);
		if(!items.isEmpty()){
			carTypeSelect.setSelectedIndex(0);
		}
		carTypeSelect.setFont(sfont);
		carTypeSelect.setBackground(Color.WHITE);
		carTypeSelect.setActionCommand("cartypeselect");
		// The listener is added only after setSelectedIndex(0), so the default selection does not
		// fire a "cartypeselect" that would overwrite the session's car type.
		carTypeSelect.addActionListener(this);
		p.add(carTypeSelect, new XYConstraints(leftx, ty+ymargh, contentWidth-marginLeft0, plateInputHeight));
		leftx+=contentWidth;
		
		periodFreeLabel=new JLabel("周期优惠:");
		periodFreeLabel.setFont(sfont);
		periodFreeLabel.setForeground(titleColor);
		p.add(periodFreeLabel, new XYConstraints(leftx, ty, lWidth, tH));
		leftx+=lWidth;
		periodFreeText=new JLabel();
		periodFreeText.setFont(fontBold16);
		periodFreeText.setForeground(Color.WHITE);
		p.add(periodFreeText, new XYConstraints(leftx, ty, contentWidth, tH));
		
		
		ty+=tH;
		leftx=0;
		//label 3
		
		
		
		passTypeLabel=new JLabel("车牌类型:");
		passTypeLabel.setFont(sfont);
		passTypeLabel.setForeground(titleColor);
		p.add(passTypeLabel, new XYConstraints(leftx, ty, lWidth, tH));
		leftx+=lWidth;
		passTypeTextLabel=new JLabel();
		passTypeTextLabel.setFont(sfont);
		passTypeTextLabel.setForeground(Color.WHITE);
		p.add(passTypeTextLabel, new XYConstraints(leftx, ty, contentWidth, tH));
		leftx+=contentWidth;
		
		discountFreeLabel=new JLabel("折扣金额:");
		discountFreeLabel.setFont(sfont);
		discountFreeLabel.setForeground(titleColor);
		p.add(discountFreeLabel, new XYConstraints(leftx, ty, lWidth, tH));
		leftx+=lWidth;
		discountFreeText=new JLabel();
		discountFreeText.setFont(fontBold16);
		discountFreeText.setForeground(Color.WHITE);
		p.add(discountFreeText, new XYConstraints(leftx, ty, contentWidth, tH));
		
		
		ty+=tH;
		leftx=0;
		//label 4
		enterTimeLabel=new JLabel("入场时间:");
		enterTimeLabel.setFont(sfont);
		enterTimeLabel.setForeground(titleColor);
		p.add(enterTimeLabel, new XYConstraints(leftx, ty, lWidth, tH));
		leftx+=lWidth;
		enterTimeTextLabel=new JLabel();
		enterTimeTextLabel.setFont(sfont);
		enterTimeTextLabel.setForeground(Color.WHITE);
		p.add(enterTimeTextLabel, new XYConstraints(leftx, ty, contentWidth, tH));
		leftx+=contentWidth;
		
		alreadyPayLabel=new JLabel("已付金额:");
		alreadyPayLabel.setFont(sfont);
		alreadyPayLabel.setForeground(titleColor);
		p.add(alreadyPayLabel, new XYConstraints(leftx, ty, lWidth, tH));
		leftx+=lWidth;
		alreadyPayText=new JLabel();
		alreadyPayText.setFont(fontBold16);
		alreadyPayText.setForeground(Color.WHITE);
		p.add(alreadyPayText, new XYConstraints(leftx, ty, contentWidth, tH));
		
		ty+=tH;
		leftx=0;
		//label 5
		
		scanLabel=new JLabel("付款码:");
		scanLabel.setFont(sfont);
		scanLabel.setForeground(titleColor);
		p.add(scanLabel, new XYConstraints(leftx, ty, lWidth, tH));
		int errMsgfontsize=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*13/768);
		int scanFontSize=(int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*12/768);
		leftx+=lWidth;
		scanTexts=new JTextField();
		scanTexts.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, scanFontSize));
		p.add(scanTexts, new XYConstraints(leftx, ty+ymargh, contentWidth-marginLeft0, plateInputHeight));
		leftx+=contentWidth;
		
		
		
		// setCostInfo switches this label between the unpaid-amount and the deduction wording,
		// depending on whether a deduction exists.
		actualChargeLabel=new JLabel("欠费金额:");
		actualChargeLabel.setFont(sfont);
		actualChargeLabel.setForeground(titleColor);
		p.add(actualChargeLabel, new XYConstraints(leftx, ty, lWidth, tH));
		leftx+=lWidth;
		
		int arc=(int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*8/768);
		Color rbBgColor = Color.decode("#fafafa");
		Color moveOnBgColor=Color.decode("#e8e8e8");
		RoundBorder border = new RoundBorder(p.getBackground(),arc);
		// Round "announce" button: its text label gets the mouse listener, and mouseClicked climbs
		// from that label to this button to read the "playCharge" command.
		CarparkMainFrame.RoundPanelButton rb1=new CarparkMainFrame.RoundPanelButton(arc,arc);
		rb1.setBorder(border);
		rb1.setCmd("playCharge");
		rb1.setBackground(rbBgColor);
		Color rbfColor=Color.decode("#222222");
		int rbFontSize=(int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*12/768);
		rb1.getTextLabel().setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbFontSize));
		rb1.getTextLabel().setForeground(rbfColor);
		rb1.getTextLabel().setText("播报");
		rb1.getTextLabel().setToolTipText("点击播报缴费金额");
		rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
		rb1.setMoveOutBgColor(rbBgColor);
		rb1.setMoveOutFontColor(rbfColor);
		rb1.setMoveOnBgColor(moveOnBgColor);
		rb1.setMoveOnFontColor(Color.decode("#002550"));
		
		rb1.getTextLabel().addMouseListener(this);
		
		// The width is one font size per character plus one: two characters at size 12 give 36 px.
		int rb1Width=(rb1.getTextLabel().getText().length()+1)*rbFontSize;
		int rb1Height=(int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*22/768);
		if(rb1Height>tH-2){
			rb1Height=tH-2;
		}
		JPanel p1=new JPanel();
		p1.setBackground(p.getBackground());
		p1.setLayout(new XYLayout());
		p1.add(rb1, new XYConstraints(1, 1, rb1Width, rb1Height));
		int p1w=rb1Width+2;
		int p1h=rb1Height+2;
		// The button panel is centred vertically in the row and right-aligned to the value column.
		// actualChargeText is narrowed by its width so the two do not overlap.
		int p1offsetY=(tH-p1h)/2;
		int p1y=ty+p1offsetY;
		int p1x=(leftx+contentWidth-p1w);
		p.add(p1,new XYConstraints(p1x, p1y, p1w, p1h));
		
		
		actualChargeText=new JLabel();
		actualChargeText.setForeground(Color.decode("#C0FF80"));
		int cfontsize=(int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*18/768);
		actualChargeText.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, cfontsize));
		p.add(actualChargeText, new XYConstraints(leftx, ty, contentWidth-p1w, tH));
		
		//错误信息
		ty+=tH;
		leftx=0;
		errMsgTextLabel=new JLabel();
		errMsgTextLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, errMsgfontsize));
		errMsgTextLabel.setForeground(Color.decode("#FFD8E2"));
		// The message label spans both label/value pairs of the row and shows the notes built in
		// setInfo.
		p.add(errMsgTextLabel, new XYConstraints(leftx, ty, lWidth+contentWidth+lWidth+contentWidth, tH));
		
		int rbfontSize=(int) Math.round(dialog.getCarparkMainFrame().getRootSize().getHeight()*12/768);
		Font rbFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbfontSize);
		// Button widths are measured from placeholder strings. The leftover width of the right
		// side is split into four equal gaps around the three buttons.
		int rbWidth1=SwingUtil.getStringFontSize("取消放行占位 ", rbFont).width;
		int rbWidth2=SwingUtil.getStringFontSize("不收费放行占位 ", rbFont).width;
		int rbgrap=(size.width-pPPicX-pPPicW-2*rbWidth1-rbWidth2)/4;
		int rbY=panel5Y;
		int rbX=rbgrap+pPPicX+pPPicW;
		
		this.cancelButton=new JButton("取消放行");
		this.cancelButton.setFont(rbFont);
		this.cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.cancelButton.setForeground(Color.decode("#D01A00"));
		this.cancelButton.setActionCommand("cancelpass");
		
		this.cancelButton.addActionListener(this);
		this.add(cancelButton, new XYConstraints(rbX, rbY, rbWidth1, rbheight));
		
		rbX+=rbgrap+rbWidth1;
		
		this.noFeeOkButton=new JButton("不收费放行");
		this.noFeeOkButton.setFont(rbFont);
		this.noFeeOkButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.noFeeOkButton.setForeground(Color.decode("#B12B00"));
		this.noFeeOkButton.setActionCommand("noFeeOkPass");
		
		noFeeOkButton.addActionListener(this);
		// The no-fee button goes into a holder panel instead of the page. setCostInfo adds or
		// removes it there, so its layout slot stays reserved, and the holder's child count
		// doubles as the unpaid-mode flag.
		this.noFeeObButtonConstraints=new XYConstraints(rbX, rbY, rbWidth2, rbheight);

		this.noFeeOkButtonPanel=new JPanel(new GridLayout(1, 1, 0, 0));
		this.noFeeOkButtonPanel.setBackground(this.getBackground());
		this.add(noFeeOkButtonPanel,noFeeObButtonConstraints);
		
		
		rbX+=rbgrap+rbWidth2;
		this.okButton=new JButton("确认放行");
		this.okButton.setFont(rbFont);
		this.okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.add(okButton,new XYConstraints(rbX, rbY, rbWidth1, rbheight));
		this.okButton.addActionListener(this);
		this.okButton.setActionCommand("okpass");
		
		// init=true tells setCostInfo to choose and load the starting picture panel even when the
		// mode has not changed.
		setInfo(event==null?null:event.getAttachment(),true); 
		
	}
	
	public Component getLayerComponent(){
		return this;
	}
	/**
	 * Called when another panel is selected: closes the plate input's popups and the suggestion
	 * menu so they do not float over the other page.
	 */
	public void disSelected(){
		if(plateTextLabel!=null){
			plateTextLabel.closeAllDialog();	
		}
		if(this.selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
			this.selectplatePopupMenu.setVisible(false);
		}
	}
	/**
	 * Applies a deferred refresh first. It then moves focus to the plate field only when no scan
	 * payment is due and the plate is not 7 or 8 characters long.
	 */
	public void doSelect(){
		if(doSelectRsetInfo){
			doSelectRsetInfo=false;
			if(passSession!=null){
				setInfo(passSession,false);
			}
		}
		boolean scanPayable=false;
		if(passSession!=null){
			Cost cost=(Cost) passSession.getAttribute("pass_cost");
			if(cost!=null && cost.getActualCharge().doubleValue()>0){
				if( scanTexts!=null ){
					scanPayable=true;
				}
			}
		}
		
		if( !scanPayable && plateTextLabel!=null){
			String plate= plateTextLabel.getPlate();
			if(plate==null || plate.length()<7 || plate.length()>8 ){
				plateTextLabel.getTextField().requestFocus();
			}
		}
	}
	private void closeDialog(){
		confirmDialog.finishEvent(mainConfirmEvent);
	}
	/**
	 * The dialog is finished in finally, so it closes even if marking the session fails.
	 */
	public void doCancel(){
		try{
			doCancel0();
		}finally{
			closeDialog();
		}
	}
	
	/**
	 * Marks the session as cancelled by the operator through both GUI flags and moves it to the
	 * CANCELED state.
	 */
	private void doCancel0(){
		if(passSession!=null){
			passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
			passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
			passSession.setSessionState(PassSession.SessionState.CANCELED);
		}
	}
	/**
	 * Same checks as doOK without the no-fee and scan-code branches.
	 * reDisplayRechargeWhenPaySuccess calls it to complete the pass after a successful payment.
	 */
	public void doOK1(){
		String plate=plateTextLabel.getPlate();
		if(plate==null || plate.length()<6 || plate.length()>9){
			errMsgTextLabel.setText("请输入正确的车牌");
			return;
		}
		if(!okButton.isEnabled()){
			return;
		}
		String oldplate=passSession.getPassPlate();
		// A plate that differs from the session's plate has not been applied yet. This starts the
		// reload and returns, so the operator must confirm again on the reloaded session.
		if(!plate.equals(oldplate)){
			setPlateResult();
			return;
		}
		if(doOkFinish.compareAndSet(false, true)){
			try{
				doOK0();
			}finally{
				closeDialog();
			}
		}
	}
	/**
	 * Order of checks: plate length 6 to 9, OK enabled (it is disabled during reloads and
	 * payments), plate applied, then the optional no-fee override, then scan payment, and only
	 * after that the pass itself.
	 */
	public void doOK(boolean noFeeOk){
		String plate=plateTextLabel.getPlate();
		if(plate==null || plate.length()<6 || plate.length()>9){
			errMsgTextLabel.setText("请输入正确的车牌");
			return;
		}else if(!okButton.isEnabled()){
			return;
		}
		String oldplate=passSession.getPassPlate();
		if(!plate.equals(oldplate)){
			setPlateResult();
			return;
		}
		// No-fee pass: only when an unpaid order exists and cash is due, the cost is replaced by
		// an empty Cost and IGNORE_ESCAPE_ORDER_COST is set for the later filters.
		if(noFeeOk){
			Cost cost=(Cost) passSession.getAttribute("pass_cost");
			CarparkEscapeOrder escapeOrder=(CarparkEscapeOrder) passSession.getAttribute("ESCAPE_ORDER");
			if(escapeOrder!=null && cost!=null && cost.getCash().doubleValue()>0){
				cost=new Cost();
				passSession.setAttribute("pass_cost", cost);
				passSession.setAttribute("IGNORE_ESCAPE_ORDER_COST", Boolean.TRUE);
			}
		
		}
		// A scan payment starts only for a non-blank code with cash still due; otherwise the
		// method falls through to an ordinary pass.
		if(this.scanTexts!=null){
			String scancode=this.scanTexts.getText();
			if(scancode!=null && (scancode=scancode.trim()).length()>0){
				Cost cost=(Cost) passSession.getAttribute("pass_cost");
				if(cost!=null && cost.getCash().doubleValue()>0){
					ApplicationService applicationService=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					String msg=null;
					// Codes are classed in order: Alipay, then WeChat, then any other code of 16
					// to 26 characters as a generic payment code. A disabled or unrecognised type
					// clears the field, posts an information event, shows a lane message and
					// returns.
					if(applicationService.isAlipayScanCode(scancode)){
						if(!applicationService.isEnableAliPayCode()){
							scanTexts.setText("");
							if(applicationService.isEnableWeixinPayCode()){
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "支付失败!  支付宝付款码支付功能未开通，可使用微信付款码支付", 4));
								DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
								sp.displayScanPayMsg(passSession, "请使用微信付款码，支付宝付款码支付功能未开通", "支付失败", 8);
							}else{
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "支付失败!  支付宝付款码支付功能未开通，如果需要开通请联系服务商", 4));
								DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
								sp.displayScanPayMsg(passSession, "支付宝付款码支付功能未开通", "支付失败", 8);
							}
							return;
						}
						msg="支付宝付款码支付";
					}else if(applicationService.isWeixinPayScanCode(scancode)){
						if(!applicationService.isEnableWeixinPayCode()){
							scanTexts.setText("");
							if(applicationService.isEnableAliPayCode()){
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "支付失败!  微信付款码支付功能未开通，可使用支付宝付款码支付", 4));
								DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
								sp.displayScanPayMsg(passSession, "请使用支付宝付款码，微信付款码功能未开通", "支付失败", 8);
							}else{
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "支付失败!  微信付款码支付功能未开通，如果需要开通请联系服务商", 4));
								DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
								sp.displayScanPayMsg(passSession, "微信付款码支付功能未开通", "支付失败", 8);
							}
							return;
						}
						msg="微信付款码支付";
					}else if(scancode.length()>15 && scancode.length()<27){
						msg="付款码支付";
					}else{
						scanTexts.setText("");
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "支付失败! 无法识别的付款码: "+scancode+", 只支持微信或支付宝的付款码，请重新扫码或输入", 4));
						DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
						sp.displayScanPayMsg(passSession, "未能识别的付款码", "支付失败", 8);
						return;
					}
					// Paying needs the cloud connection; without it the code is cleared and the
					// operator and the lane display are told.
					if(!ServiceUtil.getServiceContext().isConnectedCloud()){
						scanTexts.setText("");
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession,msg+"失败! 无法连接云端服务器，请检查网络", 4));
						DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
						sp.displayScanPayMsg(passSession, "支付失败，未能连接云端服务器，请稍后重试", "支付失败", 8);
						return;
					}else{
						Long scanPaying=(Long) passSession.getAttribute("PASS_SCANCODE_PLAYING");
						if(scanPaying!=null){
							// A scan payment recorded on this session less than 65 seconds ago
							// means the driver may be paying at the lane. The operator is warned
							// and this payment is not started.
							if( ServiceUtil.getServiceContext().currentTimeMillis()-scanPaying.longValue()<TimeUnit.SECONDS.toMillis(65)){
								scanTexts.setText("");
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "车主正在车道进行付款码支付, 请不要重复支付", 4));
								return;
							}
						}
						// The page is locked before the non-modal waiting dialog opens. The method
						// then returns, and the outcome arrives later through
						// reDisplayRechargeWhenPaySuccess or the dialog's cancel path.
						DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
						sp.displayScanPayMsg(passSession, msg+"中...", msg+"中", 8);
						lockAllOp();
						this.waitPayingDialog=this.createWaitPayingDialog(msg,scancode);
						this.waitPayingDialog.setVisible(true);
						return;
					}
				}
			}
		}
		
		
		if(doOkFinish.compareAndSet(false, true)){
			try{
				doOK0();
			}finally{
				closeDialog();
			}
		}
		
	}
	
	
	/**
	 * Runs on the worker pool while holding the session's filter lock. It does nothing if the data
	 * was already saved; otherwise it sets GUI_OK and runs the filters after the confirm filter.
	 * Any failure cancels the session and posts an error event with the channel name and the read
	 * medium and number.
	 */
	private void doOK0(){
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run(){
				try{
					synchronized (passSession.getExeFilterLock()) {
						if(passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS")==null){
							passSession.setAttribute("GUI_OK", Boolean.TRUE);
							ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(passSession, passSession.getConfirmPassFilter());
						}
					}
				}catch(Throwable ex){
					if(passSession!=null){
						passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
						passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
						passSession.setSessionState(PassSession.SessionState.CANCELED);
					}
					
					
					GuiLog.getLog().warn("放行异常", ex);
					if(passSession!=null){
						String msg;
						if(passSession.getReadPassportNumberEvent()!=null){
							msg=Constants.getMediumTypeDes(passSession.getReadPassportNumberEvent().getPassportMediumType())+"："+passSession.getReadPassportNumberEvent().getPassportNumber(); 
						}else{
							msg="";
						}
							
						msg=passSession.getPassChannel().getChannel().getChannel_name()+"放行异常！内部错误！"+msg;
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, msg,4));
					}
				}
			}
		});
		
	}
	
	/**
	 * Searches the combo for the session's car type number and selects it if it differs. If no
	 * entry matches, the current selection stays. The finally block always turns the action
	 * listener back on.
	 */
	private void setCarType(){
		try{
			canactionCartype=false;
			CarparkCarType carType=passSession.getCarType();
			if(carType!=null){
				int selectIndex=this.carTypeSelect.getSelectedIndex();
				int count=this.carTypeSelect.getItemCount();
				int needSelectIndex=selectIndex;
				for(int i=0;i<count;i++){
					ComboBoxEntry<CarparkCarType> entry=this.carTypeSelect.getItemAt(i);
					if(entry.getKey().getCar_type_no().equals(carType.getCar_type_no())){
						needSelectIndex=i;
						break;
					}
				}
				if(needSelectIndex!=selectIndex){
					carTypeSelect.setSelectedIndex(needSelectIndex);
				}
			}
		}finally{
			canactionCartype=true;
		}
		
	}
	
	/**
	 * Fills the page from the session: plate, car type, costs and pictures through setCostInfo,
	 * entry time, pass type, and a message line. Any failure is logged, and the page keeps what it
	 * already shows.
	 */
	private void setInfo(Object attach,boolean init ){
		
		try{
			PassSession session=(PassSession) attach;
			boolean pleaseEnterPlate=false;
			String plate=session.getPassPlate();
			if(plate==null){
				plate="";
			}
			// A plate starting with the enter-plate prompt means no real plate is known. The field
			// is pre-filled with the configured DEFAULT_PLATE_PREFIX (or a fixed prefix when that
			// is empty) and gets focus after the current event.
			if(plate.startsWith("请输入车牌")){
				pleaseEnterPlate=true;
				String defaultPlate=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("DEFAULT_PLATE_PREFIX");
				if(defaultPlate==null||defaultPlate.length()==0){
					defaultPlate="粤B";
				}
				this.plateTextLabel.setPlate(defaultPlate);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						plateTextLabel.getTextField().requestFocus();
					}
				});
			}else{
				String plate1=plateTextLabel.getPlate();
				// The field is rewritten only when its text differs, so a refresh does not reset a
				// plate that already matches.
				if(!plate.equals(plate1)){
					plateTextLabel.setPlate(plate);
				}
			}
			setCarType();
			setCostInfo(init, true);
			
			//enter time
			Date passTime=(Date) session.getAttribute("passTime");
			if(passTime!=null){
				enterTimeTextLabel.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(passTime));
			}else{
				enterTimeTextLabel.setText("");
			}
			//车牌类型
			if(session.getPassportType()!=null){
				passTypeTextLabel.setText(session.getPassportType().getPassport_type_name());
			}else{
				passTypeTextLabel.setText("");
			}
			StringBuilder exceptionsbr=new StringBuilder();
			// The allowed, confirm and forbid exception codes are merged into one set, so a code
			// listed twice gives one note.
			Set<Integer> exceptionSet=new HashSet<Integer>();
			if(session.getAllowPassExcetpions()!=null){
				exceptionSet.addAll(session.getAllowPassExcetpions());
			}
			if(session.getConfirmPassExceptions()!=null){
				exceptionSet.addAll(session.getConfirmPassExceptions());
			}
			if(session.getForbidPassExceptions()!=null){
				exceptionSet.addAll(session.getForbidPassExceptions());
			}
			
			CarparkPassportType bindPassType=session.getDatabasePassportType();
			StringBuilder toolTipBuilder=null;
			// At most one leading detail is written: code 7, else code 8, else pass type 2
			// (deadline), else pass type 1 (balance), else a multi-car pass of type 0. The notes
			// for codes 1, 2, 4, 5 and 6 follow, joined by the enumeration comma.
			if(exceptionSet.contains(7)){
				exceptionsbr.append("未启用:");
				exceptionsbr.append(bindPassType==null?"":bindPassType.getPassport_type_name());
				if(session.getPassport()!=null && session.getPassport().getStart_date()!=null){
					if(exceptionsbr.length()>0){
						exceptionsbr.append('、');
					}
					exceptionsbr.append("启用日期:").append(new SimpleDateFormat("yyyy-MM-dd").format(session.getPassport().getStart_date()));
				}
			}else if(exceptionSet.contains(8)){
				exceptionsbr.append("已停用:");
				exceptionsbr.append(bindPassType==null?"":bindPassType.getPassport_type_name());
				if(session.getPassport()!=null && session.getPassport().getStop_date()!=null){
					if(exceptionsbr.length()>0){
						exceptionsbr.append('、');
					}
					exceptionsbr.append("停用日期:").append(new SimpleDateFormat("yyyy-MM-dd").format(session.getPassport().getStop_date()));
				}
			}else if(session.getPassportType()!=null && session.getPassportType().getPass_type().intValue()==2){
				exceptionsbr.append("有效期至:");
				if( session.getPassport().getDeadline()!=null ){
					exceptionsbr.append( new SimpleDateFormat("yyyy-MM-dd").format(session.getPassport().getDeadline()) );
				}else{
					exceptionsbr.append("");
				}
			}else if(session.getPassportType()!=null && session.getPassportType().getPass_type().intValue()==1){
				exceptionsbr.append("账户余额:");
				if( session.getPassport().getBalance()==null ){
					exceptionsbr.append("");
				}else{
					NumberFormat sf=NumberFormat.getCurrencyInstance(Locale.CHINA);
					exceptionsbr.append( sf.format(session.getPassport().getBalance()) );
				}
			}else if(session.getPassportType()!=null && session.getPassportType().getPass_type().intValue()==0 && session.getPassportType().getUse_muti_car()==1 ){
				// For a multi-car pass, collects presence records with a plate, an entry time and
				// no exit time whose plate differs from the registered plate. The message names
				// the first such car still inside.
				List<CarparkPresenceRecord> exitplateList=null;
				if(session.getPassport().getRegister_plate()!=null && session.getPassport().getRegister_plate().length()>0){
					List<CarparkPresenceRecord> existMutiCarEnterRecords= (List<CarparkPresenceRecord>) session.getAttribute("existMutiCarEnterRecords");
					if(existMutiCarEnterRecords!=null && !existMutiCarEnterRecords.isEmpty()){
						SimpleDateFormat df=null;
						for(CarparkPresenceRecord record :existMutiCarEnterRecords){
							if(record.getEnter_plate()!=null && record.getEnter_plate().length()>0 && record.getExit_time()==null&& record.getEnter_time()!=null){
								if(!record.getEnter_plate().equals(session.getPassport().getRegister_plate())){
									if(exitplateList==null){
										exitplateList=new LinkedList<CarparkPresenceRecord>();
									}
									exitplateList.add(record);
									if(toolTipBuilder==null){
										toolTipBuilder=new StringBuilder();
									}
									if(df==null){
										df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									}
									if(toolTipBuilder.length()>0){
										toolTipBuilder.append("<br>");
									}
									toolTipBuilder.append(record.getEnter_plate()).append('：');
									toolTipBuilder.append(df.format(record.getEnter_time()));
								}
							}
						}
					}
				}
				if(exitplateList!=null && !exitplateList.isEmpty()){
					exceptionsbr.append("在场车辆:");
					exceptionsbr.append(exitplateList.get(0).getEnter_plate());
				}
			}
			// While a plate must be entered, the exception-code notes are left out and only the
			// entry prompt is added.
			if(pleaseEnterPlate){
				if(exceptionsbr.length()>0){
					exceptionsbr.append('、');
				}
				exceptionsbr.append("请输入放行车牌号");
			}else{
				if(exceptionSet.contains(1)){
					if(exceptionsbr.length()>0){
						exceptionsbr.append('、');
					}
					exceptionsbr.append("无权限进入");
				}
				if(exceptionSet.contains(2)){
					if(exceptionsbr.length()>0){
						exceptionsbr.append('、');
					}
					exceptionsbr.append("重复入场");
				}
				if(exceptionSet.contains(4)){
					if(exceptionsbr.length()>0){
						exceptionsbr.append('、');
					}
					exceptionsbr.append("已过期");
				}
				if(exceptionSet.contains(5)){
					if(exceptionsbr.length()>0){
						exceptionsbr.append('、');
					}
					exceptionsbr.append("车位不足");
				}
				if(exceptionSet.contains(6)){
					if(exceptionsbr.length()>0){
						exceptionsbr.append('、');
					}
					exceptionsbr.append("黑名单车");
				}
			}
			
			
				
			errMsgTextLabel.setText(exceptionsbr.toString());
			
		}catch(Throwable ex){
			GuiLog.getLog().warn("", ex);
		}
		
	}
	public void  onPressEnter(){
		doOK(false);
	}
	
	/**
	 * Shows the amounts of "pass_cost", using an empty Cost when none is set. A positive deduction
	 * is shown under the deduction label instead of the cash. A positive actual charge switches
	 * the page into unpaid mode; otherwise it switches back. init forces the picture choice even
	 * without a mode change, and loadRemotePic=false skips refetching the unpaid order's pictures.
	 */
	private void setCostInfo(boolean init, boolean loadRemotePic){
		Cost cost=(Cost) passSession.getAttribute("pass_cost");
		if(cost==null){
			cost=new Cost() ;
		}
		shouldChargeText.setText(cost.getShouldCharged().toString());
		periodFreeText.setText("-"+cost.getPeriod_multi_free());
		discountFreeText.setText("-"+cost.getDiscountMoney());
		alreadyPayText.setText("-"+cost.getAlready_paid());
		if(cost.getDeduct_money()!=null && cost.getDeduct_money().doubleValue()>0 ){
			actualChargeText.setText(cost.getDeduct_money().toString());
			actualChargeLabel.setText("欠费扣款:");
		}else{
			actualChargeLabel.setText("欠费金额:");
			actualChargeText.setText(cost.getCash().toString());
		}
		if(cost.getActualCharge().doubleValue()>0){
			if( this.plateTextLabel!=null && this.plateTextLabel.getTextField().isFocusOwner() ){
				final String plateT=plateTextLabel.getPlate();
				if(!removed){
					// If the plate field still has focus after 2 seconds and its text is
					// unchanged, focus moves to OK. The check runs on the event thread and is
					// skipped once the panel is removed.
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(new Object(), plateT, new TimeoutObjectPool.TimeoutCallback() {
						public void onTimeout(Object key, Object value) throws Exception {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if(!removed){
										String currentPlate=plateTextLabel.getPlate();
										if(currentPlate!=null && currentPlate.length()>0 && currentPlate.equals(plateT) ){
											if(plateTextLabel.getTextField().isFocusOwner()){
												okButton.requestFocus();
											}
										}
									}
								}
							});
						}
					}, 2L, TimeUnit.SECONDS);
				}
			
			}
			
			// An empty holder means the page is not yet in unpaid mode. On the switch, the no-fee
			// button appears, OK becomes "charge and pass", the grid comes to the front and its
			// pictures and details load.
			if( this.noFeeOkButtonPanel.getComponentCount()==0){
				this.noFeeOkButtonPanel.add(noFeeOkButton);
				if(!init){
					// Outside init, updateUI refreshes the holder after its child was added or
					// removed.
					noFeeOkButtonPanel.updateUI();
				}
				okButton.setText("收费放行");
				picLayeredPane.moveToFront(picPanel2);
				loadCurrentPic(false);
				if(loadRemotePic){
					loadRemotePic(true);
					loadRemotePic(false);
				}
				setEscapOrderInfo();
			}else if(init){
				picLayeredPane.moveToFront(picPanel2);
				loadCurrentPic(false);
			}
		}else if(this.noFeeOkButtonPanel.getComponentCount()!=0){
			this.noFeeOkButtonPanel.removeAll();
			if(!init){
				noFeeOkButtonPanel.updateUI();
			}
			okButton.setText("确认放行");
			picLayeredPane.moveToFront(picPanel1);
			loadCurrentPic(true);
		}else {
			if(init){
				picLayeredPane.moveToFront(picPanel1);
				loadCurrentPic(true);
			}
		}
	}
	
	/**
	 * Loads either the single-capture set (pic1) or the grid's capture cell, each only on the
	 * first call.
	 */
	private void  loadCurrentPic(boolean pic1){
		if(pic1){
			if(!this.loadedCurrentPic1){
				loadedCurrentPic1=true;
				if(enterPicLabel2!=null){
					// With two entry pictures, each gets half the width minus 1 px: a 487 px area
					// gives 242 px per picture.
					Dimension picSize=new Dimension(picSize1x.width/2-1, picSize1x.height);
					loadCapturePic(passSession,enterPicLabel1,picSize,true,true);
					loadCapturePic(passSession,enterPicLabel2,picSize,false,true);
				}else{
					loadCapturePic(passSession,enterPicLabel1,this.picSize1x,true,false);
				}
			}
		}else{
			if(!this.loadedCurrentPic2){
				this.loadedCurrentPic2=true;
				loadCapturePic(passSession,this.captureLabel,picSize2,true,true);
			}
		}
	}
	/**
	 * 欠费订单信息面板(四宫格中的一格): 标题一行, 其下入场时间、离场时间、停车时长、类型、欠费金额各一行
	 */
	private void initArrearageInfoPanel(Dimension size,Dimension rootSize){
		int fontSize=(int) Math.round(rootSize.getHeight()*14/768);
		Font font=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		// Six equal rows, one for the title and five for values; a 249 px cell gives rows of 41
		// px.
		int rowHeight=size.height/6;
		int marginLeft=(int) Math.round(rootSize.getWidth()*10/1024);
		int labelWidth=fontSize*5;
		int valueWidth=size.width-2*marginLeft-labelWidth;
		arrearageTitileLabel=new JLabel("欠费订单");
		arrearageTitileLabel.setFont(new Font(font.getFamily(), Font.BOLD, fontSize));
		arrearageTitileLabel.setForeground(Color.RED);
		arrearageTitileLabel.setHorizontalAlignment(SwingConstants.CENTER);
		arrearageInfoPanel.add(arrearageTitileLabel, new XYConstraints(marginLeft, 0, size.width-2*marginLeft, rowHeight));
		String[] titles={"入场时间:","离场时间:","停车时长:","类型:","欠费金额:"};
		JLabel[] values=new JLabel[titles.length];
		for(int i=0;i<titles.length;i++){
			int y=(i+1)*rowHeight;
			JLabel label=new JLabel(titles[i]);
			label.setFont(font);
			label.setForeground(Color.decode("#F6F6F6"));
			arrearageInfoPanel.add(label, new XYConstraints(marginLeft, y, labelWidth, rowHeight));
			values[i]=new JLabel();
			values[i].setFont(font);
			values[i].setForeground(Color.WHITE);
			arrearageInfoPanel.add(values[i], new XYConstraints(marginLeft+labelWidth, y, valueWidth, rowHeight));
		}
		arrOrderEnterTimeLabel=values[0];
		arrOrderExitTimeLabel=values[1];
		arrOrderParkingTimeLenLabel=values[2];
		arrOrderPassTypeLabel=values[3];
		arrOrderCostLabel=values[4];
	}
	/**
	 * Fills the grid's info cell from "ESCAPE_ORDER". With no order every value is blank and the
	 * title is the generic one. The amount shown is the session cost's actual charge, not a field
	 * of the order.
	 */
	private void setEscapOrderInfo(){
		CarparkEscapeOrder escapeOrder= this.passSession==null?null:(CarparkEscapeOrder) passSession.getAttribute("ESCAPE_ORDER");
		if(!(escapeOrder ==null ||escapeOrder.getPass_plate()==null) ){
			arrearageTitileLabel.setText(escapeOrder.getPass_plate()+" 上次离场未缴费");
		}else{
			arrearageTitileLabel.setText("欠费订单");
		}
		SimpleDateFormat timeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		arrOrderEnterTimeLabel.setText(escapeOrder ==null || escapeOrder.getEnter_time()==null?"":timeFormat.format( escapeOrder.getEnter_time()));
		arrOrderExitTimeLabel.setText(escapeOrder ==null || escapeOrder.getExit_time()==null?"":timeFormat.format( escapeOrder.getExit_time()));
		if(!( escapeOrder ==null || escapeOrder.getEnter_time() ==null||escapeOrder.getExit_time() ==null)){
			ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			// The duration is exit time minus entry time in whole seconds, for example 10:00 to
			// 12:30 gives 9000, which the application service turns into text.
			int timeLenSecs=(int) TimeUnit.MILLISECONDS.toSeconds(escapeOrder.getExit_time().getTime()-escapeOrder.getEnter_time().getTime());
			arrOrderParkingTimeLenLabel.setText(appService.getTimeLenSecDes(timeLenSecs));
		}else{
			arrOrderParkingTimeLenLabel.setText("");
		}
		String passTypeDes="";
		if(escapeOrder !=null){
			if(escapeOrder.getPassport_type_name()!=null && escapeOrder.getPassport_type_name().length()>0){
				passTypeDes+=escapeOrder.getPassport_type_name();
			}
			if(escapeOrder.getExit_car_type_name()!=null && escapeOrder.getExit_car_type_name().length()>0){
				if(passTypeDes.length()>0){
					passTypeDes+=", ";
				}
				passTypeDes+=escapeOrder.getExit_car_type_name();
			}
		}
		arrOrderPassTypeLabel.setText(passTypeDes);
		
		String money="";
		Cost cost= this.passSession==null?null:(Cost) passSession.getAttribute("pass_cost");
		if(cost!=null){
			money=cost.getActualCharge().toString();
		}
		arrOrderCostLabel.setText(money);
	}
	/**
	 * Fills the entry or exit cell of the grid. Each path is tried first as the record service's
	 * local path and then as given. A local car picture is composed with its plate picture at
	 * once; otherwise both are fetched asynchronously from the host that recorded that side of the
	 * order.
	 */
	private void loadRemotePic(boolean enter){
		CarparkEscapeOrder escapeOrder= this.passSession==null?null:(CarparkEscapeOrder) passSession.getAttribute("ESCAPE_ORDER");
		String picPath;
		String platePic;
		JLabel picLabel;
		Dimension picSize=this.picSize2;
		if(enter){
			picPath=escapeOrder==null?null:escapeOrder.getEnter_car_pic();
			platePic=escapeOrder==null?null:escapeOrder.getEnter_plate_pic();
			picLabel=this.arrearageEnterPicLabel;
		}else{
			picPath=escapeOrder==null?null:escapeOrder.getExit_car_pic();
			platePic=escapeOrder==null?null:escapeOrder.getExit_plate_pic();
			picLabel=this.arrearageExitPicLabel;
		}
		if(escapeOrder==null){
			picLabel.setIcon(getNoPicImageIcon( picSize ));
			picLabel.setText(null);
			return;
		}
	
		
		try{
			if(picPath!=null && picPath.length()>0){
				RecordSaveService saveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				String path=saveService.getLocalPicPath(picPath);
				String localCarPath=null;
				String localPlatePath=null;
				File file=new File(path);
				if(file.exists() && file.isFile()){
					localCarPath=file.getAbsolutePath();
				}else{
					file=new File(picPath);
					if(file.exists() && file.isFile()){
						localCarPath=file.getAbsolutePath();
					}
				}
				if( platePic!=null && platePic.length()>0){
					path=saveService.getLocalPicPath(platePic);
					file=new File(path);
					if(file.exists() && file.isFile()){
						localPlatePath=file.getAbsolutePath();
					}else{
						file=new File(platePic);
						if(file.exists() && file.isFile()){
							localPlatePath=file.getAbsolutePath();
						}
					}
				}
				
				if(localCarPath!=null){
					Image image=loadImage(localCarPath,localPlatePath,picSize, true);
					if(image==null){
						picLabel.setIcon(getNoPicImageIcon(picSize));
						picLabel.setText(null);
					}else{
						picLabel.setIcon(new ImageIcon(image));
						picLabel.setText(null);
					}
				}else{
					ApplicationService appservice =  (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					List<String> picPaths = new ArrayList<String>(2);
					picPaths.add(picPath);
					if( platePic!=null && platePic.length()>0){
						picPaths.add(platePic);
					}
					
					
					String picPath0=picPath;
					String platePic0=platePic;
					setLoading(picLabel,"正在加载图片...");
					// The plate at request time is kept, and each asynchronous result is applied
					// only if the plate field still shows it, so a late answer for an old plate is
					// dropped.
					String plate=plateTextLabel.getPlate();
					OperationFuture<Map<String, BufferedImage>> op = appservice.asynLoadRemotePic(enter? escapeOrder.getEnter_host_no(): escapeOrder.getExit_host_no(), picPaths.toArray(new String[picPaths.size()]) );
					op.addCompleteListener(new OperationFuture.CompleteListener<Map<String, BufferedImage>>() {
						@Override
						public void operationComplete(OperationFuture<Map<String, BufferedImage>> op) {
							if(!op.isCancelled() && op.getException()==null){
								Map<String, BufferedImage> picMap=op.getResult();
								if(picMap==null){
									setNopic();
									return;
								}
								BufferedImage bigPic=picMap.get(picPath0);
								if(bigPic==null){
									setNopic();
									return;
								}
								// The plate picture is optional; a missing one still gives the car
								// picture alone.
								final BufferedImage smallPic= platePic0!=null && platePic0.length()>0? picMap.get(platePic0):null;
								SwingUtil.invokeLater(new Runnable() {
									public void run() {
										String currentPlate=plateTextLabel.getPlate();
										if(currentPlate==null){
											currentPlate="";
										}
										if( currentPlate.equals(plate)){
											BufferedImage composed=createImage(bigPic, smallPic, picSize, true);
											if(composed==null){
												picLabel.setIcon(getNoPicImageIcon(picSize));
												picLabel.setText(null);
												return;
											}
											picLabel.setIcon(new ImageIcon(composed));
											picLabel.setText(null);
										}
									}
								});
							
							}else{
								setNopic();
							}
						}
						@Override
						public void waitCompleteTimeout() {
							setNopic();
						}
						
						// Puts up the no-picture image on the event thread, also only while the
						// plate is unchanged.
						private void setNopic(){
							SwingUtil.invokeLater(new Runnable() {
								public void run() {
									String currentPlate=plateTextLabel.getPlate();
									if(currentPlate==null){
										currentPlate="";
									}
									if( currentPlate.equals(plate)){
										picLabel.setIcon(getNoPicImageIcon(picSize));
										picLabel.setText(null);
									}
								}
							});
						}
						
					});
				}
			}else{
				picLabel.setIcon(getNoPicImageIcon(picSize));
				picLabel.setText(null);
			}
			
		}catch(Exception ex){
			GuiLog.getLog().warn("", ex);
			try{
				picLabel.setIcon(getNoPicImageIcon(picSize));
				picLabel.setText(null);
			}catch(Exception iex){
				
			}
		}
		
	}	
	/**
	 * Tries the plate-recognition picture first when showPlatePic is set. Otherwise it uses a
	 * capture: the second entry label takes the first capture whose picture_use is not 1, any
	 * other label the first whose picture_use is 1. A finished capture with result 0 is read from
	 * disk; an unfinished one shows a loading text and fills in on completion.
	 */
	private void loadCapturePic(Object attach ,final JLabel picLabel,final Dimension picSize,boolean showPlatePic,boolean minPic){
		if(picLabel==null){
			return;
		}
		Image image=null;
		try{
			boolean loadNoPic=true;
			PassSession session=(PassSession) attach;
			
			if(showPlatePic && session.getPlateRecognizedEvent()!=null){
				image=loadImage(session.getPlateRecognizedEvent().getPicPath(),session.getPlateRecognizedEvent().getPlateSmallPath(),picSize,minPic);
			}
			Dimension picSize1=picSize;
			if(image==null && session.getReadPassportNumberEvent()!=null ){
				List<CaptureEvent> list=session.getReadPassportNumberEvent().getCaptures(); 
				if(list!=null && !list.isEmpty() ){
					CaptureEvent firstCapture=null;
					for(CaptureEvent c :list ){
						if(c==null)continue;
						if(enterPicLabel2==picLabel){
							if(c.getPicture_use()==1){
								continue;
							}
							firstCapture =c;
						}else{
							if(c.getPicture_use()!=1){
								continue;
							}
							firstCapture=c;
						}
						break;
					}
					final CaptureEvent capture=firstCapture;
					if(capture!=null){
						if(capture.getCaptureHandle()!=null){
							if(capture.getCaptureHandle().isDone()){
								if(capture.getCaptureHandle().getException()==null){
									Integer resultCode=capture.getCaptureHandle().getResult();
									if(resultCode!=null && resultCode==0){
										BufferedImage cap=loadImage(capture.getImgLocalPath());
										if(cap!=null){
											if(picSize1!=null){
												image=SwingUtil.resizeImage((Image) cap, picSize1.width,picSize1.height);
											}else{
												image=cap;
											}
										}
									}
								}
							}else{
								// The loading indicator must stay until the capture completes, so
								// the no-picture fallback below is skipped.
								loadNoPic=false;
								setLoading(picLabel, "抓拍图片中...");
								capture.getCaptureHandle().addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
									public void operationComplete(OperationFuture<Integer> op) {
										Image image=null;
										if(!op.isCancelled() && op.getException()==null ){
											Integer resultCode=op.getResult();
											if(resultCode!=null&&resultCode==0){
												BufferedImage cap=loadImage(capture.getImgLocalPath());
												if(cap!=null){
													if(picSize1!=null){
														image=SwingUtil.resizeImage((Image) cap, picSize1.width,picSize1.height);
													}else{
														image=cap;
													}
												}
											}
										}
										displayPic(image);
									}
									
									private void displayPic(Image image){
										if(image==null){
											image=getNoPicImage(picSize1);
										}
										if(image!=null){
											final Image nonNullImage=image;
											SwingUtil.invokeLater(new Runnable() {
												public void run() {
													ImageIcon icon=new ImageIcon( nonNullImage );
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
			// Any path that ends without an image and without a pending capture shows the
			// no-picture image, if the skin has one.
			if(image==null && loadNoPic){
				image=getNoPicImage(picSize1);
			}
			
			if(image!=null){
				ImageIcon icon=new ImageIcon( image );
				picLabel.setIcon(icon);
				picLabel.setText(null);
			}
		}catch(Exception ex){
			GuiLog.getLog().warn("",ex);
		}
	}
	/**
	 * Puts the skin's loading icon, or no icon, with the text to its right, everything centred in
	 * the label.
	 */
	private void setLoading(JLabel imageLabel,String text){
		int h=imageLabel.getHorizontalTextPosition();
		if(h!=SwingConstants.TRAILING){
			imageLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
		}
		h=imageLabel.getVerticalTextPosition();
		if(h!=SwingConstants.CENTER){
			imageLabel.setVerticalTextPosition(SwingConstants.CENTER);
		}
		h=imageLabel.getHorizontalAlignment();
		if(h!=SwingConstants.CENTER){
			imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}
		Image load=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
		if(load==null){
			imageLabel.setIcon(null);
		}else{
			imageLabel.setIcon(new ImageIcon(load));
		}
		imageLabel.setText(text);
	}
	private ImageIcon getNoPicImageIcon(Dimension picSize){
		Image i=getNoPicImage(picSize);
		return i!=null?new ImageIcon(i):null;
	}
	/**
	 * Returns the skin's no-picture image scaled to picSize, unscaled when picSize is null, and
	 * null when the skin lacks it.
	 */
	private Image getNoPicImage(Dimension picSize){
		Image image=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic2");
		if(image!=null){
			if(picSize==null){
				return image;
			}else{
				return SwingUtil.resizeImage(image, picSize.width, picSize.height);
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Returns null when the main picture cannot be read; a missing plate picture only leaves out
	 * the overlay.
	 */
	private BufferedImage loadImage(String bigPath,String smallPath,Dimension picSize1,boolean minPic){
		BufferedImage bigImage=loadImage(bigPath);
		if(bigImage==null){
			return null;
		}
		BufferedImage smallImage=loadImage(smallPath);
		return this.createImage(bigImage, smallImage, picSize1, minPic);
	}
	
	/**
	 * Scales the main picture to picSize and draws the plate picture in the bottom-left corner, 3
	 * px above the edge. The plate picture is capped at 110x45 source pixels, scaled by the root
	 * size over 1280x768, and halved for small cells. Example at 1920x1080 with a 200x60 plate:
	 * 110x45, then 165x63, then 82x31 when minPic is set.
	 */
	private BufferedImage createImage(BufferedImage bigImage,BufferedImage smallImage,Dimension picSize1,boolean minPic){
		if(bigImage==null)return null;
		if(picSize1==null){
			return bigImage;
		}
		int bigWith=picSize1.width;
		int bigHeight=picSize1.height;
		try{
			// An image of custom type (getType() 0) makes this constructor throw; the catch then
			// falls back to a plain resize and, failing that, to the original image.
			BufferedImage newImage=new BufferedImage(bigWith, bigHeight, bigImage.getType());
			Graphics g=newImage.getGraphics();
			try{
				Image image=bigImage.getScaledInstance(bigWith, bigHeight, Image.SCALE_SMOOTH);
				g.drawImage(image, 0, 0, null);
				
				if(smallImage!=null){
					int smallImageWidth=smallImage.getWidth();
					if(smallImageWidth>110){//max width
						smallImageWidth=110;
					}
					int smallImageHegiht=smallImage.getHeight();
					if(smallImageHegiht>45){//max height
						smallImageHegiht=45;
					}
					int smallWidth=(int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth()*smallImageWidth/1280.0);
					int smallHeight=(int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*smallImageHegiht/768.0);
					if(minPic){
						smallWidth/=2;
						smallHeight/=2;
					}
					Image scaledSmall=SwingUtil.resizeImage((Image) smallImage, smallWidth, smallHeight);
					int marginLeft=0;
					int marginBottom=3;
					int x=marginLeft;
					int y=bigHeight-marginBottom-smallHeight;
					if(y<0)y=0;
					g.drawImage(scaledSmall, x, y, null);
				}
			}finally{
				g.dispose();
			}
			return newImage;
		}catch(Throwable ex){
			
		}
		try{
			return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
		}catch(Throwable ex){
			return bigImage;
		}
	}
	/**
	 * Returns null for an empty or non-file path. Read errors are logged and also give null, and
	 * ImageIO.read itself gives null when no reader fits the file.
	 */
	private BufferedImage loadImage(String path){
		try{
			if(path==null  || path.length()<=0)return null;
			File file=new File(path);
			if( !(file.exists() && file.isFile())  ){
				return null;
			}
			BufferedImage image=ImageIO.read(file);
			return image;
		}catch(Throwable ex){
			
			GuiLog.getLog().warn("加载图片异常! 路径："+path+", 原因:"+ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Marks the panel removed so pending callbacks stop. It releases the plate input, detaches
	 * this listener from its buttons, hides the suggestions, and closes the waiting dialog and its
	 * timer.
	 */
	@Override
	public void onRemove() {
		removed=true;
		plateTextLabel.distory0();
		plateTextLabel.getLeftButton().removeActionListener(this);
		plateTextLabel.getRightButton().removeActionListener(this);
		if(selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
			this.selectplatePopupMenu.setVisible(false);
		}
		if(waitPayingDialog!=null){
			if(waitPayingDialog.isVisible()){
				waitPayingDialog.dispose();
			}
			if(waitPayingDialog.sc!=null && !waitPayingDialog.sc.isCancelled()){
				waitPayingDialog.sc.cancel(true);
			}
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		String cmd=e.getActionCommand();
		
		// When another panel is selected, commands are ignored except a car-type change, which is
		// undone by re-selecting the session's car type.
		if(confirmDialog.isSelectedPanel(this)){
			if(cmd==null){
				return;
			}
			if( cmd.equals("plate_left")){
				plateTextLabel.popDialog(true);
			}else if(cmd.equals("plate_right")){
				plateTextLabel.popDialog(false);
			} else if(cmd.equals("cancelpass")){
				doCancel();
			}else if(cmd.equals("okpass")){
				doOK(false);
			}else if(cmd.equals("noFeeOkPass")){
				doOK(true);
			}else if(cmd.startsWith("likePlate_")){
				// Suggestion items carry the plate after the "likePlate_" prefix; choosing one
				// fills the field and applies it.
				String plate=cmd.substring("likePlate_".length());
				if(plateTextLabel!=null){
					plateTextLabel.setPlate(plate);
				}
				setPlateResult();
			}else if(cmd.equals("cartypeselect")){
				if(!this.canactionCartype){
					return;
				}
				// A real user choice updates the session's car type only when the number differs,
				// and reports the change through MainHostPassFilter.doLanRemoteModify.
				ComboBoxEntry<?> cb=(ComboBoxEntry<?>) carTypeSelect.getSelectedItem();
				CarparkCarType t=(CarparkCarType) cb.getKey();
				if(t!=null){
					CarparkCarType  sessionCarType=passSession.getCarType();
					if(sessionCarType==null || !t.getCar_type_no().equals(sessionCarType.getCar_type_no())){
						passSession.setCarType(t);
						MainHostPassFilter.doLanRemoteModify(passSession, "carTypeNo", t.getCar_type_no());
					}
				}
			}
			
		}else{
			if(cmd!=null && cmd.equals("cartypeselect") ){
				setCarType();
			}
		}
		
	}
	
	
	
	/**
	 * Lower bound for the number of plate suggestions, used when little height is left below the
	 * plate input.
	 */
	private static final int MIN_WARN_SEMARE_SIZE=3;
	
	private void doLikeSelect() {
		String rawPlate=plateTextLabel.getTextField().getText();
		String plate0=rawPlate;
		if(plate0==null){
			plate0="";
		}else{
			plate0=plate0.trim();
		}
		plate0=plate0.toUpperCase();
		
		plate0=plate0.replaceAll("　","");
		plate0=plate0.replaceAll(" ","");
		plate0=plate0.replaceAll("I","1");
		if(!plate0.equals(rawPlate)){
			plateTextLabel.getTextField().setText(plate0);
			rawPlate=plate0;
		}
		
		if(rawPlate==null || rawPlate.length()<=1){
			if(this.selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
				this.selectplatePopupMenu.setVisible(false);
			}
			return;
		}
		plateQueryQueue.offer( rawPlate  );
		this.queryPlateResult0();
		if(rawPlate.length()>=5){
			setPlateResult();
		}
	}
	
	/**
	 * The single worker looks up the last queued text. It searches entry-or-exit records when the
	 * channel has exit areas or its first entry area has a level above 1, otherwise the other
	 * record list. On the event thread the flag is cleared, and text typed meanwhile starts a new
	 * lookup instead of showing an outdated list.
	 */
	private void queryPlateResult0(){
		if( this.querying.compareAndSet(false, true)){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					Collection<String> likePlate=null;
					try{
						String lastPlate=null;
						String queued;
						while(( queued=(String) plateQueryQueue.poll())!=null){
							lastPlate=queued;
						}
						boolean useOut=true;
						if(lastPlate!=null && lastPlate.length()>0){
							ChannelArea channelArea=(ChannelArea) passSession.getAttribute("channelArea");
							if(channelArea!=null){
								if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
									useOut=false;
								}else if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
									CarparkArea area=(CarparkArea) channelArea.getEnterAreas().get(0);
									if(area!=null && area.getArea_level().intValue()>1){
										useOut=false;
									}
								}
							}
							if(useOut){
								likePlate=recordSaveService.getEnterOutPlateList(lastPlate, maxPlateLikeLen);
							}else{
								likePlate=recordSaveService.getEnterInOrExitPalteList(lastPlate, maxPlateLikeLen);
							}
						}
					}catch(Exception ex){
						GuiLog.getLog().error("",ex);
					}finally{
						final Collection<String> likePlate0=likePlate;
						SwingUtil.invokeLater(new Runnable() {
							public void run() {
								querying.set(false);
								if(plateQueryQueue.peek()!=null){
									queryPlateResult0();
								}else if(likePlate0!=null && !likePlate0.isEmpty()){
									// Old items are detached from this listener before removeAll,
									// so discarded menu items no longer send commands here.
									int count=selectplatePopupMenu.getComponentCount();
									Component c;
									for(int i=0;i<count;i++){
										c=selectplatePopupMenu.getComponent(i);
										if(c!=null && c instanceof JMenuItem){
											((JMenuItem) c).removeActionListener(PassEnterArrearageConfrmPanel.this);
										}
									}
									selectplatePopupMenu.removeAll();
									selectplatePopupMenu.setVisible(false);
									for(String s : likePlate0){
										JMenuItem item=new JMenuItem(s);
										item.setPreferredSize(popupMenuItemSize);
										item.setFont(plateLikeFont);
										item.setActionCommand("likePlate_"+s);
										item.addActionListener(PassEnterArrearageConfrmPanel.this);
										selectplatePopupMenu.add(item);
									}
									if(!selectplatePopupMenu.isVisible()){
										selectplatePopupMenu.show(plateTextLabel.getTextField(),
												0, plateTextLabel.getHeight()-4);
										plateTextLabel.getTextField().requestFocus();
									}
								}else{
									if(selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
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
	
	/**
	 * Applies the typed plate only while this panel is selected and the plate has 6 to 9
	 * characters.
	 */
	private void setPlateResult(){
		if(!confirmDialog.isSelectedPanel(this)){
			return;
		}
		String inputPlate=plateTextLabel.getPlate();
		if(inputPlate==null)return;
		if(inputPlate.length()<6 ||inputPlate.length()>9 ){
			return;
		}
		this.reloadSessionByPlate(inputPlate);
 	}
	
	
	
	/**
	 * A plate equal to the session's plate needs no reload.
	 */
	private void reloadSessionByPlate(String plate) {
		if(plate==null||plate.length()==0){
			return;
		}
		String oldPlate=passSession.getPassPlate();
		if(plate.equals(oldPlate)){
			return;
		}
		plateReloadQueue.offer(plate);
		reloadSessionByPlate0();
	}
	/**
	 * OK stays disabled from the start of a reload until its last queued plate is applied, so OK
	 * cannot act on a session that is being rebuilt.
	 */
	private void reloadSessionByPlate0() {
		if(plateReloading.compareAndSet(false, true)){
			okButton.setEnabled(false);
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					try{
						String lastPlate=null;
						String queued;
						while(( queued=(String) plateReloadQueue.poll())!=null){
							lastPlate=queued;
						}
						if(lastPlate!=null && lastPlate.length()>0){
							String passPlate=passSession.getPassPlate();
							if(!lastPlate.equals(passPlate)){
								// Rewrites the read event to the new plate with medium type 6 and
								// clears the presence-query number, then restarts the session on
								// its channel. GUI_CONFIRM is set only for that call and removed
								// in finally; GUI_SELECT_DISCOUNT is dropped beforehand.
								passSession.getReadPassportNumberEvent().setPlateNumber(lastPlate);
								passSession.getReadPassportNumberEvent().setPassportMediumType(6);
								passSession.getReadPassportNumberEvent().setPassportNumber(lastPlate);
								passSession.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(null);
								
								passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
								passSession.removeAttribute("GUI_SELECT_DISCOUNT");
								try{
									passSession.getPassChannel().doStartSession(passSession);	
								}finally{
									passSession.removeAttribute("GUI_CONFIRM");
								}
								
							}
							
						}
					}catch(Throwable ex){
						GuiLog.getLog().error("",ex);
					}finally{
						SwingUtil.invokeLater(new Runnable() {
							public void run(){
								plateReloading.set(false);
								// Plates queued during the reload start another round; otherwise
								// OK is enabled again, the page is refilled and the dialog's title
								// for this event shows the new plate.
								if(plateReloadQueue.peek()!=null){
									reloadSessionByPlate0();
								}else{
									okButton.setEnabled(true);
									setInfo(passSession,false);
									String passPlate=passSession.getPassPlate();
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
	 * A scanned code fills the field only while it is editable, so it stays unchanged while a
	 * payment is running and lockAllOp has made it read-only.
	 */
	@Override
	public void onScanCodeFound(String scanCode) {
		if(scanTexts!=null && this.scanTexts.isEditable()){
			scanTexts.setText(scanCode);	
		}
	}
	
	/**
	 * Refreshes at once when this panel is visible, otherwise marks it for doSelect.
	 */
	@Override
	public void refreshPanel() {
		if(confirmDialog.isSelectedPanel(this)){
			this.setInfo(passSession,false);
		}else{
			doSelectRsetInfo=true;
		}
	}
	/**
	 * Finds the round button for an event from the button itself, from a child, or from a
	 * grandchild; otherwise it returns null.
	 */
	private CarparkMainFrame.RoundPanelButton getRoundPanelButton(MouseEvent e){
		Object scs=e.getSource();
		if(scs instanceof CarparkMainFrame.RoundPanelButton){
			return (CarparkMainFrame.RoundPanelButton)scs;
		}else if(scs instanceof Component){
			Component c=(Component) scs;
			Component p1=c.getParent();
			if(p1!=null){
				if(p1 instanceof CarparkMainFrame.RoundPanelButton){
					return (CarparkMainFrame.RoundPanelButton)p1;
				}else{
					Component p2=p1.getParent();
					if(p2!=null&&p2 instanceof CarparkMainFrame.RoundPanelButton){
						return (CarparkMainFrame.RoundPanelButton)p2;
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * The amount is announced on a worker thread, on this host and on the LAN host, so the event
	 * thread does not wait for the voice service.
	 */
	public void mouseClicked(MouseEvent e) {
		if(confirmDialog.isSelectedPanel(this)){
			CarparkMainFrame.RoundPanelButton b=getRoundPanelButton(e);
			if(b!=null){
				String cmd=b.getCmd();
				if("playCharge".equals(cmd)){
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
						public void run() {
							DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							sp.playMoney(passSession);
							sp.playMoneyLanHost(passSession);
						}
					});
				}
			}
		}
	
		
	}
	public void mousePressed(MouseEvent e) {
		
	}
	public void mouseReleased(MouseEvent e) {
		
	}
	public void mouseEntered(MouseEvent e) {
		
	}
	public void mouseExited(MouseEvent e) {
		
	}
	/**
	 * Disables every input while a scan payment runs; unlockOp is its exact opposite.
	 */
	private void lockAllOp(){
		if(plateTextLabel!=null){
			plateTextLabel.disable0();
		}
		this.okButton.setEnabled(false);
		if(this.cancelButton!=null){
			cancelButton.setEnabled(false);
		}
		if(this.carTypeSelect!=null){
			carTypeSelect.setEnabled(false);
		}
		if( this.scanTexts!=null){
			scanTexts.setEditable(false);
		}
		if(this.noFeeOkButton!=null){
			noFeeOkButton.setEnabled(false);
		}
	}
	final void unlockOp(){
		if(plateTextLabel!=null){
			plateTextLabel.enable0();
		}
		this.okButton.setEnabled(true);
		if(this.cancelButton!=null){
			cancelButton.setEnabled(true);
		}
		if(this.carTypeSelect!=null){
			carTypeSelect.setEnabled(true);
		}
		if( this.scanTexts!=null){
			scanTexts.setEditable(true);
		}
		if(this.noFeeOkButton!=null){
			noFeeOkButton.setEnabled(true);
		}
	}
	
	/**
	 * Called when a scan payment succeeds. On the event thread it reloads costs without refetching
	 * the remote pictures, closes the waiting dialog marked SUCCESS, re-enables inputs and, with
	 * needOkPass, completes the pass through doOK1. The nested finally blocks make sure the flag
	 * is cleared even when one step fails.
	 */
	public void reDisplayRechargeWhenPaySuccess(final boolean needOkPass){
		if(refreshingPaysuccess.compareAndSet(false, true)){
			SwingUtil.invokeLater(new Runnable() {
				public void run() {
					try{
						setCostInfo(false, false);
					}catch(Throwable ex){
						GuiLog.getLog().warn("",ex);
					}finally{
						try{
							if(waitPayingDialog!=null && waitPayingDialog.isVisible()){
								waitPayingDialog.state="SUCCESS";
								waitPayingDialog.dispose();
								unlockOp();
							}
							if(!okButton.isEnabled()){
								okButton.setEnabled(true);	
							}
							
							if(noFeeOkButton!=null && !noFeeOkButton.isEnabled()){
								noFeeOkButton.setEnabled(true);	
							}
							plateTextLabel.enable0();
							if(carTypeSelect!=null && !carTypeSelect.isEnabled()){
								carTypeSelect.setEnabled(true);
							}
						}finally{
							try{
								if(needOkPass){
									doOK1();
								}
							}finally{
								refreshingPaysuccess.set(false);
							}
						}
					}
					
				}
			});
		}
		
	} 
	
	/**
	 * The dialog size scales 400x180 by root height over 768: 563x253 at a height of 1080.
	 */
	private WaitPayingDialog  createWaitPayingDialog(String title,String scanCode){
		WaitPayingDialog dialog=new WaitPayingDialog(confirmDialog,"等待"+title,false,this,scanCode);
		SwingUtil.setTransparent(dialog, 0.95f);
		int width=(int) Math.round(400*confirmDialog.getCarparkMainFrame().getRootSize().getHeight()/768);
		int hegiht=(int) Math.round(180*confirmDialog.getCarparkMainFrame().getRootSize().getHeight()/768);
		Dimension dialogSieze=new Dimension(width, hegiht);
		dialog.init(dialogSieze,this);
		Image logo=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		dialog.setIconImage(logo);
		dialog.setTitleInfo("等待"+title);
		return dialog;
	}
	
	/**
	 * Non-modal window for a payment in progress. The scheduler calls run once a second, and each
	 * call counts up on the event thread. Cancel becomes usable after 5 s, and at maxTimeout (40
	 * s) the dialog reports a timeout and calls cancelPay.
	 */
	static class WaitPayingDialog extends MacDialog implements ActionListener,WindowListener,Runnable{
		private static final long serialVersionUID = 1L;
		private MainPassConfirmDialog confirmDialog;
		JLabel watiPayResultLabel;
		JLabel watiPayTimeLabel;
		JButton cancelButton;
		/**
		 * Seconds since the dialog opened; only changed on the event thread inside run.
		 */
		volatile int sec=0;
		private ScheduledFuture<?> sc;
		/**
		 * cancelPay needs state NEEDQUERY or USERPAYPWD plus a non-empty token and orderNo. In
		 * this file only state is assigned, to SUCCESS, by the panel.
		 */
		String orderNo;
		String token;
		volatile String state;
		PassSession passSession;
		String scanCode;
		ApplicationService applicationService;
		PassEnterArrearageConfrmPanel confiremPanel;
		long nextexequeryMill;
		int maxTimeout=40;
		volatile boolean querying=false;
		public WaitPayingDialog(MainPassConfirmDialog confirmDialog,
				 String title, boolean modal,PassEnterArrearageConfrmPanel confiremPanel,String scanCode) {
			super(confirmDialog, title, modal);
			this.confirmDialog=confirmDialog;
			this.passSession=confiremPanel.passSession;
			this.scanCode=scanCode;
			applicationService=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			this.confiremPanel=confiremPanel;
		}
		/**
		 * Title bar height scales 30 per 900 of root height, and the title font is 13/30 of that
		 * height.
		 */
		public int getTitileBarHeight(){
			return (int) Math.round(30*confirmDialog.getCarparkMainFrame().getRootSize().getHeight()/900);
		}
		protected int getTitleFontSize(int titleHeight){
			return (int) Math.round(titleHeight*13/30.0);
	    }
		
		@Override
		protected void init0(JPanel body,Dimension panelSize,Component parentComponent){
			body.setLayout(new XYLayout());
			int fontSize=13;
			  watiPayResultLabel = new JLabel("支付请求中... ");
			  int rbFontSize=(int) Math.round(fontSize*confirmDialog.getCarparkMainFrame().getRootSize().getHeight()/768);
				Font font13=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbFontSize);
				
				watiPayResultLabel.setHorizontalAlignment(SwingConstants.CENTER);
				watiPayResultLabel.setFont(font13);
				watiPayResultLabel.setForeground(Color.decode("#440800"));
				{
					Font font16=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.BOLD, rbFontSize);
					watiPayTimeLabel =  new JLabel(String.valueOf(sec));
					watiPayTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
					watiPayTimeLabel.setFont(font16);
				}
			//cancel  
			   int rbWidth=(int) Math.round(panelSize.getWidth()*70/300);
			   cancelButton = new JButton("取消");
			   cancelButton.setFont(font13);
			   cancelButton.addActionListener(this);
			   cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			   cancelButton.setToolTipText("点击取消付款码支付");
			   // Disabled at start; run enables it once 5 seconds have passed.
			   cancelButton.setEnabled(false);
			 //pos
		      int rowH=(int) Math.round(35*panelSize.getHeight()/200);
		      int buttonH=(int) Math.round(30*panelSize.getHeight()/200);
		      int margx=(int) Math.round(10*panelSize.getWidth()/300);
		      // Two text rows and the button with equal gaps: a 200 px body gives rows of 35, a
		      // button of 30 and gaps of (200-70-30)/3 = 33.
		      int margY=(panelSize.height-2*rowH-buttonH)/3;
		      int x=margx;
		      int y=margY;
		    //   x,y,width,height
		      int w=(panelSize.width-2*margx);
			  body.add(watiPayResultLabel, new XYConstraints(x,y, w,rowH));
			  y+=rowH;
			  body.add(watiPayTimeLabel,new XYConstraints(x,y, w,rowH));
			  y+=rowH+margY;
			  w=rbWidth;
			  x=(panelSize.width-w)/2;
			  body.add(cancelButton,new XYConstraints(x,y, rbWidth,buttonH));
			  addWindowListener(this);
		}
		/**
		 * Stops the per-second timer when the dialog closes and removes SCANCODE_PLAYING from the
		 * session.
		 */
		protected void onDispose(){
			try{
				if(sc!=null && !sc.isCancelled()){
					sc.cancel(true);
				}
			}finally{
				passSession.removeAttribute("SCANCODE_PLAYING");
			}
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Cancel clears the code, unlocks the page and closes the dialog; cancelPay in finally
			// tries to undo the order even if one of those steps fails.
			if(e.getSource()==cancelButton){
				try{
					confiremPanel.scanTexts.setText("");
					confiremPanel.unlockOp();
					this.dispose();
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "支付已被取消,正在尝试撤销订单...", 4));
				}finally{
					cancelPay();
				}
			}
		}
		@Override
		public void windowOpened(WindowEvent e) {
			// Starts the once-a-second timer after 1 s. Both session locks are held so the
			// finished or saved check and the PASS_SCANCODE_PLAYING stamp happen together. A
			// session already finished or saved instead gets its scan order interrupted.
			this.sc=ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(this, 1L, 1L, TimeUnit.SECONDS);
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					try{
						PassSession ps=null;
						synchronized (passSession.getExeFilterLock()) {
							synchronized (passSession) {
								if(passSession.isFinished() 
										|| passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS")!=null 
										|| passSession.getAttribute("SavePassDataFilter.UPDATEPASSDATAFAIL")!=null ){
									ps=passSession;
								}else{
									passSession.setAttribute("PASS_SCANCODE_PLAYING", ServiceUtil.getServiceContext().currentTimeMillis());
								}
							}
						}
						if(ps!=null){
							ApplicationService applicationService=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
							applicationService.asynInterruptScandPayingOrder(ps);
						}
					}catch(Throwable ex){
						GuiLog.getLog().warn("",ex);
					}
				}
			});
		}

		@Override
		public void windowClosing(WindowEvent e) {
			
		}
		@Override
		public void windowClosed(WindowEvent e) {
			
		}
		@Override
		public void windowIconified(WindowEvent e) {
			
		}
		@Override
		public void windowDeiconified(WindowEvent e) {
			
			
		}
		@Override
		public void windowActivated(WindowEvent e) {
			
			
		}
		@Override
		public void windowDeactivated(WindowEvent e) {
			
			
		}
		/**
		 * Asks for a refund on a worker. On success the page is unlocked, the operator is told to
		 * refund the driver, and, while the session is still open and unsaved, free-pay data is
		 * reloaded, the paid amount reset, the entry record saved and the panel refreshed. On any
		 * other result the operator is told to pay again and the page is unlocked.
		 */
		final void cancelPay(){
			if( ("NEEDQUERY".equals(state) || "USERPAYPWD".equals(state)) && token!=null && token.length()>0 && orderNo!=null && orderNo.length()>0){
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					public void run() {
						CarparkOrderScanPayRefund refun=applicationService.refundScanPay(passSession, 1);
						if(refun.getState()==CarparkOrderScanPayRefund.STATE_FINISH_OK){
							//直接取消成功
							SwingUtil.invokeLater(new Runnable() {
								public void run() {
									confiremPanel.unlockOp();
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "订单取消成功, 请给车主退款"+passSession.getAttribute("SCANCODE_MONEY"), 4));
									ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
										public void run() {
											if(!passSession.isFinished()&& passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS")==null && passSession.getAttribute("SavePassDataFilter.UPDATEPASSDATAFAIL")==null  ){
												applicationService.loadOrderFreePay(passSession, true);
												Cost cost=(Cost) passSession.getAttribute("pass_cost");
												if(cost==null){
													cost=new Cost();
												}
												cost.setAlready_paid(null);
												cost.checkFreePayAlread(passSession);
												passSession.setAttribute("pass_cost", cost);
												RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
												try{
													recordSaveService.saveEnterCarparkRecord(passSession);
												}catch(Throwable ex){
													GuiLog.getLog().error("", ex);
												}
												
												confiremPanel.refreshPanel();
											}
										}
									});
									
								}
							});
						}else{
							SwingUtil.invokeLater(new Runnable() {
								public void run() {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "订单取消失败,请重新支付", 4));
									confiremPanel.unlockOp();
								}
							});
						}
					}
				});
			}
		}
		
		/**
		 * Runs on the scheduler thread and hands each tick to the event thread. At maxTimeout the
		 * timer is cancelled without interrupting and cancelPay runs; before that the counter and
		 * label go up by one.
		 */
		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					
					if(sec>=maxTimeout){
						if(sc!=null && !sc.isCancelled()){
							sc.cancel(false);
						}
						watiPayTimeLabel.setForeground(Color.RED);
						watiPayResultLabel.setForeground(Color.RED);
						watiPayResultLabel.setText("支付超时");
						watiPayTimeLabel.setText("超时");
						DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
						sp.displayScanPayMsg(passSession, "支付超时","超时",8);
						cancelPay();
					}else{
						sec++;
						watiPayTimeLabel.setText(String.valueOf(sec));
						if(sec>=5){
							cancelButton.setEnabled(true);
						}
					}
				}
			});
		}
		
		
	}
	
	
}
