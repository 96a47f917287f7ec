/*
 * Polls a payment gateway for the status of pending car-park app payment orders until each one is
 * paid, fails or expires. submit checks an order, copies it into a Task, and either queues it at
 * once or parks it in the service context's timeout pool, whose onTimeout callback queues it
 * later. Each run of a Task posts one signed status query and reads the reply. The reply either
 * finishes the order (success handling, or closing it as state 4) or sends the Task back through
 * delayCheck for another round. Retries stop only when delayCheck finds the order's time window
 * used up and closes it, so every Task ends in one of these states.
 */
package com.evrovex.carparking.fragment.mpay;

import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.SingleThreadRunQueue;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkAppPayOrder;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.http.HttpStringContentResponse;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.payment.CarparkPayment;
import com.brasavo.carpark.payment.PaymentConfig;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.CarparkPaymentService;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own timeout callback: tasks parked in the timeout pool are registered with this
 * executor as both callback and value, and onTimeout relies on that pairing.
 */
public class MPayOrderStatusExecutor implements TimeoutObjectPool.TimeoutCallback {
	
	/**
	 * Receives tasks that carry no channel number, i.e. orders submitted without a pass session;
	 * all of them share this one queue.
	 */
	private final SingleThreadRunQueue slowQueue = new SingleThreadRunQueue();
	/**
	 * Holds four queues for tasks tied to a channel. submitTask picks the queue from the channel
	 * number's hash, so repeated checks for one channel always land on the same queue.
	 */
	private final SingleThreadRunQueue[] quickQueue;
	
	private MPayPayment mPayPayment;

	public MPayOrderStatusExecutor() {
		this.quickQueue = new SingleThreadRunQueue [4];
		for(int i = 0;i < quickQueue.length;i++)
			quickQueue [i] = new SingleThreadRunQueue ();
	}
	
	/**
	 * Holds a snapshot of the order fields that the status query needs, taken at submit time. The
	 * same instance travels through every retry, so edits to the database row after submit are not
	 * seen here.
	 */
	private static class Task implements Runnable{
		
		Long sessionId;
		Long orderId;
		String orderNo;
		String channelNo;
		Date createdTime;
		Date expireTime;
		
		int appType;
		String uuid;
		String mpay_tid;
		String total_amount;
		String transaction_reference_code; //DuitNow Merchant Transaction ID
		/**
		 * Set only when the order was submitted with a pass session. It is read on the service
		 * context's clock, and its presence switches delayCheck to measure expiry from submit time
		 * rather than from the order's expire time.
		 */
		Long createTimeMills;
		
		/**
		 * Back-reference used by run(), because the nested class is static and cannot reach doRun
		 * otherwise.
		 */
		MPayOrderStatusExecutor executor;

		@Override
		public void run() {
			executor.doRun(this);
		}
		
	}
	
	/**
	 * Close the payment order (order_state 4)
	 * 
	 * @param task
	 */
	@SuppressWarnings("deprecation")
	private void closeOrder (Task task) {
		
		// Matches the row on both id and order_no and sets order_state to 4 without reading its
		// current state, so it also overwrites whatever state the row holds at that moment.
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CommonParam updateP = new CommonParam(daoService.getTableName(CarparkAppPayOrder.class));
		updateP.addEQ("id", task.orderId);
		updateP.addEQ("order_no", task.orderNo);
		updateP.addUpdate("order_state", 4);

		daoService.update(updateP);
	}
	
	/**
	 * Re-check the payment status later, or close the order once it has expired
	 * 
	 * @param task
	 * @param delayMills
	 */
	private void delayCheck (Task task, long delayMills) {
		
		boolean needCheck = true;
		
		// Two expiry modes. With a session, the allowed span is expireTime minus createdTime,
		// counted from when the task was submitted. For example, an order created at 10:00:00 that
		// expires at 10:05:00 gives 300000 ms, so checks continue until 300000 ms have passed
		// since submit. Without a session, the order's own expireTime is compared with the system
		// clock.
		if (task.createTimeMills != null) {
			long timeoutMills = task.expireTime.getTime() - task.createdTime.getTime();
			needCheck = ServiceUtil.getServiceContext().currentTimeMillis() - task.createTimeMills < timeoutMills;
		} else {
			needCheck = task.expireTime.getTime() > System.currentTimeMillis();
		}
		
		if (!needCheck) {
			closeOrder(task);
		} else {
			// A zero or negative delay skips the timeout pool and queues the task straight away,
			// the same way submit does.
			if (delayMills <= 0l) 
				this.submitTask(task);
			else {
				ServiceUtil.getServiceContext().getTimeoutObjectPool().
					addObject(task, this, this, delayMills, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	private void doRun (Task task) {
		
		// Missing payment setup, config or a config of the wrong type never fails the order. The
		// task retries every 5 s until delayCheck finds it expired and closes it.
		MPayPayment payPalPayment = getMPayPayment();
		
		if (payPalPayment == null) {
			delayCheck (task, 5000l);
			return;
		}
		
		PaymentConfig paymentConfig = payPalPayment.findPayConfig();
		
		if (paymentConfig == null) {
			delayCheck (task, 5000l);
			return;
		}
		
		if (!(paymentConfig instanceof MPayConfig)) {
			delayCheck (task, 5000l);
			return;
		}
		
		MPayConfig dnPayConfig = (MPayConfig)paymentConfig;
		
		String url;
		String reqJson;
		
		// Type 151 sends a dynamic-QR status query. The live config must still be valid and carry
		// the same mpay_tid and uuid that were copied into the task; after a config change the
		// task keeps retrying until it expires.
		if (task.appType == 151) {
			if (!dnPayConfig.isMPC_DynQRConfigValid()) {
				delayCheck (task, 5000l);
				return;
			}
			
			if (!dnPayConfig.getMpay_tid().equals(task.mpay_tid)) {
				delayCheck (task, 5000l);
				return;
			}
			
			if (!dnPayConfig.getUuid().equals(task.uuid)) {
				delayCheck (task, 5000l);
				return;
			}
			
			// Joins base URL and path with exactly one slash: a base ending in "/" gets "api/…"
			// appended, any other base gets "/api/…".
			if (dnPayConfig.getBaiscUrl().endsWith("/"))
				url = new StringBuilder(dnPayConfig.getBaiscUrl()).append("api/qrcontroller/check-status").toString();
			else
				url = new StringBuilder(dnPayConfig.getBaiscUrl()).append("/api/qrcontroller/check-status").toString();
			
			// LinkedHashMap keeps insertion order, so the JSON fields go out in the order they are
			// put here.
			Map<String, String> m = new LinkedHashMap<String, String>();
			
			m.put("merchant_transaction_id", task.transaction_reference_code); 
			m.put("mpay_tid", task.mpay_tid);
			m.put("transaction_amount", task.total_amount);
			// Both query types sign the same three values, tid, transaction reference and amount,
			// with the project key. The amount string is the order money's toString from submit.
			m.put("secure_hash", MPayPayment.secureHash(dnPayConfig.getProjectKey(),
					task.mpay_tid,
					task.transaction_reference_code,
					task.total_amount));
			
			m.put("uuid", task.uuid);
			reqJson = ServiceUtil.getHtmlEscapingGson().toJson(m);
			
		} else if (task.appType == 152) {
			if (!dnPayConfig.isCPC_payCodeConfigValid()) {
				delayCheck (task, 5000l);
				return;
			}
			
			if (!dnPayConfig.getMpay_tid().equals(task.mpay_tid)) {
				delayCheck (task, 5000l);
				return;
			}
			
			if (!dnPayConfig.getUuid().equals(task.uuid)) {
				delayCheck (task, 5000l);
				return;
			}
			
			if (dnPayConfig.getBaiscUrl().endsWith("/"))
				url = new StringBuilder(dnPayConfig.getBaiscUrl()).append("api/qrcontroller/doQRCheckStatus").toString();
			else
				url = new StringBuilder(dnPayConfig.getBaiscUrl()).append("/api/qrcontroller/doQRCheckStatus").toString();
			
			Map<String, String> m = new LinkedHashMap<String, String>();
			
			m.put("mpay_tid", task.mpay_tid);
			m.put("total_amount", task.total_amount);
			m.put("transaction_reference_code", task.transaction_reference_code);
			// Type 152 sends the payment-code query. It carries the reference under a different
			// field name and adds a fixed SALE transaction type.
			m.put("transaction_type", "SALE");
			m.put("secure_hash", MPayPayment.secureHash(dnPayConfig.getProjectKey(),
					task.mpay_tid,
					task.transaction_reference_code,
					task.total_amount));
			
			m.put("uuid", task.uuid);
			reqJson = ServiceUtil.getHtmlEscapingGson().toJson(m);
				
		} else {
			delayCheck (task, 5000l);
			return;
		}
		
		// Start time for the elapsed milliseconds written in every log line below.
		long mills = ServiceUtil.getServiceContext().currentTimeMillis();
		
		HttpStringContentResponse resp;
		
		try{
			// Waits at most 30 s for the asynchronous POST. Any exception, including a timeout, is
			// caught below and retried in 7 s.
			resp = MPayPaymentService.
				getInstance().getAsyncHttpClient().doPostJson(url, reqJson).get(30, TimeUnit.SECONDS);
		}catch(Throwable e) {
			Throwable cause = e;
			
			// Logs the underlying cause rather than the ExecutionException wrapper when the future
			// fails with one.
			if (cause instanceof ExecutionException) {
				Throwable cause2 = ((ExecutionException)e).getCause();
				if (cause2 != null) cause = cause2;
			}
			
			LogUtil.getLog().error(new StringBuilder ("Exception while querying order payment status. ")
				.append("URL: ").append(url).append(", ")
				.append("JSON: ").append(reqJson).append(", ")
				.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
				.append("cause: ").append(cause).toString());
			
			delayCheck (task, 1000 * 7l);
			
			return;
		}
		
		// A null response is logged as a timeout and retried after 7 s, the same as a thrown
		// failure.
		if (resp == null) {
			
			LogUtil.getLog().error(new StringBuilder ("Failed to query order payment status: timeout. ")
				.append("URL: ").append(url).append(", ")
				.append("JSON: ").append(reqJson).append(", ")
				.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms.").toString());
			
			delayCheck (task, 1000 * 7l);
			
			return;
		}
		
		if (!resp.isSuccessful()) {
			
			LogUtil.getLog().error(new StringBuilder("Failed to query order payment status. ")
				.append("HTTP ERROR: ").append(resp.getResponseCode()).append(". ")
				.append("URL: ").append(url).append(", ")
				.append("JSON: ").append(reqJson).append(", ")
				.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms.").toString());
			
			delayCheck (task, 1000 * 5l);
			return;
		}
		
		// HTTP errors, empty bodies and bodies that are not JSON all retry after 5 s. None of them
		// closes the order.
		if (resp.getContent() == null || resp.getContent().isEmpty()) {
			
			LogUtil.getLog().error(new StringBuilder("Failed to query order payment status. ")
				.append("Empty response body received from MPay. ")
				.append("URL: ").append(url).append(", ")
				.append("JSON: ").append(reqJson).append(", ")
				.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms.").toString());
			
			delayCheck (task, 1000 * 5l);
			return;
		}
		
		Map<?, ?> m;
		
		try{
			// Parsed into an untyped Map, so every field below is type-checked before use.
			m = ServiceUtil.getHtmlEscapingGson().fromJson(resp.getContent(), Map.class);
		}catch(Throwable e) {
			
			LogUtil.getLog().error(new StringBuilder("Failed to query order payment status. ")
				.append("Response is not valid JSON. ")
				.append("URL: ").append(url).append(", ")
				.append("JSON: ").append(reqJson).append(", ")
				.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
				.append("Response: ").append(resp.getContent()).toString());
			
			delayCheck (task, 1000 * 5l);
			return;
		}
		
		
		if(task.appType == 151) {
			
			Object response_code = m.get("response_code");
			
			// A response_code that is not a String is turned into null, so the check below treats
			// it as missing.
			if (response_code instanceof String) {
				
			} else
				response_code = null;
			
			if (response_code == null || ((String)response_code).isEmpty()) {
				LogUtil.getLog().error(new StringBuilder("Failed to query order payment status. ")
					.append("Missing required field 'response_code' in MPay response JSON. ")
					.append("URL: ").append(url).append(", ")
					.append("JSON: ").append(reqJson).append(", ")
					.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
					.append("Response: ").append(resp.getContent()).toString());
					
				delayCheck (task, 1000 * 5l);
				return;
			}
			
			// For type 151, "01" means still pending and is polled again after 3 s. "00" means
			// paid. Any other non-empty code is treated as a final failure.
			if ("01".equals(response_code)) { // (Pending) Not yet paid
				delayCheck (task, 1000 * 3l);
				
			} else if ("00".equals(response_code)) { // Successful payment, perform success processing
				
				LogUtil.getLog().info(new StringBuilder("DuitNow payment successful. ")
					.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
					.append("url: ").append(url).append(", ")
					.append("request: ").append(reqJson).append(", ")
					.append("response: ").append(resp.getContent()).toString());
				
				// An absent merchant_transaction_id is accepted. Only one that is present and
				// differs from the task's reference blocks success handling, and that case retries
				// in 5 s.
				Object merchant_transaction_id = m.get("merchant_transaction_id");
				
				if (merchant_transaction_id != null && !task.transaction_reference_code.equals(merchant_transaction_id)) {
					String errMsg = "Failed to query order payment status. Reason: Merchant transaction ID mismatch in MPay response.";
					
					LogUtil.getLog().warn(errMsg);
					
					delayCheck (task, 1000 * 5l);
					return;
				}
				
				Object transaction_amount = m.get("transaction_amount");
				
				BigDecimal pay = null;
				
				// toString lets a numeric JSON value and a quoted one both reach the BigDecimal
				// parse as text. The parse rounds half-up to 2 places, e.g. "10.005" becomes
				// 10.01. If the parse fails, pay stays null.
				if (transaction_amount != null) {
					transaction_amount = transaction_amount.toString();
					try {
						pay = new BigDecimal (((String)transaction_amount)).setScale(2, BigDecimal.ROUND_HALF_UP);
					} catch(Throwable e) {}
				}
				
				BigDecimal orderAmt = new BigDecimal (task.total_amount);
				
				// A mismatch is only logged; the gateway's amount is still recorded. For example,
				// paid 9.50 against an order of 10.00 records 9.50. Only a negative amount is
				// replaced by Cost.ZERO, and an unparsable amount falls back to the order amount.
				if (pay != null) {
					if (pay.doubleValue() != orderAmt.doubleValue()) {
						StringBuilder tip = new StringBuilder("The successful payment amount does not match the order amount. Payment amount: ")
							.append(pay).append(", order amount: ").append(task.total_amount)
							.append(", Transaction ID: ").append(task.transaction_reference_code);
						
						LogUtil.getLog().warn(tip.toString());
						if (pay.doubleValue() < 0) pay = Cost.ZERO;// Payment amount anomaly
					}		
					
				} else pay = orderAmt; //Abnormal payment amount
				
				Date paydate = null;
				
				Object trxn_create_datetime = m.get("trxn_create_datetime");
				
				if (trxn_create_datetime instanceof String) {
					
					if (!((String)trxn_create_datetime).isEmpty()) {
						
						Date tmp = null;
						// A '.' in the timestamp selects the pattern with milliseconds. If the
						// chosen pattern fails, DateUtil.parse is tried as a general fallback.
						if (((String)trxn_create_datetime).lastIndexOf('.') != -1) {
							try {
								tmp = DateUtil.parseDatetime((String)trxn_create_datetime, "yyyy-MM-dd HH:mm:ss.SSS");
							} catch (Throwable e2) {}
						} else {
							try {
								tmp = DateUtil.parseDatetime((String)trxn_create_datetime, "yyyy-MM-dd HH:mm:ss");
							} catch (Throwable e2) {}
						}
						
						if (tmp == null) {
							try{
								tmp = (Date)DateUtil.parse((String)trxn_create_datetime, Date.class);
								
							} catch(Throwable e2) {}
						}
						
						paydate = tmp;
					}
				}
				
				// A missing or unparsable payment time falls back to the current service time.
				if (paydate == null) 
					paydate = ServiceUtil.getNow();
				
				// Builds the payment note from the fixed label plus each non-empty optional field.
				// For example, merchant_id "M1" and terminal_no "T9" append ", merchant_id: M1,
				// terminal_no: T9".
				String payinfo = "DuitNow";
				
				Object mid =  m.get("merchant_id");
				
				if (mid instanceof String) {
					
					if (!((String)mid).isEmpty()) {
						payinfo += ", merchant_id: " + mid;
					}
				}
				
				Object terminal_no = m.get("terminal_no");
				Object mpay_terminal_no = m.get("mpay_terminal_no");
				Object mastertrxid = m.get("mastertrxid");
				
				if (terminal_no instanceof String && !((String)terminal_no).isEmpty()) payinfo += ", terminal_no: " + terminal_no; 
				if (mpay_terminal_no instanceof String && !((String)mpay_terminal_no).isEmpty()) payinfo += ", mpay_terminal_no: " + mpay_terminal_no;
				if (mastertrxid instanceof String && !((String)mastertrxid).isEmpty()) payinfo += ", mastertrxid: " + mastertrxid;
				
				
				CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				
				// The row must match id, order_no and the third-party reference together. If any
				// of them differs, the order counts as lost and is closed.
				CarparkAppPayOrder payOrder = daoService.selectOne(new SearchParam().addEQ("id", task.orderId).
						addEQ("order_no", task.orderNo).
						addEQ("third_order_no", task.transaction_reference_code), CarparkAppPayOrder.class);
				
				if (payOrder == null) {
					
					LogUtil.getLog().warn(new StringBuilder("Lost payment order!!!! ")
						.append("order id: ").append(task.orderId).append(", ")
						.append("transaction id: ").append(task.transaction_reference_code).toString());
					closeOrder(task);
				} else {
					
					// The returned self-pay record drives the follow-up below; null means there is
					// nothing further to hand to the application service.
					CarparkPassSelfPay selfPay = payPalPayment.handlePaySuccess(payOrder, pay, paydate, resp.getContent(), payinfo);
					
					PassSession passSession = null;
					MPayMPCQrCode qrCode = null;
					
					// The pass session is found again from its channel and session id. The QR
					// entry is marked successful whether or not a self-pay record was produced.
					if (task.sessionId != null && task.channelNo != null && !task.channelNo.isEmpty()) {
						PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(task.channelNo);
						
						if (channel != null) {
							passSession = channel.getPassSession(task.sessionId);
							
							if (passSession != null) {
								qrCode = MPayPaymentService.getInstance().findMPayMPCQrCodeByTransactionId(passSession, task.transaction_reference_code);
								if (qrCode != null) qrCode.setStatus(MPayMPCQrCode.STATUS_SUCCESS);
							}
						}
					}
					
					if(selfPay != null) {
						
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						
						// Synchronous handling on the channel is used only while this session is
						// the channel's current one and is still in a dialog or waiting for
						// payment. In every other case the self-pay record is handled
						// asynchronously.
						if (passSession != null 
								&& qrCode != null 
								&& (passSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG || passSession.getSessionState() == PassSession.SessionState.WAIT_PAY) 
								&& passSession.getPassChannel().getCurrentHandleSession() == passSession) {
							
							appService.syncHandleSelfPay (selfPay, passSession.getPassChannel());
							
						} else appService.asynHandleSelfPay (selfPay);
					}
				}
			} else {
				//DuitNow payment failed
				LogUtil.getLog().error(new StringBuilder("DuitNow payment failed. ")
						.append("Query result: ").append(resp.getContent()).append(", ")
						.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
						.append("url: ").append(url).append(", ")
						.append("request data: ").append(reqJson).toString());
				
				// The order is closed first, then the session's QR entry is marked failed and
				// removed, so a later redisplay does not offer it again.
				this.closeOrder(task);//Payment failed, end the order
				
				if (task.sessionId != null && task.channelNo != null && !task.channelNo.isEmpty()) {
					PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(task.channelNo);
					
					if (channel != null) {
						PassSession passSession = channel.getPassSession(task.sessionId);
						
						if (passSession != null) {
							
							MPayMPCQrCode qrCode = MPayPaymentService.getInstance().findMPayMPCQrCodeByTransactionId(passSession, task.transaction_reference_code);
							if (qrCode != null) {
								qrCode.setStatus(MPayMPCQrCode.STATUS_FAILED);
								
								MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(passSession, qrCode);
							}
							
							if (passSession.getAttribute("SCANCODE_PLAYING") != null
									|| passSession.getAttribute("PASS_NOSENSE_PLAYING") != null 
									|| passSession.getAttribute("PASS_SCANCODE_PLAYING") != null
									|| passSession.getAttribute("PASS_SCANCODE_TASK") != null
									) return; //Skip the refresh while voice playback or a scan task is active
							
							if (passSession.getSessionState() == PassSession.SessionState.OPEN_DIALOG || passSession.getSessionState() == PassSession.SessionState.WAIT_PAY) { //After payment failed, update payment QR code if the status is waiting for payment
								
								if (passSession.getPassChannel().getCurrentHandleSession() == passSession){ //Instantly display on client
									// The second and third arguments are passed as false and true;
									// their meaning is defined in displayMpayMPCQrCode.
									MPayPaymentService.getInstance().displayMpayMPCQrCode(passSession, false, true);
								}
							}
						}
					}
				}
			}
		} else if (task.appType == 152) {
			
			// Type 152 reads transaction_response_code: "99" means pending and is polled every 5
			// s, "00" means paid, and any other non-empty code closes the order.
			Object transaction_response_code = m.get("transaction_response_code");
			
			if (transaction_response_code instanceof String) {
				
			} else
				transaction_response_code = null;
			
			if (transaction_response_code == null || ((String)transaction_response_code).isEmpty()) {
				LogUtil.getLog().error(new StringBuilder("Failed to query order payment status. ")
					.append("Missing required field 'transaction_response_code' in MPay response JSON. ")
					.append("URL: ").append(url).append(", ")
					.append("JSON: ").append(reqJson).append(", ")
					.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
					.append("Response: ").append(resp.getContent()).toString());
					
				delayCheck (task, 1000 * 5l);
				return;
			}
			
			if ("99".equals(transaction_response_code)) { // (Pending) Not yet paid
				delayCheck (task, 5000l);
			} else if ("00".equals(transaction_response_code)) { // Successful payment, perform success processing
				
				LogUtil.getLog().info(new StringBuilder("Payment code payment successful. ")
					.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
					.append("url: ").append(url).append(", ")
					.append("request: ").append(reqJson).append(", ")
					.append("response: ").append(resp.getContent()).toString());
							
				Object transaction_date = m.get("transaction_date");
				Object transaction_time = m.get("transaction_time");
				Object transaction_amount = m.get("transaction_amount");
				
				Date payDate = null;
				try {
					
					// Date and time come as separate fields joined with a space, e.g. a date and a
					// time become "<date> <time>". Any parse failure is swallowed and the current
					// time is used.
					if (transaction_date instanceof String && transaction_time instanceof String) {
						
						if (!((String)transaction_date).isEmpty() && !((String)transaction_time).isEmpty()) 
							payDate = DateUtil.parseDatetime(new StringBuilder((String)transaction_date).append(" ").append((String)transaction_time).toString());
					}
					
				} catch(Throwable e){}
				
				if (payDate == null)
					payDate = ServiceUtil.getNow();
				
				BigDecimal pay = null;
				
				if (transaction_amount != null) {
					transaction_amount = transaction_amount.toString();
					try {
						pay = new BigDecimal(((String)transaction_amount)).setScale(2, BigDecimal.ROUND_HALF_UP);
					} catch(Throwable e) {}
				}
				
				BigDecimal orderAmt = new BigDecimal (task.total_amount);
				
				if (pay != null) {
					if (pay.doubleValue() != orderAmt.doubleValue()) {
						StringBuilder tip = new StringBuilder("The successful payment amount does not match the order amount. Payment amount: ")
							.append(pay).append(", order amount: ").append(task.total_amount)
							.append(", Transaction ID: ").append(task.transaction_reference_code);
						
						LogUtil.getLog().warn(tip.toString());
						if (pay.doubleValue() < 0) pay = Cost.ZERO;//Payment amount anomaly
					}		
					
				} else pay = orderAmt;//Abnormal payment amount
				
				String payinfo = "QR-Sale";
				
				Object qr_user_id =  m.get("qr_user_id");
				
				if (qr_user_id instanceof String) {
					
					if(!((String)qr_user_id).isEmpty()) 
						payinfo += ", qr_user_id: " + qr_user_id;
				}
				
				Object mpay_transaction_id = m.get("mpay_transaction_id");
				Object qr_transaction_id = m.get("qr_transaction_id");
				Object qr_transaction_type = m.get("qr_transaction_type");
				
				if (mpay_transaction_id instanceof String && !((String)mpay_transaction_id).isEmpty()) payinfo += ", mpay_transaction_id: " + mpay_transaction_id; 
				if (qr_transaction_id instanceof String && !((String)qr_transaction_id).isEmpty()) payinfo += ", qr_transaction_id: " + qr_transaction_id;
				if (qr_transaction_type instanceof String && !((String)qr_transaction_type).isEmpty()) payinfo += ", qr_transaction_type: " + qr_transaction_type;
				
				
				CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				
				CarparkAppPayOrder payOrder = daoService.selectOne(new SearchParam().addEQ("id", task.orderId).
						addEQ("order_no", task.orderNo).
						addEQ("third_order_no", task.transaction_reference_code), CarparkAppPayOrder.class);
				
				if(payOrder == null){
					
					LogUtil.getLog().warn(new StringBuilder("Lost payment order!!!! ")
						.append("order id: ").append(task.orderId).append(", ")
						.append("transaction id: ").append(task.transaction_reference_code).toString());

					this.closeOrder(task);
				} else {
					
					CarparkPassSelfPay selfPay = payPalPayment.handlePaySuccess(payOrder, pay, payDate, resp.getContent(), payinfo);
					
					// Type 152 tasks never touch the pass session, so a produced self-pay record
					// is always handled asynchronously.
					if(selfPay != null) {
						
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						appService.asynHandleSelfPay(selfPay);
					}
				}
			} else {
				//DuitNow payment code payment failed
				LogUtil.getLog().error(new StringBuilder("Payment code payment failed. ")
						.append("Query result: ").append(resp.getContent()).append(", ")
						.append("elapsed: ").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append(" ms. ")
						.append("url: ").append(url).append(", ")
						.append("request data: ").append(reqJson).toString());
				
				// Any code other than pending or paid ends the order without any session or QR
				// update.
				this.closeOrder(task);//Payment failed, end the order
			}
		} else {
			
			// Reached for any appType outside 151 and 152, which keeps retrying until expiry
			// closes the order.
			delayCheck (task, 5000l);
			return;
		}
	}
	
	/**
	 * Resolves the payment handler registered under key 151 and caches it once found. While the
	 * entry is missing or of another type, the field stays null and the lookup is repeated on each
	 * call.
	 */
	public MPayPayment getMPayPayment() {
		
		if (this.mPayPayment == null) {
			CarparkPaymentService carparkPaymentService = ServiceUtil.getServiceContext().getService(CarparkPaymentService.class);
			
			CarparkPayment carparkPayment = carparkPaymentService.getCarparkPaymentMap().get(Integer.valueOf (151));
			
			if(carparkPayment instanceof MPayPayment) {
				this.mPayPayment = (MPayPayment)carparkPayment;
			}
		}
		
		return this.mPayPayment;
	}
	
	/**
	 * Silently ignores any order that fails a check: it needs an id, references, both times,
	 * positive money, channel type 151, state 0 or 1, app type 151 or 152, and non-empty app and
	 * merchant ids. When a session is given, the task also gets a channel, a quick queue and
	 * session-relative expiry.
	 */
	public void submit (CarparkAppPayOrder order, PassSession passSession, long delayMills) {
		
		if (order == null
				|| order.getId() == null
				|| order.getThird_order_no() == null 
				|| order.getThird_order_no().isEmpty() 
				|| order.getExpire_time() == null
				|| order.getCreated_time() == null
				|| order.getOrder_no() == null
				|| order.getOrder_no().isEmpty() 
				|| order.getOrder_money() == null
				|| order.getOrder_money().doubleValue() <= 0.0
				|| order.getPay_channel_type() == null
				|| order.getPay_channel_type().intValue() != 151
				|| order.getOrder_state() == null
				|| (order.getOrder_state().intValue() != 1 
				&& order.getOrder_state().intValue() != 0 )
				|| order.getPay_app_type() == null
				|| (order.getPay_app_type().intValue() != 151
				&& order.getPay_app_type().intValue() != 152)
				|| order.getApp_id() == null
				|| order.getApp_id().isEmpty()
				|| order.getMch_id() == null
				|| order.getMch_id().isEmpty()
				) return;
		
		Task task = new Task ();
		task.orderNo = order.getOrder_no();
		task.orderId = order.getId();
		task.total_amount = order.getOrder_money().toString();
		task.transaction_reference_code = order.getThird_order_no();
		task.createdTime = order.getCreated_time();
		task.expireTime = order.getExpire_time();
		task.executor = this;
		// Pay app type picks the query branch, app id is sent as uuid and merchant id as mpay_tid.
		// doRun later compares the last two against the live config.
		task.appType = order.getPay_app_type();
		task.uuid = order.getApp_id();
		task.mpay_tid = order.getMch_id();
		
		if (passSession != null) {
			task.sessionId = passSession.getSessionId();
			task.channelNo = passSession.getPassChannel().getChannelNo();
			
			task.createTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		}
		
		// The first check can run immediately or after a delay through the timeout pool, which
		// later calls onTimeout with this task.
		if (delayMills <= 0) 
			this.submitTask(task);
		else {
			ServiceUtil.getServiceContext().getTimeoutObjectPool().
				addObject(task, this, this, delayMills, TimeUnit.MILLISECONDS);
		}
	}
	
	private void submitTask (Task task) {
		if (task.channelNo != null && !task.channelNo.isEmpty()) {
			// Maps a channel to one of the four quick queues. For example, a hashCode of -7 gives
			// abs 7, and 7 % 4 selects queue 3.
			int index = Math.abs(task.channelNo.hashCode()) % this.quickQueue.length;
			this.quickQueue[index].submit(task);
		} else {
			this.slowQueue.submit(task);
		}
	}

	/**
	 * Re-queues a Task whose timeout has elapsed, through the same routing as an immediate submit.
	 */
	@Override
	public void onTimeout(Object key, Object value) throws Exception {
		if (!(key instanceof Task) || value != this) return; // 非本类的数据，不处理。
			
		this.submitTask ((Task)key);
	}
}
