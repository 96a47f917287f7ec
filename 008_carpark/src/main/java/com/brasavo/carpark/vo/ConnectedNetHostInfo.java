/*
 * Describes one end of a network connection between server and client. It covers the remote
 * address and port, a protocol address, the system model, the operating system type and computer
 * name, the software version, and the project, car park and client ids. It also holds a deploy
 * type and name, the deployment config server address, hardware serial numbers, a MAC address, a
 * software serial and a validity date. Every field is a String, including the ports, ids and date,
 * so callers must parse them themselves. Fields that are never set read as null.
 */
package com.brasavo.carpark.vo;

/**
 * 连接到服务器上的客户端信息
 * 
 *
 */
public class ConnectedNetHostInfo {
	/**
	 * 连接的远程地址(可以是服务器地址也可以是客户端)
	 */
	private String connectedIp;
	/**
	 * 连接远程端口
	 */
	private String connectedPort;
	/**
	 * 连接一端 协议地址(ip:端口)
	 */
	private String protocol;
	/**
	 * 连接系统的型号
	 */
	private String systemModel;
	/**
	 * 操作系统名字
	 */
	private String osTypeName;
	/**
	 * 操作系统的电脑名字
	 */
	private String osComputerName;
	/**
	 * 当前的软件版本
	 */
	private String softVersion;
	/**
	 * 项目编号
	 */
	private String projectId;
	/**
	 * 停车场编号(后台)
	 */
	private String carparkId;
	
	/**
	 * 客户端系统编号(后台)
	 */
	private String pcId;
	/**
	 * deployType and deployName are independent strings, and nothing here checks that they agree.
	 */
	private String deployType;
	private String deployName;
	/**
	 * 部署配置服务器地址
	 */
	private String configIp;
	/**
	 * 部署配置服务器端口
	 */
	private String configPort;
	/**
	 * These hardware identity values are stored exactly as given, with no format or length check.
	 */
	private String motherboardSn;
	private String cpuSn;
	private String hardDiskSn;
	private String mac;
	private String softSn;
	/**
	 * validDate is a String rather than a date type, so its format is whatever the writer used,
	 * and any comparison must parse it first.
	 */
	private String validDate;

	public String getConnectedIp() {
		return connectedIp;
	}

	/**
	 * Setters assign without trimming or validation, so an empty string and null stay distinct
	 * values.
	 */
	public void setConnectedIp(String connectedIp) {
		this.connectedIp = connectedIp;
	}

	/**
	 * The port comes back as text. For example, "8080" must go through Integer.parseInt before it
	 * can be used as a number, and a non-numeric value would throw NumberFormatException there.
	 */
	public String getConnectedPort() {
		return connectedPort;
	}

	public void setConnectedPort(String connectedPort) {
		this.connectedPort = connectedPort;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getSystemModel() {
		return systemModel;
	}

	public void setSystemModel(String systemModel) {
		this.systemModel = systemModel;
	}

	public String getOsTypeName() {
		return osTypeName;
	}

	public void setOsTypeName(String osTypeName) {
		this.osTypeName = osTypeName;
	}

	public String getOsComputerName() {
		return osComputerName;
	}

	public void setOsComputerName(String osComputerName) {
		this.osComputerName = osComputerName;
	}

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getCarparkId() {
		return carparkId;
	}

	public void setCarparkId(String carparkId) {
		this.carparkId = carparkId;
	}

	public String getPcId() {
		return pcId;
	}

	public void setPcId(String pcId) {
		this.pcId = pcId;
	}

	public String getDeployType() {
		return deployType;
	}

	public void setDeployType(String deployType) {
		this.deployType = deployType;
	}

	public String getDeployName() {
		return deployName;
	}

	public void setDeployName(String deployName) {
		this.deployName = deployName;
	}

	public String getConfigIp() {
		return configIp;
	}

	public void setConfigIp(String configIp) {
		this.configIp = configIp;
	}

	public String getConfigPort() {
		return configPort;
	}

	public void setConfigPort(String configPort) {
		this.configPort = configPort;
	}

	public String getMotherboardSn() {
		return motherboardSn;
	}

	public void setMotherboardSn(String motherboardSn) {
		this.motherboardSn = motherboardSn;
	}

	public String getCpuSn() {
		return cpuSn;
	}

	public void setCpuSn(String cpuSn) {
		this.cpuSn = cpuSn;
	}

	public String getHardDiskSn() {
		return hardDiskSn;
	}

	public void setHardDiskSn(String hardDiskSn) {
		this.hardDiskSn = hardDiskSn;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getSoftSn() {
		return softSn;
	}

	public void setSoftSn(String softSn) {
		this.softSn = softSn;
	}

	public String getValidDate() {
		return validDate;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

}
