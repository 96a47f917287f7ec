package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.payment.CarparkPayment;
import com.brasavo.carpark.payment.PaymentConfig;
import com.brasavo.carpark.service.CarparkPaymentService;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//停车支付服务: the payment channels that the payment parts put into the map, and the choice among them
@Service
public class CarparkPaymentServiceImpl implements CarparkPaymentService {

	/**
	 * The payment parts register themselves by putting into this map, so it is handed out as is.
	 */
	private final Map<Integer, CarparkPayment> carparkPaymentMap = new ConcurrentHashMap<Integer, CarparkPayment>();

	public CarparkPaymentServiceImpl() {

	}

	@Override
	public Map<Integer, CarparkPayment> getCarparkPaymentMap() {
		return carparkPaymentMap;
	}

	/**
	 * Among the payments whose configuration enables the MPC dynamic QR mode for the area and is
	 * valid, the one with the highest MPC priority; null when none.
	 */
	@Override
	public KeyValueEntry<CarparkPayment, PaymentConfig> findMPCDynQRPayment(String areaNo) {
		KeyValueEntry<CarparkPayment, PaymentConfig> found = null;
		for (CarparkPayment payment : carparkPaymentMap.values()) {
			PaymentConfig config = payment.findPayConfig();
			if (config == null || !config.isEnableMPC_DynQR(areaNo) || !config.isMPC_DynQRConfigValid()) {
				continue;
			}
			if (found == null || config.getMPC_DynQRPriority() > found.getValue().getMPC_DynQRPriority()) {
				found = new KeyValueEntry<CarparkPayment, PaymentConfig>(payment, config);
			}
		}
		return found;
	}

	/**
	 * Among the payments that take this pay code and whose configuration enables pay-code payment
	 * and is valid, the one with the highest CPC priority; null when none.
	 */
	@Override
	public KeyValueEntry<CarparkPayment, PaymentConfig> findCPCScanPayCodePayment(String barCode) {
		if (barCode == null || barCode.length() == 0) {
			return null;
		}
		KeyValueEntry<CarparkPayment, PaymentConfig> found = null;
		for (CarparkPayment payment : carparkPaymentMap.values()) {
			if (!payment.isSupportPayCode(barCode)) {
				continue;
			}
			PaymentConfig config = payment.findPayConfig();
			if (config == null || !config.isEnableCPC_payCode() || !config.isCPC_payCodeConfigValid()) {
				continue;
			}
			if (found == null || config.getCPCPriority() > found.getValue().getCPCPriority()) {
				found = new KeyValueEntry<CarparkPayment, PaymentConfig>(payment, config);
			}
		}
		return found;
	}
}
