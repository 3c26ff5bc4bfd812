/*
 * Shows the settings screen as a sectioned list and applies the user's choices. The activity is
 * the delegate of SectionListAdapter: it supplies the section and row counts, header views and row
 * views, and it handles row taps. Settings are kept in the default SharedPreferences, several of
 * them under keys that end in the current user's id. Dialogs are created on demand from showDialog
 * ids and built on the parent activity, and some actions use the grandparent, so the screen
 * expects to run as a nested child activity. The update check runs in getNewAppTask, which parses
 * an XML reply into a Bundle that the update dialog and the downloader then use.
 */
package com.quararex.inote.lenovo.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lsf.account.PsAuthenServiceL;
import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.adapter.SectionListAdapter;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.util.AppUtil;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.LenovoLoginUtil;
import com.quararex.inote.lenovo.util.MaikuDownloader;
import com.quararex.inote.lenovo.util.UserTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;

public class SettingListActivity extends BaseListActivity implements
		SectionListAdapter.SectionListAdapterAdapterDelegate {

	/**
	 * Ids passed to showDialog. The two onCreateDialog overloads and onPrepareDialog switch on
	 * these values, so they must stay distinct.
	 */
	private final static int DIALOG_SHOW_AUTO_SYNC_BG = 1;

	private static final int DIALOG_LOGIN_OUT = 2;
	private static final int DIALOG_ABOUT = 3;
	private static final int DIALOG_UPDATE_APPLICATION = 4;
	private SectionListAdapter adapter;
	private LayoutInflater inflater;

	/**
	 * Row labels from the bg_sync_time resource. The picker dialog uses the chosen position to
	 * index timeListInt, so the array must not have more than five entries, and their order must
	 * match the minute values set in onCreate.
	 */
	private String[] timeList;
	private int[] timeListInt;

	/**
	 * These boxes are captured when their rows are built in viewForRowAtIndexPath. Row taps toggle
	 * them, which fires the listeners that write the preferences.
	 */
	private CheckBox pwdCheckBox;
	private CheckBox autoSyncCheckBox;
	private CheckBox syncWifiCheckBox;

	/**
	 * Label of the "check new version" row. getNewAppTask rewrites it while a check runs and
	 * restores it afterwards.
	 */
	private TextView newAppTextView;

	/**
	 * True from onPreExecute until onPostExecute of getNewAppTask, so checkNewAppAction never
	 * starts a second concurrent check.
	 */
	private boolean isUpdateCheck;

	/**
	 * The last toast shown. showToast cancels it before showing the next, so messages replace each
	 * other instead of queueing.
	 */
	private Toast mToast;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.setting_main);

		// The navigation sync button is hidden, although a click listener is still attached to it
		// below.
		findViewById(R.id.nav_sync_btn).setVisibility(View.INVISIBLE);

		TextView title = (TextView) findViewById(R.id.nav_title_label);

		title.setText(getString(R.string.menu_setting));

		inflater = LayoutInflater.from(this);
		adapter = new SectionListAdapter();
		// The delegate is set before the adapter is attached, because the adapter asks it for
		// counts and views as soon as the list lays out.
		adapter.delegate = this;
		getListView().setAdapter(adapter);
		// Rows show or hide their own btn_sep_line instead of using the list divider.
		getListView().setDivider(null);
		getListView().setOnItemClickListener(adapter.itemClickListener);

		timeList = getResources().getStringArray(R.array.bg_sync_time);
		// background sync intervals in minutes, one per bg_sync_time entry
		timeListInt = new int[5];
		// Index 0 keeps the default 0, which stands for the picker's first entry; the later
		// comment on startBgSyncAlarmService treats 0 as "never".
		timeListInt[1] = 15;
		timeListInt[2] = 30;
		timeListInt[3] = 60;
		timeListInt[4] = 24 * 60;
		ImageButton btn = (ImageButton) findViewById(R.id.nav_sync_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Inote.instance.startSyncByAction(
						SettingListActivity.this.getParent().getParent(),
						3);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds every row so that changes made in other screens (a password set, an account
		// switch) show when the user returns.
		adapter.notifyDataSetChanged();
		
		String psUserName = PsAuthenServiceL.getUserName(this);
		

		// Offline users are never checked. For an online user, the session is ended when the
		// system account has no user name, or when its name differs from Inote.lenovoUserName
		// ignoring case. For example, "Alice" against "alice" keeps the session. If lenovoUserName
		// is null, no logout happens here.
		if (!Inote.getCurrentUser().isOffLineUser()) {
			if (psUserName == null || "".equals(psUserName)) {
				Inote.instance.loginOut();
			} else if (Inote.lenovoUserName != null
					&& Inote.lenovoUserName.toLowerCase().equals(
							psUserName.toLowerCase()) == false) {
				Inote.instance.loginOut();
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Search goes to the hosting ActivityGroup when there is one, so the parent handles the
		// search UI.
		if (getParent() instanceof ActivityGroup) {
			return getParent().onSearchRequested();
		} else {
			return super.onSearchRequested();
		}
	}

	/**
	 * Five sections, as labelled in viewForHeaderInSection: 0 feedback, 1 account, 2 sync, 3
	 * security, 4 about.
	 */
	public int sectionCount() {
		return 5;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case DIALOG_SHOW_AUTO_SYNC_BG:
			dialog = new AlertDialog.Builder(getParent())
					.setItems(timeList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(SettingListActivity.this);
							// The key is per user and is the same one that section 2 row 2 reads
							// to show the current interval.
							String key = "background_sync_time"
									+ Inote.getUserSndaID();
							int lastTime = prefs.getInt(key, -1);
							int currentTime = timeListInt[which];
							// Storage, the row redraw and the alarm restart happen only when the
							// choice differs from the stored value. For example, a stored 60 with
							// 30 picked saves 30; picking 60 again does nothing.
							if (lastTime != currentTime) {
								prefs.edit().putInt(key, currentTime).commit();
								adapter.notifyDataSetChanged();
								// also for "never" (0), which cancels the alarm
								Inote.instance
										.startBgSyncAlarmService();
								// Which 0 is the "never" entry, so no category refresh is
								// broadcast when background sync is switched off.
								if (which != 0) {
									sendBroadcast(new Intent(
											"REFRESH_CATEGORY_LIST"));
								}
							}
						}
					}).create();
			break;

		case DIALOG_LOGIN_OUT:
			dialog = new AlertDialog.Builder(getParent()).setMessage(
					getString(R.string.login_out_tip)).setPositiveButton(
					R.string.sign_out, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the account settings screen of the external com.lenovo.lsf
							// package, then ends the local session. Both go through the
							// startActivity override below.
							Intent intent = new Intent();
							intent.setComponent(new ComponentName(
									"com.lenovo.lsf",
									"com.lenovo.lsf.account.PsUserSettingActivity"));
							startActivity(intent);
							Inote.instance.loginOut();
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_ABOUT:
			// The about view is inflated on the parent's context. LinkMovementMethod makes links
			// in the text clickable, and a tap elsewhere on the text dismisses the dialog.
			ScrollView scroll = (ScrollView) LayoutInflater
					.from(getParent())
					.inflate(R.layout.input_aboutus_view, null);
			((TextView) scroll.findViewById(R.id.about_text))
					.setMovementMethod(LinkMovementMethod.getInstance());
			((TextView) scroll.findViewById(R.id.about_text))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View dialog) {
							dismissDialog(DIALOG_ABOUT);
						}
					});
			// The title is the app name followed by " V" and the version name, for example "Name
			// V2.1".
			dialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.icon)
					.setTitle(
							getString(R.string.app_name) + " V"
									+ AppUtil.getAppVersionName(this)).setView(
							scroll).setPositiveButton(R.string.alert_ok, null)
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// The dialog object is reused after its first creation, so the about text is reset here
		// each time it is shown.
		case DIALOG_ABOUT:
			((TextView) dialog.findViewById(R.id.about_text))
					.setText(R.string.about_us);
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		// Only the update dialog is built here, and only when a Bundle is given; any other case
		// falls back to the framework.
		if (id == DIALOG_UPDATE_APPLICATION && args != null) {
			String newVersion = args.getString("new_version");
			return new AlertDialog.Builder(getParent()).setIcon(
					R.drawable.icon).setTitle(R.string.alert_title)
					.setMessage(
							getString(R.string.update_app_tip, newVersion))
					.setPositiveButton(R.string.app_update_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Setting this flag before the download starts makes
									// checkNewAppAction ignore taps while the download runs.
									Inote.newApplicationIsDownloading = true;
									// The downloader receives the whole Bundle that getNewAppTask
									// filled (download_url, new_version, save_path).
									MaikuDownloader.download("999", args,
											SettingListActivity.this);
								}
							})
					.setNegativeButton(R.string.not_save_note_btn_no,
							null).create();
		} else {
			return super.onCreateDialog(id, args);
		}
	}

	/**
	 * Section 3 gets a second "change password" row only when a stored password has exactly four
	 * characters. For example, "1234" gives 2 rows, while null or "12" gives 1. Sections outside 0
	 * to 4 report no rows.
	 */
	public int rowsInSection(int section) {

		if (section == 0 || section == 1) {
			return 1;
		} else if (section == 2) {
			return 4;
		} else if (section == 3) {
			String pwd = getCurrentPwd();
			boolean isOpen = pwd != null && pwd.length() == 4;
			return isOpen ? 2 : 1;
		} else if (section == 4) {
			return 3;
		}

		return 0;
	}

	public View viewForRowAtIndexPath(SectionListAdapter.IndexPath indexPath) {
		// A new view is inflated on every call, with no view reuse. Building a checkbox row also
		// replaces the matching CheckBox field.
		View view = null;
		if (indexPath.section == 0) {
			view = inflater.inflate(R.layout.setting_row, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(getString(R.string.feedback));
			text.setTypeface(Typeface.DEFAULT_BOLD);
			view.findViewById(R.id.cate_corner).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
		} else if (indexPath.section == 1) {
			view = inflater.inflate(R.layout.setting_row, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(Inote.getCurrentUser().isOffLineUser() ? getString(R.string.login)
					: getString(R.string.setting_change_account));
			view.findViewById(R.id.cate_corner).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
		} else if (indexPath.section == 2) {
			if (indexPath.row == 0) {
				view = inflater.inflate(R.layout.setting_row, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(getString(R.string.setting_immediately_syn));
				view.findViewById(R.id.cate_corner).setVisibility(
						View.VISIBLE);
			} else if (indexPath.row == 1) {
				view = inflater.inflate(R.layout.setting_row_checkbox, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(getString(R.string.setting_auto_syn));

				autoSyncCheckBox = (CheckBox) view
						.findViewById(R.id.setting_check);

				// Auto-sync uses a global "auto_save" key, not a per-user one, and defaults to on.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				boolean isAuto_Sync = prefs.getBoolean(
						"auto_save", true);
				autoSyncCheckBox.setChecked(isAuto_Sync);

				autoSyncCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// The listener flips the stored value instead of writing
								// isChecked. Because the box was initialised from the same
								// preference, each change keeps the box and the preference
								// matched.
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(SettingListActivity.this);
								boolean isAuto_Sync = prefs.getBoolean(
										"auto_save", true);
								prefs.edit()
										.putBoolean("auto_save",
												!isAuto_Sync).commit();
							}
						});
			} else if (indexPath.row == 2) {
				view = inflater.inflate(R.layout.setting_row, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(getString(R.string.setting_syn_step));
				TextView detailtext = (TextView) view
						.findViewById(R.id.detailtext);
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				String key = "background_sync_time"
						+ Inote.getUserSndaID();
				// On first display, 60 minutes is stored as the default interval.
				int currentTime = prefs.getInt(key, -1);
				if (currentTime == -1) {
					currentTime = 60;
					prefs.edit().putInt(key, currentTime).commit();
				}
				// This maps the stored minutes back to a label index; a value not in the table
				// falls back to index 0. For example, 60 gives index 3, shown as timeList[3].
				int index = 0;
				for (int i = 0; i < timeListInt.length; i++) {
					if (timeListInt[i] == currentTime) {
						index = i;
						break;
					}
				}

				if (index != timeListInt.length - 1 && index != 0) {
					detailtext.setText(timeList[index]);
				} else {
					detailtext.setText(timeList[index]);
				}
			} else if (indexPath.row == 3) {
				view = inflater.inflate(R.layout.setting_row_checkbox, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(getString(R.string.setting_syn_only_wifi));

				syncWifiCheckBox = (CheckBox) view
						.findViewById(R.id.setting_check);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// Wi-Fi-only sync is stored per user and defaults to on. The listener below flips
				// the stored value in the same way as auto-sync.
				String keyPre = "wifi_sync_only_prefix"
						+ Inote.getUserSndaID();
				boolean syncWifi = prefs.getBoolean(keyPre, true);
				syncWifiCheckBox.setChecked(syncWifi);

				syncWifiCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(SettingListActivity.this);
								String keyPre = "wifi_sync_only_prefix"
										+ Inote.getUserSndaID();
								boolean syncWifi = prefs.getBoolean(keyPre,
										true);
								prefs.edit().putBoolean(keyPre, !syncWifi)
										.commit();
							}
						});

				// The last row of the sync section hides its separator.
				view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
			}
		} else if (indexPath.section == 3) {
			if (indexPath.row == 0) {
				view = inflater.inflate(R.layout.setting_row_checkbox, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(getString(R.string.setting_local_pwd));

				pwdCheckBox = (CheckBox) view.findViewById(R.id.setting_check);
				String pwd = getCurrentPwd();
				// The switch shows as on only when a four-character password is stored, the same
				// test rowsInSection uses.
				boolean isOpen = pwd != null && pwd.length() == 4;
				pwdCheckBox.setChecked(isOpen);

				pwdCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Checking starts the new-password flow. Unchecking opens the
								// close flow only for online users, so for offline users
								// unchecking has no effect here.
								if (isChecked) {
									openPwdSettingHandler();
								} else {
									if (!Inote.getCurrentUser().isOffLineUser()) {
										PwdSettingActivity
												.showForClose(getParent());
									}
								}
							}
						});
				// When the change-password row is absent, this row is the last one in the section
				// and drops its separator.
				if (rowsInSection(3) == 1) {
					view.findViewById(R.id.btn_sep_line).setVisibility(
							View.GONE);
				}
			} else if (indexPath.row == 1) {
				view = inflater.inflate(R.layout.setting_row, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(getString(R.string.setting_chang_local_pwd));
				view.findViewById(R.id.cate_corner).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
			}
		} else if (indexPath.section == 4) {
			view = inflater.inflate(R.layout.setting_row, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			if (indexPath.row == 0) {
				TextView detailtext = (TextView) view
						.findViewById(R.id.detailtext);
				text.setText(getString(R.string.setting_version));
				detailtext.setText(AppUtil.getAppVersionName(this));
			} else if (indexPath.row == 1) {
				TextView detailtext = (TextView) view
						.findViewById(R.id.detailtext);
				text.setText(getString(R.string.lenote_weibo));
				detailtext
						.setText(getString(R.string.lenote_weibo_detail));
			} else if (indexPath.row == 2) {
				// The reference is kept so that getNewAppTask can show progress text on this row.
				newAppTextView = text;
				newAppTextView
						.setText(getString(R.string.check_new_version_btn_title));
				view.findViewById(R.id.cate_corner).setVisibility(
						View.VISIBLE);
			}
		}
		return view;
	}

	public View viewForHeaderInSection(int section) {
		View view = inflater.inflate(R.layout.setting_header, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		if (section == 0) {
			text.setText(getString(R.string.research));
		} else if (section == 1) {
			// The header appends the system account name, or the "experienced user" label for
			// offline users.
			String userName = PsAuthenServiceL.getUserName(this);
			if (Inote.getCurrentUser().isOffLineUser()) {
				userName = getString(R.string.setting_experienced_user);
			}
			text.setText(getString(R.string.setting_account) + userName);
		} else if (section == 2) {
			text.setText(getString(R.string.setting_syn_setting));
		} else if (section == 3) {
			text.setText(getString(R.string.setting_security_setup));
		} else if (section == 4) {
			text.setText(getString(R.string.setting_about));
		} else {
			text.setText("Section " + section);
		}
		return view;
	}

	/**
	 * Tapping a checkbox row toggles its box, which runs the same listener as touching the box
	 * itself. Section 1 starts a login for offline users and opens the account page for everyone
	 * else.
	 */
	public void itemSelectedAtIndexPath(SectionListAdapter.IndexPath indexPath) {
		if (indexPath.section == 0) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		} else if (indexPath.section == 1) {
			if (Inote.getCurrentUser().isOffLineUser()) {
				LenovoLoginUtil lgu = new LenovoLoginUtil(getParent()
						.getParent(), false, 3);
				lgu.loginLenovoAction();
			} else {
				PsAuthenServiceL.showAccountPage(getParent().getParent(),
						getResources().getString(R.string.lenovo_rid));
			}

		} else if (indexPath.section == 2) {
			if (indexPath.row == 0) {
				Inote.instance
						.startSyncByAction(getParent().getParent(),
								3);
			} else if (indexPath.row == 1) {
				autoSyncCheckBox.setChecked(!autoSyncCheckBox.isChecked());

			} else if (indexPath.row == 2) {

				showDialog(DIALOG_SHOW_AUTO_SYNC_BG);
			} else if (indexPath.row == 3) {
				syncWifiCheckBox.setChecked(!syncWifiCheckBox.isChecked());
			}
		} else if (indexPath.section == 3) {
			if (indexPath.row == 0) {
				pwdCheckBox.setChecked(!pwdCheckBox.isChecked());
			} else if (indexPath.row == 1) {
				PwdSettingActivity.showForUpdate(getParent());
			}
		} else if (indexPath.section == 4) {
			if (indexPath.row == 0) {
				showDialog(DIALOG_ABOUT);
			} else if (indexPath.row == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://weibo.example/noteapp"));
				startActivity(intent);
			} else {
				checkNewAppAction();
			}
		}
	}

	private void openPwdSettingHandler() {
		// Offline users cannot set a password. Resetting the box fires its listener with false,
		// which takes the offline branch and does nothing more.
		if (Inote.getCurrentUser().isOffLineUser()) {
			showToast(getString(R.string.setting_tip_function));
			pwdCheckBox.setChecked(false);
		} else {
			PwdSettingActivity.showForNew(getParent());
		}
	}

	/**
	 * The password is stored under "key_" plus the user id. The result is null when none is set.
	 */
	public String getCurrentPwd() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String strPre = "key_"
				+ Inote.getUserSndaID();
		return prefs.getString(strPre, null);
	}

	// 检查客户端更新
	public void checkNewAppAction() {
		// With no connection, the user gets an error toast. Otherwise a check starts only if none
		// is running and no update download is in progress.
		if (!Inote.isConnected()) {
			showToast(getString(R.string.connection_error));
		} else if (!isUpdateCheck
				&& Inote.newApplicationIsDownloading == false) {
			new getNewAppTask().execute();
		}
	}

	public void showToast(String text) {
		if (mToast != null)
			mToast.cancel();
		mToast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG);
		mToast.show();
	}

	/**
	 * onPreExecute marks a check as running. doInBackground returns 0 only when the server reports
	 * an update, having filled updateBundle; every other outcome returns -1. onPostExecute then
	 * shows the update dialog or a "not found" toast.
	 */
	public class getNewAppTask extends UserTask<Void, Void, Integer> {
		private Bundle updateBundle;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			isUpdateCheck = true;
			newAppTextView.setText(getString(R.string.start_check_new_version_tip));
		}

		@Override
		public Integer doInBackground(Void... params) {
			InputStream in = null;
			try {
				boolean hasUpdate = false;
				String newVersion = "";
				// ".0" is appended to the version name, so "2.1" is sent as "2.1.0".
				String urlStr = "https://api.note.example/clientupdate.ashx?ClientType=lenotephone&CurrentVersion="
						+ AppUtil.getAppVersionName(SettingListActivity.this)
						+ ".0";
				URL url = new URL(urlStr);

				URLConnection conn = url.openConnection();
				HttpURLConnection httpUrlConnection = (HttpURLConnection) conn;
				int reponseCode = httpUrlConnection.getResponseCode();
				// Any status other than 200 skips parsing and ends with -1.
				if (reponseCode == HttpURLConnection.HTTP_OK) {
					updateBundle = new Bundle();
					in = httpUrlConnection.getInputStream();
					XmlPullParser xmlParser = Xml.newPullParser();
					xmlParser.setInput(in, "UTF-8");
					int parserEvent = xmlParser.getEventType();
					// The loop walks the XML events. It reads NeedUpdate on UpdateResult (only the
					// exact string "true" counts), the value attribute of FileUrl as download_url,
					// and the value attribute of CurrentVersion as new_version. Other tags are
					// ignored.
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						switch (parserEvent) {
						case XmlPullParser.START_TAG:
							if ("UpdateResult".equals(xmlParser.getName())) {
								int attributeCount = xmlParser
										.getAttributeCount();
								for (int i = 0; i < attributeCount; i++) {
									String key = xmlParser.getAttributeName(i);
									if ("NeedUpdate".equals(key)) {
										String value = xmlParser
												.getAttributeValue(i);
										hasUpdate = "true".equals(value);
									}
								}
							} else if ("FileUrl".equals(xmlParser.getName())) {
								int attributeCount = xmlParser
										.getAttributeCount();
								for (int i = 0; i < attributeCount; i++) {
									String key = xmlParser.getAttributeName(i);
									if ("value".equals(key)) {
										String value = xmlParser
												.getAttributeValue(i);
										updateBundle.putString(
												"download_url",
												value);
									}
								}
							} else if ("CurrentVersion".equals(xmlParser
									.getName())) {
								int attributeCount = xmlParser
										.getAttributeCount();
								for (int i = 0; i < attributeCount; i++) {
									String key = xmlParser.getAttributeName(i);
									if ("value".equals(key)) {
										String value = xmlParser
												.getAttributeValue(i);
										newVersion = value;
										updateBundle.putString(
												"new_version",
												newVersion);
									}
								}
							}
							break;
						}
						parserEvent = xmlParser.next();
					}// end while

					// Without NeedUpdate="true", the result is -1 even when a URL and a version
					// were parsed.
					if (hasUpdate) {
						File file = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ "maiku/cache/.file/update");
						if (!file.exists()) {
							file.mkdirs();
						}
						String fileName = "lenote_" + newVersion + ".tmp";
						// The name is accepted only if it has no path parts. For example, version
						// "1.2" gives "lenote_1.2.tmp", whose name is unchanged, while "../x"
						// reduces to "x.tmp" and returns -1.
						if (!fileName.equals(new File(fileName).getName())) {
							return -1;
						}
						file = IOUtil
								.getExternalFile("maiku/cache/.file/update/"
										+ fileName);
						// Any earlier file at the save path is deleted, so the download writes a
						// fresh file.
						updateBundle.putString(
								"save_path", file.getPath());
						if (file.exists()) {
							file.delete();
						}
						return 0;
					}
				}// end if
			} catch (Exception e) {
				// Network and parse failures are only logged and then fall through to -1.
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Inote.isLoadNewVersion is cleared after every attempt, whatever the result.
				Inote.isLoadNewVersion = false;
			}
			return -1;
		}// end doInBackground

		public void onPostExecute(Integer result) {
			// Nothing touches the UI once the activity is finishing; in that case the label and
			// isUpdateCheck are not reset.
			if (isFinishing() == false) {
				if (result.intValue() == 0) {
					showDialog(DIALOG_UPDATE_APPLICATION, updateBundle);
				} else if (result.intValue() == -1) {
					showToast(getString(R.string.new_version_not_found_tip));
				}
				newAppTextView
						.setText(getString(R.string.check_new_version_btn_title));
				isUpdateCheck = false;
			}
		}
	}

	public void startActivity(Intent intent) {
		// Every startActivity call from this screen, including those in the dialogs and row taps,
		// clears MaiKuSyncService.needLock first.
		MaiKuSyncService.needLock = false;
		super.startActivity(intent);
	}
}
