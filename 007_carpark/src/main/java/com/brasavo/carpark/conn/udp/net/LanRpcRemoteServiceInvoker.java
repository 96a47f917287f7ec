/*
 * Sends a signed invoke request for a named remote service to one LAN host and returns an
 * OperationFuture that callbacks complete later. Bad arguments, no local IPv4 address, or a failed
 * connection complete the future with an exception at once instead of throwing. After sending,
 * outcomes become result objects of the caller's type: 601 for a send failure, 602 for a wait
 * timeout, 600 for a bad reply, or the decoded reply itself; an exception is used when such an
 * object cannot be built. A TCP connection is closed when the future finishes.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.transfer.MessageResult;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * 远程调用类，通过此类调用远程许多服务
 */
public class LanRpcRemoteServiceInvoker {
    private String destHostNo;
    private SocketAddress destSocketAddress;
    /**
     * Wait time used by the shorter invoke overloads; the two-argument constructor sets it to
     * 10000 ms.
     */
    private long defaultWaitTimeoutMills;

    private static final String OP_INVOKE="invoke";


    public LanRpcRemoteServiceInvoker(String destHostNo, SocketAddress destSocketAddress) {
        this(destHostNo, destSocketAddress, 10000);
    }

    public SocketAddress getDestSocketAddress() {
        return destSocketAddress;
    }

    public LanRpcRemoteServiceInvoker(String destHostNo, SocketAddress destSocketAddress, long defaultWaitTimeoutMills) {
        this.destHostNo = destHostNo;
        this.destSocketAddress = destSocketAddress;
        this.defaultWaitTimeoutMills = defaultWaitTimeoutMills;
    }

    public <T extends MessageResult> OperationFuture<T> invoke(String serviceName,Object param,Class<T> resultType){
        return invoke(serviceName, param, resultType, defaultWaitTimeoutMills);
    }
    /**
     * 远程调用，等待返回的结果的总超时时间为timeoutMills
     * @param timeoutMills 最小超时时间为3秒
     */
    public <T extends MessageResult> OperationFuture<T> invoke(String serviceName, Object param, Class<T> resultType, long timeoutMills){
        return invoke(serviceName, param, resultType, timeoutMills, null);
    }
    /**
     * 远程调用，等待返回的结果的总超时时间为timeoutMills
     * @param timeoutMills 最小超时时间为3秒
     */
    public <T extends MessageResult> OperationFuture<T> invoke(
            final String serviceName,
            Object param, final Class<T> resultType,
            long timeoutMills,final Runnable sendCompletedCallback){
        final OperationFutureHandler<T> operationFuture;

        // The future is created before any check, so even argument errors reach the caller through
        // it rather than as thrown exceptions.
        operationFuture=ServiceUtil.getServiceContext().createOperationFuture();
        if(destHostNo==null||destHostNo.length()==0){
            operationFuture.setException(new NullPointerException("目标主机为NULL或者空"));
            return operationFuture;
        }
        if(this.destSocketAddress==null) {
            operationFuture.setException(new NullPointerException("目标地址为NULL"));
            return operationFuture;
        }
        if(serviceName==null||serviceName.length()==0){
            operationFuture.setException(new NullPointerException("远程服务名称为NULL或者空"));
            return operationFuture;
        }
        if(param==null){
            operationFuture.setException(new NullPointerException("请求参数为空"));
            return operationFuture;
        }
        if(resultType==null){
            operationFuture.setException(new NullPointerException("返回类型参数为空"));
            return operationFuture;
        }

        // Shorter waits are raised to the minimum: a request for 1000 ms waits 3000, while 5000
        // stays 5000.
        if(timeoutMills<3000L){
            timeoutMills=3000L;
        }

        // With no local IPv4 address from getLocalIpv4(true) the call fails as a network
        // disconnect before any connection is attempted.
        Set<String> localIpSet= ServiceUtil.getServiceContext().getLocalIpv4(true);
        if(localIpSet==null||localIpSet.isEmpty()){
            operationFuture.setException(new ConnectException("网络已断开"));
            return operationFuture;
        }
        final RemoteConnection connection;
        try {
            connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(this.destSocketAddress);
        }catch (Exception ex){
            operationFuture.setException(ex);
            return operationFuture;
        }

        // For TCP the listener closes the connection when the future completes or its wait times
        // out; operationComplete delegates to waitCompleteTimeout so both paths share the close,
        // and close errors are ignored.
        if(connection instanceof TCPConnection){
            operationFuture.addCompleteListener(new OperationFuture.CompleteListener<T>() {
                @Override
                public void operationComplete(OperationFuture<T> futrue) {
                    waitCompleteTimeout();
                }

                @Override
                public void waitCompleteTimeout() {
                    try {
                        ((TCPConnection)connection).close();
                    }catch (Exception ex){}
                }
            });
        }
        try{
            // Final copy of the clamped timeout, because timeoutMills is reassigned above and the
            // anonymous callback can only capture an effectively final value.
            final long xtime = timeoutMills;
            final RequestSender requestSender=connection.createRequest();
            String json= GsonBuilder.create().toJson(param);
            byte[] data=json.getBytes("UTF-8");
            // These headers match what LanRemoteServiceInvokeAction reads: cmd selects the remote
            // handler and body type, rand becomes its nonce, srcHostNo goes into its context.
            requestSender.setRequestActionName(LanRemoteServiceInvokeAction.ACTION_NAME);
            requestSender.setHeader("op", OP_INVOKE);
            requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_no());
            requestSender.setHeader("destHostNo",this.destHostNo);
            requestSender.setHeader("rand",RandomStringGenerator.getDefaultInstance().getNewString(16));
            requestSender.setHeader("cmd", serviceName);
            requestSender.setSendData(data);
            //将签名内容进行签名
            requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender,ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
            requestSender.doRequest(new SendCallback() {
                @Override
                public void onException(Throwable exception) {
                    try {
                        ServiceLog.getLog().warn("请求"+serviceName+"网络异常！原因: "+exception.getMessage());
                    }finally {
                    T result;
                    try{
                        if(resultType.isInterface()){
                            //加一层再处理
                            result=(T)new CloudResultResponse();
                        }else {
                            result = resultType.newInstance();
                        }

                    }catch (Exception ex){
                        result=null;
                    }
                    if(result==null){
                        operationFuture.setException(exception);
                    }else{
                        result.setResponseCode("601");
                        result.setResponseMsg("网络异常，请求失败");
                            operationFuture.setResult(result);
                        }
                    }
                }
                @Override
                public void onCompleted() {
                    //如果有发送完成回调，则在此处回调
                    if(sendCompletedCallback!=null) {
                        try{
                            sendCompletedCallback.run();
                        }catch (Exception ex){}
                    }
                }
            }, new ReceiveCallback() {

                // Builds an empty result of the caller's type: interfaces get a
                // CloudResultResponse, other types need a no-argument constructor for newInstance.
                private T createResult() throws Exception{
                    T result;
                    if(resultType.isInterface()){
                        //加一层再处理
                        result=(T)new CloudResultResponse();
                    }else {
                        result = resultType.newInstance();
                    }
                    return result;
                }
                @Override
                public void doReceiver(Receiver receiver, int sendId) {
                    // Checks run in order and the first failure yields a 600 result: missing
                    // respCode, non-SUCCESS respCode, missing sign, wrong sign, empty body,
                    // unparsable JSON. For example respCode PARAM_ERROR with no respMsg gives 600
                    // with the default message followed by the error-code suffix and PARAM_ERROR.
                    try {
                        String resposeCode = receiver.getHeaderValue("respCode");
                        if (resposeCode == null || resposeCode.length() == 0) {
                            T result = createResult();
                            result.setResponseCode("600");
                            result.setResponseMsg("缺少响应code");
                            operationFuture.setResult(result);
                            return;
                        }
                        if (!"SUCCESS".equals(resposeCode)) {
                            String resposeMsg = receiver.getHeaderValue("respMsg");
                            if (resposeMsg == null || resposeMsg.length() == 0) {
                                resposeMsg = "操作失败";
                            }
                            T result = createResult();
                            result.setResponseCode("600");
                            result.setResponseMsg(resposeMsg.concat(",错误代码:").concat(resposeCode));
                            operationFuture.setResult(result);
                            return;
                        }

                        String sign = receiver.getHeaderValue("sign");
                        if (sign == null || sign.length() == 0) {
                            T result = createResult();
                            result.setResponseCode("600");
                            result.setResponseMsg("响应缺少签名");
                            operationFuture.setResult(result);
                            return;
                        }

                        // The signature is recomputed from the received message with the same LAN
                        // key used for the request and must match exactly.
                        String checkSign = HMPNetDataSignTool.getSign(receiver, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
                        if (!sign.equals(checkSign)) {
                            T result = createResult();
                            result.setResponseCode("600");
                            result.setResponseMsg("响应签名错误");
                            operationFuture.setResult(result);
                            return;
                        }

                        byte[] data = receiver.getData();
                        if (data == null || data.length == 0 || receiver.getDataLength() == 0) {
                            T result = createResult();
                            result.setResponseCode("600");
                            result.setResponseMsg("响应缺少数据");
                            operationFuture.setResult(result);
                            return;
                        }
                        T result;
                        try {
                            String json = new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength(), "UTF-8");
                            Class<T> type;
                            // An interface result type is parsed as CloudResultResponse, the same
                            // substitution createResult makes.
                            if (resultType.isInterface()) {
                                //加一层再处理
                                type = (Class<T>) CloudResultResponse.class;
                            } else {
                                type = resultType;
                            }
                            result = GsonBuilder.create().fromJson(json, type);
                            // A parsed body without its own response code is marked 600; a failing
                            // code with no message receives a default message.
                            if (result.getResponseCode() == null || result.getResponseCode().length() == 0) {
                                result.setResponseCode("600");
                                result.setResponseMsg("缺少业务处理响应码");
                            } else if (!result.isSuccess() && (result.getResponseMsg() == null || result.getResponseMsg().length() == 0)) {
                                result.setResponseMsg("操作失败");
                            }
                        } catch (Exception ex) {
                            result = createResult();
                            result.setResponseCode("600");
                            result.setResponseMsg("响应数据不是有效的Json");
                            operationFuture.setResult(result);
                            return;
                        }

                        operationFuture.setResult(result);
                    }catch (Exception ex){
                        operationFuture.setException(ex);
                    }
                }
                @Override
                public void onWaitTimeout() throws Exception {
                    T result;
                    try{
                        result=createResult();
                    }catch (Exception ex){
                        result=null;
                    }
                    if(result==null){
                        operationFuture.setException(new TimeoutException("等待主机:"+destSocketAddress+"响应超时!"));
                    }else{
                        result.setResponseCode("602");
                        result.setResponseMsg("响应超时");
                        operationFuture.setResult(result);
                    }
                }

                @Override
                public long getWaitTimeoutMills() {
                    return xtime;
                }
            });
        }catch (Throwable ex){
            // Failures while building or sending the request, including JSON or encoding errors,
            // also end in the future, which is returned either way.
            operationFuture.setException(ex);
        }
        return operationFuture;
    }
}
