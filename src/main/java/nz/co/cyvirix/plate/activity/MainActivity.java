/*
 * Hosts the app's three swipeable pages (deals, coupons and settings) under a toolbar that slides
 * away as a list scrolls down and comes back when it scrolls up or the pager moves. Selecting a
 * deal or coupon opens its detail screen for a result. A successful result is routed back into the
 * page fragments, which are found by their pager tags. Login changes arrive on the shared event
 * bus, which is registered in onCreate and unregistered in onDestroy, and they reset or reload
 * each page. On the very first launch it also opens the sign-up screen once.
 */
package nz.co.cyvirix.plate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.event.SharedBus;
import nz.co.cyvirix.plate.event.UserLoginStateChangedEvent;
import nz.co.cyvirix.plate.fragment.CouponListFragment;
import nz.co.cyvirix.plate.fragment.CouponTabFragment;
import nz.co.cyvirix.plate.fragment.DealListFragment;
import nz.co.cyvirix.plate.fragment.SettingsFragment;
import nz.co.cyvirix.plate.fragment.SignOutConfirmDialogFragment;
import nz.co.cyvirix.plate.model.Coupon;
import nz.co.cyvirix.plate.model.Deal;
import nz.co.cyvirix.plate.view.CustomFragmentPagerAdapter;
import nz.co.cyvirix.plate.view.ObservableListView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the listener for its pages: the deal and coupon lists report selections and scroll
 * direction here, and the settings page reports sign-in and sign-out clicks.
 */
public class MainActivity extends ActionBarActivity implements DealListFragment.OnDealSelectedListener,
        CouponListFragment.OnCouponSelectedListener, ObservableListView.OnScrollDirectionListener,
        SignOutConfirmDialogFragment.OnSignOutListener, SettingsFragment.OnSignInListener {

    private static final String LOG_TAG = "MainActivity";

    /**
     * Key of a boolean in the default shared preferences; while the key is absent the user counts
     * as first-time.
     */
    private static final String PREFERENCES_FIRST_TIME_USER = "firstTimeUser";

    /**
     * Request codes are passed to startActivityForResult and matched again in onActivityResult to
     * tell the two detail screens apart.
     */
    public static final int REQUEST_CLAIM_DEAL = 101;
    public static final int REQUEST_REDEEM_COUPON = 102;

    private static final int TOOLBAR_HIDE_ANIMATION_DURATION = 300;
    private static final int TOOLBAR_SHOW_ANIMATION_DURATION = 300;

    private List<Fragment> mFragments;
    private View mToolbarSlidingTabContainer;
    private TextView mTextGrabs;

    /**
     * Set before a hide animation starts and cleared before a show starts, so repeated scroll
     * callbacks in the same direction don't restart the same slide.
     */
    private boolean mToolbarHidden = false;

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any drag or settle of the pager brings a hidden toolbar back at once, without
            // waiting for a running hide animation to end.
            if (state != ViewPager.SCROLL_STATE_IDLE && mToolbarHidden) {
                mToolbarHidden = false;
                showToolbarContainer();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedBus.getInstance().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setupActionBar();
        // Fragments must exist before setupViews, because the pager adapter built there is handed
        // mFragments.
        setupFragments();
        setupViews();

        startSignUpActivityIfFirstTimeUser();

        // Registered last, once the pager and its pages exist, because the event handler reaches
        // into those pages.
        SharedBus.getInstance().register(this);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTextGrabs = (TextView) toolbar.findViewById(R.id.text_grabs);
    }

    private void setupViews() {
        setupViewPager();
        mToolbarSlidingTabContainer = findViewById(R.id.toolbar_sliding_tab_container);
    }

    private void setupFragments() {
        mFragments = new ArrayList<>();
        mFragments.add(new DealListFragment());
        mFragments.add(new CouponTabFragment());
        mFragments.add(new SettingsFragment());
    }

    private void setupViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), mFragments);
        viewPager.setAdapter(adapter);
        // A limit of 4 is more than the three pages, so every page stays created, and the tag
        // lookups below can always find their fragment.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnPageChangeListener(mOnPageChangeListener);
    }

    private void startSignUpActivityIfFirstTimeUser() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install counts as a first-time user; the flag is written
        // false before SignUpActivity starts, so sign-up opens only once.
        boolean firstTimeUser = preferences.getBoolean(PREFERENCES_FIRST_TIME_USER, true);
        if (firstTimeUser) {
            // Set the preference first-time-user to false.
            preferences.edit().putBoolean(PREFERENCES_FIRST_TIME_USER, false).apply();

            // Start SignUpActivity.
            Intent intent = new Intent(this, SignUpActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on; a cancelled detail screen leaves the lists as they
        // were. A claimed deal is removed locally and the available coupons are reloaded.
        if (requestCode == REQUEST_CLAIM_DEAL && resultCode == RESULT_OK) {
            Deal dealToRemove = data.getParcelableExtra(DealActivity.INTENT_DEAL_TO_REMOVE);
            removeDealFromDealList(dealToRemove);
            refreshAvailableCouponList();
        } else if (requestCode == REQUEST_REDEEM_COUPON && resultCode == RESULT_OK) {
            // A redeemed coupon is moved locally from the available list to the used/expired list
            // instead of reloading either list.
            Coupon couponToRemove = data.getParcelableExtra(CouponActivity.INTENT_COUPON_TO_REMOVE);
            removeFromAvailableAndAddToUsedExpiredCouponList(couponToRemove);
        }
    }

    @Subscribe
    public void onUserLoginStateChangeEvent(UserLoginStateChangedEvent event) {
        // Both states clear and reload the deals and update settings; they differ only for
        // coupons, which are all reloaded on login and cleared on logout.
        if (event.isLoggedIn()) {
            clearAndRefreshDealList();
            refreshAllCouponLists();
            updateSettingsFragment();
        } else {
            clearAndRefreshDealList();
            clearCouponLists();
            updateSettingsFragment();
        }
    }

    private void removeDealFromDealList(Deal deal) {
        // The tag is built from the pager id and page position, where 0 is deals, 1 is coupons and
        // 2 is settings, matching the order in setupFragments.
        DealListFragment dealListFragment = (DealListFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        dealListFragment.removeDeal(deal);
    }

    private void refreshAvailableCouponList() {
        CouponTabFragment couponTabFragment = (CouponTabFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        couponTabFragment.refreshAvailableCouponList();
    }

    private void refreshAllCouponLists() {
        CouponTabFragment couponTabFragment = (CouponTabFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        couponTabFragment.refreshAllCouponLists();
    }

    private void removeFromAvailableAndAddToUsedExpiredCouponList(Coupon coupon) {
        CouponTabFragment couponTabFragment = (CouponTabFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        couponTabFragment.removeCouponFromAvailableCouponList(coupon);
        // The coupon is removed from the available list first, then added to the used/expired
        // list, so it is never shown in both lists at once.
        couponTabFragment.addCouponToUsedExpiredCouponList(coupon);
    }

    @Override
    public void onScrollHeader() {
        // Reaching the list header shows the toolbar immediately, even while a hide animation is
        // still running.
        if (mToolbarHidden) {
            mToolbarHidden = false;
            showToolbarContainer();
        }
    }

    @Override
    public void onScrollUp() {
        showToolbarContainerIfNeeded();
    }

    private void showToolbarContainerIfNeeded() {
        if (mToolbarHidden) {
            // A new slide starts only when no animation is attached or the last one has ended, so
            // a hide in progress is never cut short.
            Animation currentAnimation = mToolbarSlidingTabContainer.getAnimation();
            if (currentAnimation == null || currentAnimation.hasEnded()) {
                mToolbarHidden = false;
                showToolbarContainer();
            }
        }
    }

    private void showToolbarContainer() {
        // Slides down from minus the container's height: a 120px container moves from y=-120 to 0
        // over 300 ms. Fill-after keeps it at the final position.
        TranslateAnimation animation = new TranslateAnimation(0, 0,
                -mToolbarSlidingTabContainer.getHeight(), 0);
        animation.setDuration(TOOLBAR_SHOW_ANIMATION_DURATION);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        mToolbarSlidingTabContainer.startAnimation(animation);
    }

    @Override
    public void onScrollDown() {
        hideToolbarContainerIfNeeded();
    }

    private void hideToolbarContainerIfNeeded() {
        if (!mToolbarHidden) {
            Animation currentAnimation = mToolbarSlidingTabContainer.getAnimation();
            if (currentAnimation == null || currentAnimation.hasEnded()) {
                // The flag is set before animating, so the next onScrollDown call sees the toolbar
                // as already hidden.
                mToolbarHidden = true;
                // Moves from 0 to minus the height; with fill-after the container stays drawn
                // above the top edge after the animation.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                        -mToolbarSlidingTabContainer.getHeight());
                animation.setDuration(TOOLBAR_HIDE_ANIMATION_DURATION);
                animation.setFillAfter(true);
                animation.setInterpolator(new AccelerateInterpolator());
                mToolbarSlidingTabContainer.startAnimation(animation);
            }
        }
    }

    @Override
    public void onDealSelected(Deal deal) {
        Intent intent = new Intent(this, DealActivity.class);
        intent.putExtra(DealActivity.DEAL, deal);
        startActivityForResult(intent, REQUEST_CLAIM_DEAL);
        // Called right after starting the activity, so this pair of animations replaces the
        // default transition.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.shrink_and_fade_out);
    }

    @Override
    public void onCouponSelected(Coupon coupon) {
        Intent intent = new Intent(this, CouponActivity.class);
        intent.putExtra(CouponActivity.COUPON, coupon);
        startActivityForResult(intent, REQUEST_REDEEM_COUPON);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.shrink_and_fade_out);
    }

    @Override
    public void onSignInButtonClick() {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSignOutButtonClick() {
        // Only the UserManager logout runs here; no page is reset directly by this method.
        UserManager userManager = new UserManager(this);
        userManager.logout();
    }

    private void clearAndRefreshDealList() {
        DealListFragment dealListFragment = (DealListFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        dealListFragment.clearAndRefreshData();

    }

    private void clearCouponLists() {
        CouponTabFragment couponTabFragment = (CouponTabFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        couponTabFragment.clearAllCouponLists();
    }

    private void updateSettingsFragment() {
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        settingsFragment.updateSettings();
    }

    /**
     * Pager adapter over the shared fragment list. titleIds is parallel to that list, position by
     * position.
     */
    private class MainPagerAdapter extends CustomFragmentPagerAdapter {
        private final int[] titleIds = {
                R.string.title_fragment_deal_list,
                R.string.title_fragment_coupon_list,
                R.string.title_fragment_settings
        };
        private final List<Fragment> mFragments;

        public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes titleIds by position, so the titles must stay in the same order as the
            // fragments added in setupFragments.
            return getString(titleIds[position]);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
