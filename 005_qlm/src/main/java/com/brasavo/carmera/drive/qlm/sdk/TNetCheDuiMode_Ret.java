package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

/**
 * A single int result for the matching request.
 */
public class TNetCheDuiMode_Ret extends Structure {
    public int ret;

    public TNetCheDuiMode_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
        setFieldOrder(new String[]{"ret"});
    }
}
