/*
 * Wraps the Play Billing client for one-time in-app products and passes results to the host
 * through static native callbacks. init builds the client and starts the connection. Until the
 * service is connected, isPurchaseSupported is false, and purchase and restore calls return
 * without doing anything. queryProducts fills the shared validProducts cache, which
 * purchaseProduct and getProductBySku read, so a product must have been queried successfully
 * before it can be bought. Purchase results arrive through onPurchasesUpdated after a launched
 * flow, or through checkForNonVerifiedTransactions. Both paths run processPurchase and
 * handlePurchaseState to reach the native callbacks, and consumption is requested separately by
 * token through consumePurchase.
 */
package com.bridavo.purchase;

import android.app.Activity;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bridavo.Scene53App;
import com.bridavo.Scene53NativeActivity;
import com.bridavo.utils.StringJoiner;
import com.bridavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GoogleBillingManager implements BillingClientStateListener, PurchasesUpdatedListener {
	private static final String TAG = "IAP";

	private BillingClient billingClient;

	/**
	 * Product details keyed by product id. Only successful queryProducts responses fill it and
	 * nothing clears it, so entries from earlier queries stay across later ones.
	 */
	private final ArrayMap<String, ProductDetails> validProducts = new ArrayMap<>();

	public void init() {
		Timber.tag(TAG).d("GoogleBillingManager::init");

		// Enabling pending purchases for one-time products is what lets purchases in the PENDING
		// state reach handlePurchaseState.
		billingClient = BillingClient
			.newBuilder(Scene53App.get().getApplicationContext())
			.setListener(this)
			.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
			.build();

		// The connection is asynchronous: results come back through onBillingSetupFinished or
		// onBillingServiceDisconnected, and neither callback retries the connection.
		billingClient.startConnection(this);
	}

	/**
	 * haveToConsume is always true from handlePurchaseState, and receipt and signature carry the
	 * raw purchase JSON and its signature.
	 */
	native private static void onTransactionCompleted(
		String orderId,
		String productId,
		String token,
		boolean haveToConsume,
		String receipt,
		String signature);

	native private static void onTransactionPending(String productId);

	native private static void onTransactionFailed(String productId, int errorCode, String errorMsg, boolean haveToAbandon);

	native private static void onProductsResponse();

	native private static void onHasNonVerifiedTransactionsCompleted(boolean hasNonVerifiedTransactions);

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		Timber.tag(TAG).i("GoogleBillingManager::onBillingSetupFinished %s", billingResult.toString());

		int responseCode = billingResult.getResponseCode();
		// Only analytics are reported here. A failed setup leaves isReady false, so later guarded
		// calls return early instead of failing.
		if (responseCode == BillingResponseCode.OK) {
			Utils.reportAnalytics("sale", "debug", "init_purchase_sdk_success", null);
		} else {
			ArrayMap<String, String> biParams = new ArrayMap<>();
			biParams.put("error_msg", billingResult.getDebugMessage());
			biParams.put("error_code", Integer.toString(billingResult.getResponseCode()));

			if (responseCode == BillingResponseCode.BILLING_UNAVAILABLE) {
				Utils.reportAnalytics("sale", "debug", "google_billing_service_unavailable", biParams);
			} else {
				Utils.reportAnalytics("sale", "debug", "init_purchase_sdk_failed", biParams);
			}
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		Timber.tag(TAG).w("GoogleBillingManager::onBillingServiceDisconnected");

		Utils.reportAnalytics("sale", "debug", "billing_service_disconnected", null);
	}

	public void destroy() {
		// endConnection is only called on a ready client; after it, this manager cannot be
		// reconnected and a new one must be built.
		if (billingClient.isReady()) {
			Timber.tag(TAG).d("BillingClient can only be used once -- closing connection");
			billingClient.endConnection();
		}
	}

	@CheckResult
	@Nullable
	public ProductDetails getProductBySku(String sku) {
		try {
			return validProducts.get(sku);
		} catch (NullPointerException ex) {
			return null;
		}
	}

	public boolean isOfferValid(String offerToken) {
		// Offers are not validated; every offer is accepted.
		return true;
	}

	/**
	 * Launches the store purchase UI for a product already held in validProducts. An unknown id or
	 * a disconnected client is only logged, and native code gets no failure callback.
	 */
	public void purchaseProduct(final Activity activity, String productId) {
		Timber.tag(TAG).d("GoogleBillingManager::purchaseProduct %s", productId);

		if (!isPurchaseSupported()) {
			Timber.tag(TAG).e("GoogleBillingManager::purchaseProduct purchase is not supported at this point");
			return;
		}

		ProductDetails productDetails = validProducts.get(productId);
		if (productDetails == null) {
			Timber.tag(TAG).d("GoogleBillingManager::purchaseProduct - product details were not found");
			return;
		}

		List<ProductDetailsParams> list = new ArrayList<>();
		list.add(ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(list)
			.build();

		BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
		int resultCode = result.getResponseCode();
		if (resultCode == BillingResponseCode.OK) {
			// The pause flag set here is switched back off in onPurchasesUpdated when the flow
			// reports its result.
			Scene53NativeActivity.setIsNetworkEnabledOnPause(true);
		} else {
			ArrayMap<String, String> biParams = new ArrayMap<>();
			biParams.put("error_code", String.valueOf(resultCode));
			Utils.reportAnalytics("sale", "debug", "init_purchase_flow_failed", biParams);

			Timber.tag(TAG).d("GoogleBillingManager::purchaseProduct - failed to launch billing flow (%d)", resultCode);
		}
	}

	/**
	 * Asks the store for in-app purchases it still reports as owned and replays them through
	 * processPurchase, then tells native code whether any were found.
	 */
	public void checkForNonVerifiedTransactions() {
		Timber.tag(TAG).d("GoogleBillingManager::checkForNonVerifiedTransactions");

		if (!isPurchaseSupported()) {
			return;
		}

		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.INAPP)
			.build();

		billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
			boolean hasNonVerifyTransactions = false;

			// Any non-empty list counts, including purchases that are only PENDING.
			if (list.size() > 0) {
				processPurchase(billingResult, list);
				hasNonVerifyTransactions = true;
			}

			ArrayMap<String, String> biParams = new ArrayMap<>();
			biParams.put("hasTransactions", String.valueOf(hasNonVerifyTransactions));
			Utils.reportAnalytics("sale", "debug", "checkForNonVerifiedTransactions", biParams);

			onHasNonVerifiedTransactionsCompleted(hasNonVerifyTransactions);
		});
	}

	/**
	 * The result goes nowhere but analytics: success is silent and failures are reported as
	 * purchase_consume_failed, so native code gets no confirmation either way.
	 */
	public void consumePurchase(String purchaseToken) {
		ConsumeParams consumeParams = ConsumeParams.newBuilder()
			.setPurchaseToken(purchaseToken)
			.build();

		billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
			Timber.tag(TAG).d("GoogleBillingManager::onConsumeResponse %s", billingResult.toString());

			int responseCode = billingResult.getResponseCode();
			if (responseCode != BillingResponseCode.OK) {
				ArrayMap<String, String> biParams = new ArrayMap<>();
				biParams.put("error_msg", billingResult.getDebugMessage());
				biParams.put("error_code", Integer.toString(billingResult.getResponseCode()));

				Utils.reportAnalytics("sale", "debug", "purchase_consume_failed", biParams);
			}
		});
	}

	public boolean isPurchaseSupported() {
		return billingClient.isReady();
	}

	public void queryProducts(List<String> skuList) {
		Timber.tag(TAG).d("GoogleBillingManager::queryProducts");

		// A null or empty list returns before any query, so onProductsResponse is not called in
		// that case.
		if (skuList == null || skuList.isEmpty()) {
			return;
		}

		List<Product> queryProducts = new ArrayList<>();

		// Every id is queried with the INAPP type, the same type checkForNonVerifiedTransactions
		// uses.
		for (String productId: skuList) {
			Product queryProduct = Product.newBuilder()
				.setProductId(productId)
				.setProductType(BillingClient.ProductType.INAPP)
				.build();

			queryProducts.add(queryProduct);
		}

		QueryProductDetailsParams queryProductDetailsParams =
			QueryProductDetailsParams.newBuilder()
				.setProductList(queryProducts)
				.build();

		billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
			Timber.tag(TAG).d("GoogleBillingManager::onProductDetailsResponse: %s", billingResult.toString());

			// The not-found list is checked against the whole cache, not just this response. For
			// example, if query [a, b] succeeds and a later query [a] fails, that report has
			// valid_skus "a,b" and an empty invalid_queried_skus.
			boolean areSkuResultsOk = billingResult.getResponseCode() == BillingResponseCode.OK;

			if (areSkuResultsOk && productDetailsList != null) {
				for (ProductDetails productDetail : productDetailsList) {
					validProducts.put(productDetail.getProductId(), productDetail);
				}
			}

			StringJoiner validJoiner = new StringJoiner(",");
			for (String validSku : validProducts.keySet()) {
				validJoiner.add(validSku);
			}

			StringJoiner queriedJoiner = new StringJoiner(",");
			StringJoiner queriedNotFoundJoiner = new StringJoiner(",");
			for (String sku : skuList) {
				queriedJoiner.add(sku);
				if (!validProducts.containsKey(sku)) {
					queriedNotFoundJoiner.add(sku);
				}
			}

			ArrayMap<String, String> biParams = new ArrayMap<>();
			biParams.put("valid_skus", validJoiner.toString());
			biParams.put("queried_skus", queriedJoiner.toString());
			biParams.put("invalid_queried_skus", queriedNotFoundJoiner.toString());
			if (!areSkuResultsOk) {
				biParams.put("error_msg", billingResult.getDebugMessage());
				biParams.put("error_code", Integer.toString(billingResult.getResponseCode()));
			}

			Utils.reportAnalytics("sale", "debug",
				areSkuResultsOk ? "success_products_query" : "failed_products_query",
				biParams);

			// Called on success and failure alike, so native code has to read results through
			// getProductBySku rather than assume the query worked.
			onProductsResponse();
		});
	}

	/**
	 * On OK, each purchase is reported on its own. Error codes produce a single failure with
	 * product id NA, since no product is known.
	 */
	private void processPurchase(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();

		if (responseCode == BillingResponseCode.OK) {
			if (purchases == null) {
				return;
			}

			for (Purchase purchase : purchases) {
				// Only the first product id of each purchase is used.
				String productId = purchase.getProducts().get(0);

				Utils.reportAnalytics("sale", "debug", "javaTransComplete", createBiParams(purchase, productId));

				handlePurchaseState(purchase, productId);
			}
		} else if (responseCode == BillingResponseCode.USER_CANCELED) {
			// Cancellation and already-owned both pass haveToAbandon as true; every other error
			// code passes false.
			onTransactionFailed("NA", responseCode, billingResult.getDebugMessage(), true);
		} else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
			ArrayMap<String, String> biParams = new ArrayMap<>();
			biParams.put("msg", billingResult.getDebugMessage());
			Utils.reportAnalytics("sale", "debug", "purchase_already_owned", biParams);

			onTransactionFailed("NA", responseCode, billingResult.getDebugMessage(), true);
		} else {
			Timber.tag(TAG).d("billingResult = %s", billingResult.getDebugMessage());

			onTransactionFailed("NA", responseCode, billingResult.getDebugMessage(), false);
		}
	}

	private static ArrayMap<String, String> createBiParams(Purchase purchase, String productId) {
		ArrayMap<String, String> biParams = new ArrayMap<>();
		biParams.put("productId", productId);
		biParams.put("signature", purchase.getSignature());
		biParams.put("signatureLength", Integer.toString(purchase.getSignature().length()));
		biParams.put("purchaseData", purchase.getOriginalJson());
		biParams.put("purchaseState", Integer.toString(purchase.getPurchaseState()));
		biParams.put("purchaseDataLength", Integer.toString(purchase.getOriginalJson().length()));

		// A pending purchase gets a placeholder text instead of an order id.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			biParams.put("transactionId", purchase.getOrderId());
		} else {
			biParams.put("transactionId", "N/A in a PENDING state");
		}
		biParams.put("receipt", purchase.getPurchaseToken());
		return biParams;
	}

	/**
	 * Purchases in any state other than PURCHASED or PENDING produce no callback.
	 */
	private static void handlePurchaseState(Purchase purchase, String productId) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			Timber.tag(TAG).d("GoogleBillingManager::processPurchase | purchase is successful, need to verify with the server");

			onTransactionCompleted(
				purchase.getOrderId(),
				productId,
				purchase.getPurchaseToken(),
				true,
				purchase.getOriginalJson(),
				purchase.getSignature());
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			Timber.tag(TAG).d("GoogleBillingManager::processPurchase | purchase is pending");
			onTransactionPending(productId);
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
		Timber.tag(TAG).d("GoogleBillingManager::onPurchasesUpdated");

		// Clears the flag that purchaseProduct set when the flow launched, before the result is
		// processed.
		Scene53NativeActivity.setIsNetworkEnabledOnPause(false);

		processPurchase(billingResult, purchases);
	}
}
