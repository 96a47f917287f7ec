/*
 * Native struct with a single int field, brunning, occupying four bytes at offset zero.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"brunning"})
public class TNetCheDuiMode extends Structure {
    public int brunning;

    public TNetCheDuiMode() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

}
