/*
 * Handles a third-party HTTP call by reading a flat JSON object from the request body and
 * rejecting it when this node runs in host mode, when parameters or the configured signing key are
 * missing or invalid, when the caller is outside an optional address whitelist, or when the MD5
 * signature does not match. Otherwise it splits the service parameter into a service name and a
 * method name, finds that method by reflection, and lets it write the response. Each rejection or
 * failure is reported as a JSON object with code and msg through printError.
 */
package com.brasavo.carpark.web.action;

import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 停车场第三方调用
 */
@Action
public class CarparkTransThirdInvokeAction {

	@Path("/carparkTrans/invoke.action")
	public void carparkTransInvoke(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// A host_use value of 1 makes this node refuse the call.
			if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 1) {
				printError(response, "INVALID_INVOKE_ERROR", "请访问服务器主机接口");
				return;
			}
			String json = WebUtil.readDataFromRequestStream(request);
			if (json == null || json.length() == 0) {
				printError(response, "PARAM_ERROR", "缺少数据");
				return;
			}
			// A TreeMap keeps keys in sorted order, which the signature string below depends on.
			TreeMap<String, String> jsonMap;
			try {
				jsonMap = GsonBuilder.create().fromJson(json, (Type) new TypeToken<TreeMap<String, String>>() {
				}.getType());
			} catch (Exception ex) {
				printError(response, "PARAM_ERROR", "请求的数据不是json");
				return;
			}
			String service = jsonMap.get("service");
			if (service == null || service.length() == 0) {
				printError(response, "PARAM_ERROR", "缺少参数service");
				return;
			}
			String random = jsonMap.get("random");
			if (random == null || random.length() == 0) {
				printError(response, "PARAM_ERROR", "缺少参数random");
				return;
			}
			// The sign entry is removed, so it is neither part of the signed string nor passed on
			// to the service method.
			String sign = jsonMap.remove("sign");
			if (sign == null || sign.length() == 0) {
				printError(response, "PARAM_ERROR", "缺少参数sign");
				return;
			}
			sign = sign.toUpperCase();
			String signKey = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("THIRD_INVOKE_API_SIGN_KEY");
			if (signKey == null || signKey.length() == 0 || "0".equals(signKey)) {
				printError(response, "CONFIG_ERROR", "停车场第三方调用API签名秘钥未定义");
				return;
			}
			if (signKey.length() < 16 || signKey.length() > 32) {
				printError(response, "CONFIG_ERROR", "停车场第三方调用API签名秘钥长度定义错误");
				return;
			}

			String authHosts = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("THIRD_INVOKE_API_AUTH_HOSTS");
			// An empty or "0" value turns the whitelist off. Otherwise the remote address must
			// equal one of the comma-separated entries after trimming.
			if (authHosts != null && authHosts.length() > 0 && !"0".equals(authHosts)) {
				String[] authHostArray = authHosts.split(",");
				String host = WebUtil.getRemoteAddress(request);
				boolean ok = false;
				if (host != null && host.length() > 0) {
					for (String authHost : authHostArray) {
						if (host.equals(authHost.trim())) {
							ok = true;
							break;
						}
					}
				}
				if (!ok) {
					printError(response, "AUTH_ERROR", "无权限调用");
					return;
				}
			}
			// Entries with empty values are skipped. The key text follows the last pair with no
			// '&', so {random=7, service=a.b} with key K is signed as
			// "random=7&service=a.bsignKey=K".
			StringBuilder signBuilder = new StringBuilder(256);
			for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
				if (entry.getKey() == null || entry.getKey().length() == 0)
					continue;
				if (entry.getValue() == null || entry.getValue().length() == 0)
					continue;
				if (signBuilder.length() > 0)
					signBuilder.append('&');
				signBuilder.append(entry.getKey()).append('=').append(entry.getValue());
			}
			signBuilder.append("signKey=").append(signKey);
			String checkSign = CryptoUtil.MD5Encode(signBuilder.toString()).toUpperCase();
			// MessageDigest.isEqual compares every byte, so the time taken does not depend on
			// where the first difference is.
			if (!MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), checkSign.getBytes(StandardCharsets.UTF_8))) {
				printError(response, "SIGN_ERROR", "签名错误");
				return;
			}
			// service 格式为 "服务名.方法名"
			int serverNameIndex = service.indexOf('.');
			if (serverNameIndex == -1) {
				printError(response, "SERVICE_ERROR", "业务名称错误");
				return;
			}
			String serverName = service.substring(0, serverNameIndex);
			String methodName = service.substring(serverNameIndex + 1);
			Object serviceObj;
			Method method;
			try {
				serviceObj = ServiceUtil.getServiceContext().getService(serverName);
				if (serviceObj == null) {
					printError(response, "SERVICE_UNSUPPORTED", "业务不授支持");
					return;
				}
				try {
					// getMethod finds only public methods with the exact (Map, PrintWriter)
					// parameters.
					method = serviceObj.getClass().getMethod(methodName, Map.class, PrintWriter.class);
				} catch (Exception ex1) {
					printError(response, "SERVICE_UNSUPPORTED", "业务不授支持");
					return;
				}
				// A method with a matching signature is still refused unless it carries
				// ThirdApiService.
				if (!method.isAnnotationPresent(ThirdApiService.class)) {
					printError(response, "SERVICE_UNSUPPORTED", "业务不授支持");
					return;
				}
			} catch (Exception ex) {
				printError(response, "SERVICE_UNSUPPORTED", "业务不授支持");
				return;
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json");
			response.setHeader("Pragma", "No-cache");
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expires", 0);
			PrintWriter w = response.getWriter();
			try {
				// The service writes its own result to w. The writer is closed even if the method
				// throws.
				method.invoke(serviceObj, jsonMap, w);
			} finally {
				w.close();
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn(ex.getMessage(), ex);
			// This error body is written only if nothing has been committed yet. Output the
			// service already sent is not followed by an error object.
			printError(response, "INTERNAL_SERVER_ERROR", "服务器内部错误");
		}
	}

	private void printError(HttpServletResponse response, String errcode, String msg) {
		if (!response.isCommitted()) {
			// LinkedHashMap keeps code before msg in the JSON output.
			Map<String, String> dataMap = new LinkedHashMap<String, String>();
			dataMap.put("code", errcode);
			dataMap.put("msg", msg);
			WebUtil.printFinshJson(response, GsonBuilder.create().toJson(dataMap));
		}
	}
}
