/*
 * Empty interface that declares no methods.
 */
package com.brasavo.carpark.cloud.client;

public interface DbDataSyncRequestHandler {
}
