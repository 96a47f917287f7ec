package com.brasavo.carpark.service;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;

/**
 * 提供对于语音播放和显示屏显示信息服务
 */
public interface DisplayVoiceService {

	/**
	 * @param channel
	 * @param payType
	 * @param msg  to be display
	 * @param connectDelayMs
	 */
	void displayScanPayMsg(PassSession channel, String payType, String msg, int connectDelayMs);
	
	/**
	 * 通道直接屏显播放声音，不去找车等 ,主要是采用 在一些异常逻辑里面需要播放屏显模块的声音
	 * @param channel
	 */
	void displayAndPlayMsg(PassChannel channel, String msg);
	
	/**
	 * 通道直接提示信息 ,主要是采用 在一些异常逻辑里面需要提示客户
	 * @param channel
	 * @param msg
	 */
	void displayMsg(PassChannel channel, String msg, String msgType, boolean unitConversion);
	

	/**
	 * 显示无感支付中信息
	 * 
	 * @param passChannel
	 * @param plate
	 * @param money
	 */
	void displaySenselessPaying(PassChannel passChannel, String plate, String money);

	/**
	 * 播放无牌车请输入实际车牌号语音
	 * 
	 * @param passChannel
	 */
	void playWhenNoplate(PassChannel passChannel);

	/**
	 * 未检测到车
	 * 
	 * @param passSession
	 */
	void notDetectedCar(PassChannel passSession);

	/**
	 * Prompts the blacklisted-vehicle message and voice on the channel of the given pass session.
	 */
	void blacklistCar(PassSession passSession);

	/**
	 * Prompts that passage is forbidden for the vehicle in this pass session.
	 */
	void forbidPass(PassSession passSession);

	/**
	 * Prompts that the vehicle has no permission for this entrance or exit.
	 */
	void noPermissionPass(PassSession passSession);

	/**
	 * Prompts that the vehicle is trying to enter a second time without a recorded exit.
	 */
	void repeatEnter(PassSession passSession);

	/**
	 * 没有找到入场记录
	 * 
	 * @param passSession
	 */
	void enterRecordNotFount(PassSession passSession);

	/**
	 * Prompts that the vehicle's pass has expired.
	 */
	void dateExpired(PassSession passSession);

	/**
	 * Prompts that the car park is full, with no queuing offered.
	 */
	void parkingFull(PassSession passSession);

	/**
	 * Prompts that the car park is full and that the vehicle is being queued, which is distinct
	 * from parkingFull.
	 */
	void parkingFullQueue(PassSession passSession);

	/**
	 * Plays the message that the vehicle may pass.
	 */
	void playPassSuccess(PassSession passSession);

	/**
	 * Shows and plays the fee the session owes.
	 */
	void playMoney(PassSession passSession);
	
	/**
	 * Shows and plays the amount already settled by self-service payment for this session.
	 */
	void playSefPayMoney(PassSession passSession);

	/**
	 * Prompts that the fee is paid at another channel, in the variant that does not use the cloud.
	 */
	void playOherChanelPassPayDisCloud(PassSession passSession);
	
	/**
	 * Prompts that the fee is paid at another channel.
	 */
	void playOherChanelPassPay(PassSession passSession);

	/**
	 * Plays the pass-failure prompt.
	 */
	void playPassError(PassSession passSession);

	/**
	 * Asks the operator or the driver to confirm the pass before the barrier opens.
	 */
	void playConfirmPass(PassSession passSession);

	/**
	 * 如果配置了空余车位数量小于某个数量时显示(以剩余车位少的停车场显示)
	 */
	void displayRemainSpaceIfNeed();

	/**
	 * 局域网主机收费
	 * @param passSession
	 */
	void playMoneyLanHost(PassSession passSession);
	
	/**
	 * 扫码成功时需要清除屏显或播放信息
	 * @param passChannel
	 */
	void clearLanHostMessage(PassSession passChannel);

	/**
	 * 月票车未注册
	 * @param passSession
	 */
	void unRegisterCard(PassSession passSession);

	/**
	 * 月卡未到期
	 * @param passSession
	 */
	void monthCardNotStarted(PassSession passSession);

	/**
	 * 月卡停用
	 * @param passSession
	 */
	void monthCardStopped(PassSession passSession);

}
