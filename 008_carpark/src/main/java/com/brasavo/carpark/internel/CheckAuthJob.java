package com.brasavo.carpark.internel;

import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.framework.JobTask;

/**
 * 后台检测是否授权到期: every run checks the licence of the running system with
 * {@link ServiceUtil#checkAuthInfo(AuthInfo)} and records the result in
 * {@link ServiceUtil#setZvalid(boolean)} and {@link ServiceUtil#setSoftRemainDays(Integer)}. A
 * licence held on a USB dongle is read from the dongle again, so pulling the dongle out ends the
 * licence at the next run. When the flag turns off, event 2044 tells the login window.
 */
public class CheckAuthJob extends JobTask {

	@Override
	protected void doRun() throws Exception {
		AuthInfo authInfo = ServiceUtil.getServiceContext().getAuthInfo();
		if (authInfo != null && authInfo.getAuthMode() == 1) {
			// 加密狗授权
			authInfo = ServiceUtil.readAuthInfoFormDog(ProductLicense.read());
		}
		int result = ServiceUtil.checkAuthInfo(authInfo);
		if (result == 0) {
			ServiceUtil.setSoftRemainDays(authInfo.getRemainDays());
			ServiceUtil.setZvalid(true);
		} else {
			boolean wasValid = ServiceUtil.isZvalid();
			if (wasValid)
				ServiceLog.getLog().warn(result == 2 ? "The authorization has expired" : "The authorization is invalid");
			ServiceUtil.setSoftRemainDays(0);
			ServiceUtil.setZvalid(false);
			if (wasValid) {
				// 授权失效(事件2044)：登录窗口禁止登录
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new DefaultCarparkEvent<Object>(this, 2044));
			}
		}
	}
}
