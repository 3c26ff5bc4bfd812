/*
 * Holds the parsed answer of a third-party sign-in as plain strings, set one field at a time and
 * read back through getters. Nothing is checked or converted, so ttl stays text and any field is
 * null until its setter runs.
 */
package com.lenovo.lsf.account.model;

/**
 * Result of a third-party sign-in (authenthird tgt/getbythird): the ticket with its TTL and the
 * account, and in resultData the ticket or a USS fault code.
 */
public class SsoThirdLoginResultInfo {
    /**
     * Holds either the ticket or a fault code, and this class has no flag saying which, so the
     * reader must tell them apart.
     */
    private String resultData;
    private String tgtData;
    private String ttl;
    private String userId;
    private String username;

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    public String getTgtData() {
        return tgtData;
    }

    public void setTgtData(String tgtData) {
        this.tgtData = tgtData;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
