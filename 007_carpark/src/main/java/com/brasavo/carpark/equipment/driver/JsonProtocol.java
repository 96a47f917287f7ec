/*
 * Reassembles whole JSON objects from a TCP byte stream whose reads can split one object or carry
 * several. parse is synchronized and keeps its progress in the fields across calls: a two-state
 * machine (skip bytes until '{', then collect), a brace depth, in-string and after-backslash
 * flags, and a fixed 10240-byte buffer. When the depth returns to zero, the bytes from the opening
 * '{' to its matching '}' go to JsonHandler.handleJson with offset 0, and then every field is
 * reset. The same reset drops a partial object after a 2-second timeout, on buffer overflow, or
 * when a backslash comes before a brace.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.internel.ServiceLog;

import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * 用于解析JSON协议数据(解析TCP流中的JSON包)
 * 
 *
 */
public class JsonProtocol {
	 /**
	  * 等待JSON对象的开始
	  */
	 private static final int WAIT_JSON_BEAN	= 0;
	 /**
	  * 等待JSON对象的结束
	  */
	 private static final int WAIT_JSON_END		= 1;
	 private static final byte JSON_BEGIN_START	= 123;	 	// 字符：{
	 private static final byte JSON_BEGIN_END	= 125;		// 字符：}
	 private static final byte quot				= 34;	// 英文中的"
	 private static final byte slash			= 92;	// 字符：\
	 /**
	  * Kept between parse calls, so an object split over several reads carries on where the last
	  * read stopped.
	  */
	 private volatile int status				= WAIT_JSON_BEAN;
	 private volatile int beginCount			= 0;		// JSON开始符{的计数器
	 /**
	  * Holds the current object from its '{' onward. It is reused for every object, so a handler
	  * must copy any bytes it keeps once handleJson returns.
	  */
	 private byte[] dataBuf						= new byte[10240];//数据缓冲区
	 private volatile int index					= 0;
	 /**
	  * Set once, when the opening '{' is seen, and not refreshed by later bytes, so the timeout
	  * covers the whole object rather than the gap between reads.
	  */
	 private volatile long waitEndNano;
	 // 标识当前是否处于字符串内，true:处于字符串内
	 private volatile boolean quotStart;
	 private volatile boolean slashStart		 = false;
	private static final long waitTimeoutNano    = TimeUnit.MILLISECONDS.toNanos(2000);

	 /**
	  * 解码报文
	  * 
	  * @param session
	  * @param buf 接收到的buffer
	  * @param  jsonHandler json数据处理接口
	  */
	 
     public synchronized void parse(IoSession session, IoBuffer buf, JsonHandler jsonHandler) {
        if(buf == null){
        	return;
        }
       
        // Checked only when a new read arrives. If '{"a":' came at t=0 and '1}' comes at t=2.5 s,
        // the partial object is dropped, and '1}' is then skipped as stray bytes.
        if(status == WAIT_JSON_END && (System.nanoTime() - waitEndNano > waitTimeoutNano)){
        	 status = WAIT_JSON_BEAN;
             index = 0;
             beginCount = 0;
             waitEndNano = 0;
             quotStart = false;
             slashStart = false;
             ServiceLog.getLog().warn("等待接收Tcp Json 完整数据超时, 这将丢弃之前接收到的数据");
        }
        
        // Saves where this read began, so the escaped-brace branch can rewind and log the whole
        // read.
        int bufOffset = buf.position();
        int bufLength = buf.limit();
        while (buf.hasRemaining()) {
            byte b = buf.get();
            switch (status) {
	            case WAIT_JSON_BEAN:
	                // Any other byte seen while waiting, such as whitespace between objects, is
	                // dropped.
	                if(JSON_BEGIN_START == b){
	                    beginCount = 1;
	                    dataBuf[index ++] = b;
	                    quotStart = false;
	                    slashStart = false;
	                    status = WAIT_JSON_END;
	                    waitEndNano = System.nanoTime();
	                }else{
	                	index = 0;
	                    beginCount = 0;
	                    quotStart = false;
	                    slashStart = false;
	                }
	                break;
	            case WAIT_JSON_END:
                	// The byte after a backslash is stored without touching quotes or depth. An
                	// escaped '{' or '}' instead abandons the partial object and the rest of this
                	// read.
                	if(slashStart){
                		slashStart = false;
                		dataBuf[index ++] = b;
                		if(b == JSON_BEGIN_START ||  b == JSON_BEGIN_END){
                			buf.position(bufOffset);
            				buf.limit(bufLength);
    	                	try{
    	                		byte[] zdata = new byte[buf.remaining()];
            					buf.get(zdata);
            					
            					// 重置解码标识
            					 status = WAIT_JSON_BEAN;
                                 index = 0;
                                 beginCount = 0;
                                 waitEndNano = 0;
                                 quotStart = false;
                                 slashStart = false;
    	                		System.out.println("丢弃json数据：错误的数据："+new String(zdata,0, zdata.length));
    	                	}catch(Throwable ignore){
    	                	}
                			return;
                		}
                	}else if(b == slash){
                		slashStart = !slashStart;
                		dataBuf[index ++] = b;
                	}else if(b == quot){
                		quotStart = !quotStart;
                		dataBuf[index ++] = b;
                	}else if(b == JSON_BEGIN_START){
                		// Braces inside a string leave the depth alone. For {"a":"}"} the quoted
                		// '}' is ignored, and the last '}' takes the depth from 1 to 0, delivering
                		// 9 bytes.
                		if (!quotStart) {
                			beginCount++;
                		}
                		dataBuf[index ++] = b;
                	}else if(b == JSON_BEGIN_END){
                   		if (!quotStart) {
                			beginCount--;
                		}
                   		dataBuf[index ++] = b;
                   		// The finally block resets state even if the handler throws, so the next
                   		// object starts cleanly.
                   		if(beginCount == 0){
                   			//Last char
                   			try{
                   				if (jsonHandler != null) {
                   					jsonHandler.handleJson(session,dataBuf, 0, index);
                   				}
                   			}finally{
								// 重置解码标识
								status = WAIT_JSON_BEAN;
								index = 0;
								beginCount = 0;
								waitEndNano = 0;
								quotStart = false;
								slashStart = false;
							}
                   		}
                	}else{
                		dataBuf[index ++] = b;
                	}
                	 
                	// Checked after each store, so at most 10240 bytes are collected. An object
                	// that reaches that length is dropped, and scanning waits for a new '{'.
                	if(index >= dataBuf.length){
                		  // 重置解码标识
   					 	status = WAIT_JSON_BEAN;
	                     index = 0;
	                     beginCount = 0;
	                     waitEndNano = 0;
	                     quotStart = false;
	                     slashStart = false;
	                     ServiceLog.getLog().warn("json 接收缓冲区上限，丢弃之前接收到的数据");
                	}
	            	break;
	            default:
	            	// 重置解码标识
					 status = WAIT_JSON_BEAN;
                     index = 0;
                     beginCount = 0;
                     waitEndNano = 0;
                     quotStart = false;
                     slashStart = false;
	            	break;
            }
        }
    }
     
     /**
     * 定义json接收接口，需要自定义实现
     *
     */
    public static interface JsonHandler {
        /**
         * 接受了Json数据
         * @param session 当前session
         * @param data json数据
		 * @param offset 偏移量
		 * @param off 数据长度
         */
        void handleJson(IoSession session, byte[] data, int offset, int off);
    }
}
