/*
 * Carries a member's answer to a call as an event. It records whether the call was answered
 * automatically, and that flag is fixed when the event is built.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 会员答复呼叫事件
 */
public class AcceptCallEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = -8547807731697859180L;

	private boolean autoAnswer;

	public AcceptCallEvent(Object source, boolean autoAnswer) {
		super(source, 8700);

		this.autoAnswer = autoAnswer;
	}

	public boolean isAutoAnswer() {
		return autoAnswer;
	}

}
