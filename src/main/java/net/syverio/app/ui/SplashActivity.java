/*
 * Runs the launch screen of a VPN client: it shows the logo, syncs the device with the app's
 * server, stores the returned servers as strongSwan VPN profiles, and then opens MainActivity.
 * onCreate decides whether a startup app-open ad applies and either fetches one or marks the ad
 * step as done, and one second later starts startSync on a background thread. MainActivity opens
 * only once both steps have finished, and two shared flags enforce this: gotoMainRunned is set by
 * the sync and checked by gotomain, and openAdShowed is set by the ad callbacks. A failed sync
 * reveals a retry button, which runs the sync again.
 */
package net.syverio.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.syverio.app.R;
import net.syverio.app.data.Enums;
import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.DialogHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.TodayPreferenceManager.AppSetting;
import net.syverio.app.model.PostData;
import net.syverio.app.response.JsonServer;
import net.syverio.app.util.Common;
import net.syverio.app.util.DataProtect;
import net.syverio.app.util.DeviceUuidFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.TrustedCertificateEntry;

/**
 * The sync runs in an inner AsyncTask, which holds a reference to this activity and calls
 * runOnUiThread, findViewById and the shared flags from its background thread.
 */
public class SplashActivity extends AppCompatActivity {
    // region Member Variables
    private String TAG = SplashActivity.class.getSimpleName();

    /**
     * Holds a loaded app-open ad from the time its load callback arrives until it is shown; while
     * it is non-null, fetchAd does not start another load.
     */
    private AppOpenAd appOpenAd = null;

    /**
     * Kept in a field so the load callback object stays referenced while AppOpenAd.load is still
     * pending.
     */
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    /**
     * Assigned in onCreate. The sync's error paths and lunch log events through it, so they depend
     * on onCreate having run first.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String LOG_TAG = "SplashActivity";

    /**
     * Ad unit used for every app-open ad request made by fetchAd.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Configured and fetched in onCreate; the fetched values are only logged here.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Set to true by the background sync once its reply has been applied and it allows continuing.
     * gotomain does nothing until it is true. It is volatile because the sync thread writes it and
     * the main-thread ad callbacks read it.
     */
    public volatile boolean gotoMainRunned = false;
    /**
     * True once the ad step is over: no ad applies, the ad was dismissed, it failed to load or
     * show, or it was dropped after a failed sync. The sync waits on this flag before it launches
     * when a startup ad applies.
     */
    public volatile boolean openAdShowed = false;
    /**
     * Set when the last sync attempt failed (no reply or an exception). While it is set,
     * showAdIfAvailable drops a freshly loaded ad instead of showing it. The retry button clears
     * it.
     */
    public boolean openFailed = false;
    /**
     * Set by the retry button so that lunch can record that the app only got through after a
     * retry.
     */
    public boolean openWithFailed = false;
    /**
     * True when the UI mode service reports a television, in which case ShowAdsOnStartupTV can
     * veto the startup ad.
     */
    public boolean runOnTv = false;

    /**
     * Set once an ad has appeared on screen. While it is true, showAdIfAvailable skips showing and
     * goes straight to gotomain.
     */
    private boolean isShowingAd = false;

    /**
     * Preference store used by onCreate for the token and the ad decision. The sync creates its
     * own TodayPreferenceManager instance.
     */
    private TodayPreferenceManager preferenceManager;

    ///endregion



    ///region Callbacks
    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (appOpenAd != null) {
            return;
        }

        // Starts an asynchronous load. Its result arrives in one of the two callbacks below, which
        // either show the ad or mark the ad step done and try to open the main screen.
        Log.d(LOG_TAG, "fetchAd");

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    // On a successful load the ad is stored and shown at once, even if the sync is
                    // still running. Leaving the splash then waits for both the dismissal and the
                    // sync.
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        appOpenAd = ad;
                        Log.d(LOG_TAG, "onAppOpenAdLoaded");
                        showAdIfAvailable();
                    }

                    // A load failure counts as a finished ad step. gotomain(true) opens the main
                    // screen only if the sync has already finished; otherwise the sync launches
                    // later because openAdShowed is now true.
                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        Log.d(LOG_TAG, "onAppOpenAdFailedToLoad");

                        openAdShowed = true;
                        gotomain(true);
                    }
                };
        AdRequest request = new AdRequest.Builder().build();
        // Matches the ad to the current screen orientation, for example a device held in landscape
        // gets APP_OPEN_AD_ORIENTATION_LANDSCAPE, and anything else gets the portrait constant.
        int orientation =
                this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
                        : AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
        AppOpenAd.load(
                this, AD_UNIT_ID, request,  orientation, loadCallback);

    }


    /**
     * Single gate to the main screen, shared by the sync and all ad callbacks. It opens the screen
     * only after the sync has set gotoMainRunned. With delay true it waits 1000 ms on the main
     * thread first; otherwise it calls lunch directly on the calling thread.
     */
    public void gotomain(boolean delay){
        Log.e(LOG_TAG, "gotoMainRunned :" + gotoMainRunned);
        // Before the sync has finished, an ad callback reaching here does nothing. The sync itself
        // calls gotomain afterwards once openAdShowed is true.
        if (!gotoMainRunned)
            return;

        if (delay){
            // The Handler is created on the thread that calls gotomain. The callers passing true
            // are ad callbacks, which the ads SDK delivers on the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    lunch();
                }
            }, 1000);
        }else{
            lunch();
        }
    }

    /**
     * Starts MainActivity and finishes this activity. This is the common end of every successful
     * path through the splash.
     */
    public void lunch(){

        Log.e(LOG_TAG, "lunch");
        // the sync and an ad callback may both get here; the screen opens once
        if (isFinishing())
            return;

        // Reported only when the user had to press retry at least once before getting through.
        if (openWithFailed)
            mFirebaseAnalytics.logEvent("openwithfailed", null);

        Intent intent2 = new Intent(SplashActivity.this, MainActivity.class);
        // NEW_TASK together with SINGLE_TOP reuses a MainActivity instance if one is already on
        // top instead of stacking a second copy.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
        finish();
    }

    /**
     * Performs the device sync with the server, then applies its reply. Each run opens and closes
     * its own VpnProfileDataSource, and onCreate's delayed runnable and the retry button each
     * start a fresh instance on the thread pool.
     */
    private class startSync extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e(TAG,"startSync - onPostExecute");
        }

        /**
         * Builds the device description, posts it to device/sync, and branches on the reply's
         * Action. UserBlocked stops with a dialog. ShowMessage shows a dialog and may continue.
         * Any other action goes on to store device ids, certificates, servers, flags and app
         * settings, then may launch. Failures show the retry button and set openFailed.
         */
        @Override
        protected String doInBackground(Void... voids) {
            Log.e(LOG_TAG,"startSync");

            // The profile database stays open across the whole reply handling. The finally block
            // closes it on every path once a reply exists, including the early returns inside the
            // try.
            VpnProfileDataSource mVpnSource = new VpnProfileDataSource(SplashActivity.this);
            mVpnSource.open();
            TodayPreferenceManager manager = new TodayPreferenceManager(SplashActivity.this);
            // The token may still be absent if the instance-id callback started in onCreate has
            // not stored one yet; the sync then sends whatever is stored at this moment.
            String token = manager.getNotificationToken();

            ApiHelper helper = new ApiHelper(SplashActivity.this);

            DeviceUuidFactory uuidFactory = new DeviceUuidFactory(SplashActivity.this);
            UUID deviceUuid =uuidFactory.getDeviceUuid();

            PostData data = new PostData();

            JSONObject result = null;
            // A JSONException while filling the request is only printed, so the request is still
            // sent with whatever fields were added before the failure.
            try{
                data.put("DeviceUId", deviceUuid);
                data.put("DeviceNotificationId", token);
                data.put("DeviceName", Build.MANUFACTURER);
                data.put("DeviceModel", Build.MODEL);
                data.put("DeviceOS", "Android");
                data.put("DeviceOsVersion", Build.VERSION.RELEASE);
                data.put("AppVersion", "1.5.6");
                data.put("AppVersionCode", "27");
                DisplayMetrics dm = getResources().getDisplayMetrics();
                data.put("Height", dm.heightPixels);
                data.put("Width", dm.widthPixels);
                data.put("Density", dm.density);
                data.put("CurrentTime", Calendar.getInstance().getTime());
                data.put("TimeZone", TimeZone.getDefault().getDisplayName());
                // Reports whether Common.verifyInstallerId accepts this app's installer, letting
                // the server see how the app was installed.
                data.put("IsVerified", Common.verifyInstallerId(SplashActivity.this));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e(LOG_TAG,"callApi");
            // ApiHelper.call returns null when no reply was obtained, which leads to the else
            // branch at the end that offers a retry.
            result = helper.call("device", "sync", data);
            Log.e(LOG_TAG,"getResult");

            if (result != null){
                try {
                    // getString throws when Action is missing, so a reply without it lands in the
                    // JSONException handler and shows the retry button.
                    String action = result.getString("Action");
                    boolean start = true;
                    final String msg;

                    // A blocked device sees an error dialog and the progress spinner hides. No
                    // retry button is offered, and the main screen is never opened from this run.
                    if (action.equals("UserBlocked")) {
                        msg = result.getString("Message");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogHelper helper = new DialogHelper(SplashActivity.this);

                                AlertDialog dialog = helper.create(msg, "Access is blocked", R.drawable.icon_error);

                                dialog.show();

                                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            }
                        });

                        return null;


                    }else if (action.equals("ShowMessage")) {
                        // The whole MessageData object is required. A missing Title, Operation,
                        // Button, Link, Icon or CanContinue throws and is treated as a parse
                        // error.
                        msg = result.getString("Message");

                        JSONObject messageData = result.getJSONObject("MessageData");
                        final String title = messageData.getString("Title");
                        final String operation = messageData.getString("Operation");
                        final String button = messageData.getString("Button");
                        final String link = messageData.getString("Link");
                        // The icon is looked up by its drawable name in this app's package;
                        // getIdentifier returns 0 when no drawable has that name.
                        final int icon = getResources().getIdentifier(messageData.getString("Icon"), "drawable", getPackageName());
                        // CanContinue decides whether, after showing the message, this run still
                        // stores the device ids, servers and settings below.
                        start =  messageData.getBoolean("CanContinue");

                        runOnUiThread(new Runnable() {
                            public void run() {

                                View.OnClickListener ask = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog's single button acts on Operation. Update
                                        // opens this app's store page, Link opens the supplied
                                        // URL, and any other value opens the main screen directly,
                                        // bypassing the ad gate.
                                        if (operation.equals("Update")) {
                                            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                            try {
                                                // The market scheme is tried first. If no app on the
                                                // device handles it, startActivity throws
                                                // ActivityNotFoundException and the store's web page
                                                // is opened instead.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        } else if (operation.equals("Link")) {
                                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(in);
                                        } else {
                                            Intent intent2 = new Intent(SplashActivity.this, MainActivity.class);
                                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent2);
                                            finish();
                                        }
                                    }
                                };


                                DialogHelper helper = new DialogHelper(SplashActivity.this);

                                AlertDialog dialog = helper.create(msg, title, icon, button, ask);
                                // The dialog cannot be dismissed with back or an outside tap, so
                                // the button is the only way on.
                                dialog.setCancelable(false);

                                dialog.show();
                                final int sdk = android.os.Build.VERSION.SDK_INT;
                                ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
                                // setBackground exists only from Jelly Bean on, so older releases
                                // use the deprecated setBackgroundDrawable with the same gradient.
                                if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                    mainLayout.setBackgroundDrawable( ContextCompat.getDrawable(SplashActivity.this, R.drawable.bg_gradient) );
                                } else {
                                    mainLayout.setBackground( ContextCompat.getDrawable(SplashActivity.this, R.drawable.bg_gradient));
                                }

                                // The logo is removed and the spinner hidden so that only the
                                // message dialog remains over the gradient.
                                findViewById(R.id.splashLogo).setVisibility(View.GONE);
                                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            }
                        });

                        // With CanContinue false nothing more is stored. The finally block still
                        // closes the profile database.
                        if (!start)
                            return null;

                        // The message dialog's button leads on, so the main screen is not opened here
                        start = false;
                    }

                        // DeviceId, DeviceGuid, Servers and ServerSettings are all required, and a
                        // missing one throws into the JSON error handler before any server is
                        // stored.
                        int id = result.getInt("DeviceId");
                        manager.setDeviceGUID(result.getString("DeviceGuid"));
                        manager.setDeviceID(id);



                        JSONArray jsonArray = result.getJSONArray("Servers");

                        JSONObject ServerSettings = result.getJSONObject("ServerSettings");


                        // ServerSettings is a map from setting id to setting object. Each
                        // setting's certificate is installed first, so the server loop below can
                        // find it under the crt key.
                        Iterator<String> iterator = ServerSettings.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject setting = ServerSettings.getJSONObject(key);

                            X509Certificate certificate = null;

                            try {
                                // Csr holds a base64 X.509 certificate. It is decoded and parsed
                                // into an X509Certificate.
                                byte[] decodedCertificate = Base64.decode(setting.getString("Csr"),Base64.DEFAULT);

                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(decodedCertificate));

                            } catch (CertificateException e) {
                                e.printStackTrace();
                            }
                            try {
                                // LocalCertificateStore is the keystore type provided with the
                                // strongSwan classes this file uses. setCertificateEntry is given
                                // a null alias, and the alias the store assigns is read back
                                // afterwards with getCertificateAlias.
                                KeyStore keyStorage = KeyStore.getInstance("LocalCertificateStore");
                                keyStorage.load(null, null);
                                keyStorage.setCertificateEntry(null, certificate);
                                // Resetting the manager discards its loaded certificates, so the
                                // load() call below reads them again and includes the one just
                                // added.
                                TrustedCertificateManager.getInstance().reset();

                                String alias = keyStorage.getCertificateAlias(certificate);
                                TrustedCertificateEntry certificates = null;
                                X509Certificate cert = TrustedCertificateManager.getInstance().load().getCACertificateFromAlias(alias);

                                certificates = new TrustedCertificateEntry(alias, cert);
                                // The TrustedCertificateEntry object is put into the in-memory
                                // JSON setting, so later lookups by setting id within this same
                                // run can read it. Any failure here is only printed, and that
                                // setting then has no crt entry.
                                setting.put("crt", certificates);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        // Each server is mapped to a stored profile by its UUID. New active
                        // servers are inserted, known active servers are updated, known inactive
                        // servers are deleted, and new inactive servers are ignored.
                        for (int i = 0; i<jsonArray.length();i++){

                            JsonServer jsonObject = new JsonServer(jsonArray.getJSONObject(i));

                            VpnType vpnType =  VpnType.IKEV2_EAP;

                            Boolean newServer = true;
                            // UUID.fromString throws IllegalArgumentException on a malformed id,
                            // which the general Exception handler catches, ending this sync with
                            // openFailed set.
                            VpnProfile vpnProfile = mVpnSource.getVpnProfile(UUID.fromString(jsonObject.getUUId()));
                            if (vpnProfile == null){
                                if (!jsonObject.IsActive())
                                    continue;
                                // The profile id comes from the server and the ping time starts at
                                // 0 for a profile that has never been measured.
                                vpnProfile = new VpnProfile();
                                vpnProfile.setId(jsonObject.getId());
                                vpnProfile.setUUID(UUID.fromString(jsonObject.getUUId()));
                                vpnProfile.setPingTime(0);
                            }else{
                                newServer = false;
                                // An inactive server's stored profile is removed, and the server
                                // is skipped, so it gets no update and no flag.
                                if (!jsonObject.IsActive()){
                                    mVpnSource.deleteVpnProfile(vpnProfile);
                                    Log.e("PPPPPP", "Delete Profile : " + vpnProfile.getGateway());
                                    continue;
                                }
                            }
                            // These fields are overwritten on every sync for both new and existing
                            // profiles, so the server's values always replace what was stored.
                            vpnProfile.setName(jsonObject.getLocation());
                            vpnProfile.setGateway(jsonObject.getAddress());
                            vpnProfile.setVpnType(vpnType);
                            vpnProfile.setmImageUrl(jsonObject.getFlagUrl());
                            // Only the exact text Premium marks a premium server. Any other value,
                            // including a different letter case, becomes Free.
                            if (jsonObject.getServerType().equals("Premium"))
                                vpnProfile.setServerType(Enums.ServerType.Premium);
                            else
                                vpnProfile.setServerType(Enums.ServerType.Free);



                            // JSON object keys are strings, so the numeric setting id is turned
                            // into text to find the matching ServerSettings entry. A server whose
                            // setting id is not in the map throws a JSONException.
                            JSONObject setting = ServerSettings.getJSONObject(jsonObject.getServerSettingId() + "");

                            Log.e("PPPPPP", vpnProfile.getGateway());

                            // Always true for the IKEV2_EAP type chosen above, so every stored
                            // profile gets a username and password.
                            if (vpnType.has(VpnType.VpnTypeFeature.USER_PASS)) {
                                // The setting's credentials arrive encrypted and are decrypted
                                // with DataProtect before being stored in the profile.
                                vpnProfile.setUsername(DataProtect.decrypt(setting.getString("Username")));
                                vpnProfile.setPassword(DataProtect.decrypt(setting.getString("Password")));

                                // Exclusive
                                String exUser = result.getString("ExclusiveUsername");
                                String exPass = result.getString("ExclusivePassword");
                                // getString never returns null and throws if a key is absent, so
                                // both keys must be present. A JSON null comes back as the text
                                // null, which this check treats as having no exclusive account.
                                // When both values are real, they replace the setting's
                                // credentials on every server.
                                if (exUser != null && exPass != null && !exUser.equals("null") && !exPass.equals("null")) {
                                    vpnProfile.setUsername(DataProtect.decrypt(result.getString("ExclusiveUsername")));
                                    vpnProfile.setPassword(DataProtect.decrypt(result.getString("ExclusivePassword")));
                                }

                            }
                            // Only new profiles take the certificate alias from the crt entry.
                            // Existing profiles keep the alias they were stored with. A missing
                            // crt entry makes get throw a JSONException.
                            if (newServer) {
                                TrustedCertificateEntry crt = (TrustedCertificateEntry)setting.get("crt");
                                vpnProfile.setCertificateAlias(crt.getAlias());
                            }

                            if (newServer) {
                                mVpnSource.insertProfile(vpnProfile);
                            } else {
                                mVpnSource.updateVpnProfile(vpnProfile);
                            }

                            ContextWrapper cw = new ContextWrapper(getApplicationContext());
                            // getDir creates the private flags directory if needed. Flag images
                            // are cached there by file name.
                            File directory = cw.getDir("flags", Context.MODE_PRIVATE);
                            // Create flag file
                            File flagPath = new File(directory, jsonObject.getFlagFileName());

                            // The file name comes from the server. The containment check keeps a
                            // name such as ../x.png from writing outside the directory, and an
                            // existing file is never downloaded again.
                            if (isInDirectory(directory, flagPath) && !flagPath.exists()){


                                Bitmap image = null;
                                // The flag is downloaded from its URL and decoded to a bitmap. The
                                // stream is closed by try-with-resources, and any failure is
                                // logged and leaves image null.
                                try (InputStream in = new URL(jsonObject.getFlagUrl()).openStream()) {
                                    image = BitmapFactory.decodeStream(in);
                                } catch(Exception e) {
                                    Log.e("Error", e.getMessage());
                                    e.printStackTrace();
                                }


                                // a failed download leaves no file behind, so it is tried again next time
                                if (image != null) {
                                    try (FileOutputStream fos = new FileOutputStream(flagPath)) {
                                        // The image is re-encoded as PNG. PNG is lossless, so the
                                        // quality value of 100 has no effect.
                                        image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }


                        mVpnSource.close();


                    // AppSettings and each of its keys are optional. A missing key leaves the
                    // previously stored value unchanged, so the ad decision below reads what this
                    // reply saved together with what earlier syncs stored.
                    if (result.has("AppSettings")) {
                        JSONObject AppSettings = result.getJSONObject("AppSettings");
                        if (AppSettings.has("FreeVpnTime")) {
                            manager.setAppSetting_Bool(AppSetting.FreeVpnTime, AppSettings.getBoolean("FreeVpnTime"));
                        }
                        if (AppSettings.has("ShowAdsOnConnect")) {
                            manager.setAppSetting_Bool(AppSetting.ShowAdsOnConnect, AppSettings.getBoolean("ShowAdsOnConnect"));
                        }
                        if (AppSettings.has("ShowAdsOnDisConnect")) {
                            manager.setAppSetting_Bool(AppSetting.ShowAdsOnDisConnect, AppSettings.getBoolean("ShowAdsOnDisConnect"));
                        }
                        if (AppSettings.has("IsTrialEnable")) {
                            manager.setAppSetting_Bool(AppSetting.IsTrialEnable, AppSettings.getBoolean("IsTrialEnable"));
                        }
                        if (AppSettings.has("SendConnectingErrorLog")) {
                            manager.setAppSetting_Bool(AppSetting.SendConnectingErrorLog, AppSettings.getBoolean("SendConnectingErrorLog"));
                        }
                        if (AppSettings.has("LoadAdsRetryCount")) {
                            manager.setAppSetting_Int(AppSetting.LoadAdsRetryCount, AppSettings.getInt("LoadAdsRetryCount"));
                        }
                        if (AppSettings.has("ShowAdsOnStartup")) {
                            manager.setAppSetting_Bool(AppSetting.ShowAdsOnStartup, AppSettings.getBoolean("ShowAdsOnStartup"));
                        }
                        if (AppSettings.has("ShowAdsOnForeground")) {
                            manager.setAppSetting_Bool(AppSetting.ShowAdsOnForeground, AppSettings.getBoolean("ShowAdsOnForeground"));
                        }
                        if (AppSettings.has("ShowAdsOnStartupTV")) {
                            manager.setAppSetting_Bool(AppSetting.ShowAdsOnStartupTV, AppSettings.getBoolean("ShowAdsOnStartupTV"));
                        }
                        if (AppSettings.has("StartupAdsLaunchCount")) {
                            manager.setAppSetting_Int(AppSetting.StartupAdsLaunchCount, AppSettings.getInt("StartupAdsLaunchCount"));
                        }
                        if (AppSettings.has("InAppReview")) {
                            manager.setAppSetting_Bool(AppSetting.InAppReview, AppSettings.getBoolean("InAppReview"));
                        }
                    }

                    // The main screen opens from here only when openAdShowed is already true or
                    // when no startup ad applies. Otherwise the ad callbacks open it later,
                    // because gotoMainRunned is now true, so whichever of sync and ad finishes
                    // second does the launch. openAdShowed is already true when onCreate requested
                    // no ad, whatever ad settings this reply saved.
                    if (start) {
                        gotoMainRunned = true; // sync is done, so gotomain may now open the main screen
                        boolean show = false;
                        // Recomputes the startup-ad decision from the settings just saved. The
                        // launch waits only when an ad applies and openAdShowed is still false.
                        if (!manager.isPremium() && manager.getAppSetting_Bool(AppSetting.ShowAdsOnStartup)) {
                            if (manager.getAppSetting_Bool(AppSetting.ShowAdsOnStartup)) {
                                // Example: StartupAdsLaunchCount 3 and getLaunch 2 means 3 <= 2
                                // fails, so no ad applies and the main screen opens at once. With
                                // getLaunch 3 an ad applies.
                                if (manager.getAppSetting_Int(AppSetting.StartupAdsLaunchCount) <= manager.getLaunch()) {
                                    // On a television, ShowAdsOnStartupTV false vetoes the ad, so
                                    // the screen opens without waiting.
                                    if (!(runOnTv && manager.getAppSetting_Bool(AppSetting.ShowAdsOnStartup) && !manager.getAppSetting_Bool(AppSetting.ShowAdsOnStartupTV))) {
                                        show = true;
                                    }
                                }
                            }

                            // If an ad applies but its step is not yet over, nothing happens here.
                            // The ad's dismiss, failure or load-failure callback calls gotomain
                            // once it finishes, and it gets past the gate because gotoMainRunned
                            // is already true.
                            if (show) {
                                if (openAdShowed) {
                                    gotomain(false);
                                }
                            } else {
                                gotomain(false);
                            }
                        } else {
                            gotomain(false);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete reply shows the retry button in place of the
                    // spinner and reports the message to analytics.
                    Log.e(TAG, "Json parsing error: " + e.getMessage());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        }
                    });

                    Bundle params2 = new Bundle();
                    params2.putString("message", e.getMessage().toString());

                    mFirebaseAnalytics.logEvent("openerror", params2);

                    // Marking the failure makes a later-loaded ad be dropped instead of shown over
                    // the retry screen.
                    openFailed = true;
                } catch (Exception e) {
                    // Any other exception from handling the reply, such as a failed UUID parse or
                    // a missing crt entry's cast, is reported as openexp. This handler does not
                    // reveal the retry button.
                    e.printStackTrace();

                    Bundle params2 = new Bundle();
                    params2.putString("message", e.getMessage().toString());

                    mFirebaseAnalytics.logEvent("openexp", params2);

                    openFailed = true;

                    Log.e(TAG, "Json Result Error: " + e.getMessage());
                } finally {
                    // Runs after every outcome of the try, including its early returns, so the
                    // database is closed once per reply even though the success path also closes
                    // it.
                    mVpnSource.close();
                }
            } else {
                // No reply at all: the database is closed, retry is offered, and analytics record
                // the failure together with whether Common.isInternetAvailable reports a
                // connection.
                Log.e(TAG, "Couldn't get json from server.");
                mVpnSource.close();

                runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    }
                });

                openFailed = true;

                mFirebaseAnalytics.logEvent("openfailed", null);

                Bundle params2 = new Bundle();
                params2.putBoolean("message", Common.isInternetAvailable());

                mFirebaseAnalytics.logEvent("isInternetAvailable", params2);
            }
            return null;
        }
    }

    /**
     * Sends a newly obtained notification token to device/updatetoken. It is started only when no
     * token had been stored before.
     */
    @SuppressLint("StaticFieldLeak")
    private class reciveToken extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            // A null token sends nothing.
            if (params[0] != null){
                ApiHelper helper = new ApiHelper(SplashActivity.this);
                JSONObject result = null;

                PostData data = new PostData();
                try {
                    data.put("DeviceNotificationId", params[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Unlike startSync, this call does not touch the UI or the ad flags, so its
                // outcome never affects leaving the splash.
                result = helper.call("device", "updatetoken", data);


                if (result != null) {

                    String status = null;

                    try {
                        status = result.getString("Status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only an explicit Status of Fail triggers a retry. A missing reply, a missing
                    // Status or any other value ends the attempt.
                    if (status != null && status.equals("Fail")) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each retry waits one second on this worker thread and then starts a new
                        // task with the same token. Retries continue for as long as the server
                        // keeps answering Fail.
                        reciveToken task = new reciveToken();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params[0]);
                    }

                }
            }
            return null;
        }
    }

    /**
     * Tells whether file lies inside directory after both paths are resolved to canonical form,
     * and returns false if either path cannot be resolved.
     */
    private static boolean isInDirectory(File directory, File file) {
        try {
            // The separator is appended so that a sibling such as app_flags2/x.png does not pass
            // as inside app_flags; only paths under app_flags/ match the prefix.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Show the ad if one isn't already showing, otherwise go on to the main screen.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && appOpenAd != null) {
            // Reached from the load callback with a freshly loaded ad. The callbacks below all end
            // the ad step except onAdShowedFullScreenContent, which only records that the ad is on
            // screen.
            Log.d(LOG_TAG, "Will show ad.");
            // Dismissal and a failure to show both set openAdShowed and then try gotomain after a
            // one-second delay. If the sync has not finished yet, the sync does the launch
            // instead.
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            openAdShowed = true;
                            gotomain(true);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            openAdShowed = true;
                            gotomain(true);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Stays true after the ad closes, so any later call to this method
                            // goes directly to gotomain.
                            isShowingAd = true;
                        }
                    };



            // After a failed sync the ad is not shown and gotomain is not called, so leaving the
            // splash depends on the retry button. The dropped ad counts as done, so the launch
            // after a successful retry does not wait for it.
            if (openFailed) {
                openAdShowed = true;
                return;
            }

            // Shows the ad over this activity. appOpenAd is not cleared afterwards, so fetchAd
            // will not load another ad for this activity.
            appOpenAd.show(this, fullScreenContentCallback);
        }else{
            // With an ad already showing or none loaded, the ad step is treated as over and the
            // main screen is attempted, subject to the sync gate.
            Log.d(LOG_TAG, "isShowingAd :" + isShowingAd);
            gotomain(true);
        }
    }

    ///endregion

    ///region System Callbacks
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the window and the ad SDKs, starts token registration, schedules the sync, wires
        // the retry button and finally decides whether a startup ad applies.
        super.onCreate(savedInstanceState);

       Log.e(LOG_TAG, "isTaskRoot() :" + isTaskRoot());
       // If this activity is started with ACTION_MAIN and no launcher category on top of an
       // existing task, it finishes at once and the task already running is left as it is.
       if (!isTaskRoot()
               && !getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
               && getIntent().getAction() != null
               && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

           finish();
           return;
       }


        // The gate flags start false for every new instance. openAdShowed is set again at the end
        // of onCreate when no ad will be fetched.
        openAdShowed = false;
        gotoMainRunned = false;
        openFailed = false;

        // Records non-behavioral GDPR consent with the Chartboost SDK before any ads are
        // requested.
        Chartboost.addDataUseConsent(this, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));



        // FLAG_LAYOUT_NO_LIMITS lets the splash draw behind the system bars on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Hides the navigation bar. From KitKat on, the sticky immersive flag keeps it hidden and
        // lets it reappear only briefly after a swipe.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { View v = this.getWindow().getDecorView(); v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); } else {
            //for higher api versions.
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        setContentView(R.layout.activity_splash);

        // Created before the token callback and the ad decision below, both of which read and
        // write through it.
        preferenceManager = new TodayPreferenceManager(this);

        //Config AdMob
        List<String> testDeviceIds = Arrays.asList("AA8B6ABD2F01AF6A1D0D14FBA1F8F84A", "43D7CE22B143D560BF7B9AB96B73C438", "C4696A4E4D83C212D2DA37E78B22BD14");
        // Devices in this list receive test ads from the Mobile Ads SDK instead of live ones.
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);


        // runOnTv must be set before the ad decision at the end of onCreate and before the sync
        // reads it.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            runOnTv = true;
        }


        ProgressBar d = new ProgressBar(SplashActivity.this, null, android.R.attr.progressBarStyle);
        d.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);


        // Initialize Firebase Remote Config.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Define Firebase Remote Config Settings.
        FirebaseRemoteConfigSettings firebaseRemoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();

        // Set the Remote Config Settings.
        mFirebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);

        // Set Remote Config Default Values using XML resource file.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch and Activate the Remote Config Values from the cloud.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // Remote Config values are fetched at most once per 3600 seconds, with
                        // defaults from remote_config_defaults. Only the outcome is logged here.
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                        } else {
                            Log.d(TAG, "Config params updated fail ");
                        }
                    }
                });
         mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ImageView iv = findViewById(R.id.splashLogo);

        // The logo starts fully transparent and fades in from the delayed runnable below.
        iv.setAlpha(0f);
        iv.setVisibility(View.VISIBLE);


        // Obtains the Firebase instance-id token asynchronously. A failure is only logged, and the
        // sync then sends whatever token is already stored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String oldToken = preferenceManager.getNotificationToken();
                        // The previous token is read before the new one is saved, so the null
                        // check below can tell a first registration apart.
                        String token = task.getResult().getToken();

                        // Saving the token here lets a sync that starts after this callback
                        // include it in its request.
                        preferenceManager.setNotificationToken(token);

                        Log.d(TAG, "TTTTOKEN received");

                        // The token is sent separately only when none was stored before. A changed
                        // token is stored but not sent from here.
                        if (oldToken == null) {

                            reciveToken task3 = new reciveToken();
                            task3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
                        }

                    }
                });

        // Sync starts one second after onCreate, unless the screen is gone by then, at the same
        // moment the logo begins its six-second fade in from alpha 0.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Skips both the fade and the sync when the user has already left the splash
                // during the one-second wait.
                if (isFinishing() || isDestroyed())
                    return;
                iv.animate().alpha(1f).setDuration(6000).setInterpolator(new AccelerateInterpolator())
                .start();

                // Runs on the thread pool rather than the serial AsyncTask executor, so it does
                // not queue behind other AsyncTasks such as reciveToken.
                startSync st = new startSync();
                st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 1000);

        Button btnRetry = findViewById(R.id.btnRetry);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.btnRetry).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                // A retry clears openFailed so a later-loaded ad can be shown again, and it sets
                // openWithFailed so lunch reports that the user got through after a retry.
                openWithFailed = true;
                openFailed = false;
                startSync st = new startSync();
                st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Show an ad if the app is not premium iap and we should
        if (!preferenceManager.isPremium() && preferenceManager.getAppSetting_Bool(AppSetting.ShowAdsOnStartup)) {

            boolean show = false;
            // Uses preferenceManager.Launch(), while the sync compares against getLaunch().
            // Example: StartupAdsLaunchCount 0 allows an ad from any launch value of zero or more,
            // unless a television disables it through ShowAdsOnStartupTV.
            if (preferenceManager.getAppSetting_Int(AppSetting.StartupAdsLaunchCount) <= preferenceManager.Launch()) {
                if (runOnTv && !preferenceManager.getAppSetting_Bool(AppSetting.ShowAdsOnStartupTV)) {
                    show = false;
                } else {
                    show = true;
                }
            }
            // Fetching starts immediately, in parallel with the one-second wait before the sync,
            // so the ad may be ready before or after the sync reply arrives.
            if (show) {
                fetchAd();
            } else {
                // Marks the ad step as done so the sync result can open the main screen without
                // waiting for an ad that is never fetched.
                openAdShowed = true;
            }
        } else {
            openAdShowed = true; // no startup ad is requested either
        }

    }


}
