/*
 * A frameless confirm dialog built with newInstance, which stores the claim count in the arguments
 * so it survives recreation; onCreateView formats that count into the label. onAttach takes the
 * host activity as the listener, failing at once with a clearer ClassCastException if the host
 * lacks Listener, and onDetach drops it. A tap on confirm tells the listener and then dismisses
 * the dialog. showAllowingStateLoss lets the caller add the dialog even after the host's state is
 * saved.
 */
package nz.co.cyvirix.plate.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nz.co.cyvirix.plate.R;

/**
 * Asks the user to confirm claiming a deal, showing the claims left today. The host activity must
 * implement Listener.
 */
public class DealConfirmDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String ARG_CLAIMS = "claims";

    private Listener mListener;

    public interface Listener {
        void onConfirmButtonClick();
    }

    /**
     * Use this rather than the constructor: the framework recreates fragments through the
     * no-argument constructor and restores only the arguments bundle.
     */
    public static DealConfirmDialogFragment newInstance(int claims) {
        DealConfirmDialogFragment fragment = new DealConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLAIMS, claims);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like show, but can run after the host has saved its state.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
        // onSaveInstanceState. The cost is that the dialog can be lost if the activity is then
        // recreated.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the platform dialog frame, so the layout and DialogFragmentTheme
        // decide the look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_confirm_dialog, container, false);
        TextView textClaimsLeft = (TextView) view.findViewById(R.id.text_claims_left);
        // With claims 3, the label_claims_left format gets 3 as its argument. getArguments is null
        // for an instance not made by newInstance, so this line relies on that factory.
        textClaimsLeft.setText(getString(R.string.label_claims_left, getArguments().getInt(ARG_CLAIMS)));
        Button buttonConfirm = (Button) view.findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Listener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement DealConfirmDialogFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // The null check covers a click delivered after onDetach. The listener runs before
        // dismiss, so the host hears of the confirmation before the dialog goes.
        if (view.getId() == R.id.button_confirm && mListener != null) {
            mListener.onConfirmButtonClick();
            dismiss();
        }
    }
}
