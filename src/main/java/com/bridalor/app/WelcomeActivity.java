/*
 * Intro screen that pages through four slide layouts in a ViewPager, with a row of bullet dots
 * marking the current page. Next moves forward one page. On the last page, Next and the dots are
 * replaced by Get Started. Skip and Get Started both save the show-intro preference as false and
 * finish the activity. Back moves one page left and does nothing on the first page.
 */
package com.bridalor.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private WelcomePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] layouts;
    private Button skipButton;
    private Button nextButton;
    private Button getStartedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, content is laid out under the status bar, and setTransparentStatusBar
        // lets the slides show through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        setContentView(R.layout.activity_welcome);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);
        getStartedButton = (Button) findViewById(R.id.btn_get_started);

        // This array sets the page order and the dot count; its last index is treated as the final
        // page.
        layouts = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide3, R.layout.welcome_slide4};
        // The dots are drawn now with the first one highlighted, because the listener added below
        // is only called on later page changes.
        addDots(0);
        setTransparentStatusBar();

        pagerAdapter = new WelcomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMain();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on page 2 of 0..3, current becomes 3 and the pager moves; on page 3 the
                // check fails and nothing happens.
                int current = viewPager.getCurrentItem() + 1;
                if (viewPager.getCurrentItem() < layouts.length - 1) {
                    viewPager.setCurrentItem(current);
                }
            }
        });

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes only while the pager is on the last page.
                if (viewPager.getCurrentItem() >= layouts.length - 1) {
                    launchMain();
                }
            }
        });
    }

    /**
     * Rebuilds every dot on each call: all get the light color, then the dot at currentPage gets
     * the dark color. currentPage must lie between 0 and layouts.length - 1.
     */
    private void addDots(int currentPage) {
        dots = new TextView[layouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(ContextCompat.getColor(this, R.color.dot_light_screen));
            dots[i].setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[currentPage].setTextColor(ContextCompat.getColor(this, R.color.dot_dark_screen));
        }
    }

    /**
     * Example with four slides: selecting position 3 shows only Get Started, and positions 0 to 2
     * show Next and the dots. Skip is hidden in both branches once any page is selected.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addDots(position);
            if (position == layouts.length - 1) {
                getStartedButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                dotsLayout.setVisibility(View.GONE);
            } else {
                getStartedButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                dotsLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void launchMain() {
        // The preference is saved before finish; no other screen is started here.
        AppPreferences.getInstance().saveShowIntro(getApplicationContext(), false);
        finish();
    }

    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onBackPressed() {
        // On page 0 the press is consumed and the default handling, which would close the
        // activity, is not called.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Inflates a new view for each page position when needed and removes it when destroyed. The
     * view itself is the page key, so isViewFromObject compares by identity.
     */
    public class WelcomePagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching and then added by hand, because the container must hold
            // the view that is returned as the page.
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
