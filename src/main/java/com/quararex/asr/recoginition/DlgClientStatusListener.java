/*
 * Maps integer status codes onto actions on a SndaRecognizeDlg and on the static state it shares
 * through that class, such as bIsRecording and mRecordThread. It first works out whether the
 * engines chosen by mEngineMode have finished, and then switches on type. Errors 0 and 1 and
 * cancel 6 report and close only once the engines are done. Code 2 stops recording and switches
 * the view to the recognizing state, 3 and 4 forward the result, and 7 restarts recognition. Code
 * 8 marks the running recognize threads as ended once recording ends.
 */
package com.quararex.asr.recoginition;

import android.util.Log;
import android.view.View;

import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.listener.TimeoutListener;

final class DlgClientStatusListener implements TimeoutListener {
  private SndaRecognizeDlg dialog;

  DlgClientStatusListener(SndaRecognizeDlg dlg) {
    dialog = dlg;
  }

  @Override
  public final void onTimeout(int type) {
    // True only when every engine needed by mEngineMode reports finished; for a mode other than 0,
    // 1 or 2 it stays false, so those paths never dismiss.
    boolean isDialogShoundDissmiss = false;
    if (SdkState.enabled) {
      Log.w("debug", "onClientStatusChange in && status = " + type);
    }
    // engine mode: 0 online, 1 offline, 2 online and offline
    if (dialog.mEngineMode == 1) {
      isDialogShoundDissmiss = dialog.isOfflineEngineFinished();
    } else if (dialog.mEngineMode == 0) {
      isDialogShoundDissmiss = dialog.isOnlineEngineFinished();
    } else if (dialog.mEngineMode == 2) {
      isDialogShoundDissmiss = dialog.isOfflineEngineFinished()
          && dialog.isOnlineEngineFinished();
    }

    // Always true here; it is only printed to the debug log.
    boolean isEngineStillRunng = true;
    if (SdkState.enabled) {
      Log.w("debug", "isDialogShoundDissmiss = " + isDialogShoundDissmiss);
      Log.w("debug", "isEngineStillRunng = " + isEngineStillRunng);
      Log.w("debug", "mNeedStop = " + dialog.mNeedStop);
    }

    switch (type) {
    case 0:
      if (isDialogShoundDissmiss) {
        dialog.sendError(SndaRecognizeDlg.mSndaError);
        dialog.dismiss();
      }
      break;
    case 1:
      if (isDialogShoundDissmiss) {
        dialog.sendError(SndaRecognizeDlg.mSndaError);
        dialog.dismiss();
      }
      break;
    case 2:
      // Negating inside the true check just clears the flag, so bIsRecording ends up false either
      // way.
      if (SndaRecognizeDlg.bIsRecording) {
        SndaRecognizeDlg.bIsRecording = !SndaRecognizeDlg.bIsRecording;
      }
      if (SndaRecognizeDlg.mRecordThread != null) {
        if (!SndaRecognizeDlg.mRecordThread.isFinished()) {
          SndaRecognizeDlg.mRecordThread.setStop(true);
        }
        // The reference is dropped whether or not the thread had already finished.
        SndaRecognizeDlg.mRecordThread = null;
      }
      SndaRecognizeDlg.setHeaderText("正在识别...");
      if (SndaRecognizeDlg.mVolume != null) {
        SndaRecognizeDlg.mVolume.setVisibility(View.GONE);
      }
      dialog.setProgressBarVisible();
      dialog.updateLayout(SndaRecognizeDlg.MODE_END_RECORD);
      dialog.setStart(false);
      break;
    case 3:
      // An intermediate result goes out only when a stop was requested, while case 4 sends its
      // result unconditionally.
      if (dialog.mNeedStop) {
        dialog.sendResult(dialog.mRecognizerResult, dialog.mLast);
      }
      break;
    case 4:
      dialog.sendResult(dialog.mRecognizerResult, dialog.mLast);
      // The result is sent first; recording stops when the engines finished or a stop is wanted,
      // but the dialog closes only when the engines finished.
      if (isDialogShoundDissmiss || dialog.mNeedStop) {
        if (SndaRecognizeDlg.mRecordThread != null) {
          if (!SndaRecognizeDlg.mRecordThread.isFinished()) {
            SndaRecognizeDlg.mRecordThread.setStop(true);
          }
          SndaRecognizeDlg.mRecordThread = null;
        }
        if (isDialogShoundDissmiss) {
          SndaRecognizeDlg.setHeaderText("识别完毕");
          dialog.dismiss();
        }
      }
      break;
    case 6:
      if (isDialogShoundDissmiss) {
        dialog.sendError(SndaRecognizeDlg.mSndaError);
        dialog.sendResult(dialog.mRecognizerResult, dialog.mLast);
        dialog.onRecognizeCancel();
      }
      break;
    case 7:
      SndaRecognizeDlg.setHeaderText("请开始说话...");
      dialog.startRecognizeTask(dialog.mOnlineRecordQueue,
          dialog.mOfflineRecordQueue, dialog.mFinishCode, dialog.mEngineMode);
      break;
    case 8:
      // record end
      Logger.log(dialog.Tag, "CLIENT_STATUS_RECORD_END mErr = "
          + dialog.mErr);
      Logger.log(dialog.Tag, "CLIENT_STATUS_RECORD_END mNeedStop = "+ dialog.mNeedStop);

      // Record end is acted on when the engines finished, a stop was requested, or mFinishCode is
      // 2.
      if (isDialogShoundDissmiss || dialog.mNeedStop
          || dialog.mFinishCode == 2) {

        // When mErr is set the threads are not told to end; the flag is only reset for the next
        // record end.
        if (!dialog.mErr) {
          SndaRecognizeDlg.setHeaderText("正在识别...");
          Logger.log(dialog.Tag, "CLIENT_STATUS_RECORD_END mFinishCode = "
              + dialog.mFinishCode);
          if (dialog.mEngineMode == 1) {
            if (dialog.mOfflineRecognizeThread != null) {
              // Each thread used by the current mode is marked ended and given the same
              // mFinishCode, and a null thread is skipped.
              dialog.mOfflineRecognizeThread.setEnd(true);
              dialog.mOfflineRecognizeThread.finishCode = dialog.mFinishCode;
            }
          } else if (dialog.mEngineMode == 0) {
            if (dialog.mOnlineRecognizeThread != null) {
              dialog.mOnlineRecognizeThread.setEnd(true);
              dialog.mOnlineRecognizeThread.finishCode = dialog.mFinishCode;
            }
          } else if (dialog.mEngineMode == 2) {
            if (dialog.mOfflineRecognizeThread != null) {
              dialog.mOfflineRecognizeThread.setEnd(true);
              dialog.mOfflineRecognizeThread.finishCode = dialog.mFinishCode;
            }
            if (dialog.mOnlineRecognizeThread != null) {
              dialog.mOnlineRecognizeThread.setEnd(true);
              dialog.mOnlineRecognizeThread.finishCode = dialog.mFinishCode;
            }
          }
        } else {
          dialog.mErr = false;
        }
      } else {
        Logger.log(dialog.Tag,
            "CLIENT_STATUS_RECORD_END engine still running so just return");
        // Nothing follows the switch, so this return has the same effect as the break.
        return;
      }
      break;
    }
  }

}
