/*
 * Native struct holding a single four-byte int, ret, at offset zero.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ret"})
public class TNetDelWhiteList_Ret extends Structure {
    public int ret;

    public TNetDelWhiteList_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
