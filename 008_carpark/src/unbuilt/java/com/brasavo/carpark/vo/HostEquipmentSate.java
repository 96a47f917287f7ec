/*
 * Extends ResultResponse with one host's reported state: host number, own and proxy channel
 * numbers, a map of equipment states held as strings, last connection time in milliseconds,
 * version, and an upgrade-file indicator.
 */
package com.brasavo.carpark.vo;

import com.brasavo.framework.transfer.ResultResponse;

import java.util.List;
import java.util.Map;

public class HostEquipmentSate extends ResultResponse {
	private String hostNo;
	private List<String> selfChNos;
	private List<String> proxyChNos;
	private Map<String, String> eqSates;
	private Long lastConnectedMills;
	private String version;
	private Integer existUpgradeFile;

	public HostEquipmentSate() {

	}

	/**
	 * Copies only the fields declared here into a fresh object; inherited ResultResponse fields
	 * keep their no-argument-constructor values. The lists and the map are shared, not duplicated,
	 * so changes made through the copy show up in the original.
	 */
	public HostEquipmentSate simpleCopy() {
		HostEquipmentSate copy = new HostEquipmentSate();
		copy.hostNo = this.hostNo;
		copy.selfChNos = this.selfChNos;
		copy.proxyChNos = this.proxyChNos;
		copy.eqSates = this.eqSates;
		copy.lastConnectedMills = this.lastConnectedMills;
		copy.version = this.version;
		copy.existUpgradeFile = this.existUpgradeFile;
		return copy;
	}

	public String getHostNo() {
		return hostNo;
	}

	public void setHostNo(String hostNo) {
		this.hostNo = hostNo;
	}

	/**
	 * Only reading is marked deprecated; the setter and simpleCopy still fill this field.
	 */
	@Deprecated
	public List<String> getSelfChNos() {
		return selfChNos;
	}

	public void setSelfChNos(List<String> selfChNos) {
		this.selfChNos = selfChNos;
	}

	public List<String> getProxyChNos() {
		return proxyChNos;
	}

	public void setProxyChNos(List<String> proxyChNos) {
		this.proxyChNos = proxyChNos;
	}

	public Map<String, String> getEqSates() {
		return eqSates;
	}

	public void setEqSates(Map<String, String> eqSates) {
		this.eqSates = eqSates;
	}

	public Long getLastConnectedMills() {
		return lastConnectedMills;
	}

	public void setLastConnectedMills(Long lastConnectedMills) {
		this.lastConnectedMills = lastConnectedMills;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getExistUpgradeFile() {
		return existUpgradeFile;
	}

	public void setExistUpgradeFile(Integer existUpgradeFile) {
		this.existUpgradeFile = existUpgradeFile;
	}

}
