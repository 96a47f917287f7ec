package com.brasavo.framework.http;

/**
 * Receives an HTTP response: first {@link #onHeaders(HttpResponse)}, then the body through the
 * sub-interface's callback, then {@link #onComplete()}, whose value the request returns; or
 * {@link #onException(Throwable)} when the request fails.
 */
public interface HttpResponseCallback<R> {

	/**
	 * @return false to skip the body
	 */
	boolean onHeaders(HttpResponse response);

	void onException(Throwable ex);

	R onComplete();
}
