package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.MainHostPassFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel, ActionListener,MouseListener{

	private PassSession passSession;
	private MainConfirmEvent mainConfirmEvent;
	private MainPassConfirmDialog confirmDialog;

	private JPanel enterPicPanel;
	private Dimension enterPicSize;
	private JScrollPane enterPicSelectScrPane;

	private JPanel enterPicSelectPanel;

	private volatile Component panel1TopSelectP = null;

	//车牌
	private PlateInputPanel plateTextPanel;

	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	private JComboBox<ComboBoxEntry<CarparkDiscountProject>> dicountPojSelect;
	private JButton okButton;

	//下拉框查询
	private ConcurrentLinkedQueue<String> plateQueryQueue0 = new ConcurrentLinkedQueue<String>();
	private AtomicBoolean querying0 = new AtomicBoolean(false);
	private JPopupMenu selectplatePopupMenu;
	private Dimension popupMenuItemSize;
	private int maxPlateLikeLen = 5;
	private Font plateLikeFont;
	private void queryPlateResult0(){
		// Coalescing guard: only one lookup runs at a time. Keystrokes that arrive while one is
		// running stay queued and are picked up when it finishes, so a burst of typing costs at
		// most one extra query.
		if(!querying0.compareAndSet(false, true)){
			return;
		}
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				RecordSaveService recordSaveService
					 = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				Collection<String> likePlate = null;
				try{
					String lastPlate =null;
					String p;
					// Drain the queue and keep only the newest text. Older entries are stale once
					// the user has typed further.
					while((p = plateQueryQueue0.poll())!=null){
						lastPlate = p;
					}
					if(lastPlate!=null && lastPlate.length()>0){
						likePlate = recordSaveService.getEnterInOrExitPalteList(lastPlate,maxPlateLikeLen);
					}
				}catch(Exception ex){
					GuiLog.getLog().error("", ex);
				}finally{
					final Collection<String> likePlate0 = likePlate;
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							// The flag is cleared on the EDT before the queue is checked. Text
							// offered after the worker drained the queue then starts a new lookup
							// here, and nothing is lost between the two threads.
							querying0.set(false);
							// Newer input arrived during the query, so this result is discarded
							// and a fresh lookup runs instead of showing suggestions for old text.
							if(plateQueryQueue0.peek()!=null){
								queryPlateResult0();
								return;
							}
							if(likePlate0!=null && !likePlate0.isEmpty()){
								final int count = selectplatePopupMenu.getComponentCount();
								for(int i=0;i<count;i++){
									Component c = selectplatePopupMenu.getComponent(i);
									if(c!=null && (c instanceof JMenuItem)){
										((JMenuItem)c).removeActionListener(PassExitConfirmPanel.this);
									}
								}
								selectplatePopupMenu.removeAll();
								// The menu is hidden first so the isVisible check below always
								// calls show, which repositions it under the text field for the
								// new item list.
								selectplatePopupMenu.setVisible(false);
								for(final String s : likePlate0){
									JMenuItem item = new JMenuItem(s);
									item.setPreferredSize(popupMenuItemSize);
									item.setFont(plateLikeFont);
									// The prefix "likePlate_" is how actionPerformed tells a
									// suggestion click from other commands. The plate text follows
									// it unchanged.
									item.setActionCommand(new StringBuilder("likePlate_").append(s).toString());
									item.addActionListener(PassExitConfirmPanel.this);
									selectplatePopupMenu.add(item);
								}
								if(!selectplatePopupMenu.isVisible()){
									selectplatePopupMenu.show(plateTextPanel.getTextField(),0,plateTextPanel.getHeight()-4);
									// The popup takes focus when shown, so focus goes back to the
									// field and typing can continue.
									plateTextPanel.getTextField().requestFocus();
								}
							}else{
								if(selectplatePopupMenu!=null &&
										selectplatePopupMenu.isVisible()){
									selectplatePopupMenu.setVisible(false);
								}
							}
						}
					});
				}
			}
		});
	}

	private void setPlateResult(){
		// Only the panel currently selected in the dialog may reload the session. Input on a
		// hidden panel is ignored.
		if(!confirmDialog.isSelectedPanel(this)){
			return;
		}
		String inputPlate;
		inputPlate = plateTextPanel.getPlate();
		if(inputPlate==null){
			return;
		}
		// Only plates of 6 to 9 characters trigger a reload. Shorter or longer partial input is
		// ignored.
		if(inputPlate.length()<6 || inputPlate.length()>9){
			return;
		}
		reloadSessionByPlate(inputPlate);
	}

	//按车牌重新加载
	private ConcurrentLinkedQueue<String> plateReloadQueue1 = new ConcurrentLinkedQueue<String>();
	private AtomicBoolean plateReloading1 = new AtomicBoolean(false);
	private void reloadSessionByPlate(String plate){
		if(plate==null || plate.length()==0){
			return;
		}
		// While a card read is in progress, the plate typed in the field must not replace the
		// session.
		if(isReadCard()){
			return;
		}
		String passPlate = passSession.getPassPlate();
		// Typing the plate the session already holds would only repeat the same session start.
		if(plate.equals(passPlate)){
			return;
		}
		plateReloadQueue1.offer(plate);
		reloadSessionByPlate0();
	}

	/**
	 * Same coalescing scheme as the plate lookup: one reload at a time, and the newest queued
	 * plate wins.
	 */
	private void reloadSessionByPlate0(){
		if(!plateReloading1.compareAndSet(false, true)){
			return;
		}
		// OK is disabled for the whole reload so the user cannot confirm a session that is half
		// rebuilt. It is enabled again only after the last queued reload finishes.
		okButton.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				try{
					String lastPlate =null;
					String p;
					while((p = plateReloadQueue1.poll())!=null){
						lastPlate = p;
					}
					if(lastPlate==null || lastPlate.length()<=0){
						return;
					}
					String passPlate = passSession.getPassPlate();
					// Checked again on the worker thread, because the session may have changed
					// since the plate was queued.
					if(lastPlate.equals(passPlate)){
						return;
					}
					passSession.getReadPassportNumberEvent().setPlateNumber(lastPlate);
					// Medium type 6 marks the pass number as coming from the manually entered
					// plate. The plate is used as both plate number and pass number.
					passSession.getReadPassportNumberEvent().setPassportMediumType(6);
					passSession.getReadPassportNumberEvent().setPassportNumber(lastPlate);
					passSession.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(null);

					// GUI_CONFIRM is set only for the duration of doStartSession and is always
					// removed in the finally below, even when the restart throws.
					passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
					passSession.removeAttribute("GUI_SELECT_DISCOUNT");
					try{
						CaptureEvent certCapture = null;
						List<CaptureEvent> clist = passSession.getReadPassportNumberEvent().getCaptures();
						if(clist!=null && !clist.isEmpty()){
							for(CaptureEvent e: clist){
								// A capture with picture_use 8 is removed before the session
								// restarts, so it is not carried over to the reloaded plate.
								if(e.getPicture_use()==8){
									certCapture = e;
									break;
								}
							}
						}
						if(certCapture!=null && clist!=null){
							clist.remove(certCapture);
						}
						passSession.getPassChannel().doStartSession(passSession);
					}finally{
						passSession.removeAttribute("GUI_CONFIRM");
					}
				}catch(Throwable ex){
					GuiLog.getLog().error("", ex);
				}finally{
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							plateReloading1.set(false);
							// More plates were queued during this reload. Run again and keep OK
							// disabled until the final one is done.
							if(plateReloadQueue1.peek()!=null){
								reloadSessionByPlate0();
								return;
							}
							okButton.setEnabled(true);
							PassExitConfirmPanel.this.reSetInfo();
							String passPlate = passSession.getPassPlate();
							mainConfirmEvent.setTitleName(passPlate);
							confirmDialog.setSelectMunuName(mainConfirmEvent);
						}
					});
				}
			}
		});
	}

	private class SelectPicPnaelx extends JPanel{
		private static final long serialVersionUID = 1L;
		private JButton button = new JButton();
		private String querypassportNumber;
		private String reloadPlate;
		private boolean selected;
		SelectPicPnaelx(String passportNumber, Font font,String reloadPalte0){
			setBackground(Color.decode("#ECF0F5"));

			button.setText(passportNumber);
			button.setFont(font);

			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setRolloverEnabled(false);

			setLayout(new BorderLayout());
			add(button,BorderLayout.CENTER);

			querypassportNumber = passportNumber;
			this.reloadPlate = reloadPalte0;
		}
	}
	private void loadSimilarPresenceRecord(final String plate){
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				ApplicationService appService
					 = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				CarparkArea exitArea = (CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
				final List<Map<String,Object>> slit
					 = appService.querySimilarPresenceRecord(new String[]{"passport_number","enter_car_pic","enter_plate_pic","enter_host_no"},
					 		plate,
					 		exitArea.getArea_no(),
					 		2
					  );

				SwingUtil.invokeLater(new Runnable(){
					@Override
					public void run() {
						String inputPlate = plateTextPanel.getPlate();
						// Results for a plate the user has since edited are dropped.
						if(plate.equals(inputPlate)==false){
							return;
						}
						if(slit==null || slit.isEmpty()){
							setPanel1TopSelectedComponent(enterPicPanel);
						}else{
							setLeftTopButtonSelect(slit, plate);
						}
					}
				});


			}
		});

	}

	private void setLeftTopButtonSelect(final List<Map<String,Object>> slit,final String plate){
		int totoalCount = slit.size()+1;
		int cols = 2;
		// Ceiling of totalCount/2, with at least 2 rows. For example, 3 matches plus the "no
		// record" tile give 4 tiles, which is 2 rows; 4 matches give 5 tiles, which is 3 rows.
		int rows = (totoalCount % cols == 0) ? totoalCount / cols : (totoalCount / cols + 1);
		if(rows<2){
			rows = 2;
		}
		enterPicSelectPanel.removeAll();

		int h = enterPicSize.height/2;
		int pwidht = enterPicSize.width;
		if(rows>2){
			// With more than 2 rows the content is taller than the viewport. Taking 15 px off the
			// width leaves room for the vertical scrollbar.
			pwidht = pwidht - 15;
		}
		enterPicSelectPanel.setPreferredSize(new Dimension(pwidht,h*rows));

		int grap = 1;
		int picWidth = (pwidht-(cols+1)*grap)/cols;
		int picHeight = ((h*rows-(grap*(rows+1)))/rows);

		int x = grap;
		int y = grap;

		int indx = 0;
		Color selectedPColor = Color.decode("#FC8E22");

		// Sizes scale from a 768 px tall reference. A 1080 px root gives round(1080*13/768) = 18
		// pt.
		int fontSize = (int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() *13d/768d);
		Font font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize);

		int fontSize0 = (int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 11d/768d);
		Font font0 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize0);

		int borderSize = (int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 2d/768D);
		// The first tile, preselected, stands for the typed plate itself with no presence record.
		SelectPicPnaelx panel = new SelectPicPnaelx(plate,font0,plate);
		enterPicSelectPanel.add(panel, new XYConstraints(x, y, picWidth, picHeight));
		panel.selected = true;
		panel.setBorder(BorderFactory.createLineBorder(selectedPColor,borderSize));
		panel.button.setText("无场内记录");
		Cursor s = new Cursor(Cursor.HAND_CURSOR);
		panel.button.setActionCommand(new StringBuilder("selectplate_").append(plate).toString());
		panel.button.setCursor(s);
		panel.button.addActionListener(this);

		indx++;
		// Images are shrunk by the border on each side so they fit inside a tile's border.
		final Dimension dpicSize = new Dimension(picWidth-2*borderSize, picHeight-2*borderSize);
		for(final Map<String,Object> m : slit){
			if(indx%cols==0){
				x = grap;
				y += picHeight + grap;
			}else{
				x += picWidth + grap;
			}
			String passport_number = (String)m.get("passport_number");
			panel = new SelectPicPnaelx(passport_number,font,plate);
			enterPicSelectPanel.add(panel, new XYConstraints(x, y, picWidth, picHeight));
			enterPicSelectPanel.setBorder(BorderFactory.createEmptyBorder());
			panel.button.setActionCommand(new StringBuilder("selectplate_").append(passport_number).toString());
			panel.button.setCursor(s);
			panel.button.addActionListener(this);
			// The button is stored in the row map so the image worker can find which tile each
			// image belongs to.
			m.put("swingbutton", panel.button);
			indx++;
		}
		enterPicSelectPanel.updateUI();

		this.setPanel1TopSelectedComponent(this.enterPicSelectScrPane);

		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				private void setImage(final JButton swingbutton, final BufferedImage xb){
					if(xb==null || swingbutton==null){
						return;
					}
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							// Stale-result guard: the image is applied only if the selection grid
							// is still shown and the plate has not changed since the query.
							if(panel1TopSelectP!=enterPicSelectScrPane){
								return;
							}
							String inputPlate = plateTextPanel.getPlate();
							if(inputPlate ==null){
								return;
							}
							if(inputPlate.equals(plate) == false){
								return;
							}
							ImageIcon ic = new ImageIcon(xb);
							swingbutton.setText(null);
							swingbutton.setIcon(ic);
						}
					});
				}
				private BufferedImage loadRemoteImage(String picHost,String dbpath,ApplicationService appService,
							CarparkHost serverHost,CarparkHost localHost){
					try{
						return appService.loadPic(picHost, dbpath);
					}catch(Exception ex){
						return null;
					}
				}
				public void run() {
					ApplicationService appService
						 = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					List<Map<String,Object>> remotePicList = null;
					for(Map<String,Object> m : slit){
						// Loading stops once the grid is replaced, so no further images are
						// fetched for a view that is gone.
						if(panel1TopSelectP!=enterPicSelectScrPane){
							return;
						}
						String enter_car_pic = (String)m.get("enter_car_pic");
						String enter_plate_pic = (String)m.get("enter_plate_pic");
						final JButton swingbutton = (JButton)m.get("swingbutton");
						if(enter_car_pic ==null || enter_car_pic.length()<=0){
							continue;
						}
						if(swingbutton == null){
							continue;
						}
						// Local images are tried first. Rows whose car picture is not available
						// locally are fetched from their entry host in a second pass, after every
						// local tile has been filled.
						BufferedImage b = appService.loadLocalPic(enter_car_pic);
						if(b!=null){
							BufferedImage b1 = null;
							if(enter_plate_pic!=null && enter_plate_pic.length()>0){
								b1 = appService.loadLocalPic(enter_plate_pic);
							}
							final BufferedImage xb = createImage(b, b1,dpicSize);
							setImage(swingbutton,xb);
						}else{
							if(remotePicList == null){
								remotePicList = new LinkedList<Map<String,Object>>();
							}
							remotePicList.add(m);
						}
					}
					if(remotePicList!=null && !remotePicList.isEmpty()){
						CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
						CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
						// Without a local host the remote pass is skipped, and those tiles keep
						// showing their text.
						if(localHost!=null){
							for(Map<String,Object> m : remotePicList){
								if(panel1TopSelectP!=enterPicSelectScrPane){
									return;
								}
								String enter_car_pic = (String)m.get("enter_car_pic");
								String enter_plate_pic = (String)m.get("enter_plate_pic");
								final JButton swingbutton = (JButton)m.get("swingbutton");
								String picHost = (String)m.get("enter_host_no");
								if(enter_car_pic ==null || enter_car_pic.length()<=0){
									continue;
								}
								if(swingbutton == null){
									continue;
								}
								BufferedImage b = loadRemoteImage(picHost,enter_car_pic,appService,
											serverHost,
											localHost);
								if(b!=null){
									BufferedImage b1 = null;
									if(enter_plate_pic!=null && enter_plate_pic.length()>0){
										b1 = loadRemoteImage(picHost,enter_plate_pic,appService,
												serverHost,
												localHost);
									}
									final BufferedImage xb = createImage(b, b1,dpicSize);
									setImage(swingbutton,xb);
								}
							}
						}
					}
				}
			}
		);
	}

	private void recharge0(final Runnable chargeFinish,final String modifyItem,final String modifyValue){
		// A disabled OK means a reload or a recharge is already running, so this call is ignored
		// rather than queued.
		if(!okButton.isEnabled()){
			return;
		}
		// Inputs are locked while the charge is recalculated and unlocked in the nested finally,
		// even if the update or the UI refresh throws.
		plateTextPanel.disable0();
		if(carTypeSelect!=null){
			carTypeSelect.setEnabled(false);
		}
		if(dicountPojSelect!=null){
			dicountPojSelect.setEnabled(false);
		}
		okButton.setEnabled(false);

		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			public void run() {
				try{
					// local recalculation only when the remote modify was not applied
					if(MainHostPassFilter.doLanRemoteModify(passSession, modifyItem, modifyValue)){
					}else if(passSession.getChargeFilter()!=null){
							passSession.getChargeFilter().doFilter(passSession);
					}
				}catch(Throwable ex){
					GuiLog.getLog().warn("", ex);
				}finally{
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							try{
								setCostInfo();
								setPassportInfo();
							}catch(Throwable ex){
								GuiLog.getLog().warn("", ex);
							}finally{
								try{
									okButton.setEnabled(true);
									plateTextPanel.enable0();
									if(carTypeSelect!=null){
										carTypeSelect.setEnabled(true);
									}
									if(dicountPojSelect!=null){
										dicountPojSelect.setEnabled(true);
									}
								}finally{
									// chargeFinish runs last on the EDT, after the controls are
									// enabled again, whether or not the recalculation succeeded.
									if(chargeFinish!=null){
										chargeFinish.run();
									}
								}
							}
						}
					});
				}
			}
		});
	}
}
