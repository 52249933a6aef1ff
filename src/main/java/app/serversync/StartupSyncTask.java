/*
 * Performs the splash-screen startup sync: it posts device, app and screen details to the server
 * and applies the reply. A blocked status shows a message and stops. An update status shows a
 * non-cancelable prompt and stops unless the reply allows startup to continue. Otherwise the task
 * stores the session token and config version, imports each certificate, adds, updates or removes
 * VPN profiles per server entry, downloads missing flag images, refreshes premium state and
 * applies the remaining config. It then decides whether the splash activity moves to the main
 * screen. Errors reveal a retry button and are logged to analytics, and a null result makes
 * onPostExecute show a startup-error dialog.
 */
package app.serversync;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import net.syverio.app.R;
import net.syverio.app.ui.MainActivity;
import net.syverio.app.ui.SplashActivity;
import net.syverio.app.util.ConfigApplier;
import net.syverio.app.util.CryptoUtil;
import net.syverio.app.util.DeviceIdProvider;
import net.syverio.app.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.TrustedCertificateEntry;

import app.text.ApiClient;
import app.text.AppSettings;
import app.text.DialogBuilder;
import app.text.EncryptedStrings;

import types.ServerType;

import model.JsonParams;

import servers.ServerProfileEntry;

import static app.text.AppSettings.Setting.ShowAdsOnStartup;
import static app.text.AppSettings.Setting.ShowAdsOnStartupTV;
import static app.text.AppSettings.Setting.StartupAdsLaunchCount;

public class StartupSyncTask extends AsyncTask<Void, Void, String> {
    /**
     * Set up at the start of doInBackground and used by every profile lookup and write in the
     * server loop.
     */
    VpnProfileDataSource profileSource;
    private WeakReference<SplashActivity> activityRef;

    public StartupSyncTask(SplashActivity context) {
        activityRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            profileSource = new VpnProfileDataSource(activityRef.get());
            // If this setup throws, the task returns null before any network work, and
            // onPostExecute shows the retry button and the start error.
            profileSource.q();
        } catch (Exception e) {
            return null;
        }

        JSONObject json;
        // Cleared only on the update path that continues, so proceedToMain is not called while the
        // update prompt is on screen.
        boolean go_to_main = true;
        AppSettings appSettings = new AppSettings(activityRef.get());

        String appKey = appSettings.getAppKey();
        ApiClient client = new ApiClient(activityRef.get());
        UUID deviceId = new DeviceIdProvider(activityRef.get()).getDeviceId();
        JsonParams params = new JsonParams();
        try {
            params.put(EncryptedStrings.deviceIdParam(), deviceId);
            params.put(EncryptedStrings.appKeyParam(), appKey);
            params.put(EncryptedStrings.manufacturerParam(), Build.MANUFACTURER);
            params.put(EncryptedStrings.modelParam(), Build.MODEL);
            params.put(EncryptedStrings.osNameParam(), EncryptedStrings.osName());
            params.put(EncryptedStrings.osVersionParam(), Build.VERSION.RELEASE);
            // The version name and version code are sent as fixed strings, not read from the
            // package.
            params.put(EncryptedStrings.appVersionParam(), "1.7.6");
            params.put(EncryptedStrings.versionCodeParam(), "38");
            params.put(EncryptedStrings.premiumParam(), appSettings.isPremium());

            DisplayMetrics dm = activityRef.get().getResources().getDisplayMetrics();
            params.put(EncryptedStrings.screenHeightParam(), dm.heightPixels);
            params.put(EncryptedStrings.screenWidthParam(), dm.widthPixels);
            params.put(EncryptedStrings.densityParam(), dm.density);

            // The current local time is sent together with the default time zone's display name.
            Date c = Calendar.getInstance().getTime();
            params.put(EncryptedStrings.dateParam(), c);

            params.put(EncryptedStrings.timeZoneParam(), TimeZone.getDefault().getDisplayName());

            ParamsBuilder paramsBuilder = new ParamsBuilder();
            // params is replaced by whatever ParamsBuilder returns, and that object is what gets
            // posted.
            params = paramsBuilder.addParams(params, activityRef.get());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        json = client.post(EncryptedStrings.startupEndpoint(), EncryptedStrings.startupRoute(), params);
        if (json != null) {
            Bundle bundle;
            try {
                String status = json.getString(EncryptedStrings.statusKey());
                if (status.equals(EncryptedStrings.blockedStatus())) {
                    final String message = json.getString(EncryptedStrings.messageKey());

                    // doInBackground runs on a worker thread, so the dialog and view changes are
                    // posted to the UI thread.
                    activityRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogBuilder dialogBuilder = new DialogBuilder(activityRef.get());
                            dialogBuilder.createMessage(message, activityRef.get().getString(R.string.access_blk), R.drawable.icon_error).show();
                            activityRef.get().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        }
                    });
                    // A null return here also reaches onPostExecute's null branch.
                    return null;
                }
                else if (status.equals(EncryptedStrings.updateStatus())) {
                    final String title = json.getString(EncryptedStrings.messageKey());
                    JSONObject updateData = json.getJSONObject(EncryptedStrings.updateDataKey());
                    final String message = updateData.getString(EncryptedStrings.updateMessageKey());
                    final String action = updateData.getString(EncryptedStrings.actionKey());
                    final String postfix = updateData.getString(EncryptedStrings.buttonTextKey());
                    final String url = updateData.getString(EncryptedStrings.urlKey());
                    String imageName = updateData.getString(EncryptedStrings.imageKey());
                    // Maps the image name from the reply to a drawable in this package;
                    // getIdentifier returns 0 when no drawable has that name.
                    int num = activityRef.get().getResources().getIdentifier(imageName, "drawable", activityRef.get().getPackageName());
                    boolean continueStartup = updateData.getBoolean(EncryptedStrings.continueKey());
                    // The prompt is shown whether or not startup continues; continueStartup is
                    // checked only after posting it.
                    activityRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The prompt's button dispatches on the action from the reply. The
                            // store action opens this app's store listing. An action equal to the
                            // url key opens the given URL. Any other value starts MainActivity and
                            // finishes the splash screen.
                            View.OnClickListener cancelListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (action.equals(EncryptedStrings.storeAction())) {
                                        final String appPackageName =activityRef.get().getPackageName();
                                        try {
                                            // The market: scheme opens the Play Store app; when no
                                            // activity handles it, the web listing is opened
                                            // instead.
                                            activityRef.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            activityRef.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    } else if(action.equals(EncryptedStrings.urlKey())) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        activityRef.get().startActivity(intent);
                                    } else {
                                        Intent mainIntent = new Intent(activityRef.get(), MainActivity.class);
                                        // NEW_TASK with SINGLE_TOP starts MainActivity without
                                        // stacking a second copy if one is already on top.
                                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        activityRef.get().startActivity(mainIntent);
                                        activityRef.get().finish();
                                    }
                                }
                            };
                            DialogBuilder dialogBuilder = new DialogBuilder(activityRef.get());
                            AlertDialog alertDialog = dialogBuilder.createPromptDialog(title, message, num, postfix, cancelListener);
                            // The prompt cannot be dismissed with back or an outside tap, so the
                            // button is the only way out.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                            ConstraintLayout rootView = activityRef.get().findViewById(R.id.mainLayout);
                            rootView.setBackground(ContextCompat.getDrawable(activityRef.get(), R.drawable.bg_gradient));
                            activityRef.get().findViewById(R.id.splashLogo).setVisibility(View.GONE);
                            activityRef.get().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

                        }
                    });
                    // When the reply does not allow continuing, the sync stops with the prompt
                    // still showing and null is returned.
                    if (!continueStartup) {
                        return null;
                    }
                    // Continuing still syncs servers, purchase state and settings below, but
                    // go_to_main stays false.
                    go_to_main = false;
                }
                // get session info
                int version = json.getInt(EncryptedStrings.configVersionKey());
                appSettings.setSessionToken(json.getString(EncryptedStrings.sessionTokenKey()));
                appSettings.setConfigVersion(version);

                // get server list
                JSONArray services = json.getJSONArray(EncryptedStrings.serversKey());

                // get certificates
                JSONObject certificateJsonObject = json.getJSONObject(EncryptedStrings.certificatesKey());
                // Every certificate in the reply object is decoded and added to the local
                // certificate store, keyed by its id in that object.
                Iterator<String> certObjIterator = certificateJsonObject.keys();
                while (certObjIterator.hasNext()) {
                    JSONObject certJson = certificateJsonObject.getJSONObject(certObjIterator.next());

                    X509Certificate cert = null;
                    String caAlias = null;
                    try {
                        // The certificate arrives Base64 encoded and is parsed as X.509.
                        byte[] encodedCert = Base64.decode(certJson.getString(EncryptedStrings.certificateDataKey()), Base64.DEFAULT);
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(encodedCert));
                    } catch (java.security.cert.CertificateException e) {
                        e.printStackTrace();
                    }
                    try {
                        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
                        store.load(null, null);
                        store.setCertificateEntry(null, cert);
                        // The trusted-certificate manager is reset and then loaded again, so the
                        // lookup by alias sees the certificate just stored.
                        TrustedCertificateManager.getInstance().reset();
                        caAlias = store.getCertificateAlias(cert);
                        X509Certificate caCert = TrustedCertificateManager.getInstance()
                                .load()
                                .getCACertificateFromAlias(caAlias);
                        // The trusted entry is kept inside the certificate JSON under "crt", so
                        // the server loop can attach it to new profiles by certificate id.
                        certJson.put("crt", new TrustedCertificateEntry(caAlias, caCert));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // load servers in profile table
                for (int svrList = 0; svrList < services.length(); ++svrList) {
                    ServerProfileEntry item = new ServerProfileEntry(services.getJSONObject(svrList));
                    VpnType vpnType = VpnType.IKEV2_EAP;
                    // A malformed UUID throws IllegalArgumentException, which the generic catch
                    // handles, ending the whole sync.
                    VpnProfile vpnProfile = profileSource.getVpnProfile( UUID.fromString(item.getUuid()));
                    boolean editingMode = true;
                    if (vpnProfile == null) {
                        if (!item.isEnabled())
                            continue;
                        vpnProfile = new VpnProfile();
                        vpnProfile.U(item.getName());
                        vpnProfile.setUUID(UUID.fromString(item.getUuid()));
                        vpnProfile.c0(0);
                        // editingMode false marks a newly created profile; only such profiles get
                        // a CA certificate attached below.
                        editingMode = false;
                    }
                    else {
                        if (item.isEnabled()) {
                            editingMode = true;
                        }
                        else {
                            profileSource.g(vpnProfile);
                            continue;
                        }
                    }

                    vpnProfile.a0(item.getGateway());
                    vpnProfile.S(item.getDescription());
                    vpnProfile.setVpnType(vpnType);
                    vpnProfile.n0(item.getFlagUrl());
                    // Only the exact premium type string gives ServerType.Premium; any other value
                    // becomes Free.
                    vpnProfile.h0(item.getType().equals(EncryptedStrings.premiumType()) ? ServerType.Premium : ServerType.Free);
                    // The certificate id is turned into a string key; an id missing from the
                    // certificates object throws JSONException and ends the sync.
                    JSONObject certificate = certificateJsonObject.getJSONObject(item.getCertificateId() + "");
                    if (vpnType.has(VpnType.VpnTypeFeature.USER_PASS))
                    {
                        // Credentials come first from the server's certificate entry. Account
                        // credentials from the reply replace them when neither is the text "null",
                        // which getString returns for a JSON null.
                        vpnProfile.l0(CryptoUtil.decrypt(certificate.getString(EncryptedStrings.usernameKey())));
                        vpnProfile.b0(CryptoUtil.decrypt(certificate.getString(EncryptedStrings.passwordKey())));
                        String user = json.getString(EncryptedStrings.accountUsernameKey());
                        String pass = json.getString(EncryptedStrings.accountPasswordKey());
                        if (!user.equals("null") && !pass.equals("null"))
                        {
                            vpnProfile.l0(CryptoUtil.decrypt(json.getString(EncryptedStrings.accountUsernameKey())));
                            vpnProfile.b0(CryptoUtil.decrypt(json.getString(EncryptedStrings.accountPasswordKey())));
                        }
                    }
                    if (!editingMode) {
                        // If storing this certificate failed earlier, "crt" is absent, get throws
                        // JSONException, and the sync ends through the handler below.
                        TrustedCertificateEntry certEntry = (TrustedCertificateEntry) certificate.get("crt");
                        vpnProfile.I(certEntry.h());
                    }
                    // بررسی اضافه یا ویرایش کردن
                    if (editingMode) {
                        // Existing profiles go through r and new ones through p.
                        profileSource.r(vpnProfile);
                    } else {
                        profileSource.p(vpnProfile);
                    }

                    // Flags are kept in the app-private "flags" directory and downloaded only when
                    // their file does not exist yet.
                    File directory = new ContextWrapper(activityRef.get().getApplicationContext()).getDir("flags", Context.MODE_PRIVATE);
                    File pathFile = new File(directory, item.getFlagFileName());
                    // The file name comes from the server, so a name such as "../x.png" that
                    // resolves outside the flags directory is never written.
                    if (isInsideDirectory(directory, pathFile) && !pathFile.exists()) {
                        Bitmap image = null;
                        try (InputStream in = new java.net.URL(item.getFlagUrl()).openStream()) {
                            image = BitmapFactory.decodeStream(in);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // a failed download leaves no file behind, so it is tried again next time
                        if (image != null) {
                            try (FileOutputStream stream = new FileOutputStream(pathFile)) {
                                // Saved as PNG, which is lossless, so the quality value of 100 has
                                // no effect.
                                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Purchase info is optional. A purchased flag stores the index and code. Otherwise
                // a locally premium user is reset, and the task returns null if the reset leaves
                // premium still set.
                if (json.has(EncryptedStrings.purchaseInfoKey())) {
                    JSONObject purchaseInfo = json.getJSONObject(EncryptedStrings.purchaseInfoKey());
                    if (purchaseInfo.getBoolean(EncryptedStrings.purchasedKey())) {
                        String purchaseKey = purchaseInfo.getString(EncryptedStrings.purchaseCodeKey());
                        appSettings.setPurchase(purchaseInfo.getInt(EncryptedStrings.purchaseIndexKey()), purchaseKey);
                    } else if (appSettings.isPremium()) { // check if purchase have expired
                        appSettings.resetPremium();
                        if (appSettings.isPremium())
                            return null;
                    }
                }
                // get server data finished

                profileSource.f();

                // Any remaining settings in the reply are applied only after profiles and purchase
                // state are in place.
                ConfigApplier.apply(json, appSettings);

                Log.d("SplashActivity", "go_to_main:" + go_to_main);
                Log.d("SplashActivity", "weakContext.get().openAdShowed:" +activityRef.get().openAdShowed);

                // The ad check applies only when the user is not premium, ShowAdsOnStartup is on
                // and the launch count has reached StartupAdsLaunchCount. On TV,
                // ShowAdsOnStartupTV must also be on. For example, with StartupAdsLaunchCount 3
                // and launch count 2 the check fails and proceedToMain runs at once. If the check
                // passes and the open ad has not been shown, the task returns without proceeding.
                if (go_to_main) {
                    activityRef.get().canProceed = true;
                    if (!appSettings.isPremium() && appSettings.isFeatureEnabled(ShowAdsOnStartup) && (
                            !appSettings.isFeatureEnabled(ShowAdsOnStartup) || appSettings.getFeatureValue(StartupAdsLaunchCount) <= appSettings.getLaunchCount()) && (
                            !activityRef.get().isTv || !appSettings.isFeatureEnabled(ShowAdsOnStartup) || appSettings.isFeatureEnabled(ShowAdsOnStartupTV))) {
                        if (!activityRef.get().openAdShowed) {
                            return "Run";
                        } else {
                            activityRef.get().proceedToMain(false);
                        }
                    } else {
                        activityRef.get().proceedToMain(false);
                    }
                }
                // A non-null result means onPostExecute does nothing further.
                return "Run";
            } catch (org.json.JSONException e) {
                // A malformed reply reveals the retry button and logs the parser message as an
                // analytics event; the task then marks the sync finished and returns null.
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                        activityRef.get().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    }
                });

                bundle = new Bundle();
                bundle.putString(EncryptedStrings.detailParam(), e.getMessage());
                activityRef.get().firebaseAnalytics.logEvent(EncryptedStrings.jsonErrorEvent(), bundle);
            } catch (Exception e) {
                e.printStackTrace();

                // Log the exception
                bundle = new Bundle();
                bundle.putString(EncryptedStrings.detailParam(), e.getMessage());
                activityRef.get().firebaseAnalytics.logEvent(EncryptedStrings.syncErrorEvent(), bundle);
            } finally {
                // Runs on every exit from the try, including the early returns above, so
                // profileSource.f is also called after the earlier call on the success path.
                profileSource.f();
            }
            // Reached only after a caught exception, since every path through the try that does
            // not throw returns first.
            activityRef.get().syncFinished = true;
        }
        else {
            // A null reply from the post means no usable response; the retry button and a
            // connection-error dialog are shown.
            Log.e("SplashActivity", "Couldn't get json from server.");
            profileSource.f();
            activityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    activityRef.get().findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                    activityRef.get().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    if (!activityRef.get().isFinishing()) {
                        DialogBuilder dialogBuilder = new DialogBuilder(activityRef.get());
                        dialogBuilder.createMessage(activityRef.get().getString(R.string.please_check_your_internet), activityRef.get().getString(R.string.Server_connection_error), R.drawable.icon_alert).show();
                    }
                }
            });
            activityRef.get().syncFinished = true;

            activityRef.get().firebaseAnalytics.logEvent(EncryptedStrings.serverErrorEvent(), null);
            Bundle bundle = new Bundle();
            // The device root check result is logged alongside the server-error event.
            bundle.putBoolean(EncryptedStrings.detailParam(), DeviceUtils.isRooted());
            activityRef.get().firebaseAnalytics.logEvent(EncryptedStrings.rootCheckEvent(), bundle);
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as "flags2" from matching "flags". If either path cannot be resolved,
     * the result is false, so no file is written.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Null comes from the data-source failure, the blocked status, an update that does not
        // continue, a premium reset that still leaves premium set, or any caught error.
        if (result == null) {
            activityRef.get().findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
            activityRef.get().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            if (!activityRef.get().isFinishing()) {
                new DialogBuilder(activityRef.get()).createMessage(activityRef.get().getString(R.string.please_check_your_internet), activityRef.get().getString(R.string.start_app_error), R.drawable.icon_alert).show();
            }
            Bundle bundle = new Bundle();
            // The event is logged with an empty bundle.
            activityRef.get().firebaseAnalytics.logEvent("StartSyncException", bundle);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
