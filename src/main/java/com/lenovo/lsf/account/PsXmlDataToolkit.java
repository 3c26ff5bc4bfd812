/*
 * Parses server responses into ticket strings, error codes and model objects. Every XML method
 * builds a fresh namespace-aware pull parser over the given Reader and walks events until
 * END_DOCUMENT or an early return. Tags are matched case-insensitively, and an element's text is
 * read with nextText(). The two JSON methods fill a new model from named keys. Every method
 * catches its own exceptions and returns whatever was parsed before the failure, so callers get
 * null, a fallback code or a partly filled object rather than an exception.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.account.model.SsoThirdLoginResultInfo;
import com.lenovo.lsf.account.model.ThirdPartyInfo;
import com.lenovo.lsf.account.model.UserInfo;
import com.lenovo.lsf.account.model.WeiboInfo;

import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class PsXmlDataToolkit {

	/**
	 * Log tag used only by parseFault, and only when PsLogUtil reports a debug level above zero.
	 */
	private final static String TAG = "RK_PUSHSDK";

	/**
	 * 解析TGT
	 */
	public static String parseTgtData(Reader xml) {
		String result = null;
		try {
			String tgt = null;
			String time = null;
			String userid = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Only the first TicketInfo element is read, because the method returns as
					// soon as that element closes.
					if (pull.getName().equalsIgnoreCase("TicketInfo")) { // 找到TicketInfo标签
						int subsubtype;
						// Walks the children of TicketInfo. nextText() leaves the parser on the
						// child's END_TAG, but subsubtype still holds START_TAG, so the loop ends
						// only at TicketInfo's own END_TAG.
						do {
							subsubtype = pull.next();

							if (subsubtype == XmlPullParser.START_TAG) {
								if (pull.getName().equalsIgnoreCase("Value")) {
									tgt = pull.nextText();
								}
								if (pull.getName().equalsIgnoreCase("TTL")) {
									time = pull.nextText();
								}
								if (pull.getName().equalsIgnoreCase("Userid")) {
									userid = pull.nextText();
								}

							}
						} while (subsubtype != XmlPullParser.END_TAG
								|| !pull.getName().equalsIgnoreCase(
										"TicketInfo"));
						// All three children must be present, otherwise null is returned. For
						// example, Value "abc", TTL "3600" and Userid "42" give "abc:3600:42".
						if (tgt != null && time != null && userid != null) {
							result = tgt + ":" + time + ":" + userid;
						}
						return result;
					}
					break;

				default:
					break;
				}

				eventType = pull.next();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 解析新cookie
	 */
	public static String parseNewTgtData(Reader xml) {
		String result = null;
		try {
			String tgt = null;
			String time = null;
			String userid = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Uses the same rules and "value:ttl:userid" result format as parseTgtData.
					if (pull.getName().equalsIgnoreCase("TicketInfo")) { // 找到TicketInfo标签
						int subsubtype;
						do {
							subsubtype = pull.next();
							if (subsubtype == XmlPullParser.START_TAG) {
								if (pull.getName().equalsIgnoreCase("Value")) {
									tgt = pull.nextText();
								}
								if (pull.getName().equalsIgnoreCase("TTL")) {
									time = pull.nextText();
								}
								if (pull.getName().equalsIgnoreCase("Userid")) {
									userid = pull.nextText();
								}
							}
						} while (subsubtype != XmlPullParser.END_TAG
								|| !pull.getName().equalsIgnoreCase(
										"TicketInfo"));
						if (tgt != null && time != null && userid != null) {
							result = tgt + ":" + time + ":" + userid;
						}
						return result;
					}
					break;
				default:
					break;
				}
				eventType = pull.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 解析ST
	 */
	public static String parseSTData(Reader xml) {
		String st = null;
		String tgt = null;
		String time = null;
		String value = null;
		String ename = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Unlike the TGT parsers, this does not return after one TicketInfo, so every
					// ticket block in the document is read. ename, value and time are not reset
					// between blocks, and a later matching block overwrites st or tgt.
					if (pull.getName().equalsIgnoreCase("TicketInfo")) { // 找到TicketInfo标签
						int subsubtype;
						do {
							subsubtype = pull.next();
							if (subsubtype == XmlPullParser.START_TAG) {
								if (pull.getName().equalsIgnoreCase("Name")) {
									ename = pull.nextText();
								}
								if (pull.getName().equalsIgnoreCase("Value")) {
									value = pull.nextText();
								}
								if (pull.getName().equalsIgnoreCase("TTL")) {
									time = pull.nextText();
								}
							}
						} while (subsubtype != XmlPullParser.END_TAG
								|| !pull.getName().equalsIgnoreCase(
										"TicketInfo"));
						if (ename != null && value != null && time != null) {
							// "lpsst" is matched ignoring case, while "lpsust" and "lpstgt" must
							// match exactly. Any other Name leaves st and tgt unchanged.
							if (ename.equalsIgnoreCase("lpsst")) {
								st = value + ":" + time;
							} else if (ename.equals("lpsust")) {
								st = value + ":" + time;
							} else if (ename.equals("lpstgt")) {
								tgt = value + ":" + time;
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = pull.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is "st:ttl" followed by ":" and the tgt pair. For example, lpsst "s1" with
		// TTL "60" and lpstgt "t1" with TTL "3600" give "s1:60:t1:3600". With no lpstgt block the
		// tail is the text "null", and with no ST at all the fixed code "USS-0200" is returned.
		if (st == null) {
			st = "USS-0200";
		} else {
			st = st + ":" + tgt;
		}
		return st;

	}

	/**
	 * 解析sb返回的错误码
	 */
	public static String parseFault(Context context, Reader xml) {
		String errorCode = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// The first Code element anywhere in the document wins, and null is returned
					// if there is none.
					if (pull.getName().equalsIgnoreCase("Code")) { // 找到Code标签
						errorCode = pull.nextText();
						if (PsLogUtil.getDebugLevel(context) > 0) {
							Log.i(TAG, "ErrorCode: " + errorCode);
						}
						return errorCode; // 如果找到这个标签,获取其中内容
					}
					break;
				default:
					break;
				}
				eventType = pull.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errorCode;

	}

	/**
	 * 解析verification数据
	 */
	public static String parseVerificationData(Reader xml) {
		String st = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				// getName() is null for non-tag events, but it is only dereferenced when the event
				// is START_TAG.
				String name = pull.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (name.equalsIgnoreCase("status")) {
						// Returns the text of the first status element, or null if none is found
						// or parsing fails.
						st = pull.nextText();
						return st;
					}
				}
				eventType = pull.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return st;

	}

	/**
	 * 解析account返回的用户信息
	 */
	public static UserInfo parseUserInfo(String xml) {
		// The UserInfo is always returned non-null. If a key is missing, getString throws, and the
		// fields set before that key are kept while the later ones stay at their defaults.
		UserInfo userInfo = new UserInfo();
		try {
			JSONObject jsonObj = new JSONObject(xml);
			JSONObject data = jsonObj.getJSONObject("IdentityInfo");
			userInfo.setUserId(data.getString("AccountID"));
			userInfo.setUserName(data.getString("Username"));
			userInfo.setDeviceID(data.getString("DeviceID"));
			String isverified = data.getString("verified");
			// Verified only when the value is exactly "1". Any other string, such as "true" or
			// "0", gives false.
			if (isverified != null && isverified.equals("1")) {
				userInfo.setVerified(true);
			} else {
				userInfo.setVerified(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfo;
		
	}
	
	/**
	 * 解析weibo返回的用户信息
	 */
	public static WeiboInfo parseWeiboInfo(String xml) {
		// Same partial-fill behaviour as parseUserInfo: keys are read in order, and the first
		// missing one stops the rest.
		WeiboInfo weiboInfo = new WeiboInfo();
		try {
			JSONObject jsonObj = new JSONObject(xml);
			weiboInfo.setId(jsonObj.getString("id"));
			weiboInfo.setScrrenName(jsonObj.getString("screen_name"));
			weiboInfo.setProfileImageUrl(jsonObj.getString("profile_image_url"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return weiboInfo;
		
	}
	/**
	 * 解析第三方登录TGT
	 */
	public static SsoThirdLoginResultInfo parseSsoThirdLoginTgtData(Reader xml) {
		// Children are written straight into the result object, so children absent from the first
		// TicketInfo leave those fields at their defaults. The method returns after that first
		// TicketInfo closes.
		SsoThirdLoginResultInfo ssoThirdLoginResultInfo = new SsoThirdLoginResultInfo();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pull.getName().equalsIgnoreCase("TicketInfo")) { // 找到TicketInfo标签
						int subsubtype;
						do {
							subsubtype = pull.next();
							if (subsubtype == XmlPullParser.START_TAG) {
								if (pull.getName().equalsIgnoreCase("Value")) {
									ssoThirdLoginResultInfo.setTgtData(pull.nextText());
								}
								if (pull.getName().equalsIgnoreCase("TTL")) {
									ssoThirdLoginResultInfo.setTtl(pull.nextText());
								}
								if (pull.getName().equalsIgnoreCase("Userid")) {
									ssoThirdLoginResultInfo.setUserId(pull.nextText());
								}
								if (pull.getName().equalsIgnoreCase("Username")) {
									ssoThirdLoginResultInfo.setUsername(pull.nextText());
								}
							}
						} while (subsubtype != XmlPullParser.END_TAG
								|| !pull.getName().equalsIgnoreCase(
										"TicketInfo"));
						return ssoThirdLoginResultInfo;
					}
					break;

				default:
					break;
				}

				eventType = pull.next();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ssoThirdLoginResultInfo;

	}
	
	/**
	 * 解析第三方登录返回的错误码
	 */
	public static SsoThirdLoginResultInfo parseSsoThirdLoginFault(Context context, Reader xml) {
		SsoThirdLoginResultInfo ssoThirdLoginResultInfo = new SsoThirdLoginResultInfo();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// The whole document is scanned, so a later Code or Detail element overwrites
					// an earlier one. Detail text is stored through setUsername.
					if (pull.getName().equalsIgnoreCase("Code")) {
						ssoThirdLoginResultInfo.setResultData(pull.nextText()); // 获取其中内容
					} else if (pull.getName().equalsIgnoreCase("Detail")) {
						ssoThirdLoginResultInfo.setUsername(pull.nextText()); // 获取其中内容
					}
					break;
				default:
					break;
				}
				eventType = pull.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ssoThirdLoginResultInfo;

	}
	
	/**
	 * Scans the whole document and keeps the last keyvalue and callbackurl texts. If a tag is
	 * absent, its field stays at its default.
	 */
	public static ThirdPartyInfo parseAppKey(Reader xml) {
		ThirdPartyInfo thirdPartyInfo = new ThirdPartyInfo();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
			pull.setInput(xml);
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束之前一直循环
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (pull.getName().equalsIgnoreCase("keyvalue")) {
						thirdPartyInfo.setAppkey(pull.nextText());
					}
					if (pull.getName().equalsIgnoreCase("callbackurl")) {
						thirdPartyInfo.setCallbackurl(pull.nextText());
					}
					break;
				default:
					break;
				}
				eventType = pull.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thirdPartyInfo;

	}

}
