/*
 * Wraps a PlayLink authentication error together with a flag telling whether activation
 * definitively failed or will be retried. Its string form is the wrapped error's localized
 * message.
 */
package com.jalriria.playlink;

import com.jalriria.playlinksdk.errors.PSAuthenticationError;

public class PlayLinkSDKActivationError
{
    private PSAuthenticationError mUnderlyingError;
    private boolean mFailedActivation;

    public PlayLinkSDKActivationError(PSAuthenticationError error, boolean failedActivation)
    {
        mUnderlyingError = error;
        mFailedActivation = failedActivation;
    }

    public PSAuthenticationError getUnderlyingError()
    {
        return mUnderlyingError;
    }

    public boolean getFailedActivation()
    {
        return mFailedActivation;
    }

    @Override
    public String toString()
    {
        return mUnderlyingError.getLocalizedMessage();
    }
}
