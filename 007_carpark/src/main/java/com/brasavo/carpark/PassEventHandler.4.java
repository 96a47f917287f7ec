package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class PassEventHandler {


    /**
     * 回退收费记录（通过入场记规编号或出场记录编号）
     *
     * @param passTime             收费时间
     * @param enterOrExit          以 入场记录编号=record_no(0) 或 出场记录编号=record_no(1) 进行回退
     * @param recordNo             入场记录编号或出场记录编号
     * @param backDbPicPath        存放在数据库的图片路径
     * @param alsoDispatchToOthers 是否也同步想其它主机
     */
    public static void rollbackPassRecord(Date passTime, int enterOrExit, String recordNo,
                                          Integer carparkId, String backDbPicPath,
                                          String reason, int causeType,
                                          boolean alsoDispatchToOthers
    ) {
        // A null time or an empty record number returns without doing anything.
        if (passTime == null ||
            (recordNo == null || recordNo.length() == 0)) return;

        List<Object> insertList = new LinkedList<>();
        List<SearchParam> delList = new LinkedList<>();
        LinkedList<CarparkDispatchTask> dispatchTaskList = new LinkedList<>();

        // The lock is keyed by the record number, so rollbacks of the same number run one at a
        // time while other numbers run in parallel. The finally block releases it even on the
        // early returns inside.
        Object lock = ServiceUtil.getServiceContext().
                getKeyLockManager().getLock("PassEventHandler_rollbackPassRecord_" + recordNo);
        try {

            synchronized (lock) {

                CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);

                //先查找对应的通行记录
                SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
                sp.addEQ("pass_time", passTime);
                // enterOrExit 1 matches on exit_record_no. Any other value matches on
                // enter_record_no.
                if (enterOrExit == 1)
                    sp.addEQ("exit_record_no", recordNo);
                else
                    sp.addEQ("enter_record_no", recordNo);
                // A null carparkId searches across all car parks.
                if (carparkId != null)
                    sp.addEQ("carpark_id", carparkId);

                CarparkPassRecord passRecord = (CarparkPassRecord) commonDaoService.selectOne(sp, CarparkPassRecord.class);
                // When no matching pass record exists, nothing is written.
                if (passRecord == null) return;

                // A record with an exit time is a completed exit. The cancel copy takes the exit
                // remark and picture. The entry it came from may need to be rebuilt as a presence
                // record.
                if (passRecord.getExit_time() != null) {//若已出场，回退出场记录

                    // The cancel copy is inserted only when no cancel row already has this id. A
                    // repeated rollback therefore never inserts the same id twice.
                    long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkCancelPassRecord.class))
                            .addEQ("id", passRecord.getId()));

                    if (count == 0) {
                        CarparkCancelPassRecord cancelPassRecord;

                        if (passRecord instanceof CarparkCancelPassRecord)
                            cancelPassRecord = (CarparkCancelPassRecord) passRecord;
                        else {
                            cancelPassRecord = new CarparkCancelPassRecord();
                            JavaBeanTool.copyTo(passRecord, cancelPassRecord);

                            cancelPassRecord.setRecord_state(causeType);
                            cancelPassRecord.setExit_remark(reason);
                            cancelPassRecord.setExit_car_trail_pic(backDbPicPath);
                            cancelPassRecord.setCreated_time(ServiceUtil.getNow());
                        }
                        insertList.add(cancelPassRecord);

                        if (alsoDispatchToOthers) {
                            dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkCancelPassRecord.class),
                                    cancelPassRecord.getId().toString(), "ALL_HOSTS"));
                        }
                    }

                    //处理入场信息（涉及到重新返修在场记录）
                    if (passRecord.getEnter_time() != null &&
                        (passRecord.getEnter_record_no() != null && passRecord.getEnter_record_no().length() > 0)) {

                        sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
                        sp.addEQ("pass_time", passRecord.getEnter_time());
                        sp.addEQ("enter_record_no", passRecord.getEnter_record_no());
                        sp.addEQ("carpark_id", passRecord.getCarpark_id());
                        CarparkPassRecord enterRecord = (CarparkPassRecord) commonDaoService.selectOne(sp, CarparkPassRecord.class);

                        //若在通行记录表未找到，先拟造一份数据
                        if (enterRecord == null) {
                            ServiceLog.getLog().warn(new StringBuilder("没要找到离场对应的入场记录信息，这将匹配入场记录信息恢复数据, 进场时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(passRecord.getEnter_time()))
                                            .append(", 进场记录编号：").append(passRecord.getEnter_record_no())
                                            .append(", ").append(passRecord.getPassport_number())
                                            .toString());

                            enterRecord = new CarparkPassRecord();
                            Map<String, JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(CarparkPassRecord.class);
                            Object setV[] = new Object[1];
                            Object getV[] = new Object[0];

                            String ex1 = "exit_", ex2 = "discount_", ex3 = "already_", enter_balance = "enter_balance";

                            // This rebuilds an entry-side record from the exit record through
                            // reflection. Properties starting with exit_, discount_ or already_
                            // are skipped, and only pairs with both a getter and a setter are
                            // copied. Every non-null BigDecimal except enter_balance is reset to
                            // MONEY_ZERO, so the rebuilt record carries none of the charged
                            // amounts.
                            for (Map.Entry<String, JavaBeanUtil.GetSetMethod> x : methodsMap.entrySet()) {
                                if (x.getValue().getGetMethod() == null ||
                                    x.getValue().getSetMethod() == null) continue;
                                try {
                                    if (x.getKey().startsWith(ex1) ||
                                        x.getKey().startsWith(ex2) ||
                                        x.getKey().startsWith(ex3)) continue;
                                    Object getValue = x.getValue().getGetMethod().invoke(passRecord, getV);
                                    if (getValue != null) {
                                        if (getValue instanceof BigDecimal &&
                                            !enter_balance.equals(x.getKey())) getValue = Constants.MONEY_ZERO;
                                        setV[0] = getValue;
                                        x.getValue().getSetMethod().invoke(enterRecord, setV);
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e.getMessage(), e);
                                }
                            }

                            enterRecord.setEnter_time(passRecord.getEnter_time());
                            enterRecord.setEnter_record_no(passRecord.getEnter_record_no());

                            //原来的收费记录按车牌作的票据，需重新设置
                            if (enterRecord.getEnter_plate() != null &&
                                enterRecord.getEnter_plate().length() > 0 &&
                                !enterRecord.getEnter_plate().equals(enterRecord.getPassport_number())) {
                                if (enterRecord.getEnter_reg_plate() != null &&
                                    enterRecord.getEnter_reg_plate().length() > 0) {
                                    if (enterRecord.getEnter_reg_plate().indexOf((int) '无') == -1) {
                                        enterRecord.setMedium_type(6);
                                        enterRecord.setPassport_number(enterRecord.getEnter_plate());
                                    } else {
                                        if (enterRecord.getMedium_type() == null ||
                                            enterRecord.getMedium_type() == 6) {
                                            enterRecord.setMedium_type(6);
                                            enterRecord.setPassport_number(enterRecord.getEnter_plate());
                                        }
                                    }
                                } else {
                                    if (enterRecord.getMedium_type() == null ||
                                        enterRecord.getMedium_type() == 6) {
                                        enterRecord.setMedium_type(6);
                                        enterRecord.setPassport_number(enterRecord.getEnter_plate());
                                    }
                                }
                            }
                            enterRecord.setExit_time(null);
                            enterRecord.setExit_record_no(null);

                            enterRecord.setPass_time(enterRecord.getEnter_time());
                            enterRecord.setPass_car_type_no(enterRecord.getEnter_car_type_no());
                            enterRecord.setPass_plate(enterRecord.getEnter_plate());
                            enterRecord.setPass_host_no(enterRecord.getEnter_host_no());
                            enterRecord.setPass_channel_no(enterRecord.getEnter_channel_no());

                            // record_no is replaced only when it was already non-null. A null
                            // record_no stays null.
                            if (enterRecord.getRecord_no() != null)
                                enterRecord.setRecord_no(enterRecord.getEnter_record_no());

                            enterRecord.setCreated_time(enterRecord.getEnter_time());

                            Long newId = null;

                            //以 "C" 开头的记录编号直接取其数字部分作为主键
                            try {
                                if (enterRecord.getEnter_record_no().startsWith("C"))
                                    newId = Long.parseLong(enterRecord.getEnter_record_no().substring(1));
                            } catch (Exception e) {
                            }

                            if (newId == null) {
                                ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                                //生成新主键
                                newId = appService.createLocalRecordSeq("ck_carpark_pass_record_seq");
                            }
                            enterRecord.setId(newId);
                        }


                        // 查找该车辆是否存在更新且未出场的入场记录
                        sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
                        sp.addEQ("carpark_id", enterRecord.getCarpark_id());
                        sp.addEQ("area_no", enterRecord.getArea_no());
                        sp.addEQ("passport_number", enterRecord.getPassport_number());
                        sp.addEQ("medium_type", enterRecord.getMedium_type());
                        sp.addGT("pass_time", enterRecord.getPass_time());
                        sp.addGT("enter_time", enterRecord.getEnter_time());
                        sp.addEQ("exit_time", null);

                        count = commonDaoService.selectCount(sp);
                        if (count == 0) {  //若还存在其它入场记录，则不再重新返修在场记录
                            sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
                            sp.addEQ("carpark_id", enterRecord.getCarpark_id());
                            sp.addEQ("area_no", enterRecord.getArea_no());
                            sp.addEQ("passport_number", enterRecord.getPassport_number());
                            sp.addEQ("medium_type", enterRecord.getMedium_type());
                            sp.setOrder_by("enter_time DESC");

                            CarparkPresenceRecord pr = (CarparkPresenceRecord) commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
                            // An existing presence record is replaced only when it is absent, has
                            // no enter time, or entered strictly before the rebuilt entry. An
                            // equal or newer time keeps it. The old row is deleted only when it
                            // has an enter time.
                            if (pr == null ||
                                pr.getEnter_time() == null ||
                                pr.getEnter_time().before(enterRecord.getEnter_time())) {

                                if (pr != null && pr.getEnter_time() != null)
                                    delList.add(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("id", pr.getId()));

                                // A presence row with the same id blocks the insert. This keeps a
                                // repeated rollback from duplicating it.
                                count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class))
                                        .addEQ("id", enterRecord.getId()));
                                if (count == 0) {
                                    CarparkPresenceRecord pp = new CarparkPresenceRecord();
                                    JavaBeanTool.copyTo(enterRecord, pp);
                                    insertList.add(pp);
                                }else{
                                    ServiceLog.getLog().info(new StringBuilder("无法回退在场车辆记录，存在相同id的在场车辆记录！计划回退进场记录: ")
                                            .append(enterRecord.getPassport_number()).append(", 编号：")
                                            .append(enterRecord.getEnter_record_no()).append(", 进场时间: ")
                                            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterRecord.getEnter_time())).toString());
                                }
                            } else {
                                ServiceLog.getLog().info(new StringBuilder("无法回退在场车辆记录，此车在场车辆记录存在相等或更新的进场时间！计划回退进场记录: ")
                                        .append(enterRecord.getPassport_number()).append(", 编号：")
                                        .append(enterRecord.getEnter_record_no()).append(", 进场时间: ")
                                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterRecord.getEnter_time())).toString());
                            }
                        } else {
                            ServiceLog.getLog().info(new StringBuilder("无法回退在场车辆记录，该车辆存在更新的进场记录！计划回退进场记录: ")
                                    .append(enterRecord.getPassport_number()).append(", 编号：")
                                    .append(enterRecord.getEnter_record_no()).append(", 进场时间: ")
                                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterRecord.getEnter_time())).toString());
                        }
                    }

                    // The exit pass record itself is always deleted, whether or not the entry
                    // could be restored.
                    delList.add(new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class))
                            .addEQ("id", passRecord.getId()));

                } else if (passRecord.getEnter_time() != null) { //若还未出场, 处理入场记录信息

                    long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkCancelPassRecord.class))
                            .addEQ("id", passRecord.getId()));
                    if (count == 0) {
                        CarparkCancelPassRecord cancelPassRecord;

                        if (passRecord instanceof CarparkCancelPassRecord)
                            cancelPassRecord = (CarparkCancelPassRecord) passRecord;
                        else {
                            cancelPassRecord = new CarparkCancelPassRecord();
                            JavaBeanTool.copyTo(passRecord, cancelPassRecord);

                            cancelPassRecord.setRecord_state(causeType);
                            cancelPassRecord.setEnter_remark(reason);
                            cancelPassRecord.setEnter_car_trail_pic(backDbPicPath);
                            cancelPassRecord.setCreated_time(ServiceUtil.getNow());
                        }
                        insertList.add(cancelPassRecord);

                        if (alsoDispatchToOthers) {
                            dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkCancelPassRecord.class),
                                    cancelPassRecord.getId().toString(), "ALL_HOSTS"));
                        }

                    }

                    sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
                    sp.addEQ("carpark_id", passRecord.getCarpark_id());
                    sp.addEQ("area_no", passRecord.getArea_no());
                    sp.addEQ("passport_number", passRecord.getPassport_number());
                    sp.addEQ("medium_type", passRecord.getMedium_type());
                    sp.addEQ("enter_time", passRecord.getEnter_time());
                    sp.addEQ("enter_record_no", passRecord.getEnter_record_no());

                    delList.add(sp);

                    delList.add(new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class)).addEQ("id", passRecord.getId()));
                }

                // Dispatch tasks are written in the same transaction as the data they describe, so
                // neither is stored without the other.
                if (!dispatchTaskList.isEmpty())
                    insertList.addAll(dispatchTaskList);

                // Deletes run before inserts in one session. Because of this order, a presence row
                // removed above can be re-inserted under the same key. Any failure rolls back the
                // whole batch, and a checked exception is wrapped so the caller sees a
                // RuntimeException.
                if (!(insertList.isEmpty() && delList.isEmpty())) {
                    SqlSession sqlsession = commonDaoService.openSqlSession();
                    try {
                        if (delList != null && !delList.isEmpty()) {
                            for (SearchParam s : delList)
                                commonDaoService.delete(sqlsession, s);
                        }

                        if (insertList != null && !insertList.isEmpty()) {
                            for (Object s : insertList)
                                commonDaoService.insert(sqlsession, s);
                        }

                        sqlsession.commit();

                    } catch (Exception ex) {
                        sqlsession.rollback();
                        if (ex instanceof RuntimeException) throw (RuntimeException) ex;
                        throw new RuntimeException(ex.getMessage(), ex);
                    } finally {
                        sqlsession.close();
                    }
                }

                // Events fire only after the commit, and only for inserted presence records. A
                // failed transaction raises no event.
                if (!insertList.isEmpty()) {

                    for (Object s : insertList) {
                        if (s instanceof CarparkPresenceRecord) {
                            ServiceUtil.getServiceContext().getCarparkEventListenerManager().
                                    syncThrowEvent(new PassRecordEvent(s, (CarparkPresenceRecord) s));
                        }
                    }
                }

                // Dispatch to other hosts starts asynchronously after the commit, using the tasks
                // already stored.
                if (!dispatchTaskList.isEmpty()) {
                    ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                    appService.asynTryRunDispatchTask(dispatchTaskList);
                }
            }

        } finally {
            ServiceUtil.getServiceContext().getKeyLockManager().releaseLock(lock);
        }
    }

}
