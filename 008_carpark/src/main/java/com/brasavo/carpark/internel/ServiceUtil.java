/*
 * Static helpers for the car park service. They cover licences (building a hardware-bound request
 * key, decrypting licence text or reading a USB dongle, then checking either against the product
 * licence), JPEG recompression, setting the system clock on Windows and Linux, and formatting
 * money, durations and Chinese-style number readings. Several methods share static state: the
 * ServiceContext installed through setServiceContext, a lazily cached cloud public key, a cached
 * Properties object and a flag that lets only one clock-setting thread run at a time. The
 * currency, fee-visibility and minute-rounding methods read database strategy values through the
 * context, so it should be set before they run. Many parsers and converters swallow failures and
 * return null, an empty string, false or an error code instead of throwing.
 */
package com.brasavo.carpark.internel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RsaUtil;
import com.brasavo.framework.lib.start.LibStartService;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class ServiceUtil
{
	/***************   连接云平台 车牌识别系统   ***********************************/
	private static final String OBTAIN_CONNECT_DOMAIN = "park.carpark.example";

	/**
	 * Filled lazily by getCloudPublicKey and reused by every later licence encryption or
	 * decryption.
	 */
	private static PublicKey cloudPublicKey;

	/**
	 * Shared by the Windows and Linux clock setters so that at most one clock-setting worker runs
	 * at a time. It is set by compareAndSet before a worker starts and cleared in that worker's
	 * finally block.
	 */
	static AtomicBoolean setSystemRunning = new AtomicBoolean(false);

	/**
	 * Language codes for comparison with Locale.getLanguage(). They are public and not final, so
	 * any caller can reassign them.
	 */
	public static String L_JAPAN = "ja";
	public static String L_ITALIAN = "it";
	public static String L_vi = "vi";
	public static String L_th = "th";
	public static String L_ms = "ms";

	/**
	 * Splits the command on whitespace with StringTokenizer and starts it with stderr merged into
	 * stdout. Quotes are not honoured, so an argument containing spaces becomes several arguments.
	 * The caller owns the returned Process and must drain its input stream, or a child that writes
	 * a lot can block on a full pipe.
	 */
	public static Process exec(String command) throws IOException
	{
		// Only the empty string is rejected here. A string of spaces passes and yields an empty
		// command array, which ProcessBuilder.start rejects with an exception.
		if (command.length() == 0)
			throw new IllegalArgumentException("Empty command");
		StringTokenizer st = new StringTokenizer(command);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++)
			cmdarray[i] = st.nextToken();
		ProcessBuilder p = new ProcessBuilder(cmdarray);
		p.redirectErrorStream(true);
		return p.start();
	}

	/**
	 * Cached on first use by either accessor below and never reloaded, so changes made to the file
	 * by another process are not seen.
	 */
	private static Properties enableAdminWatchFeeConf = null;
	
	private static final String enableAdminWatchFeeConf_fileName = "d77"+"7"+".conf";
	
	/**
	 * Returns false only when the cached property "av" equals Constants.NO_STR. A missing context,
	 * a missing property or any other value all give true.
	 */
	public static boolean isEnableNonAdminWatchFee(){
		if(getServiceContext() == null){
			return true;
		}
		if(enableAdminWatchFeeConf == null){
			// Loaded once from the service context's runtime data, with the same string passed as
			// both arguments. The getProperty call below assumes the returned Properties object is
			// non-null.
			enableAdminWatchFeeConf = getServiceContext().readLocalRuntimeData(null, enableAdminWatchFeeConf_fileName, enableAdminWatchFeeConf_fileName);
		}
		String v = enableAdminWatchFeeConf.getProperty("av");
		if(v != null && Constants.NO_STR.equals(v)){
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the file only when the stored value actually changes. With no service context the
	 * call does nothing, and setting the value it already has returns before storing.
	 */
	public static void setEnableNonAdminWatchFee(boolean enable){
		if(getServiceContext() == null){
			return ;
		}
		if(enableAdminWatchFeeConf == null){
			enableAdminWatchFeeConf = getServiceContext().readLocalRuntimeData(null, enableAdminWatchFeeConf_fileName, enableAdminWatchFeeConf_fileName);
		}
		String newV = enable?Constants.YES_STR:Constants.NO_STR;
		String v = enableAdminWatchFeeConf.getProperty("av");
		if(v == null || !newV.equals(v)){
			enableAdminWatchFeeConf.setProperty("av", newV);
		} else {
			return ;
		}
		// The cached Properties object is the one persisted, so memory and file agree after each
		// change.
		getServiceContext().storeRuntimeDataToFile(null, enableAdminWatchFeeConf_fileName, enableAdminWatchFeeConf_fileName, enableAdminWatchFeeConf);
	}
	
	/**
	 * Cuts a string to at most len characters, not bytes. Null, an empty string or a non-positive
	 * len returns the input unchanged. Example: ("ABCDEF", 4) gives "ABCD". For a byte-bounded cut
	 * use getString.
	 */
	public static String getDBString(String a, int len){
		if(a == null || a.length() == 0){
			return a;
		}
		if(len <= 0){
			return a;
		}
		if(a.length() <= len){
			return a;
		} else {
			return a.substring(0, len);
		}
	}
	
	/**
	 * 获取云平台连接
	 * @return
	 */
	public static String getCloudConnectDomain(){
		// The development flag defaults to "true". Unless the CARPARK_DEV_MODE system property is
		// set to false, the domain comes from the "dev.domian" property or its built-in default
		// rather than from getCloudDomain.
		boolean dev = Boolean.parseBoolean(System.getProperty("CARPARK_DEV_MODE","true"));
		if (dev) {
			String domain = System.getProperty("dev.domian", "localhost:8080");
			return domain;
		} else {
			return getCloudDomain();
		}
	}

	public static String getCloudDomain(){
		return OBTAIN_CONNECT_DOMAIN;
	}

	/**
	 * Reads one line from a classpath resource beside this class, turns it into bytes with
	 * BytesTool and parses them as an X.509 RSA public key. The key is cached in cloudPublicKey. A
	 * missing resource or a bad key surfaces as a RuntimeException. The check-then-assign is not
	 * synchronized, so two first callers may each build a key, and the later assignment is kept.
	 */
	public static PublicKey getCloudPublicKey()
	{
		if (cloudPublicKey == null)
		{
			// With isDevelop fixed at false, the plain resource name and the unCompress branch
			// below are the ones taken.
			boolean isDevelop = false;
			String keyStr = null;
			InputStream in = null;
			try
			{
				in = ServiceUtil.class.getResourceAsStream(isDevelop ? "a_develop" : "a");
				// If the resource is absent, in is null and the InputStreamReader constructor
				// throws; the catch rethrows that as a RuntimeException.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
				keyStr = reader.readLine();
			} catch (Exception ex)
			{
				throw new RuntimeException(ex.getMessage(), ex);
			} finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					} catch (IOException e)
					{
					}
				}
			}
			byte[] bytes = isDevelop ? BytesTool.hexStringToByteArray(keyStr) : BytesTool.unCompress(keyStr);
			try
			{
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
				KeyFactory factory = KeyFactory.getInstance("RSA");
				cloudPublicKey = factory.generatePublic(keySpec);
			} catch (Exception ex)
			{
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		return cloudPublicKey;
	}

	/**
	 * Builds the licence-request key for this machine. The four hardware serials go into an
	 * ordered map so the JSON field order is stable. The JSON is RSA-encrypted with the cloud
	 * public key, and BytesTool compresses the ciphertext to text. Any failure, including the
	 * hardware lookup, returns an empty string.
	 */
	public static String getAuthSignKey()
	{
		try
		{
			Map<String, String> infoMap = new LinkedHashMap<String, String>();
			HardWareInfo info = HardWareUtils.getHardWareInfo();
			infoMap.put("motherboardSn", info.getMotherboardSn());
			infoMap.put("cpuSn", info.getCpuSn());
			infoMap.put("hardDiskSn", info.getHardDiskSn());
			infoMap.put("mac", info.getMac());
			String json = new Gson().toJson(infoMap);
			byte[] input = json.getBytes();
			byte[] encrypted = RsaUtil.encrypt(input, 0, input.length, getCloudPublicKey());
			return BytesTool.compressBytes(encrypted);
		} catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Reverses the licence format: the text is decompressed, RSA-decrypted with the cloud public
	 * key and read as a JSON map whose "hardWareInfo" value is itself a JSON string. A licence is
	 * accepted only if "org" is numeric, "keyType" equals "4", and both "lid" and "org" match the
	 * local ProductLicense. Every rejection gives null, and so does any exception, such as a
	 * missing "validTime".
	 */
	public static final AuthInfo parseAuthInfo(String licenseCode)
	{
		try
		{
			if (licenseCode == null || licenseCode.length() == 0)
				return null;
			byte[] license = BytesTool.unCompress(licenseCode);
			byte[] buf = RsaUtil.decryptToBytes(license, getCloudPublicKey());
			String jsonStr = new String(buf, "UTF-8");
			Gson gson = new Gson();
			Map<String, String> authInfoMap = gson.fromJson(jsonStr, new TypeToken<Map<String, String>>()
			{
			}.getType());
			// A missing "hardWareInfo" entry makes fromJson return null, so the get calls below
			// throw and the outer catch returns null.
			Map<String, String> hardwareInfoMap = gson.fromJson(authInfoMap.get("hardWareInfo"), new TypeToken<Map<String, String>>()
			{
			}.getType());
			HardWareInfo hardWareInfo = new HardWareInfo(hardwareInfoMap.get("motherboardSn"), hardwareInfoMap.get("cpuSn"),
					hardwareInfoMap.get("hardDiskSn"), hardwareInfoMap.get("mac"));
			String org = authInfoMap.get("org");
			if (org == null || org.length() == 0)
				return null;
			String keyType = authInfoMap.get("keyType");
			if (keyType == null || keyType.length() == 0)
				return null;
			if (!"4".equals(keyType))
				return null;
			int orgId = 0;
			try
			{
				orgId = Integer.parseInt(org);
			} catch (Exception ex)
			{
				return null;
			}
			// ProductLicense supplies the ids the decrypted licence must match, plus the camera
			// key, sign key and flags copied into the result.
			ProductLicense productLicense = ProductLicense.read();
			String lidStr = authInfoMap.get("lid");
			if (lidStr == null || lidStr.length() <= 0)
				return null;
			// A non-numeric "lid" throws here and ends in null through the outer catch, the same
			// outcome as an explicit mismatch.
			int lid = Integer.parseInt(lidStr);
			if (lid != productLicense.getId())
			{
				ServiceLog.getLog().error("The authorization license file does not match the certificate number");
				return null;
			}
			if (orgId != productLicense.getOrg_id())
			{
				ServiceLog.getLog().error("The authorization license file is inconsistent with the certificate subject");
				return null;
			}
			long startTime = 0L;
			if (authInfoMap.get("startTime") == null)
			{
				// 未指定开始时间时取当天零点
				Calendar cl = Calendar.getInstance();
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(Calendar.HOUR_OF_DAY, 0);
				cl.set(Calendar.MINUTE, 0);
				cl.set(Calendar.SECOND, 0);
				startTime = cl.getTimeInMillis();
			}
			else
			{
				startTime = Long.parseLong(authInfoMap.get("startTime"));
			}
			// Each of the three trailing flags is true only when its ProductLicense field is
			// exactly 1.
			AuthInfo authInfo = new AuthInfo(Long.parseLong(authInfoMap.get("validTime")), startTime, true, authInfoMap.get("sn"),
					hardWareInfo, productLicense.getOrg_id(), productLicense.getId(), 0, productLicense.getCamera_crypto_key(),
					productLicense.getAuth_sign_key(), productLicense.getUse_camera_sign_type() == 1,
					productLicense.getUse_encrypt_camera() == 1, productLicense.getNeed_auth_host_sign() == 1);
			return authInfo;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads only the first line of parking_auth.license in the configuration directory and passes
	 * it to parseAuthInfo. A missing file gives null. An empty file gives a null line, and the
	 * length call on it throws, which the catch also turns into null.
	 */
	public static AuthInfo readFromConfigPath()
	{
		File file = new File(PathFinder.findConfDir(), "parking_auth.license");
		if (!file.exists() || !file.isFile())
			return null;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			try
			{
				line = reader.readLine();
			} finally
			{
				reader.close();
			}
			if (line.length() <= 0)
				return null;
			return parseAuthInfo(line);
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Checks the file, decodes it with ImageIO and delegates to the BufferedImage overload. A null
	 * or missing path, a directory or an undecodable file gives null.
	 */
	public static byte[] compressPic(File picFile, int width, int height, float quality)
	{
		if (picFile == null)
			return null;
		if (!picFile.exists())
			return null;
		if (!picFile.isFile())
			return null;
		try
		{
			BufferedImage image = ImageIO.read(picFile);
			return compressPic(image, width, height, quality);
		} catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * ImageIO.read does not close the stream, so the caller keeps ownership of picIn.
	 */
	public static byte[] compressPic(InputStream picIn, int width, int height, float quality)
	{
		try
		{
			BufferedImage image = ImageIO.read(picIn);
			return compressPic(image, width, height, quality);
		} catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Shrinks an image and re-encodes it as JPEG bytes. Each axis is clamped on its own, and only
	 * when its limit is positive and smaller than the image. So 4000x3000 with limits 1920x1080
	 * asks SwingUtil.resizeImage for 1920x1080, while 800x600 is re-encoded at its own size.
	 * quality goes to ImageWriteParam, which takes values from 0.0 to 1.0.
	 */
	public static byte[] compressPic(BufferedImage image, int width, int height, float quality)
	{
		try
		{
			if (image == null)
				return null;
			boolean resize = false;
			int rw = image.getWidth();
			if (width > 0 && rw > width)
			{
				rw = width;
				resize = true;
			}
			int rh = image.getHeight();
			if (height > 0 && rh > height)
			{
				rh = height;
				resize = true;
			}
			if (resize)
				image = SwingUtil.resizeImage(image, rw, rh);
			// JPEG output at the given compression quality. On any failure the message is logged
			// and null is returned.
			ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
			jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			jpgWriteParam.setCompressionQuality(quality);
			// The encoder writes through a memory-cached stream into this buffer. Closing that
			// stream flushes its cache into the buffer, so it must happen before toByteArray.
			ByteArrayOutputStream outP = new ByteArrayOutputStream(2048);
			ImageOutputStream outputStream = new MemoryCacheImageOutputStream(outP);
			jpgWriter.setOutput(outputStream);
			IIOImage outputImage = new IIOImage(image, null, null);
			jpgWriter.write(null, outputImage, jpgWriteParam);
			jpgWriter.dispose();
			outputStream.close();
			return outP.toByteArray();
		} catch (Exception ex)
		{
			LogUtil.getLog().warn(ex.getMessage());
			return null;
		}
	}

	/**
	 * Same clamping and JPEG encoding as the byte-array overload, but the result is written
	 * straight to outputFile. Returns false for a missing input or any failure. An unsupported
	 * input format makes ImageIO.read return null, and the getWidth call then lands in the catch.
	 */
	public static boolean compressPic(File imageFile, File outputFile, int width, int height, float quality)
	{
		if (imageFile == null || !imageFile.exists() || !imageFile.isFile())
			return false;
		try
		{
			BufferedImage image = ImageIO.read(imageFile);
			boolean resize = false;
			int rw = image.getWidth();
			if (width > 0 && rw > width)
			{
				rw = width;
				resize = true;
			}
			int rh = image.getHeight();
			if (height > 0 && rh > height)
			{
				rh = height;
				resize = true;
			}
			if (resize)
				image = SwingUtil.resizeImage(image, rw, rh);
			ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
			jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			jpgWriteParam.setCompressionQuality(quality);
			ImageOutputStream outputStream = new FileImageOutputStream(outputFile);
			jpgWriter.setOutput(outputStream);
			IIOImage outputImage = new IIOImage(image, null, null);
			jpgWriter.write(null, outputImage, jpgWriteParam);
			jpgWriter.dispose();
			outputStream.close();
			return true;
		} catch (Exception ex)
		{
			ServiceLog.getLog().warn(ex.getMessage());
			return false;
		}
	}

	/**
	 * Accepts a dongle only if it can be read with the licence's read key and its key type,
	 * organisation id and sign key all match the product licence. Any mismatch sets dog to null,
	 * and the method returns null. The hardware info in the result is read from this machine, not
	 * from the dongle.
	 */
	public static final AuthInfo readAuthInfoFormDog(ProductLicense license)
	{
		UsbDog dog = UsbDog.read(license.getAuth_dog_read_key());
		if (dog != null)
		{
			if (dog.getKeyType() != license.getProduct_type())
				dog = null;
			else if (dog.getOrgId() != license.getOrg_id())
				dog = null;
			else if (!license.getAuth_sign_key().equals(dog.getAsk()))
				dog = null;
		}
		if (dog != null)
		{
			// Start and end times come from the dongle, and each trailing flag is true only when
			// the dongle's value is exactly 1.
			return new AuthInfo(dog.getEndTimeMills(), dog.getStartTimeMills(), true, dog.getSn(), HardWareUtils.getHardWareInfo(),
					dog.getOrgId(), dog.getCtd(), 1, dog.getCky(), dog.getAsk(), dog.getUcst() == 1, dog.getUec() == 1,
					dog.getNahs() == 1);
		}
		return null;
	}

	/**
	 * 返回 0：通过，1：授权信息无效或与本机硬件不符，2：授权已失效
	 */
	public static final int checkAuthInfo(AuthInfo info)
	{
		try
		{
			if (info == null || info.getE() == null)
				return 1;
			boolean hardwareMatched = HardWareUtils.getHardWareInfo().equalWhith(info.getE(), 2);
			if (!hardwareMatched)
				return 1;
			if (!info.isAllStringValueValid())
				return 1;
			if (!info.isValid())
				return 2;
			return 0;
		} catch (Exception ex)
		{
			return 1;
		}
	}

	public static String toString(ByteBuffer buf)
	{
		return toString(buf, "UTF-8");
	}

	/**
	 * Decodes the buffer's remaining bytes. A heap buffer is read through its backing array, so
	 * its position does not move. A direct or read-only buffer is copied with get, which advances
	 * its position to the limit. A null charset uses the platform default, and an unknown charset
	 * name becomes a RuntimeException.
	 */
	public static String toString(ByteBuffer buf, String charset)
	{
		int offset;
		int length;
		byte[] array;
		if (buf.hasArray())
		{
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			array = buf.array();
		}
		else
		{
			offset = 0;
			length = buf.remaining();
			array = new byte[length];
			buf.get(array);
		}
		if (charset == null)
			return new String(array, offset, length);
		try
		{
			return new String(array, offset, length, charset);
		} catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	public static <T> T getFirstElement(Collection<T> cl)
	{
		if (cl == null)
			return null;
		Iterator it = cl.iterator();
		if (it.hasNext())
		{
			T v = (T) it.next();
			return v;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> toMap(List<V> dataList, String keyName)
	{
		if (dataList == null)
			return new LinkedHashMap<K, V>();
		if (dataList.isEmpty())
			return new LinkedHashMap<K, V>();

		Map<K, V> map = new LinkedHashMap<K, V>();
		for (V v : dataList)
		{
			K key = (K) new JavaBeanMap(v).get(keyName);
			map.put(key, v);
		}
		return map;
	}

	/**
	 * Milliseconds are zeroed, e.g. 10:15:30.789 becomes 10:15:30.000.
	 */
	public static Date getNow()
	{
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTime();
	}

	public static Date getDatetime(Date d)
	{
		if (d == null)
			return null;
		Calendar cl = Calendar.getInstance();
		cl.setTime(d);
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTime();
	}

	/**
	 * Byte-bounded truncation measured in UTF-8; see the three-argument overload.
	 */
	public static String getString(String str, int len)
	{
		return getString(str, len, "UTF-8");
	}

	/**
	 * Drops duplicates and keeps first-seen order. Null or no arguments give an empty, modifiable
	 * set.
	 */
	public static <E> Set<E> toSet(E... elements)
	{
		Set<E> st = new LinkedHashSet<E>();
		if (elements != null && elements.length > 0)
		{
			for (E element : elements)
				st.add(element);
			return st;
		}
		return st;
	}

	/**
	 * No arguments give the immutable Collections.emptyList(), so adding to that result throws.
	 * Any other call returns a modifiable ArrayList.
	 */
	public static <E> List<E> toList(E... elements)
	{
		if (elements == null || elements.length == 0)
			return Collections.emptyList();
		List<E> st = new ArrayList<E>(elements.length);
		for (E element : elements)
			st.add(element);
		return st;
	}

	/**
	 * Cuts str so that its encoded form fits in len bytes, dropping one character at a time from
	 * the end and re-encoding each candidate. Example in UTF-8: "ab中" is 5 bytes; with len 4 the
	 * first candidate "ab" is 2 bytes and is returned. The loop stops at one character, so if even
	 * that is too long the result is "". A null or empty charset means the platform default.
	 */
	public static String getString(String str, int len, String charset)
	{
		if (str == null)
			return null;
		if (str.length() == 0)
			return str;
		if (len <= 0)
			return "";

		byte[] bytes;
		try
		{
			if (charset != null && charset.length() != 0)
				bytes = str.getBytes(charset);
			else
				bytes = str.getBytes();
		} catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
		if (bytes.length <= len)
			return str;

		String n = str;
		int leng = n.length();
		for (int i = leng - 1; i > 0; i--)
		{
			n = n.substring(0, i);
			try
			{
				if (charset != null && charset.length() != 0)
					bytes = n.getBytes(charset);
				else
					bytes = n.getBytes();
			} catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
			if (bytes.length <= len)
				return n;
		}
		return "";
	}

	/**
	 * Unwraps reflection and proxy wrappers by recursing into the cause while the throwable is an
	 * UndeclaredThrowableException or InvocationTargetException. Example: an
	 * InvocationTargetException wrapping an UndeclaredThrowableException wrapping an SQLException
	 * returns the SQLException. A wrapper without a cause, or one that is its own cause, is
	 * returned as is.
	 */
	public static Throwable getRPCInvokeException(Throwable ex)
	{
		if (ex == null)
			return null;
		if (ex instanceof UndeclaredThrowableException || ex instanceof InvocationTargetException)
		{
			Throwable ex1 = ex.getCause();
			if (ex1 != null)
			{
				if (ex1 == ex)
					return ex;
				else
					return getRPCInvokeException(ex1);
			}
			else
				return ex;
		}
		else
		{
			return ex;
		}
	}

	/**
	 * Any system other than Windows or Linux gets no change. The work runs on a background thread,
	 * so the clock may not be set yet when this returns.
	 */
	public static void setSystemTime(Date dateTime)
	{
		if (OSUtil.isWindows())
		{
			doSetWidnowTime(dateTime);
		}
		else if (OSUtil.isLinux())
		{
			doSetLinuxTime(dateTime);
		}
	}

	/**
	 * A call that loses the compareAndSet is dropped, not queued. The worker formats the wanted
	 * and current moments with the same date and time patterns and runs the date and time commands
	 * only for the parts whose strings differ.
	 */
	private static void doSetWidnowTime(final Date dateTime)
	{
		if (setSystemRunning.compareAndSet(false, true))
		{
			new Thread(new Runnable()
			{
				// Tokenises the command like exec, reads the merged output to its end so the child
				// cannot stall on a full pipe, then waits for exit. A watchdog thread waits up to
				// 5 seconds on the latch and destroys the process if the latch has not been
				// counted down by then.
				private void doCammand(String command) throws IOException, InterruptedException
				{
					if (command.length() == 0)
						throw new IllegalArgumentException("Empty command");
					StringTokenizer st = new StringTokenizer(command);
					String[] cmdarray = new String[st.countTokens()];
					for (int i = 0; st.hasMoreTokens(); i++)
						cmdarray[i] = st.nextToken();
					ProcessBuilder p = new ProcessBuilder(cmdarray);
					p.redirectErrorStream(true);
					final Process process = p.start();
					try
					{
						final CountDownLatch l = new CountDownLatch(1);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									boolean success = l.await(5, TimeUnit.SECONDS);
									if (!success)
									{
										ServiceLog.getLog().warn("执行命令 " + command + " 5s 都没执行完成! 退出!");
										process.destroy();
									}
									else
									{
										ServiceLog.getLog().info("执行命令:" + command + " 完成!");
									}
								} catch (InterruptedException e)
								{
								}
							}
						}).start();

						final InputStream xa = process.getInputStream();
						while (xa.read() != -1)
						{
						}
						xa.close();
						process.waitFor();
						l.countDown();
					} finally
					{
						// This destroy runs on every path, including after a normal exit and after
						// an exception while reading or waiting.
						try
						{
							process.destroy();
						} catch (Exception ex)
						{
						}
					}
				}

				@Override
				public void run()
				{
					try
					{
						// Because both moments are formatted to whole seconds, a difference under
						// one second is not treated as a change; 10:15:30.2 against 10:15:30.9
						// sets nothing.
						SimpleDateFormat dateDF = new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat timeDF = new SimpleDateFormat("HH:mm:ss");
						Date systemDate = new Date();
						String date1 = dateDF.format(systemDate);
						String date2 = dateDF.format(dateTime);
						String time1 = timeDF.format(systemDate);
						String time2 = timeDF.format(dateTime);

						boolean needSetDate = !date1.equals(date2);
						boolean needSetTime = !time1.equals(time2);
						if (needSetDate)
						{
							ServiceLog.getLog().info("这将设置Widows的日期,当前系统日期: " + date1 + ", 将设置成新日期: " + date2);
							doCammand("cmd /c date " + date2);
						}
						if (needSetTime)
						{
							ServiceLog.getLog().info("这将设置Widows的时间,当前系统时间: " + time1 + ", 将设置成新时间: " + time2);
							doCammand("cmd /c time " + time2);
						}
					} catch (Exception ex)
					{
						ServiceLog.getLog().error("设置windows 系统时间异常！", ex);
					} finally
					{
						setSystemRunning.set(false);
					}
				}
			}).start();
		}
	}

	/**
	 * Linux counterpart with the same single-worker guard and the same string comparison. It runs
	 * "date -s" with a yyyyMMdd date and then with an HH:mm:ss time, each only when that part
	 * differs.
	 */
	private static void doSetLinuxTime(final Date dateTime)
	{
		if (setSystemRunning.compareAndSet(false, true))
		{
			new Thread(new Runnable()
			{
				// Handles the process like the Windows worker, but the watchdog logs nothing when
				// the command finishes in time.
				private void doCammand(String command) throws IOException, InterruptedException
				{
					if (command.length() == 0)
						throw new IllegalArgumentException("Empty command");
					StringTokenizer st = new StringTokenizer(command);
					String[] cmdarray = new String[st.countTokens()];
					for (int i = 0; st.hasMoreTokens(); i++)
						cmdarray[i] = st.nextToken();
					ProcessBuilder p = new ProcessBuilder(cmdarray);
					p.redirectErrorStream(true);
					final Process process = p.start();
					try
					{
						final CountDownLatch l = new CountDownLatch(1);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									boolean success = l.await(5, TimeUnit.SECONDS);
									if (!success)
									{
										ServiceLog.getLog().warn("执行命令 " + command + " 5s 都没执行完成! 退出!");
										process.destroy();
									}
								} catch (InterruptedException e)
								{
								}
							}
						}).start();
						final InputStream xa = process.getInputStream();
						while (xa.read() != -1)
						{
						}
						process.waitFor();
						l.countDown();
					} finally
					{
						try
						{
							process.destroy();
						} catch (Exception ex)
						{
						}
					}
				}

				@Override
				public void run()
				{
					try
					{
						SimpleDateFormat dateDF = new SimpleDateFormat("yyyyMMdd");
						SimpleDateFormat timeDF = new SimpleDateFormat("HH:mm:ss");
						Date systemDate = new Date();
						String date1 = dateDF.format(systemDate);
						String date2 = dateDF.format(dateTime);
						String time1 = timeDF.format(systemDate);
						String time2 = timeDF.format(dateTime);
						boolean needSetDate = !date1.equals(date2);
						boolean needSetTime = !time1.equals(time2);
						if (needSetDate)
						{
							ServiceLog.getLog().info("这将设置Widows的日期,当前系统日期: " + date1 + ", 将设置成新日期: " + date2);
							doCammand("date -s " + date2);
							ServiceLog.getLog().info("设置Window日期:" + date2 + " 完成!");
						}
						if (needSetTime)
						{
							ServiceLog.getLog().info("这将设置Widows的时间,当前系统时间: " + time1 + ", 将设置成新时间: " + time2);
							doCammand("date -s " + time2);
							ServiceLog.getLog().info("设置Window时间:" + time2 + " 完成!");
						}
					} catch (Exception ex)
					{
						ServiceLog.getLog().error("设置windows 系统时间异常！", ex);
					} finally
					{
						setSystemRunning.set(false);
					}
				}
			}).start();
		}
	}

	/**
	 * Negative day counts are shown as zero; 15 becomes "1十5天" through getNumber.
	 */
	public static String getRemainDays(int days)
	{
		if (days < 0)
			days = 0;
		return getNumber(String.valueOf(days)) + "天";
	}

	/**
	 * Values of 0 or below become 1, so the result is never empty. Days are split off only when
	 * the hour total exceeds 24: 1500 minutes is 25 hours and gives "1天1时", while 1440 minutes
	 * stays "2十4时". Zero parts are left out, e.g. 120 minutes gives "2时".
	 */
	public static String getTimeLenMins(int mins)
	{
		if (mins <= 0)
			mins = 1;
		int parkingTimes = mins;
		int tminite = parkingTimes;
		int minite = tminite % 60;
		int thour = tminite / 60;
		int day = 0;
		int hour;
		if (thour > 24)
		{
			day = thour / 24;
			hour = thour % 24;
		}
		else
		{
			hour = thour;
		}
		StringBuffer b = new StringBuffer();
		if (day > 0)
			b.append(getNumber(String.valueOf(day))).append("天");
		if (hour > 0)
			b.append(getNumber(String.valueOf(hour))).append("时");
		if (minite > 0)
		{
			b.append(getNumber(String.valueOf(minite)));
			b.append("分");
		}
		return b.toString();
	}

	/**
	 * Null or negative amounts become Constants.MONEY_ZERO. A whole amount drops its fraction
	 * first, so 12.00 reads "1十2元" and 12.5 reads "1十2点5元". A null from getNumber is passed on.
	 */
	public static String getMoneyYun(BigDecimal money)
	{
		if (money == null || money.doubleValue() < 0)
			money = Constants.MONEY_ZERO;
		String moneyStr;
		if (money.intValue() == money.doubleValue())
			moneyStr = String.valueOf(money.intValue());
		else
			moneyStr = money.toString();
		String x = getNumber(moneyStr);
		if (x == null)
			return null;
		return x + "元";
	}

	/**
	 * 把数字转换成带中文单位（千、百、十、万、点）的读法，小数最多保留两位
	 */
	public static String getNumber(String number)
	{
		try
		{
			double money0 = Double.parseDouble(number);
			String money = number;
			StringBuffer b = new StringBuffer(money.length() * 2);
			// Below 1 the text is copied as written, '.' becomes '点', and copying stops two digits
			// after the point: "0.567" gives "0点56".
			if (money0 < 1.0)
			{
				int zh = -1;
				for (int i = 0; i < money.length(); i++)
				{
					char v = money.charAt(i);
					if (v == '.')
					{
						b.append('点');
						zh = 0;
					}
					else
					{
						b.append(v);
						if (zh != -1)
							zh = zh + 1;
					}
					if (zh == 2)
						break;
				}
			}
			else
			{
				int h = money.indexOf('.');
				String newI;
				String di = null;
				if (h == -1)
				{
					newI = money;
				}
				else
				{
					newI = money.substring(0, h);
					di = money.substring(h, money.length());
				}

				StringBuilder nj = null;

				LinkedList<StringBuilder> grpList = new LinkedList<StringBuilder>();
				int i = newI.length() - 1;
				int o = 0;
				int u = 1;
				while (i >= 0)
				{
					if (o % 4 == 0)
					{
						nj = new StringBuilder();
						grpList.offerFirst(nj);
						if (o != 0)
						{
							for (int l = 0; l < u; l++)
							{
								nj.append(',');
							}
							u++;
						}
					}
					char v = newI.charAt(i);
					nj.append(v);
					i--;
					o++;
				}

				nj = null;
				while ((nj = grpList.pollFirst()) != null)
				{
					StringBuilder za = new StringBuilder(nj.length());
					StringBuilder za1 = new StringBuilder(nj.length());
					boolean all0 = true;
					for (int i1 = nj.length() - 1; i1 >= 0; i1--)
					{
						char v = nj.charAt(i1);
						if (v == ',')
						{
							za1.append('万');
						}
						else
						{
							if (v != '0')
							{
								all0 = false;
							}
							za.append(v);
						}
					}
					// An all-zero group adds one '0' placeholder unless one is already last, and
					// the continue skips its 万 suffix. "100000005" therefore gives "1万万05".
					if (all0)
					{
						if (b.length() > 0 && b.charAt(b.length() - 1) != '0')
							b.append(0);
						continue;
					}

					// Within a group, each nonzero digit is followed by its place unit, and a run
					// of zeros collapses to one '0'. Group "2305" gives "2千3百05". A '0' left at
					// the end of a group is removed just before the 万 suffix is added.
					if (za.length() > 0)
					{
						if (za.length() == 4)
						{
							char v = za.charAt(0);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
								b.append('千');
							}

							v = za.charAt(1);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
								b.append('百');
							}

							v = za.charAt(2);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
								b.append('十');
							}

							v = za.charAt(3);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
							}
						}
						else if (za.length() == 3)
						{
							char v = za.charAt(0);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
								b.append('百');
							}

							v = za.charAt(1);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
								b.append('十');
							}

							v = za.charAt(2);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
							}
						}
						else if (za.length() == 2)
						{
							char v;
							v = za.charAt(0);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
								b.append('十');
							}

							v = za.charAt(1);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
							}
						}
						else if (za.length() == 1)
						{
							char v = za.charAt(0);
							if (v == '0')
							{
								if (b.charAt(b.length() - 1) != '0')
									b.append(v);
							}
							else
							{
								b.append(v);
							}
						}
					}
					if (b.charAt(b.length() - 1) == '0')
						b.deleteCharAt(b.length() - 1);

					if (za1.length() > 0)
						b.append(za1);
				}
				// Removes a trailing placeholder left by an all-zero last group: "10000" first
				// becomes "1万0", then "1万".
				if (b.charAt(b.length() - 1) == '0')
					b.deleteCharAt(b.length() - 1);

				int zh = -1;
				// The fraction keeps at most two digits after 点: "3.14159" gives "3点14".
				if (di != null && di.length() > 0)
				{
					for (int i1 = 0; i1 < di.length(); i1++)
					{
						char v = di.charAt(i1);
						if (v == '.')
						{
							b.append('点');
							zh = 0;
						}
						else
						{
							b.append(v);
							if (zh != -1)
								zh = zh + 1;
						}
						if (zh == 2)
							break;
					}
				}
			}
			return b.toString();
		} catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Puts a double quote before and after each run of spaces and copies everything else:
	 * C:\Program Files\app.exe becomes C:\Program" "Files\app.exe. A string without spaces is
	 * returned unchanged. Trailing spaces get only the opening quote.
	 */
	public static String getBlankExePath(String s)
	{
		char space = ' ';
		int blankIndex = s.indexOf(space);
		if (blankIndex != -1)
		{
			StringBuilder sbr = new StringBuilder(2 * s.length());
			int beginIndex = -1;
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == space)
				{
					if (beginIndex == -1)
					{
						sbr.append('\"');
						beginIndex = i;
					}
				}
				else
				{
					if (beginIndex != -1)
					{
						sbr.append('\"');
						beginIndex = -1;
					}
				}
				sbr.append(c);
			}
			return sbr.toString();
		}
		return s;
	}

	/**
	 * Static holder; getLibStartService returns null until setLibStartService has been called.
	 */
	private static LibStartService libStartService;

	public static LibStartService getLibStartService()
	{
		return libStartService;
	}

	public static void setLibStartService(LibStartService libStartService0)
	{
		ServiceUtil.libStartService = libStartService0;
	}

	/**
	 * Flattens a Map with String keys, or a bean's getters, into an ordered map of display values.
	 * java.sql.Date and Time are tested before Date because both extend java.util.Date, so a
	 * Timestamp takes the full date-time pattern. Each formatter is created at most once per call.
	 * Null values become nullValue, and map entries with non-String keys are skipped.
	 */
	public static Map<String, Object> toStringMap(Object pojo, String nullValue)
	{
		if (pojo == null)
			return null;
		Map<String, Object> returnMap = new LinkedHashMap<String, Object>();
		SimpleDateFormat df = null;
		SimpleDateFormat df1;
		SimpleDateFormat df2;
		SimpleDateFormat df3;
		df1 = df2 = df3 = null;
		if (pojo instanceof Map)
		{
			Map<?, ?> x = (Map<?, ?>) pojo;
			Iterator<?> i = x.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) i.next();
				if (e.getKey() != null && e.getKey() instanceof String)
				{
					Object va = e.getValue();
					if (va != null)
					{
						if (va instanceof java.sql.Date)
						{
							if (df1 == null)
								df1 = new SimpleDateFormat("yyyy-MM-dd");
							df = df1;
						}
						else if (va instanceof Time)
						{
							if (df3 == null)
								df3 = new SimpleDateFormat("HH:mm:ss");
							df = df3;
						}
						else if (va instanceof Date)
						{
							if (df2 == null)
								df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							df = df2;
						}
					}
					Object zv = toStringObject(va, df);
					if (zv == null)
						zv = nullValue;
					returnMap.put(e.getKey().toString(), zv);
				}
			}
			return returnMap;
		}
		else
		{
			// Every property with a getter is read by reflection, in the order JavaBeanUtil
			// returns. A failing getter aborts the whole conversion with a RuntimeException naming
			// the class and property. No method map gives an empty result.
			Map<String, JavaBeanUtil.GetSetMethod> methodMap = JavaBeanUtil.getGetSetMethods(pojo.getClass());
			if (methodMap != null)
			{
				Object[] t = new Object[0];
				Iterator<Map.Entry<String, JavaBeanUtil.GetSetMethod>> i = methodMap.entrySet().iterator();
				while (i.hasNext())
				{
					Map.Entry<String, JavaBeanUtil.GetSetMethod> x = i.next();
					if (x.getKey() != null && x.getValue() != null && x.getValue().getGetMethod() != null)
					{
						try
						{
							Object va = x.getValue().getGetMethod().invoke(pojo, t);
							if (va != null)
							{
								if (va instanceof java.sql.Date)
								{
									if (df1 == null)
										df1 = new SimpleDateFormat("yyyy-MM-dd");
									df = df1;
								}
								else if (va instanceof Time)
								{
									if (df3 == null)
										df3 = new SimpleDateFormat("HH:mm:ss");
									df = df3;
								}
								else if (va instanceof Date)
								{
									if (df2 == null)
										df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									df = df2;
								}
							}
							Object zv = toStringObject(va, df);
							if (zv == null)
								zv = nullValue;
							returnMap.put(x.getKey(), zv);
						} catch (Exception ex)
						{
							throw new RuntimeException("获取属性值异常:类：" + pojo.getClass() + ",属性:" + x.getKey() + ",原因:"
									+ ex.getMessage());
						}
					}
				}
				return returnMap;
			}
			else
			{
				return returnMap;
			}
		}
	}

	/**
	 * Strings, boxed numbers, BigDecimal and Boolean become their toString text; any other object
	 * is passed through unchanged. A Date needs a non-null df, which both callers set just before
	 * the call.
	 */
	private static Object toStringObject(Object value, SimpleDateFormat df)
	{
		if (value == null)
			return null;
		Object v;
		if (value instanceof Date)
		{
			v = df.format((Date) value);
		}
		else
		{
			if (value instanceof String || value instanceof Byte || value instanceof Short || value instanceof Integer
					|| value instanceof Long || value instanceof Float || value instanceof Double || value instanceof BigDecimal
					|| value instanceof Boolean)
			{
				v = value.toString();
			}
			else
			{
				v = value;
			}
		}
		return v;
	}

	/**
	 * Volatile so a value written on one thread is seen by readers on other threads without
	 * locking.
	 */
	private static volatile boolean zvalid = true;
	private static volatile Integer softRemainDays = null;

	public static boolean isZvalid()
	{
		return zvalid;
	}

	public static void setZvalid(boolean zvalid0)
	{
		ServiceUtil.zvalid = zvalid0;
	}

	public static Integer getSoftRemainDays()
	{
		return softRemainDays;
	}

	public static void setSoftRemainDays(Integer softRemainDays0)
	{
		ServiceUtil.softRemainDays = softRemainDays0;
	}

	/**
	 * The key joins channel number and session id, so each channel and session pair maps to its
	 * own key in KeyLockManager.
	 */
	public static Object getConfirmDialogHandelrLock(KeyLockManager keyLockManager, String channelNo, long sessionId)
	{
		return keyLockManager.getLock("ConfirmDialog.PassSession." + channelNo + "." + sessionId);
	}

	private static Gson htmlEscapingGson = null;

	/**
	 * Built on first use and then cached. The builder registers both a serializer and a
	 * deserializer for java.sql Time, Date and Timestamp, writes other dates as yyyy-MM-dd
	 * HH:mm:ss, and turns off HTML escaping so characters such as < and & are written as they are.
	 * The lazy assignment is unsynchronized; a race only builds an equivalent instance twice.
	 */
	public static Gson getHtmlEscapingGson()
	{
		if (htmlEscapingGson == null)
		{
			GsonBuilder buider = new GsonBuilder();
			buider.registerTypeAdapter(Time.class, com.brasavo.framework.GsonBuilder.sqlTimeJsonSerializer);
			buider.registerTypeAdapter(java.sql.Date.class, com.brasavo.framework.GsonBuilder.sqlDateJsonSerializer);
			buider.registerTypeAdapter(Timestamp.class, com.brasavo.framework.GsonBuilder.sqlTimestampJsonSerializer);
			buider.registerTypeAdapter(Time.class, com.brasavo.framework.GsonBuilder.sqlTimeJsonDeserializer);
			buider.registerTypeAdapter(java.sql.Date.class, com.brasavo.framework.GsonBuilder.sqlDateJsonDeserializer);
			buider.registerTypeAdapter(Timestamp.class, com.brasavo.framework.GsonBuilder.sqlTimestampJsonDeserializer);
			buider.setDateFormat("yyyy-MM-dd HH:mm:ss");
			buider.disableHtmlEscaping();
			htmlEscapingGson = buider.create();
		}
		return htmlEscapingGson;
	}

	/**
	 * 获取总数据记录 每页需要的数据记录，返回分页List,每一页面的offset和limit
	 * 
	 * @param totalSize
	 *            总记录数
	 * @param pageSize
	 *            每页记录数
	 */
	public static List<KeyValueEntry<Integer, Integer>> getPaginationList(int totalSize, int pageSize)
	{
		// Example: totalSize 25 with pageSize 10 gives (0,10), (10,10) and (20,5), the last page
		// holding the remainder. A zero or negative size gives an empty list.
		if (pageSize <= 0 || totalSize <= 0)
			return new ArrayList<KeyValueEntry<Integer, Integer>>(0);
		int totalPages = totalSize % pageSize == 0 ? (totalSize / pageSize) : (totalSize / pageSize) + 1;
		List<KeyValueEntry<Integer, Integer>> list = new ArrayList<KeyValueEntry<Integer, Integer>>(totalPages);
		int offset = 0;
		for (int i = 0; i < totalPages; i++)
		{
			offset = i * pageSize;
			int endIndex = offset + pageSize;

			int limitCount;
			if (endIndex > totalSize)
				limitCount = totalSize - offset;
			else
				limitCount = pageSize;

			list.add(new KeyValueEntry<Integer, Integer>(offset, limitCount));
		}

		return list;
	}

	public static String getMoneyStr(BigDecimal money)
	{
		return getMoneyStr(money, null);
	}

	/**
	 * Null until setServiceContext runs. getCurrencyUnit and the fee-visibility methods check for
	 * that, but isFloorMins calls through without a check and so needs the context set.
	 */
	public static ServiceContext getServiceContext()
	{
		return serviceContext;
	}

	/**
	 * Maps the SYSTEM_CURRENCY_FORMAT strategy value: US, UK and YEN become USD, GBP and JPY.
	 * Empty, missing or DEFAULT gives "". Any other value, such as RMB or EUR, is returned as
	 * stored.
	 */
	public static String getCurrencyUnit()
	{
		if (getServiceContext() == null)
			return "";
		DBConfigCache carparkDataCache = getServiceContext().getDBConfigCache();
		String v = carparkDataCache.getCarparkStrategyValue("SYSTEM_CURRENCY_FORMAT");
		if (v == null || v.length() == 0 || "DEFAULT".equals(v))
			return "";
		else if ("US".equals(v))
			v = "USD";
		else if ("UK".equals(v))
			v = "GBP";
		else if ("YEN".equals(v))
			v = "JPY";
		return v;
	}

	private static ServiceContext serviceContext;

	/**
	 * Package-private, so only classes in this package can install the context that the static
	 * accessors here read.
	 */
	static void setServiceContext(ServiceContext context)
	{
		ServiceUtil.serviceContext = context;
	}

	/**
	 * Custom formats cover JPY (Japanese locales only), RMB, EUR, AUD, VND, MOP and MYR. Every
	 * other case, including JPY under another language and an empty unit, uses the locale's
	 * NumberFormat currency instance. A null money gives null, and a null locale is replaced
	 * before any formatting.
	 */
	public static String getMoneyStr(BigDecimal money, Locale locale)
	{
		if (money == null)
			return null;

		if (locale == null)
		{
			locale = L.getLocale();
		}

		String unit = null;
		unit = ServiceUtil.getCurrencyUnit();
		if (unit != null && unit.length() > 0)
		{
			if ("JPY".equals(unit))
			{
				if (Locale.JAPANESE.getLanguage().equals(locale.getLanguage()))
				{
					// Whole amounts drop their fraction, so 500.00 gives "500円" and 500.5 gives
					// "500.5円".
					if (money.intValue() == money.doubleValue())
						return String.valueOf(money.intValue()) + "円";
					else
						return money.toString() + "円";
				}
			}
			else if ("RMB".equals(unit))
			{
				if (Locale.SIMPLIFIED_CHINESE.equals(locale))
				{
					if (money.intValue() == money.doubleValue())
						return String.valueOf(money.intValue()) + "元";
					else
						return money.toString() + "元";
				}
				else
				{
					// DecimalFormat takes its separators from the default locale; with an English
					// default, 1234.5 gives "¥1,234.50".
					DecimalFormat df = new DecimalFormat("¥#,##0.00");
					return df.format(money);
				}
			}
			else if ("EUR".equals(unit))
			{
				DecimalFormat df = new DecimalFormat("€#,##0.00");
				return df.format(money);
			}
			else if ("AUD".equals(unit))
			{
				DecimalFormat df = new DecimalFormat("AU$#,##0.00");
				return df.format(money);
			}
			else if ("VND".equals(unit))
			{
				DecimalFormat df = new DecimalFormat("VND #,##0.00");
				return df.format(money);
			}
			else if ("MOP".equals(unit))
			{
				DecimalFormat df = new DecimalFormat("MOP #,##0.00");
				return df.format(money);
			}
			else if ("MYR".equals(unit))
			{
				DecimalFormat df = new DecimalFormat("RM#,##0.00");
				return df.format(money);
			}
		}

		NumberFormat sf = NumberFormat.getCurrencyInstance(locale);
		String sz = sf.format(money);
		return sz;
	}

	/**
	 * Returns false only when DURATION_SECONS_TO_MINUTES is exactly "1". Any other value, or none,
	 * means partial minutes are floored.
	 */
	public static boolean isFloorMins()
	{
		String value = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("DURATION_SECONS_TO_MINUTES");
		if (value != null && value.length() > 0)
		{
			if ("1".equals(value))
				return false;
		}
		return true;
	}

	/**
	 * Example: 61 seconds gives 1 when flooring and 2 when rounding up; 120 seconds gives 2 either
	 * way because there is no remainder.
	 */
	public static long getMins(long secs)
	{
		long minutes = secs / 60;
		if (isFloorMins())
			return minutes;
		return (secs % 60 == 0) ? minutes : minutes + 1;
	}

	/**
	 * Null dates, or a begin after the end, give 0. The millisecond difference is first cut to
	 * whole seconds, so 59.9 seconds counts as 59 and then becomes 0 or 1 minutes depending on
	 * isFloorMins.
	 */
	public static int getMins(Date beginTime, Date endTime)
	{
		if (beginTime == null || endTime == null)
			return 0;
		if (beginTime.after(endTime))
			return 0;

		return (int) getMins((endTime.getTime() - beginTime.getTime()) / 1000);
	}

	/**
	 * Pads with leading zeros to 10 characters and returns longer numbers as they are; "12345"
	 * becomes "0000012345".
	 */
	public static String getPassportNumber(String cardNo)
	{
		if (cardNo == null)
			return null;
		if (cardNo.length() == 0)
			return cardNo;
		int minLength = 10;
		String passportNumber;
		if (cardNo.length() < minLength)
		{
			StringBuilder sbr = new StringBuilder(minLength);
			char a = '0';
			int rLen = minLength - cardNo.length();
			for (int i = 0; i < rLen; i++)
				sbr.append(a);
			sbr.append(cardNo);
			passportNumber = sbr.toString();
		}
		else
		{
			passportNumber = cardNo;
		}
		return passportNumber;
	}

	/**
	 * @param durationMinus
	 *            时间长度（分钟）
	 * @param maxUnit
	 *            最大显示单位
	 * @param carryBit
	 *            是否进位 ，true : durationMinus=60 返回1时0分 ,false : durationMinus=60 返回60分
	 * @param discardZero
	 *            是否丢弃0值
	 * @param shortUnit
	 *            是否使用简写单位
	 */
	public static String getTimeDurationDesByMinus(long durationMinus, int maxUnit, boolean carryBit, boolean discardZero, boolean shortUnit,
			Locale locale)
	{
		return getTimeDurationDes(durationMinus, Calendar.MINUTE, maxUnit, carryBit, discardZero, shortUnit, locale);
	}

	/**
	 * Seconds-based counterpart of getTimeDurationDesByMinus.
	 */
	public static String getTimeDurationDesBySecs(long durationSecs, int maxUnit, boolean carryBit, boolean discardZero, boolean shortUnit,
			Locale locale)
	{
		return getTimeDurationDes(durationSecs, Calendar.SECOND, maxUnit, carryBit, discardZero, shortUnit, locale);
	}

	/**
	 * @param duration
	 *            时间长度
	 * @param durationUnit
	 *            时间长度的单位（Calendar.SECOND 或 Calendar.MINUTE）
	 * @param maxUnit
	 *            最大显示单位
	 * @param carryBit
	 *            是否在刚好满一个高位单位时进位，如 60分钟 为 true 时返回1时0分，为 false 时返回60分
	 * @param discardZero
	 *            是否丢弃0值
	 * @param shortUnit
	 *            是否使用简写单位
	 */
	protected static String getTimeDurationDes(long duration, int durationUnit, int maxUnit, boolean carryBit, boolean discardZero,
			boolean shortUnit, Locale locale)
	{
		// Picks unit labels and spacing, then splits the duration down from the largest permitted
		// unit. Negative durations count as 0. Example: 3725 seconds with a large maxUnit,
		// carryBit true and discardZero false becomes 5 seconds and 62 minutes, then 1 hour and 2
		// minutes, printed as 1, 2 and 5 with the hour, minute and second labels. Minute input
		// sets secs to -1, so no seconds part is ever added.
		if (durationUnit != Calendar.SECOND && durationUnit != Calendar.MINUTE)
			throw new IllegalArgumentException("Unsupported parameter : maxUnit=" + maxUnit);

		if (locale == null)
			locale = L.getLocale();

		String _day;
		String _hour;
		String _min;
		String _sec;

		boolean japanX = false;

		if (duration < 0)
			duration = 0;

		Locale l;

		// When L.getLocale(locale) gives null, Japanese locales use the fixed labels below, and
		// all others fall back to L.getLocale().
		if (L.getLocale(locale) != null)
		{
			l = locale;
		}
		else if (Locale.JAPANESE.getLanguage().equals(locale.getLanguage()))
		{
			l = locale;
			japanX = true;
		}
		else
		{
			l = L.getLocale();
		}

		String _days;
		String _hours;
		String _mins;
		String _secs;
		String lessThan1;
		if (japanX)
		{
			_day = "日";
			_hour = "時間";
			_min = "分";
			_sec = "秒";
			lessThan1 = "1分未満";
			_days = _day;
			_hours = _hour;
			_mins = _min;
			_secs = _sec;
		}
		else
		{
			if (shortUnit)
			{
				_day = L.get(l, "dayShort");
				_hour = L.get(l, "hourShort");
				_min = L.get(locale, "minuteShort");
				_sec = L.get(l, "secondShort");
				_days = _day;
				_hours = _hour;
				_mins = _min;
				_secs = _sec;
				lessThan1 = L.get(l, "less1Mins");
			}
			else
			{
				_day = L.get(l, "day");
				_hour = L.get(l, "hour");
				_min = L.get(locale, "minute");
				_sec = L.get(l, "second");
				_days = L.get(l, "days");
				_hours = L.get(l, "hours");
				_mins = L.get(locale, "minutes");
				_secs = L.get(l, "seconds");
				lessThan1 = L.get(l, "less1Mins");
			}
			// For second-based Chinese output, the minute label is switched to the
			// "labelTimeMinute" text whenever a seconds part may follow, that is, when zeros are
			// kept or the seconds remainder is nonzero.
			if (durationUnit == Calendar.SECOND && Locale.CHINESE.getLanguage().equals(l.getLanguage()))
			{
				if (!discardZero || duration % 60 > 0)
				{
					_min = L.get(l, "labelTimeMinute");
					_mins = _min;
				}
			}
		}
		String blank;
		String _blank;
		// Chinese, Japanese and Korean use no spaces at all. English and Spanish with short units
		// put a space between parts but join each number directly to its unit. Every other
		// combination spaces both.
		if (Locale.CHINESE.getLanguage().equals(l.getLanguage()) || Locale.JAPANESE.getLanguage().equals(l.getLanguage())
				|| Locale.KOREAN.getLanguage().equals(l.getLanguage()))
		{
			blank = "";
			_blank = blank;
		}
		else
		{
			if (Locale.ENGLISH.getLanguage().equals(l.getLanguage()) || "es".equals(l.getLanguage()))
			{
				if (shortUnit)
				{
					blank = " ";
					_blank = "";
				}
				else
				{
					blank = " ";
					_blank = blank;
				}
			}
			else
			{
				blank = " ";
				_blank = blank;
			}
		}

		// durationUnit =秒
		long secs;
		long tminite;
		if (durationUnit == Calendar.SECOND)
		{
			// Only seconds are shown when maxUnit is Calendar.SECOND, when the duration is under a
			// minute, or when it is exactly 60 with carryBit false. With carrying on, 60 seconds
			// becomes 1 minute, plus 0 seconds unless discardZero is set.
			if (maxUnit == Calendar.SECOND || duration < 60 || (duration == 60 && !carryBit))
			{
				// 返回秒
				return duration + _blank + (duration == 1 ? _sec : _secs);
			}
			else
			{
				secs = duration % 60;
				tminite = duration / 60;
			}
		}
		else
		{
			secs = -1;
			tminite = duration;
			if (tminite < 1)
			{
				return lessThan1;
			}
		}
		// 返回分
		if (maxUnit == Calendar.MINUTE || tminite < 60 || (tminite == 60 && !carryBit))
		{
			// Minutes are the top unit when maxUnit is Calendar.MINUTE, when the total is under an
			// hour, or when it is exactly 60 with carryBit false. Minute input reaches here with
			// secs at -1, so nothing is appended after the minutes.
			String v = tminite + _blank + (tminite == 1 ? _min : _mins);
			if (secs > 0 || (secs == 0 && !discardZero))
			{
				v = v + blank + secs + _blank + (secs == 1 ? _sec : _secs);
			}
			return v;
		}
		else
		{
			long minus = tminite % 60;
			long thour = tminite / 60;
			// The literal 4, Calendar.HOUR and Calendar.HOUR_OF_DAY all cap output at hours. So
			// 1500 minutes reads as 25 hours, plus 0 minutes when discardZero is false, instead of
			// rolling into days.
			if (maxUnit == 4 || maxUnit == Calendar.HOUR || maxUnit == Calendar.HOUR_OF_DAY || thour < 24 || (thour == 24 && !carryBit))
			{
				String v = thour + _blank + (thour == 1 ? _hour : _hours);
				if (minus > 0 || !discardZero)
				{
					v = v + blank + minus + _blank + (minus == 1 ? _min : _mins);
				}
				if (secs > 0 || (secs == 0 && !discardZero))
				{
					v = v + blank + secs + _blank + (secs == 1 ? _sec : _secs);
				}
				return v;
			}
			else
			{
				// Example: 1500 minutes with discardZero true gives 1 day and 1 hour, and the zero
				// minutes are left out.
				long hour = thour % 24;
				long day = thour / 24;
				String v = day + _blank + (day == 1 ? _day : _days);
				if (hour > 0 || !discardZero)
				{
					v = v + blank + hour + _blank + (hour == 1 ? _hour : _hours);
				}
				if (minus > 0 || !discardZero)
				{
					v = v + blank + minus + _blank + (minus == 1 ? _min : _mins);
				}
				if (secs > 0 || (secs == 0 && !discardZero))
				{
					v = v + blank + secs + _blank + (secs == 1 ? _sec : _secs);
				}
				return v;
			}
		}
	}

}
