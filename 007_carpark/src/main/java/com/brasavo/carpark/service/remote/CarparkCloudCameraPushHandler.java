/*
 * Declares a cloud message handler with a single operation that takes string request data plus
 * extra attributes and returns a ResultResponseMap asynchronously through an OperationFuture.
 */
package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.cloud.CloudMessageHandler;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.ResultResponseMap;

import java.util.Map;

public interface CarparkCloudCameraPushHandler extends CloudMessageHandler {

    OperationFuture<ResultResponseMap> cameraPushConnect(Map<String, String> data, Map<String, Object> otherAttrs);
}
