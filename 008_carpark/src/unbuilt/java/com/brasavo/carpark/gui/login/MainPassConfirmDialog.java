/*
 * Keeps one non-modal confirmation dialog on screen while pass-confirmation events are pending.
 * The dialog has a column of buttons, one per event, and a layered body that holds each event's
 * panel. Events come in through addConfirmEvent and leave through finishEvent; both run on the
 * Swing thread and guard the shared static eventMap and instance with lock. The dialog is created
 * when no instance exists and disposed when the map empties. Selecting a button builds the event's
 * panel from its class on first use and brings it to the front; Enter and scan codes go to the
 * selected panel. As the registered callback, it closes or retitles the event tied to a
 * PassSession, and closeAllDialog tears everything down.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.gui.GlobalAWTKeyEventListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.PassKeyListener;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 
 * 主界面对话框，用户确认是否允许进入
 *
 */
public class MainPassConfirmDialog extends JDialog implements ActionListener,PassKeyListener,ConfirmPassDialogCallback{

	private static final long serialVersionUID = -4308261183220972185L;
	
	private CarparkMainFrame mainFrame;
	private JPanel rootPanel;
	private JLayeredPane body;
	private Dimension bodySize;
	
	/**
	 * Used for the body, the selected button's background and each panel's init call, so the
	 * selected button matches the body.
	 */
	private Color bodyBgColor = Color.decode("#00BCD4");
	private Color selectButtonBgColor = Color.decode("#CCE5F9");
	private Color selectButtonFontColor = Color.decode("#7A7A7A");
	/**
	 * Set first thing in dispose; finishEvent checks it so that removing the last event does not
	 * dispose an already-disposed dialog again.
	 */
	private volatile boolean disposed = false;
	
	//左侧选择按钮
	private JPanel buttonPanel;
	private JScrollPane scrollPane;
	/**
	 * Fixed in init; the button-layout methods divide its height by the scaled button height to
	 * find how many rows fit without scrolling.
	 */
	private Dimension scrollPaneSize;
	
	//右侧弹出框，根据被选择的按钮来转换
	private volatile SelectButton selectedButton;
	
	//入口事件Map，触发入口事件的时候，会弹出相关的对话框，让用户来确认是否允许放行
	private static LinkedHashMap<String,MainConfirmEvent> eventMap = new LinkedHashMap<String, MainConfirmEvent>();
	
	/**
	 * Guards eventMap and instance across the static entry points and the Swing-thread runnables.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Non-null only while a dialog exists: assigned last in addConfirmEvent, and cleared in
	 * finishEvent and closeAllDialog.
	 */
	private static volatile MainPassConfirmDialog instance;
	
	public static MainPassConfirmDialog getMainPassConfirmDialog(){
		return instance;
	}
	
	/**
	 * With closePassSession false, it only disposes a visible dialog, clears instance and starts
	 * an empty map, leaving sessions untouched. With true, each pending PassSession still in
	 * OPEN_DIALOG is saved or cancelled first, then the same teardown follows.
	 */
	static void closeAllDialog(boolean closePassSession){
		if( closePassSession ){
			try{
				try{
					// The old map is detached first, so the sessions are walked from it while
					// eventMap is already empty for new arrivals.
					LinkedHashMap<String, MainConfirmEvent> eventMap0 = eventMap;
					eventMap = new LinkedHashMap<String, MainConfirmEvent>();
					if( eventMap0 == null || eventMap0.isEmpty() ){
						
					}else{
						PassFilter f = ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter();//数据保存过滤器
						if( f == null ){
							GuiLog.getLog().warn("SavePassDataFilter lost！！！");
						}
						for( MainConfirmEvent event : eventMap0.values() ) {
							try{
								if( event.getAttachment() != null && (event.getAttachment() instanceof PassSession)){
									PassSession passSession = (PassSession) event.getAttachment();
									// Only sessions opened by a non-manual read event are
									// candidates for saving; manual sessions, or those with no
									// read event, fall to the cancel branch.
									if( passSession.getReadPassportNumberEvent() != null && (! passSession.getReadPassportNumberEvent().isManualTrigger() )){
										if(f != null ){
											// In every branch, a session that has already left
											// OPEN_DIALOG is left as it is.
											if( passSession.getSessionState() != PassSession.SessionState.OPEN_DIALOG ){
												
											}else{
												try{
													// The save runs before the state change. If it
													// throws, the session still becomes CAR_LEFT but is
													// flagged GUI_CANCEL.
													f.doFilter(passSession);
													passSession.setSessionState(SessionState.CAR_LEFT);
												}catch(Exception ex){
													GuiLog.getLog().warn("Save data exception! ", ex);
													passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
													passSession.setSessionState(SessionState.CAR_LEFT);
												}
											}
										}else{
											if( passSession.getSessionState() != PassSession.SessionState.OPEN_DIALOG ){
												
											}else{
												passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
												passSession.setSessionState(SessionState.CAR_LEFT);
											}
										}
									}else{
										if( passSession.getSessionState() != PassSession.SessionState.OPEN_DIALOG ){
											
										}else{
											passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
											passSession.setSessionState(SessionState.CAR_LEFT);
										}
									}
								}
							}catch(Exception e){}
						}
					}
				}finally{
					// Runs even if session handling throws. Dispose happens only if the dialog is
					// visible, but instance is cleared regardless.
					MainPassConfirmDialog dialog = instance;
					if( dialog != null && dialog.isVisible() ){
						dialog.dispose();
					}
					instance = null;
				}
			}catch( Exception e ){}
		}else{
			MainPassConfirmDialog dialog = instance;
			if( dialog != null && dialog.isVisible() ){
				dialog.dispose();
			}
			instance = null;
			eventMap = new LinkedHashMap<String, MainConfirmEvent>();
		}
	}
	
	public CarparkMainFrame getCarparkMainFrame(){
		return mainFrame;
	}
	
	/**
	 * Shared by every button; a click on a SelectButton switches the body to that button's panel.
	 * removeSelectButton detaches it again.
	 */
	private MouseAdapter monseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			Object source = e.getSource();
			if( source != null && source instanceof SelectButton ){
				setSelectButton0((SelectButton)source);
			}
		}
	};
	
	//用于设置弹出界面的层数，每个界面保持一致，这样在需要的时候就可以通过 moveToFront 来直接切换了
	private volatile int seseindex = 0;
	
	public static int getConfirmEventSize(){
		synchronized (lock) {
			return eventMap.size();
		}
	}
	
	/**
	 * Returns a new list, so the caller can iterate it outside the lock. It holds the same
	 * sessions closeAllDialog would try to save: still OPEN_DIALOG and opened by a non-manual read
	 * event.
	 */
	public static List<PassSession> getAllRegPassPassSession(){
		List<PassSession> slist = new LinkedList<PassSession>();
		synchronized (lock) {
			for( MainConfirmEvent e : eventMap.values() ){
				if( e.getAttachment() != null && (e.getAttachment() instanceof PassSession)){
					PassSession s = (PassSession )e.getAttachment();
					if( s.getSessionState() != SessionState.OPEN_DIALOG ){
						continue;
					}
					if( s.getReadPassportNumberEvent() != null && (! s.getReadPassportNumberEvent().isManualTrigger() )){
						slist.add(s);
					}
				}
			}
			return slist;
		}
	}
	
	/**
	 * A null event is ignored. The rest runs later on the Swing thread, under lock, so callers on
	 * any thread return at once.
	 */
	public static void addConfirmEvent( final MainConfirmEvent event0, final CarparkMainFrame frame ){
		if( event0 == null ){
			return;
		}
		//只能通过swing 线程来构建界面，否则会出现异常
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					MainConfirmEvent event = event0;
					MainConfirmEvent old = eventMap.get(event0.getEventId());
					if( old == null ){
						eventMap.put(event0.getEventId(), event0);
						if( instance != null ){
							instance.addSelectButton(event0);
							// Reapplying the current button takes the same-id path in
							// setSelectButton0, which puts its panel back on top after the new
							// button is added.
							instance.setSelectButton0(instance.selectedButton);//刷新选择状态
						}
					}else{
						// The stored event and its button are kept; only showNow is copied from
						// the new object. An identical object with a known id passes through
						// unchanged.
						if(event != old ){//如果对象变化了就更新
							old.setShowNow( event0.isShowNow() );
							event = old;
						}
					}
					
					if( instance != null ){
						if( event.isShowNow() ){
							instance.setSelectButton(event);
						}
					}else{
						// No dialog yet: size and place it from the frame, then build it with one
						// button per entry in eventMap and select the first.
						MainPassConfirmDialog dialog = new MainPassConfirmDialog(frame);
						Dimension size = frame.getConfirmDialogSize();
						dialog.setSize(size);
						dialog.setLocation( frame.getConfirmDialogLocation() );
						// This must come before intLeftButton and setSelectButton, because it
						// creates buttonPanel, body, scrollPaneSize and bodySize, which they read.
						dialog.init(size);
						dialog.intLeftButton();
						dialog.setSelectButton(ServiceUtil.getFirstElement(eventMap.values()));
						dialog.setUndecorated(true);
						dialog.toFront();
						dialog.setVisible(true);
						dialog.requestFocus();
						// Registration routes doClosePassDialog and doUpdateSession to this
						// dialog; dispose sets the callback back to null.
						ServiceUtil.getServiceContext().setConfirmPassDialogCallback( dialog );
						instance = dialog;
					}
				}
			}
		});
	}
	/**
	 * Returns the first event, in insertion order, whose session is on the given channel and was
	 * triggered manually. A null or empty channel gives null.
	 */
	public static MainConfirmEvent getManualConfirmEent( String channelNo ){
		if( channelNo == null || channelNo.length() == 0 ){
			return null;
		}
		synchronized (lock) {
			for( MainConfirmEvent e : eventMap.values() ){
				if( e.getAttachment() != null && (e.getAttachment() instanceof PassSession)){
					PassSession s = (PassSession )e.getAttachment();
					if( channelNo.equals( s.getPassChannel().getChannelNo() ) && s.getReadPassportNumberEvent() != null &&
							s.getReadPassportNumberEvent().isManualTrigger()
							){
						return e;
					}
				}
			}
			return null;
		}
	}
	/**
	 * Matches on session equality, or on the event id equal to the session id as text; for
	 * example, session id 42 matches an event with id "42". Only events whose attachment is a
	 * PassSession are checked.
	 */
	public static MainConfirmEvent getConfirmEventByPassSession( PassSession passSession ){
		if( passSession == null ){
			return null;
		}
		String psid = String.valueOf( passSession.getSessionId() );
		synchronized (lock) {
			for( MainConfirmEvent e : eventMap.values() ){
				if( e.getAttachment() != null && (e.getAttachment() instanceof PassSession)){
					PassSession s = (PassSession )e.getAttachment();
					if( s.equals( passSession ) || psid.equals( e.getEventId() )
							){
						return e;
					}
				}
			}
			return null;
		}
	}
	
	
	/**
	 * 第一步找到 MainPassConfirmPanel ,然后调用其对应的回调函数来告诉其需要做什么
	 */
	public MainPassConfirmPanel findMainPassConfirmPanel( MainConfirmEvent event ){
		synchronized (lock) {
			int conut = buttonPanel.getComponentCount();
			SelectButton needSelectButton = null;
			for( int i = 0 ; i < conut ; i++ ){
				Component c = buttonPanel.getComponent(i);
				if( c != null && (c instanceof SelectButton)){
					SelectButton b = (SelectButton)c;
					if( b.event.getEventId().equals(event.getEventId()) ){
						needSelectButton = b;
						break;
					}
				}
			}
			if( needSelectButton != null ){
				return needSelectButton.panel;
			}
			return null;
		}
	}
	
	@Override
	public void dispose() {
		
		disposed = true;
		
		try{
			try{
				ServiceUtil.getServiceContext().setConfirmPassDialogCallback( null );
			}finally{
				GlobalAWTKeyEventListener.getInstance().removePassKeyListener(this);
			}
		}finally{
			super.dispose();
		}
	}
	
	/**
	 * The label is rewritten only when the title differs; a null label text compares as "".
	 */
	public void setSelectMunuName( MainConfirmEvent event ){
		int conut = buttonPanel.getComponentCount();
		SelectButton findButton = null;
		for( int i = 0 ; i < conut ; i++ ){
			Component c = buttonPanel.getComponent(i);
			if( c != null && (c instanceof SelectButton)){
				SelectButton b = (SelectButton)c;
				if( b.event.getEventId().equals(event.getEventId()) ){
					findButton = b;
					break;
				}
			}
		}
		if( findButton != null ){
			String text = findButton.textLabel.getText();
			if( text == null ){
				text = "";
			}
			if( text.equals( event.getTitleName() ) ){
				
			}else{
				findButton.textLabel.setText(event.getTitleName());
			}
		}
	}
	/**
	 * 判断一个界面是不是当前界面
	 * @param panel
	 * @return
	 */
	public boolean isSelectedPanel(MainPassConfirmPanel panel ){
		SelectButton selectedButton0 = selectedButton;
		if( selectedButton0 != null && selectedButton0.panel != null  ){
			if( selectedButton0.panel != null && (selectedButton0.panel == panel) ){
				return true;
			}
		}
		return false;
	}
	
	//设置右侧界面
	private void setSelectButton0( SelectButton needSelectButton ){
		if( needSelectButton == null ){
			return;
		}
		SelectButton old = selectedButton;
		// Same event already selected: only bring its panel forward, without calling disSelected
		// or doSelect.
		if( old != null && (old.event.getEventId().equals(needSelectButton.event.getEventId())) ){
			body.moveToFront(needSelectButton.panel.getLayerComponent());
			return;
		}
		if( old != null ){
			old.setBackground( selectButtonBgColor );
			old.textLabel.setForeground(selectButtonFontColor);
			if( old.panel != null ){
				old.panel.disSelected();
			}
		}
		needSelectButton.setBackground( bodyBgColor );
		needSelectButton.textLabel.setForeground(Color.WHITE);
		selectedButton = needSelectButton;
		
		//创建右侧界面
		if( needSelectButton.panel == null ){
			try{
				// getComClass needs an accessible no-arg constructor and must implement
				// MainPassConfirmPanel; otherwise the failure is logged and rethrown as
				// RuntimeException.
				needSelectButton.panel = (MainPassConfirmPanel) needSelectButton.event.getComClass().newInstance();
			}catch(Exception e ){
				GuiLog.getLog().warn("Failed to create pop up panel!",e);
				throw new RuntimeException(e.getMessage(),e );
			}
			seseindex += 10;
			try{
				// A failed init is only logged; the panel is still sized and added to the body.
				needSelectButton.panel.init(bodySize, this, needSelectButton.event,bodyBgColor);
			}catch( Exception ex ){
				GuiLog.getLog().warn("Failed to initialize pop-up form", ex );
			}
			// Each panel covers the whole body, so moveToFront alone decides which one is visible.
			needSelectButton.panel.getLayerComponent().setBounds(0, 0, bodySize.width, bodySize.height);
			body.add(needSelectButton.panel.getLayerComponent(), seseindex );
		}
		needSelectButton.panel.doSelect();
		body.moveToFront(needSelectButton.panel.getLayerComponent());
	}
	/**
	 * 设置当前显示界面
	 * @param event
	 */
	private void setSelectButton( MainConfirmEvent event ){
		int conut = buttonPanel.getComponentCount();
		SelectButton needSelectButton = null;
		for( int i = 0 ; i < conut ; i++ ){
			Component c = buttonPanel.getComponent(i);
			if( c != null && (c instanceof SelectButton)){
				SelectButton b = (SelectButton)c;
				if( b.event.getEventId().equals(event.getEventId()) ){
					needSelectButton = b;
					break;
				}
			}
		}
		if( needSelectButton != null ){
			setSelectButton0(needSelectButton);
		}
	}
	
	/**
	 * Button height is round(rootHeight*40/768): a root height of 1080 gives 56.25, so 56. With a
	 * 700-pixel pane, 700/56 gives 12 rows. With 12 events or fewer, the grid keeps 12 fixed rows
	 * that fill the pane; with more, it gets one row per event and a height of (56+2)*count, so
	 * the pane scrolls.
	 */
	private void intLeftButton(){
		int buttonHeight = (int)Math.round(mainFrame.getRootSize().getHeight()*40/768);
		int buttonCount = scrollPaneSize.height / buttonHeight;
		int count = eventMap.size();
		if( count <= buttonCount ){
			buttonPanel.setLayout(new GridLayout(buttonCount, 1, 0, 2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,scrollPaneSize.height));
		}else{
			buttonPanel.setLayout(new GridLayout(count, 1, 0, 2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,(buttonHeight+2)*(count)));
		}
		
		for( MainConfirmEvent event : eventMap.values() ){
			SelectButton button = new SelectButton();
			button.event = event;
			button.textLabel.setText(event.getTitleName());
			button.textLabel.setForeground(selectButtonFontColor);
			// round(rootHeight*24/768), so a root height of 1080 gives 33.75, which rounds to 34.
			int fontSize = (int)Math.round(mainFrame.getRootSize().getHeight()*24/768);
			button.textLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize ));
			button.addMouseListener(monseListener);
			button.setBackground(selectButtonBgColor);
			buttonPanel.add(button);
		}
	}
	/**
	 * 添加按钮
	 * @param event
	 */
	private SelectButton addSelectButton(MainConfirmEvent event){
		
		int buttonHeight = (int)Math.round(mainFrame.getRootSize().getHeight()*40/768);
		int buttonCount = scrollPaneSize.height / buttonHeight;
		int count = eventMap.size();
		if( count > buttonCount ){
			buttonPanel.setLayout(new GridLayout(count, 1, 0, 2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,(buttonHeight+2)*(count)));
		}
		
		SelectButton button = new SelectButton();
		button.event = event;
		button.textLabel.setText(event.getTitleName());
		button.textLabel.setForeground(selectButtonFontColor);
		int fontSize = (int)Math.round(mainFrame.getRootSize().getHeight()*24/768);
		button.textLabel.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize ));
		button.addMouseListener(monseListener);
		button.setBackground(selectButtonBgColor);
		buttonPanel.add(button);
		buttonPanel.updateUI();
		return button;
	}
	
	/**
	 * 重新刷新左侧按钮状态
	 */
	private void refreshLeftButtons(){
		int buttonHeight = (int)Math.round(mainFrame.getRootSize().getHeight()*40/768);
		int buttonCount = scrollPaneSize.height / buttonHeight;
		int count = eventMap.size();
		if( count <= buttonCount ){
			Dimension sieze = buttonPanel.getPreferredSize();
			if( sieze == null || (sieze.width != scrollPaneSize.width || sieze.height != scrollPaneSize.height) ){
				buttonPanel.setLayout(new GridLayout(buttonCount, 1, 0, 2));
				buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,scrollPaneSize.height));
			}
		}else{
			buttonPanel.setLayout(new GridLayout(count, 1, 0, 2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,(buttonHeight+2)*(count)));
		}
		buttonPanel.updateUI();
	}
	
	/**
	 * Detaches the listener, button and panel and calls onRemove. If this button was selected,
	 * clearing selectedButton makes finishEvent fall back to the first remaining event.
	 */
	private void removeSelectButton(MainConfirmEvent event) {
		SelectButton button = null;
		int conut = buttonPanel.getComponentCount();
		for (int i = 0; i < conut; i++) {
			Component c = buttonPanel.getComponent(i);
			if (c != null && (c instanceof SelectButton)) {
				SelectButton b = (SelectButton) c;
				if (b.event.getEventId().equals(event.getEventId())) {
					button = b;
					break;
				}
			}
		}
		if (button == null) {
			return;
		}
		
		button.removeMouseListener(monseListener);
		buttonPanel.remove(button);
		if( button.panel != null ){
			button.panel.onRemove();
			body.remove(button.panel.getLayerComponent());
		}
		if (selectedButton == button) {
			selectedButton = null;
		}
	}
	
	/**
	 * Runs later on the Swing thread under lock. An id no longer in the map, such as one finished
	 * twice, is ignored. Removing the last event disposes the dialog; otherwise the buttons are
	 * relaid, a selection is restored and the list scrolls to the top.
	 */
	public void finishEvent( final MainConfirmEvent event ){
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					MainConfirmEvent event0 = eventMap.remove(event.getEventId());
					if( event0 != null ){
						MainPassConfirmDialog.this.removeSelectButton(event);
						if( eventMap.isEmpty() ){
							if( ! MainPassConfirmDialog.this.disposed ){
								instance = null;
								MainPassConfirmDialog.this.dispose();
							}
						}else{
							MainPassConfirmDialog.this.refreshLeftButtons();
							if( selectedButton != null && selectedButton.event != null ){
								// The selected button survived, so this resolves to that same
								// button and only brings its panel forward.
								MainPassConfirmDialog.this.setSelectButton(selectedButton.event);
							}else{
								MainPassConfirmDialog.this.setSelectButton(ServiceUtil.getFirstElement(eventMap.values()));
							}
							MainPassConfirmDialog.this.scrollPane.getVerticalScrollBar().setValue(0);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Private and non-modal; created only by addConfirmEvent, which then calls init.
	 */
	private MainPassConfirmDialog(CarparkMainFrame owner) {
		super(owner,"Confirm Dialog",false);
		mainFrame = owner;
	}
	
	/**
	 * Places the body on the left and the button scroll pane to its right of a split x. Example: a
	 * centre-left panel at x 0 with width 1000 and a dialog at x 100 give 1000-100-3=897. The body
	 * is then 895 wide and 3 pixels shorter than the dialog, and the pane starts at 897. The key
	 * listener added here is removed in dispose.
	 */
	protected void init( Dimension size ){
		rootPanel = new JPanel();
		rootPanel.setBackground(Color.decode("#ECF0F5"));
		rootPanel.setBorder(BorderFactory.createLineBorder(Color.decode("#D4D4D4")));
		rootPanel.setLayout(new XYLayout());
		//监听键盘
		GlobalAWTKeyEventListener.getInstance().addPassKeyListener(this);
		int linex = mainFrame.getCenterLeftPanelXYConstraints().getX() + mainFrame.getCenterLeftPanelXYConstraints().getWidth();
		//一条线的宽度
		int lineWidth = 0;
		linex = (linex - (this.getX())) - lineWidth - 3;
		
		buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.decode("#ECF0F5"));
		scrollPane = new JScrollPane( buttonPanel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED ,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		scrollPane.getVerticalScrollBar().setUnitIncrement(80);
		scrollPane.setBackground(buttonPanel.getBackground());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		int leftx = (linex) + lineWidth;
		int topx = 0;
		int widthx = size.width - (linex) - lineWidth - 2;
		int heighty = size.height - 2;
		rootPanel.add(scrollPane, new XYConstraints(leftx,topx,widthx,heighty));
		scrollPaneSize = new Dimension( widthx, heighty );
		scrollPane.setPreferredSize(scrollPaneSize);
		
		getContentPane().add(rootPanel);
		
		body = new JLayeredPane();
		body.setBackground(bodyBgColor);
		int bodyX = 1;
		int bodyY = 1;
		int bodyHegiht = size.height - 3 * bodyY;
		int  bodyWidth= linex - 2*bodyX;
		bodySize = new Dimension(bodyWidth, bodyHegiht);
		rootPanel.setPreferredSize(bodySize);
		rootPanel.add(body, new XYConstraints( bodyX, bodyY, bodyWidth, bodyHegiht ));
		// A blank panel the size of the body is added at position 0 before any event panel.
		JPanel eee = new JPanel();
		eee.setBounds(0, 0, bodySize.width, bodySize.height);
		body.add(eee,seseindex++);
		
	}
		
	/**
	 * 按钮
	 *
	 */
	private class SelectButton extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		private JLabel textLabel = new JLabel();
		private MainConfirmEvent event;//按钮对应的入口事件
		private MainPassConfirmPanel panel;//按钮对应的右侧界面，用来响应用户的操作
		
		SelectButton(){
			setLayout(new BorderLayout());
			textLabel.setHorizontalAlignment(SwingConstants.CENTER);
			add( textLabel, BorderLayout.CENTER );
		}
	}

	/**
	 * Forwards Enter only to a selected panel that has been built; otherwise the key is dropped.
	 */
	protected void onPressEnter0(){
		SelectButton selectedButton0 = selectedButton;
		if( selectedButton0 != null && selectedButton0.panel != null ){
			selectedButton0.panel.onPressEnter();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if( "vk_enter".equals(cmd)){
			onPressEnter0();
		}else{
			
		}
	}
	
	@Override
	public void onScanCodeFound(String scanCode) {
		SelectButton selectedButton0 = selectedButton;
		if( selectedButton0 != null && selectedButton0.panel != null ){
			selectedButton0.panel.onScanCodeFound(scanCode);
		}
	}

	@Override
	public void onPressEnter() {
		onPressEnter0();
	}

	@Override
	public void doClosePassDialog(final PassSession passSession) {
		if( passSession == null ){
			return;
		}
		//只能通过swing 线程来构建界面，否则会出现异常
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainConfirmEvent event = getConfirmEventByPassSession( passSession );
				if( event == null ){
					return;
				}
				MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
				if( dialog != null ){
					dialog.finishEvent(event);
				}
			}
		});
	}
	@Override
	public void doUpdateSession(final PassSession passSession) {
		if( passSession == null ){
			return;
		}
		//只能通过swing 线程来构建界面，否则会出现异常
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainConfirmEvent event = getConfirmEventByPassSession( passSession );
				if( event == null ){
					return;
				}
				MainPassConfirmPanel pannel = findMainPassConfirmPanel(event);
				if( pannel != null ){
					String s = passSession.getPassPlate();
					event.setTitleName(s);
					MainPassConfirmDialog.this.setSelectMunuName(event);
					pannel.refreshPanel();
				}
			}
		});
		
	}
}
