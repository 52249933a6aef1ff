/*
 * Runs the main VPN screen. On creation it binds VpnStateService, sets up the connect, location,
 * premium and settings buttons, starts background tasks and a server refresh timer that fires
 * every 60 seconds. A connection goes connectProfile → logProfileSelected → prepareVpn →
 * onActivityResult(0), which starts CharonVpnService with the bundle kept in pendingBundle. Once
 * the service is bound, onServiceConnected handles the launching intent's action and registers
 * stateListener, which records each state or error change and passes selected changes to
 * ConnectionStateLogger. Results from the server list, premium and settings screens come back
 * through request codes 1, 10 and 20.
 */
package net.syverio.app.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;

import net.syverio.app.R;
import app.adapters.LocationAdapter;
import app.serversync.ConnectionStateLogger;
import app.serversync.InterstitialAdLoader;
import app.serversync.MenuDialogLauncher;
import app.serversync.RatingPrompt;
import app.serversync.ServerRefreshTask;
import app.serversync.StartupTask;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.DialogHelper;
import app.text.EncryptedStrings;
import net.syverio.app.util.Common;
import net.syverio.app.util.DeviceUtils;

import status.StatusManager;

/**
 * Main screen of the app: connect button, location selection and
 * handling of the VPN state reported by {@link VpnStateService}.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set to true in onCreate when the UI mode is television. Because it is static, it stays set
     * for later instances of this activity in the same process.
     */
    public static boolean isTvMode = false;
    private VpnType defaultVpnType = VpnType.IKEV2_EAP;
    public VpnProfile currentProfile;
    /**
     * isPaused is true between onPause and onResume. Together with isClosing it stops
     * showPromoDialog from opening a prompt while the screen is hidden or shutting down.
     */
    public static boolean isPaused = false;
    /**
     * Set to true only by the CLOSEAPP command. It is reset to false in onCreate, onStart, onPause
     * and by the connect button.
     */
    public static boolean isClosing = false;
    /**
     * Set to false when a location is picked through the server list (waitForConnection true). Set
     * back to true when the fastest-server entry is chosen.
     */
    public static boolean useAutoLocation = true;
    /**
     * Set by requestConnect. While it is true, the connect button no longer calls requestConnect.
     */
    public static boolean isConnectRequested = false;

    public List<VpnProfile> profiles;
    /**
     * Connection parameters saved by prepareVpn. onActivityResult reads them after VPN consent and
     * passes them to CharonVpnService.
     */
    private Bundle pendingBundle;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so callers check
     * it before use.
     */
    public VpnStateService vpnService;
    public VpnProfileDataSource profileDataSource;
    public FirebaseAnalytics analytics;
    public TodayPreferenceManager appPreferences;
    public StrongSwanApplication strongSwanApp;
    /**
     * Runs the periodic server refresh scheduled at the end of onCreate. It is cancelled in
     * onDestroy.
     */
    private Timer refreshTimer = new Timer();
    /**
     * A null value means no state has been seen yet, so the next stateChanged callback counts as a
     * change. The connect button resets it to null for that reason.
     */
    public VpnStateService.State lastState = null;
    /**
     * Compared in onResume against the service's current state. A mismatch triggers
     * showPromoDialog.
     */
    public VpnStateService.State expectedState = VpnStateService.State.DISABLED;
    public VpnStateService.ErrorState lastErrorState = VpnStateService.ErrorState.GENERIC_ERROR;
    public StatusManager statusManager;

    /**
     * Incremented once for every stateChanged callback, whether or not the state actually changed.
     */
    public int stateChangeCount = 0;
    public BillingClient billingClient;
    /**
     * Restored from preferences when onCreate finds the service already connected.
     */
    public long connectStartTime = 0L;
    public String infoText = "";
    public String infoDetail = "";
    public int infoCount = 0;

    /**
     * Connects the activity to VpnStateService. The binding is requested in onCreate and released
     * in onDestroy.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Registers the state listener once the VPN state service is bound.
         */
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            MainActivity.this.vpnService = ((VpnStateService.LocalBinder)binder).getService();
            // The pending intent action is handled before the listener is attached.
            // disconnectForIntent needs vpnService, which is only set on the line above.
            MainActivity.this.handleIntentAction();
            MainActivity.this.vpnService.removeregisterListener();
            // The listener is registered only after removeregisterListener has been called on the
            // service.
            MainActivity.this.vpnService.registerListener(MainActivity.this.stateListener);
        }

        /**
         * Drops the reference to the VPN state service.
         */
        public void onServiceDisconnected(ComponentName className)
        {
            MainActivity.this.vpnService = null;
        }
    };
    /**
     * Listener for VpnStateService states.
     */
    VpnStateService.VpnStateListener stateListener = new VpnStateService.VpnStateListener()
    {
        // Runs on each state report from the service. It may show the promo prompt, may log the
        // change, then stores the state for the next comparison.
        @Override
        public void stateChanged()
        {
            // Any error while the state is still CONNECTING triggers the prompt, even when the
            // state itself has not changed.
            if(MainActivity.this.vpnService != null && MainActivity.this.vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR)
            {
                if(MainActivity.this.vpnService.getState() == VpnStateService.State.CONNECTING)
                {
                    MainActivity.this.showPromoDialog();
                }
            }
            // Counts as a change in three cases: nothing seen yet, a different state, or the same
            // state with a different error. Example: lastState CONNECTING with NO_ERROR, then
            // CONNECTING with GENERIC_ERROR, passes through the third clause.
            if((MainActivity.this.lastState == null || (MainActivity.this.vpnService != null && MainActivity.this.lastState != MainActivity.this.vpnService.getState()) || (MainActivity.this.vpnService != null && MainActivity.this.lastState == MainActivity.this.vpnService.getState() && MainActivity.this.lastErrorState != MainActivity.this.vpnService.getErrorState())))
            {
                MainActivity.this.showPromoDialog();

                // Only CONNECTED and DISABLED are logged. CONNECTING is logged only when it
                // carries an error and the SendConnectingErrorLog setting is on; a plain
                // CONNECTING transition is never logged.
                if(
                        (
                                MainActivity.this.vpnService.getState() == VpnStateService.State.CONNECTED
                                        || MainActivity.this.vpnService.getState() == VpnStateService.State.DISABLED
                        )
                                ||
                                (
                                        MainActivity.this.vpnService.getState() == VpnStateService.State.CONNECTING
                                                && MainActivity.this.vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR
                                                && (MainActivity.this.appPreferences != null && MainActivity.this.appPreferences.getAppSetting_Bool(TodayPreferenceManager.AppSetting.SendConnectingErrorLog))
                                )
                ) {

                    if(
                            (MainActivity.this.lastState == null || MainActivity.this.vpnService == null ||  MainActivity.this.lastState != MainActivity.this.vpnService.getState() || (MainActivity.this.vpnService != null
                                    && MainActivity.this.lastState == MainActivity.this.vpnService.getState()
                                    && !MainActivity.this.lastErrorState.equals(MainActivity.this.vpnService.getErrorState()))))
                    {

                        // The profile UUID is sent as a third argument only when a specific
                        // profile is selected. With automatic location the logger gets just the
                        // state and the error.
                        if (MainActivity.this.currentProfile != null) {

                            ConnectionStateLogger task = new ConnectionStateLogger(MainActivity.this);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + MainActivity.this.vpnService.getState(), "" + MainActivity.this.vpnService.getErrorState(), "" + MainActivity.this.currentProfile.getUUID());
                        } else {
                            ConnectionStateLogger task = new ConnectionStateLogger(MainActivity.this);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + MainActivity.this.vpnService.getState(), "" + MainActivity.this.vpnService.getErrorState());
                        }
                    }
                }
            }
            // Snapshot taken after the checks, so the next callback compares against this report.
            if(MainActivity.this.vpnService != null) {
                MainActivity.this.lastState = MainActivity.this.vpnService.getState();
                MainActivity.this.lastErrorState = MainActivity.this.vpnService.getErrorState();
            }
            MainActivity.this.stateChangeCount ++;
        }
    };

    /**
     * Handles a DISCONNECT intent. The profile is looked up unless the ID equals the disconnect
     * marker. Nothing happens unless the service is CONNECTED or CONNECTING. A matching active
     * profile disconnects without a message. The marker ID shows a red message built from the
     * intent's title and message extras, then disconnects. Any other ID leaves the connection
     * alone.
     */
    private void disconnectForIntent(Intent intent)
    {
        VpnProfile profile = null;
        String profileID = intent.getStringExtra("net.syverio.app.VPN_PROFILE_ID");
        if (profileID != null && !profileID.equals(EncryptedStrings.disconnectMarkerId()))
        {
            VpnProfileDataSource dataSource = new VpnProfileDataSource(MainActivity.this);
            dataSource.open();
            profile = dataSource.getVpnProfile(profileID);
            dataSource.close();
        }
        if((this.vpnService == null || this.vpnService.getState() != VpnStateService.State.CONNECTED) && (this.vpnService == null || this.vpnService.getState() != VpnStateService.State.CONNECTING))
        {
            return;
        }
        if (profile != null && profile.equals(this.vpnService.getProfile()))
        {
            this.vpnService.disconnect();
        } else if (profileID != null && profileID.equals(EncryptedStrings.disconnectMarkerId())) {
            // Clearing the extra and the action means a later handleIntentAction pass over the
            // same intent will not act on it again.
            intent.removeExtra("net.syverio.app.VPN_PROFILE_ID");
            intent.setAction(null);
            DeviceUtils utils = new DeviceUtils();
            utils.showMessage(this, intent.getStringExtra(EncryptedStrings.disconnectTitleKey()), intent.getStringExtra(EncryptedStrings.disconnectMessageKey()), Color.RED);

            this.vpnService.disconnect();
        }

    }
    /**
     * Reads the activity's current intent. This runs on every service connection and on
     * onNewIntent. Each branch first replaces the action with the handled marker, so a given
     * intent triggers its start, disconnect or message only once.
     */
    private void handleIntentAction()
    {
        Intent intent = getIntent();
        if ("net.syverio.app.action.START_PROFILE".equals(intent.getAction()))
        {
            intent.setAction(EncryptedStrings.handledAction());
            connectFromIntent(intent);
        }
        else if ("org.strongswan.android.action.DISCONNECT".equals(intent.getAction()))
        {
            intent.setAction(EncryptedStrings.handledAction());
            disconnectForIntent(intent);
        }
        // The message branch needs both a title and a body before it shows anything. The action is
        // marked handled even when one of them is missing.
        if(intent.getAction() != null && intent.getAction().equals(EncryptedStrings.showMessageAction()) && this.getIntent().getExtras() != null) {
            final Bundle extras = this.getIntent().getExtras();
            intent.setAction(EncryptedStrings.handledAction());
            if(extras.getString(EncryptedStrings.messageBodyKey()) != null && extras.getString(EncryptedStrings.messageTitleKey()) != null) {
                final String title = extras.getString(EncryptedStrings.messageTitleKey());
                final String message = extras.getString(EncryptedStrings.messageBodyKey());
                extras.remove(EncryptedStrings.messageBodyKey());
                // The dialog is built and shown on the UI thread. It is skipped if the activity is
                // already finishing.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper dialogBuilder = new DialogHelper(MainActivity.this);
                        AlertDialog dialog = dialogBuilder.create(message, title, 0);
                        if(!MainActivity.this.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            }
            for(String key : this.getIntent().getExtras().keySet()) {
                this.getIntent().getExtras().getString(key);
            }

        }
    }

    /**
     * The ID may arrive as a String or as a long. In the long form, 0 (the default when absent)
     * and negative values mean no profile. close() is called before connecting, whether or not a
     * profile was found.
     */
    private void connectFromIntent(Intent intent)
    {
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
        dataSource.open();

        VpnProfile profile = null;
        String profileID = intent.getStringExtra("net.syverio.app.VPN_PROFILE_ID");
        if (profileID != null)
        {
            profile = dataSource.getVpnProfile(profileID);
        }
        else
        {
            long profileId = intent.getLongExtra("net.syverio.app.VPN_PROFILE_ID", 0);
            if (profileId > 0)
            {
                profile = dataSource.getVpnProfile(profileId);
            }
        }

        dataSource.close();

        if (profile != null)
        {
            connectProfile(profile);
        } else {
            Toast.makeText(this, R.string.profile_not_found, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Logs the selection with the name of currentProfile, or with "profile null", and then passes
     * the same bundle to prepareVpn. The logged name comes from currentProfile, not from the
     * bundle being connected.
     */
    private void logProfileSelected(Bundle sel)
    {
        Bundle params = new Bundle();
        if(currentProfile != null)
            params.putString(EncryptedStrings.profileParam(), currentProfile.getName());
        else
            params.putString(EncryptedStrings.profileParam(), "profile null");

        this.analytics.logEvent(EncryptedStrings.profileSelectedEvent(), params);
        prepareVpn(sel);

    }
    /**
     * A new RatingPrompt is created on every call that passes the isPaused and isClosing check.
     * Whether it actually appears is up to RatingPrompt.
     */
    private void showPromoDialog(){
        if(!isPaused && !isClosing) {
            RatingPrompt prompt = new RatingPrompt(this);
            prompt.show();
        }
    }
    /**
     * The cast truncates. For example, 50 dp at density 2.625 gives 131.25, which becomes 131 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }
    /**
     * Looks up the framework's status_bar_height dimension. getIdentifier returns 0 when it is
     * missing, so the result then stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Logs the connect-clicked event with the profile name, or the auto event with empty
     * parameters when no profile is selected. It then hands off to InterstitialAdLoader, passing
     * currentProfile (null for automatic location).
     */
    public void requestConnect(){
        this.isConnectRequested = true;
        if(this.currentProfile != null) {
            Bundle params = new Bundle();
            params.putString(EncryptedStrings.profileParam(), this.currentProfile.getName());
            this.analytics.logEvent(EncryptedStrings.connectClickedEvent(), params);
        }
        else
        {
            Bundle params = new Bundle();
            this.analytics.logEvent(EncryptedStrings.connectAutoEvent(), params);
        }

        InterstitialAdLoader adLoadAttempt = new InterstitialAdLoader(this, currentProfile);
        adLoadAttempt.load();
    }

    /**
     * A null profile returns before anything is logged or prepared. The bundle later becomes the
     * extras of the CharonVpnService start intent. REQUIRES_PASSWORD is true when the profile's
     * VPN type has the USER_PASS feature.
     */
    public void connectProfile(VpnProfile profile){
        final Bundle sel = new Bundle();
        if(profile == null)
            return;

        sel.putString("_uuid", profile.getUUID().toString());
        sel.putString("username", profile.getUsername());
        sel.putString("password", profile.getPassword());
        sel.putBoolean("net.syverio.app.MainActivity.REQUIRES_PASSWORD", profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        sel.putString("net.syverio.app.MainActivity.PROFILE_NAME", profile.getName());

        logProfileSelected(sel);

    }

    /**
     * VpnService.prepare returns an intent when the user still has to grant VPN consent, and null
     * when consent already exists. In the null case onActivityResult is called directly with
     * RESULT_OK, so both paths start the service in the same place. An IllegalStateException
     * returns before pendingBundle is stored.
     */
    protected void prepareVpn(Bundle sel)
    {
        Intent intent;

        try {
            intent = VpnService.prepare(MainActivity.this);
        } catch (IllegalStateException e) {
            Toast.makeText(this, R.string.vpn_not_supported, Toast.LENGTH_LONG).show();
            return;
        }
        // Stored before launching the consent screen, because its answer only arrives later in
        // onActivityResult. If the consent activity cannot be found, the bundle stays stored but
        // the service is not started.
        pendingBundle = sel;
        if (intent != null) {
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.vpn_not_supported, Toast.LENGTH_LONG).show();
            }
        }
        else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    /**
     * Opens the profile data source, keeps it in a field and loads every stored profile into
     * profiles.
     */
    public void loadProfiles() {
        this.profileDataSource= new VpnProfileDataSource(this);
        this.profileDataSource.open();
        this.profiles = this.profileDataSource.getAllVpnProfiles();

    }

    /**
     * Looks up the profile by UUID. If it is found, it becomes currentProfile and the location
     * label and flag are updated. If it is not found, the fastest-server entry is handled, and any
     * other ID shows the unavailable toast. A null ID shows the not-selected toast. The data
     * source is closed on every path.
     */
    public void selectLocation(UUID profileId, boolean waitForConnection) {
        VpnProfile profileInfo = null;
        VpnProfileDataSource mDataSource = new VpnProfileDataSource(MainActivity.this);
        mDataSource.open();


        if (profileId != null ) {
            profileInfo = mDataSource.getVpnProfile(profileId);
            if(profileInfo != null) {
                this.currentProfile = profileInfo;
                TextView location = this.findViewById(R.id.txtLocation);
                location.setText(profileInfo.getName());
                ImageView flagImage = findViewById(R.id.cdFlag);
                // Flags are cached by the name getImageFileName() in the app-private "flags" directory. A missing
                // file falls back to FlagLoader with getImageUrl().
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File path = cw.getDir("flags", Context.MODE_PRIVATE);


                // The stream is closed by try-with-resources. A missing cached file starts an
                // asynchronous download through FlagLoader. Any other IOException is only printed,
                // and the flag view keeps its previous image.
                try (FileInputStream in = new FileInputStream(new File(path, profileInfo.getImageFileName()))) {
                    flagImage.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    LocationAdapter.FlagLoader loader = new LocationAdapter.FlagLoader(flagImage);
                    loader.execute(profileInfo.getImageUrl());

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the server-list result passes true. The restore in onCreate passes false,
                // so restoring the label after a reconnect does not change the automatic-location
                // setting.
                if (waitForConnection) {
                    MainActivity.useAutoLocation = false;
                }
            } else
            {
                // the all-zero UUID stands for the fastest server
                if(UUID.fromString("00000000-0000-0000-0000-000000000000").equals(profileId))
                {
                    TextView location = this.findViewById(R.id.txtLocation);
                    location.setText(R.string.Fastest_Server);
                    ImageView flagImage = findViewById(R.id.cdFlag);
                    flagImage.setImageDrawable(getResources().getDrawable(R.drawable.flag_auto));
                    // With currentProfile null, requestConnect logs the auto event and
                    // InterstitialAdLoader receives no profile.
                    this.currentProfile = null;
                    MainActivity.useAutoLocation = true;
                }

                else {
                    Toast.makeText(MainActivity.this, R.string.Location_Unavailable_Now, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(MainActivity.this, R.string.Location_Not_Select_Correctly, Toast.LENGTH_LONG).show();

        }
        mDataSource.close();
    }
    /**
     * The launcher instance is not kept; only constructing it is needed here.
     */
    public void showServerMenu(){
        new MenuDialogLauncher(MainActivity.this);
    }
    /**
     * Request codes: 0 is VPN consent, or the direct call from prepareVpn; 1 is
     * ServerListActivity; 10 is PremiumActivity; 20 is SettingsActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case 0:
                /* called after the user granted the permission to create a
                 * VPN connection */
                if (resultCode == RESULT_OK) {

                    // pendingBundle is null if prepareVpn was never reached, and then no service
                    // is started. It is not cleared after use.
                    if (this.pendingBundle != null) {

                        Intent service = new Intent(this, CharonVpnService.class);
                        service.putExtras(this.pendingBundle);
                        this.startService(service);
                    }
                }
                break;
            case 10:{
                if(resultCode == RESULT_OK)
                {showServerMenu();}
                break;

            }
            case 1:{
                if(resultCode == RESULT_OK)
                {
                    // The server list returns the chosen UUID as a serializable extra. A cancelled
                    // result reopens the server menu instead.
                    if(data.hasExtra("selectedLocation")) {
                        UUID id = (UUID) data.getExtras().get("selectedLocation");

                        selectLocation(id, true);
                    }
                }
                else
                {
                    showServerMenu();
                }
                break;
            }
            case 20:{
                // RESULT_CANCELED is what leaving settings with back returns.
                if(resultCode == RESULT_CANCELED){ //back
                    this.isPaused = false;
                    this.showServerMenu();
                    // After leaving settings, the server menu is reopened and the server list is
                    // refreshed in the background.
                    ServerRefreshTask task = new ServerRefreshTask(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Sends the task to the background instead of finishing. The activity, its service binding and
     * its refresh timer stay alive.
     */
    public void onBackPressed() {
        moveTaskToBack(true);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // BIND_AUTO_CREATE creates VpnStateService if it is not running. stateListener is only
        // attached once onServiceConnected arrives.
        this.bindService(new Intent(this, VpnStateService.class), serviceConnection, BIND_AUTO_CREATE);
        this.strongSwanApp = (StrongSwanApplication)this.getApplication();
        // Lets content draw behind the system bars and hides the navigation bar in sticky
        // immersive mode. The padding below keeps the controls clear of those bars.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Looked up in activity_main before the TV check. In TV mode the layout is replaced and no
        // padding is applied. All later findViewById calls then search tv_activity_main.
        final ConstraintLayout mainLayout = this.findViewById(R.id.mainLayout);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            this.isTvMode = true;
            this.setContentView(R.layout.tv_activity_main);
        } else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {


            // In landscape the top padding equals the status bar height. When the system bar is
            // not at the bottom, 90 px is reserved on the side holding the navigation bar: left
            // for ROTATION_270, right otherwise. Portrait reserves 50 px at the bottom.
            if(Common.isSystemBarOnBottom(this))
            {
                mainLayout.setPadding(0,getStatusBarHeight() ,0,0);
            }
            else {
                if (getWindowManager().getDefaultDisplay() != null) {
                    if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                        mainLayout.setPadding(90, getStatusBarHeight(), 0, 0);
                    } else {
                        mainLayout.setPadding(0, getStatusBarHeight(), 90, 0);
                    }
                } else
                {
                    mainLayout.setPadding(0, getStatusBarHeight(), 90, 0);
                }
            }

        } else
        {
            mainLayout.setPadding(0, getStatusBarHeight(), 0, 50);

        }
        // Initialises the mobile ads SDK and writes each adapter's description and latency to the
        // debug log.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }

            }
        });

        // These flags are static, so they are reset here in case an earlier instance left them
        // set.
        this.isPaused = false;
        this.isClosing = false;
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.appPreferences = new TodayPreferenceManager(this);
        // Analytics collection follows the preference stored in TodayPreferenceManager.
        this.analytics.setAnalyticsCollectionEnabled(this.appPreferences.getAnalyticsValue());
        this.statusManager = new StatusManager(this);
        // The intro is started on first run, while the rest of onCreate continues underneath it.
        if(!this.appPreferences.isIntroShown()) {
            Intent intro = new Intent(this, IntroActivity.class);
            this.startActivity(intro);
        }
        this.statusManager.initialize();

        // txtStatus is given a typeface twice. The later AvenirNext-DB assignment is the one that
        // stays.
        Typeface msmall = Typeface.createFromAsset(this.getAssets(),"fonts/arlrdbd.ttf");
        TextView status = this.findViewById(R.id.txtStatus);
        status.setTypeface(msmall);

        Typeface euclid =  Typeface.createFromAsset(this.getAssets(),"fonts/Euclid-SB.otf");
        TextView tbButton = this.findViewById(R.id.txtButtonState);
        tbButton.setTypeface(euclid);

        Typeface mie =  Typeface.createFromAsset(this.getAssets(),"fonts/AvenirNext-M.ttf");
        TextView lblStatus = this.findViewById(R.id.lblStatus);
        lblStatus.setTypeface(mie);
        TextView txtSelectLocation = this.findViewById(R.id.txtSelectLocation);
        txtSelectLocation.setTypeface(mie);

        Chronometer chronometer = this.findViewById(R.id.txtConnectionTime);
        chronometer.setTypeface(mie);

        Typeface mbold =  Typeface.createFromAsset(this.getAssets(),"fonts/AvenirNext-DB.ttf");
        TextView txtStatus = this.findViewById(R.id.txtStatus);
        txtStatus.setTypeface(mbold);

        Typeface euclid_r =  Typeface.createFromAsset(this.getAssets(),"fonts/Euclid-M.otf");
        TextView txtLocation = this.findViewById(R.id.txtLocation);
        txtLocation.setTypeface(euclid_r);

        final ImageView image    = findViewById(R.id.bg_App);

        // Posted so that it runs after layout, when the widths are known. The background slides
        // left by imageWidth minus layoutWidth over 60 s and back, repeating forever. Example: a
        // 1600 px image in a 1080 px layout moves 520 px.
        image.post(new Runnable()
        {
            public void run()
            {
                    Animation animation = new TranslateAnimation(image.getX(), (image.getWidth() - findViewById(R.id.mainLayout).getWidth())*-1, 0, 0);


                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setDuration(60000);


                image.startAnimation(animation);
            }
        });


        // Runs after 20 ms. If the service is bound and already CONNECTED while no profile is
        // selected, the service's profile is adopted, and its start time and label are restored.
        // The server refresh then starts either way.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(MainActivity.this.vpnService != null) {

                    if(MainActivity.this.vpnService.getState() == VpnStateService.State.CONNECTED && MainActivity.this.vpnService.getProfile() != null  &&  MainActivity.this.currentProfile == null){
                        MainActivity.this.currentProfile = MainActivity.this.vpnService.getProfile();
                        if(MainActivity.this.currentProfile != null) {

                            MainActivity.this.connectStartTime = MainActivity.this.appPreferences.getConnectStartTime();
                            MainActivity.this.selectLocation(MainActivity.this.currentProfile.getUUID(), false); //updates text
                        }
                    }
                    MainActivity.this.showPromoDialog();
                }
                ServerRefreshTask task = new ServerRefreshTask(MainActivity.this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 20);


        PurchasesUpdatedListener purchaseUpdateListener =
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    }
                };

        // Builds the billing client with pending purchases enabled and opens its connection during
        // startup.
        this.billingClient = BillingClient.newBuilder(this.getBaseContext())
                .enablePendingPurchases()
                .setListener(purchaseUpdateListener)
                .build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

            }

            @Override
            public void onBillingServiceDisconnected() {

            }

        });
        this.loadProfiles();

        // The connect button resets the flags and sets lastState to null, so the next stateChanged
        // counts as a change. CONNECTED or CONNECTING disconnects and logs the event. Any other
        // state calls requestConnect, but only if no connect request is already pending.
        this.findViewById(R.id.btnHolder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.isPaused= false;
                MainActivity.this.isClosing = false;
                MainActivity.this.lastState = null;
                if(MainActivity.this.vpnService != null && (MainActivity.this.vpnService.getState().equals(VpnStateService.State.CONNECTED) || MainActivity.this.vpnService.getState().equals(VpnStateService.State.CONNECTING))) {
                    MainActivity.this.vpnService.disconnect();
                    if(MainActivity.this.currentProfile != null) {
                        Bundle params = new Bundle();
                        params.putString(EncryptedStrings.profileParam(), MainActivity.this.currentProfile.getName());
                        MainActivity.this.analytics.logEvent(EncryptedStrings.disconnectClickedEvent(), params);
                    }
                }
                else if(!MainActivity.isConnectRequested)
                {
                    MainActivity.this.requestConnect();

                }
            }
        });
        TextView location = this.findViewById(R.id.txtLocation);

          // Ignored while CONNECTED. In any other state that is not DISABLED, the VPN is
          // disconnected first and the promo check runs one second later. Then ServerListActivity
          // opens with the current profile's ID, or 0 for automatic location, under request code
          // 1.
          Button holder = this.findViewById(R.id.dropHolder);
              holder.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                      if (vpnService != null && vpnService.getState().equals(VpnStateService.State.CONNECTED)) {
                      } else
                      {
                          if (vpnService != null && !vpnService.getState().equals(VpnStateService.State.DISABLED)) {
                              vpnService.disconnect();
                              Handler handler = new Handler();
                              handler.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {

                                      if(vpnService != null) {
                                          showPromoDialog();
                                      }

                                  }
                              }, 1000);
                          }
                          Intent i = new Intent(
                                  MainActivity.this,
                                  ServerListActivity.class
                          );
                          VpnProfile profile = MainActivity.this.currentProfile;
                          if(MainActivity.this.currentProfile != null)
                              i.putExtra("selectedLocation", profile.getId());
                          else
                              i.putExtra("selectedLocation", 0);
                          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          startActivityForResult(i, 1, ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());

                      }
                  }
              });
            // Shared by adsBottom and holderProfile. Opens PremiumActivity with request code 10;
            // an OK result reopens the server menu.
            View.OnClickListener adss = new View.OnClickListener() {
                public void onClick(View v) {

                    Intent i = new Intent(
                            MainActivity.this,
                            PremiumActivity.class
                    );
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(i, 10, ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                }
            };
          ImageButton ads = this.findViewById(R.id.adsBottom);
          ads.setOnClickListener(adss);
          this.findViewById(R.id.holderProfile).setOnClickListener(adss);

          // Opens SettingsActivity with request code 20. Pressing back there returns
          // RESULT_CANCELED, which refreshes the servers.
          this.findViewById(R.id.holderSetting).setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {

                  Intent i = new Intent(
                          MainActivity.this,
                          SettingsActivity.class
                  );
                  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivityForResult(i, 20, ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());
              }
          });
        this.showServerMenu();

        // Loads trusted certificates on the thread pool. onPostExecute ignores the returned
        // manager.
        CertificateLoadTask certificateLoadTask = new CertificateLoadTask();
        certificateLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        StartupTask startupTask = new StartupTask(this);
        startupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        this.statusManager.start();

        final Handler handlerr = new Handler();

        // The timer thread only posts to a Handler created on the main thread, so each
        // ServerRefreshTask is started from the main thread. The first run is immediate, then one
        // runs every 60 s until onDestroy cancels the timer. Exceptions are swallowed.
        TimerTask doAsdynchronousTask = new TimerTask() {

            @Override
            public void run() {
                handlerr.post(new Runnable() {
                    public void run() {
                        try {
                            ServerRefreshTask task = new ServerRefreshTask(MainActivity.this);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        refreshTimer.schedule(doAsdynchronousTask, 0, 60000); //execute in every 60000 ms

    }

    /**
     * Static, so the running task holds no reference to the activity.
     */
    private static class CertificateLoadTask extends AsyncTask<Void, Void, TrustedCertificateManager>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected TrustedCertificateManager doInBackground(Void... params)
        {
            return TrustedCertificateManager.getInstance().load();
        }

        @Override
        protected void onPostExecute(TrustedCertificateManager result)
        {
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshTimer.cancel();
        if (this.vpnService != null) {
            this.unbindService(serviceConnection);
        }
    }


    /**
     * setIntent makes handleIntentAction read the new intent. If the service is not bound yet,
     * onServiceConnected handles it later instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (this.vpnService != null) {
            this.handleIntentAction();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Marks the screen as paused, so showPromoDialog does nothing until onResume clears the
        // flag.
        this.isPaused = true;
        this.isClosing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isPaused = false;
        // Refreshes the status display, then checks whether the VPN state differs from
        // expectedState while the activity was away.
        this.statusManager.update(0);

        if(this.vpnService != null && this.expectedState != this.vpnService.getState()) {
            this.showPromoDialog();
        }
    }
    /**
     * Receives local broadcasts with the action "MyData" and acts on their command extra.
     * DISCONNECT acts only while CONNECTED, unlike the intent path, which also covers CONNECTING.
     * CLOSEAPP sets isClosing, which silences the promo prompt, and removes the task. REFRESHAPP
     * only finishes the activity.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(EncryptedStrings.commandKey());
            if(message != null) {
                if(message.equals("org.strongswan.android.action.DISCONNECT")) {
                    if (vpnService != null && (vpnService.getState() == VpnStateService.State.CONNECTED)) {
                        DeviceUtils utils = new DeviceUtils();
                        utils.showMessage(MainActivity.this, intent.getStringExtra(EncryptedStrings.disconnectTitleKey()), intent.getStringExtra(EncryptedStrings.disconnectMessageKey()), Color.RED);
                        vpnService.disconnect();
                    }
                }else if(message.equals("net.syverio.app.MainActivity.CLOSEAPP")) {
                    MainActivity.isClosing = true;
                    MainActivity.this.finishAndRemoveTask();
                    MainActivity.this.finish();
                }
                else if(message.equals("net.syverio.app.MainActivity.REFRESHAPP")) {
                    MainActivity.this.finish();
                }
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so commands sent while the activity is
        // stopped are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("MyData"));
        this.statusManager.update(0);
        this.isClosing = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
    }
}
