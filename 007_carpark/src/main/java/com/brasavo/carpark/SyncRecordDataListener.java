/*
 * Callback interface that receives one record at a time, tagged with an event key string.
 */
package com.brasavo.carpark;

/**
 * 同步数据到客户端监听器
 */
public interface SyncRecordDataListener {

    void onSyncARecord(String eventKey,Object data);
}
