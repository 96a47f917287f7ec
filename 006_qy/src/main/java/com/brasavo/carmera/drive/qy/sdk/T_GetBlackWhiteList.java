/*
 * Query record for Net_GetBlackWhiteList holding list type, code and a 256-byte path buffer; it
 * matches T_BlackWhiteList without the Lprnew byte.
 */
package com.brasavo.carmera.drive.qy.sdk;

import com.sun.jna.Structure;

@Structure.FieldOrder({"LprMode", "LprCode", "aucLplPath"})
public class T_GetBlackWhiteList extends Structure {
	protected void initFieldOrder() {
	}

	public T_GetBlackWhiteList() {
		super();
		initFieldOrder();
	}

	// 车牌类型 1=黑名单，2 =白名单，3 =一次性白名单
	public byte LprMode;
	// 通讯代码
	public byte LprCode;
	// 对应黑白名单字符串保存路径+名称 如：“配置文件\1\黑名单.txt”
	public byte[] aucLplPath = new byte[256];

	public static class ByReference extends T_GetBlackWhiteList implements
			Structure.ByReference {
	};

	public static class ByValue extends T_GetBlackWhiteList implements
			Structure.ByValue {
	};
}
