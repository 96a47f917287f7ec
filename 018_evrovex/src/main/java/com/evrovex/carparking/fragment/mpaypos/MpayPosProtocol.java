/*
 * Splits a byte stream from a session into UTF-8 text frames, each ending with 0x0A, and passes
 * each complete frame to a message handler. parse copies bytes into a fixed 8192-byte cache while
 * holding a lock on the instance. parseData returns a string when 0x0A arrives after at least one
 * byte. Frames are collected during the locked pass and handed to hanleMessage only after the lock
 * is released, so handler code runs outside the lock.
 */
package com.evrovex.carparking.fragment.mpaypos;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class MpayPosProtocol {
	
	/**
	 * 码流的协议为
	 * {....data.......}(0x0A)
	 * 连续的结束符之间的空数据不处理
	 */
	
	private final byte[] cache = new byte[8192];
	private final static byte END = 0x0A;
	private volatile int cacheIndex = 0;
	private volatile long beginMills;
	
	public void parse(IoBuffer buffer, IoSession ioSession, MPayPosMessageHandler mpayPosMessageHandler) throws Exception {
		if(!buffer.hasRemaining()) {
			return;
		}
		
		// Holds null, a single String, or a List once a second frame appears.
		Object messages = null;
		
		synchronized (this) {
			if(cacheIndex > 0) {
				// Timed from the first byte of the pending partial frame, so bytes received at t=0
				// are dropped if the next call comes at t=3500.
				if(ServiceUtil.getServiceContext().currentTimeMillis() - beginMills > 3000) {
					ServiceLog.getLog().warn("The single packet reception timeout will discard the previously received data: " + BytesTool.byteArrayToHexString(cache, 0, cacheIndex));
					cacheIndex = 0;
				}
			}
			
			while(buffer.hasRemaining()) {
				byte b = buffer.get();
				if(cacheIndex == 0) {
					this.beginMills = ServiceUtil.getServiceContext().currentTimeMillis();
				}
				String msg;
				try {
					msg = parseData(b);
				} catch (Throwable e) {
					ServiceLog.getLog().warn(e.getMessage());
					this.cacheIndex= 0;
					// reset   IF EXCEED THE MAX SIZE, skip the rest of this frame and keep parsing
					while(buffer.hasRemaining() && buffer.get() != END) {
					}
					// The skip also consumes the terminator. If the buffer ends first, the
					// leftover bytes arrive in the next call and are parsed as a new frame.
					continue;
				}
				if(msg != null && msg.length() > 0) {
					if(cacheIndex != 0) {
						this.cacheIndex = 0;
					}
					
					if(messages == null) {
						messages = msg;
					} else {
						if(messages instanceof String) {
							List<String> sList = new LinkedList<>();
							sList.add((String) messages);
							sList.add(msg);
							messages = sList;
						} else if(messages instanceof List) {
							((List) messages).add(msg);
						} else {
							messages = msg;
						}
					}
				
				}
			}
		}
		
		if(messages == null) {
			return;
		} else {
			if(messages instanceof String) {
				this.hanleMessage((String) messages, ioSession, mpayPosMessageHandler);
			} else if(messages instanceof List) {
				List<String> sList = (List<String>) messages;
				for(String s : sList) {
					this.hanleMessage(s, ioSession, mpayPosMessageHandler);
				}
			} else {
				return;
			}
		}
		
	}
	
	private void hanleMessage(String message, IoSession ioSession, MPayPosMessageHandler mpayPosMessageHandler) {
		try {
			if(mpayPosMessageHandler != null && message != null && message.length()>0) {
				mpayPosMessageHandler.handleResponseMsg(ioSession, message);
			}
		} catch (Throwable e) {
			// Logged rather than thrown, so later frames of the same batch are still handled.
			ServiceLog.getLog().warn("Handle data exceptions", e);
		}
	}
	
	private String parseData(byte b) throws Exception{
		// Consecutive terminators return null, so empty frames are never delivered.
		if(b == END){
			if(cacheIndex<0){
				cacheIndex = 0;
				return null;
			}else if(cacheIndex == 0){
				return null;
			}else{
				String msg = new String(cache, 0, cacheIndex, StandardCharsets.UTF_8);
				cacheIndex = 0;
				return msg;
			}
		} else {
			// Checked before storing, so 8192 bytes fit and the 8193rd byte without a terminator
			// triggers the discard.
			if(cacheIndex>=cache.length){
				// 缓存已满，丢弃已接收的数据
				cacheIndex = 0;
				throw new IndexOutOfBoundsException("The data in a single packet is too large, exceeding the cache limit of "+cache.length+". This data will be discarded");
			}
			cache[cacheIndex++] = b;
			return null;
		}
	}

}
