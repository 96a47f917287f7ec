/*
 * JNA binding to the native NetSDK library, where each method maps to an exported function of the
 * same name and the nested interfaces describe functions the native side calls back with images
 * and reported messages. Most calls select a camera by an int device index. The factory calls
 * Net_Init once before handing out this proxy and Net_UNinit when the transport closes.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;

public interface NetSDKLibrary extends Library{
	public int Net_Init();
	
	public void Net_UNinit();
	
	/** 添加摄像机信息 */
	public int Net_AddCamera(ByteBuffer pCameraInfo);
	
	public int Net_DelCamera(int iDevIndex);
	
	/**
	 * Both shorts are signed in Java, so a value above 32767 must be passed as its
	 * two's-complement form, e.g. port 40000 becomes (short) 40000 = -25536.
	 */
	public int Net_ConnCamera(int iDevIndex,short nTimeOut,short nSearchPort);
	
	public int Net_DisConnCamera(int iDevIndex);
	
	/**
	 * JNA frees the native stub of a Callback once the Java object is garbage collected, so the
	 * caller must keep a strong reference to it for as long as it stays registered; the same holds
	 * for the other Reg methods.
	 */
	public int Net_RegImageRecvEx(int iDevIndex, Callback fGetImageCB, Pointer pContext);
	
	public int Net_RegImageRecvEx2(int iDevIndex, Callback fGetImageCBEx2, Pointer pContext);
	
	public int Net_ImageSnap(int iDevIndex, T_DCImageSnap pImageSnap);
	
	public int Net_QuerySignatrue(int iDevIndex, Pointer pPlate, Pointer pOriIndex, IntByReference iSignBufCnt);
	
	public int Net_SetDecPwd(int iDevIndex, ByteBuffer pPwd);
	
	public int Net_EnableEnc(int iDevIndex, byte ucFlag, ByteBuffer aucKey);
	
	public int Net_StartVideo(int iDevIndex,int nSndTOInSec, int nRcvTOInSec);
	
	public int Net_StopVideo(int iDevIndex);
	
	public int Net_TimeSetup(int iDevIndex, T_DCTimeSetup pTimesetup);
	
	public int Net_QueryConnState(int iDevIndex);
	
	public int Net_GateSetup(int iDevIndex, T_ControlGate pState);
	
	public int Net_RegReportMessEx(int iDevIndex, Callback fReportMessCBEx, Pointer pContext);
	
	public int Net_QueryRS485Setup(int iDevIndex, T_RS485Setup emRS485Type);
	
	public int Net_RS485Setup(int iDevIndex, T_RS485Setup emRS485Type);
	
	public int Net_TransRS485DataEx(int iDevIndex, int iRS485Index, ByteBuffer pSndBuf, short iSndLen);
	
	/**
	 * JNA passes a Structure array as one native block and rejects arrays whose elements are not
	 * contiguous, so build it with Structure.toArray rather than separate new instances.
	 */
	public int Net_BlackWhiteListSetup(T_LprResult[] stLprResult, T_BlackWhiteListCount iCount);
	
	public int Net_BlackWhiteListSend(int iDevIndex, T_BlackWhiteList stLprSend);
	
	public int Net_GetBlackWhiteList(int iDevIndex, T_GetBlackWhiteList stLprResult);
	
	public int Net_DeleteAllBlackWhiteList(int iDevIndex);
	
	public int Net_SendBlackWhiteListByMess(int iDevIndex, T_SendLprByMess stLprInfo);
	
	/**
	 * JNA calls the single apply method; these default-convention interfaces are used where the
	 * factory does not load the stdcall variant.
	 */
	public interface FGetImageCbExCallback extends Callback{
		public int apply(int iDevIndex, int iIndex, T_ImageUserInfo pstImageUsrInfo, T_PicInfo pstPicInfo, Pointer pContext);
	}
	
	public interface FGetImageCbEx2Callback extends Callback{
		public int apply(int iDevIndex, int iIndex, T_ImageUserInfo2 pstImageUsrInfo, T_PicInfo pstPicInfo, Pointer pContext);
	}
	
	public interface FGetReportCBExCallback extends Callback{
		public int apply(int iDevIndex, byte ucReportMess, Pointer pData, Pointer pContext);
	}
}
