/*
 * Robolectric tests of the premium screen, run against the fake billing client TestBilling and the
 * test backend. setUp lists one store product, plan_monthly, priced $4.99 with 4990000 micros;
 * setUp and tearDown both reset TestBilling so one test's purchases do not reach the next. Helpers
 * wait for the first row of the plan list and for the first alert dialog that is not a
 * ProgressDialog. Each test clicks a plan, back or restore and checks the dialog text, the premium
 * flag in TodayPreferenceManager and the purchase requests the backend logged.
 */
package net.syverio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;

import java.util.List;

import backend.TestBackend;
import net.syverio.app.Host;
import net.syverio.app.R;
import net.syverio.app.helper.TodayPreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Going premium: the store's plans, a purchase the backend refuses, and a restore with nothing to restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone's screen; Robolectric's default height leaves the plan list no room
public class PremiumActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        TestBilling.reset();
        // The price in micros is the price times 1,000,000: 4990000 / 1000000 = 4.99, which
        // matches the "$4.99" text.
        TestBilling.product("plan_monthly", "Monthly", "Billed every month", "$4.99", 4990000L);
    }

    @After
    public void tearDown() {
        Host.tearDown();
        TestBilling.reset();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first plan row, once BillingSyncTask has listed the store's products. */
    private static View firstPlan(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.planList);
        // Rows only appear after the store's products are listed, so the wait allows up to 30 s;
        // child 0 is the first row view on screen.
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0, 30000));
        return list.getChildAt(0);
    }

    /** The message of the next dialog shown after the progress dialogs. */
    private static String message() {
        // ProgressDialog is a subclass of AlertDialog, so the latest dialog may be a spinner; the
        // wait passes over spinners until the result dialog shows.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Makes sure the result dialog is still on screen and has not been dismissed.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void mainScreenOpensPremiumWithTheStoresPlanAndBackReturnsOk() {
        MainActivity main = Host.launch();
        assertNotNull(main);
        // The bottom bar on the main screen opens the premium screen; Host.open waits up to 10 s
        // for it to start.
        main.findViewById(R.id.adsBottom).performClick();
        PremiumActivity premium = Host.open(PremiumActivity.class, 10000);
        View plan = firstPlan(premium);
        assertEquals("Monthly", text(plan, R.id.txtPlanTitle));
        // The description is the store price and the product's description, joined by one space.
        assertEquals("$4.99 Billed every month", text(plan, R.id.txtPlanDescription));
        // The offer label is hidden because this plan has not been bought.
        assertEquals(View.GONE, plan.findViewById(R.id.txtPlanOffer).getVisibility());
        assertEquals(premium.getString(R.string.conn_to_g_play), text(premium.findViewById(R.id.mainLayout), R.id.txtLoadingStatus));
        // the scene's next layout pass leaves the status hidden over the filled list
        premium.getWindow().getDecorView().requestLayout();
        Host.run(200);
        assertFalse(premium.findViewById(R.id.txtLoadingStatus).isShown());

        // The back button finishes the screen with RESULT_OK, which the caller receives.
        premium.findViewById(R.id.back).performClick();
        assertTrue(premium.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
    }

    @Test
    public void purchaseRefusedByTheBackendShowsItsMessageAndPremiumStaysOff() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        View plan = firstPlan(premium);
        // The purchase is queued before the click, so the billing flow returns it.
        TestBilling.purchase("plan_monthly", "token-1", "GPA.1234", 1700000000000L, "signed", "payload");
        plan.performClick();

        assertEquals("Purchase could not be verified", message());
        // The backend refused the purchase, so the stored premium flag stays false.
        assertFalse(new TodayPreferenceManager(premium).isPremium());
        List<JSONObject> posted = TestBackend.purchaseLog(Host.backend);
        // Exactly one verification request reached the backend for the single purchase.
        assertEquals(1, posted.size());
        JSONObject request = posted.get(0);
        // All fields are compared as one joined string, in the order given. The price text arrives
        // with its "$" percent-encoded as %24, followed by the micros and the currency code.
        assertEquals("plan_monthly token-1 GPA.1234 1700000000000 signed payload %244.99 4990000 USD",
                String.join(" ", request.getString("AppStoreProductId"), request.getString("AppStoreInAppKey"),
                        request.getString("OrderId"), request.getString("PurchaseTime"), request.getString("Signature"),
                        request.getString("DeveloperPayload"), request.getString("StorePrice"),
                        request.getString("MicroPrice"), request.getString("CurrencyCode")));
        // BillingSyncTask runs again and now finds the store's purchase of that plan.
        assertTrue(Host.waitFor(() -> text(firstPlan(premium), R.id.txtPlanOffer).equals(" Current Plan"), 30000));
    }

    @Test
    public void restoreWithNoPurchasesSaysSo() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        premium.findViewById(R.id.lblRestore).performClick();
        // No purchase is queued, so restore shows this message without contacting the backend.
        assertEquals("You have no previous restorable purchases !", message());
        assertTrue(TestBackend.purchaseLog(Host.backend).isEmpty());
    }

    /** Each purchase found goes to the backend in turn; all refused, its answer shows and premium stays off. */
    @Test
    public void restoreAsksTheBackendForEachPurchaseFound() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // Called only for its wait, so that the plan listing has finished before the purchases are
        // added.
        firstPlan(premium);
        TestBilling.purchase("plan_monthly", "token-1", "GPA.1", 1L, "signed", "");
        TestBilling.purchase("plan_monthly", "token-2", "GPA.2", 2L, "signed", "");
        premium.findViewById(R.id.lblRestore).performClick();
        assertEquals("Purchase could not be verified", message());
        // Two queued purchases lead to two verification requests, one for each purchase.
        assertEquals(2, TestBackend.purchaseLog(Host.backend).size());
        assertFalse(new TodayPreferenceManager(premium).isPremium());
        // After the last refusal the screen is no longer marked as verifying.
        assertFalse(premium.verifyingPurchase);
    }
}
