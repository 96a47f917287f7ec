/*
 * Runs the first-time deployment wizard as a Swing dialog. The user picks a deployment type code
 * (3, 2 or 1) and fills either a server form or a client form, and the dialog then writes the
 * starting records into the local database through CommonDaoService. For codes 3 and 2, default
 * reference data is seeded, along with a host, the local config, one area and, for code 3 only,
 * two channels with their equipment. For code 1, an encrypted BasicConfigVo is fetched from an
 * existing server over HTTP, a host is matched by local IPv4 address, and the server's carpark,
 * hosts, roles and users are copied. Database and network work runs on the service work thread
 * pool, and results return to the Swing thread through SwingUtil.invokeLater, which completes
 * localConfigFuture.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.equipment.ProductDrivers;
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
import com.brasavo.carpark.service.impl.BasicSettingServiceImpl;
import com.brasavo.carpark.vo.BasicConfigVo;
import com.brasavo.carpark.vo.CarparkInitEntry;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;

import java.awt.BorderLayout;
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
import java.io.File;
import java.security.Key;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.ibatis.session.SqlSession;

/**
 * Wizard dialog whose outcome is published through localConfigFuture rather than a return value. A
 * CarparkInitEntry means initialisation succeeded, and null means the user aborted.
 */
public class DeploySetupDialog extends MacDialog implements ActionListener,
		ProcessMessageUI {
	private static final long serialVersionUID = -286829001883428365L;

	/**
	 * Builds and shows the dialog on the Swing thread and returns at once with a future. The
	 * future gets the dialog, or any Throwable raised while building it. When modal is true,
	 * setVisible blocks until the dialog closes, so the future is completed only after the wizard
	 * ends.
	 */
	public static OperationFuture<DeploySetupDialog> createDialog(
			final Object parentCompent, final boolean modal) {
		final OperationFutureHandler<DeploySetupDialog> f = ServiceUtil
				.getServiceContext().createOperationFuture();
		// Every Swing component here is created and shown inside this Runnable, so callers on any
		// thread get the same build order.
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				try {
					// rootWidnow stays null when there is no usable parent component, and init
					// then receives no parent to position against.
					Window rootWidnow = null;
					Component c = null;
					// A non-Component parent, such as a plain object or null, is treated like no
					// parent at all.
					if (parentCompent != null
							&& (parentCompent instanceof Component)) {
						c = (Component) parentCompent;
					}
					DeploySetupDialog dilog;
					if (c == null) {
						dilog = new DeploySetupDialog();
					} else {
						// The constructor is chosen to match the kind of window that owns the
						// parent, so the dialog is owned by that window. An unrecognised or null
						// window falls back to an ownerless dialog.
						Window w = SwingUtil.getWindowForComponent(c);
						if (w instanceof Frame) {
							dilog = new DeploySetupDialog((Frame) w, modal);
						} else if (w instanceof Dialog) {
							dilog = new DeploySetupDialog((Dialog) w, modal);
						} else if (w instanceof Window) {
							dilog = new DeploySetupDialog(w, modal);
						} else {
							dilog = new DeploySetupDialog();
						}
						rootWidnow = w;
					}
					// mainSize must be assigned here, before init. init0 and getTitileBarHeight
					// derive every size from its height and would throw NullPointerException if it
					// were still null.
					dilog.mainSize = SwingUtil.getScreenSize();
					// Both sides scale from screen height only, against a 768 baseline. A 768-high
					// screen gives a 500 x 400 dialog, and a 1080-high screen gives round(703.125)
					// = 703 by round(562.5) = 563.
					int width = (int) Math.round(dilog.mainSize.getHeight()
							* 500 / 768);
					int hegiht = (int) Math.round(dilog.mainSize.getHeight()
							* 400 / 768);
					Dimension dialogSieze = new Dimension(width, hegiht);
					dilog.init(dialogSieze, rootWidnow);

					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage(
							"logo");
					dilog.setIconImage(logo);

					dilog.setVisible(true);

					// Under a modal dialog this is reached only after setVisible returns, that is,
					// after dispose.
					f.setResult(dilog);
				} catch (Throwable ex) {
					f.setException(ex);
				}
			}
		});
		return f;
	}

	/**
	 * Title bar height is 30 pixels per 900 of screen height, so a 1080-high screen gives
	 * round(36.0) = 36. It reads mainSize, so it relies on createDialog having set it.
	 */
	@Override
	public int getTitileBarHeight() {
		return (int) Math.round(this.mainSize.getHeight() * 30 / 900);
	}

	/**
	 * Screen size captured in createDialog. All fonts, margins and row heights in this class are
	 * fractions of its height.
	 */
	private Dimension mainSize;
	/**
	 * Completed exactly once per outcome. It gets null from the cancel confirmation, or a
	 * CarparkInitEntry after a successful server or client install. It stays pending after a
	 * failed attempt, so the user can retry.
	 */
	private OperationFutureHandler<CarparkInitEntry> localConfigFuture;

	/**
	 * Ownerless dialog, used by createDialog when no parent window can be found.
	 */
	public DeploySetupDialog() {

	}

	public DeploySetupDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public DeploySetupDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public DeploySetupDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	/**
	 * Callers wait on this future for the wizard's result. It is created in init0, so it is null
	 * until the dialog has been laid out.
	 */
	public OperationFutureHandler<CarparkInitEntry> getLocalConfigFuture() {
		return localConfigFuture;
	}

	/**
	 * Lays out the fixed frame of the wizard with absolute XYLayout constraints. From the top,
	 * that is the deploy-type row, its description, the swappable content panel, the message line
	 * and the two buttons. Then both form panels are built once.
	 */
	@Override
	protected void init0(JPanel body, Dimension panelSize,
			Component parentComponent) {
		// A fresh future is created on every layout, so a caller must fetch it through
		// getLocalConfigFuture after the dialog is built.
		this.localConfigFuture = ServiceUtil.getServiceContext()
				.createOperationFuture();
		this.setTitleInfo(L.get("sysDeploySetWizard"));
		body.setLayout(new XYLayout());
		// Fonts scale with screen height: 13 and 12 points at 768 pixels, and round(18.28) = 18
		// and round(16.875) = 17 at 1080 pixels.
		int font13Size = (int) Math.round(mainSize.getHeight() * 13 / 768);
		int font12Size = (int) Math.round(mainSize.getHeight() * 12 / 768);
		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);
		int marginLeft = (int) Math.round(mainSize.getHeight() * 20 / 768);
		int tempX = marginLeft;
		int tempH = (int) Math.round(mainSize.getHeight() * 30 / 768);
		int tempY = (int) Math.round(mainSize.getHeight() * 20 / 768);
		// One third of the panel width becomes the label column width. It is passed on to both
		// form panels so their labels line up with this one.
		int fontWidth = panelSize.width / 3;
		deployTypelabel = new JLabel(L.get("sysDeployType") + ": ");
		deployTypelabel.setFont(font13);
		int tempW = fontWidth;
		body.add(deployTypelabel, new XYConstraints(tempX, tempY, tempW, tempH));
		Vector<ComboBoxEntry<Integer>> sl = new Vector<ComboBoxEntry<Integer>>(
				2);
		// Keys are the deployment type codes the rest of the class branches on: 3 runs client and
		// server, 2 runs server only and 1 runs client only. Index 0, code 3, is the default.
		sl.add(new ComboBoxEntry<Integer>(3, L.get("deployTypeClientAndServer")));
		sl.add(new ComboBoxEntry<Integer>(2, L.get("deployTypeServerOnly")));
		sl.add(new ComboBoxEntry<Integer>(1, L.get("deployTypeClientOnly")));
		deployTypeSelect = new JComboBox<ComboBoxEntry<Integer>>(sl);
		deployTypeSelect.setFont(font13);
		deployTypeSelect.setBackground(Color.WHITE);
		deployTypeSelect.setSelectedIndex(0);
		// Changing the selection goes through actionPerformed, which refreshes the description and
		// swaps the content panel.
		deployTypeSelect.addActionListener(this);
		tempX += tempW;
		// The combo box takes the rest of the row after the label, leaving the same margin on the
		// right as on the left.
		int w2 = panelSize.width - marginLeft - tempX;
		tempW = w2;
		body.add(deployTypeSelect, new XYConstraints(tempX, tempY, tempW, tempH));

		tempY += tempH;
		tempX = marginLeft;
		tempW = panelSize.width - 2 * tempX;
		deployTypeDesLabel = new JLabel();
		deployTypeDesLabel.setFont(font12);
		deployTypeDesLabel.setForeground(Color.decode("#0000C0"));
		body.add(deployTypeDesLabel, new XYConstraints(tempX, tempY, tempW,
				tempH));
		// Called only after deployTypeSelect and deployTypeDesLabel both exist, because it reads
		// the one and writes the other.
		setDeployTypeDes();

		// y marks the top of the content panel. It sits just below the description row.
		int y = tempY + tempH;
		int marginBottom0 = (int) Math.round(mainSize.getHeight() * 20 / 768);
		int h = (int) Math.round(mainSize.getHeight() * 25 / 768);
		// The button row is anchored to the bottom of the panel, so the content panel height is
		// whatever space remains above it.
		int y2 = panelSize.height - marginBottom0 - h;
		int w = (int) Math.round(mainSize.getHeight() * 80 / 768);
		// Two buttons of width w share the row with three equal gaps. A 500-wide panel with w = 80
		// gives a gap of (500 - 160) / 3 = 113, so Cancel sits at x 113 and OK at x 113 + 113 + 80
		// = 306.
		int buttonLeftMargin = (panelSize.width - 2 * w) / 3;
		int x = buttonLeftMargin;
		this.cancelButton = new JButton(L.get("buttonCancel"));
		cancelButton.setFont(font12);
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.addActionListener(this);
		this.okButton = new JButton(L.get("buttonOk"));
		okButton.setFont(font12);
		okButton.addActionListener(this);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

		body.add(this.cancelButton, new XYConstraints(x, y2, w, h));
		x = x + buttonLeftMargin + w;
		body.add(this.okButton, new XYConstraints(x, y2, w, h));
		int marginBottom = (int) Math.round(mainSize.getHeight() * 10 / 768);
		// The message line sits one small margin above the buttons. Its top, y2, becomes the
		// bottom of the content panel.
		y2 = y2 - marginBottom - h;
		x = marginLeft;
		w = panelSize.width - 2 * x;
		this.msgLabel = new JLabel();
		this.msgLabel.setFont(font12);
		h = (int) Math.round(mainSize.getHeight() * 25 / 768);
		body.add(msgLabel, new XYConstraints(x, y2, w, h));		
		
		redColor = Color.decode("#FF0000");
		// msgColor is the normal information colour. Validation failures switch the label to
		// redColor, and each later normal message sets msgColor back.
		msgLabel.setForeground(msgColor);

		// Holds exactly one child at a time, either serverPanel or clientPanel. actionPerformed
		// relies on this when it reads component 0.
		this.contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBackground(body.getBackground());
		w = panelSize.width - 2 * x;
		h = y2 - y;
		body.add(this.contentPanel, new XYConstraints(x, y, w, h));
		Dimension contentSize = new Dimension(w, h);
		// The server panel is shown first because the default deploy type, code 3, uses it.
		initServerClientPanel(contentSize, fontWidth, font13, font12);
		this.contentPanel.add(this.serverPanel, BorderLayout.CENTER);

		// The client panel is built now but not attached, so a later type change only swaps panels
		// and never rebuilds fields.
		initClientPanel(contentSize, fontWidth, font13, font12);
	}

	/**
	 * Builds the three-row client form once. The null guard makes repeat calls no-ops, so field
	 * contents survive panel swaps.
	 */
	private void initClientPanel(Dimension contentSize, int labelWidth,
			Font font13, Font font12) {
		if (this.clientPanel != null) {
			return;
		}
		int h;
		int y, x, w;
		clientPanel = new JPanel(new XYLayout());
		clientPanel.setBackground(this.contentPanel.getBackground());
		h = (int) Math.round(mainSize.getHeight() * 30 / 768);
		// Three rows of height h share the content height with four equal gaps. A 190-high panel
		// with h = 30 gives (190 - 90) / 4 = 25 above, between and below the rows.
		int maginTop = (contentSize.height - 3 * h) / 4;
		x = 0;
		y = maginTop;
		w = labelWidth;
		w = labelWidth;
		x = 0;
		connectServerHostLabel = new JLabel(L.get("serverHostIp") + ": ");
		connectServerHostLabel.setFont(font13);
		clientPanel.add(connectServerHostLabel, new XYConstraints(x, y, w, h));
		connectServerHostText = new JTextField();
		connectServerHostText.setFont(font13);
		x = x + w;
		int textWidth = contentSize.width - x;
		w = textWidth;
		clientPanel.add(connectServerHostText, new XYConstraints(x, y, w, h));

		y = y + h + maginTop;
		w = labelWidth;
		x = 0;
		connectServerPortLabel = new JLabel(L.get("serverHostPort") + ": ");
		connectServerPortLabel.setFont(font13);
		clientPanel.add(connectServerPortLabel, new XYConstraints(x, y, w, h));
		// Pre-filled with 80, the port that obtianSeverBasicConfigVo and the browser URLs leave
		// out of the address.
		connectServerPortText = new JTextField("80");
		connectServerPortText.setFont(font13);
		x = x + w;
		w = textWidth;
		clientPanel.add(connectServerPortText, new XYConstraints(x, y, w, h));

		y = y + h + maginTop;
		w = labelWidth;
		x = 0;
		clientHostLabel = new JLabel(L.get("localIpAddress") + ": ");
		clientHostLabel.setFont(font13);
		clientPanel.add(clientHostLabel, new XYConstraints(x, y, w, h));
		x = x + w;
		w = contentSize.width - x;
		// The local address list is only displayed here. actionPerformed refreshes it with
		// getLocalIpv4(false) each time the client type is chosen.
		Set<String> ipset = ServiceUtil.getServiceContext().getLocalIpv4(true);
		String ipV;
		if (ipset == null || ipset.isEmpty()) {
			ipV = L.get("localHostIpNotSet");
		} else {
			ipV = ipset.toString();
		}
		clientHostText = new JLabel(ipV);
		clientHostText.setFont(font13);
		clientPanel.add(clientHostText, new XYConstraints(x, y, w, h));
	}

	/**
	 * Builds the five-row server form once and fills its option lists from the service
	 * configuration. The null guard keeps it from running twice.
	 */
	private void initServerClientPanel(Dimension contentSize, int labelWidth,
			Font font13, Font font12) {
		if (this.serverPanel != null) {
			return;
		}
		int h;
		int y, x, w;
		serverPanel = new JPanel(new XYLayout());
		serverPanel.setBackground(this.contentPanel.getBackground());
		h = (int) Math.round(mainSize.getHeight() * 30 / 768);
		// Five rows share the content height with six equal gaps. A 250-high panel with h = 30
		// gives (250 - 150) / 6 = 16.
		int maginTop = (contentSize.height - 5 * h) / 6;
		x = 0;
		y = maginTop;
		w = labelWidth;
		localIPLabel = new JLabel(L.get("deployBindLocalIp") + ": ");
		localIPLabel.setFont(font13);
		serverPanel.add(localIPLabel, new XYConstraints(x, y, w, h));
		Set<String> ipset = ServiceUtil.getServiceContext().getLocalIpv4(true);
		Vector<String> ips = new Vector<String>();
		// With no local IPv4 addresses the combo box is left empty. It then has no selection, and
		// the OK handler rejects that with checkBindIpTip1.
		if (ipset != null && !ipset.isEmpty()) {
			ips.addAll(ipset);
		}
		localIPBox = new JComboBox<String>(ips);
		localIPBox.setBackground(Color.WHITE);
		localIPBox.setFont(font13);
		x = x + w;
		int textWidth = contentSize.width - x;
		w = textWidth;
		serverPanel.add(localIPBox, new XYConstraints(x, y, w, h));

		// The tooltip text differs between the cases with and without detected addresses.
		if (ipset == null || ipset.isEmpty()) {
			localIPBox.setToolTipText(L.get("deployBindLocalIpTip1"));
		} else {
			localIPBox.setToolTipText(L.get("deployBindLocalIpTip2"));
		}

		y = y + h + maginTop;
		w = labelWidth;
		x = 0;
		localPortLabel = new JLabel(L.get("deployBindLocalPort") + ": ");
		localPortLabel.setFont(font13);
		serverPanel.add(localPortLabel, new XYConstraints(x, y, w, h));

		localPortText = new JTextField("80");
		localPortText.setFont(font13);
		x = x + w;
		w = textWidth;
		serverPanel.add(localPortText, new XYConstraints(x, y, w, h));
		localPortText.setToolTipText(L.get("deployBindLocalPortTip"));

		y = y + h + maginTop;
		w = labelWidth;
		x = 0;
		carparkNameLabel = new JLabel(L.get("parkName") + ":");
		carparkNameLabel.setFont(font13);
		serverPanel.add(carparkNameLabel, new XYConstraints(x, y, w, h));
		carparkNameText = new JTextField();
		carparkNameText.setFont(font13);
		x = x + w;
		w = textWidth;
		serverPanel.add(carparkNameText, new XYConstraints(x, y, w, h));
		carparkNameText.setToolTipText(L.get("parkNameTip"));
		carparkNameText.setText("My parking lot");

		y = y + h + maginTop;
		w = labelWidth;
		x = 0;
		serverNameLabel = new JLabel(L.get("hostName") + ": ");
		serverNameLabel.setFont(font13);
		serverPanel.add(serverNameLabel, new XYConstraints(x, y, w, h));
		serverNameText = new JTextField("Management server");
		serverNameText.setFont(font13);
		x = x + w;
		w = textWidth;
		serverPanel.add(serverNameText, new XYConstraints(x, y, w, h));
		serverNameText.setToolTipText(L.get("hostNameTip"));

		y = y + h + maginTop;
		w = labelWidth;
		x = 0;
		defaultEqLabel = new JLabel(L.get("defaultEqSeries") + ": ");
		defaultEqLabel.setFont(font13);
		serverPanel.add(defaultEqLabel, new XYConstraints(x, y, w, h));

		// Builds the equipment series options. The config property show.select.eqtypes is read as
		// a comma list that filters the known drivers in the listed order, since a LinkedHashMap
		// keeps insertion order. Blank and unknown names are dropped.
		Map<String, ProductDrivers.DriverName[]> pvMap = ProductDrivers
				.getProductDriverMap();
		Map<String, ProductDrivers.DriverName[]> selectMap = new LinkedHashMap<String, ProductDrivers.DriverName[]>();

		String selectNames = ServiceUtil.getServiceContext().getConfig()
				.getProperty("show.select.eqtypes");
		if (selectNames != null && selectNames.length() > 0) {
			String[] sxt = selectNames.split(",");
			for (String s : sxt) {
				s = s.trim();
				if (s.length() > 0) {
					if (pvMap.containsKey(s)) {
						selectMap.put(s, pvMap.get(s));
					}
				}
			}
		}
		// If the filter leaves nothing, or the property is absent, every driver is offered.
		// Otherwise the default product name is appended when the driver map knows it. For
		// example, a list "A, X" where only A is known yields A followed by the default product.
		if (selectMap.isEmpty()) {
			selectMap.putAll(pvMap);
		} else {
			String defaultV = ProductDrivers.getDefaultProductName();
			if (defaultV != null && !selectMap.containsKey(defaultV)) {
				if (pvMap.containsKey(defaultV)) {
					selectMap.put(defaultV, pvMap.get(defaultV));
				}
			}
		}

		Vector<ComboBoxEntry<String>> defaultEqs = new Vector<ComboBoxEntry<String>>();
		// Each option keeps the driver name as its key. It shows the "<name>.alias" property when
		// that is non-empty and the name itself otherwise.
		for (String eqName : selectMap.keySet()) {
			String t = ServiceUtil
				.getServiceContext().getConfig().getProperty(eqName + ".alias", eqName);
			String m;
			if(t != null && t.length() > 0) {
				m = t;
			}else {
				m = eqName;
			}
			defaultEqs.add(new ComboBoxEntry<String>(eqName, m));
		}

		// The property default_eq_driver preselects the option whose key matches after trimming.
		// With no match the index stays -1, and the combo box keeps its own initial selection, the
		// first item of a non-empty list.
		int defaultSelectEqIndex = -1;
		String default_eq_driver = ServiceUtil.getServiceContext().getConfig()
				.getProperty("default_eq_driver");
		if (default_eq_driver != null && default_eq_driver.length() > 0) {
			default_eq_driver = default_eq_driver.trim();
			for (int i = 0; i < defaultEqs.size(); i++) {
				if (default_eq_driver.equals(defaultEqs.get(i).getKey())) {
					defaultSelectEqIndex = i;
					break;
				}
			}
		}

		defaultEqelect = new JComboBox<ComboBoxEntry<String>>(defaultEqs);
		defaultEqelect.setBackground(Color.WHITE);
		defaultEqelect.setFont(font13);
		if (defaultSelectEqIndex != -1) {
			defaultEqelect.setSelectedIndex(defaultSelectEqIndex);
		}
		// x is still the label column width from the defaultEqLabel row, so the combo box starts
		// right after the label.
		x = x + w;
		w = textWidth;
		serverPanel.add(defaultEqelect, new XYConstraints(x, y, w, h));
		defaultEqelect.setToolTipText(L.get("defaultEqSeriesTip"));

	}

	/**
	 * Shows the tip for the selected deploy type code. A code other than 1, 2 or 3 blanks the
	 * label.
	 */
	private void setDeployTypeDes() {
		ComboBoxEntry<?> e = (ComboBoxEntry<?>) deployTypeSelect
				.getSelectedItem();
		int deployType = (Integer) e.getKey();
		String msg;
		if (deployType == 3) {
			msg = L.get("deployTypeClientAndServerTip");
		} else if (deployType == 2) {
			msg = L.get("deployTypeServerOnlyTip");
		} else if (deployType == 1) {
			msg = L.get("deployTypeClientOnlyTip");
		} else {
			msg = "";
		}

		deployTypeDesLabel.setText(msg);
	}

	/**
	 * Handles three sources: a deploy type change swaps panels, Cancel asks before aborting, and
	 * OK validates and starts the server or client path.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == this.deployTypeSelect) {
			setDeployTypeDes();
			ComboBoxEntry<?> entry = (ComboBoxEntry<?>) deployTypeSelect
					.getSelectedItem();
			int deployType = (Integer) entry.getKey();
			// Component 0 is the only child of contentPanel. The swap happens only when the wrong
			// panel is showing, so reselecting a type does no layout work.
			Component ccn = this.contentPanel.getComponent(0);
			if (deployType == 3 || deployType == 2) {
				if (ccn != this.serverPanel) {
					this.contentPanel.remove(0);
					this.contentPanel.add(this.serverPanel, BorderLayout.CENTER);
					// Removing and adding a child needs an explicit refresh before the new panel
					// is laid out and painted.
					this.contentPanel.updateUI();
				}
				this.msgLabel.setText("");
			} else {
				// The client path re-reads local addresses on each selection, so addresses that
				// appeared after the dialog opened are shown.
				clientHostLabel.setText(L.get("localIpAddress") + ": ");
				Set<String> ipset = ServiceUtil.getServiceContext()
						.getLocalIpv4(false);
				if (ipset == null || ipset.isEmpty()) {
					clientHostText.setText(L.get("localHostIpNotSet"));
				} else {
					clientHostText.setText(ipset.toString());
				}

				if (ccn != this.clientPanel) {
					this.contentPanel.remove(0);
					this.contentPanel.add(clientPanel, BorderLayout.CENTER);
					this.contentPanel.updateUI();
				}
				this.msgLabel.setText("");
			}
		} else if (source == this.cancelButton) {
			// The Runnable given with the buttonOk label is what closes the wizard. Choosing the
			// cancel label keeps the wizard open.
			MacOptionDialog.showConfirmDialog(this,
					L.get("abortInstall"),
					L.get("abortInstallAsk"),
					null, L.get("buttonCancel"), new Runnable() {
						public void run() {
							try {
								DeploySetupDialog.this.dispose();
							} finally {
								// The finally completes the future with null even if dispose
								// throws, so a waiting caller always sees the abort.
								DeploySetupDialog.this.localConfigFuture
										.setResult(null);
							}
						}

					}, L.get("buttonOk"), Color.WHITE);
		} else if (source == this.okButton) {
			ComboBoxEntry<?> entry = (ComboBoxEntry<?>) deployTypeSelect
					.getSelectedItem();
			int deployType = (Integer) entry.getKey();
			// The deploy type is read first, but nothing happens while OK is disabled, which is
			// the case while background work from an earlier click is still running.
			if (!this.okButton.isEnabled()) {
				return;
			}
			// Server validation checks fields in order and stops at the first failure, leaving its
			// message in red. Those fields are bind IP, port, parking lot name, host name and
			// equipment series.
			if (deployType == 3 || deployType == 2) {
				String ip = (String) localIPBox.getSelectedItem();
				if (ip == null || ip.length() == 0) {
					this.msgLabel.setForeground(redColor);
					this.msgLabel.setText(L.get("checkBindIpTip1"));
					return;
				}
				String portStr = localPortText.getText();
				// The assignment inside the condition stores the trimmed text, so later checks and
				// the confirmation use the value without surrounding spaces.
				if (portStr == null || (portStr = portStr.trim()).length() == 0) {
					this.msgLabel.setForeground(redColor);
					this.msgLabel.setText(L.get("checkInputField1",
							L.get("deployBindLocalPort")));
					return;
				}
				int port;
				try {
					port = Integer.parseInt(portStr);
					// Only 1 to 65535 is accepted. "0" or "70000" yields checkInputField5 with the
					// bounds, while "abc" throws NumberFormatException and yields
					// checkInputField3.
					if (port < 1 || port > 65535) {
						this.msgLabel
								.setForeground(redColor);
						this.msgLabel
								.setText(L.get("checkInputField5",
										L.get("deployBindLocalPort"), "1",
										"65535"));
						return;
					}
				} catch (Exception ex) {
					this.msgLabel.setForeground(redColor);
					this.msgLabel.setText(L.get("checkInputField3",
							L.get("deployBindLocalPort")));
					return;
				}
				String carparkName = carparkNameText.getText();
				if (carparkName == null
						|| (carparkName = carparkName.trim()).length() == 0) {
					this.msgLabel.setForeground(redColor);
					this.msgLabel.setText(L.get("checkInputField1", L.get("parkName")));
					return;
				}
				String serverName = serverNameText.getText();
				if (serverName == null
						|| (serverName = serverName.trim()).length() == 0) {
					this.msgLabel.setForeground(redColor);
					this.msgLabel.setText(L.get("checkInputField1", L.get("hostName")));
					return;
				}
				ComboBoxEntry<?> deEQ = (ComboBoxEntry<?>) defaultEqelect
						.getSelectedItem();
				String deEQName = (String) deEQ.getKey();
				if (deEQName == null || deEQName.length() == 0) {
					this.msgLabel.setForeground(redColor);
					this.msgLabel.setText(L.get("checkInputField1",
							L.get("defaultEqSeries")));
					return;
				}
				// On Windows the chosen port is looked up in the map from
				// WindowsPostgres.findPorts. A hit stops the install with portOccupied. If the
				// lookup throws, the status text is left as is and the install proceeds without
				// this check.
				if (OSUtil.isWindows()) {
					this.msgLabel.setForeground(msgColor);
					this.msgLabel.setText(L.get("checkPortOccupied", portStr));
					try {
						HashMap<Integer, Integer> portMap = WindowsPostgres.findPorts();
						if (portMap.get(port) != null) {
							this.msgLabel.setForeground(redColor);
							this.msgLabel.setText(L.get("portOccupied",
									String.valueOf(port)));
							return;
						}
						this.msgLabel.setText("");
					} catch (Exception ex) {
					}
				}
				// The confirmation text repeats the bind IP and port, the two values the server
				// host record will store.
				StringBuilder sbr = new StringBuilder(128);
				sbr.append(L.get("deployConfirm1")).append('\n')
						.append(L.get("deployConfirm2")).append('\n');
				sbr.append(L.get("deployBindLocalIp")).append(": ").append(ip)
						.append('\n');
				sbr.append(L.get("deployBindLocalPort")).append(": ")
						.append(port);
				// doServerConfirm runs only when the user accepts this second confirmation. It
				// re-reads the same fields rather than taking the validated copies.
				MacOptionDialog.showConfirmDialog(this,
						L.get("confirm"),
						sbr.toString(), null,
						L.get("buttonCancel"), new Runnable() {
							public void run() {
								DeploySetupDialog.this.doServerConfirm();
							}
						}, L.get("buttonOk"),
						Color.WHITE);

			} else {
				// Code 1 takes the client path, whose field checks and server round trip live in
				// doLanClientInstall.
				doLanClientInstall();
			}
		}
	}

	/**
	 * Validates the server address and port, disables both buttons, then asks the server for its
	 * configuration on a worker thread. The outcome is sorted into a result code that the Swing
	 * thread turns into a message, a registration prompt or an install confirmation.
	 */
	private void doLanClientInstall() {
		String serverHostIp = connectServerHostText.getText();
		if (serverHostIp == null
				|| (serverHostIp = serverHostIp.trim()).length() == 0) {
			this.msgLabel.setForeground(redColor);
			this.msgLabel.setText(L.get("checkInputField1",
					L.get("serverHostIp")));
			return;
		}
		int port;
		String serverHostPort = connectServerPortText.getText();
		// The same checks as the server port: a blank entry, a port outside 1 to 65535 and
		// non-numeric text each get their own message.
		if (serverHostPort == null
				|| (serverHostPort = serverHostPort.trim()).length() == 0) {
			this.msgLabel.setForeground(redColor);
			this.msgLabel.setText(L.get("checkInputField1",
					L.get("serverHostPort")));
			return;
		} else {
			int tempPort = 0;
			try {
				tempPort = Integer.parseInt(serverHostPort);
				if (tempPort < 1 || tempPort > 65535) {
					this.msgLabel.setForeground(redColor);
					this.msgLabel.setText(L.get("checkInputField5",
							L.get("serverHostPort"), "1", "65535"));
					return;
				}
				port = tempPort;
			} catch (Exception ex) {
				this.msgLabel.setForeground(redColor);
				this.msgLabel.setText(L.get("checkInputField3",
						L.get("serverHostPort")));
				return;
			}
		}

		this.msgLabel.setForeground(this.msgColor);
		this.msgLabel.setText(L.get("connectingToServer"));
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);
		final String serverHost = serverHostIp;
		final int serverPort = port;
		// The network call runs off the Swing thread so the dialog stays responsive during the
		// request's timeouts.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			public void run() {
				// The key carries the result code: 1 means connection or token error, 2 means the
				// server lists no LAN client hosts, 3 means none matches this machine, and 0 means
				// matched. The value is the message to show.
				KeyValueEntry<Integer, Object> resultEntry = new KeyValueEntry<Integer, Object>();
				BasicConfigVo vo = null;
				CarparkHost marchHost = null;
				try {
					KeyValueEntry<String, BasicConfigVo> entry = obtianSeverBasicConfigVo(
							serverHost, serverPort);
					if (entry == null) {
						resultEntry.setKey(1);
						resultEntry.setValue(L.get("connectServerFail"));
					} else if (entry.getValue() == null) {
						// This token string is the only server reply that gets its own message.
						// Any other failure maps to connectServerFail.
						if ("INVALID_TOKEN_TIME_ERROR".equals(entry.getKey())) {
							resultEntry.setKey(1);
							resultEntry.setValue(L.get("checkHostConfigError11"));
						} else {
							resultEntry.setKey(1);
							resultEntry.setValue(L.get("connectServerFail"));
						}
					} else {
						vo = entry.getValue();
						List<CarparkHost> allClientHosts = new LinkedList<CarparkHost>();
						Set<String> ipSet = ServiceUtil.getServiceContext()
								.getLocalIpv4(false);
						// Only hosts with host_use 1 and net_mode 1 count as LAN client hosts. If
						// several carry a local IPv4 address, the last one in server order becomes
						// marchHost.
						if (vo.getHostList() != null
								&& !vo.getHostList().isEmpty()) {
							for (CarparkHost h : vo.getHostList()) {
								if (h.getHost_use() == 1
										&& h.getNet_mode() == 1) {
									allClientHosts.add(h);
									if (ipSet.contains(h.getHost_ip())) {
										marchHost = h;
									}
								}
							}
						}
						// With no client hosts at all, the user is told to register this machine
						// on the server first.
						if (allClientHosts.isEmpty()) {
							resultEntry.setKey(2);
							resultEntry
									.setValue(L.get("deployClientInfo1") + "\n"
											+ L.get("deployClientInfo1") + "\n"
											+ L.get("deployClientInfo2") + "\n"
											+ L.get("deployClientInfo3") + "\n"
											+ L.get("deployClientInfo4"));
						} else if (marchHost == null) {
							resultEntry.setKey(3);
							StringBuilder sbr = new StringBuilder(128);
							// Lists each client host as "name(ip)", comma separated, so the user
							// can see which addresses the server expects.
							for (CarparkHost h : allClientHosts) {
								if (sbr.length() > 0) {
									sbr.append(", ");
								}
								sbr.append(h.getHost_name()).append('(')
										.append(h.getHost_ip()).append(')');
							}
							resultEntry
									.setValue(L.get("deployClientInfo5")
											+ "\n" + L.get("deployClientInfo1")
											+ "\n" + L.get("deployClientInfo2")
											+ "\n" + L.get("deployClientInfo3")
											+ "\n" + L.get("deployClientInfo4")
											+ "\n" + L.get("deployClientInfo6")
											+ ": \n" + sbr.toString());
						} else {
							resultEntry.setKey(0);
							resultEntry
									.setValue(L.get("deployClientInfo7",
											marchHost.getHost_name())
											+ "\n"
											+ L.get("deployClientInfo8"));
						}
					}
				} finally {
					// Final copies are needed because the anonymous Runnables below capture them.
					final CarparkHost marchHost0 = marchHost;
					final BasicConfigVo configVo = vo;
					SwingUtil.invokeLater(new Runnable() {
						public void run() {
							DeploySetupDialog.this.cancelButton.setEnabled(true);
							DeploySetupDialog.this.okButton.setEnabled(true);
							if (resultEntry.getKey() != null) {
								if (resultEntry.getKey() == 1) {
									DeploySetupDialog.this.msgLabel
											.setForeground(redColor);
									DeploySetupDialog.this.msgLabel
											.setText((String) resultEntry
													.getValue());
								} else if (resultEntry.getKey() == 2
										|| resultEntry.getKey() == 3) {
									DeploySetupDialog.this.msgLabel
											.setForeground(redColor);
									DeploySetupDialog.this.msgLabel
											.setText(L.get("deployClientInfo9"));
									MacOptionDialog.showConfirmDialog(
											DeploySetupDialog.this,
											L.get("deployClientInfo10"),
											(String) resultEntry.getValue(),
											null, L.get("buttonCancel"),
											new Runnable() {
												public void run() {
													ServiceUtil
															.getServiceContext()
															.getBrowserProcess()
															.openUrl(
																	getUrl(),
																	getLogoutUrl());
													DeploySetupDialog.this.msgLabel
															.setForeground(msgColor);
													DeploySetupDialog.this.msgLabel
															.setText(L.get("deployClientInfo11"));
												}

												protected String getUrl() {
													StringBuilder url = new StringBuilder(
															128)
															.append("http://")
															.append(serverHost);
													// The port is written into the address only when it
													// differs from 80, the default HTTP port. The same
													// rule holds in getLogoutUrl and
													// obtianSeverBasicConfigVo.
													if (serverPort != 80) {
														url.append(':').append(
																serverPort);
													}
													url.append("/manage/showCarparkHost.action");
													return url.toString();
												}

												protected String getLogoutUrl() {
													StringBuilder url = new StringBuilder(
															128)
															.append("http://")
															.append(serverHost);
													if (serverPort != 80) {
														url.append(':').append(
																serverPort);
													}
													url.append("/manage/login/logout.action");
													return url.toString();
												}

											}, L.get("buttonRegister"),
											Color.WHITE);

								} else if (resultEntry.getKey() == 0) {
									DeploySetupDialog.this.msgLabel
											.setForeground(msgColor);
									DeploySetupDialog.this.msgLabel
											.setText(L.get("deployClientInfo12"));
									// The first Runnable goes with the cancel label and only
									// reports that no install happened. The second, with the OK
									// label, installs using the matched host and the fetched
									// configuration.
									MacOptionDialog.showConfirmDialog(
											DeploySetupDialog.this,
											L.get("confirm"),
											(String) resultEntry.getValue(),
											new Runnable() {
												public void run() {
													DeploySetupDialog.this.msgLabel
															.setForeground(msgColor);
													DeploySetupDialog.this.msgLabel
															.setText(L
																	.get("deployClientInfo13",
																			marchHost0
																					.getHost_name()));
												}

											}, L.get("buttonCancel"),
											new Runnable() {
												public void run() {
													doInstanllClient(
															serverHost,
															serverPort,
															marchHost0,
															configVo);
												}

											}, L.get("buttonOk"), Color.WHITE);

								}
							}

						}
					});
				}

			}
		});

	}

	/**
	 * Runs on a worker thread and writes the fetched server configuration in one SqlSession
	 * transaction. It replaces the carpark, the local config row with id 1 and the host table.
	 * Roles and users are replaced only when the server sent non-empty lists, so otherwise the
	 * local rows are kept. After commit, two sync state files are removed, and the Swing thread is
	 * told the outcome.
	 */
	private void doInstanllClient9(final String serverHost,
			final int serverPort, final CarparkHost installHost,
			final BasicConfigVo vo, String cloud_host_id,
			String cloud_carpark_sign_key, int orgId, int carparkDeployType,
			int host_type) {
		Throwable ex1 = null;
		CarparkInitEntry initEntry0 = null;
		try {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			SqlSession session = commonDaoService.openSqlSession();
			try {

				Calendar cl = Calendar.getInstance();
				cl.set(Calendar.MILLISECOND, 0);
				Date now = cl.getTime();

				cl.set(2019, 0, 1, 0, 0, 0);
				// seq_prefix counts whole seconds from a fixed start instant set on cl up to now.
				// For example, one day after that instant it is 86400. Math.abs keeps it
				// non-negative if the clock is earlier than the start.
				int seq_prefix = Math
						.abs((int) ((now.getTime() - cl.getTimeInMillis()) / 1000));
				// The carpark table is emptied before the server's carpark is inserted, so exactly
				// one carpark row remains after commit.
				commonDaoService.delete(session, new SearchParam(
						commonDaoService.getTableName(Carpark.class)));

				commonDaoService.insert(session, vo.getCarpark());
				CarparkLocalConfig localConfig = new CarparkLocalConfig();
				localConfig.setAuth_info(null);
				localConfig.setCarpark_id(installHost.getCarpark_id());
				localConfig.setHost_no(installHost.getHost_no());
				localConfig.setHost_use(installHost.getHost_use());
				localConfig.setId(1);
				localConfig.setNet_mode(installHost.getNet_mode());
				localConfig.setProject_id(installHost.getProject_id());
				localConfig.setSeq_prefix(seq_prefix);
				localConfig.setServer_host_port(serverHost + ":" + serverPort);
				localConfig.setCarpark_deploy_type(carparkDeployType);
				localConfig.setHost_type(host_type);
				localConfig.setOrg_id(orgId);
				// The cloud fields are written only when given. The LAN client path passes null
				// for both, so they stay unset.
				if (cloud_host_id != null && cloud_host_id.length() > 0) {
					localConfig.setCloud_host_id(cloud_host_id);
				}
				if (cloud_carpark_sign_key != null
						&& cloud_carpark_sign_key.length() > 0) {
					// The sign key is stored encrypted under the KEY_NAME_COMMOM key, never as the
					// plain value passed in.
					Key k = ServiceUtil.getServiceContext().getKeyManager()
							.getKey("KEY_NAME_COMMOM");
					String cloud_carpark_sign_key1 = CryptoUtil.encrypt(
							cloud_carpark_sign_key, "UTF-8", k,
							k.getAlgorithm());
					localConfig
							.setCloud_carpark_sign_key(cloud_carpark_sign_key1);
				}

				commonDaoService.delete(
						session,
						new SearchParam(commonDaoService
								.getTableName(CarparkLocalConfig.class)));
				commonDaoService.insert(session, localConfig);
				commonDaoService.delete(session, new SearchParam(
						commonDaoService.getTableName(CarparkHost.class)));
				// The host list is non-empty here, since the client path only reaches this after
				// matching a host from it.
				for (CarparkHost h : vo.getHostList()) {
					commonDaoService.insert(session, h);
				}
				if (vo.getRoleList() != null && !vo.getRoleList().isEmpty()) {
					commonDaoService.delete(session, new SearchParam(
							commonDaoService.getTableName(CarparkRole.class)));
					for (CarparkRole r : vo.getRoleList()) {
						commonDaoService.insert(session, r);
					}
				}
				if (vo.getUserList() != null && !vo.getUserList().isEmpty()) {
					commonDaoService.delete(session, new SearchParam(
							commonDaoService.getTableName(CarparkUser.class)));
					for (CarparkUser u : vo.getUserList()) {
						commonDaoService.insert(session, u);
					}
				}
				session.commit();

				initEntry0 = new CarparkInitEntry(vo.getCarpark(),
						installHost, localConfig);
			} catch (Throwable ex) {
				// Rollback undoes every delete and insert in this session, then the error is
				// rethrown to the outer catch for logging and reporting.
				session.rollback();
				throw ex;
			} finally {
				session.close();
			}
			// These files are removed only after a successful commit, because an exception above
			// skips straight to the outer catch.
			String fileName = "syncData.conf";
			File file = new File(PathFinder.findLocalRuntimeDir(), fileName);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			fileName = "cloudSync.conf";
			file = new File(PathFinder.findLocalRuntimeDir(), fileName);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		} catch (Throwable ex) {
			ex1 = ex;
			ServiceLog.getLog().warn("", ex);
		} finally {
			final Throwable ex = ex1;
			final CarparkInitEntry initEntry = initEntry0;
			SwingUtil.invokeLater(new Runnable() {
				public void run() {
					// The client fields and the type selector are re-enabled if they were
					// disabled, then both buttons. This runs for success and failure alike.
					if (connectServerHostText != null
							&& !connectServerHostText.isEnabled()) {
						connectServerHostText.setEnabled(true);
					}
					if (connectServerPortText != null
							&& !connectServerPortText.isEnabled()) {
						connectServerPortText.setEnabled(true);
					}
					if (deployTypeSelect != null
							&& !deployTypeSelect.isEnabled()) {
						deployTypeSelect.setEnabled(true);
					}
					DeploySetupDialog.this.cancelButton.setEnabled(true);
					DeploySetupDialog.this.okButton.setEnabled(true);
					if (ex != null) {
						msgLabel.setForeground(redColor);
						msgLabel.setText(L.get("saveSettingErr", ex.getMessage()));
					} else {
						msgLabel.setForeground(msgColor);
						msgLabel.setText(L.get("dataSaveSucc"));
						try {
							// On success the finally completes the future with the new entry even
							// if dispose throws.
							DeploySetupDialog.this.dispose();
						} finally {
							localConfigFuture.setResult(initEntry);
						}
					}
				}
			});
		}
	}

	/**
	 * Checks that the server configuration has a carpark, since the install copies it as the only
	 * local carpark. Otherwise it shows an alert and returns with the buttons still enabled. The
	 * save runs on a worker thread with no cloud fields, org 0, carpark deploy type 0 and host
	 * type 1.
	 */
	private void doInstanllClient(final String serverHost,
			final int serverPort, final CarparkHost installHost,
			final BasicConfigVo vo) {
		if (vo.getCarpark() == null) {
			MacOptionDialog
					.showAlertDialog(
							this,
							"Configuration error",
							"Error!\nThe server management system does not configure the parking lot,\n please configure it first and then reinitialize",
							null, "Close", Color.WHITE);
			return;
		}
		this.msgLabel.setForeground(msgColor);
		this.msgLabel.setText(L.get("saveSettings"));
		this.cancelButton.setEnabled(false);
		this.okButton.setEnabled(false);

		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			public void run() {
				doInstanllClient9(serverHost, serverPort, installHost, vo, null,
						null, 0, 0, 1);
			}
		});
	}

	/**
	 * Fetches the server's install configuration. It returns null on any failure, a key of
	 * INVALID_TOKEN_TIME_ERROR with a null value when the server rejects the token, and SUCCESS
	 * with the parsed BasicConfigVo otherwise. Errors are logged and never thrown.
	 */
	public static KeyValueEntry<String, BasicConfigVo> obtianSeverBasicConfigVo(
			String serverHost, int serverPort) {
		try {
			String url = "http://" + serverHost;
			if (serverPort != 80) {
				url = url + ":" + serverPort;
			}
			url += "/obtainInstallClientVo.action";
			// createOPTocken yields a pair: the value travels in the optocken query parameter, and
			// the key must prefix the server's reply.
			KeyValueEntry<String, String> vToken = InstallInitAction
					.createOPTocken(new HashMap<String, String>());

			url += "?optocken=" + vToken.getValue();

			String result = HttpUtil.doRequest(url.toString(), null, null,
					null, null, HttpUtil.createSimpleStringCallback(), 5000,
					8000);
			// A reply that does not start with the token key is treated like no reply. Otherwise
			// one separator character after the key is skipped, so a five-character key means the
			// encrypted payload starts at index 6.
			if (result != null && result.startsWith(vToken.getKey())) {
				String resultJsonHex = result.substring(vToken.getKey()
						.length() + 1);
				Key key = ServiceUtil.getServiceContext().getKeyManager()
						.getKey("KEY_NAME_COMMOM");
				// The payload is decrypted with the same KEY_NAME_COMMOM key used to store the
				// sign key locally, then parsed as JSON unless it is the token error text.
				String resultJson = CryptoUtil.decrypt(resultJsonHex, "UTF-8",
						key, key.getAlgorithm());
				if ("INVALID_TOKEN_TIME_ERROR".equals(resultJson)) {
					return new KeyValueEntry<String, BasicConfigVo>(resultJson,
							null);
				}
				BasicConfigVo vo = GsonBuilder.create().fromJson(resultJson,
						BasicConfigVo.class);
				return new KeyValueEntry<String, BasicConfigVo>("SUCCESS", vo);
			} else {
				return null;
			}
		} catch (Throwable ex) {
			ServiceLog.getLog().warn("", ex);
		}
		return null;
	}

	/**
	 * Runs after the server confirmation. It re-reads the form and, on a worker thread, seeds
	 * reference data, then in one session writes the server host, local config, area, an optional
	 * guard permission and, for code 3, channels with equipment. It completes localConfigFuture on
	 * success, or re-enables the buttons and shows the error.
	 */
	private void doServerConfirm() {
		if (!this.okButton.isEnabled()) {
			return;
		}
		ComboBoxEntry<?> entry = (ComboBoxEntry<?>) deployTypeSelect
				.getSelectedItem();
		final int deployType = (Integer) entry.getKey();
		// The field was already validated in actionPerformed, so parseInt is expected to succeed
		// here.
		final int port = Integer.parseInt(this.localPortText.getText().trim());
		final String ip = (String) this.localIPBox.getSelectedItem();
		final String carparkName = carparkNameText.getText().trim();
		final String serverName = this.serverNameText.getText().trim();

		ComboBoxEntry<?> deEQ = (ComboBoxEntry<?>) defaultEqelect
				.getSelectedItem();
		final String deEQName = (String) deEQ.getKey();
		this.msgLabel.setForeground(msgColor);
		this.msgLabel.setText(L.get("createInitData"));
		this.okButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			public void run() {
				Throwable ex1 = null;
				CarparkInitEntry initEntry0 = null;
				try {
					CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
							.getServiceContext().getService(
									CommonDaoService.class);
					// The project and carpark ids are fixed at 1. Every record created below
					// carries these ids.
					Integer project_id = 1;
					Integer carpark_id = 1;
					Calendar cl = Calendar.getInstance();
					cl.set(Calendar.MILLISECOND, 0);
					Date now = cl.getTime();

					// These calls take no SqlSession, so their writes are outside the session
					// opened further down.
					Carpark carpark = doCreateBasicInitData(commonDaoService,
							now, carpark_id, project_id, carparkName);
					final CarparkHost serverHost = new CarparkHost();
					// Host ids come from the ck_common_seq sequence and the host number is "C"
					// plus that id, so id 15 gives "C15". Areas and channels follow the same
					// pattern.
					serverHost.setId(commonDaoService
							.getSequece("ck_common_seq"));
					serverHost.setHost_no("C" + serverHost.getId());
					serverHost.setCarpark_id(carpark_id);
					serverHost.setCreated_time(now);
					serverHost.setDisable(0);
					serverHost.setHost_ip(ip);
					serverHost
							.setHost_name(ServiceUtil.getString(serverName, 100));
					serverHost.setHost_port(port);
					serverHost.setHost_type(1);
					// The host stores the deploy type code, 3 or 2, as host_use. The guard
					// permission and the channel setup below both branch on it.
					serverHost.setHost_use(deployType);
					serverHost.setLast_updated_time(now);
					serverHost.setNet_mode(1);
					serverHost.setProject_id(project_id);
					cl.set(2020, 0, 1, 0, 0, 0);
					// Seconds from the fixed start instant set on cl up to now, made non-negative
					// with Math.abs.
					int seq_prefix = Math
							.abs((int) ((now.getTime() - cl.getTimeInMillis()) / 1000));

					final CarparkLocalConfig localConfig = new CarparkLocalConfig();
					localConfig.setAuth_info(null);
					localConfig.setCarpark_id(carpark_id);
					localConfig.setHost_no(serverHost.getHost_no());
					localConfig.setHost_use(serverHost.getHost_use());
					localConfig.setId(1);
					localConfig.setNet_mode(serverHost.getNet_mode());
					localConfig.setProject_id(project_id);
					localConfig.setSeq_prefix(seq_prefix);
					localConfig.setServer_host_port(serverHost.getHost_ip()
							+ ":" + serverHost.getHost_port());
					localConfig.setOrg_id(0);
					localConfig.setCarpark_deploy_type(0);
					localConfig.setHost_type(1);

					// The area table is emptied through the session-less call, and the one new
					// area is written later inside the session.
					commonDaoService.delete(new SearchParam(commonDaoService
							.getTableName(CarparkArea.class)));

					final CarparkArea area = new CarparkArea();
					area.setId(commonDaoService.getSequece("ck_common_seq"));
					area.setArea_no("C" + area.getId());
					area.setArea_level(1);
					area.setArea_name(L.get("parkingArea"));
					area.setArea_number(1);
					area.setCarpark_id(carpark_id);
					area.setChildren(null);
					area.setCreated_time(now);
					area.setLast_updated_time(now);
					area.setParent_area_no("");
					area.setProject_id(project_id);
					area.setSpace_quantities(100);

					CarparkRolePermission permission = null;
					// Only a client-and-server install grants role "2" the permission
					// long_host_client_<host_no>. That role is the second one created by initRole.
					if (serverHost.getHost_use() == 3) {
						permission = new CarparkRolePermission();
						permission.setCarpark_id(carpark_id);
						permission.setId(commonDaoService
								.getSequece("ck_common_seq"));
						permission.setLast_updated_time(now);
						permission.setPermission_no("long_host_client_"
								+ serverHost.getHost_no());
						permission.setProject_id(project_id);
						permission.setRole_no("2");
					}

					SqlSession session = commonDaoService.openSqlSession();
					// Each insert is preceded by a delete on the same key, so a rerun in this
					// session does not collide with an existing row.
					try {
						commonDaoService.delete(
								session,
								new SearchParam(commonDaoService
										.getTableName(serverHost.getClass()))
										.addEQ("id", serverHost.getId()));
						commonDaoService.insert(session, serverHost);
						commonDaoService.delete(
								session,
								new SearchParam(commonDaoService
										.getTableName(localConfig.getClass()))
										.addEQ("id", localConfig.getId()));
						commonDaoService.insert(session, localConfig);
						commonDaoService.delete(
								session,
								new SearchParam(commonDaoService
										.getTableName(area.getClass())).addEQ(
										"id", area.getId()));
						commonDaoService.insert(session, area);
						if (permission != null) {
							commonDaoService.delete(
									session,
									new SearchParam(commonDaoService
											.getTableName(permission.getClass()))
											.addEQ("permission_no",
													permission
															.getPermission_no())
											.addEQ("role_no",
													permission.getRole_no()));
							commonDaoService.insert(session, permission);
						}

						// A client-and-server install gets two channels. Number 1 is the entrance
						// with direction 0 and number 2 is the exit with direction 1, and each is
						// tied to the one area and managed by this host.
						if (deployType == 3) {
							BasicSettingServiceImpl bac = new BasicSettingServiceImpl();
							for (int chanelNumber = 1; chanelNumber <= 2; chanelNumber++) {

								final CarparkChannel channel = new CarparkChannel();
								channel.setId(commonDaoService
										.getSequece("ck_common_seq"));
								channel.setCarpark_id(carpark_id);
								channel.setChannel_mode(0);
								channel.setChannel_name(chanelNumber == 1 ? L
										.get("passageEntrance") : L
										.get("passageExit"));
								channel.setChannel_no("C" + channel.getId());
								channel.setChannel_number(chanelNumber);
								channel.setChannel_type(0);
								channel.setCreated_time(now);
								channel.setDisable(0);
								channel.setLast_updated_time(channel
										.getCreated_time());
								channel.setManaged_host_no(serverHost
										.getHost_no());
								channel.setProject_id(project_id);
								commonDaoService.insert(session, channel);

								final CarparkChannelArea ca = new CarparkChannelArea();
								ca.setArea_no(area.getArea_no());
								ca.setCarpark_id(carpark_id);
								ca.setChannel_direction(chanelNumber == 1 ? 0
										: 1);
								ca.setChannel_no(channel.getChannel_no());
								ca.setId(commonDaoService
										.getSequece("ck_common_seq"));
								ca.setLast_updated_time(now);
								ca.setProject_id(project_id);
								commonDaoService.insert(session, ca);

								// The selected equipment series drives the equipment inserted for
								// each channel. An empty name falls back to the driver default
								// product.
								String productName = deEQName;
								if (productName == null
										|| productName.length() == 0) {
									productName = ProductDrivers
											.getDefaultProductName();
								}
								bac.insertDefaultChannelEquipments(carpark_id,
										project_id, channel.getChannel_no(),
										commonDaoService, session,
										serverHost.getHost_ip(), productName);

								// The DEFAULT_DQ_TYPES strategy row for this carpark is updated
								// when its value differs, or inserted when missing. Because this
								// runs once per channel, the second pass finds the row from the
								// first in the same session with an equal value and writes
								// nothing.
								if (deEQName != null && deEQName.length() > 0) {
									CarparkStrategy strategy = (CarparkStrategy) commonDaoService
											.selectOne(
													session,
													(new SearchParam())
															.addEQ("strategy_name",
																	"DEFAULT_DQ_TYPES")
															.addEQ("carpark_id",
																	carpark_id)
															.addEQ("project_id",
																	project_id),
													CarparkStrategy.class);
									if (strategy != null) {
										if (!deEQName.equals(strategy
												.getStrategy_value())) {
											CommonParam updatep = new CommonParam(
													commonDaoService
															.getTableName(CarparkStrategy.class));
											updatep.addEQ("id",
													strategy.getId());
											updatep.addUpdate("strategy_value",
													deEQName);
											commonDaoService.update(session,
													updatep);
										}
									} else {
										strategy = new CarparkStrategy();
										strategy.setId(commonDaoService
												.getSequece("ck_common_seq"));
										strategy.setStrategy_name("DEFAULT_DQ_TYPES");
										strategy.setStrategy_value(deEQName);
										strategy.setArea_no("");
										strategy.setChannel_no("");
										strategy.setPassport_type_no("");
										strategy.setCar_type_no("");
										strategy.setCreated_time(now);
										strategy.setLast_updated_time(now);
										strategy.setCarpark_id(carpark_id);
										strategy.setProject_id(project_id);

										commonDaoService.insert(session,
												strategy);
									}
								}
							}
						}
						// The entry is built only after commit, so the future never carries data
						// that was rolled back.
						session.commit();

						initEntry0 = new CarparkInitEntry(carpark,
								serverHost, localConfig);
					} catch (java.lang.Exception ex) {
						session.rollback();
						throw ex;
					} finally {
						session.close();
					}
				} catch (Throwable ex) {
					ServiceLog.getLog().warn(ex.getMessage(), ex);
					ex1 = ex;
				} finally {
					final Throwable ex = ex1;
					final CarparkInitEntry initEntry = initEntry0;
					// On failure the buttons come back and the error text is shown. On success the
					// dialog closes and the future is completed in a finally, so it happens even
					// if dispose throws.
					SwingUtil.invokeLater(new Runnable() {
						public void run() {
							if (ex != null) {
								okButton.setEnabled(true);
								cancelButton.setEnabled(true);
								DeploySetupDialog.this.msgLabel
										.setForeground(redColor);
								DeploySetupDialog.this.msgLabel
										.setText(new StringBuilder("Error!")
												.append(ex.getMessage())
												.toString());
							} else {
								try {
									DeploySetupDialog.this.dispose();
								} finally {
									localConfigFuture.setResult(initEntry);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Progress messages from other code keep the label's current colour.
	 */
	@Override
	public void setprocessMessage(String processMessage) {
		setprocessMessage(processMessage, null);
	}

	/**
	 * The label update is posted to the Swing thread, so this can be called from worker threads.
	 * Before init0 has built msgLabel the call does nothing, and a null colour leaves the current
	 * foreground unchanged.
	 */
	public void setprocessMessage(final String processMessage, final Color color) {
		if (msgLabel != null) {
			SwingUtil.invokeLater(new Runnable() {
				public void run() {
					if(color!=null) {
						msgLabel.setForeground(color);
					}
					msgLabel.setText(processMessage);
				}
			});
		}
	}

	/**
	 * Replaces each reference table in a fixed order: car types, passport types, transaction
	 * configs, attributes, roles, user, then the carpark. Each helper deletes its whole table
	 * before inserting, and only the carpark is returned.
	 */
	private Carpark doCreateBasicInitData(CommonDaoService daoService,
			Date now, Integer carpark_id, Integer project_id,
			String carparkName) {

		this.initCarType(daoService, now, carpark_id, project_id);
		this.initPassportType(daoService, now, carpark_id, project_id);
		this.initTranConfig(daoService, now, carpark_id, project_id);
		this.initAtributeConfig(daoService, now, carpark_id, project_id);
		this.initRole(daoService, now, carpark_id, project_id);
		this.initUser(daoService, now, carpark_id, project_id);
		Carpark carpark = this.initCarpark(daoService, now, carpark_id,
				project_id, carparkName);

		return carpark;
	}

	/**
	 * Creates the single carpark row with a random 32-character LAN sign key. Its data_sign is the
	 * MD5 of the auth info F value, "@#$", that key, "!-_+" and the auth info L value, so it
	 * changes whenever the key is regenerated.
	 */
	private Carpark initCarpark(CommonDaoService daoService, Date now,
			Integer carpark_id, Integer projectId, String carparkName) {
		daoService.delete(new SearchParam(daoService
				.getTableName(Carpark.class)));
		Carpark carPark = new Carpark();
		carPark.setCarpark_name(ServiceUtil.getString(
				carparkName, 100));
		carPark.setCloud_carpark_id(null);
		carPark.setCloud_carpark_sign_key(null);
		carPark.setCreated_time(now);
		carPark.setId(carpark_id);
		carPark.setLan_sign_key(RandomStringGenerator.getDefaultInstance()
				.getNewString(32));
		carPark.setLast_updated_time(now);
		carPark.setProject_id(projectId);
		carPark.setValid_date(null);
		String signData = ServiceUtil.getServiceContext().getAuthInfo()
				.getF()
				+ "@#$"
				+ carPark.getLan_sign_key()
				+ "!-_+"
				+ ServiceUtil.getServiceContext().getAuthInfo().getL();
		carPark.setData_sign(CryptoUtil.MD5Encode(signData));

		daoService.insert(carPark);
		return carPark;
	}

	/**
	 * Creates one undeletable account with id 1 and user code admin. It is tied to role_no "1",
	 * the first role written by initRole.
	 */
	private void initUser(CommonDaoService daoService, Date now,
			Integer carpark_id, Integer projectId) {
		daoService.delete(new SearchParam(daoService
				.getTableName(CarparkUser.class)));
		CarparkUser user = new CarparkUser(); // 账号管理
		user.setId(1L);
		user.setUser_phone("");
		user.setUser_code("admin");
		user.setUser_name(L.get("roleSuperAdmin"));
		user.setPassword("e1eaefff2b0db057ead93db2a5259b52");
		user.setRole_no("1"); // 超级管理员
		user.setUser_state(0);
		user.setCan_del(0);
		user.setCreated_time(now);
		user.setLast_updated_time(now);
		user.setCarpark_id(carpark_id);
		user.setProject_id(projectId);
		daoService.insert(user);
	}

	/**
	 * Creates two undeletable roles with ids 1 and 2. Role_no "1" is used by the admin user and
	 * role_no "2" by the guard permission in doServerConfirm.
	 */
	private void initRole(CommonDaoService daoService, Date now,
			Integer carpark_id, Integer projectId) {
		daoService.delete(new SearchParam(daoService
				.getTableName(CarparkRole.class)));
		long zx = 0;
		CarparkRole role = new CarparkRole(); // 角色管理
		zx = 1;
		role.setId(zx);
		role.setRole_no("1");
		role.setRole_name(L.get("roleSuperAdmin"));
		role.setCan_del(0);
		role.setCreated_time(now);
		role.setLast_updated_time(now);
		role.setCarpark_id(carpark_id);
		role.setProject_id(projectId);
		daoService.insert(role);
		role = new CarparkRole(); // 角色管理
		zx++;
		role.setId(zx);
		role.setRole_no("2");
		role.setRole_name(L.get("roleGuard"));
		role.setCan_del(0);
		role.setCreated_time(now);
		role.setLast_updated_time(now);
		role.setCarpark_id(carpark_id);
		role.setProject_id(projectId);
		daoService.insert(role);
	}

	/**
	 * Writes ten rows with ids 1 to 10. Type 0 gets six rows with keys 0, 1, 30, 31, 36 and 8,
	 * type 1 gets three with keys 0, 1 and 3, and type 2 gets one with key 0. Keys repeat across
	 * types, so a row is identified by type and key together.
	 */
	private void initTranConfig(CommonDaoService daoService, Date now,
			Integer carpark_id, Integer projectId) {
		daoService.delete(new SearchParam(daoService
				.getTableName(CarparkTranConfig.class)));
		long zx = 0;
		CarparkTranConfig config = new CarparkTranConfig();// 交易方式
		config.setId(++zx);
		config.setTran_config_key(0);
		config.setTran_config_value(L.get("paymentMethodCash"));
		config.setTran_config_type(0);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
		config = new CarparkTranConfig();// 交易方式
		config.setId(++zx);
		config.setTran_config_key(1);
		config.setTran_config_value(L.get("paymentMethodDeduct"));
		config.setTran_config_type(0);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
		config = new CarparkTranConfig();// 交易方式
		config.setId(++zx);
		config.setTran_config_key(30);
		config.setTran_config_value(L.get("paymentMethodDebitCard"));
		config.setTran_config_type(0);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
		config = new CarparkTranConfig();// 交易方式
		config.setId(++zx);
		config.setTran_config_key(31);
		config.setTran_config_value(L.get("paymentMethodCreditCard"));
		config.setTran_config_type(0);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
		config = new CarparkTranConfig();// 交易方式
		config.setId(++zx);
		config.setTran_config_key(36);
		config.setTran_config_value(L.get("paymentMethodElectronicWallet"));
		config.setTran_config_type(0);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
		config = new CarparkTranConfig();// 交易方式
		config.setId(++zx);
		config.setTran_config_key(8);
		config.setTran_config_value(L.get("paymentMethodOther"));
		config.setTran_config_type(0);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);

		config = new CarparkTranConfig();// 交易场景
		config.setId(++zx);
		config.setTran_config_key(0);
		config.setTran_config_value(L.get("paymentSceneExit"));
		config.setTran_config_type(1);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
		config = new CarparkTranConfig();// 交易场景
		config.setId(++zx);
		config.setTran_config_key(1);
		config.setTran_config_value(L.get("paymentSceneTollHouse"));
		config.setTran_config_type(1);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
		config = new CarparkTranConfig();// 交易场景
		config.setId(++zx);
		config.setTran_config_key(3);
		config.setTran_config_value(L.get("paymentSceneSelfService"));
		config.setTran_config_type(1);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);

		config = new CarparkTranConfig();// 停车场业务公司
		config.setId(++zx);
		config.setTran_config_key(0);
		config.setTran_config_value(L.get("parkingOperationCompany"));
		config.setTran_config_type(2);
		config.setCreated_time(now);
		config.setLast_updated_time(now);
		config.setCarpark_id(carpark_id);
		config.setProject_id(projectId);
		daoService.insert(config);
	}

	/**
	 * Writes two deletable rows of attribute type 4, with keys "1" and "2" and ids 1 and 2.
	 */
	private void initAtributeConfig(CommonDaoService daoService, Date now,
			Integer carpark_id, Integer projectId) {
		daoService.delete(new SearchParam(daoService
				.getTableName(CarparkAttribute.class)));
		long zx = 0;
		CarparkAttribute attr = new CarparkAttribute();
		zx++;
		attr.setId(zx);
		attr.setAttribute_key("1");
		attr.setAttribute_value(L.get("quickReleaseTypeMilitary"));
		attr.setAttribute_type(4);
		attr.setCan_del(1);
		attr.setCreated_time(now);
		attr.setLast_updated_time(now);
		attr.setProject_id(projectId);
		attr.setCarpark_id(carpark_id);
		daoService.insert(attr);
		attr = new CarparkAttribute();
		zx++;
		attr.setId(zx);
		attr.setAttribute_key("2");
		attr.setAttribute_value(L.get("quickReleaseTypePolice"));
		attr.setAttribute_type(4);
		attr.setCan_del(1);
		attr.setCreated_time(now);
		attr.setLast_updated_time(now);
		attr.setProject_id(projectId);
		attr.setCarpark_id(carpark_id);
		daoService.insert(attr);
	}

	/**
	 * Writes four passport types, C1 to C4, with ids 1 to 4 and numbers 0 to 3. Their pass_type
	 * values are 0, 2, 1 and 4, and only C1 is marked undeletable.
	 */
	private void initPassportType(CommonDaoService daoService, Date now,
			Integer carpark_id, Integer projectId) {
		daoService.delete(new SearchParam(daoService
				.getTableName(CarparkPassportType.class)));
		long zx = 0;
		CarparkPassportType type = new CarparkPassportType(); // 业务类型
		zx = 1;
		type.setId(zx);
		type.setPassport_type_no("C1");
		type.setPassport_type_name(L.get("businessTypeTemporary"));
		type.setPass_type(0);
		type.setUse_muti_car(0);
		type.setUse_issuer(0);
		type.setPassport_type_number(0);
		type.setCan_del(0);
		type.setCreated_time(now);
		type.setLast_updated_time(now);
		type.setCarpark_id(carpark_id);
		type.setProject_id(projectId);
		daoService.insert(type);
		type = new CarparkPassportType();// 业务类型
		zx++;
		type.setId(zx);
		type.setPassport_type_no("C2");
		type.setPassport_type_name(L.get("businessTypeMonthly"));
		type.setPass_type(2);
		type.setUse_muti_car(0);
		type.setUse_issuer(0);
		type.setPassport_type_number(1);
		type.setCan_del(1);
		type.setCreated_time(now);
		type.setLast_updated_time(now);
		type.setCarpark_id(carpark_id);
		type.setProject_id(projectId);
		daoService.insert(type);
		type = new CarparkPassportType();// 业务类型
		zx++;
		type.setId(zx);
		type.setPassport_type_no("C3");
		type.setPassport_type_name(L.get("businessTypeRechargeable"));
		type.setPass_type(1);
		type.setUse_muti_car(0);
		type.setUse_issuer(0);
		type.setPassport_type_number(2);
		type.setCan_del(1);
		type.setCreated_time(now);
		type.setLast_updated_time(now);
		type.setCarpark_id(carpark_id);
		type.setProject_id(projectId);
		daoService.insert(type);
		type = new CarparkPassportType();// 业务类型
		zx++;
		type.setId(zx);
		type.setPassport_type_no("C4");
		type.setPassport_type_name(L.get("businessTypeFree"));
		type.setPass_type(4);
		type.setUse_muti_car(0);
		type.setUse_issuer(0);
		type.setPassport_type_number(3);
		type.setCan_del(1);
		type.setCreated_time(now);
		type.setLast_updated_time(now);
		type.setCarpark_id(carpark_id);
		type.setProject_id(projectId);
		daoService.insert(type);
	}

	/**
	 * Writes three car types, C1 to C3, with ids 1 to 3 and numbers 0 to 2. Only C1 is marked
	 * undeletable.
	 */
	private void initCarType(CommonDaoService daoService, Date now,
			Integer carpark_id, Integer projectId) {
		daoService.delete(new SearchParam(daoService
				.getTableName(CarparkCarType.class)));
		long zx = 0;
		CarparkCarType carType = new CarparkCarType();// 车辆类型
		zx = 1;
		carType.setCan_del(0);
		carType.setCar_type_name(L.get("vehicleTypeCar"));
		carType.setCar_type_no("C1");
		carType.setCar_type_number(0);
		carType.setCarpark_id(carpark_id);
		carType.setCreated_time(now);
		carType.setId(zx);
		carType.setLast_updated_time(now);
		carType.setProject_id(projectId);
		daoService.insert(carType);
		carType = new CarparkCarType();
		zx++;
		carType.setCan_del(1);
		carType.setCar_type_name(L.get("vehicleTypeTruck"));
		carType.setCar_type_no("C2");
		carType.setCar_type_number(1);
		carType.setCarpark_id(carpark_id);
		carType.setCreated_time(now);
		carType.setId(zx);
		carType.setLast_updated_time(now);
		carType.setProject_id(projectId);
		daoService.insert(carType);
		carType = new CarparkCarType();
		zx++;
		carType.setCan_del(1);
		carType.setCar_type_name(L.get("vehicleTypeBus"));
		carType.setCar_type_no("C3");
		carType.setCar_type_number(2);
		carType.setCarpark_id(carpark_id);
		carType.setCreated_time(now);
		carType.setId(zx);
		carType.setLast_updated_time(now);
		carType.setProject_id(projectId);
		daoService.insert(carType);
	}

	/**
	 * Holds whichever of serverPanel or clientPanel matches the selected deploy type.
	 */
	private JPanel contentPanel;
	private JButton cancelButton;
	private JButton okButton;
	private JLabel deployTypelabel;
	private JComboBox<ComboBoxEntry<Integer>> deployTypeSelect;
	private JLabel deployTypeDesLabel;

	private JPanel serverPanel;
	private JLabel localIPLabel;
	private JComboBox<String> localIPBox;
	private JLabel localPortLabel;
	private JTextField localPortText;
	private JLabel carparkNameLabel;
	private JTextField carparkNameText;
	private JLabel serverNameLabel;
	private JTextField serverNameText;
	/**
	 * Shared status line for validation errors, progress and results. Its colour switches between
	 * redColor and msgColor.
	 */
	private JLabel msgLabel;

	private JPanel clientPanel;
	private JLabel connectServerHostLabel;
	private JTextField connectServerHostText;
	private JLabel connectServerPortLabel;
	private JTextField connectServerPortText;
	private JLabel clientHostLabel;
	private JLabel clientHostText;
	/**
	 * Despite its place among the client fields, this label and defaultEqelect sit in the server
	 * panel.
	 */
	private JLabel defaultEqLabel;
	private JComboBox<ComboBoxEntry<String>> defaultEqelect;

	/**
	 * Error colour, reassigned to the same value in init0.
	 */
	private Color redColor = Color.decode("#FF0000");
	private Color msgColor = Color.decode("#0A1676");

}
