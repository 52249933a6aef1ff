/*
 * Runs a screen where the user watches ads to earn free time credit tracked by a server. onCreate
 * sets up fonts, full-screen flags and banners. After 600 ms loadActivity loads the banner and
 * calls loadRewardedVideoAd. A 30-second Timer starts syncCreditData, which fetches status and
 * passes it to updateViewStatus; that refreshes slot icons and texts and sets adsType and
 * interstitialAdCount. A tap on btnViewAds shows a loaded rewarded ad or interstitial, or shows a
 * spinner and lets the load callbacks call the handler again. submitReward posts a claim and may
 * start a 5-second countdown that taps again.
 */
package net.syverio.app.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.syverio.app.R;
import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.DialogHelper;
import net.syverio.app.model.AsyncResult;
import net.syverio.app.model.PostData;
import net.syverio.app.util.Common;
import net.syverio.app.util.DataProtect;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeTimeActivity extends AppCompatActivity {
    /**
     * Rewarded ad in use; set to null after it closes or fails to load, so loadRewardedVideoAd
     * builds a new one on its next call.
     */
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressBar pageProgress, adsProgressbar;
    private static final String TAG = "FreeTimeReward";
    private ImageView pageInfo;
    /**
     * True while the user has tapped and is waiting for an ad to load. Taps are ignored while it
     * is set, and the load callbacks use it to decide whether to show the ad at once.
     */
    private boolean onRewardloading = false;
    /**
     * Interstitials closed in the current round; reset to 0 when the round ends and a reward is
     * submitted.
     */
    private int lastInterstitialAdViewed = 0;
    /**
     * Interstitials the server wants per reward, read from "InterstitialCount"; written by
     * updateViewStatus on a background thread and read on the main thread, hence volatile. It
     * stays 0 until the server sends it.
     */
    private volatile int interstitialAdCount = 0;
    /**
     * Drives the periodic status sync; cancelled on back and on destroy, after which it cannot be
     * scheduled again.
     */
    private Timer timer = new Timer();
    /**
     * Written from server data in updateViewStatus; any value other than the two listed falls back
     * to "Reward".
     */
    private volatile String adsType = "Reward";   // Reward or Interstitial

    /**
     * Returns the height of mainLayout in dp, or the full screen height when the layout is not
     * measured yet and reports 0, as happens in onCreate. Example: 2340 px at density 3.0 gives
     * 780 dp.
     */
    private int getAcSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float dpHeight = findViewById(R.id.mainLayout).getHeight();
        if (dpHeight == 0) {
            dpHeight = outMetrics.heightPixels;
        }
        return (int) (dpHeight / density);
    }

    /**
     * Handles real taps and is also called directly by the ad load callbacks and the countdown's
     * onFinish, each time with btnViewAds as the view.
     */
    View.OnClickListener viewAds = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // While a load is pending a second tap does nothing; otherwise a running countdown is
            // cancelled so it cannot fire another click after this one.
            if (onRewardloading) {
                return;
            } else {
                if (nexttimer != null) {
                    nexttimer.cancel();
                }
            }

            // tag 99 means the server doesn't allow viewing new ads
            if (view.getTag() != null && ((int) view.getTag() == 99)) {
                new DialogHelper(FreeTimeActivity.this).create("You reached maximum daily limit, can't see ads anymore until remaining time less than 6 hours.", R.drawable.icon_error).show();
                return;
            }

            // The rewarded path needs the server type "Reward" and a ready ad. In every other case
            // a loaded interstitial is used, even when the type is "Reward".
            if (adsType.equals("Reward") && rewardedAd != null && rewardedAd.isLoaded()) {
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        Log.i("Ads", "onRewardedAdClosed");
                        rewardedAd = null;
                        loadRewardedVideoAd();
                    }

                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        // User earned reward.
                        new submitReward().execute();
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display.
                    }
                };
                rewardedAd.show(FreeTimeActivity.this, adCallback);
            } else if (interstitialAd != null && interstitialAd.isLoaded()) {

                // A one-element array lets the anonymous listener change a flag that is captured
                // as final; a close that had no matching open is ignored below.
                final boolean[] opened = {false};
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        Log.i("Ads", "onAdOpened");
                        opened[0] = true;
                    }

                    @Override
                    public void onAdClosed() {
                        Log.i("Ads", "onAdClosed");

                        // A close without an open leaves the ad, the counters and the slots
                        // untouched.
                        if (!opened[0]) {
                            return;
                        }

                        // The ad is set to null before reloading so loadRewardedVideoAd creates a
                        // new interstitial.
                        interstitialAd = null;
                        loadRewardedVideoAd();
                        Bundle bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("Interstitial_Ad", bundle);
                        // Worked example with interstitialAdCount 3: the first close has 0+1<3, so
                        // the count becomes 1 and the countdown starts; the second has 1+1<3, so
                        // it becomes 2; the third has 2+1<3 false, so it resets to 0 and submits.
                        // With a count of 0 or 1, every close submits.
                        if (lastInterstitialAdViewed + 1 < interstitialAdCount) {
                            lastInterstitialAdViewed++;
                            // Only the first interstitial of a round marks a slot.
                            if (lastInterstitialAdViewed == 1) {
                                // Picks the first of slots adz1 to adz9 whose tag is unset or 0
                                // (waiting) and gives it tag 10 and the hold icon;
                                // updateViewStatus keeps tag 10 until the server reports that slot
                                // as viewed.
                                for (int i = 1; i <= 9; i++) {
                                    ImageView adicon = findViewById(getResources().getIdentifier("adz" + i, "id", getPackageName()));
                                    if (adicon != null && ((adicon.getTag() == null || (int) adicon.getTag() == 0))) {
                                        adicon.setImageDrawable(getResources().getDrawable(R.drawable.icon_ads_hold));
                                        adicon.setTag(10); // now ad can't view until next time
                                        break;
                                    }
                                }
                            }

                            setNextAdCountDownTimmer();
                        } else {
                            lastInterstitialAdViewed = 0;
                            new submitReward().execute();
                        }

                    }

                });
                interstitialAd.show();
            } else {
                ImageView btn = findViewById(R.id.btnViewAds);
                adsProgressbar.setVisibility(View.VISIBLE);
                findViewById(R.id.txtViewAds).setVisibility(View.GONE);
                findViewById(R.id.txtViewAdsDesc).setVisibility(View.GONE);
                btn.setImageDrawable(getResources().getDrawable(R.drawable.bg_action));
                onRewardloading = true;
                // A load starts only when both ads are null; if one is still loading, its callback
                // finishes the job.
                if (interstitialAd == null && rewardedAd == null) {
                    loadRewardedVideoAd();
                }
            }
        }
    };

    /**
     * Builds the help dialog from view_help with the custom fonts and logs an analytics event
     * under the name given.
     */
    View.OnClickListener viewHelp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FreeTimeActivity.this);
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View dialogView = LayoutInflater.from(FreeTimeActivity.this).inflate(R.layout.view_help, viewGroup, false);
            final AlertDialog alertDialog;

            Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Euclid-M.otf");
            ((TextView) dialogView.findViewById(R.id.dialogTitle)).setTypeface(bold);

            Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Nunito-B.ttf");
            Button okBtn = dialogView.findViewById(R.id.buttonOk);
            okBtn.setTypeface(regular);
            TextView msg = dialogView.findViewById(R.id.dialogMessage);
            msg.setTypeface(regular);
            builder.setView(dialogView);
            alertDialog = builder.create();
            // A transparent window background leaves only the inflated layout visible, without the
            // default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dismiss your AlertDialog
                    alertDialog.dismiss();
                }
            });

            // On dismiss, the same full-screen flags that onCreate sets are applied again.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            });

            alertDialog.show();
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("dissconnect", bundle);
        }
    };

    /**
     * Countdown between consecutive ads. It is null until setNextAdCountDownTimmer first runs, and
     * it is cancelled by a tap, by back and by destroy.
     */
    CountDownTimer nexttimer = null;

    /**
     * Makes sure ads are loading. The rewarded ad loads only when adsType is "Reward" and none
     * exists; the interstitial loads whenever it is null, whatever the type. Both callbacks share
     * onRewardloading. The first ad to load while the user waits clears the flag and calls
     * viewAds, so the other callback does not show a second ad.
     */
    private void loadRewardedVideoAd() {
        Log.i("Ads", "loadRewardedVideoAd");
        if(adsType.equals("Reward")) {
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    Log.i("Ads", "onRewardedAdLoaded");
                    // A preload that finishes with no one waiting just keeps the ad ready for the
                    // next tap.
                    if (onRewardloading) {
                        onRewardloading = false;
                        adsProgressbar.setVisibility(View.GONE);
                        findViewById(R.id.txtViewAds).setVisibility(View.VISIBLE);
                        findViewById(R.id.txtViewAdsDesc).setVisibility(View.VISIBLE);
                        ImageView btn = findViewById(R.id.btnViewAds);
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.btn_viewads));
                        // onRewardloading is already false here, so the handler goes on to show
                        // the loaded ad instead of returning.
                        viewAds.onClick(findViewById(R.id.btnViewAds));
                    }
                }
    
                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    Log.i("Ads", "onRewardedAdFailedToLoad" + errorCode);
                    // Only a waiting user sees the error and gets the button back; the flag and
                    // the ad are cleared in every case so the next tap starts a fresh load.
                    if (onRewardloading) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new DialogHelper(FreeTimeActivity.this).create("Failed Load Ads On Your Location !", R.drawable.icon_error).show();
                                adsProgressbar.setVisibility(View.GONE);
                                findViewById(R.id.txtViewAds).setVisibility(View.VISIBLE);
                                findViewById(R.id.txtViewAdsDesc).setVisibility(View.VISIBLE);
                                ImageView btn = findViewById(R.id.btnViewAds);
                                btn.setImageDrawable(getResources().getDrawable(R.drawable.btn_viewads));
                            }
                        });
                    }
                    onRewardloading = false;
                    rewardedAd = null;
                }
            };
    
    
            // Creates and loads a new ad only when none exists, so a call made while one is held
            // keeps it.
            if (rewardedAd == null) {
                rewardedAd = new RewardedAd(this, "REWARDED_AD_UNIT_ID");
                rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            }
        }

        // The interstitial is prepared in every mode, so it is there as the fallback in viewAds.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i("Ads", "onAdLoaded");
                    // Code to be executed when an ad finishes loading.
                    if (onRewardloading) {
                        onRewardloading = false;
                        adsProgressbar.setVisibility(View.GONE);
                        findViewById(R.id.txtViewAds).setVisibility(View.VISIBLE);
                        findViewById(R.id.txtViewAdsDesc).setVisibility(View.VISIBLE);
                        ImageView btn = findViewById(R.id.btnViewAds);
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.btn_viewads));
                        viewAds.onClick(findViewById(R.id.btnViewAds));
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("Ads", "onAdFailedToLoad");
                    if (onRewardloading) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the dialog and view updates once the screen is finishing.
                                if (!isFinishing()) {
                                    new DialogHelper(FreeTimeActivity.this).create("Failed Load Ads On Your Location !", R.drawable.icon_error).show();
                                    adsProgressbar.setVisibility(View.GONE);
                                    findViewById(R.id.txtViewAds).setVisibility(View.VISIBLE);
                                    findViewById(R.id.txtViewAdsDesc).setVisibility(View.VISIBLE);
                                    ImageView btn = findViewById(R.id.btnViewAds);
                                    btn.setImageDrawable(getResources().getDrawable(R.drawable.btn_viewads));
                                }
                            }
                        });
                    }
                    onRewardloading = false;
                    interstitialAd = null;
                }
            });

            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }


    /**
     * Starts a 5-second countdown with a tick each second. Each tick shows the whole seconds left
     * plus one: 4999 ms shows 5 and 999 ms shows 1. onFinish restores the button labels and calls
     * viewAds, as a tap would.
     */
    private void setNextAdCountDownTimmer() {

        // Cancels any earlier countdown so only one can fire the automatic click.
        if (nexttimer != null) {
            nexttimer.cancel();
        }

        nexttimer = new CountDownTimer(5 * 1000, 1000) {

            @Override
            public void onTick(long l) {
                TextView adsTitle = findViewById(R.id.txtViewAds);
                TextView adsDesc = findViewById(R.id.txtViewAdsDesc);
                adsTitle.setText(((l / 1000) + 1) + " Seconds to next ad");
                adsDesc.setText("or tap to watch ad now");
            }

            @Override
            public void onFinish() {
                TextView adsTitle = findViewById(R.id.txtViewAds);
                TextView adsDesc = findViewById(R.id.txtViewAdsDesc);
                adsTitle.setText(getString(R.string.view_ads));
                adsDesc.setText(getString(R.string.ads_desc));
                viewAds.onClick(findViewById(R.id.btnViewAds));
            }

        };
        nexttimer.start();
    }

    /**
     * Stops the sync timer and the countdown so neither runs after leaving. Older platforms get
     * the slide-out animation here, while newer ones use the window transition set in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        timer.cancel();

        if (nexttimer != null) {
            nexttimer.cancel();
        }

        setResult(RESULT_CANCELED);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransitionExit();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_time);
        // On newer platforms the screen slides in from the right edge through a window enter
        // transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setInterpolator(new LinearInterpolator());
            slide.setSlideEdge(Gravity.RIGHT);
            getWindow().setEnterTransition(slide);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Lays the content under the system bars in sticky immersive mode. The padding below then
        // adds the status bar height at the top and 50 px at the bottom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // keep the content below the status bar
            ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setPadding(0, getStatusBarHeight(), 0, 50);
        }

        // The ads SDK is initialized before any banner or full-screen ad requests are made.
        MobileAds.initialize(FreeTimeActivity.this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // On screens at least 789 dp tall, adView is shown with a 20 px bottom margin and the
        // second banner adView2 is loaded; adView itself is loaded later in loadActivity.
        if (getAcSize() >= 789) {
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adView.getLayoutParams();
            params.bottomMargin = 20;
            adView.setLayoutParams(params);
            adView = findViewById(R.id.adView2);
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        Log.e("Height", "" + getAcSize());

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Euclid-M.otf");
        ((TextView) (findViewById(R.id.pagetitle))).setTypeface(custom_font);
        ((TextView) findViewById(R.id.pagetitle)).setText("Free Vpn Time");
        ((TextView) findViewById(R.id.earn15min)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.earn1hour)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.earn1day)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.step1)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.step2)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.step3)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.txtViewAds)).setTypeface(custom_font);

        custom_font = Typeface.createFromAsset(getAssets(), "fonts/Euclid-SB.otf");
        ((TextView) findViewById(R.id.txtEarnTime)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.txtEarnedTime)).setTypeface(custom_font);
        ((TextView) findViewById(R.id.txtTimeMessage)).setTypeface(custom_font);


        custom_font = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-M.ttf");
        ((TextView) findViewById(R.id.txtViewAdsDesc)).setTypeface(custom_font);

        pageProgress = findViewById(R.id.pageProgressbar);
        pageInfo = findViewById(R.id.pageinfo_icon);
        adsProgressbar = findViewById(R.id.adsProgressbar);
        pageInfo.setVisibility(View.VISIBLE);

        findViewById(R.id.pageinfo).setOnClickListener(viewHelp);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Opens the premium screen with request code 10, using a scene transition on newer
        // platforms and slide animations on older ones.
        findViewById(R.id.adsDontlike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FreeTimeActivity.this, PremiumActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startActivityForResult(intent, 10, ActivityOptions.makeSceneTransitionAnimation(FreeTimeActivity.this).toBundle());
                }else{
                    startActivityForResult(intent, 10);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });

        findViewById(R.id.btnViewAds).setOnClickListener(viewAds);

        // The handler belongs to the main thread. loadActivity starts 600 ms after onCreate and is
        // skipped if the screen has closed in the meantime.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed())
                    new loadActivity().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 600);

        // Despite its name, the task runs every 30 s after a 700 ms delay. It posts to the
        // main-thread handler because an AsyncTask has to be started on the UI thread.
        TimerTask hourlyTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new syncCreditData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        };

        timer.schedule(hourlyTask, 700, 30000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // also when the system destroys the screen, e.g. on rotation, without the back button
        timer.cancel();
        if (nexttimer != null) {
            nexttimer.cancel();
        }
    }

    protected void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Applies a server response to the screen. It is called from doInBackground of syncCreditData
     * and submitReward, so view changes are posted with runOnUiThread while adsType and
     * interstitialAdCount are set directly. It requires "Section", "EranedMinutes",
     * "AllowViewNewAds", "Message" and "Step" with keys 1 to 3; a missing key throws JSONException
     * to the caller, while slot updates already posted still run. "AdsType" and
     * "InterstitialCount" are optional.
     */
    public void updateViewStatus(JSONObject jObj) throws JSONException {
        JSONObject jSection = jObj.getJSONObject("Section");
        Iterator<String> keys = jSection.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final boolean checked = jSection.getBoolean(key);
            // Each key picks the slot view named "adz" plus the key, so key "3" maps to adz3; keys
            // with no matching view are skipped by the null check below.
            final ImageView img = findViewById(getResources().getIdentifier("adz" + key, "id", getPackageName()));

            if (img != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A viewed slot gets tag 1. Any other slot goes back to waiting (tag 0)
                        // unless it holds tag 10 from the interstitial round.
                        if (checked) {
                            img.setImageDrawable(getResources().getDrawable(R.drawable.icon_ads_viewed));
                            img.setTag(1);

                        } else if (img.getTag() == null || (int) img.getTag() != 10) {
                            img.setImageDrawable(getResources().getDrawable(R.drawable.icon_ads_wait));
                            img.setTag(0);
                        }
                    }
                });
            }
        }


        int earnedTime = jObj.getInt("EranedMinutes");
        Boolean minimumDelay = jObj.getBoolean("AllowViewNewAds");
        // The minutes are turned into display text by the Common helper.
        final String earm = Common.convertMinuteToTimeString(earnedTime);
        final String message = jObj.getString("Message");
        JSONObject jSteps = jObj.getJSONObject("Step");
        final String step1 = jSteps.getString("1");
        final String step2 = jSteps.getString("2");
        final String step3 = jSteps.getString("3");

        final TextView txtEarnTime = findViewById(R.id.txtEarnedTime);
        final TextView txtTimeMessage = findViewById(R.id.txtTimeMessage);

        final TextView txtStep1 = findViewById(R.id.step1);
        final TextView txtStep2 = findViewById(R.id.step2);
        final TextView txtStep3 = findViewById(R.id.step3);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tag 0 lets viewAds proceed and tag 99 makes it show the daily limit dialog.
                if (minimumDelay) {
                    findViewById(R.id.btnViewAds).setTag(0);
                } else {
                    findViewById(R.id.btnViewAds).setTag(99);
                }
                txtEarnTime.setText(earm);
                txtTimeMessage.setText(message);
                txtStep1.setText(step1);
                txtStep2.setText(step2);
                txtStep3.setText(step3);
            }
        });

        // A missing key keeps the previous adsType; an unknown value is replaced with "Reward".
        if(jObj.has("AdsType")){
            adsType = jObj.getString("AdsType");
            if(!adsType.equals("Reward") && !adsType.equals("Interstitial")){
                adsType = "Reward";
            }
        }

        if(jObj.has("InterstitialCount")){
            interstitialAdCount = jObj.getInt("InterstitialCount");
        }

    }

    /**
     * Reads the platform's status_bar_height dimension and returns 0 if the resource is not found.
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
     * Does no background work; it is used only so onPostExecute runs on the main thread after the
     * delay. That step sets the premium hint margin to 10 dp, shows and loads adView, and starts
     * loadRewardedVideoAd.
     */
    private class loadActivity extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DisplayMetrics displayMetrics = FreeTimeActivity.this.getResources().getDisplayMetrics();
            // Screen height in dp; for example 1600 px at density 2.0 gives 800 dp, which is not
            // under 550, so the hint stays visible.
            float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
            AdView adView = findViewById(R.id.adView);
            ImageView dontlike = findViewById(R.id.adsDontlike);

            ConstraintLayout.LayoutParams dontlikeParam = (ConstraintLayout.LayoutParams) dontlike.getLayoutParams();
            dontlikeParam.bottomMargin = (int) (10 * displayMetrics.density);
            dontlike.setLayoutParams(dontlikeParam);


            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();

            // On short screens the hint next to the banner is hidden once the banner has loaded;
            // if the banner fails, the hint stays.
            if (dpHeight < 550) {
                // on small screens the banner replaces the premium hint
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        super.onAdLoaded();

                        findViewById(R.id.adsDontlike).setVisibility(View.GONE);
                    }
                });
            }

            adView.loadAd(adRequest);
            loadRewardedVideoAd();
        }


    }

    /**
     * Shows the page spinner, asks the "credit" "status" endpoint with Mode "Reward", passes the
     * reply to updateViewStatus, and then restores the info icon.
     */
    private class syncCreditData extends AsyncTask<Purchase, Void, AsyncResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pageProgress.setVisibility(View.VISIBLE);
            pageInfo.setVisibility(View.GONE);
        }

        @Override
        protected AsyncResult doInBackground(Purchase... p) {
            ApiHelper api = new ApiHelper(FreeTimeActivity.this); //get an api helper instance
            AsyncResult result = new AsyncResult();
            PostData postData = new PostData();
            try {
                postData.put("Mode", "Reward");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject jObj = api.call("credit", "status", postData);
            // A null reply counts as a failure; the view keeps its last state and only the message
            // in the result is set.
            if (jObj != null) {
                try {
                    updateViewStatus(jObj);
                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    result.setMessage("Error On Receive Plans Info ...");
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setMessage("Exception On Receive Plans Info ...");
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                result.setMessage("Error On Receive Info ...");
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncResult result) {
            super.onPostExecute(result);
            pageProgress.setVisibility(View.GONE);
            pageInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts a reward claim to the "credit" "submitreward" endpoint, refreshes the view from the
     * reply, and decides whether the automatic countdown starts.
     */
    private class submitReward extends AsyncTask<Void, Void, AsyncResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pageProgress.setVisibility(View.VISIBLE);
            pageInfo.setVisibility(View.GONE);
        }

        @Override
        protected AsyncResult doInBackground(Void... p) {
            ApiHelper api = new ApiHelper(FreeTimeActivity.this); //get an api helper instance
            AsyncResult result = new AsyncResult();
            PostData postData = new PostData();
            JSONObject jObj = null;
            try {
                postData.put("Network", "Admob");
                Random r=new Random();
                // Draws a number from 0 to 9999. It is sent in plain form as SecId and in the form
                // returned by DataProtect.encrypt as SecCode.
                int i1= r.nextInt(10000);
                postData.put("SecCode", DataProtect.encrypt(""+i1));
                postData.put("SecId",i1);
                postData.put("CreditType", "Reward");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jObj = api.call("credit", "submitreward", postData);

            if (jObj != null) {
                try {
                    updateViewStatus(jObj);
                    // Status is set true when AllowViewNewAds is true and forced false when
                    // AutoNextAds is false. Example: true and true gives true, while true and
                    // false gives false; if AllowViewNewAds is false it keeps AsyncResult's
                    // initial value.
                    if(jObj.getBoolean("AllowViewNewAds")){
                        result.setStatus(true);
                    }

                    if(!jObj.getBoolean("AutoNextAds")){
                        result.setStatus(false);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    result.setMessage("Error On Submit Request ...");
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setMessage("Exception On Submit Request ...");
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                result.setMessage("Error On Receive Info ...");
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncResult result) {
            super.onPostExecute(result);
            pageProgress.setVisibility(View.GONE);
            pageInfo.setVisibility(View.VISIBLE);

            // A true status starts the 5-second countdown, which calls viewAds for the next ad
            // unless the user taps or leaves first.
            if(result.isStatus()){
                setNextAdCountDownTimmer();
            }
        }
    }
}
