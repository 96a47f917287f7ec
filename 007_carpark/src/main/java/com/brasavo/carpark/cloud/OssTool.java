/*
 * Static helpers that store, test, read and delete objects by key in an Aliyun OSS bucket. Each
 * single-key method wraps its key in a one-element collection or map and delegates to the batch
 * variant. Each batch call builds a new OSSClient from the endpoint and credentials and shuts it
 * down in a finally block, so no client is shared between calls.
 */
package com.brasavo.carpark.cloud;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OssTool {

    public static void put(String endpoint, String accessKeyId, String accessKeySecret,
            String bucketName, String key, byte[] data) throws Exception {
        Map<String, byte[]> dataMap = new HashMap<String, byte[]>();
        dataMap.put(key, data);
        putAll(endpoint, accessKeyId, accessKeySecret, bucketName, dataMap);
    }

    /**
     * Keys are uploaded in the map's iteration order; if one upload throws, the loop stops and
     * keys already uploaded stay stored.
     */
    public static void putAll(String endpoint, String accessKeyId, String accessKeySecret,
            String bucketName,
            Map<String, byte[]> dataMap) throws Exception {
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);
        try {
            for (Iterator<Map.Entry<String, byte[]>> it = dataMap.entrySet().iterator(); it
                    .hasNext();) {
                Map.Entry<String, byte[]> entry = it.next();
                ossClient.putObject(bucketName, entry.getKey(), new ByteArrayInputStream(entry
                        .getValue()));
            }
        } finally {
            ossClient.shutdown();
        }
    }

    public static boolean isExist(String endpoint, String accessKeyId, String accessKeySecret,
            String bucketName,
            String key) throws Exception {
        List<String> keys = new LinkedList<String>();
        keys.add(key);
        Map<String, Boolean> dataMap = isExist(endpoint, accessKeyId, accessKeySecret, bucketName, keys);
        // Unboxing cannot hit null here, because the batch variant puts TRUE or FALSE for every
        // key it is given.
        return dataMap.get(key);
    }

    /**
     * Makes one existence request per key; the LinkedHashMap keeps the order of the given keys,
     * and duplicate keys collapse into one entry.
     */
    public static Map<String, Boolean> isExist(String endpoint, String accessKeyId,
            String accessKeySecret,
            String bucketName, Collection<String> keys) throws Exception {
        Map<String, Boolean> dataMap = new LinkedHashMap<String, Boolean>();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);
        try {
            for (String key : keys) {
                if (ossClient.doesObjectExist(bucketName, key)) {
                    dataMap.put(key, Boolean.TRUE);
                } else {
                    dataMap.put(key, Boolean.FALSE);
                }
            }
        } finally {
            ossClient.shutdown();
        }
        return dataMap;
    }

    public static byte[] get(String endpoint, String accessKeyId, String accessKeySecret,
            String bucketName, String key) throws Exception {
        List<String> keys = new LinkedList<String>();
        keys.add(key);
        Map<String, byte[]> dataMap = getAll(endpoint, accessKeyId, accessKeySecret, bucketName, keys);
        // Returns null when the object does not exist, since getAll stores null for missing keys.
        return dataMap.get(key);
    }

    public static Map<String, byte[]> getAll(String endpoint, String accessKeyId,
            String accessKeySecret,
            String bucketName, Collection<String> keys) throws Exception {
        Map<String, byte[]> dataMap = new LinkedHashMap<String, byte[]>();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);
        // One buffer is reused across keys. It is reset before each read, and toByteArray copies
        // the bytes, so earlier entries are not overwritten.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        try {
            int b;
            for (String key : keys) {
                if (ossClient.doesObjectExist(bucketName, key)) {
                    OSSObject ossObject = ossClient.getObject(bucketName, key);
                    InputStream in = ossObject.getObjectContent();
                    out.reset();
                    try {
                        // Reads one byte at a time until end of stream; the stream is closed in
                        // finally even if a read fails.
                        while ((b = in.read()) != -1) {
                            out.write(b);
                        }
                    } finally {
                        in.close();
                    }
                    dataMap.put(key, out.toByteArray());
                } else {
                    // Missing keys are kept in the result with a null value, so the map has an
                    // entry for every requested key.
                    dataMap.put(key, null);
                }
            }
        } finally {
            out.close();
            ossClient.shutdown();
        }
        return dataMap;
    }

    public static void delete(String endpoint, String accessKeyId,
            String accessKeySecret, String bucketName, String key) throws Exception {
        List<String> keys = new LinkedList<String>();
        keys.add(key);
        deleteAll(endpoint, accessKeyId, accessKeySecret, bucketName, keys);
    }

    public static void deleteAll(String endpoint, String accessKeyId,
            String accessKeySecret, String bucketName, Collection<String> keys) throws Exception {
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);
        try {
            for (String key : keys) {
                // Keys that do not exist are skipped without error, so deleting an absent object
                // is a no-op.
                if (ossClient.doesObjectExist(bucketName, key)) {
                    ossClient.deleteObject(bucketName, key);
                }
            }
        } finally {
            ossClient.shutdown();
        }
    }
}
