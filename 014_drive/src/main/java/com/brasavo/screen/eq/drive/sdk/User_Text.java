/*
 * JNA mapping of the text-item struct passed to User_AddText, holding a pointer to the text bytes
 * plus nested part, font and movement structs.
 */
package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"chContent", "PartInfo", "BkColor", "FontInfo", "MoveSet"})
public class User_Text extends Structure {

    // A raw pointer, so the text must already be in native memory, such as a JNA Memory block,
    // holding NUL-terminated bytes.
    public Pointer chContent;
    // Structure-typed fields like this one are embedded inline in the struct by JNA, not stored as
    // pointers.
    public User_PartInfo PartInfo;
    public int BkColor;
    public User_FontSet FontInfo;
    public User_MoveSet MoveSet;

    public User_Text() {
        super();
        this.initFieldOrder();
    }

    public User_Text(Pointer chContent, User_PartInfo PartInfo, int BkColor, User_FontSet FontInfo, User_MoveSet MoveSet) {
        super();
        this.chContent = chContent;
        this.PartInfo = PartInfo;
        this.BkColor = BkColor;
        this.FontInfo = FontInfo;
        this.MoveSet = MoveSet;
        this.initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    public static class ByReference extends User_Text implements Structure.ByReference {

    }

    public static class ByValue extends User_Text implements Structure.ByValue {

    }
}
