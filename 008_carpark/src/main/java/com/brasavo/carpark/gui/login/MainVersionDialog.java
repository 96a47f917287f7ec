/*
 * A Swing dialog that shows the running version and, in online mode, looks up the latest version
 * and drives download and install of upgrade files. createDialog picks an owner window, sizes the
 * dialog from the root height and sets the title, while init0 lays out the labels and picks the
 * first status check. checkLaestVersion and the UpgradeService callbacks update msgLabel and
 * downloadLabel through SwingUtil.invokeLater. They also set onclickCmd and canDownLoadVersion,
 * which mouseClicked reads and clears to start a download or an install.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.DownloadUpgradeFileCallback;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.vo.DownloadUpgradeVo;
import com.brasavo.framework.KeyValueEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MainVersionDialog extends MacDialog implements MouseListener,DownloadUpgradeFileCallback{

	private static final long serialVersionUID = 1381096850198479685L;
	private Dimension rootSize;
	private boolean checkOnlineUpgrade;
	private JLabel titleLabel;
	private JLabel currentVersionLabel;
	private JLabel msgLabel;
	/**
	 * Holds "dowloadversion", "installversion=" followed by a version, or null when a click on
	 * msgLabel should do nothing.
	 */
	private String onclickCmd;
	/**
	 * Latest version entry whose key is the version string; it is set together with the
	 * "dowloadversion" command and handed to downloadWanUpgradeFile.
	 */
	private KeyValueEntry<String, String> canDownLoadVersion;
	private ImageIcon downloadIcon;
	private ImageIcon loadingIcon;
	private JLabel downloadLabel;
	/**
	 * A null rootSize falls back to the screen size. Both default dialog dimensions scale from the
	 * root height on a 768 base, so a height of 1080 gives round(534.375)=534 by
	 * round(281.25)=281.
	 */
	public static MainVersionDialog createDialog(Component parentComponent,Dimension rootSize,Dimension dialogSize,boolean checkOnlineUpgrade){
		if(rootSize==null) {
			rootSize=SwingUtil.getScreenSize();
		}
		MainVersionDialog instance;
		 if (parentComponent == null) {
            instance = new MainVersionDialog();
        } else {
            Window window = SwingUtil.getWindowForComponent(parentComponent);
            if (window instanceof Frame) {
            	instance = new MainVersionDialog((Frame) window, false);
            }else if(window instanceof Dialog) {
            	instance = new MainVersionDialog((Dialog) window, false);
            }else if(window instanceof Window) {
            	instance = new MainVersionDialog((Window) window, false);
            }else {
            	instance = new MainVersionDialog();
            }
        }
		if(dialogSize==null){
			int width=(int) Math.round(rootSize.getHeight()*380/768);
			int height=(int) Math.round(rootSize.getHeight()*200/768);
			dialogSize=new Dimension( width,height);
		}
		// These fields are assigned before init because init0 reads both rootSize and
		// checkOnlineUpgrade.
		instance.checkOnlineUpgrade=checkOnlineUpgrade;
		instance.rootSize=rootSize;
		instance.init(dialogSize, parentComponent);
		// A host_use value of 3 titles the dialog as booth client plus management server, 2 as
		// management server, and any other value as booth client.
		int deployType =ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
		String tit;
		if(deployType==3){
			tit="岗亭客户端+管理服务器";
        }else if(deployType==2){
        	tit="管理服务器";
        }else{
        	tit="岗亭客户端";
        }
		instance.setTitleInfo("        "+tit);
		return instance;
	}
	/**
	 * Used when there is no parent component or the owner is not a Frame, Dialog or Window.
	 */
	public MainVersionDialog() {
	}
	public MainVersionDialog(Frame owner,boolean modal){
		 super(owner,null, modal);
	}
	public MainVersionDialog(Window owner, boolean modal) {
		 super(owner,null, modal);
	}
	
	public MainVersionDialog(Dialog owner, boolean modal) {
		super(owner,null,modal);
	}

	@Override
	protected void init0(JPanel body,Dimension panelSize,Component parentComponent) {
		 showCloseButton(getTitileBarHeight());
		 body.setLayout(new XYLayout());
		 // Fonts scale with the root height on a 760 base: at 1080, sizes 12, 14 and 16 become 17,
		 // 20 and 23.
		 int font12Size=(int) Math.round(12/760.0*rootSize.height);
		 int font13Size=(int) Math.round(13/760.0*rootSize.height);
		 int font14Size=(int) Math.round(14/760.0*rootSize.height);
		 int font16Size=(int) Math.round(16/760.0*rootSize.height);
		 String fontName=SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD);
		 Font font12=new Font(fontName,Font.PLAIN,font12Size);
		 Font font13=new Font(fontName,Font.PLAIN,font13Size);
		 Font font14=new Font(fontName,Font.PLAIN,font14Size);
		 Font font16=new Font(fontName,Font.BOLD,font16Size);
		 int margin=(int) Math.round(20/760.0*rootSize.height);
		 int labelHeight=(int) Math.round(30/760.0*rootSize.height);
		 int buttonHeight=(int) Math.round(25/760.0*rootSize.height);
		 // buttonY is the bottom edge minus the margin, and marginTop splits the remaining height
		 // among three label rows. At a root height of 1080 and a panel height of 281: margin 28,
		 // label 43, button 36, buttonY 217, and marginTop (217-129)/3 = 29.
		 int buttonY=panelSize.height-margin-buttonHeight;
		 int marginTop=(buttonY-3*labelHeight)/3;
		 int w=panelSize.width-2*margin;
		 int y=marginTop;
		 // Without the online check the download row is absent, so the three labels start one row
		 // lower.
		 if(!checkOnlineUpgrade) {
			 y+=labelHeight;
		 }
		 int h=labelHeight;
		 int x=margin;
		 //当前版本为:
		 titleLabel =new JLabel("当前版本为:");
		 titleLabel.setFont(font14);
		 titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		 body.add(titleLabel,new XYConstraints(x, y, w, h));
		 
		 y+=(h+marginTop);
		 currentVersionLabel=new JLabel(ServiceUtil.getServiceContext().getVersion());
		 currentVersionLabel.setFont(font16);
		 currentVersionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		 body.add(currentVersionLabel,new XYConstraints(x, y, w, h));
		 
		 y+=(h+marginTop);
		 msgLabel =new JLabel();
		 msgLabel.setFont(font13);
		 msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
		 // Clicks on the message label reach mouseClicked, which acts only when onclickCmd is set.
		 msgLabel.addMouseListener(this);
		 body.add(msgLabel,new XYConstraints(x, y, w, h));
		 if(!checkOnlineUpgrade) {
			 //本地版本更新
			 return;
		 }
		 // downloadLabel sits directly under msgLabel with no gap and exists only in online mode,
		 // so the callbacks null-check it.
		 y+=h;
		 downloadLabel =new JLabel();
		 downloadLabel.setFont(font12);
		 downloadLabel.setForeground(Color.decode("#2b425b"));
		 downloadLabel.setHorizontalAlignment(SwingConstants.CENTER);
		 body.add(downloadLabel,new XYConstraints(x, y, w, h));
		 UpgradeService upgradeService=ServiceUtil.getServiceContext().getService(UpgradeService.class);
		 String canInstallVersion=upgradeService.getCanInstallVersion();

		 // With no WAN, a downloaded version is offered for install only if it is newer than the
		 // running one; otherwise a red warning shows. Either way the method returns without any
		 // network check.
		 if(!ServiceUtil.getServiceContext().isWanOk()){
			 if(canInstallVersion==null || canInstallVersion.length()==0 ||  !upgradeService.isNeedUpGrade(canInstallVersion)){
				 msgLabel.setForeground(new Color(237,120,118));
				 msgLabel.setText("无法连接互联网，无法检测软件是否有更新!");
			 }else{
				 
				 //存在已经下载的版本可以更新.
				 msgLabel.setForeground(new Color(20,138,224));
				 onclickCmd="installversion="+canInstallVersion;
				 msgLabel.setText("新版本："+canInstallVersion+" 已下载，点此进行安装升级");
				 msgLabel.setToolTipText("点击此处进行软件升级，这将会重启软件。");
				 msgLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			 }
			 return;
		 }
		//正在下载升级文件
		 if(upgradeService.isDownloadingWanUpgradeFile()) {
			 boolean success=upgradeService.addDownloadingWanUpgradeFileCallback(this);
			 if(!success) {
				 checkLaestVersion(canInstallVersion);
			 }
			 return;
		 }
		checkLaestVersion(canInstallVersion);
	}
	/**
	 * Shows a loading state, then asks for the latest version on the worker pool. The result is
	 * applied back on the event thread.
	 */
	private void checkLaestVersion(String canInstallVersion){
		 msgLabel.setForeground(new Color(20,138,224));
		 msgLabel.setIcon(getLoadingIcon());
		 msgLabel.addMouseListener(this);
		 msgLabel.setText("正在检测软件是否有更新...");
		
		 ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			 @Override
			public void run() {
					KeyValueEntry<String, String> newVersion=null;
					 try{
						 UpgradeService upgradeService=ServiceUtil.getServiceContext().getService(UpgradeService.class);
						 newVersion=upgradeService.obtainWanLatestVerion();
					 }catch(Exception ex){
						 GuiLog.getLog().warn("", ex);
					 }finally{
						 // The result is copied to an effectively final local so the inner
						 // Runnable can capture it; the finally block makes sure the label is
						 // updated even when the lookup throws.
						 KeyValueEntry<String, String> latetVersionEntry=newVersion;
						 SwingUtil.invokeLater(new Runnable(){

							@Override
							public void run() {
								if(latetVersionEntry!=null){
									UpgradeService upgradeService=ServiceUtil.getServiceContext().getService(UpgradeService.class);
									// When the latest version is newer, an install is offered only
									// if it equals the already downloaded canInstallVersion;
									// otherwise a download of the latest entry is offered.
									if(upgradeService.isNeedUpGrade(latetVersionEntry.getKey())){
										//可以更新.
										if(canInstallVersion==null || canInstallVersion.length()==0 || !canInstallVersion.equals(latetVersionEntry.getKey())){
											msgLabel.setIcon(null);
											canDownLoadVersion=latetVersionEntry;
											onclickCmd="dowloadversion";
											msgLabel.setText("检测到新版本："+latetVersionEntry.getKey() +" 可升级，点此进行下载新版本");
											msgLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
											msgLabel.setToolTipText("点击此处进行下载新版本升级文件。");
										}else{
											msgLabel.setIcon(null);
											onclickCmd="installversion="+canInstallVersion;
											msgLabel.setText("新版本："+canInstallVersion+" 已下载，点此进行安装升级");
											msgLabel.setToolTipText("点击此处进行软件升级，这将会重启软件。");
											msgLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
										}
									}else{
										msgLabel.setIcon(null);
										msgLabel.setText("您当前版本："+ServiceUtil.getServiceContext().getVersion()+" 已经是最新。");
									}
								}else{
									msgLabel.setForeground(new Color(237,120,118));
									msgLabel.setIcon(null);
									msgLabel.setText("无法获取软件最新版本信息");
								}
							}
							 
						 });
						 
					 }
			}
	 });
	 }
	private ImageIcon getLoadingIcon(){
		if(loadingIcon==null){
			loadingIcon=new ImageIcon(CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1"));
		}
		return loadingIcon;
	}
	private ImageIcon getDownloadIcon(){
		if(downloadIcon==null){
			Image img=CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("downloading_349");
			// The download icon is resized to a square of 13/760 of the root height, so 18 pixels
			// at a root height of 1080.
			int wh=(int) Math.round(13/760.0*rootSize.height);
			downloadIcon=new ImageIcon(SwingUtil.resizeImage(img, wh, wh));
		}
		return downloadIcon;
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		  // The command is cleared before acting, so repeated clicks do nothing until a callback
		  // sets a new command.
		  String cmd=onclickCmd;
		 if(cmd!=null){
			 if("dowloadversion".equals(cmd) && canDownLoadVersion!=null){
				 KeyValueEntry<String, String> dv=canDownLoadVersion;
				 onclickCmd=null;
				 canDownLoadVersion=null;
				 msgLabel.setIcon(getLoadingIcon());
				 msgLabel.setText("正在下载新版本: "+dv.getKey() +" 的升级文件...");
				 UpgradeService upgradeService=ServiceUtil.getServiceContext().getService(UpgradeService.class);
				 // Passing this dialog as the callback routes progress, check, prepare and error
				 // events back into its labels.
				 upgradeService.downloadWanUpgradeFile(dv, this);
			 }else if(cmd.startsWith("installversion=")){
				 onclickCmd=null;
				 // For "installversion=5.2.1" the substring yields "5.2.1". doUpGrade then runs on
				 // a daemon thread so the event thread stays free while data is saved and the
				 // software restarts.
				 final String ve=cmd.substring("installversion=".length());
				 msgLabel.setText("正在保存数据，重启软件...");
				 Thread t=new Thread(new Runnable(){
					@Override
					public void run() {
						 UpgradeService upgradeService=ServiceUtil.getServiceContext().getService(UpgradeService.class);
						 upgradeService.doUpGrade(ve);
					}
					 
				 });
				 t.setDaemon(true);
				 t.start();
			 }
		 }
	}
	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
	@Override
	public void onDownloading(final DownloadUpgradeVo vo) {
		if(vo==null) {
			return;
		}
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				 if(msgLabel!=null){
					 Icon res=getLoadingIcon();
					 Icon ti=msgLabel.getIcon();
					 // The icon is replaced only when it differs, which avoids resetting it on
					 // every progress tick.
					 if(res!=ti){
						 msgLabel.setIcon(res);
					 }
					 // The file size is shown only when a positive total is known; otherwise
					 // generic downloading text is used.
					 if(vo.getTotalBytes()>0) {
						 msgLabel.setText("正在下载 "+vo.getVersion()+" 升级文件, 文件大小："+vo.getToalBytesDes());
					 }else {
						 msgLabel.setText("正在下载新版本: "+vo.getVersion() +" 的升级文件...");
					 }
				 }
				 if(downloadLabel!=null){
					Icon r=getDownloadIcon();
					 Icon ti=downloadLabel.getIcon();
					 if(r!=ti){
						 downloadLabel.setIcon(r);
					 }
					 downloadLabel.setText("已下载:"+vo.getFinishBytesDes()+"，下载速度:"+vo.getDonwlondRateDes()+"，剩余时间:"+vo.getRemainTimeDes());
				 }
			}
			
		});
	}
	@Override
	public void onDownloadFinishAndCheckUpgrateFile(File file,String version) {
		displayMsg("升级文件下载成功，正在校验文件...", null);
	}
	@Override
	public void onPrepareUpgrateFile(File file, String version) {
			displayMsg("正在初始化升级文件...", null);
	}
	@Override
	public void canUpreateFile(File file,final String version) {
		  SwingUtil.invokeLater(new Runnable(){
				@Override
				public void run() {
					if(msgLabel!=null){
						msgLabel.setIcon(null);
						msgLabel.setForeground(new Color(20,138,224));
						onclickCmd="installversion="+version;
						msgLabel.setText("新版本："+version+" 已下载，点此进行安装升级");
						msgLabel.setToolTipText("点击此处进行软件升级，这将会重启软件。");
						msgLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
					 }
					if(downloadLabel!=null){
						if(downloadLabel.getText()!=null){
						   downloadLabel.setText(null);
						}
						if(downloadLabel.getIcon()!=null){
							downloadLabel.setIcon(null);
						}
					}
				}
			  });
		
	}
	/**
	 * A null colour keeps the current foreground. The message loses its icon, tooltip and hand
	 * cursor, but onclickCmd is left as it is.
	 */
	private void displayMsg(final String msg,final Color cl) {
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				 if(msgLabel!=null){
					    msgLabel.setIcon(null);
						if(cl!=null) {
							msgLabel.setForeground(cl);
						}
						msgLabel.setText(msg);
						msgLabel.setToolTipText(null);
						msgLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				 }
				if(downloadLabel!=null){
					if(downloadLabel.getText()!=null){
					   downloadLabel.setText(null);
					}
					if(downloadLabel.getIcon()!=null){
						downloadLabel.setIcon(null);
					}
				}
				
			}
			
		});
		
	}
	@Override
	public void onError(String msg) {
		displayMsg(msg,new Color(237,120,118));
	}
}
