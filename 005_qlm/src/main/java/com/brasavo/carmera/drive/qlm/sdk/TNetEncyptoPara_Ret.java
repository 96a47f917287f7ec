/*
 * Native struct whose sole member is the int ret, four bytes in all.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ret"})
public class TNetEncyptoPara_Ret extends Structure {
    public int ret;

    public TNetEncyptoPara_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
