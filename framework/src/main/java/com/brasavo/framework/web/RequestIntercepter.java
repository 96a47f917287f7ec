package com.brasavo.framework.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs before every request reaches an action or a resource.
 */
public interface RequestIntercepter {

	/**
	 * @return true to let the request go on; false when this intercepter has answered it (or
	 *         refused it) and nothing else may handle it
	 */
	boolean intercepter(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
