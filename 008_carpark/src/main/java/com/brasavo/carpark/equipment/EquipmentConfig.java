package com.brasavo.carpark.equipment;

import java.util.Enumeration;

/**
 * @description   设备配置定义
 */
public interface EquipmentConfig {
	/**
	 *@description 取设备的配置信息
	 *@Param configKey
	 */
	public String getConfigValue(String configKey);
	/**
	 * @description 获取int类型配置项值
	 */
	public Integer getConfigIntValue(String configKey);

	/**
	 * @description 获取long类型配置项值
	 */
	public Long getConfigLongValue(String configKey);
	/**
	 * @return 所有当前配置项
	 */
	Enumeration<String> getConfigKeys();

}
