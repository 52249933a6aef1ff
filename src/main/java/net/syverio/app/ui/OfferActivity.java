/*
 * Shows a promotional offer screen whose texts and behavior come from intent extras. onCreate
 * binds the title, descriptions and dismiss label, then wires three exits: the close button acting
 * as back, the main action image, and a dismiss control. With ACTION equal to GOPREMIUM the action
 * image, and unless DismissType is Free also the dismiss label, open PremiumActivity before this
 * screen finishes; otherwise the action image just closes it. Leaving through back or the close
 * button reports RESULT_OK to the caller.
 */
package net.syverio.app.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.syverio.app.R;

public class OfferActivity extends AppCompatActivity {

    /**
     * Looks up the platform status bar height by resource name; 0 when no such resource exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity so the caller
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        // Below Lollipop no window transition runs, so the exit slide is applied by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransitionExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        // Entry slides in from the right edge at constant speed, on a transparent window
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideTransition = new Slide();
            slideTransition.setInterpolator(new LinearInterpolator());
            slideTransition.setSlideEdge(Gravity.RIGHT);
            getWindow().setEnterTransition(slideTransition);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Content draws under the system bars with navigation hidden; top padding equal to the
        // status bar height keeps the layout below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            ConstraintLayout singleProductLayout = findViewById(R.id.mainLayout);
            singleProductLayout.setPadding(0,getStatusBarHeight(),0,50);
        }



        // These are all optional extras. Without ACTION the action button only closes the screen.
        String action = getIntent().getStringExtra("ACTION");
        // A missing extra comes back null, and setText with null shows an empty field.
        String pageTitle = getIntent().getStringExtra("Title");
        String pageDesc = getIntent().getStringExtra("Description");
        String callToActionTitle = getIntent().getStringExtra("ActionTitle");
        String callToActionDesc = getIntent().getStringExtra("ActionDesc");
        String dismissLabel = getIntent().getStringExtra("DismissText");
        String dismissTYpe = getIntent().getStringExtra("DismissType");

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Euclid-M.otf");
        TextView pagetitle = findViewById(R.id.pagetitle);
        pagetitle.setTypeface(type);
        pagetitle.setText(pageTitle);

        TextView actiontitle = findViewById(R.id.txtActionTitle);
        actiontitle.setTypeface(type);
        actiontitle.setText(callToActionTitle);

        TextView pagedesc = findViewById(R.id.txtBanner);
        pagedesc.setTypeface(type);
        pagedesc.setText(pageDesc);

        TextView dissTitle = findViewById(R.id.txtDismiss);
        dissTitle.setTypeface(type);
        dissTitle.setText(dismissLabel);

        ImageView dissImage = findViewById(R.id.dissAction);

        // A Free dismiss type shows a separate close image; the null check covers an absent
        // DismissType. This branch wins over GOPREMIUM, so in that case the dismiss label gets no
        // link.
        if(dismissTYpe != null && dismissTYpe.equals("Free")){
            dissImage.setVisibility(View.VISIBLE);
            dissImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }else if("GOPREMIUM".equals(action)) {
            // Same view as dissTitle above; here the label itself becomes the link to
            // PremiumActivity.
            TextView txtdismiss = findViewById(R.id.txtDismiss);
            txtdismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent( OfferActivity.this, PremiumActivity.class );
                    // CLEAR_TOP reuses a PremiumActivity already in the task by closing whatever
                    // sits above it; request code 10 tags this launch.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop on the scene-transition bundle animates the switch; older
                        // versions use the explicit slide pair instead.
                        startActivityForResult(intent, 10, ActivityOptions.makeSceneTransitionAnimation(OfferActivity.this).toBundle());
                    } else {
                        startActivityForResult(intent, 10);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                    // This screen closes right after launching PremiumActivity, so back from there
                    // does not return here.
                    finish();
                }
            });


        }


        Typeface avenirtype = Typeface.createFromAsset(getAssets(),"fonts/AvenirNext-M.ttf");
        TextView actiondesc = findViewById(R.id.txtActionDesc);
        actiondesc.setTypeface(avenirtype);
        actiondesc.setText(callToActionDesc);


        ImageView but_img = findViewById(R.id.bg_action);
        but_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling equals on the constant means a missing ACTION, which is null, falls
                // through to a plain close.
                if("GOPREMIUM".equals(action)) {
                    Intent intent = new Intent( OfferActivity.this, PremiumActivity.class );
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startActivityForResult(intent, 10, ActivityOptions.makeSceneTransitionAnimation(OfferActivity.this).toBundle());
                    } else {
                        startActivityForResult(intent, 10);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
                // Runs in both cases: after PremiumActivity is launched, or alone.
                finish();
            }
        });

        ImageView closeimg = findViewById(R.id.back_icon);
        // The back control is reused as a close button by swapping its icon.
        closeimg.setImageDrawable(getResources().getDrawable(R.drawable.icon_close));
        View closeBtn = findViewById(R.id.back);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so closing sets RESULT_OK and, on older versions,
                // plays the exit slide.
                onBackPressed();
            }
        });
    }

    /**
     * Slide-out pair used where the window transition does not run.
     */
    protected void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
