/*
 * Asks the 宜昌 platform whether a plate may enter and turns the answer into a
 * RETURN_CODE/RETURN_VALUE map. The request fields are written to JSON, encrypted with the private
 * key, and then signed over the encrypted text. Both go into a YongchengHttpRequestBaseVo that is
 * posted as JSON. Each failure step (encrypt, sign, network, empty body, unparsable body, non-zero
 * result, missing data or status) returns early with RETURN_CODE ERROR and its own message. Any
 * other exception, such as a missing config entry, ends in the outer catch with "内部错误".
 */
package com.brasavo.carpark.senseless.pay;

import com.google.gson.Gson;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.senseless.pay.YongChengSenselessPayer.YongchengHttpRequestBaseVo;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.http.HttpUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 宜昌智慧停车平台服务（无感配置22）。与甬城、武汉平台同一协议：请求为 accessName、私钥加密的data与签名sign，
 * 应答为 result、data.status（1=允许入场，0=禁止入场）、shareStatus、reason、reasonMsg。
 */
public class YiChangSenselessPayer {

	/**
	 * Appended to com_base_address to form the request URL.
	 */
	private static final String checkPlateRequestURI = "/parkCheck";// 车辆身份校验

	/**
	 * 校验车辆是否允许入场。
	 * 
	 * @param plateNo 车牌
	 * @param plateType 宜昌停车平台的车牌类型：01,51,52,02
	 * @param config 宜昌无感配置：com_base_address、platform_mch_id、platform_secret_key、parkpotId
	 * @return RETURN_CODE（ALLOWPASS、FORBITPASS、ERROR）和RETURN_VALUE（原因）
	 */
	public static Map<String, Object> checkPermission(String plateNo, String plateType, Map<String, String> config) {
		Map<String, Object> returnMap = new HashMap<>();
		try {
			// LinkedHashMap keeps the JSON field order as parkpotId, plateNo, plateType.
			Map<String, Object> requestMap = new LinkedHashMap<>();
			requestMap.put("parkpotId", config.get("parkpotId"));// 停车场编号
			requestMap.put("plateNo", plateNo);// 车牌号
			requestMap.put("plateType", plateType);// 车牌种类

			String domain = config.get("com_base_address");
			if (domain.endsWith("/"))
				domain = domain.substring(0, domain.length() - 1);
			String url = domain + checkPlateRequestURI;
			String rsaPrivateKey = config.get("platform_secret_key");

			YongchengHttpRequestBaseVo vo = new YongchengHttpRequestBaseVo();
			vo.setAccessName(config.get("platform_mch_id"));
			Gson gson = GsonBuilder.create();
			String dataJson = gson.toJson(requestMap);
			try {
				vo.setData(RSAYongchengUtil.encryptByPrivateKey(dataJson, rsaPrivateKey));// 数据加密
			} catch (Exception ex) {
				ServiceLog.getLog().warn("宜昌秘钥配置错误！加密失败");
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "宜昌秘钥配置错误！加密失败");
				return returnMap;
			}
			try {
				// The sign covers the Base64 ciphertext already stored in vo, not the plain JSON,
				// so it must run after setData.
				vo.setSign(RSAYongchengUtil.sign(vo.getData(), rsaPrivateKey));// 签名
			} catch (Exception ex) {
				ServiceLog.getLog().warn("宜昌秘钥配置错误！调用签名失败");
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "宜昌秘钥配置错误！调用签名失败");
				return returnMap;
			}
			String body = gson.toJson(vo);
			String result;
			try {
				result = HttpUtil.doJsonRquest(url, null, body, 6000, 8000);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("请求宜昌服务器异常 " + ex + ", 请求：" + dataJson + ", url: " + url + ", 加密后发送JSON: " + body);
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "请求宜昌服务器校验车牌是否有权限通过网络异常! " + ex);
				return returnMap;
			}
			// A null or zero-length reply is reported separately from a network exception.
			if (result == null || result.length() == 0) {
				ServiceLog.getLog().warn("请求宜昌服务器异常, 返回空数据, 请求：" + dataJson + ", url: " + url);
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "请求宜昌服务器校验车牌是否有权限返回空数据");
				return returnMap;
			}
			ServiceLog.getLog().info(plateNo + "：调用宜昌返回是否有权限， 响应: " + result);
			Map<?, ?> responseMap;
			try {
				responseMap = gson.fromJson(result, Map.class);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("请求宜昌服务器异常 " + ex + ", 请求：" + dataJson + ", url: " + url + ", 返回无法解析的数据 " + result);
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "请求宜昌服务器校验车牌是否有权限返回无法解析的数据! ");
				return returnMap;
			}
			// Only a result reading as "0" passes. A JSON number 0 arrives as Double 0.0 and
			// codeOf turns it into "0", while a missing result gives null and counts as failure.
			if (!"0".equals(codeOf(responseMap.get("result")))) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "请求宜昌服务器校验车牌是否有权限返回请求失败！错误代码： " + responseMap.get("errcode") + ", 错误原因：" + responseMap.get("errmsg"));
				return returnMap;
			}
			if (responseMap.get("data") == null) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "响应缺少data");
				return returnMap;
			}
			// If data is not a JSON object, the cast throws and the outer catch returns 内部错误.
			Map<?, ?> dataMap = (Map<?, ?>) responseMap.get("data");
			String status = codeOf(dataMap.get("status"));
			if (status == null) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "响应data缺少status");
				return returnMap;
			}
			// 验证状态 0=禁止入场,1=允许入场
			if ("1".equals(status)) {
				returnMap.put("RETURN_CODE", "ALLOWPASS");
				// shareStatus 1 marks a shared car (SHARECAR). A missing or other value gives OK.
				returnMap.put("RETURN_VALUE", "1".equals(codeOf(dataMap.get("shareStatus"))) ? "SHARECAR" : "OK");
			} else if ("0".equals(status)) {
				returnMap.put("RETURN_CODE", "FORBITPASS");
				Object reasonMsg = dataMap.get("reasonMsg");
				// 禁止入场原因 1=非会员限入,2=市级黑名单车限入
				String reason = codeOf(dataMap.get("reason"));
				// A non-empty reasonMsg wins over the reason code. Otherwise codes 1 and 2 map to
				// fixed texts, and anything else gets a generic refusal.
				if (reasonMsg != null && reasonMsg.toString().length() > 0) {
					returnMap.put("RETURN_VALUE", reasonMsg.toString());
				} else if ("1".equals(reason)) {
					returnMap.put("RETURN_VALUE", "非会员限入");
				} else if ("2".equals(reason)) {
					returnMap.put("RETURN_VALUE", "市级黑名单车限入");
				} else {
					returnMap.put("RETURN_VALUE", "宜昌智慧停车平台禁止此车辆进入");
				}
			} else {
				// Any status other than 1 or 0, e.g. 2, is an error and not a refusal.
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "响应data未知状态！ status:" + status);
			}
			return returnMap;
		} catch (Exception ex) {
			ServiceLog.getLog().warn("请求宜昌服务器校验车牌是否有权限异常", ex);
			returnMap.put("RETURN_CODE", "ERROR");
			returnMap.put("RETURN_VALUE", "内部错误");
			return returnMap;
		}
	}

	/**
	 * Gson reads JSON numbers of a raw Map as Double: 1.0 and "1" both give "1". Null stays null.
	 */
	private static String codeOf(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			// intValue truncates, so 1.0 gives "1" but 1.9 would also give "1".
			return String.valueOf(((Number) v).intValue());
		}
		// Strings pass through unchanged, so a string "1.0" stays "1.0" and matches neither "1"
		// nor "0".
		return v.toString();
	}
}
