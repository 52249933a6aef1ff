/*
 * Robolectric tests of the splash screen's startup sync against the local test backend. launch
 * builds the splash from a launcher intent. Before that, a test may shape the backend through
 * TestBackend with settings, a blocked device, a startup message, failing token updates, an
 * inactive server, or a stopped server. Successful runs check that MainActivity started and that
 * device ids, VPN profiles, CA certificates, flag files and app settings were stored. Refused runs
 * use assertNothingStored to show that none of these were written and the main screen stayed
 * closed.
 */
package net.syverio.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.TestBackend;
import net.syverio.app.Host;
import net.syverio.app.R;
import net.syverio.app.data.Enums.ServerType;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.TodayPreferenceManager.AppSetting;
import net.syverio.app.util.DeviceUuidFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.TrustedCertificateManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private TodayPreferenceManager prefs;

    @Before
    public void setUp() {
        Host.setUp();
        // Reads the application's stored preferences, so the tests see what the sync wrote.
        prefs = new TodayPreferenceManager(Host.app());
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** Opens the splash as the launcher does; its sync starts a second later. */
    private static SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.app(), SplashActivity.class.getName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    private static boolean mainStarted(long timeoutMs) {
        return Host.waitFor(() -> Host.started(MainActivity.class) != null, timeoutMs);
    }

    private static List<VpnProfile> profiles() {
        VpnProfileDataSource source = new VpnProfileDataSource(Host.app()).open();
        try {
            // The finally block closes the source even when the read throws.
            return source.getAllVpnProfiles();
        } finally {
            source.close();
        }
    }

    /** Waits for the splash's dialog and checks its title and message. */
    private static AlertDialog dialog(String title, String message) {
        // Waits up to 20 s for any dialog, then runs queued work for 500 ms before the latest
        // dialog is read.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        Host.run(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Nothing of the sync reply is stored and the main screen is not opened. */
    private void assertNothingStored() {
        // A device id of 0 and a null GUID mean that no device registration was stored.
        assertEquals(0, prefs.DeviceID());
        assertNull(prefs.getDeviceGUID());
        assertFalse(prefs.getAppSetting_Bool(AppSetting.FreeVpnTime));
        assertTrue(profiles().isEmpty());
        assertNull(Host.started(MainActivity.class));
    }

    @Test
    public void syncStoresDeviceServersCertificatesAndSettingsThenOpensMain() {
        SplashActivity splash = launch();
        assertTrue(mainStarted(20000));
        // The sync's own thread starts MainActivity and then finishes the splash.
        assertTrue(Host.waitFor(splash::isFinishing, 5000));

        assertTrue(prefs.DeviceID() > 0);
        assertNotNull(prefs.getDeviceGUID());

        List<VpnProfile> list = profiles();
        // Four servers come back, in the gateway order below; index 3 is the only premium one.
        assertEquals(4, list.size());
        String[] gateways = {"de1.vpn.example", "de2.vpn.example", "nl1.vpn.example", "us1.vpn.example"};
        for (int i = 0; i < gateways.length; i++) {
            VpnProfile profile = list.get(i);
            assertEquals(gateways[i], profile.getGateway());
            assertEquals(i == 3 ? ServerType.Premium : ServerType.Free, profile.getServerType());
            assertEquals("freevpn", profile.getUsername());
            assertEquals("Fr33-Vpn-Pass", profile.getPassword());
            // Each profile's certificate alias must resolve through TrustedCertificateManager to
            // the test CA.
            X509Certificate ca = TrustedCertificateManager.getInstance().load()
                    .getCACertificateFromAlias(profile.getCertificateAlias());
            assertEquals("CN=Test VPN CA", ca.getSubjectX500Principal().getName());
        }
        assertEquals("ee9945fd-2875-4089-8cd8-d60beab2ac76", list.get(2).getUUID().toString());
        assertEquals("Netherlands", list.get(2).getName());
        assertTrue(list.get(2).getImageUrl().endsWith("/flags/nl.png"));

        String[] flags = Host.app().getDir("flags", Context.MODE_PRIVATE).list();
        Arrays.sort(flags);
        // The flags directory holds one file per country, so four servers give three files.
        assertArrayEquals(new String[]{"de.png", "nl.png", "us.png"}, flags);

        // These settings come from the sync reply and were stored before the main screen opened.
        assertTrue(prefs.getAppSetting_Bool(AppSetting.FreeVpnTime));
        assertTrue(prefs.getAppSetting_Bool(AppSetting.SendConnectingErrorLog));
        assertFalse(prefs.getAppSetting_Bool(AppSetting.ShowAdsOnDisConnect));
        assertEquals(2, prefs.getAppSetting_Int(AppSetting.LoadAdsRetryCount));
        assertEquals(3, prefs.getAppSetting_Int(AppSetting.StartupAdsLaunchCount));
    }

    /** With startup ads stored off no ad is requested, so a reply that turns them on does not hold the launch. */
    @Test
    public void replyTurningStartupAdsOnStillOpensMain() throws Exception {
        // Startup ads are turned on with a launch count of 0; the main screen must still open, and
        // the new setting must be stored.
        TestBackend.setAppSetting(Host.backend, "ShowAdsOnStartup", true);
        TestBackend.setAppSetting(Host.backend, "StartupAdsLaunchCount", 0);
        launch();
        assertTrue(mainStarted(20000));
        assertTrue(prefs.getAppSetting_Bool(AppSetting.ShowAdsOnStartup));
    }

    /** The first token is stored and sent to device/updatetoken; a "Fail" reply sends it again. */
    @Test
    public void theTokenIsSentAgainAfterFail() {
        // The first token update gets a "Fail" reply, so the token log shows the same token twice.
        TestBackend.failTokenUpdates(Host.backend, 1);
        launch();
        assertTrue(Host.waitFor(() -> TestBackend.storedToken(Host.backend) != null, 20000));
        String token = prefs.getNotificationToken();
        assertEquals(token, TestBackend.storedToken(Host.backend));
        assertEquals(Arrays.asList(token, token), TestBackend.tokenLog(Host.backend));
    }

    /** An inactive server that was never stored gets no profile. */
    @Test
    public void inactiveServerIsNotStored() throws Exception {
        // The US server is marked inactive, so only the other three servers are stored as
        // profiles.
        TestBackend.setServerActive(Host.backend, "0d6a026e-d3a6-45be-93a0-f44ed638c2e8", false);
        launch();
        assertTrue(mainStarted(20000));
        assertEquals(3, profiles().size());
    }

    @Test
    public void blockedDeviceGetsTheMessageAndStaysOnSplash() {
        // The backend blocks the same device UUID that DeviceUuidFactory gives the app.
        String uid = new DeviceUuidFactory(Host.app()).getDeviceUuid().toString();
        TestBackend.blockDevice(Host.backend, uid, "This device is blocked.");
        SplashActivity splash = launch();
        dialog("Access is blocked", "This device is blocked.");
        // The retry button stays invisible, because a blocked device is not offered a retry.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.btnRetry).getVisibility());
        assertNothingStored();
    }

    @Test
    public void messageThatCannotContinueStoresNothing() throws Exception {
        TestBackend.setStartupMessage(Host.backend, "Please update the app.", "New version", "Update", "Update now", "",
                "icon_error", false);
        launch();
        AlertDialog dialog = dialog("New version", "Please update the app.");
        // The dialog's positive button carries the message's button text.
        assertEquals("Update now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNothingStored();
    }

    @Test
    public void retryAfterNoReplyGoesOnOnceTheBackendRuns() {
        // The port is kept so a new server can take the same address the app already calls.
        int port = Host.backend.port();
        Host.backend.stop();
        SplashActivity splash = launch();
        View retry = splash.findViewById(R.id.btnRetry);
        // Retry shows only after the requests have failed, so the wait allows up to 40 s.
        assertTrue(Host.waitFor(() -> retry.getVisibility() == View.VISIBLE, 40000));
        assertNothingStored();

        Host.backend = BackendServer.start(port);
        retry.performClick();
        // Clicking retry hides the button at once, before the new sync has finished.
        assertEquals(View.INVISIBLE, retry.getVisibility());
        assertTrue(mainStarted(20000));
        // The retried sync stores all four servers.
        assertEquals(4, profiles().size());
    }
}
