/*
 * Shows pending pass-confirmation events in one non-modal dialog at a time, with a column of
 * selectable buttons on the left and a layered area on the right that holds one panel per event.
 * The events live in a static map keyed by event id. That map is shared by the static queries and
 * by the dialog and is guarded by `lock`. `addConfirmEvent` registers an event on the
 * event-dispatch thread and builds the dialog when none is open. `finishEvent` removes an event
 * and disposes the dialog once the map is empty. Enter, scanned codes and F1–F12 are forwarded to
 * the selected event's panel, and session close or update callbacks are mapped back to their
 * events.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.PathFinder;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
 * 放行对话框
 * 
 */
public class MainPassConfirmDialog extends JDialog implements ActionListener,PassKeyListener,ConfirmPassDialogCallback {
	/** serialVersionUID */
	private static final long serialVersionUID = -4308261183220972185L;
	/** 父窗体 */
	private CarparkMainFrame mainFrame;
	/**
	 * Uses XYLayout absolute positions to hold the button scroll pane and the layered body; it is
	 * built in init.
	 */
	private JPanel rootPanel;
	/** 右侧面板 */
	private JLayeredPane body;
	/** 右侧面板尺寸 */
	private Dimension bodySize;
	/** 右侧面板背景色 */
	private Color bodyBgColor = Color.decode("#00BCD4");
	/** 选项菜单栏背景色 */
	private Color selectButtonBgColor = Color.decode("#CCE5F9");
	/** 选项菜单栏字色体 */
	private Color selectButtonFontColor = Color.decode("#7A7A7A");
	/** 防止 {@link #dispose()} 被重复调用 */
	private volatile boolean disposed = false;
	
	/** 左边按钮菜单 */
	private JPanel buttonPanel;
	/** 按钮菜单滚动条面板  */
	private JScrollPane scrollPane;
	/** 菜单滚动条面板尺寸 */
	private Dimension scrollPaneSize;
	/**  当前选中的菜单Button */
	private volatile SelectButton selectedButton;
	
	/** 事件管理Map {@code Map<MainConfirmEvent.eventId,MainConfirmEvent>} */
	private static LinkedHashMap<String,MainConfirmEvent> eventMap = new LinkedHashMap<String,MainConfirmEvent>();
	/** 事件管理Map 和 按钮列表的同步锁 */
	private static final Object lock = new Object();
	/** 单例模式 */
	private static volatile MainPassConfirmDialog instance;
	
	/**
	 * 获取当前唯一实例
	 * @return {@link MainPassConfirmDialog}.
	 * 		可能为NULL
	 */
	public static MainPassConfirmDialog getMainPassConfirmDialog(){
		// Set only at the end of dialog creation in addConfirmEvent, and cleared by closeAllDialog
		// and by finishEvent when the last event ends.
		return instance;
	}
	
	/**
	 * 关闭所有通行对话框
	 *      @param closePassSession 是否强制关闭所有通行数据
	 */
	static void closeAllDialog(boolean closePassSession){
		// When closing sessions, every session still in OPEN_DIALOG ends up CAR_LEFT. Auto-read
		// sessions are saved through the save filter first, while manual ones, failed saves and a
		// missing filter get the GUI_CANCEL attribute instead.
		if(closePassSession){
			try{
				try{
					// The current map is detached and replaced by an empty one before the old
					// events are settled, so static queries and new registrations start from an
					// empty registry.
					LinkedHashMap<String,MainConfirmEvent> eventMap0 = eventMap;
					eventMap = new LinkedHashMap<String,MainConfirmEvent>();
					if(eventMap0 != null && !eventMap0.isEmpty()){
						// Looked up once for the whole loop; when it is null, auto-read sessions
						// are cancelled rather than saved.
						PassFilter saveFilter = ServiceUtil.getServiceContext().getPassFilterChain().getSavePassDataFilter();
						if(saveFilter == null){
							GuiLog.getLog().warn("SavePassDataFilter 丢失 ！！！");
						}
						for(MainConfirmEvent event:eventMap0.values()){
							// Each event is handled in its own try so that one failing session
							// does not stop the rest from being settled.
							try{
								if(event.getAttachment() != null && event.getAttachment() instanceof PassSession){
									PassSession passSession = (PassSession) event.getAttachment();
									if(passSession.getReadPassportNumberEvent() != null && !passSession.getReadPassportNumberEvent().isManualTrigger()){
										if(saveFilter != null){
											if(passSession.getSessionState() == SessionState.OPEN_DIALOG){
												try{
													// If doFilter throws, the catch still moves the
													// session to CAR_LEFT but flags it GUI_CANCEL, so no
													// session is left in OPEN_DIALOG.
													saveFilter.doFilter(passSession);
													passSession.setSessionState(SessionState.CAR_LEFT);
												}catch(Exception ex){
													GuiLog.getLog().warn("保存数据异常! ",ex);
													passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
													passSession.setSessionState(SessionState.CAR_LEFT);
												}
											}
										}else{
											if(passSession.getSessionState() == SessionState.OPEN_DIALOG){
												passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
												passSession.setSessionState(SessionState.CAR_LEFT);
											}
										}
									}else{//手动触发者，如果对话框被销毁，请求会丢失
										if(passSession.getSessionState() == SessionState.OPEN_DIALOG){
											passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
											passSession.setSessionState(SessionState.CAR_LEFT);
										}
									}
								}
							}catch(Exception e){
							}
						}
					}
				}finally{
					// This runs even if settling the sessions throws, so the window is disposed
					// and the singleton cleared whatever happened above.
					MainPassConfirmDialog dialog = instance;
					if(dialog != null && dialog.isVisible()){
						dialog.dispose();
					}
					instance = null;
				}
			}catch(Exception e){
				
			}
		}else{
			// Without closePassSession the events stay registered and only the window is dropped;
			// a later addConfirmEvent rebuilds a dialog that lists all of them.
			MainPassConfirmDialog dialog = instance;
			if(dialog != null && dialog.isVisible()){
				dialog.dispose();
			}
			instance = null;
		}
	}
	
	/** 左边按钮点击事件触发 */
	private MouseAdapter monseListener = new MouseAdapter(){
		@Override
		public void mouseClicked(MouseEvent e) {
			// A click on a left-hand button switches the selection and brings that button's panel
			// to the front.
			Object source = e.getSource();
			if(source != null && source instanceof SelectButton){
				setSelectButton0((SelectButton)source);
			}
		};
	};
	/** 获取CarPark 主窗体 */
	public CarparkMainFrame getCarparkMainFrame() {
		return mainFrame;
	}

	/**
	 * 用于确保背景面板置底
	 * 
	 */
	private volatile int seseindex = 0;

	/**
	 * 获取放行确认事件数量
	 * @return int.数量
	 */
	public static int getConfirmEventSize() {
		synchronized (lock) {
			// Counts every registered event, manual triggers and sessions in any state included.
			return eventMap.size();
		}
	}
	/**
	 * 获取所有会话
	 * <br/>过滤掉非OPEN_DIALOG状态和手动触发事件
	 * @return {@link List} PassSession
	 * 		不为NULL
	 */
	public static List<PassSession> getAllRegPassPassSession(){
		// A new list is filled under the lock, so callers can iterate it while events are added or
		// finished. It holds only auto-read sessions that are still in OPEN_DIALOG.
		List<PassSession> slist = new LinkedList<>();
		synchronized (lock) {
			for(MainConfirmEvent e:eventMap.values()){
				if(e.getAttachment() != null && e.getAttachment() instanceof PassSession){
					PassSession s = (PassSession) e.getAttachment();
					if(s.getSessionState() == SessionState.OPEN_DIALOG
							&& s.getReadPassportNumberEvent() != null
							&& !s.getReadPassportNumberEvent().isManualTrigger()){
						slist.add(s);
					}
				}
			}
			return slist;
		}
	}
	/**
	 * 注册放行确认事件
	 * @param event0 {@link MainConfirmEvent}
	 */
	public static void addConfirmEvent(final MainConfirmEvent event0,final CarparkMainFrame frame) {
		if(event0 == null){
			return;
		}
		// Registration and every dialog change run later on the event-dispatch thread under the
		// lock, so the caller returns before the event is actually registered.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				synchronized (lock) {
					MainConfirmEvent event = event0;
					// For a repeated id, the registered object is kept and only receives the new
					// showNow flag, so the existing button and panel stay bound to it.
					MainConfirmEvent old = eventMap.get(event0.getEventId());
					if(old == null){
						eventMap.put(event0.getEventId(),event0);
						if(instance != null){
							// A new event gets a button in the open dialog. Reselecting the
							// current button only brings its panel to the front again after the
							// relayout.
							instance.addSelectButton(event0);
							instance.setSelectButton0(instance.selectedButton);
						}
					}else if(event != old){
						old.setShowNow(event0.isShowNow());
						event = old;
					}
					if(instance!=null){
						// With a dialog already open, an event is brought forward only if it asks
						// to be shown now; otherwise it just waits in the list.
						if(event.isShowNow()){
							instance.setSelectButton(event);
						}
						return;
					}else{
						//创建对话框
						MainPassConfirmDialog dialog = new MainPassConfirmDialog(frame);
						Dimension size = frame.getConfirmDialogSize();
						dialog.setSize(size);
						dialog.setLocation(frame.getConfirmDialogLocation());
						dialog.init(size);
						dialog.intLeftButton();
						// Selects the element ServiceUtil.getFirstElement picks from the
						// insertion-ordered map, which need not be the event just added.
						dialog.setSelectButton(ServiceUtil.getFirstElement(eventMap.values()));
						dialog.setUndecorated(true);
						dialog.toFront();
						dialog.setVisible(true);
						dialog.requestFocus();
						// Makes this dialog the receiver of doClosePassDialog and doUpdateSession;
						// dispose unregisters it.
						ServiceUtil.getServiceContext().setConfirmPassDialogCallback(dialog);
						instance = dialog;
					}
				}
			}
		});
	}
	/**
	 * 获取渠道上正在使用的手动触发对话框
	 * @param channelNo 通道号
	 * @return {@link MainConfirmEvent} null
	 */
	public static MainConfirmEvent getManualConfirmEent(final String channelNo) {
		// Returns the first manual-trigger event whose session is on the given channel; a null or
		// empty channel number returns null without scanning.
		if(channelNo == null || channelNo.length() == 0){
			return null;
		}
		synchronized (lock) {
			for(MainConfirmEvent e:eventMap.values()){
				if(e.getAttachment() != null && e.getAttachment() instanceof PassSession){
					PassSession s = (PassSession) e.getAttachment();
					if(channelNo.equals(s.getPassChannel().getChannelNo())
							&& s.getReadPassportNumberEvent() != null
							&& s.getReadPassportNumberEvent().isManualTrigger()){
						return e;
					}
				}
			}
			return null;
		}
	}
	/**
	 * 根据会话获取放行确认事件
	 * @param passSession 会话
	 * @return {@link MainConfirmEvent} null
	 */
	public static MainConfirmEvent getConfirmEventByPassSession(final PassSession passSession){
		if(passSession == null){
			return null;
		}
		// An event matches either when its session equals the given one or when its id equals the
		// session id as text. For example, a session with id 42 matches an event with id "42".
		String psid = String.valueOf(passSession.getSessionId());
		synchronized (lock) {
			for(MainConfirmEvent e:eventMap.values()){
				if(e.getAttachment() != null && e.getAttachment() instanceof PassSession){
					PassSession s = (PassSession) e.getAttachment();
					if(s.equals(passSession) || psid.equals(e.getEventId())){
						return e;
					}
				}
			}
			return null;
		}
	}
	/**
	 * 获取指定事件的面板
	 * @param event {@link MainConfirmEvent}
	 * @return {@link MainPassConfirmPanel} NULL
	 * 		如果返回NULL, 则表示面板尚未被创建
	 */
	public MainPassConfirmPanel findMainPassConfirmPanel(MainConfirmEvent event){
		// Scans the buttons by event id. Panels are created only when a button is first selected,
		// so a registered event that was never shown also yields null.
		synchronized (lock) {
			int conut = buttonPanel.getComponentCount();
			SelectButton needSelectButton = null;
			for(int i=0;i<conut;i++){
				Component c = buttonPanel.getComponent(i);
				if(c != null && c instanceof SelectButton){
					SelectButton b = (SelectButton) c;
					if(b.event.getEventId().equals(event.getEventId())){
						needSelectButton = b;
						break;
					}
				}
			}
			if(needSelectButton != null){
				return needSelectButton.panel;
			}else{
				return null;
			}
		}
	}
	/**
	 *  关闭对话框
	 */
	public void dispose(){
		// Setting the flag first stops finishEvent from disposing again. The nested finally blocks
		// make sure the callback is cleared, the key listener removed and the window released even
		// if an earlier step throws.
		disposed = true;
		try{
			try{
				ServiceUtil.getServiceContext().setConfirmPassDialogCallback(null);
			}finally{
				GlobalAWTKeyEventListener.getInstance().removePassKeyListener(this);
			}
		}finally{
			super.dispose();
		}
	}
	/**
	 * 修改选中菜单名
	 * @param event
	 */
	public void setSelectMunuName(MainConfirmEvent event){
		// The label is changed only when its text differs from the event's title; null label text
		// is compared as an empty string. An unknown event id is ignored.
		int conut = buttonPanel.getComponentCount();
		SelectButton findButton = null;
		for(int i=0;i<conut;i++){
			Component c = buttonPanel.getComponent(i);
			if(c != null && c instanceof SelectButton){
				SelectButton b = (SelectButton) c;
				if(b.event.getEventId().equals(event.getEventId())){
					findButton = b;
					break;
				}
			}
		}
		if(findButton != null){
			String text = findButton.textLabel.getText();
			if(text == null){
				text = "";
			}
			if(!text.equals(event.getTitleName())){
				findButton.textLabel.setText(event.getTitleName());
			}
		}
	}
	/**
	 * 显示指定的事件的面板
	 * @param event {@link MainConfirmEvent}
	 */
	public void showMainConfirmEvent(final MainConfirmEvent event){
		if(event == null){
			return;
		}
		// Runs at once on the event-dispatch thread and is queued otherwise; a dialog that is not
		// visible ignores the request.
		if(SwingUtilities.isEventDispatchThread()){
			showMainConfirmEvent0(event);
		}else{
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					showMainConfirmEvent0(event);
				};
			});
		}
	}
	
	private void showMainConfirmEvent0(final MainConfirmEvent event){
		if(event == null){
			return;
		}
		if(isVisible()){
			setSelectButton(event);
		}
	}
	
	/**
	 * 是否是被选中的面板
	 * @param panel {@link MainPassConfirmPanel}
	 * @return boolean
	 */
	public boolean isSelectedPanel(MainPassConfirmPanel panel){
		// The volatile field is read once, so both checks see the same button. Panels are compared
		// by identity.
		SelectButton selectedButton0  = selectedButton;
		if(selectedButton0 != null
				&& selectedButton0.panel != null && selectedButton0.panel == panel){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 选中左边按钮，并在右边创建对应的面板
	 * @param needSelectButton
	 */
	private void setSelectButton0(SelectButton needSelectButton){
		if(needSelectButton == null){
			return;
		}
		SelectButton old = selectedButton;
		// Selecting the already selected event only raises its panel; that panel was created when
		// the event was first selected.
		if(old != null && old.event.getEventId().equals(needSelectButton.event.getEventId())){
			body.moveToFront(needSelectButton.panel.getLayerComponent());
			return;
		}
		// The previous button gets its unselected colours back and its panel is told it lost the
		// selection before the switch.
		if(old != null){
			old.setBackground(selectButtonBgColor);
			old.textLabel.setForeground(selectButtonFontColor);
			if(old.panel != null){
				old.panel.disSelected();
			}
		}
		needSelectButton.setBackground(bodyBgColor);
		needSelectButton.textLabel.setForeground(Color.WHITE);
		selectedButton = needSelectButton;
		// The panel class comes from the event and is created through its no-argument constructor.
		// A creation failure is logged and rethrown.
		if(needSelectButton.panel == null){
			try {
				needSelectButton.panel = (MainPassConfirmPanel) needSelectButton.event.getComClass().newInstance();
			} catch (Exception e) {
				GuiLog.getLog().warn("创建弹出框面板失败：",e);
				throw new RuntimeException(e.getMessage(),e);
			}
			// The position handed to body.add grows by 10 with each created panel, above the 1
			// left by the background panel added in init.
			seseindex += 10;
			try{
				// An init failure is only logged; the panel is still added and selected.
				needSelectButton.panel.init(bodySize, this, needSelectButton.event,bodyBgColor);
			}catch(Exception ex){
				GuiLog.getLog().warn("初始化弹出框窗体失败",ex);
			}
			needSelectButton.panel.getLayerComponent().setBounds(0, 0, bodySize.width, bodySize.height);
			body.add(needSelectButton.panel.getLayerComponent(),seseindex);
		}
		// The selected panel is notified and then moved in front of the other panels in the
		// layered body.
		needSelectButton.panel.doSelect();
		body.moveToFront(needSelectButton.panel.getLayerComponent());
	}
	
	/** 左边按钮找到要选中的按钮 */
	private void setSelectButton(MainConfirmEvent event){
		// Finds the button whose event id matches; an id without a button changes nothing.
		int conut = buttonPanel.getComponentCount();
		SelectButton needSelectButton = null;
		for(int i=0;i<conut;i++){
			Component c = buttonPanel.getComponent(i);
			if(c != null && c instanceof SelectButton){
				SelectButton b = (SelectButton) c;
				if(b.event.getEventId().equals(event.getEventId())){
					needSelectButton = b;
					break;
				}
			}
		}
		if(needSelectButton != null){
			setSelectButton0(needSelectButton);
		}
	}
	/**
	 * 创建左边按钮菜单
	 */
	private void intLeftButton(){
		/**
		 * 按钮尺寸
		 * 高度40, 以窗体高度768为基准缩放
		 */
		int buttonHeight = (int) Math.round(mainFrame.getRootSize().getHeight()*40/768);
		// The button height scales from 40 px at a 768 px root height. With a 598 px scroll pane
		// that is 14 rows: 3 events keep a 14-row grid the size of the pane, while 20 events need
		// a 20-row grid of (40+2)*20 = 840 px, so the scroll bar appears.
		int buttonCount = scrollPaneSize.height/buttonHeight;
		int count = eventMap.size();
		if(count <= buttonCount){
			// 修改ScrollPane的GridLayout 布局
			buttonPanel.setLayout(new GridLayout(buttonCount,1,0,2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,scrollPaneSize.height));
		}else{
			buttonPanel.setLayout(new GridLayout(count,1,0,2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,(buttonHeight+2)*count));
		}
		/**
		 * 填加按钮
		 */
		for(MainConfirmEvent event:eventMap.values()){
			SelectButton button = new SelectButton();
			button.event = event;
			button.textLabel.setText(event.getTitleName());
			button.textLabel.setForeground(selectButtonFontColor);
			// The font size scales the same way, from 24 at 768 px; a 1080 px root gives
			// round(33.75) = 34.
			int fontSize = (int) Math.round(mainFrame.getRootSize().getHeight()*24/768);
			button.textLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize));
			button.addMouseListener(monseListener);
			button.setBackground(selectButtonBgColor);
			buttonPanel.add(button);
		}
	}
	
	/**
	 * Called after the event is put into the map, so count already includes it. The grid only
	 * grows once the events outnumber the rows that fit, and updateUI relays out the column.
	 */
	private SelectButton addSelectButton(MainConfirmEvent event){
		/**
		 * 按钮尺寸
		 * 高度40, 以窗体高度768为基准缩放
		 */
		int buttonHeight = (int) Math.round(mainFrame.getRootSize().getHeight()*40/768);
		int buttonCount = scrollPaneSize.height/buttonHeight;
		int count = eventMap.size();
		if(count > buttonCount){
			buttonPanel.setLayout(new GridLayout(count,1,0,2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,(buttonHeight+2)*count));
		}
		/**
		 * 填加按钮
		 */
		SelectButton button = new SelectButton();
		button.event = event;
		button.textLabel.setText(event.getTitleName());
		button.textLabel.setForeground(selectButtonFontColor);
		int fontSize = (int) Math.round(mainFrame.getRootSize().getHeight()*24/768);
		button.textLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize));
		button.addMouseListener(monseListener);
		button.setBackground(selectButtonBgColor);
		buttonPanel.add(button);
		buttonPanel.updateUI();
		return button;
	}
	/**
	 * Recomputes the grid after a removal. The fixed full-height grid is reinstalled only when the
	 * preferred size differs from the pane, which avoids a needless relayout.
	 */
	private void refreshLeftButtons(){
		/**
		 * 按钮尺寸
		 * 高度40, 以窗体高度768为基准缩放
		 */
		int buttonHeight = (int) Math.round(mainFrame.getRootSize().getHeight()*40/768);
		int buttonCount = scrollPaneSize.height/buttonHeight;
		int count = eventMap.size();
		if(count <= buttonCount){
			//修改ScrollPane的GridLayout 布局
			Dimension sieze = buttonPanel.getPreferredSize();
			if(sieze == null || sieze.width!=scrollPaneSize.width || sieze.height!=scrollPaneSize.height){
				buttonPanel.setLayout(new GridLayout(buttonCount,1,0,2));
				buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,scrollPaneSize.height));
			}
		}else{
			buttonPanel.setLayout(new GridLayout(count,1,0,2));
			buttonPanel.setPreferredSize(new Dimension(scrollPaneSize.width,(buttonHeight+2)*count));
		}
		buttonPanel.updateUI();
	}
	
	/**
	 * Detaches the listener and the button, tells the panel it is being removed and drops it from
	 * the body. The selection is cleared if it pointed at this button, so the next selection does
	 * not deselect a panel that is gone.
	 */
	private void removeSelectButton(MainConfirmEvent event){
		SelectButton button = null;
		int conut = buttonPanel.getComponentCount();
		for(int i=0;i<conut;i++){
			Component c = buttonPanel.getComponent(i);
			if(c != null && c instanceof SelectButton){
				SelectButton b = (SelectButton) c;
				if(b.event.getEventId().equals(event.getEventId())){
					button = b;
					break;
				}
			}
		}
		if(button == null){
			return;
		}
		button.removeMouseListener(monseListener);
		buttonPanel.remove(button);
		if(button.panel != null){
			button.panel.onRemove();
			body.remove(button.panel.getLayerComponent());
		}
		if(selectedButton == button){
			selectedButton = null;
		}
	}
	/**
	 * 事件运行结束
	 */
	public void finishEvent(final MainConfirmEvent event){
		// Runs later on the event-dispatch thread under the lock. An id that is no longer
		// registered is ignored, so finishing the same event twice does nothing.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				synchronized (lock) {
					MainConfirmEvent event0 = eventMap.remove(event.getEventId());
					if(event0 != null){
						removeSelectButton(event);
						if(eventMap.isEmpty()){
							// 关闭对话框
							if(!disposed){
								// The singleton is cleared before dispose, so the next
								// addConfirmEvent, which runs under the same lock, builds a fresh
								// dialog.
								instance = null;
								dispose();
							}
						}else{
							refreshLeftButtons();
							// If the finished event was not the selected one, the selection is
							// kept and only its panel is raised; otherwise the selection falls
							// back to the first remaining event.
							if(selectedButton!=null && selectedButton.event != null){
								setSelectButton(selectedButton.event);
							}else{
								setSelectButton(ServiceUtil.getFirstElement(eventMap.values()));
							}
							scrollPane.getVerticalScrollBar().setValue(0);
						}
					}
				}
			}
		});
	}
	/*
	 * 父窗体.
	 */
	private MainPassConfirmDialog(CarparkMainFrame owner) {
		// Non-modal and owned by the main frame. The constructor is private, so addConfirmEvent is
		// where dialogs are made.
		super(owner,"放行确认窗体",false);
		mainFrame = owner;
	}
	/** 初始化面板 */
	protected void init(Dimension size){

		rootPanel = new JPanel();
		rootPanel.setBackground(Color.decode("#ECF0F5"));
		rootPanel.setBorder(BorderFactory.createLineBorder(Color.decode("#D4D4D4")));
		rootPanel.setLayout(new XYLayout());
		
		// Registered here and removed in dispose, so key events reach this dialog only while it
		// exists.
		GlobalAWTKeyEventListener.getInstance().addPassKeyListener(this);
		
		// The split line is the right edge of the main frame's centre-left panel, in dialog
		// coordinates minus 3. For example, a panel at x 0 with width 1000 and a dialog at x 0
		// give 997.
		int linex = mainFrame.getCenterLeftPanelXYConstraints().getX() + mainFrame.getCenterLeftPanelXYConstraints().getWidth();
		int lineWidth = 0;
		
		linex = linex - getX() -lineWidth - 3;
		/**
		 * 左边按钮菜单
		 */
		buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.decode("#ECF0F5"));

		scrollPane = new JScrollPane(buttonPanel
				,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
				,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Each wheel or arrow step scrolls 80 px, about two 40 px buttons.
		scrollPane.getVerticalScrollBar().setUnitIncrement(80);
		scrollPane.setBackground(buttonPanel.getBackground());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		int leftx = linex + lineWidth;
		int topx = 0;
		// With a width of 1280 and a split at 997, the button column is 1280 - 997 - 2 = 281 px
		// wide, starting at x 997.
		int widthx = size.width - linex - lineWidth -2;
		// 2 =  上下横线的宽度
		int heighty = size.height -2;		
		rootPanel.add(scrollPane, new XYConstraints(leftx, topx, widthx, heighty));
		scrollPaneSize = new Dimension(widthx, heighty);
		scrollPane.setPreferredSize(scrollPaneSize);
		getContentPane().add(rootPanel);
		/**
		 * 右侧面板.
		 */
		body  = new JLayeredPane();
		body.setBackground(bodyBgColor);
		int bodyX = 1;
		int bodyY = 1;
		int bodyHegiht = size.height - 3*bodyY;
		// The body starts at x 1 and ends 1 px before the split, so a split at 997 gives a width
		// of 995. Its height leaves 3 px of the dialog height free.
		int bodyWidth = linex - 2*bodyX;
		bodySize = new Dimension(bodyWidth, bodyHegiht);
		rootPanel.setPreferredSize(bodySize);
		rootPanel.add(body, new XYConstraints(bodyX,bodyY,bodyWidth,bodyHegiht));
		/**背景面板*/
		JPanel xPanel = new JPanel();
		// The plain background panel is added first, at position 0, and bumps seseindex so panels
		// created later are placed after it.
		xPanel.setBounds(0, 0, bodySize.width, bodySize.height);
		body.add(xPanel,seseindex++);
	}
	
	/**
	 * Acts as a clickable menu entry; it pairs an event with its lazily created panel and is
	 * matched by event id everywhere.
	 */
	private class SelectButton extends JPanel{
		private static final long serialVersionUID = 1L;
		/** {@link event} 要显示的名称*/
		private JLabel textLabel = new JLabel();
		/**  关联的事件 */
		private MainConfirmEvent event;
		/** 当前对话框面板*/
		private MainPassConfirmPanel panel;
		
		SelectButton(){
			setLayout(new BorderLayout());
			textLabel.setHorizontalAlignment(SwingConstants.CENTER);
			add(textLabel,BorderLayout.CENTER);
		}
	}
	/**
	 * 按下回车
	 */
	protected void onPressEnter0(){
		// Enter goes only to the selected event's panel, and only after that panel has been
		// created.
		SelectButton selectedButton0 = selectedButton;
		if(selectedButton0 != null && selectedButton0.panel!=null){
			selectedButton0.panel.onPressEnter();
		}
	}
	/** 实现ActionListener接口方法 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Only the "vk_enter" action command is acted on; other commands are ignored.
		if("vk_enter".equals(cmd)){
			onPressEnter0();
		}
	}
	/**
	 * 扫描条码
	 */
	@Override
	public void onScanCodeFound(String scanCode) {
		// Scanned codes are forwarded only to the selected panel; with no selection or no panel
		// yet they are dropped.
		SelectButton selectedButton0 = selectedButton;
		if(selectedButton0 != null && selectedButton0.panel!=null){
			selectedButton0.panel.onScanCodeFound(scanCode);
		}
	}	
	@Override
	public void onPressEnter() {
		onPressEnter0();
	}

	/**
	 * 关闭窗体
	 */
	@Override
	public void doClosePassDialog(final PassSession passSession) {
		// Queued through SwingUtil, then the session is mapped to its event and finished on the
		// current dialog. finishEvent queues its own work again.
		if(passSession == null){
			return;
		}
		SwingUtil.invokeLater(new Runnable(){
			public void run() {
				MainConfirmEvent event = getConfirmEventByPassSession(passSession);
				if(event == null){
					return;
				}
				MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
				if(dialog != null){
					dialog.finishEvent(event);
				}
			}
		});
	}

	@Override
	public void doUpdateSession(final PassSession passSession) {
		if(passSession == null){
			return;
		}
		// Only events whose panel already exists are refreshed. An event that was never selected
		// keeps its old title until its panel is created.
		SwingUtil.invokeLater(new Runnable(){
			public void run() {
				MainConfirmEvent event = getConfirmEventByPassSession(passSession);
				if(event == null){
					return;
				}
				MainPassConfirmPanel pannel = findMainPassConfirmPanel(event);
				if(pannel != null){
					String passPlate = passSession.getPassPlate();
					event.setTitleName(passPlate);
					setSelectMunuName(event);
					pannel.refreshPanel();
				}
			}
		});
	}
	// 功能键f1~f12, 按配置文件选择车型
	private Map<String,String> carTypeSelectHotKeyCofig;
	/**
	 * Read from the conf directory under PathFinder.findLocalDir().
	 */
	private static final String CARTYPEHOTKEY_CONFIG_FILE = "carTypeSelectHotKey.txt";
	@Override
	public void onKeyEvent(KeyEvent keyEvent) {
		// Only the release of F1 to F12 is handled, and only when the selected panel is an exit
		// panel. The lookup key is the key text, such as F3, and an unmapped key passes null to
		// doSelectCarType.
		if(keyEvent.getID() == KeyEvent.KEY_RELEASED 
				&& (keyEvent.getKeyCode() >= KeyEvent.VK_F1 && keyEvent.getKeyCode() <= KeyEvent.VK_F12)){
			SelectButton selectedButton0 = selectedButton;
			if(selectedButton0 != null &&
					selectedButton0.panel != null&&
					selectedButton0.panel instanceof PassExitConfirmPanel){
				String carTypeName = getHotKeyCarTypeName(KeyEvent.getKeyText(keyEvent.getKeyCode()));
				((PassExitConfirmPanel)selectedButton0.panel).doSelectCarType(carTypeName);
			}
		}
	}
	/**
	 * Returns null for empty key text, an empty or missing configuration, or a key with no
	 * non-empty value.
	 */
	private String getHotKeyCarTypeName(String keyText){
		if(keyText == null || keyText.length() == 0){
			return null;
		}
		Map<String,String> keyMap = getCarTypeHotKeyConfig();
		if(keyMap == null || keyMap.isEmpty()){
			// 未配置
			return null;
		}
		String carTypeName = keyMap.get(keyText);
		if(carTypeName == null || carTypeName.length() == 0){
			return null;
		}else{
			return carTypeName;
		}
	}
	/**
	 * Loaded once per dialog under a lock on the constant name. The file is read as GBK; blank
	 * lines and lines starting with # are skipped. Each remaining line is split at its first =, so
	 * "a=b=c" maps a to "b=c", and entries with an empty side are dropped. For a repeated key, the
	 * last line wins.
	 */
	private Map<String,String> getCarTypeHotKeyConfig(){
		if(carTypeSelectHotKeyCofig == null){
			synchronized(CARTYPEHOTKEY_CONFIG_FILE){
				if(carTypeSelectHotKeyCofig == null){
					Map<String,String> keyMap = new HashMap<>();
					try{
						File file = new File(PathFinder.findLocalDir(),"conf/"+CARTYPEHOTKEY_CONFIG_FILE);
						if(file.exists() && file.isFile()){
							FileInputStream  inputStream = new FileInputStream(file);
							try{
								BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "GBK"));
								String line;
								String commentPrefix = "#";
								char separator = '=';
								try{
									while ((line = reader.readLine()) != null) {
										line = line.trim();
										if(line.length() == 0){
											continue;
										}
										if (line.startsWith(commentPrefix)) {
											continue;
										}
										int ind = line.indexOf(separator);
										if (ind != -1) {
											String key = line.substring(0, ind).trim();
											String value = line.substring(ind + 1).trim();
											if(key.length()>0 && value.length()>0){
												keyMap.put(key,value);
											}
										}
									}
								}finally{
									reader.close();
								}
							}finally{
								inputStream.close();
							}
						}
					}catch(Exception ex){
						GuiLog.getLog().error("读取配置: "+CARTYPEHOTKEY_CONFIG_FILE+" 失败");
					}
					// A missing file caches an empty map, and a read error caches whatever was
					// parsed before it, so the file is not read again during this dialog's life.
					carTypeSelectHotKeyCofig = keyMap;
				}
			}
		}
		return carTypeSelectHotKeyCofig;
	}
}
