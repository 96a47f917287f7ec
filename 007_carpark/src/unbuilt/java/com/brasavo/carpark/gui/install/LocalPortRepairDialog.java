/*
 * Shows a dialog that explains why the local service port could not be used and offers two
 * repairs. Its text and actions depend on whether the local host record is a client booth
 * (host_use 1) or the server. createDialog builds it on the Swing event thread, copies the host,
 * local config, HTTP service and error text into fields, sizes it from screen height and returns
 * it through a future. On the server path a new port is validated, checked on Windows, confirmed,
 * then applied by restarting the HTTP service, saving two config rows in one transaction and
 * notifying the other booth hosts over HTTP. On the client path it probes the configured server
 * and opens its host settings page in a browser. Slow work runs on the worker pool with results
 * posted back to the event thread, and the outcome reaches repairResultFuture: null when closed,
 * TRUE after a saved change.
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
 * 本机端口异常修复
 *
 */
public class LocalPortRepairDialog extends MacDialog implements ActionListener, ProcessMessageUI {

	private static final long serialVersionUID = -6485628737639151205L;
	/**
	 * Colour for error text in the status label; msgColor below is used for progress and success
	 * text.
	 */
	private Color redColor = Color.decode("#FF0000");
	private Color msgColor = Color.decode("#0A1676");

	private CarparkHost localhost;
	private CarparkLocalConfig localConfig;

	private Dimension mainSize;

	/**
	 * Completed with null when the user presses close and with TRUE once a port change has been
	 * saved; it is created in init0, so it is null until the dialog has been laid out.
	 */
	private OperationFutureHandler<Boolean> repairResultFuture;
	
	private HttpServiceServer httpServiceServer;
	/**
	 * Error text from the caller, shown as the second message line; if it contains the
	 * no-permission phrase, the first repair hint asks for port access instead of stopping the
	 * other program.
	 */
	private String repairReson;

	/**
	 * Port input, built only on the server path; the client path never creates it and never fires
	 * the command that reads it.
	 */
	private JTextField serverProt;
	private JLabel msgLabel;
	private JButton closeButton;
	private JButton okButton;

	/**
	 * Returns at once; the future receives the dialog after it has been built and shown on the
	 * Swing thread, or the Throwable if any step fails.
	 */
	public static OperationFuture<LocalPortRepairDialog> createDialog(final Object parentCompent, final boolean modal,
			final CarparkHost localhost, final CarparkLocalConfig localConfig,final HttpServiceServer httpServiceServer,final String errMsg) {
		final OperationFutureHandler<LocalPortRepairDialog> f = ServiceUtil.getServiceContext()
				.createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					LocalPortRepairDialog dilog;
					Window rootWidnow = null;
					Component c = null;
					// A parent that is not a Component, or no parent at all, yields a dialog with
					// no owner.
					if (parentCompent != null && (parentCompent instanceof Component)) {
						c = (Component) parentCompent;
					}
					if (c == null) {
						dilog = new LocalPortRepairDialog();
					} else {
						// Picks the constructor that matches the owner window's type so the dialog
						// is owned by it; a null window falls through to the default constructor.
						Window w = SwingUtil.getWindowForComponent(c);
						if (w instanceof Frame) {
							dilog = new LocalPortRepairDialog((Frame) w, modal);
						} else if (w instanceof java.awt.Dialog) {
							dilog = new LocalPortRepairDialog((java.awt.Dialog) w, modal);
						} else if (w instanceof Window) {
							dilog = new LocalPortRepairDialog((Window) w, modal);
						} else {
							dilog = new LocalPortRepairDialog();
						}
						rootWidnow = w;
					}
					// These fields are set before init because the layout code reads mainSize,
					// localhost and repairReson.
					dilog.mainSize = SwingUtil.getScreenSize();
					dilog.localhost = localhost;
					dilog.localConfig = localConfig;
					dilog.httpServiceServer = httpServiceServer;
					dilog.repairReson = errMsg;

					// 计算对话框大小
					int width = (int) Math.round(dilog.mainSize.getHeight() * 500 / 768);
					int hegiht = (int) Math.round(dilog.mainSize.getHeight() * 400 / 768);
					// Both sides scale by screen height against a 768-pixel base: at 768 the
					// dialog is 500 by 400, at 1080 it is 703 by 563 after rounding.
					Dimension dialogSieze = new Dimension(width, hegiht);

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

	public LocalPortRepairDialog() {
	}

	public LocalPortRepairDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public LocalPortRepairDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public LocalPortRepairDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	@Override
	public int getTitileBarHeight() {
		// Scales a 30-pixel bar at 900-pixel screen height, so it becomes 36 at 1080.
		return (int) Math.round(mainSize.getHeight() * 30 / 900);
	}

	public OperationFutureHandler<Boolean> getRepairResultFuture() {
		return repairResultFuture;
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		// Created here rather than in the constructor, so each laid-out dialog gets its own result
		// future.
		repairResultFuture = ServiceUtil.getServiceContext().createOperationFuture();
		
		setTitleInfo("启动端口异常");

		body.setLayout(new XYLayout());

		// 字体大小计算=默认字体大小/基准分辨率高度 * 当前分辨率高度
		int font13Size = (int) Math.round(mainSize.getHeight() * 13 / 768);
		// At 1080 screen height the 13 and 12 sizes become 18 and 17.
		int font12Size = (int) Math.round(mainSize.getHeight() * 12 / 768);

		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);

		// host_use 1 marks this host as a client booth; any other value is treated as the server,
		// which changes the hints, shows the port field and rebinds the main button.
		boolean isClient = localhost.getHost_use().intValue() == 1;
		
		String msg1 = "系统配置 [" + localhost.getHost_name() + "] 的端口为：" + localhost.getHost_port();
		String msg2 = repairReson+"，可尝试以下方式修复";
		String msg3 ,msg4,msg5,msg6;
		if(repairReson !=null && repairReson.indexOf("无权限")!=-1) { 
			msg3 = "方式一：点击【关闭】退出程序，系统管理员赋权限允许访问"+localhost.getHost_port()+"端口";
		}else { 
			msg3 = "方式一：点击【关闭】退出程序，停止在"+localhost.getHost_port()+"端口运行的程序，然后重启软件";
		}
		
		
		if (!isClient) {
			msg4 = "方式二：更改车场系统端口号，然后点击【更改配置】";
			msg5 = "如果选择方式二，车场如有多个岗亭主机，";
			msg6 = "还需要到每个岗亭软件中重新设置服务器端口";
		}else {
			msg4 = "方式二：点击【登录服务器】，在【系统设置-基础设置-岗亭/主机设置】中";
			msg5 = "重新为此岗亭主机（"+localhost.getHost_name()+"）分配端口号，";
			msg6 = "然后点击【关闭】退出并重启岗亭客户端软件";
		}
		
		String[] sv = new String[] { msg1, msg2, msg3, msg4,msg5,msg6 };

		int x = (int) Math.round(mainSize.getHeight() * 20 / 768);
		int y = (int) Math.round(mainSize.getHeight() * 20 / 768);
		int msgHeight = (int) Math.round(mainSize.getHeight() * 35 / 768);
		

		int msgWidth = panelSize.width - x * 2;

		// This local hides the msgColor field, so the message lines are drawn in black.
		Color msgColor = Color.BLACK;
		for (int i = 0; i < sv.length; i++) {
			// An empty line is skipped without advancing y, so it takes no row.
			if (sv[i].length() == 0) {
				continue;
			}
			JLabel msglabel = new JLabel(sv[i]);
			msglabel.setFont(font13);
			msglabel.setForeground(msgColor);
			body.add(msglabel, new XYConstraints(x, y, msgWidth, msgHeight));
			y += msgHeight;
		}
		
		int marginIpSelectHidht = (int) Math.round(mainSize.getHeight() * 28 / 768);
		int selectWidth;
		if(!isClient) { 
			JLabel invLabel = new JLabel("更改本机车场系统端口为：");
			invLabel.setFont(font13);
			// The label is sized to its measured text width so the port field starts right after
			// it; the hint label then takes whatever width is left in the row.
			int textLen = SwingUtil.getStringFontSize(invLabel .getText(),font13).width;
			body.add(invLabel,new XYConstraints(x,y,textLen,marginIpSelectHidht));
			selectWidth = (int) Math.round(mainSize.getHeight() * 100 / 768);
			x += textLen; 
			serverProt=new JTextField();
			serverProt.setFont(font13);
			body.add(serverProt, new XYConstraints(x, y, selectWidth, marginIpSelectHidht));
			
			x += selectWidth; 
			int marginL= (int) Math.round(mainSize.getHeight() * 5 / 768);
			x +=marginL;
			int rm = msgWidth - x;
			JLabel b  = new JLabel("建议在30-9999 之间");
			b.setFont(font12);
			b.setForeground(Color.decode("#3F7F5F"));
			body.add(b, new XYConstraints(x, y, rm, marginIpSelectHidht));
			
			y += marginIpSelectHidht; 
		}
		// x goes back to the left margin because the port row moved it right.
		x = (int) Math.round(mainSize.getHeight() * 20 / 768);
		msgLabel = new JLabel();
		msgLabel.setFont(font12);
		int msgMarTop = (int) Math.round(mainSize.getHeight() * 12 / 768);
		int msgHegiht = (int) Math.round(mainSize.getHeight() * 20 / 768);
		y += msgMarTop;
		body.add(msgLabel, new XYConstraints(x, y, msgWidth, msgHegiht));

		closeButton = new JButton("关闭");
		closeButton.setFont(font12);
		closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeButton.setToolTipText("点击退出系统");
		closeButton.setActionCommand("closeButton");
		closeButton.addActionListener(this);
		closeButton.setBackground(Color.decode("#FAFAFA"));

		okButton = new JButton();
		okButton.setFont(font12);
		okButton.addActionListener(this);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setBackground(Color.decode("#38A0F4"));
		okButton.setForeground(Color.WHITE);
		if(!isClient) { 
			okButton.setText("更改配置");
			okButton.setActionCommand("upateLocalConfigButton");
		}else { 
			okButton.setText("登录服务器");
			okButton.setToolTipText("点击登录管理系统");
			okButton.setActionCommand("loginManger");
		}
		
		int buttonH = (int) Math.round(mainSize.getHeight() * 25 / 768);
		// The buttons sit one status-label height plus the same top gap below the status label.
		int buttonY = y + msgHegiht + msgMarTop;

		int buttonW1 = (int) Math.round(mainSize.getHeight() * 90 / 768);
		int buttonW2 = (int) Math.round(mainSize.getHeight() * 100 / 768);
		// Splits the free width into three equal gaps: left of close, between the buttons, and on
		// the right. At 768 height with a 500-pixel panel the gap is 103, close starts at 103 and
		// the second button at 296.
		int buttonGrap = (panelSize.width - buttonW1 - buttonW2) / 3;

		int buttonX = buttonGrap;
		body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1, buttonH));
		buttonX += buttonGrap + buttonW1;
		body.add(okButton, new XYConstraints(buttonX, buttonY, buttonW2, buttonH));
	}

	@Override
	public void setprocessMessage(final String processMessage) {
		setprocessMessage0(processMessage, null);
	}

	/**
	 * Can be called from worker threads because the label update is posted to the Swing thread; a
	 * null colour keeps the current one, and nothing happens before init0 has built the label.
	 */
	public void setprocessMessage0(final String processMessage,final Color cl) {
		if (msgLabel != null) {
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					if(cl!=null) { 
						msgLabel.setForeground(cl);;
					}
					msgLabel.setText(processMessage);;
				}
			});;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// setResult is in finally so the waiting caller learns of the close even if dispose
		// throws.
		if ("closeButton".equals(cmd)) {
			try {
				dispose();
			} finally {
				repairResultFuture.setResult(null);
			}
		}else if ("upateLocalConfigButton".equals(cmd)) {
			updateLocalServerPort();
		}else if ("loginManger".equals(cmd)) {
			// Ignores a second click while a connection test is running; the buttons are
			// re-enabled only when the result is posted back.
			if(!okButton.isEnabled()) { 
				return;
			}
			okButton.setEnabled(false);
			closeButton.setEnabled(false);
			msgLabel.setForeground(msgColor);
			msgLabel.setText("正在连接车场服务器....");
			// The HTTP probe runs on the worker pool so the Swing thread stays responsive.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					final KeyValueEntry<Boolean,String> opSuccess = new KeyValueEntry<Boolean, String>();
					// opSuccess starts with a null key; the finally posts the result even if the
					// probe code throws, and a null key counts as failure.
					try { 
						boolean ok = testConnectedServer();
						if(!ok) { 
							opSuccess.setKey(false);
							opSuccess.setValue("无法连接车场服务器："+localConfig.getServer_host_port() +"，请使用方案一进行修复");
						}else {
							opSuccess.setKey(true);
						}
					}finally { 
						SwingUtil.invokeLater(new Runnable() {
							protected String getUrl() { 
								StringBuilder url = getServerPath();
								url.append("/manage/showCarparkHost.action");
								return url.toString();
							}
							protected String getLogoutUrl() { 
								StringBuilder url = getServerPath();
								url.append("/manage/login/logout.action");
								return url.toString();
							}
							
							@Override
							public void run() {
								okButton.setEnabled(true);
								closeButton.setEnabled(true);
								if(opSuccess.getKey()!=null && opSuccess.getKey()) { 
									// Opens the server's host settings page and passes the logout
									// address along with it.
									ServiceUtil.getServiceContext().getBrowserProcess().openUrl(getUrl(),getLogoutUrl());
									msgLabel.setForeground(msgColor);
									msgLabel.setText("如果已在管理服务器修改端口,请点关闭，然后重启软件");
								}else { 
									msgLabel.setForeground(redColor);;
									msgLabel.setText("操作失败! 原因: "+(opSuccess.getValue()!=null? opSuccess.getValue():""));;
								}
							}
						});
					}
				}
			});
		}
	}
	
	private StringBuilder getServerPath() { 
		StringBuilder url = new StringBuilder(128);
		url.append("http://");
		url.append(localConfig.getServer_host_port());
		return url;
	}
	private boolean testConnectedServer() { 
		try { 
			StringBuilder url = getServerPath();
			url.append("/testconected.action");
			// Only a body of exactly ok counts as reachable; any exception, a timeout included,
			// yields false.
			String result = (String)HttpUtil.doRequest(url.toString(),null,null,null,null,HttpUtil.createSimpleStringCallback(),5000,6000);
			return "ok".equals(result);
		}catch(Throwable e) {
			return false;
		}
	}
	private void updateLocalServerPort() {
		String portStr = serverProt.getText();
		// Input is trimmed before checking: blank text stops with a prompt, " 08080 " parses to
		// 8080, and 70000 or 0 fails the range check.
		if(portStr==null || (portStr =portStr.trim()).length()==0) {
			msgLabel.setForeground(redColor);
			msgLabel.setText("请输入端口号");
			return;
		}
		int port;
		try { 
			port = Integer.parseInt(portStr);
			if(port <1 || port > 65535) { 
				msgLabel.setForeground(redColor);
				msgLabel.setText("端口必须是在1-65535之间");
				return;
			}
		}catch(Exception ex) { 
			msgLabel.setForeground(redColor);
			msgLabel.setText("端口必须是数字");
			return;
		}
		
		// On Windows the port is looked up in the map from WindowsPostgres.findPorts. A hit
		// rejects it and suggests the first port from 8899 to 9999 missing from the map, so 8900
		// if 8899 is present and 8900 is not. Any exception from the check is ignored and the
		// change goes ahead.
		if(OSUtil.isWindows()) { 
			msgLabel.setForeground(msgColor);
			msgLabel.setText("正在检测端口"+portStr+"是否被占用。");
			try { 
				HashMap<Integer,Integer> portMap =WindowsPostgres.findPorts();
				if(portMap.get(port) != null) { 
					int avport = -1;
					for(int i=8899;i<10000;i++) { 
						if(portMap.get(i) ==null) { 
							avport = i;
							break;
						}
					}
					
					msgLabel.setForeground(redColor);
					msgLabel.setText("端口"+port+"已被其他程序占用"+(avport!=-1? "，可以使用："+avport :"")+" 建议不要大于10000");
					return;
				}else { 
					msgLabel.setText("端口"+portStr+"可用。");
				}
			}catch(Exception e) { 
				//ignored
			}
		}

		
		final int newPort = port;
		// Any port other than 80 adds a firewall warning to the confirmation text.
		String portTip = newPort!=80? "\n非80端口可能会被防火墙拦截":"";
		// Only the confirm action runs updateLocalServerPort0; the cancel action is given no
		// runnable, so nothing changes until the user confirms.
		MacOptionDialog.showConfirmDialog(this, "更该服务器端口确认", "您确定要把【"+localhost.getHost_name()+"】的端口："+localhost.getHost_port() +"\n"
				+ "变更为："+newPort+"吗？"+portTip, null, "取消",  new Runnable() {
			public void run() { 
				updateLocalServerPort0(port);
			}
		} , "确认", Color.WHITE);;
		
	}
	
	private void updateLocalServerPort0(final int port) { 
		// Both buttons stay disabled for the whole restart, save and notify sequence and are
		// re-enabled in the final posted task.
		okButton.setEnabled(false);
		closeButton.setEnabled(false);
		msgLabel.setForeground(msgColor);
		msgLabel.setText("正在尝试重启服务模块...");
		
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final KeyValueEntry<Boolean,String> exeResult = new KeyValueEntry<Boolean, String>();
				try {
					
					boolean severStarted = false;
					try {
						// The port is set on the service before the restart; severStarted becomes
						// true only if reStart returns without throwing.
						httpServiceServer.setPort(port);
						httpServiceServer.reStart();
						severStarted = true;
					}catch(Exception ex) {
						
						String errMsg;
						// The exception becomes a user message by type and text. A BindException
						// saying the address is in use reports the port as occupied, and other
						// bind failures report it as unavailable. A message with Permission denied
						// reports no access, and anything else quotes the message if there is one.
						if(ex instanceof BindException) {
							//Address already in use: bind
							String msg = ex.getMessage();
							if (msg != null && msg.indexOf("Address already in use") != -1) {
								errMsg = "端口:" + port+"已被占用,无法启动服务模块";
							}else{
								errMsg = "端口:" + port + "不可用,无法启动服务模块";
							}
						}else { 
							String msg = ex.getMessage();
							if (msg != null) {
								if (msg.indexOf("Permission denied") != -1) {
									errMsg = "端口:" + port+"无权限访问!";
								}else {
									errMsg = "无法启动在端口:" + port+"的服务!原因："+msg;
								}
							} else {
								errMsg = "无法启动在端口:" + port+"的服务!";
							}
						}
						
						exeResult.setKey(false);
						exeResult.setValue(errMsg);
					}
					
					if(severStarted) { 
						try { 
							setprocessMessage0("服务已成功启动，正在保存配置...",msgColor);;
							
							Date last_updated_time;
							
							CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
							
							last_updated_time = ServiceUtil.getNow();
							CommonParam udateParam1 = new CommonParam(commonDaoService.getTableName(CarparkHost.class));
							udateParam1.addUpdate("host_port",port);
							udateParam1.addUpdate("last_updated_time",last_updated_time);
							udateParam1.addEQ("id", localhost.getId());
							
							String corthostPort = localhost.getHost_ip()+":"+port;
							CommonParam udateParam2 = new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class) );
							udateParam2.addUpdate("server_host_port",corthostPort);
							udateParam2.addEQ("id", localConfig.getId());
							
							// Both updates share one session and commit together; any failure
							// rolls both back and is rethrown to the outer catch.
							SqlSession sqlSession = commonDaoService.openSqlSession();
							try {
								commonDaoService.update(sqlSession, udateParam1);
								commonDaoService.update(sqlSession, udateParam2);
								sqlSession.commit();
							} catch (Exception ex) {
								sqlSession.rollback();
								throw ex;
							} finally {
								sqlSession.close();
							}
							
							// The in-memory objects change only after the commit has succeeded, so
							// a failed save leaves them at their old values.
							localConfig.setServer_host_port(corthostPort);
							localhost.setHost_port(port);
							localhost.setLast_updated_time(last_updated_time);
							
							// From here the change counts as done; later notify failures only
							// change the text of the final message.
							exeResult.setKey(true);
							exeResult.setValue(null);
							
							setprocessMessage("配置保存成功！");
							
							Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
							Integer project_id = ServiceUtil.getServiceContext().getProjectId();
							// Loads every host of the current carpark and project, ordered by
							// host_no, so the new server port can be pushed to the others.
							List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam().addEQ("carpark_id",carpark_id).addEQ("project_id", project_id).setOrerbySql("host_no"),CarparkHost.class,null);
							//更新其他岗亭的主机设置
							List<String> failSlit = new LinkedList<String>();
							StringBuilder url;
							for(CarparkHost h : hostList) {
								// The local host is matched by host_no and skipped.
								if(h.getHost_no().equals(localhost.getHost_no())) { 
									continue;
								}
								boolean success = false;
								try { 
									setprocessMessage0("配置保存成功！正在通知【"+h.getHost_name()+"】更新服务器IP...",null);;
	
									url = new StringBuilder(128);
									url.append("http://").append( h.getHost_ip());
									if(h.getHost_port().intValue()!=80) { 
										url.append(":").append(h.getHost_port());
									}
									url.append("/updateClientSeverHost.action?optocken=");
									
									KeyValueEntry<String,String> keyV =InstallInitAction.createOPTocken(localhost);
									url.append(keyV.getValue());
									String result =(String)HttpUtil.doRequest(url.toString(),null,null, null, null, HttpUtil.createSimpleStringCallback(), 3000, 6000);
									// A host counts as updated only if it answers with the token
									// key followed by =SUCCESS; any exception leaves success
									// false.
									success = (keyV.getKey()+"=SUCCESS").equals(result);
								}catch(Throwable e) {
									//ignore
								}
								if(!success) { 
									setprocessMessage0("配置保存成功！通知【"+h.getHost_name()+"】更新服务器端口失败",null);
									failSlit.add(h.getHost_name()+"("+h.getHost_ip()+")");
								}else { 
									setprocessMessage0("配置保存成功！通知【"+h.getHost_name()+"】更新服务器端口成功",null);
								}
							}
							
							// The success message either confirms that all booths were notified or
							// lists each failed one as name(ip).
							if(failSlit.isEmpty()) { 
								exeResult.setValue("配置已成功更新!\n并成功通知了所有岗亭客户端程序\n不需要再去每个岗亭设置服务器端口了。");
							}else { 
								exeResult.setValue("配置已成功更新!\n您还需要去以下岗亭电脑手动设置服务器端口：\n"+failSlit);;
							}
						
						}catch(Throwable ex) { 
							// Any failure after the restart marks the result as failed and stops
							// the service. In finally it then sets the service port back to the
							// value held in localhost, whether or not stop threw.
							try {
								exeResult.setKey(false);
								exeResult.setValue("更新配置失败，原因:"+ex.getMessage());;
								httpServiceServer.stop();
							}catch(Exception e) {
							}finally {
								httpServiceServer.setPort(localhost.getHost_port());
							}
						}
					}
				} finally {
					// Runs however the work ended, re-enabling the buttons and reporting the
					// outcome on the Swing thread.
					SwingUtil.invokeLater(new Runnable() {
						@Override
						public void run() {
							okButton.setEnabled(true);
							closeButton.setEnabled(true);
							
							if(exeResult.getKey()!=null && exeResult.getKey()) { //修复成功
								// A success with no message closes at once. Otherwise the message
								// is shown, and the dialog closes and completes the future with
								// TRUE only after the user acknowledges it.
								if(exeResult.getValue() == null || exeResult.getValue().length() ==0) {
									try { 
										dispose();
									}finally { 
										repairResultFuture.setResult(Boolean.TRUE);
									}
								}else {
									MacOptionDialog.showAlertDialog(LocalPortRepairDialog.this, "操作成功", exeResult.getValue(),new Runnable() {
										public void run() { 
											try { 
												dispose();
											}finally { 
												repairResultFuture.setResult(Boolean.TRUE);
											}
										}
									}, "知道了", Color.WHITE);
								}
							}else{
								// A failed restart or save keeps the dialog open and shows the
								// reason in red, so the user can try another port or close.
								msgLabel.setForeground(redColor);
								msgLabel.setText("保存配置失败！原因:"+exeResult.getValue());
							}
							
						}
					});;;
				}
			}
		});
	}

}
