/*
 * Builds the main camera monitoring screen and keeps it current. The top area holds a grid of
 * video canvases, one per camera. Below a divider sit a pass-record panel and a presence-record
 * panel side by side. init lays everything out once. doSelect fills the grid and starts playback,
 * and disSelected stops whatever this grid is playing. Carpark events feed the two record panels.
 * On a host-use-3 host, a settings menu switches between showing local cameras and all parking-lot
 * cameras; the choice is stored under key "a" in a local runtime file and can trigger loading or
 * unregistering the server's camera list.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.EquipmentLoader;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.event.app.RefreshPresenceRecordEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.gui.util.CarparkGuiUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Acts as one layer of the main frame, as a carpark event listener and as the action listener for
 * its own settings button and menu items. Widget state is touched from the event thread,
 * worker-pool tasks and event callbacks, so the flags read across threads are volatile.
 */
public class MainCameraMontitorPanel extends JPanel implements CarparkMainLayerPanel,CarparkEventListener,ActionListener{

	private static final long serialVersionUID = -4815968701310553901L;
	
	private JPanel bodyPanel;
	private Dimension bodySize;
	
	private CarparkMainFrame mainFrame;
	
	private MainPassRecordPanel passRecordPanel;
	private MainPresenceRecordPanel presenceRecordPanel;
	
	/**
	 * Set the first time doSelect reaches checkIsInitData, so the one-off query for the latest
	 * pass record runs at most once per panel.
	 */
	private volatile boolean initedPassRecordPanelData = false;
	
	private JPanel cameraPanel;
	private Dimension  cameraPanelSize;
	
	private JButton settingButton;
	private ImageIcon buttonicon;
	
	private static final String cameracofnigFileName = "displayCamera.conf";
	/**
	 * Holds the "a" setting as Constants.YES_STR or NO_STR. It is only loaded on host-use-3 hosts;
	 * otherwise it stays null, and each reader checks for null first.
	 */
	private Properties  displayCameraConfig;
	/**
	 * True while this panel has asked EquipmentLoader to load the server's full camera list.
	 * onMainWindowDispose and the local-cameras menu choice rely on it to unregister that list
	 * exactly once.
	 */
	private boolean loadedAllCameras = false;
	
	/**
	 * Copy-on-write because the list is iterated inside invokeLater tasks while initVideoPanel and
	 * resetCameraPanel rebuild it. Its size always equals rows × columns from getRowCloCount.
	 */
	private List<VideoCanvas> videoList = new CopyOnWriteArrayList<VideoCanvas>();
	
	private static Color videoBgColor = Color.decode("#5D5D5D");
	
	/**
	 * Gates actionPerformed and the deferred grid rebuild after all cameras load, so menu actions
	 * do nothing while another layer is shown.
	 */
	private volatile boolean selected = false;
	
	/**
	 * Created only when isClientServer is true. Any code that opens or updates it depends on that
	 * mode.
	 */
	private JPopupMenu selectCameraTypeMenu;
	
	public MainPresenceRecordPanel getPresenceRecordPanel() {
		return presenceRecordPanel;
	}
	
	public MainPassRecordPanel getMainPassRecordPanel() {
		return passRecordPanel;
	}
	
	private volatile boolean inited = false;
	/**
	 * Runs only once; repeat calls return at once. Sizes are scaled from design proportions: a
	 * 1024-wide root, a 609-high body and a 768-high root. For example, a 609-high body puts the
	 * divider at y=347, and a 1024-wide root gives a 10 px side margin.
	 */
	@Override
	public void init(Dimension size,CarparkMainFrame frame) {
		if(inited)
			return;
		inited = true;
		this.mainFrame = frame;
		this.setLayout(new XYLayout());
		
		// A 1 px inset on every side leaves room for the rounded body panel's edge.
		int x = 1;
		int y = 1;
		int width = size.width - x*2;
		int height = size.height - y*2;
		this.bodyPanel = frame.createRoundPanel();
		bodyPanel.setLayout(new XYLayout());
		bodyPanel.setBackground(Color.WHITE);
		this.add(bodyPanel, new XYConstraints(x, y, width, height));
		bodySize = new Dimension(width,height);
		
		int marginLeft = (int)Math.round((frame.getRootSize().getWidth() * 10) /1024d);
		
		int lineY = (int) Math.round((bodySize.getHeight() * 347) / 609d);
		int lineX = marginLeft;
		int lineWidth = bodySize.width - 2 * marginLeft;
		// At small heights the scaled thickness rounds to 0, so it is clamped to 1 px to keep the
		// divider visible.
		int lineHeight = (int) Math.round((bodySize.getHeight() * 1) / 609d);
		if(lineHeight <= 0){
			lineHeight = 1;
		}
		JPanel linePanel = new JPanel();
		linePanel.setBackground(Color.decode("#DBDBDB"));
		bodyPanel.add(linePanel, new XYConstraints(lineX, lineY, lineWidth, lineHeight));
	
		
		
		// The vertical divider is centred and spans the area under the horizontal line, minus top
		// and bottom margins. Its width equals the horizontal line's thickness.
		int dHeight = size.height - lineY - lineHeight;
		int rplamarginTop = (int) Math.round((bodySize.getHeight() * 8) / 609d);
		int xlineWidth = lineHeight;
		int xlineX = (bodySize.width - xlineWidth) /2;
		int xlineHeight = dHeight-2*rplamarginTop;
		int xlineY = lineY + lineHeight + rplamarginTop;
		JPanel linePanel0 = new JPanel();
		linePanel0.setBackground(linePanel.getBackground());
		bodyPanel.add(linePanel0, new XYConstraints(xlineX, xlineY, xlineWidth, xlineHeight));
		
		// Each half-panel is the width left of the vertical divider minus two margins. For
		// example, a body 1000 wide with 10 px margins gives xlineX=(1000-1)/2=499, so each half
		// is 479 wide. The right half starts at 499+1+10=510.
		int bottomLeftWidth = xlineX - lineX*2;
		int bootemLeftHegiht = xlineHeight;
		Dimension bottomPanelHalfSize = new Dimension(bottomLeftWidth, bootemLeftHegiht);
		passRecordPanel =new MainPassRecordPanel();
		passRecordPanel.setBackground(bodyPanel.getBackground());
		int leftPx = lineX;
		int leftPy = xlineY;
		bodyPanel.add(passRecordPanel,new XYConstraints(leftPx,leftPy,bottomLeftWidth, bootemLeftHegiht));
		// init must run after the panel is added, because it takes the same half size. Both record
		// panels start deselected until doSelect.
		passRecordPanel.init(bottomPanelHalfSize,frame);
		passRecordPanel.onDisSelect();
		
		presenceRecordPanel = new MainPresenceRecordPanel();
		presenceRecordPanel.setBackground(bodyPanel.getBackground());
		int rightPx = (xlineX+xlineWidth) + lineX;
		bodyPanel.add(presenceRecordPanel,new XYConstraints(rightPx,leftPy,bottomLeftWidth, bootemLeftHegiht));
		presenceRecordPanel.init(bottomPanelHalfSize,frame);
		presenceRecordPanel.onDisSelect();
		// The presence list is loaded right away. The pass-record panel is filled later, by
		// checkIsInitData or by events.
		presenceRecordPanel.reload();
		
		boolean clientServer = isClientServer();
		int cameraPanelLeft = marginLeft;
		int cameraPanelRight = marginLeft;
		int cameraPanelTop = rplamarginTop;
		// In host-use-3 mode the camera grid's top margin is widened to the side margin. That top
		// margin also caps the settings icon height below.
		if(clientServer){
			cameraPanelTop = cameraPanelRight;
		}
		int cameraPanelBottom = rplamarginTop;
		int cameraPanelX = marginLeft;
		int cameraPanelY = cameraPanelTop;
		int cameraPanelW = width - cameraPanelLeft - cameraPanelRight;
		int cameraPanelH = lineY - cameraPanelTop - cameraPanelBottom;
		cameraPanel = new JPanel();
		bodyPanel.add(cameraPanel,new XYConstraints(cameraPanelX, cameraPanelY, cameraPanelW, cameraPanelH));
		cameraPanel.setBackground(bodyPanel.getBackground());
		
		cameraPanelSize = new Dimension(cameraPanelW, cameraPanelH);
		
		if(clientServer){
			//客户端兼服务器，添加摄像头显示范围设置按钮
			int picY = 3;
			// The icon must fit inside the top margin. Its height scales as 16/768 of the root
			// height, clamped to cameraPanelTop - 4.
			int maxPicHeight = cameraPanelTop - picY - 1;
			int picHeight = (int) Math.round((frame.getRootSize().getHeight() * 16) / 768d);
			if(picHeight > maxPicHeight){
				picHeight = maxPicHeight;
			}
			int picWidth = picHeight;
			// The button is placed near the top-right corner. The same offset xw serves as its
			// distance from the right edge and from the top.
			int xw = 3 +  (int) Math.round((frame.getRootSize().getHeight() * 1) / 768d);
			int picX = width - xw - picWidth;
			buttonicon = new ImageIcon(SwingUtil.resizeImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("settings"), picWidth, picHeight));
			settingButton = SwingUtil.createImageButton(buttonicon,null);
			settingButton.setRolloverEnabled(false);
			settingButton.setActionCommand("settingCameraTypeButton");
			bodyPanel.add(settingButton, new XYConstraints(picX,xw, picWidth, picHeight));
			settingButton.addActionListener(this);
			// Reads the persisted display-choice properties. They are written back only when the
			// user picks a menu item.
			displayCameraConfig = ServiceUtil.getServiceContext().readLocalRuntimeData("gui", cameracofnigFileName, cameracofnigFileName);
			settingButton.setToolTipText(L.get("labelSetting"));
			
			selectCameraTypeMenu = new JPopupMenu();
			selectCameraTypeMenu.setBorder(BorderFactory.createLineBorder(new Color(209, 217, 222)));
			
			int itemFontSize = (int) Math.round((mainFrame.getRootSize().getHeight() * 13) / 768d);
			Font itemFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, itemFontSize);
			char checkMark = 8730;
			// A missing or unrecognised "a" value is replaced with NO_STR in memory, so the rest
			// of the code only ever sees YES_STR or NO_STR.
			String cameraTypeValue = displayCameraConfig.getProperty("a");
			if(cameraTypeValue == null  || (!Constants.YES_STR.equals(cameraTypeValue) && !Constants.NO_STR.equals(cameraTypeValue))){
				cameraTypeValue = Constants.NO_STR;
				displayCameraConfig.setProperty("a",cameraTypeValue);
			}
			
			String localCamerasText = L.get("displayLocalManagedCameras");
			String allCamerasText = L.get("displayPakringlotAllCameras");
			
			String selectValue;
			if(Constants.YES_STR.equals(cameraTypeValue)){
				selectValue = checkMark+" "+allCamerasText;
			}else{
				selectValue = checkMark+" "+localCamerasText;
			}
			
			// Both items get the width of the currently checked label plus two font-heights of
			// padding, so the two rows line up.
			int itemWidth = SwingUtil.getStringFontSize(selectValue, itemFont).width + itemFontSize*2;
			int itemHeight = (int) Math.round((frame.getRootSize().getHeight() * 25) / 768d);
			
			JMenuItem item1 = new JMenuItem();
			// The item for the active choice starts with checkMark and a space; the other starts
			// with the blank prefix. actionPerformed swaps these prefixes with String.replace, so
			// the two must stay in step.
			if(!Constants.YES_STR.equals(cameraTypeValue)){
				item1.setText(checkMark+" "+localCamerasText);
			}else{
				item1.setText("　"+localCamerasText);
			}
			item1.setActionCommand("localMangerCameras");
			item1.addActionListener(this);
			item1.setFont(itemFont);
			item1.setPreferredSize(new Dimension(itemWidth,itemHeight));
			selectCameraTypeMenu.add(item1);
			
			selectCameraTypeMenu.addSeparator();
			
			item1 = new JMenuItem();
			if( Constants.YES_STR.equals(cameraTypeValue)){
				item1.setText(checkMark+" "+allCamerasText);
			}else{
				item1.setText("　"+allCamerasText);
			}
			item1.setActionCommand("parkAllCameras");
			item1.addActionListener(this);
			item1.setFont(itemFont);
			item1.setPreferredSize(new Dimension(itemWidth,itemHeight));
			selectCameraTypeMenu.add(item1);
		}
		// A host-use-2 host always loads every camera. A host-use-3 host does so only when "a" is
		// YES_STR. Any other host shows only what the equipment manager already holds.
		boolean needLoadAllCamera = false;
		if(isOnlyServer()){
			needLoadAllCamera = true;
		}else if(clientServer && displayCameraConfig != null && Constants.YES_STR.equals(displayCameraConfig.getProperty("a", Constants.NO_STR))){
			needLoadAllCamera = true;
		}
		// The flag is set before the asynchronous load, so disposal unregisters the list even if
		// loading is still running. Load failures are only logged.
		if(needLoadAllCamera){
			this.loadedAllCameras = true;
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				
				@Override
				public void run() {
					try{
						EquipmentLoader.loadServerAllCamreaIfParkingServer(false);
						ServiceUtil.getServiceContext().getDBConfigCache().setNeedTriggerServerCameraChage(true);
					}catch(Exception ex){
						GuiLog.getLog().warn("",ex);
					}
				}
			});
		}
		
		// Registered last so events cannot reach the record panels before they exist.
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().registerParkingEventListener(this);
	}
	
	/**
	 * Hides the menu and removes the settings icon while the layer is hidden. In the finally
	 * block, each canvas's camera is stopped only when that camera is still playing into this
	 * canvas's component ID. A camera shown elsewhere keeps playing. Canvases keep their cameraNo
	 * so doSelect can restart them.
	 */
	@Override
	public void disSelected() {
		try{
			selected = false;
			if(presenceRecordPanel != null){
				presenceRecordPanel.onDisSelect();
			}
			if(passRecordPanel != null){
				passRecordPanel.onDisSelect();
			}
			if(selectCameraTypeMenu != null && selectCameraTypeMenu.isVisible()){
				selectCameraTypeMenu.setVisible(false);
			}
			if(settingButton != null){
				settingButton.setIcon(null);
			}
		}finally{
			for(VideoCanvas c : videoList){
				if(c.cameraNo != null && c.cameraNo.length() > 0 && c.componentid != null){
					Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(c.cameraNo);
					if(eq != null){
						Object obj = eq.getEquipmentAction();
						if(obj != null && obj instanceof CameraAction){
							CameraAction action = (CameraAction) obj;
							Long payingcid = action.getPlayingComponentID();
							if(payingcid != null && payingcid.longValue() == c.componentid.longValue()){
								action.stopPlay(null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Wakes the record panels and triggers the one-off pass-record load. initVideoPanel sits in
	 * finally, so video starts even if a record panel throws.
	 */
	@Override
	public void doSelect() {
		try{
			selected = true;
			if(settingButton != null){
				settingButton.setIcon(buttonicon);
			}
			if(presenceRecordPanel != null){
				presenceRecordPanel.onSelect();
			}
			if(passRecordPanel != null){
				passRecordPanel.onSelect();
				checkIsInitData();
			}
		}finally{
			initVideoPanel();
		}
	}
	
	/**
	 * Brings the grid in line with the current camera set. If the cell count changes, the grid is
	 * rebuilt through resetCameraPanel. Otherwise canvases are reassigned in place, stopping
	 * cameras that vanished. It then refreshes status messages and, on the event thread, starts
	 * playback on every assigned canvas. Stop waits are capped at 1.5 s each here.
	 */
	private void initVideoPanel(){
		//33：摄像头设备类型
		Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		// 33 is the camera equipment type, per the existing comment. A null collection counts as
		// zero cameras, which still yields a 1×1 grid.
		int camreaCount = eqs == null ? 0 : eqs.size();
		int[] rowCloCount = getRowCloCount(camreaCount);
		int videoCanvasCount = rowCloCount[0] * rowCloCount[1];
		boolean reset;
		if(videoCanvasCount == this.videoList.size()){
			//不用重置
			reset = false;
			// With no cameras the grid is 1×1, so index 0 is the only canvas. Its old camera is
			// stopped, the canvas is cleared, and the no-camera text is shown. The method returns
			// without starting playback.
			if(eqs == null || eqs.isEmpty()){
				//只有一个，且停止播放，加载车场中没有找到摄像头
				VideoCanvas c = this.videoList.get(0);
				if(c.cameraNo != null && c.cameraNo.length() > 0){
					if(c.componentid != null){
						Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(c.cameraNo);
						if(eq != null){
							Object obj = eq.getEquipmentAction();
							if(obj != null && obj instanceof CameraAction){
								CameraAction action = (CameraAction) obj;
								Long payingcid = action.getPlayingComponentID();
								if(payingcid != null && payingcid.longValue() == c.componentid.longValue()){
									OperationFuture<Integer> op = action.stopPlay(null);
									try{
										if(action.isWorkingProperly()){
											// Waits only when the camera reports itself working,
											// since otherwise the stop may never complete.
											// Timeouts and errors are ignored.
											op.get(1500, TimeUnit.MILLISECONDS);
										}
									}catch(Exception ex){
										
									}
								}
							}
						}
					}
					c.cameraNo = null;
				}
				c.setMessage(getNoMangerString());
				return;
			}else{
				//替换；
				Map<String,VideoCanvas> cavlMap = new HashMap<String,VideoCanvas>();
				LinkedList<VideoCanvas> noVideloList = new LinkedList<VideoCanvas>();
				for(VideoCanvas videoCanvas:videoList){
					if(videoCanvas.cameraNo != null && videoCanvas.cameraNo.length() > 0){
						cavlMap.put(videoCanvas.cameraNo, videoCanvas);
					}else{
						noVideloList.add(videoCanvas);
					}
				}
				LinkedList<Equipment> needRestList = new LinkedList<Equipment>();
				for(Equipment e: eqs){
					VideoCanvas v = cavlMap.remove(e.getEquipmentNo());
					if(v == null){
						needRestList.add(e);
					}
				}
				// Replacement only happens when a canvas is free (stale or empty) and some camera
				// is unshown. Stale canvases are filled first, in name order, then empty ones. In
				// the example, C's canvas gets D and the empty canvas gets E.
				int remainsize =  cavlMap.size() + noVideloList.size();
				if(remainsize > 0 && !needRestList.isEmpty()){
					//需要替换
					Collections.sort(needRestList, new Comparator<Equipment>(){
						public int compare(Equipment o1, Equipment o2) {
							String name1 = o1.getName();
							String name2 = o2.getName();
							if(name1 == null){
								name1 = "";
							}
							if(name2 == null){
								name2 = "";
							}
							return name1.compareTo(name2);
						}
					});
					if(cavlMap.size() > 0){
						for(VideoCanvas c : cavlMap.values()){
							if(c.cameraNo != null && c.cameraNo.length() > 0){
								if(c.componentid != null){
									Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(c.cameraNo);
									if(eq != null){
										Object obj = eq.getEquipmentAction();
										if(obj != null && obj instanceof CameraAction){
											CameraAction action = (CameraAction) obj;
											Long payingcid = action.getPlayingComponentID();
											if(payingcid != null && payingcid.longValue() == c.componentid.longValue()){
												OperationFuture<Integer> op = action.stopPlay(null);
												try{
													if(action.isWorkingProperly()){
														op.get(1500, TimeUnit.MILLISECONDS);
													}
												}catch(Exception ex){
													
												}
											}
										}
									}
								}
								c.cameraNo = null;
							}
							// When stale canvases outnumber unshown cameras, poll returns null and
							// the canvas is left with no camera.
							Equipment nextEquipment = needRestList.poll();
							if(nextEquipment != null){
								c.cameraNo = nextEquipment.getEquipmentNo();
							}
						}
					}
					if(noVideloList.size() > 0 && !needRestList.isEmpty()){
						for(VideoCanvas c : noVideloList){
							Equipment nextEquipment = needRestList.poll();
							if(nextEquipment != null){
								c.cameraNo = nextEquipment.getEquipmentNo();
							}
						}
					}
					
				}else if(cavlMap.size() > 0 && needRestList.isEmpty()){
					//清理
					for(VideoCanvas c : cavlMap.values()){
						// No camera is unshown, so every stale canvas is stopped and cleared, and
						// none is reassigned.
						if(c.cameraNo != null && c.cameraNo.length() > 0){
							if(c.componentid != null){
								Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(c.cameraNo);
								if(eq != null){
									Object obj = eq.getEquipmentAction();
									if(obj != null && obj instanceof CameraAction){
										CameraAction action = (CameraAction) obj;
										Long payingcid = action.getPlayingComponentID();
										if(payingcid != null && payingcid.longValue() == c.componentid.longValue()){
											OperationFuture<Integer> op = action.stopPlay(null);
											try{
												if(action.isWorkingProperly()){
													op.get(1500, TimeUnit.MILLISECONDS);
												}
											}catch(Exception ex){
												
											}
										}
									}
								}
							}
							c.cameraNo = null;
						}
					}
				}
			}
		}else{
			//重置
			reset = true;
			resetCameraPanel(eqs,rowCloCount);
			if(eqs == null || eqs.isEmpty()){
				return;
			}
		}
		if(!reset){
			//排查异常
			for(VideoCanvas v: this.videoList ){
				if(v.cameraNo != null && v.cameraNo.length() > 0){
					Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(v.cameraNo);
					if(eq != null){
						Object obj = eq.getEquipmentAction();
						if(obj != null && obj instanceof CameraAction){
							CameraAction action = (CameraAction) obj;
							if(!action.isWorkingProperly()  || action.getPlayingComponentID() == null){
								v.setMessage(L.get("labelLoading"));
							}
						}
					}else{
						v.setMessage(L.get("noVideoSignal"));
					}
				}else{
					v.setMessage(L.get("noVideoSignal"));
				}
			}
		}
		
		//异步同步视频
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// Component IDs are taken lazily on the event thread, after the canvases are in
				// the panel. play receives this canvas's ID as "componentID", which is the value
				// disSelected and the stop logic compare against getPlayingComponentID.
				for(VideoCanvas v: videoList){
					if(v.componentid == null){
						v.componentid = CarparkGuiUtil.getComponentID(v);
					}
					if(v.cameraNo != null  && v.cameraNo.length() > 0  && v.componentid != null){
						Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(v.cameraNo);
						if(eq != null){
							Object obj = eq.getEquipmentAction();
							if(obj != null && obj instanceof CameraAction){
								CameraAction action = (CameraAction) obj;
								Map<String,Object> param = new HashMap<String,Object>();
								param.put("componentID", v.componentid);
								action.play(param);
							}
						}
					}
				}
			}
		});
	}
	/**
	 * Stops everything the old canvases were playing, waits for those stops, then rebuilds the
	 * grid from scratch. Cameras are sorted by name and handed out row by row. Cells beyond the
	 * camera count show no-signal, and cameras beyond the cell count (above 24) are not shown.
	 */
	private void resetCameraPanel(Collection<Equipment> cameraList,int[] rowCloCount){
		if(!this.videoList.isEmpty()){
			List<OperationFuture<Integer>> needWaitOpList = null;
			for(VideoCanvas v:this.videoList){
				if(v.componentid != null){
					if(v.cameraNo != null && v.cameraNo.length() > 0){
						Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(v.cameraNo);
						if(eq != null){
							Object obj = eq.getEquipmentAction();
							if(obj != null && obj instanceof CameraAction){
								CameraAction action = (CameraAction) obj;
								Long payingcid = action.getPlayingComponentID();
								if(payingcid != null && payingcid.longValue() == v.componentid.longValue()){
									OperationFuture<Integer> op = action.stopPlay(null);
									// Only stops from working cameras are waited on; other stop
									// requests are still issued but not awaited.
									if(action.isWorkingProperly()){
										if(needWaitOpList == null)
											needWaitOpList = new LinkedList<OperationFuture<Integer>>();
										needWaitOpList.add(op);
									}
								}
							}
						}
					}
				}
			}
			//最多共等待3秒，等待停止播放完成
			if(needWaitOpList != null && !needWaitOpList.isEmpty()){
				// All waits share one 3-second deadline. For example, if the first stop takes 2.5
				// s, the second gets at most 0.5 s and the rest are skipped.
				long waitTimeout = 3000;
				long maxWaitTimeMills = ServiceUtil.getServiceContext().currentTimeMillis() + waitTimeout;
				for(OperationFuture<Integer> f : needWaitOpList){
					long remainingWait = maxWaitTimeMills - ServiceUtil.getServiceContext().currentTimeMillis();
					if(remainingWait <= 0 ){
						break;
					}else{
						try{
							f.get(remainingWait, TimeUnit.MILLISECONDS);
						}catch(Exception ex){}
					}
				}
			}
			// The list is cleared only after the stops, so the old canvases' IDs stay matched
			// while playback ends.
			this.videoList.clear();
		}
		//重新创建界面
		cameraPanel.removeAll();
		if(cameraList != null && !cameraList.isEmpty()){
			// A PriorityQueue hands cameras out in name order through poll. Null names compare as
			// empty strings.
			PriorityQueue<Equipment> cameraQueue = new PriorityQueue<Equipment>(cameraList.size(),new Comparator<Equipment>(){
				public int compare(Equipment o1, Equipment o2) {
					String name1 = o1.getName();
					String name2 = o2.getName();
					if(name1 == null){
						name1 = "";
					}
					if(name2 == null){
						name2 = "";
					}
					return name1.compareTo(name2);
				}
			});
			for(Equipment e: cameraList){
				cameraQueue.offer(e);
			}
		
			int videoCanvasCount = rowCloCount[0] * rowCloCount[1]; 
			
			int gap = (int) Math.round((mainFrame.getRootSize().getHeight() * 1) / 768d);
			
			cameraPanel.setLayout(new GridLayout(rowCloCount[0],rowCloCount[1],gap,gap));
			
			// Cell size is the panel size minus the gaps, divided evenly. For example, 1000 px
			// wide with 3 columns and a 1 px gap gives (1000-2)/3 = 332.
			int avgW = (cameraPanelSize.width-(gap * (rowCloCount[1] - 1))) / rowCloCount[1];
			int avgH = (cameraPanelSize.height-(gap * (rowCloCount[0] - 1))) / rowCloCount[0];
			
			// Text shrinks as cells multiply: base 16 for up to 4 cells, 14 up to 8, 12 up to 16,
			// else 11. It is then scaled to root height, so 6 cells on a 768-high root use 14 pt.
			int base;
			if(videoCanvasCount <= 4){
				base = 16;
			}else if(videoCanvasCount <= 8){
				base = 14;
			}else if(videoCanvasCount <= 16){
				base = 12;
			}else{
				base = 11;
			}
			
			int fontSize = (int) Math.round((mainFrame.getRootSize().getHeight() * base) / 768d);
			
			Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
			for(int i=0;i<videoCanvasCount;i++){
				Equipment camera = cameraQueue.poll();
				VideoCanvas c = new VideoCanvas(font,videoBgColor,avgW,avgH);
				cameraPanel.add(c);
				this.videoList.add(c);
				if(camera != null){
					c.cameraNo = camera.getEquipmentNo();
					c.setMessage(L.get("labelLoading"));
				}else{
					c.setMessage(L.get("noVideoSignal"));
				}
				// Set after setMessage, which resets the counter to 1. The value 2 makes the first
				// paint skip the text and the next paint draw it.
				c.disCont = 2;
			}
		}else{
			// With no cameras the grid is a single cell filling the whole camera area, carrying
			// the no-camera text.
			cameraPanel.setLayout(new GridLayout(1, 1));
			int fontSize = (int) Math.round((mainFrame.getRootSize().getHeight() * 16) / 768d);
			Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
			VideoCanvas c = new VideoCanvas(font,videoBgColor,this.cameraPanelSize.width,this.cameraPanelSize.height);
			c.setMessage(getNoMangerString());
			c.disCont = 2;
			cameraPanel.add(c);
			this.videoList.add(c);
		}
		cameraPanel.updateUI();
	}
	
	/**
	 * Works out the display mode the same way init does, then returns the no-camera label text
	 * shown in an empty grid.
	 */
	private String getNoMangerString(){
		boolean needLoadAllCamera = false;
		if(isOnlyServer()){
			needLoadAllCamera = true;
		}else if(isClientServer() && this.displayCameraConfig != null && Constants.YES_STR.equals(displayCameraConfig.getProperty("a", Constants.NO_STR))){
			needLoadAllCamera = true;
		}
		if(needLoadAllCamera){
			return L.get("labelNoCamera");
		}else{
			return L.get("labelNoCamera");
		}
	}
	
	/**
	 * Maps a camera count to {rows, columns}. The grid has at least as many cells as cameras, up
	 * to a cap of 24. For example, 5 or 6 cameras give 2×3, 9 gives 3×3, 10 gives 2×5, and 25 or
	 * more give 4×6. Zero or negative counts give 1×1.
	 */
	private int[] getRowCloCount(int size){
		if(size <= 1){
			return new int[]{1,1};
		}else if(size ==2){
			return new int[]{1,2};
		}else if(size == 3 ||size ==4){
			return new int[]{2,2};
		}else if(size == 5 ||size ==6){
			return new int[]{2,3};
		}else if(size == 7 ||size ==8){
			return new int[]{2,4};
		}else if(size == 9){
			return new int[]{3,3};
		}else if(size == 10){
			return new int[]{2,5};
		}else if(size == 11 ||size ==12){
			return new int[]{3,4};
		}else if(size == 13 ||size ==14 ||size ==15){
			return new int[]{3,5};
		}else if(size == 16){
			return new int[]{4,4};
		}else if(size == 17 ||size ==18){
			return new int[]{3,6};
		}else if(size == 19 ||size ==20){
			return new int[]{4,5};
		}else{
			return new int[]{4,6};
		}
	}
	
	/**
	 * Runs on the first selection only, and queries only when the pass panel has nothing to show
	 * yet. The query runs on the work pool, so the selection is not blocked by the database.
	 */
	private void checkIsInitData(){
		if(initedPassRecordPanelData)
			return;
		initedPassRecordPanelData = true;
		if(passRecordPanel.getLastDisplayRecord() == null){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try{
						SearchParam searchParam = new SearchParam();
						// Host-use-1 hosts are limited to their own traffic. With deploy type 1
						// they filter by the local host's channels: no channels falls back to the
						// host number, one channel uses an equality test, and several use an IN
						// list. Other deploy types filter by host number. Other hosts query every
						// record.
						if(isOnlyClient()){
							if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1){
								List<String> list = new LinkedList<String>();
								Enumeration<PassChannel> channels = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
								if (channels != null) {
									while (channels.hasMoreElements()) {
										PassChannel c = channels.nextElement();
										if (c.isLocalHostChannel()) {
											list.add(c.getChannelNo());
										}
									}
								}
								if(list.isEmpty()){
									searchParam.addEQ("pass_host_no", ServiceUtil.getServiceContext().getLocalHostNo());
								}else if(list.size() == 1){
									searchParam.addEQ("pass_channel_no",list.get(0));
								}else{
									searchParam.addINList("pass_channel_no",list);
								}
							}else{
								searchParam.addEQ("pass_host_no", ServiceUtil.getServiceContext().getLocalHostNo());
							}
						}
						// The window runs from now (milliseconds zeroed) back two calendar months.
						// Results are ordered newest first, then by area level.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.MILLISECOND, 0);
						searchParam.addLTE("pass_time",calendar.getTime());
						calendar.add(Calendar.MONTH, -2);
						searchParam.addGTE("pass_time", (calendar.getTime()));
						searchParam.setOrerbySql("pass_time DESC ,area_level ASC");
						CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						// One row, page 1, with no count query, so selectOne fetches only the
						// latest record. A null result leaves the panel unchanged.
						Pagination pagination = new Pagination();
						pagination.setNeedQueryCount(false);
						pagination.setGotoPage(1);
						pagination.setPageSize(1);
						pagination.setRecordsCount(1);
						CarparkPassRecord record = daoService.selectOne(searchParam, CarparkPassRecord.class,pagination);
						if(record != null){
							passRecordPanel.setPassRecord(record);
						}
					}catch(Exception ex){
						GuiLog.getLog().warn("",ex);
					}
				}
			});
		}
	}
	
	/**
	 * Undoes init's registration and, if this panel loaded the server's full camera list,
	 * unregisters it. The flag is cleared first so this happens only once.
	 */
	@Override
	public void onMainWindowDispose() {
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().unRegisterParkingEventListener(this);
		if(presenceRecordPanel != null){
			presenceRecordPanel.onMainWindowDispose();
		}
		if(selectCameraTypeMenu != null && selectCameraTypeMenu.isVisible()){
			selectCameraTypeMenu.setVisible(false);
		}
		if(this.loadedAllCameras){
			this.loadedAllCameras = false;
			ServiceUtil.getServiceContext().getDBConfigCache().setNeedTriggerServerCameraChage(false);
			EquipmentLoader.unRegisterServerAllCamrea();
		}
	}

	@Override
	public Component getLayerComponent() {
		return this;
	}

	@Override
	public void onClick(String cmd,MouseEvent event) {
		
	}
	
	/**
	 * Host use comes from the local host record when one exists, otherwise from the local config.
	 * The same lookup backs isOnlyServer (value 2) and isOnlyClient (value 1).
	 */
	private boolean isClientServer(){
		int hostUse;
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost == null){
			hostUse = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
		}else{
			hostUse = localHost.getHost_use();
		}
		if(hostUse == 3){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isOnlyServer(){
		int hostUse;
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost == null){
			hostUse = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
		}else{
			hostUse = localHost.getHost_use();
		}
		if(hostUse == 2){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isOnlyClient(){
		int hostUse;
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost == null){
			hostUse = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
		}else{
			hostUse = localHost.getHost_use();
		}
		if(hostUse == 1){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Host-use-1 hosts subscribe to one more event ID than other hosts.
	 */
	@Override
	public int[] getIntestEventId() {
		if(isOnlyClient()){
			return new int[]{3324,5628,3836};
		}else{
			return new int[]{5628,3836};
		}
	}

	/**
	 * LocalPassRecordEvent updates the pass panel. PassRecordEvent reloads the presence list, and
	 * on non-host-use-1 hosts also updates the pass panel. RefreshPresenceRecordEvent reloads only
	 * the presence list. Null records are ignored.
	 */
	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		if(event instanceof LocalPassRecordEvent){
			LocalPassRecordEvent e = (LocalPassRecordEvent) event;
			if(e.getLocalPassRecord() != null){
				if(passRecordPanel != null){
					passRecordPanel.setPassRecord(e.getLocalPassRecord());
				}
			}
		}else if(event instanceof PassRecordEvent){
			if(presenceRecordPanel != null){
				presenceRecordPanel.reload();
			}
			if(!isOnlyClient()){//客户端本机车场专用通道，已经通过LocalPassRecordEvent 事件监听；
				PassRecordEvent e = (PassRecordEvent) event;
				if(e.getPassRecord() != null){
					if(passRecordPanel != null){
						passRecordPanel.setPassRecord(e.getPassRecord());
					}
				}
			}
		}else if(event instanceof RefreshPresenceRecordEvent){
			if(presenceRecordPanel != null){
				presenceRecordPanel.reload();
			}
		}
	}

	/**
	 * The three commands come only from the settings button and menu, which exist only on
	 * host-use-3 hosts, so displayCameraConfig is non-null when they arrive. All actions are
	 * ignored while the layer is not selected.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(!this.selected){
			return;
		}
		String cmd = e.getActionCommand();
		if("settingCameraTypeButton".equals(cmd)){
			if(selectCameraTypeMenu != null){
				if(!selectCameraTypeMenu.isVisible()){
					Component c = (Component) e.getSource();
					selectCameraTypeMenu.show(c, c.getWidth(),c.getHeight());
				}
			}
		}else if("localMangerCameras".equals(cmd)){
			// Only a switch from all cameras to local cameras does work. Choosing local cameras
			// while already in local mode does nothing.
			String cameraTypeValue = displayCameraConfig.getProperty("a", Constants.NO_STR);
			if(Constants.YES_STR.equals(cameraTypeValue)){
				//修改
				int count = selectCameraTypeMenu.getComponentCount();
				// The checked item gets the check prefix and every other item the blank prefix,
				// found by replacing text in each JMenuItem; separators are skipped.
				String checkPrefix = "√"+" ";
				String blankPrefix = "　";
				for(int i=0;i<count;i++){
					Component c = selectCameraTypeMenu.getComponent(i);
					if(c != null && c instanceof JMenuItem){
						JMenuItem t = (JMenuItem) c;
						if(t == e.getSource()){
							t.setText(t.getText().replace(blankPrefix, checkPrefix));
						}else{
							t.setText(t.getText().replace(checkPrefix, blankPrefix));
						}
					}
				}
				// The choice is persisted before the camera list is dropped. The grid is rebuilt
				// only if this panel had loaded the full list.
				displayCameraConfig.setProperty("a", Constants.NO_STR);
				ServiceUtil.getServiceContext().storeRuntimeDataToFile("gui", cameracofnigFileName, cameracofnigFileName, displayCameraConfig);
				if(this.loadedAllCameras){
					this.loadedAllCameras = false;
					ServiceUtil.getServiceContext().getDBConfigCache().setNeedTriggerServerCameraChage(false);
					EquipmentLoader.unRegisterServerAllCamrea();
					initVideoPanel();
				}
			}
		}else if("parkAllCameras".equals(cmd)){
			// Already in all-cameras mode, so nothing changes.
			String cameraTypeValue = displayCameraConfig.getProperty("a", Constants.NO_STR);
			if(Constants.YES_STR.equals(cameraTypeValue)){
				//不用改变
				return ;
			}
			//修改
			int count = selectCameraTypeMenu.getComponentCount();
			String checkPrefix = "√"+" ";
			String blankPrefix = "　";
			for(int i=0;i<count;i++){
				Component c = selectCameraTypeMenu.getComponent(i);
				if(c != null && c instanceof JMenuItem){
					JMenuItem t = (JMenuItem) c;
					if(t == e.getSource()){
						t.setText(t.getText().replace(blankPrefix, checkPrefix));
					}else{
						t.setText(t.getText().replace(checkPrefix, blankPrefix));
					}
				}
			}
			displayCameraConfig.setProperty("a", Constants.YES_STR);
			ServiceUtil.getServiceContext().storeRuntimeDataToFile("gui", cameracofnigFileName, cameracofnigFileName, displayCameraConfig);
			// The first switch loads the server camera list on the work pool, then rebuilds the
			// grid on the event thread only if the layer is still selected. If the list is already
			// loaded, the grid is rebuilt at once.
			if(!this.loadedAllCameras){
				this.loadedAllCameras = true;
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try{
							EquipmentLoader.loadServerAllCamreaIfParkingServer(false);
							ServiceUtil.getServiceContext().getDBConfigCache().setNeedTriggerServerCameraChage(true);
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									if(selected){
										initVideoPanel();
									}
								}
							});
						}catch(Exception ex){
							GuiLog.getLog().warn("",ex);
						}
					}
				});
			}else{
				this.initVideoPanel();
			}
		}
	}

	/**
	 * A heavyweight AWT canvas used as the video target: playback is routed to it by its component
	 * ID. Between frames it paints a centred status text.
	 */
	private  static class VideoCanvas extends Canvas {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Assigned on the event thread after the canvas joins the panel. It stays null until then,
		 * and the stop logic skips canvases without one.
		 */
		private Long componentid;
		private String cameraNo;
		private String message;
		private int width;
		private int height;
		
		private Dimension messageSize;
		
		/**
		 * 0 不显示， 1 显示1次 ,2 先跳过1次再显示1次
		 */
		private int disCont = 0;
	
		/**
		 * Width and height are the intended cell size and are used to centre the text, not taken
		 * from the live bounds.
		 */
		private VideoCanvas(Font font,Color bgColor,int w,int h) {
			super();
			setFont(font);
			setBackground(bgColor);
			setForeground(Color.WHITE);
			this.width = w;
			this.height = h;
		}
		/**
		 * Empty or null text clears the message and turns painting off. New text is measured only
		 * when it differs from the current one. Any non-empty text arms exactly one draw.
		 */
		private void setMessage(String message){
			if((message == null || message.length() == 0)){
				this.messageSize = new Dimension(0, 0);
				this.message = message;
				this.disCont = 0;
			}else{
				if(!message.equals(this.message)){
					this.messageSize = SwingUtil.getStringFontSize(message, this.getFont());
					this.message = message;
				}
				this.disCont = 1;
			}
		}
		
		/**
		 * Each paint consumes one step of disCont. At 2 the paint is skipped and the counter drops
		 * to 1, and at 1 the text is drawn once, leaving 0. Later paints show only the background.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			if(disCont > 0){
				if(message != null && message.length() > 0){
					if(disCont == 2){
						disCont--;
						return;
					}else{
						disCont--;
					}
					if(messageSize == null){
						messageSize = SwingUtil.getStringFontSize(message, this.getFont());
					}
					Graphics2D g2 = (Graphics2D) g;
					// The text is centred using the stored cell size and measured text size.
					// Negative offsets are clamped to 0 so long text starts at the cell's edge.
					int x = (width - messageSize.width) / 2;
					int y = (height - messageSize.height)/2;
					if(x < 0){
						x = 0;
					}
					if(y < 0){
						y =0;
					}
					g2.drawString(message, x, y);
				}
			}
		}
	}
	
}
