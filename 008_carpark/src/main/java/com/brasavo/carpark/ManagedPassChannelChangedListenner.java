/*
 * Single callback that receives an enumeration of pass channels on each change.
 */
package com.brasavo.carpark;

import java.util.Enumeration;

/**
 * 接管通道发生修改监听器
 */
public interface ManagedPassChannelChangedListenner {
    void onManageChannelChanged(Enumeration<PassChannel> mangedPassChannels);
}
