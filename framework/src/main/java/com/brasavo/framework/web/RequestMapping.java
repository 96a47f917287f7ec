package com.brasavo.framework.web;

import java.lang.reflect.Method;

/**
 * One request path bound to a method of an action instance.
 */
public class RequestMapping {

	private final String path;

	private final Object action;

	private final Method method;

	public RequestMapping(String path, Object action, Method method) {
		this.path = path;
		this.action = action;
		this.method = method;
	}

	/**
	 * @return the full request path, action prefix included
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the action instance that the method is invoked on
	 */
	public Object getAction() {
		return action;
	}

	public Method getMethod() {
		return method;
	}
}
