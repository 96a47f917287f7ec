/*
 * Encrypts and decrypts byte arrays with the Serpent cipher from Bouncy Castle. Both directions go
 * through process, which builds a fresh cipher per call, so calls share no cipher state. setKey
 * must be called first.
 */
package com.brasavo.framework.impl;

import com.brasavo.framework.Crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Serpent分组密码（ECB，PKCS7填充）的 {@link Crypto}，密钥最长32字节。
 */
public class JSerpentCrypto implements Crypto {

	private byte[] key;

	public void setKey(byte[] key) {
		// Copied, so later changes to the caller's array leave the key unchanged.
		this.key = key.clone();
	}

	@Override
	public byte[] encrypt(byte[] data) {
		return process(true, data);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return process(false, data);
	}

	private byte[] process(boolean encrypt, byte[] data) {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SerpentEngine(), new PKCS7Padding());
		cipher.init(encrypt, new KeyParameter(key));
		// getOutputSize is an upper bound; on decrypt, removing the padding makes the result
		// shorter, hence the trim below. For example, 20 bytes encrypt to 32, and those 32 decrypt
		// back to 20.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		try {
			len += cipher.doFinal(out, len);
		} catch (Exception e) {
			// A padding failure on decrypt, as from a wrong key or damaged data, surfaces here and
			// is rethrown unchecked.
			throw new RuntimeException(e.getMessage(), e);
		}
		if (len == out.length) {
			return out;
		}
		byte[] r = new byte[len];
		System.arraycopy(out, 0, r, 0, len);
		return r;
	}
}
