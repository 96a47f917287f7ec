/*
 * Mutable action registry that registers under an explicit name or under every name in a class's
 * ActionMapping, and removes by name.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 动作名到服务者的登记表。
 */
public interface ServiceActionManager extends ServiceActionGetter {

	void register(String actionName, ServiceAction action);

	/**
	 * 以服务者类上 {@link ActionMapping} 的各个名字登记。
	 */
	void register(ServiceAction action);

	/**
	 * 移除以此名注册的动作。
	 */
	void unRegister(String actionName);
}
