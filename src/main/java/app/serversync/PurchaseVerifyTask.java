/*
 * Sends a Play Billing purchase to the server for verification off the UI thread, then reports the
 * outcome in a dialog. onPreExecute shows a progress dialog. doInBackground builds the request
 * from the first purchase and the matching product's price, posts it, and checks the reply, saving
 * a verified purchase through TodayPreferenceManager. The activity's verifyingPurchase flag blocks
 * a second verification while one is running: it is set in doInBackground and cleared in
 * onPostExecute, which also dismisses the progress dialog and starts a BillingSyncTask.
 */
package app.serversync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.Purchase;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import net.syverio.app.R;
import net.syverio.app.ui.PremiumActivity;
import net.syverio.app.util.DataProtect;

import org.json.JSONException;
import org.json.JSONObject;

import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.DialogHelper;
import app.text.EncryptedStrings;

import net.syverio.app.model.PostData;
import net.syverio.app.model.PlanItem;
import net.syverio.app.model.AsyncResult;

public class PurchaseVerifyTask extends AsyncTask<Purchase, Void, AsyncResult> {
    /**
     * Held weakly so the task does not keep the activity alive; every step reads the activity
     * through get().
     */
    private WeakReference<PremiumActivity> activityRef;
    /**
     * onPreExecute replaces this with a newly created dialog, so the one passed to the constructor
     * is kept only if that creation throws.
     */
    private ProgressDialog progressDialog;

    public PurchaseVerifyTask(PremiumActivity context, ProgressDialog progressDialog) {
        activityRef = new WeakReference<>(context);
        this.progressDialog = progressDialog;
    }

    @Override
    protected AsyncResult doInBackground(Purchase... purchases) {
        ApiHelper client;
        AsyncResult result;
        PlanItem foundSku;
        PostData params;
        String currencyCode;

        // A null result makes onPostExecute do nothing, so a duplicate task leaves the flag and
        // the dialogs to the task already running.
        if (activityRef.get().verifyingPurchase) return null;
        activityRef.get().verifyingPurchase = true;
        client = new ApiHelper(activityRef.get());
        result = new AsyncResult();
        params = new PostData();
        try {
            params.put("Store", "Android");
            params.put("AppVersionCode", "38");

            // Only the first purchase and its first SKU are used; the loop looks up the catalogue
            // entry with that SKU to get its price.
            foundSku = null;
            for (PlanItem sku : activityRef.get().products) {
                if (sku.getSkuDetails().getSku().equals(purchases[0].getSkus().get(0))) {
                    foundSku = sku;
                    break;
                }
            }
            // With no matching entry the request still goes out, carrying an empty price and
            // currency and a micro price of 0.
            if (foundSku != null) {
                SkuDetails priceItem = foundSku.getSkuDetails();
                // The formatted price may contain currency symbols or spaces, so it is URL-encoded
                // as UTF-8.
                params.put("StorePrice", URLEncoder.encode(priceItem.getPrice(), "utf-8"));
                params.put("MicroPrice", priceItem.getPriceAmountMicros());
                currencyCode = priceItem.getPriceCurrencyCode();
            } else {
                params.put("StorePrice", "");
                params.put("MicroPrice", 0);
                currencyCode = "";
            }
            params.put("CurrencyCode", currencyCode);
            params.put("AppStoreProductId", purchases[0].getSkus().get(0));
            params.put("AppStoreInAppKey", purchases[0].getPurchaseToken());
            params.put("OrderId", purchases[0].getOrderId());
            params.put("PurchaseTime", purchases[0].getPurchaseTime());
            params.put("Signature", purchases[0].getSignature());
            params.put("DeveloperPayload", purchases[0].getDeveloperPayload());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JSONObject json = client.call(EncryptedStrings.verifyPurchaseEndpoint(), EncryptedStrings.verifyPurchaseRoute(), params);
        if (json != null) {
            try {
                String res = json.getString(EncryptedStrings.resultKey());
                String message = json.getString(EncryptedStrings.messageKey());
                // Success means the result string starts with 'O' and ends with 'K', for example
                // "OK".
                if (res.startsWith("O") && res.endsWith("K")) {
                    int index = json.getInt(EncryptedStrings.verifiedIndexKey());
                    String key = json.getString(EncryptedStrings.verifiedCodeKey());
                    // The server's OK alone is not enough. The decrypted code must equal the index
                    // as text; for example, index 3 needs a code that decrypts to "3". Otherwise
                    // the purchase-validation error is returned with status false.
                    if (String.valueOf(index).equals(DataProtect.decrypt(key))) {
                        result.setMessage(message);
                        result.setStatus(true);
                        // Only after that match is the index and code pair stored and the status
                        // set to true.
                        new TodayPreferenceManager(activityRef.get()).setPurchase(index, key);
                        return result;
                    }
                    result.setMessage(activityRef.get().getString(R.string.error_on_val_prch));
                    return result;
                }
                result.setMessage(message);
                return result;
            } catch (org.json.JSONException e) {
                result.setMessage(((PremiumActivity)activityRef.get()).getString(R.string.error_on_recive_plam_info));
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                result.setMessage(((PremiumActivity)activityRef.get()).getString(R.string.exception_on_e_p_i));
                return result;
            }
        }
        // Reached only when the call returned null.
        result.setMessage(((PremiumActivity)activityRef.get()).getString(R.string.error_on_r_i));
        return result;
    }

    @Override
    protected void onPostExecute(AsyncResult result) {
        super.onPostExecute(result);
        // Null comes only from the duplicate guard at the start of doInBackground.
        if (result == null) return;
        AlertDialog dialog;
        activityRef.get().verifyingPurchase = false;
        if (progressDialog != null) progressDialog.dismiss();
        // Runs after every completed attempt, whether it succeeded or not. It uses the shared
        // thread pool rather than AsyncTask's serial executor.
        new BillingSyncTask(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        if (result.isStatus()) {
            DialogHelper dialogBuilder = new DialogHelper(activityRef.get());
            dialog = dialogBuilder.create(result.getMessage(), R.drawable.icon_done);
            // The dialog is built but not shown if the activity is finishing, because a window
            // cannot be attached to an activity that is going away.
            if (activityRef.get().isFinishing()) return;
            dialog.show();
        } else {
            DialogHelper dialogBuilder = new DialogHelper(activityRef.get());
            dialog = dialogBuilder.create(result.getMessage(), R.drawable.icon_error);
            if (activityRef.get().isFinishing()) return;
            dialog.show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Any failure while creating or showing the progress dialog is ignored so that
        // verification still proceeds.
        try {
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage(activityRef.get().getString(R.string.loading));
            progressDialog.show();
        } catch (Exception ignored) {}
    }
}
