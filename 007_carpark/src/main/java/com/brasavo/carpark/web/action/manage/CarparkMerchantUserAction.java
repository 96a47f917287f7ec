/*
 * Registers the operator user page path under manage; the deprecated handler has an empty body, so
 * requests receive no written content.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 运营商用户
 * 
 */
@Deprecated
@Action("/manage")
public class CarparkMerchantUserAction
{
	@Path("/showCarparkMerchantOpUser.action")
	public void showCarparkMerchantOpUser(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}
}
