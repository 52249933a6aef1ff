/*
 * Shows the stored VPN server locations as a free list and a premium list, and returns the user's
 * pick to the calling activity. onCreate sets up the slide transition and the system-bar padding,
 * then after 500 ms starts loadActivity on a background thread. Its doInBackground reads the
 * stored profiles, posts each profile's UUID and ping to the server sync call, and sorts the
 * matched profiles into premium and free lists using the reply. onPostExecute then fills both
 * lists, adds a Fastest Server row, and sends clicks to selectLocationListener. preferenceManager
 * and mDataSource are only assigned inside the background task, and the listener is only attached
 * after that task has run.
 */
package net.syverio.app.ui;

import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.syverio.app.R;
import net.syverio.app.adapter.VpnProfileAdapter;
import net.syverio.app.data.Enums;
import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.model.PostData;
import net.syverio.app.util.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * Callers get RESULT_OK with a selectedLocation extra holding the chosen profile's UUID, or
 * RESULT_CANCELED from the back button; the incoming intent's selectedLocation is read as a long
 * instead.
 */
public class ServersActivity extends AppCompatActivity {

    /**
     * Created in loadActivity.doInBackground, so it is null until the background task has run.
     */
    private TodayPreferenceManager preferenceManager;
    private static final String TAG = "SERVERACTIVITY";
    /**
     * Opened, read and closed within doInBackground; nothing else in this class uses it.
     */
    private VpnProfileDataSource mDataSource;
    /**
     * Set in onCreate when the UI mode is television, in which case no system-bar padding is
     * applied.
     */
    boolean runOnTv = false;

    /**
     * Android creates activities through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public ServersActivity()
    {

    }

    /**
     * Handles clicks on both lists. A premium row tapped by a non-premium user opens OfferActivity
     * with the texts it should show, and this screen stays open. Any other row, including Fastest
     * Server, is returned as the result and the screen closes.
     */
    private AdapterView.OnItemClickListener selectLocationListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            VpnProfile cProfile =  (VpnProfile) adapterView.getItemAtPosition(i);
            // For a premium user, doInBackground has already relabelled premium profiles as Free,
            // so the first condition alone would also let them through.
            if(cProfile.getServerType() == Enums.ServerType.Premium && !preferenceManager.isPremium()) {
                Intent mainIntent = new Intent(ServersActivity.this, OfferActivity.class);
                mainIntent.putExtra("ACTION", "GOPREMIUM");
                mainIntent.putExtra("Title", "Go Premium");
                mainIntent.putExtra("Description", "To use faster and access more server location, now activate Premium plan");
                mainIntent.putExtra("ActionTitle", "Continue");
                mainIntent.putExtra("ActionDesc", "Start from $3.99 Weekly");
                mainIntent.putExtra("DismissText", "Already Purchased?");
                // If OfferActivity is already in the task, the activities above it are cleared
                // instead of a new copy being stacked.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ServersActivity.this.startActivity(mainIntent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("selectedLocation", cProfile.getUUID());
                // The result is set before onBackPressed so that it is delivered when the activity
                // finishes.
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        }
    };

    /**
     * Looks up the platform dimen by name and returns its size in pixels, or 0 when the resource
     * id isn't found.
     */
    public int getNavigationBarHeight() {

        int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resId > 0) {
            return (getResources().getDimensionPixelSize(resId));
        }

        return 0;
    }
    /**
     * Converts dp to px by display density, truncating: 320 dp at density 2.75 gives 880 px. If
     * resources are null, the dp value is returned unchanged.
     */
    public int getPixelSize(int dpSize) {
        Resources resources = getResources();
        if (resources == null) {
            return dpSize;
        }
        return (int)(dpSize * resources.getDisplayMetrics().density);
    }

    /**
     * Same lookup as getNavigationBarHeight, for the status bar dimen; returns 0 when it is
     * absent.
     */
    public int getStatusBarHeight() {

        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return getResources().getDimensionPixelSize(resId);
        }

        return 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // From Lollipop on, the window transitions set in onCreate handle the exit; earlier
        // versions get the explicit slide animation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransitionExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enter transition slides in from the right edge at constant speed, and the window
            // background is made transparent.
            Slide slide = new Slide();
            slide.setInterpolator(new LinearInterpolator());
            slide.setSlideEdge(Gravity.RIGHT);
            getWindow().setEnterTransition(slide);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_LAYOUT_NO_LIMITS lets content extend under the system bars, so the padding
            // below keeps the layout clear of them.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
            UiModeManager mUiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // On TV no padding is applied and only runOnTv is set.
            if (mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                Log.d(TAG, "Running on a TV Device");
                this.runOnTv = true;
            } else {
                int orientation = getResources().getConfiguration().orientation;
                // In landscape with the bar at the bottom, padding is the same as in portrait.
                // Otherwise, rotation 270 gets 90 px on the left and other rotations get 90 px on
                // the right. These are raw pixels, not dp.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if(Common.isSystemBarOnBottom(this))
                        mainLayout.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight() + 30);
                    else{
                        if(getWindowManager().getDefaultDisplay() != null && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270){
                            mainLayout.setPadding(90, getStatusBarHeight(), 0, 0);
                        }else{
                            mainLayout.setPadding(0, getStatusBarHeight(), 90, 0);
                        }
                    }
                }else {
                    // The bottom padding is the navigation bar height plus 30 px; for example, 126
                    // px gives 156 px.
                    mainLayout.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight() + 30);
                }
            }
        }
        // The title font is loaded from the app's assets each time the activity is created.
        Typeface facemenulight = Typeface.createFromAsset(getAssets(), "fonts/Euclid-M.otf");
        TextView pagetitle = findViewById(R.id.pagetitle);
        pagetitle.setTypeface(facemenulight);
        pagetitle.setText("Server Location");
        // Loading starts 500 ms after onCreate, unless the screen is gone by then. On the thread
        // pool executor the task runs in parallel with other AsyncTasks instead of queuing on the
        // default serial executor.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed())
                    return;
                loadActivity thread = new loadActivity();
                thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 500);
    }

    /**
     * Used by onBackPressed before Lollipop; the screen slides out to the right.
     */
    protected void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
    }

    /**
     * Produces a two-element array: index 0 holds the premium profiles and index 1 the free
     * profiles, each in the order the server reply lists them. The String params are not read.
     */
    class loadActivity extends AsyncTask<String, Void, List<VpnProfile>[]> {

        private loadActivity(){

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<VpnProfile>[] doInBackground(String... params) {

            // to get user session data
            ServersActivity.this.preferenceManager = new TodayPreferenceManager(ServersActivity.this);
            // isPremium is read once here and drives both the ping overrides and the relabelling
            // below; onPostExecute reads the preference again.
            boolean isPremium = ServersActivity.this.preferenceManager.isPremium();

            ServersActivity.this.mDataSource = new VpnProfileDataSource(ServersActivity.this);
            // The data source is closed right after reading, so only the in-memory profile list is
            // used afterwards.
            ServersActivity.this.mDataSource.open();
            List<VpnProfile> profiles = ServersActivity.this.mDataSource.getAllVpnProfiles();
            ServersActivity.this.mDataSource.close();

            // The request body is a serversdata array with one object holding SUUID and PING for
            // each stored profile, sent through ApiHelper.call with this url and slug.
            String url = "server";
            String slug = "sync";

            ApiHelper api = new ApiHelper(ServersActivity.this);
            PostData data = new PostData();
            JSONArray jArray = new JSONArray();

            // If building the array throws, serversdata may be missing from data, and the call
            // below is still made.
            try {
                for (int i = 0; i < profiles.size(); i++) {
                    VpnProfile profile = profiles.get(i);
                    JSONObject jobj = new JSONObject();
                    jobj.put("SUUID", profile.getUUID());
                    jobj.put("PING", profile.getPingTime());
                    jArray.put(jobj);
                }
                data.put("serversdata", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<VpnProfile> PremiumlocationList = new ArrayList<>();
            List<VpnProfile> FreelocationList = new ArrayList<>();

            // A null reply leaves both lists empty, so the screen shows only the Fastest Server
            // row.
            JSONObject json_obj = api.call(url, slug, data);
            if (json_obj != null) {
                try {
                    // Only servers named in ServersInfo that match a stored profile by UUID are
                    // listed; stored profiles the reply omits are left out. On a parse error the
                    // lists keep the entries added so far.
                    JSONArray servers = json_obj.getJSONArray("ServersInfo");
                    for (int i = 0; i < servers.length(); i++) {
                        JSONObject c = servers.getJSONObject(i);
                        // A malformed ServerGuid makes UUID.fromString throw
                        // IllegalArgumentException. The generic catch below handles it, which ends
                        // the loop.
                        UUID sUUID = UUID.fromString(c.getString("ServerGuid"));
                        VpnProfile cServer = null;
                        // Both branches search by UUID. The stream keeps the first match while the
                        // loop keeps the last, which only differ when two stored profiles share a
                        // UUID.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            List<VpnProfile> filteredList = profiles.stream()
                                    .filter(p -> Objects.equals(p.getUUID(), sUUID))
                                    .collect(Collectors.toList());
                            if(filteredList.size() > 0)
                                cServer = filteredList.get(0);
                        } else {
                            for (VpnProfile vProfile : profiles) {
                                if (vProfile.getUUID().equals(sUUID))
                                    cServer = (vProfile);
                            }
                        }
                        if (cServer != null) {
                            // Scales the local ping by the server's ServerSpeed factor, before any
                            // full-server override, so a full server keeps -99. For example a
                            // 40 ms ping with speed 1.5 becomes 60.
                            cServer.setPingTime((int) (cServer.getPingTime().intValue() * c.getDouble("ServerSpeed")));
                            // A full server gets -99 when it is Free, whatever the plan, and for
                            // any type when the user is premium. A full premium server seen by a
                            // free user keeps its scaled ping.
                            if (c.getBoolean("IsFull") && cServer.getServerType() == Enums.ServerType.Free) {
                                //Server is full hence put infinite pings
                                cServer.setPingTime(-99);
                            } else if (c.getBoolean("IsFull") && isPremium) {
                                //Server is full hence put infinite pings
                                cServer.setPingTime(-99);
                            }
                            // The type is checked before relabelling, so a premium user's premium
                            // servers still land in the premium list even though they are then
                            // marked Free.
                            if (cServer.getServerType() == Enums.ServerType.Free) {
                                FreelocationList.add(cServer);
                            } else {
                                if (isPremium) {
                                    cServer.setServerType(Enums.ServerType.Free);
                                }
                                PremiumlocationList.add(cServer);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(ServersActivity.TAG, "Json parsing error: " + e.getMessage());
                } catch (Exception ex){
                    ex.printStackTrace();
                }

            } else {
                Log.e(ServersActivity.TAG, "Couldn't get json from server.");
            }

            // Java doesn't allow creating generic arrays, so a raw List[] is built and returned as
            // List<VpnProfile>[].
            return new List[]{PremiumlocationList, FreelocationList};
        }

        @Override
        protected void onPostExecute(List<VpnProfile>[] result) {
            super.onPostExecute(result);
            // Runs on the main thread once doInBackground has returned both lists.
            Typeface facemenulight = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-M.ttf");
            TextView freeservertitle = findViewById(R.id.txtFreeserver);
            // If txtFreeserver isn't found, the method returns before touching any other view, and
            // loadBox stays visible.
            if(freeservertitle == null)
                return;
            freeservertitle.setTypeface(facemenulight);

            TextView Premium = findViewById(R.id.txtPremium);
            Premium.setTypeface(facemenulight);

            Intent intentObject= getIntent();
            // The caller's current selection, defaulting to 0, is passed to both adapters.
            long currentId = intentObject.getLongExtra("selectedLocation", 0);
            List<VpnProfile> PremiumlocationList = result[0];
            // A synthetic Fastest Server row with a fixed UUID and ping 0. It is not in the data
            // source, and tapping it returns its UUID like any other row.
            VpnProfile cProfile = new VpnProfile();
            cProfile.setName("Fastest Server");
            cProfile.setUUID(UUID.fromString("00000000-0000-0000-0000-000000000000"));
            cProfile.setPingTime(0);
            ServersActivity.this.findViewById(R.id.txtPremium).setVisibility(View.VISIBLE);

            // Premium users see only the premium list, with Fastest Server on top, and the free
            // list and ad views are hidden. Free users see both lists, with Fastest Server at the
            // top of the free list.
            if(ServersActivity.this.preferenceManager.isPremium()){
                ServersActivity.this.findViewById(R.id.incFreeservers).setVisibility(View.GONE);
                ServersActivity.this.findViewById(R.id.txtFreeserver).setVisibility(View.GONE);
                ServersActivity.this.findViewById(R.id.adsBottom).setVisibility(View.GONE);
                ServersActivity.this.findViewById(R.id.adView).setVisibility(View.GONE);

                PremiumlocationList.add(0, cProfile);
            }else{
                List<VpnProfile> FreelocationList = result[1];
                // The Fastest Server row goes in before the adapter is attached.
                FreelocationList.add(0, cProfile);

                VpnProfileAdapter FreeprofilesAdapter = new VpnProfileAdapter(ServersActivity.this, FreelocationList, currentId);
                ListView lvFreeservers = ServersActivity.this.findViewById(R.id.incFreeservers).findViewById(R.id.locationList);
                lvFreeservers.setAdapter(FreeprofilesAdapter);
                lvFreeservers.addFooterView(new View(ServersActivity.this));
                lvFreeservers.setOnItemClickListener(selectLocationListener);
                ServersActivity.this.findViewById(R.id.adView).setVisibility(View.VISIBLE);
                ServersActivity.this.findViewById(R.id.txtFreeserver).setVisibility(View.VISIBLE);
                ServersActivity.this.findViewById(R.id.adsBottom).setVisibility(View.VISIBLE);
            }
            // The premium list is filled for every user. For a free user, its rows lead to
            // OfferActivity through selectLocationListener.
            VpnProfileAdapter PremiumprofilesAdapter = new VpnProfileAdapter(ServersActivity.this, PremiumlocationList, currentId);
            ListView lvPremiumservers = ServersActivity.this.findViewById(R.id.incPremiumServers).findViewById(R.id.locationList);
            lvPremiumservers.setAdapter(PremiumprofilesAdapter);
            lvPremiumservers.addFooterView(new View(ServersActivity.this));
            lvPremiumservers.setOnItemClickListener(selectLocationListener);

            ImageView adsBottom = ServersActivity.this.findViewById(R.id.adsBottom);
            // The promo image opens PremiumActivity with request code 10; this class doesn't
            // override onActivityResult.
            adsBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainIntent = new Intent(ServersActivity.this, PremiumActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // From Lollipop on, a scene transition is used; earlier versions slide in from
                    // the right.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startActivityForResult(mainIntent, 10, ActivityOptions.makeSceneTransitionAnimation(ServersActivity.this).toBundle());
                    } else {
                        startActivityForResult(mainIntent, 10);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            });

            // The loading box is hidden only after both lists are attached.
            ServersActivity.this.findViewById(R.id.loadBox).setVisibility(View.GONE);
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button finishes with RESULT_CANCELED and no data.
                    setResult(RESULT_CANCELED);
                    onBackPressed();
                }
            });

            // When the trial setting is on, the promo image switches to the trial variant.
            if(ServersActivity.this.preferenceManager.getAppSetting_Bool(TodayPreferenceManager.AppSetting.IsTrialEnable)){
                adsBottom.setImageDrawable(getResources().getDrawable(R.drawable.ads_primum_withtrial));
            }
            // In landscape the promo image and the banner sit side by side: adsBottom's right edge
            // meets adView's left edge, adView aligns to its top, and txtPremium starts 30 px
            // below it. The width of 0 with constrainedWidth is later replaced by 320 dp.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                ConstraintLayout layout = findViewById(R.id.listLayout);
                ConstraintSet set = new ConstraintSet();
                set.clone(layout);
                set.connect(findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, findViewById(R.id.adView).getId(), ConstraintSet.LEFT, 0);
                set.connect(findViewById(R.id.adView).getId(), ConstraintSet.LEFT, findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, 0);
                set.connect(findViewById(R.id.adView).getId(), ConstraintSet.TOP, findViewById(R.id.adsBottom).getId(), ConstraintSet.TOP, 0);
                set.connect(findViewById(R.id.txtPremium).getId(), ConstraintSet.TOP, findViewById(R.id.adsBottom).getId(), ConstraintSet.BOTTOM, 30);
                set.constrainWidth(findViewById(R.id.adsBottom).getId(), 0);
                set.constrainedWidth(findViewById(R.id.adsBottom).getId(), true);

                UiModeManager mUiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                // On TV the banner is hidden and no ad is requested, and adsBottom's right edge is
                // tied to the parent instead of to adView.
                if (mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                    findViewById(R.id.adView).setVisibility(View.GONE);
                    set.connect(findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
                }else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    AdView mAdView = findViewById(R.id.adView);
                    mAdView.loadAd(adRequest);
                }
                set.constrainWidth(findViewById(R.id.adsBottom).getId(), getPixelSize(320));
                set.applyTo(layout);
            }else{
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // Portrait gets the same side-by-side layout only when the screen is wider than
                // 450 dp. For example, 1080 px at density 2.0 is 540 dp and qualifies, while 1080
                // px at density 3.0 is 360 dp and doesn't.
                if(metrics.widthPixels / metrics.density > 450) {
                    ConstraintLayout layout = findViewById(R.id.listLayout);
                    ConstraintSet set = new ConstraintSet();
                    set.clone(layout);
                    set.connect(findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, findViewById(R.id.adView).getId(), ConstraintSet.LEFT, 0);
                    set.connect(findViewById(R.id.adView).getId(), ConstraintSet.LEFT, findViewById(R.id.adsBottom).getId(), ConstraintSet.RIGHT, 0);
                    set.connect(findViewById(R.id.adView).getId(), ConstraintSet.TOP, findViewById(R.id.adsBottom).getId(), ConstraintSet.TOP, 0);
                    set.connect(findViewById(R.id.txtPremium).getId(), ConstraintSet.TOP, findViewById(R.id.adsBottom).getId(), ConstraintSet.BOTTOM, 30);
                    set.constrainWidth(findViewById(R.id.adsBottom).getId(), 0);
                    set.constrainedWidth(findViewById(R.id.adsBottom).getId(), true);
                    set.constrainWidth(findViewById(R.id.adsBottom).getId(), getPixelSize(320));
                    set.applyTo(layout);
                }
                // In portrait an ad is requested at any width, with no TV check.
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = findViewById(R.id.adView);
                mAdView.loadAd(adRequest);
            }
        }
    }
}
