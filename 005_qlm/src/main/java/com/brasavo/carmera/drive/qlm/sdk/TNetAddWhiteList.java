/*
 * Native struct whose only field embeds one TWhiteListInfo inline, so its layout equals that
 * record's.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"whiteList"})
public class TNetAddWhiteList extends Structure {
    public TWhiteListInfo whiteList;

    public TNetAddWhiteList() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

}
