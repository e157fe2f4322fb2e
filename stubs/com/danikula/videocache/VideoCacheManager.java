/*
 * Stand-in for the AndroidVideoCache proxy library (a fork of it), written for this project.
 * Holds the app's one HttpProxyCacheServer.
 */
package com.danikula.videocache;

import android.content.Context;

public class VideoCacheManager {

    private static VideoCacheManager instance;

    private final HttpProxyCacheServer proxyServer;

    private VideoCacheManager(Context context) {
        proxyServer = new HttpProxyCacheServer(context);
    }

    // Creates the shared proxy once; later calls keep the first one.
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new VideoCacheManager(context.getApplicationContext());
        }
    }

    public static synchronized VideoCacheManager getInstance() {
        return instance;
    }

    public HttpProxyCacheServer getProxyServer() {
        return proxyServer;
    }
}
