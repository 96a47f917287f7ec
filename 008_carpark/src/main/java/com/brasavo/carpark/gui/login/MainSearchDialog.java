/*
 * Base for undecorated, fixed-size, non-modal dialogs that sit exactly over the main frame's
 * centre-left panel with rounded corners. The constructor builds a white rounded root panel. On it
 * go a title bar, made of a title label, a close button and a bottom rule, and an empty body panel
 * whose size is handed to the subclass's init. Enter, Escape and the close button all route
 * through one shared listener to onPressEnter or doPressCloseButton, which subclasses override.
 * Every size scales from the frame's root size against a 1280 by 768 design.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.language.L;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public abstract class MainSearchDialog extends JDialog {
	
	private static final long serialVersionUID = 3488763675977765642L;

	protected CarparkMainFrame mainFrame;
	
	private JPanel rootPanel;
	
	protected JPanel bodyPanel;
	
	//关闭按钮图标
	private static ImageIcon closeIcon;
	
	//标题
	private JLabel titileLabel;
	
	/**
	 * Escape and the close button both lead to doPressCloseButton and Enter to onPressEnter; any
	 * other command is ignored.
	 */
	private ActionListener windowAction = new ActionListener() {
			
		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if("vk_esc".equals(cmd)) {
				doPressCloseButton();
			} else if("closeButton".equals(cmd)) {
				doPressCloseButton();
			} else if("vk_enter".equals(cmd)) {
				onPressEnter();
			}
		}
	};
	
	/**
	 * No-op by default; subclasses override it to react to Enter.
	 */
	protected void onPressEnter() {
		
	}
	
	protected MainSearchDialog(CarparkMainFrame frame) {
		super(frame, "", false);
		this.mainFrame = frame;
		//remove default frame
		setUndecorated(true);
		//not can change window size
		setResizable(false);
		// 获取父窗口圆角设计尺寸
		int roundSize = (int) Math.round(frame.getRootSize().getHeight() * 16 / 768);
		// 设置窗口圆角背景
		rootPanel = frame.createRoundPanel();
		rootPanel.setLayout(new XYLayout());
		rootPanel.setBackground(Color.WHITE);
		
		// WHEN_IN_FOCUSED_WINDOW makes Enter and Escape fire whichever child in the dialog has
		// focus.
		rootPanel.registerKeyboardAction(windowAction, "vk_enter", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPanel.registerKeyboardAction(windowAction, "vk_esc", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		getContentPane().add(rootPanel);
		
		// The centre-left panel must already be laid out and showing: its size becomes the dialog
		// size, and getLocationOnScreen throws if it is not showing.
		int width = frame.getCenterLeftPanel().getWidth();
		int height = frame.getCenterLeftPanel().getHeight();
		
		setSize(width, height);
		// 0,0，0,0圆角不显示
		RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.0, 0.0, width, height, roundSize, roundSize);
		this.setShape(shape);
		// 位置与父窗口一样
		Point lo = frame.getCenterLeftPanel().getLocationOnScreen();
		setLocation(lo);
		
		// 标题
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new XYLayout());
		topPanel.setBackground(rootPanel.getBackground());
		
		// 取消按钮
		JButton closeButton = new JButton();
		closeButton.setContentAreaFilled(false);
		
		int imageWH = (int) Math.round(frame.getRootSize().getHeight() * 16 / 768);
		
		// The icon is static, so it is built by the first dialog and keeps that dialog's scaled
		// size for all later ones.
		if(closeIcon == null) {
			closeIcon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("cross_866"), imageWH, imageWH));
		}
		
		closeButton.setIcon(closeIcon);
		closeButton.setToolTipText(L.get("buttonClose"));
		closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeButton.setActionCommand("closeButton");
		closeButton.addActionListener(windowAction);

		int marginTop = 3;
		// Left margin scales 14 px at width 1280 (21 at 1920); bar height scales 34 px at 768 (48
		// at 1080).
		int marginLeft = (int) Math.round(frame.getRootSize().getWidth() * 14 / 1280);
		int topHeight = (int) Math.round(frame.getRootSize().getHeight() * 34 / 768);
		int topPanelWidth = width - 2 * marginLeft;

		// At widths below 640 the rule height rounds to 0, so no line is drawn.
		int lineHeight = (int) Math.round(frame.getRootSize().getWidth() * 1 / 1280);
		topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, lineHeight, 0, Color.decode("#E5E5E5")));
		
		rootPanel.add(topPanel, new XYConstraints(marginLeft, marginTop, topPanelWidth, topHeight));
		
		// Centres the icon above the rule; with bar 48, rule 2 and icon 23, btY = (48-2-23)/2 =
		// 11, and a negative result is clamped to 0.
		int btY = (topHeight - lineHeight - imageWH) / 2;
		if (btY < 0) {
			btY = 0;
		}
		// Right-aligns the button in the bar.
		int btX = topPanelWidth - imageWH;
		topPanel.add(closeButton, new XYConstraints(btX, btY, imageWH, imageWH));
		
		titileLabel = new JLabel();
		int titileHeight = topHeight - lineHeight;
		// Leaves a 5 px gap between the title and the button.
		int titleWidth = topPanelWidth - imageWH - 5;
		topPanel.add(titileLabel, new XYConstraints(0, 0, titleWidth, titileHeight));
		
		int titleFontSize = (int) Math.round(frame.getRootSize().getHeight() * 14 / 768);
		Font titleFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.BOLD, titleFontSize);
		titileLabel.setFont(titleFont);
		titileLabel.setForeground(Color.decode("#2b425b"));
		
		bodyPanel = new JPanel();
		bodyPanel.setBackground(rootPanel.getBackground());
		
		int bodyWidth = topPanelWidth;
		int bodyY = marginTop + topHeight;
		int marginBottom = (int) Math.round(frame.getRootSize().getHeight() * 20 / 768);
		
		// Body fills what the bar and bottom margin leave; a height of 900 at 1080 gives 900 - 51
		// - 28 = 821.
		int bodyHegiht = height - bodyY - marginBottom;
		Dimension bodySize = new Dimension(bodyWidth, bodyHegiht);
		rootPanel.add(bodyPanel, new XYConstraints(marginLeft, bodyY, bodyWidth, bodyHegiht));
		
		// Runs before any subclass field initializers. A failure is only logged, and the dialog is
		// still built with a partly filled body.
		try {
			init(bodyPanel, bodySize, frame.getRootSize());
		} catch(Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}
	
	public void setTitleInfo(String title) {
		titileLabel.setText(title);
	}
	
	protected void doPressCloseButton() {
		// Default close just disposes the window.
		dispose();
	}
	
	protected abstract void init(JPanel bodyPanel, Dimension bodySize, Dimension mainSize);
}
