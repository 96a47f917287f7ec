package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Main window of the car park GUI.
 */
public class CarparkMainFrame extends JFrame implements CarparkEventListener,GuiListener{
	private Dimension rootSize;
	private JPanel bottomPanel;
	private XYConstraints bottomPanelXYConstraints;
	private List<TopButton> topCenterButtons;
	private volatile int selectedToButtonIndex;
	private Map<String,CarparkMainLayerPanel> layerPanelMap;
	private JLabel timeLabel;
	private JLabel setVolumeLabel;//设置音量
	private volatile long currentDisplayPaySessionId;
	private JLabel payConfirmLabel1;
	private JLabel payConfirmLabel2;
	private LinkedHashMap<Long,ConfirmPassEvent> confirmEventList;
	{
		confirmEventList = new LinkedHashMap<Long,ConfirmPassEvent>();
	}
	private ActionListener xActionListener=new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e) {
			doClick(e.getActionCommand(),e.getSource());
		}};
	
	/**
	 * Runs on the Swing event thread. The index is re-checked against the list bounds there
	 * because selectedToButtonIndex is volatile and can change between scheduling and running.
	 */
	private void setRereshInfo(){
		SwingUtil.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				setNetStatus();
				//刷新抓拍图片
				if (topCenterButtons != null && topCenterButtons.size() > selectedToButtonIndex && selectedToButtonIndex >= 0) {
					TopButton t = topCenterButtons.get(selectedToButtonIndex);
					if (t != null && t.panelName != null) {
						CarparkMainLayerPanel mainLayerPane = layerPanelMap.get(t.panelName);
						if (mainLayerPane != null) {
							if (mainLayerPane instanceof MainPassMonitorPanel) {
								if(((MainPassMonitorPanel)mainLayerPane).getPresenceRecordPanel()!=null) {
									((MainPassMonitorPanel)mainLayerPane).getPresenceRecordPanel().refreshPic();
								}
								if(((MainPassMonitorPanel)mainLayerPane).getMainPassRecordPanel()!=null) {
									((MainPassMonitorPanel)mainLayerPane).getMainPassRecordPanel().refreshPic();
								}
							}else if(mainLayerPane instanceof MainCameraMontitorPanel) {
								if(((MainCameraMontitorPanel)mainLayerPane).getPresenceRecordPanel()!=null) {
									((MainCameraMontitorPanel)mainLayerPane).getPresenceRecordPanel().refreshPic();
								}
								if(((MainCameraMontitorPanel)mainLayerPane).getMainPassRecordPanel()!=null) {
									((MainCameraMontitorPanel)mainLayerPane).getMainPassRecordPanel().refreshPic();
								}
							}
						}
					}
				}
			}
		});
	}
	private void initBottomPanel(){
		// Bottom-bar sizes are scaled from a 1280x66 reference bar. For example, a 1920-wide bar
		// gives a margin of round(1920*24/1280) = 36.
		int bmargin=(int) Math.round(bottomPanelXYConstraints.getWidth() * 24d / 1280d);
		int vlWith= (int) Math.round(bottomPanelXYConstraints.getWidth() * 25d / 1280d);
		int vlHeight= (int) Math.round(bottomPanelXYConstraints.getHeight() * 26d / 66d);
		BufferedImage volumeImage= CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("ic_volume");
		ImageIcon volumeIcon=new ImageIcon(SwingUtil.resizeImage(volumeImage, vlWith, vlHeight));
		
		// Deploy type 1 hides the volume label. Its size becomes 0 and the right margin shrinks to
		// 10/1280 of the width, so the time label moves up to the right edge.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig()!=null&&
				ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()!=null&&
				ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1) {
			 vlWith= 0;
			 vlHeight= 0;
			 bmargin=(int) Math.round(bottomPanelXYConstraints.getWidth() * 10d / 1280d);
		}
		
		JLabel vlLabel=new JLabel();
		vlLabel.setIcon(volumeIcon);
		vlLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		vlLabel.setToolTipText("点击设置通道音量大小");
		setVolumeLabel=vlLabel;
		setVolumeLabel.addMouseListener(roundButtonMouseListender);
		// vlX is computed even when the volume label is hidden, because the time label is
		// positioned from it.
		int vlX=bottomPanelXYConstraints.getWidth()- bmargin-vlWith;
		int vlY=(bottomPanelXYConstraints.getHeight()-vlHeight)/2;
		if(!(vlWith==0||vlHeight==0))
			bottomPanel.add(vlLabel, new XYConstraints(vlX, vlY, vlWith, vlHeight));
		
		timeLabel=new JLabel();
		timeLabel.setForeground(Color.WHITE);
		timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		SimpleDateFormat df = new SimpleDateFormat("yyyy" + "年" + "MM" + "月" + "dd" + "日" + " " + "HH" + ":" + "mm" + ":" + "ss");//设置日期格式
		timeLabel.setText(df.format(new Date()));
		
		int fontSize=(int) Math.round(rootSize.getHeight()*12d/768d);
		timeLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
		
		
		// The width is measured on the pattern text plus trailing spaces rather than the current
		// time. This keeps the label width fixed while the clock text changes.
		int timeLabelWidth=SwingUtil.getStringFontSize("yyyy" + "年" + "MM" + "月" + "dd" + "日" + " " + "HH" + ":" + "mm" + ":" + "ss    ", timeLabel.getFont()).width;
		int bmidmargin=(int) Math.round(bottomPanelXYConstraints.getWidth() * 30d / 1280d);
		
		int timeLabelX=vlX-bmidmargin-timeLabelWidth;
		int timeLabelY=2;
		int timeLabelHeight=bottomPanelXYConstraints.getHeight()-timeLabelY*2;
		XYConstraints timeLabelXYConstraints=new XYConstraints(timeLabelX, timeLabelY, timeLabelWidth, timeLabelHeight);
		bottomPanel.add(timeLabel, timeLabelXYConstraints);
		
		
		int rbmargin= (int) Math.round(bottomPanelXYConstraints.getWidth() * 20d / 1280d);
		
		// Insertion order is the left-to-right button order. A configured button whose command
		// matches a built-in key replaces its text and key but keeps the built-in slot. New
		// commands are appended after the built-ins.
		Map<String,KeyValueEntry<String,Integer>> buTbuttonStrisMap=new LinkedHashMap<String,KeyValueEntry<String,Integer>>();
		buTbuttonStrisMap.put("Main_plate_pass", new KeyValueEntry<String,Integer>("车牌放行",KeyEvent.VK_F1));
		buTbuttonStrisMap.put("Main_special_pass", new KeyValueEntry<String,Integer>("特殊车辆",KeyEvent.VK_F2));
		// Setting the system property wkyk_hideMain_month_query to "true" drops the F3 month query
		// button.
		boolean hideMain_month_query="true".equals(System.getProperty("wkyk_hideMain_month_query","false"));
		if(!hideMain_month_query)
			buTbuttonStrisMap.put("Main_month_query", new KeyValueEntry<String,Integer>("月卡查询",KeyEvent.VK_F3));
		buTbuttonStrisMap.put("Main_record_query", new KeyValueEntry<String,Integer>("记录查询",KeyEvent.VK_F4));
		buTbuttonStrisMap.put("Main_always_open", new KeyValueEntry<String,Integer>("车队模式",KeyEvent.VK_F5));
		Collection<BottomButtonDefine.BottomButton> bottomButtons=ServiceUtil.getServiceContext().getBottomButtonDefine().getBottomButtons();
		if(bottomButtons!=null) {
			for (BottomButtonDefine.BottomButton button:bottomButtons) {
				// Configured buttons with an empty command or name are skipped.
				if(button.getActionCmd()!=null&&button.getActionCmd().length()>0&&button.getBottomName()!=null&&button.getBottomName().length()>0)
					buTbuttonStrisMap.put(button.getActionCmd(), new KeyValueEntry<String,Integer>(button.getBottomName(), button.getKeyEventType()));
			}
		}
		
		int rbx=rbmargin;
		// This uses integer scaling from a 768-high reference, so a 1080-high root gives
		// 1080*13/768 = 18.
		int rbFontSize= rootSize.height*13/768;
		Font rbFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbFontSize);
		Color rbBgColor=Color.decode("#fafafa");
		Color rbFontColor=Color.decode("#222222");
		Color moveOnBgColor=Color.decode("#e8e8e8");
		Color moveOnFontColor=rbFontColor;
		
		int rbPadinglr=3;
		int rbPadingtb=(int) Math.round(bottomPanelXYConstraints.getHeight()*8d/66d);
		
		int rbHeight=rbFontSize+rbPadingtb*2;
		int rbY=(bottomPanelXYConstraints.getHeight()-rbHeight)/2;
		int rbArc=rbHeight;
		Cursor handCursor=new Cursor(Cursor.HAND_CURSOR);
		Border border=new RoundBorder(bottomPanel.getBackground(),rbArc);
		XYConstraints lastXYConstraints=null;
		for (Map.Entry<String, KeyValueEntry<String, Integer>> entry:buTbuttonStrisMap.entrySet()) {
			int fontWidth=SwingUtil.getStringFontSize(entry.getValue().getKey()+"  ", rbFont).width;
			// The text width is widened by a third for the rounded ends. For example, 60 becomes
			// 80, and adding the 3px side padding gives a 86px button.
			fontWidth=fontWidth+fontWidth/3;
			int rbWidth=fontWidth+rbPadinglr*2;
			
			RoundPanelButton rb=new RoundPanelButton(rbArc, rbArc);
			rb.setCmd(entry.getKey());
			rb.setBackground(rbBgColor);
			rb.getTextLabel().setFont(rbFont);
			rb.getTextLabel().setForeground(rbFontColor);
			rb.getTextLabel().setText(entry.getValue().getKey());
			rb.getTextLabel().setCursor(handCursor);
			rb.setBorder(border);
			rb.moveOutBgColor=rbBgColor;
			rb.moveOutFontColor=rbFontColor;
			rb.moveOnBgColor=moveOnBgColor;
			rb.moveOnFontColor=moveOnFontColor;
			rb.textLabel.addMouseListener(roundButtonMouseListender);
			// A null key code means the button has no function-key shortcut.
			// WHEN_IN_FOCUSED_WINDOW lets the key work wherever focus sits in the frame.
			if(entry.getValue().getValue()!=null)
				rb.textLabel.registerKeyboardAction(xActionListener, rb.getCmd(),KeyStroke.getKeyStroke(entry.getValue().getValue().intValue(), 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			JPanel buttonWrapper=new JPanel();
			buttonWrapper.setBackground(bottomPanel.getBackground());
			buttonWrapper.setLayout(new XYLayout());
			buttonWrapper.add(rb, new XYConstraints(1, 1, rbWidth, rbHeight));
			
			// The wrapper is 1px larger on every side than the button, so the round border is not
			// clipped. The next button starts rbmargin after the button's own width.
			lastXYConstraints=new XYConstraints(rbx-1, rbY-1, rbWidth+2, rbHeight+2);
			bottomPanel.add(buttonWrapper, lastXYConstraints);
			rbx=rbx+rbmargin+rbWidth;
			
		}	

		payConfirmLabel1=new JLabel();
		payConfirmLabel2=new JLabel();
		Font payConfirmFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rootSize.height*10/768);
		payConfirmLabel2.setFont(payConfirmFont);
		payConfirmLabel1.setFont(payConfirmFont);
		Color payConfirmColor =new Color(237,157,33);
		payConfirmLabel1.setForeground(payConfirmColor);
		payConfirmLabel2.setForeground(payConfirmColor);
		payConfirmLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		payConfirmLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		payConfirmLabel1.setVerticalAlignment(SwingConstants.BOTTOM);
		payConfirmLabel2.setVerticalAlignment(SwingConstants.TOP);
		
		
		//单击移除对应交费信息，会话仍在等待确认时重新加入确认对话框
		MouseAdapter mouseAdapter=new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click drops the displayed pay session from the pending list and clears the
				// labels. The event goes back to the confirm dialog only if the session is still
				// in OPEN_DIALOG and the dialog does not already hold it.
				if(currentDisplayPaySessionId>0) {
					ConfirmPassEvent event=null;
					// The pending list is locked on every access because events arrive from other
					// threads.
					synchronized (confirmEventList) {
						event=confirmEventList.remove(currentDisplayPaySessionId);
					}
					if(event!=null&&event.getPassSession()!=null) {
						// The state listener is detached first, so a later state change cannot act
						// on an entry that has already been removed.
						event.getPassSession().removeSessionStateChangeListener(confirmListStateListenr);
						if(event.getPassSession().getSessionState()==PassSession.SessionState.OPEN_DIALOG&&MainPassConfirmDialog.getConfirmEventByPassSession(event.getPassSession())==null) {
							addToConfirmDilog(event);
						}
					}
					displayPaySessionInfo(null);
				}
			}
		};
		
		payConfirmLabel1.addMouseListener(mouseAdapter);
		payConfirmLabel2.addMouseListener(mouseAdapter);
		
		// lastXYConstraints is never null here, because the map always holds at least four
		// built-in buttons. The pay labels fill the gap between the last button and the time
		// label, with rbmargin on both sides.
		int fx=lastXYConstraints.getX()+lastXYConstraints.getWidth()+rbmargin;
		int maxwidth=timeLabelXYConstraints.getX()-fx-rbmargin;
		int gp=(int) Math.round(rootSize.getHeight()*3d/768d);
		// The two pay labels split the time label's height around a gap of gp. The upper label is
		// bottom-aligned and the lower one top-aligned, so the two lines sit together.
		int halfHeight1=(timeLabelXYConstraints.getHeight()-gp)/2;
		bottomPanel.add(payConfirmLabel1, new XYConstraints(fx, timeLabelXYConstraints.getY(), maxwidth, halfHeight1));
		bottomPanel.add(payConfirmLabel2, new XYConstraints(fx, timeLabelXYConstraints.getY()+halfHeight1+gp, maxwidth, halfHeight1));
		
	}


}
