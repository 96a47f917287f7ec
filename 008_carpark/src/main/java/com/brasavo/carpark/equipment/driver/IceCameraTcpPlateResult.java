/*
 * Decodes one binary recognition block sent by a camera over TCP into a mutable bean of vehicle,
 * plate and picture fields. The static parse method is the only path that fills an instance from
 * bytes. It walks a single little-endian ByteBuffer cursor through a fixed head, an optional plate
 * block, an optional main picture and then a run of type-length-value entries. parseString and
 * parseDate advance that same cursor, so the order of reads in parse is itself the byte layout.
 * The remaining static helpers turn colour and vehicle-type codes into text through L.get, and
 * turn English names back into codes by matching text.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.language.L;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * 车牌识别上传结果
 * 
 */
public class IceCameraTcpPlateResult {

    /**
     * TCP方式上传：字符串结束标记值
     */
    private static final byte ENDSTRINGBYTE = 0;

    /**
     * 报警类型 0x88
     */
    private int alarmType;

    /**
     * 流抓取时间 0x8c
     */
    private java.util.Date stLiveCapTime;
    /**
     * 产生这个消息的序列编号 0x9c
     */
    private int u32SerialNum;
    /**
     * 车牌的像素宽度 0xa0
     */
    private int u32PlateWidth;
    /**
     * 额外的截图分辨率信息 0xa4
     */
    private int u32ExtSnapPixel;
    /**
     * 图片哈希ID
     */
    private int u32PictureHashID;
    /**
     * 是否加密
     */
    private int u32Encrypt;
    /**
     * 车牌加密信息
     */
    private byte u8PlateTea;
    /**
     * 是否假牌
     */
    private int falsePlate;
    /**
     * 触发的事件代码
     */
    private int s32TripWireEventCode;
    /**
     * 车辆强光/弱光程度
     */
    private int s32VehicleIntensity;
    /**
     * 车辆类型
     */
    private String cVehicleType;
    /**
     * 车辆颜色
     */
    private int enVehicleColor;
    /**
     * 车辆类型代码
     */
    private int s32VehicleType;
    /**
     * 抓拍时间
     */
    private java.util.Date stCapTime;
    /**
     * 是否有车牌特写图，1 为有
     */
    private int haveCloseUp;
    /**
     * 车位置
     */
    private short carRect16Left;
    /**
     * Top, right and bottom edges of the car box follow left in this order. parse reads them as
     * four consecutive signed 16-bit values, 8 bytes in total.
     */
    private short carRect16Top;
    private short carRect16Right;
    private short carRect16Bottom;
    /**
     * 车的方向
     */
    private int carDir;
    /**
     * 车的速度
     */
    private float carSpeed;
    /**
     * 车的颜色
     */
    private String carColor;
    /**
     * 车牌颜色
     */
    private String plateColor;
    /**
     * 1-有车牌，其他-无车牌
     */
    private int existPlate;
    /**
     * 车牌号
     */
    private String plateNum;
    /**
     * 车牌位置,坐标
     */
    private short plateRect16Left;
    /**
     * The remaining plate box edges are set only when existPlate is 1 and the plate block fits.
     * Otherwise they keep their default of 0.
     */
    private short plateRect16Top;
    private short plateRect16Right;
    private short plateRect16Bottom;
    /**
     * 车牌字符置信度
     */
    private float plateConfidence;
    /**
     * 车牌字符亮度
     */
    private int plateIntensity;
    /**
     * 车牌颜色
     */
    private int ePlateColor;
    /**
     * 车牌类型索引
     */
    private int ePlateType;
    /**
     * 车辆颜色
     */
    private int eVehicleColor;
    /**
     * 车牌水平张角
     */
    private float flPlateAngleH;
    /**
     * 车牌垂直张角
     */
    private float flPlateAngleV;
    /**
     * 车牌颜色概率
     */
    private int plateColorRate;
    /**
     * 帧ID
     */
    private int u32FrameId;
    /**
     * 图片宽
     */
    private int picWidth;
    /**
     * 图片高
     */
    private int picHeight;
    /**
     * 图片数据长度
     */
    private int picDataLen;
    /**
     * 图片数据内容
     */
    private byte[] picData;
    /**
     * 牌照局部图片数据长度
     */
    private int closeupPicDataLen;
    /**
     * 牌照局部图片数据内容
     */
    private byte[] closeupPictureData;
    /**
     * logo车标
     */
    private String szLogName;
    /**
     * logo子车标
     */
    private String szSubLogName;
    /**
     * 厂家信息：年款
     */
    private String szProductYearName;

    // 车辆颜色：0: Unkown，1: Red，2: Green，3: Blue，4: Yellow，5: White，6: Gray，7: Black，8: Purple，9: Brown，10: Pink
    /**
     * 车辆颜色 Unkown
     */
    public static final int ICE_VEHICLE_COLOR_UNKOWN = 0;
    /**
     * 车辆颜色 Red
     */
    public static final int ICE_VEHICLE_COLOR_RED = 1;
    /**
     * 车辆颜色 Green
     */
    public static final int ICE_VEHICLE_COLOR_GREEN = 2;
    /**
     * 车辆颜色 Blue
     */
    public static final int ICE_VEHICLE_COLOR_BLUE = 3;
    /**
     * 车辆颜色 Yellow
     */
    public static final int ICE_VEHICLE_COLOR_YELLOW = 4;
    /**
     * 车辆颜色 White
     */
    public static final int ICE_VEHICLE_COLOR_WHITE = 5;
    /**
     * 车辆颜色 Gray
     */
    public static final int ICE_VEHICLE_COLOR_GRAY = 6;
    /**
     * 车辆颜色 Black
     */
    public static final int ICE_VEHICLE_COLOR_BLACK = 7;
    /**
     * 车辆颜色 Purple
     */
    public static final int ICE_VEHICLE_COLOR_PURPLE = 8;
    /**
     * 车辆颜色 Brown
     */
    public static final int ICE_VEHICLE_COLOR_BROWN = 9;
    /**
     * 车辆颜色 Pink
     */
    public static final int ICE_VEHICLE_COLOR_PINK = 10;

    // 车牌颜色： 0 未知 1 蓝牌 2 黄牌 3 白色 4 黑色
    /**
     * 车牌颜色 未知
     */
    public static final int ICE_PLATE_COLOR_UNKNOWN = 0;
    /**
     * 车牌颜色 蓝牌
     */
    public static final int ICE_PLATE_COLOR_BLUE = 1;
    /**
     * 车牌颜色 黄牌
     */
    public static final int ICE_PLATE_COLOR_YELLOW = 2;
    /**
     * 车牌颜色 3 白色
     */
    public static final int ICE_PLATE_COLOR_WHITE = 3;
    /**
     * 车牌颜色 4 黑色
     */
    public static final int ICE_PLATE_COLOR_BLACK = 4;
    /**
     * 车牌颜色 5 绿色
     */
    public static final int ICE_PLATE_COLOR_GREEN = 5;
    /**
     * 车牌颜色 6 绿黑
     */
    public static final int ICE_PLATE_COLOR_GREENBLACK = 6;
    /**
     * 车牌颜色 7 绿黄
     */
    public static final int ICE_PLATE_COLOR_GREENYELLOW = 7;

    // 车辆类型
    /**
     * 车辆类型 unkonwn
     */
    public static final int ICE_VDC_VEHICLE_TYPE_UNKOWN = 0;
    /**
     * 车辆类型 NORMAL_CAR
     */
    public static final int ICE_VDC_VEHICLE_TYPE_NORMAL_CAR = 1;
    /**
     * 车辆类型 MINIBUS
     */
    public static final int ICE_VDC_VEHICLE_TYPE_MINIBUS = 2;
    /**
     * 车辆类型 BUS
     */
    public static final int ICE_VDC_VEHICLE_TYPE_BUS = 3;
    /**
     * 车辆类型 MEDIUMBUS
     */
    public static final int ICE_VDC_VEHICLE_TYPE_MEDIUMBUS = 4;
    /**
     * 车辆类型 PICK_UP_TRUCK
     */
    public static final int ICE_VDC_VEHICLE_TYPE_PICK_UP_TRUCK = 5;
    /**
     * 车辆类型 NONMOTORIZED
     */
    public static final int ICE_VDC_VEHICLE_TYPE_NONMOTORIZED = 6;
    /**
     * 车辆类型 SUV
     */
    public static final int ICE_VDC_VEHICLE_TYPE_SUV = 7;
    /**
     * 车辆类型 MPV
     */
    public static final int ICE_VDC_VEHICLE_TYPE_MPV = 8;
    /**
     * 车辆类型 MINITRUCK
     */
    public static final int ICE_VDC_VEHICLE_TYPE_MINITRUCK = 9;
    /**
     * 车辆类型 PICKUPTRUCK
     */
    public static final int ICE_VDC_VEHICLE_TYPE_PICKUPTRUCK = 10;
    /**
     * 车辆类型 MEDIUMTRUCK
     */
    public static final int ICE_VDC_VEHICLE_TYPE_MEDIUMTRUCK = 11;
    /**
     * 车辆类型 HEAVYTRUCK
     */
    public static final int ICE_VDC_VEHICLE_TYPE_HEAVYTRUCK = 12;

    // 车牌类型
    /**
     * 车牌类型:不确定0
     */
    public static final int ICE_PLATE_UNCERTAIN = 0x00000000;
    /**
     * 车牌类型:蓝色车牌1
     */
    public static final int ICE_PLATE_BLUE = 0x00000001;
    /**
     * 车牌类型:黄牌2
     */
    public static final int ICE_PLATE_YELLOW = 0x00000002;
    /**
     * 车牌类型:警牌0x4
     */
    public static final int ICE_PLATE_POLICE = 0x00000004;
    /**
     * 车牌类型:武警0x8
     */
    public static final int ICE_PLATE_WUJING = 0x00000008;
    /**
     * 车牌类型:双层黄牌0x10
     */
    public static final int ICE_PLATE_DBYELLOW = 0x00000010;
    /**
     * 车牌类型:摩托0x20
     */
    public static final int ICE_PLATE_MOTOR = 0x00000020;
    /**
     * 车牌类型:教练车0x40
     */
    public static final int ICE_PLATE_INSTRUCTIONCAR = 0x00000040;
    /**
     * 车牌类型:军牌0x80
     */
    public static final int ICE_PLATE_MILITARY = 0x00000080;
    /**
     * 车牌类型:个性化0x100
     */
    public static final int ICE_PLATE_PERSONAL = 0x00000100;
    /**
     * 车牌类型:港澳牌0x200
     */
    public static final int ICE_PLATE_GANGAO = 0x00000200;
    /**
     * 车牌类型:大使馆0x400
     */
    public static final int ICE_PLATE_EMBASSY = 0x00000400;
    /**
     * 车牌类型:NONGLARE 0x800
     */
    public static final int ICE_PLATE_NONGLARE = 0x00000800;
    /**
     * 车牌类型:民航牌0x1000
     */
    public static final int ICE_PLATE_AVIATION = 0x00001000;
    /**
     * 车牌类型:新能源0x2000
     */
    public static final int ICE_PLATE_NEWENERGY = 0x00002000;
    /**
     * 车牌类型:大型新能源0x4000
     */
    public static final int ICE_PLATE_NEWENERGYBIG = 0x00004000;
    /**
     * 车牌类型:白_双_双
     */
    public static final int ICE_PLATE_WHITE_TWOTWO = 0x10000001;
    /**
     * 车牌类型:白_双_三
     */
    public static final int ICE_PLATE_WHITE_TWOTHR = 0x10000002;
    /**
     * 车牌类型:白_三_双
     */
    public static final int ICE_PLATE_WHITE_THRTWO = 0x10000004;
    /**
     * 车牌类型:白_三_三
     */
    public static final int ICE_PLATE_WHITE_THRTHR = 0x10000008;
    /**
     * 车牌类型:白_三_四
     */
    public static final int ICE_PLATE_WHITE_THRFOR = 0x10000010;
    /**
     * 车牌类型:黑_三_双
     */
    public static final int ICE_PLATE_BLACK_THRTWO = 0x10000020;
    /**
     * 车牌类型:黑_双_三
     */
    public static final int ICE_PLATE_BLACK_TWOTHR = 0x10000040;
    /**
     * 车牌类型:黑_三_三
     */
    public static final int ICE_PLATE_BLACK_THRTHR = 0x10000080;
    /**
     * 车牌类型:黑_双_四
     */
    public static final int ICE_PLATE_BLACK_TWOFOR = 0x10000100;
    /**
     * 车牌类型:黑_四_双
     */
    public static final int ICE_PLATE_BLACK_FORTWO = 0x10000200;
    /**
     * 车牌类型:黑_三_四
     */
    public static final int ICE_PLATE_BLACK_THRFOR = 0x10000400;

    /**
     * 解析数据
     * 
     * @param data 数据缓冲区
     * @param offet ALARM_INFO 的开始下标
     * @param count ALARM_INFO 的总长度
     * @param charset 字符串编码
     * @return 解析结果，数据不足时返回 null
     */
    public static IceCameraTcpPlateResult parse(byte[] data, int offet, int count, final String charset) {
        // The fixed head ends at byte 368 (0x170) of the block: 0x88 skipped bytes, then the reads
        // up to and including existPlate. Once this check passes, no read in the head can run past
        // the limit. A null buffer, a short block or a block that reaches past the end of data all
        // yield null instead of a partial result.
        if (data == null || count < 368 || offet + count > data.length) {
            return null;
        }

        // Every field the parse does not reach keeps its Java default: 0, null or 0.0f. Callers
        // can therefore tell how far decoding got only from those defaults and from the length
        // fields.
        IceCameraTcpPlateResult r = new IceCameraTcpPlateResult();
        // wrap keeps the whole array as backing storage and sets the position to offet and the
        // limit to offet + count. For that reason each skip below adds to buf.position() instead
        // of setting an absolute index, and remaining() counts only bytes inside this block.
        ByteBuffer buf = ByteBuffer.wrap(data, offet, count);
        // All multi-byte integers and floats in the block are little-endian. Without this call,
        // ByteBuffer's default big-endian order would scramble every numeric field.
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Jumps over the first 0x88 bytes of the block without decoding them. alarmType is read at
        // offset 0x88, and the cursor then stands at 0x8c.
        buf.position(buf.position() + 0x88);
        r.alarmType = buf.getInt();

        // parseDate consumes 16 bytes (eight 16-bit values), which moves the cursor from 0x8c to
        // 0x9c, where the serial number starts.
        r.stLiveCapTime = parseDate(buf);

        r.u32SerialNum = buf.getInt();
        r.u32PlateWidth = buf.getInt();
        // After these three ints the cursor is at 0xa8. The skip that follows moves it to 0xb0 for
        // the picture hash id.
        r.u32ExtSnapPixel = buf.getInt();

        buf.position(buf.position() + 8);

        r.u32PictureHashID = buf.getInt();
        r.u32Encrypt = buf.getInt();
        // A single signed byte. After it the cursor is at 0xb9, and the 50-byte skip lands on
        // 0xeb.
        r.u8PlateTea = buf.get();

        buf.position(buf.position() + 50);
        // Masked to read as an unsigned byte, so a stored value of 0xff becomes 255 and not -1.
        r.falsePlate = (buf.get() & 0xff);
        r.s32TripWireEventCode = buf.getInt();
        r.s32VehicleIntensity = buf.getInt();

        // 车辆类型识别
        r.cVehicleType = parseString(buf, 12, charset);
        // The 12-byte vehicle type string just above always consumes its full width, whatever
        // terminator it contains. That keeps this int aligned at offset 0x100.
        r.enVehicleColor = buf.getInt();
        r.s32VehicleType = buf.getInt();
        // The capture time takes another 16 bytes, from 0x108 to 0x118. The close-up flag at 0x118
        // is checked again later, when type-0 TLV entries decide whether the close-up image is
        // kept.
        r.stCapTime = parseDate(buf);
        r.haveCloseUp = buf.getInt();
        r.carRect16Left = buf.getShort();
        r.carRect16Top = buf.getShort();
        r.carRect16Right = buf.getShort();
        r.carRect16Bottom = buf.getShort();
        r.carDir = buf.getInt();
        r.carSpeed = buf.getFloat();
        // Each colour string occupies a fixed 32-byte slot. Together the two slots run from 0x12c
        // to 0x16c.
        r.carColor = parseString(buf, 32, charset);
        r.plateColor = parseString(buf, 32, charset);

        // existPlate is the last field of the 368-byte head. From here on, each section is guarded
        // by its own remaining() check rather than by the check at the top.
        r.existPlate = buf.getInt();
        // The plate block is 160 bytes whether or not a plate exists. If fewer bytes are left, the
        // plate number falls back to the no-plate text even when existPlate is 1, and the plate
        // fields and pictures are left unset.
        if (buf.remaining() < 160) {
            r.plateNum = getNoPlateText(charset);
            return r;
        }
        // Only the exact value 1 means a plate is present; any other value takes the skip branch.
        // The reads in this branch add up to the same 160 bytes the else branch skips: 16 + 8 + 84
        // + 7×4 + 1 + 19 + 4. So both paths leave the cursor at the picture header.
        if (r.existPlate == 1) {
            // A 16-byte slot whose first byte is zero gives an empty string, not the no-plate
            // text.
            r.plateNum = parseString(buf, 16, charset);
            r.plateRect16Left = buf.getShort();
            r.plateRect16Top = buf.getShort();
            r.plateRect16Right = buf.getShort();
            r.plateRect16Bottom = buf.getShort();
            // 以下字段不处理
            buf.position(buf.position() + 56 + 28);
            r.plateConfidence = buf.getFloat();
            r.plateIntensity = buf.getInt();
            r.ePlateColor = buf.getInt();
            r.ePlateType = buf.getInt();
            r.eVehicleColor = buf.getInt();
            r.flPlateAngleH = buf.getFloat();
            r.flPlateAngleV = buf.getFloat();
            // Read as an unsigned byte (0–255), like falsePlate. The 19-byte skip that follows
            // then brings the cursor to the frame id, the last 4 bytes of the 160-byte block.
            r.plateColorRate = (buf.get() & 0xff);
            buf.position(buf.position() + 19);
            r.u32FrameId = buf.getInt();
        } else {
            r.plateNum = getNoPlateText(charset);
            // Keeps the cursor aligned on the picture header, as in the plate branch. All
            // plate-specific fields stay at their defaults.
            buf.position(buf.position() + 160);
        }

        // The picture header needs 8 bytes: width, height and a data length. With fewer bytes
        // left, the result carries no picture information.
        if (buf.remaining() < 8) {
            return r;
        }
        // Width and height are masked to unsigned 16-bit, so the range is 0–65535. For example,
        // raw 0xFFFF gives 65535 and not -1.
        r.picWidth = (buf.getShort() & 0xffff);
        r.picHeight = (buf.getShort() & 0xffff);
        r.picDataLen = buf.getInt();
        // The length is a signed 32-bit read. Raw bytes FF FF FF FF decode as -1, which is stored
        // as 0, and parsing ends there.
        if (r.picDataLen < 0) {
            r.picDataLen = 0;
            return r;
        }

        // 可能没有pcData而只有后续的TLV数据
        if (r.picDataLen > 0) {
            // When the declared length exceeds what is left, no image is kept. picDataLen is reset
            // to 0 so that it always matches a null picData.
            if (buf.remaining() < r.picDataLen) {
                r.picDataLen = 0;
                return r;
            }
            r.picData = new byte[r.picDataLen];
            buf.get(r.picData);
        } else {
            // With a zero length, the parser needs more than the 4 padding bytes for any TLV entry
            // to follow. Exactly 4 bytes or fewer end parsing here.
            if (buf.remaining() <= 4) {
                return r;
            }
            buf.getInt();
            // 此处解释下： 这表示，uDataLen=0时，pcData不存在，但后面的Type,Len并不是紧挨着的，而是空出了4个字节，所以buf.getInt()把4个字节跳过
        }

        // Each pass either consumes at least the 4-byte header or returns, so the loop always
        // ends. If several entries share a handled type, the later one overwrites the earlier
        // fields.
        while (buf.hasRemaining()) {
            // TLV数据：type 0 为车牌特写图，type 1 为厂家车标信息，其余跳过
            if (buf.remaining() <= 4) {
                return r;
            }
            // Each header is read as length first, then type. Both are unsigned 16-bit values, so
            // one entry can carry at most 65535 bytes.
            int tlv_len = buf.getShort() & 0xffff;
            int tlv_type = buf.getShort() & 0xffff;

            // The masked length can only be 0 here, never negative. Its header has already been
            // consumed, so the loop moves straight on to the next entry.
            if (tlv_len <= 0) {
                continue;
            }
            // A truncated final entry is dropped whole. Whatever was decoded before it is kept.
            if (buf.remaining() < tlv_len) {
                return r;
            }

            // The close-up is kept only when the head reported both a close-up (haveCloseUp == 1)
            // and a plate (existPlate == 1). A type-0 entry that fails either test falls through
            // to the final skip branch, so the cursor still stays aligned.
            if (tlv_type == 0 && r.haveCloseUp == 1 && r.existPlate == 1) {
                r.closeupPicDataLen = tlv_len;
                r.closeupPictureData = new byte[tlv_len];
                buf.get(r.closeupPictureData);
            } else if (tlv_type == 1) {
                // Up to three fixed 20-byte UTF-8 names are taken in order, and these ignore the
                // charset argument. For example, tlv_len 50 fills the logo and sub-logo names,
                // skips the last 10 bytes and leaves the year name null.
                if (tlv_len >= 20) {
                    r.szLogName = parseString(buf, 20, "UTF-8");
                    tlv_len -= 20;
                }
                if (tlv_len >= 20) {
                    r.szSubLogName = parseString(buf, 20, "UTF-8");
                    tlv_len -= 20;
                }
                if (tlv_len >= 20) {
                    r.szProductYearName = parseString(buf, 20, "UTF-8");
                    tlv_len -= 20;
                }
                if (tlv_len > 0) {
                    buf.position(buf.position() + tlv_len);
                }
            } else {
                // Types other than 0 and 1 are skipped by their declared length, so adding a new
                // type only needs a new branch before this one.
                buf.position(buf.position() + tlv_len);
            }
        }

        return r;
    }

    // 解析字符串
    private static String parseString(ByteBuffer buf, int count, final String charset) {
        // With too few bytes left, nothing is consumed and null is returned. Callers that depend
        // on alignment must therefore guarantee the space first, as parse does with its length
        // checks.
        if (buf.remaining() < count) {
            return null;
        }

        // ba is sized to the full slot. Only the first index bytes, those before the first zero
        // byte, are decoded.
        byte[] ba = new byte[count];
        int index = 0;
        byte b;
        boolean isEnd = false;
        // The loop always reads all count bytes, even after the terminator, so the cursor lands
        // exactly at the end of the fixed-width slot. For example, a 12-byte slot holding "SUV"
        // and then zeros yields "SUV" and advances 12 bytes.
        for (int i = 0; i < count; i++) {
            b = buf.get();
            if (isEnd) {
                continue;
            }
            if (b == ENDSTRINGBYTE) {
                isEnd = true;
            } else {
                ba[index++] = b;
            }
        }
        // A slot that starts with a zero byte gives the empty string, never null.
        if (index == 0) {
            return "";
        }
        try {
            return new String(ba, 0, index, charset);
        } catch (UnsupportedEncodingException e) {
            ServiceLog.getLog().warn("Unsupported encoding format: " + charset + ", " + e.getMessage());
            return new String(ba, 0, index);
        }
    }

    // 解析时间：年、月、星期、日、时、分、秒、毫秒，各为无符号 short
    private static java.util.Date parseDate(ByteBuffer buf) {
        // Consumes exactly 16 bytes as eight unsigned 16-bit values, whatever their contents.
        int year = buf.getShort() & 0xffff;
        int month = buf.getShort() & 0xffff;
        // Month 0 is treated as January, so subtracting 1 below never gives -1.
        if (month <= 0) {
            month = 1;
        }
        // The third value, the day of week according to the comment above the method, is read only
        // to advance the cursor.
        buf.getShort();
        int day = buf.getShort() & 0xffff;
        int hour = buf.getShort() & 0xffff;
        int min = buf.getShort() & 0xffff;
        int sec = buf.getShort() & 0xffff;
        int mills = buf.getShort() & 0xffff;
        // The Calendar uses the default time zone, and it is lenient by default, so out-of-range
        // values roll over instead of failing. For example, day 0 becomes the last day of the
        // previous month.
        Calendar cl = Calendar.getInstance();
        // The six-argument set below leaves MILLISECOND untouched, so setting it first still takes
        // effect.
        cl.set(Calendar.MILLISECOND, mills);
        cl.set(year, month - 1, day, hour, min, sec);
        return cl.getTime();
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    /**
     * Returns the stored Date object itself, and Date is mutable. A caller that changes it also
     * changes this result.
     */
    public java.util.Date getStLiveCapTime() {
        return stLiveCapTime;
    }

    public void setStLiveCapTime(java.util.Date stLiveCapTime) {
        this.stLiveCapTime = stLiveCapTime;
    }

    public int getU32SerialNum() {
        return u32SerialNum;
    }

    public void setU32SerialNum(int u32SerialNum) {
        this.u32SerialNum = u32SerialNum;
    }

    public int getU32PlateWidth() {
        return u32PlateWidth;
    }

    public void setU32PlateWidth(int u32PlateWidth) {
        this.u32PlateWidth = u32PlateWidth;
    }

    public int getU32ExtSnapPixel() {
        return u32ExtSnapPixel;
    }

    public void setU32ExtSnapPixel(int u32ExtSnapPixel) {
        this.u32ExtSnapPixel = u32ExtSnapPixel;
    }

    public int getU32PictureHashID() {
        return u32PictureHashID;
    }

    public void setU32PictureHashID(int u32PictureHashID) {
        this.u32PictureHashID = u32PictureHashID;
    }

    public int getU32Encrypt() {
        return u32Encrypt;
    }

    public void setU32Encrypt(int u32Encrypt) {
        this.u32Encrypt = u32Encrypt;
    }

    public byte getU8PlateTea() {
        return u8PlateTea;
    }

    public void setU8PlateTea(byte u8PlateTea) {
        this.u8PlateTea = u8PlateTea;
    }

    public int getFalsePlate() {
        return falsePlate;
    }

    public void setFalsePlate(int falsePlate) {
        this.falsePlate = falsePlate;
    }

    public int getS32TripWireEventCode() {
        return s32TripWireEventCode;
    }

    public void setS32TripWireEventCode(int s32TripWireEventCode) {
        this.s32TripWireEventCode = s32TripWireEventCode;
    }

    public int getS32VehicleIntensity() {
        return s32VehicleIntensity;
    }

    public void setS32VehicleIntensity(int s32VehicleIntensity) {
        this.s32VehicleIntensity = s32VehicleIntensity;
    }

    public String getcVehicleType() {
        return cVehicleType;
    }

    public void setcVehicleType(String cVehicleType) {
        this.cVehicleType = cVehicleType;
    }

    public int getEnVehicleColor() {
        return enVehicleColor;
    }

    public void setEnVehicleColor(int enVehicleColor) {
        this.enVehicleColor = enVehicleColor;
    }

    public int getS32VehicleType() {
        return s32VehicleType;
    }

    public void setS32VehicleType(int s32VehicleType) {
        this.s32VehicleType = s32VehicleType;
    }

    /**
     * Like the live capture time, this returns the stored mutable Date itself.
     */
    public java.util.Date getStCapTime() {
        return stCapTime;
    }

    public void setStCapTime(java.util.Date stCapTime) {
        this.stCapTime = stCapTime;
    }

    public int getHaveCloseUp() {
        return haveCloseUp;
    }

    public void setHaveCloseUp(int haveCloseUp) {
        this.haveCloseUp = haveCloseUp;
    }

    public short getCarRect16Left() {
        return carRect16Left;
    }

    public void setCarRect16Left(short carRect16Left) {
        this.carRect16Left = carRect16Left;
    }

    public short getCarRect16Top() {
        return carRect16Top;
    }

    public void setCarRect16Top(short carRect16Top) {
        this.carRect16Top = carRect16Top;
    }

    public short getCarRect16Right() {
        return carRect16Right;
    }

    public void setCarRect16Right(short carRect16Right) {
        this.carRect16Right = carRect16Right;
    }

    public short getCarRect16Bottom() {
        return carRect16Bottom;
    }

    public void setCarRect16Bottom(short carRect16Bottom) {
        this.carRect16Bottom = carRect16Bottom;
    }

    public int getCarDir() {
        return carDir;
    }

    public void setCarDir(int carDir) {
        this.carDir = carDir;
    }

    public float getCarSpeed() {
        return carSpeed;
    }

    public void setCarSpeed(float carSpeed) {
        this.carSpeed = carSpeed;
    }

    public String getCarColor() {
        return carColor;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public String getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
    }

    public int getExistPlate() {
        return existPlate;
    }

    public void setExistPlate(int existPlate) {
        this.existPlate = existPlate;
    }

    public String getPlateNum() {
        return plateNum;
    }

    public void setPlateNum(String plateNum) {
        this.plateNum = plateNum;
    }

    public short getPlateRect16Left() {
        return plateRect16Left;
    }

    public void setPlateRect16Left(short plateRect16Left) {
        this.plateRect16Left = plateRect16Left;
    }

    public short getPlateRect16Top() {
        return plateRect16Top;
    }

    public void setPlateRect16Top(short plateRect16Top) {
        this.plateRect16Top = plateRect16Top;
    }

    public short getPlateRect16Right() {
        return plateRect16Right;
    }

    public void setPlateRect16Right(short plateRect16Right) {
        this.plateRect16Right = plateRect16Right;
    }

    public short getPlateRect16Bottom() {
        return plateRect16Bottom;
    }

    public void setPlateRect16Bottom(short plateRect16Bottom) {
        this.plateRect16Bottom = plateRect16Bottom;
    }

    public float getPlateConfidence() {
        return plateConfidence;
    }

    public void setPlateConfidence(float plateConfidence) {
        this.plateConfidence = plateConfidence;
    }

    public int getPlateIntensity() {
        return plateIntensity;
    }

    public void setPlateIntensity(int plateIntensity) {
        this.plateIntensity = plateIntensity;
    }

    public int getePlateColor() {
        return ePlateColor;
    }

    public void setePlateColor(int ePlateColor) {
        this.ePlateColor = ePlateColor;
    }

    public int getePlateType() {
        return ePlateType;
    }

    public void setePlateType(int ePlateType) {
        this.ePlateType = ePlateType;
    }

    public int geteVehicleColor() {
        return eVehicleColor;
    }

    public void seteVehicleColor(int eVehicleColor) {
        this.eVehicleColor = eVehicleColor;
    }

    public float getFlPlateAngleH() {
        return flPlateAngleH;
    }

    public void setFlPlateAngleH(float flPlateAngleH) {
        this.flPlateAngleH = flPlateAngleH;
    }

    public float getFlPlateAngleV() {
        return flPlateAngleV;
    }

    public void setFlPlateAngleV(float flPlateAngleV) {
        this.flPlateAngleV = flPlateAngleV;
    }

    public int getPlateColorRate() {
        return plateColorRate;
    }

    public void setPlateColorRate(int plateColorRate) {
        this.plateColorRate = plateColorRate;
    }

    public int getU32FrameId() {
        return u32FrameId;
    }

    public void setU32FrameId(int u32FrameId) {
        this.u32FrameId = u32FrameId;
    }

    public int getPicWidth() {
        return picWidth;
    }

    public void setPicWidth(int picWidth) {
        this.picWidth = picWidth;
    }

    public int getPicHeight() {
        return picHeight;
    }

    public void setPicHeight(int picHeight) {
        this.picHeight = picHeight;
    }

    public int getPicDataLen() {
        return picDataLen;
    }

    public void setPicDataLen(int picDataLen) {
        this.picDataLen = picDataLen;
    }

    /**
     * Returns the stored array itself, not a copy. It is null unless parse found a non-empty
     * picture that fit in the block.
     */
    public byte[] getPicData() {
        return picData;
    }

    /**
     * Stores the given reference. The caller keeps picDataLen in step, because this setter does
     * not update it.
     */
    public void setPicData(byte[] picData) {
        this.picData = picData;
    }

    public int getCloseupPicDataLen() {
        return closeupPicDataLen;
    }

    public void setCloseupPicDataLen(int closeupPicDataLen) {
        this.closeupPicDataLen = closeupPicDataLen;
    }

    /**
     * This is null unless a type-0 TLV entry was accepted, and its length then equals
     * closeupPicDataLen.
     */
    public byte[] getCloseupPictureData() {
        return closeupPictureData;
    }

    public void setCloseupPictureData(byte[] closeupDdata) {
        this.closeupPictureData = closeupDdata;
    }

    public String getSzLogName() {
        return szLogName;
    }

    public void setSzLogName(String szLogName) {
        this.szLogName = szLogName;
    }

    public String getSzSubLogName() {
        return szSubLogName;
    }

    public void setSzSubLogName(String szSubLogName) {
        this.szSubLogName = szSubLogName;
    }

    public String getSzProductYearName() {
        return szProductYearName;
    }

    public void setSzProductYearName(String szProductYearName) {
        this.szProductYearName = szProductYearName;
    }

    @Override
    public String toString() {
        // The two image byte arrays are left out, and only their lengths are printed. Log lines
        // therefore stay short however large the pictures are.
        StringBuilder builder = new StringBuilder(1024);
        builder.append("IceCameraTcpPlateResult [alarmType=");
        builder.append(alarmType);
        builder.append(", stLiveCapTime=");
        builder.append(stLiveCapTime);
        builder.append(", u32SerialNum=");
        builder.append(u32SerialNum);
        builder.append(", u32PlateWidth=");
        builder.append(u32PlateWidth);
        builder.append(", u32ExtSnapPixel=");
        builder.append(u32ExtSnapPixel);
        builder.append(", u32PictureHashID=");
        builder.append(u32PictureHashID);
        builder.append(", u32Encrypt=");
        builder.append(u32Encrypt);
        builder.append(", u8PlateTea=");
        builder.append(u8PlateTea);
        builder.append(", falsePlate=");
        builder.append(falsePlate);
        builder.append(", s32TripWireEventCode=");
        builder.append(s32TripWireEventCode);
        builder.append(", s32VehicleIntensity=");
        builder.append(s32VehicleIntensity);
        builder.append(", cVehicleType=");
        builder.append(cVehicleType);
        builder.append(", enVehicleColor=");
        builder.append(enVehicleColor);
        builder.append(", s32VehicleType=");
        builder.append(s32VehicleType);
        builder.append(", stCapTime=");
        builder.append(stCapTime);
        builder.append(", haveCloseUp=");
        builder.append(haveCloseUp);
        builder.append(", carRect16Left=");
        builder.append(carRect16Left);
        builder.append(", carRect16Top=");
        builder.append(carRect16Top);
        builder.append(", carRect16Right=");
        builder.append(carRect16Right);
        builder.append(", carRect16Bottom=");
        builder.append(carRect16Bottom);
        builder.append(", carDir=");
        builder.append(carDir);
        builder.append(", carSpeed=");
        builder.append(carSpeed);
        builder.append(", carColor=");
        builder.append(carColor);
        builder.append(", plateColor=");
        builder.append(plateColor);
        builder.append(", existPlate=");
        builder.append(existPlate);
        builder.append(", plateNum=");
        builder.append(plateNum);
        builder.append(", plateRect16Left=");
        builder.append(plateRect16Left);
        builder.append(", plateRect16Top=");
        builder.append(plateRect16Top);
        builder.append(", plateRect16Right=");
        builder.append(plateRect16Right);
        builder.append(", plateRect16Bottom=");
        builder.append(plateRect16Bottom);
        builder.append(", plateConfidence=");
        builder.append(plateConfidence);
        builder.append(", plateIntensity=");
        builder.append(plateIntensity);
        builder.append(", ePlateColor=");
        builder.append(ePlateColor);
        builder.append(", ePlateType=");
        builder.append(ePlateType);
        builder.append(", eVehicleColor=");
        builder.append(eVehicleColor);
        builder.append(", flPlateAngleH=");
        builder.append(flPlateAngleH);
        builder.append(", flPlateAngleV=");
        builder.append(flPlateAngleV);
        builder.append(", plateColorRate=");
        builder.append(plateColorRate);
        builder.append(", u32FrameId=");
        builder.append(u32FrameId);
        builder.append(", picWidth=");
        builder.append(picWidth);
        builder.append(", picHeight=");
        builder.append(picHeight);
        builder.append(", picDataLen=");
        builder.append(picDataLen);
        builder.append(", closeupPicDataLen=");
        builder.append(closeupPicDataLen);
        builder.append(", szLogName=");
        builder.append(szLogName);
        builder.append(", szSubLogName=");
        builder.append(szSubLogName);
        builder.append(", szProductYearName=");
        builder.append(szProductYearName);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns the same English text for every charset value.
     */
    private static String getNoPlateText(final String charset) {
        return "Unlicensed";
    }

    /**
     * Each listed code maps to its own key. Any other code, including ICE_PLATE_COLOR_UNKNOWN (0),
     * yields the empty string and never null.
     */
    public static String getPlateColorName(int plateColorType) {
        String value = "";
        switch (plateColorType) {
        case ICE_PLATE_COLOR_BLUE:
            value = L.get("colorBlue");
            break;
        case ICE_PLATE_COLOR_YELLOW:
            value = L.get("colorYellow");
            break;
        case ICE_PLATE_COLOR_WHITE:
            value = L.get("colorWhite");
            break;
        case ICE_PLATE_COLOR_BLACK:
            value = L.get("colorBlack");
            break;
        case ICE_PLATE_COLOR_GREEN:
            value = L.get("colorGreen");
            break;
        case ICE_PLATE_COLOR_GREENBLACK:
            value = L.get("colorGreenBlack");
            break;
        case ICE_PLATE_COLOR_GREENYELLOW:
            value = L.get("colorGreenYellow");
            break;
        }
        return value;
    }

    /**
     * Matching is case-insensitive. Single colours must match exactly, while the two green
     * combinations match by substring: "Green-Black" gives 6 and "yellow green" gives 7. Anything
     * else, such as "greenish", "unknown" or empty input, gives null.
     */
    public static Integer getPlateColorTypeByName(String plateColorNameEn) {
        if (plateColorNameEn == null || plateColorNameEn.length() == 0) {
            return null;
        }

        // Lower-casing here lets the exact comparisons below accept "BLUE" or "Blue" as well.
        plateColorNameEn = plateColorNameEn.toLowerCase();
        if ("blue".equals(plateColorNameEn))
            return ICE_PLATE_COLOR_BLUE;
        else if ("yellow".equals(plateColorNameEn))
            return ICE_PLATE_COLOR_YELLOW;
        else if ("white".equals(plateColorNameEn))
            return ICE_PLATE_COLOR_WHITE;
        else if ("black".equals(plateColorNameEn))
            return ICE_PLATE_COLOR_BLACK;
        else if ("green".equals(plateColorNameEn))
            return ICE_PLATE_COLOR_GREEN;
        else if (plateColorNameEn.indexOf("green") != -1) {
            // Black is tested before yellow. A name containing green, black and yellow therefore
            // maps to GREENBLACK.
            if (plateColorNameEn.indexOf("black") != -1)
                return ICE_PLATE_COLOR_GREENBLACK;
            else if (plateColorNameEn.indexOf("yellow") != -1)
                return ICE_PLATE_COLOR_GREENYELLOW;
        }
        return null;
    }

    /**
     * Codes 1–10 map to keys. ICE_VEHICLE_COLOR_UNKOWN and any unlisted code give the empty
     * string.
     */
    public static String getVehicleColorName(int vehicleColorType) {
        String value = "";
        switch (vehicleColorType) {
        case ICE_VEHICLE_COLOR_RED:
            value = L.get("colorRed");
            break;
        case ICE_VEHICLE_COLOR_GREEN:
            value = L.get("colorGreen");
            break;
        case ICE_VEHICLE_COLOR_BLUE:
            value = L.get("colorBlue");
            break;
        case ICE_VEHICLE_COLOR_YELLOW:
            value = L.get("colorYellow");
            break;
        case ICE_VEHICLE_COLOR_WHITE:
            value = L.get("colorWhite");
            break;
        case ICE_VEHICLE_COLOR_GRAY:
            value = L.get("colorGray");
            break;
        case ICE_VEHICLE_COLOR_BLACK:
            value = L.get("colorBlack");
            break;
        case ICE_VEHICLE_COLOR_PURPLE:
            value = L.get("colorPurple");
            break;
        case ICE_VEHICLE_COLOR_BROWN:
            value = L.get("colorBrown");
            break;
        case ICE_VEHICLE_COLOR_PINK:
            value = L.get("colorPink");
            break;
        }
        return value;
    }

    /**
     * Only exact, case-insensitive names are accepted. "Gray" gives 6, while "grey" or "dark red"
     * give null.
     */
    public static Integer getVehicleColorByName(String vehicleColorNameEn) {
        if (vehicleColorNameEn == null || vehicleColorNameEn.length() == 0) {
            return null;
        }

        vehicleColorNameEn = vehicleColorNameEn.toLowerCase();
        if ("red".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_RED;
        else if ("green".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_GREEN;
        else if ("blue".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_BLUE;
        else if ("yellow".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_YELLOW;
        else if ("white".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_WHITE;
        else if ("gray".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_GRAY;
        else if ("black".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_BLACK;
        else if ("purple".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_PURPLE;
        else if ("brown".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_BROWN;
        else if ("pink".equals(vehicleColorNameEn))
            return ICE_VEHICLE_COLOR_PINK;
        return null;
    }

    /**
     * Code 0 and any code above 12 give the empty string. Codes 3 and 10 use the large-bus and
     * light-truck keys respectively.
     */
    public static String getVehicleTypeName(int vehicleType) {
        String value = "";
        switch (vehicleType) {
        case ICE_VDC_VEHICLE_TYPE_NORMAL_CAR:
            value = L.get("vehicleTypeNormalCar");
            break;
        case ICE_VDC_VEHICLE_TYPE_MINIBUS:
            value = L.get("vehicleTypeMinibus");
            break;
        case ICE_VDC_VEHICLE_TYPE_BUS:
            value = L.get("vehicleTypeLargeBus");
            break;
        case ICE_VDC_VEHICLE_TYPE_MEDIUMBUS:
            value = L.get("vehicleTypeMediumBus");
            break;
        case ICE_VDC_VEHICLE_TYPE_PICK_UP_TRUCK:
            value = L.get("vehicleTypePickupTruck");
            break;
        case ICE_VDC_VEHICLE_TYPE_NONMOTORIZED:
            value = L.get("vehicleTypeNonmotorized");
            break;
        case ICE_VDC_VEHICLE_TYPE_SUV:
            value = L.get("vehicleTypeSUV");
            break;
        case ICE_VDC_VEHICLE_TYPE_MPV:
            value = L.get("vehicleTypeMPV");
            break;
        case ICE_VDC_VEHICLE_TYPE_MINITRUCK:
            value = L.get("vehicleTypeMiniTruck");
            break;
        case ICE_VDC_VEHICLE_TYPE_PICKUPTRUCK:
            value = L.get("vehicleTypeLightTruck");
            break;
        case ICE_VDC_VEHICLE_TYPE_MEDIUMTRUCK:
            value = L.get("vehicleTypeMediumTruck");
            break;
        case ICE_VDC_VEHICLE_TYPE_HEAVYTRUCK:
            value = L.get("vehicleTypeHeavyTruck");
            break;
        }
        return value;
    }

    /**
     * Checks run by substring in a fixed order, and "car" is tested first. As a result, "Cargo
     * Truck" gives NORMAL_CAR (1) before the truck rules are reached.
     */
    public static Integer getVehicleTypeByName(String vehicleTypeEnName) {
        if (vehicleTypeEnName == null || vehicleTypeEnName.length() == 0) {
            return null;
        }

        vehicleTypeEnName = vehicleTypeEnName.toLowerCase();
        if (vehicleTypeEnName.indexOf("car") != -1)
            return ICE_VDC_VEHICLE_TYPE_NORMAL_CAR;
        else if (vehicleTypeEnName.indexOf("bus") != -1) {
            // The size words are checked only inside the bus branch. "minibus" gives 2, "Medium
            // Bus" gives 4, and a plain "bus" gives 3.
            if (vehicleTypeEnName.indexOf("mini") != -1)
                return ICE_VDC_VEHICLE_TYPE_MINIBUS;
            else if (vehicleTypeEnName.indexOf("medium") != -1)
                return ICE_VDC_VEHICLE_TYPE_MEDIUMBUS;
            else
                return ICE_VDC_VEHICLE_TYPE_BUS;
        } else if (vehicleTypeEnName.indexOf("nonmotorized") != -1 || vehicleTypeEnName.indexOf("non-motorized") != -1
                || vehicleTypeEnName.indexOf("non motorized") != -1)
            return ICE_VDC_VEHICLE_TYPE_NONMOTORIZED;
        else if (vehicleTypeEnName.indexOf("suv") != -1)
            return ICE_VDC_VEHICLE_TYPE_SUV;
        else if (vehicleTypeEnName.indexOf("mpv") != -1)
            return ICE_VDC_VEHICLE_TYPE_MPV;
        else if (vehicleTypeEnName.indexOf("truck") != -1) {
            // The size words are tested in order: heavy, medium, mini, light. "Light Truck" gives
            // 10, and "Pickup Truck" matches none of them, so it gives 5.
            if (vehicleTypeEnName.indexOf("heavy") != -1)
                return ICE_VDC_VEHICLE_TYPE_HEAVYTRUCK;
            else if (vehicleTypeEnName.indexOf("medium") != -1)
                return ICE_VDC_VEHICLE_TYPE_MEDIUMTRUCK;
            else if (vehicleTypeEnName.indexOf("mini") != -1)
                return ICE_VDC_VEHICLE_TYPE_MINITRUCK;
            else if (vehicleTypeEnName.indexOf("light") != -1)
                return ICE_VDC_VEHICLE_TYPE_PICKUPTRUCK;
            else
                return ICE_VDC_VEHICLE_TYPE_PICK_UP_TRUCK;
        }
        return null;
    }

    /**
     * Returns the empty string for every plate type code.
     */
    public static String getPlateTypeName(int plateType) {
        String value = "";
        return value;
    }

    /**
     * Returns null for every name, including null.
     */
    public static Integer getPlateTypeByName(String plateTypeName) {
        return null;
    }
}
