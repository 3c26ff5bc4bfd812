/*
 * Acts as the entry screen for account settings: it sets up analytics, records the caller's rid
 * and source, and on every resume sends the user on to the account page or the login page. Whether
 * a user name is cached decides which page opens. The activity finishes itself right away, so it
 * never stays on the back stack.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

/**
 * Lenovo 联想用户入口：已登录时打开账户页面，否则打开登录页面
 */

public class PsUserSettingActivity extends Activity {

    /**
     * Kept static so onResume can forward the rid given in the launching intent.
     */
    private static String rid = null;
    private static String source = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the tracker only once, because this screen may not be the first to use it.
        if (!AnalyticsTracker.getInstance().isTrackerInitialized()) {
            AnalyticsTracker.getInstance().initialize(this);
        }
        AnalyticsTracker.getInstance().setUserId(PsAuthenServiceL.getUserId(this));
        final Intent intent = getIntent();
        rid = intent.getStringExtra("rid");
        source = intent.getStringExtra("source");
        ToolUtil.setSource(source);
    }

    @Override
    protected void onResume() {
        AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        AnalyticsTracker.getInstance().trackResume(PsUserSettingActivity.this);
        String username = PsPushUserData.getValue(this,"LenovoUser",
                "UserName");
        Intent intent;
        // A cached user name counts as logged in; the login status itself is not checked.
        if(username != null){
            intent = new Intent(this,MyAccountActivity.class);
            intent.putExtra("rid", rid);
            // REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
            // stacking a new one.
            intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            startActivity(intent);
            PsUserSettingActivity.this.finish();
        } else {
            intent = new Intent(this, PsLoginActivity.class);
            intent.putExtra("rid", rid);
            intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            startActivity(intent);
            PsUserSettingActivity.this.finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded after super.onPause so every pause, including the one from the immediate
        // finish, is reported.
        AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        AnalyticsTracker.getInstance().trackPause(PsUserSettingActivity.this);
    }
}
