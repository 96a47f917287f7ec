/*
 * Native struct of one int, ret, placed at offset zero and four bytes wide.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ret"})
public class TNetCheDuiMode_Ret extends Structure {
    public int ret;

    public TNetCheDuiMode_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
