/*
 * Drives MainActivity as the launcher starts it, with StandIn reset before each test. It checks
 * the pager's pages, deal paging and refresh, failed loads, the coupon lists signed in, signed out
 * and after a recreate, a session the server has ended, signing out, and the toolbar sliding on
 * scroll. The helpers find pages by the tags the pager adapter gives them, and reach private
 * listeners through reflection to fake a pull-to-refresh or a scroll. They also run the toolbar's
 * animation to its end to read its offset. The lists count a header at position 0 and, while more
 * pages may follow, a loading footer at the end, so row counts run one or two above the items
 * loaded.
 */
package nz.co.cyvirix.plate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import nz.co.cyvirix.plate.activity.MainActivity;
import nz.co.cyvirix.plate.activity.SignUpActivity;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.UserManager;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/**
 * The main screen as the launcher starts it, against the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static MainActivity start() {
        // setup runs the activity through create, start and resume and makes it visible, so its
        // lists are laid out.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView dealList(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list_deals);
        // A count above two means at least one deal has arrived besides the header and the footer.
        StandIn.waitFor(() -> list.getAdapter().getCount() > 2);
        return list;
    }

    private static Fragment page(MainActivity activity, int position) {
        // Rebuilds the tag that the support FragmentPagerAdapter gives each page,
        // android:switcher, the pager's id and the position, to find the page's fragment.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** A coupon list, which the coupon page holds as its own child. */
    static Fragment couponFragment(MainActivity activity, String tag) {
        // Page 1 is the Coupons page, as the pager's titles show.
        return page(activity, 1).getChildFragmentManager().findFragmentByTag(tag);
    }

    private static ListView couponList(MainActivity activity, String tag) {
        // Both coupon lists use the same view id, so the fragment's tag alone decides which list
        // is returned.
        return (ListView) couponFragment(activity, tag).getView().findViewById(R.id.list_available_coupons);
    }

    /** Pulls the list behind the swipe layout to refresh. */
    private static void refresh(View swipe) throws Exception {
        // No public getter exposes the refresh listener, so reflection reads it and calls
        // onRefresh directly, the call that a pull would make.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Tells the list's scroll listener that the row shows, which starts the next page's load, and
     * pulls to refresh before that page is handed over; the main looper then hands over both, the
     * page's first.
     */
    private static void refreshWhileTheNextPageLoads(ListView list, View swipe, int position) throws Exception {
        // The scroll listener is private too; calling onScroll with this first position, 5 visible
        // rows and the full count makes the list's own listener treat the rows near the end as
        // shown.
        Field scrollListener = AbsListView.class.getDeclaredField("mOnScrollListener");
        scrollListener.setAccessible(true);
        ((AbsListView.OnScrollListener) scrollListener.get(list))
                .onScroll(list, position, 5, list.getAdapter().getCount());
        // The first pause lets the next-page request go out before the refresh starts; the second
        // lets the refresh's answer arrive as well.
        Thread.sleep(1000);
        refresh(swipe);
        Thread.sleep(1000);
        // Done once refreshing has stopped, which happens after the refresh's answer is handled.
        StandIn.waitFor(() -> !((SwipeRefreshLayout) swipe).isRefreshing());
    }

    /** What the stand-in answers a profile request made in the session. */
    private static int profileStatus(String sessionId) {
        try {
            // Uses a raw connection rather than RestClient, so only the given sessionid cookie is
            // sent and the app's cookie store plays no part.
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(StandIn.server().baseUrl() + "/v1/profile").openConnection();
            connection.setRequestProperty("Cookie", "sessionid=" + sessionId);
            return connection.getResponseCode();
        } catch (IOException e) {
            // An IOException fails the test instead of being read as a status code.
            throw new AssertionError(e);
        }
    }

    /** The text a row of the list shows in the view with the given id. */
    static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so any position can be read
        // whether or not it is on screen.
        View row = list.getAdapter().getView(position, null, list);
        TextView text = (TextView) row.findViewById(id);
        // A hidden view reads as null, which lets the tests tell a deal without a time window from
        // one with empty text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String settingsRow(MainActivity activity) {
        // Row 1 of the settings list is the row that reads Sign in or Sign out.
        return rowText((ListView) activity.findViewById(R.id.list_settings), 1, R.id.text_title);
    }

    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        // setSelection takes effect on the next layout, so the first visible position is polled
        // until it matches.
        StandIn.waitFor(() -> list.getFirstVisiblePosition() == position);
    }

    /** Where the toolbar container's animation leaves it: 0 shown, minus its height hidden. */
    private static float toolbarOffset(MainActivity activity) {
        Animation animation = activity.findViewById(R.id.toolbar_sliding_tab_container).getAnimation();
        Transformation transformation = new Transformation();
        // Runs the animation to its end, so the next one may start.
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        // Asks for the transformation 10000 ms after a start of 0, and the assertions take that as
        // the end state.
        animation.getTransformation(10000, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // Only the vertical translation of the 3x3 matrix is read.
        return values[Matrix.MTRANS_Y];
    }

    @Test
    public void startShowsTheTitledPagesAndTheFirstPageOfDeals() {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Deals", pager.getAdapter().getPageTitle(0));
        assertEquals("Coupons", pager.getAdapter().getPageTitle(1));
        assertEquals("Settings", pager.getAdapter().getPageTitle(2));

        ListView deals = dealList(activity);
        // The header, 20 deals and the loading footer.
        assertEquals(22, deals.getAdapter().getCount());
        assertEquals("Free scone with any large coffee", rowText(deals, 1, R.id.text_deal_name));
        assertEquals("The Copper Kettle", rowText(deals, 1, R.id.text_place));
        // The first deal has no time window, so its time view is hidden and reads null, while the
        // second deal's shows.
        assertNull(rowText(deals, 1, R.id.text_from_time_to_time));
        assertEquals("05:00PM - 08:00PM", rowText(deals, 2, R.id.text_from_time_to_time));

        // The very first launch opens the sign-up screen on top; later ones don't.
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second start opens nothing on top, because the first launch has already happened.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void dealsLoadTheNextPageNearTheEndAndAllAgainOnRefresh() throws Exception {
        MainActivity activity = start();
        ListView deals = dealList(activity);
        View swipe = activity.findViewById(R.id.swipe_refresh);
        // The page asked for before the refresh is not added to the refreshed list.
        refreshWhileTheNextPageLoads(deals, swipe, 17);
        // Still 22: the refresh reloaded the first page, and the next page's answer, which was
        // handed over first, was dropped.
        assertEquals(22, deals.getAdapter().getCount());
        // Showing row 17 near the end starts the real next-page load.
        scrollTo(deals, 17);
        // 28 deals: the short second page removes the loading footer.
        StandIn.waitFor(() -> deals.getAdapter().getCount() == 29);
        assertEquals("Free tiramisu with two mains", rowText(deals, 9, R.id.text_deal_name));

        scrollTo(deals, 0);
        refresh(swipe);
        // Refreshing at the top goes back to the first page alone: 22 rows again.
        StandIn.waitFor(() -> deals.getAdapter().getCount() == 22);
    }

    @Test
    public void aFailedLoadShowsItsMessage() {
        StandIn.whileStopped(() -> {
            start();
            // The toast follows the failed call, so the test waits for it.
            StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Please make sure that you are connected to the internet.",
                    ShadowToast.getTextOfLatestToast());
        });

        // A refresh that fails once the screen has gone ends quietly.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        dealList(controller.get());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) controller.get().findViewById(R.id.swipe_refresh);
        // The screen is destroyed before the refresh, so the refresh's failure comes back after
        // the screen has gone.
        controller.pause().stop().destroy();
        StandIn.whileStopped(() -> {
            try {
                refresh(swipe);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Ending quietly means no exception is thrown and refreshing turns off.
            StandIn.waitFor(() -> !swipe.isRefreshing());
        });
    }

    @Test
    public void couponListsShowTheSignedInUsersCoupons() {
        // Signed out, the coupon lists load nothing.
        MainActivity signedOut = start();
        dealList(signedOut);
        // One row, the header only: with no user, no coupons are loaded.
        assertEquals(1, couponList(signedOut, "AvailableCouponListFragment").getAdapter().getCount());

        StandIn.signIn(mContext, "known-user-token");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView available = couponList(activity, "AvailableCouponListFragment");
        // The header plus the user's one available coupon.
        StandIn.waitFor(() -> available.getAdapter().getCount() == 2);
        assertEquals("Fish and chips for two, $18", rowText(available, 1, R.id.text_deal_name));
        // The number of days depends on today's date, so only the form of the text is checked.
        assertTrue(rowText(available, 1, R.id.text_expiry_info).matches("Expires in \\d+ days"));

        ((RadioButton) activity.findViewById(R.id.radio_button_coupon_used_expired)).setChecked(true);
        // The used or expired list is added when its radio button is checked, so its fragment is
        // waited for.
        StandIn.waitFor(() -> couponFragment(activity, "UsedExpiredCouponListFragment") != null);
        ListView used = couponList(activity, "UsedExpiredCouponListFragment");
        // The header plus two coupons: row 1 was used yesterday, row 2 has expired.
        StandIn.waitFor(() -> used.getAdapter().getCount() == 3);
        // The expected date is computed from now in the same dd/MM/yyyy format, so the check holds
        // on any day.
        assertEquals("Used on " + DateTime.now().minusDays(1).toString("dd/MM/yyyy"),
                rowText(used, 1, R.id.text_expiry_info));
        assertEquals("Expired", rowText(used, 2, R.id.text_expiry_info));
        // Switching hides the available list rather than removing it.
        assertTrue(couponFragment(activity, "AvailableCouponListFragment").isHidden());

        // Rebuilt, as on turning the device, the page shows both lists as they were.
        MainActivity rebuilt = controller.recreate().get();
        // Checked without waiting for a load: both counts are present as soon as the rebuilt
        // screen is returned.
        assertEquals(3, couponList(rebuilt, "UsedExpiredCouponListFragment").getAdapter().getCount());
        assertEquals(2, couponList(rebuilt, "AvailableCouponListFragment").getAdapter().getCount());
        assertTrue(couponFragment(rebuilt, "AvailableCouponListFragment").isHidden());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void couponsLoadTheNextPageAtTheEndOfTheList() throws Exception {
        StandIn.signIn(mContext, "many-coupons-token");
        MainActivity activity = start();
        // Discards the sign-up intent, so the next check sees only what the footer click starts.
        shadowOf(activity).getNextStartedActivity();
        ListView available = couponList(activity, "AvailableCouponListFragment");
        // The header, 20 coupons and the loading footer, which opens nothing.
        StandIn.waitFor(() -> available.getAdapter().getCount() == 22);
        available.performItemClick(null, 21, 21);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The page asked for before the refresh is not added to the refreshed list.
        refreshWhileTheNextPageLoads(available, couponFragment(activity, "AvailableCouponListFragment")
                .getView().findViewById(R.id.swipe_refresh), 21);
        // Still 22 after the refresh: the page asked for before it was dropped.
        assertEquals(22, available.getAdapter().getCount());
        // Selecting the footer row brings the end of the list into view, which starts the real
        // next-page load.
        available.setSelection(21);
        // 22 coupons: the short second page removes the loading footer.
        StandIn.waitFor(() -> available.getAdapter().getCount() == 23);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSignsOut() {
        StandIn.signIn(mContext, "main-expired-session");
        MainActivity activity = start();
        dealList(activity);
        // The settings row reads Sign out while a session is held.
        assertEquals("Sign out", settingsRow(activity));

        // The server ends the session behind the app's back; the next coupon load answers 401.
        StandIn.await(done -> RestClient.from(mContext).getUserService().logout(null, done));
        ((nz.co.cyvirix.plate.fragment.CouponTabFragment) page(activity, 1)).refreshAvailableCouponList();
        StandIn.waitFor(() -> !new UserManager(mContext).isLoggedIn());
        // The settings row changes once the app has signed out.
        assertEquals("Sign in", settingsRow(activity));
    }

    @Test
    public void signingOutClearsTheSessionAndTheCoupons() {
        StandIn.signIn(mContext, "main-sign-out");
        // Deal 1 is claimed before launch, so the signed-in deal list starts with the second deal.
        StandIn.await(done -> RestClient.from(mContext).getDealService().claimDealById(1, done));

        MainActivity activity = start();
        ListView deals = dealList(activity);
        assertEquals("Two curries for $25", rowText(deals, 1, R.id.text_deal_name));
        ListView available = couponList(activity, "AvailableCouponListFragment");
        StandIn.waitFor(() -> available.getAdapter().getCount() == 2);
        // The session cookie is read before signing out, so the server can be asked about it
        // afterwards; 200 shows that it is still live.
        String session = mContext.getSharedPreferences(RestClient.PersistentCookieStore.PREFERENCE_COOKIES,
                Context.MODE_PRIVATE).getString("sessionid", null);
        assertEquals(200, profileStatus(session));

        ListView settings = (ListView) activity.findViewById(R.id.list_settings);
        // Row 1 of settings reads Sign out, and clicking it asks for confirmation in a dialog.
        settings.performItemClick(settings.getChildAt(1), 1, 1);
        StandIn.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("SignOutConfirmDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SignOutConfirmDialogFragment");
        dialog.getView().findViewById(R.id.button_sign_out).performClick();

        // Checked without waiting: the row text, the coupon list left with only its header and the
        // empty cookie store all change on the click itself.
        assertEquals("Sign in", settingsRow(activity));
        assertEquals(1, available.getAdapter().getCount());
        assertTrue(mContext.getSharedPreferences(RestClient.PersistentCookieStore.PREFERENCE_COOKIES,
                Context.MODE_PRIVATE).getAll().isEmpty());
        // The server was told: the session is over.
        StandIn.waitFor(() -> profileStatus(session) == 401);
        // The deals reload for nobody in particular, the claimed one among them.
        StandIn.waitFor(() -> deals.getAdapter().getCount() == 22
                && "Free scone with any large coffee".equals(rowText(deals, 1, R.id.text_deal_name)));
    }

    @Test
    public void theToolbarSlidesAwayOnScrollingDownAndBack() {
        MainActivity activity = start();
        ListView deals = dealList(activity);
        // The negated height is the offset of a hidden toolbar; it must be non-zero for the checks
        // below to tell shown from hidden.
        float height = -activity.findViewById(R.id.toolbar_sliding_tab_container).getHeight();
        assertTrue(height < 0);

        // The direction of each scroll decides the result: scrolling down to 6 hides the toolbar,
        // up to 3 shows it, down to 8 hides it, and back to 0 shows it.
        scrollTo(deals, 6);
        assertEquals(height, toolbarOffset(activity), 0);
        scrollTo(deals, 3);
        assertEquals(0, toolbarOffset(activity), 0);
        scrollTo(deals, 8);
        assertEquals(height, toolbarOffset(activity), 0);
        scrollTo(deals, 0);
        assertEquals(0, toolbarOffset(activity), 0);
        // Down from where the list last scrolled before its header showed.
        scrollTo(deals, 12);
        assertEquals(height, toolbarOffset(activity), 0);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // A drag of the pager, even one that moves nothing, shows the toolbar again.
        pager.beginFakeDrag();
        pager.endFakeDrag();
        assertEquals(0, toolbarOffset(activity), 0);

        // A scroll listener set on the list hears the scroll states, and the scrolls by the header.
        scrollTo(deals, 0);
        // Counts the scroll-state changes and the scrolls heard by the test's own listener.
        int[] heard = {0, 0};
        deals.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                heard[0]++;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                heard[1]++;
            }
        });
        // smoothScrollBy moves 20 pixels with a duration of 0, which must produce both a state
        // change and a scroll for the listener.
        deals.smoothScrollBy(20, 0);
        StandIn.waitFor(() -> heard[0] > 0 && heard[1] > 0);
    }
}
