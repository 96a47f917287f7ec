package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class PassExitConfirmPanel extends JPanel
		implements MainPassConfirmPanel, ActionListener, MouseListener {

	private PassSession passSession;

	private MainConfirmEvent mainConfirmEvent;

	private MainPassConfirmDialog confirmDialog;

	private PlateInputPanel plateTextPanel;

	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;

	private JComboBox<ComboBoxEntry<CarparkDiscountProject>> dicountPojSelect;

	private JLabel infoLabel2;
	

	JTextField scanTexts = null;

	private JButton cancelButton;
	private JButton certCaptureButton;
	private JButton okButton;

	private AtomicBoolean doOkFinish = new AtomicBoolean(false);

	private WaitPayingDialog waitPayingDialog;

	private AtomicBoolean refreshingPaysuccess = new AtomicBoolean(false);

	public void reDisplayRechargeWhenPaySuccess(final boolean needOkPass) {
		// Only one refresh may be queued at a time; a second call made while the first is still
		// pending or running is dropped, and the flag is cleared in the innermost finally so a
		// thrown step cannot leave it stuck.
		if (refreshingPaysuccess.compareAndSet(false, true))
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						setCostInfo();
						setPassportInfo();
						
					} catch (Throwable ex) {
						GuiLog.getLog().warn("", ex);
					} finally {
						// The controls are re-enabled even when setCostInfo or setPassportInfo
						// throws, so the operator is never left with a locked panel after a
						// payment result.
						try {
							if (waitPayingDialog != null && waitPayingDialog.isVisible()) {
								// The state is set before dispose so that code reacting to the
								// dialog closing can tell a successful payment from a cancelled
								// wait.
								waitPayingDialog.state = "SUCCESS";
								waitPayingDialog.dispose();
								unlockOp();
							}
							if (!okButton.isEnabled())
								okButton.setEnabled(true);
							plateTextPanel.enable0();
							if (carTypeSelect != null && !carTypeSelect.isEnabled())
								carTypeSelect.setEnabled(true);
							if (dicountPojSelect != null && !dicountPojSelect.isEnabled())
								dicountPojSelect.setEnabled(true);
						} finally {
							// needOkPass finishes the pass automatically after a successful
							// payment; it runs after the controls are re-enabled because doOK1
							// returns early while the OK button is disabled.
							try {
								if (needOkPass)
									doOK1();
							} finally {
								refreshingPaysuccess.set(false);
							}
						}
					}
				}
			});
	}

	private void closeDialog() {
		confirmDialog.finishEvent(mainConfirmEvent);
	}

	private void lockAllOp() {
		if (plateTextPanel != null)
			plateTextPanel.disable0();
		okButton.setEnabled(false);
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
		
		if(certCaptureButton!= null){
			certCaptureButton.setEnabled(false);
		}
		
		if (carTypeSelect != null)
			carTypeSelect.setEnabled(false);
		if (dicountPojSelect != null)
			dicountPojSelect.setEnabled(false);
		
		if (scanTexts != null)
			scanTexts.setEditable(false);
	}

	final void unlockOp() {
		if (plateTextPanel != null)
			plateTextPanel.enable0();
		okButton.setEnabled(true);
		if (cancelButton != null) {
			cancelButton.setEnabled(true);
		}
		
		if(certCaptureButton!= null){
			certCaptureButton.setEnabled(true);
		}
		
		if (carTypeSelect != null)
			carTypeSelect.setEnabled(true);
		if (dicountPojSelect != null)
			dicountPojSelect.setEnabled(true);
		
		if (scanTexts != null)
			scanTexts.setEditable(true);
	}

	public void doOK() {
		String plate = plateTextPanel.getPlate();
		
		// An untouched default plate counts as no plate at all, so it fails the length check below
		// when no card was read.
		if (plate != null && plate.equals(getDefaultInputPlate()))
			plate = null;

		// Without a card read the plate is required and must match the session plate; with a card
		// read it is optional and only checked for length when something was typed.
		if (!isReadCard()) {
			if (plate == null || plate.length() < getMinPlateCharLength() || plate.length() > getMaxPlateCharLength()) {
				infoLabel2.setForeground(Color.decode("#FFD8E2"));
				infoLabel2.setText("请输入正确的车牌");
				return;
			}
			if(!okButton.isEnabled())
				return;
			
			String passPlate = passSession.getPassPlate();
			// A corrected plate does not confirm the pass; it refreshes the result for the new
			// plate and the operator must confirm again.
			if (!plate.equals(passPlate)) {
				setPlateResult();
				return;
			}
		} else {
			if (plate != null && plate.length() > 0) {
				if ((plate.length() < getMinPlateCharLength() || plate.length() > getMaxPlateCharLength())) {
					infoLabel2.setForeground(Color.decode("#FFD8E2"));
					infoLabel2.setText("补录的车牌号错误");
					return;
				}
			}
		}

		if (scanTexts != null) {

			String scancode = scanTexts.getText();
			if (scancode != null) {
				scancode = scancode.trim();
				if (scancode.length() > 0) {
					Cost cost = (Cost) passSession.getAttribute("pass_cost");
					// A scanned code only starts a payment when cash is still due; with nothing
					// due, the scan text is ignored and the pass is confirmed as normal.
					if (cost != null && cost.getCash().doubleValue() > 0.0) {
						ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
						String msg = null;
						if (applicationService.isAlipayScanCode(scancode)) {
							if (!applicationService.isEnableAliPayCode()) {
								// The scan field is cleared on every rejected code so the next
								// scan starts from an empty field.
								scanTexts.setText("");
								if (applicationService.isEnableWeixinPayCode()) {
									ServiceUtil
											.getServiceContext()
											.getCarparkEventListenerManager()
											.syncThrowEvent(
													new InformationEvent(passSession, "支付失败!  支付宝付款码支付功能未开通，可使用微信付款码支付", 4));
									
									
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession,
						                    "请使用微信付款码，支付宝付款码支付功能未开通", 
						                    "支付失败", 8);
								} else {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager()
											.syncThrowEvent(new InformationEvent(passSession, "支付失败!  支付宝付款码支付功能未开通，如果需要开通请联系服务商", 4));
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession, "支付宝付款码支付功能未开通", "支付失败", 8);
								}
								return;
							}
							msg = "支付宝付款码支付";
						} else if (applicationService.isWeixinPayScanCode(scancode)) {
							if (!applicationService.isEnableWeixinPayCode()) {
								scanTexts.setText("");
								if (applicationService.isEnableAliPayCode()) {
									ServiceUtil.getServiceContext()
											.getCarparkEventListenerManager()
											.syncThrowEvent(
													new InformationEvent(passSession, "支付失败!  微信付款码支付功能未开通，可使用支付宝付款码支付", 4));
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession, "请使用支付宝付款码，微信付款码功能未开通", "支付失败", 8);
								} else {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager()
											.syncThrowEvent(new InformationEvent(passSession, "支付失败!  微信付款码支付功能未开通，如果需要开通请联系服务商", 4));
									DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									sp.displayScanPayMsg(passSession, "微信付款码支付功能未开通", "支付失败", 8);
								}
								return;
							}
							msg = "微信付款码支付";
						} else if (scancode.length() > 15 && scancode.length() < 27) {
							msg = "付款码支付";
						} else {
							scanTexts.setText("");
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
									.syncThrowEvent(
											new InformationEvent(passSession, "支付失败! 无法识别的付款码: " + scancode + ", 只支持微信或支付宝的付款码，请重新扫码或输入", 4));
							DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							sp.displayScanPayMsg(passSession, "未能识别的付款码", "支付失败", 8);
							return;
						}

						// Cloud connectivity is checked only after the code type is known, so the
						// failure message can name the payment kind.
						if (!ServiceUtil.getServiceContext().isConnectedCloud()) {
							scanTexts.setText("");
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
									.syncThrowEvent(new InformationEvent(passSession, msg + "失败! 无法连接云端服务器，请检查网络", 4));
							DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							sp.displayScanPayMsg(passSession, "支付失败，未能连接云端服务器，请稍后重试", "支付失败", 8);
							return;
						}
						DisplayVoiceService sp = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
						sp.displayScanPayMsg(passSession, msg + "中...", msg + "中", 8);
						// All inputs are locked while the payment is pending;
						// reDisplayRechargeWhenPaySuccess unlocks them and can finish the pass,
						// and this method returns without confirming.
						lockAllOp();
						waitPayingDialog = createWaitPayingDialog(msg, scancode);
						waitPayingDialog.setVisible(true);
						return;
					}
				}
			}
		}
		// doOkFinish is set once and never reset, so confirm work and closing the dialog run at
		// most once per panel even if doOK and doOK1 both reach here.
		if (doOkFinish.compareAndSet(false, true)) {
			try {
				doOK0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * Confirm path used after a successful payment; it skips the payment step and uses fixed plate
	 * lengths of 6 to 9, or 7 or 8 when a card was read.
	 */
	public void doOK1() {

		String plate = plateTextPanel.getPlate();
		if (!isReadCard()) {
			if (plate == null || plate.length() < 6 || plate.length() > 9) {
				infoLabel2.setForeground(Color.decode("#FFD8E2"));
				infoLabel2.setText("请输入正确的车牌");
				return;
			}

			if(!okButton.isEnabled())
				return;

			String passPlate = passSession.getPassPlate();
			if (!plate.equals(passPlate)) {
				setPlateResult();
				return;
			}
		} else {
			if (plate != null && plate.length() > 0) {
				// With a card read, three or fewer characters are treated as no plate rather than
				// an error.
				if (plate.length() <= 3)
					plate = null;
				if (plate != null && plate.length() != 7 && plate.length() != 8) {
					infoLabel2.setForeground(Color.decode("#FFD8E2"));
					infoLabel2.setText("补录的车牌号错误");
					return;
				}
			}
		}

		if (doOkFinish.compareAndSet(false, true)) {
			try {
				doOK0();
			} finally {
				closeDialog();
			}
		}
	}

	/**
	 * The plate typed during a card read is stored only when its length is valid; otherwise any
	 * earlier stored value is removed, so a stale plate is never used.
	 */
	private void doOK0() {
		if (isReadCard()) {
			String plate = plateTextPanel.getPlate();
			if (isValidPlateLength(plate)) {
				passSession.setAttribute("GUI_INPUT_PLATE", plate);
			} else {
				passSession.removeAttribute("GUI_INPUT_PLATE");
			}
		}
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The lock plus the saved-data check keep the behind filters from running
					// again once pass data has been saved for this session.
					synchronized (passSession.getExeFilterLock()) {
						if (passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS") == null) {
							passSession.setAttribute("GUI_OK", Boolean.TRUE);
							ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(passSession, passSession.getConfirmPassFilter());
						}
					}
				} catch (Throwable ex) {
					// Any failure in the filters turns the pass into a manual cancel, the same as
					// doCancel0, so the session never stays half confirmed.
					if (passSession != null) {
						passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
						passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
						passSession.setSessionState(PassSession.SessionState.CANCELED);
					}
					GuiLog.getLog().warn("放行异常", ex);
					
					if (passSession != null) {
						String msg;
						if (passSession.getReadPassportNumberEvent() != null) {
							msg = Constants.getMediumTypeDes(passSession.getReadPassportNumberEvent().getPassportMediumType())
									+ "：" + passSession.getReadPassportNumberEvent().getPassportNumber();
						} else {
							msg = "";
						}
						String message = passSession.getPassChannel().getChannel().getChannel_name() + "放行异常！内部错误！" + msg;
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(passSession, message, 4));

					}
				}
			}
		});
	}

	public void doCancel() {
		// The cancel ban applies only to passes started by a device read; manually triggered
		// passes can always be cancelled.
		if (passSession != null && passSession.getReadPassportNumberEvent() != null && !passSession.getReadPassportNumberEvent().isManualTrigger()) {
			String adr = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY");
			if (adr != null && Constants.NO_STR.equals(adr)) {
				MacOptionDialog.showAlertDialog(this, "禁止放行取消", "抱歉，管理员禁止了您取消放行操作权限", null, "知道了", null);
				return;
			}
		}
		
		// The cancel record is saved first, but the session is cancelled and the dialog closed
		// even if saving throws.
		try {
			if (passSession.getOpenDialogCacnelRecord() != null) {
				passSession.doSaveCancelPassRecrodIfExist(true, true);
			}
		} finally {
			try {
				doCancel0();
			} finally {
				closeDialog();
			}
		}
	}

	private void doCancel0() {
		if (passSession != null) {
			passSession.setAttribute("GUI_MAN_CANCEL", Boolean.TRUE);
			passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
			passSession.setSessionState(PassSession.SessionState.CANCELED);
		}
	}

	@Override
	public void onScanCodeFound(String scanCode) {
		// Scans are ignored while the field is read-only, that is, while a payment is pending.
		if (scanTexts != null && scanTexts.isEditable()) {
			scanTexts.setText(scanCode);
		}
	}

	private WaitPayingDialog createWaitPayingDialog(String title, String scanCode) {
		WaitPayingDialog dialog = new WaitPayingDialog(confirmDialog, "等待" + title, false, this, scanCode);
		SwingUtil.setTransparent(dialog, 0.95F);
		// size scaled against a 768 pixel high reference screen
		int width = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 400.0 / 768.0);
		int hegiht = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 180.0 / 768.0);
		Dimension dialogSieze = new Dimension(width, hegiht);
		dialog.init(dialogSieze, this);
		Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
		dialog.setIconImage(logo);
		dialog.setTitleInfo("等待" + title);
		return dialog;
	}

}
