/*
 * Consumes a streamed full-table download line by line for one Task.
 * CloudCarparkDataSyncService.parseLine decodes each non-blank line into a two-character head and
 * a payload. BEGIN clears the table's rows for the task's carpark and project, and each DATA line
 * inserts one row. END writes the latest sync log id and time, SYNC lines go to task.syncData, and
 * ERROR or unknown heads report onSynException and stop. onComplete answers "finish" in every
 * case.
 */
package com.brasavo.carpark.cloud.client;

import com.google.gson.Gson;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseLineStringCallback;

class SyncAllDataCallback implements HttpResponseLineStringCallback<String>{
	final CloudCarparkDataSyncService.Task task;
	/**
	 * Head codes compared against the decoded key of each line.
	 */
	private String BEGIN,END,DATA;
	private String ERROR,SYNC;
	private Gson gson;
	SyncAllDataCallback(final CloudCarparkDataSyncService.Task task) {
		this.task = task;
		this.BEGIN = "aa";
		this.END = "bb";
		this.DATA = "cc";
		this.ERROR = "dd";
		this.SYNC = "ee";
		gson = GsonBuilder.create();
	}
	@Override
	public String onComplete() {
		return "finish";
	}

	@Override
	public void onException(Throwable ex) {
	}

	@Override
	public boolean onHeaders(HttpResponse response) {
		return true;
	}

	@Override
	public boolean callback(String line) {
		// Null or blank lines are skipped and keep the stream going. The trimmed text is assigned
		// back, so parseLine sees it without padding.
		if(line!=null && (line=line.trim()).length()>0){
			KeyValueEntry<String,Object> ke = CloudCarparkDataSyncService.
					parseLine(task.crypto, task.signKey, "carparkSyncDbDataService.syncAllData", line);
			// A key of any length other than two counts as a failed decode; its value is reported
			// as the reason and reading stops.
			if(ke.getKey().length()!=2){
				if(task.callback!=null) task.callback.onSynException(task.table.getTableName(), new Exception("操作异常! 原因:"+ke.getValue()));
				return false;
			}
			String head = ke.getKey();
			line = (String) ke.getValue();
			if(BEGIN.equals(head)){
				// Deletes only rows whose carpark_id and project_id match the task, so BEGIN must
				// arrive before the DATA lines or they would be erased.
				task.commonDaoService.delete(new SearchParam(task.table.getTableName()).addEQ("carpark_id", task.carpark_id).addEQ("project_id", task.project_id));
			}else
			if(END.equals(head)){
				// Writes to the sync-log row keyed by this table, carpark and project, so later
				// incremental syncs resume from the id and time in the payload.
				CarparkSyncTableLogVo slog = gson.fromJson(line, CarparkSyncTableLogVo.class);
				CommonParam param = new CommonParam(task.synlogTableName);
				param.addUpdate("latest_sync_log_id",slog.getLatest_sync_log_id());
				param.addUpdate("latest_sync_log_time",slog.getLatest_sync_log_time());
				param.addEQ("table_name", task.table.getTableName())
				.addEQ("carpark_id", task.carpark_id).addEQ("project_id", task.project_id);
				task.commonDaoService.update(param);
			}else
			if(DATA.equals(head)){
				Object obj = gson.fromJson(line, task.table.getPoClass());
				String recordId ;
				try{
					// Reads the id by reflection through the bean's id getter. A missing getter or
					// a null id throws, and recordId becomes "" instead.
					recordId = JavaBeanUtil.getGetSetMethods(task.table.getPoClass()).get("id").getGetMethod().invoke(obj, task.emptyParam).toString();
				}catch(Exception ex){
					recordId = "";
				}
				try{
					// A failed or zero-count insert goes to the catch, which deletes the row with
					// the same id and inserts again, so a clashing id ends as an overwrite.
					int count = task.commonDaoService.insert(obj, task.table.getTableName());
					if(count<=0) throw new RuntimeException("插入数据返回0条响应！插入失败");
				}catch(Exception ex){
					ServiceLog.getLog().warn("无法插入数据！"+ex.getMessage());
					try{
						Object id = JavaBeanUtil.getGetSetMethods(task.table.getPoClass()).get("id").getGetMethod().invoke(obj, task.emptyParam);
						task.commonDaoService.delete(new SearchParam(task.table.getTableName())
								.addEQ("id", id));
						int count = task.commonDaoService.insert(obj, task.table.getTableName());
						if(count<=0) throw new RuntimeException("插入数据返回0条响应！插入失败");
					}catch(Exception ex1){
						ServiceLog.getLog().warn("尝试删除再插入操作错误 表："+task.table.getTableName(), ex1);
						// If the retry also fails, the first insert's exception is rethrown,
						// wrapped when checked. The retry error is only logged, and
						// onFinishARecord is not reached.
						if(ex instanceof RuntimeException) throw (RuntimeException)ex;
						else throw new RuntimeException(ex.getMessage(), ex);
					}
				}
				// Reached only after an insert succeeds; the row is reported with operation type
				// "I".
				if(task.callback!=null) task.callback.onFinishARecord(task.table.getTableName(), recordId, "I");
			}else
			if(SYNC.equals(head)){
				task.syncData(line,gson);
			}else
			if(ERROR.equals(head)){
				ServiceLog.getLog().warn("同步表："+task.table.getTableName()+" 出现远程异常! 原因:"+line);
				if(task.callback!=null) task.callback.onSynException(task.table.getTableName(), new Exception("远程异常! 原因:"+line));
				// Returning false ends reading of the stream.
				return false;
			}else{
				ServiceLog.getLog().warn("syncAllData远程异常! 返回未知的操作标识:"+head+", data:"+ke.getValue());
				if(task.callback!=null) task.callback.onSynException(task.table.getTableName(), new Exception("远程异常! 返回未知的操作标识: "+head));
				return false;
			}
		}
		return true;
	}
	
}
