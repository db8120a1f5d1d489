/*
 * Holds one PlayLink activation outcome, set once in the constructor: whether it came after the
 * game launched, how many retries preceded it, and the error, which is null on success.
 */
package com.bridavo.playlink;

public class PlayLinkSDKActivationEvent
{
    private boolean mIsAfterGameLaunched;
    private int mNbRetries;
    private PlayLinkSDKActivationError mError;

    public PlayLinkSDKActivationEvent(boolean isAfterGameLaunched, int nbRetries, PlayLinkSDKActivationError error)
    {
        mIsAfterGameLaunched = isAfterGameLaunched;
        mNbRetries = nbRetries;
        mError = error;
    }

    public boolean isAfterGameLaunched()
    {
        return mIsAfterGameLaunched;
    }

    public boolean isRetry()
    {
        // Zero means a first attempt; any positive count marks a retry.
        return mNbRetries > 0;
    }

    public int getNbRetries()
    {
        return mNbRetries;
    }

    public PlayLinkSDKActivationError getError()
    {
        return mError;
    }
}
