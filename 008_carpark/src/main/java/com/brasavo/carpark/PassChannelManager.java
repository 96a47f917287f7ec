/*
 * Declares a registry of pass channels that are looked up and removed by channel name. Channels
 * are registered from a CarparkChannel dto, listed as an enumeration or a list, counted, and
 * watched through PassChannelManagerListener callbacks added and removed here.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkChannel;

import java.util.Enumeration;
import java.util.List;

public interface PassChannelManager {

	public Enumeration<PassChannel> getChannels();

	public int getChannelSize();

	public List<PassChannel> getChannelList();

	/**
	 * 得到Dto对象
	 *
	 * @param channelName
	 *            对象id
	 * @return 实例化对象
	 */
	public PassChannel getPassChannel(String channelName);

	/**
	 * 删除
	 *
	 * @param channelName
	 *            对象id
	 * @return 实例化对象
	 */
	public PassChannel unregister(String channelName);

	public void regisger(CarparkChannel channel);

	public void addPassChannelManagerListener(PassChannelManagerListener listener);

	public void removePassChannelManagerListener(PassChannelManagerListener listener);

}
