package com.brasavo.carpark.internel;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.servlet.WebappContext;

/**
 * The servlet context of the web site at the root path. Under OSGi the thread context class
 * loader is not the bundle's, so the context hands out, and deploys with, the class loader of
 * the carpark bundle.
 */
public class OSGiServletContext extends WebappContext {

	public OSGiServletContext() {
		super("carpark", "");
	}

	@Override
	public ClassLoader getClassLoader() {
		return OSGiServletContext.class.getClassLoader();
	}

	@Override
	public synchronized void deploy(HttpServer targetServer) {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(getClassLoader());
		try {
			super.deploy(targetServer);
		} finally {
			thread.setContextClassLoader(old);
		}
	}
}
