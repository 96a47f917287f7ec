/*
 * Declares the JNA mapping of the camera SDK's native C functions, which YYDSSDKLibraryFactory
 * loads into one shared proxy; by default JNA binds each method to the exported symbol of the same
 * name. Callers run LPRYYDSClient_Init first, then LPRYYDSLoadInfo with the credentials, then
 * LPRYYDSClient_Open, whose NativeLong result is the session handle passed as nlSession to the
 * device calls. Pointer arguments carry zero-terminated byte strings, as QLMTest builds them.
 * Structure parameters are allocated by the caller and filled in by native code. Int results come
 * back unchanged for the caller to check; the factory treats 1 from Init as success.
 */
package com.brasavo.carmera.drive.qlm.sdk;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Extends JNA's Library so Native.loadLibrary can build a proxy for it. Each call runs the native
 * function synchronously and converts arguments by JNA's default mapping, NativeLong matching the
 * platform C long (32 bits on Windows). IntByReference parameters let native code write an int
 * back, read with getValue after the call. Any change to a method's name, parameter order or
 * parameter type must match the native header exactly, because JNA cannot check signatures and a
 * mismatch passes wrong arguments at run time.
 */
public interface YYDSSDKLibrary extends Library {


	//初始化
	int LPRYYDSClient_Init();

	//反初始化
	void LPRYYDSClient_UnInit();

	//通用接口，目前只用与设置用户名和密码
	void LPRYYDSLoadInfo(Pointer xszUserName , Pointer xszPwd, byte[]  reserve);

	//连接摄像机
	NativeLong LPRYYDSClient_Open( Pointer xszIP,  short nPort,  Pointer xszUserName,  Pointer xszPwd);

	//手动控制继电器
	int LPRYYDSClient_SetRelay_Action(
			NativeLong nlSession,
			IntByReference nAction  /**< 输出口电平触发状态数值 */
	);


	//手动触发时输入对应IO电平
	int LPRYYDSClient_GetGPIOValue(
			NativeLong nlSession,
			int nGpioID, /**< GPIO端口 */
			IntByReference nGpioValue /**< 输入电平状态 */
	);

	//串口透传	指收集触发
	int LPRYYDSClient_SerialTransferIn(
			NativeLong nlSession,
			TNetSerialTransferIn serialTransferIn,
			TNetSerialTransferIn_Ret serialTransferIn_Ret /**< 接口返回数据 */
	);

	//串口透传	指向摄像机发送数据，然后获取相应结果
	int LPRYYDSClient_SerialTransferOut(
			NativeLong nlSession,
			TNetSerialTransferOut serialTransferOut,
			TNetSerialTransferIn_Ret netSerialTransferOut_Ret  /**< 接口返回数据*/
	);

	//获取串口属性
	int LPRYYDSClient_GetSerialParameter(
			NativeLong nlSession,
			int nSerialPort  /**< 串口号，指具体某一个，不能为0*/,
			TNetSerialPara netSerialPara  /**< 串口属性数据*/
	);

	//设置串行参数
	int LPRYYDSClient_SetSerialParameter(
			NativeLong nlSession,
			TNetSerialPara netSerialPara  /**< 串口属性数据*/
	);

	//获取控制器时间和日期
	int LPRYYDSClient_GetDevDateTime(
			NativeLong nlSession,
			TNetDateTime netDateTime  /**<返回数据 */
	);

	//设置控制器时间和日期，仅对支持数字板的管控有效
	int LPRYYDSClient_SetDevDateTime(
			NativeLong nlSession,
			TNetDateTime netDateTime  /**< 时间参数 */
	);

	//强制触发，仅对支持数字板的管控有效
	int LPRYYDSClient_ForceTrigger(
			NativeLong nlSession
	);

	//获取管控唯一ID，每个管控唯一
	int LPRYYDSClient_GetNetUniqueID(
			NativeLong nlSession,
			TNetUniqueID netUnique  /**< ID信息 */
	);

	//读取车辆调度工作模式
	int LPRYYDSClient_GetCheDuiMode(
			NativeLong nlSession,
			TNetCheDuiMode netGetChedui  /**< 调度工作模式 */
	);

	//设置车辆调度
	int LPRYYDSClient_SetCheDuiMode(
			NativeLong nlSession,
			TNetCheDuiMode netSetChedui,  /**< 调度工作模式 */
			TNetCheDuiMode_Ret netSetChedui_ret  /**< 返回数据 */
	);

	//获取 OSD 配置参数
	int LPRYYDSClient_GetOsdParam(
			NativeLong nlSession,
			TNetOSDPara netOsdPara
	);

	//设置OSD参数
	int LPRYYDSClient_SetOsdParam(
			NativeLong nlSession,
			TNetOSDPara netOsdPara
	);

	//启动实时流
	int LPRYYDSClient_StartStream(
			NativeLong nlSession,
			NativeLong hPlayWin
	);

	//设置显示视频窗口
	int LPRYYDSClient_SetDisPlayWnd(
			NativeLong nlLoginId,
			NativeLong hPlayWnd
	);

	//停止获取视频流
	int LPRYYDSClient_Stop(
			NativeLong nlReserve
	);

	//单条车牌添加白名单。即使白名单已经存在，调用该接口会反馈添加成功，白名单信息的有效时间以最新属性为准
	int LPRYYDSClient_AddOneWhite(
			NativeLong nlSession,
			TNetAddWhiteList netAddWhiteList,
			TNetAddWhiteList_Ret netAddWhiteList_ret
	);

	//批量添加白名单
	int LPRYYDSClient_AddWhiteList(
			NativeLong nlSession,
			TNetAddWhiteLists netAddWhiteLists,
			TNetAddWhiteLists_Ret netAddTeamWhiteLists_ret
	);

	/**
	 * 清空白名单
	 *
	 * @param nlSession
	 * @param netRecord  接口返回数据
	 */
	int LPRYYDSClient_ClearWhiteList(
			NativeLong nlSession,
			TNetClearWhiteList_Ret netRecord
	);

	//删除一条白名单
	int LPRYYDSClient_DeleteOneWhite(
			NativeLong nlSession,
			TNetDelWhiteList netDelWhiteList,
			TNetDelWhiteList_Ret netDelWhiteList_ret  /**< 接口返回数据 */
	);

	//更新一个白名单表,白名单列表的每一个矩阵，如果在管控中存在且列表中不存在，则删除，否则忽略，如果不存在则添加，且过期时间以列表中为准
	int LPRYYDSClient_Whitelist_Update(
			NativeLong nlSession,
			TNetUpdateWhiteList netUpdateWhiteList,
			TNetUpdateWhiteList_Ret netSetChedui_ret  /**< 接口返回数据 */
	);

	//查询单条白名单，记录白名单的有效期、所属编号
	int LPRYYDSClient_Whitelist_QueryOne(
			NativeLong nlSession,
			TNetQueryWhiteList netQueryWhiteList,
			TNetQueryWhiteList_Ret netQueryWhiteList_ret  /**< 接口返回数据 */
	);

	//批量查询白名单
	int LPRYYDSClient_Whitelist_QueryBatch(
			NativeLong nlSession,
			TNetQueryWhiteLists netQueryWhiteLists,
			TNetQueryWhiteLists_Ret netQueryWhiteLists_ret /**< 接口返回数据 */
	);

	//获取当前管控加密信息
	int LPRYYDSClient_GetEncryptoPara(
			NativeLong nlSession,
			TNetEncyptoPara netGetEncyptoPara  /**< 返回加密状态 */
	);

	//设置加密信息，默认为明文
	int LPRYYDSClient_SetEncryptoPara(
			NativeLong nlSession,
			TNetEncyptoPara netSetEncyptoPara,  /**< 更新的加密参数 */
			TNetEncyptoPara_Ret netSetEncyptoPara_ret
	);

}
