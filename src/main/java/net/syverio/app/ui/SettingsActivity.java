/*
 * Builds the settings menu screen. onCreate styles the window, sets padding, detects TV mode and,
 * 1300 ms later, starts the MenuLoadTask/AccountStatusTask chain. After the status reply comes
 * back, taps on menu positions open the premium screen, start rating, open the support, privacy or
 * terms pages (in WebViewActivity on TV), share the app, or close the app's activities. Rating
 * runs through startReviewFlow, requestReview and showFeedbackThanks, with openStore as the
 * fallback at each failure point; ReviewFailureListener also calls openStore from outside the
 * class. appSettings is null until MenuLoadTask runs, and menu and review code relies on that
 * order.
 */
package net.syverio.app.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import net.syverio.app.R;
import net.syverio.app.util.RequestSigner;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.MenuAdapter;

import net.syverio.app.model.MenuItem;
import net.syverio.app.model.PostData;

import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.DialogHelper;
import app.text.EncryptedStrings;

/**
 * Settings menu built in two async steps: MenuLoadTask, then AccountStatusTask. The list, its
 * click handler and the back button handler are attached once the status request returns,
 * whatever its reply.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Holds the rows in display order. AccountStatusTask edits rows 1 and 2 by index, and the
     * click handler maps positions, so inserting a row above them shifts both.
     */
    private ArrayList<MenuItem> menuItems;
    /**
     * Static, so it is shared by every instance of this activity and replaced on each MenuLoadTask
     * run.
     */
    private static MenuAdapter menuAdapter;
    private TodayPreferenceManager appSettings;

    /**
     * Set in onCreate when the UI mode is television. openStore and the web page rows read it to
     * pick a TV path.
     */
    public boolean tvMode = false;

    /**
     * Added as a complete listener, so it runs once the launched flow finishes, whether it
     * succeeded or failed. The dialog is skipped while the activity is finishing.
     */
    private void showFeedbackThanks(Task result) {
        DialogHelper builder = new DialogHelper(this);
        AlertDialog dialog = builder.create("Thanks for sharing your feedback !", R.drawable.icon_done);
        if (!SettingsActivity.this.isFinishing())
            dialog.show();
    }

    /**
     * When isSuccessful() is false, this opens the store page instead. Failures of the launched flow also
     * reach openStore through ReviewFailureListener.
     */
    private void requestReview(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            // The successful task's result is the ReviewInfo that launchReviewFlow needs in order
            // to show the review sheet over this activity.
            Task flow = manager.launchReviewFlow(this, (ReviewInfo) task.getResult());
            flow.addOnCompleteListener(this::showFeedbackThanks);
            flow.addOnFailureListener(new ReviewFailureListener(this));
        } else
            openStore();

    }

    /**
     * Appends this app's package name as the id query to the given base, e.g. the base followed by
     * ?id= and getPackageName(). NO_HISTORY keeps the store out of this back stack, and
     * NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
     */
    private Intent buildStoreIntent(String url) {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        return storeIntent;
    }

    /**
     * Sends a fixed plain-text message through the system chooser. A null title leaves the
     * chooser's default heading.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,"This is an awesome VPN app! Try it out. Download from the Direct Download site below:\n" +
                "Android: https://play.google.com/store/apps/details?id=YOUR_PLAY_APP_ID\n" +
                "iOS: itms-apps://apple.com/app/idYOUR_APPLE_APP_ID");
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }


    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * On a TV only an explanatory dialog appears. Elsewhere the market scheme is tried first; if
     * no app handles it, the ActivityNotFoundException switches to the web page for the same
     * package. An exception from that second startActivity is not caught here.
     */
    public void openStore() {
        if (tvMode) {
            DialogHelper builder = new DialogHelper(SettingsActivity.this);
            AlertDialog alertDialog = builder.create("In-App Review not support in Android TV!", R.drawable.icon_alert);
            alertDialog.show();
        } else
            try {
                startActivity(buildStoreIntent("market://details"));
            } catch (ActivityNotFoundException e) {
                startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
            }
    }

    public void startReviewFlow() {


        // With the InAppReview setting off, the store opens directly. Otherwise requestReviewFlow
        // runs asynchronously and requestReview receives the finished task. An exception thrown
        // while creating the manager or making the request falls back to openStore.
        if (!appSettings.getAppSetting_Bool(TodayPreferenceManager.AppSetting.InAppReview))
            openStore();
        else {
            try {
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> requestReview(manager, task));
            } catch (Exception e) {
                openStore();
            }
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Window window = getWindow();
        // Asks for a 32-bit RGBA window surface, which pairs with the dithering turned on for the
        // backgrounds in onCreate.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Slide slide = new Slide();
        slide.setInterpolator(new LinearInterpolator());
        slide.setSlideEdge(Gravity.LEFT);

        getWindow().setEnterTransition(slide);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The decor background is checked for null before dithering. The window background set
        // just above is normally present.
        if (getWindow().getDecorView().getBackground() != null) {
            getWindow().getDecorView().getBackground().setDither(true);
        }

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        final ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        // Padding is fixed for every device, TV included: status bar height at the top and 50 raw
        // pixels at the bottom.
        mainLayout.setPadding(0, getStatusBarHeight(), 0, 50);
        mainLayout.getBackground().setDither(true);

        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Euclid-M.otf");
        TextView pageHeader = findViewById(R.id.pagetitle);
        pageHeader.setTypeface(tf);
        pageHeader.setText(R.string.Setting);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            tvMode = true;
        }

        // The menu loads 1300 ms after onCreate, on the pool executor, unless the screen is gone
        // by then.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed())
                    new MenuLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 1300);
    }

    /**
     * doInBackground only creates the preference manager off the main thread. onPostExecute then
     * runs on the main thread, builds the rows and starts AccountStatusTask, so appSettings exists
     * before the request reads it.
     */
    private class MenuLoadTask extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... strings) {

            SettingsActivity.this.appSettings = new TodayPreferenceManager(SettingsActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            menuItems = new ArrayList<MenuItem>();
            // Row indices: 0 Plan Info header, 1 Account Status without arrow, 2 premium entry, 3
            // Others header, 4 Rate Us, 5 Customer Support, 6 Privacy Policy, 7 Terms of Use, 8
            // Share, 9 Exit, and 10 a footer row with the device ID. The click handler relies on
            // these indices.
            menuItems.add(new MenuItem("Plan Info", 0).setHeader());
            menuItems.add(new MenuItem("Account Status", R.drawable.icon_menu_profile, false));
            menuItems.add(new MenuItem("Go to Permium", R.drawable.icon_menu_premium));
            menuItems.add(new MenuItem("Others", 0).setHeader());
            menuItems.add(new MenuItem("Rate Us", R.drawable.icon_menu_star));
            menuItems.add(new MenuItem("Customer Support", R.drawable.icon_menu_phone));
            menuItems.add(new MenuItem("Privacy Policy", R.drawable.icon_menu_lock));
            menuItems.add(new MenuItem("Terms of Use", R.drawable.icon_menu_info));
            menuItems.add(new MenuItem("Share", R.drawable.icon_menu_share));
            menuItems.add(new MenuItem("Exit", R.drawable.icon_menu_exit));
            menuItems.add(new MenuItem("Version Info : 1.7.6 (38)      Support ID : " + appSettings.DeviceID(), 0).setFooter());


            // The adapter is built with the application context and the shared menuItems list, so
            // later title edits show after notifyDataSetChanged.
            menuAdapter = new MenuAdapter(getApplicationContext(), menuItems);
            new AccountStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }



    /**
     * Posts the premium flag, version name and version code, signed by RequestSigner, to the
     * account-status action. onPostExecute turns the reply into row titles and then wires up the
     * list.
     */
    private class AccountStatusTask extends AsyncTask<Void, Void, JSONObject> {


        @Override
        protected JSONObject doInBackground(Void... types) {
            ApiHelper apiClient = new ApiHelper(SettingsActivity.this);
            PostData params = new PostData();
            try {
                params.put(EncryptedStrings.premiumParamKey(), SettingsActivity.this.appSettings.isPremium());
                params.put(EncryptedStrings.versionNameParamKey(), "1.7.6");
                params.put(EncryptedStrings.versionCodeParamKey(), "38");
                // sign returns a new PostData that replaces params. A JSONException anywhere in
                // this block is only printed, and the call below still runs with whatever params
                // holds at that point.
                params = new RequestSigner().sign(params, SettingsActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.call(EncryptedStrings.accountStatusAction(), EncryptedStrings.requestMode(), params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
                // A null response, or a JSONException from a missing field, leaves the status rows
                // untouched; the list is attached and the loading box hidden anyway.
                if (json != null) {
                    // getBoolean throws when IsPremium is missing, which jumps to the empty catch
                    // and leaves both rows as built. With a true value, row 2 shows the plan name
                    // without an arrow, e.g. "Subscribe : Weekly".
                    if (json.getBoolean("IsPremium")) {
                        menuItems.get(1).setTitle("Account Status : Premium");
                        menuItems.get(2).setTitle("Subscribe : " + json.getString("LastpurchesePlan"));
                        menuItems.get(2).setShowarrow(false);
                    } else
                        menuItems.get(1).setTitle("Account Status : Free");
                }
            } catch (JSONException ignored) {
            }
            try {
                // notifyDataSetChanged publishes the title edits before the adapter is attached to
                // the list inside the included menu layout.
                menuAdapter.notifyDataSetChanged();
                ListView listView = findViewById(R.id.incMenu).findViewById(R.id.menuList);
                listView.setAdapter(menuAdapter);

                LayoutInflater inflater = (LayoutInflater) SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The footer is inflated with no parent, so root layout params from its XML are
                // not applied.
                View footerView = inflater.inflate(R.layout.menu_footer, null, false);

                Typeface tf = Typeface.createFromAsset(SettingsActivity.this.getAssets(), "fonts/Euclid-M.otf");
                TextView lblMadeBy = footerView.findViewById(R.id.txtMadeBy);
                lblMadeBy.setTypeface(tf);
                lblMadeBy = footerView.findViewById(R.id.txtMadeWith);
                lblMadeBy.setTypeface(tf);
                Animation animation = AnimationUtils.loadAnimation(SettingsActivity.this, R.anim.up_from_bottom);
                // The start offset grows with the row count: 11 rows give 1100 ms before the
                // footer slides up.
                animation.setStartOffset(menuItems.size() * 100);
                footerView.startAnimation(animation);

                // Together with addFooterView's isSelectable false, these keep the footer from
                // taking clicks or focus. Its position, 11, matches no branch below.
                footerView.setEnabled(false);
                footerView.setFocusable(false);
                listView.addFooterView(footerView, null, false);

                // positions follow the order of the menu built in MenuLoadTask
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        Intent intent;
                        // Rows 0, 1 and 10 match no branch and do nothing. Both 3 and 4 start the
                        // review flow.
                        if (pos == 2) {
                            intent = new Intent(SettingsActivity.this, PremiumActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 10 is passed along with a scene transition bundle.
                            // finish() then closes this screen right after the premium screen
                            // starts.
                            SettingsActivity.this.startActivityForResult(intent, 10, ActivityOptions.makeSceneTransitionAnimation(SettingsActivity.this).toBundle());
                            finish();
                        } else if (pos == 3 || pos == 4) {
                            startReviewFlow();
                        } else if (pos == 5) {
                            // Each web row appends the device ID as the gtm query. On a TV the
                            // browser intent is replaced by WebViewActivity with WEB_URL and
                            // WEB_TITLE extras.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/support.html?ref=app&gtm=" + appSettings.DeviceID()));
                            if (tvMode) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("WEB_URL", "https://provider.example/tv/support.html?ref=tv&gtm=" + appSettings.DeviceID());
                                intent.putExtra("WEB_TITLE", "Customer Support");
                            }
                            SettingsActivity.this.startActivity(intent);
                        } else if (pos == 6) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/privacy-policy.html?ref=app&gtm=" + appSettings.DeviceID()));
                            if (tvMode) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("WEB_URL", "https://provider.example/tv/privacy-policy.html?ref=tv&gtm=" + appSettings.DeviceID());
                                intent.putExtra("WEB_TITLE", "Privacy Policy");
                            }
                            SettingsActivity.this.startActivity(intent);
                        } else if (pos == 7) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/terms-conditions.html?ref=app&gtm=" + appSettings.DeviceID()));
                            if (tvMode) {
                                intent = new Intent(getBaseContext(), WebViewActivity.class);
                                intent.putExtra("WEB_URL", "https://provider.example/tv/terms-conditions.html?ref=tv&gtm=" + appSettings.DeviceID());
                                intent.putExtra("WEB_TITLE", "Terms of Use");
                            }
                            SettingsActivity.this.startActivity(intent);
                        } else if (pos == 8) {
                            shareApp();
                        } else if (pos == 9) {
                            // finishAffinity closes this activity and every activity below it in
                            // the task that shares its affinity.
                            finishAffinity();
                        }
                    }
                });
                // The on-screen back icon is wired only here, so it does nothing until the status
                // request has returned.
                SettingsActivity.this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                // The loading box is hidden only when every step above succeeded. An exception in
                // this block leaves it visible.
                SettingsActivity.this.findViewById(R.id.loadBox).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


}
