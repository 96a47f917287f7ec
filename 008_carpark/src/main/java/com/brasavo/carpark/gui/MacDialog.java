/*
 * Builds an undecorated, round-cornered Swing dialog with a painted gradient title bar that drags
 * the window, and a body panel below it for subclass content. The constructors do no layout; init,
 * which acts only on its first call, sizes and shapes the window, places the title bar and body
 * with a SpringLayout, passes the body to the init0 hook, sets the icon and positions the window.
 * setTitle and showCloseButton use titlePanel, which exists only once init has run. dispose runs
 * the onDispose hook, then every registered DialogDisponseListener, then releases the window.
 */
package com.brasavo.carpark.gui;

import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.language.L;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SpringLayout.Constraints;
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
	 * Drag state shared by the title bar's mouse listeners: set on press, cleared on release, read
	 * while dragging.
	 */
	private volatile boolean isMoveDragged = false;
	private volatile Point loc = null; 	//窗口移动最终位置
	private volatile Point tmp = null;	//鼠标按下时在标题栏中的位置
	
	/**
	 * Guards init so the layout is built only on the first call; later calls return at once.
	 */
	private volatile AtomicBoolean inited = new AtomicBoolean(false);
	protected JLabel closeLabel;
	
	/**
	 * Copy-on-write so dispose can iterate while a listener adds or removes listeners, each pass
	 * seeing the list as it stood when iteration began.
	 */
	private CopyOnWriteArrayList<DialogDisponseListener> disponseListener = new CopyOnWriteArrayList<>();
	/**
	 * Scales the bar at 37 pixels per 900 pixels of screen height, rounded; a 1080-pixel screen
	 * gives round(44.4) = 44.
	 */
	public int getTitileBarHeight() {
		Dimension screenSize = SwingUtil.getScreenSize();
		int titileBarHeight = (int) Math.round((37.0/900) * screenSize.height);
		return titileBarHeight;
	}
	
	public MacDialog() {
		
	}
	
	public MacDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	public MacDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	public MacDialog(Window owner, String title, boolean modal) {
		// A Window owner takes a modality type rather than a boolean, so true maps to the default
		// modality type and false to modeless.
		super(owner, title, modal?DEFAULT_MODALITY_TYPE:ModalityType.MODELESS);
	}
	
	
	public JPanel getBody() {
		return bodyPanel;
	}
	
	public void addDialogDisponseListener(DialogDisponseListener l) {
		disponseListener.add(l);
	}
	public void removeDialogDisponseListener(DialogDisponseListener l) {
		disponseListener.remove(l);
	}
	/**
	 * Returns the live list, not a copy, so changes made through it alter which listeners dispose
	 * calls.
	 */
	public List<DialogDisponseListener> getDialogDisponseListeners() {
		return disponseListener;
	}
	
	
	/**
	 * Paints a vertical gradient across the whole panel, lighter at the top and darker at the
	 * bottom, after the default painting so it covers the plain background.
	 */
	protected static class MacTitlePannel extends JPanel {
		
		private static final long serialVersionUID = 2025164943829413628L;
		private static final Color color = new Color(231, 229, 231);
		private static final Color color1 = new Color(209, 207, 209);
		
		@Override
		protected void paintComponent(Graphics g) {			
			super.paintComponent(g);
			Graphics2D g1 = (Graphics2D) g;
			int height = getHeight();
			int width = getWidth();
			GradientPaint paint = new GradientPaint(0, 0, color, 0, height, color1);
			g1.setPaint(paint);
			g1.fillRect(0, 0, width, height);
		}
		
	}
	
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		
	}
	
	/**
	 * The label goes in the CENTER of a BorderLayout, which leaves EAST free for the close button;
	 * the font size comes from getTitleFontSize.
	 */
	protected void setTitle(int titleHeight) {
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setVerticalAlignment(SwingConstants.CENTER);
		titleLabel.setForeground(Color.BLACK);
		int fontSize = getTitleFontSize(titleHeight);
		titleLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.BOLD, fontSize));
		titlePanel.setLayout(new BorderLayout());
		
		titlePanel.add(titleLabel, BorderLayout.CENTER);
	}
	
	/**
	 * Keeps a 16-to-37 ratio of font size to bar height; a 44-pixel bar gives round(19.03) = 19.
	 */
	protected int getTitleFontSize(int titleHeight) {
		return (int) Math.round(titleHeight * (16.0/37));
	}
	
	/**
	 * Adds a label at the EAST of the title bar that disposes the dialog when clicked; its font is
	 * 22/35 of the bar height, so a 37-pixel bar gives round(23.26) = 23.
	 */
	protected void showCloseButton(int titleHeight) {
		JLabel closeLabel = new JLabel();
		closeLabel.setText("  \u3128 ");
		int fontSize = (int)Math.round(titleHeight * (22.0/35));
		closeLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize));
        closeLabel.setForeground(new Color(237, 120, 118));
        closeLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        closeLabel.setToolTipText(L.get("buttonClose"));
        titlePanel.add(closeLabel, BorderLayout.EAST);
        closeLabel.addMouseListener(new MouseAdapter() {
        	
        	// Resting color, the same as the one set above, restored when the pointer leaves.
        	Color rcl = new Color(237, 120, 118);
        	
        	@Override
        	public void mouseClicked(MouseEvent e)	{
        		// Goes through the overridden dispose, so the hook and listeners run.
        		dispose();
        	}
        	
        	@Override
        	public void mouseEntered(MouseEvent e)	{
        		// Turns the label red on hover, setting the foreground only when it differs from
        		// the current one.
        		Color cl = ((Component)e.getSource()).getForeground();
        		Color chageC = Color.RED;
        		if(cl == null || !chageC.equals(cl)) {
        			((Component)e.getSource()).setForeground(chageC);
        		}
        	}
        	
        	@Override
        	public void mouseExited(MouseEvent e)	{
        		Color cl = ((Component)e.getSource()).getForeground();
        		Color chageC = rcl;
        		if(cl == null || !chageC.equals(cl)) {
        			((Component)e.getSource()).setForeground(chageC);
        		}
        	}
        	
        });
	}
	
	/**
	 * Subclass hook, run first in dispose before any listener.
	 */
	protected void onDispose() {
		
	}
	
	/**
	 * Nested finally blocks fix the order and run each stage even if an earlier one throws:
	 * onDispose, then each listener, then the window release. A listener's exception is logged and
	 * the loop continues; one from onDispose still reaches the caller, but only after the
	 * listeners and super.dispose have run.
	 */
	@Override
	public void dispose() {
		try {
			try {
				onDispose();
			} finally {
				for(DialogDisponseListener l : disponseListener) {
					try {
						l.onDispose(this);		
					} catch (Exception ex) {
						GuiLog.getLog().warn(ex.getMessage(), ex);
					}
				}
			}
		} finally {
			super.dispose(); 
		}
	}
	
	/**
	 * Callable from any thread; off the event dispatch thread the update is queued with
	 * invokeLater, so the text changes after this returns.
	 */
	public void setTitleInfo(final String title) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setTitleInfo0(title);
				}
			});
		} else {
			setTitleInfo0(title);
		}
	}
	
	/**
	 * Null on either side counts as an empty string, and the label is set only when the text
	 * actually changes.
	 */
	private void setTitleInfo0(String title) {
		String t = titleLabel.getText();
		if(t == null) {
			t = "";
		}
		if(title == null) {
			title = "";
		}
		if(!t.equals(title)) {
			titleLabel.setText(title);
		}
	}
	
	public void init(Dimension size, Component c) {
		// compareAndSet lets only the first call build the window, even when two threads race.
		if(!inited.compareAndSet(false, true)) return;
		
		// A shape can only be set on an undecorated window, so this must come before setShape.
		setUndecorated(true);
		setResizable(false);	//不可缩放
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		setSize(size);
		
	    // Built from the size set just above with 20-pixel corner arcs; nothing recomputes it
	    // later.
	    RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0, this.getWidth(), this.getHeight(), 20, 20);  
	    this.setShape(shape); 
	    
	    
	    rootPanel = new JPanel();
	    rootPanel.setBackground(new Color(236, 236, 236));
	    getContentPane().add(rootPanel);
	    
	    getRootPane().setForeground(new Color(236, 236, 236));
	    
	    
	    rootPanelLayout = new SpringLayout();
	    rootPanel.setLayout(rootPanelLayout);
	    
	    // The root panel's own constraints; its East edge is tied below to the title bar's East
	    // edge.
	    Constraints panelCons = rootPanelLayout.getConstraints(rootPanel);
	 
	    
	    titlePanel = new MacTitlePannel();
	    titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(193, 192, 193)));
	    
	    rootPanel.add(titlePanel);
	    
	    addDragable(titlePanel);
	   
	    Constraints t1 = rootPanelLayout.getConstraints(titlePanel);
				
		int titileBarHeight = getTitileBarHeight();
	  	
		setTitle(titileBarHeight);
	    
	    // Only height and position are fixed for the title bar; its width comes from the panel's
	    // own size, and the root panel's right edge follows it.
	    t1.setHeight(Spring.constant(titileBarHeight));
	    t1.setX(Spring.constant(0));
	    t1.setY(Spring.constant(0));
	    
	    panelCons.setConstraint("East", Spring.sum(t1.getConstraint("East"), Spring.constant(0)));
	    
	    bodyPanel.setBackground(rootPanel.getBackground());
	    
	    rootPanel.add(bodyPanel);
	    
	    Constraints t2 = rootPanelLayout.getConstraints(bodyPanel);
	    // The body fills the rest: for a 400-pixel-high dialog with a 44-pixel bar it sits at y =
	    // 44, is 356 pixels high and is as wide as the dialog.
	    t2.setHeight(Spring.constant(size.height - titileBarHeight));
	    t2.setX(Spring.constant(0));
	    t2.setY(Spring.constant(titileBarHeight));
	    t2.setWidth(Spring.constant(size.width));
	    
	    // The hook gets the body panel and the body's size, not the window's.
	    init0(bodyPanel, new Dimension(size.width, size.height - titileBarHeight), c);
	    
	    Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
	    if(logo != null) {
	    	setIconImage(logo);
	    }
	    
		if(c != null) {
	  		setLocationRelativeTo(c);
	  	} else {
	  		// With no reference component the dialog is centred on the screen and clamped at 0, so
	  		// one larger than the screen starts at the top-left; a 1920x1080 screen and a 668x400
	  		// dialog give (626, 340).
	  		Dimension size0 = Toolkit.getDefaultToolkit().getScreenSize();
			int x = (size0.width - size.width)/2;
			int y = (size0.height - size.height)/2;
			if(x < 0) x = 0;
			if(y < 0) y = 0;
			setLocation(x, y);
	    }
	}
	
	/**
	 * Makes c drag the whole window: a press records the pointer's offset within c, and each drag
	 * moves the window so that offset stays under the pointer.
	 */
	private void addDragable(Component c) {
		   
		   //添加鼠标动作事件
		   c.addMouseListener(new MouseAdapter() {
		    public void mouseReleased(MouseEvent e) {
		     //拖动结束后将标志位置为false
		     boolean wasMoveDragged = isMoveDragged;
		     isMoveDragged = false;
		     //如果之前调过拖动事件，而鼠标拖动结束后，则将鼠标的样式恢复
		     //成默认鼠标指针类型
		     if(getCursor().getType() == Cursor.MOVE_CURSOR) {
		      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		     }
		    }
		    // A press starts a drag only while the window cursor is the default one; the MOVE
		    // cursor set here marks the drag until release restores the default.
		    public void mousePressed(MouseEvent e) {
		     //如果鼠标之前的样式为默认的类型时，则说明这是第一次调用拖动事件
		     //即这是首次调用
		     if(getCursor() == null || getCursor().getType() == Cursor.DEFAULT_CURSOR) {
		      //将首次拖动时鼠标的位置保存下来
		      tmp = new Point(e.getX(), e.getY());
		      //将拖动标志置为true,与mouseReleased()方法形成配对操作
		      isMoveDragged = true;
		      //首次调用后，将鼠标的样式改成拖动类型的鼠标指针
		      setCursor(new Cursor(Cursor.MOVE_CURSOR));
		     }
		    }
		   }
		   );
		   //添加鼠标移动事件
		   c.addMouseMotionListener(new MouseMotionAdapter() {
		    public void mouseDragged(MouseEvent e) {
		     //移动时获取新的窗口位置并赋值
		     if(isMoveDragged) {
		      // Event coordinates are relative to c, which moves with the window. At (100, 100),
		      // pressed at (10, 5) and dragged to (30, 15), the window goes to (120, 110).
		      loc = new Point(getLocation().x + e.getX() - tmp.x, getLocation().y + e.getY() - tmp.y);
		      setLocation(loc);
		     }
		    }
		   }
		   );
		   
	}
	
}
