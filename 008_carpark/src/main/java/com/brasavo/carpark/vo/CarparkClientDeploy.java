/*
 * Deployment settings for one host of a car park. It extends the basic configuration with the host
 * number and use, network mode, server address, car park, project and organisation ids, cloud host
 * id, signing key, deploy type and host type. Field and accessor names keep their underscores,
 * such as getHost_no, so any code that maps by property name must use these spellings.
 */
package com.brasavo.carpark.vo;

public class CarparkClientDeploy extends BasicConfigVo {
	private String host_no;
	/**
	 * Every numeric field here is an Integer wrapper, so a value that is never set reads as null,
	 * and unboxing it into an int throws a NullPointerException.
	 */
	private Integer host_use;
	/**
	 * 网络模式
	 */
	private Integer net_mode;
	/**
	 * 服务器端口和ip
	 */
	private String server_host_port;
	/**
	 * 停车场id
	 */
	private Integer carpark_id;
	private Integer project_id;
	/**
	 * 部署主机id
	 */
	private String cloud_host_id;
	/**
	 * 基准密钥
	 */
	private String cloud_carpark_sign_key;
	private Integer carpark_deploy_type;
	/**
	 * 所属机构code
	 */
	private Integer org_id;
	private Integer host_type;
	

	public String getHost_no() {
		return host_no;
	}

	public void setHost_no(String host_no) {
		this.host_no = host_no;
	}

	public Integer getHost_use() {
		return host_use;
	}

	public void setHost_use(Integer host_use) {
		this.host_use = host_use;
	}

	public Integer getNet_mode() {
		return net_mode;
	}

	public void setNet_mode(Integer net_mode) {
		this.net_mode = net_mode;
	}

	/**
	 * The server address is kept as a single String, and nothing in this class splits or checks
	 * it.
	 */
	public String getServer_host_port() {
		return server_host_port;
	}

	public void setServer_host_port(String server_host_port) {
		this.server_host_port = server_host_port;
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

	public String getCloud_host_id() {
		return cloud_host_id;
	}

	public void setCloud_host_id(String cloud_host_id) {
		this.cloud_host_id = cloud_host_id;
	}

	/**
	 * Returns the key string exactly as it was stored. The class does no encoding or masking of
	 * it.
	 */
	public String getCloud_carpark_sign_key() {
		return cloud_carpark_sign_key;
	}

	public void setCloud_carpark_sign_key(String cloud_carpark_sign_key) {
		this.cloud_carpark_sign_key = cloud_carpark_sign_key;
	}

	public Integer getCarpark_deploy_type() {
		return carpark_deploy_type;
	}

	public void setCarpark_deploy_type(Integer carpark_deploy_type) {
		this.carpark_deploy_type = carpark_deploy_type;
	}

	public Integer getOrg_id() {
		return org_id;
	}

	public void setOrg_id(Integer org_id) {
		this.org_id = org_id;
	}

	public Integer getHost_type() {
		return host_type;
	}

	public void setHost_type(Integer host_type) {
		this.host_type = host_type;
	}

}
