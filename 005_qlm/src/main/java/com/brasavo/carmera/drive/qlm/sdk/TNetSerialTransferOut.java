/*
 * Native struct of port, length and buffer, where buffer holds only a raw address, so the bytes
 * themselves live elsewhere and are not copied in. The ByReference and ByValue subclasses choose
 * pointer passing or copy passing.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"uPort", "length", "buffer"})
public class TNetSerialTransferOut extends Structure {
    public int uPort;
    public int length;
    public Pointer buffer;

    public TNetSerialTransferOut() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    public static class ByReference extends TNetSerialTransferOut implements Structure.ByReference {
    }

    ;

    public static class ByValue extends TNetSerialTransferOut implements Structure.ByValue {
    }

    ;
}
