package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * A one-line text of a programme, as User_Text without its background colour. chContent points to
 * native text that must stay allocated while the struct is in use; the nested structs are inline.
 */
@Structure.FieldOrder({"chContent", "PartInfo", "FontInfo", "MoveSet"})
public class User_SingleText extends Structure {

    public Pointer chContent;
    public User_PartInfo PartInfo;
    public User_FontSet FontInfo;
    public User_MoveSet MoveSet;
}
