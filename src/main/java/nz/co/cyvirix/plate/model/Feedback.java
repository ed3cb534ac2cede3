/*
 * Holds the user's feedback text with its type and app version, and adds platform details at read
 * time: a fixed Android code, the OS release, and the device maker and model from Build. The
 * platform fields are computed by the getters and never stored, so they always describe the device
 * the code runs on.
 */
package nz.co.cyvirix.plate.model;

import android.os.Build;

/**
 * Feedback sent to the server, with the platform, its version and the device it came from.
 */
public class Feedback {

    /**
     * Android's code for the platform field.
     */
    private static final int PLATFORM_ANDROID = 1;

    public enum FeedbackType {
        /**
         * GENERAL is the only type; getCode returns its number, 1.
         */
        GENERAL(1);

        private final int mCode;

        FeedbackType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private FeedbackType mFeedbackType;
    private String mAppVersion;
    private String mContent;

    public Feedback(FeedbackType feedbackType, String appVersion, String content) {
        mFeedbackType = feedbackType;
        mAppVersion = appVersion;
        mContent = content;
    }

    public FeedbackType getFeedbackType() {
        return mFeedbackType;
    }

    public String getContent() {
        return mContent;
    }

    public int getPlatform() {
        return PLATFORM_ANDROID;
    }

    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getDevice() {
        // Joins maker and model with a space: maker "maker" and model "model1" give "maker
        // model1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
