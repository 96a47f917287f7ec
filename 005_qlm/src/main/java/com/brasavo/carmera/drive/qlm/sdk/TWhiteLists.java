/*
 * Native struct of an int num followed by twenty inline TWhiteListInfo records. toString prints
 * num and every array slot.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;

@Structure.FieldOrder({"num", "lists"})
public class TWhiteLists extends Structure {
    // num is kept separately from the array, which always has twenty slots whatever num holds.
    public int num;

    /** C type : TWhiteListInfo[20] */
    public TWhiteListInfo[] lists = new TWhiteListInfo[20];

    public TWhiteLists() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TWhiteLists [num=");
        builder.append(num);
        builder.append(", lists=");
        // Prints all twenty slots, including any beyond num and any still null.
        builder.append(Arrays.toString(lists));
        builder.append("]");
        return builder.toString();
    }

}
