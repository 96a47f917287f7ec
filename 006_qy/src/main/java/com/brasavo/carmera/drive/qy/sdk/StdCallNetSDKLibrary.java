/*
 * On 32-bit Windows the factory loads the library through this interface, so JNA uses stdcall for
 * every inherited function. The nested callbacks repeat the parent's signatures as stdcall
 * callbacks, and these must be used for registration there.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

public interface StdCallNetSDKLibrary extends NetSDKLibrary, StdCallLibrary{
	
	public interface FGetImageCbExStdCallback extends StdCallCallback{
		public int apply(int iDevIndex, int iIndex, T_ImageUserInfo pstImageUsrInfo, T_PicInfo pstPicInfo, Pointer pContext);
	}
	
	public interface FGetImageCbEx2StdCallback extends StdCallCallback{
		public int apply(int iDevIndex, int iIndex, T_ImageUserInfo2 pstImageUsrInfo, T_PicInfo pstPicInfo, Pointer pContext);
	}
	
	public interface FGetReportCBExStdCallback extends StdCallCallback{
		public int apply(int iDevIndex, byte ucReportMess, Pointer pData, Pointer pContext);
	}
}
