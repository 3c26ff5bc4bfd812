/* Stand-in for the Weibo sign-in SDK (com.weibo.sdk.android): a failed request. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
    public WeiboException(String message) {
        super(message);
    }
}
