/*
 * Robolectric test of the first-run intro against Host's backend. launch opens the main screen,
 * which starts IntroActivity. The test pages through every slide with the Next button, checking
 * each slide's title, description, icon, dot colours and button text. It also checks that the
 * intro-shown flag is set only after the last click. A second launch must then start no intro.
 */
package net.syverio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.syverio.app.Host;
import net.syverio.app.R;
import net.syverio.app.helper.TodayPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Expected titles in slide order; their count also fixes the number of dots and of Next
     * clicks.
     */
    private static final String[] TITLES = {"Fast VPN Servers", "Access Any Content", "VoIP calls", "Gaming",
            "Enjoy unrestricted access"};
    /**
     * The drawable each slide's banner must be created from, in the same order as TITLES.
     */
    private static final int[] ICONS = {R.drawable.introicon_1, R.drawable.introicon_2, R.drawable.introicon_3,
            R.drawable.introicon_4, R.drawable.introicon_5};

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** The first run opens the intro; Next pages through the five slides to "Start", which stores the flag. */
    @Test
    public void nextToTheEndStoresTheFlagAndTheMainScreenDoesNotOpenItAgain() {
        assertNotNull(Host.launch());
        IntroActivity intro = Host.open(IntroActivity.class, 10000);
        assertNotNull(intro);
        ViewPager pager = intro.findViewById(R.id.view_pager);
        LinearLayout dots = intro.findViewById(R.id.layoutBars);
        TextView next = intro.findViewById(R.id.btnNextSlide);
        TodayPreferenceManager preferences = new TodayPreferenceManager(intro);
        for (int i = 0; i < TITLES.length; i++) {
            // Running the looper lets the pager settle on the page the last click chose before it
            // is checked.
            Host.run(100);
            assertEquals(i, pager.getCurrentItem());
            // The slide is found by its title among the pager's child views, since a child's index
            // need not match its page index.
            View slide = slide(pager, TITLES[i]);
            assertNotNull(TITLES[i], slide);
            assertTrue(((TextView) slide.findViewById(R.id.introDescription)).length() > 0);
            assertEquals(ICONS[i], shadowOf(((ImageView) slide.findViewById(R.id.introBanner)).getDrawable())
                    .getCreatedFromResId());
            assertEquals(TITLES.length, dots.getChildCount());
            // Only the current slide's dot is 0xFF825FFE; every other dot is 0xFF53597E, both
            // opaque ARGB colours.
            for (int d = 0; d < TITLES.length; d++)
                assertEquals(d == i ? 0xFF825FFE : 0xFF53597E, ((TextView) dots.getChildAt(d)).getCurrentTextColor());
            assertEquals(i == TITLES.length - 1 ? "Start" : "Next", next.getText().toString());
            // Checked before each click, the flag must stay false until the final "Start" click.
            assertFalse(preferences.isIntroShown());
            next.performClick();
        }
        assertTrue(intro.isFinishing());
        assertTrue(preferences.isIntroShown());

        // Once the flag is stored, a new launch and half a second of running must start no
        // IntroActivity.
        assertNotNull(Host.launch());
        Host.run(500);
        // Drains the whole started-activity queue, so every screen started since the last read is
        // checked, not only the next one.
        for (Intent started; (started = shadowOf(Host.app()).getNextStartedActivity()) != null; )
            assertNotEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Returns null when no child's title matches; the caller's assertNotNull then reports the
     * missing title.
     */
    private static View slide(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.contentEquals(((TextView) page.findViewById(R.id.introTitle)).getText()))
                return page;
        }
        return null;
    }
}
