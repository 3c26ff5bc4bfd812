/*
 * A setter-only holder of an account's id, name, device id and verified flag; nothing here reads
 * them back, and verified is false until it is set.
 */
package com.lenovo.lsf.account.model;

/** An account's identity as PsXmlDataToolkit.parseUserInfo reads it. */
public class UserInfo {
    private String userId;
    private String userName;
    private String deviceID;
    private boolean verified;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
