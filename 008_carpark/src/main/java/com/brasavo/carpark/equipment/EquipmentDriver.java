package com.brasavo.carpark.equipment;

import java.util.Map;

/**
 * 设备驱动接口
 *定义驱动的相关属性特征和基础操作
 *
 */
public interface EquipmentDriver {
    /**
     * 获取驱动名称（唯一标识该驱动）
     *
     * @return  驱动名称
     */
    public String getName();

    /**
     * 获取驱动的别名
     *
     * @return  驱动的别名
     */
    public String getAlias();

    /**
     * 设置驱动的别名
     *
     * @param alias 驱动别名
     */
    public void setAlias(String alias);

    /**
     * 获取供应商名称
     *
     * @return    供应商名称
     */
    public String getSupplier();

    /**
     * 获取驱动程序的版本
     *
     * @return    驱动程序的版本
     */
    public String getVersion();

    /**
     * 获取驱动程序的描述信息
     *
     * @return    驱动程序的描述信息
     */
    public String getDescription();
    
    /**
     * 为该驱动创建一个设备对象
     * @param equipmentNo 设备编号
     * @return equipment 对象
     */
    public Equipment createEquipment(final String equipmentNo);

    /**
     * 获取设备的定义
     *
     * @return 设备的定义
     */
    public EquipmentDefinition getEquipmentDefinition();
    
    /**
     * 执行一次设备启动或重启操作
     *
     * @param equipment 设备
     * @param config   设备配置参数
     */
    public void startEquipment(Equipment equipment, Map<String, String> config);

    /**
     * 停止设备
     *
     * @param equipment 设备模型
     */
    public void stopEquipment(Equipment equipment);
 
    /**
	 * 驱动的设备类型
	 * @return 驱动的设备类型
	 */
	public int getEquipmentType();
	
	/**
	 * 获取驱动的类型
	 * @return 驱动的类型
	 */
	public int getDriverType();
	
	/**
	 * 根据设备参数创建设备配置对象
	 * @param config 设备参数
	 * @return 创建好的设备配置对象
	 */
	public EquipmentConfig createEquipmentConfig(Map<String, String> config);
	
	/**
	 * 获取设备搜索器
	 * @return 设备搜索器
	 */
	public EquipmentSearcher getEquipmentSearcher();
}
