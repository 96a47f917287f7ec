/*
 * Native struct whose only field is an embedded TWhiteLists: a count followed by twenty
 * TWhiteListInfo records.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"whiteLists"})
public class TNetAddWhiteLists extends Structure {
    public TWhiteLists whiteLists;

    public TNetAddWhiteLists() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

}
