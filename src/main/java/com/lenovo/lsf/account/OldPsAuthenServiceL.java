/*
 * Handles sign-in state for a user account SDK on Android. It reads the stored logon flag, user
 * name and user id, fetches service tickets through PsUserServerToolkitL, and turns server "USS"
 * error replies into a code and a localized message. When no user is logged on it either opens
 * PsLoginActivity or, if the caller's Bundle asks for it, runs a one-key login. A one-key login
 * sends an SMS, polls the server once a second on a worker thread, and passes timeout, success and
 * error results to MyHandler as messages 1, 2 and 3. The last error, the one-key info and the
 * per-call option flags are static, so every caller shares them.
 */
package com.lenovo.lsf.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.util.PsDeviceInfo;
import com.quararex.inote.lenovo.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class OldPsAuthenServiceL
{
  private static final String TAG = "RK_PUSHSDK";
  /**
   * Set by the one-key worker thread, read by SmsReceiver when a send fails, and cleared after a
   * successful poll result.
   */
  private static ToolUtil.OneKeyInfo oneKeyInfo;
  private static SmsReceiver receiver;
  public static final String ACCOUNT_EMAIL = "email";
  public static final String ACCOUNT_MSISDN = "msisdn";
  public static final int LENOVOUSER_OFFLINE = 1;
  public static final int LENOVOUSER_ONLINE = 2;
  private static final int MSG_TIMEOUT = 1;
  private static final int MSG_STARTLOGIN = 2;
  private static final int MSG_LOGIN_ERROR = 3;
  /**
   * Holds the text after the first five characters of the last "USS" reply. An empty string means
   * the last call succeeded. It is null until the first call that sets it.
   */
  private static String mErrorCode = null;
  private static String mErrorString = null;
  /**
   * Set false before polling starts and true by MyHandler when the timeout message runs; the
   * polling loop stops at its next check.
   */
  private static boolean isTimeout = false;
  private static boolean isPasswordSet = false;
  /**
   * Taken from the caller's Bundle for each one-key call. When true, failures go to the callback
   * and PsLoginActivity is not opened.
   */
  private static boolean isHandleErrorBySelf = false;
  static boolean isNoUi = false;
  /**
   * A comma-wrapped list of 16-character hashes filled in the static block. hasPermission searches
   * it for ",<hash>," so that one entry cannot match inside another.
   */
  private static StringBuffer sbSign = new StringBuffer();

  /**
   * Returns LENOVOUSER_OFFLINE (1) when the stored IsLogon value is missing or parses to 0, and
   * LENOVOUSER_ONLINE (2) for any other integer. A non-numeric value throws NumberFormatException.
   */
  public static int getStatus(Context context) {
    AnalyticsTracker.getInstance().setUserId(getUserId(context));
    String isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
    Log.i("RK_PUSHSDK", "isLogon: " + isLogon);
    if ((isLogon == null) || (Integer.valueOf(isLogon).intValue() == 0)) {
      return 1;
    }
    return 2;
  }

  public static String getType(Context context)
  {
    return PsPushUserData.getValue(context, "LenovoUser", "AccountType");
  }

  public static String getUserName(Context context) {
    AnalyticsTracker.getInstance().setUserId(getUserId(context));
    return PsPushUserData.getValue(context, "LenovoUser", "UserName");
  }

  public static String getUserId(Context context) {
    return PsPushUserData.getValue(context, "LenovoUser", "Userid");
  }

  /**
   * Hashes the stored user name, password and the caller's random text joined in that order. It
   * returns null when no user name is stored or when any exception occurs.
   */
  public static String getMD5AuthToken(Context context, String random) {
    try {
      String name = PsPushUserData.getValue(context, "LenovoUser", "UserName");
      if ((name != null) && (!name.equalsIgnoreCase(""))) {
        String passwd = PsPushUserData.getValue(context, "LenovoUser", "Password");

        return StringUtil.md5(name + passwd + random);
      }
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Blocking variant: false reads a ticket via getStData and true requests a new one via
   * newStData. It runs the network call on the caller's thread.
   */
  public static String getStData(Context context, String rid, boolean unSynchronize) {
    String st = null;
    AnalyticsTracker.getInstance().setUserId(getUserId(context));
    if (!unSynchronize)
      st = PsUserServerToolkitL.getStData(context, rid);
    else {
      st = PsUserServerToolkitL.newStData(context, rid);
    }
    // A reply starting with "USS" is an error. For example, "USS-0-1" gives the code "-1", which
    // setErrorString maps to its error1 string.
    if (st.substring(0, 3).equalsIgnoreCase("USS")) {
      mErrorCode = st.substring(5);
      setErrorString(context);
      return null;
    }

    mErrorCode = "";
    setErrorString(context);
    return st;
  }

  public static void getStData(Context context, String rid, OnAuthenListener callback)
  {
    getStData(context, rid, callback, false);
  }

  public static void getStData(final Context context, final String rid, final OnAuthenListener callback, boolean isLoginRegisterAllSitesDialog) {
    getStData(context, rid, callback, isLoginRegisterAllSitesDialog, null);
  }

  /**
   * Non-blocking variant. When not logged on it defers to showLoginRegisterDialog. Otherwise it
   * fetches the ticket on a new thread and calls the callback from that thread, not from the
   * caller's.
   */
  public static void getStData(final Context context, final String rid, final OnAuthenListener callback, boolean isLoginRegisterAllSitesDialog, Bundle loginExtras) {
    AnalyticsTracker.getInstance().setUserId(getUserId(context));
    String isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
    if ((isLogon == null) || (Integer.valueOf(isLogon).intValue() == 0)) {
      showLoginRegisterDialog(context, rid, callback, loginExtras);
    }
    else
      new Thread()
      {
        public void run() {
          String st = PsUserServerToolkitL.getStData(context, rid);
          if (st.substring(0, 3).equalsIgnoreCase("USS")) {
            OldPsAuthenServiceL.mErrorCode = st.substring(5);
            OldPsAuthenServiceL.setErrorString(context);
            callback.onFinished(false, st);
          }
          else {
            OldPsAuthenServiceL.mErrorCode = "";
            OldPsAuthenServiceL.setErrorString(context);
            callback.onFinished(true, st);
          }
        }
      }
      .start();
  }

  /**
   * Decides between a one-key login and the login screen. The one-key path needs the Bundle flag,
   * fewer than 10 recorded attempts, a listed signing key, a ready SIM and airplane mode off. Most
   * failed checks fall through to opening PsLoginActivity. They report through the callback
   * instead only when handle-by-self (SIM case) or no-UI (limit or key case) is set.
   */
  private static void showLoginRegisterDialog(Context context, String rid, OnAuthenListener callback, Bundle auto_oneKeyLogin)
  {
    AnalyticsTracker.getInstance().setUserId(getUserId(context));
    // A null Bundle becomes an empty one, so the flag reads below return their defaults and the
    // extras put below have a target.
    if (auto_oneKeyLogin == null) {
      auto_oneKeyLogin = new Bundle();
    }
    boolean mOneKeyLogin = auto_oneKeyLogin.getBoolean("auto_onekey_login", false);

    if (mOneKeyLogin) {
      isNoUi = auto_oneKeyLogin.getBoolean("auto_onekey_login_no_ui_sso", false);
      int times = getOnkeyLoginTimes(context);
      Log.d("test", "HHHHHHHHHHHHHHH times is " + times);
      if ((times < 10) && (hasPermission(context))) {
        isHandleErrorBySelf = auto_oneKeyLogin.getBoolean("auto_onekey_login_handle_by_self", false);

        if ((PsLoginActivity.isSimReady(context)) && (!PsLoginActivity.isAirplaneModeOn(context))) {
          long time = auto_oneKeyLogin.getLong("auto_onekey_login_time_out");
          // A missing or non-positive timeout becomes 90 seconds, later scheduled as 90 * 1000 =
          // 90000 ms.
          if (time <= 0L) {
            time = 90L;
          }
          startPreOneKeyLoginProgress(context, rid, time, callback);

          return;
        }
        if (isHandleErrorBySelf) {
          callback.onFinished(false, context.getResources().getString(PsLoginActivity.getIdentifier(context, "string", "sim_error")));

          return;
        }
      } else if (isNoUi) {
        // Only reached in no-UI mode. It reports the attempt limit when 10 or more were counted,
        // and otherwise reports that the signing key is not in the list.
        if (times >= 10) {
          callback.onFinished(false, context.getResources().getString(PsLoginActivity.getIdentifier(context, "string", "auto_oneKeyLogin_times_more_than_limit")));
        }
        else
        {
          callback.onFinished(false, context.getResources().getString(PsLoginActivity.getIdentifier(context, "string", "auto_oneKeyLogin_application_no_permissions")));
        }

        return;
      }
    }

    // The callback is handed to PsLoginActivity through a static setter; only the Bundle goes in
    // the intent, with rid and source added to the caller's extras.
    PsLoginActivity.setCallback(callback);
    Intent intent = new Intent(context, PsLoginActivity.class);
    intent.setFlags(268435456);

    auto_oneKeyLogin.putString("rid", rid);
    auto_oneKeyLogin.putString("source", PsDeviceInfo.getSource(context));
    intent.putExtras(auto_oneKeyLogin);
    context.startActivity(intent);
  }

  /**
   * Reads mErrorCode, so callers set that field first. It resolves string resources by name at run
   * time from the app's own package. If the context cannot supply its package name or resources,
   * it returns and leaves mErrorString unchanged.
   */
  private static void setErrorString(Context context)
  {
    String package_name;
    Resources LocalResources;
    try {
      package_name = context.getPackageName();
      LocalResources = context.getResources();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    if (mErrorCode.equalsIgnoreCase("-1")) {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error1", null, null);

      mErrorString = LocalResources.getString(id);
    }
    else if (mErrorCode.equalsIgnoreCase("101")) {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error4", null, null);

      mErrorString = LocalResources.getString(id);
    }
    else if ((mErrorCode.equalsIgnoreCase("100")) || (mErrorCode.equalsIgnoreCase("103")) || (mErrorCode.equalsIgnoreCase("135")))
    {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error3", null, null);

      mErrorString = LocalResources.getString(id);
    } else if (mErrorCode.equalsIgnoreCase("105")) {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error5", null, null);

      mErrorString = LocalResources.getString(id);
    } else if (mErrorCode.equalsIgnoreCase("111")) {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error6", null, null);

      mErrorString = LocalResources.getString(id);
    } else if (mErrorCode.equalsIgnoreCase("151")) {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error7", null, null);

      mErrorString = LocalResources.getString(id);
    } else if (mErrorCode.equalsIgnoreCase("200")) {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error8", null, null);

      mErrorString = LocalResources.getString(id);
    } else if (mErrorCode.equalsIgnoreCase("202")) {
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error2", null, null);

      mErrorString = LocalResources.getString(id);
    } else if (mErrorCode.equalsIgnoreCase("204")) {
      mErrorString = LocalResources.getString(PsLoginActivity.getIdentifier(context, "string", "psauthen_error10"));
    } else if (mErrorCode.equalsIgnoreCase("999")) {
      mErrorString = LocalResources.getString(PsLoginActivity.getIdentifier(context, "string", "psauthen_text20"));
    } else if (mErrorCode.equalsIgnoreCase("120")) {
      mErrorString = LocalResources.getString(PsLoginActivity.getIdentifier(context, "string", "tgt_error"));
    } else {
      // Codes not listed above, including the empty code set after a success, get the same error8
      // string as code "200".
      int id = LocalResources.getIdentifier(package_name + ":string/" + "com_lenovo_lsf_psauthen_error8", null, null);

      mErrorString = LocalResources.getString(id);
    }
  }

  public static String getLastError()
  {
    return mErrorCode;
  }

  public static String getLastErrorString() {
    return mErrorString;
  }

  /**
   * Starts a one-key login: it counts the attempt, then on a worker thread fetches the SMS body
   * and numbers, sends the SMS and polls for the result. It creates MyHandler on the calling
   * thread, so that thread needs a Looper and all three result messages run there.
   */
  private static void startPreOneKeyLoginProgress(final Context context, final String rid, final long time, final OnAuthenListener back)
  {
    AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
    AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_auto_onekey", rid, -1);

    final MyHandler myHandler = new MyHandler(context);
    int t = getOnkeyLoginTimes(context);
    // The count goes up before the attempt, so a stored 3 becomes 4 even if the attempt later
    // fails. showLoginRegisterDialog stops one-key attempts once it reads 10.
    Settings.System.putInt(context.getContentResolver(), ToolUtil.getOneKeyLoginTimesKeyInOneDay(), ++t);
    new Thread()
    {
      public void run() {
        try {
          OldPsAuthenServiceL.oneKeyInfo = ToolUtil.getOneKeyRegisterDataNew(context.getApplicationContext());
          // An empty SMS body or an empty number list means the server gave no usable setup. The
          // error is reported and no SMS is sent.
          if ((OldPsAuthenServiceL.oneKeyInfo.getSendBody().equals("")) || (OldPsAuthenServiceL.oneKeyInfo.getNumberSendList().size() <= 0)) {
            String errorMsg = OldPsAuthenServiceL.oneKeyInfo.getErrorMessage();
            Log.d("RK_PUSHSDK", "One Key Login: get key value from server error!--" + errorMsg);
            AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
            AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_auto_onekey_r_f", null, -1);

            AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
            AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_auto_onekey_r_f", "error_ errorMsg ", null, -1);
            OldPsAuthenServiceL.sendErrorMsg(myHandler, back, rid, errorMsg); return;
          }
          // The receiver is registered before sending so that it is in place when the send-result
          // broadcast arrives.
          OldPsAuthenServiceL.registSMSReceiver(context);
          ToolUtil.sendMessage(context, OldPsAuthenServiceL.oneKeyInfo.getSendBody(), OldPsAuthenServiceL.oneKeyInfo.getNumberSendList());

          Message m = new Message();
          m.obj = back;
          m.what = 1;
          Bundle bud = new Bundle();
          bud.putString("rid", rid);
          m.setData(bud);
          // The timeout message carries the callback and rid, so MyHandler can reopen the login
          // screen with them if polling runs out of time.
          myHandler.sendMessageDelayed(m, time * 1000L);
          OldPsAuthenServiceL.isTimeout = false;
          // Poll the server once a second until a result arrives or the timeout message fires
          while (!OldPsAuthenServiceL.isTimeout) {
            sleep(1000L);
            String data = ToolUtil.getOneKeyRegisterResultNew(context.getApplicationContext(), ToolUtil.oneKeyInfo.getQueryMessage());
            // Any reply not starting with "USS-0" is read as colon-separated fields. Field 0 is
            // the user name, field 2 is a status number and field 3 is a password-set flag. For
            // example, "user1:x:0:0" gives status 0 with no password set.
            if (!data.startsWith("USS-0")) {
              int status = Integer.valueOf(data.split(":")[2]).intValue();
              switch (status) {
              case 2:
              case 1:
              case 0:
                Message msg = myHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putCharSequence("username", data.split(":")[0]);
                b.putCharSequence("password", OldPsAuthenServiceL.oneKeyInfo.getPassword());
                // A flag of "0" records that the account has no password. startOneKeyLoginProcess
                // then stores the one-key password locally.
                if ((data.split(":")[3] != null) && (data.split(":")[3].equalsIgnoreCase("0"))) {
                  b.putCharSequence("isPasswordSet", "false");
                  OldPsAuthenServiceL.isPasswordSet = false;
                } else {
                  b.putCharSequence("isPasswordSet", "true");
                  OldPsAuthenServiceL.isPasswordSet = true;
                }
                b.putString("rid", rid);
                msg.setData(b);
                msg.obj = back;
                msg.what = 2;
                myHandler.sendMessage(msg);
                OldPsAuthenServiceL.oneKeyInfo = null;
                break;
              // Inside the switch, continue goes to the next loop pass, so status -1 skips the
              // return below and polls again a second later.
              case -1:
                Log.d("RK_PUSHSDK", "retry 1s later");
                continue;
              case -2:
                Log.d("RK_PUSHSDK", "register progress at server failed");
                OldPsAuthenServiceL.sendErrorMsg(myHandler, back, rid, data);
                break;
              default:
                OldPsAuthenServiceL.sendErrorMsg(myHandler, back, rid, data);
                break;
              }
              // Every finished result cancels the pending timeout (what = 1), so MyHandler will
              // not also report a timeout.
              myHandler.removeMessages(1);
              Log.d("RK_PUSHSDK", "getOneKeyRegisterResult=" + data);
              return;
            }
            Log.i("RK_PUSHSDK", "Uss Exception : " + data);
            // "USS-0-1" is the one USS reply that keeps the loop polling. Every other reply
            // starting with "USS-0" ends it as an error.
            if (!"USS-0-1".equals(data)) {
              AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
              AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_auto_onekey_r_f", null, -1);

              AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
              AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_auto_onekey_r_f", "error_ " + data, null, -1);

              OldPsAuthenServiceL.sendErrorMsg(myHandler, back, rid, data);
              return;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    .start();
  }

  /**
   * Listens for the "SMS_SEND_ACTIOIN" broadcast. The action string must match what
   * ToolUtil.sendMessage uses exactly, including its spelling.
   */
  private static void registSMSReceiver(Context context)
  {
    OldPsAuthenServiceL.receiver = new SmsReceiver(context);
    IntentFilter filter = new IntentFilter("SMS_SEND_ACTIOIN");
    context.registerReceiver(receiver, filter);
  }

  /**
   * Does nothing when no receiver was registered.
   */
  private static void unRegistSMSReceiver(Context context) {
    if (receiver != null)
      context.unregisterReceiver(receiver);
  }

  /**
   * Runs on the thread where MyHandler handled message 2. It logs in on a new thread, caches the
   * user name, and then fetches a ticket for rid. When rid is null, no ticket is fetched and the
   * callback is not called.
   */
  private static void startOneKeyLoginProcess(final Context context, final String rid, final String username, final String password, final OnAuthenListener callback)
  {
    final MyHandler myHandler = new MyHandler(context);
    new Thread()
    {
      public void run() {
        String data = PsUserServerToolkitL.loginUser(context, username, password, true, true, rid);
        if (data.substring(0, 3).equalsIgnoreCase("USS")) {
          AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
          AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_auto_onekey_r_f", username, -1);

          AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
          AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_auto_onekey_r_f", "error_" + data, username, -1);
          OldPsAuthenServiceL.sendErrorMsg(myHandler, callback, rid, data);
        }
        else {
          AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
          AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_auto_onekey_r_s", username, 1);

          // isPasswordSet was stored by the polling loop before message 2 was sent, so it
          // describes this account.
          if (!OldPsAuthenServiceL.isPasswordSet)
            PsPushUserData.setValue(context, "LenovoUser", "onkey", password);
          Log.d("RK_PUSHSDK", "rid =========== " + rid);
          PsPushUserData.setValue(context, "DataCache", "UserName", username);
          if (PsCheckEnvUtil.canSsoLogin(context)) {
            PsPushUserData.setValue(context, "DataCache", "autoOnekeyLogin", "1");
          }
          // Success goes straight to the callback on this worker thread; a "USS" ticket reply goes
          // through MyHandler as message 3.
          if (rid != null) {
            String st = PsUserServerToolkitL.getStData(context, rid);
            if (st.substring(0, 3).equalsIgnoreCase("USS"))
              OldPsAuthenServiceL.sendErrorMsg(myHandler, callback, rid, st);
            else
              OldPsAuthenServiceL.finishLogin(callback, true, st);
          }
        }
      }
    }
    .start();
  }

  /**
   * Packs the error text and rid into message 3 and removes any pending timeout first, so a late
   * timeout cannot follow the error.
   */
  private static void sendErrorMsg(Handler myHandler, OnAuthenListener back, String rid, String errorMsg)
  {
    Message msg = new Message();
    Bundle bundle = new Bundle();
    bundle.putString("error", errorMsg);
    bundle.putString("rid", rid);
    msg.setData(bundle);
    msg.obj = back;
    msg.what = 3;
    myHandler.removeMessages(1);
    myHandler.sendMessage(msg);
  }

  /**
   * Catches and logs any exception thrown by the callback, so the calling thread is not ended by
   * it. A null callback is skipped.
   */
  private static void finishLogin(OnAuthenListener callback, boolean ret, String data) {
    Log.d("test", "HHHHHHHHHHHH finishLogin mCallback = " + callback);
    if (callback != null)
      try {
        callback.onFinished(ret, data);
      } catch (Exception e) {
        Log.d("test", "HHHHHHHHHHHH finishLogin e = " + e.getMessage());
      }
  }

  /**
   * Reads the attempt count from system settings under ToolUtil's key, and returns 0 when no value
   * has been stored.
   */
  private static int getOnkeyLoginTimes(Context context)
  {
    return Settings.System.getInt(context.getContentResolver(), ToolUtil.getOneKeyLoginTimesKeyInOneDay(), 0);
  }

  /**
   * Returns true only when the hash of the app's first signing certificate's key is listed in
   * sbSign. Any failure reading the package info or the certificate returns false.
   */
  private static boolean hasPermission(Context context) {
    boolean result = false;
    String key = null;
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
      key = getPublicKey(pi.signatures[0].toByteArray());
    } catch (Exception e) {
      return result;
    }if (sbSign.indexOf("," + key + ",") >= 0) {
      result = true;
    }

    return result;
  }

  /**
   * Parses the signature bytes as an X.509 certificate and takes the modulus text from the key's
   * toString output. It handles a "modulus: " line up to the newline and a "modulus=" field up to
   * the next comma. If neither label is found, the whole string is hashed. A CertificateException
   * returns null.
   */
  private static String getPublicKey(byte[] signature)
  {
    String result = null;
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      X509Certificate cert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(signature));
      String publickey = cert.getPublicKey().toString();
      // The offset 9 skips "modulus: " and the offset 8 below skips "modulus=". A label at index 0
      // is not matched because the test is greater than 0.
      int index = publickey.indexOf("modulus: ");
      if (index > 0) {
        publickey = publickey.substring(index + 9, publickey.indexOf("\n", publickey.indexOf("modulus:")));
      } else {
        int index1 = publickey.indexOf("modulus=");
        if (index1 > 0) {
          int end = publickey.indexOf(",", publickey.indexOf("modulus="));
          Log.d("test", "getPublicKey publickey end ==== " + end);
          publickey = publickey.substring(index1 + 8, publickey.indexOf(",", end));
        }
      }
      result = MD5(publickey);
    } catch (CertificateException e) {
      Log.d("Upgrade", e.getMessage());
    }
    return result;
  }

  /**
   * Returns 16 lowercase hex characters taken from the middle of the MD5 digest, or null if MD5 is
   * unavailable.
   */
  private static String MD5(String input)
  {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e) {
      Log.d("Upgrade", e.getMessage());
    }
    if (md == null)
      return null;
    md.update(input.getBytes());
    byte[] encodedPassword = md.digest();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < encodedPassword.length; ++i) {
      // Pads single-digit bytes, so 0x0a becomes "0a" and each byte always gives two characters,
      // 32 in all.
      if ((encodedPassword[i] & 0xFF) < 16) {
        sb.append("0");
      }

      sb.append(Long.toString(encodedPassword[i] & 0xFF, 16));
    }

    // Keeps characters 8 to 23 of the 32-character hex digest, which is the 16-character form
    // stored in sbSign.
    return sb.toString().substring(8, 24);
  }

  /**
   * Builds the list once when the class loads. The leading comma plus each entry's trailing comma
   * gives every entry a comma on both sides.
   */
  static
  {
    sbSign.append(",");
    sbSign.append("b4ff3646c0993ca9,");

    sbSign.append("e4f148e188d80813,");

    sbSign.append("e1d5ad8632c59795,");

    sbSign.append("5b4ffe7e09263c1b,");

    sbSign.append("451a38f5aaa9849d,");

    sbSign.append("27c691d026db1115,");

    sbSign.append("f262f444404ea056,");

    sbSign.append("15b9a5bd4cf140de,");

    sbSign.append("85a100f00ba73577,");

    sbSign.append("e4896c7347b5ba53,");

    sbSign.append("ebc7d883a5f3b396,");

    sbSign.append("f8ea99ebb3b3602f,");

    sbSign.append("29ccd8ca635b052f,");
  }

  /**
   * Receives messages on the Looper of the thread that created it. It keeps the Context it was
   * given to open activities and look up strings.
   */
  private static class MyHandler extends Handler
  {
    private Context context = null;

    public MyHandler(Context context) {
      this.context = context;
    }

    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      // Timeout: it sets isTimeout to stop the polling loop. It then reports a timeout string to
      // the callback, or reopens the login screen with the "autonLoginTimeout" flag added to the
      // original Bundle.
      case 1:
        AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_auto_onekey_query_sms_timeout", null, 0);
        OldPsAuthenServiceL.isTimeout = true;
        OnAuthenListener callback = (OnAuthenListener)msg.obj;
        Log.d("RK_PUSHSDK", "HHHHHHHHHH login timeout");

        Bundle b = msg.getData();
        if (OldPsAuthenServiceL.isHandleErrorBySelf) {
          OldPsAuthenServiceL.finishLogin(callback, false, this.context.getResources().getString(PsLoginActivity.getIdentifier(this.context, "string", "register_time_out")));
        }
        else
        {
          PsLoginActivity.setCallback(callback);
          Intent intent = new Intent(this.context, PsLoginActivity.class);
          intent.setFlags(268435456);
          b.putBoolean("autonLoginTimeout", true);
          b.putString("source", PsDeviceInfo.getSource(this.context));
          intent.putExtras(b);
          this.context.startActivity(intent);
        }
        break;
      // Poll success: it saves the user name in system settings, then starts the actual login with
      // the password generated for the one-key flow.
      case 2:
        Bundle bd = msg.getData();
        String username = bd.getString("username");
        String password = bd.getString("password");
        String rid = bd.getString("rid");
        OnAuthenListener cback = (OnAuthenListener)msg.obj;
        Settings.System.putString(this.context.getContentResolver(), "lenovo_phone_number_tag", username);
        OldPsAuthenServiceL.startOneKeyLoginProcess(this.context, rid, username, password, cback);
        break;
      // Error: a "USS" reply sets the shared code and message first. Other error text leaves the
      // last code as it was.
      case 3:
        OnAuthenListener back = (OnAuthenListener)msg.obj;
        Bundle bundle = msg.getData();
        String errorMsg = bundle.getString("error");
        if ((errorMsg != null) && (errorMsg.substring(0, 3).equalsIgnoreCase("USS"))) {
          OldPsAuthenServiceL.mErrorCode = errorMsg.substring(5);
          OldPsAuthenServiceL.setErrorString(this.context);
        }
        if (OldPsAuthenServiceL.isHandleErrorBySelf) {
          OldPsAuthenServiceL.finishLogin(back, false, OldPsAuthenServiceL.getLastErrorString());
        }
        else {
          PsLoginActivity.setCallback(back);
          Intent intent = new Intent(this.context, PsLoginActivity.class);
          intent.setFlags(268435456);
          bundle.putString("source", PsDeviceInfo.getSource(this.context));
          intent.putExtras(bundle);
          this.context.startActivity(intent);
        }
        break;
      }
      // Called after every case, including message codes this switch does not handle.
      super.handleMessage(msg);
    }
  }

  /**
   * Handles the result of sending the one-key SMS. It unregisters itself after the first matching
   * broadcast.
   */
  private static class SmsReceiver extends BroadcastReceiver
  {
    private Context mContext;

    public SmsReceiver(Context context)
    {
      this.mContext = context;
    }

    public void onReceive(Context context, Intent intent) {
      if ((context == null) || (intent == null))
        return;
      int retCode = getResultCode();
      Log.d("RK_PUSHSDK", "send msg to SmsService retCode == " + retCode);
      if ("SMS_SEND_ACTIOIN".equals(intent.getAction())) {
        // A result code of -1 is logged as success. Any other code is treated as a failed send,
        // and the SMS is sent again through ToolUtil.sendMSimSms using the shared oneKeyInfo.
        if (retCode != -1) {
          Log.d("RK_PUSHSDK", "send msg to SmsService failed(error is !" + retCode + ")");
          ToolUtil.sendMSimSms(this.mContext, OldPsAuthenServiceL.oneKeyInfo);
        }
        else {
          Log.d("RK_PUSHSDK", "send msg to SmsService success!");
        }
        try
        {
          // Exceptions from unregistering are ignored, so a repeat broadcast after the receiver is
          // gone does nothing.
          OldPsAuthenServiceL.unRegistSMSReceiver(this.mContext);
        }
        catch (Exception e) {
        }
      }
    }
  }

  /**
   * Serializable with a fixed serialVersionUID. Implementations must allow onFinished to be called
   * from worker threads as well as from MyHandler's thread.
   */
  public static abstract interface OnAuthenListener extends Serializable
  {
    long serialVersionUID = 797347439398169561L;

    /**
     * success is false for failures, with result holding an error reply or message text; when
     * true, result holds the ticket.
     */
    public abstract void onFinished(boolean success, String result);
  }
}
