/*
 * Pairs a table name with one record held as JSON text.
 */
package com.brasavo.carpark.vo;

public class SyncDBRecord {
	private String tableName;
	private String jsonRecord;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getJsonRecord() {
		return jsonRecord;
	}

	public void setJsonRecord(String jsonRecord) {
		this.jsonRecord = jsonRecord;
	}

	/**
	 * Prints both fields in full, so logging an instance writes out the whole JSON record.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SyncDBRecord [tableName=");
		builder.append(tableName);
		builder.append(", jsonRecord=");
		builder.append(jsonRecord);
		builder.append("]");
		return builder.toString();
	}

}
