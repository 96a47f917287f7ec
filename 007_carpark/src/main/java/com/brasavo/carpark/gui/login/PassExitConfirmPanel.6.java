package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.javacv.CaptureCallback;
import com.brasavo.javacv.OpencvFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Exit confirmation panel for a pass session. Handlers first check whether this panel is the one
 * selected in the dialog. If it is, they act on the user's choice. If it is not, they only re-sync
 * the combo boxes from session state.
 */
public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel,ActionListener,MouseListener
{
	private PassSession passSession;
	private MainPassConfirmDialog confirmDialog;
	
	private JScrollPane enterPicSelectScrPane;
	private JPanel enterPicSelectPanel;

	
	
	private JPanel certificatesPanel;
	private Dimension certificatesPicSize;
	private JLabel certificatesPicLabel;

	private volatile Component panel1TopSelectP=null;

	private PlateInputPanel plateTextPanel;
	
	
	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	/**
	 * Set to false while carTypeSelect is being filled or reset by code, so the resulting
	 * "cartypeselect" events do not trigger a recharge.
	 */
	private volatile boolean canactionCartype=true;
	private JComboBox<ComboBoxEntry<CarparkDiscountProject>> dicountPojSelect;
	/**
	 * Same guard as canactionCartype, for dicountPojSelect.
	 */
	private volatile boolean canactionDiscountpoj=true;
	private JButton okButton;
	
	
	
	

	
	/**
	 * One clickable entry in the entry-picture list. querypassportNumber is the number used to
	 * look up the presence record. reloadPlate is the plate the session is restarted with when
	 * this entry is chosen.
	 */
	private class SelectPicPnaelx extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private JButton button=new JButton();
		private String querypassportNumber;//用于查询在场记录的号
		private String reloadPlate;//选中后重新加载用的车牌
		/**
		 * Only one entry in enterPicSelectPanel should have selected=true. onClickSelectPicPnaelx
		 * clears the others and marks the clicked one.
		 */
		private boolean selected;
		SelectPicPnaelx(String passportNumber,Font font,String reloadPalte0)
		{
			this.setBackground(Color.decode("#ECF0F5"));
			button.setText(passportNumber);
			button.setFont(font);
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setRolloverEnabled(false);
			this.setLayout(new BorderLayout());
			add(button,BorderLayout.CENTER);
			this.querypassportNumber=passportNumber;
			this.reloadPlate=reloadPalte0;
		}
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String cmd=e.getActionCommand();
		// Unselected panels must not change the session. Their branch below only mirrors
		// passSession back into the combo boxes.
		if(confirmDialog.isSelectedPanel(this))
		{
			if(cmd==null)return;
			if(cmd.equals("plate_left"))
			{
				plateTextPanel.popDialog(true);
			}else if(cmd.equals("plate_right"))
			{
				plateTextPanel.popDialog(false);
			}else if(cmd.equals("cancelpass"))
			{
				doCancel();
			}else if(cmd.equals("okpass"))
			{
				doOK();
			}else if(cmd.startsWith("likePlate_"))
			{
				// The text after the "likePlate_" prefix is the candidate plate, e.g.
				// "likePlate_ABC123" gives "ABC123".
				String plate=cmd.substring("likePlate_".length());
				if(plateTextPanel!=null)
				{
					plateTextPanel.setPlate(plate);
				}
				setPlateResult();
			}else if(cmd.equals("cartypeselect"))
			{
				if(!canactionCartype)return;
				
				
				@SuppressWarnings("unchecked")
				ComboBoxEntry<CarparkCarType> cb=(ComboBoxEntry<CarparkCarType>)carTypeSelect.getSelectedItem();
				CarparkCarType t=(CarparkCarType)cb.getKey();
				if(t!=null)
				{
					CarparkCarType t1=(CarparkCarType)passSession.getCarType();
					// Recharge only when the car type number actually changes. Reselecting the
					// current type does nothing.
					if(t1==null||!t.getCar_type_no().equals(t1.getCar_type_no()))
					{
						passSession.setCarType(t);
						recharge0(null, "carTypeNo",t.getCar_type_no());
					}
				}
			}else if(cmd.startsWith("selectplate_"))
			{
				Component cx=(Component)e.getSource();
				// The action source is the button inside a SelectPicPnaelx, so its parent is the
				// entry that was clicked.
				onClickSelectPicPnaelx((SelectPicPnaelx)cx.getParent());
			}
			else if(cmd.equals("selectDiscountPoject"))
			{
				if(!canactionDiscountpoj)return;
				if(dicountPojSelect==null)
				{
					return;
				}
				@SuppressWarnings("unchecked")
				ComboBoxEntry<CarparkDiscountProject> cb0=(ComboBoxEntry<CarparkDiscountProject>)dicountPojSelect.getSelectedItem();
				if(cb0==null)return;
				CarparkDiscountProject p=cb0.getKey();
				CarparkDiscountProject sp=(CarparkDiscountProject)passSession.getAttribute("GUI_SELECT_DISCOUNT");
				boolean needRechrage=false;
				String updateV=null;
				// An entry with an empty project number means "no discount". Recharge only when a
				// discount was previously set.
				if("".equals(p.getDiscount_project_no()))
				{
					if(sp!=null)
					{
						needRechrage=true;
						passSession.removeAttribute("GUI_SELECT_DISCOUNT");
						updateV="noDiscount";
					}
				}else
				{
					// Recharge only when the chosen project number differs from the one stored
					// under GUI_SELECT_DISCOUNT.
					if(sp==null||!p.getDiscount_project_no().equals(sp.getDiscount_project_no()))
					{
						needRechrage=true;
						passSession.setAttribute("GUI_SELECT_DISCOUNT", p);
						updateV=p.getDiscount_project_no();
					}
				}
				if(needRechrage)
				{
					recharge0(null, "discount",updateV);
				}
			}else if(cmd.equals("capturecet"))
			{
				OpencvFrame defaultInstance=OpencvFrame.getDefaultInstance(true);
				SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
				// Snapshots are stored under <local pic dir>/yyyyMMdd/cet. The file name combines
				// a timestamp and a 6-character random string, so two captures in the same
				// millisecond do not collide.
				File dateFile=new File(PathFinder.findLocalPicDir(), df.format(new Date()));
				File xfile=new File(dateFile, "cet");
				if(!xfile.exists())
				{
					xfile.mkdirs();
				}
				//接下来准备拍照
				String fileName="snapshot_"+System.currentTimeMillis()+"_"+RandomStringGenerator.getDefaultInstance().getNewString(6)+".jpg";
				File picFile=new File(xfile, fileName);
				final String savePath=picFile.getAbsolutePath();
				defaultInstance.setAttach(this);
				defaultInstance.setCallback(new CaptureCallback() 
				{
					@Override
					public void onCaptureSuccess(String picPath)
					{
						try
						{
							// Hide the capture window first. The finally block makes sure the
							// picture is still handled if hiding throws.
							defaultInstance.setVisible(false);
						} finally
						{
							onCapturecet(picPath);
						}
						
					}
					@Override
					public String getPicPath()
					{
						return savePath;
					}
				});
				if(defaultInstance.isVisible())
				{
					defaultInstance.toFront();
					defaultInstance.setAlwaysOnTop(true);
					defaultInstance.setState(Frame.NORMAL);
				}else
				{
					int width=defaultInstance.getWidth();
					int height=defaultInstance.getHeight();
					// A zero size means the window has never been sized. Scale a 700x500 window
					// from a 1280x768 base, e.g. a root width of 1920 gives 1050.
					if(width==0||height==0)
					{
						width=(int)(Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth()*700/1280));
						height=(int)(Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*500/768));
						defaultInstance.setSize(width, height);
					}
					int x=defaultInstance.getX();
					int y=defaultInstance.getY();
					// Center the window on the main frame's root area, clamping to 0 when the
					// window is larger than that area. Then offset by the frame's screen position.
					if(x==0||y==0)
					{
						x=(confirmDialog.getCarparkMainFrame().getRootSize().width-width)/2;
						if(x<0)x=0;
						x=x+confirmDialog.getCarparkMainFrame().getX();
						y=(confirmDialog.getCarparkMainFrame().getRootSize().height-height)/2;
						if(y<0)y=0;
						y=y+confirmDialog.getCarparkMainFrame().getY();
						defaultInstance.setLocation(x, y);
					}
					//设置logo图标
					if(defaultInstance.getIconImage()==null)
					{
						Image logo=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
						if(logo!=null)
						{
							defaultInstance.setIconImage(logo);
						}
					}
					defaultInstance.setTitle("证件抓拍");
					defaultInstance.setVisible(true);
					// Bring the window forward again after setVisible has been processed, so it
					// ends up in front of the main frame.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							defaultInstance.toFront();
							defaultInstance.setAlwaysOnTop(true);
							defaultInstance.setState(Frame.NORMAL);
						}
					});
				}
				
				
			}
		}else
		{
			if(cmd==null)
			{
				return;
			}
			if(cmd.equals("cartypeselect"))
			{
				setCarTypeInfo();
			}else if(cmd.equals("selectDiscountPoject"))
			{
				CarparkDiscountProject sp=(CarparkDiscountProject)passSession.getAttribute("GUI_SELECT_DISCOUNT");
				String selectProjecNo;
				if(sp==null)
				{
					selectProjecNo="";
				}else
				{
					selectProjecNo=sp.getDiscount_project_no();
				}
				// Find the entry whose number matches the session discount, where "" means no
				// discount. If no entry matches, the current selection stays.
				int selectIndex=dicountPojSelect.getSelectedIndex();
				int count=dicountPojSelect.getItemCount();
				int needSelectIndex=selectIndex;
				for(int i=0;i<count;i++)
				{
					ComboBoxEntry<CarparkDiscountProject> t=dicountPojSelect.getItemAt(i);
					if(selectProjecNo.equals(t.getKey().getDiscount_project_no()))
					{
						needSelectIndex=i;
						break;
					}
				}
				if(needSelectIndex!=selectIndex)
				{
					dicountPojSelect.setSelectedIndex(needSelectIndex);
				}
				return;
			}
		}
	}
	
	/**
	 * When true, the certificate picture is already loaded, so showOtherPic does not reload it.
	 * onCapturecet resets it to false.
	 */
	private boolean curentShowingOtherPic=false;
	private void showOtherPic()
	{
		if(!curentShowingOtherPic)
		{
			loadOtherPic(certificatesPicLabel, certificatesPicSize);
			curentShowingOtherPic=true;
		}
		setPanel1BottomSelectedComponent(certificatesPanel);
	}

	private boolean hasOtherPic()
	{
		boolean haPic=false;
		PassSession session=passSession;
		if(session!=null)
		{
			if(session.getReadPassportNumberEvent()!=null)
			{
				//用途不是1的抓拍都视为其它图片
				List<CaptureEvent> list=session.getReadPassportNumberEvent().getCaptures();
				if(list!=null&&!list.isEmpty())
				{
					for(CaptureEvent c:list)
					{
						if(c!=null)
						{
							// Any capture whose picture use is not 1 counts as an other picture.
							if(c.getPicture_use()!=1)
							{
								haPic=true;
								break;
							}
						}
					}
				}
			}
		}
		return haPic;
	}
	
	private void loadOtherPic(final JLabel picLabel,final Dimension picSize1)
	{
		if(picLabel==null)
		{
			return;
		}
		Image image=null;
		try
		{
			// Set to false when loading continues asynchronously. This stops the "no picture"
			// image from overwriting the loading text.
			boolean loadNoPic=true;
			PassSession session=this.passSession;
			if(session.getReadPassportNumberEvent()!=null)
			{
				List<CaptureEvent> list=session.getReadPassportNumberEvent().getCaptures();
				if(list!=null&&!list.isEmpty())
				{
					CaptureEvent ce0=null;
					for(CaptureEvent c:list)
					{
						if(c!=null)
						{
							if(c.getPicture_use()!=1)
							{
								ce0=c;
								break;
							}
						}
					}
					final CaptureEvent ce=ce0;
					if(ce!=null)
					{
						// A capture result code of 0 means success. An error, a non-zero code or a
						// missing image falls back to the no-picture image.
						if(ce.getCaptureHandle()!=null)
						{
							if(ce.getCaptureHandle().isDone())
							{
								if(ce.getCaptureHandle().getException()==null)
								{
									Integer code=(Integer)ce.getCaptureHandle().getResult();
									if(code!=null)
									{
										if(code==0)
										{
											BufferedImage cap=loadImage(ce.getImgLocalPath());
											if(cap!=null)
											{
												if(picSize1!=null)
												{
													image=SwingUtil.resizeImage(cap,picSize1.width, picSize1.height);
												}else
												{
													image=cap;
												}
											}
										}
									}
								}
							}else
							{
								loadNoPic=false;
								//不是已经完成
								setLoading(picLabel,"图片加载中...");
								ce.getCaptureHandle().addCompleteListener(new OperationFuture.CompleteListener<Integer>()
								{
									@Override
									public void operationComplete(OperationFuture<Integer> f)
									{
										Image image=null;
										if(!f.isCancelled())
										{
											if(f.getException()==null)
											{
												Integer code=(Integer)f.getResult();
												if(code!=null)
												{
													if(code==0)
													{
														//加载图片
														BufferedImage cap=loadImage(ce.getImgLocalPath());
														if(cap!=null)
														{
															if(picSize1!=null)
															{
																image=SwingUtil.resizeImage(cap,picSize1.width, picSize1.height);
															}else
															{
																image=cap;
															}
														}
														
													}
												}
											}
										}
										displayPic(image);
									}
									private void displayPic(Image image)
									{
										if(image==null)
										{
											ImageIcon imageicon=getNoPicImage(picSize1);
											if(imageicon!=null)
											{
												image=imageicon.getImage();
											}
										}
										if(image!=null)
										{
											final Image image0=image;
											// Completion may arrive off the event thread, so the
											// label is updated through invokeLater.
											SwingUtil.invokeLater(new Runnable()
											{
												@Override
												public void run()
												{
													ImageIcon icon=new ImageIcon(image0);
													picLabel.setIcon(icon);
													picLabel.setText(null);
												}
											});
										}
									}
									@Override
									public void waitCompleteTimeout()
									{
										// On a timeout, show the no-picture image instead of
										// leaving the loading text.
										displayPic(null);
									}
								});
							}
						}
					}
				}
			}
			if(image==null&&loadNoPic)
			{
				ImageIcon imageicon=getNoPicImage(picSize1);
				if(imageicon!=null)
				{
					image=imageicon.getImage();
				}
			}
			if(image!=null)
			{
				ImageIcon icon=new ImageIcon(image);
				picLabel.setIcon(icon);
				picLabel.setText(null);
			}
		}catch(Exception ex)
		{
			GuiLog.getLog().warn("",ex);
		}
	}
	
	private void onCapturecet(String path)
	{
		Image img;
		curentShowingOtherPic=false;
		try
		{
			img=ImageIO.read(new File(path));
		}catch(Throwable ex)
		{
			// If the snapshot cannot be read, raise an information event and leave the session's
			// captures unchanged.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "抓拍证件图片失败！", 4));
			return;
		}
		if(certificatesPicSize!=null)
		{
			img=SwingUtil.resizeImage(img, certificatesPicSize.width, certificatesPicSize.height);
		}
		certificatesPicLabel.setText(null);
		certificatesPicLabel.setIcon(new ImageIcon(img));
		setPanel1BottomSelectedComponent(certificatesPanel);
		
		CaptureEvent certCapture=null;
		List<CaptureEvent> clist=passSession.getReadPassportNumberEvent().getCaptures();
		if(clist!=null&&!clist.isEmpty())
		{
			for(CaptureEvent e:clist)
			{
				// Picture use 8 marks the certificate capture. There is at most one: it is updated
				// if present, otherwise added with a future that is already completed with code 0.
				if(e.getPicture_use()==8)
				{
					certCapture=e;
					break;
				}
			}
		}
		if(certCapture==null)
		{
			OperationFutureHandler<Integer> captureHandle=ServiceUtil.getServiceContext().createOperationFuture();
			captureHandle.setResult(0);
			certCapture=new CaptureEvent(null, path, 8, 8, captureHandle, System.currentTimeMillis(),passSession.getPassChannel().getChannelNo());
			passSession.getReadPassportNumberEvent().addCaptureEvent(certCapture);
		}else
		{
			certCapture.setImgLocalPath(path);
			certCapture.setCaptureTimeMills(System.currentTimeMillis());
		}
		//按策略给证件抓拍免费减免
		Cost cost=(Cost)passSession.getAttribute("pass_cost");
		if(cost!=null)
		{
			if(cost.getCash().doubleValue()>0)
			{
				String v=ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("ZHENGJIAN_CAPTURE");
				// A strategy value that is missing or empty counts as "0", which grants the free
				// discount.
				if(v==null||v.length()==0)
				{
					v="0";
				}
				// A certificate capture on a charged exit applies a built-in 100-value discount
				// with number "certificates_free". The discount list is refreshed after the
				// recharge.
				if("0".equals(v))
				{
					CarparkDiscountProject p=new CarparkDiscountProject();
					p.setId(0L);
					p.setDiscount_method(2);
					p.setDiscount_project_name("证件抓拍免费");
					p.setDiscount_value(100);
					p.setDiscount_project_no("certificates_free");
					p.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					p.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					p.setCreated_time(new Date());
					p.setLast_updated_time(p.getCreated_time());
					passSession.setAttribute("GUI_SELECT_DISCOUNT",p);
					recharge0(new Runnable()
					{
						@Override
						public void run()
						{
							setDiscountInfo();
						}
						
					}, "discount","certificates_free");
				}
			}
		}
	}
	
	private void onClickSelectPicPnaelx(final SelectPicPnaelx p)
	{
		// Ignored unless the entry list is showing, the entry is not already selected, and no
		// other reload is running. The OK button being disabled serves as the busy flag.
		if(panel1TopSelectP!=enterPicSelectScrPane)return;
		if(p.selected)return;
		if(!okButton.isEnabled())return;
		plateTextPanel.disable0();
		if(carTypeSelect!=null)
		{
			carTypeSelect.setEnabled(false);
		}
		if(dicountPojSelect!=null)
		{
			dicountPojSelect.setEnabled(false);
		}
		okButton.setEnabled(false);

		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Restart the session with the chosen plate as medium type 6. GUI_CONFIRM is
					// set only for the duration of doStartSession, and the user's discount choice
					// is dropped.
					passSession.getReadPassportNumberEvent().setPlateNumber(p.reloadPlate);
					passSession.getReadPassportNumberEvent().setPassportMediumType(6);
					passSession.getReadPassportNumberEvent().setPassportNumber(p.reloadPlate);
					passSession.getReadPassportNumberEvent().setQueryPreseceRecordPassportNumber(p.querypassportNumber);
					passSession.setAttribute("GUI_CONFIRM", Boolean.TRUE);
					passSession.removeAttribute("GUI_SELECT_DISCOUNT");
					try
					{
						//删除不必要的证件抓拍
						CaptureEvent certCapture=null;
						List<CaptureEvent> clist=passSession.getReadPassportNumberEvent().getCaptures();
						if(clist!=null&&!clist.isEmpty())
						{
							for(CaptureEvent e:clist)
							{
								if(e.getPicture_use()==8)
								{
									certCapture=e;
									break;
								}
							}
						}
						if(certCapture!=null)
						{
							if(clist!=null)
							{
								// A certificate capture belongs to the previous vehicle, so it is
								// removed before the session restarts.
								clist.remove(certCapture);
							}
						}
						
						passSession.getPassChannel().doStartSession(passSession);
					}finally
					{
						passSession.removeAttribute("GUI_CONFIRM");
					}
				}catch(Throwable ex)
				{
					GuiLog.getLog().warn("",ex);
				}finally
				{
					//更新GUI
					SwingUtil.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{

								setExitInfo();
								setEnterInfo();
								setCostInfo();
								setPassportInfo();
								setDiscountInfo();
								int count=enterPicSelectPanel.getComponentCount();
								for(int i=0;i<count;i++)
								{
									Component c=enterPicSelectPanel.getComponent(i);
									if(c!=null)
									{
										if(c instanceof SelectPicPnaelx)
										{
											SelectPicPnaelx pan=(SelectPicPnaelx)c;
											if(pan.selected)
											{
												pan.selected=false;
												pan.setBorder(BorderFactory.createEmptyBorder());
											}
										}
									}
								}
								// Border width scales with screen height: 2px at 768, e.g. 3px at
								// 1080.
								int borderSize=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*2/768);
								p.setBorder(BorderFactory.createLineBorder(Color.decode("#FC8E22"), borderSize));
								p.selected=true;
								setPanel1TopSelectedComponent(enterPicSelectScrPane);
							}finally
							{
								plateTextPanel.enable0();
								if(carTypeSelect!=null)
								{
									carTypeSelect.setEnabled(true);
								}
								if(dicountPojSelect!=null)
								{
									dicountPojSelect.setEnabled(true);
								}
								okButton.setEnabled(true);
							}
						}
					});
				}
			}
		});
	}
}
