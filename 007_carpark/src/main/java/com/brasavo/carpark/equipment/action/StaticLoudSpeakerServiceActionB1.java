/*
 * Builds byte sequences for a voice controller, where each byte selects a prompt code, for three
 * moments: the payment-due announcement, a successful entry and a successful exit. The methods
 * read the charge from the session attribute "pass_cost" where they need it. They turn amounts or
 * day counts into codes through ServiceUtil formatting and the inherited getMoneyOrDayTimeCode,
 * then join those codes with fixed prefix bytes. A segment that does not apply is an empty array,
 * so the final length sums and arraycopy offsets need no null checks. Plate codes, passport type,
 * expiry and read-card detection come from inherited helpers.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.internel.ServiceUtil;

import java.math.BigDecimal;

/**
 * @description: 语音控制器
 */
public class StaticLoudSpeakerServiceActionB1 extends StaticLoudSpeakerServiceActionB0{

    /**
     * 请缴费金额语音序列码
     * @param session
     * @return
     */
    @Override
    public byte[] get_playMoney(PassSession session){
        // Stays null, and the method returns null, when the session has no cost or when the amount
        // yields no codes, so callers must handle a null sequence.
        byte[] playBytes = null;
        Cost cost = (Cost) session.getAttribute("pass_cost");
        if(cost!=null){
            // A positive deduction takes precedence: only the deducted amount is spoken, after two
            // fixed prefix bytes, and cash or arrears are ignored. For example, a deduction that
            // yields n amount codes gives an array of n+2 bytes.
            if(cost.getDeduct_money().doubleValue()>0){
                byte[] codeBytes = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
                if (codeBytes!=null && codeBytes.length>0){
                    playBytes = new byte[codeBytes.length+2];
                    playBytes[0] = 0x2E;
                    playBytes[1] = 0x2c;
                    System.arraycopy(codeBytes, 0, playBytes, 2, codeBytes.length);
                }
            }else {
                boolean isExpired=false;
                // Expiry is checked only when cash is owed; with zero cash isExpired stays false
                // and the expired prompt cannot be chosen.
                if(cost.getCash().doubleValue()>0){
                    isExpired = isExpired(session);
                }
                // The amount spoken in this branch is cash plus arrears, not the deduction, which
                // is zero or negative here.
                byte[] codeBytes = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getCashAndArrears()));
                if(codeBytes!=null && codeBytes.length>0){
                    boolean isExtraBanlaceGreaterThanPrice=false;
                    // Low balance is judged only when cash is owed, the passport type is 1, and a
                    // known balance is below the actual charge. A balance of 8 against a charge of
                    // 10 selects this prompt, while a null balance falls through to the expiry or
                    // default prompt.
                    if (cost.getCash().doubleValue()>0 && session.getPassportType().getPass_type().intValue()==1
                            && session.getPassport().getBalance()!=null &&
                            session.getPassport().getBalance().doubleValue()<cost.getActualCharge().doubleValue()) {
                        isExtraBanlaceGreaterThanPrice=true;
                    }
                    // The low-balance prompt wins over the expired prompt when both apply; in
                    // either case the amount codes follow the two prefix bytes.
                    if (isExtraBanlaceGreaterThanPrice) {
                        // 余额不足，请到人工窗缴费
                        playBytes = new byte[codeBytes.length+2];
                        playBytes[0] = 0x04;
                        playBytes[1] = 0x0B;
                        System.arraycopy(codeBytes, 0, playBytes, 2, codeBytes.length);
                    }else if (isExpired) {
                        playBytes = new byte[codeBytes.length+2];
                        playBytes[0] = 0x0f;
                        playBytes[1] = 0x0B;
                        System.arraycopy(codeBytes, 0, playBytes, 2, codeBytes.length);
                    }else {
                        // Both branches build the same one-byte prefix followed by the amount, so
                        // the already-paid amount does not change the output.
                        if (cost.getCash().doubleValue()>0 && cost.getAlready_paid().doubleValue()>0) {
                            playBytes = new byte[codeBytes.length+1];
                            playBytes[0] = 0x0b;//请到人工窗缴费
                            System.arraycopy(codeBytes, 0, playBytes, 1, codeBytes.length);
                        }else {
                            playBytes = new byte[codeBytes.length+1];
                            playBytes[0] = 0x0b;//请到人工窗缴费
                            System.arraycopy(codeBytes, 0, playBytes, 1, codeBytes.length);
                        }
                    }
                }
            }
        }
        return playBytes;
    }

    /**
     * 入场语音序列码
     * 车牌 + 剩余信息或通行类型 + 提示语
     * @param session
     * @param isNeedPlayPlate
     * @param isNeedPlayPlateType
     * @param plate
     * @param remaindInfo
     * @param remainDays
     * @param blance
     * @param needRemainChargeDate
     * @param needRemainChargeMoney
     * @param playRemainChargeDate
     * @param playRemainChargeMoney
     * @param blanceLessthanMoney
     * @param passText
     * @return
     */
    @Override
    public byte[] get_playSuccessEnter(PassSession session,boolean isNeedPlayPlate,boolean isNeedPlayPlateType, String plate, String remaindInfo,
                                       Integer remainDays, BigDecimal blance, boolean needRemainChargeDate,boolean needRemainChargeMoney,boolean playRemainChargeDate,boolean playRemainChargeMoney,
                                       double blanceLessthanMoney,String passText) {
        // Plate, remaining-info and closing prompt segments are built separately and joined in
        // that order at the end; an unused segment is an empty array rather than null.
        byte[] playBytes = null,plateBytes = null,remainBytes = null;
        // Plate codes are spoken only when requested and the entry was not by card read; a null or
        // empty plate gives an empty segment.
        if (isNeedPlayPlate && !isReadCard(session)){//不是读卡入场
            if (plate != null && plate.length()!=0) {
                plateBytes = getPlateCodes(plate);
            }else {
                plateBytes = new byte[0];
            }
        }else{
            plateBytes = new byte[0];
        }
        // A non-empty remaindInfo fills this slot with remaining information; otherwise the slot
        // carries the passport type, so the two never appear together.
        if (remaindInfo!=null && remaindInfo.length()>0) {
            // The checks run in priority order: remaining days first, then the low-balance
            // threshold, then plain balance playback. Only the first matching branch produces
            // bytes.
            if (remainDays != null && (needRemainChargeDate || playRemainChargeDate)) {
                if (remainDays < 0) {// 超期
                    remainBytes = new byte[1];
                    remainBytes[0] = 0x0F;
                }else {
                    // Days of zero or more become codes through ServiceUtil.getRemainDays; an
                    // empty code array leaves the segment empty.
                    byte[] codeBytes = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                    // ，剩余N天
                    if (codeBytes!=null && codeBytes.length>0) {
                        remainBytes = new byte[codeBytes.length+2];
                        remainBytes[0] = 0x12;// ，
                        remainBytes[1] = 0x3D;// 剩余
                        System.arraycopy(codeBytes, 0, remainBytes, 2, codeBytes.length);
                    }else {
                        remainBytes = new byte[0];
                    }
                }
            }else if(blance!=null && needRemainChargeMoney){
                // A zero or negative balance gives a single-byte segment with no amount.
                if (blance.doubleValue()<=0) {//余额不足
                    remainBytes = new byte[1];
                    remainBytes[0] = 0x04;
                }else if(blanceLessthanMoney>0 && blance.doubleValue()<blanceLessthanMoney){//余额小于设定金额
                    // The figure spoken here is the configured threshold, not the actual balance.
                    // With a threshold of 10.0 and a balance of 6, the value 10.00 is formatted
                    // after rounding half up to two decimals. A threshold of 0 or less disables
                    // this branch.
                    String moneyYunStr = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
                    byte[] codeBytes = getMoneyOrDayTimeCode(moneyYunStr);
                    if (codeBytes!=null && codeBytes.length>0) {
                        remainBytes = new byte[codeBytes.length+1];
                        remainBytes[0] = 0x04;//余额不足
                        System.arraycopy(codeBytes, 0, remainBytes, 1, codeBytes.length);
                    }else {
                        remainBytes = new byte[0];
                    }
                }else {
                    remainBytes = new byte[0];
                }
            }else if(playRemainChargeMoney && blance!=null){// 播报余额
                if (blance.doubleValue() <= 0) {
                    remainBytes = new byte[1];
                    remainBytes[0] = 0x04;// 余额不足
                } else {
                    String yunmoneyStr = ServiceUtil.getMoneyYun(blance.setScale(2, BigDecimal.ROUND_HALF_UP));
                    byte[] codeBytes = getMoneyOrDayTimeCode(yunmoneyStr);
                    if (codeBytes!=null && codeBytes.length>0) {
                        remainBytes = new byte[codeBytes.length+2];
                        remainBytes[0] = 0x3D;// 剩余
                        remainBytes[1] = 0x2D;// 余额
                        System.arraycopy(codeBytes, 0, remainBytes, 2, codeBytes.length);
                    }else {
                        remainBytes = new byte[0];
                    }
                }
            }else {
                remainBytes = new byte[0];
            }
        }else{// 通行类型
            byte passportTypeByte = 0x00;
            // A passport type byte of 0 means no type prompt, and the slot is left empty.
            if (isNeedPlayPlateType) {
                passportTypeByte = getPassportType(session.getPassportType());
            }else{
                passportTypeByte = 0x00;
            }
            if (passportTypeByte !=0) {
                remainBytes = new byte[1];
                remainBytes[0] = passportTypeByte;
            }else {
                remainBytes = new byte[0];
            }
        }
        // passText is matched by substring in a fixed order, so text holding several phrases takes
        // the first one listed. Null or unmatched text keeps the default prompt byte.
        byte passByte = 0x01;// 默认提示语
        if (passText!=null) {
            if (passText.indexOf("请入场停车")!=-1) {
                passByte = 0x14;// 入场停车
            }else if (passText.indexOf("欢迎回家")!=-1) {
                passByte = 0x27;// 欢迎回家
            }
            else if (passText.indexOf("请通行")!=-1) {
                passByte = 0x28;// 请通行
            }
        }
        // The closing prompt byte always takes the last position, so the result is at least one
        // byte long. With 7 plate bytes and 3 remaining bytes, the array has 11 bytes and the
        // prompt sits at index 10.
        playBytes = new byte[plateBytes.length+remainBytes.length+1];
        int toIndex = 0;
        System.arraycopy(plateBytes, 0, playBytes, toIndex, plateBytes.length);
        toIndex+=plateBytes.length;
        System.arraycopy(remainBytes, 0, playBytes, toIndex, remainBytes.length);
        toIndex+=remainBytes.length;
        playBytes[toIndex] = passByte;
        return playBytes;
    }

    /**
     *出场语音序列码
     *
     * @param isNeedPlayPlate   是否需要播报车牌
     * @param isNeedPlayPlateType 是否需要播报通行类型
     * @param plate  车牌
     * @param remaindInfo  剩余信息（可以没有）
     * @param remainDays
     * @param blance
     * @param needRemainChargeDate
     * @param needRemainChargeMoney
     * @param playRemainChargeDate
     * @param playRemainChargeMoney
     * @param blanceLessthanMoney
     * @param passText
     * @param needPlayBalace
     * @param afterDeduct
     * @param rBalance
     *
     * @return
    车牌 + 已支付金额 + 扣费金额(剩余余额) + 剩余信息 + 提示语
     */
    @Override
    public byte[] get_playSuccessExit(PassSession session,boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate, String remaindInfo,
                                      Integer remainDays, BigDecimal blance,boolean needRemainChargeDate,boolean needRemainChargeMoney,boolean playRemainChargeDate,boolean playRemainChargeMoney,
                                      double blanceLessthanMoney,String passText,boolean needPlayBalace,BigDecimal afterDeduct,BigDecimal rBalance) {
        // The exit sequence is assembled as plate, paid amount, deduction and balance, remaining
        // info, then the closing prompt, although the segments are computed in a different order.
        byte[] playBytes = null,plateBytes = null,moneyBytes=null,remainBytes=null,paidByte = null;
        Cost cost = (Cost) session.getAttribute("pass_cost");
        // Without a cost in the session, a fresh Cost is used so the amount checks below can still
        // run.
        if (cost==null) {
            cost=new Cost();
        }
        // The already-paid amount is announced only when all of these hold: no cash is due,
        // something was paid, the session attribute "ALREAD_DISPLAY_SEF_PAY" is absent, and both
        // the payment scene and the payment method are set.
        if (cost.getCash().doubleValue()==0 && cost.getAlready_paid().doubleValue()>0 && session.getAttribute("ALREAD_DISPLAY_SEF_PAY")==null
                && cost.getAlready_paid_scene()!=null && cost.getAlready_paid_method()!=null) {// 现金为0且已有支付金额
            // Only scenes 2, 4 and 5 are announced; any other scene leaves the paid segment empty.
            if (cost.getAlready_paid_scene().intValue()==2 || cost.getAlready_paid_scene().intValue()==4
                    || cost.getAlready_paid_scene().intValue()==5) {
                byte[] codeBytes = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getAlready_paid()));
                if (codeBytes!=null && codeBytes.length>0) {
                    // 按支付方式选择前缀
                    byte[] yileMoneyBytes = new byte[2];
                    // The prefix length depends on the payment method: method 4 uses three bytes,
                    // method 5 uses five, and any other method uses the two bytes set in the last
                    // branch. In every case the prefix ends with 0x18 followed by 0x7E, directly
                    // before the amount codes.
                    if (cost.getAlready_paid_method().intValue()==4) {
                        yileMoneyBytes = new byte[3];
                        yileMoneyBytes[0] = 0x7D;
                        yileMoneyBytes[1] = 0x18;
                        yileMoneyBytes[2] = 0x7E;
                    }else if (cost.getAlready_paid_method().intValue()==5) {
                        yileMoneyBytes = new byte[5];
                        yileMoneyBytes[0] = 0x7E;
                        yileMoneyBytes[1] = (byte)0xB1;
                        yileMoneyBytes[2] = (byte)0xA6;
                        yileMoneyBytes[3] = 0x18;
                        yileMoneyBytes[4] = 0x7E;
                    }
                    else{
                        yileMoneyBytes[0] = 0x18;
                        yileMoneyBytes[1] = 0x7E;
                    }
                    // For example, method 4 with n amount codes gives a segment of n+3 bytes.
                    paidByte = new byte[yileMoneyBytes.length+codeBytes.length];
                    System.arraycopy(yileMoneyBytes, 0, paidByte, 0, yileMoneyBytes.length);
                    System.arraycopy(codeBytes, 0, paidByte, yileMoneyBytes.length, codeBytes.length);
                }else {
                    paidByte = new byte[0];
                }
            }else {
                paidByte = new byte[0];
            }
        }else {
            paidByte = new byte[0];
        }
        // Deduction reporting puts one prefix byte before the deducted amount. If that amount
        // yields no codes, the whole money segment is empty and the remaining balance is not
        // spoken either.
        if (needPlayBalace) {// 播报扣费金额
            byte[] expBytesMoney = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
            if (expBytesMoney!=null && expBytesMoney.length>0) {
                moneyBytes = new byte[expBytesMoney.length+1];
                moneyBytes[0] = 0x2C;
                System.arraycopy(expBytesMoney, 0, moneyBytes, 1, expBytesMoney.length);
                // 扣费后余额
                if (blance!=null) {
                    // This step replaces the afterDeduct argument with balance minus deduction,
                    // and the low-balance check below uses that value. When needPlayBalace is
                    // false or blance is null, the caller's afterDeduct is used instead. A balance
                    // of 20 with a deduction of 15 gives 5.
                    afterDeduct = blance.subtract(cost.getDeduct_money());
                    expBytesMoney = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(afterDeduct));
                    if (expBytesMoney!=null && expBytesMoney.length>0) {
                        // The remaining balance is appended after the deduction with one separator
                        // byte; if it yields no codes, only the deduction is kept.
                        byte[] tempByte = new byte[expBytesMoney.length+1+moneyBytes.length];
                        int toIndex = 0;
                        System.arraycopy(moneyBytes, 0, tempByte, toIndex, moneyBytes.length);
                        toIndex+=moneyBytes.length;
                        tempByte[toIndex] = 0x3D;// ，剩余
                        toIndex++;
                        System.arraycopy(expBytesMoney, 0, tempByte, toIndex, expBytesMoney.length);
                        moneyBytes = tempByte;
                    }
                }
            }else {
                moneyBytes = new byte[0];
            }
        }else {
            moneyBytes = new byte[0];
        }
        if (remaindInfo!=null && remaindInfo.length()>0) {
            // Same priority as on entry: days first, then the low-balance threshold, then balance
            // playback.
            if (remainDays !=null && (needRemainChargeDate || playRemainChargeDate)) {
                if (remainDays < 0) {// 超期
                    remainBytes = new byte[1];
                    remainBytes[0] = 0x0F;
                }else {
                    byte[] codeBytes = getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                    // ，剩余N天
                    if (codeBytes!=null && codeBytes.length>0) {
                        remainBytes = new byte[codeBytes.length+2];
                        remainBytes[0] = 0x12;// ，
                        remainBytes[1] = 0x3D;// 剩余
                        System.arraycopy(codeBytes, 0, remainBytes, 2, codeBytes.length);
                    }else {
                        remainBytes = new byte[0];
                    }
                }
            }else if (needRemainChargeMoney && blance!=null) {// 余额不足提示
                // Unlike entry, the low-balance prompt also plays when the balance after deduction
                // is zero or below, even if the starting balance was positive.
                if (blance.doubleValue()<=0 || (afterDeduct!=null && afterDeduct.doubleValue()<=0)) {//余额不足
                    remainBytes = new byte[1];
                    remainBytes[0] = 0x04;
                }else if (blanceLessthanMoney>0 && (blance.doubleValue()<blanceLessthanMoney || (afterDeduct!=null && afterDeduct.doubleValue()<=blanceLessthanMoney))) {//余额小于设定金额
                    String moneyYunStr = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
                    byte[] codeBytes = getMoneyOrDayTimeCode(moneyYunStr);
                    if (codeBytes!=null && codeBytes.length>0) {
                        remainBytes = new byte[codeBytes.length+1];
                        remainBytes[0] = 0x04;//余额不足
                        System.arraycopy(codeBytes, 0, remainBytes, 1, codeBytes.length);
                    }else {
                        remainBytes = new byte[0];
                    }
                }else {
                    remainBytes = new byte[0];
                }
            }else if(playRemainChargeMoney && rBalance!=null){// 播报余额
                if (rBalance.doubleValue() <= 0) {
                    remainBytes = new byte[1];
                    remainBytes[0] = 0x04;// 余额不足
                } else {
                    String yunmoneyStr = ServiceUtil.getMoneyYun(rBalance.setScale(2, BigDecimal.ROUND_HALF_UP));
                    byte[] codeBytes = getMoneyOrDayTimeCode(yunmoneyStr);
                    if (codeBytes!=null && codeBytes.length>0) {
                        remainBytes = new byte[codeBytes.length+2];
                        remainBytes[0] = 0x3D;// 剩余
                        remainBytes[1] = 0x2D;// 余额
                        System.arraycopy(codeBytes, 0, remainBytes, 2, codeBytes.length);
                    }else {
                        remainBytes = new byte[0];
                    }
                }
            }else{
                remainBytes = new byte[0];
            }
        }else {
            remainBytes = new byte[0];
        }
        // The plate segment is computed last but placed first in the output.
        if (isNeedPlayPlate && !isReadCard(session)){//不是读卡出场
            if (plate != null && plate.length()!=0) {
                plateBytes = getPlateCodes(plate);
            }else {
                plateBytes = new byte[0];
            }
        }else{
            plateBytes = new byte[0];
        }

        // Exit uses a different default prompt byte from entry, and substring matching follows the
        // listed order.
        byte passByte = 0x5F;// 默认提示语
        if (passText!=null) {
            if (passText.indexOf("一路平安")!=-1) {
                passByte = 0x02;// 一路平安
            }else if (passText.indexOf("请通行")!=-1) {
                passByte = 0x28;// 请通行
            }
            else if (passText.indexOf("出入平安")!=-1) {
                passByte = 0x63;// 出入平安
            }
        }
        // The total length is one prompt byte plus the lengths of all segments; an empty segment
        // adds nothing and leaves toIndex unchanged.
        playBytes = new byte[1+plateBytes.length+remainBytes.length+moneyBytes.length+paidByte.length];
        int toIndex = 0;
        System.arraycopy(plateBytes, 0, playBytes, toIndex, plateBytes.length);
        toIndex+=plateBytes.length;
        System.arraycopy(paidByte, 0, playBytes, toIndex, paidByte.length);
        toIndex+=paidByte.length;
        System.arraycopy(moneyBytes, 0, playBytes, toIndex, moneyBytes.length);
        toIndex+=moneyBytes.length;
        System.arraycopy(remainBytes, 0, playBytes, toIndex, remainBytes.length);
        toIndex+=remainBytes.length;
        playBytes[toIndex] = passByte;
        return playBytes;
    }

}
