/*
 * Runs the subscription screen. onCreate sets up the window and padding, builds a BillingClient
 * that reports purchase updates back to this activity, and starts BillingSyncTask with the
 * activity once the connection succeeds. Purchases reported to onPurchasesUpdated go one at a time
 * to PurchaseVerifyTask. A tap on the restore label queries existing subscriptions and either
 * passes them to RestorePurchasesTask or shows a dialog when there are none. Both purchase tasks
 * receive the progressDialog field. billingClient, planAdapter, products and verifyingPurchase are
 * public, so code outside the class can reach them.
 */
package net.syverio.app.ui;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import net.syverio.app.R;
import net.syverio.app.util.Common;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import app.serversync.PurchaseVerifyTask;

import app.adapters.PlanAdapter;

import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.helper.DialogHelper;

import app.serversync.BillingSyncTask;
import app.serversync.RestorePurchasesTask;

import net.syverio.app.model.PlanItem;

/**
 * Subscription purchase and restore screen. The activity is passed to the billing client builder
 * in onCreate and implements onPurchasesUpdated() from PurchasesUpdatedListener.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    public PlanAdapter planAdapter;
    private TodayPreferenceManager appSettings;
    public BillingClient billingClient;
    private ProgressDialog progressDialog;

    public ArrayList<PlanItem> products = new ArrayList<PlanItem>();
    public boolean verifyingPurchase = false;

    /**
     * Looks up the framework dimension named navigation_bar_height. getIdentifier returns 0 when
     * no such resource exists, and the result then stays 0 pixels.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Works like getNavigationBarHeight but for status_bar_height. Its pixel value feeds the top
     * padding in onCreate.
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
     * The billing client built in onCreate calls this because the activity is its listener. Only
     * response code 0 (BillingResponseCode.OK) with a non-null list starts work: one
     * PurchaseVerifyTask per purchase, each given the same progressDialog. Code 1 (USER_CANCELED)
     * and any other code start nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                new PurchaseVerifyTask(PremiumActivity.this,progressDialog).execute(purchase);
            }
        } else if (responseCode != 1) {
            billingResult.getResponseCode();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before the default back handling finishes the activity. A caller that
        // used startActivityForResult therefore sees OK whether or not anything was bought. The
        // on-screen back icon also routes here.
        this.setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        Slide slide = new Slide();
        slide.setInterpolator(new LinearInterpolator());
        slide.setSlideEdge(Gravity.RIGHT);

        getWindow().setEnterTransition(slide);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_LAYOUT_NO_LIMITS lets the content extend under the system bars. That is why the
        // padding below adds the bar heights back.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Immersive sticky with HIDE_NAVIGATION keeps the navigation bar hidden. A swipe reveals
        // it only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        final ConstraintLayout mainLayout = findViewById(R.id.mainLayout);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Padding is in raw pixels and is applied only when not on a TV. In landscape with the
        // system bar beside the content, rotation 270 pads 90 px on the left and any other
        // rotation pads 90 px on the right. In landscape with the bar at the bottom, the bottom
        // padding is the navigation height plus 30, e.g. 126 + 30 = 156 px. Portrait uses a bottom
        // of 50 px. The top always gets the status bar height.
        if (uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!Common.isSystemBarOnBottom(this)) {
                    if (getWindowManager().getDefaultDisplay() != null && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)
                        mainLayout.setPadding(90, getStatusBarHeight(), 0, 0);
                    else
                        mainLayout.setPadding(0, getStatusBarHeight(), 90, 0);
                } else
                    mainLayout.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight() + 30);
            } else
                mainLayout.setPadding(0, getStatusBarHeight(), 0, 50);
        }

        // On a TV the same mainLayout view is cast to MotionLayout and jumped to its end state.
        // The padding block above was skipped for TV.
        UiModeManager um = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            MotionLayout mainMotionLayout = findViewById(R.id.mainLayout);
            mainMotionLayout.transitionToEnd();
        }

        appSettings = new TodayPreferenceManager(this);
        final TextView statusText = findViewById(R.id.txtLoadingStatus);
        final ProgressBar progress = findViewById(R.id.loadProgress);

        statusText.setText(R.string.con_to_g_play);

        // Because the listener is this activity, completed purchase flows arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this.getBaseContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // When getResponseCode() returns 0 the status text changes and BillingSyncTask starts; otherwise the
        // text from getDebugMessage() is shown. The onBillingServiceDisconnected() override only changes the status text.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    statusText.setText(R.string.conn_to_g_play);
                    new BillingSyncTask(PremiumActivity.this).execute();
                } else {
                    statusText.setText(billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                statusText.setText(R.string.Dis_from_g_play);
            }
        });

        final TextView lblRestore = findViewById(R.id.lblRestore);
        // Each tap queries purchases of product type "subs". The BillingResult is only logged, so
        // a failed query that returns a null or empty list also shows the no-purchases dialog.
        lblRestore.setOnClickListener(view -> {

            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType("subs")
                            .build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchase) {
                            Log.e("ACTIVITY", billingResult.toString());
                            if (purchase == null || purchase.size() == 0) {
                                // runOnUiThread moves the dialog, or the task start, onto the main
                                // thread, whichever thread delivered the callback.
                                PremiumActivity.this.runOnUiThread(this::showNoPurchasesDialog);
                            } else {
                                Log.e("ACTIVITY", "restore " + purchase.size());
                                PremiumActivity.this.runOnUiThread(() -> restorePurchases(purchase));
                            }
                        }

                        private void showNoPurchasesDialog() {
                            DialogHelper builder = new DialogHelper(PremiumActivity.this);
                            builder.create("You have no previous restorable purchases !", R.drawable.icon_error).show();
                        }

                        // The whole raw list becomes the single execute argument of
                        // RestorePurchasesTask, together with the shared progressDialog.
                        private void restorePurchases(List purchase) {
                            new RestorePurchasesTask(PremiumActivity.this, progressDialog).execute(purchase);
                        }
                    });
        });

        // The Euclid-M face styles the header, the four service labels and the restore label.
        // lblRestore1 resolves to the same view as lblRestore.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Euclid-M.otf");
        TextView pageHeader = findViewById(R.id.pagetitle);
        pageHeader.setTypeface(tf);
        pageHeader.setText(R.string.Premium);

        TextView lblService1 = findViewById(R.id.icontext1);
        lblService1.setTypeface(tf);
        TextView lblService2 = findViewById(R.id.icontext2);
        lblService2.setTypeface(tf);
        TextView lblService3 = findViewById(R.id.icontext3);
        lblService3.setTypeface(tf);

        TextView lblService4 = findViewById(R.id.icontext4);
        lblService4.setTypeface(tf);
        TextView lblRestore1 = findViewById(R.id.lblRestore);
        lblRestore1.setTypeface(tf);

        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/Euclid-SB.otf");
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setTypeface(customFont);
        // When the IsTrialEnable setting is true, the title becomes the free-trial string.
        // Otherwise the layout's own text stays.
        if (appSettings.getAppSetting_Bool(TodayPreferenceManager.AppSetting.IsTrialEnable))
            txtTitle.setText(R.string.plan_3_days_free);

        Typeface customFont2 = Typeface.createFromAsset(getAssets(), "fonts/Nunito-R.ttf");
        TextView txtDes = findViewById(R.id.lblPurcheDes);
        txtDes.setTypeface(customFont2);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumActivity.this.onBackPressed();
            }
        });

    }

    /**
     * onDestroy, onRestart and onResume only defer to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }
}
