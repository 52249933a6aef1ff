/*
 * Robolectric tests of the settings menus of SettingsActivity and the older SettingActivity. A
 * test either builds a screen directly with the CLEAR_TOP intent or reaches it from the main
 * screen. menu waits until the account status reply hides loadBox; tap clicks a row by position
 * and takes the next intent recorded as started on the application's shadow. The tests check menu
 * titles by position, the intents sent for rate-us and customer support, the support page in
 * WebViewActivity, and that both screens still list their menus and go back when the status
 * request gets no reply.
 */
package net.syverio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import net.syverio.app.Host;
import net.syverio.app.R;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.model.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** Opens the screen by the intent MainActivity sends; nothing is stored, so device/info answers device 0. */
    private static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(Host.app(), screen).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the account status reply to hide the loading box and returns the menu list. */
    private static ListView menu(Activity screen) {
        // The menu is read only after loadBox is GONE; the wait allows up to 20 s.
        assertTrue(Host.waitFor(() -> screen.findViewById(R.id.loadBox).getVisibility() == View.GONE, 20000));
        return screen.findViewById(R.id.menuList);
    }

    private static String title(ListView list, int position) {
        // Each list item is a MenuItem, and the test compares its title text.
        return ((MenuItem) list.getItemAtPosition(position)).getTitle();
    }

    /** Taps a menu row and returns the screen the app started. */
    private static Intent tap(Activity screen, int position) {
        // No row view is passed; the screen's handler works with the position alone.
        menu(screen).performItemClick(null, position, position);
        Host.run(300);
        // Gives the click handler 300 ms, then reads and removes the next started intent.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void settingsFromMainScreenShowAccountStatusAndFooter() {
        MainActivity main = Host.launch();
        assertNotNull(main);
        main.findViewById(R.id.holderSetting).performClick();
        SettingsActivity settings = Host.open(SettingsActivity.class, 5000);
        ListView list = menu(settings);
        // The support id shown in the menu is the device id stored by the main screen's launch, so
        // it is above 0 here.
        int supportId = new TodayPreferenceManager(settings).DeviceID();
        assertTrue(supportId > 0);
        assertEquals("Account Status : Free", title(list, 1));
        // The version row at position 10 puts the app version and the support id on one line.
        assertEquals("Version Info : 1.7.6 (38)      Support ID : " + supportId, title(list, 10));
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void rateUsWithoutInAppReviewOpensStorePageElseWebPage() {
        SettingsActivity settings = open(SettingsActivity.class);
        // Position 4 is the rate-us row; with no in-app review it sends a VIEW intent for the
        // store's market link.
        Intent store = tap(settings, 4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.syverio.app", store.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
                store.getFlags());

        // No app takes market:// links: the store's web page opens.
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=net.syverio.app");
        // Only the web URL gets a handler registered, and checkActivities(true) makes unresolved
        // intents fail, so the market link has no taker and the app opens the web page.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        shadowOf(Host.app()).checkActivities(true);
        assertEquals(web, tap(settings, 4).getData());
    }

    @Test
    public void customerSupportOnTvOpensWebViewScreen() {
        UiModeManager uiMode = (UiModeManager) Host.app().getSystemService(Context.UI_MODE_SERVICE);
        // In TV mode customer support opens inside the app instead of in an outside browser.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Intent page = tap(open(SettingsActivity.class), 5);
        String url = "https://provider.example/tv/support.html?ref=tv&gtm=0";
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("WEB_URL"));
        assertEquals("Customer Support", page.getStringExtra("WEB_TITLE"));

        // Building WebViewActivity from the same intent checks that it shows WEB_TITLE and loads
        // WEB_URL.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("Customer Support", ((TextView) web.findViewById(R.id.webTitle)).getText().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** With no reply to the status request both screens still list their menu and go back. */
    @Test
    public void offlineSettingScreensStillListTheirMenus() {
        // Tearing Host down before the screens open leaves the status request with no reply;
        // @After runs tearDown again afterwards.
        Host.tearDown();
        for (Activity screen : Arrays.<Activity>asList(open(SettingsActivity.class), open(SettingActivity.class))) {
            // Without a reply the status row has no ": Free" suffix.
            assertEquals("Account Status", title(menu(screen), 1));
            screen.findViewById(R.id.back).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void olderSettingScreenListsItsMenu() {
        ListView list = menu(open(SettingActivity.class));
        assertEquals("Account Status : Free", title(list, 1));
        assertEquals("Exit", title(list, 8));
        assertEquals("Version Info : 1.5.6 (27)      Support ID : 0", title(list, 9));
        // The older screen lists 11 rows, with Exit at 8 and the version at 9; Support ID is 0
        // because no device was stored.
        assertEquals(11, list.getCount());
    }
}
