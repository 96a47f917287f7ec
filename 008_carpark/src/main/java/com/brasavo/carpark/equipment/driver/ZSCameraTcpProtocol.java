/*
 * Frames and unframes messages sent to the camera over TCP. Each frame is 'V', 'Z', one type byte,
 * one sequence byte, a 4-byte big-endian length, and then that many payload bytes. parse runs a
 * byte-at-a-time state machine whose fields last between calls, so a frame split across several
 * buffers is put back together. Each complete frame is passed to a handler as a ZSCameraPackage.
 * The static methods build a package from an object serialized as JSON and then encode it into a
 * buffer ready for sending.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.proxy.utils.ByteUtilities;

/**
 * protocol<br>
 * 2ByteSign(V,Z)+1ByteDataType+1ByteSeq+4ByteContentLength+ContentLengthByteData 
 *
 */
public class ZSCameraTcpProtocol{
	/**
	 * The states follow the order of the frame fields, from the 'V' byte to the payload.
	 */
	private final static int WAIT_V = 0;
	private final static int WAIT_Z = 1;
	private final static int WAIT_DATA_TYPE = 2;
	private final static int WAIT_P_SEQ=3;
	private final static int WAIT_DATA_LEN = 4;
	private final static int WAIT_DATA = 5;
	
	public final static byte V_VALUE=(byte)'V';
	public final static byte Z_VALUE=(byte)'Z';
	
	/**
	 * 5 × 1024 × 1024 = 5,242,880 bytes is the largest payload that will be accepted.
	 */
	private final static int maxDataLen=1024*1024*5;
	
	/**
	 * The parser always sets offset 0 and a length equal to the array length. A heartbeat has null
	 * data and length 0.
	 */
	public static class ZSCameraPackage{
		private int dataOffset;
		private int dataLen;
		private byte[] data;
		private byte seq;
		private byte dataType;
		
		public int getDataOffset() {
			return dataOffset;
		}
		
		public void setDataOffset(int dataOffset) {
			this.dataOffset = dataOffset;
		}
		
		public int getDataLen() {
			return dataLen;
		}
		
		public void setDataLen(int dataLen) {
			this.dataLen = dataLen;
		}
		
		public byte[] getData() {
			return data;
		}
		
		public void setData(byte[] data) {
			this.data = data;
		}
		
		public byte getSeq() {
			return seq;
		}
		
		public void setSeq(byte seq) {
			this.seq = seq;
		}
		
		public byte getDataType() {
			return dataType;
		}
		
		public void setDataType(byte dataType) {
			this.dataType = dataType;
		}
		
		/**
		 * Type 1 marks a heartbeat, the same value toSendPackage uses when there is no JSON
		 * object.
		 */
		public boolean isHeartBeat(){
			if(dataType==1){
				return true;
			}
			
			return false;
		}
		
	}
	
	public static interface ZSCameraPackageHandler{
		public void handlerPackage(ZSCameraPackage pkg) throws Exception;
	}
	
	/**
	 * These fields hold a partly read frame between parse calls. parse and clear are synchronized
	 * so one thread at a time changes them.
	 */
	private volatile int state=WAIT_V;
	private String logName;
	
	private byte dataType;
	private byte seq;
	private byte[] dataLenBytes=new byte[4];
	private int dataLenIndex=0;
	private byte[] data;
	private int dataIndex=0;
	
	public ZSCameraTcpProtocol(String logName){
		if(logName==null){
			logName="";
		}
		
		this.logName=logName;
	}
	
	/**
	 * seq and dataLenBytes are not reset here because WAIT_P_SEQ writes seq and resets
	 * dataLenIndex before the length bytes are read again.
	 */
	public synchronized void clear(){
		state=WAIT_V;
		dataType=0;
		dataLenIndex=0;
		dataIndex=0;
		data=null;
	}
	
	public synchronized void parse(IoBuffer buf,ZSCameraPackageHandler handler){
		if(buf==null){
			return;
		}
		
		// Limits the sync-error warnings to one per call, so a burst of junk bytes does not flood
		// the log.
		boolean logged =false;
		
		while(buf.hasRemaining()){
			byte b=buf.get();
			
			if(state==WAIT_V){
				// Bytes before the 'V' marker are dropped one at a time until a frame start is
				// found.
				if(b==V_VALUE){
					state=WAIT_Z;
				}
				else{
					state=WAIT_V;
					
					if(!logged){
						logged=true;
						ServiceLog.getLog().warn(logName+": Data parsing error! Data loss occurs\uff01expect:"+V_VALUE+", but is:"+b);
					}
				}
			}
			else if(state==WAIT_Z){
				// A byte other than 'Z' is skipped and the state stays WAIT_Z, so the parser keeps
				// looking for 'Z'.
				if(b==Z_VALUE){
					state=WAIT_DATA_TYPE;
				}
				else{
					if(!logged){
						logged=true;
						ServiceLog.getLog().warn(logName+": Data parsing error! Data loss occurs! expect:"+Z_VALUE+", but is:"+b);
					}
					
					continue;
				}
			}
			else if(state==WAIT_DATA_TYPE){
				dataType=b;
				state=WAIT_P_SEQ;
			}
			else if(state==WAIT_P_SEQ){
				seq=b;
				dataLenIndex=0;
				state=WAIT_DATA_LEN;
			}
			else if(state==WAIT_DATA_LEN){
				dataLenBytes[dataLenIndex++]=b;
				
				if(dataLenIndex==dataLenBytes.length){
					// The length is read big-endian. For example, bytes 00 00 01 00 give 256, and
					// 256 payload bytes are then expected.
					int dataLen=ByteUtilities.networkByteOrderToInt(dataLenBytes,0,dataLenBytes.length);
					
					// Length 0 is valid only for a heartbeat (type 1). Any other type is logged
					// and thrown away. In both cases the parser resets for the next frame.
					if(dataLen==0){
						try{
							if(dataType!=1){
								ServiceLog.getLog().warn(logName+": Data parsing error! Non heartbeat packet, data length is 0");
							}
							else{
								if(handler!=null){
									try{
										ZSCameraPackage p=new ZSCameraPackage();
										p.dataOffset=0;
										p.dataLen=dataLen;
										p.data=null;
										p.dataType=dataType;
										p.seq=seq;
										
										handler.handlerPackage(p);
									}catch(Exception e){
										ServiceLog.getLog().warn(logName+":Processing heartbeat data exception: "+e.getMessage(),e);
									}
								}
							}
						}finally{
							clear();
						}
					}
					else{
						// A length with the top bit set, such as first byte 0x80, reads as
						// negative and is rejected along with anything over 5 MiB. The frame
						// header is dropped and the parser goes back to looking for 'V'.
						if(dataLen<0||dataLen>maxDataLen){
							try{
								ServiceLog.getLog().warn(logName+": Data length error! The data length is too large: "+dataLen);
							}finally{
								clear();
							}
						}
						else{
							dataIndex=0;
							// The whole payload array is allocated at once from the length in the
							// header, which the maxDataLen check limits.
							data=new byte[dataLen];
							state=WAIT_DATA;
						}
					}
				}
			}
			else if(state==WAIT_DATA){
				data[dataIndex++]=b;
				
				// When the last payload byte arrives, the array itself is passed to the handler.
				// The array is not copied, and clear then drops the parser's reference to it.
				if(dataIndex==data.length){
					try{
						if(handler!=null){
							try{
								ZSCameraPackage p=new ZSCameraPackage();
								p.dataOffset=0;
								p.dataLen=data.length;
								p.data=data;
								p.dataType=dataType;
								p.seq=seq;
								
								handler.handlerPackage(p);
							}catch(Exception e){
								ServiceLog.getLog().warn(logName+":Handling application data exceptions: "+e.getMessage(),e);
							}
						}
					}finally{
						// Running clear in finally makes the next byte start a new frame, even if
						// the handler failed.
						clear();
					}
				}
			}
			else{
				// An unknown state resets the parser to looking for 'V'.
				this.clear();
			}
		}
	}
	
	/**
	 * Builds a package from a JSON object; a null object gives a heartbeat package.
	 * @param seq Request Sequence
	 * @return result package
	 */
	public static ZSCameraPackage toSendPackage(Object jsonObj,byte seq){
		byte[] data;
		if(jsonObj==null){
			data=null;
		}
		else{
			// The JSON uses the HTML-escaping Gson and is encoded as GB2312. If that encoding
			// fails, the platform default charset is used.
			String json=ServiceUtil.getHtmlEscapingGson().toJson(jsonObj);
			try{
				data=json.getBytes("GB2312");
			}catch(Exception ex){
				data=json.getBytes();
			}
		}
		
		ZSCameraPackage page=new ZSCameraPackage();
		page.data=data;
		page.dataOffset=0;
		// With no data the package becomes a heartbeat (type 1, length 0). Otherwise it is type 0
		// with the length of the encoded bytes.
		if(data==null){
			page.dataType=1;
			page.dataLen=0;
		}
		else{
			page.dataType=0;
			page.dataLen=data.length;
		}
		
		page.seq=seq;
		
		return page;
	}

	
	public static IoBuffer toSendBuf(ZSCameraPackage page){
		// An 8-byte header plus the payload. For example, a 10-byte payload gives an 18-byte
		// buffer and a heartbeat gives 8 bytes.
		int len=2+1+1+4+page.getDataLen();
		IoBuffer buf=IoBuffer.allocate(len);
		buf.put(V_VALUE);
		buf.put(Z_VALUE);
		buf.put(page.getDataType());
		buf.put(page.getSeq());
		// The length is written in 4 bytes, big-endian, which is the same order parse reads it in.
		byte[] lenBytes=ByteUtilities.intToNetworkByteOrder(page.getDataLen(),4);
		
		buf.put(lenBytes);
		// No payload is written for a heartbeat or empty package, so the frame is just the 8-byte
		// header.
		if(page.getData()!=null&&page.getDataLen()>0){
			buf.put(page.getData(),page.getDataOffset(),page.getDataLen());
		}
		
		// flip sets the limit to the bytes written and the position to 0, so the buffer can be
		// written to the session straight away.
		buf.flip();
		
		return buf;
	}
	
}
