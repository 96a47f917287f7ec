package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class CarparkMainFrame extends JFrame implements CarparkEventListener ,GuiListener
{

    private Dimension rootSize;
    
    private JPanel centerRightPanel1;
    private XYConstraints centerRightPanel1XYConstraints;
    private List<KeyValueEntry<JLabel,JLabel>> spaceLabelList;
    
    private JPanel centerRightPanel3;
    private XYConstraints centerRightPanel3XYConstraints;
    
    private List<TopButton> topCenterButtons;
    
    private volatile  int selectedToButtonIndex;
    
    
    private Map<String,CarparkMainLayerPanel> layerPanelMap;
    
    private JLabel  setVolumeLabel;
    
    private Properties spaceInfoLocalConfig;
    
    /**
     * Runs the exception pass on the shared work thread pool so the Swing event thread is not held
     * up by the channel call.
     */
    public void doExceptionPass(final PassChannel passChannel,final boolean openPole,final int record_type,final String reason_code,final String des,final String plateNumber,final PassSession cancelSession){
    	
    	ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				passChannel.exceptionPass(openPole, record_type, reason_code, des,plateNumber);
				// Only a session that is still CANCELED is moved to CAR_LEAVING after the pass; a
				// null session or one in any other state is left untouched.
				if(cancelSession!=null&&cancelSession.getSessionState()==PassSession.SessionState.CANCELED){
					cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
				}
			}

		});
    }
    
    
    
    
    
    private static class SpcialMenuItem extends JMenuItem
    {
    	private static final long serialVersionUID = 1L;
    	
    	private volatile String channelNo;
    	
    	private volatile String reason_code;
    	
    	private volatile String des;
    	
    }
    
    private static class SelectChannelMenuItem extends JMenuItem
    {
    	private static final long serialVersionUID = 1L;
    	
    	private volatile String channelNo;
    }
    
    
    
    private ActionListener xActionListener=new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			doClick(e.getActionCommand(),e.getSource());
		}
	};
	
	
    /**
     * One listener serves the volume label, the round buttons and the layer panels. Events from
     * inside a layer panel only take effect when that panel belongs to the currently selected top
     * button, so hidden layers never react.
     */
    public  MouseAdapter roundButtonMouseListender=new MouseAdapter() {
		
		/**
		 * if mouse click,do the command
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// The volume label is checked first and returns early, so it never goes through the
			// button or layer lookup.
			if(e.getSource()==setVolumeLabel)
			{
				SetVolumeDialog.showDialog(CarparkMainFrame.this);
				return;
			}
			
			RoundPanelButton b=getRoundPanelButton(e.getSource());
			
			CarparkMainLayerPanel p=getCarparkMainLayerPanel(e.getSource());
			
			if(p!=null)
			{
				// selectedToButtonIndex is volatile and may be set elsewhere, so it is
				// range-checked against the list before every get.
				if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
				{
					TopButton t=topCenterButtons.get(selectedToButtonIndex);
					if(t!=null&&t.panelName!=null)
					{
						CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
						
						if(mainLayerPane==p)
						{
							// The layer panel gets the click even when no round button was hit;
							// the command is then null.
							p.onClick(b==null?null:b.getCmd(),e);
						}
						
					}
				}
			}else{
				// Outside any layer panel, a click only does something when it lands on a round
				// button or one of its inner labels.
				if(b!=null)
				{
					doClick(b.getCmd(),e.getSource());
				}
			}
			
		}

		// Walks up the parent chain until a CarparkMainLayerPanel is found; it returns null at the
		// top of the tree, or for a source that is not a Component.
		CarparkMainLayerPanel getCarparkMainLayerPanel(Object souce)
		{
			if(souce==null)
			{
				return null;
			}
			if(souce instanceof CarparkMainLayerPanel)
			{
				return (CarparkMainLayerPanel)souce;
			}else if(!(souce instanceof Component)){
				return null;
			}
			Component p=((Component) souce).getParent();
			if(p!=souce)
			{
				return getCarparkMainLayerPanel(p);
			}
			
			return null;
		}
		/**
		 * called when mouse move into button area
		 */
		@Override
		public void mouseEntered(MouseEvent e)
		{
			
			if(e.getSource()==setVolumeLabel)
			{
				return;
			}
			
			RoundPanelButton b=getRoundPanelButton(e.getSource());
			CarparkMainLayerPanel p=getCarparkMainLayerPanel(e.getSource());
			if(p!=null)
			{
				if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
				{
					TopButton t=topCenterButtons.get(selectedToButtonIndex);
					if(t!=null&&t.panelName!=null)
					{
						CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
						if(mainLayerPane==p)
						{
							if(b!=null)
							{
								b.onMoveOn();
							}
						}
						
					}
				}
			}else{
				if(b!=null)
				{
					b.onMoveOn();
				}
			}
		}

		/**
		 * called when mouse move out of button area
		 */
		@Override
		public void mouseExited(MouseEvent e) {

			if(e.getSource()==setVolumeLabel)
			{
				return;
			}
			RoundPanelButton b=getRoundPanelButton(e.getSource());
			CarparkMainLayerPanel p=getCarparkMainLayerPanel(e.getSource());
			if(p!=null)
			{
				if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
				{
					TopButton t=topCenterButtons.get(selectedToButtonIndex);
					if(t!=null&&t.panelName!=null)
					{
						CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
						if(mainLayerPane==p)
						{
							if(b!=null)
							{
								b.onMoveOut();
							}
							
						}
					}
				}
			}else{
				if(b!=null)
				{
					b.onMoveOut();
				}
			}
		}
	};
    
    private ScheduledFuture<?> timeRateHandler;
	/**
	 * Accepts either an event or its source. Only the source, its parent and its grandparent are
	 * checked, so a label nested deeper than two levels inside a RoundPanelButton is not matched.
	 */
	public RoundPanelButton getRoundPanelButton(Object obj)
	{
		if(obj==null)
		{
			return null;
		}
		Object source=obj;
		if(obj instanceof EventObject)
		{
			source=((EventObject) obj).getSource();
		}
		
		if(source instanceof RoundPanelButton)
		{
			return ((RoundPanelButton)source);
		}else if(!(source instanceof Component)){
			return null;
		}
		Component c=(Component)source;
		Component p1=c.getParent();
		if(p1!=null)
		{
			if(p1 instanceof RoundPanelButton)
			{
				return ((RoundPanelButton)p1);
			}
			
			Component p2=p1.getParent();
			
			if(p2!=null&&p2 instanceof RoundPanelButton)
			{
				return ((RoundPanelButton)p2);
			}
			
		}
		
		return null;
	}
	
	
	
	/**
	 * True only when c sits inside the layer panel mapped to the selected top button; it is false
	 * if the index is out of range or the button has no panel name.
	 */
	public boolean isSelectedMainLayerPanel(Component c)
	{
		
		CarparkMainLayerPanel p=getCarparkMainLayerPanel(c);
		if(p!=null)
		{
			if(topCenterButtons!=null&&topCenterButtons.size()>selectedToButtonIndex&&selectedToButtonIndex>=0)
			{
				TopButton t=topCenterButtons.get(selectedToButtonIndex);
				if(t!=null&&t.panelName!=null)
				{
					CarparkMainLayerPanel mainLayerPane=layerPanelMap.get(t.panelName);
					if(mainLayerPane==p)
					{
						return true;
					}
					
				}
			}
		}
		
		return false;
		
	}
	public CarparkMainLayerPanel getCarparkMainLayerPanel(Component c)
	{
		if(c==null)
		{
			return null;
		}
		if(c instanceof CarparkMainLayerPanel)
		{
			return (CarparkMainLayerPanel)c;
		}
		
		return getCarparkMainLayerPanel(c.getParent());
	}
	
	
	
	private void initCenterRightPanel3()
	{
		// Sizes are scaled from a 768-pixel-high design. For example, a panel 140 high gives
		// square buttons 60 wide, and a root height of 768 gives font 14 and corner radius 16.
		int buttonWidth0=(int)Math.round(centerRightPanel3XYConstraints.getHeight()*60.0/140.0);
		

		int fontSize=(int)Math.round(rootSize.getHeight()*14.0/768.0);

		Font font=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.PLAIN,fontSize);

		Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		
		int roundSize=(int)Math.round(rootSize.getHeight()*16.0/768.0);
		Color fontColor=Color.decode("#FFFFFF");
		
		Border border=new RoundBorder(centerRightPanel3.getBackground(), roundSize);
		
		Color bgColor=Color.decode("#38a0f4");
		Color moveOnBgColor=Color.decode("#1690f3");
		Color moveOnFontColor=Color.decode("#F8F8F8");
		
		int buttonWidth=buttonWidth0;
		
		RoundPanelButton leftb=new RoundPanelButton(roundSize,roundSize);
		leftb.setCmd("next_shift");
		leftb.setBackground(bgColor);
		leftb.getTextLabel().setFont(font);
		leftb.getTextLabel().setForeground(fontColor);
		leftb.getTextLabel().setText("\u4ea4\u63a5\u73ed");
		leftb.getTextLabel().setCursor(handCursor);
		leftb.setBorder(border);
		leftb.moveOutBgColor=bgColor;
		leftb.moveOutFontColor=fontColor;
		leftb.moveOnBgColor=moveOnBgColor;
		leftb.moveOnFontColor=moveOnFontColor;
		leftb.addMouseListener(this.roundButtonMouseListender);

		// Three equal gaps: left, between and right of the two buttons. A 300-wide panel with
		// 60-wide buttons gives a gap of 60.
		int gtap=(centerRightPanel3XYConstraints.getWidth()-2*buttonWidth)/3;
		int x=gtap;
		int y=(centerRightPanel3XYConstraints.getHeight()-buttonWidth)/2;
		
		JPanel p1=new JPanel();
		p1.setBackground(centerRightPanel3.getBackground());
		
		p1.setLayout(new XYLayout());
		// The button sits at (1,1) inside a wrapper two pixels larger on each axis, so the wrapper
		// is shifted by -1 to keep the button at the computed x and y.
		p1.add(leftb, new XYConstraints(1, 1, buttonWidth, buttonWidth));
		centerRightPanel3.add(p1, new XYConstraints(x-1, y-1, buttonWidth+2, buttonWidth+2));

		RoundPanelButton rightb=new RoundPanelButton(roundSize,roundSize,1);
		rightb.setCmd("cduty_fee");
		rightb.setBackground(bgColor);
		rightb.getTextLabel().setFont(font);
		rightb.getTextLabel().setForeground(fontColor);
		rightb.getTextLabel().setText("\u5f53\u73ed");
		rightb.getTextLabel().setCursor(handCursor);
		rightb.textLabel2.setFont(font);
		rightb.textLabel2.setForeground(fontColor);
		rightb.textLabel2.setText("\u6536\u8d39");
		rightb.textLabel2.setCursor(handCursor);
		
		rightb.setBorder(border);
		rightb.moveOutBgColor=bgColor;
		rightb.moveOutFontColor=fontColor;
		rightb.moveOnBgColor=moveOnBgColor;
		rightb.moveOnFontColor=moveOnFontColor;
		rightb.addMouseListener(this.roundButtonMouseListender);
		
		JPanel p2=new JPanel();
		p2.setBackground(centerRightPanel3.getBackground());
		
		p2.setLayout(new XYLayout());
		p2.add(rightb, new XYConstraints(1, 1, buttonWidth, buttonWidth));
		// The second button starts one button width plus one gap after the first.
		x+=buttonWidth+gtap;
		centerRightPanel3.add(p2, new XYConstraints(x-1, y-1, buttonWidth+2, buttonWidth+2));

	}
	
	
	

	private void initCenterRightPanel1()
	{
		JButton settingButton=new JButton();
		settingButton.setActionCommand("setSpacePanel");
		settingButton.setToolTipText("\u70b9\u51fb\u8bbe\u7f6e\u8f66\u4f4d\u9762\u677f\u5185\u5bb9");
		
		settingButton.setBorderPainted(false); 
		settingButton.setContentAreaFilled(false); 
		settingButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		settingButton.addActionListener(xActionListener);
		
		int imageWidth=(int)Math.round(rootSize.getHeight()*16.0/768.0);
		settingButton.setIcon(new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("config_379"),imageWidth,imageWidth)));
	
		int margin=(int)Math.round(rootSize.getHeight()*6.0/768.0);
		
		int x=centerRightPanel1XYConstraints.getWidth()-margin-imageWidth;
		int y=(int)Math.round(rootSize.getHeight()*6.0/768.0);
		
		
		this.centerRightPanel1.add(settingButton, new XYConstraints(x, y, imageWidth, imageWidth));
		
		// The edit button is only added when the deploy type is 0; the settings button is always
		// added.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==0)
		{
			JButton editButton=new JButton();
			editButton.setActionCommand("editSpaceDialog");
			editButton.setToolTipText("\u70b9\u51fb\u8bbe\u7f6e\u573a\u533a\u5269\u4f59\u8f66\u4f4d");
			
			editButton.setBorderPainted(false); 
			editButton.setContentAreaFilled(false); 
			editButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			editButton.addActionListener(xActionListener);
			editButton.setIcon(new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("edit"),imageWidth,imageWidth)));
		
			this.centerRightPanel1.add(editButton, new XYConstraints(margin, y, imageWidth, imageWidth));
		}
		
		
		
		Color valueColor=Color.decode("#FC8E22");
		Color titleColor=Color.decode("#888888");
		
		spaceLabelList=new ArrayList<KeyValueEntry<JLabel,JLabel>>(5);
		
		JLabel valueLabel=new JLabel();
	
		int height=(int)Math.round(rootSize.getHeight()*26.0/768.0);
		// x is the settings button's left edge, so xm equals margin plus icon width plus 5. At a
		// height of 768 that is 6+16+5=27, which keeps the centred total labels clear of the icons
		// on both sides.
		int xm=centerRightPanel1XYConstraints.getWidth()-x+5;
		int width=centerRightPanel1XYConstraints.getWidth()-2*xm;
		x=xm;
		y=(int)Math.round(rootSize.getHeight()*10.0/768.0);
		
		int totalFontSize=(int)Math.round(rootSize.getHeight()*18.0/768.0);
		Font totlaFont=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.BOLD,totalFontSize);
		valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		valueLabel.setForeground(valueColor);
		valueLabel.setFont(totlaFont);
		this.centerRightPanel1.add(valueLabel,  new XYConstraints(x, y, width, height));

		JLabel titleLabel=new JLabel();
		int mxtFontSize=(int)Math.round(rootSize.getHeight()*12.0/768.0);
		y+=height;
		height=(int)Math.round(rootSize.getHeight()*16.0/768.0);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setFont(new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.PLAIN,mxtFontSize));
		titleLabel.setForeground(titleColor);		
		titleLabel.setVerticalAlignment(SwingConstants.TOP);
		this.centerRightPanel1.add(titleLabel,  new XYConstraints(x, y, width , height));
		
		// Entry 0 of spaceLabelList is the large total row. The four detail rows that follow make
		// five entries, matching the list capacity.
		spaceLabelList.add(new KeyValueEntry<JLabel, JLabel>(titleLabel, valueLabel));
		
		
		int margTop=(int)Math.round(rootSize.getHeight()*5.0/768.0);
		int margBottom=(int)Math.round(rootSize.getHeight()*8.0/768.0);
		y=y+height+margTop;
		
		int count=4;
		
		
		int totalHeight=centerRightPanel1XYConstraints.getHeight()-y-margBottom;
		// Integer division means up to count-1 leftover pixels stay unused at the bottom.
		int avgHeight=totalHeight/count;
		int marginLeft=(int)Math.round(rootSize.getWidth()*15.0/1280.0);
		int fontSize=(int)Math.round(rootSize.getHeight()*13.0/768.0);
		int fontValueSize=(int)Math.round(rootSize.getHeight()*14.0/768.0);
		
		Font subTitleFont=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.PLAIN,fontSize);
		Font subValueFont=new Font(SwingUtil.getFontFamily("\u5fae\u8f6f\u96c5\u9ed1,Microsoft YaHei UI,Microsoft YaHei,\u5b8b\u4f53"),Font.BOLD,fontValueSize);
		int totalWidth=centerRightPanel1XYConstraints.getWidth()-2*marginLeft;
		// The value column takes 30% of the row width and the title takes the rest. For example, a
		// row 200 wide gives a value 60 wide and a title 140 wide.
		int valueWidth=(int)Math.round(totalWidth*0.3);		
		for(int i=0;i<count;i++)
		{
		
			JLabel titlL=new JLabel();
			titlL.setFont(subTitleFont);
			titlL.setForeground(titleColor);			
			
			x=marginLeft;
			width=totalWidth-valueWidth;
			this.centerRightPanel1.add(titlL, new XYConstraints(x, y, width, avgHeight));
			
			x+=width;
			JLabel alueL=new JLabel();
			alueL.setFont(subValueFont);
			alueL.setForeground(valueColor);
			alueL.setHorizontalAlignment(SwingConstants.RIGHT);
			this.centerRightPanel1.add(alueL, new XYConstraints(x, y, valueWidth, avgHeight));
			
			y+=avgHeight;
			
			spaceLabelList.add(new KeyValueEntry<JLabel, JLabel>(titlL, alueL));
			
		}
		
		// Fills the labels right away so they show data before any update arrives.
		setParkingSpaceInfo(null);
	}
	
	/**
	 * Labels are matched to displayList by index. Labels with no entry, or whose entry is null,
	 * are cleared. Any failure is logged and leaves the labels as they were at that point.
	 */
	private void setParkingSpaceInfo(List<KeyValueEntry<String,KeyValueEntry<String,String>>> displayList)
	{
		try
		{
			if(displayList==null)
			{
				// A null list means the current space info is fetched here.
				displayList=this.getSpaceInfo(null);
			}
			
			int index=0;
			int count=displayList.size();
			for(KeyValueEntry<JLabel,JLabel> v:spaceLabelList)
			{
				if(index<count)
				{	
					KeyValueEntry<String,KeyValueEntry<String,String>> e=displayList.get(index);
					
					if(e!=null)
					{
						((JLabel)v.getKey()).setText(e.getKey());
						((JLabel)v.getKey()).setToolTipText(e.getValue().getValue());
						((JLabel)v.getValue()).setText(e.getValue().getKey());
						((JLabel)v.getValue()).setToolTipText(e.getValue().getValue());
					}else{
						((JLabel)v.getKey()).setText(null);
						((JLabel)v.getKey()).setToolTipText(null);
						((JLabel)v.getValue()).setText(null);
						((JLabel)v.getValue()).setToolTipText(null);
					}
				}else{
					((JLabel)v.getKey()).setText(null);
					((JLabel)v.getKey()).setToolTipText(null);
					((JLabel)v.getValue()).setText(null);
					((JLabel)v.getValue()).setToolTipText(null);
				}
				index++;
			}
			
		}catch(Exception ex){
			GuiLog.getLog().warn("", ex);
		}
	}
	
	
	
	/**
	 * Returns one entry per label line, in order. The config maps "lineN" to a key in
	 * allSpaceInfoMap.
	 */
	private List<KeyValueEntry<String,String>> getShowSpaceInfo( Map<String, String> allSpaceInfoMap)
	{
		if(this.spaceInfoLocalConfig==null)
		{
			// The config is read lazily once and then kept in this field. If the read gives null,
			// a fresh empty Properties is created below.
			this.spaceInfoLocalConfig=ServiceUtil.getServiceContext().readLocalRuntimeData(null, "spacePanel.ini", "spacePanel.ini");
		}
		
		List<KeyValueEntry<String,String>> showInfoList;
		// With no config, the defaults are used and their keys are recorded as line0, line1 and so
		// on in the in-memory config. Later calls then take the per-line path.
		if(this.spaceInfoLocalConfig==null||this.spaceInfoLocalConfig.isEmpty())
		{
			showInfoList=getDefaultDisplayInfo(allSpaceInfoMap);
			
			if(this.spaceInfoLocalConfig==null)
			{
				this.spaceInfoLocalConfig=new Properties();
			}
			int index=0;
			for(KeyValueEntry<String,String> s:showInfoList)
			{
				this.spaceInfoLocalConfig.put("line"+index, s.getKey());
				index++;
			}
			
			return showInfoList;
		}
		
		int count=this.spaceLabelList.size();
		
		showInfoList=new ArrayList<KeyValueEntry<String,String>>(count);
		List<KeyValueEntry<String,String>> defaultList = null;
		for(int i=0;i<count;i++)
		{
			String key=this.spaceInfoLocalConfig.getProperty("line"+i);
			String value=null;
			if(key!=null&&key.length()>0)
			{
				// allSpaceInfoMap must be non-null here whenever the config has entries.
				value=allSpaceInfoMap.get(key);
			}
			
			// A configured key whose value is missing or empty falls back to the default entry at
			// the same index, and the config line is rewritten to that default key.
			if(value!=null&&value.length()>0)
			{
				showInfoList.add(new KeyValueEntry<String, String>(key, value));
				
			}else{
				// The default list is built at most once per call, and only if some line needs it.
				if(defaultList==null)
				{
					defaultList=getDefaultDisplayInfo(allSpaceInfoMap);
				}
				
				if(i<defaultList.size())
				{
					showInfoList.add(defaultList.get(i));
					this.spaceInfoLocalConfig.put("line"+i, defaultList.get(i).getKey());
				}else{
					// A null slot is kept so later lines stay on their own index;
					// setParkingSpaceInfo clears the labels for it.
					showInfoList.add(null);
				}
				
			}
				
		}
		return showInfoList;
	}
	
	
	
	
}
