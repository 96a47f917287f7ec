/*
 * Talks to a parking camera over TCP. Calls on port 8117 send a 32-byte little-endian header
 * (total length, then a command type), optionally followed by a payload, while reboot sends an
 * ONVIF SOAP request as plain HTTP to port 8080. Each network call opens its own socket, writes
 * one request, reads a reply and closes the socket in a finally block, so no connection state is
 * shared between calls. intToByteArray and byteArrayToInt build and parse the header fields, and
 * readPayload collects the bytes that follow a checked reply header. Replies that carry data are
 * accepted only when their type is the request type plus one and their total length is at least
 * the 32-byte header.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.framework.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Formatter;

public class ICECameraUtil 
{
	/**
	 * Namespace attribute lines placed inside the SOAP Envelope start tag; each ends with CRLF so
	 * they can be joined into the tag.
	 */
	public static String strOnvifXmlns = 	"xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\"\r\n" + 
			"xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\"\r\n" + 
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + 
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n" + 
			"xmlns:wsa5=\"http://www.w3.org/2005/08/addressing\"\r\n" + 
			"xmlns:tt=\"http://www.onvif.org/ver10/schema\"\r\n";
	
	/**
	 * Appends the device namespace and the closing '>' of the Envelope start tag, so it must be
	 * the last attribute text used in that tag.
	 */
	public static String strOnvifDeviceXmlns = strOnvifXmlns + "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">\r\n";
	
	/**
	 * Format string filled by reboot with the camera address, the body length and the body itself;
	 * the Host line always names port 8080.
	 */
	public static String strOnvifHdr = "POST / HTTP/1.1\r\n" +
			"Content-Type: application/soap+xml;charset=utf-8;\r\n" +
			"Host: %s:8080\r\n" +
			"Content-Length: %d\r\n" +
			"\r\n" +
			"%s";
	
	/**
	 * Complete SOAP envelope with an empty header and a device SystemReboot body, sent unchanged
	 * as the HTTP body.
	 */
	public static String strOnvifReboot = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
			"<SOAP-ENV:Envelope\r\n" + 
			strOnvifDeviceXmlns + "<SOAP-ENV:Header>\r\n" +
			"</SOAP-ENV:Header>\r\n" + 
			"<SOAP-ENV:Body>\r\n" +
			"<tds:SystemReboot>\r\n" +
			"</tds:SystemReboot>\r\n" +
			"</SOAP-ENV:Body>\r\n" + 
			"</SOAP-ENV:Envelope>";
	
	public static String[] strFilelist = new String[] {
			"0.g711a",
			"1.g711a",
			"2.g711a",
			"3.g711a",
			"4.g711a",
			"5.g711a",
			"6.g711a",
			"7.g711a",
			"8.g711a",
			"9.g711a",
			"10.g711a",
			"100.g711a",
			"1000.g711a",
			"year.g711a",
			"month.g711a",
			"date.g711a",
			"hour.g711a",
			"minute.g711a",
			"second.g711a",
			"yuan.g711a",
			"welcome.g711a",
			"welinr.g711a",
			"thsout.g711a",
			"readcdf.g711a",
			"cardbf.g711a",
			"cardaf.g711a",
			"cardend.g711a",
			"cardear.g711a",
			"readagain.g711a",
			"cardnuse.g711a",
			"cardloss.g711a",
			"cardedat.g711a",
			"entered.g711a",
			"exited.g711a",
			"park.g711a",
			"consume.g711a",
			"callin.g711a",
			"callout.g711a",
			"callbusy.g711a",
			"noanswer.g711a",
			"Errtime.g711a",
			"exitsub.g711a",
			"entersub.g711a",
			"exitmain.g711a",
			"netfail.g711a",
			"thsin.g711a",
			"thsouted.g711a",
			"lessmey.g711a",
			"nordcard.g711a",
			"notwork.g711a",
			"insertcard.g711a",
			"chargeagain.g711a",
			"takein.g711a",
			"takeout.g711a",
			"lestmey.g711a",
			"charge.g711a",
			"readOK.g711a",
			
			"Motorcycle.g711a",
			"SmallCar.g711a",
			"MiddleCar.g711a",
			"BigCar.g711a",
			"SpuCar.g711a",
			"PreDefCar.g711a",
			"NoAuthEnter.g711a",
			"WatchCard.g711a",
			"OperateCard.g711a",
			"ChsCarType.g711a",
			"tian.g711a",
			"takecard.g711a",
			"69.g711a",
			"70.g711a",
			"71.g711a",
			"72.g711a",
			"73.g711a",
			"74.g711a",
			"75.g711a"
	};
	
	public static int ICE_OSD_LOCATION_LEFT_TOP = 0;
	public static int ICE_OSD_LOCATION_RIGHT_TOP = 1;
	public static int ICE_OSD_LOCATION_LEFT_BOTTOM = 2;
	public static int ICE_OSD_LOCATION_RIGHT_BOTTOM = 3;
	public static int ICE_OSD_LOCATION_TOP_MID = 4;
	public static int ICE_OSD_LOCAtiON_BOTTOM_MID;
	
	/**
	 * Convert integer value to byte stream (Little-Endian)
	 */
	public static void intToByteArray(int n, byte[] buf, int nOffset, int nSize) 
	{
		int i;
	    for (i = 0; i < nSize; ++i) 
	    {
	        // Writes the lowest byte first; for example n = 0x1234 with nSize 4 gives bytes 34 12
	        // 00 00. Bits above 8 * nSize are dropped.
	        buf[nOffset + i] = (byte) ((n >> (8 * i)) & 0xff);
	    }
	}
	
	/**
	 * Convert byte stream to integer (Little-Endian)
	 */
	public static int byteArrayToInt(byte[] buf, int nOffset, int nSize) 
	{
		int i;
		int n= 0;
		for (i = 0; i < nSize; ++i) 
	    {
			// Masking with 0xff stops a byte of 0x80 or more from sign-extending into the higher
			// bits. For example, bytes 20 00 00 00 give 32. With nSize 4, a top byte of 0x80 or
			// more yields a negative int.
			n += ((int)buf[nOffset + i] & 0x000000ff) << (8 * i);
	    }
	    return n;
	}
	
	/**
	 * Read up to nLen bytes, growing the buffer only as data arrives
	 */
	private static byte[] readPayload(DataInputStream in, int nLen) throws IOException
	{
		// Caps the first allocation at 8192 bytes, so a large declared length does not reserve
		// memory before the data exists. For nLen 0 the chunk is empty, the loop is skipped and an
		// empty array comes back.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(nLen, 8192));
		byte[] chunk = new byte[Math.min(nLen, 8192)];
		int nRead = 0;
		while (nRead < nLen)
		{
			int nCount = in.read(chunk, 0, Math.min(chunk.length, nLen - nRead));
			if (nCount < 0)
			{
				// If the stream ends early, the method returns what was read so far, which can be
				// shorter than nLen.
				break;
			}
			buf.write(chunk, 0, nCount);
			nRead += nCount;
		}
		return buf.toByteArray();
	}
	
	/**
	 * Capture and get jpeg from CMX server
	 */
	public static byte[] capture(String strIP)
	{
		Socket s;
		DataOutputStream out;
		DataInputStream in;
		int nSize;
		int nOftype;
		
		try 
		{
			s = new Socket();
			
			try 
			{
				InetSocketAddress sockaddrDest = new InetSocketAddress(strIP, 8117);
				s.connect(sockaddrDest, 3000);
				// Both the connect and every later read give up after 3000 ms. A timeout throws
				// and ends in the outer catch, which returns null.
				s.setSoTimeout(3000);
				
				byte[] strCmd = new byte[32];
				
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());
				
				intToByteArray(32, strCmd, 0, 4);
				// The header carries the header size itself as its length, because this request
				// has no payload.
				intToByteArray(4147, strCmd, 4, 4);
				
				out.write(strCmd);
				out.flush();
				out =null;
				
				// Expects the whole 32-byte reply header from one read; a shorter first read is
				// treated like a failure.
				int nRead = in.read(strCmd, 0, 32);
				if (32 != nRead)
				{
					strCmd = null;
					in = null;
					s.close();
					s = null;
					return null;
				}
				nSize = byteArrayToInt(strCmd, 0, 4);
				nOftype = byteArrayToInt(strCmd, 4, 4);
				strCmd = null;
				
				// A reply whose type is not 4148, the request type plus one, is rejected. So is
				// one whose length is below 32, which would give a negative picture size.
				if (4148 != nOftype || nSize < 32)
				{					
					in = null;
					s.close();
					s = null;
					return null;
				}

				// nSize minus 32 is the picture size. For nSize 32 the buffer and chunk are empty,
				// the loop is skipped and an empty array is returned.
				ByteArrayOutputStream bufRet = new ByteArrayOutputStream(Math.min(nSize - 32, 8192));
				byte[] chunk = new byte[Math.min(nSize - 32, 8192)];
				nRead = 0;
				while(nRead < (nSize - 32))
				{
					try
					{
						int nCount = in.read(chunk, 0, Math.min(chunk.length, (nSize - 32) - nRead));
						if (nCount < 0)
						{
							// connection closed before the picture was complete
							return null;
						}
						bufRet.write(chunk, 0, nCount);
						nRead += nCount;
					}
					catch (Exception e)                             
					{
					    // reading failed before the picture was complete
					    return null;
					}
				}
				
				in = null;
				return bufRet.toByteArray();
			}
			finally
			{
				s.close();
			}
		}
		catch (Exception e) 
		{
			// Every failure, including connect errors and timeouts, reaches the caller only as
			// null.
			return null;
		}
	}
	
	/**
	* Write data to CMX Server
	*/
	public static boolean writeDataToCamera(String strIP, byte[] strData)
	{
		Socket s;
		DataOutputStream out;
		DataInputStream in;
		
		try 
		{
			s = new Socket(strIP, 8117);
			
			try 
			{
				if (null == strData)
				{
					// A null payload is sent as a header-only request with length 32.
					strData = new byte[0];
				}
				
				byte[] strRetCmd = new byte[32];
				s.setSoTimeout(5000);
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());

				// The length field counts the header plus the payload; for example, 100 data bytes
				// give 132.
				intToByteArray(32 + strData.length, strRetCmd, 0, 4);

				intToByteArray(20633, strRetCmd, 4, 4);

				out.write(strRetCmd);
				out.write(strData);
				out.flush();
				out = null;

				// The reply is read but neither its size nor its content is checked. The method
				// returns true as long as the write and this read throw nothing; a read timeout
				// after 5000 ms throws and gives false.
				in.read(strRetCmd, 0, 32);

				in = null;
				
				return true;
			} 
			finally 
			{
				s.close();
			}
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	/**
	* read data from camera
	*/
	public static byte[] readDataFromCamera(String strIP) throws Exception
	{
		Socket s;
		DataOutputStream out;
		DataInputStream in;
		try {
			s = new Socket(strIP, 8117);
			
			try 
			{
				byte[] strRetCmd = new byte[32];
				s.setSoTimeout(5000);
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());

				intToByteArray(32, strRetCmd, 0, 4);

				intToByteArray(20737, strRetCmd, 4, 4);

				out.write(strRetCmd);
				out.flush();
				out = null;

				int nRead = in.read(strRetCmd, 0, 32);
				if ((32 != nRead))
				{
					strRetCmd = null;
					in = null;
					s.close();
					s = null;
					return null;
				}
				int nTotalSize = byteArrayToInt(strRetCmd, 0, 4);
				int nType = byteArrayToInt(strRetCmd, 4, 4);
				strRetCmd = null;
				
				// A reply is accepted only as type 20738, one above the request type, with a
				// length that covers at least the header.
				if (20738 != nType || nTotalSize < 32)
				{
					in = null;
					s.close();
					s = null;
					return null;
				}
				
				// The payload can come back shorter than nTotalSize minus 32 if the camera closes
				// the connection early.
				byte[] vInt = readPayload(in, nTotalSize - 32);
				
				in = null;
				return vInt;
			} 
			finally 
			{
				// The early-return branches have already closed the socket and set s to null, so
				// the check skips closing it a second time.
				if (s != null && !s.isClosed()) {
					s.close();
				}
			}
		} 
		catch (Exception e)
		{
			// Unlike capture, this method passes connection and read errors to the caller rather
			// than turning them into null.
			throw e;
		}
	}

	/**
	* Get device ID from camera
	*/
	public static byte[] getCameraDevID(String strIP) throws Exception
	{
		Socket s;
		DataOutputStream out;
		DataInputStream in;
		try {
			s = new Socket(strIP, 8117);
			
			try 
			{
				byte[] strRetCmd = new byte[32];
				// Get device id
				s.setSoTimeout(5000);
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());

				intToByteArray(32, strRetCmd, 0, 4);

				intToByteArray(20627, strRetCmd, 4, 4);

				out.write(strRetCmd);
				out.flush();
				out = null;

				int nRead = in.read(strRetCmd, 0, 32);
				if ((32 != nRead))
				{
					strRetCmd = null;

					in = null;
					s.close();
					s = null;
					return null;
				}
				int nTotalSize = byteArrayToInt(strRetCmd, 0, 4);
				int nType = byteArrayToInt(strRetCmd, 4, 4);
				strRetCmd = null;
				
				// Same validation as readDataFromCamera, expecting reply type 20628, one above the
				// request type 20627.
				if (20628 != nType || nTotalSize < 32)
				{
					in = null;
					s.close();
					s = null;
					return null;
				}
				
				byte[] vInt = readPayload(in, nTotalSize - 32);
				
				in = null;
				return vInt;
			} 
			finally 
			{
				if (s != null && !s.isClosed()) {
					s.close();
				}
			}
		} 
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * reboot device
	 */
	public static boolean reboot(String strIP)
	{
		Socket s;
		DataOutputStream out;
		DataInputStream in;
		
		try 
		{
			s = new Socket(strIP, 8080);
			
			try 
			{
				// If the camera sends nothing within 1000 ms, the read below throws and the method
				// returns false even though the request was sent.
				s.setSoTimeout(1000);
				
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());
				
				Formatter fmt = new Formatter();
				// The Content-Length value is the character count of the body string, while the
				// bytes come from getBytes() with the platform default charset.
				fmt.format(strOnvifHdr, strIP, strOnvifReboot.length(), strOnvifReboot);
				out.write(fmt.toString().getBytes());
				out.flush();
				out = null;
				fmt.close();
				fmt = null;
				byte[] strRet = new byte[2048];
				// Up to 2048 bytes of the HTTP reply are read and then discarded; any reply that
				// arrives in time counts as success.
				in.read(strRet, 0, 2048);
				in = null;
				
				return true;
			}
			finally
			{
				s.close();
			}
		}
		catch (Exception e) 
		{
			return false;
		}	
	}
	
	/**
	* Open gate 
	*/
	public static boolean openGate(String strIP)
	{
		Socket s;
		DataOutputStream out;
		DataInputStream in;
		
		try 
		{
			s = new Socket(strIP, 8117);
			
			try 
			{
				byte[] strRetCmd = new byte[32];
				s.setSoTimeout(2000);
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());
				
				intToByteArray(32, strRetCmd, 0, 4);
				intToByteArray(20581, strRetCmd, 4, 4);
				
				out.write(strRetCmd);
				out.flush();
				out = null;
				
				// The 32-byte reply is read into the request buffer and ignored; only a timeout or
				// I/O error makes the result false.
				in.read(strRetCmd, 0, 32);
				in.close();

				return true;
			}
			finally
			{
				s.close();
			}
		}
		catch (Exception e) 
		{
			return false;
		}
	}
	
	/**
	* Set OSD information flag and position
	*/
	public static boolean setOsdCfg(String strIP, int nLocationVideo, int nOsdColorVideo, 
			                    boolean nTimeEnableVideo, boolean nTextEnableVideo, boolean nTipEnableVideo, 
			                    String nText, int nLocationJpg, int nOsdColorJpg, 
			                    boolean nTimeEnableJpg, boolean nTextEnableJpg, boolean nTipEnableJpg, 
			                    String nTextJpg)
	{
		Socket s;
		DataOutputStream out;
		DataInputStream in;
		
		try {
			s = new Socket(strIP, 8117);
			
			try 
			{
				// Fixed 1248-byte frame: header, then video flags at 32 to 51, JPEG flags at 116
				// to 131 plus 412, and two text fields at 480 and 864. Unwritten bytes stay 0.
				byte[] strRetCmd = new byte[1248];
				s.setSoTimeout(1000);
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());

				intToByteArray(1248, strRetCmd, 0, 4);
				intToByteArray(20563, strRetCmd, 4, 4);
				
				intToByteArray(nLocationVideo, strRetCmd, 32, 4);
				intToByteArray(nOsdColorVideo, strRetCmd, 32 + 4, 4);
				intToByteArray(nTimeEnableVideo ? 1 : 0, strRetCmd, 32 + 8, 4);
				intToByteArray(nTextEnableVideo ? 1 : 0, strRetCmd, 32 + 12, 4);
				intToByteArray(nTipEnableVideo ? 1 : 0, strRetCmd, 32 + 16, 4);
				
				// Uses the platform default charset. A null nText throws here, which the outer
				// catch turns into false.
				byte[] strText = nText.getBytes();
				int nWriteLen = strText.length;
				if(nWriteLen > 383)
				{
					// Caps the text at 383 bytes so that, with the terminator, the field spans at
					// most 384 bytes: 480 + 384 = 864, exactly where the JPEG text starts.
					nWriteLen = 383;
				}
				
				System.arraycopy(strText, 0, strRetCmd, 32 + 448, nWriteLen);
				// Zero byte ending the string; it lands inside the frame even at the 383-byte
				// limit.
				strRetCmd[32 + 448 + nWriteLen] = 0;
				
				intToByteArray(nLocationJpg, strRetCmd, 32 + 84, 4);
				intToByteArray(nOsdColorJpg, strRetCmd, 32 + 88, 4);
				intToByteArray(nTimeEnableJpg ? 1 : 0, strRetCmd, 32 + 92, 4);
				intToByteArray(nTextEnableJpg ? 1 : 0, strRetCmd, 32 + 96, 4);
				intToByteArray(nTipEnableJpg ? 1 : 0, strRetCmd, 32 + 380, 4);
				
				strText = nTextJpg.getBytes();
				nWriteLen = strText.length;
				if(nWriteLen > 383)
				{
					nWriteLen = 383;
				}
				
				System.arraycopy(strText, 0, strRetCmd, 32 + 832, nWriteLen);
				// At the 383-byte limit the terminator sits at 864 + 383 = 1247, the last byte of
				// the 1248-byte frame.
				strRetCmd[32 + 832 + nWriteLen] = 0;
				
				out.write(strRetCmd);
				out.flush();
				out = null;

				// Reads the reply over the start of the frame buffer and does not inspect it.
				in.read(strRetCmd, 0, 32);
				in = null;
				return true;
			}
			finally
			{
				s.close();
			}
		} 
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	* For Test
	*/
	public static void main(String[] argv) throws Exception
	{
		// println is given the returned byte array or null, so it prints an array reference rather
		// than the ID bytes.
		System.out.println(getCameraDevID("192.168.1.56"));
		System.out.println(getCameraDevID("192.168.1.55"));
		
		// Fetches device parameters over HTTP through the framework helper, separate from the
		// socket protocol above.
		String response = HttpUtil.doRequest("http://192.168.1.55:8000/cgi-bin/get.cgi?key=device_param", null, null);
		System.out.println(response);
	}
}
