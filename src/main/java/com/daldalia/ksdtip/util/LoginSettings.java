package com.daldalia.ksdtip.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login screen's ticks that outlive the app: auto login and the accepted agreement.
 * Kept in preferences of their own, which a sign-in without "remember password" does not clear.
 */
public final class LoginSettings {
    private static final String KEY_AUTO_LOGIN = "autologin";
    private static final String KEY_AGREEMENT = "agreement";
    private static SharedPreferences preferences;

    private LoginSettings() {
    }

    /** Called by the application as it starts. */
    public static void init(Context context) {
        preferences = context.getSharedPreferences("login_settings", Context.MODE_PRIVATE);
    }

    public static boolean isAutoLogin() {
        return preferences.getBoolean(KEY_AUTO_LOGIN, false);
    }

    public static void setAutoLogin(boolean autoLogin) {
        preferences.edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).apply();
    }

    public static boolean isAgreementAccepted() {
        return preferences.getBoolean(KEY_AGREEMENT, false);
    }

    public static void setAgreementAccepted(boolean accepted) {
        preferences.edit().putBoolean(KEY_AGREEMENT, accepted).apply();
    }
}
