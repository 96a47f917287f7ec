/*
 * Gives drivers feedback at a channel through the display and voice. One method covers each pass
 * outcome: no plate, no car detected, blacklist, forbidden, no permission, repeat entry, missing
 * entry record, expiry, full carpark, success, fees, errors and confirmation. Others show
 * remaining spaces and scan-pay messages.
 */
package com.brasavo.carpark.service;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;

import java.util.Locale;
import java.util.Map;

/**
 * 显示与语音提示服务。
 *
 */
public interface DisplayVoiceService {
    /**
     * The built-in display and voice texts are returned as a String-to-String map.
     */
    Map<String, String> getSystemDefaultDisplayAndVoiceKeyMap();

    Locale getDeviceDisplayLocale();

    /**
     * Like notDetectedCar, this takes only the PassChannel, because no session is passed when
     * there is no plate.
     */
    void playWhenNoplate(PassChannel channel);

    void notDetectedCar(PassChannel channel);

    void blacklistCar(PassSession session);

    void forbidPass(PassSession session);

    void noPermissionPass(PassSession session);

    void repeatEnter(PassSession session);

    void enterRecordNotFount(PassSession session);

    void dateExpired(PassSession session);

    void parkingFull(PassSession session);

    void parkingFullQueue(PassSession session);

    void playPassSuccess(PassSession session);

    void playMoney(PassSession session);

    void playSefPayMoney(PassSession session);

    void playOherChanelPassPayDisCloud(PassSession session);

    void playOherChanelPassPay(PassSession session);

    void playPassError(PassSession session);

    void playConfirmPass(PassSession session);

    /**
     * Takes no arguments, unlike every other method here.
     */
    void displayRemainSpaceIfNeed();

    /**
     * 通道直接提示信息 ,主要是采用 在一些异常逻辑里面需要提示客户
     * @param channel
     * @param msg
     */
    void displayMsg(PassChannel channel, String msg, String msgType, boolean unitConversion);

    /**
     * @param channel
     * @param payType
     * @param msg  to be display
     * @param connectDelayMs
     */
    void displayScanPayMsg(PassSession channel, String payType, String msg, int connectDelayMs);

    /**
     * 局域网主机收费
     * @param passSession
     */
    void playMoneyLanHost(PassSession passSession);

    /**
     * 显示无感支付中信息
     * 
     * @param passChannel
     * @param plate
     * @param money
     */
    void displaySenselessPaying(PassChannel passChannel, String plate, String money);
}
