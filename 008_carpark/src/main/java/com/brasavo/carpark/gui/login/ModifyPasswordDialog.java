/*
 * Lets the logged-in user change their login password in a dialog. The static showDialog and
 * createDialog methods build the dialog, size it from the screen or from a given root size, and
 * keep the one showDialog reuses in a static field. init0 lays out three password fields, a
 * message label and Cancel/OK buttons at absolute positions scaled to the root height. OK checks
 * the input on the calling thread, disables both buttons and hands the change to a worker pool.
 * The worker calls the local ApplicationService, or, when host_use is 1, the server over RPC. It
 * returns a returnCode/returnMsg map that a queued Runnable shows before re-enabling the buttons.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CommonRemoteService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class ModifyPasswordDialog extends MacDialog implements ActionListener {

	private static final long serialVersionUID = 17549881308466552L;
	
	/**
	 * Reference size that every pixel and font value is scaled from. Most values use a 768-pixel
	 * height base, so a 1080-high root makes them about 1.41 times larger.
	 */
	private Dimension rootSize;
	
	/**
	 * The dialog showDialog reuses and closeIfShow disposes; dispose sets it back to null.
	 */
	private static ModifyPasswordDialog instance;
	
	/**
	 * While the stored dialog is visible, it is brought to front and returned unchanged, and the
	 * new sizes and parent are ignored. Otherwise a fresh dialog is built and shown.
	 */
	public static ModifyPasswordDialog showDialog(Component parentComponent, Dimension rootSize, Dimension dialogSize) {
		if(null != instance && instance.isVisible()) {
			instance.toFront();
		}else {
			instance = createDialog(parentComponent, rootSize, dialogSize);
			instance.setVisible(true);
		}
		return instance;
	}
	
	/**
	 * Does nothing when no dialog is stored or it is hidden.
	 */
	public static void closeIfShow() {
		if(null != instance && instance.isVisible()) {
			instance.dispose();
		}
	}
	
	/**
	 * The constructor is chosen to match the parent's window type so the dialog gets that owner,
	 * always non-modal. With no parent, or one that is not a Window, it is created without an
	 * owner.
	 */
	public static ModifyPasswordDialog createDialog(Component parentComponent, Dimension rootSize, Dimension dialogSize) {
		if(null == rootSize) {
			rootSize = SwingUtil.getScreenSize();
		}
		final ModifyPasswordDialog instance;
		if(null == parentComponent) {
			instance = new ModifyPasswordDialog();
		}else {
			Window awtParent = SwingUtil.getWindowForComponent(parentComponent);
			if(awtParent instanceof Frame) {
				instance = new ModifyPasswordDialog((Frame)awtParent, false);
			}else if(awtParent instanceof Dialog) {
				instance = new ModifyPasswordDialog((Dialog)awtParent, false);
			}else if(awtParent instanceof Window) {
				instance = new ModifyPasswordDialog((Window)awtParent, false);
			}else {
				instance = new ModifyPasswordDialog();
			}
		}
		// Default size is 400x260 at a 768-high root; at 1080 it is 563x366 (400*1080/768 = 562.5
		// rounds to 563; 260*1080/768 = 365.6 rounds to 366).
		if(null == dialogSize) {
			int width = (int)Math.round(400*rootSize.getHeight()/768);
			int height = (int)Math.round(260*rootSize.getHeight()/768);
			dialogSize = new Dimension(width, height);
		}
		// rootSize and user are set before init. init0 and getTitileBarHeight read rootSize and
		// would throw a NullPointerException if they ran while it was still null.
		instance.rootSize = rootSize;
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		UserSession userSession = appService.getUserSession();
		instance.user = userSession.getUser();
		instance.init(dialogSize, parentComponent);
		instance.setTitleInfo(L.get("modifyUserLoginPwd", userSession.getUser().getUser_name()));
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
	
	/**
	 * Scales from a 900-pixel base instead of 768: 30 at 900 high, 36 at 1080.
	 */
	@Override
	public int getTitileBarHeight() {
		return (int)Math.round(30*rootSize.getHeight()/900);
	}
	
	/**
	 * The static field is cleared only when it points at this dialog. Disposing some other dialog
	 * built through createDialog leaves the stored one in place.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if(instance == this)
			instance = null;
	}

	/**
	 * Field 1 holds the old password, field 2 the new one and field 3 the confirmation.
	 */
	private JPasswordField passwordField1;
	private JPasswordField passwordField2;
	private JPasswordField passwordField3;
	private JLabel msgLabel;
	
	/**
	 * Blue for progress and success messages, red for validation and failure messages.
	 */
	private Color infoColor = Color.BLUE;
	private Color errColor = Color.RED;
	private JButton cancelButton;
	private JButton okButton;
	/**
	 * The session user captured in createDialog; its user code is what gets sent on OK.
	 */
	private CarparkUser user;
	
	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		body.setLayout(new XYLayout());
		
		// Fonts scale with the root height: 13 at 768, 18 at 1080 (13*1080/768 = 18.28).
		int font13Size = (int)Math.round(13 * rootSize.getHeight()/768);
		final Font font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font13Size);
		int font12Size = (int)Math.round(12 * rootSize.getHeight()/768);
		final Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font12Size);
		
		passwordField1 = new JPasswordField("");
		passwordField1.setFont(font13);
		passwordField2 = new JPasswordField("");
		passwordField2.setFont(font13);
		passwordField3 = new JPasswordField("");
		passwordField3.setFont(font13);
		
		msgLabel = new JLabel();
		msgLabel.setFont(font12);
		
		int margTop = (int)Math.round(30 * rootSize.getHeight()/768);
		
		final JLabel bl1 = new JLabel(L.get("oldPwd") + ": ");
        bl1.setHorizontalAlignment(SwingConstants.RIGHT);
        bl1.setFont(font13);
        final JLabel bl2 = new JLabel(L.get("newPwd") + ": ");
        bl2.setHorizontalAlignment(SwingConstants.RIGHT);
        bl2.setFont(font13);
        final JLabel bl3 = new JLabel(L.get("newPwdAgain") + ": ");
        bl3.setHorizontalAlignment(SwingConstants.RIGHT);
        bl3.setFont(font13);
        
        // All three labels share one column width, measured from the third label's text padded
        // with four spaces on each side.
        int textWidth = SwingUtil.getStringFontSize("    " + bl3.getText() + "    ", font13).width;
        
        int marginRL = (int)Math.round(20 * rootSize.getHeight()/768);
        int margint = (int)Math.round(10 * rootSize.getHeight()/768);
        final int gh = (int)Math.round(28 * rootSize.getHeight()/768);
        
        int x = marginRL;
        int y = margTop;
        int w = textWidth;
        int h = gh;
        // Field width is the panel width minus the left margin, margTop (used here as the right
        // margin) and the label column. For a 400-wide panel with a 120-wide label column at 768:
        // 400-20-30-120 = 230.
        int pw = panelSize.width - marginRL - margTop - textWidth;
        body.add(bl1, new XYConstraints(x, y, w, h));
        x += w;
        w = pw;
        body.add(passwordField1, new XYConstraints(x, y, w, h));
        
        // Each row moves down by its height plus a gap; at 768 the rows start at y = 30, 68 and
        // 106.
        y += h + margint;
        x = marginRL;
        w = textWidth;
        body.add(bl2, new XYConstraints(x, y, w, h));
        x += w;
        w = pw;
        body.add(passwordField2, new XYConstraints(x, y, w, h));
        
        y += h + margint;
        x = marginRL;
        w = textWidth;
        body.add(bl3, new XYConstraints(x, y, w, h));
        x += w;
        w = pw;
        body.add(passwordField3, new XYConstraints(x, y, w, h));
        
        int marg1 = (int)Math.round(8 * rootSize.getHeight()/768);
        y += h + marg1;
        // The message label starts at margTop rather than marginRL and spans the panel minus both
        // margins.
        x = margTop;
        w = panelSize.width - marginRL - margTop;
        body.add(msgLabel, new XYConstraints(x, y, w, h));
        
        int buttonW = (int)Math.round(80 * rootSize.getHeight()/768);
        int buttonH = (int)Math.round(25 * rootSize.getHeight()/768);
        
        cancelButton = new JButton(L.get("buttonCancel"));
        cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        cancelButton.setFont(font13);
        cancelButton.setForeground(new Color(38,38,38));
        cancelButton.setBackground(new Color(239,239,239));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
		
		okButton = new JButton(L.get("buttonOk"));
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setFont(font13);
		okButton.setForeground(new Color(255,255,255));
        okButton.setBackground(new Color(20,138,224));
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		
		// Splits the leftover width into three equal gaps around the two buttons. A 400-wide panel
		// with 80-wide buttons gives gaps of 80: Cancel at x=80, OK at x=240.
		int butGrap = (panelSize.width - 2*buttonW)/3;
		x = butGrap;
		w = buttonW;
		y += h + marg1;
		h = buttonH;
		body.add(cancelButton, new XYConstraints(x, y, w, h));
		
		x += w + butGrap;
		body.add(okButton, new XYConstraints(x, y, w, h));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if("cancel".equals(cmd)) {
			this.dispose();
		}else if("ok".equals(cmd)) {
			// Input is trimmed, so whitespace-only counts as empty and surrounding spaces are
			// never sent. The checks run in order and stop at the first failure, focusing the
			// field concerned.
			String oldPwd = new String(passwordField1.getPassword()).trim();
			String newPwd1 = new String(passwordField2.getPassword()).trim();
			String newPwd2 = new String(passwordField3.getPassword()).trim();
			if(oldPwd.length() == 0) {
				msgLabel.setForeground(errColor);
				msgLabel.setText(L.get("modifyPwdTip1"));
				passwordField1.requestFocus();
				return;
			}
			if(newPwd1.length() == 0) {
				msgLabel.setForeground(errColor);
				msgLabel.setText(L.get("modifyPwdTip2"));
				passwordField2.requestFocus();
				return;
			}
			if(newPwd2.length() == 0) {
				msgLabel.setForeground(errColor);
				msgLabel.setText(L.get("modifyPwdTip3"));
				passwordField3.requestFocus();
				return;
			}
			
			// On a mismatch, focus goes to the first new-password field.
			if(!newPwd1.equals(newPwd2)) {
				msgLabel.setForeground(errColor);
				msgLabel.setText(L.get("modifyPwdTip4"));
				passwordField2.requestFocus();
				return;
			}
			
			// Stops a repeat submission while an earlier request still holds the buttons disabled;
			// only the worker's queued update enables them again.
			if(!okButton.isEnabled())
				return;
			
			// host_use 1 marks this host as a client. Only then is a progress message shown, since
			// the change goes to the server over the network.
			boolean isClient = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 1;
			if(isClient) {
				msgLabel.setForeground(infoColor);
		        msgLabel.setText(L.get("requestingServer") + " ...");
			}
			cancelButton.setEnabled(false);
			okButton.setEnabled(false);
			doMpdify(user.getUser_code(), oldPwd, newPwd1);
		}
	}
	
	/**
	 * Runs on the work pool and records the outcome in returnMap as returnCode and returnMsg. The
	 * finally block queues the UI update on every path, success or exception.
	 */
	private void doMpdify(final String userCode, final String oldPwd, final String newPwd) {
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			
			@Override
			public void run() {
				final Map<String, String> returnMap = new HashMap<>();
				try {
					boolean isClient = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 1;
					if(!isClient) {
						ApplicationService service = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						// Local result codes map as follows: 0 success, 1 the same message as an
						// empty old password, 2 user not found, 3 modifyPwdTip5, and any other
						// value becomes code "4" with a generic failure message.
						int result = service.modifyUserPwd(userCode, oldPwd, newPwd);
						if(result == 0){
		    				returnMap.put("returnCode", "0");
							returnMap.put("returnMsg", L.get("modifyPwdTip6"));
		    			}else if(result == 1) {
		    				returnMap.put("returnCode", "1");
							returnMap.put("returnMsg", L.get("modifyPwdTip1"));
		    			}else if (result == 2) {
		    				returnMap.put("returnCode", "2");
							returnMap.put("returnMsg", L.get("loginUserNotExist"));
		    			}else if (result == 3) {
		    				returnMap.put("returnCode", "3");
							returnMap.put("returnMsg", L.get("modifyPwdTip5"));
		    			}else {
		    				returnMap.put("returnCode", "4");
							returnMap.put("returnMsg", L.get("operationFailed"));
		    			}
					}else {
						try {
							// Client path codes: "-2" when no server host is cached, "-1" when no
							// RPC factory is created or anything in this block throws, and "4"
							// when the reply has no returnCode.
							CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
							if(null == serverHost) {
								returnMap.put("returnCode", "-2");
								returnMap.put("returnMsg", L.get("connectServerFail"));
							}else {
								RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(serverHost.getHost_no(), true);
								if(null == rpc) {
									returnMap.put("returnCode", "-1");
									returnMap.put("returnMsg", L.get("connectServerFail"));
								}else {
									CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
									Map<String, String> paramMap = new HashMap<String, String>();
									paramMap.put("userCode", userCode);
									paramMap.put("oldPwd", oldPwd);
									paramMap.put("newPwd", newPwd);
									// The local host number is sent together with the user code
									// and both passwords.
									paramMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHostNo());
									Map<String, String> rpcResult = rpcService.modifyUserPassword(paramMap,null);
									if(null == rpcResult || null == rpcResult.get("returnCode")) {
										returnMap.put("returnCode", "4");
										returnMap.put("returnMsg", L.get("operationFailed"));
									}else {
										// The server's whole reply is copied, so on failure its
										// own returnMsg is what the user sees.
										returnMap.putAll(rpcResult);
										if("0".equals(rpcResult.get("returnCode"))) {
											// After the server accepts the change, the local copy
											// is updated as well. A local failure here is only
											// logged and does not change the successful result.
											try {
												ApplicationService service = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
												service.modifyUserPwd(userCode, oldPwd, newPwd);
											}catch (Exception e) {
												GuiLog.getLog().warn("Modify pwd error!" + e.getMessage());
											}
										}
									}
								}
							}
						}catch (Exception ex) {
							returnMap.put("returnCode", "-1");
							returnMap.put("returnMsg", L.get("connectServerFail"));
						}
					}
				}catch(Exception ex) {
					// Catches failures outside the inner client try, such as the local service
					// call, and reports them as code "4".
					GuiLog.getLog().warn("Modify pwd error: " + ex.getMessage());
					returnMap.put("returnCode", "4");
					returnMap.put("returnMsg", L.get("operationFailed"));
				}finally {
					// Both buttons are re-enabled whatever the outcome.
					SwingUtil.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							cancelButton.setEnabled(true);
							okButton.setEnabled(true);
							// On success the local modifyPwdTip6 text is shown even if the server
							// sent its own message. Otherwise returnMsg is shown, or a blank line
							// when it is missing.
							if("0".equals(returnMap.get("returnCode"))){
								msgLabel.setForeground(infoColor);
								msgLabel.setText(L.get("modifyPwdTip6"));
							}else {
								msgLabel.setForeground(errColor);
								String msg = returnMap.get("returnMsg");
								if(null == msg)
									msg = "";
								msgLabel.setText(msg);
							}
						}
					});
				}
			}
		});
	}

}
