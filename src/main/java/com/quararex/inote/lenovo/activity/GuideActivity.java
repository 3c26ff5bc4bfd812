/*
 * Shows a full-screen guide chosen by the "guide_for" intent extra and closes when that view is
 * tapped; the static show method starts it with the record guide.
 */
package com.quararex.inote.lenovo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.quararex.inote.lenovo.R;

public class GuideActivity extends BaseActivity {
    public static final int GUIDE_STT = 0;
    public static final int GUIDE_RECORD = 1;

    /**
     * Any tap on the guide view closes the screen.
     */
    View.OnClickListener handlerClickLisenter = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    GuideActivity.this.finish();
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// A missing extra defaults to GUIDE_STT, which inflates no view here; only GUIDE_RECORD does,
	// and the null check below skips the listener otherwise.
	int guide_for = getIntent().getIntExtra("guide_for", GUIDE_STT);
	View guideView = null;
	if (guide_for == GUIDE_RECORD) {
	    guideView = LayoutInflater.from(this).inflate(R.layout.guide_for_record, null);
	}
	setContentView(guideView);

	if (guideView != null) {
	    guideView.setOnClickListener(handlerClickLisenter);
	}
    }

    /**
     * Shows the record guide, the one guide with a layout.
     */
    public static void show(Context context) {
	Intent intent = new Intent();
	intent.setClass(context, GuideActivity.class);
	intent.putExtra("guide_for", GUIDE_RECORD);
	context.startActivity(intent);
    }
}
