/*
 * Carries a successful self-service payment as an event, bundling the pass session, the self-pay
 * record and the needOkPass flag. The public constructor uses the pass session as the event source
 * and also stores it in a field.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 自助缴费成功事件
 */
public class SelfPaySuccessEvent  extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = 3482318654276389187L;

	private PassSession passSession;
	
	private CarparkPassSelfPay selfPay;
	
	private boolean needOkPass;

	/**
	 * Private, so every instance goes through the public constructor, which supplies the session
	 * as source.
	 */
	private SelfPaySuccessEvent(Object source) {
		super(source, 5884);
	}

	public SelfPaySuccessEvent (PassSession passSession,CarparkPassSelfPay selfPay,boolean needOkPass) {
		this(passSession);
		this.selfPay = selfPay;
		this.passSession = passSession;
		this.needOkPass = needOkPass;
	}

	public PassSession getPassSession() {
		return passSession;
	}

	/**
	 * Changes only the field. The event source set at construction stays the original session.
	 */
	public void setPassSession(PassSession passSession) {
		this.passSession = passSession;
	}

	public CarparkPassSelfPay getSelfPay() {
		return selfPay;
	}

	public void setSelfPay(CarparkPassSelfPay selfPay) {
		this.selfPay = selfPay;
	}

	public boolean isNeedOkPass() {
		return needOkPass;
	}

	public void setNeedOkPass(boolean needOkPass) {
		this.needOkPass = needOkPass;
	}
	

}
