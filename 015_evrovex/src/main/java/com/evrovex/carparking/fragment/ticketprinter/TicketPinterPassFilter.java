/*
 * Builds and prints receipt text for parking fee payments. As a pass filter, doFilter reads the
 * cost stored in the pass session and decides from its amounts and the local ticket printer
 * settings whether a receipt is wanted. If so, it assembles localized "label: value" lines from
 * session, passport and cost data and sends them to TicketPrinterAction once per configured copy.
 * printCenterCostTicket does the same for a finished transaction record, taking its values from
 * the transaction and the cached type maps. Both use getPrintNums for the copy count, report print
 * failures as information events, and catch and log any Exception so the caller carries on.
 */
package com.evrovex.carparking.fragment.ticketprinter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.OperationFuture;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no state; each call reads printer settings afresh from
 * TicketPrinterConfig.getLocalTicketConfig().
 */
public class TicketPinterPassFilter implements PassFilter {

	/**
	 * Returns true whether a receipt is printed, skipped or fails, so the pass always continues
	 * past this filter.
	 */
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		try {

			// When "pass_cost" is absent, all three flags stay false, no print rule below can
			// match, and the method returns early.
			Cost cost = (Cost) session.getAttribute("pass_cost");
			boolean hasAlreadyPaid = false;
			boolean hasCash = false;
			boolean hasDecut = false;
			if (cost != null) {
				// Each flag is set only for a non-null amount strictly above zero; a zero or
				// negative amount counts as not present.
				if (cost.getAlready_paid() != null && cost.getAlready_paid().doubleValue() > 0) {
					hasAlreadyPaid = true;
				}
				if (cost.getCash() != null && cost.getCash().doubleValue() > 0) {
					hasCash = true;
				}
				if (cost.getDeduct_money() != null && cost.getDeduct_money().doubleValue() > 0) {
					hasDecut = true;
				}
			}

			// The checks below run in order and stop at the first match: cash with the cash
			// option, deduction with the deduction option, then the already-paid entries.
			boolean needPrinter = false;
			if (!needPrinter) {
				if (hasCash && TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketCash()) {
					needPrinter = true;
				}
			}
			if (!needPrinter) {
				if (hasDecut && TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketDecutPay()) {
					needPrinter = true;
				}
			}
			if (!needPrinter) {
				if (hasAlreadyPaid) {
					List<CarparkPassSelfPay> alreadyPayList = cost.getAlreadyPaidList();
					if (alreadyPayList != null && !alreadyPayList.isEmpty()) {
						// The first positive entry whose pay_scene maps to an enabled option
						// triggers printing. For example, pay_scene 4 with paid_method 1 does not
						// trigger even with scan pay on, because paid_method 0 and 1 are excluded
						// for scenes 2 and 4.
						for(CarparkPassSelfPay p : alreadyPayList) {
							if(p.getPaid_amount() != null && p.getPaid_amount().doubleValue() > 0) {
								// A null scene is handled like scene 0 for the self and center
								// options, but without scene 0's cash fallback.
								if(p.getPay_scene() == null) {
									if(TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketSelfPay() || TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketCenterPay()) {
										needPrinter = true;
										break;
									}
								}
								else if(p.getPay_scene() == 5) {
									if(TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketNosensePay()) {
										needPrinter = true;
										break;
									}
								}
								else if(p.getPay_scene() == 4 || p.getPay_scene() == 2) {
									if(p.getPaid_method() != null && p.getPaid_method() != 0 && p.getPaid_method() != 1 && TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketScanPay()) {
										needPrinter = true;
										break;
									}
								}
								else if(p.getPay_scene() == 0) {
									if(TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketSelfPay() || TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketCenterPay()) {
										needPrinter = true;
										break;
									}
									else if((p.getPaid_method() == null || p.getPaid_method() == 0) && TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketCash()) {
										needPrinter = true;
										break;
									}
								}
								else if(p.getPay_scene() == 1) {
									if(TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketCenterPay()) {
										needPrinter = true;
										break;
									}
								}
								else {
									// Any scene value not matched above, such as 3, follows the
									// self-pay option.
									if(TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketSelfPay()) {
										needPrinter = true;
										break;
									}
								}
							}
						}
					}
				}
			}

			// No rule matched, so the receipt lines are not built at all.
			if (!needPrinter) {
				return true;
			}

			// Lines are printed in the order they are added here.
			List<String> ticketList = new ArrayList<String>();

			CarparkPassport passport = session.getPassport();
			CarparkPassportType passportType = session.getPassportType();
			CarparkCarType carType = session.getCarType();

			// Medium type 6 leaves out the ticket number line.
			if (passport.getMedium_type() != 6) {
				ticketList.add(L.get("receiptParkingTicketNumber") + ": " + passport.getPassport_number());
			}
			String passPlate = session.getPassPlate();
			if (passPlate != null && passPlate.length() > 0) {
				ticketList.add(L.get("receiptParkingLicensePlate") + ": " + passPlate);
			}
			// The session must supply passport, passport type and car type here. A null ends up in
			// the outer catch, where only a warning is logged.
			ticketList.add(L.get("receiptParkingType") + ": " + passportType.getPassport_type_name());
			// Same car type name either way. A positive actual charge selects the charge-type
			// label; otherwise the vehicle-type label is used.
			if (cost.getActualCharge().doubleValue() > 0) {
				ticketList.add(L.get("receiptChargeType") + ": " + carType.getCar_type_name());
			} else {
				ticketList.add(L.get("receiptVehicleType") + ": " + carType.getCar_type_name());
			}
			ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
			Locale locale = ServiceUtil.getServiceContext().getDateLocale();
			DateFormat df = null;
			// Chinese-language locales get a fixed 24-hour year-month-day pattern; all others get
			// the locale's short date and short time style.
			if (locale != null && locale.getLanguage() != null && "zh".equals(locale.getLanguage())) {
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			} else {
				df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			}

			// A channel with exit areas is treated as an exit even if it also has entry areas; a
			// channel with neither gets no time lines.
			if (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {//出口
				Date enterTime = null;
				// Entry time comes from "areaPresenceRecordMap" keyed by the area number of
				// "PASS_EXIT_AREA". That map must be present whenever the area is. If the area or
				// record is missing, the entry line is printed with an empty value.
				CarparkArea rootArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
				if (rootArea != null) {
					@SuppressWarnings("unchecked")
					Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
					CarparkPresenceRecord enterR = areaPresenceRecordMap.get(rootArea.getArea_no());
					if (enterR != null) {
						enterTime = enterR.getEnter_time();
					}
				}

				if (enterTime != null) {
					ticketList.add(L.get("receiptEntryTime") + ": " + df.format(enterTime));
				} else {
					ticketList.add(L.get("receiptEntryTime") + ": ");
				}
				// A missing "passTime" falls back to the current time.
				Date passTime = (Date) session.getAttribute("passTime");
				if (passTime == null) {
					passTime = new Date();
				}
				ticketList.add(L.get("receiptLeavingTime") + ": " + df.format(passTime));

			} else if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {//入口
				Date passTime = (Date) session.getAttribute("passTime");
				if (passTime == null) {
					passTime = new Date();
				}
				ticketList.add(L.get("receiptEntryTime") + ": " + df.format(passTime));
			}

			// This second pass writes amount, method and time for every positive entry, not only
			// the one that triggered printing.
			if (hasAlreadyPaid) {
				List<CarparkPassSelfPay> alreadyPayList = cost.getAlreadyPaidList();
				if (alreadyPayList != null && !alreadyPayList.isEmpty()) {
					for(CarparkPassSelfPay p : alreadyPayList) {
						if(p.getPaid_amount() != null && p.getPaid_amount().doubleValue() > 0) {
							String name = null;
							boolean showPayTime = false;
							// Scenes 2, 3, 4 and 5 use the self-payment label, while null and
							// other scenes use the generic one. The paid time is printed in both
							// cases whenever it is set.
							if(p.getPay_scene() != null && (p.getPay_scene() == 5 || p.getPay_scene() == 2 || p.getPay_scene() == 2 || p.getPay_scene() == 4 || p.getPay_scene() == 3)) {
								name = L.get("receiptSelfPayment") + ": ";
								showPayTime = true;
							}
							else {
								name = L.get("receiptPayment") + ": ";
								showPayTime = true;
							}
							
							ticketList.add(name + ServiceUtil.getMoneyStr(p.getPaid_amount()));

							// The method name is looked up by paid_method in the cached pay method
							// map; a missing or empty name prints the localized "other" label.
							String payMethodName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(p.getPaid_method());
							if (payMethodName == null || payMethodName.length() == 0) {
								payMethodName = L.get("paymentMethodOther");
							}
							ticketList.add(L.get("receiptPaymentMethod") + ": " + payMethodName);

							if(showPayTime && p.getPaid_time() != null) {
								ticketList.add(L.get("receiptPaymentTime") + ": " + df.format(p.getPaid_time()));
							}
						}
					}
				}
			}
			if (hasDecut) {
				// The deduction is printed as the raw BigDecimal. The balance line subtracts it
				// from the passport balance and rounds half-up to two places: 50.00 minus 12.345
				// gives 37.655, printed as 37.66.
				ticketList.add(L.get("labelDeductionAmount") + ": " + cost.getDeduct_money());
				BigDecimal blance = session.getPassport().getBalance();
				if (blance != null) {
					ticketList.add(L.get("labelBalanceAfterDeduction") + ": " + blance.subtract(cost.getDeduct_money()).setScale(2, BigDecimal.ROUND_HALF_UP));
				}
			}

			if (hasCash) {
				ticketList.add(L.get("receiptCashPayment") + ": " + ServiceUtil.getMoneyStr(cost.getCash()));
				// Cash has no stored payment time, so the current time is printed.
				ticketList.add(L.get("receiptPaymentTime") + ": " + df.format(new Date()));
			}

			// The operator line is added only when the application service has a session with a
			// user.
			ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			UserSession userSession = appService.getUserSession();

			if (userSession != null && userSession.getUser() != null) {
				ticketList.add(L.get("receiptOperator") + ": " + userSession.getUser().getUser_name());
			}

			if (!ticketList.isEmpty()) {
				TicketPrinterConfig config = TicketPrinterConfig.getLocalTicketConfig();
				// getPrintNums keeps the copy count between 1 and 3.
				int nums = getPrintNums(config);
				for(int i=0;i<nums;i++) {
					// Each copy is a separate print request with the same lines and the temp-fee
					// ticket name, title and footer texts.
					OperationFuture<Integer> testOp = TicketPrinterAction.doTicketPrint(config, config.getTempFeeTicketName(), config.getTempFeeTicketTitle(), config.getTempFeeTicketFootTxt1(), config.getTempFeeTicketFootTxt2(),
							ticketList.toArray(new String[ticketList.size()]));
					testOp.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
						@Override
						public void operationComplete(OperationFuture<Integer> f) {
							// An exception reports its message. A null or non-zero result reports
							// the generic error, so only a result of 0 counts as success.
							if (f.getException() != null) {
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, L.get("errorTipReceiptPrintError")+ ": " +  f.getException().getMessage(), 4));
							} else {
								if(f.getResult() == null || f.getResult() != 0) {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, L.get("errorTipReceiptPrintError") + "!", 4));
								}
							}
						}

						@Override
						public void waitCompleteTimeout() {
						}
					});
				}
			}
		} catch (Exception ex) {
			// Any exception while building or printing is logged as a warning and swallowed.
			ServiceLog.getLog().warn("Receipt handling exception! ", ex);
		}

		return true;
	}
	
	
	
	/**
	 * 打印中心收费小票
	 */
	public static void printCenterCostTicket(CarparkTransaction transaction) {
		try {
			// Printing goes ahead only for a non-null transaction with tran_type 0 and
			// service_type 0.
			if(transaction == null) {
				return;
			}
			
			if(transaction.getTran_type() != 0) {
				return;
			}
			
			if(transaction.getService_type() != 0) {
				return; 
			}
			
			
			// The printed fee is should_charge minus period_multi_free, clamped at zero:
			// should_charge 10 with period_multi_free 12 gives -2, which becomes zero.
			BigDecimal shouldCharge = transaction.getShould_charge();
			BigDecimal period_multi_free = transaction.getPeriod_multi_free();
			if(period_multi_free != null && period_multi_free.doubleValue() > 0) {
				shouldCharge = shouldCharge.subtract(period_multi_free);
				if(shouldCharge.doubleValue() < 0) {
					shouldCharge = Cost.ZERO;
				}
			}
			
			
			BigDecimal discount = transaction.getDiscount_money();
			BigDecimal alreadPay = transaction.getAlready_paid();
			BigDecimal payMoney = transaction.getTran_money();
			BigDecimal balance = null;
			
			// A null pay method becomes 8, so it never equals 1. The balance is read only for pay
			// method 1.
			int payMethod = transaction.getPay_method() == null ? 8 : transaction.getPay_method();
			if(transaction.getPay_method() != null && transaction.getPay_method() == 1) {
				balance = transaction.getBalance();
			}
			
			
			if(discount == null) {
				discount = Cost.ZERO;
			}
			if(payMoney == null) {
				payMoney = Cost.ZERO;
			}
			// Null discount and paid money count as zero. Nothing prints when their sum is zero or
			// less, for example when both are zero.
			if(discount.add(payMoney).doubleValue() <= 0) {
				return;
			}
			
			if(alreadPay == null) {
				alreadPay = Cost.ZERO;
			}
			
			// The center-pay option is checked only after the amount checks have passed.
			if(!TicketPrinterConfig.getLocalTicketConfig().isTempFeeTicketCenterPay()) {
				return;
			}
			
			List<String> ticketList = new ArrayList<String>();

			
			// Type names come from the cached definitions by number, falling back to the names
			// stored on the transaction. A null or empty name drops its line.
			CarparkPassportType passportTypeFromCache = (CarparkPassportType) ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(transaction.getPassport_type_no());
			CarparkCarType carTypeFromCache = (CarparkCarType) ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(transaction.getCar_type_no());

			String passportTypeName = passportTypeFromCache == null ? transaction.getPassport_type_name() : passportTypeFromCache.getPassport_type_name();
			String carTypeName = carTypeFromCache == null ? transaction.getCar_type_name() : carTypeFromCache.getCar_type_name();

			
			// A null medium type also leaves out the ticket number.
			if (transaction.getMedium_type() != null && transaction.getMedium_type() != 6) {
				ticketList.add(L.get("receiptParkingTicketNumber") + ": " + transaction.getPassport_number());
			}
			String passPlate = transaction.getPlate_number();
			if (passPlate != null && passPlate.length() > 0) {
				ticketList.add(L.get("receiptParkingLicensePlate") + ": " + passPlate);
			}
			
			if(passportTypeName != null && passportTypeName.length() > 0) {
				ticketList.add(L.get("receiptParkingType") + ": " + passportTypeName);
			}
			if(carTypeName != null && carTypeName.length() > 0) {
				ticketList.add(L.get("receiptChargeType") + ": " + carTypeName);
			}
			
			Locale locale = ServiceUtil.getServiceContext().getDateLocale();
			DateFormat df = null;
			if (locale != null && locale.getLanguage() != null && "zh".equals(locale.getLanguage())) {
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			} else {
				df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			}

			if (transaction.getEnter_time() != null) {
				ticketList.add(L.get("receiptEntryTime") + ": " + df.format(transaction.getEnter_time()));
			}
			if (transaction.getExit_time() != null) {
				ticketList.add(L.get("receiptLeavingTime") + ": " + df.format(transaction.getExit_time()));
			}
			
			// The fee line is always printed. Already-paid money appears as a negative only when
			// positive, while the discount always appears as a negative, even when zero.
			ticketList.add(L.get("receiptParkingFee") + ": " + ServiceUtil.getMoneyStr(shouldCharge));
			if (alreadPay != null && alreadPay.doubleValue() > 0) {
				ticketList.add(L.get("receiptAccountPaid") + ": -" + ServiceUtil.getMoneyStr(alreadPay));
			}
			
			ticketList.add(L.get("receiptDiscount") + ": -" + ServiceUtil.getMoneyStr(discount));
			// For pay method 1 with positive money, the deduction and the stored balance are
			// printed raw, not recomputed. Otherwise a payment line is printed, even when the
			// amount is zero.
			if(payMoney.doubleValue() > 0 &&  payMethod == 1 ) {
				ticketList.add(L.get("labelDeductionAmount") + ": " + payMoney);
				if (balance != null) {
					ticketList.add(L.get("labelBalanceAfterDeduction") + ": " + balance );
				}
			}else {
				ticketList.add(L.get("receiptPayment") + ": " + ServiceUtil.getMoneyStr(payMoney));
			}
		
			// A missing transaction time falls back to the current time.
			ticketList.add(L.get("receiptPaymentTime") + ": " + df.format(transaction.getTran_time() == null ? new Date() : transaction.getTran_time()));
			
			
			if(transaction.getOperate_user_name() != null && transaction.getOperate_user_name().length() > 0) {
				ticketList.add(L.get("receiptOperator") + ": " +  transaction.getOperate_user_name());
			}
			
	        
			if (!ticketList.isEmpty()) {
				TicketPrinterConfig config = TicketPrinterConfig.getLocalTicketConfig();
				// Copies and failure reporting work as in doFilter.
				int nums = getPrintNums(config);
				for(int i=0;i<nums;i++) {
					OperationFuture<Integer> testOp = TicketPrinterAction.doTicketPrint(config, config.getTempFeeTicketName(), config.getTempFeeTicketTitle(), config.getTempFeeTicketFootTxt1(), config.getTempFeeTicketFootTxt2(),
							ticketList.toArray(new String[ticketList.size()]));
					testOp.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
						@Override
						public void operationComplete(OperationFuture<Integer> f) {
							if (f.getException() != null) {
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, L.get("errorTipReceiptPrintError")+ ": " +  f.getException().getMessage(), 4));
							} else {
								if(f.getResult() == null || f.getResult() != 0) {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, L.get("errorTipReceiptPrintError") + "!", 4));
								}
							}
						}

						@Override
						public void waitCompleteTimeout() {
						}
					});
				}
			}
		} catch (Exception ex) {
			// Exceptions are logged as warnings, so callers see no failure.
			ServiceLog.getLog().warn("Receipt handling exception! ", ex);
		}
	}
	

		
	/**
	 * Reads tempNumPrintPages. A null config, empty text or unparsable text gives 1, and parsed
	 * values are clamped to 1..3: "5" gives 3, "0" gives 1.
	 */
	private static int getPrintNums(TicketPrinterConfig config) {
		if(config == null) {
			return 1;
		}
		
		String pagesText = config.getTempNumPrintPages();
		if(pagesText == null || pagesText.length() == 0) {
			return 1;
		}
		
		int pages = 0;
		try {
			pages = Integer.parseInt(pagesText);
		}catch(Exception ex) {
			return 1;
		}
		
		if(pages < 1) {
			pages = 1;
		}else if(pages > 3) {
			pages = 3;
		}
		
		return pages;
	}
}
