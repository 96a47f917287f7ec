package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

/**
 * Encryption settings of a camera, read by LPRYYDSClient_GetEncryptoPara and written by
 * LPRYYDSClient_SetEncryptoPara. startTime and endTime are seconds since the epoch.
 */
@Structure.FieldOrder({"level", "checkcode", "key", "startTime", "endTime"})
public class TNetEncyptoPara extends Structure {
    public int level;
    public int checkcode;
    public byte[] key = new byte[16];
    public int startTime;
    public int endTime;
}
