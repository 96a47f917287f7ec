/*
 * JNA mapping of a data block that carries up to ten T_LprResult records behind a four-byte header
 * of type, count and two spare bytes.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

/**
 * 车牌发送结构
 */
@Structure.FieldOrder({"ucType", "ucConut", "aucReserved", "atLprResult"})
public class T_SendLprByMess extends Structure {
    /**数据类型1 实时数据  2 堆数据 */
    public byte ucType;
    /** 当前数据块包含多少个数据*/
    public byte ucConut;
    public byte[] aucReserved = new byte[2];
    // toArray(10) gives ten structures in one contiguous block, so all ten sit inline even when
    // ucConut is smaller.
    public T_LprResult[] atLprResult = (T_LprResult[]) (new T_LprResult()).toArray(10);

    protected void initFieldOrder() {
    }

    public T_SendLprByMess() {
        initFieldOrder();
    }

    public static class ByValue extends T_SendLprByMess
            implements com.sun.jna.Structure.ByValue {
    }

    public static class ByReference extends T_SendLprByMess
            implements com.sun.jna.Structure.ByReference {
    }
}
