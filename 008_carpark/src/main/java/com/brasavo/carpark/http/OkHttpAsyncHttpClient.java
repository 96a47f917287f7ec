/*
 * Implements the asynchronous HTTP client on top of OkHttp. Each GET, POST and multipart file POST
 * builds a Request with default headers first and then the caller's headers, picks an OkHttpClient
 * for the requested timeouts and enqueues the call. Future-style methods return an
 * OperationFutureHandler, which asyncExecute completes with an HttpStringContentResponse or an
 * exception. Callback-style methods hand the call to OKHttpUtil.asyncExecute instead. One base
 * OkHttpClient is created lazily through the subclass's create() and shared, and per-call timeouts
 * of zero or less fall back to the defaults fixed at construction.
 */
package com.brasavo.carpark.http;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class OkHttpAsyncHttpClient extends AbstractAsyncHttpClient {
    /**
     * Shared base client, set on first use of getOkHttpClient() through create(); the clients for
     * specific timeouts are derived from it.
     */
    protected OkHttpClient okHttpClient;

    /**
     * Fallback timeouts in milliseconds; the constructor makes each one positive, and they are
     * used whenever a call passes zero or a negative value.
     */
    protected final int defaultConnectTimeoutMills;
    protected final int defaultReadTimeoutMills;
    protected final int defaultWriteTimeoutMills;

    public OkHttpAsyncHttpClient() {
        this(10000, 20000, 20000);
    }

    public OkHttpAsyncHttpClient(int defaultConnectTimeoutMills, int defaultReadTimeoutMills, int defaultWriteTimeoutMills) {
        // A non-positive argument takes the built-in default, so new OkHttpAsyncHttpClient(0,
        // 5000, -1) keeps 10000 ms connect, 5000 ms read and 20000 ms write.
        this.defaultConnectTimeoutMills = defaultConnectTimeoutMills <= 0 ? 1000 * 10 : defaultConnectTimeoutMills;
        this.defaultReadTimeoutMills = defaultReadTimeoutMills <= 0 ? 1000 * 20 : defaultReadTimeoutMills;
        this.defaultWriteTimeoutMills = defaultWriteTimeoutMills <= 0 ? 1000 * 20 : defaultWriteTimeoutMills;
    }

    @Override
    public int getDefaultConnectTimeoutMills() {
        return defaultConnectTimeoutMills;
    }

    @Override
    public int getDefaultReadTimeoutMills() {
        return defaultReadTimeoutMills;
    }

    public int getDefaultWriteTimeoutMills() {
        return defaultWriteTimeoutMills;
    }

    /**
     * Defaults from getDefaultHeadMap() are applied first and the caller's map second, so the
     * caller's entries are written after the defaults on the same builder.
     */
    protected void setHeader(Request.Builder builder, Map<String, ?> headMap) {
        // 缺省的头部信息
        OKHttpUtil.setHeader(builder, getDefaultHeadMap());

        // 指定的头部信息
        OKHttpUtil.setHeader(builder, headMap);
    }

    //====================== doGet ========================
    @Override
    public OperationFuture<HttpStringContentResponse> doGet(String requestUrl, Map<String, ?> headMap, int connectTimeoutMills, int readTimeoutMills) {
        // Failures while building the request, such as a malformed URL rejected by url(), are
        // stored in the handler instead of thrown, so the caller always gets a future back.
        OperationFutureHandler<HttpStringContentResponse> handler = newOperationFutureHandler();
        try {
            Request.Builder requestBuilder = new Request.Builder();

            setHeader(requestBuilder, headMap);

            Request request = requestBuilder.url(requestUrl).get().build();
            Call call = getOkHttpClient(connectTimeoutMills, readTimeoutMills).newCall(request);

            asyncExecute(call, handler);

        } catch (Throwable ex) {
            handler.setException(ex);
        }

        return handler;
    }

    @Override
    public void doGet(String requestUrl, Map<String, ?> headMap, HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills) {
        // Unlike the future variant, errors while building the request are thrown to the caller
        // and not reported through the callback.
        Request.Builder requestBuilder = new Request.Builder();

        setHeader(requestBuilder, headMap);

        Request request = requestBuilder.url(requestUrl).get().build();
        Call call = getOkHttpClient(connectTimeoutMills, readTimeoutMills).newCall(request);

        OKHttpUtil.asyncExecute(call, callback);
    }

    //====================== doPost ========================
    @Override
    protected OperationFuture<HttpStringContentResponse> doPostRequest(String requestUrl, Map<String, ?> headMap, String contentType, Map<String, ?> formData, String postData, String charset, int connectTimeoutMills, int readTimeoutMills) {
        OperationFutureHandler<HttpStringContentResponse> handler = newOperationFutureHandler();
        try {
            Request.Builder builder = new Request.Builder();

            setHeader(builder, headMap);

            // newRequestBody picks form, raw or empty body; the request is always a POST with some
            // body.
            Request request = builder.url(requestUrl).post(newRequestBody(formData, contentType, postData, charset)).build();
            Call call = getOkHttpClient(connectTimeoutMills, readTimeoutMills).newCall(request);
            asyncExecute(call, handler);
        } catch (Throwable ex) {
            handler.setException(ex);
        }
        return handler;
    }

    @Override
    protected void doPostRequest(String requestUrl, Map<String, ?> headMap, String contentType, Map<String, ?> formData, String postData, String charset, HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills) {
        Request.Builder builder = new Request.Builder();
        setHeader(builder, headMap);

        Request request = builder.url(requestUrl).post(newRequestBody(formData, contentType, postData, charset)).build();
        Call call = getOkHttpClient(connectTimeoutMills, readTimeoutMills).newCall(request);
        OKHttpUtil.asyncExecute(call, callback);
    }

    /**
     * 创建一个RequestBody
     *
     * @param formData    表单数据
     * @param contentType 要上传内容的contentType, 比如application/json
     * @param postData    要上传的数据, 比如json数据
     * @param charset     上传数据的编码
     */
    protected RequestBody newRequestBody(Map<String, ?> formData, String contentType, String postData, String charset) {
        RequestBody body;
        // Form data takes precedence whenever it is non-null, even if empty, and postData is then
        // ignored.
        if (formData != null) {
            FormBody.Builder formBuilder = OKHttpUtil.newPostFormBodyBuilder(charset, formData);
            body = formBuilder.build();
        } else if (postData != null && postData.length() > 0) {
            if (contentType == null || contentType.length() == 0) {
                contentType = "text/plain";
            }
            if (charset == null || charset.length() == 0) {
                charset = OKHttpUtil.utf8;
            } else {
                charset = charset.toLowerCase(Locale.US);
            }
            // If the given content type already names a charset, the charset argument is not
            // appended to it.
            if (!contentType.contains("charset=")) {
                contentType = contentType + ";charset=" + charset;
            }

            body = RequestBody.create(MediaType.parse(contentType),
                    postData);
        } else {
            // With neither form data nor non-empty post data, an empty form body is sent.
            body = new FormBody.Builder().build();
        }
        return body;
    }

    //======================= doPostFile =============================
    @Override
    public OperationFuture<HttpStringContentResponse> doPostFile(String urlStr, Map<String, ?> headMap, Map<String, ?> formMap, String charset, int connectTimeoutMills, int readTimeoutMills, HttpUtil.FileEntry... fileEntries) {
        OperationFutureHandler<HttpStringContentResponse> handler = newOperationFutureHandler();

        try {
            Request.Builder builder = new Request.Builder();
            setHeader(builder, headMap);
            // The multipart body holds the form fields and then the files, in the order
            // newMultipartBodyBuilder adds them.
            Request request = builder.url(urlStr).post(newMultipartBodyBuilder(formMap, charset, fileEntries).build()).build();
            Call call = getOkHttpClient(connectTimeoutMills, readTimeoutMills).newCall(request);
            asyncExecute(call, handler);
        } catch(Throwable ex) {
            handler.setException(ex);
        }
        return handler;
    }

    @Override
    public void doPostFile(String urlStr, Map<String, ?> headMap, Map<String, ?> formMap, String charset, HttpResponseDataCallback<?> callback, int connectTimeoutMills, int readTimeoutMills, HttpUtil.FileEntry... fileEntries) {
        try {
            Request.Builder builder = new Request.Builder();
            setHeader(builder, headMap);
            Request request = builder.url(urlStr).post(newMultipartBodyBuilder(formMap, charset, fileEntries).build()).build();
            Call call = getOkHttpClient(connectTimeoutMills, readTimeoutMills).newCall(request);
            OKHttpUtil.asyncExecute(call, callback);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Enqueues the call on OkHttp's dispatcher and completes the handler from OkHttp's callback
     * thread. Transport failures arrive in onFailure, and every received response goes through
     * onResponse; a null handler makes both paths do nothing.
     */
    protected void asyncExecute(Call call, final OperationFutureHandler<HttpStringContentResponse> handler) {
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (handler != null) {
                    handler.setException(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Errors while building the result, including reading the body of a successful
                    // response, become the handler's exception.
                    HttpStringContentResponse resp = getHttpStringContentResponse(response);

                    if (handler != null) {
                        handler.setResult(resp);
                    }
                } catch (Throwable ex) {
                    if (handler != null) {
                        handler.setException(ex);
                    }
                }
            }

            // Builds the result from the status, headers, length and media type, then reads the
            // body; the finally block closes the response on every path.
            private  HttpStringContentResponse getHttpStringContentResponse(Response response) throws IOException {
                try {
                    HttpStringContentResponse r = null;

                    Headers headers = response.headers();
                    ResponseBody respBody = response.body();

                    String charset = null;
                    String contentType = null;
                    // Parsing errors are ignored and leave charset and contentType null. Example:
                    // application/json; charset=UTF-8 yields contentType application/json and
                    // charset UTF-8.
                    try {
                        if (respBody != null) {
                            MediaType mediaType = respBody.contentType();
                            if (mediaType != null) {
                                Charset charSet = mediaType.charset();
                                if (charSet != null) {
                                    charset = charSet.name();
                                }

                                contentType = mediaType.type();
                                String subtype = mediaType.subtype();
                                if (subtype != null && subtype.length() > 0) {
                                    contentType += ("/" + subtype);
                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    // The content length is -1 when there is no body, the same value OkHttp
                    // reports for an unknown length.
                    r = new HttpStringContentResponse(headers == null ? null : headers.toMultimap(),
                            response.code(), null, respBody == null ? -1L : respBody.contentLength(), charset, contentType);

                    // A status from 200 to 299 stores the body as content. Any other status stores
                    // it as the response message, and a read failure there is ignored so the
                    // status still reaches the handler.
                    if (response.isSuccessful()) {
                        if (respBody != null) {
                            r.setContent(respBody.string());
                        }
                    } else {
                        try {
                            if (respBody != null) {
                                r.setResponseMessage(respBody.string());
                            }
                        } catch (Throwable ignore) {
                        }
                    }

                    return r;
                } finally {
                    // Closing releases the connection even when reading the body threw; a failed
                    // close is only logged.
                    if (response != null) {
                        try {
                            response.close();
                        } catch (Throwable ex) {
                            LogUtil.getLog().error("Close response error! " + ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a form-type multipart body with the form fields first and then one part per file
     * entry in array order; a null or empty array adds no file parts.
     */
    protected MultipartBody.Builder newMultipartBodyBuilder(Map<String, ?> formMap, String charset, HttpUtil.FileEntry... fileEntries) throws IOException {
        MultipartBody.Builder mBuilder = new MultipartBody.Builder();

        mBuilder.setType(MultipartBody.FORM);

        OKHttpUtil.setMultipartBodyBuilderForm(mBuilder, charset, formMap);

        if (fileEntries != null && fileEntries.length > 0) {
            for (HttpUtil.FileEntry entry : fileEntries) {
                OKHttpUtil.setMultipartBodyBuilderFile(mBuilder, entry);
            }
        }

        return mBuilder;
    }

    /**
     * Copies the non-null entries, in order, into a new list; null or empty input gives an
     * immutable empty list.
     */
    public Collection<HttpUtil.FileEntry> toFileList(HttpUtil.FileEntry... fileEntries) {
        if (fileEntries == null || fileEntries.length == 0) {
            return Collections.emptyList();
        } else {
            List<HttpUtil.FileEntry> rList = new ArrayList<>(fileEntries.length);
            for (HttpUtil.FileEntry entry : fileEntries) {
                if (entry != null) {
                    rList.add(entry);
                }
            }
            return rList;
        }
    }

    /**
     * Handlers come from the service context, so their completion behaviour is defined there.
     */
    protected <R> OperationFutureHandler<R> newOperationFutureHandler() {
        return ServiceUtil.getServiceContext().createOperationFuture();
    }

    /**
     * Creates the shared client on first call through create(), checking again inside the instance
     * lock so a thread that waited on the lock does not call create() a second time.
     */
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            synchronized (this) {
                if (okHttpClient == null) {
                    okHttpClient = create();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * Configures the builder with TrustAllSSLContext's socket factory, trust manager and host name
     * verifier, and returns that same builder for chaining.
     */
    public OkHttpClient.Builder setTrustAll(OkHttpClient.Builder builder) {
        return builder.sslSocketFactory(TrustAllSSLContext.getSSLSocketFactory(), TrustAllSSLContext.getX509TrustManager()).hostnameVerifier(TrustAllSSLContext.allHostsVerifier);
    }

    /**
     * A positive read timeout is also used as the write timeout; otherwise both take their
     * defaults. With the no-arg constructor, read 5000 gives read and write 5000, and read 0 gives
     * read and write 20000.
     */
    public OkHttpClient getOkHttpClient(int connectTimeoutMills, int readTimeoutMills) {
        int writeTimoutMills;
        if (readTimeoutMills <= 0) {
            readTimeoutMills = getDefaultReadTimeoutMills();
            writeTimoutMills = getDefaultWriteTimeoutMills();
        } else {
            writeTimoutMills = readTimeoutMills;
        }
        return getOkHttpClient(connectTimeoutMills, readTimeoutMills, writeTimoutMills);
    }

    public OkHttpClient getOkHttpClient(int connectTimeoutMills, int readTimeoutMills, int writeTimoutMills) {
        // Each non-positive value is replaced by its default before OKHttpUtil.getOkHttpClient
        // derives a client from the shared one.
        if (connectTimeoutMills <= 0) {
            connectTimeoutMills = getDefaultConnectTimeoutMills();
        }

        if (readTimeoutMills <= 0) {
            readTimeoutMills = getDefaultReadTimeoutMills();
        }

        if (writeTimoutMills <= 0) {
            writeTimoutMills = getDefaultWriteTimeoutMills();
        }

        return OKHttpUtil.getOkHttpClient(getOkHttpClient(), connectTimeoutMills, readTimeoutMills, writeTimoutMills);
    }

    /**
     * Supplies the base client for getOkHttpClient(); it is not called while okHttpClient is
     * already set.
     */
    protected abstract OkHttpClient create();

    public static OkHttpAsyncHttpClient newOkHttpAsyncHttpClient(OkHttpClient okHttpClient) {
        return new DefaultOkHttpAsyncHttpClient(okHttpClient);
    }

    /**
     * Wraps an existing client and takes its timeouts as the defaults; a 0 there, which OkHttp
     * treats as no timeout, becomes the built-in default. The field is set in the constructor, so
     * create() only returns it.
     */
    private static class DefaultOkHttpAsyncHttpClient extends OkHttpAsyncHttpClient {
        public DefaultOkHttpAsyncHttpClient(OkHttpClient client) {
            super(client.connectTimeoutMillis(), client.readTimeoutMillis(), client.writeTimeoutMillis());
            this.okHttpClient = client;
        }

        @Override
        protected OkHttpClient create() {
            return okHttpClient;
        }
    }
}
