/*
 * Lets the user send a feedback message and a contact address to a remote endpoint. Tapping submit
 * runs checkFeedBack, which stops at the first invalid field with a toast and otherwise fills a
 * new Feedback. FeedbackTask then posts it off the main thread behind a spinner dialog. The task
 * reports its outcome as a string, where two fixed markers mean no connection or failure, and
 * onPostExecute turns that string into one toast. Every toast goes through showToast, which keeps
 * a single Toast in mToast.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.model.Feedback;
import com.quararex.inote.lenovo.util.AppUtil;
import com.quararex.inote.lenovo.util.HttpManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Id that showDialog and dismissDialog pass to onCreateDialog, which builds the dialog for it.
     */
    private static final int DIALOG_LOADING = 0;
    private Button backButton = null;
    private Button submitButton = null;

    private EditText fbDescEdit = null;
    private EditText fbContactEdit = null;
    private Toast mToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.feedback_layout);
	initView();
    }

    private void initView() {
	backButton = (Button) findViewById(R.id.nav_back_btn);
	backButton.setOnClickListener(this);
	submitButton = (Button) findViewById(R.id.action_left_btn2);
	submitButton.setOnClickListener(this);
	fbDescEdit = (EditText) findViewById(R.id.editText1);
	fbContactEdit = (EditText) findViewById(R.id.editText2);;

    }

    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.nav_back_btn:
	    finish();
	    break;
	case R.id.action_left_btn2:
	    Feedback fb = new Feedback();
	    // Only checkFeedBack fills the Feedback, so an invalid form never starts a task.
	    if (checkFeedBack(fb)) {
		new FeedbackTask().execute(new Feedback[] { fb });
	    }
	    break;
	default:
	    finish();
	}
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
	Dialog dialog = null;
	switch (id) {
	case DIALOG_LOADING:
	    ProgressDialog progressDialog = new ProgressDialog(this);
	    dialog = progressDialog;
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage(getString(R.string.feedback_loading_tip));
	    // The user cannot back out while the post runs; onPostExecute dismisses the dialog on
	    // every outcome.
	    progressDialog.setCancelable(false);
	    break;
	default:
	    dialog = super.onCreateDialog(id, args);
	    break;
	}
	return dialog;
    }

    private class FeedbackTask extends AsyncTask<Feedback, Integer, String> {

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    showDialog(DIALOG_LOADING);
	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    dismissDialog(DIALOG_LOADING);
	    // Any result other than the two markers counts as success, whatever
	    // HttpManager.executeRequest returned.
	    if ("no connected".equals(result)) {
		showToast(getString(R.string.connection_error));
	    } else if ("submit failed".equals(result)) {
		showToast(getString(R.string.feedback_failed_tip));
	    } else {
		showToast(getString(R.string.thank_for_feedback));
		// Only a sent message closes the screen; after a failure the typed text stays to retry.
		FeedbackActivity.this.finish();
	    }
	}

	@Override
	protected String doInBackground(Feedback... params) {
	    String ret = null;
	    try {
		JSONObject data = params[0].feedbackToJson();
		HttpPost feedbackHttpPost = new HttpPost(
			"https://help.service.example/Feedback/Post");
		feedbackHttpPost.setHeader("User-agent", Inote.userAgent);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// The whole Feedback JSON goes as one form field named data, URL-encoded in UTF-8.
		postParams.add(new BasicNameValuePair("data", data.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams,
			HTTP.UTF_8);
		feedbackHttpPost.setEntity(entity);
		ret = HttpManager.executeRequest(feedbackHttpPost);
	    } catch (JSONException e) {
		ret = "submit failed";
		e.printStackTrace();
	    } catch (UnsupportedEncodingException e) {
		ret = "submit failed";
		e.printStackTrace();
	    } catch (Exception e) {
		// Only an exception whose message is exactly "no connected" maps to the connection marker;
		// every other failure becomes "submit failed".
		if ("no connected".equals(e.getMessage())) {
		    ret = "no connected";
		} else {
		    ret = "submit failed";
		}
		e.printStackTrace();
	    }
	    return ret;
	}

    }

    private void showToast(String info) {
	// Cancelling the previous toast lets a new message replace it at once instead of queueing
	// behind it.
	if (mToast != null) {
	    mToast.cancel();
	}
	mToast = Toast.makeText(this, info, Toast.LENGTH_LONG);
	mToast.show();
    }

    private boolean checkFeedBack(Feedback fb) {
	String fb_desc = fbDescEdit.getText().toString();
	// Checks run in the order description, contact, then contact characters; a field of only
	// whitespace, such as "   ", counts as blank.
	if (fb_desc.trim().length() <= 0) {
	    showToast(getString(R.string.feedback_null));
	    return false;
	}
	String contact = fbContactEdit.getText().toString();
	if (contact.trim().length() <= 0) {
	    showToast(getString(R.string.feedback_contact_hint));
	    return false;
	}
	if (isConSpeCharacters(contact.trim())) {
	    showToast(getString(R.string.feedback_contact_contains_illegal_characters_tip));
	    return false;
	}
	// The download source is appended in parentheses, so "Crashes on save" becomes "Crashes on
	// save(X)", where X is what AppUtil.getAppDownloadSource returns. The contact is checked
	// trimmed but stored as typed.
	fb.setDesc(fb_desc + "(" + AppUtil.getAppDownloadSource(this) + ")");
	fb.setEmail(contact);
	return true;
    }

    // strips all allowed characters; anything left over is illegal
    private boolean isConSpeCharacters(String query) {
	query = query.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\.*@*\\s*",
		"");
	if (query.length() == 0) {
	    return false;
	}
	return true;
    }

}
