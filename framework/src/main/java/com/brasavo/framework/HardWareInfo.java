/*
 * Immutable holder for four hardware identifiers, with a threshold comparison that counts how many
 * identifiers two machines share.
 */
package com.brasavo.framework;

/**
 * 本机硬件标识：主板序列号、CPU序列号、硬盘序列号和网卡MAC。
 */
public class HardWareInfo {

	private final String motherboardSn;
	private final String cpuSn;
	private final String hardDiskSn;
	private final String mac;

	public HardWareInfo(String motherboardSn, String cpuSn, String hardDiskSn, String mac) {
		this.motherboardSn = motherboardSn;
		this.cpuSn = cpuSn;
		this.hardDiskSn = hardDiskSn;
		this.mac = mac;
	}

	public String getMotherboardSn() {
		return motherboardSn;
	}

	public String getCpuSn() {
		return cpuSn;
	}

	public String getHardDiskSn() {
		return hardDiskSn;
	}

	public String getMac() {
		return mac;
	}

	/**
	 * @return 四项标识是否全部相同
	 */
	/**
	 * @param minMatched 至少要相同的硬件标识个数（主板、CPU、硬盘、网卡，空值不算相同）
	 * @return 两份硬件信息是否属于同一台机器
	 */
	public boolean equalWhith(HardWareInfo other, int minMatched) {
		if (other == null) {
			return false;
		}
		// Each identifier adds 1 when both sides hold the same non-empty value, so a machine whose
		// network card alone changed scores 3 and still matches with minMatched 3. A minMatched of
		// 0 or less matches any non-null other.
		int matched = same(motherboardSn, other.motherboardSn) + same(cpuSn, other.cpuSn)
				+ same(hardDiskSn, other.hardDiskSn) + same(mac, other.mac);
		return matched >= minMatched;
	}

	private static int same(String a, String b) {
		return a != null && a.length() > 0 && a.equals(b) ? 1 : 0;
	}
}
