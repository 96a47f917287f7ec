/*
 * Manual check of the SDK binding: loads and initialises the library through the factory, sets
 * credentials, opens a camera session, reads the encryption parameters, then writes new ones,
 * printing each status and result.
 */
package com.brasavo.carmera.drive.qlm.test;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.brasavo.carmera.drive.qlm.sdk.TNetEncyptoPara;
import com.brasavo.carmera.drive.qlm.sdk.TNetEncyptoPara_Ret;
import com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibrary;
import com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibraryFactory;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class QLMTest {


	public static void main(String[] args) throws Exception {

		YYDSSDKLibrary lib = YYDSSDKLibraryFactory.getSDKLibrary();

		lib.LPRYYDSLoadInfo(
				getPointer("admin"),
				getPointer("admin"),
				new byte[2]);
		NativeLong nv = lib.LPRYYDSClient_Open(getPointer("192.168.50.168"), (short) 8857  ,getPointer("admin") ,getPointer("admin"));

		System.out.println(nv.longValue());

		// A positive handle is taken as a successful Open; the pause gives the device time before
		// the first request.
		if (nv.longValue() > 0) {
			Thread.sleep(1000);
			// 设置加密
			TNetEncyptoPara param = new TNetEncyptoPara();
			int rx = lib.LPRYYDSClient_GetEncryptoPara(nv, param);
			System.out.println("LPRYYDSClient_GetEncryptoPara-->" + rx);
			System.out.println("LPRYYDSClient_GetEncryptoPara_result-->" + param);

			TNetEncyptoPara_Ret reg = new TNetEncyptoPara_Ret();
			param.level = 0;
			param.checkcode = 0;
			Arrays.fill(param.key, (byte)'A');
			// Local-time milliseconds divided by 1000 give Unix seconds cast to int; for example
			// 1,700,000,000,000 ms becomes 1,700,000,000, below the int limit of 2,147,483,647.
			param.startTime = (int) (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2021-10-08 21:32:48").getTime() / 1000L);
			param.endTime = (int) (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-07 23:59:50").getTime() / 1000L);
			rx = lib.LPRYYDSClient_SetEncryptoPara(nv, param, reg);
			System.out.println("LPRYYDSClient_SetEncryptoPara-->" + rx);
			System.out.println("LPRYYDSClient_SetEncryptoPara_ret-->" + reg.ret);
		}


		// Sleeping 2,000,000 ms, about 33 minutes, keeps the JVM and any native threads alive.
		Thread.sleep(2000000);

		System.out.println(lib);
	}


	private static Pointer  getPointer(String v) {
		// Appends a zero byte so native code sees a C string; "admin" becomes 6 bytes in the
		// platform default charset, copied into exactly sized native Memory.
		byte[] ev = (v + "\0").getBytes();
		Memory m = new Memory(ev.length);
		m.write(0, ev, 0, ev.length);
		return m;
	}

	/**
	 * 从字节数组中读取位于offset到offset + maxLength之间的字符串，使用GBK编码，在遇到\0字符时，标识读取结束
	 *
	 * @param bytes
	 * @param offset
	 * @param maxLength
	 * @return String
	 */
	static String getString(byte[] bytes, int offset, int maxLength) {
		return getString(bytes, offset, maxLength, "GBK");
	}

	/**
	 * 从字节数组中读取位于offset到offset + maxLength之间的字符串，使用charset编码，在遇到\0字符时，标识读取结束
	 *
	 * @param bytes
	 * @param offset
	 * @param maxLength
	 * @param charset
	 * @return String
	 */
	static String getString(byte[] bytes, int offset, int maxLength, String charset) {
		// Example: bytes 41 42 00 43 with offset 0 and maxLength 4 give len 2 and "AB". If offset
		// plus maxLength runs past the array end, ArrayIndexOutOfBoundsException is thrown unless
		// a zero byte comes first.
		int len = 0;
		for (int i = offset, end = offset + maxLength; i < end; i++)
			if (bytes[i] != (byte) 0)
				len++;
			else
				break;
		if (len == 0)
			return "";
		if (charset != null && charset.length() != 0) {
			try {
				return new String(bytes, offset, len, charset);
			} catch (UnsupportedEncodingException e) {
				return new String(bytes, offset, len);
			}
		} else {
			return new String(bytes, offset, len);
		}
	}
}
