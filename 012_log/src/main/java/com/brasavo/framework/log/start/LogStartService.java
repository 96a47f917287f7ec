package com.brasavo.framework.log.start;

/**
 * Service registered by the log bundle once logging is loaded; bundles that need logging ready
 * before they start wait for it.
 */
public class LogStartService {
}
