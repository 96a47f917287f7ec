/*
 * Shows a dialog that lets the user respond when the local HTTP service could not bind its
 * configured port, either by choosing a new port or, on a client host, by opening the server's
 * management page. createDialog builds the dialog on the Swing event thread and hands it back
 * through a future. init0 lays out the explanation text, an optional port field and two buttons.
 * The buttons send the slow work (restart, database save, notifying the other hosts, connection
 * test) to the service work pool, then switch back to the event thread to update the status label.
 * The outcome is reported through repairResultFuture.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.HttpServiceServer;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.BindException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.ibatis.session.SqlSession;

/**
 * 修复端口
 */
public class LocalPortRepairDialog extends MacDialog implements ActionListener,ProcessMessageUI{

	private static final long serialVersionUID = -6485628737639151205L;
	/**
	 * Foreground used for validation and failure messages in the status label.
	 */
	private Color redColor = Color.decode("#FF0000");
	/**
	 * Foreground for progress and success text in the status label; init0 uses its own black local
	 * for the fixed explanation lines.
	 */
	private Color msgColor = Color.decode("#0A1676");
	private CarparkHost localhost;
	private CarparkLocalConfig localConfig;
	/**
	 * Screen size; every font, margin and widget size below is scaled from its height.
	 */
	private Dimension mainSize;
	/**
	 * Created in init0, so it is null until the dialog has been initialised. It completes with
	 * null when the user closes the dialog and with TRUE after a successful port change.
	 */
	private OperationFutureHandler<Boolean> repairResultFuture;
	private HttpServiceServer httpServiceServer;
	/**
	 * Error text passed to createDialog. It is shown to the user and searched for "Permission
	 * denied" to choose which advice to show.
	 */
	private String repairReson;
	/**
	 * Only created when the host is not a client; the only place that reads it is the server-side
	 * "upateLocalConfigButton" command.
	 */
	private JTextField serverProt;
	private JLabel msgLabel;
	private JButton closeButton;
	private JButton okButton;
	
	/**
	 * 创建端口修复程序
	 * @param parentCompent 父UI组件
	 * @param modal javax.swing.JDialog#JDialog(Frame owner, boolean modal)
	 * @return 返回UI
	 */
	public static OperationFuture<LocalPortRepairDialog> createDialog(final Object parentCompent,final boolean modal,final CarparkHost localhost,
			final CarparkLocalConfig localConfig,final HttpServiceServer httpServiceServer,final String errMsg){
		// The future is returned at once and filled in later on the event thread, either with the
		// visible dialog or with whatever was thrown while building it.
		final OperationFutureHandler<LocalPortRepairDialog> f = ServiceUtil.getServiceContext().createOperationFuture();
		
		SwingUtil.invokeLater(new Runnable(){
			public void run() {
				try {
					Window rootWidnow = null;
					Component c=null;
					// Any non-Component parent, including null, is treated as no owner.
					if(parentCompent !=null && parentCompent instanceof Component){
						c = (Component)parentCompent;
					}
					LocalPortRepairDialog dilog ;
					if(c == null){
						dilog = new LocalPortRepairDialog();
						
					}else{
						Window w = SwingUtil.getWindowForComponent(c);
						// Picks the JDialog-style constructor that matches the owning window's
						// type so the dialog is attached to it; an unknown window type falls back
						// to an ownerless dialog.
						if(w instanceof Frame){
							dilog = new LocalPortRepairDialog((Frame)w,modal);
						}else if(w instanceof Dialog){
							dilog = new LocalPortRepairDialog((Dialog)w,modal);
						}else if(w instanceof Window){
							dilog = new LocalPortRepairDialog((Window)w,modal);
						}else{
							dilog = new LocalPortRepairDialog();
						}
						rootWidnow = w;
					}
					
					// Must be set before init, because init0 and getTitileBarHeight scale
					// everything from this size.
					dilog.mainSize =  SwingUtil.getScreenSize();
					
					dilog.localhost = localhost;
					dilog.localConfig = localConfig;
					dilog.httpServiceServer = httpServiceServer;
					dilog.repairReson = errMsg ;
					
					
					// Both dimensions come from screen height. For a height of 768, width =
					// round(768*950/1024) = round(712.5) = 713 and height = round(768*400/768) =
					// 400.
					int width = (int)Math.round(dilog.mainSize.getHeight()*950/1024);
					int hegiht = (int)Math.round(dilog.mainSize.getHeight()*400/768);
					Dimension dialogSieze = new Dimension(width,hegiht);
					dilog.init(dialogSieze, rootWidnow);
					
					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
					dilog.setIconImage(logo);
					dilog.setVisible(true);
					
					f.setResult(dilog);
				} catch (Throwable ex) {
					f.setException(ex);
				}
			}
		});
		
		return f;
	}
	
	public LocalPortRepairDialog(){
		super();
	}
	public LocalPortRepairDialog(Frame owner, boolean modal) {
		super(owner,"",modal);
		
	}
	public LocalPortRepairDialog(Dialog owner, boolean modal) {
		super(owner,"",modal);
	}
	public LocalPortRepairDialog(Window owner, boolean modal) {
		super(owner,"",modal);
	}
	
	@Override
	public int getTitileBarHeight() {
		// Scales a 30-pixel bar to a 900-pixel-high screen; at a height of 768 this gives
		// round(25.6) = 26.
		return (int)Math.round(mainSize.getHeight()*30/900);
	}
	public OperationFutureHandler<Boolean> getRepairResultFuture() {
		return repairResultFuture;
	}
	@Override
	protected void init0(JPanel body, Dimension panelSize,Component parentComponent) {
		repairResultFuture = ServiceUtil.getServiceContext().createOperationFuture();
		
		this.setTitleInfo(L.get("bindPortError"));
		
		body.setLayout(new XYLayout());
		
		int font13Size = (int)Math.round(mainSize.getHeight()*13/768);
		int font12Size = (int)Math.round(mainSize.getHeight()*12/768);
		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName,Font.PLAIN,font13Size);
		Font font12 = new Font(fontName,Font.PLAIN,font12Size);
		
		// A host_use of 1 marks a client host. A client gets login-to-server advice and button;
		// any other value gets the port-change field.
		boolean isClient = localhost.getHost_use().intValue() == 1;
		String msg1 = L.get("portRepairMsg1",localhost.getHost_name(),localhost.getHost_port().toString());
		
		// Always has at least one character (the space), so the empty-line skip below never drops
		// it.
		String msg2 = repairReson + " "+L.get("tryRepairs");
		
		int marginLeft = (int)Math.round(mainSize.getHeight()*20/768);
		int msgHeight = (int)Math.round(mainSize.getHeight()*35/768);
		int marginTop = marginLeft;
		int msgWidth = panelSize.width-2*marginLeft;
		
		int x = marginLeft;
		int y = marginTop;
		
		Color msgColor = Color.BLACK;
		
		String msg3;
		
		// A permission failure gets the portRepairMsg2 advice; every other bind error gets
		// portRepairMsg3.
		if(repairReson!= null && repairReson.indexOf("Permission denied") != -1){
			msg3 = "1: "+L.get("portRepairMsg2",localhost.getHost_port().toString());
		}else{
			msg3 = "1: "+L.get("portRepairMsg3",localhost.getHost_port().toString());
		}
		String msg4 ;
		String msg5 ;
		String msg6 ;
		
		if(!isClient){
			msg4 = "2: "+L.get("portRepairMsg4");
			msg5 = L.get("portRepairMsg5");
			msg6 = L.get("portRepairMsg6");
		}else{
			msg4 = "2: "+L.get("ipRepairSuggestionClient1");
			msg5 = L.get("portRepairMsg7",localhost.getHost_name());
			msg6 = L.get("portRepairMsg8");
		}
		
		
		String[] sv = new String[]{msg1,msg2,msg3,msg4,msg5,msg6};
		for(int i = 0;i<sv.length;i++){
			// Localized lines that come back empty are skipped, so they take no vertical space.
			if(sv[i].length() == 0){
				continue;
			}
			JLabel msglabel = new JLabel( sv[i]);
			msglabel.setFont(font13);
			msglabel.setForeground(msgColor);
			body.add(msglabel,new XYConstraints(x, y, msgWidth, msgHeight));
			y += msgHeight;
		}
		
		int marginIpSelectHidht = (int)Math.round(mainSize.getHeight()*28/768);
		
		if(!isClient){
			JLabel invLabel = new JLabel(L.get("changeNativePort")+": ");
			invLabel.setFont(font13);
			// The eight trailing spaces widen the measured label so there is a gap before the text
			// field.
			int textLen = SwingUtil.getStringFontSize(invLabel.getText()+"        ", font13).width;
			body.add(invLabel,new XYConstraints(x, y, textLen, marginIpSelectHidht));
			
			int selectWidth = (int)Math.round(mainSize.getHeight()*100/768);
			x+= textLen;
			serverProt= new JTextField();
			serverProt.setFont(font13);
			body.add(serverProt,new XYConstraints(x, y, selectWidth, marginIpSelectHidht));
			
			x+=selectWidth;
			
			int marginL = (int)Math.round(mainSize.getHeight()*5/768);
			
			x+=marginL;
			// The hint label takes whatever width is left on the row after the caption, field and
			// small margin.
			int rm = msgWidth - x;
			JLabel b = new JLabel(L.get("changeNativePort1"));
			b.setFont(font12);
			b.setForeground(Color.decode("#3F7F5F"));
			body.add(b,new XYConstraints(x, y, rm, marginIpSelectHidht));
			
			y += marginIpSelectHidht;
		}
		x = marginLeft;
		
		// Status line, empty at first, filled by the button handlers and setprocessMessage.
		msgLabel = new JLabel();
		msgLabel.setFont(font12);
		
		int msgMarTop = (int)Math.round(mainSize.getHeight()*12/768);
		int msgHegiht = (int)Math.round(mainSize.getHeight()*20/768);
		y += msgMarTop;
		body.add(msgLabel,new XYConstraints(x, y, msgWidth, msgHegiht));
		
		closeButton = new JButton(L.get("buttonClose"));
		closeButton.setFont(font12);
		closeButton.setCursor( new Cursor( Cursor.HAND_CURSOR));
		closeButton.setToolTipText(L.get("closeTipExitSystem"));
		closeButton.setActionCommand("closeButton");
		closeButton.addActionListener(this);
		
		okButton = new JButton();
		okButton.setFont(font12);
		
		okButton.addActionListener(this);
		okButton.setCursor( new Cursor( Cursor.HAND_CURSOR));
		
		if(!isClient){
			okButton.setText(L.get("buttonChangeConfig"));
			okButton.setActionCommand("upateLocalConfigButton");
		}else{
			okButton.setText(L.get("buttonLoginServer"));
			okButton.setActionCommand("loginManger");
		}
		int buttonH = (int)Math.round(mainSize.getHeight()*25/768);
		// Buttons sit one status-line height plus one margin below the status label.
		int buttonY = y+msgHegiht + msgMarTop;
		
		int buttonW1 = (int)Math.round(mainSize.getHeight()*90/768);
		int buttonW2 = SwingUtil.getStringFontSize(okButton.getText()+"      ", font12).width;
		
		// Splits the spare width into three equal gaps: left, between the buttons and right. For a
		// 700-wide panel, 90 and 130 wide buttons give a gap of 160, so Close starts at 160 and
		// the action button at 410.
		int buttonGrap = (panelSize.width-buttonW1-buttonW2)/3;
		
		int buttonX = buttonGrap;
		
		body.add(closeButton,new XYConstraints(buttonX, buttonY, buttonW1, buttonH));
		
		buttonX += buttonGrap + buttonW1;
		
		body.add(okButton,new XYConstraints(buttonX, buttonY, buttonW2, buttonH));
		
	}
	
	@Override
	public void setprocessMessage(final String processMessage) {
		this.setprocessMessage0(processMessage, null);
	}
	
	public void setprocessMessage0(final String processMessage,final Color cl){
		// Calls made before init0 has created the label are dropped. Otherwise the update is
		// queued on the event thread, so worker threads can call this safely.
		if(msgLabel != null){
			SwingUtil.invokeLater(new Runnable(){
				@Override
				public void run() {
					// A null colour leaves the foreground unchanged.
					if(cl != null){
						msgLabel.setForeground(cl);
					}
					msgLabel.setText(processMessage);
				}
			});
		}
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if("closeButton".equals(cmd)){
			try{
				dispose();
			}finally{
				repairResultFuture.setResult(null);
			}
		}else if("upateLocalConfigButton".equals(cmd)){
			updateLocalServerPort();
		}else if("loginManger".equals(cmd)){
			// Ignoring the click while disabled, then disabling both buttons, stops a second
			// connection test from starting while one is running.
			if(!okButton.isEnabled())
				return;
			
			okButton.setEnabled(false);
			closeButton.setEnabled(false);
			
			msgLabel.setForeground(msgColor);
			msgLabel.setText(L.get("connectingToServer"));
			
			// The HTTP test runs on the work pool so the event thread stays responsive.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				public void run() {
					
					final KeyValueEntry<Boolean,String> opSuccess = new KeyValueEntry<>();
					try{
						boolean ok = testConnectedServer();
						if(!ok){
							opSuccess.setKey(Boolean.FALSE);
							opSuccess.setValue(L.get("connectServerFailTip6",localConfig.getServer_host_port()));
						}else{
							opSuccess.setKey(Boolean.TRUE);
						}
					}finally{
						SwingUtil.invokeLater(new Runnable(){
							protected String getUrl(){
								StringBuilder url = getServerPath();
								url.append("/manage/showCarparkHost.action");
								return url.toString();
							}
							protected String getLogoutUrl(){
								StringBuilder url = getServerPath();
								url.append("/manage/login/logout.action");
								return url.toString();
							}
							
							public void run() {
								okButton.setEnabled(true);
								closeButton.setEnabled(true);
								
								// If the key was never set, this counts as failure.
								if(opSuccess.getKey() != null && opSuccess.getKey().booleanValue()){
									// On success the server's host-management page opens in the
									// browser, together with its logout URL.
									ServiceUtil.getServiceContext().getBrowserProcess().openUrl(getUrl(),getLogoutUrl());
									msgLabel.setForeground(msgColor);
									msgLabel.setText(L.get("portRepairSuccess7"));
								}else{
									msgLabel.setForeground(redColor);
									msgLabel.setText(L.get("operationFailed") +"! "+ (opSuccess.getValue()==null?"":opSuccess.getValue()));
								}
							}
						});
					}
				}
			});
			
		}
	}
	
	/**
	 * Returns a builder, not a string, so callers can append the request path. server_host_port is
	 * expected to be in host:port form.
	 */
	private StringBuilder getServerPath(){
		StringBuilder url = new StringBuilder(128);
		url.append("http://");
		url.append(localConfig.getServer_host_port()) ;
		return url;
	}
	
	private boolean testConnectedServer(){
		try{
			StringBuilder url = getServerPath();
			url.append("/testconected.action");
			String result = HttpUtil.doRequest(url.toString(), null, null, null, null, HttpUtil.createSimpleStringCallback(),5000,6000);
			// The connection counts as good only when the body is exactly "ok". Any exception,
			// including a timeout, gives false.
			return "ok".equals(result);
		}catch(Throwable e){
			return false;
		}
		
	}
	
	private void updateLocalServerPort(){
		String portStr = serverProt.getText();
		// Checks run in this order: empty input, then not a number, then outside 1..65535. Each
		// writes its own red message and stops.
		if(portStr == null || (portStr=portStr.trim()).length() == 0){
			msgLabel.setForeground(redColor);
			msgLabel.setText(L.get("pleaseEnter", L.get("portNumber")));
			return;
		}
		int port;
		try{
			port = Integer.parseInt(portStr);
			if(port < 1 || port > 65535){
				msgLabel.setForeground(redColor);
				msgLabel.setText(L.get("checkInputField5", L.get("portNumber"),"1","65535"));
				return;
			}
		}catch(Exception ex){
			msgLabel.setForeground(redColor);
			msgLabel.setText(L.get("checkInputField2", L.get("portNumber")));
			return;
		}
		// Only on Windows is the port checked against the ports reported by
		// WindowsPostgres.findPorts, keyed by port number. If that check itself throws, the error
		// is ignored and the user goes on to the confirmation.
		if(OSUtil.isWindows()){
			msgLabel.setForeground(msgColor);
			msgLabel.setText(L.get("checkPortOccupied", portStr));
			try{
				HashMap<Integer,Integer> portMap = WindowsPostgres.findPorts();
				
				if(portMap.get(port) != null){
					msgLabel.setForeground(redColor);
					msgLabel.setText(L.get("portOccupied", String.valueOf(port)));
					return;
				}else{
					msgLabel.setText(L.get("portAvailable", portStr));
				}
			}catch(Exception e){
			}
		}
		
		int newPort = port;
		// Nothing changes until the user confirms. The confirm button's runnable starts the
		// restart with the validated port.
		MacOptionDialog.showConfirmDialog(this, L.get("changeServerPortConfirm"),
				L.get("updateServerPortConfirmMsg",localhost.getHost_name(),localhost.getHost_port().toString(),String.valueOf(newPort)), 
				null, L.get("buttonClose"), new Runnable(){
					@Override
					public void run() {
						updateLocalServerPort0(port);
					}
				}, L.get("buttonOk"), Color.WHITE);
	}
	
	private void updateLocalServerPort0(final int port){
		// Both buttons stay disabled until the event-thread block at the end re-enables them,
		// which blocks overlapping repairs.
		okButton.setEnabled(false);
		closeButton.setEnabled(false);
		msgLabel.setForeground(msgColor);
		msgLabel.setText(L.get("attempToRestartNetwork"));
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			@Override
			public void run() {
				final KeyValueEntry<Boolean,String> exeResult = new KeyValueEntry<>();
				
				try{
					boolean severStarted = false;
					try{
						// The running HTTP service is moved to the new port and restarted first.
						// The configuration is saved only after the restart succeeds.
						httpServiceServer.setPort(port);
						httpServiceServer.reStart();
						severStarted = true;
					}catch(Exception ex){
						String msg;
						String errMsg;
						if(ex instanceof BindException){
							msg = ex.getMessage();
							// A BindException whose message contains "Address already in use" is
							// reported as an occupied port. Other failures are reported as an
							// unavailable port, with the exception message appended when there is
							// one.
							if(msg !=null && msg.indexOf("Address already in use") != -1){
								errMsg = L.get("portOccupied",String.valueOf(port));
							}else{
								errMsg = L.get("portNotAvailable",String.valueOf(port));
								if(msg != null && msg.length() > 0){
									errMsg +=", "+msg;
								}
							}
						}else{
							msg = ex.getMessage();
							errMsg = L.get("portNotAvailable",String.valueOf(port));
							if(msg != null && msg.length() > 0){
								errMsg +=", "+msg;
							}
						}
						exeResult.setKey(Boolean.FALSE);
						exeResult.setValue(errMsg);
					}
					if(severStarted){
						try{
							setprocessMessage0(L.get("netServiceSuccessSaveingConfig"),msgColor);
							CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
							
							Date last_updated_time = ServiceUtil.getNow();
							
							// Updates the local host's row, matched by id, with the new port and
							// timestamp.
							CommonParam udateParam1 = new CommonParam(commonDaoService.getTableName(CarparkHost.class));
							udateParam1.addUpdate("host_port",port);
							udateParam1.addUpdate("last_updated_time", last_updated_time);
							udateParam1.addEQ("id", localhost.getId());
							
							String corthostPort = localhost.getHost_ip()+":"+port;
							
							CommonParam udateParam2 = new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
							udateParam2.addUpdate("server_host_port", corthostPort);
							udateParam2.addEQ("id", localConfig.getId());
							// Both updates share one session, so they are committed together. On
							// any exception both are rolled back, the exception is rethrown to the
							// outer catch, and the session is always closed.
							SqlSession sqlSession = commonDaoService.openSqlSession();
							try{
								commonDaoService.update(sqlSession, udateParam1);
								commonDaoService.update(sqlSession, udateParam2);
								sqlSession.commit();
							}catch(Exception ex){
								sqlSession.rollback();
								throw ex;
							}finally{
								sqlSession.close();
							}
							
							// The in-memory objects are changed only after the commit, so a failed
							// save leaves them holding the old values.
							localConfig.setServer_host_port(corthostPort);
							localhost.setHost_port(port);
							localhost.setLast_updated_time(last_updated_time);
							
							exeResult.setKey(Boolean.TRUE);
							exeResult.setValue(null);
							
							setprocessMessage(L.get("configSaveSuccess"));
							
							final Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
							final Integer project_id = ServiceUtil.getServiceContext().getProjectId();
							// Loads every host of the same carpark and project, ordered by
							// host_no, so that each can be told about the new server address.
							List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam()
							.addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id)
							.setOrerbySql("host_no")
							, CarparkHost.class, null);
							
							boolean success;
							
							List<String> failSlit = new LinkedList<>();
							for(CarparkHost h:hostList){
								// The local host, matched by host_no, is skipped.
								if(h.getHost_no().equals(localhost.getHost_no())){
									continue;
								}
								success = false;
								try{
									setprocessMessage0(L.get("configSaveSuccess")+". "+L.get("portRepairSuccess1", h.getHost_name()),null);
									StringBuilder url = new StringBuilder(128);
									url.append("http://").append(h.getHost_ip());
									// Port 80 is left out of the URL. A null port would throw
									// here; the exception is caught and that host counts as a
									// failure.
									if(h.getHost_port() != 80){
										url.append(":").append(h.getHost_port());
									}
									url.append("/updateClientSeverHost.action?optocken=");
									KeyValueEntry<String,String> keyV = InstallInitAction.createOPTocken(localhost);
									url.append(keyV.getValue());
									String result = HttpUtil.doRequest(url.toString(), null, null, null, null, HttpUtil.createSimpleStringCallback(),3000,6000);
									// A host counts as updated only if it replies exactly with the
									// token's key followed by "=SUCCESS". Any exception or other
									// reply adds it to the failure list.
									success = (keyV.getKey()+"=SUCCESS").equals(result);
								}catch(Throwable e){
								}
								if(!success){
									setprocessMessage0(L.get("configSaveSuccess")+". "+L.get("portRepairSuccess1x", h.getHost_name()),null);
									failSlit.add(h.getHost_name()+"("+h.getHost_ip()+")");
									
								}else{
									setprocessMessage0(L.get("configSaveSuccess")+". "+L.get("portRepairSuccess2x", h.getHost_name()),null);
								}
							}
							// Success text lists every host that could not be updated, so the user
							// can fix those by hand.
							if(failSlit.isEmpty()){
								exeResult.setValue(L.get("ipRepairSuccess3")+"\n"+L.get("ipRepairSuccess4")+"\n"+L.get("portRepairSuccess5"));
							}else{
								exeResult.setValue(L.get("ipRepairSuccess3")+"\n"+L.get("portRepairSuccess6")+"："+"\n"+failSlit);
							}
							// Returning here still runs the outer finally, which shows the result.
							return;
						}catch(Throwable ex){
							// Any failure after the restart marks the operation failed, stops the
							// service and sets its port back to localhost's port. That is the old
							// port, unless the failure happened after the in-memory update above.
							try{
								exeResult.setKey(Boolean.FALSE);
								exeResult.setValue(L.get("operationFailed")+"! "+ex.getMessage());
								httpServiceServer.stop();
							}catch(Exception e){}finally{
								httpServiceServer.setPort(localhost.getHost_port());
							}
						}
					}
				}finally{
					// Always runs on the event thread, whether the repair succeeded or failed, and
					// re-enables the buttons.
					SwingUtil.invokeLater(new Runnable(){
						public void run() {
							okButton.setEnabled(true);
							closeButton.setEnabled(true);
							if(exeResult.getKey() != null && exeResult.getKey().booleanValue()){
								if(exeResult.getValue() != null && exeResult.getValue().length()!=0){
									// On success with a summary, the dialog closes and the future
									// completes with TRUE only after the user dismisses the alert.
									MacOptionDialog.showAlertDialog(LocalPortRepairDialog.this, L.get("operationSuccess"), exeResult.getValue(), new Runnable(){
										@Override
										public void run() {
											try{
												dispose();
											}finally{
												repairResultFuture.setResult(Boolean.TRUE);
											}
										}
									}, L.get("gotIt"),Color.WHITE);
								}else{
									try{
										dispose();
									}finally{
										repairResultFuture.setResult(Boolean.TRUE);
									}
								}
							}else{
								// On failure the dialog stays open so the user can try another
								// port.
								msgLabel.setForeground(redColor);
								msgLabel.setText(L.get("configSaveFail")+" "+exeResult.getValue());
							}
						}
					});
				}
			}
		});
	}
}
