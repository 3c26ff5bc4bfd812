/*
 * Turns an error code string into a localized message. It picks a string resource name for the
 * code, then resolves that name at run time through PsLoginActivity.getIdentifier and the
 * context's Resources.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.res.Resources;

public class PsErrorInfo {
	
	/**
	 * mErrorCode must not be null, because the first comparison calls a method on it. The
	 * comparisons ignore case, but every listed code is all digits, so each acts as an exact
	 * match.
	 */
	public static String getErrorString(Context mContext, String mErrorCode){
		
		String mErrorString = "";
		
		Resources mResource = mContext.getResources();
		
		// Resource names do not follow the code numbers; for example, "202" gives psauthen_error2.
		// "100", "103" and "135" share psauthen_error3. Any unlisted code, such as "404", falls
		// back to psauthen_error8, the same text as "200".
		if (mErrorCode.equalsIgnoreCase("-1"))
			mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error1"));
		else if (mErrorCode.equalsIgnoreCase("101"))
			mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error4"));
			else if (mErrorCode.equalsIgnoreCase("100") || mErrorCode.equalsIgnoreCase("103")|| mErrorCode.equalsIgnoreCase("135"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error3"));
			else if (mErrorCode.equalsIgnoreCase("105"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error5"));
			else if (mErrorCode.equalsIgnoreCase("111"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error6"));
			else if (mErrorCode.equalsIgnoreCase("151"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error7"));
			else if (mErrorCode.equalsIgnoreCase("200"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error8"));
			else if (mErrorCode.equalsIgnoreCase("202"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error2"));
			else if (mErrorCode.equalsIgnoreCase("204"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error10"));
		    else if(mErrorCode.equalsIgnoreCase("999"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_text20"));
			else if(mErrorCode.equalsIgnoreCase("120"))
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "tgt_error"));
			else
				mErrorString = mResource.getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_error8"));
		
		return mErrorString;		
	}
	

}
