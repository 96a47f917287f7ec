/*
 * Talks to a remote parking-payment service for two jobs: asking whether a plate may pass with
 * automatic payment, and requesting an automatic deduction for a stay. Both build an ordered
 * request map and JSON-encode it, encrypt that JSON with the configured RSA private key, and sign
 * the ciphertext with the same key. The signed envelope is POSTed as JSON to the base address from
 * the config map plus a fixed path. Results reach callers as a map with RETURN_CODE and
 * RETURN_VALUE keys, not as exceptions. The deduction goes through the shared send helper and a
 * typed response, while the permission check repeats that pipeline inline and reads an untyped
 * map.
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

/**
 * 甬城无感支付服务
 */
public class YongChengSenselessPayer {

	/**
	 * Both paths start with "/" and are appended to the base address after one trailing slash has
	 * been removed from it.
	 */
	private static final String decutRequestURI = "/yctc-service-pcloud2/pay/parkpot/toAutoPay";// 扣款请求地址
	private static final String checkPlateRequestURI = "/yctc-service-pcloud2/parkCheck";// 车辆身份校验
	/**
	 * Milliseconds of the base instant set once by the static block below, in the JVM default time
	 * zone; getExtBusinessId measures entry times from it.
	 */
	private static long time20100101Mills;
	static {
		Calendar cl = Calendar.getInstance();
		// Calendar months are zero-based, so 0 is January; set(...) leaves the current millisecond
		// in place, so it is cleared on the next line.
		cl.set(2020, 0, 1, 0, 0, 0);
		cl.set(Calendar.MILLISECOND, 0);
		time20100101Mills = cl.getTimeInMillis();
	}

	/**
	 * Request envelope that Gson turns into the POST body; data holds the encrypted request JSON,
	 * and sign is a signature over that ciphertext, not over the plain JSON.
	 */
	public static class YongchengHttpRequestBaseVo {
		/** 系统账号 */
		private String accessName;
		/** 数据,java参数经过json编码在rsa私钥加密 */
		private String data;
		/** 对加密后的data使用私钥生成的签名 */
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
	 * Typed view of a deduction response as parsed by Gson in send; its data member is read as a
	 * PayResult.
	 */
	public static class YongchengHttpResponseBaseVo {
		// 响应结果码，0：服务执行成功
		private Integer result;
		// 响应错误在各服务内部自定义的错误代码
		private Integer errorCode;
		// 响应错误信息
		private String errorMsg;
		// 响应数据对象
		private PayResult data;

		/**
		 * Only a result of exactly 0 counts as success; a missing (null) result counts as failure
		 * instead of throwing on unboxing.
		 */
		public boolean isSuccess() {
			if (result != null && result == 0) {
				return true;
			} else {
				return false;
			}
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

	/**
	 * Payload of a deduction response; deduct inspects only payStatus, and the other fields are
	 * filled by Gson but not read here.
	 */
	public static class PayResult {
		/** 是否免密缴费:1.是，0：否 */
		private String isCreditleave;
		/** 支付方式 */
		private String payMode;
		/** 第三方订单号 */
		private String outTradeNo;
		/** 已经支付金额，单位（分） */
		private Integer paymentTotal;
		/** 已经支优惠金额，单位（分） */
		private Integer payPreferential;
		/** 交易号 */
		private String payid;
		/** 支付状态 1：支付中 */
		private String payStatus;
		/** 实际支付金额 单位 分 */
		private Integer actualPay;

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
	 * 发送请求，失败时返回 null
	 */
	private static YongchengHttpResponseBaseVo send(String accessName, String url, String rsaPrivateKey, Object obj,
			String plateNumber) {
		// Returns null for every failure after logging it: a key error during encryption or
		// signing, an exception from the HTTP call, an empty body, or a body Gson cannot parse, so
		// callers cannot tell these apart.
		YongchengHttpRequestBaseVo vo = new YongchengHttpRequestBaseVo();
		vo.accessName = accessName;
		Gson gson = GsonBuilder.create();
		String dataJson;
		// A String payload is taken as already-encoded JSON; anything else, such as deduct's
		// LinkedHashMap, is serialized by Gson, which writes map keys in insertion order.
		if (obj instanceof String) {
			dataJson = (String) obj;
		} else {
			dataJson = gson.toJson(obj);
		}

		String data;
		try {
			data = RSAYongchengUtil.encryptByPrivateKey(dataJson, rsaPrivateKey);// 数据加密
			vo.setData(data);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("甬城秘钥配置错误！");
			return null;
		}

		String sign;
		try {
			// The signature covers the encrypted data string, so encryption must run first.
			sign = RSAYongchengUtil.sign(data, rsaPrivateKey);// 签名
		} catch (Exception e) {
			ServiceLog.getLog().warn("甬城秘钥配置错误！调用签名失败");
			return null;
		}
		vo.setSign(sign);
		String body = gson.toJson(vo);
		String result;
		try {
			// The two timeout values passed here are 6000 and 10000; checkPermission passes 8000
			// as the second.
			result = HttpUtil.doJsonRquest(url, null, body, 6000, 10000);
		} catch (Exception ex) {
			ServiceLog.getLog().warn(new StringBuilder("请求甬城服务器异常").
					append(' ').append(ex).
					append(", 请求：").append(dataJson).
					append(", url: ").append(url).
					append(", 加密后发送JSON: ").append(body).
					toString());
			return null;
		}
		if (result == null || result.length() == 0) {
			ServiceLog.getLog().warn(new StringBuilder("请求甬城服务器异常").
					append(", 返回空数据").
					append(", 请求：").append(dataJson).
					append(", url: ").append(url).
					toString());
			return null;
		}
		// String.valueOf prints "null" for a missing plate instead of throwing.
		ServiceLog.getLog().info(new StringBuilder(String.valueOf(plateNumber)).append("：调用甬城扣费 ").
				append("响应: ").append(result).
				toString());
		YongchengHttpResponseBaseVo ret;
		try {
			// A parse exception leads to null; a parsed object may still lack result or data,
			// which deduct checks separately.
			ret = gson.fromJson(result, YongchengHttpResponseBaseVo.class);
		} catch (Exception ex) {
			ServiceLog.getLog().warn(new StringBuilder("请求甬城服务器异常").
					append(' ').append("返回的不是json").
					append(", 请求：").append(dataJson).
					append(", url: ").append(url).
					append(", 响应: ").append(result).
					toString());
			return null;
		}
		return ret;
	}

	/**
	 * 获取第三方业务编号
	 */
	public static String getExtBusinessId(String enterNo, Date passTime) {
		// Whole seconds elapsed since the base instant, narrowed to int; for example, an entry one
		// hour after the base gives 3600. A time before the base gives a negative count, and a
		// null passTime throws.
		int inter = (int) ((passTime.getTime()-time20100101Mills)/1000);
		// The second count goes through BytesTool to bytes and then to a hex string, and the entry
		// record number is appended, so the same entry record and entry time always yield the same
		// id.
		return new StringBuilder(String.valueOf(BytesTool.byteArrayToHexString(BytesTool.intToBytes(inter)))).append(enterNo).toString();
	}

	/**
	 * 发起扣款请求
	 */
	public static Map<String, Object> deduct(CarparkQueryFee queryFee, String orderId, Map<String, String> config) {
		// Every path returns this map: ERROR for transport, key or server-reported failures, FAIL
		// for an unaccepted payStatus, and WAIT_PAY_RESULT otherwise; exceptions are caught and
		// reported as 内部错误.
		Map<String, Object> returnMap = new HashMap<>();
		try {
			// LinkedHashMap keeps the fields in the order they are put, so the encrypted JSON
			// lists them in this order.
			Map<String, Object> requestMap = new LinkedHashMap<>();
			requestMap.put("parkpotId", config.get("parkpotId"));// 停车场编号
			requestMap.put("extBusinessId", getExtBusinessId(queryFee.getEnter_record_no(),queryFee.getEnter_time()));// 第三方业务编号
			// The amount is rounded to the nearest fen. 0.29 * 100 is 28.999999999999996
			// in double, so 29 fen is sent. A null actual charge amount throws, and the
			// outer catch reports 内部错误.
			int paymentTotal = (int) Math.round(queryFee.getActual_charge_amount().doubleValue() * 100);
			requestMap.put("paymentTotal", paymentTotal);// 要缴费金额，单位（分）
			// The same fen value goes into both paymentTotal and totalFee; no discount is applied
			// here.
			requestMap.put("totalFee", paymentTotal);// 应付款（分）
			requestMap.put("outTradeNo", orderId);// 第三方订单号
			// A new formatter is created on each call; the query time is rendered in the JVM
			// default time zone.
			requestMap.put("outTradeTime",(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(queryFee.getQuery_time()));// 查询时间
			requestMap.put("autoPayType", "0");// 缴费类型
			String domain = config.get("com_base_address");
			// Removes one trailing slash so the path's leading "/" is not doubled, turning a base
			// of "host/" into "host". A missing com_base_address throws here and ends in 内部错误.
			if (domain.endsWith("/"))
				domain = domain.substring(0, domain.length() - 1);

			String url = new StringBuilder(domain).append(decutRequestURI).toString();// 扣费请求地址
			String rsaPrivateKey = config.get("platform_secret_key");// 密钥
			String accessName = config.get("platform_mch_id");// 商户号
			YongchengHttpResponseBaseVo vo = send(accessName, url, rsaPrivateKey, requestMap, queryFee.getPlate_number());

			// A null from send stands for every transport, key and parsing failure and is reported
			// as 查询失败.
			if (vo == null) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "查询失败");
			} else {
				if (!vo.isSuccess()) {
					returnMap.put("RETURN_CODE", "ERROR");
					// The server's errorMsg is passed through as is and may be null.
					returnMap.put("RETURN_VALUE", vo.getErrorMsg());
				} else {
					if (vo.getData() == null) {
						returnMap.put("RETURN_CODE", "ERROR");
						returnMap.put("RETURN_VALUE", "返回NULL数据");
					} else {
						// payStatus "1" (支付中), "2" (confirmed, awaiting payment) and "0" (paid)
						// are accepted. The caller must wait for the final result. Any other or
						// missing status is FAIL.
						if ("1".equals(vo.getData().getPayStatus()) || "2".equals(vo.getData().getPayStatus()) || "0".equals(vo.getData().getPayStatus())) {
							returnMap.put("RETURN_CODE", "WAIT_PAY_RESULT");
							returnMap.put("RETURN_VALUE", "WAIT_PAY_RESULT");
						} else {
							returnMap.put("RETURN_CODE", "FAIL");
							returnMap.put("RETURN_VALUE", "扣费失败");
						}
					}
				}
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("调用甬城支付异常", ex);
			returnMap.put("RETURN_CODE", "ERROR");
			returnMap.put("RETURN_VALUE", "内部错误");
		}

		return returnMap;
	}

	/**
	 * 检查是否允许无感支付
	 */
	public static Map<String, Object> checkPermission(String plateNo, String plateType, Map<String, String> config) {
		// Unlike deduct, each failing step gets its own RETURN_VALUE text, and the response is
		// parsed into an untyped Map; the possible codes are ALLOWPASS, FORBITPASS and ERROR.
		Map<String, Object> returnMap = new HashMap<>();
		try {
			Map<String, Object> requestMap = new LinkedHashMap<>();
			requestMap.put("parkpotId", config.get("parkpotId"));// 停车场编号
			requestMap.put("plateNo", plateNo);// 车牌号
			requestMap.put("plateType", plateType);// 车牌种类

			String domain = config.get("com_base_address");
			if (domain.endsWith("/"))
				domain = domain.substring(0, domain.length() - 1);

			String url = new StringBuilder(domain).append(checkPlateRequestURI).toString();
			String rsaPrivateKey = config.get("platform_secret_key");
			String accessName = config.get("platform_mch_id");
			YongchengHttpRequestBaseVo vo = new YongchengHttpRequestBaseVo();
			vo.accessName = accessName;
			Gson gson = GsonBuilder.create();
			// These are the same envelope steps as in send: encode the request as JSON, encrypt
			// it, sign the ciphertext, then serialize the envelope.
			String dataJson = gson.toJson(requestMap);
			String data;
			try {
				data = RSAYongchengUtil.encryptByPrivateKey(dataJson, rsaPrivateKey);// 数据加密
				vo.setData(data);
			} catch (Exception ex) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "甬城秘钥配置错误！加密失败");
				ServiceLog.getLog().warn("甬城秘钥配置错误！加密失败");
				return returnMap;
			}

			String sign;
			try {
				sign = RSAYongchengUtil.sign(data, rsaPrivateKey);// 签名
			} catch (Exception e) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "甬城秘钥配置错误！调用签名失败");
				ServiceLog.getLog().warn("甬城秘钥配置错误！调用签名失败");
				return returnMap;
			}
			vo.setSign(sign);
			String body = gson.toJson(vo);
			String result;
			try {
				// The second timeout is 8000 here, against 10000 in send.
				result = HttpUtil.doJsonRquest(url, null, body, 6000, 8000);
			} catch (Exception ex) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", new StringBuilder("请求甬城服务器校验车牌是否有权限通过网络异常! ").append(ex).toString());
				ServiceLog.getLog().warn(new StringBuilder("请求甬城服务器异常").
						append(' ').append(ex).
						append(", 请求：").append(dataJson).
						append(", url: ").append(url).
						append(", 加密后发送JSON: ").append(body).
						toString());
				return returnMap;
			}
			if (result == null || result.length() == 0) {
				ServiceLog.getLog().warn(new StringBuilder("请求甬城服务器异常").
						append(", 返回空数据").
						append(", 请求：").append(dataJson).
						append(", url: ").append(url).
						toString());
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "请求甬城服务器校验车牌是否有权限返回空数据");
				return returnMap;
			}
			ServiceLog.getLog().info(new StringBuilder(String.valueOf(plateNo)).append("：调用甬城返回是否有权限， ").
					append("响应: ").append(result).
					toString());
			Map<?, ?> responseMap;
			try {
				// Parsed into a raw Map, every JSON number becomes a Double in Gson, so a result
				// of 0 arrives as 0.0; the Number branches below compare through intValue, and the
				// string branches accept values sent as text.
				responseMap = gson.fromJson(result, Map.class);
			} catch (Exception ex) {
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", "请求甬城服务器校验车牌是否有权限返回无法解析的数据! ");
				ServiceLog.getLog().warn(new StringBuilder("请求甬城服务器异常").
						append(' ').append(ex).
						append(", 请求：").append(dataJson).
						append(", url: ").append(url).
						append(", 返回无法解析的数据 ").append(result).
						toString());
				return returnMap;
			}
			boolean success = false;
			Object resultCode = responseMap.get("result");
			if (resultCode != null) {
				if (resultCode instanceof Number) {
					// A result of 0.0 gives intValue 0 and success; a non-numeric result must be
					// exactly "0".
					success = ((Number) resultCode).intValue() == 0;
				} else {
					success = "0".equals(resultCode.toString());
				}
			}
			// 请求成功
			if (success) {
				if (responseMap.get("data") == null) {
					returnMap.put("RETURN_CODE", "ERROR");
					returnMap.put("RETURN_VALUE", "响应缺少data");
					return returnMap;
				}
				// data must be a JSON object; any other type makes this cast throw, and the method
				// then reports 内部错误.
				Map<?, ?> dataMap = (Map<?, ?>) responseMap.get("data");
				Object _status = dataMap.get("status");
				if (_status == null) {
					returnMap.put("RETURN_CODE", "ERROR");
					returnMap.put("RETURN_VALUE", "响应data缺少status");
					return returnMap;
				}
				String status;
				if (_status instanceof String) {
					status = (String) _status;
				} else if (_status instanceof Number) {
					// A status of 1.0 becomes "1", which matches the string comparisons below.
					status = String.valueOf(((Number) _status).intValue());
				} else {
					status = _status.toString();
				}

				Object _shareStatus = dataMap.get("shareStatus");
				String shareStatus;
				if (_shareStatus == null) {
					// A missing shareStatus is taken as "0", so an allowed car is reported as OK
					// rather than SHARECAR.
					shareStatus = "0";
				} else if (_shareStatus instanceof Number) {
					shareStatus = String.valueOf(((Number) _shareStatus).intValue());
				} else {
					shareStatus = _shareStatus.toString();
				}
				// 允许通过
				if ("1".equals(status)) {
					returnMap.put("RETURN_CODE", "ALLOWPASS");
					returnMap.put("RETURN_VALUE", "1".equals(shareStatus) ? "SHARECAR" : "OK");
					return returnMap;
				} else if ("0".equals(status)) {
					// The cast throws if reasonMsg is not a JSON string, which ends in 内部错误; a
					// non-empty reasonMsg takes precedence over the reason code.
					String reasonMsg = (String) dataMap.get("reasonMsg");
					// 禁止通过
					returnMap.put("RETURN_CODE", "FORBITPASS");

					if (reasonMsg != null && reasonMsg.length() > 0) {
						returnMap.put("RETURN_VALUE", reasonMsg);
						return returnMap;
					}

					Object _reason = dataMap.get("reason");
					String reason;
					if (_reason == null) {
						reason = "";
					} else if (_reason instanceof Number) {
						reason = String.valueOf(((Number) _reason).intValue());
					} else {
						reason = _reason.toString();
					}
					// Reasons 1 and 2 map to fixed messages; a missing reason or any other value
					// gives the generic refusal.
					if ("1".equals(reason)) {
						returnMap.put("RETURN_VALUE", "非会员限入");
						return returnMap;
					} else if ("2".equals(reason)) {
						returnMap.put("RETURN_VALUE", "市级黑名单车限入");
						return returnMap;
					} else {
						returnMap.put("RETURN_VALUE", "甬城智慧停车平台禁止此车辆进入");
						return returnMap;
					}

				} else {
					returnMap.put("RETURN_CODE", "ERROR");
					returnMap.put("RETURN_VALUE", new StringBuilder("响应data未知状态！ status:").append(status).toString());
					return returnMap;
				}
			}
			// 请求失败，result != 0
			else {
				// Reads errcode and errmsg from the response map; StringBuilder appends an absent
				// key as the text "null".
				returnMap.put("RETURN_CODE", "ERROR");
				returnMap.put("RETURN_VALUE", new StringBuilder("请求甬城服务器校验车牌是否有权限返回请求失败！错误代码： ").
						append(responseMap.get("errcode")).
						append(", 错误原因：").append(responseMap.get("errmsg")).
						toString());
				return returnMap;
			}
		} catch (Exception ex) {
			// The catch does not return, so control falls through to the default ERROR/内部错误 result
			// below; every other path returns earlier.
			ServiceLog.getLog().warn("请求甬城服务器校验车牌是否有权限异常", ex);
		}

		returnMap.put("RETURN_CODE", "ERROR");
		returnMap.put("RETURN_VALUE", "内部错误");
		return returnMap;
	}

}
