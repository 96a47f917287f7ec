/*
 * Declares a hook for saving pass data: a boolean check on the session, then setting SavePassData
 * values from it.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.vo.SavePassData;

/**
 * 保存通过记录时保存过滤拦截器接口
 *
 */
public interface SavePassDataFilterInterceptor{
	public boolean onFilterBefore(PassSession passSession);
	public void  onSetSaveDataValue(SavePassData savePassRecord, PassSession passSession);
}
