/*
 * Wraps one Play Billing client for one-time in-app products and passes purchase and product-query
 * results to native code through the static native callbacks at the end of the class. init must
 * run first. It builds the client with this object as both the connection listener and the
 * purchase listener. queryProducts fills the validProducts cache that purchaseProduct and
 * getProductBySku read, so a product can only be bought after a query has returned it. Purchase
 * results go through processPurchase, whether Play pushes them via onPurchasesUpdated or
 * checkForNonVerifiedTransactions pulls them. processPurchase maps the response code to a
 * completed, pending or failed native callback.
 */
package com.jalriria.purchase;

import android.app.Activity;

import androidx.collection.ArrayMap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jalriria.ShakerApplication;
import com.jalriria.ShakerGameActivity;
import com.jalriria.utils.StringJoiner;
import com.jalriria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GoogleBillingManager implements BillingClientStateListener, PurchasesUpdatedListener {

    private final static String TAG = "IAP";

    private BillingClient billingClient;
    /**
     * Maps product id to details. Only the queryProducts callback writes it, and it is never
     * cleared, so ids found by earlier queries stay cached across later ones.
     */
    private final ArrayMap<String, ProductDetails> validProducts = new ArrayMap<>();

    public void init() {
        Timber.tag(TAG).d("GoogleBillingManager::init");

        // The client is bound to the application context rather than an activity. Enabling pending
        // purchases for one-time products lets purchases arrive in the PENDING state, which
        // handlePurchaseState forwards to native code.
        billingClient = BillingClient
                .newBuilder(ShakerApplication.get().getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The connection is asynchronous: isReady stays false until the service connects, so calls
        // made right after init see purchasing as unsupported. The outcome arrives in
        // onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Timber.tag(TAG).i("GoogleBillingManager::onBillingSetupFinished %s", result.toString());
        // Only analytics are reported here, and nothing notifies native code, so readiness is
        // visible only through isPurchaseSupported. BILLING_UNAVAILABLE gets its own event name,
        // and every other non-OK code falls into the generic failure event.
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Utils.reportAnalytics("sale", "debug", "init_purchase_sdk_success", null);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                final ArrayMap<String, String> data = new ArrayMap<>();
                data.put("error_msg", result.getDebugMessage());
                data.put("error_code", Integer.toString(result.getResponseCode()));
                Utils.reportAnalytics("sale", "debug", "google_billing_service_unavailable", data);
                break;
            }
            default: {
                final ArrayMap<String, String> data = new ArrayMap<>();
                data.put("error_msg", result.getDebugMessage());
                data.put("error_code", Integer.toString(result.getResponseCode()));
                Utils.reportAnalytics("sale", "debug", "init_purchase_sdk_failed", data);
                break;
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs and reports. Once disconnected, isReady turns false, so purchase and query
        // calls guarded by isPurchaseSupported are skipped from then on.
        Timber.tag(TAG).w("GoogleBillingManager::onBillingServiceDisconnected");
        Utils.reportAnalytics("sale", "debug", "billing_service_disconnected", null);
    }

    /**
     * Requires init to have run, because billingClient is dereferenced without a null check. The
     * connection is ended only when it is ready, and the field keeps the closed client, so using
     * it again needs a fresh init.
     */
    public void destroy() {
        if (billingClient.isReady()) {
            Timber.tag(TAG).d("BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Returns the cached details, or null when no successful query has returned that id so far.
     */
    public ProductDetails getProductBySku(final String skuId) {
        ProductDetails productDetails = null;
        try {
            productDetails = validProducts.get(skuId);
        } catch (NullPointerException e) {
            // ignore, return null
        }
        return productDetails;
    }

    /**
     * Returns true for every offer id; the argument is not consulted.
     */
    public boolean isOfferValid(final String offerId) {
        return true;
    }

    /**
     * Opens the Play purchase sheet. The outcome is not returned here but arrives later in
     * onPurchasesUpdated. Both early returns send no native callback, so a not-ready client or an
     * unqueried id leaves native code without an onTransactionFailed.
     */
    public void purchaseProduct(final Activity activity, final String productId) {
        Timber.tag(TAG).d("GoogleBillingManager::purchaseProduct %s", productId);

        if (!isPurchaseSupported()) {
            Timber.tag(TAG).e("GoogleBillingManager::purchaseProduct purchase is not supported at this point");
            return;
        }

        final ProductDetails productDetail = validProducts.get(productId);
        if (productDetail == null) {
            Timber.tag(TAG).d("GoogleBillingManager::purchaseProduct - product details were not found");
            return;
        }

        // The flow always holds exactly this one product.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetail)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int response = billingResult.getResponseCode();
        // On OK the flag is raised while the Play UI is in front, and onPurchasesUpdated clears it
        // again. A launch failure is only logged and reported to analytics; native code gets no
        // failure callback for it.
        if (response == BillingClient.BillingResponseCode.OK) {
            ShakerGameActivity.setIsNetworkEnabledOnPause(true);
        } else {
            final ArrayMap<String, String> data = new ArrayMap<>();
            data.put("error_code", String.valueOf(response));
            Utils.reportAnalytics("sale", "debug", "init_purchase_flow_failed", data);
            Timber.tag(TAG).d("GoogleBillingManager::purchaseProduct - failed to launch billing flow (%d)", response);
        }
    }

    public void checkForNonVerifiedTransactions() {
        Timber.tag(TAG).d("GoogleBillingManager::checkForNonVerifiedTransactions");
        if (!isPurchaseSupported()) {
            return;
        }

        // Asks Play for the one-time purchases it still holds for this user, including ones not
        // yet consumed. The callback runs later and always ends with
        // onHasNonVerifiedTransactionsCompleted, whatever the result code.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    boolean hasTransactions = false;
                    // processPurchase runs only for a non-empty list, so a failing result with an
                    // empty list reports no onTransactionFailed. When purchases are present, a
                    // non-OK code still reaches processPurchase's failure branch.
                    if (purchases.size() > 0) {
                        hasTransactions = true;
                        processPurchase(billingResult, purchases);
                    }
                    final ArrayMap<String, String> data = new ArrayMap<>();
                    data.put("hasTransactions", String.valueOf(hasTransactions));
                    Utils.reportAnalytics("sale", "debug", "checkForNonVerifiedTransactions", data);

                    // processPurchase calls its native callbacks synchronously, so the completed
                    // or pending callbacks for the found purchases reach native code before this
                    // summary.
                    onHasNonVerifiedTransactionsCompleted(hasTransactions);
                });
    }

    /**
     * Consuming lets the same one-time product be bought again. Only a failure is reported, and
     * only to analytics; native code gets no callback either way. Unlike purchaseProduct, this
     * method does not check isPurchaseSupported first.
     */
    public void consumePurchase(final String purchaseToken) {
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, token) -> {
            Timber.tag(TAG).d("GoogleBillingManager::onConsumeResponse %s", billingResult.toString());
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                final ArrayMap<String, String> data = new ArrayMap<>();
                data.put("error_msg", billingResult.getDebugMessage());
                data.put("error_code", Integer.toString(billingResult.getResponseCode()));
                Utils.reportAnalytics("sale", "debug", "purchase_consume_failed", data);
            }
        });
    }

    /**
     * Connection readiness is the only condition checked. It is false until setup succeeds, and
     * false again after a disconnect or destroy.
     */
    public boolean isPurchaseSupported() {
        return billingClient.isReady();
    }

    public void queryProducts(final List<String> skus) {
        Timber.tag(TAG).d("GoogleBillingManager::queryProducts");
        // Null or empty input returns without querying and without calling onProductsResponse.
        if (skus == null || skus.isEmpty()) {
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Every id is queried as a one-time product, and ids are sent as given: duplicates are not
        // removed in this method.
        for (String sku : skus) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    Timber.tag(TAG).d("GoogleBillingManager::onProductDetailsResponse: %s", billingResult.toString());
                    boolean success = true;
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        success = false;
                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                    // A failed or empty response leaves the cache unchanged. Successful results
                    // are merged in by product id, replacing older details for the same id.
                    if (success && productDetailsList != null && !productDetailsList.isEmpty()) {
                        for (ProductDetails productDetails : productDetailsList) {
                            validProducts.put(productDetails.getProductId(), productDetails);
                        }
                    }

                    // valid_skus lists every cached id, including ones from earlier queries, while
                    // invalid_queried_skus lists ids from this request that are missing from the
                    // cache. For example, if the cache already holds a, the query is [a, b] and
                    // the response returns only b, then valid_skus holds a and b and
                    // invalid_queried_skus is empty, because a was cached before.
                    final StringJoiner validSkus = new StringJoiner(",");
                    for (String sku : validProducts.keySet()) {
                        validSkus.add(sku);
                    }
                    final StringJoiner queriedSkus = new StringJoiner(",");
                    final StringJoiner invalidQueriedSkus = new StringJoiner(",");
                    for (String sku : skus) {
                        queriedSkus.add(sku);
                        if (!validProducts.containsKey(sku)) {
                            invalidQueriedSkus.add(sku);
                        }
                    }
                    final ArrayMap<String, String> data = new ArrayMap<>();
                    data.put("valid_skus", validSkus.toString());
                    data.put("queried_skus", queriedSkus.toString());
                    data.put("invalid_queried_skus", invalidQueriedSkus.toString());
                    if (!success) {
                        data.put("error_msg", billingResult.getDebugMessage());
                        data.put("error_code", Integer.toString(billingResult.getResponseCode()));
                    }
                    Utils.reportAnalytics("sale", "debug", success ? "success_products_query" : "failed_products_query", data);
                    // Called on success and failure alike. The callback carries no data, so
                    // details are only reachable afterwards through the cache.
                    onProductsResponse();
                }
        );
    }

    /**
     * Shared by onPurchasesUpdated and the purchase query in checkForNonVerifiedTransactions.
     * USER_CANCELED and ITEM_ALREADY_OWNED end in onTransactionFailed with isFinal true; any code
     * not handled by a case ends with isFinal false. The failure callback gets the literal product
     * id "NA" because the result names no product.
     */
    private void processPurchase(final BillingResult billingResult, List<Purchase> purchases) {
        boolean canceled = false;
        boolean error = false;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // A null list with OK produces no callback at all.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Only the first product of each purchase is used. A purchase made through
                        // purchaseProduct carries one product, because its flow is built from a
                        // single item.
                        final String sku = purchase.getProducts().get(0);

                        Utils.reportAnalytics("sale", "debug", "javaTransComplete", createBiParams(purchase, sku));

                        handlePurchaseState(purchase, sku);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                canceled = true;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                final ArrayMap<String, String> data = new ArrayMap<>();
                data.put("msg", billingResult.getDebugMessage());
                Utils.reportAnalytics("sale", "debug", "purchase_already_owned", data);
                canceled = true;
                break;
            }
            default:
                Timber.tag(TAG).d("billingResult = %s", billingResult.getDebugMessage());
                error = true;
                break;
        }
        if (error) {
            onTransactionFailed("NA", billingResult.getResponseCode(), billingResult.getDebugMessage(), false);
        } else if (canceled) {
            onTransactionFailed("NA", billingResult.getResponseCode(), billingResult.getDebugMessage(), true);
        }
    }

    /**
     * Builds the analytics payload for one purchase: raw purchase JSON, signature and token, plus
     * the lengths of the JSON and signature. The order id is sent only for PURCHASED; every other
     * state gets the fixed placeholder text.
     */
    private static ArrayMap<String, String> createBiParams(final Purchase purchase, final String sku) {
        final ArrayMap<String, String> data = new ArrayMap<>();
        data.put("productId", sku);
        data.put("signature", purchase.getSignature());
        data.put("signatureLength", Integer.toString(purchase.getSignature().length()));
        data.put("purchaseData", purchase.getOriginalJson());
        data.put("purchaseState", Integer.toString(purchase.getPurchaseState()));
        data.put("purchaseDataLength", Integer.toString(purchase.getOriginalJson().length()));
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            data.put("transactionId", purchase.getOrderId());
        } else {
            data.put("transactionId", "N/A in a PENDING state");
        }
        data.put("receipt", purchase.getPurchaseToken());
        return data;
    }

    /**
     * PURCHASED passes native code the order id, token, raw JSON and signature. PENDING passes
     * only the product id. Any other state matches no case and sends nothing.
     */
    private static void handlePurchaseState(final Purchase purchase, final String sku) {
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                Timber.tag(TAG).d("GoogleBillingManager::processPurchase | purchase is successful, need to verify with the server");
                onTransactionCompleted(
                        purchase.getOrderId(),
                        sku,
                        purchase.getPurchaseToken(),
                        true, // true for Google
                        purchase.getOriginalJson(),
                        purchase.getSignature());
                break;
            case Purchase.PurchaseState.PENDING:
                Timber.tag(TAG).d("GoogleBillingManager::processPurchase | purchase is pending");
                onTransactionPending(sku);
                break;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Timber.tag(TAG).d("GoogleBillingManager::onPurchasesUpdated");
        // Clears the flag raised by purchaseProduct before the result is handled.
        ShakerGameActivity.setIsNetworkEnabledOnPause(false);
        processPurchase(billingResult, purchases);
    }

    /**
     * Declared native, so each of these is bound to a native library function at run time; a
     * missing binding throws UnsatisfiedLinkError on first call.
     */
    private static native void onHasNonVerifiedTransactionsCompleted(boolean hasTransactions);

    /**
     * requiredServerValidation is always true when this class calls it.
     */
    private static native void onTransactionCompleted(final String orderId,
                                                      final String productId,
                                                      final String purchaseToken,
                                                      boolean requiredServerValidation,
                                                      final String purchaseData,
                                                      final String purchaseSignature);

    private static native void onTransactionFailed(final String productId, final int responseCode, final String responseMsg, boolean isFinal);

    private static native void onTransactionPending(final String productId);

    private static native void onProductsResponse();
}
