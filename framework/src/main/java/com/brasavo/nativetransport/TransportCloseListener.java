/*
 * Callback that TransportUtil.fireClose calls once when the transport closes.
 */
package com.brasavo.nativetransport;

/**
 * 本地传输进程关闭时被通知，用来释放设备SDK等本地资源。
 */
public interface TransportCloseListener {

	void onClose() throws Exception;
}
