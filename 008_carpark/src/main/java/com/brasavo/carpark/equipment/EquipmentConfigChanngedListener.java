package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;

import java.util.Map;

/**
 * @description     设备配置变更事件监听器
 */
public interface EquipmentConfigChanngedListener {
    /**
     * 当前设备配置变更事件响应函数
     *
     * @param changedProperties 配置key集合
     */
    public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties);

}
