/*
 * Talks to a parking camera over two channels: a binary protocol on TCP port 8117 and SOAP (ONVIF
 * device service) over HTTP on port 8080. Each binary call opens its own socket and writes a
 * 32-byte header holding the little-endian total length and a command code, plus an optional
 * payload. It then reads a 32-byte reply header, checks its size and reply code, and pulls the
 * body through readBody. The relay methods build SOAP envelopes from the shared namespace strings
 * and send them through doPost, with a line callback that gathers the status code and the trimmed
 * body. Calls share no state beyond the static strings and constants.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.http.DefaultHttpResponse;
import com.brasavo.framework.http.HttpProxy;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseCallback;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpResponseLineStringCallback;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.http.UrlResolution;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ICECameraUtil
{
	/**
	 * Namespace attributes shared by the SOAP envelopes; the text leaves the Envelope start tag
	 * open so more attributes can follow it.
	 */
	public static String strOnvifXmlns =
	"xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\"\r\n"+
    "xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\"\r\n"+
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n"+
    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n"+
    "xmlns:wsa5=\"http://www.w3.org/2005/08/addressing\"\r\n"+
    "xmlns:tt=\"http://www.onvif.org/ver10/schema\"\r\n";

    /**
     * Appends the device-service namespace and closes the Envelope start tag with '>', so anything
     * concatenated after it becomes element content.
     */
    public static String strOnvifDeviceXmlns =strOnvifXmlns+
    "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">\r\n";
    	
    /**
     * Raw HTTP request template for Formatter, filled with host, body length and body;
     * Content-Length takes String.length(), a character count that matches the byte count for the
     * pure-ASCII reboot body.
     */
    public static String strOnvifHdr=
    "POST / HTTP/1.1\r\n"+
    "Content-Type: application/soap+xml;charset=utf-8;\r\n"+
    "Host: %s:8080\r\n"+
    "Content-Length: %d\r\n"+
    "\r\n"+
    "%s";

    /**
     * Complete SOAP request with an empty header and a SystemReboot body; reboot sends it byte for
     * byte over a plain socket.
     */
    public static String strOnvifReboot = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"+
    "<SOAP-ENV:Envelope\r\n"+
    strOnvifDeviceXmlns+
    "<SOAP-ENV:Header>\r\n"+
    "</SOAP-ENV:Header>\r\n"+
    "<SOAP-ENV:Body>\r\n"+
    "<tds:SystemReboot>\r\n"+
    "</tds:SystemReboot>\r\n"+
    "</SOAP-ENV:Body>\r\n"+
    "</SOAP-ENV:Envelope>";

    
    /**
     * Complete SOAP request asking for relay output settings; getRelayOutputs posts it through
     * doPost.
     */
    public static String GetRelayOutputs =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"+
    "<SOAP-ENV:Envelope\r\n"+
    strOnvifDeviceXmlns+
    "<SOAP-ENV:Header>\r\n"+
    "</SOAP-ENV:Header>\r\n"+
    "<SOAP-ENV:Body>\r\n"+
    "<tds:GetRelayOutputs>\r\n"+
    "</tds:GetRelayOutputs>\r\n"+
    "</SOAP-ENV:Body>\r\n"+
    "</SOAP-ENV:Envelope>";

    
    
	
	
	
	/**
	 * Audio clip file names in a fixed order; the single-digit names come first, so the clip for a
	 * digit sits at the index equal to that digit, e.g. "7.g711a" at index 7.
	 */
	public static String[] strFilelist = {"0.g711a","1.g711a","2.g711a","3.g711a","4.g711a","5.g711a","6.g711a","7.g711a","8.g711a","9.g711a",
		"10.g711a","100.g711a","1000.g711a","year.g711a","month.g711a","date.g711a","hour.g711a","minute.g711a","second.g711a","yuan.g711a",
		"welcome.g711a","welinr.g711a","thsout.g711a","readcdf.g711a","cardbf.g711a","cardaf.g711a","cardend.g711a","cardear.g711a","readagain.g711a",
		"cardnuse.g711a","cardloss.g711a","cardedat.g711a","entered.g711a","exited.g711a","park.g711a","consume.g711a","callin.g711a","callout.g711a",
		"callbusy.g711a","noanswer.g711a","Errtime.g711a","exitsub.g711a","entersub.g711a","exitmain.g711a","netfail.g711a","thsin.g711a",
		"thsouted.g711a","lessmey.g711a","nordcard.g711a","notwork.g711a","insertcard.g711a","chargeagain.g711a","takein.g711a","takeout.g711a",
		"lestmey.g711a","charge.g711a","readOK.g711a","Motorcycle.g711a","SmallCar.g711a","MiddleCar.g711a","BigCar.g711a","SpuCar.g711a","PreDefCar.g711a",
		"NoAuthEnter.g711a","WatchCard.g711a","OperateCard.g711a","ChsCarType.g711a","tian.g711a","takecard.g711a","69.g711a","70.g711a","71.g711a",
		"72.g711a","73.g711a","74.g711a","75.g711a"
		};
	
	/**
	 * On-screen display position codes, numbered 0 to 4 in declaration order.
	 */
	public static int ICE_OSD_LOCATION_LEFT_TOP=0;
	public static int ICE_OSD_LOCATION_RIGHT_TOP=1;
	public static int ICE_OSD_LOCATION_LEFT_BOTTOM=2;
	public static int ICE_OSD_LOCATION_RIGHT_BOTTOM=3;
	public static int ICE_OSD_LOCATION_TOP_MID=4;
	public static int ICE_OSD_LOCAtiON_BOTTOM_MID;
	
	
    /**
     * Stores the low nWidth bytes of iValue least significant first (little-endian); e.g. 32 with
     * width 4 writes 20 00 00 00 at nPos..nPos+3, and the caller must leave room for nWidth bytes.
     */
    static public void intToByteArray(int iValue, byte[] buffer, int nPos, int nWidth)
    {
        for (int i = 0; i < nWidth; i++)
        {
        	buffer[nPos + i] = (byte)((iValue >> (8 * i)) & 0xff);
        }
    }
	
    /**
     * Inverse of intToByteArray: reads nWidth little-endian bytes; the 0xff mask stops sign
     * extension, so bytes 34 10 00 00 give 0x1034, and with width 4 a top byte of 0x80 or more
     * gives a negative int.
     */
    static public int byteArrayToInt(byte[] buffer, int nPos, int nWidth)
    {
        int iValue = 0;
        for (int i = 0; i < nWidth; i++)
        {
            int iTemp = (buffer[nPos + i] & 0xff) << (8 * i);
            iValue += iTemp;
        }
        return iValue;
    }

    /**
     * Reads up to nLen bytes and returns exactly what arrived, so if the stream ends early the
     * array is shorter and callers can detect that by comparing lengths; a negative nLen gives
     * null and zero gives an empty array.
     */
    private static byte[] readBody(DataInputStream reader, int nLen) throws IOException
    {
        if(nLen<0)
            return null;
        // The initial capacity is capped at 8192, so a huge length field does not preallocate a
        // huge buffer before any data arrives.
        ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(nLen, 8192));
        byte[] buf=new byte[8192];
        int remaining=nLen;
        while(remaining>0)
        {
            // Never requests more than the remaining count, so bytes beyond the declared body are
            // left unread in the stream.
            int nRead=reader.read(buf, 0, Math.min(buf.length, remaining));
            if(nRead<0)
                break;
            out.write(buf, 0, nRead);
            remaining-=nRead;
        }
        return out.toByteArray();
    }
        
    /**
     * Sends command 0x1033 with no payload and expects reply code 0x1034 followed by the picture
     * bytes; every failure, including timeouts and I/O errors, ends in null because exceptions are
     * swallowed.
     */
    static public byte[] capture(String strIP)
    {
        try
        {
            Socket socket = new Socket();
            try
            {
                InetSocketAddress endpoint = new InetSocketAddress(strIP,8117);
                // Both the connect and each read are limited to 3 seconds, so an unreachable or
                // silent camera makes the call fail instead of hanging.
                socket.connect(endpoint,3000);
                socket.setSoTimeout(3000);
                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                DataInputStream reader = new DataInputStream(socket.getInputStream());

                byte[] data=new byte[ 32];
                // Header layout: total length at offset 0, command at offset 4, remaining 24 bytes
                // left zero.
                intToByteArray(32, data, 0, 4);
                intToByteArray(0x1033, data, 4, 4);
                writer.write(data);
                writer.flush();writer=null;
                // A single read may deliver fewer than 32 bytes; any count other than 32 is
                // treated as failure rather than read again.
                int nLen=reader.read(data, 0, 32);
                if(32!=nLen)
                {
                	reader=null;data=null;
                	socket.close();socket=null;
                	return null;
                }
                // The length field counts the 32-byte header, so it is subtracted to get the body
                // size; e.g. a field of 50032 means 50000 picture bytes follow.
                nLen=byteArrayToInt(data,0,4)-32;
                int myCmd=byteArrayToInt(data,4,4);
                data=null;
                
                if(0x1034!=myCmd)
                {
                	reader=null;
                	socket.close();socket=null;
                	return null;
                }
                // A length field below 32 makes nLen negative, readBody returns null, and the
                // method returns null; a short body also returns null.
                byte[] databf=readBody(reader, nLen);
                // connection closed before the picture was complete
                if(databf==null || databf.length!=nLen)
                	return null;
                reader=null;
                return databf;
            } finally
            {
                socket.close();
            }
        } catch (Exception ex)
        {
        }
        return null;
    }
    
    /**
     * Sends strData (null becomes an empty string) as the payload of command 0x5099, encoded with
     * the platform default charset, with the header length set to 32 plus the payload byte count.
     */
    static public boolean writeDataToCamera(String strIP,String strData)
    {
        try
        {
            Socket socket = new Socket(strIP,8117);
            try
            {
            	if(null==strData)strData="";
            	socket.setSoTimeout(1000);
                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                DataInputStream reader = new DataInputStream(socket.getInputStream());
                byte[] data=new byte[ 32];
                byte[] payload=strData.getBytes();
                // e.g. a 10-byte payload gives a header length of 42.
                intToByteArray(32+payload.length, data, 0, 4);
                intToByteArray(0x5099, data, 4, 4);
                writer.write(data);
                writer.write(payload);
                writer.flush();writer=null;
                // The reply is read only to wait for the camera to answer; its content and size
                // are not checked, but a 1-second timeout throws and makes the method return
                // false.
                reader.read(data, 0, 32);
                reader=null;
            } finally
            {
                socket.close();
            }
            return true;
        } catch (Exception ex)
        {
        }
        return false;
    }

    /**
     * Same exchange as capture, but with command 0x5101 and expected reply 0x5102; the body is
     * decoded with the platform default charset. Short headers, wrong codes or length fields under
     * 32 give null, while I/O errors reach the caller because the catch rethrows.
     */
    static public String readDataFromCamera(String strIP) throws Exception
    {
        try
        {
            Socket socket = new Socket(strIP,8117);
            byte[] data;
            try
            {
            	socket.setSoTimeout(5000);
                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                DataInputStream reader = new DataInputStream(socket.getInputStream());
                data=new byte[ 32];
                intToByteArray(32, data, 0, 4);
                intToByteArray(0x5101, data, 4, 4);
                writer.write(data);
                writer.flush();
                writer=null;
                int nLen=reader.read(data, 0, 32);
                if(32!=nLen)
                {
                	reader=null;
                	data=null;
                	socket.close();
                	socket=null;
                	return null;
                }
                // Unlike capture, nLen keeps the header size here; nLen-32 is taken only after the
                // check that it is at least 32.
                nLen=byteArrayToInt(data,0,4);
                int nCmd=byteArrayToInt(data,4,4);
                data=null;
                
                if(0x5102!=nCmd)
                {
                	reader=null;
                	socket.close();
                	socket=null;
                	return null;
                }
                if(nLen<32)
                	return null;
                data=readBody(reader, nLen-32);
                reader=null;
            } finally
            {
            	// Skips the close when an early return already closed the socket.
            	if(socket!=null && !socket.isClosed())
            		socket.close();
            }
            // No length comparison is made here, so a body cut short by the peer yields a shorter
            // string.
            return new String(data);
        } catch (Exception ex)
        {
        	throw ex;
        }
    }

    
    /**
     * Same request and reply handling as readDataFromCamera, using command 0x5093 and expected
     * reply 0x5094.
     */
    static public String getCameraDevID(String strIP) throws Exception
    {
        try
        {
            Socket socket = new Socket(strIP,8117);
            byte[] data;
            try
            {
            	socket.setSoTimeout(5000);
                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                DataInputStream reader = new DataInputStream(socket.getInputStream());
                data=new byte[ 32];
                intToByteArray(32, data, 0, 4);
                intToByteArray(0x5093, data, 4, 4);
                writer.write(data);
                writer.flush();
                writer=null;
                int nLen=reader.read(data, 0, 32);
                if(32!=nLen)
                {
                	reader=null;
                	data=null;
                	socket.close();
                	socket=null;
                	return null;
                }
                nLen=byteArrayToInt(data,0,4);
                int nCmd=byteArrayToInt(data,4,4);
                data=null;
                
                if(0x5094!=nCmd)
                {
                	reader=null;
                	socket.close();
                	socket=null;
                	return null;
                }
                if(nLen<32)
                	return null;
                data=readBody(reader, nLen-32);
                reader=null;
            } finally
            {
            	if(socket!=null && !socket.isClosed())
            		socket.close();
            }
            return new String(data);
        } catch (Exception ex)
        {
        	throw ex;
        }
    }
	

    
	/**
	 * Posts the SOAP reboot request as a hand-built HTTP request on port 8080 without parsing the
	 * answer; true means the request was written and the read of up to 2048 bytes did not throw
	 * within 1 second.
	 */
	static public boolean reboot(String strIP)
    {
        try
        {
            Socket socket = new Socket(strIP,8080);
            try
            {
            	socket.setSoTimeout(1000);
                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                DataInputStream reader = new DataInputStream(socket.getInputStream());
                Formatter fmt=new Formatter();
                // Fills the template's host, Content-Length and body slots in that order.
                fmt.format(strOnvifHdr, strIP,strOnvifReboot.length(),strOnvifReboot);
                writer.write(fmt.toString().getBytes());
                writer.flush();
                writer=null;
                fmt.close();
                fmt=null;
                byte[] data=new byte[2048];
                reader.read(data, 0, 2048);
                reader=null;
            } finally
            {
                socket.close();
            }
            return true;
        } catch (Exception ex)
        {
        }
        return false;
    }

	/**
	 * Sends the header-only command 0x5065; true means it was written and the 32-byte reply read
	 * returned within 2 seconds, whatever it contained.
	 */
	static public boolean openGate(String strIP)
    {
        try
        {
            Socket socket = new Socket(strIP,8117);
            try
            {
                socket.setSoTimeout(2000);
                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                DataInputStream reader = new DataInputStream(socket.getInputStream());
                byte[] data=new byte[32];
                intToByteArray(32, data, 0, 4);
                intToByteArray(0x5065, data, 4, 4);
                writer.write(data);
                writer.flush();
                writer=null;
                reader.read(data, 0, 32);
                reader.close();
            } finally
            {
                socket.close();
            }
            return true;
        } catch (Exception ex)
        {
        }
        return false;
    }

    /**
     * Builds a 1248-byte request with command 0x5053. Video settings go at offsets 32-51 and JPEG
     * settings at 116-131 and 412, video text at 480 and JPEG text at 864. All fields are
     * little-endian 4-byte ints, with booleans stored as 1 or 0.
     */
    static public boolean setOsdCfg(String strIP,int nPosVideo,int nColorVideo,boolean bDateTimeVideo, 
    	boolean bLicense, boolean bCustomVideo, String strCustomVideo,
    	int nPosJpeg,int nColorJpeg,boolean bDateTimeJpeg,
    	boolean bAlgo,boolean bCustomJpeg, String strCustomJpeg)
    {
        try
        {
            Socket socket = new Socket(strIP,8117);
            try
            {
                socket.setSoTimeout(1000);
                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                DataInputStream reader = new DataInputStream(socket.getInputStream());
                byte[] data=new byte[1248];
                intToByteArray(1248, data, 0, 4);
                intToByteArray(0x5053, data, 4, 4);
                intToByteArray(nPosVideo, data, 32, 4);
                intToByteArray(nColorVideo, data, 36, 4);
                intToByteArray(bDateTimeVideo?1:0, data, 40, 4);
                intToByteArray(bLicense?1:0, data, 44, 4);
                intToByteArray(bCustomVideo?1:0,data,48,4);
                int whereTo=0;
                
                // Text is cut to 383 bytes and NUL-terminated: the video terminator lands at most
                // at 480+383=863, just before the JPEG text at 864, and the JPEG terminator at
                // most at 864+383=1247, the last index. A null string throws, and the method
                // returns false.
                whereTo=strCustomVideo.getBytes().length;
                if(whereTo>383) whereTo=383;
                System.arraycopy(strCustomVideo.getBytes(), 0, data, 480, whereTo);
                data[480+whereTo]=0;
                
                intToByteArray(nPosJpeg, data, 116, 4);
                intToByteArray(nColorJpeg, data, 120, 4);
                intToByteArray(bDateTimeJpeg?1:0, data, 124, 4);
                intToByteArray(bAlgo?1:0, data, 128, 4);
                intToByteArray(bCustomJpeg?1:0,data,412,4);
                
                whereTo=strCustomJpeg.getBytes().length;
                if(whereTo>383) whereTo=383;
                System.arraycopy(strCustomJpeg.getBytes(), 0, data, 864, whereTo);
                data[864+whereTo]=0;
                
                writer.write(data);
                writer.flush();
                writer=null;
                // The reply overwrites the start of the request buffer; it is read only to wait
                // for the camera.
                reader.read(data, 0, 32);
                reader=null;
            } finally
            {
                socket.close();
            }
            return true;
        } catch (Exception ex)
        {
        }
        return false;
    }
    
    /**
     * post请求 适合提交表单
     * 
     * @param requestUrl
     *            请求地址
     * 
     * @param headMap
     *            请求http的请求标头，不包含固定属性，如Content-Type
     * 
     * @param contentType
     *            Post数据的Content-Type
     * 
     * @param postData
     *            Post参数数据
     * 
     * @param callback
     *            反馈响应结果的回调，可以为null，但同时返回结果也将是null
     * 
     * @param connectTimout
     *            大于0的数字，表示连接超时时间
     * 
     * @param readTimeout
     *            大于0的数字，表示数据读取超时时间
     * 
     * @param proxy
     *            代理，为null时通过HttpProxy获取
     */
    @SuppressWarnings("resource")
	public static <R> R doPost(String requestUrl, Map<String, ?> headMap, String contentType,
            String postData, HttpResponseCallback<R> callback, int connectTimout, int readTimeout, Proxy proxy) throws Exception
    {
        // Declared outside the try so the finally block can disconnect whatever connection was
        // opened.
        HttpURLConnection httpUrlConn = null;
        R result = null;
        
        try
        {
        	// An optional resolver from HttpUtil may rewrite the URL before the scheme is checked,
        	// so the https decision uses the resolved address.
        	UrlResolution resol = HttpUtil.getUrlResolution();
        	if(resol != null)
        		requestUrl = resol.resolution(requestUrl, 0, proxy);
        	
            if (requestUrl.startsWith("https://"))
            { // 创建SSLContext
                TrustManager[] tm = null;
                // Passing null trust managers to init makes SSLContext use the default installed
                // trust managers; a missing "SunJSSE" provider throws and goes through the
                // exception path below.
                SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
                sslContext.init(null, tm, new SecureRandom());
                SSLSocketFactory ssf = sslContext.getSocketFactory();

                HttpsURLConnection httpsUrlConn = null;
                URL url = new URL(requestUrl);
                // When the caller gives no proxy, HttpProxy picks one for this URL; a null from it
                // means a direct connection.
                if(proxy == null)
	            	proxy = HttpProxy.getProxy(requestUrl);
	            if (proxy == null) {
	            	httpsUrlConn = (HttpsURLConnection) url.openConnection();
	            } else {
	                httpsUrlConn = (HttpsURLConnection) url.openConnection(proxy);
	            }
                httpsUrlConn.setSSLSocketFactory(ssf);
                httpUrlConn = httpsUrlConn;
            }
            else
            {
            	URL url = new URL(requestUrl);
            	if(proxy == null)
	            	proxy = HttpProxy.getProxy(requestUrl);
	            if (proxy == null) {
	            	httpUrlConn = (HttpURLConnection) url.openConnection();
	            } else {
	            	httpUrlConn = (HttpURLConnection) url.openConnection(proxy);
	            }
            }

            // 头部
            if (headMap != null && !headMap.isEmpty())
            {
                // Null values are skipped; String[] and Collection values add one header line per
                // element, while any other value replaces the header with its toString().
                for (Map.Entry<String, ?> e : headMap.entrySet())
                {
                    Object headValue = e.getValue();
                    if (headValue == null)
                    {
                        continue;
                    }
                    if (headValue instanceof String[])
                    {
                        String[] strValues = (String[]) headValue;
                        for (String strValue : strValues)
                        {
                            httpUrlConn.addRequestProperty(e.getKey(), strValue);
                        }
                    }
                    else if (headValue instanceof Collection<?>)
                    {
                        Collection<?> collValues = (Collection<?>) headValue;
                        for (Object collValue : collValues)
                        {
                            httpUrlConn.addRequestProperty(e.getKey(), collValue.toString());
                        }
                    }
                    else
                        httpUrlConn.setRequestProperty(e.getKey(), headValue.toString());
                }
            }
            // Zero or negative timeouts leave the connection defaults untouched.
            if (connectTimout > 0)
            {
                httpUrlConn.setConnectTimeout(connectTimout);
            }
            if (readTimeout > 0)
            {
                httpUrlConn.setReadTimeout(readTimeout);
            }
            httpUrlConn.setUseCaches(false);

            String charset = "UTF-8";

            // Only a non-empty body switches the request to POST and sets Content-Type; otherwise
            // the connection keeps HttpURLConnection's default GET method and contentType is not
            // used.
            if (postData != null && postData.length() > 0 )
            {
                httpUrlConn.setRequestProperty("Content-Type", contentType);
                httpUrlConn.setRequestMethod("POST");
                
                httpUrlConn.setDoOutput(true);

                OutputStream out = httpUrlConn.getOutputStream();
                // The body is always encoded as UTF-8; getOutputStream already connects, so the
                // following connect() has no further effect in that case.
                out.write(postData.getBytes(charset));
                out.close();
            }
            
            httpUrlConn.connect();

            // With no callback the body is still read and discarded by the last branch, and the
            // method returns null.
            boolean obtainContext = true;
            if (callback != null)
            {
                // getResponseCode forces the request to be sent and the status line read; if
                // onHeaders returns false, the body is never opened.
                obtainContext = callback.onHeaders(new DefaultHttpResponse(httpUrlConn.getHeaderFields(), httpUrlConn.getResponseCode(), httpUrlConn.getResponseMessage(), httpUrlConn
                        .getContentLengthLong(), httpUrlConn.getContentEncoding(), httpUrlConn.getContentType()));
            }
            if (obtainContext)
            {
                // 读取URL的响应
                InputStream inputStream = null;
                try
                {
                    inputStream = httpUrlConn.getInputStream();
                    if (callback instanceof HttpResponseDataCallback<?>)
                    {
                        HttpResponseDataCallback<R> dataCallback = (HttpResponseDataCallback<R>) callback;

                        // The data callback receives chunks of up to 1024 bytes and stops the loop
                        // by returning false; a zero-length read continues without calling it.
                        byte[] data = new byte[1024];
                        int len = -1;
                        while ((len = inputStream.read(data)) != -1 && (len <= 0 || dataCallback.callback(data, 0, len)))
                        {/** 通常得到的读取长度和请求返回请求长度相同，为了数据类型转换，需要循环把每次读取打长度传递出去 * */
                        }
                        ;
                    }
                    else if (callback instanceof HttpResponseLineStringCallback<?>)
                    {
                        HttpResponseLineStringCallback<R> lineCallback = (HttpResponseLineStringCallback<R>) callback;
                        // Lines are decoded as UTF-8 and passed without line terminators;
                        // returning false stops reading the rest.
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset); // 采用utf-8编码
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        // 读取URL的响应
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null && lineCallback.callback(line))
                        {/** 一次读取一行文本，直到读取结束，或者当前响应内容无效，停止读取后续内容 * */
                        }
                        ;
                    }
                    else
                    {
                        // Other callback types get no body content; the stream is only drained to
                        // its end.
                        while (inputStream.read() != -1)
                        {
                        }
                        ;
                    }
                }
                finally
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                        inputStream = null;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // The callback hears about any Throwable, including ones thrown by its own methods,
            // before it is rethrown; non-Exception throwables are wrapped so the throws clause
            // holds.
            if (callback != null)
            {
                callback.onException(ex);
            }
            if (ex instanceof Exception)
                throw (Exception) ex;
            throw new Exception(ex.getMessage(), ex);
        }
        finally
        {
            if (httpUrlConn != null)
            {
            	try {
            		// Errors from disconnect are ignored so they cannot hide the result or the
            		// original exception.
            		httpUrlConn.disconnect();
				} catch (Exception ex) {
				}
            }
        }
        // onComplete runs only when no exception escaped, after the connection is released.
        if (callback != null)
            result = callback.onComplete();
        return result;
    }

	/**
	 * One relay output parsed from the camera's reply: outIoIndex is zero-based, state is 0 for
	 * "open" and 1 for "closed", and delayTimeSec holds the seconds from a "PTnS" value. The
	 * initial -1 and -2 values mark fields the reply did not supply.
	 */
	public static class RelayOutputs
	{
		public int outIoIndex = -1;
		public int state = -1;
		public int delayTimeSec = -2;
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("RelayOutputs [outIoIndex=");
			builder.append(outIoIndex);
			builder.append(", state=");
			builder.append(state);
			builder.append(", delayTimeSec=");
			builder.append(delayTimeSec);
			builder.append("]");
			return builder.toString();
		}
	}

	
	/**
	 * Returns a code with a list: 0 and the relays on success, -1 for an empty IP, -2 when no
	 * result came back or the request failed, the HTTP status for non-200 replies, and -3 for an
	 * empty or unparsable body.
	 */
	public static KeyValueEntry<Integer, List<RelayOutputs>> getRelayOutputs(String strIP)
	{
		if(strIP == null || strIP.length() == 0)
			return new KeyValueEntry<>(-1, null);
		final String requestUrl = new StringBuilder("http://").append(strIP).append(":8080").toString();
		final String contentType = "application/soap+xml;charset=utf-8";
		try
		{
			//这里使用doPost方法实现http post请求
			KeyValueEntry<Integer,String> result=doPost(requestUrl, 
					null, 
					contentType, 
					GetRelayOutputs,
					new HttpResponseLineStringCallback<KeyValueEntry<Integer, String>>()
					{
						// Per-call state of the anonymous callback: kv collects the status code
						// and the gathered body, and onComplete returns it as doPost's result.
						KeyValueEntry<Integer, String> kv=new KeyValueEntry<>();
						StringBuilder sbr=new StringBuilder();
						@Override
						public boolean onHeaders(HttpResponse response)
						{
							// The status is stored before it is judged, so a non-200 code still
							// reaches the caller through onComplete even though the body is
							// skipped.
							kv.setKey(response.getResponseCode());
							if(response.getResponseCode()==200)
								return true;
							else
								return false;
						}

						@Override
						public KeyValueEntry<Integer, String> onComplete()
						{
							kv.setValue(sbr.toString());
							return kv;
						}

						@Override
						public void onException(Throwable t)
						{
						}

						// Each line is trimmed and appended without a separator, so the whole body
						// becomes one string with blank lines dropped; returning true reads every
						// line.
						@Override
						public boolean callback(String line)
						{
							if(line!=null)
							{
								line=line.trim();
								if(line.length()>0)
								{
									sbr.append(line.trim());
								}
							}
							return true;
						}}, 5000, 6000, null);
			
			if(result==null||result.getKey()==null)
			{
				//未成功返回
				return new KeyValueEntry<>(-2, null);
			}
			else if(result.getKey() != 200 )
			{
				//http请求错误
				LogUtil.getLog().error("查询相机: "+strIP+"常开或取消常开返回HTTP错误："+result.getKey());
				return new KeyValueEntry<>(result.getKey(), null);
			}
			else if(result.getValue() == null || result.getValue().length() == 0)
			{
				LogUtil.getLog().error("查询相机: "+strIP+"常开或取消常开返回空数据");
				return new KeyValueEntry<>(-3, null);
			}
			else
			{
				
				try
				{
					//http请求成功, result.getValue()为http响应体的字符串String
					String bodyEndTag = "</SOAP-ENV:Body>";
					// Only the Body element is kept, so the prefixes lose their Envelope
					// declarations; the default DocumentBuilderFactory is not namespace-aware, so
					// names such as "tds:RelayOutputs" parse as plain names and getNodeName
					// matches them literally.
					int bodyStart = result.getValue().indexOf("<SOAP-ENV:Body>");
					int bodyEnd = result.getValue().indexOf(bodyEndTag);
					// A missing tag, or an end tag found before the start tag, is reported as bad
					// data with code -3.
					if(bodyStart == -1 || bodyEnd == -1 || bodyStart >= bodyEnd)
					{
						LogUtil.getLog().error("查询相机: "+strIP+"常开或取消常开返回错误数据："+result.getValue());
						return new KeyValueEntry<>(-3, null);
					}
					//xml字符串
					String bodyXml = result.getValue().substring(bodyStart, bodyEnd + bodyEndTag.length());
					List<RelayOutputs> returnList = new ArrayList<>(4);
					//以下使用JDK原生工具类解析并获取节点信息
					DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
					DocumentBuilder builder=null;
					builder=factory.newDocumentBuilder();
					Document document = builder.parse(new InputSource(new StringReader(new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(bodyXml).toString())));
					// The document's first child is the Body element, and its children are
					// searched for the GetRelayOutputsResponse element.
					NodeList commonParamNodeList = document.getFirstChild().getChildNodes();
					String getRelayOutputsResponseName = "tds:GetRelayOutputsResponse";
					String relayOutputsName = "tds:RelayOutputs";
					String propertiesName = "tt:Properties";
					String delayTimeName = "tt:DelayTime";
					String idleStateName = "tt:IdleState";
					String attrNameToken = "token";
					String attrVRelayOutput = "RelayOutput";
					String openStr = "open";
					String closedStr = "closed";
					String _PT = "PT";
					String _S = "S";
					if(commonParamNodeList != null)
					{
						int paramCount = commonParamNodeList.getLength();
						for(int paramIndex = 0; paramIndex < paramCount; paramIndex ++)
						{
							//遍历第二级节点
							Node commonParamNode = commonParamNodeList.item(paramIndex);
							if(getRelayOutputsResponseName.equals(commonParamNode.getNodeName()))
							{
								NodeList responseChildren = commonParamNode.getChildNodes();
								if(responseChildren != null)
								{
									int childCount = responseChildren.getLength();
									for(int childIndex = 0; childIndex < childCount; childIndex ++)
									{
										//遍历第三级节点
										String ioIndexName = null;
										Node childNode = responseChildren.item(childIndex);
										if(relayOutputsName.equals(childNode.getNodeName()))
										{
											//获取属性
											NamedNodeMap nodeMap= childNode.getAttributes();
											for(int i=0;i<nodeMap.getLength();i++)
											{
										        Node attribute = nodeMap.item(i);

										        String attrName = attribute.getNodeName();
										        if(attrNameToken.equals(attrName))
										        {
										        	ioIndexName = attribute.getNodeValue();
										        	break;
										        }
											}
										}
										// Children with no token attribute or a token not starting
										// with "RelayOutput" are skipped, which also skips the
										// whitespace and text nodes among the children.
										if(ioIndexName == null || !ioIndexName.startsWith(attrVRelayOutput))
											continue;
										RelayOutputs relayOutputsEntity = new RelayOutputs();
										if(ioIndexName.equals(attrVRelayOutput))
										{
											relayOutputsEntity.outIoIndex = 0;
										}
										else
										{
											// "RelayOutput" maps to 0 and "RelayOutput3" to 3-1=2;
											// a non-numeric suffix throws NumberFormatException,
											// which the inner catch turns into -3 for the whole
											// reply.
											relayOutputsEntity.outIoIndex = Integer.parseInt(ioIndexName.substring(attrVRelayOutput.length())) - 1;
										}
										NodeList propertiesList = childNode.getChildNodes();
										if(propertiesList != null)
										{
											int propertiesCount = propertiesList.getLength();
											for(int propertyIndex = 0; propertyIndex < propertiesCount; propertyIndex ++)
											{
												//遍历第四极节点
												Node propertiesNode = propertiesList.item(propertyIndex);
												if(!propertiesName.equals(propertiesNode.getNodeName()))
													continue;
												NodeList proNodeList = propertiesNode.getChildNodes();
												if(proNodeList != null)
												{
													int proCount = proNodeList.getLength();
													for(int proIndex = 0; proIndex < proCount; proIndex ++)
													{
														//遍历第五级节点
														Node tNode = proNodeList.item(proIndex);
														if(delayTimeName.equals(tNode.getNodeName()))
														{
															String tValue = tNode.getTextContent();
															// Only the "PT<seconds>S" form is read, e.g. "PT5S"
															// gives 5; any other form leaves delayTimeSec at -2.
															if(tValue != null && (tValue = tValue.trim()).length() > 0 && tValue.startsWith(_PT) && tValue.endsWith(_S))
															{
																relayOutputsEntity.delayTimeSec = Integer.parseInt(tValue.substring(_PT.length(), tValue.length() - 1));
															}
														}
														else if(idleStateName.equals(tNode.getNodeName()))
														{
															String tValue = tNode.getTextContent();
															if(tValue != null && (tValue = tValue.trim()).length() > 0)
															{
																// Any text other than "open" or "closed" leaves
																// state at -1, so the entry is dropped by the check
																// below.
																if(openStr.equals(tValue))
																{
																	relayOutputsEntity.state = 0;
																}
																else if(closedStr.equals(tValue))
																{
																	relayOutputsEntity.state = 1;
																}
															}
														}
													}
												}
											}
										}
										// Entries without an index or a state are logged and left
										// out, but a missing delay alone does not drop an entry.
										if(relayOutputsEntity.outIoIndex == -1 || relayOutputsEntity.state == -1)
										{
											LogUtil.getLog().warn("查询相机: "+strIP+"常开或取消常开存在返回不正确的数据："+result.getValue());
											continue;
										}
										returnList.add(relayOutputsEntity);
									}
								}
							}
						}
					}
					// Success is reported even when no relay entries were found, with an empty
					// list.
					return new KeyValueEntry<>(0, returnList);
				} catch (Exception ex)
				{
					LogUtil.getLog().error("查询相机: "+strIP+"常开或取消常开返回错误数据："+result.getValue());
					return new KeyValueEntry<>(-3, null);
				}
				
			}
		} catch (Throwable e)
		{
			LogUtil.getLog().error("查询相机: "+strIP+"常开或取消常开网络异常！"+e);
			return new KeyValueEntry<>(-2, null);
		}
		
	}


	/**
	 * Validates the input, builds a SetRelayOutputSettings request and posts it to port 8080. It
	 * returns 0 on HTTP 200 and the status code on other replies, -1 for invalid arguments, and -2
	 * for a missing result or a network error. Indexes 0-3 map to the same tokens getRelayOutputs
	 * parses, so values read there can be passed back here.
	 */
	public static int setRelayOutputs(String strIP, int outIoIndex, int state, int delayTimeSec)
	{
		if(strIP == null || strIP.length() == 0)
			return -1;
		if(state != 0 && state != 1)
			return -1;
		// The delay must be -1 or between 1 and 10 seconds inclusive.
		if(delayTimeSec != -1 && (delayTimeSec < 1 || delayTimeSec > 10))
			return -1;
		String RelayOutput ;
		if(outIoIndex == 0)
		{
			RelayOutput = "RelayOutput";
		}
		else if(outIoIndex == 1)
		{
			RelayOutput = "RelayOutput2";
		}
		else if(outIoIndex == 2)
		{
			RelayOutput = "RelayOutput3";
		}
		else if(outIoIndex == 3)
		{
			RelayOutput = "RelayOutput4";
		}
		else
		{
			return -1;
		}
		// Uses the same duration form that getRelayOutputs parses; e.g. delayTimeSec 5 gives
		// "PT5S".
		String PT = new StringBuilder("PT").append(delayTimeSec).append("S").toString();
		String stateStr = state == 0 ? "open" : "closed";
		
		// Mode is always Monostable, and state 0 sends IdleState "open", matching the mapping used
		// when parsing.
		String xml = new StringBuilder("<tds:SetRelayOutputSettings>")
				.append("<tds:RelayOutputToken>").append(RelayOutput).append("</tds:RelayOutputToken>")
				.append("<tds:Properties>") 
				.append("<tt:Mode>Monostable</tt:Mode>")
				.append("<tt:DelayTime>").append(PT).append("</tt:DelayTime>")
				.append("<tt:IdleState>").append(stateStr).append("</tt:IdleState>")
				.append("</tds:Properties>")
				.append("</tds:SetRelayOutputSettings>").toString();
		// Wraps the generated body in the same envelope layout as the GetRelayOutputs constant.
		String sendData = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
		.append("<SOAP-ENV:Envelope\r\n")
		.append(strOnvifDeviceXmlns).append("<SOAP-ENV:Header>\r\n")
		.append("</SOAP-ENV:Header>\r\n")
		.append("<SOAP-ENV:Body>\r\n")
		.append(xml).append("\r\n")
		.append("</SOAP-ENV:Body>\r\n")
		.append("</SOAP-ENV:Envelope>").toString();
		
		try
		{
			final String requestUrl = new StringBuilder("http://").append(strIP).append(":8080").toString();
			final String contentType = "application/soap+xml;charset=utf-8";
			//这里使用doPost方法实现http post请求
			KeyValueEntry<Integer,String> result=doPost(requestUrl, 
					null, 
					contentType, 
					sendData,
					new HttpResponseLineStringCallback<KeyValueEntry<Integer, String>>()
					{
						KeyValueEntry<Integer, String> kv=new KeyValueEntry<>();
						StringBuilder sbr=new StringBuilder();
						@Override
						public boolean onHeaders(HttpResponse response)
						{
							// Only the status code decides the outcome; the body gathered on a 200
							// reply is never examined.
							kv.setKey(response.getResponseCode());
							if(response.getResponseCode()==200)
								return true;
							else
								return false;
						}

						@Override
						public KeyValueEntry<Integer, String> onComplete()
						{
							kv.setValue(sbr.toString());
							
							return kv;
						}

						@Override
						public void onException(Throwable t)
						{
						}

						@Override
						public boolean callback(String line)
						{
							if(line!=null)
							{
								line=line.trim();
								if(line.length()>0)
								{
									sbr.append(line.trim());
								}
							}
							return true;
						}}, 5000, 6000, null);
			
			// A null key means onHeaders never ran, e.g. because the connection failed before any
			// response.
			if(result==null||result.getKey()==null)
			{
				//未成功返回
				return -2;
			}
			else
			{
				if(result.getKey() == 200)
				{
					//请求成功
					return 0;
				}
				else
				{
					LogUtil.getLog().error("设置相机: "+strIP+", 常开或取消常开返回HTTP错误："+result.getKey());
					return result.getKey();
				}
			}
		} catch (Throwable e)
		{
			LogUtil.getLog().error("设置相机: "+strIP+", 常开或取消常开网络异常！"+e);
			return -2;
		}
		
	}
}
