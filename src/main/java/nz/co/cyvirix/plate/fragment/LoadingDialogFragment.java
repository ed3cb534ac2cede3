/*
 * A frameless, non-cancelable dialog whose only content is the message given to getInstance. The
 * message is kept in the arguments, so it reappears after recreation. The dialog has no button or
 * listener, so nothing inside it ever dismisses it.
 */
package nz.co.cyvirix.plate.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nz.co.cyvirix.plate.R;

/**
 * A spinner with a message, shown while a request runs. The user can't cancel it; the screen that
 * shows it dismisses it.
 */
public class LoadingDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static LoadingDialogFragment getInstance(String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme);
        // From here on, back presses and touches outside the dialog are ignored.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading_dialog, container, false);
        TextView textMessage = (TextView) view.findViewById(R.id.text_message);
        // A null message leaves the text empty. The arguments themselves must exist, so create the
        // dialog through getInstance.
        textMessage.setText(getArguments().getString(ARG_MESSAGE));
        return view;
    }
}
