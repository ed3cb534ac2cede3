/*
 * Declares the form-encoded feedback request, where each parameter becomes one form field. It is
 * package-private, and in the shown code it is created only in RestClient and reached through
 * SimpleFeedbackService.
 */
package nz.co.cyvirix.plate.data;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

interface FeedbackService {

    @FormUrlEncoded
    @POST("/v1/feedback/send")
    void sendFeedback(@Field("feedback_type") int type,
                      @Field("content") String content,
                      @Field("platform") int platform,
                      @Field("platform_version") String platformVersion,
                      @Field("app_version") String appVersion,
                      @Field("device") String device,
                      Callback<Void> callback);
}
