/*
 * Hosts two CouponListFragment children in one container, one for available coupons and one for
 * used or expired coupons, and shows one while hiding the other according to two radio buttons. On
 * each view creation setupFragments runs first, reusing any child found by tag in the child
 * fragment manager or building a new one, then setupViews wires the buttons and shows the checked
 * list. On first creation only the available list is added; the used or expired list is added the
 * first time its button is checked. The public methods pass clear, refresh, remove and add calls
 * on to the children and skip the used or expired list until it has been added.
 */
package nz.co.cyvirix.plate.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.model.Coupon;

/*
 The class for controlling the content displayed on the "Coupon" tab.
 Contains 2 separate Fragments that can be shown when the respective radio button is checked:
 - AvailableCouponListFragment
 - UsedExpiredCouponListFragment
*/
public class CouponTabFragment extends Fragment {

    private static final String LOG_TAG = CouponTabFragment.class.getSimpleName();

    /**
     * The tags let setupFragments find children the fragment manager already holds after
     * recreation, instead of building second copies.
     */
    private static final String TAG_AVAILABLE_COUPON_LIST_FRAGMENT = "AvailableCouponListFragment";
    private static final String TAG_USED_EXPIRED_COUPON_LIST_FRAGMENT = "UsedExpiredCouponListFragment";
    private CouponListFragment mAvailableCouponListFragment;
    private CouponListFragment mUsedExpiredCouponListFragment;

    private RadioButton mRadioButtonCouponAvailable;
    private RadioButton mRadioButtonCouponUsedExpired;

    /**
     * Both buttons share this listener; because it acts only when isChecked is true, an event for
     * a button being unchecked starts no transaction.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int id = buttonView.getId();
                    if (id == R.id.radio_button_coupon_available && isChecked) {
                        showCouponListAvailableFragment();
                    } else if (id == R.id.radio_button_coupon_used_expired && isChecked) {
                        showCouponListUsedExpiredFragment();
                    }
                }
            };

    public CouponTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coupon_tab, container, false);

        // setupFragments must come first, because setupViews may show or hide both children at
        // once and needs both fields set.
        setupFragments(savedInstanceState);
        setupViews(rootView);

        return rootView;
    }

    private void setupFragments(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();

        // Available CouponListFragment
        mAvailableCouponListFragment = (CouponListFragment) fragmentManager
                .findFragmentByTag(TAG_AVAILABLE_COUPON_LIST_FRAGMENT);

        // Null means no child with this tag exists yet, for example on first creation; newInstance
        // stores the filter in the arguments the child reads in onCreateView.
        if (mAvailableCouponListFragment == null) {
            mAvailableCouponListFragment =
                    CouponListFragment.newInstance(CouponListFragment.CouponListFilter.AVAILABLE);
            Log.i(LOG_TAG, "New Available CouponListFragment initialized.");
        }


        // Used or Expired CouponListFragment
        mUsedExpiredCouponListFragment = (CouponListFragment) fragmentManager
                .findFragmentByTag(TAG_USED_EXPIRED_COUPON_LIST_FRAGMENT);

        if (mUsedExpiredCouponListFragment == null) {
            mUsedExpiredCouponListFragment =
                    CouponListFragment.newInstance(CouponListFragment.CouponListFilter.USED_OR_EXPIRED);
             Log.i(LOG_TAG, "New Used or Expired CouponListFragment initialized.");
        }

        // On recreation the fragment manager restores children that were added before, so adding
        // them again here would attach duplicates.
        if (savedInstanceState == null) {
            // Note: Do not call addToBackStack() on these transactions!
            fragmentManager.beginTransaction()
                    .add(R.id.child_fragment_container, mAvailableCouponListFragment,
                            TAG_AVAILABLE_COUPON_LIST_FRAGMENT)
                    .commit();
        }
    }

    private void setupViews(View rootView) {
        mRadioButtonCouponAvailable = (RadioButton) rootView.findViewById(R.id.radio_button_coupon_available);
        mRadioButtonCouponAvailable.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRadioButtonCouponUsedExpired = (RadioButton) rootView.findViewById(R.id.radio_button_coupon_used_expired);
        mRadioButtonCouponUsedExpired.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // The listener reacts only to changes, so the state the buttons already have is applied
        // once here.
        if (mRadioButtonCouponAvailable.isChecked()) {
            showCouponListAvailableFragment();
        } else if (mRadioButtonCouponUsedExpired.isChecked()) {
            showCouponListUsedExpiredFragment();
        }
    }

    private void showCouponListAvailableFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Show and hide keep both children attached with their loaded lists, so switching tabs
        // starts no reload.
        transaction.show(mAvailableCouponListFragment);
        transaction.hide(mUsedExpiredCouponListFragment);
        transaction.commit();
    }

    private void showCouponListUsedExpiredFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The used or expired child is added the first time it is shown; isAdded stops the same
        // instance from being added twice.
        if (!mUsedExpiredCouponListFragment.isAdded()) {
            transaction.add(R.id.child_fragment_container, mUsedExpiredCouponListFragment,
                    TAG_USED_EXPIRED_COUPON_LIST_FRAGMENT);
        }

        transaction.show(mUsedExpiredCouponListFragment);
        transaction.hide(mAvailableCouponListFragment);
        transaction.commit();
    }

    public void clearAllCouponLists() {
        mAvailableCouponListFragment.clearData();
        // CouponListFragment builds its adapter and list view in onCreateView, so calls to a child
        // that was never added would reach fields that are still null.
        if (mUsedExpiredCouponListFragment.isAdded()) {
            mUsedExpiredCouponListFragment.clearData();
        }
    }

    public void removeCouponFromAvailableCouponList(Coupon coupon) {
        mAvailableCouponListFragment.removeCoupon(coupon);
    }

    public void addCouponToUsedExpiredCouponList(Coupon coupon) {
        // The coupon is not kept while this list is unadded; when the list is added later, it
        // fetches its first page from the service.
        if (mUsedExpiredCouponListFragment.isAdded()) {
            mUsedExpiredCouponListFragment.addUsedCoupon(coupon);
        }
    }

    /**
     * Each child's refreshData raises its refresh count, so pages requested before the refresh are
     * dropped when they arrive.
     */
    public void refreshAllCouponLists() {
        refreshAvailableCouponList();
        refreshUsedExpiredCouponList();
    }

    public void refreshAvailableCouponList() {
        mAvailableCouponListFragment.refreshData();
    }

    public void refreshUsedExpiredCouponList() {
        if (mUsedExpiredCouponListFragment.isAdded()) {
            mUsedExpiredCouponListFragment.refreshData();
        }
    }

}
