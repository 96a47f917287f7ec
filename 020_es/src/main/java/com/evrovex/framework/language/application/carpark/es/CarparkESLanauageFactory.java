/*
 * Describes the Spanish "carpark" language pack by overriding the base factory's accessors for
 * locale, name and source files; the bundle context is simply handed to the base constructor.
 */
package com.evrovex.framework.language.application.carpark.es;

import com.evrovex.framework.language.AbstractLanauageFactory;

import java.util.Locale;

import org.osgi.framework.BundleContext;

/**
 * The language factory.
 * 
 * */
public class CarparkESLanauageFactory extends AbstractLanauageFactory {
	/**
	 * Language-only locale, since the empty country string leaves it tied to no region.
	 */
	private static final Locale SPANISH = new Locale("es", "");

	public CarparkESLanauageFactory(BundleContext bundleContext) {
		super(bundleContext);
	}

	@Override
	public Locale getLocale() {
		return SPANISH;
	}

	@Override
	public String getName() {
		return "carpark";
	}

	@Override
	protected String[] getSourcePath() {
		// Returns a fresh one-element array on every call.
		return new String[] { 
				"ParkingLanguage_es.txt" };
	}
}
