/*
 * Native struct of two 16-bit shorts, startMin then offMin, four bytes in all. toString prints
 * both values.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"startMin", "offMin"})
public class TTimeSeg extends Structure {
    // A Java short is signed, so any stored value above 32767 reads back as negative.
    public short startMin;
    public short offMin;

    public TTimeSeg() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TTimeSeg [startMin=");
        builder.append(startMin);
        builder.append(", offMin=");
        builder.append(offMin);
        builder.append("]");
        return builder.toString();
    }
}
