/*
 * Builds a settings screen whose menu appears only after a delayed chain of two background tasks.
 * The first task creates the preference manager and builds the menu rows. The second fetches
 * device info, patches the account rows, binds the list, adds an animated footer and wires the
 * click and back handlers. Taps open the premium screen, an in-app review flow that falls back to
 * the Play Store page, support and policy pages (a browser, or an in-app web view on TV), or exit.
 * The TV flag set in onCreate and the preference manager set by the first task are both read later
 * by the click handling.
 */
package net.syverio.app.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import net.syverio.app.R;
import net.syverio.app.adapter.MenuAdapter;
import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.DialogHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.model.MenuItem;
import net.syverio.app.model.PostData;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG = "SETTING_ACTIVITY";
    /**
     * Created off the main thread by loadActivity; rateApp and the page clicks read it, and they
     * only become reachable after updateDeviceInfo attaches the click listener, which happens
     * after this is set.
     */
    private TodayPreferenceManager preferenceManager;
    /**
     * Static, so it is shared by every instance of this activity; each load replaces it with a new
     * adapter over that instance's rows.
     */
    private static MenuAdapter mMenuAdapter;
    /**
     * Rows in display order; updateDeviceInfo edits rows 1 and 2 by index and the click handler
     * switches on the same indexes, so reordering rows means changing both.
     */
    private ArrayList<MenuItem> mMenus;
    /**
     * True when the UI mode is television; it swaps the store fallback for a dialog and routes web
     * pages to WebViewActivity.
     */
    public boolean runOnTv =false;
    private Intent rateIntentForUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }
    // get Status bar height ---
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimen by name; getIdentifier returns 0 when it is not found, and
        // the method then returns 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Sets up the transitions, layout and title and detects TV mode, then defers all data loading
     * by 1300 ms.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // slide-in transition and transparent window background
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            Slide mSlide = new Slide();
            mSlide.setInterpolator(new LinearInterpolator());
            mSlide.setSlideEdge(Gravity.LEFT);
            getWindow().setEnterTransition(mSlide);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (getWindow().getDecorView().getBackground() != null) {
                getWindow().getDecorView().getBackground().setDither(true);
            }

        }
        // draw behind the status bar and hide the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // NO_LIMITS lets the layout draw under the status bar, so the top padding of
            // getStatusBarHeight() keeps content below it; the bottom padding is 50 px.
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            ConstraintLayout layout = findViewById(R.id.mainLayout);
            layout.setPadding( 0, getStatusBarHeight(),0, 50);
            layout.getBackground().setDither(true);
        }

        // Page title
        Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/Euclid-M.otf");
        final TextView pageTitle = findViewById(R.id.pagetitle);
        pageTitle.setTypeface(fontBold);
        pageTitle.setText("Setting");
        // check run On tv
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Only the television mode type sets the flag; other UI modes leave it false.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d(TAG, "Running on a TV Device");
            runOnTv = true;
        }
        // Delay to call AsyncTask
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1300 ms after onCreate, unless the screen is gone by then. The thread pool
                // executor lets this task run alongside other AsyncTasks instead of queuing on the
                // default serial executor.
                if (!isFinishing() && !isDestroyed())
                    new loadActivity().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 1300);
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit window pixel format once the window is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // From Lollipop on, the window's slide transition handles the exit; older versions get
        // explicit slide animations instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransitionExit();
        }

    }
    protected void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }
    /**
     * Runs when the launched review flow completes; the dialog is skipped if the activity is
     * already finishing, since a dialog cannot be shown on a closing window.
     */
    public void showFeedbackThanks(Task task) {
        Log.e(TAG,"taddOnCompleteListener");
        AlertDialog dialog = new DialogHelper(this).create("Thanks for sharing your feedback !", R.drawable.icon_done);

        if(!isFinishing()){
            dialog.show();
        }
    }
    /**
     * On a successful request, casts the result to ReviewInfo and launches the flow with the same
     * manager; completion shows the thanks dialog and failure opens the store page. A failed
     * request goes straight to the store page.
     */
    public void onReviewRequestComplete(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            Log.e(TAG,"task.isSuccessful() :" +task.isSuccessful());
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();

            Task flow = manager.launchReviewFlow(this,reviewInfo);

            flow.addOnCompleteListener(new intentCallback());

            flow.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    openAppPage();
                }
            });
        } else {
            // Failed, fall back to the store page
            openAppPage();

        }
    }
    /**
     * On TV, only an alert dialog is shown. Otherwise it tries the market scheme first and, when
     * no activity handles it, retries with the web store page; that second call is not caught.
     */
    public void openAppPage()
    {
        if(runOnTv){
            new DialogHelper(this).create("In-App Review not support in Android TV!",R.drawable.icon_alert).show();
        } else {
            try {
                startActivity(rateIntentForUrl("market://details"));
            } catch (ActivityNotFoundException e) {
                startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"));
            }
        }

    }
    /**
     * The InAppReview preference chooses between the in-app review request and the store page. Any
     * exception while creating the manager or the request also falls back to the store page. The
     * request result arrives asynchronously in reviewCallback.
     */
    public void rateApp()
    {
        if(preferenceManager.getAppSetting_Bool(TodayPreferenceManager.AppSetting.InAppReview)){
            try {
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task request = manager.requestReviewFlow();
                request.addOnCompleteListener(new reviewCallback(manager));
            }
            catch (Exception e){
                openAppPage();
            }
        }else
        {
            openAppPage();
        }

    }
    // Loads preferences, then builds the menu items
    private class loadActivity extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            preferenceManager = new TodayPreferenceManager(SettingActivity.this);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Resulting indexes: 0 header, 1 account status, 2 premium, 3 header, 4 rate, 5
            // support, 6 privacy, 7 terms, 8 exit, 9 footer text row.
            mMenus = new ArrayList<>();
            mMenus.add( new MenuItem("Plan Info",0).setHeader());
            mMenus.add( new MenuItem("Account Status",R.drawable.icon_menu_profile,false));
            mMenus.add( new MenuItem("Go to Permium",R.drawable.icon_menu_premium));
            mMenus.add( new MenuItem("Others",0).setHeader());
            mMenus.add( new MenuItem("Rate Us",R.drawable.icon_menu_star));
            mMenus.add( new MenuItem("Customer Support",R.drawable.icon_menu_phone));
            mMenus.add( new MenuItem("Privacy Policy",R.drawable.icon_menu_lock));
            mMenus.add( new MenuItem("Terms of Use",R.drawable.icon_menu_info));
            mMenus.add( new MenuItem("Exit",R.drawable.icon_menu_exit));
            mMenus.add( new MenuItem("Version Info : 1.5.6 (27)      Support ID : "+preferenceManager.DeviceID(),0).setFooter());
            mMenuAdapter = new MenuAdapter(getApplicationContext(), mMenus);
            new updateDeviceInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Calls the API's "device" / "info" endpoint with an empty PostData on a worker thread and
     * hands the JSON, possibly null, to onPostExecute on the main thread.
     */
    private class updateDeviceInfo extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected JSONObject doInBackground(Void... arg0) {

            ApiHelper api = new ApiHelper(SettingActivity.this);
            return api.call("device", "info", new PostData());

        }
        @Override
        protected void onPostExecute(JSONObject jsonData) {
            super.onPostExecute(jsonData);
            try {
                // A null response or a missing field leaves the status rows untouched; the list,
                // its footer and click listeners are set up and the loading box hidden anyway.
                if (null != jsonData) {
                    // Parsing json object response

                    Boolean IsPremium = jsonData.getBoolean("IsPremium");
                    // A premium account labels row 1 Premium, puts the plan name into row 2 and
                    // hides its arrow; a free account changes only row 1.
                    if (true == IsPremium) {
                        mMenus.get(1).setTitle("Account Status : Premium");
                        mMenus.get(2).setTitle("Subscribe : "+jsonData.getString("LastpurchesePlan"));
                        mMenus.get(2).setShowarrow(false);
                    } else {
                        mMenus.get(1).setTitle("Account Status : Free");

                    }
                }else{

                    Log.e(TAG, "drop update Connection Info" );
                }

            } catch(JSONException e){
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
            // A separate try, so a parse error above does not stop UI setup. An exception here is
            // printed, and the loading box stays visible because hiding it is the last step.
            try {
                mMenuAdapter.notifyDataSetChanged();

                // data bind to listview
                View cont = findViewById(R.id.incMenu);
                ListView mListView = cont.findViewById(R.id.menuList);
                mListView.setAdapter(mMenuAdapter);
                //View footer
                LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                // Inflated without a parent, because the list attaches it through addFooterView.
                View footer = inflater.inflate(R.layout.menu_footer, null, false);
                Typeface fontTomarrow =  Typeface.createFromAsset(getAssets(), "fonts/Euclid-M.otf");
                TextView footerMadeby = footer.findViewById(R.id.txtMadeBy);
                footerMadeby.setTypeface(fontTomarrow);
                TextView footerMadeWith = footer.findViewById(R.id.txtMadeWith);
                footerMadeWith.setTypeface(fontTomarrow);
                Animation a = AnimationUtils.loadAnimation(SettingActivity.this, R.anim.up_from_bottom);
                // Delays the footer by 100 ms per row; with the 10 rows built above it starts
                // after 1000 ms.
                a.setStartOffset(mMenus.size() * 100);
                footer.startAnimation(a);
                footer.setEnabled(false);
                footer.setFocusable(false);
                // Passing false for isSelectable keeps the footer from being clicked or
                // highlighted.
                mListView.addFooterView(footer,null,false);
                // menu item click handler
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // No header views are added, so the list position equals the mMenus index.
                        // Positions 0, 1 and 9 fall through with no action, and the footer view
                        // sits after them.
                        if(position == 2){
                            // Starts the premium screen with request code 10, then finishes this
                            // activity, so this screen does not stay below it.
                            Intent toPremium = new Intent(SettingActivity.this, PremiumActivity.class);
                            toPremium.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                startActivityForResult(toPremium,10,ActivityOptions.makeSceneTransitionAnimation(SettingActivity.this).toBundle());
                            }
                            else{
                                startActivityForResult(toPremium,10);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }
                            finish();
                        }
                        else if(position == 3){
                            rateApp();
                        }
                        else if(position == 4){
                            rateApp();
                        }
                        else if(position == 5){
                            // The page URL carries the device id as a query value. On TV the
                            // browser intent is replaced by WebViewActivity with WEB_URL and
                            // WEB_TITLE extras; positions 6 and 7 follow the same pattern.
                            Intent si = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app-vendor.example/support.html?ref=app&gtm="+preferenceManager.DeviceID()));
                            if(runOnTv){
                                si = new Intent(getBaseContext(), WebViewActivity.class);
                                si.putExtra("WEB_URL", "https://app-vendor.example/tv/support.html?ref=tv&gtm="+preferenceManager.DeviceID());
                                si.putExtra("WEB_TITLE", "Customer Support");
                            }
                            startActivity(si);
                        }
                        else if(position == 6){
                            Intent si = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app-vendor.example/privacy-policy.html?ref=app&gtm="+preferenceManager.DeviceID()));
                            if(runOnTv){
                                si = new Intent(getBaseContext(), WebViewActivity.class);
                                si.putExtra("WEB_URL", "https://app-vendor.example/tv/privacy-policy.html?ref=tv&gtm="+preferenceManager.DeviceID());
                                si.putExtra("WEB_TITLE", "Privacy Policy");
                            }
                            startActivity(si);

                        }
                        else if(position == 7){
                            Intent si = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app-vendor.example/terms-conditions.html?ref=app&gtm="+preferenceManager.DeviceID()));
                            if(runOnTv){
                                si = new Intent(getBaseContext(), WebViewActivity.class);
                                si.putExtra("WEB_URL", "https://app-vendor.example/tv/terms-conditions.html?ref=tv&gtm="+preferenceManager.DeviceID());
                                si.putExtra("WEB_TITLE", "Terms of Use");
                            }
                            startActivity(si);
                        }
                        else if(position == 8){
                            // Finishes this activity and every activity below it in the task that
                            // shares its affinity.
                            finishAffinity();
                        }

                    }
                });
                // The on-screen back button runs the same path as the system back key, including
                // the pre-Lollipop exit animation.
                findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                // Hide loading screen
                findViewById(R.id.loadBox).setVisibility(View.GONE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Completion listener for the launched review flow; it forwards to showFeedbackThanks.
     */
    private class intentCallback implements OnCompleteListener {
        @Override
        public void onComplete(@NonNull Task task) {
            showFeedbackThanks(task);
        }

    }
    /**
     * Carries the ReviewManager that made the request into the completion callback, so the same
     * manager launches the flow.
     */
    private class reviewCallback implements OnCompleteListener {
        private ReviewManager mReviewManager;
        public reviewCallback(ReviewManager manager)
        {
            mReviewManager = manager;
        }
        @Override
        public void onComplete(@NonNull Task task) {
            onReviewRequestComplete(mReviewManager,task);
        }

    }
}
