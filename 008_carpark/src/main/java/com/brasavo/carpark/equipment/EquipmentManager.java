package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * @description     设备管理者接口
 */
public interface EquipmentManager  {
    /**
     * 通过设备编号查找设备
     *
     * @param equipmentNo 设备编号
     * @return 设备对象
     */
    public Equipment getByEquipmentNo(String equipmentNo);

    /**
     * 通过设备类型查找设备
     *
     * @param equipmentType 设备类型
     * @return 设备对象集合
     */
    public Collection<Equipment> getByEquipmentType(int equipmentType);
	
	/**
	 * 通过设备配置属性查找设备
	 * @param configProperties 设备配置属性
	 * @return 符合条件的设备List
	 */
	public List<Equipment> findByConfig(KeyValueEntry<String, String>[] configProperties);
	
	/**
	 * 通过设备配置属性查找设备
	 * @param configProperties 设备配置属性
	 * @param maxCount 返回查找结果的封顶
	 * @return 符合条件的设备List，
	 */
	public List<Equipment> findByConfig(KeyValueEntry<String, String>[] configProperties,int maxCount);


    /**
     * 注册设备到当前设备管理者中
     *
     * @param equipment 设备模型
     */
    public void registerEquipment(Equipment equipment);

    /**
     * 从当前管理器中移除设备模型
     *
     * @param equipment 设备模型
     */
    public void unRegisterEquipment(Equipment equipment);

    /**
     * 从当前设备管理中获取所有设备对象的Enumeration
     *
     * @return Enumeration
     */
    public Enumeration<Equipment> getAllEquipments();

    /**
     * 通过多个设备类型查找设备
     *
     * @param equipmentTypes 设备类型
     * @return 设备对象列表
     */
    public List<Equipment> getByEquipmentsTypes(int ... equipmentTypes);
    
    /**
     * 获取所有支持具体Action的设备
     * @param actionClasses actio类型
     */
    public List<Equipment> getEquipmentsByActionClasses(Class<?> ... actionClasses);
    
    /**
     * 获取所有支持具体Action的设备
     * @param actionClass actio类型
     */
    public List<Equipment> getEquipmentsByActionClass(Class<?>  actionClass);
    
    /**
     * 获取指定名称的所有支持具体Action的设备
     * @param name 名称
     * @param actionClasses actio类型
     */
    public List<Equipment> getEquipmentsByActionClasses(String name,Class<?> ... actionClasses);
}
