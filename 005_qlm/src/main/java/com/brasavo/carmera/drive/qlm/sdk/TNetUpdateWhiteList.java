/*
 * Native struct whose single field embeds one TWhiteListInfo record inline, with no header.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"whiteList"})
public class TNetUpdateWhiteList extends Structure {
    public TWhiteListInfo whiteList;

    public TNetUpdateWhiteList() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

}
