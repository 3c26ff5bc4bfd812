/*
 * Process-wide singleton that writes engine settings into the shared EngineSettings instance. init
 * stores the authority params and engine type, and setParams stores the session params.
 */
package com.quararex.asr.recoginition;

import com.quararex.asr.recoginition.settings.EngineSettings;

public class SndaAsrEngine {

	private static SndaAsrEngine s_instance = null;
	private final String Tag = SndaAsrEngine.class.getName();

	private SndaAsrEngine() {

	}

	public static SndaAsrEngine getAsrEngineInstance() {
		// Creation is synchronized on the class, so concurrent first calls get one instance.
		synchronized (SndaAsrEngine.class) {
			if (s_instance == null) {
				s_instance = new SndaAsrEngine();
			}
		}
		return s_instance;
	}

	public void init(short engineType, String params) {
		// engine: 0 online, 1 offline, 2 online and offline
		EngineSettings.getInstance().setAuthorities(params);
		EngineSettings.getInstance().setEngineType(engineType);
	}

	/**
	 * set the recognition attributes
	 */
	public void setParams(String sessionParams) {
		EngineSettings.getInstance().setSessionParams(sessionParams);
	}
}
