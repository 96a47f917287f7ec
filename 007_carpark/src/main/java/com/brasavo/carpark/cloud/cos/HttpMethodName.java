package com.brasavo.carpark.cloud.cos;

/**
 * Enum of supported HTTP methods.
 */
public enum HttpMethodName {
    /**
     * The methods signing and requests use; name() gives the exact method string sent.
     */
    GET, POST, PUT, DELETE, HEAD;
}
