/*
 * Holds the local host's settings for one car park. These cover its host number and role, network
 * mode, transaction sequence prefix and server address, its cloud identifiers and keys, and the
 * owning car park, project and organisation. It is a plain mutable holder whose setters store
 * values unchecked. It also declares two int constants, OFFLINE and ONLINE, which no method in the
 * class uses.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

@Table("ck_carpark_local_config")
// 本地配置表
public class CarparkLocalConfig {
	/**
	 * The id here is an Integer, while every other class in this package uses a Long id.
	 */
	private Integer id;
	private String host_no; // 本地主机编号
	private Integer host_use; // 卡口用途
	private Integer net_mode; // 网络模式
	/**
	 * seq_prefix is an Integer, so a leading zero cannot be kept: a prefix written as 07 is stored
	 * as 7.
	 */
	private Integer seq_prefix; // 交易流水前缀
	/**
	 * The host and port share one string. Nothing here splits or validates it, so any parsing
	 * falls to the reader.
	 */
	private String server_host_port; // 服务地址与端口
	private String auth_info; // 认证授权信息
	private Integer carpark_id; // 车场id
	private Integer project_id; // 车场项目id
	private String cloud_host_id; // 云端主机id
	private String cloud_carpark_sign_key; // 当前车场秘钥
	private String hide_pwd; // 当前车场管理员隐藏密码
	private Integer carpark_deploy_type; // 部署类型
	private Integer org_id; // 停车场所属机构id
	private Integer host_type; // 主机类型

	/**
	 * These are plain int constants, 0 and 1. Comparing an Integer field such as net_mode against
	 * them unboxes the field, and a null field throws NullPointerException.
	 */
	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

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

	public Integer getSeq_prefix() {
		return seq_prefix;
	}

	public void setSeq_prefix(Integer seq_prefix) {
		this.seq_prefix = seq_prefix;
	}

	public String getServer_host_port() {
		return server_host_port;
	}

	public void setServer_host_port(String server_host_port) {
		this.server_host_port = server_host_port;
	}

	public String getAuth_info() {
		return auth_info;
	}

	public void setAuth_info(String auth_info) {
		this.auth_info = auth_info;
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

	public String getCloud_carpark_sign_key() {
		return cloud_carpark_sign_key;
	}

	public void setCloud_carpark_sign_key(String cloud_carpark_sign_key) {
		this.cloud_carpark_sign_key = cloud_carpark_sign_key;
	}

	public String getHide_pwd() {
		return hide_pwd;
	}

	public void setHide_pwd(String hide_pwd) {
		this.hide_pwd = hide_pwd;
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
