/*
 * Entry point that passes its arguments straight to NativeTransport.main.
 */
package com.brasavo.camera.drive.ice;

import com.brasavo.nativetransport.NativeTransport;

public class Test {

	public static void main(String[] args) throws Exception {
		NativeTransport.main(args);
	}
}
