/*
 * JNA mapping of the native movement-settings struct, with nested ByReference and ByValue variants
 * for passing it as a pointer or by value.
 */
package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.Structure;

/**
 * This list must match the native member order, since JNA lays out memory in exactly this
 * sequence.
 */
@Structure.FieldOrder({"iActionType", "iActionSpeed", "bClear", "iHoldTime", "iClearSpeed", "iClearActionType", "iFrameTime"})
public class User_MoveSet extends Structure {

    public int iActionType;
    public int iActionSpeed;
    // JNA maps a Java boolean to a 4-byte native int by default.
    public boolean bClear;
    public int iHoldTime;
    public int iClearSpeed;
    public int iClearActionType;
    public int iFrameTime;

    public User_MoveSet() {
        super();
        this.initFieldOrder();
    }

    public User_MoveSet(int iActionType, int iActionSpeed, boolean bClear, int iHoldTime, int iClearSpeed, int iClearActionType, int iFrameTime) {
        super();
        this.iActionType = iActionType;
        this.iActionSpeed = iActionSpeed;
        this.bClear = bClear;
        this.iHoldTime = iHoldTime;
        this.iClearSpeed = iClearSpeed;
        this.iClearActionType = iClearActionType;
        this.iFrameTime = iFrameTime;
        this.initFieldOrder();
    }

    // An empty hook that both constructors call after the fields are set; subclasses can override
    // it.
    protected void initFieldOrder() {
    }

    public static class ByReference extends User_MoveSet implements Structure.ByReference {

    }

    public static class ByValue extends User_MoveSet implements Structure.ByValue {

    }
}
