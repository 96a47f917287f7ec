/*
 * Reuses the illegal-pass search tab for record type 1, shown under the tab name 特殊放行.
 */
package com.brasavo.carpark.gui.login;

/**
 * 特殊放行查询: 快速放行的异常通行记录(record_type 1)
 */
public class SecialPassRecordSearchTabPane extends IllegalPassSearchTabPane {

	private static final long serialVersionUID = -1893004915406011382L;

	@Override
	public String getTabName() {
		return "特殊放行";
	}

	@Override
	protected int getRecordType() {
		return 1;
	}

}
