package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkCloudOrderMessage;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService{

    private static KeyLockManager keyLockManager = new KeyLockManager();

    //查询包月/充值规则
    @Override
    public Map<String, Object> queryPreFeeRule(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        String plateNumber = paramMap.get("plateNumber");
        String passportNumber = paramMap.get("passportNumber");
        String mediumType = paramMap.get("mediumType");
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        CarparkPassport passport = null;
        // The lookup order here must match the one in mothFeePaySuccess, so that the queried card
        // and the paid card are the same one.
        if(plateNumber != null && plateNumber.length() > 0) {
            //虚拟卡必须使用车牌号进行查询。
            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", plateNumber).addEQ("medium_type", 6).setOrerbySql("created_time DESC"),CarparkPassport.class);
            //如果虚拟卡找不到，则按车牌查找一下。
            if(passport == null) {
                passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                        .addEQ("project_id", project_id).addEQ("register_plate", plateNumber).setOrerbySql("created_time DESC"),CarparkPassport.class);
            }
            if(passport == null) {
                return CloudResultResponse.createResponse("501", "车牌号："+plateNumber+" 未注册");
            }
        }else if(passportNumber != null && passportNumber.length() > 0 && mediumType != null && mediumType.length() > 0) {
            Integer medium_type = null;
            try {
                medium_type = Integer.valueOf(mediumType);
            } catch (Exception ex) {
                return CloudResultResponse.createResponse("403", "mediumType 错误");
            }

            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", passportNumber).addEQ("medium_type", medium_type).setOrerbySql("created_time DESC"),CarparkPassport.class);
            if(passport == null) {
                return CloudResultResponse.createResponse("501", "卡号："+passportNumber+" 未注册");
            }
        }else {
            return CloudResultResponse.createResponse("403", "服务器参数错误，缺少车牌号");
        }
        // The passport type decides which rule is returned: pass type 2 gets the monthly rule and
        // pass type 1 gets the recharge rule. Any other type is refused.
        CarparkPassportType passportType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
        if(passportType == null) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate()+" 的车牌类型丢失~!");
        }
        if(passportType.getPass_type().intValue() == 2) {//包月
            return doQueryMonthRule(passport,passportType);
        }
        if(passportType.getPass_type().intValue() == 1) {//充值
            return doQueryRechargeRule(passport,passportType);
        }
        return CloudResultResponse.createResponse("403", passport.getRegister_plate()+"["+passportType.getPassport_type_name()+"] 不是充值延期类型，无法进行充值延期操作");
    }

    //包月费用已经支付成功，延长卡片有效期并记录交易。
    @Override
    public Map<String, Object> mothFeePaySuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        //参数校验
        String cloudOrderNo = paramMap.get("cloudOrderNo");//车场平台的订单号
        if(cloudOrderNo == null || cloudOrderNo.length() == 0) {
            return CloudResultResponse.createResponse("403", "缺少订单号");
        }

        // A missing payAmount fails here with an exception rather than a 403 response.
        BigDecimal payAmount = new BigDecimal(paramMap.get("payAmount"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date payTime = df.parse(paramMap.get("payTime"));
        Integer payMethod =Integer.valueOf(paramMap.get("payMethod"));
        Integer payScene =Integer.valueOf(paramMap.get("payScene"));
        Integer chargeOrg =Integer.valueOf(paramMap.get("chargeOrg"));
        Integer payEntry =Integer.valueOf(paramMap.get("payEntry"));
        String parkId = paramMap.get("parkId");
        int quantity = Integer.valueOf(paramMap.get("quantity"));
        int unit = Integer.parseInt(paramMap.get("unit"));//天，月，年

        // Only the sign is checked. A missing or malformed payAmount, payTime or integer field
        // throws above, before any response is built.
        if(payAmount.doubleValue() < 0) {
            return CloudResultResponse.createResponse("403", "支付金额小于0");
        }
        // Zero is accepted. With zero the deadline is set to the end of the day before the start
        // date.
        if(quantity < 0) {
            return CloudResultResponse.createResponse("403", "延期周期小于0");
        }

        // The unit maps 1 to days, 2 to months and 3 to years. Any other value is rejected before
        // the card is looked up.
        int addUnit = -1;
        if(unit == 1) {//1：天
            addUnit = Calendar.DAY_OF_YEAR;
        }else if(unit == 2) {//2：月
            addUnit = Calendar.MONTH;
        }else if(unit == 3) {//3：年
            addUnit = Calendar.YEAR;
        }else {
            return CloudResultResponse.createResponse("403", "未知的延期单位: "+unit);
        }


        String plateNumber = paramMap.get("plateNumber");
        String passportNumber = paramMap.get("passportNumber");
        String mediumType = paramMap.get("mediumType");

        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        CarparkPassport passport = null;
        // A plate is tried first as the number of a virtual card (medium type 6), then as a
        // registered plate. In each case the newest created_time wins when several rows match.
        if(plateNumber != null && plateNumber.length() > 0) {
            //虚拟卡必须使用车牌号进行查询。
            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", plateNumber).addEQ("medium_type", 6).setOrerbySql("created_time DESC"),CarparkPassport.class);
            //如果虚拟卡找不到，则按车牌查找一下。
            if(passport == null) {
                passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                        .addEQ("project_id", project_id).addEQ("register_plate", plateNumber).setOrerbySql("created_time DESC"),CarparkPassport.class);
            }
        }else if(passportNumber != null && passportNumber.length() > 0 && mediumType != null && mediumType.length() > 0) {
            Integer medium_type = null;
            try {
                medium_type = Integer.valueOf(mediumType);
            } catch (Exception ex) {
                return CloudResultResponse.createResponse("403", "mediumType 错误");
            }

            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", passportNumber).addEQ("medium_type", medium_type).setOrerbySql("created_time DESC"),CarparkPassport.class);
        }else {
            return CloudResultResponse.createResponse("403", "缺少车牌/卡号");
        }
        // An unknown card is answered with success rather than an error. The payment message is
        // logged and dropped instead of being retried by the platform.
        if(passport == null) {
            ServiceLog.getLog().warn("注册车牌/卡无法找到，这将丢弃支付成功消息: "+paramMap);
            return CloudResultResponse.createSuccessResponse();//既然找不到当前注册信息，就不必通知云平台超时。
        }

        Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        // This lookup is not checked for null, unlike in queryPreFeeRule. A card whose type is
        // missing from the cache fails further down.
        CarparkPassportType passportType = passportTypeMap.get(passport.getPassport_type_no());

        Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
        // The car type may be absent. In that case the transaction is saved without a car type
        // name.
        CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());

        ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

        CarparkTransaction trans = null;
        CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
/******************************************
 * 这里注意了，这个函数是多线程的，其中有这么一段“先插入数据库”，“再做其他逻辑”，
 * 最后“返回结果”给服务器。
 * 插入数据库只能包管一致性，但是如果两条相同的消息，同时到达服务器。
 * 他会检查到库里没有这条数据，于是两个处理都进行了一次包月。
 * 为了保证这个方法的单次，拿这台服务器的卡片ID进行加锁~
 */
        Object lock = keyLockManager.getLock("cloudOrderNO+"+passport.getId().toString());
        // The lock is taken per passport id, not per order number, so two different orders for the
        // same card also run one at a time. That keeps the deadline read from the passport and the
        // update from interleaving between them.
        try {
            synchronized(lock) {
                // The duplicate check keys on parkId plus order number. If parkId is absent the
                // name becomes "null.mothFeePaySuccess", and all such messages share one
                // namespace.
                String sname = parkId+".mothFeePaySuccess";//要添加车场编号，防止几个车场对接后，订单号重复。
                CarparkCloudOrderMessage message = (CarparkCloudOrderMessage) daoService.selectOne(new SearchParam()
                        .addEQ("order_no", cloudOrderNo).addEQ("name", sname), CarparkCloudOrderMessage.class);
                // Only the first message for an order extends the card. A repeat falls to the else
                // branch and still returns success, so the platform stops resending it.
                if(message == null) {
                    // Milliseconds are cleared so the stored created times hold whole seconds.
                    Calendar cl = Calendar.getInstance();
                    cl.set(Calendar.MILLISECOND, 0);
                    Date now = cl.getTime();

                    // The message row, the transaction and the new deadline go in one session and
                    // commit together. A failure rolls all three back, so no order row is left
                    // behind to block a retry.
                    SqlSession session = daoService.openSqlSession();
                    try {
                        //添加Msg
                        message = new CarparkCloudOrderMessage();
                        message.setCarpark_id(carpark_id);
                        message.setCreated_time(now);
                        message.setId(daoService.getSequece("ck_common_seq"));
                        message.setName(sname);
                        message.setOrder_no(cloudOrderNo);
                        message.setProject_id(project_id);

                        //判断卡片当前过期时间
                        Date startDate = null;

                        //先初始化到当天的零点，后面再加
                        cl = Calendar.getInstance();
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        Date today = cl.getTime();
                        startDate = today;
                        // A card with no deadline starts from today's midnight.
                        if(passport.getDeadline() != null) {

                            // Once the deadline has passed, the start date depends on the
                            // DELAYED_START_TIME strategy of the passport type.
                            if(passport.getDeadline().before(today)) {//有效期已经过期了
                                String startTimeStrategy = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passport.getPassport_type_no(), "DELAYED_START_TIME");
                                if("1".equals(startTimeStrategy)) {//有效期第二天开始
                                    //过期第二天开始算。
                                    cl.setTime(passport.getDeadline());
                                    cl.set(Calendar.MILLISECOND, 0);
                                    cl.set(Calendar.SECOND, 0);
                                    cl.set(Calendar.MINUTE, 0);
                                    cl.set(Calendar.HOUR_OF_DAY, 0);
                                    cl.add(Calendar.DATE, 1);
                                    startDate = cl.getTime();
                                }else {//按内场在场记录的进场时间决定开始日期。
                                    // With any other strategy the start date comes from the
                                    // level-1 presence record. If no earlier-dated entry is found,
                                    // startDate stays today.
                                    CarparkPresenceRecord record = (CarparkPresenceRecord) commonDaoService.selectOne(new SearchParam().setQueryFields("enter_time")//
                                            .addEQ("passport_number", passport.getPassport_number()).addEQ("medium_type", passport.getMedium_type())
                                            .addEQ("area_level", 1)
                                            .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),CarparkPresenceRecord.class);
                                    if(record != null && record.getEnter_time() != null && record.getEnter_time().before(today)) {
                                        // The car entered before the old deadline, so the days it
                                        // already covered are not charged again. The new period
                                        // starts the day after the deadline.
                                        if(record.getEnter_time().before(passport.getDeadline())) {//小于过期时间，还是以过期时间为基础
                                            //过期第二天开始算。
                                            cl.setTime(passport.getDeadline());
                                            cl.set(Calendar.MILLISECOND, 0);
                                            cl.set(Calendar.SECOND, 0);
                                            cl.set(Calendar.MINUTE, 0);
                                            cl.set(Calendar.HOUR_OF_DAY, 0);
                                            cl.add(Calendar.DATE, 1);
                                            startDate = cl.getTime();
                                        }else {
                                            //从进场当天开始算。
                                            cl.setTime(record.getEnter_time());
                                            cl.set(Calendar.MILLISECOND, 0);
                                            cl.set(Calendar.SECOND, 0);
                                            cl.set(Calendar.MINUTE, 0);
                                            cl.set(Calendar.HOUR_OF_DAY, 0);
                                            startDate = cl.getTime();
                                        }
                                    }
                                }
                            }else {//有效期未过期，就是下一天开始。
                                cl.setTime(passport.getDeadline());
                                cl.set(Calendar.MILLISECOND, 0);
                                cl.set(Calendar.SECOND, 0);
                                cl.set(Calendar.MINUTE, 0);
                                cl.set(Calendar.HOUR_OF_DAY, 0);
                                cl.add(Calendar.DATE, 1);
                                startDate = cl.getTime();
                            }
                        }



                        // The end date is the start plus quantity units, minus one day, at
                        // 23:59:59.999. For example, a start of Jan 31 with one month gives Feb 28
                        // (or Feb 29) 23:59:59.999, because Calendar clamps the day of the month.
                        // A quantity of 0 gives the day before the start.
                        cl.setTime(startDate);
                        cl.add(addUnit, quantity);
                        // Without the minus one day, the period would run one day too long,
                        // because the start day itself already counts.
                        cl.add(Calendar.DAY_OF_YEAR, -1);
                        cl.set(Calendar.MILLISECOND, 999);
                        cl.set(Calendar.HOUR_OF_DAY, 23);
                        cl.set(Calendar.MINUTE, 59);
                        cl.set(Calendar.SECOND, 59);
                        Date endDate = cl.getTime();

                        //更新卡片有效时间，并插入延期记录。
                        trans = new CarparkTransaction();
                        // Service type 3 and the USER_SELF operator below mark the record as a
                        // self-service renewal rather than a desk operation.
                        trans.setService_type(3);

                        trans.setStart_date(startDate);
                        trans.setEnd_date(endDate);
                        // The old deadline is kept on the transaction so the previous validity can
                        // be seen from the record.
                        trans.setValid_date_before(passport.getDeadline());
                        trans.setTran_quantity(quantity);
                        trans.setTran_unit(unit);
                        trans.setTran_des("self-service charging");
                        trans.setTran_type(0);

                        //车牌内容
                        trans.setPlate_number(passport.getRegister_plate());
                        //卡片内容
                        trans.setPassport_no(passport.getPassport_no());
                        trans.setPassport_number(passport.getPassport_number());
                        trans.setMedium_type(passport.getMedium_type());

                        //车牌类型
                        trans.setPass_type(passportType.getPass_type());
                        trans.setPassport_type_no(passportType.getPassport_type_no());
                        trans.setPassport_type_name(passportType.getPassport_type_name());

                        //车辆类型
                        trans.setCar_type_no(passport.getCar_type_no());
                        if(carType != null) {
                            trans.setCar_type_name(carType.getCar_type_name());
                        }

                        //支付信息
                        trans.setTran_money(payAmount);
                        trans.setTran_time(payTime);
                        trans.setPay_method(payMethod);
                        trans.setPay_scene(payScene);
                        trans.setCharge_org(chargeOrg);
                        trans.setPay_entry(payEntry);
                        trans.setTran_channel_no(null);//渠道号
                        trans.setTran_channel_name(null);//渠道名称

                        //无对应的进场记录
                        trans.setEnter_record_no(null);
                        trans.setEnter_time(null);
                        //操作人员
                        trans.setOperate_user_code("USER_SELF");
                        trans.setOperate_user_name(Constants.getUserSelfName());
                        //出场收费其他项暂无
                        trans.setShould_charge(null);
                        trans.setDiscount_money(null);
                        //设置交班单号和主机
                        CarparkHost host = ServiceUtil.getServiceContext().getLocalHost();
                        // Without a local host the host number is saved as an empty string, while
                        // the name is saved as null.
                        trans.setHost_no(host == null ? "" : host.getHost_no());
                        trans.setHost_name(host == null ? null : host.getHost_name());
                        trans.setDuty_no("0");

                        //时间 ID
                        trans.setCreated_time(now);
                        trans.setCarpark_id(carpark_id);
                        trans.setProject_id(project_id);

                        //设置车主信息
                        trans.setTran_user_no(passport.getCar_owner_no());
                        if(passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
                            CarparkCarOwner owner = (CarparkCarOwner) commonDaoService.selectOne(new SearchParam()//
                                    .setQueryFields("car_owner_no","car_owner_name").addEQ("car_owner_no", passport.getCar_owner_no())//
                                    .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),CarparkCarOwner.class);
                            if(owner != null) {
                                trans.setTran_user_name(owner.getCar_owner_name());
                            }
                        }
                        //设置交易ID
                        long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
                        trans.setId(tranId);
                        trans.setTansaction_no("C"+trans.getId().toString());
                        //-------------------------------保存数据--------------------------------
                        daoService.insert(session, message);
                        daoService.insert(session, trans);
                        CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkPassport.class));
                        updateP.addEQ("id",passport.getId());
                        updateP.addUpdate("last_updated_time", now);
                        updateP.addUpdate("deadline", endDate);
                        daoService.update(session, updateP);
                        session.commit();
                    }catch(Exception ex) {
                        session.rollback();
                        throw ex;
                    }finally {
                        session.close();
                    }
                }else {
                    //收到重复支付消息，可以直接返回成功表示收到了。
                    ServiceLog.getLog().warn("收到重复支付消息："+paramMap+",丢弃!");
                }
            }
        }finally {
            // Release runs even when the insert throws, so a failed payment never leaves the
            // card's lock held for later messages.
            keyLockManager.releaseLock(lock);
        }

        return CloudResultResponse.createSuccessResponse();
    }
}
