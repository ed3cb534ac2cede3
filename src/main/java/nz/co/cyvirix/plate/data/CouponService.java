/*
 * Declares the coupon endpoints that Retrofit turns into asynchronous calls, with each result
 * arriving through the callback. The two list queries differ only in the fixed available flag, and
 * both page with offset and limit.
 */
package nz.co.cyvirix.plate.data;

import java.util.List;

import nz.co.cyvirix.plate.model.Coupon;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface CouponService {

    // Fetch available coupons
    @GET("/v1/coupons/all?available=yes")
    void findAvailableCoupons(@Query("offset") int offset, @Query("limit") int limit, CustomCallback<List<Coupon>> callback);

    // Fetch used or expired coupons
    @GET("/v1/coupons/all?available=no")
    void findUsedOrExpiredCoupons(@Query("offset") int offset, @Query("limit") int limit, CustomCallback<List<Coupon>> callback);

    /**
     * Fetches one coupon by its numeric id.
     */
    @GET("/v1/coupons/{id}")
    void getCouponById(@Path("id") long id, CustomCallback<Coupon> callback);

    // Use coupon
    @POST("/v1/coupons/{id}/use")
    void useCouponById(@Path("id") long id, CustomCallback<Void> callback);
}
