package status;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.TextView;

import net.syverio.app.R;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.ui.MainActivity;

import org.strongswan.android.logic.VpnStateService;

/**
 * Shows the state of MainActivity.vpnService on the main screen: the status, hint and button
 * texts, the status colour and the connection time. The time counts from connectStartTime, which
 * is stored, so a new main screen goes on counting a connection that is still up. start()
 * refreshes the screen every second while the activity lives.
 */
public class StatusManager {
    private static final long REFRESH_MS = 1000;
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView buttonState;
    private TextView hint;
    private Chronometer connectionTime;

    public StatusManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Finds the views of the layout in use and shows the current state.
     */
    public void initialize() {
        status = activity.findViewById(R.id.txtStatus);
        buttonState = activity.findViewById(R.id.txtButtonState);
        hint = activity.findViewById(R.id.lblStatus);
        connectionTime = activity.findViewById(R.id.txtConnectionTime);
        refresh();
    }

    public void start() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                refresh();
                handler.postDelayed(this, REFRESH_MS);
            }
        }, REFRESH_MS);
    }

    /**
     * Refreshes the screen at once (every caller passes a delay of 0).
     */
    public void update(int delay) {
        refresh();
    }

    private void refresh() {
        if (status == null)
            return;
        VpnStateService service = activity.vpnService;
        VpnStateService.State state = service == null ? VpnStateService.State.DISABLED : service.getState();
        boolean failed = service != null && service.getErrorState() != VpnStateService.ErrorState.NO_ERROR;
        TodayPreferenceManager preferences = activity.appPreferences;
        if (state == VpnStateService.State.CONNECTED) {
            show("Connected", "Your connection is protected", "Disconnect", Color.parseColor("#2ECC71"));
            if (activity.connectStartTime == 0) {
                // A start time from an earlier boot lies ahead of the clock and is not taken.
                long stored = preferences.getConnectStartTime();
                activity.connectStartTime = stored > 0 && stored <= SystemClock.elapsedRealtime() ? stored : SystemClock.elapsedRealtime();
                preferences.setConnectStartTime(activity.connectStartTime);
            }
            connectionTime.setBase(activity.connectStartTime);
            connectionTime.start();
            return;
        }
        if (state == VpnStateService.State.CONNECTING)
            show(failed ? "Connection failed" : "Connecting...", failed ? "Check your connection and try again" : "Please wait",
                    "Cancel", Color.parseColor(failed ? "#E74C3C" : "#F39C12"));
        else
            show("Disconnected", failed ? "The last connection failed" : "Tap to connect", "Connect", Color.parseColor("#E74C3C"));
        // Until the service is bound the state is unknown, so a stored start time stays.
        if (service != null) {
            activity.connectStartTime = 0;
            if (preferences.getConnectStartTime() != 0)
                preferences.setConnectStartTime(0);
        }
        connectionTime.stop();
        connectionTime.setBase(SystemClock.elapsedRealtime());
    }

    private void show(String statusText, String hintText, String buttonText, int color) {
        status.setText(statusText);
        status.setTextColor(color);
        hint.setText(hintText);
        buttonState.setText(buttonText);
    }
}
