/*
 * Same single-field layout as TNetAddWhiteList: one embedded TWhiteListInfo, with nothing before
 * or after it.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"whiteList"})
public class TNetAddWhiteList_Ret extends Structure {
    public TWhiteListInfo whiteList;

    public TNetAddWhiteList_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }
}
