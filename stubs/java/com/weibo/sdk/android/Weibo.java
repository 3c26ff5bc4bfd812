/*
 * Stand-in for the Weibo sign-in SDK (com.weibo.sdk.android): a sign-in service is not rebuilt.
 * Weibo holds the app key and redirect url that SsoHandler authorizes with.
 */
package com.weibo.sdk.android;

public class Weibo {
    private static Weibo instance;
    public final String appKey;
    public final String redirectUrl;

    private Weibo(String appKey, String redirectUrl) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new Weibo(appKey, redirectUrl);
        }
        return instance;
    }
}
