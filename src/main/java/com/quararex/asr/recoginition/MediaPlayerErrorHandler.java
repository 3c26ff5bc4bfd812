/*
 * Media player error listener that resets the player on error code 100 and returns false in every
 * case; the constructor ignores the dialog.
 */
package com.quararex.asr.recoginition;

import android.media.MediaPlayer;

final class MediaPlayerErrorHandler implements MediaPlayer.OnErrorListener {

  MediaPlayerErrorHandler(SndaRecognizeDlg dlg) {

  }

  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {
    if (what == 100) {
      mp.reset();
      return false;
    }
    return false;
  }

}
