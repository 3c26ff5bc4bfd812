/*
 * A static client for a remote user-account service. Each method builds either a form-encoded POST
 * body or a GET query from its arguments and from device details. It resolves the base URL
 * registered under "uss", sends the request through one shared PsPushHttpRequest and turns the
 * reply into a result. Methods that return int give 0 on HTTP 200, otherwise the numeric tail of a
 * "USS-" fault code or the raw HTTP status. Methods that return a String give ticket text on
 * success or a "USS-0nnn" style code on failure. Ticket-based calls read the TgtData value kept by
 * PsPushUserData.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.model.SsoThirdLoginResultInfo;
import com.lenovo.lsf.account.model.ThirdPartyInfo;
import com.lenovo.lsf.util.PsDeviceInfo;

import java.net.URLEncoder;

/**
 * This class provides user account and other interfaces.
 */
class PsUserServerRequestL {
	private static final String TAG = "PsUserServerRequestL";
	/**
	 * A single request object created once and shared by every method, so all calls in this class
	 * go through the same instance.
	 */
	private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);
	/**
	 * Every POST in this class sends its body as URL-encoded form data with this content type.
	 */
	private static final String CONTENTTYPE = "application/x-www-form-urlencoded";
    /**
     * These two query-parameter names are chosen per call: a user name containing "@" is sent
     * under "email", and any other user name under "msisdn".
     */
    private static final String ACCOUNT_MSISDN = "msisdn";
    private static final String ACCOUNT_EMAIL = "email";

    /**
     * Registers a new account and returns 0 on success. It returns 201 when the device has no id.
     * On any other failure it returns either the number taken from a "USS-" fault code or the HTTP
     * status.
     */
    public static int registerAccount(Context context, String userName, String userPassword, String captchaId, String captchaCode, String countrycode) {

        String deviceId = PsDeviceInfo.getDeviceId(context);
        // The device-id check runs before any network work, so a device without an id never
        // reaches the server.
        if (deviceId == null) {
            return 201;
        }

        String accountType;
        // The null check sends a null user name down the msisdn branch. String concatenation then
        // puts the text "null" into the URL.
        if (null != userName && userName.contains("@")) {
        	accountType = ACCOUNT_EMAIL;
        } else {
        	accountType = ACCOUNT_MSISDN;
        }

        String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
        // The user name goes into the query string exactly as passed; only the password is
        // URL-encoded in this method.
        String urlData = serverUrl + "accounts/1.2/user/new/alldevice?" + accountType + "=" + userName;
        StringBuilder stringBuilder = new StringBuilder();
        // The t and c fields carry the captcha id and the captcha answer that the caller obtained
        // beforehand.
        stringBuilder.append("t=").append(captchaId);
        stringBuilder.append("&c=").append(captchaCode);
        stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
        stringBuilder.append("&source=").append(ToolUtil.getSource(context));
        stringBuilder.append("&deviceidtype=").append(PsDeviceInfo.getDeviceidType(context));
        stringBuilder.append("&deviceid=").append(deviceId);
        stringBuilder.append("&devicecategory=").append(PsDeviceInfo.getDeviceCategory(context));
        stringBuilder.append("&devicevendor=").append(PsDeviceInfo.getDeviceVendor(context));
        stringBuilder.append("&devicefamily=").append(PsDeviceInfo.getDeviceFamily(context));
        stringBuilder.append("&devicemodel=").append(PsDeviceInfo.getDeviceModel(context));
        stringBuilder.append("&osversion=").append(PsDeviceInfo.getOsVersion(context));
        stringBuilder.append("&getcode=n");
        
        // The location field is added only when a country code is given, so a null country code
        // leaves the field out instead of sending "null".
        if(countrycode != null) {
        	stringBuilder.append("&location=").append(countrycode);
        }
        
        String postData = stringBuilder.toString();
        // This debug log is written before the password and the subscriber id are appended, so
        // neither of them ever reaches the log.
        if (PsLogUtil.getDebugLevel(context) > 0)
        	Log.i("RK_PUSHSDK", "POST: " + postData);

        // This uses the one-argument URLEncoder.encode, which relies on the platform default
        // charset. Other methods use explicit UTF-8.
        stringBuilder = stringBuilder.append("&password=").append(URLEncoder.encode(userPassword));
         
        // The imsi field is sent only when the device reports a subscriber id, for example when a
        // SIM is present.
        String mSimNumber = PsDeviceInfo.getSubscriberId(context);
        if (mSimNumber != null) {
        	stringBuilder.append("&imsi=").append(mSimNumber);
        }

        postData = stringBuilder.toString();

        PsPushHttpReturn httpData;
		// An HTTPS request that returns code -1 is sent exactly once more. A plain HTTP URL is
		// sent only once, with no retry.
		if (urlData.startsWith("https://")) {
			httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			if(httpData.getCode() == -1) {
				httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			}
		} else {
			httpData = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
		}
		// Fault mapping example: a fault of "USS-0111" passes the prefix test, and substring(4)
		// gives "0111", which parses to 111. A fault with any other prefix, or no parsed fault at
		// all, returns the HTTP status instead.
		if (httpData.getCode() == 200) {
			return 0;
		} else {
			String faultcode = PsXmlDataToolkit.parseFault(context, httpData.getReader());
			if (faultcode == null) {
				return httpData.getCode();
			} else if (faultcode.substring(0,3).equalsIgnoreCase("USS")) {
				return Integer.valueOf(faultcode.substring(4)).intValue();
			} else {
				return httpData.getCode();
			}
		}
    }

	/**
	 * Asks the server whether a user name and password pair is valid and returns 0 on success.
	 * Failures use the same int mapping as registerAccount. The user name must not be null,
	 * because contains is called on it directly.
	 */
	public static int getVerifyInfo(Context context, String userName, String userPassword) {
		    String accountType;
		    if (userName.contains("@")) {
		    	accountType = ACCOUNT_EMAIL;
		    } else {
		    	accountType = ACCOUNT_MSISDN;
		    }
	
		    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
		    String urlData = serverUrl + "accounts/1.2/v/getinfo?" + accountType + "=" + userName;
		    StringBuilder stringBuilder = new StringBuilder();
		    // In this body the password is the first field, so it carries no leading "&". The
		    // later fields each start with one.
		    stringBuilder.append("password=").append(URLEncoder.encode(userPassword));
		    stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
		    stringBuilder.append("&source=").append(ToolUtil.getSource(context));
		    String postData = stringBuilder.toString();
	
		    PsPushHttpReturn httpData;
			if (urlData.startsWith("https://")) {
				httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				if(httpData.getCode() == -1) {
					httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				}
			} else {
				httpData = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
			}
			if (httpData.getCode() == 200) {
				return 0;
			} else {
				String faultcode = PsXmlDataToolkit.parseFault(context, httpData.getReader());
				if (faultcode == null) {
					return httpData.getCode();
				} else if (faultcode.substring(0,3).equalsIgnoreCase("USS")) {
					return Integer.valueOf(faultcode.substring(4)).intValue();
				} else {
					return httpData.getCode();
				}
			}
	}

	/**
	 * Fetches the verification status for the stored ticket with a GET request. It returns the
	 * parsed status text, or a "USS-" code when no ticket is stored or the call fails.
	 */
	public static String getverificationstatus(Context context) {
		Log.d(TAG, "getverificationstatus");
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");
		if (tgtData == null) {
			// The method returns early without a network call when no ticket has been stored.
			return "USS-0202";
		}
	    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
		// The ticket, source and language all travel in the query string, because this request is
		// a GET with no body.
		String urlData = serverUrl + "accounts/1.2/v/getverificationstatus?lpsutgt=" + tgtData + "&source=" + ToolUtil.getSource(context) + "&lang=" + PsDeviceInfo.getLanguage(context);
		PsPushHttpReturn ret;
		if (urlData.startsWith("https://")) {
			ret = mRequest.executeHttpsGet(context, urlData);
			if(ret.getCode() == -1) {
				ret = mRequest.executeHttpsGet(context, urlData);
			}
		} else {
			ret = mRequest.executeHttpGet(context, urlData);
		}
		
		Log.d(TAG, "getverificationstatus:  ret == " + ret);

		if (ret.getCode() == 200) {
			String verificationData = PsXmlDataToolkit.parseVerificationData(ret.getReader());
			// A 200 reply whose status cannot be parsed is reported as "USS-0200". This lets
			// callers tell it apart from a real fault.
			if (verificationData == null) {
			    return "USS-0200";
			} else {		    
			    return verificationData;
			}
		} else {
			String faultcode = PsXmlDataToolkit.parseFault(context, ret.getReader());
			if (faultcode == null) {
			    // A non-USS failure is rebuilt from the HTTP status. For example, 500 becomes
			    // "USS-0500" and a code of -1 becomes "USS-0-1".
			    return "USS-0" + String.valueOf(ret.getCode());
			} else if (!faultcode.substring(0,3).equalsIgnoreCase("USS")) {
			    return "USS-0" + String.valueOf(ret.getCode());
			} else {		    
			    return faultcode;
			}
		}
	}
	
	/**
	 * This overload uses the normal password login by passing isOnekey as false.
	 */
	public static String getTgtData(Context context, String userName, String userPassword) {
	    return getTgtData(context, userName, userPassword, false);
	}
	
	/**
	 * Requests a ticket-granting ticket for a user name and password. It returns the ticket text,
	 * "USS-0201" when there is no device id, "USS-0200" when a 200 reply holds no ticket, or a
	 * "USS-" fault code.
	 */
	public static String getTgtData(Context context, String userName, String userPassword, boolean isOnekey) {
	    String accountType;

	    String deviceId = PsDeviceInfo.getDeviceId(context);
	    if (deviceId == null) {
	        return "USS-0201";
	    }

	    if (userName.contains("@")) {
	    	accountType = ACCOUNT_EMAIL;
	    } else {
	    	accountType = ACCOUNT_MSISDN;
	    }

	    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
	    
	    String pwd = "password=";
	    String urlData = serverUrl + "authen/1.2/tgt/user/get?" + accountType + "=" + userName;
	    // One-key login changes two things together: it switches to the get2 endpoint and sends
	    // the secret under onekpass instead of password.
	    if (isOnekey) {
	        pwd = "onekpass=";
	        urlData = serverUrl + "authen/1.2/tgt/user/get2?" + accountType + "=" + userName;
	    }

	    StringBuilder stringBuilder = new StringBuilder();
	    stringBuilder.append("source=").append(ToolUtil.getSource(context));
	    stringBuilder.append("&deviceidtype=").append(PsDeviceInfo.getDeviceidType(context));
	    stringBuilder.append("&deviceid=").append(deviceId);
	    stringBuilder.append("&devicecategory=").append(PsDeviceInfo.getDeviceCategory(context));
	    stringBuilder.append("&devicevendor=").append(PsDeviceInfo.getDeviceVendor(context));
	    stringBuilder.append("&devicefamily=").append(PsDeviceInfo.getDeviceFamily(context));
	    stringBuilder.append("&devicemodel=").append(PsDeviceInfo.getDeviceModel(context));
	    stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
	    
	    String mSimNumber = PsDeviceInfo.getSubscriberId(context);
	    if (mSimNumber != null) {
	    	stringBuilder.append("&imsi=").append(mSimNumber);
	    }
	    
	    // This postData value is built only for the debug log. The body that is actually sent is
	    // rebuilt after the secret is added.
	    String postData = stringBuilder.toString();
	    if (PsLogUtil.getDebugLevel(context) > 0)
        	Log.i("RK_PUSHSDK", "POST: " + postData);
        
        // A "&" separator is needed here because the body already holds other fields. The secret
        // is appended after the log call so it stays out of the log.
        stringBuilder.append("&").append(pwd).append(URLEncoder.encode(userPassword));
	    postData = stringBuilder.toString();

	    PsPushHttpReturn ret;
	    // One-key requests always go through executeHttpPost with no retry, even when the URL
	    // starts with https. Only password logins use the HTTPS post and its single retry.
	    if (!isOnekey && urlData.startsWith("https://")) {
	        ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			if(ret.getCode() == -1) {
				ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			}
		} else {
	        ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
		}
	    
	    if (ret.getCode() == 200) {
	        String tgtData = PsXmlDataToolkit.parseTgtData(ret.getReader());
	        if (tgtData == null) {
	            return "USS-0200";
	        } else {   
	            return tgtData;
	        }
	    } else {
	        // The fault is parsed from the same reader that the success branch would have used.
	        // The result is mapped to "USS-" codes as in getverificationstatus.
	        String faultcode = PsXmlDataToolkit.parseFault(context, ret.getReader());
	        if (faultcode == null) {
	            return "USS-0" + String.valueOf(ret.getCode());
	        } else if(!faultcode.substring(0,3).equalsIgnoreCase("USS")) {
	            return "USS-0" + String.valueOf(ret.getCode());
	        } else {
	            return faultcode;
	        }
	    }
	}
	
	/**
	 * Looks up the app key and callback URL registered for a third-party name. It returns null on
	 * any failure or when either value is missing, and never returns a partly filled object.
	 */
	public static ThirdPartyInfo getAppKey(Context context, String tname) {
		ThirdPartyInfo ret = new ThirdPartyInfo();
		
	    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
	    String urlData = serverUrl + "thirdparty/1.2/user3rd/getappkey";
	    StringBuilder stringBuilder = new StringBuilder();
	    // The body begins with "&" because the thirdname field is written as the first field with
	    // its separator included.
	    stringBuilder.append("&thirdname=").append(tname);

	    stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
	    
	    String mSimNumber = PsDeviceInfo.getSubscriberId(context);
	    if (mSimNumber != null) {
	    	stringBuilder.append("&imsi=").append(mSimNumber);
	    }
	    
	    String postData = stringBuilder.toString();

	    PsPushHttpReturn httpData;
		if (urlData.startsWith("https://")) {
			httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			if(httpData.getCode() == -1) {
				httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			}
		} else {
			httpData = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
		}
	    
	    if (httpData.getCode() == 200) {
	    	Log.d("test", "result.getAppkey == " + ret.getAppkey());
	    	Log.d("test", "result.getCallbackurl == " + ret.getCallbackurl());
	    	// The ThirdPartyInfo created at the top is replaced here by the parsed result. The log
	    	// lines above therefore show the fields of the fresh, empty object.
	    	ret = PsXmlDataToolkit.parseAppKey(httpData.getReader());
	        // The object is returned only when both the app key and the callback URL were parsed.
	        if (ret.getAppkey() != null && ret.getCallbackurl() != null) {
	            return ret;
	        } else {
	            return null;
	        }
	    } else {
	        return null;
	    }
	}

    /**
     * Exchanges a third-party access token for a ticket. It always returns a non-null result:
     * resultData holds either the ticket or a "USS-" code, and on success the ttl and user name
     * are also filled.
     */
    public static SsoThirdLoginResultInfo thirdSsoLogin(Context context,
            String userName, String accessToken, String appKey,
            String thirdPartyName) {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        if (deviceId == null) {
            // Without a device id, a bare result object is returned that carries only "USS-0201"
            // in resultData.
            SsoThirdLoginResultInfo ssoThirdLoginResultInfo = new SsoThirdLoginResultInfo();
            ssoThirdLoginResultInfo.setResultData("USS-0201");
            return ssoThirdLoginResultInfo;
        }

        String accountType = null;
        if (null != userName && userName.contains("@")) {
            accountType = ACCOUNT_EMAIL;
        } else {
            accountType = ACCOUNT_MSISDN;
        }

        String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
        // As in registerAccount, a null user name takes the msisdn branch and appears in the URL
        // as the text "null".
        String urlData = serverUrl + "authenthird/1.0/tgt/getbythird?"
                + accountType + "=" + userName;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("&thirdpartyname=").append(thirdPartyName);
        stringBuilder.append("&source=").append(ToolUtil.getSource(context));
        stringBuilder.append("&deviceidtype=").append(
                PsDeviceInfo.getDeviceidType(context));
        stringBuilder.append("&deviceid=").append(deviceId);
        stringBuilder.append("&devicecategory=").append(
                PsDeviceInfo.getDeviceCategory(context));
        stringBuilder.append("&devicevendor=").append(
                PsDeviceInfo.getDeviceVendor(context));
        stringBuilder.append("&devicefamily=").append(
                PsDeviceInfo.getDeviceFamily(context));
        stringBuilder.append("&devicemodel=").append(
                PsDeviceInfo.getDeviceModel(context));
        stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
        stringBuilder.append("&osversion=").append(
                PsDeviceInfo.getOsVersion(context));
        stringBuilder.append("&sdkversion=").append(
                PsDeviceInfo.getAppVersion(context));
        // The app key and the access token are appended as given, with no URL encoding.
        stringBuilder.append("&appkey=").append(appKey);
        stringBuilder.append("&accesstoken=").append(accessToken);

        String mSimNumber = PsDeviceInfo.getSubscriberId(context);
        if (mSimNumber != null) {
            stringBuilder.append("&imsi=").append(mSimNumber);
        }

        String postData = stringBuilder.toString();

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData,
                    CONTENTTYPE);
            if (ret.getCode() == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData,
                        CONTENTTYPE);
            }
        } else {
            ret = mRequest
                    .executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }
        if (ret.getCode() == 200) {
            SsoThirdLoginResultInfo loginResult = PsXmlDataToolkit
                    .parseSsoThirdLoginTgtData(ret.getReader());
            // the ticket itself is a credential, so only its presence is logged
            Log.d("test",
                    "HHHHH loginResult.getTgtData() present = "
                            + (loginResult.getTgtData() != null));
            // Only the ttl and the user name are logged in full.
            Log.d("test",
                    "HHHHH loginResult.getTtl() = " + loginResult.getTtl());
            Log.d("test",
                    "HHHHH loginResult.getUsername() = "
                            + loginResult.getUsername());
            // Success needs both the ticket and its ttl. A 200 reply that lacks either one is
            // reported as "USS-0200" while the parsed fields are kept.
            if (loginResult.getTgtData() != null && loginResult.getTtl() != null) {
                loginResult.setResultData(loginResult.getTgtData());
            } else {
                loginResult.setResultData("USS-0200");
            }
            return loginResult;
        } else {
            SsoThirdLoginResultInfo loginResult = PsXmlDataToolkit
                    .parseSsoThirdLoginFault(context, ret.getReader());
            // The fault parser's resultData is normalized here. It stays as it is only when it
            // starts with "USS"; otherwise it becomes "USS-0" followed by the HTTP status, for
            // example "USS-0403".
            if (loginResult.getResultData() == null) {
                loginResult.setResultData("USS-0" + ret.getCode());
            } else if (!loginResult.getResultData().substring(0, 3).equalsIgnoreCase("USS")) {
                loginResult.setResultData("USS-0" + ret.getCode());
            } 
            return loginResult;
        }
    }

	/**
	 * Binds a third-party account to a user account and returns the resulting ticket. It uses the
	 * same "USS-" result mapping as getTgtData. The autoVerify value is sent unchanged as the
	 * regist field.
	 */
	public static String bindingThirdPartyAccount(Context context, String userName, String userPassword, String appKey, String accesskey, String secret, String version, String tname, String desc, boolean isOnekey, int autoVerify) {
		 String accountType;
		 String deviceId = PsDeviceInfo.getDeviceId(context);
	     if (deviceId == null) {
	         return "USS-0201";
	     }
	     
	     String enDesc = desc;
	     // The account type is chosen before the user name is encoded. Encoding turns "@" into
	     // "%40", and that would otherwise send email addresses down the msisdn branch.
	     if (userName.contains("@")) {
	    	accountType = ACCOUNT_EMAIL;
	     } else {
	    	accountType = ACCOUNT_MSISDN;
	     }
	
	     String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
	     
	     try {
	    	 // If UTF-8 encoding throws, the exception is swallowed and the raw user name and
	    	 // password are used unchanged.
	    	 userName = URLEncoder.encode(userName, "UTF-8");
	    	 userPassword = URLEncoder.encode(userPassword, "UTF-8");
	     } catch (Exception e) {
	     }

	     String pwd = "password=";
	     // Without one-key the request goes to the phone-binding endpoint. With one-key it goes to
	     // the get2 ticket endpoint under the 1.4 path, and the secret field becomes onekpass.
	     String urlData = serverUrl + "wauthen/phonebinding?" + accountType + "=" + userName;
	     if (isOnekey) {
	         pwd = "onekpass=";
	         urlData = serverUrl + "authen/1.4/tgt/user/get2?" + accountType + "=" + userName;
	     }
	     
	     StringBuilder stringBuilder = new StringBuilder();
	     stringBuilder.append("&name=").append(tname);
	     stringBuilder.append("&source=").append(ToolUtil.getSource(context));
	     stringBuilder.append("&deviceidtype=").append(PsDeviceInfo.getDeviceidType(context));
	     stringBuilder.append("&deviceid=").append(deviceId);
	     stringBuilder.append("&devicecategory=").append(PsDeviceInfo.getDeviceCategory(context));
	     stringBuilder.append("&devicevendor=").append(PsDeviceInfo.getDeviceVendor(context));
	     stringBuilder.append("&devicefamily=").append(PsDeviceInfo.getDeviceFamily(context));
	     stringBuilder.append("&devicemodel=").append(PsDeviceInfo.getDeviceModel(context));
	     stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
	     stringBuilder.append("&appkey=").append(appKey);
	     stringBuilder.append("&accesstoken=").append(accesskey);
	     stringBuilder.append("&refreshtoken=").append(secret);
	     stringBuilder.append("&oauthversion=").append(version);
	     stringBuilder.append("&regist=").append(autoVerify);
	     // A null description is sent as an empty thirddesc field. Any other description is
	     // URL-encoded with the one-argument encoder.
	     if (enDesc != null) {
	    	 enDesc = URLEncoder.encode(enDesc);
	     } else {
	    	 enDesc = "";
	     }
	     stringBuilder.append("&thirddesc=").append(enDesc);
	     
	     String postData = stringBuilder.toString();
	     if (PsLogUtil.getDebugLevel(context) > 0)
         	Log.i("RK_PUSHSDK", "POST: " + postData);
         
         // The password was already URL-encoded above, so it is appended directly. It is added
         // after the debug log so it does not appear there.
         stringBuilder.append("&").append(pwd).append(userPassword);
	     
	     String mSimNumber = PsDeviceInfo.getSubscriberId(context);
	     if (mSimNumber != null) {
	     	stringBuilder.append("&imsi=").append(mSimNumber);
	     }
	     
	     postData = stringBuilder.toString();
	
	     PsPushHttpReturn ret;
	     // As in getTgtData, one-key requests always use executeHttpPost, with no HTTPS retry.
	     if (!isOnekey && urlData.startsWith("https://")) {
	         ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				if(ret.getCode() == -1) {
					ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				}
			} else {
					ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
			}
	     
	     if (ret.getCode() == 200) {
	         String tgtData = PsXmlDataToolkit.parseTgtData(ret.getReader());
	         if (tgtData == null) {
	             return "USS-0200";
	         } else {   
	             return tgtData;
	         }
	     } else {
	         String faultcode = PsXmlDataToolkit.parseFault(context, ret.getReader());
	         if (faultcode == null) {
	             return "USS-0" + ret.getCode();
	         } else if(!faultcode.substring(0,3).equalsIgnoreCase("USS")) {
	             return "USS-0" + ret.getCode();
	         } else {
	             return faultcode;
	         }
	     }
	}

    /**
     * Renews the stored ticket-granting ticket and returns the new ticket or a "USS-" code. It
     * also records analytics events: one when the renewal starts, one for success, and for
     * failures a general event plus an event that carries the error code.
     */
    public static String getNewTgtData(Context context) {
        String tgtData = PsPushUserData.getValue(context,
                "LenovoUser",
                "TgtData");
        if (tgtData == null) {
            // The method returns without a network call or any analytics event when no ticket is
            // stored.
            return "USS-0202";
        }
        
        // Every trackEvent call in this class is preceded by the same setParam call, and that
        // pairing is kept on every branch.
        AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
		AnalyticsTracker.getInstance().trackEvent("lenovoid_renewtgt", "renew_tgt", "", 0);

        String serverUrl = PsServerInfo.queryServerUrl(context,
                "uss");
        String urlData = serverUrl + "authen/1.2/tgt/renew";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("lpsutgt=").append(tgtData);
        stringBuilder.append("&source=").append(ToolUtil.getSource(context));
        stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
        String postData = stringBuilder.toString();

        PsPushHttpReturn httpData;
        if (urlData.startsWith("https://")) {
            httpData = mRequest.executeHttpsPost(context, urlData, postData,
                    CONTENTTYPE);
            if (httpData.getCode() == -1) {
                httpData = mRequest.executeHttpsPost(context, urlData,
                        postData, CONTENTTYPE);
            }
        } else {
            httpData = mRequest
                    .executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }
        
        if (httpData.getCode() == 200) {
            // The renewal reply is read with parseNewTgtData rather than parseTgtData. A null
            // result counts as a failure and returns "USS-0200".
            String tgtData_temp = PsXmlDataToolkit.parseNewTgtData(httpData.getReader());
            if (tgtData_temp != null) {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_renewtgt", "renew_tgt_r_s", "", 0);
                return tgtData_temp;
            } else {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_renewtgt", "renew_tgt_r_f", "", 0);
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_renew_tgt_r_f", "error_USS-0200", "", 0);  
                return "USS-0200";
            }
        } else {
        	// The general failure event is recorded before the fault is parsed. Then exactly one
        	// error-specific event follows, chosen by how the fault maps.
        	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
    		AnalyticsTracker.getInstance().trackEvent("lenovoid_renewtgt", "renew_tgt_r_f", "", 0);
            String faultcode = PsXmlDataToolkit.parseFault(context,
                    httpData.getReader());
            if (faultcode == null) {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		// The error event label repeats the code that is returned. For example, HTTP 404
        		// gives the label "error_USS-0404" and the return value "USS-0404".
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_renew_tgt_r_f", "error_USS-0" + String.valueOf(httpData.getCode()), "", 0); 
                return "USS-0" + String.valueOf(httpData.getCode());
            } else if (!faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
        		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_renew_tgt_r_f", "error_USS-0" + String.valueOf(httpData.getCode()), "", 0); 
                return "USS-0" + String.valueOf(httpData.getCode());
            } else {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_renew_tgt_r_f", "error_" + faultcode, "", 0); 
                return faultcode;
            }
        }
    }
    
    /**
     * Gets a service ticket for the given realm by sending a GET request with the stored
     * ticket-granting ticket. It returns the service ticket or a "USS-" code and records analytics
     * events tagged with the realm.
     */
    public static String getStData(Context context, String realm) {
        String tgtData = PsPushUserData.getValue(context,
                "LenovoUser",
                "TgtData");
        if (tgtData == null) {
            return "USS-0202";
        }
        
        AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
		// The realm appears in both the event action and the event label, so the events can be
		// grouped per realm.
		AnalyticsTracker.getInstance().trackEvent("lenovoid_getst", realm + "_get_st", realm, 0);
        
        String serverUrl = PsServerInfo.queryServerUrl(context,
                "uss");
        // The realm is placed in the query string without encoding, so the caller must pass a
        // value that is already safe to use in a URL.
        String urlData = serverUrl + "authen/1.2/st/get?lpsutgt=" + tgtData
                + "&realm=" + realm + "&source=" + ToolUtil.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn httpData;
        if (urlData.startsWith("https://")) {
            httpData = mRequest.executeHttpsGet(context, urlData);
            if (httpData.getCode() == -1) {
                httpData = mRequest.executeHttpsGet(context, urlData);
            }
        } else {
            httpData = mRequest.executeHttpGet(context, urlData);
        }

        if (httpData.getCode() == 200) {
            String stData = PsXmlDataToolkit.parseSTData(httpData.getReader());
            // A parsed value that starts with "USS" is treated as a failure. The method then
            // returns "USS-0200" instead of the parsed code.
            if (!stData.startsWith("USS")) {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_getst", realm + "_get_st_r_s", realm, 0);
                return stData;
            } else {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_getst", realm + "get_st_r_f", realm, 0);
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_" + realm + "_get_st_r_f", "error_USS-0200", realm, 0);
                return "USS-0200";
            }
        } else {
        	// This mirrors the failure handling in getNewTgtData: a general failure event, then
        	// one realm-specific error event, and then the mapped code is returned.
        	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
    		AnalyticsTracker.getInstance().trackEvent("lenovoid_getst", realm + "_get_st_r_f", realm, 0);
            String faultcode = PsXmlDataToolkit.parseFault(context,
                    httpData.getReader());
            if (faultcode == null) {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_" + realm + "_get_st_r_f", "error_USS-0" + String.valueOf(httpData.getCode()), realm, 0);
                return "USS-0" + String.valueOf(httpData.getCode());
            } else if (!faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_" + realm + "_get_st_r_f", "error_USS-0" + String.valueOf(httpData.getCode()), realm, 0);
                return "USS-0" + String.valueOf(httpData.getCode());
            } else {
            	AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        		AnalyticsTracker.getInstance().trackEvent("lenovoid_" + realm + "_get_st_r_f", "error_" + faultcode, realm, 0);
                return faultcode;
            }
        }
    }

	/**
	 * Changes the password of the signed-in account and returns 0 on success or a mapped error
	 * number. The user name and account type come from stored values, not from arguments.
	 */
	public static int setPasswdInfo(Context context, String oldPassword, String newPassword) {
		    String userName = PsPushUserData.getValue(context, "LenovoUser", "UserName");
		    String accountType = PsPushUserData.getValue(context, "LenovoUser", "AccountType");
		    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
		    // The stored AccountType is used directly as the query-parameter name. It must
		    // therefore hold one of the names this class sends, such as email or msisdn.
		    String urlData = serverUrl + "accounts/1.2/passwd/modify?" + accountType + "=" + userName;
		    try {
		    	// The new password is encoded explicitly as UTF-8, and a failure keeps the raw
		    	// value. The old password below uses the one-argument encoder.
		    	newPassword = URLEncoder.encode(newPassword, "UTF-8");
		    } catch (Exception e) {
		    }
		    StringBuilder stringBuilder = new StringBuilder();
		    stringBuilder.append("password=").append(URLEncoder.encode(oldPassword));
		    stringBuilder.append("&newpassword=").append(newPassword);
		    stringBuilder.append("&source=").append(ToolUtil.getSource(context));
		    stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
		    String postData = stringBuilder.toString();
	
		    PsPushHttpReturn httpData;
			if (urlData.startsWith("https://")) {
				httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				if(httpData.getCode() == -1) {
					httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				}
			} else {
				httpData = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
			}
		    if (httpData.getCode() == 200) {
		        return 0;
		    } else {
		        String faultcode = PsXmlDataToolkit.parseFault(context, httpData.getReader());
		        if (faultcode == null) {
		            return httpData.getCode();
		        } else if (faultcode.substring(0,3).equalsIgnoreCase("USS")) {
		            return Integer.valueOf(faultcode.substring(4)).intValue();
		        } else {
		            return httpData.getCode();
		        }
		    }
	}

	/**
	 * Starts password recovery for a user name, using a captcha id and answer. It returns 0 on
	 * success or a mapped error number, and no password is sent.
	 */
	public static int forgetPassword(Context context, String userName, String captchaId, String captchaCode) {
		 String accountType;
		    if (userName.contains("@")) {
		    	accountType = ACCOUNT_EMAIL;
		    } else {
		    	accountType = ACCOUNT_MSISDN;
		    }
	
		    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
		    String urlData = serverUrl + "accounts/1.2/passwd/forgot?" + accountType + "=" + userName;
		    StringBuilder stringBuilder = new StringBuilder();
		    stringBuilder.append("t=").append(captchaId);
		    stringBuilder.append("&c=").append(captchaCode);
		    stringBuilder.append("&source=").append(ToolUtil.getSource(context));
		    stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
		    String postData = stringBuilder.toString();
	
		    PsPushHttpReturn httpData;
			if (urlData.startsWith("https://")) {
				httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				if(httpData.getCode() == -1) {
					httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				}
			} else {
				httpData = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
			}
		    if (httpData.getCode() == 200) {
		        return 0;
		    } else {
		        String faultcode = PsXmlDataToolkit.parseFault(context, httpData.getReader());
		        if (faultcode == null) {
		            return httpData.getCode();
		        } else if (faultcode.substring(0,3).equalsIgnoreCase("USS")) {
		            return Integer.valueOf(faultcode.substring(4)).intValue();
		        } else {
		            return httpData.getCode();
		        }
		    }
	}

	/**
	 * Logs the stored ticket out on the server and returns 0 on success or a mapped error number.
	 * It has no early return, so the request is sent even when no ticket is stored.
	 */
	public static int logout(Context context) {
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");
		    
	    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
		String urlData = serverUrl + "authen/1.2/clientlogout";
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("lpsutgt=").append(tgtData);
		stringBuilder.append("&source=").append(ToolUtil.getSource(context));
		stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
		String postData = stringBuilder.toString();

	    PsPushHttpReturn httpData;
		if (urlData.startsWith("https://")) {
			httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			if(httpData.getCode() == -1) {
				httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
			}
		} else {
			httpData = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
		}
		if (httpData.getCode() == 200) {
		    return 0;
		} else {
		    String faultcode = PsXmlDataToolkit.parseFault(context, httpData.getReader());
		    if (faultcode == null) {
		        return httpData.getCode();
		    } else if (faultcode.substring(0,3).equalsIgnoreCase("USS")) {
		        return Integer.valueOf(faultcode.substring(4)).intValue();
		    } else {
		        return httpData.getCode();
		    }
		}
	}

	/**
	 * Saves third-party credentials against the current ticket. The arguments map to these fields:
	 * thirdName to thirdname, aKey to accesstoken, aSecret to tokensecret, uKey to uidin3rd and
	 * sName to screenname. It returns 0 on success or a mapped error number.
	 */
	public static int setThirdAccount(Context context, String thirdName, String uKey, String sName, String aKey, String aSecret) {
		 String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");
		    
		    String serverUrl = PsServerInfo.queryServerUrl(context, "uss");
			String urlData = serverUrl + "authen/1.2/user3rd/settoken";
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("lpsutgt=").append(tgtData);
			stringBuilder.append("&thirdname=").append(thirdName);
			stringBuilder.append("&accesstoken=").append(aKey);
			stringBuilder.append("&tokensecret=").append(aSecret);
			stringBuilder.append("&uidin3rd=").append(uKey);
			stringBuilder.append("&screenname=").append(sName);
			stringBuilder.append("&source=").append(ToolUtil.getSource(context));
			stringBuilder.append("&lang=").append(PsDeviceInfo.getLanguage(context));
			String postData = stringBuilder.toString();
	
		    PsPushHttpReturn httpData;
			if (urlData.startsWith("https://")) {
				httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				if(httpData.getCode() == -1) {
					httpData = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				}
			} else {
				httpData = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
			}
		    if (httpData.getCode() == 200) {
		        return 0;
		    } else {
		        // The failure mapping is the same as in the other int-returning methods. For
		        // example, "USS-0105" returns 105, while a fault with a different prefix returns
		        // the HTTP status.
		        String faultcode = PsXmlDataToolkit.parseFault(context, httpData.getReader());
		        if (faultcode == null) {
		            return httpData.getCode();
		        } else if (faultcode.substring(0,3).equalsIgnoreCase("USS")) {
		            return Integer.valueOf(faultcode.substring(4)).intValue();
		        } else {
		            return httpData.getCode();
		        }
		    }
	}
	
}
