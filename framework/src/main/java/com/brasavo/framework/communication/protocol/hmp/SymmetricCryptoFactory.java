/*
 * Encrypts and decrypts whole buffers with a key fetched from a UDPKeyGetter on every call,
 * building a fresh Cipher each time so no cipher object is shared.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.udp.UDPKeyGetter;

import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * 以对称密钥（按密钥自己的算法）加解密。
 */
public class SymmetricCryptoFactory implements CryptoFactory {

	private final UDPKeyGetter keyGetter;

	public SymmetricCryptoFactory(UDPKeyGetter keyGetter) {
		this.keyGetter = keyGetter;
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer unencryptBuffer) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, unencryptBuffer);
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, encryptBuffer);
	}

	private ByteBuffer crypt(int mode, ByteBuffer in) throws Exception {
		Key key = keyGetter.getKey();
		// The transformation is only the key's algorithm name, so mode and padding are the
		// provider's defaults for that algorithm.
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(mode, key);
		// getOutputSize gives an upper bound; the flip trims the buffer to the bytes doFinal
		// actually wrote.
		ByteBuffer out = ByteBuffer.allocate(cipher.getOutputSize(in.remaining()));
		cipher.doFinal(in, out);
		out.flip();
		return out;
	}
}
