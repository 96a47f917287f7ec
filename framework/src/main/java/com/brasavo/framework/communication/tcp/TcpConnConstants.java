package com.brasavo.framework.communication.tcp;

/**
 * TCP 连接的常量；各应用以自己的包名继承它。
 */
public class TcpConnConstants {
}
