package com.brasavo.carpark.equipment.action;

import com.brasavo.framework.OperationFuture;

/**
 * 播报<br>
 */
public interface CarparkLoudspeakerAction extends LoudspeakerAction {


	/**
	 * 播放数据code
	 * <pre>
	*格式：实际编码+操作码(播放)+004E+00+数据编码+数据校验码(hex)
	*操作码：操作码 0x5A：播放数据(二进制数据) 0x5B：播放语音
	*数据编码： 捕获的数据
	*补充说明：实际播放编码，数据编码前补0x00，操作码前补 0x00开头 数据编码和操作码由服务器端操作
	 * </pre>
	 * <pre>
	*如果是 0D 0A，就不需要出场前面加 waiting开头
	*发送：(固定发) YUNI 00 4E 00 5A 0D 0A 校验码，等待收到有字回复 YUNI 00 4E 00 5B 0D 0A 1FBB
	*发送：(固定发) (第一次发END(必须先发END后发要发的)  YUNI 00 4E 00 5A 00 45 4E 44 校验码) 收到回复 YUNI 00 4E 00 5B 00 45 4E 44 校验码(FC BB 15) 
	*发送：数据(多次) (多次发过去不能超过256字节 ，有第一个发了END，此处直接发数据)  YUNI 00 4E 00 5A 数据 校验码，不用收回复，一直有发就好） 
	*发送：(固定发)（数据传输结束 必须要0D0A   YUNI 00 4E 00 5A 0D 0A 校验码） 
	发送：(固定发)（播放音频 YUNI 00 4E 00 5B 0D 0A 校验码 ）等待收到有字回复：  YUNI 00 4E 00 5B 0D 0A 2020 校验码
	*发送：(固定发)（播放音频 YUNI 00 4E 00 5B 通道号(01,02....) 0D 0A 校验码)收到回复 YUNI 00 4E 00 5B 0D 0A 2020 校验码（文件结束了)
	</pre>
	 */
    OperationFuture<Integer> play(byte... data);
    
    /**
     * Source of the per-event voice code arrays that are passed to play.
     */
    StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction();
}
