package net.syverio.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import net.syverio.app.util.DataProtect;

/**
 * The app's stored state in its own SharedPreferences file: the device identity from the backend,
 * the notification token, the purchase, the launch count, the intro flag and the AppSettings values
 * that the startup sync stores. RatingPrompt keeps its state in a "rating" file of its own.
 */
public class TodayPreferenceManager {
    private static final String PREF_NAME = "net.syverio.app.preferences";
    private final SharedPreferences preferences;

    /**
     * The settings of the sync reply's AppSettings object, stored under their own names.
     */
    public enum AppSetting {
        FreeVpnTime, ShowAdsOnConnect, ShowAdsOnDisConnect, IsTrialEnable, SendConnectingErrorLog,
        LoadAdsRetryCount, ShowAdsOnStartup, ShowAdsOnForeground, ShowAdsOnStartupTV,
        StartupAdsLaunchCount, InAppReview
    }

    public TodayPreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getAppSetting_Bool(AppSetting setting) {
        return preferences.getBoolean(setting.name(), false);
    }

    public int getAppSetting_Int(AppSetting setting) {
        return preferences.getInt(setting.name(), 0);
    }

    public void setAppSetting_Bool(AppSetting setting, boolean value) {
        preferences.edit().putBoolean(setting.name(), value).apply();
    }

    public void setAppSetting_Int(AppSetting setting, int value) {
        preferences.edit().putInt(setting.name(), value).apply();
    }

    /**
     * The id the backend gave this device on device/sync, 0 until then. It is also the support id.
     */
    public int DeviceID() {
        return preferences.getInt("DeviceId", 0);
    }

    public void setDeviceID(int id) {
        preferences.edit().putInt("DeviceId", id).apply();
    }

    public String getDeviceGUID() {
        return preferences.getString("DeviceGuid", null);
    }

    public void setDeviceGUID(String guid) {
        preferences.edit().putString("DeviceGuid", guid).apply();
    }

    public String getNotificationToken() {
        return preferences.getString("NotificationToken", null);
    }

    public void setNotificationToken(String token) {
        preferences.edit().putString("NotificationToken", token).apply();
    }

    /**
     * Stores a verified purchase: the plan index and the backend's still-encrypted code for it.
     */
    public void setPurchase(int index, String key) {
        preferences.edit().putInt("PurchaseIndex", index).putString("PurchaseKey", key).apply();
    }

    /**
     * Premium only while the stored purchase code decrypts to the stored plan index.
     */
    public boolean isPremium() {
        String key = preferences.getString("PurchaseKey", null);
        return String.valueOf(preferences.getInt("PurchaseIndex", -1)).equals(DataProtect.decrypt(key));
    }

    /**
     * Counts this launch and returns the new count.
     */
    public int Launch() {
        int count = getLaunch() + 1;
        preferences.edit().putInt("LaunchCount", count).apply();
        return count;
    }

    public int getLaunch() {
        return preferences.getInt("LaunchCount", 0);
    }

    /**
     * IntroActivity stores true once the intro has been seen or skipped.
     */
    public void setFirstTimeLaunch(boolean introShown) {
        preferences.edit().putBoolean("IntroShown", introShown).apply();
    }

    public boolean isIntroShown() {
        return preferences.getBoolean("IntroShown", false);
    }

    /**
     * Whether analytics collection is on; it is on unless turned off.
     */
    public boolean getAnalyticsValue() {
        return preferences.getBoolean("AnalyticsEnabled", true);
    }

    /**
     * When the current connection came up (milliseconds, as the connection timer counts), 0 if
     * none was stored.
     */
    public long getConnectStartTime() {
        return preferences.getLong("ConnectStartTime", 0L);
    }

    public void setConnectStartTime(long time) {
        preferences.edit().putLong("ConnectStartTime", time).apply();
    }
}
