/*
 * Asks the cloud payment server for a parked vehicle's payment order, checks the answer, and
 * records any new payments against the local entry record. The request is signed with the
 * configured key after a fresh random value is set, posted as JSON, and awaited for up to 16
 * seconds. The reply is parsed twice: into a sorted string map used to verify the signature, and
 * into a PaymentOrder bean used for the field checks. Request, HTTP, signature and field errors
 * each return early with their own return code. A missing entry record or an unreadable payment
 * list still ends in SUCCESS.
 */
package com.evrovex.carparking.fragment.mpayapi;

import com.google.gson.reflect.TypeToken;
import com.evrovex.carparking.fragment.mpayapi.vo.Payment;
import com.evrovex.carparking.fragment.mpayapi.vo.PaymentOrder;
import com.evrovex.carparking.fragment.mpayapi.vo.PaymentResult;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryParkingVehiclesResponse;
import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.http.HttpStringContentResponse;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * 支付接口实现
 */
@Service("mpayApiRemoteService")
public class MpayApiRemoteServiceImpl  implements MpayApiRemoteService {

    /**
     * Fills in and signs the caller's request object in place, so random, code, message and sign
     * on it are overwritten by the call; its plate, entry time and record number are also used to
     * check the reply and find the entry record.
     */
    @Override
    public PaymentResult queryMPayOrder(QueryParkingVehiclesResponse parkingVehiclesResponse, Map<String, Object> params) {
        PaymentResult paymentResult = new PaymentResult();
        // The response code stays 0 and SUCCESS on every returned result; the outcome is carried
        // only by the return code and message set below.
        paymentResult.setResponseCode("0");
        paymentResult.setResponseMsg("SUCCESS");
        ParkingMPayApiConfig config = ParkingMPayApiService.getInstance().getConfig();
        // Without a base URL no request can be built, so this returns before the request object is
        // touched.
        if(config == null || config.getBaseUrl() == null || config.getBaseUrl().length() == 0) {

            paymentResult.setReturnCode("Configuration-Error");
            paymentResult.setReturnMessage("MPAY server URL is not configured");
            return paymentResult;
        }
        // A new 16-character random value is set before signing, so each request carries a
        // different signature even for the same vehicle.
        parkingVehiclesResponse.setRandom( RandomStringGenerator.getDefaultInstance().getNewString(16));

        // Code and message are cleared so they are null both in the signed values and in the
        // posted JSON.
        parkingVehiclesResponse.setCode( null);
        parkingVehiclesResponse.setMessage( null);

        JavaBeanMap bm = new JavaBeanMap(parkingVehiclesResponse);
        // The signature is computed from the bean's properties with the configured sign key and
        // then stored back on the same object that is serialized below.
        String s = ParkingMPayApiService.getInstance().getSignValue(bm, config.getSignKey());
        parkingVehiclesResponse.setSign( s);

        String url = config.getBaseUrl() + "/api/parking/mpay/v1/query-payment-order";
        String post = ServiceUtil.getHtmlEscapingGson().toJson(parkingVehiclesResponse);
        OperationFuture<HttpStringContentResponse> future = ParkingMPayApiService.getInstance().getAsyncHttpClient().doPostJson(url, null, post);

        HttpStringContentResponse resposne = null;
        try {
            // Blocks for at most 16 seconds; any exception thrown while waiting is reported as a
            // network error.
            resposne = future.get(16, TimeUnit.SECONDS);

        } catch (Throwable ex) {
            // Picks the most telling cause for the log: the future's own exception when it has
            // finished with one, otherwise the wrapped cause of the thrown exception if there is
            // one.
            Throwable cause = ex;
            if (future.isDone()) {
                if (future.getException() != null)
                    cause = future.getException();
            }
            else {
                if (cause.getCause() != null)
                    cause = ex.getCause();
            }
            LogUtil.getLog().error( "Request payment server exception. url: " + url + ", cause: " + cause + ", post: " + post);

            paymentResult.setReturnCode("Request-Error");
            paymentResult.setReturnMessage("Request payment server network exception");
            return paymentResult;
        }
        // A null result from the wait is reported as a timeout rather than as a network error.
        if (resposne == null) {
            LogUtil.getLog().error("Request payment server exception. url: " + url + ", Response timeout, post: " + post);
            paymentResult.setReturnCode("Request-Error");
            paymentResult.setReturnMessage( "Request payment server timeout");
            return paymentResult;
        }

        // The HTTP status code is put into the message, so the caller sees, for example, a 500
        // from the server.
        if (!resposne.isSuccessful()) {
            LogUtil.getLog().error("Request payment server exception. url: " + url + ", http error code: " + resposne.getResponseCode() + ", post: " + post);
            paymentResult.setReturnCode("HTTP-Error");
            paymentResult.setReturnMessage("Request payment server HTTP error: " + resposne.getResponseCode());
            return paymentResult;
        }

        String responseJson = resposne.getContent();
        // An empty body is rejected before parsing, since there would be no code or sign to read
        // from it.
        if (responseJson == null || responseJson.length() == 0) {
            LogUtil.getLog().error("Request payment server exception. url: " + url + ", The server returned empty data, post: " + post);
            paymentResult.setReturnCode("Response-Error");
            paymentResult.setReturnMessage("The payment server returned empty data");
            return paymentResult;
        }

        // The full request and reply are logged only once the reply is known to be non-empty.
        LogUtil.getLog().info("Request payment server, url: " + url + ", post: " + post +". response: " + responseJson);

        TreeMap<String, String> responseMap = null;
        PaymentOrder paymentOrder = null;
        try {
            // The reply is read as a flat TreeMap of strings; the sorted map is reused for the
            // signature check, and the bean is built from the same map so both views hold the same
            // values.
            responseMap = ServiceUtil.getHtmlEscapingGson().fromJson(responseJson, new TypeToken<TreeMap<String, String>>(){}.getType());
            paymentOrder = new JavaBeanMap(responseMap).toJavaBean(PaymentOrder.class);
        } catch (Exception ex) {
            LogUtil.getLog().error("Failed to parse the data returned by the payment server");
            paymentResult.setReturnCode("Response-Error");
            paymentResult.setReturnMessage("The payment server returned incorrect data");
            return paymentResult;
        }

        // Any code other than the string 200 is an error; a missing code gets its own message,
        // otherwise the server's message is passed on, or the code itself when that message is
        // empty.
        if (!"200".equals(paymentOrder.getCode())) {
            if (paymentOrder.getCode() == null || paymentOrder.getCode().length() <= 0) {
                LogUtil.getLog().warn("Missing response code");
                paymentResult.setReturnCode("Response-Error");
                paymentResult.setReturnMessage("Payment server response error. Missing response code");
                return paymentResult;
            }

            if (paymentOrder.getMessage() == null || paymentOrder.getMessage().length() == 0) {
                paymentResult.setReturnCode("Response-Error-code");
                paymentResult.setReturnMessage("The payment server returned an error code: " + paymentOrder.getCode());
            }else{
                paymentResult.setReturnCode("Response-Error-code");
                paymentResult.setReturnMessage(paymentOrder.getMessage());
            }
            LogUtil.getLog().error("The payment server returned an error code: " + paymentOrder.getCode() + ", message: " + paymentOrder.getMessage());
            return paymentResult;
        }
        // The signature is recomputed over the whole parsed reply map with the shared key and must
        // equal the sign field exactly, or the reply is discarded.
        String signX = ParkingMPayApiService.getInstance().getSignValue(responseMap, config.getSignKey());
        if (!signX.equals(paymentOrder.getSign())) {
            LogUtil.getLog().warn("Failed to verify the payment server response signature");
            paymentResult.setReturnCode("Signature-verification-failed");
            paymentResult.setReturnMessage("Failed to verify the response signature");
            return paymentResult;
        }

        if (paymentOrder.getPlate_number() == null || paymentOrder.getPlate_number().length() == 0) {
            LogUtil.getLog().error("Payment server response error. Missing value for plate_number");
            paymentResult.setReturnCode("Response-Error");
            paymentResult.setReturnMessage("Payment server response error. Missing value for plate_number");
            return paymentResult;
        }

        // Plates are compared ignoring case, so a reply with abc123 matches a request with ABC123,
        // while a reply for another vehicle is rejected.
        if (!paymentOrder.getPlate_number().equalsIgnoreCase(parkingVehiclesResponse.getPlate_number())) {
            LogUtil.getLog().error("Payment server response error. Missing value for plate_number. The license plate number in the request and response are not equal");
            paymentResult.setReturnCode("Response-Error");
            paymentResult.setReturnMessage("Payment server response error. The license plate number in the request and response are not equal");
            return paymentResult;
        }

        if (paymentOrder.getPayment_status() == null || paymentOrder.getPayment_status().length() == 0) {
            LogUtil.getLog().error("Payment server response error. Missing value for payment_status");
            paymentResult.setReturnCode("Response-Error");
            paymentResult.setReturnMessage("Payment server response error. Missing value for payment_status");
            return paymentResult;
        }

        // payment_status must parse as an integer and be 0, 1 or 2; a value such as 3 or x is
        // rejected with the same return code.
        int payment_status = 0;
        try {
            payment_status = Integer.parseInt(paymentOrder.getPayment_status());
        } catch (Exception ex) {
            LogUtil.getLog().error("Payment server response error. Invalid payment_status value: " + paymentOrder.getPayment_status());
            paymentResult.setReturnCode("Response-Error");
            paymentResult.setReturnMessage( "Payment server response error. Invalid payment_status value: " + paymentOrder.getPayment_status());
            return paymentResult;
        }

        if (payment_status != 0 && payment_status != 1 && payment_status != 2) {
            LogUtil.getLog().error( "Payment server response error. Invalid payment_status value: " + paymentOrder.getPayment_status());
            paymentResult.setReturnCode("Response-Error");
            paymentResult.setReturnMessage("Payment server response error. Invalid payment_status value: " + paymentOrder.getPayment_status());
            return paymentResult;
        }


        // Only status 0 requires an unpaid amount; for statuses 1 and 2 it stays zero in the
        // result.
        BigDecimal unpaid_amount = Cost.ZERO;
        if (payment_status == 0) {
            if (paymentOrder.getUnpaid_amount() == null || paymentOrder.getUnpaid_amount().length() == 0) {
                LogUtil.getLog().error("Payment server response error. Missing value for unpaid_amount");
                paymentResult.setReturnCode("Response-Error");
                paymentResult.setReturnMessage("Payment server response error. Missing value for unpaid_amount");
                return paymentResult;
            }

            try {
                // The amount is rounded to two decimals half up before the check below, so 12.345
                // becomes 12.35 and 0.004 becomes 0.00.
                unpaid_amount = new BigDecimal(paymentOrder.getUnpaid_amount()).setScale(2, BigDecimal.ROUND_HALF_UP);
            } catch (Exception ex) {
                LogUtil.getLog().error("Payment server response error. Invalid unpaid_amount value: " + paymentOrder.getUnpaid_amount());
                paymentResult.setReturnCode("Response-Error");
                paymentResult.setReturnMessage("Payment server response error. Invalid unpaid_amount value: " + paymentOrder.getUnpaid_amount());
                return paymentResult;
            }

            // A rounded amount of zero or less is invalid, so 0.004 from the server fails here
            // even though it was above zero.
            if (unpaid_amount.doubleValue() <= 0) {
                LogUtil.getLog().error("Payment server response error. Invalid unpaid_amount value: " + paymentOrder.getUnpaid_amount());
                paymentResult.setReturnCode("Response-Error");
                paymentResult.setReturnMessage( "Payment server response error. Invalid unpaid_amount value: " + paymentOrder.getUnpaid_amount());
                return paymentResult;
            }
        }
        // Collects numbers of self-pay records created during this call; handlePayment receives
        // the list, and it is put on the result only when non-empty.
        List<String> newSelfPayNos= new LinkedList<>();
        // The plate is upper-cased for the database lookups and for the plate returned in the
        // result.
        String plateNumber = parkingVehiclesResponse.getPlate_number().toUpperCase();
        CarparkPassSelfPay selfPay_r = null;

        // Payment processing is optional: with no payment list the call still succeeds with the
        // status and amount checked above.
        if (paymentOrder.getPayment_list() != null && !paymentOrder.getPayment_list().isEmpty()) {
            List<Payment> paymentList = null;
            try {
                JsonListType<Payment> jsonListType = new JsonListType<Payment>(Payment.class);
                paymentList = ServiceUtil.getHtmlEscapingGson().fromJson(paymentOrder.getPayment_list(), jsonListType);
            } catch (Exception ex) {
                // A payment list that fails to parse is only logged; the method goes on and still
                // returns SUCCESS without recording payments.
                LogUtil.getLog().error("Parse json error: " + paymentOrder.getPayment_list());
            }
            if (paymentList != null && !paymentList.isEmpty()) {
                // The entry time from the request is used as an exact match value in both lookups
                // below.
                Date entry_time = DateUtil.parse(parkingVehiclesResponse.getEntry_time(), Date.class);
                CommonDaoService commonDaoService =(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                // Looks first among vehicles still present, matching plate, entry time, entry
                // record number and this car park.
                CarparkPassRecord record = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class))
                        .addEQ("enter_plate", plateNumber)
                        .addEQ("enter_time", entry_time)
                        .addEQ("enter_record_no", parkingVehiclesResponse.getParking_record_no())
                        .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkPresenceRecord.class);
                if (record == null) {
                    // Falls back to a pass record for the same entry that has no exit time yet,
                    // requiring pass time and entry time to both equal the request's entry time.
                    record = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class))
                            .addEQ("pass_plate", plateNumber)
                            .addEQ("pass_time", entry_time)
                            .addEQ("enter_time", entry_time)
                            .addEQ("exit_time", null)
                            .addEQ("enter_record_no", parkingVehiclesResponse.getParking_record_no())
                            .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkPassRecord.class);
                }
                if (record != null) {
                    //获取过滤之后的结果
                    ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                    // Fetches the self-pay records already stored for this pass; its list value is
                    // used to drop payments that were received before.
                    KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> selepEntry = applicationService.getCarparkPassSelfPay(record.getPassport_number(), record.getMedium_type(), record.getEnter_time());

                    List<Payment> tmpPaymentList ;
                    //如果之前有接收到的支付，则过滤掉
                    if(selepEntry!=null&&selepEntry.getValue()!=null&&!selepEntry.getValue().isEmpty()){
                        // A payment is dropped when its non-empty order number equals the cloud
                        // order number of any stored self-pay; payments with no order number are
                        // never dropped here.
                        tmpPaymentList=new LinkedList<>();
                        boolean finded;
                        for(Payment payment1:paymentList){
                            finded=false;
                            for(CarparkPassSelfPay passSelfPay:selepEntry.getValue()){
                                if(payment1.getPayment_order_no()!=null&&payment1.getPayment_order_no().length()>0&&payment1.getPayment_order_no().equals(passSelfPay.getCloud_order_no())){
                                    finded=true;
                                    break;
                                }

                            }
                            if(!finded)
                                tmpPaymentList.add(payment1);
                        }
                    } else
                        tmpPaymentList = paymentList;

                    // Each payment is handled in its own try block, so a missing or non-numeric
                    // payment_amount, which makes new BigDecimal throw, only skips that one
                    // payment.
                    for (Payment payment : tmpPaymentList) {
                        try {
                            // Source and method fall back to 13 and 59 when absent or not an
                            // integer; for example a source of web keeps 13.
                            int payment_source =13;//默认支付来源
                            try{
                                if(payment.getPayment_source()!=null&&payment.getPayment_source().length()>0)
                                    payment_source = Integer.parseInt(payment.getPayment_source());
                            }catch (Exception e){

                            }
                            int payment_method = 59;//默认支付方式
                            try{
                                if(payment.getPayment_method()!=null&&payment.getPayment_method().length()>0)
                                    payment_method = Integer.parseInt(payment.getPayment_method());
                            }catch (Exception e){

                            }
                            // An unparsable exit time limit leaves it null instead of skipping the
                            // payment.
                            Date exit_time_limit = null;
                            try{
                                if(payment.getExit_time_limit()!=null&&payment.getExit_time_limit().length()>0)
                                    exit_time_limit = DateUtil.parse(payment.getExit_time_limit(), Date.class);
                            }catch (Exception e){

                            }
                            // Records the payment against the found entry record; newSelfPayNos is
                            // passed so numbers of new self-pay records can be gathered across the
                            // loop.
                            CarparkPassSelfPay selfPay = ParkingMPayApiService.getInstance().handlePayment(record, payment.getPayment_order_no(), DateUtil.parse(payment.getPayment_time(), Date.class), new BigDecimal(payment.getPayment_amount()), payment_source, payment_method, payment.getPayment_method_name(), exit_time_limit, null, false,newSelfPayNos);
                            // Only the last non-null self-pay from the loop is kept for the
                            // result.
                            if (selfPay != null) {
                                selfPay_r = selfPay;
                            }
                        } catch (Throwable ex) {
                            LogUtil.getLog().error("Handle error. " + payment, ex);
                        }
                    }
                } else {
                    // Without an entry record no payment is recorded, yet the call still returns
                    // SUCCESS with the server's status.
                    LogUtil.getLog().warn( "Unable to process the payment message, reason: entry record not found. "+ paymentOrder.getPayment_list());
                }
            }

        }

        // Reached whenever all checks passed, whether or not any payment was recorded; the QR code
        // and tip are copied from the reply as they are.
        paymentResult.setReturnCode("SUCCESS");
        paymentResult.setReturnMessage("SUCCESS");
        paymentResult.setSelfPay(selfPay_r);
        paymentResult.setPlate_number(plateNumber);
        paymentResult.setPayment_status(payment_status);
        paymentResult.setUnpaid_amount(unpaid_amount);
        paymentResult.setPayment_qr_code(paymentOrder.getPayment_qr_code());
        paymentResult.setPayment_tip(paymentOrder.getPayment_tip());
        if(!newSelfPayNos.isEmpty())
            paymentResult.setNewSelfPayNos(newSelfPayNos);
        return paymentResult;
    }
}
