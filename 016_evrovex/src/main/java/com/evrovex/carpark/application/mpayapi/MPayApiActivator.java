/*
 * Creates the MPay payment service when the car park service starts; the stop and pre-load hooks
 * do nothing.
 */
package com.evrovex.carpark.application.mpayapi;

import com.evrovex.carparking.fragment.mpayapi.ParkingMPayApiService;
import com.brasavo.carpark.ServiceStartActivator;
import com.brasavo.carpark.service.ServiceContext;

public class MPayApiActivator implements ServiceStartActivator {

	@Override
	public void onStart(ServiceContext context) {
		ParkingMPayApiService s = new ParkingMPayApiService(context);
		// The service is registered through the static setter before init is called, so it is
		// already set while init runs.
		ParkingMPayApiService.setParkingMPayApiService(s);
		s.init();
	}
	
	@Override
	public void onStop(ServiceContext context) {
		
	}

	@Override
	public void onLoadDataBefore(ServiceContext context) {
		
	}


}
