/*
 * Drives one payment-code payment for a pass session, from the first request through polling,
 * timeout and cancellation. start registers the task in session attributes and as a state
 * listener, schedules it every second, then runs doStart inline or on the work pool. doStart sends
 * the pay request and records state; the pending codes NEEDQUERY and USERPAYPWD keep token and
 * orderNo for doRun. doRun counts ticks and polls the pay state. Once sec passes maxTimeout it
 * disposes the task and lets cancelPay revoke a still-pending order. dispose stops the schedule
 * and undoes start's registrations, and success and failure also end through it.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.framework.JobTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PayCodePayTask extends JobTask implements PassSession.SessionStateChangeListener
{
	private PassSession passSession;
	private String scanCode;
	private ScheduledFuture<?> sc; 
	/**
	 * Ticks counted by doRun and compared with maxTimeout, so it is roughly elapsed seconds.
	 */
	private volatile int sec=0;
	/**
	 * Tick limit: 40 by default, raised to 60 for password entry, and cut to the current sec by
	 * sessionStateChanged to force a timeout on the next tick.
	 */
	private int maxTimeout=40;
	private ApplicationService applicationService;
	/**
	 * Set while a state query is in progress so a later tick does not start a second one.
	 */
	private volatile boolean querying=false;
	/**
	 * Earliest time for the next state query; it stays 0 until doStart gets a pending result, and
	 * while 0 no polling happens.
	 */
	private long nextexequeryMill;
	private String token,orderNo;
	/**
	 * Last RETURN_CODE from the pay or query call; only the two pending codes enable polling and
	 * cancelling.
	 */
	private volatile String state;
	private volatile boolean disposed=false;
	private volatile boolean started=false;
	
	public PayCodePayTask(PassSession passSession,String scanCode)
	{
		this.passSession=passSession;
		this.scanCode=scanCode;
		applicationService=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
	}
	
	public String getScanCode() {
		return scanCode;
	}

	public boolean isDisposed()
	{
		return disposed;
	}

	public void start(boolean currentThreadRun)
	{
		// Repeated start calls do nothing, so the same task never schedules itself twice.
		if(started)
			return;
		started=true;
		passSession.setAttribute("PASS_SCANCODE_PLAYING", ServiceUtil.getServiceContext().currentTimeMillis());
		passSession.setAttribute("PASS_SCANCODE_TASK", this);
		passSession.addSessionStateChangeListener(this);
		// Scheduled before the pay request, so ticks and the timeout count even while doStart
		// waits; early ticks see a null state and only update the display.
		sc=ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleAtFixedRate(this, 1, 1, TimeUnit.SECONDS);
		if(currentThreadRun)
		{
			doStart();
		}
		else
		{
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
						@Override
						public void run() {
							doStart();
						}}
					);
		}
	}

	public void dispose()
	{
		if(disposed)
			return;
		// Set first so that later calls, e.g. a failure, a success and a timeout racing each
		// other, return at once.
		disposed=true;
		if(sc!=null)
		{
			// Cancelling stops further ticks; true also interrupts a tick in progress.
			sc.cancel(true);
			sc=null;
		}
		passSession.removeSessionStateChangeListener(this);
		passSession.removeAttribute("PASS_SCANCODE_TASK");
		passSession.removeAttribute("PASS_SCANCODE_PLAYING");
	}
	
	public void onPaySeuccess(CarparkPassSelfPay sefPay)
	{
		state="SUCCESS";
		dispose();
	}
	
	@SuppressWarnings("unchecked")
	private void doStart()
	{
		Map<String,Object> resultMap;
		try{
			// Any exception becomes an ERROR result, so it takes the failure branch and disposes
			// the task.
			resultMap=applicationService.doScanCodePay(scanCode, passSession,false);
		}catch(Exception ex)
		{
			ServiceLog.getLog().warn(ex.getMessage(),ex);
			resultMap=new HashMap<String, Object>();
			resultMap.put("RETURN_CODE", "ERROR");
			resultMap.put("RETURN_VALUE", "内部错误");
		}
		String RETURN_CODE=(String) resultMap.get("RETURN_CODE");
		String RETURN_VALUE=(String) resultMap.get("RETURN_VALUE");
		String returnorderNo=(String) resultMap.get("orderNo");
		state=RETURN_CODE;
		if("SUCCESS".equals(RETURN_CODE))
		{
			ServiceLog.getLog().info(passSession.getPassChannel().getChannel().getChannel_name()+": 付款码:"+scanCode+"支付成功，车牌："+passSession.getPassPlate()+"等待服务器通知..");
		}
		else if("NEEDQUERY".equals(RETURN_CODE))
		{
			// The first status query waits 7.5 s after the pay result; doRun runs it on the first
			// tick at or after that time.
			nextexequeryMill=ServiceUtil.getServiceContext().currentTimeMillis()+7500;
			token=RETURN_VALUE;
			orderNo=returnorderNo;
			DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			sp.displayScanPayMsg(passSession, "支付处理中,请稍后", "支付处理中,请稍后", 8);
		}
		else if("USERPAYPWD".equals(RETURN_CODE))
		{
			nextexequeryMill=ServiceUtil.getServiceContext().currentTimeMillis()+7500;
			token=RETURN_VALUE;
			orderNo=returnorderNo;
			// Password entry gets 60 ticks instead of 40.
			maxTimeout=60;
			DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			sp.displayScanPayMsg(passSession, "请在手机中输入支付密码", "请输入支付密码", 8);
		}
		else 
		{
			try{
			String errMsg=RETURN_VALUE;
			if(errMsg==null || errMsg.length()==0)
				errMsg="支付失败";
			ServiceLog.getLog().warn("付款码支付失败!原因: "+errMsg);
			// Adds the failure wording only when the message lacks it, so it is not shown twice.
			if(errMsg.indexOf("支付失败")==-1)
				errMsg="支付失败! "+errMsg;
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, errMsg,4));
			DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			sp.displayScanPayMsg(passSession, "支付失败", "支付失败", 8);
			}finally{
				// In finally so the task is disposed even if raising the event or the display call
				// throws.
				dispose();
			}
		}
	}
	
	private void cancelPay()
	{
		// Only a pending order with both token and orderNo can be revoked; after SUCCESS or a
		// failure nothing is sent.
		if(("NEEDQUERY".equals(state) ||"USERPAYPWD".equals(state))
				&& token!=null && token.length()>0 && orderNo!=null && orderNo.length()>0)
		{
			// Runs on the work pool rather than the tick thread, whose schedule dispose has just
			// cancelled with interruption.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
				@Override
				public void run() {
					Map<String,Object> resultMap=applicationService.doCancelScanPay(token,orderNo);
					String RETURN_CODE=(String) resultMap.get("RETURN_CODE");
					String RETURN_VALUE=(String) resultMap.get("RETURN_VALUE");
					if("SUCCESS".equals(RETURN_CODE))
					{
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "订单"+orderNo+"已被成功撤销", 2));
					}
					else
					{
						if(RETURN_VALUE==null || RETURN_VALUE.length()==0)
							RETURN_VALUE="订单撤销失败!";
						ServiceLog.getLog().warn("撤销订单:"+orderNo+"失败！原因："+RETURN_VALUE);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "撤销订单:"+orderNo+"失败！原因："+RETURN_VALUE, 4));
					}
				}
			});
		}
	}

	@Override
	protected void doRun() throws Exception
	{
		sec++;
		// With maxTimeout 40 the timeout fires on the 41st tick.
		if(sec>maxTimeout)
		{
			try{
				// Disposed before the event so no further tick runs; cancelPay sits in finally so
				// the revoke is tried even if the event throws.
				dispose();
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, "支付超时,正在尝试撤销订单...", 4));
			}finally{
				cancelPay();
			}
			return;
		}
		DisplayVoiceService sp=(DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
		sp.displayScanPayMsg(passSession, "支付中"+sec, null, 8);
		if(("NEEDQUERY".equals(state) ||"USERPAYPWD".equals(state))
				&& token!=null && token.length()>0 && orderNo!=null && orderNo.length()>0)
		{
		if(nextexequeryMill>0 && !querying)
		{
			long now=ServiceUtil.getServiceContext().currentTimeMillis();
			if(now>=nextexequeryMill)
			{
				querying=true;
				try{
					// A SUCCESS result turns polling off, since state is no longer pending, and
					// the task waits for onPaySeuccess; a pending code keeps polling.
					Map<String,Object> resultMap=applicationService.doQueryScanPayState(token,orderNo);
					String RETURN_CODE=(String) resultMap.get("RETURN_CODE");
					String RETURN_VALUE=(String) resultMap.get("RETURN_VALUE");
					state=RETURN_CODE;
					if("SUCCESS".equals(RETURN_CODE))
					{
						ServiceLog.getLog().info(passSession.getPassChannel().getChannel().getChannel_name()+": 付款码:"+scanCode+"支付成功，车牌："+passSession.getPassPlate()+"等待服务器通知..");
					}
					else if("NEEDQUERY".equals(RETURN_CODE) || "USERPAYPWD".equals(RETURN_CODE))
					{
						ServiceLog.getLog().info("正在等待订单"+orderNo+"支付结果:  "+RETURN_VALUE);
					}
					else 
					{
						try{
						String errMsg=RETURN_VALUE;
						if(errMsg==null || errMsg.length()==0)
							errMsg="支付失败";
						ServiceLog.getLog().warn("付款码支付失败!原因: "+errMsg);
						if(errMsg.indexOf("支付失败")==-1)
							errMsg="支付失败! "+errMsg;
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, errMsg,4));
						sp.displayScanPayMsg(passSession, "支付失败", "支付失败", 8);
						}finally{
							dispose();
						}
					}
				}finally{
					// Whatever the result, the next query comes at least 5 s after this one ends,
					// e.g. a query ending at 8.2 s allows the next at 13.2 s.
					nextexequeryMill=ServiceUtil.getServiceContext().currentTimeMillis()+5000;
					querying=false;
				}
			}
		}
		}	
	}
	
	@Override
	public void sessionStateChanged(PassSession session,PassSession.SessionState oldState,PassSession.SessionState newState)
	{
		// Leaving the waiting states sets maxTimeout to sec, e.g. sec 12 gives a limit of 12, so
		// the next tick at 13 times out and cancels a pending order.
		if(newState!=PassSession.SessionState.WAIT_PAY && newState!=PassSession.SessionState.WAIT_CAR_LEAVE && !disposed)
			maxTimeout=sec;
	}

}
