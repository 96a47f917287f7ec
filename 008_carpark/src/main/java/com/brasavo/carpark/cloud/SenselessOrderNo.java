/*
 * Packs a fee query id, a car park value and a host number into a compact order number string
 * prefixed with "L-", and unpacks such strings again. The public constructor derives the value
 * field, and toOrderNo builds the byte layout once and caches the text. The layout is the query
 * fee id, one flag byte, the value, then either a one-character prefix followed by a number or a
 * -1 marker followed by the raw host bytes. parse reverses this layout and returns null for any
 * text it cannot read.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.framework.BytesTool;

import java.util.Calendar;

public class SenselessOrderNo {

	public static String PREFIX = "L-";
	// 2020-01-01 00:00:00.000 in local time, base for the time based value
	private static long baseMillis;

	static {
		Calendar c = Calendar.getInstance();
		c.set(2020, 0, 1, 0, 0,0);
		c.set(Calendar.MILLISECOND, 0);
		baseMillis = c.getTimeInMillis();
	}

	private long queryFeeId;
	private String hostNo;
	private int value;
	private int carparkId;

	/**
	 * Cached encoded text, filled lazily by toOrderNo or copied from the input by parse.
	 */
	private String no;

	/**
	 * Used only by parse, which fills the fields through the setters.
	 */
	private SenselessOrderNo() {
	}

	public SenselessOrderNo(long queryFeeId, String hostNo, int carparkId) {
		super();
		this.queryFeeId = queryFeeId;
		this.hostNo = hostNo;
		this.carparkId = carparkId;
		// Car park 1 stores seconds since the base time instead of its id, so two orders for the
		// same fee id and host can still differ; for example, one day after the base gives 86400.
		// Any other id is stored as the value itself.
		if(carparkId==1) {	
			Calendar c = Calendar.getInstance();
			c.set(Calendar.MILLISECOND, 0);
			value = (int) ((c.getTimeInMillis()-baseMillis) / 1000L);
		}else {
			value = carparkId;
		}
	}

	@Override
	public String toString() {
		return toOrderNo();
	}
	public String toOrderNo() {
		// When parse built the object, this returns the original string unchanged rather than
		// re-encoding it.
		if(no==null||no.length()==0) {
			no = toOrderNo0();
		}
		return no;
	}
	
	private String toOrderNo0() {
		byte[] queryFeeIdBytes = BytesTool.LongToBytes(queryFeeId);
		byte[] valueBytes = BytesTool.intToBytes(value);
		byte[] hostNoBytes = null;
		try {
			String hostNoPrefix = hostNo.substring(0, 1);
			long hostNoNumber = Long.parseLong(hostNo.substring(1));
			byte prefixByte = hostNoPrefix.getBytes()[0];
			// A prefix byte of -1 would clash with the raw marker, and a non-ASCII prefix might
			// not come back as one byte. The number must also print back exactly: "P12" takes the
			// compact form, but "P012" falls back to raw bytes because 12 prints as "12".
			if (prefixByte != -1 && hostNoPrefix.charAt(0) < 0x80 && String.valueOf(hostNoNumber).equals(hostNo.substring(1))) {
				byte[] hostNoNumberBytes = BytesTool.LongToBytes(hostNoNumber);
				hostNoBytes = new byte[hostNoNumberBytes.length + 1];
				hostNoBytes[0] = prefixByte;
				System.arraycopy(hostNoNumberBytes, 0, hostNoBytes, 1, hostNoNumberBytes.length);
			}
		} catch (Exception e) {

		}
		if (hostNoBytes == null) {
			byte[] hostNoRawBytes = hostNo.getBytes();
			hostNoBytes = new byte[hostNoRawBytes.length + 1];
			hostNoBytes[0] = (byte) -1;
			System.arraycopy(hostNoRawBytes, 0, hostNoBytes, 1, hostNoRawBytes.length);
		}
		byte[] buffer = new byte[queryFeeIdBytes.length + 1 + valueBytes.length + hostNoBytes.length];

		int offset = 0;
		System.arraycopy(queryFeeIdBytes, 0, buffer, offset, queryFeeIdBytes.length);
		offset += queryFeeIdBytes.length;

		// The flag tells parse whether the value is a timestamp (1) or the car park id itself (0).
		buffer[offset++] =  (carparkId==1?(byte)1:(byte)0);
		
		System.arraycopy(valueBytes, 0, buffer, offset, valueBytes.length);
		offset += valueBytes.length;

		System.arraycopy(hostNoBytes, 0, buffer, offset, hostNoBytes.length);

		return PREFIX + BytesTool.compressBytes(buffer);
	}

	public static SenselessOrderNo parse(String no) {
		if (no == null || no.length() == 0) {
			return null;
		}
		if (!no.startsWith(PREFIX)) {
			return null;
		}	
		try {
			byte[] buffer = BytesTool.unCompress(no.substring(PREFIX.length()));
			int offset = 0;
			long queryFeeId = BytesTool.BytesToLong(buffer, offset);
			// These offsets assume 8 bytes for a long and 4 for an int from BytesTool.
			offset += 8;
			byte carparkFlag = buffer[offset++];
			int value = BytesTool.bytesToInt(buffer, offset);
			offset += 4;
		
			int carparkId;
			if(carparkFlag==0) {
				carparkId = value;
			}else if(carparkFlag==1) {
				carparkId = 1;
			}else {
				return null;
			}
			
			byte hostNoMode = buffer[offset++];
			String hostNo;
			if (hostNoMode == (byte) -1) {
				hostNo = new String(buffer, offset, buffer.length - offset);
			} else {
				if ((buffer.length - offset) == 8) {
					// In compact form the mode byte is the prefix character itself, so the prefix
					// is read one position back.
					String hostNoPrefix = new String(buffer, offset - 1, 1);
					long hostNoNumber = BytesTool.BytesToLong(buffer, offset);
					hostNo = hostNoPrefix + String.valueOf(hostNoNumber);
				} else {
					return null;
				}
			}
			SenselessOrderNo o = new SenselessOrderNo();
			o.setQueryFeeId(queryFeeId);
			o.setHostNo(hostNo);
			o.setValue(value);
			o.no = no;
			o.setCarparkId(carparkId);
			return o;
		} catch (Exception e) {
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
	 * Equality and hashing use the car park id, host number and query fee id but not the value.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + carparkId;
		result = prime * result + ((hostNo == null) ? 0 : hostNo.hashCode());
		result = prime * result + (int) (queryFeeId ^ (queryFeeId >>> 32));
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
