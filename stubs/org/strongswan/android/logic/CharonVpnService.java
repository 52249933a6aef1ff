// Stand-in for strongSwan's charon VPN daemon (a device): takes the profile MainActivity starts and
// reports CONNECTING, then CONNECTED to VpnStateService. No tunnel is built.
package org.strongswan.android.logic;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

public class CharonVpnService extends VpnService {
    private static final String TAG = CharonVpnService.class.getSimpleName();
    /** How long the handshake takes before the state turns CONNECTED. */
    static final long CONNECT_DELAY_MS = 500;

    /**
     * Extras: "_uuid" (the stored profile), "username" and "password" (the credentials to use),
     * "net.syverio.app.MainActivity.REQUIRES_PASSWORD". A missing profile leaves the state
     * CONNECTING with GENERIC_ERROR, missing credentials with AUTH_FAILED.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnStateService state = VpnStateService.sInstance;
        if (intent == null || state == null) {
            Log.e(TAG, "no profile given or VpnStateService not running");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        VpnProfileDataSource source = new VpnProfileDataSource(this);
        source.open();
        VpnProfile profile = source.getVpnProfile(intent.getStringExtra("_uuid"));
        source.close();
        VpnStateService.ErrorState error = VpnStateService.ErrorState.NO_ERROR;
        if (profile == null) {
            error = VpnStateService.ErrorState.GENERIC_ERROR;
        } else {
            if (intent.hasExtra("username")) {
                profile.setUsername(intent.getStringExtra("username"));
                profile.setPassword(intent.getStringExtra("password"));
            }
            if (intent.getBooleanExtra("net.syverio.app.MainActivity.REQUIRES_PASSWORD", false)
                    && (profile.getUsername() == null || profile.getPassword() == null)) {
                error = VpnStateService.ErrorState.AUTH_FAILED;
            }
        }
        state.startConnection(profile, error, CONNECT_DELAY_MS);
        return START_NOT_STICKY;
    }
}
