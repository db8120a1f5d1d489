/*
 * Runs a second, separate billing client enabled for billing program ECL_PROGRAM. It is used only
 * to check eligibility, obtain an external transaction token and open an external checkout link.
 * init starts the connection, and a successful setup runs the eligibility check silently, caching
 * the answer in isEligible. Each public operation first checks isReady and answers through one of
 * the three native callbacks: at once when a precondition fails, otherwise later from the billing
 * library's listener. A token request also needs a positive cached eligibility, so an eligibility
 * check must have returned OK first.
 */
package com.jalriria.purchase;

import android.app.Activity;
import android.net.Uri;

import androidx.collection.ArrayMap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;
import com.jalriria.ShakerApplication;
import com.jalriria.utils.Utils;

import timber.log.Timber;

public class GoogleECLBillingManager implements BillingClientStateListener {

    private final static String TAG = "ECL";
    private final static int ECL_PROGRAM = 1;

    private BillingClient billingClient;
    /**
     * Cached outcome of the last eligibility check. It is false until a check returns OK and is
     * reset by destroy or by a check on a client that is not ready. It is volatile so writes made
     * in listener callbacks are visible to readers on other threads.
     */
    private volatile boolean isEligible = false;

    public void init() {
        Timber.tag(TAG).d("GoogleECLBillingManager::init");

        billingClient = BillingClient.newBuilder(ShakerApplication.get().getApplicationContext())
                .enableBillingProgram(ECL_PROGRAM)
                .build();
        billingClient.startConnection(this);
    }

    public boolean isEligible() {
        return isEligible;
    }

    /**
     * Null-safe because destroy clears billingClient; it returns false before init and after
     * destroy.
     */
    private boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Clears both the client and the eligibility flag, so later calls report not-ready instead of
     * using a closed client.
     */
    public void destroy() {
        Timber.tag(TAG).d("GoogleECLBillingManager::destroy");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        billingClient = null;
        isEligible = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Timber.tag(TAG).i("GoogleECLBillingManager::onBillingSetupFinished %s", result.toString());
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Utils.reportAnalytics("sale", "debug", "ECL_init_purchase_sdk_success", null);
                // This first check passes false, so it only fills isEligible; native code hears
                // nothing until checkExternalLinkEligibility is called.
                checkEligibility(false);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                final ArrayMap<String, String> data = new ArrayMap<>();
                data.put("error_msg", result.getDebugMessage());
                data.put("error_code", Integer.toString(result.getResponseCode()));
                Utils.reportAnalytics("sale", "debug", "ECL_google_billing_service_unavailable", data);
                break;
            }
            default: {
                final ArrayMap<String, String> data = new ArrayMap<>();
                data.put("error_msg", result.getDebugMessage());
                data.put("error_code", Integer.toString(result.getResponseCode()));
                Utils.reportAnalytics("sale", "debug", "ECL_init_purchase_sdk_failed", data);
                break;
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Timber.tag(TAG).w("GoogleECLBillingManager::onBillingServiceDisconnected");
        Utils.reportAnalytics("sale", "debug", "ECL_billing_service_disconnected", null);
    }

    /**
     * When the client is not ready, isEligible is cleared at once and, if requested, native code
     * receives false with code -1.
     */
    void checkEligibility(final boolean reportToNative) {
        Timber.tag(TAG).d("GoogleECLBillingManager::checkExternalLinkEligibility");
        if (!isReady()) {
            Timber.tag(TAG).e("GoogleECLBillingManager::checkExternalLinkEligibility - client not ready");
            isEligible = false;
            if (reportToNative) {
                onEclEligibilityResult(false, -1, "Billing client is not ready");
            }
            return;
        }

        billingClient.isBillingProgramAvailableAsync(ECL_PROGRAM, new BillingProgramAvailabilityListener() {
            @Override
            public void onBillingProgramAvailabilityResponse(BillingResult result, BillingProgramAvailabilityDetails details) {
                final int response = result.getResponseCode();
                // Any non-OK code sets isEligible false; the details object is not read.
                isEligible = response == BillingClient.BillingResponseCode.OK;
                Timber.tag(TAG).i("GoogleECLBillingManager::onBillingProgramAvailabilityResponse available=%b (%d)", isEligible, response);
                if (reportToNative) {
                    onEclEligibilityResult(isEligible, response, result.getDebugMessage());
                }
            }
        });
    }

    public void checkExternalLinkEligibility() {
        checkEligibility(true);
    }

    public void getExternalTransactionToken() {
        Timber.tag(TAG).d("GoogleECLBillingManager::getExternalTransactionToken");
        if (!isReady()) {
            Timber.tag(TAG).e("GoogleECLBillingManager::getExternalTransactionToken - client not ready");
            onEclTransactionToken(null, -1, "Billing client is not ready");
            return;
        }

        // Relies on the cached flag, so a new client answers BILLING_UNAVAILABLE until the check
        // after setup, or checkExternalLinkEligibility, has returned OK.
        if (!isEligible) {
            Timber.tag(TAG).e("GoogleECLBillingManager::getExternalTransactionToken - user is not eligible");
            onEclTransactionToken(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "User is not eligible for external content links");
            return;
        }

        BillingProgramReportingDetailsParams params = BillingProgramReportingDetailsParams.newBuilder()
                .setBillingProgram(ECL_PROGRAM)
                .build();

        billingClient.createBillingProgramReportingDetailsAsync(params, new BillingProgramReportingDetailsListener() {
            @Override
            public void onCreateBillingProgramReportingDetailsResponse(BillingResult result, BillingProgramReportingDetails details) {
                final int response = result.getResponseCode();
                final String externalTransactionToken;
                // A non-OK code or null details yields an empty token. The not-ready and
                // ineligible paths above pass null instead, so null means the request never
                // reached the client.
                if (response == BillingClient.BillingResponseCode.OK && details != null) {
                    externalTransactionToken = details.getExternalTransactionToken();
                } else {
                    externalTransactionToken = "";
                }
                Timber.tag(TAG).i("GoogleECLBillingManager::onCreateBillingProgramReportingDetailsResponse (%d)", response);
                onEclTransactionToken(externalTransactionToken, response, result.getDebugMessage());
            }
        });
    }

    public void launchExternalLink(final Activity activity, final String checkoutUrl) {
        Timber.tag(TAG).d("GoogleECLBillingManager::launchExternalLink");
        // The checks run in this order, so a client that is not ready reports -1 even when the URL
        // or the activity is also missing. A missing URL and a missing activity both report
        // DEVELOPER_ERROR, told apart only by the message.
        if (!isReady()) {
            Timber.tag(TAG).e("GoogleECLBillingManager::launchExternalLink - client not ready");
            onEclLaunchExternalLinkResult(-1, "Billing client is not ready");
            return;
        }
        if (checkoutUrl == null || checkoutUrl.isEmpty()) {
            Timber.tag(TAG).e("GoogleECLBillingManager::launchExternalLink - empty checkout url");
            onEclLaunchExternalLinkResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Checkout url is empty");
            return;
        }
        if (activity == null) {
            Timber.tag(TAG).e("GoogleECLBillingManager::launchExternalLink - no active activity");
            onEclLaunchExternalLinkResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "No active activity");
            return;
        }

        // Uri.parse does not validate its input, so a malformed string reaches the client
        // unchanged.
        final LaunchExternalLinkParams params = LaunchExternalLinkParams.newBuilder()
                .setBillingProgram(ECL_PROGRAM)
                .setLinkUri(Uri.parse(checkoutUrl))
                .setLinkType(1)
                .setLaunchMode(2)
                .build();

        billingClient.launchExternalLink(activity, params, new LaunchExternalLinkResponseListener() {
            @Override
            public void onLaunchExternalLinkResponse(BillingResult result) {
                final int response = result.getResponseCode();
                Timber.tag(TAG).i("GoogleECLBillingManager::onLaunchExternalLinkResponse (%d)", response);
                onEclLaunchExternalLinkResult(response, result.getDebugMessage());
            }
        });
    }

    /**
     * Each public operation ends in exactly one of these callbacks, except
     * checkEligibility(false), which calls none.
     */
    private static native void onEclEligibilityResult(boolean eligible, int responseCode, final String responseMessage);

    private static native void onEclTransactionToken(final String token, int responseCode, final String responseMessage);

    private static native void onEclLaunchExternalLinkResult(int responseCode, final String responseMessage);
}
