package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;

import java.io.IOException;

/**
 * @description  设备搜索器
 */
public interface DeviceSearcher {
    /**
     * 开启搜索服务
     *
     * @throws IOException
     */
    void start() throws IOException;

    /**
     * 停止搜索服务
     */
    void stop();

    /**
     * 启动设备搜索
     *
     * @param inetAddress IPV4&IPV6 网络地址
     * @param searchCallbak 设备搜索后续动作处理器
     * @return 并发搜索唯一标记
     */
    public String search(int inetAddress, SearchCallbak searchCallbak);


    /**
     * 停止设备搜索（如果存在）
     *
     * @param searchId 搜索唯一操作标识
     */
    void stopSearch(String searchId);
    
    /**
     * 为指定的设备设置网络地址
     * @param device 需要设置网络地址的设备
     * @param inetType 网络地址类型
     */
    OperationFuture<KeyValueEntry<Integer, String>> setEquipmentInetAddress(Device device,int inetType);

    /**
     * 设备搜索后续动作处理
     */
    public interface SearchCallbak {
        /**
         * 发现设备后续回调
         *
         * @param searchId 搜索唯一操作标识
         * @param device 设备
         */
        public void onFind(String searchId, Device device);

        /**
         * 搜索完成后续回调
         *
         * @param searchId 搜索唯一操作标识
         */
        public void onFinish(String searchId);
    }

}
