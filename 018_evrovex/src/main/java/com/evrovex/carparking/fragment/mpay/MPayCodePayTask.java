/*
 * Runs one payment-code sale through the payment gateway for a pass session and keeps the lane
 * displays and the order row in step with it. doStart posts the scanned code once and leaves the
 * shared state string as "SUCCESS", "ERROR" or "NEEDQUERY". doRun is called repeatedly; each call
 * adds one to sec, refreshes the countdown, and while the state is "NEEDQUERY" sends asynchronous
 * status queries, spaced by nextexequeryMill and never overlapping thanks to the querying flag.
 * The transaction ids captured from pending ("99") replies let cancelPay withdraw the sale when
 * the countdown runs out. A paid result goes through doPaySuccess to MPayPayment.handlePaySuccess;
 * a failure marks the order 4, shows a failure screen, raises an InformationEvent, reports false
 * and disposes the task.
 */
package com.evrovex.carparking.fragment.mpay;

import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.PayCodePayTask;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkAppPayOrder;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.http.HttpStringContentResponse;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFuture.CompleteListener;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

/**
 * Payment-code task for the gateway; the base class owns sec, maxTimeout, state, started, querying
 * and nextexequeryMill, which the methods here read and write.
 */
public class MPayCodePayTask extends PayCodePayTask {
	 
	/**
	 * Order row this task pays; its id and order_no together select the row for every update and
	 * delete.
	 */
	private final CarparkAppPayOrder order;
	private final MPayConfig mpayConfig;
	private final CommonDaoService daoService;
	/**
	 * Records a confirmed payment and builds the self-pay record handed on to ApplicationService.
	 */
	private final MPayPayment payment;
	
	/**
	 * Volatile because the query callback thread writes these ids and cancelPay reads them on the
	 * task thread; cancelPay does nothing until both are set.
	 */
	private volatile String qr_transaction_id;
	private volatile String mpay_transaction_id;
	/**
	 * Status-query body and URL built once in doStart; doRun sends no query while either is null
	 * or empty.
	 */
	private String queryJson;
	private String queryUrl;
	/**
	 * Set after the first pending ("99") query reply is logged, so a long wait writes that reply
	 * to the log only once.
	 */
	private boolean loggedPayingStatus; 
	
	/**
	 * The order's pay code becomes the scanned code sent to the gateway, and maxTimeout starts at
	 * 60 countdown ticks.
	 */
	public MPayCodePayTask(PassSession passSession, CarparkAppPayOrder order, MPayConfig mpayConfig, MPayPayment mpayPayment) {
		super(passSession, order.getPay_code());
		this.order = order;
		this.mpayConfig = mpayConfig;
		this.payment = mpayPayment;
		this.orderNo = order.getOrder_no();
		this.maxTimeout = 60;
		this.daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	}
	    
	/**
	 * After the base dispose, the SCANCODE_PLAYING flag is cleared at once when the sale succeeded
	 * or the session has left OPEN_DIALOG and WAIT_PAY. Otherwise it waits 4000 ms and checks
	 * again: if the session is still waiting and is still the channel's current session, the QR
	 * code is shown again through MPayPaymentService; if not, only the flag is removed.
	 */
	public void dispose() {
		super.dispose();
		if(this.passSession != null) {//移除正在播报的二维码语音，如果抵达了超市时间，并且Session还处于等待支付状态
			if("SUCCESS".equals(this.state) || !(this.passSession.getSessionState() == SessionState.OPEN_DIALOG || this.passSession.getSessionState() == SessionState.WAIT_PAY)) {
				passSession.removeAttribute("SCANCODE_PLAYING");
	        } else {
	        	 // The delay runs the check later on the service context, so the failure screen
	        	 // shown just before dispose stays up before the QR code replaces it.
	        	 ServiceUtil.getServiceContext().delay(new JobTask() {
	     			
	        		protected void doRun() throws Exception {
	        			MPayCodePayTask.this.passSession.removeAttribute("SCANCODE_PLAYING");
	        			if(MPayCodePayTask.this.passSession.getSessionState() == SessionState.OPEN_DIALOG || MPayCodePayTask.this.passSession.getSessionState() == SessionState.WAIT_PAY) {
	        				if(MPayCodePayTask.this.passSession.getPassChannel().getCurrentHandleSession() == MPayCodePayTask.this.passSession) {//不能移除当前的Session交易，并且Session还处于等待支付状态
    	        				MPayPaymentService.getInstance().displayMpayMPCQrCode(MPayCodePayTask.this.passSession, false, true);
    	        			} else {
    	        				MPayCodePayTask.this.passSession.removeAttribute("SCANCODE_PLAYING");
    	        			}
	        			}
	    			}
	    		}, 4000, TimeUnit.MILLISECONDS);
	        }
		}
	}
	 
	/**
	 * Sends the sale request once and blocks for the reply. Any failure to build the request
	 * deletes the order row. Connection-level errors delete the row and fail at once. Every other
	 * uncertain outcome leaves the order at state 1 and defers to doRun's status query. A reply
	 * code decides the final outcome: "00" pays, "99" waits, and any other code fails.
	 */
	protected void doStart() {
		String requestJson;
		String requestUrl;
		try {
			// Resets the countdown so the first display shows the full 60 seconds.
			this.maxTimeout = 60;
			this.displayPaying();
			String url;
			// Joins the base URL and the path with exactly one slash, so a base written with or
			// without a trailing '/' gives the same sale and status URLs.
			if (this.mpayConfig.getBaiscUrl().endsWith("/")) {
				url = this.mpayConfig.getBaiscUrl() + "api/qrcontroller/doQRSale";
				this.queryUrl = mpayConfig.getBaiscUrl() + "api/qrcontroller/doQRCheckStatus";
			} else {
				url = this.mpayConfig.getBaiscUrl() + "/api/qrcontroller/doQRSale";
				this.queryUrl = mpayConfig.getBaiscUrl() + "/api/qrcontroller/doQRCheckStatus";
			}
			// The order's third-party number is the reference code for both the sale and the
			// query. The amount is the BigDecimal's toString, so an order of 5.50 is sent as
			// "5.50" and hashed as that same text.
			String transaction_reference_code = this.order.getThird_order_no();
			String total_amount = this.order.getOrder_money().toString();
			// LinkedHashMap keeps the fields in insertion order, so the JSON body always lists
			// them in this sequence.
			Map<String, String> requestMap = new LinkedHashMap<String, String>();
			requestMap.put("mpay_tid", this.mpayConfig.getMpay_tid());
			requestMap.put("product_desc", "Parking Fee");
			requestMap.put("total_amount", total_amount);
			requestMap.put("qr_content", this.scanCode);
			requestMap.put("transaction_reference_code", transaction_reference_code);
			// The hash covers project key, terminal id, reference code and amount. The query below
			// has the same four inputs, so it reuses this value instead of computing it again.
			requestMap.put("secure_hash", MPayPayment.secureHash(this.mpayConfig.getProjectKey(), this.mpayConfig.getMpay_tid(), transaction_reference_code, total_amount));
			requestMap.put("uuid", this.mpayConfig.getUuid());
			requestJson = ServiceUtil.getHtmlEscapingGson().toJson(requestMap);
			requestUrl = url;
			
			// Built here, before any network call, so doRun can query status even when the sale
			// request itself fails.
			Map<String, String> queryMap = new LinkedHashMap<String, String>();
			queryMap.put("mpay_tid", this.mpayConfig.getMpay_tid());
			queryMap.put("total_amount", total_amount);
			queryMap.put("transaction_reference_code", transaction_reference_code);
			queryMap.put("transaction_type", "SALE");
			queryMap.put("secure_hash", requestMap.get("secure_hash"));
			queryMap.put("uuid", mpayConfig.getUuid());
			this.queryJson = ServiceUtil.getHtmlEscapingGson().toJson(queryMap);
		} catch(Throwable ex) {
			try {
				LogUtil.getLog().error("Internal Error", ex);
				this.order.setOrder_state(4);//当前是失败（系统内部错误）
				SearchParam delP = new SearchParam(this.daoService.getTableName(CarparkAppPayOrder.class));
				delP.addEQ("id", this.order.getId());
				delP.addEQ("order_no", this.order.getOrder_no());
				this.daoService.delete(delP);
				this.displayPayFaild(0);
				this.state = "ERROR";
				this.triggerPayResult(false);
			} finally {
				this.dispose();
			}
			return;
		}
		
		{//发送到MPay，请求二维码支付。
			HttpStringContentResponse response;
			// Start time used only for the elapsed milliseconds written into the log lines below.
			long startMillis = ServiceUtil.getServiceContext().currentTimeMillis();
			try {
				// Blocks this thread for up to 30 seconds; a null result is handled further down
				// as a timeout.
				response = MPayPaymentService.getInstance().getAsyncHttpClient().doPostJson(requestUrl, requestJson).get(30, TimeUnit.SECONDS);
			} catch (Throwable e) {
				Throwable ex = e;
				// Unwraps an ExecutionException so that isConnectException looks at the real
				// cause.
				if(ex instanceof ExecutionException) {
					Throwable cause = ((ExecutionException) ex).getCause();
					if(cause != null) {
						ex = cause;
					}
				}
				// Unknown host, refused connection and TLS handshake failures, anywhere in the
				// cause chain, end the sale here: the row is deleted, the lane shows a failure and
				// an InformationEvent of level 4 names the transaction.
				if(isConnectException(ex)) {//网络检测找不到服务器等网络问题，那就需要立即告诉用户，如果稍后用户提交的话不知道会什么时候，所以这种错误还是立即提示为好。
					try {
						this.order.setOrder_state(4);//当前是失败（网络错误）
						SearchParam delP = new SearchParam(this.daoService.getTableName(CarparkAppPayOrder.class));
						delP.addEQ("id", this.order.getId());
						delP.addEQ("order_no", this.order.getOrder_no());
						this.daoService.delete(delP);
						
						LogUtil.getLog().error("Payment code payment failed. URL: "
								+ requestUrl + ", JSON: " + requestJson + ", elapsed: {"
								+ (ServiceUtil.getServiceContext().currentTimeMillis() - startMillis) + "} ms."
								+ " cause: " + ex);
						this.displayPayFaild(1);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
								new InformationEvent(this.passSession.getPassChannel(), "Payment code payment failed. Transaction ID: " + this.order.getThird_order_no() + ", Reason: Network error." , 4));
						this.state = "ERROR";
						this.triggerPayResult(false);
					} finally {
						this.dispose();
					}
				} else {//大概率上请求到了MPay服务器，只是网络不稳定，导致可能会发送错误。
					this.updateOrderState(1);//只是检测到了支付结果，但用户还没支付
					this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000;//5秒后自动查询结果。
					this.state = "NEEDQUERY";
					
					LogUtil.getLog().error("Payment code payment exception. URL: "
							+ requestUrl + ", JSON: " + requestJson + ", elapsed: {"
							+ (ServiceUtil.getServiceContext().currentTimeMillis() - startMillis) + "} ms."
							+ " cause: " + ex);
				}        			
				return;
			}
			// The null, non-200, empty-body and invalid-JSON branches below all follow the same
			// path: order state 1, state "NEEDQUERY", and the first query 5 seconds later.
			if (response == null) {// 请求超时.......... 那就更加应该去查询吧。防止MPay服务器对支付信息做成功处理
				this.updateOrderState(1);//只是检测到了支付结果，但用户还没支付
				this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000;//5秒后自动查询结果。
				this.state = "NEEDQUERY";
				LogUtil.getLog().error("Request timed out. URL: " + requestUrl + ", JSON: " + requestJson);
				return;
			}
			long elapsed = ServiceUtil.getServiceContext().currentTimeMillis() - startMillis;			
			if (!response.isSuccessful()) {// 服务器返回非200的情况
				this.updateOrderState(1);//只是检测到了支付结果，但用户还没支付
				this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000;//5秒后自动查询结果。
				this.state = "NEEDQUERY";
				String err = "Received HTTP " + response.getResponseCode() + " error from MPay server when requesting payment code payment.";
				LogUtil.getLog().error(err + " URL: " + requestUrl + ", JSON: " + requestJson + ", elapsed: " + elapsed + " ms.");
				return;
			}
			if (response.getContent() == null || response.getContent().isEmpty()) {
				this.updateOrderState(1);//只是检测到了支付结果，但用户还没支付
				this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000;//5秒后自动查询结果。
				this.state = "NEEDQUERY";
				String err = "Empty response body received from MPay. ";
				LogUtil.getLog().error(err + " URL: " + requestUrl + ", JSON: " + requestJson + ", elapsed: " + elapsed + " ms.");
				return;
			}
			final Map<?, ?> responseMap;
			try {
				responseMap = ServiceUtil.getHtmlEscapingGson().fromJson(response.getContent(), Map.class);
			} catch(Throwable ex) {
				this.updateOrderState(1);//只是检测到了支付结果，但用户还没支付
				this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000;//5秒后自动查询结果。
				this.state = "NEEDQUERY";
				String err = "Failed to request from MPay: Response is not valid JSON.";
				LogUtil.getLog().error(err + " URL: " + requestUrl + ", JSON: " + requestJson + ", elapsed: " + elapsed + " ms. " + " response: " + response.getContent());
				return;
			}
			LogUtil.getLog().info("HTTP URL: " + requestUrl + ", request Json: " + requestJson + ", Response: " + response.getContent() + ". elapsed: " + elapsed + " ms.");
			// Gson maps a JSON number to a Double, so a code sent as a number rather than a string
			// is treated here the same as a missing code.
			Object rawTransactionResponseCode = responseMap.get("transaction_response_code");
			final String transaction_response_code;
			if(rawTransactionResponseCode instanceof String) {
				transaction_response_code = (String) rawTransactionResponseCode;
			} else {
				transaction_response_code = null;
			}
			// A parsed reply with no code fails the sale but keeps the row and sets it to state 4;
			// only request-building errors and connection errors delete the row.
			if (transaction_response_code == null || transaction_response_code.isEmpty() ) {
				try {
					this.updateOrderState(4);//当前是失败（缺少必须要传输的字段）
					String errMsg = "Payment code payment failed. Missing required field 'transaction_response_code' in MPay response JSON.";
					LogUtil.getLog().error(errMsg);
					this.displayPayFaild(0);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(this.passSession.getPassChannel(), errMsg, 4));
					this.state = "ERROR";
					this.triggerPayResult(false);
				} finally {
					this.dispose();
				}
		        return;
			} else if("00".equals(transaction_response_code)) {
				this.doPaySuccess(responseMap, false, response.getContent());
			} else if("99".equals(transaction_response_code)) {//正在支付的状态，需要查询
				this.updateOrderState(1);//只是检测到了支付结果，但用户还没支付
				this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 3000;//3秒后，查询。
				Object rawQrTransactionId = responseMap.get("qr_transaction_id");
				Object rawMpayTransactionId = responseMap.get("mpay_transaction_id");
				if(rawQrTransactionId instanceof String && rawMpayTransactionId instanceof String) {
					String qrId = (String)rawQrTransactionId;
					String mpayId = (String)rawMpayTransactionId;
					// Keeps the ids only when both are non-empty and the gateway id is not "0";
					// cancelPay needs both ids, so without them a timeout sends no cancel request.
					if(!(qrId.isEmpty() || mpayId.isEmpty() || "0".equals(mpayId))) {//只有在可用的状态下才去赋值，防止后续一直去赋值。
						this.qr_transaction_id = qrId;
						this.mpay_transaction_id = mpayId;
					}
				}
				this.state = "NEEDQUERY";
			} else {
				try {
					this.updateOrderState(4);//当前是失败（MPay返回的失败）
					this.state = "ERROR";
					String errMsg = "Payment code payment failed. Transaction ID: " + this.order.getThird_order_no();
					{
						Object response_desc = responseMap.get("transaction_response_message");
						if(response_desc instanceof String) {
							String desc = (String) response_desc;
							if(!desc.isEmpty()) {
								errMsg += ", Reason: " + desc;
							}
						}
					}
					LogUtil.getLog().error(errMsg);
					this.displayPayFaild(0);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(this.passSession.getPassChannel(),
									errMsg, 4));
					this.triggerPayResult(false);
				} finally {
					this.dispose();
				}
	        	return;
			}
		}
	}

	/**
	 * Walks the whole cause chain and returns true on the first unknown-host, connect or
	 * TLS-handshake exception; it returns false once getCause yields null.
	 */
	private boolean isConnectException(Throwable ex) {
		for(; ex != null; ex = ex.getCause()) {
			if(ex instanceof UnknownHostException) {
				return true;
			}
			if(ex instanceof ConnectException) {
				return true;
			}
			if(ex instanceof SSLHandshakeException) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes only when the state actually changes, so repeated calls with 1 on each retry cost no
	 * database update. The order's state must not be null, since intValue is called on it.
	 */
	private void updateOrderState(int state) {
		if(!(this.order.getOrder_state().intValue() == state)) {
			this.order.setOrder_state(state);
			CommonParam updateP = new CommonParam(this.daoService.getTableName(CarparkAppPayOrder.class));
			updateP.addEQ("id", this.order.getId());
			updateP.addEQ("order_no", this.order.getOrder_no());
			updateP.addUpdate("order_state", state);
			this.daoService.update(updateP);
		}
	}
	
	/**
	 * Exits at once when the task is disposed, not yet started, or already finished. Otherwise it
	 * advances the countdown, handles the timeout, and when a query is due sends one
	 * asynchronously.
	 */
	protected void doRun() throws Exception {
		if(this.isDisposed()) {
			return;
		}
		if(!this.started) {
			return;
		}
		if("SUCCESS".equals(this.state) || "ERROR".equals(this.state)) {
			return;
		}
		// When a pending sale's session is no longer waiting or is no longer current, maxTimeout
		// is set to sec so the increment below forces a timeout on this same call. For example,
		// with sec at 12, maxTimeout becomes 12, sec becomes 13, and 13 > 12 takes the timeout
		// branch.
		if("NEEDQUERY".equals(this.state) && !(
				(this.passSession.getSessionState() == SessionState.OPEN_DIALOG || this.passSession.getSessionState() == SessionState.WAIT_PAY)
				&&
				this.passSession.getPassChannel().getCurrentHandleSession() == this.passSession
				)) {//若是当前会话已不是处理会话时，超时时间需要根据当前的时间重新赋值。同时需要考虑Session存在不同状态的可能
			this.maxTimeout = this.sec;
		}
		this.sec ++;
		// Once past the limit, a query still in flight and not yet overdue puts off the timeout,
		// so a "00" arriving late can still win.
		if(this.sec > this.maxTimeout) {
			if(this.querying && ServiceUtil.getServiceContext().currentTimeMillis() < this.nextexequeryMill) {
				return;
			}
			try {
				// cancelPay runs in finally while the state still says the sale is pending, so the
				// pending sale is cancelled at MPay; the state turns "ERROR" only after it.
				this.dispose();
				// Reason 2 is the value passed on a timeout.
				this.displayPayFaild(2);
				
				this.updateOrderState(4);//超时状态。
				
				ServiceLog.getLog().warn(this.passSession.getPassChannel().getChannel().getChannel_name() + ": Payment timeout, Transaction ID: " + this.order.getThird_order_no() + " attempting to cancel order ...");
				this.triggerPayResult(false);
			} finally {
				this.cancelPay();
				this.state = "ERROR";
			}
		} else {
			// Refreshes the countdown, so the remaining seconds shown drop by one each call.
			this.displayPaying();
		}
		// A query needs four things: a pending state, an elapsed retry time, no query already in
		// flight, and a non-empty body and URL.
		if(("NEEDQUERY".equals(this.state) && ServiceUtil.getServiceContext().currentTimeMillis() >= this.nextexequeryMill) && !this.querying && this.queryJson != null && !queryJson.isEmpty() && this.queryUrl != null && !this.queryUrl.isEmpty()) {
			try {
				long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
				// Reserves the next 20 seconds before sending. That stops a second query, and the
				// timeout branch waits while this one is out; the callback usually brings the time
				// forward to 3 or 5 seconds.
				this.nextexequeryMill = currentMills + 20000;//20秒后可以再去重新请求
				this.querying = true;
				final OperationFuture<HttpStringContentResponse> queryFuture = MPayPaymentService.getInstance().getAsyncHttpClient().doPostJson(this.queryUrl, this.queryJson);
				queryFuture.addCompleteListener(new CompleteListener<HttpStringContentResponse>() {
					
					// Every path out of this callback clears querying in the finally block.
					// Cancellation, a network error, a null or non-200 response, an empty body,
					// invalid JSON and a missing code each only move the next query to 5 seconds
					// after completion.
					public void operationComplete(OperationFuture<HttpStringContentResponse> future) {
						try {
							long completedMillis = ServiceUtil.getServiceContext().currentTimeMillis();
							long elapsed = completedMillis - currentMills;
							if(future.isCancelled()) {
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
								return;
							}
							if(future.getException() != null) {
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
								LogUtil.getLog().error("Failed to query payment status for payment code. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: " + future.getException() + ", elapsed: " + elapsed + " ms. url: " + queryUrl + ", request data: " + queryJson);
								return;
							}
							HttpStringContentResponse response = future.getResult();
							if(response == null) {
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
								LogUtil.getLog().error("Failed to query payment status for payment code. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: Request timed out, elapsed: " + elapsed + " ms. url: " + queryUrl + ", request data: " + queryJson);
								return;
							}
							if(!response.isSuccessful()) {
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
								String err = "Failed to query payment status for payment code. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: HTTP ERROR: " + response.getResponseCode() + ", elapsed: " + elapsed + " ms. url: " + queryUrl + ", request data: " + queryJson;
								LogUtil.getLog().error(err);
								return;
							}
							if(response.getContent() == null || response.getContent().isEmpty()) {
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
								String err = "Failed to query payment status for payment code. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: Empty response body received from MPay. elapsed: " + elapsed + " ms. "
												+ " url: " + queryUrl + ", request data: " + queryJson;
								LogUtil.getLog().error(err);
								return;
							}
							final Map<?, ?> responseMap;
							try {
								responseMap = ServiceUtil.getHtmlEscapingGson().fromJson(response.getContent(), Map.class);
							} catch(Throwable ex) {
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
								String err = "Failed to query payment status for payment code. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: Response is not valid JSON. elapsed: " + elapsed + " ms. Response body: " + response.getContent() + ", url: " + queryUrl + ", request data: " + queryJson;
								LogUtil.getLog().error(err);
								return;
							}
							Object rawTransactionResponseCode = responseMap.get("transaction_response_code");
							final String transaction_response_code;
							if(rawTransactionResponseCode instanceof String) {
								transaction_response_code = (String) rawTransactionResponseCode;
							} else {
								transaction_response_code = null;
							}
							if (transaction_response_code == null || transaction_response_code.isEmpty() ) {
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
								String err = "Failed to query payment status for payment code. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: Missing required field 'transaction_response_code' in MPay response JSON. elapsed: " + elapsed + " ms. Response body: " + response.getContent() + ", url: " + queryUrl + ", request data: " + queryJson;
								LogUtil.getLog().error(err);
								return;
							} else if("00".equals(transaction_response_code)) {
								// "SUCCESS" is set on the callback thread before the work is
								// handed off, so doRun and cancelPay stop at once even before
								// doPaySuccess runs.
								MPayCodePayTask.this.state = "SUCCESS";
								try {
									LogUtil.getLog().info("Payment code payment successful. elapsed: " + elapsed + " ms. url: " + queryUrl + ", request: " + queryJson + ", response: " + response.getContent());
								} catch(Throwable ex) {
									
								}
								try {
									// The success work runs on the work thread pool; if that
									// submit throws, it runs right here on the callback thread.
									ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
										
										public void run() {
											MPayCodePayTask.this.doPaySuccess(responseMap, true, response.getContent());
										}
									});
								} catch(Throwable ex) {
									MPayCodePayTask.this.doPaySuccess(responseMap, true, response.getContent());
								}
							} else if("99".equals(transaction_response_code)) {//正在支付的状态，需要查询
								MPayCodePayTask.this.nextexequeryMill = completedMillis + 3000;//3秒后，查询。
								if(!MPayCodePayTask.this.loggedPayingStatus) {
									MPayCodePayTask.this.loggedPayingStatus = true;
									LogUtil.getLog().error("Query payment code payment result: " + response.getContent() + ", elapsed: " + elapsed + " ms. url: " + queryUrl + ", request data: " + queryJson);
								}
								if(qr_transaction_id == null || qr_transaction_id.isEmpty() || mpay_transaction_id == null || mpay_transaction_id.isEmpty()) {//只有空值的情况下取值
									Object rawQrTransactionId = responseMap.get("qr_transaction_id");
									Object rawMpayTransactionId = responseMap.get("mpay_transaction_id");
									if(rawQrTransactionId instanceof String && rawMpayTransactionId instanceof String) {
										String qrId = (String)rawQrTransactionId;
										String mpayId = (String)rawMpayTransactionId;
										if(!(qrId.isEmpty() || mpayId.isEmpty() || "0".equals(mpayId))) {//只有在可用的状态下才去赋值，防止后续一直去赋值。
											MPayCodePayTask.this.qr_transaction_id = qrId;
											MPayCodePayTask.this.mpay_transaction_id = mpayId;
										}
									}
								}
							} else {
								// Any other code is final. "ERROR" is set at once, and the failure
								// display, order update and event run in onPayFailed on the work
								// pool, or inline if the submit throws.
								MPayCodePayTask.this.state = "ERROR";
								LogUtil.getLog().error("Payment code payment failed. Query result: " + response.getContent() + ", elapsed: " + elapsed + " ms. url: " + queryUrl + ", request data: " + queryJson);
								final Object response_desc = responseMap.get("transaction_response_message");
								try {
									ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
										
										public void run() {
											onPayFailed(response_desc);
										}
									});
								} catch(Throwable ex) {
									this.onPayFailed(response_desc);
								}
							}
						} finally {
							MPayCodePayTask.this.querying = false;
						}
					}

					// Fails the order with state 4, adds the gateway's message when it is a
					// non-empty string, and disposes the task even if an earlier step throws.
					public void onPayFailed(Object response_desc) {
						try {
							MPayCodePayTask.this.updateOrderState(4);//支付失败
							String errMsg = "Payment code payment failed. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no();
							if(response_desc instanceof String) {
								String desc = (String) response_desc;
								if(!desc.isEmpty()) {
									errMsg += ", Reason: " + desc;
								}
							}
							MPayCodePayTask.this.displayPayFaild(0);
							ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
									new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), errMsg, 4));
							MPayCodePayTask.this.triggerPayResult(false);
						} finally {
							MPayCodePayTask.this.dispose();
						}
					}

					// Fires when the future reports it waited too long; it frees the query slot
					// and schedules a retry 5 seconds later.
					public void waitCompleteTimeout() {
						MPayCodePayTask.this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000;//无论如何，5秒后再去查询
						MPayCodePayTask.this.querying = false;//无论如何都要修改状态的
					}
				});
			} catch(Throwable ex) {
				this.nextexequeryMill = ServiceUtil.getServiceContext().currentTimeMillis() + 5000;//通过网络异常情况下，查询失败，5秒后再去查询吧
				this.querying = false;//无论如何都要修改状态的
			}
		}
	}
	
	/**
	 * Draws only while the session is waiting and is the channel's current session. Every
	 * WlykLaneDisplayAction among the channel's type-10 equipment gets the plate, a status line
	 * and the seconds left. For example, maxTimeout 60 and sec 15 show "45s remaining", and sec 61
	 * is held at "0s remaining". Any exception is swallowed so the display cannot break the
	 * payment flow.
	 */
	public void displayPaying() {
		try {
			if(!((this.passSession.getSessionState() == SessionState.OPEN_DIALOG || this.passSession.getSessionState() == SessionState.WAIT_PAY)
					&&
					this.passSession.getPassChannel().getCurrentHandleSession() == this.passSession)) {
				return;
			}
			List<Equipment> list = this.passSession.getPassChannel().getEquipmentList(10);
			if(list == null || list.isEmpty()) {
				return;
			}
			String line1 = this.passSession.getPassPlate();
			String line2 = "Processing payment...";
			int remainingSeconds = this.maxTimeout - this.sec;//添加剩余多少秒的支付标记
			if(remainingSeconds <= 0) {
				remainingSeconds = 0;
			}
			String line3 = String.valueOf(remainingSeconds) + "s remaining";
			for(Equipment eq : list) {
				EquipmentAction eAction = eq.getEquipmentAction();
				if(eAction instanceof WlykLaneDisplayAction) {
					WlykLaneDisplayAction action = (WlykLaneDisplayAction) eAction;
					action.displayAndPlay(String.valueOf(this.passSession.getSessionId()), 60, line1, line2, line3, null);
				}
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Shows the plate, "Payment failed" and "Please try again" on the same displays, under the
	 * same session check, and swallows any exception.
	 */
	public void displayPayFaild(int reson) {
		try {
			if(!((this.passSession.getSessionState() == SessionState.OPEN_DIALOG || this.passSession.getSessionState() == SessionState.WAIT_PAY)
					&&
					this.passSession.getPassChannel().getCurrentHandleSession() == this.passSession)) {
				return;
			}
			if(!((this.passSession.getSessionState() == SessionState.OPEN_DIALOG || this.passSession.getSessionState() == SessionState.WAIT_PAY)
					&&
					this.passSession.getPassChannel().getCurrentHandleSession() == this.passSession)) {
				return;
			}
			List<Equipment> list = this.passSession.getPassChannel().getEquipmentList(10);
			if(list == null || list.isEmpty()) {
				return;
			}
			String line1 = this.passSession.getPassPlate();
			String line2 = "Payment failed";
			String line3;
			line3 = "Please try again";
			for(Equipment eq : list) {
				EquipmentAction eAction = eq.getEquipmentAction();
				if(eAction instanceof WlykLaneDisplayAction) {
					WlykLaneDisplayAction action = (WlykLaneDisplayAction) eAction;
					action.displayAndPlay(String.valueOf(this.passSession.getSessionId()), 10, line1, line2, line3, null);
				}
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Shows the success screen. The amount line appears only when money is non-negative and equal
	 * by double value to the order amount. For example, 5.50 paid on a 5.50 order shows "RM 5.50",
	 * while 5.00 paid on it leaves the third line null.
	 */
	public void displayPaySuccess(BigDecimal money) {
		try {
			if(!((this.passSession.getSessionState() == SessionState.OPEN_DIALOG || this.passSession.getSessionState() == SessionState.WAIT_PAY)
					&&
					this.passSession.getPassChannel().getCurrentHandleSession() == this.passSession)) {
				return;
			}
			if(!((this.passSession.getSessionState() == SessionState.OPEN_DIALOG || this.passSession.getSessionState() == SessionState.WAIT_PAY)
					&&
					this.passSession.getPassChannel().getCurrentHandleSession() == this.passSession)) {
				return;
			}
			List<Equipment> list = this.passSession.getPassChannel().getEquipmentList(10);
			if(list == null || list.isEmpty()) {
				return;
			}
			String line1 = this.passSession.getPassPlate();
			String line2 = "Payment successful";
			String line3;
			if(money != null && money.doubleValue() >= 0 && money.doubleValue() == this.order.getOrder_money().doubleValue()) {
				line3 = "RM " + money;
			} else {
				line3 = null;
			}
			for(Equipment eq : list) {
				EquipmentAction eAction = eq.getEquipmentAction();
				if(eAction instanceof WlykLaneDisplayAction) {
					WlykLaneDisplayAction action = (WlykLaneDisplayAction) eAction;
					action.displayAndPlay(String.valueOf(this.passSession.getSessionId()), 10, line1, line2, line3, null);
				}
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Asks the gateway to cancel a pending sale, using the ids captured from the "99" replies. It
	 * does nothing once the state is final or while either id is missing. The reply is only logged
	 * and raised as an InformationEvent, and it never changes the order or the task state.
	 */
	protected void cancelPay() {
		if("SUCCESS".equals(this.state) || "ERROR".equals(this.state)) {
			return;
		}
		if(this.qr_transaction_id == null || this.qr_transaction_id.isEmpty() || this.mpay_transaction_id == null || this.mpay_transaction_id.isEmpty()) {
			return;
		}
		String transaction_reference_code = this.order.getThird_order_no();
		String total_amount = this.order.getOrder_money().toString();
		// The cancel body carries both captured ids beside the same hash inputs as the sale, so
		// the hash is computed again from the order values.
		final Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("mpay_tid", this.mpayConfig.getMpay_tid());
		requestMap.put("transaction_reference_code", transaction_reference_code);
		requestMap.put("total_amount", total_amount);
		requestMap.put("mpay_transaction_id", this.mpay_transaction_id);
		requestMap.put("qr_transaction_id", this.qr_transaction_id);
		requestMap.put("secure_hash", MPayPayment.secureHash(this.mpayConfig.getProjectKey(), this.mpayConfig.getMpay_tid(), transaction_reference_code, total_amount));
		requestMap.put("uuid", this.mpayConfig.getUuid());
		final String requestJson = ServiceUtil.getHtmlEscapingGson().toJson(requestMap);
		String url;
		if (this.mpayConfig.getBaiscUrl().endsWith("/")) {
			url = this.mpayConfig.getBaiscUrl() + "api/qrcontroller/doQRCancel";
		} else {
			url = this.mpayConfig.getBaiscUrl() + "/api/qrcontroller/doQRCancel";
		}
		final String currentUrl = url;
		final long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
		OperationFuture<HttpStringContentResponse> cancelFuture = MPayPaymentService.getInstance().getAsyncHttpClient().doPostJson(url, requestJson);
		cancelFuture.addCompleteListener(new CompleteListener<HttpStringContentResponse>() {
			
			public void operationComplete(OperationFuture<HttpStringContentResponse> future) {
				// A cancelled future is ignored: the cancel result does not decide the payment.
				if(future.isCancelled()) {//取消状态也不做任何处理，因为不是判断支付结果，
					return;
				}
				long completedMillis = ServiceUtil.getServiceContext().currentTimeMillis();
				long elapsed = completedMillis - currentMills;
				if(future.getException() != null) {
					String errMsg = "Transaction cancellation failed. Reason: " + future.getException() + ", Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", url: " + currentUrl + ", request: " + requestJson + ". elapsed: " + elapsed + " ms."; 
					LogUtil.getLog().error(errMsg);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), "Transaction cancellation failed: Network error. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no(), 4));
					return;
				}
				HttpStringContentResponse response = future.getResult();
				if (response == null) {
					String errMsg = "Transaction cancellation failed. Reason: Request timed out, Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", url: " + currentUrl + ", request: " + requestJson + ". elapsed: " + elapsed + " ms.";
					LogUtil.getLog().error(errMsg);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), "Transaction cancellation failed: Request timed out. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no(), 4));
					return;
				}
				if (!response.isSuccessful()) {// 服务器返回非200的情况
					String err = "Transaction cancellation failed. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: HTTP ERROR: " + response.getResponseCode() + ", elapsed: " + elapsed + " ms. url: " + currentUrl + ", request data: " + requestJson;
					LogUtil.getLog().error(err);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), "Transaction cancellation failed: HTTP Error: " + response.getResponseCode() + ". Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no(), 4));
					return;
				}
				if (response.getContent() == null || response.getContent().isEmpty()) {//返回了空字符串。
					String err = "Transaction cancellation failed. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: Empty response body received from MPay. elapsed: " + elapsed + " ms. url: " + currentUrl + ", request data: " + requestJson;
					LogUtil.getLog().error(err);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), "Transaction cancellation failed: Empty response body received from MPay. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no(), 4));
					return;
				}
				final Map<?, ?> responseMap;
				try {
					responseMap = ServiceUtil.getHtmlEscapingGson().fromJson(response.getContent(), Map.class);
				} catch(Throwable ex) {
					String err = "Transaction cancellation failed. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: Response is not valid JSON. elapsed: " + elapsed + " ms. Response body: " + response.getContent() + ", url: " + currentUrl + ", request data: " + requestJson;
					LogUtil.getLog().error(err);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), "Transaction cancellation failed: Response is not valid JSON. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no(), 4));
					return;
				}
				Object rawTransactionResponseCode = responseMap.get("transaction_response_code");
				final String transaction_response_code;
				if(rawTransactionResponseCode instanceof String) {
					transaction_response_code = (String) rawTransactionResponseCode;
				} else {
					transaction_response_code = null;
				}
				if (transaction_response_code == null || transaction_response_code.isEmpty() ) {
					String err = "Transaction cancellation failed. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: Missing required field 'transaction_response_code' in MPay response JSON. elapsed: " + elapsed + " ms. Response body: " + response.getContent() + ", url: " + currentUrl + ", request data: " + requestJson;
					LogUtil.getLog().error(err);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), "Transaction cancellation failed: Missing required field 'transaction_response_code' in MPay response JSON. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no(), 4));
					return;
				} else if("00".equals(transaction_response_code)) {
					String msg = "Transaction cancelled successfully. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ". elapsed: " + elapsed + " ms. Response body: " + response.getContent() + ", url: " + currentUrl + ", request data: " + requestJson;
					LogUtil.getLog().info(msg);
				} else {
					// When the reply has no message string, or it is empty, the error text falls
					// back to "Error code: " followed by the code.
					String errMsg = null;
					{
						Object response_desc = responseMap.get("transaction_response_message");
						if(response_desc instanceof String) {
							errMsg = (String) response_desc;
						}
						if(errMsg == null || errMsg.isEmpty()) {
							errMsg = "Error code: " + transaction_response_code;
						}
					}
					String err = "Transaction cancellation failed. Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no() + ", Reason: " + errMsg + ". elapsed: " + elapsed + " ms. Response body: " + response.getContent() + ", url: " + currentUrl + ", request data: " + requestJson;
					LogUtil.getLog().error(err);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(MPayCodePayTask.this.passSession.getPassChannel(), "Transaction cancellation failed: " + errMsg + ". Transaction ID: " + MPayCodePayTask.this.order.getThird_order_no(), 4));
					return;
				}
			}

			public void waitCompleteTimeout() {
			}
		});
	}
	
	/**
	 * Records a confirmed payment once. state turns "SUCCESS" first, so doRun and cancelPay stop
	 * even if a later step throws. An order already at state 2, or with a success time, returns
	 * early, yet the finally block still clears SCANCODE_PLAYING and reports true.
	 */
	protected void doPaySuccess(Map<?, ?> responseMap, boolean query, String content) {
		this.state = "SUCCESS";
		try {
			if(this.order.getOrder_state().intValue() == 2) {//已经标记为支付成功的，不需要继续处理。
				return;
			}
			if(this.order.getPay_success_time() != null) {//已经标记为支付成功的，不需要继续处理。
				return;
			}
			// Uses the base dispose rather than this class's override, so the delayed QR redisplay
			// is skipped; the finally block clears SCANCODE_PLAYING directly.
			super.dispose();
			Object rawTransactionDate = responseMap.get("transaction_date");
			Object rawTransactionTime = responseMap.get("transaction_time");
			Object rawTransactionAmount = responseMap.get("transaction_amount");
			// The gateway's date and time are used only when both are non-empty strings, parse,
			// and fall within 3 minutes of the local clock. A reply 5 minutes off, or a parse
			// error, falls back to ServiceUtil.getNow().
			Date payTime = null;
			try {
				if (rawTransactionDate instanceof String && rawTransactionTime instanceof String) {
					String transaction_date = (String) rawTransactionDate;
					String transaction_time = (String) rawTransactionTime;
					if (!(transaction_date.isEmpty() || transaction_time.isEmpty())) {
						Date d = DateUtil.parseDatetime(transaction_date + " " + transaction_time);
						if (Math.abs(System.currentTimeMillis() - d.getTime()) <= TimeUnit.MINUTES.toMillis(3)) {//在3分钟内即可
							payTime = d;
						}
					}
				}
			} catch(Throwable ex) {
				//ignore
			}
			if(payTime == null) {
				payTime = ServiceUtil.getNow();
			}
			// The amount is taken from the raw value's text and rounded half-up to 2 decimals. For
			// example, a JSON number 5.5 becomes 5.50, which matches a 5.50 order.
			BigDecimal payMoney = null;
			if(rawTransactionAmount != null) {
				String transaction_amount = rawTransactionAmount.toString();
				try {
					payMoney = new BigDecimal(transaction_amount).setScale(2, BigDecimal.ROUND_HALF_UP);
				} catch(Throwable ex) {
					//ignore
				}
			}
			// A mismatch is logged and raised as a level-3 event but still recorded. Only a
			// negative amount is replaced, with Cost.ZERO. A missing or unparsable amount falls
			// back to the order amount.
			if(payMoney != null) {
				if(payMoney.doubleValue() != this.order.getOrder_money().doubleValue()) {
					String tip = "The successful payment amount does not match the order amount. Payment amount: " + payMoney + ", order amount: " + this.order.getOrder_money() + ", Transaction ID: " + this.order.getThird_order_no();
					LogUtil.getLog().warn(tip);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this.passSession.getPassChannel(), tip, 3));
					if(payMoney.doubleValue() < 0) {
						payMoney = Cost.ZERO;
					}
				}
			} else {
				payMoney = this.order.getOrder_money();
			}
			// Builds a note such as "QR-Sale, qr_user_id: u1, mpay_transaction_id: m1", adding
			// each field only when it is a non-empty string.
			String remark = "QR-Sale";
			Object rawQrUserId = responseMap.get("qr_user_id");
			if(rawQrUserId instanceof String) {
				String qr_user_id = (String) rawQrUserId;
				if(!qr_user_id.isEmpty()) {
					remark += ", qr_user_id: " + qr_user_id;
				}
			}
			Object rawMpayTransactionId = responseMap.get("mpay_transaction_id");
			Object rawQrTransactionId = responseMap.get("qr_transaction_id");
			Object rawQrTransactionType = responseMap.get("qr_transaction_type");
			if(rawMpayTransactionId instanceof String) {
				if(!((String) rawMpayTransactionId).isEmpty()) {
					remark += ", mpay_transaction_id: " + rawMpayTransactionId;
				}
			}
			if(rawQrTransactionId instanceof String) {
				if(!((String) rawQrTransactionId).isEmpty()) {
					remark += ", qr_transaction_id: " + rawQrTransactionId;
				}
			}
			if(rawQrTransactionType instanceof String) {
				if(!((String) rawQrTransactionType).isEmpty()) {
					remark += ", qr_transaction_type: " + rawQrTransactionType;
				}
			}
			this.displayPaySuccess(payMoney);
			// Puts the pay code in the timeout object pool under a "DISCARD_PAY_CODE:" key that
			// expires after 60 seconds.
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject("DISCARD_PAY_CODE:" + this.order.getPay_code(), Boolean.TRUE, null, 60, TimeUnit.SECONDS);
			// A non-null self-pay record from the payment object is handed to ApplicationService
			// synchronously for this channel.
			CarparkPassSelfPay selfPay = this.payment.handlePaySuccess(this.order, payMoney, payTime, content, remark);
			if (selfPay != null) {
				ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				appService.syncHandleSelfPay(selfPay, this.passSession.getPassChannel());
			}
		} finally {
			this.passSession.removeAttribute("SCANCODE_PLAYING");//移除语音播放的标记
			this.triggerPayResult(true);
		}
	}
	
}
