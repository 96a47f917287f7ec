/*
 * Shows a borderless, rounded popup for an incoming call and runs the call from ringing to
 * teardown. createDialog fills the fields, then init builds either a ringing panel with an answer
 * button or, for auto-answer, the video or voice call panel. When the window first opens,
 * handleOpened registers this dialog as the call manager's callback. If the ringing panel is
 * showing, it starts a one-second ticker that hangs up after 60 ticks; otherwise it answers at
 * once. Answering joins the room on a worker thread and then starts a per-second call timer. Every
 * end path goes through hangUp0, which an AtomicBoolean lets run only once.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.cloud.trtc.TRTCCallCallback;
import com.brasavo.carpark.cloud.trtc.TRTCCallManager;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ImagePanel;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AcceptCallDialog extends JDialog implements ActionListener, TRTCCallCallback {
    
	private static final long serialVersionUID = 7492090479969016124L;
	
	/**
	 * Every field that init reads is assigned before init is called, so init must stay the last
	 * step. The owner is cast to Dialog whenever the resolved window is not a Frame.
	 */
	public static AcceptCallDialog createDialog(Component parentComponent, XYConstraints videoConstants, XYConstraints voiceConstants, Dimension screenSize, boolean modal, boolean autoAnswer, TRTCCallManager trtcCallManager, Runnable hangupCallback) {
    	Window window = SwingUtil.getWindowForComponent(parentComponent);
    	AcceptCallDialog dialog;
    	if (window instanceof Frame) {
    		dialog = new AcceptCallDialog((Frame)window, "", modal);
    	} else {
    		dialog = new AcceptCallDialog((Dialog)window, "", modal);
    	}
    	dialog.videoConstants = videoConstants;
    	dialog.voiceConstants = voiceConstants;
    	dialog.screenSize = screenSize;
    	dialog.autoAnswer = autoAnswer;
    	dialog.trtcCallManager = trtcCallManager;
    	dialog.parentComponent = parentComponent;
    	dialog.hangupCallback = hangupCallback;
    	dialog.init();
    	return dialog;
	}
    
	/**
	 * Constructors are private so that callers go through createDialog, which supplies the state
	 * init needs.
	 */
	private AcceptCallDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	
    private AcceptCallDialog(Dialog owner, String title, boolean modal) {
    	super(owner, title, modal);
	}
    private Dimension screenSize;
    private boolean autoAnswer;
    private TRTCCallManager trtcCallManager;
    
    /**
     * Set by the windowOpened listener so that handleOpened runs only on the first open.
     */
    private boolean handleOpened;
    private JPanel rootPannel;
    private JPanel acceptPanel;
    
    private JPanel videoPanel;
    private JPanel voicePanel;
    
    private JLabel callingLabel;
    
    /**
     * Count of ringing ticks since opening. Its value modulo 4 picks the dots, and reaching 60
     * ends the ring.
     */
    private int waitAccptCounter;
    private ScheduledFuture<?> waitScheduleJob;
    
    /**
     * Makes answer() take effect only once, even if the button and auto-answer both reach it.
     */
    private boolean isAnswer = false;
    
    private JButton answerButton;
    
    private JLabel voiceTimeLabel;
    private JLabel videoTimeLabel;
    
    /**
     * Seconds in the call. The call timer increments it and turns it into the mm:ss label.
     */
    private volatile int callTime;
    private ScheduledFuture<?> callScheduleJob;
    
    private Canvas localVideoCanvas;
    private Canvas remoteVideoCanvas;
    
    /**
     * One-shot flag: the first hangUp0 call flips it, and all later calls return at once.
     */
    private AtomicBoolean disposed = new AtomicBoolean(false);
    
    /**
     * Small undecorated child window that holds the local video canvas. It exists only after
     * createVideoPanel has run.
     */
    private JDialog remoteVideoDialog;
    private XYConstraints videoConstants;
    private XYConstraints voiceConstants;
    /**
     * Computed in createVideoPanel and used by answer() to place the small window at the dialog's
     * top-right corner.
     */
    private int pannelSubVideoWidth;
    private Component parentComponent;
    
    /**
     * Run once from hangUp0's finally block, whichever path ended the call.
     */
    private Runnable hangupCallback;
    
    /**
     * Lays out the ringing panel from the bottom up, with every size scaled by screen height /
     * 768. For a screen 1080 high, the button is round(40*1080/768)=56 square and sits
     * round(25*1080/768)=35 above the bottom. The calling label is round(20*1080/768)=28 high and
     * 14 above the button.
     */
    private JPanel createAcceptCallPanel() {
    	int width = voiceConstants.getWidth();
    	int height = voiceConstants.getHeight();
    	
    	BufferedImage bgimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("acceptCallBg");
    	ImageIcon bgicon = new ImageIcon(SwingUtil.resizeImage(bgimg, width, height));
    	
    	ImagePanel bgPanel = new ImagePanel(bgicon);
    	bgPanel.setLayout(new XYLayout());
    	 
		// 主按钮
		int marginBottom = (int)Math.round(25*screenSize.getHeight()/768);
    	int buttonHeight = (int)Math.round(40*screenSize.getHeight()/768);
    	
    	answerButton = new JButton();
    	BufferedImage buttonImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("trtccalling_ic_dialing");
    	ImageIcon buttonImgIcon = new ImageIcon(SwingUtil.resizeImage(buttonImg, buttonHeight, buttonHeight));
    	BufferedImage pressedImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("trtccalling_ic_dialing_pressed");
    	ImageIcon pressedIcon = new ImageIcon(SwingUtil.resizeImage(pressedImg, buttonHeight, buttonHeight));
    	setImageButton(buttonImgIcon, pressedIcon, answerButton);
    	
    	answerButton.setActionCommand("ANSWER_CALL");
    	answerButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    	answerButton.setToolTipText("点击接听");
    	answerButton.addActionListener(this);
    	
    	// Centers the button horizontally. For a width of 300 and a button of 56, x is
    	// (300-56)/2=122.
    	int x = (width - buttonHeight)/2;
    	int y = height - buttonHeight - marginBottom;
    	int w = buttonHeight;
    	int h = buttonHeight;
    	
    	bgPanel.add(answerButton, new XYConstraints(x, y, w, h));
    	
    	int marginButtonBottom = (int)Math.round(10*screenSize.getHeight()/768);
    	int fontSize = (int)Math.round(10*screenSize.getHeight()/768);
    	// 呼叫提示文字
    	String callingText;
    	// A call type of 2 selects the video wording; every other value gets the voice wording.
    	if (trtcCallManager.getCallType() == 2) {
    		callingText = "正在请求视频通话";
    	} else {
    		callingText = "正在请求语音通话";
    	}
    	callingLabel = new JLabel(callingText);
    	callingLabel.setHorizontalAlignment(SwingConstants.CENTER);
    	callingLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
    	callingLabel.setForeground(Color.decode("#888888"));
    	
    	h = (int)Math.round(20*screenSize.getHeight()/768);
    	w = width - 10;
    	x = 5;
    	// y is reused so that each label stacks directly above the previous element.
    	y = y - marginButtonBottom - h;
    	bgPanel.add(callingLabel, new XYConstraints(x, y, w, h));
		
		//channelLabel
		fontSize = (int)Math.round(12*screenSize.getHeight()/768);
		JLabel channelLabel = new JLabel(getChannelName());
		
		int channelMarginBottom = 0;
		{
			fontSize = (int)Math.round(12*screenSize.getHeight()/768);
			channelLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
			channelLabel.setForeground(Color.BLACK);
			channelLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			// The margin is 0, so the channel label sits right on top of the calling label, with
			// the same x, width and height.
			y = y - channelMarginBottom - h;
			bgPanel.add(channelLabel, new XYConstraints(x, y, w, h));
		}
    	
    	return bgPanel;
    }
    
    /**
     * A null icon leaves the button's current icon unchanged. The rollover icon reuses the pressed
     * image, so hovering looks pressed. The content area is not filled, so only the image shows.
     */
    private void setImageButton(ImageIcon imageIcon, ImageIcon pressedIcon, JButton button) {
		if (imageIcon != null) {
			button.setIcon(imageIcon);
		}
		if (pressedIcon != null) {
			button.setPressedIcon(pressedIcon);
			button.setRolloverIcon(pressedIcon);
		}
		button.setContentAreaFilled(false);
	}
    
    /**
     * Heavyweight AWT canvas that is later passed to enterRoom as a video target. After the
     * default paint it draws loadingMessage in the middle; a null or empty message draws nothing
     * extra.
     */
    private static class VideoCanvasX extends Canvas {
    	
    	private static final long serialVersionUID = 1L;

		@Override
    	public void paint(Graphics g) {
			super.paint(g);
			
			String msg = this.loadingMessage;
			if (msg == null || msg.length() <= 0) {
				return;
			}
			Graphics2D g2 = (Graphics2D)g;
			
			int width = this.getWidth();
			int height = this.getHeight();
			// Before layout the size can be 0, so it falls back to the preferred size, then to the
			// parent's size. With no parent it stays 0 and the text is clamped to the origin.
			if (width == 0 || height == 0) {
				Dimension d = this.getPreferredSize();
				if (d != null && d.width > 0 && d.height > 0) {
					width = d.width;
					height = d.height;
				} else {
					Component c = this.getParent();
					if (c != null) {
						width = c.getWidth();
						height = c.getHeight();
					}
				}
			}
			
			Font font = this.getFont();
			if (font == null) {
				font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, 16);
			}
			
			Color color = this.getForeground();
			if (color != null) {
				g2.setColor(color);
			}
			
			Dimension dm = SwingUtil.getStringFontSize(msg, font);
			// x centers the text width. y, at half the height, is used as the text baseline. Both
			// are clamped at 0 when the text is wider than the canvas.
			int x = (width-dm.width)/2;
			int y = height /2;
			if (x < 0) {
				x = 0;
			}
			if (y <= 0) {
				y = 0;
			}
			
			g2.drawString(msg, x, y);
		}
    	
    	/**
    	 * Assigned directly by the outer class right after it creates each canvas.
    	 */
    	private String loadingMessage;
    }
    /**
     * Places the remote canvas at full width with a height of width*1280/720, so a width of 360
     * gives 640. The leftover height becomes one row: channel label, hang-up button and time label
     * from left to right, each centered vertically in that strip.
     */
    private JPanel createVideoPanel() {
    	int width = videoConstants.getWidth();
    	int pannelToatlHeight = videoConstants.getHeight();
    	int pannelVideoHeight = width *1280/720;
    	
		JPanel panel = new JPanel();
		panel.setBackground(Color.decode("#666666"));
		panel.setLayout(new XYLayout());
		
		int fontSize = (int)Math.round(12*screenSize.getHeight()/768);
		Font font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		
		VideoCanvasX remoteV = new VideoCanvasX(); 
		remoteV.setBackground(Color.BLACK);
		remoteV.setForeground(Color.WHITE);
		remoteV.setFont(font);
		remoteV.loadingMessage = "远程视频加载中";
		this.remoteVideoCanvas = remoteV;
		
		int x = 0;
		int y = 0;
		int w = width;
		int h = pannelVideoHeight;
    	
		panel.add(remoteVideoCanvas, new XYConstraints(x, y, w, h));
		
    	y += h;
    	int remainHeight = pannelToatlHeight - pannelVideoHeight;
    	int buttonHeight = (int)Math.round(25*screenSize.getHeight()/768);
    	int buttonWidth = buttonHeight;
    	// This margin is divided by 1280, not 768. For a height of 1080 it is round(8.4375)=8;
    	// with a button of round(25*1080/768)=35, a width of 360 gives msgWidth (360-35-32)/2=146.
    	int margin = (int)Math.round(10*screenSize.getHeight()/1280);
    	int msgWidth = (width - buttonWidth - 4*margin)/2;
    	int msgHeight = (int)Math.round(20*screenSize.getHeight()/768);
    	
    	
    	{
    		int y0 = y;
    		
    		x = margin;
    		w = msgWidth;
    		h = msgHeight;
    		y = y0 + (remainHeight - h)/2;
    		
    		int channelFontSize = (int)Math.round(10*screenSize.getHeight()/768);
    		
    		Font channelFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, channelFontSize);
    		JLabel channelLabel = new JLabel(getChannelName());
    		channelLabel.setHorizontalAlignment(SwingConstants.CENTER);
    		channelLabel.setFont(channelFont);
    		channelLabel.setForeground(Color.WHITE);
    		panel.add(channelLabel, new XYConstraints(x, y, w, h));
    		
    		{
    			JButton button = new JButton();
    	    	BufferedImage buttonImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("trtccalling_ic_hangup");
    	    	ImageIcon buttonImgIcon = new ImageIcon(SwingUtil.resizeImage(buttonImg, buttonWidth, buttonHeight));
    	    	BufferedImage pressedImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("trtccalling_ic_hangup_pressed");
    	    	ImageIcon pressedIcon = new ImageIcon(SwingUtil.resizeImage(pressedImg, buttonWidth, buttonHeight));
    	    	setImageButton(buttonImgIcon, pressedIcon, button);
    	    	
    	    	button.setActionCommand("HANGUP_VIDEO_CALL");
    	    	button.setCursor(new Cursor(Cursor.HAND_CURSOR));
    	    	button.setToolTipText("点击挂断");
    	    	button.addActionListener(this);
    	    	

    	    	// x advances past the channel label plus one margin, so the three controls sit
    	    	// side by side with margins between them.
    	    	x = x + w + margin;
    	    	w = buttonWidth;
    	    	h = buttonHeight;
    	        y = y0 + (remainHeight - h)/2;
    	    	
    	    	panel.add(button, new XYConstraints(x, y, w, h));
    		}
    		
    		videoTimeLabel = new JLabel();
    		videoTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    		videoTimeLabel.setFont(font);
    		videoTimeLabel.setForeground(Color.WHITE);
    		
    		x = x + w + margin;
    		w = msgWidth;
    		h = msgHeight;
    		y = y0 + (remainHeight - h)/2;
    		panel.add(videoTimeLabel, new XYConstraints(x, y, w, h));
    	}
    	
    	// 本地视频小窗口
    	int pannelSubVideoHeight = pannelToatlHeight / 3;
    	pannelSubVideoWidth = pannelSubVideoHeight * 720/1280;
    	// Built here but only positioned and shown in answer().
    	remoteVideoDialog = remoteVideoDialog(pannelSubVideoWidth, pannelSubVideoHeight);
		return panel;
	}
    /**
     * Creates the local preview canvas and wraps it in a non-modal, undecorated dialog owned by
     * this one. It stores the canvas in localVideoCanvas for enterRoom.
     */
    private JDialog remoteVideoDialog(int pannelSubVideoWidth, int pannelSubVideoHeight) {
    	int fontSize = (int)Math.round(12*screenSize.getHeight()/768);
		Font font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
    	
    	VideoCanvasX localV = new VideoCanvasX(); 
    	localV.setBackground(Color.BLACK);
    	localV.setForeground(Color.WHITE);
    	localV.setFont(font);
    	localV.loadingMessage = "本地视频";
    	this.localVideoCanvas = localV;
    	
    	JDialog dialog = new JDialog(this, "", false);
    	dialog.setSize(pannelSubVideoWidth, pannelSubVideoHeight);
    	dialog.setUndecorated(true);
    	dialog.getContentPane().add(localVideoCanvas);
		return dialog;
	}
    /**
     * Builds the voice call panel. The title sits near the top and the hang-up button at bottom
     * center; the time label is above the button and the channel label above the time label.
     * Vertical sizes scale with screen height / 768, as in the ringing panel.
     */
    private JPanel createVoicePanel() {
    	int width = voiceConstants.getWidth();
    	int height = voiceConstants.getHeight();
    	
    	BufferedImage bgimg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("acceptCallBg");
    	ImageIcon bgicon = new ImageIcon(SwingUtil.resizeImage(bgimg, width, height));
    	
    	ImagePanel bgPanel = new ImagePanel(bgicon);
    	bgPanel.setLayout(new XYLayout());
    	
    	
		// 主按钮
		int marginBottom = (int)Math.round(25*screenSize.getHeight()/768);
    	int buttonHeight = (int)Math.round(40*screenSize.getHeight()/768);
    	
    	JButton button = new JButton();
    	BufferedImage buttonImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("trtccalling_ic_hangup");
    	ImageIcon buttonImgIcon = new ImageIcon(SwingUtil.resizeImage(buttonImg, buttonHeight, buttonHeight));
    	BufferedImage pressedImg = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("trtccalling_ic_hangup_pressed");
    	ImageIcon pressedIcon = new ImageIcon(SwingUtil.resizeImage(pressedImg, buttonHeight, buttonHeight));
    	setImageButton(buttonImgIcon, pressedIcon, button);
    	
    	button.setActionCommand("HANGUP_VOICE_CALL");
    	button.setCursor(new Cursor(Cursor.HAND_CURSOR));
    	button.setToolTipText("点击挂断");
    	button.addActionListener(this);
    	
    	{
			{
				JLabel label = new JLabel("语音通话中");

				int fontSize = (int)Math.round(14*screenSize.getHeight()/768);

				int x = 5;
				int w = width - 10;
				int h = (int)Math.round(30*screenSize.getHeight()/768);
				int y = (int)Math.round(15*screenSize.getHeight()/768);
				
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
				label.setForeground(Color.WHITE);
				
				bgPanel.add(label, new XYConstraints(x, y, w, h));
			}

			{
				int x = (width - buttonHeight)/2;
				int y = height - buttonHeight - marginBottom;
				int w = buttonHeight;
				int h = buttonHeight;
				bgPanel.add(button, new XYConstraints(x, y, w, h));
			}
		}
    	
    	int marginButtonBottom = (int)Math.round(10*screenSize.getHeight()/768);
    	int fontSize = (int)Math.round(11*screenSize.getHeight()/768);
    	// Starts empty; doAnswer1 writes the connecting text and the call timer writes mm:ss.
    	String v = "";
    	voiceTimeLabel = new JLabel(v);
    	voiceTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    	voiceTimeLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
    	voiceTimeLabel.setForeground(Color.decode("#888888"));
    	
    	int h = (int)Math.round(20*screenSize.getHeight()/768);
    	int w = width - 10;
    	int x = 5;
    	// 位于挂断按钮上方
    	int y = (height - buttonHeight - marginBottom) - marginButtonBottom - h;
    	bgPanel.add(voiceTimeLabel, new XYConstraints(x, y, w, h));

    	
		//channelLabel
		fontSize = (int)Math.round(12*screenSize.getHeight()/768);
		JLabel channelLabel = new JLabel(getChannelName());
		
		int channelMarginBottom = 0;
		{
			fontSize = (int)Math.round(12*screenSize.getHeight()/768);
			channelLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
			channelLabel.setForeground(Color.BLACK);
			channelLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			y = y - channelMarginBottom - h;
			bgPanel.add(channelLabel, new XYConstraints(x, y, w, h));
		}
    	
    	return bgPanel;
    }
    /**
     * Looks the channel number up first in the pass channel manager, then in the cached DB channel
     * map. It returns an empty string when there is no number or neither lookup finds it.
     */
    private String getChannelName() {
    	String channelNo = trtcCallManager.getChannelNo();
    	if (channelNo != null && channelNo.length() > 0) {
    		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
    		if (channel != null) {
    			return channel.getChannel().getChannel_name();
    		} else {
    			CarparkChannel c = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
    			if (c != null) {
    				return c.getChannel_name();
    			}
    		}
    	}
    	return "";
    }
    /**
     * Returns early when rootPannel already exists, so calling it twice does not rebuild the
     * dialog. A dialog that is not auto-answering shows the ringing panel at the voice bounds,
     * even for video calls. Auto-answer picks the video or voice panel by call type.
     */
    private void init() {
    	if (this.rootPannel != null) {
    		return;
    	}
    	
    	this.setUndecorated(true);
    	
    	if (screenSize == null) {
    		screenSize = SwingUtil.getScreenSize();
    	}
    	
    	// Corner radius of the rounded window shape. A height of 1080 gives round(18*1080/768)=25.
    	int roudSize = (int)Math.round(18*screenSize.getHeight()/768);
    	
    	this.rootPannel = new JPanel();

        this.rootPannel.setLayout(new BorderLayout());
        
        if (!this.autoAnswer) {
        	this.acceptPanel = createAcceptCallPanel();
        	this.rootPannel.add(this.acceptPanel, BorderLayout.CENTER);
        	
        	this.setSize(voiceConstants.getWidth(), voiceConstants.getHeight());
        	this.setLocation(voiceConstants.getX(), voiceConstants.getY());
        } else {
        	if (trtcCallManager.getCallType() == 2) {
        		videoPanel = createVideoPanel();
        		this.rootPannel.add(videoPanel, BorderLayout.CENTER);
        		
        		this.setSize(videoConstants.getWidth(), videoConstants.getHeight());
            	this.setLocation(videoConstants.getX(), videoConstants.getY());
        	} else {
        		voicePanel = createVoicePanel();
        		this.rootPannel.add(voicePanel, BorderLayout.CENTER);
        		
        		this.setSize(voiceConstants.getWidth(), voiceConstants.getHeight());
            	this.setLocation(voiceConstants.getX(), voiceConstants.getY());
        	}
        }
        
        getContentPane().add(rootPannel);
        
        // Built after setSize because it reads getWidth and getHeight. Setting it earlier would
        // give a 0-by-0 shape.
        RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0,   
                getWidth(), getHeight(), roudSize, roudSize);  
        this.setShape(shape);
        
        
        addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				if (!handleOpened) {
					handleOpened = true;
					AcceptCallDialog.this.handleOpened();
				}
			}
		});
    }
    /**
     * The callback is registered before ringing starts, so a remote hang-up during ringing reaches
     * onHangup. The ticker runs on the shared scheduler but hops to the event thread through
     * SwingUtil.invokeLater, so the counter and label change only there.
     */
    private void handleOpened() {
    	this.trtcCallManager.addTRTCCallCallback(this);
    	
    	if (isCurrentAcceptPanel()) {
    		//开启定时器
        	this.waitScheduleJob = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
        		public void run() {
        			SwingUtil.invokeLater(new Runnable() {
    					public void run() {
    						AcceptCallDialog.this.waitAccptCounter++;
    						
    						if (callingLabel != null) {
    							// Counter 1, 2 and 3 show one, two and three dots, and 4 wraps
    							// back to none. The first tick comes one second after opening.
    							int index = AcceptCallDialog.this.waitAccptCounter%4;
    							String v;
    							if (index == 3) {
    								v = "...";
    							} else if (index == 2) {
    								v = "..";
    							} else if (index == 1) {
    								v = ".";
    							} else {
    								v = "";
    							}
    							if (AcceptCallDialog.this.trtcCallManager.getCallType() == 2) {
    								v = "正在请求视频通话 " + v;
    							} else {
    								v = "正在请求语音通话 " + v;
    							}
    							callingLabel.setText(v);
    						}
    						
    						// After 60 ticks, about a minute, it stops the ticker, posts a timeout
    						// notice and hangs up locally.
    						if (AcceptCallDialog.this.waitAccptCounter >= 60) {
    							cancelWaitScheduleJob();
    							ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(new InformationEvent(AcceptCallDialog.this.trtcCallManager, "通话已结束, 超时未接听", 1));
    							AcceptCallDialog.this.hangUp();
    						}
    					}
    				});
        		}
        	}, 1, 1, TimeUnit.SECONDS);
    	} else {
    		// An auto-answer dialog skips ringing and joins right away.
    		answer();
    	}
    	
    }
    /**
     * The field is cleared before cancel, so a repeat call is a no-op. cancel(true) may interrupt
     * a tick that is running.
     */
    private void cancelWaitScheduleJob() {
    	ScheduledFuture<?> job = this.waitScheduleJob;
    	if (job != null) {
    		this.waitScheduleJob = null;
    		job.cancel(true);
    	}
    }
    /**
     * True only while acceptPanel is still a child of rootPannel. Once the voice path in answer()
     * removes it, this returns false.
     */
    private boolean isCurrentAcceptPanel() {
    	if (this.acceptPanel == null) {
    		return false;
    	}
    	int count = this.rootPannel.getComponentCount();
    	for (int i=0;i<count;i++) {
    		if (this.rootPannel.getComponent(i) == this.acceptPanel) {
    			return true;
    		}
    	}
    	return false;
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("ANSWER_CALL".equals(cmd)) {
			answer();
		} else if ("HANGUP_VOICE_CALL".equals(cmd) || "HANGUP_VIDEO_CALL".equals(cmd)) {
			try {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(new InformationEvent(AcceptCallDialog.this.trtcCallManager, "通话已结束", 1));
			} finally {
				hangUp();
			}
		}
	}
    
	/**
	 * Stops the ring ticker first. Answering a video call from the ringing panel opens a fresh
	 * auto-answer dialog with the same manager and callback, then removes this dialog's callback
	 * and closes it. hangUp0 never runs here, so the hang-up callback stays with the new dialog. A
	 * voice call swaps the ringing panel for the voice panel in place.
	 */
	private void answer() {
		if (isAnswer) {
			return;
		}
		isAnswer = true;
		cancelWaitScheduleJob();
		
		if (isCurrentAcceptPanel()) {
			if (trtcCallManager.getCallType() == 2) {
				AcceptCallDialog dialog = AcceptCallDialog.createDialog(this.parentComponent, this.videoConstants, this.voiceConstants, this.screenSize, this.isModal(), true, trtcCallManager, this.hangupCallback);
				dialog.setVisible(true);
				trtcCallManager.removeTRTCCallCallback(this);
				closeDialog();
				return;
			} else {
				JPanel showPanel;
				if (this.voicePanel != null) {
					showPanel = this.voicePanel;
				} else {
					showPanel = this.voicePanel = createVoicePanel();
				}
				
				//移除事件
				if (this.answerButton != null) {
					// Detached so a later click on the old button cannot call answer() again.
					this.answerButton.removeActionListener(this);
				}

				//移除面板
				this.rootPannel.remove(this.acceptPanel);

				//添加面板
				this.rootPannel.add(showPanel, BorderLayout.CENTER);

				//刷新
				this.rootPannel.updateUI();
			}
		}
		
		// With a small preview window, joining waits until that window has opened, so its canvas
		// is on screen when enterRoom receives it. Otherwise the join is deferred to the event
		// queue.
		if (trtcCallManager.getCallType() == 2) {
    		if (remoteVideoDialog == null) {
    			doAnswer0();
    		} else {
    			remoteVideoDialog.addWindowListener(new WindowAdapter() {
    				private boolean handleX = false;
        			@Override
        			public void windowOpened(WindowEvent e) {
        				if (!handleX) {
        					handleX = true;
        					doAnswer1();
        				}
        			}
        		});
        		
        		int magin = (int)Math.round(5*screenSize.getHeight()/768);
        		Point location = this.getLocation();
        		// Top-right placement: with the dialog at x=100, width 360, preview width 168 and
        		// margin round(5*1080/768)=7, x is 100+192-7=285 and y is 7 below the dialog's
        		// top.
        		int x = location.x + (getWidth() - pannelSubVideoWidth) - magin;
        		int y = location.y + magin;
        		remoteVideoDialog.setLocation(x, y);
        		remoteVideoDialog.setResizable(false);
        		remoteVideoDialog.setVisible(true);
    		}
    	} else {
    		doAnswer0();
    	}
	}
    
    /**
     * Defers doAnswer1 to a later event-thread turn, after the current panel swap has been
     * handled.
     */
    private void doAnswer0() {
    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				doAnswer1();
			}
		});
    }
    
    /**
     * Shows a connecting message, then hands the blocking room work to the worker pool so it stays
     * off the event thread.
     */
    private void doAnswer1() {
    	if (trtcCallManager.getCallType() == 2) {
			JLabel label = this.videoTimeLabel;
			if (label != null) {
				label.setText("连接中...");
			}
		} else {
			JLabel label = this.voiceTimeLabel;
			if (label != null) {
				label.setText("正在建立通话, 连接中...");
			}
		}
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			public void run() {
				doAnswner();
			}
		});
    }
    
    /**
     * Runs on a worker thread. A key of 0 means success; any other key posts the returned message
     * at level 4 and hangs up. For voice calls the canvases passed to enterRoom can be null, since
     * only the video path creates them.
     */
    private void doAnswner() {
    	KeyValueEntry<Integer, String> statusEntry = this.trtcCallManager.queryAcceptRoomStatus();
    	if (statusEntry.getKey() != 0) {
    		try {
    			ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(new InformationEvent(AcceptCallDialog.this.trtcCallManager, "通话已结束，" + statusEntry.getValue(), 4));
			} finally {
				hangUp();
			}
    		return;
    	} else {
    		KeyValueEntry<Integer, String> roomEntry = this.trtcCallManager.enterRoom(localVideoCanvas, remoteVideoCanvas);
    		if (roomEntry.getKey() != 0) {
    			try {
        			ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(new InformationEvent(AcceptCallDialog.this.trtcCallManager, "通话已结束，" + roomEntry.getValue(), 4));
    			} finally {
    				hangUp();
    			}
        		return;
        	}
    		
    		// Resets the label to 00:00 on the event thread before the timer's first tick.
    		SwingUtil.invokeLater(new Runnable() {
    			public void run() {
    				if (AcceptCallDialog.this.trtcCallManager.getCallType() == 2) {
    					JLabel timeLabel = AcceptCallDialog.this.videoTimeLabel;
    					if (timeLabel != null) {
    						timeLabel.setText("00:00");
    					}
    				} else {
    					JLabel timeLabel = AcceptCallDialog.this.voiceTimeLabel;
    					if (timeLabel != null) {
    						timeLabel.setText("00:00");
    					}
    				}
    			}
			});
    		
    		this.callScheduleJob = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
    			public void run() {
    				SwingUtil.invokeLater(new Runnable() {
    					//最长呼叫20分钟
    					private int timeoutSec = 1200;
    					
    					public void run() {
    						
    	    				AcceptCallDialog.this.callTime++;
    	    				int mins = callTime/60;
    	    				int secs = callTime%60;
    	    				
    	    				// Pads both parts to two digits: 75 seconds gives "01:15" and 600
    	    				// gives "10:00".
    	    				String timeStr = (mins < 10? "0"+mins : String.valueOf(mins)) + ":" + (secs < 10? "0"+secs : String.valueOf(secs));
    	    				
    	    				if (AcceptCallDialog.this.trtcCallManager.getCallType() == 2) {
    	    					JLabel timeLabel = AcceptCallDialog.this.videoTimeLabel;
    	    					if (timeLabel != null) {
    	    						timeLabel.setText(timeStr);
    	    					}
    	    				} else {
    	    					JLabel timeLabel = AcceptCallDialog.this.voiceTimeLabel;
    	    					if (timeLabel != null) {
    	    						timeLabel.setText(timeStr);
    	    					}
    	    				}
    	    				
    	    				// If a later tick fires before cancel takes effect, hangUp0 returns at
    	    				// once because of the disposed flag.
    	    				if (AcceptCallDialog.this.callTime >= timeoutSec) {
    	    					try {
    	    	        			ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(new InformationEvent(AcceptCallDialog.this.trtcCallManager, "通话已结束, 超时自动关闭", 1));
    							} finally {
    								hangUp();
    							}
    	        			}
    						
    					}
    				});
        			
        		}
        	}, 1, 1, TimeUnit.SECONDS);
        	
    	}
    }
    
    
    
    /**
     * Local hang-up path, which also tells the call manager to hang up.
     */
    private void hangUp() {
    	hangUp0(false);
    }
    
    /**
     * isCallback is true when the manager reported the hang-up, so only the window is closed.
     * Otherwise trtcCallManager.hangUp runs on the worker pool and the window closes in its
     * finally block. If submitting fails, the window closes directly. hangupCallback runs on
     * whichever thread called this.
     */
    private void hangUp0(boolean isCallback) {
    	if (!this.disposed.compareAndSet(false, true)) {
    		return ;
    	}
    	try {
    		cancelWaitScheduleJob();
    		if (callScheduleJob != null) {
    			callScheduleJob.cancel(true);
    			callScheduleJob = null;
    		}

        	this.trtcCallManager.removeTRTCCallCallback(this);
        	
        	if (!isCallback) {
            	try {
            		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
                    	public void run() {
                    		try {
                    			trtcCallManager.hangUp();
                        	} catch(Exception ex) {
                        		ServiceLog.getLog().warn(ex.getMessage(), ex);
                        	} finally {
    	                    	closeDialog();
    	                    }
                    	}
                    });
    			} catch(Exception ex) {
    				closeDialog();
    			}
            } else {
            	closeDialog();
            }
    	} finally {
    		if (hangupCallback != null) {
    			hangupCallback.run();
    		}
    	}
    	
    	
    }
    
    /**
     * Runs on the event thread: it disposes the preview window first, then this dialog.
     */
    private void closeDialog() {
    	SwingUtil.invokeLater(new Runnable() {
			public void run() {
				if (remoteVideoDialog != null) {
					remoteVideoDialog.dispose();
				}
				AcceptCallDialog.this.dispose();
			}
		});
    }

	@Override
	public void onHangup() {
		hangUp0(true);
	}
    
}
