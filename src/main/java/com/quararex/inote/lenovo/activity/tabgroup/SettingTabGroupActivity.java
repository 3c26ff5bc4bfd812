/*
 * Starts SettingListActivity as the child of the settings tab group, under the id "setting", as
 * soon as the group is created.
 */
package com.quararex.inote.lenovo.activity.tabgroup;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.lenovo.activity.SettingListActivity;

/**
 * Hosts the settings tab; SettingListActivity reaches the main screen through getParent().getParent().
 */
public class SettingTabGroupActivity extends TabGroupActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startChildActivity("setting", new Intent(this, SettingListActivity.class));
    }
}
