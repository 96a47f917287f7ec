/*
 * Turns a byte stream from a MINA session into WizarPosPacket frames and turns packets back into
 * bytes. parse feeds each byte to a state machine that waits for the start byte, then collects the
 * 8-byte header, the content, the end byte and the check byte. Partial frames stay in cache
 * between calls, so one frame may span several buffers. That state lives in the instance, so one
 * instance serves one stream, and synchronized parse keeps concurrent calls from interleaving
 * bytes.
 */
package com.evrovex.carparking.fragment.wizarPos;

import com.brasavo.framework.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class WizarPosProtocol {

	private byte[] cache = new byte[1024];

	public static final byte
			STX = 2,
			ETX = 3,
			VERSION = 2;

	private static final int
			WAIT_STX = 0,
			WAIT_LEN = 1,
			WAIT_CONTENT = 2,
			WAIT_ETX = 3,
			WAIT_BCC = 4;

	private volatile int parseState = WAIT_STX;
	private volatile int cacheIndex = 0;
	private volatile int contentLength;
	private byte bcc;

	private void allocateCache(int contentLen){
		// Grows cache to the content length plus the 10 frame bytes and keeps the header bytes
		// already read; with the initial 1024 bytes, content of up to 1014 bytes needs no growth.
		int totaoLength = contentLength + 10;
		if(cache.length < totaoLength){
			byte[] tmp = new byte[totaoLength];
			System.arraycopy(cache, 0, tmp, 0, cacheIndex);
			cache = tmp;
		}
	}

	public synchronized void parse(IoBuffer buffer, IoSession ioSession, WizarPosPacketHandler wizarPosPacketHandler) throws Exception {
		while (buffer.hasRemaining()){
			// A handler error is logged and parsing goes on, but an exception from parseData ends
			// the loop with the rest of the buffer unread; by then the parser is already reset to
			// WAIT_STX.
			WizarPosPacket packet = parseData(buffer.get());
			if(packet != null && wizarPosPacketHandler != null){
				try {
					wizarPosPacketHandler.handle(packet, ioSession);
				}catch (Throwable ex){
					LogUtil.getLog().error(ex.getMessage(), ex);
				}
			}
		}
	}

	private WizarPosPacket parseData(byte data) throws Exception {
		switch (parseState){
			case WAIT_STX:
				// Bytes arriving before a start byte are dropped, and each start byte restarts the
				// frame.
				if(STX == data){
					contentLength = 0;
					cacheIndex = 0;
					cache[cacheIndex++] = data;

					this.parseState = WAIT_LEN;
				}
				break;
			case WAIT_LEN:
				cache[cacheIndex++] = data;
				// At 8 bytes the header is complete; its last two bytes hold the big-endian
				// content length.
				if(cacheIndex == 8){
					contentLength = (cache[6] & 0xFF) << 8;
					contentLength |= (cache[7] & 0xFF);

					if(contentLength == 0){
						this.parseState = WAIT_ETX;
					}
					else{
						this.allocateCache(contentLength);
						this.parseState = WAIT_CONTENT;
					}
				}
				break;
			case WAIT_CONTENT:
				cache[cacheIndex++] = data;
				contentLength--;
				if(contentLength == 0){
					this.parseState = WAIT_ETX;
				}
				break;
			case WAIT_ETX:
				if(ETX == data){
					cache[cacheIndex++] = data;
					this.parseState = WAIT_BCC;
				}
				else{
					contentLength = 0;
					cacheIndex = 0;
					this.parseState = WAIT_STX;
					throw new Exception("Parsing error, Invalid EXT: " + Integer.toHexString(data & 0xFF));
				}
				break;
			case WAIT_BCC:
				cache[cacheIndex++] = data;
				// cacheIndex now counts the check byte too, so length cacheIndex - 2 runs from
				// byte 1 up to the end byte. For an empty 10-byte frame that covers bytes 1 to 8,
				// the same span toSendBytes uses.
				this.bcc = getBcc(cache, 1, cacheIndex - 2);
				if(this.bcc != data){
					contentLength = 0;
					cacheIndex = 0;
					this.parseState = WAIT_STX;
					throw new Exception(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date())
							+": Parsing error, BCC verification failed, expected: "
							+ Integer.toHexString(this.bcc & 0xFF)
							+ ", actual: " + Integer.toHexString(data & 0xFF));
				}

				//parse
				WizarPosPacket packet = new WizarPosPacket(cache, 0);
				contentLength = 0;
				cacheIndex = 0;
				this.parseState = WAIT_STX;

				return packet;
		}

		return null;
	}

	/**
	 * 计算bcc，即从offset开始length个字节全部异或的结果
	 */
	public static byte getBcc(byte[] data, int offset, int length){
		byte bcc = 0;
		int end = offset + length;
		for(int i=offset; i<end; i++){
			bcc ^= data[i];
		}

		return bcc;
	}

	public static byte[] toSendBytes(WizarPosPacket packet) {
		int offset = 0;

		int cLen = packet.getContentLength();
		int seq = packet.getCtrl_seq();
		byte[] buf = new byte[10 + cLen];

		buf[offset++] = (byte)packet.getStx();
		buf[offset++] = (byte)packet.getVersion();
		buf[offset++] = (byte)packet.getCtrl_cmd();
		buf[offset++] = (byte)packet.getCtrl_res();
		
		buf[offset++] = (byte)(seq >> 8);
		buf[offset++] = (byte)seq;
		buf[offset++] = (byte)(cLen >> 8);
		buf[offset++] = (byte)cLen;
		if(cLen > 0){
			System.arraycopy(packet.getContent(), packet.getContentOffset(), buf, offset, cLen);
			offset += cLen;
		}
		buf[offset++] = (byte)packet.getExt();
		// offset sits just past the end byte, so the check byte XORs bytes 1 to offset-1 and
		// leaves out the start byte.
		byte code = getBcc(buf, 1, offset - 1);
		buf[offset++] = code;

		return buf;
	}

}
