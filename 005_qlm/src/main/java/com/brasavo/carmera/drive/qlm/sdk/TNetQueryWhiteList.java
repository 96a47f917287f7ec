/*
 * Native struct carrying only a 16-byte plateID buffer, the same size as TWhiteListInfo's plateID.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"plateID"})
public class TNetQueryWhiteList extends Structure {
    public byte[] plateID = new byte[16];

    public TNetQueryWhiteList() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
