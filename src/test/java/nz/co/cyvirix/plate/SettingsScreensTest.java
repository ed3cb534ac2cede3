package nz.co.cyvirix.plate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import nz.co.cyvirix.plate.activity.AboutActivity;
import nz.co.cyvirix.plate.activity.MainActivity;
import nz.co.cyvirix.plate.activity.SendFeedbackActivity;
import nz.co.cyvirix.plate.fragment.ImageDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens the settings page opens and the image dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    /** Clicks a row of the main screen's settings page and builds the screen it starts. */
    private static <T extends Activity> T openFromSettings(int position, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The very first launch opens the sign-up screen on top.
        shadowOf(main).getNextStartedActivity();
        ListView settings = (ListView) main.findViewById(R.id.list_settings);
        // performItemClick needs the row's view, so the position must be a row that is laid out;
        // in these tests row 2 opens feedback and row 3 opens the about screen.
        settings.performItemClick(settings.getChildAt(position), position, position);
        // Takes the intent the click started and checks its target, then builds the screen from
        // that same intent, so any extras the main screen added reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Types the text and presses send as a user would; callers then poll with StandIn.waitFor for
     * the outcome.
     */
    private static void send(SendFeedbackActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_feedback)).setText(text);
        activity.findViewById(R.id.button_send_feedback).performClick();
    }

    @Test
    public void feedbackIsSentAsGeneralFeedbackWithTheAppAndDevice() {
        SendFeedbackActivity activity = openFromSettings(2, SendFeedbackActivity.class);
        // The text is unique to this test, so its entry can be told apart from other entries in
        // the server's feedback list.
        String text = "settings-feedback: more deals near the harbour";
        // Offline, the feedback is not taken: the error shows and the text stays to send again.
        StandIn.whileStopped(() -> {
            send(activity, text);
            // The wait must stay inside the block, because the server starts again as soon as the
            // block returns.
            StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        });
        assertEquals("Please make sure that you are connected to the internet.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The same text is sent again with the server back up; this time success finishes the
        // screen.
        send(activity, text);
        StandIn.waitFor(activity::isFinishing);
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());

        StandIn.waitFor(() -> StandIn.server().feedback().stream()
                .anyMatch(form -> text.equals(form.get("content"))));
        Map<String, String> form = StandIn.server().feedback().stream()
                .filter(f -> text.equals(f.get("content"))).findFirst().get();
        // The feedback type and platform codes, OS release, app version and maker-plus-model
        // device string that this screen is expected to post.
        assertEquals("1", form.get("feedback_type"));
        assertEquals("1", form.get("platform"));
        assertEquals(Build.VERSION.RELEASE, form.get("platform_version"));
        assertEquals("1.0", form.get("app_version"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, form.get("device"));
    }

    @Test
    public void emptyFeedbackIsNotSentAndTheScreenStays() {
        SendFeedbackActivity activity = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();
        send(activity, "");
        // Neither a success toast nor an error toast appears, and the screen stays open;
        // Robolectric clears toasts between tests, so no earlier toast affects this check.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutShowsWhatTheAppIsAndUpClosesIt() {
        AboutActivity activity = openFromSettings(3, AboutActivity.class);
        TextView about = (TextView) activity.findViewById(R.id.text_about);
        assertTrue(about.isShown());
        assertEquals(activity.getString(R.string.label_about), about.getText().toString());
        ActionBar actionBar = activity.getSupportActionBar();
        // The up-arrow flag is tested as one bit, because other display options may also be set.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Selecting the home item is what a tap on the up arrow does; the screen must finish in
        // answer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * Finds the dialog by the tag it was shown with, checks that it is on screen and returns its
     * image view; if no fragment has that tag, this throws a NullPointerException.
     */
    private static ImageView image(ActionBarActivity activity) {
        ImageDialogFragment dialog = (ImageDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("image");
        assertTrue(dialog.getDialog().isShowing());
        return (ImageView) dialog.getView().findViewById(R.id.image_blurred_background);
    }

    @Test
    public void theImageDialogShowsItsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        ImageDialogFragment.newInstance(bitmap).show(controller.get().getSupportFragmentManager(), "image");
        // show only commits a transaction; running pending transactions now creates the dialog and
        // its view before they are read.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // assertSame requires the exact bitmap given to newInstance to reach the image view, not a
        // copy or a scaled version.
        assertSame(bitmap, ((BitmapDrawable) image(controller.get()).getDrawable()).getBitmap());
    }
}
