/*
 * Drives the deal screen the way a user reaches it. start builds MainActivity and discards the
 * sign-up launch. openDeal waits for the deal list, clicks a row and builds DealActivity from the
 * intent that the click started, keeping that intent so a claim's result can later be fed back to
 * the main screen. Because the deal, the map, dialogs and toasts all arrive asynchronously, the
 * helpers poll through StandIn.waitFor. The tests cover the titles shown at once and the full deal
 * after it loads, the call and directions intents, and claiming when signed in, with no claims
 * left, signed out and with a session the server has ended.
 */
package nz.co.cyvirix.plate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;


import nz.co.cyvirix.plate.activity.DealActivity;
import nz.co.cyvirix.plate.activity.MainActivity;
import nz.co.cyvirix.plate.activity.SignUpActivity;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.model.Deal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * The deal screen as a tap on the main screen's deal list opens it, against the REST
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DealActivityTest {

    private Context mContext;
    /**
     * Set by openDeal and passed back with the deal screen's result, so the main screen receives
     * that result as the answer to its own request.
     */
    private Intent mDealIntent;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** The main screen, without the sign-up screen that the first launch opens on top. */
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taking the next started intent discards it; otherwise a later check for the deal intent
        // would return the sign-up intent first.
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Taps the row at the position of the main screen's deal list and opens what it starts. */
    private DealActivity openDeal(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.list_deals);
        // More than two rows means at least one deal is present besides the header and the loading
        // footer.
        StandIn.waitFor(() -> list.getAdapter().getCount() > 2);
        // Positions are adapter positions, so 0 is the header and deals start at 1; getChildAt
        // uses the same index, which matches only while the list is unscrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        mDealIntent = shadowOf(main).getNextStartedActivity();
        // The deal screen is built from the captured intent, so it sees exactly the extras that
        // the click put there.
        return Robolectric.buildActivity(DealActivity.class, mDealIntent).setup().get();
    }

    /** Waits for the full deal to arrive. */
    static void loaded(DealActivity deal) {
        // The long description fills only once the full deal has arrived; the titles shown before
        // that come from the list's data.
        StandIn.waitFor(() -> text(deal, R.id.text_long_description).length() > 0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches from the decor view, so the same lookup by id works for an activity as for a
        // dialog's view.
        return text(activity.getWindow().getDecorView(), id);
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // A dialog fragment may not be attached immediately after the click, so its tag is polled
        // rather than looked up once.
        StandIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static GoogleMap map(DealActivity deal) {
        // A one-element array lets the lambda store the map, since a lambda may capture only
        // effectively final locals.
        GoogleMap[] map = {null};
        ((SupportMapFragment) deal.getSupportFragmentManager().findFragmentByTag("SupportMapFragment"))
                .getMapAsync(ready -> map[0] = ready);
        // getMapAsync hands the map over later, so the helper waits until the callback has stored
        // it.
        StandIn.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Intent tap(DealActivity deal, int id) {
        deal.findViewById(id).performClick();
        // Returns null when the click started nothing, as when the place has no phone number.
        return shadowOf(deal).getNextStartedActivity();
    }

    @Test
    public void aTappedDealShowsTheListsTitlesThenTheWholeDealAndItsPlaceOnTheMap() {
        MainActivity main = start();
        // Position 2 is the second deal, just after the first deal and the header.
        DealActivity deal = openDeal(main, 2);
        assertEquals("Two curries for $25", text(deal, R.id.text_title_deal));
        assertEquals("Saffron House", text(deal, R.id.text_title_place));
        assertEquals("05:00PM - 08:00PM", text(deal, R.id.text_title_from_time_to_time));

        // The fields below are filled from the full deal, so they are read only after it has
        // loaded.
        loaded(deal);
        assertEquals("Any two curries from the main menu, served with rice.",
                text(deal, R.id.text_long_description));
        assertEquals("Dine in only. Not with other offers.", text(deal, R.id.text_conditions));
        assertEquals("Saffron House", text(deal, R.id.text_place_name));
        assertEquals("Indian", text(deal, R.id.text_place_cuisine));
        assertEquals("48 Market Lane, Port Amberley", text(deal, R.id.text_place_address));
        assertEquals("Family-run curry house with a tandoor oven and a long list of vegetarian dishes.",
                text(deal, R.id.text_place_description));
        ImageView background = (ImageView) deal.findViewById(R.id.image_background);
        // The background image loads separately from the text, so it is waited for on its own.
        StandIn.waitFor(() -> background.getDrawable() != null);

        GoogleMap map = map(deal);
        // Marked once the map is ready, and again once the deal arrives: always at the place.
        assertFalse(map.getMarkers().isEmpty());
        for (MarkerOptions marker : map.getMarkers()) {
            assertEquals(-37.6883, marker.getPosition().latitude, 0);
            assertEquals(176.1702, marker.getPosition().longitude, 0);
        }
        // The camera is centred on the same point as the markers.
        assertEquals(-37.6883, map.getCamera().target.latitude, 0);
        assertEquals(176.1702, map.getCamera().target.longitude, 0);
        // With all gestures disabled, the map cannot be moved away from the place.
        assertFalse(map.getUiSettings().isAllGesturesEnabled());

        // The list's header holds no deal and opens nothing.
        ListView deals = (ListView) main.findViewById(R.id.list_deals);
        deals.performItemClick(deals.getChildAt(0), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void callDialsThePlacesNumber() {
        // Position 1 opens the list's first deal.
        DealActivity deal = openDeal(start(), 1);
        // A deal of type 1 has no time window.
        assertEquals(View.GONE, deal.findViewById(R.id.text_title_from_time_to_time).getVisibility());
        loaded(deal);
        Intent dial = tap(deal, R.id.button_call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The place's number goes into the tel: URI in the form asserted here, spaces included.
        assertEquals("tel:+64 7 555 0142", dial.getDataString());
    }

    @Test
    public void callingAPlaceWithNoNumberToastsInstead() {
        DealActivity deal = openDeal(start(), 3);
        loaded(deal);
        // The place of the third deal has no phone number, so the tap starts no activity.
        assertNull(tap(deal, R.id.button_call));
        assertEquals("This place has no phone number.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directionsOpenTheMapFromHereToThePlace() {
        DealActivity deal = openDeal(start(), 1);
        loaded(deal);
        Intent view = tap(deal, R.id.button_find_directions);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Directions start at My Location and end at the place's coordinates as daddr; these
        // coordinates differ from those of the deal checked on the map above.
        assertEquals("http://maps.google.com/maps?f=d&saddr=My+Location&daddr=-37.6861,176.1667",
                view.getDataString());
    }

    @Test
    public void claimingADealMovesItFromTheDealsToTheCoupons() {
        StandIn.signIn(mContext, "deal-claim");
        MainActivity main = start();
        DealActivity deal = openDeal(main, 1);
        loaded(deal);
        View grab = deal.findViewById(R.id.button_grab_deal);
        // The grab button is already visible for this deal before any click.
        assertEquals(View.VISIBLE, grab.getVisibility());
        grab.performClick();
        DialogFragment confirm = dialog(deal, "DealConfirmDialogFragment");
        // Three claims are left for a user who has claimed nothing; the no-claims test below uses
        // up all three.
        assertEquals("Claims left today: 3. Claim this deal?",
                text(confirm.getView(), R.id.text_claims_left));

        confirm.getView().findViewById(R.id.button_confirm).performClick();
        // The claim call is asynchronous, so the test waits for the screen to finish before
        // checking the toast and the result.
        StandIn.waitFor(deal::isFinishing);
        assertEquals("Deal claimed! Find it in your coupons.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(deal).getResultCode());
        Intent data = shadowOf(deal).getResultIntent();
        // The result carries the claimed deal under dealToRemove: id 1, the deal from row 1.
        assertEquals(1, ((Deal) data.getParcelableExtra("dealToRemove")).getId());

        // The result is delivered by hand with receiveResult against the captured intent, so the
        // main screen handles it as the answer to its own request.
        shadowOf(main).receiveResult(mDealIntent, Activity.RESULT_OK, data);
        ListView deals = (ListView) main.findViewById(R.id.list_deals);
        // Row 1 now holds what was the second deal, which shows that the claimed deal left the
        // list.
        assertEquals("Two curries for $25", MainActivityTest.rowText(deals, 1, R.id.text_deal_name));
        ListView available = (ListView) MainActivityTest.couponFragment(main, "AvailableCouponListFragment")
                .getView().findViewById(R.id.list_available_coupons);
        // Two rows are the header and the coupon just claimed; that coupon is named after the
        // claimed deal, the free scone, which was the first deal.
        StandIn.waitFor(() -> available.getAdapter().getCount() == 2);
        assertEquals("Free scone with any large coffee",
                MainActivityTest.rowText(available, 1, R.id.text_deal_name));
    }

    @Test
    public void claimingWithNoClaimsLeftOnlyToasts() {
        StandIn.signIn(mContext, "deal-no-claims-left");
        for (long id : new long[] {1, 2, 3}) {
            // Three claims made before the screen opens use up the day's count of 3; await lets
            // each one finish before the next is made.
            StandIn.await(done -> RestClient.from(mContext).getDealService().claimDealById(id, done));
        }
        DealActivity deal = openDeal(start(), 1);
        loaded(deal);
        View grab = deal.findViewById(R.id.button_grab_deal);
        grab.performClick();
        // The button is disabled while the claim check is in flight and is enabled again once it
        // answers, by which time the toast is shown.
        assertFalse(grab.isEnabled());
        StandIn.waitFor(grab::isEnabled);
        assertEquals("You've run out of claims for today. Come back tomorrow!",
                ShadowToast.getTextOfLatestToast());
        // With no claims left, no confirm dialog is shown.
        assertNull(deal.getSupportFragmentManager().findFragmentByTag("DealConfirmDialogFragment"));
    }

    @Test
    public void claimingSignedOutAsksToSignInWithFacebook() {
        // Nothing is signed in after the reset, so grabbing the deal asks the user to log in.
        DealActivity deal = openDeal(start(), 1);
        loaded(deal);
        deal.findViewById(R.id.button_grab_deal).performClick();
        DialogFragment login = dialog(deal, "LoginDialogFragment");
        login.getView().findViewById(R.id.button_sign_in_with_facebook).performClick();
        // The Facebook button opens the sign-up screen.
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(deal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClaimRefusedForAnEndedSessionToastsAndSignsOut() {
        StandIn.signIn(mContext, "deal-claim-ended-session");
        DealActivity deal = openDeal(start(), 1);
        loaded(deal);
        deal.findViewById(R.id.button_grab_deal).performClick();
        DialogFragment confirm = dialog(deal, "DealConfirmDialogFragment");
        // Logs the session out on the server while the confirm dialog is open, so the claim that
        // follows is refused.
        StandIn.await(done -> RestClient.from(mContext).getUserService().logout(null, done));

        confirm.getView().findViewById(R.id.button_confirm).performClick();
        // The local sign-out follows the refused call, so it is polled for.
        StandIn.waitFor(() -> !new UserManager(mContext).isLoggedIn());
        assertEquals("You need to log in first.", ShadowToast.getTextOfLatestToast());
        // The loading dialog must have gone before the test checks that the screen stayed open and
        // set no result.
        StandIn.waitFor(() -> deal.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment") == null);
        assertFalse(deal.isFinishing());
        assertNull(shadowOf(deal).getResultIntent());
    }
}
