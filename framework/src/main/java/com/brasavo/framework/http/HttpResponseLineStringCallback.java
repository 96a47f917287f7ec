package com.brasavo.framework.http;

/**
 * Receives the body as text, line by line.
 */
public interface HttpResponseLineStringCallback<R> extends HttpResponseCallback<R> {

	/**
	 * @return false to stop reading the body
	 */
	boolean callback(String line);
}
