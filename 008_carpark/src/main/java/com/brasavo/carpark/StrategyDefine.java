package com.brasavo.carpark;

import com.brasavo.carpark.vo.DesKeyValueEntry;

import java.util.List;

/**
 * 策略定义
 *
 */
public interface StrategyDefine {
	
	/**
	 * 新建-通道策略集合
	 */
	List<DesKeyValueEntry<String, String>> newChannelStrategyList(String channelNo);
	
	/**
	 * 新建-通行证策略集合
	 */
	List<DesKeyValueEntry<String, String>> newPassportTypeStrategyList(String channelNo);
	
	/**
	 * 新建-同行证通道策略集合
	 */
	List<DesKeyValueEntry<String, String>> newChannelPassportTypeStrategyList(String channelNo, String passportTypeNo); 
	
	/**
	 *新建全局策略
	 */
	List<DesKeyValueEntry<String, String>> newCarparkStrategyList(); 

}
