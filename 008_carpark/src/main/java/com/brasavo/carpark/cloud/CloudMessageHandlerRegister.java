package com.brasavo.carpark.cloud;

/**
 * Binds a handler class to a message type through the given factory; the meaning of a repeated
 * message type is left to implementations.
 */
public interface CloudMessageHandlerRegister {
	/**
	 * 
	 * @Title: registMessageHandler
	 * @Description: 注册消息处理者
	 * @param handlerClass 处理者程序类
	 * @param messageType 消息类型
	 * @param factory 消息处理工厂
	 */
	public void registMessageHandler(Class<? extends CloudMessageHandler>handlerClass, String messageType,final CloudMessageHandlerFactory factory);	
}
