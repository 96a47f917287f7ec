/*
 * Holds the integer codes for call scene, user role, video stream, rotation, fill mode, mirroring,
 * resolution, QoS, audio quality, beauty style, log level and media device type. Callers pass
 * these as plain ints, so nothing checks that a value belongs to the right group. The only logic
 * is getVideoBitrate, which turns a resolution code into a fixed bitrate figure.
 */
package com.brasavo.carpark.cloud.trtc;

public class TRTCConstants {

    public static final int TRTCAppSceneVideoCall = 0;
    public static final int TRTCAppSceneLIVE = 1;
    public static final int TRTCAppSceneAudioCall = 2;
    public static final int TRTCAppSceneVoiceChatRoom = 3;

    /**
     * Role codes are 20 and 21, a range that does not overlap the scene codes 0 to 3 above.
     */
    public static final int TRTCRoleAnchor = 20;
    public static final int TRTCRoleAudience = 21;

    public static final int TRTCVideoStreamTypeBig = 0;
    public static final int TRTCVideoStreamTypeSmall = 1;
    public static final int TRTCVideoStreamTypeSub = 2;

    public static final int TRTCVideoRotation0 = 0;
    public static final int TRTCVideoRotation90 = 1;
    public static final int TRTCVideoRotation180 = 2;
    public static final int TRTCVideoRotation270 = 3;

    public static final int TRTCVideoFillMode_Fill = 0;
    public static final int TRTCVideoFillMode_Fit = 1;

    public static int TRTCVideoMirrorType_Enable = 1;
    public static int TRTCVideoMirrorType_Disable = 2;

    /**
     * Resolution codes are grouped by shape: square sizes use odd codes 1 to 7, 4:3 sizes use even
     * codes 50 to 64, and 16:9 sizes use even codes 100 to 114. Within each group the code grows
     * with the frame size. getVideoBitrate switches on exactly these twenty values.
     */
    public static final int TRTCVideoResolution_120_120 = 1;
    public static final int TRTCVideoResolution_160_160 = 3;
    public static final int TRTCVideoResolution_270_270 = 5;
    public static final int TRTCVideoResolution_480_480 = 7;
    public static final int TRTCVideoResolution_160_120 = 50;
    public static final int TRTCVideoResolution_240_180 = 52;
    public static final int TRTCVideoResolution_280_210 = 54;
    public static final int TRTCVideoResolution_320_240 = 56;
    public static final int TRTCVideoResolution_400_300 = 58;
    public static final int TRTCVideoResolution_480_360 = 60;
    public static final int TRTCVideoResolution_640_480 = 62;
    public static final int TRTCVideoResolution_960_720 = 64;
    public static final int TRTCVideoResolution_160_90 = 100;
    public static final int TRTCVideoResolution_256_144 = 102;
    public static final int TRTCVideoResolution_320_180 = 104;
    public static final int TRTCVideoResolution_480_270 = 106;
    public static final int TRTCVideoResolution_640_360 = 108;
    public static final int TRTCVideoResolution_960_540 = 110;
    public static final int TRTCVideoResolution_1280_720 = 112;
    public static final int TRTCVideoResolution_1920_1080 = 114;

    /**
     * Orientation is kept apart from the resolution code, so one code such as 640_360 can be used
     * in either landscape or portrait.
     */
    public static final int TRTCVideoResolutionModeLandscape = 0;
    public static final int TRTCVideoResolutionModePortrait = 1;

    public static final int TRTCVideoQosPreferenceSmooth = 1;
    public static final int TRTCVideoQosPreferenceClear = 2;

    public static final int TRTCQosControlModeClient = 0;
    public static final int TRTCQosControlModeServer = 1;

    public static final int TRTCAudioQualitySpeech = 1;
    public static final int TRTCAudioQualityDefault = 2;
    public static final int TRTCAudioQualityMusic = 3;

    public static final int TRTCBeautyStyleSmooth = 0;
    public static final int TRTCBeautyStyleNature = 1;

    /**
     * Log levels rise with severity from Verbose at 0 to Fatal at 5, and None at 6 sits above them
     * all.
     */
    public static final int TRTCLogLevelVerbose = 0;
    public static final int TRTCLogLevelDebug = 1;
    public static final int TRTCLogLevelInfo = 2;
    public static final int TRTCLogLevelWarn = 3;
    public static final int TRTCLogLevelError = 4;
    public static final int TRTCLogLevelFatal = 5;
    public static final int TRTCLogLevelNone = 6;

    /**
     * Unknown is -1, so it stays outside the 0 to 2 range used by the real device kinds.
     */
    public static final int TXMediaDeviceTypeUnknown = -1;
    public static final int TXMediaDeviceTypeMic = 0;
    public static final int TXMediaDeviceTypeSpeaker = 1;
    public static final int TXMediaDeviceTypeCamera = 2;

    /**
     * Returns a bitrate for each of the twenty resolution codes, and within a shape group larger
     * frames get larger figures. For example, 640_360 (code 108) gives 550, while 640_480 (code
     * 62) gives 600. Any other int falls to the default, including 0 or a rotation or role code.
     */
    public static int getVideoBitrate(int videoResolution) {
        switch (videoResolution) {
            case TRTCVideoResolution_120_120:
                return 80;
            case TRTCVideoResolution_160_160:
                return 100;
            case TRTCVideoResolution_270_270:
                return 200;
            case TRTCVideoResolution_480_480:
                return 350;
            case TRTCVideoResolution_160_120:
                return 100;
            case TRTCVideoResolution_240_180:
                return 150;
            case TRTCVideoResolution_280_210:
                return 200;
            case TRTCVideoResolution_320_240:
                return 250;
            case TRTCVideoResolution_400_300:
                return 300;
            case TRTCVideoResolution_480_360:
                return 400;
            case TRTCVideoResolution_640_480:
                return 600;
            case TRTCVideoResolution_960_720:
                return 1000;
            case TRTCVideoResolution_160_90:
                return 150;
            case TRTCVideoResolution_256_144:
                return 200;
            case TRTCVideoResolution_320_180:
                return 250;
            case TRTCVideoResolution_480_270:
                return 350;
            case TRTCVideoResolution_640_360:
                return 550;
            case TRTCVideoResolution_960_540:
                return 850;
            case TRTCVideoResolution_1280_720:
                return 1200;
            case TRTCVideoResolution_1920_1080:
                return 2000;
            // The default of 1000 equals the figure for 960_720, so a result of 1000 alone does
            // not show whether the code was recognised.
            default:
                return 1000; //默认值
        }
    }
}
