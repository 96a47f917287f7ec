/*
 * Builds the B0 speaker prompts as byte sequences that mix fixed code bytes with GBK text for
 * plates and for amounts or day counts formatted by ServiceUtil. Most prompts put an optional
 * passport type byte from getPassportType in front of a fixed code. Card swipes, detected by the
 * inherited isReadCard, switch to sequences led by 14 that carry no plate. The success and payment
 * prompts join several sections into one array, read the Cost stored in the session attribute
 * pass_cost, and end with a phrase code picked by searching passText.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * 静态语音合成 B0开头
 *
 */
public class StaticLoudSpeakerServiceActionB0
        extends StaticLoudSpeakerServiceActionAdapter {

    /**
     * Returns the plate as GBK bytes, in which ASCII characters take one byte and Chinese
     * characters take two; one Chinese character plus six letters or digits gives 8 bytes. A null
     * or empty plate, or a failed encoding, gives an empty array rather than null, so callers can
     * always read its length.
     */
    public byte[] getPlateCodes(String plate) {
        if ((plate == null) || (plate.length() == 0))
            return new byte[0];
        try {
            return plate.getBytes("GBK");
        } catch (Exception ex) {
        }
        return new byte[0];
    }

    /**
     * Same GBK conversion, used for the money and day strings from ServiceUtil; empty input or a
     * failed encoding again yields an empty array.
     */
    public byte[] getMoneyOrDayTimeCode(String str) {
        if ((str == null) || (str.length() == 0))
            return new byte[0];
        try {
            return str.getBytes("GBK");
        } catch (Exception ex) {
        }
        return new byte[0];
    }

    /**
     * Maps the passport type to a leading prompt byte, where 0 means no byte; callers test for 0
     * and then leave the type out, and a null type gives 0.
     */
    protected byte getPassportType(CarparkPassportType t) {
        if (t == null)
            return 0;
        // Pass type 0 gives 33 only when use_muti_car is not 1 and passport_type_number is present
        // and equal to 0. Otherwise it falls through the later checks, matches none of them, and
        // ends with 0.
        if (t.getPass_type().intValue() == 0) {
            if ((t.getUse_muti_car().intValue() != 1)
                    && (t.getPassport_type_number() != null)
                    && (t.getPassport_type_number().intValue() == 0))
                return 33;
        } else if (t.getPass_type().intValue() == 1)
            return 35;
        // Pass type 1 gives 35 above, 2 gives 34 and 4 gives 36; every other pass type, 5
        // included, gives 0.
        if (t.getPass_type().intValue() == 2) {
            return 34;
        }
        if (t.getPass_type().intValue() == 4) {
            return 36;
        }
        if (t.getPass_type().intValue() == 5);
        return 0;
    }

    @Override
    public byte[] get_unRegisterCard(PassSession session) {
        // Fixed sequence, whatever the session holds.
        return new byte[] { 14, 16 };
    }

    @Override
    public byte[] get_blacklistCar(PassSession session) {
        // A card swipe gets three bytes led by 14, and any other pass gets two bytes led by 9.
        // Both end with 43 (0x2B), the same closing byte that get_forbidPass uses.
        if (isReadCard(session)) {
            return new byte[]{0x0E, 0x2A, 0x2B};
        } else {
            return new byte[]{0x09, 0x2B};
        }
    }

    @Override
    public byte[] get_forbidPass(PassSession session) {
        // The type byte, when there is one, goes in front of 43; pass type 2 gives {34, 43}, and a
        // null type gives {43}.
        byte passportByte = getPassportType(session.getPassportType());
        byte[] result = null;
        if (passportByte != 0) {
            result = new byte[] { passportByte, 43 };
        } else {
            result = new byte[] { 43 };
        }
        return result;
    }

    @Override
    public byte[] get_noPermissionPass(PassSession session) {
        byte[] result = null;
        // For a card swipe no type byte is looked up and 14 leads instead; otherwise a non-zero
        // type byte leads the fixed pair 28, 43.
        if (isReadCard(session)) {
            result = new byte[] { 14, 28, 43 };
        } else {
            byte passportByte = getPassportType(session.getPassportType());
            if (passportByte != 0)
                result = new byte[] { passportByte, 28, 43 };
            else
                result = new byte[] { 28, 43 };
        }
        return result;
    }

    @Override
    public byte[] get_repeatEnter(PassSession session) {
        byte[] result = null;
        // Three cases in order: a card swipe gives {14, 26}; a non-empty plate gives its GBK bytes
        // followed by 26; without a plate the type byte leads 26, or the single code 5 is used
        // when there is no type byte.
        if (isReadCard(session)) {
            result = new byte[] { 14, 26 };
        } else {
            String plate = session.getPassPlate();
            if ((plate != null) && (plate.length() > 0)) {
                byte[] plateBytes = getPlateCodes(plate);
                // One extra slot holds the closing 26, so plate A12 gives {0x41, 0x31, 0x32, 26};
                // if the encoding fails, the plate bytes are empty and the result is just {26}.
                result = new byte[plateBytes.length + 1];
                System.arraycopy(plateBytes, 0, result, 0, plateBytes.length);
                result[result.length - 1] = 26;
            } else {
                byte b = 26;
                byte passportByte = getPassportType(session.getPassportType());
                if (passportByte != 0) {
                    result = new byte[] {passportByte, b};
                } else {
                    result = new byte[] {5};
                }
            }
        }
        return result;
    }

    @Override
    public byte[] get_enterRecordNotFount(PassSession session) {
        byte[] result = null;
        // Same three-way layout as get_repeatEnter, with 27 as the closing code and 6 as the
        // single fallback when there is neither a plate nor a type byte.
        if (isReadCard(session)) {
            result = new byte[] { 14, 27 };
        } else {
            String plate = session.getPassPlate();
            if ((plate != null) && (plate.length() > 0)) {
                byte[] plateBytes = getPlateCodes(plate);
                result = new byte[plateBytes.length + 1];
                System.arraycopy(plateBytes, 0, result, 0, plateBytes.length);
                result[result.length - 1] = 27;
            } else {
                byte b = 27;
                byte passportByte = getPassportType(session.getPassportType());
                if (passportByte != 0) {
                    result = new byte[] { passportByte, b };
                } else {
                    result = new byte[] { 6 };
                }
            }
        }
        return result;
    }

    @Override
    public byte[] get_dateExpired(PassSession session) {
        byte[] result = null;
        // No plate is played here: a card swipe gives {14, 15}; otherwise the type byte leads 15,
        // or the single code 8 is used when there is no type byte.
        if (isReadCard(session)) {
            result = new byte[] { 14, 15 };
        } else {
            byte b = 15;
            byte passportByte = getPassportType(session.getPassportType());
            if (passportByte != 0)
                result = new byte[] { passportByte, b };
            else
                result = new byte[] { 8 };
        }
        return result;
    }

    @Override
    public byte[] get_parkingFull(PassSession session) {
        byte b = 10;
        // A non-zero type byte precedes 10, so pass type 1 gives {35, 10}.
        byte passportByte = getPassportType(session.getPassportType());
        byte[] result = null;
        if (passportByte != 0)
            result = new byte[] { passportByte, b };
        else
            result = new byte[] { b };
        return result;
    }

    @Override
    public byte[] get_parkingFullQueue(PassSession session) {
        // Fixed pair that starts with the same 10 used by get_parkingFull, whatever the session
        // holds.
        return new byte[] { 10, 30 };
    }



    @Override
    public byte[] get_playSuccessEnter(PassSession session,
                                       boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate,
                                       String remaindInfo, Integer remainDays, BigDecimal blance,
                                       boolean needRemainChargeDate, boolean needRemainChargeMoney,
                                       boolean playRemainChargeDate, boolean playRemainChargeMoney,
                                       double blanceLessthanMoney, String passText) {
        // The plate section is empty when plate playback is off, when the pass is a card swipe, or
        // when no plate is given.
        byte[] plateCodes = null;
        if ((!isNeedPlayPlate) || (isReadCard(session))) {
            plateCodes = new byte[0];
        } else if ((plate == null) || (plate.length() == 0)) {
            plateCodes = new byte[0];
        } else {
            plateCodes = getPlateCodes(plate);
        }
        // The middle section comes from the first branch that matches. The text of remaindInfo is
        // never played; it only gates the reminder branches. When it is empty, the section holds
        // just the type byte, and only if isNeedPlayPlateType is set.
        byte[] moneyOrDays = null;
        if ((remaindInfo == null) || (remaindInfo.length() <= 0)) {
            byte passportByte = isNeedPlayPlateType ? getPassportType(session.getPassportType()) : 0;
            if (passportByte != 0) {
                moneyOrDays = new byte[] { passportByte };
            } else
                moneyOrDays = new byte[0];
        } else if ((remainDays != null) && ((needRemainChargeDate) || (playRemainChargeDate))) {
            // Day reminder: a negative count gives {15, 116} and zero gives {116}. A positive
            // count gives {18, 61} followed by the GBK form of ServiceUtil.getRemainDays, and the
            // section is left empty if that string encodes to nothing.
            if (remainDays.intValue() < 0) {
                moneyOrDays = new byte[] { 15, 116 };
            } else if (remainDays.intValue() == 0) {
                moneyOrDays = new byte[] { 116 };
            } else {
                byte[] dayCodes = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                if ((dayCodes != null) && (dayCodes.length > 0)) {
                    moneyOrDays = new byte[dayCodes.length + 2];
                    moneyOrDays[0] = 18;
                    moneyOrDays[1] = 61;
                    System.arraycopy(dayCodes, 0, moneyOrDays, 2, dayCodes.length);
                } else
                    moneyOrDays = new byte[0];
            }
        }
        else if ((blance != null) && (needRemainChargeMoney)) {
            // Balance warning: a balance of 0 or less gives {4, 116}. When a positive threshold is
            // set and the balance is below it, the threshold amount, not the balance, is played
            // between 4 and 116. A balance at or above the threshold gives an empty section.
            if (blance.doubleValue() <= 0.0D) {
                moneyOrDays = new byte[] { 4, 116 };
            } else if ((blanceLessthanMoney > 0.0D) && (blance.doubleValue() < blanceLessthanMoney)) {
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so the threshold is rounded half up
                // to two places, 10 becoming 10.00; if the money string encodes to nothing, only
                // 116 remains.
                String ymoney = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2, 4));
                byte[] moneyCodes = getMoneyOrDayTimeCode(ymoney);
                if ((moneyCodes != null) && (moneyCodes.length > 0)) {
                    moneyOrDays = new byte[moneyCodes.length + 2];
                    moneyOrDays[0] = 4;
                    System.arraycopy(moneyCodes, 0, moneyOrDays, 1, moneyCodes.length);
                    moneyOrDays[(moneyOrDays.length - 1)] = 116;
                } else {
                    moneyOrDays = new byte[] { 116 };
                }
            } else
                moneyOrDays = new byte[0];
        }
        else if ((playRemainChargeMoney) && (blance != null)) {
            // Balance playback without a threshold: 0 or less gives {4, 116}; otherwise {61, 45}
            // precedes the balance, rounded half up to two places.
            if (blance.doubleValue() <= 0.0D) {
                moneyOrDays = new byte[] { 4, 116 };
            } else {
                String ymoney = ServiceUtil.getMoneyYun(blance.setScale(2, 4));
                byte[] moneyCodes = getMoneyOrDayTimeCode(ymoney);
                if ((moneyCodes != null) && (moneyCodes.length > 0)) {
                    moneyOrDays = new byte[moneyCodes.length + 2];
                    moneyOrDays[0] = 61;
                    moneyOrDays[1] = 45;
                    System.arraycopy(moneyCodes, 0, moneyOrDays, 2, moneyCodes.length);
                } else {
                    moneyOrDays = new byte[0];
                }
            }
        } else {
            moneyOrDays = new byte[0];
        }
        // Closing code, 1 by default. passText is searched in this order for 请入场停车 (20), 欢迎回家 (39)
        // and 请通行 (40), and the first phrase found wins.
        byte byte_t = 1;
        if (passText != null) {
            if (passText.indexOf("请入场停车") != -1)
                byte_t = 20;
            else if (passText.indexOf("欢迎回家") != -1)
                byte_t = 39;
            else if (passText.indexOf("请通行") != -1)
                byte_t = 40;
        }
        int index = 0;
        // The layout is plate, then the middle section, then the closing code, so the result
        // always has at least one byte. Example: plate A1 on a non-card pass, empty remaindInfo,
        // no type byte and passText containing 欢迎回家 give {0x41, 0x31, 39}.
        byte[] result = new byte[plateCodes.length + moneyOrDays.length + 1];
        System.arraycopy(plateCodes, 0, result, index, plateCodes.length);
        index += plateCodes.length;
        System.arraycopy(moneyOrDays, 0, result, index, moneyOrDays.length);
        index += moneyOrDays.length;
        result[index] = byte_t;

        return result;
    }

    @Override
    public byte[] get_playSuccessExit(PassSession session,
                                       boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate,
                                       String remaindInfo, Integer remainDays, BigDecimal blance,
                                       boolean needRemainChargeDate, boolean needRemainChargeMoney,
                                       boolean playRemainChargeDate, boolean playRemainChargeMoney,
                                       double blanceLessthanMoney, String passText, boolean needPlayBalace,
                                       BigDecimal afterDeduct, BigDecimal rBalance) {

        // When the session has no pass_cost, a fresh Cost is used, so the checks below still have
        // an object to read.
        Cost cost = (Cost) session.getAttribute("pass_cost");
        if (cost == null) {
            cost = new Cost();
        }

        // 已付金额消息
        byte[] enterCharge = null;
        // The already-paid section is built only when the cash due is exactly 0, a positive amount
        // was already paid, the ALREAD_DISPLAY_SEF_PAY attribute is not set, and both the paid
        // scene and the payment method are known. Scenes other than 2, 4 and 5 leave the section
        // empty.
        if ((cost.getCash().doubleValue() == 0.0D)
                && (cost.getAlready_paid().doubleValue() > 0.0D)
                && (session.getAttribute("ALREAD_DISPLAY_SEF_PAY") == null)
                && (cost.getAlready_paid_scene() != null)
                && (cost.getAlready_paid_method() != null))
        {
            if ((cost.getAlready_paid_scene().intValue() == 2)
                    || (cost.getAlready_paid_scene().intValue() == 4)
                    || (cost.getAlready_paid_scene().intValue() == 5))
            {
                String ymoney = ServiceUtil.getMoneyYun(cost.getAlready_paid());
                byte[] moneyCodes = getMoneyOrDayTimeCode(ymoney);
                if ((moneyCodes != null) && (moneyCodes.length > 0)) {
                    byte[] methodCode = (byte[]) null;
                    // The payment method picks the prefix: method 5 gives a four-byte prefix,
                    // method 4 gives {102, 106}, and any other method gives {24, 106}. The GBK
                    // paid amount follows the prefix.
                    if (cost.getAlready_paid_method().intValue() == 5)
                        methodCode = new byte[] { 106, -79, -90, 106 };
                    else if (cost.getAlready_paid_method().intValue() == 4) {
                        methodCode = new byte[] { 102, 106 };
                    } else {
                        methodCode = new byte[] { 24, 106 };
                    }
                    enterCharge = new byte[methodCode.length + moneyCodes.length];
                    System.arraycopy(methodCode, 0, enterCharge, 0, methodCode.length);
                    System.arraycopy(moneyCodes, 0, enterCharge, methodCode.length, moneyCodes.length);
                } else {
                    enterCharge = new byte[0];
                }
            } else {
                enterCharge = new byte[0];
            }
        } else {
            enterCharge = new byte[0];
        }
        // 计费扣款金额消息
        byte[] afterDeductBytes = null;
        // Deduction section, built only when needPlayBalace is set: 44 followed by the deducted
        // amount. If a balance is known, the amount left is appended after 61; balance 50 and
        // deduction 8 give 44, the codes for 8, 61, then the codes for 42.
        if (needPlayBalace) {
            String ymoney = ServiceUtil.getMoneyYun(cost.getDeduct_money());
            byte[] preChargeCodes = getMoneyOrDayTimeCode(ymoney);
            if ((preChargeCodes != null) && (preChargeCodes.length > 0)) {
                byte[] preChargeBytes = new byte[preChargeCodes.length + 1];
                preChargeBytes[0] = 44;
                System.arraycopy(preChargeCodes, 0, preChargeBytes, 1, preChargeCodes.length);
                if (blance != null) {
                    // This overwrites the afterDeduct parameter, and the reminder below compares
                    // this new value.
                    afterDeduct = blance.subtract(cost.getDeduct_money());
                    ymoney = ServiceUtil.getMoneyYun(afterDeduct);
                    byte[] afterDeCodes = getMoneyOrDayTimeCode(ymoney);
                    if ((afterDeCodes != null) && (afterDeCodes.length > 0)) {
                        afterDeductBytes = new byte[afterDeCodes.length + 1 + preChargeBytes.length];
                        int index = 0;
                        System.arraycopy(preChargeBytes, 0, afterDeductBytes, index, preChargeBytes.length);
                        index += preChargeBytes.length;
                        afterDeductBytes[(index++)] = 61;
                        System.arraycopy(afterDeCodes, 0, afterDeductBytes, index, afterDeCodes.length);
                    } else {
                        afterDeductBytes = preChargeBytes;
                    }
                } else
                    afterDeductBytes = preChargeBytes;
            } else
                afterDeductBytes = new byte[0];
        }
        else {
            afterDeductBytes = new byte[0];
        }
        byte[] remainMsg = (byte[]) null;
        // Day reminder rules match get_playSuccessEnter, but an empty remaindInfo leaves this
        // section empty, with no type byte.
        if ((remaindInfo == null) || (remaindInfo.length() <= 0)) {
            remainMsg = new byte[0];
        } else if ((remainDays != null) && ((needRemainChargeDate) || (playRemainChargeDate))) {
            if (remainDays.intValue() < 0) {
                remainMsg = new byte[] { 15, 116 };
            } else if (remainDays.intValue() == 0) {
                remainMsg = new byte[] { 116 };
            } else {
                byte[] dayCodes = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                if ((dayCodes != null) && (dayCodes.length > 0)) {
                    remainMsg = new byte[dayCodes.length + 2];
                    remainMsg[0] = 18;
                    remainMsg[1] = 61;
                    System.arraycopy(dayCodes, 0, remainMsg, 2, dayCodes.length);
                } else {
                    remainMsg = new byte[0];
                }
            }
        }
        else if ((needRemainChargeMoney) && (blance != null)) {
            // The balance counts as used up when either the balance or the amount left after
            // deduction is 0 or less. The threshold case applies when the balance is below the
            // threshold or the amount left is at or below it. Example: balance 30, amount left 9
            // and threshold 10 play 4, the codes for 10.00, and 116.
            if ((blance.doubleValue() <= 0.0D) || ((afterDeduct != null) && (afterDeduct.doubleValue() <= 0.0D))) {
                remainMsg = new byte[] { 4, 116 };
            } else if ((blanceLessthanMoney > 0.0D) && ((blance.doubleValue() < blanceLessthanMoney) || ((afterDeduct != null) && (afterDeduct.doubleValue() <= blanceLessthanMoney)))) {
                String money = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2, 4));
                byte[] moneyCodes = getMoneyOrDayTimeCode(money);
                if ((moneyCodes != null) && (moneyCodes.length > 0)) {
                    remainMsg = new byte[moneyCodes.length + 2];
                    remainMsg[0] = 4;
                    System.arraycopy(moneyCodes, 0, remainMsg, 1, moneyCodes.length);
                    remainMsg[(remainMsg.length - 1)] = 116;
                } else {
                    remainMsg = new byte[] { 116 };
                }
            } else {
                remainMsg = new byte[0];
            }
        }
        else if ((playRemainChargeMoney) && (rBalance != null)) {
            // This branch reads rBalance rather than blance: 0 or less gives {4, 116}; otherwise
            // {61, 45} precedes the amount, rounded half up to two places.
            if (rBalance.doubleValue() <= 0.0D) {
                remainMsg = new byte[] { 4, 116 };
            } else {
                String money = ServiceUtil.getMoneyYun(rBalance.setScale(2, 4));
                byte[] moneyCodes = getMoneyOrDayTimeCode(money);
                if ((moneyCodes != null) && (moneyCodes.length > 0)) {
                    remainMsg = new byte[moneyCodes.length + 2];
                    remainMsg[0] = 61;
                    remainMsg[1] = 45;
                    System.arraycopy(moneyCodes, 0, remainMsg, 2, moneyCodes.length);
                } else {
                    remainMsg = new byte[0];
                }
            }
        }
        else {
            remainMsg = new byte[0];
        }

        byte[] plateCodes = null;
        if ((!isNeedPlayPlate) || (isReadCard(session)))
            plateCodes = new byte[0];
        else if ((plate == null) || (plate.length() == 0))
            plateCodes = new byte[0];
        else {
            plateCodes = getPlateCodes(plate);
        }
        // Closing code, 64 by default; it becomes 2 when passText contains 一路平安, else 40 when it
        // contains 请通行.
        byte byte_t = 64;
        if (passText != null) {
            if (passText.indexOf("一路平安") != -1)
                byte_t = 2;
            else if (passText.indexOf("请通行") != -1) {
                byte_t = 40;
            }
        }

        // Output order differs from build order: plate, already paid, deduction, reminder, and
        // last the closing code.
        byte[] playB = new byte[1 + plateCodes.length + remainMsg.length
                + afterDeductBytes.length + enterCharge.length];
        int index = 0;
        System.arraycopy(plateCodes, 0, playB, index, plateCodes.length);
        index += plateCodes.length;
        System.arraycopy(enterCharge, 0, playB, index, enterCharge.length);
        index += enterCharge.length;
        System.arraycopy(afterDeductBytes, 0, playB, index,
                afterDeductBytes.length);
        index += afterDeductBytes.length;
        System.arraycopy(remainMsg, 0, playB, index, remainMsg.length);
        index += remainMsg.length;
        playB[index] = byte_t;
        return playB;
    }

    @Override
    public byte[] get_playMoney(PassSession session) {
        // Returns null when the session has no pass_cost, or when the amount to announce encodes
        // to nothing.
        String actuallyPrice = null;
        Cost cost = (Cost) session.getAttribute("pass_cost");
        if (cost != null) {
            // A positive deduction is announced as {46, 44} plus the deducted amount. If that
            // amount encodes to nothing, the method returns null without trying the cash branch.
            if (cost.getDeduct_money().doubleValue() > 0.0D) {
                actuallyPrice = ServiceUtil.getMoneyYun(cost.getDeduct_money());
                byte[] priceCodes = getMoneyOrDayTimeCode(actuallyPrice);
                if ((actuallyPrice != null) && (priceCodes != null)) {
                    if (priceCodes.length > 0) {
                        byte[] byArr = new byte[priceCodes.length + 2];
                        byArr[0] = 46;
                        byArr[1] = 44;
                        System.arraycopy(priceCodes, 0, byArr, 2, priceCodes.length);
                        return byArr;
                    }
                }
            } else {
                // Repeats the inherited isExpired rule, but only when cash is owed and the pass
                // type is 2.
                boolean isExpired = false;
                double owe_money = cost.getCash().doubleValue();
                if ((owe_money > 0.0D) && (session.getPassportType().getPass_type().intValue() == 2)) {
                    if (isExpired == false) {
                        Collection<Integer> cl = session.getConfirmPassExceptions();
                        if (cl != null) {
                            if ((cl.contains(4))
                                    && (!cl.contains(8))) {
                                isExpired = true;
                            }
                        }
                    }
                    if (isExpired == false) {
                        Collection<Integer> cl = session.getAllowPassExcetpions();
                        if (cl != null) {
                            if ((cl.contains(4))
                                    && (!cl.contains(8))) {
                                isExpired = true;
                            }
                        }
                    }
                    if (isExpired == false) {
                        Collection<Integer> cl = session.getForbidPassExceptions();
                        if (cl != null) {
                            if ((cl.contains(4))
                                    && (!cl.contains(8))) {
                                isExpired = true;
                            }
                        }
                    }
                }
                // The amount played is cash plus arrears. The byte placed before the 11 follows a
                // fixed priority: insufficient balance first, then expiry, then an earlier part
                // payment.
                actuallyPrice = ServiceUtil.getMoneyYun(cost.getCashAndArrears());
                byte[] priceCodes = getMoneyOrDayTimeCode(actuallyPrice);
                if ((actuallyPrice != null) && (priceCodes != null)) {
                    if (priceCodes.length <= 0)
                        return null;
                    boolean insufficient = false;
                    // Insufficient means cash is owed, the pass type is 1, and a known passport
                    // balance is below the actual charge; balance 5 against a charge of 10 gives
                    // {4, 11} followed by the amount.
                    if ((cost.getCash().doubleValue() > 0.0D)
                            && (session.getPassportType().getPass_type().intValue() == 1))
                        if ((session.getPassport().getBalance() != null)
                                && (session.getPassport().getBalance().doubleValue() < cost.getActualCharge().doubleValue())) {
                            insufficient = true;
                        }
                    byte[] byArr;
                    if (insufficient) {
                        byArr = new byte[priceCodes.length + 2];
                        byArr[0] = 4;
                        byArr[1] = 11;
                        System.arraycopy(priceCodes, 0, byArr, 2, priceCodes.length);
                    } else if (isExpired) {
                        byArr = new byte[priceCodes.length + 2];
                        byArr[0] = 15;
                        byArr[1] = 11;
                        System.arraycopy(priceCodes, 0, byArr, 2, priceCodes.length);
                    } else if ((owe_money > 0.0D) && (cost.getAlready_paid().doubleValue() > 0.0D)) {
                        byArr = new byte[priceCodes.length + 2];
                        byArr[0] = 95;
                        byArr[1] = 11;
                        System.arraycopy(priceCodes, 0, byArr, 2, priceCodes.length);
                    } else {
                        byArr = new byte[priceCodes.length + 1];
                        byArr[0] = 11;
                        System.arraycopy(priceCodes, 0, byArr, 1, priceCodes.length);
                    }
                    return byArr;
                }
            }
        }
        return null;
    }

    @Override
    public byte[] get_playConfirmPass(PassSession session) {
        // A non-zero type byte precedes 3, and a null type gives {3}.
        byte passportCode = getPassportType(session.getPassportType());
        byte[] result = null;
        if (passportCode != 0)
            result = new byte[] { passportCode, 3 };
        else
            result = new byte[] { 3 };
        return result;
    }

    @Override
    public byte[] get_parkingTaked(PassSession session) {
        // The same single byte that get_parkingFull returns when there is no type byte.
        return new byte[] { 10 };
    }
}
