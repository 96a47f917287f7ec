/*
 * Mirrors one native list record, laid out in FieldOrder sequence with JNA inserting alignment
 * padding between the mixed-size fields. It holds a 64-bit idx, a 16-byte plate buffer, three int
 * time values, byte flags, colour and type codes, 21 TTimeSeg entries, a customer id and a 32-byte
 * remark. setPlateNumber encodes a Java string into plateID, and fillTimeSeg fills the
 * time-segment array. toString decodes both text buffers as GBK through getString.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@Structure.FieldOrder({"idx", "plateID", "timeOnCreate", "timeEnable", "timeOverdue", "enable", "isBlack", "vehicleColor", "plateType", "useTimeSeg", "timeSeg", "customerID", "vehicleRemark"})
public class TWhiteListInfo extends Structure {
    public long idx;
    public byte[] plateID = new byte[16];
    public int timeOnCreate;
    public int timeEnable;
    public int timeOverdue;
    public byte enable;
    public byte isBlack;
    public int vehicleColor;
    public int plateType;

    public byte useTimeSeg;
    // The 21 slots start as null; fillTimeSeg replaces them with TTimeSeg objects.
    public TTimeSeg[] timeSeg = new TTimeSeg[21];
    public int customerID;
    public byte[] vehicleRemark = new byte[32];

    public TWhiteListInfo() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TWhiteListInfo [idx=");
        builder.append(idx);

        builder.append(", plateID=");
        // plateID and vehicleRemark are decoded as GBK up to their first zero byte, so the
        // trailing padding is not printed.
        builder.append(getString(plateID, 0, plateID.length, "GBK"));

        builder.append(", timeOnCreate=");
        builder.append(timeOnCreate);
        builder.append(", timeEnable=");
        builder.append(timeEnable);
        builder.append(", timeOverdue=");
        builder.append(timeOverdue);
        builder.append(", enable=");
        builder.append(enable);
        builder.append(", isBlack=");
        builder.append(isBlack);

        builder.append(", vehicleColor=");
        builder.append(vehicleColor);
        builder.append(", plateType=");
        builder.append(plateType);
        builder.append(", useTimeSeg=");
        builder.append(useTimeSeg);
        builder.append(", timeSeg=");
        // Null timeSeg slots print as null unless fillTimeSeg has run.
        builder.append(Arrays.toString(timeSeg));
        builder.append(", customerID=");
        builder.append(customerID);

        builder.append(", vehicleRemark=");
        builder.append(getString(vehicleRemark, 0, vehicleRemark.length, "GBK"));
        builder.append("]");
        return builder.toString();
    }

    // Creates a TTimeSeg in each null slot and leaves existing ones as they are. It returns this
    // so calls can chain, and after it toString prints 21 objects instead of nulls.
    public TWhiteListInfo fillTimeSeg() {
        for (int i = 0, I = timeSeg.length; i < I; i += 1) {
            if (timeSeg[i] == null) {
                timeSeg[i] = new TTimeSeg();
            }
        }
        return this;
    }

    // Encodes plate with charset into plateID and zero-fills the rest, and a null or empty plate
    // clears all 16 bytes. For example, a 7-byte encoding fills bytes 0 to 6 and zeroes bytes 7 to
    // 15.
    public TWhiteListInfo setPlateNumber(String plate, String charset) {
        if (plate == null || plate.length() == 0) {
            Arrays.fill(plateID, (byte) 0);
            return this;
        }
        byte[] d;
        try {
            // A null or empty charset uses the platform default encoding.
            if (charset == null || charset.length() <= 0) {
                d = plate.getBytes();
            } else {
                d = plate.getBytes(charset);
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default rather than failing.
            d = plate.getBytes();
        }
        // Input strictly shorter than 16 bytes leaves at least one zero byte, so getString finds
        // the end of the plate.
        if (d.length < plateID.length) {
            System.arraycopy(d, 0, plateID, 0, d.length);
            final byte zero = 0;
            for (int j = d.length; j < plateID.length; j += 1) {
                // Writes only the bytes that are not already zero.
                if (plateID[j] != zero) {
                    plateID[j] = zero;
                }
            }
        } else {
            // An encoding of 16 bytes or more is cut to its first 16 bytes, leaving no zero byte
            // inside plateID.
            System.arraycopy(d, 0, plateID, 0, plateID.length);
        }
        return this;
    }

    // Same decoding as TNetOSDPara.getString: it stops at the first zero byte or at off+max, and
    // it falls back to the platform default encoding for a null, empty or unknown charset.
    static String getString(byte[] str, int off, int max, String charset) {
        int size = 0;
        final int end = off + max;
        final byte zero = 0;
        for (int index = off; index < end && str[index] != zero; index += 1) {
            size += 1;
        }
        if (size == 0) {
            return "";
        }
        if (charset == null || charset.length() == 0) {
            return new String(str, off, size);
        } else {
            try {
                return new String(str, off, size, charset);
            } catch (UnsupportedEncodingException e) {
                return new String(str, off, size);
            }
        }
    }
}
