package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;

/**
 * 车辆通行过滤器接口
 */
public interface PassFilter {
	/**
	 * 执行过滤
	 */
	public boolean doFilter(PassSession session) throws Exception;
}
