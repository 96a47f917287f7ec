package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Action("/manage")
public class CarparkRecordSearchAction {
	private String getSelfPayListDes(List<CarparkTransaction> transactionList) {
		if (transactionList != null && !transactionList.isEmpty()) {
			StringBuilder sbr = new StringBuilder(128);
			char z = '，';
			char x = '、';
			for (CarparkTransaction t : transactionList) {
				// Rows with scene 0 and method 0 or 1 are left out of the detail. If every row is
				// skipped, the result is the bare header.
				if (t.getPay_method() == 0 && t.getPay_scene() == 0) {
					continue;
				} else if (t.getPay_method() == 1 && t.getPay_scene() == 0) {
					continue;
				}
				// The separator goes only between items, never before the first one.
				if (sbr.length() > 0) {
					sbr.append(x);
				}
				sbr.append('[');
				// Codes come from the cached config maps; a code missing from the map gives null,
				// and "null" is appended as the method text.
				String payMethod = ServiceUtil.getServiceContext()
						.getDBConfigCache().getPayMethodMap()
						.get(t.getPay_method());
				String payScene = ServiceUtil.getServiceContext()
						.getDBConfigCache().getPaySceneMap()
						.get(t.getPay_scene());
				String payOrg = ServiceUtil.getServiceContext()
						.getDBConfigCache().getChargeOrgMap()
						.get(t.getCharge_org());

				sbr.append(payMethod).append('：').append(t.getTran_money());
				if (payScene != null && payScene.length() > 0) {
					sbr.append(z).append(payScene);
				}
				if (payOrg != null && payOrg.length() > 0) {
					sbr.append(z).append(payOrg);
				}
				if (t.getTran_time() != null) {
					// A new formatter is made for each use, so no SimpleDateFormat instance is
					// shared between calls.
					sbr.append(z).append(
							new SimpleDateFormat("yy/MM/dd HH:mm:ss")
									.format(t.getTran_time()));
				}
				sbr.append(']');
			}
			String v = sbr.toString();
			return "场内已支付明细：" + v;
		}
		// Null, not an empty string, means no payments, so callers can tell "none" apart from
		// "present".
		return null;
	}

	private List<CarparkTransaction> getTranscaList(CarparkPassRecord record) {
		CommonDaoService daoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();

		List<CarparkTransaction> transactionList0 = null;
		SearchParam sp = new SearchParam();
		// The visit is keyed by passport, entry time, project and carpark; the medium type narrows
		// it only when known.
		sp.addEQ("passport_number", record.getPassport_number());
		if (record.getMedium_type() != null) {
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time())
				.addEQ("project_id", projectId)
				.addEQ("carpark_id", carparkId);
		// Only service_type 0 rows are listed, in payment-time order.
		sp.addEQ("service_type", 0);
		sp.setOrerbySql("tran_time");
		transactionList0 = daoService.selectList(sp,
				CarparkTransaction.class, null);

		return transactionList0;
	}

	/**
	 * Builds the same text as the list form, but for the single already-paid amount held on the
	 * record itself.
	 */
	private String getSelfPayInfo(CarparkPassRecord record) {
		StringBuilder sbr = new StringBuilder(128);
		char z = '，';
		sbr.append("场内已支付明细：").append('[');
		String payMethod = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPayMethodMap().get(record.getAlready_paid_method());
		String payScene = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPaySceneMap().get(record.getAlready_paid_scene());
		String payOrg = ServiceUtil.getServiceContext().getDBConfigCache()
				.getChargeOrgMap().get(record.getAlready_paid_charge_org());

		sbr.append(payMethod).append('：').append(record.getAlready_paid());
		if (payScene != null && payScene.length() > 0) {
			sbr.append(z).append(payScene);
		}
		if (payOrg != null && payOrg.length() > 0) {
			sbr.append(z).append(payOrg);
		}
		if (record.getAlready_paid_time() != null) {
			sbr.append(z).append(
					new SimpleDateFormat("yy/MM/dd HH:mm:ss")
							.format(record.getAlready_paid_time()));
		}
		sbr.append(']');
		return sbr.toString();
	}

	private String getDiscountListDes(List<CarparkDiscountRecord> discountList) {
		if (discountList != null && !discountList.isEmpty()) {
			StringBuilder sbr = new StringBuilder(128);
			char z = '，';
			String x = "、";
			for (CarparkDiscountRecord d : discountList) {
				if (sbr.length() > 0) {
					sbr.append(x);
				}
				sbr.append('[');
				sbr.append(d.getDiscount_project_name());
				if (d.getDiscount_method() != null
						&& d.getDiscount_value() != null) {
					ApplicationService appService = (ApplicationService) ServiceUtil
							.getServiceContext().getService(
									ApplicationService.class);
					sbr.append('(')
							.append(appService.getDiscountValueDes(
									d.getDiscount_method(),
									d.getDiscount_value())).append(')');
				}

				if (d.getDiscount_merchant_no() != null
						&& d.getDiscount_merchant_no().length() > 0) {
					// Merchant "0" named "车场管理" is the carpark itself. Source 1 and other non-zero
					// sources show the time; source 0 shows none.
					if ("0".equals(d.getDiscount_merchant_no())
							&& "车场管理".equals(d.getDiscount_merchant_name())) {
						if (d.getDiscount_source() != null) {
							if (d.getDiscount_source() == 1) {
								sbr.append(z).append("管理处打折");
								if (d.getDiscount_time() != null) {
									sbr.append(z).append(
											new SimpleDateFormat(
													"yy/MM/dd HH:mm:ss")
													.format(d
															.getDiscount_time()));
								}
							} else if (d.getDiscount_source() == 0) {
								sbr.append(z).append("离场岗亭处打折");
							} else {
								sbr.append(z).append("管理员云端打折");
								if (d.getDiscount_time() != null) {
									sbr.append(z).append(
											new SimpleDateFormat(
													"yy/MM/dd HH:mm:ss")
													.format(d
															.getDiscount_time()));
								}
							}
						} else {
							sbr.append(z).append("车场管理");
						}
					} else {
						// The merchant name is appended as is, so a null name prints "null" here.
						// The single-record form below swaps it for "".
						sbr.append(z).append(d.getDiscount_merchant_name())
								.append("打折");
						if (d.getDiscount_time() != null) {
							sbr.append(z).append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(d.getDiscount_time()));
						}
					}
				}
				sbr.append(']');

			}
			String v = sbr.toString();
			return "折扣明细：" + v;
		}
		return null;
	}

	/**
	 * Both queries need a non-null entry time; getTime() is called on it unguarded.
	 */
	private List<CarparkDiscountRecord> getDiscoutList(CarparkPassRecord record) {
		List<CarparkDiscountRecord> discouList0 = null;
		CommonDaoService daoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();

		Calendar cl = Calendar.getInstance();
		cl.set(2018, 0, 1, 0, 0, 0);
		cl.set(Calendar.MILLISECOND, 0);// 基准时间
		// Minutes since the base time are compared against discount_value below; an entry at
		// 2018-01-02 00:00 local time gives 1440.
		int minute = (int) (TimeUnit.MILLISECONDS.toMinutes(record
				.getEnter_time().getTime() - cl.getTimeInMillis()));

		// Picks method-3 discounts given before this entry whose value lies past the entry minute,
		// so they still reach this visit. The medium filter is added after the ordering but is
		// still part of the query.
		SearchParam sp = new SearchParam()
				.addEQ("project_id", projectId)
				.addEQ("carpark_id", carparkId)
				.addEQ("passport_number", record.getPassport_number())
				.addLT("enter_time", record.getEnter_time())
				.addEQ("discount_method", 3)
				.addGT("discount_value", minute);
		sp.setOrerbySql("discount_time");
		if (record.getMedium_type() != null) {
			sp.addEQ("medium_type", record.getMedium_type());
		}

		discouList0 = daoService.selectList(sp, CarparkDiscountRecord.class,
				null);

		// A second query takes the discounts tied to this exact entry time. Its rows are appended
		// after the earlier ones, so the two sorted groups stay apart and are not re-sorted
		// together.
		sp = new SearchParam();
		sp.addEQ("passport_number", record.getPassport_number());
		if (record.getMedium_type() != null) {
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time())
				.addEQ("project_id", projectId)
				.addEQ("carpark_id", carparkId);

		sp.setOrerbySql("discount_time");

		List<CarparkDiscountRecord> l = daoService.selectList(sp,
				CarparkDiscountRecord.class, null);
		if (l != null && !l.isEmpty()) {
			if (discouList0 != null && !discouList0.isEmpty()) {
				// This mutates the list returned by the first query, so that list must be
				// modifiable.
				discouList0.addAll(l);
			} else {
				discouList0 = l;
			}
		}
		return discouList0;
	}

	/**
	 * This mirrors getDiscountListDes for the one discount stored on the record. It always returns
	 * text, even when every field is null.
	 */
	private String getDicountInfo(CarparkPassRecord record) {
		StringBuilder sbr = new StringBuilder(128);
		char z = '，';
		sbr.append("折扣明细：").append('[');
		sbr.append(record.getDiscount_project_name());
		if (record.getDiscount_method() != null
				&& record.getDiscount_value() != null) {
			ApplicationService appService = (ApplicationService) ServiceUtil
					.getServiceContext().getService(ApplicationService.class);
			sbr.append('(')
					.append(appService.getDiscountValueDes(
							record.getDiscount_method(),
							record.getDiscount_value())).append(')');
		}
		if (record.getDiscount_merchant_no() != null
				&& record.getDiscount_merchant_no().length() > 0) {
			if ("0".equals(record.getDiscount_merchant_no())
					&& "车场管理".equals(record.getDiscount_merchant_name())) {
				if (record.getDiscount_source() != null) {
					if (record.getDiscount_source() == 1) {
						sbr.append(z).append("管理处打折");
						if (record.getDiscount_time() != null) {
							sbr.append(z).append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(record.getDiscount_time()));
						}
					} else if (record.getDiscount_source() == 0) {
						sbr.append(z).append("离场岗亭处打折");
					} else {
						sbr.append(z).append("管理员云端打折");
						if (record.getDiscount_time() != null) {
							sbr.append(z).append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(record.getDiscount_time()));
						}
					}
				} else {
					sbr.append(z).append("车场管理");
				}
			} else {
				String vd = record.getDiscount_merchant_name();
				if (vd == null) {
					vd = "";
				}
				sbr.append(z).append(vd).append("打折");
				if (record.getDiscount_time() != null) {
					sbr.append(z).append(
							new SimpleDateFormat("yy/MM/dd HH:mm:ss")
									.format(record.getDiscount_time()));
				}
			}
		}
		sbr.append(']');
		return sbr.toString();
	}

	private String getPeriodChageInfo(CarparkPassRecord record) {
		// Both period starts are needed; with either one missing, no period line is made.
		if (record.getPeriod_multi_start() == null
				|| record.getNext_period_multi_start() == null) {
			return null;
		}

		StringBuilder sbr = new StringBuilder(128);
		char z = '、';
		SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		sbr.append("周期开始：").append(df.format(record.getPeriod_multi_start()));
		sbr.append(z)
				.append("之前已收：")
				.append(record.getPeriod_multi_received() == null ? Constants.MONEY_ZERO
						: record.getPeriod_multi_received());
		// Equal starts mean the charge stayed inside the current period. Different starts mean a
		// new period began, and its start and running total are shown.
		if (record.getPeriod_multi_start().getTime() != record
				.getNext_period_multi_start().getTime()) {
			sbr.append(z)
					.append("本次优惠：")
					.append(record.getPeriod_multi_free() == null ? Constants.MONEY_ZERO
							: record.getPeriod_multi_free());
			sbr.append(z)
					.append("新周期开始：")
					.append(df.format(record.getNext_period_multi_start()));
			sbr.append(z)
					.append("新周期累计：")
					.append(record.getNext_period_multi_cur() == null ? Constants.MONEY_ZERO
							: record.getNext_period_multi_cur());
		} else {
			sbr.append(z)
					.append("本次累计：")
					.append(record.getNext_period_multi_cur() == null ? Constants.MONEY_ZERO
							: record.getNext_period_multi_cur());
			sbr.append(z)
					.append("本次优惠：")
					.append(record.getPeriod_multi_free() == null ? Constants.MONEY_ZERO
							: record.getPeriod_multi_free());
		}
		String v = sbr.toString();
		return v;
	}

	/**
	 * lineTip must have at least one slot. Only lineTip[0] is written, and only when one of the
	 * occupancy branches below matches; otherwise it is left as it was.
	 */
	private String getChageInfo(CarparkPassRecord record,String[] lineTip) {
		StringBuilder sbr = new StringBuilder(128);
		char z = '、';
		sbr.append("出场应收：");
		BigDecimal should = record.getExit_should_charge();
		if (should == null) {
			should = Constants.MONEY_ZERO;
		}
		sbr.append(should);
		BigDecimal f = record.getPeriod_multi_free();
		// A zero period discount is still shown as 0.00 when period data exists, so a period
		// charge is seen as applied.
		if (f != null && f.doubleValue() > 0) {
			sbr.append(z).append("周期优惠：").append(f);
		} else if (record.getPeriod_multi_start() != null
				&& record.getNext_period_multi_cur() != null) {
			sbr.append(z).append("周期优惠：").append("0.00");
		}
		if (record.getDiscount_money() != null
				&& record.getDiscount_money().doubleValue() > 0) {
			sbr.append(z).append("折扣减免：").append(record.getDiscount_money());
		}

		boolean ax = false;
		if (record.getAlready_paid() != null
				&& record.getAlready_paid().doubleValue() > 0) {
			sbr.append(z).append("场内已付：").append(record.getAlready_paid());
			ax = true;
		}
		if (record.getCash_pay() != null
				&& record.getCash_pay().doubleValue() > 0) {
			sbr.append(z).append("出口现金：").append(record.getCash_pay());
			ax = true;
		}
		if (record.getDeduct_money() != null
				&& record.getDeduct_money().doubleValue() > 0) {
			sbr.append(z).append("出口扣费：").append(record.getDeduct_money());
			ax = true;
		}
		// When nothing was paid by any means, an explicit zero received line is added.
		if (!ax) {
			sbr.append(z).append("实收金额：0.00");
		}
		if (record.getEnter_time() != null) {
			if (record.getExit_fee_time_length() != null) {
				ApplicationService appService = (ApplicationService) ServiceUtil
						.getServiceContext().getService(
								ApplicationService.class);
				// The full-width semicolon starts the duration part, apart from the money items.
				sbr.append("；").append("计费时长：");
				sbr.append(appService.getTimeLenDes(record
						.getExit_fee_time_length()));
				// The fee start is shown only when it differs from the entry time, for instance
				// when billing began at another plate's entry.
				if (record.getExit_fee_start_time() != null
						&& record.getExit_fee_start_time().getTime() != record
								.getEnter_time().getTime()) {
					sbr.append(z)
							.append("计费开始：")
							.append(new SimpleDateFormat("yy/MM/dd HH:mm:ss")
									.format(record.getExit_fee_start_time()));

					if (record.getTake_plate_number() != null
							&& record.getTake_plate_number().length() > 0) {
						sbr.append("(").append(record.getTake_plate_number())
								.append(")");
					}
				}

			}
			// The take-over case wins over the occupy case; only one tip is produced.
			if (record.getTake_plate_number() != null
					&& record.getTake_plate_number().length() > 0
					&& record.getTake_enter_time() != null) {
				StringBuilder b1 = new StringBuilder(128);
				b1.append("从车牌【").append(record.getTake_plate_number());
				b1.append("】的入场时间【").append(
						new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(record
								.getTake_enter_time()));
				b1.append("】开始占用临停车位，并开始计费。");
				lineTip[0] = b1.toString();
			} else if (record.getOccupy_end_time() != null
					&& record.getOccupy_plate() != null
					&& record.getOccupy_plate().length() > 0
					&& record.getOccupy_passport_type_no() != null
					&& record.getOccupy_passport_type_no().length() > 0
					&& !record.getOccupy_passport_type_no().equals(
							record.getPassport_type_no())) {
				ApplicationService appService = (ApplicationService) ServiceUtil
						.getServiceContext().getService(
								ApplicationService.class);
				StringBuilder b1 = new StringBuilder(128);
				
				if (!record.getOccupy_plate().equals(record.getPass_plate())) {
					b1.append("本车入场时, ").append(record.getOccupy_plate())
							.append("已经占用车位: ")
							.append(record.getPassport_type_name()).append(", ");
				}

				CarparkPassportType passportType = ServiceUtil
						.getServiceContext()
						.getDBConfigCache()
						.getPassportTypeMap()
						.get(record.getOccupy_passport_type_no());
				// The span runs from entry to occupy end in seconds; a 90-minute gap gives 5400.
				// An end time before entry gives a negative value.
				int tpsec = (int) TimeUnit.MILLISECONDS.toSeconds(record
								.getOccupy_end_time().getTime()
								- record.getEnter_time().getTime());
				String dsc = appService.getTimeLenSecDes(tpsec);
				if (passportType != null) {
					// Pass type 0 words the span as occupying a temporary space; other types word
					// it as time spent as that type.
					if (passportType.getPass_type() == 0) {
						b1.append(
								new StringBuilder("本车占用临停(")
										.append(passportType
												.getPassport_type_name())
										.append(")车位时长：").toString())
								.append(dsc);
					} else {
						b1.append(
								new StringBuilder("本车为(")
										.append(passportType
												.getPassport_type_name())
										.append(")时长：").toString())
								.append(dsc);
					}
				} else {
					b1.append("本车占用车位时长：").append(dsc);
				}
				// The cut-off shown is this record's entry time, not the occupy end time.
				b1.append(", 截止时间：").append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(record
													.getEnter_time()));
				
				lineTip[0] = b1.toString();
			}
		}
		return sbr.toString();
	}
}
