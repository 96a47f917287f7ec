package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.cloud.trtc.NotSupportedTRTCCloudContext;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.RoundPanel;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.KeyValueEntry;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class CarparkMainFrame extends JFrame implements CarparkEventListener,GuiListener {
	
	private JMenuItem enable_hide_fee_displayItem;
	/**
	 * @wbp.nonvisual location=126,45
	 */
	private JPanel rootPanel;
	
	private Dimension rootSize;
	
	private JPanel topPanel;
	private XYConstraints topPanelXYConstraints;
	private XYConstraints centerRightPanel3XYConstraints;
	private JLayeredPane centerLeftPanel;
	private XYConstraints centerLeftPanelXYConstraints;

	private List<TopButton> topCenterButtons;
	
	private volatile int selectedToButtonIndex;
	
	private  JPopupMenu moreOptionMenu;
	private  Point moreOptionMenuPoint;
	private int confirmDialogY;
	public JComponent confrimDialogLineComponent;
	private boolean fullScreen;
	private boolean hideChargeFeeDialog;
	private ActionListener xActionListener = new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e) {
			doClick(e.getActionCommand(),e.getSource());
		}};

	
	private void initTopPannel(){

		// Layout values are scaled from a 1280x768 design: a 1280-wide top panel gets a 20px
		// margin, a 1920-wide one gets 30px.
		int marginLeft = (int)Math.round(topPanelXYConstraints.getWidth()*20.0/1280.0);
		int logoHeight = (int)Math.round(topPanelXYConstraints.getHeight()*36.0/66.0);
		BufferedImage _logoimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("logo");
		final int imgelogoWidth = _logoimg.getWidth();
		final int imagelogHeight = _logoimg.getHeight();
		int logWidth = logoHeight;
		if(imgelogoWidth != imagelogHeight) {
			// For a non-square logo, width is scaled from the target height to keep the image's
			// aspect ratio; e.g. a 200x100 image at logoHeight 36 gives logWidth 72. A square
			// image keeps logWidth equal to logoHeight.
			logWidth = (int)(((double)logoHeight/(double)imagelogHeight)*imgelogoWidth);
		}
		JLabel logoLabel = new JLabel();
		int logoY = (topPanelXYConstraints.getHeight() - logoHeight)/2;
		int logoX = marginLeft;
		topPanel.add(logoLabel,new XYConstraints(logoX,logoY,logWidth,logoHeight));
		ImageIcon logoimg = new ImageIcon(SwingUtil.resizeImage(_logoimg,logWidth, logoHeight));
		logoLabel.setIcon(logoimg);
		//系统名称
		
		int cpFontSize = (int)Math.round(rootSize.getHeight()*16.0/768.0);
		int leftButtonMarginleft = (int)Math.round(topPanelXYConstraints.getWidth()*430.0/1280.0);
		int cpFontMx = (int)Math.round(topPanelXYConstraints.getWidth()*8.0/1280.0);
		int cpFontX = logoX + logWidth + cpFontMx;
		// The system-name label fills the gap between the logo and the first center button, less
		// 5px; it can be zero or negative if the logo is very wide.
		int cpFontWidth = leftButtonMarginleft - 5 - cpFontX;
		JLabel cpLabel = new JLabel();
		topPanel.add(cpLabel,new XYConstraints(cpFontX,2,cpFontWidth,topPanelXYConstraints.getHeight() - 4));
		cpLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,cpFontSize));
		cpLabel.setForeground(new Color(196,197,202));

		cpLabel.setText(CarparkGuiSkinUtil.getCarparkGuiSkin().getSystemName());

		//中间按钮
		KeyValueEntry<String,Class<? extends CarparkMainLayerPanel>> [] topCenterButtonsText = new KeyValueEntry[]{
			new KeyValueEntry<>("主出入口监控",MainPassMonitorPanel.class),
			new KeyValueEntry<>("所有视频监控",MainCameraMontitorPanel.class),
			new KeyValueEntry<>("设备状态监控",MainEqStateMonitorPanel.class)
		};

		int topBfontSize = (int)Math.round(rootSize.getHeight()*15.0/768.0);
		topCenterButtons = new ArrayList<>(topCenterButtonsText.length);
		Color selectBgColor = rootPanel.getBackground();
		Color selectLineColor = Color.decode("#4994F9");
		Color notSelectFontColor = Color.WHITE;
		
		int topHeightButton = (int)Math.round(topPanelXYConstraints.getHeight()*50.0/66.0);
		int topButtonY = topPanelXYConstraints.getHeight() - topHeightButton;
		int lineHeight = (int)Math.round(topHeightButton*4.0/50.0);
		
		int xbtopm = (int)Math.round(topPanelXYConstraints.getWidth()*50.0/1280.0);
		Font topXfont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,topBfontSize);
		
		int b1X = leftButtonMarginleft;
		CarparkMainLayerPanel first = null;
		for(int i=0;i<topCenterButtonsText.length;i++) {
			// Each layer panel is created before its button, in the same order, so index i ties a
			// button to its layer.
			CarparkMainLayerPanel tl = initLayerPanel((Class<? extends CarparkMainLayerPanel>)topCenterButtonsText[i].getValue(),i,topCenterButtonsText[i].getValue().getSimpleName());
			String bText = topCenterButtonsText[i].getKey();
			// Button text width assumes each character is about one font size wide, which fits CJK
			// glyphs; e.g. 6 characters at 15px gives 90px.
			int bTextWidth = bText.length()*topBfontSize;
			TopButton b = new TopButton(selectBgColor, selectLineColor, notSelectFontColor,i,topCenterButtonsText[i].getValue().getSimpleName());
			
			int bWidth = xbtopm + bTextWidth;
			b.init(new Dimension(bWidth,topHeightButton),bTextWidth,lineHeight,bText);
			b.textLabel.setFont(topXfont);
			// Only the first button starts selected and its layer is brought to the front;
			// selectedToButtonIndex is reset to 0 on each call.
			if(i==0) {
				selectedToButtonIndex = 0;
				first = tl;
				b.onSelect();
			}else {
				b.onDisSelect();
			}
			topPanel.add(b,new XYConstraints(b1X,topButtonY,bWidth,topHeightButton));
			topCenterButtons.add(b);
			// Buttons are placed left to right with a 1px gap, starting at leftButtonMarginleft.
			b1X = b1X + bWidth + 1;
		}
		if(first!=null) {
			centerLeftPanel.moveToFront(first.getLayerComponent());
		}
		
		//右边按钮

		Color rbBgColor = Color.decode("#fafafa");
		Color moveOnBgColor = Color.decode("#e8e8e8");
		int arc = (int)Math.round(rootSize.getHeight()*8.0/768.0);
		RoundBorder border = new RoundBorder(topPanel.getBackground(), arc);
		RoundPanelButton rb1 = new RoundPanelButton(arc, arc);
		rb1.setBorder(border);
		rb1.setCmd("Logout");
		rb1.setBackground(rbBgColor);
		Color rbfColor = Color.decode("#222222");
		int rbFontSize = (int)Math.round(rootSize.getHeight()*12.0/768.0);

		int rb1iconWidth = rootSize.height*11/768;
		BufferedImage exitimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_exit");
		ImageIcon exitimgIcon = new ImageIcon(SwingUtil.resizeImage(exitimg,rb1iconWidth,rb1iconWidth));
		rb1.getTextLabel().setIcon(exitimgIcon);
		rb1.getTextLabel().setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,rbFontSize));
		rb1.getTextLabel().setForeground(rbfColor);
		rb1.getTextLabel().setIconTextGap(2);
		rb1.getTextLabel().setText("退出");
		rb1.getTextLabel().setToolTipText("点击登出系统");
		rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
		rb1.moveOutBgColor = rbBgColor;
		rb1.moveOutFontColor = rbfColor;
		rb1.moveOnBgColor = moveOnBgColor;
		rb1.moveOnFontColor = rbfColor;
		rb1.getTextLabel().addMouseListener(roundButtonMouseListender);
		
		int rbMaglr = (int)Math.round(rootSize.getWidth()*12.0/1280.0);
		int rbMagtb = (int)Math.round(rootSize.getHeight()*7.0/768.0);
		
		// Round button width is estimated from character count, icon gap, icon width and
		// horizontal padding on both sides.
		int rb1Width = rb1.getTextLabel().getText().length()*rbFontSize + rb1.getTextLabel().getIconTextGap() + rb1iconWidth + 2*rbMaglr;
		int rb1Height = rbFontSize + 2*rbMagtb;
		int rb1Y = topPanelXYConstraints.getHeight() - rb1Height - 2*rbMagtb;
		int rb1Mgright = (int)Math.round(topPanelXYConstraints.getWidth()*20.0/1280.0);
		int rb1X = topPanelXYConstraints.getWidth() - rb1Mgright - rb1Width;
		JPanel p1 = new JPanel();
		p1.setBackground(topPanel.getBackground());
		p1.setLayout(new XYLayout());
		// The button sits 1px inside a wrapper panel of the top panel's background, 2px larger in
		// each dimension, so the rounded border has room to draw.
		p1.add(rb1,new XYConstraints(1,1,rb1Width,rb1Height));
		topPanel.add(p1,new XYConstraints(rb1X-1,rb1Y-1,(rb1Width + 2),(rb1Height + 2)));
		
		RoundPanelButton rb2 = new RoundPanelButton(arc,arc);
		rb2.setBackground(rb1.getBackground());
		rb2.setBorder(border);
		BufferedImage moreimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_more");
		int rb2iconWidth = rb1iconWidth;
		
		ImageIcon moreimgIcon = new ImageIcon(SwingUtil.resizeImage(moreimg,rb2iconWidth,rb2iconWidth));
		rb2.getTextLabel().setIcon(moreimgIcon);
		rb2.getTextLabel().setFont(rb1.getTextLabel().getFont());
		rb2.getTextLabel().setForeground(rbfColor);
		rb2.getTextLabel().setText("更多");
		rb2.getTextLabel().setIconTextGap(2);
		rb2.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
		rb2.setCmd("MoreOption");
		rb2.moveOutBgColor = rbBgColor;
		rb2.moveOutFontColor = rbfColor;
		rb2.moveOnBgColor = moveOnBgColor;
		rb2.moveOnFontColor = rbfColor;
		rb2.getTextLabel().addMouseListener(roundButtonMouseListender);
		int rb2Width = rb2.getTextLabel().getText().length()*rbFontSize + rb2.getTextLabel().getIconTextGap() + rb2iconWidth + 2*rbMaglr;
		int rb2Height = rb1Height;
		JPanel p2 = new JPanel();
		p2.setBackground(topPanel.getBackground());
		p2.setLayout(new XYLayout());
		p2.add(rb2,new XYConstraints(1,1,rb2Width,rb2Height));
		int rb2Y = rb1Y;
		// The "more" button is placed to the left of the logout button, separated by the same
		// right margin.
		int rb2X = rb1X - rb2Width - rb1Mgright;
		topPanel.add(p2,new XYConstraints(rb2X-1,rb2Y-1,(rb2Width + 2),(rb2Height + 2)));
		
		//更多选项菜单
		
		moreOptionMenu = new JPopupMenu();
		moreOptionMenu.setBorder(BorderFactory.createLineBorder(new Color(209,217,222)));
		// A LinkedHashMap keeps menu items in insertion order; putting an existing key again
		// replaces its text and keeps its position.
		Map<String, String> moreopsMap = new LinkedHashMap<>();
		
		CarparkLocalConfig lcaoConf = ServiceUtil.getServiceContext().getCarparkLocalConfig();//客户端设置
		// isWanClient only changes the label of the server setting item, not whether it is shown.
		boolean isWanClient = lcaoConf.getHost_use() == 1 && lcaoConf.getNet_mode() == 2;

		moreopsMap.put("login_manage_web", "登录管理系统");//登录管理系统
		moreopsMap.put("sys_auth_info", "系统授权信息");//系统授权信息
		// With deploy type 1, the password item is shown only to the user whose code is "admin"; a
		// null session or user hides it.
		if(lcaoConf.getCarpark_deploy_type() != 1) {
			moreopsMap.put("modify_login_pwd", "修改登录密码");//修改登录密码
		}else {//部署类型为1时，只有管理员才能修改登录密码
			ApplicationService appSerivce = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			UserSession userSession = appSerivce.getUserSession();
			if(userSession!=null && userSession.getUser()!=null && "admin".equals(userSession.getUser().getUser_code())) {
				moreopsMap.put("modify_login_pwd", "修改登录密码");//修改登录密码
			}
			
		}
		
		moreopsMap.put("BlackWhilteList_Terminal", "黑白名单终端");//进入黑白名单终端管理
		// Host use 1 with deploy type other than 1 adds both version and server setting items;
		// other host uses get a version item labelled with online upgrade.
		if(lcaoConf.getHost_use() == 1 && lcaoConf.getCarpark_deploy_type() != 1) {
			moreopsMap.put("sys_version_upgrade", "系统版本");
			moreopsMap.put("modifylocalconfigServerIpPort", isWanClient?"云端通信秘钥设置":"服务器IP/端口设置");
		}else if(lcaoConf.getHost_use() == 1) {
			moreopsMap.put("sys_version_upgrade", "系统版本");
		}else {
			moreopsMap.put("sys_version_upgrade", "系统版本/在线升级");
		}

		// The call-answer setting is added only when a TRTC context exists and is not the
		// not-supported placeholder type.
		if(ServiceUtil.getServiceContext().getTRTCCloudContext()!=null && !(ServiceUtil.getServiceContext().getTRTCCloudContext() instanceof NotSupportedTRTCCloudContext)) {
			moreopsMap.put("set_accept_trtc_call", "车道呼叫接听设置");
		}
		Collection<MainMoreItemUI> connectionUi = ServiceUtil.getServiceContext().getMainUIPluginManager().getMainMoreItemUIs();
		if(connectionUi!=null) {
			for(MainMoreItemUI ui : connectionUi) {
				// Plugin keys get a "MAIN_MORE_UI:" prefix so they cannot collide with the
				// built-in commands; plugins sharing a key overwrite one another.
				moreopsMap.put("MAIN_MORE_UI:"+ui.getItemKey(), ui.getItemName());
			}
		}
		
		// Toggle item labels are fixed when the menu is built, so they reflect fullScreen and
		// hideChargeFeeDialog at that moment.
		if(fullScreen) {
			moreopsMap.put("full_screen_option", "退出全屏显示");
		}else {
			moreopsMap.put("full_screen_option", "全屏显示");
		}
		if(hideChargeFeeDialog) {
			moreopsMap.put("hide_charge_dialog_option", "显示正常收费框");
		}else {
			moreopsMap.put("hide_charge_dialog_option", "隐藏正常收费框");
		}
		
		ApplicationService appSerivce = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		UserSession userSession = appSerivce.getUserSession();
		// Only the admin user sees the fee visibility toggle; its item is kept in
		// enable_hide_fee_displayItem so its text can be changed later.
		if(userSession!=null && userSession.getUser()!=null && "admin".equals(userSession.getUser().getUser_code())) {
			if( ServiceUtil.isEnableNonAdminWatchFee()) {
				moreopsMap.put("CMD_enable_hide_fee_display", "禁止非管理员查看费用");
			}else{
				moreopsMap.put("CMD_enable_hide_fee_display", "允许非管理员查看费用");
			}
		}


		int itemFontSize = rootSize.height*12/768;
		Font itemFont =  new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),Font.PLAIN,itemFontSize);
		
		int xindex = 0;
		// All items share one width, measured from a fixed sample string, so the popup keeps a
		// constant width whatever the labels are.
		int itemWidth = SwingUtil.getStringFontSize("   登录管理系统管理系统管理  ", itemFont).width;
		for(Map.Entry<String, String> entry : moreopsMap.entrySet()) {
			// A separator goes between items, never before the first one.
			if(xindex >0 ) {
				moreOptionMenu.addSeparator();
			}
			String text = "   "+entry.getValue()+"   ";
			JMenuItem item = new JMenuItem(text);
			item.setActionCommand(entry.getKey());
			item.addActionListener(xActionListener);
			item.setFont(itemFont);
			item.setPreferredSize(new Dimension(itemWidth,2*itemFontSize+3));
			
			if("CMD_enable_hide_fee_display".equals(entry.getKey())) {
				enable_hide_fee_displayItem = item;
			}
			moreOptionMenu.add(item);
			xindex ++;
		}
		// The popup anchor is just below the "more" button.
		moreOptionMenuPoint = new Point(rb2X,rb2Y+rb2Height);

	}

	public  void setConfirmDialogAbsY(int y) {
		this.confirmDialogY = y;
	}
	
	public Dimension getConfirmDialogSize() {
		
		// Dialog width spans from the left edge of the center-left panel to the right edge of the
		// third right panel, less 1px, then 2px more are taken off.
		int w = centerRightPanel3XYConstraints.getX() + centerRightPanel3XYConstraints.getWidth() - centerLeftPanelXYConstraints.getX() - 1;
		int h = centerLeftPanelXYConstraints.getHeight() - confirmDialogY;
		return new Dimension(w-2,h);
	}
	public Point getConfirmDialogLocation() {
		
		int x = centerLeftPanel.getLocationOnScreen().x + 2;
		// When a line component is set, its on-screen top is used; otherwise the position is
		// computed from the frame's y, the panel offset and the stored dialog y.
		int y = this.confrimDialogLineComponent==null?(getY() + centerLeftPanelXYConstraints.getY()+ confirmDialogY):confrimDialogLineComponent.getLocationOnScreen().y;
		return new Point(x,y);
	}
	public Component getCenterLeftPanel() {
		return centerLeftPanel;
	}
	public XYConstraints getCenterLeftPanelXYConstraints() {
		return centerLeftPanelXYConstraints;
	}
	public JPanel createRoundPanel() {
		// Corner size scales with height: 16px at a 768px root height.
		int roundSize = (int)Math.round(rootSize.getHeight()*16.0/768.0);
		return RoundPanel.createPanelWithShadeBorder(roundSize, new Color(216, 221,225), new Color(235, 238, 242),new Color(233, 238, 242));
	}

	private AtomicBoolean resizeInit = new AtomicBoolean(false);
}
