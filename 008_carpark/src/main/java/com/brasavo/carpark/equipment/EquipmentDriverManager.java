package com.brasavo.carpark.equipment;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * 设备驱动管理器接口
 */
public interface EquipmentDriverManager {
    /**
     * 获取类型为type的设备驱动列表
     *
     * @param equipmentType 设备类型
     * @return  设备驱动定义列表
     */
    public List<EquipmentDriver> getDriversByEquipmentType(int equipmentType);

    /**
     *通过驱动名称查询设备驱动
     * @param drivrName  设备驱动名称
     * @return  设备驱动定义
     */
    public EquipmentDriver getByDrivrName(String drivrName);
    
    /**
     *通过驱动名称查询一组设备驱动
     * @param drivrName  设备驱动名称
     * @return  设备驱动定义
     */
    public List<EquipmentDriver> getByDrivrNames(String[] drivrName);

    /**
     * 将设备驱动定义注册到驱动管理器中
     *
     * @param eqdp 设备驱动定义
     */
    public void registerDriver(EquipmentDriver eqdp);

    /**
     * 将设备驱动定义从驱动管理器中移除
     *
     * @param eqdp 设备驱动定义
     */
    public void unRegisterDriver(EquipmentDriver eqdp);

    /**
     * 获取所有设备驱动定义
     *
     * @return 所有设备驱动定义Enumeration
     */
    public Enumeration<EquipmentDriver>  getAllDrivers();
    
    /**
     * 获取所有设备驱动支持设备的类型表
     *
     * @return 所有设备驱动支持设备的类型表
     */
    public Map<Integer,String> getAllSurportEquipmentTypeMap();
}
