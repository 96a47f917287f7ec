/*
 * Defines the English "carpark" language pack by giving the base factory its name, one text source
 * file and the English locale.
 */
package com.evrovex.framework.language.application.carpark.en;

import com.evrovex.framework.language.AbstractLanauageFactory;

import java.util.Locale;

import org.osgi.framework.BundleContext;

public class CarparkEnLanauageFactory extends AbstractLanauageFactory {
	/**
	 * The bundle context is only handed to the base factory.
	 */
	public CarparkEnLanauageFactory(BundleContext bundleContext) {
		super(bundleContext);
	}

	@Override
	public String getName() {
		return "carpark";
	}

	@Override
	protected String[] getSourcePath() {
		return new String[] { "ParkingLanguage_en.txt" };
	}

	@Override
	public Locale getLocale() {
		return Locale.ENGLISH;
	}

}
