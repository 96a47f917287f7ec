/*
 * Turns car-park pass events into byte sequences for a loudspeaker, where each byte is a code from
 * the fixed tables in this class. Two translators support the rest: getPlateCodes turns a plate
 * string into codes and skips characters it does not know, while getMoneyOrDayTimeCode turns
 * amount or day text from ServiceUtil into codes and gives up on the first unknown character. The
 * fixed-event overrides return one-byte arrays. The entry, exit and money methods read flags, the
 * session and its "pass_cost" Cost attribute to decide which segments to join after the plate
 * codes. Throughout, an empty array means nothing to add, and get_playMoney is the one method here
 * that can return null.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.internel.ServiceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 *@Description D0语音字典
 */
public class StaticLoudSpeakerServiceActionD0 extends StaticLoudSpeakerServiceActionAdapter {

    /**
     * Maps each plate character through the switch below and keeps only the mapped ones, so a
     * plate of n characters yields at most n bytes. Null or empty input gives an empty array.
     * Example: "粤B12345" traces to 59, 16, 1, 2, 3, 4, 5. Lowercase letters, spaces and separators
     * have no case, leave code at -1 and are dropped without shifting the codes around them.
     */
    public byte[] getPlateCodes(String plate) {
        if (plate != null && plate.length() != 0) { //京A55555
            // A list is used because dropped characters leave the final length unknown until the
            // loop ends; its initial capacity is the upper bound, the plate length.
            List<Byte> plateCode = new ArrayList<>(plate.length());
            for (int i = 0; i < plate.length(); i++) {
                char ch = plate.charAt(i);
                // -1 is the no-match sentinel, and no case assigns it, so it can never be confused
                // with a real code.
                byte code = -1;
                switch (ch) {
                    // Region characters take codes 41 through 84, digits keep their own values 0
                    // to 9, and capital letters A to Z take 15 through 40 in alphabetical order,
                    // so every code here is below 128 and fits a byte unchanged.
                    case '川':
                        code = 63;
                        break;
                    case '贵':
                        code = 64;
                        break;
                    case '云':
                        code = 65;
                        break;
                    case '藏':
                        code = 66;
                        break;
                    case '陕':
                        code = 67;
                        break;
                    case '甘':
                        code = 68;
                        break;
                    case '青':
                        code = 69;
                        break;
                    case '宁':
                        code = 70;
                        break;
                    case '新':
                        code = 71;
                        break;
                    case '港':
                        code = 72;
                        break;
                    case '澳':
                        code = 73;
                        break;
                    case '台':
                        code = 74;
                        break;
                    case '警':
                        code = 75;
                        break;
                    case '军':
                        code = 76;
                        break;
                    case '空':
                        code = 77;
                        break;
                    case '海':
                        code = 78;
                        break;
                    case '北':
                        code = 79;
                        break;
                    case '沈':
                        code = 80;
                        break;
                    case '兰':
                        code = 81;
                        break;
                    case '济':
                        code = 82;
                        break;
                    case '南':
                        code = 83;
                        break;
                    case '广':
                        code = 84;
                        break;
                    case '京':
                        code = 41;
                        break;
                    case '津':
                        code = 42;
                        break;
                    case '冀':
                        code = 43;
                        break;
                    case '晋':
                        code = 44;
                        break;
                    case '蒙':
                        code = 45;
                        break;
                    case '辽':
                        code = 46;
                        break;
                    case '吉':
                        code = 47;
                        break;
                    case '黑':
                        code = 48;
                        break;
                    case '沪':
                        code = 49;
                        break;
                    case '苏':
                        code = 50;
                        break;
                    case '浙':
                        code = 51;
                        break;
                    case '皖':
                        code = 52;
                        break;
                    case '闽':
                        code = 53;
                        break;
                    case '赣':
                        code = 54;
                        break;
                    case '鲁':
                        code = 55;
                        break;
                    case '豫':
                        code = 56;
                        break;
                    case '鄂':
                        code = 57;
                        break;
                    case '湘':
                        code = 58;
                        break;
                    case '粤':
                        code = 59;
                        break;
                    case '桂':
                        code = 60;
                        break;
                    case '琼':
                        code = 61;
                        break;
                    case '渝':
                        code = 62;
                        break;
                    case '0':
                        code = 0;
                        break;
                    case '1':
                        code = 1;
                        break;
                    case '2':
                        code = 2;
                        break;
                    case '3':
                        code = 3;
                        break;
                    case '4':
                        code = 4;
                        break;
                    case '5':
                        code = 5;
                        break;
                    case '6':
                        code = 6;
                        break;
                    case '7':
                        code = 7;
                        break;
                    case '8':
                        code = 8;
                        break;
                    case '9':
                        code = 9;
                        break;
                    case 'A':
                        code = 15;
                        break;
                    case 'B':
                        code = 16;
                        break;
                    case 'C':
                        code = 17;
                        break;
                    case 'D':
                        code = 18;
                        break;
                    case 'E':
                        code = 19;
                        break;
                    case 'F':
                        code = 20;
                        break;
                    case 'G':
                        code = 21;
                        break;
                    case 'H':
                        code = 22;
                        break;
                    case 'I':
                        code = 23;
                        break;
                    case 'J':
                        code = 24;
                        break;
                    case 'K':
                        code = 25;
                        break;
                    case 'L':
                        code = 26;
                        break;
                    case 'M':
                        code = 27;
                        break;
                    case 'N':
                        code = 28;
                        break;
                    case 'O':
                        code = 29;
                        break;
                    case 'P':
                        code = 30;
                        break;
                    case 'Q':
                        code = 31;
                        break;
                    case 'R':
                        code = 32;
                        break;
                    case 'S':
                        code = 33;
                        break;
                    case 'T':
                        code = 34;
                        break;
                    case 'U':
                        code = 35;
                        break;
                    case 'V':
                        code = 36;
                        break;
                    case 'W':
                        code = 37;
                        break;
                    case 'X':
                        code = 38;
                        break;
                    case 'Y':
                        code = 39;
                        break;
                    case 'Z':
                        code = 40;
                        break;
                }
                // Unmatched characters are skipped rather than aborting the whole plate, so a
                // partly unknown plate still produces codes for the characters that are known.
                if (code != -1) {
                    plateCode.add(code);
                }
            }
            // When every character was unmapped the result is the same empty array as for null
            // input, and both callers then treat it as no plate segment.
            if (plateCode.isEmpty()) {
                return new byte[]{};
            }
            // Unboxes the list into a primitive array of exactly the kept count, preserving the
            // plate's character order.
            byte[] rb = new byte[plateCode.size()];
            for (int i = 0; i < plateCode.size(); i++) {
                rb[i] = plateCode.get(i);
            }
            return rb;
        }
        return new byte[]{};
    }

    /**
     * 获取金额或天数编码
     */
    public byte[] getMoneyOrDayTimeCode(String money) {
        // Unlike getPlateCodes, any character outside the table makes the whole result empty, so a
        // half-encoded amount is never returned. Callers test length > 0 to decide whether to play
        // the amount at all. Because each character either maps or aborts, the array sized to the
        // input length is filled exactly when it is returned. Example: "12元" gives 1, 2, 99, while
        // "1.5" hits '.', which has no case, and yields an empty array.
        if (money != null && money.length() != 0) {
            byte[] data = new byte[money.length()];
            int index = 0;
            for (int i = 0; i < money.length(); i++) {
                char ch = money.charAt(i);
                byte code = -1;
                // Digits keep their own values, 十, 百, 千, 万 and 点 take 10 through 14, 元 and 角 take
                // 99 and 100, and 日 takes 101. The negative literals are byte values of 128 and
                // above written in signed form; for example, -86 is the unsigned value 170.
                switch (ch) {
                    case '点':
                        code = 14;
                        break;
                    case '百':
                        code = 11;
                        break;
                    case '角':
                        code = 100;
                        break;
                    case '万':
                        code = 13;
                        break;
                    case '日':
                        code = 101;
                        break;
                    case '十':
                        code = 10;
                        break;
                    case '千':
                        code = 12;
                        break;
                    case '元':
                        code = 99;
                        break;
                    case '0':
                        code = 0;
                        break;
                    case '1':
                        code = 1;
                        break;
                    case '2':
                        code = 2;
                        break;
                    case '3':
                        code = 3;
                        break;
                    case '4':
                        code = 4;
                        break;
                    case '5':
                        code = 5;
                        break;
                    case '6':
                        code = 6;
                        break;
                    case '7':
                        code = 7;
                        break;
                    case '8':
                        code = 8;
                        break;
                    case '9':
                        code = 9;
                        break;
                    case '月':
                        code = -86;
                        break;
                    case '年':
                        code = -103;
                        break;
                    case '天':
                        code = -125;
                        break;
                    case '分':
                        code = -118;
                        break;
                    case '时':
                        code = -119;
                        break;
                }
                // Returning here discards any codes already written to data, so the caller sees
                // either the full encoding or nothing.
                if (code != -1) {
                    data[index++] = code;
                } else {
                    return new byte[]{};
                }
            }
            return data;
        }
        return new byte[]{};
    }

    /**
     * Each fixed-event override below builds a new one-element array on every call, so a caller
     * may change the returned array without affecting later calls.
     */
    @Override
    public byte[] get_swipeCard(PassChannel passChannel) {
        return new byte[]{(byte) 0x7C};
    }

    @Override
    public byte[] get_unRegisterCard(PassSession session) {
        return new byte[]{109};
    }

    @Override
    public byte[] get_noPermissionPass(PassSession session) {
        return new byte[]{(byte) 113};
    }

    @Override
    public byte[] get_repeatEnter(PassSession session) {
        return new byte[]{(byte) 110};
    }

    @Override
    public byte[] get_enterRecordNotFount(PassSession session) {
        return new byte[]{(byte) 111};
    }

    @Override
    public byte[] get_dateExpired(PassSession session) {
        // Code 108 also leads the negative-remaining-days sequences and the expired form in
        // get_playMoney, so these events start with the same byte.
        return new byte[]{(byte) 108};
    }

    @Override
    public byte[] get_parkingFull(PassSession session) {
        // get_parkingFull and get_parkingFullQueue both return 120, so the two events produce
        // identical output.
        return new byte[]{(byte) 120};
    }

    @Override
    public byte[] get_parkingFullQueue(PassSession session) {
        return new byte[]{(byte) 120};
    }

    /**
     * Builds the entry announcement as plate codes followed by at most one reminder segment.
     * Remaining days are used when remainDays is set and needRemainChargeDate is true; otherwise a
     * balance segment is used if needRemainChargeMoney is true. Either is considered only when
     * remaindInfo is non-empty. When no segment results, code 102 is appended on its own. Example:
     * plate "粤B12345" with no reminder gives 59, 16, 1, 2, 3, 4, 5, 102.
     */
    @Override
    public byte[] get_playSuccessEnter(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate, String remaindInfo, Integer remainDays, BigDecimal blance, boolean needRemainChargeDate, boolean needRemainChargeMoney, boolean playRemainChargeDate, boolean playRemainChargeMoney, double blanceLessthanMoney, String passText) {
        byte[] recod;
        if (remaindInfo != null && remaindInfo.length() > 0) {
            if (remainDays != null && needRemainChargeDate) {
                byte[] remainD;
                // Negative and zero day counts get fixed sequences that both end in 102, the same
                // closing code used when no reminder is played.
                if (remainDays < 0) {
                    remainD = new byte[]{(byte) 108, 125, 102};
                } else if (remainDays==0) {
                    remainD = new byte[]{125, 102};
                } else {
                    // Positive days are formatted by ServiceUtil.getRemainDays and encoded behind
                    // the prefix -117. That text must contain only characters from the money
                    // table, or the segment becomes empty and the plain 102 ending is used
                    // instead.
                    byte[] amountBytes = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                    if (amountBytes != null && amountBytes.length > 0) {
                        remainD = new byte[amountBytes.length + 1];
                        remainD[0] = -117 ;
                        System.arraycopy(amountBytes, 0, remainD, 1, amountBytes.length);
                    } else {
                        remainD = new byte[]{};
                    }
                }
                // A non-empty positive-days segment carries no trailing 102, and because recod is
                // then non-empty, the 102 in the branch below is not added either.
                recod = remainD;

            } else if (needRemainChargeMoney) {
                byte[] rBalance = new byte[]{};
                // blance must be non-null on this path because doubleValue is called on it
                // directly. A zero or negative balance gives the fixed pair 107, 102. A positive
                // balance is played only when a threshold is set and the balance is below it;
                // otherwise rBalance stays empty and the plain 102 ending applies.
                if (blance.doubleValue() <= 0){ //编程语音：余额为0
                    rBalance = new byte[]{107,102};
                }else if (blanceLessthanMoney > 0) {//判断余额小于指定金额播放余额信息
                    if (blance.doubleValue() < blanceLessthanMoney ) {
                        // The figure played is the threshold blanceLessthanMoney, not the balance.
                        // It is converted through BigDecimal and rounded half-up to two places
                        // (20.0 becomes 20.00) before ServiceUtil.getMoneyYun formats it.
                        String maaa = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
                        byte[] amountBytes = getMoneyOrDayTimeCode(maaa);
                        if (amountBytes != null && amountBytes.length > 0) {
                            // The two extra slots hold the 107 prefix and the 102 suffix around
                            // the amount. An amount that cannot be encoded leaves rBalance empty.
                            rBalance = new byte[amountBytes.length + 2];
                            rBalance[0] = 107;
                            System.arraycopy(amountBytes, 0, rBalance, 1, amountBytes.length);
                            rBalance[rBalance.length-1] = 102;
                        }
                    }
                }
                recod =  rBalance;
            } else {
                recod = new byte[]{};
            }
        } else {
            recod = new byte[]{};
        }
        byte[] p;
        // Plate codes are left out whenever isReadCard reports true for the session, even if
        // isNeedPlayPlate is set, and a null plate also gives no plate segment.
        if (isNeedPlayPlate && !isReadCard(session)) {
            if (plate == null) {
                p = new byte[]{};
            } else {
                p = getPlateCodes(plate);
            }
        } else {
            p = new byte[]{};
        }
        byte[] result;
        // The plate always comes first. If p is empty and there is no reminder, the whole result
        // is the single byte 102, so the method never returns an empty array.
        if (recod.length == 0) {
            result = new byte[p.length + 1];
            int index = 0;
            System.arraycopy(p,0,result,index,p.length);
            index+=p.length;
            result[index]=(byte)102;
        }else {
            result = new byte[p.length + recod.length];
            int index = 0;
            System.arraycopy(p, 0, result, index, p.length);
            index += p.length;
            System.arraycopy(recod, 0, result, index, recod.length);
        }
        return result;
    }

    /**
     * Builds the exit announcement from the plate codes plus exactly one tail. The tails are tried
     * in priority order: an already-paid amount, a deduction with an optional remaining balance, a
     * remaining-days or balance reminder, or the single code 104. Every candidate tail is computed
     * before the choice, and only the first non-empty one is used, so a deduction hides any
     * reminder.
     */
    @Override
    public byte[] get_playSuccessExit(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate, String remaindInfo, Integer remainDays, BigDecimal blance, boolean needRemainChargeDate, boolean needRemainChargeMoney, boolean playRemainChargeDate, boolean playRemainChargeMoney, double blanceLessthanMoney, String passText, boolean needPlayBalace, BigDecimal afterDeduct, BigDecimal rBalance) {
        // The Cost is read from the session attribute "pass_cost"; a new Cost is used when the
        // attribute is absent, so the getters below run either way.
        Cost cost = (Cost) session.getAttribute("pass_cost");
        if (cost == null) {
            cost = new Cost();
        }
        byte[] alreadyP = new byte[]{};
        // The already-paid tail needs zero cash, a positive already-paid amount, no
        // "ALREAD_DISPLAY_SEF_PAY" session attribute, and non-null scene and method. Among those
        // cases, only scenes 2, 4 and 5 qualify. The null checks run before the scene comparisons
        // below.
        if (cost.getCash().doubleValue() == 0 && cost.getAlready_paid().doubleValue() > 0 &&
                session.getAttribute("ALREAD_DISPLAY_SEF_PAY") == null &&
                cost.getAlready_paid_scene() != null && cost.getAlready_paid_method() != null) {
            if (cost.getAlready_paid_scene() == 2 || cost.getAlready_paid_scene() == 4 || cost.getAlready_paid_scene() == 5) {
                byte[] amountBytes = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getAlready_paid()));
                if (amountBytes != null && amountBytes.length > 0) {
                    // (byte)0x8d is the same byte value as -115, the prefix of the deduction tail
                    // below, so both tails start with the same code.
                    byte[] payMehtodName = new byte[]{(byte)0x8d};
                    alreadyP = new byte[amountBytes.length + payMehtodName.length];
                    System.arraycopy(payMehtodName,0,alreadyP,0,payMehtodName.length);
                    System.arraycopy(amountBytes,0,alreadyP,payMehtodName.length,amountBytes.length);
                }
            }
        }
        byte[] decut;
        if (needPlayBalace) {
            // If the deduct money cannot be encoded, the whole deduction tail is dropped, balance
            // part included.
            byte[] amountBytes = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
            if (amountBytes != null && amountBytes.length > 0) {
                decut = new byte[amountBytes.length + 1];
                decut[0] = -115 ;
                System.arraycopy(amountBytes, 0, decut, 1, amountBytes.length);
                // afterDeduct is recomputed as blance minus the deduct money, replacing the value
                // passed in. For example, a balance of 50 and a deduction of 8 give 42, which is
                // played after the -109 code. If that figure cannot be encoded, decut keeps only
                // the deduction part.
                if (blance != null) {
                    afterDeduct = blance.subtract(cost.getDeduct_money());
                    amountBytes = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(afterDeduct));
                    if (amountBytes != null && amountBytes.length > 0) {
                        byte before = -109 ;
                        byte[] rt = decut;
                        // decut is rebuilt as its old contents, then the -109 separator, then the
                        // new amount; rt holds the earlier bytes for the copy.
                        decut = new byte[amountBytes.length + 1 + rt.length];
                        int index = 0;
                        System.arraycopy(rt,0,decut,index,rt.length);
                        index+=rt.length;
                        decut[index++] = before;
                        System.arraycopy(amountBytes, 0, decut, index, amountBytes.length);
                    }
                }
            } else {
                decut = new byte[]{};
            }
        } else {
            decut = new byte[]{};
        }

        byte[] recod;
        if (remaindInfo != null && remaindInfo.length() > 0) {
            // This follows the same shape as the reminder in get_playSuccessEnter, with three
            // differences. playRemainChargeDate also enables the days tail, positive days use the
            // prefix -116 instead of -117, and the fixed sequences end in 104 instead of 102.
            if (remainDays != null && (needRemainChargeDate || playRemainChargeDate)) {
                byte[] remainD;

                if (remainDays < 0) {
                    remainD = new byte[]{(byte) 108, 125, 104};
                } else if (remainDays==0) {
                    remainD = new byte[]{125, 104};
                } else {
                    byte[] amountBytes = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                    if (amountBytes != null && amountBytes.length > 0) {
                        remainD = new byte[amountBytes.length + 1];
                        remainD[0] = -116 ;
                        System.arraycopy(amountBytes, 0, remainD, 1, amountBytes.length);
                    } else {
                        remainD = new byte[]{};
                    }
                }
                recod = remainD;
            } else if (needRemainChargeMoney) {
                byte[] balanceCodes = new byte[]{};
                // blance must be non-null here because doubleValue is called directly. As on
                // entry, the threshold figure rather than the balance is played, placed between
                // 107 and 104.
                if (blance.doubleValue() <= 0){
                    balanceCodes = new byte[]{107,104};
                }else if (blanceLessthanMoney > 0) {//判断余额小于指定金额播放余额信息
                    if (blance.doubleValue() < blanceLessthanMoney) {
                        String maaa = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
                        byte[] amountBytes = getMoneyOrDayTimeCode(maaa);
                        if (amountBytes != null && amountBytes.length > 0) {
                            balanceCodes = new byte[amountBytes.length + 2];
                            balanceCodes[0] = (byte) 107;
                            System.arraycopy(amountBytes, 0, balanceCodes, 1, amountBytes.length);
                            balanceCodes[balanceCodes.length-1] = (byte)104;
                        }
                    }
                }
                recod = balanceCodes;
            } else {
                recod = new byte[]{};
            }
        } else {
            recod = new byte[]{};
        }
        byte[] p;
        // Same plate rule as on entry: nothing is played when isReadCard is true or the plate is
        // null, and unknown plate characters are dropped by getPlateCodes.
        if (isNeedPlayPlate && !isReadCard(session)) {
            if (plate == null) {
                p = new byte[]{};
            } else {
                p = getPlateCodes(plate);
            }
        } else {
            p = new byte[]{};
        }
        byte[] playB;

        // Only one tail follows the plate. For example, when alreadyP and decut are both
        // non-empty, the deduction is not played.
        if (alreadyP.length > 0) {//当前已交费
            playB = new byte[p.length + alreadyP.length];
            int index = 0;
            System.arraycopy(p,0,playB,index,p.length);
            index+=p.length;
            System.arraycopy(alreadyP,0,playB,index,alreadyP.length);

        } else if (decut.length > 0) {//使用出场抵扣
            playB = new byte[p.length + decut.length];
            int index = 0;
            System.arraycopy(p,0,playB,index,p.length);
            index+=p.length;
            System.arraycopy(decut,0,playB,index,decut.length);
        } else if(recod.length > 0) {//剩余天数或余额提示
            playB = new byte[p.length + recod.length];
            int index = 0;
            System.arraycopy(p,0,playB,index,p.length);
            index+=p.length;
            System.arraycopy(recod,0,playB,index,recod.length);
        }else{//正常放行
            // The fallback is the plate plus 104, so the exit output is never empty, even without
            // a plate.
            playB = new byte[p.length + 1];
            int index = 0;
            System.arraycopy(p,0,playB,index,p.length);
            index+=p.length;
            playB[index] =104;
        }

        return playB;
    }

    /**
     * Returns null when there is no "pass_cost" Cost, or when the chosen amount cannot be encoded,
     * so callers must handle null as well as arrays. A positive deduct money gives 114 followed by
     * that amount. Otherwise the cash-and-arrears amount follows 115, with 107 or 108 placed in
     * front in the two cases below.
     */
    @Override
    public byte[] get_playMoney(PassSession session) {
        Cost cost = (Cost) session.getAttribute("pass_cost");
        if (cost != null) {
            // A positive deduction takes this branch alone; if its amount fails to encode, the
            // method falls through to return null without trying the cash amount.
            if (cost.getDeduct_money().doubleValue() > 0) {
                byte[] ba = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
                if (ba != null && ba.length > 0) {
                    byte[] bb = new byte[1 + ba.length];
                    bb[0] = 114;
                    System.arraycopy(ba,0,bb,1,ba.length);
                    return bb;
                }
            } else {
                // expiered needs both positive cash and a true isExpired for the session, so with
                // zero cash the 108 prefix is never chosen.
                boolean expiered = (cost.getCash().doubleValue() > 0 && isExpired(session));
                byte[] ba = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getCashAndArrears()));
                if (ba != null && ba.length > 0) {
                    byte[] newT;

                    boolean ivss = false;
                    // ivss holds when cash is positive, the passport type's pass_type is 1, and
                    // the passport balance is known and below the actual charge. Short-circuiting
                    // means the passport is consulted only when cash is positive. ivss wins over
                    // expiered when both hold. Example: a balance of 5 against an actual charge of
                    // 12 gives 107, 115, then the cash-and-arrears amount.
                    if (cost.getCash().doubleValue() > 0 && session.getPassportType().getPass_type() == 1 &&
                            session.getPassport().getBalance() != null && session.getPassport().getBalance().doubleValue() < cost.getActualCharge().doubleValue()) {
                        ivss = true;
                    }
                    if (ivss){
                        newT = new byte[1 + 1 + ba.length];
                        newT[0] = 107;
                        newT[1] = 115;
                        System.arraycopy(ba,0,newT,2,ba.length);
                    }else if (expiered) {
                        newT = new byte[1 + 1 + ba.length];
                        newT[0] = 108;
                        newT[1] = 115;
                        System.arraycopy(ba,0,newT,2,ba.length);
                    } else {
                        newT = new byte[1 + ba.length];
                        newT[0] = 115;
                        System.arraycopy(ba,0,newT,1,ba.length);
                    }
                    return newT;
                }
            }
        }
        return null;
    }



    @Override
    public byte[] get_parkingTaked(PassSession session) {
        // The literal 158 exceeds the signed byte range, so the cast stores it as -98, the same
        // bit pattern.
        return new byte[]{(byte) 158};
    }
}
