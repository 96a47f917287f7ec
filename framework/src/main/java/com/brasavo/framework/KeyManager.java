package com.brasavo.framework;

import java.security.Key;

/**
 * 按名称管理密钥。
 */
public interface KeyManager {

	/**
	 * @return 名称对应的密钥，没有时为null
	 */
	Key getKey(String keyName);
}
