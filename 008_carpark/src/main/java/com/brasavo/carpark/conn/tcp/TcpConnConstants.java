/*
 * Makes the framework's TCP connection constants available under the carpark package without
 * adding anything.
 */
package com.brasavo.carpark.conn.tcp;

public class TcpConnConstants extends com.brasavo.framework.communication.tcp.TcpConnConstants{

}
