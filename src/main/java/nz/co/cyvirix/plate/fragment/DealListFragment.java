/*
 * Shows a paged list of deals fetched from DealService, ITEMS_PER_PAGE at a time by offset. The
 * first page loads when the view is first created; scrolling near the end requests the next page,
 * and a swipe or clearAndRefreshData starts again from offset 0. Every request goes through a
 * wrapper callback that drops results older than the latest refresh and forwards the rest to
 * mDealCallback. mDealCallback then replaces or appends deals, advances the offset and shows or
 * hides the loading footer. The host activity must implement OnDealSelectedListener and
 * ObservableListView.OnScrollDirectionListener.
 */
package nz.co.cyvirix.plate.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.DealService;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.model.Deal;
import nz.co.cyvirix.plate.model.Place;
import nz.co.cyvirix.plate.util.SingleToast;
import nz.co.cyvirix.plate.util.TimeFormatter;
import nz.co.cyvirix.plate.view.ObservableListView;

import retrofit.client.Response;

public class DealListFragment extends Fragment {
    private static final String LOG_TAG = "DealListFragment";
    /**
     * Bundle keys written by onSaveInstanceState and read back by
     * restoreSavedInstanceStateIfNeeded.
     */
    private static final String STATE_DEALS = "deals";
    private static final String STATE_MORE_PAGES = "morePages";
    private static final String STATE_CURRENT_OFFSET = "currentOffset";
    private static final String STATE_INITIAL_DATA_LOADED = "initialDataLoaded";
    private static final String STATE_LOADING_FOOTER_VIEW_ADDED = "loadingFooterViewAdded";

    /**
     * The number of items added to the list on each page load.
     */
    private static final int ITEMS_PER_PAGE = 20;

    private ObservableListView mListDeals;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DealAdapter mDealAdapter;
    private CircularProgressBar mLoadingIndicator;
    private OnDealSelectedListener mListener;
    private List<Deal> mDeals;
    private DealService mDealService;
    private View mLoadingFooterView;
    /**
     * Offset for the current page, RESTful service will use the offset to return pagination
     * result.
     */
    private int mCurrentOffset = 0;
    /**
     * Flag which indicates whether there is a pending loading process.
     */
    private boolean mLoading = false;
    /**
     * Set false when a page returns fewer than ITEMS_PER_PAGE deals or a load fails; scroll
     * loading then stops until refreshData sets it true again.
     */
    private boolean mMorePages = true;
    /**
     * False until the first load ends. While false, the centre CircularProgressBar stands for the
     * load and the swipe spinner is not shown for offset 0.
     */
    private boolean mInitialDataLoaded = false;
    /**
     * Counts refreshes. A page asked for before the latest refresh is dropped when it arrives.
     */
    private int mRefreshCount = 0;

    public interface OnDealSelectedListener {
        public void onDealSelected(Deal deal);
    }

    //region Lifecycles
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as mLoading and mRefreshCount, and the pending
        // request's callbacks, across configuration changes, while onCreateView rebuilds the views
        // each time.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putParcelableArrayList needs an ArrayList<Parcelable>, so the deals are copied into one;
        // this compiles only because Deal is a Parcelable.
        ArrayList<Parcelable> deals = new ArrayList<>();
        deals.addAll(mDeals);

        outState.putParcelableArrayList(STATE_DEALS, deals);
        outState.putBoolean(STATE_INITIAL_DATA_LOADED, mInitialDataLoaded);
        outState.putBoolean(STATE_MORE_PAGES, mMorePages);
        // No field tracks the footer, so its presence is read from the list view itself.
        outState.putBoolean(STATE_LOADING_FOOTER_VIEW_ADDED, isLoadingFooterViewAdded());
        outState.putInt(STATE_CURRENT_OFFSET, mCurrentOffset);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host does not implement the listener, rather
            // than later on a click.
            mListener = (OnDealSelectedListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement DealListFragment.OnDealSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so an item click after detach does nothing; the click listener checks for null.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_deal_list, container, false);

        // Order matters: initialize creates an empty mDeals, setupViews creates the adapter,
        // footer and indicator, and only then can the restore fill them.
        initialize();
        setupViews(rootView);
        restoreSavedInstanceStateIfNeeded(savedInstanceState);
        // Only a first creation requests page 0; on recreation the saved deals and offset are
        // shown and no request is sent.
        if (savedInstanceState == null) {
            findDealsForCurrentPageAndUpdateViews();
        }

        return rootView;
    }
    //endregion

    private void initialize() {
        mDeals = new ArrayList<>();
        mDealService = RestClient.from(getActivity()).getDealService();
    }

    private void setupViews(View rootView) {
        mListDeals = (ObservableListView) rootView.findViewById(R.id.list_deals);
        mListDeals.setOnItemClickListener(mOnItemClickListener);
        mListDeals.setOnScrollListener(mOnScrollListener);
        try {
            mListDeals.setOnScrollDirectionListener(
                    (ObservableListView.OnScrollDirectionListener) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement ObservableListView.OnScrollDirectionListener");
        }

        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_header_main_activity, mListDeals, false);
        // Added before setAdapter, which older ListView versions require; the header takes list
        // position 0, so list positions run one ahead of adapter positions.
        mListDeals.addHeaderView(headerView);

        mDealAdapter = new DealAdapter(getActivity(), R.layout.list_item_deal);
        mListDeals.setAdapter(mDealAdapter);

        // Inflated once here but not attached; the add and remove helpers attach it and detach it
        // as pages arrive.
        mLoadingFooterView = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_footer_loading, mListDeals, false);

        //region SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        // Make the progress appear after the header has animated off-screen.
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // The spinner is shifted by the action bar height; for example, a height of 168 px gives a
        // start of 168 and an end of (int) 201.6 = 201.
        int progressCircleDiameter = getActionBarHeight();
        int marginTop = (int) (progressCircleDiameter * 1.2F);
        mSwipeRefreshLayout.setProgressViewOffset(true, progressCircleDiameter, marginTop);

        // Reflect the pending loading process.
        if (mLoading) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        //endregion

        mLoadingIndicator = (CircularProgressBar) rootView.findViewById(R.id.circular_progress_bar);
    }

    private void restoreSavedInstanceStateIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restore the deals.
            ArrayList<Parcelable> deals = savedInstanceState.getParcelableArrayList(STATE_DEALS);
            // mDeals is the fresh empty list made by initialize, so the saved deals are not
            // doubled.
            for (Parcelable parcel : deals) {
                mDeals.add((Deal) parcel);
            }
            mDealAdapter.setData(mDeals);
            // Restore initial data loaded state.
            mInitialDataLoaded = savedInstanceState.getBoolean(STATE_INITIAL_DATA_LOADED, false);
            if (mInitialDataLoaded) {
                mLoadingIndicator.setVisibility(View.GONE);
            }
            // Add the loading footer view if needed.
            if (savedInstanceState.getBoolean(STATE_LOADING_FOOTER_VIEW_ADDED, false)) {
                addLoadingFooterViewIfNeeded();
            }
            // Restore more pages state.
            mMorePages = savedInstanceState.getBoolean(STATE_MORE_PAGES, true);
            // Restore the current offset.
            mCurrentOffset = savedInstanceState.getInt(STATE_CURRENT_OFFSET, 0);
        }
    }

    /**
     * The offset becomes the remaining count so the next page starts right after the last deal
     * held; for example, with 40 loaded and one removed, the next request asks from offset 39.
     */
    public void removeDeal(Deal deal) {
        mDeals.remove(deal);
        mDealAdapter.remove(deal);
        mCurrentOffset = mDeals.size();
    }

    /**
     * Restores the first-load look: the centre indicator is visible, and mInitialDataLoaded is
     * false, so the swipe spinner is not shown as well.
     */
    public void clearAndRefreshData() {
        mDeals.clear();
        mDealAdapter.clear();
        mInitialDataLoaded = false;
        mLoadingIndicator.setVisibility(View.VISIBLE);
        removeLoadingFooterView();
        refreshData();
    }

    private void refreshData() {
        // Raising the count makes any in-flight request stale, and its wrapper drops the result.
        // Offset 0 makes the next success replace the list instead of appending to it.
        mRefreshCount++;
        mCurrentOffset = 0;
        mMorePages = true;
        findDealsForCurrentPageAndUpdateViews();
    }

    private int getActionBarHeight() {
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize});
        // getDimension returns pixels and falls back to 0 when the attribute is missing; recycle
        // must follow once the value is read.
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    //region Listeners

    private AbsListView.OnScrollListener mOnScrollListener
            = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // If not more page, do not try to load more than 20 items even when scroll to the
            // bottom anyway.
            if (totalItemCount != 0 && firstVisibleItem >= totalItemCount - 5
                    && !mLoading && mMorePages) {
                // Load the deals for current page.
                findDealsForCurrentPageAndUpdateViews();
            }
        }
    };

    private CustomCallback<List<Deal>> mDealCallback = new CustomCallback<List<Deal>>() {
        @Override
        public void success(List<Deal> deals, Response response) {
            Log.d(LOG_TAG, deals.size() + " new deals loaded.");

            // Runs on both success and failure, so mLoading is always cleared and scrolling can
            // trigger the next request.
            updateCommonStateAfterLoad();

            // Offset 0 means a first load or a refresh, so the list is replaced rather than
            // appended to.
            if (mCurrentOffset == 0) {
                mDeals = deals;
                mDealAdapter.setData(deals);
            } else {
                mDeals.addAll(deals);
                mDealAdapter.addAll(deals);
            }

            mCurrentOffset = mDeals.size();
            // A short page ends paging. For example, 13 deals end it and remove the footer, while
            // exactly 20 keep the footer; a following empty page then ends it.
            if (deals.size() < ITEMS_PER_PAGE) {
                mMorePages = false;
                removeLoadingFooterView();
            } else {
                addLoadingFooterViewIfNeeded();
            }
        }

        @Override
        public void failure(CustomError error) {
            // A request can end after the retained fragment has left its activity; no toast then.
            if (getActivity() != null) {
                SingleToast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            // Stops further scroll loading after an error until a refresh resets mMorePages.
            mMorePages = false;
            updateCommonStateAfterLoad();
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition accounts for the header, so position maps to the right deal. The
            // header and the loading footer hold no deal.
            Deal deal = (Deal) parent.getItemAtPosition(position);
            // The header and footer were added without data, so those positions yield null and are
            // skipped.
            if (mListener != null && deal != null) {
                mListener.onDealSelected(deal);
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }
    };
    //endregion

    private void findDealsForCurrentPageAndUpdateViews() {
        // While true, onScroll starts no further request.
        mLoading = true;

        // Only show the header progress registered by the swipe layout widget when not the initial
        // data loading.
        if (mCurrentOffset == 0 && mInitialDataLoaded) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        // The callback keeps the refresh count of its request, so a page that arrives after a
        // newer refresh is not applied to the refreshed list.
        final int refreshCount = mRefreshCount;
        // The wrapper captures refreshCount at request time and compares it with the current
        // mRefreshCount when the response arrives.
        mDealService.findAvailableDeals(mCurrentOffset, ITEMS_PER_PAGE, new CustomCallback<List<Deal>>() {
            @Override
            public void success(List<Deal> deals, Response response) {
                if (refreshCount == mRefreshCount) {
                    mDealCallback.success(deals, response);
                }
            }

            @Override
            public void failure(CustomError error) {
                if (refreshCount == mRefreshCount) {
                    mDealCallback.failure(error);
                }
            }
        });
    }

    private void addLoadingFooterViewIfNeeded() {
        // The loading view is the only footer this list gets, so a count of zero means it is
        // absent; this check keeps it from being added twice.
        if (mListDeals.getFooterViewsCount() == 0) {
            mListDeals.addFooterView(mLoadingFooterView);
        }
    }

    private void removeLoadingFooterView() {
        mListDeals.removeFooterView(mLoadingFooterView);
    }

    private boolean isLoadingFooterViewAdded() {
        return mListDeals.getFooterViewsCount() != 0;
    }

    /**
     * Update several member fields on each data loading process.
     * The state will be restored when screen orientation changes.
     */
    private void updateCommonStateAfterLoad() {
        mLoading = false;
        mInitialDataLoaded = true;
        // Turns off both indicators whichever one was showing, since either the swipe spinner or
        // the centre bar may have stood for this load.
        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Binds each Deal to a row of the given layout, caching the row's child views in a ViewHolder
     * stored as the view's tag.
     */
    private static class DealAdapter extends ArrayAdapter<Deal> {
        private LayoutInflater mInflater;
        private int mResourceId;

        private class ViewHolder {
            public TextView textDealName;
            public TextView textPlace;
            public TextView textFromTimeToTime;
            public ImageView imageBackground;
        }

        private DealAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row inflates the layout and finds its views once; a recycled row reuses the
            // holder from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, parent, false);
                holder = new ViewHolder();

                holder.textDealName = (TextView) convertView.findViewById(R.id.text_deal_name);
                holder.textPlace = (TextView) convertView.findViewById(R.id.text_place);
                holder.textFromTimeToTime = (TextView) convertView.findViewById(R.id.text_from_time_to_time);
                holder.imageBackground = (ImageView) convertView.findViewById(R.id.image_background);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Deal deal = getItem(position);
            holder.textDealName.setText(deal.getFullName());
            Place place = deal.getPlace();
            // A deal without a place shows an empty string, so a recycled row does not keep the
            // previous deal's place name.
            String placeName = place != null ? place.getName() : "";
            holder.textPlace.setText(placeName);

            /* Determine if the deal only can be available at specific time every day, apply related
             * logic when it could be.
             */
            int type = deal.getDealType();
            // Only deal types 2 and 4 show the time range; every other type hides that view, so a
            // recycled row never shows stale times.
            if (type == 2 || type == 4) {
                // The patterns follow SimpleDateFormat style: 24-hour time with seconds, and
                // 12-hour time with an AM/PM marker.
                String fromTime = TimeFormatter
                        .format(deal.getFromTime(), "HH:mm:ss", "hh:mma");
                String toTime = TimeFormatter
                        .format(deal.getToTime(), "HH:mm:ss", "hh:mma");
                String fromTimeToTime = fromTime + " - " + toTime;
                holder.textFromTimeToTime.setText(fromTimeToTime);
                holder.textFromTimeToTime.setVisibility(View.VISIBLE);
            } else {
                holder.textFromTimeToTime.setVisibility(View.GONE);
            }

            String imageUrl = deal.getImageUrl();
            // fit() waits until the ImageView is measured and then scales the image to it; Picasso
            // replaces any earlier request for the same recycled ImageView.
            Picasso
                    .with(getContext())
                    .load(imageUrl)
                    .fit()
                    .centerCrop()
                    .into(holder.imageBackground);

            return convertView;
        }

        /**
         * Replaces the whole contents: clear, re-add each deal, then notify once more so the list
         * redraws with the new set.
         */
        public void setData(List<Deal> deals) {
            clear();
            for (Deal deal : deals) {
                add(deal);
            }
            notifyDataSetChanged();
        }
    }
}
