/*
 * Turns a numeric code scanned at an exit channel into a payment-code charge for the vehicle
 * session that channel is currently handling. handleScanCodeFoundEvent resolves the channel and
 * its exit areas. It then drops scans from entry channels, from inner-area exits, from sessions
 * with nothing to pay and from sessions already paying another way. Only after that does it hand
 * over to doScanPayCode, which classifies the code through ApplicationService, checks the matching
 * payment switch and the cloud connection, and starts a PayCodePayTask. Rejections are reported
 * through DisplayVoiceService and, inside doScanPayCode, also through a synchronously thrown
 * InformationEvent; all shared state lives in PassSession attributes.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PayCodePayTask;
import com.brasavo.carpark.ValidateUtil;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ScanCodeFoundEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.util.concurrent.TimeUnit;

/**
 *  处理岗亭出场通道扫到的付款码, 对当前会话的费用发起付款码支付
 * 
 * <pre>
 *  同一会话的付款码支付在65秒内不会重复发起
 * </pre>
 */
public class ChannelPayCodeEventListener implements CarparkEventListener 
{

	@Override
	public int[] getIntestEventId() 
	{
		// Only event id 6652 is subscribed, and handleEvent still checks the type, so any other
		// event class arriving under that id is ignored.
		return new int[] { 6652 };
	}

	@Override
	public void handleEvent(CarparkEvent<?> carparkevent) throws Exception 
	{
		if (carparkevent instanceof ScanCodeFoundEvent)
		{
			handleScanCodeFoundEvent((ScanCodeFoundEvent) carparkevent);
		}
	}

	private void handleScanCodeFoundEvent(ScanCodeFoundEvent scanCodeFoundEvent) 
	{
		String payCode = scanCodeFoundEvent.getScanCode();
		
		if (payCode == null || payCode.length() == 0)
		{
			return;
		}
		
		// A non-numeric scan, such as QR content, is dropped with no log and no display, unlike
		// the channel checks below.
		if (!ValidateUtil.isNumeric(payCode))
		{
			return;
		}
		
		String channelNo = scanCodeFoundEvent.getChannelNo();
		
		if (channelNo == null || channelNo.length() == 0)
		{
			ServiceLog.getLog().warn("无法找到合适的通道, 这将丢弃二维码或条码: " + channelNo);
			return;
		}
		
		PassChannel passChannel = 
				ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		
		if (passChannel == null)
		{
			ServiceLog.getLog().warn("无效通道号：" + channelNo + ", 这将丢弃二维码或条码: " + payCode);
			return;
		}
		
		// Channel areas come from the cached DB configuration, keyed by channel number.
		ChannelArea channelArea = 
				(ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().
				get(passChannel.getChannelNo());
		/**
		 * 入场不支持付款码
		 */
		if (channelArea.getExitAreas() == null 
				|| channelArea.getExitAreas().isEmpty())
		{
			// An empty exit-area list marks the channel as entry-only. The driver still gets
			// feedback: a pass confirmation if a session is being handled, otherwise the no-car
			// prompt.
			ServiceLog.getLog().warn(
					passChannel.getChannel().getChannel_name() + ": "
							+ "入场不支持付款码, 这将丢弃付款码: " + payCode);

			DisplayVoiceService serialPortService = (DisplayVoiceService) ServiceUtil
					.getServiceContext().getService(DisplayVoiceService.class);
			
			PassSession session = passChannel.getCurrentHandleSession();

			if (session != null)
			{
				serialPortService.playConfirmPass(session);
			} else
			{
				serialPortService.notDetectedCar(passChannel);
			}
			return;
		}
		
		CarparkArea carparkArea =
				(CarparkArea) channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1); // 出场范围的最后一个区域
		
		// Only the last exit area decides. Any level other than 1 is an inner-area exit, per the
		// log text, and is not charged by payment code here; it gets the same feedback as the
		// entry case.
		if (carparkArea.getArea_level().intValue() != 1)
		{
			ServiceLog.getLog().warn(
					passChannel.getChannel().getChannel_name() + ": "
							+ "内场离场不支持付款码, 这将丢弃付款码: " + payCode);

			PassSession session = passChannel.getCurrentHandleSession();
			DisplayVoiceService serialPortService = (DisplayVoiceService) ServiceUtil
					.getServiceContext().getService(DisplayVoiceService.class);
			
			if (session != null)
			{
				serialPortService.playConfirmPass(session);
			} else
			{
				serialPortService.notDetectedCar(passChannel);
			}

			return;
		}
		
		
		DisplayVoiceService serialPortService =
				(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
		
		PassSession session = passChannel.getCurrentHandleSession();
		if (session == null)
		{
			serialPortService.notDetectedCar(passChannel);
			return;
		}
		
		Cost cost = (Cost) session.getAttribute("pass_cost");
		// A missing cost or a cash amount of zero or less means there is nothing to collect, so
		// the scan only confirms the pass.
		if (cost == null || cost.getCash().doubleValue() <= 0)
		{
			serialPortService.playConfirmPass(session);
			return;
		}
		/**
		 * 已经是无感支付的话不允许付款码支付
		 */
		if (session.getAttribute("PASS_NOSENSE_PLAYING") != null)
		{
			// A session that already carries the senseless-payment attribute must not be charged
			// twice, so the scan is refused with an on-screen message.
			serialPortService.displaySenselessPaying(session.getPassChannel(), session.getPassPlate(), "正在无感支付...请暂时不要使用付款码支付!");
			return;
		}
		
		/**
		 * 岗亭已经在扫码支付, 不允许重复支付
		 */
		if (session.getAttribute("SCANCODE_PLAYING") != null)
		{
			serialPortService.displaySenselessPaying(session.getPassChannel(), session.getPassPlate(), "岗亭正在使用扫码抢支付，请不要重复支付!");
			return;
		}
		
		long currentTime = ServiceUtil.getServiceContext().currentTimeMillis();
		
		// This attribute holds the start time in milliseconds of an earlier payment-code attempt.
		// With a start of 100000 and a current time of 150000, the gap of 50000 is under 65000, so
		// the scan is refused. At a current time of 170000 the gap of 70000 lets a new attempt
		// through.
		Long startTimeObj = (Long) session.getAttribute("PASS_SCANCODE_PLAYING");
		
		if (startTimeObj != null)
		{
			if (currentTime - startTimeObj < TimeUnit.SECONDS.toMillis(65))
			{
				serialPortService.displayScanPayMsg(session, "付款码正在支付中，请稍后...", "付款码正在支付中，请稍后...", 8);
				return;
			}
		}
		
		doScanPayCode(session, payCode);
	}
	
	/**
	 * 校验付款码类型及云端连接后发起付款码支付任务
	 * @param scanCode 付款码
	 */
	private void doScanPayCode(PassSession passSession, String scanCode)
	{
		// The positive-cash guard is repeated here, and `!(x > 0)` also rejects a NaN amount.
		Cost cost = (Cost) passSession.getAttribute("pass_cost");
		
		if (cost == null || !(cost.getCash().doubleValue() > 0))
		{
			return;
		}
		
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
		.getService(ApplicationService.class);
		
		String payName = null;
		
		
		// The code is tested against the first provider, then the second. Anything matching
		// neither falls to the generic length rule below.
		if (applicationService.isAlipayScanCode(scanCode))
		{
			// When this provider's switch is off, the message points to the other provider if that
			// one is enabled, otherwise to the service provider. In both cases no task is started.
			if (!applicationService.isEnableAliPayCode())
			{
				if (applicationService.isEnableWeixinPayCode())
				{
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(passSession,
									"支付失败!  支付宝付款码支付功能未开通，可使用微信付款码支付", 4)
							);
					
					DisplayVoiceService sp =
							(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					
					sp.displayScanPayMsg(passSession, "请使用微信付款码，支付宝付款码支付功能未开通", "支付失败", 8);
					
				}else {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(passSession,
									"支付失败!  支付宝付款码支付功能未开通，如果需要开通请联系服务商", 4)
							);
					
					DisplayVoiceService sp =
							(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					
					sp.displayScanPayMsg(passSession, "支付宝付款码支付功能未开通", "支付失败", 8);
				}
				
				return;
			}else {
				payName = "支付宝付款码支付";
			}
		}else if (applicationService.isWeixinPayScanCode(scanCode))
		{
			if (!applicationService.isEnableWeixinPayCode())
			{
				if (applicationService.isEnableAliPayCode())
				{
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(passSession,
									"支付失败!  微信付款码支付功能未开通，可使用支付宝付款码支付", 4)
							);
					
					DisplayVoiceService sp =
							(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					
					sp.displayScanPayMsg(passSession, "请使用支付宝付款码，微信付款码功能未开通", "支付失败", 8);
				}else {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(passSession,
									"支付失败!  微信付款码支付功能未开通，如果需要开通请联系服务商", 4)
							);
					
					DisplayVoiceService sp =
							(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					
					sp.displayScanPayMsg(passSession, "微信付款码支付功能未开通", "支付失败", 8);
				}
				
				return;
				
			}else {
				payName = "微信付款码支付";
			}
		}else {
			// An unrecognized code is accepted only with 16 to 26 digits. An 18-digit code goes
			// ahead as generic "付款码支付", while a 15- or 27-digit code is rejected.
			if (scanCode.length() <= 15 || scanCode.length() >= 27)
			{
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
						new InformationEvent(passSession,
								"支付失败! 无法识别的付款码: " + scanCode + ", 只支持微信或支付宝的付款码，请重新扫码或输入", 4)
						);
				
				DisplayVoiceService sp =
						(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				
				sp.displayScanPayMsg(passSession, "未能识别的付款码", "支付失败", 8);
				return;
			}
			
			payName = "付款码支付";
		}
		
		// The cloud check comes after classification so that the failure message can name the
		// payment type held in payName.
		if (!ServiceUtil.getServiceContext().isConnectedCloud())
		{
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
					new InformationEvent(passSession,
							payName + "失败! 无法连接云端服务器，请检查网络", 4)
					);
			
			DisplayVoiceService sp =
					(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			
			sp.displayScanPayMsg(passSession, "支付失败，未能连接云端服务器，请稍后重试", "支付失败", 8);
			
			return;
		}
		
		DisplayVoiceService sp =
				(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
		
		// The in-progress message is shown before the task is created, so the driver sees feedback
		// even though the charge runs inside PayCodePayTask.
		sp.displayScanPayMsg(passSession, payName + "中...", payName + "中", 8);
		
		// The task receives the session and the raw scanned code unchanged.
		PayCodePayTask task = new PayCodePayTask(passSession, scanCode);
		
		task.start(true);
	}
	
}
