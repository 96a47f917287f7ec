/*
 * Shows the local host's stored IP and name next to the machine's current IPv4 addresses, with
 * suggested repair steps, and offers a repair. init0 chooses among four layouts by whether
 * host_use marks a client and whether any local address exists. On a non-client host the chosen IP
 * is checked against other hosts and equipment, saved to the host row and local config in one SQL
 * session, then pushed to every other host over HTTP. On a client host a button tests the
 * configured server and opens its management page. repairResultFuture reports TRUE after a save
 * and null on Close.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.service.impl.BasicSettingServiceImpl;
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
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.ibatis.session.SqlSession;

/**
 * 本地IP变动修复
 *
 */
public class LocalIPChangeRepairDialog extends MacDialog implements ActionListener, ProcessMessageUI {

	private static final long serialVersionUID = -3070117850017054182L;
	
	/**
	 * Host row for this machine; init0 reads its role and IP, and a successful repair overwrites
	 * host_ip and last_updated_time in place, so the later createOPTocken calls already see the
	 * new address.
	 */
	private CarparkHost localhost;
	/**
	 * Local configuration whose server_host_port becomes newIp:host_port after a repair;
	 * getServerPath builds every server URL from it.
	 */
	private CarparkLocalConfig localConfig;
	/**
	 * Screen size set by createDialog before init; fonts, margins and button sizes scale with its
	 * height over a 768 reference, e.g. round(1080 * 13 / 768) gives an 18-point font on a
	 * 1080-high screen.
	 */
	private Dimension mainSize;
	/**
	 * Created in init0 and null before it runs; completed with TRUE when a repair is saved and the
	 * dialog disposed, or with null when Close is pressed.
	 */
	private OperationFutureHandler<Boolean> repairResultFuture;

	/**
	 * Created only on a non-client host with at least one local IPv4 address; its first entry has
	 * a null key and acts as the placeholder prompt.
	 */
	private JComboBox<ComboBoxEntry<String>> localIPBox;
	/**
	 * Status line, created only when local addresses were found, which is why setprocessMessage
	 * checks it for null.
	 */
	private JLabel msgLabel;
	private JButton closeButton;
	/**
	 * Created only on a client host with local addresses; its enabled state is the in-progress
	 * flag for the server test in actionPerformed.
	 */
	private JButton loginButton;
	/**
	 * Created only on a non-client host with local addresses; its enabled state is the in-progress
	 * flag checked by doUpdateLocalServerIP.
	 */
	private JButton updateButton;
	/**
	 * Used for error text in msgLabel, while msgColor is used for progress text; init0 shadows
	 * msgColor with a local BLACK for the fixed message lines.
	 */
	private Color redColor=Color.decode("#FF0000");
	private Color msgColor=Color.decode("#0A1676");
	
	
	
	/**
	 * Builds and shows the dialog on the Swing thread and completes the returned future with it,
	 * or with any Throwable thrown while building. The owner is chosen by the type of the parent's
	 * window; a parentCompent that is not a Component, or a null window, yields an owner-less
	 * dialog. mainSize, localhost and localConfig are assigned before init because init0 and
	 * getTitileBarHeight dereference them without null checks. The future is set only after
	 * setVisible returns.
	 */
	public static OperationFuture<LocalIPChangeRepairDialog> createDialog(final Object parentCompent,
            final boolean modal,final CarparkHost localhost,final CarparkLocalConfig localConfig) {
		final OperationFutureHandler<LocalIPChangeRepairDialog> future = ServiceUtil.getServiceContext()
				.createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {
			@SuppressWarnings("all")
			public void run() {
				try {
					Window rootWidnow = null;
					Component parent = null;
					if (parentCompent != null && parentCompent instanceof Component) {
						parent = (Component) parentCompent;
					}
					LocalIPChangeRepairDialog dilog;
					if (parent == null) {
						dilog = new LocalIPChangeRepairDialog();
					} else {
						Window window = SwingUtil.getWindowForComponent(parent);
						if (window instanceof Frame) {
							dilog = new LocalIPChangeRepairDialog((Frame) window, modal);
						} else if (window instanceof Dialog) {
							dilog = new LocalIPChangeRepairDialog((Dialog) window, modal);
						} else if (window instanceof Window) {
							dilog = new LocalIPChangeRepairDialog(window, modal);
						} else {
							dilog = new LocalIPChangeRepairDialog();
						}
						rootWidnow = window;
					}
					dilog.mainSize = SwingUtil.getScreenSize();
					dilog.localhost=localhost;
					dilog.localConfig=localConfig;
					// Both sides derive from screen height: on a 768-high screen, width =
					// round(768 * 1000 / 1024) = 750 and height = round(768 * 400 / 768) = 400.
					int width = (int) Math.round(dilog.mainSize.getHeight() * 1000d / 1024d);
					int hegiht = (int) Math.round(dilog.mainSize.getHeight() * 400d / 768d);
					Dimension dialogSieze = new Dimension(width, hegiht);
					dilog.init(dialogSieze, rootWidnow);
					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
					dilog.setIconImage(logo);
					dilog.setVisible(true);
					future.setResult(dilog);
				} catch (Throwable ex) {
					future.setException(ex);
				}
			}
		});
		return future;
	}

	public LocalIPChangeRepairDialog() {
		super();
	}

	public LocalIPChangeRepairDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public LocalIPChangeRepairDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public LocalIPChangeRepairDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	@Override
	public int getTitileBarHeight() {
		// Scales with screen height: 768 * 30 / 900 = 25.6, rounded to 26 pixels.
		return (int) Math.round(mainSize.getHeight() * 30.0 / 900.0);
	}
	
	public OperationFutureHandler<Boolean> getRepairResultFuture() {
		return repairResultFuture;
	}
	
	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		this.repairResultFuture=ServiceUtil.getServiceContext().createOperationFuture();
		this.setTitleInfo(L.get("ipConfigErrDialogTitle"));
		body.setLayout(new XYLayout());
		int font13Size = (int) Math.round(mainSize.getHeight() * 13d / 768d);
		int font12Size = (int) Math.round(mainSize.getHeight() * 12d / 768d);
		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);
		// host_use 1 marks this host as a client; any other value takes the server-side branch
		// that allows rewriting the stored IP.
		boolean isClient = localhost.getHost_use().intValue() == 1;
		Set<String> ipset=ServiceUtil.getServiceContext().getLocalIpv4(true);
		if (!isClient) {
			
			String t1 = new StringBuilder().append(localhost.getHost_ip()).append(" [").append(localhost.getHost_name()).append("]").toString();
			String msg1 = L.get("ipConfigErrMsg1", t1);
			String msg2 = L.get("nativOsIP") + ": ";
			if(ipset==null||ipset.isEmpty()) {
				msg2+=L.get("nativOsIPTip1");
			}else {
				msg2+=ipset.toString();
			}
			String msg3 = L.get("ipRepairSuggestion");
			String msg4 = L.get("ipRepairSuggestion1",localhost.getHost_ip());
			String msg5;
			String msg6;
			// The numbered second suggestion and its tip appear only when there is a local address
			// to switch to; otherwise msg5 and msg6 stay empty and the loop below skips them.
			if(ipset!=null&&!ipset.isEmpty()) {
				msg4="1: "+msg4;
				msg5="2："+L.get("ipRepairSuggestion2");
				msg6=L.get("ipRepairSuggestion2Tip");
			}else {
				msg5="";
				msg6="";
			}
			int marginLeft = (int) Math.round(mainSize.getHeight() * 20.0 / 768);
			int msgHeight = (int) Math.round(mainSize.getHeight() * 35.0 / 768);
			int marginTop = marginLeft;
			int msgWidth = panelSize.width - 2 * marginLeft;
			int x, y;
			x = marginLeft;
			y = marginTop;
			Color msgColor = Color.BLACK;
			String[] msgs = new String[] { msg1, msg2,msg3,msg4,msg5,msg6};
			for (int i = 0; i < msgs.length; i++) {
				// Empty strings are skipped without advancing y, so rows stay packed: at height
				// 768 each line is 35 pixels, so four lines end at y = 20 + 4 * 35 = 160.
				if(msgs[i].length()==0) {continue;}
				JLabel msglabel = new JLabel(msgs[i]);
				msglabel.setFont(font13);
				msglabel.setForeground(msgColor);
				body.add(msglabel, new XYConstraints(x, y, msgWidth, msgHeight));
				y += msgHeight;
			}
			if(ipset!=null&&!ipset.isEmpty()) {
				//选择IP
				int marginTop1 = (int) Math.round(mainSize.getHeight() * 8.0 / 768d);
				int marginIpSelectHidht = (int) Math.round(mainSize.getHeight() * 28d / 768d);
				y+=marginTop1;
				JLabel invLabel=new JLabel(L.get("localIpSelectTitle")+" :");
				invLabel.setFont(font13);
				// Label width is the measured text width plus 20 pixels of padding; the combo box
				// starts right after it.
				int textLen=SwingUtil.getStringFontSize(invLabel.getText(), font13).width;
				textLen+=20;
				body.add(invLabel,new XYConstraints(x, y, textLen, marginIpSelectHidht));
				
				
				int selectWidth = (int) Math.round(mainSize.getHeight() * 250d / 768d);
				x+=textLen;
				Vector<ComboBoxEntry<String>> ips=new Vector<>();
				// Placeholder with a null key; updateLocalServerIP treats a null key as no
				// selection.
				ips.add(new ComboBoxEntry<String>(null,L.get("localIpSelectTip")));
				if(ipset!=null&&!ipset.isEmpty()) {
					for(String ip:ipset) {
						ips.add(new ComboBoxEntry<String>(ip,ip));
					}
				}
				localIPBox=new JComboBox<>(ips);
				localIPBox.setBackground(Color.WHITE);
				localIPBox.setFont(font13);
				
				
				body.add(localIPBox,new XYConstraints(x, y, selectWidth, marginIpSelectHidht));
				y+=marginIpSelectHidht;
				x=marginLeft;
				
				
				//msgLabel
				msgLabel=new JLabel();
				msgLabel.setFont(font12);
				int msgMarTop = (int) Math.round(mainSize.getHeight() * 12.0 / 768d);
				int msgHegiht = (int) Math.round(mainSize.getHeight() * 20.0 / 768d);
				y+=msgMarTop;
				body.add(msgLabel,new XYConstraints(x, y, msgWidth, msgHegiht));
				
				
				int buttonH = (int) Math.round(mainSize.getHeight() * 25.0 / 768d);
				// Buttons sit one status-line height plus one margin below the status line.
				int buttonY = y + msgHegiht + msgMarTop;
				int buttonW1 = (int) Math.round(mainSize.getHeight() * 100.0 / 768d);
				int buttonW2 = (int) Math.round(mainSize.getHeight() * 200.0 / 768d);
				// The free width is split into three equal gaps: for a 750-wide panel at height
				// 768, W1 = 100 and W2 = 200, so the gap and Close's x are both 150.
				int buttonX = (panelSize.width - buttonW1 - buttonW2) / 3;
				closeButton = new JButton(L.get("buttonClose"));
				closeButton.setFont(font12);
				closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				closeButton.setToolTipText(L.get("closeTipExitSystem"));
				closeButton.setActionCommand("closeButton");
				closeButton.addActionListener(this);
				
				updateButton = new JButton(L.get("buttonChangeConfig"));
				updateButton.setFont(font12);
				updateButton.addActionListener(this);
				updateButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				updateButton.setActionCommand("upateLocalConfigButton");
				
				body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1, buttonH));
				// buttonX still equals the gap, so this yields 2 * gap + W1, e.g. 150 + 150 + 100
				// = 400, leaving one gap after the update button.
				buttonX+=buttonX+buttonW1;
				body.add(updateButton, new XYConstraints(buttonX, buttonY,buttonW2,buttonH));
				// Returning here keeps the server layout from running into the client layout
				// below.
				return;
			}
			
			
			
			int msgHegiht = (int) Math.round(mainSize.getHeight() * 25.0 / 768d);
			int buttonH = (int) Math.round(mainSize.getHeight() * 25.0 / 768d);
			// Close is anchored near the bottom: panel height minus a scaled 25-unit gap and the
			// scaled 25-unit button height.
			int buttonY = panelSize.height - msgHegiht - buttonH;
			int buttonW1 = (int) Math.round(mainSize.getHeight() * 80.0 / 768d);
			int buttonX = (panelSize.width - buttonW1) / 2;
			closeButton = new JButton(L.get("buttonClose"));
			closeButton.setFont(font12);
			closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			closeButton.setToolTipText(L.get("closeTipExitSystem"));
			closeButton.setActionCommand("closeButton");
			closeButton.addActionListener(this);
			body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1, buttonH));
			return;
		}
		// Client layout: same message rows as above with client wording; the last suggestion names
		// this host.
		String t1 = new StringBuilder().append(localhost.getHost_ip()).append(" [").append(localhost.getHost_name()).append("]").toString();
		String msg1 = L.get("ipConfigErrMsgClient1", t1);
		String msg2 = L.get("nativOsIP") + ": ";
		if(ipset==null||ipset.isEmpty()) {
			msg2+=L.get("nativOsIPTip1");
		}else {
			msg2+=ipset.toString();
		}
		String msg3 = L.get("ipRepairSuggestionClient");
		String msg4 = L.get("ipRepairSuggestion1",localhost.getHost_ip());
		String msg5;
		String msg6;
		if(ipset!=null&&!ipset.isEmpty()) {
			msg4="1: "+msg4;
			msg5="2："+L.get("ipRepairSuggestionClient1");
			msg6=L.get("ipRepairSuggestionClient2",localhost.getHost_name());
		}else {
			msg5="";
			msg6="";
		}
		int marginLeft = (int) Math.round(mainSize.getHeight() * 20.0 / 768d);
		int msgHeight = (int) Math.round(mainSize.getHeight() * 35.0 / 768d);
		int marginTop = marginLeft;
		int msgWidth = panelSize.width - 2 * marginLeft;
		int x, y;
		x = marginLeft;
		y = marginTop;
		Color msgColor = Color.BLACK;
		String[] msgs = new String[] { msg1, msg2,msg3,msg4,msg5,msg6};
		for (int i = 0; i < msgs.length; i++) {
			if(msgs[i].length()==0) {continue;}
			JLabel msglabel = new JLabel(msgs[i]);
			msglabel.setFont(font13);
			msglabel.setForeground(msgColor);
			body.add(msglabel, new XYConstraints(x, y, msgWidth, msgHeight));
			y += msgHeight;
		}
		if(ipset!=null&&!ipset.isEmpty()) {
			int marginTop1 = (int) Math.round(mainSize.getHeight() * 8.0 / 768d);
			y+=marginTop1;
			x=marginLeft;
			
			//msgLabel
			msgLabel=new JLabel();
			msgLabel.setFont(font12);
			int msgMarTop = (int) Math.round(mainSize.getHeight() * 12.0 / 768d);
			int msgHegiht = (int) Math.round(mainSize.getHeight() * 20.0 / 768d);
			y+=msgMarTop;
			body.add(msgLabel,new XYConstraints(x, y, msgWidth, msgHegiht));
			
			
			int buttonH = (int) Math.round(mainSize.getHeight() * 25.0 / 768d);
			int buttonY = y + msgHegiht + msgMarTop;
			int buttonW1 = (int) Math.round(mainSize.getHeight() * 100.0 / 768d);
			int buttonW2 = (int) Math.round(mainSize.getHeight() * 200.0 / 768d);
			// Same three-gap split as the server layout; here buttonX advances by gap + W1
			// explicitly.
			int buttonGrap = (panelSize.width - buttonW1 - buttonW2) / 3;
			int buttonX = buttonGrap;
			closeButton = new JButton(L.get("buttonClose"));
			closeButton.setFont(font12);
			closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			closeButton.setToolTipText(L.get("closeTipExitSystem"));
			closeButton.setActionCommand("closeButton");
			closeButton.addActionListener(this);
			
			loginButton = new JButton(L.get("buttonLoginServer"));
			loginButton.setFont(font12);
			loginButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			loginButton.setActionCommand("loginManger");
			loginButton.addActionListener(this);
			
			body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1, buttonH));
			buttonX+=buttonGrap+buttonW1;
			body.add(loginButton, new XYConstraints(buttonX, buttonY,buttonW2,buttonH));
		}else {
			int msgHegiht = (int) Math.round(mainSize.getHeight() * 25.0 / 768d);
			int buttonH = (int) Math.round(mainSize.getHeight() * 25.0 / 768d);
			int buttonY = panelSize.height - msgHegiht - buttonH;
			int buttonW1 = (int) Math.round(mainSize.getHeight() * 100.0 / 768d);
			int buttonX = (panelSize.width - buttonW1) / 2;
			closeButton = new JButton(L.get("buttonClose"));
			closeButton.setFont(font12);
			closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			closeButton.setToolTipText(L.get("closeTipExitSystem"));
			closeButton.setActionCommand("closeButton");
			closeButton.addActionListener(this);
			body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1, buttonH));
		}
	}

	@Override
	public void setprocessMessage(final String processMessage) {
		if (msgLabel != null) {
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					msgLabel.setText(processMessage);
				}
			});
		}
	}
	
	/**
	 * Saves newIp as this host's IP on a worker thread and reports back on the Swing thread.
	 * Disabling updateButton blocks a second run through the isEnabled check, and disabling
	 * closeButton prevents closing mid-save; the finally block re-enables both on every path.
	 */
	private void doUpdateLocalServerIP(final String newIp) {
		if(!updateButton.isEnabled()) {
			return;
		}
		msgLabel.setForeground(msgColor);
		updateButton.setEnabled(false);
		closeButton.setEnabled(false);
		msgLabel.setText(L.get("saveSettings"));
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				Throwable ex0=null;
				StringBuilder alertMsg=new StringBuilder();
				try {
					CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
					Integer project_id=ServiceUtil.getServiceContext().getProjectId();
					// Loads every host of the current carpark and project, ordered by host_no; an
					// empty result is reported as an error.
					List<CarparkHost> hostList=commonDaoService.selectList(
							new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
							.setOrerbySql("host_no"), CarparkHost.class, null);
					if(hostList==null||hostList.isEmpty()) {
						throw new Exception(L.get("hostNotExistError"));
					}
					String ipcrash=null;
					boolean found=false;
					// Skips this host by host_no and looks for another host already using newIp;
					// if several do, only the last one's name ends up in the message.
					for(CarparkHost hostItem:hostList) {
						if(hostItem.getHost_no().equals(localhost.getHost_no())) {
							found=true;continue;
						}
						if(newIp.equals(hostItem.getHost_ip())) {
							ipcrash=L.get("ipRepairError1",hostItem.getHost_name());
						}
					}
					// If this host's host_no is not among the loaded rows, nothing is written.
					if(!found) {
						throw new Exception(L.get("ipRepairError2"));
					}
					if(ipcrash==null||ipcrash.length()==0) {
						BasicSettingService basicSettingService=new BasicSettingServiceImpl();
						// Checked only when no host clash was found; the map is keyed by IP with
						// an equipment_no value, and the equipment name is looked up only to fill
						// the message, staying empty when the number is blank or no row matches.
						Map<String,String> eqIpSet=basicSettingService.getAllEquipmentIpSetMap(carpark_id, project_id, commonDaoService);
						if(eqIpSet.containsKey(newIp)) {
							String equipment_no=eqIpSet.get(newIp);
							String eqName="";
							if(equipment_no!=null&&equipment_no.length()>0) {
								CarparkEquipment eq=commonDaoService.selectOne(
										new SearchParam().setQueryFields(new String[]{"equipment_name"})
										.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
										.addEQ("equipment_no", equipment_no)
										,CarparkEquipment.class);
								if(eq!=null) {
									eqName+="["+eq.getEquipment_name()+"]";
								}
							}
							ipcrash=L.get("ipRepairError3",eqName);
						}
					}
					if(ipcrash!=null&&ipcrash.length()>0) {
						throw new Exception(ipcrash);
					}
					{
						Date last_updated_time=ServiceUtil.getNow();
						CommonParam udateParam1=new CommonParam(commonDaoService.getTableName(CarparkHost.class));
						udateParam1.addUpdate("host_ip", newIp);
						udateParam1.addUpdate("last_updated_time", last_updated_time);
						udateParam1.addEQ("id", localhost.getId());
						
						String corthostPort= new StringBuilder().append(newIp).append(":").append(localhost.getHost_port()).toString();
						CommonParam udateParam2=new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
						udateParam2.addUpdate("server_host_port", corthostPort);
						udateParam2.addEQ("id", localConfig.getId());
						
						// Both updates share one session: they commit together, or the first
						// exception rolls both back and is rethrown to the outer catch; the
						// session is closed either way.
						SqlSession sqlSession=commonDaoService.openSqlSession();
						try {
							commonDaoService.update(sqlSession, udateParam1);
							commonDaoService.update(sqlSession, udateParam2);
							sqlSession.commit();
						}catch (Exception ex) {
							sqlSession.rollback();
							throw ex;
						}finally {
							sqlSession.close();
						}
						// The in-memory objects change only after the commit, so a failed save
						// leaves them at their old values.
						localConfig.setServer_host_port(corthostPort);
						localhost.setHost_ip(newIp);
						localhost.setLast_updated_time(last_updated_time);
					}
					
					// With other hosts present, each one is told about the new address; with only
					// this host the save is complete and the finally block disposes the dialog
					// without an alert.
					if(hostList.size()>1) {
						List<String> failSlit=new LinkedList<>();
						for(CarparkHost host:hostList) {
							if(host.getHost_no().equals(localhost.getHost_no())) {
								continue;
							}
							boolean success=false;
							try {
								LocalIPChangeRepairDialog.this.setprocessMessage(L.get("configSaveSuccess")+" "+L.get("ipRepairSuccess1",host.getHost_name()));
								StringBuilder url=new StringBuilder(128);
								url.append("http://").append(host.getHost_ip());
								if(host.getHost_port().intValue()!=80) {
									url.append(":").append(host.getHost_port());
								}
								url.append("/updateClientSeverHost.action?optocken=");
								// The token is created from localhost, which already carries
								// newIp; its key is kept to check the reply.
								KeyValueEntry<String,String> keyV= InstallInitAction.createOPTocken(localhost);
								url.append(keyV.getValue());
								String result=HttpUtil.doRequest(url.toString(), null, null, null, null, HttpUtil.createSimpleStringCallback(), 3000, 6000);
								// A notification counts as delivered only when the body is exactly
								// the token key followed by =SUCCESS; any exception is swallowed
								// and counted as a failure, so one unreachable host does not stop
								// the loop.
								success=(keyV.getKey()+"=SUCCESS").equals(result);
							}catch (Throwable e) {}
							if(!success) {
								LocalIPChangeRepairDialog.this.setprocessMessage(L.get("configSaveSuccess")+" "+L.get("ipRepairSuccess1x",host.getHost_name()));
								failSlit.add(host.getHost_name()+"("+host.getHost_ip()+")");
							}else {
								LocalIPChangeRepairDialog.this.setprocessMessage(L.get("configSaveSuccess")+" "+L.get("ipRepairSuccess2x",host.getHost_name()));
							}
						}
						// Either branch leaves alertMsg non-empty, so the finally block shows the
						// success alert; failed hosts are appended as a list of name(ip).
						if(failSlit.isEmpty()) {
							alertMsg.append(L.get("ipRepairSuccess3")+"\n"+L.get("ipRepairSuccess4")+"\n"+L.get("ipRepairSuccess5"));
							return;
						}
						alertMsg.append(L.get("ipRepairSuccess3")+"\n"+L.get("ipRepairSuccess6")+"\n");
						alertMsg.append(failSlit);
					}else {
						LocalIPChangeRepairDialog.this.setprocessMessage(L.get("configSaveSuccess"));
						return;
					}
				}catch (Throwable ex) {
					// Any failure, including a rethrown database error, is logged and kept in ex0
					// for the finally block.
					ServiceLog.getLog().warn(ex.getMessage());
					ex0=ex;
					return;
				}finally {
					// Copied into a single-assignment local so the anonymous Runnable can capture
					// it, since ex0 is assigned twice.
					Throwable ex=ex0;
					SwingUtil.invokeLater(new Runnable() {
						@Override
						public void run() {
							updateButton.setEnabled(true);
							closeButton.setEnabled(true);
							// Three outcomes: an error turns the status red and keeps the dialog
							// open; an empty alertMsg disposes at once; otherwise the alert is
							// shown and the dialog is disposed from its callback. In both success
							// cases the future gets TRUE even if dispose throws.
							if(ex!=null) {
								msgLabel.setForeground(redColor);
								// setprocessMessage posts another invokeLater, so this text
								// appears after the current task finishes.
								LocalIPChangeRepairDialog.this.setprocessMessage(L.get("configSaveFail")+" "+ex.getMessage());
							}else if(alertMsg.length()==0) {
								try {
									dispose();
								}finally {
									LocalIPChangeRepairDialog.this.repairResultFuture.setResult(Boolean.TRUE);
								}
							}else {
								MacOptionDialog.showAlertDialog(LocalIPChangeRepairDialog.this, L.get("operationSuccess"), alertMsg.toString(), new Runnable() {
									@Override
									public void run() {
										try {
											dispose();
										}finally {
											LocalIPChangeRepairDialog.this.repairResultFuture.setResult(Boolean.TRUE);
										}
									}
								},L.get("gotIt"),Color.WHITE);
							}
						}
					});
				}
			}
		});
	}
	
	private StringBuilder getServerPath() {
		StringBuilder url = new StringBuilder(128);
		url.append("http://");
		url.append(localConfig.getServer_host_port());
		return url;
	}

	/**
	 * Returns true only when the server answers exactly ok; any exception is reported as false
	 * rather than thrown.
	 */
	private boolean testConnectedServer() {
		try {
			StringBuilder url = getServerPath();
			url.append("/testconected.action");
			String result = HttpUtil.doRequest(url.toString(), null, null, null, null,
					HttpUtil.createSimpleStringCallback(), 1000 * 5, 1000 * 6);
			return "ok".equals(result);
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Runs on the Swing thread from the update button; a null key means the placeholder is
	 * selected, so the prompt is shown in red and nothing is saved. Otherwise a confirmation
	 * dialog naming the host, its old IP and the chosen IP is shown, and only its OK action runs
	 * doUpdateLocalServerIP.
	 */
	private void updateLocalServerIP() {
		@SuppressWarnings("unchecked")
		ComboBoxEntry<String> loclIp=(ComboBoxEntry<String>) localIPBox.getSelectedItem();
		if(loclIp==null||loclIp.getKey()==null) {
			msgLabel.setForeground(redColor);
			msgLabel.setText(L.get("localIpSelectTip"));
			return;
		}
		String updateIP=loclIp.getKey();
		String tip1=L.get("updateServerIpConfirmMsg",localhost.getHost_name(),localhost.getHost_ip(),updateIP);
		MacOptionDialog.showConfirmDialog(this,L.get("updateServerIpConfirm"), tip1, null, L.get("buttonCancel"), new Runnable() {
			@Override
			public void run() {
				doUpdateLocalServerIP(updateIP);
			}
		}, L.get("buttonOk"), Color.WHITE);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		final String cmd = e.getActionCommand();
		if("closeButton".equals(cmd)) {
			// dispose runs inside try so the future is still completed with null if it throws;
			// null tells callers the dialog was closed without a saved repair.
			try {
				dispose();
			}finally {
				repairResultFuture.setResult(null);
			}
		}else if ("upateLocalConfigButton".equals(cmd)) {
			updateLocalServerIP();
		}else if("loginManger".equals(cmd)) {
			// The disabled button is the in-progress flag, blocking a second server test while one
			// is running.
			if(!loginButton.isEnabled()) {
				return;
			}
			loginButton.setEnabled(false);
			closeButton.setEnabled(false);
			msgLabel.setForeground(msgColor);
			msgLabel.setText(L.get("connectingToServer"));
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					// The key stays null if anything throws before it is set, and the Swing-side
					// check treats that like a failure.
					KeyValueEntry<Boolean, String> opSuccess=new KeyValueEntry<>();
					try {
						boolean ok=testConnectedServer();
						if(!ok) {
							opSuccess.setKey(Boolean.FALSE);
							opSuccess.setValue(L.get("connectServerFailTip6",localConfig.getServer_host_port()));
						}else {
							opSuccess.setKey(Boolean.TRUE);
						}
					}finally {
						// Posted from finally so the buttons are re-enabled on every path; on
						// success the browser opens the server's management page with the matching
						// logout URL, and on failure the status turns red and names the server
						// host and port when known.
						SwingUtil.invokeLater(new Runnable() {
							protected String getUrl() {
								StringBuilder url=getServerPath();
								url.append("/manage/showCarparkHost.action");
								return url.toString();
							}
							
							protected String getLogoutUrl() {
								StringBuilder url=getServerPath();
								url.append("/manage/login/logout.action");
								return url.toString();
							}
							
							@Override
							public void run() {
								loginButton.setEnabled(true);
								closeButton.setEnabled(true);
								if(opSuccess.getKey()!=null&&opSuccess.getKey()) {
									ServiceUtil.getServiceContext().getBrowserProcess().openUrl(getUrl(), getLogoutUrl());
									msgLabel.setForeground(msgColor);
									msgLabel.setText(L.get("ipRepairSuccess7"));
								}else {
									msgLabel.setForeground(redColor);
									msgLabel.setText(L.get("operationFailed")+"! "+(opSuccess.getValue()!=null?opSuccess.getValue():""));
								}
							}
						});
					}
				}
			});
		}
	}

}
