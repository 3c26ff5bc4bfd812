/*
 * Holds a Weibo user's id, screen name and profile image url as plain strings, set one at a time;
 * each is null until its setter runs and none is checked.
 */
package com.lenovo.lsf.account.model;

/** A Weibo user as PsXmlDataToolkit.parseWeiboInfo reads it. */
public class WeiboInfo {
    private String id;
    private String scrrenName;
    private String profileImageUrl;

    public void setId(String id) {
        this.id = id;
    }

    public String getScrrenName() {
        return scrrenName;
    }

    public void setScrrenName(String scrrenName) {
        this.scrrenName = scrrenName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
