/*
 * Collects static helpers for the car park service: cloud domain selection, license parsing and
 * hardware-bound checks, bind-sequence requests to the cloud, JPEG recompression, byte-limited
 * string cutting, bean-to-map conversion, and formatting of counts, durations and money as mixed
 * digit and Chinese-unit text. A ServiceContext handed in through setServiceContext backs the
 * runtime config file, the logged-in user and the car park strategy lookup, so it must be set
 * before the methods that read it; some of them return defaults while it is null. License parsing
 * and the sign key share one lazily built RSA public key, and getNumber feeds every amount and
 * duration formatter.
 */
package com.brasavo.carpark.internel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.cloud.CloudConnectTransferCrypto;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RsaUtil;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.lib.start.LibStartService;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * All members are static, and its state lives in static fields shared by every caller.
 */
public class ServiceUtil {
	/***************   连接云平台 车牌识别系统   ***********************************/
	private static final String OBTAIN_CONNECT_DOMAIN = "park.carpark.example";
	
	/***************   车牌识别升级域名   ***********************************/
	private static final String OBTAIN_UPGRADE_DOMAIN = "release.carpark.example";

	/***************   车场服务支付 云平台   ***********************************/
	public static final String OBTAIN_PAY_DOMAIN = "cloud.carpark.example";
	
	/**
	 * Set through the package-private setter; the two fee-visibility accessors check it for null,
	 * while getCloudPayDomain, isEnableGuiFee past its first check, and isFloorMins call through
	 * it directly.
	 */
	private static ServiceContext serviceContext;
	
	/**
	 * Built on first use by getCloudPublicKey and reused by parseAuthInfo and getAuthSignKey.
	 */
	private static PublicKey cloudPublicKey;
	
	/**
	 * Guard flag for the system-time threads: compareAndSet lets one thread start, and that thread
	 * resets the flag to false when it runs.
	 */
	static AtomicBoolean setSystemRunning = new AtomicBoolean(false);
	
	private static LibStartService libStartService;
	
	/**
	 * Volatile so a value set by one thread is seen by readers on other threads.
	 */
	private static volatile boolean zvalid = true;
	
	private static volatile Integer softRemainDays;
	
	/**
	 * Cached Gson built on the first call to getHtmlEscapingGson.
	 */
	private static Gson htmlEscapingGson;
	
	static void setServiceContext(ServiceContext context) {
		ServiceUtil.serviceContext = context;
	}
	
	public static ServiceContext getServiceContext() {
		return serviceContext;
	}
	
	/**
	 * Cache of the runtime properties file; null until one of the two fee-visibility methods first
	 * loads it, after which both read and update this same object.
	 */
	private static Properties enableAdminWatchFeeConf = null;
	
	private static final String enableAdminWatchFeeConf_fileName = "d77"+"7"+".conf";
	
	/**
	 * Returns false only when the stored av property equals Constants.NO_STR; a missing context, a
	 * missing property or any other value gives true.
	 */
	public static boolean isEnableNonAdminWatchFee(){
		if(getServiceContext() == null){
			return true;
		}
		if(enableAdminWatchFeeConf == null){
			enableAdminWatchFeeConf = getServiceContext().readLocalRuntimeData(null, enableAdminWatchFeeConf_fileName, enableAdminWatchFeeConf_fileName);
		}
		String v = enableAdminWatchFeeConf.getProperty("av");
		if(v != null && Constants.NO_STR.equals(v)){
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the file only when the av value actually changes, so repeated calls with the same
	 * flag leave the file untouched.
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
		getServiceContext().storeRuntimeDataToFile(null, enableAdminWatchFeeConf_fileName, enableAdminWatchFeeConf_fileName, enableAdminWatchFeeConf);
	}
	
	/**
	 * Grants fee display to everyone when non-admin viewing is enabled; otherwise only a session
	 * whose user code is exactly admin gets true, and a missing context gives false.
	 */
	public static boolean isEnableGuiFee(){
		if (isEnableNonAdminWatchFee()) {
			return true;
		}
		if(getServiceContext() == null){
			return false;
		}
		ApplicationService appSerivce = (ApplicationService) getServiceContext().getService(ApplicationService.class);
		UserSession userSession = appSerivce.getUserSession();
		if(userSession != null && userSession.getUser() != null && "admin".equals(userSession.getUser().getUser_code())){
			return true;
		}
		return false;
	}
	
	/**
	 * 通过总数及页面长度获取分页列表数据
	 * @param totalSize
	 * @param pageSize
	 * @return Key=start Value=limit
	 */
	public static List<KeyValueEntry<Integer, Integer>> getPaginationList(int totalSize, int pageSize){
		// Empty input or a non-positive page size yields an empty list instead of dividing by
		// zero.
		if(pageSize <= 0 || totalSize <= 0){
			return new ArrayList<KeyValueEntry<Integer, Integer>>(0);
		}
		// Ceiling division: 25 items with page size 10 give 25/10 + 1 = 3 pages.
		int totalPages = 0;
		if(totalSize % pageSize == 0){
			totalPages = totalSize / pageSize;
		} else {
			totalPages = (totalSize / pageSize) + 1;
		}
		List<KeyValueEntry<Integer, Integer>> list = new ArrayList<KeyValueEntry<Integer, Integer>>(totalPages);
		int offset = 0;
		for(int i=0; i<totalPages; i++){
			offset =(i * pageSize);
			int limitCount = 0;
			int endIndex = offset+pageSize;
			// Only the last page can be short: for 25 and 10 the entries are (0,10), (10,10),
			// (20,5).
			if(endIndex > totalSize){
				limitCount = totalSize - offset;
			} else {
				limitCount = pageSize;
			}
			list.add(new KeyValueEntry<Integer,Integer>(offset,limitCount));
		}
		return list;
	}
	
	/**
	 * 获取云平台连接
	 * @return
	 */
	public static String getCloudConnectDomain(){
		// The property defaults to true, so the fixed cloud domain is returned only when
		// CARPARK_DEV_MODE is set to something parseBoolean reads as false; in dev mode the
		// dev.domian property or localhost:8080 is used.
		boolean dev = Boolean.parseBoolean(System.getProperty("CARPARK_DEV_MODE","true"));
		if (dev) {
			String domain = System.getProperty("dev.domian", "localhost:8080");
			return domain;
		} else {
			return getCloudDomain();
		}
	}
	
	public static String getCloudPayDomain(){
		boolean dev = Boolean.parseBoolean(System.getProperty("CARPARK_DEV_MODE","true"));
		if (dev) {
			String host = null;
			// Dev mode starts from the first local IPv4 address, but when there are several, the
			// last one starting with 192.168.1. in iteration order wins; port 8080 is appended,
			// and the dev.domian property still overrides the result.
			Set<String> set = getServiceContext().getLocalIpv4(true);
			if (set != null && !set.isEmpty()) {
				host = ServiceUtil.getFirstElement(set);
				if (set.size() > 1) {
					for (String s : set) {
						if (s.startsWith("192.168.1.")) {
							host = s;
						}
					}
				}
				host +=":8080";
			}
			// With no local address the public pay domain becomes the default passed to the
			// property lookup.
			if(host == null || host.length() == 0){
				host = ServiceUtil.OBTAIN_PAY_DOMAIN;
			}
			String domain = System.getProperty("dev.domian",  host);
			return domain;
		} else {
			return ServiceUtil.OBTAIN_PAY_DOMAIN;
		}
	}

	public static String getCloudDomain(){
		return OBTAIN_CONNECT_DOMAIN;
	}
	
	/**
	 * 自动检测升级云域名
	 * @return
	 */
	public static String getCheckUpgradeDomain(){
		return OBTAIN_UPGRADE_DOMAIN;
	}
	
	/**
	 * 取云平台公钥
	 * @return
	 */
	public static PublicKey getCloudPublicKey(){
		// Lazily decodes the RSA key from the class-path resource named a, read as one ISO-8859-1
		// line and expanded with BytesTool.unCompress into X.509 bytes; read or key errors are
		// rethrown unchecked.
		if(cloudPublicKey == null){
			boolean isDevelop = false;
			String keyStr = null;
			InputStream in = null;
			try{
				in = ServiceUtil.class.getResourceAsStream(isDevelop?"a_develop":("a"));
				BufferedReader reader = new BufferedReader(new InputStreamReader(in,"ISO-8859-1"));
				keyStr = reader.readLine();
			}catch(Exception ex){
				throw new RuntimeException(ex.getMessage(), ex);
			} finally {
				// The stream is closed in finally, and a failure while closing is ignored.
				if(in != null){
					try{
						in.close();
					}catch(IOException exx){
					}
				}
			}
			byte[] bytes = isDevelop?BytesTool.hexStringToByteArray(keyStr):BytesTool.unCompress(keyStr);
			try{
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
				KeyFactory factory = KeyFactory.getInstance("RSA");
				cloudPublicKey = factory.generatePublic(keySpec);
			}catch(Exception ex){
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		return cloudPublicKey;
	}
	
	/**
	 * 计算授权签信息
	 * @return
	 */
	public static String getAuthSignKey(){
		try {
			// LinkedHashMap keeps the four hardware fields in a fixed order, so the JSON text is
			// the same for the same hardware.
			Map<String, String> infoMap = new LinkedHashMap<String, String>();
			HardWareInfo info = HardWareUtils.getHardWareInfo();
			infoMap.put("motherboardSn", info.getMotherboardSn());
			infoMap.put("cpuSn", info.getCpuSn());
			infoMap.put("hardDiskSn", info.getHardDiskSn());
			infoMap.put("mac", info.getMac());
			String va = new Gson().toJson(infoMap);
			byte[] input = va.getBytes();
			// The JSON bytes use the platform default charset, are encrypted with the cloud public
			// key and returned compressed to text; any failure, including an unreadable key
			// resource, yields an empty string.
			byte[] v1 = RsaUtil.encrypt(input, 0, input.length, ServiceUtil.getCloudPublicKey());
			return BytesTool.compressBytes(v1);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 格式化证件号码
	 * @param cardNo
	 * @return
	 */
	public static String getPassportNumber(String cardNo){
		// Left-pads with zeros to ten characters, so 123 becomes 0000000123; values of ten or more
		// characters, and the empty string, come back unchanged.
		if(cardNo == null){
			return null;
		}
		if(cardNo.length() == 0){
			return cardNo;
		}
		int minLength = 10;
		String passportNumber;
		if(cardNo.length() < minLength){
			StringBuilder sbr = new StringBuilder(minLength);
			char fill = '0';
			int rLen = (minLength - cardNo.length());
			for(int i=0;i<rLen;i++){
				sbr.append(fill);
			}
			sbr.append(cardNo);
			passportNumber = sbr.toString();
		} else {
			passportNumber = cardNo;
		}
		return passportNumber;
	}
	
	
	/**
	 * Shrinks only an axis that exceeds its positive bound, independently of the other, so
	 * 1920x1080 with width 800 and height 0 becomes 800x1080; a non-positive bound leaves that
	 * axis alone. Returns false, logging the message, for a missing input file or any error.
	 */
	public static boolean compressPic(File imageFile, File outputFile, int width, int height, float quality){
		if(imageFile == null || imageFile.exists() == false || imageFile.isFile() == false){
			return false;
		}
		try {
			BufferedImage image = ImageIO.read(imageFile);
			boolean resize = false;
			int rw = image.getWidth();
			if(width > 0){
				if(rw > width){
					rw = width;
					resize = true;
				}
			}
			int rh = image.getHeight();
			if(height > 0){
				if(rh > height){
					rh = height;
					resize = true;
				}
			}
			if(resize){
				image = SwingUtil.resizeImage(image, rw, rh);
			}
			// Takes the first JPEG writer ImageIO offers; explicit compression mode is required
			// for setCompressionQuality to be accepted.
			ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
			jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			jpgWriteParam.setCompressionQuality(quality);
			ImageOutputStream outputStream = new FileImageOutputStream (outputFile);
			jpgWriter.setOutput(outputStream);
			IIOImage outputImage = new IIOImage(image, null, null);
			jpgWriter.write(null, outputImage, jpgWriteParam);
			jpgWriter.dispose();
			outputStream.close();
			return true;
		} catch (Exception ex) {
			ServiceLog.getLog().warn(ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns null for a null, missing or non-regular file or when reading fails, otherwise
	 * delegates to the BufferedImage overload.
	 */
	public static byte[] compressPic(File picFile, int width, int height, float quality){
		if(picFile == null){
			return null;
		}
		if(picFile.exists() == false){
			return null;
		}
		if(picFile.isFile() == false){
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(picFile);
			return  compressPic(image, width, height, quality);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * ImageIO.read returns null for unrecognised data, which the BufferedImage overload turns into
	 * a null result; the stream is not closed here.
	 */
	public static byte[] compressPic(InputStream picIn, int width, int height, float quality){
		try {
			BufferedImage image = ImageIO.read(picIn);
			return  compressPic(image, width, height, quality);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Same resize rule as the file-writing overload, but encodes into memory; 2048 is only the
	 * initial buffer size and the buffer grows as needed.
	 */
	public static byte[] compressPic(BufferedImage image, int width, int height, float quality){
		try {
			if(image == null){
				return null;
			}
			boolean resize = false;
			int rw = image.getWidth();
			if(width > 0){
				if(rw > width){
					rw = width;
					resize = true;
				}
			}
			int rh = image.getHeight();
			if(height > 0){
				if(rh > height){
					rh = height;
					resize = true;
				}
			}
			if(resize){
				image = SwingUtil.resizeImage(image, rw, rh);
			}
			ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
			jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			jpgWriteParam.setCompressionQuality(quality);
			ByteArrayOutputStream outP = new ByteArrayOutputStream(2048);
			ImageOutputStream outputStream = new MemoryCacheImageOutputStream(outP);
			jpgWriter.setOutput(outputStream);
			IIOImage outputImage = new IIOImage(image, null, null);
			jpgWriter.write(null, outputImage, jpgWriteParam);
			jpgWriter.dispose();
			// The image stream is closed before toByteArray so its cached output is flushed into
			// outP.
			outputStream.close();
			return  outP.toByteArray();
		} catch (Exception ex) {
			LogUtil.getLog().warn(ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Builds AuthInfo from the USB dog's end time, serial, org and key type, always marked
	 * official and with the current machine's hardware, and copies the camera and signing settings
	 * from the license; a null license or an unreadable dog gives null. The seventh argument is 1
	 * here and 0 in parseAuthInfo.
	 */
	public static final AuthInfo readAuthInfoFormDog(ProductLicense license){
		if(license == null){
			return null;
		}
		UsbDog dog = UsbDog.read(license.getAuth_dog_read_key(), license);
		if(dog == null){
			return null;
		}
		AuthInfo info = new AuthInfo(dog.getEndTimeMills(),
				dog.getSn(), 
				true, 
				HardWareUtils.getHardWareInfo(), 
				dog.getOrgId(), 
				dog.getKeyType(),
				1,
				license.getId(),
				license.getCamera_crypto_key(),
				license.getAuth_sign_key(),
				license.getUse_camera_sign_type() == 1,
				license.getUse_encrypt_camera() == 1,
				license.getNeed_auth_host_sign() == 1,
				license.isUseDefault(),
				license.getAuth_ui_code());
		return info;
	}
	
	/**
	 * 取不转义HTML字符的Gson
	 * @return
	 */
	public static Gson getHtmlEscapingGson(){
		// Registers both a serializer and a deserializer for each of the three java.sql types, and
		// the date pattern applies to other java.util.Date values. HTML escaping is disabled, so
		// characters such as < and = are written as they are.
		if(htmlEscapingGson == null){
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
	 * 解析授权信息
	 * @param licenseCode
	 * @return
	 */
	public static final AuthInfo parseAuthInfo(String licenseCode){
		try{
			// Decoding runs decompress, then RSA-decrypt with the public key, then JSON parsing,
			// where the hardWareInfo entry is itself a JSON string parsed a second time.
			if(licenseCode == null || licenseCode.length() == 0){
				return null;
			}
			byte[] license = BytesTool.unCompress(licenseCode);
			byte[] buf = RsaUtil.decryptToBytes(license, getCloudPublicKey());
			String jsonStr = new String(buf,"UTF-8");
			Gson gson = new Gson();
			Map<String, String> authInfoMap = gson.fromJson(jsonStr, new TypeToken<Map<String, String>>() {}.getType());
			Map<String, String> hardwareInfoMap = gson.fromJson(authInfoMap.get("hardWareInfo"), new TypeToken<Map<String, String>>() {}.getType());
			HardWareInfo hardWareInfo = new HardWareInfo(
					hardwareInfoMap.get("motherboardSn"), 
					hardwareInfoMap.get("cpuSn"), 
					hardwareInfoMap.get("hardDiskSn"), 
					hardwareInfoMap.get("mac"));
			// A missing or empty org defaults to 1 and a missing keyType to 1; any keyType other
			// than 1 is rejected with null.
			String org = authInfoMap.get("org");
			if(org == null || org.length() == 0){
				org = "1";
			}
			String keyType = authInfoMap.get("keyType");
			if(keyType == null){
				keyType = "1";
			}
			if("1".equals(keyType) == false){
				return null;
			}
			int org_id = 0;
			// A non-numeric org returns null rather than throwing.
			try{
				org_id = Integer.parseInt(org);
			}catch(Exception e){
				return null;
			}
			ProductLicense productLicense = ProductLicense.read();
			String _lid = authInfoMap.get("lid");
			int lid;
			// A missing lid is treated as 20001; the license-file id must equal lid or the result
			// is null.
			if(_lid != null && _lid.length() > 0){
				lid = Integer.parseInt(_lid);
			} else {
				lid = 20001;
			}
			if(lid != productLicense.getId()){
				ServiceLog.getLog().error("授权许可文件与证书不编号一致");
				return null;
			}
			// For lid 20001 the org is taken from the license itself, so the org comparison below
			// always passes in that case.
			if(lid == 20001){
				org_id = productLicense.getOrg_id();
			}
			if(org_id != productLicense.getOrg_id()){
				ServiceLog.getLog().error("授权许可文件与证书主体不一致");
				return null;
			}
			// A missing or malformed validTime throws and is caught below, returning null like
			// every other parse failure.
			AuthInfo authInfo = new AuthInfo(
					Long.parseLong(authInfoMap.get("validTime")),
					authInfoMap.get("sn"),
					"Y".equals(authInfoMap.get("official")),
					hardWareInfo, 
					org_id,
					Integer.parseInt(keyType),
					0,
					productLicense.getId(),
					productLicense.getCamera_crypto_key(),
					productLicense.getAuth_sign_key(),
					productLicense.getUse_camera_sign_type() == 1,
					productLicense.getUse_encrypt_camera() == 1,
					productLicense.getNeed_auth_host_sign() == 1,
					productLicense.isUseDefault(),
					productLicense.getAuth_ui_code()
					);
			return authInfo;
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * 检查授权信息
	 * @param info
	 * @return 0 成功  1 无效 2 过期
	 */
	public static final int checkAuthInfo(AuthInfo info){
		// Returns 1 for null info, no hardware data, a hardware mismatch with this machine or any
		// exception; 2 when the hardware matches but isValid is false; 0 otherwise. Hardware is
		// checked first, so a license for another machine reads as invalid, not expired.
		try{
			if(info == null){
				return 1;
			} 
			if(info.getHardWareInfo() == null){
				return 1;
			}
			boolean vlk = HardWareUtils.getHardWareInfo().equalWhith(info.getHardWareInfo());
			if(vlk == false){
				return 1;
			}
			if(info.isValid() == false){
				return 2;
			}
			return 0;
		}catch(Exception ex){
			return 1;
		}
	}
	
	/**
	 * Decodes as UTF-8.
	 */
	public static String toString(ByteBuffer buf) {
		return toString(buf, "UTF-8");
	}
	
	public static String toString(ByteBuffer buf, String charset) {
		int offset;
		int length;
		byte[] array;
	    // Heap buffers are read through the backing array at position plus arrayOffset without
	    // moving the position; other buffers are copied with get, which advances the position to
	    // the limit. A null charset means the platform default, and an unknown name is rethrown
	    // unchecked.
	    if (buf.hasArray()) {
            offset = buf.position() + buf.arrayOffset();
            length = buf.remaining();
            array = buf.array();
        } else {
            offset = 0;
            length = buf.remaining();
            array = new byte[length];
            buf.get(array);
        }
	    
	    if (charset == null) {
	    	return new String(array, offset, length);
	    }
	    
        try {
        	 return new String(array, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
        	throw new RuntimeException(e.getMessage(), e);
        }
	} 
	
	/**
	 * 取集合第一个元素
	 * @param cl
	 * @return
	 */
	public static <T> T getFirstElement(Collection<T> cl){
		// Returns null for a null or empty collection, and also when the first element itself is
		// null.
		if(cl != null){
			Iterator<T> iterator = cl.iterator();
			if(iterator.hasNext()){
				T t = iterator.next();
				return t;
			}
		}
		return null;
	}
	
	/**
	 * 将数据List 转为Map以keyName为Key
	 * @param <K>
	 * @param <V>
	 * @param dataList
	 * @param keyName
	 * @return
	 */
	public static <K,V> Map<K, V> toMap(List<V> dataList, String keyName){
		// Keys are the keyName property read through JavaBeanMap; items sharing a key overwrite
		// earlier ones but keep the first one's position in the LinkedHashMap. Null or empty input
		// gives an empty map.
		if(dataList == null){
			return new LinkedHashMap<K, V>();
		}
		if(dataList.isEmpty()){
			return new LinkedHashMap<K, V>();
		}
		Map<K, V> map = new LinkedHashMap<K, V>();
		for(V v : dataList){
			@SuppressWarnings("unchecked")
			K key = (K)new JavaBeanMap(v).get(keyName);
			map.put(key, v);
		}
		return map;
	}
	
	public static java.util.Date getNow(){
		// Current time with milliseconds cleared, so values compare at whole-second precision.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	public static java.util.Date getDatetime(java.util.Date d){
		// Copies d with milliseconds set to zero; null stays null.
		if(d == null){
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * 取字符串,根据指定长度以及编码
	 * @param text
	 * @param len
	 * @return
	 */
	public static String getString(String text, int len){
		// Byte-limited cut in UTF-8; the three-argument overload does the work.
		return ServiceUtil.getString(text, len, "UTF-8");
	}
	
	
	/**
	 * Cuts by character count, not bytes, so a len of 5 keeps five characters whatever their
	 * encoded size; non-positive len, null or empty input return a unchanged.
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
	 * Duplicates are dropped and first-seen order is kept; null or no arguments give an empty
	 * modifiable set.
	 */
	public static <E> Set<E> toSet(E ... elements) {
	    Set<E> set = new LinkedHashSet<E>();
	    if(elements != null && elements.length > 0){
	    	for (E element : elements) {
		    	set.add(element);
		    }
	    }
	    return set;
	  }
	
	/**
	 * No arguments give Collections.emptyList, which cannot be modified, while any other call
	 * returns a new ArrayList.
	 */
	public static <E> List<E> toList(E ... elements) {
		if(elements == null || elements.length == 0){
			return Collections.emptyList();
		}
	    List<E> list = new ArrayList<E>(elements.length);
	    for (E element : elements) {
	    	list.add(element);
	    }
	    return list;
	  }
	
	/**
	 * 取字符串，根据指定长度以及编码
	 * @param text
	 * @param len
	 * @param charset charset为空时使用平台默认编码
	 * @return
	 */
	public static String getString(String text, int len, String charset){
		// Null stays null, empty stays empty, and a non-positive len gives an empty string.
		if(text == null){
			return null;
		}
		if(text.length() == 0){
			return text;
		}
		if(len <= 0){
			return "";
		}
		byte[] bytes;
		try{
			if(charset == null || charset.length() == 0){
				bytes = text.getBytes();
			} else {
				bytes = text.getBytes(charset);
			}
		}catch(UnsupportedEncodingException ex){
			throw new RuntimeException(ex.getMessage(), ex);
		}
		// When too long, characters are dropped from the end one at a time until the encoded
		// length fits, so no multibyte character is split: 停车场 is nine UTF-8 bytes, and with len 7
		// the result is 停车 at six. The loop stops at one character, so if even that exceeds len
		// the result is empty.
		if(bytes.length <= len){
			return text;
		} else {
			String cut = text;
			int length = cut.length();
			for(int i=length-1;i>0;i--){
				cut = cut.substring(0, i);
				try{
					if(charset == null || charset.length() == 0){
						bytes = cut.getBytes();
					} else {
						bytes = cut.getBytes(charset);
					}
				}catch(UnsupportedEncodingException ex){
					throw new RuntimeException(ex.getMessage(), ex);
				}
				if(bytes.length <= len){
					return cut;
				}
			}
			return "";
		}
	}
	
	/**
	 * 取RPC调用内部真实异常
	 * @param ex
	 * @return
	 */
	public static Throwable getRPCInvokeException(Throwable ex){
		// Recursively unwraps UndeclaredThrowableException and InvocationTargetException through
		// getCause until another type is reached; a wrapper with no cause, or that is its own
		// cause, is returned as is.
		if(ex == null){
			return null;
		}
		if(ex instanceof UndeclaredThrowableException
				|| ex instanceof InvocationTargetException){
			Throwable ex1 = ex.getCause();
			if(ex1 != null){
				if(ex1 == ex){
					return ex;
				} else {
					return getRPCInvokeException(ex1);
				}
			} else {
				return ex;
			}
		}
		return ex;
	}
	
	/**
	 * 设置设统时间
	 * @param dateTime
	 */
	public static void setSystemTime(java.util.Date dateTime){
		// Dispatches by OS; on any other system nothing happens.
		if(OSUtil.isWindows()){
			doSetWidnowTime(dateTime);
		} else if(OSUtil.isLinux()){
			doSetLinuxTime(dateTime);
		}
	}

	private static void doSetWidnowTime(java.util.Date dateTime) {
		// compareAndSet admits one caller at a time: a call made while a thread is pending returns
		// without starting another, and the thread clears the flag when it runs.
		if(setSystemRunning.compareAndSet(false, true)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					setSystemRunning.set(false);
				}
			}).start();
		}
	}
	
	private static void doSetLinuxTime(java.util.Date dateTime) {
		// Same single-runner guard as the Windows path, sharing the setSystemRunning flag.
		if(setSystemRunning.compareAndSet(false, true)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					setSystemRunning.set(false);
				}
			}).start();
		}
	}
	
	/**
	 * 取剩余天数
	 * @param days
	 * @return
	 */
	public static String getRemainDays(int days){
		// Negative counts are shown as zero; the digits go through getNumber, so 12 becomes 1十2天.
		if(days < 0){
			days = 0;
		}
		return getNumber(String.valueOf(days)) + "天";
	}
	
	/**
	 * Non-positive input counts as one minute. Days are split off only when hours exceed 24, so
	 * exactly 24 hours stays in the hour part and 1500 minutes give 1天1时; zero parts are omitted,
	 * so 90 gives 1时3十分 via getNumber.
	 */
	public static String getTimeLenMins(int mins){
		if(mins <= 0){
			mins = 1;
		}
		int parkingTimes = mins;
		int tminite = parkingTimes;
    	int minite = tminite % 60;
    	int thour = tminite / 60;
		int day = 0;
    	int hour;
		if(thour > 24){
    		day = thour / 24;
    		hour = thour % 24;
    	} else {
    		hour = thour;
    	}
		StringBuffer sb = new StringBuffer();
		if(day > 0){
			sb.append(getNumber(String.valueOf(day))).append("天");
		}
		if(hour > 0){
			sb.append(getNumber(String.valueOf(hour))).append("时");
		}
		if(minite > 0){
			sb.append(getNumber(String.valueOf(minite)));
			sb.append("分");
		}
		return sb.toString();
	}
	
	/**
	 * 取金额文字(元)
	 * @param money
	 * @return
	 */
	public static String getMoneyYun(BigDecimal money){
		// Null or negative amounts count as zero. Whole amounts drop the fraction, so 12.00 gives
		// 1十2元 while 12.50 keeps its scale and gives 1十2点50元; a getNumber failure comes back as
		// null.
		if(money == null){
			money = Constants.MONEY_ZERO;
		} else {
			if(money.doubleValue() < 0){
				money = Constants.MONEY_ZERO;
			}
		}
		String moneyStr;
		if(money.intValue() == money.doubleValue()){
			moneyStr = String.valueOf(money.intValue());
		} else {
			moneyStr = money.toString();
		}
		String x = getNumber(moneyStr);
		if(x == null){
			return null;
		}
		return x + "元";
	}
	
	/**
	 * Runs getNumber and then maps each ASCII digit to its Chinese numeral, leaving unit
	 * characters untouched, so 10002 becomes 1万02 and then 一万零二.
	 */
	public static String getNumberChina(String number){
		String str = getNumber(number);
		if(str == null || str.length() == 0){
			return str;
		}
		StringBuilder sbr = new StringBuilder(str.length());
		for(int i=0; i<str.length();i++){
			sbr.append(getNumberx(str.charAt(i)));
		}
		return sbr.toString();
	}
	
	/**
	 * Like getRemainDays but with Chinese numerals: 12 becomes 一十二天.
	 */
	public static String getRemainDaysChina(int days){
		if(days < 0){
			days = 0;
		}
		return getNumberChina(String.valueOf(days)) + "天";
	}
	
	/**
	 * Same zero clamping and whole-amount rule as getMoneyYun, with the digits converted to
	 * Chinese numerals.
	 */
	public static String getMoneyYunChina(BigDecimal money){
		if(money == null){
			money = Constants.MONEY_ZERO;
		} else {
			if(money.doubleValue() < 0){
				money = Constants.MONEY_ZERO;
			}
		}
		String moneyStr;
		if(money.intValue() == money.doubleValue()){
			moneyStr = String.valueOf(money.intValue());
		} else {
			moneyStr = money.toString();
		}
		String x = getNumberChina(moneyStr);
		if(x == null){
			return null;
		}
		return x + "元";
	}
	
	/**
	 * Characters other than 0 to 9, such as the unit characters, pass through unchanged.
	 */
	private static char getNumberx(char c){
		if(c == '1'){
			return '一';
		} else 
		if(c == '2'){
			return '二';
		} else 
		if(c == '3'){
			return '三';
		} else 
		if(c == '4'){
			return '四';
		} else 
		if(c == '5'){
			return '五';
		} else 
		if(c == '6'){
			return '六';
		} else 
		if(c == '7'){
			return '七';
		} else 
		if(c == '8'){
			return '八';
		} else 
		if(c == '9'){
			return '九';
		} else 
		if(c == '0'){
			return '零';
		} 
		return c;
	}
	
	/**
	 * 取数字
	 * @param number
	 * @return
	 */
	public static String getNumber(String number){
		// Produces a reading in which digits stay ASCII while the units 十, 百, 千, 万 and 点 are
		// inserted; getNumberChina later turns the digits into numerals. Any input
		// Double.parseDouble rejects, including null, gives null. Values below one are copied
		// digit for digit with the point written as 点 and at most two decimals, so 0.05 gives
		// 0点05.
		try{
			double money0 = Double.parseDouble(number);
			String money = number;
			StringBuffer b = new StringBuffer(money.length()*2);
			if(money0 < 1){
				//小数点后两位,例：0.01
				int zh = -1;
				for(int i=0;i< money.length();i++){
					char v = money.charAt(i);
					if(v == '.'){
						b.append('点');
						zh = 0;
					} else {
						b.append(v);
						if(zh != -1){
							zh ++;
						}
					}
					if(zh == 2){
						break;
					}
				}
			} else {
				int h = money.indexOf('.');
				String newI;
				String di = null;
				if(h == -1){
					//不带小数点，例：9
					newI = money;
				} else {
					//带小数点，例：9.03
					newI = money.substring(0, h);
					di = money.substring(h, money.length());
				}
				StringBuilder nj = null;
				LinkedList<StringBuilder> grpList = new LinkedList<StringBuilder>();
				// Splits the integer digits into groups of four from the right, each stored
				// reversed; every group after the first is prefixed with one comma per group
				// index, so for 10002 the list is ,1 then 2000, and a third group would carry two
				// commas.
				for(int i = newI.length()-1, o=0, u=1; i>=0; i--, o++){
					if(o % 4 == 0){
						nj = new StringBuilder();
						grpList.offerFirst(nj);
						if(o!= 0){
							//每组首，按组序号添加分隔标记
							for(int l=0;l<u;l++){
								nj.append(',');
							}
							u++;
						}
					}
					char v = newI.charAt(i);
					nj.append(v);
				}
				nj = null;
				char v;
				StringBuilder za;
				StringBuilder za1;
				while((nj = grpList.pollFirst()) != null){
					za = new StringBuilder(nj.length());
					za1 = new StringBuilder(nj.length());
					boolean all0 = true;
					int i1 = nj.length()-1;
					// Reading each group back to front restores digit order into za and turns
					// every comma into 万 in za1, so the third group from the right gets 万万.
					for(; i1>=0; i1--){
						v = nj.charAt(i1);
						if(v == ','){
							za1.append('万');
							continue;
						} else {
							//每四个一组，例：1002
							if(v != '0'){
								all0 = false;
							}
							za.append(v);
							continue;
						}
					}
					// A group with non-zero digits gets 千, 百 or 十 after each non-zero digit by
					// position; a zero is written only if the text does not already end in 0,
					// which collapses runs of zeros to one.
					if(all0 == false){
						//该组分四个，含1-4个数字
						if(za.length() > 0){
							if(za.length() == 4){
								//四个字符，例：1002
								v = za.charAt(0);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
									b.append('千');
								}
								v = za.charAt(1);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
									b.append('百');
								}
								v = za.charAt(2);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
									b.append('十');
								}
								v = za.charAt(3);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
								}
							} else if(za.length() == 3){
								//三个字符，例：102
								v = za.charAt(0);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
									b.append('百');
								}
								v = za.charAt(1);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
									b.append('十');
								}
								v = za.charAt(2);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
								}
							} else if(za.length() == 2){
								//二个字符，例：12
								v = za.charAt(0);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
									b.append('十');
								}
								v = za.charAt(1);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
								}
							} else if(za.length() == 1){
								//一个字符，例：2
								v = za.charAt(0);
								if(v == '0'){
									if(b.charAt(b.length()-1) != '0'){
										b.append(v);
									}
								} else {
									b.append(v);
								}
							}
						}
						// A zero left at the end of a group is dropped before its 万 suffix; for
						// 10002 the first group gives 1万 and the second 02, so the result is 1万02.
						if(b.charAt(b.length()-1) == '0'){
							b.deleteCharAt(b.length()-1);
						}
						if(za1.length() > 0){
							//添加万
							b.append(za1);
						}
					} else {
						// An all-zero group adds no 万 and adds a single 0 only when the text does
						// not already end in one; 10000 becomes 1万0, and the trailing strip below
						// leaves 1万.
						if(b.length() > 0 && b.charAt(b.length()-1) != '0'){
							b.append(0);
						}
					}
				}
				// Removes one trailing zero from the integer part before the decimals are added.
				if(b.charAt(b.length()-1) == '0'){
					b.deleteCharAt(b.length()-1);
				}
				//小数点后两位,例：0.01
				int zh = -1;
				// The fraction keeps at most two digits and is truncated, not rounded: 9.035 gives
				// 9点03.
				if(di != null && di.length() > 0){
					for(int i1=0; i1<di.length(); i1++){
						v = di.charAt(i1);
						if(v == '.'){
							b.append('点');
							zh = 0;
						} else {
							b.append(v);
							if(zh != -1){
								zh ++;
							}
						}
						if(zh == 2){
							break;
						}
					}
				}
			}
			String x = b.toString();
			if(x.startsWith("一十")){
			    x = x.substring(1);
			}
			return b.toString();
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * 取可执行文件路径 
	 * @param s
	 * @return
	 */
	public static String getBlankExePath(String s){
		// Wraps each run of spaces in double quotes: C:\Program Files\x.exe becomes C:\Program"
		// "Files\x.exe. A string without spaces is returned unchanged, and null throws from
		// indexOf.
		char blank = ' ';
		int blankIndex = s.indexOf(blank);
		if(blankIndex != -1){
			StringBuilder sbr = new StringBuilder(s.length() * 2);
			int beginIndex = -1;
			for(int i=0; i < s.length(); i++){
				char ch = s.charAt(i);
				if(ch == blank){
					if(beginIndex == -1){
						sbr.append('"');
						beginIndex = i;
					}
				} else {
					if(beginIndex != -1){
						sbr.append('"');
						beginIndex = -1;
					}
				}
				sbr.append(ch);
			}
			return sbr.toString();
		} else {
			return s;
		}
	}

	public static LibStartService getLibStartService() {
		return libStartService;
	}

	public static void setLibStartService(LibStartService libStartService) {
		ServiceUtil.libStartService = libStartService;
	}
	
	/**
	 * 取绑定随机序列访问地址
	 * @return
	 */
	public static String getBindCloudSeqUrl(){
		// Plain HTTP endpoint on the fixed connect domain, independent of the dev-mode switch.
		return "http://"+ServiceUtil.getCloudDomain()+"/core/common/bindCarparkSoftSeq.do";
	}
	
	/**
	 * 生成绑定序列
	 * @param sn 特征号
	 * @return Key=0 成功 Value=Seq
	 */
	public static KeyValueEntry<Integer, String> dirbindSeq(String sn){
		// The same crypto instance encrypts the request built by getSnString and decrypts the
		// reply in getBindSeqResult. The request goes through the WAN proxy chosen for the URL,
		// with 8000 passed for both timeout arguments, and any request error gives -1.
		CloudConnectTransferCrypto crypto = new CloudConnectTransferCrypto(false);
		String url = getBindCloudSeqUrl();
		String p = getSnString(sn, crypto);
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("p", p);
		String result;
		try{
			Proxy proxy = WanNetHostSelector.getWanProxyHost(url).getProxy();
			result = HttpUtil.doRequest(url, null, postMap, 8000, 8000, proxy);
		}catch(Exception ex){
			return new KeyValueEntry<Integer, String>(-1,"无法连接服务器");
		}
		return getBindSeqResult(crypto, result);
	}

	private static KeyValueEntry<Integer, String> getBindSeqResult(
			CloudConnectTransferCrypto crypto, String result) {
		// Result codes: -1 for an empty reply, -2 when decryption, JSON parsing or key conversion
		// fails, otherwise the server's key and value; the key must arrive as a JSON string
		// because it is cast to String before Integer.valueOf.
		if(result == null || result.length() == 0){
			return new KeyValueEntry<Integer, String>(-1,"无法连接服务器");
		}
		try{
			String json = crypto.decrypt(result);
			@SuppressWarnings("unchecked")
			Map<?, ?> map = com.brasavo.framework.GsonBuilder.create().fromJson(json, Map.class);
			Integer key = Integer.valueOf((String)map.get("key"));
			String value = (String)map.get("value");
			return new KeyValueEntry<Integer, String>(key,value);
		}catch(Exception ex){
			return new KeyValueEntry<Integer, String>(-2,"服务器返回数据错误");
		}
	}
	
	/**
	 * 绑定序列代理模式
	 * @param sn
	 * @param serverHostport
	 * @return
	 */
	public static KeyValueEntry<Integer, String> bindSeqProxy(String sn, String serverHostport){
		// Sends the same encrypted payload to the server at serverHostport instead of the cloud,
		// with no proxy or explicit timeouts, and decodes the reply the same way.
		String url = "http://"+serverHostport+"/carparkbindcloudseq.action";
		CloudConnectTransferCrypto crypto = new CloudConnectTransferCrypto(false);
		String p = getSnString(sn, crypto);
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("p", p);
		String result;
		try{
			result = HttpUtil.doRequest(url, null, postMap);
		}catch(Exception ex){
			return new KeyValueEntry<Integer, String>(-1,"无法连接服务器");
		}
		return getBindSeqResult(crypto, result);
	}

	private static String getSnString(String sn,
			CloudConnectTransferCrypto crypto) {
		// The payload JSON holds the serial, the OS name, the four hardware fields as a nested
		// object, and the license org and id as strings, and is then encrypted by crypto.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("sn", sn);
		paramMap.put("osName", System.getProperty("os.name"));
		Map<String, String> infoMap = new LinkedHashMap<String, String>();
		HardWareInfo info = HardWareUtils.getHardWareInfo();
		infoMap.put("motherboardSn", info.getMotherboardSn());
		infoMap.put("cpuSn", info.getCpuSn());
		infoMap.put("hardDiskSn", info.getHardDiskSn());
		infoMap.put("mac", info.getMac());
		paramMap.put("hardWareInfo", infoMap);
		ProductLicense l = ProductLicense.read();
		paramMap.put("l_org_id", String.valueOf(l.getOrg_id()));
		paramMap.put("l_license_id", String.valueOf(l.getId()));
		return crypto.encrypt(com.brasavo.framework.GsonBuilder.create().toJson(paramMap));
	}
	
	/**
	 * Converts a Map or a bean into an ordered map of display values: dates become text; strings,
	 * numbers, BigDecimal and booleans become strings; nulls become nullValue; other values are
	 * kept as objects. A null pojo gives null.
	 */
	public static Map<String,Object> toStringMap(Object pojo, String nullValue){
		if(pojo == null){
			return null;
		}
		Map<String,Object> returnMap = new LinkedHashMap<String, Object>();
		SimpleDateFormat df = null;
		SimpleDateFormat df1 = null;
		SimpleDateFormat df2 = null;
		SimpleDateFormat df3 = null;
		if(pojo instanceof Map){
			@SuppressWarnings("unchecked")
			Map<Object,Object> map = (Map<Object,Object>)pojo;
			Object converted;
			for(Map.Entry<Object,Object> e : map.entrySet()){
				// Only String keys are kept; any other key is skipped.
				if(e.getKey() == null || e.getKey() instanceof String == false){
					continue;
				}
				Object value = e.getValue();
				if(value != null){
					// java.sql.Date and Time are tested before java.util.Date because both extend
					// it and would otherwise get the full date-time pattern. The formatters are
					// created lazily and are local to this call.
					if(value instanceof java.sql.Date){
						if(df1 == null){
							df1 = new SimpleDateFormat("yyyy-MM-dd");
						}
						df = df1;
					} else if(value instanceof java.sql.Time){
						if(df3 == null){
							df3 = new SimpleDateFormat("HH:mm:ss");
						}
						df = df3;
					} else if(value instanceof java.util.Date){
						if(df2 == null){
							df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						}
						df = df2;
					}
				}
				converted = toStringObject(value, df);
				if(converted == null){
					converted = nullValue;
				}
				returnMap.put(e.getKey().toString(), converted);
			}
			return returnMap;
		}
		// Bean path: every property with a getter is read reflectively, and any failure is
		// rethrown with the class and property name.
		Map<String, JavaBeanUtil.GetSetMethod> methodMap = JavaBeanUtil.getGetSetMethods(pojo.getClass());
		if(methodMap != null){
			Object[] noArgs = new Object[0];
			for(Map.Entry<String, JavaBeanUtil.GetSetMethod> entry : methodMap.entrySet()){
				if(entry.getKey() != null && entry.getValue() != null && entry.getValue().getGetMethod() != null){
					Object value;
					try {
						value = entry.getValue().getGetMethod().invoke(pojo, noArgs);
						if(value != null){
							if(value instanceof java.sql.Date){
								if(df1 == null){
									df1 = new SimpleDateFormat("yyyy-MM-dd");
								}
								df = df1;
							} else if(value instanceof java.sql.Time){
								if(df3 == null){
									df3 = new SimpleDateFormat("HH:mm:ss");
								}
								df = df3;
							} else if(value instanceof java.util.Date){
								if(df2 == null){
									df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								}
								df = df2;
							}
						}
						Object converted = toStringObject(value, df);
						if(converted == null){
							converted = nullValue;
						}
						returnMap.put(entry.getKey(), converted);
					} catch (Exception ex) {
						throw new RuntimeException("获取属性值异常:类："+pojo.getClass()+",属性:"+entry.getKey()+",原因:"+ex.getMessage());
					}
				}
			}
			return returnMap;
		}
		return returnMap;
	}
	
	/**
	 * df is read only for Date values, so callers must pass the formatter chosen for that value's
	 * type.
	 */
	private static Object toStringObject(Object value, SimpleDateFormat df){
		if(value == null){
			return null;
		}
		Object v;
		//日期格式化
		if(value instanceof java.util.Date){
			v = df.format((java.util.Date)value);	
		} else 
		//基本值类型
		if(	value instanceof String
				|| value instanceof Byte 
				|| value instanceof Short
				|| value instanceof Integer
				|| value instanceof Long
				|| value instanceof Float
				|| value instanceof Double
				|| value instanceof BigDecimal
				|| value instanceof Boolean){
			v = value.toString();
		} else {
			v = value;
		}
		return v;
	}

	public static boolean isZvalid() {
		return zvalid;
	}

	public static void setZvalid(boolean zvalid) {
		ServiceUtil.zvalid = zvalid;
	}

	public static Integer getSoftRemainDays() {
		return softRemainDays;
	}

	public static void setSoftRemainDays(Integer softRemainDays) {
		ServiceUtil.softRemainDays = softRemainDays;
	}
	
	/**
	 * 取确认Dialog 对话框同步锁
	 * @param keyLockManager
	 * @param channelNo
	 * @param sessionId
	 * @return
	 */
	public static Object getConfirmDialogHandelrLock(KeyLockManager keyLockManager, String channelNo, long sessionId){
		// Builds the key from the channel number and session id, so calls for the same channel and
		// session ask keyLockManager for the same key.
		return keyLockManager.getLock(new StringBuilder("ConfirmDialog.PassSession.").append(channelNo).append(".").append(sessionId).toString());
	}
	
	//按空白拆分命令行启动进程，并合并错误输出
	public static Process exec(String command) throws IOException {
		// StringTokenizer ignores quotes, so an argument containing spaces becomes several tokens;
		// only the exact empty string is rejected here.
		if (command.length() == 0)  
			throw new IllegalArgumentException("Empty command");  
		StringTokenizer st = new StringTokenizer(command);  
		String[] cmdarray = new String[st.countTokens()];  
		for (int i = 0; st.hasMoreTokens(); i++)  
		   cmdarray[i] = st.nextToken();  
	    ProcessBuilder p = new ProcessBuilder(cmdarray);
		p.redirectErrorStream(true); // "2>&1"
		return p.start();
	}

	/**
	 * 秒转分时是否舍去不足一分钟的部分
	 * @return
	 */
	public static boolean isFloorMins(){
		// Only the strategy value 1 turns flooring off; a missing, empty or any other value keeps
		// floor mode.
		String value = getServiceContext().getDBConfigCache().getCarparkStrategyValue("DURATION_SECONS_TO_MINUTES");
		if(value == null || value.length() <= 0 || "1".equals(value) == false){
			return true;
		}
		return false;
	}
	
	/**
	 * 取分钟
	 * @param secs
	 * @return
	 */
	public static long getMins(long secs){
		//不舍去时，不满一分按照一分计算
		long a = secs / 60;
		// For 125 seconds floor mode gives 2, otherwise the 5-second remainder rounds up to 3; 120
		// gives 2 either way.
		if(isFloorMins()){
			return a;
		} else {
			long b = secs % 60;
			if(b == 0){
				return a;
			}
			return a + 1;
		}
	}
	
	/**
	 * 取分钟数
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	public static int getMins(java.util.Date beginTime,java.util.Date endTime){
		// Null bounds or a begin after end give 0; the millisecond gap is truncated to whole
		// seconds before getMins rounds it, so 59.9 seconds counts as 59.
		if(beginTime == null || endTime == null){
			return 0;
		}
		if(beginTime.after(endTime)){
			return 0;
		}
		return (int)getMins((endTime.getTime() - beginTime.getTime()) / 1000);
	}
}
