/*
 * Packs a parking order's query-fee id, a carpark marker value and a host number into a compact
 * byte layout, compresses it and puts PREFIX in front. parse reverses this to rebuild an instance.
 * The constructor fixes value, which is either elapsed seconds or the carpark id. toOrderNo builds
 * the string once and caches it in no. parse fills a fresh instance through the private
 * constructor and keeps the input string as no. equals and hashCode compare only carparkId, hostNo
 * and queryFeeId.
 */
package com.brasavo.carpark;

import com.brasavo.framework.BytesTool;

import java.util.Calendar;

public class SenselessOrderNo 
{
	public static String PREFIX="L-";
	/**
	 * Epoch milliseconds of the fixed local-time instant set below; for carpark 1, value counts
	 * whole seconds from this point.
	 */
	private static long baseTime;
	
	static
	{
		Calendar calendar=Calendar.getInstance();
		calendar.set(2020, 0, 1, 0, 0, 0);
		// Calendar.set leaves milliseconds at the current time's value, so they are zeroed here to
		// make the base exact.
		calendar.set(Calendar.MILLISECOND, 0);
		baseTime=calendar.getTimeInMillis();
	}
	
	private String no;
	private long queryFeeId;
	private String hostNo;
	/**
	 * Seconds since baseTime when carparkId is 1, otherwise a copy of carparkId; the packed flag
	 * byte tells parse which meaning applies.
	 */
	private int value;
	private int carparkId;
	
	/**
	 * Used only by parse, which sets every field directly.
	 */
	private SenselessOrderNo()
	{
		
	}
	
	public SenselessOrderNo(long queryFeeId,String hostNo,int carparkId)
	{
		this.queryFeeId=queryFeeId;
		this.hostNo=hostNo;
		this.carparkId=carparkId;
		if(carparkId==1)
		{
			Calendar calendar=Calendar.getInstance();
			// Truncating to whole seconds before subtracting keeps value an exact second count,
			// e.g. 90.7 s after the base gives 90.
			calendar.set(Calendar.MILLISECOND, 0);
			this.value=(int) ((calendar.getTimeInMillis()-baseTime)/1000);
		}
		else
			this.value=carparkId;
	}
	
	public String toString()
	{
		return toOrderNo();
	}
	
	public String toOrderNo()
	{
		// Built on the first call and reused; for a parsed instance no already holds the input
		// string, so that exact string is returned.
		if(no==null || no.length()==0)
			no=toOrderNo0();
		return no;
	}
	
	private String toOrderNo0()
	{
		/*
		 * 将二进制打包成如下格式
		 * 0~7  :queryFeeId
		 * 8    :carparkId为1时为1，否则为0
		 * 9~12 :carparkId为1时为2020-1-1 00:00:00到当前经过的秒数，否则为carparkId
		 * 13~  :hostNo首字符后为数字时，为首字符的字节加上数字部分的8个字节；否则为0xff加上hostNo的字节数组
		 */
		byte[] tempBytes,tempBytes2;
		tempBytes=BytesTool.LongToBytes(queryFeeId);
		tempBytes2=BytesTool.intToBytes(value);
		byte[] hostNoBytes;
		try{
		String prefix2=hostNo.substring(0,1);
		long t=Long.parseLong(hostNo.substring(1));//如果不是数字会抛出异常,t有可能是负数
		byte prefix=prefix2.getBytes()[0];
		// The compact form is used only when the first char is ASCII, its byte is not the raw-form
		// marker 0xff, and the digits round-trip exactly. For example, A123 packs as 'A' plus the
		// 8 bytes of 123. A0123 fails the check because 123 prints as 123, so it takes the raw
		// form and its leading zero survives parse.
		if(prefix!=(byte) 255 && prefix2.charAt(0)<0x80 && String.valueOf(t).equals(hostNo.substring(1)))
		{
			byte[] sbs=BytesTool.LongToBytes(t);
			hostNoBytes=new byte[sbs.length+1];
			hostNoBytes[0]=prefix;
			System.arraycopy(sbs, 0, hostNoBytes, 1, sbs.length);
		}
		else
			hostNoBytes=null;
		}catch(Exception ex)
		{
			hostNoBytes=null;
		}
		// Any exception above lands here, e.g. a one-character hostNo whose empty tail fails
		// parseLong. This raw form is the 0xff marker followed by hostNo's bytes in the default
		// charset.
		if(hostNoBytes==null)
		{
			byte[] sbs=hostNo.getBytes();
			hostNoBytes=new byte[sbs.length+1];
			hostNoBytes[0]=(byte) 255;
			System.arraycopy(sbs, 0, hostNoBytes, 1, sbs.length);
		}
		byte[] desBytes=new byte[tempBytes.length+1+tempBytes2.length+hostNoBytes.length];
		int idx=0;
		
		System.arraycopy(tempBytes, 0, desBytes, idx, tempBytes.length);
		idx+=tempBytes.length;
		// Flag byte between id and value; parse rejects anything other than 0 or 1.
		desBytes[idx++]=(byte) (this.carparkId==1?1:0);
		System.arraycopy(tempBytes2, 0, desBytes, idx, tempBytes2.length);
		idx+=tempBytes2.length;
		System.arraycopy(hostNoBytes, 0, desBytes, idx, hostNoBytes.length);
		return PREFIX+BytesTool.compressBytes(desBytes);
	}
	
	public static SenselessOrderNo parse(String no)
	{
		if(no==null || no.length()==0)
			return null;
		if(!no.startsWith(PREFIX))
			return null;
		byte[] sbs;
		try{
		// Assumes 8 bytes for the id and 4 for value, matching the packing offsets; a short or
		// corrupt array throws, and the catch below returns null.
		sbs=BytesTool.unCompress(no.substring(PREFIX.length()));
		int idx=0;
		long queryFeeId=BytesTool.BytesToLong(sbs, idx);
		idx+=8;
		byte usetype=sbs[idx++];
		int value=BytesTool.bytesToInt(sbs, idx);
		idx+=4;
		int carparkId;
		if(usetype==0)
			carparkId=value;
		else if(usetype==1)
			carparkId=1;
		else
			return null;
		String hostNo;
		// The first host byte is either the 0xff raw marker or the prefix character itself.
		usetype=sbs[idx++];
		if(usetype==(byte)255)
		{
		hostNo=new String(sbs,idx, sbs.length-idx);
		}
		else
		{
			// The compact host form must be exactly the 8-byte number after the prefix byte.
			if((sbs.length-idx)!=8)
			{
				return null;
			}
			// Reads the prefix back from the marker position, one byte before idx.
			String prefix=new String(sbs,idx-1, 1);
			long t=BytesTool.BytesToLong(sbs,idx);
			hostNo=prefix+String.valueOf(t);
		}
		SenselessOrderNo order=new SenselessOrderNo();
		order.queryFeeId=queryFeeId;
		order.hostNo=hostNo;
		order.value=value;
		order.no=no;
		order.carparkId=carparkId;
		return order;
		}catch(Exception ex)
		{
			return null;
		}
	}

	public long getQueryFeeId() {
		return queryFeeId;
	}

	public void setQueryFeeId(long queryFeeId) {
		this.queryFeeId = queryFeeId;
	}

	public String getHostNo() {
		return hostNo;
	}

	public void setHostNo(String hostNo) {
		this.hostNo = hostNo;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getCarparkId() {
		return carparkId;
	}

	public void setCarparkId(int carparkId) {
		this.carparkId = carparkId;
	}

	/**
	 * value and no are left out, so two instances that differ only in the timestamp value are
	 * equal; equals below matches this.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + carparkId;
		result = prime * result + ((hostNo == null) ? 0 : hostNo.hashCode());
		result = prime * result
				+ (int) (queryFeeId ^ (queryFeeId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SenselessOrderNo other = (SenselessOrderNo) obj;
		if (carparkId != other.carparkId)
			return false;
		if (hostNo == null) {
			if (other.hostNo != null)
				return false;
		} else if (!hostNo.equals(other.hostNo))
			return false;
		if (queryFeeId != other.queryFeeId)
			return false;
		return true;
	}
	
	
}
