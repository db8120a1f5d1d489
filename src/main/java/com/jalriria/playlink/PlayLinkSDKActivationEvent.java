package com.jalriria.playlink;

/**
 * Data structure for storing data about a playlink activation event
 */
public class PlayLinkSDKActivationEvent {

    private boolean mIsAfterGameLaunched;
    private PlayLinkSDKActivationError mError;
    private int mNbRetries;
    /**
     * Defaults to -1 until setDuration is called, so -1 means no duration was recorded.
     */
    private long mDuration = -1;

    public PlayLinkSDKActivationEvent(boolean isAfterGameLaunched, int nbRetries, PlayLinkSDKActivationError error) {
        mIsAfterGameLaunched = isAfterGameLaunched;
        mNbRetries = nbRetries;
        mError = error;
    }

    /**
     * true when the game was launched, false in case of warm boot
     */
    public boolean isAfterGameLaunched() {
        return mIsAfterGameLaunched;
    }

    /**
     * Any non-zero retry count makes this a retry. The first attempt carries 0.
     */
    public boolean isRetry() {
        return mNbRetries > 0;
    }

    public int getNbRetries() {
        return mNbRetries;
    }

    public PlayLinkSDKActivationError getError() {
        return mError;
    }

    public long duration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
}
