/*
 * Builds the byte sequences of voice-prompt codes that a loudspeaker plays at a car park lane,
 * overriding the inherited A0 behaviour. getPassportType turns a pass type into one code.
 * get_playMoney builds a charge prompt from the session's "pass_cost" Cost. The entry and exit
 * builders join plate codes, an optional remaining-days or balance segment and one closing code
 * into a single array. Amounts and day counts become codes through the inherited
 * getMoneyOrDayTimeCode, and plates through getPlateCodes.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;

import java.math.BigDecimal;

public class StaticLoudSpeakerServiceActionA1 extends StaticLoudSpeakerServiceActionA0 {

	@Override
	public byte getPassportType(CarparkPassportType t) {
		if (t == null)
			return 0;
		if (t.getPass_type().intValue() == 0) {
			if (t.getPassport_type_number() != null && t.getPassport_type_number().intValue() == 0)
				return 0x12;
		} else {
			if (t.getPass_type().intValue() == 1) {
				return 0x14;
			} else if (t.getPass_type().intValue() == 2) {
				return 0x13;
			} else if (t.getPass_type().intValue() == 4) {
				return 0x16;
			}
		}
		return 0;
	}

	@Override
	public byte[] get_playMoney(PassSession session) {
		// The charge must already be stored under "pass_cost"; without it the method returns null.
		Cost cost = (Cost) session.getAttribute("pass_cost");
		if (cost != null) {
			// A positive deduction is announced on its own, with prefix 0x26, and the cash and
			// arrears branch below is skipped entirely.
			if (cost.getDeduct_money().doubleValue() > 0) {
				byte[] ba = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
				if (ba != null && ba.length > 0) {
					byte[] b = new byte[ba.length + 1];
					// 本次消费
					b[0] = 0x26;
					System.arraycopy(ba, 0, b, 1, ba.length);
					return b;
				}
			} else {
				// Expiry counts only when cash is still due, so an expired pass that owes nothing
				// gets no expiry prompt.
				boolean expiered = cost.getCash().doubleValue() > 0 && isExpired(session);
				// The amount spoken in every branch below is cash plus arrears, whichever prefix
				// is chosen.
				byte[] ba = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getCashAndArrears()));
				if (ba != null && ba.length > 0) {
					boolean ivss = false;
					// 余额不足
					if (cost.getCash().doubleValue() > 0 && (session.getPassportType().getPass_type().intValue() == 1) && session.getPassport().getBalance() != null && session.getPassport().getBalance().doubleValue() < cost.getActualCharge().doubleValue()) {
						ivss = true;
					}

					byte[] b;
					// The checks are ordered low balance, then expiry, then already paid, so a
					// pass that is both short of funds and expired gets only the low-balance
					// prefix 0x08.
					if (ivss) {
						// 余额不足，您应缴费用 ba
						b = new byte[ba.length + 2];
						b[0] = 0x08;
						b[1] = 0x11;
						System.arraycopy(ba, 0, b, 2, ba.length);
						return b;
					} else if (expiered) {
						// 您应缴费用ba, 已过有效期
						b = new byte[ba.length + 2];
						b[0] = 0x18;
						b[1] = 0x11;
						System.arraycopy(ba, 0, b, 2, ba.length);
						return b;
					} else if (cost.getCash().doubleValue() > 0 && cost.getAlready_paid().doubleValue() > 0) {
						// 已缴nn元，应收xx元
						b = new byte[ba.length + 2];
						b[0] = 0x25;
						b[1] = 0x11;
						System.arraycopy(ba, 0, b, 2, ba.length);
						return b;
					} else {
						// 应缴费用
						b = new byte[ba.length + 1];
						b[0] = 0x11;
						System.arraycopy(ba, 0, b, 1, ba.length);
						return b;
					}
				}
			}
		}
		// Also reached when getMoneyOrDayTimeCode yields no codes, so callers must handle null.
		return null;
	}

	@Override
	public byte[] get_playSuccessEnter(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPassportTypeNoPlate, String plate, String remaindInfo, Integer remainDays, BigDecimal blance, boolean isNeedPlayRemainDay, boolean isNeedPlayRemainBlock, boolean isPlayRemainDay, boolean isPlayRemainBlock, double printBlanceRemainText, String passTextSpeak) {
		byte[] plateBytes;
        // A null or empty plate adds nothing, even when plate playback is requested.
        if(isNeedPlayPlate) {
            plateBytes = plate == null || plate.length() == 0 ?  new byte[]{} : getPlateCodes(plate);
        }else {
            plateBytes = new byte[]{};
        }
		
		byte[] ms;
		// 显示剩余信息：有传递剩余信息由直接进行播报，否则可能需要额外判断
		// 剩余信息已经进行了打印剩余天数的检测，只要不传就是不做判断
		if (remaindInfo != null && remaindInfo.length() > 0) {
			// Remaining days take priority over any balance segment, and a null remainDays falls
			// through to the balance checks.
			if (remainDays != null && ((isNeedPlayRemainDay || isPlayRemainDay))) {
				if (remainDays.intValue() < 0) {
					// 已过期. 
					ms = new byte[] { 0x18, 0x19 };
				} else if (remainDays.intValue() == 0) {
					// 安全行车，并到期提醒
					ms = new byte[] { 0x19 };
				} else {
					// The day count is first turned into a string by ServiceUtil.getRemainDays and
					// then into codes. If that yields nothing, the segment stays empty rather than
					// playing 0x8B alone.
					byte[] g = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
					if (g != null && g.length > 0) {
						// 剩余天数
						ms = new byte[g.length + 1];
						ms[0] = (byte) 0x8B;
						System.arraycopy(g, 0, ms, 1, g.length);
					} else {
						ms = new byte[] {};
					}
				}
			} else if (blance != null && (isNeedPlayRemainBlock)) {
				// A zero balance is treated like a negative one.
				if (blance.doubleValue() <= 0) {
					// 账户余额小于0. 
					ms = new byte[] { 0x08, 0x7F };
				} else if (printBlanceRemainText > 0 && blance.doubleValue() < printBlanceRemainText) {
					// 生成金额最小忽略的字符串
					String maaa = ServiceUtil.getMoneyYun(new BigDecimal(printBlanceRemainText).setScale(2, BigDecimal.ROUND_HALF_UP));
					byte[] g = getMoneyOrDayTimeCode(maaa);
					if (g != null && g.length > 0) {
						// 账户余额不足：maaa 元.
						ms = new byte[g.length + 2];
						ms[0] = 0x08;
						System.arraycopy(g, 0, ms, 1, g.length);
						ms[ms.length - 1] = 0x7F;
					} else {
						ms = new byte[] { 0x7F };
					}
				} else {
					ms = new byte[] {};
				}
			} else if ((isPlayRemainBlock)) {
				if (blance == null) {
					// 余额未知
					ms = new byte[] {};
				} else if (blance.doubleValue() <= 0) {
					// 账户余额小于0. 
					ms = new byte[] { 0x08, 0x7F };
				} else {
					String maaa = ServiceUtil.getMoneyYun(blance.setScale(2, BigDecimal.ROUND_HALF_UP));
					byte[] g = getMoneyOrDayTimeCode(maaa);

					if (g != null && g.length > 0) {
						// 账户余额： maaa 元.
						ms = new byte[g.length + 2];
						ms[0] = 0x22;
						ms[1] = 0x23;
						System.arraycopy(g, 0, ms, 2, g.length);
					} else {
						ms = new byte[] {};
					} 
				}
			} else {
				ms = new byte[] {};
			}
		} else {
			// Without remaining info, the segment is just the passport-type code, and only when
			// the caller asks for it.
			byte a = 0;
			if (isNeedPlayPassportTypeNoPlate) {
				a = getPassportType(session.getPassportType());
			}
			if (a != 0) {
				ms = new byte[] { a };
			} else {
				ms = new byte[] {};
			}
		}
		String pass = passTextSpeak;

		byte fob = 0x01;
		// passTextSpeak must be non-null. The first matching phrase picks the closing code, and
		// 0x01 is the fallback.
		if (pass.indexOf("出入平安") != -1) {
			fob = (byte) 0x8f;
		} else if (pass.indexOf("请入场") != -1) {
			// 法拉利汽车您请入场
			fob = (byte) 0x91;
		} else if (pass.indexOf("欢迎回家") != -1) {
			// 浙AAAAA欢迎回家
			fob = (byte) 0x95;
		} else {
			fob = 0x01;
		}

		// The layout is plate codes, then the info segment, then exactly one closing code, so the
		// result is never empty.
		byte[] b = new byte[plateBytes.length + ms.length + 1];

		int index = 0;
		System.arraycopy(plateBytes, 0, b, index, plateBytes.length);
		index += plateBytes.length;
		System.arraycopy(ms, 0, b, index, ms.length);
		index += ms.length;
		b[index] = fob;
		return b;
	}

	@Override
	public byte[] get_playSuccessExit(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPassportTypeNoPlate, String plate, String remaindInfo, Integer remainDays, BigDecimal blance, boolean isNeedPlayRemainDay, boolean isNeedPlayRemainBlock, boolean isPlayRemainDay, boolean isPlayRemainBlock, double printBlanceRemainText,
			String passTextSpeak, boolean isPritBlance, BigDecimal afterDeduct, BigDecimal rBalance) {
		Cost cost = (Cost) session.getAttribute("pass_cost");
		// An empty Cost is used when none is stored, so the checks below still run and, when that
		// Cost has zero amounts, add nothing.
		if (cost == null) {
			cost = new Cost();
		}
		byte[] alreadyPaid;
		// The self-service payment notice is built only when no cash is due, something was already
		// paid, the session has no "ALREAD_DISPLAY_SEF_PAY" attribute, and scene and method are
		// both set. It then needs scene 2, 4 or 5 and method 4 or 5, and plays 0x94 plus the
		// amount.
		if(cost.getCash().doubleValue() == 0 && cost.getAlready_paid().doubleValue() > 0 && session.getAttribute("ALREAD_DISPLAY_SEF_PAY") == null && cost.getAlready_paid_scene() != null && cost.getAlready_paid_method() != null) {
			// 已在自缴机完成xx元缴费
			if(cost.getAlready_paid_scene().intValue() == 2 || cost.getAlready_paid_scene().intValue() == 4 || cost.getAlready_paid_scene().intValue() == 5) {
				if(cost.getAlready_paid_method().intValue() == 5 || cost.getAlready_paid_method().intValue() == 4) {
					byte[] a = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getAlready_paid()));
					if (a != null && a.length > 0) {
						alreadyPaid = new byte[a.length + 1];
						alreadyPaid[0] = (byte)0x94;
						System.arraycopy(a, 0, alreadyPaid, 1, a.length);
					}else {
						alreadyPaid = new byte[] {};
					}
				}else {
					alreadyPaid = new byte[] {};
				}
			}else {
				alreadyPaid = new byte[] {};
			}
		}else {
			alreadyPaid = new byte[] {};
		}

		byte[] decut;
		// When isPritBlance is false, afterDeduct keeps the caller's value for the threshold
		// checks further down.
		if (isPritBlance) {
			byte[] a = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
			if (a != null && a.length > 0) {
				// 本次消费-xx元
				byte[] g = new byte[a.length + 1];
				g[0] = 0x26;
				System.arraycopy(a, 0, g, 1, a.length);

				if (blance != null) {
					// 账户余额：xx元
					afterDeduct = blance.subtract(cost.getDeduct_money());
					byte[] b = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(afterDeduct));
					if (b != null && b.length > 0) {
						decut = new byte[b.length + 1 + g.length];
						int index = 0;
						System.arraycopy(g, 0, decut, index, g.length);
						index += g.length;
						decut[index++] = 0x22;
						System.arraycopy(b, 0, decut, index, b.length);
					} else {
						decut = g;
					}
				} else {
					decut = g;
				}
			} else {
				decut = new byte[] {};
			}
		} else {
			decut = new byte[] {};
		}

		byte[] ms;
		if (remaindInfo != null && remaindInfo.length() > 0) {
			if (remainDays != null && ((isNeedPlayRemainDay || isPlayRemainDay))) {
				// 剩余天数
				if (remainDays.intValue() < 0) {
					// 已过期. 
					ms = new byte[] { 0x18, 0x19 };
				} else if (remainDays.intValue() == 0) {
					// 安全行车，并到期提醒
					ms = new byte[] { 0x19 };
				} else {
					byte[] g = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
					if (g != null && g.length > 0) {
						// 剩余天数
						ms = new byte[g.length + 1];
						ms[0] = (byte) 0x8B;
						System.arraycopy(g, 0, ms, 1, g.length);
					} else {
						ms = new byte[] {};
					}
				}
			} else if (isNeedPlayRemainBlock && blance != null) {
				// A positive balance still counts as empty if the balance left after the deduction
				// is zero or less.
				if (blance.doubleValue() <= 0 || (afterDeduct != null && afterDeduct.doubleValue() <= 0)) {
					// 账户余额小于0. 
					ms = new byte[] { 0x08, 0x7F };
				} else if (printBlanceRemainText > 0 && (blance.doubleValue() < printBlanceRemainText || (afterDeduct != null && afterDeduct.doubleValue() <= printBlanceRemainText))) {
					// 生成金额最小忽略的字符串
					String maaa = ServiceUtil.getMoneyYun(new BigDecimal(printBlanceRemainText).setScale(2, BigDecimal.ROUND_HALF_UP));
					byte[] g = getMoneyOrDayTimeCode(maaa);
					if (g != null && g.length > 0) {
						// 账户余额不足：maaa 元.
						ms = new byte[g.length + 2];
						ms[0] = 0x08;
						System.arraycopy(g, 0, ms, 1, g.length);
						ms[ms.length - 1] = 0x7F;
					} else {
						ms = new byte[] { 0x7F };
					}
				} else {
					ms = new byte[] {};
				}
			} else if ((isPlayRemainBlock)) {
				// Unlike the entry prompt, this branch speaks rBalance rather than blance.
				if (rBalance == null) {
					ms = new byte[] {};
				} else if (rBalance.doubleValue() <= 0) {
					// 账户余额小于0. 
					ms = new byte[] { 0x08, 0x7F };
				} else {
					String maaa = ServiceUtil.getMoneyYun(rBalance.setScale(2, BigDecimal.ROUND_HALF_UP));
					byte[] g = getMoneyOrDayTimeCode(maaa);

					if (g != null && g.length > 0) {
						// 账户余额： maaa 元.
						ms = new byte[g.length + 2];
						ms[0] = 0x22;
						ms[1] = 0x23;
						System.arraycopy(g, 0, ms, 2, g.length);
					} else {
						ms = new byte[] {};
					}
				}
			} else {
				ms = new byte[] {};
			}

		} else {
			ms = new byte[] {};

		}
		byte[] plateBytes;
        if(isNeedPlayPlate) {
            plateBytes = plate == null || plate.length() == 0 ?  new byte[]{} : getPlateCodes(plate);
        }else {
            plateBytes = new byte[]{};
        }
		// The default closing code on exit is 2, replaced by 0x8F only for the matching phrase.
		// passTextSpeak must be non-null.
		byte passByte = 2;

		if (passTextSpeak.indexOf("出入平安") != -1) {
			passByte = (byte) 0x8F;
		}

		// The order is plate, self-service payment notice, deduction and balance, remaining info,
		// then the closing code. One slot is reserved for that final byte.
		byte[] playB = new byte[1 + plateBytes.length + ms.length + decut.length + alreadyPaid.length];
		int index = 0;
		System.arraycopy(plateBytes, 0, playB, index, plateBytes.length);
		index += plateBytes.length;
		System.arraycopy(alreadyPaid, 0, playB, index, alreadyPaid.length);
		index += alreadyPaid.length;
		System.arraycopy(decut, 0, playB, index, decut.length);
		index += decut.length;
		System.arraycopy(ms, 0, playB, index, ms.length);
		index += ms.length;
		playB[index] = passByte;
		return playB;
	}
}
