/*
 * A Swing dialog lets an administrator point this carpark host at a different server host and
 * port, and it checks the new server against local data before anything is saved. One dialog is
 * kept in a static field: showDialog reuses it while it is visible, and dispose clears it. init0
 * builds the form and fills it from the local config. actionPerformed validates input on the event
 * thread, then runs the super-admin password check, the server query and any database repair on
 * the work thread pool. The worker leaves a key and message in a shared entry, and its finally
 * block posts them back to the event thread, which may ask for confirmation and then call
 * doReinitClient to rebuild the local tables and restart the system.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.install.DeploySetupDialog;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.BasicConfigVo;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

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
import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.ibatis.session.SqlSession;

/**
 * Acts as its own ActionListener; the Cancel and OK buttons are told apart by their action
 * commands.
 */
public class ModifyServerHostPortDialog extends MacDialog implements ActionListener {
    private static final long serialVersionUID = -6898696859604941775L;
    /**
     * Size that every font, margin and button size is scaled from, against a 768-high reference
     * (900 for the title bar); createDialog sets it before init, because init0 and
     * getTitileBarHeight read it.
     */
    private Dimension rootSize;
    
    /**
     * The single dialog tracked by showDialog; dispose resets it to null, so a later call builds a
     * fresh one.
     */
    private static ModifyServerHostPortDialog instance;
    
    private JTextField connectServerHostText;
    private JTextField connectServerPortText;
    private JPasswordField adminPwd;
    private JLabel msgLabel;
    private JButton cancelButton;
    private JButton okButton;
    /**
     * Fixed mask text written into the port field when this host is a WAN client, where the host
     * field shows the cloud host id instead of an address.
     */
    private final String signKeyHIDDEN = "********************************";
    private Color infoColor = Color.BLUE;
    private Color errColor = Color.RED;
    
    /**
     * If the tracked dialog is visible it is only brought to the front. Otherwise a new dialog is
     * built, replacing any hidden or disposed earlier instance, and shown.
     */
    public static ModifyServerHostPortDialog showDialog(Component parentComponent,Dimension rootSize,Dimension dialogSize) {
        if(instance != null && instance.isVisible()) {
            instance.toFront();
        }else {
            instance = createDialog(parentComponent,rootSize,dialogSize);
            instance.setVisible(true);
        }
        return instance;
    }
    
    /**
     * Used by the abort action of the confirm dialog; disposing also clears the static instance
     * through the dispose override.
     */
    public static void closeIfShow() {
        if(instance != null && instance.isVisible()) {
          //关闭
            instance.dispose();
        }
    }
    
    /**
     * The owner is the window holding parentComponent, chosen by its type so the matching
     * superclass constructor runs; with no parent or no window found, the dialog has no owner. The
     * dialog is always non-modal. Without a dialogSize, the size is scaled from rootSize against a
     * 1024x768 reference: a 1920x1080 root gives round(750.0) by round(421.875), which is 750x422.
     */
    public static ModifyServerHostPortDialog createDialog(Component parentComponent,Dimension rootSize,Dimension dialogSize) {
        if(rootSize == null) {
            rootSize = SwingUtil.getScreenSize();
        }
        ModifyServerHostPortDialog instance;
        if(parentComponent == null) {
            instance = new ModifyServerHostPortDialog();
        }else {
            Window window = SwingUtil.getWindowForComponent(parentComponent);
            if(window instanceof Frame) {
                instance = new ModifyServerHostPortDialog((Frame) window,false);
            }else if(window instanceof Dialog) {
                instance = new ModifyServerHostPortDialog((Dialog) window,false);
            }else if(window instanceof Window) {
                instance = new ModifyServerHostPortDialog((Window) window,false);
            }else {
                instance = new ModifyServerHostPortDialog();
            }
        }
        if(dialogSize == null) {
            int width = (int) Math.round(rootSize.getWidth() * 400 / 1024);
            int height = (int) Math.round(rootSize.getHeight() * 300 / 768);
            dialogSize = new Dimension(width,height);
        }
        instance.rootSize = rootSize;
        instance.init(dialogSize, parentComponent);
        instance.setTitleInfo(L.get("itemServerIpPortSetting"));
        return instance;
    }

    public ModifyServerHostPortDialog() {
        super();
    }

    public ModifyServerHostPortDialog(Frame owner, boolean modal) {
        super(owner, (String) null, modal);
    }

    public ModifyServerHostPortDialog(Window owner, boolean modal) {
        super(owner, (String) null, modal);
    }

    public ModifyServerHostPortDialog(Dialog owner, boolean modal) {
        super(owner, (String) null, modal);
    }

    /**
     * Scales a 30-pixel title bar at a 900-high reference: a 768-high root gives round(25.6) = 26.
     */
    @Override
    public int getTitileBarHeight() {
        return (int) Math.round(rootSize.getHeight() * 30 / 900);
    }
    
    /**
     * Clears the static reference only when this object is still the tracked instance, so
     * disposing an older dialog does not lose a newer one.
     */
    public void dispose() {
        super.dispose();
        if(instance == this) {
            instance = null;
        }
    }

    /**
     * Lays out three label and field rows, a message line and two buttons at absolute XY
     * positions, all scaled by root height against 768. For a 768-high root the rows sit at y =
     * 25, 63 and 101 (each 28 high with a 10 gap), the message line at 137 and the buttons at 173.
     * Labels share one width, the longest label text plus 20 pixels. The fields take the rest of
     * the panel width after the 20-pixel side margins.
     */
    @Override
    protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
        body.setLayout(new XYLayout());
        
        // Font sizes follow root height: 13 and 12 at 768, and at 1080 round(18.28) = 18 and
        // round(16.875) = 17.
        int font13Size = (int) Math.round(rootSize.getHeight() * 13 / 768);
        Font font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),Font.PLAIN,font13Size);
        int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768);
        Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),Font.PLAIN,font12Size);
        connectServerHostText = new JTextField();
        connectServerHostText.setFont(font13);
        
        connectServerPortText = new JTextField();
        connectServerPortText.setFont(font13);
        
        adminPwd = new JPasswordField("");
        adminPwd.setFont(font13);
        adminPwd.setToolTipText(L.get("authPermissionTip1", L.get("roleSuperAdmin")));
        
        msgLabel = new JLabel();
        msgLabel.setFont(font12);
        
        CarparkLocalConfig carparkLocalConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
        // A WAN client is a host whose host_use is 1 and whose net_mode is 2. For it the form
        // shows the cloud host id read-only, and the OK button gets a different action command.
        boolean isWanClient = carparkLocalConfig.getHost_use().intValue() == 1 && carparkLocalConfig.getNet_mode().intValue() == 2;
        
        
        String ipLabelText = L.get("serverHostIp")+": ";
        String portLabelText = L.get("serverHostPort")+": ";
        String pwdLabelText = L.get("labelPassword1", L.get("roleSuperAdmin"))+": ";
        
        
        int margTop = (int) Math.round(rootSize.getHeight() * 25 / 768);
        
        JLabel ipLabel = new JLabel(ipLabelText);
        ipLabel.setFont(font13);
        
        JLabel portLabel = new JLabel(portLabelText);
        portLabel.setFont(font13);
        
        JLabel pwdLabel = new JLabel(pwdLabelText);
        pwdLabel.setFont(font13);
        
        // Compares character counts, not rendered widths, to pick the text that is measured for
        // the common label width.
        String longestText = ipLabelText;
        if(portLabelText.length() > longestText.length()) {
            longestText = portLabelText;
        }
        if(pwdLabelText.length() > longestText.length()) {
            longestText = pwdLabelText;
        }
        
        int textWidth = SwingUtil.getStringFontSize(longestText, font13).width+20;
        
        int marginRL =(int) Math.round(rootSize.getHeight() * 20 / 768);
        int margint =(int) Math.round(rootSize.getHeight() * 10 / 768);
        int gh =(int) Math.round(rootSize.getHeight() * 28 / 768);
        int x = marginRL;
        int y = margTop;
        int w = textWidth;
        int h = gh;
        // Field width, for example with a 400-wide panel and a 120-pixel label column at 768
        // height: pw = 400 - 20 - 20 - 120 = 240.
        int pw = panelSize.width - marginRL -  marginRL -  textWidth;
        
        body.add(ipLabel,new XYConstraints(x,y,w,h));
        x += w;
        w = pw;
        body.add(connectServerHostText,new XYConstraints(x,y,w,h));
        
        y += h +margint ;
        x = marginRL;
        w = textWidth;
        body.add(portLabel,new XYConstraints(x,y,w,h));
        x += w;
        w = pw;
        body.add(connectServerPortText,new XYConstraints(x,y,w,h));
        
        y += h +margint ;
        x = marginRL;
        w = textWidth;
        body.add(pwdLabel,new XYConstraints(x,y,w,h));
        x += w;
        w = pw;
        body.add(adminPwd,new XYConstraints(x,y,w,h));
        
        int marg1 = (int) Math.round(rootSize.getHeight() * 8 / 768);
        // The message label spans the full width between the side margins, under the password row.
        w = panelSize.width - marginRL -  marginRL;
        y += h +marg1 ;
        x = marginRL;
        body.add(msgLabel,new XYConstraints(x,y,w,h));
        
        int buttonW1 =(int) Math.round(rootSize.getHeight() * 110 / 768);
        int buttonW2 =(int) Math.round(rootSize.getHeight() * 110 / 768);
        int buttonH =(int) Math.round(rootSize.getHeight() * 25 / 768);
        
        cancelButton = new JButton(L.get("buttonCancel"));
        cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        cancelButton.setFont(font13);
        cancelButton.setForeground(new Color(0x26,0x26,0x26));
        cancelButton.setBackground(new Color(0xef,0xef,0xef));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        
        okButton = new JButton(L.get("buttonOk"));
        okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        okButton.setFont(font13);
        okButton.setForeground(new Color(0xff,0xff,0xff));
        okButton.setBackground(new Color(0x14,0x8a,0xe0));
        if(isWanClient) {
            okButton.setActionCommand("checkUdpWanok");
        }else {
            okButton.setActionCommand("ok");
        }
        okButton.addActionListener(this);
        
        
        // Splits the spare width into three equal gaps around the two buttons. With a 400-wide
        // panel and two 110-wide buttons, butGrap = 180 / 3 = 60, which puts Cancel at x 60 and OK
        // at x 230.
        int butGrap = (panelSize.width - buttonW1 - buttonW2)/3;
        
        x = butGrap;
        w = buttonW1;
        // h still holds the row height here, so the buttons start one row plus the 8-pixel gap
        // below the message line; h becomes the button height only after this step.
        y+= h+marg1;
        h = buttonH;
        body.add(cancelButton,new XYConstraints(x,y,w,h));
        
        
        x += w+butGrap;
        w = buttonW2;
        body.add(okButton,new XYConstraints(x,y,w,h));
        
        if(isWanClient) {
            // The host field is made read-only only in this branch; in the other branch both
            // fields stay editable.
            connectServerHostText.setText(carparkLocalConfig.getCloud_host_id());
            connectServerHostText.setEditable(false);
            connectServerPortText.setText(signKeyHIDDEN);
        }else {//本地配置中的服务器连接信息
            // server_host_port is stored as host:port and is split at the first colon. Without a
            // colon the whole value is the host and the port defaults to 80: "srv:8080" fills srv
            // and 8080, while "srv" fills srv and 80. A null or empty value leaves both fields
            // blank.
            String serverHostPort = ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port();
            if(serverHostPort != null && serverHostPort.length() > 0) {
                int i = serverHostPort.indexOf(':');
                String ip;
                String port;
                if(i == -1) {
                    ip = serverHostPort;
                    port = "80";
                }else {
                    ip = serverHostPort.substring(0,i);
                    port = serverHostPort.substring(i+1);
                }
                connectServerHostText.setText(ip);
                connectServerPortText.setText(port);
            }
        }
    }
    
    /**
     * Called from the worker thread, so the label update is posted to the event thread; a null
     * colour keeps the label's current colour.
     */
    private void setMsg(String msg,final Color cl) {
        SwingUtil.invokeLater(new Runnable() {
            public void run() {
                if(cl != null) {
                    msgLabel.setForeground(cl);
                }
                msgLabel.setText(msg);
            }
        });
    }

    /**
     * Cancel only disposes. OK validates on the event thread in this order: host, port, password,
     * a resolvable non-loopback host, then not a local address. It stops at the first failure with
     * a red message and focus on that field, and only after all checks pass does it hand the
     * slower work to the thread pool.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if("cancel".equals(cmd)) {
            //取消
            dispose();
        }else if("ok".equals(cmd)){
            String serverHostIp = connectServerHostText.getText();
            // The trimmed value is assigned back inside the condition, so later steps use the host
            // without surrounding spaces.
            if(serverHostIp == null || (serverHostIp = serverHostIp.trim()).length() == 0) {
                msgLabel.setForeground(errColor);
                msgLabel.setText(L.get("pleaseEnter", L.get("serverHostIp")));
                connectServerHostText.requestFocus();
                return;
            }
            
            String _port = connectServerPortText.getText();
            if(_port == null || (_port = _port.trim()).length() == 0) {
                msgLabel.setForeground(errColor);
                msgLabel.setText(L.get("pleaseEnter", L.get("serverHostPort")));
                connectServerPortText.requestFocus();
                return;
            }
            
            int port;
            try {
                // "0" or "70000" parse but fail the range check; text such as "abc" throws and
                // falls into the catch.
                port = Integer.parseInt(_port);
                if(port < 1 || port > 65535) {
                    msgLabel.setForeground(errColor);
                    msgLabel.setText(L.get("checkInputField5", L.get("serverHostPort"),"1","65535"));
                    connectServerPortText.requestFocus();
                    return;
                }
            }catch(Exception ex) {
                msgLabel.setForeground(errColor);
                msgLabel.setText(L.get("checkInputField5", L.get("serverHostPort")));
                connectServerPortText.requestFocus();
                return;
            }
            
            
            
            // Surrounding spaces are trimmed before the emptiness check and also before the
            // password is hashed in the worker.
            String adminPassword = new String(adminPwd.getPassword()).trim();
            if(adminPassword.length() == 0) {
                msgLabel.setForeground(errColor);
                msgLabel.setText(L.get("pleaseEnter", L.get("labelPassword1", L.get("roleSuperAdmin"))));
                adminPwd.requestFocus();
                return;
            }
            
            try {
                // getByName accepts a literal address or a host name, which it may resolve through
                // DNS. A name that cannot be resolved throws and is reported as an invalid IP, and
                // one that resolves to a loopback address, such as localhost, is refused.
                InetAddress address =  InetAddress.getByName(serverHostIp);
                if(address.isLoopbackAddress()) {//本地地址
                    msgLabel.setForeground(errColor);
                    msgLabel.setText(L.get("serverIpInvalid1"));
                    connectServerHostText.requestFocus();
                    return;
                }
            }catch(Exception ex) {//非法IP地址
                msgLabel.setForeground(errColor);
                msgLabel.setText(L.get("ipInvalid"));
                connectServerHostText.requestFocus();
                return;
            }
            
            // A second check through the service context refuses an address it reports as local to
            // this machine.
            boolean isLocalIp = ServiceUtil.getServiceContext().isLocalIP(serverHostIp);
            if(isLocalIp) {
                msgLabel.setForeground(errColor);
                msgLabel.setText(L.get("serverIpInvalid2"));
                connectServerHostText.requestFocus();
                return;
            }
            
            
            msgLabel.setForeground(infoColor);
            msgLabel.setText(L.get("labelVerifyAdminPwd"));
            
            // Both buttons stay disabled while a check runs, so this returns instead of starting a
            // second worker; only the worker's finally block re-enables them.
            if(!okButton.isEnabled()) {
                return;
            }
            
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            
            // Copied into final locals so the anonymous Runnable can capture them.
            final String newHostIp = serverHostIp;
            final int newPort = port;
            final String adPwd = adminPassword;
            
            ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // Carries the outcome from the worker to the event thread. The key is error,
                    // success, confirmRepaire or confirmReInit, and the value is the message to
                    // show. Every early return below still passes through the finally block that
                    // posts it.
                    final KeyValueEntry<String,Object> resultEntry = new KeyValueEntry<>();
                    // Declared outside the try so the finally block can hand them to
                    // doReinitClient if the user confirms.
                    CarparkHost marchHost = null;
                    BasicConfigVo vo = null;
                    try {
                        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                        
                        {//验证密码
                            // Checks the password against the stored user with code admin. The MD5
                            // hex of the typed text and the stored value are compared in lower
                            // case, and a missing user or password counts as wrong.
                            CarparkUser admin = commonDaoService.selectOne(new SearchParam().addEQ("user_code", "admin"), CarparkUser.class);
                            String anv = CryptoUtil.MD5Encode(adPwd).toLowerCase();
                            if(admin == null || admin.getPassword() == null || !admin.getPassword().toLowerCase().equals(anv))
                            {
                                resultEntry.setKey("error");
                                resultEntry.setValue(L.get("pwdError1", L.get("roleSuperAdmin")));
                                return;
                            }
                        }
                        
                        //新IP，端口是否可用连接 ，返回BasicConfigVo 信息
                        setMsg(L.get("connectingToServer"),infoColor);
                        // Asks the server at the new address for its basic configuration. A null
                        // entry means no connection. A null value with key
                        // INVALID_TOKEN_TIME_ERROR gets the clock message, and any other null
                        // value gets the connection-failed message.
                        KeyValueEntry<String,BasicConfigVo> entry = DeploySetupDialog.obtianSeverBasicConfigVo(newHostIp, newPort);
                        if(entry == null) {
                            resultEntry.setKey("error");
                            resultEntry.setValue(L.get("connectServerFail"));
                            return;
                        }
                        if(entry.getValue() == null) {
                            if("INVALID_TOKEN_TIME_ERROR".equals(entry.getKey())) {
                              //时钟不对
                                resultEntry.setKey("error");
                                resultEntry.setValue(L.get("checkHostConfigError11"));
                            }else {
                                resultEntry.setKey("error");
                                resultEntry.setValue(L.get("connectServerFail"));
                                return;
                            }
                            
                            return;
                        }
                        
                        
                        vo = entry.getValue();
                        BasicConfigVo config = vo;
                        setMsg(L.get("verifyingConfig"),infoColor);
                        CarparkHost byhostNoMarchHost = null;
                        CarparkHost serverHost = null;
                        // Sorts the server's host list. A client (host_use 1) in LAN mode
                        // (net_mode 1) whose host_no equals this machine's host number is kept as
                        // this machine's record. Every non-client host is taken as the server, and
                        // the last one wins if there are several. Clients in other net modes are
                        // ignored.
                        if(config.getHostList() != null && !config.getHostList().isEmpty()) {
                            for(CarparkHost h : config.getHostList()) {
                                if(h.getHost_use().intValue() == 1) {// 客户端
                                    if(h.getNet_mode().intValue() == 1) {//局域网模式
                                        //检查是否可修复
                                        if(h.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
                                            byhostNoMarchHost = h;
                                        }
                                    }
                                }else {//服务端
                                    serverHost = h;
                                }
                            }
                        }
                        
                        String newSignKey = config.getCarpark().getLan_sign_key();
                        String localSignKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
                        // Null sign keys become empty strings, so they compare without a null
                        // check and a null key matches an empty one.
                        if(newSignKey == null)newSignKey = "";
                        if(localSignKey == null)localSignKey = "";
                        // Without a local host record, or without a server record in the reply,
                        // nothing can be compared, so the check stops with error1 or error2.
                        CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
                        if(localHost == null) {
                            resultEntry.setKey("error");
                            resultEntry.setValue(L.get("checkHostConfigError1"));
                            return;
                        }
                        if(serverHost == null) {
                            resultEntry.setKey("error");
                            resultEntry.setValue(L.get("checkHostConfigError2"));
                            return;
                        }
                        
                        
                        // The server's own record must carry exactly the host and port that were
                        // typed. The host is compared as a string, so a host name will not match a
                        // stored IP. The message names the address the server reports.
                        if(!serverHost.getHost_ip().equals(newHostIp) || serverHost.getHost_port().intValue() != newPort) {
                            //服务器地址变化
                            resultEntry.setKey("error");
                            resultEntry.setValue(L.get("checkHostConfigError3")+" "+serverHost.getHost_ip()+": "+serverHost.getHost_port());
                            return;
                        }
                        
                        
                        
                        //是否曾经连接过 
                        if(byhostNoMarchHost != null && localHost.getId().longValue() == byhostNoMarchHost.getId().longValue() && newSignKey.equals(localSignKey)) {
                            //连接成功过，对比网络地址，可修复
                            Set<String> ipset = ServiceUtil.getServiceContext().getLocalIpv4(false);
                            // Repair is tried only when the server holds a LAN client record with
                            // this host's number, the same id as the local host record, and the
                            // same LAN sign key. Even then, one of this machine's IPv4 addresses
                            // must equal that record's IP; otherwise the error names the expected
                            // address.
                            if(!ipset.contains(byhostNoMarchHost.getHost_ip())) {
                                //IP不一样，不可以
                                resultEntry.setKey("error");
                                resultEntry.setValue(L.get("checkHostConfigError4")+" "+byhostNoMarchHost.getHost_ip());
                                return;
                            }
                            
                            //修复
                            boolean changed = false;
                            // All repair writes run in one session that is committed once; any
                            // exception rolls it back and is rethrown to the outer catch, which
                            // reports it.
                            SqlSession session = commonDaoService.openSqlSession();
                            try {
                                // The cached server record is inserted if missing, deleted and
                                // replaced when its id differs from the server's, or updated in
                                // place when the ids agree.
                                CarparkHost localServerHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
                                if(localServerHost == null) {
                                    commonDaoService.insert(session,serverHost);
                                }else if(localServerHost.getId().longValue() != serverHost.getId().longValue()){
                                    commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkHost.class)).addEQ("id", localServerHost.getId()));
                                    commonDaoService.insert(session,serverHost);
                                }else {
                                    commonDaoService.updateIfChangedByPrimeryKey(session, serverHost,null);
                                }
                                
                                
                                // Brings the local client row in line with the server's copy of
                                // it.
                                commonDaoService.updateIfChangedByPrimeryKey(session, byhostNoMarchHost,null);
                                
                                String updateHostport = newHostIp+":"+newPort;
                                CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
                                // Only a real change of host:port writes the local config row and
                                // the in-memory config. Only that change sets changed, which picks
                                // the Success1 message over Success2.
                                if(!updateHostport.equals(localConfig.getServer_host_port())) {
                                    CommonParam updateC = new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
                                    updateC.addEQ("id", localConfig.getId());
                                    updateC.addUpdate("server_host_port", updateHostport);
                                    commonDaoService.update(session, updateC);
                                    localConfig.setServer_host_port(updateHostport);//更新内存配置
                                    changed = true;
                                }
                                
                                
                                session.commit();
                                
                                
                            }catch(Exception ex) {
                                session.rollback();
                                throw ex;
                            }finally {
                                session.close();
                            }
                            
                            {
                                resultEntry.setKey("success");
                                resultEntry.setValue(changed?L.get("checkHostConfigSuccess1"):L.get("checkHostConfigSuccess2"));
                                return;
                            }
                            
                            
                        }else {
                            //不能修复，需重置客户端
                            List<CarparkHost> allClientHosts = new LinkedList<>();
                            Set<String> ipSet = ServiceUtil.getServiceContext().getLocalIpv4(false);
                            if(config.getHostList() != null && !config.getHostList().isEmpty()) {
                                for(CarparkHost h : config.getHostList()) {
                                    if(h.getHost_use().intValue() == 1 && h.getNet_mode().intValue() == 1) {// 客户端&&局域网
                                        allClientHosts.add(h);
                                        if(ipSet.contains(h.getHost_ip())) {
                                            marchHost = h;
                                        }
                                    }
                                }
                            }
                            
                            
                            // No LAN clients at all gives error5; LAN clients with none at a local
                            // address gives error6.
                            if(allClientHosts.isEmpty()) {
                                resultEntry.setKey("error");
                                resultEntry.setValue(L.get("checkHostConfigError5"));
                                return;
                            }
                            
                            
                            if(marchHost != null) {
                                CarparkHost localServerHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
                                String v1;
                                
                                // If the sign key matches and the cached server record has the
                                // same host_no as the server's, the server looks like the same one
                                // and a repair is offered; otherwise a riskier re-initialisation
                                // is offered. Both prompts name marchHost's host name, and both
                                // lead to doReinitClient when confirmed.
                                if(newSignKey.equals(localSignKey) && localServerHost!= null && localServerHost.getHost_no().equals(serverHost.getHost_no())){
                                  //像是同一个服务器，可修复
                                    v1 = L.get("checkHostConfigError7")+".\n"+L.get("checkHostConfigError8")+"!\n"+L.get("checkHostConfigError9")+".\n"+L.get("checkHostConfigError10", marchHost.getHost_name());
                                    resultEntry.setKey("confirmRepaire");
                                }else {
                                    v1 = L.get("checkHostConfigError12")+"\n"+L.get("checkHostConfigError13")+"\n"+L.get("checkHostConfigError14", marchHost.getHost_name());
                                    resultEntry.setKey("confirmReInit");
                                }
                                
                                resultEntry.setValue(v1);
                                return;
                            }else {
                                resultEntry.setKey("error");
                                resultEntry.setValue(L.get("checkHostConfigError6"));
                                return;
                            }
                        }
                        
                        
                    } catch (Throwable e) {
                        // Any throwable, including one rethrown after a rollback, becomes an error
                        // message with the exception text appended.
                        GuiLog.getLog().warn("", e);
                        resultEntry.setKey("error");
                        resultEntry.setValue(""+L.get("operationFailed")+", "+e.getMessage());
                        return;
                    }finally {
                        
                        // Copied to final locals because the event-thread Runnable cannot capture
                        // the non-final marchHost and vo.
                        final CarparkHost marchHost0 = marchHost;
                        final BasicConfigVo configVo = vo;
                        SwingUtil.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // The buttons come back whatever the outcome. The confirm outcomes
                                // open a dialog whose title and OK text depend on the key.
                                okButton.setEnabled(true);
                                cancelButton.setEnabled(true);
                                if("error".equals(resultEntry.getKey())) {
                                    msgLabel.setForeground(errColor);
                                    msgLabel.setText((String) resultEntry.getValue());
                                }else if("success".equals(resultEntry.getKey())) {
                                    msgLabel.setForeground(infoColor);
                                    msgLabel.setText((String) resultEntry.getValue());
                                }else if("confirmRepaire".equals(resultEntry.getKey()) || "confirmReInit".equals(resultEntry.getKey())){
                                    String tiil =  "confirmRepaire".equals(resultEntry.getKey())?L.get("tilteNeedFixConfig"):L.get("titleRiskOperation");
                                    String okText =  "confirmRepaire".equals(resultEntry.getKey())?L.get("buttonRepair"):L.get("buttonContinue");
                                    // The first action, paired with the abort text, closes this
                                    // dialog without saving. The second, paired with the repair or
                                    // continue text, starts doReinitClient with the typed address
                                    // and the records the worker gathered.
                                    MacOptionDialog.showConfirmDialog(ModifyServerHostPortDialog.this,
                                            tiil,
                                            (String) resultEntry.getValue(),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    closeIfShow();
                                                }
                                            },
                                            L.get("buttonAbort"),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    doReinitClient(newHostIp,newPort,marchHost0,configVo);
                                                }
                                            },okText,
                                            Color.WHITE);
                                }
                            }
                        });
                    }
                }
            });
        }
        
        
    }
    
    /**
     * Replaces this host's local setup with the server's data. One transaction rewrites the
     * carpark, local config and host tables, plus the role and user tables when the server sent
     * any; then syncData.conf in the runtime directory is removed. Runs on the work thread pool
     * with both buttons disabled and re-enables them either way. On success it shows the restart
     * message and restarts the system; on failure it shows the error.
     */
    private void doReinitClient(final String serverHost,
            final int serverPort,
            final CarparkHost installHost,
            final BasicConfigVo vo) {
        msgLabel.setForeground(infoColor);
        msgLabel.setText(L.get("saveSettings"));
        cancelButton.setEnabled(false);
        okButton.setEnabled(false);
        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Throwable ex = null;
                try {
                    CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                    SqlSession session = commonDaoService.openSqlSession();
                    try {
                        //计算时间差
                        Calendar cl = Calendar.getInstance();
                        cl.set(Calendar.MILLISECOND, 0);
                        Date now = cl.getTime();
                        cl.set(2019, 0, 1, 0, 0, 0);
                        // seq_prefix is the number of whole seconds from a fixed reference
                        // instant, set on the same Calendar, to now with milliseconds cleared; 100
                        // seconds after that instant gives 100. The difference is cast to int
                        // before Math.abs.
                        int seq_prefix = Math.abs((int) ((now.getTime() - cl.getTimeInMillis())/1000l));
                        
                        
                        commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(Carpark.class)));
                        commonDaoService.insert(session,vo.getCarpark());
                        
                        // A fresh config row with id 1 takes its host fields from the chosen
                        // client record and keeps only the auth info from the current config. The
                        // server address is stored as host:port, the form init0 splits.
                        CarparkLocalConfig localConfig = new CarparkLocalConfig();
                        
                        localConfig.setAuth_info(ServiceUtil.getServiceContext().getCarparkLocalConfig().getAuth_info());
                        localConfig.setCarpark_id(installHost.getCarpark_id());
                        localConfig.setHost_no(installHost.getHost_no());
                        localConfig.setHost_use(installHost.getHost_use());
                        localConfig.setId(1);
                        localConfig.setNet_mode(installHost.getNet_mode());
                        localConfig.setProject_id(installHost.getProject_id());
                        localConfig.setSeq_prefix(seq_prefix);
                        localConfig.setServer_host_port(serverHost+":"+serverPort);
                        
                        commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkLocalConfig.class)));
                        commonDaoService.insert(session,localConfig);
                        
                        // The host table is cleared and refilled from the server's full host list,
                        // the server record included.
                        commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkHost.class)));
                        for(CarparkHost h:vo.getHostList()) {
                            commonDaoService.insert(session,h);
                        }
                        
                        // Roles and users are replaced only when the server sent a non-empty list;
                        // otherwise the existing local rows stay.
                        if(vo.getRoleList() != null && !vo.getRoleList().isEmpty()) {
                            commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkRole.class)));
                            for(CarparkRole r:vo.getRoleList()) {
                                commonDaoService.insert(session,r);
                            }
                        }
                        
                        if(vo.getUserList() != null && !vo.getUserList().isEmpty()) {
                            commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkUser.class)));
                            for(CarparkUser u:vo.getUserList()) {
                                commonDaoService.insert(session,u);
                            }
                        }
                        
                        
                        // One commit covers every table; a failure rolls all of them back and is
                        // rethrown to the outer catch.
                        session.commit();
                    }catch(Throwable ex2) {
                        session.rollback();
                        throw ex2;
                    }finally {
                        session.close();
                    }
                    
                    
                    String fileName = "syncData.conf";
                    File file = new File(PathFinder.findLocalRuntimeDir(),fileName);
                    // Runs only after the commit, so a failed transaction leaves the file in
                    // place.
                    if(file.exists() && file.isFile())file.delete();
                } catch (Throwable e) {
                    ex = e;
                    ServiceLog.getLog().warn("",e);
                }finally {
                    final Throwable ex0 = ex;
                    SwingUtil.invokeLater(new Runnable() {
                        public void run() {
                            cancelButton.setEnabled(true);
                            okButton.setEnabled(true);
                            // A null exception message is shown as the text null.
                            if(ex0 != null) {
                                msgLabel.setForeground(errColor);
                                msgLabel.setText(L.get("saveSettingErr", ex0.getMessage()==null?"null":ex0.getMessage()));
                            }else {
                                msgLabel.setForeground(infoColor);
                                msgLabel.setText(L.get("saveSuccessAndRestart"));
                              //重启CarPark
                                ServiceUtil.getServiceContext().restartSystem();
                            }
                        }
                    });
                }
            }
        });
    }
    
}
