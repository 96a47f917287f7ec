/*
 * Consumes an incremental sync-log stream for one Task, decoding lines as SyncAllDataCallback does
 * but under the syncLogData name. SYNC lines are applied through task.syncData. An SYNCALL line
 * only changes the result onComplete returns, from "finish" to "syncAllData", and reading
 * continues. ERROR or unknown heads report onSynException and stop.
 */
package com.brasavo.carpark.cloud.client;

import com.google.gson.Gson;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseLineStringCallback;

class SyncLogDataCallback implements HttpResponseLineStringCallback<String>{
	final CloudCarparkDataSyncService.Task task;
	private String SYNC,ERROR,SYNCALL;
	private Gson gson;
	/**
	 * Set to "syncAllData" by any SYNCALL line and never reset, so one such line decides the
	 * result even if sync lines follow it.
	 */
	private String returnValue;
	
	SyncLogDataCallback(final CloudCarparkDataSyncService.Task task) {
		this.task = task;
		this.SYNC = "ee";
		this.ERROR = "dd";
		this.SYNCALL = "ff";
		gson = GsonBuilder.create();
		returnValue = "finish";
	}
	@Override
	public String onComplete() {
		return returnValue;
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
		if(line!=null && (line=line.trim()).length()>0){
			KeyValueEntry<String,Object> ke = CloudCarparkDataSyncService.parseLine(task.crypto, task.signKey, 
					"carparkSyncDbDataService.syncLogData", line);
			// A key whose length is not two counts as a failed decode; its value is reported and
			// reading stops.
			if(ke.getKey().length()!=2){
				if(task.callback!=null) task.callback.onSynException(task.table.getTableName(), new Exception("操作异常! 原因:"+ke.getValue()));
				return false;
			}
			String head = ke.getKey();
			line = (String) ke.getValue();
			if(SYNCALL.equals(head)){
				returnValue = "syncAllData";
			}else
			if(SYNC.equals(head)){
				task.syncData(line,gson);
			}else
			if(ERROR.equals(head)){
				ServiceLog.getLog().warn("远程异常! 原因:"+line);
				if(task.callback!=null) task.callback.onSynException(task.table.getTableName(), new Exception("远程异常! 原因："+line));
				// Returning false stops the stream, so later SYNC lines are not applied.
				return false;
			}else{
				ServiceLog.getLog().warn("syncLogData远程异常! 返回未知的操作标识:"+head+", data:"+ke.getValue());
				if(task.callback!=null) task.callback.onSynException(task.table.getTableName(), new Exception("远程异常! 返回未知的操作标识: "+head));
				return false;
			}
		}
		return true;
	}
	
}
