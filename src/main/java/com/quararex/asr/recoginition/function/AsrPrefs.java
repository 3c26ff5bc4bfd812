/*
 * Static helpers that read and write the recognition SDK's settings through Android
 * SharedPreferences. Most values live in the "PREF" file opened in mode 0 (MODE_PRIVATE). The
 * library version sits alone under "version" in a separate "AsrLib.Version" file. Every setter
 * opens an editor, puts one value and calls the synchronous commit(); only setFilePath and
 * setNetMode return commit's success flag. Getters fall back to an empty string, 0 or 0L for keys
 * never written, except getFilePath, which gives null for an unknown id.
 */
package com.quararex.asr.recoginition.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public final class AsrPrefs {
	/**
	 * Key shared by setCpuType and getCpuType. LibraryLoader compares the stored value with
	 * "ARMv7+" to choose CPU-specific assets, so both sides must keep using this one key.
	 */
	private static String cpuTypeKey = "cpu_type";
	
	public static String getInitStatus(final Context context){
        SharedPreferences preferences = context.getSharedPreferences("PREF", 0);
        
        String initstatus=preferences.getString("initStatus", "");
        return initstatus;
    }
	public static String getFilePath(Context context ,int dataId){
		String path = null;
		// dataId 0 reads binFilePath and 1 reads gramFilePath. Any other id leaves path null, so
		// callers get null rather than the empty-string default.
		switch (dataId) {
		case  0:
			path =  context.getSharedPreferences("PREF", 0).getString("binFilePath", "");
			break;
		case 1:
			path =  context.getSharedPreferences("PREF", 0).getString("gramFilePath", "");
			break;

		default:
			break;
		}
		
		return path;
    }
	
	 public static  void setUpdateTime(final Context context,long updateTime){
	    	
	    	Editor editor = context.getSharedPreferences("PREF", 0).edit();
	    	
	    	editor.putLong("update_time", updateTime);
	    	editor.commit();
	    }
	 
	 public static void setLibVersion(Context context , String version){
		 SharedPreferences settings = context.getSharedPreferences("AsrLib.Version", 0);
			SharedPreferences.Editor data = settings.edit();
			data.putString("version",version);
			 data.commit();
	 }
	  public static boolean setFilePath(final Context context,final String path,int dataId ){
        
			Editor data = context.getSharedPreferences("PREF", 0).edit();
	    	
	    	// Ids other than 0 and 1 put nothing, so commit writes an empty edit and the returned
	    	// flag only reports that the commit itself succeeded.
	    	switch (dataId) {
			case 0:
				data.putString("binFilePath", path);
				break;
			case 1:
				data.putString("gramFilePath", path);
				break;

			default:
				break;
			}
	    	
	    	return data.commit();
	    }
	    
	    
	    public static  void setIpInfo(final Context context,String ipInfo){
	    	Editor editor = context.getSharedPreferences("PREF", 0).edit();
	    	
	    	editor.putString("ipInfo", ipInfo);
	    	editor.commit();
	    }
	    
		 public static boolean isLibVersionCurrent(Context context){
			    SharedPreferences settings = context.getSharedPreferences("AsrLib.Version", 0);
				// Compares the stored string with SdkState.getVersion(); with nothing stored, the
				// empty default is what gets compared. LibraryLoader relies on this to decide
				// whether an extracted library must be deleted and extracted again.
				return settings.getString("version","").equals(com.quararex.asr.recoginition.SdkState.getVersion());
		 }
		 
		 public static   boolean setNetMode(final Context context, int iNetMode) {
	    	
		    	Editor data = context.getSharedPreferences("PREF", 0).edit();
		    	data.putInt("netMode", iNetMode);	    	
		    	return data.commit();
		    }
	    
	     public  static  String getIpInfo(final Context context){
	    	
	    	SharedPreferences preferences = context.getSharedPreferences("PREF", 0);
	    	
	    	String ipInfo = preferences.getString("ipInfo","");
	    	return  ipInfo;
	    }
	     
	    public static    void setNetType(final Context context, int netType) {
	    	
	    	Editor data = context.getSharedPreferences("PREF", 0).edit();
	    	data.putInt("netType", netType);
	    	 data.commit();
	    }
	    
	    public static void setAsrPort(Context c,String p){
	    	Editor editor=c.getSharedPreferences("PREF", 0).edit();
	    	editor.putString("asrport", p);
	    	editor.commit();
	    }
	    
	    public static String getAsrPort(final Context context) {
	    	return context.getSharedPreferences("PREF", 0).getString("asrport","");
	    }
	    
	    public static  void setNlpPort(Context c,String p){
	    	Editor editor=c.getSharedPreferences("PREF", 0).edit();
	    	editor.putString("nlpport", p);
	    	editor.commit();
	    }
	    
	    public static  String getNlpPort(final Context context) {
	    	return context.getSharedPreferences("PREF", 0).getString("nlpport","");
	    }
	    
	    public static void setCpuType(Context c,String type){
	    	Editor editor=c.getSharedPreferences("PREF", 0).edit();
	    	editor.putString(cpuTypeKey, type);
	    	editor.commit();
	    }
	    
	    public static int getNetType(final Context context) {
	    	// Gives 0 when netType has never been stored.
	    	return context.getSharedPreferences("PREF", 0).getInt("netType", 0) ;
	    }

	    public static Long  getUpdateTime(final Context context){
	    	
	    	SharedPreferences preferences = context.getSharedPreferences("PREF", 0);
	    	
	    	// The primitive long is boxed into the Long return type, giving 0L when update_time
	    	// was never set.
	    	long updateTime = preferences.getLong("update_time", 0);
	    	return  updateTime;
	    }

	    public static String getCpuType(final Context context) {
	    	return context.getSharedPreferences("PREF", 0).getString(cpuTypeKey, "");
	    }

}
