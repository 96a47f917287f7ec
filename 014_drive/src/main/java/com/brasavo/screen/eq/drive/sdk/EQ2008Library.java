/*
 * JNA binding to the EQ2008_Dll native library; each method maps by name onto an exported
 * function, and iCardType selects the target card. Program-style calls add programs and texts
 * before User_SendToScreen, while the Realtime calls work between User_RealtimeConnect and
 * User_RealtimeDisConnect.
 */
package com.brasavo.screen.eq.drive.sdk;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public interface EQ2008Library extends Library {

    /**
     * Integer forms of true and false; the declared methods themselves use Java boolean.
     */
    public static final int EQ_TRUE = 1;
    public static final int EQ_FALSE = 0;

    boolean User_OpenScreen(int iCardType);

    boolean User_CloseScreen(int iCardType);

    boolean User_ImportIniFile(ByteBuffer szIniPath, int iScreenID);

    void User_ReloadIniFile(String szIniPath);

    boolean User_DelAllProgram(int iCardType);

    int User_AddProgram(int iCardType, boolean bProgramClear, int iBrightness);

    boolean User_DelProgram(int iCardType, int iProgramIndex);

    int User_AddText(int iCardType, User_Text TextInfo, int iProgramIndex);

    int User_AddSingleText(int iCardType, User_SingleText STextInfo, int iProgramIndex);

    boolean User_SendToScreen(int iCardType);

    boolean User_RealtimeScreenClear(int iCardType);

    boolean User_RealtimeSendData(int iCardType, int X, int Y, int iWidth, int iHeight, Pointer DataArray);

    boolean User_RealtimeConnect(int iCardType);

    boolean User_RealtimeSendBmpData(int iCardType, int X, int Y, int iWidth, int iHeight, ByteBuffer cBmp);

    //实时模式，关闭串口通信，关闭通信线程//
    boolean User_RealtimeDisConnect(int iCardType);

    //实时模式下，区域发送数据//
    boolean User_RealtimeSendText(int iCardType, int X, int Y, int iWidth, int iHeight, Pointer szText, User_FontSet FontInfo);
}
