package com.brasavo.carpark.service.impl.remote;

import com.google.gson.Gson;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.ScanCarPassDipathUrlHandler;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkRechargeRule;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {

    //按业务键加锁，避免并发处理同一订单
    private static KeyLockManager keyLockManager = new KeyLockManager();

    /*
     * 无感支付成功回调，标记调用方法名后按临时车缴费成功处理
     */
    @Override
    public Map<String, Object> senceLessPaySuccess(Map<String, String> paramMap, Map<String, Object> context) {
        if (context == null) {
            context = new HashMap<>();
        }
        // The method name is put in the context so the shared temporary fee handler can tell a
        // senseless payment apart from a normal fee payment. A null context is replaced, so the
        // marker is always recorded.
        context.put("zinvokeMethodName", "senceLessPaySuccess");
        return this.tempFeePaySuccess(paramMap, context);
    }

    /**
     * 相关配置信息操作
     *
     * @param config_key  主键
     * @param newName     值
     * @param configType  参考dto
     */
    private void insertOrUdpateCarparkTranConfig(Integer config_key, String newName, int configType) {
        CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        // A config entry is identified by type, key and the current carpark together. The update
        // below matches on the same three fields.
        CarparkTranConfig config = (CarparkTranConfig) daoService.selectOne(new SearchParam()
                        .addEQ("tran_config_type", configType)
                        .addEQ("tran_config_key", config_key)
                        .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
                CarparkTranConfig.class);
        if (config == null) { //add
            config = new CarparkTranConfig();
            config.setTran_config_key(config_key);
            config.setTran_config_type(configType);
            config.setTran_config_value(newName);
            config.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
            config.setCreated_time(ServiceUtil.getNow());
            config.setId(daoService.getSequece("ck_common_seq"));
            config.setLast_updated_time(config.getCreated_time());
            config.setProject_id(ServiceUtil.getServiceContext().getProjectId());
            daoService.insert(config);
        } else if (config.getTran_config_value() == null || !config.getTran_config_value().equals(newName)) {
            CommonParam updateP = new CommonParam(daoService.getTableName(CarparkTranConfig.class));
            updateP.addEQ("tran_config_key", config_key);
            updateP.addEQ("tran_config_type", configType);
            updateP.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
            updateP.addUpdate("tran_config_value", newName);
            daoService.update(updateP);
        }

    }

    /**
     * 扫码通行，本实现不支持
     */
    @Override
    public Map<String, Object> scanCarPass(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        // This implementation always answers 404, whatever the input.
        return CloudResultResponse.createResponse("404", "Operation not supported");

    }

    /**
     * 设置传递二维码内容信息
     * @param returnMap Map
     * @param passportNumber String
     * @param channelNo 通道号
     */
    private void setScanCarPassDipathUrl(Map<String, Object> returnMap, String passportNumber, String channelNo) {
        ScanCarPassDipathUrlHandler handler = ServiceUtil.getServiceContext().getScanCarPassDipathUrlHandler();
        // Without a configured handler, returnMap is left unchanged and no QR content is added.
        if (handler != null) {
            handler.setScanCarPassDipathUrl(returnMap, passportNumber, channelNo);
        }
    }

    @Override
    public Map<String, Object> invoiceSuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        String json = paramMap.get("json");
        Gson gson = GsonBuilder.create();
        CarparkInvoiceOrder invoiceOrder = gson.fromJson(json, CarparkInvoiceOrder.class);
        invoiceOrder.setProject_id(ServiceUtil.getServiceContext().getProjectId());
        invoiceOrder.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
        // The invoice creation time stands in when the payload has no success time.
        if (invoiceOrder.getInvoice_success_time() == null) {
            invoiceOrder.setInvoice_success_time(invoiceOrder.getCreated_time());
        }
        List<CarparkDispatchTask> dispatchTaskList = null;
        // The lock is keyed by invoice order number, so only callbacks for the same invoice wait
        // on each other. The count check below runs inside the lock, which makes a repeated
        // callback for an already stored invoice do nothing and still return success.
        Object lock = keyLockManager.getLock("cloudInvoiceNO+" + invoiceOrder.getInvoice_order_no());
        try {
            synchronized (lock) {
                CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                long count=daoService.selectCount(new SearchParam(daoService.getTableName(CarparkInvoiceOrder.class)).addEQ("invoice_order_no", invoiceOrder.getInvoice_order_no()));
                if(count==0L){
                    invoiceOrder.setId(daoService.getSequece("ck_common_seq"));
                    // The invoice row, the transaction invoice status and the dispatch task rows
                    // share one session. They are committed or rolled back together, so a
                    // half-recorded invoice is never left behind.
                    SqlSession session = daoService.openSqlSession();
                    try {
                        daoService.insert(session, invoiceOrder);
                        // With no cloud order numbers, only the invoice row is stored. No
                        // transaction is marked and no dispatch task is created.
                        if (invoiceOrder.getCloudOrderNos() != null && !invoiceOrder.getCloudOrderNos().isEmpty()) {
                            CommonParam updateP = new CommonParam(daoService.getTableName(CarparkTransaction.class));
                            // A single order number uses an equality match and several use an IN
                            // list. Both mark the matching transactions with invoice status 2 and
                            // the cloud invoice number.
                            if (invoiceOrder.getCloudOrderNos().size() == 1) {
                                updateP.addEQ("order_no", invoiceOrder.getCloudOrderNos().get(0));
                            } else {
                                updateP.addINList("order_no", invoiceOrder.getCloudOrderNos());
                            }
                            updateP.addUpdate("invoice_status", 2);
                            updateP.addUpdate("invoice_cloud_no", invoiceOrder.getInvoice_cloud_no());
                            daoService.update(session, updateP);
                            String json_data = gson.toJson(invoiceOrder);
                            List<CarparkDispatchTask> dlist = DispatchDataTaskUtil.createDispatchTaskList(
                                    "transferDataService.invoiceSuccess", json_data, "ALL_HOSTS");
                            if (dlist != null && !dlist.isEmpty()) {
                                if(dispatchTaskList==null) dispatchTaskList=new LinkedList<>();
                                for (CarparkDispatchTask dispa : dlist) {
                                    daoService.insert(session, dispa);
                                    dispatchTaskList.add(dispa);
                                }
                            }
                        }
                        session.commit();
                    } catch (Exception e) {
                        session.rollback();
                        throw e;
                    } finally {
                        session.close();
                    }
                }
            }
        } finally {
            // The lock is released in finally, so a failed insert or update does not leave later
            // callbacks for this invoice blocked.
            keyLockManager.releaseLock(lock);
        }
        // Dispatch tasks are started only after the session has committed and the lock is
        // released. If the transaction rolled back, the exception has already left the method and
        // no task runs.
        if(dispatchTaskList!=null&&!dispatchTaskList.isEmpty()){
            ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
            appService.asynTryRunDispatchTask(dispatchTaskList);
        }
        return CloudResultResponse.createSuccessResponse();
    }


    private Map<String, Object> doQueryMonthRule(CarparkPassport passport, CarparkPassportType passportType) throws Exception {
        // The checks run in this order: online renewal forbidden, blacklisted (state 1), stopped
        // (state 2), not yet started, no deadline. Each returns code 501 with a message for the
        // holder.
        if (passport.getForbid_online_pay() != null && passport.getForbid_online_pay() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被管理员禁止在线延期,请到管理处处理");
        } //不能在线续期
        Date now = ServiceUtil.getNow();
        if (passport.getPassport_state() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被列入黑名单,请到管理处处理");
        } //不能在线续期
        if (passport.getPassport_state() == 2) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已办理停用,请到管理处处理");
        } //不能在线续期

        if (passport.getStart_date() != null && passport.getStart_date().after(now)) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + "[" + passportType.getPassport_type_name() + "] 未启用,请到管理处处理");
        }

        if (passport.getDeadline() == null) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 的有效期未定义,请到管理处处理");
        }
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        // The rules are ordered by unit and then quantity, so the list shows days first, then
        // months, then years, each from shortest to longest.
        List<CarparkRechargeRule> rechargeList = commonDaoService.selectList(
                new SearchParam().setQueryFields(new String[]{"recharge_rule_no", "recharge_quantity", "recharge_unit", "charge_amount"})
                        .addEQ("passport_type_no", passport.getPassport_type_no())
                        .addEQ("car_type_no", passport.getCar_type_no())
                        .addEQ("project_id", project_id)
                        .addEQ("carpark_id", carpark_id)
                        .setOrerbySql("recharge_unit,recharge_quantity"), CarparkRechargeRule.class, null);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("plateNumber", passport.getRegister_plate());
        returnMap.put("passportNumber", passport.getPassport_number());
        returnMap.put("mediumType", passport.getMedium_type().toString());
        returnMap.put("passType", passportType.getPass_type().toString());
        returnMap.put("passTypeNo", passportType.getPassport_type_no());
        returnMap.put("passTypeName", passportType.getPassport_type_name());
        returnMap.put("carTypeNo", passport.getCar_type_no());
        CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
        if (carType != null) {
            returnMap.put("carTypeName", carType.getCar_type_name());
        }
        returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
        returnMap.put("beforeDeadline", df.format(passport.getDeadline()));
        Calendar cl = Calendar.getInstance();
        // Time fields are cleared to get local midnight today. Deadline comparisons are therefore
        // by day, not by exact time.
        cl.set(Calendar.MILLISECOND, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.HOUR_OF_DAY, 0);
        Date today = cl.getTime();
        Date startDate = today;
        // For an expired pass, the new period starts today unless a rule below moves it earlier.
        // This keeps the holder from paying for days already lost.
        if (passport.getDeadline().before(today)) {//过期车

            // When the pass type strategy DELAYED_START_TIME is "1", renewal continues from the
            // day after the old deadline. The gap since expiry is then charged. For example, a
            // deadline on the 10th gives a start date of the 11th, even if today is the 20th.
            if ("1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
                    .getPassportTypeStrategyValue(passport.getPassport_type_no(), "DELAYED_START_TIME"))) {
                cl.setTime(passport.getDeadline());
                cl.set(Calendar.MILLISECOND, 0);
                cl.set(Calendar.SECOND, 0);
                cl.set(Calendar.MINUTE, 0);
                cl.set(Calendar.HOUR_OF_DAY, 0);
                cl.add(Calendar.DAY_OF_MONTH, +1);
                startDate = cl.getTime();
            } else {
                CarparkPresenceRecord record = (CarparkPresenceRecord) commonDaoService.selectOne(
                        new SearchParam().setQueryFields(new String[]{"enter_time"})
                                .addEQ("passport_number", passport.getPassport_number())
                                .addEQ("medium_type", passport.getMedium_type())
                                .addEQ("area_level", 1)
                                .addEQ("carpark_id", carpark_id)
                                .addEQ("project_id", project_id), CarparkPresenceRecord.class);
                // Only a car still present, having entered before today, pulls the start date
                // back. A car that entered today or has no presence record starts today.
                if (record != null && record.getEnter_time() != null && record.getEnter_time().before(today)) {
                    // A car that entered while the pass was still valid continues from the day
                    // after the deadline. A car that entered after expiry starts on its entry day,
                    // so the days it has been parked are covered.
                    if (record.getEnter_time().before(passport.getDeadline())) {
                        cl.setTime(passport.getDeadline());
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        cl.add(Calendar.DAY_OF_MONTH, +1);
                        startDate = cl.getTime();
                    } else {
                        cl.setTime(record.getEnter_time());
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        startDate = cl.getTime();
                    }
                    returnMap.put("enterTime", df1.format(record.getEnter_time()));
                }
            }
            returnMap.put("expire", "1");
        } else {
            // A pass that is still valid is extended from the day after its current deadline, so
            // no days overlap.
            cl.setTime(passport.getDeadline());
            cl.set(Calendar.MILLISECOND, 0);
            cl.set(Calendar.SECOND, 0);
            cl.set(Calendar.MINUTE, 0);
            cl.set(Calendar.HOUR_OF_DAY, 0);
            cl.add(Calendar.DAY_OF_MONTH, +1);
            startDate = cl.getTime();
        }
        String sv = ServiceUtil.getServiceContext().getDBConfigCache()
                .getPassportTypeStrategyValue(passport.getPassport_type_no(), "PASSTYPE_DATEMAX_ONLNE_DATE");
        // maxEndDate is returned only when the strategy value is exactly ten characters and parses
        // as yyyy-MM-dd. Anything else is dropped silently.
        if (sv != null && (sv = sv.trim()).length() == 10) {
            try {
                if (df.parse(sv) != null) returnMap.put("maxEndDate", sv);
            } catch (Exception e) {}
        }
        returnMap.put("startDate", df.format(startDate));
        // With no recharge rules, the passport details and start date are still returned, but
        // without a ruleList key.
        if (rechargeList == null || rechargeList.isEmpty()) {
            return returnMap;
        }
        List<Map<String, String>> ruleList = new ArrayList<>(rechargeList.size());
        for (CarparkRechargeRule r : rechargeList) {
            // Rules with a missing or non-positive amount or quantity are left out of ruleList.
            // The same happens to rules with a unit other than 1, 2 or 3, through the else branch
            // below.
            if (r.getCharge_amount() == null || r.getCharge_amount().doubleValue() <= 0 ||
                    (r.getRecharge_quantity() == null || r.getRecharge_quantity() <= 0)) {
                continue;
            }
            Map<String, String> rmap = new HashMap<>();
            rmap.put("no", r.getRecharge_rule_no());
            rmap.put("qy", r.getRecharge_quantity().toString());
            rmap.put("ut", r.getRecharge_unit().toString());
            rmap.put("am", r.getCharge_amount().toString());
            // Each rule's end date is counted from the same start date, because the calendar is
            // reset for every rule.
            cl.setTime(startDate);
            if (r.getRecharge_unit() == 1) { //按天
                rmap.put("us", "天");
                cl.add(Calendar.DAY_OF_MONTH, +r.getRecharge_quantity());
            } else if (r.getRecharge_unit() == 2) { //按月
                rmap.put("us", "个月");
                cl.add(Calendar.MONTH, +r.getRecharge_quantity());
            } else if (r.getRecharge_unit() == 3) { //按年
                rmap.put("us", "年");
                cl.add(Calendar.YEAR, +r.getRecharge_quantity());
            } else {
                continue;
            }
            // The end date is the day before start plus the period, so the period is inclusive.
            // For example, a start on the 15th with 1 month ends on the 14th of the next month,
            // and 30 days starting on the 1st ends on the 30th.
            cl.add(Calendar.DAY_OF_MONTH, -1);
            cl.set(Calendar.MILLISECOND, 999);
            cl.set(Calendar.HOUR_OF_DAY, 23);
            cl.set(Calendar.MINUTE, 59);
            cl.set(Calendar.SECOND, 59);
            rmap.put("ed", df.format(cl.getTime()));
            ruleList.add(rmap);
        }
        returnMap.put("ruleList", ruleList);
        return returnMap;
    }

    private Map<String, Object> doQueryRechargeRule(CarparkPassport passport, CarparkPassportType passportType) throws Exception {
        if (passport.getForbid_online_pay() != null && passport.getForbid_online_pay() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被管理员禁止在线延期,请到管理处处理");
        } //不能在线续期
        // Unlike the monthly renewal query, this stored value query does not check start date or
        // deadline. Only the forbid flag and the pass state block it.
        if (passport.getPassport_state() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被列入黑名单,请到管理处处理");
        } //不能在线续期
        if (passport.getPassport_state() == 2) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已办理停用,请到管理处处理");
        } //不能在线续期
        CarparkCarOwner deductCarowner = null;
        // A missing balance is treated as 0.00. It is set on the passport object itself, so later
        // reads in this call see 0.00.
        if (passport.getBalance() == null) {
            passport.setBalance(new BigDecimal("0.00"));
        }
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        List<CarparkRechargeRule> rechargeList = commonDaoService.selectList(
                new SearchParam().setQueryFields(new String[]{"recharge_rule_no", "recharge_quantity", "recharge_unit", "charge_amount"})
                        .addEQ("passport_type_no", passport.getPassport_type_no())
                        .addEQ("car_type_no", passport.getCar_type_no())
                        .addEQ("project_id", project_id)
                        .addEQ("carpark_id", carpark_id)
                        .setOrerbySql("recharge_unit,recharge_quantity"), CarparkRechargeRule.class, null);
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("plateNumber", passport.getRegister_plate());
        returnMap.put("passportNumber", passport.getPassport_number());
        returnMap.put("mediumType", passport.getMedium_type().toString());
        returnMap.put("passType", passportType.getPass_type().toString());
        returnMap.put("passTypeNo", passportType.getPassport_type_no());
        returnMap.put("passTypeName", passportType.getPassport_type_name());
        returnMap.put("carTypeNo", passport.getCar_type_no());
        CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
        if (carType != null) {
            returnMap.put("carTypeName", carType.getCar_type_name());
        }
        returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
        if (deductCarowner == null) {
            returnMap.put("beforeBlance", passport.getBalance().toString());
            returnMap.put("deductAccountName", "本车牌");
        }
        if (rechargeList == null || rechargeList.isEmpty()) {
            return returnMap;
        }
        List<Map<String, String>> ruleList = new ArrayList<>(rechargeList.size());
        for (CarparkRechargeRule r : rechargeList) {
            if (r.getCharge_amount() == null || r.getCharge_amount().doubleValue() <= 0 ||
                    (r.getRecharge_quantity() == null || r.getRecharge_quantity() <= 0)) {
                continue;
            }
            Map<String, String> rmap = new HashMap<>();
            rmap.put("no", r.getRecharge_rule_no());
            // Recharge quantity is stored in hundredths. For example, 5000 is shown as 50.00.
            BigDecimal qy = (new BigDecimal(((double) r.getRecharge_quantity()) / 100)).setScale(2,
                    BigDecimal.ROUND_HALF_UP);
            rmap.put("qy", qy.toString());
            rmap.put("am", r.getCharge_amount().toString());
            // fm is the balance after the recharge. For example, a balance of 12.50 plus a
            // quantity of 50.00 gives 62.50.
            rmap.put("fm", passport.getBalance().add(qy).toString());
            ruleList.add(rmap);
        }
        returnMap.put("ruleList", ruleList);
        return returnMap;
    }

}
