/*
 * Turns recognizer callbacks into Messages for the dialog's UI thread handler, using what codes 7
 * for start, 5 for volume, 8 for stop and 6 for cancel. onError sends the error type as the code,
 * except type 2, which goes straight to the static listener.
 */
package com.quararex.asr.recoginition;

import android.os.Message;

import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.listener.AsrStateListener;

final class DlgRecognizeCallback implements AsrStateListener {
  private SndaRecognizeDlg dialog;

  DlgRecognizeCallback(SndaRecognizeDlg dlg) {
    dialog = dlg;
  }

  @Override
  public final void onStart() {
    Message msg = Message.obtain(dialog.mUiThreadHandler, 7);
    msg.sendToTarget();
  }

  @Override
  public final void onVolume(float volume) {
    Message msg = Message.obtain(dialog.mUiThreadHandler, 5,
        Float.valueOf(volume));
    msg.sendToTarget();
  }

  @Override
  public final void onMessage(Message msg) {
    // Copies the fields into a fresh Message bound to the UI handler rather than re-sending the
    // incoming one.
    Message msRst = Message.obtain(dialog.mUiThreadHandler, msg.what, msg.arg1,
        msg.arg2, msg.obj);
    msRst.sendToTarget();
    // The listener is called directly on the calling thread, not through the handler queue.
    SndaRecognizeDlg.mListener.onAsrTimeOut(msg.arg1, (String) msg.obj);
  }

  @Override
  public final void onMessageResult(Message msg, boolean last) {
    // Set on the UI thread just before the handler takes this message, so each result is handled
    // with its own last flag.
    dialog.mUiThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        dialog.mLast = last;
      }
    });
    Message msRst = Message.obtain(dialog.mUiThreadHandler, msg.what, msg.arg1,
        msg.arg2, msg.obj);
    msRst.sendToTarget();
  }

  @Override
  public final void onError(SndaError sndaError) {
    // Kept in a static field so the status handling can later pass it to sendError.
    SndaRecognizeDlg.mSndaError = sndaError;
    // Type 2 ends the session through the listener; any other type is sent as the message code,
    // for example type 1 goes out as what = 1.
    if (SndaRecognizeDlg.mSndaError.getErrType() == 2) {
      SndaRecognizeDlg.mListener.onEnd(sndaError);
    } else {
      Message msg = Message.obtain(dialog.mUiThreadHandler,
          sndaError.getErrType());
      msg.sendToTarget();
    }
  }

  @Override
  public final void onResultText(String sessionId) {
    Logger.log(dialog.Tag, "onGetSessionIdSuccess in  sessionId= " + sessionId);
    // The argument is stored as the static online session id.
    SndaRecognizeDlg.mOnlineSessionId = sessionId;
    Logger.log(dialog.Tag, "onGetSessionIdSuccess out  mSessionId= "
        + SndaRecognizeDlg.mOnlineSessionId);
  }

  @Override
  public final void onStop() {
    Message msg = Message.obtain(dialog.mUiThreadHandler, 8);
    msg.sendToTarget();
  }

  @Override
  public final void onCancel() {
    Message msg = Message.obtain(dialog.mUiThreadHandler, 6);
    msg.sendToTarget();
  }

}
