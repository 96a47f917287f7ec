/*
 * Reports a pass session moving from one state to another, with event code 7164. The session is
 * the event source, and both states are fixed at construction.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 通行会话状态变更事件.
 * <p>
 * EventCode：7164 <br/>
 */
public class PassSessionStateChangedEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = -4120325385835321985L;
	
	private SessionState oldSessionState;
	private SessionState newSessionState;
	
	/**
	 * 
	 * @param passSession 通行会话。作为事件源
	 * @param oldSessionState 旧的通行会话状态。
	 * @param newSessionState  新的通行会话状态。
	 */
	public PassSessionStateChangedEvent(PassSession passSession, SessionState oldSessionState, SessionState newSessionState) {
		super(passSession, 7164);
		this.oldSessionState = oldSessionState;
		this.newSessionState = newSessionState;
	}
	
	/**
	 * Casts the source back to the session that was passed to the constructor.
	 */
	public PassSession getPassSession() {
		return (PassSession) getSource();
	}

	public SessionState getOldSessionState() {
		return oldSessionState;
	}

	public SessionState getNewSessionState() {
		return newSessionState;
	}

}
