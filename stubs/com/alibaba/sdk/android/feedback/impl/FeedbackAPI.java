/*
 * Stand-in for Alibaba Cloud feedback's FeedbackAPI, written for this project: only the member the
 * app calls. It keeps the application and the app key and secret it is given; nothing goes out.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;

public final class FeedbackAPI {

    private static Application application;
    private static String appKey;
    private static String appSecret;

    private FeedbackAPI() {
    }

    public static void init(Application app, String key, String secret) {
        application = app;
        appKey = key;
        appSecret = secret;
    }
}
