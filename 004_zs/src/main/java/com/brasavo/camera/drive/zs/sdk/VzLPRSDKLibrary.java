package com.brasavo.camera.drive.zs.sdk;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

/**
 * Plain C calls, as Linux has no stdcall; StdCallVzLPRSDKLibrary adds stdcall for Windows. Method
 * names and parameter types must match the native exports exactly.
 */
public interface VzLPRSDKLibrary extends Library {

	/***************** 开始接口 ******************/

	/**
	 * 作用：SDK初始化, 成功返回VZSDK_SUCCESS<br>
	 * 参数：Void<br>
	 * 返回：int, 0=成功，其他为失败<br>
	 */
	public int VzLPRClient_Setup();

	/**
	 * 作用：SDK清除，清除后，SDK所有功能不能使用<br>
	 * 参数：Void<br>
	 * 返回：Void<br>
	 */
	public void VzLPRClient_Cleanup();

	/**
	 * 作用：连接摄像机，连接成功后返回句柄<br>
	 * 参数：const char* pChIP(in) -- 连接IP地址<br>
	 * short wPort(in) -- 连接端口号，默认8000<br>
	 * const char* pUserName(in) -- 用户名，默认admin<br>
	 * const char* pPWD(in) -- 用户密码，默认admin<br>
	 * 返回：int, -1--数据服务未启动或相机不在线; 其他--句柄<br>
	 */
	public int VzLPRClient_Open(ByteBuffer pChIP, short wPort, ByteBuffer pUserName, ByteBuffer pPWD);

	/**
	 * 作用：连接摄像机成功后，断开摄像机<br>
	 * 参数：LONG --参数(in)为句柄<br>
	 * 返回：int, 0=成功，其他为失败<br>
	 */
	public int VzLPRClient_Close(int lHandle);

	/**
	 * 作用：获取车牌摄像机的字符叠加参数<br>
	 * 参数：LONG --参数(in)为句柄<br>
	 * VZ_LPRC_OSD_Param* param -- 摄像机参数<br>
	 * 返回：int, 0=成功，其他为失败<br>
	 */
	public int VzLPRClient_GetOsdParam(int lHandle, VZ_LPRC_OSD_Param.ByReference param);

	/**
	 * 作用：设置车牌摄像机的字符叠加参数<br>
	 * 参数：LONG --参数(in)为句柄<br>
	 * VZ_LPRC_OSD_Param* param -- 摄像机参数<br>
	 * 返回：int, 0=成功，其他为失败<br>
	 */
	public int VzLPRClient_SetOsdParam(int lHandle, VZ_LPRC_OSD_Param.ByReference param);

	/**
	 * 作用：开始接收远程摄像机数据，并在参数2指明的窗口显示视频，如传递为NULL则不显示<br>
	 * 参数：LONG --参数(in)为句柄<br>
	 * HWND hWnd 视频显示所在的窗口句柄<br>
	 * 返回：int, 0=成功，其他为失败<br>
	 * 注：此函数会在内部创建独立的线程来处理数据，并应在Close前调用StopRealPlay结束处理过程。
	 */
	public int VzLPRClient_StartRealPlay(int lHandle, Pointer hWnd);

	/**
	 * 作用：停止并关闭接收相机数据线程<br>
	 * 参数：LONG --参数(in)为句柄<br>
	 * 返回：int, 0=成功，其他为失败<br>
	 */
	public int VzLPRClient_StopRealPlay(int lHandle);

	/***************** 结束接口 ******************/

}
