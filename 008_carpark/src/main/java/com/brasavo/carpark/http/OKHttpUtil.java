package com.brasavo.carpark.http;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.http.DefaultHttpResponse;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseCallback;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpResponseLineStringCallback;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.http.MimeType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

/**
 * Okhttp util.
 */
public final class OKHttpUtil {

    public static String utf8 = "utf-8";
    
    private static OkHttpClient httpClient;
    
    private static OkHttpClient trustAllSSlHttpClient;
    
    public static final String HTTPS = "https://";
    
    /**
     * Get the default http connectTimeoutMills in milliseconds.
     * @return milliseconds int.
     */
    public static int getDefaultConnectTimeoutMills() {
        return defaultConnectTimeoutMills;
    }
    /**
     * Set the default http connectTimeoutMills in milliseconds.
     * <p/>
     * Default 10 seconds
     * @param defaultConnectTimeoutMills milliseconds int.
     */
    public static void setDefaultConnectTimeoutMills(int defaultConnectTimeoutMills) {
        OKHttpUtil.defaultConnectTimeoutMills = defaultConnectTimeoutMills;
    }
    /**
     * Get the default http readTimeoutMills in milliseconds.
     * @return milliseconds int.
     */
    public static int getDefaultReadTimeoutMills() {
        return defaultReadTimeoutMills;
    }
    /**
     * Set the default http readTimeoutMills in milliseconds.
     * <p/>
     * Default 20 seconds
     * @param defaultReadTimeoutMills milliseconds int.
     */
    public static void setDefaultReadTimeoutMills(int defaultReadTimeoutMills) {
        OKHttpUtil.defaultReadTimeoutMills = defaultReadTimeoutMills;
    }
    /**
     * Get the default http writeTimeoutMills in milliseconds.
     * @return milliseconds int.
     */
    public static int getDefaultWriteTimeoutMills() {
        return defaultWriteTimeoutMills;
    }
    /**
     * Set the default http writeTimeoutMills in milliseconds.
     * <p/>
     * Default 20 seconds
     * @param defaultWriteTimeoutMills milliseconds int.
     */
    public static void setDefaultWriteTimeoutMills(int defaultWriteTimeoutMills) {
        OKHttpUtil.defaultWriteTimeoutMills = defaultWriteTimeoutMills;
    }
    
    private static int defaultConnectTimeoutMills = 10000;
    private static int defaultReadTimeoutMills = 20000;
    private static int defaultWriteTimeoutMills = 20000;

    public static Charset getUtf8Charset() {
        return StandardCharsets.UTF_8;
    }

    /**
     *
     * @param client the okHttpClient is which you have defined.
     *               This client will be used for http requests
     */
    public static synchronized void setOkHttpClient(OkHttpClient client) {
        if (client != null) {
            httpClient = client;
        }
    }
    /**
     * Set a okhttpClient , this client will be used to make https request.
     * @param client OkHttpClient
     */
    public static synchronized void setTrustAllSSlHttpClient(OkHttpClient client) {
        if (client != null) {
            trustAllSSlHttpClient = client;
        }
    }
    /**
     * Set null for all http client.
     */
    static synchronized void invalidAllHttpClient() {
        httpClient = null;
        trustAllSSlHttpClient = null;
    }

    public static void releaseOKHttpSharedManager(){
        OKHttpSharedManager.release();
    }
    
    private static OkHttpClient createHttpClient(int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills){
        
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectTimeout(connectTimeoutMills, TimeUnit.MILLISECONDS)
        .writeTimeout(writeTimeoutMills, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeoutMills, TimeUnit.MILLISECONDS)
        .connectionPool(OKHttpSharedManager.getCommonConnectionPool())
        .dispatcher(OKHttpSharedManager.createDispatcher())
        .retryOnConnectionFailure(true);

        return builder.build();
    }
    
    private static OkHttpClient createTrustAllHttpsClient(int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills){
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(TrustAllSSLContext.getSSLSocketFactory(), TrustAllSSLContext.getX509TrustManager())
                .hostnameVerifier(TrustAllSSLContext.allHostsVerifier)
                .connectTimeout(connectTimeoutMills, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMills, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMills, TimeUnit.MILLISECONDS)
                .connectionPool(OKHttpSharedManager.getCommonConnectionPool())
                .dispatcher(OKHttpSharedManager.createDispatcher())
                .retryOnConnectionFailure(true);

        return builder.build();
    }

    public static OkHttpClient getHttpClient(){
        if(httpClient == null) {
            synchronized (OKHttpUtil.class) {
                if(httpClient == null) {
                    httpClient = createHttpClient(
                            getDefaultConnectTimeoutMills(),
                            getDefaultReadTimeoutMills(),
                            getDefaultWriteTimeoutMills());
                }
            }
        }
        return httpClient;
    }

    /**
     * Get a client that can access the https server.
     * Ignore the verification of certificates
     * @return OkHttpClient
     */
    public static OkHttpClient getTrustAllSslHttpClient(){
        if(trustAllSSlHttpClient == null) {
            synchronized (OKHttpUtil.class) {
                if(trustAllSSlHttpClient == null) {
                    trustAllSSlHttpClient = createTrustAllHttpsClient(
                            getDefaultConnectTimeoutMills(),
                            getDefaultReadTimeoutMills(),
                            getDefaultWriteTimeoutMills());
                }
            }
        }
        return trustAllSSlHttpClient;
    }
    
    /**
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds
     * @param writeTimeoutMills milliseconds
     * @return OkHttpClient
     */
    public static OkHttpClient getHttpClient(int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) {
        return getOkHttpClient(getHttpClient() , connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
    }

    /**
     * Get a client that can access the https server.
     * Ignore the verification of certificates
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds
     * @param writeTimeoutMills milliseconds
     * @return OkHttpClient
     */
    public static OkHttpClient getTrustAllSslHttpClient(int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) {
        return getOkHttpClient(getTrustAllSslHttpClient() , connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
    }


    public static OkHttpClient getOkHttpClient(OkHttpClient okHttpClient, int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills){
        if(okHttpClient == null) {
            return null;
        }
        if(connectTimeoutMills <= 0){
            connectTimeoutMills = getDefaultConnectTimeoutMills();
        }
        if(readTimeoutMills <= 0){
            readTimeoutMills = getDefaultReadTimeoutMills();
        }
        if(writeTimeoutMills <= 0){
            writeTimeoutMills = getDefaultWriteTimeoutMills();
        }
        
        if(okHttpClient.connectTimeoutMillis() == connectTimeoutMills
                && okHttpClient.readTimeoutMillis() == readTimeoutMills
                && okHttpClient.writeTimeoutMillis() == writeTimeoutMills){
            
            return okHttpClient;
        }
        
        return okHttpClient.newBuilder()
        .connectTimeout(connectTimeoutMills, TimeUnit.MILLISECONDS)
        .writeTimeout(writeTimeoutMills, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeoutMills, TimeUnit.MILLISECONDS)
        .build();

    }
    
    /**
     * Get the shared OkHttpClient for the url; https urls use the trust-all client.
     * OkHttpClient is shared, so this method will always return the same object.
     * @param requestUrl The http url
     * @return OkHttpClient
     */
    public static OkHttpClient getOkHttpClient(String requestUrl){
        if(requestUrl != null
        && requestUrl.startsWith(HTTPS)){
            return getTrustAllSslHttpClient();
        }
        return getHttpClient();
    }

    /**
     * Get an OkHttpClient for the url; https urls use the trust-all client.
     * <p/>
     * OkHttpClient is shared, so if there is no need to change the timeout config, this method will always return the same object.
     * <p/>
     * Otherwise a new OkHttpClient is built from the shared one with the given timeouts.
     * @param requestUrl The http url
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds
     * @param writeTimeoutMills milliseconds
     * @return OkHttpClient
     */
    public static OkHttpClient getOkHttpClient(String requestUrl, int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills){
        if(requestUrl != null
                && requestUrl.startsWith(HTTPS)){
            return getTrustAllSslHttpClient(connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
        }
        return getHttpClient(connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
    }


    /**
     * Use http get to request a URL.
     * @param requestUrl The http url
     * @throws IOException exception
     */
    public static Call doGet(String requestUrl, Map<String, ?> headMap) throws IOException {
        return doGet(requestUrl, headMap, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills(), getDefaultWriteTimeoutMills());
    }

    /**
     * Use http get to request a URL.
     * @param requestUrl The http url
     * @param headMap head map
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds 
     * @param writeTimeoutMills milliseconds
     * @throws IOException exception
     */
    public static Call doGet(String requestUrl, Map<String, ?> headMap, int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) throws IOException {
        Request.Builder rBuilder = new Request.Builder();
        setHeader(rBuilder, headMap);
        Request request = rBuilder.url(requestUrl)
                .get()
                .build();
        return getOkHttpClient(requestUrl, connectTimeoutMills, readTimeoutMills, writeTimeoutMills).newCall(request);
    }

    /**
     * Use http get to request a URL.
     * @param requestUrl The http url
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds
     * @param writeTimeoutMills milliseconds
     * @param callback http response callback
     * @throws Exception any exception
     */
    public static <R> R doGet(String requestUrl, Map<String, ?> headMap, 
            HttpResponseCallback<R> callback, int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) throws Exception {
        
        Call call = doGet(requestUrl, headMap, connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
        return execute(call, callback);
    }

    /**
     * 默认超时时间执行 get 方法
     * @param requestUrl The http url
     * @param headMap head map
     * @param callback http response callback
     * @throws Exception any exception
     */
    public static <R> R doGet(String requestUrl, Map<String, ?> headMap, HttpResponseCallback<R> callback) throws Exception {
        return doGet(requestUrl, headMap, callback, getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills(), getDefaultWriteTimeoutMills());
    }
    
    /**
     * Use form body to post a urlencoded form.
     * If the postParam is null, post request with an empty form body.
     * <p/>
     * Use the default connect timeout, read timeout, write timeout.
     * @param requestUrl The http url
     * @param postParam null allowed
     * @throws IOException exception
     */
    public static Call doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam) throws IOException {
        return doPost(requestUrl, headMap, postParam, null, null, null, null, false, null);
    }

    /**
     * Post a JSON body.
     * If the postJson is null, post request with an empty form body.
     * <p/>
     * Use the default connect timeout, read timeout, write timeout.
     * @param requestUrl The http url
     * @param postJson null allowed
     * @throws IOException exception
     */
    public static Call doPostJson(String requestUrl, Map<String, ?> headMap, String postJson) throws IOException {
        return doPost(requestUrl, headMap, null, null, postJson, null, null, false, null);
    }

    /**
     * Post an XML body.
     * If the postXML is null, post request with an empty form body.
     * <p/>
     * Use the default connect timeout, read timeout, write timeout.
     * @param requestUrl The http url
     * @param postXML null allowed
     * @throws IOException exception
     */
    public static Call doPostXml(String requestUrl, Map<String, ?> headMap, String postXML) throws IOException {
        return doPost(requestUrl, headMap, null, postXML, null, null, null, false, null);
    }

    /**
     * Post a SOAP XML body.
     * If the xmlData is null, post request with an empty form body.
     * <p/>
     * Use the default connect timeout, read timeout, write timeout.
     * @param requestUrl The http url
     * @param xmlData null allowed
     * @throws IOException exception
     */
    public static Call doPostSoap(String requestUrl, Map<String, ?> headMap, String xmlData) throws IOException {
        return doPost(requestUrl, headMap, null, xmlData, null, null, null, true, null);
    }

    /**
     * Post a body with the given content type.
     * If the dataContent is null, post request with an empty form body.
     * <p/>
     * Use the default connect timeout, read timeout, write timeout.
     * @param requestUrl The http url
     * @param dataContent null allowed
     * @throws IOException exception
     */
    public static Call doPostData(String requestUrl, Map<String, ?> headMap, String contentType, String dataContent) throws IOException {
        return doPost(requestUrl, headMap, null, dataContent, null, null, null, false, contentType);
    }

    /**
     * Use form body to post a urlencoded form.
     * If the postXML, postJson, postText are null, post request with an empty form body.
     * <p/>
     * Use the default connect timeout, read timeout, write timeout.
     * @param requestUrl The http url
     * @param postParam null allowed
     * @param postXML null allowed
     * @param postJson null allowed
     * @throws IOException exception
     */
    public static Call doPost(String requestUrl, Map<String, ?> headMap, Map<String, ?> postParam,
                             String postXML, String postJson, String postText, String charset, boolean soap, String contentType) throws IOException {
        
        return doPost(requestUrl, headMap, postParam, postXML, postJson, postText, charset, soap, contentType,
                getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills(), getDefaultWriteTimeoutMills());
    }

    /**
     * Use form body to post a urlencoded form.
     * If the postXML, postJson, postText are null, post request with an empty form body.
     * @param requestUrl The http url
     * @param headMap head map
     * @param postParam null allowed
     * @param postXML null allowed
     * @param postJson null allowed
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds
     * @param writeTimeoutMills milliseconds
     * @throws IOException exception
     */
    public static Call doPost(
            String requestUrl, Map<String, ?> headMap,
            Map<String, ?> postParam,
            String postXML, String postJson, String postText, final String charset, boolean soap, String contentType, 
            int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) throws IOException {

        String lowerCaseCharset = "";
        if(charset == null || charset.length() == 0){
            lowerCaseCharset = utf8;
        }else{
            lowerCaseCharset = charset.toLowerCase();
        }

        final RequestBody requestBody;

        if (postParam != null && !postParam.isEmpty()){

            FormBody.Builder formBuilder = newPostFormBodyBuilder(lowerCaseCharset, postParam);
            requestBody = formBuilder.build();

        } else if(postXML != null) {

            if(contentType != null && contentType.length() != 0){
                if(contentType.indexOf("charset=") < 0){
                    contentType = contentType + ";charset=" + lowerCaseCharset;
                }
                requestBody = RequestBody.create(MediaType.parse(contentType), postXML);
            }else if(soap){
                requestBody = RequestBody.create(MediaType.parse("application/soap+xml;charset=" + lowerCaseCharset), postXML);
            }else {
                requestBody = RequestBody.create(MediaType.parse("application/xml;charset=" + lowerCaseCharset), postXML);
            }

        } else if(postJson != null){

            if(contentType != null && contentType.length() != 0){
                if(contentType.indexOf("charset=") < 0){
                    contentType = contentType + ";charset=" + lowerCaseCharset;
                }
                requestBody = RequestBody.create(MediaType.parse(contentType), postJson);
            }else{
                requestBody = RequestBody.create(MediaType.parse("application/json;charset="+lowerCaseCharset ), postJson);
            }

        } else if(postText != null){

            if(contentType != null && contentType.length() != 0){
                if(contentType.indexOf("charset=") < 0){
                    contentType = contentType + ";charset=" + lowerCaseCharset;
                }
                requestBody = RequestBody.create(MediaType.parse(contentType), postText);
            }else{
                requestBody = RequestBody.create(MediaType.parse("text/plain;charset=" + lowerCaseCharset), postText);
            }

        } else{

            requestBody = new FormBody.Builder().build();

        }
        Request.Builder rBuilder = new Request.Builder();
        setHeader(rBuilder, headMap);
        Request request = rBuilder
                .url(requestUrl)
                .post(requestBody)
                .build();

        return getOkHttpClient(requestUrl, connectTimeoutMills, readTimeoutMills, writeTimeoutMills).newCall(request);
    }

    public static FormBody.Builder  newPostFormBodyBuilder(String charset, Map<String, ?> postParam){
        if(charset == null){
            charset = utf8;
        }
        FormBody.Builder formBuilder = new FormBody.Builder(
                utf8.equalsIgnoreCase(charset) ? getUtf8Charset() : Charset.forName(charset));

        if (postParam != null && !postParam.isEmpty()) {
            for (Map.Entry<String, ?> pair : postParam.entrySet()) {
                Object v = pair.getValue();
                if(v == null
                        || pair.getKey() == null || pair.getKey().length() == 0){
                    continue;
                }
                if(v instanceof String[]){
                    for (String sv : (String[])v) {
                        if(sv == null){
                            continue;
                        }
                        formBuilder.add(pair.getKey(), sv);
                    }
                }else if(v instanceof Collection){
                    for (Object sv : ((Collection)v)) {
                        if(sv == null){
                            continue;
                        }
                        formBuilder.add(pair.getKey(), sv.toString());
                    }
                }else {
                    formBuilder.add(pair.getKey(), v.toString());
                }
            }
            
            return formBuilder;
        }
        return formBuilder;
    }

    public static FormBody.Builder addForm(FormBody.Builder formBuilder, String key, Object value){
        if(key == null || key.length() <= 0){
            return formBuilder;
        }
        if(value == null){
            return formBuilder;
        }
        formBuilder.add(key, value.toString());

        return formBuilder;
    }


    /**
     * Use form body to post a urlencoded form.
     * If the postXML, postJson, postText are null, post request with an empty form body.
     * @param requestUrl The http url
     * @param headMap head map
     * @param postParam null allowed
     * @param postXML null allowed
     * @param postJson null allowed
     * @param postText null allowed
     * @param callback http response callback
     * @throws IOException Exception
     */
    public static <R> R doPost(
            String requestUrl, Map<String, ?> headMap,
            Map<String, ?> postParam,
            String postXML, String postJson, String postText,
            String charset, boolean soap, String contentType,
            HttpResponseCallback<R> callback,
            int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) throws Exception {
        
        Call call;
        try {
            call = doPost(requestUrl, headMap, postParam, postXML, postJson, postText, charset, soap, contentType,
                    connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
        }catch(Exception ex){
            if(callback != null){
                callback.onException(ex);
            }
            throw ex;
        }
        
        return execute(call, callback);
    }
    
    /**
     * Use form body to post a urlencoded form.
     * If the postXML, postJson, postText are null, post request with an empty form body.
     * @param requestUrl The http url
     * @param headMap head map
     * @param postParam null allowed
     * @param postXML null allowed
     * @param postJson null allowed
     * @param postText null allowed
     * @param callback http response callback
     * @throws Exception exception
     */
    public static <R> R doPost(
            String requestUrl, Map<String, ?> headMap,
            Map<String, ?> postParam, 
            String postXML, String postJson, String postText,
            String charset, boolean soap, String contentType,
            HttpResponseCallback<R> callback) throws Exception {
        
        return doPost(requestUrl, headMap, postParam, 
                postXML, postJson, postText, charset, soap, contentType, callback,
                getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills(), getDefaultWriteTimeoutMills());
    }
    
    /**
     * Post a file.
     * @param urlStr The http url
     * @param headMap head map
     * @param formMap form data map, null allowed
     * @param file the file
     * @throws IOException I/O exception
     */
    public static Call doPostFile(
            String urlStr, Map<String, ?> headMap,
            Map<String, String> formMap, HttpUtil.FileEntry file) throws IOException {

        List<HttpUtil.FileEntry> list = new ArrayList<HttpUtil.FileEntry>(1);
        list.add(file);
        return doPostFile(urlStr, headMap, formMap, list);
    }

    /**
     * Post some files.
     * @param urlStr The http url
     * @param headMap head map
     * @param formMap form data map, null allowed.
     * @param files the files
     * @throws IOException exception
     */
    public static Call doPostFile(
            String urlStr, Map<String, ?> headMap,
            Map<String, String> formMap, Collection<HttpUtil.FileEntry> files) throws IOException {

        return doPostFile(urlStr, headMap, formMap, null, files);
    }

    /**
     * Post some files.
     * @param urlStr The http url
     * @param headMap head map
     * @param formMap form data map, null allowed.
     * @param files the files
     * @throws IOException exception
     */
    public static Call doPostFile(String urlStr, Map<String, ?> headMap,
                                 final Map<String, String> formMap,
                                 String charset, Collection<HttpUtil.FileEntry> files) throws IOException {
        return doPostFile(urlStr, headMap, formMap, charset, files,
                getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills(), getDefaultWriteTimeoutMills());
    }

    public static MultipartBody.Builder setMultipartBodyBuilderForm(MultipartBody.Builder mBuilder, String charset, Map<String, ?> formMap){
        if (formMap != null && !formMap.isEmpty()) {

            boolean isUtf8 = false;
            if(charset == null || charset.length() == 0){
                charset = utf8;
                isUtf8 = true;
            }else if(charset.equalsIgnoreCase(utf8)){
                isUtf8 = true;
            }
            Charset requestCharset = null;
            if(!isUtf8){
                requestCharset = Charset.forName(charset);
            }

            for (Map.Entry<String, ?> pair : formMap.entrySet()) {
                Object v = pair.getValue();
                if(v == null
                        || pair.getKey() == null || pair.getKey().length() == 0){
                    continue;
                }
                if(v instanceof String[]){
                    for (Object sv : (String[])v) {
                        addMultipartForm(mBuilder, pair.getKey(), sv, requestCharset);
                    }
                }else if(v instanceof Collection){
                    for (Object sv : ((Collection)v)) {
                        addMultipartForm(mBuilder, pair.getKey(), sv, requestCharset);
                    }
                }else{
                    addMultipartForm(mBuilder, pair.getKey(), v, requestCharset);
                }
            }
        }
        return mBuilder;
    } 
    
    private static void addMultipartForm(MultipartBody.Builder mBuilder, String key, Object value, Charset charset){
        
        if(value == null){
            return ;
        }
        String v = value.toString();
        if(charset == null || v.length() <= 0){

            mBuilder.addFormDataPart(key, v);

        }else {

            mBuilder.addPart(MultipartBody.Part.createFormData(
                                key, null, RequestBody.create(null, v.getBytes(charset))));
        }
    }
    
    public static void setMultipartBodyBuilderFile(MultipartBody.Builder mBuilder, HttpUtil.FileEntry entry) throws IOException {
        if(entry == null){
            return ;
        }
        
        String contentType = MimeType.getByFilename(entry.getFileName());
        if (contentType == null || contentType.length() == 0) {
            contentType = "application/octet-stream";
        }

        if (entry instanceof HttpUtil.LocalFileEntry) {
            mBuilder.addFormDataPart(entry.getFieldName(), entry.getFileName(),
                    RequestBody.create(MediaType.parse(contentType),
                            ((HttpUtil.LocalFileEntry) entry).getFile()));
        } else {

            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            InputStream in = entry.getInputStream();
            try {
                byte[] cache = new byte[8192];
                int r;
                while ((r = in.read(cache)) != -1) {
                    out.write(cache, 0, r);
                }
            } finally {
                in.close();
            }

            mBuilder.addFormDataPart(entry.getFieldName(), entry.getFileName(),
                    RequestBody.create(
                            MediaType.parse(contentType),
                            out.toByteArray()));
        }
    }

    /**
     * Post some files.
     * @param urlStr The http url
     * @param formMap form data map, null allowed.
     * @param files the files
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds
     * @param writeTimeoutMills milliseconds
     * @throws IOException exception
     */
    public static Call doPostFile(
            String urlStr, Map<String, ?> headMap,
            Map<String, String> formMap, String charset, Collection<HttpUtil.FileEntry> files,
            int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) throws IOException {
        OkHttpClient okHttpClient = getOkHttpClient(urlStr, connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
        return doPostFile(okHttpClient, urlStr, headMap, formMap, charset, files);
    }
    
    /**
     * Post some files.
     * @param urlStr The http url
     * @param formMap form data map, null allowed.
     * @param files the files
     * @throws IOException exception
     */
    public static Call doPostFile(
            OkHttpClient okHttpClient, String urlStr, Map<String, ?> headMap,
            Map<String, ?> formMap,
            String charset, Collection<HttpUtil.FileEntry> files) throws IOException {

        MultipartBody.Builder mBuilder = new MultipartBody.Builder();
        mBuilder.setType(MultipartBody.FORM);
        
        setMultipartBodyBuilderForm(mBuilder, charset, formMap);
        if(files != null && !files.isEmpty()){
            for (HttpUtil.FileEntry entry : files) {
                setMultipartBodyBuilderFile(mBuilder, entry);
            }
        }
        
        MultipartBody multipartBody = mBuilder.build();
        
        Request.Builder rBuilder = new Request.Builder();
        setHeader(rBuilder, headMap);
        Request request = rBuilder.url(urlStr).post(multipartBody).build();

        return okHttpClient.newCall(request);
    }
    
    public static Request.Builder setHeader(Request.Builder rBuilder, Map<String, ?> headMap){
        if(headMap != null && !headMap.isEmpty()){

            for(Map.Entry<String, ?> e : headMap.entrySet()){
                Object v = e.getValue();
                if(v == null
                        || e.getKey() == null || e.getKey().length() == 0){
                    continue;
                }
                if(v instanceof String[]){
                    int i = 0;
                    for (String sv : (String[])v) {
                        if(i == 0){
                            rBuilder.header(e.getKey(), sv);
                        }else {
                            rBuilder.addHeader(e.getKey(), sv);
                        }
                        i++;
                    }
                }else if(v instanceof Collection){
                    int i = 0;
                    for (Object sv : (Collection)v) {
                        if(i == 0){
                            rBuilder.header(e.getKey(), sv.toString());
                        }else {
                            rBuilder.addHeader(e.getKey(), sv.toString());
                        }
                        i++;
                    }
                }else {
                    rBuilder.header(e.getKey(), v.toString());
                }
            }

            return rBuilder;
        }
        return rBuilder;
    }

    /**
     * Post some files.
     * @param urlStr The http url
     * @param headMap head map
     * @param formMap The form data map, null allowed.
     * @param files the files
     * @param callback http response callback
     * @throws Exception Exception
     */
    public static <R> R doPostFile(
            String urlStr, Map<String, ?> headMap,
            Map<String, String> formMap, String charset, Collection<HttpUtil.FileEntry> files,
            HttpResponseCallback<R> callback) throws Exception {
        
        return doPostFile(urlStr, headMap, formMap, charset, files, callback, 
                getDefaultConnectTimeoutMills(), getDefaultReadTimeoutMills(), getDefaultWriteTimeoutMills());
    }

    /**
     * Post some files.
     * @param urlStr The http url
     * @param headMap head map
     * @param formMap The form data map, null allowed.
     * @param files the files
     * @param connectTimeoutMills milliseconds
     * @param readTimeoutMills milliseconds
     * @param writeTimeoutMills milliseconds
     * @param callback http response callback
     * @throws Exception any exception
     */
    public static <R> R doPostFile(
            String urlStr, Map<String, ?> headMap,
            Map<String, String> formMap, String charset, Collection<HttpUtil.FileEntry> files, 
            HttpResponseCallback<R> callback,
            int connectTimeoutMills, int readTimeoutMills, int writeTimeoutMills) throws Exception {
        Call call;
        try {
            call = doPostFile(urlStr, headMap, formMap, charset, files, connectTimeoutMills, readTimeoutMills, writeTimeoutMills);
        }catch(Exception ex){
            if(callback != null){
                callback.onException(ex);
            }
            throw ex;
        }

        return execute(call, callback);
    }

    public static void asyncExecute(Call call, final HttpResponseCallback<?> httpResponseCallback) {
        try{
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(httpResponseCallback != null) {
                        httpResponseCallback.onException(e);
                    }else{
                        LogUtil.getLog().error("Http request ("+call.request().url()+") error, cause:"+e);
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        handleResponse(response, httpResponseCallback);
                    }catch (Throwable ex){
                        if(httpResponseCallback != null) {
                            httpResponseCallback.onException(ex);
                        }else {
                            LogUtil.getLog().error("Invoke onResponse error", ex);
                        }
                        return ;
                    }
                    try{
                        if(httpResponseCallback != null) {
                            httpResponseCallback.onComplete();
                        }
                    }catch (Throwable ex){
                        LogUtil.getLog().error("Invoke http request onComplete error! ", ex);
                    }
                }
            });
        }catch (RuntimeException ex){
            if(httpResponseCallback != null) {
                httpResponseCallback.onException(ex);
            }
            throw ex;
        }

    }

    private static void handleResponse(Response response, final HttpResponseCallback<?> httpResponseCallback) throws Throwable {
        try {

            final ResponseBody respBody = response.body();
            Headers headers = response.headers();

            boolean obtainContent = true;
            dealWithiCallback:
            {
                String charset = null;
                String contentType = null;
                try {
                    if (respBody != null) {
                        MediaType mediaType = respBody.contentType();
                        if (mediaType != null) {
                            Charset charsetObj = mediaType.charset();
                            if (charsetObj != null) {
                                charset = charsetObj.name();
                            }

                            contentType = mediaType.type();
                            String subType = mediaType.subtype();
                            if (subType != null && subType.length() > 0) {
                                contentType += "/" + subType;
                            }
                        }
                    }
                } catch (Exception e) {
                }

                HttpResponse xRes = null;
                String errorMessage = null;
                if (!response.isSuccessful()) {
                    try {
                        if (respBody != null) {
                            errorMessage = respBody.string();
                        }
                    } catch (Throwable e) {
                    }
                }
                if (httpResponseCallback != null) {
                    xRes = new DefaultHttpResponse(
                            headers == null ? null : headers.toMultimap(),
                            response.code(), errorMessage,
                            respBody == null ? -1 : respBody.contentLength(),
                            charset, contentType);
                    obtainContent = httpResponseCallback.onHeaders(xRes);
                }
                if (!obtainContent) {
                    break dealWithiCallback;
                }

                if (!response.isSuccessful()) {
                    if (errorMessage != null && errorMessage.length() > 0) {
                        throw new IOException("HTTP error code: " + response.code() + ", " + errorMessage);
                    }
                    throw new IOException("HTTP error code: " + response.code());
                }

                if (respBody != null) {
                    InputStream inputStream = respBody.byteStream();
                    handleHttpResponseCallback(httpResponseCallback, xRes, inputStream);
                }
            }

        }finally {
            try{
                response.close();
            }catch(Throwable ex){
                LogUtil.getLog().error("Close response error! "+ex);
            }
        }
    }

    /**
     * Execute a call.
     * @param call http request
     * @param callback http response callback
     * @throws Exception any exception.
     */
    public static <R> R execute(Call call, HttpResponseCallback<R> callback) throws Exception {

        try {
            Response response = call.execute();
            handleResponse(response, callback);
        } catch (Throwable ex){
            if(callback != null){
                callback.onException(ex);
            }
            if(ex instanceof Exception){
                throw (Exception) ex;
            }else {
                throw new Exception(ex.getMessage(), ex);
            }
        }

        R result = null;
        if(callback != null) {
            result = callback.onComplete();
        }
        return result;
    }
    
    private static void handleHttpResponseCallback(HttpResponseCallback<?> httpResponseCallback, HttpResponse response, InputStream inputStream) throws Exception{

        if(httpResponseCallback instanceof HttpResponseDataCallback<?>){
            
            HttpResponseDataCallback<?> dataCallback = (HttpResponseDataCallback<?>)httpResponseCallback;
            
            int bufferSize = 1024 * 8;
            if(response != null) {
                long length = response.getContentLength();
                if(length > 0 && length < bufferSize){
                    bufferSize = (int)length;
                }
            }
            byte[] data = new byte[bufferSize];
            int len;
            while((len = inputStream.read(data)) != -1){
                if(len > 0){
                    if(!dataCallback.callback(data, 0, len)){
                        break;
                    }
                }
            }
            
        }else if(httpResponseCallback instanceof HttpResponseLineStringCallback<?>){
            
            String charset = response == null ? null : response.getContentEncoding();
            HttpResponseLineStringCallback<?> lineStringCallback = (HttpResponseLineStringCallback<?>)httpResponseCallback;
            
            InputStreamReader inputStreamReader;
            if(charset == null || charset.length() == 0){
                inputStreamReader = new InputStreamReader(inputStream, getUtf8Charset());
            }else{
                inputStreamReader = new InputStreamReader(inputStream, charset);
            }
            
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            
            String str;
            while((str = bufferedReader.readLine()) != null){
                if(!lineStringCallback.callback(str)){
                    break;
                }
            }
            
        }else{
            
            while(inputStream.read() != -1){}
            
        }
        
    }
}
