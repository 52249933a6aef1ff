/*
 * Robolectric tests of choosing a server on the two list screens, ServerListActivity and the older
 * ServersActivity, and of the OfferActivity a premium row opens. Shared static helpers do the
 * setup and checks. store writes four profiles straight into the profile database. open starts a
 * screen with the current profile's long id in selectedLocation and waits until loadBox is gone.
 * pick clicks a row through its adapter, and assertPicked checks that the screen finished with the
 * chosen server's UUID. The tests compare row names, merged rows, scaled pings and enabled rows
 * while the backend marks chosen servers full.
 */
package net.syverio.app.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.TestBackend;
import net.syverio.app.Host;
import net.syverio.app.R;
import net.syverio.app.data.Enums.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/** Choosing a server: ServerListActivity with ServerListTask, the older ServersActivity, and the offer. */
@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    // The backend's servers (stubs/backend/servers.json): two in Germany with 12 and 5 connections
    // at speed 1.0 and 1.2, one in the Netherlands (speed 0.9), one premium in the United States (0.8).
    static final String DE1 = "910151ba-968b-4021-bf75-e5a2d84fa49d", DE2 = "60114cd0-9fe8-4e5c-808d-15b02efb3776",
            NL = "ee9945fd-2875-4089-8cd8-d60beab2ac76", US = "0d6a026e-d3a6-45be-93a0-f44ed638c2e8";

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** Stores the backend's servers as profiles with a 100 ms ping, as the startup sync names them. */
    static List<VpnProfile> store() {
        // The data source must be opened before inserts and is closed once all four are written.
        VpnProfileDataSource source = new VpnProfileDataSource(Host.app()).open();
        List<VpnProfile> stored = new ArrayList<>();
        String[][] servers = {{DE1, "Germany"}, {DE2, "Germany"}, {NL, "Netherlands"}, {US, "United States"}};
        for (String[] server : servers) {
            VpnProfile profile = new VpnProfile();
            profile.setUUID(UUID.fromString(server[0]));
            profile.setName(server[1]);
            // Only the US server is stored as premium; the other three are free.
            profile.setServerType(server[0].equals(US) ? ServerType.Premium : ServerType.Free);
            // Every profile gets the same 100 ms ping, so listed pings differ only by server
            // speed: 100 × 1.2 = 120 and 100 × 0.8 = 80.
            profile.setPingTime(100);
            // The returned profile is kept, so stored.get(0).getId() is DE1's database id.
            stored.add(source.insertProfile(profile));
        }
        source.close();
        return stored;
    }

    /** Opens the screen as the main screen does, with the current profile's id, and waits for its lists. */
    static <T extends Activity> T open(Class<T> screen, long current) {
        // The request carries a long database id, while the result that comes back carries a UUID.
        Intent intent = new Intent(Host.app(), screen).putExtra("selectedLocation", current);
        return loaded(Robolectric.buildActivity(screen, intent).setup().get());
    }

    static <T extends Activity> T loaded(T screen) {
        // loadBox turning GONE marks the end of loading; the wait allows up to 15 s.
        assertTrue(Host.waitFor(() -> screen.findViewById(R.id.loadBox).getVisibility() == View.GONE, 15000));
        return screen;
    }

    static ListView list(Activity screen, int box) {
        // Both lists use the locationList id, so the lookup starts inside the included box to pick
        // the free or the premium one.
        return screen.findViewById(box).findViewById(R.id.locationList);
    }

    static VpnProfile row(ListView list, int position) {
        return (VpnProfile) list.getItemAtPosition(position);
    }

    /** The names of the rows (the footer left out). */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The footer position has no VpnProfile item, so rows with a null item are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row(list, i) != null)
                names.add(row(list, i).getName());
        return names;
    }

    /**
     * Shows the free list's first row (Fastest Server: the auto flag, a signal) in the row view of
     * the first premium one (United States: a flag file, no signal), as a scrolled list reuses it.
     */
    static void assertRecycledRowShowsItsOwnLocation(Activity screen) {
        ListView free = list(screen, R.id.incFreeservers), premium = list(screen, R.id.incPremiumServers);
        // With no view to reuse, the premium adapter builds a fresh row; a premium row hides its
        // signal icon.
        View row = premium.getAdapter().getView(0, null, premium);
        assertEquals(View.GONE, row.findViewById(R.id.imgSignal).getVisibility());
        // Passing that same view as the view to reuse makes the free adapter refill it; the checks
        // fail if it leaves the premium row's hidden signal or its flag in place.
        free.getAdapter().getView(0, row, free);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgSignal).getVisibility());
        ImageView flag = row.findViewById(R.id.imgFlag);
        assertEquals(R.drawable.flag_auto, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    static void pick(Activity screen, int box, int position) {
        ListView list = list(screen, box);
        // A freshly built row view is clicked, with the position also used as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void assertPicked(Activity screen, String uuid) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result extra is read as a Serializable UUID, not as the long id the request sent.
        assertEquals(UUID.fromString(uuid), shadowOf(screen).getResultIntent().getSerializableExtra("selectedLocation"));
    }

    @Test
    public void picksFreeServerFromTheMainScreen() {
        MainActivity main = Host.launch();
        main.findViewById(R.id.dropHolder).performClick();
        // The location button opened ServerListActivity; Host.open waits up to 5 s for it to
        // start.
        ServerListActivity screen = loaded(Host.open(ServerListActivity.class, 5000));

        // "Fastest Server" comes first, and Germany's two servers share one row.
        assertEquals(asList("Fastest Server", "Germany", "Netherlands"), names(list(screen, R.id.incFreeservers)));
        assertEquals(asList("United States"), names(list(screen, R.id.incPremiumServers)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adsBottom).getVisibility());
        assertRecycledRowShowsItsOwnLocation(screen);
        // Position 2 is Netherlands, after Fastest Server and Germany.
        pick(screen, R.id.incFreeservers, 2);
        assertPicked(screen, NL);

        // Feeding the list's result back to the main screen checks that the UUID sets the location
        // label.
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("Netherlands", text(main, R.id.txtLocation));
    }

    @Test
    public void mergesServersOfOneLocation() {
        List<VpnProfile> stored = store();
        ListView free = list(open(ServerListActivity.class, 0), R.id.incFreeservers);

        assertEquals(asList("Fastest Server", "Germany", "Netherlands"), names(free));
        VpnProfile germany = row(free, 1);
        // The merged row holds a single profile, the less loaded of the two.
        assertEquals(UUID.fromString(DE2), germany.getUUID()); // 5 connections against 12
        assertEquals(120, (int) germany.getPingTime()); // 100 ms at speed 1.2
        TextView count = free.getAdapter().getView(1, null, free).findViewById(R.id.serverCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        // serverCount shows how many servers were merged into this row.
        assertEquals("2", count.getText().toString());

        // The current server stays in the row although it has more connections.
        free = list(open(ServerListActivity.class, stored.get(0).getId()), R.id.incFreeservers);
        // The first stored profile is DE1, so its id marks DE1 as current.
        assertEquals(UUID.fromString(DE1), row(free, 1).getUUID());
    }

    @Test
    public void fullFreeServerIsDisabled() throws Exception {
        store();
        // Both the free Netherlands server and the premium US server are marked full.
        TestBackend.setServerFull(Host.backend, NL, true);
        TestBackend.setServerFull(Host.backend, US, true);
        ServerListActivity screen = open(ServerListActivity.class, 0);
        ListView free = list(screen, R.id.incFreeservers);

        assertEquals("Netherlands", row(free, 2).getName());
        // A full free server is shown with a ping of -99, and the adapter disables its row while
        // the Germany row stays enabled.
        assertEquals(-99, (int) row(free, 2).getPingTime());
        assertFalse(free.getAdapter().isEnabled(2));
        assertTrue(free.getAdapter().isEnabled(1));
        // On a free account a full premium server keeps its ping (100 ms at speed 0.8).
        assertEquals(80, (int) row(list(screen, R.id.incPremiumServers), 0).getPingTime());
    }

    @Test
    public void premiumRowOnFreeAccountOpensOffer() {
        store();
        ServerListActivity screen = open(ServerListActivity.class, 0);
        pick(screen, R.id.incPremiumServers, 0);
        // On a free account a premium row returns no choice, so the list stays open.
        assertFalse(screen.isFinishing());

        OfferActivity offer = Host.open(OfferActivity.class, 5000);
        // The ACTION value GOPREMIUM selects the premium offer's texts.
        assertEquals("GOPREMIUM", offer.getIntent().getStringExtra("ACTION"));
        assertEquals(asList("Go Premium", screen.getString(R.string.premium_desc), "Continue", "Start from $3.99 Weekly",
                "Already Purchased?"), asList(text(offer, R.id.pagetitle), text(offer, R.id.txtBanner),
                text(offer, R.id.txtActionTitle), text(offer, R.id.txtActionDesc), text(offer, R.id.txtDismiss)));
        offer.findViewById(R.id.bg_action).performClick();
        // The action button opens the premium screen and closes the offer.
        assertNotNull(Host.started(PremiumActivity.class));
        assertTrue(offer.isFinishing());

        // a Free offer with no ACTION: its action button only closes it
        Intent free = new Intent(Host.app(), OfferActivity.class).putExtra("DismissType", "Free");
        // The second offer is built directly, with DismissType set to Free and no ACTION extra.
        offer = Robolectric.buildActivity(OfferActivity.class, free).setup().get();
        offer.findViewById(R.id.bg_action).performClick();
        assertTrue(offer.isFinishing());
    }

    @Test
    public void serversActivityPicksFreeServer() throws Exception {
        Host.launch();
        TestBackend.setServerFull(Host.backend, NL, true);
        ServersActivity screen = open(ServersActivity.class, 0);
        assertRecycledRowShowsItsOwnLocation(screen);
        ListView free = list(screen, R.id.incFreeservers);

        // The older screen does not merge servers: each Germany server gets its own row, so
        // Netherlands moves to position 3 and is disabled because it is full.
        assertEquals(asList("Fastest Server", "Germany", "Germany", "Netherlands"), names(free));
        assertFalse(free.getAdapter().isEnabled(3));
        // Position 2 is the second Germany row, so DE2 is returned.
        pick(screen, R.id.incFreeservers, 2);
        assertPicked(screen, DE2);
    }
}
