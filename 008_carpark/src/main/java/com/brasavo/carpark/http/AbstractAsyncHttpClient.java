/*
 * Reduces the many AsyncHttpClient overloads to a few full-argument operations by filling in
 * missing arguments. An absent head map or charset becomes null, and absent timeouts come from
 * getDefaultConnectTimeoutMills and getDefaultReadTimeoutMills. Every POST variant (form, string,
 * JSON or XML, future or callback) ends in one of the two doPostRequest methods. GET and file
 * uploads end in full-argument doGet and doPostFile forms that this class does not define. For
 * example, doPostJson(url, json) becomes doPostJson(url, null, json), gains the default timeouts
 * and a null charset, and reaches doPostRequest(url, null, POST_TYPE_JSON, null, json, null,
 * connect, read).
 */
package com.brasavo.carpark.http;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpUtil;

import java.util.Map;

public abstract class AbstractAsyncHttpClient implements AsyncHttpClient {
	
	/**
	 * Only stored and returned here. No overload in this class merges it into the headMap it
	 * passes on, so headMap arguments reach doPostRequest exactly as the caller gave them.
	 */
	protected Map<String, String> defaultHeadMap;

	public void setDefaultHeadMap(Map<String, String> defaultHeadMap) {
		this.defaultHeadMap = defaultHeadMap;
	}

	public Map<String, String> getDefaultHeadMap() {
		return defaultHeadMap;
	}
	
	@Override
	public OperationFuture<HttpStringContentResponse> doGet(String requestUrl) {
		// The cast is needed because a bare null would match both doGet(String, Map) and
		// doGet(String, HttpResponseDataCallback), which the compiler rejects as ambiguous.
		return doGet(requestUrl, (Map<String, ?>)null);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doGet(String requestUrl, Map<String, ?> headMap) {
		// Timeouts are fetched from the abstract getters on each call, not cached, so whatever the
		// subclass returns at that moment is used.
		return doGet(requestUrl, headMap, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doGet(String requestUrl, int connectTimeoutMills,
			int readTimeoutMills) {
		return doGet(requestUrl, (Map<String, Object>)null, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public void doGet(String requestUrl, HttpResponseDataCallback<?> callback) {
		doGet(requestUrl, (Map<String, Object>)null, callback);
	}

	@Override
	public void doGet(String requestUrl, Map<String, ?> headMap, HttpResponseDataCallback<?> callback) {
		doGet(requestUrl, headMap, callback, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> postParam) {
		// Form-style POST. A null head map is passed down, and postParam stays a map all the way
		// to doPostRequest.
		return doPost(requestUrl, (Map<String, Object>)null, (Map<String, Object>)postParam);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap,
			Map<String, ?> postParam) {
		return doPost(requestUrl, headMap, postParam, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap,
			Map<String, ?> postParam, int connectTimeoutMills, int readTimeoutMills) {
		// The (String) cast is needed, because a bare null here would also fit the overload that
		// takes an HttpResponseDataCallback in that position.
		return doPost(requestUrl, headMap, postParam, (String)null, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap,
			Map<String, ?> postParam, String charset, int connectTimeoutMills, int readTimeoutMills) {
		// Form variants pass contentType and postData as null and the map as postParam. The string
		// variants do the reverse, so from this class one of postParam or postData is always null,
		// depending on the overload chosen.
		return doPostRequest(requestUrl, headMap, null, postParam, null, charset, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, String contentType, String postData) {
		return doPost(requestUrl, (Map<String, Object>)null, contentType, postData);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap,
			String contentType, String postData) {
		return doPost(requestUrl, headMap, contentType, postData, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap,
			String contentType, String postData, int connectTimeoutMills, int readTimeoutMills) {
		return doPost(requestUrl, headMap, contentType, postData, (String)null, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap,
			String contentType, String postData, String charset, int connectTimeoutMills, int readTimeoutMills) {
		// Here the caller's contentType and postData go through and postParam is null. doPostJson
		// and doPostXml land here with POST_TYPE_JSON or POST_TYPE_XML as contentType.
		return doPostRequest(requestUrl, headMap, contentType, null, postData, charset, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public void doPost(String requestUrl, Map<String, ?> postParam, HttpResponseDataCallback<?> callback) {
		doPost(requestUrl, (Map<String, Object>)null, (Map<String, Object>)postParam, callback);
	}

	@Override
	public void doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			HttpResponseDataCallback<?> callback) {
		doPost(requestUrl, headMap, postParam, callback, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public void doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills) {
		// The untyped null is the charset. With a Map as the third argument no other
		// seven-argument overload fits, so no cast is needed.
		doPost(requestUrl, headMap, postParam, null, callback, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public void doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam, String charset,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills) {
		// Callback form of doPostRequest, with the same null placement as the future-returning
		// form above.
		doPostRequest(requestUrl, headMap, null, postParam, null, charset, callback, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public void doPost(String requestUrl, String contentType, String postData, HttpResponseDataCallback<?> callback) {
		doPost(requestUrl, (Map<String, Object>)null, contentType, postData, callback);
	}

	@Override
	public void doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData,
			HttpResponseDataCallback<?> callback) {
		doPost(requestUrl, headMap, contentType, postData, callback, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public void doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills) {
		doPost(requestUrl, headMap, contentType, postData, null, callback, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public void doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData, String charset,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills) {
		doPostRequest(requestUrl, headMap, contentType, null, postData, charset, callback, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, String jsonData) {
		return doPostJson(requestUrl, (Map<String, ?>)null, jsonData);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, Map<String, ?> headMap,
			String jsonData) {
		return doPostJson(requestUrl, headMap, jsonData, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, Map<String, ?> headMap,
			String jsonData, int connectTimeoutMills, int readTimeoutMills) {
		return doPostJson(requestUrl, headMap, jsonData, (String)null, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, Map<String, ?> headMap,
			String jsonData, String charset, int connectTimeoutMills, int readTimeoutMills) {
		// JSON posting is a raw-string POST with POST_TYPE_JSON as contentType. headMap and
		// charset pass through unchanged.
		return doPost(requestUrl, headMap, POST_TYPE_JSON, jsonData, charset, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, String xmlData) {
		return doPostXml(requestUrl, (Map<String, ?>)null, xmlData);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, Map<String, ?> headMap,
			String xmlData) {
		return doPostXml(requestUrl, headMap, xmlData, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills());
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, Map<String, ?> headMap,
			String xmlData, int connectTimeoutMills, int readTimeoutMills) {
		return doPostXml(requestUrl, headMap, xmlData, (String)null, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, Map<String, ?> headMap,
			String xmlData, String charset, int connectTimeoutMills, int readTimeoutMills) {
		// Same path as doPostJson with POST_TYPE_XML. For example, doPostXml(url, xml) reaches
		// doPostRequest(url, null, POST_TYPE_XML, null, xml, null, connect, read).
		return doPost(requestUrl, headMap, POST_TYPE_XML, xmlData, charset, connectTimeoutMills, readTimeoutMills);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, HttpUtil.FileEntry... fileEntries) {
		// Both nulls bind to the head and form maps of the four-argument overload. fileEntries may
		// be empty because it is varargs.
		return doPostFile(urlStr, null, null, fileEntries);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, Map<String, ?> headMap,
			Map<String, ?> formMap, HttpUtil.FileEntry... fileEntries) {
		return doPostFile(urlStr, headMap, formMap, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills(), fileEntries);
	}

	@Override
	public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, Map<String, ?> headMap,
			Map<String, ?> formMap, int connectTimeoutMills, int readTimeoutMills, HttpUtil.FileEntry... fileEntries) {
		// The null is the charset, handed to the full doPostFile that takes it. This class does
		// not define that method, so a concrete subclass must.
		return doPostFile(urlStr, headMap, formMap, null, connectTimeoutMills, readTimeoutMills, fileEntries);
	}
	
	
	
	//需要被子类实现以完善功能：
	
	public abstract int getDefaultConnectTimeoutMills();
	
	/**
	 * Both default-timeout getters are consulted by every overload here that takes no timeouts.
	 * Callers that pass their own timeouts bypass them.
	 */
	public abstract int getDefaultReadTimeoutMills();
	
	/**
	 * Common end point for future-returning POSTs. contentType is null for form posts and
	 * postParam is null for string posts, and headMap and charset may be null.
	 */
	protected abstract OperationFuture<HttpStringContentResponse> doPostRequest(String requestUrl, Map<String, ?> headMap,
			String contentType, Map<String, ?> postParam, String postData, String charset, int connectTimeoutMills, int readTimeoutMills);
	
	/**
	 * Callback twin of the method above, reached by the void doPost overloads with the same
	 * argument placement.
	 */
	protected abstract void doPostRequest(String requestUrl, Map<String, ?> headMap,
			String contentType, Map<String, ?> postParam, String postData, String charset,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills);
}
