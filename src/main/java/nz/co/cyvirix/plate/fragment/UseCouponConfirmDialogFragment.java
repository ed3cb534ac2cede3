/*
 * A frameless confirm dialog with one button and no arguments. The host activity becomes the
 * listener in onAttach, which throws a ClassCastException naming the interface if the host lacks
 * it, and stops being the listener in onDetach. Confirming calls onConfirmButtonClick and then
 * dismisses. Unlike the deal confirm dialog, it offers no state-loss variant of show.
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

/**
 * Asks the user to confirm using a coupon. The host activity must implement
 * OnFragmentInteractionListener.
 */
public class UseCouponConfirmDialogFragment extends DialogFragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onConfirmButtonClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_use_coupon_confirm_dialog, container, false);
        Button buttonConfirm = (Button) view.findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement UseCouponConfirmDialogFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Both checks must pass, the click from the confirm button and the host still attached;
        // otherwise nothing happens and the dialog stays open.
        if (view.getId() == R.id.button_confirm && mListener != null) {
            mListener.onConfirmButtonClick();
            dismiss();
        }
    }
}
