/*
 * Builds a settings list of four rows under a header that cannot be selected. The first row reads
 * "sign in" or "sign out" according to UserManager.isLoggedIn. Clicks are dispatched by list
 * position: the first row either opens SignOutConfirmDialogFragment or asks the host through
 * OnSignInListener to sign in, and the other rows start their activities. The host calls
 * updateSettings after the login state changes so the first row's title follows it.
 */
package nz.co.cyvirix.plate.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.activity.AboutActivity;
import nz.co.cyvirix.plate.activity.OurTermsActivity;
import nz.co.cyvirix.plate.activity.SendFeedbackActivity;
import nz.co.cyvirix.plate.data.UserManager;

public class SettingsFragment extends Fragment {
    private static final String LOG_TAG = "SettingsFragment";
    private static final String TAG_SIGN_OUT_CONFIRM_DIALOG_FRAGMENT
            = "SignOutConfirmDialogFragment";

    private OnSignInListener mListener;
    private UserManager mUserManager;
    private SettingsAdapter mSettingsAdapter;
    private List<SettingsItem> mSettingsItems;

    public interface OnSignInListener {
        public void onSignInButtonClick();
    }

    //region Lifecycles
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSignInListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement SettingsFragment.OnSignInListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mListener handling and the fields across configuration
        // changes; onCreateView still rebuilds the items and views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        initialize();
        // Must run before setupViews, because the adapter wraps mSettingsItems.
        setupSettingsItems();
        setupViews(rootView);

        return rootView;
    }
    //endregion

    private void initialize() {
        mUserManager = new UserManager(getActivity());
    }

    private void setupSettingsItems() {
        int signInOutResId = mUserManager.isLoggedIn() ?
                R.string.settings_sign_out : R.string.settings_sign_in;

        mSettingsItems = new ArrayList<>();
        mSettingsItems.add(new SettingsItem(signInOutResId));
        mSettingsItems.add(new SettingsItem(R.string.settings_send_feedback));
        mSettingsItems.add(new SettingsItem(R.string.settings_about));
        mSettingsItems.add(new SettingsItem(R.string.settings_our_terms));
    }

    private void setupViews(View rootView) {
        ListView listSettings = (ListView) rootView.findViewById(R.id.list_settings);

        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_header_main_activity, listSettings, false);
        // The null data and false make the header unselectable, and it takes position 0, so the
        // settings rows sit at list positions 1 to 4.
        listSettings.addHeaderView(headerView, null, false);

        mSettingsAdapter = new SettingsAdapter(getActivity(),
                R.layout.list_item_setting, mSettingsItems);
        listSettings.setAdapter(mSettingsAdapter);
        listSettings.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Only valid after onCreateView has built the items. Item 0 is changed in place, and because
     * the adapter wraps this same list, notifying it redraws the new title.
     */
    public void updateSettings() {
        int signInOutResId = mUserManager.isLoggedIn() ?
                R.string.settings_sign_out : R.string.settings_sign_in;
        mSettingsItems.get(0).setTitleStringId(signInOutResId);
        mSettingsAdapter.notifyDataSetChanged();
    }

    //region Listeners
    private ListView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions are shifted by the header: position 1 is the sign-in or sign-out row and
            // positions 2 to 4 match the items added at indices 1 to 3; the header position
            // matches no case.
            switch (position) {
                case 1:
                    onFirstItemClick();
                    break;
                case 2:
                    Intent intent = new Intent(getActivity(), SendFeedbackActivity.class);
                    startActivity(intent);
                    break;
                case 3:
                    Intent aboutPlateIntent = new Intent(getActivity(), AboutActivity.class);
                    startActivity(aboutPlateIntent);
                    break;
                case 4:
                    Intent ourTermsIntent = new Intent(getActivity(), OurTermsActivity.class);
                    startActivity(ourTermsIntent);
                    break;
            }
        }
    };
    //endregion

    private void onFirstItemClick() {
        // The login state is read again at click time rather than from the row's current title.
        if (mUserManager.isLoggedIn()) {
            SignOutConfirmDialogFragment fragment = new SignOutConfirmDialogFragment();
            fragment.show(getFragmentManager(), TAG_SIGN_OUT_CONFIRM_DIALOG_FRAGMENT);
        } else if (mListener != null) {
            mListener.onSignInButtonClick();
        }
    }

    private static class SettingsAdapter extends ArrayAdapter<SettingsItem> {
        private LayoutInflater mLayoutInflater;
        private int mResourceId;

        /**
         * The given list becomes the adapter's contents, so changes to SettingsItem objects in it
         * show after notifyDataSetChanged.
         */
        public SettingsAdapter(Context context, int resource, List<SettingsItem> objects) {
            super(context, resource, objects);
            mLayoutInflater = LayoutInflater.from(context);
            mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No holder is used: findViewById runs on each bind, which is enough for four rows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mResourceId, parent, false);
            }

            SettingsItem item = getItem(position);
            TextView textTitle = (TextView) convertView.findViewById(R.id.text_title);
            textTitle.setText(item.getTitleStringId());

            return convertView;
        }
    }

    // Helper class for each settings item.
    private static class SettingsItem {
        /**
         * A string resource id, passed to setText, which resolves the resource.
         */
        private int mTitleStringId;

        private SettingsItem(int titleStringId) {
            mTitleStringId = titleStringId;
        }

        public int getTitleStringId() {
            return mTitleStringId;
        }

        public void setTitleStringId(int titleStringId) {
            mTitleStringId = titleStringId;
        }
    }
}
