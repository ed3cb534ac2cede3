/*
 * Shows one deal in detail. The deal passed in through the launching intent fills the titles and
 * photos at once. The full deal is then downloaded to fill the description, place details and map
 * marker, unless saved state shows it was already loaded. A scroll listener slides a title bar
 * down with the content until it sticks at the top, and fades its background in as it goes.
 * Claiming takes several steps: a retained headless fragment fetches the user's profile and
 * reports back through the SimpleCallback methods, which open a confirm dialog, or a login dialog
 * on an unauthorized reply. Confirming posts the claim, and on success the activity returns the
 * deal as its result and finishes.
 */
package nz.co.cyvirix.plate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.DealService;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.SimpleCallback;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.fragment.DealConfirmDialogFragment;
import nz.co.cyvirix.plate.fragment.LoadingDialogFragment;
import nz.co.cyvirix.plate.fragment.LoginDialogFragment;
import nz.co.cyvirix.plate.model.Deal;
import nz.co.cyvirix.plate.model.Place;
import nz.co.cyvirix.plate.model.UserDealsProfile;
import nz.co.cyvirix.plate.util.SingleToast;
import nz.co.cyvirix.plate.util.TimeFormatter;
import nz.co.cyvirix.plate.util.picasso.ScaleBlurTransformation;
import nz.co.cyvirix.plate.view.ObservableScrollView;

import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the confirm dialog's listener, the login dialog's listener and the profile callback
 * itself, so each dialog and the task fragment can report straight to the activity.
 */
public class DealActivity extends ActionBarActivity
        implements DealConfirmDialogFragment.Listener,
        LoginDialogFragment.OnFragmentInteractionListener,
        SimpleCallback<UserDealsProfile> {

    private static final String LOG_TAG = DealActivity.class.getSimpleName();

    // tags used to attach the corresponding Fragments
    private static final String TAG_LOADING_DIALOG_FRAGMENT = "LoadingDialogFragment";
    private static final String TAG_DEAL_CONFIRM_FRAGMENT = "DealConfirmDialogFragment";
    /**
     * Tag used both to add the profile task fragment and to find it again when it is removed after
     * the fetch ends.
     */
    private static final String TAG_GET_PROFILE_TASK_FRAGMENT = "GetProfileTaskFragment";
    private static final String TAG_LOGIN_DIALOG_FRAGMENT = "LoginDialogFragment";

    /**
     * Bundle keys for the deal and the loaded flag that are kept across recreation.
     */
    private static final String STATE_DEAL = "deal";
    private static final String STATE_DATA_LOADED = "dataLoaded";

    /**
     * Intent extra key under which callers must pass the Deal parcelable; without it
     * setupDealFromIntent throws.
     */
    public static final String DEAL = "deal";

    // passed back in the result to indicate which deal was claimed
    public static final String INTENT_DEAL_TO_REMOVE = "dealToRemove";

    // indicates that the `Claim Deal` button should be hidden
    public static final String INTENT_HIDE_CLAIM_DEAL_BUTTON = "hideClaimDealButton";

    private UserManager mUserManager;

    private SupportMapFragment mMapFragment;
    private Deal mDeal;
    /**
     * Once true, the saved deal already holds the downloaded details, so getDealAndUpdateViews
     * skips the network call.
     */
    private boolean mDataLoaded = false; // indicates if deal was downloaded from the server

    private View mLayoutStickyPlaceholder;
    private View mLayoutDealTitle;
    private View mLayoutDealInfoContainer;
    private TextView mTextPlaceholderTitleDeal;
    private TextView mTextPlaceholderTitlePlace;
    private TextView mTextPlaceholderTitleFromTimeToTime;

    private ObservableScrollView mScrollContainer;
    private CircularProgressBar mLoadingIndicator;
    private ImageView mImagePhoto;
    private ImageView mImageBackground;
    private ImageView mImagePlace;
    private ImageView mImageDealTitleBackground;
    private TextView mTextTitlePlace;
    private TextView mTextTitleDeal;
    private TextView mTextTitleFromTimeToTime;
    private TextView mTextLongDescription;
    private TextView mTextConditions;
    private TextView mTextPlaceName;
    private TextView mTextPlaceCuisine;
    private TextView mTextPlaceAddress;
    private TextView mTextPlaceDescription;
    private Button mButtonGrabDeal;
    private Button mButtonCall;
    private Button mButtonFindDirections;
    private GoogleMap mGoogleMap;
    /**
     * Largest top offset seen for the sticky placeholder, used as the divisor in the alpha
     * formula. It starts at 1, so the division never sees zero before the first layout gives a
     * real value.
     */
    private int mMaximumTop = 1;
    /**
     * Kept so that a claim failure can dismiss the loading dialog it opened.
     */
    private LoadingDialogFragment mLoadingDialogFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal);

        // Order matters: views must be looked up before the deal is read, saved state must
        // override the intent's deal, and both must happen before getDealAndUpdateViews uses
        // mDeal.
        initialize();
        setupFragments();
        setupStatusBar();
        setupActionBar();
        setupViews();
        setupDealFromIntent();
        restoreSavedStateIfNeeded(savedInstanceState);
        getDealAndUpdateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the deal together with the loaded flag lets a recreated activity show the
        // downloaded details without fetching them again.
        outState.putParcelable(STATE_DEAL, mDeal);
        outState.putBoolean(STATE_DATA_LOADED, mDataLoaded);
        super.onSaveInstanceState(outState);
    }

    private void initialize() {
        mUserManager = new UserManager(getApplicationContext());
    }

    private void setupDealFromIntent() {
        mDeal = getIntent().getParcelableExtra(DEAL);

        if (mDeal == null) {
            throw new RuntimeException("Deal not passed to DealActivity");
        }
    }

    private void setupViews() {
        mScrollContainer = (ObservableScrollView) findViewById(R.id.scroll_container);
        mScrollContainer.setOnScrollListener(mOnScrollListener);
        // Re-runs the scroll positioning on every layout pass. This places the title before any
        // scroll happens, and again when loaded content moves the placeholder's top.
        mScrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mOnScrollListener.onScrollChanged(mScrollContainer.getScrollY());
            }
        });

        mLayoutStickyPlaceholder = findViewById(R.id.layout_sticky_placeholder);
        mLayoutDealTitle = findViewById(R.id.layout_deal_title);
        mLayoutDealInfoContainer = findViewById(R.id.deal_info_container);
        mTextPlaceholderTitleDeal = (TextView) findViewById(R.id.text_placeholder_title_deal);
        mTextPlaceholderTitlePlace = (TextView) findViewById(R.id.text_placeholder_title_place);
        mTextPlaceholderTitleFromTimeToTime = (TextView) findViewById(R.id.text_placeholder_title_from_time_to_time);

        mLoadingIndicator = (CircularProgressBar) findViewById(R.id.circular_progress_bar);
        mButtonGrabDeal = (Button) findViewById(R.id.button_grab_deal);
        mButtonGrabDeal.setOnClickListener(mOnClickListener);

        // the caller can ask for the claim button to be hidden
        if (getIntent().getBooleanExtra(INTENT_HIDE_CLAIM_DEAL_BUTTON, false)) {
            mButtonGrabDeal.setVisibility(View.GONE);
        }

        mButtonCall = (Button) findViewById(R.id.button_call);
        mButtonCall.setOnClickListener(mOnClickListener);
        mButtonFindDirections = (Button) findViewById(R.id.button_find_directions);
        mButtonFindDirections.setOnClickListener(mOnClickListener);
        mImagePhoto = (ImageView) findViewById(R.id.image_photo);
        mImageBackground = (ImageView) findViewById(R.id.image_background);
        mImagePlace = (ImageView) findViewById(R.id.image_place);
        mImageDealTitleBackground = (ImageView) findViewById(R.id.image_deal_title_bg);
        mTextTitlePlace = (TextView) findViewById(R.id.text_title_place);
        mTextTitleDeal = (TextView) findViewById(R.id.text_title_deal);
        mTextTitleFromTimeToTime = (TextView) findViewById(R.id.text_title_from_time_to_time);
        mTextLongDescription = (TextView) findViewById(R.id.text_long_description);
        mTextConditions = (TextView) findViewById(R.id.text_conditions);
        mTextPlaceName = (TextView) findViewById(R.id.text_place_name);
        mTextPlaceCuisine = (TextView) findViewById(R.id.text_place_cuisine);
        mTextPlaceAddress = (TextView) findViewById(R.id.text_place_address);
        mTextPlaceDescription = (TextView) findViewById(R.id.text_place_description);
    }

    private void restoreSavedStateIfNeeded(Bundle savedInstanceState) {
        // restore activity state after it has been recreated
        if (savedInstanceState != null) {
            // Because this runs after setupDealFromIntent, a saved deal, which may be the fully
            // downloaded one, replaces the deal from the intent.
            mDeal = savedInstanceState.getParcelable(STATE_DEAL);
            mDataLoaded = savedInstanceState.getBoolean(STATE_DATA_LOADED, false);
        }
    }

    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Paired with the fullscreen layout flag below, a transparent status bar lets the
            // photo show through it on Lollipop and later.
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));

            // draw underneath the status bar, so the deal photo goes all the way to the top
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void setupFragments() {
        // Looking the map fragment up by tag reuses the one the fragment manager restored after
        // recreation, instead of adding a second map.
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag("SupportMapFragment");
        if (mMapFragment == null) {
            mMapFragment = new SupportMapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.map_fragment_container, mMapFragment, "SupportMapFragment").commit();
        }
        // The map arrives asynchronously, so either it or the deal download may finish first. Each
        // of mOnMapReadyCallback and updateViews checks for the other before placing the marker.
        mMapFragment.getMapAsync(mOnMapReadyCallback);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Removing the background and title leaves only the up arrow over the photo.
        getSupportActionBar().setBackgroundDrawable(null);
        getSupportActionBar().setTitle(null);
    }

    private void getDealAndUpdateViews() {
        // Shows the fields that the deal passed in already carries, so the header appears before
        // the download completes.
        updateViewsPartially();

        if (mDataLoaded) {
            // load deal from previously saved state
            updateViews();
        } else {

            // download deal from server
            RestClient restClient = RestClient.from(getApplicationContext());
            DealService dealService = restClient.getDealService();
            dealService.getDealById(mDeal.getId(), new CustomCallback<Deal>() {
                @Override
                public void success(Deal deal, Response response) {
                    // The downloaded deal replaces the partial one, and the flag is set before
                    // updateViews so that a later save keeps both.
                    mDeal = deal;
                    mDataLoaded = true;
                    updateViews();
                }

                @Override
                public void failure(CustomError error) {
                    // On failure only a toast is shown. The details container and loading
                    // indicator keep the state they had.
                    SingleToast.makeText(DealActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void updateViewsPartially() {
        // update text partially
        Deal deal = mDeal;
        Place place = deal.getPlace();
        mTextTitlePlace.setText(place.getName());
        mTextPlaceholderTitlePlace.setText(place.getName());
        mTextTitleDeal.setText(deal.getFullName());
        mTextPlaceholderTitleDeal.setText(deal.getFullName());

        // update 'from' time to 'to' time depending on deal type
        int type = deal.getDealType();
        // Only deal types 2 and 4 show a time range; for all other types both time labels are
        // removed from the layout.
        if (type == 2 || type == 4) {
            String fromTime = TimeFormatter.format(deal.getFromTime(), "HH:mm:ss", "hh:mma");
            String toTime = TimeFormatter.format(deal.getToTime(), "HH:mm:ss", "hh:mma");
            // Both the formatted start and end times go through TimeFormatter with the same input
            // and output patterns, then are joined with a dash.
            String fromTimeToTime = fromTime + " - " + toTime;
            mTextPlaceholderTitleFromTimeToTime.setText(fromTimeToTime);
            mTextTitleFromTimeToTime.setText(fromTimeToTime);
        } else {
            mTextPlaceholderTitleFromTimeToTime.setVisibility(View.GONE);
            mTextTitleFromTimeToTime.setVisibility(View.GONE);
        }

        // load photo
        Picasso.with(this).load(deal.getImageUrl()).fit().centerCrop().into(mImagePhoto);
        // The same image is loaded a second time through ScaleBlurTransformation to make the
        // background behind the title.
        Picasso
                .with(this) // Context
                .load(deal.getImageUrl()) // URL
                .transform(new ScaleBlurTransformation(this)) // Transformation
                .fit() // Image size
                .centerCrop()
                .into(mImageBackground);
    }

    /**
     * Fills the parts that need the downloaded deal, reading mDeal, which success has just
     * replaced.
     */
    private void updateViews() {
        // show views and hide loading progress bar
        mLayoutDealInfoContainer.setVisibility(View.VISIBLE);

        // only show the 'Claim deal' button if the caller didn't ask for it to be hidden
        if (!getIntent().getBooleanExtra(INTENT_HIDE_CLAIM_DEAL_BUTTON, false)) {
            mButtonGrabDeal.setVisibility(View.VISIBLE);
        }


        Deal deal = mDeal;
        Place place = deal.getPlace();

        // update views
        mTextLongDescription.setText(deal.getDescription());
        mTextConditions.setText(deal.getConditions());

        // load photo
        Picasso.with(this).load(place.getImageUrl()).fit().centerCrop().into(mImagePlace);
        mTextPlaceName.setText(place.getName());
        mTextPlaceCuisine.setText(place.getCuisine());
        mTextPlaceAddress.setText(place.getAddress());
        mTextPlaceDescription.setText(place.getDescription());

        // add marker to map
        if (mGoogleMap != null) {
            setupMapWithPlace();
        }

        // stop loading circle
        mLoadingIndicator.setVisibility(View.GONE);
    }

    private void setupMapWithPlace() {
        // add marker to map
        LatLng position = mDeal.getPlace().getLatLng();
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
        mGoogleMap.addMarker(markerOptions);

        // move camera to marker position
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 15f);
        mGoogleMap.moveCamera(cameraUpdate);
    }


    /**
     * Listener when user leaves detail activity by pressing the back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after super.onBackPressed finishes the activity, so this exit animation
        // replaces the default transition.
        overridePendingTransition(R.anim.expand_and_fade_in, R.anim.slide_out_to_right);
    }

    /**
     * Listener when user leave detail activity by tapping on the action bar's back button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button finishes this activity directly rather than navigating to a parent,
            // and uses the same exit animation as back.
            finish();
            overridePendingTransition(R.anim.expand_and_fade_in, R.anim.slide_out_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ObservableScrollView.OnScrollListener mOnScrollListener = new ObservableScrollView.OnScrollListener() {
        @Override
        public void onScrollChanged(int scrollY) {
            // Keeps the largest top the placeholder has had, so the fade scale stays fixed once
            // layout has settled.
            if (mLayoutStickyPlaceholder.getTop() > mMaximumTop) {
                mMaximumTop = mLayoutStickyPlaceholder.getTop();
            }

            // move the title when the user scrolls
            float newY = Math.max(mLayoutStickyPlaceholder.getTop() - scrollY, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLayoutDealTitle.setTranslationY(newY);
            } else {
                // Before Honeycomb there is no setTranslationY. A zero-duration TranslateAnimation
                // with fillAfter holds the view at the offset instead.
                Animation animation = new TranslateAnimation(0, 0, newY, newY);
                animation.setFillAfter(true);
                animation.setDuration(0);
                mLayoutDealTitle.startAnimation(animation);
            }

            // gradually make the title background more opaque when the user scrolls
            float alpha = Math.min(1f, 0.3f + 0.7f * (1f - newY / mMaximumTop));
            mImageDealTitleBackground.setAlpha(alpha);
        }
    };

    private OnMapReadyCallback mOnMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mGoogleMap = googleMap;
            // Gestures are turned off, so the map only shows the place and cannot be panned or
            // zoomed.
            mGoogleMap.getUiSettings().setAllGesturesEnabled(false);

            // make sure the deal isn't null before trying to set up anything
            if (mDeal != null) {
                setupMapWithPlace();
            }
        }
    };

    /**
     * A single listener serves all three buttons and routes by view id. Clicks from any other id
     * are ignored.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_grab_deal:
                    onClaimDealButtonClick();
                    break;
                case R.id.button_call:
                    onCallButtonClick();
                    break;
                case R.id.button_find_directions:
                    onFindDirectionsButtonClick();
                    break;
            }
        }
    };

    private void onClaimDealButtonClick() {
        // disable button while fetching the user's profile
        mButtonGrabDeal.setEnabled(false);

        // get user's profile to find out if he has enough claims left
        GetProfileTaskFragment fragment = new GetProfileTaskFragment();
        // The fragment starts the fetch from its own onCreate. Its result comes back through
        // success or failure below.
        getSupportFragmentManager().beginTransaction().add(fragment, TAG_GET_PROFILE_TASK_FRAGMENT).commit();
    }

    private void onCallButtonClick() {
        String phoneNumber = mDeal.getPlace().getPhoneNumber();
        if (phoneNumber != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without
            // placing the call.
            phoneNumber = "tel:" + phoneNumber;
            intent.setData(Uri.parse(phoneNumber));
            startActivity(intent);
        } else {
            SingleToast.makeText(DealActivity.this, R.string.error_no_phone_number, Toast.LENGTH_SHORT).show();
        }
    }

    private void onFindDirectionsButtonClick() {
        LatLng location = mDeal.getPlace().getLatLng();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a directions query whose start is the user's location and whose end is the
        // place's latitude and longitude. Any app that handles the view intent may open it.
        String queryString = "http://maps.google.com/maps?f=d&saddr=My+Location&daddr=" + location.latitude + "," + location.longitude;
        intent.setData(Uri.parse(queryString));
        startActivity(intent);
    }

    @Override
    public void onConfirmButtonClick() {
        // show loading dialog
        mLoadingDialogFragment = LoadingDialogFragment.getInstance(getString(R.string.label_claiming_deal));
        mLoadingDialogFragment.setRetainInstance(true);
        mLoadingDialogFragment.show(getSupportFragmentManager(), TAG_LOADING_DIALOG_FRAGMENT);

        RestClient restClient = RestClient.from(getApplicationContext());
        DealService dealService = restClient.getDealService();
        dealService.claimDealById(mDeal.getId(), new CustomCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                SingleToast.makeText(DealActivity.this, R.string.success_claim_deal, Toast.LENGTH_SHORT).show();

                // return the claimed deal to the caller
                Intent data = new Intent();
                // The caller receives the claimed deal under INTENT_DEAL_TO_REMOVE together with
                // RESULT_OK.
                data.putExtra(INTENT_DEAL_TO_REMOVE, mDeal);
                setResult(RESULT_OK, data);
                finish();
                overridePendingTransition(R.anim.expand_and_fade_in, R.anim.slide_out_to_right);
            }

            @Override
            public void failure(CustomError error) {
                // show failure message retrieved from the server
                SingleToast.makeText(DealActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();

                // stop loading dialog
                if (mLoadingDialogFragment != null)
                    mLoadingDialogFragment.dismissAllowingStateLoss();

                // On an unauthorized reply the user manager's logout is called as well as showing
                // the toast.
                if (error.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    mUserManager.logout(null);
                }
            }
        });
    }

    @Override
    public void onSignInWithFacebookButtonClick() {
        // show sign up screen
        Intent intent = new Intent(this, SignUpActivity.class);
        // Starts the sign-up screen without waiting for a result, so the claim is not resumed
        // automatically afterward.
        startActivity(intent);
    }

    /**
     * Called with the user's profile after it has been fetched
     */
    @Override
    public void success(UserDealsProfile userDealsProfile) {
        // The fetch has ended, so the button is usable again whatever the outcome.
        mButtonGrabDeal.setEnabled(true);
        // The fetch has ended, so its task fragment goes; one is added on every tap.
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager()
                .findFragmentByTag(TAG_GET_PROFILE_TASK_FRAGMENT)).commitAllowingStateLoss();

        // Zero claims left ends the flow with a toast. Any other count is passed to the confirm
        // dialog, which reports back through onConfirmButtonClick.
        if (userDealsProfile.getClaims() == 0) {
            SingleToast.makeText(DealActivity.this, "You've run out of claims for today. Come back tomorrow!", Toast.LENGTH_SHORT).show();
        } else {
            DealConfirmDialogFragment fragment = DealConfirmDialogFragment.newInstance(userDealsProfile.getClaims());
            // showAllowingStateLoss allows the dialog to appear even if the callback arrives after
            // the activity has saved its state.
            fragment.showAllowingStateLoss(getSupportFragmentManager(), TAG_DEAL_CONFIRM_FRAGMENT);
        }
    }

    /**
     * Called when fetching the user's profile failed; an unauthorized code shows the login dialog
     */
    @Override
    public void failure(int code, String error) {
        // Mirrors success: the button is enabled again and the task fragment removed before the
        // error code is handled.
        mButtonGrabDeal.setEnabled(true);
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager()
                .findFragmentByTag(TAG_GET_PROFILE_TASK_FRAGMENT)).commitAllowingStateLoss();

        // Only an unauthorized code leads to the login dialog. Every other failure shows the
        // server's message.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            LoginDialogFragment fragment = new LoginDialogFragment();
            fragment.showAllowingStateLoss(getSupportFragmentManager(), TAG_LOGIN_DIALOG_FRAGMENT);
        } else {
            SingleToast.makeText(DealActivity.this, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Headless fragment used to execute a background task getting the user's profile.
     * This fragment stays alive after this activity has been destroyed (eg after rotating the phone)
     * so it can reconnect to the newly created activity to pass the result back.
     */
    public static class GetProfileTaskFragment extends Fragment {

        /**
         * Holds whichever activity is currently attached. It is null between detach and re-attach,
         * and a result arriving in that gap is dropped.
         */
        private SimpleCallback<UserDealsProfile> mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // headless fragment survives after rotation
            setRetainInstance(true);
            // onAttach runs before onCreate, so mCallback and getActivity are already set when the
            // fetch starts.
            getProfile();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // Because of type erasure, the cast only checks that the activity implements
                // SimpleCallback, not which type it is parameterized with.
                mCallback = (SimpleCallback<UserDealsProfile>) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement SimpleCallback.");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mCallback = null;
        }

        private void getProfile() {
            // Errors are reduced to their code and message, matching the failure(int, String)
            // signature that the activity handles.
            new UserManager(getActivity()).getProfile(new CustomCallback<UserDealsProfile>() {
                @Override
                public void failure(CustomError error) {
                    if (mCallback != null)
                        mCallback.failure(error.getCode(), error.getMessage());
                }

                @Override
                public void success(UserDealsProfile userDealsProfile, Response response) {
                    if (mCallback != null)
                        mCallback.success(userDealsProfile);
                }
            });
        }
    }
}
