package net.syverio.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Small checks and formatting shared by the screens.
 */
public class Common {
    private static final String PLAY_STORE = "com.android.vending";

    /**
     * True when the app was installed from the Play Store.
     */
    public static boolean verifyInstallerId(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return PLAY_STORE.equals(installer);
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isInternetAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The navigation bar stays at the bottom on tablets (smallest width 600 dp and more) and in
     * portrait; a phone in landscape has it on a side.
     */
    public static boolean isSystemBarOnBottom(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean canMove = metrics.widthPixels != metrics.heightPixels && configuration.smallestScreenWidthDp < 600;
        return !canMove || metrics.widthPixels < metrics.heightPixels;
    }

    /**
     * Minutes as hours and minutes, e.g. 90 gives "01:30" and 605 gives "10:05".
     */
    public static String convertMinuteToTimeString(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
