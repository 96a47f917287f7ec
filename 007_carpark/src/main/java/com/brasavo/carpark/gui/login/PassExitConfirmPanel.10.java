package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Exit confirmation panel for a pass session. Car type selection and recharge feed the cost kept
 * in the session under "pass_cost".
 */
public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel, ActionListener, MouseListener {
	/**
	 * Modal wait dialog for a scan-code payment. A fixed-rate ticker polls the charge result until
	 * payment finishes, the user cancels or the countdown runs out.
	 */
	static class WaitPayingDialog extends MacDialog implements ActionListener, WindowListener, Runnable {
		private static final long serialVersionUID = 1L;
		private MainPassConfirmDialog confirmDialog;
		JLabel watiPayResultLabel;
		JLabel watiPayTimeLabel;
		JButton cancelButton;
		volatile int sec = 0;
		private ScheduledFuture<?> sc;
		String orderNo;
		String token;
		volatile String state;
		PassSession passSession;
		String scanCode;
		ApplicationService applicationService;
		PassExitConfirmPanel confiremPanel;
		long nextexequeryMill;
		int maxTimeout = 40;
		volatile boolean querying = false;

		public WaitPayingDialog(MainPassConfirmDialog confirmDialog, String title, boolean modal,
				PassExitConfirmPanel confiremPanel, String scanCode) {
			super(confirmDialog, title, modal);
			this.confirmDialog = confirmDialog;
			this.passSession = confiremPanel.passSession;
			this.scanCode = scanCode;
			this.applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			this.confiremPanel = confiremPanel;
		}

		@Override
		public int getTitileBarHeight() {
			return (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 30d / 900d);
		}

		@Override
		protected int getTitleFontSize(int titleHeight) {
			return (int) Math.round(13d / 30d * titleHeight);
		}

		@Override
		protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
			body.setLayout(new XYLayout());
			watiPayResultLabel = new JLabel("支付请求中... ");
			int rbFontSize = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13d / 768d);

			Font font13 = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, rbFontSize);
			watiPayResultLabel.setHorizontalAlignment(SwingConstants.CENTER);
			watiPayResultLabel.setFont(font13);
			watiPayResultLabel.setForeground(Color.decode("#440800"));

			Font font16 = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, rbFontSize);
			watiPayTimeLabel = new JLabel(String.valueOf(sec));
			watiPayTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
			watiPayTimeLabel.setFont(font16);

			int rbWidth = (int) Math.round(panelSize.getWidth() * 70d / 300d);
			cancelButton = new JButton("取消");
			cancelButton.setFont(font13);
			cancelButton.addActionListener(this);
			cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			cancelButton.setToolTipText("点击取消付款码支付");
			cancelButton.setEnabled(false);

			int h1 = (int) Math.round(panelSize.getHeight() * 35d / 200d);
			int h2 = (int) Math.round(panelSize.getHeight() * 30d / 200d);

			int margx = (int) Math.round(panelSize.getWidth() * 10d / 300d);
			int margY = (panelSize.height - 2 * h1 - h2) / 3;

			int x = margx;
			int y = margY;
			int w = panelSize.width - 2 * margx;

			body.add(watiPayResultLabel, new XYConstraints(x, y, w, h1));
			y += h1;
			body.add(watiPayTimeLabel, new XYConstraints(x, y, w, h1));
			y += (h1 + margY);
			w = rbWidth;
			x = (panelSize.width - rbWidth) / 2;
			body.add(cancelButton, new XYConstraints(x, y, rbWidth, h2));
			addWindowListener(this);

		}

		@Override
		protected void onDispose() {
			try {
				// Cancelling with interrupt also stops any tick that is currently running. The
				// marker removal in finally runs even if cancel throws.
				if (sc != null && !sc.isCancelled()) {
					sc.cancel(true);
				}
			} finally {
				passSession.removeAttribute("SCANCODE_PLAYING");
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == cancelButton) {
				try {
					confiremPanel.scanTexts.setText("");
					confiremPanel.unlockOp();
					dispose();
					ServiceUtil.getServiceContext().getCarparkEventListenerManager()
							.syncThrowEvent(new InformationEvent(passSession, "支付已被取消,正在尝试撤销订单...", 4));
				} finally {
					cancelPay();
				}
			}
		}

		@Override
		public void windowOpened(WindowEvent e) {
			// The ticker starts before the order exists. Until orderNo is set, each poll returns
			// early, and the countdown uses maxTimeout as a plain count of 40 seconds, which stays
			// negative against the epoch time.
			sc = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(this, 1, 1,
					TimeUnit.SECONDS);
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					String ordNo = applicationService.scanChargeRequestIsocard(scanCode);
					if (ordNo == null || ordNo.isEmpty()) {
						return;
					}
					orderNo = ordNo;
					int maxQueryTime = maxTimeout;
					try {
						// A missing or non-numeric config value keeps the default of 40 seconds.
						maxQueryTime = Integer.parseInt(ServiceUtil.getServiceContext().getCarparkGuiConfig()
								.getProperty("carpark_server.charge.maxquerytime"));
					} catch (Throwable e) {
						// keep the default timeout
					}
					nextexequeryMill = System.currentTimeMillis();
					// maxTimeout is switched from a relative count of seconds to an absolute epoch
					// second, for example 1700000000 + 40 = 1700000040. The ticker later subtracts
					// the current epoch second from it to get the remaining time.
					maxTimeout = (int) (nextexequeryMill / 1000) + maxQueryTime;
					sec = (int) (maxTimeout - (System.currentTimeMillis() / 1000));
					WaitPayingDialog.this.setTitle("执行等待" + sec);
					cancelButton.setEnabled(true);
					// The session marker is set only once an order number exists. onDispose always
					// removes it again.
					passSession.setAttribute("SCANCODE_PLAYING", ordNo);
				}
			});
		}

		@Override
		public void windowClosing(WindowEvent e) {
		}

		@Override
		public void windowClosed(WindowEvent e) {
		}

		@Override
		public void windowIconified(WindowEvent e) {
		}

		@Override
		public void windowDeiconified(WindowEvent e) {
		}

		@Override
		public void windowActivated(WindowEvent e) {
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
		}

		final void cancelPay() {
			// Revoking needs a state that still allows cancelling plus both a token and an order
			// number. Otherwise nothing is sent.
			if (("NEEDQUERY".equals(state) || "USERPAYPWD".equals(state)) && token != null && token.length() > 0
					&& orderNo != null && orderNo.length() > 0) {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						applicationService.cancelScanChargeRequestIsocard(token, orderNo);
						// state and orderNo are cleared so that a later timeout or cancel does not
						// revoke the same order twice.
						state = null;
						orderNo = null;
						confiremPanel.unlockOp();
					}
				});
			}
		}

		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// A tick queued after dispose does nothing.
					if (!WaitPayingDialog.this.isVisible()) {
						return;
					}
					// The querying flag lets only one result query run at a time. nextexequeryMill
					// spaces queries apart: a query plus a 4-second sleep, then an 8-second wait,
					// gives roughly one query every 12 seconds or more.
					if (System.currentTimeMillis() >= nextexequeryMill && !querying) {
						querying = true;
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

							@Override
							public void run() {
								try {
									if (orderNo == null || orderNo.length() == 0) {
										return;
									}
									RegisteUser cudfromData = (RegisteUser) passSession
											.getAttribute(PassSession.SESSION_USER);
									String isocardNo = cudfromData.getIsoCardNo();
									String masterMacCode = cudfromData.getMasterMacCode();
									String masterMacNo = cudfromData.getMasterMacNo();
									String userCode = cudfromData.getUserCode();
									String ccode = applicationService.scanChargeQueryChargeFinishIsocard(
											isocardNo, masterMacCode, masterMacNo, userCode, orderNo);
									// Codes "1", "4" and "5" end the wait as finished. Any other
									// code keeps polling until 10 or fewer seconds remain.
									if ("1".equals(ccode) || "4".equals(ccode) || "5".equals(ccode)) {
										dispose();
										confiremPanel.unlockOp();
										confiremPanel.scanTexts.setText("");
										// Marks the panel to reload its info the next time it is
										// selected.
										confiremPanel.doSelectRsetInfo = true;
										ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
											@Override
											public void run() {
												ApplicationService applicationService = ServiceUtil.getServiceContext()
												        .getService(ApplicationService.class);
												// The order number is read when this task runs, not
												// when it is submitted.
												applicationService.releasePaidParkingLock(orderNo);
											}
										});
									} else if (sec <= 10) {
										cancelPay();
										confiremPanel.unlockOp();
										dispose();
										JOptionPane.showMessageDialog(WaitPayingDialog.this, "支付尝试结束！", "提示",
												JOptionPane.INFORMATION_MESSAGE);
									}
								} finally {
									// The sleep in finally delays clearing the busy flag, so the
									// next query cannot start within 4 seconds of the last one.
									try {
										TimeUnit.SECONDS.sleep(4l);
									} catch (InterruptedException e) {
									}
									querying = false;
									nextexequeryMill = System.currentTimeMillis() + 8000l;// 8秒后尝试
								}
							}
						});
					}
					String timeinfo = String.valueOf((int) (maxTimeout - (System.currentTimeMillis() / 1000)));
					watiPayTimeLabel.setText(timeinfo);
					// sec is parsed back from the label text, so the title, the label and the
					// timeout checks all show the same value.
					sec = Integer.parseInt(timeinfo);
					WaitPayingDialog.this.setTitle("请等待 " + timeinfo);
					// This is a hard stop at 1 second, as a backstop to the 10-second check inside
					// the query.
					if (sec <= 1) {
						cancelPay();
						confiremPanel.unlockOp();
						dispose();
						JOptionPane.showMessageDialog(WaitPayingDialog.this, "支付结果查询结束", "提示",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
		}
	}

	private PassSession passSession;
	private MainPassConfirmDialog confirmDialog;
	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	/**
	 * Set to false while this class changes the combo box selection itself, so that change is not
	 * treated as a user choice.
	 */
	private volatile boolean canactionCartype = true;
	JTextField scanTexts;
	private volatile boolean doSelectRsetInfo = false;

	/**
	 * Applies a car type chosen by name, for example from an external source. It only acts when
	 * this panel is selected, the combo box is enabled, and no selection change from this class is
	 * in progress.
	 */
	public void doSelectCarType(String carTypeName) {
		if (carTypeName == null || carTypeName.length() == 0) {
			return;
		}
		if (!confirmDialog.isSelectedPanel(this)) {
			return;
		}
		JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect = this.carTypeSelect;
		if (carTypeSelect == null) {
			return;
		}
		if (!carTypeSelect.isEnabled()) {
			return;
		}
		if (!canactionCartype) {
			return;
		}
		@SuppressWarnings("unchecked")
		ComboBoxEntry<?> selectedCarTypeT = (ComboBoxEntry<CarparkCarType>) carTypeSelect
				.getSelectedItem();
		// The requested type is already selected, so there is no recharge. The charge is only
		// replayed when a positive cash amount exists.
		if (selectedCarTypeT != null
				&& carTypeName.equals(((CarparkCarType) selectedCarTypeT.getKey()).getCar_type_name())) {
			Cost cost = (Cost) passSession.getAttribute("pass_cost");
			if (cost != null && cost.getCash() != null && cost.getCash().doubleValue() > 0d) {
				playCharge();
			}
			return;
		}
		int size = carTypeSelect.getItemCount();
		if (size == 0) {
			return;
		}
		CarparkCarType carType0 = null;
		int selectIndex = -1;
		for (int i = 0; i < size; i++) {
			ComboBoxEntry<CarparkCarType> t = carTypeSelect.getItemAt(i);
			if (carTypeName.equals(t.getKey().getCar_type_name())) {
				selectIndex = i;
				carType0 = t.getKey();
				break;
			}
		}
		// A name not found in the list is ignored.
		if (carType0 == null || selectIndex == -1) {
			return;
		}
		// the combo box's own listener is suppressed while the selection is set here
		try {
			canactionCartype = false;
			carTypeSelect.setSelectedIndex(selectIndex);
		} finally {
			canactionCartype = true;
		}
		CarparkCarType t = passSession.getCarType();
		// Recalculates the charge only when the car type number actually changes. The charge is
		// replayed after the recharge when the cash amount is above zero.
		if (t == null || !carType0.getCar_type_no().equals(t.getCar_type_no())) {
			final CarparkCarType carType = carType0;
			passSession.setCarType(carType);
			recharge0(new Runnable() {
				@Override
				public void run() {
					Cost cost = (Cost) passSession.getAttribute("pass_cost");
					if (cost != null && cost.getCash() != null && cost.getCash().doubleValue() > 0d) {
						playCharge();
					}
				}
			}, "carTypeNo", carType.getCar_type_no());
		}
	}

	@Override
	public void refreshPanel() {
		// A panel that is not showing defers its reset until it is selected.
		if (confirmDialog.isSelectedPanel(this)) {
			reSetInfo();
		} else {
			doSelectRsetInfo = true;
		}
	}
}
