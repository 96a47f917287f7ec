package com.brasavo.framework.communication.protocol;

/**
 * 按动作名取服务者。
 */
public interface ServiceActionGetter {

	/**
	 * @return 没有时为 null
	 */
	ServiceAction getAction(String actionName);
}
