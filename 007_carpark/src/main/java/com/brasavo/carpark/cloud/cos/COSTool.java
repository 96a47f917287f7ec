/*
 * Static helpers that talk to COS object storage over HttpURLConnection: doesObjectExist sends a
 * signed HEAD request for one key, postFile uploads a file as a multipart form POST carrying a
 * signed policy, and isPostFileSuccess interprets postFile's result. Both requests take the domain
 * from the config or fall back to generateDomain, pass the URL through the optional HttpUtil URL
 * resolution, use the given proxy or one looked up by HttpProxy, and for https set a socket
 * factory from a fresh SSLContext. The connection is disconnected in a finally block and
 * disconnect errors are ignored.
 */
package com.brasavo.carpark.cloud.cos;

import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.http.DefaultHttpResponse;
import com.brasavo.framework.http.HttpProxy;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.http.MimeType;
import com.brasavo.framework.http.UrlResolution;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 腾讯云存储相关操作的工具类
 *
 */
public class COSTool {

    /**
     * 判断postFile方法的返回值是否是文件存储成功
     */
    public static boolean isPostFileSuccess(KeyValueEntry<HttpResponse, byte[]> kv){
        if(kv==null||kv.getKey()==null){
            return true;
        }
        int code = kv.getKey().getResponseCode();
        // Both 200 and 204 count as stored; every other status gives false.
        if(code==204||code==200 ){
            return true;
        }
        return false;
    }
    /**
     * @param cosKey 例：images/20200101/xx.jpg
     */
    public static boolean doesObjectExist(COSConfig config,
            boolean https,//true：使用https，false：使用http
            String cosKey, int connectTimoutMills, int readTimeoutMills, Proxy proxy)throws Exception {
        // Declared outside the try so the finally block can disconnect whatever was opened.
        HttpURLConnection httpUrlConn = null;
        String domain = config.getDomain();
        // The chosen domain is used three ways: in the URL, as the Host header, and inside the
        // signature through headerMap.
        if (domain == null || domain.length() == 0) {
            domain = config.generateDomain();
        }
        Map<String, String> headerMap = new LinkedHashMap<>();
        headerMap.put("User-Agent", getUserAgent());
        // Host and User-Agent are put in headerMap before signing so the signer sees them;
        // Authorization is added afterwards and is not part of what gets signed.
        headerMap.put("Host", domain);

        // The signature stays valid for one hour: 60 * 60 * 1000 = 3600000 ms from now.
        Date expiredTime = new Date(System.currentTimeMillis() + 60 * 60 * 1000);

        COSSigner cosSigner = new COSSigner();
        cosSigner.setCIWorkflowRequest(false);
        // The signed path is "/" plus the key, e.g. cosKey images/20200101/xx.jpg signs
        // /images/20200101/xx.jpg, with an empty query parameter map.
        String authoriationStr = cosSigner.buildAuthorizationStr(HttpMethodName.HEAD, "/" + cosKey,
                headerMap, new HashMap<>(), config, expiredTime, true);
        headerMap.put("Authorization", authoriationStr);

        HttpResponse result = null;
        //设置https访问时的证书及密钥信息
        try{
            String requestUrl = https?"https://":"http://";
            requestUrl+= domain + "/" + cosKey;
            UrlResolution resol = HttpUtil.getUrlResolution();
            if (resol != null) {
                // The scheme test below runs on the resolved URL, so the resolver's result decides
                // whether the https branch is taken.
                requestUrl = resol.resolution(requestUrl, 0,proxy);
            }
            if (requestUrl.startsWith("https://")) {
                SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
                // Null key and trust managers make the context use the JSSE default managers.
                sslContext.init(null, null, new SecureRandom());
                // 从上述SSLContext对象中得到SSLSocketFactory对象
                // 创建SSLSocketFactory
                SSLSocketFactory ssf = sslContext.getSocketFactory();
                URL url = new URL(requestUrl);
                HttpsURLConnection httpsUrlConn;
                if (proxy == null) {
                    // The proxy is looked up only when the caller passed none; a null result means
                    // a direct connection.
                    proxy = HttpProxy.getProxy(requestUrl);
                }
                if (proxy == null) {
                    httpsUrlConn = (HttpsURLConnection) url.openConnection();
                } else {
                    httpsUrlConn = (HttpsURLConnection) url.openConnection(proxy);
                }
                httpsUrlConn.setSSLSocketFactory(ssf);
                httpUrlConn = httpsUrlConn;
            } else {
                URL url = new URL(requestUrl);
                if (proxy == null) {
                    proxy = HttpProxy.getProxy(requestUrl);
                }
                if (proxy == null) {
                    httpUrlConn = (HttpURLConnection) url.openConnection();
                } else {
                    httpUrlConn = (HttpURLConnection) url.openConnection(proxy);
                }
            }
            httpUrlConn.setRequestMethod("HEAD");
            // headerMap holds only Strings here, so each header goes through setRequestProperty
            // and replaces any earlier value of that name.
            for (Map.Entry<String, ?> e : headerMap.entrySet()) {
                Object value = e.getValue();
                if (value == null) {
                    continue;
                }
                if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    for (String item : values) {
                        httpUrlConn.addRequestProperty(e.getKey(), item);
                    }
                } else if (value instanceof Collection) {
                    Collection<?> values = (Collection<?>) value;
                    for (Object item : values) {
                        httpUrlConn.addRequestProperty(e.getKey(), item.toString());
                    }
                } else {
                    httpUrlConn.setRequestProperty(e.getKey(), value.toString());
                }
            }
            // Non-positive timeouts leave the connection's default timeouts in place.
            if (connectTimoutMills > 0) {
                httpUrlConn.setConnectTimeout(connectTimoutMills);
            }
            if (readTimeoutMills > 0) {
                httpUrlConn.setReadTimeout(readTimeoutMills);
            }
            httpUrlConn.setUseCaches(false);
            httpUrlConn.connect();
            // Reading the status sends the request; a HEAD response has no body, so only the
            // status and headers are kept.
            result = new DefaultHttpResponse(httpUrlConn.getHeaderFields(), httpUrlConn.getResponseCode(),
                    httpUrlConn.getResponseMessage(), httpUrlConn.getContentLengthLong(),
                    httpUrlConn.getContentEncoding(), httpUrlConn.getContentType());
        }finally {
            if(httpUrlConn!=null){
                try{
                    httpUrlConn.disconnect();
                }catch (Exception ex){

                }
            }
        }
        // 200 means the object exists, 404 means it does not, and any other status, e.g. 403,
        // throws an IOException whose message starts with "403: ".
        if (result.getResponseCode() == 200) {
            return true;
        } else if (result.getResponseCode() == 404) {
            return false;
        } else {
            throw new IOException(result.getResponseCode() + ": " + result.getResponseMessage());
        }
    }

    /**
     *  上传文件，返回格式：KeyValueEntry对象，
     *  其中key返回：HttpResponse的相关标头信息
     *  value返回：响应码为200时返回HttpResponse的内容，否则是null
     */
    public static KeyValueEntry<HttpResponse, byte[]> postFile(COSConfig config,boolean https, String cosKey, HttpUtil.FileEntry entry,
            int connectTimoutMills, int readTimeoutMills, Proxy proxy) throws Exception {
        // An unknown or missing extension falls back to application/octet-stream for the file
        // part.
        String contentType = MimeType.getByFilename(entry.getFileName());
        if (contentType == null || contentType.length() == 0) {
            contentType = "application/octet-stream";
        }
        String postUrl = https?"https://":"http://";
        String postDomain = config.getDomain();
        if (postDomain == null || postDomain.length() == 0) {
            postDomain = config.generateDomain();
        }
        postUrl += postDomain;
        UrlResolution resol = HttpUtil.getUrlResolution();
        if (resol != null) {
            // The POST goes to the bucket domain with no key path; the object key travels in the
            // "key" form field.
            postUrl = resol.resolution(postUrl, 1,proxy);
        }
        // The signing window is in seconds and lasts 1800 s; e.g. start 1000 gives keyTime
        // "1000;2800".
        long startTimestamp = System.currentTimeMillis() / 1000;
        long endTimestamp = startTimestamp + 1800;
        SimpleDateFormat expirationFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        expirationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // endTimestamp is turned back into milliseconds and formatted in UTC for the policy's
        // expiration field.
        String endTimestampStr = expirationFormat.format(endTimestamp * 1000);
        String keyTime = startTimestamp + ";" + endTimestamp;

        // This fixed boundary must match the Content-Type header and the closing delimiter written
        // after the file bytes.
        String boundary = "----WebKitFormBoundaryZBPbaoYE2gqeB21N";
        Map<String, String> formFields = new HashMap<String, String>();
        //组装请求头
        formFields.put("q-sign-algorithm", "sha1");
        formFields.put("key", cosKey);
        formFields.put("q-ak", config.getSecretId());
        formFields.put("q-key-time", keyTime);
        // A storage-class field is sent only when the config has a non-empty value.
        if (config.getStorageClass() != null && config.getStorageClass().length() > 0) {
            formFields.put("x-cos-storage-class", config.getStorageClass());
        }
        //组装policy（待签名内容）
        String policy = "{\n" + "    \"expiration\": \"" + endTimestampStr + "\",\n" + "    \"conditions\": [\n"
                + "        { \"bucket\": \"" + config.getBucket() + "\" },\n"
                + "        { \"q-sign-algorithm\": \"sha1\" },\n" + "        { \"q-ak\": \"" + config.getSecretId()
                + "\" },\n" + "        { \"q-sign-time\":\"" + keyTime + "\" }\n" + "    ]\n" + "}";
        // The policy repeats the same secret id and keyTime as the form fields; the form carries
        // it Base64-encoded, while the signer receives the raw text.
        String encodedPolicy = Base64.getEncoder().encodeToString(policy.getBytes("UTF-8"));
        formFields.put("policy", encodedPolicy);
        //构造API签名
        COSSigner cosSigner = new COSSigner();
        // The signature covers the secret key, the key time and the unencoded policy, and it is
        // sent as q-signature.
        String signature = cosSigner.buildPostObjectSignature(config.getSeretKey(), keyTime, policy);
        formFields.put("q-signature", signature);
        //构造完整请求内容
        String formBody = buildPostObjectBody(boundary, formFields, entry.getFileName(), entry.getFieldName(), contentType);


        // Its value stays null unless the upload answers 200.
        KeyValueEntry<HttpResponse, byte[]> returnKv = new KeyValueEntry<>();
        // The connection is opened before the try, so its finally block covers only the work that
        // follows the open.
        HttpURLConnection conn ;

        //设置https访问时的证书及密钥信息
        if (postUrl.startsWith("https://")) {
            SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
            sslContext.init(null, null, new SecureRandom());
            // 从上述SSLContext对象中得到SSLSocketFactory对象
            // 创建SSLSocketFactory
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            URL url = new URL(postUrl);
            HttpsURLConnection httpsUrlConn;
            if (proxy == null) {
                proxy = HttpProxy.getProxy(postUrl);
            }
            if (proxy == null) {
                httpsUrlConn = (HttpsURLConnection) url.openConnection();
            } else {
                httpsUrlConn = (HttpsURLConnection) url.openConnection(proxy);
            }
            httpsUrlConn.setSSLSocketFactory(ssf);
            conn = httpsUrlConn;
        } else {
            URL url = new URL(postUrl);
            if (proxy == null) {
                proxy = HttpProxy.getProxy(postUrl);
            }
            if (proxy == null) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection(proxy);
            }
        }
        try{
            if (connectTimoutMills > 0) {
                conn.setConnectTimeout(connectTimoutMills);
            }
            if (readTimeoutMills > 0) {
                conn.setReadTimeout(readTimeoutMills);
            }
            conn.setUseCaches(false);
            conn.setRequestMethod(HttpMethodName.POST.name());
            conn.setRequestProperty("User-Agent",getUserAgent());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // setDoOutput is required before getOutputStream can be used to write the body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream out = conn.getOutputStream();
            // Body order: form-field parts and the file part header first, then the raw file bytes
            // in 4096-byte chunks, then the closing delimiter; the file header ends with a blank
            // line so the bytes follow it directly.
            out.write(formBody.getBytes());
            InputStream in = entry.getInputStream();
            byte[] bytes = new byte[4096];
            try {
                int readBytes;
                while ((readBytes = in.read(bytes)) != -1) {
                    out.write(bytes, 0, readBytes);
                }
            } finally {
                // The caller's input stream is closed here even when a write fails.
                in.close();
            }
            // The leading CRLF ends the file part before the final "--boundary--" delimiter.
            byte[] endData = ("\r\n--" + boundary + "--\r\n").getBytes();
            out.write(endData);
            out.flush();
            out.close();
            // getOutputStream has already connected, so this call has no further effect.
            conn.connect();

            HttpResponse response = new DefaultHttpResponse(conn.getHeaderFields(), conn.getResponseCode(),
                    conn.getResponseMessage(), conn.getContentLengthLong(),
                    conn.getContentEncoding(), conn.getContentType());
            returnKv.setKey(response);
            // Only a 200 response has its body read; a 204, which isPostFileSuccess also accepts,
            // leaves the value null.
            if(response.getResponseCode()==200){
                // The 4096-byte upload buffer is reused for reading the response.
                InputStream readIn = conn.getInputStream();
                try {
                    ByteArrayOutputStream sout = new ByteArrayOutputStream();
                    int readBytes;
                    while ((readBytes = readIn.read(bytes)) != -1) {
                        sout.write(bytes, 0, readBytes);
                    }
                    returnKv.setValue(sout.toByteArray());
                }finally {
                    try{
                        readIn.close();
                    }catch (Exception ex){

                    }
                }
            }
        }finally {
            if(conn!=null){
                try{
                    conn.disconnect();
                }catch (Exception ex){

                }
            }
        }
        return returnKv;
    }

    /**
     * Builds one part per form field, in HashMap iteration order, then only the header of the file
     * part; the caller writes the file content and the closing boundary. An empty field name
     * becomes "file". E.g. key images/a.jpg yields "--" + boundary + CRLF, a Content-Disposition
     * line with name="key", a blank line, then "images/a.jpg" and CRLF.
     */
    private static String buildPostObjectBody(String boundary, Map<String, String> formFields, String filename, String fileFieldName, String contentType) {
        if(fileFieldName==null||fileFieldName.length()==0){
            fileFieldName = "file";
        }
        StringBuffer stringBuffer = new StringBuffer();

        for (Map.Entry<String, String> entry : formFields.entrySet()) {
            stringBuffer.append("--").append(boundary).append("\r\n");
            stringBuffer.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
            stringBuffer.append(entry.getValue() + "\r\n");
        }

        stringBuffer.append("--").append(boundary).append("\r\n");
        stringBuffer.append("Content-Disposition: form-data; name=\"").append(fileFieldName).append("\"; ")
                .append("filename=\"").append(filename).append("\"\r\n");
        stringBuffer.append("Content-Type: ").append(contentType).append("\r\n\r\n");
        return stringBuffer.toString();
    }

    /**
     * Built on first use from fixed values, so every call returns the same text.
     */
    private static String userAgent;
    public static String getUserAgent() {
        if(userAgent==null){
            userAgent = String.format("cos-java-sdk-v%s/%s/jdk-%s/%s", "5.6.89", "Windows 10" , "1.8.0_144", "Java HotSpot(TM) 64-Bit Server VM");
        }
        return userAgent;
    }
}
