/*
 * Extends ResultResponse with one host's equipment status: host number, two lists of channel
 * numbers, a string-to-string state map, a last-connected value, version and upgrade flag, and
 * senseless-pay settings. simpleCopy gives callers a second holder of the same values without
 * setting each field by hand.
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
	/**
	 * A primitive, so it reads false until set and can never be null, unlike the boxed fields
	 * beside it.
	 */
	private boolean supportSenselessPay;
	/**
	 * Each Integer key maps to its own string-to-string map; the whole field is null until a map
	 * is set.
	 */
	private Map<Integer, Map<String, String>> senselessPayConfig;

	/**
	 * This is a shallow copy: the lists and maps are shared by reference, so editing them through
	 * the copy also changes the original. Only the fields declared in this class are copied, so
	 * any state inherited from ResultResponse keeps whatever the no-argument constructor sets.
	 */
	public HostEquipmentSate simpleCopy() {
		HostEquipmentSate c = new HostEquipmentSate();
		c.hostNo = hostNo;
		c.selfChNos = selfChNos;
		c.proxyChNos = proxyChNos;
		c.eqSates = eqSates;
		c.lastConnectedMills = lastConnectedMills;
		c.version = version;
		c.existUpgradeFile = existUpgradeFile;
		c.supportSenselessPay = supportSenselessPay;
		c.senselessPayConfig = senselessPayConfig;
		return c;
	}

	public String getHostNo() {
		return hostNo;
	}

	public void setHostNo(String hostNo) {
		this.hostNo = hostNo;
	}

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

	public boolean isSupportSenselessPay() {
		return supportSenselessPay;
	}

	public void setSupportSenselessPay(boolean supportSenselessPay) {
		this.supportSenselessPay = supportSenselessPay;
	}

	public Map<Integer, Map<String, String>> getSenselessPayConfig() {
		return senselessPayConfig;
	}

	public void setSenselessPayConfig(Map<Integer, Map<String, String>> senselessPayConfig) {
		this.senselessPayConfig = senselessPayConfig;
	}

}
