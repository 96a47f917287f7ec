/*
 * JNA mapping of the camera's native plate-recognition reply, laid out in FieldOrder order;
 * ByValue and ByReference choose how native calls pass it.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

/**
 * 机器向上位机返回车牌识别结果
 */
@Structure.FieldOrder({"ucResult", "aucReserved", "tLprResult"})
public class T_RspLprResultEx extends Structure {
    /**车牌识别结果; 非零表示识别成功（1: 系统超时返回） */
    public byte ucResult;
    // Three spare bytes; with ucResult they make a four-byte header before tLprResult.
    public byte[] aucReserved = new byte[3];
    public T_LprInfo tLprResult;

    protected void initFieldOrder() {
    }

    public T_RspLprResultEx() {
        initFieldOrder();
    }

    public static class ByValue extends T_RspLprResultEx
            implements com.sun.jna.Structure.ByValue {
    }

    public static class ByReference extends T_RspLprResultEx
            implements com.sun.jna.Structure.ByReference {
    }
}
