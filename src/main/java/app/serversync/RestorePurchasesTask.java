package app.serversync;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;

import java.lang.ref.WeakReference;
import java.util.List;

import net.syverio.app.model.AsyncResult;
import net.syverio.app.ui.PremiumActivity;

/**
 * Restores the subscriptions that billing still holds: each goes through PurchaseVerifyTask's
 * verification in turn until one is verified, and its answer is shown as that task shows it.
 */
public class RestorePurchasesTask extends AsyncTask<List<Purchase>, Void, AsyncResult> {
    private final WeakReference<PremiumActivity> activityRef;
    private final PurchaseVerifyTask verification;

    public RestorePurchasesTask(PremiumActivity context, ProgressDialog progressDialog) {
        activityRef = new WeakReference<>(context);
        verification = new PurchaseVerifyTask(context, progressDialog);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        verification.onPreExecute();
    }

    /**
     * Null when another verification is running; it shows its own answer.
     */
    @Override
    protected AsyncResult doInBackground(List<Purchase>... purchases) {
        AsyncResult result = null;
        for (Purchase purchase : purchases[0]) {
            // The flag a refused try left set is this task's own, so the next purchase may go on.
            if (result != null)
                activityRef.get().verifyingPurchase = false;
            result = verification.doInBackground(purchase);
            if (result == null || result.isStatus())
                break;
        }
        return result;
    }

    @Override
    protected void onPostExecute(AsyncResult result) {
        super.onPostExecute(result);
        verification.onPostExecute(result);
    }
}
