package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.cloud.CloudMessageHandler;

import java.util.Map;

/**
 * 处理云端基本连接逻辑
 */
public interface CloudConnService extends CloudMessageHandler {

    /**
     * 通过服务端与客户端建立点对点的底层连接
     *
     * @param params
     * @param otherAttrs
     * @return
     */
    Map<String, Object> udpP2pConnect(Map<String, Object> params, Map<String, Object> otherAttrs) throws Exception;
}
