/*
 * Reports that equipment read a pass medium (card, ID, plate or on-board unit), raised as a
 * DefaultCarparkEvent with id 103. The constructor takes the medium number and type and stamps two
 * read times: one from the service context's clock and one from the local system clock. Both
 * stamps are final, while every other field is filled through setters afterwards. Two helpers
 * convert values: getCardNumberString pads short card numbers to ten characters, and
 * toIntMediaType maps the media type to an integer code.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.carpark.internel.ServiceUtil;

/**
 * 【BYI C01，E07 返回的拼读事件】
 */
public class DetectedPassEvent extends DefaultCarparkEvent<Equipment> {

    /**
     * The media kinds a read can report. toIntMediaType gives PLATE and OBU the same code.
     */
    public enum MediaType {
        IC, ID, PLATE, OBU;
    }

    private static final long serialVersionUID = 4875756559623280038L;

    private String mediaNumber;
    private MediaType mediaType;

    /**
     * 媒体信息，如ParkPassport，或者EtcTransaction，没有是null
     */
    private Object mediaInfo;

    /** 车牌号码 */
    private String plateNumber;
    /** 车牌颜色  */
    private String plateColor;
    /**
     * E07 专用，临时用户类型值
     *      mediaType 为 IC 时可用值 1 == 正常用户，2 == 未录入用户
     *      mediaType 为 PLATE 时可用值 20 == 临时车牌
     */
    private String tempPassportTypeNo;

    /** C01 返回的 通道号码 1 入口 2 出口， E07 1正向 2反向,代表扇门入口出口方向, mediaType 为 PLATE, 对应 VirtualChannel.number */
    private String channelNo;

    /** 是否是长时间压地感，晚上的时候 */
    private boolean longDistance;

    /** 读卡时间 */
    private final long readTimeMills;
    /**
     * Local wall-clock time taken at construction, kept beside readTimeMills from the service
     * context. The two come from different clocks and need not match.
     */
    private final long readSystemTimeMills;

    private boolean c01WebConnected;

    public DetectedPassEvent(Equipment equipment, String mediaNumber, MediaType mediaType) {
        super(equipment, 103);
        this.mediaNumber = mediaNumber;
        this.mediaType = mediaType;
        // The service-context clock is read first and the system clock right after, so the two
        // stamps can also differ by the gap between the calls.
        readTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
        readSystemTimeMills = System.currentTimeMillis();
    }

    public long getReadTimeMills() {
        return readTimeMills;
    }
    public long getReadSystemTimeMills() {
        return readSystemTimeMills;
    }
    /**
     * Static helper. Null returns null, and strings of ten or more characters come back unchanged,
     * even if lowercase. Shorter strings are left-padded with '0' to exactly ten characters and
     * uppercased with the default locale. For example, "1a2b" needs 6 zeros and becomes
     * "0000001A2B".
     */
    public static String getCardNumberString(String v) {
        if(v == null) {
            return null;
        }
        int clength = 10;
        if(v.length() >= clength) {
            return v;
        } else {
            StringBuilder sbr = new StringBuilder(clength);
            int x = clength - v.length();
            char x1 = '0';
            for (int i = 0; i < x; i++) {
                sbr.append(x1);
            }
            sbr.append(v);
            return sbr.toString().toUpperCase();
        }
    }
    public String getMediaNumber() {
        return mediaNumber;
    }

    public void setMediaNumber(String mediaNumber) {
        this.mediaNumber = mediaNumber;
    }

    public Object getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(Object mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public boolean isC01WebConnected() {
        return c01WebConnected;
    }

    public void setC01WebConnected(boolean c01WebConnected) {
        this.c01WebConnected = c01WebConnected;
    }

    public String getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public boolean isLongDistance() {
        return longDistance;
    }

    public void setLongDistance(boolean longDistance) {
        this.longDistance = longDistance;
    }

    public String getTempPassportTypeNo() {
        return tempPassportTypeNo;
    }

    public void setTempPassportTypeNo(String tempPassportTypeNo) {
        this.tempPassportTypeNo = tempPassportTypeNo;
    }

    /**
     * Maps mediaType to an integer code: IC gives 0, ID gives 1, and PLATE and OBU both give 6. A
     * null type also yields 1, so the result cannot tell it apart from ID.
     */
    public int toIntMediaType() {
        int v;
        MediaType media = mediaType;
        if(media == null) {
            v = 1;
        } else {
            switch (media) {
                case IC:
                    v = 0;
                    break;
                case ID:
                    v = 1;
                    break;
                case PLATE:
                    v = 6;
                    break;
                case OBU:
                    v = 6;
                    break;
                // Unreachable for the four current constants, and it maps any constant without its
                // own case to 1.
                default:
                    v = 1;
                    break;
            }
        }
        return v;
    }
}
