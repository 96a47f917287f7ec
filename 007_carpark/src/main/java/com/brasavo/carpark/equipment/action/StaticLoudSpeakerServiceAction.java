/*
 * Declares one byte-array producer for each voice announcement in a pass, each named after the
 * situation it voices. CarparkLoudspeakerAction hands out an instance of this type. The methods
 * take either a PassChannel or a PassSession as input.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;

import java.math.BigDecimal;

public interface StaticLoudSpeakerServiceAction {

    byte[] get_swipeCard(PassChannel channel);

    byte[] get_playWhenNoplate(PassChannel channel);

    byte[] get_notDetectedCar(PassChannel channel);

    byte[] get_unRegisterCard(PassSession session);

    byte[] get_blacklistCar(PassSession session);

    byte[] get_forbidPass(PassSession session);

    byte[] get_noPermissionPass(PassSession session);

    byte[] get_repeatEnter(PassSession session);

    byte[] get_enterRecordNotFount(PassSession session);

    byte[] get_dateExpired(PassSession session);

    byte[] get_parkingFull(PassSession session);

    byte[] get_parkingFullQueue(PassSession session);

    /**
     * In StaticLoudSpeakerServiceActionA1, data is read as the plate text and a non-empty info
     * enables the remaining-days and balance messages. passTextSpeak picks the closing code and is
     * searched with indexOf.
     */
    byte[] get_playSuccessEnter(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPassportTypeNoPlate, String data, String info, Integer remainDays, BigDecimal blance, boolean isNeedPlayRemainDay, boolean isNeedPlayRemainBlock,
            boolean isPlayRemainDay, boolean isPlayRemainBlock, double printBlanceRemainText, String passTextSpeak);

    /**
     * The exit variant adds a deduction flag and two amounts. StaticLoudSpeakerServiceActionA1 may
     * overwrite afterDeduct with balance minus the deduction before it tests that value.
     */
    byte[] get_playSuccessExit(PassSession session, boolean isNeedPlayPlate, boolean isNeedPlayPassportTypeNoPlate, String data, String info, Integer remainDays, BigDecimal blance, boolean isNeedPlayRemainDay, boolean isNeedPlayRemainBlock,
            boolean isPlayRemainDay, boolean isPlayRemainBlock,double printBlanceRemainText, String passTextSpeak,boolean isPritBlance, BigDecimal afterDeduct, BigDecimal    rBalance);

    byte[] get_playMoney(PassSession session);

    byte[] get_playOtherChanelPassPayDisCloud(PassSession session);

    byte[] get_playOtherChanelPassPay(PassSession session);

    byte[] get_playPassError(PassSession session);

    byte[] get_playConfirmPass(PassSession session);

    byte[] get_parkingTaked(PassSession session);
}
