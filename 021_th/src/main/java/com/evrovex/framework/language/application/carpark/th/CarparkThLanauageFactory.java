/*
 * Gives the Thai "carpark" language entry to the base factory, which takes the bundle context; it
 * supplies a fixed locale, the name and one text file path.
 */
package com.evrovex.framework.language.application.carpark.th;

import com.evrovex.framework.language.AbstractLanauageFactory;

import java.util.Locale;

import org.osgi.framework.BundleContext;

public class CarparkThLanauageFactory extends AbstractLanauageFactory {

	/**
	 * An empty country makes this a language-only Thai locale with no region.
	 */
	private static final Locale THAI = new Locale("th", "");
	
	public CarparkThLanauageFactory(BundleContext context) {
		super(context);
	}
	
	@Override
	public Locale getLocale() {
		return THAI;
	}

	@Override
	public String getName() {
		return "carpark";
	}

	@Override
	protected String[] getSourcePath() {
		// Returns a fresh one-element array each call, naming the single Thai text file.
		String[] path;
		path = new String[1];
		path[0] = "ParkingLanguage_th.txt";
		return path;
	}
}
