/*
 * Unpacks a Feedback object into the separate form fields the feedback request needs, sends it,
 * and reports the outcome to the given callback.
 */
package nz.co.cyvirix.plate.data;

import android.support.annotation.NonNull;

import nz.co.cyvirix.plate.model.Feedback;

public class SimpleFeedbackService {

    private FeedbackService mFeedbackService;

    public SimpleFeedbackService(@NonNull FeedbackService feedbackService) {
        mFeedbackService = feedbackService;
    }

    /**
     * The feedback type is sent as its int code.
     */
    public void sendFeedback(@NonNull Feedback feedback, @NonNull final CustomCallback<Void> callback) {
        mFeedbackService.sendFeedback(feedback.getFeedbackType().getCode(), feedback.getContent(), feedback.getPlatform(),
                feedback.getPlatformVersion(), feedback.getAppVersion(), feedback.getDevice(), callback);
    }
}
