package com.brasavo.carpark.cloud;

/**
 * One change of a synchronised table that the car park uploads to the cloud: the table, the
 * operation (insert, update or delete), its time, and the record (the row as JSON, or its key
 * for a delete).
 */
public class SyncRecord {

	private String tableName;
	/**
	 * 操作类型
	 */
	private String opType;
	/**
	 * 操作时间 yyyy-MM-dd HH:mm:ss
	 */
	private String opTime;
	private String record;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getOpTime() {
		return opTime;
	}

	public void setOpTime(String opTime) {
		this.opTime = opTime;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}
}
