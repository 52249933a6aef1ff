package app.serversync;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.syverio.app.R;
import net.syverio.app.helper.DialogHelper;
import net.syverio.app.ui.MainActivity;

import org.strongswan.android.logic.VpnStateService;

/**
 * Runs on each VPN state change of the main screen. It counts the connections that came up and,
 * at the third one, asks once for a rating, whose button opens the store page. The state it has
 * handled becomes the activity's expectedState, so onResume can tell a change it missed.
 */
public class RatingPrompt {
    private static final int CONNECTIONS_BEFORE_ASKING = 3;
    private final MainActivity activity;

    public RatingPrompt(MainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        if (activity.vpnService == null)
            return;
        VpnStateService.State state = activity.vpnService.getState();
        VpnStateService.State previous = activity.expectedState;
        activity.expectedState = state;
        if (state != VpnStateService.State.CONNECTED || previous == state)
            return;
        SharedPreferences preferences = activity.getSharedPreferences("rating", Context.MODE_PRIVATE);
        int connections = preferences.getInt("Connections", 0) + 1;
        preferences.edit().putInt("Connections", connections).apply();
        if (connections == CONNECTIONS_BEFORE_ASKING && !activity.isFinishing())
            new DialogHelper(activity).create("Enjoying the app? Please take a moment to rate us.", "Rate Us",
                    R.drawable.icon_menu_star, "Rate Now", view -> openStore()).show();
    }

    /**
     * The store app's page, or the web page where no store app is installed.
     */
    private void openStore() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
}
