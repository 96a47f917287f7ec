/*
 * Frames and unframes camera messages carried over a TCP byte stream in MINA IoBuffers. A frame is
 * the two marker bytes V_VALUE and Z_VALUE, a type byte, a sequence byte, a 4-byte big-endian
 * length, then that many payload bytes. parse is a byte-at-a-time state machine whose
 * partial-frame state lives in instance fields, so a frame split across reads is rebuilt, and one
 * instance belongs to one stream. Each completed frame goes to the handler, after which clear
 * resets the machine. For sending, toSendPackage turns an object into JSON bytes and toSendBuf
 * writes header and payload.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.proxy.utils.ByteUtilities;

public class ZSCameraTcpProtocol 
{
	
	/**
	 * 5 × 1024 × 1024 = 5,242,880 bytes; parse rejects any declared length above this.
	 */
	private static final int maxDataLen= 1024 * 1024 * 5;//最大数据长度
	
	/**
	 * data may be null for a zero-length heartbeat; dataOffset and dataLen select the payload
	 * slice that toSendBuf writes.
	 */
	public static class ZSCameraPackage
	{
		private byte dataType;
		private byte seq;
		private byte[] data;
		private int dataOffset;
		private int dataLen;
		public int getDataOffset()
		{
			return dataOffset;
		}
		public void setDataOffset(int dataOffset)
		{
			this.dataOffset = dataOffset;
		}
		public int getDataLen()
		{
			return dataLen;
		}
		public void setDataLen(int dataLen)
		{
			this.dataLen = dataLen;
		}
		public byte[] getData()
		{
			return data;
		}
		public void setData(byte[] data)
		{
			this.data = data;
		}
		public byte getSeq()
		{
			return seq;
		}
		public void setSeq(byte seq)
		{
			this.seq = seq;
		}
		public byte getDataType()
		{
			return dataType;
		}
		public void setDataType(byte dataType)
		{
			this.dataType = dataType;
		}
		
		/**
		 * Type 1 is what parse passes on for zero-length frames and what toSendPackage sets when
		 * there is no payload.
		 */
		public boolean isHeartBeat()
		{
			if(dataType == 1)
				return true;
			return false;
		}
		
	}

	public static interface ZSCameraPackageHandler
	{
		void handlerPackage(ZSCameraPackage pkg) throws Exception;
	}
	
	
	/**
	 * Listed in the order the frame fields arrive on the wire.
	 */
	private static final int WAIT_V = 0;
	private static final int WAIT_Z= 1;
	private static final int WAIT_DATA_TYPE = 2;
	private static final int WAIT_P_SEQ  = 3;
	private static final int WAIT_DATA_LEN  = 4;
	private static final int WAIT_DATA= 5;
	
	public static final byte V_VALUE = 0x56;
	public static final byte Z_VALUE = 0x5A;
		
	//状态
	private volatile int state = WAIT_V;
	/**
	 * These fields carry a partly read frame from one parse call to the next.
	 */
	private byte dataType;
	private byte seq;
	private byte[] dataLenBytes = new byte[4];
	private int dataLenIndex = 0;
	private byte[] data;
	private int dataIndex= 0;
	
	private String logName;
	
	/**
	 * A null name becomes "" so log lines get an empty prefix instead of "null".
	 */
	public ZSCameraTcpProtocol(String logName)
	{
		if(logName == null)
			logName = "";
		this.logName = logName;
	}
	
	//清除
	public synchronized void clear()
	{
		state = WAIT_V;
		dataType = 0;
		dataLenIndex = 0;
		dataIndex = 0;
		data = null;
	}
	
	//解析数据,完了后清空
	public synchronized void parse(IoBuffer buf, ZSCameraPackageHandler handler)
	{
		// A null buffer is ignored and any partial frame is kept.
		if(buf ==null)
			return;
		
		byte b;
		// Limits resync warnings to one per parse call, however many bytes are skipped.
		boolean logged = false;
		while(buf.hasRemaining())
		{
			b = buf.get();
			
			// Bytes are dropped until a V_VALUE appears, which resynchronises after lost data.
			if(state == WAIT_V)
			{
				if(b != V_VALUE)
				{
					state = WAIT_V;
					if(!logged)
					{
						logged = true;
						ServiceLog.getLog().warn(logName+": 数据解析错误！出现数据丢失！期待:"+V_VALUE+",但是为:"+b);
					}
					continue;
				}
				state = WAIT_Z;
			}else if(state == WAIT_Z)
			{
				// On a mismatch the state stays WAIT_Z, so bytes are skipped until a Z_VALUE
				// arrives.
				if(b != Z_VALUE)
				{
					if(!logged)
					{
						logged = true;
						ServiceLog.getLog().warn(logName+": 数据解析错误！出现数据丢失！期待:"+Z_VALUE+",但是为:"+b);
					}
					continue;
				}
				state = WAIT_DATA_TYPE;
			}else if(state == WAIT_DATA_TYPE)
			{
				dataType = b;
				state = WAIT_P_SEQ;
			}else if(state == WAIT_P_SEQ)
			{
				seq = b;
				// Resets the length index so the next four bytes fill dataLenBytes from the start.
				dataLenIndex = 0;
				state = WAIT_DATA_LEN;
			}else if(state == WAIT_DATA_LEN)
			{
				dataLenBytes[dataLenIndex++] = b;
				if(dataLenIndex ==dataLenBytes.length)
				{
					// Big-endian: bytes 00 00 01 00 give 256.
					int dataLen = ByteUtilities.networkByteOrderToInt(dataLenBytes, 0, dataLenBytes.length);
					// Only type 1 is passed on when the length is zero. continue still runs the
					// finally block, so clear resets the state for the next frame.
					if(dataLen == 0)
					{
						//普通心跳包
						try
						{
							if(dataType == 1)
							{
								if(handler != null)
								{
									try
									{
										ZSCameraPackage p = new ZSCameraPackage();
										p.dataOffset = 0;
										p.dataLen = dataLen;
										p.data = null;
										p.dataType = dataType;
										p.seq = seq;
										handler.handlerPackage(p);
									}catch(Exception e)
									{
										//绝对不能影响后续数据
										ServiceLog.getLog().warn(logName+":处理数据异常: "+e.getMessage(),e);
									}
								}	
							}else
								ServiceLog.getLog().warn(logName+": 数据解析错误！非心跳包,数据长度为0");
							continue;
						}finally
						{
							clear();
						}
					}
					
					// A negative value comes from a set top bit, for example a first length byte
					// of 0x80 or higher.
					if(dataLen < 0 || dataLen > maxDataLen)//大于5M
					{
						try
						{
							ServiceLog.getLog().warn(logName+": 数据长度错误！数据长度过大,长度: "+dataLen);
							continue;
						}finally
						{
							clear();
						}
					}
					
					//创建
					dataIndex = 0;
					// A new array is made for each frame, and clear drops the reference
					// afterwards, so a handler may keep the array it receives.
					data = new byte[dataLen];
					state = WAIT_DATA;
				}
				
			}else if(state == WAIT_DATA)
			{
				data[dataIndex++] = b;
				// The frame is complete; handler exceptions are logged and the state is always
				// cleared, so a failing handler does not break later frames.
				if(dataIndex == data.length)
				{
					//处理
					try
					{
						if(handler != null)
						{
							ZSCameraPackage p = new ZSCameraPackage();
							p.dataOffset = 0;
							p.dataLen = data.length;
							p.data = data;
							p.dataType = dataType;
							p.seq = seq;
							handler.handlerPackage(p);
						}
					}catch(Exception e)
					{
						//绝对不能影响后续数据
						ServiceLog.getLog().warn(logName+":处理应用数据异常: "+e.getMessage(),e);
					}finally
					{
						clear();
					}
					
				}
			}else
			{
				//不可能，出错，重置状态
				clear();
				continue;
			}
				
		}

	}
	
	/**
	 * Uses GB2312 as the default payload charset.
	 */
	public static ZSCameraPackage toSendPackage(Object jsonObj,byte seq)
	{
		return toSendPackage(jsonObj,seq,"GB2312");
	}
	
	public static ZSCameraPackage toSendPackage(Object jsonObj,byte seq,String charset)
	{
		byte[] data = null;
		// A null object produces a heartbeat: type 1 with length 0.
		if(jsonObj != null) {
			String json = ServiceUtil.getHtmlEscapingGson().toJson(jsonObj);
			try
			{
				// If the charset name is unsupported, the platform default encoding is used
				// instead.
				data = json.getBytes(charset);
			}catch(Exception e)
			{
				data = json.getBytes();
			}
		}
		
		ZSCameraPackage page = new ZSCameraPackage();
		page.data = data;
		page.dataOffset = 0;
		if(data== null) {
			page.dataType = 1;
			page.dataLen= 0;
		}else {
			page.dataType = 0;
			page.dataLen= data.length;
		}
		page.seq= seq;
		
		return page;
	}

	
	public static IoBuffer toSendBuf(ZSCameraPackage page)
	{
		// 8 header bytes are the two markers, type, sequence and the 4-byte length; a 100-byte
		// payload gives 108.
		int len = 8+page.getDataLen();
		IoBuffer buf = IoBuffer.allocate(len);
		buf.put(V_VALUE);
		buf.put(Z_VALUE);
		
		buf.put(page.getDataType());
		buf.put(page.getSeq());
		
		byte[] lenBytes = ByteUtilities.intToNetworkByteOrder(page.getDataLen(), 4);
		buf.put(lenBytes);
		
		// Heartbeats write only the header.
		if(page.getData() != null && page.getDataLen() >0)
			buf.put(page.getData(),page.getDataOffset(),page.getDataLen());
		
		// flip sets the limit to the bytes written and the position to 0, so the buffer is ready
		// to be sent.
		buf.flip();
		return buf;
	}
	
}
