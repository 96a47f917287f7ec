/*
 * Receives vehicle attributes from native code through JNA as fixed byte buffers in FieldOrder
 * sequence. No conversion to text happens here; callers decode each buffer.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

// 车辆属性信息
@Structure.FieldOrder({"vehicleType", "vehicleColor", "vehicleDir", "logName", "subLogName", "productYearName", "resv"})
public class T_VehicleInfo extends Structure {
    public byte[] vehicleType = new byte[32];                     // 车辆类型
    public byte[] vehicleColor = new byte[32];                    // 车身颜色
    public byte[] vehicleDir = new byte[32];                      // 车头方向
    public byte[] logName = new byte[128];                           // 车辆商标
    public byte[] subLogName = new byte[128];                        // 车系
    public byte[] productYearName = new byte[32];                   // 年款
    // Trailing reserved block; resizing or removing it would change the structure's native size.
    public byte[] resv = new byte[256];

    public T_VehicleInfo() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }


    // ByReference is for pointer arguments, and ByValue passes the record inline.
    public static class ByReference extends T_VehicleInfo implements Structure.ByReference {}
    public static class ByValue extends T_VehicleInfo implements Structure.ByValue {}
}
