/*
 * Checks that Cost.checkFreePayAlread reads the session's ORDER_FREE_PAY entry and takes the
 * self-payments off the cash owed. A proxy ServiceContext is installed through reflection before
 * the temporary session is created. The same Cost is then checked twice: first with no entry, then
 * with an entry whose key is the latest payment and whose list holds all of them.
 */
package com.brasavo.carpark.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.KeyValueEntry;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * An entry with 10.00 owed, after a cancelled code payment: what self-pay already paid is taken
 * off again from the session's ORDER_FREE_PAY.
 */
class CostTest {

	@Test
	void checkFreePayAlreadTakesTheStaysSelfPaymentsOff() throws Exception {
		// Every proxy method except currentTimeMillis returns null.
		ServiceContext context = (ServiceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServiceContext.class },
				(p, m, a) -> "currentTimeMillis".equals(m.getName()) ? System.currentTimeMillis() : null);
		// setServiceContext is not accessible from this package, so it is reached by reflection.
		// It is installed before createTempSession runs.
		Method set = ServiceUtil.class.getDeclaredMethod("setServiceContext", ServiceContext.class);
		set.setAccessible(true);
		set.invoke(null, context);
		PassSession session = PassSession.createTempSession(new PassChannel(new CarparkChannel()));

		Cost cost = new Cost();
		cost.setShouldCharged(new BigDecimal("10.00"));
		// There is no ORDER_FREE_PAY attribute yet, so cash stays at the full 10.00.
		cost.checkFreePayAlread(session);
		assertEquals(new BigDecimal("10.00"), cost.getCash());

		CarparkPassSelfPay first = new CarparkPassSelfPay();
		first.setPaid_amount(new BigDecimal("3.00"));
		CarparkPassSelfPay last = new CarparkPassSelfPay();
		last.setPaid_amount(new BigDecimal("2.00"));
		last.setPaid_time(new Date(1000L));
		last.setPaid_method(2);
		// The list sums to 3.00 + 2.00 = 5.00 already paid. Time and method come from the key,
		// which is the last payment. Cash becomes 10.00 - 5.00 = 5.00.
		session.setAttribute("ORDER_FREE_PAY",
				new KeyValueEntry<CarparkPassSelfPay, java.util.List<CarparkPassSelfPay>>(last, Arrays.asList(first, last)));
		cost.checkFreePayAlread(session);
		assertEquals(new BigDecimal("5.00"), cost.getAlready_paid());
		assertEquals(new Date(1000L), cost.getAlready_paid_time());
		assertEquals(Integer.valueOf(2), cost.getAlready_paid_method());
		assertEquals(new BigDecimal("5.00"), cost.getCash());
	}
}
