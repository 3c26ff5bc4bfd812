/*
 * Resolves the base URL of a named backend service by asking an address-lookup (lds) server and
 * caching the answer in the "ldsCache" preferences file. queryServerUrl first settles which lds
 * server to use, clearing the whole cache whenever that server changes. It then maps a short
 * service alias to its id and returns a cached URL while that URL's TTL holds. Otherwise it issues
 * up to three HTTP GETs through the shared mRequest, and parseServerUrl reads Address and TTL from
 * the XML reply and stores them with a timestamp. When lookups fail, built-in per-service defaults
 * are used, and the last HTTP status is kept for getLastError.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.Time;

import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class PsServerInfo {
	 /**
	  * Holds the status code of the most recent lookup attempt as text; it stays null until a
	  * request has been made.
	  */
	 private static String mErrorCode = null;
	 private static String defLds =  "http://lds.service.example/";
     /**
      * One request object shared by every call.
      */
     private static PsPushHttpRequest mRequest = new PsPushHttpRequest(false);

     /**
      * Maps short aliases to service ids; any other string, including an id already in that form,
      * is returned unchanged.
      */
     private static String getSid(String sid){
         if ("rwebdsk".equals(sid)) {
             sid = "rpbs001";
         } else if ("rfw0001".equals(sid)) {
             sid = "rfus001";
         } else if ("pay".equals(sid)) {
             sid = "rpay001";
         } else if ( "psb".equals(sid)) {
        	 sid = "rpsb001";
         } else if ("uss".equals(sid)) {
             sid = "russ001";
         } else if ("wth".equals(sid)) {
             sid = "rwthr01";
         }
         return sid;
     }
     
     /**
      * Returns null for an id not listed here, so queryServerUrl and parseServerUrl can return
      * null for an unknown service.
      */
     private static String getDefalutUrl(String sid){       
        String serverUrl = null;
        if ("rpbs001".equals(sid)) {
        	serverUrl = "http://pbs.service.example/";
        } else if ("rfus001".equals(sid)) {
        	serverUrl = "http://fus.service.example/";
        } else if ("rpay001".equals(sid)) {
         	serverUrl = "https://pay.service.example/";
        } else if ("rpsb001".equals(sid)) {
        	serverUrl = "http://psb.service.example/";
        } else if ("russ001".equals(sid)) {
        	serverUrl = "https://uss.service.example/";
        } else if ("rwthr01".equals(sid)) {
            serverUrl = "http://wth.service.example/";
        } else if ("rapp001".equals(sid)) {
            serverUrl = "http://ams.service.example/";
        }
	    return serverUrl;
   }

    public static String queryServerUrl(Context context, String sid) {
        String RemoteLds = null;
        RemoteLds = getChangeServerAddress(context);
     	String LocalLds = null;
        LocalLds = getValue(context, "lds");   
        // On first run or after the cache was emptied, the default lds address is installed and
        // any leftover entries are dropped.
        if (LocalLds == null) {
        	LocalLds = defLds;
        	delAllValues(context);
       	    setValue(context, "lds", LocalLds);
    	}
        // Cached URLs came from the previous lds server, so switching to the override address
        // wipes them all before recording the new one.
        if ((RemoteLds != null) && (!RemoteLds.equals(LocalLds))) {
       	        delAllValues(context);
   	        	setValue(context, "lds", RemoteLds);      
        }
        String serviceid = getSid(sid);

        String oldurl = null;
        try {
        	oldurl = getValue(context, serviceid + "url");           
       	    if ((oldurl != null) && (!"".equals(oldurl))) {          		     
                    // The cached url stays valid until 60 seconds before its TTL runs out
                    String soldtime = getValue(context, serviceid + "time");
                 	String soldttl = getValue(context, serviceid + "ttl");                
                    // The stored time and TTL are in seconds; for example, time 1000 and ttl 3600
                    // keep the URL until the current time reaches 4540. A missing time or ttl
                    // makes Long.valueOf throw, which is caught and leads to a fresh lookup.
                    long ttltime = Long.valueOf(soldtime) + Long.valueOf(soldttl) - 60;                    
                    Time newtime = new Time();
                    newtime.setToNow();                   
                    long curtime = newtime.toMillis(false) / 1000;                  
                    if (curtime < ttltime) {          	
                 	   return oldurl;
                    }
            }
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
      
        String did = "unknown";
        String didt = "unknown";
        // If either call throws, both values end up "unknown": didt is reset in the catch, and did
        // is assigned last, so it keeps its initial value.
        try {
            didt = PsDeviceInfo.getDeviceidType(context);
            did = PsDeviceInfo.getDeviceId(context);
        } catch (Exception e) {
            didt = "unknown";
        }
       
        String ldsServer = getValue(context, "lds");
        
        if (ldsServer != null){
        	// The lookup request always goes over plain http, even when the stored lds address is
        	// https.
        	ldsServer = ldsServer.replace("https://", "http://");
        	String url = ldsServer + "addr/1.0/query?"+
        			"sid="+ serviceid+"&didt="+
        			didt+"&did="+did;
        	// Three attempts, waiting 1 s after the first failure and 2 s after the second, with
        	// no wait after the last; only status 200 ends the loop early.
        	for (int i = 0; i < 3; i++){
        		PsPushHttpReturn ret = mRequest.executeHttpGet(context, url);
        		mErrorCode=String.valueOf(ret.getCode());
        		if (ret.getCode() == 200) {
        		    oldurl = parseServerUrl(context, ret.getReader(), serviceid);
        		    return oldurl;
        	    }        	 
        	    if (i != 2){
        		    try {
	        	        Thread.sleep(1000*(i+1)) ;
	                } catch (InterruptedException e) {
	                }
	            }
	    	} 
    	}

	    // Reached when every attempt failed or no lds address is stored; the result may be null.
	    oldurl = getDefalutUrl(serviceid);
	    return oldurl;
    }
    
    private static String parseServerUrl(Context context, Reader reader, String sid) {
	   String url = null;
	   String ttl = null;

	   try {
           XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
           factory.setNamespaceAware(true);
           XmlPullParser xp = factory.newPullParser();
           xp.setInput(reader);
           int eventType = xp.getEventType();
           // Scans the whole document; a repeated Address or TTL tag overwrites the earlier one,
           // and tag names are compared ignoring case.
           while (eventType != XmlPullParser.END_DOCUMENT ) {
                if (eventType == XmlPullParser.START_TAG ) {
                    if (xp.getName().equalsIgnoreCase("Address")) {
                        url = xp.nextText();
                    } else if (xp.getName().equalsIgnoreCase("TTL")) {
                        ttl = xp.nextText();
                    }
                }
                eventType = xp.next();
           }
           // Caches only a complete pair, stamping the fetch time in seconds for the TTL check in
           // queryServerUrl.
           if (url != null && ttl != null) {
               Time time = new Time();
               time.setToNow();
   
               setValue(context, sid + "url", url);
               setValue(context, sid + "ttl", ttl);
               setValue(context, sid + "time",  String.valueOf(time.toMillis(false) / 1000));
           }
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
	   
	   // A reply that could not be parsed falls back to the URL cached earlier, then to the
	   // built-in default.
	   if (url == null) {
	        url = getValue(context, sid + "url");
	   }
	   if (url == null) {
	        url = getDefalutUrl(sid);
	   }
	    
	   return url;
    }
    
    public static String getLastError() {
    	return mErrorCode;
    }
    
    // Reads an overriding lds address from the ChangeServerAddress app, if it is installed
    private static String getChangeServerAddress(Context context){
        // Only the first line of lds.cfg in the other package's data directory is used. If the
        // package is absent, the file is missing or reading fails, null is returned and the stored
        // lds address stays in effect.
        String txt = null;
        BufferedReader bw = null;
        try {
        	 PackageManager pm = context.getPackageManager();
        	 ApplicationInfo ai= pm.getApplicationInfo("com.lenovo.ChangeServerAddress", PackageManager.GET_META_DATA);
             String filepath = ai.dataDir + "/files/lds.cfg";                    
 	         File f = new File(filepath);
 	         if (f.exists()) {
 	        	 bw = new BufferedReader(new FileReader(f));
 	        	 txt = bw.readLine();
 	         } 	         
        } catch (Exception e) {
	    } finally {
	    	try {
	    		// The reader is closed on every path, and errors from close are ignored.
	    		if (bw != null) {
	    	        bw.close();
	    		}
	        } catch (Exception e2) {
	        }
	    }
        return txt;
   }
    
    /**
     * Plain lookup in "ldsCache" by the exact key, with no alias mapping; returns null when the
     * key is absent.
     */
    public static String getValue(Context context, String sid) {
        SharedPreferences sp = null;
        String value = null;
        try {
            sp = context.getSharedPreferences("ldsCache", Context.MODE_PRIVATE);          
            if (sp.contains(sid)) {
            	value = sp.getString(sid, null);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return value;
    }
    
    private static boolean setValue(Context context, String serviceid, String value) {
    	SharedPreferences sp = null;
    	SharedPreferences.Editor editor = null;
    	boolean bSuccess = false;
	    try {
	        sp = context.getSharedPreferences("ldsCache", Context.MODE_PRIVATE);
	        editor = sp.edit();
	        editor.putString(serviceid, value);
	        bSuccess = editor.commit();
       } catch (Exception e) {
    	   e.printStackTrace();
       }
       return bSuccess;
    }

    private static boolean delAllValues(Context context) {
	    SharedPreferences sp = null;
	    SharedPreferences.Editor editor = null;
	    boolean bSuccess = false;
	    Map<String, String> lsConfs = null;

	    try {
    	    sp = context.getSharedPreferences("ldsCache", Context.MODE_PRIVATE);
    	    editor = sp.edit();
    	    lsConfs = (Map<String, String>)sp.getAll();
    	    // An empty cache counts as success without committing anything.
    	    if (lsConfs == null || lsConfs.isEmpty()) {
    		    bSuccess = true;
        		return bSuccess;
        	}

        	Iterator<Map.Entry<String, String>> it = lsConfs.entrySet().iterator();  	
        	while(it.hasNext()){
        		Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
        		String sKey = entry.getKey().toString();
        		// Every key is removed, including "lds" itself, so callers rewrite that key right
        		// after.
        		editor.remove(sKey);                
	        }
    	    bSuccess = editor.commit();    		
	    } catch(Exception e) {
            e.printStackTrace();
        } 
	    
	    return bSuccess;
   }
}
