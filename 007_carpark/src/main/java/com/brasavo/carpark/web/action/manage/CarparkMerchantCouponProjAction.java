/*
 * Registers the merchant coupon project page path under manage; the deprecated handler has an
 * empty body and produces no response content.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 商家优惠项目
 */
@Deprecated
@Action("/manage")
public class CarparkMerchantCouponProjAction
{
	@Path("/showCarparkMchCouponProj.action")
	public void showCarparkMchCouponProj(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}
}
