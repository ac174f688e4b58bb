/*
 * Holds app-wide static state: the stored licence flag, the content server address, device
 * identity and a mode integer. setIapValid and checkLicense share the flag through the "license"
 * preferences file. setIapValid takes no Context, so it depends on appContext, which an earlier
 * prefs call captured. When no prefs call has run yet, it parks the value in pendingIapValid until
 * prefs next runs. mode lives only in memory and starts at 0 in each new process.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Pro licence, server address, device identity and the opening mode of the single-quiz screens.
 * The licence is the Play purchase of "versione_pro": ProUpgradeFragment calls setIapValid after
 * verifying it, and the result is kept in the app's preferences.
 */
public class LicenseManager {

    /** System property holding the address of the content server (a POST endpoint). */
    public static final String SERVER_URL_PROPERTY = "quiz.server.url";

    private static final String PREFS_NAME = "license";
    private static final String KEY_IAP_VALID = "iap_valid";

    private static Context appContext;
    private static Boolean pendingIapValid;
    private static int mode;

    public static String getServerUrl() {
        // The default address is used only when the system property is unset.
        return System.getProperty(SERVER_URL_PROPERTY, "http://127.0.0.1:8080/");
    }

    // online asks for an up-to-date answer. The only licence is the verified purchase, whose
    // result setIapValid stores, so both forms read the stored result.
    public static boolean checkLicense(Context context, boolean online) {
        // Returns false until a verification has stored true.
        return prefs(context).getBoolean(KEY_IAP_VALID, false);
    }

    public static void setIapValid(boolean valid) {
        if (appContext == null) {
            // No context seen yet: written by the next call that brings one.
            pendingIapValid = valid;
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_IAP_VALID, valid).apply();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unknown version and is returned only when the package itself can't
            // be found.
            return 0;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // The "download" value the single-quiz screens save and restore with their instance state.
    public static void setMode(int download) {
        mode = download;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Each read through here records the application context, which later lets setIapValid write
     * directly. It also flushes any parked value first, so the read sees it. Example:
     * setIapValid(true) before any context leaves pending = true. The next checkLicense writes
     * true, clears pending and returns true.
     */
    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pendingIapValid != null) {
            prefs.edit().putBoolean(KEY_IAP_VALID, pendingIapValid).apply();
            pendingIapValid = null;
        }
        return prefs;
    }
}
