package app.serversync;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;

import net.syverio.app.R;
import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.DialogHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.model.AsyncResult;
import net.syverio.app.model.PlanItem;
import net.syverio.app.model.PostData;
import net.syverio.app.ui.PremiumActivity;
import net.syverio.app.util.DataProtect;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.EncryptedStrings;

/**
 * Restores the subscriptions that billing still holds: posts each to the purchase verification
 * route, as PurchaseVerifyTask does, until one is verified, stores that one, and shows the
 * backend's answer. The plans are synced again afterwards.
 */
public class RestorePurchasesTask extends AsyncTask<List<Purchase>, Void, AsyncResult> {
    private WeakReference<PremiumActivity> activityRef;
    private ProgressDialog progressDialog;

    public RestorePurchasesTask(PremiumActivity context, ProgressDialog progressDialog) {
        activityRef = new WeakReference<>(context);
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activityRef.get());
        progressDialog.setMessage(activityRef.get().getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * Null when another verification is running; it shows its own answer.
     */
    @Override
    protected AsyncResult doInBackground(List<Purchase>... purchases) {
        PremiumActivity activity = activityRef.get();
        if (activity == null || activity.verifyingPurchase) return null;
        activity.verifyingPurchase = true;
        ApiHelper client = new ApiHelper(activity);
        AsyncResult result = new AsyncResult();
        result.setMessage(activity.getString(R.string.error_on_r_i));
        for (Purchase purchase : purchases[0]) {
            JSONObject json = client.call(EncryptedStrings.verifyPurchaseEndpoint(), EncryptedStrings.verifyPurchaseRoute(), params(activity, purchase));
            if (json == null)
                continue;
            try {
                result.setMessage(json.getString(EncryptedStrings.messageKey()));
                if (!"OK".equals(json.getString(EncryptedStrings.resultKey())))
                    continue;
                int index = json.getInt(EncryptedStrings.verifiedIndexKey());
                String key = json.getString(EncryptedStrings.verifiedCodeKey());
                // Stored only when the code decrypts to the index, as in PurchaseVerifyTask.
                if (String.valueOf(index).equals(DataProtect.decrypt(key))) {
                    new TodayPreferenceManager(activity).setPurchase(index, key);
                    result.setStatus(true);
                    return result;
                }
                result.setMessage(activity.getString(R.string.error_on_val_prch));
            } catch (Exception e) {
                result.setMessage(activity.getString(R.string.error_on_recive_plam_info));
            }
        }
        return result;
    }

    /**
     * The request of PurchaseVerifyTask: the purchase, and the price of its product when loaded.
     */
    private static PostData params(PremiumActivity activity, Purchase purchase) {
        PostData params = new PostData();
        try {
            String productId = purchase.getSkus().get(0);
            SkuDetails product = null;
            for (PlanItem plan : activity.products)
                if (plan.getSkuDetails().getSku().equals(productId))
                    product = plan.getSkuDetails();
            params.put("Store", "Android");
            params.put("AppVersionCode", "38");
            params.put("StorePrice", product == null ? "" : URLEncoder.encode(product.getPrice(), "utf-8"));
            params.put("MicroPrice", product == null ? 0 : product.getPriceAmountMicros());
            params.put("CurrencyCode", product == null ? "" : product.getPriceCurrencyCode());
            params.put("AppStoreProductId", productId);
            params.put("AppStoreInAppKey", purchase.getPurchaseToken());
            params.put("OrderId", purchase.getOrderId());
            params.put("PurchaseTime", purchase.getPurchaseTime());
            params.put("Signature", purchase.getSignature());
            params.put("DeveloperPayload", purchase.getDeveloperPayload());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected void onPostExecute(AsyncResult result) {
        super.onPostExecute(result);
        PremiumActivity activity = activityRef.get();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (result == null || activity == null)
            return;
        activity.verifyingPurchase = false;
        new BillingSyncTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (!activity.isFinishing())
            new DialogHelper(activity).create(result.getMessage(), result.isStatus() ? R.drawable.icon_done : R.drawable.icon_error).show();
    }
}
