/*
 * Native struct whose only field, list, embeds a single TWhiteListInfo record inline.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"list"})
public class TNetQueryWhiteList_Ret extends Structure {
    public TWhiteListInfo list;

    public TNetQueryWhiteList_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
