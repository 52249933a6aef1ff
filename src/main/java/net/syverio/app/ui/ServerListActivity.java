/*
 * Shows the list of server locations. onCreate sets up the window and padding, then after 500 ms
 * runs ServerListTask with this activity. The public serverClickListener field decides what a tap
 * on a VpnProfile does. A Premium server tapped by a non-premium user opens OfferActivity with
 * upsell texts. Any other tap returns the profile's UUID under "selectedLocation" with RESULT_OK
 * and closes the screen. The on-screen back icon returns RESULT_CANCELED instead. appSettings is
 * created in onCreate and read on every tap, so taps rely on onCreate having run first.
 */
package net.syverio.app.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.syverio.app.R;
import net.syverio.app.util.Common;

import org.strongswan.android.data.VpnProfile;

import app.serversync.ServerListTask;

import net.syverio.app.data.Enums.ServerType;

import net.syverio.app.helper.TodayPreferenceManager;
import app.text.EncryptedStrings;

public class ServerListActivity extends AppCompatActivity {

    private TodayPreferenceManager appSettings;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Becomes true only in onCreate when the UI mode is television. On TV all padding is skipped.
     */
    boolean tvMode = false;
    public int retryCount = 0;

    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Multiplies by the display density and truncates toward zero, e.g. 16 dp at density 2.75
     * gives 44 px. Without resources the dp value is returned unchanged.
     */
    public int dpToPx(int dp) {
        if (getResources() == null)
            return dp;
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        Slide slide = new Slide();
        slide.setInterpolator(new LinearInterpolator());
        slide.setSlideEdge(Gravity.RIGHT);

        getWindow().setEnterTransition(slide);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Only IMMERSIVE_STICKY is set here, without HIDE_NAVIGATION, so this screen does not hide
        // the navigation bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        final ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Non-TV padding is in raw pixels. In landscape with the system bar beside the content,
        // rotation 270 pads 90 px on the left and other rotations pad 90 px on the right. With the
        // bar at the bottom, and in portrait too, the bottom padding is the navigation height plus
        // 30, e.g. 126 + 30 = 156 px. The top always gets the status bar height.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            tvMode = true;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!Common.isSystemBarOnBottom(this)) {
                if (getWindowManager().getDefaultDisplay() != null
                        && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)
                    mainLayout.setPadding(90, getStatusBarHeight(), 0, 0);
                else
                    mainLayout.setPadding(0, getStatusBarHeight(), 90, 0);
            } else
                mainLayout.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight() + 30);
        } else
            mainLayout.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight() + 30);


        appSettings = new TodayPreferenceManager(this);
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Euclid-M.otf");
        TextView pageHeader = findViewById(R.id.pagetitle);
        pageHeader.setTypeface(tf);
        pageHeader.setText(R.string.server_location);
        // The Handler is bound to the main thread's looper. After 500 ms ServerListTask runs on
        // THREAD_POOL_EXECUTOR, so it does not queue behind other AsyncTasks on the default serial
        // executor. A screen left or destroyed within those 500 ms starts no task.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed())
                    new ServerListTask(ServerListActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 500);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED is set before the back handling finishes the activity, so the
                // caller knows no location was chosen.
                ServerListActivity.this.setResult(RESULT_CANCELED);
                ServerListActivity.this.onBackPressed();
            }
        });
    }


    /**
     * Public so that whatever fills the list can attach it. The item at the tapped position must
     * be a VpnProfile, or the cast throws ClassCastException.
     */
    public AdapterView.OnItemClickListener serverClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            VpnProfile vpn = (VpnProfile) adapterView.getItemAtPosition(i);
            // Only a Premium server combined with a non-premium user leads to the offer screen.
            // Free servers, and any server for a premium user, go to the result branch.
            if (vpn.getServerType() == ServerType.Premium && !appSettings.isPremium()) {
                Intent GoPremiumIntent = new Intent(ServerListActivity.this, OfferActivity.class);
                // The offer-type key is upper-cased before use, while the other extra keys go in
                // exactly as returned, so the receiving screen must read them in the same form.
                GoPremiumIntent.putExtra(EncryptedStrings.offerTypeKey().toUpperCase(), "GOPREMIUM");
                GoPremiumIntent.putExtra(EncryptedStrings.offerTitleKey(), getString(R.string.Go_Premium));
                GoPremiumIntent.putExtra(EncryptedStrings.offerDescriptionKey(), getString(R.string.premium_desc));

                GoPremiumIntent.putExtra(EncryptedStrings.offerButtonKey(), getString(R.string.Continue));
                GoPremiumIntent.putExtra(EncryptedStrings.offerHintKey(), getString(R.string.Start_from_Weekly));
                GoPremiumIntent.putExtra(EncryptedStrings.offerRestoreKey(), getString(R.string.Already_Purchased));
                // With CLEAR_TOP, an OfferActivity already in the task has the activities above it
                // removed. This list screen is not finished on this path.
                GoPremiumIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                ServerListActivity.this.startActivity(GoPremiumIntent);

            } else {
                // The chosen profile's UUID goes back under "selectedLocation" with RESULT_OK.
                // onBackPressed then closes the screen, so the caller receives it in
                // onActivityResult.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selectedLocation", vpn.getUUID());
                ServerListActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                ServerListActivity.this.onBackPressed();
            }
        }
    };

}
