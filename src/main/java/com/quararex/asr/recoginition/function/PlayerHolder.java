/*
 * Prepares one MediaPlayer per bundled sound file and keeps them in the static players map, keyed
 * by the file's index in soundFiles (0 sound_start.wav, 1 sound_result.wav, 2 sound_err_new.wav).
 * getInstance creates the singleton and the empty map. init then builds the players from files in
 * the app's private files directory, after handing each name to OfflineDataLoader. The holder is
 * also every player's error listener.
 */
package com.quararex.asr.recoginition.function;

import android.content.Context;
import android.media.MediaPlayer;

import com.quararex.asr.recoginition.function.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Playback media files
 * 
 */
public class PlayerHolder implements MediaPlayer.OnErrorListener {

	private final String logTag = PlayerHolder.class.getName();
	private static PlayerHolder instance = null;
	private static Context appContext = null;

	private static String soundFiles[] = { "sound_start.wav",
			"sound_result.wav", "sound_err_new.wav" };

	public static HashMap<Integer, MediaPlayer> players = null;

	private PlayerHolder(Context context) {
		appContext = context;
		players = new HashMap<Integer, MediaPlayer>();
	}

	public static PlayerHolder getInstance(Context context) {
		synchronized (PlayerHolder.class) {
			if (instance == null) {
				instance = new PlayerHolder(context);
			}
		}
		return instance;
	}

	/**
	 * init media players, load sound files
	 */
	public final void init() {
		// Runs only while the map is empty, so repeated calls do nothing; if every file failed to
		// open, the map stays empty and a later call retries.
		if (players == null || players.size() == 0) {
			for (int i = 0; i < soundFiles.length; i++) {// for each sound file
															// to play

				/** get sound file path **/
				String absSoundPath = appContext.getFilesDir()
						.getAbsolutePath();
				if (!absSoundPath.endsWith("/")) {
					absSoundPath += "/";
				}
				String strSoundFilePath = absSoundPath + soundFiles[i];

				/** check sound files exists **/
				OfflineDataLoader.isSoundFileReady(soundFiles[i], appContext);
				Logger.log(logTag,"initMediaPlayer load media file");

				/** load sound files **/
				String nameWithoutExt = soundFiles[i].substring(0,
						soundFiles[i].indexOf("."));
				OfflineDataLoader.prepareSoundFile(appContext, nameWithoutExt);

				/** prepare for playback **/
				MediaPlayer mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this);

				try {
					FileInputStream fi = new FileInputStream(new File(
							strSoundFilePath));
					// available() on a freshly opened FileInputStream gives the bytes remaining,
					// so the whole file becomes the data source.
					mediaPlayer.setDataSource(fi.getFD(), 0, fi.available());
					// prepareAsync returns at once and no OnPreparedListener is set here, so a
					// stored player may not yet be ready to start.
					mediaPlayer.prepareAsync();// buffer file until completed
					players.put(i, mediaPlayer);// put media player into
												// playerholder
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	@Override
	/**
	 * reset player while media server died
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (what == 100) {// Media Server died, reset the media
							// player
			mp.reset();

		}
		// Returning false reports the error as unhandled, so MediaPlayer goes on to call its
		// completion listener if one is set.
		return false;
	}

}
