package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * 设备管理器
 * @Threadsafe
 */
public interface EquipmentManager {

	/**
	 * 根据设备号获取设备
	 * @param eqNo
	 */
	public Equipment getByEquipmentNo(String eqNo);
	
	/**
	 * 根据设备类型获取设备列表 
	 * @param equipmentType
	 */
	public Collection<Equipment> getByEquipmentType(int equipmentType);
	
	/**
	 * 根据设备类型集合获取设备集合
	 * @param equipmentTypes
	 */
	public List<Equipment> getByEquipmentsTypes(int...equipmentTypes);
	
	
	/**
	 * 根据设备动作类获取封装的对应设备
	 * @param actionClass
	 */
	public List<Equipment> getEquipmentsByActionClass(Class<?> actionClass);
	
	/**
	 * 根据设备动作类获取封装的对应设备
	 * @param actionClasses
	 */
	public List<Equipment> getEquipmentsByActionClasses(Class<?>...actionClasses);
	
	/**
	 * 根据频道号和设备动作类获取封装的对应设备
	 * @param channelNo 
	 * @param actionClasses 设备动作类
	 */
	public List<Equipment> getEquipmentsByActionClasses(String channelNo,Class<?>...actionClasses);
	
	/**
	 * 通过配置查找设备
	 * @param configs 配置键值对集合
	 */
	public List<Equipment> findByConfig(KeyValueEntry<String,String>[] configs);
	
	/**
     * 通过配置查找设备
     * @param configs 配置键值对集合
     * @param equipmentType 设备类型
     */
    public List<Equipment> findByConfig(KeyValueEntry<String,String>[] configs, int equipmentType);
	
	/**
	 * 注册设备
	 * @param equipment
	 */
	public void registerEquipment(Equipment equipment);
	
	/**
	 * 取消注册设备
	 * @param equipment
	 */
	public void unRegisterEquipment(Equipment equipment);
	
	/**
	 * 获取所有设备
	 * @return  返回设备
	 */
	public Enumeration<Equipment> getAllEquipments();
	
}
