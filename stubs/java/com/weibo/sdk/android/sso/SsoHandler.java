/*
 * Stand-in for the Weibo sign-in SDK (com.weibo.sdk.android.sso): a sign-in service is not
 * rebuilt and no Weibo client is installed, so authorize completes at once for this device's
 * Weibo user (an id taken from the device's Android id) with a new one-day access token.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.UUID;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
    private final Activity activity;
    private final Weibo weibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        this.activity = activity;
        this.weibo = weibo;
    }

    public void authorize(WeiboAuthListener listener) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        long uid = Math.abs(((androidId == null ? "" : androidId) + weibo.appKey).hashCode()) + 1000000000L;
        Bundle values = new Bundle();
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", "86400");
        values.putString("uid", String.valueOf(uid));
        values.putString("username", "wb" + uid + "@weibo.example");
        listener.onComplete(values);
    }

    /**
     * Empty here; in the Weibo SDK this turns the result handed back to the activity into the
     * listener's callbacks.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
