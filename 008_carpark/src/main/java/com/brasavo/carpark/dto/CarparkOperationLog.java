/*
 * Carries one operation log entry as a mutable bean tagged with ck_carpark_operation_log: category
 * and type codes, a description, the time, the operator's code and name, plus carpark and project
 * ids and a record number. Accessors store and return values unchanged.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 操作日志
 */
@Table(value= "ck_carpark_operation_log")
public class CarparkOperationLog
{

	/**
	 * Every field starts null, including op_time, which is not stamped automatically.
	 */
	public CarparkOperationLog(){};

	/**
	 * id
	 */
	private Long  id;

	/**
	 * 操作类别
	 */
	private Integer  op_cat;

	/**
	 * 操作类型
	 */
	private Integer  op_type;

	/**
	 * 操作描述
	 */
	private String  op_des;

	/**
	 * 操作时间
	 */
	private Date  op_time;

	/**
	 * 操作人工号
	 */
	private String  op_user_code;

	/**
	 * 操作账号名称
	 */
	private String  op_user_name;

	/**
	 * 所属停车场 id
	 */
	private Integer  carpark_id;

	/**
	 * 所属方舟项目 id
	 */
	private Integer  project_id;

	/**
	 * 记录编号
	 */
	private String  record_no;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * op_cat and op_type are two separate Integer codes with no range check; setting one leaves
	 * the other as it was, and either may be null.
	 */
	public Integer getOp_cat() {
		return op_cat;
	}

	public void setOp_cat(Integer op_cat) {
		this.op_cat = op_cat;
	}

	public Integer getOp_type() {
		return op_type;
	}

	public void setOp_type(Integer op_type) {
		this.op_type = op_type;
	}

	public String getOp_des() {
		return op_des;
	}

	public void setOp_des(String op_des) {
		this.op_des = op_des;
	}

	public Date getOp_time() {
		return op_time;
	}

	public void setOp_time(Date op_time) {
		this.op_time = op_time;
	}

	public String getOp_user_code() {
		return op_user_code;
	}

	public void setOp_user_code(String op_user_code) {
		this.op_user_code = op_user_code;
	}

	public String getOp_user_name() {
		return op_user_name;
	}

	public void setOp_user_name(String op_user_name) {
		this.op_user_name = op_user_name;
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

	/**
	 * record_no is a String separate from the Long id, so the two can differ or either can be
	 * null.
	 */
	public String getRecord_no() {
		return record_no;
	}

	public void setRecord_no(String record_no) {
		this.record_no = record_no;
	}
}
