/*
 * Callback for pass channels being added to or removed from a channel manager.
 */
package com.brasavo.carpark;

/**
 * 通道状态事件监听器
 */
public interface PassChannelManagerListener {

	public void onRemovePassChannel(PassChannel passChannel);

	public void onAddPassChannel(PassChannel passChannel);

}
