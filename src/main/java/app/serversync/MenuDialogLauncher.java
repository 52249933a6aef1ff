package app.serversync;

import android.view.View;
import android.widget.ImageButton;

import java.util.UUID;

import net.syverio.app.R;
import net.syverio.app.data.Enums.ServerType;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.ui.MainActivity;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;

/**
 * Brings the main screen's menu row in line with the account, each time the screen opens or comes
 * back from the premium, location or settings screen: the premium banner shows only for a free
 * account (with the trial picture while a trial is offered), and the location shows "Fastest
 * Server" when none is chosen, or when a free account keeps a premium location while not
 * connected.
 */
public class MenuDialogLauncher {

    public MenuDialogLauncher(MainActivity activity) {
        TodayPreferenceManager settings = activity.appPreferences;
        boolean premium = settings.isPremium();
        ImageButton banner = activity.findViewById(R.id.adsBottom);
        banner.setVisibility(premium ? View.GONE : View.VISIBLE);
        if (settings.getAppSetting_Bool(TodayPreferenceManager.AppSetting.IsTrialEnable))
            banner.setImageResource(R.drawable.ads_primum_withtrial);

        VpnProfile current = activity.currentProfile;
        boolean idle = activity.vpnService == null || activity.vpnService.getState() == VpnStateService.State.DISABLED;
        if (current == null || (idle && !premium && current.getServerType() == ServerType.Premium))
            activity.selectLocation(new UUID(0, 0), false);
    }
}
