/*
 * Native struct of two ints, uPort then enable, eight bytes in all. The ByReference and ByValue
 * subclasses let a call take it as a pointer or as a copied value.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"uPort", "enable"})
public class TNetSerialTransferIn extends Structure {
    public int uPort;
    public int enable;

    public TNetSerialTransferIn() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    public static class ByReference extends TNetSerialTransferIn implements Structure.ByReference {
    }

    ;

    public static class ByValue extends TNetSerialTransferIn implements Structure.ByValue {
    }

    ;
}
