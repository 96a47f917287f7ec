/*
 * Row object for the push queue: each instance holds a push path, the push data as one string, a
 * host number, a creation time and the car park and project ids. The @Table annotation ties the
 * class to ck_mpayapi_push_queue. The class has no behaviour of its own, so whatever fills and
 * drains the queue reads and writes it only through these accessors.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 推送缓存对象
 *
 */
@Table(value="ck_mpayapi_push_queue")
public class MPayApiPushQueue {
	/**
	 * 编号
	 */
	private Long id;
	/**
	 * 推送路径
	 */
	private String push_path;
	/**
	 * 推送数据
	 */
	private String push_data;
	/**
	 * 主机号
	 */
	private String host_no;
	/**
	 * 创建时间
	 */
	private Date created_time;
	
	/**
	 * 停车场
	 */
	private Integer carpark_id;
	
	/**
	 * 项目
	 */
	private Integer project_id;
	
	
	/**
	 * id is a Long wrapper, so it stays null until setId is called, and unboxing it to long while
	 * null throws NullPointerException.
	 */
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getPush_path() {
		return push_path;
	}
	public void setPush_path(String push_path) {
		this.push_path = push_path;
	}
	public String getPush_data() {
		return push_data;
	}
	public void setPush_data(String push_data) {
		this.push_data = push_data;
	}
	public String getHost_no() {
		return host_no;
	}
	public void setHost_no(String host_no) {
		this.host_no = host_no;
	}
	/**
	 * Returns the stored Date object itself, not a copy, so a caller that changes it also changes
	 * this row's created_time.
	 */
	public Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
	/**
	 * carpark_id and project_id are Integer, so null is allowed here, and unboxing a null one into
	 * an int throws NullPointerException.
	 */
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
