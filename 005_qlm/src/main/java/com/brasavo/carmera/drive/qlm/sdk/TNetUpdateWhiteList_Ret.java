/*
 * Native struct with one int field, ret, four bytes long at offset zero.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ret"})
public class TNetUpdateWhiteList_Ret extends Structure {
    public int ret;

    public TNetUpdateWhiteList_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

}
