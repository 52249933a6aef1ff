/*
 * Loads the subscription plans and the purchases held, off the main thread, and lists them on the
 * premium screen. doInBackground starts both billing queries on the activity's billingClient and
 * blocks on a latch until both callbacks have answered. It then marks the plans that were bought.
 * onPostExecute runs on the main thread and replaces the contents of activity.products. It builds
 * planAdapter on the first run and only refreshes it on later runs.
 */
package app.serversync;

import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.syverio.app.R;
import net.syverio.app.model.PlanItem;
import net.syverio.app.ui.PremiumActivity;

import app.adapters.PlanAdapter;

/**
 * Fills PremiumActivity's plan list from the store: the subscription products of the plan ids
 * (R.array.plan_ids), each marked as the current plan when a purchase of it is held. Tapping a
 * plan that is not the current one starts the store's purchase flow, whose result reaches
 * PremiumActivity.onPurchasesUpdated.
 */
public class BillingSyncTask extends AsyncTask<Void, Void, ArrayList<PlanItem>> {
    private static final long STORE_TIMEOUT_S = 30;
    /**
     * Held weakly so a running task does not keep a closed screen alive; get() returns null once
     * the activity is gone.
     */
    private WeakReference<PremiumActivity> activityRef;

    public BillingSyncTask(PremiumActivity context) {
        activityRef = new WeakReference<>(context);
    }

    /**
     * Both store queries run together; null when the store did not answer them in time.
     */
    @Override
    protected ArrayList<PlanItem> doInBackground(Void... voids) {
        PremiumActivity activity = activityRef.get();
        if (activity == null) return null;
        final List<String> bought = new ArrayList<>();
        final ArrayList<PlanItem> plans = new ArrayList<>();
        // Each callback counts down whether or not its query succeeded, so await returns once both
        // have answered. If the purchase query fails, bought stays empty and every plan is still
        // listed, unmarked.
        final CountDownLatch answered = new CountDownLatch(2);
        activity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (result, purchases) -> {
            // A response code of 0 is the billing library's OK; any other code adds nothing.
            if (result.getResponseCode() == 0 && purchases != null)
                for (Purchase purchase : purchases)
                    bought.addAll(purchase.getSkus());
            answered.countDown();
        });
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(activity.getResources().getStringArray(R.array.plan_ids))).setType("subs").build();
        activity.billingClient.querySkuDetailsAsync(params, (result, products) -> {
            if (result.getResponseCode() == 0 && products != null)
                for (SkuDetails product : products) {
                    PlanItem plan = new PlanItem(product.getTitle(), product.getDescription());
                    plan.setSkuDetails(product);
                    plans.add(plan);
                }
            answered.countDown();
        });
        try {
            // Returns false when 30 seconds pass before both callbacks have counted down.
            if (!answered.await(STORE_TIMEOUT_S, TimeUnit.SECONDS))
                return null;
        } catch (InterruptedException e) {
            return null;
        }
        // Marking waits until here because bought and plans are filled by different callbacks.
        for (PlanItem plan : plans)
            plan.setBuyed(bought.contains(plan.getSkuDetails().getSku()));
        return plans;
    }

    @Override
    protected void onPostExecute(ArrayList<PlanItem> plans) {
        super.onPostExecute(plans);
        final PremiumActivity activity = activityRef.get();
        // A null result, from a timeout, an interruption or a lost activity, leaves the current
        // list untouched.
        if (plans == null || activity == null || activity.isFinishing())
            return;
        // The list is cleared and refilled in place, rather than replaced, because the adapter
        // holds this same list object, so notifyDataSetChanged shows the new rows.
        activity.products.clear();
        activity.products.addAll(plans);
        activity.findViewById(R.id.loadProgress).setVisibility(View.GONE);
        // The loading status text stays visible when the store returned no plans.
        if (!plans.isEmpty())
            activity.findViewById(R.id.txtLoadingStatus).setVisibility(View.GONE);
        if (activity.planAdapter == null) {
            activity.planAdapter = new PlanAdapter(activity, activity.products, (view, position) -> {
                // Negative positions are ignored, and so is a tap on a plan already marked as
                // bought.
                if (position >= 0 && !activity.products.get(position).getBuyed())
                    activity.billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setSkuDetails(activity.products.get(position).getSkuDetails()).build());
            });
            RecyclerView list = activity.findViewById(R.id.planList);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(activity.planAdapter);
        } else
            activity.planAdapter.notifyDataSetChanged();
    }
}
