/*
 * Gives the base language factory a Traditional Chinese locale, the name carpark and one text
 * file, handing the OSGi bundle context to the superclass.
 */
package com.evrovex.framework.language.application.carpark.zhtw;

import com.evrovex.framework.language.AbstractLanauageFactory;

import java.util.Locale;

import org.osgi.framework.BundleContext;

public class CarparkZhTwLanauageFactory extends AbstractLanauageFactory {

	public CarparkZhTwLanauageFactory(BundleContext pCtx) {
		super(pCtx);
	}

	@Override
	public Locale getLocale() {
		return Locale.TRADITIONAL_CHINESE;
	}

	@Override
	public String getName() {
		return "carpark";
	}

	//项目添加新的模块的语言包路径
	@Override
	protected String[] getSourcePath() {
        // The trailing comma lets further file names be appended.
        return new String[] {
            "ParkingLanguage_zh_TW.txt",
        };
    }
}
