package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.Structure;

/**
 * The area of the screen that a text fills, in pixels from the top left corner.
 */
@Structure.FieldOrder({"iX", "iY", "iWidth", "iHeight"})
public class User_PartInfo extends Structure {

    public int iX;
    public int iY;
    public int iWidth;
    public int iHeight;
}
