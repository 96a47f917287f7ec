/*
 * Mirrors a native struct of three ints: hour, min and sec. The ByReference and ByValue subclasses
 * let a native call take it as a pointer or as a copied value, and toString prints all three
 * fields.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

/**
 * This field order fixes the native offsets: hour at 0, min at 4 and sec at 8, since each int
 * takes four bytes.
 */
@Structure.FieldOrder({"hour", "min", "sec"})
public class TIME_PARAM extends Structure {
    public int hour;
    public int min;
    public int sec;

    public TIME_PARAM() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    public static class ByReference extends TIME_PARAM implements Structure.ByReference {
    }

    ;

    public static class ByValue extends TIME_PARAM implements Structure.ByValue {
    }

    ;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TIME_PARAM [hour=");
        builder.append(hour);
        builder.append(", min=");
        builder.append(min);
        builder.append(", sec=");
        builder.append(sec);
        builder.append("]");
        return builder.toString();
    }

}
