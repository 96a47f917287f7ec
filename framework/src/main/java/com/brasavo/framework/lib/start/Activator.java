/*
 * On bundle start, creates and starts the LanauageService, then registers it and a LibStartService
 * with the OSGi framework. stop only stops that service and drops the reference; OSGi itself
 * unregisters a bundle's services when the bundle stops.
 */
package com.brasavo.framework.lib.start;

import com.evrovex.framework.language.LanauageService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 框架bundle的激活器：注册 {@link LibStartService} 和收集语言包的 {@link LanauageService}。
 */
public class Activator implements BundleActivator {

	private LanauageService lanauageService;

	@Override
	public void start(BundleContext context) throws Exception {
		lanauageService = new LanauageService();
		lanauageService.start(context);
		context.registerService(LanauageService.class, lanauageService, null);
		context.registerService(LibStartService.class, new LibStartService(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		lanauageService.stop();
		lanauageService = null;
	}
}
