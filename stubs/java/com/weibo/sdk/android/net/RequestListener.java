/* Stand-in for the Weibo sign-in SDK (com.weibo.sdk.android.net): an API request's callbacks. */
package com.weibo.sdk.android.net;

import java.io.IOException;

import com.weibo.sdk.android.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
