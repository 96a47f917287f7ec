package com.brasavo.carpark.cloud;

import com.brasavo.framework.KeyValueEntry;

/**
 * 
 * @ClassName: CloudConnectionManager
 * @Description: 连接管理器
 *
 */
public interface CloudConnectionManager {
    /**
     * 
     * @Title: getCloudConnection
     * @Description: 获得链接
     * @return
     */
    CloudConnection getCloudConnection();

    /**
     * 
     * @Title: bindCloudCarpark
     * @Description: 绑定车场到云
     * @param localCarparkId
     * @param carparkName
     * @param carparkAddress
     * @param carparkPhone
     * @return
     */
    KeyValueEntry<Integer, String> bindCloudCarpark(String localCarparkId, String carparkName, String carparkAddress,
            String carparkPhone);

    /**
     * 
     * @Title: checkCarparkCloudConfig
     * @Description: 检查车场云记录信息
     * @param localCarparkId
     * @param cloudCarparkId
     * @param cloudKey
     * @return
     */
    KeyValueEntry<Integer, String> checkCarparkCloudConfig(String localCarparkId, String cloudCarparkId,
            String cloudKey);
}
