package com.brasavo.carpark.equipment;

import com.brasavo.framework.OperationFuture;

import java.util.Collection;
import java.util.Map;

/**
 * @description  设备行为
 */
public interface EquipmentAction {


    /**
     * 设备是否正在正常工作中
     *
     * @return true表示正在正常工作中
     */
    public boolean isWorkingProperly();

    /**
     * 获取当前Action所属设备对象
     *
     * @return 当前Action所属设备
     */
    public Equipment getEquipment();

    /**
     * 获取当前EquipmentAction所关联的设备驱动
     *
     * @return 当前EquipmentAction所关联的设备驱动
     */
    public EquipmentDriver getDriver();

    /**
     * 设置当前Action所属设备对象
     *
     * @param equipment 当前Action所属设备
     */
    public void setEquipment(Equipment equipment);

    /**
     * 设置当前EquipmentAction所关联的设备驱动
     *
     * @param driver 当前EquipmentAction所关联的设备驱动
     */
    public void setDriver(EquipmentDriver driver);
    
    /**
     * 获取当前设备的状态
     * @return 当前设备的状态
     */
    public EquipmentState getEquipmentState();

    /**
     * 获取当前Action的父Action对象
     *
     * @return 当前Action的父Action对象
     */
    public <T extends EquipmentAction> T getParentEquipmentAction();

    /**
     * 执行Equipment对应的操作（动作因为本身存在执行过程和结果，这里实现了异步调用）
     *
     * @param actionName 该操作的名称
     * @param parameter  执行的具体参数
     * @param <R> 执行结果类型
     * @return  执行结果的异步对象
     */
    public <R> OperationFuture<R> doAction(String actionName, Map<?, ?> parameter);

    /**
     * 是否支持名称为ActionName的操作类型
     * 
     * @param actionName 操作的名称
     */
    public boolean isSupportAction(String actionName);

    /**
     * 获取该EquipmentAction所支持的所有操作的名称列表
     *
     * @return 该EquipmentAction所支持的所有操作的名称列表
     */
    public Collection<String> getSupportActionNames();
}
