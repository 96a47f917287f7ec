/*
 * Builds ONVIF clients that all share one executor service and one OkHttp connection pool, so
 * every client from one factory reuses the same threads and pooled connections. destroy() shuts
 * that executor down and evicts every pooled connection, affecting all clients made here.
 */
package com.brasavo.carpark.equipment.onvif;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.internal.Util;

public class DefaultOnvifClientFactory implements OnvifClientFactory {
    private ExecutorService executorService;
    private ConnectionPool connectionPool;

    public DefaultOnvifClientFactory() {
        this.connectionPool = new ConnectionPool();
        // No core threads, no practical thread cap, and idle threads die after 60 seconds; the
        // SynchronousQueue hands each task straight to a thread, starting a new one when none is
        // idle. The false flag makes the threads non-daemon.
        this.executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                Util.threadFactory("OkHttp Dispatcher", false));
    }

    /**
     * destroy() also shuts down and evicts the executor and pool passed here.
     */
    public DefaultOnvifClientFactory(ExecutorService executorService, ConnectionPool connectionPool){
        this.connectionPool = connectionPool;
        this.executorService = executorService;
    }

    @Override
    public OnvifClient createOnvifClient(OnvifDevice onvifDevice) {
        OnvifExecutor onvifExecutor = new OnvifExecutor(executorService, connectionPool);
        OnvifDeviceClient client = new OnvifDeviceClient(onvifExecutor, onvifDevice);
        return client;
    }

    public void destroy() {
        executorService.shutdown();
        connectionPool.evictAll();
    }
}
