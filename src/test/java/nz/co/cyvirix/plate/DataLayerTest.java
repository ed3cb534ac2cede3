/*
 * Tests the app's REST data layer directly, with no screen involved. Each test resets StandIn,
 * makes calls through RestClient.from on the application context, and blocks on a Result callback
 * until success or failure has run. Result records whichever outcome came and then sets a volatile
 * flag, which await polls through StandIn.waitFor. The callback's thread and the test thread share
 * only that flag and the two atomic references. The tests cover session cookies surviving a new
 * client and clearing on logout, 401 and refused-connection failures with their messages, deal
 * parsing, and a Coupon surviving a Parcel round trip.
 */
package nz.co.cyvirix.plate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.model.Coupon;
import nz.co.cyvirix.plate.model.Deal;
import nz.co.cyvirix.plate.model.UserDealsProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.client.Response;

/**
 * The data layer as the app builds it, against the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The application context, whose shared preferences hold the cookies that both RestClient and
     * UserManager read.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset StandIn; tests that need a user sign in themselves.
        StandIn.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Collects what a call hands its callback. */
    private static class Result<T> extends CustomCallback<T> {
        /**
         * Written on the callback's thread and read on the test thread, so the outcome is kept in
         * atomic references rather than plain fields.
         */
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<CustomError> error = new AtomicReference<>();
        /**
         * Volatile so that the polling loop in await sees the write made on the callback's thread.
         */
        volatile boolean done;

        @Override
        public void success(T t, Response response) {
            value.set(t);
            // done is written after value, so once await sees it the value is already visible to
            // the test thread.
            done = true;
        }

        @Override
        public void failure(CustomError customError) {
            error.set(customError);
            done = true;
        }

        /**
         * Returns once either callback has run, without saying which; callers read value or error,
         * and the other one stays null.
         */
        Result<T> await() {
            StandIn.waitFor(() -> done);
            return this;
        }
    }

    /**
     * RestClient.from is looked up on every call, so after a test clears the singleton the next
     * call gets a new client.
     */
    private Result<UserDealsProfile> getProfile() {
        Result<UserDealsProfile> result = new Result<>();
        RestClient.from(mContext).getUserService().getCurrentUserDealsProfile(result);
        return result.await();
    }

    @Test
    public void loginKeepsTheSessionCookiesAcrossClients() throws Exception {
        // Signing in has to leave sessionid and csrftoken in the preferences that
        // PersistentCookieStore uses, which the two checks below read.
        StandIn.signIn(mContext, "data-layer-user");

        SharedPreferences cookies = mContext.getSharedPreferences(
                RestClient.PersistentCookieStore.PREFERENCE_COOKIES, Context.MODE_PRIVATE);
        assertFalse(cookies.getString("sessionid", "").isEmpty());
        assertFalse(cookies.getString("csrftoken", "").isEmpty());
        // A claims count of 3 in the profile shows that the request carried the signed-in session.
        assertEquals(3, getProfile().value.get().getClaims());

        // A new client on the same preferences, as after a restart, is still signed in.
        StandIn.setStatic(RestClient.class, "mInstance", null);
        assertEquals(3, getProfile().value.get().getClaims());

        // Logging out clears the cookies, so the server no longer knows the user.
        new UserManager(mContext).logout();
        assertTrue(cookies.getAll().isEmpty());
        // With the cookies gone, the same request now reaches failure with code 401 instead of
        // success.
        CustomError error = getProfile().error.get();
        assertEquals(401, error.getCode());
    }

    @Test
    public void unauthorizedCallsReachFailureWithTheServersMessage() {
        // Nothing signed in after the reset, so the profile call fails and value stays null.
        Result<UserDealsProfile> result = getProfile();
        assertNull(result.value.get());
        assertEquals(401, result.error.get().getCode());
        assertEquals("You need to log in first.", result.error.get().getMessage());
    }

    @Test
    public void dealsParseWithTheirPlace() {
        Result<List<Deal>> page = new Result<>();
        // Both arguments are 20, so this asks for the deals after the first 20; MainActivityTest
        // counts 28 deals in all, which leaves the 8 checked here.
        RestClient.from(mContext).getDealService().findAvailableDeals(20, 20, page);
        List<Deal> deals = page.await().value.get();
        assertEquals(8, deals.size());
        assertNotNull(deals.get(0).getPlace().getName());

        Result<Deal> one = new Result<>();
        // Fetches the listed deal again by its id, so its full fields can be compared with the
        // list entry.
        RestClient.from(mContext).getDealService().getDealById(deals.get(0).getId(), one);
        Deal deal = one.await().value.get();
        // The full deal must compare equal to the listed one and also carry a description, an
        // address and a non-zero latitude, which shows that its nested place was parsed.
        assertEquals(deals.get(0), deal);
        assertNotNull(deal.getDescription());
        assertNotNull(deal.getPlace().getAddress());
        assertTrue(deal.getPlace().getLatLng().latitude != 0);
    }

    @Test
    public void aRefusedConnectionReachesFailureWithTheHandlersMessage() {
        // whileStopped runs the check with the server unreachable, so the failure comes from the
        // connection and the message is the app's own rather than one from the server.
        StandIn.whileStopped(() -> assertEquals("Please make sure that you are connected to the internet.",
                getProfile().error.get().getMessage()));
    }

    @Test
    public void aCouponComesBackWholeFromAParcel() {
        // Used or expired coupons need a signed-in user; this user's first such coupon is the one
        // sent through the parcel.
        StandIn.signIn(mContext, "known-user-token");
        Result<List<Coupon>> used = new Result<>();
        RestClient.from(mContext).getCouponService().findUsedOrExpiredCoupons(0, 20, used);
        Coupon coupon = used.await().value.get().get(0);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(coupon, 0);
        // The read position is rewound to 0, so readParcelable starts from what writeParcelable
        // wrote; Coupon's class loader is passed so that its creator can be found.
        parcel.setDataPosition(0);
        Coupon copy = parcel.readParcelable(Coupon.class.getClassLoader());
        // The parcel goes back to the pool only after the copy has been read out of it.
        parcel.recycle();

        // Equality alone might not cover every field, so the used flag, the expiry date, the
        // nested deal and its place's phone and longitude are compared one by one; the longitude
        // uses delta 0, an exact match.
        assertEquals(coupon, copy);
        assertEquals(coupon.isUsed(), copy.isUsed());
        assertEquals(coupon.getExpiryDate(), copy.getExpiryDate());
        assertEquals(coupon.getDeal(), copy.getDeal());
        assertEquals(coupon.getDeal().getFullName(), copy.getDeal().getFullName());
        assertEquals(coupon.getDeal().getPlace().getPhoneNumber(), copy.getDeal().getPlace().getPhoneNumber());
        assertEquals(coupon.getDeal().getPlace().getLatLng().longitude,
                copy.getDeal().getPlace().getLatLng().longitude, 0);
    }
}
