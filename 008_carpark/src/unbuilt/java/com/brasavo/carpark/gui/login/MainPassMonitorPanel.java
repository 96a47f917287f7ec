/*
 * Runs the main monitoring screen of the carpark client: two side-by-side lane panes, each with a
 * live video canvas, a lane and camera picker, lane control buttons and a row of equipment state
 * icons, plus pass-record and presence-record panels set under them. On init the saved pane config
 * is resolved into a lane and camera per side by getChanelEquipment. Once the window opens, video
 * playback starts, the newest pass record is loaded and a 5-second timer starts refreshing the
 * state icons on the event thread. Button clicks arrive through onClick and are told apart by
 * command prefix. Menu choices go through two ActionListeners, and carpark events reach
 * handleEvent.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassChannelManager;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.app.RefreshPresenceRecordEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.VideoCanvas;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.gui.util.CarparkGuiUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Acts as the main-frame layer, as a carpark event listener and, through its own actionPerformed,
 * as the listener for special-car menu items; lane/camera menu items use the separate
 * actionListener field instead.
 */
public class MainPassMonitorPanel extends JPanel implements CarparkMainLayerPanel, CarparkEventListener,
		ActionListener {
	private static final long serialVersionUID = -3317277494094972513L;
	/**
	 * The two display panes; after init, leftPane hosts the pass-record panel and rightPane hosts
	 * the presence-record panel.
	 */
	private Panex leftPane;
	private Panex rightPane;
	/**
	 * 视屏无信号图片
	 */
	private Image noVideoImage;
	/**
	 * 出入场记录

	 */
	private MainPassRecordPanel passRecordPanel;

	private MainPresenceRecordPanel presenceRecordPanel;
	

	/**
	 * File name used both to read and to store this panel's runtime data under the "gui" group; it
	 * holds the keys leftcno, lefteno, rightcno and righteno.
	 */
	private static final String configName = "mainPassPane.conf";
	/**
	 * Loaded once in init if still null, and updated by the lane menu listener, which writes it
	 * back to file only when the resolved selection differs from it.
	 */
	private Properties guiPassMainConfig;
	
	/**
	 * Caches resized state icons by image name; a Boolean false value marks a name whose image
	 * could not be loaded, so later lookups skip reloading it.
	 */
	private Map<String, Object> eqSateIconMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Handle of the 5-second state refresh task; it being null is also what lets onWindowOpened
	 * run its startup work only once, and onMainWindowDispose cancels it.
	 */
	private ScheduledFuture<?> stateMoniterHandler;
	
	/**
	 * Frame passed to init, used later for sizing menus, confirm dialogs and exception passes.
	 */
	private CarparkMainFrame mainFrame;
	/**
	 * 异常发竿菜单
	 */
	private JPopupMenu specialCarMenu;
	/**
	 * 异常出口菜单字体大小
	 */
    private int specialCarMenuFontSize;
    /**
     * 异常出口菜单字体
     */
    private Font specialCarMenuFont;
    /**
     * 异常出口菜单选择宽度
     */
    private int specialCarMenuHeight;
    
    /**
     * 本面板正在展示
     */
    private volatile boolean isShowPanel=true;
    
    /**
     * 车道/摄像机选择菜单的监听器
     */
    private ActionListener actionListener = new ActionListener() {
    	// Both prefixes are two characters long, and actionPerformed strips selctLC.length()
    	// characters whichever prefix matched, so the prefixes must keep equal length.
    	private String selctLC = "L:";
    	private String selctRC = "R:";

    	@Override
    	public void actionPerformed(ActionEvent event) {
    		// Fires on the event thread. It resolves the new selection, saves it, and restarts
    		// video only on the side or sides whose lane or camera changed.
    		String cmd = event.getActionCommand();
    		if(cmd==null)return;
    		if(!cmd.startsWith(selctLC)&&!cmd.startsWith(selctRC))return;
    		//命令格式: 前缀+车道编号+"+"+摄像机编号
    		String key = cmd.substring(selctLC.length(), cmd.length());
    		// The last '+' splits lane from camera, so "L:A1+C7" gives lane "A1" and camera "C7",
    		// while "L:A1+" gives an empty camera for a lane with no camera entries.
    		int plu = key.lastIndexOf('+');
    		if(plu==-1)return;
    		String selectChannelNo = key.substring(0, plu);
    		String selectCameraNo = key.substring(plu+1, key.length());
    		// The chosen side is the one whose prefix matched; the other side keeps its choice
    		// unless the swap rule below applies.
    		boolean isLeft = cmd.startsWith(selctLC);
    		Panex selectpanex;
    		Panex notSelectPanex;
    		if(isLeft){
    			selectpanex = leftPane;
    			notSelectPanex = rightPane;
    		}else{
    			selectpanex = rightPane;
    			notSelectPanex = leftPane;
    		}
    		// Picking what the pane already shows is a no-op, which avoids stopping and restarting
    		// the same stream.
    		if(selectChannelNo.equals(selectpanex.chanelNo)&&selectCameraNo.equals(selectpanex.cameraNo)){
    			return;
    		}
    		// A draft config is built from the pick and the other side's current choice, then
    		// normalised through getChanelEquipment, which may drop non-local lanes or reassign
    		// cameras.
    		Properties newConfig = new Properties();
    		String notCno;
    		String notEno;
    		if(isLeft){
    			newConfig.setProperty("leftcno", selectChannelNo);
    			newConfig.setProperty("lefteno", selectCameraNo);
    			notCno = "rightcno";
    			notEno = "righteno";
    		}else{
    			newConfig.setProperty("rightcno", selectChannelNo);
    			newConfig.setProperty("righteno", selectCameraNo);
    			notCno = "leftcno";
    			notEno = "lefteno";
    		}
    		//另一侧选中了相同的摄像机时两侧互换
    		if(selectChannelNo.equals(notSelectPanex.chanelNo)&&selectCameraNo.equals(notSelectPanex.cameraNo)){
    			// Swap case: if the left pane picks what the right pane shows, the right pane
    			// takes the left's old lane and camera, so both panes never play the same source.
    			newConfig.setProperty(notCno, selectpanex.chanelNo);
    			newConfig.setProperty(notEno, selectpanex.cameraNo);
    		}else{
    			newConfig.setProperty(notCno, notSelectPanex.chanelNo);
    			newConfig.setProperty(notEno, notSelectPanex.cameraNo);
    		}
    		// newConfig0 records what was actually resolved, with an empty string for a side that
    		// has no lane or camera, so the stored file matches what the panes display.
    		KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>> ents =getChanelEquipment(newConfig);
    		KeyValueEntry<PassChannel, Equipment> leftEntry = ents.getKey();
    		KeyValueEntry<PassChannel, Equipment> rightEntry = ents.getValue();
    		Properties newConfig0 = new Properties();
    		newConfig0.setProperty("leftcno", leftEntry.getKey()==null?"":leftEntry.getKey().getChannelNo());
    		newConfig0.setProperty("lefteno", leftEntry.getValue()==null?"":leftEntry.getValue().getEquipmentNo());
    		newConfig0.setProperty("rightcno", rightEntry.getKey()==null?"":rightEntry.getKey().getChannelNo());
    		newConfig0.setProperty("righteno", rightEntry.getValue()==null?"":rightEntry.getValue().getEquipmentNo());
    		// Skips the file write when nothing changed.
    		if(!guiPassMainConfig.equals(newConfig0)){
    			guiPassMainConfig.putAll(newConfig0);
    			ServiceUtil.getServiceContext().storeRuntimeDataToFile("gui", configName, configName, guiPassMainConfig);
    		}
    		boolean playLeft = false;
    		boolean playRight = false;
    		// Same lane, new camera: only the camera number changes, since the lane label,
    		// commands and state icons stay valid. A different lane rebuilds the label and icons
    		// through setPanelChannel and setEqSateState1.
    		if(newConfig0.getProperty("leftcno").equals(leftPane.chanelNo)){
    			if(!newConfig0.getProperty("lefteno").equals(leftPane.cameraNo)){
    				stopPlayCamera0(leftPane.cameraNo);
    				leftPane.cameraNo = newConfig0.getProperty("lefteno");
    				playLeft = true;
    			}
    		}else{
    			// The old stream is stopped before the pane switches so the previous camera stops
    			// feeding this canvas.
    			stopPlayCamera0(leftPane.cameraNo);
    			leftPane.setPanelChannel(leftEntry.getKey(), leftEntry.getValue(), true);
    			setEqSateState1(leftPane);
    			playLeft = true;
    		}
    		if(newConfig0.getProperty("rightcno").equals(rightPane.chanelNo)){
    			if(!newConfig0.getProperty("righteno").equals(rightPane.cameraNo)){
    				stopPlayCamera0(rightPane.cameraNo);
    				rightPane.cameraNo = newConfig0.getProperty("righteno");
    				playRight = true;
    			}
    		}else{
    			stopPlayCamera0(rightPane.cameraNo);
    			rightPane.setPanelChannel(rightEntry.getKey(), rightEntry.getValue(), true);
    			setEqSateState1(rightPane);
    			playRight = true;
    		}
    		// Playback is posted with invokeLater so it runs after the layout and label changes
    		// above have been processed.
    		if(playLeft||playRight){
    			final boolean playLeft0 = playLeft;
    			final boolean playRight0 = playRight;
    			SwingUtilities.invokeLater(new Runnable() {
    				@Override
    				public void run() {
    					if(playLeft0)playCamera(leftPane, false);
    					if(playRight0)playCamera(rightPane, false);
    				}
    			});
    		}
    	}
    };
    
    /**
     * Holds the widgets and layout numbers of one lane pane: a top bar with the lane picker and
     * state icons, the video area, the row of control buttons and a divider line. intPanex must
     * run first, since every other method here reads the constraints it sets.
     */
    private class Panex{
		/**
		 * 面板
		 */
		JPanel panel;
		/**
		 * 放置在父面板坐标信息
		 */
		XYConstraints panelXYConstraints;
		/**
		 * 顶部面板
		 */
		JPanel topPanel;
		/**
		 * 顶部面板坐标信息
		 */
		XYConstraints topPanelConstraints;
		
		/**
		 * 车道编号
		 */
		String chanelNo = "";
		/**
		 * 视屏面板
		 */
		JPanel videoPanel;
		/**
		 * Canvas whose native component ID is stored in hwnd and handed to the camera action for
		 * playback.
		 */
		VideoCanvas videoCanvas;
		XYConstraints videoPanelConstraints;
		/**
		 * 最大长度的字数
		 */
		int maxTabFontCount = 8;
		/**
		 * 顶部面板字体大小
		 */
		int tabFontSize;
		/**
		 * 顶部面板按钮的高度
		 */
		int tabHeight;
		
		/**
		 * Width reserved at the left of the top bar for the lane picker button; setPanelChannel
		 * never lets the button grow past this value minus 2.
		 */
		int maxTopButtonSize;
		
		/**
		 * 按钮间隔
		 */
		int buttonMarginW = 0;
		
		/**
		 * 摄像头编号
		 */
		String cameraNo = "";
		/**
		 * 设备状态图标
		 */
		List<JLabel> eqStateLabelList;

		/**
		 * Size of one state icon cell; getImageIcon scales cached images to this size.
		 */
		Dimension eqStateSize;
		
		/**
		 * Native component ID of videoCanvas, set in onWindowOpened; while it is null, playCamera
		 * does nothing.
		 */
		Long hwnd = null;
		//哪个按钮可以选择车道
		CarparkMainFrame.RoundPanelButton selectChannelButton;
		/**
		 *按钮
		 */
		List<CarparkMainFrame.RoundPanelButton> roudButtonsList = new LinkedList<CarparkMainFrame.RoundPanelButton>();
		/**
		 * 设置车道选择菜单

		 */
		private JPopupMenu selectchanelMenu;

		/**
		 * Position of the divider line under the buttons; init places the record panels relative
		 * to it.
		 */
		private XYConstraints lineCons;
		
		/**
		 * Rewrites each button command so its text after the last '_' is this pane's camera
		 * number, e.g. "open_pole_" becomes "open_pole_C7". onClick dispatches on the prefix only
		 * and finds the pane through getPanex.
		 */
		void resetCmd(){
			CarparkMainFrame.RoundPanelButton t;
			int o;
			String s;
			for (Iterator<CarparkMainFrame.RoundPanelButton> it = roudButtonsList.iterator(); it.hasNext();) {
				t = it.next();
				// Commands that are empty or have no underscore are left as they are.
				if(t.getCmd()==null||t.getCmd().length()<=0)continue;
				o =t.getCmd().lastIndexOf('_');
				if(o==-1)continue;
				s = t.getCmd().substring(0, o+1)+this.cameraNo;
				t.setCmd(s);
			}
		}
		
		/**
		 * Shows a new lane and camera on the pane: it updates the numbers, sets the picker text
		 * (noLane or unknownLane as fallbacks), rewrites button commands and resizes the picker
		 * button to fit the text. repaint is false during init, before the panel is shown.
		 */
		void setPanelChannel(PassChannel channel,Equipment camera,boolean repaint){
			if(camera == null){
				this.cameraNo = "";
			}else{
				this.cameraNo = camera.getEquipmentNo();
			}
			String sx;
			
			if(channel ==null){
				this.chanelNo="";
				this.selectChannelButton.getTextLabel().setText(L.get("noLane"));
			}else{
				this.chanelNo = channel.getChannelNo();
				sx = channel.getChannel().getChannel_name();
				if(sx == null||sx.length() ==0)sx= L.get("unknownLane");
				this.selectChannelButton.getTextLabel().setText(sx);
			}
			this.resetCmd();
			
			// When the label has no font, a font of tabFontSize is used only to measure the text
			// width.
			Font f = this.selectChannelButton.getTextLabel().getFont();
			if(f==null){
				f =new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD),Font.PLAIN,this.tabFontSize);
			}	
			// Eight trailing spaces pad the measured text. Adding the icon gap and icon width
			// gives the button width, which is capped at maxTopButtonSize-2 so it stays inside its
			// holder panel.
			int xg = SwingUtil.getStringFontSize(this.selectChannelButton.getTextLabel().getText()+"        ",
					f).width;
			int rbwidth = xg+this.selectChannelButton.getTextLabel().
					getIconTextGap()+this.selectChannelButton.getTextLabel().getIcon().getIconWidth();
			int maxSize = this.maxTopButtonSize-2;
			if(rbwidth>maxSize)rbwidth = maxSize;
			
			// The button is removed and added again with new XYConstraints to apply the new width.
			Container pareant = this.selectChannelButton.getParent() ;
			pareant.remove(this.selectChannelButton);
			
			pareant.add(this.selectChannelButton,new XYConstraints(1,1,rbwidth,this.tabHeight));	
			if(repaint)pareant.repaint();
			
		}
		
		/**
		 * Builds the pane inside mainpanel at cons. All sizes scale from a 496x608 reference pane
		 * and a 768-pixel-high root, so a 496x608 pane gets 14-pixel margins, a 25-pixel top bar
		 * and a 260-pixel video area.
		 */
		void intPanex( CarparkMainFrame frame,MainPassMonitorPanel mainpanel,XYConstraints cons) {
			panel = frame.createRoundPanel();
			panel.setLayout(new XYLayout());
			panel.setBackground(Color.WHITE);
			panelXYConstraints = cons;
			mainpanel.add(panel, panelXYConstraints);

			topPanel = new JPanel();
			topPanel.setLayout(new XYLayout());
			topPanel.setBackground(panel.getBackground());
		    // Side and top margins scale with pane width and height, e.g. a pane 620 wide gives
		    // round(620*14/496)=18.
		    int mrginLeft = (int) Math.round(this.panelXYConstraints.getWidth()*14/496.0);
			int mrginTop = (int) Math.round(this.panelXYConstraints.getHeight()*14/608.0);
			
			int topPanelX = mrginLeft;
			int topPanelY = mrginTop;
			int topPanelWidth = this.panelXYConstraints.getWidth()-2*topPanelX;
			int topPanelHeight =(int)Math.round(panelXYConstraints.getHeight()*25/608.0);
			
			// The top bar starts 2 pixels left of the margin and is 2 pixels wider, so the picker
			// button, placed at x=1 inside its holder, lines up with the video edge.
			this.topPanelConstraints = new XYConstraints(topPanelX-2, topPanelY,topPanelWidth+2, topPanelHeight);
			
			panel.add(topPanel,this.topPanelConstraints);
			
			// Video font scales with root height: 16 at 768, 21 at 1024.
			int videoFontSize = (int) Math.round(frame.getRootSize().getHeight()*16/768.0);

			videoPanel = new JPanel();
			videoPanel.setBackground(panel.getBackground());
			videoPanel.setLayout(new GridLayout(1,1));
			
			videoCanvas = new VideoCanvas();
			videoCanvas.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN,videoFontSize));
			videoCanvas.setBackground(Color.black);
			videoCanvas.setForeground(Color.white);
			videoPanel.add(videoCanvas);
			
			// The video area spans the pane width minus both margins and sits right under the top
			// bar.
			int videoPanelWidth= this.panelXYConstraints.getWidth()-2*mrginLeft; 
			int videoPanelHeight= (int)Math.round(this.panelXYConstraints.getHeight()*260.0/608);
			int videoPanelX = mrginLeft;
			int videoPanelY = topPanelY+topPanelHeight;
			
			videoPanelConstraints = new XYConstraints(videoPanelX, videoPanelY, videoPanelWidth, videoPanelHeight);
			panel.add(videoPanel, this.videoPanelConstraints);
			
			videoCanvas.setNoVideoMessage(L.get("noVideoSignal"));
			videoPanel.setBorder(BorderFactory.createLineBorder(Color.decode("#BFBFBF"), 1));
			//初始化按钮
			initMidleButton(frame);
			//车道选择按钮
			initTopPanel(frame);
			
			// The picker menu is created empty here; popSelectchanelMenu rebuilds its items each
			// time it opens.
			selectchanelMenu =new JPopupMenu();
			
			selectchanelMenu.setBorder(BorderFactory.createLineBorder(new Color(209, 217, 222)));
		}
		
		/**
		 * Lays out the lane picker button at the left of the top bar and fills the rest with as
		 * many fixed-size state icon labels as fit. It needs buttonMarginW, which initMidleButton
		 * sets, so intPanex calls that method first.
		 */
		private void initTopPanel(CarparkMainFrame frame){
			// Sizes scale with root height: arc 8 and font 12 at 768.
			int arc = (int) Math.round(frame.getRootSize().getHeight()*8/768.0);
			
			CarparkMainFrame.RoundPanelButton rb = new CarparkMainFrame.RoundPanelButton(arc,arc);
			rb.setCmd( "main_select_channel_"+this.chanelNo);
			int rbFontSize = (int) Math.round(frame.getRootSize().getHeight()*12/768.0);

			Font font = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, rbFontSize);
			rb.getTextLabel().setToolTipText(L.get("buttonChageLaneTip"));
			rb.getTextLabel().setFont(font);
			rb.getTextLabel().setForeground(Color.WHITE);
			rb.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR)); 
			rb.setBorder(new RoundBorder(this.topPanel.getBackground(),  arc));
			rb.setBackground(Color.decode("#4994F9"));
			rb.getTextLabel().addMouseListener(frame.roundButtonMouseListender);
			roudButtonsList.add(rb);
			this.selectChannelButton = rb;
			// Arrow icon is three quarters of the font size wide with a 24:16 ratio, e.g. font 12
			// gives a 9x6 icon.
			int picWith = rbFontSize*3/4;
			int picHeight =(int) Math.round( picWith*16/24.0);
			rb.getTextLabel().setHorizontalTextPosition(SwingConstants.LEFT);
			rb.getTextLabel().setHorizontalAlignment(SwingConstants.CENTER);
			rb.getTextLabel().setIconTextGap(5);
			//计算宽度
			int rbwidth = 6*rbFontSize+rb.getTextLabel().
					getIconTextGap()+picWith;
			//计算最大宽度
			this.maxTopButtonSize=(this.maxTabFontCount+2)*rbFontSize+rb.getTextLabel().
					getIconTextGap()+picWith;
			
			// The button is a little taller than the bar (6/59 of its height), so its lower
			// rounded corners fall outside the bar.
			int mazz1 = (int) Math.round(this.topPanelConstraints.getHeight()*6/59.0);
			
			int rbHeight = this.topPanelConstraints.getHeight()+mazz1;
			this.tabFontSize = rbFontSize;
			this.tabHeight = rbHeight;
			Image downImage = CarparkGuiSkinUtil.getCarparkGuiSkin().
					newBufferedImage("ic_down_white");
			ImageIcon icon = new ImageIcon(SwingUtil.resizeImage(downImage,picWith, picHeight));
			rb.getTextLabel().setIcon(icon);
			JPanel p1 = new JPanel();
			p1.setBackground(this.topPanel.getBackground());
			p1.setLayout(new XYLayout());
			p1.add(rb,new XYConstraints(1,1,rbwidth,rbHeight));
			
			
			// The holder is always maxTopButtonSize wide. With font 12, icon gap 5 and icon 9 that
			// is 10*12+5+9=134 pixels, so the icons never overlap the widest picker text.
			this.topPanel.add(p1,new XYConstraints(0,0, this.maxTopButtonSize, this.topPanelConstraints.getHeight()));
			
			int labHeight = this.topPanelConstraints.getHeight();
			
			int labWidth =labHeight;
			//图标间隔
			int marginSize = this.buttonMarginW;
			//剩余宽度：
			int reMainWidth = this.topPanelConstraints.getWidth()-this.maxTopButtonSize;
			//剩余宽度可放置的设备状态图标个数
			int count =reMainWidth/(labWidth+marginSize);
			
			// Count example: bar width 470, reserve 134, icons 25 wide with a 10-pixel gap give
			// (470-134)/35=9 labels. A bar too narrow gives an empty list, and setEqSateState1
			// then returns at once.
			if(count>0){
				this.eqStateLabelList = new ArrayList<JLabel>(count);
			}else{
				this.eqStateLabelList = new LinkedList<JLabel>();
			}
			// Icons are shifted down by 5/59 of the bar height.
			int mazz = (int) Math.round(labHeight*5/59.0);
			int y = (this.topPanelConstraints.getHeight()- labHeight)/2+mazz;
			// Labels are placed from the right edge leftward, so the first label in
			// eqStateLabelList, which gets the highest-priority equipment, sits rightmost.
			int x = this.topPanelConstraints.getWidth()-labWidth;
			this.eqStateSize = new Dimension(labWidth,labHeight);
			for (int i = 0; i < count; i++) {
				JPanel p = new JPanel();
				p.setBackground(this.topPanel.getBackground());
				p.setLayout(new GridLayout(1,1));
				JLabel l = new JLabel();
				l.setHorizontalAlignment(SwingConstants.CENTER);
				p.add(l);
				this.topPanel.add(p,new XYConstraints(x,y,labWidth,labHeight));
				x=x-(labWidth+marginSize);;
				eqStateLabelList.add(l);
			}
		}
		
		
		/**
		 * Lays out the four lane buttons in a row under the video, spreading the leftover width
		 * between them, then adds the divider line. At init chanelNo is still empty, so the
		 * commands are just the prefixes until resetCmd rewrites them.
		 */
		private void initMidleButton(CarparkMainFrame frame){
			Map<String,KeyValueEntry<String, Integer>> buttons = new LinkedHashMap<String, KeyValueEntry<String,Integer>>();
			//路面识别
			String handRegPlatePrefix = "hand_reg_plate_";
			//手动过车
			String chanelPlatePassPrefix = "chanel_plate_pass_";
			//软件关闸
			String closePolePrefix = "close_pole_";
			//软件开闸
			String openPolePrefix = "open_pole_";
			
			// LinkedHashMap keeps the put order, which sets both the left-to-right order and the
			// colour split by index below.
			buttons.put(handRegPlatePrefix+this.chanelNo,new KeyValueEntry<String, Integer>(L.get("buttonDetectPlate"), null));
			buttons.put(chanelPlatePassPrefix+this.chanelNo,new KeyValueEntry<String, Integer>(L.get("buttonManualPass"), null));
			buttons.put(closePolePrefix+this.chanelNo,new KeyValueEntry<String, Integer>(L.get("buttonCloseBarrierGate"), null));
			buttons.put(openPolePrefix+this.chanelNo,new KeyValueEntry<String, Integer>(L.get("buttonOpenBarrierGate"), null));
			// Arc and font scale with root height: 8 and 14 at 768.
			int arc = (int) Math.round(frame.getRootSize().getHeight()*8/768.0);
			Border border  = new RoundBorder(this.panel.getBackground(), arc);
			Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
			Color rbFontColor = Color.decode("#FFFFFF"); 
			
			int rbFontSize = (int) Math.round(frame.getRootSize().getHeight()*14/768.0);
			Color rbMoveOutColor1 = Color.decode("#00b3ca");
			Color rbMoveOnColor1 = Color.decode("#0093a6");
			
			Color rbMoveOutColor2 = Color.decode("#38a0f4");
			Color rbMoveOnColor2 = Color.decode("#1690f3");
			
			Font font = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, rbFontSize);

			int x = this.videoPanelConstraints.getX();
			int totalSize = this.videoPanelConstraints.getWidth();
			
			int marginTop = (int) Math.round(this.panelXYConstraints.getHeight()*8/608.0);
			int y = marginTop+this.videoPanelConstraints.getY()+this.videoPanelConstraints.getHeight();
			int height = (int) Math.round(panelXYConstraints.getHeight()*30/608.0);
			int totalx = 0;
			// Each width is the label text plus four padding spaces, measured in the button font
			// and stored back into the entry for the placement loop.
			for (Map.Entry<String, KeyValueEntry<String, Integer>> en: buttons.entrySet()) {
				int width = SwingUtil.getStringFontSize(en.getValue().getKey()+"    ",
						font).width;
				en.getValue().setValue(width);
				totalx=totalx+width;
			}
			// Equal gap over the three spaces between four buttons; it is clamped to 0 when the
			// text is wider than the video area.
			int grap0 = 	(totalSize-totalx)/(buttons.size()-1);
			if(grap0<0)grap0=0;
			int grap1 = 0;
			int grap = grap0;
			// Gaps are capped at 10 pixels, and the width left over goes into one extra space
			// after the third button. Example: area 468, text 400: grap0=68/3=22, grap=10,
			// grap1=(22-10)*3=36, so the row spans 400+30+36=466 pixels.
			if(grap>10){
				grap = 10;
				grap1 = (grap0-grap) * (buttons.size()-1);
			}
			this.buttonMarginW = grap;
			int index = 0;
			 
			for (Map.Entry<String, KeyValueEntry<String, Integer>> en: buttons.entrySet()) {
				CarparkMainFrame.RoundPanelButton rb = new CarparkMainFrame.RoundPanelButton(arc,arc);
				rb.setCmd(en.getKey());
				rb.getTextLabel().setFont(font);
				rb.getTextLabel().setForeground(rbFontColor);
				rb.getTextLabel().setText(en.getValue().getKey());
				rb.getTextLabel().setCursor(handCursor);
				
				if(en.getKey().startsWith(handRegPlatePrefix)){
					rb.getTextLabel().setToolTipText(L.get("buttonDetectPlateTip"));
				}else if(en.getKey().startsWith(chanelPlatePassPrefix)){
					rb.getTextLabel().setToolTipText(L.get("buttonManualPassTip"));
				}else if(en.getKey().startsWith(closePolePrefix)){
					rb.getTextLabel().setToolTipText(L.get("buttonCloseBarrierGateTip"));
				}else if(en.getKey().startsWith(openPolePrefix)){
					rb.getTextLabel().setToolTipText(L.get("buttonOpenBarrierGateTip"));
				}
				rb.setBorder(border);
				// The first three buttons get one colour pair and the fourth a different pair,
				// with hover colours set separately.
				if(index <3){
					rb.setBackground(rbMoveOutColor1);
					rb.setMoveOutBgColor(rbMoveOutColor1);;
					rb.setMoveOnBgColor(rbMoveOnColor1);
				}else{
					rb.setBackground(rbMoveOutColor2);
					rb.setMoveOutBgColor(rbMoveOutColor2);;
					rb.setMoveOnBgColor(rbMoveOnColor2);
				}
				rb.getTextLabel().addMouseListener(frame.roundButtonMouseListender);
				JPanel p1 = new JPanel();
				p1.setBackground(this.panel.getBackground());
				p1.setLayout(new XYLayout());
				p1.add(rb,new XYConstraints(1,1,en.getValue().getValue(),height));
				// The holder is 2 pixels larger on each axis and offset by -1, with the button at
				// (1,1), so the rounded border is not clipped.
				this.panel.add(p1,new XYConstraints(x-1,y-1,2+en.getValue().getValue(),height+2));
				x=x+grap+en.getValue().getValue();;
				// After index 2, the third button, the extra width grap1 is added, pushing the
				// last button toward the right edge.
				if(index==2&&grap1>0){
					x= x+grap1;
				}
				roudButtonsList.add(rb);
				index++;
			}
			
			int marginTop1 = (int) Math.round(this.panelXYConstraints.getHeight()*10/608.0);
			JPanel linelabel 	 = new JPanel();
			linelabel.setOpaque(true);
			linelabel.setBackground(Color.decode("#DBDBDB"));
			// Divider height is 1/608 of the pane height, which rounds to 0 below about 304
			// pixels.
			int lineHeight = (int) Math.round(this.panelXYConstraints.getHeight()*1/608.0);
			int lineWidth = this.videoPanelConstraints.getWidth();
			int lineX= this.videoPanelConstraints.getX();
			int lineY = y+height+marginTop1;
			// The frame gets the divider's Y, which it uses to place confirm dialogs.
			frame.setConfirmDialogAbsY(lineY);
			this.lineCons = new XYConstraints(lineX, lineY, lineWidth, lineHeight);
			this.panel.add(linelabel,this. lineCons);
		}
	}
   
	
	/**
	 * Accessors returning the record panels built in init; both are null before init.
	 */
	public MainPresenceRecordPanel getPresenceRecordPanel(){
		return this.presenceRecordPanel;
	}
	
	public MainPassRecordPanel getMainPassRecordPanel(){
		return this.passRecordPanel;
	}
	
	/**
	 * Can be called from the scheduler thread. The work is posted to the event thread and skipped
	 * while the panel is hidden; isShowPanel is volatile so the flag set by disSelected is seen
	 * here.
	 */
	public void setEqsState(){
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(isShowPanel){
					setEqsState0();
				}
			}
		});
	}
	
	/**
	 * Runs on the caller's thread with no visibility check; init, doSelect and the event-thread
	 * runnable use it.
	 */
	private void setEqsState0(){
		this.setEqSateState1(this.leftPane);
		this.setEqSateState1(this.rightPane);
	}
	
	/**
	 * Clears tooltip, icon and text, each only when set, so empty labels are not touched on every
	 * refresh.
	 */
	private void clearEqSate(JLabel label){
		if(label!=null){
			String sx = label.getToolTipText();
			if(sx ==null)sx = "";
			if(!sx.equals(""))label.setToolTipText(null);
			if(label.getIcon()!=null)label.setIcon(null);
			if(label.getText()!=null&&label.getText().length()>0)label.setText(null);
		}
	}

	/**
	 * Loads a skin image once per name, scales it to eqStateSize and caches it. A missing image is
	 * remembered as false, and later calls return null without hitting the skin loader again. The
	 * first call's size is cached for that name.
	 */
	private ImageIcon getImageIcon(String name,Dimension eqStateSize){
		Object obj = this.eqSateIconMap.get(name);
		if(obj == null){
			BufferedImage image = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage(name);
			if(image ==null){
				this.eqSateIconMap.put(name,false);
				return null;
			}else{
				ImageIcon icon = new ImageIcon(SwingUtil.resizeImage(image,eqStateSize.width,eqStateSize.height));
				this.eqSateIconMap.put(name,icon);
				return icon;
			}
		}else{
			if(obj instanceof ImageIcon){
				return (ImageIcon)obj;
			}else {
				return null;
			}
		}

	}
	/**
	 * Fills the pane's state labels from its lane's equipment in priority order, one piece per
	 * label. Labels past the equipment count are cleared, and equipment past the label count is
	 * not shown.
	 */
	private void setEqSateState1(Panex pane){
		List<JLabel> eqStateLabelList0 =  pane.eqStateLabelList;
		if(eqStateLabelList0==null||eqStateLabelList0.isEmpty())return;
		PassChannel channel =null;
		List<Equipment> eqList=null;
		// Equipment is looked up again through the channel manager on each call, so the current
		// list and states are shown.
		if(pane.chanelNo!=null&&pane.chanelNo.length()>0){
			channel = ServiceUtil
					.getServiceContext().getPassChannelManager()
					.getPassChannel(pane.chanelNo);
			if(channel!=null){
				eqList =channel.getEquipmentList();
			}
		}
		// No lane, unknown lane or no equipment: every label is cleared.
		if(eqList ==null||eqList.isEmpty()){
			for (JLabel label : eqStateLabelList0) {
				this.clearEqSate(label);
			}
			return ;
		}
		
		
		PriorityQueue<Equipment> queue;
		{
			// Types 33, 9 and 10 map to -33, -32 and -31, so they come first in that order, ahead
			// of any type above -31. Equal types are ordered by equipment number as a string, e.g.
			// "C10" before "C2".
			queue = new PriorityQueue<Equipment>(eqList.size(),new Comparator<Equipment>(){
				private int getType(Equipment eq){
					if(eq.getType() == 33){
						return -33;
					}else if(eq.getType() ==9){
						return -32;
					}else if(eq.getType() ==10){
						return -31;
					}else{
						return eq.getType(); 
					}
				}
	
				@Override
				public int compare(Equipment eq1, Equipment eq2) {
					//摄像头优先级最高
					int type1 = this.getType(eq1);
					int type2 = this.getType(eq2);
					
					if(type1 == type2){
						// Ties compare equipment numbers, so every equipment here needs a non-null
						// number.
						return eq1.getEquipmentNo().compareTo(eq2.getEquipmentNo());
					}else{
						return Integer.compare(type1, type2);
					}
				}
				
			});
			
			for (Equipment eq : eqList) {
				queue.offer(eq);
			}
		}
		
		Equipment eq;
		String name;
		ImageIcon icon ;
		int eqType=0;
		StringBuilder toolTip;
		String tooTipx;
		String x;
		String ip;
		// Labels are filled in list order, which is right to left on screen, each taking the next
		// item polled from the queue.
		for (JLabel label : eqStateLabelList0) {
			eq = queue.poll();
			if(eq == null){
				this.clearEqSate(label);
				continue;
			}
			eqType=eq.getType();
			EquipmentState state = eq.getEquipmentState();
			// A null state counts as DISCONNECTED for both the icon and the tooltip.
			if(state ==null)
				state = EquipmentState.DISCONNECTED;
			// Icon names follow "eq_<type>_<state>", e.g. "eq_9_DISCONNECTED"; with no matching
			// image the label shows no icon.
			name = "eq_"+eqType+"_"+state.name();
			icon = this.getImageIcon(name, pane.eqStateSize);
			
			// Cached icons are shared instances, so the identity check skips setIcon when the same
			// icon is already shown.
			if(label.getIcon()!=icon)
				label.setIcon(icon);
			
			toolTip  = new StringBuilder();
			toolTip.append(eq.getName());
			ip = eq.getIp(); 
			if(ip!=null&&ip.length()>0){
				toolTip.append('[');
				toolTip.append(ip);
				toolTip.append(']');
			}
			// Every state other than DISCONNECTED is shown with the connected text.
			if(state == EquipmentState.DISCONNECTED){
				toolTip.append(" ");
				toolTip.append(L.get("disconnected"));
			}else{
				toolTip.append(" ");
				toolTip.append(L.get("connected"));
			}
			
			
			// The tooltip is set only when its text changes, which keeps the 5-second refresh from
			// resetting unchanged labels.
			tooTipx = toolTip.toString();
			x = label.getToolTipText();
			if(!tooTipx.equals(x))
				label.setToolTipText(tooTipx);
		}
		
	}

	
	/**
	 * Builds the layout for the given size, resolves the saved lane and camera choice into the two
	 * panes and shows the state icons. Playback, record loading and event registration wait for
	 * windowOpened.
	 */
	@Override
	public void init(Dimension size,CarparkMainFrame frame){
		this.mainFrame = frame;
		// Reading happens only once; a later init reuses the config already held.
		if(this.guiPassMainConfig == null){
			this.guiPassMainConfig = ServiceUtil.getServiceContext().readLocalRuntimeData("gui", configName,configName);
		}
		
		
		this.setLayout(new XYLayout());
		this.leftPane = new Panex();
		
		int x = 1;
		int y = 1;
		
		int w = size.width-2*x;
		int h = size.height-2*y;
		//存放在左右面板之间的横向间隔分割线,1280时,取14:
		int  margx = (int) Math.round(frame.getRootSize().getWidth()*14/1280.0);
		
		// Layout example at 1280 wide with size 1000x620: w=998, h=618, gap 14, each pane
		// (998-14)/2=492 wide, left pane at x=1.
		int xleft = x;
		int ymargin = y;
		// Integer division can leave one pixel unused at the right when w-margx is odd.
		int leftPanelWidth = (w-margx)/2;
		int leftPanelHeight = h;
		
		XYConstraints leftcons = new XYConstraints(xleft, ymargin, leftPanelWidth, leftPanelHeight);
		this.leftPane.intPanex(frame,this, leftcons);
		
		// xleft becomes the right pane's x, 1+492+14=507 in the example. xleft+leftPanelWidth,
		// later given to the frame as the confirm dialog line, is therefore the right pane's right
		// edge.
		xleft=xleft+leftPanelWidth+margx;
		this.rightPane = new Panex();
		XYConstraints rightcons = new XYConstraints(xleft, ymargin, leftPanelWidth, leftPanelHeight);
		this.rightPane.intPanex(frame,this,rightcons);
		
		/**
		 * 出入场记录
		 */
		this.passRecordPanel = new MainPassRecordPanel();
		// The record panel takes the space from just below the divider to the pane bottom, with
		// margins of 8/608 of pane height above and below.
		int rplamarginTop = (int) Math.round(this.leftPane.panelXYConstraints.getHeight()*8/608.0);
		Dimension passRecordSize = new Dimension(this.leftPane.lineCons.getWidth(),
				leftcons.getHeight()-this.leftPane.lineCons.getY()-this.leftPane.lineCons.getHeight()-2*rplamarginTop);

		// Placed by the divider's X and width, so it lines up with the video area and buttons.
		this.leftPane.panel.add(this.passRecordPanel, new XYConstraints(this.leftPane.lineCons.getX(), 
				this.leftPane.lineCons.getY()+this.leftPane.lineCons.getHeight()+rplamarginTop,
				passRecordSize.width,passRecordSize.height));
		
		
		this.passRecordPanel.setBackground(this.leftPane.panel.getBackground());
		this.passRecordPanel.init(passRecordSize,frame);
		
		/**
		 * 在场车辆
		 */
		this.presenceRecordPanel = new MainPresenceRecordPanel();
		int rplamarginTop0 = (int) Math.round(this.rightPane.panelXYConstraints.getHeight()*8/608.0);
		Dimension presenceRecordPanelSize = new Dimension(this.rightPane.lineCons.getWidth(),
				rightcons.getHeight()-this.rightPane.
				lineCons.getY()-this.rightPane.lineCons.getHeight()-2*rplamarginTop0);
			
		this.rightPane.panel.add(this.presenceRecordPanel, new XYConstraints(this.rightPane.lineCons.getX(), 
				this.rightPane.lineCons.getY()+this.rightPane.lineCons.getHeight()+rplamarginTop0,
				presenceRecordPanelSize.width,presenceRecordPanelSize.height));
		this.presenceRecordPanel.setBackground(this.rightPane.panel.getBackground());
		this.presenceRecordPanel.init(presenceRecordPanelSize,frame);
		
		//确认框的横向位置
		frame.setConfirmDialogLineX(xleft+leftPanelWidth);
		
		specialCarMenu = new JPopupMenu();
		specialCarMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
		// Special-car menu sizes scale with root height: font 14 and item height 25 at 768.
		this.specialCarMenuFontSize = (int) Math.round(frame.getRootSize().getHeight()*14/768.0);
		this.specialCarMenuFont=new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN,this.specialCarMenuFontSize);
		this.specialCarMenuHeight = (int) Math.round(frame.getRootSize().getHeight()*25/768.0);
		// The stored config may name lanes that no longer exist or are not local;
		// getChanelEquipment resolves it against the current channels and fills gaps.
		KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>> ents =this.getChanelEquipment(this.guiPassMainConfig);
		KeyValueEntry<PassChannel, Equipment> leftEntry = ents.getKey();
		KeyValueEntry<PassChannel, Equipment> rightEntry = ents.getValue();
		this.leftPane.setPanelChannel(leftEntry.getKey(), leftEntry.getValue(), false);
		this.rightPane.setPanelChannel(rightEntry.getKey(), rightEntry.getValue(), false);
		// Icons are filled now so they show before the first timer tick, which comes 5 seconds
		// after the window opens.
		this.setEqsState0();
		// The remaining startup runs from windowOpened, once the canvases can report a component
		// ID.
		frame.addWindowListener(new WindowAdapter(){
			@Override
			public void windowOpened(WindowEvent e) {
				onWindowOpened();
			}
		});
	}
	
	/**
	 * One-time startup after the frame opens: it starts the state timer, takes the canvas IDs,
	 * loads the newest pass record in the background, registers for events, reloads presence
	 * records and starts both streams.
	 */
	private void onWindowOpened(){
		// The null check keeps later windowOpened events from scheduling a second timer or
		// registering twice.
		if(this.stateMoniterHandler == null){
			//设置设备状态监视器
			this.stateMoniterHandler = ServiceUtil.getServiceContext().getScheduledExecutorService().
					scheduleAtFixedRate(
							new Runnable(){
								public void run(){
									setEqsState();
								}
							}
					, 5, 5, TimeUnit.SECONDS);
		
			// hwnd is set here and nowhere else, so playCamera calls made before the window opens
			// return without doing anything.
			this.leftPane.hwnd = CarparkGuiUtil.getComponentID(this.leftPane.videoCanvas);
			this.rightPane.hwnd =  CarparkGuiUtil.getComponentID(this.rightPane.videoCanvas);
			
			// The database query runs on the worker pool, so the window opening does not wait for
			// it.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				public void run(){
					try {
						SearchParam searchParam  = new SearchParam();
						//部署类型为1时按本机车道查询,否则按本机机器号查询
						if(ServiceUtil.getServiceContext().getCarparkLocalConfig()
								.getCarpark_deploy_type().intValue()== 1){
							List<String> list = new LinkedList<String>();
							Enumeration<PassChannel> channels= ServiceUtil
											.getServiceContext().getPassChannelManager().getChannels();
							if(channels!=null){
								while(channels.hasMoreElements()){
									PassChannel c = channels.nextElement();
									if(c.isLocalHostChannel()){
										list.add(c.getChannelNo());
									}
								}
							}
								
							// With deploy type 1 but no local lanes, the query falls back to the
							// host number. A single lane uses an equality test and several use an
							// IN list.
							if(list.isEmpty()){
									searchParam.addEQ("pass_host_no", ServiceUtil
											.getServiceContext().getLocalHostNo());
							}else{
								if(list.size() == 1){
									searchParam.addEQ("pass_channel_no", list.get(0));
								}else{
									searchParam.addINList("pass_channel_no",list );
								}
							}
						}else{
							searchParam.addEQ("pass_host_no", ServiceUtil
									.getServiceContext().getLocalHostNo());
						}
						
						// Time window is from two months ago up to now with milliseconds cleared,
						// e.g. now 10:15:30.250 gives an upper bound of 10:15:30.000 and a lower
						// bound two calendar months earlier.
						Calendar cl = Calendar.getInstance();
						cl.set(Calendar.MILLISECOND, 0);
						searchParam.addLTE("pass_time",cl.getTime());
						cl.add(Calendar.MONTH, -2);
						searchParam.addGTE("pass_time",cl.getTime());
						// Newest pass first; for equal times the lower area_level comes first.
						searchParam.setOrerbySql("pass_time DESC ,area_level ASC");
						CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						// Page 1 of size 1 with no count query, so selectOne fetches at most the
						// single newest row.
						Pagination pagination = new Pagination();
						pagination.setNeedQueryCount(false);
						pagination.setGotoPage(1);
						pagination.setPageSize(1);
						pagination.setRecordsCount(1L);
						CarparkPassRecord record = (CarparkPassRecord) daoService.selectOne(searchParam,
								CarparkPassRecord.class, pagination);
						// With no record in the window, the pass panel is left as it is.
						if(record!=null){
							MainPassMonitorPanel.this.passRecordPanel.setPassRecord(record);
						}
						
					} catch (Exception e) {
						// Failures are only logged; the panel stays usable without the initial
						// record.
						GuiLog.getLog().warn("", e);
					}
					
				}
			});
			
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(this);
			this.presenceRecordPanel.reload();
			
			this.playCamera(this.leftPane, true);
			this.playCamera(this.rightPane,  true);
		}
		
	}
	
	
	/**
	 * Resolves a config into (left lane, left camera) and (right lane, right camera), taking only
	 * local-host lanes. Left prefers an entry lane (no exit areas) and right an exit lane. Cameras
	 * come from the lane's type-33 list, honoring lefteno and righteno. Example: one local exit
	 * lane A with C1 and C2 and an empty config gives right=A; left also gets A because it has two
	 * entries, left camera C1, right camera C2.
	 */
	private KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>> 
		getChanelEquipment(Properties config){
		PassChannelManager channelManager = ServiceUtil.getServiceContext().getPassChannelManager();
		PassChannel leftChanel = null;
		PassChannel rightChannel = null;
		
		String leftChanelNo = config.getProperty("leftcno");
		String rightChanelNo = config.getProperty("rightcno");
		
		// A configured lane is kept only if it exists and is local; otherwise that side is filled
		// below.
		if(leftChanelNo!=null&&leftChanelNo.length()>0){
			PassChannel c = channelManager.getPassChannel(leftChanelNo);
			if(c!=null&&c.isLocalHostChannel())
				leftChanel =c;
		}
		
		if(rightChanelNo!=null&&rightChanelNo.length()>0){
			PassChannel c = channelManager.getPassChannel(rightChanelNo);
			if(c!=null&&c.isLocalHostChannel())
				rightChannel = c;
		}
		
		// A lane counts as an exit when its ChannelArea has a non-empty exit-area list; with no
		// map or no entry it counts as an entry lane.
		Map<String, ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		
		ChannelArea ca;
		boolean isEnter=false;
		// Both sides set to the same lane. With more than one type-33 entry it stays on both
		// sides, one camera each; with one or none it stays only on left for an entry lane and
		// only on right for an exit lane.
		if(leftChanel!=null&&rightChannel!=null){
			if(leftChanel.getChannelNo().equals(rightChannel.getChannelNo())){
				List<Equipment> chanelCameraList = leftChanel.
						getEquipmentList(33);
				if(chanelCameraList!=null&&chanelCameraList.size()>1){
					
				}else{
					isEnter=true;
					if(channelAreaMap!=null){
						ca = channelAreaMap.get(leftChanel.getChannelNo());
						if(ca!=null&& ca.getExitAreas()!=null&&!ca.getExitAreas().isEmpty()){
							isEnter = false;
						}
					}
						
					if(isEnter){
						rightChannel=null;
					}else{
						leftChanel=null;
					}
				}
					
			}
		}
		
		
		
		// Each open side is filled from the other local lanes, skipping lanes already chosen: left
		// polls entry lanes first, then exit lanes; right polls exit lanes first, then entry
		// lanes.
		if(leftChanel==null||rightChannel==null){
			Enumeration<PassChannel> channels = channelManager.getChannels();
			LinkedList<PassChannel> enterChanels = new LinkedList<PassChannel>();
			
			LinkedList<PassChannel> exitChanels = new  LinkedList<PassChannel>();
			
			PassChannel c;
			
			while(channels.hasMoreElements()){
				c = channels.nextElement();
				// Lanes of other hosts are never offered.
				if(!c.isLocalHostChannel())continue;
				
				if(leftChanel!=null&&c.getChannelNo().equals(leftChanel.getChannelNo())){
					continue;
				}
				if(rightChannel!=null&&c.getChannelNo().equals(rightChannel.getChannelNo())){
					continue;
				}
				
				isEnter=true;
				if(channelAreaMap!=null){
					ca = channelAreaMap.get(c.getChannelNo());
					if(ca!=null&& ca.getExitAreas()!=null&&!ca.getExitAreas().isEmpty()){
						isEnter = false;
					}
				}
				if(isEnter){
					enterChanels.offer(c);
				}else{
					exitChanels.offer(c);
				}
				
			}
			// Right is filled only after left, so with two entry lanes and no exit lane left gets
			// the first and right the second.
			if(leftChanel==null){
				 leftChanel =enterChanels.poll();
			}
			if(rightChannel==null){
				rightChannel = exitChanels.poll();
			}
			if(leftChanel==null)
				leftChanel = exitChanels.poll();
			if(rightChannel==null)	
				rightChannel = enterChanels.poll();
		}
		
		
		Equipment leftCamera=null;
		Equipment rightCamera=null;
		
		List<Equipment> leftChanelCameraList = null;
		List<Equipment> rightChanelCameraList = null;
		// One side still empty: if the other side's lane has more than one type-33 entry, the
		// empty side shares that lane, and both sides draw from one list.
		if(leftChanel!=null&&rightChannel==null){
			leftChanelCameraList = 
					leftChanel.getEquipmentList(33);
			if(leftChanelCameraList!=null&&leftChanelCameraList.size()>1){
				rightChannel = leftChanel;
				rightChanelCameraList = leftChanelCameraList;
			}
		}else if(leftChanel==null&&rightChannel!=null){
			rightChanelCameraList = 
					rightChannel.getEquipmentList(33);
			if(rightChanelCameraList!=null&&rightChanelCameraList.size()>1){
				leftChanel = rightChannel;
				leftChanelCameraList = rightChanelCameraList;
			}
		}else if(leftChanel!=null&&rightChannel!=null){
			// For a shared lane, both sides use the same list object, so a camera removed for left
			// can't also be picked for right.
			if(leftChanel.getChannelNo().equals(rightChannel.getChannelNo())){
				leftChanelCameraList = 
						leftChanel.getEquipmentList(33);
				rightChanelCameraList = leftChanelCameraList;
			}else{
				leftChanelCameraList = 
						leftChanel.getEquipmentList(33);
				rightChanelCameraList = 
						rightChannel.getEquipmentList(33);
			}
		}
		
		// A configured camera number is matched within the side's list; a number not in the list
		// falls through to the first-entry default below.
		if(leftChanelCameraList!=null&&!leftChanelCameraList.isEmpty()){
			String configeqNo = config.getProperty("lefteno");
			if(configeqNo!=null&&configeqNo.length()>0){
				for (Iterator<Equipment> it = leftChanelCameraList.iterator(); it.hasNext();) {
					Equipment eq = it.next();
					if(configeqNo.equals(eq.getEquipmentNo())){
						leftCamera =eq;
						// The matched entry is removed from the list returned by getEquipmentList,
						// so the default pick for the other side cannot take it again.
						it.remove();
						break;
					}
				}
			}
		}
		
		if(rightChanelCameraList!=null&&!rightChanelCameraList.isEmpty()){
			String configeqNo = config.getProperty("righteno");
			if(configeqNo!=null&&configeqNo.length()>0){
				for (Iterator<Equipment> it = rightChanelCameraList.iterator(); it.hasNext();) {
					Equipment eq = it.next();
					if(configeqNo.equals(eq.getEquipmentNo())){
						rightCamera =eq;
						it.remove();
						break;
					}
				}
			}
		}
	
		// Defaults take the first remaining entry, removing it for the same reason.
		if(leftCamera == null&&leftChanelCameraList!=null
				&&!leftChanelCameraList.isEmpty()){
			leftCamera=leftChanelCameraList.remove(0);
		}
		if(rightCamera == null&&rightChanelCameraList!=null
				&&!rightChanelCameraList.isEmpty()){
			rightCamera=rightChanelCameraList.remove(0);
		}
		
		// Two separate lanes can still yield the same equipment number; right then shows no camera
		// instead of a duplicate stream.
		if(leftCamera!=null&&rightCamera!=null){
			if(rightCamera.getEquipmentNo().equals(leftCamera.getEquipmentNo()))
				rightCamera= null;
		}
		
		
		KeyValueEntry<PassChannel, Equipment> leftEntry =
				new KeyValueEntry<PassChannel, Equipment>(leftChanel, leftCamera);
		
		KeyValueEntry<PassChannel, Equipment> rightEntry =
				new KeyValueEntry<PassChannel, Equipment>(rightChannel, rightCamera);
		return new KeyValueEntry<KeyValueEntry<PassChannel, Equipment>, KeyValueEntry<PassChannel, Equipment>>(
				leftEntry, rightEntry);
	}

	
	/**
	 * Called when another layer is shown: it stops icon updates through isShowPanel, tells both
	 * record panels, and hides the special-car menu. Streams and the timer keep running.
	 */
	@Override
	public void disSelected() {
		this.isShowPanel=false;
		if(this.presenceRecordPanel!=null){
			this.presenceRecordPanel.onDisSelect();
		}
		
		if(this.passRecordPanel!=null){
			this.passRecordPanel.onDisSelect();
		}
		if(this.specialCarMenu!=null
				&&this.specialCarMenu.isVisible()){
			this.specialCarMenu.setVisible(false);
		}
	
	}

	/**
	 * Called when this layer comes back: it re-enables icon updates, tells both record panels,
	 * restarts playback where the camera is not bound to this canvas, and refreshes icons at once.
	 */
	@Override
	public void doSelect() {
		this.isShowPanel=true;
		
		if(this.presenceRecordPanel!=null){
			this.presenceRecordPanel.onSelect();
		}
		if(this.passRecordPanel!=null){
			this.passRecordPanel.onSelect();
		}
		
		this.playCamera(this.leftPane,  false);
		this.playCamera(this.rightPane,   false);
		this.setEqsState0();
	}
	
	/**
	 * Starts the pane's camera on its canvas unless the camera action already reports this
	 * canvas's component ID. init true skips the canvas resetCount calls made on the startup path.
	 * All errors are logged, never thrown.
	 */
	private void playCamera(Panex pex,boolean init){
		try {
			// Before onWindowOpened sets hwnd there is nowhere to play, so the call returns.
			if(pex ==null||pex.videoCanvas==null||pex.hwnd==null)return;
			// A pane with no camera only resets the canvas counter outside startup.
			if(pex.cameraNo==null||pex.cameraNo.length()<=0){
				if(!init)
					pex.videoCanvas.resetCount();
				return;
			}
			Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(pex.cameraNo);
			if(eq ==null)return;
			Object eqAction = eq.getEquipmentAction();
			if(eqAction instanceof CameraAction){
				CameraAction action = (CameraAction)eqAction;
				// A camera that is not working properly still gets a play request; only the canvas
				// counter is reset first.
				if(!action.isWorkingProperly()){
					if(!init)pex.videoCanvas.resetCount();
				}
				Long playingId= action.getPlayingComponentID();
				
				// play is sent only when the camera is idle (null ID) or bound to another
				// component, so repeat calls from doSelect stay cheap.
				if(playingId==null||playingId.longValue()!=pex.hwnd.longValue()){
					if(!init)pex.videoCanvas.resetCount();
					Map<String, Object> param  = new HashMap<String, Object>();
					param.put("componentID",pex.hwnd);
					action.play(param);;
				}
			}
		} catch (Throwable e) {
			LogUtil.getLog().error("", e);
		}
		
	}


	/**
	 * The event listener is unregistered in finally, so it happens even if cancelling the timer or
	 * disposing the presence panel throws.
	 */
	@Override
	public void onMainWindowDispose() {
		try {
			if(this.stateMoniterHandler!=null)this.stateMoniterHandler.cancel(true);
			if(this.presenceRecordPanel!=null)this.presenceRecordPanel.onMainWindowDispose();;
		} finally{
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
		}
	}


	@Override
	public Component getLayerComponent() {
		return this;
	}
	
	/**
	 * Stops a camera's stream by number, but only if the action reports a bound component. It
	 * waits up to 200 ms for the result, and logs any other error.
	 */
	private void stopPlayCamera0(String cameraNo){
		try {
			if(cameraNo==null||cameraNo.length()<=0){
				return;
			}
			Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(cameraNo);
			if(eq ==null)return;
			Object eqAction = eq.getEquipmentAction();
			if(eqAction instanceof CameraAction){
				CameraAction action = (CameraAction)eqAction;
				Long playingId= action.getPlayingComponentID();
				if(playingId!=null){
					OperationFuture<Integer> f =action.stopPlay(null); 
					try {
						// Timeouts and stop failures are ignored, so a slow camera delays a lane
						// switch by at most 200 ms before the switch goes on.
						f.get(200, TimeUnit.MILLISECONDS);
					}catch (Exception e) {
					}
				}
			}
		
		} catch (Throwable e) {
			GuiLog.getLog().error("", e);
		}
	}
	
	
	/**
	 * Rebuilds and shows the lane/camera menu for the pane whose picker was clicked. Each item's
	 * command is "L:" or "R:" plus lane, "+" and camera number, the format the actionListener
	 * field parses.
	 */
	private void popSelectchanelMenu(String cmd,MouseEvent event){
		Panex panex =this.getPanex(event);
		if(panex==null)return;
		int count = panex.selectchanelMenu.getComponentCount();
		Component c;
		
		// Old items are detached from actionListener before removal, so dropped items keep no
		// reference to this panel through it.
		for (int i = 0; i < count; i++) {
			c = panex.selectchanelMenu.getComponent(i);
			if(c!=null&&c instanceof JMenuItem){
				((JMenuItem)c).removeActionListener(this.actionListener);
			}
		}
		
		panex.selectchanelMenu.removeAll(); 
		
		// Item font scales with root height, 13 at 768, and item height is 2*font+3, which is 29
		// at 768.
		int itemFontSize= (int) Math.round( mainFrame.getRootSize().getHeight()*13/768.0);
		Font itemFont =new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN,itemFontSize);
		
		Enumeration<PassChannel> channels = ServiceUtil
				.getServiceContext().getPassChannelManager().getChannels();
		
		String prefix;
		if(panex == this.leftPane){
			prefix ="L:";
		}else{
			prefix = "R:";
		}
	
		
		Equipment eq;
		JMenuItem item;
		PassChannel pchanel;
		List<Equipment> eqlist;
		String selectkey,key;
		int w;
		char checkMark = (char) 8730;
		// Selection key for the current choice; a pane with a lane but no camera gives "L:A1+",
		// which matches that lane's camera-less item.
		selectkey = prefix+panex.chanelNo+"+"+panex.cameraNo;
		if(channels!=null){
			while(channels.hasMoreElements()){
				pchanel = channels.nextElement();
				if(!pchanel.isLocalHostChannel())continue;
				
				eqlist = pchanel.getEquipmentList(33);
				// A local lane without type-33 equipment gets one item with an empty camera part;
				// choosing it clears the pane's camera.
				if(eqlist==null||eqlist.isEmpty()){
					item =new JMenuItem();
					key = prefix+pchanel.getChannelNo()+"+";
					String c0;
					// The current choice is prefixed with checkMark and a space and the others
					// with a wide blank, so the names line up.
					if(key.equals(selectkey)){
						c0= checkMark+" ";
					}else{
						c0= "　";
					}
					String textName = c0+pchanel.getChannel().getChannel_name();
					item.setText(textName);
					item.setActionCommand(key);
					item.addActionListener(this.actionListener);
					item.setFont(itemFont);
					w= SwingUtil.getStringFontSize(textName+"      ",itemFont).width;
					// Width is the item text plus six padding spaces, so every item sizes to its
					// own text.
					item.setPreferredSize(new Dimension(w,2*itemFontSize+3));
					
					panex.selectchanelMenu.add(item);
				}else{
					
					for (Iterator<Equipment> it = eqlist.iterator(); it.hasNext();) {
						eq = it.next();
						item =new JMenuItem();
						key = prefix+pchanel.getChannelNo()+"+"+eq.getEquipmentNo();
						
						String c0;
						if(key.equals(selectkey)){
							c0= checkMark+" ";
						}else{
							c0= "　";
						}
						
						String textName = c0+pchanel.getChannel().getChannel_name()+" ["+
								eq.getName()+"]";
						item.setText(textName);
						
						item.setActionCommand(key);
						item.addActionListener(this.actionListener);
						item.setFont(itemFont);
						w= SwingUtil.getStringFontSize(textName+"      ",itemFont).width;
						item.setPreferredSize(new Dimension(w, 2*itemFontSize+3));
						
						panex.selectchanelMenu.add(item);
					}
					
				}
			}
		}
		
		// With no local lanes the menu shows one noLane item with no command or listener, so
		// clicking it does nothing.
		if(panex.selectchanelMenu.getComponentCount()==0){
			String textName = L.get("noLane");
			item =new JMenuItem(textName);
			
			item.setFont(itemFont);
			w= SwingUtil.getStringFontSize("  "+textName+"  ",itemFont).width;
			item.setPreferredSize(new Dimension(w, 2*itemFontSize+3));
			
			panex.selectchanelMenu.add(item);
		}
		Point p = event.getPoint();
		
		
		// The menu opens at the click point relative to the clicked component.
		panex.selectchanelMenu.show((Component)event.getSource(), p.x,p.y);
	}
	
	/**
	 * Maps a click to its pane by comparing the button first with each picker button, then with
	 * each pane's button list; a click outside both gives null.
	 */
	private Panex getPanex(MouseEvent event){
		CarparkMainFrame.RoundPanelButton rb =	 getRoundPanelButton(event);
		if(rb!=null){
		   if(this.leftPane.selectChannelButton==rb){
			   return this.leftPane;
		   }else if(this.rightPane.selectChannelButton==rb){
			   return  this.rightPane;
		   }else if(this.leftPane.roudButtonsList!=null
				   &&this.leftPane.roudButtonsList.contains(rb)){
			   return this.leftPane;
		   }else if(this.rightPane.roudButtonsList!=null
				   &&this.rightPane.roudButtonsList.contains(rb)){
			   return this.rightPane;
		   }
		}
		return null;
	}
	
	/**
	 * Mouse listeners are attached to the text labels, so the source may be the label or a child
	 * nested up to two levels inside the button; deeper nesting is not resolved.
	 */
	private CarparkMainFrame.RoundPanelButton getRoundPanelButton(MouseEvent e){
		Object scs = e.getSource();
		CarparkMainFrame.RoundPanelButton rb = null;
		if(scs instanceof CarparkMainFrame.RoundPanelButton){
			rb = (CarparkMainFrame.RoundPanelButton)scs;
		}else if(scs instanceof Component){
			Component c =(Component)scs;
			Component p1 = c.getParent();
			if(p1!=null){
				if(p1 instanceof CarparkMainFrame.RoundPanelButton){
					rb = (CarparkMainFrame.RoundPanelButton)p1;
					
				}else{
					Component p2 = p1.getParent();
					if(p2!= null&&p2 instanceof CarparkMainFrame.RoundPanelButton){
						rb = (CarparkMainFrame.RoundPanelButton)p2;
					}
				}
			}
			
		}
		return rb;
	}
	
	@Override
	public void onClick(String cmd, MouseEvent event) {
		if(cmd==null)return;
		// Dispatch is by prefix only, so the text after the prefix, which resetCmd sets, does not
		// affect which branch runs; the pane comes from getPanex.
		if (cmd.startsWith("main_select_channel_")) {
			this.popSelectchanelMenu(cmd,event);
		}else if(cmd.startsWith("chanel_plate_pass_")){ 
			Panex panex = this.getPanex(event);
			if(panex!=null){
				if(panex.chanelNo!=null&&panex.chanelNo.length()>0){
					String channelNo = panex.chanelNo;
					// If a manual confirm event is already pending for this lane it is brought to
					// the front again, and no new plate read is started.
					MainConfirmEvent confirmEvent= MainPassConfirmDialog.getManualConfirmEent(channelNo);
					if(confirmEvent!=null){
						confirmEvent.setShowNow(true);
						MainPassConfirmDialog.addConfirmEvent(confirmEvent, this.mainFrame);
					}else{
						PassChannel passChannel = ServiceUtil
								.getServiceContext().getPassChannelManager()
								.getPassChannel(channelNo);
						if (passChannel == null) {
							ServiceUtil
									.getServiceContext()
									.getCarparkEventListenerManager()
									.syncThrowEvent(
											new InformationEvent(this,L.get("noLane"),
													4));
						} else {
							// The read event carries a fixed placeholder plate and the manual
							// flag; it is fired asynchronously after at most one capture is
							// attached.
							String palteName = "ManualPlateNumber";
							ReadPassportNumberEvent readp = new ReadPassportNumberEvent(passChannel,palteName,
									6, channelNo);
							readp.setPlateNumber(palteName);
							readp.setManualTrigger(true);
							CaptureEvent ce = null;
							// The pane's camera is tried first. If it returns no capture, each
							// working type-33 entry of the lane except the pane's camera is tried
							// in order until one capture succeeds.
							if(panex.cameraNo!=null&&panex.cameraNo.length()>0){
								ce = passChannel.capture(1,
										32,
										panex.cameraNo);
							}
							if (ce != null) {
								readp.addCaptureEvent(ce);
							}else{
								List<Equipment> camearas= passChannel
								.getWorkNomalEquipmentList(33);
								if(camearas!=null&&!camearas.isEmpty()){
									for (Equipment e : camearas) {
										if(e.getEquipmentNo().equals(panex.cameraNo))continue;
										ce = passChannel.capture(1,
												32,
												e.getEquipmentNo());
										if(ce!=null){
											readp.addCaptureEvent(ce);
											break;
										}
									}
								}
							}
							// When no capture succeeds the event is still fired, carrying no
							// capture.
							ServiceUtil
									.getServiceContext()
									.getCarparkEventListenerManager()
									.asynThrowEvent(readp);
						}
					}
				}else{
					ServiceUtil
					.getServiceContext()
					.getCarparkEventListenerManager()
					.syncThrowEvent(
							new InformationEvent(this,L.get("noLane") 
									,
									4));
				}
			}
		}else if(cmd.startsWith("open_pole_")){  
			Panex panex = this.getPanex(event);
			if(panex==null||panex.chanelNo==null||panex.chanelNo.length()==0){
				ServiceUtil
				.getServiceContext()
				.getCarparkEventListenerManager()
				.syncThrowEvent(
						new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
								4));
				return;
			}
			PassChannel passChannel = ServiceUtil
					.getServiceContext().getPassChannelManager()
					.getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil
						.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
										4));
			} else {
				// When the lane's last session was cancelled, its plate and the session go with
				// the exception pass; otherwise the plate is null while the session is still
				// passed.
				PassSession cancelSession = passChannel.getLastSession();
				String plate=null;
				if (cancelSession != null&&cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
					plate = cancelSession.getRegPassPlate();
				}
				
				this.mainFrame.doExceptionPass(passChannel, true, 0,
							"0", L.get("softwareButtonOpenGate"), plate, cancelSession);
				
			}
		}else if(cmd.startsWith("close_pole_")){ 
			Panex panex = this.getPanex(event);
			if(panex==null||panex.chanelNo==null||panex.chanelNo.length()==0){
				ServiceUtil
				.getServiceContext()
				.getCarparkEventListenerManager()
				.syncThrowEvent(
						new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
								4));
				return;
			}
			PassChannel passChannel = ServiceUtil
					.getServiceContext().getPassChannelManager()
					.getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil
						.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
										4));
			} else {
				// Lowers the barrier straight away, with no confirm dialog.
				passChannel.downPole(true);

			}
		}else if(cmd.startsWith("hand_reg_plate_")){
			Panex panex = this.getPanex(event);
			if(panex==null||panex.chanelNo==null||panex.chanelNo.length()==0){
				ServiceUtil
				.getServiceContext()
				.getCarparkEventListenerManager()
				.syncThrowEvent(
						new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
								4));
				return;
			}
			PassChannel passChannel = ServiceUtil
					.getServiceContext().getPassChannelManager()
					.getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil
						.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
										4));
			} else {
				// Starts plate recognition on the lane; the result arrives through the carpark
				// event system.
				passChannel.triggerRegPlate();
		}
			
		}else if(cmd.startsWith("special_pass_")){
			Panex panex = this.getPanex(event);
			if(panex==null||panex.chanelNo==null||panex.chanelNo.length()==0){
				ServiceUtil
				.getServiceContext()
				.getCarparkEventListenerManager()
				.syncThrowEvent(
						new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
								4));
				return;
			}
			PassChannel passChannel = ServiceUtil
					.getServiceContext().getPassChannelManager()
					.getPassChannel(panex.chanelNo);
			if (passChannel == null) {
				ServiceUtil
						.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this,L.get("operationFailed")+", "+L.get("noLane") ,
										4));
				return;
			}
			// Reasons come from attribute type 4 of the DB config cache; with none defined the
			// user is told and no menu opens.
			Map<String,CarparkAttribute> specialCarAttrMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(4);
			if(specialCarAttrMap==null||specialCarAttrMap.isEmpty()){
				ServiceUtil
					.getServiceContext()
					.getCarparkEventListenerManager()
					.syncThrowEvent(
							new InformationEvent(this,
									"Operation failed, Express type undefined",
									4));
				return;
			}
			// Only items of the panel's own menu class are counted, to decide whether the existing
			// menu can be reused.
			int count = this.specialCarMenu.getComponentCount();
			List<SpecialCarMenuItem> itemList = new ArrayList<SpecialCarMenuItem>(count);
			Component c;
			for (int i = 0; i < count; i++) {
				c= this.specialCarMenu.getComponent(i);
				if(c!=null&&c instanceof SpecialCarMenuItem){
					itemList.add((SpecialCarMenuItem)c);
				}
			}
			int showItemCount = specialCarAttrMap.size();
			
			// When the reason count changed the menu is rebuilt: old items are detached from this
			// listener, the menu is cleared and hidden, and one item per reason is made with the
			// lane number stored in it.
			if(itemList.size()!=showItemCount){
				for (SpecialCarMenuItem item : itemList) {
					item.removeActionListener(this);
				}
				this.specialCarMenu.removeAll();
				this.specialCarMenu.setVisible(false);
				SpecialCarMenuItem item;
				// Item width is (longest reason length + 1) font-size units, at least 8. Lengths
				// of 4 or less are ignored. Longest 5 gives 6, raised to 8, so 8*14=112 at 768.
				// Longest 10 gives 11*14=154.
				int maxFontSize=4;
				for (CarparkAttribute arr: specialCarAttrMap.values()) {
					if(arr.getAttribute_value()!=null&&arr.getAttribute_value().length()>maxFontSize){
						maxFontSize=arr.getAttribute_value().length();
					}
				}
				maxFontSize++;
				if(maxFontSize<8){
					maxFontSize=8;
				}
				for (CarparkAttribute arr: specialCarAttrMap.values()) {
					item = new SpecialCarMenuItem();
					item.setPreferredSize(new Dimension(maxFontSize*this.specialCarMenuFontSize, this.specialCarMenuHeight));
					item.setFont(this.specialCarMenuFont);
					item.channelNo = passChannel.getChannelNo();
					item.reason_code = arr.getAttribute_key();
					item.des =arr.getAttribute_value();
					item.addActionListener(this);
					item.setText(item.des);
					this.specialCarMenu.add(item);
				}
			}else{
				// Same count: items are reused by position, each getting the current lane, code
				// and text, so the menu always acts on the lane last clicked. Widths are not
				// recomputed on this path.
				int index=0;
				SpecialCarMenuItem item;
				String text;
				for (CarparkAttribute arr: specialCarAttrMap.values()) {
					item = itemList.get(index);
					item.channelNo = passChannel.getChannelNo();
					item.reason_code = arr.getAttribute_key();
					item.des =arr.getAttribute_value();
					text= item.des;
					if(text==null)text="";
					if(!text.equals(item.getText())){
						item.setText(text);
					}
					
					index++;
				}
			}
			// An already visible menu is not reopened, so a second click leaves it in place.
			if(!this.specialCarMenu.isVisible()){
				this.specialCarMenu.show((Component) event.getSource(), event.getX(), event.getY());
			}
		}
		
	
	}

	/**
	 * Event ids this listener subscribes to; handleEvent tells the delivered events apart by
	 * class.
	 */
	@Override
	public int[] getIntestEventId() {
		return new int[] {3324, 5628, 3836};
	}

	/**
	 * A local pass record goes to the pass panel. A pass record or a presence refresh event
	 * reloads the presence list. Any other event is ignored.
	 */
	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		if(event instanceof LocalPassRecordEvent){
			LocalPassRecordEvent e =(LocalPassRecordEvent)event;
			if(e.getLocalPassRecord()!=null&&this.passRecordPanel!=null){
				this.passRecordPanel.setPassRecord(e.getLocalPassRecord());
			}
		}else if(event instanceof PassRecordEvent||event instanceof RefreshPresenceRecordEvent){
			if(this.presenceRecordPanel!=null)
				this.presenceRecordPanel.reload();
		}
		
	}
	
	
	/**
	 * Handles special-car menu choices: it does an exception pass on the lane stored in the item
	 * with the item's reason code and text, and adds the cancelled session's plate if there is
	 * one. A lane that no longer exists is silently skipped.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source instanceof SpecialCarMenuItem){
			SpecialCarMenuItem item  = (SpecialCarMenuItem)source;
			PassChannel passChannel = ServiceUtil
					.getServiceContext().getPassChannelManager()
					.getPassChannel(item.channelNo);
			if(passChannel!=null){
				PassSession cancelSession = passChannel.getLastSession();
				String plate=null;
				if (cancelSession != null&&cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
					plate = cancelSession.getRegPassPlate();
				}
				this.mainFrame.doExceptionPass(passChannel, true, 1,
						 item.reason_code,item.des, plate, cancelSession);
			}
		}
	
		
	}
	
	/**
	 * Menu item carrying the lane number, reason code and text for one special-car reason; onClick
	 * sets the fields and actionPerformed reads them. The fields are volatile.
	 */
	private  static class SpecialCarMenuItem extends JMenuItem{
		private static final long serialVersionUID = 1L;
		private volatile String channelNo;
		private volatile String reason_code;
		private volatile String des;
	}

}
