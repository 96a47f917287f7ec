/*
 * Holds the outcome of one exit charge. It records the amount owed before reductions, period
 * multi-pass received and free amounts, discount, self-payments already made, deductions, cash
 * still due, and extra money tied to r_id and r_time. getActualCharge derives the net amount from
 * these, checkFreePayAlread folds session self-payments in and sets cash from that net amount, and
 * getCashAndArrears adds the r money to cash. Most BigDecimal getters return ZERO in place of
 * null.
 */
package com.brasavo.carpark.charge;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.framework.KeyValueEntry;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 收费信息对象定义
 */
public class Cost {
	
	/**
	 * Scale-2 zero returned in place of null; BigDecimal is immutable, so one shared instance
	 * serves every caller.
	 */
	public final static BigDecimal ZERO = new BigDecimal("0.00");
	
	private BigDecimal shouldCharged;
	
	private Date period_multi_start;
	
	private BigDecimal period_multi_received;
	
	private BigDecimal period_multi_free;
	
	private Date next_period_multi_start;
	
	private BigDecimal next_period_multi_cur;
	
	private BigDecimal discountMoney;
	
	private Date charge_start_time;
	
	private int chargeTimeMinutes;
	
	private Map<String, String> chargeDetail;
	
	/**
	 * 已支付金额
	 */
	private BigDecimal already_paid;
	
	/**
	 * 已支付时间
	 */
	private Date already_paid_time;
	
	/**
	 * 已支付方式
	 */
	private Integer already_paid_method;
	
	/**
	 * 已支付场景
	 */
	private Integer already_paid_scene;
	
	/**
	 * 计划离场时间
	 */
	private Date plan_leave_time;
	
	private Integer already_paid_charge_org;
	
	private List<CarparkPassSelfPay> alreadyPaidList;
	
	private List<CarparkPassDiscount> discountList;
	
	private List<Map<String, String>> areaChargeLenList;
	
	private Long r_id;
	
	private Long r_time;
	
	private BigDecimal rl_money;
	
	private BigDecimal ro_money;
	
	private BigDecimal cash;
	
	private BigDecimal deduct_money;
	
	/**
	 * Net amount due. shouldCharged is floored at zero, then period_multi_free and already_paid
	 * are each subtracted and floored at zero, then discountMoney is subtracted, and the result is
	 * rounded half up to two places. Example: 10.00 owed, 3.00 free, 5.00 paid and 4.00 discount
	 * give 7.00, then 2.00; the discount is cut to 2.00, giving 0.00. Comparisons go through
	 * doubleValue.
	 */
	public BigDecimal getActualCharge() {
		BigDecimal x = shouldCharged;
		if(x == null || x.doubleValue() < 0) {
			x = ZERO;
		}
		if(period_multi_free !=null && period_multi_free.doubleValue() > 0) {
			x = x.subtract(period_multi_free);
			if(x.doubleValue() < 0) {
				// When the free amount exceeds what is owed, the stored free amount is set to
				// shouldCharged and nothing remains. For example, 10.00 owed and 12.00 free leave
				// period_multi_free at 10.00 and x at 0.00. This writes the field, so later reads
				// see the capped value.
				period_multi_free = shouldCharged;
				x = ZERO;
			}
		}
		if(already_paid != null && already_paid.doubleValue() > 0) {
			x = x.subtract(already_paid);
			if(x.doubleValue() < 0) {
				x = ZERO;
			}
		}
		// discountMoney is clamped into the range zero to x and stored back, so calling this
		// method changes the discount that the other getters report.
		if(discountMoney != null) {
			if(discountMoney.doubleValue() < 0) {
				discountMoney = ZERO;
			}
			if(discountMoney.doubleValue() > x.doubleValue()) {
				discountMoney = x;
			}
			x = x.subtract(discountMoney);
		}
		return x.setScale(2, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * Takes the stay's self-payments that ApplicationService.loadOrderFreePay put into the session
	 * attribute ORDER_FREE_PAY as already paid (their sum, the last one's time, method, scene and
	 * charge org), and sets cash to what is then still to pay. Without that attribute the already
	 * paid fields are left as they are.
	 */
	public void checkFreePayAlread(PassSession session) {
		// The key is the last self-payment and the value is the full list. A list with a null key
		// is ignored entirely.
		KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> selfPays = session.getAttribute("ORDER_FREE_PAY");
		if(selfPays != null && selfPays.getKey() != null) {
			CarparkPassSelfPay last = selfPays.getKey();
			BigDecimal paid = ZERO;
			if(selfPays.getValue() != null) {
				for(CarparkPassSelfPay sp : selfPays.getValue()) {
					// Entries with a null paid amount add nothing to the sum.
					if(sp.getPaid_amount() != null) {
						paid = paid.add(sp.getPaid_amount());
					}
				}
			}
			already_paid = paid;
			already_paid_time = last.getPaid_time();
			already_paid_method = last.getPaid_method();
			already_paid_scene = last.getPay_scene();
			already_paid_charge_org = last.getCharge_org();
			plan_leave_time = last.getPlan_leave_time();
			alreadyPaidList = selfPays.getValue();
		}
		// This runs after the paid fields are filled, so getActualCharge subtracts them. A
		// deduction larger than the net charge gives cash 0.00; for example, net 8.00 minus a
		// 10.00 deduction. It also runs when the attribute is absent, and like any getActualCharge
		// call it may cap discountMoney and period_multi_free.
		BigDecimal x = getActualCharge().subtract(getDeduct_money());
		cash = x.doubleValue() < 0 ? ZERO : x;
	}
	
	/**
	 * Adds the period multi free amount and the discount. These reflect getActualCharge's caps
	 * only after that method has run.
	 */
	public BigDecimal getFreeMoney() {
		BigDecimal d = ZERO;
		if(period_multi_free != null) {
			d = d.add(period_multi_free);
		}
		if(discountMoney !=  null) {
			d = d.add(discountMoney);
		}
		return d.setScale(2, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * A null field reads as ZERO here, but getActualCharge reads the field itself and floors it.
	 */
	public BigDecimal getShouldCharged() {
		if(shouldCharged == null) return ZERO;
		return shouldCharged;
	}
	
	public void setShouldCharged(BigDecimal shouldCharged) {
		this.shouldCharged = shouldCharged;
	}
	
	public Date getPeriod_multi_start() {
		return period_multi_start;
	}
	
	public void setPeriod_multi_start(Date period_multi_start) {
		this.period_multi_start = period_multi_start;
	}
	
	public BigDecimal getPeriod_multi_received() {
		if(period_multi_received == null) return ZERO;
		return period_multi_received;
	}
	
	public void setPeriod_multi_received(BigDecimal period_multi_received) {
		this.period_multi_received = period_multi_received;
	}
	
	public BigDecimal getPeriod_multi_free() {
		if(period_multi_free == null) return ZERO;
		return period_multi_free;
	}
	
	public void setPeriod_multi_free(BigDecimal period_multi_free) {
		this.period_multi_free = period_multi_free;
	}
	
	public Date getNext_period_multi_start() {
		return next_period_multi_start;
	}
	
	public void setNext_period_multi_start(Date next_period_multi_start) {
		this.next_period_multi_start = next_period_multi_start;
	}
	
	public BigDecimal getNext_period_multi_cur() {
		if(next_period_multi_cur == null) return ZERO;
		return next_period_multi_cur;
	}
	
	public void setNext_period_multi_cur(BigDecimal next_period_multi_cur) {
		this.next_period_multi_cur = next_period_multi_cur;
	}
	
	public BigDecimal getDiscountMoney() {
		if(discountMoney == null) return ZERO;
		return discountMoney;
	}
	
	public void setDiscountMoney(BigDecimal discountMoney) {
		this.discountMoney = discountMoney;
	}

	public int getChargeTimeMinutes() {
		return chargeTimeMinutes;
	}

	public void setChargeTimeMinutes(int chargeTimeMinutes) {
		this.chargeTimeMinutes = chargeTimeMinutes;
	}
	
	public Map<String, String> getChargeDetail() {
		return chargeDetail;
	}
	
	public void setChargeDetail(Map<String, String> chargeDetail) {
		this.chargeDetail = chargeDetail;
	}

	public BigDecimal getAlready_paid() {
		if(already_paid == null) return ZERO;
		return already_paid;
	}
	
	public void setAlready_paid(BigDecimal already_paid) {
		this.already_paid = already_paid;
	}

	/**
	 * 这个就等于计费中心的应收，不管是线上还是线下，但是对于路外而言应该不需要欠费了
	 */
	public BigDecimal getCashAndArrears() {
		// With both r_id and r_time set, the r money is added to cash, and a null cash counts as
		// nothing; otherwise only cash is returned. Example: cash 4.00, rl_money 1.50 and ro_money
		// 2.00 give 7.50.
		if(r_id != null && r_time != null){
			BigDecimal mon = getR_money();
			if(cash == null){
				return mon;
			}else{
				return cash.add(mon);
			}
		}else{
			return getCash();
		}
	}

	public BigDecimal getArrears() {
		// Reports the r money only under the same r_id and r_time condition as getCashAndArrears.
		if(r_id != null && r_time != null){
			return getR_money();
		}else{
			return ZERO;
		}
	}

	public BigDecimal getR_money() {
		// Adds rl_money and ro_money, treating a null side as absent; both null give ZERO.
		if(rl_money == null && ro_money != null)
			return ro_money;
		else if(rl_money != null && ro_money == null)
			return rl_money;
		else if(rl_money != null && ro_money != null)
			return rl_money.add(ro_money);
		else
			return ZERO;
	}

	public BigDecimal getCash() {
		if(cash == null) return ZERO;
		return cash;
	}

	public void setCash(BigDecimal cash) {
		this.cash = cash;
	}

	public BigDecimal getDeduct_money() {
		if(deduct_money == null) return ZERO;
		return deduct_money;
	}

	public void setDeduct_money(BigDecimal deduct_money) {
		this.deduct_money = deduct_money;
	}

	public Date getCharge_start_time() {
		return charge_start_time;
	}

	public void setCharge_start_time(Date charge_start_time) {
		this.charge_start_time = charge_start_time;
	}

	public Integer getAlready_paid_method() {
		return already_paid_method;
	}

	public void setAlready_paid_method(Integer already_paid_method) {
		this.already_paid_method = already_paid_method;
	}

	public Date getAlready_paid_time() {
		return already_paid_time;
	}

	public void setAlready_paid_time(Date already_paid_time) {
		this.already_paid_time = already_paid_time;
	}

	public Integer getAlready_paid_scene() {
		return already_paid_scene;
	}

	public void setAlready_paid_scene(Integer already_paid_scene) {
		this.already_paid_scene = already_paid_scene;
	}

	public Integer getAlready_paid_charge_org() {
		return already_paid_charge_org;
	}

	public void setAlready_paid_charge_org(Integer already_paid_charge_org) {
		this.already_paid_charge_org = already_paid_charge_org;
	}

	public List<CarparkPassSelfPay> getAlreadyPaidList() {
		return alreadyPaidList;
	}

	public void setAlreadyPaidList(List<CarparkPassSelfPay> alreadyPaidList) {
		this.alreadyPaidList = alreadyPaidList;
	}

	public List<CarparkPassDiscount> getDiscountList() {
		return discountList;
	}

	public void setDiscountList(List<CarparkPassDiscount> discountList) {
		this.discountList = discountList;
	}

	public Date getPlan_leave_time() {
		return plan_leave_time;
	}

	public void setPlan_leave_time(Date plan_leave_time) {
		this.plan_leave_time = plan_leave_time;
	}

	public List<Map<String, String>> getAreaChargeLenList() {
		return areaChargeLenList;
	}

	public void setAreaChargeLenList(List<Map<String, String>> areaChargeLenList) {
		this.areaChargeLenList = areaChargeLenList;
	}
	
}
