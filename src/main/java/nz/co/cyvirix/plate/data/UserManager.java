/*
 * Tracks whether the user is logged in and drives the login, logout and profile requests. The
 * logged-in flag lives in its own preferences file. The session cookies live in the file shared
 * with RestClient's cookie store, so clearing that file here stops them being sent. Successful
 * login and logout are announced on the shared bus as UserLoginStateChangedEvent.
 */
package nz.co.cyvirix.plate.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import nz.co.cyvirix.plate.event.SharedBus;
import nz.co.cyvirix.plate.event.UserLoginStateChangedEvent;
import nz.co.cyvirix.plate.model.UserDealsProfile;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserManager {

    private static final String PREFERENCES_USER_MANAGER = UserManager.class.getName();

    private static final String KEY_LOGGED_IN = "loggedIn";

    private SharedPreferences mCookiePreferences;
    private SharedPreferences mPreferences;

    private UserService mUserService;


    public UserManager(Context context) {
        mCookiePreferences = context.getSharedPreferences(RestClient.PersistentCookieStore.PREFERENCE_COOKIES, Context.MODE_PRIVATE);
        mPreferences = context.getSharedPreferences(PREFERENCES_USER_MANAGER, Context.MODE_PRIVATE);
        mUserService = RestClient.from(context).getUserService();
    }

    /**
     * Forwards both outcomes to callback unchanged, with no null check.
     */
    public void getProfile(final CustomCallback<UserDealsProfile> callback) {
        mUserService.getCurrentUserDealsProfile(new CustomCallback<UserDealsProfile>() {
            @Override
            public void success(UserDealsProfile userDealsProfile, Response response) {
                callback.success(userDealsProfile, response);
            }

            @Override
            public void failure(CustomError customError) {
                callback.failure(customError);
            }
        });
    }

    /**
     * On success the flag is set, the event is posted and callback gets a null body. On failure
     * only the flag is cleared and no event is posted. A null callback is allowed.
     */
    public void login(String fbToken, final CustomCallback<Void> callback) {
        mUserService.loginWithFacebook(fbToken, new Callback<Void>() {

            @Override
            public void success(Void aVoid, Response response) {
                mPreferences.edit().putBoolean(KEY_LOGGED_IN, true).commit();
                SharedBus.getInstance().post(new UserLoginStateChangedEvent(true));
                if (callback != null) {
                    callback.success(null, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mPreferences.edit().putBoolean(KEY_LOGGED_IN, false).commit();
                if (callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    public void logout() {
        logout(null);
    }

    public void logout(@Nullable final CustomCallback<Void> callback) {
        // The logout request still has to carry the session, so the cookies are read first.
        String cookies = "csrftoken=" + mCookiePreferences.getString("csrftoken", "")
                + "; sessionid=" + mCookiePreferences.getString("sessionid", "");
        // Clear cookies
        mCookiePreferences.edit().clear().commit();

        // Cookies are cleared even when logged out. Only a logged-in user triggers the flag
        // change, the event and the request; otherwise callback is never called.
        if (isLoggedIn()) {
            mPreferences.edit().putBoolean(KEY_LOGGED_IN, false).commit();

            // Not waiting for response
            SharedBus.getInstance().post(new UserLoginStateChangedEvent(false));

            if (callback != null) {
                mUserService.logout(cookies, callback);
            } else {
                // With no callback, the reply is discarded through EmptyCallback.
                mUserService.logout(cookies, new EmptyCallback<Void>());
            }
        }
    }

    /**
     * Reads only the local flag and does not ask the server.
     */
    public boolean isLoggedIn() {
        return mPreferences.getBoolean(KEY_LOGGED_IN, false);
    }

    private class EmptyCallback<T> extends CustomCallback<T> {
        @Override
        public void success(T t, Response response) { }

        @Override
        public void failure(CustomError customError) { }
    }
}
