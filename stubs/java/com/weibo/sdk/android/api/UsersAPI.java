/*
 * Stand-in for the Weibo sign-in SDK (com.weibo.sdk.android.api): users/show answers, for a valid
 * token, the user's id and a screen name made from it, as the service's JSON.
 */
package com.weibo.sdk.android.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI {
    private final Oauth2AccessToken token;

    public UsersAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    /**
     * Answers at once on the calling thread, unlike the Weibo SDK, which requests users/show from
     * the service asynchronously.
     */
    public void show(long uid, RequestListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new WeiboException("expired_token"));
            return;
        }
        try {
            JSONObject user = new JSONObject();
            user.put("id", String.valueOf(uid));
            user.put("screen_name", "Weibo user " + uid);
            user.put("profile_image_url", "");
            listener.onComplete(user.toString());
        } catch (JSONException e) {
            listener.onError(new WeiboException(e.getMessage()));
        }
    }
}
