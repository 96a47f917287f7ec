package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;

import java.util.List;
import java.util.Map;

/**
 * 对应一个{@link Equipment}的定义
 */
public interface EquipmentDefinition {
    /**
     * 用途为单选输入类型
     */
    public final static int USE_INPUT_TYPE_SINGLE = 0;

    /**
     * 用途为多选输入类型
     */
    public final static int USE_INPUT_TYPE_MULTI = 1;

    /**
     * 获取当前Equipment所支持的相关操作的参数列表
     * @return 当前Equipment所支持的相关操作的参数列表
     */
    List<EquipmentParameter> getParameterDefinition();

    /**
     * 获取当前Equipment所支持的型号列表
     *
     * @return 型号列表
     */
    List<KeyValueEntry<String, String>> getSupportModels();

    /**
     * @return 当前Equipment所支持的父级驱动的名称
     */
    String[] getParentDriverNames();

    /**
     * 当前设备的定义是否是子设备和通道
     * @return true or false
     */
    boolean isChannelEquipment();

    /**
     * 当前设备的定义是否是PC机
     * @return true or false
     */
    boolean isPcEquipment();
    
    /**
     * 获取当前设备定义的默认用途
     * @return 默认用途
     */
    int getDefaultUse();
    
    /**
     * 获取当前设备定义可能的用途及其描述
     * @return 用途与描述的映射
     */
    Map<Integer,String> getUseMap();
    
    /**
     * 获取用途的输入类型（单选或多选）
     * @return 用途的输入类型
     */
    int getUseInputType();

    /**
     * 获取设备类型所对应的名称
     *
     * @return 设备类型名称
     */
    String getEquipmentTypeName();

    /**
     * 当前设备定义是否支持多通道
     * @return 如果返回ture表示支持多通道
     */
    boolean isSupportMultiChannel();
    
    /**
     * 判断指定的驱动名称是当前驱动的直接或者间接的父驱动 
     * @param driverName 驱动的名字
     * @return 如果为当前驱动的直接或者间接的父驱动则返回true,反之返回false
     */
    boolean isSupportParentDriveName(String driverName);
}
