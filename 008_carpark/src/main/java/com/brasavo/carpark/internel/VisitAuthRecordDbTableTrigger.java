/*
 * Keeps a second table of visit authorizations in step with the main one and tracks how often each
 * authorization is used. As a table trigger, it copies each insert and update made to the
 * CarparkVisitAuth table into the CarparkVisitAuthRecord table. After each triggered call it
 * completes the most recent waiter created by createWaitHanlder. As a scheduled job it deletes
 * expired or exhausted rows from the main table only. As a pass-record listener it counts entries
 * against whichever of the two tables holds the matching authorization.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.CarparkPassRecordListener;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkVisitAuth;
import com.brasavo.carpark.dto.CarparkVisitAuthRecord;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.DbTableTrigger;
import com.brasavo.framework.dao.SearchParam;

import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.ibatis.session.SqlSession;

public class VisitAuthRecordDbTableTrigger extends JobTask implements DbTableTrigger,CarparkPassRecordListener{

  private String [] tableNames;
  /**
   * Waiters are paired with their creation time in milliseconds. New ones go to the tail, so the
   * head holds the oldest.
   */
  private static ConcurrentLinkedDeque<KeyValueEntry<OperationFutureHandler<Boolean>,Long>> queye=new ConcurrentLinkedDeque<>();
  public static OperationFuture<Boolean> createWaitHanlder(){
    // The returned future is completed with TRUE by the next triggered update, unless it is at
    // least five seconds old by then.
    OperationFutureHandler<Boolean> hear=ServiceUtil.getServiceContext().createOperationFuture();
    long smc=ServiceUtil.getServiceContext().currentTimeMillis();
    checkX(smc);
    queye.offerLast(new KeyValueEntry<>(hear,smc));
    return hear;
  }
  // drops waiters older than 5 seconds
  private static void checkX(long smc){
    KeyValueEntry<OperationFutureHandler<Boolean>,Long> x;
    while((x=queye.peekFirst())!=null){
      // Example: a waiter made at 1000 ms is dropped at 6000 ms, since 6000 - 1000 = 5000, and its
      // result is never set. The loop stops at the first younger entry, relying on the queue being
      // ordered by time.
      if(smc-x.getValue()>=5000){
        queye.pollFirst();
      }else{
        break;
      }
    }
  }

  public VisitAuthRecordDbTableTrigger(){
    CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    // The table name is read once at construction, so the service context must already provide
    // CommonDaoService when this trigger is created.
    tableNames=new String[]{daoService.getTableName(CarparkVisitAuth.class)};
  }

  @Override
  public int getInterestedOps() {
    return 3;
  }


  @Override
  public String[] getInterestedTableNames() {
    return tableNames;
  }


  @Override
  public void onUpdate(int op,String physicalTableName, Object paramData,int updateCount) throws Exception {
    // The finally runs on every path, including the early returns, so each call wakes at most one
    // waiter.
    try {
      if (paramData==null||!(paramData instanceof CommonParam) ) {
        return ;
      }
      if (!physicalTableName.equals(getInterestedTableNames()[0])) {
        return;
      }
      CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
      CommonParam comonP=(CommonParam)paramData;

      // Op 1 is handled as an insert and op 2 as an update; other ops change nothing but still
      // reach the finally.
      if (op==1) {
        if (comonP.getInsertNames()==null || comonP.getInsertValues()==null
            ||comonP.getInsertValues().isEmpty()) {
          return;
        }
        String idStr="id";
        int idIndex=-1;
        // Finds the position of the id column so its value can be read from the parallel list of
        // insert values.
        for (int nameSize=comonP.getInsertNames().size(),nameIndex=0;nameIndex<nameSize;nameIndex++) {
          if (idStr.equals(comonP.getInsertNames().get(nameIndex))) {
            idIndex=nameIndex;break;
          }
        }
        if (idIndex==-1) {
          return;
        }
        // The cast assumes the id was inserted as a Long.
        Long idValue=(Long)comonP.getInsertValues().get(idIndex);
        if (idValue==null) {
          return;
        }
        String rtableName=daoService.getTableName(CarparkVisitAuthRecord.class);
        long count=daoService.selectCount(new SearchParam(rtableName).addEQ(idStr, idValue));
        // Deleting an existing row first makes the copy act as a replace, so a re-inserted id
        // leaves one record row, not two.
        if (count>0) {
          daoService.delete(new SearchParam(rtableName).addEQ(idStr, idValue));
        }
        String okdx=comonP.getPhysical_table_name();
        // The same param object is reused with its table name switched to the record table. The
        // finally restores the name, so the caller's object is left as it came.
        try {
          comonP.setPhysical_table_name(rtableName);
          daoService.insert(comonP);
        } finally {
          comonP.setPhysical_table_name(okdx);
        }
        return;
      } else if (op==2) {
        String rtableName=daoService.getTableName(CarparkVisitAuthRecord.class);
        String okdx=comonP.getPhysical_table_name();
        try {
          comonP.setPhysical_table_name(rtableName);
          // Reuses the update's set values and conditions on the record table.
          daoService.update(comonP);
        } finally {
          comonP.setPhysical_table_name(okdx);
        }

      }
    } finally {
      checkX(ServiceUtil.getServiceContext().currentTimeMillis());
      // pollLast takes the newest waiter. With several pending, only one is completed per call,
      // and older ones wait for later updates or expire.
      KeyValueEntry<OperationFutureHandler<Boolean>,Long> x=queye.pollLast();
      if (x!=null) {
        x.getKey().setResult(Boolean.TRUE);
      }
    }
  }


  @Override
  protected void doRun() throws Exception {
    CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    String tableName=getInterestedTableNames()[0];
    SearchParam delParam=new SearchParam(tableName);
    // Deletes rows whose visit window has ended, that have reached their allowed pass count, or
    // whose status is above 1. The where string is joined to the less-than condition with OR.
    delParam.addLT("visit_end_time", ServiceUtil.getNow());
    delParam.setWhereString("OR pass_times>=auth_times OR status>1");
    daoService.delete(delParam);

  }


  @Override
  public void onAdd(CarparkPassRecord passRecord,SqlSession session,boolean remotePass) {
    // Only entry events are counted: the visit auth number and entry time must be set, and the
    // exit time must still be empty.
    if (passRecord.getVisit_auth_no()==null  || passRecord.getVisit_auth_no().length()<=0
        || passRecord.getEnter_time()==null || passRecord.getExit_time()!=null) {
      return ;
    }
    CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    String plateNumber=passRecord.getPass_plate();
    if (plateNumber == null || plateNumber.length() == 0) {
      if (passRecord.getExit_time()!=null) {
        plateNumber = passRecord.getExit_plate();
      } else {
        plateNumber = passRecord.getEnter_plate();
      }
    }
    if (plateNumber == null || plateNumber.length() == 0) {
      return ;
    }

    // The main table is searched first, with a fallback to the record table, which keeps rows the
    // cleanup job removed.
    CarparkVisitAuth auth=daoService.selectOne(session,
        new SearchParam().addEQ("plate_number", plateNumber).addEQ("visit_area_no", passRecord.getArea_no()).addEQ("visit_auth_no", passRecord.getVisit_auth_no()),
        CarparkVisitAuth.class);
    String updateTableName;
    if (auth!=null) {
      updateTableName=daoService.getTableName(CarparkVisitAuth.class);
    } else {
      CarparkVisitAuthRecord authRecord=daoService.selectOne(session,
          new SearchParam(daoService.getTableName(CarparkVisitAuthRecord.class)).addEQ("plate_number", plateNumber).addEQ("visit_area_no", passRecord.getArea_no()).addEQ("visit_auth_no", passRecord.getVisit_auth_no()),
          CarparkVisitAuthRecord.class);
      if (authRecord==null) {
        return;
      }
      auth=authRecord;
      updateTableName=daoService.getTableName(CarparkVisitAuthRecord.class);
    }

    // A missing pass count is treated as 0, so the increment below starts at 1.
    if (auth.getPass_times() == null) {
      auth.setPass_times(0);
    }
    if (auth.getAuth_times()==null) {
      auth.setAuth_times(1);
    }
    CommonParam up=new CommonParam(updateTableName);
    if (auth.getEnter_time() == null) {
      //初次匹配到区域
      up.addUpdate("enter_time", passRecord.getEnter_time());
      up.addUpdate("enter_channel_no", passRecord.getEnter_channel_no());
      up.addUpdate("enter_channel_name", passRecord.getEnter_channel_name());
    } else if (auth.getEnter_time().getTime() == passRecord.getEnter_time().getTime()) {
      return;
    }
    up.addUpdate("last_updated_time", ServiceUtil.getNow());
    // Example: a stored pass_times of 2 becomes 3. On the first match the entry time and channel
    // are also set, and later entries keep that first entry time.
    up.addUpdate("pass_times", auth.getPass_times() + 1);
    up.addEQ("id", auth.getId());

    // The update runs in the caller's SqlSession, so it is part of the caller's work.
    daoService.update(session, up);
  }



}
