/*
 * Shows one coupon handed over in the launching intent and lets the user redeem it. onCreate fills
 * the views from that coupon and then applies any saved state. The Use button opens a confirmation
 * dialog, and confirming shows a loading dialog and adds a retained, view-less task fragment that
 * sends the redeem request. The fragment passes the outcome back through SimpleCallback, and the
 * activity then removes the fragment and dismisses the dialog. On success it marks the coupon
 * used, plays a tick overlay and returns the coupon as its result; the coupon and a redeemed flag
 * are saved so the overlay and result survive recreation.
 */
package nz.co.cyvirix.plate.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.data.CouponService;
import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.SimpleCallback;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.fragment.LoadingDialogFragment;
import nz.co.cyvirix.plate.fragment.UseCouponConfirmDialogFragment;
import nz.co.cyvirix.plate.model.Coupon;
import nz.co.cyvirix.plate.model.Deal;
import nz.co.cyvirix.plate.model.Place;
import nz.co.cyvirix.plate.util.SingleToast;
import nz.co.cyvirix.plate.util.TimeFormatter;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implementing SimpleCallback<Void> is required: the task fragment casts its host to that type in
 * onAttach and reports the redeem outcome through it.
 */
public class CouponActivity extends ActionBarActivity implements SimpleCallback<Void>,
        UseCouponConfirmDialogFragment.OnFragmentInteractionListener {

    private static final String LOG_TAG = CouponActivity.class.getSimpleName();

    /**
     * The caller must put the coupon under this extra key, or loadCouponAndUpdateViews throws; the
     * same text is also used as a saved-state key and a fragment argument key, but those are
     * separate bundles.
     */
    public static final String COUPON = "coupon";
    public static final String INTENT_COUPON_TO_REMOVE = "couponToRemove";

    private static final String TAG_REDEEM_COUPON_TASK_FRAGMENT = "RedeemCouponTaskFragment";
    private static final String TAG_USE_COUPON_CONFIRM_DIALOG_FRAGMENT = "UseCouponConfirmDialogFragment";
    private static final String TAG_LOADING_DIALOG_FRAGMENT = "LoadingDialogFragment";
    private static final String STATE_COUPON = "coupon";
    private static final String STATE_COUPON_REDEEMED = "couponRedeemed";

    /**
     * mCoupon starts as the intent's copy and is replaced by the saved copy on recreation;
     * mCouponRedeemed turns true only in success() and is carried through saved state.
     */
    private Coupon mCoupon;
    private boolean mCouponRedeemed = false;

    private TextView mTextDealName;
    private TextView mTextPlace;
    private TextView mTextFromTimeToTime;
    private TextView mTextExpiryInfo;
    private ImageView mImageCouponBackground;
    private Button mButtonUseCoupon;

    private View mSuccessOverlayView;
    private ImageView mImageTick;
    private Button mButtonCloseTick;

    private View mScrollContainer;

    /**
     * Both are looked up by tag in setupFragments, so after recreation they point at the instances
     * the fragment manager restored and can still be dismissed or removed when the request ends.
     */
    private LoadingDialogFragment mLoadingDialogFragment;
    private RedeemCouponTaskFragment mTaskFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The coupon must be saved because success() changes mCoupon to used with a use time,
        // while the intent still holds the unused copy that onCreate reads again on recreation.
        outState.putParcelable(STATE_COUPON, mCoupon);
        outState.putBoolean(STATE_COUPON_REDEEMED, mCouponRedeemed);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        // Make app draw behind the status bar on Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Order matters: views must be found before updateViews writes to them, and the saved
        // state is applied last so the saved coupon and overlay win over the intent's values.
        setupActionBar();
        setupFragments();
        setupViews();
        loadCouponAndUpdateViews();
        restoreSavedInstanceStateIfNeeded(savedInstanceState);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // A null background and title leave only the up arrow over the content, which draws behind
        // the status bar.
        getSupportActionBar().setBackgroundDrawable(null);
        getSupportActionBar().setTitle(null);
    }

    private void setupFragments() {
        mLoadingDialogFragment = (LoadingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_LOADING_DIALOG_FRAGMENT);

        mTaskFragment = (RedeemCouponTaskFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_REDEEM_COUPON_TASK_FRAGMENT);
    }

    private void setupViews() {
        mTextDealName = (TextView) findViewById(R.id.text_deal_name);
        mTextPlace = (TextView) findViewById(R.id.text_place);
        mTextFromTimeToTime = (TextView) findViewById(R.id.text_from_time_to_time);
        mTextExpiryInfo = (TextView) findViewById(R.id.text_expiry_info);
        mImageCouponBackground = (ImageView) findViewById(R.id.image_coupon_background);
        final Button buttonViewDetails = (Button) findViewById(R.id.button_view_details);
        buttonViewDetails.setOnClickListener(mOnClickListener);
        mButtonUseCoupon = (Button) findViewById(R.id.button_use_coupon);
        mButtonUseCoupon.setOnClickListener(mOnClickListener);

        mSuccessOverlayView = findViewById(R.id.layout_success);
        mImageTick = (ImageView) findViewById(R.id.image_tick);
        mButtonCloseTick = (Button) findViewById(R.id.button_close_tick);
        mButtonCloseTick.setOnClickListener(mOnClickListener);

        mScrollContainer = findViewById(R.id.scroll_container);
    }

    /**
     * Runs on every creation, including recreation, so it always starts from the intent copy
     * before saved state is applied.
     */
    private void loadCouponAndUpdateViews() {
        // Try getting coupon from intent first
        mCoupon = getIntent().getParcelableExtra(COUPON);
        if (mCoupon == null) {
            // No coupon is passed in through the intent
            throw new RuntimeException("Coupon must be passed to CouponActivity via intent.");
        }
        updateViews();
    }

    /**
     * Assumes the coupon has a deal and the deal has a place; a missing one throws when the text
     * is set.
     */
    private void updateViews() {
        final Deal deal = mCoupon.getDeal();
        final Place place = deal.getPlace();

        mTextPlace.setText(place.getName());
        mTextDealName.setText(deal.getFullName());
        mTextDealName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // When the deal name fits in four lines or fewer, the scroll container is centred.
                // The listener is never removed, so this runs on every layout pass; the params are
                // set only when the gravity changes, since setting them asks for another layout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollContainer.getLayoutParams();
                // For example, a name that wraps to three lines centres the container; one of five
                // lines leaves the layout's own gravity.
                if (mTextDealName.getLineCount() <= 4 && params.gravity != Gravity.CENTER) {
                    params.gravity = Gravity.CENTER;
                    mScrollContainer.setLayoutParams(params);
                }
            }
        });

        // Show the expiry info depending on whether this coupon is used or not
        setExpiryInfo();

        // Set the times
        final int dealType = deal.getDealType();
        // Only deal types 2 and 4 show a time range; for any other type the text view is set GONE
        // so it takes no space.
        if (dealType == 2 || dealType == 4) {
            // Display the times only for these deal types
            final String fromTime = TimeFormatter.format(deal.getFromTime(), "HH:mm:ss", "hh:mma");
            final String toTime = TimeFormatter.format(deal.getToTime(), "HH:mm:ss", "hh:mma");
            final String fromTimeToTime = fromTime + " - " + toTime;
            mTextFromTimeToTime.setText(fromTimeToTime);
        } else {
            mTextFromTimeToTime.setVisibility(View.GONE);
        }

        // Load image
        Picasso.with(this)
                .load(deal.getImageUrl())
                .fit().centerCrop()
                .into(mImageCouponBackground);

        // A coupon already used when opened cannot be redeemed again, so the button is hidden from
        // the start.
        if (mCoupon.isUsed()) {
            mButtonUseCoupon.setVisibility(View.GONE);
        }
    }

    private void setExpiryInfo() {
        // The pattern gives day/month/four-digit year, a bullet, then 12-hour hours and minutes
        // with an AM/PM marker.
        final DateTimeFormatter format = DateTimeFormat.forPattern("dd/MM/yyyy \u2022 hh:mm a");
        String expiryInfo;
        // Used is checked first, so a used coupon past its expiry still shows when it was used
        // rather than "Expired".
        if (mCoupon.isUsed()) {
            expiryInfo = "Used on" + "\n" + mCoupon.getDateTimeUsed().toString(format);
        } else if (mCoupon.getExpiryDate().isBeforeNow()) {
            expiryInfo = "Expired";
        } else {
            expiryInfo = "Expires on" + "\n" + mCoupon.getExpiryDate().toString(format);
        }
        mTextExpiryInfo.setText(expiryInfo);
    }

    /**
     * Does nothing on a first launch, when the bundle is null.
     */
    private void restoreSavedInstanceStateIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCoupon = savedInstanceState.getParcelable(STATE_COUPON);

            // Update expiry info since it might have changed
            if (mCoupon.isUsed()) {
                // Only a used coupon needs its text redone, since updateViews wrote the text from
                // the unused intent copy.
                setExpiryInfo();
            }

            mCouponRedeemed = savedInstanceState.getBoolean(STATE_COUPON_REDEEMED, false);
            if (mCouponRedeemed) {
                // The overlay is shown at once without the tick animation, so the Close button is
                // enabled here directly instead of at the end of its fade-in.
                mSuccessOverlayView.setVisibility(View.VISIBLE);
                mButtonCloseTick.setEnabled(true);
                mButtonUseCoupon.setVisibility(View.GONE);

                Intent data = new Intent();
                data.putExtra(INTENT_COUPON_TO_REMOVE, mCoupon);
                // A recreated activity starts with no result, so the removed coupon is set again
                // or the caller would not learn of the redemption.
                setResult(RESULT_OK, data);
            }
        }
    }

    /**
     * One listener serves all three buttons and tells them apart by view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_use_coupon: {
                    UseCouponConfirmDialogFragment fragment = new UseCouponConfirmDialogFragment();
                    // This only asks for confirmation; the request starts in onConfirmButtonClick,
                    // which the dialog calls back.
                    fragment.show(getSupportFragmentManager(), TAG_USE_COUPON_CONFIRM_DIALOG_FRAGMENT);
                    break;
                }
                case R.id.button_view_details: {
                    startDealActivity();
                    break;
                }
                case R.id.button_close_tick: {
                    fadeOutSuccessView();
                    break;
                }
            }
        }
    };

    private void fadeOutSuccessView() {
        // The overlay fades to transparent over 400 ms and is set GONE at the end, so isShown()
        // turns false and the next back press leaves the activity.
        mSuccessOverlayView.animate()
                .alpha(0f).setDuration(400)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSuccessOverlayView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Start this coupon's deal's details in DealActivity.
     */
    private void startDealActivity() {
        Intent intent = new Intent(this, DealActivity.class);
        intent.putExtra(DealActivity.DEAL, mCoupon.getDeal());
        intent.putExtra(DealActivity.INTENT_HIDE_CLAIM_DEAL_BUTTON, true);
        startActivity(intent);
        // The right slide-in here is mirrored by the slide-out used when this activity is left by
        // up or back.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.shrink_and_fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity rather than building a parent stack, so any result already
            // set reaches the caller.
            finish();
            overridePendingTransition(R.anim.expand_and_fade_in, R.anim.slide_out_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the success overlay is showing, back only fades it out; a second press leaves the
        // activity.
        if (mSuccessOverlayView.isShown()) {
            fadeOutSuccessView();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.expand_and_fade_in, R.anim.slide_out_to_right);
        }
    }

    /**
     * Redeem the coupon in a retained task fragment while showing a loading dialog.
     */
    @Override
    public void onConfirmButtonClick() {
        // The dialog is shown under the tag that setupFragments searches, so a recreated activity
        // can still dismiss it.
        mLoadingDialogFragment = LoadingDialogFragment
                .getInstance(getString(R.string.label_redeeming_coupon));
        mLoadingDialogFragment.show(getSupportFragmentManager(),
                TAG_LOADING_DIALOG_FRAGMENT);

        // Adding the fragment runs its onCreate, which reads the coupon from its arguments and
        // starts the request.
        mTaskFragment = RedeemCouponTaskFragment.newInstance(mCoupon);
        getSupportFragmentManager().beginTransaction()
                .add(mTaskFragment, TAG_REDEEM_COUPON_TASK_FRAGMENT).commit();
    }

    /**
     * Called by the task fragment when the server accepts the redemption.
     */
    @Override
    public void success(Void aVoid) {
        mCouponRedeemed = true;
        // The task has ended. Removed, it is not restored later to redeem the coupon again.
        getSupportFragmentManager().beginTransaction().remove(mTaskFragment).commitAllowingStateLoss();

        // Marking the local coupon used with the current time makes setExpiryInfo show "Used on"
        // and lets the saved state and result carry the change.
        mCoupon.setUsed(true);
        mCoupon.setDateTimeUsed(DateTime.now());

        // Update expiry textview with the new info
        setExpiryInfo();

        // Dismiss loading dialog
        if (mLoadingDialogFragment != null) {
            // The state-loss variant is used because the response can arrive after
            // onSaveInstanceState, when a plain dismiss would throw.
            mLoadingDialogFragment.dismissAllowingStateLoss();
        }

        // Show success overlay and tick
        mSuccessOverlayView.setVisibility(View.VISIBLE);

        // Expand the tick
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.expand_dialog);
        mImageTick.startAnimation(animation);

        // Show the Close button
        AlphaAnimation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animationFadeIn.setInterpolator(new LinearInterpolator());
        animationFadeIn.setDuration(300);
        // With a 1000 ms start offset and 300 ms duration, Close fades in from 1 s to 1.3 s after
        // success and is enabled only when the fade ends.
        animationFadeIn.setStartOffset(1000);
        animationFadeIn.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mButtonCloseTick.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mButtonCloseTick.startAnimation(animationFadeIn);

        // Hide use coupon button
        mButtonUseCoupon.setVisibility(View.GONE);

        // The returned coupon under INTENT_COUPON_TO_REMOVE tells the caller which coupon has been
        // redeemed.
        Intent data = new Intent();
        data.putExtra(INTENT_COUPON_TO_REMOVE, mCoupon);
        setResult(RESULT_OK, data);
    }

    /**
     * Removing the fragment lets a later confirm add a fresh one, so the user can retry after a
     * failure.
     */
    @Override
    public void failure(int code, String message) {
        getSupportFragmentManager().beginTransaction().remove(mTaskFragment).commitAllowingStateLoss();
        // Show error message
        SingleToast.makeText(CouponActivity.this, message, Toast.LENGTH_SHORT).show();

        // Dismiss loading dialog
        if (mLoadingDialogFragment != null) {
            mLoadingDialogFragment.dismissAllowingStateLoss();
        }

        // A 401 means the stored token was rejected, so the user is logged out and the activity
        // closes.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Token invalid, logout user
            UserManager userManager = new UserManager(CouponActivity.this);
            userManager.logout();
            finish();
        }
    }

    /**
     * A retained fragment with no view that only runs the redeem request and passes its outcome to
     * whichever activity is attached.
     */
    public static class RedeemCouponTaskFragment extends Fragment {

        private static final String COUPON = "coupon";

        /**
         * Null while no activity is attached, so an outcome that arrives during that gap is
         * dropped.
         */
        private SimpleCallback mCallback;

        /**
         * Create a new instance of RedeemCouponTaskFragment.
         */
        public static RedeemCouponTaskFragment newInstance(Coupon coupon) {
            RedeemCouponTaskFragment fragment = new RedeemCouponTaskFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable(COUPON, coupon);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps this fragment, and the request it started, alive across
            // configuration changes. onCreate therefore runs once per fragment, and the activity
            // removes the fragment when the request ends, so the coupon is redeemed only once.
            setRetainInstance(true);
            // A null coupon in the arguments skips the request, and the fragment then never calls
            // back.
            Coupon coupon = getArguments().getParcelable(COUPON);
            if (coupon != null) {
                redeemCoupon(coupon);
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // Any activity hosting this fragment must implement SimpleCallback; otherwise
                // attaching fails with an exception naming the activity.
                mCallback = (SimpleCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SimpleCallback.");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mCallback = null;
        }

        private void redeemCoupon(Coupon coupon) {
            // Get the CouponService using the RestClient
            final CouponService couponService = RestClient.from(getActivity())
                    .getCouponService();

            // The request is sent by coupon id only; both branches forward to the current
            // callback, not to the activity that started the request.
            couponService.useCouponById(coupon.getId(), new CustomCallback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    if (mCallback != null) {
                        mCallback.success(aVoid);
                    }
                }

                @Override
                public void failure(CustomError customError) {
                    if (mCallback != null) {
                        // The error's code and message are passed on unchanged; the activity shows
                        // the message and checks the code for 401.
                        mCallback.failure(customError.getCode(), customError.getMessage());
                    }
                }
            });
        }
    }
}
