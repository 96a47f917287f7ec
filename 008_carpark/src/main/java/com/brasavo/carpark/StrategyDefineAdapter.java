/*
 * Implements StrategyDefine with each list method returning null. A subclass overrides just the
 * methods whose lists it supplies, and the rest keep yielding null.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.vo.DesKeyValueEntry;

import java.util.List;

/**
 * 策略定义。适配器
 */
public class StrategyDefineAdapter implements StrategyDefine {
	
	/**
	 * Callers get null for every channelNo, so they must handle a missing list.
	 */
	@Override
	public List<DesKeyValueEntry<String, String>> newChannelStrategyList(String channelNo) {
		return null;
	}

	@Override
	public List<DesKeyValueEntry<String, String>> newPassportTypeStrategyList(String passportTypeNo) {
		return null;
	}

	@Override
	public List<DesKeyValueEntry<String, String>> newChannelPassportTypeStrategyList(String channelNo, String passportTypeNo) {
		return null;
	}

	@Override
	public List<DesKeyValueEntry<String, String>> newCarparkStrategyList() {
		return null;
	}

}
