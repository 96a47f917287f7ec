/*
 * Shows a black console window that logs black/white list synchronisation progress for camera
 * terminals. createDialog builds and sizes the dialog. Once the window opens, it registers the
 * dialog as a BlackWhiteListTaskMonitor with the service's BlackWhiteListCache and asks the cache
 * to try starting a download; onDispose unregisters it. Each monitor callback formats a message,
 * prefixed with the camera's IP when known, and passes it to printMsg. printMsg timestamps the
 * message and queues it for appending to the text area. The disponsed flag stops further output
 * once the dialog is closed.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.BlackWhiteListCache;
import com.brasavo.carpark.BlackWhiteListTaskMonitor;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SampleScrollBarUI;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.PlateEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Document;

public class BlackWhilteListTerminalDialog extends MacDialog implements BlackWhiteListTaskMonitor {
	private static final long serialVersionUID = -7661245766637239872L;

	private Dimension mainSize;
	
	private JTextArea console;
	
	private JScrollPane scrollPane;
	
	/**
	 * Trim threshold for the console document, in characters: 10 * 1024 * 1024 = 10,485,760.
	 */
	private int maxlength = 10 * 1024 * 1024;
	
	/**
	 * Set by onDispose; printMsg returns at once when it is set. It is volatile so the write is
	 * visible to whichever thread calls printMsg.
	 */
	private volatile boolean disponsed;
	
	/**
	 * The owner is the window that contains parentComponent, chosen by its most specific type
	 * (Frame, then Dialog, then any Window), and the dialog is created non-modal. With no parent
	 * or no window found, the no-argument constructor is used. A null rootSize falls back to the
	 * screen size and is stored as mainSize before init is called; init0 reads mainSize to scale
	 * the font and scroll bar.
	 */
	public static BlackWhilteListTerminalDialog createDialog(Component parentComponent,Dimension rootSize,Dimension dialogSize){
		if(rootSize == null) {
			rootSize = SwingUtil.getScreenSize();
		}

		BlackWhilteListTerminalDialog instance;
		if(parentComponent == null) {
			instance = new BlackWhilteListTerminalDialog();
		} else {
			Window window = SwingUtil.getWindowForComponent(parentComponent);
			if(window instanceof Frame) {
				instance = new BlackWhilteListTerminalDialog((Frame)window, false);
			} else if(window instanceof Dialog) {
				instance = new BlackWhilteListTerminalDialog((Dialog)window, false);
			} else if(window instanceof Window) {
				instance = new BlackWhilteListTerminalDialog((Window)window, false);
			} else {
				instance = new BlackWhilteListTerminalDialog();
			}
		}
		
		// Scales a 650x450 dialog from a 1024x768 reference; for a 1920x1080 root that gives
		// round(1218.75) = 1219 by round(632.81) = 633.
		if(dialogSize == null) {
			//创建对话框的大小
			int width = (int) Math.round(rootSize.getWidth() * 650 / 1024);
			int height = (int) Math.round(rootSize.getHeight() * 450 / 768);
			dialogSize = new Dimension(width,height);
		}
		
		instance.mainSize = rootSize;
		instance.init(dialogSize, parentComponent);
		
		instance.setTitleInfo("        同步黑白名单到相机终端");

		// Registration waits until the window is open, so monitor callbacks and the download
		// attempt start only with a visible console; if the cache is absent, nothing is started.
		instance.addWindowListener(new WindowAdapter() {

			public void windowOpened(WindowEvent e) {
				BlackWhiteListCache cahche = ServiceUtil.getServiceContext().getBlackWhiteListCache();
				if(cahche != null){
					cahche.addBlackWhiteListTaskMonitor((BlackWhilteListTerminalDialog)e.getWindow());
					cahche.tryStartDownload();
				}
			}
		});

		return instance;
	}
	
	/**
	 * Sets the flag first so later printMsg calls become no-ops, then detaches from the cache so
	 * the dialog stops receiving task callbacks.
	 */
	@Override
	protected void onDispose() {
		disponsed = true;
		BlackWhiteListCache cahche = ServiceUtil.getServiceContext().getBlackWhiteListCache();
		if(cahche != null){
			cahche.removeBlackWhiteListTaskMonitor(this);
		}
	}

	public BlackWhilteListTerminalDialog() {
	}

	public BlackWhilteListTerminalDialog(Frame owner, boolean modal) {
		super(owner, null, modal);
	}

	public BlackWhilteListTerminalDialog(Window owner, boolean modal) {
		super(owner, null, modal);
	}

	public BlackWhilteListTerminalDialog(Dialog owner, boolean modal) {
		super(owner, null, modal);
	}

	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		this.showCloseButton(getTitileBarHeight());
		body.setLayout(new BorderLayout());
		
		//创建面板
		console = new JTextArea();
		console.setBackground(Color.BLACK);
		console.setForeground(Color.WHITE);
		// Font size scales 12 at a 768-pixel root height, e.g. a height of 1080 gives
		// round(16.875) = 17.
		int font12Size = (int) Math.round(mainSize.getHeight() * 12 / 768);
		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font12 = new Font(fontName,Font.PLAIN,font12Size);
		console.setFont(font12);
		console.setLineWrap(true);
		console.setEditable(false);
		console.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		scrollPane = new JScrollPane(console,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
		scrollBar.setUI(new SampleScrollBarUI(Color.decode("#FFFFFF"), Color.decode("#DBD9DB"), Color.decode("#FAFAFA"), mainSize));
		
		body.add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Title bar height is 20 pixels per 720 of primary screen height, e.g. round(20 / 720 * 1080)
	 * = 30; it is based on the screen, not on mainSize.
	 */
	public int getTitileBarHeight() {
		Dimension screenSize = SwingUtil.getScreenSize();//获取主屏的宽高
		int titileBarHeight = (int) Math.round(20 * 1.0 / 720 * screenSize.height); 
		
		return titileBarHeight;
	}
	
	/**
	 * Builds the line as "[yy/MM/dd HH:mm:ss] > " plus the info prefix and the message (nothing
	 * for null), ending in a newline. The timestamp is taken at call time, while the append
	 * happens later.
	 */
	public void printMsg(String logMessage){
		if (disponsed) {
			return;
		}
		
		final String prefix = "信息：";

		final String text;
		if (logMessage != null) {
			text = logMessage.toString();
		} else {
			text = null;
		}
		
		Date now = new Date();
		// A fresh formatter on each call means no SimpleDateFormat instance, which is not
		// thread-safe, is shared between callers.
		SimpleDateFormat dateFormat = new SimpleDateFormat("[yy/MM/dd HH:mm:ss]");
		final StringBuilder sbr = new StringBuilder(30 + prefix.length() + (text == null ? 0 : text.length()));
		sbr.append(dateFormat.format(now));
		sbr.append(' ').append('>').append(' ');
		sbr.append(prefix);
		if (text != null) {
			sbr.append(text);
		}
		
		sbr.append('\n');
		
		// Document trimming and appending are queued through SwingUtil.invokeLater rather than
		// done on the calling thread.
		SwingUtil.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (disponsed) {
						return;
					}
						
					Document doc = console.getDocument();
					int length = doc.getLength();
					int maxLength = maxlength;

					// Once the document exceeds the cap, the oldest half-cap is dropped: at
					// 10,485,761 characters the first 5,242,880 are removed, leaving 5,242,881
					// before the new line is added.
					if (length > maxLength) {
						doc.remove(0, maxLength/2);
					}
					
				} catch (Exception ex) {
					GuiLog.getLog().error(ex.getMessage());
				} finally {
					// Appending in finally means the line is still written if measuring or
					// trimming throws; that error is only logged.
					console.append(sbr.toString());
				}
			}
		});

	}

	/**
	 * Returns "(ip)" for a camera number known to the equipment manager with a non-empty IP. It
	 * returns an empty string for a null or empty number, an unknown camera or a missing IP, so
	 * the message simply starts without a label.
	 */
	private String getCameraName(String cameraNo) {
		if (cameraNo == null || cameraNo.length() == 0) {
			return "";
		}
		
		Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(cameraNo);
		if(eq != null){
			String ip = eq.getIp();
			if(ip != null && ip.length() > 0){
				return new StringBuilder("(").append(ip).append(")").toString();
			}
		}
		
		return "";
	}
	
    @Override
    public void onCheck(String cameraNo,boolean reCheck){
    	printMsg(new StringBuilder(getCameraName(cameraNo))
		    		.append(reCheck ? " 正在重新校验黑白名单是否已同步" : " 开始校验黑白名单是否需要同步").toString());
    }
    
    @Override
    public void onQueryAll(String cameraNo){
    	printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 正在加载相机所有黑白名单").toString());
    }
     
    @Override
    public void onQueryAllFinish(String cameraNo,int cameraWhiteCount,int cameraBlackCount,int chanalWhiteCount,int channelWhiteCout){
    	printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 当前相机白名单总数: ").append(cameraWhiteCount)
	    			.append(", 黑名单总数: ").append(cameraBlackCount)
	    			.append(", 该通道系统白名单总数: ").append(chanalWhiteCount)
	    			.append(" 黑名单总数: ").append(channelWhiteCout).toString());
    }
    
    @Override
	public void onCheckReusult(String cameraNo,int iWCount,int uWCount,int dWcount,int sWcount,int iBCount,int uBCount,int dBcount,int sBCount,boolean reCheck){
    	// Any non-zero insert, update or delete count produces a list of each positive count, e.g.
    	// iWCount 3 and dBcount 1 give only the white-insert and black-delete parts. The sWcount
    	// and sBCount totals are used only when nothing needs syncing.
    	if(iWCount != 0 || uWCount != 0 || dWcount != 0 || iBCount != 0 || uBCount != 0 || dBcount != 0 || dBcount != 0){
    		StringBuilder sbr = new StringBuilder(128);
    		if(iWCount > 0){
				sbr.append(new StringBuilder(" 需要新增白名单数：").append(iWCount).toString());
			}
			if(uWCount > 0){
				sbr.append(new StringBuilder(" 需要修改白名单数：").append(uWCount).toString());
			}
			if(dWcount > 0){
				sbr.append(new StringBuilder(" 需要删除白名单数：").append(dWcount).toString());
			}
			
			if(iBCount > 0){
				sbr.append(new StringBuilder(" 需要新增黑名单数：").append(iBCount).toString());
			}
			if(uBCount > 0){
				sbr.append(new StringBuilder(" 需要修改黑名单数：").append(uBCount).toString());
			}
			if(dBcount > 0){
				sbr.append(new StringBuilder(" 需要删除黑名单数：").append(dBcount).toString());
			}
			printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 发现需要同步黑白名单数据：").append(sbr).toString());
    	} else {
    		// With nothing to sync, a non-zero sWcount or sBCount is reported as already
    		// synchronised with those totals; both zero is reported as a camera holding no list
    		// entries at all.
    		if(sWcount != 0 || sBCount != 0){
    			printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 黑白名单已完全同步, 已同步白名单总数: ").append(sWcount)
						.append(", 黑名单数: ").append(sBCount).append("\n").toString());
			} else {
    			printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 相机中没有任何黑白名单，属于清空状态。\n").toString());
    		}
    	}
    }
    
    @Override
    public void onStartDownlod(String cameraNo){
    	printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 正在同步黑白名单...").toString());
    }
    
    @Override
    public void onFinishDownlod(String cameraNo,Collection<PlateEntry> whiteTotal,Collection<PlateEntry> blackTotal,Collection<PlateEntry> whiteSuccess,Collection<PlateEntry> whiteFaild,Collection<PlateEntry> blackSuccess,Collection<PlateEntry> blackFaild){
    	StringBuilder sbr = new StringBuilder(128);
    	// The white and black sections each appear only when that list had any success or failure.
    	// All four outcome collections must be non-null because size() is called on each.
    	if((whiteSuccess.size()+whiteFaild.size()) > 0){
    		sbr.append(" 本次白名单成功数: ").append(whiteSuccess.size());     
    		sbr.append(", 失败数: ").append(whiteFaild.size());
    	}
    	
    	if((blackSuccess.size()+blackFaild.size()) > 0){
    		sbr.append(" 本次黑名单成功数: ").append(blackSuccess.size());     
    		sbr.append(", 失败数: ").append(blackFaild.size());
    	}
    	
    	
		printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 同步完成,").append(sbr).toString());
		
		// Only the first failed entry of each list is shown, followed by " ..." when more than one
		// failed, which keeps the line short.
		if(!whiteFaild.isEmpty()){
			printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 存在同步失败的白名单: ")
		    		.append(ServiceUtil.getFirstElement(whiteFaild)).append(whiteFaild.size() > 1 ? " ..." : "").append("\n").toString());
		}
		
		if(!blackFaild.isEmpty()){
			printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 存在同步失败的黑名单: ")
		    		.append(ServiceUtil.getFirstElement(blackFaild)).append(blackFaild.size() > 1 ? " ..." : "").append("\n").toString());
		}
	}
    
    @Override
    public void onDownlodException(String cameraNo,Exception ex){
    	String reason;
    	// A null exception gives a message with no reason part.
    	if(ex != null){
    		reason = new StringBuilder("，原因:").append(ex.getMessage()).toString();
    	} else {
    		reason = "";
    	}
    	printMsg(new StringBuilder(getCameraName(cameraNo)).append(" 同步黑白名单失败 ").append(reason).append("\n").toString());
    }
    
    /**
     * Nothing is printed when a task starts; onEndTask marks its end.
     */
    @Override
	public void onStartTask(){
	
	}
	
    @Override
	public void onEndTask(){
		// The blank lines after the retry notice separate one task's output from the next in the
		// console.
		printMsg("稍后重新检测....\n\n");
	}
    
	@Override
	public void onMessage(String msg) {
		printMsg(msg);
	}
}
