/*
 * Drives a roadside ETC payment unit over HTTP for a car park lane: it sends signed JSON deduction
 * requests and turns the replies into a result map that callers can record. A background job,
 * started by start and cancelled by stop, opens a plain TCP connection to the configured host and
 * port. The time of the last successful connect decides whether the equipment reports itself as
 * connected. deduct checks its inputs and builds a payload whose serial number comes from the
 * plate and the entry time. doRquest wraps that payload in an authenticated envelope from
 * createRequestMap, and deduct then cross-checks the reply's code, serial and amount.
 */
package com.brasavo.carpark.equipment.driver;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.RsuAction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.http.HttpUtil;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WanjiRsuAction extends AbstractEquipmentAction implements RsuAction {

	/**
	 * Maps the rCode strings returned by the device to readable descriptions. deduct uses it only
	 * for log messages and falls back to "未知" for codes not listed. The leading digit groups the
	 * codes, and doRquest logs any code starting with "20" as a communication problem.
	 */
	private static Map<String, String> errCodeDesMap = new HashMap<>();
	static{
		errCodeDesMap.put("2001", "报文解析错误");
		errCodeDesMap.put("2002", "参数、格式无效");
		errCodeDesMap.put("2003", "数据合法性出错");
		errCodeDesMap.put("2004", "系统命令重复不予处理");
		errCodeDesMap.put("2005", "指定编号车场未在线");
		errCodeDesMap.put("2006", "系统未就绪");
		errCodeDesMap.put("2007", "系统错误");
		errCodeDesMap.put("3001", "超时未检测到 OBU");
		errCodeDesMap.put("3002", "OBU 解密失败");
		errCodeDesMap.put("3003", "OBU 过期");
		errCodeDesMap.put("3004", "OBU 被拆卸");
		errCodeDesMap.put("3005", "未找到对应车牌的 OBU");
		errCodeDesMap.put("3006", "OBU 未检测到 IC 卡");
		errCodeDesMap.put("4001", "IC 卡过期");
		errCodeDesMap.put("4002", "IC 卡未激活");
		errCodeDesMap.put("4003", "IC 卡未绑定（卡和 OBU 不一致）");
		errCodeDesMap.put("4004", "读取 0015 文件失败");
		errCodeDesMap.put("4005", "车卡不一致（限二版卡）（限刷卡）");
		errCodeDesMap.put("4006", "未知类型的 IC 卡");
		errCodeDesMap.put("4007", "复位错误");
		errCodeDesMap.put("4008", "消费认证失败");
		errCodeDesMap.put("4009", "扣费失败");
		errCodeDesMap.put("4010", "MAC1 校验失败");
		errCodeDesMap.put("4011", "MAC2 校验失败");
		errCodeDesMap.put("4012", "获取卡片余额失败");
		errCodeDesMap.put("4013", "消费补偿操作失败");
		errCodeDesMap.put("4014", "IC 卡黑名单校验不通过");
		errCodeDesMap.put("4015", "IC 余额不足");
		errCodeDesMap.put("4016", "24 小时黑名单下载失败");
		errCodeDesMap.put("5001", "天线未打开");
		errCodeDesMap.put("5002", "天线打开串口失败");
		errCodeDesMap.put("6001", "读卡器未打开");
		errCodeDesMap.put("6002", "读卡器初始化失败");
		errCodeDesMap.put("6003", "读卡器/智能终端不存在");
		errCodeDesMap.put("6004", "当前设别被占用");
		errCodeDesMap.put("7001", "支付方式不存在");
		errCodeDesMap.put("7002", "扣费金额格式不正确");
		errCodeDesMap.put("7003", "RSU 扣费异常，转读卡器做交易补偿");
		errCodeDesMap.put("7004", "交易超时");
		errCodeDesMap.put("7005", "重复扣费");
		errCodeDesMap.put("7006", "交易进行中");
		errCodeDesMap.put("7007", "交易记录不存在(仅限交易查询接口)");
		errCodeDesMap.put("7008", "车牌号读取错误");
		errCodeDesMap.put("7009", "当前车道有交易存在");
		errCodeDesMap.put("7010", "程序不可连");
		errCodeDesMap.put("7011", "车道号不存在");
		errCodeDesMap.put("7012", "交易数据写入失败");
	}
	
	/**
	 * Device-level rCode meaning the operation succeeded. REQUEST_SUCCESS is different: it is the
	 * status key doRquest puts on its returned entry when the HTTP exchange and parsing both
	 * worked.
	 */
	private static final String SUCCESS = "0000";
	private static final String REQUEST_SUCCESS = "SUCCESS";
	/**
	 * JSON key of the result code, checked by doRquest for Map replies. DeductResult maps the same
	 * key through its SerializedName annotation.
	 */
	private static final String R_CODE = "rCode";
	
	/**
	 * Does not schedule the heartbeat. Until start has run, conectMills stays 0 and
	 * isWorkingProperly returns false.
	 */
	public WanjiRsuAction(Equipment equipment,EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
	}

	/**
	 * Held for the whole of deduct, so only one deduction request per instance is in flight at a
	 * time. start and stop synchronize on the instance itself, not on this object.
	 */
	private final Object lock = new Object();
	/**
	 * Handle of the heartbeat job. It is non-null only between start and stop, and it is read and
	 * written only inside those synchronized methods.
	 */
	private ScheduledFuture<?> scheduledFuture;

	
	
	/**
	 * Written by the heartbeat thread and read by status callers on other threads, hence volatile.
	 * Zero marks an unusable config, and it makes isWorkingProperly fail because the 15-second
	 * window can never cover time zero.
	 */
	private volatile long conectMills;//上次有效的通信时间
	
	/**
	 * Idempotent: a second call while a job exists does nothing. It wraps heartBeat in a JobTask
	 * and schedules it on the service context with timing arguments of 3000 and 7000 ms.
	 */
	synchronized void start(){
		if(scheduledFuture == null){
			scheduledFuture = ServiceUtil.getServiceContext().schedule(new JobTask() {
				
				@Override
				protected void doRun() throws Exception {
					heartBeat();
				}
			}, 3000, 7000, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Copies the future to a local and nulls the field before cancelling, so a later start
	 * schedules a fresh job. cancel(true) also interrupts a heartbeat that is in the middle of
	 * connecting. The method also clears the black-list download flag.
	 */
	synchronized void stop(){
		ScheduledFuture<?> currentFuture = this.scheduledFuture;
		if(currentFuture != null){
			this.scheduledFuture = null;
			currentFuture.cancel(true);
		}
		downloadingBlackList.set(false);
	}

	/**
	 * Checks only that the host is reachable, not the HTTP service. It derives host and port from
	 * request_url and tries a TCP connect with a 6000 ms timeout, closing the socket either way. A
	 * missing lane id, a missing or non-HTTP URL, or a non-numeric port sets conectMills to 0. A
	 * failed connect only logs, so the previous timestamp stays valid until it ages out of the
	 * 15-second window.
	 */
	private void heartBeat(){
		try{
			String laneId = getLaneId();
			if(laneId == null || laneId.length()==0){
				this.conectMills = 0;
				return;
			}
			String requestUrl = getRequstUrl();
			if(requestUrl ==null || requestUrl.length() == 0){
				this.conectMills = 0;
				return;
			}
			String domain;
			int port;
			if(requestUrl.startsWith("http://")){
				
				String s =requestUrl.substring(7);
				int h=s.indexOf('/');
				if(h!=-1){
					s = s.substring(0, h);
				}
				h=s.indexOf(':');
				if(h != -1){
					domain = s.substring(0, h);
					try{
						port = Integer.parseInt(s.substring(h+1));
					}catch(Exception ex){
						this.conectMills = 0;
						return;
					}
				}else{
					domain = s;
					port = 80;
				}
			
			}else if(requestUrl.startsWith("https://")){
				
				// Same parsing as the http branch, with an 8-character scheme and a default port
				// of 443.
				String s =requestUrl.substring(8);
				int h=s.indexOf('/');
				if(h!=-1){
					s = s.substring(0, h);
				}
				h=s.indexOf(':');
				if(h != -1){
					domain = s.substring(0, h);
					try{
						port = Integer.parseInt(s.substring(h+1));
					}catch(Exception ex){
						this.conectMills = 0;
						return;
					}
				}else{
					domain = s;
					port = 443;
				}
			
			}else{
				// getRequstUrl already rejects other schemes, so this branch only serves to keep
				// domain and port definitely assigned.
				this.conectMills = 0;
				return;
			}
			
			boolean success = false;
			{
				// A new socket is opened and closed on every beat and no connection is reused.
				// success is set before close, and close errors are ignored, so a failing close
				// cannot undo a good result.
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(InetAddress.getByName(domain), port),6000);
					success = true;
				}catch(Exception ex){
				}finally{
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
			if(success){
				// Uses the service context clock, the same one isWorkingProperly compares against.
				this.conectMills = ServiceUtil.getServiceContext().currentTimeMillis();
			}else{
				ServiceLog.getLog().info("无法连接ETC地址："+domain+":"+port);
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn(ex.getMessage(), ex);
		}
	}

	/**
	 * True only when all five settings, including a decodable token, are present and the last
	 * successful connect is less than 15000 ms old. Example: a connect at t=100000 keeps it true
	 * until t=114999. A missing setting also zeroes conectMills, so after the setting is restored
	 * the equipment reports disconnected until the next successful beat.
	 */
	@Override
	public boolean isWorkingProperly() {
		
		if(getRequstUrl() == null 
				|| getIntegratorId() == null 
				|| getLotCode() == null 
				|| getLaneId() == null
				|| getToken() == null){
			this.conectMills = 0;
			return false;
		}
		long now = ServiceUtil.getServiceContext().currentTimeMillis();
		if(now - this.conectMills < 15000){
			return true;
		}
			
		return false;
	}

	/**
	 * Derived purely from isWorkingProperly, so asking for the state can also reset conectMills as
	 * a side effect.
	 */
	@Override
	public EquipmentState getEquipmentState() {
		return isWorkingProperly()?EquipmentState.CONNECTED:EquipmentState.DISCONNECTED;
	}

	private String createRequestJson(Map<String,String> requestMap){
		if(requestMap == null){
			return null;
		}
		return GsonBuilder.create().toJson(requestMap);
	}
	private String getIntegratorId(){
		return getConfigValue("integratorId");
	}
	private String getLotCode(){
		return getConfigValue("lotCode");
	}
	private String getLaneId(){
		return getConfigValue("laneId");
	}
	private String getRequstUrl(){
		String url = getConfigValue("request_url");
		if(url == null || (!url.startsWith("http://") && !url.startsWith("https://"))){
			url = null;
		}
		return url;
	}
	
	/**
	 * Treats empty config values as absent, so every getter built on it returns either null or a
	 * non-empty string.
	 */
	private String getConfigValue(String key){
		String v = getEquipment().getEquipmentConfig().getConfigValue(key);
		if(v == null || v.length()==0){
			return null;
		}
		return v;
	}
	/**
	 * The stored token_secret_key is decompressed with BytesTool.unCompress and read as UTF-8. Any
	 * exception while decoding yields null, which makes both isWorkingProperly and
	 * createRequestMap fail.
	 */
	private String getToken(){
		try {
			String token = getConfigValue("token_secret_key");
			if (token == null || token.length() == 0) {
				return null;
			}
			token = new String(BytesTool.unCompress(token),"UTF-8");
			if(token  == null || token.length()==0){
				return token;
			}
			return token;
			
		}catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * Builds the outer envelope. A null return means a setting is missing, and doRquest reports it
	 * as CONFIG_ERROR. LinkedHashMap keeps the keys in insertion order in the JSON. The payload is
	 * serialized separately and stored as a string under "data", so it travels as JSON text inside
	 * the outer JSON.
	 */
	private Map<String,String> createRequestMap( Object jsonData ){
		if(jsonData == null){
			return null;
		}
		String integratorId = getIntegratorId();
		if(integratorId == null || integratorId.length()==0){
			return null;
		}
		String lotCode = getLotCode();
		if(lotCode == null || lotCode.length()==0){
			return null;
		}
		String token = getToken();
		if(token == null || token.length()==0){
			return null;
		}
		// Wall-clock seconds from System.currentTimeMillis, not the service context clock. ts is
		// sent and also signed, so the receiver can recompute auth from the same value.
		String ts = String.valueOf(System.currentTimeMillis()/1000);
		
		Map<String,String> requsetMap = new LinkedHashMap<>();
		String cmd = "ETC";
		requsetMap.put("cmd", cmd);
		requsetMap.put("integratorId", integratorId);
		requsetMap.put("lotCode", lotCode);
		requsetMap.put("ts", ts);
		// Signature: the lower-case MD5 hex of cmd, integratorId, lotCode, ts and token,
		// concatenated in exactly this order with no separators. The token itself is never sent.
		String auth = CryptoUtil.MD5Encode(cmd + integratorId + lotCode + ts + token).toLowerCase();
		requsetMap.put("auth", auth);
		requsetMap.put("data", GsonBuilder.create().toJson(jsonData));
		return requsetMap;
	}

	private AtomicBoolean downloadingBlackList = new AtomicBoolean(false);
	private void downloadBlackList(){
		
	}
	/**
	 * Returns a status key plus the parsed body. The key is PARAM_ERROR for a null payload and
	 * CONFIG_ERROR when the URL or envelope settings are missing. It is REQUEST_ERROR on a network
	 * exception, RESPONSE_ERROR for an empty, unparsable or rCode-less reply, and SUCCESS
	 * otherwise. SUCCESS only means a usable reply arrived; the caller must still check the
	 * device's rCode. With resultClass Map the reply becomes a string map; any other class is
	 * parsed by Gson into that type. The cast to T is unchecked, so the caller's type must match
	 * resultClass.
	 */
	private <T> KeyValueEntry<String, T> doRquest(Object dataMap , Class<?> resultClass,int connectTimeoutMills,int readTimeout){
		if(dataMap == null){
			return new KeyValueEntry<String, T>("PARAM_ERROR", null);
		}
		String requestUrl = getRequstUrl();
		if(requestUrl == null || requestUrl.length() == 0 ){
			return new KeyValueEntry<String, T>("CONFIG_ERROR", null);
		}
		Map<String,String> requestMap = createRequestMap(dataMap);
		if(requestMap == null){
			return new KeyValueEntry<String, T>("CONFIG_ERROR", null);
		}
		String requestJon = createRequestJson(requestMap);
		String resultJosn;
		try {
			// Non-positive timeouts fall back to 5000 ms for connect and 7000 ms for read.
			if(connectTimeoutMills<=0){
				connectTimeoutMills = 5000;
			}
			if(readTimeout<=0){
				readTimeout = 7000;
			}
			resultJosn = HttpUtil.doJsonRquest(requestUrl, null,  requestJon, connectTimeoutMills, readTimeout);
		}catch(Exception ex){
			ServiceLog.getLog().warn("请求ETC地址：" +requestUrl+", 数据："+requestJon+"网络异常！"+ex);
			return new KeyValueEntry<String, T>("REQUEST_ERROR", null);
		}
		
		if(resultJosn == null || resultJosn.length() == 0){
			ServiceLog.getLog().warn("请求ETC地址：" +requestUrl+", 数据："+requestJon+", 返回空值");
			return new KeyValueEntry<String, T>("RESPONSE_ERROR", null);
		}
		Object returnMap;
		try{
			if(Map.class.equals(resultClass)){
				Map<String,String> resultMap = GsonBuilder.create().fromJson(resultJosn, new TypeToken<Map<String,String>>(){}.getType());
				String rCode = resultMap.get(R_CODE);
				if(rCode == null || rCode.length() == 0){
					ServiceLog.getLog().warn("请求ETC地址：" +requestUrl+", 数据："+requestJon+", 返回数据缺少"+R_CODE+":"+resultJosn);
					return new KeyValueEntry<String, T>("RESPONSE_ERROR", null);
				}
				// Codes in the 20xx group are only logged here; the map is still returned under
				// SUCCESS.
				if(rCode.startsWith("20")){
					ServiceLog.getLog().warn("请求ETC地址：" +requestUrl+", 数据："+requestJon+",通信异常！ 返回数据:"+resultJosn);
				}
				// The raw reply text is kept under responseJson so callers can log or store it.
				resultMap.put("responseJson", resultJosn);
				returnMap = resultMap;
				// 4016 is the black-list download failure code in errCodeDesMap, and it calls
				// downloadBlackList before returning.
				if("4016".equals(rCode)){
					downloadBlackList();
				}
			}else{
				returnMap = GsonBuilder.create().fromJson(resultJosn, resultClass);
				// Only DeductResult replies get the rCode check and the raw JSON attached. Other
				// classes are returned as Gson produced them.
				if(returnMap instanceof DeductResult){
					DeductResult result = (DeductResult)returnMap;
					if(result.getRcode() == null || result.getRcode().length() == 0){
						ServiceLog.getLog().warn("请求ETC地址：" +requestUrl+", 数据："+requestJon+", 返回数据缺少"+R_CODE+":"+resultJosn);
						return new KeyValueEntry<String, T>("RESPONSE_ERROR", null);
					}
					if("4016".equals(result.getRcode())){
						downloadBlackList();
					}
					result.setResponseJson(resultJosn);	
				}
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn("请求ETC地址：" +requestUrl+", 数据："+requestJon+", 返回不是json的数据:"+resultJosn);
			return new KeyValueEntry<String, T>("RESPONSE_ERROR", null);
		}
		
		return new KeyValueEntry<String, T>("SUCCESS", (T)returnMap);
	}


	/**
	 * Returns false when the equipment has no first channel number or that channel is unknown;
	 * only the first channel number is consulted. Otherwise it is true unless all of these hold.
	 * The local config has host_use 1, net_mode 2 and carpark_deploy_type 1. The channel's slave
	 * managed host is set and differs from the local host. That host in the cached host map also
	 * has host_use 1 and net_mode 2.
	 */
	@Override
	public boolean isSupportDeduct() {
		List<String> channelNos = equipment.getChannelNos();
		String channelNo = null;
		if(channelNos != null && !channelNos.isEmpty()){
			channelNo =  channelNos.get(0);
		}
		if(channelNo == null || channelNo.length() == 0){
			return false;
		}
		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(channel == null){
			return false;
		}
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config == null
					|| config.getHost_use().intValue() != 1
					|| config.getNet_mode().intValue() != 2
					|| config.getCarpark_deploy_type().intValue()!=1) {
			return true;
		}
		String slaveHostNo = channel.getChannel().getSlave_managed_host_no();
		if(slaveHostNo == null
				||slaveHostNo.length() <= 0
				||slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo()) 
				) {
			return true;
		}
		//不支持扣费
		CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
		if(host != null && host.getHost_use().intValue() == 1 && host.getNet_mode().intValue()==2) {
			return false;
		}
		return true;
	}
	
	/**
	 * Maps a free-text plate colour to a code string; empty or unmatched input gives "0". Order
	 * matters: "蓝" is checked first, and two-colour combinations come before the single colours
	 * they contain. So "黄绿" gives "5" rather than "6" or "1", and "白绿" gives "4" rather than "6".
	 */
	String getVehplateColor(String plateColor){
		if(plateColor == null || plateColor.length() == 0){
			return "0";
		}
		if(plateColor.indexOf('蓝') != -1){
			return "0";
		}else if(plateColor.indexOf("绿黄") != -1 || plateColor.indexOf("黄绿") != -1){
			return "5";
		}else if(plateColor.indexOf("绿白") != -1 || plateColor.indexOf("白绿") != -1){
			return "4";
		}else if(plateColor.indexOf("绿") != -1){
			return "6";
		}else if(plateColor.indexOf("黄") != -1){
			return "1";
		}else if(plateColor.indexOf("黑") != -1){
			return "2";
		}else if(plateColor.indexOf("白") != -1){
			return "3";
		}
		return "0";
	}
	
	/**
	 * Formats a duration with Chinese units; non-positive durations give "0分0秒". Example: 183907
	 * seconds gives sec 7, minute 5 and 51 hours, split into 2 days and 3 hours, so "2天3小时5分7秒". A
	 * day part appears only above 24 hours, so exactly 24 hours renders as "24小时0分0秒". Zero hours
	 * are omitted when there is no day part.
	 */
	private String getParkTime(Date enterTime,Date exitTime){
		int tSec = (int)((exitTime.getTime()-enterTime.getTime())/1000);
		if(tSec <= 0){
			return "0分0秒";
		}
		
		int sec = tSec % 60;
		int tminite = tSec/60;
		int minite = tminite % 60;
		int thour= tminite/60;
		int day = 0,hour;
		if(thour > 24){
			day = thour / 24;
			hour = thour % 24;
		}else{
			hour = thour;
		}
		
		StringBuffer b = new StringBuffer();
		if(day > 0){
			b.append(day).append("天");
			b.append(hour).append("小时");
		}else{
			if(hour >0){
				b.append(hour).append("小时");
			}
		}
		b.append(minite).append("分").append(sec).append("秒");
		return b.toString();
	}
	
	/**
	 * Builds a 16-byte id rendered as hex. The seconds since the local-time 2020-01-01 epoch go at
	 * offset 0, and up to 11 GBK bytes of the plate go from offset 4. Every remaining byte is set
	 * to the number of remaining bytes. Example: one Chinese character plus six ASCII characters
	 * is 8 GBK bytes, so bytes 12 to 15 are each 0x04. Only the plate and entry time feed it, so
	 * repeated calls for the same stay yield the same value.
	 */
	private String createSerialNo(String plateNumber,Date time){
		byte[] plateB ;
		try {
			// In GBK each Chinese character takes two bytes. If that charset is unavailable, the
			// platform default is used.
			plateB = plateNumber.getBytes("GBK");
		}catch(Exception ex){
			plateB = plateNumber.getBytes();
		}
		int plateLen = plateB.length;
		if(plateLen > 11){
			plateLen = 11;
		}
		int maxLen = 16;
		int r1 = maxLen - 4- plateLen;
		byte[] rm = new byte[maxLen];
		int sec = (int)((time.getTime() - MILLS_20200101000)/1000);
		byte[] timeBytes = BytesTool.intToBytes(sec);
		System.arraycopy(timeBytes, 0, rm, 0, timeBytes.length);
		System.arraycopy(plateB, 0, rm, 4, plateLen);
		for(int i=plateLen+4;i<maxLen;i++){
			rm[i] = (byte)r1;
		}
		return BytesTool.byteArrayToHexString(rm);
	}

	/**
	 * Epoch for createSerialNo: midnight on 1 January 2020 in the JVM's default time zone (month 0
	 * is January). Milliseconds are cleared so the value is exact to the second.
	 */
	private static long MILLS_20200101000;
	static{
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND,0);
		cl.set(2020, 0, 1, 0, 0, 0);
		MILLS_20200101000 = cl.getTimeInMillis();
	}
	/**
	 * The whole body runs under lock and returns a status key with either an error message or a
	 * result map. The result map holds orderNo, plateNumber, tranMoney, tranTime and originalData,
	 * plus obuId, payTypeDes and cardTypeDes when available. Transport failures keep doRquest's
	 * key, such as REQUEST_ERROR, while every device-side refusal returns "ERROR".
	 */
	@Override
	public KeyValueEntry<String, Object> deduct(String plateNumber,String plateColor,
			BigDecimal deductMoney,Date enterTime,Date exitTime,String enterRecordNo,Map<String,Object> dedcutContext) {
		synchronized (lock) {
			if(plateNumber == null||plateNumber.length() ==0 ){
				return new KeyValueEntry<String, Object>("PARAM_ERROR", "缺少车牌号");
			}
			if(deductMoney == null){
				return new KeyValueEntry<String, Object>("PARAM_ERROR", "缺少扣费金额");
			}
			// The amount is converted to hundredths by truncation: 12.345 becomes 1234.5, which
			// rounds down to 1234. Anything under 0.01, such as 0.009, becomes 0 and is rejected.
			int money = deductMoney.movePointRight(2).setScale(0, BigDecimal.ROUND_DOWN).intValue();
			if(money <= 0){
				return new KeyValueEntry<String, Object>("PARAM_ERROR", "扣费金额不得少于1分钱");
			}
			if(enterTime == null){
				return new KeyValueEntry<String, Object>("PARAM_ERROR", "缺少进场时间");
			}
			if(exitTime ==  null){
				return new KeyValueEntry<String, Object>("PARAM_ERROR", "缺少离场时间");
			}
			String laneId = getLaneId();
			if(laneId == null){
				return new KeyValueEntry<String, Object>("CONFIG_ERROR", "laneId为配置");
			}
			String vehplateColor = getVehplateColor(plateColor);
			// The same pattern formats the enter and leave times and later parses the device's
			// transTime.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			
			String paySerialNo = createSerialNo(plateNumber,enterTime);
			
			Map<String,Object> deductMap = new LinkedHashMap<>();
			deductMap.put("laneId",laneId);
			deductMap.put("sType", "9001");
			deductMap.put("tType", "0");
			deductMap.put("paySerialNo",paySerialNo);
			deductMap.put("transAmount", money);
			deductMap.put("vehplateColor", vehplateColor);
			deductMap.put("vehplateNo",plateNumber);
			deductMap.put("parkTime", getParkTime(enterTime, exitTime));
			deductMap.put("enterTime", df.format(enterTime));
			deductMap.put("leaveTime", df.format(exitTime));
			// The serial is also sent as the exit order number and returned as orderNo, which ties
			// the request to its reply.
			String exitOrderNo = paySerialNo;
			deductMap.put("exitOrderNo", exitOrderNo);
			deductMap.put("file1", "");
			deductMap.put("file2", "");
			deductMap.put("file3", "");
			deductMap.put("file4", "");
			deductMap.put("file5", "");
			// The 10000 ms read timeout here overrides doRquest's 7000 ms default.
			KeyValueEntry<String, DeductResult> kv = doRquest(deductMap,DeductResult.class,5000,10000);
			if(!REQUEST_SUCCESS.equals(kv.getKey())){
				ServiceLog.getLog().warn("ETC扣费请求失败！车牌："+plateNumber+", 原因："+kv.getKey());
				return new KeyValueEntry<String, Object>(kv.getKey(), "扣费失败");
			}
			DeductResult result = kv.getValue();
			if(!SUCCESS.equals(result.getRcode())){
				String errMsg = errCodeDesMap.get(result.getRcode());
				if(errMsg == null || errMsg.length()==0){
					errMsg = "未知";
				}
				ServiceLog.getLog().warn("ETC扣费请求失败！车牌："+plateNumber+", 返回码: "+result.getRcode()+", 原因："+errMsg+", 响应json:"+result.getResponseJson());
				return new KeyValueEntry<String, Object>("ERROR", "扣费失败");
			}
			// The reply must echo the exact paySerialNo that was sent. A missing or different
			// serial counts as failure even with rCode 0000.
			if(result.getPaySerialNo() == null || result.getPaySerialNo().length()==0){
				ServiceLog.getLog().warn("ETC扣费请求失败！车牌："+plateNumber+", 返回操作成功,但是缺少paySerialNo, 响应json:"+result.getResponseJson());
				return new KeyValueEntry<String, Object>("ERROR", "扣费失败");
			}
			if(!paySerialNo.equals(result.getPaySerialNo())){
				ServiceLog.getLog().warn("ETC扣费请求失败！车牌："+plateNumber+", 返回操作成功,请求paySerialNo与响应的不相等！ 请求的是"+paySerialNo+", 响应json:"+result.getResponseJson());
				return new KeyValueEntry<String, Object>("ERROR", "扣费失败");
			}
			if(result.getTransAmount() == null){
				ServiceLog.getLog().warn("ETC扣费请求失败！车牌："+plateNumber+", 返回操作成功,但是缺少transAmount, 响应json:"+result.getResponseJson());
				return new KeyValueEntry<String, Object>("ERROR", "扣费失败");
			}
			if(result.getTransAmount() <=0){
				
				ServiceLog.getLog().warn("ETC扣费请求失败！车牌："+plateNumber+", 返回操作成功,但是返回交易金额: "+result.getTransAmount()+"错误, 响应json:"+result.getResponseJson());
				return new KeyValueEntry<String, Object>("ERROR", "扣费失败");
			}
			// A positive amount that differs from the request is only logged. The deduction still
			// succeeds, and the result reports the amount the device charged.
			if(result.getTransAmount() != money){
				ServiceLog.getLog().warn("ETC扣费的金额和请求的金额不一致！车牌："+plateNumber+", 返回操作成功,但是交易金额transAmount不等于请求的"+money+", 响应json:"+result.getResponseJson());
			}else{
				ServiceLog.getLog().info("ETC扣费成功！车牌: "+plateNumber+", 扣费金额: "+deductMoney+"元，响应数据: "+result.getResponseJson());
			}
			// Defaults to local time, truncated to the second. The device's transTime replaces it
			// only when it parses and is within 15 seconds of local time; a parse failure silently
			// keeps local time.
			Calendar cl = Calendar.getInstance();
			cl.set(Calendar.MILLISECOND,0);
			Date tranDate = cl.getTime();
			if(result.getTransTime() != null && result.getTransTime().length()>0){
				try {
					Date d = df.parse(result.getTransTime());
					long x = (tranDate.getTime()/1000 - d.getTime()/1000);
					int x1 = (int)Math.abs(x);
					if(x1 >= 15){
						ServiceLog.getLog().warn("ETC扣费的时间与系统时间误差超过15秒，系统时间:"+df.format(d)+", 扣费时间："+result.getTransTime()+", 是否etc设备时间与主机之间的误差太大");
					}else{
						tranDate = d;
					}
				}catch(Exception ex){
				}
			}
			
			Map<String,Object> deuctReturnMap = new HashMap<>();
			deuctReturnMap.put("orderNo", paySerialNo);
			deuctReturnMap.put("plateNumber", plateNumber);
			// Converts hundredths back to two decimals: 1234 becomes 12.34.
			deuctReturnMap.put("tranMoney", new BigDecimal(result.getTransAmount()/100d).setScale(2, BigDecimal.ROUND_HALF_UP));
			deuctReturnMap.put("tranTime", tranDate);
			if(result.getObuId() != null && result.getObuId().length()>0){
				deuctReturnMap.put("obuId", result.getObuId());
			}
			// Only pay types 2, 3 and 4 get a description; other values add no payTypeDes key.
			if(result.getPayType() != null && result.getPayType().length() > 0){
				if("2".equals(result.getPayType())){
					deuctReturnMap.put("payTypeDes", "ETC");
				}else if("3".equals(result.getPayType())){
					deuctReturnMap.put("payTypeDes", "ETC-微信");	
				}else if("4".equals(result.getPayType())){
					deuctReturnMap.put("payTypeDes", "ETC-支付宝");	
				}
			}
			// The transaction type and card type descriptions are concatenated: transType "09"
			// with cardType "22" gives "复合储值卡", and either alone gives just its part. When neither
			// matches, no cardTypeDes key is added.
			String tx = "";
			if("06".equals(result.getTransType())){
				tx = "传统";
			}else if("09".equals(result.getTransType())){
				tx = "复合";
			}
			if("22".equals(result.getCardType())){
				tx += "储值卡";
			}else if("23".equals(result.getCardType())){
				tx += "记账卡";
			}
			if(tx != null && tx.length()>0){
				deuctReturnMap.put("cardTypeDes", tx);
			}
			deuctReturnMap.put("originalData", result.getResponseJson());
			return new KeyValueEntry<String, Object>("SUCCESS", deuctReturnMap);
		}
	}
	
	/**
	 * Gson target for a deduction reply. Fields are filled by name, and SerializedName maps the
	 * JSON keys sType and rCode. doRquest sets responseJson to the raw reply text after parsing.
	 * deduct compares transAmount directly with the requested amount in hundredths.
	 */
	public static class DeductResult{
		
		private String laneId;
		@SerializedName("sType")
		private String stype;
		@SerializedName("rCode")
		private String rcode;
		private String paySerialNo;
		private String exitOrderNo;
		private Integer transAmount;
		private String chargingType;
		private String transTime;
		private String cardChipNo;
		private String terminalId;
		private String psamId;
		private String cardSerialNo;
		private String psamSerialNo;
		private String cardRnd;
		private String tac;
		private String cardNetNo;
		private Long transBeforeBalance;
		private Long balance;
		private String transType;
		private String cardType;
		private String deviceType;
		private String deviceNo;
		private String originalTransInfo;
		private String remark;
		private String payType;
		private String obuId;
		private String vehicleType;
		private String algorithmType;
		private String issuerIdentifier;
		private String serialNumber;
		
		private String responseJson;
		
		public String getLaneId() {
			return laneId;
		}
		public void setLaneId(String laneId) {
			this.laneId = laneId;
		}
		public String getStype() {
			return stype;
		}
		public void setStype(String stype) {
			this.stype = stype;
		}
		public String getRcode() {
			return rcode;
		}
		public void setRcode(String rcode) {
			this.rcode = rcode;
		}
		public String getPaySerialNo() {
			return paySerialNo;
		}
		public void setPaySerialNo(String paySerialNo) {
			this.paySerialNo = paySerialNo;
		}
		public String getExitOrderNo() {
			return exitOrderNo;
		}
		public void setExitOrderNo(String exitOrderNo) {
			this.exitOrderNo = exitOrderNo;
		}
		public Integer getTransAmount() {
			return transAmount;
		}
		public void setTransAmount(Integer transAmount) {
			this.transAmount = transAmount;
		}
		public String getChargingType() {
			return chargingType;
		}
		public void setChargingType(String chargingType) {
			this.chargingType = chargingType;
		}
		public String getTransTime() {
			return transTime;
		}
		public void setTransTime(String transTime) {
			this.transTime = transTime;
		}
		public String getCardChipNo() {
			return cardChipNo;
		}
		public void setCardChipNo(String cardChipNo) {
			this.cardChipNo = cardChipNo;
		}
		public String getTerminalId() {
			return terminalId;
		}
		public void setTerminalId(String terminalId) {
			this.terminalId = terminalId;
		}
		public String getPsamId() {
			return psamId;
		}
		public void setPsamId(String psamId) {
			this.psamId = psamId;
		}
		public String getCardSerialNo() {
			return cardSerialNo;
		}
		public void setCardSerialNo(String cardSerialNo) {
			this.cardSerialNo = cardSerialNo;
		}
		public String getPsamSerialNo() {
			return psamSerialNo;
		}
		public void setPsamSerialNo(String psamSerialNo) {
			this.psamSerialNo = psamSerialNo;
		}
		public String getCardRnd() {
			return cardRnd;
		}
		public void setCardRnd(String cardRnd) {
			this.cardRnd = cardRnd;
		}
		public String getTac() {
			return tac;
		}
		public void setTac(String tac) {
			this.tac = tac;
		}
		public String getCardNetNo() {
			return cardNetNo;
		}
		public void setCardNetNo(String cardNetNo) {
			this.cardNetNo = cardNetNo;
		}
		public Long getTransBeforeBalance() {
			return transBeforeBalance;
		}
		public void setTransBeforeBalance(Long transBeforeBalance) {
			this.transBeforeBalance = transBeforeBalance;
		}
		public Long getBalance() {
			return balance;
		}
		public void setBalance(Long balance) {
			this.balance = balance;
		}
		public String getTransType() {
			return transType;
		}
		public void setTransType(String transType) {
			this.transType = transType;
		}
		public String getCardType() {
			return cardType;
		}
		public void setCardType(String cardType) {
			this.cardType = cardType;
		}
		public String getDeviceType() {
			return deviceType;
		}
		public void setDeviceType(String deviceType) {
			this.deviceType = deviceType;
		}
		public String getDeviceNo() {
			return deviceNo;
		}
		public void setDeviceNo(String deviceNo) {
			this.deviceNo = deviceNo;
		}
		public String getOriginalTransInfo() {
			return originalTransInfo;
		}
		public void setOriginalTransInfo(String originalTransInfo) {
			this.originalTransInfo = originalTransInfo;
		}
		public String getRemark() {
			return remark;
		}
		public void setRemark(String remark) {
			this.remark = remark;
		}
		public String getPayType() {
			return payType;
		}
		public void setPayType(String payType) {
			this.payType = payType;
		}
		public String getObuId() {
			return obuId;
		}
		public void setObuId(String obuId) {
			this.obuId = obuId;
		}
		public String getVehicleType() {
			return vehicleType;
		}
		public void setVehicleType(String vehicleType) {
			this.vehicleType = vehicleType;
		}
		public String getAlgorithmType() {
			return algorithmType;
		}
		public void setAlgorithmType(String algorithmType) {
			this.algorithmType = algorithmType;
		}
		public String getIssuerIdentifier() {
			return issuerIdentifier;
		}
		public void setIssuerIdentifier(String issuerIdentifier) {
			this.issuerIdentifier = issuerIdentifier;
		}
		public String getSerialNumber() {
			return serialNumber;
		}
		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}
		public String getResponseJson() {
			return responseJson;
		}
		public void setResponseJson(String responseJson) {
			this.responseJson = responseJson;
		}
		
	}
	public static void main(String[] args) {
		
		String requestUrl= "https://127.0.0.1:80/sss/sss";
		String domain;
		int port;
		if(requestUrl.startsWith("http://")){
			
			String s =requestUrl.substring(7);
			int h=s.indexOf('/');
			if(h!=-1){
				s = s.substring(0, h);
			}
			h=s.indexOf(':');
			if(h != -1){
				domain = s.substring(0, h);
				try{
					port = Integer.parseInt(s.substring(h+1));
				}catch(Exception ex){
					return;
				}
			}else{
				domain = s;
				port = 80;
			}
		
		}else if(requestUrl.startsWith("https://")){
			
			String s =requestUrl.substring(8);
			int h=s.indexOf('/');
			if(h!=-1){
				s = s.substring(0, h);
			}
			h=s.indexOf(':');
			if(h != -1){
				domain = s.substring(0, h);
				try{
					port = Integer.parseInt(s.substring(h+1));
				}catch(Exception ex){
					return;
				}
			}else{
				domain = s;
				port = 443;
			}
		
		}else{
			return;
		}
		System.out.println(domain);
		System.out.println(port);
	}
	
}
