/*
 * Callback pair reporting whether a send to a device finished or failed.
 */
package com.brasavo.carpark.equipment;

/**
 * 设备发送完成回调接口，在需要自行处理发送结果的使用有效
 *
 */
public interface EquipmentSendCallback {
	
	public void onSendCompleted();
	
	public void onSendException(Throwable e);

}
