/*
 * Carries the result of one charge calculation: a gross amount in shouldCharged plus the
 * deductions against it, which are the package-period free amount, money already paid and discount
 * money, with getActualCharge netting them down to the payable amount. A second group of fields
 * (r_id, r_time, rl_ and ro_ counts and money) records arrears, and getCashAndArrears and
 * getArrears include them only when both r_id and r_time are set. Most BigDecimal getters return
 * ZERO for a null field, while Date, List and Map getters can return null.
 */
package com.brasavo.carpark.charge;

import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassSelfPay;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Cost {
	/**
	 * Shared scale-2 zero returned by the null-safe getters; BigDecimal is immutable, so handing
	 * out the same instance is harmless.
	 */
	public final static BigDecimal ZERO = new BigDecimal("0.00");
	private BigDecimal shouldCharged; //应收金额,不管是否存在包期抵扣及折扣折让，金额都是算法核心处理出来的金额
	private Date period_multi_start; //当到达PERIOD_MULTI_CHARGE，记录日类型的一段起始，即区间开始时间，如果为null代表整个stay都没有存在包期日类型区间
	private BigDecimal period_multi_received;
	private BigDecimal period_multi_free; //免费期内免费金额,为0即代表不存在包期抵扣或免费期内有免费期减免
	private Date next_period_multi_start; //如果存在多个PERIOD_MULTI_CHARGE，下个日类型区域的开始时间(含结束当日时间)，如果为null，代表后面就不存在日类型的区间
	private BigDecimal next_period_multi_cur; //如果存在下个日类型区域，当前区域的剩余时间，如果为0.00则为当期达到小区间最大金额，否则小于最大值
	private BigDecimal discountMoney; //折扣金额
	private Date charge_start_time;
	private int chargeTimeMinutes; //计费时长，去掉免费期不产生费用的部分，如果为0，表示全部免费
	private Map<String, String> chargeDetail;
	private BigDecimal already_paid;
	private Date already_paid_time;
	private Integer already_paid_method;
	private Integer already_paid_scene;
	private Integer already_paid_charge_org;
	private List<CarparkPassSelfPay> alreadyPaidList; //用于路内计费显示每个的已缴费金额
	private List<CarparkPassDiscount> discountList; //用于路内计费显示每个的优惠券信息，主要是折扣金额
	private List<Map<String,String>> areaChargeLenList; //用于路外算法二级上下文计费计算缓存复位数据，仅是路内使用
	private Long r_id;
	private Long r_time;
	private Integer rl_count;
	private BigDecimal rl_money;
	private Integer ro_count;
	private BigDecimal ro_money;
	private BigDecimal cash;
	private BigDecimal deduct_money;

	/**
	 * Deducts in a fixed order: free amount, then already paid, then discount, clamping at zero
	 * after each step. For example, shouldCharged 10.00, free 3.00, paid 5.00 and discount 4.00
	 * give 7.00, then 2.00, then a discount capped to 2.00 and a result of 0.00. This method also
	 * rewrites period_multi_free and discountMoney, so getFreeMoney returns different values
	 * depending on whether it runs before or after this call.
	 */
	public BigDecimal getActualCharge() {
		BigDecimal x = shouldCharged;
		if(x == null || x.doubleValue() < 0.00){
			x = ZERO;
		}
		if(period_multi_free != null && period_multi_free.doubleValue() > 0.00){
			x = x.subtract(period_multi_free);
			if(x.doubleValue() < 0.00){
				// When the free amount exceeds the gross (shouldCharged 6.00, free 8.00), the
				// stored free amount is cut back to shouldCharged, so that getFreeMoney afterwards
				// reports 6.00 rather than 8.00.
				period_multi_free = shouldCharged;
				x = ZERO;
			}
		}
		// Unlike the free amount, an oversized already_paid is not rewritten; only the running
		// total is clamped at zero.
		if(already_paid != null && already_paid.doubleValue() > 0.00){
			x = x.subtract(already_paid);
			if(x.doubleValue() < 0.00){
				x = ZERO;
			}
		}
		if(discountMoney != null){//含抹零折扣折让
			// A negative discount is reset to zero in the field itself, not just for this
			// calculation.
			if(discountMoney.doubleValue() < 0.00){
				discountMoney = ZERO;
			}
			// Caps the discount at whatever is still owed after the free amount and payments. The
			// stored value is lowered to match, so it then shows the discount that was actually
			// applied.
			if(discountMoney.doubleValue() > x.doubleValue()){//优惠的金额不能超过总支付的
				discountMoney = x;
			}
			x = x.subtract(discountMoney);
		}
		// shouldCharged may arrive with any scale, so the result is normalised to two decimals,
		// rounding half-up.
		return x.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * 获取优惠免费等不需要缴费的金额
	 */
	public BigDecimal getFreeMoney() {
		// Adds the free amount and discount money; already_paid is left out because it is money
		// received, not money waived. Both fields are only capped once getActualCharge has run.
		BigDecimal d = ZERO;
		if(period_multi_free != null){
			d = d.add(period_multi_free);//总共优惠的免费期免费金额
		}
		if(discountMoney != null){
			d = d.add(discountMoney);//含抹零折扣折让
		}
		return d.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Returns ZERO for null but passes a negative value through unchanged, whereas getActualCharge
	 * treats a negative gross as zero.
	 */
	public BigDecimal getShouldCharged() {
		if (shouldCharged == null)
			return ZERO;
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
		if (period_multi_received == null) {
			return ZERO;
		}
		return period_multi_received;
	}

	public void setPeriod_multi_received(BigDecimal period_multi_cur) {
		this.period_multi_received = period_multi_cur;
	}

	public BigDecimal getPeriod_multi_free() {
		if (period_multi_free == null) {
			return ZERO;
		}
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
		if (next_period_multi_cur == null) {
			return ZERO;
		}
		return next_period_multi_cur;
	}

	public void setNext_period_multi_cur(BigDecimal next_period_multi_cur) {
		this.next_period_multi_cur = next_period_multi_cur;
	}

	public BigDecimal getDiscountMoney() {
		if (discountMoney == null) {
			return ZERO;
		}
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


	/**
	 * 用于在出口等方面显示计费明细，不是所有算法都有的
	 */
	public Map<String, String> getChargeDetail() {
		return chargeDetail;
	}

	public void setChargeDetail(Map<String, String> chargeDetail) {
		this.chargeDetail = chargeDetail;
	}

	public BigDecimal getAlready_paid() {
		if (already_paid == null) {
			return ZERO;
		}
		return already_paid;
	}

	public void setAlready_paid(BigDecimal already_paid) {
		this.already_paid = already_paid;
	}

	/**
	 * 这个就等于计费中心的应收，不管是线上还是线下，但是对于路外而言应该不需要欠费了
	 */
	public BigDecimal getCashAndArrears() {
		// The arrears are added to the current cash only when both r_id and r_time are set. For
		// example, cash 5.00 with rl_money 3.00 and ro_money 2.00 yields 10.00; without that pair,
		// the result is the cash alone, or ZERO when cash is null.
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
		// Uses the same r_id and r_time gate as getCashAndArrears, so the two methods agree on
		// whether arrears exist.
		if(r_id != null && r_time != null){
			return getR_money();
		}else{
			return ZERO;
		}
	}

	/**
	 * 记录当前最新缴费时的收现金额，用于计算找零
	 */
	public BigDecimal getCash() {
		if (cash == null) {
			return ZERO;
		}
		return cash;
	}

	public void setCash(BigDecimal cash) {
		this.cash = cash;
	}

	/**
	 * 抵扣金额，为null时返回0.00
	 */
	public BigDecimal getDeduct_money() {
		if (deduct_money == null) {
			return ZERO;
		}
		return deduct_money;
	}

	public void setDeduct_money(BigDecimal deduct_money) {
		this.deduct_money = deduct_money;
	}

	/**
	 * 计费算法的计费起始时间
	 */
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

	public List<Map<String, String>> getAreaChargeLenList() {
		return areaChargeLenList;
	}

	public void setAreaChargeLenList(List<Map<String, String>> areaChargeLenList) {
		this.areaChargeLenList = areaChargeLenList;
	}

	public Long getR_id() {
		return r_id;
	}

	public void setR_id(Long r_id) {
		this.r_id = r_id;
	}

	public Long getR_time() {
		return r_time;
	}

	public void setR_time(Long r_time) {
		this.r_time = r_time;
	}

	public BigDecimal getR_money() {
		// Sums whichever of rl_money and ro_money are non-null, returning the stored instance as
		// is when only one is set (rl 3.00, ro null gives 3.00) and ZERO when both are null.
		if(rl_money == null && ro_money != null)
			return ro_money;
		else if(rl_money != null && ro_money == null)
			return rl_money;
		else if(rl_money != null && ro_money != null)
			return rl_money.add(ro_money);
		else
			return ZERO;
	}

    public Integer getR_count() {
        // Counts go through the null-safe getters, so a missing rl_count or ro_count adds 0
        // instead of throwing on unboxing.
        return getRl_count() + getRo_count();
    }

	public Integer getRl_count() {
		return rl_count == null ? 0 : rl_count;
	}

	public void setRl_count(Integer rl_count) {
		this.rl_count = rl_count;
	}

	public BigDecimal getRl_money() {
		return rl_money == null ? ZERO : rl_money;
	}

	public void setRl_money(BigDecimal rl_money) {
		this.rl_money = rl_money;
	}

	public Integer getRo_count() {
		return ro_count == null ? 0 : ro_count;
	}

	public void setRo_count(Integer ro_count) {
		this.ro_count = ro_count;
	}

	public BigDecimal getRo_money() {
		return ro_money == null ? ZERO : ro_money;
	}

	public void setRo_money(BigDecimal ro_money) {
		this.ro_money = ro_money;
	}
}
