/*
 * Base builder for static speech prompts: every prompt method of StaticLoudSpeakerServiceAction
 * returns null here, so a subclass such as the B0 builder overrides only the prompts it can turn
 * into byte sequences. Two protected helpers give subclasses shared session checks. The first
 * tells whether the pass came from a card swipe, as reported by the session's pass channel. The
 * second tells whether a pass-type-2 passport is flagged as expired in the session's exception
 * collections.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * 静态语音合成适配器
 *
 */
public class StaticLoudSpeakerServiceActionAdapter
        implements StaticLoudSpeakerServiceAction {
    /**
     * 是否刷卡读卡
     */
    protected boolean isReadCard(PassSession session) {
        // Passes the session back to its own channel so the channel judges this particular pass;
        // the B0 builder uses the answer to drop plate and type bytes for card swipes.
        return session.getPassChannel().isSwipeCard(session);
    }

    /**
     * 是否已过期
     */
    protected boolean isExpired(PassSession session) {
        boolean expiered = false;
        // Only passports whose pass type is 2 are examined; for any other type, or a null passport
        // type, the result stays false.
        if (session.getPassportType() != null
                && session.getPassportType().getPass_type().intValue() == 2) {
            // 确认
            if (expiered == false) {
                // The three exception collections are checked in the order confirm, allow, forbid,
                // each only while no match has been found; a collection matches when it holds 4
                // but not 8, and a null collection is skipped. Example: confirm {4, 8} does not
                // match, but allow {4} then makes the result true.
                Collection<Integer> cl = session.getConfirmPassExceptions();
                if (cl != null) {
                    if (cl.contains(4)
                            && !cl.contains(8)) {
                        expiered = true;
                    }
                }
            }
            // 是否允许
            if (expiered == false) {
                Collection<Integer> cl = session.getAllowPassExcetpions();
                if (cl != null) {
                    if (cl.contains(4)
                            && !cl.contains(8)) {
                        expiered = true;
                    }
                }
            }
            // 无权限
            if (expiered == false) {
                Collection<Integer> cl = session.getForbidPassExceptions();
                if (cl != null) {
                    if (cl.contains(4)
                            && !cl.contains(8)) {
                        expiered = true;
                    }
                }
            }
        }
        return expiered;
    }

    /**
     * From here on every prompt returns null, so a caller gets a byte sequence only from a
     * subclass that overrides that prompt.
     */
    @Override
    public byte[] get_swipeCard(PassChannel passChannel) {

        return null;
    }

    @Override
    public byte[] get_playWhenNoplate(PassChannel passChannel) {

        return null;
    }

    @Override
    public byte[] get_notDetectedCar(PassChannel passChannel) {

        return null;
    }

    @Override
    public byte[] get_unRegisterCard(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_blacklistCar(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_forbidPass(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_noPermissionPass(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_repeatEnter(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_enterRecordNotFount(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_dateExpired(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_parkingFull(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_parkingFullQueue(PassSession session) {

        return null;
    }



    /**
     * Both success prompts receive the full set of plate, reminder and balance options as
     * parameters, and this base ignores all of them.
     */
    @Override
    public byte[] get_playSuccessEnter(PassSession session,
                                       boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate,
                                       String remaindInfo, Integer remainDays, BigDecimal blance,
                                       boolean needRemainChargeDate, boolean needRemainChargeMoney,
                                       boolean playRemainChargeDate, boolean playRemainChargeMoney,
                                       double blanceLessthanMoney, String passText) {

        return null;
    }



    @Override
    public byte[] get_playSuccessExit(PassSession session,
                                      boolean isNeedPlayPlate, boolean isNeedPlayPlateType, String plate,
                                      String remaindInfo, Integer remainDays, BigDecimal blance,
                                      boolean needRemainChargeDate, boolean needRemainChargeMoney,
                                      boolean playRemainChargeDate, boolean playRemainChargeMoney,
                                      double blanceLessthanMoney, String passText, boolean needPlayBalace,
                                      BigDecimal afterDeduct, BigDecimal rBalance) {

        return null;
    }

    @Override
    public byte[] get_playMoney(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_playOtherChanelPassPayDisCloud(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_playOtherChanelPassPay(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_playPassError(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_playConfirmPass(PassSession session) {

        return null;
    }

    @Override
    public byte[] get_parkingTaked(PassSession session) {

        return null;
    }

}
