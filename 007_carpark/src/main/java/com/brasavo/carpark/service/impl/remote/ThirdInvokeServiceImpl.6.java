package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Handlers for third-party API calls.
 */
@Service
public class ThirdInvokeServiceImpl
        implements ThirdInvokeService {

    /**
     * Deletes the passport bound to register_plate and, if it was the owner's last passport, the
     * car owner as well. Always answers SUCCESS once the plate is present, even when no passport
     * matched, so repeated calls give the same result.
     */
    @Override
    @ThirdApiService
    public void delRegisterPlate(Map<String, String> paramMap,
                                 PrintWriter writer) {
        String register_plate = paramMap.get("register_plate");
        if (register_plate == null || register_plate.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: register_plate");
            return;
        }
        // Plates are matched in upper case, so a lower-case input such as "ab123" finds a stored
        // "AB123".
        register_plate = register_plate.toUpperCase();
        CommonDaoService daoService
                = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        String passportTableName
                = daoService.getTableName(CarparkPassport.class);
        // selectOne returns a single row, so only one passport per plate is removed per call.
        CarparkPassport passport = (CarparkPassport) daoService.selectOne(new SearchParam(passportTableName).addEQ("register_plate", register_plate), CarparkPassport.class);
        if (passport != null) {
            daoService.delete(new SearchParam(passportTableName).addEQ("id", passport.getId()));
            // The owner row is removed only after the passport delete, so the count below no
            // longer includes this passport. Swapping the order would leave the owner in place.
            if (passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
                long count = daoService.selectCount(new SearchParam(passportTableName).addEQ("car_owner_no", passport.getCar_owner_no()));
                // A zero count means no passport still refers to this owner, so the owner record
                // would otherwise be left with nothing pointing to it.
                if (count == 0) {
                    String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
                    daoService.delete(new SearchParam(carOwnerTableName).addEQ("car_owner_no", passport.getCar_owner_no()));
                }
            }
            // 记录操作日志
            StringBuilder op_des = new StringBuilder(128);
            op_des.append("第三方系统调用删除注册车牌！");
            // Medium type 6 logs the passport number as a plate, and every other type logs it as a
            // card number, adding the bound plate when there is one.
            if (passport.getMedium_type() == 6) {
                op_des.append("车牌:").append(passport.getPassport_number());
            } else {
                op_des.append("卡号:").append(passport.getPassport_number());
                if (passport.getRegister_plate() != null && passport.getRegister_plate().length() > 0) {
                    op_des.append(",绑定车牌:").append(passport.getRegister_plate());
                }
            }
            // Type and car-type names come from the config cache. A number missing from the cache
            // just leaves that part out of the log text.
            Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
            CarparkPassportType passportType1 = passportTypeMap.get(passport.getPassport_type_no());

            Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
            CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());
            
            if(passportType1!=null){
               op_des.append("类型:").append(passportType1.getPassport_type_name());
            }
            if(carType!=null){
                op_des.append("车型:").append(carType.getCar_type_name());
            }
            CarparkOperationLog opLog = new CarparkOperationLog();
            opLog.setOp_cat(Constants.LOG_OP_CAT_1);
            opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_7);
            opLog.setOp_time(ServiceUtil.getNow());
            // The description is cut to 500 characters before it is stored.
            opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
            opLog.setOp_user_code("OHTER_SYS");
            opLog.setOp_user_name("其他系统");
            opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
            opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
            ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            // The log id comes from the local record sequence and not from the DAO sequence used
            // for config rows.
            opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
            daoService.insert(opLog);
        }

        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", "SUCCESS");
        dataMap.put("msg", "操作成功");
        writer.print(GsonBuilder.create().toJson(dataMap));
    }

    /**
     * Forwards the fee query to the cloud message service and turns its response code into this
     * API's format.
     */
    @Override
    @ThirdApiService
    public void queryTempFee(Map<String, String> paramMap,
                             PrintWriter writer) {
        String plateNumber = paramMap.get("plateNumber");
        if (plateNumber == null || plateNumber.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: plateNumber");
            return;
        }
        // The upper-cased plate is written back into paramMap, so the caller's map is changed and
        // the forwarded query sees the normalised plate.
        paramMap.put("plateNumber", plateNumber.toUpperCase());
        String queryEndTime = paramMap.get("queryEndTime");
        // queryEndTime is optional. It is only parsed to check its format, and the original string
        // is forwarded as it is.
        if (queryEndTime!=null && queryEndTime.length() > 0) {
            try {
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(queryEndTime);
            } catch (Exception ex) {
                printErr(writer, "PARAM_ERROR", "日期格式错误: " + queryEndTime + "，应该为 yyyy-MM-dd HH:mm:ss");
                return;
            }
        }

        CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
        Map<String, Object> resultMap = cloudMsgService.queryTempFee(paramMap, new HashMap<>());
        // responseMsg and responseCode are removed so they are not copied into the payload. A
        // cloud code of "0" is success, and any other code is passed through with its message.
        String errMsg = (String) resultMap.remove("responseMsg");
        String respCode = (String) resultMap.remove("responseCode");
        boolean success = "0".equals(respCode);
        if (success) {
            respCode = "SUCCESS";
            errMsg = "操作成功";
        }
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", respCode);
        dataMap.put("msg", errMsg);
        // Result fields are added only on success, so a failed response carries just code and msg.
        if (success) {
            dataMap.putAll(resultMap);
        }
        writer.print(GsonBuilder.create().toJson(dataMap));
    }

    /**
     * Records a temporary-fee payment. Every required field is checked first, payMethod and
     * payScene are registered locally if the config cache lacks them, and the payment is then
     * passed to the cloud service for local handling.
     */
    @Override
    @ThirdApiService
    public void tempFeePaySuccess(Map<String,
                                               String> paramMap,
                                  PrintWriter writer) {
        String cloudOrderNo = paramMap.get("cloudOrderNo");
        if (cloudOrderNo == null || cloudOrderNo.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: cloudOrderNo");
            return;
        }
        String payAmount = paramMap.get("payAmount");
        if (payAmount == null || payAmount.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payAmount");
            return;
        }
        String payTime = paramMap.get("payTime");
        if (payTime == null || payTime.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payTime");
            return;
        }
        String _payMethod = paramMap.get("payMethod");
        if (_payMethod == null || _payMethod.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payMethod");
            return;
        }
        String _payScene = paramMap.get("payScene");
        if (_payScene == null || _payScene.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payScene");
            return;
        }
        String outOrderNo = paramMap.get("outOrderNo");
        if (outOrderNo == null || outOrderNo.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: outOrderNo");
            return;
        }
        try {
            BigDecimal bg = new BigDecimal(payAmount);
            // Compared as a double, so "0.00" and negative amounts are rejected. Non-numeric text
            // fails in the BigDecimal constructor and is caught below.
            if (bg.doubleValue() <= 0) {
                printErr(writer, "PARAM_ERROR", "无效参数payAmount：" + payAmount + ", 支付金额必须大于0");
                return;
            }
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数payAmount：" + payAmount);
            return;
        }
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(payTime);
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数：payTime:" + payTime + ", 格式错误！应该为： yyyy-MM-dd HH:mm:ss");
            return;
        }

        int payMethod;
        try {
            payMethod = Integer.parseInt(_payMethod);
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payMethod:" + _payMethod);
            return;
        }
        // The code must be both an integer and a key of the pay-method map. A number that parses
        // but is not listed is rejected the same way.
        String payMethodName = (String) Constants.createPayMethodMap().get(payMethod);
        if (payMethodName == null || payMethodName.length() == 0) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payMethod:" + _payMethod);
            return;
        }

        int payScene;
        try {
            payScene = Integer.parseInt(_payScene);
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payScene:" + _payScene);
            return;
        }
        String paySceneName = (String) Constants.createAllPaySceneMap().get(payScene);
        if (paySceneName == null || paySceneName.length() == 0) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payScene:" + _payScene);
            return;
        }
        // 如果payMethod或者payScene本地不存在，同步入库本地
        try {
            // Only the config cache is checked. The table is then queried by type 0, key and
            // carpark, so a row that exists in the table but is missing from the cache is not
            // inserted twice.
            if (!ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().containsKey(payMethod)) {
                CommonDaoService daoService
                        = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                CarparkTranConfig config = (CarparkTranConfig) daoService.selectOne(
                        new SearchParam()
                                .addEQ("tran_config_type", 0)
                                .addEQ("tran_config_key", payMethod)
                                .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
                        CarparkTranConfig.class);
                if (config == null) {
                    config = new CarparkTranConfig();
                    config.setTran_config_key(payMethod);
                    config.setTran_config_type(0);
                    config.setTran_config_value(payMethodName);
                    config.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                    config.setCreated_time(ServiceUtil.getNow());
                    // Config ids come from ck_common_seq, and the created and last-updated times
                    // start out equal.
                    config.setId(daoService.getSequece("ck_common_seq"));
                    config.setLast_updated_time(config.getCreated_time());
                    config.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                    daoService.insert(config);
                }
            }

            // Same registration as above for pay scenes, using tran_config_type 1.
            if (!ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().containsKey(payScene)) {
                CommonDaoService daoService
                        = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                CarparkTranConfig config = (CarparkTranConfig) daoService.selectOne(
                        new SearchParam()
                                .addEQ("tran_config_type", 1)
                                .addEQ("tran_config_key", payScene)
                                .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
                        CarparkTranConfig.class);
                if (config == null) {
                    config = new CarparkTranConfig();
                    config.setTran_config_key(payScene);
                    config.setTran_config_type(1);
                    config.setTran_config_value(paySceneName);
                    config.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                    config.setCreated_time(ServiceUtil.getNow());
                    config.setId(daoService.getSequece("ck_common_seq"));
                    config.setLast_updated_time(config.getCreated_time());
                    config.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                    daoService.insert(config);
                }
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn(ex.getMessage(), ex);
        }

        // A copy is made so the added fields are not written into the caller's map. These puts
        // override any parkId, chargeOrg or payEntry supplied by the caller.
        Map<String, String> paramMapx = new HashMap<>();
        paramMapx.putAll(paramMap);
        paramMapx.put("parkId", String.valueOf(ServiceUtil.getServiceContext().getCarparkId()));
        paramMapx.put("chargeOrg", String.valueOf(0));
        paramMapx.put("payEntry", String.valueOf(2));
        CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
        Map<String, Object> context = new HashMap<>();
        // LOCAL_HANDLE marks the call for the cloud service as a local handling request.
        context.put("LOCAL_HANDLE", Boolean.TRUE);
        Map<String, Object> resultMap = cloudMsgService.tempFeePaySuccess(paramMapx, context);
        String errMsg = (String) resultMap.remove("responseMsg");
        String respCode = (String) resultMap.remove("responseCode");
        boolean success = "0".equals(respCode);
        if (success) {
            respCode = "SUCCESS";
            errMsg = "操作成功";
        }
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", respCode);
        dataMap.put("msg", errMsg);
        writer.print(GsonBuilder.create().toJson(dataMap));
    }

    /**
     * Lists presence records ordered by enter_time, filtered by plate, channel, passport type, car
     * type, pass type and an entry-time range. All filters are optional, so an empty map returns
     * every record a page at a time.
     */
    @Override
    @ThirdApiService
    public void queryPresenceRecord(Map<String,
                                                 String> paramMap,
                                    PrintWriter writer) {
        CommonDaoService daoService
                = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        SearchParam sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
        String _enter_plate = paramMap.get("enter_plate");
        if (_enter_plate != null && _enter_plate.length() > 0) {
            sp.addEQ("enter_plate", _enter_plate.toUpperCase());
        }
        setStringQuery(sp, paramMap, "channel_nos", "enter_channel_no", true);
        setStringQuery(sp, paramMap, "passport_type_nos", "passport_type_no", true);
        setStringQuery(sp, paramMap, "car_type_nos", "enter_car_type_no", true);
        setIntQuery(sp, paramMap, "pass_type", "pass_type");
        Date d_begin;
        // The begin parameter is read under the key "entertTimeBegin", spelled as shown. Callers
        // must send that exact key.
        d_begin = getDate(paramMap, "entertTimeBegin", true);
        if (d_begin != null) {
            sp.addGTE("enter_time", d_begin);
        }
        Date d_end = getDate(paramMap, "enterTimeEnd", true);
        if (d_end != null) {
            sp.addLTE("enter_time", d_end);
        }
        sp.setOrder_by("enter_time");
        Pagination pagination = getPagination(paramMap);

        int gotoPage = pagination.getGotoPage();
        List<Map<String, Object>> recordList = daoService.selectList(sp, pagination);
        // When the requested page is beyond the last page, rows are dropped and the requested page
        // number is kept. For example, asking for page 9 of 3 returns an empty list with
        // currentPage 9.
        if (recordList != null && !recordList.isEmpty() && gotoPage > pagination.getTotalPages()) {
            recordList = new LinkedList<>();
            pagination.setGotoPage(gotoPage);
            pagination.setCurrentPage(gotoPage);
        }
        List<Map<String, Object>> dataList = new LinkedList<>();
        if (recordList != null && !recordList.isEmpty()) {
            for (Map<String, Object> dataMap : recordList) {
                setPassRecordPicPath(dataMap);
                dataList.add(ServiceUtil.toStringMap(dataMap, null));
            }
        }
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", "SUCCESS");
        dataMap.put("msg", "操作成功");
        // All paging numbers are sent as strings.
        dataMap.put("recordsCount", String.valueOf(pagination.getRecordsCount()));
        dataMap.put("totalPages", String.valueOf(pagination.getTotalPages()));
        dataMap.put("pageSize", String.valueOf(pagination.getPageSize()));
        dataMap.put("currentPage", String.valueOf(pagination.getCurrentPage()));
        dataMap.put("data", dataList);
        writer.print(GsonBuilder.create().toJson(dataMap));
    }


}
