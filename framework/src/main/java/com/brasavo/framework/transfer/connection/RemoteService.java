package com.brasavo.framework.transfer.connection;

/**
 * 远程服务接口的标记：其方法形如 result method(param, Map context)，
 * 以命令字"serviceName.methodName"调用
 */
public interface RemoteService {

}
