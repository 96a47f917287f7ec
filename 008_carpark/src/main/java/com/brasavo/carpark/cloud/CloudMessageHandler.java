package com.brasavo.carpark.cloud;

/**
 * 
 * @ClassName: CloudMessageHandler
 * @Description: 云端消息处理
 *
 */
public interface CloudMessageHandler {

}
