/*
 * Decides how a session's car passes: automatically, forbidden, waiting to pay online, or held for
 * an operator to confirm in a dialog. doFilter reads a strategy value for the channel and passport
 * type ("1" pass, "2" confirm, "3" forbid). When no value is set, it falls back to defaults drawn
 * from the channel mode, the exit areas and the passport type. It then weighs pending confirm
 * exceptions and the Cost stored under "pass_cost". It returns true only on the automatic-pass
 * path; every other path returns false, usually after setting the session state, playing voice and
 * raising an event.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.concurrent.TimeUnit;

/**
 * 判断车辆通行方式过滤器
 */
public class PassJudgeFilter implements PassFilter {
	/**
	 * The confirm filter is registered before any early return, so the session has it whichever
	 * branch follows.
	 */
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		//设置人工确认时使用的过滤器
		session.setConfirmPassFilter(getThrowConfirmEventFilter());

		if (session.isTempSession()) {
			return false;
		}
		//正在手动操作中
		if (session.getAttribute("GUI_CONFIRM") != null) {
			return false;
		}

		//临时车识别是通过手动方式触发
		if (session.getReadPassportNumberEvent() != null 
				&& session.getReadPassportNumberEvent().isManualTrigger()
				&& "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
			//弹出手动处理界面
			throwConfirmEvent(session);
			return false;
		}

		boolean needConfirm = false;//是否需要人工确认
		CarparkChannel channel = session.getPassChannel().getChannel();

		//远程授权通行不判断人工确认策略
		if (!session.getReadPassportNumberEvent().isManualTrigger()) {
			//无人值守，包括外部主机通道
			boolean unManned = channel.getChannel_mode().intValue() == 1 || session.getPassChannel().isOtherHostChannel();

			// The strategy key ends in _1 on unmanned channels, including other-host channels, and
			// in _0 on attended ones.
			CarparkPassportType passportType = session.getPassportType();
			String keyName;
			if (unManned) {
				keyName = "CHANNEL_PASSTYPE_PASS_1";
			} else {
				keyName = "CHANNEL_PASSTYPE_PASS_0";
			}

			//获取通行方式(据此确定后续业务流程)
			String value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(
					channel.getChannel_no(), passportType.getPassport_type_no(), keyName);
			// A missing or empty strategy uses defaults. Unmanned channels always get "1".
			// Attended channels also get "1" unless the last exit area has level 1 or lower and
			// the passport type has pass_type 0 with use_muti_car not 1, which gives "2". Example:
			// attended channel, last exit area level 1, pass_type 0, use_muti_car 0, so "2" and
			// confirmation is needed.
			if (value == null || value.length() == 0) {

				if (unManned) {
					//无人值守模式下，自动通行
					value = "1";
				} else {
					//值守模式下，判断授权区域
					ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
					// Relies on an earlier step having stored the "channelArea" attribute, since
					// the cast result is used without a null check.
					if (channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()) {
						value = "1";
					} else {
						//取最后一个出场区域判断
						CarparkArea outArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
						if (outArea.getArea_level() > 1) {
							value = "1";
						} else {
							if (passportType.getPass_type() == 0) {
								if (passportType.getUse_muti_car() == 1) {
									value = "1";
								} else {
									value = "2";
								}
							} else {
								value = "1";
							}
						}
					}
				}
			}
			//禁止通行
			if ("3".equals(value)) {
				//刷卡禁止通行
				if (!session.getForbidPassExceptions().contains(1)) {
					session.getForbidPassExceptions().add(1);
				}
				session.setSessionState(PassSession.SessionState.CANCELED);

				//播放语音
				DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
						(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
				// A voice failure is only logged, so the front-end message below is still sent.
				try {
					displayVoiceService.forbidPass(session);
				}catch(Exception ex) {
					ServiceLog.getLog().warn("Play exception", ex);
				}

				//前台提示
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
						new InformationEvent(this, channel.getChannel_name() + "：" + session.getPassPlate() 
								+ ", " + session.getPassportType().getPassport_type_name() +
								", " + session.getCarType().getCar_type_name() + ", " + L.get("processError9"), 4));
				return false;
			}

			//人工确认
			if (!unManned && "2".equals(value)) {
				// Strategy "2" asks for confirmation only on attended channels. On unmanned ones
				// it falls through to the cost checks below, as any value other than "3" does.
				needConfirm = true;
			}

			//尚未要求人工确认
			if (!needConfirm) {

				//值守
				if (!unManned) {
					//存在需要人工确认的异常
					if (session.getConfirmPassExceptions() != null && !session.getConfirmPassExceptions().isEmpty()) {
						needConfirm = true;
					} else {//计费
						// On an attended channel any amount owed in pass_cost needs the operator,
						// for example cash 5.00. A null cost or a cash of 0 lets the car go on.
						Cost cost = (Cost) session.getAttribute("pass_cost");
						//有应收金额
						if ((cost != null && cost.getCash() != null && cost.getCash().doubleValue() > 0)) {
							needConfirm = true;
						}
					}
				} else {//无人值守，计费
					//计费
					Cost cost = (Cost) session.getAttribute("pass_cost");
					// On unmanned channels an amount owed never reaches an operator. If online
					// self-pay is enabled and the cloud is connected, the session waits up to 15
					// minutes (900000 ms) for payment; otherwise it is cancelled with a voice
					// prompt. Every one of these cases returns false.
					if (cost != null && cost.getCash() != null && cost.getCash().doubleValue() > 0) {
						//云平台启用在线支付
						if (ServiceUtil.getServiceContext().getDBConfigCache().isSupportSelfOnlinePay()) {
							if (ServiceUtil.getServiceContext().isConnectedCloud()) {
								//显示二维码等待支付
								session.setSessionState(PassSession.SessionState.WAIT_PAY);
								//超时时间为15分钟
								session.resetSessionTimeoutMills((int) TimeUnit.MINUTES.toMillis(15));

								//播放语音
								DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
										(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
								try {
									displayVoiceService.playSefPayMoney(session);
								}catch(Exception ex) {
									ServiceLog.getLog().warn("Play exception", ex);
								}

								//前台通知消息
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
										new InformationEvent(this, channel.getChannel_name() + "：" + session.getPassPlate() 
												+ ", " + L.get("payTip1") + ":" + ServiceUtil.getMoneyStr(cost.getCash()), 1));
							} else {//未连接云平台，不允许缴费
								session.setSessionState(PassSession.SessionState.CANCELED);

								//播放语音
								DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
										(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
								try {
									displayVoiceService.playOherChanelPassPayDisCloud(session);
								}catch(Exception ex) {
									ServiceLog.getLog().warn("Play exception", ex);
								}
							}
						} else {//不允许缴费
							session.setSessionState(PassSession.SessionState.CANCELED);

							//播放语音
							DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
									(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
							try {
								displayVoiceService.playOherChanelPassPay(session);
							}catch(Exception ex) {
								ServiceLog.getLog().warn("Play exception", ex);
							}
						}
						return false;
					} else {
						//存在需要人工确认的异常
						if (session.getConfirmPassExceptions() != null && !session.getConfirmPassExceptions().isEmpty()) {
							// With nothing owed, pending confirm exceptions still lead to the
							// confirmation dialog, even on an unmanned channel.
							needConfirm = true;
						}
					}
				}
			}

			//已通过无感支付付清费用时，按策略决定是否仍需人工确认
			if (needConfirm && PassSession.SessionState.PROCESSING == session.getSessionState()) {
				Cost cost = (Cost) session.getAttribute("pass_cost");
				// Confirmation can only be dropped here when cash is exactly 0 but something was
				// already paid, and only while the state is still PROCESSING.
				if (cost != null && cost.getCash() != null && cost.getCash().doubleValue() == 0
						&& cost.getAlready_paid().doubleValue() > 0 
						&& cost.getAlreadyPaidList() != null && !cost.getAlreadyPaidList().isEmpty()) {
					boolean noSensPay = false;
					// One positive payment with pay_scene 5, the scene this code treats as
					// no-sense payment, is enough; null entries and null fields are skipped.
					for (CarparkPassSelfPay p : cost.getAlreadyPaidList()) {
						if (p != null && p.getPay_scene() != null
								&& p.getPay_scene().intValue() == 5 
								&& p.getPaid_amount() != null
								&& p.getPaid_amount().doubleValue() > 0) {
							noSensPay = true;
							break;
						}
					}

					//存在无感缴费，策略值为"1"时仍需人工确认，否则不需要
					if (noSensPay) {
						String strategyValue = 
								ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("FREESECT_PAYMENT_CONFIRM");
						// If the strategy is missing or anything other than "1", confirmation is
						// dropped and the method returns true.
						if (strategyValue == null || !strategyValue.equals("1")) {
							needConfirm = false;
						}
					}
				}
			}

			//是否要求人工确认
			if (needConfirm) {
				//弹出人工确认
				throwConfirmEvent(session);

				// The voice prompt depends on the same cost: an amount owed is announced,
				// otherwise the confirm-pass prompt plays.
				Cost cost = (Cost) session.getAttribute("pass_cost");
				if (cost != null && cost.getCash() != null && cost.getCash().doubleValue() > 0) {
					//播放语音-显示应收
					DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
							(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
					try {
						displayVoiceService.playMoney(session);
					}catch(Exception ex) {
						ServiceLog.getLog().warn("play exception", ex);
					}
				} else {
					//播放语音-确认通行
					DisplayVoiceService displayVoiceService = (DisplayVoiceService) 
							(ServiceUtil.getServiceContext().getService(DisplayVoiceService.class));
					try {
						displayVoiceService.playConfirmPass(session);
					}catch(Exception ex) {
						ServiceLog.getLog().warn("play exception", ex);
					}
				}
				return false;
			}
			return true;
		} else {
			//手动触发，弹出确认界面
			throwConfirmEvent(session);
			// Every other manual trigger, such as remote authorisation, goes straight to the
			// operator dialog without reading any strategy.
			return false;
		}
	}

	/**
	 * 弹出事件确认
	 */
	protected void throwConfirmEvent(PassSession session) {
		// Registering the filter again keeps it set when this protected method is called from
		// outside doFilter, for example by a subclass.
		session.setConfirmPassFilter(getThrowConfirmEventFilter());
		// The state is set to OPEN_DIALOG and the timeout stretched to 15 minutes before the
		// ConfirmPassEvent is thrown, so listeners receive the session already in dialog state.
		session.setSessionState(PassSession.SessionState.OPEN_DIALOG);

		//超时时间为15分钟
		session.resetSessionTimeoutMills((int) TimeUnit.MINUTES.toMillis(15));
		
		//前台人工确认
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
				new ConfirmPassEvent(session.getPassChannel(), session));
	}

	/**
	 * 返回触发人工确认时的过滤器
	 */
	protected PassFilter getThrowConfirmEventFilter() {
		// A subclass can override this to register a different confirm filter, which both doFilter
		// and throwConfirmEvent use.
		return this;
	}
}
