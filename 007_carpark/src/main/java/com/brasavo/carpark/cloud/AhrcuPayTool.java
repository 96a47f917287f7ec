/*
 * Polls a payment order's status over HTTP and, once the order reports paid, pushes a signed and
 * encrypted result to the cloud server. doQueyTask schedules doNativePayQuery on the service
 * context's delay scheduler and reschedules itself while the order is waiting or paying, until the
 * timeout measured from startMills runs out. On a paid status it builds a sorted map, signs it
 * with getSignValue using the connection's sign key, encrypts the JSON with the cloud transfer
 * crypto and sends it through doPushPayResult. A failed send hands over to doPushPayResultJob,
 * which retries on its own schedule. Neither loop blocks the caller, because each step runs as a
 * separate JobTask.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class AhrcuPayTool
{
    
    /**
     * Map key under which the signature travels; getSignValue skips this key, so signing a map
     * that already carries a signature gives the same value as signing it without one.
     */
    public static final String SIGN_KEY_NAME = "sign";
    
    public final static char AND = '&';
    public final static char EQ = '=';
    
    /**
     * Result code of a query the remote side answered normally; only then is orderStatus examined.
     * REQ_ERROR and RESP_ERROR are codes made up locally by doNativePayQuery.
     */
    public final static String SUCCESS_CODE = "00";
    
    /**
     * Order states read from orderStatus: doQueyTask keeps polling on 1 and 2, pushes the result
     * on 3, and stops polling on any other value.
     */
    public final static String ORDER_STATE_WAIT_PAY = "1"; // 等待付款
    public final static String ORDER_STATE_PAYING = "2"; //  付款中
    public final static String ORDER_STATE_PAY_SUCCESS = "3"; //  付款成功
    public final static String ORDER_STATE_PAY_FAIL = "4"; //  付款失败
    public final static String ORDER_STATE_PAY_CLOSED = "5"; //  已关闭
    public final static String ORDER_STATE_PAY_REFUND = "6"; //  已退款
    public final static String ORDER_STATE_PAY_CANCEL = "7"; //  已撤销
    public final static String ORDER_STATE_PAY_REC = "8"; //  请求受理成功
    
    /**
     * Schedules one status query after a delay picked from the time elapsed since startMills, and
     * does nothing once that time reaches timoutDMills. startMills stays fixed along the chain of
     * calls, so each reschedule moves through the delay bands below. The timeout is checked only
     * when scheduling, so the last query can run up to one delay after the deadline.
     */
    public static void doQueyTask(final String queyUrl, final String queryJson, final long startMills, final long timoutDMills, //
            final String reponseUrl, final String outTradeNo, final String token)
    {
        long current = ServiceUtil.getServiceContext().currentTimeMillis();
        long elapsedMills = current - startMills;
        if( elapsedMills >= timoutDMills )
        {
            return;
        }
        else
        {
            long delayMills;
            
            // Delay bands: under 1 s elapsed the first query waits 3 s; then 1 s up to 20 s,
            // rising by 0.5 s per 10 s band to 3 s at 60 s, then 4, 5 and 8 s per minute band, and
            // 10 s beyond 4 minutes. Example: 25 000 ms elapsed falls in the 30 000 band, so the
            // next query waits 1500 ms.
            if( elapsedMills < 1000 * 1 )
            {
                delayMills = 3000;
            }
            else if( elapsedMills <= 1000 * 20 )
            {
                delayMills = 1000;
            }
            else if( elapsedMills <= 1000 * 30 )
            {
                delayMills = 1500;
            }
            else if( elapsedMills <= 1000 * 40 )
            {
                delayMills = 2000;
            }
            else if( elapsedMills <= 1000 * 50 )
            {
                delayMills = 2500;
            }
            else if( elapsedMills <= 1000 * 60 )
            {
                delayMills = 3000;
            }
            else if( elapsedMills <= 1000 * 60 * 2 )
            {
                delayMills = 4000;
            }
            else if( elapsedMills <= 1000 * 60 * 3 )
            {
                delayMills = 5000;
            }
            else if( elapsedMills <= 1000 * 60 * 4 )
            {
                delayMills = 8000;
            }
            else
            {
                delayMills = 10000;
            }
            
            ServiceUtil.getServiceContext().delay(new JobTask() {
                
                @Override
                protected void doRun() throws Exception
                {
                    // Set only for outcomes worth asking again; every other outcome ends the chain
                    // because no new task is scheduled.
                    boolean needQuery = false;
                    
                    AhrcuNativePayQueryResult result = AhrcuPayTool.doNativePayQuery(queyUrl, queryJson);
                    // A request failure in doNativePayQuery is retried; RESP_ERROR (empty or
                    // unparsable reply) and other codes reach the last branch and end polling with
                    // a warning.
                    if( "REQ_ERROR".equals(result.getResultCode()) )
                    {
                        needQuery = true;
                    }
                    else if( SUCCESS_CODE.equals(result.getResultCode()) )
                    {
                        if( ORDER_STATE_WAIT_PAY.equals(result.getOrderStatus()) )//等待付款
                        {
                            needQuery = true;
                        }
                        else if( ORDER_STATE_PAYING.equals(result.getOrderStatus()) )//付款中
                        {
                            needQuery = true;
                        }
                        else if( ORDER_STATE_PAY_SUCCESS.equals(result.getOrderStatus()) )//付款成功
                        {
                            // Passing a TreeMap lets getSignValue use it directly instead of
                            // copying; the 32-character random string makes each pushed message
                            // differ even for the same order.
                            TreeMap<String, String> resultMap = new TreeMap<String, String>();
                            resultMap.put("parkId", ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getId());
                            resultMap.put("outTradeNo", outTradeNo);
                            String random = RandomStringGenerator.getDefaultInstance().getNewString(32);
                            resultMap.put("random", random);
                            String jsonStr = GsonBuilder.create().toJson(result);
                            // The whole query result is embedded as one JSON string, so the
                            // signature covers it as a single value.
                            resultMap.put("result", jsonStr);
                            resultMap.put("token", token);
                            String signKey = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getSignKey();
                            String singValue = getSignValue(resultMap, signKey);
                            // The signature is added only after it is computed, so it is not part
                            // of its own input; the map is then serialized and encrypted as a
                            // whole.
                            resultMap.put(SIGN_KEY_NAME, singValue);
                            jsonStr = GsonBuilder.create().toJson(resultMap);
                            String sendString = ServiceUtil.getServiceContext().getCloudContext().getCloudConnTransferCrypto().encrypt(jsonStr);
                            // One immediate attempt; on failure the retry job takes over from
                            // count 1 with up to 100 further attempts.
                            boolean success = doPushPayResult(reponseUrl, sendString);
                            if( ! success )
                            {
                                doPushPayResultJob(reponseUrl, sendString, 1, 100);
                            }
                        }
                        else
                        {
                            ServiceLog.getLog().info("调用安徽农商行doNativePayQuery查询支付状态, 这将关闭定时查询任务, 返回其他状态数据: " + result);
                        }
                    }
                    else
                    {
                        ServiceLog.getLog().warn("调用安徽农商行doNativePayQuery查询支付状态异常:  原因: " + result.getResultMessage());
                    }
                    // The recursion goes through the scheduler, not the stack: the next call only
                    // schedules another task and returns.
                    if( needQuery )
                    {
                        doQueyTask(queyUrl, queryJson, startMills, timoutDMills, //
                                reponseUrl, outTradeNo, token);
                    }
                }
            }, delayMills, TimeUnit.MILLISECONDS);
        }
        
    }
    
    /**
     * Retries a push after a delay and reschedules itself with count + 1 until a push succeeds or
     * count exceeds maxCount. The delay is 3 s at count 1, one second more per step up to 10 s at
     * count 8, and 10 s after that. With maxCount 100, as doQueyTask uses it, the waits add up to
     * 52 s for counts 1 to 8 plus 92 × 10 s, about 16 minutes. The already encrypted string is
     * resent unchanged, so its random value and signature stay the same on each attempt.
     */
    public static void doPushPayResultJob(final String reponseUrl, final String sendStr, final int count, final int maxCount)
    {
        if( count > maxCount )
        {
            return;
        }
        
        long delayMills;
        
        if( count == 1 )
        {
            delayMills = 3000;
        }
        else if( count == 2 )
        {
            delayMills = 4000;
        }
        else if( count == 3 )
        {
            delayMills = 5000;
        }
        else if( count == 4 )
        {
            delayMills = 6000;
        }
        else if( count == 5 )
        {
            delayMills = 7000;
        }
        else if( count == 6 )
        {
            delayMills = 8000;
        }
        else if( count == 7 )
        {
            delayMills = 9000;
        }
        else if( count == 8 )
        {
            delayMills = 10000;
        }
        else
        {
            delayMills = 10000;
        }
        
        ServiceUtil.getServiceContext().delay(new JobTask() {
            
            @Override
            protected void doRun() throws Exception
            {
                boolean success = AhrcuPayTool.doPushPayResult(reponseUrl, sendStr);
                if( ! success )
                {
                    doPushPayResultJob(reponseUrl, sendStr, count + 1, maxCount);
                }
            }
        }, delayMills, TimeUnit.MILLISECONDS);
    }
    
    @SuppressWarnings("unchecked")
    public static String getSignValue(Map<String, String> paramMap, String signKey)
    {
        TreeMap<String, String> treeMap;
        // A TreeMap argument is used as is, with its own ordering; any other map is copied into a
        // new TreeMap in natural key order, and the argument is not modified.
        if( paramMap instanceof TreeMap )
        {
            treeMap = (TreeMap<String, String>)paramMap;
        }
        else
        {
            treeMap = new TreeMap<String, String>();
            treeMap.putAll(paramMap);
        }
        StringBuilder sbr = new StringBuilder(128);
        
        for (Map.Entry<String, String> entry : treeMap.entrySet())
        {
            if( entry.getKey() == null || entry.getKey().length() == 0 //
                    || entry.getValue() == null || entry.getValue().length() == 0 //
                    || SIGN_KEY_NAME.equals(entry.getKey()) //
            )
            {
                continue;
            }
            if( sbr.length() > 0 )
            {
                sbr.append(AND);
            }
            
            sbr.append(entry.getKey()).append(EQ).append(entry.getValue());
        }
        // Appended even when no entry was written, in which case the input begins with &key=.
        sbr.append(AND).append("key=").append(signKey);
        
        String newSign = CryptoUtil.MD5Encode(sbr.toString()).toUpperCase();
        return newSign;
    }
    
    @SuppressWarnings("deprecation")
    public static boolean doPushPayResult(String reponseUrl, String sendStr)
    {
        String url;
        // A path starting with / is resolved against the cloud domain: the live domain when the
        // connection is connected and that domain is non-empty, otherwise the one from
        // getObtainConnectDomain; the scheme here is always http. Any other value is used as a
        // full URL.
        if( reponseUrl.startsWith("/") )
        {
            String domain = null;
            CarparkCloudConnection connection = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection();
            if( connection.isConnected() )
            {
                domain = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getConnectCloudDomin();
            }
            
            if( domain == null || domain.length() == 0 )
            {
                domain = connection.getObtainConnectDomain();
            }
            url = "http://" + domain + reponseUrl;
        }
        else
        {
            url = reponseUrl;
        }
        
        try
        {
            String resultV = HttpUtil.doJsonRquest(url, null, sendStr);
            boolean success = "SUCCESS".equals(resultV);
            if( ! success )
            {
                ServiceLog.getLog().warn("向服务器推送支付安徽农金支付成功失败！原因：" + resultV);
            }
            return success;
        }
        catch (Exception ex)
        {
            ServiceLog.getLog().warn("向服务器推送支付安徽农金支付成功异常！" + ex.getMessage());
            return false;
        }
        
    }
    
    /**
     * Posts the query JSON and turns the reply into a result object. Request and parse failures
     * come back as results instead of exceptions: a request exception gives REQ_ERROR, which
     * doQueyTask polls again, and an empty or unparsable reply gives RESP_ERROR, which ends
     * polling. The messages set on these results are what doQueyTask logs.
     */
    public static AhrcuNativePayQueryResult doNativePayQuery(String url, String sendJson)
    {
        String resultStr;
        try
        {
            resultStr = HttpUtil.doJsonRquest(url, null, sendJson);
        }
        catch (Exception e)
        {
            AhrcuNativePayQueryResult result = new AhrcuNativePayQueryResult();
            result.setResultCode("REQ_ERROR");
            result.setResultMessage("查询支付状态失败,网络异常");
            ServiceLog.getLog().warn("调用安徽农商行doNativePayQuery查询支付状态异常: " + e.getMessage());
            return result;
        }
        if( resultStr == null || resultStr.length() == 0 )
        {
            AhrcuNativePayQueryResult result = new AhrcuNativePayQueryResult();
            result.setResultCode("RESP_ERROR");
            result.setResultMessage("查询支付状态失败,返回空数据");
            ServiceLog.getLog().warn("调用安徽农商行doNativePayQuery查询支付状态异常: 返回空数据");
            return result;
        }
        
        try
        {
            AhrcuNativePayQueryResult result = GsonBuilder.create().fromJson(resultStr, AhrcuNativePayQueryResult.class);
            return result;
        }
        catch (Exception ex)
        {
            AhrcuNativePayQueryResult result = new AhrcuNativePayQueryResult();
            result.setResultCode("RESP_ERROR");
            result.setResultMessage("查询支付状态失败,返回数据格式错误");
            ServiceLog.getLog().warn("调用安徽农商行doNativePayQuery查询支付状态异常: " + resultStr);
            return result;
        }
    }
    
    /**
     * Reply of the status query, parsed from JSON and also serialized back into the result entry
     * of the pushed message. resultCode and orderStatus drive doQueyTask; the other fields are
     * carried along for the receiver and for the log line built by toString.
     */
    public static class AhrcuNativePayQueryResult
    {
        /**
         * Either the remote code, SUCCESS_CODE when answered normally, or REQ_ERROR or RESP_ERROR
         * set locally by doNativePayQuery.
         */
        private String resultCode;
        private String resultMessage;
        
        private String terminalNo;
        private String traceNo;
        private String batchNo;
        private String transAmount;
        
        private String cposOrderId;
        private String itpOrderId;
        private String chnOrderId;
        
        private String orderStatus;
        
        private String tradeChannel;
        
        private String errorDesc;
        
        private String outletName;
        
        private String payUserInfo;
        
        private String paidTime;
        
        public String getResultCode()
        {
            return resultCode;
        }
        
        public void setResultCode(String resultCode)
        {
            this.resultCode = resultCode;
        }
        
        public String getResultMessage()
        {
            return resultMessage;
        }
        
        public void setResultMessage(String resultMessage)
        {
            this.resultMessage = resultMessage;
        }
        
        public String getTerminalNo()
        {
            return terminalNo;
        }
        
        public void setTerminalNo(String terminalNo)
        {
            this.terminalNo = terminalNo;
        }
        
        public String getTraceNo()
        {
            return traceNo;
        }
        
        public void setTraceNo(String traceNo)
        {
            this.traceNo = traceNo;
        }
        
        public String getBatchNo()
        {
            return batchNo;
        }
        
        public void setBatchNo(String batchNo)
        {
            this.batchNo = batchNo;
        }
        
        public String getTransAmount()
        {
            return transAmount;
        }
        
        public void setTransAmount(String transAmount)
        {
            this.transAmount = transAmount;
        }
        
        public String getCposOrderId()
        {
            return cposOrderId;
        }
        
        public void setCposOrderId(String cposOrderId)
        {
            this.cposOrderId = cposOrderId;
        }
        
        public String getItpOrderId()
        {
            return itpOrderId;
        }
        
        public void setItpOrderId(String itpOrderId)
        {
            this.itpOrderId = itpOrderId;
        }
        
        public String getChnOrderId()
        {
            return chnOrderId;
        }
        
        public void setChnOrderId(String chnOrderId)
        {
            this.chnOrderId = chnOrderId;
        }
        
        public String getOrderStatus()
        {
            return orderStatus;
        }
        
        public void setOrderStatus(String orderStatus)
        {
            this.orderStatus = orderStatus;
        }
        
        public String getTradeChannel()
        {
            return tradeChannel;
        }
        
        public void setTradeChannel(String tradeChannel)
        {
            this.tradeChannel = tradeChannel;
        }
        
        public String getErrorDesc()
        {
            return errorDesc;
        }
        
        public void setErrorDesc(String errorDesc)
        {
            this.errorDesc = errorDesc;
        }
        
        public String getOutletName()
        {
            return outletName;
        }
        
        public void setOutletName(String outletName)
        {
            this.outletName = outletName;
        }
        
        public String getPayUserInfo()
        {
            return payUserInfo;
        }
        
        public void setPayUserInfo(String payUserInfo)
        {
            this.payUserInfo = payUserInfo;
        }
        
        public String getPaidTime()
        {
            return paidTime;
        }
        
        public void setPaidTime(String paidTime)
        {
            this.paidTime = paidTime;
        }
        
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("AhrcuNativePayQueryResult [resultCode=");
            builder.append(resultCode);
            builder.append(", resultMessage=");
            builder.append(resultMessage);
            builder.append(", terminalNo=");
            builder.append(terminalNo);
            builder.append(", traceNo=");
            builder.append(traceNo);
            builder.append(", batchNo=");
            builder.append(batchNo);
            builder.append(", transAmount=");
            builder.append(transAmount);
            builder.append(", cposOrderId=");
            builder.append(cposOrderId);
            builder.append(", itpOrderId=");
            builder.append(itpOrderId);
            builder.append(", chnOrderId=");
            builder.append(chnOrderId);
            builder.append(", orderStatus=");
            builder.append(orderStatus);
            builder.append(", tradeChannel=");
            builder.append(tradeChannel);
            builder.append(", errorDesc=");
            builder.append(errorDesc);
            builder.append(", outletName=");
            builder.append(outletName);
            builder.append(", payUserInfo=");
            builder.append(payUserInfo);
            builder.append(", paidTime=");
            builder.append(paidTime);
            builder.append("]");
            return builder.toString();
        }
        
    }
    
}
