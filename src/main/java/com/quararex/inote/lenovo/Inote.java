/*
 * Application-wide object that holds the signed-in user, starts and stops the sync service,
 * schedules a repeating background sync alarm and shows toast messages for the rest of the app.
 * onCreate stores the static instance first, because the static helpers (isConnected,
 * getCurrentUser and the preference lookups) all reach the app through it. Sync is requested three
 * ways: startSync and startSyncByAuto check the user, the default category and the auto_save
 * preference, while startSyncByAction reacts to a user tap. Per-user preference keys end with the
 * user's SndaID, so the current user must be loadable before any sync or alarm setup.
 */
package com.quararex.inote.lenovo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.quararex.inote.lenovo.activity.WelcomeActivity;
import com.quararex.inote.lenovo.api.Consts;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.User;
import com.quararex.inote.lenovo.util.LenovoLoginUtil;
import com.quararex.inote.lenovo.util.Setting;
import com.quararex.inote.lenovo.util.StringUtil;

import java.io.File;

public class Inote extends Application {

    public static String appPath; // 记录app的所在手机路径
    public static boolean needUpdateApp = false; // 如果有更新版本，该变量为true
    public static String newVersion; // 新版本号
    public static String needUpdateAppURL; // 更新app的地址
    public static String lenovoUserName;
    public static boolean needreshowUpdateAppAlert = false; // 是否需要重新弹出更新App提示窗口
    public static long selectCategoryID = 0; // 主界面选中的分类ID
    public static boolean newApplicationIsDownloading = false; // 记录新版本程序是否正在下载过程中
    /**
     * Cached current user. getCurrentUser fills it lazily from Setting, and setUser writes both
     * Setting and this field so the two agree.
     */
    private static User user;
    public static String userAgent;
    public static boolean isLoadNewVersion;

    /**
     * Explicit intent naming MaiKuSyncService. The same object is passed to startService and
     * stopService, so stopSync targets the service these calls started.
     */
    private Intent syncIntent; // 用于启动同步service的intent

    private BroadcastReceiver screenLockReceiver; // 屏幕关闭事件的广播接受者

    /**
     * Last toast shown. It is cancelled before a new one appears, so a new message replaces the
     * old one instead of waiting behind it.
     */
    private Toast mToast;

    public static Inote instance;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the Application, which
     * is the main thread, so showToast may be called from any thread.
     */
    final Handler handler = new Handler() {// Toast message的handler

        @Override
		public void handleMessage(Message msg) {
            if (mToast != null) {
                mToast.cancel();
            }

            mToast = Toast.makeText(Inote.this.getBaseContext(),
                    msg.getData().getString("msg"), Toast.LENGTH_LONG);
            mToast.show();

        }

    };

    @Override
    public void onCreate() {

        super.onCreate();
        // Only the first instance is kept. It must be set before startBgSyncAlarmService below,
        // which reads preferences and the user through it.
        if (instance == null) {
            instance = this;
        }

        syncIntent = new Intent("android.intent.action.SYNC", null, this,
                MaiKuSyncService.class);

        // 注册监听屏幕锁屏的receiver
        screenLockReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // 屏幕关闭后标记需要解锁
                MaiKuSyncService.needLock = true;
            }

        };

        // Each screen-off event sets MaiKuSyncService.needLock, the same flag openAttachFile sets
        // after opening a viewer.
        registerReceiver(screenLockReceiver, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));

        // 将后台同步的alarmservice启动起来
        startBgSyncAlarmService();

        // 获取联想帐号
        lenovoUserName = PsAuthenServiceL.getUserName(this);

    }

    @Override
    public void onTerminate() {

        // 删除注册的事件接受者
        unregisterReceiver(screenLockReceiver);

        super.onTerminate();
    }

    /**
     * Returns true only when an active network exists and reports itself available. A null active
     * network gives false.
     */
    public static boolean isConnected() {
        boolean flag = true;
        try {
            ConnectivityManager cManager = (ConnectivityManager) instance
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cManager.getActiveNetworkInfo() != null
                    && cManager.getActiveNetworkInfo().isAvailable()) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
        }

        return flag;
    }

    /**
     * 启动同步服务
     */
    public void startSync() {

        // 更新appwidget
        sendBroadcast(new Intent("com.sdo.note.widget_reload"));

        // 首先判断用户是否是离线帐号
        if (user == null || user.isOffLineUser()) {
            syncLocalFinish();// 该广播接收者用来刷新主界面
            return;
        }

        // The settings checks run only once a default category exists. A null category, or one
        // with ID 0, goes straight to endStartSyncService, which still applies the Wi-Fi rule.
        Category categoryData = MaiKuStorageV2.getDefaultCategory();

        // 默认收藏夹未建立时直接启动同步
        if (categoryData == null || categoryData.get_ID() == 0) {

            endStartSyncService();// 启动进行同步

            return;
        }

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // auto_save counts as true when it was never set, so a fresh setup syncs automatically.
        boolean isAuto_Sync = preferences.getBoolean("auto_save", true);
        if (isAuto_Sync) {

            endStartSyncService();

        } else {
            syncLocalFinish();// 该广播接收者用来刷新主界面
            return;
        }
    }

    /**
     * 后台同步时启动同步服务
     */
    public void startSyncByAuto() {

        // Unlike startSync, this path starts the service with an isByAuto extra instead of
        // syncIntent, and it checks Wi-Fi itself rather than calling endStartSyncService.
        sendBroadcast(new Intent("com.sdo.note.widget_reload"));
        // 首先判断用户是否是离线帐号
        if (user != null && !user.isOffLineUser()) {

            Category categoryData = MaiKuStorageV2.getDefaultCategory();

            // 默认收藏夹未建立时直接启动同步
            if (categoryData != null && categoryData.get_ID() != 0) {

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                boolean isAuto_Sync = preferences.getBoolean("auto_save", true);
                if (isAuto_Sync) {
                    // 如果设置了仅wifi，需要在wifi下才同步

                    String wifiKey = "wifi_sync_only_prefix"
                            + getUserSndaID();
                    // The key is per account. For example, SndaID "u1" gives
                    // "wifi_sync_only_prefixu1". A missing key counts as false here, so this path
                    // syncs on any network unless the user opted in.
                    boolean isWifiOnly = preferences.getBoolean(wifiKey, false);
                    if (isWifiOnly) {
                        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        Boolean isWifi = manager.getNetworkInfo(
                                ConnectivityManager.TYPE_WIFI)
                                .isConnectedOrConnecting();

                        if (!isWifi) {
                            showToast(getString(R.string.sync_only_with_wifi_unavailable));

                            return;
                        }
                    }

                    Intent intent = new Intent(this, MaiKuSyncService.class);
                    intent.putExtra("isByAuto", true);
                    startService(intent);

                } else {
                    // 往广播接收者发布信息，由接收者更新界面
                    syncLocalFinish();// 该广播接收者用来刷新主界面

                    return;
                }
            } else {

                endStartSyncService();// 启动进行同步

            }

        } else {
            // 往广播接收者发布信息，由接收者更新界面
            syncLocalFinish();// 该广播接收者用来刷新主界面

            return;
        }
    }

    /**
     * Used by the paths that skip the service because the user is offline or auto_save is off, so
     * the main screen still gets its refresh signal.
     */
    private void syncLocalFinish() {// 该方法用来向接收者发信息，更新主界面

        Intent i = new Intent("com.sdo.note.sync");
        i.putExtra("key", "servie_end");
        sendBroadcast(i);
    }

    /**
     * 手动点击同步时启动同步服务
     */
    public void startSyncByAction(Activity activity, int loginDialogID) {

        // 首先判断网络连接情况
        if (!Inote.isConnected()) {

            // Without a network nothing else runs, not even the analytics event or the widget
            // refresh.
            showToast(getString(R.string.connection_error));

        } else {

            /** 统计：同步事件 */
            AnalyticsTracker.getInstance().trackEvent("Sync", "Sync", null, 0);
            // 更新appwidget
            sendBroadcast(new Intent("com.sdo.note.widget_reload"));
            // 首先判断用户是否是离线帐号
            if (user == null || user.isOffLineUser()) {
                // 离线帐号走联想帐号登录流程
                new LenovoLoginUtil(activity, false, loginDialogID)
                        .loginLenovoAction();
            } else {
                // An offline user goes through the login helper with the caller's dialog ID.
                // Otherwise manual sync starts the service directly, without the Wi-Fi-only check
                // done in endStartSyncService.
                startService(syncIntent);
            }
        }
    }

    /**
     * 最终启动同步服务
     */
    public void endStartSyncService() {
        // 如果设置了仅wifi，需要在wifi下才同步
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(instance);
        String wifiKey = "wifi_sync_only_prefix"
                + getUserSndaID();
        // A missing per-user key counts as Wi-Fi only here, so a user who never changed the
        // setting syncs only on Wi-Fi through this path.
        boolean isWifiOnly = preferences.getBoolean(wifiKey, true);
        if (isWifiOnly) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // isConnectedOrConnecting also accepts a Wi-Fi link that is still being set up.
            boolean isWifi = manager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

            if (!isWifi) {

                showToast(getString(R.string.sync_only_with_wifi_unavailable));
                return;
            }
        }

        startService(syncIntent);

    }

    /**
     * 停止同步服务
     */
    public void stopSync() {
        stopService(syncIntent);
    }

    /**
     * Clears the stored and cached user first, then stops sync, opens the welcome screen and
     * broadcasts the logout action. A later getCurrentUser reloads whatever Setting now holds.
     */
    public void loginOut() {
        setUser(null);
        stopSync();
        WelcomeActivity.show(getApplicationContext());
        sendBroadcast(new Intent("com.sdo.note.loginout"));
    }

    /**
     * Setting is written before the static field, so a later lazy load in getCurrentUser reads the
     * same value.
     */
    public void setUser(User user) {
        Setting.setUser(this, user);
        Inote.user = user;
    }

    public static User getCurrentUser() {
        if (user == null) {
            user = Setting.getUser(instance);
        }
        return user;
    }

    /**
     * Both helpers go through getCurrentUser, so they load the stored user if none is cached yet.
     */
    public static String getUserToken() {
        return getCurrentUser().getToken();
    }

    public static String getUserSndaID() {
        return getCurrentUser().getSndaID();
    }

    public void openAttachFile(File file, Context context) {

        // A null, missing or zero-length file is ignored with no message.
        if (file != null && file.exists() && file.length() != 0) {

            Uri uri = Uri.fromFile(file);
            String result = file.getName();

            // The suffix is the text after the last dot: "a.b.aac" gives "aac", and a name with no
            // dot gives an empty suffix.
            int lastIndex = result.lastIndexOf(".");
            String fileSuffix = "";
            if (lastIndex == -1) {
                fileSuffix = "";
            } else {
                fileSuffix = result.substring(lastIndex + 1);
            }

            String mineType = null;

            // These three suffixes are looked up in Consts.nameAndMine. All others go to the
            // platform MimeTypeMap, both lookups using the lowercased suffix.
            if ("3gpp".equals(fileSuffix) || "aac".equals(fileSuffix)
                    || "mpo".equals(fileSuffix)) {
                mineType = Consts.nameAndMine.get(fileSuffix.toLowerCase());
            } else {
                mineType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(fileSuffix.toLowerCase());
            }

            if (StringUtil.hasText(mineType)) {
                // 在意图中增加“NoNeedEditOperation”标记
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("NoNeedEditOperation", true);
                intent.setDataAndType(uri, mineType);
                try {
                    context.startActivity(intent);
                    // needLock is set only when a viewer was found. If none exists, the catch
                    // shows a toast instead.
                    MaiKuSyncService.needLock = true;
                } catch (ActivityNotFoundException e) {
                    showToast(getString(R.string.activity_not_find));
                    e.printStackTrace();
                }
            } else {
                showToast(getString(R.string.alert_not_support_file));
            }

        }
    }

    public void showToast(String str) {
        // The text travels in the Bundle under "msg", which handleMessage reads back.
        Message msg = new Message();
        Bundle b = new Bundle();// 存放数据
        b.putString("msg", str);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * The request code and the intent together identify the PendingIntent, so each call to
     * startBgSyncAlarmService builds a matching one.
     */
    private static final int SERVICE_REQUEST_CODD = 0;

    /**
     * 按用户设置的间隔启动后台同步的重复闹钟
     */
    public void startBgSyncAlarmService() {
        // 如果是离线帐号，直接返回
        if (getCurrentUser().isOffLineUser()) {
            // Offline users return before the cancel below, so no alarm is set or cleared for
            // them.
            return;
        }

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent serviceIntent = new Intent(getApplicationContext(),
                MaiKuSyncService.class);
        // Rebuilding the same PendingIntent and cancelling it first drops any alarm set earlier,
        // so repeated calls leave at most one alarm.
        PendingIntent mAlarmSender = PendingIntent.getService(
                getApplicationContext(), SERVICE_REQUEST_CODD, serviceIntent, 0);

        // 先取消重复提醒
        am.cancel(mAlarmSender);

        // 从配置项查询当前用户的同步时间
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(instance);

        String key = "background_sync_time"
                + getUserSndaID();

        // The value is stored per user in minutes. -1 means never set and becomes 60. 0 means no
        // background sync: the method returns after the cancel, leaving no alarm.
        int timeBgSync = preferences.getInt(key, -1);
        // 默认后台同步时间是一个小时同步一次
        if (timeBgSync == -1) {

            timeBgSync = 60;

        } else if (timeBgSync == 0) {
            // 如果选择不同步，就不给后台服务启动的时间间隔
            return;
        }

        // The interval is in milliseconds, so 60 minutes gives 60*60*1000 = 3,600,000. With
        // ELAPSED_REALTIME, a trigger time of 0 is already past, so the first run fires at once,
        // and the alarm does not wake a sleeping device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, timeBgSync
                * 60 * 1000, mAlarmSender);
    }

}
