/*
 * Robolectric tests of the main screen in a running app: each test starts from Host.setUp and
 * Host.launch, waits until the screen has bound its VPN service and shows "Disconnected", and ends
 * with Host.tearDown. Helpers stand in for the other screens. started drains the shadow's queue of
 * result requests until it finds one request code. choose clicks the location button and answers
 * the server list's request with a location id. logged reads the last entry of the test backend's
 * connection log. The tests check status texts, the VPN state service and the backend's records
 * for connecting, choosing a location, broadcast commands and the start-profile intent.
 */
package net.syverio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.UUID;

import backend.TestBackend;
import net.syverio.app.Host;
import net.syverio.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.VpnStateService.State;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The two location ids the tests choose; they match NL and DE1 in ServerListActivityTest.
     */
    private static final UUID NETHERLANDS = UUID.fromString("ee9945fd-2875-4089-8cd8-d60beab2ac76");
    private static final UUID GERMANY = UUID.fromString("910151ba-968b-4021-bf75-e5a2d84fa49d");
    private MainActivity main;

    @Before
    public void setUp() {
        // Launching a new activity does not reset a static field, so the test sets the starting
        // value itself before the launch.
        MainActivity.isConnectRequested = false;
        Host.setUp();
        main = Host.launch();
        // Both conditions must hold, so every test begins with the service bound and the idle
        // status shown; the wait allows up to 10 s.
        assertTrue(Host.waitFor(() -> main.vpnService != null && "Disconnected".equals(text(R.id.txtStatus)), 10000));
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The next screen started for that request code (the others are passed over). */
    private static IntentForResult started(MainActivity screen, int requestCode) {
        // Each call removes the entry it returns, so requests with other codes are consumed and
        // later calls cannot see them; null means no request with that code is left.
        IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        while (next != null && next.requestCode != requestCode) {
            next = shadowOf(screen).getNextStartedActivityForResult();
        }
        return next;
    }

    /** Picks a location as the server list returns it to the location button. */
    private void choose(UUID location) {
        main.findViewById(R.id.dropHolder).performClick();
        // Request code 1 is the server list's request; the check below makes sure the location
        // button opened ServerListActivity.
        IntentForResult list = started(main, 1);
        assertEquals(ServerListActivity.class.getName(), list.intent.getComponent().getClassName());
        // The reply has the same form that ServerListActivity sends back: RESULT_OK with the UUID
        // in the selectedLocation extra.
        shadowOf(main).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("selectedLocation", location));
        // Lets the main screen handle the result before the caller reads its views.
        Host.run(100);
    }

    private boolean logged(String state, UUID profile) {
        List<JSONObject> log = TestBackend.connectionLog(Host.backend);
        // Only the newest entry counts, so a log that ends on another state or profile gives
        // false; an empty log gives false instead of calling get(-1).
        JSONObject last = log.isEmpty() ? null : log.get(log.size() - 1);
        return last != null && state.equals(last.optString("State")) && profile.toString().equals(last.optString("ProfileUUID"));
    }

    @Test
    public void connectsAndDisconnectsAStoredProfile() {
        choose(NETHERLANDS);
        main.findViewById(R.id.btnHolder).performClick();
        // the ad never loads, so the VPN consent comes next; the user grants it
        IntentForResult[] consent = new IntentForResult[1];
        // A lambda may only capture effectively final locals, so the found request is passed out
        // through a one-element array; request code 0 is the VPN consent request here.
        assertTrue(Host.waitFor(() -> (consent[0] = started(main, 0)) != null, 15000));
        // Returning RESULT_OK with no data stands for the user accepting the system's VPN dialog.
        shadowOf(main).receiveResult(consent[0].intent, Activity.RESULT_OK, null);

        // The state service, the status text and the backend's last log entry must all agree
        // before the wait ends.
        assertTrue(Host.waitFor(() -> Host.vpnState.getState() == State.CONNECTED && "Connected".equals(text(R.id.txtStatus))
                && logged("CONNECTED", NETHERLANDS), 10000));
        assertEquals(NETHERLANDS, Host.vpnState.getProfile().getUUID());
        assertEquals("Disconnect", text(R.id.txtButtonState));
        // The connection clock must move off 00:00 within 15 s, which shows that the timer runs.
        assertTrue(Host.waitFor(() -> !"00:00".equals(text(R.id.txtConnectionTime)), 15000));

        // Clicking the same button again while connected starts the disconnect.
        main.findViewById(R.id.btnHolder).performClick();
        assertTrue(Host.waitFor(() -> Host.vpnState.getState() == State.DISABLED && "Disconnected".equals(text(R.id.txtStatus))
                && logged("DISABLED", NETHERLANDS), 10000));
        assertEquals("Connect", text(R.id.txtButtonState));
    }

    @Test
    public void showsTheReturnedLocation() {
        ImageView flag = main.findViewById(R.id.cdFlag);
        choose(GERMANY);
        assertEquals("Germany", text(R.id.txtLocation));
        assertTrue(((BitmapDrawable) flag.getDrawable()).getBitmap() != null);
        // Comparing the resource id the drawable came from shows that the flag is a different
        // image from the auto flag.
        assertNotEquals(R.drawable.flag_auto, shadowOf(flag.getDrawable()).getCreatedFromResId());

        choose(new UUID(0, 0));
        // This choice puts the fastest-server label and the auto flag on the screen and leaves no
        // current profile.
        assertEquals(main.getString(R.string.Fastest_Server), text(R.id.txtLocation));
        assertEquals(R.drawable.flag_auto, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertNull(main.currentProfile);

        // A random id matches no stored profile, so the screen shows the unavailable toast and
        // keeps the fastest-server choice.
        choose(UUID.randomUUID());
        assertEquals(main.getString(R.string.Location_Unavailable_Now), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.Fastest_Server), text(R.id.txtLocation));
    }

    /** A stopped main screen takes no commands; started again, it takes them once more. */
    @Test
    public void commandReceiverFollowsStartAndStop() {
        // callActivityOnStop and callActivityOnStart drive only the lifecycle, so between the two
        // broadcasts the only change is whether the receiver is registered.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(Host.app());
        Intent refresh = new Intent("MyData").putExtra("message", "net.syverio.app.MainActivity.REFRESHAPP");
        system.callActivityOnStop(main);
        // sendBroadcastSync delivers before it returns, so the check can follow at once; the
        // REFRESHAPP message finishes the screen, and isFinishing shows whether it arrived.
        broadcasts.sendBroadcastSync(refresh);
        assertFalse(main.isFinishing());
        system.callActivityOnStart(main);
        broadcasts.sendBroadcastSync(refresh);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startProfileWithAnUnknownIdShowsNotFound() {
        // The extra holds a random profile id that no stored profile has.
        Intent start = new Intent("net.syverio.app.action.START_PROFILE").setClass(Host.app(), MainActivity.class)
                .putExtra("net.syverio.app.VPN_PROFILE_ID", UUID.randomUUID().toString());
        // A second MainActivity is built with the start intent while the first one is still
        // running.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(Host.waitFor(() -> main.getString(R.string.profile_not_found).equals(ShadowToast.getTextOfLatestToast()), 15000));
        // Allows time for a late consent request before the check that there is none.
        Host.run(1000);
        // No consent request (code 0) and a state that stays DISABLED mean that no connection was
        // attempted.
        assertNull(started(second, 0));
        assertEquals(State.DISABLED, Host.vpnState.getState());
    }
}
