/*
 * Native struct of an int pageIdx followed by a 16-byte plateID buffer, twenty bytes in all.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"pageIdx", "plateID"})
public class TNetQueryWhiteLists extends Structure {
    public int pageIdx;
    public byte[] plateID = new byte[16];

    public TNetQueryWhiteLists() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
