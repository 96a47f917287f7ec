/*
 * Native struct with one Java long field, idx, which JNA maps to a 64-bit integer.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"idx"})
public class TNetDelWhiteList extends Structure {
    public long idx;

    public TNetDelWhiteList() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

}
