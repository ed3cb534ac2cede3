/*
 * Signs the user in with Facebook and then with the app's own backend, from a screen that also
 * links to the terms page and can be closed. The sign-in click shows a loading dialog and adds a
 * retained headless SignInTaskFragment. That fragment opens the Facebook session, passes the
 * access token to UserManager.login and reports back through this activity's SimpleCallback
 * methods. Both fragments are found again by tag after the activity is recreated, so a rotation
 * during sign-in keeps the dialog and the running task. The Facebook SDK's UiLifecycleHelper is
 * fed each lifecycle call, including activity results, which is how the Facebook login screen's
 * result reaches the session.
 */
package nz.co.cyvirix.plate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.SimpleCallback;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.fragment.LoadingDialogFragment;
import nz.co.cyvirix.plate.util.SingleToast;

import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The SimpleCallback methods are invoked by SignInTaskFragment once the backend login succeeds or
 * anything fails.
 */
public class SignUpActivity extends ActionBarActivity implements SimpleCallback<Void> {

    private static final String LOG_TAG = "SignUpActivity";

    private static final String TAG_LOADING_DIALOG_FRAGMENT = "LoadingDialogFragment";
    private static final String TAG_SIGN_IN_TASK_FRAGMENT = "SignInTaskFragment";

    private LoadingDialogFragment mLoadingDialogFragment;
    private SignInTaskFragment mSignInTaskFragment;

    private UiLifecycleHelper mUiHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * This and the following lifecycle overrides call super and then forward the same call to
     * mUiHelper, as the Facebook SDK helper requires.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setupFacebookUiLifecycleHelper(savedInstanceState);
        setupFragments();
        setupViews();
    }

    private void setupFacebookUiLifecycleHelper(Bundle savedInstanceState) {
        // No status callback is given here; session changes are handled by the task fragment's own
        // callback instead.
        mUiHelper = new UiLifecycleHelper(this, null);
        mUiHelper.onCreate(savedInstanceState);
    }

    private void setupFragments() {
        // On a first creation both lookups return null. After recreation they recover the
        // instances that the fragment manager restored.
        mLoadingDialogFragment = (LoadingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_LOADING_DIALOG_FRAGMENT);
        mSignInTaskFragment = (SignInTaskFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_SIGN_IN_TASK_FRAGMENT);
    }

    private void setupViews() {
        Button buttonClose = (Button) findViewById(R.id.button_close);
        buttonClose.setOnClickListener(mOnClickListener);
        Button buttonSignIn = (Button) findViewById(R.id.button_sign_in_with_facebook);
        buttonSignIn.setOnClickListener(mOnClickListener);
        TextView textTermsAndConditions = (TextView) findViewById(R.id.text_terms_and_conditions);
        textTermsAndConditions.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.text_terms_and_conditions:
                    startOurTermsActivity();
                    break;
                case R.id.button_sign_in_with_facebook:
                    signInWithFacebook();
                    break;
                case R.id.button_close:
                    finish();
                    break;
            }
        }
    };

    private void signInWithFacebook() {
        mLoadingDialogFragment = LoadingDialogFragment.getInstance(getString(R.string.label_signing_in));
        // Shown under its tag so setupFragments can find this dialog again after recreation.
        mLoadingDialogFragment.show(getSupportFragmentManager(), TAG_LOADING_DIALOG_FRAGMENT);

        mSignInTaskFragment = new SignInTaskFragment();
        // The fragment has no view; adding it triggers its onCreate, which starts the sign-in.
        getSupportFragmentManager().beginTransaction()
                .add(mSignInTaskFragment, TAG_SIGN_IN_TASK_FRAGMENT)
                .commit();
    }

    private void startOurTermsActivity() {
        Intent intent = new Intent(SignUpActivity.this, OurTermsActivity.class);
        startActivity(intent);
    }

    @Override
    public void success(Void aVoid) {
        SingleToast.makeText(this, R.string.success_sign_in, Toast.LENGTH_SHORT).show();
        // On success the toast is shown and the whole screen closes.
        finish();
    }

    @Override
    public void failure(int code, String message) {
        SingleToast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // dismissAllowingStateLoss lets the dialog close even when the failure arrives after the
        // activity has saved its state.
        if (mLoadingDialogFragment != null) {
            mLoadingDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Headless fragment that owns the sign-in work. setRetainInstance keeps the same instance
     * across activity recreation, so onCreate, and with it signIn, runs only once per fragment.
     * onAttach and onDetach point mCallback at the current activity.
     */
    public static class SignInTaskFragment extends Fragment {

        private SimpleCallback mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            signIn();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // Rethrown with a message naming the activity, so a host that doesn't implement
                // SimpleCallback fails at attach time.
                mCallback = (SimpleCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SimpleCallback.");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so that results arriving while no activity is attached are dropped instead
            // of reaching a destroyed one.
            mCallback = null;
        }

        private void signIn() {
            Session session = Session.getActiveSession();
            // A session that is neither opened nor closed is opened for read with the
            // public_profile and email permissions. Any other session goes through
            // openActiveSession with the login UI allowed.
            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(getActivity())
                        .setPermissions(Arrays.asList("public_profile", "email"))
                        .setCallback(mStatusCallback));
            } else {
                Session.openActiveSession(getActivity(), true, mStatusCallback);
            }
        }

        private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState sessionState, Exception e) {
                // Only an opened session goes on to the backend login, using the Facebook access
                // token.
                if (sessionState.isOpened()) {
                    Log.i(LOG_TAG, "Logged in with Facebook.");
                    UserManager userManager = new UserManager(getActivity());
                    userManager.login(session.getAccessToken(), new CustomCallback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            if (mCallback != null) {
                                mCallback.success(aVoid);
                            }
                        }

                        @Override
                        public void failure(CustomError error) {
                            if (mCallback != null) {
                                mCallback.failure(error.getCode(), error.getMessage());
                            }
                            // When the backend login fails, the Facebook token is cleared, so the
                            // next attempt starts from a fresh session.
                            session.closeAndClearTokenInformation();
                        }
                    });
                } else if (sessionState.isClosed()) {
                    Log.i(LOG_TAG, "Logged out with Facebook.");
                }
                // Any exception is reported as failure code -1 with a fixed message, whatever the
                // session state branch above did.
                if (e != null) {
                    if (mCallback != null) {
                        mCallback.failure(-1, "Either you are not connected to the internet or Facebook is being stupid.");
                    }
                }
            }
        };
    }
}
