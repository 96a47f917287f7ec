/*
 * Holds, for one table name within a carpark and project, the id and time of the latest change log
 * entry recorded for it. It is a bare holder with getters and setters. It names its table through
 * the name attribute of @Table, where the other classes here pass the table name directly.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 停车场离线表日志管理.
 */
@Table(name = "ck_carpark_ddl_sync_table_log")
public class CarparkDdlSyncTableLog  {
	private Long id;    //自增长id.
	private String table_name;  //表名.
	private Long latest_sync_log_id;    //表的最新变动log表的id(ck_z_table_log)
	/**
	 * latest_sync_log_time is set separately from latest_sync_log_id. The class does not keep them
	 * in step, so updating only one leaves a row whose id and time describe different entries.
	 */
	private Date latest_sync_log_time;  //表的最新变动日期.
	private Integer carpark_id;
	private Integer project_id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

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

    public Integer getCarpark_id() {
        return carpark_id;
    }

    public void setCarpark_id(Integer carpark_id) {
        this.carpark_id = carpark_id;
    }

    public Integer getProject_id() {
        return project_id;
    }

    public void setProject_id(Integer project_id) {
        this.project_id = project_id;
    }

}
