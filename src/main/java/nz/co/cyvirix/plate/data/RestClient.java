/*
 * Builds one shared Retrofit setup and hands out the service proxies made from it. The first call
 * to from creates an OkHttp client whose cookie manager keeps cookies in shared preferences, a
 * Gson converter with a custom type adapter factory, and an error handler that turns network
 * failures into readable messages. All services share that client, so csrftoken or sessionid
 * cookies set by any response go out with later requests. UserManager opens the same preferences
 * file to read and clear those cookies.
 */
package nz.co.cyvirix.plate.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class RestClient {

    // The system property plate.baseUrl points the app at another server, such as a local stand-in.
    private static final String BASE_URL = System.getProperty("plate.baseUrl", "https://api.cyvirix.co.nz");

    /**
     * Created lazily under the class lock in from, and kept for the life of the process.
     */
    private static RestClient mInstance;

    private DealService mDealService;
    private UserService mUserService;
    private CouponService mCouponService;
    private SimpleFeedbackService mSimpleFeedbackService;

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized RestClient from(Context context) {
        if (mInstance == null) {
            mInstance = new RestClient(context);
        }
        return mInstance;
    }

    private RestClient(Context context) {
        OkHttpClient client = new OkHttpClient();
        // ACCEPT_ALL lets the manager store every cookie the server sends, whatever its domain.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
        OkClient okClient = new OkClient(client);

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(okClient)
                .setErrorHandler(new CustomErrorHandler())
                .setEndpoint(BASE_URL)
                .setConverter(new GsonConverter(gson))
                .build();

        mDealService = restAdapter.create(DealService.class);
        mUserService = restAdapter.create(UserService.class);
        mCouponService = restAdapter.create(CouponService.class);
        // Feedback calls are wrapped so callers pass a Feedback object instead of separate form
        // fields.
        mSimpleFeedbackService = new SimpleFeedbackService(restAdapter.create(FeedbackService.class));
    }

    public DealService getDealService() {
        return mDealService;
    }

    public UserService getUserService() {
        return mUserService;
    }

    public CouponService getCouponService() {
        return mCouponService;
    }

    public SimpleFeedbackService getSimpleFeedbackService() {
        return mSimpleFeedbackService;
    }

    // Persists cookies in shared preferences; only csrftoken and sessionid are sent back
    public static class PersistentCookieStore implements java.net.CookieStore {

        /**
         * Name of the preferences file; each cookie is stored under its own name as the key.
         */
        public static final String PREFERENCE_COOKIES =
                "nz.co.cyvirix.plate.data.PersistentCookieStore.PREFERENCE_COOKIES";

        private static final String LOG_TAG = "PersistentCookieStore";

        private SharedPreferences mPreferences;
        private CookieStore mDefaultCookieStore;

        public PersistentCookieStore(Context context) {
            mDefaultCookieStore = new CookieManager().getCookieStore();
            mPreferences = context.getSharedPreferences(PREFERENCE_COOKIES, Context.MODE_PRIVATE);
        }

        /**
         * Stores only the name and value, overwriting any earlier cookie of that name, so the URI,
         * path, domain and expiry are dropped. commit writes to disk before returning.
         */
        @Override
        public void add(URI uri, HttpCookie cookie) {
            Log.d(LOG_TAG, uri.toString() + ", " + cookie.getName());
            mPreferences.edit()
                    .putString(cookie.getName(), cookie.getValue())
                    .commit();
        }

        /**
         * Ignores the URI, so the same cookies go to every host this client calls.
         */
        @Override
        public List<HttpCookie> get(URI uri) {
            return getAllCookies();
        }

        @Override
        public List<HttpCookie> getCookies() {
            return getAllCookies();
        }

        /**
         * Builds fresh cookie objects from the saved values on each call, and skips a name that
         * has no saved value or an empty one.
         */
        private List<HttpCookie> getAllCookies() {
            List<HttpCookie> cookies = new ArrayList<>();
            String csrfToken = mPreferences.getString("csrftoken", "");
            if (!csrfToken.isEmpty()) {
                HttpCookie csrfCookie = new HttpCookie("csrftoken", csrfToken);
                // CookieManager sends no cookie without a path.
                csrfCookie.setPath("/");
                cookies.add(csrfCookie);
            }
            String sessionId = mPreferences.getString("sessionid", "");
            if (!sessionId.isEmpty()) {
                HttpCookie sessionCookie = new HttpCookie("sessionid", sessionId);
                sessionCookie.setPath("/");
                cookies.add(sessionCookie);
            }
            return cookies;
        }

        @Override
        public List<URI> getURIs() {
            return new ArrayList<>();
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            return false;
        }

        @Override
        public boolean removeAll() {
            return false;
        }
    }

    /**
     * Both kinds of network-level failure come back as SocketTimeoutException and are told apart
     * by message: a timeout asks the user to retry, and anything else asks them to check the
     * connection. HTTP, conversion and other errors go to Retrofit's default handling.
     */
    private static class CustomErrorHandler implements ErrorHandler {

        @Override
        public Throwable handleError(RetrofitError cause) {
            if (cause.getKind() == RetrofitError.Kind.NETWORK) {
                if (cause.getCause() instanceof SocketTimeoutException) {
                    return new SocketTimeoutException("Connection has timed out. Please try again.");
                } else {
                    return new SocketTimeoutException("Please make sure that you are connected to the internet.");
                }
            } else {
                return ErrorHandler.DEFAULT.handleError(cause);
            }
        }
    }
}
