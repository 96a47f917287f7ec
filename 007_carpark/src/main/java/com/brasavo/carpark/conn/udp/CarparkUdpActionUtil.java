/*
 * Holds the header names and response codes shared by the UDP actions, plus helpers for building
 * replies. createBasicResponse creates a response carrying a code, a message, a 16-character
 * random string and the current time in milliseconds. doSimpleResponse adds an optional signature,
 * sends the response with no body and logs any failure instead of throwing it.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.io.IOException;

public class CarparkUdpActionUtil {
    public final static String HEAD_NAME_SIGN="sign"; // 应答请求一般返回此签名，避免篡改

    public final static String HEAD_NAME_OPTION="op";
    public final static String HEAD_NAME_SRC_HOST_NO="srcHostNo";
    public final static String HEAD_NAME_DEST_HOST_NO="destHostNo";

    public final static String HEAD_NAME_RESPCODE="respCode";
    public final static String HEAD_NAME_RESPMSG="respMsg";

    /**
     * The random value and the timestamp are added to every basic response, so two replies with
     * the same code and message still differ.
     */
    public final static String HEAD_NAME_RAND="rand";
    public final static String HEAD_NAME_TIMEMILLS="tmills";

    public final static String RESP_CODE_SUCCESS="SUCCESS"; // 成功

    public final static String RESP_CODE_PARAM_ERROR="PARAM_ERROR"; // 参数错误

    public final static String RESP_CODE_SIGN_ERROR="SIGN_ERROR"; // 签名错误
    public final static String RESP_CODE_PERMISSION_ERROR="PERMISSION_ERROR"; // 签名成功，但是无权限操作
    public final static String RESP_CODE_ROUTE_ERROR="ROUTE_ERROR"; // 路由错误，没找到目标位置
    public final static String RESP_CODE_SYS_ERROR="SYS_ERROR"; // 系统错误，发生不可预料的错误

    public final static String RESP_CODE_REQUEST_ERROR="REQUEST_ERROR"; // 请求错误

    public final static String RESP_CODE_FILE_NOT_FOUND="FILE_NOT_FOUND"; // 文件找不到
    public final static String RESP_CODE_SERVICE_ERROR="RESP_CODE_SERVICE_ERROR"; // 服务端错误

    /**
     * Callers may add more headers to the returned response before they sign or send it.
     */
    public static ResponseSender createBasicResponse(Receiver receiver,String respCode,String respMsg) throws IOException {
        ResponseSender response=receiver.createResponse();
        response.setHeader(HEAD_NAME_RESPCODE,respCode);
        response.setHeader(HEAD_NAME_RESPMSG,respMsg);

        response.setHeader(HEAD_NAME_RAND, RandomStringGenerator.getDefaultInstance().getNewString(16));
        response.setHeader(HEAD_NAME_TIMEMILLS,String.valueOf(System.currentTimeMillis()));

        return response;
    }
    /**
     * @param respCode 参考 CarparkUdpActionUtil 中 RESP_CODE_ 开头错误代码
     * @param respMsg 错误说明
     * @param signKey 签名密钥，如果没有传入就不再签名
     */
    public static void doSimpleResponse(Receiver receiver,String respCode,String respMsg
            ,String signKey){
        try {
            ResponseSender response = createBasicResponse(receiver, respCode, respMsg);

            // The signature is computed only after the code, message, random value and time
            // headers are set. A null or empty signKey sends the response unsigned.
            if(signKey!=null&&signKey.length()>0){
                String sign=HMPNetDataSignTool.getSign(response,signKey);
                response.setHeader(HEAD_NAME_SIGN,sign);
            }
            // The response is sent with null for both arguments, so it goes out without a body.
            response.doResponse(null,null);
        }catch (Exception ex){
            // Any failure is only logged, so callers of doSimpleResponse never see an exception.
            ServiceLog.getLog().warn("响应异常:"+ex.getMessage());
        }
    }
}
