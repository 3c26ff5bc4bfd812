/*
 * Runs an SMS-based one-key account registration against the server that PsServerInfo resolves for
 * "uss". getOneKeyRegisterDataNew posts device details, a generated six-digit password and SIM
 * identifiers, then parses the XML reply into a OneKeyInfo, which is also kept in the static
 * oneKeyInfo. sendMessage and sendMSimSms text a message to the first of a list of numbers, and
 * getOneKeyRegisterResultNew polls for the outcome using the query key from that static field, so
 * a successful data request must come first. Failures are reported as USS-prefixed codes. The
 * other helpers read IMSIs through reflection, turn further XML replies into maps and build a
 * per-day key.
 */
package com.lenovo.lsf.account;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ToolUtil {

    private static final String TAG = "ToolKit";
    private static final String CONTENTTYPE = "application/x-www-form-urlencoded";
    /**
     * One request object is shared by both network calls in this class.
     */
    private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);
    /**
     * Cache for getSource; it stays null until the first call or setSource gives it a value.
     */
    private static String source;
    /**
     * Written by parseOneKeyRegisterData and read by getOneKeyRegisterResultNew, so it links the
     * two network steps; it holds the latest parsed reply.
     */
    public static OneKeyInfo oneKeyInfo;

    /**
     * Holds one registration reply: the query key, the ttl text, the sender and recipient number
     * lists, the SMS body, the generated password and an error code. The defaults are empty
     * strings, "0" and empty lists, and errorMessage stays null unless a failure is recorded.
     */
    public static class OneKeyInfo {
        private String queryMessage = "";
        private String invalidTime = "0";
        private ArrayList<String> numberFromList = new ArrayList<String>();
        private ArrayList<String> numberSendList = new ArrayList<String>();
        private String sendBody = "";
        private String Password = "";
        private String errorMessage;

        public String toString() {
            StringBuilder sb = new StringBuilder("{one key info}" + "{" + "query Message|" + this.queryMessage);
            
            sb.append("||invalidTime|" + this.invalidTime);
            sb.append("||numberFromList|" + this.numberFromList);
            sb.append("||numberSendList|" + this.numberSendList);
            sb.append("||sendBody|" + this.sendBody);
            sb.append("||Password|" + this.Password);
            sb.append("||errorMessage|" + this.errorMessage);
            sb.append("}");
            return sb.toString();
        }

		public String getQueryMessage() {
			return queryMessage;
		}

		public String getPassword() {
			return Password;
		}

		public void setPassword(String password) {
			Password = password;
		}

		public void setQueryMessage(String queryMessage) {
			this.queryMessage = queryMessage;
		}

		public String getInvalidTime() {
			return invalidTime;
		}

		public void setInvalidTime(String invalidTime) {
			this.invalidTime = invalidTime;
		}

		public ArrayList<String> getNumberFromList() {
			return numberFromList;
		}

		public void setNumberFromList(ArrayList<String> numberFromList) {
			this.numberFromList = numberFromList;
		}

		public ArrayList<String> getNumberSendList() {
			return numberSendList;
		}

		public void setNumberSendList(ArrayList<String> numberSendList) {
			this.numberSendList = numberSendList;
		}

		public String getSendBody() {
			return sendBody;
		}

		public void setSendBody(String sendBody) {
			this.sendBody = sendBody;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
    }
	/**
	 * Lazily fills the cache from PsDeviceInfo. If that returns null, the lookup is repeated on
	 * the next call.
	 */
	public static String getSource(Context ct) {
		if(ToolUtil.source == null){
			ToolUtil.source = PsDeviceInfo.getSource(ct);
		}
		return source;
	}

	public static void setSource(String source) {
		ToolUtil.source = source;
	}

	/**
	 * Builds ten characters. Each round draws a number from 0 to 9: an even number is appended as
	 * a digit, and an odd one appends a letter, lowercase when it leaves remainder 1 mod 3 (1 or
	 * 7) and uppercase for 3, 5 or 9.
	 */
	private static String getRandomPassword() {
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < 10; j++) {
            int readomWordNum = (int) (Math.random() * 10);
            char readomLetter;
            if (readomWordNum % 3 == 1) {
            	readomLetter = (char) (Math.random() * 26 + 'a');
            } else {
            	readomLetter = (char) (Math.random() * 26 + 'A');
            }
            if (readomWordNum % 2 == 0) {
            	sb.append(readomWordNum);
            } else {
            	sb.append(readomLetter);   
            }
        }
        return sb.toString();
    }
	/**
	 * Returns the parsed reply with the password attached on HTTP 200, or else a fresh OneKeyInfo
	 * whose errorMessage holds a code. A missing device id gives "USS-0201" before any network
	 * call is made.
	 */
	public static OneKeyInfo getOneKeyRegisterDataNew(Context ct) {
		String imei = PsDeviceInfo.getDeviceId(ct);

		// This local shadows the static field and is used only for the error returns.
		OneKeyInfo oneKeyInfo = new OneKeyInfo();
		if (imei == null) {
			oneKeyInfo.setErrorMessage("USS-0201");
			return oneKeyInfo;
		}
		
		String userServer = PsServerInfo.queryServerUrl(ct, "uss");

		Log.d(TAG, "getOneKeyRegisterDataNew : userServer == " + userServer);
		
		String urlData = userServer + "accounts/1.4/user/new/sms";
		
		TelephonyManager tm = (TelephonyManager) ct
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// six-digit password
		Random r = new SecureRandom();
		// nextInt(999999) yields 0 to 999998. Values below 100000 are moved into 100000 to 199999,
		// so the password always has six digits; for example, 42 becomes 100042.
		int pass = r.nextInt(999999);
		String password = "";
		if(pass < 100000) {
			pass = 100000 + pass;
			password = pass + "";
		} else {
			password = pass + "";
		}
		
		StringBuilder postData = new StringBuilder("password=" + password
				+ "&source=" + getSource(ct) + "&deviceidtype="
				+ PsDeviceInfo.getDeviceidType(ct) + "&deviceid=" + imei
				+ "&devicecategory=" + PsDeviceInfo.getDeviceCategory(ct)
				+ "&devicevendor=" + PsDeviceInfo.getDeviceVendor(ct)
				+ "&devicefamily=" + PsDeviceInfo.getDeviceFamily(ct)
				+ "&devicemodel=" + PsDeviceInfo.getDeviceModel(ct) + "&lang="
				+ PsDeviceInfo.getLanguage(ct) + "&type=1");

		// use the IMSI of the first SIM that has one
		String imsi = null;  
		// getIMSI can fall back to the default subscriber for either slot, so both values may be
		// the same.
		String phoneIMSI = getIMSI(ct, 0);
		String phoneIMSI2 = getIMSI(ct, 1);
		if (phoneIMSI != null && !phoneIMSI.equals("")) {
			imsi = phoneIMSI;
		} else {
			if (null != phoneIMSI2 && !phoneIMSI2.equals("")) {
				imsi = phoneIMSI2;
			}
		}

		if (imsi != null) {
			postData.append("&imsi=" + imsi);
		}

		String simOperator = tm.getSimOperator();
		// The raw operator string may list several entries; getSimString reduces it to one value
		// or derives one from the IMSI.
		simOperator = getSimString(imsi, simOperator);
		Log.d(TAG, "simOperator  ======= "+ simOperator);
		if (simOperator != null && (!simOperator.trim().equals(""))) {
			postData.append("&so=" + simOperator);
		}

		String networkOperator = getSimString(imsi, tm.getNetworkOperator());
		Log.d(TAG, "networkOperator  ======= "+ networkOperator);
		if (networkOperator != null && (!networkOperator.trim().equals(""))) {
			postData.append("&no=" + networkOperator);
		}
		// The regex replaces the password value with *** so the secret does not appear in the log.
		Log.d(TAG, "postData === " + postData.toString().replaceFirst("password=[^&]*", "password=***"));

		PsPushHttpReturn ret = mRequest.executeHttpPost(ct, urlData,
				postData.toString(), CONTENTTYPE);

		if (ret.getCode() == HttpURLConnection.HTTP_OK) {
			OneKeyInfo key = parseOneKeyRegisterData(ret.getReader());

			if (key != null) {
				// Attaches the password only after parsing, because the server reply does not
				// carry it.
				key.setPassword(password);
			}
			return key;
		} else {
			String faultCode = PsXmlDataToolkit.parseFault(ct, ret.getReader());

			// A USS-prefixed fault code is passed through unchanged. Otherwise the HTTP status is
			// wrapped, so a 404 becomes "USS-0404".
			if (faultCode == null) {
				oneKeyInfo.setErrorMessage("USS-0" + ret.getCode());
				return oneKeyInfo;
			} else if (faultCode.substring(0, 3).equalsIgnoreCase("USS")) {
				oneKeyInfo.setErrorMessage(faultCode);
				return oneKeyInfo;
			} else {
				oneKeyInfo.setErrorMessage("USS-0" + ret.getCode());
				return oneKeyInfo;
			}

		}
	}

	/**
	 * A non-empty value without a comma is returned as is. With a comma, the first of the first
	 * two parts that contains "46" is returned, so "310260,46002" gives "46002". When the value is
	 * blank, or is only commas, the first five characters of an IMSI longer than five are used. In
	 * every other case the result is null.
	 */
	private static String getSimString(String imsi, String sim) {
		String result = null;
		Log.d(TAG, "getSimString  sim  ======= "+ sim);
		if (sim != null && sim.trim().length() > 0) {
			if (!sim.contains(",")) {
				return sim;
			}
			String str[] = sim.split(",");
			if (str.length > 0) {
				if (str[0].contains("46")) {
					return str[0];
				} else if (str.length > 1 && str[1].contains("46")) {
					return str[1];
				}
			} else if (imsi != null && imsi.length() > 5) {
				result = imsi.substring(0, 5);
			}
		} else {
			if (imsi != null && imsi.length() > 5) {
				result = imsi.substring(0, 5);
			}
		}
		return result;
	}
	/**
	 * The query key is taken from the static oneKeyInfo, not from k. On HTTP 200 it returns
	 * "username:password:status:flag", or "USS-0200" when no status was parsed. Any other status
	 * is mapped to an error code the same way as in getOneKeyRegisterDataNew.
	 */
	public static String getOneKeyRegisterResultNew(Context ct, String k) {
        String result = null;

        String userServer = PsServerInfo.queryServerUrl(ct, "uss");
        
        String urlData = userServer + "accounts/1.4/user/q/sms";
        
        String postData = "k=" + oneKeyInfo.getQueryMessage() + "&type=1";
        
        PsPushHttpReturn ret = mRequest.executeHttpPost(ct, urlData, postData, CONTENTTYPE);

        if (ret.getCode() == HttpURLConnection.HTTP_OK) {
            result = parseOneKeyRegisterResult(ret.getReader());

            if (result == null) {
            	result = "USS-0200";
            } 
        } else {
        	String faultCode = PsXmlDataToolkit.parseFault(ct, ret.getReader());

            if (faultCode == null) {
            	result = "USS-0" + ret.getCode();
            } else if (faultCode.substring(0, 3).equalsIgnoreCase("USS")) {
                result = faultCode;
            } else {
            	result = "USS-0" + ret.getCode();
            }
             
        }

        return result;
    }
	
	/**
	 * Keeps the last value of each matched tag, compared without case. A reply without a non-empty
	 * status yields null. Missing fields are joined as the text "null", so tags a, b and 1 with no
	 * flag give "a:b:1:null".
	 */
	private static String parseOneKeyRegisterResult(Reader reader) {
        XmlPullParserFactory factory;
        String tmp = null;
        String userName = null;
        String password = null;
        String status = null;
        String flag = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(reader);

            int xpEventType = xp.getEventType();
            while (xpEventType != XmlPullParser.END_DOCUMENT) {
                tmp = xp.getName();
                if (xpEventType == XmlPullParser.START_TAG) {
                    if (tmp.equalsIgnoreCase("username")) {
                    	userName = xp.nextText();
                    } else if (tmp.equalsIgnoreCase("password")) {
                    	password = xp.nextText();
                    } else if (tmp.equalsIgnoreCase("status")) {
                    	status = xp.nextText();
                    } else if (tmp.equalsIgnoreCase("flag")) {
                    	flag = xp.nextText();
                    }
                }
                xpEventType = xp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
      

        if (status == null || status.equals("")) {
            return null;
        } else {
            return userName+":"+password+":"+status+":"+flag;
        }
    }
	/**
	 * The "from" and "to" tags may repeat and are collected in order, while the single-valued tags
	 * keep their last occurrence. Tags that are absent leave null in the result instead of the
	 * class defaults. The result is stored in the static field and returned from it, so a parse
	 * exception before assignment returns whatever that field held before, possibly null.
	 */
	private static OneKeyInfo parseOneKeyRegisterData(Reader reader) {
		XmlPullParserFactory factory;

		String tmp = null;
		String queryMessage = null;
		String invalidTime = null;
		ArrayList<String> numberFromList = new ArrayList<String>();
		ArrayList<String> numberSendList = new ArrayList<String>();
		String sendBody = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xp = factory.newPullParser();
			xp.setInput(reader);

			int xpEventType = xp.getEventType();
			while (xpEventType != XmlPullParser.END_DOCUMENT) {
				tmp = xp.getName();
				if (xpEventType == XmlPullParser.START_TAG) {
					if (tmp.equalsIgnoreCase("k")) {
						queryMessage = xp.nextText();
					} else if (tmp.equalsIgnoreCase("ttl")) {
						invalidTime = xp.nextText();
					} else if (tmp.equalsIgnoreCase("from")) {
						numberFromList.add(xp.nextText());
					} else if (tmp.equalsIgnoreCase("to")) {
						numberSendList.add(xp.nextText());
					} else if (tmp.equalsIgnoreCase("body")) {
						sendBody = xp.nextText();
					}
				}

				xpEventType = xp.next();
			}
			oneKeyInfo = new OneKeyInfo();
			oneKeyInfo.setQueryMessage(queryMessage);
			oneKeyInfo.setInvalidTime(invalidTime);
			oneKeyInfo.setNumberFromList(numberFromList);
			oneKeyInfo.setNumberSendList(numberSendList);
			oneKeyInfo.setSendBody(sendBody);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return oneKeyInfo;
	}

	/**
	 * The id and country values are remembered as they appear, and an entry is stored only when a
	 * "lang" start tag is reached. Each entry therefore needs id and country before lang. A
	 * repeated country name overwrites the earlier code. Entries read before an exception are
	 * kept.
	 */
	private static Map<String, String> parseGetCountryResult(Reader reader) {
		XmlPullParserFactory factory;
		String tmp = null;
		String countryname = null;
		String countrycode = null;
		Map<String, String> CountryMap = new HashMap<String, String>();
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xp = factory.newPullParser();
			xp.setInput(reader);

			int xpEventType = xp.getEventType();
			while (xpEventType != XmlPullParser.END_DOCUMENT) {
				tmp = xp.getName();
				if (xpEventType == XmlPullParser.START_TAG) {
					if (tmp.equalsIgnoreCase("id")) {
						countrycode = xp.nextText();
					} else if (tmp.equalsIgnoreCase("country")) {
						countryname = xp.nextText();
					} else if (tmp.equalsIgnoreCase("lang")) {
						CountryMap.put(countryname, countrycode);
					}
				}
				xpEventType = xp.next();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return CountryMap;
	}

	private static Map<String, String> parseGetPidAliasResult(Reader reader) {
		XmlPullParserFactory factory;
		String tmp = null;
		Map<String, String> pidAliasMap = new HashMap<String, String>();

		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xp = factory.newPullParser();
			xp.setInput(reader);

			int xpEventType = xp.getEventType();
			while (xpEventType != XmlPullParser.END_DOCUMENT) {

				if (xpEventType == XmlPullParser.START_TAG) {
					tmp = xp.getName();

					// Expects the pid start tag to be the very next event after onepid, and
					// pidalias to follow pid's end tag. A missing pid stores the alias under a
					// null key.
					if (tmp.equalsIgnoreCase("onepid")) {
						xp.next();
						tmp = xp.getName();
						String pid = null;
						String pidalias = null;

						if (tmp.equalsIgnoreCase("pid")) {
							pid = xp.nextText();

						}
						xp.next();
						tmp = xp.getName();

						if (tmp.equalsIgnoreCase("pidalias")) {
							pidalias = xp.nextText();
						}

						pidAliasMap.put(pid, pidalias);

					}
				}
				xpEventType = xp.next();

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return pidAliasMap;

	}

	/**
	 * Sends a single text to the first number only, with the sent status reported through a
	 * broadcast of the given action. A null or empty list sends nothing, and send failures are
	 * swallowed.
	 */
	public static void sendMessage(Context context, String msg,
			ArrayList<String> arrayList) {
		SmsManager sm = SmsManager.getDefault();
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 1, new Intent(
				"SMS_SEND_ACTIOIN"), 0);
		try {
			if (arrayList != null && arrayList.size() > 0) {
				sm.sendTextMessage(arrayList.get(0), null, msg, sentPI, null);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Looks up the multi-SIM manager class and its six-argument sendTextMessage through
	 * reflection. If the class is absent, the send list is empty or the call fails, the stack
	 * trace is printed and nothing is sent.
	 */
	public static void sendMSimSms(Context context, OneKeyInfo info) {
		Log.d(TAG, "HHHHHHH sendSms");
		if (info != null) {
			try {
				Class c = Class.forName("android.telephony.MSimSmsManager");
				Method md = c.getMethod("getDefault");
				Object o = md.invoke(c);
				Class[] classArray = { String.class, String.class, String.class,
						PendingIntent.class, PendingIntent.class, int.class };
				Method method = c.getMethod("sendTextMessage", classArray);
				PendingIntent sentPI = PendingIntent.getBroadcast(context, 1,
						new Intent("SMS_SEND_ACTIOIN"), 0);
				// send through the second SIM slot
				method.invoke(o, info.getNumberSendList().get(0), null,
						info.getSendBody(), sentPI, null, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Tries three sources in turn: the per-slot getSubscriberId, then getSubscriberIdGemini, then
	 * the plain getSubscriberId. The last one ignores simId and reads the default subscriber. A
	 * null or empty result moves on to the next source.
	 */
	public static String getIMSI(Context context, int simId) {
		String imsi = null;
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			imsi = (String) getTelephonyManagerInvoke(manager,
					"getSubscriberId", simId);
		} catch (Exception e) {
		}

		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = (String) getTelephonyManagerInvoke(manager,
						"getSubscriberIdGemini", simId);
			} catch (Exception e) {
			}
		}

		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = manager.getSubscriberId();
			} catch (Exception e) {
			}
		}
		return imsi;
	}
	
	/**
	 * Returns null when TelephonyManager declares no method of that name, when no public overload
	 * taking one int exists on the runtime class, or when the call throws.
	 */
	public static Object getTelephonyManagerInvoke(TelephonyManager c, String m,
			int i) {
		try {
			if (getMethodDeclaration(TelephonyManager.class, m)) {
				Method method = c.getClass().getMethod(m, int.class);
				return method.invoke(c, i);
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Matches on the name alone, so any overload counts, and only methods declared directly on
	 * clazz are checked, not inherited ones.
	 */
	private static boolean getMethodDeclaration(Class<?> clazz, String m) {
		try {
			Method[] methods = clazz.getDeclaredMethods();
			for (Method mm : methods) {
				if (m.equals(mm.getName())) {
					return true;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}
	
	/**
	 * Builds a key that changes once per calendar day. The month is zero-based and no part is
	 * zero-padded.
	 */
	public static String getOneKeyLoginTimesKeyInOneDay() {
		Calendar cal = Calendar.getInstance();
		StringBuilder tmp = new StringBuilder();
		tmp.append("LenovoID_");
		tmp.append(cal.get(Calendar.YEAR)).append(cal.get(Calendar.MONTH))
				.append(cal.get(Calendar.DATE));

		return tmp.toString();
	}
}
