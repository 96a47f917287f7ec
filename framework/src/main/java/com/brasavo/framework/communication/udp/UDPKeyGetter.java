/*
 * Holds one Key fixed at construction and returns it from getKey.
 */
package com.brasavo.framework.communication.udp;

import java.security.Key;

/**
 * 提供 UDP 报文的对称密钥。
 */
public class UDPKeyGetter {

	private final Key key;

	public UDPKeyGetter(Key key) {
		this.key = key;
	}

	public Key getKey() {
		return key;
	}
}
