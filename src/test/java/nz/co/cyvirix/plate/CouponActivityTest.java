/*
 * Robolectric tests that drive the coupon flow end to end. Each test signs a new user in with its
 * own token, claims a deal through the REST client, starts the main screen, taps a coupon in one
 * of its lists, and builds the CouponActivity from the intent that tap started. The helpers share
 * mCouponIntent, so openCoupon must run before anything reads the coupon extra, rebuilds the
 * activity or delivers its result. The three tests cover a successful use, with the list update
 * and state restore, a coupon already used elsewhere, and a session that has ended.
 */
package nz.co.cyvirix.plate;

import static nz.co.cyvirix.plate.StandIn.await;
import static nz.co.cyvirix.plate.DealActivityTest.dialog;
import static nz.co.cyvirix.plate.DealActivityTest.text;
import static nz.co.cyvirix.plate.MainActivityTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import nz.co.cyvirix.plate.activity.CouponActivity;
import nz.co.cyvirix.plate.activity.DealActivity;
import nz.co.cyvirix.plate.activity.MainActivity;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.model.Coupon;

import androidx.test.platform.app.InstrumentationRegistry;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The coupon screen as a tap on the main screen's coupon lists opens it, against the REST
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    /**
     * Pattern of the dates on the coupon screen: day/month/year, a bullet, then 12-hour time with
     * AM/PM.
     */
    private static final String WHEN = "dd/MM/yyyy \u2022 hh:mm a";

    private Context mContext;
    /**
     * Set by openCoupon and read later to get the parcelled coupon, rebuild the activity or hand
     * its result back to the main screen.
     */
    private Intent mCouponIntent;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Signs in as a new user who has claimed the deal, and starts the main screen. */
    private MainActivity startWithCoupon(String token, long dealId) {
        StandIn.signIn(mContext, token);
        // The claim is requested through await before the main screen starts, so the coupon is
        // expected in the first load of its lists.
        await(done -> RestClient.from(mContext).getDealService().claimDealById(dealId, done));
        return DealActivityTest.start();
    }

    /** The coupon list with the tag, once it has loaded. */
    private static ListView couponList(MainActivity main, String tag) {
        View page = MainActivityTest.couponFragment(main, tag).getView();
        // The list is read only after the page's progress bar has gone, which marks the end of its
        // load.
        StandIn.waitFor(() -> page.findViewById(R.id.circular_progress_bar).getVisibility() == View.GONE);
        return (ListView) page.findViewById(R.id.list_available_coupons);
    }

    private static ListView showUsedList(MainActivity main) {
        ((RadioButton) main.findViewById(R.id.radio_button_coupon_used_expired)).setChecked(true);
        // Checking the radio button adds the used/expired fragment later, so the test waits until
        // the fragment can be found by its tag.
        StandIn.waitFor(() -> MainActivityTest.couponFragment(main, "UsedExpiredCouponListFragment") != null);
        return couponList(main, "UsedExpiredCouponListFragment");
    }

    /** Taps the first coupon of the list and opens what it starts. */
    private CouponActivity openCoupon(MainActivity main, ListView list) {
        // Position 1 is the first coupon because the adapter counts an extra row at position 0;
        // getChildAt(1) is the matching view.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // getNextStartedActivity takes the intent the tap started. The coupon screen is then built
        // from it by hand, because Robolectric doesn't launch it.
        mCouponIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CouponActivity.class, mCouponIntent).setup().get();
    }

    private static void useCoupon(CouponActivity coupon) {
        coupon.findViewById(R.id.button_use_coupon).performClick();
        // The use button opens the confirm dialog, and tapping its confirm button starts the
        // request.
        dialog(coupon, "UseCouponConfirmDialogFragment").getView()
                .findViewById(R.id.button_confirm).performClick();
        FragmentManager fragments = coupon.getSupportFragmentManager();
        // Running pending transactions makes the loading dialog's add take effect, so
        // findFragmentByTag sees it right after the click.
        fragments.executePendingTransactions();
        assertNotNull(fragments.findFragmentByTag("LoadingDialogFragment"));
    }

    private static void loadingGone(CouponActivity coupon) {
        // The request counts as finished once the loading dialog has been removed.
        StandIn.waitFor(() -> coupon.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment") == null);
    }

    @Test
    public void usingACouponShowsTheTickAndMovesItToTheUsedList() {
        MainActivity main = startWithCoupon("coupon-use", 2);
        ListView available = couponList(main, "AvailableCouponListFragment");
        // 2 is the claimed coupon plus the extra row at position 0.
        assertEquals(2, available.getAdapter().getCount());
        // The used list is loaded before the coupon is used, so the result handling below must
        // update a list that is already on screen.
        ListView used = showUsedList(main);
        CouponActivity coupon = openCoupon(main, available);
        assertEquals("Two curries for $25", text(coupon, R.id.text_deal_name));
        assertEquals("Saffron House", text(coupon, R.id.text_place));
        assertEquals("05:00PM - 08:00PM", text(coupon, R.id.text_from_time_to_time));
        DateTime expiry = ((Coupon) mCouponIntent.getParcelableExtra("coupon")).getExpiryDate();
        // Rounds the time to expiry to whole days, since 86400000 ms is one day; a coupon that
        // expires a week after the claim gives 7.
        assertEquals(7, Math.round((expiry.getMillis() - DateTime.now().getMillis()) / 86400000.0));
        assertEquals("Expires on\n" + expiry.toString(WHEN), text(coupon, R.id.text_expiry_info));

        useCoupon(coupon);
        View success = coupon.findViewById(R.id.layout_success);
        StandIn.waitFor(() -> success.getVisibility() == View.VISIBLE);
        loadingGone(coupon);
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.image_tick).getVisibility());
        View close = coupon.findViewById(R.id.button_close_tick);
        // The close button starts disabled and is enabled a little later, so the test checks both
        // states.
        assertFalse(close.isEnabled());
        StandIn.waitFor(close::isEnabled);
        assertEquals(View.GONE, coupon.findViewById(R.id.button_use_coupon).getVisibility());
        // RESULT_OK is what the main screen needs below to move the coupon between its lists.
        assertEquals(Activity.RESULT_OK, shadowOf(coupon).getResultCode());

        // Restored after the process has gone, the screen has no task left to redeem it again.
        Bundle saved = new Bundle();
        // Saves state as the system would before killing the process, then builds a fresh activity
        // from the same intent and bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(coupon, saved);
        CouponActivity restored = Robolectric.buildActivity(CouponActivity.class, mCouponIntent).setup(saved).get();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("RedeemCouponTaskFragment"));

        // Robolectric doesn't route activity results by itself, so the coupon screen's result is
        // handed to the main screen here.
        shadowOf(main).receiveResult(mCouponIntent, Activity.RESULT_OK, shadowOf(coupon).getResultIntent());
        // The available list drops from 2 rows to 1, leaving only the extra row, and the used list
        // gains the coupon at position 1 with today's date.
        assertEquals(1, available.getAdapter().getCount());
        assertEquals("Two curries for $25", rowText(used, 1, R.id.text_deal_name));
        assertEquals("Used on " + DateTime.now().toString("dd/MM/yyyy"), rowText(used, 1, R.id.text_expiry_info));
    }

    @Test
    public void aCouponUsedElsewhereIsRefusedThenOpensForViewingOnly() {
        MainActivity main = startWithCoupon("coupon-used-elsewhere", 1);
        CouponActivity coupon = openCoupon(main, couponList(main, "AvailableCouponListFragment"));
        long id = ((Coupon) mCouponIntent.getParcelableExtra("coupon")).getId();
        // The coupon is used once through the REST client, so the later tap in the app meets a
        // coupon the server already counts as used.
        await(done -> RestClient.from(mContext).getCouponService().useCouponById(id, done));

        useCoupon(coupon);
        loadingGone(coupon);
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        // This refusal keeps the user signed in and the screen open, unlike the ended-session test
        // below.
        assertEquals("This coupon has already been used.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, coupon.findViewById(R.id.layout_success).getVisibility());
        assertFalse(coupon.isFinishing());
        assertTrue(new UserManager(mContext).isLoggedIn());

        // The used list now holds the same coupon id, shown without the use button.
        CouponActivity usedCoupon = openCoupon(main, showUsedList(main));
        Coupon used = mCouponIntent.getParcelableExtra("coupon");
        assertEquals(id, used.getId());
        assertEquals(View.GONE, usedCoupon.findViewById(R.id.button_use_coupon).getVisibility());
        assertEquals("Used on\n" + used.getDateTimeUsed().toString(WHEN), text(usedCoupon, R.id.text_expiry_info));

        usedCoupon.findViewById(R.id.button_view_details).performClick();
        Intent details = shadowOf(usedCoupon).getNextStartedActivity();
        // A deal opened from a used coupon carries hideClaimDealButton set to true, and the deal
        // screen then hides its grab button.
        assertTrue(details.getBooleanExtra("hideClaimDealButton", false));
        DealActivity deal = Robolectric.buildActivity(DealActivity.class, details).setup().get();
        DealActivityTest.loaded(deal);
        assertEquals("Free scone with any large coffee", text(deal, R.id.text_title_deal));
        assertEquals(View.GONE, deal.findViewById(R.id.button_grab_deal).getVisibility());
    }

    @Test
    public void usingACouponForAnEndedSessionToastsSignsOutAndCloses() {
        MainActivity main = startWithCoupon("coupon-ended-session", 3);
        CouponActivity coupon = openCoupon(main, couponList(main, "AvailableCouponListFragment"));
        // Ends the session through the REST client, so the app's use request is made with a
        // session the server no longer accepts.
        await(done -> RestClient.from(mContext).getUserService().logout(null, done));

        useCoupon(coupon);
        // For an ended session the screen toasts the sign-in message, signs the user out locally
        // and finishes.
        StandIn.waitFor(coupon::isFinishing);
        assertEquals("You need to log in first.", ShadowToast.getTextOfLatestToast());
        assertFalse(new UserManager(mContext).isLoggedIn());
    }
}
