/*
 * Handles scan-code events by choosing, among the listed channels, the session whose
 * PLAY_HANDLE_SESSION_MILLS timestamp is newest, and dropping scans older than the last one
 * accepted for that channel. It then checks that the session still owes cash and has no payment
 * flag set. doScanPayCode first offers the code to a matching CarparkPayment. Only when none
 * matches and the code is 15 to 32 digits does it start a PayCodePayTask. The map of channel
 * number to timestamp is shared across calls.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PayCodePayTask;
import com.brasavo.carpark.ValidateUtil;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ScanCodeFoundEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.payment.CarparkPayment;
import com.brasavo.carpark.payment.PaymentConfig;
import com.brasavo.carpark.service.CarparkPaymentService;
import com.brasavo.framework.KeyValueEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelPayCodeEventListener implements CarparkEventListener{
	//避免旧的二维码覆盖新的二维码
	private Map<String,Long> latestHandlePayCodeMap = new ConcurrentHashMap<>();
	
	@Override
	public int[] getIntestEventId() {
		// Registers interest in a single event id; handleEvent still filters by type.
		return new int[] {6652};
	}

	@Override
	public void handleEvent(CarparkEvent<?> e) throws Exception {
		if(e instanceof ScanCodeFoundEvent) {
			handleScanCodeFoundEvent((ScanCodeFoundEvent)e);
		}
	}
	private void handleScanCodeFoundEvent(ScanCodeFoundEvent e) {
		String payCode = e.getScanCode();
		if(payCode==null||payCode.length()==0) {
			return;
		}
		List<String> channelNos = e.getChannelNos();
		if(channelNos==null||channelNos.isEmpty()) {
			return;
		}
		PassSession session = null;
		// Picks the newest session, for example channel A at 100 and channel B at 200 gives B; on
		// equal timestamps the later-created session wins.
		for(String channelNo:channelNos) {
			if(channelNo==null||channelNo.length()==0) {
				continue;
			}
			PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
			if(passChannel==null) {
				continue;
			}
			PassSession session1 = passChannel.getCurrentHandleSession();
			if(session1==null||session1.getAttribute("PLAY_HANDLE_SESSION_MILLS")==null) {
				continue;
			}
			if(session==null) {
				session=session1;
			}else {
				Long sessionMills = (Long) session.getAttribute("PLAY_HANDLE_SESSION_MILLS");
				
				Long session1Mills = (Long) session1.getAttribute("PLAY_HANDLE_SESSION_MILLS");
				if(sessionMills==null) {
					sessionMills=0l;
				}
				if(session1Mills==null) {
					sessionMills=0l;
				}
				if(session1Mills>sessionMills) {
					session = session1;
				}else if(session1Mills.longValue()== sessionMills.longValue()) {
					if(session1.getCreatedTimeMills()>session.getCreatedTimeMills()) {
						session = session1;
					}
				}
			}
		}
		if(session==null) {
			return;
		}
		Long latestMills = (Long) session.getAttribute("PLAY_HANDLE_SESSION_MILLS");
		if(latestMills==null) {
			return;
		}
		PassChannel passChannel = session.getPassChannel();
		String channelNo = passChannel.getChannelNo();
		Long lastMapMills = latestHandlePayCodeMap.get(channelNo);
		if(lastMapMills==null) {
			lastMapMills=0l;
		}
		// Equal timestamps pass, so a repeated scan for the same session goes on to the flag
		// checks below.
		if(latestMills<lastMapMills) {
			return;
		}
		
		// The mark is recorded before the channel and cost checks, so a scan rejected below still
		// raises it.
		latestHandlePayCodeMap.put(channelNo, latestMills);
		
		if(channelNo==null||channelNo.length()==0) {
			ServiceLog.getLog().warn("Unable to find a suitable channel, this will discard the QR code or barcode: "+channelNo);
			return;
		}
		passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null) {
			ServiceLog.getLog().warn("Invalid channel number: " + channelNo+", This will discard the QR code or barcode: "+payCode);
			return;
		}
		Cost cost = (Cost) session.getAttribute("pass_cost");
		// No positive cash amount means nothing is due, so the scan is ignored.
		if(cost==null||cost.getCash().doubleValue()<=0) {
			return;
		}
		
		// Any of these three session attributes means a payment is already running, so this scan
		// must not start another.
		if(session.getAttribute("PASS_NOSENSE_PLAYING")!=null) {
			return;
		}
		if(session.getAttribute("SCANCODE_PLAYING")!=null) {
			return;
		}
		Long scanPaying = (Long) session.getAttribute("PASS_SCANCODE_PLAYING");
		if(scanPaying!=null) {
			return;
		}
		doScanPayCode(session,payCode);
	}
	private void doScanPayCode(PassSession passSession,String scanCode) {
		CarparkPaymentService carparkPaymentService = (CarparkPaymentService) ServiceUtil.getServiceContext().getService(CarparkPaymentService.class);
		KeyValueEntry<CarparkPayment, PaymentConfig> kv = carparkPaymentService.findCPCScanPayCodePayment(scanCode);
		// An empty branch means no matching payment was found, so control falls through to the
		// numeric barcode path.
		if(kv==null||kv.getKey()==null||kv.getValue()==null) {
			//not found
		}else {
			kv.getKey().handleScanCodeFoundEvent(passSession, scanCode, kv.getValue());
			return;
		}
		if(!ValidateUtil.isNumeric(scanCode)) {
			return;
		}
		//判断是否是支付条形码
		if(scanCode.length()>=15&&scanCode.length()<=32) {
			Cost cost = (Cost) passSession.getAttribute("pass_cost");
			
			// The cost is read again from the session, and a task starts only if cash is still
			// owed.
			if(cost!=null&&cost.getCash().doubleValue()>0) {
				//尝试付款码支付
				PayCodePayTask ppt = new PayCodePayTask(passSession, scanCode);
				ppt.start(true);
			}
		}
	}

}
