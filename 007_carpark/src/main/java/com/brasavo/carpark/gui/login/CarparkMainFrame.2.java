package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.web.WebUtil;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class CarparkMainFrame extends JFrame implements CarparkEventListener,GuiListener {
    public  JLayeredPane rootLayeredPane;
    private  JPanel rootPanel;
    private  Dimension rootSize;
    private  JPanel topPanel;
    private  XYConstraints topPanelXYConstraints;
    private  JPanel bottomPanel;
    private  XYConstraints bottomPanelXYConstraints;
    private  JPanel centerRightPanel0;
    private XYConstraints centerRightPanel0XYConstraints;
    private  JPanel centerRightPanel1;
    private  XYConstraints centerRightPanel1XYConstraints;
    private  JPanel centerRightPanel2;
    private  XYConstraints centerRightPanel2XYConstraints;
    private  JPanel centerRightPanel3;
    private  XYConstraints centerRightPanel3XYConstraints;
    private  JLayeredPane centerLeftPanel;
    private  XYConstraints centerLeftPanelXYConstraints;
    private Map<String , CarparkMainLayerPanel> layerPanelMap;
    private MainMessgePopManager mainMessgePopManager;
    private boolean fullScreen;
    private void init(Dimension size){
    	rootSize=size;
    	rootPanel=new JPanel();
    	rootPanel.setLayout(new XYLayout());
    	rootPanel.setBackground(Color.decode("#EFF4F8"));
    	
       	rootPanel.setBounds(0, 0,  rootSize.width, rootSize.height);
    
       	rootLayeredPane=new JLayeredPane();
       	rootLayeredPane.setBackground(rootPanel.getBackground());
       	rootLayeredPane.setPreferredSize(rootSize);
    	// The root panel is the only child at this point and sits at layer index 0; later panels
    	// can be layered over it.
    	rootLayeredPane.add(rootPanel,0);
       	getContentPane().add(rootLayeredPane);
    	
    	layerPanelMap=new HashMap<String, CarparkMainLayerPanel>();
    	
    	topPanel=new JPanel();
    	topPanel.setLayout(new XYLayout());
    	topPanel.setBackground(Color.decode("#333545"));
    	int topX=0;
    	int topY=0;
    	int topWidth=size.width;
    	// All sizes are scaled from a 1280x768 design. At a height of 1080 this gives 58*1080/768
    	// = 81, because the integer division truncates 81.56.
    	int topHeight=58*size.height/768;
    	topPanelXYConstraints=new XYConstraints(topX, topY, topWidth, topHeight);
    	rootPanel.add(topPanel,topPanelXYConstraints);
        
    	bottomPanel=new JPanel();
    	bottomPanel.setLayout(new XYLayout());
    	bottomPanel.setBackground(Color.decode("#333545"));
    	int bottomWidth=topWidth;
    	int bottomHeight=48*size.height/768;
    	int bottomX=0;
    	int bottomY=size.height-bottomHeight;
    	bottomPanelXYConstraints=new XYConstraints(bottomX, bottomY, bottomWidth, bottomHeight);
    	rootPanel.add(bottomPanel,bottomPanelXYConstraints);
    	
    	// Rounded rather than truncated. At a width of 1920 this gives 1920*16/1280 = 24.
    	int marginRight=(int) Math.round(size.getWidth()*16d/1280d);
		int marginTop=(int) Math.round(size.getHeight()*14d/768d);
    	    
    	centerRightPanel0=createRoundPanel();
    	centerRightPanel0.setLayout(new XYLayout());
    	centerRightPanel0.setBackground(Color.WHITE);
    	int centerRightPanel0Width=(int) Math.round(size.getWidth()*230d/1280d);
    	// The +3 makes each right panel slightly taller than its scaled design height.
    	int centerRightPanel0Height=(int) Math.round(size.getHeight()*102d/768d)+3;
    	int centerRightPanel0X=size.width-marginRight-centerRightPanel0Width;
    	int centerRightPanel0Y=topY+topHeight+marginTop;
    	centerRightPanel0XYConstraints=new XYConstraints(centerRightPanel0X, centerRightPanel0Y, centerRightPanel0Width, centerRightPanel0Height);
		rootPanel.add(centerRightPanel0,centerRightPanel0XYConstraints);
	
		
    
    	int centerRightPanel1Height=(int) Math.round(size.getHeight()*160d/768d)+3;
    	int centerRightPanel2Height=(int) Math.round(size.getHeight()*159d/768d)+3;
    	int centerRightPanel3Height=(int) Math.round(size.getHeight()*140d/768d)+3;
    	int bottomGap=marginTop;
    	// the free height is shared out as the three gaps between the four right panels
    	int gap=(int) (size.height-bottomHeight-topHeight-marginTop-bottomGap-(centerRightPanel0Height+centerRightPanel1Height+centerRightPanel2Height+centerRightPanel3Height));
    	// Panel 3 is anchored to the bottom rather than stacked, so any remainder lost here ends
    	// up in the space between panel 2 and panel 3.
    	gap=gap/3;
    			
    	centerRightPanel1=createRoundPanel();
    	centerRightPanel1.setLayout(new XYLayout());
    	centerRightPanel1.setBackground(Color.WHITE);
    	int centerRightPanel1Y=centerRightPanel0Y+centerRightPanel0Height+gap;
    	centerRightPanel1XYConstraints=new XYConstraints(centerRightPanel0X, centerRightPanel1Y, centerRightPanel0Width, centerRightPanel1Height);
		rootPanel.add(centerRightPanel1,centerRightPanel1XYConstraints);
		
    	centerRightPanel2=createRoundPanel();
    	centerRightPanel2.setLayout(new XYLayout());
    	centerRightPanel2.setBackground(Color.WHITE);
    	int centerRightPanel2X=centerRightPanel0X;
    	int centerRightPanel2Y=centerRightPanel1Y+centerRightPanel1Height+gap;
    	centerRightPanel2XYConstraints=new XYConstraints(centerRightPanel2X, centerRightPanel2Y, centerRightPanel0Width, centerRightPanel2Height);
		rootPanel.add(centerRightPanel2,centerRightPanel2XYConstraints);
		
    	centerRightPanel3=createRoundPanel();
    	centerRightPanel3.setLayout(new XYLayout());
    	centerRightPanel3.setBackground(Color.WHITE);
    	int centerRightPanel3X=centerRightPanel0X;
    	// Measured up from the bottom panel, so panel 3 stays flush with the bottom margin
    	// whatever the gap works out to.
    	int centerRightPanel3Y=bottomY-centerRightPanel3Height-bottomGap;
    	centerRightPanel3XYConstraints=new XYConstraints(centerRightPanel3X, centerRightPanel3Y, centerRightPanel0Width, centerRightPanel3Height);
		rootPanel.add(centerRightPanel3,centerRightPanel3XYConstraints);
		
		centerLeftPanel = new JLayeredPane();
		centerLeftPanel.setBackground(rootPanel.getBackground());
		int centerLeftPanelX=(int) Math.round(size.getWidth()*14d/1280d)-1;
		// The left pane uses the same margin on both sides of the space left of the right column,
		// widened by 2 pixels. Its top is 1 pixel above panel 0 and it runs 2 pixels past the
		// bottom of panel 3.
		int centerLeftPanelWidth=centerRightPanel0X-2*centerLeftPanelX+2;
		int centerLeftPanelY=centerRightPanel0Y-1;
		// This reads panel 3's constraints, so it must run after they are built.
		int centerLeftPanelHeght=centerRightPanel3XYConstraints.getY() + centerRightPanel3XYConstraints.getHeight() - centerLeftPanelY+2;
		centerLeftPanelXYConstraints=new XYConstraints(centerLeftPanelX, centerLeftPanelY, centerLeftPanelWidth, centerLeftPanelHeght);
		centerLeftPanel.setPreferredSize(new Dimension(centerLeftPanelWidth, centerLeftPanelHeght));
		rootPanel.add(centerLeftPanel,centerLeftPanelXYConstraints);
    	
    	initCenterRightPanel0();
    	initCenterRightPanel1();
    	initCenterRightPanel2();
    	initCenterRightPanel3();
    	initTopPannel();
    	initBottomPanel();
    	
    	// The popup area spans from just above the right column to the bottom of panel 3, so the
    	// right panels' constraints must exist first.
    	mainMessgePopManager=new MainMessgePopManager(this,centerRightPanel0XYConstraints.getX()-3,
    			topPanelXYConstraints.getHeight()+5,centerRightPanel0XYConstraints.getWidth()+9,
    			centerRightPanel3XYConstraints.getY() + centerRightPanel3XYConstraints.getHeight() - topPanelXYConstraints.getHeight());
   
    }
    
    private boolean hideChargeFeeDialog;
    /**
     * Shared with the session state listener, so every access is made under a lock on this map;
     * insertion order follows the order in which sessions were queued.
     */
    private LinkedHashMap<Long, ConfirmPassEvent> confirmEventList=new LinkedHashMap<Long, ConfirmPassEvent>();
    
    private String getHostPath(CarparkHost host){
    	String hostIp;
    	// The machine's own host is always reached through loopback, whatever address is stored
    	// for it. An empty stored address also falls back to loopback.
    	if(host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
    		hostIp="127.0.0.1";
    	}else{
    		hostIp=host.getHost_ip();
    	}
    	if(hostIp==null || hostIp.length()==0){
    		hostIp="127.0.0.1";
    	}
    	String path="http://" + hostIp;
		// The port is left out when it is null or 80, the HTTP default.
		if(host.getHost_port()!=null && host.getHost_port()!=80){
			path+=":" + host.getHost_port();
		}
		return path;
    }

    protected String getManagerUrl() {
    	
	  
		String path ;
		// For deploy type 1 the manager runs on the local embedded HTTP server. Only the user with
		// code "admin" gets a direct index link with a token; anyone else, or no session, gets the
		// login page.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1){
			ApplicationService appSerivce=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			UserSession userSession = appSerivce.getUserSession();
			if (userSession == null || userSession.getUser() == null ||  !"admin".equals(userSession.getUser().getUser_code())){
				 path="http://127.0.0.1:" + ServiceUtil.getServiceContext().getHttpServiceServer().getPort() + "/manage/login/show.action";
			}else{
				path="http://127.0.0.1:" + ServiceUtil.getServiceContext().getHttpServiceServer().getPort() + "/manage/index.action?vtocken=" + WebUtil.createVtockenOnline();
			}
		
		}else{
			CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
			// With no local host record there is no server to address, so the bare loopback URL is
			// returned.
			if(localHost==null){
				return "http://127.0.0.1";
			}
			CarparkHost serverhost=null;
			// A local host with use 2 or 3 is treated as the server itself. Otherwise the server
			// host comes from the cached DB configuration.
			if(localHost.getHost_use()==2 || localHost.getHost_use()==3){
				serverhost=localHost;
			}else{
				serverhost=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			}
			
			path=getHostPath(serverhost);
			
			path+="/manage/index.action" ;
			String vtocken=WebUtil.createVtocken();
			// The token parameter is added only when a non-empty token was created.
			if(vtocken!=null &&  vtocken.length()>0){
				path+="?vtocken=" + vtocken;
			}
		}
		return path;
	}
    
    protected String getManagerLogoutUrl(){
	
    	String path;
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1){
			path="http://127.0.0.1:" + ServiceUtil.getServiceContext().getHttpServiceServer().getPort();
			
		}else{
			CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
			if(localHost==null){
				// Callers must handle null here; the other branches always return a full logout
				// URL.
				return null  ;
			}
			CarparkHost serverhost=null;
			if(localHost.getHost_use()==2 || localHost.getHost_use()==3){
				serverhost=localHost;
			}else{
				serverhost=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			}
			path=getHostPath(serverhost);
		}
		path+="/manage/login/logout.action";
		return path;
	}
    
    private void doFullScreenOption(){
		Properties conf=getCarparkMainFrameConfig();
		// The stored value is the opposite of the current mode. The frame is then rebuilt so that
		// it takes effect.
		if(fullScreen){
			conf.setProperty("fullScreenValue", "0");
		}else{
			conf.setProperty("fullScreenValue", "1");
		}
		ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, "CarparkMainFrameSettings.conf",
				  "CarparkMainFrameSettings.conf",conf);
    	reInitFrame();
    }

    private void doHidePayConfirmOption(Object source){
		// The menu item's label is flipped to show the next action, so anything else is ignored.
		if(!( source instanceof JMenuItem)){
			return;
		}
		JMenuItem item=(JMenuItem) source;
		PassSession latestSession=null;
		if(hideChargeFeeDialog){
			hideChargeFeeDialog=false;
			item.setText("   隐藏正常收费框   ");
			fillAllDilaog();//重新填充
		}else{
			hideChargeFeeDialog=true;
			item.setText("   显示正常收费框   ");
			
			// The queue orders sessions oldest first by creation time, so latestSession ends up as
			// the newest one hidden.
			PriorityQueue<PassSession> sessionQueue=new PriorityQueue<PassSession>(16, new Comparator<PassSession>() {
				@Override
				public int compare(PassSession o1, PassSession o2) {
					return Long.compare(o1.getCreatedTimeMills(), o2.getCreatedTimeMills());
				}
			});
			//拿出并关闭所有的正常收费的通道
			Enumeration<PassChannel> chs=ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
			if(chs!=null){
				for(;chs.hasMoreElements();){
					PassChannel ch=chs.nextElement();
					Collection<PassSession> passSessions=ch.getSessions();
					if(passSessions==null){
						continue;
					}
					for(PassSession session: passSessions){
						// Only normal plate payments whose dialog is currently open are taken out
						// of the confirm dialog.
						if(session.getSessionState()==PassSession.SessionState.OPEN_DIALOG && isNormalPlatePay(session)){//只有对话框显示状态才能
							sessionQueue.offer(session);
						}
					}
				}
				
				if(!sessionQueue.isEmpty()){
					PassSession session;
					while((session=sessionQueue.poll())!=null){
						synchronized (confirmEventList) {
							confirmEventList.put(session.getSessionId(),new ConfirmPassEvent(session.getPassChannel(), session));
						}
						// The check stops the same listener from being registered twice when the
						// option is toggled repeatedly.
						if(!session.containsSessionStateChangeListener(confirmListStateListenr)){
							session.addSessionStateChangeListener(confirmListStateListenr);
						}
						latestSession=session;
						MainPassConfirmDialog dialog=MainPassConfirmDialog.getMainPassConfirmDialog();
		        		if(dialog !=null && dialog.isVisible()){
		        			// Sessions with no pending event in the dialog are only recorded in
		        			// confirmEventList.
		        			MainConfirmEvent event=MainPassConfirmDialog.getConfirmEventByPassSession(session);
							if(event!=null){
								dialog.finishEvent(event);//结束这个操作
							}
		        		}
					}
				}
			}
		}
		
		// The choice is saved in both directions so that it survives a restart.
		Properties ps=getCarparkMainFrameConfig();
		ps.setProperty("hideChargeFeeDialog", hideChargeFeeDialog?Constants.YES_STR:Constants.NO_STR);
		ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, "CarparkMainFrameSettings.conf",
				  "CarparkMainFrameSettings.conf",ps);
		// latestSession stays null when showing is turned back on, or when no dialog was hidden.
		displayPaySessionInfo(latestSession);
	}

}
