/*
 * Groups startup work into three static entry points. One passes a fixed list of thirteen
 * animation names to ImageParser.loadBitmap. One hands the network type straight to
 * LibraryLoader.initLibraries. One passes three sound names to OfflineDataLoader.prepareSoundFile
 * and then initialises the PlayerHolder instance.
 */
package com.quararex.asr.recoginition.function;

import android.content.Context;

public final class ResourcePreloader {
	private static String[] animationNames = {
		"recorder_animation_00",
		"recorder_animation_01",
		"recorder_animation_02", 
		"recorder_animation_03",
		"recorder_animation_04",
		"recorder_animation_05",
		"recorder_animation_06",
		"recorder_animation_07",
		"recorder_animation_08",
		"recorder_animation_09",
		"recorder_animation_10",
		"recorder_animation_11",
		"waiting_animation" 
	};
	
	private static String[] soundNames = { "sound_result", "sound_start", "sound_err_new" };
	
	public static void preloadAnimations(Context context) {
		for (int i = 0; i < animationNames.length; i++) {
			ImageParser imageParser = ImageParser.getInstance(context);
			imageParser.loadBitmap(context, animationNames[i]);
		}
	}
	
	public static void initEngine(Context context ,int netType ) {
	    	
	    	LibraryLoader.initLibraries(context, netType);
	    }
	
	public static void preloadSounds(Context context) {
		for (int i = 0; i < soundNames.length; i++) {
			OfflineDataLoader.prepareSoundFile(context, soundNames[i]);
		}
		
		// init runs only after every sound name has been passed to prepareSoundFile.
		PlayerHolder holder = PlayerHolder.getInstance(context);
		holder.init();
	}
}
