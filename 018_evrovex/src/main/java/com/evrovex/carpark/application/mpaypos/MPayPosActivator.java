/*
 * Hooks MPAY POS support into the service lifecycle: before data loads it registers the POS
 * equipment driver, on start it initialises a new payment service, and stop does nothing.
 */
package com.evrovex.carpark.application.mpaypos;

import com.evrovex.carparking.fragment.mpay.MPayPaymentService;
import com.evrovex.carparking.fragment.mpaypos.MPayPosDriver;
import com.brasavo.carpark.ServiceStartActivator;
import com.brasavo.carpark.service.ServiceContext;

public class MPayPosActivator implements ServiceStartActivator {

	@Override
	public void onLoadDataBefore(ServiceContext sc) {
		sc.getEquipmentDriverManager().registerDriver(new MPayPosDriver());
	}

	@Override
	public void onStart(ServiceContext sc) {
		new MPayPaymentService().init(sc);
	}

	@Override
	public void onStop(ServiceContext sc) {
		// do nothing
	}

}
