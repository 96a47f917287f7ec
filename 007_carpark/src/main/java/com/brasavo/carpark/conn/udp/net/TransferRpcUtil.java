/*
 * Holds the header names and response codes for the request/response protocol, plus helpers that
 * answer a received request. createBasicResponse builds a response from the Receiver carrying a
 * code, a message, a random token and the current time. doSimpleResponse adds a signature when a
 * key is given, then sends the response and logs any failure instead of throwing it.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.io.IOException;

public class TransferRpcUtil {

	/**
	 * Header keys shared by requesters and responders; both sides must use identical strings for a
	 * header to be found.
	 */
	public static final String HEAD_NAME_SIGN = "sign";

	public static final String HEAD_NAME_OPTION = "op";

	public static final String HEAD_NAME_SRC_HOST_NO = "srcHostNo";

	public static final String HEAD_NAME_DEST_HOST_NO = "destHostNo";

	public static final String HEAD_NAME_RESPCODE = "respCode";

	public static final String HEAD_NAME_RESPMSG = "respMsg";

	public static final String HEAD_NAME_RAND = "rand";

	public static final String HEAD_NAME_TIMEMILLS = "tmills";

	public static final String HEAD_NAME_CMD = "cmd";
	
	// 服务器返回成功
	public static final String RESP_CODE_SUCCESS = "SUCCESS";

	// 请求参数错误
	public static final String RESP_CODE_PARAM_ERROR = "PARAM_ERROR";

	// 签名错误
	public static final String RESP_CODE_SIGN_ERROR = "SIGN_ERROR";

	// 权限错误
	public static final String RESP_CODE_PERMISSION_ERROR = "PERMISSION_ERROR";

	// 路由错误
	public static final String RESP_CODE_ROUTE_ERROR = "ROUTE_ERROR";

	// 服务器系统错误
	public static final String RESP_CODE_SYS_ERROR = "SYS_ERROR";

	// 服务器返回错误
	public static final String RESP_CODE_REQUEST_ERROR = "REQUEST_ERROR";

	// 文件未找到错误
	public static final String RESP_CODE_FILE_NOT_FOUND = "FILE_NOT_FOUND";
	
	// 服务器返回错误
	public static final String RESP_CODE_SERVICE_ERROR = "RESP_CODE_SERVICE_ERROR";

	// 服务器返回错误，服务器未完成全部起动
	public static final String RESP_CODE_NOT_FULLY_STATRED = "RESP_CODE_NOT_FULLY_STATRED";
	
	// 服务器返回错误，未还原设置
	public static final String RESP_CODE_NOT_RESTORING_SETTINGS = "RESP_CODE_NOT_RESTORING_SETTINGS";
	
	// 指定方法未找到
	public static final String RESP_CODE_METHOD_NOTFOUND = "RESP_CODE_METHOD_NOTFOUND";

	/** 本地地址，字符串 */
	public static final String CTX_REQ_LOCAL_ADDRESS = "localAddress";

	/** 终端地址，字符串 */
	public static final String CTX_REQ_REMOTE_ADDRESS = "remoteAddress";

	/** 终端帐号, 字符串 */
	public static final String CTX_REQ_REMOTE_HOST_NO = "remoteHostNo";

	/**
	 * Every response built here carries the same four headers, so callers only add
	 * service-specific headers before sending.
	 */
	public static ResponseSender createBasicResponse(Receiver receiver,
			String respCode, String respMsg) throws IOException {
		ResponseSender response = receiver.createResponse();

		response.setHeader(TransferRpcUtil.HEAD_NAME_RESPCODE, respCode);
		response.setHeader(TransferRpcUtil.HEAD_NAME_RESPMSG, respMsg);
		// A fresh 16-character random string and the current epoch milliseconds make each
		// response's headers differ even when the code and message repeat.
		response.setHeader(TransferRpcUtil.HEAD_NAME_RAND,
				RandomStringGenerator.getDefaultInstance().getNewString(16));
		response.setHeader(TransferRpcUtil.HEAD_NAME_TIMEMILLS, String
				.valueOf(System.currentTimeMillis()));

		return response;
	}

	public static void doSimpleResponse(Receiver receiver, String respCode,
			String respMsg, String signKey) {
		try {
			ResponseSender sender = createBasicResponse(receiver, respCode,
					respMsg);

			// Signing is skipped when the key is null or empty; otherwise the sign is computed
			// from the sender after the other headers are set, then added as its own header.
			if (signKey != null && signKey.length() > 0) {
				String sign = HMPNetDataSignTool.getSign(sender, signKey);
				sender.setHeader(TransferRpcUtil.HEAD_NAME_SIGN, sign);
			}

			sender.doResponse(null, null);
		} catch (Exception ex) {
			LogUtil.getLog().warn("响应异常:" + ex.getMessage());
		}
	}

}
