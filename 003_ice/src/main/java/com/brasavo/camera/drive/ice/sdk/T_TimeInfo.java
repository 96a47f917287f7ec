/*
 * Holds a native date and time as six ints in FieldOrder sequence for JNA, and toString renders
 * them as date-time text.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"iYear", "iMon", "iDay", "iHour", "iMin", "iSec"})
public class T_TimeInfo extends Structure{
    public int iYear;           // 当前年，例如 2020
    public int iMon;             // 当前月，1-12
    public int iDay;             // 当前天，1-31
    public int iHour;            // 0-23
    public int iMin;             // 0-59
    public int iSec;             // 0-59

    // The hook called here is empty, so construction adds nothing beyond the Structure base setup.
    public T_TimeInfo() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    public static class ByReference extends T_TimeInfo implements Structure.ByReference {}
    public static class ByValue extends T_TimeInfo implements Structure.ByValue {}


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(iYear);
        sb.append("-");
        sb.append(iMon);
        sb.append("-");
        sb.append(iDay);
        sb.append(" ");

        sb.append(iHour);
        sb.append(":");
        sb.append(iMin);
        sb.append(":");
        sb.append(iSec);
        return sb.toString();
    }
}
