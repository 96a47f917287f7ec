/*
 * Checks, without any service context, plate comparison in ApplicationServiceImpl under two modes,
 * how it sorts scan codes by their leading digits, and how CarparkPaymentServiceImpl picks a
 * payment from its map for a scanned pay code or a dynamic QR code. The Pay stub acts as its own
 * config, so its enabled flag and priority alone decide the choice.
 */
package com.brasavo.carpark.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.payment.CarparkPayment;
import com.brasavo.carpark.payment.PaymentConfig;
import com.brasavo.framework.KeyValueEntry;

public class ApplicationServiceImplTest {

	@Test
	public void plateMatching() {
		ApplicationServiceImpl s = new ApplicationServiceImpl();
		// Mode 0 needs identical text. Mode 1 accepts a different leading character but rejects a
		// different or extra digit, and rejects two different 无牌车 texts.
		assertTrue(s.plateEquals("粤B12345", "粤B12345", 0));
		assertTrue(s.plateEquals("粤B12345", "湘B12345", 1));
		assertFalse(s.plateEquals("粤B12345", "湘B12346", 1));
		assertFalse(s.plateEquals("粤B12345", "粤B123456", 1));
		assertFalse(s.plateEquals("无牌车1", "无牌车2", 1));
	}

	@Test
	public void payCodeKinds() {
		ApplicationServiceImpl s = new ApplicationServiceImpl();
		// A code starting 28 passes isAlipayScanCode, and one starting 13 passes
		// isWeixinPayScanCode. Each fails the other check, and 28 followed by letters is rejected.
		assertTrue(s.isAlipayScanCode("281234567890123456"));
		assertFalse(s.isWeixinPayScanCode("281234567890123456"));
		assertTrue(s.isWeixinPayScanCode("134567890123456789"));
		assertFalse(s.isAlipayScanCode("134567890123456789"));
		assertFalse(s.isAlipayScanCode("28ab"));
	}

	@Test
	public void paymentChoice() {
		CarparkPaymentServiceImpl s = new CarparkPaymentServiceImpl();
		Pay off = new Pay(1, false, 9);
		Pay low = new Pay(2, true, 1);
		Pay high = new Pay(3, true, 5);
		// With only a disabled payment in the map, both lookups return null.
		s.getCarparkPaymentMap().put(1, off);
		assertNull(s.findCPCScanPayCodePayment("123"));
		assertNull(s.findMPCDynQRPayment("A1"));
		s.getCarparkPaymentMap().put(2, low);
		s.getCarparkPaymentMap().put(3, high);
		// Among the enabled payments the higher priority wins, 5 over 1, for both lookups. The
		// disabled payment's 9 is not counted.
		KeyValueEntry<CarparkPayment, PaymentConfig> kv = s.findCPCScanPayCodePayment("123");
		assertSame(high, kv.getKey());
		assertSame(high, s.findMPCDynQRPayment("A1").getKey());
		assertEquals(5, kv.getValue().getCPCPriority());
	}

	private static class Pay implements CarparkPayment, PaymentConfig {
		final int type;
		final boolean enabled;
		final int priority;

		Pay(int type, boolean enabled, int priority) {
			this.type = type;
			this.enabled = enabled;
			this.priority = priority;
		}

		public int getPayChannelType() { return type; }
		public String getPayName(Locale local) { return "p" + type; }
		public PaymentConfig findPayConfig() { return this; }
		public int getMPC_DyncQRCodeAppType() { return 0; }
		public int getPayCodeAppType() { return 0; }
		public boolean isSupportPayCode(String payCode) { return true; }
		public void handleScanCodeFoundEvent(PassSession session, String payCode, PaymentConfig payConfig) { }
		public boolean supportRefund() { return false; }
		public boolean isEnableMPC_DynQR(String areaNo) { return enabled; }
		public boolean isMPC_DynQRConfigValid() { return true; }
		public int getMPC_DynQRPriority() { return priority; }
		public boolean isEnableCPC_payCode() { return enabled; }
		public boolean isCPC_payCodeConfigValid() { return true; }
		public int getCPCPriority() { return priority; }
	}
}
