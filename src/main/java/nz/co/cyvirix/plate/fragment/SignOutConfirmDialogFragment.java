/*
 * Asks the user to confirm signing out in a frameless dialog. Pressing the sign-out button calls
 * the host activity's OnSignOutListener and then dismisses the dialog. The host must implement
 * that interface, or onAttach throws.
 */
package nz.co.cyvirix.plate.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nz.co.cyvirix.plate.R;

public class SignOutConfirmDialogFragment extends DialogFragment
        implements View.OnClickListener {
    private static final String LOG_TAG = "SignOutConfirmDial...";

    private OnSignOutListener mListener;

    public interface OnSignOutListener {
        public void onSignOutButtonClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_out_confirm_dialog,
                container, false);

        setupViews(view);

        return view;
    }

    private void setupViews(View view) {
        // Each id in the array gets this fragment as its click listener, and onClick dispatches by
        // id.
        int[] buttonIds = {R.id.button_sign_out};
        for (int buttonId : buttonIds) {
            Button button = (Button) view.findViewById(buttonId);
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSignOutListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement SignOutConfirmDialogFragment.OnSignOutListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_sign_out:
                onConfirmButtonClick();
                break;
        }
    }

    private void onConfirmButtonClick() {
        // Without an attached listener the click does nothing and the dialog stays open; otherwise
        // the host is told first and the dialog is then dismissed.
        if (mListener != null) {
            mListener.onSignOutButtonClick();
            dismiss();
        }
    }
}
