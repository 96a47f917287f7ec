package com.brasavo.carpark.equipment;

import java.util.Enumeration;
import java.util.List;

/**
 * 设备信息
 */
public interface Equipment {

    /**
     * 获取设备编号
     *
     * @return equipmentNo    设备标识
     */
    public String getEquipmentNo();


    /**
     * 获取父级设备的编号
     *
     * @return equipmentNo    设备标识
     */
    public String getParentEquipmentNo();
    

    /**
     * 获取设备名称
     *
     * @return name    设备名称
     */
    public String getName();

    /**
     * 设置设备名称
     *
     * @param name    设备名称
     */
    public void setName(String name);

    /**
     * 获取设备生产商信息
     *
     * @return manufacturer 设备生产商信息
     */
    public String getManufacturer();

    /**
     * 设置设备生产商信息
     *
     * @param manufacturer  设备生产商信息
     */
    public void setManufacturer(String manufacturer);

    /**
     * 获取设备描述
     *
     * @return description   设备描述
     */
    public String getDescription();

    /**
     * 设置设备描述信息
     *
     * @param description    设备描述信息
     */
    public void setDescription(String description);

    /**
     * 获取设备类型
     *
     * @return type  设备类型
     */
    public int getType();
    
    /**
     * 获取设备的具体用途
     * @return 用途类型
     */
	public int getUse();
	
	/**
     * 设置设备的具体用途
     * @param use 用途类型
     */
	public void setUse(int use);

    /**
     * 获取设备型号
     *
     * @return 设备型号
     */
    public String getModel();

    /**
     * 设置设备型号
     */
    public void setModel(String model);

    /**
     * 设置设备特殊属性
     *
     * @param name 属性名称
     * @param value 属性值
     */
    public void setAttribute(String name, Object value);

    /**
     * 获得设备特殊属性
     *
     * @param name 属性名称
     * @return 属性值
     */
    public Object getAttribute(String name);

    /**
     * 删除设备特殊属性
     *
     * @param name 属性名称
     * @return 属性值
     */
    public Object removeAttribute(String name);

    /**
     * 获取设备特殊属性名称迭代对象
     *
     * @return  属性名称迭代对象
     */
    public Enumeration<String> getAttributeNames();

    /**
     * 获取设备序列号
     *
     * @return 设备序列号
     */
    public String getSerialNo();

    /**
     * 设置设备序列号
     *
     * @param serialNo    设备序列号
     */
    public void setSerialNo(String serialNo);

    /**
     * 获取设备的驱动程序
     *
     * @return 当前设备所对应的驱动
     */
    public EquipmentDriver getDriver();

    /**
     * 获取设备配置定义信息
     *
     */
    public EquipmentConfig getEquipmentConfig();

    /**
     * 获取设备行为
     *
     * @return 设备行为
     */
    public <T extends EquipmentAction> T getEquipmentAction();

    /**
     * 设置设备配置定义信息
     *
     * @param equipmentConfig 设备配置定义信息
     */
    public void setEquipmentConfig(EquipmentConfig equipmentConfig);

    /**
     * Sets the number of the parent device.
     */
    public void setParentEquipmentNo(String parentEquipmentNo);
    
    /**
     * 获取该设备下所关联的通道编号列表
     * @return 所关联的通道编号列表
     */
    public List<String>getChannelNos();
    
    /**
     *  设置该设备下所关联的通道编号列表
     * @param channelNos 所关联的通道编号列表
     */
    public void setChannelNos(List<String> channelNos);

    /**
     * 为当前设备添加配置变更监听器
     *
     * @param l 设备配置变更监听器
     */
    public void addEquipmentConfigChanngedListener(EquipmentConfigChanngedListener l);

    /**
     * 移除当前设备配置变更监听器
     *
     * @param l 设备配置变更监听器
     */
    public void removeEquipmentConfigChanngedListener(EquipmentConfigChanngedListener l);

    /**
     * 获取该设备的IP地址，如果不支持IP则返回null
     *
     * @return 该设备的IP地址
     */
    public String getIp();
    
    /**
     * 获取设备状态
     * @return 设备状态
     */
    public EquipmentState getEquipmentState();
}
