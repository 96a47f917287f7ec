/*
 * Turns the pass records saved during one vehicle passage into push messages for the m+ parking
 * API, stores them in a local queue table, and then starts delivery. doFilter first picks the
 * passport to report, swapping in the database passport when exception 7 was allowed or confirmed,
 * and from it derives whitelist fields shared by every message. Each record in the session's
 * "SAVED_PASSRECORD_LIST" becomes an exit push (with a JSON payment list) if it has an exit time,
 * or an entry push otherwise. All queue rows are inserted in one transaction; after that, when a
 * push job exists and the config has a sign key and base URL, the rows are pushed in list order,
 * either at once on a worker thread or after a configured delay. Any error is logged and the
 * filter still returns true, so passage processing continues.
 */
package com.evrovex.carparking.fragment.mpayapi;

import com.evrovex.carparking.fragment.mpayapi.vo.MPayApiPushQueue;
import com.evrovex.carparking.fragment.mpayapi.vo.Payment;
import com.evrovex.carparking.fragment.mpayapi.vo.PushEntryRecord;
import com.evrovex.carparking.fragment.mpayapi.vo.PushExitRecord;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * m+停车 创建推送数据的过滤器
 */
public class ParkingMPayPushDataCreateFilter implements PassFilter {

    /**
     * 本地推送序列
     */
    public static final String ck_mpayapi_push_seq="ck_mpayapi_push_seq";

    /**
     * Result is always true; the work is a side effect of building, storing and dispatching push
     * rows, and it never blocks or rejects the passage.
     */
    @Override
    public boolean doFilter(PassSession session) throws Exception {

        // Everything runs inside one try that catches Throwable, so a failure while building,
        // saving or pushing data is only logged and cannot stop the vehicle from passing.
        try {
            CarparkPassport passport = session.getPassport();
            CarparkPassportType passportType = session.getPassportType();

            // Defaults describe a non-whitelist vehicle: flag NO and null type, name and times,
            // copied unchanged into every entry and exit record below.
            String is_whitelist = Constants.NO_STR;
            String whitelist_type_code = null;
            String whitelist_type_name = null;
            String whitelist_start_time = null;
            String whitelist_end_time = null;

            //白名单的匹配：异常7被允许或确认通行时，使用数据库中查到的通行证
            if ((session.getAllowPassExcetpions().contains(7) || session.getConfirmPassExceptions().contains(7))
                    && session.getDatabasePassport() != null && session.getDatabasePassportType() != null) {
                // With exception 7 allowed or confirmed, the whitelist fields come from the
                // passport found in the database instead of the session's matched passport.
                passport = session.getDatabasePassport();
                passportType = session.getDatabasePassportType();
            }


            // A passport counts as whitelist only when its state is 0 and its type's pass_type is
            // 4 or 2; any other passport keeps the NO defaults.
            if (passport != null && passport.getPassport_state() != null && passport.getPassport_state() == 0 && (passportType.getPass_type() == 4 || passportType.getPass_type() == 2)) {

                is_whitelist = Constants.YES_STR;

                whitelist_type_code = passportType.getPassport_type_no();

                whitelist_type_name = passportType.getPassport_type_name();

                if (passport.getStart_date() != null) {
                    whitelist_start_time = DateUtil.format(passport.getStart_date());
                } else {
                    // A missing start date falls back to the start of today in the system time
                    // zone.
                    whitelist_start_time = DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()));
                }

                if (passport.getDeadline() != null) {
                    // Deadline present: it is used as the end time for both pass types.
                    whitelist_end_time = DateUtil.format(passport.getDeadline());
                } else {
                    if (passportType.getPass_type() == 4) {
                        //无到期时间时，此类通行证的到期时间设为十年后
                        whitelist_end_time = DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusYears(10));
                    } else {
                        // For pass_type 2 without a deadline the end time is the start of today,
                        // while pass_type 4 gets ten years from today; e.g. on a 4-type pass the
                        // end is today's midnight plus ten years.
                        whitelist_end_time = DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()));
                    }

                }

            }

            // The application service supplies the local sequence values used as queue row ids.
            ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);

            // If this attribute is absent or empty, no queue rows are built and nothing is written
            // or pushed.
            @SuppressWarnings("unchecked")
            List<CarparkPassRecord> passRecordList = (List<CarparkPassRecord>) session.getAttribute("SAVED_PASSRECORD_LIST");

            List<MPayApiPushQueue> queueList = new LinkedList<>();

            if (passRecordList != null && !passRecordList.isEmpty()) {

                // One timestamp is shared by every queue row's created time and by records whose
                // own created time is null.
                Date now = ServiceUtil.getNow();

                for (CarparkPassRecord c : passRecordList) {

                    // A record with an exit time is reported as an exit; otherwise it is
                    // considered an entry.
                    if (c.getExit_time() != null) {

                        //出场
                        if (c.getExit_plate() != null && !c.getExit_plate().isEmpty()) {
                            PushExitRecord pushExitRecord = new PushExitRecord();
                            pushExitRecord.setPlate_number(c.getExit_plate());
                            pushExitRecord.setParking_pass_type_code(c.getPassport_type_no());
                            pushExitRecord.setParking_pass_type_name(c.getPassport_type_name());
                            pushExitRecord.setArea_code(c.getArea_no());
                            pushExitRecord.setArea_name(c.getArea_name());
                            // Area type is "2" for an area level above 1 and "1" otherwise,
                            // including a null level; e.g. level 3 gives "2", level 1 or null
                            // gives "1".
                            pushExitRecord.setArea_type(c.getArea_level() != null && c.getArea_level() > 1 ? "2" : "1");

                            pushExitRecord.setIs_whitelist(is_whitelist);
                            pushExitRecord.setWhitelist_type_code(whitelist_type_code);
                            pushExitRecord.setWhitelist_type_name(whitelist_type_name);
                            pushExitRecord.setWhitelist_end_time(whitelist_end_time);
                            pushExitRecord.setWhitelist_start_time(whitelist_start_time);

                            // The exit push is still built when there is no entry time; only the
                            // parking record number, entry time and entry lane are then left
                            // unset.
                            if (c.getEnter_time() != null) {
                                //入场记录，有调此接口可以没有入场记录
                                pushExitRecord.setParking_record_no(c.getEnter_record_no());
                                pushExitRecord.setEntry_time(DateUtil.format(c.getEnter_time()));

                                pushExitRecord.setEntry_lane_code(c.getEnter_channel_no());
                                pushExitRecord.setEntry_lane_name(c.getEnter_channel_name());

                            }

                            pushExitRecord.setExit_record_no(c.getExit_record_no());
                            pushExitRecord.setExit_time(DateUtil.format(c.getExit_time()));

                            pushExitRecord.setExit_lane_code(c.getExit_channel_no());
                            pushExitRecord.setExit_lane_name(c.getExit_channel_name());
                            pushExitRecord.setExit_image(c.getExit_car_pic());

                            // Save time uses the record's created time, or the shared now when
                            // that is null.
                            pushExitRecord.setRecord_save_time(DateUtil.format(c.getCreated_time() == null ? now : c.getCreated_time()));


                            //支付数据
                            List<Payment> paymentList = new LinkedList<>();
                            // Payments are gathered only when the exit should charge more than
                            // zero; a free exit ends with an empty list and is_paid NO.
                            if (c.getExit_should_charge() != null && c.getExit_should_charge().doubleValue() > 0) {

                                if (c.getAlready_paid() != null && c.getAlready_paid().doubleValue() > 0) {
                                    //之前预支付了
                                    Cost cost = (Cost) session.getAttribute("pass_cost");
                                    if (cost.getAlreadyPaidList() != null && !cost.getAlreadyPaidList().isEmpty()) {
                                        for (CarparkPassSelfPay pay : cost.getAlreadyPaidList()) {
                                            Payment payment = ParkingMPayApiService.getInstance().toPayment(pay);
                                            if (payment != null) {
                                                paymentList.add(payment);
                                            }
                                        }
                                    }
                                }

                                // Cash or stored-value deduction above zero triggers a scan of the
                                // transactions saved in the session for this passage.
                                if ((c.getCash_pay() != null && c.getCash_pay().doubleValue() > 0) || (c.getDeduct_money() != null && c.getDeduct_money().doubleValue() > 0)) {
                                    @SuppressWarnings("unchecked")
                                    List<CarparkTransaction> trasactionList = (List<CarparkTransaction>) session.getAttribute("SAVED_TRANSATION_LIST");
                                    if (trasactionList != null && !trasactionList.isEmpty()) {
                                        for (CarparkTransaction tan : trasactionList) {
                                            // A transaction is reported only with a pay method, a
                                            // positive amount and a transaction time.
                                            if (tan.getPay_method() != null && tan.getTran_money() != null && tan.getTran_money().doubleValue() > 0 && tan.getTran_time() != null) {
                                                Payment payment = new Payment();

                                                // Method 0 maps to cash and 1 to stored-value
                                                // deduction, both with source "0"; any other method
                                                // is skipped by the continue.
                                                if (tan.getPay_method() == 0) {
                                                    payment.setPayment_source("0");
                                                    payment.setPayment_method("0");
                                                    payment.setPayment_method_name("Cash");
                                                } else if (tan.getPay_method() == 1) {
                                                    payment.setPayment_source("0");
                                                    payment.setPayment_method("1");
                                                    payment.setPayment_method_name("Stored-Deduction");
                                                } else {
                                                    continue;
                                                }

                                                payment.setPayment_order_no(tan.getTansaction_no());

                                                payment.setPayment_time(DateUtil.format(tan.getTran_time()));
                                                payment.setPayment_amount(tan.getTran_money().toString());

                                                paymentList.add(payment);
                                            }
                                        }
                                    }
                                }

                            }

                            // is_paid reflects whether any payment entry was collected, not the
                            // amounts; e.g. should charge 10 with no prepaid, cash 0 and deduction
                            // 0 leaves the list empty and gives NO.
                            if (!paymentList.isEmpty()) {
                                pushExitRecord.setIs_paid(Constants.YES_STR);
                                // The payment list is serialised to a JSON string inside the
                                // record, which is then serialised again as the queue's push data.
                                pushExitRecord.setPayment_list(ServiceUtil.getHtmlEscapingGson().toJson(paymentList));
                            } else {
                                pushExitRecord.setIs_paid(Constants.NO_STR);
                            }

                            MPayApiPushQueue queue = new MPayApiPushQueue();

                            // Each queue row takes its own value from the local sequence named by
                            // ck_mpayapi_push_seq, one call per row.
                            long pushId = appService.createLocalRecordSeq(ck_mpayapi_push_seq);
                            queue.setId(pushId);

                            queue.setPush_path("/api/parking/mpay/v1/push-exit-record");
                            // The push path selects the exit-record endpoint; the serialised exit
                            // record is the body stored for later delivery.
                            queue.setPush_data(ServiceUtil.getHtmlEscapingGson().toJson(pushExitRecord));

                            queue.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
                            queue.setCreated_time(now);

                            // Carpark and project ids fall back to the local service context when
                            // the record has none.
                            queue.setCarpark_id(c.getCarpark_id()==null?ServiceUtil.getServiceContext().getCarparkId():c.getCarpark_id());
                            queue.setProject_id(c.getProject_id()==null?ServiceUtil.getServiceContext().getProjectId():c.getProject_id());
                            queueList.add(queue);


                        } else {
                            //车牌没识别出来的都不传
                        }

                    } else {

                        //入场
                        if (c.getEnter_time() != null && c.getEnter_plate() != null && !c.getEnter_plate().isEmpty()) {
                            // Entry pushes need both an entry time and a recognised plate;
                            // anything else is skipped without a message.
                            PushEntryRecord record = new PushEntryRecord();

                            record.setPlate_number(c.getEnter_plate());
                            record.setParking_record_no(c.getEnter_record_no());
                            record.setEntry_time(DateUtil.format(c.getEnter_time()));
                            record.setRecord_save_time(DateUtil.format(c.getCreated_time() == null ? now : c.getCreated_time()));

                            record.setParking_pass_type_code(c.getPassport_type_no());
                            record.setParking_pass_type_name(c.getPassport_type_name());
                            record.setArea_code(c.getArea_no());
                            record.setArea_name(c.getArea_name());
                            record.setArea_type(c.getArea_level() != null && c.getArea_level() > 1 ? "2" : "1");

                            record.setIs_whitelist(is_whitelist);
                            record.setWhitelist_type_code(whitelist_type_code);
                            record.setWhitelist_type_name(whitelist_type_name);
                            record.setWhitelist_end_time(whitelist_end_time);
                            record.setWhitelist_start_time(whitelist_start_time);

                            record.setEntry_lane_code(c.getEnter_channel_no());
                            record.setEntry_lane_name(c.getEnter_channel_name());
                            record.setEntry_image(c.getEnter_car_pic());

                            MPayApiPushQueue queue = new MPayApiPushQueue();

                            long pushId = appService.createLocalRecordSeq(ck_mpayapi_push_seq);
                            queue.setId(pushId);

                            // Same queue layout as the exit branch, but aimed at the entry-record
                            // endpoint.
                            queue.setPush_path("/api/parking/mpay/v1/push-entry-record");
                            queue.setPush_data(ServiceUtil.getHtmlEscapingGson().toJson(record));

                            queue.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
                            queue.setCreated_time(now);

                            queue.setCarpark_id(c.getCarpark_id()==null?ServiceUtil.getServiceContext().getCarparkId():c.getCarpark_id());
                            queue.setProject_id(c.getProject_id()==null?ServiceUtil.getServiceContext().getProjectId():c.getProject_id());

                            queueList.add(queue);

                        } else {
                            //车牌没识别出来的都不传
                        }
                    }

                }
            }

            // The database and push steps run only when at least one row was built.
            if (!queueList.isEmpty()) {

                CommonDaoService commonDaoService = ParkingMPayApiService.getInstance().getCommonDaoService();
                // All rows share one SqlSession and are committed together; any insert failure
                // rolls back every row and is rethrown to the outer catch, so nothing from this
                // passage gets pushed.
                SqlSession sqlsession = commonDaoService.openSqlSession();
                try {
                    for (MPayApiPushQueue q : queueList) {
                        commonDaoService.insert(sqlsession, q);
                    }

                    sqlsession.commit();
                } catch (Exception ex) {
                    sqlsession.rollback();
                    throw ex;
                } finally {
                    // The session is closed in every case, after commit or rollback.
                    sqlsession.close();
                }

                //执行推送
                if(ParkingMPayApiService.getInstance().getMpayPushJob()!=null){

                    // Immediate pushing needs a config with a non-empty sign key and base URL;
                    // without it, or without a push job, the rows stay in the queue table and this
                    // method sends nothing.
                    ParkingMPayApiConfig apiConfig = ParkingMPayApiService.getInstance().getConfig();
                    if(apiConfig!=null&&apiConfig.getSignKey()!=null&&!apiConfig.getSignKey().isEmpty()&&apiConfig.getBaseUrl()!=null&&!apiConfig.getBaseUrl().isEmpty()) {

                        //配置了延迟时按延迟推送，否则立即在工作线程中推送

                        Long passDataDelayDispatchServerMills = (Long) session.getAttribute("passDataDelayDispatchServerMills");
                        // A null or non-positive delay pushes at once on the worker pool; e.g.
                        // 3000 schedules the same loop 3000 ms later.
                        if(passDataDelayDispatchServerMills==null||passDataDelayDispatchServerMills<=0){
                            ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
                                @Override
                                public void run() {
                                    for(MPayApiPushQueue queue:queueList){
                                        // Rows are pushed in list order and the loop stops at the
                                        // first push that returns false, leaving later rows unsent
                                        // by this task.
                                        if(!ParkingMPayApiService.getInstance().getMpayPushJob().push(queue,apiConfig)){
                                            break;
                                        }
                                    }
                                }
                            });
                        }else{
                            // The delayed task runs the same ordered push loop over the same queue
                            // list and config captured here.
                            ServiceUtil.getServiceContext().delay(new JobTask() {
                                @Override
                                protected void doRun() throws Exception {
                                    for(MPayApiPushQueue queue:queueList){
                                        if(!ParkingMPayApiService.getInstance().getMpayPushJob().push(queue,apiConfig)){
                                            break;
                                        }
                                    }
                                }
                            },passDataDelayDispatchServerMills, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }

        } catch (Throwable ex) {
            // Logs any throwable, including a rethrown database error, and falls through to return
            // true.
            ServiceLog.getLog().error(ex.getMessage(), ex);
        }

        //永远不会过滤掉，执行后续

        return true;
    }
}
