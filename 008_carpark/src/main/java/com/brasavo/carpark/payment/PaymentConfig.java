/*
 * Per-channel payment settings: whether the MPC dynamic-QR and CPC pay-code modes are enabled and
 * validly configured, and the priority of each mode.
 */
package com.brasavo.carpark.payment;

public interface PaymentConfig {
    /**
     * 当前车场是否启用了MPC动态码模式 在当前区域是否启用了MPC动态码模式
     *
     * @return
     */
    boolean isEnableMPC_DynQR(String areaNo);

    boolean isMPC_DynQRConfigValid();

    /**
     * MPC动态码模式执行的优先级
     *
     * @return
     */
    int getMPC_DynQRPriority();

    boolean isEnableCPC_payCode();

    boolean isCPC_payCodeConfigValid();

    /**
     * 加载支付码支付，执行的优先级
     *
     * @return
     */
    int getCPCPriority();
}
