package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.javacv.OpencvFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.framework.KeyValueEntry;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.ImageIcon;
import javax.swing.ScrollPaneConstants;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.service.ApplicationService;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.framework.TimeoutObjectPool;
import java.util.LinkedList;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.javacv.CaptureCallback;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.pass.filter.MainHostPassFilter;
import java.util.Collection;
import java.util.Iterator;
import javax.swing.JMenuItem;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.MacDialog;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.ScheduledFuture;
import javax.swing.JOptionPane;

//出口放行确认窗
/**
 * Exit-confirmation panel. panel4 shows pass details on the left half and the fee breakdown on the
 * right half. panel5 holds the action buttons. This class handles action commands for the car-type
 * combo and buttons, and mouse events for the broadcast label.
 *
 * Exit confirmation panel: entry-side pictures and details on the left, exit-side picture,
 * plate input and details on the right.
 *
 * Exit confirmation panel for a pass session. Handlers first check whether this panel is the one
 * selected in the dialog. If it is, they act on the user's choice. If it is not, they only re-sync
 * the combo boxes from session state.
 *
 * Exit confirmation panel for a pass session. Car type selection and recharge feed the cost kept
 * in the session under "pass_cost".
 */
@SuppressWarnings("serial")
public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel,ActionListener,MouseListener {
	private static final long serialVersionUID = 4029055115801832228L;

	/**
	 * Set on the first init call, so later calls return at once and the widgets are built only one
	 * time for this panel instance.
	 */
	private boolean inited=false;
	
	/**
	 * Taken in init from the event attachment when it is a PassSession. Almost every refresh,
	 * reload and release method reads it, so init must have found one before those run.
	 */
	private PassSession passSession;
	/**
	 * The event this panel was opened for. closeDialog finishes it, and a finished plate reload
	 * renames its menu entry to the new pass plate.
	 */
	private MainConfirmEvent mainConfirmEvent;
	
	/**
	 * Owning dialog. Its isSelectedPanel gates the user-driven handlers, and its main frame's root
	 * size is the base for every scaled pixel value here.
	 */
	private MainPassConfirmDialog confirmDialog;
	
	
	/**
	 * Left column. The top part is a layered pane switching between the entry picture and the
	 * candidate grid; the bottom part switches between entry text and the certificate or other
	 * capture picture.
	 */
	private JPanel panel1;//预览panel
	private XYConstraints panel1Cons;
	/**
	 * Holds a white blank panel, enterPicPanel and enterPicSelectScrPane at the same bounds;
	 * setPanel1TopSelectedComponent brings one of them to the front.
	 */
	private JLayeredPane panel1TopLayer;//截图+入场记录
	private JPanel enterPicPanel;
	private JLabel enterPicLabel;//入场截图
	private Dimension enterPicSize;

	/**
	 * Scrollable grid of SelectPicPnaelx tiles, built by setLeftTopButtonSelect when no entry
	 * record matched and similar presence records were found.
	 */
	private JScrollPane enterPicSelectScrPane;
	private JPanel enterPicSelectPanel;
	
	/**
	 * Holds a blank panel, enterInfoPanel and certificatesPanel at the same bounds;
	 * setPanel1BottomSelectedComponent picks the visible one.
	 */
	private JLayeredPane panel1BottomLayer;//入场记录图像
	
	private JPanel enterInfoPanel;	
	private JLabel enterPlateLabel;
	private JLabel enterPlateLabelText;
	private JLabel enterChannelLabel;
	private JLabel enterChannelLabelText;	
	private JLabel enterTimeLabel;
	private JLabel enterTimeLabelText;
	
	/**
	 * Shows the first non-exit capture, or the photo taken with the capture button, in place of
	 * the entry text.
	 */
	private JPanel certificatesPanel;
	private JLabel certificatesPicLabel;
	private Dimension certificatesPicSize;
	
	/**
	 * The component currently in front of each layered pane. It is volatile because the picture
	 * worker started by setLeftTopButtonSelect reads panel1TopSelectP off the Swing thread to stop
	 * once the grid is no longer shown.
	 */
	private volatile Component panel1TopSelectP=null;
	private volatile Component panel1BottomSelectP=null;

	
	
	private JPanel panel2;
	private XYConstraints panel2Cons;
	private JLabel exitPicLabel;//出场截图
	private Dimension exitPicSize;
	/**
	 * Editable exit plate. Its value drives session reloads and similar-plate lookups, and
	 * asynchronous picture loads compare against it to drop results for an older plate.
	 */
	private PlateInputPanel plateTextPanel;
	private JLabel exitChannelLabel;
	private JLabel exitChannelLabelText;
	private JLabel exitTimeLabel;
	private JLabel exitTimeLabelText;
	
	
	private JPanel panel3;
	private XYConstraints panel3Cons;
	private JLabel titleLabel;
	
	private JPanel panel4;
	private XYConstraints panel4Cons;
	private JLabel passportTypeLabel;
	private JLabel passportTypeText;
	private JLabel carTypeLabel;
	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	/**
	 * Cleared while code itself moves the car type combo, so the action event that the move fires
	 * is not handled as an operator choice and does not start a recharge.
	 */
	private volatile boolean canactionCartype=true;
	
	private JLabel discountLabel;
	private JPanel discountPanel;
	private Dimension discountPanelSize;
	private JLabel discountInfoLabel;
	private JComboBox<ComboBoxEntry<CarparkDiscountProject>> dicountPojSelect;
	/**
	 * Same guard as canactionCartype, for the discount combo while setDiscountInfo refills or
	 * reselects it.
	 */
	private volatile boolean canactionDiscountpoj=true;
	private JLabel parkTimeLabel;
	private JLabel parkTimeText;
	
	private JLabel infoLabel1;
	private JLabel infoLabel2;
	
	private JLabel shouldChargeLabel;
	private JLabel shouldChargeText;
	private JLabel periodFreeLabel;
	private JLabel periodFreeText;
	private JLabel discontFreeLabel;
	private JLabel discontFreeText;
	private JLabel alreadyPayLabel;
	private JLabel alreadyPayText;
	
	private JLabel actualChargeLabel;
	private JLabel actualChargeText;
	
	private JLabel scanLabel;
	/**
	 * Payment-code input, package-private so WaitPayingDialog can clear it. When it holds text and
	 * cash is due, doOK starts a scan payment instead of releasing.
	 */
	JTextField scanTexts;
	
	private JPanel panel5;
	private XYConstraints panel5Cons;
	private JButton cancelButton;
	private JButton certCaptureButton;
	private JButton okButton;
	
	
	
	@Override
	public Component getLayerComponent(){
		return this;
	}
	
	
	
	/**
	 * Texts typed for the similar-plate menu. queryPlateResult0 drains the queue and queries only
	 * the last one, and querying0 keeps at most one query in flight.
	 */
	private ConcurrentLinkedQueue<String> plateQueryQueue0=new ConcurrentLinkedQueue<String>();
	private AtomicBoolean querying0=new AtomicBoolean(false);
	
	private JPopupMenu selectplatePopupMenu;
	
	private Dimension popupMenuItemSize;
	/**
	 * Upper count of similar plates requested from getEnterInOrExitPalteList for the suggestion
	 * menu.
	 */
	private int maxPlateLikeLen=5;
	private Font plateLikeFont;
	
	/**
	 * Plates waiting to reload the session. reloadSessionByPlate0 uses only the newest one, and
	 * plateReloading1 allows one reload at a time.
	 */
	private ConcurrentLinkedQueue<String> plateReloadQueue1=new ConcurrentLinkedQueue<String>();
	private AtomicBoolean plateReloading1=new AtomicBoolean(false);
	
	/**
	 * Flips to true the first time doOK or doOK1 reaches the release step, so doOK0 and
	 * closeDialog run at most once even when Enter and the OK button both fire.
	 */
	private AtomicBoolean doOkFinish=new AtomicBoolean(false);
	
	
	
	private WaitPayingDialog waitPayingDialog;
	/**
	 * Lets only one pay-success refresh be queued; a notice arriving while one is pending is
	 * ignored.
	 */
	private AtomicBoolean refreshingPaysuccess=new AtomicBoolean(false);
	
	/**
	 * Set by onRemove. The delayed focus callback scheduled in setCostInfo checks it before
	 * touching widgets.
	 */
	private volatile boolean removed=false;
	
	/**
	 * A refresh requested while the panel was not selected, or after a scan payment finished.
	 * doSelect runs the deferred reSetInfo and clears it.
	 */
	private volatile boolean doSelectRsetInfo=false;
	/**
	 * True once the non-exit capture has been loaded into certificatesPicLabel, so showOtherPic
	 * does not load it again. onCapturecet clears it because it replaces that picture.
	 */
	private boolean curentShowingOtherPic=false;
	
	/**
	 * fontCash is the large bold font for a single amount; fontCash1 is the smaller plain font
	 * used when arrears are appended to the amount.
	 */
	private Font fontCash;
	private Font fontCash1;
	
	/**
	 * Both values are read lazily from the database config cache and cached by the getters below.
	 */
	private String defaultInputPlate;
	private int minPlateCharLength;
	
	/**
	 * Caches the configured placeholder plate on first use. A null config value becomes the empty
	 * string, so the field is non-null after the first call and the config is not read again.
	 */
	public String getDefaultInputPlate(){
		if(defaultInputPlate==null){
			defaultInputPlate=ServiceUtil.getServiceContext().getDBConfigCache().getDefaultInputPlate();
			if(defaultInputPlate==null)
				defaultInputPlate="";
		}
		return defaultInputPlate;
	}
	
	/**
	 * Caches the configured minimum plate length. A zero or negative config value falls back to 3,
	 * and because the fallback is positive it is cached as well.
	 */
	public int getMinPlateCharLength(){
		if(minPlateCharLength<=0){
			minPlateCharLength=ServiceUtil.getServiceContext().getDBConfigCache().getMinPlateCharLength();
			if(minPlateCharLength<=0)
				minPlateCharLength=3;
		}
		return minPlateCharLength;
	}
	
	public int getMaxPlateCharLength(){
		return 15;
	}
	
	/**
	 * 默认输入的车牌视为无效
	 */
	public boolean isValidPlateLength(String plate){
		// Example with minimum 3: "AB" fails, "ABC" passes, a 16-character text fails the fixed
		// upper bound of 15, and the placeholder fails whatever its length because it is turned
		// into null first.
		if(plate!=null&&plate.equals(getDefaultInputPlate()))
			plate=null;
		if(plate!=null&&plate.length()>=getMinPlateCharLength()&&plate.length()<=getMaxPlateCharLength())
			return true;
		return false;
	}

	
	/**
	 * Called when another panel takes over the dialog. It closes the plate input's dialogs and the
	 * suggestion menu, and hides the capture window only when this panel attached itself to it in
	 * the capture handler.
	 */
	@Override
	public void disSelected(){
		if(plateTextPanel!=null)
			plateTextPanel.closeAllDialog();
		if(selectplatePopupMenu!=null&&selectplatePopupMenu.isVisible())
			selectplatePopupMenu.setVisible(false);
		
		// Checked for null because this lookup may return no window; a window attached to another
		// panel is left alone.
		OpencvFrame defaultInstance = OpencvFrame.getDefaultInstance(false);
		if(defaultInstance!=null&&defaultInstance.getAttach()==this&& defaultInstance.isVisible()){
			defaultInstance.setVisible(false);	
		}
	}
	/**
	 * Runs when this panel becomes the selected one. It first applies a refresh that was deferred
	 * by refreshPanel or by a finished scan payment.
	 */
	@Override
	public void doSelect(){
		if(doSelectRsetInfo){
			doSelectRsetInfo=false;
			if(passSession!=null)
			reSetInfo();
		}
		
		/**
		 * 在扫码等待支付中，车牌输入框不抢焦点
		 */
		final boolean isWaitScaning;
		{
			boolean is=false;
			if(passSession!=null){
				Cost cost=(Cost)passSession.getAttribute("pass_cost");
				// Any positive cash with the scan field present counts as waiting for a scan
				// payment, so focus stays where it is for the scanner input.
				if(cost!=null&&cost.getCash().doubleValue()>0&&this.scanTexts!=null){
					is=true;
				}
			}
			isWaitScaning=is;
		}
		if(isWaitScaning)
			return;
		// Focus goes to the plate field only when no entry record matched the exit area, since the
		// plate is then what the operator must correct.
		if(passSession!=null&&getEnterRecord()==null&&plateTextPanel!=null&&plateTextPanel.getTextField()!=null)
			plateTextPanel.getTextField().requestFocus();
		
	}
	
	
	/**
	 * Builds the five areas once and fills them from the session. Sizes come from the given panel
	 * size and from the root size against a 1280 by 768 reference.
	 */
	@Override
	public void init(Dimension size, final MainPassConfirmDialog dialog, MainConfirmEvent event,Color bodyBgColor) {
		if(inited)
			return;
		this.inited=true;
		this.mainConfirmEvent=event;
		if(event!=null&&event.getAttachment()!=null&&event.getAttachment() instanceof PassSession){
			this.passSession=(PassSession)event.getAttachment();
		}
		confirmDialog = dialog;
		
		
		this.setBackground(bodyBgColor);
		this.setLayout(new XYLayout());
		
		
		
		
		
		// borderWithx is the root height over 768 and margx is 14 px scaled by root width over
		// 1280. For a 1920 by 1080 root, borderWithx = round(1080/768) = 1 and margx =
		// round(14*1920/1280) = 21.
		int borderWithx=(int)Math.round(1.0*confirmDialog.getCarparkMainFrame().getRootSize().getHeight()/768.0);
		int borderWith=1;
		int margx=(int)Math.round(1.0*14*dialog.getCarparkMainFrame().getRootSize().getWidth()/1280.0);
		int x=0;
		int y=0;
		// Column width example: size.width 1200 and margx 21 give (1200-21)/2 = 589, then
		// (589+21+2)/2 = 306. Panel1 and panel2 are each 306 wide and the right part gets what
		// remains.
		int w=(size.width-margx)/2;
		w=(w+margx+2*borderWithx)/2;
		int h=size.height;
		panel1=new JPanel();
		panel1.setBackground(this.getBackground());
		panel1.setLayout(new XYLayout());
		panel1.setBorder(BorderFactory.createMatteBorder(0, 0, 0, borderWith,Color.decode("#ECF0F5")));
		panel1Cons=new XYConstraints(x, y, w, h);
		this.add(panel1, panel1Cons);
		// The inner size drops one pixel for the matte border on the right edge.
		initPanel1(new Dimension(panel1Cons.getWidth()-borderWith,panel1Cons.getHeight()));
		
		
		
		panel2=new JPanel();
		panel2.setLayout(new XYLayout());
		panel2.setBackground(this.getBackground());
		panel2.setBorder(BorderFactory.createMatteBorder(0, 0, 0, borderWith,Color.decode("#ECF0F5")));
		x+=w;
		panel2Cons=new XYConstraints(x, y, w, h);
		this.add(panel2,panel2Cons);
		// Panel2 uses panel1Cons for its inner size because both columns share the same w and h.
		initPanel2(new Dimension(panel1Cons.getWidth()-borderWith,panel1Cons.getHeight()));
		
		
		
		panel3=new JPanel();
		panel3.setLayout(new BorderLayout());
		panel3.setBackground(this.getBackground());
		int titleFontSize = (int) Math.round(1.0*20.0 * dialog.getCarparkMainFrame().getRootSize().getHeight() / 768.0);
		Font titleFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, titleFontSize);
		// A read event marked as manual trigger selects the manual-release title; every other
		// session gets the exit-confirmation title.
		boolean isManed=this.passSession!=null&&this.passSession.getReadPassportNumberEvent()!=null&&this.passSession.getReadPassportNumberEvent().isManualTrigger();
		Color titleColor1=Color.decode("#c8fffc");
		titleLabel=new JLabel(isManed?"出场人工放行":"出场确认");
		titleLabel.setFont(titleFont);
		titleLabel.setForeground(titleColor1);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel3.add(titleLabel,BorderLayout.CENTER);
		
		// The right part starts after both columns plus a 5 px gap and ends 5 px from the right
		// edge; its title row is 40 px scaled by root height.
		x+=w;
		x+=borderWith*5;
		y=2;
		int titileY=y;
		h=(int)Math.round(1.0*40*dialog.getCarparkMainFrame().getRootSize().getHeight()/768.0);
		w=size.width-x-borderWith*5;
		int titleHeight=h;
		panel3Cons=new XYConstraints(x, y, w, h);
		this.add(panel3,panel3Cons);
		
		
		
		
		panel5=new JPanel();
		panel5.setBackground(this.getBackground());
		panel5.setLayout(new XYLayout());
		int rbheight=(int)Math.round(1.0*28*dialog.getCarparkMainFrame().getRootSize().getHeight()/768.0);
		int rbmarginBottom=(int)Math.round(1.0*8*dialog.getCarparkMainFrame().getRootSize().getHeight()/768.0);
		
		// Button bar height is the scaled 28 px button plus a scaled 8 px margin above and below;
		// it is pinned to the bottom edge minus one border pixel.
		int panel5H=rbheight+2*rbmarginBottom;
		int panel5Y=size.height-panel5H-borderWith;
		int panel5X=x;
		int panel5W=w;
		panel5Cons=new XYConstraints(panel5X, panel5Y, panel5W, panel5H);
		this.add(panel5,panel5Cons);
		initPanel5(new Dimension(panel5W,panel5H), rbheight);
		
		// Panel4 is built after panel5 because its height runs from under the title down to
		// panel5Y.
		panel4 = new JPanel();
		panel4.setBackground(this.getBackground());
		panel4.setLayout(new XYLayout());
		int panel4X= x;
		int panel4Y= titileY+titleHeight;
		int panel4W=w;
		int panel4H=panel5Y-panel4Y;
		panel4Cons=new XYConstraints(panel4X, panel4Y, panel4W, panel4H);
		this.add(panel4, panel4Cons);
		intPanel4(new Dimension(panel4W,panel4H));
				
		
		
	
		// The exit picture is loaded once here; reSetInfo fills every other widget and is run
		// again after reloads and deferred refreshes.
		loadExitPic();
		reSetInfo();
	}
	
	private void reSetInfo(){
		// Exit info goes first because it writes the session plate into plateTextPanel, which the
		// similar-record search below reads.
		setExitInfo();
		
		setEnterInfo();//依赖passSession
		setCostInfo();
		
		setPassportInfo();
		setDiscountInfo();
		

		loadEnterPic();
		// With an entry record the entry picture is shown. Without one, a valid plate starts a
		// background search for similar presence records; otherwise the picture pane is brought
		// forward, which also clears an old candidate grid.
		if(getEnterRecord()!=null)
			setPanel1TopSelectedComponent(enterPicPanel);
			
		else{
			String plate=plateTextPanel.getPlate();
			if(this.isValidPlateLength(plate)){
				this.loadSimilarPresenceRecord(plate);
			}else{
				setPanel1TopSelectedComponent(enterPicPanel);
			}
		}
	}
	
	private void setExitInfo(){
		try {
			// Copies the session plate, exit channel name and passTime into the right column. Any
			// exception is logged and the widgets already set keep their new values.
			PassSession session=passSession;
			
			String plate=session.getPassPlate();
			if(plate==null)
				plate="";
			// A session plate that starts with the please-enter prompt means no usable plate was
			// read. The field gets the configured placeholder, and focus is requested later on the
			// event thread.
			if(plate.startsWith("请输入车牌")){
				plateTextPanel.setPlate(this.getDefaultInputPlate());
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {					
						plateTextPanel.getTextField().requestFocus();
					}
				});
			}else{
				String plate1=plateTextPanel.getPlate();
				// The field is written only when its text differs, so a refresh does not reset it
				// while the operator is typing.
				if(!plate.equals(plate1)){
					plateTextPanel.setPlate(plate);
				}
			}
			this.exitChannelLabelText.setText(session.getPassChannel().getChannel().getChannel_name());
			Date passTime=(Date)passSession.getAttribute("passTime");
			// passTime must be a Date attribute; a missing value makes format throw, and the catch
			// below logs it.
			this.exitTimeLabelText.setText((new SimpleDateFormat("MM月dd日 HH:mm:ss")).format(passTime));
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}
	
	

	/**
	 * Lays out panel4 as six equal rows. The left half holds type, car type, parking time,
	 * discount and two info lines; the right half holds the six money and scan rows.
	 */
	private void intPanel4(Dimension size) {
		int halfWidth = size.width / 2;
		int fontSize = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 16.0 / 768.0);
		Font textFont = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		int fontSize1f = (int) confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 11 / 768;
		Font textFont1 = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize1f);
		Font textFont2 = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				(int) Math.round(
						confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0));
		Color titleColor = Color.decode("#F6F6F6");

		// Example: panel4 height 600 gives avgHeight 100 per row. Title widths allow three
		// characters on the left and five on the right at the base font size.
		int rowSize = 6;
		int avgHeight = size.height / rowSize;
		int leftTileW = fontSize * 3;
		int rightTitleW = fontSize * 5;
		int marginLeft = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * 14.0 / 1280.0) - 5;
		int marginRight = 5;
		
		int x = marginLeft;
		int y = 0;
		// w is reused as the row height of the left column and equals avgHeight.
		int w = avgHeight;
		int leftTextWith = halfWidth - marginLeft - marginRight - leftTileW;
		int rightTextWidth = halfWidth - rightTitleW;

		// 应收
		shouldChargeLabel = new JLabel("应收金额:");
		shouldChargeText = new JLabel();
		// 周期优惠
		periodFreeLabel = new JLabel("周期优惠:");
		periodFreeText = new JLabel();
		// 折扣优惠
		discontFreeLabel = new JLabel("折扣优惠:");
		discontFreeText = new JLabel();
		// 已收
		alreadyPayLabel = new JLabel("已收金额:");
		alreadyPayText = new JLabel();
		// 实收
		actualChargeLabel = new JLabel("实收金额:");
		actualChargeText = new JLabel();
		// 扫码支付
		scanLabel = new JLabel("扫码支付:");
		scanTexts = new JTextField();

		// Each pair is placed on one right-hand row in list order: title at costLeft, value after
		// it.
		List<KeyValueEntry<JLabel, Component>> list = new ArrayList<KeyValueEntry<JLabel, Component>>(rowSize);
		list.add(new KeyValueEntry<>(shouldChargeLabel, shouldChargeText));
		list.add(new KeyValueEntry<>(periodFreeLabel, periodFreeText));
		list.add(new KeyValueEntry<>(discontFreeLabel, discontFreeText));
		list.add(new KeyValueEntry<>(alreadyPayLabel, alreadyPayText));
		list.add(new KeyValueEntry<>(actualChargeLabel, actualChargeText));
		list.add(new KeyValueEntry<>(scanLabel, scanTexts));

		int costLeft = halfWidth;
		int x1 = costLeft;
		int y1 = 0;
		int w1 = rightTitleW;
		int w2 = rightTextWidth;
		int h1 = avgHeight;

		for (KeyValueEntry<JLabel, Component> e : list) {
			x1 = costLeft;
			e.getKey().setFont(textFont);
			e.getKey().setForeground(titleColor);
			panel4.add(e.getKey(), new XYConstraints(x1, y1, w1, h1));
			x1 += w1;
			e.getValue().setFont(textFont);
			if (e.getValue() instanceof JLabel) {
				// The actual-charge row also carries the broadcast button, right-aligned within
				// the value area. The amount label is shortened to end one pixel before that
				// button.
				if (e.getValue() == actualChargeText) {
					int arc = (int) Math.round(
							confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 8.0 / 768.0);
					Color rbBgColor = Color.decode("#fafafa");
					Color moveOnBgColor = Color.decode("#e8e8e8");
					RoundBorder border = new RoundBorder(panel4.getBackground(), arc);
					CarparkMainFrame.RoundPanelButton rb1 = new CarparkMainFrame.RoundPanelButton(arc, arc);
					rb1.setBorder(border);
					rb1.setCmd("playCharge");
					rb1.setBackground(rbBgColor);
					Color rbfColor = Color.decode("#222222");
					int rbFontSize = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0
							/ 768.0);

					rb1.getTextLabel().setFont(
							new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
									rbFontSize));
					rb1.getTextLabel().setForeground(rbfColor);
					rb1.getTextLabel().setText("播报");
					rb1.getTextLabel().setToolTipText("点击播报缴费金额");
					rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
					rb1.setMoveOutBgColor(rbBgColor);
					rb1.setMoveOutFontColor(rbfColor);
					rb1.setMoveOnBgColor(moveOnBgColor);
					rb1.setMoveOnFontColor(Color.decode("#002550"));
					rb1.getTextLabel().addMouseListener(this);
					// Button width is the caption length plus one, times the font size. The
					// two-character caption with a 13 px font gives (2+1)*13 = 39 px.
					int rb1Width = (rb1.getTextLabel().getText().length() + 1) * rbFontSize;// +1 考虑内边距
					int rb1Height = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 22.0
							/ 768.0);
					// The button keeps a one-pixel inset on each side inside its holder panel, so
					// it may be at most two pixels less than the row height.
					if (rb1Height > h1 - 2) {
						rb1Height = h1 - 2;
					}

					JPanel p1 = new JPanel();
					p1.setBackground(panel4.getBackground());
					p1.setLayout(new XYLayout());

					p1.add(rb1, new XYConstraints(1, 1, rb1Width, rb1Height));
					int p1w = rb1Width + 2;
					int p1h = rb1Height + 2;
					// Centres the holder vertically: a 100 px row with a 24 px holder gives an
					// offset of 38.
					int y11 = (h1 - p1h) / 2;
					int p1y = y1 + y11;
					int p1x = x1 + w2 - p1w;
					panel4.add(p1, new XYConstraints(p1x, p1y, p1w, p1h));

					e.getValue().setForeground(Color.WHITE);
					int xwt = p1x - x1 - 1;
					panel4.add(e.getValue(), new XYConstraints(x1, y1, xwt, h1));
				} else {
					e.getValue().setForeground(Color.WHITE);
					panel4.add(e.getValue(), new XYConstraints(x1, y1, w2, h1));
				}
			} else {
				// The scan field, the one non-label value, is a scaled 25 px high, capped at the
				// row height and centred in the row.
				int vl = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0
						/ 768.0);
				if (vl > h1) {
					vl = h1;
				}
				int y11 = (h1 - vl) / 2;
				panel4.add(e.getValue(), new XYConstraints(x1, y1 + y11, w2, vl));
			}
			y1 += h1;
		}
		// 给右下角数值加粗
		int fontSize1 = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 20.0 / 768.0);
		// The actual-charge amount is recoloured and given the bold cash font after the loop,
		// which had set the plain row font on it.
		actualChargeText.setForeground(Color.decode("#C0FF80"));
		fontCash = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, fontSize1);
		int fontSize10 = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
		fontCash1 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				fontSize10);

		actualChargeText.setFont(fontCash);

		passportTypeLabel = new JLabel("类型:");
		passportTypeLabel.setFont(textFont);
		passportTypeLabel.setForeground(titleColor);
		panel4.add(passportTypeLabel, new XYConstraints(x, y, leftTileW, w));

		x += leftTileW;
		passportTypeText = new JLabel();
		passportTypeText.setFont(textFont);
		passportTypeText.setForeground(Color.WHITE);
		panel4.add(passportTypeText, new XYConstraints(x, y, leftTextWith, w));

		x = marginLeft;
		y += avgHeight;
		carTypeLabel = new JLabel("车型:");
		carTypeLabel.setFont(textFont);
		carTypeLabel.setForeground(titleColor);
		panel4.add(carTypeLabel, new XYConstraints(x, y, leftTileW, w));
		x += leftTileW;
		// Car type items follow the config map's iteration order. The first is preselected so the
		// combo has a selection whenever types exist; setCarTypeInfo later moves it to the
		// session's car type.
		Vector<ComboBoxEntry<CarparkCarType>> items = new Vector<>();
		Map<String, CarparkCarType> typeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		if (typeMap != null) {
			for (CarparkCarType t : typeMap.values()) {
				items.add(new ComboBoxEntry<>(t, t.getCar_type_name()));
			}
		}

		carTypeSelect = new JComboBox<>(items);
		if (!items.isEmpty()) {
			carTypeSelect.setSelectedIndex(0);
		}
		carTypeSelect.setFont(textFont);
		carTypeSelect.setBackground(Color.WHITE);
		int vl = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0 / 768.0);
		if (vl > w) {
			vl = w;
		}
		// Centring offset for the scaled 25 px combo within a row; the discount panel below reuses
		// it.
		int y11 = (w - vl) / 2;
		panel4.add(carTypeSelect, new XYConstraints(x, y + y11, (int) (leftTextWith * 0.8), vl));
		carTypeSelect.setActionCommand("cartypeselect");
		carTypeSelect.addActionListener(this);

		x = marginLeft;
		y += avgHeight;
		parkTimeLabel = new JLabel("停车:");
		parkTimeLabel.setFont(textFont);
		parkTimeLabel.setForeground(titleColor);
		panel4.add(parkTimeLabel, new XYConstraints(x, y, leftTileW, w));
		x += leftTileW;
		parkTimeText = new JLabel();
		parkTimeText.setFont(textFont2);
		parkTimeText.setForeground(Color.WHITE);
		panel4.add(parkTimeText, new XYConstraints(x, y, leftTextWith, w));

		x = marginLeft;
		y += avgHeight;
		discountLabel = new JLabel("折扣:");
		discountLabel.setFont(textFont);
		discountLabel.setForeground(titleColor);
		panel4.add(discountLabel, new XYConstraints(x, y, leftTileW, w));
		x += leftTileW;
		discountPanel = new JPanel();
		discountPanel.setLayout(new XYLayout());
		// discountPanel holds either a read-only label or the discount combo; setDiscountInfo
		// swaps between them.
		discountPanelSize = new Dimension(leftTextWith, vl);
		discountPanel.setBackground(panel4.getBackground());
		panel4.add(discountPanel, new XYConstraints(x, y + y11, discountPanelSize.width, discountPanelSize.height));

		x = marginLeft;
		y += avgHeight;
		int widx = halfWidth - marginLeft - marginRight;
		infoLabel1 = new JLabel();
		infoLabel1.setFont(textFont);
		infoLabel1.setForeground(Color.WHITE);
		panel4.add(infoLabel1, new XYConstraints(x, y, widx, w));

		x = marginLeft;
		y += avgHeight;
		infoLabel2 = new JLabel();
		infoLabel2.setFont(textFont1);
		infoLabel2.setForeground(Color.decode("#FFD8E2"));
		panel4.add(infoLabel2, new XYConstraints(x, y, widx, w));

		// Overrides the row font set in the loop with a smaller 12 px scaled font for the scan
		// field.
		if (scanTexts != null) {
			int fontSize11 = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 12.0
					/ 768.0);
			scanTexts.setFont(
					new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
							fontSize11));
		}
	}

	/**
	 * Places up to three buttons with equal gaps. A missing capture button leaves its slot empty
	 * instead of moving the OK button.
	 */
	private void initPanel5(Dimension size, int buttonHeight) {
		int rbfontSize = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 14.0 / 768.0);

		Font rbFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.PLAIN, rbfontSize);
		int rbWidth = rbfontSize * 6;
		int rbheight = buttonHeight;
		int rbY = (size.height - buttonHeight) / 2;
		int rbCount = 3;
		// Gap example: width 600 and a 14 px font give rbWidth 84, gap (600-252)/4 = 87, and
		// buttons at x = 87, 258 and 429.
		int rbgrap = (size.width - rbCount * rbWidth) / (rbCount + 1);
		int rbX = rbgrap;
		cancelButton = new JButton("取消放行");
		cancelButton.setFont(rbFont);
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.setForeground(Color.decode("#D01A00"));
		cancelButton.setActionCommand("cancelpass");
		cancelButton.addActionListener(this);
		panel5.add(cancelButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));

		rbX += (rbWidth + rbgrap);
		certCaptureButton = new JButton("证件抓拍");
		certCaptureButton.setFont(rbFont);
		certCaptureButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		certCaptureButton.setForeground(Color.decode("#002550"));
		certCaptureButton.setActionCommand("capturecet");
		// the capture button is only shown when the deploy type is not 1
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() == null
				|| ServiceUtil.getServiceContext().getCarparkLocalConfig()
						.getCarpark_deploy_type().intValue() != 1) {
			certCaptureButton.addActionListener(this);
			panel5.add(certCaptureButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));
		}

		// The OK button keeps the third slot even when the capture button was not added.
		rbX += (rbgrap + rbWidth);
		okButton = new JButton("确认放行");
		okButton.setFont(rbFont);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setActionCommand("okpass");
		okButton.addActionListener(this);
		panel5.add(okButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));
	}

	/**
	 * Builds panel2: the exit picture fills the top, and a three-row block at the bottom holds the
	 * plate input, exit channel and exit time.
	 */
	private void initPanel2(Dimension size)
	{
		JPanel exitInfoPanel = new JPanel() ;
		exitInfoPanel.setLayout(new XYLayout()) ;
		exitInfoPanel.setBackground(this.panel2.getBackground()) ;
		
		int fontSize = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 16.0) / 768.0))) ;
		Font textFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize) ;
		
		int borderWith = 1 ;
		int w = size.width ;
		int avgHeight = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 30.0) / 768.0))) ;
		// 出口信息面板左边距
		int marginLeft = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * 5.0) / 1280.0))) ;
		// 出口信息面板上下边距
		int marginTopBottom = (avgHeight - fontSize) / 2 ;
		int textCount = 3 ;
		
		// Info block height is three rows plus a top and bottom margin that centre the font in a
		// row. For example, avgHeight 30 and font 16 give margin 7 and height 30*3 + 14 = 104.
		int infoHeight = (avgHeight * textCount) + (marginTopBottom * 2) ;
		int y = size.height - infoHeight ;
		int x = 0 ;
		
		XYConstraints exitInfoPanelCons = new XYConstraints(x, y, w, infoHeight) ;
		panel2.add(exitInfoPanel, exitInfoPanelCons) ;
		
		Color titleColor = Color.decode("#F6F6F6") ;
		int lWidth = fontSize * 5 ;
		
		int lx = marginLeft ;
		int ly = marginTopBottom ;
		int lw = lWidth ;
		int lh = avgHeight ;
		
		// Border thickness is the root height over 800, rounded down, with a floor of 1.
		int blockborderSize = (int) Math.floor((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 1.0) / 800.0))) ;
		if (blockborderSize <= 0)
		{
			blockborderSize = 1 ;
		}
		Point dialogPoint = this.confirmDialog.getLocation() ;
		// 车牌输入框左右按钮宽度
		int plateInputWidth = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 44.0) / 768.0))) ;
		// 车牌待选面板在屏幕上的位置
		Point platepanelPonit = new Point(dialogPoint.x + this.panel1Cons.getX() + this.panel1Cons.getWidth() + lx + 3, dialogPoint.y + (size.height - infoHeight - lh - plateInputWidth - 3)) ;
		Point platepanelRightPonit = new Point(dialogPoint.x + this.panel1Cons.getX() + this.panel1Cons.getWidth() + lx + 3, dialogPoint.y + (size.height - infoHeight + ly + 3)) ;
		
		int plateInputHeight = lh ;
		int platePanelWidth = size.width - (2 * lx) ;
		Dimension leftRightsize = new Dimension(plateInputWidth, plateInputHeight) ;
		Dimension plateTextsize = new Dimension(platePanelWidth - (2 * plateInputWidth), plateInputHeight) ;
		// The Runnable lets the plate panel request a reload through setPlateResult.
		this.plateTextPanel = new PlateInputPanel(leftRightsize, plateTextsize, textFont, platepanelPonit, platepanelRightPonit, blockborderSize, new Runnable()
				{
					
					@Override
					public void run()
					{
						setPlateResult() ;
					}
				}) ;
		exitInfoPanel.add(this.plateTextPanel, new XYConstraints(lx, ly, platePanelWidth, lh)) ;
		
		this.plateTextPanel.getLeftButton().setActionCommand("plate_left") ;
		this.plateTextPanel.getLeftButton().addActionListener(this) ;
		
		this.plateTextPanel.getRightButton().setActionCommand("plate_right") ;
		this.plateTextPanel.getRightButton().addActionListener(this) ;
		
		this.selectplatePopupMenu = new JPopupMenu() ;
		this.selectplatePopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797"))) ;
		
		int itemFontSize = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0) / 768.0))) ;
		
		this.plateLikeFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, itemFontSize) ;
		
		int itemHeight = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0) / 768.0))) ;
		this.popupMenuItemSize = new Dimension(plateTextsize.width, itemHeight) ;
		
		// Leaving the plate field commits the plate through setPlateResult, but only while this
		// panel is the selected one.
		this.plateTextPanel.getTextField().addFocusListener(new FocusListener()
				{
					
					@Override
					public void focusLost(FocusEvent e)
					{
						if (confirmDialog.isSelectedPanel(PassExitConfirmPanel.this))
						{
							setPlateResult() ;
						}
					}
					
					@Override
					public void focusGained(FocusEvent e)
					{
					}
				}) ;
		
		this.plateTextPanel.getTextField().addKeyListener(new KeyListener()
				{
					
					@Override
					public void keyTyped(KeyEvent e)
					{
						// KEY_TYPED events carry VK_UNDEFINED as key code, so the key char test is
						// what catches Enter. Enter only closes the suggestion menu.
						if ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyChar() == '\n'))
						{
							if (PassExitConfirmPanel.this.selectplatePopupMenu != null)
							{
								if (PassExitConfirmPanel.this.selectplatePopupMenu.isVisible())
								{
									PassExitConfirmPanel.this.selectplatePopupMenu.setVisible(false) ;
								}
							}
						}
						else if ((e.getKeyCode() != KeyEvent.VK_UP) && (e.getKeyCode() != KeyEvent.VK_DOWN))
						{
							// Other keys schedule doLikeSelect for later on the event thread,
							// after the typed character is in the field.
							if (confirmDialog.isSelectedPanel(PassExitConfirmPanel.this))
							{
								SwingUtilities.invokeLater(new Runnable()
										{
											
											@Override
											public void run()
											{
												doLikeSelect() ;
											}
										}) ;
							}
						}
					}
					
					@Override
					public void keyReleased(KeyEvent e)
					{
					}
					
					@Override
					public void keyPressed(KeyEvent e)
					{
					}
				}) ;
		
		lx = marginLeft ;
		ly += avgHeight ;
		lw = lWidth ;
		this.exitChannelLabel = new JLabel() ;
		this.exitChannelLabel.setText("出场通道:") ;
		this.exitChannelLabel.setForeground(titleColor) ;
		this.exitChannelLabel.setFont(textFont) ;
		exitInfoPanel.add(this.exitChannelLabel, new XYConstraints(lx, ly, lw, lh)) ;
		
		// Placeholder text that setExitInfo replaces with the session's channel name.
		this.exitChannelLabelText = new JLabel("南门岗出口") ;
		this.exitChannelLabelText.setForeground(Color.WHITE) ;
		this.exitChannelLabelText.setFont(textFont) ;
		lx += lw ;
		lw = exitInfoPanelCons.getWidth() - lx - marginLeft ;
		exitInfoPanel.add(this.exitChannelLabelText, new XYConstraints(lx, ly, lw, lh)) ;
		
		lx = marginLeft ;
		ly += avgHeight ;
		lw = lWidth ;
		this.exitTimeLabel = new JLabel() ;
		this.exitTimeLabel.setText("出场时间:") ;
		this.exitTimeLabel.setForeground(titleColor) ;
		this.exitTimeLabel.setFont(textFont) ;
		exitInfoPanel.add(this.exitTimeLabel, new XYConstraints(lx, ly, lw, lh)) ;
		
		Font textFont2 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 14.0) / 768.0)))) ;
		this.exitTimeLabelText = new JLabel() ;
		this.exitTimeLabelText.setForeground(Color.WHITE) ;
		this.exitTimeLabelText.setFont(textFont2) ;
		lx += lw ;
		lw = exitInfoPanelCons.getWidth() - lx - marginLeft ;
		exitInfoPanel.add(this.exitTimeLabelText, new XYConstraints(lx, ly, lw, lh)) ;
		
		x = 0 ;
		y = 0 ;
		int h = size.height - infoHeight ;
		JPanel exitPicPanel = new JPanel() ;
		exitPicPanel.setBorder(BorderFactory.createMatteBorder(0, 0, borderWith, 0, Color.decode("#ECF0F5"))) ;
		exitPicPanel.setBackground(Color.WHITE) ;
		exitPicPanel.setLayout(new BorderLayout()) ;
		// 出口图片面板中间图片label
		this.exitPicLabel = new JLabel() ;
		exitPicPanel.add(exitPicLabel, BorderLayout.CENTER) ;
		XYConstraints exitPicLabelCons = new XYConstraints(x, y, w, h) ;
		this.panel2.add(exitPicPanel, exitPicLabelCons) ;
		// The picture size leaves out the one-pixel bottom border.
		this.exitPicSize = new Dimension(w, h - borderWith) ;
	}

	/**
	 * Null-safe check of passSession.isReadCard(). When true, the entry label shows the media
	 * number and plate edits do not reload the session.
	 */
	private boolean isReadCard()
	{
		if ((this.passSession != null) && (this.passSession.isReadCard()))
		{
			return true ;
		}
		return false ;
	}

	/**
	 * Builds panel1 as two stacked JLayeredPanes, then selects the starting pictures.
	 */
	private void initPanel1(Dimension size)
	{
		int borderWith = 1 ;
		
		this.enterInfoPanel = new JPanel() ;
		this.enterInfoPanel.setLayout(new XYLayout()) ;
		this.enterInfoPanel.setBackground(this.panel1.getBackground()) ;
		
		int fontSize = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 16.0) / 768.0))) ;
		Font textFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize) ;
		Font textFont2 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 14.0) / 768.0)))) ;
		
		int w = size.width ;
		int avgHeight = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 30.0) / 768.0))) ;
		// 入口信息面板左边距
		int marginLeft = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * 5.0) / 1280.0))) ;
		// 入口信息面板上下边距
		int marginTopBottom = (avgHeight - fontSize) / 2 ;
		int textCount = 3 ;
		
		int infoHeight = (avgHeight * textCount) + (marginTopBottom * 2) ;
		
		int y = size.height - infoHeight ;
		int x = 0 ;
		
		XYConstraints enterInfoPanelCons = new XYConstraints(x, y, w, infoHeight) ;
		// Children of a JLayeredPane are placed with setBounds because the pane has no layout
		// manager.
		this.enterInfoPanel.setBounds(0, 0, w, infoHeight) ;
		
		// 证件图片
		this.certificatesPanel = new JPanel() ;
		this.certificatesPanel.setBackground(Color.WHITE) ;
		this.certificatesPanel.setLayout(new BorderLayout()) ;
		this.certificatesPicLabel = new JLabel() ;
		this.certificatesPanel.add(this.certificatesPicLabel, BorderLayout.CENTER) ;
		
		this.certificatesPanel.setBounds(0, 0, w, infoHeight) ;
		this.certificatesPicSize = new Dimension(w, infoHeight) ;
		
		this.panel1BottomLayer = new JLayeredPane() ;
		this.panel1BottomLayer.setPreferredSize(new Dimension(w, infoHeight)) ;
		JPanel blankPanel0 = new JPanel() ;
		blankPanel0.setBackground(Color.WHITE) ;
		blankPanel0.setBounds(0, 0, w, infoHeight) ;
		
		// All three children share the same bounds; setPanel1BottomSelectedComponent uses
		// moveToFront to pick the visible one.
		this.panel1BottomLayer.add(blankPanel0, 0) ;
		this.panel1BottomLayer.add(this.enterInfoPanel, 1) ;
		this.panel1BottomLayer.add(this.certificatesPanel, 2) ;
		
		this.panel1.add(this.panel1BottomLayer, enterInfoPanelCons) ;
		
		Color titleColor = Color.decode("#F6F6F6") ;
		int lWidth = fontSize * 5 ;
		int lx = marginLeft ;
		int ly = marginTopBottom ;
		int lw = lWidth ;
		int lh = avgHeight ;
		this.enterPlateLabel = new JLabel() ;
		String plateLabelText ;
		Font enterPlateLabelFont = textFont ;
		Font enterPlateTextFont ;
		// For card reads the title and text font follow the media number prefix: "WX_" and "AL_"
		// numbers use a 10/768 scaled text font and others 12/768, which is 10 px and 12 px at
		// root height 768.
		if (isReadCard())
		{
			String mediaNumber = this.passSession.getReadPassportNumberEvent().getDetectedPassEvent().getMediaNumber() ;
			int fontRatio ;
			if (mediaNumber.startsWith("WX_"))
			{
				plateLabelText = "微信名片:" ;
				fontRatio = 10 ;
			}
			else if (mediaNumber.startsWith("AL_"))
			{
				plateLabelText = "支付宝名片:" ;
				fontRatio = 10 ;
				int alFontSize = (int) Math.round((((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 14.0) / 768.0))) ;
				enterPlateLabelFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, alFontSize) ;
			}
			else
			{
				plateLabelText = "通行卡号:" ;
				fontRatio = 12 ;
			}
			
			int textFontSize = (int) Math.round(((this.confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * fontRatio / 768.0))) ;
			enterPlateTextFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, textFontSize) ;
		}
		else
		{
			plateLabelText = "入场车牌:" ;
			enterPlateTextFont = textFont ;
		}
		this.enterPlateLabel.setText(plateLabelText) ;
		this.enterPlateLabel.setForeground(titleColor) ;
		this.enterPlateLabel.setFont(enterPlateLabelFont) ;
		this.enterInfoPanel.add(this.enterPlateLabel, new XYConstraints(lx, ly, lw, lh)) ;
		
		this.enterPlateLabelText = new JLabel() ;
		this.enterPlateLabelText.setForeground(Color.WHITE) ;
		this.enterPlateLabelText.setFont(enterPlateTextFont) ;
		lx += lw ;
		lw = enterInfoPanelCons.getWidth() - lx - marginLeft ;
		this.enterInfoPanel.add(this.enterPlateLabelText, new XYConstraints(lx, ly, lw, lh)) ;
		
		lx = marginLeft ;
		ly += avgHeight ;
		lw = lWidth ;
		this.enterChannelLabel = new JLabel() ;
		this.enterChannelLabel.setText("入场通道:") ;
		this.enterChannelLabel.setForeground(titleColor) ;
		this.enterChannelLabel.setFont(textFont) ;
		this.enterInfoPanel.add(this.enterChannelLabel, new XYConstraints(lx, ly, lw, lh)) ;
		
		this.enterChannelLabelText = new JLabel() ;
		this.enterChannelLabelText.setForeground(Color.WHITE) ;
		this.enterChannelLabelText.setFont(textFont) ;
		lx += lw ;
		lw = enterInfoPanelCons.getWidth() - lx - marginLeft ;
		this.enterInfoPanel.add(this.enterChannelLabelText, new XYConstraints(lx, ly, lw, lh)) ;
		
		lx = marginLeft ;
		ly += avgHeight ;
		lw = lWidth ;
		this.enterTimeLabel = new JLabel() ;
		this.enterTimeLabel.setText("入场时间:") ;
		this.enterTimeLabel.setForeground(titleColor) ;
		this.enterTimeLabel.setFont(textFont) ;
		this.enterInfoPanel.add(this.enterTimeLabel, new XYConstraints(lx, ly, lw, lh)) ;
		
		this.enterTimeLabelText = new JLabel() ;
		this.enterTimeLabelText.setForeground(Color.WHITE) ;
		this.enterTimeLabelText.setFont(textFont2) ;
		lx += lw ;
		lw = enterInfoPanelCons.getWidth() - lx - marginLeft ;
		this.enterInfoPanel.add(this.enterTimeLabelText, new XYConstraints(lx, ly, lw, lh)) ;
		
		x = 0 ;
		y = 0 ;
		int h = size.height - infoHeight ;
		// 入口图片面板
		this.enterPicPanel = new JPanel() ;
		this.enterPicPanel.setBorder(BorderFactory.createMatteBorder(0, 0, borderWith, 0, Color.decode("#ECF0F5"))) ;
		this.enterPicPanel.setBackground(Color.WHITE) ;
		this.enterPicPanel.setLayout(new BorderLayout()) ;
		// 入口图片面板中间图片label
		this.enterPicLabel = new JLabel() ;
		this.enterPicPanel.add(enterPicLabel, BorderLayout.CENTER) ;
		XYConstraints enterPicLabelCons = new XYConstraints(x, y, w, h) ;
		// 入口图片尺寸
		this.enterPicSize = new Dimension(w, h - borderWith) ;
		this.enterPicPanel.setBounds(0, 0, w, h) ;
		
		// 入口图片选择面板
		this.enterPicSelectPanel = new JPanel() ;
		this.enterPicSelectPanel.setLayout(new XYLayout()) ;
		this.enterPicSelectScrPane = new JScrollPane(this.enterPicSelectPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) ;
		this.enterPicSelectScrPane.getVerticalScrollBar().setUnitIncrement(40) ;
		this.enterPicSelectScrPane.setBackground(this.enterPicSelectPanel.getBackground()) ;
		this.enterPicSelectScrPane.setBorder(BorderFactory.createMatteBorder(0, 0, borderWith, 0, Color.decode("#ECF0F5"))) ;
		this.enterPicSelectScrPane.setBounds(0, 0, w, h) ;
		
		// 入口信息图片层
		this.panel1TopLayer = new JLayeredPane() ;
		this.panel1TopLayer.setPreferredSize(new Dimension(w, h)) ;
		
		blankPanel0 = new JPanel() ;
		blankPanel0.setBackground(Color.WHITE) ;
		blankPanel0.setBounds(0, 0, w, h) ;
		
		this.panel1TopLayer.add(blankPanel0, 0) ;
		this.panel1TopLayer.add(this.enterPicPanel, 1) ;
		this.panel1TopLayer.add(this.enterPicSelectScrPane, 2) ;
		
		this.panel1.add(this.panel1TopLayer, enterPicLabelCons) ;
		
		// When a non-exit capture exists it takes the bottom area from the start; otherwise the
		// entry text is shown.
		if (hasOtherPic())
		{
			showOtherPic() ;
		}
		else
		{
			setPanel1BottomSelectedComponent(this.enterInfoPanel) ;
		}
		
		setPanel1TopSelectedComponent(this.enterPicPanel) ;
	}

	/**
	 * Switching away from the candidate grid empties it and resets its preferred size, so an old
	 * grid never reappears. Workers checking panel1TopSelectP then stop.
	 */
	private void setPanel1TopSelectedComponent(Component c)
	{
		if (this.panel1TopSelectP != c)
		{
			if (this.panel1TopSelectP == this.enterPicSelectScrPane)
			{
				// 清空图片选择面板
				this.enterPicSelectPanel.removeAll() ;
				this.enterPicSelectPanel.setPreferredSize(new Dimension(this.enterPicSize.width, this.enterPicSize.height)) ;
				this.enterPicSelectPanel.updateUI() ;
			}
			this.panel1TopLayer.moveToFront(c) ;
			this.panel1TopSelectP = c ;
		}
	}

	private void setPanel1BottomSelectedComponent(Component c)
	{
		// Brings the given child to the front only when the selection changes; moveToFront is not
		// repeated for the current one.
		if (this.panel1BottomSelectP != c)
		{
			this.panel1BottomLayer.moveToFront(c) ;
			this.panel1BottomSelectP = c ;
		}
	}

	/**
	 * Returns the skin's no-picture image scaled to picSize, or unscaled when picSize is null.
	 * Returns null when the skin has no such image.
	 */
	private Image getNoPicImage0(Dimension picSize)
	{
		Image image = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic2") ;
		if (image != null)
		{
			if (picSize == null)
			{
				return image ;
			}
			else
			{
				return SwingUtil.resizeImage(image, picSize.width, picSize.height) ;
			}
		}
		return null ;
	}

	private ImageIcon getNoPicImage(Dimension picSize)
	{
		Image image = getNoPicImage0(picSize) ;
		if (image != null)
		{
			return new ImageIcon(image) ;
		}
		return null ;
	}

	/**
	 * With a non-exit capture present, that picture replaces the entry text entirely. Otherwise
	 * the labels come from the entry record, except that card reads show the media number; missing
	 * values leave a label empty.
	 */
	private void setEnterInfo()
	{
		if (this.hasOtherPic())
		{
			showOtherPic() ;
		}
		else
		{
			CarparkPresenceRecord record = getEnterRecord() ;
			String enterPlate = null ;
			String channelName = null ;
			String enterTime = null ;
			if (record != null)
			{
				enterPlate = record.getEnter_plate() ;
				channelName = record.getEnter_channel_name() ;
				if (record.getEnter_time() != null)
				{
					enterTime = new SimpleDateFormat("MM月dd日 HH:mm:ss").format(record.getEnter_time()) ;
				}
			}
			if (isReadCard())
			{
				this.enterPlateLabelText.setText(passSession.getReadPassportNumberEvent().getDetectedPassEvent().getMediaNumber()) ;
			}
			else
			{
				this.enterPlateLabelText.setText(enterPlate) ;
			}
			
			this.enterChannelLabelText.setText(channelName) ;
			this.enterTimeLabelText.setText(enterTime) ;
			this.setPanel1BottomSelectedComponent(this.enterInfoPanel) ;
		}
	}

	/**设置当前卡类型及停车时长、提示信息*/
	private void setPassportInfo() {
		// Fills the passport type, car type and parking time, then builds the two free info lines
		// and their HTML tooltips from exception codes, card state, occupancy, owner, area
		// breakdown and monthly free time.
		try {
			if( passSession.getPassportType()!=null ){
				passportTypeText.setText(passSession.getPassportType().getPassport_type_name());
			}else{
				passportTypeText.setText("");
			}

			setCarTypeInfo(); //设置车辆类型信息

			//------------------------------------------------------
			//停车时长标签
			ApplicationService appService=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			CarparkPresenceRecord enterRecord=getEnterRecord();
			Date passTime=(Date) passSession.getAttribute("passTime");
			Integer parkTimeLenSec=null;
			if( enterRecord!=null && enterRecord.getEnter_time()!=null ){
				 // Parking length example: passTime 10:30:00 and entry 09:00:00 differ by
				 // 5,400,000 ms, which is 5400 s, formatted by getTimeLenSecDes.
				 parkTimeLenSec=(int)TimeUnit.MILLISECONDS.toSeconds(passTime.getTime()-enterRecord.getEnter_time().getTime());
			}
			if( parkTimeLenSec!=null ){
				parkTimeText.setText(appService.getTimeLenSecDes(parkTimeLenSec));
			}else{
				parkTimeText.setText(null);
			}
			//------------------------------------------------------
			//第一行是期限、余额、车位等
			//第二行是车主名等
			String plate=passSession.getPassPlate();
			if( plate==null){
				plate="";
			}
			Color foreground=Color.decode("#FFD8E2"); //淡粉色
			infoLabel2.setForeground(foreground);
			if( plate.startsWith("请输入车牌")){
				infoLabel1.setText(null);
				infoLabel2.setText("请输入放行车牌!");
				infoLabel1.setToolTipText(null);
				infoLabel2.setToolTipText(null);
			}else{
				// The allowed, confirm and forbid exception lists are merged, so a code counts
				// whichever list carries it.
				Set<Integer> exceptionSet=new HashSet<>();
				if(passSession.getAllowPassExcetpions()!=null) {
					exceptionSet.addAll(passSession.getAllowPassExcetpions());
				}
				if(passSession.getConfirmPassExceptions()!=null) {
					exceptionSet.addAll(passSession.getConfirmPassExceptions());
				}
				if(passSession.getForbidPassExceptions()!=null) {
					exceptionSet.addAll(passSession.getForbidPassExceptions());
				}
				String text1=null;  //第一行
				String totip1=null; //第一行悬停界面
				String text2=null; //第二行
				String totip2=null; //第二行悬停界面
				// Line-two notes are joined with the list separator in a fixed order: not entered,
				// then the three exception codes below, then the previous exit.
				if(enterRecord==null) {
					text2="车未入场";
				}
				if( exceptionSet.contains(1) ) { //禁止离场
					if(text2!=null && text2.length()>0) { //前缀
						text2+="、禁止离场";
					}else {
						text2="禁止离场";
					}
				}
				if( exceptionSet.contains(6)) {  //黑名单车
					if(text2!=null && text2.length()>0) {
						text2+="、黑名单车";
					}else {
						text2="黑名单车";
					}
				}
				if( exceptionSet.contains(100)  ) { //没有车行权限
					String msg=(String)passSession.getAttribute("PASS_EXCEPTION_NO_PERMISSSION100_MSG");
					if(msg!=null && msg.length()>0) {
						if(text2!=null && text2.length()>0) {
							text2+="、"+msg;
						}else {
							text2=msg;
						}
					}
				}
				if( exceptionSet.contains(9) ) { //无入口比对记录
					CarparkPassRecord lastEntryRecord=(CarparkPassRecord)passSession.getAttribute("NO_ENTRY_MARCH_RECORD");
					if( lastEntryRecord!=null && lastEntryRecord.getExit_time()!=null ) { //最近一次比对记录
						if(text2!=null && text2.length()>0) {
							text2+="、";
						}
						// Previous-paid example: already_paid 5, cash 3.5 and deduct 0 give 8.50,
						// shown as "8.50"; a total of 8.00 is shown as "8". Only positive parts
						// are added.
						String timeStr=(new SimpleDateFormat("M月d H:m")).format(lastEntryRecord.getExit_time());
						text2=(text2==null ? "" : text2)+"已在"+timeStr+"离场";
						BigDecimal lastPaid=Constants.MONEY_ZERO; //已付过钱总额
						if( lastEntryRecord.getAlready_paid()!=null && lastEntryRecord.getAlready_paid().doubleValue()>0 ) {
							lastPaid=lastPaid.add(lastEntryRecord.getAlready_paid());
						}
						if( lastEntryRecord.getCash_pay()!=null && lastEntryRecord.getCash_pay().doubleValue()>0 ) {
							lastPaid=lastPaid.add(lastEntryRecord.getCash_pay());
						}
						if( lastEntryRecord.getDeduct_money()!=null && lastEntryRecord.getDeduct_money().doubleValue()>0 ) {
							lastPaid=lastPaid.add(lastEntryRecord.getDeduct_money());
						}
						lastPaid=lastPaid.setScale(2, BigDecimal.ROUND_HALF_UP);
						if( lastPaid.doubleValue()>0 ) {
							String m;
							if(lastPaid.intValue()==lastPaid.doubleValue()) {
								m=String.valueOf(lastPaid.intValue());
							}else {
								m=lastPaid.toString();
							}
							text2+=("已付"+m+"元");
						}
					}
				}
				// Only one line-one case applies, checked in this order: card not yet started,
				// card stopped, period card deadline, stored-value balance.
				CarparkPassportType bindPassType=passSession.getDatabasePassportType();  //绑定的卡
				if( exceptionSet.contains(7) ){
					if(bindPassType!=null ) {  //绑定车卡未启用
						text1=bindPassType.getPassport_type_name()+" 未启用!";
						if(passSession.getPassport()!=null && passSession.getPassport().getStart_date()!=null) {
							String startText="启用日期:"+(new SimpleDateFormat("yyyy-MM-dd")).format(passSession.getPassport().getStart_date());
							// A start or stop date goes to line two only while line two is empty;
							// otherwise it becomes line one's tooltip.
							if(text2==null) {
								text2=startText;
							}else {
								totip1=startText;
							}
						}
					}
				}else if( exceptionSet.contains(8) ){
					if(bindPassType!=null  ) {  //绑定车卡被停用
						text1=bindPassType.getPassport_type_name()+" 已停用!";
						if(passSession.getPassport()!=null && passSession.getPassport().getStop_date()!=null) {
							String stopText="停用日期:"+(new SimpleDateFormat("yyyy-MM-dd")).format(passSession.getPassport().getStop_date());
							if(text2==null) {
								text2=stopText;
							}else {
								totip1=stopText;
							}
						}
					}
				}else if( passSession.getPassportType()!=null && passSession.getPassportType().getPass_type().intValue()==2 ) {  //周期卡，期限（过期或是否在期限）
					if(passSession.getPassport().getDeadline()!=null) {
						text1="期限："+(new SimpleDateFormat("yyyy-MM-dd")).format(passSession.getPassport().getDeadline());
						if( exceptionSet.contains(4) ) { //过期
							text1+=" 已过期";
						}
					}
				}else if( passSession.getPassportType()!=null && passSession.getPassportType().getPass_type().intValue()==1 ) { //储值卡，余额
					if(passSession.getPassport().getBalance()!=null) {
						Locale localeCN=Locale.CHINA;
						// The balance is formatted as currency for Locale.CHINA. Positive cash in
						// pass_cost means the balance did not cover the charge.
						NumberFormat currencyFormat=NumberFormat.getCurrencyInstance(localeCN);
						text1="余额："+currencyFormat.format(passSession.getPassport().getBalance());
						Cost cost=(Cost)passSession.getAttribute("pass_cost");
						if( cost!=null && cost.getCash().doubleValue()>0 ) { //余额不足出现现金
							text1+=" 不足扣费";
						}
					}
				}
				// Free lines may take temporary-space occupation when the exit area has area_level
				// 1 and the session has a takeChargeRecord. The cost's own charge minutes win when
				// positive; otherwise minutes from that record's entry to passTime are used.
				if( (text1==null || text2==null) ) {
					CarparkArea exitArea=(CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
					if( exitArea!=null && exitArea.getArea_level().intValue()==1 ) {
						CarparkPresenceRecord takeChargeRecord=(CarparkPresenceRecord)passSession.getAttribute("takeChargeRecord");
						if( takeChargeRecord!=null && takeChargeRecord.getEnter_time()!=null ) {
							Cost cost=(Cost)passSession.getAttribute("pass_cost");
							int chargeMinutes;
							if( cost.getChargeTimeMinutes()>0 ) {
								chargeMinutes=cost.getChargeTimeMinutes();
							}else {
								chargeMinutes=ServiceUtil.getMins(takeChargeRecord.getEnter_time(), passTime);
							}
							//-----------------------------------
							if( text1==null && text2==null ) {
								text1="占用临停车位:"+appService.getTimeLenDes(chargeMinutes);
								totip1="当车牌:"+takeChargeRecord.getEnter_plate()+"入场时开始占用临停车位!并且开始计临停费。";
								text2="计费开始时间:"+(new SimpleDateFormat("MM月dd日 HH:mm:ss")).format(takeChargeRecord.getEnter_time());
								totip2="该时间为"+takeChargeRecord.getEnter_plate()+"入场时间，开始占用临停车位时间";
							}else {
								String occupyText="占用临停车位:"+appService.getTimeLenDes(chargeMinutes);
								String occupyTip="当车牌:"+takeChargeRecord.getEnter_plate()+"入场时开始占用临停车位!"
										+ "<br>并且开始计临停费。"
										+ "计费开始时间:"+(new SimpleDateFormat("MM月dd日 HH:mm:ss")).format(takeChargeRecord.getEnter_time());
								if( text1==null ) {
									text1=occupyText;
									totip1=occupyTip;
								}else if( text2==null ) {
									text2=occupyText;
									totip2=occupyTip;
								}
							}
						}
					}
				}
				// When the entry record shows another passport type occupying a space until an end
				// time, line two describes that span and its tooltip lists the plate, start, end
				// and length. The masked owner name then fills line one, or line two in white, if
				// still empty.
				if( (text1==null || text2==null) && passSession.getCarOwner()!=null ) {
					//显示车位占用
					if( enterRecord!=null && enterRecord.getOccupy_plate()!=null && enterRecord.getOccupy_plate().length()>0
							&& enterRecord.getOccupy_passport_type_no()!=null && enterRecord.getOccupy_passport_type_no().length()>0
							&& !enterRecord.getOccupy_passport_type_no().equals(passSession.getPassportType().getPassport_type_no())
							&& enterRecord.getOccupy_end_time()!=null) {
						CarparkPassportType passportType=(CarparkPassportType)ServiceUtil.getServiceContext().getDBConfigCache()
								.getPassportTypeMap().get(enterRecord.getOccupy_passport_type_no());
						if( passportType!=null ) {
							// Occupation example: entered 08:00 and occupy_end 10:15 give 8100
							// seconds for getTimeLenSecDes.
							int tp=(int)TimeUnit.MILLISECONDS.toSeconds(enterRecord.getOccupy_end_time().getTime()-enterRecord.getEnter_time().getTime());
							String dsc=appService.getTimeLenSecDes(tp);
							if( passportType.getPass_type().intValue()==0 ) {
								text2="占用临停车位: "+dsc;
							}else {
								text2=passportType.getPassport_type_name()+": "+dsc;
							}
							totip2="";
							if( !enterRecord.getOccupy_plate().equals(passSession.getPassPlate()) ) { //不同车牌
								totip2+="本车入场时已占用车位车牌: "+enterRecord.getOccupy_plate()+"<br>";
							}
							totip2+=(
									(passportType.getPass_type().intValue()==0)?"本车占用临停车位开始: ":("本车为"+passportType.getPassport_type_name()+"开始：")
									)
									+(new SimpleDateFormat("yy年MM月dd日 HH:mm")).format(enterRecord.getEnter_time())+"<br>";
							totip2+=(
									(passportType.getPass_type().intValue()==0)?"本车占用临停车位结束: ":("本车为"+passportType.getPassport_type_name()+"结束：")
									)
									+(new SimpleDateFormat("yy年MM月dd日 HH:mm")).format(enterRecord.getOccupy_end_time().getTime())+"<br>";
							totip2+=(
									(passportType.getPass_type().intValue()==0)?"本车占用临停车位时长: ":("本车为"+passportType.getPassport_type_name()+"时长：")
									)
									+dsc;
						}
					}
					//
					if( text2==null ){
						String ownerName=passSession.getCarOwner().getCar_owner_name();
						ownerName=ServiceUtil.getServiceContext().getHideSensitiveInfo().getGuiSensitiveValue("car_owner_name", ownerName);
						if( text1==null ) {
							text1="车主："+ownerName;
						}else if( text2==null ) {
							text2="车主："+ownerName;
							infoLabel2.setForeground(Color.WHITE); //车主用白色
						}
					}
				}
				//--------------------------------------------------------------------
				infoLabel1.setText(text1);
				if(totip1!=null && totip1.length()>0) {
					infoLabel1.setToolTipText("<html>"+totip1+"</html>");
				}else {
					infoLabel1.setToolTipText(null);
				}

				//--------------------------------------------------------------------
				//停车地点(计费区域分段计时)
				Cost cost=(Cost)passSession.getAttribute("pass_cost");
				// The area breakdown applies only when the charge lists areas and the carpark has
				// more than one area. Line two gets the areas comma-joined, and the tooltip lists
				// them one per line under the charge start. Entries whose parkLen is not an
				// integer are skipped.
				if( cost!=null && cost.getAreaChargeLenList()!=null && !cost.getAreaChargeLenList().isEmpty()
						&& ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size()>1
						) {
					String areaLine1="";
					String areaLine2="";
					for( Map<String, String> m:cost.getAreaChargeLenList() ) {
						String areaName=m.get("areaName");
						try {
							String areaText=areaName+": "+appService.getTimeLenDes(Integer.parseInt(m.get("parkLen")));
							//
							if( areaLine1.length()>0 ) {
								areaLine1+=", ";
							}
							areaLine1+=areaText;
							//
							if( areaLine2.length()>0 ) {
								areaLine2+="<br>";
							}
							areaLine2+=areaText;
						}catch(Exception ex) {
						}
					}
					if( areaLine2.length()>0 ) { //提示
						if( cost.getCharge_start_time()!=null ) {
							areaLine2="计费开始："+(new SimpleDateFormat("yy年MM月dd日 HH:mm:ss")).format(cost.getCharge_start_time())+"<br>"+areaLine2;
						}
						if( totip2==null || totip2.length()==0 ) {
							totip2=areaLine2;
						}else {
							totip2+="<br>"+areaLine2;
						}
					}
					if( areaLine1.length()>0 ){
						if( text2!=null && text2.length()!=0 ){
							text2+=", "+areaLine1;
						}else {
							text2=areaLine1;
						}
					}
				}
				//--------------------------------------------------------------------
				String key_MonthlyFreeDurationInfo="MonthlyFreeDurationInfo";
				// Monthly free-duration info applies only when its plate equals the pass plate.
				// The display text is put in front of line two, and each non-empty ';'-separated
				// tip becomes a tooltip line.
				Map<?,?> infoMap=(Map<?,?>)passSession.getAttribute(key_MonthlyFreeDurationInfo);
				if( infoMap!=null ){
					String monthlyPlate=(String)infoMap.get("monthlyFreeDurationPlateNo");
					if( monthlyPlate!=null && monthlyPlate.length()>0 && monthlyPlate.equals(passSession.getPassPlate()) ){
						String guiDisplayMonthDuration=(String)infoMap.get("guiDisplayMonthDuration");
						String guiTipMonthDuration=(String)infoMap.get("guiTipMonthDuration");
						if( guiDisplayMonthDuration!=null && guiDisplayMonthDuration.length()>0 ){
							if( text2!=null && text2.length()!=0 ){
								text2 = guiDisplayMonthDuration + ", " +text2;
							}else{
								text2 = guiDisplayMonthDuration;
							}
						}
						if( guiTipMonthDuration!=null && guiTipMonthDuration.length()>0 ){
							for( String tip :guiTipMonthDuration.split(";") ){
								if( tip!=null && tip.length()>0 ){
									if( totip2!=null && totip2.length()>0 ){
										totip2+="<br>"+tip;
									}else{
										totip2=tip;
									}
								}
							}
						}
					}
				}
				//--------------------------------------------------------------------
				infoLabel2.setText(text2);
				{
					if(totip2!=null && totip2.length()>0) {
						infoLabel2.setToolTipText("<html>"+totip2+"</html>");
					}else {
						infoLabel2.setToolTipText(null);
					}
				}
			}
		}catch(Exception ex) {
			// Any exception is logged; labels set before it keep their new text.
			GuiLog.getLog().warn("",ex);
		}
	}

	/**
	 * Selects the combo item whose car_type_no matches the session's car type, with
	 * canactionCartype cleared so the change does not start a recharge. A null car type or no
	 * match leaves the selection as it is.
	 */
	private void setCarTypeInfo() {
		try {
			canactionCartype=false; //不可操作以免引发状态污染
			CarparkCarType carType=passSession.getCarType();
			if( carType!=null ){
				int selectIndex=carTypeSelect.getSelectedIndex(); //记录原来选中项序号，用来检查选中项是否切换了
				//下面找到更新后应该选中的项序号
				int count=carTypeSelect.getItemCount();
				int needSelectIndex=selectIndex;
				ComboBoxEntry<CarparkCarType> t;
				for( int i=0; i<count; ++i ){
					t=carTypeSelect.getItemAt(i);
					if( t.getKey().getCar_type_no().equals(carType.getCar_type_no())  ){
						needSelectIndex=i;
						break;
					}
				}
				//
				if( needSelectIndex!=selectIndex ){ //需要切换选中项
					carTypeSelect.setSelectedIndex(needSelectIndex);
				}
			}
		}finally {
			canactionCartype=true; //恢复可用
		}
	}

	/**
	 * Shows the discount either as a read-only label, when listed discounts exist, or as a
	 * selectable combo otherwise. Only the widget in discountPanel changes, and
	 * canactionDiscountpoj blocks recharges while it is updated.
	 */
	private void setDiscountInfo(){
		try {
			this.canactionDiscountpoj=false;
			List<CarparkPassDiscount> enterDicountList=null;
			CarparkPassDiscount selectDiscount=null;
			Cost cost=(Cost)passSession.getAttribute("pass_cost");
			// Discounts are split by id. The entry with a null id is the current selection (the
			// last one wins if several); entries with an id are collected into enterDicountList.
			if(cost!=null){
				List<CarparkPassDiscount> discountList=cost.getDiscountList();
				if(discountList!=null&&!discountList.isEmpty()){
					for(CarparkPassDiscount d:discountList) {
						if(d.getId()==null){
							selectDiscount=d;
						}else{
							if(enterDicountList==null) {
								enterDicountList=new LinkedList<>();
							}
							enterDicountList.add(d);
						}
					}
				}
			}
			ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			String textValue=null;
			StringBuilder textTooltip=new StringBuilder();
			CarparkDiscountProject selectedProject=null;
			Vector<ComboBoxEntry<CarparkDiscountProject>> projectSelectList=null;
			// Label case: the certificate-free selection takes the text, or else the first listed
			// name, with " ..." when more than one applies. Two listed and no certificate
			// selection give size 2, so the first name plus " ...". The tooltip lists each
			// discount that has a method and a value.
			if(enterDicountList!=null&&!enterDicountList.isEmpty()){
				int size=enterDicountList.size();
				if(selectDiscount!=null&&"certificates_free".equals(selectDiscount.getDiscount_project_no())){
					textValue=selectDiscount.getDiscount_project_name();
					textTooltip.append(selectDiscount.getDiscount_project_name());
					if(selectDiscount.getDiscount_method()!=null&&selectDiscount.getDiscount_value()!=null){
						textTooltip.append(':').append(appService.getDiscountValueDes(selectDiscount.getDiscount_method(), selectDiscount.getDiscount_value()));
					}
					size++;
				}else{
					textValue=enterDicountList.get(0).getDiscount_project_name();
				}
				if(size>1&&textValue!=null){
					textValue=textValue+" ...";
				}
				for(CarparkPassDiscount d:enterDicountList) {
					if(d.getDiscount_method()!=null&&d.getDiscount_value()!=null){
						if(textTooltip.length()>0){
							textTooltip.append("<br>");
						}
						textTooltip.append(d.getDiscount_project_name());
						textTooltip.append(':').append(appService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value()));
					}
				}
			}else{
				// Combo case: a synthetic no-discount entry with id -1 and an empty number comes
				// first, then each configured project except method 3 or use type 2. A synthetic
				// certificate-free entry is added when that is the selection. selectedProject
				// matches the selection's number and defaults to no-discount.
				projectSelectList=new Vector<>();
				CarparkDiscountProject p=new CarparkDiscountProject();
				p.setId(-1L);
				p.setDiscount_method(0);
				p.setDiscount_project_name("不打折");
				p.setDiscount_value(0);
				p.setDiscount_project_no("");
				projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(p,p.getDiscount_project_name()));
				selectedProject=p;	
				Map<String,CarparkDiscountProject> dmap=ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
				if(dmap!=null&&!dmap.isEmpty()){
					for(CarparkDiscountProject dp:dmap.values()){
						if(dp.getDiscount_method()==3||dp.getUse_type()==2) continue;
						projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(dp,dp.getDiscount_project_name()));
						if(selectDiscount!=null&&selectDiscount.getDiscount_project_no()!=null&&selectDiscount.getDiscount_project_no().equals(dp.getDiscount_project_no())){
							selectedProject=dp;
						}
					}
				}
				if(selectDiscount!=null&&"certificates_free".equals(selectDiscount.getDiscount_project_no())){
					p=new CarparkDiscountProject();
					p.setId(0L);
					p.setDiscount_method(2);
					p.setDiscount_project_name("证件抓拍免费");
					p.setDiscount_value(100);
					p.setDiscount_project_no("certificates_free");
					p.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					p.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					p.setCreated_time(new Date());
					p.setLast_updated_time(p.getCreated_time());
					projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(p,p.getDiscount_project_name()));
					selectedProject=p;
				}
			}
			boolean showSelectList=false;
			boolean showLabelString=false;
			// Finds which of the two widgets is in discountPanel now, so the panel is rebuilt only
			// when the kind changes.
			int count=this.discountPanel.getComponentCount();
			if(count>0){
				for(int i=0;i<count;i++){
					Component c=this.discountPanel.getComponent(i);
					if(c!=null){
						if(this.discountInfoLabel!=null&&c==this.discountInfoLabel){
							showLabelString=true;
						}
						if(this.dicountPojSelect!=null&&c==this.dicountPojSelect){
							showSelectList=true;
						}
					}
				}
			}
			if(projectSelectList!=null&&selectedProject!=null){
				// An existing combo is refilled. removeAllItems and addItem may fire action
				// events, which the cleared canactionDiscountpoj flag ignores.
				if(this.dicountPojSelect!=null){
					this.dicountPojSelect.removeAllItems();
					for(ComboBoxEntry<CarparkDiscountProject> t:projectSelectList) {
						this.dicountPojSelect.addItem(t);
					}					
					if(projectSelectList!=null&&!projectSelectList.isEmpty()) {
						this.dicountPojSelect.setSelectedIndex(0);
					}
				}else{
					this.dicountPojSelect=new JComboBox<>(projectSelectList);
					this.dicountPojSelect.setActionCommand("selectDiscountPoject"); 
					this.dicountPojSelect.addActionListener(this);	
					int fontSize=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*16d/768);
					Font textFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize);
					this.dicountPojSelect.setFont(textFont);
					this.dicountPojSelect.setBackground(Color.WHITE);
					if(projectSelectList!=null&&!projectSelectList.isEmpty()) {
						this.dicountPojSelect.setSelectedIndex(0);
					}
				}
				int selectIndex=this.dicountPojSelect.getSelectedIndex();
				count=this.dicountPojSelect.getItemCount();
				int needSelectIndex=selectIndex;
				// Matching is by discount_project_no, so the no-discount entry's empty number
				// matches when no project is selected.
				for(int i=0;i<count;i++){
					ComboBoxEntry<CarparkDiscountProject> t=this.dicountPojSelect.getItemAt(i);
					if(t.getKey().getDiscount_project_no().equals(selectedProject.getDiscount_project_no())){
						needSelectIndex=i;
						break;
					}
				}
				if(needSelectIndex!=selectIndex){
					this.dicountPojSelect.setSelectedIndex(needSelectIndex);
				}
				if(!showSelectList){
					this.discountPanel.removeAll();
					// The combo takes 80% of the panel width, like the car type combo; updateUI
					// runs only when it replaced the label.
					this.discountPanel.add(this.dicountPojSelect,new XYConstraints(0, 0, (int)(discountPanelSize.width*0.8), this.discountPanelSize.height));
					if(showLabelString){
						this.discountPanel.updateUI();
					}
				}
				return;
			}
			if(this.discountInfoLabel==null){	
				this.discountInfoLabel=new JLabel();
				int fontSize=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*16d/768);
				Font textFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize);
				this.discountInfoLabel.setFont(textFont);
				this.discountInfoLabel.setForeground(Color.WHITE);
			}
			this.discountInfoLabel.setText(textValue);
			this.discountInfoLabel.setToolTipText(textTooltip.toString());
			if(!showLabelString){
				this.discountPanel.removeAll();
				// The label takes the full panel width; updateUI runs only when it replaced the
				// combo.
				this.discountPanel.add(this.discountInfoLabel,new XYConstraints(0, 0, this.discountPanelSize.width, this.discountPanelSize.height));
				if(showSelectList){
					this.discountPanel.updateUI();
				}
			}		
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}finally{
			this.canactionDiscountpoj=true;
		}		
	}

	/**
	 * Entry record for the exit's own area, looked up in areaPresenceRecordMap by the
	 * PASS_EXIT_AREA area number. Returns null when either attribute is missing, the map is empty,
	 * or the area has no record.
	 */
	private CarparkPresenceRecord getEnterRecord(){
		CarparkArea exitArea=(CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
		@SuppressWarnings("unchecked")
		Map<String,CarparkPresenceRecord> areaPresenceRecordMap=(Map<String,CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
		CarparkPresenceRecord enterRecord=null;
		if(areaPresenceRecordMap!=null&&!areaPresenceRecordMap.isEmpty()&&exitArea!=null){
			enterRecord=areaPresenceRecordMap.get(exitArea.getArea_no());
		}
		return enterRecord;
	}

	private void setCostInfo(){
		try {
			// A missing pass_cost is replaced by a new Cost, so every money label is still
			// written.
			Cost cost=(Cost)passSession.getAttribute("pass_cost");
			if(cost==null) cost=new Cost();
			this.shouldChargeText.setText(cost.getShouldCharged().toString());	
			this.discontFreeText.setText("-"+cost.getDiscountMoney());
			BigDecimal d=cost.getAlready_paid();
			// Already-paid shows as a negative amount. When it is above zero with a pay method,
			// the method's name is appended and the tooltip gets the pay scene and time. For
			// example, 5.00 gives "-5.00" followed by the method name.
			String vd="-"+d.toString();	
			String totip="";
			if(d.doubleValue()>0.0&&cost.getAlready_paid_method()!=null){
				String v1=ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(cost.getAlready_paid_method());
				if(v1!=null&&v1.length()>0){
					vd+=" "+v1;
				}
				if(cost.getAlready_paid_scene()!=null){
					String va=ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(cost.getAlready_paid_scene());
					if(va!=null&&va.length()>0){
						totip+=va;
					}
				}	
				if(cost.getAlready_paid_time()!=null){
					if(totip.length()>0){
						totip+=" ";
					}
					totip+="支付时间:"+new SimpleDateFormat("yy年MM月dd日 HH:mm").format(cost.getAlready_paid_time());
				}
			}
			this.alreadyPayText.setText(vd);
			if(totip.length()==0) totip=null;
			this.alreadyPayText.setToolTipText(totip);
			// A positive deduct_money relabels the last row and shows that amount. Otherwise cash
			// is shown; with arrears the text switches to the smaller font, so cash 12.50 and
			// arrears 3.00 read "12.50" and "3".
			if(cost.getDeduct_money().doubleValue()>0.0){
				this.actualChargeLabel.setText("扣费金额:");
				this.actualChargeText.setText(cost.getDeduct_money().toString());
			}else{
				this.actualChargeLabel.setText("实收金额:");
				if(cost.getArrears().doubleValue()>0.0){
					if(fontCash1!=null&&fontCash1!=this.actualChargeText.getFont()){
						this.actualChargeText.setFont(fontCash1);
					}
					this.actualChargeText.setText(getDiplsyMoney(cost.getCash())+",欠费:"+getDiplsyMoney(cost.getArrears()));
				}else{
					if(fontCash!=null&&fontCash!=this.actualChargeText.getFont()){
						this.actualChargeText.setFont(fontCash);
					}
					this.actualChargeText.setText(cost.getCash().toString());
				}
			}
			// Period free example: free 5.00 and received 20.50 give "-5" and "20.50". The tooltip
			// adds a new-period block only when the next period starts at a different time and has
			// a positive accumulated amount.
			if(cost.getPeriod_multi_start()!=null){
				BigDecimal v=cost.getPeriod_multi_free();
				String x="-";
				if( v.doubleValue()==v.intValue()){
					x+=v.intValue();
				}else{
					x+=v;
				}
				x+=" 已收:";
				v=cost.getPeriod_multi_received();
				if( v.doubleValue()==v.intValue()){
					x+=v.intValue();
				}else{
					x+=v;
				}
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
				StringBuilder toolTipBuilder=new StringBuilder(64);
				toolTipBuilder.append("<html>");
				toolTipBuilder.append("周期开始:").append(df.format(cost.getPeriod_multi_start()));
				toolTipBuilder.append("<br>").append("周期已收:").append(cost.getPeriod_multi_received());
				if(cost.getNext_period_multi_start()!=null&&cost.getNext_period_multi_start().getTime()!=cost.getPeriod_multi_start().getTime()&&cost.getNext_period_multi_cur()!=null&&cost.getNext_period_multi_cur().doubleValue()>0.0){
					toolTipBuilder.append("<br>").append("本次停车跨周期");
					toolTipBuilder.append("<br>").append("新周期开始:").append(df.format(cost.getNext_period_multi_start()));
					toolTipBuilder.append("<br>").append("本次缴费后新周期累计").append(cost.getNext_period_multi_cur());
				}
				toolTipBuilder.append("</html>");
				this.periodFreeText.setText(x);
				this.periodFreeText.setToolTipText(toolTipBuilder.toString());
			}else{
				// Without period data, the charge detail's guiMutiTip is shown with its optional
				// tooltip; when absent the row reads "-0.00".
				String guiMutiTip=null;
				if(cost.getChargeDetail()!=null){
					guiMutiTip=(String)cost.getChargeDetail().get("guiMutiTip");
					if(guiMutiTip!=null&&guiMutiTip.length()>0){
						this.periodFreeText.setText(guiMutiTip);
						String guiMutiToolTip=(String)cost.getChargeDetail().get("guiMutiToolTip");
						if(guiMutiToolTip!=null&&guiMutiToolTip.length()>0){
							this.periodFreeText.setToolTipText("<html>"+guiMutiToolTip+"</html>");
						}else{
							this.periodFreeText.setToolTipText(null);
						}
					}	
				}
				if(guiMutiTip==null||guiMutiTip.length()==0){
					this.periodFreeText.setText("-0.00");
					this.periodFreeText.setToolTipText(null);
				}
			}
			// Positive cash hides the similar-plate menu.
			if(cost!=null&&cost.getCash().doubleValue()>0.0&&this.selectplatePopupMenu!=null&&this.selectplatePopupMenu.isVisible()){
				this.selectplatePopupMenu.setVisible(false);
			}
			if(cost.getActualCharge().doubleValue()>0.0&&plateTextPanel!=null&&plateTextPanel.getTextField().isFocusOwner()){
				final String plateT=plateTextPanel.getPlate();
				// Not scheduled after onRemove. The callback checks removed again because the
				// panel may be removed during the two-second wait.
				if(!removed){
					// after 2 seconds, move focus to the OK button if the plate is still unchanged and focused
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(new Object() ,plateT, new TimeoutObjectPool.TimeoutCallback() {				
						public void onTimeout(Object key, Object value) throws Exception {
							SwingUtilities.invokeLater(new Runnable(){
								@SuppressWarnings("synthetic-access")
								@Override
								public void run() {	
									if(!removed){
										String plateT1=plateTextPanel.getPlate();
										if(plateT1!=null&&plateT1.length()>0&&plateT1.equals(plateT)&&plateTextPanel.getTextField().isFocusOwner()){
											okButton.requestFocus();
										}
									}									
								}								
							});
						}
					}, 2L, TimeUnit.SECONDS);
				}
			}
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}

	/**
	 * Whole amounts drop their decimals: 15.00 gives "15" and 15.50 gives "15.50". Null is treated
	 * as Constants.MONEY_ZERO.
	 */
	private String getDiplsyMoney(BigDecimal d){
		if(d==null) d=Constants.MONEY_ZERO;
		String m;
		if(d.intValue()==d.doubleValue()){
			m=String.valueOf(d.intValue());
		}else{
			m=d.toString();
		}
		return m;
	}

	/**
	 * One tile of the candidate grid: a flat button showing a passport number, later replaced by
	 * its picture. It also carries the number to query the presence record with and the plate to
	 * reload the session with. selected marks the tile the session currently uses.
	 */
	private class SelectPicPnaelx extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private JButton button=new JButton();
		private String querypassportNumber;//用于查询在场记录的号
		private String reloadPlate;//选中后重新加载用的车牌
		private boolean selected;
		SelectPicPnaelx(String passportNumber,Font font,String reloadPalte0)
		{
			this.setBackground(Color.decode("#ECF0F5"));
			button.setText(passportNumber);
			button.setFont(font);
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setRolloverEnabled(false);
			this.setLayout(new BorderLayout());
			add(button,BorderLayout.CENTER);
			this.querypassportNumber=passportNumber;
			this.reloadPlate=reloadPalte0;
		}
	}

	/**
	 * Dispatches button, combo and menu commands. While this panel is selected, commands act on
	 * the session; otherwise only the two combos are moved back to what the session holds.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String cmd=e.getActionCommand();
		if(confirmDialog.isSelectedPanel(this))
		{
			if(cmd==null)return;
			if(cmd.equals("plate_left"))
			{
				plateTextPanel.popDialog(true);
			}else if(cmd.equals("plate_right"))
			{
				plateTextPanel.popDialog(false);
			}else if(cmd.equals("cancelpass"))
			{
				doCancel();
			}else if(cmd.equals("okpass"))
			{
				doOK();
			}else if(cmd.startsWith("likePlate_"))
			{
				// Suggestion items carry the plate after the prefix: "likePlate_ABC123" sets
				// ABC123 in the field and then tries a reload.
				String plate=cmd.substring("likePlate_".length());
				if(plateTextPanel!=null)
				{
					plateTextPanel.setPlate(plate);
				}
				setPlateResult();
			}else if(cmd.equals("cartypeselect"))
			{
				// Skips events fired by code-driven selection changes.
				if(!canactionCartype)return;
				
				
				@SuppressWarnings("unchecked")
				ComboBoxEntry<CarparkCarType> cb=(ComboBoxEntry<CarparkCarType>)carTypeSelect.getSelectedItem();
				CarparkCarType t=(CarparkCarType)cb.getKey();
				if(t!=null)
				{
					CarparkCarType t1=(CarparkCarType)passSession.getCarType();
					// Recharges only when the car_type_no differs from the session's, so picking
					// the current type again does nothing.
					if(t1==null||!t.getCar_type_no().equals(t1.getCar_type_no()))
					{
						passSession.setCarType(t);
						recharge0(null, "carTypeNo",t.getCar_type_no());
					}
				}
			}else if(cmd.startsWith("selectplate_"))
			{
				// The button's parent is the SelectPicPnaelx tile that holds the numbers used for
				// the reload.
				Component cx=(Component)e.getSource();
				onClickSelectPicPnaelx((SelectPicPnaelx)cx.getParent());
			}
			else if(cmd.equals("selectDiscountPoject"))
			{
				if(!canactionDiscountpoj)return;
				if(dicountPojSelect==null)
				{
					return;
				}
				@SuppressWarnings("unchecked")
				ComboBoxEntry<CarparkDiscountProject> cb0=(ComboBoxEntry<CarparkDiscountProject>)dicountPojSelect.getSelectedItem();
				if(cb0==null)return;
				CarparkDiscountProject p=cb0.getKey();
				CarparkDiscountProject sp=(CarparkDiscountProject)passSession.getAttribute("GUI_SELECT_DISCOUNT");
				boolean needRechrage=false;
				String updateV=null;
				// The no-discount entry (empty number) removes GUI_SELECT_DISCOUNT and recharges
				// with "noDiscount" only if a selection existed. Any other project recharges only
				// when it differs from the stored one, passing its number.
				if("".equals(p.getDiscount_project_no()))
				{
					if(sp!=null)
					{
						needRechrage=true;
						passSession.removeAttribute("GUI_SELECT_DISCOUNT");
						updateV="noDiscount";
					}
				}else
				{
					if(sp==null||!p.getDiscount_project_no().equals(sp.getDiscount_project_no()))
					{
						needRechrage=true;
						passSession.setAttribute("GUI_SELECT_DISCOUNT", p);
						updateV=p.getDiscount_project_no();
					}
				}
				if(needRechrage)
				{
					recharge0(null, "discount",updateV);
				}
			}else if(cmd.equals("capturecet"))
			{
				// Gets or creates the capture window and attaches this panel, so disSelected and
				// onRemove close only their own. The photo is saved in a "cet" folder inside a
				// yyyyMMdd folder under the local picture directory, named from the current millis
				// plus six random characters.
				OpencvFrame defaultInstance=OpencvFrame.getDefaultInstance(true);
				SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
				File dateFile=new File(PathFinder.findLocalPicDir(), df.format(new Date()));
				File xfile=new File(dateFile, "cet");
				if(!xfile.exists())
				{
					xfile.mkdirs();
				}
				//接下来准备拍照
				String fileName="snapshot_"+System.currentTimeMillis()+"_"+RandomStringGenerator.getDefaultInstance().getNewString(6)+".jpg";
				File picFile=new File(xfile, fileName);
				final String savePath=picFile.getAbsolutePath();
				defaultInstance.setAttach(this);
				defaultInstance.setCallback(new CaptureCallback() 
				{
					@Override
					public void onCaptureSuccess(String picPath)
					{
						try
						{
							// The window is hidden first; onCapturecet still runs from the finally
							// block if hiding throws.
							defaultInstance.setVisible(false);
						} finally
						{
							onCapturecet(picPath);
						}
						
					}
					@Override
					public String getPicPath()
					{
						return savePath;
					}
				});
				// An already visible window is only raised and restored from the minimised state.
				if(defaultInstance.isVisible())
				{
					defaultInstance.toFront();
					defaultInstance.setAlwaysOnTop(true);
					defaultInstance.setState(Frame.NORMAL);
				}else
				{
					int width=defaultInstance.getWidth();
					int height=defaultInstance.getHeight();
					// First show: an unsized window gets 700 by 500 scaled to the root, and one at
					// x or y zero is centred on the main frame. At root 1280 by 768 that is 700 by
					// 500 at x = 290 plus the frame's x.
					if(width==0||height==0)
					{
						width=(int)(Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth()*700/1280));
						height=(int)(Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*500/768));
						defaultInstance.setSize(width, height);
					}
					int x=defaultInstance.getX();
					int y=defaultInstance.getY();
					if(x==0||y==0)
					{
						x=(confirmDialog.getCarparkMainFrame().getRootSize().width-width)/2;
						if(x<0)x=0;
						x=x+confirmDialog.getCarparkMainFrame().getX();
						y=(confirmDialog.getCarparkMainFrame().getRootSize().height-height)/2;
						if(y<0)y=0;
						y=y+confirmDialog.getCarparkMainFrame().getY();
						defaultInstance.setLocation(x, y);
					}
					//设置logo图标
					if(defaultInstance.getIconImage()==null)
					{
						Image logo=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
						if(logo!=null)
						{
							defaultInstance.setIconImage(logo);
						}
					}
					defaultInstance.setTitle("证件抓拍");
					defaultInstance.setVisible(true);
					// Raising again after the show is queued on the event thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							defaultInstance.toFront();
							defaultInstance.setAlwaysOnTop(true);
							defaultInstance.setState(Frame.NORMAL);
						}
					});
				}
				
				
			}
		}else
		{
			if(cmd==null)
			{
				return;
			}
			// Not selected: the combo already moved in its model, so it is set back to the
			// session's car type.
			if(cmd.equals("cartypeselect"))
			{
				setCarTypeInfo();
			}else if(cmd.equals("selectDiscountPoject"))
			{
				// The discount combo goes back to the stored GUI selection, or to the
				// empty-numbered no-discount entry when there is none.
				CarparkDiscountProject sp=(CarparkDiscountProject)passSession.getAttribute("GUI_SELECT_DISCOUNT");
				String selectProjecNo;
				if(sp==null)
				{
					selectProjecNo="";
				}else
				{
					selectProjecNo=sp.getDiscount_project_no();
				}
				int selectIndex=dicountPojSelect.getSelectedIndex();
				int count=dicountPojSelect.getItemCount();
				int needSelectIndex=selectIndex;
				for(int i=0;i<count;i++)
				{
					ComboBoxEntry<CarparkDiscountProject> t=dicountPojSelect.getItemAt(i);
					if(selectProjecNo.equals(t.getKey().getDiscount_project_no()))
					{
						needSelectIndex=i;
						break;
					}
				}
				if(needSelectIndex!=selectIndex)
				{
					dicountPojSelect.setSelectedIndex(needSelectIndex);
				}
				return;
			}
		}
	}

	/**
	 * Loads the other-capture picture only the first time, then brings certificatesPanel to the
	 * front.
	 */
	private void showOtherPic()
	{
		if(!curentShowingOtherPic)
		{
			loadOtherPic(certificatesPicLabel, certificatesPicSize);
			curentShowingOtherPic=true;
		}
		setPanel1BottomSelectedComponent(certificatesPanel);
	}

	/**
	 * True when any capture on the read event has a picture use other than 1, the use loadExitPic
	 * shows as the exit capture.
	 */
	private boolean hasOtherPic()
	{
		boolean haPic=false;
		PassSession session=passSession;
		if(session!=null)
		{
			if(session.getReadPassportNumberEvent()!=null)
			{
				//用途不是1的抓拍都视为其它图片
				List<CaptureEvent> list=session.getReadPassportNumberEvent().getCaptures();
				if(list!=null&&!list.isEmpty())
				{
					for(CaptureEvent c:list)
					{
						if(c!=null)
						{
							if(c.getPicture_use()!=1)
							{
								haPic=true;
								break;
							}
						}
					}
				}
			}
		}
		return haPic;
	}

	/**
	 * Shows the first non-exit capture in picLabel. A finished capture with result code 0 loads
	 * now, scaled to picSize1. A pending one shows a loading text, and its listener later sets the
	 * picture, or the placeholder on failure, cancel or timeout, on the event thread.
	 */
	private void loadOtherPic(final JLabel picLabel,final Dimension picSize1)
	{
		if(picLabel==null)
		{
			return;
		}
		Image image=null;
		try
		{
			boolean loadNoPic=true;
			PassSession session=this.passSession;
			if(session.getReadPassportNumberEvent()!=null)
			{
				List<CaptureEvent> list=session.getReadPassportNumberEvent().getCaptures();
				if(list!=null&&!list.isEmpty())
				{
					CaptureEvent ce0=null;
					for(CaptureEvent c:list)
					{
						if(c!=null)
						{
							if(c.getPicture_use()!=1)
							{
								ce0=c;
								break;
							}
						}
					}
					final CaptureEvent ce=ce0;
					if(ce!=null)
					{
						if(ce.getCaptureHandle()!=null)
						{
							if(ce.getCaptureHandle().isDone())
							{
								if(ce.getCaptureHandle().getException()==null)
								{
									Integer code=(Integer)ce.getCaptureHandle().getResult();
									if(code!=null)
									{
										if(code==0)
										{
											BufferedImage cap=loadImage(ce.getImgLocalPath());
											if(cap!=null)
											{
												if(picSize1!=null)
												{
													image=SwingUtil.resizeImage(cap,picSize1.width, picSize1.height);
												}else
												{
													image=cap;
												}
											}
										}
									}
								}
							}else
							{
								// loadNoPic is cleared so the placeholder does not overwrite the
								// loading text while the capture is pending.
								loadNoPic=false;
								//不是已经完成
								setLoading(picLabel,"图片加载中...");
								ce.getCaptureHandle().addCompleteListener(new OperationFuture.CompleteListener<Integer>()
								{
									@Override
									public void operationComplete(OperationFuture<Integer> f)
									{
										Image image=null;
										if(!f.isCancelled())
										{
											if(f.getException()==null)
											{
												Integer code=(Integer)f.getResult();
												if(code!=null)
												{
													if(code==0)
													{
														//加载图片
														BufferedImage cap=loadImage(ce.getImgLocalPath());
														if(cap!=null)
														{
															if(picSize1!=null)
															{
																image=SwingUtil.resizeImage(cap,picSize1.width, picSize1.height);
															}else
															{
																image=cap;
															}
														}
														
													}
												}
											}
										}
										displayPic(image);
									}
									private void displayPic(Image image)
									{
										if(image==null)
										{
											ImageIcon imageicon=getNoPicImage(picSize1);
											if(imageicon!=null)
											{
												image=imageicon.getImage();
											}
										}
										if(image!=null)
										{
											final Image image0=image;
											SwingUtil.invokeLater(new Runnable()
											{
												@Override
												public void run()
												{
													ImageIcon icon=new ImageIcon(image0);
													picLabel.setIcon(icon);
													picLabel.setText(null);
												}
											});
										}
									}
									@Override
									public void waitCompleteTimeout()
									{
										displayPic(null);
									}
								});
							}
						}
					}
				}
			}
			// Any path that produced no image and is not waiting on a capture falls back to the
			// placeholder.
			if(image==null&&loadNoPic)
			{
				ImageIcon imageicon=getNoPicImage(picSize1);
				if(imageicon!=null)
				{
					image=imageicon.getImage();
				}
			}
			if(image!=null)
			{
				ImageIcon icon=new ImageIcon(image);
				picLabel.setIcon(icon);
				picLabel.setText(null);
			}
		}catch(Exception ex)
		{
			GuiLog.getLog().warn("",ex);
		}
	}

	private void onCapturecet(String path)
	{
		Image img;
		// Clearing the flag makes a later showOtherPic reload from the captures, which now include
		// this photo.
		curentShowingOtherPic=false;
		try
		{
			// An unreadable file posts an information event and stops; nothing is recorded in the
			// session.
			img=ImageIO.read(new File(path));
		}catch(Throwable ex)
		{
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "抓拍证件图片失败！", 4));
			return;
		}
		if(certificatesPicSize!=null)
		{
			img=SwingUtil.resizeImage(img, certificatesPicSize.width, certificatesPicSize.height);
		}
		certificatesPicLabel.setText(null);
		certificatesPicLabel.setIcon(new ImageIcon(img));
		setPanel1BottomSelectedComponent(certificatesPanel);
		
		// The session keeps one capture with use 8. The first is created with a future already
		// completed with result 0, so the picture loaders treat it as a success; later photos only
		// update its path and time.
		CaptureEvent certCapture=null;
		List<CaptureEvent> clist=passSession.getReadPassportNumberEvent().getCaptures();
		if(clist!=null&&!clist.isEmpty())
		{
			for(CaptureEvent e:clist)
			{
				if(e.getPicture_use()==8)
				{
					certCapture=e;
					break;
				}
			}
		}
		if(certCapture==null)
		{
			OperationFutureHandler<Integer> captureHandle=ServiceUtil.getServiceContext().createOperationFuture();
			captureHandle.setResult(0);
			certCapture=new CaptureEvent(null, path, 8, 8, captureHandle, System.currentTimeMillis(),passSession.getPassChannel().getChannelNo());
			passSession.getReadPassportNumberEvent().addCaptureEvent(certCapture);
		}else
		{
			certCapture.setImgLocalPath(path);
			certCapture.setCaptureTimeMills(System.currentTimeMillis());
		}
		//按策略给证件抓拍免费减免
		Cost cost=(Cost)passSession.getAttribute("pass_cost");
		// When cash is due and strategy ZHENGJIAN_CAPTURE is empty or "0", a synthetic
		// certificate-free project is stored as the GUI selection and the charge is recalculated.
		// setDiscountInfo then runs after the labels are refreshed.
		if(cost!=null)
		{
			if(cost.getCash().doubleValue()>0)
			{
				String v=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("ZHENGJIAN_CAPTURE");
				if(v==null||v.length()==0)
				{
					v="0";
				}
				if("0".equals(v))
				{
					CarparkDiscountProject p=new CarparkDiscountProject();
					p.setId(0L);
					p.setDiscount_method(2);
					p.setDiscount_project_name("证件抓拍免费");
					p.setDiscount_value(100);
					p.setDiscount_project_no("certificates_free");
					p.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					p.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					p.setCreated_time(new Date());
					p.setLast_updated_time(p.getCreated_time());
					passSession.setAttribute("GUI_SELECT_DISCOUNT",p);
					recharge0(new Runnable()
					{
						@Override
						public void run()
						{
							setDiscountInfo();
						}
						
					}, "discount","certificates_free");
				}
			}
		}
	}

	private void onClickSelectPicPnaelx(final SelectPicPnaelx p)
	{
		// Ignored unless the grid is in front, the tile is not already selected, and the OK button
		// is enabled, meaning no recalculation or reload is running.
		if(panel1TopSelectP!=enterPicSelectScrPane)return;
		if(p.selected)return;
		if(!okButton.isEnabled())return;
		// All inputs are locked until the reload finishes; the finally block below unlocks them.
		plateTextPanel.disable0();
		if(carTypeSelect!=null)
		{
			carTypeSelect.setEnabled(false);
		}
		if(dicountPojSelect!=null)
		{
			dicountPojSelect.setEnabled(false);
		}
		okButton.setEnabled(false);

		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The read event is repointed at the tile: plate and passport number become
					// reloadPlate, and the presence lookup uses the tile's number. GUI_CONFIRM is
					// set only while doStartSession runs.
					passSession.getReadPassportNumberEvent().setPlateNumber(p.reloadPlate);
					passSession.getReadPassportNumberEvent().setPassportMediumType(6);
					passSession.getReadPassportNumberEvent().setPassportNumber(p.reloadPlate);
					passSession.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(p.querypassportNumber);
					passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
					passSession.removeAttribute("GUI_SELECT_DISCOUNT");
					// The GUI discount and the certificate capture are dropped so the restarted
					// session does not carry them over.
					try
					{
						//删除不必要的证件抓拍
						CaptureEvent certCapture=null;
						List<CaptureEvent> clist=passSession.getReadPassportNumberEvent().getCaptures();
						if(clist!=null&&!clist.isEmpty())
						{
							for(CaptureEvent e:clist)
							{
								if(e.getPicture_use()==8)
								{
									certCapture=e;
									break;
								}
							}
						}
						if(certCapture!=null)
						{
							if(clist!=null)
							{
								clist.remove(certCapture);
							}
						}
						
						passSession.getPassChannel().doStartSession(passSession);
					}finally
					{
						passSession.removeAttribute("GUI_CONFIRM");
					}
				}catch(Throwable ex)
				{
					GuiLog.getLog().warn("",ex);
				}finally
				{
					//更新GUI
					SwingUtil.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{

								setExitInfo();
								setEnterInfo();
								setCostInfo();
								setPassportInfo();
								setDiscountInfo();
								// Moves the highlight to the clicked tile. The label setters are
								// called one by one instead of reSetInfo, which could start a new
								// similar-record search and rebuild the tiles.
								int count=enterPicSelectPanel.getComponentCount();
								for(int i=0;i<count;i++)
								{
									Component c=enterPicSelectPanel.getComponent(i);
									if(c!=null)
									{
										if(c instanceof SelectPicPnaelx)
										{
											SelectPicPnaelx pan=(SelectPicPnaelx)c;
											if(pan.selected)
											{
												pan.selected=false;
												pan.setBorder(BorderFactory.createEmptyBorder());
											}
										}
									}
								}
								int borderSize=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*2/768);
								p.setBorder(BorderFactory.createLineBorder(Color.decode("#FC8E22"), borderSize));
								p.selected=true;
								setPanel1TopSelectedComponent(enterPicSelectScrPane);
							}finally
							{
								// Inputs are re-enabled even when a refresh step throws.
								plateTextPanel.enable0();
								if(carTypeSelect!=null)
								{
									carTypeSelect.setEnabled(true);
								}
								if(dicountPojSelect!=null)
								{
									dicountPojSelect.setEnabled(true);
								}
								okButton.setEnabled(true);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Reacts only to a click on the broadcast button, and only while this panel is selected.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if(confirmDialog.isSelectedPanel(this)){
			CarparkMainFrame.RoundPanelButton b=getRoundPanelButton(e);
			if(b!=null){
				String cmd=b.getCmd();
				if("playCharge".equals(cmd)){
					playCharge();
				}
			}
		}
	}

	/**
	 * Both voice calls run on the work thread pool, off the event thread.
	 */
	private void playCharge(){
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			@Override
			public void run() {
				DisplayVoiceService sp=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				sp.playMoney(passSession);
				sp.playMoneyLanHost(passSession);
			}
		});
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * The listener sits on the button's text label, so the source is checked along with its parent
	 * and grandparent to reach the RoundPanelButton.
	 */
	private CarparkMainFrame.RoundPanelButton getRoundPanelButton(MouseEvent e){
		Object source=e.getSource();
		if(source instanceof CarparkMainFrame.RoundPanelButton){
			return (CarparkMainFrame.RoundPanelButton)source;
		}
		else if(source instanceof Component){
			Component component=(Component)source;
			Component parent=component.getParent();
			if(parent!=null){
				if(parent instanceof CarparkMainFrame.RoundPanelButton){
					return (CarparkMainFrame.RoundPanelButton)parent;
				}
				else{
					Component grandParent=parent.getParent();
					if(grandParent!=null){
						if(grandParent instanceof CarparkMainFrame.RoundPanelButton){
							return (CarparkMainFrame.RoundPanelButton)grandParent;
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
	 * Hover colours are switched whether or not the panel is selected.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		CarparkMainFrame.RoundPanelButton b=getRoundPanelButton(e);
		if(b!=null){
			b.onMoveOn();
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		CarparkMainFrame.RoundPanelButton b=getRoundPanelButton(e);
		if(b!=null){
			b.onMoveOut();
		}
	}

	/**
	 * Returns null for a blank path, a missing or non-file path, or an unreadable file. Read
	 * errors are logged with their message, not thrown.
	 */
	private BufferedImage loadImage(String path){
		try{
			if(path==null||path.length()<=0){
				return null;
			}
			File file=new File(path);
			if(!file.exists() || !file.isFile()){
				return null;
			}
			else{
				return ImageIO.read(file);
			}
		}
		catch(Throwable e){
			GuiLog.getLog().warn("加载图片异常! 路径："+path+", 原因:"+e.getMessage());
			return null;
		}
	}

	/**
	 * Composes a big picture with an optional small one; a missing big picture gives null even
	 * when the small one exists.
	 */
	private BufferedImage loadImage(String bigPath,String smallPath,Dimension picSize){
		BufferedImage bigImage=loadImage(bigPath);
		if(bigImage==null){
			return null;
		}
		BufferedImage smallImage=loadImage(smallPath);
		return createImage(bigImage,smallImage,picSize);
	}

	/**
	 * Draws the big picture scaled to picSize and, when given, the small picture in the
	 * bottom-left corner 3 px above the edge. The small picture is capped at 110 by 45, scaled by
	 * root over 1280 by 768 with 10 px off the width, then capped to the big size; a 140 by 50
	 * plate picture at root 1280 by 768 becomes 100 by 45.
	 */
	private BufferedImage createImage(BufferedImage bigImage,BufferedImage smallImage,Dimension picSize){
		if(bigImage==null){
			return null;
		}
		if(picSize==null){
			return bigImage;
		}
		int bigWith=picSize.width;
		int bigHeight=picSize.height;
		try{
			BufferedImage newImage=new BufferedImage(bigWith, bigHeight, bigImage.getType());
			Graphics g=newImage.getGraphics();
			try{
				Image image=bigImage.getScaledInstance(bigWith, bigHeight, BufferedImage.SCALE_SMOOTH);
				g.drawImage(image, 0, 0, null);
				if(smallImage!=null){
					int smallImageWidth=smallImage.getWidth();
					if(smallImageWidth>110){
						smallImageWidth=110;
					}
					int smallImageHegiht=smallImage.getHeight();
					if(smallImageHegiht>45){
						smallImageHegiht=45;
					}
					int smallWidth=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * smallImageWidth/1280.0)-10;
					int smallHeight=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * smallImageHegiht/768.0);
					if(smallWidth>bigWith){
						smallWidth=bigWith;
					}
					if(smallHeight>bigHeight){
						smallHeight=bigHeight;
					}
					Image resized=SwingUtil.resizeImage((Image)smallImage, smallWidth, smallHeight);
					int marginLeft=0;
					int marginBottom=3;
					int x=marginLeft;
					int y=bigHeight-marginBottom-smallHeight;
					if(y<0){
						y=0;
					}
					g.drawImage(resized, x, y, null);
				}
			}
			finally{
				g.dispose();
			}
			return newImage;
		}
		catch(Throwable e){
			try{
				return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
			}
			catch(Throwable ex){
				return bigImage;
			}
		}
	}

	/**
	 * Prefers the plate-recognition picture with its small plate picture. Otherwise it uses the
	 * first use-1 capture, loaded now if finished or through a completion listener if pending.
	 */
	private void loadExitPic(){
		Image image=null;
		try{
			boolean noneExitCaptures=true;
			final PassSession session=passSession;
			if(session.getPlateRecognizedEvent()!=null){
				image=loadImage(session.getPlateRecognizedEvent().getPicPath(),
						session.getPlateRecognizedEvent().getPlateSmallPath(), exitPicSize);
			}
			if(image==null && session.getReadPassportNumberEvent()!=null){
				//离场抓拍
				List<CaptureEvent> list=session.getReadPassportNumberEvent().getCaptures();
				if(list!=null && !list.isEmpty()){
					CaptureEvent the_one=null;
					for(CaptureEvent ce:list){
						if(ce!=null){
							int picture_use=ce.getPicture_use();
							if(picture_use==1){
								the_one=ce;
								break;
							}
						}
					}
					final CaptureEvent chosen=the_one;
					if(chosen != null && chosen.getCaptureHandle()!=null){
						if(chosen.getCaptureHandle().isDone()){
							if(chosen.getCaptureHandle().getException()==null){
								Integer resultCode=(Integer)chosen.getCaptureHandle().getResult();
								if(resultCode!=null && resultCode==0){
									BufferedImage cap=loadImage(chosen.getImgLocalPath());
									if(cap!=null){
										if(exitPicSize!=null){
											image=SwingUtil.resizeImage((Image)cap, exitPicSize.width, exitPicSize.height);
										}
										else{
											image=cap;
										}
									}
								}
							}
						}
						else{
							// noneExitCaptures is cleared so the loading text stays until the
							// listener places the picture.
							noneExitCaptures=false;
							setLoading(exitPicLabel, "抓拍图片中...");
							chosen.getCaptureHandle().addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
								@Override
								public void operationComplete(OperationFuture<Integer> future) {
									Image image=null;
									if(!future.isCancelled() && future.getException()==null){
										 Integer resultCode=(Integer)future.getResult();
										 if(resultCode!=null && resultCode==0){
											 BufferedImage cap=loadImage(chosen.getImgLocalPath());
											 if(cap!=null){
												 if(exitPicSize!=null){
													image=SwingUtil.resizeImage((Image)cap, exitPicSize.width, exitPicSize.height);
												 }
												 else{
													image=cap;
												 }
											 }
										 }
									}
									displayPic(image);
								}

								private void displayPic(Image image){
									if(image==null){
										image=getNoPicImage0(exitPicSize);
									}
									if(image!=null){
										final Image imageCopy=image;
										SwingUtil.invokeLater(new Runnable(){
											@Override
											public void run() {
												ImageIcon icon=new ImageIcon(imageCopy);
												exitPicLabel.setIcon(icon);
												exitPicLabel.setText(null);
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

			if(image==null && noneExitCaptures){
				image=getNoPicImage0(exitPicSize);
			}
			if(image!=null){
				ImageIcon icon=new ImageIcon(image);
				exitPicLabel.setIcon(icon);
				exitPicLabel.setText(null);
			}
		}
		catch(Exception e){
			GuiLog.getLog().warn("",e);
		}
	}

	/**
	 * Shows the skin's loading icon with msg, text after the icon and both centred. Text position
	 * and alignment are set only when they differ.
	 */
	private void setLoading(JLabel imageLabel,String msg){
		int current=imageLabel.getHorizontalTextPosition();
		if(current!=SwingConstants.TRAILING){
			imageLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
		}
		current=imageLabel.getVerticalTextPosition();
		if(current!=SwingConstants.CENTER){
			imageLabel.setVerticalTextPosition(SwingConstants.CENTER);
		}
		current=imageLabel.getHorizontalAlignment();
		if(current!=SwingConstants.CENTER){
			imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}
		Image load=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
		if(load==null){
			imageLabel.setIcon(null);
		}
		else{
			imageLabel.setIcon(new ImageIcon(load));
		}
		imageLabel.setText(msg);
	}

	/**
	 * Resolves the entry record's car and plate pictures: each path is tried as mapped by
	 * getLocalPicPath, then as given. A local car picture is composed at once; otherwise both are
	 * fetched from the entry host asynchronously.
	 */
	private void loadEnterPic(){
		try{
			CarparkPresenceRecord record=getEnterRecord();
			if(record==null){
				enterPicLabel.setIcon(getNoPicImage(enterPicSize));
				enterPicLabel.setText(null);
				return;
			}
			final String enterCarPic=record.getEnter_car_pic();
			final String enterPlatePic=record.getEnter_plate_pic();
			if(enterCarPic==null||enterCarPic.length()==0){
				enterPicLabel.setIcon(getNoPicImage(enterPicSize));
				enterPicLabel.setText(null);
				return;
			}
			
			RecordSaveService saveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			String path=saveService.getLocalPicPath(enterCarPic);
			String localCarPath=null;
			String localPlatePath=null;
			File file=new File(path);
			if(file.exists() && file.isFile()){
				localCarPath=file.getAbsolutePath();
			}
			else{
				file=new File(enterCarPic);
				if(file.exists() && file.isFile()){
					localCarPath=file.getAbsolutePath();
				}
			}
			if(enterPlatePic!=null && enterPlatePic.length()>0){
				path=saveService.getLocalPicPath(enterPlatePic);
				file=new File(path);
				if(file.exists() && file.isFile()){
					localPlatePath=file.getAbsolutePath();
				}
				else{
					file=new File(enterPlatePic);
					if(file.exists() && file.isFile()){
						localPlatePath=file.getAbsolutePath();
					}
				}
			}
			
			if(localCarPath!=null){
				Image image=loadImage(localCarPath,localPlatePath,enterPicSize);
				if(image==null){
					enterPicLabel.setIcon(getNoPicImage(enterPicSize));
					enterPicLabel.setText(null);
				}
				else{
					enterPicLabel.setIcon(new ImageIcon(image));
					enterPicLabel.setText(null);
				}
			}
			else{
				ApplicationService appservice=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				List<String> picPaths=new ArrayList<String>(2);
				picPaths.add(enterCarPic);
				if(enterPlatePic!=null && enterPlatePic.length()>0){
					picPaths.add(enterPlatePic);
				}
				// The plate at request time is kept; results are applied only if the field still
				// holds it, so a late answer for an earlier plate is dropped.
				final String plate=plateTextPanel.getPlate();
				setLoading(enterPicLabel, "正在加载图片...");
				final OperationFuture<Map<String,BufferedImage>> op=appservice.asynLoadRemotePic(record
						.getEnter_host_no(), picPaths.toArray(new String[picPaths.size()]));
				op.addCompleteListener(new OperationFuture.CompleteListener<Map<String,BufferedImage>>(){
					@Override
					public void operationComplete(OperationFuture<Map<String, BufferedImage>> future) {
						if(future.isCancelled()|| future.getException()!=null){
							setNopic();
						}
						else{
							Map<String, BufferedImage> pictures=future.getResult();
							if(pictures==null){
								setNopic();
							}
							else{
								final BufferedImage bigPic=pictures.get(enterCarPic);
								if(bigPic==null){
									setNopic();
								}
								else{
									final BufferedImage smallPic;
									if(enterPlatePic!=null && enterPlatePic.length()>0){
										smallPic=pictures.get(enterPlatePic);
									}
									else{
										smallPic=null;
									}
									SwingUtil.invokeLater(new Runnable(){
										@Override
										public void run() {
											String plate1=plateTextPanel.getPlate();
											if(plate1==null){
												plate1="";
											}
											if(plate1.equals(plate)){
												BufferedImage composed=createImage(bigPic,
														smallPic, enterPicSize);
												if(composed==null){
													enterPicLabel.setIcon(getNoPicImage(enterPicSize));
													enterPicLabel.setText(null);
												}
												else{
													enterPicLabel.setIcon(new ImageIcon(composed));
													enterPicLabel.setText(null);
												}
											}
										}
									});
								}
							}
						}
					}

					@Override
					public void waitCompleteTimeout() {
						setNopic();
					}
					
					private void setNopic(){
						SwingUtil.invokeLater(new Runnable(){
							@Override
							public void run() {
								String plate1=plateTextPanel.getPlate();
								if(plate1==null){
									plate1="";
								}
								if(plate1.equals(plate)){
									enterPicLabel.setIcon(getNoPicImage(enterPicSize));
									enterPicLabel.setText(null);
								}
							}
						});
					}
				});
			}
		}
		catch(Exception e){
			GuiLog.getLog().warn("",e);
			// After a failure the placeholder is shown; an error while showing it is ignored.
			try{
				enterPicLabel.setIcon(getNoPicImage(enterPicSize));
				enterPicLabel.setText(null);
			}
			catch(Exception ex){
			}
		}
	}

	/**
	 * Teardown when the panel leaves the dialog. It marks removed, destroys the plate input,
	 * detaches the two plate buttons, hides the suggestion menu and the capture window this panel
	 * owns, and closes the wait dialog and its ticker.
	 */
	@Override
	public void onRemove() {
		removed=true;
		plateTextPanel.distory0();
		plateTextPanel.getLeftButton().removeActionListener(this);
		plateTextPanel.getRightButton().removeActionListener(this);
		if(selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
			selectplatePopupMenu.setVisible(false);
		}
		OpencvFrame defaultInstance=OpencvFrame.getDefaultInstance(false);
		if(defaultInstance!=null && defaultInstance.getAttach()==this){
			if(defaultInstance.isVisible()){
				defaultInstance.setVisible(false);
			}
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

	/**
	 * Enter takes the same path as the OK button, with the same validation.
	 */
	@Override
	public void onPressEnter() {
		doOK();
	}

	private void doLikeSelect(){
		String text=plateTextPanel.getTextField().getText();
		String normalized=text;
		if(normalized==null){
			normalized="";
		}
		else{
			normalized=normalized.trim();
		}
		normalized=normalized.toUpperCase();
		normalized=normalized.replaceAll("\u3000", "");
		normalized=normalized.replaceAll(" ", "");
		normalized=normalized.replaceAll("I", "1");
		if(!normalized.equals(text)){
			plateTextPanel.getTextField().setText(normalized);
			text=normalized;
		}
		// One character or fewer hides the menu. Two or more queue a similar-plate query, and five
		// or more also try a reload, which setPlateResult accepts only for 6 to 9 characters.
		if(text==null || text.length()<=1){
			if(selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
				selectplatePopupMenu.setVisible(false);
			}
			return;
		}
		plateQueryQueue0.offer(text);
		queryPlateResult0();
		if(text.length()>=5){
			setPlateResult();
		}
	}

	/**
	 * Lets one query run at a time. The worker drains the queue, keeps only the last text, and
	 * asks for up to maxPlateLikeLen similar plates.
	 */
	private void queryPlateResult0(){
		if(!querying0.compareAndSet(false, true)){
			return;
		}
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				RecordSaveService recordSaveService
					 = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				Collection<String> likePlate = null;
				try{
					String lastPlate =null;
					String p;
					while((p = plateQueryQueue0.poll())!=null){
						lastPlate = p;
					}
					if(lastPlate!=null && lastPlate.length()>0){
						likePlate = recordSaveService.getEnterInOrExitPalteList(lastPlate,maxPlateLikeLen);
					}
				}catch(Exception ex){
					GuiLog.getLog().error("", ex);
				}finally{
					final Collection<String> likePlate0 = likePlate;
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							// The flag is cleared on the event thread before the queue is checked,
							// so text offered after the drain starts a new query instead of being
							// lost, and stale results are not shown.
							querying0.set(false);
							if(plateQueryQueue0.peek()!=null){
								queryPlateResult0();
								return;
							}
							if(likePlate0!=null && !likePlate0.isEmpty()){
								// Old items are detached from this listener before removal, then
								// one item per result is added with a "likePlate_" command. The
								// menu opens under the field, and focus goes back to the field.
								final int count = selectplatePopupMenu.getComponentCount();
								for(int i=0;i<count;i++){
									Component c = selectplatePopupMenu.getComponent(i);
									if(c!=null && (c instanceof JMenuItem)){
										((JMenuItem)c).removeActionListener(PassExitConfirmPanel.this);
									}
								}
								selectplatePopupMenu.removeAll();
								selectplatePopupMenu.setVisible(false);
								for(final String s : likePlate0){
									JMenuItem item = new JMenuItem(s);
									item.setPreferredSize(popupMenuItemSize);
									item.setFont(plateLikeFont);
									item.setActionCommand(new StringBuilder("likePlate_").append(s).toString());
									item.addActionListener(PassExitConfirmPanel.this);
									selectplatePopupMenu.add(item);
								}
								if(!selectplatePopupMenu.isVisible()){
									selectplatePopupMenu.show(plateTextPanel.getTextField(),0,plateTextPanel.getHeight()-4);
									plateTextPanel.getTextField().requestFocus();
								}
							}else{
								if(selectplatePopupMenu!=null &&
										selectplatePopupMenu.isVisible()){
									selectplatePopupMenu.setVisible(false);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Only the selected panel reloads, and only for plates of 6 to 9 characters; for example a
	 * 5-character plate is ignored here.
	 */
	private void setPlateResult(){
		if(!confirmDialog.isSelectedPanel(this)){
			return;
		}
		String inputPlate;
		inputPlate = plateTextPanel.getPlate();
		if(inputPlate==null){
			return;
		}
		if(inputPlate.length()<6 || inputPlate.length()>9){
			return;
		}
		reloadSessionByPlate(inputPlate);
	}

	/**
	 * Card sessions and plates equal to the current pass plate are skipped; any other plate is
	 * queued for a reload.
	 */
	private void reloadSessionByPlate(String plate){
		if(plate==null || plate.length()==0){
			return;
		}
		if(isReadCard()){
			return;
		}
		String passPlate = passSession.getPassPlate();
		if(plate.equals(passPlate)){
			return;
		}
		plateReloadQueue1.offer(plate);
		reloadSessionByPlate0();
	}

	/**
	 * Lets one reload run at a time. The OK button stays disabled until the last queued plate is
	 * applied, which also blocks recharge0 and tile clicks meanwhile.
	 */
	private void reloadSessionByPlate0(){
		if(!plateReloading1.compareAndSet(false, true)){
			return;
		}
		okButton.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				try{
					String lastPlate =null;
					String p;
					while((p = plateReloadQueue1.poll())!=null){
						lastPlate = p;
					}
					if(lastPlate==null || lastPlate.length()<=0){
						return;
					}
					String passPlate = passSession.getPassPlate();
					if(lastPlate.equals(passPlate)){
						return;
					}
					// The read event is repointed at the typed plate, with no separate
					// presence-lookup number. The GUI discount and the certificate capture are
					// dropped, and GUI_CONFIRM is set only while doStartSession runs.
					passSession.getReadPassportNumberEvent().setPlateNumber(lastPlate);
					passSession.getReadPassportNumberEvent().setPassportMediumType(6);
					passSession.getReadPassportNumberEvent().setPassportNumber(lastPlate);
					passSession.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(null);

					passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
					passSession.removeAttribute("GUI_SELECT_DISCOUNT");
					try{
						CaptureEvent certCapture = null;
						List<CaptureEvent> clist = passSession.getReadPassportNumberEvent().getCaptures();
						if(clist!=null && !clist.isEmpty()){
							for(CaptureEvent e: clist){
								if(e.getPicture_use()==8){
									certCapture = e;
									break;
								}
							}
						}
						if(certCapture!=null && clist!=null){
							clist.remove(certCapture);
						}
						passSession.getPassChannel().doStartSession(passSession);
					}finally{
						passSession.removeAttribute("GUI_CONFIRM");
					}
				}catch(Throwable ex){
					GuiLog.getLog().error("", ex);
				}finally{
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							// Early returns in the worker still reach this refresh. A newer queued
							// plate starts another reload and keeps OK disabled; otherwise the
							// panel is refreshed and the menu entry takes the new pass plate.
							plateReloading1.set(false);
							if(plateReloadQueue1.peek()!=null){
								reloadSessionByPlate0();
								return;
							}
							okButton.setEnabled(true);
							PassExitConfirmPanel.this.reSetInfo();
							String passPlate = passSession.getPassPlate();
							mainConfirmEvent.setTitleName(passPlate);
							confirmDialog.setSelectMunuName(mainConfirmEvent);
						}
					});
				}
			}
		});
	}

	/**
	 * Queries similar presence records in the exit area with four columns. The result is applied
	 * only if the field still holds the plate, showing the grid for matches and the entry picture
	 * pane otherwise.
	 */
	private void loadSimilarPresenceRecord(final String plate){
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				ApplicationService appService
					 = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				CarparkArea exitArea = (CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
				final List<Map<String,Object>> slit
					 = appService.querySimilarPresenceRecord(new String[]{"passport_number","enter_car_pic","enter_plate_pic","enter_host_no"},
					 		plate,
					 		exitArea.getArea_no(),
					 		2
					  );

				SwingUtil.invokeLater(new Runnable(){
					@Override
					public void run() {
						String inputPlate = plateTextPanel.getPlate();
						if(plate.equals(inputPlate)==false){
							return;
						}
						if(slit==null || slit.isEmpty()){
							setPanel1TopSelectedComponent(enterPicPanel);
						}else{
							setLeftTopButtonSelect(slit, plate);
						}
					}
				});


			}
		});

	}

	/**
	 * Builds the candidate grid: tiles are matches plus one for the typed plate, in two columns
	 * and at least two rows. Three matches give 4 tiles in 2 rows; four give 5 tiles in 3 rows,
	 * and above two rows the width loses 15 px for the vertical scrollbar.
	 */
	private void setLeftTopButtonSelect(final List<Map<String,Object>> slit,final String plate){
		int totoalCount = slit.size()+1;
		int cols = 2;
		int rows = (totoalCount % cols == 0) ? totoalCount / cols : (totoalCount / cols + 1);
		if(rows<2){
			rows = 2;
		}
		enterPicSelectPanel.removeAll();

		int h = enterPicSize.height/2;
		int pwidht = enterPicSize.width;
		if(rows>2){
			pwidht = pwidht - 15;
		}
		enterPicSelectPanel.setPreferredSize(new Dimension(pwidht,h*rows));

		int grap = 1;
		// Tile size example: width 400, half-height 150 and 2 rows give picWidth (400-3)/2 = 198
		// and picHeight (300-3)/2 = 148.
		int picWidth = (pwidht-(cols+1)*grap)/cols;
		int picHeight = ((h*rows-(grap*(rows+1)))/rows);

		int x = grap;
		int y = grap;

		int indx = 0;
		Color selectedPColor = Color.decode("#FC8E22");

		int fontSize = (int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() *13d/768d);
		Font font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize);

		int fontSize0 = (int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 11d/768d);
		Font font0 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize0);

		int borderSize = (int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 2d/768D);
		// The first tile stands for the typed plate with no presence record and starts selected,
		// so clicking it reloads the session with no lookup number override.
		SelectPicPnaelx panel = new SelectPicPnaelx(plate,font0,plate);
		enterPicSelectPanel.add(panel, new XYConstraints(x, y, picWidth, picHeight));
		panel.selected = true;
		panel.setBorder(BorderFactory.createLineBorder(selectedPColor,borderSize));
		panel.button.setText("无场内记录");
		Cursor s = new Cursor(Cursor.HAND_CURSOR);
		panel.button.setActionCommand(new StringBuilder("selectplate_").append(plate).toString());
		panel.button.setCursor(s);
		panel.button.addActionListener(this);

		indx++;
		final Dimension dpicSize = new Dimension(picWidth-2*borderSize, picHeight-2*borderSize);
		for(final Map<String,Object> m : slit){
			if(indx%cols==0){
				x = grap;
				y += picHeight + grap;
			}else{
				x += picWidth + grap;
			}
			String passport_number = (String)m.get("passport_number");
			panel = new SelectPicPnaelx(passport_number,font,plate);
			enterPicSelectPanel.add(panel, new XYConstraints(x, y, picWidth, picHeight));
			enterPicSelectPanel.setBorder(BorderFactory.createEmptyBorder());
			panel.button.setActionCommand(new StringBuilder("selectplate_").append(passport_number).toString());
			panel.button.setCursor(s);
			panel.button.addActionListener(this);
			// Each match row keeps its button under "swingbutton" so the background loader can
			// place the picture on it.
			m.put("swingbutton", panel.button);
			indx++;
		}
		enterPicSelectPanel.updateUI();

		this.setPanel1TopSelectedComponent(this.enterPicSelectScrPane);

		// Loads the tile pictures in two passes, local first and remote afterwards. It stops once
		// the grid leaves the front, and a picture is placed only while the grid shows and the
		// field still holds the plate.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				private void setImage(final JButton swingbutton, final BufferedImage xb){
					if(xb==null || swingbutton==null){
						return;
					}
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							if(panel1TopSelectP!=enterPicSelectScrPane){
								return;
							}
							String inputPlate = plateTextPanel.getPlate();
							if(inputPlate ==null){
								return;
							}
							if(inputPlate.equals(plate) == false){
								return;
							}
							ImageIcon ic = new ImageIcon(xb);
							swingbutton.setText(null);
							swingbutton.setIcon(ic);
						}
					});
				}
				private BufferedImage loadRemoteImage(String picHost,String dbpath,ApplicationService appService,
							CarparkHost serverHost,CarparkHost localHost){
					try{
						return appService.loadPic(picHost, dbpath);
					}catch(Exception ex){
						return null;
					}
				}
				public void run() {
					ApplicationService appService
						 = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					List<Map<String,Object>> remotePicList = null;
					for(Map<String,Object> m : slit){
						if(panel1TopSelectP!=enterPicSelectScrPane){
							return;
						}
						String enter_car_pic = (String)m.get("enter_car_pic");
						String enter_plate_pic = (String)m.get("enter_plate_pic");
						final JButton swingbutton = (JButton)m.get("swingbutton");
						if(enter_car_pic ==null || enter_car_pic.length()<=0){
							continue;
						}
						if(swingbutton == null){
							continue;
						}
						BufferedImage b = appService.loadLocalPic(enter_car_pic);
						if(b!=null){
							BufferedImage b1 = null;
							if(enter_plate_pic!=null && enter_plate_pic.length()>0){
								b1 = appService.loadLocalPic(enter_plate_pic);
							}
							final BufferedImage xb = createImage(b, b1,dpicSize);
							setImage(swingbutton,xb);
						}else{
							if(remotePicList == null){
								remotePicList = new LinkedList<Map<String,Object>>();
							}
							remotePicList.add(m);
						}
					}
					// The remote pass runs only when the context has a local host; each failed
					// load gives null and that tile keeps its text.
					if(remotePicList!=null && !remotePicList.isEmpty()){
						CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
						CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
						if(localHost!=null){
							for(Map<String,Object> m : remotePicList){
								if(panel1TopSelectP!=enterPicSelectScrPane){
									return;
								}
								String enter_car_pic = (String)m.get("enter_car_pic");
								String enter_plate_pic = (String)m.get("enter_plate_pic");
								final JButton swingbutton = (JButton)m.get("swingbutton");
								String picHost = (String)m.get("enter_host_no");
								if(enter_car_pic ==null || enter_car_pic.length()<=0){
									continue;
								}
								if(swingbutton == null){
									continue;
								}
								BufferedImage b = loadRemoteImage(picHost,enter_car_pic,appService,
											serverHost,
											localHost);
								if(b!=null){
									BufferedImage b1 = null;
									if(enter_plate_pic!=null && enter_plate_pic.length()>0){
										b1 = loadRemoteImage(picHost,enter_plate_pic,appService,
												serverHost,
												localHost);
									}
									final BufferedImage xb = createImage(b, b1,dpicSize);
									setImage(swingbutton,xb);
								}
							}
						}
					}
				}
			}
		);
	}

	/**
	 * Shared recalculation for car type, discount and certificate changes. It returns at once
	 * while OK is disabled; otherwise it locks the inputs and recalculates on the work thread
	 * pool.
	 */
	private void recharge0(final Runnable chargeFinish,final String modifyItem,final String modifyValue){
		if(!okButton.isEnabled()){
			return;
		}
		plateTextPanel.disable0();
		if(carTypeSelect!=null){
			carTypeSelect.setEnabled(false);
		}
		if(dicountPojSelect!=null){
			dicountPojSelect.setEnabled(false);
		}
		okButton.setEnabled(false);

		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				try{
					// local recalculation only when the remote modify was not applied
					if(MainHostPassFilter.doLanRemoteModify(passSession, modifyItem, modifyValue)){
					}else if(passSession.getChargeFilter()!=null){
							passSession.getChargeFilter().doFilter(passSession);
					}
				}catch(Throwable ex){
					GuiLog.getLog().warn("", ex);
				}finally{
					// Labels are refreshed and inputs re-enabled on the event thread, and
					// chargeFinish runs last even when the refresh throws.
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							try{
								setCostInfo();
								setPassportInfo();
							}catch(Throwable ex){
								GuiLog.getLog().warn("", ex);
							}finally{
								try{
									okButton.setEnabled(true);
									plateTextPanel.enable0();
									if(carTypeSelect!=null){
										carTypeSelect.setEnabled(true);
									}
									if(dicountPojSelect!=null){
										dicountPojSelect.setEnabled(true);
									}
								}finally{
									if(chargeFinish!=null){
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
	 * Applies a payment reported as successful: refreshes cost and passport labels, closes a
	 * visible wait dialog as SUCCESS and unlocks inputs. With needOkPass it then releases through
	 * doOK1.
	 */
	public void reDisplayRechargeWhenPaySuccess(final boolean needOkPass) {
		if (refreshingPaysuccess.compareAndSet(false, true))
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						setCostInfo();
						setPassportInfo();
						
					} catch (Throwable ex) {
						GuiLog.getLog().warn("", ex);
					} finally {
						try {
							if (waitPayingDialog != null && waitPayingDialog.isVisible()) {
								waitPayingDialog.state = "SUCCESS";
								waitPayingDialog.dispose();
								unlockOp();
							}
							if (!okButton.isEnabled())
								okButton.setEnabled(true);
							plateTextPanel.enable0();
							if (carTypeSelect != null && !carTypeSelect.isEnabled())
								carTypeSelect.setEnabled(true);
							if (dicountPojSelect != null && !dicountPojSelect.isEnabled())
								dicountPojSelect.setEnabled(true);
						} finally {
							try {
								if (needOkPass)
									doOK1();
							} finally {
								refreshingPaysuccess.set(false);
							}
						}
					}
				}
			});
	}

	/**
	 * Finishing the event removes this confirmation from the dialog.
	 */
	private void closeDialog() {
		confirmDialog.finishEvent(mainConfirmEvent);
	}

	/**
	 * Disables every input during a scan payment. The scan field becomes read-only, so
	 * onScanCodeFound ignores further scans.
	 */
	private void lockAllOp() {
		if (plateTextPanel != null)
			plateTextPanel.disable0();
		okButton.setEnabled(false);
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
		
		if(certCaptureButton!= null){
			certCaptureButton.setEnabled(false);
		}
		
		if (carTypeSelect != null)
			carTypeSelect.setEnabled(false);
		if (dicountPojSelect != null)
			dicountPojSelect.setEnabled(false);
		
		if (scanTexts != null)
			scanTexts.setEditable(false);
	}

	/**
	 * Reverses lockAllOp; the wait dialog calls it on cancel, completion and timeout.
	 */
	final void unlockOp() {
		if (plateTextPanel != null)
			plateTextPanel.enable0();
		okButton.setEnabled(true);
		if (cancelButton != null) {
			cancelButton.setEnabled(true);
		}
		
		if(certCaptureButton!= null){
			certCaptureButton.setEnabled(true);
		}
		
		if (carTypeSelect != null)
			carTypeSelect.setEnabled(true);
		if (dicountPojSelect != null)
			dicountPojSelect.setEnabled(true);
		
		if (scanTexts != null)
			scanTexts.setEditable(true);
	}

	/**
	 * Checks the plate before release. A non-card session needs a non-placeholder plate from the
	 * minimum length to 15 that equals the pass plate; a different plate triggers a reload
	 * instead, so the recalculated fee is shown first. A card session accepts an empty plate.
	 */
	public void doOK() {
		String plate = plateTextPanel.getPlate();
		
		if (plate != null && plate.equals(getDefaultInputPlate()))
			plate = null;

		if (!isReadCard()) {
			if (plate == null || plate.length() < getMinPlateCharLength() || plate.length() > getMaxPlateCharLength()) {
				infoLabel2.setForeground(Color.decode("#FFD8E2"));
				infoLabel2.setText("请输入正确的车牌");
				return;
			}
			if(!okButton.isEnabled())
				return;
			
			String passPlate = passSession.getPassPlate();
			if (!plate.equals(passPlate)) {
				setPlateResult();
				return;
			}
		} else {
			if(!okButton.isEnabled())
				return;
			if (plate != null && plate.length() > 0) {
				if ((plate.length() < getMinPlateCharLength() || plate.length() > getMaxPlateCharLength())) {
					infoLabel2.setForeground(Color.decode("#FFD8E2"));
					infoLabel2.setText("补录的车牌号错误");
					return;
				}
			}
		}

		// A non-blank scan code with cash due goes to payment instead. Recognised provider codes
		// need their provider enabled, other codes of 16 to 26 characters are accepted as generic,
		// and anything else is rejected, clearing the field.
		if (scanTexts != null) {

			String scancode = scanTexts.getText();
			if (scancode != null) {
				scancode = scancode.trim();
				if (scancode.length() > 0) {
					Cost cost = (Cost) passSession.getAttribute("pass_cost");
					if (cost != null && cost.getCash().doubleValue() > 0.0) {
						ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
						String msg = null;
						if (applicationService.isAlipayScanCode(scancode)) {
							if (!applicationService.isEnableAliPayCode()) {
								scanTexts.setText("");
								if (applicationService.isEnableWeixinPayCode()) {
									ServiceUtil
											.getServiceContext()
											.getCarparkEventListenerManager()
											.syncThrowEvent(
													new InformationEvent(passSession, "支付失败!  支付宝付款码支付功能未开通，可使用微信付款码支付", 4));
									
									
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession,
						                    "请使用微信付款码，支付宝付款码支付功能未开通", 
						                    "支付失败", 8);
								} else {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager()
											.syncThrowEvent(new InformationEvent(passSession, "支付失败!  支付宝付款码支付功能未开通，如果需要开通请联系服务商", 4));
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession, "支付宝付款码支付功能未开通", "支付失败", 8);
								}
								return;
							}
							msg = "支付宝付款码支付";
						} else if (applicationService.isWeixinPayScanCode(scancode)) {
							if (!applicationService.isEnableWeixinPayCode()) {
								scanTexts.setText("");
								if (applicationService.isEnableAliPayCode()) {
									ServiceUtil.getServiceContext()
											.getCarparkEventListenerManager()
											.syncThrowEvent(
													new InformationEvent(passSession, "支付失败!  微信付款码支付功能未开通，可使用支付宝付款码支付", 4));
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession, "请使用支付宝付款码，微信付款码功能未开通", "支付失败", 8);
								} else {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager()
											.syncThrowEvent(new InformationEvent(passSession, "支付失败!  微信付款码支付功能未开通，如果需要开通请联系服务商", 4));
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession, "微信付款码支付功能未开通", "支付失败", 8);
								}
								return;
							}
							msg = "微信付款码支付";
						} else if (scancode.length() > 15 && scancode.length() < 27) {
							msg = "付款码支付";
						} else {
							scanTexts.setText("");
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
									.syncThrowEvent(
											new InformationEvent(passSession, "支付失败! 无法识别的付款码: " + scancode + ", 只支持微信或支付宝的付款码，请重新扫码或输入", 4));
							DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							sp.displayScanPayMsg(passSession, "未能识别的付款码", "支付失败", 8);
							return;
						}

						// Without a cloud connection the payment is refused, with both an
						// information event and a lane display message.
						if (!ServiceUtil.getServiceContext().isConnectedCloud()) {
							scanTexts.setText("");
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
									.syncThrowEvent(new InformationEvent(passSession, msg + "失败! 无法连接云端服务器，请检查网络", 4));
							DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							sp.displayScanPayMsg(passSession, "支付失败，未能连接云端服务器，请稍后重试", "支付失败", 8);
							return;
						}
						// A scan payment stamped on this session less than 65 seconds ago means the
						// driver may be paying at the lane: the operator is warned and this payment is
						// not started.
						Long scanPaying = (Long) passSession.getAttribute("PASS_SCANCODE_PLAYING");
						if (scanPaying != null && ServiceUtil.getServiceContext().currentTimeMillis() - scanPaying.longValue() < TimeUnit.SECONDS.toMillis(65)) {
							scanTexts.setText("");
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "车主正在车道进行付款码支付, 请不要重复支付", 4));
							return;
						}
						// The lane display shows the payment in progress, inputs are locked, and
						// the non-modal wait dialog takes over; the release happens later through
						// reDisplayRechargeWhenPaySuccess.
						DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
						sp.displayScanPayMsg(passSession, msg + "中...", msg + "中", 8);
						lockAllOp();
						waitPayingDialog = createWaitPayingDialog(msg, scancode);
						waitPayingDialog.setVisible(true);
						return;
					}
				}
			}
		}
		// The release step runs once; closeDialog runs even if doOK0 throws.
		if (doOkFinish.compareAndSet(false, true)) {
			try {
				doOK0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * Release path used after a successful payment. It skips the scan step and uses a fixed 6 to 9
	 * character rule for non-card plates. For card sessions, plates of three characters or fewer
	 * are ignored and others must be 7 or 8 long.
	 */
	public void doOK1() {

		String plate = plateTextPanel.getPlate();
		if (!isReadCard()) {
			if (plate == null || plate.length() < 6 || plate.length() > 9) {
				infoLabel2.setForeground(Color.decode("#FFD8E2"));
				infoLabel2.setText("请输入正确的车牌");
				return;
			}

			if(!okButton.isEnabled())
				return;

			String passPlate = passSession.getPassPlate();
			if (!plate.equals(passPlate)) {
				setPlateResult();
				return;
			}
		} else {
			if (plate != null && plate.length() > 0) {
				if (plate.length() <= 3)
					plate = null;
				if (plate != null && plate.length() != 7 && plate.length() != 8) {
					infoLabel2.setForeground(Color.decode("#FFD8E2"));
					infoLabel2.setText("补录的车牌号错误");
					return;
				}
			}
		}

		if (doOkFinish.compareAndSet(false, true)) {
			try {
				doOK0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * For card sessions a valid typed plate is passed on as GUI_INPUT_PLATE, otherwise that
	 * attribute is removed.
	 */
	private void doOK0() {
		if (isReadCard()) {
			String plate = plateTextPanel.getPlate();
			if (isValidPlateLength(plate)) {
				passSession.setAttribute("GUI_INPUT_PLATE", plate);
			} else {
				passSession.removeAttribute("GUI_INPUT_PLATE");
			}
		}
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Under the session's filter lock, the filters behind the confirm filter run
					// with GUI_OK set, unless SavePassDataFilter has already marked success, so a
					// second run does not save again.
					synchronized (passSession.getExeFilterLock()) {
						if (passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS") == null) {
							passSession.setAttribute("GUI_OK", Boolean.TRUE);
							ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(passSession, passSession.getConfirmPassFilter());
						}
					}
				} catch (Throwable ex) {
					// A failure marks the session cancelled with both cancel flags and posts a
					// message naming the channel and the medium type and number.
					if (passSession != null) {
						passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
						passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
						passSession.setSessionState(PassSession.SessionState.CANCELED);
					}
					GuiLog.getLog().warn("放行异常", ex);
					
					if (passSession != null) {
						String msg;
						if (passSession.getReadPassportNumberEvent() != null) {
							msg = Constants.getMediumTypeDes(passSession.getReadPassportNumberEvent().getPassportMediumType())
									+ "：" + passSession.getReadPassportNumberEvent().getPassportNumber();
						} else {
							msg = "";
						}
						String message = passSession.getPassChannel().getChannel().getChannel_name() + "放行异常！内部错误！" + msg;
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(passSession, message, 4));

					}
				}
			}
		});
	}

	/**
	 * Non-manual sessions may be barred from cancelling by CARPARK_DIALOG_EXIT_CANCEL_STRATEGY set
	 * to Constants.NO_STR, which shows an alert. Otherwise a pending cancel record is saved, the
	 * session is marked cancelled and the dialog closes; the finally blocks close it even when
	 * saving throws.
	 */
	public void doCancel() {
		if (passSession != null && passSession.getReadPassportNumberEvent() != null && !passSession.getReadPassportNumberEvent().isManualTrigger()) {
			String adr = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY");
			if (adr != null && Constants.NO_STR.equals(adr)) {
				MacOptionDialog.showAlertDialog(this, "禁止放行取消", "抱歉，管理员禁止了您取消放行操作权限", null, "知道了", null);
				return;
			}
		}
		
		try {
			if (passSession.getOpenDialogCacnelRecord() != null) {
				passSession.doSaveCancelPassRecrodIfExist(true, true);
			}
		} finally {
			try {
				doCancel0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * Sets both cancel flags and the CANCELED state that the pass flow reads.
	 */
	private void doCancel0() {
		if (passSession != null) {
			passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
			passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
			passSession.setSessionState(PassSession.SessionState.CANCELED);
		}
	}

	/**
	 * Scans are accepted only while the field is editable, that is, when no payment holds the
	 * inputs locked.
	 */
	@Override
	public void onScanCodeFound(String scanCode) {
		if (scanTexts != null && scanTexts.isEditable()) {
			scanTexts.setText(scanCode);
		}
	}

	/**
	 * Size example: root height 768 gives 400 by 180; root height 1080 gives round(562.5) = 563 by
	 * round(253.1) = 253.
	 */
	private WaitPayingDialog createWaitPayingDialog(String title, String scanCode) {
		WaitPayingDialog dialog = new WaitPayingDialog(confirmDialog, "等待" + title, false, this, scanCode);
		SwingUtil.setTransparent(dialog, 0.95F);
		// size scaled against a 768 pixel high reference screen
		int width = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 400.0 / 768.0);
		int hegiht = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 180.0 / 768.0);
		Dimension dialogSieze = new Dimension(width, hegiht);
		dialog.init(dialogSieze, this);
		Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		dialog.setIconImage(logo);
		dialog.setTitleInfo("等待" + title);
		return dialog;
	}

	/**
	 * Non-modal wait for one scan payment. windowOpened starts a one-second ticker and requests
	 * the order on a worker. Each tick may query the result, updates the countdown, and ends the
	 * wait on a finishing code, on an unfinished query at 10 seconds or less, or when the
	 * countdown reaches 1.
	 */
	static class WaitPayingDialog extends MacDialog implements ActionListener, WindowListener, Runnable {
		private static final long serialVersionUID = 1L;
		private MainPassConfirmDialog confirmDialog;
		JLabel watiPayResultLabel;
		JLabel watiPayTimeLabel;
		JButton cancelButton;
		/**
		 * Seconds left, recomputed on each tick and read by the query worker for its 10-second
		 * cut-off.
		 */
		volatile int sec = 0;
		/**
		 * Handle of the one-second ticker; onDispose and the panel's onRemove cancel it.
		 */
		private ScheduledFuture<?> sc;
		String orderNo;
		String token;
		/**
		 * Set to "SUCCESS" by the panel on a reported payment; cancelPay acts only for the two
		 * pending values it checks.
		 */
		volatile String state;
		PassSession passSession;
		String scanCode;
		ApplicationService applicationService;
		PassExitConfirmPanel confiremPanel;
		/**
		 * Earliest time in millis for the next result query; set when the order is created and
		 * pushed 8 s ahead after each query.
		 */
		long nextexequeryMill;
		/**
		 * Starts as a duration in seconds and is turned into an absolute epoch second in
		 * windowOpened.
		 */
		int maxTimeout = 40;
		/**
		 * True while a result query, including its 4-second sleep, is running, so ticks do not
		 * start another.
		 */
		volatile boolean querying = false;

		public WaitPayingDialog(MainPassConfirmDialog confirmDialog, String title, boolean modal,
				PassExitConfirmPanel confiremPanel, String scanCode) {
			super(confirmDialog, title, modal);
			this.confirmDialog = confirmDialog;
			// The dialog shares the panel's session and keeps the panel to unlock it and clear its
			// scan field.
			this.passSession = confiremPanel.passSession;
			this.scanCode = scanCode;
			this.applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			this.confiremPanel = confiremPanel;
		}

		/**
		 * Title bar height is 30/900 of the root height, which is 30 px at a 900 px root.
		 */
		@Override
		public int getTitileBarHeight() {
			return (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 30d / 900d);
		}

		/**
		 * Title font is 13/30 of the bar height, so a 30 px bar gets a 13 px font.
		 */
		@Override
		protected int getTitleFontSize(int titleHeight) {
			return (int) Math.round(13d / 30d * titleHeight);
		}

		/**
		 * Stacks the status text, the countdown and a centred Cancel button. Example for 400 by
		 * 180: rows of 32 px and a 27 px button row with 29 px margins, and a button 93 px wide.
		 * Cancel stays disabled until an order number exists.
		 */
		@Override
		protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
			body.setLayout(new XYLayout());
			watiPayResultLabel = new JLabel("支付请求中... ");
			int rbFontSize = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13d / 768d);

			Font font13 = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbFontSize);
			watiPayResultLabel.setHorizontalAlignment(SwingConstants.CENTER);
			watiPayResultLabel.setFont(font13);
			watiPayResultLabel.setForeground(Color.decode("#440800"));

			Font font16 = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, rbFontSize);
			watiPayTimeLabel = new JLabel(String.valueOf(sec));
			watiPayTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
			watiPayTimeLabel.setFont(font16);

			int rbWidth = (int) Math.round(panelSize.getWidth() * 70d / 300d);
			cancelButton = new JButton("取消");
			cancelButton.setFont(font13);
			cancelButton.addActionListener(this);
			cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			cancelButton.setToolTipText("点击取消付款码支付");
			cancelButton.setEnabled(false);

			int h1 = (int) Math.round(panelSize.getHeight() * 35d / 200d);
			int h2 = (int) Math.round(panelSize.getHeight() * 30d / 200d);

			int margx = (int) Math.round(panelSize.getWidth() * 10d / 300d);
			int margY = (panelSize.height - 2 * h1 - h2) / 3;

			int x = margx;
			int y = margY;
			int w = panelSize.width - 2 * margx;

			body.add(watiPayResultLabel, new XYConstraints(x, y, w, h1));
			y += h1;
			body.add(watiPayTimeLabel, new XYConstraints(x, y, w, h1));
			y += (h1 + margY);
			w = rbWidth;
			x = (panelSize.width - rbWidth) / 2;
			body.add(cancelButton, new XYConstraints(x, y, rbWidth, h2));
			addWindowListener(this);

		}

		/**
		 * Stops the ticker and clears SCANCODE_PLAYING even if cancelling throws.
		 */
		@Override
		protected void onDispose() {
			try {
				if (sc != null && !sc.isCancelled()) {
					sc.cancel(true);
				}
			} finally {
				passSession.removeAttribute("SCANCODE_PLAYING");
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Cancel clears the scan field, unlocks the panel, closes the dialog and announces the
			// cancellation; cancelPay runs last in the finally block.
			if (e.getSource() == cancelButton) {
				try {
					confiremPanel.scanTexts.setText("");
					confiremPanel.unlockOp();
					dispose();
					ServiceUtil.getServiceContext().getCarparkEventListenerManager()
							.syncThrowEvent(new InformationEvent(passSession, "支付已被取消,正在尝试撤销订单...", 4));
				} finally {
					cancelPay();
				}
			}
		}

		@Override
		public void windowOpened(WindowEvent e) {
			// The ticker starts before the order exists. Until orderNo is set, each poll returns
			// early, and the countdown runs from the time the dialog opened.
			final int defaultTimeout = maxTimeout;
			maxTimeout = (int) (System.currentTimeMillis() / 1000) + defaultTimeout;
			sc = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(this, 1, 1,
					TimeUnit.SECONDS);
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					String ordNo = applicationService.scanChargeRequestIsocard(scanCode);
					// A null or empty order number ends the worker here, leaving Cancel disabled
					// and the ticker counting down from the open time.
					if (ordNo == null || ordNo.isEmpty()) {
						return;
					}
					orderNo = ordNo;
					int maxQueryTime = defaultTimeout;
					// The query time comes from property "carpark_server.charge.maxquerytime"; a
					// missing or non-numeric value keeps the default of 40.
					try {
						maxQueryTime = Integer.parseInt(ServiceUtil.getServiceContext().getCarparkGuiConfig()
								.getProperty("carpark_server.charge.maxquerytime"));
					} catch (Throwable e) {
						// keep the default timeout
					}
					nextexequeryMill = System.currentTimeMillis();
					// maxTimeout is reset to an absolute epoch second counted from the order time,
					// for example 1700000000 + 40 = 1700000040. The ticker later subtracts
					// the current epoch second from it to get the remaining time.
					maxTimeout = (int) (nextexequeryMill / 1000) + maxQueryTime;
					sec = (int) (maxTimeout - (System.currentTimeMillis() / 1000));
					WaitPayingDialog.this.setTitle("执行等待" + sec);
					cancelButton.setEnabled(true);
					passSession.setAttribute("SCANCODE_PLAYING", ordNo);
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
		 * Asks the service to cancel only when state is one of the two pending values and both
		 * token and order number are set. The worker then clears them and unlocks the panel.
		 */
		final void cancelPay() {
			if (("NEEDQUERY".equals(state) || "USERPAYPWD".equals(state)) && token != null && token.length() > 0
					&& orderNo != null && orderNo.length() > 0) {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						applicationService.cancelScanChargeRequestIsocard(token, orderNo);
						state = null;
						orderNo = null;
						confiremPanel.unlockOp();
					}
				});
			}
		}

		/**
		 * Each tick hops to the event thread and does nothing once the dialog is hidden, so ticks
		 * that arrive late after dispose have no effect.
		 */
		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!WaitPayingDialog.this.isVisible()) {
						return;
					}
					// A query starts when its time has come and none is running. Its finally block
					// sleeps 4 s and then sets the next time 8 s ahead, so queries start at least
					// 12 s apart.
					if (System.currentTimeMillis() >= nextexequeryMill && !querying) {
						querying = true;
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

							@Override
							public void run() {
								try {
									if (orderNo == null || orderNo.length() == 0) {
										return;
									}
									RegisteUser cudfromData = (RegisteUser) passSession
											.getAttribute(PassSession.SESSION_USER);
									String isocardNo = cudfromData.getIsoCardNo();
									String masterMacCode = cudfromData.getMasterMacCode();
									String masterMacNo = cudfromData.getMasterMacNo();
									String userCode = cudfromData.getUserCode();
									String ccode = applicationService.scanChargeQueryChargeFinishIsocard(
											isocardNo, masterMacCode, masterMacNo, userCode, orderNo);
									// Codes "1", "4" or "5" end the wait: the dialog closes, the
									// panel unlocks and clears its scan field, and a refresh is
									// deferred to the next doSelect. releasePaidParkingLock is
									// then called with the order number on another worker.
									if ("1".equals(ccode) || "4".equals(ccode) || "5".equals(ccode)) {
										dispose();
										confiremPanel.unlockOp();
										confiremPanel.scanTexts.setText("");
										confiremPanel.doSelectRsetInfo = true;
										ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
											@Override
											public void run() {
												ApplicationService applicationService = ServiceUtil.getServiceContext()
												        .getService(ApplicationService.class);
												applicationService.releasePaidParkingLock(orderNo);
											}
										});
									} else if (sec <= 10) {
										cancelPay();
										confiremPanel.unlockOp();
										dispose();
										JOptionPane.showMessageDialog(WaitPayingDialog.this, "支付尝试结束！", "提示",
												JOptionPane.INFORMATION_MESSAGE);
									}
								} finally {
									try {
										TimeUnit.SECONDS.sleep(4l);
									} catch (InterruptedException e) {
									}
									querying = false;
									nextexequeryMill = System.currentTimeMillis() + 8000l;// 8秒后尝试
								}
							}
						});
					}
					// Countdown example: maxTimeout 1700000040 and a current time of 1700000031500
					// ms give 1700000040 - 1700000031 = 9 seconds.
					String timeinfo = String.valueOf((int) (maxTimeout - (System.currentTimeMillis() / 1000)));
					watiPayTimeLabel.setText(timeinfo);
					sec = Integer.parseInt(timeinfo);
					WaitPayingDialog.this.setTitle("请等待 " + timeinfo);
					// At 1 second or less the payment is cancelled if pending, the panel unlocked
					// and the dialog closed.
					if (sec <= 1) {
						cancelPay();
						confiremPanel.unlockOp();
						dispose();
						JOptionPane.showMessageDialog(WaitPayingDialog.this, "支付结果查询结束", "提示",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
		}
	}

	/**
	 * Selects a car type by display name from outside the combo, only for the selected panel with
	 * an enabled, idle combo. The type already selected just replays the amount when cash is due;
	 * another known name updates the session and recharges, replaying the amount afterwards.
	 * Unknown names do nothing.
	 */
	public void doSelectCarType(String carTypeName) {
		if (carTypeName == null || carTypeName.length() == 0) {
			return;
		}
		if (!confirmDialog.isSelectedPanel(this)) {
			return;
		}
		JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect = this.carTypeSelect;
		if (carTypeSelect == null) {
			return;
		}
		if (!carTypeSelect.isEnabled()) {
			return;
		}
		if (!canactionCartype) {
			return;
		}
		@SuppressWarnings("unchecked")
		ComboBoxEntry<?> selectedCarTypeT = (ComboBoxEntry<CarparkCarType>) carTypeSelect
				.getSelectedItem();
		if (selectedCarTypeT != null
				&& carTypeName.equals(((CarparkCarType) selectedCarTypeT.getKey()).getCar_type_name())) {
			Cost cost = (Cost) passSession.getAttribute("pass_cost");
			if (cost != null && cost.getCash() != null && cost.getCash().doubleValue() > 0d) {
				playCharge();
			}
			return;
		}
		int size = carTypeSelect.getItemCount();
		if (size == 0) {
			return;
		}
		CarparkCarType carType0 = null;
		int selectIndex = -1;
		for (int i = 0; i < size; i++) {
			ComboBoxEntry<CarparkCarType> t = carTypeSelect.getItemAt(i);
			if (carTypeName.equals(t.getKey().getCar_type_name())) {
				selectIndex = i;
				carType0 = t.getKey();
				break;
			}
		}
		if (carType0 == null || selectIndex == -1) {
			return;
		}
		// the combo box's own listener is suppressed while the selection is set here
		try {
			canactionCartype = false;
			carTypeSelect.setSelectedIndex(selectIndex);
		} finally {
			canactionCartype = true;
		}
		CarparkCarType t = passSession.getCarType();
		if (t == null || !carType0.getCar_type_no().equals(t.getCar_type_no())) {
			final CarparkCarType carType = carType0;
			passSession.setCarType(carType);
			recharge0(new Runnable() {
				@Override
				public void run() {
					Cost cost = (Cost) passSession.getAttribute("pass_cost");
					if (cost != null && cost.getCash() != null && cost.getCash().doubleValue() > 0d) {
						playCharge();
					}
				}
			}, "carTypeNo", carType.getCar_type_no());
		}
	}

	/**
	 * The selected panel refreshes now; any other panel defers the refresh until doSelect.
	 */
	@Override
	public void refreshPanel() {
		if (confirmDialog.isSelectedPanel(this)) {
			reSetInfo();
		} else {
			doSelectRsetInfo = true;
		}
	}
}
