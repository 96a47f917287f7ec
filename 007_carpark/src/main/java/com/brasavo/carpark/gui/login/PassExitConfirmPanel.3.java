package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Exit confirmation panel: entry-side pictures and details on the left, exit-side picture,
 * plate input and details on the right.
 */
public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel, ActionListener, MouseListener
{
	private PassSession							passSession ;
	private MainPassConfirmDialog				confirmDialog ;
	
	// 入口信息面板
	private JPanel								panel1 ;
	// 入口信息面板约束
	private XYConstraints						panel1Cons ;
	
	// 入口信息图片层
	private JLayeredPane						panel1TopLayer ;
	// 入口信息图片面板
	private JPanel								enterPicPanel ;
	// 入口信息图标
	private JLabel								enterPicLabel ;
	// 入口信息图片尺寸
	private Dimension							enterPicSize ;
	// 入口信息图片选择面板滚动面板
	private JScrollPane							enterPicSelectScrPane ;
	// 入口信息图片选择面板
	private JPanel								enterPicSelectPanel ;
	
	// 入口信息层
	private JLayeredPane						panel1BottomLayer ;
	// 入口信息面板
	private JPanel								enterInfoPanel ;
	// 入口车牌title
	private JLabel								enterPlateLabel ;
	// 入口车牌内容
	private JLabel								enterPlateLabelText ;
	// 入口通道title
	private JLabel								enterChannelLabel ;
	// 入口通道内容
	private JLabel								enterChannelLabelText ;
	// 入口时间title
	private JLabel								enterTimeLabel ;
	// 入口时间内容
	private JLabel								enterTimeLabelText ;
	
	// 凭证面板
	private JPanel								certificatesPanel ;
	// 凭证图标
	private JLabel								certificatesPicLabel ;
	// 凭证图片尺寸
	private Dimension							certificatesPicSize ;
	
	// 当前选中的入口信息图片面板
	private volatile Component					panel1TopSelectP						= null ;
	// 当前选中的入口信息面板
	private volatile Component					panel1BottomSelectP						= null ;
	
	// 右侧主面板
	private JPanel								panel2 ;
	// 右侧主面板出口图片
	private JLabel								exitPicLabel ;
	// 右侧主面板出口图片尺寸
	private Dimension							exitPicSize ;
	// 车牌输入框输入结果
	private PlateInputPanel						plateTextPanel ;
	// 出口通道
	private JLabel								exitChannelLabel ;
	// 出口通道内容
	private JLabel								exitChannelLabelText ;
	// 出口时间
	private JLabel								exitTimeLabel ;
	// 出口时间内容
	private JLabel								exitTimeLabelText ;
	private JPopupMenu							selectplatePopupMenu ;
	private Dimension							popupMenuItemSize ;
	private Font								plateLikeFont ;
	
	private void initPanel2(Dimension size)
	{
		JPanel exitInfoPanel = new JPanel() ;
		exitInfoPanel.setLayout(new XYLayout()) ;
		exitInfoPanel.setBackground(this.panel2.getBackground()) ;
		
		// All sizes scale from the root height against a 768 pixel reference; at height 1080 the
		// 16 point base becomes round(22.5) = 23.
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
		
		// Three rows plus top and bottom margins; at height 768 this is 30 * 3 + 7 * 2 = 104, and
		// the picture above gets the rest of size.height.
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
		
		// Border width floors against 800 so small screens give 0, which the guard below raises to
		// the 1 pixel minimum.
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
		// Second screen position, placed just below the plate input row at the same x, for showing
		// candidates under the input instead of above it.
		Point platepanelRightPonit = new Point(dialogPoint.x + this.panel1Cons.getX() + this.panel1Cons.getWidth() + lx + 3, dialogPoint.y + (size.height - infoHeight + ly + 3)) ;
		
		int plateInputHeight = lh ;
		int platePanelWidth = size.width - (2 * lx) ;
		Dimension leftRightsize = new Dimension(plateInputWidth, plateInputHeight) ;
		Dimension plateTextsize = new Dimension(platePanelWidth - (2 * plateInputWidth), plateInputHeight) ;
		// The text box gets platePanelWidth minus two button widths, so the left and right buttons
		// each take plateInputWidth. Example at root height 768: buttons are 44 wide and, with
		// width 400 and marginLeft 5, the panel is 390 and the text box 302.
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
		
		this.plateTextPanel.getTextField().addFocusListener(new FocusListener()
				{
					
					@Override
					public void focusLost(FocusEvent e)
					{
						// Committing the plate on focus loss only when this panel is the one
						// selected in the dialog, so a hidden panel does not overwrite the result.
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
						// Enter only closes the candidate popup; the typed plate is committed
						// through focus loss or the input panel callback.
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
							if (confirmDialog.isSelectedPanel(PassExitConfirmPanel.this))
							{
								// Deferred so the lookup reads the text field after the typed
								// character has been inserted.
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
		
		this.exitChannelLabelText = new JLabel("南门岗出口") ;
		this.exitChannelLabelText.setForeground(Color.WHITE) ;
		this.exitChannelLabelText.setFont(textFont) ;
		lx += lw ;
		// The value label takes the remaining width after the title column and the right margin.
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
		// The picture area is one pixel shorter for the bottom matte border, so images scaled to
		// exitPicSize do not cover the border.
		this.exitPicSize = new Dimension(w, h - borderWith) ;
	}
	
	/**
	 * True only when a session exists and it reports a card read; a null session counts as a plate
	 * pass.
	 */
	private boolean isReadCard()
	{
		if ((this.passSession != null) && (this.passSession.isReadCard()))
		{
			return true ;
		}
		return false ;
	}
	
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
		
		// Three stacked layers of equal bounds; the one shown is chosen through moveToFront in
		// setPanel1BottomSelectedComponent rather than by visibility.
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
		// For a card read the media number is shown instead of the plate, and the title and font
		// depend on its prefix.
		if (isReadCard())
		{
			// Assumes the read event, its detected pass event and the media number are all
			// non-null whenever isReadCard is true.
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
			
			// fontRatio replaces the 16 point base; at height 768 media numbers use 10 or 12
			// points so long numbers fit the value column.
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
		// Scrolls 40 pixels per wheel step, as the default is too small for picture thumbnails.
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
		
		// Same three-layer scheme as the bottom: blank backing, single entry picture, and the
		// picture selection list.
		this.panel1TopLayer.add(blankPanel0, 0) ;
		this.panel1TopLayer.add(this.enterPicPanel, 1) ;
		this.panel1TopLayer.add(this.enterPicSelectScrPane, 2) ;
		
		this.panel1.add(this.panel1TopLayer, enterPicLabelCons) ;
		
		// Extra pictures take over the bottom layer when present; otherwise the text details are
		// shown. The top always starts on the single entry picture.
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
	 * Does nothing when c is already in front. When leaving the selection list, its thumbnails are
	 * removed and its preferred size reset to one picture, so the next list starts empty.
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
				// updateUI forces the emptied panel to relayout and repaint.
				this.enterPicSelectPanel.updateUI() ;
			}
			this.panel1TopLayer.moveToFront(c) ;
			this.panel1TopSelectP = c ;
		}
	}
	
	/**
	 * Brings c to the front of the bottom layer; calling it again with the same component does
	 * nothing.
	 */
	private void setPanel1BottomSelectedComponent(Component c)
	{
		if (this.panel1BottomSelectP != c)
		{
			this.panel1BottomLayer.moveToFront(c) ;
			this.panel1BottomSelectP = c ;
		}
	}
	
	/**
	 * Returns the skin placeholder scaled to picSize, the unscaled image when picSize is null, or
	 * null when the skin has no such image.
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
	
	/**
	 * Wraps the placeholder in an icon; null when the skin has no placeholder, so callers must
	 * handle a missing icon.
	 */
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
	 * When extra pictures exist they replace the text details and these labels are left unchanged.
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
					// Date without year, e.g. 03月15日 08:30:00; a null entry time leaves the label
					// empty.
					enterTime = new SimpleDateFormat("MM月dd日 HH:mm:ss").format(record.getEnter_time()) ;
				}
			}
			// Card reads show the media number even when a presence record with a plate exists.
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
}
