/*
 * Stores the engine type, authorities and session parameters in static maps, each under a single
 * fixed key, behind a lazily created singleton. The private constructor creates the maps, so the
 * getters return -1 or null until a setter or getInstance has run. Every setter calls getInstance
 * first for that reason.
 */
package com.quararex.asr.recoginition.settings;

import java.util.HashMap;

/**
 * 语音识别引擎设置
 * 
 */
public class EngineSettings {
	private static EngineSettings instance = null;
	private static HashMap<String, Integer> engineTypeMap;
	private static HashMap<String, String> authorityMap;
	private static HashMap<String, String> sessionParamMap;
	
	public static EngineSettings getInstance(){
		synchronized(EngineSettings.class){
			// Checked inside the class lock, so concurrent first calls create one instance and the
			// maps are assigned only once.
			if(instance == null){
				instance = new EngineSettings();
			}
		}
		return instance;
	}
	
	private EngineSettings(){
		engineTypeMap = new HashMap<String, Integer>();
		authorityMap = new HashMap<String, String>();
		sessionParamMap = new HashMap<String, String>();
	}
	
	/**
	 * 设置引擎类型
	 * 
	 * @param engineType 引擎类型
	 */
	public static void setEngineType(int engineType){
		getInstance();
		if(engineTypeMap != null){
			engineTypeMap.put("engineType", engineType);
		}
	}
	
	/**
	 * 获取引擎类型
	 * 
	 * @return 引擎类型
	 */
	public static int getEngineType(){
		Integer engineType = engineTypeMap != null? engineTypeMap.get("engineType") : null;
		// -1 means no engine type has been set yet.
		return engineType != null? engineType.intValue() : -1;
	}
	
	/**
	 * 设置权限
	 * 
	 * @param authorities 权限
	 */
	public static void setAuthorities(String authorities){
		getInstance();
		if(authorityMap != null){
			authorityMap.put("authorities", authorities);
		}
	}
	
	/**
	 * 获取权限
	 * 
	 * @return 权限
	 */
	public static String getAuthorities(){
		return authorityMap != null? authorityMap.get("authorities") : null;
	}
	
	/**
	 * 设置语音识别引擎参数
	 * 
	 * @param sessionParams session参数
	 */
	public static void setSessionParams(String sessionParams){
		getInstance();
		if(sessionParamMap != null){
			sessionParamMap.put("sessionParams", sessionParams);
		}
	}
	
	/**
	 * 获取语音识别引擎参数
	 * 
	 * @return session参数
	 */
	public static String getSessionParams(){
		return sessionParamMap != null? sessionParamMap.get("sessionParams") : null;
	}
}
