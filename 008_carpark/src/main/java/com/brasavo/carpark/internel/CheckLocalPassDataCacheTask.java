/*
 * Replays pass data that was cached locally back into the database. handleAll loads every cache
 * row ordered by id, and handleList processes the rows one at a time. Each row's JSON is parsed
 * into SavePassData, and rows that cannot be parsed are deleted. For every other row, its pass
 * records, deduction, transactions, discount records and dispatch tasks are written in one
 * SqlSession together with the deletion of that cache row, then committed or rolled back as a
 * unit. After the loop, dispatch tasks from committed rows are handed to ApplicationService to run
 * asynchronously.
 */
package com.brasavo.carpark.internel;

import com.google.gson.Gson;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkLocalPassDataCache;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.SavePassData;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.LinkedList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * 检查执行保存本地过车记录任务
 */
public class CheckLocalPassDataCacheTask {
	/**
	 * Entry point; any failure while loading the cache rows is logged and swallowed, so callers
	 * never see an exception.
	 */
	static public void handleAll(){
		try{
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			List<CarparkLocalPassDataCache> cacheList = commonDaoService.selectList(new SearchParam().setOrerbySql("id"), CarparkLocalPassDataCache.class, null);
			
			handleList(cacheList);
			
		}catch(Exception ex){
			ServiceLog.getLog().warn("",ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void handleList(List<CarparkLocalPassDataCache> cacheList){
		try{
			
			// A null or empty list returns at once, so no dispatch run is started.
			if(cacheList==null || cacheList.isEmpty()){
				return;
			}
			
			// Collects dispatch tasks only from rows whose session committed, so they are run
			// once, after every row has been handled.
			LinkedList<CarparkDispatchTask> taskList = new LinkedList<CarparkDispatchTask>();
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			String tableName = commonDaoService.getTableName(CarparkLocalPassDataCache.class);
			
			Gson gson = GsonBuilder.create();
			
			// Fixed note that is appended to exit remarks and transaction descriptions of replayed
			// records.
			String msg = "系统异常退出或断电";
			
			for(CarparkLocalPassDataCache c:cacheList){
				try{
					SavePassData saveData;
					
					try{
						saveData = gson.fromJson(c.getPass_save_data(), SavePassData.class);
						
						// Gson returns null for null or empty input; that case is thrown here so
						// it lands in the delete branch like malformed JSON.
						if(saveData==null){
							throw new NullPointerException();
						}
						
					}catch(Exception parseEx){
						
						ServiceLog.getLog().warn("不是有效的json数据: "+c.getPass_save_data());
						//不是有效的json数据, 删除数据
						commonDaoService.delete(new SearchParam(tableName).addEQ("id", c.getId()));
						
						continue;
					}
					
					
					
					List<CarparkPassRecord>  passRecordList = saveData.getPassRecordList();
					CarparkTransaction deductTansaction = saveData.getDeductTansaction();
					
					List<CarparkTransaction> trasactionList = saveData.getTrasactionList();
					
					List<CarparkDiscountRecord> dicountRecordList = saveData.getDicountRecordList();
					
					LinkedList<CarparkDispatchTask> dispatchTaskList = saveData.getDispatchTaskList();
					
					
					RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					
					
					// One session per cache row: all inserts plus the row's deletion commit
					// together, so a row disappears only once its data is saved, and a failure
					// leaves it for the next run.
					SqlSession sqlsession = commonDaoService.openSqlSession();
					try{
						
						
						if(passRecordList!=null && !passRecordList.isEmpty()){
							
							for(CarparkPassRecord r:passRecordList){
								String exitRemark = r.getExit_remark();
								
								// A remark "A" becomes "A,"+note, passed through
								// ServiceUtil.getString with 100; an empty or null remark is
								// replaced by the note alone.
								if(exitRemark!=null && exitRemark.length()>0){
									r.setExit_remark(ServiceUtil.getString(exitRemark+","+msg, 100));
								}else{
									r.setExit_remark(msg);
								}
								
								// Insert comes first, then handlePresenceRecord and
								// onAddPassRecord receive the same session and record, so their
								// work is in the same commit or rollback.
								commonDaoService.insert(sqlsession, r);
								
								
								recordSaveService.handlePresenceRecord(sqlsession,r);
								
								recordSaveService.onAddPassRecord(sqlsession,r,false);
							}
							
							
						}
						
						
						if(deductTansaction!=null){
							recordSaveService.deductMoney(sqlsession,deductTansaction);
						}
						
						
						if(trasactionList!=null && !trasactionList.isEmpty()){
							for(CarparkTransaction r:trasactionList){
								String res = r.getTran_des();
								if(res!=null && res.length()!=0){
									r.setTran_des(ServiceUtil.getString(res+","+msg, 200));
								}else{
									r.setTran_des(msg);
								}
								commonDaoService.insert(sqlsession, r);
							}
						}
						
						
						if(dicountRecordList!=null && !dicountRecordList.isEmpty()){
							for(CarparkDiscountRecord r:dicountRecordList){
								commonDaoService.insert(sqlsession, r);
							}
						}
						
						
						if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
							for(CarparkDispatchTask t:dispatchTaskList){
								commonDaoService.insert(sqlsession, t);
							}
						}
						
						
						// Deleting inside the session ties removal of the cache row to the success
						// of every insert above.
						commonDaoService.delete(sqlsession, 
								new SearchParam(commonDaoService.getTableName(CarparkLocalPassDataCache.class))
								.addEQ("id", c.getId()));
						
						sqlsession.commit();
						
					}catch(Exception ex){
						// Rollback keeps the cache row, and continue skips adding this row's
						// dispatch tasks to taskList.
						sqlsession.rollback();
						
						ServiceLog.getLog().warn("",ex);
						continue;
					}finally{
						sqlsession.close();
					}
					
					
					
					// Reached only after a successful commit.
					if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
						taskList.addAll(dispatchTaskList);
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("",ex);
				}
			}
			
			
			if(taskList!=null && !taskList.isEmpty()){
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				
				appService.asynTryRunDispatchTask(taskList);
			}
			
		}catch(Exception ex){
			ServiceLog.getLog().warn("",ex);
		}
	}

}
