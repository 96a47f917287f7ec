/*
 * Mirrors a native struct of eleven int settings, followed by a 60-byte text buffer. The ints are
 * enable flags, format codes and X/Y positions for a date stamp, a time stamp and a text line. The
 * DEVICE_NET_OSD_TYPEDATE constants list date-format codes from 1 to 6. toString prints every
 * field and decodes the text buffer as GBK through getString.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

import java.io.UnsupportedEncodingException;

/**
 * The order must match the native struct: the eleven ints take offsets 0 to 40, and overlaytext
 * starts at byte 44, for 104 bytes in all.
 */
@Structure.FieldOrder({"dstampenable", "dateFormat", "datePosX", "datePosY", "tstampenable", "timeFormat", "timePosX", "timePosY", "nTextEnable", "nTextPositionX", "nTextPositionY", "overlaytext"})
public class TNetOSDPara extends Structure {
    /* 时间类型：Y-M-D */
    public static final int DEVICE_NET_OSD_TYPEDATE_Y_M_D = 0x01;
    /* 时间类型：M-D-Y */
    public static final int DEVICE_NET_OSD_TYPEDATE_M_D_Y = 0x02;
    /* 时间类型：D-M-Y */
    public static final int DEVICE_NET_OSD_TYPEDATE_D_M_Y = 0x03;
    /* 时间类型：Y/M/D */
    public static final int DEVICE_NET_OSD_TYPEDATE_YMD = 0x04;
    /* 时间类型：M/D/Y */
    public static final int DEVICE_NET_OSD_TYPEDATE_MDY = 0x05;
    /* 时间类型：D/M/Y */
    public static final int DEVICE_NET_OSD_TYPEDATE_DMY = 0x06;

    public int dstampenable;
    public int dateFormat;
    public int datePosX;
    public int datePosY;
    public int tstampenable;
    public int timeFormat;
    public int timePosX;
    public int timePosY;
    public int nTextEnable;
    public int nTextPositionX;
    public int nTextPositionY;
    // JNA needs this array allocated here to know the struct size, so the text is capped at 60
    // bytes inline.
    public byte[] overlaytext = new byte[60];

    public TNetOSDPara() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TNetOSDPara [dstampenable=");
        builder.append(dstampenable);

        builder.append(", dateFormat=");
        builder.append(dateFormat);
        builder.append(", datePosX=");
        builder.append(datePosX);
        builder.append(", datePosY=");
        builder.append(datePosY);

        builder.append(", tstampenable=");
        builder.append(tstampenable);
        builder.append(", timeFormat=");
        builder.append(timeFormat);
        builder.append(", timePosX=");
        builder.append(timePosX);
        builder.append(", timePosY=");
        builder.append(timePosY);

        builder.append(", nTextEnable=");
        builder.append(nTextEnable);
        builder.append(", nTextPositionX=");
        builder.append(nTextPositionX);
        builder.append(", nTextPositionY=");
        builder.append(nTextPositionY);

        builder.append(", overlaytext=");
        // The null check covers a caller who replaced the array with null; otherwise the whole
        // buffer is scanned up to the first zero byte.
        builder.append(overlaytext == null ? null : getString(overlaytext, 0, overlaytext.length, "GBK"));
        builder.append("]");
        return builder.toString();
    }

    // Decodes the bytes from off up to the first zero byte or to off+max, whichever comes first.
    // The caller must keep off+max within the array length.
    static String getString(byte[] bytes, int off, int max, String charset) {
        int size = 0;
        final int end = off + max;
        final byte zero = 0;
        // Counts bytes until the first zero. For example, off 0, max 60 and the text "AB" followed
        // by zeros gives a size of 2.
        for (int index = off; index < end && bytes[index] != zero; index += 1) {
            size += 1;
        }
        // An all-zero buffer, or a max of zero, returns an empty string without calling a decoder.
        if (size == 0) {
            return "";
        }
        // A null or empty charset decodes with the platform default encoding.
        if (charset == null || charset.length() == 0) {
            return new String(bytes, off, size);
        } else {
            try {
                return new String(bytes, off, size, charset);
            } catch (UnsupportedEncodingException e) {
                return new String(bytes, off, size);
            }
        }
    }

}
