/*
 * Copies each insert into, and each update of, the visit-auth table over to the visit-auth record
 * table, by reusing the caller's CommonParam with its physical table name swapped for the call.
 * Each onUpdate call, even one that returns early, ends by completing the newest future queued by
 * createWaitHanlder with true, after dropping queued futures at least 5 s old. doRun deletes auth
 * rows that have expired, reached their authorized pass count, or have status above 1. onAdd
 * handles an entry pass under a visit authorization: it looks up the matching auth in the auth
 * table, then in the record table, and counts the pass there.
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

/**
 * 临时授权通道控制数据变化监听.
 */
public class VisitAuthRecordDbTableTrigger extends JobTask implements DbTableTrigger,CarparkPassRecordListener {
	/**
	 * Holds a single element, the auth table's physical name, resolved once in the constructor;
	 * onUpdate and doRun read index 0.
	 */
	private String[] tableNames;
	
	/**
	 * Shared by all instances and ordered oldest first; each entry pairs a waiting future with the
	 * millis at which it was created.
	 */
	private static ConcurrentLinkedDeque<KeyValueEntry<OperationFutureHandler<Boolean>,Long>> queye=new ConcurrentLinkedDeque<KeyValueEntry<OperationFutureHandler<Boolean>,Long>>();
	public static OperationFuture<Boolean> createWaitHanlder(){
		OperationFutureHandler<Boolean> hear=ServiceUtil.getServiceContext().createOperationFuture();
		long smc=ServiceUtil.getServiceContext().currentTimeMillis();
		// Purging before adding keeps futures that no update ever completed from piling up.
		checkX(smc);
		queye.offerLast(new KeyValueEntry<OperationFutureHandler<Boolean>,Long>(hear,smc));
		return hear;
	}
	/**
	 * Pops from the head while the entry is at least 5000 ms old and stops at the first younger
	 * one, relying on the oldest-first order; e.g. smc 10000 drops an entry from 4000 but keeps
	 * one from 6000.
	 */
	private static void checkX(long smc) {
		KeyValueEntry<OperationFutureHandler<Boolean>,Long> x=null;
		while((x=queye.peekFirst())!=null) {
			if(smc-x.getValue()>=1000*5) {
				queye.pollFirst();
			}else {
				break;
			}
		}
	}
	public VisitAuthRecordDbTableTrigger() {
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		this.tableNames=new String[]{daoService.getTableName(CarparkVisitAuth.class)};
	}
	/**
	 * 监听插入和修改操作.
	 */
	@Override
	public int getInterestedOps() {
		return 3;
	}
	/**
	 * 监控的物理表名.
	 */
	@Override
	public String[] getInterestedTableNames() {
		return tableNames;
	}

	@Override
	public void onUpdate(int op, String physicalTableName, Object paramData,int updateCount) throws Exception {
		// The finally block releases a waiting future even when a filter below returns early or a
		// DAO call throws.
		try {
			if(paramData==null || !(paramData instanceof CommonParam)) {
				return;
			}
			if(!physicalTableName.equals(this.getInterestedTableNames()[0])) {
				return;
			}
			
			CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			CommonParam comonP=(CommonParam)paramData;
			if(op==1) {
				if(comonP.getInsertNames()==null || comonP.getInsertValues()==null || (comonP.getInsertValues().isEmpty()) ) {
					return;
				}
				String idStr="id";
				int idIndex=-1;
				int size=comonP.getInsertNames().size();
				// Finds the position of the "id" column, which indexes the parallel insert-values
				// list; with no id column nothing is copied.
				for(int i=0;i<size;i++) {
					if(idStr.equals(comonP.getInsertNames().get(i))) {
						idIndex=i;
						break;
					}
				}
				if(idIndex==-1) {
					return;
				}
				Long idValue=(Long)comonP.getInsertValues().get(idIndex);
				if(idValue==null) {
					return;
				}
				String rtableName=daoService.getTableName(CarparkVisitAuthRecord.class);
				// A record row with the same id is deleted first, so the insert replaces it
				// instead of duplicating it.
				long count=daoService.selectCount(new SearchParam(rtableName).addEQ(idStr, idValue));
				if(count>0) {
					daoService.delete(new SearchParam(rtableName).addEQ(idStr, idValue));
				}
				// The physical table name is restored in finally, so the caller's param points at
				// its own table again even if the insert fails.
				String okdx=comonP.getPhysical_table_name();
				try {
					comonP.setPhysical_table_name(rtableName);
					daoService.insert(comonP);
				}finally {
					comonP.setPhysical_table_name(okdx);
				}
				
			}else if(op==2) {
				String rtableName=daoService.getTableName(CarparkVisitAuthRecord.class);
				String okdx=comonP.getPhysical_table_name();
				try {
					comonP.setPhysical_table_name(rtableName);
					daoService.update(comonP);
				}finally {
					comonP.setPhysical_table_name(okdx);
				}
			}
		}finally {
			checkX(ServiceUtil.getServiceContext().currentTimeMillis());
			// pollLast completes the newest waiter, one per update; older ones stay until a later
			// update or until they age out without a result.
			KeyValueEntry<OperationFutureHandler<Boolean>,Long> x=queye.pollLast();
			if(x!=null) {
				x.getKey().setResult(true);
			}
		}
	}
	protected void doRun() throws Exception{
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String tableName=this.getInterestedTableNames()[0];
		SearchParam delParam=new SearchParam(tableName);
		// Matches rows whose visit end time is before now; the raw where string adds the
		// used-up-passes and status conditions as OR terms.
		delParam.addLT("visit_end_time", ServiceUtil.getNow());
		delParam.setWhereString("OR pass_times>=auth_times OR status>1");
		daoService.delete(delParam);
		 
	}

	@Override
	public void onAdd(CarparkPassRecord r, SqlSession session, boolean remotePass) {
		if(r.getVisit_auth_no()==null || r.getVisit_auth_no().length()<=0){
			return;
		}
		// Only entries count: the record must have an enter time and no exit time.
		if(r.getEnter_time()==null || r.getExit_time()!=null) {
			//无进场时间或者已出场
			return;
		}
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// When the pass plate is empty the entry plate is used, because exit time is null at this
		// point.
		String plateNumber=r.getPass_plate();
		if(plateNumber==null || plateNumber.length()==0) {
			if(r.getExit_time()!=null) {
				plateNumber=r.getExit_plate();
			}else {
				plateNumber=r.getEnter_plate();
			}
		}
		if(plateNumber.length()==0) {
			return;
		}
		CarparkVisitAuth auth=(CarparkVisitAuth)daoService.selectOne(session, new SearchParam().addEQ("plate_number",plateNumber)
				.addEQ("visit_area_no", r.getArea_no())
				.addEQ("visit_auth_no", r.getVisit_auth_no())
				,CarparkVisitAuth.class);
		String updateTableName;
		if(auth!=null){
			updateTableName=daoService.getTableName(CarparkVisitAuth.class);
		}else {
			// The record table is searched when the auth table has no matching row for this plate,
			// area and auth number.
			CarparkVisitAuthRecord authRecord=(CarparkVisitAuthRecord)daoService.selectOne(session, new SearchParam(daoService.getTableName(CarparkVisitAuthRecord.class))
					.addEQ("plate_number",plateNumber)
					.addEQ("visit_area_no", r.getArea_no())
					.addEQ("visit_auth_no", r.getVisit_auth_no())
					,CarparkVisitAuthRecord.class);
			if(authRecord==null) {
				return;
			}
			updateTableName=daoService.getTableName(CarparkVisitAuthRecord.class);
			auth=authRecord;
		}
		// Null counters default to 0 passes and 1 authorized pass.
		if(auth.getPass_times()==null) {
			auth.setPass_times(0);
		}
		if(auth.getAuth_times()==null) {
			auth.setAuth_times(1);
		}
		CommonParam up=new CommonParam(updateTableName);
		// The first entry stores the enter time and channel. A repeat with the same enter time
		// returns, so one entry counts once; a different enter time counts again but keeps the
		// first entry fields. E.g. pass_times 2 becomes 3.
		if(auth.getEnter_time()==null) {
			//首次设置进入时间
			up.addUpdate("enter_time", r.getEnter_time());
			up.addUpdate("enter_channel_no", r.getEnter_channel_no());
			up.addUpdate("enter_channel_name", r.getEnter_channel_name());
		}else {
			if(auth.getEnter_time().getTime()==r.getEnter_time().getTime()) {
				//无需更新
				return;
			}
		}
		up.addUpdate("last_updated_time", ServiceUtil.getNow());
		up.addUpdate("pass_times", auth.getPass_times()+1);
		up.addEQ("id", auth.getId());
		// Runs on the caller's session.
		daoService.update(session, up);
	}
}
