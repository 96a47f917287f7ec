/*
 * Contract for the car park's connection to the cloud: besides the data-connection and context
 * views it extends, it declares picture upload and its storage settings, scan-code and senseless
 * payment, payment-state query and cancel, and access-token fetching.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.cloud.cos.COSConfig;
import com.brasavo.framework.KeyValueEntry;

import java.util.Map;

public interface CarparkCloudConnection extends CloudDataConnection, CloudConnectionContext
{
    int UPLOAD_PIC_METHD_DISABLE = 0;
    int UPLOAD_PIC_METHD_OSS = 1;
    int UPLOAD_PIC_METHD_DOMIAN = 2;
    int UPLOAD_PIC_METHD_COS = 3;
    
    /**
     * Fallback domain that AhrcuPayTool.doPushPayResult uses when the connection is not connected
     * or has no live domain.
     */
    @Override
    String getObtainConnectDomain();
    
    CloudContext getCloudContext();
    
    CarparkUploadPicOssConfig getCarparkUploadPicOssConfig();
    
    int getUploadPicMethod();
    
    CloudDataConnection getLocalCloudDataConnection();
    
    void obtainAccessToken(CloudDataConnection cloudDataConnection);
    
    KeyValueEntry<Integer, String> uploadPic(String picName, String picBase64);
    
    Map<String, Object> doScanCodePay(Map<String, Object> dataMap);
    
    Map<String, Object> doSenselessPay(Map<String, Object> dataMap);
    
    KeyValueEntry<String, String> doQueryScanPaySate(Map<String, Object> dataMap);
    
    KeyValueEntry<String, String> doCancelScanPayOrder(Map<String, Object> dataMap);
    
    COSConfig getCarparkUploadPicCosConfig();
    
    String getCarparkConnId();
}
