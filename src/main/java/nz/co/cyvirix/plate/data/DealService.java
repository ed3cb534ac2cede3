/*
 * Declares the deal endpoints for Retrofit: a paged list, a single deal by id, and a claim request
 * whose reply carries no body.
 */
package nz.co.cyvirix.plate.data;

import java.util.List;

import nz.co.cyvirix.plate.model.Deal;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface DealService {

    @GET("/v1/deals/all")
    void findAvailableDeals(@Query("offset") int offset, @Query("limit") int limit, CustomCallback<List<Deal>> callback);

    @GET("/v1/deals/{id}")
    void getDealById(@Path("id") long id, CustomCallback<Deal> callback);

    @POST("/v1/deals/{id}/claim")
    void claimDealById(@Path("id") long id, CustomCallback<Void> callback);
}
