/*
 * Collects one or more new tag names in a text field and stores them. Save splits the text on
 * commas and adds a Tag for each piece before finishing, while Cancel just finishes. The keyboard
 * is raised when the screen is created and hidden in onPause so it does not stay up after the
 * screen goes away. TagChooseActivity requeries its tag list on resume, which is how tags saved
 * here reach it.
 */
package com.quararex.inote.lenovo.activity.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.BaseActivity;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.Tag;
import com.quararex.inote.lenovo.util.UIUtil;

public class TagEditActivity extends BaseActivity {
	private EditText tagEditText;
	TagEditActivity context= this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_edit_activity);

		tagEditText = (EditText)findViewById(R.id.tag_edit_text);
		
		findViewById(R.id.tag_edit_save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tagEditString = tagEditText.getText().toString();
				// Empty or whitespace-only input shows a toast and keeps the screen open without
				// saving anything.
				if (tagEditString == null || tagEditString.trim().length() <= 0) {
					Toast.makeText(context, getString(R.string.note_tag_empty_tip),  Toast.LENGTH_LONG).show();
					return;
				}
				
				// Pieces are not trimmed, so "a, b" adds "a" and " b" as given.
				String[] addtags = tagEditString.split(",");
				
				for (String string : addtags) {
					MaiKuStorageV2.addTag(new Tag(string));
				}
				
				finish();
			}
		});
		
		findViewById(R.id.tag_edit_tag_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		UIUtil.popKeyboardWithEditText(tagEditText, context);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UIUtil.hideKeyboardWithEditText(tagEditText, context);
	}
	
	public static void show(Context context) {
		Intent dialogIntent = new Intent();
		dialogIntent.setClass(context, TagEditActivity.class);
		context.startActivity(dialogIntent);
	}
}
