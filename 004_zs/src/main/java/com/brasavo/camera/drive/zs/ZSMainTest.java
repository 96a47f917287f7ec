/*
 * Entry point that hands the command-line arguments directly to NativeTransport.main.
 */
package com.brasavo.camera.drive.zs;

import com.brasavo.nativetransport.NativeTransport;

public class ZSMainTest {
	public static void main(String[] args) throws Exception {
		//启动程序
		NativeTransport.main(args);
	}
}
