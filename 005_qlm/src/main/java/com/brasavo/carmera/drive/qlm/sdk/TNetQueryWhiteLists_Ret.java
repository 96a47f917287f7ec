/*
 * Native struct of an int count followed by an embedded TWhiteLists, whose own num field and
 * twenty records sit inline right after it. toString prints count and then lists.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"count", "lists"})
public class TNetQueryWhiteLists_Ret extends Structure {
    public int count;
    public TWhiteLists lists;

    public TNetQueryWhiteLists_Ret() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TNetQueryWhiteLists_Ret [count=");
        builder.append(count);
        builder.append(", lists=");
        // Delegates to TWhiteLists.toString, which prints num and every array slot.
        builder.append(lists);
        builder.append("]");
        return builder.toString();
    }

}
