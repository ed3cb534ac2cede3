package nz.co.cyvirix.plate.data;

import nz.co.cyvirix.plate.model.UserDealsProfile;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

public interface UserService {

    /**
     * The Facebook token goes in the access_token header, not in the body or query.
     */
    @POST("/v1/login")
    void loginWithFacebook(@Header("access_token") String accessToken, Callback<Void> callback);

    /**
     * The session cookies go in the Cookie header, read before logout clears them from the store.
     */
    @POST("/v1/logout")
    void logout(@Header("Cookie") String cookies, Callback<Void> callback);

    @GET("/v1/profile")
    void getCurrentUserDealsProfile(Callback<UserDealsProfile> callback);
}
