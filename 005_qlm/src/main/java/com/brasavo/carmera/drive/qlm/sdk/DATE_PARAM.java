package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

/**
 * Three ints laid out in the order year, month, day; the date half of TNetDateTime, as TIME_PARAM
 * is its time half.
 */
@Structure.FieldOrder({"year", "month", "day"})
public class DATE_PARAM extends Structure {
    public int year;
    public int month;
    public int day;
}
