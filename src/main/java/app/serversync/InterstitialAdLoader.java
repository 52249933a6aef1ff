package app.serversync;

import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.UUID;

import net.syverio.app.R;
import net.syverio.app.data.Enums.ServerType;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.TodayPreferenceManager.AppSetting;
import net.syverio.app.ui.MainActivity;

import org.strongswan.android.data.VpnProfile;

/**
 * The connect request of the main screen. For a free account with ShowAdsOnConnect on it first
 * loads an interstitial ad (a failed load is tried again up to LoadAdsRetryCount times) and shows
 * it; once the ad is closed or fails it connects: the given profile, or, for "Fastest Server",
 * the best server of the refreshed list.
 */
public class InterstitialAdLoader {
    private static final UUID FASTEST_SERVER = new UUID(0, 0);
    private final MainActivity activity;
    private final VpnProfile profile;
    private int failedLoads = 0;

    public InterstitialAdLoader(MainActivity activity, VpnProfile profile) {
        this.activity = activity;
        this.profile = profile;
    }

    public void load() {
        final TodayPreferenceManager settings = activity.appPreferences;
        if (settings.isPremium() || !settings.getAppSetting_Bool(AppSetting.ShowAdsOnConnect)) {
            connect();
            return;
        }
        final InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId("INTERSTITIAL_AD_UNIT_ID");
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (activity.isFinishing())
                    connect();
                else
                    ad.show();
            }

            @Override
            public void onAdClosed() {
                connect();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (failedLoads++ < settings.getAppSetting_Int(AppSetting.LoadAdsRetryCount))
                    ad.loadAd(new AdRequest.Builder().build());
                else
                    connect();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Ends the request and connects. An automatic pick becomes the current profile, as a
     * connection found running does; with no server to pick the location shows as unavailable.
     */
    private void connect() {
        MainActivity.isConnectRequested = false;
        VpnProfile chosen = profile;
        if (chosen == null || MainActivity.useAutoLocation || FASTEST_SERVER.equals(chosen.getUUID())) {
            chosen = bestServer();
            if (chosen == null) {
                Toast.makeText(activity, R.string.Location_Unavailable_Now, Toast.LENGTH_LONG).show();
                return;
            }
            activity.currentProfile = chosen;
        }
        activity.connectProfile(chosen);
    }

    /**
     * The server with the lowest ping, then the fewest connections; full servers (negative ping)
     * are left out, and so are premium servers for a free account.
     */
    private VpnProfile bestServer() {
        boolean premium = activity.appPreferences.isPremium();
        VpnProfile best = null;
        if (activity.profiles == null)
            return null;
        for (VpnProfile server : activity.profiles) {
            int ping = server.getPingTime();
            if (ping < 0 || (!premium && server.getServerType() != ServerType.Free))
                continue;
            if (best == null || ping < best.getPingTime() || (ping == best.getPingTime() && server.connectionCount < best.connectionCount))
                best = server;
        }
        return best;
    }
}
