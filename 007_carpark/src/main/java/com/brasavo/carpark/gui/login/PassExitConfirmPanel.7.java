package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.OperationFuture;
import com.brasavo.javacv.OpencvFrame;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel,ActionListener,MouseListener{

	private PassSession passSession;
	private MainPassConfirmDialog confirmDialog;
	private JLabel enterPicLabel;
	private Dimension enterPicSize;
	private JLabel exitPicLabel;
	private Dimension exitPicSize;
	
	private PlateInputPanel plateTextPanel;
	private ConcurrentLinkedQueue<String> plateQueryQueue0=new ConcurrentLinkedQueue<String>();
	private JPopupMenu selectplatePopupMenu;
	private WaitPayingDialog waitPayingDialog;
	private volatile boolean removed=false;
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Clicks count only while this panel is the selected one in the dialog, so a hidden panel
		// cannot replay the charge.
		if(confirmDialog.isSelectedPanel(this)){
			CarparkMainFrame.RoundPanelButton b=getRoundPanelButton(e);
			if(b!=null){
				String cmd=b.getCmd();
				if("playCharge".equals(cmd)){
					playCharge();
				}
			}
		}
	}
	
	private void playCharge(){
		// Voice playback runs on the work pool so the Swing thread never waits on audio or the LAN
		// host.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			@Override
			public void run() {
				DisplayVoiceService sp=(DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				sp.playMoney(passSession);
				sp.playMoneyLanHost(passSession);
			}
		});
	}
	@Override
	public void mousePressed(MouseEvent e) {
	}
	
	/**
	 * Mouse events can come from a child or grandchild of the button, so up to two parent levels
	 * are checked.
	 */
	private CarparkMainFrame.RoundPanelButton getRoundPanelButton(MouseEvent e){
		Object source=e.getSource();
		if(source instanceof CarparkMainFrame.RoundPanelButton){
			return (CarparkMainFrame.RoundPanelButton)source;
		}
		else if(source instanceof Component){
			Component component=(Component)source;
			Component parent=component.getParent();
			if(parent!=null){
				if(parent instanceof CarparkMainFrame.RoundPanelButton){
					return (CarparkMainFrame.RoundPanelButton)parent;
				}
				else{
					Component grandParent=parent.getParent();
					if(grandParent!=null){
						if(grandParent instanceof CarparkMainFrame.RoundPanelButton){
							return (CarparkMainFrame.RoundPanelButton)grandParent;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	
	@Override
	public void mouseEntered(MouseEvent e) {
		CarparkMainFrame.RoundPanelButton b=getRoundPanelButton(e);
		if(b!=null){
			b.onMoveOn();
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		CarparkMainFrame.RoundPanelButton b=getRoundPanelButton(e);
		if(b!=null){
			b.onMoveOut();
		}
	}
	
	/**
	 * Returns null for an empty path, a missing or non-regular file, or any read failure, so
	 * callers only need a null check.
	 */
	private BufferedImage loadImage(String path){
		try{
			if(path==null||path.length()<=0){
				return null;
			}
			File file=new File(path);
			if(!file.exists() || !file.isFile()){
				return null;
			}
			else{
				return ImageIO.read(file);
			}
		}
		catch(Throwable e){
			GuiLog.getLog().warn("加载图片异常! 路径："+path+", 原因:"+e.getMessage());
			return null;
		}
	}
	
	/**
	 * A missing car picture means no image at all, even when a plate picture exists.
	 */
	private BufferedImage loadImage(String bigPath,String smallPath,Dimension picSize){
		BufferedImage bigImage=loadImage(bigPath);
		if(bigImage==null){
			return null;
		}
		BufferedImage smallImage=loadImage(smallPath);
		return createImage(bigImage,smallImage,picSize);
	}
	
	private BufferedImage createImage(BufferedImage bigImage,BufferedImage smallImage,Dimension picSize){
		if(bigImage==null){
			return null;
		}
		// Without a target size there is nothing to compose into, so the plate thumbnail is
		// dropped.
		if(picSize==null){
			return bigImage;
		}
		int bigWith=picSize.width;
		int bigHeight=picSize.height;
		try{
			BufferedImage newImage=new BufferedImage(bigWith, bigHeight, bigImage.getType());
			Graphics g=newImage.getGraphics();
			try{
				Image image=bigImage.getScaledInstance(bigWith, bigHeight, BufferedImage.SCALE_SMOOTH);
				g.drawImage(image, 0, 0, null);
				if(smallImage!=null){
					int smallImageWidth=smallImage.getWidth();
					if(smallImageWidth>110){
						smallImageWidth=110;
					}
					int smallImageHegiht=smallImage.getHeight();
					if(smallImageHegiht>45){
						smallImageHegiht=45;
					}
					// The thumbnail is capped at 110x45 and scaled by the root frame size against
					// a 1280x768 base; for a 1920-wide root and a 110-wide plate, 1920*110/1280 -
					// 10 = 155 pixels.
					int smallWidth=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * smallImageWidth/1280.0)-10;
					int smallHeight=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * smallImageHegiht/768.0);
					// The thumbnail is clamped to the target size so the bottom-left placement
					// below never needs a negative width or height.
					if(smallWidth>bigWith){
						smallWidth=bigWith;
					}
					if(smallHeight>bigHeight){
						smallHeight=bigHeight;
					}
					Image resized=SwingUtil.resizeImage((Image)smallImage, smallWidth, smallHeight);
					int marginLeft=0;
					int marginBottom=3;
					int x=marginLeft;
					// It sits 3 pixels above the bottom edge; y is floored at 0 when the thumbnail
					// is as tall as the target.
					int y=bigHeight-marginBottom-smallHeight;
					if(y<0){
						y=0;
					}
					g.drawImage(resized, x, y, null);
				}
			}
			finally{
				g.dispose();
			}
			return newImage;
		}
		catch(Throwable e){
			// If composing fails (for example, an image type that cannot back a new
			// BufferedImage), the plain scaled car picture is shown, and if that fails too, the
			// unscaled one.
			try{
				return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
			}
			catch(Throwable ex){
				return bigImage;
			}
		}
	}
	
	private void loadExitPic(){
		Image image=null;
		try{
			boolean noneExitCaptures=true;
			final PassSession session=passSession;
			if(session.getPlateRecognizedEvent()!=null){
				image=loadImage(session.getPlateRecognizedEvent().getPicPath(),
						session.getPlateRecognizedEvent().getPlateSmallPath(), exitPicSize);
			}
			if(image==null && session.getReadPassportNumberEvent()!=null){
				//离场抓拍
				List<CaptureEvent> list=session.getReadPassportNumberEvent().getCaptures();
				if(list!=null && !list.isEmpty()){
					CaptureEvent the_one=null;
					for(CaptureEvent ce:list){
						if(ce!=null){
							int picture_use=ce.getPicture_use();
							if(picture_use==1){
								the_one=ce;
								break;
							}
						}
					}
					final CaptureEvent chosen=the_one;
					if(chosen != null && chosen.getCaptureHandle()!=null){
						if(chosen.getCaptureHandle().isDone()){
							// Only the capture with picture_use 1 counts; if it is done, the image
							// loads synchronously here, and a failed or nonzero result leaves
							// image null so the no-picture fallback below applies.
							if(chosen.getCaptureHandle().getException()==null){
								Integer resultCode=(Integer)chosen.getCaptureHandle().getResult();
								if(resultCode!=null && resultCode==0){
									BufferedImage cap=loadImage(chosen.getImgLocalPath());
									if(cap!=null){
										if(exitPicSize!=null){
											image=SwingUtil.resizeImage((Image)cap, exitPicSize.width, exitPicSize.height);
										}
										else{
											image=cap;
										}
									}
								}
							}
						}
						else{
							// Clearing this flag keeps the no-picture image below from overwriting
							// the loading text; the listener fills the label once the capture
							// finishes.
							noneExitCaptures=false;
							setLoading(exitPicLabel, "抓拍图片中...");
							chosen.getCaptureHandle().addCompleteListener(new OperationFuture.CompleteListener<Integer>(){
								@Override
								public void operationComplete(OperationFuture<Integer> future) {
									Image image=null;
									// This runs on whatever thread completes the capture, so the
									// file is read here and only the icon update is handed to the
									// Swing thread.
									if(!future.isCancelled() && future.getException()==null){
										 Integer resultCode=(Integer)future.getResult();
										 if(resultCode!=null && resultCode==0){
											 BufferedImage cap=loadImage(chosen.getImgLocalPath());
											 if(cap!=null){
												 if(exitPicSize!=null){
													image=SwingUtil.resizeImage((Image)cap, exitPicSize.width, exitPicSize.height);
												 }
												 else{
													image=cap;
												 }
											 }
										 }
									}
									displayPic(image);
								}

								private void displayPic(Image image){
									if(image==null){
										image=getNoPicImage0(exitPicSize);
									}
									if(image!=null){
										final Image imageCopy=image;
										SwingUtil.invokeLater(new Runnable(){
											@Override
											public void run() {
												ImageIcon icon=new ImageIcon(imageCopy);
												exitPicLabel.setIcon(icon);
												exitPicLabel.setText(null);
											}
										});
									}
								}

								@Override
								public void waitCompleteTimeout() {
									// A timed-out capture shows the no-picture image instead of
									// leaving the loading text up forever.
									displayPic(null);
								}
							});
						}
					}
				}
			}

			if(image==null && noneExitCaptures){
				image=getNoPicImage0(exitPicSize);
			}
			if(image!=null){
				ImageIcon icon=new ImageIcon(image);
				exitPicLabel.setIcon(icon);
				exitPicLabel.setText(null);
			}
		}
		catch(Exception e){
			GuiLog.getLog().warn("",e);
		}
	}
	
	/**
	 * Puts the loading icon and message centered in the label, changing alignment only when it
	 * differs.
	 */
	private void setLoading(JLabel imageLabel,String msg){
		int current=imageLabel.getHorizontalTextPosition();
		if(current!=SwingConstants.TRAILING){
			imageLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
		}
		current=imageLabel.getVerticalTextPosition();
		if(current!=SwingConstants.CENTER){
			imageLabel.setVerticalTextPosition(SwingConstants.CENTER);
		}
		current=imageLabel.getHorizontalAlignment();
		if(current!=SwingConstants.CENTER){
			imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}
		Image load=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
		if(load==null){
			imageLabel.setIcon(null);
		}
		else{
			imageLabel.setIcon(new ImageIcon(load));
		}
		imageLabel.setText(msg);
	}
	
	private void loadEnterPic(){
		try{
			CarparkPresenceRecord record=getEnterRecord();
			if(record==null){
				enterPicLabel.setIcon(getNoPicImage(enterPicSize));
				enterPicLabel.setText(null);
				return;
			}
			final String enterCarPic=record.getEnter_car_pic();
			final String enterPlatePic=record.getEnter_plate_pic();
			if(enterCarPic==null||enterCarPic.length()==0){
				enterPicLabel.setIcon(getNoPicImage(enterPicSize));
				enterPicLabel.setText(null);
				return;
			}
			
			RecordSaveService saveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			String path=saveService.getLocalPicPath(enterCarPic);
			String localCarPath=null;
			String localPlatePath=null;
			// The service's local copy is tried first and the raw stored path second; only when
			// both are missing is the picture fetched from the entering host.
			File file=new File(path);
			if(file.exists() && file.isFile()){
				localCarPath=file.getAbsolutePath();
			}
			else{
				file=new File(enterCarPic);
				if(file.exists() && file.isFile()){
					localCarPath=file.getAbsolutePath();
				}
			}
			if(enterPlatePic!=null && enterPlatePic.length()>0){
				path=saveService.getLocalPicPath(enterPlatePic);
				file=new File(path);
				if(file.exists() && file.isFile()){
					localPlatePath=file.getAbsolutePath();
				}
				else{
					file=new File(enterPlatePic);
					if(file.exists() && file.isFile()){
						localPlatePath=file.getAbsolutePath();
					}
				}
			}
			
			if(localCarPath!=null){
				// A missing plate path is fine: loadImage then composes the car picture alone.
				Image image=loadImage(localCarPath,localPlatePath,enterPicSize);
				if(image==null){
					enterPicLabel.setIcon(getNoPicImage(enterPicSize));
					enterPicLabel.setText(null);
				}
				else{
					enterPicLabel.setIcon(new ImageIcon(image));
					enterPicLabel.setText(null);
				}
			}
			else{
				ApplicationService appservice=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				List<String> picPaths=new ArrayList<String>(2);
				picPaths.add(enterCarPic);
				if(enterPlatePic!=null && enterPlatePic.length()>0){
					picPaths.add(enterPlatePic);
				}
				// The plate at request time is kept so a late remote result for an earlier vehicle
				// is dropped if the plate field has changed since.
				final String plate=plateTextPanel.getPlate();
				setLoading(enterPicLabel, "正在加载图片...");
				final OperationFuture<Map<String,BufferedImage>> op=appservice.asynLoadRemotePic(record
						.getEnter_host_no(), picPaths.toArray(new String[picPaths.size()]));
				op.addCompleteListener(new OperationFuture.CompleteListener<Map<String,BufferedImage>>(){
					@Override
					public void operationComplete(OperationFuture<Map<String, BufferedImage>> future) {
						if(future.isCancelled()|| future.getException()!=null){
							setNopic();
						}
						else{
							Map<String, BufferedImage> pictures=future.getResult();
							if(pictures==null){
								setNopic();
							}
							else{
								// The map is keyed by the same path strings that were sent, so the
								// lookup uses the record's values unchanged.
								final BufferedImage bigPic=pictures.get(enterCarPic);
								if(bigPic==null){
									setNopic();
								}
								else{
									final BufferedImage smallPic;
									if(enterPlatePic!=null && enterPlatePic.length()>0){
										smallPic=pictures.get(enterPlatePic);
									}
									else{
										smallPic=null;
									}
									SwingUtil.invokeLater(new Runnable(){
										@Override
										public void run() {
											String plate1=plateTextPanel.getPlate();
											if(plate1==null){
												plate1="";
											}
											// A null plate is compared as an empty string, so a
											// field that was empty at request time still matches
											// an empty field now.
											if(plate1.equals(plate)){
												BufferedImage composed=createImage(bigPic,
														smallPic, enterPicSize);
												if(composed==null){
													enterPicLabel.setIcon(getNoPicImage(enterPicSize));
													enterPicLabel.setText(null);
												}
												else{
													enterPicLabel.setIcon(new ImageIcon(composed));
													enterPicLabel.setText(null);
												}
											}
										}
									});
								}
							}
						}
					}

					@Override
					public void waitCompleteTimeout() {
						setNopic();
					}
					
					private void setNopic(){
						SwingUtil.invokeLater(new Runnable(){
							@Override
							public void run() {
								String plate1=plateTextPanel.getPlate();
								if(plate1==null){
									plate1="";
								}
								if(plate1.equals(plate)){
									enterPicLabel.setIcon(getNoPicImage(enterPicSize));
									enterPicLabel.setText(null);
								}
							}
						});
					}
				});
			}
		}
		catch(Exception e){
			GuiLog.getLog().warn("",e);
			try{
				enterPicLabel.setIcon(getNoPicImage(enterPicSize));
				enterPicLabel.setText(null);
			}
			catch(Exception ex){
			}
		}
	}
	
	@Override
	public void onRemove() {
		// Set first so any callback that checks it stops before touching components being torn
		// down.
		removed=true;
		plateTextPanel.distory0();
		plateTextPanel.getLeftButton().removeActionListener(this);
		plateTextPanel.getRightButton().removeActionListener(this);
		if(selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
			selectplatePopupMenu.setVisible(false);
		}
		OpencvFrame defaultInstance=OpencvFrame.getDefaultInstance(false);
		// The shared preview frame is hidden only if this panel owns it, so another panel's
		// preview stays open.
		if(defaultInstance!=null && defaultInstance.getAttach()==this){
			if(defaultInstance.isVisible()){
				defaultInstance.setVisible(false);
			}
		}
		if(waitPayingDialog!=null){
			if(waitPayingDialog.isVisible()){
				waitPayingDialog.dispose();
			}
			// A pending payment wait is cancelled even if its dialog is already closed.
			if(waitPayingDialog.sc!=null && !waitPayingDialog.sc.isCancelled()){
				waitPayingDialog.sc.cancel(true);
			}
		}
	}
	@Override
	public void onPressEnter() {
		doOK();
	}
	
	private void doLikeSelect(){
		String text=plateTextPanel.getTextField().getText();
		String normalized=text;
		if(normalized==null){
			normalized="";
		}
		else{
			normalized=normalized.trim();
		}
		normalized=normalized.toUpperCase();
		normalized=normalized.replaceAll("\u3000", "");
		normalized=normalized.replaceAll(" ", "");
		normalized=normalized.replaceAll("I", "1");
		// The text is written back only when it changed, so setting it does not fire an edit for
		// nothing.
		if(!normalized.equals(text)){
			plateTextPanel.getTextField().setText(normalized);
			text=normalized;
		}
		// A single character is too little to query, so the suggestion popup is hidden instead.
		if(text==null || text.length()<=1){
			if(selectplatePopupMenu!=null && selectplatePopupMenu.isVisible()){
				selectplatePopupMenu.setVisible(false);
			}
			return;
		}
		plateQueryQueue0.offer(text);
		queryPlateResult0();
		// The exact plate lookup waits for five or more characters; shorter text only feeds the
		// fuzzy query.
		if(text.length()>=5){
			setPlateResult();
		}
	}
}
