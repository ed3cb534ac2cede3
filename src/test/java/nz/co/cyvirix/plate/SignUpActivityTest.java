package nz.co.cyvirix.plate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.Arrays;
import java.util.Date;

import nz.co.cyvirix.plate.activity.MainActivity;
import nz.co.cyvirix.plate.activity.OurTermsActivity;
import nz.co.cyvirix.plate.activity.SignUpActivity;
import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.model.UserDealsProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import retrofit.client.Response;

/**
 * Signing in with Facebook and the terms page, against the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /**
     * Tag of the loading dialog added by the sign-in click; tests look it up to see it appear and
     * go away.
     */
    private static final String LOADING = "LoadingDialogFragment";

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mContext = RuntimeEnvironment.getApplication();
        // The SDK keeps the first test's Application in a static field.
        StandIn.setStatic(Session.class, "staticContext", null);
    }

    /** Drops the active session while its activity lives, so a callback of its runs here. */
    @After
    public void tearDown() {
        Session.setActiveSession(null);
        // Runs now whatever the closed session posted to the main looper, while this test's
        // objects still exist.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps a Facebook token in the SDK's own cache, as the SDK does for a returning user. */
    private void cacheFacebookToken(String token) {
        Bundle bundle = new Bundle();
        TokenCachingStrategy.putToken(bundle, token);
        // 86400000 ms is 24 hours, so the cached token is still unexpired when a test opens a
        // session from it.
        TokenCachingStrategy.putExpirationDate(bundle, new Date(System.currentTimeMillis() + 86400000L));
        TokenCachingStrategy.putLastRefreshDate(bundle, new Date());
        TokenCachingStrategy.putPermissions(bundle, Arrays.asList("public_profile", "email"));
        TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
        // Saved through the SDK's own caching strategy, so the entries have the keys and format
        // the SDK reads back at sign-in.
        new SharedPreferencesTokenCachingStrategy(mContext).save(bundle);
    }

    private static SignUpActivity start() {
        return Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    /** Clicks sign-in and runs the fragment transactions it commits. */
    private static FragmentManager clickSignIn(SignUpActivity activity) {
        activity.findViewById(R.id.button_sign_in_with_facebook).performClick();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The click commits fragment transactions without running them; running them here lets
        // callers find the dialog and the task fragment by tag right away.
        fragments.executePendingTransactions();
        return fragments;
    }

    /** The failure toasts its message, the dialog goes and the screen stays, signed out. */
    private void assertFailed(SignUpActivity activity, FragmentManager fragments, String message) {
        // The failure arrives through a callback on the main looper, so the toast is polled for
        // instead of read at once.
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Dismissing the dialog is itself a fragment transaction, and it must run before the tag
        // lookup can return null.
        fragments.executePendingTransactions();
        assertNull(fragments.findFragmentByTag(LOADING));
        assertFalse(activity.isFinishing());
        assertFalse(new UserManager(mContext).isLoggedIn());
    }

    /** Waits for a callback to put its result in the box. */
    private static Object await(Object[] box) {
        // The box holds null until the callback writes to it, so a callback that never runs ends
        // in waitFor's 30-second timeout.
        StandIn.waitFor(() -> box[0] != null);
        return box[0];
    }

    @Test
    public void aReturningFacebookUserIsSignedInAndTheMainScreenFollows() throws Exception {
        String token = "signup-returning-user";
        // The user has claimed deal 1 before, then signed out.
        StandIn.signIn(mContext, token);
        StandIn.await(done -> RestClient.from(mContext).getDealService().claimDealById(1, done));
        new UserManager(mContext).logout();
        cacheFacebookToken(token);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView deals = (ListView) main.findViewById(R.id.list_deals);
        StandIn.waitFor(() -> deals.getAdapter().getCount() > 2);
        ListView settings = (ListView) main.findViewById(R.id.list_settings);
        // Row 1 of the settings list reads Sign in while signed out; it is checked again below for
        // Sign out.
        assertEquals("Sign in", MainActivityTest.rowText(settings, 1, R.id.text_title));

        // The main screen started the sign-up screen on its first launch, and building it from
        // that intent opens it as the app would.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        FragmentManager fragments = clickSignIn(signUp);
        DialogFragment loading = (DialogFragment) fragments.findFragmentByTag(LOADING);
        assertTrue(loading.getDialog().isShowing());
        // The sign-in work runs in this fragment, which can be found by tag once the click's
        // transactions have run.
        assertTrue(fragments.findFragmentByTag("SignInTaskFragment") instanceof SignUpActivity.SignInTaskFragment);

        StandIn.waitFor(signUp::isFinishing);
        assertEquals("You are signed in.", ShadowToast.getTextOfLatestToast());
        // The active session holds the cached token, which shows that sign-in used the cache and
        // not the login activity.
        assertEquals(token, Session.getActiveSession().getAccessToken());
        assertTrue(new UserManager(mContext).isLoggedIn());
        assertTrue(mContext.getSharedPreferences(RestClient.PersistentCookieStore.PREFERENCE_COOKIES,
                Context.MODE_PRIVATE).getAll().keySet().containsAll(Arrays.asList("sessionid", "csrftoken")));

        // A new client, as after a restart, is still signed in.
        StandIn.setStatic(RestClient.class, "mInstance", null);
        Object[] profile = {null};
        new UserManager(mContext).getProfile(new CustomCallback<UserDealsProfile>() {
            @Override public void success(UserDealsProfile p, Response r) { profile[0] = p; }
            // A failure stores its message, so the assertion below reports the reason instead of a
            // bare timeout.
            @Override public void failure(CustomError e) { profile[0] = e.getMessage(); }
        });
        assertTrue(String.valueOf(profile[0]), await(profile) instanceof UserDealsProfile);

        // The open main screen reloads for the user: deal 1 is gone, its coupon is there.
        assertEquals("Sign out", MainActivityTest.rowText(settings, 1, R.id.text_title));
        StandIn.waitFor(() -> "Two curries for $25".equals(MainActivityTest.rowText(deals, 1, R.id.text_deal_name)));
        ListView coupons = (ListView) MainActivityTest.couponFragment(main, "AvailableCouponListFragment")
                .getView().findViewById(R.id.list_available_coupons);
        StandIn.waitFor(() -> coupons.getAdapter().getCount() == 2);
    }

    @Test
    public void aCancelledFacebookLoginToastsAndDismissesTheDialogAndMayBeRetried() {
        SignUpActivity activity = start();
        FragmentManager fragments = clickSignIn(activity);
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The SDK starts its login activity for a result with this request code, and the result
        // must come back with the same code.
        assertEquals(64206, login.requestCode);

        // Delivers a cancelled result to the sign-up screen, as if the user had backed out of the
        // Facebook login.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFailed(activity, fragments,
                "Either you are not connected to the internet or Facebook is being stupid.");

        // The failed session is closed; trying again opens Facebook's login anew.
        clickSignIn(activity);
        // The new login activity may be started from a posted callback, so the test waits for it
        // before reading its request code.
        StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(64206, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void anUnreachableServerToastsAndForgetsTheFacebookToken() {
        cacheFacebookToken("signup-offline-user");
        // The screen is built and checked inside the block, because the server restarts as soon as
        // the block returns.
        StandIn.whileStopped(() -> {
            SignUpActivity activity = start();
            // With a cached token the SDK opens the session without its login screen, so this
            // failure comes from the app's own login request to the stopped server.
            assertFailed(activity, clickSignIn(activity),
                    "Please make sure that you are connected to the internet.");
            // So the next attempt asks Facebook again rather than reusing the rejected token.
            assertFalse(TokenCachingStrategy.hasTokenInformation(
                    new SharedPreferencesTokenCachingStrategy(mContext).load()));
        });
    }

    @Test
    public void closeFinishesTheScreen() {
        SignUpActivity activity = start();
        activity.findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTermsLinkOpensOurTermsWhichLoadsTheTermsPage() {
        SignUpActivity activity = start();
        activity.findViewById(R.id.text_terms_and_conditions).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OurTermsActivity.class.getName(), intent.getComponent().getClassName());

        OurTermsActivity terms = Robolectric.buildActivity(OurTermsActivity.class, intent).setup().get();
        WebView webView = (WebView) terms.findViewById(R.id.web_view);
        // Robolectric's web view fetches nothing; its shadow only records the last URL it was
        // asked to load.
        assertEquals("http://company.example/terms.html", shadowOf(webView).getLastLoadedUrl());
    }
}
