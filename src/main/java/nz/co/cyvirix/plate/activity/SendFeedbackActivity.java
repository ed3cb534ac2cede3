/*
 * Lets the user type free-text feedback and send it, tagged as general and with the installed app
 * version, through the REST client's feedback service. The send button's listener builds the
 * Feedback and then waits on the callback: success shows a thank-you toast and closes the screen,
 * and failure shows the error and leaves the screen open. The action bar is reduced to a bare up
 * arrow that also closes the screen.
 */
package nz.co.cyvirix.plate.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import nz.co.cyvirix.plate.R;
import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.model.Feedback;
import nz.co.cyvirix.plate.util.SingleToast;

import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SendFeedbackActivity extends ActionBarActivity {

    private static final String LOG_TAG = "SendFeedbackActivity";

    private EditText mEditFeedback;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        setupActionBar();
        setupViews();
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // A null background and a null title leave only the up arrow visible on the action bar.
        getSupportActionBar().setBackgroundDrawable(null);
        getSupportActionBar().setTitle(null);
    }

    private void setupViews() {
        mEditFeedback = (EditText) findViewById(R.id.edit_feedback);
        Button buttonSendFeedback = (Button) findViewById(R.id.button_send_feedback);
        buttonSendFeedback.setOnClickListener(mOnClickListener);
    }

    /**
     * Field initializers run when the activity is constructed, so this listener already exists
     * when setupViews attaches it during onCreate.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.button_send_feedback) {
                // With empty text the click does nothing: no request is sent and no message is
                // shown.
                if (mEditFeedback.getText().length() > 0) {
                    Feedback feedback = new Feedback(Feedback.FeedbackType.GENERAL, getAppVersion(),
                            mEditFeedback.getText().toString());
                    // The thank-you toast and finish wait for the server to take the feedback. A
                    // failure shows its message and keeps the text on screen.
                    RestClient.from(getApplicationContext()).getSimpleFeedbackService()
                            .sendFeedback(feedback, new CustomCallback<Void>() {
                                @Override
                                public void success(Void aVoid, Response response) {
                                    SingleToast.makeText(SendFeedbackActivity.this, R.string.success_feedback,
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                                @Override
                                public void failure(CustomError error) {
                                    SingleToast.makeText(SendFeedbackActivity.this, error.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        }
    };

    private String getAppVersion() {
        // Kept as the result if looking up this app's own package throws; otherwise it is replaced
        // by the installed versionName.
        String version = "Unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return version;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up closes the screen without sending anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
