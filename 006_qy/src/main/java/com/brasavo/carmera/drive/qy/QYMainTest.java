/*
 * Launches the native transport, passing all command-line arguments unchanged to
 * NativeTransport.main.
 */
package com.brasavo.carmera.drive.qy;

import com.brasavo.nativetransport.NativeTransport;

public class QYMainTest {

	public static void main(String[] args) throws Exception {
		NativeTransport.main(args);
	}
}
