/*
 * Native struct containing only an inline 16-byte devicetype buffer, zero-filled when constructed.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"devicetype"})
public class TNetUniqueID extends Structure {
    public byte[] devicetype = new byte[16];

    public TNetUniqueID() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
