/*
 * Builds an undecorated, rounded-corner dialog with a gradient title bar. The title bar holds a
 * centred title and can be dragged to move the window. Nothing is laid out until init runs. Only
 * the first init call does anything: it creates the title and body panels, lets a subclass fill
 * the body through init0, and positions the window. showCloseButton adds a close label to the
 * title panel, so it can only run after init. dispose runs the onDispose hook first, then every
 * registered listener, then the Swing dispose.
 */
package com.brasavo.carpark.gui;

import com.sun.awt.AWTUtilities;
import com.brasavo.carpark.gui.skin.DefaultCarparkGuiSkin;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MacDialog extends JDialog {

	private static final long serialVersionUID = -3603740086675563225L;
	protected JPanel rootPanel;
	protected SpringLayout rootPanelLayout;
	protected JLabel titleLabel = new JLabel();
	protected MacTitlePannel titlePanel;
	protected JPanel bodyPanel = new JPanel();
	/**
	 * Shared drag state: mousePressed stores the press point in tmp and sets isMoveDragged,
	 * mouseDragged reads both, and mouseReleased clears the flag.
	 */
	private volatile boolean isMoveDragged = false;
	private volatile Point loc = null;
	private volatile Point tmp = null;
	/**
	 * Guards init so that it builds the panels only once.
	 */
	private volatile AtomicBoolean inited = new AtomicBoolean(false);
	protected JLabel closeLabel;
	/**
	 * A copy-on-write list, so a listener can add or remove listeners while dispose is iterating
	 * without causing a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<DialogDisponseListener> disponseListener = new CopyOnWriteArrayList<DialogDisponseListener>();

	// Title bar height scales with the screen height
	public int getTitileBarHeight(){
		// The height is rounded from a fraction of the screen height; on a 900-pixel-high screen,
		// round(0.0411…*900) gives 37.
		Dimension screenSize = SwingUtil.getScreenSize();
		int titileBarHeight = (int)Math.round(0.04111111111111111*screenSize.height); 
		return titileBarHeight;
	}

	public MacDialog() {
		super();
	}

	public MacDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public MacDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	
	public MacDialog(Window owner, String title, boolean modal) {
		// Maps the boolean to a modality type: true becomes the default modality type and false
		// becomes MODELESS.
		super(owner, title,  modal?DEFAULT_MODALITY_TYPE:ModalityType.MODELESS);
	}

	public JPanel getBody(){
		return bodyPanel;
	}
	public void addDialogDisponseListener(DialogDisponseListener l){
		this.disponseListener.add(l);
	}
	
	public void removeDialogDisponseListener(DialogDisponseListener l){
		this.disponseListener.remove(l);
	}
	
	/**
	 * Returns the live list itself, so changes made through it alter which listeners dispose
	 * notifies.
	 */
	public List<DialogDisponseListener> getDialogDisponseListeners(){
		return this.disponseListener;
	}
	
	protected static class MacTitlePannel extends JPanel{
		
		private static final long serialVersionUID = 2025164943829413628L;
		private final static Color color = new Color(231, 229, 231);
		private final static Color color1 = new Color(209, 207, 209);
		/**
		 * Fills the whole panel with a vertical gradient, lighter at the top and darker at the
		 * bottom, painted over the normal background.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			int h = this.getHeight();
			int w = this.getWidth();
			GradientPaint gradientPaint = new GradientPaint(0, 0,color, 0, h,color1);
            g2.setPaint(gradientPaint);
            g2.fillRect(0, 0, w, h);	
		}
		
	}
	
	/**
	 * Hook that init calls with the body panel, the body size (the dialog size minus the title
	 * bar) and the component init was given, which may be null; it does nothing by default.
	 */
	protected void init0(JPanel body, Dimension panelSize,Component parentComponent){}

	protected void setTitle(int titleHeight) {
		// Needs titlePanel to exist; init creates it just before calling this method.
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setVerticalAlignment(SwingConstants.CENTER);
		titleLabel.setForeground(Color.BLACK);
		int fontSize = getTitleFontSize(titleHeight);
		titleLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD,fontSize));
		titlePanel.setLayout(new BorderLayout());
		titlePanel.add(titleLabel, BorderLayout.CENTER);
	}

	protected int getTitleFontSize(int titleHeight) {
		// For a 37-pixel title bar, round(37*0.4324…) gives a 16-point font.
		return (int)Math.round(titleHeight * 0.43243243243243246);
	}
	
	/**
	 * Scales the image to the requested height and keeps its aspect ratio; for example, a 40x20
	 * image at height 13 becomes 26x13. It returns null when the URL or image is missing or when
	 * anything throws, including division by zero on a zero-height image.
	 */
	public static BufferedImage newImage(String imgName,int rImageHieght){
		try {
			URL url = DefaultCarparkGuiSkin.getImageUrlFromClassPath(imgName, null);
			if(url == null){
				return null;
			}
			BufferedImage image = ImageIO.read(url);
			if(image == null){
				return null;
			}
			int width = image.getWidth();
			int height = image.getHeight();
			int rWidth = (int)((width*rImageHieght)/height);
			return SwingUtil.resizeImage(image, rWidth, rImageHieght);
		} catch (Exception ex) {
		}
		return null;
	}
	
	private Icon closeImageRedIcon;
	private Icon closeImageBlackIcon;
	
	protected void showCloseButton(int titleHeight) {
		JLabel closeLabel = new JLabel();
		// For a 37-pixel title bar, round(37*0.3428…) gives 13-pixel icons. Both images must load
		// for icon mode; otherwise the label falls back to text.
		int imageHeight = (int)Math.round(titleHeight*0.34285714285714286);
		java.awt.Image closeImageRed = newImage("close_red",imageHeight);
		java.awt.Image closeImageBlack = newImage("close_black",imageHeight);
		if(closeImageRed !=null && closeImageBlack !=null ){
			closeImageRedIcon = new ImageIcon(closeImageRed);
			closeImageBlackIcon = new ImageIcon(closeImageBlack);
			closeLabel.setIcon(closeImageBlackIcon);
			closeLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,imageHeight));
			// In icon mode the label text is only spaces, which add padding beside the icon.
			closeLabel.setText("   ");
		}else{
			// In the text fallback with a 37-pixel bar, round(37*0.6285…) gives a 23-point font.
			int fontSize = (int)Math.round(titleHeight * 0.6285714285714286);
			closeLabel.setText("  \u3128 ");
			closeLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize));
			closeLabel.setForeground(new Color(237, 120, 118));
		}
		closeLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeLabel.setToolTipText("点击关闭窗体");
		titlePanel.add(closeLabel, BorderLayout.EAST);
		closeLabel.addMouseListener(new MouseAdapter() {
			// Uses the same colour as the fallback foreground, so mouseExited restores the text's
			// starting colour.
			Color rcl = new Color(237, 120, 118);
			@Override
			public void mouseClicked(MouseEvent e) {
				MacDialog.this.dispose();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// In the text fallback, hovering recolours the text to red; in icon mode, the
				// black and red icons are swapped instead.
				if(closeImageRedIcon == null || closeImageBlackIcon==null){
					Color cl = ((Component)e.getSource()).getForeground();
					Color chageC = Color.RED;
					if( cl==null || !chageC.equals(cl) ){
						((Component)e.getSource()).setForeground(chageC);
					}
				}else{
					((JLabel)e.getSource()).setIcon(closeImageRedIcon);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if(closeImageRedIcon == null || closeImageBlackIcon==null){
					Color cl = ((Component)e.getSource()).getForeground();
					Color chageC = rcl;
					if( cl==null || !chageC.equals(cl) ){
						((Component)e.getSource()).setForeground(chageC);
					}
				}else{
					((JLabel)e.getSource()).setIcon(closeImageBlackIcon);
				}
			}
		});
	}
	
	protected void onDispose(){
		
	}
	
	@Override
	public void dispose() {
		// The nested finally blocks make super.dispose run even if onDispose or the listener loop
		// throws. An exception from onDispose still propagates, but only after the window has been
		// disposed.
		try {
			onDispose();
		} finally {
			try {
				for(DialogDisponseListener l:disponseListener){
					// Each listener's exception is logged separately, so one failing listener does
					// not stop the rest from being notified.
					try {
						l.onDispose(this);
					} catch (Exception ex) {
						GuiLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			} finally {
				super.dispose();
			}
		}
	}
	
	public void setTitleInfo(final String title){
		// Label changes are made on the event dispatch thread; calls from other threads are queued
		// with invokeLater and return before the text changes.
		if (!SwingUtilities.isEventDispatchThread()) {
			 SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setTitleInfo0(title);
				}
			});
		 }else{
			 setTitleInfo0(title);
		 }
	}
	
	private void setTitleInfo0(String title){
		// A null current text or null new title is treated as an empty string, and setText is
		// skipped when the text would not change.
		String t = titleLabel.getText();
		if(t==null){
			t = "";
		}
		if(title==null){
			title = "";
		}
		if(!t.equals(title)){
			titleLabel.setText(title);
		}
	}

	public void init(Dimension size,Component c) {
		// A later call returns immediately, even with a different size or component, because the
		// flag is already set.
		if(!inited.compareAndSet(false, true)){
			return;
		}
		setUndecorated(true);
		setResizable(false);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		setSize(size);
		// The window shape is fixed once at this size with 20-pixel corner arcs; it still fits
		// because the dialog is made non-resizable.
		RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0,0,getWidth(), getHeight(),20,20 );
		com.sun.awt.AWTUtilities.setWindowShape(this, shape); 		
		rootPanel = new JPanel();
		rootPanel.setBackground(new Color(236, 236, 236));
		getContentPane().add(rootPanel);
		getRootPane().setForeground(new Color(236, 236, 236));
		rootPanelLayout = new SpringLayout();
		rootPanel.setLayout(rootPanelLayout);
		SpringLayout.Constraints panelCons = rootPanelLayout.getConstraints(rootPanel);
		titlePanel = new MacTitlePannel();
		titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,new Color(193, 192, 193)));
		rootPanel.add(titlePanel);
		addDragable(titlePanel);
		SpringLayout.Constraints titleCons = rootPanelLayout.getConstraints(titlePanel);
		int titileBarHeight = getTitileBarHeight();
		setTitle(titileBarHeight);
		titleCons.setHeight(Spring.constant(titileBarHeight));
		titleCons.setX(Spring.constant(0));
		titleCons.setY(Spring.constant(0));
		// Ties the root panel's east edge to the title panel's east edge.
		panelCons.setConstraint(SpringLayout.EAST,
				Spring.sum(titleCons.getConstraint(SpringLayout.EAST), Spring.constant(0)));
		bodyPanel.setBackground(rootPanel.getBackground());
		rootPanel.add(bodyPanel);
		SpringLayout.Constraints bodyCons = rootPanelLayout.getConstraints(bodyPanel);
		// The body sits directly under the title bar; a 400x300 dialog with a 37-pixel bar gets a
		// 400x263 body at y=37.
		bodyCons.setHeight(Spring.constant(size.height-titileBarHeight));
		bodyCons.setX(Spring.constant(0));
		bodyCons.setY(Spring.constant(titileBarHeight));
		bodyCons.setWidth(Spring.constant(size.width));
		init0(bodyPanel, new Dimension(size.width,size.height-titileBarHeight),c);
		Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		if(logo!=null){
			setIconImage(logo);
		}
		if(c!=null){
			this.setLocationRelativeTo(c);
		}else{
			Dimension size0 = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			// With no reference component, the dialog is centred on the screen. A 400x300 dialog
			// on a 1440x900 screen goes to (520,300); a dialog larger than the screen is clamped
			// to 0 on that axis.
			int x = (size0.width - size.width) / 2;
			int y = (size0.height - size.height) / 2;
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			this.setLocation(x, y);
		}
	}

	private void addDragable(Component c) {
		c.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				boolean wasDragged = isMoveDragged;
				isMoveDragged = false;
				if (getCursor().getType() == Cursor.MOVE_CURSOR)
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			public void mousePressed(MouseEvent e) {
				// A drag starts only while the cursor is the default one (or null). The cursor
				// then switches to MOVE, and mouseReleased switches it back.
				if (getCursor() == null || getCursor().getType() == Cursor.DEFAULT_CURSOR) {
					tmp = new Point(e.getX(), e.getY());
					isMoveDragged = true;
					setCursor(new Cursor(Cursor.MOVE_CURSOR));

				}
			}
		});

		c.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (isMoveDragged) {
					// Event coordinates are relative to the title panel, which moves with the
					// window, so the window shifts by the offset from the press point. For
					// example, a window at (100,100) pressed at (50,10) and dragged to (60,15)
					// moves to (110,105).
					loc = new Point(getLocation().x + e.getX() - tmp.x, getLocation().y + e.getY() - tmp.y);
					setLocation(loc);
				}
			}
		});
	}

}
