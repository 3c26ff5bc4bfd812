/*
 * Wraps the account server requests in PsUserServerRequestL and keeps the login cache in
 * PsPushUserData up to date with their results. A login stores the ticket-granting ticket (TGT),
 * its TTL, the user id and a save time in seconds, then broadcasts the new status. Service-ticket
 * lookups for a sid first use the cached ticket, renew the TGT once half its TTL has passed, and
 * store any fresh TGT returned with a service ticket. A server answer of USS-0120 starts a logout,
 * which clears the cached data and broadcasts the logged-out status. The static flags
 * isRenewTgting and isLogoutting are shared by every caller and coordinate these steps.
 */
package com.lenovo.lsf.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.model.SsoThirdLoginResultInfo;
import com.lenovo.lsf.account.model.ThirdPartyInfo;

class PsUserServerToolkitL {

    private static final String TAG = "RK_PUSHSDK";
    private static final String ACCOUNT_EMAIL = "email";
    private static final String ACCOUNT_MSISDN = "msisdn";
    private static final Uri USERDATA_URI = Uri
            .parse("content://com.android.provider.pushsetting/userdata");

    /**
     * True while a TGT renewal is under way, so another ticket request does not start a second
     * renewal; callers set it, and renewTgtData clears it once the server has answered.
     */
    private static boolean isRenewTgting = false;
    // set while a logout is in progress, so a USS-0120 answer does not trigger another logout
    public static boolean isLogoutting = false;

    public static int registerAccountNew(Context application, String username,
                                         String password, String captcha_id,String captcha, String countryCode) {
        int ret = PsUserServerRequestL.registerAccount(application,username,
                password, captcha_id, captcha,countryCode);
        return ret;
    }

    public static int getVerifyInfo(Context application, String username, String passwd) {
        int ret = PsUserServerRequestL.getVerifyInfo(application, username,
                passwd);
        return ret;
    }

    public static String getverificationstatus(Context application) {
        String ret = PsUserServerRequestL.getverificationstatus(application);
        return ret;
    }

    /**
     * Synchronized so two logins cannot write the cache at the same time; the isNewLogin argument
     * is not read, because true is always passed to RefreshTgt.
     */
    public synchronized static String loginUser(Context application, String username,
                                                String passwd, boolean isNewLogin, boolean onekey, String rid) {
        String tgtdata = null;

        // status 2: already logged in
        if (PsAuthenServiceL.getStatus(application) == 2) {
            String nameString = PsAuthenServiceL.getUserName(application);
            // A session for a different user is not replaced; the caller gets USS-0999 and must
            // log out first.
            if (nameString.equals(username)) {
                tgtdata = PsPushUserData.getValue(application, "LenovoUser", "TgtData");
            } else {
                tgtdata = "USS-0999";
            }
        } else {
            if (onekey) {
                tgtdata = RefreshTgt(application, username, passwd, true,true,rid);
            }else {
                tgtdata = RefreshTgt(application, username, passwd, true,false,rid);
            }
        }

        return tgtdata;
    }

    /**
     * Server replies either start with "USS" (an error code, returned as is) or have the form
     * tgt:ttl:userid; on success only the tgt part is returned, after the full triple has been
     * cached.
     */
    public static String RefreshTgt(Context application, String username,
                                    String passwd, boolean isNewLogin, boolean onekey, String rid) {
        String tgtvalue = null;
        String[] value = null;
        // An empty username gives USS-0103 and an empty password gives USS-0101, and in both cases
        // no request is sent.
        if (username == null || username.equalsIgnoreCase("")) {
            tgtvalue = "USS-0103";
        } else {
            if (passwd == null || passwd.equalsIgnoreCase("")) {
                tgtvalue = "USS-0101";
            } else {
                if (onekey){
                    tgtvalue = PsUserServerRequestL.getTgtData(application,
                            username, passwd,true);
                } else {
                    tgtvalue = PsUserServerRequestL.getTgtData(application,
                            username, passwd);
                }
                if (!tgtvalue.substring(0, 3).equalsIgnoreCase("USS")) {
                    Time time = new Time();
                    time.setToNow();
                    // tgt:ttl:userid
                    value = tgtvalue.split(":");
                    if (value[0] == null
                            || value[1] == null
                            || value[2] == null) {
                        tgtvalue = "USS-0200"; //requestData is invalid
                    } else {
                        // The system account or SSO record is created only on a fresh login and
                        // only when PsCheckEnvUtil allows SSO; a plain renewal just refreshes the
                        // cache.
                        if (isNewLogin && PsCheckEnvUtil.canSsoLogin(application)) {
                            addLenovoAccountWithTgt(application,rid,
                                    value[2],
                                    username, passwd,
                                    value[0],
                                    value[1]);
                        }
                        // save to database for cache
                        saveLoginInfo(application, username, passwd,
                                value[0],
                                value[1],
                                value[2], isNewLogin);

                        tgtvalue = value[0];

                    }
                }
            }
        }

        return tgtvalue;
    }

    /**
     * Shorthand for a password login with no rid.
     */
    public static String RefreshTgt(Context application, String username,
                                    String passwd, boolean isNewLogin) {
        return RefreshTgt(application, username, passwd, isNewLogin, false, null);
    }

    /**
     * TgtDatatime is stored in seconds and LoginTime in milliseconds; isTgtValid and getStData
     * compare against the seconds value. The password is stored alongside the ticket so that later
     * reads of the cache can use it.
     */
    public static void saveLoginInfo(Context application, String username,
                                     String passwd, String tgtdata, String tgtdatattl, String tgtdataid, boolean isNewLogin) {

        Time time = new Time();
        time.setToNow();
        AnalyticsTracker.getInstance().setUserId(tgtdataid);
        PsPushUserData.setValue(application, "LenovoUser",
                "Userid", tgtdataid);
        PsPushUserData.setValue(application, "LenovoUser",
                "UserName", username);
        PsPushUserData.setValue(application, "LenovoUser",
                "Password", passwd);
        PsPushUserData.setValue(application, "LenovoUser",
                "IsLogon", "1");
        PsPushUserData.setValue(application, "LenovoUser",
                "TgtData", tgtdata);
        PsPushUserData.setValue(application, "LenovoUser",
                "TgtDatattl", tgtdatattl);
        PsPushUserData.setValue(application, "LenovoUser",
                "TgtDatatime", String.valueOf(time.toMillis(false) / 1000));

        if (isNewLogin) {
            PsPushUserData.setValue(application, "LenovoUser", "LoginTime", String.valueOf(System.currentTimeMillis()));
        }
        // Any username containing "@" is recorded as an email account; every other username counts
        // as a phone number.
        if(username.contains("@"))
            PsPushUserData.setValue(application, "LenovoUser", "AccountType", ACCOUNT_EMAIL);
        else
            PsPushUserData.setValue(application, "LenovoUser", "AccountType", ACCOUNT_MSISDN);

        // Sets a system-wide flag that other apps can read; this needs permission to write system
        // settings.
        Settings.System.putInt(application.getContentResolver(),"lenovoid_has_login", 1);

        // Status 2 means logged in; logout sends 1.
        sendStatusIntent(application, 2);
    }

    /**
     * Same reply format as RefreshTgt, but the account is always added locally and cached as a new
     * login, with no check for SSO.
     */
    public static String bindingThirdPartyAccount(Context application,String username, String passwd, String appKey, String accesstoken, String refreshtoken,
                                                  String oauthversion, String tname, String tdes, boolean isNewLogin, int thirdBindMethod) {
        String tgtvalue = null;
        String[] value = null;
        if(username == null || username.equalsIgnoreCase("")){
            tgtvalue ="USS-0103";
        }else {
            tgtvalue = PsUserServerRequestL.bindingThirdPartyAccount(application, username, passwd,  appKey, accesstoken, refreshtoken, oauthversion, tname, tdes, isNewLogin, thirdBindMethod);
            if (!tgtvalue.substring(0, 3).equalsIgnoreCase("USS")) {
                value = tgtvalue.split(":");
                if (value[0] == null || value[1] == null) {
                    tgtvalue = "USS-0200"; //requestData is invalid
                }else {
                    addLenovoAccount(application,username,passwd);
                    saveLoginInfo(application, username, passwd,
                            value[0],
                            value[1],
                            value[2], true);

                    tgtvalue = value[0];
                }
            }
        }
        return tgtvalue;
    }

    /**
     * The cached TGT counts as fresh only during the first half of its TTL. Example: saved at 1000
     * s with a TTL of 3600 gives 1000 + 3600 - 1800 = 2800, so it is valid while now < 2800. A
     * missing time or TTL makes Long.valueOf throw NumberFormatException, which is treated as
     * invalid.
     */
    private static boolean isTgtValid(Context application){
        String oldtgt = PsPushUserData.getValue(application, "LenovoUser",
                "TgtData");
        boolean isValid = false;
        if(oldtgt != null) {
            try {
                String soldtime = PsPushUserData.getValue(application, "LenovoUser",
                        "TgtDatatime");
                String soldttl = PsPushUserData.getValue(application, "LenovoUser",
                        "TgtDatattl");
                long ttltime = Long.valueOf(soldtime) + Long.valueOf(soldttl) - Long.valueOf(soldttl)/2;

                Time newtime = new Time();
                newtime.setToNow();
                long curtime = newtime.toMillis(false) / 1000;
                if(curtime < ttltime) {
                    //as last tgt is good, tgt renewing is not needed
                    isValid = true;
                    if(PsLogUtil.getDebugLevel(application) > 0)
                        Log.i(TAG, "regetTgtData(): cache tgtdata is valid");
                }
            } catch (NumberFormatException e) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Asks the server for a new TGT with the stored session and caches the tgt:ttl:userid reply.
     * Without a stored IsLogon flag of 1 it returns USS-0202 and makes no request. IsLogon must be
     * numeric, otherwise Integer.valueOf throws.
     */
    private static String renewTgtData(Context application) {
        String tgtvalue = null;
        String isLogon = PsPushUserData.getValue(application, "LenovoUser",
                "IsLogon");
        if (isLogon == null || Integer.valueOf(isLogon) == 0) {
            tgtvalue = "USS-0202"; //User is not logining
        } else {
            if(PsLogUtil.getDebugLevel(application) > 0)
                Log.i(TAG, "regetTgtData(): cache tgtdata is invalid");
            tgtvalue = PsUserServerRequestL.getNewTgtData(application);
            // Clearing the flag here, after the server has answered, lets the next stale check
            // trigger a renewal again.
            if(isRenewTgting){
                isRenewTgting = false;
            }
            if (tgtvalue.substring(0, 3).equalsIgnoreCase("USS")) {
                // The isLogoutting check stops a logout that is already running from being started
                // again by its own requests.
                if (tgtvalue.equalsIgnoreCase("USS-0120") && !isLogoutting) {
                    // the server rejected the tgt, so log out
                    AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
                    AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "tgt_invalid_logout", null, 0);
                    logout(application);
                }
            } else {
                Time time = new Time();
                time.setToNow();
                String[] value = tgtvalue.split(":");
                if (value[0] == null || value[1] == null || value[2] == null) {
                    tgtvalue = "USS-0200"; //requestData is invalid
                } else {

                    // Only the ticket fields and the user id are rewritten; the name, password and
                    // login time from the original login stay as they were.
                    PsPushUserData.setValue(application,
                            "LenovoUser",
                            "TgtData", value[0]);
                    PsPushUserData.setValue(application,
                            "LenovoUser",
                            "TgtDatattl", value[1]);
                    PsPushUserData.setValue(application,
                            "LenovoUser",
                            "Userid", value[2]);
                    PsPushUserData.setValue(
                            application,
                            "LenovoUser",
                            "TgtDatatime",
                            String.valueOf(time.toMillis(false) / 1000));

                    tgtvalue = value[0];
                }
            }
        }

        return tgtvalue;
    }

    /**
     * Returns a service ticket for sid. Each sid has its own cache keys (sid + "st", sid + "ttl",
     * sid + "time"). Requests fail with USS-0202 while logged out or during a logout.
     */
    public static String getStData(Context application, String sid) {
        String stvalue = null;
        String isLogon = PsPushUserData.getValue(application,
                "LenovoUser",
                "IsLogon");
        if (isLogon == null || Integer.valueOf(isLogon) == 0 || isLogoutting) {
            stvalue = "USS-0202"; //User is not logining
        } else {
            stvalue = PsPushUserData.getValue(application, "LenovoUser", sid + "st");
            if(stvalue != null) {
                String soldtime = PsPushUserData.getValue(application, "LenovoUser", sid + "time");
                String soldttl = PsPushUserData.getValue(application, "LenovoUser", sid + "ttl");
                if(soldtime != null && soldttl != null){
                    // A cached ticket is reused until one hour before its TTL runs out. Example:
                    // saved at 5000 s with a TTL of 7200 gives 5000 + 7200 - 3600 = 8600.
                    long ttltime = Long.valueOf(soldtime) + Long.valueOf(soldttl) - 1 * 60 * 60;

                    Time newtime = new Time();
                    newtime.setToNow();
                    long curtime = newtime.toMillis(false) / 1000;
                    if(curtime < ttltime) {
                        //as last stdata is good, stdata renewing is not needed
                        if(PsLogUtil.getDebugLevel(application) > 0)
                            Log.i(TAG, "getStData(): cache stdata is valid");
                        return stvalue;
                    }
                }
            }
            // The TGT is renewed before the ticket request so the request uses a current session;
            // the renewal result is not checked, and the request goes ahead either way.
            if(!isTgtValid(application) && !isRenewTgting) {
                isRenewTgting = true;
                renewTgtData(application);
            }

            if(PsLogUtil.getDebugLevel(application) > 0)
                Log.i(TAG, "getStData(): cache stdata is invalid");

            stvalue = PsUserServerRequestL.getStData(application, sid);
            if (stvalue.substring(0, 3).equalsIgnoreCase("USS")) {
                if (stvalue.equalsIgnoreCase("USS-0120")) {
                    Log.i(TAG, "getStData(): TGT invalid");
                    AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
                    AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "tgt_invalid_logout", null, 0);
                    logout(application);
                }
            } else {
                Time time = new Time();
                time.setToNow();
                // The reply is st:ttl, or st:ttl:tgt:tgtttl when the server also issues a new TGT.
                String[] value = stvalue.split(":");


                PsPushUserData.setValue(application,
                        "LenovoUser", sid + "st", value[0]);
                PsPushUserData.setValue(application,
                        "LenovoUser", sid + "ttl", value[1]);
                PsPushUserData.setValue(application,
                        "LenovoUser", sid + "time", String.valueOf(time.toMillis(false) / 1000));

                //renew tgt as it is valid according to the getStData()
                if (value.length == 4) {
                    PsPushUserData.setValue(application,
                            "LenovoUser", "TgtData", value[2]);
                    PsPushUserData.setValue(application,
                            "LenovoUser", "TgtDatattl", value[3]);
                    PsPushUserData.setValue(
                            application, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false) / 1000));
                }

                stvalue = value[0];
            }
        }

        return stvalue;
    }

    /**
     * Works like getStData but skips the per-sid cache and always requests a new ticket, which
     * then overwrites the cached one.
     */
    public static String newStData(Context application, String sid) {
        String stvalue = null;
        String isLogon = PsPushUserData.getValue(application,
                "LenovoUser",
                "IsLogon");
        if (isLogon == null || Integer.valueOf(isLogon) == 0 || isLogoutting) {
            stvalue = "USS-0202"; //User is not logining
        } else {
            if(!isTgtValid(application) && !isRenewTgting) {
                isRenewTgting = true;
                renewTgtData(application);
            }
            Log.i(TAG, "newStData(): ");
            stvalue = PsUserServerRequestL.getStData(application, sid);
            if (stvalue.substring(0, 3).equalsIgnoreCase("USS")) {
                if (stvalue.equalsIgnoreCase("USS-0120") && !isLogoutting) {
                    // the server rejected the tgt, so log out
                    AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
                    AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "tgt_invalid_logout", null, 0);
                    logout(application);
                }
            } else {
                Time time = new Time();
                time.setToNow();
                String[] value = stvalue.split(":");

                PsPushUserData.setValue(application,
                        "LenovoUser", sid + "st", value[0]);
                PsPushUserData.setValue(application,
                        "LenovoUser", sid + "ttl", value[1]);
                PsPushUserData.setValue(application,
                        "LenovoUser", sid + "time", String.valueOf(time.toMillis(false) / 1000));

                //renew tgt as it is valid according to the getStData()
                if (value.length == 4) {
                    PsPushUserData.setValue(application,
                            "LenovoUser", "TgtData", value[2]);
                    PsPushUserData.setValue(application,
                            "LenovoUser", "TgtDatattl", value[3]);
                    PsPushUserData.setValue(
                            application, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false) / 1000));
                }

                stvalue = value[0];
            }
        }
        return stvalue;
    }

    public static int setPasswdInfo(Context application, String oldPasswd,
                                    String newPasswd) {
        // A result of 0 means success; only then is the cached password replaced, so a failed
        // change leaves the old one in place.
        int ret= PsUserServerRequestL.setPasswdInfo(application,oldPasswd,newPasswd);
        if(ret==0){
            PsPushUserData.setValue(application, "LenovoUser",
                    "Password", newPasswd);
        }
        return ret;
    }

    public static int forgetPassword(Context application, String username,
                                     String captcha_id, String captcha) {
        int ret = PsUserServerRequestL.forgetPassword(application,username,captcha_id,captcha);
        return ret;
    }

    /**
     * Synchronized, like loginUser. Sets isLogoutting first so that the requests triggered during
     * logout do not start another one. removeLenovoAccount clears the flag again before the
     * broadcast. Always returns 0, whatever the server answered.
     */
    public synchronized static int logout(final Context application) {
        isLogoutting = true;
        PsUserServerRequestL.logout(application);
        removeLenovoAccount(application);

        // Turns off automatic one-key login so the next start does not sign the user back in.
        PsPushUserData.setValue(application, "DataCache", "autoOnekeyLogin", "0");
        AnalyticsTracker.getInstance().setUserId(null);

        // notify listeners about the logout
        sendStatusIntent(application, 1);
        return 0;
    }

    /**
     * The action is prefixed with the caller's package name, so only receivers registered for that
     * prefix get it. The status is sent as a string, "1" or "2".
     */
    private static void sendStatusIntent(Context application, int isLogin) {
        Intent intent = new Intent(application.getPackageName()
                + ".android.intent.action.LENOVOUSER_STATUS");
        intent.putExtra("status", String.valueOf(isLogin));
        application.sendBroadcast(intent);
    }

    /**
     * Clears the local user data and every cached service ticket. The rows in the shared
     * push-setting provider are also removed when PsLoginActivity reports it is installed. The
     * AccountManager account is not touched here.
     */
    public static void removeLenovoAccount(Context application) {

        PsPushUserData.delAllValue(application, "LenovoUser");
        PsPushUserData.delAllStValue(application);
        if (PsLoginActivity.isInstalled(application)
                || PsLoginActivity.isInstalledOld(application)) {
            delAllValue(application, "LenovoUser");
        }

        isLogoutting = false;
    }

    /**
     * Deletes every row in the push-setting userdata provider whose sid column equals sid, using a
     * quoted where clause built from the argument. Returns true when at least one row was removed.
     */
    private static boolean delAllValue(Context context, String sid) {
        boolean ret = false;

        String where = "(sid=\"" + sid + "\")";

        ContentResolver cr = context.getContentResolver();
        int cnt = cr.delete(USERDATA_URI, where, null);
        ret = (cnt > 0 ? true : false);
        return ret;
    }

    /**
     * Adds a system account of type com.lenovo.lsf.account with the given password. Any exception
     * is printed and ignored, so the login goes on even if no account is created.
     */
    static void addLenovoAccount(final Context application,String username, String passwd){
        Log.d("test", "HHHHHHHHHHHHHHHHH addLenovoAccount");
        try {
            AccountManager mAccountManager = AccountManager.get(application);
            Account account = new Account(username, "com.lenovo.lsf.account");
            mAccountManager.addAccountExplicitly(account, passwd, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When PsCheckEnvUtil.isLeCloudHelper is true, only a local system account is created;
     * otherwise the TGT, its expiry and the rid are passed to UserAuthen.ssoLogin.
     */
    static void addLenovoAccountWithTgt(final Context application, final String rid, final String userid,
                                  final String username, final String password, final String tgtData, final String tgtExpiredTime) {

        if (PsCheckEnvUtil.isLeCloudHelper(application)) {
            addLenovoAccount(application,username,password);
        } else {
            UserAuthen.ssoLogin(application, rid, userid, username, password, tgtData, tgtExpiredTime);
        }
    }

    public static ThirdPartyInfo getAppKey(Context mContext, String app) {
        return PsUserServerRequestL.getAppKey(mContext, app);
    }

    /**
     * The result counts as a success when its result data is null or does not start with "USS".
     * Success also needs the TGT, username, user id and TTL all present; otherwise the result is
     * marked USS-0200. No password is stored. saveLoginInfo already broadcasts status 2, and the
     * line below sends it once more.
     */
    public static SsoThirdLoginResultInfo thirdSsoLogin(Context application, String username, String accesstoken, String appKey, String thirdName) {
        SsoThirdLoginResultInfo result = PsUserServerRequestL.thirdSsoLogin(application, username, accesstoken, appKey, thirdName);
        String ret = result.getResultData();
        if (ret == null || !ret.startsWith("USS")) {
            String tgtdata = result.getTgtData();
            String userName = result.getUsername();
            String userid = result.getUserId();
            String ttl = result.getTtl();
            if (tgtdata == null || userName == null || userid == null
                    || ttl == null) {
                ret = "USS-0200"; //requestData is invalid
                result.setResultData(ret);
            } else {
                addLenovoAccount(application, userName, null);
                saveLoginInfo(application, userName, null, tgtdata, ttl, userid, true);
                sendStatusIntent(application, 2);
            }

        }
        return result;
    }


    /**
     * Stores a key-value pair on the first account of this type. Any exception is caught and
     * reported as false.
     */
    static boolean setUserData(Context context, String key, String value) {
        boolean ret = false;
        try {
            Account account = getAccount(context);
            AccountManager acm = AccountManager.get(context);
            acm.setUserData(account, key, value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the first account of type com.lenovo.lsf.account, or null when none exists.
     */
    private static Account getAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager
                .getAccountsByType("com.lenovo.lsf.account");
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }
}
