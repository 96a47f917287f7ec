package com.brasavo.framework.db.sync;

import java.io.Serializable;
import java.util.Date;

/**
 * The position of a table in the sync log: the latest log record (id, time) and its op
 * ("I", "U" or "D").
 */
public class SyncTableLog implements Serializable {
	private static final long serialVersionUID = 1L;
	private String table_name;
	private Long latest_sync_log_id;
	private Date latest_sync_log_time;
	private String op_type;

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public Long getLatest_sync_log_id() {
		return latest_sync_log_id;
	}

	public void setLatest_sync_log_id(Long latest_sync_log_id) {
		this.latest_sync_log_id = latest_sync_log_id;
	}

	public Date getLatest_sync_log_time() {
		return latest_sync_log_time;
	}

	public void setLatest_sync_log_time(Date latest_sync_log_time) {
		this.latest_sync_log_time = latest_sync_log_time;
	}

	public String getOp_type() {
		return op_type;
	}

	public void setOp_type(String op_type) {
		this.op_type = op_type;
	}
}
