/*
 * Supplies the carpark language for simplified Chinese by naming one text resource, reporting
 * Locale.SIMPLIFIED_CHINESE and handing the bundle context to the parent factory.
 */
package com.evrovex.framework.language.application.carpark.zhcn;

import com.evrovex.framework.language.AbstractLanauageFactory;

import java.util.Locale;

import org.osgi.framework.BundleContext;

public class CarparkZhCnLanauageFactory extends AbstractLanauageFactory {

	public CarparkZhCnLanauageFactory(BundleContext context) {
		super(context);
	}

	@Override
	protected String[] getSourcePath() {
		// Only one resource file is listed for this locale.
		return new String[] { "ParkingLanguage_zh_CN.txt" };
	}

	@Override
	public Locale getLocale() {
		return Locale.SIMPLIFIED_CHINESE;
	}

	@Override
	public String getName() {
		return "carpark";
	}

}
