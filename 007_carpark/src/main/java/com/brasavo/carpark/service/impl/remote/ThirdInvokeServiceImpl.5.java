package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.ValidateUtil;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * 第三方系统合作管理
 */
@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService {

    /**
     * 修改登记的车辆信息
     * @param paramMap
     * @param writer
     */
    @ThirdApiService
    @Override
    public void modifyRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
        String register_plate = paramMap.get("register_plate");
        int logType = Constants.LOG_OP_TYPE_CAT_1_2;

        if(register_plate == null || register_plate.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: register_plate");
            return;
        }
        register_plate = register_plate.toUpperCase();
        CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        String passportTableName = daoService.getTableName(CarparkPassport.class);
        CarparkPassport passport = (CarparkPassport)daoService.selectOne(new SearchParam(passportTableName).addEQ("register_plate", register_plate ), CarparkPassport.class);
        if(passport == null) {
            printErr(writer, "PLATE_NOT_FOUND", "车牌号：" + register_plate + "不存在");
            return;
        }

        StringBuilder op_des = new StringBuilder(128);
        op_des.append("第三方系统调用修改,");
        if(passport.getMedium_type().intValue() == 6) {
            op_des.append("车牌:").append(passport.getPassport_number());
        } else {
            op_des.append("卡号:").append(passport.getPassport_number());
        }

        CommonParam updatePassport = new CommonParam(passportTableName);

        Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();


        //参数检查车型
        String car_type_no = paramMap.get("car_type_no");
        if(car_type_no != null && car_type_no.length() > 0) {
            CarparkCarType carType = carparkTypeMap.get(car_type_no);
            if(carType == null) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: car_type_no:" + car_type_no);
                return;
            }
            if(!car_type_no.equals(passport.getCar_type_no())) {
                updatePassport.addUpdate("car_type_no", car_type_no);
                op_des.append(",修改车型为:").append(carType.getCar_type_name());
            }
        }

        //参数检查车牌/卡类型
        String passport_type_no = paramMap.get("passport_type_no");
        if(passport_type_no != null && passport_type_no.length() > 0) {
            CarparkPassportType passportType = passportTypeTypeMap.get(passport_type_no);
            if(passportType == null) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_type_no:" + passport_type_no);
                return;
            }
            if(!passport_type_no.equals(passport.getPassport_type_no())) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改车牌/卡类型");
                    return;
                }

                updatePassport.addUpdate("passport_type_no", passport_type_no);
                op_des.append(",修改类型为:").append(passportType.getPassport_type_name());
            }
        }

        //参数检查车开始日期
        String _start_date = paramMap.get("start_date");
        if(_start_date != null && _start_date.length() > 0) {
            Date start_date = null;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Input longer than 10 characters is first tried as a full timestamp; if that parse
            // fails, start_date stays null and the length check below rejects it, because only a
            // 10-character value may take the date-only path.
            if(_start_date.length() > 10) {
                try {
                    start_date = df.parse(_start_date);
                } catch (Exception ex) {}
            }
            if(start_date == null)
            {
                if(_start_date.length() != 10) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:" + _start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
                    return;
                }
                try {
                    // A date-only start value becomes midnight, so "2024-03-01" is stored as
                    // 2024-03-01 00:00:00.
                    start_date = df.parse(_start_date + " 00:00:00");
                } catch (Exception ex) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:" + _start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
                    return;
                }
            }

            // The update and the state check run only when the value actually differs, so
            // resending the current value is accepted even when passport_state is not 0.
            if(passport.getStart_date() == null || passport.getStart_date().getTime() != start_date.getTime()) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改启用或开始日期");
                    return;
                }

                updatePassport.addUpdate("start_date", start_date);
                op_des.append(",修改启用日期为:").append(_start_date);
            }
        }

        //参数检查车截止日期
        String _deadline = paramMap.get("deadline");
        if(_deadline != null && _deadline.length() > 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date deadline = null;
            try {
                if(_deadline.length() > 10) {
                    deadline = df.parse(_deadline);
                }
            } catch (Exception ex) {}

            if(deadline == null) {
                if(_deadline.length() != 10) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:" + _deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss");
                    return;
                }
                try {
                    // A date-only value is taken as the end of that day, 23:59:59, so the pass
                    // stays valid through the whole last day; start_date instead uses 00:00:00.
                    deadline = df.parse(_deadline + " 23:59:59");
                } catch (Exception ex) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:" + _deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss");
                    return;
                }
            }

            if(passport.getDeadline() == null || passport.getDeadline().getTime() != deadline.getTime()) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改有效期限");
                    return;
                }

                updatePassport.addUpdate("deadline", deadline);
                op_des.append(",修改有效期为:").append(_deadline);
            }
        }

        //参数检查车余额
        String _balance = paramMap.get("balance");
        if(_balance != null && _balance.length() > 0) {
            BigDecimal balance = null;
            try {
                balance = new BigDecimal(_balance);
            } catch (Exception ex) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: balance:" + _balance + ", 必须是数字");
                return;
            }

            // Comparison goes through doubleValue so that "10" and "10.00" count as equal, whereas
            // BigDecimal.equals would treat them as different because their scales differ.
            if(passport.getBalance() == null || passport.getBalance().doubleValue() != balance.doubleValue()) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改余额");
                    return;
                }

                updatePassport.addUpdate("balance", balance);
                op_des.append(",修改有余额为:").append(_balance);
            }
        }

        //参数检查车通行状态
        String _passport_state = paramMap.get("passport_state");
        if(_passport_state != null && _passport_state.length() > 0) {
            int passport_state;
            try {
                passport_state = Integer.parseInt(_passport_state);
            } catch (Exception ex) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:" + _passport_state);
                return;
            }

            if(passport_state != 1 && passport_state != 0 && passport_state != 2) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:" + _passport_state + ", 新注册的车牌只能取0,1,2");
                return;
            }


            // Only the transitions 2->0, 1->0, 0->2 and 0->1 are allowed; asking for the current
            // state changes nothing and writes no log entry for the state.
            if(passport_state != passport.getPassport_state().intValue()) {
                if(passport_state == 0) {
                    // Re-enabling a stopped pass moves its start forward and extends its validity
                    // by the days that were left between the stop date and the deadline, so
                    // stopped time is not used up.
                    if(passport.getPassport_state().intValue() == 2) {
                        Calendar cl = Calendar.getInstance();
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        Date today = cl.getTime();
                        Date startDate = today;
                        Date stop_date = null;

                        if(passport.getStop_date() != null) {
                            cl.setTime(passport.getStop_date());
                            cl.set(Calendar.MILLISECOND, 0);
                            cl.set(Calendar.SECOND, 0);
                            cl.set(Calendar.MINUTE, 0);
                            cl.set(Calendar.HOUR_OF_DAY, 0);

                            stop_date = cl.getTime();
                            long stop_date_mills = stop_date.getTime();
                            long today_mills = today.getTime();
                            // When re-enabling on or before the stop day, startDate stays today;
                            // otherwise the start is moved back to the entry day of a car still
                            // inside the outer area, if it entered after the stop date, or else to
                            // the stop date itself.
                            if(today_mills > stop_date_mills) {
                                // This looks up the pass's presence record at area_level 1 in this
                                // carpark and project; only its enter_time is read.
                                CarparkPresenceRecord record = (CarparkPresenceRecord)daoService.selectOne(new SearchParam().setQueryFields(new String[]{"enter_time"})
                                        .addEQ("passport_number", passport.getPassport_number())
                                        .addEQ("medium_type", passport.getMedium_type())
                                        .addEQ("area_level", Integer.valueOf(1))
                                        .addEQ("carpark_id", Integer.valueOf(ServiceUtil.getServiceContext().getCarparkId()))
                                        .addEQ("project_id", Integer.valueOf(ServiceUtil.getServiceContext().getProjectId())), CarparkPresenceRecord.class);
                                Date enter_time = null;
                                if(record != null) {
                                    if(record.getEnter_time() != null) {
                                        enter_time = record.getEnter_time();
                                    }
                                }

                                if(enter_time != null) {
                                    cl.setTime(enter_time);
                                    cl.set(Calendar.MILLISECOND, 0);
                                    cl.set(Calendar.SECOND, 0);
                                    cl.set(Calendar.MINUTE, 0);
                                    cl.set(Calendar.HOUR_OF_DAY, 0);

                                    long enter_time_mills = cl.getTimeInMillis();
                                    // An entry time dated after today is ignored, and startDate
                                    // remains today.
                                    if(enter_time_mills <= today_mills) //进场时间合法
                                    {
                                        if(enter_time_mills > stop_date_mills) {
                                            startDate = cl.getTime();
                                        } else {
                                            startDate = stop_date;
                                        }
                                    }
                                }
                            }
                        }

                        // deadline takes priority; valid_date is the fallback, because stopping a
                        // pass copies deadline into valid_date.
                        Date deadLine = null;
                        if(passport.getDeadline() != null) {
                            deadLine = passport.getDeadline();
                        } else if(passport.getValid_date() != null) {
                            deadLine = passport.getValid_date();
                        }

                        Date afterDeadline = null;

                        if(deadLine != null )
                        {
                            // startDate can only be later than stop_date when it was moved forward
                            // above, so only then are the remaining days shifted.
                            if(stop_date != null // 停用时间不为空
                               && startDate.getTime() > stop_date.getTime() //启用时间大于停用时间
                                ) {
                                //当有效时间小于停用时间的时候是原值
                                if(deadLine.getTime() < stop_date.getTime()) {
                                    afterDeadline = deadLine;
                                } else {
                                    cl.setTime(deadLine);
                                    cl.set(Calendar.MILLISECOND, 0);
                                    cl.set(Calendar.SECOND, 0);
                                    cl.set(Calendar.MINUTE, 0);
                                    cl.set(Calendar.HOUR_OF_DAY, 0);
                                    // rdays counts whole days from the stop day to the deadline
                                    // day. Example: stop 03-10, deadline 03-25 gives rdays 15;
                                    // re-enabling on 04-01 gives a new deadline of 04-16.
                                    int rdays = (int)TimeUnit.MILLISECONDS.toDays(cl.getTimeInMillis() - stop_date.getTime());
                                    // A deadline on the stop day itself gives rdays 0 and keeps
                                    // the original value.
                                    if(rdays > 0)
                                    {
                                        cl.setTime(startDate);
                                        cl.add(Calendar.DATE, rdays);
                                        afterDeadline = cl.getTime();
                                    } else {
                                        afterDeadline = deadLine;
                                    }
                                }
                            } else {
                                afterDeadline = deadLine;
                            }
                        }

                        op_des.append("启用车牌/卡");
                        updatePassport.addUpdate("passport_state", Integer.valueOf(0));
                        // This is a raw SET clause with no bound value, so stop_date is cleared
                        // inside the same UPDATE statement.
                        updatePassport.addUpdate("stop_date = NULL");// 只有停用的登记才会停用日期

                        Date newDeadLine = null;
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                        // The new deadline is always pushed to 23:59:59 of its day, to match the
                        // rule used for date-only deadline input.
                        if(afterDeadline != null) {
                            cl.setTime(afterDeadline);
                            cl.set(Calendar.MILLISECOND, 0);
                            cl.set(Calendar.SECOND, 59);
                            cl.set(Calendar.MINUTE, 59);
                            cl.set(Calendar.HOUR_OF_DAY, 23);
                            newDeadLine = cl.getTime();
                        }

                        if(newDeadLine != null) {
                            // This column is keyed "deadLine" here but "deadline" elsewhere in the
                            // method; if deadline was also sent in this request, both keys end up
                            // in the same update.
                            updatePassport.addUpdate("deadLine", newDeadLine);
                        }

                        if(startDate != null) {
                            cl.setTime(startDate);
                            cl.set(Calendar.MILLISECOND, 0);
                            cl.set(Calendar.SECOND, 0);
                            cl.set(Calendar.MINUTE, 0);
                            cl.set(Calendar.HOUR_OF_DAY, 0);
                            startDate = cl.getTime();
                            updatePassport.addUpdate("start_date", startDate);
                        }

                        // startDate is never null at this point, because it starts as today and is
                        // only ever reassigned to non-null dates.
                        op_des.append(",启用日期:").append(df.format(startDate));
                        if(newDeadLine != null)
                        {
                            op_des.append(",启用后有效期:").append(df.format(newDeadLine));
                        }

                        if(passport.getStart_date() != null) {
                            op_des.append(",原启用日期:").append(df.format(passport.getStart_date()));
                        }

                        if(deadLine != null) {
                            op_des.append(",原有效期:").append(df.format(deadLine));
                        }

                        logType = Constants.LOG_OP_TYPE_CAT_1_5;
                    } else {
                        updatePassport.addUpdate("passport_state", Integer.valueOf(0));
                        // A move from state 1 to 0 is logged as a blacklist removal; any other
                        // move to 0 reaches this branch only from a state other than 1 or 2.
                        if(passport.getPassport_state().intValue() == 1) {
                            op_des.append(",被解除黑名单");
                            logType = Constants.LOG_OP_TYPE_CAT_1_3;
                        } else {
                            op_des.append(",被启用");
                        }
                    }
                } else if(passport_state == 2) {
                    // A pass can only be stopped while it is in state 0; stopping it twice or
                    // stopping a blacklisted pass is refused.
                    if(passport.getPassport_state().intValue() != 0)
                    {
                        printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可停用");
                        return;
                    }

                    String _stop_date = paramMap.get("stop_date");
                    Date stop_date = null;
                    if(_stop_date != null && _stop_date.length() > 0) {
                        try {
                            // This date is parsed with the default lenient SimpleDateFormat, so an
                            // out-of-range value such as 2024-02-30 rolls over instead of being
                            // rejected.
                            stop_date = new SimpleDateFormat("yyyy-MM-dd").parse(_stop_date);
                        } catch (Exception ex) {
                            printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: stop_date:" + _stop_date + ", 日期格式错误，应该为yyyy-MM-dd");
                            return;
                        }
                    }

                    // When stop_date is omitted it defaults to midnight today; a date supplied
                    // explicitly is used as given, even if it lies in the past.
                    if(stop_date == null) {
                        Calendar cl = Calendar.getInstance();
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        Date today = cl.getTime();
                        if(stop_date == null || stop_date.before(today)) {  //默认为当天
                            stop_date = today;
                        }
                    }

                    updatePassport.addUpdate("passport_state", Integer.valueOf(2));
                    updatePassport.addUpdate("stop_date", stop_date);

                    if(passport.getDeadline() != null) {
                        // The current deadline is saved into valid_date so that re-enabling can
                        // still compute the days that were left if deadline is later cleared.
                        updatePassport.addUpdate("valid_date", passport.getDeadline()); //停用前的有效期保存到valid_date
                    }

                    op_des.append(",已办理停用业务,停用受理日期:").append(new SimpleDateFormat("yyyy-MM-dd").format(stop_date));
                    logType = Constants.LOG_OP_TYPE_CAT_1_5;
                } else if(passport_state == 1) {
                    // A pass can be blacklisted only from state 0.
                    if(passport.getPassport_state().intValue() != 0)
                    {
                        printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可加入黑名单");
                        return;
                    }

                    updatePassport.addUpdate("passport_state", Integer.valueOf(1));
                    op_des.append(",被加入黑名单");
                    logType = Constants.LOG_OP_TYPE_CAT_1_3;
                }
            }
        }



        //参数检查车主信息
        String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
        CarparkCarOwner carOwner = null;
        // Owner fields are applied only when the pass references an existing owner row; otherwise
        // the owner parameters are silently ignored.
        if(passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
            carOwner = (CarparkCarOwner)daoService.selectOne(new SearchParam(carOwnerTableName).addEQ("car_owner_no", passport.getCar_owner_no()), CarparkCarOwner.class);
        }
        CommonParam updateCarOwnerP = null;
        if(carOwner != null) {
            updateCarOwnerP = new CommonParam(carOwnerTableName);

            String car_owner_name = paramMap.get("car_owner_name");
            if(car_owner_name != null && car_owner_name.length() > 0) {
                // The name is cut to 45 characters before it is compared, so an over-long input
                // that matches the stored prefix causes no update.
                car_owner_name = ServiceUtil.getString(car_owner_name, 45);
                if(!car_owner_name.equals(carOwner.getCar_owner_name()))
                    updateCarOwnerP.addUpdate("car_owner_name", car_owner_name);
            }

            String id_number = paramMap.get("id_number");
            if(id_number != null && id_number.length() > 0) {
                // Any invalid owner field aborts the whole request, so none of the pass changes
                // collected earlier are written either.
                if(!ValidateUtil.isIDCard(id_number)) {
                    printErr(writer, "INVALID_PARAM_ERROR", "身份证号错误:" + id_number);
                    return;
                }
                if(!id_number.equals(carOwner.getId_number()))
                    updateCarOwnerP.addUpdate("id_number", id_number);
            }

            String address = paramMap.get("address");
            if(address != null && address.length() > 0) {
                address = ServiceUtil.getString(address, 200);
                if(!address.equals(carOwner.getAddress())) {
                    updateCarOwnerP.addUpdate("address", address);
                }
            }

            String phone_number = paramMap.get("phone_number");
            if(phone_number != null && phone_number.length() > 0) {
                if(!ValidateUtil.isCellPhone(phone_number)) {
                    printErr(writer, "INVALID_PARAM_ERROR", "手机号错误:" + phone_number);
                    return;
                }
                if(!phone_number.equals(carOwner.getPhone_number())) {
                    updateCarOwnerP.addUpdate("phone_number", phone_number);
                }
            }
        }


        // Every validation runs before anything is written, so an error response always leaves the
        // database unchanged.
        boolean uPassport = updatePassport != null
                && updatePassport.getUpdateKeyValues() != null
                && !updatePassport.getUpdateKeyValues().isEmpty();
        boolean uCarOwner = carOwner != null
                && updateCarOwnerP != null
                && updateCarOwnerP.getUpdateKeyValues() != null
                && !updateCarOwnerP.getUpdateKeyValues().isEmpty();


        if(uPassport || uCarOwner) {
            CarparkOperationLog opLog = null;

            // An operation log entry is written only when the pass changes; owner-only edits are
            // written without one.
            if(uPassport) {
                opLog = new CarparkOperationLog();
                opLog.setOp_cat(Constants.LOG_OP_CAT_1);
                opLog.setOp_type(logType);
                opLog.setOp_time(ServiceUtil.getNow());
                // The description is cut to 500 characters so that it fits the log column.
                opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
                opLog.setOp_user_code("OHTER_SYS");
                opLog.setOp_user_name("其他系统");
                opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
                opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
            }

            // Both updates and the log insert share one session, so they commit or roll back
            // together.
            SqlSession session = daoService.openSqlSession();
            try {
                if(uPassport && updatePassport != null) {
                    // The WHERE condition on id and last_updated_time are added only now, so that
                    // they are not counted as changes in the emptiness checks above.
                    updatePassport.addEQ("id", passport.getId());
                    updatePassport.addUpdate("last_updated_time", ServiceUtil.getNow());
                    daoService.update(session, updatePassport);
                }
                if(uCarOwner) {
                    updateCarOwnerP.addEQ("id", carOwner.getId());
                    updateCarOwnerP.addUpdate("last_updated_time", ServiceUtil.getNow());
                    daoService.update(session, updateCarOwnerP);
                }
                if(opLog != null) {
                    daoService.insert(session, opLog);
                }
                session.commit();
            } catch(Exception ex) {
                session.rollback();
                // The exception is rethrown after rollback, so no success JSON is printed for a
                // failed write.
                throw ex;
            } finally {
                session.close();
            }

        }

        // Success is reported even when nothing changed, for example when every value sent already
        // matched the stored one.
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", "SUCCESS");
        dataMap.put("msg", "操作成功");

        writer.print(GsonBuilder.create().toJson(dataMap));
    }

}
