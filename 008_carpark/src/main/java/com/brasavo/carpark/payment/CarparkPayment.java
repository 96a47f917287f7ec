/*
 * Describes one payment channel: its type code and localised name, its config, the codes used for
 * dynamic-QR and scan-order payments, handling of pay codes it supports, and refund support.
 */
package com.brasavo.carpark.payment;

import com.brasavo.carpark.PassSession;

import java.util.Locale;

/**
 * 支付、退款接口。
 * 
 *
 */
public interface CarparkPayment {
    int getPayChannelType();

    String getPayName(Locale local);

    PaymentConfig findPayConfig();
    /**
     * 动态码后台支付使用的编码
     *
     * @return
     */
    int getMPC_DyncQRCodeAppType();
    /**
     * 扫码下单使用的编码
     * @return
     */
    int getPayCodeAppType();

    boolean isSupportPayCode(String payCode);

    void handleScanCodeFoundEvent(PassSession session, String payCode, PaymentConfig payConfig);
    
    /**
     * 是否支持退款
     */
    boolean supportRefund();

}
