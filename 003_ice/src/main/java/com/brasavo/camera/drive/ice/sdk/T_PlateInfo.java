/*
 * Maps one plate result onto native memory through JNA. The FieldOrder list and each array length
 * set the layout, so both must match the native definition.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

// 单个车牌信息
@Structure.FieldOrder({"plateNum", "plateColor", "flasePlate", "confidence", "plateType", "stPlateRect", "resv"})
public class T_PlateInfo extends Structure {
    public byte plateNum[] = new byte[128];                          // 车牌号码
    public byte plateColor[] = new byte[32];                         // 车牌颜色
    public int flasePlate;                                         // 车牌是否为假 1表示为假车牌; 0表示为真车牌
    public float confidence;                                        // 车牌置信度 满分为1.0
    public int plateType;                                          // 车牌类型
    public ICE_RECT_S stPlateRect= new ICE_RECT_S();                                // 车牌所在矩形框
    // Reserved trailing bytes; all 256 still count toward the structure size.
    public byte[] resv = new byte[256];

    public T_PlateInfo() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    // Used where native code takes a pointer to this record; ByValue below passes it inline
    // instead.
    public static class ByReference extends T_PlateInfo implements Structure.ByReference {}
    public static class ByValue extends T_PlateInfo implements Structure.ByValue {}
}
