/*
 * Mirrors a native struct holding p_date_param followed by p_time_param, in that order. The
 * TIME_PARAM part is a plain JNA Structure field, so it is embedded inline rather than stored as a
 * pointer. The ByReference and ByValue subclasses choose pointer passing or copy passing, and
 * toString prints both parts through their own toString.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"p_date_param", "p_time_param"})
public class TNetDateTime extends Structure {
    public DATE_PARAM p_date_param;
    public TIME_PARAM p_time_param;

    public TNetDateTime() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    public static class ByReference extends TNetDateTime implements Structure.ByReference {
    }

    ;

    public static class ByValue extends TNetDateTime implements Structure.ByValue {
    }

    ;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TNetDateTime [p_date_param=");
        builder.append(p_date_param);
        builder.append(", p_time_param=");
        builder.append(p_time_param);
        builder.append("]");
        return builder.toString();
    }

}
