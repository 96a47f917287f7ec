/*
 * Finds payment channels: all of them keyed by Integer, and the channel plus config for an area's
 * MPC dynamic QR or a scanned CPC code.
 */
package com.brasavo.carpark.service;

import com.brasavo.carpark.payment.CarparkPayment;
import com.brasavo.carpark.payment.PaymentConfig;
import com.brasavo.framework.KeyValueEntry;

import java.util.Map;

public interface CarparkPaymentService {
    Map<Integer, CarparkPayment> getCarparkPaymentMap();

    KeyValueEntry<CarparkPayment, PaymentConfig> findMPCDynQRPayment(String areaNo);

    KeyValueEntry<CarparkPayment, PaymentConfig> findCPCScanPayCodePayment(String barCode);
}
