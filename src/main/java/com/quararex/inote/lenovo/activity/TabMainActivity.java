/*
 * Builds the main screen's tab bar at runtime. Each addTab call inflates an indicator and records
 * the Intent of its tab group under a string tag. The add-note button is moved out of its place in
 * the layout into the bar, so it sits between the category and tag indicators. setCurrentTab
 * starts or brings back a group through the local activity manager, shows its decor view in the
 * content frame, and marks the matching indicator. Sync starts when the screen is created, and a
 * login that arrives through onNewIntent returns to the notes tab and syncs again.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.tabgroup.CategoryTabGroupActivity;
import com.quararex.inote.lenovo.activity.tabgroup.NoteListTabGroupActivity;
import com.quararex.inote.lenovo.activity.tabgroup.SearchTabGroupActivity;
import com.quararex.inote.lenovo.activity.tabgroup.SettingTabGroupActivity;
import com.quararex.inote.lenovo.activity.tabgroup.TagListTabGroupActivity;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: a bar of tab items, each showing its tab group below it, and in the middle of
 * the bar the button that opens a new note.
 */
public class TabMainActivity extends BaseActivityGroup {

	/**
	 * True between onCreate and onDestroy; it is static, so one value is shared by every instance.
	 */
	public static boolean isRuning = false;

	/**
	 * Id for showDialog; onCreateDialog answers it with a progress dialog that is indeterminate
	 * and cannot be cancelled.
	 */
	private static final int DIALOG_LOGIN = 3;

	private FrameLayout tabContent;

	private LinearLayout tabItems;

	/**
	 * Maps a tag to the Intent that starts that tab's group; setCurrentTab looks it up by the same
	 * tag that the indicator carries.
	 */
	private final Map<String, Intent> tabIntents = new HashMap<String, Intent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRuning = true;
		setContentView(R.layout.main_tab_vertical);
		tabContent = (FrameLayout) findViewById(R.id.tabHost);
		tabItems = (LinearLayout) findViewById(R.id.tab_items);
		addTab("notes", R.string.tab_bar_diary, R.drawable.tabitem1, NoteListTabGroupActivity.class);
		addTab("category", R.string.tab_bar_category, R.drawable.tabitem2, CategoryTabGroupActivity.class);
		// The button is detached from its parent first, because a view that already has a parent
		// cannot be added to another group. Adding it at this point places it after the category
		// indicator.
		View addButton = findViewById(R.id.add_note_bg);
		((ViewGroup) addButton.getParent()).removeView(addButton);
		tabItems.addView(addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NoteEditActivity.show(TabMainActivity.this, 0, 0);
			}
		});
		addTab("tag", R.string.tab_bar_tag, R.drawable.tabitem3, TagListTabGroupActivity.class);
		addTab("search", R.string.menu_search, R.drawable.search_icon, SearchTabGroupActivity.class);
		addTab("setting", R.string.tab_bar_setting, R.drawable.tabitem4, SettingTabGroupActivity.class);
		// This call must come after the addTab calls, because setCurrentTab reads the intents they
		// stored.
		setCurrentTab("notes");
		// A start from showForLogin calls startSync; any other start calls startSyncByAuto.
		if (getIntent().getBooleanExtra("login", false)) {
			Inote.instance.startSync();
		} else {
			Inote.instance.startSyncByAuto();
		}
	}

	/**
	 * The order of addTab calls sets the order in the bar. The tag set on the indicator is what
	 * setCurrentTab compares to mark the selected item.
	 */
	private void addTab(final String tag, int label, int icon, Class<?> group) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_horizontal, tabItems, false);
		((ImageView) indicator.findViewById(R.id.btn_image)).setImageResource(icon);
		((TextView) indicator.findViewById(R.id.btn_title)).setText(label);
		indicator.setTag(tag);
		indicator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentTab(tag);
			}
		});
		tabItems.addView(indicator);
		tabIntents.put(tag, new Intent(this, group));
	}

	/**
	 * Shows the tab's group, started once and kept by the local activity manager. A started group's
	 * window is attached before it resumes, so that what it refreshes then is drawn.
	 */
	public void setCurrentTab(String tag) {
		Activity started = getLocalActivityManager().getActivity(tag);
		tabContent.removeAllViews();
		if (started != null) {
			tabContent.addView(started.getWindow().getDecorView());
		}
		// Each call passes the same stored Intent for a tag, so an already running group is
		// brought back rather than built again.
		Window window = getLocalActivityManager().startActivity(tag, tabIntents.get(tag));
		if (started == null) {
			tabContent.addView(window.getDecorView());
		}
		// Only children with a tag are indicators; the add-note button has none and keeps its
		// look. For example, setCurrentTab("tag") selects the fourth child, the one after the
		// button, and clears the background of the others by setting it to 0.
		for (int i = 0; i < tabItems.getChildCount(); i++) {
			View item = tabItems.getChildAt(i);
			if (item.getTag() != null) {
				item.setSelected(tag.equals(item.getTag()));
				item.setBackgroundColor(item.isSelected() ? 0xFF263238 : 0);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only an intent carrying the login extra switches to the notes tab and starts a full
		// sync; other new intents leave the screen as it is.
		if (intent.getBooleanExtra("login", false)) {
			setCurrentTab("notes");
			Inote.instance.startSync();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is checked on every resume, so coming back while the lock is due opens the password
		// screen in decrypt mode.
		if (checkNeedShowLockActivity()) {
			PwdSettingActivity.showForDecrypt(this);
		}
	}

	@Override
	protected void onDestroy() {
		isRuning = false;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_LOGIN) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.sync_logining));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The lock screen is due when the sync service asks for it (the screen went off, the app was
	 * left) and the signed-in user has set a local password.
	 */
	public static boolean checkNeedShowLockActivity() {
		// The password is stored per user in the default preferences, under "key_" plus the user's
		// id. A missing key gives null here.
		String pwd = PreferenceManager.getDefaultSharedPreferences(Inote.instance)
				.getString("key_" + Inote.getUserSndaID(), null);
		return MaiKuSyncService.needLock && StringUtil.hasText(pwd);
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, TabMainActivity.class);
		// NEW_TASK lets a context that is not an activity start the screen, and CLEAR_TOP removes
		// activities above an existing main screen in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void showForLogin(Context context) {
		Intent intent = new Intent(context, TabMainActivity.class);
		// The login extra makes onCreate or onNewIntent call startSync.
		intent.putExtra("login", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every start from this activity clears needLock first, so checkNeedShowLockActivity is
		// false on the next resume unless the flag is set again elsewhere.
		MaiKuSyncService.needLock = false;
		super.startActivity(intent);
	}
}
