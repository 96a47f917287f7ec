/*
 * Three lifecycle hooks, each handed the ServiceContext, with no return values.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.service.ServiceContext;

public interface ServiceStartActivator {
	void onStart(final ServiceContext ctx);
	void onStop(final ServiceContext ctx);
	void onLoadDataBefore(final ServiceContext ctx);
}
