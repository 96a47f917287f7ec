package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The font of a text: strFontName points to a native GBK string that must stay allocated while
 * the struct is in use; colorFont is 0xBBGGRR.
 */
@Structure.FieldOrder({"strFontName", "iFontSize", "colorFont", "iAlignStyle", "iVAlignerStyle"})
public class User_FontSet extends Structure {

    public Pointer strFontName;
    public int iFontSize;
    public int colorFont;
    public int iAlignStyle;
    public int iVAlignerStyle;
}
