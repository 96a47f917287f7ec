/*
 * Native struct holding one int field, ret, laid out as a single four-byte value.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ret"})
public class TNetAddWhiteLists_Ret extends Structure {
    public int ret;

    public TNetAddWhiteLists_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
