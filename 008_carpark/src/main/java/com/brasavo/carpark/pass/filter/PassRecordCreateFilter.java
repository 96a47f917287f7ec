/*
 * A pass filter that always lets the session continue.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;

public class PassRecordCreateFilter implements PassFilter {

	@Override
	public boolean doFilter(PassSession session) throws Exception {
		return true;
	}

}
