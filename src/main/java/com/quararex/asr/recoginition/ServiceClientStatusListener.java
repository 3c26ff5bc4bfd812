/*
 * Service counterpart of the dialog status handler: it maps status codes onto SndaRecognizeService
 * and its static recording state, and forwards events to the static mAsrListener instead of
 * updating views. It first works out whether the engines selected by mEngineMode are done, then
 * switches on type. Errors 0 and 1 stop recording and report the stored error. Timeout 2 stops
 * recording and sets mFinishCode to 2. Code 7 starts recognition and notifies the listener, and 8
 * tells the listener recording stopped before the recognize threads are marked ended.
 */
package com.quararex.asr.recoginition;

import android.util.Log;

import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.listener.TimeoutListener;

final class ServiceClientStatusListener implements TimeoutListener {
  private SndaRecognizeService service;

  ServiceClientStatusListener(SndaRecognizeService svc) {
    service = svc;
  }

  @Override
  public final void onTimeout(int type) {
    // For an mEngineMode outside 0 to 2 this stays false, so only the not-recording checks,
    // mNeedStop or a finish code of 2 can reach the finishing branches.
    boolean isDialogShoundDissmiss = false;
    if (SdkState.enabled) {
      Log.w("debug", "onClientStatusChange in && status = " + type);
    }
    // engine mode: 0 online, 1 offline, 2 online and offline
    if (service.mEngineMode == 1) {
      isDialogShoundDissmiss = service.isOfflineEngineFinished();
    } else if (service.mEngineMode == 0) {
      isDialogShoundDissmiss = service.isOnlineEngineFinished();
    } else if (service.mEngineMode == 2) {
      isDialogShoundDissmiss = service.isOfflineEngineFinished()
          && service.isOnlineEngineFinished();
    }

    boolean isEngineStillRunng = true;
    if (SdkState.enabled) {
      Log.w("debug", "isDialogShoundDissmiss = " + isDialogShoundDissmiss);
      Log.w("debug", "isEngineStillRunng = " + isEngineStillRunng);
      Log.w("debug", "mNeedStop = " + service.mNeedStop);
    }

    switch (type) {
    case 0:
      // Acts when the engines finished or recording already stopped; for example, offline mode
      // with recording still on and the engine busy does nothing.
      if (isDialogShoundDissmiss || !SndaRecognizeService.bIsRecording) {
        if (SndaRecognizeService.bIsRecording) {
          SndaRecognizeService.bIsRecording = !SndaRecognizeService.bIsRecording;
        }
        if (SndaRecognizeService.mRecordThread != null) {
          // Unlike case 2, setStop is called without first checking isFinished.
          SndaRecognizeService.mRecordThread.setStop(true);
          SndaRecognizeService.mRecordThread = null;
        }
        service.sendError(SndaRecognizeService.mSndaError);
      }
      break;
    case 1:
      if (isDialogShoundDissmiss || !SndaRecognizeService.bIsRecording) {
        if (SndaRecognizeService.bIsRecording) {
          SndaRecognizeService.bIsRecording = !SndaRecognizeService.bIsRecording;
        }
        if (SndaRecognizeService.mRecordThread != null) {
          SndaRecognizeService.mRecordThread.setStop(true);
          SndaRecognizeService.mRecordThread = null;
        }
        service.sendError(SndaRecognizeService.mSndaError);
      }
      break;
    case 2:
      if (SdkState.enabled) {
        Logger.log(service.Tag, "time out in ...");
      }
      if (SndaRecognizeService.bIsRecording) {
        SndaRecognizeService.bIsRecording = !SndaRecognizeService.bIsRecording;
      }
      if (SndaRecognizeService.mRecordThread != null) {
        if (!SndaRecognizeService.mRecordThread.isFinished()) {
          SndaRecognizeService.mRecordThread.setStop(true);
        }
        SndaRecognizeService.mRecordThread = null;
      }
      // A finish code of 2 makes case 8 end the recognize threads even while engines still run and
      // no stop was requested.
      service.mFinishCode = 2;
      break;
    case 3:
      if (service.mNeedStop) {
        // service.mIsLast is used as the last flag here.
        service.sendResult(service.mRecognizerResult, service.mIsLast);
      }
      break;
    case 4:
      service.sendResult(service.mRecognizerResult, service.mIsLast);
      if (isDialogShoundDissmiss || service.mNeedStop) {
        if (SndaRecognizeService.mRecordThread != null) {
          if (!SndaRecognizeService.mRecordThread.isFinished()) {
            SndaRecognizeService.mRecordThread.setStop(true);
          }
          SndaRecognizeService.mRecordThread = null;
        }
      }
      break;
    case 5:
      // Each listener call is guarded because mAsrListener may be null.
      if (SndaRecognizeService.mAsrListener != null) {
        SndaRecognizeService.mAsrListener.onMicLevelChange(service.mVolume);
      }
      break;
    case 6:
      if (isDialogShoundDissmiss) {
        if (SndaRecognizeService.mAsrListener != null) {
          Logger.log(service.Tag,
              "CLIENT_STATUS_RECORD_END mNeedStop = onRecognizeStop msg send");
          SndaRecognizeService.mAsrListener.onRecognizeCancel();
        }
        service.sendError(SndaRecognizeService.mSndaError);
        service.sendResult(service.mRecognizerResult, service.mIsLast);
        // CancelRecognize runs only after the error and the final result have been sent.
        service.CancelRecognize();
      }
      break;
    case 7:
      // Recognition is started before the listener hears onRecognizeStart.
      service.startRecognizeTask(service.mOnlineRecordQueue,
          service.mOfflineRecordQueue, service.mFinishCode, service.mEngineMode);
      if (SndaRecognizeService.mAsrListener != null) {
        SndaRecognizeService.mAsrListener.onRecognizeStart();
      }
      break;
    case 8:
      // record end
      if (SndaRecognizeService.mAsrListener != null) {
        Logger.log(service.Tag, "CLIENT_STATUS_RECORD_END mNeedStop = "
            + service.mNeedStop + "onRecognizeStop msg send");
        SndaRecognizeService.mAsrListener.onRecognizeStop();
      }

      Logger.log(service.Tag, "CLIENT_STATUS_RECORD_END mNeedStop = "
          + service.mNeedStop);
      // Unlike the dialog version, mErr is not checked, so the threads are ended whenever this
      // condition holds.
      if (isDialogShoundDissmiss || service.mNeedStop
          || service.mFinishCode == 2) {
        Logger.log(service.Tag, "CLIENT_STATUS_RECORD_END mFinishCode = "
            + service.mFinishCode);
        if (service.mEngineMode == 1) {
          if (service.mOfflineRecognizeThread != null) {
            service.mOfflineRecognizeThread.setEnd(true);
            service.mOfflineRecognizeThread.finishCode = service.mFinishCode;
          }
        } else if (service.mEngineMode == 0) {
          if (service.mOnlineRecognizeThread != null) {
            service.mOnlineRecognizeThread.setEnd(true);
            service.mOnlineRecognizeThread.finishCode = service.mFinishCode;
          }
        } else if (service.mEngineMode == 2) {
          if (service.mOfflineRecognizeThread != null) {
            service.mOfflineRecognizeThread.setEnd(true);
            service.mOfflineRecognizeThread.finishCode = service.mFinishCode;
          }
          if (service.mOnlineRecognizeThread != null) {
            service.mOnlineRecognizeThread.setEnd(true);
            service.mOnlineRecognizeThread.finishCode = service.mFinishCode;
          }
        }
      } else {
        Logger.log(service.Tag,
            "CLIENT_STATUS_RECORD_END engine still running so just return");
        // Nothing follows the switch, so this return has the same effect as the break.
        return;
      }
      break;
    }
  }

}
