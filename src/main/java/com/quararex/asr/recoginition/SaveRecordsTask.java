/*
 * Background task that parses the dialog's recognition result and saves it as compare text off the
 * UI thread. Any exception is printed and swallowed, and the task returns null.
 */
package com.quararex.asr.recoginition;

import android.os.AsyncTask;

import com.quararex.asr.recoginition.function.Logger;

public final class SaveRecordsTask extends AsyncTask {
  private SndaRecognizeDlg dialog;

  public SaveRecordsTask(SndaRecognizeDlg dlg) {
    dialog = dlg;
  }

  private Void saveRecord() {
    Logger.log(dialog.Tag, "SaveAsrRecordsTask in...");
    try {
      dialog.saveCompareText(dialog.parseResult());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected final Object doInBackground(Object... params) {

    return saveRecord();
  }

}
