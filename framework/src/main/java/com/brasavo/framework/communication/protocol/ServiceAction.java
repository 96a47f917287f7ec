/*
 * HMPActionProtocolHandler runs it on a worker thread and logs anything it throws.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 按动作名收到的请求的服务者。
 */
public interface ServiceAction {

	void service(Receiver request) throws Exception;
}
