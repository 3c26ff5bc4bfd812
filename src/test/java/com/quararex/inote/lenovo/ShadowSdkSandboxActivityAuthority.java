/*
 * Answers the platform's static SDK-sandbox activity check through a Robolectric shadow that
 * ignores its context and intent and always returns false, so an ActivityGroup can start its child
 * activities under test without a system context.
 */
package com.quararex.inote.lenovo;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's ActivityThread has no system context, which SDK 35's check for SDK-sandbox
 * activities reads when an ActivityGroup starts a child (LocalActivityManager.startActivity).
 * No intent of this app is one: the check answers no. Registered in robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
