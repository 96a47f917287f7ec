/*
 * JNA binding to the native galvovo SDK. It holds integer codes for vehicle colour, plate colour,
 * vehicle type and plate type, two callback shapes, and the functions that initialise the SDK,
 * open a device or preview stream, register for recognition results and close. The factory loads
 * this interface and calls GALVOVO_Init once per loaded instance. Pointers returned by the Open
 * functions are the handles passed to the other calls. Strings go in as ByteBuffers, and the video
 * action appends "\0" to the text before wrapping it.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public interface ICEIPCSDKLibrary extends Library {

	/**
	 * Vehicle colour codes, consecutive from 0 for unknown to 10.
	 */
	int ICE_VEHICLE_COLOR_UNKOWN = 0;
	int ICE_VEHICLE_COLOR_RED = 1;
	int ICE_VEHICLE_COLOR_GREEN = 2;
	int ICE_VEHICLE_COLOR_BLUE = 3;
	int ICE_VEHICLE_COLOR_YELLOW = 4;
	int ICE_VEHICLE_COLOR_WHITE = 5;
	int ICE_VEHICLE_COLOR_GRAY = 6;
	int ICE_VEHICLE_COLOR_BLACK = 7;
	int ICE_VEHICLE_COLOR_PURPLE = 8;
	int ICE_VEHICLE_COLOR_BROWN = 9;
	int ICE_VEHICLE_COLOR_PINK = 10;

	/**
	 * Plate colour codes from 0 to 7; they are a separate numbering from the plate type values
	 * further down.
	 */
	int ICE_PLATE_COLOR_UNKNOWN = 0;
	int ICE_PLATE_COLOR_BLUE = 1;
	int ICE_PLATE_COLOR_YELLOW = 2;
	int ICE_PLATE_COLOR_WHITE = 3;
	int ICE_PLATE_COLOR_BLACK = 4;
	int ICE_PLATE_COLOR_GREEN = 5;
	int ICE_PLATE_COLOR_GREENBLACK = 6;
	int ICE_PLATE_COLOR_GREENYELLOW = 7;

	/**
	 * Vehicle type codes from 0 to 12. Codes 5 and 10 have near-identical names but are distinct
	 * values, so compare against the constant that is meant.
	 */
	int ICE_VDC_VEHICLE_TYPE_UNKOWN = 0;
	int ICE_VDC_VEHICLE_TYPE_NORMAL_CAR = 1;
	int ICE_VDC_VEHICLE_TYPE_MINIBUS = 2;
	int ICE_VDC_VEHICLE_TYPE_BUS = 3;
	int ICE_VDC_VEHICLE_TYPE_MEDIUMBUS = 4;
	int ICE_VDC_VEHICLE_TYPE_PICK_UP_TRUCK = 5;
	int ICE_VDC_VEHICLE_TYPE_NONMOTORIZED = 6;
	int ICE_VDC_VEHICLE_TYPE_SUV = 7;
	int ICE_VDC_VEHICLE_TYPE_MPV = 8;
	int ICE_VDC_VEHICLE_TYPE_MINITRUCK = 9;
	int ICE_VDC_VEHICLE_TYPE_PICKUPTRUCK = 10;
	int ICE_VDC_VEHICLE_TYPE_MEDIUMTRUCK = 11;
	int ICE_VDC_VEHICLE_TYPE_HEAVYTRUCK = 12;

	/**
	 * Apart from 0, each plate type in this group sets exactly one bit, from 0x1 up to 0x4000.
	 */
	int ICE_PLATE_UNCERTAIN = (0x00000000);/* 不确定 ,云台抓拍的车牌,没有车牌信息,给不确定*/
	int ICE_PLATE_BLUE = (0x00000001);/* 蓝牌*/
	int ICE_PLATE_YELLOW = (0x00000002);/* 黄牌*/
	int ICE_PLATE_POLICE = (0x00000004);/* 警牌*/
	int ICE_PLATE_WUJING = (0x00000008);/* 武警牌*/
	int ICE_PLATE_DBYELLOW = (0x00000010);/* 双拼黄牌*/
	int ICE_PLATE_MOTOR = (0x00000020);/* 摩托车牌*/
	int ICE_PLATE_INSTRUCTIONCAR = (0x00000040);/* 教练车车牌*/
	int ICE_PLATE_MILITARY = (0x00000080);/* 军牌*/
	int ICE_PLATE_PERSONAL = (0x00000100);/* 个性车牌*/
	int ICE_PLATE_GANGAO = (0x00000200);/* 港澳车牌*/
	int ICE_PLATE_EMBASSY = (0x00000400);/* 使馆车牌*/
	int ICE_PLATE_NONGLARE = (0x00000800);/* 农用车牌*/
	int ICE_PLATE_AVIATION = (0x00001000);/* 航空车牌*/
	int ICE_PLATE_NEWENERGY = (0x00002000);/* 新能源车改小了*/
	int ICE_PLATE_NEWENERGYBIG = (0x00004000);/* 新能源车改大了*/

	/**
	 * The white and black layout types all carry the 0x10000000 bit plus one low bit, so their low
	 * bits overlap the first group. For example, 0x10000001 shares bit 0 with ICE_PLATE_BLUE, so
	 * test the high bit before reading the low ones.
	 */
	int ICE_PLATE_WHITE_TWOTWO = (0x10000001);/* 白地2-2车牌*/
	int ICE_PLATE_WHITE_TWOTHR = (0x10000002);/* 白地2-3车牌*/
	int ICE_PLATE_WHITE_THRTWO = (0x10000004);/* 白地3-2车牌*/
	int ICE_PLATE_WHITE_THRTHR = (0x10000008);/* 白地3-3车牌*/
	int ICE_PLATE_WHITE_THRFOR = (0x10000010);/* 白地3-4车牌*/

	int ICE_PLATE_BLACK_THRTWO = (0x10000020);/* 黑地3-2车牌*/
	int ICE_PLATE_BLACK_TWOTHR = (0x10000040);/* 黑地2-3车牌*/
	int ICE_PLATE_BLACK_THRTHR = (0x10000080);/* 黑地3-3车牌*/
	int ICE_PLATE_BLACK_TWOFOR = (0x10000100);/* 黑地2-4车牌*/
	int ICE_PLATE_BLACK_FORTWO = (0x10000200);/* 黑地4-2车牌*/
	int ICE_PLATE_BLACK_THRFOR = (0x10000400);/* 黑地3-4车牌*/
	/**
	 * Callbacks use the plain C convention, the only one on Linux; keep a strong reference to each
	 * one registered, or JNA may free it while native code still calls it.
	 */
	public static interface GALVOVO_OnSerialPort extends Callback {
		
		/**
		 * JNA builds the native stub from this signature, so parameter types and order must match
		 * the native callback exactly.
		 */
		public int apply(Pointer pHandle , Pointer pHead,Pointer pUserData,int nHeadLen);
		
	}
	
	public static interface GALVOVO_OnPlate extends Callback {
		
		/**
		 * JNA fills plate from native memory before apply runs. Each picture Pointer comes with
		 * its byte size, so read it with getByteArray(0, size).
		 */
		public int apply(Pointer pHandle, Pointer userData,T_LprResult plate,Pointer panoramicPic,int panoramicPicSize
				,Pointer licensePic,int licensePicSize,int pixWidth,int pixHeight);
		
	}
	
	/**
	 * Registers fun for the handle's serial port; the RS232 variant below takes the same
	 * arguments.
	 */
	public void GALVOVO_SetSerialPortCallBack (Pointer pHandle,GALVOVO_OnSerialPort fun,Pointer pUserdata);
		
		
	public void GALVOVO_SetSerialPortCallBack_RS232 (Pointer pHandle,GALVOVO_OnSerialPort fun,Pointer pUserdata);
		
	
	public void GALVOVO_SetPlateCallback(Pointer pHandle,GALVOVO_OnPlate callback,Pointer userdata);
		
	
	public int GALVOVO_RegLprResult(Pointer pHandle,int nChannelId,int eMtpMode );

	public int GALVOVO_UnregLprResult(Pointer pHandle);
	
	public Pointer GALVOVO_OpenPreview(ByteBuffer pUrl,byte mtpMode,byte streamNo,int nChnId,GALVOVO_OnPlate callback,Pointer pPara);
	
	/**
	 * mtpMode is passed as a byte and channelId as an int; the video action calls this with mode 1
	 * and its component id as the channel.
	 */
	public Pointer GALVOVO_OpenDeviceEx(ByteBuffer pcIP, byte mtpMode,int channelId);
	
	public Pointer GALVOVO_OpenDevice(ByteBuffer pcIP);

	public Pointer GALVOVO_OpenDevice_Passwd(ByteBuffer pcIP,ByteBuffer passwd);
	
	public int GALVOVO_GetStatus(Pointer pHandle);
	
	public int GALVOVO_ModifyEncPwd(Pointer pHandle,ByteBuffer pcOldpwd,ByteBuffer pcNewpwd);
	
	public int GALVOVO_EnableEnc(Pointer pHandle,int eEnable,ByteBuffer pcPwd);

	public int GALVOVO_SetDecPwd(Pointer pHandle,ByteBuffer pcPwd);
	
	/**
	 * The factory calls this once per loaded instance, and calls GALVOVO_Fini from its onClose.
	 */
	public void GALVOVO_Init();
	
	
	/**
	 * The video action nulls its stored handle right after this call, so it never closes the same
	 * handle twice.
	 */
	public void GALVOVO_Close(Pointer pHandle);
	
	public void GALVOVO_Fini();

}
