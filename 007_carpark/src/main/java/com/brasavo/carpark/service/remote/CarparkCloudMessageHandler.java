/*
 * Declares the operations a cloud message handler answers. Each takes a request map plus a map of
 * extra attributes and returns its result directly. None declares a checked exception, so
 * implementations must report failure through the returned value or an unchecked exception. The
 * request map is Map<String, Object> for some methods and Map<String, String> for others, so
 * callers must build the matching type.
 */
package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.cloud.CloudMessageHandler;
import com.brasavo.carpark.cloud.CloudResultResponse;

import java.util.Map;

/**
 * 云端信息监听器
 */
public interface CarparkCloudMessageHandler extends CloudMessageHandler {

    CloudResultResponse handlePassRecord(Map<String, Object> paramters, Map<String, Object> otherAttrib);

    CloudResultResponse noticeFetchNewData(Map<String, Object> data, Map<String, Object> otherAttrs);

    /**
     * The only method here whose result is a plain Map rather than a CloudResultResponse, so
     * callers read its outcome by key.
     */
    Map<String, Object> carparkPayConfig(Map<String, String> params, Map<String, Object> otherAttrs);

    CloudResultResponse paySuccessNotice(Map<String, String> paySession, Map<String, Object> otherAttrs);

    CloudResultResponse transRecord(Map<String, String> queryParams, Map<String, Object> others);

    CloudResultResponse queryPassSession(Map<String, String> queryParams, Map<String, Object> others);

    CloudResultResponse scanCarPass(Map<String, String> data, Map<String, Object> otherAttrs);


    CloudResultResponse presenceCarDiscount(Map<String, String> discounts, Map<String, Object> otherAttrs);

    /**
     * This method and the next seven take Object-valued request maps; senceLessPaySuccess then
     * switches back to String values.
     */
    CloudResultResponse modifyPresenceCartype(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse modifyPresencePlate(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse removePresenceRecord(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse setChannelEqVolume(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse queryVideoCallStatus(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse acceptVideoCall(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse roomSatusNotify(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse setSenselessConfigs(Map<String, Object> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse senceLessPaySuccess(Map<String, String> queryParams, Map<String, Object> otherAttrs);

    CloudResultResponse openPole(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    CloudResultResponse downPole(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    CloudResultResponse otherHostConfirming(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    CloudResultResponse senselessPayContract(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    CloudResultResponse cancelPassRecord(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * Takes an Object-valued map, unlike the String-valued calls on either side of it.
     */
    CloudResultResponse closeEscapeOrder(Map<String, Object> reqParams, Map<String, Object> otherAttrs);

    CloudResultResponse addPreRecord(Map<String, String> reqParams, Map<String, Object> otherAttrs);
}
