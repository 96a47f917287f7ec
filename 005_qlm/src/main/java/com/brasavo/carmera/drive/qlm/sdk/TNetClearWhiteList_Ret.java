/*
 * Native struct containing just an int ret, so its memory is exactly four bytes.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ret"})
public class TNetClearWhiteList_Ret extends Structure {
    public int ret;

    public TNetClearWhiteList_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
