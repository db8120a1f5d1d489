/*
 * Holds the agency, campaign and ad set that a push is attributed to, set by the constructor and
 * read through getters, plus a coupon flag that callers can update later.
 */
package com.jalriria.messaging;

/**
 * Campaign attribution of a push. The coupon flag starts false and changes only through
 * setCampaignContainsCoupon.
 */
public class PushNotificationData
{
    private String mAgency;
    private String mCampaign;
    private String mAdSet;
    private boolean mCampaignContainsCoupon;

    public PushNotificationData(String agency, String campaign, String adSet)
    {
        mCampaignContainsCoupon = false;
        // The three values are stored as given, with no null or empty check.
        mAgency = agency;
        mCampaign = campaign;
        mAdSet = adSet;
    }

    public String getAgency()
    {
        return mAgency;
    }

    public String getCampaign()
    {
        return mCampaign;
    }

    public void setCampaignContainsCoupon(boolean containsCoupon)
    {
        this.mCampaignContainsCoupon = containsCoupon;
    }

    public boolean isCampaignContainsCoupon()
    {
        return this.mCampaignContainsCoupon;
    }

    public String getAdSet()
    {
        return mAdSet;
    }
}
