package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;

/**
 * 无感支付过滤器，当前直接放行
 */
public class PassNosensePayFilter implements PassFilter {
	/**
	 * Always lets the car through.
	 */
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		return true;
	}
}
