package com.brasavo.carpark;

import java.util.Collection;

/**
 * 策略定义注册器
 */
public interface StrategyDefineRegister extends StrategyDefine {
	
	/**
	 * 注册策略定义
	 */
	void register(StrategyDefine strategy); 
	
	/**
	 * 反注册策略定义
	 */
	void unRegister(StrategyDefine strategy);
	
	/**
	 * 获取策略定义集合
	 */
	Collection<StrategyDefine> getStrategyDefines();
	
}
