/*
 * Lets every session through: doFilter always returns true.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;

public class MainHostPassFilter implements PassFilter {

	@Override
	public boolean doFilter(PassSession session) throws Exception {
		return true;
	}
}
