/*
 * Declares a cloud message handler with two connection calls that both may throw a checked
 * Exception: connect returns its ResultResponseMap directly, while reverseConnect returns it
 * through an OperationFuture.
 */
package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.cloud.CloudMessageHandler;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.ResultResponseMap;

import java.util.Map;

/*
 * 云端发起的 websocket 连接
 */
public interface CloudWebClientP2pService extends CloudMessageHandler {

    /**
     * Returns its result directly rather than through a future.
     */
    ResultResponseMap connect(Map<String, Object> params, Map<String, Object> otherAttribs) throws Exception;

    /**
     * 用于通知反向连接
     *
     * @param params
     * @param otherAttribs
     * @return
     */
    OperationFuture<ResultResponseMap> reverseConnect(Map<String, Object> params, Map<String, Object> otherAttribs) throws Exception;
}
