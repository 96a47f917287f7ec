package com.brasavo.framework.transfer;

/**
 * 传输加解密器：对传输的文本进行加密和解密
 */
public interface TransferCrypto {

	/**
	 * @param originalText 明文
	 * @return 密文
	 */
	String encrypt(String originalText);

	/**
	 * @param encryptString 密文
	 * @return 明文
	 */
	String decrypt(String encryptString);

}
