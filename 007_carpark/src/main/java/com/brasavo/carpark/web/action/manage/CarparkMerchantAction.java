/*
 * Registers an empty, deprecated action class under the manage path.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.framework.web.Action;

@Deprecated
@Action("/manage")
public class CarparkMerchantAction
{

}
