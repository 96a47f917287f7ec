/*
 * Turns parking-pass events into GB2312-encoded bytes for a loudspeaker by choosing a fixed
 * Chinese phrase per event and running it through the private getBytes helper. The wording often
 * differs between card and plate-recognition passes, as decided by isReadCard from the adapter.
 * The entry and exit success methods try several message sources in a fixed priority, each only
 * while the builder is still empty, then fall back to a default greeting and may prefix the plate.
 * The exit success and money prompts read the Cost stored in the session under "pass_cost".
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.internel.ServiceUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class StaticLoudSpeakerServiceActionC0 extends StaticLoudSpeakerServiceActionAdapter {

	
	/**
	 * Null or empty text, or a JVM without the GB2312 charset, yields an empty array, so this
	 * helper never returns null.
	 */
	private byte[] getBytes(String s) {
		try {
			if(s == null || s.length() == 0)return new byte[0];
			return s.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}
	
	

	@Override
	public byte[] get_swipeCard(PassChannel passChannel) {
		return getBytes("请刷卡");
	}


	@Override
	public byte[] get_unRegisterCard(PassSession session) {
		return getBytes("未注册卡");
	}


	@Override
	public byte[] get_blacklistCar(PassSession session) {
		// Card passes get card wording; other passes get vehicle wording.
		if(isReadCard(session)) {
			return getBytes("黑名单卡");
		} else {
			return getBytes("此车为黑名单车辆");
		}
	}

	

	@Override
	public byte[] get_forbidPass(PassSession session) {
		String msg = null;
		
		// The channel's area config is looked up by its channel number. Enter areas are checked
		// first, so a channel listing both enter and exit areas announces the entry ban.
		ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(session.getPassChannel().getChannelNo());
		if(channelArea != null) {
			if(channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) msg = "禁止入场";
			else if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) msg = "禁止出场";
		}
		
		// The generic ban covers a channel with no area config, or one whose area lists are null
		// or empty.
		if(msg == null) msg = "禁止通行";
		
		return getBytes(msg);
	}



	

	

	@Override
	public byte[] get_noPermissionPass(PassSession session) {
		return getBytes("未授权,禁止通行");
	}


	@Override
	public byte[] get_repeatEnter(PassSession session) {
		if(isReadCard(session)) {
			return getBytes("此卡已在场");
		} else {
			return getBytes("车已在场,重复进入");
		}
	}

	@Override
	public byte[] get_enterRecordNotFount(PassSession session) {
		if(isReadCard(session)) {
			return getBytes("此卡已出场");
		} else {
			return getBytes("车未入场");
		}
	}
	
	@Override
	public byte[] get_dateExpired(PassSession session) {
		if(isReadCard(session)) {
			return getBytes("此卡已过期");
		} else {
			return getBytes("已过期");
		}
	}


	
	@Override
	public byte[] get_parkingFull(PassSession session) {

		return getBytes("车位已满");
	}


	@Override
	public byte[] get_parkingFullQueue(PassSession session) {
		return getBytes("车位已满,请等待确认");
	}
	
	@Override
	public byte[] get_parkingTaked(PassSession session) {
		return getBytes("此车位车辆已进场");
	}

	@Override
	public byte[] get_playSuccessEnter(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPlateType,
			String plate, String remaindInfo, Integer remainDays, BigDecimal blance, boolean needRemainChargeDate,
			boolean needRemainChargeMoney, boolean playRemainChargeDate, boolean playRemainChargeMoney,
			double blanceLessthanMoney, String passText) {
		StringBuilder msgBuilder = new StringBuilder(128);
		
		// The validity reminder is used only when remaindInfo is non-empty, and the day-count
		// branch wins over both balance branches. For example, remainDays -3 gives the expired
		// prompt, 0 gives the about-to-expire prompt and 12 gives "剩余天数为12天".
		if(msgBuilder.length() == 0 && remaindInfo != null && remaindInfo.length() > 0) {
			if(remainDays != null && (needRemainChargeDate || playRemainChargeDate)) {
				if(remainDays < 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("已过期,请尽快延期");
				} else if(remainDays == 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("即将过期,请尽快延期");
				} else {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("剩余天数为" + remainDays + "天");
				}
			} else if(blance != null && needRemainChargeMoney) {
				if(blance.doubleValue() <= 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("余额不足请及时充值");
				} else if(blanceLessthanMoney > 0 && blance.doubleValue() < blanceLessthanMoney) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("余额不足,金额" + blanceLessthanMoney + "元,请充值");
				}
			} else if(playRemainChargeMoney && blance != null) {
				if(blance.doubleValue() <= 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("余额不足请及时充值");
				} else {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("剩余金额" + blance + "元");
				}
			} 
		}
		
		// Only a recognised phrase found inside passText is spoken; the rest of the text is
		// dropped.
		if(msgBuilder.length() == 0 && passText != null && passText.length() > 0) {
			if(passText.indexOf("欢迎入场") != -1) msgBuilder.append("欢迎入场");
			else if(passText.indexOf("欢迎泊车") != -1) msgBuilder.append("欢迎泊车");
		}
		
		if(msgBuilder.length() == 0) msgBuilder.append("欢迎光临");
		
		String msg;
		
		// The plate is prefixed only if it is longer than five characters, plate playback is on
		// and the pass was not a card read. A seven-character plate therefore produces
		// "plate,message".
		if(plate != null && plate.length() > 5 && isNeedPlayPlate && !isReadCard(session)) {
			msg = plate + "," + msgBuilder.toString();
		} else {
			msg = msgBuilder.toString();
		}
		
		return getBytes(msg);
	}


	@Override
	public byte[] get_playSuccessExit(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPlateType,
			String plate, String remaindInfo, Integer remainDays, BigDecimal blance, boolean needRemainChargeDate,
			boolean needRemainChargeMoney, boolean playRemainChargeDate, boolean playRemainChargeMoney,
			double blanceLessthanMoney, String passText, boolean needPlayBalace, BigDecimal afterDeduct,
			BigDecimal rBalance) {
		
		StringBuilder msgBuilder = new StringBuilder(128);
		
		// A missing cost falls back to a fresh Cost object so the checks below have an object to
		// read.
		Cost cost = (Cost) session.getAttribute("pass_cost");
		if(cost == null) cost = new Cost();
		
		// The already-paid notice requires no cash due, a positive prepaid amount, both payment
		// scene and method recorded, and no ALREAD_DISPLAY_SEF_PAY flag on the session.
		if(msgBuilder.length() == 0 && cost.getCash().doubleValue() == 0.0 && cost.getAlready_paid().doubleValue() > 0.0
				&& session.getAttribute("ALREAD_DISPLAY_SEF_PAY") == null && cost.getAlready_paid_scene() != null
				&& cost.getAlready_paid_method() != null) {
			if(msgBuilder.length() > 0) msgBuilder.append(',');
			msgBuilder.append("已缴费,金额" + cost.getAlready_paid() + "元");
		}
		
		// The remaining balance is computed here, not taken from the caller. A balance of 50 with
		// a deduction of 12 announces 38 remaining.
		if(msgBuilder.length() == 0 && needPlayBalace) {
			if(msgBuilder.length() > 0) msgBuilder.append(',');
			msgBuilder.append("扣款金额为" + cost.getDeduct_money() + "元");
			if(blance != null) {
				afterDeduct = blance.subtract(cost.getDeduct_money());
				if(msgBuilder.length() > 0) msgBuilder.append(',');
				msgBuilder.append("剩余金额" + afterDeduct + "元");
			}
		}
		
		if(msgBuilder.length() == 0 && remaindInfo != null && remaindInfo.length() > 0) {
			if(remainDays != null && (needRemainChargeDate || playRemainChargeDate)) {
				if(remainDays < 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("已过期,请尽快延期");
				} else if(remainDays == 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("即将过期,请尽快延期");
				} else {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("剩余天数为" + remainDays + "天");
				}
			} else if(!needPlayBalace && needRemainChargeMoney && blance != null) {
				if(blance.doubleValue() <= 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("余额不足请及时充值");
				} else if(blanceLessthanMoney > 0 && blance.doubleValue() < blanceLessthanMoney) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("余额不足,金额" + blanceLessthanMoney + "元,请充值");
				}
			} else if(!needPlayBalace && playRemainChargeMoney && rBalance != null) {
				if(rBalance.doubleValue() <= 0) {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("余额不足请及时充值");
				} else {
					if(msgBuilder.length() > 0) msgBuilder.append(',');
					msgBuilder.append("剩余金额" + rBalance + "元");
				}
			} 
		}
		
		// The phrases are checked in this order, so text containing several of them speaks only
		// the first match.
		if(msgBuilder.length() == 0 && passText != null && passText.length() > 0) {
			if(passText.indexOf("一路平安") != -1) msgBuilder.append("一路平安");
			else if(passText.indexOf("欢迎下次光临") != -1) msgBuilder.append("欢迎下次光临");
			else if(passText.indexOf("欢迎再次光临") != -1) msgBuilder.append("欢迎再次光临");
		}
		
		if(msgBuilder.length() == 0) msgBuilder.append("一路顺风");
		
		String msg;
		// The same plate rule as on entry applies, with the plate followed by a comma and the
		// message.
		if(plate != null && plate.length() > 5 && isNeedPlayPlate && !isReadCard(session)) {
			msg = plate;
			if(msgBuilder.length() > 0) msg = msg + "," + msgBuilder.toString();
		} else {
			msg = msgBuilder.toString();
		}
		
		return getBytes(msg);
	}


	@Override
	public byte[] get_playMoney(PassSession session) {		
		// With no cost in the session this returns null, not an empty array.
		Cost cost = (Cost) session.getAttribute("pass_cost");
	
		if(cost != null) {
			// Expiry matters only when cash is actually due.
			boolean expiered = cost.getCash().doubleValue() > 0 && this.isExpired(session);
			String playmsg;
			// The prompts are chosen in priority order: deduction amount, insufficient balance for
			// pass type 1, expired, overtime after an earlier payment, then a plain payment
			// request. Every pay prompt quotes getCashAndArrears.
			if(cost.getDeduct_money().doubleValue() > 0.0) {
				playmsg = "扣款金额为" + cost.getDeduct_money() + "元";
			} else if(cost.getCash().doubleValue() > 0 && session.getPassportType().getPass_type().intValue() == 1
					&& session.getPassport().getBalance() != null && session.getPassport().getBalance().doubleValue() < cost.getActualCharge().doubleValue()) {
				// The insufficient-balance prompt is chosen when the stored balance is below the
				// actual charge, yet it still quotes the cash-plus-arrears amount.
				playmsg = "余额不足,请交费" + cost.getCashAndArrears() + "元";
			} else if(expiered) {
				playmsg = "已过期,请交费" + cost.getCashAndArrears() + "元";
			} else if(cost.getCash().doubleValue() > 0 && cost.getAlready_paid().doubleValue() > 0.0){
				playmsg = "超时交费,请交费" + cost.getCashAndArrears() + "元";
			} else {
				playmsg = "请交费" + cost.getCashAndArrears() + "元";
			}
			return getBytes(playmsg);
		} else {
			return null;
		}
	}


	@Override
	public byte[] get_playConfirmPass(PassSession session) {
		return getBytes("请等待确认,请稍候");
	}

}
