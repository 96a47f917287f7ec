/*
 * Declares a cloud message handler whose operations each take a request map, or a CarparkConfig in
 * the case of carparkConfig, plus a map of extra attributes. Results come back in two shapes: most
 * methods return a plain Map<String, Object> that callers read by key, while upgrade,
 * queryVersion, obtainLocalPic, openPole and downPole return a CloudResultResponse. Only some
 * methods declare a checked Exception, so callers must handle each signature on its own terms.
 */
package com.brasavo.carpark.service.remote;

import com.brasavo.carpark.cloud.CloudMessageHandler;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.vo.CarparkConfig;

import java.util.Map;

public interface CloudMsgService extends CloudMessageHandler {

    /**
     * Like tempFeePaySuccess and carparkConfig, declares no checked exception, so an
     * implementation must report failure inside the returned map or through an unchecked
     * exception.
     */
    Map<String, Object> queryTempFee(Map<String, String> data, Map<String, Object> otherAttrs);

    Map<String, Object> tempFeePaySuccess(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * The only method that takes a typed CarparkConfig instead of a request map.
     */
    Map<String, Object> carparkConfig(CarparkConfig carpark, Map<String, Object> otherAttrs);

    /**
     * Every method from here through startQueyAhrcuPayState declares throws Exception, so each
     * call site needs a try block or its own throws clause.
     */
    Map<String, Object> scanCarPass(Map<String, String> reqParams, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> queryPassSession(Map<String, String> passRecordQueryCondits, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> invoiceSuccess(Map<String, String> reqParams, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> queryPreFeeRule(Map<String, String> reqParams, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> mothFeePaySuccess(Map<String, String> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> rechargePaySuccess(Map<String, String> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> scanCodePaySuccess(Map<String, String> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> exeSql(Map<String, Object> values, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> obtainServerIpv4(Map<String, Object> queryParams, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> checkLocalPort(Map<String, Object> queryParams, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> getStrategyDefineNames(Map<String, Object> queryParams, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> submitChargeTestV(Map<String, Object> submitData, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> insertDatax9(Map<String, Object> insertData, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> presenceCarDiscount(Map<String, Object> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> removePresenceRecord(Map<String, Object> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> modifyPresencePlate(Map<String, Object> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> modifyPresenceCartype(Map<String, Object> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> takeOfflineInvoce(Map<String, Object> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> senseLessConfigs(Map<String, Object> data, Map<String, Object> otherAttrs) throws Exception;

    Map<String, Object> startQueyAhrcuPayState(Map<String, Object> data, Map<String, Object> otherAttrs) throws Exception;

    /**
     * Ends the throwing run: it takes a String-valued request map and declares no checked
     * exception.
     */
    Map<String, Object> senceLessPaySuccess(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * Starts the five methods that return CloudResultResponse rather than a map.
     */
    CloudResultResponse upgrade(Map<String, String> data, Map<String, Object> otherAttrs);

    CloudResultResponse queryVersion(Map<String, String> data, Map<String, Object> otherAttrs);

    CloudResultResponse obtainLocalPic(Map<String, String> data, Map<String, Object> otherAttrs);

    /**
     * Same signature and return type as openPole in CarparkCloudMessageHandler, so a class
     * implementing both interfaces satisfies both with one method; downPole matches in the same
     * way.
     */
    CloudResultResponse openPole(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    CloudResultResponse downPole(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * Returns to plain maps for the remaining methods.
     */
    Map<String, Object> senselessPayContract(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    Map<String, Object> syncCarparkVisitAuth(Map<String, String> reqParams, Map<String, Object> otherAttrs);

    /**
     * The only method after startQueyAhrcuPayState that declares throws Exception.
     */
    Map<String, Object> closeEscapeOrder(Map<String, Object> reqParams, Map<String, Object> otherAttrs) throws Exception;
}
