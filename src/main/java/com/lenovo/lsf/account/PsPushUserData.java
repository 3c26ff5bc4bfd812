/*
 * Persists account and push settings in Android SharedPreferences under keys of the form sid + "#"
 * + name. Names that contain the lowercase substring "st" go to the StNameCache file, and all
 * other names go to "userdata", so setValue, getValue and delValue must apply the same test to
 * find a key again. Every accessor except addValue and delAllStValue first calls loadDefaultValue.
 * The first time "userdata" has no username, that call seeds empty credentials and logged-out
 * flags. A separate "weibo" file holds an OAuth2 access token and its expiry time.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.Iterator;
import java.util.Map;

class PsPushUserData {
    private static final String FIELDNAME1 = "sid";
    private static final String FIELDNAME2 = "confname";
    private static final String FIELDNAME3 = "confvalue";
    /**
     * Set only after the defaults are written; when the username key already exists it stays
     * false, so loadDefaultValue repeats its contains check on every call.
     */
    private static boolean loadDefaultValueFlag = false;

    public final static String SID_PUSS = "PushUser";
    public final static String SID_DATA = "DataCache";
    public final static String SID_CONF = "ConfData";
    public final static String SID_URL = "UrlCache";
    public final static String SID_URLDATA = "UrlData";
    public final static String SID_LUSS = "LenovoUser";
    public final static String SID_VERIFICATIONSTATUS = "verificationstatus";

    public final static String CONF_USSUSERNAME = "UserName";
    public final static String CONF_USSPASSWORD = "Password";
    public final static String CONF_USSUSERID = "Userid";
    public final static String CONF_USSTGTDATA = "TgtData";
    public final static String CONF_USSACCOUNTTYPE = "AccountType";
    public final static String CONF_USSLOGINTIME = "LoginTime";
    public final static String CONF_USSISSETPASSWORD = "IsSetPassword";
    public final static String CONF_USSISLOGON = "IsLogon";
    public final static String CONF_ONKEY = "onkey";
    public final static String CONF_AUTOONKEYLOGIN = "autoOnekeyLogin";

    public final static String CONF_WEIBO_APPKEY = "weibo_key";
    public final static String CONF__WEIBO_CALLBACK_URL = "weibo_callback_url";

    private static final String PREFERENCE_NAME_ST = "StNameCache";
    private static final String PREF_WEIBO_NAME = "weibo";

    /**
     * Writes straight to "userdata" without the "st" routing or default seeding, which lets
     * loadDefaultValue call it without recursing; returns the commit result, or false if anything
     * throws.
     */
    public static boolean addValue(Context context, String serviceId, String confname, String confvalue) {
        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;
        boolean bSuccess = false;
        try{
            sp = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
            editor = sp.edit();
            editor.putString(serviceId + "#" + confname, confvalue);
            bSuccess = editor.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
        return bSuccess;
    }

    public static boolean delValue(Context context, String serviceId, String confname) {
        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;
        boolean bSuccess = false;

        try {
            loadDefaultValue(context);
            // The lookup uses the same "st" routing as the removal below, so a key that is absent
            // returns false without opening an editor.
            String value = getValue(context, serviceId, confname);
            if (value != null) {
                // Must match the file chosen in setValue: for example, name "host" with sid
                // "UrlCache" lives as "UrlCache#host" in StNameCache, while "UserName" lives in
                // "userdata".
                sp = context.getSharedPreferences(confname.indexOf("st") >= 0 ? PREFERENCE_NAME_ST : "userdata", Context.MODE_PRIVATE);
                editor = sp.edit();
                editor.remove(serviceId + "#" + confname);

                bSuccess = editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSuccess;
    }

    public static boolean delAllStValue(Context context) {
        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;
        boolean bSuccess = false;

        try {
            sp = context.getSharedPreferences(PREFERENCE_NAME_ST, Context.MODE_PRIVATE);
            editor = sp.edit();

            Map<String, String> lsConfs = (Map<String, String>) sp.getAll();
            Iterator<Map.Entry<String, String>> it = lsConfs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String sKey = entry.getKey().toString();
            }

            // clear() wipes every key in StNameCache regardless of which sid wrote it.
            editor.clear();

            bSuccess = editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bSuccess;
    }

    public static boolean delAllValue(Context context, String sid) {
        loadDefaultValue(context);

        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;
        boolean bSuccess = false;
        Map<String, String> lsConfs = null;

        try {
            sp = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
            editor = sp.edit();
            lsConfs = (Map<String, String>) sp.getAll();
            Iterator<Map.Entry<String, String>> it = lsConfs.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String sKey = entry.getKey().toString();

                // Substring match anywhere in the key, so sid "Push" removes both "PushUser#..."
                // and "PushMail#..." entries; all removals land in a single commit.
                int i = sKey.indexOf(sid);
                if (i >= 0) {
                    editor.remove(sKey);
                }
            }
            bSuccess = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lsConfs = null;
        }

        return bSuccess;
    }

    public static boolean setValue(Context context, String sid, String name, String value) {
        loadDefaultValue(context);

        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;
        boolean bSuccess = false;

        try {
            // For the SID_LUSS sid, when both environment checks pass, the value is also handed to
            // PsUserServerToolkitL under the same combined key, before the local write.
            if (PsCheckEnvUtil.canSsoLogin(context) && PsCheckEnvUtil.isLeCloudHelper(context) &&
                    sid.equals(SID_LUSS)) {
                PsUserServerToolkitL.setUserData(context, sid + "#" + name, value);
            }

            // The test is case-sensitive: "st" anywhere in the name selects StNameCache, while
            // "St" does not.
            int i = name.indexOf("st");
            if (i >= 0) {
                sp = context.getSharedPreferences(PREFERENCE_NAME_ST, Context.MODE_PRIVATE);
                editor = sp.edit();
                String key = sid + "#" + name;
                editor.putString(key, value);

                // In this branch the commit result is ignored, and success is reported as true
                // once the put finished without an exception.
                editor.commit();
                bSuccess = true;
            } else {
                sp = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
                editor = sp.edit();
                editor.putString(sid + "#" + name, value);
                bSuccess = editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSuccess;
    }

    public static String getValue(Context context, String sid, String name) {
        loadDefaultValue(context);

        SharedPreferences sp = null;
        String value = null;

        try {
            int i = name.indexOf("st");
            if (i >= 0) {
                sp = context.getSharedPreferences(PREFERENCE_NAME_ST, Context.MODE_PRIVATE);
                value = sp.getString(sid + "#" + name, null);
               
            } else {
                sp = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
                // The contains check makes an absent key yield null rather than any default.
                if (sp.contains(sid + "#" + name)) {
                	value = sp.getString(sid + "#" + name, null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return value;
    }

    /**
     * synchronized so that concurrent first calls cannot interleave the seeding writes; only the
     * PushUser username key is probed, so if it exists the other three defaults are never
     * rewritten.
     */
    private synchronized static void loadDefaultValue(Context context) {
        if (!loadDefaultValueFlag) {
        	SharedPreferences sp;
            sp = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
            
            if (!sp.contains(SID_PUSS + "#" + CONF_USSUSERNAME)) {                
                addValue(context, SID_PUSS, CONF_USSUSERNAME, "");
                addValue(context, SID_PUSS, CONF_USSPASSWORD, "");
                addValue(context, SID_PUSS, CONF_USSISLOGON, "0");
                addValue(context, "PushMail", "IsBindedPush", "0");
                loadDefaultValueFlag = true;
            }
        }
    }

    /**
     * 保存 Token 到 SharedPreferences
     *
     * @param context Activity 上下文环境
     * @param token   Oauth2AccessToken
     */
    public static void keepAccessToken(Context context, Oauth2AccessToken token) {
        // Overwrites any earlier token; the expiry is stored as a long next to the token string.
        SharedPreferences pref = context.getSharedPreferences(PREF_WEIBO_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token.getToken());
        editor.putLong("expiresTime", token.getExpiresTime());
        editor.commit();
    }


    /**
     * 从 SharedPreferences 读取 Token 信息
     *
     * @param context 应用程序上下文环境
     * @return 返回 Token 对象
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        // Missing entries fall back to the defaults passed here, so a token object is always
        // returned, never null.
        SharedPreferences pref = context.getSharedPreferences(PREF_WEIBO_NAME, Context.MODE_APPEND);
        token.setToken(pref.getString("token", ""));
        token.setExpiresTime(pref.getLong("expiresTime", 0));
        return token;
    }
}
