/*
 * A frameless dialog with a single sign-in button. onAttach binds the host activity as the
 * listener, rethrowing a ClassCastException that names the interface if the host lacks it, and
 * onDetach clears it. A tap calls onSignInWithFacebookButtonClick on the host and then dismisses,
 * so the host, not this fragment, starts the sign-in. The dialog takes no arguments, so the plain
 * constructor is enough.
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

import nz.co.cyvirix.plate.R;

/**
 * Tells the user to sign in first, with a button that hands over to Facebook sign-in. The host
 * activity must implement OnFragmentInteractionListener.
 */
public class LoginDialogFragment extends DialogFragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onSignInWithFacebookButtonClick();
    }

    /**
     * Like show, but can run after the host has saved its state.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        // Adds the dialog without a back-stack entry. The commit may run after state save, but a
        // dialog added then may be lost if the activity is recreated.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_dialog, container, false);
        Button buttonSignIn = (Button) view.findViewById(R.id.button_sign_in_with_facebook);
        buttonSignIn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast runs at attach time, so a host without the interface fails at once rather
            // than on the first tap.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement LoginDialogFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // The id check ignores clicks from any other view, and the null check covers a click
        // delivered after onDetach.
        if (view.getId() == R.id.button_sign_in_with_facebook && mListener != null) {
            mListener.onSignInWithFacebookButtonClick();
            dismiss();
        }
    }
}
