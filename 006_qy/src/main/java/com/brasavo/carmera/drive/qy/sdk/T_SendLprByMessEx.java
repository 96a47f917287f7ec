/*
 * Same block layout as T_SendLprByMess, but each of the ten inline records is a T_LprInfo rather
 * than a T_LprResult.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

/**
 * 车牌发送结构
 */
@Structure.FieldOrder({"ucType", "ucConut", "aucReserved", "atLprResult"})
public class T_SendLprByMessEx extends Structure {
    /**数据类型1 实时数据  2 堆数据 */
    public byte ucType;
    /** 当前数据块包含多少个数据*/
    public byte ucConut;
    public byte[] aucReserved = new byte[2];
    // toArray(10) allocates ten contiguous T_LprInfo structures, so the block always reserves room
    // for ten whatever ucConut says.
    public T_LprInfo[] atLprResult = (T_LprInfo[]) (new T_LprInfo()).toArray(10);

    protected void initFieldOrder() {
    }

    public T_SendLprByMessEx() {
        initFieldOrder();
    }

    public static class ByValue extends T_SendLprByMessEx
            implements com.sun.jna.Structure.ByValue {
    }

    public static class ByReference extends T_SendLprByMessEx
            implements com.sun.jna.Structure.ByReference {
    }
}
