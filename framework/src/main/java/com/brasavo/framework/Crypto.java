/*
 * Two-method contract on whole byte arrays; each implementation chooses its algorithm and key.
 */
package com.brasavo.framework;

/**
 * 字节数据的加密和解密。
 */
public interface Crypto {

	byte[] encrypt(byte[] data);

	byte[] decrypt(byte[] data);
}
