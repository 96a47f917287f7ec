/*
 * Starts the transport by passing the command-line arguments to NativeTransport.main.
 */
package com.brasavo.screen.eq.drive;

import com.brasavo.nativetransport.NativeTransport;

public class MainTest {

    public static void main(String[] args) throws Exception {
        NativeTransport.main(args);
    }
}
