/*
 * Swing dialog that lets the logged-in user change their login password, tracked as a single
 * static instance. showDialog either brings the visible dialog to the front or builds a new one
 * through createDialog, which sizes it from the screen height, reads the current user from the
 * ApplicationService session and lays out three password fields. On OK, actionPerformed validates
 * the input, disables both buttons and hands the change to doMpdify. doMpdify runs on the work
 * thread pool, updates the password locally or through an RPC to the server host, and reports a
 * returnCode/returnMsg pair back on the Swing thread.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CommonRemoteService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class ModifyPasswordDialog extends MacDialog implements ActionListener {
	private static final long serialVersionUID = 17549881308466552L;

	private Dimension rootSize;
	
	/**
	 * The dialog currently shown by showDialog; dispose clears it, so a later showDialog builds a
	 * fresh one.
	 */
	private static ModifyPasswordDialog instance;

	/**
	 * The dialogs are created non-modal, so setVisible returns at once and this method does not
	 * wait for the user to finish.
	 */
	public static ModifyPasswordDialog showDialog(Component parentComponent, Dimension rootSize, Dimension dialogSize) {
		if (instance != null && instance.isVisible()) {
			instance.toFront();
		} else {
			instance = createDialog(parentComponent, rootSize, dialogSize);
			instance.setVisible(true);
		}
		return instance;
	}

	public static void closeIfShow() {
		if (instance != null && instance.isVisible()) {
			instance.dispose();
		}
	}

	/**
	 * Builds a dialog without storing it in the static instance; only showDialog does that.
	 */
	public static ModifyPasswordDialog createDialog(Component parentComponent, Dimension rootSize, Dimension dialogSize) {
		if (rootSize == null) {
			rootSize = SwingUtil.getScreenSize();
		}
		ModifyPasswordDialog instance = null;

		// The owner is the window that contains parentComponent, chosen by its type; a null
		// parent, or no matching window, gives an ownerless dialog.
		if (parentComponent == null) {
			instance = new ModifyPasswordDialog();
		} else {
			Window window = SwingUtil.getWindowForComponent(parentComponent);
			if (window instanceof Frame) {
				instance = new ModifyPasswordDialog((Frame) window, false);
			} else if (window instanceof Dialog) {
				instance = new ModifyPasswordDialog((Dialog) window, false);
			} else if (window instanceof Window) {
				instance = new ModifyPasswordDialog(window, false);
			} else {
				instance = new ModifyPasswordDialog();
			}
		}

		// The default size scales with root height against a 768-pixel reference: a height of 1080
		// gives round(562.5)=563 by round(365.625)=366.
		if (dialogSize == null) {
			int width = (int) Math.round(rootSize.getHeight() * 400d / 768d);
			int height = (int) Math.round(rootSize.getHeight() * 260d / 768d);
			dialogSize = new Dimension(width, height);
		}
		
		// rootSize is assigned before init because init0 and getTitileBarHeight read it, and it
		// must not be null if they run during init.
		instance.rootSize = rootSize;
		
		ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		UserSession userSession = appService.getUserSession();
		
		instance.user = userSession.getUser();
		
		instance.init(dialogSize, parentComponent);
		
		CarparkLocalConfig lcaoConf = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		
		// Deploy type 1 titles the dialog as changing this machine's login password rather than
		// the general login password.
		if(lcaoConf.getCarpark_deploy_type()==1) {
			instance.setTitleInfo("修改 " + userSession.getUser().getUser_name()+"【"+userSession.getUser().getUser_code()+"】本机登录密码");
		}else {
			instance.setTitleInfo("修改 " + userSession.getUser().getUser_name()+"【"+userSession.getUser().getUser_code()+"】登录密码");
		}
		return instance;
	}

	public ModifyPasswordDialog() {
	}

	public ModifyPasswordDialog(Frame owner, boolean modal) {
		super(owner, null, modal);
	}

	public ModifyPasswordDialog(Window owner, boolean modal) {
		super(owner, null, modal);
	}

	public ModifyPasswordDialog(Dialog owner, boolean modal) {
		super(owner, null, modal);
	}
	
	@Override
	public int getTitileBarHeight() {
		// Scales against 900 rather than 768: a 768-pixel root gives round(25.6)=26.
		return (int) Math.round(rootSize.getHeight() * 30d / 900d);
	}

	@Override
	public void dispose() {
		super.dispose();
		// Clears the static reference only when it points to this dialog, so disposing an older
		// dialog cannot drop a newer one.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * The fields hold, in order, the current password, the new password and the repeated new
	 * password.
	 */
	private JPasswordField passwordField1;
	private JPasswordField passwordField2;
	private JPasswordField passwordField3;

	private JLabel msgLabel;
	private JButton cancelButton;
	private JButton okButton;
	
	private CarparkUser user;
	
	private Color infoColor = Color.BLUE;
	private Color errColor = Color.RED;
	
	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		body.setLayout(new XYLayout());
		// Fonts and margins use the same 768 reference as the dialog size, so at 768 the fields
		// use a 13-pixel font.
		int font13Size = (int) Math.round(rootSize.getHeight() * 13 / 768d);
		Font font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font13Size);

		int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768d);
		Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font12Size);

		int marg = (int) Math.round(rootSize.getHeight() * 3 / 768d);

		passwordField1 = new JPasswordField("");
		passwordField1.setFont(font13);
		passwordField1.setMargin(new Insets(0, marg, 0, marg));

		passwordField2 = new JPasswordField("");
		passwordField2.setFont(font13);
		passwordField2.setMargin(new Insets(0, marg, 0, marg));

		passwordField3 = new JPasswordField("");
		passwordField3.setFont(font13);
		passwordField3.setMargin(new Insets(0, marg, 0, marg));

		msgLabel = new JLabel();
		msgLabel.setFont(font12);
		
		int margTop = (int) Math.round(rootSize.getHeight() * 30 / 768d);

		JLabel bl1 = new JLabel("请输入当前密码：");
		bl1.setHorizontalAlignment(JLabel.RIGHT);
		bl1.setFont(font13);

		JLabel bl2 = new JLabel("请输入新密码：");
		bl2.setHorizontalAlignment(JLabel.RIGHT);
		bl2.setFont(font13);

		JLabel bl3 = new JLabel("再次输入新密码：");
		bl3.setHorizontalAlignment(JLabel.RIGHT);
		bl3.setFont(font13);
		
		// The label column width is the widest label text plus one extra character of padding, and
		// all three rows share it so the fields line up.
		int textWidth = SwingUtil.getStringFontSize("你"+bl3.getText(), font13).width;
		
		int marginRL = (int) Math.round(rootSize.getHeight() * 20 / 768d);
		
		int margint = (int) Math.round(rootSize.getHeight() * 10 / 768d);
		
		int gh = (int) Math.round(rootSize.getHeight() * 28 / 768d);
		
		int x =marginRL;
		int y=margTop;
		int w = textWidth;
		int h = gh;
		
		// The field width is what remains after the left margin, a right margin of margTop and the
		// label column. With a 400-wide panel at 768 this is 400-20-30-textWidth.
		int pw = panelSize.width - marginRL-margTop - textWidth;
		body.add(bl1, new XYConstraints(x,y,w,h));
		x+=w;
		w=pw;
		body.add(passwordField1, new XYConstraints(x,y,w,h));
		
		// Each row moves down by the row height plus a scaled gap of 10 pixels at 768.
		y+=h+margint;
		x =marginRL;
		w = textWidth;
		body.add(bl2, new XYConstraints(x,y,w,h));
		x+=w;
		w=pw;
		body.add(passwordField2, new XYConstraints(x,y,w,h));
		
		y+=h+margint;
		x =marginRL;
		w = textWidth;
		body.add(bl3, new XYConstraints(x,y,w,h));
		x+=w;
		w=pw;
		body.add(passwordField3, new XYConstraints(x,y,w,h));
		
		int marg1 = (int) Math.round(rootSize.getHeight() * 8 / 768d);
		
		// The message row starts at margTop and spans the width that is left after both margins.
		w = panelSize.width - marginRL-margTop;
		y+=h+marg1;
		x =margTop;
		body.add(msgLabel, new XYConstraints(x,y,w,h));
		
		int buttonW = (int) Math.round(rootSize.getHeight() * 80 / 768d);
		int buttonH = (int) Math.round(rootSize.getHeight() * 25 / 768d);

		cancelButton = new JButton("取消");
		cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		cancelButton.setFont(font13);
		cancelButton.setForeground(new Color(38,38,38));
		cancelButton.setBackground(new Color(239,239,239));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setBackground(Color.decode("#FAFAFA"));
		cancelButton.setRolloverEnabled(false);

		okButton = new JButton("确定");
		okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		okButton.setFont(font13);
		okButton.setForeground(new Color(255,255,255));
		okButton.setBackground(new Color(20,138,224));
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		okButton.setBackground(Color.decode("#38A0F4"));
		okButton.setForeground(Color.WHITE);
		okButton.setRolloverEnabled(false);
		
	
		// Splits the spare width into three equal gaps around the two buttons: a 400-wide panel
		// with 80-wide buttons gives gaps of 80, with Cancel at 80 and OK at 240.
		int butGrap = (panelSize.width - 2*buttonW) / 3;
		
		x=butGrap;
		w=buttonW;
		y+=h+marg1;
		h=buttonH;
		
		body.add(cancelButton, new XYConstraints(x,y,w,h));
		x+=w+butGrap;
		
		body.add(okButton, new XYConstraints(x,y,w,h));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("cancel".equals(cmd)) {
			this.dispose();
		} else if ("ok".equals(cmd)) {
			
			// Input is trimmed, so whitespace-only entries count as empty and surrounding spaces
			// are never part of the password sent.
			String oldPwd = new String(passwordField1.getPassword()).trim();
			String newPwd1 = new String(passwordField2.getPassword()).trim();
			String newPwd2 = new String(passwordField3.getPassword()).trim();
			
			if(oldPwd.length()==0) {
				msgLabel.setForeground(errColor);
				msgLabel.setText("请输入当前登录密码！");
				passwordField1.requestFocus();
				return;
			}
			if(newPwd1.length()==0) {
				msgLabel.setForeground(errColor);
				msgLabel.setText("请输入需要更改的新密码！");
				passwordField2.requestFocus();
				return;
			}
			if(newPwd2.length()==0) {
				msgLabel.setForeground(errColor);
				msgLabel.setText("请再次输入需要更改的新密码！");
				passwordField3.requestFocus();
				return;
			}
			
			// On a mismatch the focus goes back to the first new-password field.
			if(!newPwd1.equals(newPwd2)) {
				msgLabel.setForeground(errColor);
				msgLabel.setText("两次输入密码不一致！请重新输入！");
				passwordField2.requestFocus();
				return;
			}
			
			// Returns without acting while a request is still running, since the buttons stay
			// disabled until doMpdify's finally block enables them again.
			if(!okButton.isEnabled()) {
				return;
			}
			
			// A host_use value of 1 marks this host as a client that may need the server, so a
			// "connecting" message is shown first.
			boolean isClient = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 1;
			
			if(isClient) {
				msgLabel.setForeground(infoColor);
				msgLabel.setText("正在连接服务器...");
			}
			
			this.cancelButton.setEnabled(false);
			this.okButton.setEnabled(false);
			
			doMpdify(user.getUser_code(),oldPwd,newPwd1);
		}
	}
	
	
	/**
	 * Runs off the event thread. Code 0 means success; other codes are failures whose message the
	 * Swing callback shows.
	 */
	private void doMpdify(String userCode,String oldPwd,String newPwd) {
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				
				Map<String, String> returnMap = new HashMap<String, String>();
				
				 try {
					 
					 boolean isClient = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 1;
					 
					 // A non-client host always updates locally. A client with deploy type 1
					 // updates locally only for the "admin" user; any other user gets code 4 and
					 // no RPC. Any other client goes to the server.
					 boolean localUpdate = !isClient;
					 
					 if(!localUpdate) {
						 CarparkLocalConfig  lcaoConf = ServiceUtil.getServiceContext().getCarparkLocalConfig();
						 if(lcaoConf.getCarpark_deploy_type()==1) {//本地部署密码修改
							 if("admin".equals(userCode)) {
								 localUpdate=true;
							 }else {
								 returnMap.put("returnCode", "4");
									returnMap.put("returnMsg", "需要管理员在平台修改其他用户登录密码");

							 }
						 }
					 }
					 if(localUpdate) {
						 ApplicationService service =  ServiceUtil.getServiceContext().getService(ApplicationService.class);
						 // Maps the service result to codes 0 to 3, each with its own message; any
						 // other value becomes a generic failure with code 4.
						 int v = service.modifyUserPwd(userCode, oldPwd, newPwd);
								if(v==0) {
									returnMap.put("returnCode", "0");
									returnMap.put("returnMsg", "操作成功，密码已修改。");
								}else if(v==1) {
									returnMap.put("returnCode", "1");
									returnMap.put("returnMsg", "新密码不能为空！");
								}else if(v==2) {
									returnMap.put("returnCode", "2");
									returnMap.put("returnMsg", "用户不存在，或已被删除！");
								}else if(v==3) {
									returnMap.put("returnCode", "3");
									returnMap.put("returnMsg", "原登录密码不正确！");
								}else {
									returnMap.put("returnCode", "4");
									returnMap.put("returnMsg", "操作失败！");
								}
					 }else if(returnMap.isEmpty()) {
							try {
								CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
								// Code -2 means no server host is configured, and code -1 below
								// means no RPC connection could be made.
								if(serverHost==null) {
									returnMap.put("returnCode", "-2");
									returnMap.put("returnMsg", "操作失败！无法找到服务器主机！");
								}else {
									RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(serverHost.getHost_no(), true);
									if(rpc==null) {
										returnMap.put("returnCode", "-1");
										returnMap.put("returnMsg", "操作失败！无法连接车场服务器！");
									}else {
										CommonRemoteService rpcService =  rpc.crateRemoteService(CommonRemoteService.class);
										
										Map<String,String> paramMap = new HashMap<String,String>();
										paramMap.put("userCode", userCode);
										paramMap.put("oldPwd",oldPwd);
										paramMap.put("newPwd", newPwd);
										// The request also carries this host's number alongside
										// the user code and both passwords.
										paramMap.put("hostNo",ServiceUtil.getServiceContext().getLocalHostNo());
										
										
										Map<String,String> rz = rpcService.modifyUserPassword(paramMap, null);
										
										// A missing result or a missing returnCode is treated as
										// the generic failure code 4.
										if(rz==null||rz.get("returnCode")==null) {
											returnMap.put("returnCode", "4");
											returnMap.put("returnMsg", "操作失败！");
										}else {
											// Copies the server's code and message, so the
											// server's own text is shown on failure.
											returnMap.putAll(rz);
											
											// After the server succeeds, the local copy is updated
											// too; a failure there is only logged, and the result
											// still reports success.
											if("0".equals(rz.get("returnCode"))) {
												try {
													 ApplicationService service =  ServiceUtil.getServiceContext().getService(ApplicationService.class);
													 service.modifyUserPwd(userCode, oldPwd, newPwd);
												}catch(Exception ex) {
													GuiLog.getLog().warn("修改密码异常: "+ex.getMessage());
												}
											}
										}
									}
								}
							}catch(Exception ex) {
								// Any exception on the remote path is reported as a failed server
								// connection, code -1.
								returnMap.put("returnCode", "-1");
								returnMap.put("returnMsg", "操作失败！无法连接车场服务器！");
							}
					 }
				 }catch(Exception ex) {
					 GuiLog.getLog().warn("修改密码异常: "+ex.getMessage());
					 returnMap.put("returnCode", "4");
					 returnMap.put("returnMsg", "操作失败！");
				 }finally {
					 // Runs whatever happened above, so the buttons are always enabled again and a
					 // message is always shown, on the Swing thread.
					 SwingUtil.invokeLater(new Runnable() {
							@Override
							public void run() {
								
								cancelButton.setEnabled(true);
								okButton.setEnabled(true);
								
								// Success always shows the fixed local text, even when the server
								// returned its own message.
								if("0".equals(returnMap.get("returnCode"))) {
									msgLabel.setForeground(infoColor);
									msgLabel.setText("操作成功，密码已修改。");
								}else {
									msgLabel.setForeground(errColor);
									 String msg = returnMap.get("returnMsg");
										if(msg==null) {
											msg="";
										}
										// Failure text gets a "操作失败！" prefix unless it already
										// contains it: code 3 becomes "操作失败！原登录密码不正确！", code 4
										// stays as is, and a null message becomes just the prefix.
										if(msg.indexOf("操作失败")==-1) {
											msg="操作失败！"+msg; 
										}
									msgLabel.setText(msg);
								}
							}
						});
				 }
				
			}
		});
	}
}
