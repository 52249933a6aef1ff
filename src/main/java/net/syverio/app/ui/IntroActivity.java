/*
 * Runs a five-page onboarding pager whose pages share one layout and differ only by the title,
 * description and icon taken from parallel arrays at the page's position. onCreate fills those
 * arrays before attaching the adapter, so the adapter and the dot indicator depend on it having
 * run. The Next button moves one page forward and, past the last page, ends the screen; the skip
 * label ends it at once. Each page change redraws the dots and relabels the button, and each step
 * or skip is logged as an analytics event.
 */
package net.syverio.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.syverio.app.R;
import net.syverio.app.helper.TodayPreferenceManager;

public class IntroActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * These arrays run in parallel: titles, description, icons and screens must have equal length
     * because the adapter indexes all of them by page position while getCount uses screens.length.
     */
    String[] titles;
    String[] description;
    int[] icons;
    /**
     * Replaced with a fresh array of dots each time ColoredBars runs.
     */
    TextView[] bottomBars;
    int[] screens;
    LinearLayout Layout_bars;
    Button Next;
    TodayPreferenceManager preferenceManager;

    ViewPager vp;
    MyViewPagerAdapter myvpAdapter;

    /**
     * Rebuilds the indicator from scratch: clears the container, adds one dot per screen in the
     * inactive color, then recolors the dot at thisScreen, which must lie in 0..screens.length-1.
     */
    private void ColoredBars(int thisScreen) {
        bottomBars = new TextView[screens.length];
        Layout_bars.removeAllViews();
        for (int i = 0; i < bottomBars.length; i++) {
            bottomBars[i] = new TextView(this);
            bottomBars[i].setTextSize(30);
            bottomBars[i].setText("\u2022");
            Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Euclid-M.otf");
            bottomBars[i].setTypeface(type);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            bottomBars[i].setLayoutParams(params);
            Layout_bars.addView(bottomBars[i]);
            bottomBars[i].setTextColor(Color.parseColor("#53597E"));
        }
        // Guards an empty screens array; with five screens the highlighted index is 0 to 4.
        if (bottomBars.length > 0)
            bottomBars[thisScreen].setTextColor(Color.parseColor("#825FFE"));
    }

    /**
     * Computes the target index before moving, e.g. on page 4, the last of five, current becomes
     * 5, fails the bound check and ends the intro instead of paging.
     */
    public void next(){
        int current = getItem(+1);
        Bundle params = new Bundle();
        // The logged level is the target index, so it is one past the last page when the intro
        // finishes.
        params.putString("level", (""+current));
        mFirebaseAnalytics.logEvent("next_intro", params);
        if (current < screens.length) {
            vp.setCurrentItem(current);
        } else {
            launchMain();
        }
    }

    private int getItem(int i) {
        return vp.getCurrentItem() + i;
    }

    /**
     * Builds each page on demand from the shared arrays; the returned View itself serves as the
     * pager's key for that page.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = null;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching so it can be filled first; instantiateItem must add it to
            // the container itself, which happens just before returning.
            view = inflater.inflate(screens[position], container, false);

            TextView txttitle = view.findViewById(R.id.introTitle);
            Typeface type1 = Typeface.createFromAsset(getAssets(),"fonts/Euclid-M.otf");
            txttitle.setTypeface(type1);
            txttitle.setText(titles[position]);

            TextView txtdesc = view.findViewById(R.id.introDescription);
            Typeface type2 = Typeface.createFromAsset(getAssets(),"fonts/AvenirNext-M.ttf");
            txtdesc.setTypeface(type2);
            txtdesc.setText(description[position]);

            ImageView intro_banner = view.findViewById(R.id.introBanner);
            intro_banner.setImageDrawable(getResources().getDrawable(icons[position]));
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return screens.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Since instantiateItem returns the View as its key, identity comparison matches a
            // page to its view.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            View view = (View) object;
            // Removes the view added in instantiateItem so pages the pager drops do not pile up in
            // the container.
            container.removeView(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        // Content draws under the system bars with navigation hidden; top padding of status bar
        // height plus 50 px keeps it clear of the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
             getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
             getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
             RelativeLayout mainLayout = findViewById(R.id.mainLayout);
             mainLayout.setPadding(0,getStatusBarHeight() + 50 ,0,50);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        vp = findViewById(R.id.view_pager);
        Layout_bars = findViewById(R.id.layoutBars);
        Next = findViewById(R.id.btnNextSlide);
        Typeface type3 = Typeface.createFromAsset(getAssets(),"fonts/Nunito-B.ttf");
        Next.setTypeface(type3);

        // Every page reuses one layout; these five entries fix the page count and must match the
        // other three arrays.
        screens = new int[]{R.layout.intro_slide_1, R.layout.intro_slide_1, R.layout.intro_slide_1, R.layout.intro_slide_1, R.layout.intro_slide_1};
        titles = new String[]{"Fast VPN Servers", "Access Any Content", "VoIP calls","Gaming","Enjoy unrestricted access"};
        description = new String[]{"Over 50+ VPN servers across globe access any content.", "You can access streaming portals like netflix and hulu over any location."
                , "You can make voip calls over whatsapp, viber, skype and many more without any interruption.",
                "Play faster with fast servers lowers latency between a player and the game server (ping)",
                "Enjoy unrestricted access to our anonymous VPN network. Unlock any geographic restrictions and protocol filters"};
        icons = new int[]{R.drawable.introicon_1,R.drawable.introicon_2,R.drawable.introicon_3,R.drawable.introicon_4,R.drawable.introicon_5};
        myvpAdapter = new MyViewPagerAdapter();
        vp.setAdapter(myvpAdapter);

        preferenceManager = new TodayPreferenceManager(this);
        // This listener keeps the dots and button label in step with the page; the ColoredBars(0)
        // call at the end draws the first page's indicator.
        vp.addOnPageChangeListener(viewPagerPageChangeListener);
        Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Euclid-M.otf");
        TextView textView = findViewById( R.id.lblSkip );
        textView.setTypeface(type);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("skip_intro", params);
                launchMain();
            }
        });
        ColoredBars(0);
    }

    /**
     * Looks up the platform status_bar_height dimension by name; getIdentifier yields 0 when it is
     * absent, and 0 is then returned.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {

            ColoredBars(position);

            // On the last page the button reads Start, and next() from there finishes the
            // activity.
            if (position == screens.length - 1) {
                Next.setText("Start");
            } else {
                Next.setText(R.string.next);
            }
        }
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Stores the launch flag through the preference manager, then closes this screen.
     */
    private void launchMain() {
        preferenceManager.setFirstTimeLaunch(true);
        finish();
    }

    /**
     * Ends the intro like the skip label; the View argument is not used.
     */
    public void skip(View view) {
        launchMain();
    }


}
