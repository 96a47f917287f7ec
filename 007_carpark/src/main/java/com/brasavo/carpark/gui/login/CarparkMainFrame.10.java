package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Main frame: a row of top buttons picks which layer panel is brought to the front of
 * centerLeftPanel, and pass-confirm events are routed to a confirm dialog.
 */
public class CarparkMainFrame extends JFrame implements CarparkEventListener, GuiListener {

	/**
	 * Confirm panel class used when a channel area has no exit areas; exitConfirmPanelClass is
	 * used when it has any.
	 */
	private static Class<? extends MainPassConfirmPanel> enterConfirmPanelClass= PassEnterConfrmPanel.class;  
	private static Class<? extends MainPassConfirmPanel> exitConfirmPanelClass= PassExitConfirmPanel.class;  
	private JLayeredPane centerLeftPanel;
	private 	List<TopButton> topCenterButtons;
	/**
	 * Index of the selected top button, shared by all TopButton instances; only one button shows
	 * as selected at a time.
	 */
	private volatile int selectedToButtonIndex;
	private  	Map<String,CarparkMainLayerPanel> layerPanelMap;
	private MainMessgePopManager mainMessgePopManager;
	private class TopButton extends JPanel implements
			MouseListener {

			private JLabel textLabel;
			private JLabel lineLabel;

			private Color selectBgColor;
			private Color selectLineColor;
			private Color notSelectFontColor;
			private int buttonIndex;
			private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
			private Cursor dfaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			private String panelName;
		
			public TopButton(Color cb, Color cl,Color nf, int bi,String name) {
				super();
				setLayout(new XYLayout());
				selectBgColor = cb;
				selectLineColor = cl;
				notSelectFontColor = nf;
				buttonIndex = bi;
				panelName=name;
			}

			/**
			 * The underline width and height are capped at the button size. The underline is
			 * centred at the bottom, and the text fills the rest, inset by 1 px. For example, size
			 * 100x40 with lineIndent 60 and lineHeight 4 puts the line at (20,36,60,4) and the
			 * text at (1,1,98,35).
			 */
			private void init(Dimension size, int lineIndent, int lineHeight,
					String text) {

				if (lineIndent > size.width) {
					lineIndent = size.width;
				}
				if (lineHeight > size.height) {
					lineHeight = size.height;
				}
				// 实例化线条Label
				lineLabel = new JLabel();

				int x2 = (size.width - lineIndent) / 2;
				int y2 = size.height - lineHeight;
				add(lineLabel, new XYConstraints(x2, y2, lineIndent, lineHeight));
				if (selectLineColor != null) {
					lineLabel.setBackground(selectLineColor);
				}
				// 实例化文字Label
				textLabel = new JLabel(text);
				textLabel.setHorizontalAlignment(SwingConstants.CENTER);
				textLabel.setForeground(notSelectFontColor);
				int x3 = 1;
				int y3 = 1;
				int w3 = size.width - 2;
				int h3 = size.height - lineHeight - 1;
				add(textLabel, new XYConstraints(x3, y3, w3, h3));
				// The listener is added to the text label, not the panel, so clicks and hover only
				// count over the text area.
				textLabel.addMouseListener(this);
			}

			/**
			 * The colour and cursor checks use reference comparison, so an equal but distinct
			 * Color object is still set again.
			 */
			public void onSelect() {
				Color c = getBackground();
				if ((c == null || c != selectBgColor)) {
					this.setBackground(selectBgColor);
				}
				boolean ret = this.isOpaque();
				if (!ret) {
					this.setOpaque(true);
				}
				ret = this.lineLabel.isOpaque();
				if (!ret) {
					this.lineLabel.setOpaque(true);
				}
				c = lineLabel.getBackground();
				if (c == null || c != selectLineColor) {
					this.lineLabel.setBackground(selectLineColor);
				}
				c = textLabel.getForeground();
				if (c == null || c != selectLineColor) {
					textLabel.setForeground(selectLineColor);
				}
				Cursor cursor = textLabel.getCursor();
				if (cursor == null || cursor != dfaultCursor) {
					textLabel.setCursor(dfaultCursor);
				}
			}

			public void onDisSelect() {
				boolean ret = this.isOpaque();
				if (ret) {
					this.setOpaque(false);
				}
				// A null background makes the panel take its colour from its parent again.
				if (this.getBackground() != null)
					this.setBackground(null);

				ret = this.lineLabel.isOpaque();
				if (ret) {
					this.lineLabel.setOpaque(false);
				}
				if (this.lineLabel.getBackground() != null)
					this.lineLabel.setBackground(null);

				Color c = textLabel.getForeground();
				if (c == null || c != notSelectFontColor) {
					textLabel.setForeground(notSelectFontColor);
				}
				Cursor cursor = textLabel.getCursor();
				if (cursor == null || cursor != handCursor) {
					textLabel.setCursor(handCursor);
				}
			}

			public void onMoveOn() {
				// Hover only shows the underline on buttons that are not selected; the selected
				// button keeps its full look.
				if (selectedToButtonIndex != buttonIndex) {
					boolean ret = this.lineLabel.isOpaque();
					if (!ret) {
						this.lineLabel.setOpaque(true);
					}
					Color c = this.lineLabel.getBackground();
					if (c == null || c != selectLineColor) {
						this.lineLabel.setBackground(selectLineColor);
					}
				}
			}

			public void onMoveOut() {
				// On leaving, an unselected button is reset to the unselected look, which clears
				// the hover underline; the selected button is left as it is.
				if (selectedToButtonIndex != buttonIndex) {
					this.onDisSelect();
				}
			}

			/**
			 * Switches the selection to this button. The old index is read before the shared index
			 * is overwritten, so the previously selected button and its panel can be found and
			 * disSelected.
			 */
			public void mouseClicked0() {
				if (selectedToButtonIndex != buttonIndex) {

					CarparkMainLayerPanel oldpanel=null;
					try {
						int oldSelect = selectedToButtonIndex;
						selectedToButtonIndex = buttonIndex;
						// 更新上次选择
						for (TopButton b : topCenterButtons) {
							if (oldSelect == b.buttonIndex) {
								b.onDisSelect();
								CarparkMainLayerPanel mainLayerPane= layerPanelMap.get(b.panelName);
								if(mainLayerPane!=null){
									try
									{
										oldpanel=mainLayerPane;
										mainLayerPane.disSelected();
									} catch (Exception ex)
									{
										GuiLog.getLog().warn("",ex);
									}
								}break;
							}
						}
					} catch (Exception ex)
					{
						GuiLog.getLog().warn("",ex);
					}
					finally{
						onSelect();
	
						CarparkMainLayerPanel mainLayerPane= layerPanelMap.get(panelName);
	
						if(mainLayerPane!=null){
							try
							{
								mainLayerPane.doSelect();
							} catch (Exception ex)
							{
								GuiLog.getLog().warn("",ex);
							}
							// Runs even if doSelect threw, so the panel still comes to the front.
							centerLeftPanel.moveToFront(mainLayerPane.getLayerComponent());
						}
					}
				}
				
			}

			public void mouseClicked(MouseEvent e) {
				mouseClicked0();
			}

			public void mousePressed(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {
				onMoveOn();
			}

			public void mouseExited(MouseEvent e) {
				onMoveOut();
			}
		
			private static final long serialVersionUID = 1L;
		}

	/**
	 * Selects a top button by index through the same path as a mouse click. Nothing happens if it
	 * is already selected or if no button matches.
	 */
	private void doSelectTopButton(int buttonIndex)
	{
		if (selectedToButtonIndex != buttonIndex)
		{
			List<TopButton> list = topCenterButtons;
			if(list!=null && !list.isEmpty()){
				for (TopButton b : list){
					if(b.buttonIndex==buttonIndex){
						b.mouseClicked0();
						break;
					}
				}
			}
			
		}
		
	}
	/**
	 * 圆角按钮面板,鼠标移入移出时切换背景、字体颜色和边框
	 */
			public static class RoundPanelButton extends JPanel {

			private static final long serialVersionUID = 1L;

			private int arcW;
			private int arcH;
			private JLabel textLabel,textLabel2;
			private String cmd;
			private Color moveOnBgColor, moveOutBgColor,moveOnFontColor, moveOutFontColor;
			private Border moveOnBorder, moveOutBorder;

			public void onMoveOn() {
				boolean changed = false;
				if (moveOnBgColor != null) {

					Color c = getBackground();
					if (c == null || !c.equals(moveOnBgColor)) {
						this.setBackground(moveOnBgColor);
						changed = true;
					}
				}
				if (moveOnFontColor != null) {
					if(textLabel !=null){
					Color c = textLabel.getForeground();
					if (c == null || !c.equals(moveOnFontColor)) {
						textLabel.setForeground(moveOnFontColor);
						changed = true;
					}
					}
					if(textLabel2 !=null){
					Color c = textLabel2.getForeground();
					if (c == null || !c.equals(moveOnFontColor)) {
						textLabel2.setForeground(moveOnFontColor);
						changed = true;
					}
					}
				}
				if (moveOnBorder != null) {
					Border b = getBorder();
					if (b == null || !b.equals(moveOnBorder)) {
						setBorder(moveOnBorder);
						changed = true;
					}
				}
				// Repaints only on a real change. The parent is repainted because the clipped
				// rounded corners show the parent behind them.
				if (changed)
					if (this.getParent() != null)
						this.getParent().repaint();
			}

			public void onMoveOut() {
				boolean changed = false;
				if (moveOutBgColor != null) {
					Color c = getBackground();
					if (c == null || !c.equals(moveOutBgColor)) {
						this.setBackground(moveOutBgColor);
						changed = true;
					}
				}
				if (moveOutFontColor != null) {
					if(textLabel !=null){
					Color c = textLabel.getForeground();
					if (c == null || !c.equals(moveOutFontColor)) {
						textLabel.setForeground(moveOutFontColor);
						changed = true;
					}
					}
					if(textLabel2 !=null){
					Color c = textLabel2.getForeground();
					if (c == null || !c.equals(moveOutFontColor)) {
						textLabel2.setForeground(moveOutFontColor);
						changed = true;
					}
					}
				}
				if (moveOutBorder != null) {
					Border b = getBorder();
					if (b == null || !b.equals(moveOutBorder)) {
						setBorder(moveOutBorder);
						changed = true;
					}
				}
				if (changed)
					if (this.getParent() != null)
						this.getParent().repaint();
			}

			public RoundPanelButton(int arcW, int arcH) {

				this.arcW = arcW;
				this.arcH = arcH;

				textLabel = new JLabel();
				textLabel.setHorizontalAlignment(SwingConstants.CENTER);
				this.setLayout(new BorderLayout());
				this.add(textLabel, BorderLayout.CENTER);

			}
			
			/**
			 * The x argument only picks this two-label layout; its value is not used.
			 */
			public RoundPanelButton(int arcW, int arcH,int x) {
				

				this.arcW = arcW;
				this.arcH = arcH;

				textLabel = new JLabel();
				textLabel.setHorizontalAlignment(SwingConstants.CENTER);
				textLabel.setVerticalAlignment(SwingConstants.BOTTOM);
				textLabel2= new JLabel();
				textLabel2.setHorizontalAlignment(SwingConstants.CENTER);
				textLabel2.setVerticalAlignment(SwingConstants.TOP);
				this.setLayout(new GridLayout(2,1));
				this.add(textLabel);
				this.add(textLabel2);

			}

			public JLabel getTextLabel() {
				return textLabel;
			}

			/**
			 * Clipping before super.paint confines the background, children and border to the
			 * rounded shape.
			 */
			public void paint(Graphics g) {
				if (g instanceof Graphics2D) {
					Graphics2D g2d = (Graphics2D) g;
					// 消除java.awt.Graphics2D画图时图形的锯齿
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
				}
				RoundRectangle2D shape = new RoundRectangle2D.Double(0, 0, getWidth(),
						getHeight(), arcW, arcH);
				g.setClip(shape);
				super.paint(g);

			}

			public String getCmd() {
				return cmd;
			}

			public void setCmd(String cmd) {
				this.cmd = cmd;
			}

			public int getArcW() {
				return arcW;
			}

			public void setArcW(int arcW) {
				this.arcW = arcW;
			}

			public int getArcH() {
				return arcH;
			}

			public void setArcH(int arcH) {
				this.arcH = arcH;
			}

			public JLabel getTextLabel2() {
				return textLabel2;
			}

			public void setTextLabel2(JLabel textLabel2) {
				this.textLabel2 = textLabel2;
			}

			public Color getMoveOnBgColor() {
				return moveOnBgColor;
			}

			public void setMoveOnBgColor(Color moveOnBgColor) {
				this.moveOnBgColor = moveOnBgColor;
			}

			public Color getMoveOutBgColor() {
				return moveOutBgColor;
			}

			public void setMoveOutBgColor(Color moveOutBgColor) {
				this.moveOutBgColor = moveOutBgColor;
			}

			public Color getMoveOnFontColor() {
				return moveOnFontColor;
			}

			public void setMoveOnFontColor(Color moveOnFontColor) {
				this.moveOnFontColor = moveOnFontColor;
			}

			public Color getMoveOutFontColor() {
				return moveOutFontColor;
			}

			public void setMoveOutFontColor(Color moveOutFontColor) {
				this.moveOutFontColor = moveOutFontColor;
			}

			public Border getMoveOnBorder() {
				return moveOnBorder;
			}

			public void setMoveOnBorder(Border moveOnBorder) {
				this.moveOnBorder = moveOnBorder;
			}

			public Border getMoveOutBorder() {
				return moveOutBorder;
			}

			public void setMoveOutBorder(Border moveOutBorder) {
				this.moveOutBorder = moveOutBorder;
			}

			/**
			 * Replacing a label through this setter or setTextLabel2 only changes which label the
			 * hover colours apply to; the label added to the layout stays.
			 */
			public void setTextLabel(JLabel textLabel) {
				this.textLabel = textLabel;
			}

		}
	@Override
	public int[] getIntestEventId()
	{
		return new int[]{1532, 3068, 3324, 764, 5116, 5884, 6140, 8700};
	}
	
	
	
	/**
	 * Only sessions in OPEN_DIALOG state are handled. A missing channel, read event or channel
	 * area moves the session to CANCELED and returns, so no dialog is queued for it.
	 */
	private void addToConfirmDilog(ConfirmPassEvent e){
		if(e.getPassSession().getSessionState()!=PassSession.SessionState.OPEN_DIALOG){
			return;
		}
		if(e.getPassSession().getPassChannel()==null){
			e.getPassSession().setSessionState(PassSession.SessionState.CANCELED);
			mainMessgePopManager.showTip(4, "缺少放行通道,放行失败!", 8000l);
			return;
		}
		if(e.getPassSession().getReadPassportNumberEvent()==null){
			e.getPassSession().setSessionState(PassSession.SessionState.CANCELED);
			return;
		}
		boolean force=false;
		String passPlate=null;
		// A manual trigger sets force; the placeholder prompt text in place of a plate is replaced
		// by the channel name. In the automatic case, a null or empty plate falls back to the
		// channel name the same way.
		if(e.getPassSession().getReadPassportNumberEvent()!=null && e.getPassSession().getReadPassportNumberEvent().isManualTrigger()){
			force=true;
			passPlate=e.getPassSession().getPassPlate();
			if("请输入车牌".equals(passPlate)){
				passPlate=e.getPassSession().getPassChannel().getChannel().getChannel_name();
			}
		}else{
			force=false;
			passPlate=e.getPassSession().getPassPlate();
			if(passPlate==null||passPlate.length()<=0){
				passPlate=e.getPassSession().getPassChannel().getChannel().getChannel_name();
			}
		}
		// A channel area stored on the session wins over the cached lookup by channel number.
		ChannelArea channelArea= (ChannelArea) e.getPassSession().getAttribute("channelArea") ;
		if(channelArea==null){
		    channelArea=(ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().
				getChannelAreas().get( e.getPassSession().getPassChannel().getChannelNo());
		}
		if(channelArea==null){
			e.getPassSession().setSessionState(PassSession.SessionState.CANCELED);
			mainMessgePopManager.showTip(4, e.getPassSession().getPassChannel().getChannel().getChannel_name()+",未知同行区域,放行失败!", 8000l);
			return;
		}
		//需要注意出口通道的出口区域必须填写，缺少同行区域即无法增加
		Class<? extends MainPassConfirmPanel> comClass;
	    // Any exit area means the channel is treated as an exit. An exit channel whose exit areas
	    // are left empty falls through to an enter panel.
	    if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
	    	comClass=exitConfirmPanelClass;
	    }else{
	    	comClass=enterConfirmPanelClass;
	    	//根据策略选择包含缴费的插卡放行窗体
	    	if(comClass.equals(PassEnterConfrmPanel.class) && "1".equals(ServiceUtil.getServiceContext().getDBConfigCache().
	    			getCarparkStrategyValue("CARPARK_ENTER_COLLECTION_FEE"))){
	    		comClass=PassEnterArrearageConfrmPanel.class;
	    	}
	    }
		
		// The session id is passed as a string; the dialog receives this frame both as the event
		// source and as the owner.
		MainConfirmEvent ev=new MainConfirmEvent(passPlate, String.valueOf(e.getPassSession().getSessionId()), this, comClass,e.getPassSession(),force);
		MainPassConfirmDialog.addConfirmEvent(ev,this);
	}
	}
