/*
 * Reads the locally stored VPN profiles on a background thread and posts each profile's id and
 * ping value, plus the premium flag, to a sync endpoint. It then matches the returned server
 * entries back to those same profile objects, changing their counts, ping and type. It splits the
 * profiles into premium and free lists, keeping one profile per name. The work runs in the order
 * doInBackground, then onPostExecute, and the two share the settings field. On the UI thread, a
 * null result leads to a retry or an error dialog. A non-null result fills two list views, each
 * headed by a "Fastest Server" row. It also lays out the upgrade banner and ad view for the
 * current orientation and screen width.
 */
package app.serversync;

import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.syverio.app.R;
import app.adapters.LocationAdapter;
import net.syverio.app.model.PostData;
import net.syverio.app.data.Enums.ServerType;
import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.DialogHelper;
import app.text.EncryptedStrings;
import app.text.ResponseLogger;
import net.syverio.app.ui.PremiumActivity;
import net.syverio.app.ui.ServerListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * The result array holds the premium list at index 0 and the free list at index 1. It is null only
 * when the profile data source could not be opened.
 */
public class ServerListTask extends AsyncTask<String, Void, List<VpnProfile>[]> {
    /**
     * Held weakly, so a task that is still running does not keep a closed screen alive. Each use
     * calls get() again, and the result can be null once the activity has been collected.
     */
    private WeakReference<ServerListActivity> activityRef;
    private VpnProfileDataSource dataSource;
    /**
     * Assigned in doInBackground and read again in onPostExecute. The non-null branch there
     * therefore relies on the background step having run past its profile read.
     */
    private TodayPreferenceManager settings;

    public ServerListTask(ServerListActivity context) {
        activityRef = new WeakReference<ServerListActivity>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Objects.equals does not throw when a profile's UUID is null; such a profile simply does not
     * match a non-null id.
     */
    private static boolean matchesUuid(UUID uuid, VpnProfile p) {
        return java.util.Objects.equals(p.getUUID(), uuid);
    }

    @Override
    protected List<VpnProfile>[] doInBackground(String... strings) {
        try {
            // Only a failure to create or open the data source gives a null result. A null result
            // is what triggers the retry logic in onPostExecute.
            dataSource = new VpnProfileDataSource(activityRef.get());
            dataSource.open();
        } catch (Exception ex) {
            return null;
        }

        // The profiles are read once and the source is closed before the network call. These same
        // objects are later changed and returned in the lists.
        List<VpnProfile> servers = dataSource.getAllVpnProfiles();
        dataSource.close();
        settings = new TodayPreferenceManager(activityRef.get());
        // Holds the same value as settings.isPremium(), so the request sends that flag under two
        // keys.
        boolean shouldShowFreeServer = settings.isPremium();
        // The id of the location chosen earlier, taken from the launching intent. It is 0 when the
        // extra is absent.
        long previouslySelectedId = activityRef.get().getIntent().getLongExtra("selectedLocation", 0);
        final ApiHelper apiClient = new ApiHelper(activityRef.get());
        PostData params = new PostData();

        JSONArray serverIds = new JSONArray();
        try {
            // Each local profile is sent as its getUUID() id plus its getPingTime() value.
            for (int i = 0; i < servers.size(); i++) {
                VpnProfile server = servers.get(i);
                JSONObject profile = new JSONObject();
                profile.put(EncryptedStrings.profileIdKey(), server.getUUID());
                profile.put(EncryptedStrings.profileValueKey(), server.getPingTime());
                serverIds.put(profile);
            }
            params.put(EncryptedStrings.profilesKey(), serverIds);
            params.put(EncryptedStrings.premiumKey(), settings.isPremium());
            params.put(EncryptedStrings.premiumFlagKey(), shouldShowFreeServer);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both lists start empty and are returned even when the call fails. A network failure
        // therefore yields empty lists, not null, and does not trigger a retry.
        List<VpnProfile> listFreeServer = new ArrayList<>();
        List<VpnProfile> listPrimiumServer = new ArrayList<>();

        // A blocking call made on the background thread. A null response skips all parsing.
        JSONObject result = apiClient.call(EncryptedStrings.syncEndpoint(), EncryptedStrings.syncAction(), params);
        if (result != null) {
            try {
                ResponseLogger.log(result.toString());
                // Any exception from here on stops the loop, but entries already added to the
                // lists are kept.
                JSONArray array = result.getJSONArray(EncryptedStrings.serversKey());

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // A malformed id makes UUID.fromString throw IllegalArgumentException. The
                    // generic catch handles it, and the loop ends at that entry.
                    UUID serverUuid = UUID.fromString(jsonObject.getString(EncryptedStrings.serverIdKey()));
                    VpnProfile selectedServer = null;

                    // Both branches pick a local profile whose UUID equals the entry's id. When
                    // several profiles share the id, the stream path keeps the first match and the
                    // loop keeps the last.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        List<VpnProfile> filterServer =  servers.stream().filter(p -> matchesUuid(serverUuid, p)).collect(Collectors.toList());
                        if(filterServer.size() >0) {
                            selectedServer = filterServer.get(0);
                        }
                    }
                    else {
                        for (VpnProfile server: servers )
                        {
                            if(server.getUUID().equals(serverUuid))
                            {
                                selectedServer = server;
                            }
                        }
                    }

                    // Entries from the response with no matching local profile are ignored.
                    if (selectedServer != null) {

                        // connectionCount holds the server's ConnectionCount, and duplicates are
                        // compared on it below.
                        selectedServer.connectionCount = jsonObject.getInt("ConnectionCount");

                        // setPingTime receives getPingTime() scaled by the response factor and truncated to int. For
                        // example, 100 * 0.75 gives 75.
                        selectedServer.setPingTime((int) (selectedServer.getPingTime() * jsonObject.getDouble(EncryptedStrings.valueFactorKey())));

                        // A disabled Free-type server always gets a ping of -99. Any other
                        // disabled server gets -99 only when the user is premium. For example, a
                        // disabled non-Free server for a non-premium user keeps its scaled ping.
                        if (jsonObject.getBoolean(EncryptedStrings.disabledKey()) &&
                                selectedServer.getServerType() == ServerType.Free) {
                            selectedServer.setPingTime(-99);
                        } else if (jsonObject.getBoolean(EncryptedStrings.disabledKey()) && shouldShowFreeServer) {
                            selectedServer.setPingTime(-99);
                        }

                        if (selectedServer.getServerType() == ServerType.Free) {

                            // Keep one entry per group, preferring the one with fewer connections
                            for (int j = 0; j < listFreeServer.size(); j++) {
                                VpnProfile serve = listFreeServer.get(j);

                                if (serve.getName().equals(selectedServer.getName())) {

                                    // A newcomer replaces an existing entry with the same getName()
                                    // only if its connectionCount is lower and the existing entry's
                                    // getId() differs from the previously selected id. The
                                    // previously chosen entry is therefore never displaced. The
                                    // survivor's mergedCount counts merged entries: three entries
                                    // sharing one getName() leave mergedCount two above the first
                                    // entry's.
                                    if(selectedServer.connectionCount < serve.connectionCount && serve.getId() != previouslySelectedId) {
                                        selectedServer.mergedCount = serve.mergedCount + 1;
                                        listFreeServer.remove(serve);
                                    } else {
                                        serve.mergedCount = serve.mergedCount + 1;
                                        selectedServer = null;
                                    }
                                    break;
                                }
                            }
                            // Reaching this point with a non-null profile means no entry with the
                            // same name was kept before it, or it replaced one.
                            if (selectedServer != null)
                                listFreeServer.add(selectedServer);
                        } else {
                            // For premium users, non-Free servers are retyped as Free, yet they
                            // still go into the premium list because this is the non-Free branch.
                            if (shouldShowFreeServer) {
                                selectedServer.setServerType(ServerType.Free);
                            }

                            // Same one-entry-per-getName() merge as for free servers.
                            for (int j = 0; j < listPrimiumServer.size(); j++) {
                                VpnProfile serve = listPrimiumServer.get(j);

                                if (serve.getName().equals(selectedServer.getName())) {

                                    if(selectedServer.connectionCount < serve.connectionCount && serve.getId() != previouslySelectedId) {
                                        selectedServer.mergedCount = serve.mergedCount + 1;
                                        listPrimiumServer.remove(serve);
                                    } else {
                                        serve.mergedCount = serve.mergedCount + 1;
                                        selectedServer = null;
                                    }
                                    break;
                                }
                            }
                            if (selectedServer != null)
                                listPrimiumServer.add(selectedServer);
                        }
                    }
                }
            } catch (JSONException ex) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A raw generic array. Its order, premium first and free second, is what onPostExecute
        // reads back as result[0] and result[1].
        return new List[] {listPrimiumServer, listFreeServer};
    }

    @Override
    protected void onPostExecute(List<VpnProfile>[] result) {
        super.onPostExecute(result);

        if (result == null) {
            if (activityRef != null && activityRef.get() != null) {
                // retryCount counts failed attempts. Every failure is logged. A new task starts
                // while the count stays below 5, and after that the error dialog is shown instead.
                activityRef.get().retryCount = activityRef.get().retryCount + 1;
                // retryCount lives on the activity, so it carries across the chain of new tasks. A
                // retry runs on the thread pool executor, not on the default serial one.
                if (activityRef.get().retryCount < 5)
                    new ServerListTask(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else {
                    try {
                        // The dialog is skipped if the activity is finishing, and any exception
                        // from building or showing it is swallowed.
                        if (!activityRef.get().isFinishing()) {
                            new DialogHelper(activityRef.get()).create(activityRef.get().getString(R.string.please_check_your_internet), activityRef.get().getString(R.string.start_app_error), R.drawable.icon_alert).show();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // An analytics event with the current count is logged on every failure, including
                // the one that shows the dialog.
                Bundle bundle = new Bundle();
                bundle.putInt("Retry", activityRef.get().retryCount);
                activityRef.get().firebaseAnalytics.logEvent("ServerSyncException", bundle);
            }
        } else if (activityRef.get() != null) {
            // A screen that was left and collected while the request ran gets no lists.
            Typeface premiumFont = Typeface.createFromAsset(activityRef.get().getAssets(), "fonts/AvenirNext-M.ttf");
            TextView tv = activityRef.get().findViewById(R.id.txtFreeserver);

            // Without the free-server label the method returns before anything is bound. The
            // loadBox view then stays visible.
            if(tv == null)
                return;
            tv.setTypeface(premiumFont);

            tv = activityRef.get().findViewById(R.id.txtPremium);
            tv.setTypeface(premiumFont);
            // Read from the same intent extra as the background step and passed to both adapters.
            long lastTimeSelect = activityRef.get().getIntent().getLongExtra("selectedLocation", 0);

            List<VpnProfile> listPrimiumServer = result[0];
            LocationAdapter adp;
            ListView list;

            // A synthetic profile that is not in the data source. The single instance is inserted
            // at position 0 of only one list: the premium list for premium users, otherwise the
            // free list.
            VpnProfile profileInfo = new VpnProfile();
            profileInfo.connectionCount = 5;
            profileInfo.setId(0);
            profileInfo.setName("Fastest Server");
            profileInfo.setUUID(UUID.fromString("00000000-0000-0000-0000-000000000000"));
            profileInfo.setPingTime(0);

            activityRef.get().findViewById(R.id.txtPremium).setVisibility(View.VISIBLE);

            // For premium users the free section, ad view and upgrade banner are hidden, and only
            // the premium list is shown.
            if (settings.isPremium()) {
                activityRef.get().findViewById(R.id.incFreeservers).setVisibility(View.GONE);
                activityRef.get().findViewById(R.id.txtFreeserver).setVisibility(View.GONE);
                activityRef.get().findViewById(R.id.adsBottom).setVisibility(View.GONE);
                activityRef.get().findViewById(R.id.adView).setVisibility(View.GONE);
                listPrimiumServer.add(0, profileInfo);
            } else {
                List<VpnProfile> listFreeServer = result[1];
                // The Fastest Server row goes in before the adapter is attached.
                listFreeServer.add(0, profileInfo);
                adp = new LocationAdapter(activityRef.get(), listFreeServer, lastTimeSelect);
                list = activityRef.get().findViewById(R.id.incFreeservers).findViewById(R.id.locationList);
                list.setAdapter(adp);
                // Each list gets an empty View as its footer, and both lists share the activity's
                // serverClickListener.
                list.addFooterView(new View(activityRef.get()));
                list.setOnItemClickListener(activityRef.get().serverClickListener);

                activityRef.get().findViewById(R.id.adView).setVisibility(View.VISIBLE);
                activityRef.get().findViewById(R.id.txtFreeserver).setVisibility(View.VISIBLE);
                activityRef.get().findViewById(R.id.adsBottom).setVisibility(View.VISIBLE);
            }

            // The premium list is bound in both branches. For premium users it already holds the
            // Fastest Server row from the branch above.
            adp = new LocationAdapter(activityRef.get(), listPrimiumServer, lastTimeSelect);
            list = activityRef.get().findViewById(R.id.incPremiumServers).findViewById(R.id.locationList);
            list.setAdapter(adp);
            list.addFooterView(new View(activityRef.get()));
            list.setOnItemClickListener(activityRef.get().serverClickListener);

            // Tapping the upgrade banner opens PremiumActivity with request code 10, using a scene
            // transition.
            ImageView imageView = activityRef.get().findViewById(R.id.adsBottom);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activityRef.get(), PremiumActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityRef.get().startActivityForResult(intent, 10, ActivityOptions.makeSceneTransitionAnimation(activityRef.get()).toBundle());
                }
            });

            // The loading box is hidden only after both lists have been bound.
            activityRef.get().findViewById(R.id.loadBox).setVisibility(View.GONE);

            // When the trial setting is on, the banner image is swapped for the trial variant.
            if (settings.getAppSetting_Bool(TodayPreferenceManager.AppSetting.IsTrialEnable)) {
                ((ImageView)activityRef.get().findViewById(R.id.adsBottom)).setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ads_primum_withtrial));
            }

            // In landscape the banner and ad view sit side by side, with the label below the
            // banner and a 30 px gap. The later constrainWidth call overrides the earlier 0, so
            // the banner ends up dpToPx(320) wide.
            if (activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ConstraintLayout layout = activityRef.get().findViewById(R.id.listLayout);
                ConstraintSet constraintSet = new ConstraintSet();

                constraintSet.clone(layout);

                constraintSet.connect(activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, activityRef.get().findViewById(R.id.adView).getId(), ConstraintSet.LEFT, 0);
                constraintSet.connect(activityRef.get().findViewById(R.id.adView).getId(), ConstraintSet.LEFT, activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, 0);
                constraintSet.connect(activityRef.get().findViewById(R.id.adView).getId(), ConstraintSet.TOP, activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.TOP, 0);
                constraintSet.connect(activityRef.get().findViewById(R.id.txtPremium).getId(), ConstraintSet.TOP, activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.BOTTOM, 30);
                constraintSet.constrainWidth(activityRef.get().findViewById(R.id.adsBottom).getId(), 0);
                constraintSet.constrainedWidth(activityRef.get().findViewById(R.id.adsBottom).getId(), true);

                UiModeManager uiModeManager = (UiModeManager) activityRef.get().getSystemService(Context.UI_MODE_SERVICE);
                // On a television the ad view is hidden and no ad is requested. The banner is
                // stretched to the parent's right edge instead.
                if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                    activityRef.get().findViewById(R.id.adView).setVisibility(View.GONE);
                    constraintSet.connect(activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);

                } else {
                    AdView adView = activityRef.get().findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
                constraintSet.constrainWidth(activityRef.get().findViewById(R.id.adsBottom).getId(), activityRef.get().dpToPx(320));
                constraintSet.applyTo(layout);

            } else {

                DisplayMetrics metrics = activityRef.get().getResources().getDisplayMetrics();
                float density = metrics.density;
                // Converts the screen width to dp. For example, 1080 px at density 2.625 gives
                // about 411 dp and keeps the default stacked layout, while 1600 px at density 2.0
                // gives 800 dp and uses the side-by-side layout.
                float dpWidth = metrics.widthPixels / density;

                // Applies the same constraints as the landscape branch, but without the television
                // check.
                if (dpWidth > 450) {

                    ConstraintLayout layout = activityRef.get().findViewById(R.id.listLayout);
                    ConstraintSet constraintSet = new ConstraintSet();


                    constraintSet.clone(layout);

                    constraintSet.connect(activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, activityRef.get().findViewById(R.id.adView).getId(), ConstraintSet.LEFT, 0);
                    constraintSet.connect(activityRef.get().findViewById(R.id.adView).getId(), ConstraintSet.LEFT, activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, 0);
                    constraintSet.connect(activityRef.get().findViewById(R.id.adView).getId(), ConstraintSet.TOP, activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.TOP, 0);
                    constraintSet.connect(activityRef.get().findViewById(R.id.txtPremium).getId(), ConstraintSet.TOP, activityRef.get().findViewById(R.id.adsBottom).getId(), ConstraintSet.BOTTOM, 30);
                    constraintSet.constrainWidth(activityRef.get().findViewById(R.id.adsBottom).getId(), 0);
                    constraintSet.constrainedWidth(activityRef.get().findViewById(R.id.adsBottom).getId(), true);
                    constraintSet.constrainWidth(activityRef.get().findViewById(R.id.adsBottom).getId(), activityRef.get().dpToPx(320));
                    constraintSet.applyTo(layout);

                }

                // In portrait an ad is requested whatever the width. This also happens for premium
                // users, whose ad view was set to GONE above.
                AdView adView = activityRef.get().findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

    }
}
