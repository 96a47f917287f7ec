/*
 * Shows live camera images from an OpenCVPlayer in a Swing window, with a capture button that
 * saves the current image as a JPG to a path supplied by a CaptureCallback. The player pushes
 * images and status text through setImg and setMessage, which move onto the event dispatch thread
 * before touching components. Showing the window starts playback with doPlay(this). Hiding it
 * clears the callback and attachment, blackens the canvas and records the hide time; with
 * autoClose set, a later incoming image stops the player once 8 seconds have passed. init must run
 * before setVisible or any image or message call, because those use the components it creates.
 */
package com.brasavo.javacv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class OpencvFrame extends JFrame implements VideoImageCallback{
	private static final long serialVersionUID = 3713530584095410919L;
	private ImageCanvas imageCanvas;
	private JPanel body;
	private JButton capButton;
	private JLabel capLabel;
	/**
	 * Lets init run its body once, so repeated calls do not build a second set of components.
	 */
	private volatile boolean inited = false;
	private boolean autoClose=false;
	// 摄像头截取图片回调
	private CaptureCallback callback;
	private volatile Object attach;
	private volatile OpenCVPlayer player;
	private volatile boolean disponsed;
	/**
	 * Holds System.nanoTime() from the last hide or dispose, and 0 while shown; setImg0 treats
	 * only a positive value as a pending hide.
	 */
	private long visiableFalseTime=0L;
	public Object getAttach() {
		return attach;
	}

	public void setAttach(Object attach) {
		this.attach = attach;
	}
	private static volatile OpencvFrame defaultInstance;
	private static Object defaultLocak=new Object();
	/**
	 * With create false this returns the current shared frame or null. Otherwise it lazily builds
	 * one with a player created from argument 0 and with autoClose on.
	 */
	public static OpencvFrame getDefaultInstance(boolean create){
		// Double-checked creation under defaultLocak; the field is volatile and set only once the
		// frame is fully set up, so the outer check is only a fast path.
		if(create && defaultInstance==null){
			synchronized (defaultLocak) {
				if(defaultInstance==null){
					OpencvFrame frame=new OpencvFrame();
					frame.setPlayer(new OpenCVPlayer(0));
					frame.init();
					frame.setAutoClose(true);
					defaultInstance=frame;
				}
			}
		}
		return defaultInstance;
	}
	/**
	 * Stops the shared player first, then disposes the frame on the event dispatch thread,
	 * blocking through invokeAndWait when called from another thread. Nulling the field lets a
	 * later getDefaultInstance(true) build a fresh frame.
	 */
	public static void closeDefaultOpencvFrame(){
		if(defaultInstance != null){
			synchronized (defaultLocak) {
				if(defaultInstance != null){
					try{
						OpenCVPlayer p = defaultInstance.player;
						if(p!=null && p.isStarted()){
							p.stopPlay();
						}
					}finally {
						if(!SwingUtilities.isEventDispatchThread()){
							try {
								SwingUtilities.invokeAndWait(new Runnable() {
									@Override
									public void run() {
										if(defaultInstance != null){
											try {
												defaultInstance.dispose();
											} finally{
												defaultInstance = null;
											}
										}
									}
								});
							} catch (InvocationTargetException e2) {
							} catch (InterruptedException e2) {
							}
						}else{
							if(defaultInstance != null){
								try {
									defaultInstance.dispose();
								} finally{
									defaultInstance=null;
								}
							}
						}
					}
				}
			}
		}
	}
	
	public boolean isInited() {
		return inited;
	}


	public OpenCVPlayer getPlayer() {
		return player;
	}

	public void setPlayer(OpenCVPlayer player) {
		this.player = player;
	}

	public boolean isDisponse() {
		return disponsed;
	}



	/**
	 * Marks the frame disposed and stops a running player; super.dispose sits in finally so the
	 * window is still released if stopPlay throws.
	 */
	public void dispose() {
		disponsed=true;
		visiableFalseTime=System.nanoTime();
		try{
			OpenCVPlayer p = player;
			if(p!=null && p.isStarted()){
				p.stopPlay();
			}
		}finally {
			super.dispose();
		}
	}
	// 设置回调
	public void setCallback(CaptureCallback callback0) {
		this.callback = callback0;
	}

	public CaptureCallback getCallback() {
		return callback;
	}	
	@Override
	public void setMessage(final String mssage,final Color c) {
		if(SwingUtilities.isEventDispatchThread()){
			setMessage0(mssage, c);
		}else{
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setMessage0(mssage, c);
				}
			});
		}
	}
	/**
	 * Ignores messages while hidden, and re-enables the capture button if it was disabled.
	 */
	private void setMessage0(final String mssage,final Color c) {
		if(isVisible()){
			capLabel.setForeground(c);
			capLabel.setText(mssage);
			if(!capButton.isEnabled()){
				capButton.setEnabled(true);
			}
		}
	}
	public void init() {
		if(inited){
			return;
		}
		inited=true;
		body=new JPanel();
		capButton=new JButton("抓  拍");
		capButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Does nothing without a callback or path. Otherwise it writes the canvas's current image
		// as a JPG, shows a red message on a missing image or a write error, and reports the
		// file's absolute path on success.
		capButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CaptureCallback callback0 = callback;
				if(callback0 == null || callback.getPicPath() == null){
					return;
				}
				BufferedImage img0 = imageCanvas.getImg();
				if(img0 == null){
					setMessage("抓拍图片失败!", Color.RED);
					return;
				}
				File picFile = new File(callback.getPicPath());
				try {
					ImageIO.write(img0, "JPG", picFile);
				} catch (IOException e1) {
					setMessage("保存图片失败!原因:" + e1.getMessage(), Color.RED);
					return ;
				}
				callback0.onCaptureSuccess(picFile.getAbsolutePath());
			}
		});
		Dimension scrensize = Toolkit.getDefaultToolkit().getScreenSize();
		// Font sizes scale with screen height from a 768-pixel reference: a 1080-pixel screen
		// gives round(19.69)=20 for the button and round(14.06)=14 for the label.
		int bfontSize=(int)Math.round(scrensize.getHeight()*14/768.0d);
		int fontSize=(int)Math.round(scrensize.getHeight()*10/768.0d);
		capLabel=new JLabel();
		capLabel.setFont(new Font("Dialog", Font.PLAIN, fontSize));
		capLabel.setHorizontalAlignment(JLabel.CENTER);
		imageCanvas=new ImageCanvas();
		imageCanvas.setBackground(Color.BLACK);
		capButton.setFont(new Font("Dialog", Font.PLAIN, bfontSize));
		body.setLayout(new BorderLayout());
		body.add(imageCanvas, BorderLayout.CENTER);
		// Three equal columns: status label, centred button, and an empty panel that keeps the
		// button in the middle.
		JPanel bottomPanel=new JPanel(new GridLayout(1, 3,0,0));
		body.add(bottomPanel, BorderLayout.SOUTH);
		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(capButton);
		bottomPanel.add(capLabel);
		bottomPanel.add(buttonPanel);
		bottomPanel.add(new JPanel());
		getContentPane().add(body);
		// Closing the window hides it, so JFrame calls the overridden setVisible(false) and the
		// hide bookkeeping below runs.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}
	@Override
	public void setVisible(boolean b) {
		try{
			OpenCVPlayer p = player;
			if(!b){
				visiableFalseTime=System.nanoTime();
				// After a hide, capturing needs a new setCallback, because the old one is dropped
				// here.
				callback=null;
				attach=null;
				imageCanvas.toBlackBackgroud();
			}else{
				imageCanvas.clearBlackBackgroud();
				visiableFalseTime=0;
				if(p!=null){
					if(!p.isStarted()){
						capLabel.setForeground(Color.decode("#222222"));
						capLabel.setText("正在加载视频...");
					}
					p.doPlay(this);
				}
			}
		}finally{
			super.setVisible(b);
		}
	}

	@Override
	public void setImg(final BufferedImage img) {
		if(SwingUtilities.isEventDispatchThread()){
			setImg0(img);
		}else{
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setImg0(img);
				}
			});
		}
	}
	private void setImg0(final BufferedImage img) {
		if(isVisible()){
			this.imageCanvas.setImg(img);
		}else{
			// stop the player once the frame has been hidden for 8 seconds
			if(isAutoClose()){
				final OpenCVPlayer p=this.player;
				final long x1=visiableFalseTime;
				// For example, hidden at time t: an image arriving at t+5s is dropped, while one
				// at t+8.2s passes the check. Resetting the time to 0 means only one stop thread
				// is started, and stopPlay runs off the event thread so it cannot stall the UI.
				if(p!=null && p.isStarted() && x1>0 && System.nanoTime()-x1>=TimeUnit.MILLISECONDS.toNanos(8000)){
					visiableFalseTime=0L;
					new Thread(new Runnable(){
						public void run() {
							p.stopPlay();
						}
						
					}).start();
				}
			}
		}
	}
	public boolean isAutoClose() {
		return autoClose;
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}
	/**
	 * Demo: each button press opens a new 800x600 camera frame whose capture callback reports
	 * success in blue.
	 */
	public static void main(String[] args) {
		JFrame f=new JFrame();
		JButton t=new JButton("111111111");
		f.getContentPane().add(t, BorderLayout.NORTH);
		f.setSize(300, 200);
		f.setVisible(true);
		t.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final OpencvFrame f1=new OpencvFrame();
				f1.setPlayer(new OpenCVPlayer(0));
				f1.init();
				f1.setAutoClose(false);
				System.out.println(f1.getSize()+" "+f1.getLocation());
				f1.setSize(800, 600);
				// Replaces init's HIDE_ON_CLOSE, so closing disposes this demo frame and its
				// dispose override stops the player.
				f1.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				f1.setCallback(new CaptureCallback() {
					@Override
					public void onCaptureSuccess(String picPath) {
						f1.setMessage("抓拍图片成功", Color.blue);
					}
					@Override
					public String getPicPath() {
						return "C://txa//aaaaa" + System.currentTimeMillis() + ".jpg";
					}
				});
				// A newly built frame is never visible yet, so this path always reaches
				// setVisible(true).
				if(f1.isVisible()){
					f1.toFront();
					f1.setAlwaysOnTop(true);
					f1.setState(JFrame.NORMAL);
				}else{
					f1.setVisible(true);
				}
			}
		});
	}
}
