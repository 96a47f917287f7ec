/*
 * Carries the car park's transaction configuration entries as a single list. The list is null
 * until it is set and is stored by reference.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.dto.CarparkTranConfig;

import java.util.List;

public class CarparkConfig {
	private List<CarparkTranConfig> tranConfigList;

	public List<CarparkTranConfig> getTranConfigList() {
		return tranConfigList;
	}

	public void setTranConfigList(List<CarparkTranConfig> tranConfigList) {
		this.tranConfigList = tranConfigList;
	}

}
