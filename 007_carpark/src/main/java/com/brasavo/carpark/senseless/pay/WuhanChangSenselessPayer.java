/*
 * Sends two kinds of request to a remote parking platform over HTTP: charging a vehicle's parking
 * fee, and asking whether a plate may enter. Each request builds a JSON object and passes it
 * through RSAYongchengUtil.encryptByPrivateKey with the configured platform_secret_key. The
 * resulting ciphertext is signed, and an envelope holding the platform_mch_id access name, the
 * ciphertext and the signature is posted to com_base_address plus a fixed path. deduct uses the
 * shared send helper and reads a typed reply, while checkPermission repeats the same envelope
 * steps inline and reads the reply as a loose map. Both turn every outcome into RETURN_CODE and
 * RETURN_VALUE entries and catch every Exception. The only shared state is the reference instant
 * fixed once in the static block.
 */
package com.brasavo.carpark.senseless.pay;

import com.google.gson.Gson;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.http.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WuhanChangSenselessPayer {
	private static final String decutRequestURI = "/pay/parkpot/toAutoPay"; //扣费
	private static final String checkPlateRequestURI = "/parkCheck"; //判断车辆是否有权限
	/**
	 * Epoch milliseconds of 2020-01-01 00:00:00.000 in the JVM default time zone, set once at
	 * class load and read by getExtBusinessId.
	 */
	private static long time20100101Mills;
	
	static {
		Calendar cl=Calendar.getInstance();
		cl.set(2020, 0, 1, 0,0,0);	
		// Calendar.set with fields leaves the current millisecond in place, so it is cleared to
		// make the instant exact.
		cl.set(Calendar.MILLISECOND,0);
		time20100101Mills=cl.getTimeInMillis();	
	}
	
	/**
	 * Envelope serialized as the HTTP body; data holds the ciphertext and sign its signature,
	 * never the plain JSON.
	 */
	public static class YongchengHttpRequestBaseVo {
		private String accessName;
		private String data;
		private String sign;
		public String getAccessName() {
			return accessName;
		}
		public void setAccessName(String accessName) {
			this.accessName = accessName;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
		public String getSign() {
			return sign;
		}
		public void setSign(String sign) {
			this.sign = sign;
		}
	}
	
	/**
	 * Typed reply used by deduct; data is bound to PayResult, so it suits replies shaped like the
	 * charge response.
	 */
	public static class YongchengHttpResponseBaseVo  {
		private Integer result;
		private Integer errorCode;
		private String errorMsg;
		private PayResult data;
		/**
		 * A missing result counts as failure, as does any value other than 0.
		 */
		public boolean isSuccess() {
			if(result!=null && result==0) {
				return true;
			}
			return false;
		}
		public Integer getResult() {
			return result;
		}
		public void setResult(Integer result) {
			this.result = result;
		}
		public Integer getErrorCode() {
			return errorCode;
		}
		public void setErrorCode(Integer errorCode) {
			this.errorCode = errorCode;
		}
		public String getErrorMsg() {
			return errorMsg;
		}
		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}
		public PayResult getData() {
			return data;
		}
		public void setData(PayResult data) {
			this.data = data;
		}
	}
	
	public static class PayResult{
		private String isCreditleave; //是否掉信用离场  0：未处理;1:处理完毕
		private String payMode; //支付方式  1、整包收费支付;2、十五分钟标准收费支付
		private String outTradeNo; //第三方订单号
		private Integer paymentTotal; //本次支付金额 单位分
		private Integer payPreferential; //本次支付优惠金额 单位分
		private String payid; //支付ID
		private String payStatus; //支付状态  1、已公布待支付；2、已确认待支付；0、已支付；-1、确认失败；-2、支付失败
		private Integer actualPay; //实付金额
		public String getIsCreditleave() {
			return isCreditleave;
		}
		public void setIsCreditleave(String isCreditleave) {
			this.isCreditleave = isCreditleave;
		}
		public String getPayMode() {
			return payMode;
		}
		public void setPayMode(String payMode) {
			this.payMode = payMode;
		}
		public String getOutTradeNo() {
			return outTradeNo;
		}
		public void setOutTradeNo(String outTradeNo) {
			this.outTradeNo = outTradeNo;
		}
		public Integer getPaymentTotal() {
			return paymentTotal;
		}
		public void setPaymentTotal(Integer paymentTotal) {
			this.paymentTotal = paymentTotal;
		}
		public Integer getPayPreferential() {
			return payPreferential;
		}
		public void setPayPreferential(Integer payPreferential) {
			this.payPreferential = payPreferential;
		}
		public String getPayid() {
			return payid;
		}
		public void setPayid(String payid) {
			this.payid = payid;
		}
		public String getPayStatus() {
			return payStatus;
		}
		public void setPayStatus(String payStatus) {
			this.payStatus = payStatus;
		}
		public Integer getActualPay() {
			return actualPay;
		}
		public void setActualPay(Integer actualPay) {
			this.actualPay = actualPay;
		}
		
	}
	
	
	/**
	 * Returns null on each failure (encryption, signing, network, empty body, unparsable JSON),
	 * logging the cause, so callers only need one null check.
	 */
	private static YongchengHttpResponseBaseVo send(String accessName,String url,String rsaPrivateKey,Object obj,String plateNumber) {
		//先去生成DATA数据：
		YongchengHttpRequestBaseVo vo=new YongchengHttpRequestBaseVo();
		vo.accessName=accessName;
		
		Gson gson=GsonBuilder.create();
		String dataJson;
		// A String is taken as JSON already and sent as is; any other object is serialized with
		// Gson first.
		if(obj instanceof String) {
			dataJson=(String) obj;
		}else {
			dataJson=gson.toJson(obj);
		}
		String data;
		try {
			// Encryption must come before signing because the signature is computed over the
			// ciphertext, not over dataJson.
			data=RSAYongchengUtil.encryptByPrivateKey(dataJson, rsaPrivateKey);
			vo.setData(data);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("武汉秘钥配置错误！");
			return null;
		}
		String sign;
		try {
			sign=RSAYongchengUtil.sign(data, rsaPrivateKey);
		}catch(Exception e) {
			ServiceLog.getLog().warn("武汉秘钥配置错误！调用签名失败");
			return null;
		}
		vo.setSign(sign);
		String body=gson.toJson(vo);
		
		String result;
		try {
			// The two numbers are timeouts in milliseconds; checkPermission passes 8000 instead of
			// 10000 as the second one.
			result = HttpUtil.doJsonRquest(url, null, body,6000,10000);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("请求武汉服务器异常 " + ex + ", 请求：" + dataJson + ", url: " + url + ", 加密后发送JSON: " + body);
			return null; 
		}
		
		// An empty reply is handled here because Gson would otherwise yield null instead of an
		// error.
		if (result == null || result.length() == 0) {
			ServiceLog.getLog().warn("请求武汉服务器异常, 返回空数据, 请求：" + dataJson + ", url: " + url);
			return null;
		}
		ServiceLog.getLog().info(plateNumber+"：调用武汉扣费 响应: " + result);
		
		YongchengHttpResponseBaseVo yongchengHttpResponseBaseVo;
		try {
			yongchengHttpResponseBaseVo = gson.fromJson(result, YongchengHttpResponseBaseVo.class);
		}catch(Exception ex) {
			ServiceLog.getLog().warn("请求武汉服务器异常 返回的不是json, 请求：" + dataJson + ", url: " + url + ", 响应: " + result);
			return null;
		}
		
		return yongchengHttpResponseBaseVo;
	}
	
	//入场时间（相对2020-01-01的秒数）的十六进制加入场记录号
	public static String getExtBusinessId(String enterNo,Date passTime) {
		// Whole seconds since the reference instant, truncated to int; times before 2020 give a
		// negative count. For example, 2020-01-01 00:01:40 gives 100.
		int seconds=(int)((passTime.getTime()-time20100101Mills)/1000);
		// The hex form of the seconds' bytes comes first and the entry record number is appended
		// unchanged, so the same entry always yields the same id.
		return BytesTool.byteArrayToHexString(BytesTool.intToBytes(seconds))+enterNo;
	}

	
	/**
	 * Never throws: a missing config key or fee field ends in the outer catch as ERROR with an
	 * internal-error message.
	 */
	public static Map<String,Object> deduct(CarparkQueryFee queryFee,String orderId,Map<String,String> config) {
		Map<String,Object> returnMap = new HashMap<String, Object>();
		try {
			Map<String,Object> requestMap = new LinkedHashMap<String, Object>();
			
			requestMap.put("parkpotId", config.get("parkpotId"));
			requestMap.put("extBusinessId", getExtBusinessId(queryFee.getEnter_record_no(),queryFee.getEnter_time()));
			
			// Amount is scaled by 100 and rounded to an int, e.g. 12.5 becomes 1250; rounding
			// absorbs floating-point error such as 0.29*100 = 28.999999999999996, which rounds to
			// 29.
			int paymentTotal=(int) Math.round(queryFee.getActual_charge_amount().doubleValue()*100);
			
			requestMap.put("paymentTotal", paymentTotal); 
			// totalFee is sent equal to paymentTotal; no discount is applied on this side.
			requestMap.put("totalFee", paymentTotal); 
			requestMap.put("outTradeNo", orderId);
			requestMap.put("outTradeTime",  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(queryFee.getQuery_time())); 
			requestMap.put("autoPayType", "0"); //直接支付

			
			String domain=config.get("com_base_address");
			// Only one trailing slash is removed, so the path joins to a single slash; a null
			// com_base_address throws here and is caught below.
			if(domain.endsWith("/")) {
				domain=domain.substring(0,domain.length()-1);
			}
			String url = domain + decutRequestURI;
			String rsaPrivateKey=config.get("platform_secret_key");
			String accessName=config.get("platform_mch_id");
		
			YongchengHttpResponseBaseVo vo=send(accessName, url, rsaPrivateKey, requestMap,queryFee.getPlate_number());
			// A null reply means send already logged the cause; a failed result carries the
			// server's errorMsg instead.
			if(vo==null) {
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE","查询失败");
			}else if(!vo.isSuccess()) {
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE",vo.getErrorMsg());
			}else {
				if(vo.getData()==null) {
					returnMap.put("RETURN_CODE","ERROR");
					returnMap.put("RETURN_VALUE","返回NULL数据");
				}else if("1".equals(vo.getData().getPayStatus()) || "2".equals(vo.getData().getPayStatus()) || "0".equals(vo.getData().getPayStatus())){ //1、已公布待支付；2、已确认待支付；0、已支付；-1、确认失败；-2、支付失败
					returnMap.put("RETURN_CODE", "WAIT_PAY_RESULT");
					returnMap.put("RETURN_VALUE", "WAIT_PAY_RESULT");
				}else {
					// Covers -1, -2 and any other or missing status.
					returnMap.put("RETURN_CODE", "FAIL");
					returnMap.put("RETURN_VALUE", "扣费失败");	
				}
			}
		}catch(Exception ex) {
			ServiceLog.getLog().warn("调用武汉支付异常", ex);
			returnMap.put("RETURN_CODE","ERROR");
			returnMap.put("RETURN_VALUE","内部错误");
		}
		return returnMap;
	}
	

	/**
	 * Returns ALLOWPASS, FORBITPASS or ERROR as RETURN_CODE; unlike deduct, each failing step
	 * reports its own message.
	 */
	public static Map<String,Object> checkPermission(String plateNo,String plateType,Map<String,String> config) {
		Map<String,Object> returnMap = new HashMap<String, Object>();
		try {
			Map<String,Object> requestMap = new LinkedHashMap<String,Object>();
			requestMap.put("parkpotId",config.get("parkpotId"));
			requestMap.put("plateNo",plateNo); 
			requestMap.put("plateType",plateType); //车牌类型 ，0=蓝牌，1=黄牌

			
			String domain=config.get("com_base_address");
			if(domain.endsWith("/")) {
				domain=domain.substring(0,domain.length()-1);
			}
			String url = domain + checkPlateRequestURI;
			String rsaPrivateKey=config.get("platform_secret_key");
			String accessName=config.get("platform_mch_id");
			
			//先去生成DATA数据：
			YongchengHttpRequestBaseVo vo=new YongchengHttpRequestBaseVo();
			vo.accessName=accessName;
			Gson gson=GsonBuilder.create();
			
			String dataJson=gson.toJson(requestMap);
			
			String data;
			try {
				// Same encrypt-then-sign order as send, repeated here so each failure can report
				// its own message.
				data=RSAYongchengUtil.encryptByPrivateKey(dataJson, rsaPrivateKey);
				vo.setData(data);
			} catch (Exception ex) {
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE","武汉秘钥配置错误！加密失败");
				ServiceLog.getLog().warn("武汉秘钥配置错误！加密失败");
				return returnMap;
			}
			String sign;
			try {
				sign=RSAYongchengUtil.sign(data, rsaPrivateKey);
			}catch(Exception e) {
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE","武汉秘钥配置错误！调用签名失败");
				ServiceLog.getLog().warn("武汉秘钥配置错误！调用签名失败");
				return returnMap;
			}
			vo.setSign(sign);
			String body=gson.toJson(vo);
			
			String result;
			try {
				result = HttpUtil.doJsonRquest(url, null, body,6000,8000);
			} catch (Exception ex) {
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE","请求武汉服务器校验车牌是否有权限通过网络异常! "+ex);
				ServiceLog.getLog().warn("请求武汉服务器异常 " + ex + ", 请求：" + dataJson + ", url: " + url+ ", 加密后发送JSON: " + body);
				return returnMap;
			}
			
			if (result == null || result.length() == 0) {
				ServiceLog.getLog().warn("请求武汉服务器异常, 返回空数据, 请求：" + dataJson + ", url: " + url);
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE","请求武汉服务器校验车牌是否有权限返回空数据");
				return returnMap;
			}
			
			ServiceLog.getLog().info(plateNo+"：调用武汉返回是否有权限， 响应: " + result);
			
			
			Map<?,?> responseMap;
			try {
				
				// The reply is read as an untyped map because its data has a different shape from
				// PayResult; Gson then stores JSON numbers as Double.
				responseMap=gson.fromJson(result, Map.class);
			}catch(Exception ex) {
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE","请求武汉服务器校验车牌是否有权限返回无法解析的数据! ");
				
				ServiceLog.getLog().warn("请求武汉服务器异常 " + ex + ", 请求：" + dataJson + ", url: " + url+ ", 返回无法解析的数据 " + result);
				return returnMap;
			}
			
			Object resultCode=responseMap.get("result");
			
			boolean success=false;
			// A numeric result arrives as a Double such as 0.0, so it is compared by intValue; a
			// string "0" is also accepted.
			if(resultCode!=null) {
				if(resultCode instanceof Number) {
					success=((Number)resultCode).intValue()==0;
				}else {
					success="0".equals(resultCode.toString());
				}
			}
			
			if(!success) {
				returnMap.put("RETURN_CODE","ERROR");
				// Error details are read from the errcode and errmsg keys of the raw reply.
				returnMap.put("RETURN_VALUE","请求武汉服务器校验车牌是否有权限返回请求失败！错误代码： "+responseMap.get("errcode")+", 错误原因："+responseMap.get("errmsg"));
				return returnMap;
			}
			
			
			if(responseMap.get("data")==null) {
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE","响应缺少data");
				return returnMap;
			}
			
			// If data is not a JSON object this cast throws and the outer catch returns an
			// internal error.
			Map<?,?> dataMap=(Map<?, ?>) responseMap.get("data");
			
			Object _status=dataMap.get("status");
			if(_status==null) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "响应data缺少status");
				return returnMap;
			}
			String status;
			if(_status instanceof String) {
				status=(String) _status;
			}else if(_status instanceof Number) {
				// A number such as 1.0 is turned into "1" so the string comparisons below match.
				status=String.valueOf(((Number)_status).intValue());
			}else {
				status=_status.toString();
			}
			
			Object _shareStatus=dataMap.get("shareStatus");
			String shareStatus;
			// A missing shareStatus is taken as "0", which gives OK rather than SHARECAR when
			// entry is allowed.
			if(_shareStatus==null) {
				shareStatus="0";
			}else if(_shareStatus instanceof Number) {
				shareStatus=String.valueOf(((Number)_shareStatus).intValue());
			}else {
				shareStatus=_shareStatus.toString();
			}
			
			//验证状态  0=禁止入场,1=允许入场
			if("1".equals(status)) {
				returnMap.put("RETURN_CODE","ALLOWPASS");
				returnMap.put("RETURN_VALUE","1".equals(shareStatus)?"SHARECAR":"OK");
				return returnMap;
			}else if("0".equals(status)) {
				Object _reasonMsg=dataMap.get("reasonMsg");
				String reasonMsg=_reasonMsg==null?null:_reasonMsg.toString();
				returnMap.put("RETURN_CODE","FORBITPASS");
				// A non-empty reasonMsg from the server takes precedence over the numeric reason
				// code.
				if(reasonMsg!=null && reasonMsg.length()>0) {
					returnMap.put("RETURN_VALUE", reasonMsg);
					return returnMap;
				}
				//禁止入场原因  1=非会员限入,2=市级黑名单车限入
				Object _reason=dataMap.get("reason");
				String reason;
				if(_reason==null) {
					// An empty reason matches neither code, so it falls through to the generic
					// refusal message.
					reason="";
				}else if(_reason instanceof Number) {
					reason=String.valueOf(((Number) _reason).intValue());
				}else {
					reason=_reason.toString();
				}
				
				if("1".equals(reason)) {
					returnMap.put("RETURN_VALUE","非会员限入");
					return returnMap;
				}else if("2".equals(reason)) {
					returnMap.put("RETURN_VALUE","市级黑名单车限入");
					return returnMap;
				}else {
					returnMap.put("RETURN_VALUE","武汉智慧停车平台禁止此车辆进入");
					return returnMap;
				}
			}else{
				returnMap.put("RETURN_CODE","ERROR");
				returnMap.put("RETURN_VALUE", "响应data未知状态！ status:"+status);
				return returnMap;
			}
		}catch(Exception ex) {
			ServiceLog.getLog().warn("请求武汉服务器校验车牌是否有权限异常", ex);
			returnMap.put("RETURN_CODE","ERROR");
			returnMap.put("RETURN_VALUE","内部错误");
			return returnMap;
		}
	}
}
