/*
 * Builds a dialog from an inflated layout resource rather than the platform's stock layout,
 * finding every view by resource name through PsLoginActivity.getIdentifier. The setters fill the
 * title, message, custom content and two buttons on the held view tree, and each returns the
 * builder for chaining. create then makes a platform AlertDialog, shows it and attaches the view
 * tree. The builder listens for both buttons itself, dismisses the dialog and then forwards the
 * click to the caller's listener, so create must have run before a click can dismiss anything.
 */
package com.lenovo.lsf.account.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lsf.account.PsLoginActivity;

public class AlertDialogBuilder implements OnClickListener {

	/**
	 * Set only by create and stays null until then; onClick uses it to dismiss the dialog that is
	 * showing.
	 */
	private AlertDialog alertDialog;
	private View mainView;
	private LayoutInflater layoutInflater;
	private Context mContext;

	private LinearLayout topPanel;
	private LinearLayout contentPanel;
	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;

	private OnClickListener positiveOnClickListener;
	private OnClickListener negativeOnClickListener;

	/**
	 * Defaults to false, so unless setCancelable(true) is called, the dialog is created
	 * non-cancelable and the back key will not close it.
	 */
	private boolean mCancelable = false;

	public AlertDialogBuilder(Context context) {
		this.mContext = context;
		initViews();

	}

	private void initViews() {
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout params come from the addContentView call in
		// create.
		mainView = layoutInflater.inflate(PsLoginActivity.getIdentifier(
				mContext, "layout", "alert_dialog_holo"), null);
		topPanel = (LinearLayout) mainView.findViewById(PsLoginActivity
				.getIdentifier(mContext, "id", "topPanel"));
		contentPanel = (LinearLayout) mainView.findViewById(PsLoginActivity
				.getIdentifier(mContext, "id", "contentPanel"));
		titleView = (TextView) mainView.findViewById(PsLoginActivity
				.getIdentifier(mContext, "id", "alertTitle"));
		messageView = (TextView) mainView.findViewById(PsLoginActivity
				.getIdentifier(mContext, "id", "message"));
		positiveButton = (Button) mainView
				.findViewById(PsLoginActivity.getIdentifier(mContext, "id",
						"dialog_button_ok"));
		negativeButton = (Button) mainView
				.findViewById(PsLoginActivity.getIdentifier(mContext, "id",
						"dialog_button_cancel"));
		// Both buttons route to this builder instead of the caller's listeners, so it can dismiss
		// the dialog before forwarding the click.
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	public AlertDialogBuilder setTitle(int resId) {
		if (titleView != null) {
			titleView.setText(resId);
			// The title panel is made visible whenever a title is set; otherwise it keeps the
			// visibility the layout gives it.
			topPanel.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public AlertDialogBuilder setTitle(CharSequence title) {
		if (titleView != null) {
			titleView.setText(title);
			topPanel.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public AlertDialogBuilder setMessage(int resId) {
		if (messageView != null) {
			messageView.setText(resId);
		}
		return this;
	}

	public AlertDialogBuilder setMessage(CharSequence message) {
		if (messageView != null) {
			messageView.setText(message);
		}
		return this;
	}

	public AlertDialogBuilder setView(View view) {
		if (view != null) {
			// Hiding the message panel lets the custom view take its place. A null view changes
			// nothing, and each further call adds another child to the same frame.
			contentPanel.setVisibility(View.GONE);
			FrameLayout frameLayout = (FrameLayout) mainView
					.findViewById(PsLoginActivity.getIdentifier(mContext, "id",
							"custom"));
			frameLayout.addView(view);
		}
		return this;
	}

	public AlertDialogBuilder setPositiveButton(int resId, OnClickListener l) {
		if (positiveButton != null) {
			positiveButton.setText(resId);
			positiveButton.setVisibility(View.VISIBLE);
			// The listener may be null; the button still shows, and a click then only dismisses.
			positiveOnClickListener = l;
		}
		return this;
	}

	public AlertDialogBuilder setPositiveOnClickListener(CharSequence text,
			OnClickListener l) {
		if (positiveButton != null) {
			positiveButton.setText(text);
			positiveButton.setVisibility(View.VISIBLE);
			positiveOnClickListener = l;
		}
		return this;
	}

	public AlertDialogBuilder setNegativeButton(int resId, OnClickListener l) {
		if (negativeButton != null) {
			negativeButton.setText(resId);
			negativeButton.setVisibility(View.VISIBLE);
			negativeOnClickListener = l;
		}
		return this;
	}

	public AlertDialogBuilder setNegativeButton(CharSequence text,
			OnClickListener l) {
		if (negativeButton != null) {
			negativeButton.setText(text);
			negativeButton.setVisibility(View.VISIBLE);
			negativeOnClickListener = l;
		}
		return this;
	}

	public AlertDialogBuilder setCancelable(boolean cancelable) {
		this.mCancelable = cancelable;
		return this;
	}

	public AlertDialog create() {
		// Each call makes a new dialog and replaces the reference that onClick dismisses; the view
		// tree is attached only after show.
		alertDialog = new AlertDialog.Builder(mContext).create();
		alertDialog.setCancelable(mCancelable);
		alertDialog.show();
		alertDialog.addContentView(mainView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return alertDialog;
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// Button ids are resolved again by name and compared with the clicked view's id; a view
		// matching neither is ignored.
		if (id == PsLoginActivity.getIdentifier(mContext, "id",
				"dialog_button_ok")) {

			// The dismiss runs before the caller's listener, so the listener sees the dialog
			// already closed.
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			if (positiveOnClickListener != null)
				positiveOnClickListener.onClick(positiveButton);
		} else if (id == PsLoginActivity.getIdentifier(mContext, "id",
				"dialog_button_cancel")) {
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			if (negativeOnClickListener != null)
				negativeOnClickListener.onClick(negativeButton);
		}

	}

}
