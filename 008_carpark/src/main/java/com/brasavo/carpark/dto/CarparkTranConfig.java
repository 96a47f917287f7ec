/*
 * Holds one ck_carpark_tran_config row: a configuration entry addressed by an Integer
 * tran_config_type and tran_config_key, with a String tran_config_value, created and updated
 * times, and carpark and project ids. Nothing here enforces one row per type and key.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_tran_config DTO（交易配置）
 * 
 */
@Table("ck_carpark_tran_config")
public class CarparkTranConfig {

	private Long id;
	private Integer tran_config_type;
	/**
	 * Type and key are Integer, so comparing two of them with == compares objects and can be false
	 * for equal values such as 1000. Use equals instead.
	 */
	private Integer tran_config_key;
	/**
	 * The value is kept as text whatever the type and key are, so the caller converts it.
	 */
	private String tran_config_value;
	private Date created_time;
	private Date last_updated_time;
	private Integer carpark_id;
	private Integer project_id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getTran_config_type() {
		return tran_config_type;
	}
	public void setTran_config_type(Integer tran_config_type) {
		this.tran_config_type = tran_config_type;
	}
	public Integer getTran_config_key() {
		return tran_config_key;
	}
	public void setTran_config_key(Integer tran_config_key) {
		this.tran_config_key = tran_config_key;
	}
	public String getTran_config_value() {
		return tran_config_value;
	}
	public void setTran_config_value(String tran_config_value) {
		this.tran_config_value = tran_config_value;
	}
	public Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
	public Date getLast_updated_time() {
		return last_updated_time;
	}
	public void setLast_updated_time(Date last_updated_time) {
		this.last_updated_time = last_updated_time;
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
