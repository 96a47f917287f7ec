package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;

/**
 * @description  设备搜索器
 */
public interface EquipmentSearcher {
	
	/**
	 * 
	 * 搜索指定网络的指定类型的设备列表
	 * @param inetType 网络地址类型
	 * @param searchCallbak 回调器 
	 * @return 搜索结果的异步对象
	 */
	public OperationFuture<Boolean> search(int inetType,SearchCallbak searchCallbak);
	
	/**
     * 为指定的设备设置网络地址
     * @param inet 需要设置网络地址的设备
     * @param inetType 网络地址类型
     */
    OperationFuture<KeyValueEntry<Integer, String>> setEquipmentInetAddress(EquipmentInet inet,int inetType);

	
	 /**
     * 设备搜索后续动作处理
     */
    public interface SearchCallbak {
        /**
         * 发现设备后续回调
         *
         * @param inet 设备
         */
        public void onFind(EquipmentInet inet);

        /**
         * 搜索完成后续回调
         */
        public void onFinish();
    }
    
}
