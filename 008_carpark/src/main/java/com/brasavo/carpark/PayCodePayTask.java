/*
 * Runs one payment-code charge for a pass session and watches it until it succeeds, fails or times
 * out. start tags the session with two attributes, registers as its state listener, schedules
 * doRun once a second and calls doStart either inline or on the work pool. doStart submits the
 * charge, and a pending answer (NEEDQUERY or USERPAYPWD) keeps a token and order number so doRun
 * can poll the payment state. A SUCCESS answer is only logged; the task stays live until
 * onPaySeuccess disposes it and reports true. A timeout reports false and cancels a pending order.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PayCodePayTask extends JobTask implements
		PassSession.SessionStateChangeListener {

	public interface PayResultCallback {
		void onPayResult(boolean ok, PassSession passSession);
	}

	/**
	 * Timeout in ticks: doRun gives up once sec exceeds it, so 40 gives up on tick 41, about 41 s
	 * after start. USERPAYPWD raises it to 60, and sessionStateChanged can lower it.
	 */
	protected int maxTimeout = 40;
	protected volatile int sec = 0;
	/**
	 * Last RETURN_CODE from the charge or a query, or SUCCESS from onPaySeuccess. Only NEEDQUERY
	 * and USERPAYPWD let doRun poll and let cancelPay cancel.
	 */
	protected volatile String state;
	protected String orderNo;
	protected String token;
	/**
	 * Set while a query is in flight so a tick that starts before the previous query returns does
	 * not query again.
	 */
	protected volatile boolean querying = false;
	protected ApplicationService applicationService;
	/**
	 * Earliest time for the next query. It stays 0 until a pending answer arrives, and the doRun
	 * query branch requires it to be above 0.
	 */
	protected long nextexequeryMill;
	protected volatile boolean disposed = false;
	protected PassSession passSession;
	protected String scanCode;
	protected ScheduledFuture<?> sc;
	protected volatile boolean started = false;
	private PayResultCallback payResultCallback;

	public PayCodePayTask(PassSession passSession, String scanCode) {
		super();
		this.passSession = passSession;
		this.scanCode = scanCode;
		this.applicationService = (ApplicationService) ServiceUtil
				.getServiceContext().getService(ApplicationService.class);

	}

	public PayResultCallback getPayResultCallback() {
		return payResultCallback;
	}

	public void setPayResultCallback(PayResultCallback payResultCallback) {
		this.payResultCallback = payResultCallback;
	}

	/**
	 * Exceptions from the callback are swallowed so they cannot escape doStart or doRun past their
	 * logging and dispose steps.
	 */
	protected void triggerPayResult(boolean success) {
		PayResultCallback ca;
		if ((ca = this.payResultCallback) != null) {
			try {
				ca.onPayResult(success, passSession);
			} catch (Throwable e) {
			}
		}
	}

	public String getScanCode() {
		return scanCode;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Only the first call gets past this guard; later calls return without rescheduling.
	 */
	public void start(boolean currentThreadRun) {
		synchronized (this) {
			if (started) {
				return;
			}
			started = true;
		}

		this.passSession.setAttribute("PASS_SCANCODE_PLAYING", ServiceUtil
				.getServiceContext().currentTimeMillis());
		this.passSession.setAttribute("PASS_SCANCODE_TASK", this);
		this.passSession.addSessionStateChangeListener(this);
		// First tick one second after scheduling. sec counts from here, so time spent inside
		// doStart counts toward the timeout.
		this.sc = ServiceUtil.getServiceContext().getScheduledExecutorService()
				.scheduleAtFixedRate(this, 1, 1, TimeUnit.SECONDS);
		// With true, the caller blocks until the payment service answers the charge.
		if (currentThreadRun) {
			doStart();
		} else {
			try {
				ServiceUtil.getServiceContext().getWorkThreadPool()
						.submit(new Runnable() {

							@Override
							public void run() {
								try {
									doStart();
								} catch (Throwable e1) {
									LogUtil.getLog().error(e1.getMessage(), e1);
								}

							}
						});
			} catch (Throwable e) {
				// If the pool rejects the job, dispose stops the ticks already scheduled and
				// clears the session attributes.
				LogUtil.getLog().error(e.getMessage(), e);
				dispose();
			}
		}

	}

	/**
	 * A second call returns at once because of the disposed flag. It undoes what start added to
	 * the session.
	 */
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		if (this.sc != null) {
			// Not interrupted: doRun itself calls dispose and goes on in this thread (an order update, for one).
			this.sc.cancel(false);
			this.sc = null;
		}
		this.passSession.removeSessionStateChangeListener(this);
		this.passSession.removeAttribute("PASS_SCANCODE_TASK");
		this.passSession.removeAttribute("PASS_SCANCODE_PLAYING");
	}

	/**
	 * state is set to SUCCESS before dispose, so a later cancelPay finds no pending order to
	 * cancel.
	 */
	public void onPaySeuccess(CarparkPassSelfPay sefPay) {
		state = "SUCCESS";
		this.dispose();
		this.triggerPayResult(true);
	}

	protected void doStart() {
		Map<String, Object> resultMap;
		try {
			resultMap = this.applicationService.doScanCodePay(scanCode,
					passSession, false);
		} catch (Exception ex) {
			ServiceLog.getLog().warn(ex.getMessage(), ex);
			resultMap = new HashMap<String, Object>();
			resultMap.put("RETURN_CODE", "ERROR");
			resultMap.put("RETURN_VALUE", "Internal Error");
		}

		// A missing key yields null. A null RETURN_CODE falls into the final branch and is
		// reported as "payment failed".
		String RETURN_CODE = (String) resultMap.get("RETURN_CODE");
		String RETURN_VALUE = (String) resultMap.get("RETURN_VALUE");
		String returnorderNo = (String) resultMap.get("orderNo");
		this.state = RETURN_CODE;
		if ("SUCCESS".equals(RETURN_CODE)) {
			ServiceLog.getLog().info(
					this.passSession.getPassChannel().getChannel()
							.getChannel_name()
							+ ": Payment code: "
							+ scanCode
							+ " Payment successful, license plate: "
							+ this.passSession.getPassPlate()
							+ ", Waiting for server notification..");
		} else if ("NEEDQUERY".equals(RETURN_CODE)) {
			// 750 * 10 = 7500 ms, so the first state query is due 7.5 s after the charge returns.
			this.nextexequeryMill = ServiceUtil.getServiceContext()
					.currentTimeMillis() + 750 * 10;
			this.token = RETURN_VALUE;
			this.orderNo = returnorderNo;
		} else if ("USERPAYPWD".equals(RETURN_CODE)) {
			this.nextexequeryMill = ServiceUtil.getServiceContext()
					.currentTimeMillis() + 750 * 10;
			this.token = RETURN_VALUE;
			this.orderNo = returnorderNo;
			this.maxTimeout = 60;

		} else {
			try {
				String errMsg = RETURN_VALUE;
				if (errMsg == null || errMsg.length() == 0) {
					errMsg = "payment failed";
				}
				ServiceLog.getLog().warn(
						this.passSession.getPassChannel().getChannel()
								.getChannel_name()
								+ ": Payment code payment failed! cause: "
								+ errMsg);
				// The callback runs before dispose, but dispose sits in finally so it runs even if
				// logging throws.
				this.triggerPayResult(false);
			} finally {
				this.dispose();
			}
		}
	}

	protected void cancelPay() {

		// Cancels only an order that is still pending and has both a token and an order number.
		// The call runs on the work pool so the tick thread does not wait on the service.
		if (("NEEDQUERY".equals(this.state) || "USERPAYPWD".equals(this.state))
				&& token != null && token.length() > 0 && orderNo != null
				&& orderNo.length() > 0) {
			ServiceUtil.getServiceContext().getWorkThreadPool()
					.submit(new Runnable() {

						@Override
						public void run() {
							Map<String, Object> resultMap = applicationService
									.doCancelScanPay(token, orderNo);
							String RETURN_CODE = (String) resultMap
									.get("RETURN_CODE");
							String RETURN_VALUE = (String) resultMap
									.get("RETURN_VALUE");

							if ("SUCCESS".equals(RETURN_CODE)) {
								ServiceLog.getLog().warn(
										passSession.getPassChannel()
												.getChannel().getChannel_name()
												+ ": Order "
												+ orderNo
												+ " has been successfully cancelled");
								return;
							}
							String errMsg = RETURN_VALUE;
							if (errMsg == null || errMsg.length() == 0) {
								errMsg = "Order cancellation failed";
							}
							ServiceLog.getLog().warn(
									passSession.getPassChannel().getChannel()
											.getChannel_name()
											+ ", Cancel Order:"
											+ orderNo
											+ "failed! cause: " + errMsg);

						}
					});

		}

	}

	@Override
	protected void doRun() throws Exception {
		// sec rises on every tick, including ticks that query.
		sec++;
		if (sec > maxTimeout) {

			try {
				// dispose comes first so no further ticks poll. cancelPay sits in finally and runs
				// even if logging or the callback throws, and it still sees the pending state.
				this.dispose();
				ServiceLog.getLog().warn(
						this.passSession.getPassChannel().getChannel()
								.getChannel_name()
								+ ": Payment timeout, attempting to cancel order ...");
				triggerPayResult(false);
			} finally {
				this.cancelPay();
			}

		} else if ((("NEEDQUERY".equals(this.state) || "USERPAYPWD"
				.equals(this.state)) && token != null && token.length() > 0
				&& orderNo != null && orderNo.length() > 0)
				&& nextexequeryMill > 0 && (querying == false)) {
			// Reached only while the order is pending, both identifiers are set, a due time exists
			// and no query is running.
			long sa = ServiceUtil.getServiceContext().currentTimeMillis();
			if (sa >= this.nextexequeryMill) {
				this.querying = true;
				try {
					Map<String, Object> resultMap = this.applicationService
							.doQueryScanPayState(token, orderNo);
					String RETURN_CODE = (String) resultMap.get("RETURN_CODE");
					String RETURN_VALUE = (String) resultMap
							.get("RETURN_VALUE");
					// Each query overwrites state, so a final code makes the pending check fail
					// and polling stops.
					this.state = RETURN_CODE;
					if ("SUCCESS".equals(RETURN_CODE)) {
						ServiceLog
								.getLog()
								.info(this.passSession.getPassChannel()
										.getChannel().getChannel_name()
										+ ": Payment code: "
										+ scanCode
										+ " Payment successful, license plate: "
										+ this.passSession.getPassPlate()
										+ ", Waiting for server notification..");
					} else if ("NEEDQUERY".equals(RETURN_CODE) || "USERPAYPWD".equals(RETURN_CODE)) {
						ServiceLog.getLog().info(
								"Waiting for payment result of order: "
										+ orderNo + ",  " + RETURN_VALUE);
					} else {
						String errMsg = RETURN_VALUE;
						try {
							if (errMsg == null || errMsg.length() == 0) {
								errMsg = "payment failed";
							}
							ServiceLog
									.getLog()
									.warn(this.passSession.getPassChannel()
											.getChannel().getChannel_name()
											+ ": Payment code payment failed! cause: "
											+ errMsg);
							this.triggerPayResult(false);
						} finally {
							this.dispose();
						}
					}
				} finally {
					// In finally, so even a failed query waits 5 s from its return before the next
					// one, and querying is always cleared.
					this.nextexequeryMill = ServiceUtil.getServiceContext()
							.currentTimeMillis() + 5 * 1000;
					this.querying = false;
				}
			}
		}

	}

	@Override
	public void sessionStateChanged(final PassSession session,
			final PassSession.SessionState oldState,
			final PassSession.SessionState newState) {
		// For any other state, maxTimeout is capped at the current sec so the next tick times out.
		// With sec 12, maxTimeout becomes 12 and tick 13 reports false and cancels a pending
		// order.
		if (newState != PassSession.SessionState.WAIT_PAY
				&& newState != PassSession.SessionState.WAIT_CAR_LEAVE) {
			if (!disposed)
				this.maxTimeout = this.sec;
		}

	}

}
