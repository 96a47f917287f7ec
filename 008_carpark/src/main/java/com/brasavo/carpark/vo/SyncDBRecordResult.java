package com.brasavo.carpark.vo;

import com.brasavo.carpark.cloud.CloudResultResponse;

/**
 * 同步数据库记录的结果
 * <p>
 * responseCode/responseMsg tell whether the call itself went through ("0" when it did, set with the
 * return code); returnCode/returnMsg tell whether the record was stored (0 when it was). The values
 * are map entries, so the result crosses the LAN RPC like any other {@link CloudResultResponse}: a
 * new instance is empty, as Gson, reading one back, takes no key twice.
 */
public class SyncDBRecordResult extends CloudResultResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * @return 返回码, null when none was set
	 */
	public Integer getReturnCode() {
		Object v = get("returnCode");
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			return Integer.valueOf((String) v);
		}
		return null;
	}

	public void setReturnCode(Integer returnCode) {
		putIfAbsent("responseCode", "0");
		putIfAbsent("responseMsg", "SUCCESS");
		put("returnCode", returnCode);
	}

	public String getReturnMsg() {
		return (String) get("returnMsg");
	}

	public void setReturnMsg(String returnMsg) {
		put("returnMsg", returnMsg);
	}

}
