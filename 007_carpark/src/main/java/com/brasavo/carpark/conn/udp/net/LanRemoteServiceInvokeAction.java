/*
 * Serves the receiving end of a LAN remote call. It checks the cmd header and JSON body, decodes
 * the body into the class registered for cmd (or a LinkedHashMap), and wraps it with call metadata
 * in a DataProtocol. It then hands that frame to the ServiceAction registered under the same cmd.
 * Replies go through RpcIOResponse, which passes only the first response, signs it, and for an
 * OperationFuture waits for completion before replying; an unknown cmd gets a 404 result and an
 * exception before any reply gets a 500 result.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.ResultResponse;
import com.brasavo.framework.transfer.ResultResponseMap;
import com.brasavo.framework.transfer.ServiceAction;
import com.brasavo.framework.transfer.ServiceActionManager;
import com.brasavo.framework.transfer.connection.WaitResultTimeout;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LanRemoteServiceInvokeAction extends LanAuthMethodServiceAction{
    public static final String ACTION_NAME="/CarparkLanRemoteServiceInvokeAction";

    private static final String RESPONSE_END_STR=".response";

    /**
     * Each early exit answers with a PARAM_ERROR simple response and returns without dispatching;
     * cmd decides both the body's target type and the handler lookup.
     */
    public void invoke(Receiver request) throws Exception {
        String cmd=request.getHeaderValue("cmd");
        if(cmd==null||cmd.length()==0){
            TransferRpcUtil.doSimpleResponse(request,"PARAM_ERROR","缺少参数"+cmd,getSignKey());
            return;
        }
        // Both the declared length and the backing array are checked, so a zero-length slice of a
        // non-empty buffer also counts as missing data.
        if(request.getDataLength()==0||request.getData()==null||request.getData().length==0){
            TransferRpcUtil.doSimpleResponse(request,"PARAM_ERROR","缺少数据域",getSignKey());
            return;
        }
        Object data;
        try{
            // Only the slice starting at getDataOffset and spanning getDataLength bytes is decoded
            // as UTF-8, not the whole array.
            String jsonString=new String(request.getData(),request.getDataOffset(),request.getDataLength(),"UTF-8");
            Class<?> dataType= ReceiveClassManager.getInstance().getDataClass(cmd);
            // A command with no registered data class is still decoded, into a LinkedHashMap that
            // keeps the JSON key order.
            if(dataType==null)
                dataType= LinkedHashMap.class;
            data= GsonBuilder.create().fromJson(jsonString,dataType);
        }catch (Throwable ex){
            TransferRpcUtil.doSimpleResponse(request,"PARAM_ERROR","不是有效的JSON",getSignKey());
            return;
        }
        DataProtocol dataFrame = new DataProtocol();
        dataFrame.setCmd(cmd);
        dataFrame.setData(data);
        // The timestamp is the local receive time; nonce and message id come from the rand header
        // and remote send id, and the context carries both addresses and the caller's srcHostNo
        // for the handler.
        dataFrame.setTimeMills(String.valueOf(System.currentTimeMillis()));
        dataFrame.setNonce(request.getHeaderValue("rand"));
        dataFrame.setMsgId(String.valueOf(request.getRemoteSendId()));
        dataFrame.getContext().put("localAddress", request.getLocalAddress());
        dataFrame.getContext().put("remoteAddress", request.getRemoteAddress());
        dataFrame.getContext().put("remoteHostNo",request.getHeaderValue("srcHostNo"));
        // One RpcIOResponse per request; the catch below reads its submit flag to avoid a second
        // reply.
        IOResponse re=new RpcIOResponse(request,getSignKey());
        try {
            ServiceAction action=ServiceActionManager.getInstance().getServiceAction(dataFrame.getCmd());
            if(action!=null) {
                action.execute(dataFrame, re);
            }else{
                ResultResponse res = new ResultResponse();
                res.setResponseCode("404");
                res.setResponseMsg("不支持的请求命令: " + dataFrame.getCmd() + ", 此服务不授支持！");

                // The reply command is cmd plus ".response", e.g. "parkIn" becomes
                // "parkIn.response".
                re.doResponse(dataFrame.getCmd()+RESPONSE_END_STR, res);
            }
        } catch (Exception e) {
            ServiceLog.getLog().warn("handle error!",e);
            // A 500 is sent only if nothing was submitted yet; if the handler already replied the
            // error is just logged. The cast holds because re was created as an RpcIOResponse
            // above.
            if(!((RpcIOResponse)re).submit.get()){
                ResultResponse res = new ResultResponse();
                res.setResponseCode("500");
                res.setResponseMsg("服务器内部错误");
                re.doResponse(dataFrame.getCmd()+RESPONSE_END_STR, res);
            }
        }
    }


    protected static class RpcIOResponse implements IOResponse {
        private Receiver request;
        private String signKey;


        /**
         * Set on the first doResponse call; later calls are logged and dropped, so a request gets
         * at most one reply even when the handler and the catch in invoke both respond.
         */
        private AtomicBoolean submit;


        private RpcIOResponse(Receiver request,String signKey) {
            this.request = request;
            this.signKey=signKey;
            this.submit=new AtomicBoolean(false);

        }
        /**
         * The outcome travels in the JSON body, since the basic response is always created with
         * SUCCESS/SUCCESS; the signature is computed last, after the body is attached, so the
         * caller can recompute it from what it receives with the same key.
         */
        final void doResponse0(final String cmd,Object data) throws IOException {
            String  jsonStr= GsonBuilder.create().toJson(data);
            byte[] aData =jsonStr.getBytes("UTF-8");

            final ResponseSender response= TransferRpcUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");

            response.setSendData(aData);
            response.setHeader("sign", HMPNetDataSignTool.getSign(response, signKey));

            response.doResponse(null,null);
        }

        @Override
        public void doResponse(final String cmd, Object data) throws IOException {
            try {
                // compareAndSet makes check-and-mark atomic, so two threads responding at once
                // still produce one reply.
                if (submit.compareAndSet(false, true)) {
                    if (data instanceof OperationFuture) {
                        // The wait comes from WaitResultTimeout with 15000 passed in; a result of
                        // zero or less falls back to 15000 ms.
                        long waiMills=WaitResultTimeout.getAndRemove(15000L);
                        if(waiMills<=0){
                            waiMills=15000L;
                        }
                        OperationFuture<?> opf=(OperationFuture<?>)data;
                        // The flag is already set here, so the listener sends through doResponse0
                        // directly; going through doResponse would reject it as a duplicate.
                        opf.addCompleteListener(new OperationFuture.CompleteListener() {
                            @Override
                            public void operationComplete(OperationFuture future) {
                                // Cancelled maps to 501, an exception to 500 (logged), a null
                                // result to 502, otherwise the result itself is sent.
                                if(future.isCancelled()) {
                                    doResponseX(new ResultResponseMap("501", "operation canceled"));
                                }else if(future.getException()!=null){
                                    LogUtil.getLog().warn("Service: "+cmd+" Asynchronous processing result returns an exception",future.getException());

                                    doResponseX(new ResultResponseMap("500","Internal business processing exception"));
                                }else {
                                    if(future.getResult()==null){
                                        LogUtil.getLog().warn("Service: "+cmd+" Asynchronous processing result returns NULL");
                                        doResponseX(new ResultResponseMap("502","Asynchronous processing business return null"));
                                    }else{
                                        doResponseX(future.getResult());
                                    }
                                }
                            }

                            @Override
                            public void waitCompleteTimeout() {
                                LogUtil.getLog().warn("Service: "+cmd+" Asynchronous processing result timeout");
                                doResponseX(new ResultResponseMap("501","Asynchronous processing business timeout"));
                            }

                            // Runs on the future's completion path, where no caller can receive an
                            // exception, so send failures are only logged.
                            private void doResponseX(Object obj){
                                try {
                                    doResponse0(cmd, obj);
                                }catch (Throwable ex){
                                    LogUtil.getLog().warn("Response: "+cmd+", Excption!"+ex.getMessage());
                                }
                            }
                        },waiMills,TimeUnit.MILLISECONDS);
                    }else {
                        doResponse0(cmd, data);
                    }
                }else{
                    ServiceLog.getLog().warn("响应已提交，不应该重复提交，请检查代码");
                }
            }catch (Throwable ex){
                ServiceLog.getLog().warn("响应错误！");
            }
        }
    }


}
