/*
 * Robolectric tests of FreeTimeActivity against the backend that Host starts. Most tests set the
 * minutes the backend reports for device 0, open the screen and wait for the earned time to show.
 * They then click its buttons and check texts, tags and dialogs. One test instead takes the screen
 * through destroy and reads its private timer by reflection. tearDown presses back on a screen
 * that is still open before the backend stops.
 */
package net.syverio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import backend.TestBackend;
import net.syverio.app.Host;
import net.syverio.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FreeTimeActivityTest {
    /**
     * open sets this and tearDown reads it; it stays null in the test that builds its own
     * controller, so tearDown then skips the back click.
     */
    private FreeTimeActivity screen;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        // Back closes a screen left open, so it is finished before the backend it talks to stops.
        if (screen != null && !screen.isFinishing())
            screen.findViewById(R.id.back).performClick();
        Host.tearDown();
    }

    /** Opens the screen by its intent, for the unsynced device 0, once credit/status has answered. */
    private void open(int earnedMinutes) {
        TestBackend.setEarnedMinutes(Host.backend, 0, earnedMinutes);
        screen = Robolectric.buildActivity(FreeTimeActivity.class, new Intent(Host.app(), FreeTimeActivity.class))
                .setup().get();
        // A non-empty earned time shows that the answer arrived; the wait fails the test after 15
        // s.
        assertTrue(Host.waitFor(() -> text(R.id.txtEarnedTime).length() > 0, 15000));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean dialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // contentEquals compares the dialog's message, a CharSequence, by its characters; only the
        // latest dialog counts, and only while it shows.
        return dialog != null && dialog.isShowing() && message.contentEquals(shadowOf(dialog).getMessage());
    }

    @Test
    public void showsEarnedTimeFromBackendAndViewAdsReportsNoAd() {
        open(90);
        // 90 minutes give 90 / 60 = 1 hour and 90 % 60 = 30 minutes, hence "01:30".
        assertEquals("01:30", text(R.id.txtEarnedTime));
        assertEquals("Your free VPN time is ready to use.", text(R.id.txtTimeMessage));
        assertEquals("Watch a short ad", text(R.id.step1));
        assertEquals("Connect to any free server", text(R.id.step3));
        assertEquals(1, screen.findViewById(R.id.adz1).getTag());
        assertEquals(0, screen.findViewById(R.id.adz2).getTag());

        screen.findViewById(R.id.btnViewAds).performClick();
        // The click ends in the location failure dialog, and the progress bar is hidden again with
        // the button text back.
        assertTrue(Host.waitFor(() -> dialogSays("Failed Load Ads On Your Location !"), 5000));
        assertEquals(View.GONE, screen.findViewById(R.id.adsProgressbar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtViewAds).getVisibility());

        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Destroyed without the back button, as on rotation, the screen stops its 30 s status polling. */
    @Test
    public void destroyedScreenStopsPolling() throws Exception {
        ActivityController<FreeTimeActivity> controller = Robolectric.buildActivity(FreeTimeActivity.class,
                new Intent(Host.app(), FreeTimeActivity.class)).setup();
        // Pause, stop and destroy without finish, as the system does on rotation.
        controller.pause().stop().destroy();
        Field field = FreeTimeActivity.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(controller.get());
        // Timer.schedule with a fresh task throws IllegalStateException once the timer is
        // cancelled or its thread has ended, so the throw shows the destroyed screen no longer
        // runs it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void atTheDailyLimitViewAdsShowsTheLimitDialog() {
        // 360 minutes show as "06:00", the six hours the limit message names. The dialog is
        // checked at once with no wait, and the progress bar stays hidden.
        open(360);
        assertEquals("06:00", text(R.id.txtEarnedTime));
        screen.findViewById(R.id.btnViewAds).performClick();
        assertTrue(dialogSays("You reached maximum daily limit, can't see ads anymore until remaining time less than 6 hours."));
        assertEquals(View.GONE, screen.findViewById(R.id.adsProgressbar).getVisibility());
    }
}
