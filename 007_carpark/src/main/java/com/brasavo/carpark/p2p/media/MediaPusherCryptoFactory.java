/*
 * XORs every byte of a buffer in place with a single key byte. XOR with the same byte undoes
 * itself, so encrypt and decrypt share one routine.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.nio.ByteBuffer;

/**********************************************************************
 * *    描  述: 与媒体服务器的Cyrpto加密工厂方法实现
 **********************************************************************/
public class MediaPusherCryptoFactory implements CryptoFactory {
	
	/**
	 * Single byte applied to every data byte; set through setKey.
	 */
	private byte key;
	
	/**
	 * 与媒体服务器的Cyrpto加密工厂方法实现
	 */
	public MediaPusherCryptoFactory() {
		super();
	}
	
	/**
	 * 设置密钥
	 * @param keys 加密密钥
	 */
	public void setKey(byte[] keys) {
		int temp = 0x1;
		for (int i = 0; i < keys.length; i++) {
			temp = temp^keys[0];
		}
		this.key = (byte)temp;
	}
	
	/**
	 * 与媒体服务器的Cyrpto加密工厂方法实现
	 * 
	 * @param keys 加密密钥
	 */
	public MediaPusherCryptoFactory(byte[] keys) {
		super();
		this.setKey(keys);
	}
	
	/**
	 * 执行加解密工作
	 * 
	 * @param data 加密数据
	 * @return 加密以后的数据
	 */
	private ByteBuffer crypto(ByteBuffer data) {
		// Only the bytes between position and limit change. Both are saved and restored, so the
		// caller sees the same window, and the same buffer object is returned.
		int position = data.position();
		int limit = data.limit();
		while (data.hasRemaining()) {
			byte bt = data.get();
			bt = (byte) (bt ^ this.key);
			// Steps back over the byte just read, so put overwrites it in place.
			data.position(data.position() - 1);
			data.put(bt);
		}
		data.position(position);
		data.limit(limit);
		return data;
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer) {
		return crypto(encryptBuffer);
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer unencryptBuffer) {
		return crypto(unencryptBuffer);
	}
}
