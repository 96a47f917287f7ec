package com.brasavo.framework.http;

/**
 * Receives the body as bytes, block by block.
 */
public interface HttpResponseDataCallback<R> extends HttpResponseCallback<R> {

	/**
	 * @return false to stop reading the body
	 */
	boolean callback(byte[] data, int offset, int length);
}
