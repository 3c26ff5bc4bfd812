/* Stand-in for the Weibo sign-in SDK (com.weibo.sdk.android): a failed authorization page. */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
    public WeiboDialogError(String message) {
        super(message);
    }
}
