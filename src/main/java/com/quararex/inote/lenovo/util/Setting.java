/*
 * Reads and writes the signed-in user's token and sndaid in the private "settings" preferences. It
 * also picks a date-time pattern that matches the device's 12- or 24-hour setting.
 */
package com.quararex.inote.lenovo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.quararex.inote.lenovo.model.User;

import java.text.SimpleDateFormat;

/**
 * 应用程序的共享信息
 */
public class Setting {

    public static void setUser(Context context, User user) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A null user is stored as "-1" in both fields. This is the same value getUser returns
        // when either key is missing, so the signed-out state looks alike both ways.
        if (user == null) {
            sp.edit()
                    .putString("token", "-1")
                    .putString("sndaid", "-1").commit();
        } else {
            sp.edit()
                    .putString("token",
                            user.getToken())
                    .putString("sndaid",
                            user.getSndaID()).commit();
        }
    }

    public static User getUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        String sndaid = sp.getString("sndaid", null);
        User user = new User();
        // If either key is missing, both fields become "-1", so a half-written pair never yields a
        // mixed user.
        if (token == null || sndaid == null) {
            user.setSndaID("-1");
            user.setToken("-1");
        } else {
            user.setSndaID(sndaid);
            user.setToken(token);
        }
        return user;
    }

    public static SimpleDateFormat getSystemDateFormat(Context context) {
        SimpleDateFormat dateFormat = null;
        String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        // Only the value "12" selects the 12-hour pattern; null or anything else falls back to
        // 24-hour. With KK the hour runs 0 to 11, so in an English locale 13:05 shows as PM01:05
        // and 12:30 as PM00:30.
        if ("12".equals(timeFormat)) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd aKK:mm");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
        return dateFormat;
    }
}
