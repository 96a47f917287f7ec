/*
 * Native struct with a single int ret. Its ByReference and ByValue subclasses let a native call
 * receive it through a pointer or as a copied value.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ret"})
public class TNetSerialTransferIn_Ret extends Structure {
    public int ret;

    public TNetSerialTransferIn_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    public static class ByReference extends TNetSerialTransferIn_Ret implements Structure.ByReference {
    }

    ;

    public static class ByValue extends TNetSerialTransferIn_Ret implements Structure.ByValue {
    }

    ;
}
