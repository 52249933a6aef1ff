package app.serversync;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.model.PostData;
import net.syverio.app.ui.MainActivity;
import net.syverio.app.util.RequestSigner;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.EncryptedStrings;

/**
 * Asks device/info for the account status when the main screen opens (the request of
 * SettingsActivity) and applies the reply: the status and last plan become the main screen's
 * infoText and infoDetail, and the banner and location row are brought in line.
 */
public class StartupTask extends AsyncTask<Void, Void, JSONObject> {
    private WeakReference<MainActivity> activityRef;

    public StartupTask(MainActivity context) {
        activityRef = new WeakReference<>(context);
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        MainActivity activity = activityRef.get();
        if (activity == null) return null;
        PostData params = new PostData();
        try {
            params.put(EncryptedStrings.premiumParamKey(), new TodayPreferenceManager(activity).isPremium());
            params.put(EncryptedStrings.versionNameParamKey(), "1.7.6");
            params.put(EncryptedStrings.versionCodeParamKey(), "38");
            params = new RequestSigner().sign(params, activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ApiHelper(activity).call(EncryptedStrings.accountStatusAction(), EncryptedStrings.requestMode(), params);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);
        MainActivity activity = activityRef.get();
        if (json == null || !json.has("IsPremium") || activity == null || activity.isFinishing())
            return;
        boolean premium = json.optBoolean("IsPremium");
        activity.infoText = "Account Status : " + (premium ? "Premium" : "Free");
        activity.infoDetail = premium ? "Subscribe : " + json.optString("LastpurchesePlan") : "";
        activity.showServerMenu();
    }
}
