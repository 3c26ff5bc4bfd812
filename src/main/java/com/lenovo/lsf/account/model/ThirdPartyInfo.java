/*
 * A holder of two strings, filled by setters and read through getters with no checks; either value
 * is null until it is set.
 */
package com.lenovo.lsf.account.model;

/** A third-party sign-in service's app key and callback url (user3rd/getappkey). */
public class ThirdPartyInfo {
    private String appkey;
    private String callbackurl;

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getCallbackurl() {
        return callbackurl;
    }

    public void setCallbackurl(String callbackurl) {
        this.callbackurl = callbackurl;
    }
}
