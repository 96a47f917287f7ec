/*
 * Maps the merchant coupon buy-rule path under manage to a deprecated handler whose empty body
 * writes nothing to the response.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
@Action("/manage")
public class CarparkMerchantCouponRuleAction
{
	@Path("/showCarparkMchCupBuyRule.action")
	public void showCarparkMchCupBuyRule(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}
}
