/*
 * Supplies a Vietnamese (vi_VN) locale, the name "carpark" and one source text file to the
 * inherited AbstractLanauageFactory logic, which gets the OSGi BundleContext through the
 * constructor.
 */
package com.evrovex.framework.language.application.carpark.vi;

import com.evrovex.framework.language.AbstractLanauageFactory;

import java.util.Locale;

import org.osgi.framework.BundleContext;

/**
 * Carpark language factory for Vietnamese (vi_VN).
 */
public class CarparkVIVNLanauageFactory extends AbstractLanauageFactory {

    /**
     * Built once, so every getLocale call returns the same instance.
     */
    private static final Locale VI_VN = new Locale("vi", "VN");

    public CarparkVIVNLanauageFactory(BundleContext context) {
        super(context);
    }

    @Override
    public Locale getLocale() {
        return VI_VN;
    }

    @Override
    public String getName() {
        return "carpark";
    }

    /* (non-Javadoc)
     * @see com.evrovex.framework.language.AbstractLanauageFactory#getSourcePath()
     */
    @Override
    protected String[] getSourcePath() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return new String[] { "ParkingLanguage_vi_VN.txt" };
    }
}
