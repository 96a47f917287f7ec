package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Action("/manage")
public class CarparkRecordSearchAction
{
	/**
	 * Builds a one-line-per-payment summary. Returns null for a null or empty list.
	 */
	private String getSelfPayListDes(List<CarparkTransaction> transactionList)
	{
		if(transactionList==null || transactionList.isEmpty()) return null;
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		String lineBreak = "<br>";
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());	
		for(CarparkTransaction t : transactionList)
		{
			// Rows with scene 0 and method 0 or 1 are left out of the self-pay summary. If every
			// row is skipped, the result is the label followed by an empty detail.
			if(t.getPay_method()==0 && t.getPay_scene()==0) continue;
			if(t.getPay_method()==1 && t.getPay_scene()==0) continue;
			// Entries are joined with HTML line breaks, so the caller must render this text as
			// HTML.
			if(sbr.length()>0) sbr.append(lineBreak);
			sbr.append('[');
			String payMethod = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(t.getPay_method());
			String payScene = ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(t.getPay_scene());
			// A pay method missing from the cached map is appended as the text "null".
			sbr.append(payMethod).append(": ").append(t.getTran_money());
			if(payScene!=null && payScene.length() > 0)
			{
				 sbr.append(separator).append(payScene);
			}
			if(t.getTran_time()!=null)
			{
				sbr.append(separator);
				sbr.append(dateFormat.format(t.getTran_time()));
			}
			sbr.append(']');
		}
		String detail = sbr.toString();
		String text = new StringBuilder(String.valueOf(L.get("labelPaymentDetails"))).append(": ").append(detail).toString();
		return text;
	}
	
	/**
	 * Finds this entry's transactions in the current project and carpark, matched on passport and
	 * enter_time. Medium type is matched only when the record has one. Results are ordered by
	 * tran_time, which getSelfPayListDes keeps.
	 */
	private List<CarparkTransaction> getTranscaList(CarparkPassRecord record)
	{
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);	
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();			
		List<CarparkTransaction> transactionList0 = null;
		SearchParam sp = new SearchParam();
		sp.addEQ("passport_number", record.getPassport_number());
		if(record.getMedium_type()!=null)
		{
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time()).addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
		sp.addEQ("service_type", 0);
		sp.setOrerbySql("tran_time");
		transactionList0 = daoService.selectList(sp, CarparkTransaction.class, null);
		return transactionList0;
	}
	/**
	 * Describes the single payment stored on the pass record. When the method has no mapped name,
	 * it falls back to the generic amount label.
	 */
	private String getSelfPayInfo(CarparkPassRecord record)
	{
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());			
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";	
		sbr.append(new StringBuilder(String.valueOf(L.get("labelPaymentDetails"))).append(": ").toString());
		sbr.append('[');
		String payMethod = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(record.getAlready_paid_method());
		String payScene = ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(record.getAlready_paid_scene());
		if(payMethod!=null && payMethod.length()>0)
		{
			sbr.append(payMethod).append(": ").append(record.getAlready_paid());
		}
		else
		{
			sbr.append(L.get("paymentAmount")).append(": ").append(record.getAlready_paid());
		}
		if(payScene!=null && payScene.length() > 0)
		{
			 sbr.append(separator).append(payScene);
		}
		if(record.getAlready_paid_time()!=null)
		{
			sbr.append(separator).append(dateFormat.format(record.getAlready_paid_time()));
		}
		sbr.append(']');	
		return sbr.toString();
	}	
	
	/**
	 * Returns null for a null or empty list. Otherwise each discount is bracketed and the entries
	 * are separated by HTML line breaks.
	 */
	private String getDiscountListDes(List<CarparkDiscountRecord> discountList)
	{
		if(discountList==null || discountList.isEmpty()) return null;
		
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		String lineBreak = "<br>";
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
	
		for(CarparkDiscountRecord d : discountList)
		{
			if(sbr.length()>0) sbr.append(lineBreak);
			sbr.append('[');
			sbr.append(d.getDiscount_project_name());
			if(d.getDiscount_method()!=null && d.getDiscount_value()!=null)
			{
				ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				sbr.append(" ").append('(').append(appService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value())).append(')');
			}
			if(d.getDiscount_merchant_no()!=null && d.getDiscount_merchant_no().length() > 0)
			{				
				// Merchant "0" together with the built-in carpark merchant name marks the
				// carpark's own discount. A null source shows that name, sources 1 and anything
				// other than 0 show the time, and source 0 shows nothing extra.
				if("0".equals(d.getDiscount_merchant_no()) && Constants.getCarparkDisocuntMerchantName().equals(d.getDiscount_merchant_name()))
				{
					if(d.getDiscount_source()!=null)
					{	
						if(d.getDiscount_source()==1)
						{
							if(d.getDiscount_time()!=null)
							{
								sbr.append(separator);
								sbr.append(dateFormat.format(d.getDiscount_time()));
							}
						}
						else if(d.getDiscount_source()!=0)
						{
							if(d.getDiscount_time()!=null)
							{
								sbr.append(separator);
								sbr.append(dateFormat.format(d.getDiscount_time()));
							}
						}
					}
					else
					{
						sbr.append(separator);
						sbr.append(Constants.getCarparkDisocuntMerchantName());					
					}			
				}
				else 
				{		
					if(d.getDiscount_time()!=null)
					{
						sbr.append(separator);
						sbr.append(dateFormat.format(d.getDiscount_time()));
					}
				}				
			}
			sbr.append(']');			
		}
		
		String detail = sbr.toString();
		String text = new StringBuilder(String.valueOf(L.get("labelDiscountDetails"))).append(": ").append(detail).toString();
		return text;
	}
	
	private List<CarparkDiscountRecord> getDiscoutList(CarparkPassRecord record)
	{
		List<CarparkDiscountRecord> discountList = null;	
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);	
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();			
		Calendar calendar = Calendar.getInstance();
		calendar.set(2018, 0, 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Converts the entry time to whole minutes since local midnight on 1 Jan 2018; the months
		// argument is zero-based, so 0 means January. Example: entering at 00:10 on 2 Jan 2018
		// gives 1450. A null entry time throws here, so callers must pass a record that has one.
		int minute = (int)TimeUnit.MILLISECONDS.toMinutes(record.getEnter_time().getTime() - calendar.getTimeInMillis());
			
		SearchParam sp = new SearchParam().addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
		sp.addEQ("passport_number", record.getPassport_number());
		// Strictly earlier entries only; discounts for this exact entry come from the second
		// query, so the two result sets do not overlap on enter_time.
		sp.addLT("enter_time", record.getEnter_time());
		// Picks up method-3 discounts from earlier entries whose discount_value is still greater
		// than this entry's minute count. The value is compared as a minute count on the same 2018
		// scale.
		sp.addEQ("discount_method", 3).addGT("discount_value", minute);
		sp.setOrerbySql("discount_time");
		if(record.getMedium_type()!=null)
		{
			sp.addEQ("medium_type", record.getMedium_type());
		}
		discountList = daoService.selectList(sp, CarparkDiscountRecord.class, null);
			
		// A fresh SearchParam is needed because the first one carries the LT and discount_method
		// filters.
		sp = new SearchParam();		
		sp.addEQ("passport_number", record.getPassport_number());
		if(record.getMedium_type()!=null)
		{
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time()).addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
		sp.setOrerbySql("discount_time");
		List<CarparkDiscountRecord> l = daoService.selectList(sp, CarparkDiscountRecord.class, null);		
		if(l!=null && !l.isEmpty())
		{
			if(discountList!=null && !discountList.isEmpty())
			{
				// Carried-over discounts come first, then this entry's own, each block in
				// discount_time order. The combined list is not re-sorted.
				discountList.addAll(l);
			}
			else
			{
				discountList = l;
			}
		}

		return discountList;
	}	
	
	private String getDicountInfo(CarparkPassRecord record)
	{
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());		
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		
		sbr.append(new StringBuilder(String.valueOf(L.get("labelDiscountDetails"))).append(": ").toString());
		sbr.append('[');
		sbr.append(record.getDiscount_project_name());
		if(record.getDiscount_method()!=null && record.getDiscount_value()!=null)
		{
			ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			sbr.append(' ').append('(').append(appService.getDiscountValueDes(record.getDiscount_method(), record.getDiscount_value())).append(')');
		}
		if(record.getDiscount_merchant_no()!=null && record.getDiscount_merchant_no().length() > 0)
		{				
			// Same display rules as the list form in getDiscountListDes, applied to the discount
			// stored on the pass record itself.
			if("0".equals(record.getDiscount_merchant_no()) && Constants.getCarparkDisocuntMerchantName().equals(record.getDiscount_merchant_name()))
			{
				if(record.getDiscount_source()!=null)
				{	
					if(record.getDiscount_source()==1)
					{
						if(record.getDiscount_time()!=null)
						{
							sbr.append(separator);
							sbr.append(dateFormat.format(record.getDiscount_time()));
						}
					}
					else if(record.getDiscount_source()!=0)
					{
						if(record.getDiscount_time()!=null)
						{
							sbr.append(separator);
							sbr.append(dateFormat.format(record.getDiscount_time()));
						}
					}
				}
				else
				{
					sbr.append(separator);
					sbr.append(Constants.getCarparkDisocuntMerchantName());					
				}			
			}
			else 
			{		
				if(record.getDiscount_time()!=null)
				{
					sbr.append(separator);
					sbr.append(dateFormat.format(record.getDiscount_time()));
				}
			}				
		}
		sbr.append(']');	
		return sbr.toString();
	}

	private String getPeriodChageInfo(CarparkPassRecord record)
	{
		// Needs both the current and the next period starts. Without them there is nothing to
		// describe, so it returns null.
		if(record.getPeriod_multi_start()==null || record.getNext_period_multi_start()==null)	return null;
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());		
		sbr.append(L.get("labelPeriodStart")).append(": ").append(df.format(record.getPeriod_multi_start()));
		
		
		sbr.append(separator).append(L.get("labelReceivedBefore")).append(": ").append(ServiceUtil.getMoneyStr(record.getPeriod_multi_received()==null?Constants.MONEY_ZERO:record.getPeriod_multi_received()));
		// Equal start instants mean the period did not roll over during this stay, so only the
		// cumulative amount and the offer are shown. A different start adds the new period's begin
		// time and its accumulation. Null amounts print as zero.
		if(record.getPeriod_multi_start().getTime()!=record.getNext_period_multi_start().getTime())
		{
			sbr.append(separator).append(L.get("labelThisParkingOffer")).append(": ").append(ServiceUtil.getMoneyStr(record.getPeriod_multi_free()==null?Constants.MONEY_ZERO:record.getPeriod_multi_free()));		
			sbr.append(separator).append(L.get("labelNewPeriodBegin")).append(": ").append(df.format(record.getNext_period_multi_start()));
		
			sbr.append(separator).append(L.get("labelNewPeriodAccumulation")).append(": ").append(ServiceUtil.getMoneyStr(record.getNext_period_multi_cur()==null?Constants.MONEY_ZERO:record.getNext_period_multi_cur()));
		}
		else
		{
			sbr.append(separator).append(L.get("labelThisTimeCumulative")).append(": ").append(ServiceUtil.getMoneyStr(record.getNext_period_multi_cur()==null?Constants.MONEY_ZERO:record.getNext_period_multi_cur()));
			sbr.append(separator).append(L.get("labelThisParkingOffer")).append(": ").append(ServiceUtil.getMoneyStr(record.getPeriod_multi_free()==null?Constants.MONEY_ZERO:record.getPeriod_multi_free()));	
		}
		String text = sbr.toString();
		return text;
	}	
	
	/**
	 * lineTip is an out-parameter. Slot 0 receives the temporary-space tip when a taken plate and
	 * its entry time exist, so the caller must pass an array of at least length 1. Otherwise the
	 * slot is left untouched.
	 */
	private String getChageInfo(CarparkPassRecord record, String[] lineTip)
	{		
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		sbr.append(L.get("parkingCharge")).append(": ");
		BigDecimal should = record.getExit_should_charge();
		if(should==null) should = Constants.MONEY_ZERO;
		sbr.append(ServiceUtil.getMoneyStr(should));

		BigDecimal periodFree = record.getPeriod_multi_free();
		// Each deduction line appears only when it is positive. Zero or null amounts are omitted
		// rather than printed as 0.
		if(periodFree!=null && periodFree.doubleValue() > 0) 
		{
			sbr.append(separator).append(L.get("labelPeriodDiscount")).append(": ");
			sbr.append(ServiceUtil.getMoneyStr(periodFree));
		}
		if(record.getDiscount_money()!=null && record.getDiscount_money().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("labelDiscount")).append(": ").append(ServiceUtil.getMoneyStr(record.getDiscount_money()));
		}
		boolean hasPaid = false;
		if(record.getAlready_paid()!=null && record.getAlready_paid().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("tollHousePayment")).append(": ").append(ServiceUtil.getMoneyStr(record.getAlready_paid()));
			hasPaid = true;
		}
		if(record.getCash_pay()!=null && record.getCash_pay().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("labelExitCash")).append(": ").append(ServiceUtil.getMoneyStr(record.getCash_pay()));
			hasPaid = true;
		}
		if(record.getDeduct_money()!=null && record.getDeduct_money().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("labelExitDeduction")).append(": ").append(ServiceUtil.getMoneyStr(record.getDeduct_money()));
			hasPaid = true;
		}
		// When no payment of any kind is above zero, an explicit zero payment line is shown so the
		// summary always states a payment.
		if(!hasPaid)
		{
			sbr.append(separator).append(L.get("labelPayment")).append(": ").append(ServiceUtil.getMoneyStr(Constants.MONEY_ZERO));
		}
		if(record.getEnter_time()!=null)
		{
			if(record.getExit_fee_time_length()!=null)
			{
				ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				sbr.append("; ").append(L.get("chargeTime")).append(": ");
				sbr.append(appService.getTimeLenDes(record.getExit_fee_time_length()));
				// The charge start is shown only when billing began at a different instant than
				// the entry, for example when the charge was taken over from another plate.
				if(record.getExit_fee_start_time()!=null && record.getExit_fee_start_time().getTime()!=record.getEnter_time().getTime())
				{
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
					sbr.append(separator).append(L.get("chargeStart")).append(": ").append(df.format(record.getExit_fee_start_time()));
					if(record.getTake_plate_number()!=null && record.getTake_plate_number().length() > 0)
					{
						sbr.append(" (").append(record.getTake_plate_number()).append(")");
					}
				}
			}
			if(record.getTake_plate_number()!=null && record.getTake_plate_number().length() > 0 && record.getTake_enter_time() != null)
			{
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
				String tipText = L.get("temporarySpacesCharged", df.format(record.getTake_enter_time()), record.getTake_plate_number());
				lineTip[0] = tipText;
			}			
		}
		return sbr.toString();
	}
	
	private String getCarInfo(CarparkPassRecord record)
	{
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		sbr.append(record.getPassport_type_name());
		if(record.getExit_car_type_name()!=null && record.getExit_car_type_name().length() > 0)
		{
			sbr.append(separator).append(record.getExit_car_type_name());
		}		
		if(record.getPlate_color()!=null && record.getPlate_color().length() > 0)
		{
			sbr.append(separator).append(record.getPlate_color());
		}
		if(record.getExit_valid_date()!=null)
		{
			sbr.append(separator);
			DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			sbr.append(new StringBuilder(String.valueOf(L.get("expiryDate"))).append(": ").toString()).append(df2.format(record.getExit_valid_date()));
		}
		if(record.getPass_type()!=null && record.getPass_type()==1 && record.getExit_balance()!=null)
		{
			sbr.append(separator);
			sbr.append(new StringBuilder(String.valueOf(L.get("balance"))).append(": ").toString()).append(record.getExit_balance());
		}
		String text = "";
		Integer pass_state_value = record.getPass_state_value();
		// Only the listed states 6, 7, 8, 4 and 1 produce text. Other positive values add nothing.
		if(pass_state_value != null && pass_state_value > 0)
		{
			if(pass_state_value == 6)
			{
				text = L.get("blacklistCar");
			}
			else if(pass_state_value == 7)
			{
				text = L.get("notEnabled");		
			}
			else if(pass_state_value == 8)
			{
				text = L.get("disabled");					
			}
			else if(pass_state_value == 4)
			{
				text = L.get("monthlyPassExpired");		
			}
			else if(pass_state_value == 1)
			{
				text = L.get("forbitExit");		
			}
		}	
		if(text!=null && text.length() > 0)
		{
			sbr.append(separator).append(text);
		}
		if(record.getCar_owner_name()!=null && record.getCar_owner_name().length() > 0)
		{
			sbr.append(separator);
			sbr.append(L.get("carOwner")).append(": ").append(record.getCar_owner_name());
			if(record.getCar_owner_addr()!=null && record.getCar_owner_addr().length() > 0)
			{
				sbr.append(' ');
				sbr.append('[').append(record.getCar_owner_addr()).append(']');
			}
		}
		if(record.getCar_color()!=null && record.getCar_color().length() > 0)
		{
			sbr.append(separator);
			sbr.append(record.getCar_color());
		}
		if(record.getCar_logo()!=null && record.getCar_logo().length() > 0)
		{
			// The color and logo are meant to read as one item, so the separator goes before the
			// logo only when no color was written.
			if(record.getCar_color()==null || record.getCar_color().length() == 0) sbr.append(separator);
			sbr.append(record.getCar_logo());
		}
		// The exit remark is shown only once the car has exited.
		if(record.getExit_time()!=null && record.getExit_remark()!=null && record.getExit_remark().length()> 0)
		{
			sbr.append(separator).append(record.getExit_remark());
		}
		return sbr.toString();
	}

	/**
	 * Returns the first matching label in a fixed priority order. The exit lane state comes first,
	 * then an exit plate that disagrees with its registered or OBU plate, then a missing entry,
	 * then an entry/exit plate mismatch, then an entry plate disagreement, and then the entry lane
	 * state. Label 1 is used when nothing matches.
	 */
	private String getExceptionInfo(CarparkPassRecord record)
	{
		Integer lanState = record.getExit_lan_state();
		
		if(lanState != null)
		{
			if(lanState == 1)
			{
				return L.get("exitDetialLabel7");
			}
			else if(lanState == 2)
			{
				return L.get("exitDetialLabel8");				
			}
			else if(lanState == 3)
			{
				return L.get("exitDetialLabel9");				
			}
		}	
		String exitEqplate = record.getExit_reg_plate();
		// The registered plate takes precedence, and the OBU plate is used only when it is absent
		// or empty.
		if(exitEqplate == null || exitEqplate.length() == 0)
		{
			exitEqplate = record.getExit_obu_plate();
		}		
		String exitPlate = record.getExit_plate();
		// Null plates are treated as empty strings so the equals comparisons below cannot throw.
		if(exitPlate == null) exitPlate = "";
		if(exitEqplate!=null && exitEqplate.length() > 0 && !exitEqplate.equals(exitPlate))
		{
			return L.get("exitDetialLabel10");
		}
		if(record.getEnter_time() == null)
		{
			return L.get("exitDetialLabel6");			
		}
		String enterPlate = record.getEnter_plate();
		if(enterPlate == null) enterPlate = "";
		if(!enterPlate.equals(exitPlate))
		{
			return L.get("exitDetialLabel5");							
		}
		String enterEqplate = record.getEnter_reg_plate();
		if(enterEqplate == null || enterEqplate.length() == 0)
		{
			enterEqplate = record.getEnter_obu_plate();
		}		
		if(enterEqplate!=null && enterEqplate.length() > 0 && !enterEqplate.equals(enterPlate))
		{
			return L.get("exitDetialLabel11");							
		}		
		
		lanState = record.getEnter_lan_state();
		if(lanState != null)
		{
			if(lanState == 1)
			{
				return L.get("exitDetialLabel4");				
			}
			else if(lanState == 2)
			{
				return L.get("exitDetialLabel3");				
			}
			else if(lanState == 3)
			{
				return L.get("exitDetialLabel2");				
			}
		}
		return L.get("exitDetialLabel1");				
	}
}
