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

public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel,ActionListener,MouseListener {
	private static final long serialVersionUID = 4029055115801832228L;

	private boolean inited=false;
	
	private PassSession passSession;
	private MainConfirmEvent mainConfirmEvent;
	
	private MainPassConfirmDialog confirmDialog;
	
	
	private JPanel panel1;//预览panel
	private XYConstraints panel1Cons;
	private JLayeredPane panel1TopLayer;//截图+入场记录
	private JPanel enterPicPanel;
	private JLabel enterPicLabel;//入场截图
	private Dimension enterPicSize;

	private JScrollPane enterPicSelectScrPane;
	private JPanel enterPicSelectPanel;
	
	private JLayeredPane panel1BottomLayer;//入场记录图像
	
	private JPanel enterInfoPanel;	
	private JLabel enterPlateLabel;
	private JLabel enterPlateLabelText;
	private JLabel enterChannelLabel;
	private JLabel enterChannelLabelText;	
	private JLabel enterTimeLabel;
	private JLabel enterTimeLabelText;
	
	private JPanel certificatesPanel;
	private JLabel certificatesPicLabel;
	private Dimension certificatesPicSize;
	
	private volatile Component panel1TopSelectP=null;
	private volatile Component panel1BottomSelectP=null;

	
	
	private JPanel panel2;
	private XYConstraints panel2Cons;
	private JLabel exitPicLabel;//出场截图
	private Dimension exitPicSize;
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
	private volatile boolean canactionCartype=true;
	
	private JLabel discountLabel;
	private JPanel discountPanel;
	private Dimension discountPanelSize;
	private JLabel discountInfoLabel;
	private JComboBox<ComboBoxEntry<CarparkDiscountProject>> dicountPojSelect;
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
	
	
	
	private ConcurrentLinkedQueue<String> plateQueryQueue0=new ConcurrentLinkedQueue<String>();
	private AtomicBoolean querying0=new AtomicBoolean(false);
	
	private JPopupMenu selectplatePopupMenu;
	
	private Dimension popupMenuItemSize;
	private int maxPlateLikeLen=5;
	private Font plateLikeFont;
	
	private ConcurrentLinkedQueue<String> plateReloadQueue1=new ConcurrentLinkedQueue<String>();
	private AtomicBoolean plateReloading1=new AtomicBoolean(false);
	
	private AtomicBoolean doOkFinish=new AtomicBoolean(false);
	
	
	
	private WaitPayingDialog waitPayingDialog;
	private AtomicBoolean refreshingPaysuccess=new AtomicBoolean(false);
	
	private volatile boolean removed=false;
	
	private volatile boolean doSelectRsetInfo=false;
	private boolean curentShowingOtherPic=false;
	
	private Font fontCash;
	private Font fontCash1;
	
	private String defaultInputPlate;
	private int minPlateCharLength;
	
	public String getDefaultInputPlate(){
		// Loaded once from the config cache; a null result is stored as an empty string so later
		// calls do not query the cache again.
		if(defaultInputPlate==null){
			defaultInputPlate=ServiceUtil.getServiceContext().getDBConfigCache().getDefaultInputPlate();
			if(defaultInputPlate==null)
				defaultInputPlate="";
		}
		return defaultInputPlate;
	}
	
	public int getMinPlateCharLength(){
		// Zero doubles as "not loaded yet", so a configured value of zero or less is re-read on
		// each call and then replaced by 3.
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
		// Input equal to the configured default plate counts as no plate, so a prefilled but
		// untouched field never passes as valid; the length check is then inclusive at both ends,
		// e.g. with minimum 3 and maximum 15, "AB" fails and "ABC" passes.
		if(plate!=null&&plate.equals(getDefaultInputPlate()))
			plate=null;
		if(plate!=null&&plate.length()>=getMinPlateCharLength()&&plate.length()<=getMaxPlateCharLength())
			return true;
		return false;
	}

	
	@Override
	public void disSelected(){
		if(plateTextPanel!=null)
			plateTextPanel.closeAllDialog();
		if(selectplatePopupMenu!=null&&selectplatePopupMenu.isVisible())
			selectplatePopupMenu.setVisible(false);
		
		OpencvFrame defaultInstance = OpencvFrame.getDefaultInstance(false);
		if(defaultInstance!=null&&defaultInstance.getAttach()==this&& defaultInstance.isVisible()){
			defaultInstance.setVisible(false);	
		}
	}
	@Override
	public void doSelect(){
		// The reset is deferred until the panel is selected, and the flag is cleared first so one
		// request triggers at most one reset.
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
				// A positive cash amount on the session's cost, together with an existing scan
				// field, is treated as waiting for a scan payment; in that case the method returns
				// before any focus request, so the plate field does not take focus from the scan
				// input.
				if(cost!=null&&cost.getCash().doubleValue()>0&&this.scanTexts!=null){
					is=true;
				}
			}
			isWaitScaning=is;
		}
		if(isWaitScaning)
			return;
		// Focus goes to the plate field only when there is no enter record, i.e. when the operator
		// may still have to type or correct the plate.
		if(passSession!=null&&getEnterRecord()==null&&plateTextPanel!=null&&plateTextPanel.getTextField()!=null)
			plateTextPanel.getTextField().requestFocus();
		
	}
	
	
	@Override
	public void init(Dimension size, final MainPassConfirmDialog dialog, MainConfirmEvent event,Color bodyBgColor) {
		// Repeated calls are ignored so components are built only once per panel.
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
		
		
		
		
		
		// Sizes are scaled from a 1280x768 reference root size; at a root height of 1536 this
		// border unit is 2, and at a root width of 2560 the margin becomes 28.
		int borderWithx=(int)Math.round(1.0*confirmDialog.getCarparkMainFrame().getRootSize().getHeight()/768.0);
		int borderWith=1;
		int margx=(int)Math.round(1.0*14*dialog.getCarparkMainFrame().getRootSize().getWidth()/1280.0);
		int x=0;
		int y=0;
		// Half the space left after the margin, averaged again with margin and borders, gives the
		// width used for each of the two picture columns; whatever remains to the right goes to
		// the title, info and button panels.
		int w=(size.width-margx)/2;
		w=(w+margx+2*borderWithx)/2;
		int h=size.height;
		panel1=new JPanel();
		panel1.setBackground(this.getBackground());
		panel1.setLayout(new XYLayout());
		panel1.setBorder(BorderFactory.createMatteBorder(0, 0, 0, borderWith,Color.decode("#ECF0F5")));
		panel1Cons=new XYConstraints(x, y, w, h);
		this.add(panel1, panel1Cons);
		// The inner size subtracts the right matte border so the content does not draw over it.
		initPanel1(new Dimension(panel1Cons.getWidth()-borderWith,panel1Cons.getHeight()));
		
		
		
		panel2=new JPanel();
		panel2.setLayout(new XYLayout());
		panel2.setBackground(this.getBackground());
		panel2.setBorder(BorderFactory.createMatteBorder(0, 0, 0, borderWith,Color.decode("#ECF0F5")));
		x+=w;
		panel2Cons=new XYConstraints(x, y, w, h);
		this.add(panel2,panel2Cons);
		initPanel2(new Dimension(panel1Cons.getWidth()-borderWith,panel1Cons.getHeight()));
		
		
		
		panel3=new JPanel();
		panel3.setLayout(new BorderLayout());
		panel3.setBackground(this.getBackground());
		int titleFontSize = (int) Math.round(1.0*20.0 * dialog.getCarparkMainFrame().getRootSize().getHeight() / 768.0);
		Font titleFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, titleFontSize);
		// The title distinguishes a manually triggered exit from an automatic plate read.
		boolean isManed=this.passSession!=null&&this.passSession.getReadPassportNumberEvent()!=null&&this.passSession.getReadPassportNumberEvent().isManualTrigger();
		Color titleColor1=Color.decode("#c8fffc");
		titleLabel=new JLabel(isManed?"出场人工放行":"出场确认");
		titleLabel.setFont(titleFont);
		titleLabel.setForeground(titleColor1);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel3.add(titleLabel,BorderLayout.CENTER);
		
		x+=w;
		// Five border units of gap separate the right-hand column from the picture columns, on
		// both sides.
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
		
		int panel5H=rbheight+2*rbmarginBottom;
		// The button row is anchored to the bottom and its top edge becomes the lower bound of the
		// info panel, so this panel must be laid out before panel4.
		int panel5Y=size.height-panel5H-borderWith;
		int panel5X=x;
		int panel5W=w;
		panel5Cons=new XYConstraints(panel5X, panel5Y, panel5W, panel5H);
		this.add(panel5,panel5Cons);
		initPanel5(new Dimension(panel5W,panel5H), rbheight);
		
		panel4 = new JPanel();
		panel4.setBackground(this.getBackground());
		panel4.setLayout(new XYLayout());
		int panel4X= x;
		int panel4Y= titileY+titleHeight;
		int panel4W=w;
		// The info panel fills exactly the gap between the bottom of the title and the top of the
		// button row.
		int panel4H=panel5Y-panel4Y;
		panel4Cons=new XYConstraints(panel4X, panel4Y, panel4W, panel4H);
		this.add(panel4, panel4Cons);
		intPanel4(new Dimension(panel4W,panel4H));
				
		
		
	
		// The exit picture is loaded before the info reset, because the reset reads the plate that
		// is shown in this panel.
		loadExitPic();
		reSetInfo();
	}
	
	private void reSetInfo(){
		setExitInfo();
		
		// Must follow setExitInfo, which fills the plate field used further down in this method.
		setEnterInfo();//依赖passSession
		setCostInfo();
		
		setPassportInfo();
		setDiscountInfo();
		

		loadEnterPic();
		// Without an enter record, a valid typed plate triggers a search for similar presence
		// records; otherwise the enter picture view stays selected.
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
			PassSession session=passSession;
			
			String plate=session.getPassPlate();
			if(plate==null)
				plate="";
			// A placeholder plate from the session is replaced with the configured default, and
			// focus is requested later on the event thread so it is applied after the current
			// layout work.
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
				// The plate is written only when it differs, so an identical value does not reset
				// what the field is showing.
				if(!plate.equals(plate1)){
					plateTextPanel.setPlate(plate);
				}
			}
			this.exitChannelLabelText.setText(session.getPassChannel().getChannel().getChannel_name());
			Date passTime=(Date)passSession.getAttribute("passTime");
			this.exitTimeLabelText.setText((new SimpleDateFormat("MM月dd日 HH:mm:ss")).format(passTime));
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}
	
	
}
