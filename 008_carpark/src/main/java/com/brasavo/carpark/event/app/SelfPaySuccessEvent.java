/*
 * Event reporting a successful self-payment. It bundles the pass session, the payment record and a
 * needOkPass flag, and the payment record also serves as the event source.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.event.DefaultCarparkEvent;

public class SelfPaySuccessEvent extends DefaultCarparkEvent<Object> {
	
	private static final long serialVersionUID = 3482318654276389187L;
	private PassSession passSession;
	private CarparkPassSelfPay selfPay;
	private boolean needOkPass;
	
	/**
	 * Private, so every instance goes through the three-argument constructor, which passes selfPay
	 * up as the source.
	 */
	private SelfPaySuccessEvent(Object source) {
		super(source,5884);
	}
	
	public SelfPaySuccessEvent(PassSession passSession,CarparkPassSelfPay selfPay, boolean needOkPass){
		this(selfPay);
		this.selfPay = selfPay;
		this.passSession = passSession;
		this.needOkPass = needOkPass;
	}

	public PassSession getPassSession() {
		return passSession;
	}

	/**
	 * Setters change only these fields; the source given to the base constructor is not updated by
	 * them.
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
