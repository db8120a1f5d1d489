// Stand-in for Play Billing's BillingClient (a billing service, not served to this build). It
// answers unpaid: the store's catalogue, the account's purchases and the billing programs on offer
// are static state that only a test's own calls fill (addProduct, setNextFlowState,
// makeBillingProgramAvailable). A flow not set up by a test ends USER_CANCELED; a consumed purchase
// is gone. Asynchronous answers reach their listeners through the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Set<String> catalogue = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Set<Integer> programs = new HashSet<>();
    /** Purchase.PurchaseState the next flow's purchase gets; 0: the user cancels the flow. */
    private static int nextFlowState;
    private static int orders;

    /** Test-facing: puts an in-app product into the store's catalogue. */
    public static void addProduct(String productId) {
        catalogue.add(productId);
    }

    /** Test-facing: the next purchase flow ends with a purchase in this state (PURCHASED or PENDING). */
    public static void setNextFlowState(int purchaseState) {
        nextFlowState = purchaseState;
    }

    /** Test-facing: the account may use this billing program (e.g. external content links). */
    public static void makeBillingProgramAvailable(int program) {
        programs.add(program);
    }

    /** Test-facing: an empty store and account again. */
    public static void resetStore() {
        catalogue.clear();
        owned.clear();
        programs.clear();
        nextFlowState = 0;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Builder setup;
    private boolean ready;

    private BillingClient(Builder setup) {
        this.setup = setup;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private Integer program;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are dropped in this stub, unlike the real builder, which records them.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableBillingProgram(int program) {
            this.program = program;
            return this;
        }

        /**
         * This stub checks nothing on build. The real builder throws IllegalArgumentException when
         * no listener was set or enablePendingPurchases was never called.
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult notReady() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected");
    }

    /**
     * Setup here always succeeds on the main looper, and onBillingServiceDisconnected is never
     * called. The real client binds to the Play Store service, where setup can fail or the
     * connection can be lost.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            if (ready && ProductType.INAPP.equals(p.type) && catalogue.contains(p.id)) found.add(new ProductDetails(p.id));
        }
        final BillingResult r = ready ? result(BillingResponseCode.OK, "") : notReady();
        main.post(() -> listener.onProductDetailsResponse(r, new QueryProductDetailsResult(found)));
    }

    private Purchase ownedPurchase(String productId, String token) {
        for (Purchase p : owned) {
            if (p.getProducts().get(0).equals(productId) || p.getPurchaseToken().equals(token)) return p;
        }
        return null;
    }

    /**
     * The activity is ignored and no purchase screen opens, whereas the real client shows the Play
     * purchase dialog. Here the outcome reaches the app only through the builder's listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return notReady();
        final String id = params.products.get(0).details.getProductId();
        final int state = nextFlowState;
        nextFlowState = 0;
        final BillingResult r;
        List<Purchase> bought = null;
        if (ownedPurchase(id, null) != null) {
            r = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else if (state == 0) {
            r = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow");
        } else {
            r = result(BillingResponseCode.OK, "");
            bought = Collections.singletonList(new Purchase(setup.context.getPackageName(), id, state, ++orders));
            owned.addAll(bought);
        }
        final List<Purchase> purchases = bought;
        main.post(() -> setup.listener.onPurchasesUpdated(r, purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        final List<Purchase> list = ready && ProductType.INAPP.equals(params.type) ? new ArrayList<>(owned) : new ArrayList<>();
        final BillingResult r = ready ? result(BillingResponseCode.OK, "") : notReady();
        main.post(() -> listener.onQueryPurchasesResponse(r, list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final Purchase p = ownedPurchase(null, params.purchaseToken);
        final BillingResult r;
        if (!ready) {
            r = notReady();
        } else if (p == null || p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            r = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        } else {
            owned.remove(p);
            r = result(BillingResponseCode.OK, "");
        }
        main.post(() -> listener.onConsumeResponse(r, params.purchaseToken));
    }

    private BillingResult programResult(int program) {
        if (!ready) return notReady();
        if (setup.program == null || setup.program != program) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Billing program " + program + " is not enabled on this client");
        }
        if (!programs.contains(program)) {
            return result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing program " + program + " is not available");
        }
        return result(BillingResponseCode.OK, "");
    }

    public void isBillingProgramAvailableAsync(int program, BillingProgramAvailabilityListener listener) {
        final BillingResult r = programResult(program);
        main.post(() -> listener.onBillingProgramAvailabilityResponse(r, new BillingProgramAvailabilityDetails()));
    }

    public void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams params, BillingProgramReportingDetailsListener listener) {
        final BillingResult r = programResult(params.program);
        final BillingProgramReportingDetails details = r.getResponseCode() == BillingResponseCode.OK
                ? new BillingProgramReportingDetails(UUID.randomUUID().toString()) : null;
        main.post(() -> listener.onCreateBillingProgramReportingDetailsResponse(r, details));
    }

    public void launchExternalLink(Activity activity, LaunchExternalLinkParams params, LaunchExternalLinkResponseListener listener) {
        final BillingResult r = params.linkUri == null
                ? result(BillingResponseCode.DEVELOPER_ERROR, "No link to launch") : programResult(params.program);
        main.post(() -> listener.onLaunchExternalLinkResponse(r));
    }
}
