/*
 * Widens AsyncTask's protected callbacks to public and gives them empty defaults, except
 * doInBackground, which subclasses must supply.
 */
package com.quararex.inote.lenovo.util;

import android.os.AsyncTask;

/**
 * The screens' background task: an AsyncTask whose steps are public, so the screens override them
 * as public methods.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@Override
	public void onPreExecute() {
	}

	@Override
	public abstract Result doInBackground(Params... params);

	@Override
	public void onPostExecute(Result result) {
	}

	@Override
	public void onCancelled() {
	}
}
