/*
 * Declares an asynchronous HTTP client in two styles: methods that return an OperationFuture of
 * HttpStringContentResponse, and void methods that take an HttpResponseDataCallback. Each request
 * kind (GET, form POST, raw-string POST, JSON, XML and file upload) comes as a ladder of overloads
 * that add the head map, then timeouts, then charset. The constants name content types to pass as
 * contentType, and a default head map can be attached to the client.
 */
package com.brasavo.carpark.http;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpUtil;

import java.util.Map;

public interface AsyncHttpClient {

	/**
	 * Standard MIME types. AbstractAsyncHttpClient uses POST_TYPE_JSON for doPostJson and
	 * POST_TYPE_XML for doPostXml, and the others can be passed as contentType to doPost.
	 */
	public static final String POST_TYPE_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	public static final String POST_TYPE_XML = "application/xml";
	public static final String POST_TYPE_JSON = "application/json";
	public static final String POST_TYPE_SOP = "application/soap+xml";
	public static final String POST_TYPE_TEXT = "text/plain";
	
	
	/**
	 * Future-returning GETs. The four-argument form takes headMap and both timeouts, and the
	 * shorter ones fill the gaps.
	 */
	public OperationFuture<HttpStringContentResponse> doGet(String requestUrl);
	public OperationFuture<HttpStringContentResponse> doGet(String requestUrl, Map<String, ?> headMap);
	public OperationFuture<HttpStringContentResponse> doGet(String requestUrl, int connectTimeoutMills, int readTimeoutMills);
	public OperationFuture<HttpStringContentResponse> doGet(String requestUrl, Map<String, ?> headMap, int connectTimeoutMills, int readTimeoutMills);
	
	/**
	 * Callback GETs. Here the timeouts come after the callback, unlike in the future forms.
	 */
	public void doGet(String requestUrl, HttpResponseDataCallback<?> callback);
	public void doGet(String requestUrl, Map<String, ?> headMap, HttpResponseDataCallback<?> callback);
	public void doGet(String requestUrl, Map<String, ?> headMap, HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills);
	
	
	/**
	 * Form POSTs, where postParam is a map of fields. When charset is given, it comes before the
	 * timeouts.
	 */
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> postParam);
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam);
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam, int connectTimeoutMills, int readTimeoutMills);
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			String charset, int connectTimeoutMills, int readTimeoutMills);
	
	/**
	 * Raw-string POSTs, where contentType describes postData, e.g. POST_TYPE_TEXT with a plain
	 * string body.
	 */
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, String contentType, String postData);
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData);
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData,
			int connectTimeoutMills, int readTimeoutMills);
	public OperationFuture<HttpStringContentResponse> doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData,
			String charset, int connectTimeoutMills, int readTimeoutMills);
	
	/**
	 * Callback form POSTs. The charset, when present, comes before the callback, which comes
	 * before the timeouts.
	 */
	public void doPost(String requestUrl, Map<String, ?> postParam, HttpResponseDataCallback<?> callback);
	public void doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam, HttpResponseDataCallback<?> callback);
	public void doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam, HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills);
	public void doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
			String charset, HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills);
	
	/**
	 * Callback raw-string POSTs, with the same argument order as the form variants above but
	 * contentType and postData in place of postParam.
	 */
	public void doPost(String requestUrl, String contentType, String postData, HttpResponseDataCallback<?> callback);
	public void doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData, HttpResponseDataCallback<?> callback);
	public void doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills);
	public void doPost(String requestUrl, Map<String, ?> headMap, String contentType, String postData, String charset,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills);
	
	
	/**
	 * JSON POSTs take the body as an already serialized string. No contentType parameter exists,
	 * since AbstractAsyncHttpClient supplies POST_TYPE_JSON.
	 */
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, String jsonData);
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, Map<String, ?> headMap, String jsonData);
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, Map<String, ?> headMap, String jsonData, int connectTimeoutMills, int readTimeoutMills);
	public OperationFuture<HttpStringContentResponse> doPostJson(String requestUrl, Map<String, ?> headMap, String jsonData, String charset, int connectTimeoutMills, int readTimeoutMills);
	
	
	/**
	 * XML counterpart of doPostJson, using POST_TYPE_XML in AbstractAsyncHttpClient.
	 */
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, String xmlData);
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, Map<String, ?> headMap, String xmlData);
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, Map<String, ?> headMap, String xmlData, int connectTimeoutMills, int readTimeoutMills);
	public OperationFuture<HttpStringContentResponse> doPostXml(String requestUrl, Map<String, ?> headMap, String xmlData, String charset, int connectTimeoutMills, int readTimeoutMills);
	
	/**
	 * File uploads take form fields in formMap and FileEntry varargs. Varargs must be the last
	 * parameter, so timeouts and charset come before the entries.
	 */
	public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, HttpUtil.FileEntry... fileEntries);
	public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, Map<String, ?> headMap, Map<String, ?> formMap, HttpUtil.FileEntry... fileEntries);
	public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, Map<String, ?> headMap, Map<String, ?> formMap,
			int connectTimeoutMills, int readTimeoutMills, HttpUtil.FileEntry... fileEntries);
	public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, Map<String, ?> headMap, Map<String, ?> formMap,
			String charset, int connectTimeoutMills, int readTimeoutMills, HttpUtil.FileEntry... fileEntries);
	/**
	 * The only callback file upload, and it has no shorter overload, so every argument including
	 * charset must be given.
	 */
	public void doPostFile(String urlStr, Map<String, ?> headMap, Map<String, ?> formMap, String charset,
			HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills, HttpUtil.FileEntry... fileEntries);
	
	
	/**
	 * Default head map accessors. AbstractAsyncHttpClient only stores this map and does not merge
	 * it into per-request head maps.
	 */
	public void setDefaultHeadMap(Map<String, String> defaultHeadMap);
	public Map<String, String> getDefaultHeadMap();
}
