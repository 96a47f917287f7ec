/*
 * Mirrors a native struct of six int serial-port settings: port number, baud rate, parity, data
 * bits, stop bits and flow control. The class constants are compact codes rather than raw
 * quantities. For example, DEVICE_NET_BAUDRATE_9600 is 0x05, not 9600, and the data-bit codes are
 * 0 for seven bits and 1 for eight. The ByReference and ByValue subclasses pick pointer passing or
 * copy passing.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Structure;

/**
 * Six ints in this order sit at offsets 0, 4, 8, 12, 16 and 20, making a 24-byte struct.
 */
@Structure.FieldOrder({"uPort", "uBaudRate", "uParity", "uDataBits", "uStopBit", "ctrlMode"})
public class TNetSerialPara extends Structure {
    /* 每秒300位 */
    public static final int DEVICE_NET_BAUDRATE_300 = 0x00;
    /* 每秒600位 */
    public static final int DEVICE_NET_BAUDRATE_600 = 0x01;
    /* 每秒1200位 */
    public static final int DEVICE_NET_BAUDRATE_1200 = 0x02;
    /* 每秒2400位 */
    public static final int DEVICE_NET_BAUDRATE_2400 = 0x03;
    /* 每秒4800位 */
    public static final int DEVICE_NET_BAUDRATE_4800 = 0x04;
    /* 每秒9600位 */
    public static final int DEVICE_NET_BAUDRATE_9600 = 0x05;
    /* 每秒19200位 */
    public static final int DEVICE_NET_BAUDRATE_19200 = 0x06;
    /* 每秒38400位 */
    public static final int DEVICE_NET_BAUDRATE_38400 = 0x07;
    /* 每秒57600位 */
    public static final int DEVICE_NET_BAUDRATE_57600 = 0x08;
    /* 每秒115200位 */
    public static final int DEVICE_NET_BAUDRATE_115200 = 0x09;
    /* 无校验 */
    public static final int DEVICE_NET_PARITY_NONE = 0x00;
    /* 奇校验 */
    public static final int DEVICE_NET_PARITY_ODD = 0x01;
    /* 偶校验 */
    public static final int DEVICE_NET_PARITY_EVEN = 0x02;

    /* 数据位7位 */
    public static final int DEVICE_NET_DATABIT_7 = 0x00;
    /* 数据位8位 */
    public static final int DEVICE_NET_DATABIT_8 = 0x01;
    /* 停止位1位 */
    public static final int DEVICE_NET_STOPBIT_1 = 0x00;
    /* 停止位2位 */
    public static final int DEVICE_NET_STOPBIT_2 = 0x01;


    /* 软件*/
    public static final int DEVICE_NET_SERIAL_CTRLMODE_SOFT = 0x00;
    /* 硬件 */
    public static final int DEVICE_NET_SERIAL_CTRLMODE_HARD = 0x01;

    /* 端口号 */
    public int uPort;
    /* 波特率 */
    public int uBaudRate;
    /* 奇偶校验 */
    public int uParity;
    /* 数据位 */
    public int uDataBits;
    /* 停止位 */
    public int uStopBit;
    /* 流控制 */
    public int ctrlMode;

    public TNetSerialPara() {
        initFieldOrder();
    }

    protected void initFieldOrder() {
    }

    // ByReference hands the native side a pointer to this memory, while ByValue copies all 24
    // bytes into the call.
    public static class ByReference extends TNetSerialPara implements Structure.ByReference {
    }

    ;

    public static class ByValue extends TNetSerialPara implements Structure.ByValue {
    }

    ;

    // Prints the codes as stored, so a uBaudRate of 9 appears as 9, not as 115200.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TNetSerialPara [uPort=");
        builder.append(uPort);
        builder.append(", uBaudRate=");
        builder.append(uBaudRate);
        builder.append(", uParity=");
        builder.append(uParity);
        builder.append(", uDataBits=");
        builder.append(uDataBits);
        builder.append(", uStopBit=");
        builder.append(uStopBit);
        builder.append(", ctrlMode=");
        builder.append(ctrlMode);
        builder.append("]");
        return builder.toString();
    }

}
