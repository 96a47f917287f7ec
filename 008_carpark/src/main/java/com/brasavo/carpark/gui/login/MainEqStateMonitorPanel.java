/*
 * Shows every configured carpark host as a rounded card listing its channels and, under each
 * channel, one icon and caption per piece of equipment, colored by connection state. A scheduled
 * task calls run every 5 seconds after a 10 second delay. While the panel is selected, run builds
 * a fresh snapshot with getDisplayDataMap and passes refresh to SwingUtil.invokeLater. refresh
 * compares that snapshot with currentDisplayMap; because the entry classes' equals looks only at
 * host, channel and equipment numbers, a change in that structure rebuilds all cards through
 * reInitPanel, while a change of state only rewrites labels, icons and colors in setData. init
 * must run first, since it creates the content panel, layout constraints and fonts the other
 * methods use.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.HostEquipmentSateManager;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.framework.KeyValueEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Acts both as a main-frame layer, switched by doSelect and disSelected, and as the Runnable
 * handed to the scheduled executor in init.
 */
public class MainEqStateMonitorPanel extends JPanel implements CarparkMainLayerPanel, Runnable {

	private static final long serialVersionUID = -7758078947131382050L;
	private CarparkMainFrame mainFrame;
	/**
	 * Written by doSelect and disSelected but read by run on the executor thread, hence volatile;
	 * run does no work while it is false.
	 */
	private volatile boolean selected = false;
	private JPanel bodyPanel;
	private Dimension bodySize;
	/**
	 * Handle of the periodic refresh; cancelled and cleared in onMainWindowDispose.
	 */
	private ScheduledFuture<?> refreshHandler;
	/**
	 * Snapshot last passed to refresh, compared by equals to choose between a full rebuild and an
	 * in-place update; disSelected resets it to an empty map so any non-empty snapshot after
	 * reselection rebuilds the cards.
	 */
	private Map<String, HostEntry> currentDisplayMap = new LinkedHashMap<String, HostEntry>();
	/**
	 * Scaled icons by image name; a null value records a name whose image could not be loaded, so
	 * the skin is not asked again.
	 */
	private Map<String, ImageIcon> imageIconMap = new HashMap<String, ImageIcon>();
	private JPanel contentPanel;
	private Dimension contentPanelSize;
	private JScrollPane sp;
	/**
	 * Target box for the state panel: scroll viewport width less a right margin, and the viewport
	 * height; gives the card width and the area cards are centered in.
	 */
	private XYConstraints defaultSateXYCons;
	private Font font13;
	private Font font12;
	private Color lineColor = (Color.decode("#DBDBDB"));
	/**
	 * Cards built by the last initSateMoniterPanel call, in host order; setData walks this list to
	 * update labels.
	 */
	private List<HostPanel> hostPanelList;
	private Color normalColor =Color.decode("#222222");
	private Color errColor=Color.decode("#e2175b");
	/**
	 * Lays out a rounded white body inset by 1 px, with a borderless scroll pane inside whose
	 * bands scale with the root height over 768; at root height 1080 the top band is
	 * round(25*1080/768)=35 px and the right band round(8*1080/768)=11 px. It also starts the
	 * periodic refresh and builds the 13 and 12 point fonts scaled the same way.
	 */
	@Override
	public void init(Dimension size, CarparkMainFrame mainframe) {
		this.mainFrame = mainframe;
		this.setLayout(new XYLayout());

		// body Panel
		int x_ = 1;
		int y_ = 1;
		int width_ = size.width - 2 * x_;
		int height_ = size.height - 2 * y_;
		this.bodyPanel = mainframe.createRoundPanel();
		this.bodyPanel.setBackground(Color.WHITE);
		this.bodyPanel.setLayout(new XYLayout());

		this.add(this.bodyPanel, new XYConstraints(x_, y_, width_, height_));

		// content panel
		int bodyX = 0;
		this.bodySize = new Dimension(width_, height_);

		int band_top_pixel = (int) Math.round(25.0 * mainframe.getRootSize().getHeight() / 768.0);
		int band_bottom_pixel = (int) Math.round(25.0 * mainframe.getRootSize().getHeight() / 768.0);
		int band_left_pixel = (int) Math.round(25.0 * mainframe.getRootSize().getHeight() / 768.0);
		int band_right_pixel = (int) Math.round(8.0 * mainframe.getRootSize().getHeight() / 768.0);

		this.contentPanel = new JPanel(new XYLayout());
		this.contentPanel.setBackground(this.bodyPanel.getBackground());
		this.sp = new JScrollPane(this.contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.sp.setBorder(BorderFactory.createEmptyBorder());
		this.sp.setBackground(this.contentPanel.getBackground());

		// The scroll pane fills the body less the four bands, and contentPanelSize keeps this as
		// the minimum size of the scrolled content.
		int spWidth = this.bodySize.width - band_left_pixel - band_right_pixel;
		int spHeight = this.bodySize.height - band_top_pixel - band_bottom_pixel;

		int stateY = bodyX;
		int stateX = bodyX;
		//添加右边18 pixel的margin;
		int state_margin_right = (int) Math.round(18.0 * mainframe.getRootSize().getHeight() / 768.0);
		// The state box is narrower than the viewport by a scaled 18 px, so cards stop short of
		// the right edge.
		this.defaultSateXYCons = new XYConstraints(stateX, stateY, spWidth - state_margin_right, spHeight);
		this.contentPanelSize = new Dimension(spWidth, spHeight);
		//初始化contentPanel
		this.bodyPanel.add(this.sp, new XYConstraints(band_left_pixel, band_top_pixel, spWidth, spHeight));
		this.sp.setPreferredSize(this.contentPanelSize);
		this.contentPanel.setPreferredSize(this.contentPanelSize);
        // Schedules only once per instance even if init is called again; the first run comes after
        // 10 s, then one every 5 s, and run returns at once unless selected.
        if(this.refreshHandler==null){
			this.refreshHandler= ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(this,10000, 5000, TimeUnit.MILLISECONDS);
        }
		// HostPanel and ChannelPanel labels use these fonts, so init must complete before the
		// first refresh builds cards.
		int fs13 = (int) Math.round(13.0 * mainframe.getRootSize().getHeight() / 768.0);
		int fs12 = (int) Math.round(12.0 * mainframe.getRootSize().getHeight() / 768.0);
		font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fs13);
		font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fs12);
	}
    
	/**
	 * Stacks one HostPanel per host from top to bottom in the given XY panel, with a scaled 25 px
	 * gap between cards, then sets that panel's preferred size to the card width and the total
	 * stacked height; three cards 200 px tall at root height 768 give 200+25+200+25+200=650. With
	 * no data it records an empty card list and takes the default box size.
	 */
	private void initSateMoniterPanel(Map<String, HostEntry> dataMap, JPanel stateMonitorPanel) {
		if (dataMap == null || dataMap.size() == 0) {
			this.hostPanelList = new ArrayList<HostPanel>(0);
			stateMonitorPanel.setPreferredSize(new Dimension(this.defaultSateXYCons.getWidth(), this.defaultSateXYCons.getHeight()));
			return;
		}else{
			this.hostPanelList=new ArrayList<HostPanel>(dataMap.size());
		}
		int hostWidth=this.defaultSateXYCons.getWidth();

		int hostMarginY=(int)Math.round(25.0*this.mainFrame.getRootSize().getHeight() / 768.0) ;
		int hostY=0;
		int hostX=0;
		int index=0;
		for (HostEntry hostEntry : dataMap.values()) {
			// The gap goes before every card except the first, so no gap trails the last one.
			if(index>0){
				hostY+=hostMarginY;
			}
			HostPanel hostPanel=new HostPanel(hostEntry,hostWidth);
			this.hostPanelList.add(hostPanel);
			Dimension d=hostPanel.hPanel.getPreferredSize();
			stateMonitorPanel.add(hostPanel.hPanel, new XYConstraints(hostX, hostY, d.width, d.height));
			hostY+=d.height;
			index++;
		}
        stateMonitorPanel.setPreferredSize(new Dimension(hostWidth, hostY));
	}
	
	/**
	 * View of one host: a centered info label on top, then a separator line and a two-column grid
	 * of ChannelPanels; hostNo is the key setData uses to find this host's current entry.
	 */
	private class HostPanel{
		private String hostNo;
		private JPanel hPanel;
	    private JLabel hostInfoLabel;
	    private List<ChannelPanel> channelPanelList;
		private HostPanel(HostEntry hostEntry, int hostWidth) {
			this.hostNo=hostEntry.host_no;
			this.hPanel = new JPanel();
			// Corner diameter for the three-ring border, scaled from 16 px at root height 768.
			int roundSize=(int)Math.round(16.0*mainFrame.getRootSize().getHeight()/768);
			this.hPanel.setBorder(new RoundBorder( ) {

				@Override
				public Insets getBorderInsets(Component c) {
					int spc=3;
					return new Insets(spc, spc, spc, spc);
				}

				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
					// The caller's color is saved here and restored at the end, so later painting
					// with the same Graphics is unaffected.
					Color old=g.getColor();
					
					if(g instanceof Graphics2D){
						Graphics2D g2d=(Graphics2D)g;
                        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					}
 				    Color borderColor0 = new Color(216, 221, 225);
					Color borderColor1 = new Color(235, 238, 242);
					Color borderColor2 =new Color(253, 253, 253);
					

					if (borderColor0 != null) {
						g.setColor(borderColor0);
						g.drawRoundRect(2, 2, c.getWidth()-4,
								c.getHeight()-4, roundSize-2, roundSize-2);
					}
					if (borderColor1 != null) {
						g.setColor(borderColor1);
						g.drawRoundRect(1, 1, c.getWidth()-2,
								c.getHeight()-2, roundSize-1, roundSize-1);
					}
					if (borderColor2 != null) {
						g.setColor(borderColor2);
						g.drawRoundRect(0, 0, c.getWidth(),
								c.getHeight(), roundSize, roundSize);
					}
					g.setColor(old);
				}
			});
			// Content width excludes the 3 px border on each side.
			hostWidth=hostWidth-2*3;
			this.hPanel.setBackground(contentPanel.getBackground());
			this.hPanel.setLayout(new XYLayout());
			int hostInfoPanelHeight=(int)Math.round(30.0*mainFrame.getRootSize().getHeight()/768.0);
			int hostInfoPanelTop=(int)Math.round(3.0*mainFrame.getRootSize().getHeight()/768.0);
			// The info label spans 90 % of the content width and is centered; a width of 600 gives
			// a 540 px label starting at x=30.
			int hostInfoPanelWidth=(int)(hostWidth*0.9);
			int hostInfoPanelLeft=(hostWidth-hostInfoPanelWidth)/2;
			this.hostInfoLabel=new JLabel();
			this.hostInfoLabel.setFont(font13);
			this.hostInfoLabel.setHorizontalAlignment(JLabel.CENTER);
			hPanel.add(hostInfoLabel, new XYConstraints(hostInfoPanelLeft, hostInfoPanelTop, hostInfoPanelWidth, hostInfoPanelHeight));
			int textgrap= (int)Math.round(3.0*mainFrame.getRootSize().getHeight()/768.0);
			this.hostInfoLabel.setIconTextGap(textgrap);

			// The channel region begins below the label, counting the top gap twice so there is
			// the same gap below the label as above it; at root height 768 that is 3+3+30=36.
			int channelRegionTop=hostInfoPanelTop+hostInfoPanelTop+hostInfoPanelHeight;
			int y=channelRegionTop;
			int chanels=hostEntry.channelMap==null?0:hostEntry.channelMap.size();
			this.channelPanelList=new ArrayList<ChannelPanel>(chanels);
			// A host with no channels gets no separator, and its card is only as tall as the label
			// region.
			if(chanels>0){
				int lineheight=(int)Math.round(1.0*mainFrame.getRootSize().getHeight() / 768.0);
				JPanel linePanel=new JPanel();
				linePanel.setBackground(lineColor);
				int line_margin = (int)Math.round(3.0*mainFrame.getRootSize().getHeight()/768.0);
				int lineLeft=line_margin;
				int lineTop=channelRegionTop;
				int lineWidth=hostWidth-2*lineLeft;
				int lineheight_=lineheight;
				this.hPanel.add(linePanel, new XYConstraints(lineLeft, lineTop, lineWidth, lineheight_));
				int chanelVMargin=(int)Math.round(10.0*mainFrame.getRootSize().getHeight()/768.0);
				int chanelHMargin=(int)Math.round(10.0*mainFrame.getRootSize().getHeight()/768.0);
				// A single channel fills the width less two margins; two or more share two columns
				// with three margins. At root height 768 and width 600 that is 580 for one channel
				// and (600-30)/2=285 each for several.
				int chanelWidth=hostWidth-chanelHMargin*2;
				if(chanels>1){
					chanelWidth=(hostWidth-chanelHMargin*3)/2;
				}
				int chanelHeight=(int)Math.round(80.0*mainFrame.getRootSize().getHeight()/768.0);
				int index=0;
				int x=chanelHMargin;
				int chanelYmargin=(int)Math.round(10.0*mainFrame.getRootSize().getHeight()/768.0);
				y=y+lineheight+chanelYmargin;
				for (ChannelEentry channelEntry : hostEntry.channelMap.values()) {
					// Channels fill rows left to right, two per row. Each even index after 0
					// starts a new row, resetting x and moving y down one channel height plus a
					// margin; an odd index keeps the row and uses the x advanced at the end of the
					// previous pass, so index 0 sits at x=10 and index 1 at x=10+285+10=305.
					if(index==0){
						x=chanelHMargin;
					}else if(index>0){
						if(index%2==0){
							x=chanelHMargin;
							y=y+chanelYmargin+chanelHeight;
						}
					} 
                    ChannelPanel channelPanel=new ChannelPanel(channelEntry, chanelWidth);
                    channelPanelList.add(channelPanel);
                    channelPanel.setBorder(BorderFactory.createLineBorder(lineColor,lineheight));
					hPanel.add(channelPanel, new XYConstraints(x, y,  chanelWidth, chanelHeight));
					x=x+chanelHMargin+chanelWidth;
					index++;
				}
				// Adds the last row's height and a margin, then a bottom margin, so y ends as the
				// card's total height.
				y=y+chanelYmargin+chanelHeight;
				int chanelBottomMargin=(int)Math.round(10.0*mainFrame.getRootSize().getHeight()/768.0);
				y=y+chanelBottomMargin;
			}
			// initSateMoniterPanel reads this preferred size to place and size the card.
			hPanel.setPreferredSize(new Dimension(hostWidth, y));
			
		}
		
	}

	/**
	 * One channel cell: a title label with an underline on top and a single row of equipment
	 * cells, each an icon above a caption; the label pairs are kept in eqLabelList for setData to
	 * fill.
	 */
	private class ChannelPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private String channelNo;
		private JLabel titleLabel;
		private List<KeyValueEntry<JLabel, JLabel>> eqLabelList;
		

		private ChannelPanel(ChannelEentry channelEntry, int width) {
			super();
			// channelNo is the key setData uses to find this channel's entry in the snapshot.
			this.channelNo = channelEntry.channel_no;
			this.setBackground(contentPanel.getBackground());
			this.setLayout(new BorderLayout());
			this.titleLabel = new JLabel();
			//title panel
			//title height
			int th = (int) Math.round(30.0 * mainFrame.getRootSize().getHeight() / 768.0);
			int lineheight = (int) Math.round(1.0 * mainFrame.getRootSize().getHeight() / 768.0);
			this.titleLabel.setPreferredSize(new Dimension(width, th));
			this.titleLabel.setOpaque(true);
			this.titleLabel.setBackground(this.getBackground());
			this.titleLabel.setBorder(BorderFactory.createMatteBorder(0, 0, lineheight, 0, lineColor));
			this.titleLabel.setHorizontalAlignment(JLabel.CENTER);
			// The title icon is set once here; setData changes only the title's text and color.
			this.titleLabel.setIcon(getImageIcon("ic_inlet"));
			titleLabel.setFont(font13);
			int grap= (int)Math.round(3.0*mainFrame.getRootSize().getHeight()/768.0);
			this.titleLabel.setIconTextGap(grap);
			this.add(titleLabel, BorderLayout.NORTH);
			
			JPanel eqMoniter=new JPanel();
			this.add(eqMoniter,BorderLayout.CENTER);
			eqMoniter.setBackground(this.getBackground());
			int eqSize=channelEntry.eqList==null?0:channelEntry.eqList.size();
			this.eqLabelList=new ArrayList<KeyValueEntry<JLabel,JLabel>>(eqSize);
			if(eqSize>0){
				int tsh=(int)Math.round(21.0*mainFrame.getRootSize().getHeight()/768.0);
				// Each equipment caption gets an equal share of the width inside the two border
				// lines; with width 285 and three devices at root height 768 that is (285-2)/3=94
				// px.
				int tsw=(width-2*lineheight)/eqSize;
				Dimension ts=new Dimension(tsw, tsh);
				// One row with one column per device, so grid cells line up with eqList by index.
				eqMoniter.setLayout(new GridLayout(1,eqSize));
				for(int i=0;i<eqSize;i++){
					JPanel p=new JPanel(new BorderLayout());
					p.setBackground(this.getBackground());
					JLabel iconL=new JLabel();
					iconL.setHorizontalAlignment(JLabel.CENTER);
					iconL.setVerticalAlignment(JLabel.BOTTOM);
					JLabel textL=new JLabel();
					textL.setHorizontalAlignment(JLabel.CENTER);
					textL.setVerticalAlignment(JLabel.TOP);
					textL.setFont(font12);
					textL.setPreferredSize(ts);
					p.add(iconL, BorderLayout.CENTER);
					p.add(textL, BorderLayout.SOUTH);
					// The key holds the icon label, the value the caption label.
					this.eqLabelList.add(new KeyValueEntry<JLabel, JLabel>(iconL, textL));
					eqMoniter.add(p);
				}
			}
		}

	}

	/**
	 * Picks the host icon by connection state; getImageIcon returns the same cached instance for
	 * each name, which lets setData compare icons by reference.
	 */
	private ImageIcon getHostIcon(boolean connected) {
		String icon_name=connected?"ic_computer":"ic_computer_fault";
		return getImageIcon(icon_name);
	}

	/**
	 * Returns an icon scaled to a square of round(20*rootHeight/768) px (20 at 768, 28 at 1080),
	 * loading it from the skin on the first request and caching it. Returns null for a null or
	 * empty name and for a name whose image could not be loaded.
	 */
	private ImageIcon getImageIcon(String icon_name) {
		if(icon_name==null||icon_name.length()==0){
			return null;
		}
		ImageIcon ii=this.imageIconMap.get(icon_name);
		if(ii!=null){
			return ii;
		}
		// a cached null marks an image that could not be loaded
		if(this.imageIconMap.containsKey(icon_name)){
			return null;
		}
		Image img=CarparkGuiSkinUtil.getCarparkGuiSkin().newImage(icon_name);
		if(img==null){
			// Recording the miss keeps later calls for this name from reloading it.
			this.imageIconMap.put(icon_name, null);
			return null;
		}
		int widthHeight=(int)Math.round(20.0*mainFrame.getRootSize().getHeight()/768);
		ii=new ImageIcon(SwingUtil.resizeImage(img, widthHeight, widthHeight));
		this.imageIconMap.put(icon_name, ii);
		return ii;
	}

	/**
	 * Rebuilds all cards: clears the content panel, builds a new state panel, centers it in the
	 * default box, sizes the content panel, then fills texts and colors. setData must come after
	 * initSateMoniterPanel, because new cards start with empty labels and it reads the fresh
	 * hostPanelList.
	 */
	private void reInitPanel(Map<String, HostEntry> dataMap) {
		this.contentPanel.removeAll();
		JPanel stateMonitorPanel = new JPanel(new XYLayout());
		stateMonitorPanel.setBackground(this.contentPanel.getBackground());
		this.initSateMoniterPanel(dataMap, stateMonitorPanel);
		Dimension d = stateMonitorPanel.getPreferredSize();
		//初始化，居中显示
		int panelLeft = (this.defaultSateXYCons.getWidth() - d.width) / 2;
		// Negative offsets are clamped to 0 so a panel larger than the box starts at the top left;
		// a box height of 500 and a panel height of 650 give (500-650)/2=-75, clamped to 0.
		panelLeft = panelLeft < 0 ? 0 : panelLeft;
		int panelTop = (this.defaultSateXYCons.getHeight() - d.height) / 2;
		panelTop = panelTop < 0 ? 0 : panelTop;
		this.contentPanel.add(stateMonitorPanel, new XYConstraints(panelLeft, panelTop, d.width, d.height));
		// contentPanel
		if (d.height > this.defaultSateXYCons.getHeight()) {
			this.contentPanel.setPreferredSize(new Dimension(contentPanelSize.width, d.height));
		} else {
			this.contentPanel.setPreferredSize(this.contentPanelSize);
		}
		this.setData(dataMap);
		// updateUI re-installs the UI delegate, which revalidates and repaints so the new children
		// are laid out and drawn.
		this.contentPanel.updateUI();
		
		
	}
	
	/**
	 * Writes the snapshot's values into the existing cards, matching cards to hosts by hostNo and
	 * channel panels to channels by channelNo; cards and panels with no matching entry are left as
	 * they are. Each setter runs only when the value differs from what the label already shows.
	 */
	private void setData(Map<String, HostEntry> dataMap){
		List<HostPanel> hostPanelList=this.hostPanelList;
		if(hostPanelList!=null&&!hostPanelList.isEmpty()){
			for (HostPanel p : hostPanelList) {
				HostEntry hostEntry=dataMap.get(p.hostNo);
				if(hostEntry!=null){
					Icon hostIcon=this.getHostIcon(hostEntry.connected);
					Icon oldhostIcon=p.hostInfoLabel.getIcon();
					if(oldhostIcon!=hostIcon){
						p.hostInfoLabel.setIcon(hostIcon);
					}
					// Host text is the local-host label or the connection word, then ip:port, host
					// name and a client or server label, joined by ", ".
					StringBuilder sb=new StringBuilder(128);
					String split=", ";
					// The local host shows only its local label; every other host shows connected
					// or disconnected in words.
					if(hostEntry.host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
						sb.append(L.get("labelLocalHost"));
					}else{
						if(hostEntry.host.getHost_use()==1){
							if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use()==1){
                              if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode()==2){
                            	 int seviceType= ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type();
                            	 if(hostEntry.host.getNet_mode()!=null){
                            		 int remoteSeviceType=hostEntry.host.getNet_mode();
                            	 }
                              }else {
                            	  if(hostEntry.host.getNet_mode()!=null&&hostEntry.host.getNet_mode()==2){
                                    	 int seviceType= ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type();
                                  }
							}
							}else{
								if(hostEntry.host.getNet_mode()!=null){
									int net_mode=hostEntry.host.getNet_mode();
								}
							}
							
						}else{
							if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use()==1){
								int net_mode=ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode();
							}
						}
						String clsStr=hostEntry.connected?L.get("connected"):L.get("disconnected");
						sb.append(clsStr);
					}
					if(hostEntry.host.getHost_use()==1){
						sb.append(split).append(hostEntry.host.getHost_ip()).append(':').append(hostEntry.host.getHost_port());
					}else{
						sb.append(split).append(hostEntry.host.getHost_ip()).append(':').append(hostEntry.host.getHost_port());
					}
					sb.append(split).append(hostEntry.host.getHost_name());
					sb.append(split);
					// host_use 1 is labelled client, 2 and 3 server.
					if(hostEntry.host.getHost_use()==1){
						sb.append(L.get("labelClient"));
					}else if(hostEntry.host.getHost_use()==2){
						int host_type=hostEntry.host.getHost_type();
						sb.append(L.get("labelServer"));
					}else if(hostEntry.host.getHost_use()==3){
						sb.append(L.get("labelServer"));
					}
					String hostInfoStr=sb.toString();
                   if(!hostInfoStr.equals(p.hostInfoLabel.getText())){
                	   p.hostInfoLabel.setText(hostInfoStr);
					}
                   // Disconnected hosts use the error color, connected ones the normal color;
                   // channel titles start from this color too.
                   Color hostcl=hostEntry.connected?normalColor:errColor;
	               Color oldhostcl=p.hostInfoLabel.getForeground();
	               if(oldhostcl==null||!oldhostcl.equals(hostcl)){
	            	   p.hostInfoLabel.setForeground(hostcl);
					}
                   //channel info
                   if(p.channelPanelList==null||p.channelPanelList.isEmpty()||hostEntry.channelMap==null||hostEntry.channelMap.isEmpty()){
                	   continue;
                   }
           		   for(ChannelPanel channelPanel:p.channelPanelList){
            		   ChannelEentry ch=hostEntry.channelMap.get(channelPanel.channelNo);
            		   if(ch!=null){
            			   sb=new StringBuilder(64); 
            			   sb.append(ch.channel.getChannel_name());
            			   // A channel title normally takes the host's color, but a channel listed
            			   // by a proxy host names that host and its IP and is drawn in the normal
            			   // color.
            			   Color cs=hostcl;
                           if(ch.proxyManagerHost!=null){
                        	   sb.append(split)
                        	   .append("Managed host\uff1a")
                        	   .append(ch.proxyManagerHost.getHost_name())
                        	   .append('[').append(ch.proxyManagerHost.getHost_ip()).append(']'); 
                        	   cs=normalColor;
						    }
                          Color channelOldColor=channelPanel.titleLabel.getForeground();
                          if(channelOldColor==null||!channelOldColor.equals(cs)){
                        	  channelPanel.titleLabel.setForeground(cs);
      					  }
                          String channelInfoStr=sb.toString();
                          if(!channelInfoStr.equals(channelPanel.titleLabel.getText())){
                        	  channelPanel.titleLabel.setText(channelInfoStr);
    					  }
   				          // Labels are matched to devices by index; any label past the end of the
   				          // snapshot's device list has its icon and text cleared.
   				          if(channelPanel.eqLabelList!=null&&!channelPanel.eqLabelList.isEmpty()){
   				        	  List<EqEntry> eqList=ch.eqList;
   				        	  if(eqList==null){
   				        		  eqList=new ArrayList<EqEntry>(0);
   							  }
   				        	  for(int i=0;i<channelPanel.eqLabelList.size();i++){
   				        		  KeyValueEntry<JLabel, JLabel> enryLabel=channelPanel.eqLabelList.get(i);
   				        		  if(i<eqList.size()){
   				        			  EqEntry eqEntry=eqList.get(i);
   				        			  EquipmentState s=eqEntry.eqState;
   				        			  // A device with no state is shown as disconnected.
   				        			  if(s==null){
   				        				  s=EquipmentState.DISCONNECTED;
   									  }
   				        			  // The icon name joins the equipment type and the state name,
   				        			  // so type 3 in state DISCONNECTED gives eq_3_DISCONNECTED; a
   				        			  // name with no image yields a null icon, which blanks the
   				        			  // icon label.
   				        			  String iconName="eq_"+eqEntry.eqVo.getEquipment_type()+"_"+s.name();
   				        			  Icon eqIcon=getImageIcon(iconName);
   				        			  Icon oldEqIcon=enryLabel.getKey().getIcon();
   				        			  if(eqIcon!=oldEqIcon){
   				        				enryLabel.getKey().setIcon(eqIcon);
   									  }
   				        			  // Only DISCONNECTED uses the error color; every other state
   				        			  // uses the normal color.
   				        			  Color eqFontc=s==EquipmentState.DISCONNECTED?errColor:normalColor;
   				        			  Color oldEqFontC=enryLabel.getValue().getForeground();
   				        			  if(oldEqFontC==null||!oldEqFontC.equals(eqFontc)){
   				        				   enryLabel.getValue().setForeground(eqFontc);
   									  }
   				        			  // The caption uses the equipment IP, falling back to its
   				        			  // name and then to an empty string.
   				        			  String eqName=eqEntry.eqVo.getEquipment_ip();
   				        			  if(eqName==null||eqName.length()==0){
   				        				  eqName=eqEntry.eqVo.getEquipment_name();
   				        				  if(eqName==null){
   				        					  eqName="";
										  }
   									  }
   				        			  if(!eqName.equals(enryLabel.getValue().getText())){
   				        				 enryLabel.getValue().setText(eqName); 
									  }
								  }else{
									  enryLabel.getKey().setIcon(null);
									  enryLabel.getValue().setText(null);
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
	  * Called through SwingUtil.invokeLater from run, or directly from doSelect. A change in host,
	  * channel or equipment numbers rebuilds the cards; otherwise only values are updated. The
	  * finally block stores the snapshot even if the update throws, so the next cycle compares
	  * against this one.
	  */
	 private void refresh(Map<String, HostEntry> dataMap){
			try {
				if(!dataMap.equals(this.currentDisplayMap)){
			    	this.reInitPanel(dataMap);
			    }else{
			    	this.setData(dataMap);
				}
			 }finally{
				this.currentDisplayMap=dataMap;
			 }
      

	}

	/**
	 * Clears the shown cards and resets currentDisplayMap so a later doSelect compares against an
	 * empty map; the scheduled task keeps firing, but run returns early while unselected.
	 */
	@Override
	public void disSelected() {
		this.selected = false;
		this.contentPanel.removeAll();
		this.contentPanel.setPreferredSize(this.contentPanelSize);
		this.contentPanel.updateUI();
        this.currentDisplayMap=new LinkedHashMap<String, HostEntry>();
	}

	/**
	 * Sets selected before refreshing so the scheduled run also resumes updates; the snapshot here
	 * is built on the calling thread.
	 */
	@Override
	public void doSelect() {
		this.selected = true;
		refresh(getDisplayDataMap());
	}

	/**
	 * Cancels the schedule, interrupting a running pass, and drops the handle, after which the
	 * panel no longer refreshes by itself.
	 */
	@Override
	public void onMainWindowDispose() {
		if(this.refreshHandler!=null){
			this.refreshHandler.cancel(true);
			this.refreshHandler=null;
		}
	}
	@Override
	public Component getLayerComponent() {
	
		return this;
	}

	@Override
	public void onClick(String cmd, MouseEvent event) {
	
		
	}
	
	
	
	
    /**
     * Builds the snapshot in two passes over the config cache's hosts. The first maps each channel
     * number in a host's proxy list to that host, the last host listing a channel winning. The
     * second creates one HostEntry per host with its connection state and attaches every channel
     * whose managed or slave-managed host number equals it. A missing or empty host map yields an
     * empty map; missing channel or equipment maps count as empty.
     */
    private Map<String, HostEntry> getDisplayDataMap(){
    	Map<String, HostEntry> returnMap=new LinkedHashMap<String, HostEntry>();
    	Map<String, CarparkHost> hostMap=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
    	Map<String, CarparkChannel> channelMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap(); 
    	Map<String, List<ChannelEquipmentVo>> chanelEqMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
    	HostEquipmentSateManager  hostStateManager=ServiceUtil.getServiceContext().getHostEquipmentSateManager();
    	Map<String,CarparkHost> proxyChannelHostMap=null;
    	HostEquipmentSate hostEQSate=null;
    	if(chanelEqMap==null){
    		chanelEqMap=new HashMap<String, List<ChannelEquipmentVo>>();
		}
    	if(channelMap==null){
    		channelMap=new HashMap<String, CarparkChannel>();
		}
    	if(hostMap==null||hostMap.isEmpty()){
    		return returnMap;
		}
    	List<String> proxyChNos;
    	for(CarparkHost host:hostMap.values()){
    		hostEQSate=hostStateManager.getHostEquipmentSate(host.getHost_no());
    		if(hostEQSate!=null){
    			proxyChNos=hostEQSate.getProxyChNos();
    			if(proxyChNos!=null){
    				for(String channelNo:proxyChNos){
    					if(proxyChannelHostMap==null){
    						proxyChannelHostMap=new HashMap<String, CarparkHost>();
						}
    					proxyChannelHostMap.put(channelNo, host);
    				}
    			}
    		}
    	}
    	HostEntry hostEntry;
    	for(CarparkHost host:hostMap.values()){
    		hostEntry=new HostEntry();
    		hostEntry.host_no=host.getHost_no();
    		hostEntry.host=host;
    		hostEntry.channelMap=new LinkedHashMap<String, ChannelEentry>();
    		hostEntry.connected=ServiceUtil.getServiceContext().isConected(hostEntry.host_no);
    		returnMap.put(hostEntry.host_no, hostEntry);
    		for(CarparkChannel ch:channelMap.values()){
    			// A channel matches through its primary or its slave host; the else-if adds it
    			// once when both fields name the same host, while a channel whose two fields name
    			// different hosts appears under both.
    			if((ch.getManaged_host_no()!=null&&ch.getManaged_host_no().equals(hostEntry.host_no))){				
    				setHostEntry(hostEntry, ch, proxyChannelHostMap, chanelEqMap);
    			}else if((ch.getSlave_managed_host_no()!=null&&ch.getSlave_managed_host_no().equals(hostEntry.host_no))){
    				setHostEntry(hostEntry, ch, proxyChannelHostMap, chanelEqMap);
    			}
    		}
    	}
    	return returnMap;
    }

	/**
	 * Adds a ChannelEentry for ch to the host, with the proxy host that lists it if any and one
	 * EqEntry per configured device carrying its current state; a channel without devices gets an
	 * empty list, never null.
	 */
	private void setHostEntry(HostEntry hostEntry, CarparkChannel ch,
			Map<String, CarparkHost> proxyChannelHostMap,
			Map<String, List<ChannelEquipmentVo>> chanelEqMap) {
		ChannelEentry channelEntry=new ChannelEentry();					
		channelEntry.channel=ch;
		channelEntry.channel_no=ch.getChannel_no();	
		if(proxyChannelHostMap!=null){
			channelEntry.proxyManagerHost=proxyChannelHostMap.get(channelEntry.channel_no);		
		}
		// Keyed by channel number, so a repeated number replaces the earlier entry while keeping
		// its place in the LinkedHashMap order.
		hostEntry.channelMap.put(channelEntry.channel_no, channelEntry);
		//eq
		List<ChannelEquipmentVo> eqList=chanelEqMap.get(channelEntry.channel_no);
		if(eqList!=null&&!eqList.isEmpty()){
			channelEntry.eqList=new ArrayList<MainEqStateMonitorPanel.EqEntry>(eqList.size());
			for(ChannelEquipmentVo eq:eqList){
				EqEntry eqEmtry=new EqEntry();
				eqEmtry.equipment_no=eq.getEquipment_no();
				eqEmtry.eqVo=eq;
				eqEmtry.eqState=ServiceUtil.getServiceContext().getEquipmentState(eqEmtry.equipment_no);
				channelEntry.eqList.add(eqEmtry);
			}
		}else{
			channelEntry.eqList=new ArrayList<MainEqStateMonitorPanel.EqEntry>(0);
		}
	}

	/**
	 * Snapshot of one host. equals and hashCode use only host_no and channelMap, so a change in
	 * connection state or host details does not count as a structural change in refresh.
	 */
	private static class HostEntry{
		private CarparkHost host;
		private String host_no;
		private Map<String, ChannelEentry> channelMap;
		private boolean connected;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((channelMap == null) ? 0 : channelMap.hashCode());
			result = prime * result + ((host_no == null) ? 0 : host_no.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HostEntry other = (HostEntry) obj;
			if (host_no == null) {
				if (other.host_no != null)
					return false;
			} else if (!host_no.equals(other.host_no))
				return false;
			if (channelMap == null) {
				if (other.channelMap != null)
					return false;
			} else if (!channelMap.equals(other.channelMap))
				return false;
			return true;
		}
		
		
	}
	/**
	 * Snapshot of one channel; equality covers channel_no and eqList only, so name and proxy host
	 * changes are shown by setData without a rebuild.
	 */
	private static class ChannelEentry{
		private String channel_no;
		private CarparkChannel channel;
		private CarparkHost proxyManagerHost;
		private List<EqEntry> eqList;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((channel_no == null) ? 0 : channel_no.hashCode());
			result = prime * result + ((eqList == null) ? 0 : eqList.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ChannelEentry other = (ChannelEentry) obj;
			if (channel_no == null) {
				if (other.channel_no != null)
					return false;
			} else if (!channel_no.equals(other.channel_no))
				return false;
			if (eqList == null) {
				if (other.eqList != null)
					return false;
			} else if (!eqList.equals(other.eqList))
				return false;
			return true;
		}
		
		
	}
	/**
	 * Snapshot of one device; equality is by equipment_no alone, so state changes never cause a
	 * rebuild. The DISCONNECTED default is replaced in setHostEntry by the service value, which
	 * may be null; setData treats null as DISCONNECTED.
	 */
	private static class EqEntry{
		private String equipment_no;
		private  ChannelEquipmentVo eqVo;
		private EquipmentState eqState=EquipmentState.DISCONNECTED;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((equipment_no == null) ? 0 : equipment_no.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EqEntry other = (EqEntry) obj;
			if (equipment_no == null) {
				if (other.equipment_no != null)
					return false;
			} else if (!equipment_no.equals(other.equipment_no))
				return false;
			return true;
		}
		
	}

	/**
	 * Executor entry point: builds the snapshot on the executor thread and passes refresh to
	 * SwingUtil.invokeLater. Exceptions are caught and logged because an exception escaping a
	 * fixed-rate task would stop all later runs.
	 */
	@Override
	public void run() {
	   if(!this.selected){
		   return;
	   }
		try {
			final Map<String, HostEntry> data=getDisplayDataMap();
			// data is final so the inner Runnable can capture it.
			SwingUtil.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					refresh(data);
				}
			});
		} catch (Exception ex) {
			GuiLog.getLog().warn("",ex);
		}
	}
}
