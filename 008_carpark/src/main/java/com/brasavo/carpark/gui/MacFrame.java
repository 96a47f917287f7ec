/*
 * Builds an undecorated, round-cornered top-level frame with a gradient title bar that drags the
 * window. It has no body panel or close button. init acts only on its first call: it sizes and
 * shapes the frame, places the title bar at the top at a fixed height, calls the init0 hook with
 * the full frame size, then positions the frame. main shows a sample frame.
 */
package com.brasavo.carpark.gui;


import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SpringLayout.Constraints;
import javax.swing.SwingConstants;

public class MacFrame extends JFrame {
	private static final long serialVersionUID = -565138192095854826L;
	
	protected JPanel rootPanel;
	protected SpringLayout rootPanelLayout;
	
	protected JLabel titleLabel;
	protected MacTitlePannel titlePanel;
	/**
	 * A fixed pixel height, not scaled to the screen; init reads it when laying out the title bar,
	 * so a change must come before init.
	 */
	protected int titileBarHeight = 37;
	
	/**
	 * Drag state shared by the title bar listeners: set on press, cleared on release, read while
	 * dragging.
	 */
	private volatile boolean isMoveDragged = false;
	private volatile Point loc = null; 	//窗口移动最终位置
	private volatile Point tmp = null;	//鼠标按下时在标题栏中的位置
	
	private volatile AtomicBoolean inited = new AtomicBoolean(false);
	
	
	protected static class MacTitlePannel extends JPanel {
		
		private static final long serialVersionUID = 1393805536714092983L;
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
	
	protected void init0(Dimension size, Component c) {
		
	}
	
	/**
	 * The size argument is not used; the label is created here, so titleLabel stays null until
	 * init runs.
	 */
	private void setTitle(Dimension size) {
		titleLabel = new JLabel();
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setVerticalAlignment(SwingConstants.CENTER);
		titleLabel.setForeground(new Color(80, 80, 80));
		titleLabel.setFont(new Font("Serif", Font.BOLD, 14));
		titlePanel.setLayout(new BorderLayout());
		
		titlePanel.add(titleLabel, BorderLayout.CENTER);
	}
	
	public void init(Dimension size, Component c) {
		// Only the first call builds the frame; later calls return at once.
		if(!inited.compareAndSet(false, true)) return;
		
		// Must come before setShape, which needs an undecorated window; resizing is left as it is
		// here.
		setUndecorated(true);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		setSize(size);
		
	    RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0, this.getWidth(), this.getHeight(), 20, 20);  
	    this.setShape(shape); 
	    
	    
	    rootPanel = new JPanel();
	    rootPanel.setBackground(new Color(236, 236, 236));
	    getContentPane().add(rootPanel);
	    
	    getRootPane().setForeground(new Color(236, 236, 236));
	    
	    
	    rootPanelLayout = new SpringLayout();
	    rootPanel.setLayout(rootPanelLayout);
	    
	    Constraints panelCons = rootPanelLayout.getConstraints(rootPanel);
	 
	    
	    titlePanel = new MacTitlePannel();
	    titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(193, 192, 193)));
	    
	    rootPanel.add(titlePanel);
	    
	    addDragable(titlePanel);
	   
	    Constraints t1 = rootPanelLayout.getConstraints(titlePanel);
				
	  	setTitle(size);
	    
	    t1.setHeight(Spring.constant(titileBarHeight));
	    t1.setX(Spring.constant(0));
	    t1.setY(Spring.constant(0));
	    
	    // The root panel's East edge follows the title bar's, whose width comes from the panel's
	    // own size.
	    panelCons.setConstraint("East", Spring.sum(t1.getConstraint("East"), Spring.constant(0)));
	    
	    // Subclass hook for content; it gets the whole frame size, since there is no separate body
	    // panel.
	    init0(size, c);
	    
		if(c != null) {
	  		this.setLocationRelativeTo(c);
	  	} else {
	  		// Centres on the screen, clamped at 0 when the frame is larger than the screen; a
	  		// 1920x1080 screen and a 668x400 frame give (626, 340).
	  		Dimension size0 = Toolkit.getDefaultToolkit().getScreenSize();
			int x = (size0.width - size.width)/2;
			int y = (size0.height - size.height)/2;
			if(x < 0) x = 0;
			if(y < 0) y = 0;
			this.setLocation(x, y);
	    }
	}
	
	/**
	 * A press records the grab point within c, a drag keeps it under the pointer, and a release
	 * ends the drag and restores the default cursor.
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
		      // Moves by the pointer's offset from the press point. At (100, 100), pressed at (10,
		      // 5) and dragged to (30, 15), the frame goes to (120, 110).
		      loc = new Point(getLocation().x + e.getX() - tmp.x, getLocation().y + e.getY() - tmp.y);
		      setLocation(loc);
		     }
		    }
		   }
		   );
		   
	}
	
	
	/**
	 * Runs the demo through SwingUtil.invokeLater: sets Nimbus before creating the frame, builds a
	 * 668x400 frame centred on the screen because no reference component is given, and shows it
	 * only after init.
	 */
	public static void main(String[] args) {
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				SwingUtil.setLookAndFeel("Nimbus");
				MacFrame f = new MacFrame();
		  		f.init(new Dimension(668, 400), null);
		  		f.setAlwaysOnTop(false);
		  		f.setResizable(true);
		  		f.setVisible(true);
			}
		});
		
	}
	
}
