/*
 * Builds the voice-code byte sequences a loudspeaker plays at a pass channel, from session state,
 * plate text and amount or day text. Plate strings go through getPlateCodes and amount or day
 * strings through getMoneyOrDayTimeCode. The success-enter and success-exit builders join those
 * pieces behind fixed lead codes. Several builders put 0xC1 in front when isReadCard reports a
 * card session, and they skip the plate in that case. The exit and money builders read the Cost
 * stored in the session under "pass_cost", so that attribute must be set before they are called if
 * a charge is to be voiced.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.internel.ServiceUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Each override returns the codes for one pass event; the two helper methods turn text into codes
 * that the success and money builders reuse.
 */
public class StaticLoudSpeakerServiceActionE0 extends StaticLoudSpeakerServiceActionAdapter {

    // Maps each plate character to its voice code; characters without a code are skipped.
    public byte[] getPlateCodes(String plate){
         // A null or empty plate yields an empty array rather than null, so callers can read
         // .length without a check.
         if(plate ==null || plate.length()==0)
             return new byte[]{};
         // The initial size is only a capacity hint, since characters without a code are dropped
         // and the list can end up shorter.
         List<Byte> List = new ArrayList<Byte>(plate.length());
         byte temp = 0;
         for(int i=0;i<plate.length();i++){
             char c= plate.charAt(i);
             // -1 means no code and is reset for every character, so a code matched for the
             // previous character cannot carry over to an unknown one.
             temp=-1;
             switch (c) {
                 case '0': temp=0;break;
                 case '1': temp=1;break;
                 case '2': temp=2;break;
                 case '3': temp=3;break;
                 case '4': temp=4;break;
                 case '5': temp=5;break;
                 case '6': temp=6;break;
                 case '7': temp=7;break;
                 case '8': temp=8;break;
                 case '9': temp=9;break;
                 // Digits keep their own value and upper-case A to Z map to the contiguous range
                 // 15 to 40, so a plate like "京A12" gives {41,15,1,2}; lower-case letters match no
                 // case and are dropped.
                 case 'A': temp=15;break;
                 case 'B': temp=16;break;
                 case 'C': temp=17;break;
                 case 'D': temp=18;break;
                 case 'E': temp=19;break;
                 case 'F': temp=20;break;
                 case 'G': temp=21;break;
                 case 'H': temp=22;break;
                 case 'I': temp=23;break;
                 case 'J': temp=24;break;
                 case 'K': temp=25;break;
                 case 'L': temp=26;break;
                 case 'M': temp=27;break;
                 case 'N': temp=28;break;
                 case 'O': temp=29;break;
                 case 'P': temp=30;break;
                 case 'Q': temp=31;break;
                 case 'R': temp=32;break;
                 case 'S': temp=33;break;
                 case 'T': temp=34;break;
                 case 'U': temp=35;break;
                 case 'V': temp=36;break;
                 case 'W': temp=37;break;
                 case 'X': temp=38;break;
                 case 'Y': temp=39;break;
                 case 'Z': temp=40;break;
                 case '京': temp = 41; break;
                 case '津': temp = 42; break;
                 case '冀': temp = 43; break;
                 case '晋': temp = 44; break;
                 case '蒙': temp = 45; break;
                 case '辽': temp = 46; break;
                 case '吉': temp = 47; break;
                 case '黑': temp = 48; break;
                 case '沪': temp = 49; break;
                 case '苏': temp = 50; break;
                 case '浙': temp = 51; break;
                 case '皖': temp = 52; break;
                 case '闽': temp = 53; break;
                 case '赣': temp = 54; break;
                 case '鲁': temp = 55; break;
                 case '豫': temp = 56; break;
                 case '鄂': temp = 57; break;
                 case '湘': temp = 58; break;
                 case '粤': temp = 59; break;
                 case '桂': temp = 60; break;
                 case '琼': temp = 61; break;
                 case '渝': temp = 62; break;
                 case '川': temp = 63; break;
                 case '贵': temp = 64; break;
                 case '云': temp = 65; break;
                 case '藏': temp = 66; break;
                 case '陕': temp = 67; break;
                 case '甘': temp = 68; break;
                 case '青': temp = 69; break;
                 case '宁': temp = 70; break;
                 case '新': temp = 71; break;
                 case '港': temp = 72; break;
                 case '澳': temp = 73; break;
                 case '台': temp = 74; break;
                 case '警': temp = 75; break;
                 case '军': temp = 76; break;
                 case '空': temp = 77; break;
                 case '海': temp = 78; break;
                 case '北': temp = 79; break;
                 case '沈': temp = 80; break;
                 case '兰': temp = 81; break;
                 case '济': temp = 82; break;
                 case '南': temp = 83; break;
                 case '广': temp = 84; break;
                 // This character maps to 93, outside the run 41 to 84 used by the other Chinese
                 // characters.
                 case '学': temp = 93; break;
                 default: break;
             }
             // temp is a byte, and byte -1 compares equal to int -1, so the sentinel test works
             // without a cast.
             if(temp!=-1)
                 List.add(temp);
         }
        // The result is empty when no character had a code, for example the plate "abc".
        if(List.isEmpty())
            return new byte[]{};
         // The boxed list is copied into a primitive array, keeping plate order.
         byte[] array = new byte[List.size()];
         for(int i=0;i<List.size();i++){
             array[i] = List.get(i).byteValue();
         }
        return array;
     }

    // Any character without a voice code makes the whole text unplayable.
    public byte[] getMoneyOrDayTimeCode(String money){
        // Null or empty text gives an empty array, which the callers treat the same as text with
        // no codes.
        if(money==null || money.length()==0)
            return new byte[]{};

        // The array is sized to the text length; every character either fills one slot or ends the
        // call, so ci always reaches the full length and no slot is left at zero by accident.
        byte[] array = new byte[money.length()];
        int ci = 0;
        for(int i=0;i<money.length();i++){
            byte result = (byte) 0x00;
            char c = money.charAt(i);
            switch(c){
                // Digits map to their own value and unit characters to fixed codes, so "12元" gives
                // {0x01,0x02,0x63}.
                case '元': result = (byte) 0x63; break;
                case '十': result = (byte) 0x0a; break;
                case '角': result = (byte) 0x64; break;
                case '百': result = (byte) 0x0b; break;
                case '千': result = (byte) 0x0c; break;
                case '万': result = (byte) 0x0d; break;
                case '点': result = (byte) 0x0e; break;
                case '0': result = (byte) 0x00; break;
                case '1': result = (byte) 0x01; break;
                case '2': result = (byte) 0x02; break;
                case '3': result = (byte) 0x03; break;
                case '4': result = (byte) 0x04; break;
                case '5': result = (byte) 0x05; break;
                case '6': result = (byte) 0x06; break;
                case '7': result = (byte) 0x07; break;
                case '8': result = (byte) 0x08; break;
                case '9': result = (byte) 0x09; break;
                case '分': result = (byte) 0x8a; break;
                case '时': result = (byte) 0x89; break;
                case '日': result = (byte) 0x65; break;
                case '月': result = (byte) 0xaa; break;
                case '年': result = (byte) 0x99; break;
                case '天': result = (byte) 0x83; break;
                // An unmapped character such as '.' or a space discards the whole result, and the
                // callers then drop that part of the announcement because they check for a
                // non-zero length.
                default: return new byte[]{};
            }
            array[ci++] = result;
        }
        return array;
    }

    /**
     * The same single code is returned for every channel; the argument is not read.
     */
    @Override
    public byte[] get_swipeCard(PassChannel passChannel){
        return new byte[]{0x7C};
    }

    @Override
    public byte[] get_unRegisterCard(PassSession session){
        return new byte[]{0x6D};
    }

    @Override
    public byte[] get_noPermissionPass(PassSession session){
        // In card sessions 0xC1 is put in front of the same event code; the next three methods
        // follow the same pattern.
        if(isReadCard(session))
            return new byte[]{(byte)0xC1,0x71};
        return new byte[]{0x71};
    }

    @Override
    public byte[] get_repeatEnter(PassSession session){
        if(isReadCard(session))
            return new byte[]{(byte)0xC1,0x6E};
        return new byte[]{0x6E};
    }

    @Override
    public byte[] get_enterRecordNotFount(PassSession session) {
        if(isReadCard(session))
            return new byte[]{(byte)0xC1,0x6F};
        return new byte[]{0x6F};
    }

    @Override
    public byte[] get_dateExpired(PassSession session) {
        if(isReadCard(session))
            return new byte[]{(byte)0xC1,0x6C};
        return new byte[]{0x6C};
    }

    @Override
    public byte[] get_parkingFull(PassSession session){
        // Both parking-full variants play the same code.
        return new byte[]{0x78};
    }

    @Override
    public byte[] get_parkingFullQueue(PassSession session){
        return new byte[]{0x78};
    }

    @Override
    public byte[] get_playSuccessEnter(PassSession session,
                                       boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate, String remaindInfo,
                                       Integer remainDays, BigDecimal blance,boolean needRemainChargeDate,boolean needRemainChargeMoney,boolean playRemainChargeDate,boolean playRemainChargeMoney,double blanceLessthanMoney,
                                       String passText) {
        // DeductionB holds the optional remaining-days or balance part and stays empty unless
        // remaindInfo has text.
        byte[] DeductionB = new byte[]{};
        if(remaindInfo!=null && remaindInfo.length()>0){
            // The day branch takes priority: when remainDays is set and needRemainChargeDate is
            // true, the balance branch is not checked even if needRemainChargeMoney is also true.
            if(remainDays!=null && needRemainChargeDate){
                // Negative days give 0x6C,0x7D,0x66, with 0xC1 in front for card sessions; zero
                // days give 0x7D,0x66 and never get the card prefix.
                if(remainDays<0){
                    if(isReadCard(session))
                        DeductionB = new byte[]{(byte)0xC1,0x6C,0x7D,0x66};
                    else
                        DeductionB = new byte[]{0x6C,0x7D,0x66};
                }
                else if(remainDays==0){
                    DeductionB = new byte[]{0x7D,0x66};
                }else{
                    // Positive days are spoken as 0x8B followed by the codes of
                    // ServiceUtil.getRemainDays's text; if that text has an unmapped character the
                    // part stays empty and the plain 0x66 ending is used instead.
                    byte[] infoB = this.getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                    if(infoB!=null && infoB.length>0){
                        DeductionB =new byte[infoB.length + 1];
                        DeductionB[0] = (byte)0x8b;
                        System.arraycopy(infoB, 0, DeductionB, 1, infoB.length);
                    }
                }
            }else if(needRemainChargeMoney){
                // A balance at or below zero gives 0x6B,0x66, with 0xC1 in front for card
                // sessions.
                if(blance.doubleValue()<=0){
                    if(isReadCard(session))
                        DeductionB = new byte[]{(byte)0xC1,0x6B,0x66};
                    else
                        DeductionB = new byte[]{0x6B,0x66};
                }
                else if(blanceLessthanMoney>0 && blance.doubleValue() < blanceLessthanMoney){
                    // The double threshold is converted to BigDecimal and rounded half-up to two
                    // decimal places before it is formatted.
                    String moneyBalanceStr = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2,RoundingMode.HALF_UP));
                    byte[] moneyBalanceB = this.getMoneyOrDayTimeCode(moneyBalanceStr);
                    if(moneyBalanceB!=null && moneyBalanceB.length>0){
                        DeductionB =new byte[moneyBalanceB.length + 2];
                        DeductionB[0] = 0x6B;
                        System.arraycopy(moneyBalanceB, 0, DeductionB, 1, moneyBalanceB.length);
                        DeductionB[DeductionB.length-1]= 0x66;
                    }
                }
            }
        }
        byte[] plateB = new byte[]{};
        if(isNeedPlayPlate){
            // Plate codes are added only for non-card sessions; a null plate becomes an empty
            // string, which gives no codes.
            if(!isReadCard(session)){
                if(plate==null)
                    plate = "";
                plateB = getPlateCodes(plate);
            }
        }
        byte[] playB = null;
        // With no remaining part, the plate is followed by 0x66, for example "京A1" gives
        // {41,15,1,0x66}. Otherwise DeductionB is appended directly; its negative, zero and
        // balance forms already end in 0x66, but the positive-days form does not.
        if(DeductionB.length==0){
            playB = new byte[plateB.length + 1];
            int count = 0;
            System.arraycopy(plateB, 0, playB, count, plateB.length);count+=plateB.length;
            playB[count]=0x66;
        }else{
            playB = new byte[plateB.length + DeductionB.length];
            int count = 0;
            System.arraycopy(plateB, 0, playB, count, plateB.length);count+=plateB.length;
            System.arraycopy(DeductionB, 0, playB, count, DeductionB.length);
        }
        return playB;
    }

    @Override
    public byte[] get_playSuccessExit(PassSession session,
                                      boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate, String remaindInfo,
                                      Integer remainDays, BigDecimal blance,boolean needRemainChargeDate,boolean needRemainChargeMoney,boolean playRemainChargeDate,boolean playRemainChargeMoney,double blanceLessthanMoney,String passText,boolean needPlayBalace,BigDecimal afterDeduct,BigDecimal rBalance) {
        // A missing "pass_cost" attribute is replaced by a new Cost, so the getters below are
        // called on an object either way.
        Cost cost =(Cost) session.getAttribute("pass_cost");
        if(cost==null)
            cost =new Cost();
        byte[] alreadyPayB = new byte[]{};
        // The already-paid part is built only when no cash is due, an earlier payment is above
        // zero, the "ALREAD_DISPLAY_SEF_PAY" attribute is absent, and the payment scene is 2, 4 or
        // 5 with a payment method set.
        if(cost.getCash().doubleValue()==0 && cost.getAlready_paid().doubleValue()>0 && session.getAttribute("ALREAD_DISPLAY_SEF_PAY")==null){
            if(cost.getAlready_paid_scene()!=null && cost.getAlready_paid_method()!=null){
                if(cost.getAlready_paid_scene() ==2||
                        cost.getAlready_paid_scene() ==4||
                        cost.getAlready_paid_scene() ==5){
                    byte[] infoB = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getAlready_paid()));
                    if(infoB!=null && infoB.length>0){
                        // The paid amount is spoken after a single 0x8D head code.
                        byte[] payHeadB = new byte[]{(byte) 0x8D};
                        alreadyPayB = new byte[infoB.length + payHeadB.length];
                        System.arraycopy(payHeadB, 0, alreadyPayB, 0, payHeadB.length);
                        System.arraycopy(infoB, 0, alreadyPayB, payHeadB.length, infoB.length);

                    }
                }
            }
        }
        byte[] DeductionB = new byte[]{};
        // With needPlayBalace, the part is 0x8D plus the deducted amount, and if blance is given,
        // 0x93 plus blance minus the deduction: a balance of 50 with 12 deducted gives 0x8D, codes
        // for 12, 0x93, codes for 38.
        if(needPlayBalace){
            byte[] infoB = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
            if(infoB!=null && infoB.length>0){
                DeductionB =new byte[infoB.length + 1];
                DeductionB[0] = (byte)0x8D;
                System.arraycopy(infoB, 0, DeductionB, 1, infoB.length);
                if(blance!=null){
                    // The afterDeduct argument is overwritten here with a value computed from
                    // blance, so the value passed in is never used.
                    afterDeduct = blance.subtract(cost.getDeduct_money());
                    byte[] infoB2 = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(afterDeduct));
                    if(infoB2!=null && infoB2.length>0){
                        // The finished deduction bytes are kept so the longer array can hold them
                        // first, followed by 0x93 and the remaining amount.
                        byte[] deductHeadB = DeductionB;
                        DeductionB =new byte[infoB2.length + 1 + deductHeadB.length];
                        int countInt = 0;
                        System.arraycopy(deductHeadB, 0, DeductionB, countInt, deductHeadB.length);
                        countInt+=deductHeadB.length;
                        DeductionB[countInt++] = (byte)0x93;
                        System.arraycopy(infoB2, 0, DeductionB, countInt, infoB2.length);
                    }
                }
            }
        }
        byte[] remaindInfoB = new byte[]{};
        if(remaindInfo!=null && remaindInfo.length()>0){
            // On exit the day branch is also entered when only playRemainChargeDate is true. These
            // codes end in 0x68 instead of 0x66, and no card prefix is added.
            if(remainDays!=null && (needRemainChargeDate||playRemainChargeDate)){
                if(remainDays<0){
                    remaindInfoB = new byte[]{0x6C,0x7D,0x68};
                }
                else if(remainDays==0){
                    remaindInfoB = new byte[]{0x7D,0x68};
                }else{
                    // Positive days use the head code 0x8C here, not the 0x8B used on entry.
                    byte[] infoB = this.getMoneyOrDayTimeCode(ServiceUtil.getRemainDays(remainDays));
                    if(infoB!=null && infoB.length>0){
                        remaindInfoB =new byte[infoB.length + 1];
                        remaindInfoB[0] = (byte)0x8C;
                        System.arraycopy(infoB, 0, remaindInfoB, 1, infoB.length);
                    }

                }
            }else if(needRemainChargeMoney){
                // The balance forms mirror the entry ones, 0x6B with or without the threshold
                // amount, but end in 0x68.
                if(blance.doubleValue()<=0){
                    remaindInfoB = new byte[]{0x6B,0x68};
                }
                else if(blanceLessthanMoney>0 && blance.doubleValue() < blanceLessthanMoney){
                    String moneyBalanceStr = ServiceUtil.getMoneyYun(new BigDecimal(blanceLessthanMoney).setScale(2,RoundingMode.HALF_UP));
                    byte[] moneyBalanceB = this.getMoneyOrDayTimeCode(moneyBalanceStr);
                    if(moneyBalanceB!=null && moneyBalanceB.length>0){
                        remaindInfoB =new byte[moneyBalanceB.length + 2];
                        remaindInfoB[0] = 0x6B;
                        System.arraycopy(moneyBalanceB, 0, remaindInfoB, 1, moneyBalanceB.length);
                        remaindInfoB[remaindInfoB.length-1]= 0x68;
                    }
                }
            }
        }
        byte[] plateB = new byte[]{};
        if(isNeedPlayPlate){
            if(!isReadCard(session)){
                if(plate==null)
                    plate = "";
                plateB = getPlateCodes(plate);
            }
        }
        byte[] playB = null;
        // Only one optional part is played, in the order already-paid, then deduction, then
        // remaining info, so the deduction and remaining parts are dropped whenever an earlier one
        // is present.
        if(alreadyPayB.length >0){
            playB = new byte[plateB.length + alreadyPayB.length];
            int count = 0;
            System.arraycopy(plateB, 0, playB, count, plateB.length);count+=plateB.length;
            System.arraycopy(alreadyPayB, 0, playB, count, alreadyPayB.length);
        }else if(DeductionB.length > 0){
            playB = new byte[plateB.length + DeductionB.length];
            int count = 0;
            System.arraycopy(plateB, 0, playB, count, plateB.length);count+=plateB.length;
            System.arraycopy(DeductionB, 0, playB, count, DeductionB.length);
        }
        else if(remaindInfoB.length > 0){
            playB = new byte[plateB.length + remaindInfoB.length];
            int count = 0;
            System.arraycopy(plateB, 0, playB, count, plateB.length);count+=plateB.length;
            System.arraycopy(remaindInfoB, 0, playB, count, remaindInfoB.length);
        }
        else {
            // With no optional part, the plate is followed by 0x68 alone.
            playB = new byte[plateB.length + 1];
            int count = 0;
            System.arraycopy(plateB, 0, playB, count, plateB.length);count+=plateB.length;
            playB[count]=0x68;
        }

        return playB;
    }

    @Override
    public byte[] get_playMoney(PassSession session) {
        // Returns null when no Cost is stored, or when the amount text contains an unmapped
        // character.
        Cost cost =(Cost) session.getAttribute("pass_cost");
        if(cost!=null){
            // A positive deduction is spoken as 0x72 followed by the deducted amount, and the cash
            // branch is not used.
            if(cost.getDeduct_money().doubleValue()>0){
                byte[] infoB = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getDeduct_money()));
                if(infoB!=null && infoB.length>0){
                    byte[] deductionB =new byte[infoB.length + 1];
                    deductionB[0] = (byte)0x72;
                    System.arraycopy(infoB, 0, deductionB, 1, infoB.length);
                    return deductionB;
                }
            }
            else {
                // Expiry is only considered when cash is due.
                boolean isEx = cost.getCash().doubleValue() > 0 && isExpired(session);
                // The amount spoken in this branch is cash plus arrears, taken from
                // getCashAndArrears.
                byte[] infoB = getMoneyOrDayTimeCode(ServiceUtil.getMoneyYun(cost.getCashAndArrears()));
                if (infoB != null && infoB.length > 0) {
                    byte[] deductionB = null;
                    boolean isLackBalance = false;
                    // A balance shortfall is flagged only when cash is due, the pass type is 1, a
                    // balance exists and it is below the actual charge.
                    if(cost.getCash().doubleValue()>0 && session.getPassportType().getPass_type()==1 && session.getPassport().getBalance()!=null){
                        if (session.getPassport().getBalance().doubleValue() < cost.getActualCharge().doubleValue()) {
                            isLackBalance=true;
                        }
                    }
                    // Shortfall is checked before expiry, so when both hold only the 0x6B,0x73
                    // head is played; expiry gives 0x6C,0x73, and otherwise the head is 0x73
                    // alone.
                    if(isLackBalance){
                        deductionB = new byte[infoB.length + 2];
                        deductionB[0] = (byte)0x6B;
                        deductionB[1] = (byte)0x73;
                        System.arraycopy(infoB, 0, deductionB, 2, infoB.length);
                    }else if(isEx){
                        deductionB = new byte[infoB.length + 2];
                        deductionB[0] = (byte) 0x6C;
                        deductionB[1] = (byte) 0x73;
                        System.arraycopy(infoB, 0, deductionB, 2, infoB.length);
                    }else {
                        deductionB = new byte[infoB.length + 1];
                        deductionB[0] = (byte) 0x73;
                        System.arraycopy(infoB, 0, deductionB, 1, infoB.length);
                    }
                    return deductionB;
                }
            }
        }
        // Callers must handle null, meaning nothing is to be played.
        return null;
    }
    @Override
    public byte[] get_parkingTaked(PassSession session){
        // A fixed single code is played for this event and the session is not read.
        return new byte[]{(byte) 0x9E};
    }
    @Override
    public byte[] get_playConfirmPass(PassSession session) {
        // A fixed single code is played for this event and the session is not read.
        return new byte[]{(byte) 0xD3};
    }
    @Override
    public byte[] get_forbidPass(PassSession session) {
        // Enter areas are checked first, so a channel that has both enter and exit areas gets
        // 0xD2. A channel with neither, or one missing from the cached map, gets null.
        ChannelArea channelArea =ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(session.getPassChannel().getChannelNo());
        if(channelArea!=null){
            if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty()){
                return new byte[]{(byte) 0xD2};
            }else if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
                return new byte[]{(byte) 0xD4};
            }
        }
        return null;
    }
}
