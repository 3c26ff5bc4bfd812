/*
 * Animation listener that chains single runs of a RotateAnimation on the dialog's mProgressFG
 * view. Only the end event does work, while start and repeat are ignored.
 */
package com.quararex.asr.recoginition;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

final class ProgressRotateListener implements Animation.AnimationListener {
  private final RotateAnimation rotateAnim;

  private SndaRecognizeDlg dialog;

  ProgressRotateListener(SndaRecognizeDlg dlg, RotateAnimation rotateAnim) {
    dialog = dlg;
    this.rotateAnim = rotateAnim;
  }

  @Override
  public final void onAnimationEnd(Animation animation) {
    // The spinner keeps restarting while isOfflineEngineFinished is false and is hidden once it
    // turns true.
    if (!dialog.isOfflineEngineFinished()) {
      // Restarting the same animation object from its own end callback loops the spin one run at a
      // time.
      dialog.mProgressFG.startAnimation(rotateAnim);
    } else {
      dialog.mProgressFG.clearAnimation();
      dialog.mProgressFG.setVisibility(View.GONE);
    }
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {

  }

  @Override
  public final void onAnimationStart(Animation animation) {
  }
}
