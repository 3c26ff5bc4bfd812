/*
 * Looks up the first account registered under accountType through Android's AccountManager, reads
 * its user id, and obtains service tickets (auth tokens) for a given rid, either by blocking the
 * calling thread or on a new thread that reports to an OnAuthenListener. The static fields
 * mErrorCode and mErrorString keep the outcome of the most recent ticket request, and whichever
 * request finishes last overwrites them. getLastError and getLastErrorString read these fields.
 * mContext remembers the context given to the asynchronous calls, so the blocking getStData can
 * use it as the Activity for authenticator screens.
 */
package com.lenovo.lsf.account;

import com.lenovo.lsf.util.PsDeviceInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

class UserAuthen {
	private static final String TAG = "RK_PUSHSDK";
	public static final int LENOVOUSER_OFFLINE = 1;
	public static final int LENOVOUSER_ONLINE = 2;

	public static final String ACCOUNT_MSISDN = "msisdn";
	public static final String ACCOUNT_EMAIL = "email";

	/**
	 * Set by the listener-based getStData and by ssoLogin; the blocking getStData uses it only
	 * when its own context is not an Activity.
	 */
	private static Context mContext;
	/**
	 * Empty after an asynchronous success, "cancel" after cancellation, otherwise a code from the
	 * authenticator's result or from a "USS" token.
	 */
	private static String mErrorCode = null;
	private static String mErrorString = null;

	/**
	 * Online only means at least one account of accountType exists; no token is checked.
	 */
	public static int getStatus(Context context) {
		Account account = getAccount(context);
		if (account == null) {
			return LENOVOUSER_OFFLINE;
		} else {
			return LENOVOUSER_ONLINE;
		}
	}

	public static String getUserName(Context context) {
		Account account = getAccount(context);
		if (account == null) {
			return null;
		} else {
			return account.name;
		}
	}

	/**
	 * Reads the id from the account's user data first, and falls back to another package's
	 * "userid" preferences only when that left the id null.
	 */
	public static String getUserId(Context context) {
		String userId = null;
		try {
			Account account = getAccount(context);
			// Returning here skips the preferences fallback, so with no account the result is null
			// even if the preferences hold an id.
			if (account == null)
				return null;
			AccountManager accountManager = AccountManager.get(context);
			userId = accountManager.getUserData(account, "LenovoUser#Userid");
		} catch (Exception e) {
		}
		Log.d(TAG, "getUserId  case 0");
		if (null == userId) {
			Log.d(TAG, "getUserId  case 1");
			Context remoteContext = null;
			try {
				Log.d(TAG, "getUserId  case 2");
				// If that package is not installed, NameNotFoundException is caught below and the
				// method returns null.
				remoteContext = context.createPackageContext(
						"com.lenovo.lsf",
						Context.CONTEXT_IGNORE_SECURITY);
				if (null != remoteContext) {
					SharedPreferences mPerfs = remoteContext
							.getSharedPreferences("userid",
									Context.MODE_WORLD_READABLE);
					userId = mPerfs.getString("LenovoUser#Userid",
							null);
					Log.d(TAG, "getUserId  case 3   userid = " + userId);
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(TAG, "getUserId  case 4");
			}
		}
		Log.d(TAG, "getUserId  case 5  userid = " + userId);
		return userId;
	}

	/**
	 * The token type is the source with "_MD5::" in front, so source "abc" asks for "_MD5::abc".
	 * The token is invalidated right after it is fetched, so each call gets a fresh one from the
	 * authenticator. Any failure yields null.
	 */
	public static String getMD5AuthToken(Context context, String source) {
		try {
			AccountManager mgr = AccountManager.get(context);
			Account account = getAccount(context);
			if (account == null)
				return null;
			String st = mgr.blockingGetAuthToken(account, "_MD5::" + source, false);
			mgr.invalidateAuthToken(accountType, st);
			return st;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Blocks on AccountManagerFuture.getResult, so it must run off the main thread. Returns null
	 * when there is no account, when the result is null, on an error token and on any exception.
	 */
	public static String getStData(Context context, String rid, boolean forceSsoLogin) {
		Log.i(TAG, "rid=" + rid + ",flag=" + forceSsoLogin);
		String st = null;
		try {
			AccountManager mgr = AccountManager.get(context);
			Account account = getAccount(context);
			if (account == null)
				return null;

			Bundle options = new Bundle();
			options.putString("source", PsDeviceInfo.getSource(context));
			options.putString("androidPackageName", context.getPackageName());

			// The authenticator needs an Activity to show a login screen, so a non-Activity
			// context is swapped for the remembered mContext when that is an Activity.
			Context activityContext = context;
			if (!(context instanceof Activity)) {
				if (mContext != null && mContext instanceof Activity)
					activityContext = mContext;
			}

			// First fetches and invalidates whatever token is cached, without showing any screen,
			// then asks again with the no-cache flag and an Activity so a new ticket is issued.
			if (forceSsoLogin) {
				AccountManagerFuture<Bundle> future = mgr.getAuthToken(
						account, rid, options, null, null, null);
				Bundle result = future.getResult();
				st = result.getString("authtoken");
				if (null != st)
					mgr.invalidateAuthToken(accountType, st);
				options.putBoolean("get_st_no_from_catche", true);
				future = mgr.getAuthToken(
						account, rid, options, (Activity) activityContext, null, null);
				result = future.getResult();
				if (result == null)
					return null;
				st = result.getString("authtoken");
				// a token starting with "USS" carries an error code instead of a ticket
				if (st == null || st.substring(0, 3).equalsIgnoreCase("USS")) {
					// The code starts at index 5, so a token "USSxx103" gives "103", which
					// setErrorString maps to the error3 resource; a null token gives "".
					mErrorCode = (st == null) ? "" : st.substring(5);
					setErrorString(context);
					return null;
				}
			} else {
				AccountManagerFuture<Bundle> future = mgr
						.getAuthToken(account, rid, options,
								(Activity) activityContext, null, null);
				Bundle result = future.getResult();
				if (result == null)
					return null;

				st = result.getString("authtoken");
				if (st == null || st.substring(0, 3).equalsIgnoreCase("USS")) {
					mErrorCode = (st == null) ? "" : st.substring(5);
					setErrorString(context);
					return null;
				}
			}
			return st;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * On success the message is the token; on failure it is the error code, and the text is
	 * available from getLastErrorString.
	 */
	public interface OnAuthenListener {
		void onFinished(boolean success, String message);
	}

	public static void getStData(
			Context context, String rid, OnAuthenListener callback) {
		getStData(context, rid, callback, false);
	}

	public static void getStData(
			Context context, String rid, OnAuthenListener callback, boolean forceSsoLogin) {
		getStData(context, rid, callback, forceSsoLogin, new Bundle());
	}

	/**
	 * Returns at once; the request runs on a new thread. The callback gets a null handler, which
	 * AccountManager treats as the main thread. loginOption is passed both as the add-account
	 * options and as the token options.
	 */
	public static void getStData(final Context context, final String rid,
								 final OnAuthenListener callback, final boolean forceSsoLogin,
								 final Bundle loginOption) {
		mContext = context;
		new Thread() {
			@Override
			public void run() {
				try {
					if (forceSsoLogin) {
						// Drops the cached ticket so the authenticator cannot answer from its
						// cache.
						invalidateAuthToken(context, rid);
					}

					// These keys are written into the caller's own bundle, replacing any values it
					// held under the same keys.
					loginOption.putString("androidPackageName", context.getPackageName());
					loginOption.putString("source", PsDeviceInfo.getSource(context));
					loginOption.putBoolean("get_st_no_from_catche", forceSsoLogin);

					AccountManager mgr = AccountManager.get(context);
					mgr.getAuthTokenByFeatures(accountType, rid, null,
							(Activity) context, loginOption,
							loginOption, new AccountManagerCallback() {
								@Override
								public void run(AccountManagerFuture amf) {
									try {
										Bundle bl = (Bundle) amf.getResult();
										String errorCode;
										// A non-empty errorCode means failure, and the listener
										// receives the code, not the message.
										if ((errorCode = bl.getString("errorCode")) != null && !"".equals(errorCode)) {
											mErrorCode = errorCode;
											mErrorString = bl.getString("errorMessage");
											callback.onFinished(false, errorCode);
										} else {
											mErrorCode = "";
											mErrorString = bl.getString("errorMessage");
											callback.onFinished(true,
													bl.getString("authtoken"));
										}
									} catch (OperationCanceledException e) {
										// Cancellation and authenticator errors both report the
										// code "cancel" with the same fixed message.
										mErrorCode = "cancel";
										mErrorString = "用户取消";
										callback.onFinished(false, mErrorCode);
									} catch (AuthenticatorException e) {
										mErrorCode = "cancel";
										mErrorString = "用户取消";
										callback.onFinished(false, mErrorCode);
									} catch (Exception e) {
										e.printStackTrace();
										// Other failures leave the code empty and keep the
										// exception's message as the error text.
										mErrorCode = "";
										mErrorString = e.getMessage();
										callback.onFinished(false, mErrorCode);
									}
								}
							}, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Hands credentials and ticket-granting data to the authenticator on a new thread. No token or
	 * listener result comes back; only mErrorCode and mErrorString are updated.
	 */
	static void ssoLogin(final Context context, final String rid, final String userId, final String username, final String password, final String tgtData, final String tgtExpiredTime) {
		mContext = context;
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle loginOption = new Bundle();
					loginOption.putString("source",PsDeviceInfo.getSource(context));
					loginOption.putString("userId", userId);
					loginOption.putString("username", username);
					loginOption.putString("password", password);
					loginOption.putString("tgtData", tgtData);
					loginOption.putString("tgtExpiredTime", tgtExpiredTime);
					AccountManager mgr = AccountManager.get(context);
					mgr.getAuthTokenByFeatures(accountType, rid, null,
							(Activity) context, loginOption,
							loginOption, new AccountManagerCallback() {
								@Override
								public void run(AccountManagerFuture amf) {
									try {
										Bundle bl = (Bundle) amf.getResult();
										String errorCode;
										if ((errorCode = bl.getString("errorCode")) != null && !"".equals(errorCode)) {
											mErrorCode = errorCode;
											mErrorString = bl.getString("errorMessage");
										} else {
											mErrorCode = "";
											mErrorString = bl.getString("errorMessage");
										}
									} catch (OperationCanceledException e) {
									} catch (AuthenticatorException e) {
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * Gets the cached token without notifying the user and invalidates it; failures are ignored.
	 */
	private static void invalidateAuthToken(Context context, String rid) {
		AccountManager mgr = AccountManager.get(context);
		Account account = getAccount(context);
		if (account == null)
			return;
		try {
			String lastSt = mgr.blockingGetAuthToken(account, rid, false);
			if (lastSt != null)
				mgr.invalidateAuthToken(accountType, lastSt);
		} catch (OperationCanceledException | AuthenticatorException | IOException e) {
		}
	}

	private static final String accountType = "com.lenovo.lsf.account";

	/**
	 * Needs mErrorCode to be non-null. Looks up a string resource by name in the calling package.
	 * "100", "103" and "135" share error3, and "200" shares error8 with every unknown code. A
	 * missing resource makes getString throw, which the blocking getStData catches before
	 * returning null.
	 */
	static void setErrorString(Context context) {
		int id;
		String packageName;
		Resources r;
		try {
			packageName = context.getPackageName();
			r = context.getResources();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (mErrorCode.equalsIgnoreCase("-1")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error1",
					null, null);
			mErrorString = r.getString(id);
		} else if (mErrorCode.equalsIgnoreCase("101")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error4",
					null, null);
			mErrorString = r.getString(id);
		} else if (mErrorCode.equalsIgnoreCase("100")
				|| mErrorCode.equalsIgnoreCase("103")
				|| mErrorCode.equalsIgnoreCase("135")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error3",
					null, null);
			mErrorString = r.getString(id);
		} else if (mErrorCode.equalsIgnoreCase("105")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error5",
					null, null);
			mErrorString = r.getString(id);
		} else if (mErrorCode.equalsIgnoreCase("111")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error6",
					null, null);
			mErrorString = r.getString(id);
		} else if (mErrorCode.equalsIgnoreCase("151")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error7",
					null, null);
			mErrorString = r.getString(id);
		} else if (mErrorCode.equalsIgnoreCase("200")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error8",
					null, null);
			mErrorString = r.getString(id);
		} else if (mErrorCode.equalsIgnoreCase("202")) {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error2",
					null, null);
			mErrorString = r.getString(id);
		} else {
			id = r.getIdentifier(
					packageName + ":string/com_lenovo_lsf_psauthen_error8",
					null, null);
			mErrorString = r.getString(id);
		}
	}

	public static String getLastError() {
		return mErrorCode;
	}

	public static String getLastErrorString() {
		return mErrorString;
	}

	/**
	 * When several accounts exist, the first one in AccountManager's returned order is used.
	 * Returns null when there is none.
	 */
	public static Account getAccount(Context context) {
		AccountManager mgr = AccountManager.get(context);
		Account[] accounts = mgr.getAccountsByType(accountType);
		if (accounts == null || accounts.length <= 0)
			return null;
		return accounts[0];
	}
}
