package nz.co.cyvirix.plate.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.data.CouponService;
import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.model.Coupon;
import nz.co.cyvirix.plate.model.Deal;
import nz.co.cyvirix.plate.model.Place;
import nz.co.cyvirix.plate.util.SingleToast;
import nz.co.cyvirix.plate.view.SquareImageView;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;

import retrofit.client.Response;

/*
 Fragment used for managing interactions for, and presentation of, a list of coupons.
 Notable contents of the Bundle passed in to newInstance() method:
 - CouponListFilter (Integer)
    Describes which coupons list to retrieve, according to the following filters:
      - CouponListFilter.AVAILABLE
      - CouponListFilter.USED_OR_EXPIRED
*/
public class CouponListFragment extends Fragment {

    public enum CouponListFilter {AVAILABLE, USED_OR_EXPIRED}

    private static final String LOG_TAG = CouponListFragment.class.getSimpleName();
    /**
     * A page shorter than this is taken as the last one. Raising it also raises the size a page
     * must reach before another request is made.
     */
    private static final int ITEMS_PER_PAGE = 20;
    private static final String COUPON_LIST_FILTER_ORDINAL = "CouponListFilter";
    private static final String STATE_COUPONS = "coupons";
    private static final String STATE_INITIAL_DATA_LOADED = "initialDataLoaded";
    private static final String STATE_LOADING_FOOTER_VIEW_ADDED = "loadingFooterViewAdded";
    private static final String STATE_MORE_PAGES = "morePages";
    private static final String STATE_CURRENT_OFFSET = "currentOffset";

    private int mCurrentOffset = 0;
    private boolean mLoading = false;
    private boolean mMorePages = true;
    private boolean mInitialDataLoaded = false;
    /**
     * Counts refreshes. A page asked for before the latest refresh is dropped when it arrives.
     */
    private int mRefreshCount = 0;

    private OnCouponSelectedListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mLoadingFooterView;
    private ListView mListCoupons;
    private CircularProgressBar mLoadingIndicator;
    private List<Coupon> mCoupons;
    private CouponAdapter mAdapter;
    private CouponListFilter mFilter;
    private CouponService mCouponService;
    private UserManager mUserManager;

    public interface OnCouponSelectedListener {
        void onCouponSelected(Coupon coupon);
    }

    /*
     Callback for loading more coupons using CouponService.
    */
    private CustomCallback<List<Coupon>> mCouponCallback = new CustomCallback<List<Coupon>>() {

        @Override
        public void success(List<Coupon> coupons, Response response) {

            Log.d(LOG_TAG, coupons.size() + " new coupons loaded.");

            // An offset of 0 means a refresh or first load, so the result replaces the list
            // instead of being appended.
            if (mCurrentOffset == 0) { // Loaded new data due to refresh.
                mCoupons = coupons;
                mAdapter.setData(coupons);
            } else { // Loaded more data on next page.
                // The adapter keeps its own list separate from mCoupons, so every change must be
                // applied to both to keep them in step.
                mCoupons.addAll(coupons);
                mAdapter.addAll(coupons);
            }

            // Update the current offset.
            mCurrentOffset = mCoupons.size();

            // If the number of coupons returned was less than the number of items per page,
            // no more pages will be available.
            if (coupons.size() < ITEMS_PER_PAGE) {
                // The offset follows the list size, so full pages request offsets 0, 20, 40. A
                // page of, say, 7 ends paging and removes the footer. A later refresh turns paging
                // back on.
                mMorePages = false;
                removeLoadingFooterView();
            } else {
                addLoadingFooterViewIfNeeded();
            }

            // Update indicators for loading state.
            updateCommonStateAfterLoad();
        }

        @Override
        public void failure(CustomError error) {
            // A request can end after the retained fragment has left its activity; no toast then.
            if (getActivity() != null) {
                SingleToast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Paging also stops after an error, so scrolling does not retry in a loop.
            // refreshData() turns it back on.
            mMorePages = false;
            // The loading state is reset before a possible logout, so the spinners stop either
            // way.
            updateCommonStateAfterLoad();
            // An unauthorised response logs the user out.
            if (error.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                mUserManager.logout();
            }
        }
    };

    /*
     Listener for when the user scrolls the list.
     If total item count is zero, no more coupons are requested.
     When the first visible item is within 5 of the end of the list, and the user is logged in,
     no load is running and more pages exist, loading of more coupons is triggered.
    */
    private AbsListView.OnScrollListener mOnScrollListener =
            new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // The total counts the header and any footer. With a header, 20 coupons and a
                    // footer (22 items), a load starts once the first visible index reaches 17.
                    // mLoading stops repeated scroll events from sending duplicate requests while
                    // one is in flight.
                    if (totalItemCount != 0 && mUserManager.isLoggedIn() &&
                            firstVisibleItem >= totalItemCount - 5 && !mLoading && mMorePages) {
                        findCouponsForCurrentPageAndUpdateViews();
                    }
                }
            };

    /*
     Callback for when a coupon on the list is selected.
    */
    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is taken from the list rather than the adapter, so the position is read
            // with the header row counted. The header and the loading footer hold no coupon.
            Coupon coupon = (Coupon) parent.getItemAtPosition(position);

            if (null != mListener && null != coupon) {
                mListener.onCouponSelected(coupon);
            }
        }
    };

    /*
     Callback for when the user performs a refresh action.
    */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }
    };

    public CouponListFragment() {
        // Required empty public constructor.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putParcelableArrayList() requires an ArrayList of Parcelable, so the coupons are copied
        // into one.
        ArrayList<Parcelable> coupons = new ArrayList<>();
        coupons.addAll(mCoupons);
        outState.putParcelableArrayList(STATE_COUPONS, coupons);
        outState.putBoolean(STATE_INITIAL_DATA_LOADED, mInitialDataLoaded);
        outState.putBoolean(STATE_MORE_PAGES, mMorePages);
        // Whether the footer is shown is read from the ListView. That view is rebuilt and has to
        // be set up again from this flag.
        outState.putBoolean(STATE_LOADING_FOOTER_VIEW_ADDED, isLoadingFooterViewAdded());
        outState.putInt(STATE_CURRENT_OFFSET, mCurrentOffset);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so fields such as mLoading, mFilter and the callbacks outlive
        // the view across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnCouponSelectedListener. Otherwise attaching fails
            // with a message naming that interface.
            mListener = (OnCouponSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CouponListFragment.OnCouponSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /*
     Use this factory method to create a new instance of this fragment using the provided parameters.
    */
    public static CouponListFragment newInstance(CouponListFilter filter) {
        CouponListFragment fragment = new CouponListFragment();

        // Pack filter as bundle to be passed into fragment.
        Bundle args = new Bundle();
        // The filter is stored by ordinal and read back with values()[ordinal], so reordering the
        // enum constants changes which list a saved fragment loads.
        args.putInt(COUPON_LIST_FILTER_ORDINAL, filter.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coupon_list, container, false);

        // Order matters here. Restoring saved state needs the list, adapter and loading indicator
        // from setupViews(), and the fresh mCoupons from initialize().
        initialize();
        setupViews(rootView);
        restoreSavedInstanceStateIfNeeded(savedInstanceState);

        // If user isn't logged in, don't load any data.
        if (!mUserManager.isLoggedIn()) {
            mLoadingIndicator.setVisibility(View.GONE);
        }

        // If this view is being showed for the first time and user is logged in,
        // load more data immediately.
        if (savedInstanceState == null && mUserManager.isLoggedIn()) {
            // A recreated view shows the restored coupons instead of fetching again.
            findCouponsForCurrentPageAndUpdateViews();
        }

        return rootView;
    }

    private void initialize() {
        // Read the passed in CouponListFilter filter.
        int ordinal = getArguments().getInt(COUPON_LIST_FILTER_ORDINAL,
                CouponListFilter.AVAILABLE.ordinal());
        // A missing argument falls back to AVAILABLE.
        mFilter = CouponListFilter.values()[ordinal];

        mUserManager = new UserManager(getActivity());

        mCouponService = RestClient.from(getActivity()).getCouponService();

        // This is replaced on every view creation. Saved coupons are appended to it during
        // restore.
        mCoupons = new ArrayList<>();
    }

    private void setupViews(View rootView) {
        // Setup list.
        mListCoupons = (ListView) rootView.findViewById(R.id.list_available_coupons);
        mListCoupons.setOnItemClickListener(mOnItemClickListener);
        mListCoupons.setOnScrollListener(mOnScrollListener);

        // Add an empty header view to the list.
        View headerView = new View(getActivity());
        // The empty header shifts every coupon's list position by one.
        mListCoupons.addHeaderView(headerView);

        // Setup list adapter.
        mAdapter = new CouponAdapter(getActivity(), R.layout.list_item_coupon);
        mListCoupons.setAdapter(mAdapter);

        mLoadingFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_loading,
                mListCoupons, false);

        // Setup Swipe to Refresh pattern.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        // mLoading survives view recreation, so a request still running shows the refresh spinner
        // on the new view.
        if (mLoading) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        mLoadingIndicator = (CircularProgressBar) rootView.findViewById(R.id.circular_progress_bar);

    }

    /*
     If the view is recreated with a saved state, restore its data from
     savedInstanceState.
    */
    private void restoreSavedInstanceStateIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<Parcelable> coupons = savedInstanceState.getParcelableArrayList(STATE_COUPONS);
            for (Parcelable parcel: coupons) {
                mCoupons.add((Coupon) parcel);
            }
            mAdapter.setData(mCoupons);
            mInitialDataLoaded = savedInstanceState.getBoolean(STATE_INITIAL_DATA_LOADED, false);
            if (mInitialDataLoaded) {
                mLoadingIndicator.setVisibility(View.GONE);
            }
            if (savedInstanceState.getBoolean(STATE_LOADING_FOOTER_VIEW_ADDED, false)) {
                addLoadingFooterViewIfNeeded();
            }
            // When the keys are absent, the defaults match a fresh fragment: more pages expected,
            // offset 0.
            mMorePages = savedInstanceState.getBoolean(STATE_MORE_PAGES, true);
            mCurrentOffset = savedInstanceState.getInt(STATE_CURRENT_OFFSET, 0);
        }
    }

    /*
     Load a page of coupons starting from the current offset.
    */
    private void findCouponsForCurrentPageAndUpdateViews() {
        // This is cleared again in updateCommonStateAfterLoad() on both success and failure.
        mLoading = true;

        // The swipe spinner is used only for reloads after the first load. The first load shows
        // mLoadingIndicator instead.
        if (mCurrentOffset == 0 && mInitialDataLoaded) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        // The callback keeps the refresh count of its request, so a page that arrives after a
        // newer refresh is not applied to the refreshed list.
        final int refreshCount = mRefreshCount;
        CustomCallback<List<Coupon>> callback = new CustomCallback<List<Coupon>>() {
            @Override
            public void success(List<Coupon> coupons, Response response) {
                if (refreshCount == mRefreshCount) {
                    mCouponCallback.success(coupons, response);
                }
            }

            @Override
            public void failure(CustomError error) {
                if (refreshCount == mRefreshCount) {
                    mCouponCallback.failure(error);
                }
            }
        };

        // Retrieve more coupons based on the set filter.
        if (mFilter == CouponListFilter.AVAILABLE) {
            mCouponService.findAvailableCoupons(mCurrentOffset, ITEMS_PER_PAGE, callback);

        } else if (mFilter == CouponListFilter.USED_OR_EXPIRED) {
            mCouponService.findUsedOrExpiredCoupons(mCurrentOffset, ITEMS_PER_PAGE, callback);
        }
    }

    /*
     Update state after loading data.
    */
    private void updateCommonStateAfterLoad() {
        mLoading = false;
        mInitialDataLoaded = true;
        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingIndicator.setVisibility(View.GONE);
    }

    /*
    If no footer view has been added yet, add the footer view displaying the
    "loading" progress bar to the list.
    This list item will only be visible when scrolled to the bottom of the list.
    */
    private void addLoadingFooterViewIfNeeded() {
        // This counts any footer. Only mLoadingFooterView is ever added, so this stops it being
        // added twice.
        if (mListCoupons.getFooterViewsCount() == 0) {
            mListCoupons.addFooterView(mLoadingFooterView);
        }
    }

    private void removeLoadingFooterView() {
        mListCoupons.removeFooterView(mLoadingFooterView);
    }

    private boolean isLoadingFooterViewAdded() {
        return mListCoupons.getFooterViewsCount() != 0;
    }

    public void addUsedCoupon(Coupon coupon) {
        coupon.setUsed(true);
        // The used coupon goes first, and the offset stays equal to the list size. For example, 20
        // loaded plus this one makes the next request start at 21.
        mCoupons.add(0, coupon);
        mAdapter.setData(mCoupons);
        mCurrentOffset = mCoupons.size();
    }

    public void removeCoupon(Coupon coupon) {
        mCoupons.remove(coupon);
        mAdapter.remove(coupon);
        mCurrentOffset = mCoupons.size();
    }

    public void clearData() {
        mCoupons.clear();
        mAdapter.clear();
        mInitialDataLoaded = false;
        mCurrentOffset = 0;
        mMorePages = true;
        removeLoadingFooterView();
    }

    public void refreshData() {
        mRefreshCount++;
        // A zero offset makes the success callback replace the list instead of appending to it.
        mCurrentOffset = 0;
        mMorePages = true;
        findCouponsForCurrentPageAndUpdateViews();
    }

    private static class CouponAdapter extends ArrayAdapter<Coupon> {

        private LayoutInflater mInflater;

        private static class ViewHolder {
            public SquareImageView imageDealThumbnail;
            public TextView textDealName;
            public TextView textPlace;
            public TextView textExpiryInfo;
        }

        private CouponAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled. The ViewHolder saves repeated findViewById() calls, and every
            // field is set again below for the new position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_coupon, parent, false);
                holder = new ViewHolder();
                holder.imageDealThumbnail = (SquareImageView) convertView.findViewById(R.id.image_deal_thumbnail);
                holder.textDealName = (TextView) convertView.findViewById(R.id.text_deal_name);
                holder.textPlace = (TextView) convertView.findViewById(R.id.text_place);
                holder.textExpiryInfo = (TextView) convertView.findViewById(R.id.text_expiry_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Coupon coupon = getItem(position);
            Deal deal = coupon.getDeal();
            Place place = deal.getPlace();

            Picasso.with(getContext()).load(deal.getImageUrl()).fit().centerCrop().into(holder.imageDealThumbnail);
            holder.textDealName.setText(deal.getFullName());
            holder.textPlace.setText(place.getName());

            if (coupon.isUsed()) {
                // Used
                String label = getContext().getString(R.string.label_used_on);
                String usedDate = coupon.getDateTimeUsed().toString(DateTimeFormat.forPattern("dd/MM/yyyy"));
                Spannable usedOn = new SpannableString(label + " " + usedDate);
                // The colour starts at a fixed index 7, not at the label length, so changing the
                // label text changes which characters are coloured.
                usedOn.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.charcoal_black)),
                        7, usedOn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textExpiryInfo.setText(usedOn);
            } else if (coupon.getExpiryDate().isBeforeNow()) {
                // Expired
                String expired = getContext().getString(R.string.label_expired);
                holder.textExpiryInfo.setText(expired);
            } else {
                // Available, and not yet expired
                String timeUntil = getTimeBetween(DateTime.now(), coupon.getExpiryDate());
                Spannable expiryInfo = new SpannableString(getContext().getString(R.string.label_expires_in) + " " + timeUntil);
                // The colour starts at a fixed index 10, not at the label length, so changing the
                // label text changes which characters are coloured.
                expiryInfo.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.charcoal_black)),
                        10, expiryInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textExpiryInfo.setText(expiryInfo);
            }

            return convertView;
        }

        /**
         * Each unit is truncated to whole values, and the largest non-zero unit wins. For example,
         * 47 hours gives "1" day, 90 minutes gives "1" hour, and under a minute gives the
         * very-soon label. A negative days or hours count gives the unknown label.
         */
        private String getTimeBetween(DateTime d1, DateTime d2) {
            String timeBetween;

            int days = Days.daysBetween(d1, d2).getDays();
            if (days > 1) {
                timeBetween = days + " " + getContext().getString(R.string.label_days);
            } else if (days == 1) {
                timeBetween =  days + " " + getContext().getString(R.string.label_day);
            } else if (days == 0) {
                int hours = Hours.hoursBetween(d1, d2).getHours();
                if (hours > 1) {
                    return hours + " " + getContext().getString(R.string.label_hours);
                } else if (hours == 1) {
                    return hours + " " + getContext().getString(R.string.label_hour);
                } else if (hours == 0) {
                    int minutes = Minutes.minutesBetween(d1, d2).getMinutes();
                    if (minutes > 1) {
                        return minutes + " " + getContext().getString(R.string.label_minutes);
                    } else if (minutes == 1) {
                        return minutes + " " + getContext().getString(R.string.label_minute);
                    } else {
                        return getContext().getString(R.string.label_very_soon);
                    }
                } else {
                    timeBetween = getContext().getString(R.string.label_unknown);
                }
            } else {
                timeBetween = getContext().getString(R.string.label_unknown);
            }

            return timeBetween;
        }

        /**
         * This clears, refills and notifies in one step. ArrayAdapter keeps its own list, so later
         * changes to the passed list do not reach the adapter.
         */
        public void setData(List<Coupon> coupons) {
            clear();
            addAll(coupons);
            notifyDataSetChanged();
        }

    }

}
