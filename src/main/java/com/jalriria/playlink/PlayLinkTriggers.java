/*
 * Forwards game, store and rewards events to the PlayLink SDK through static methods that hold no
 * state and add no checks. Each method makes a single SDK call, sometimes filling in a fixed
 * value.
 */
package com.jalriria.playlink;

import com.jalriria.playlinksdk.PlayLinkSDK;

import java.util.HashMap;

public class PlayLinkTriggers {

	private static String TAG = "PlayLink_Triggers";

	/*
	 * Custom Events
	 */
	public static void sendCustomEvent(String eventName, HashMap<String, String> eventParams) {
		PlayLinkSDK.game().logEvent(eventName, eventParams);
	}

	// ===================================================================================
	/*
	 * GameEventHandler
	 */
	public static void collectDailyBonus(double amount) {
		// Without a position, the SDK receives null.
		PlayLinkSDK.game().collectDailyBonus(amount, null);
	}

	public static void collectDailyBonus(double amount, double position) {
		PlayLinkSDK.game().collectDailyBonus(amount, position);
	}

	public static void collectTimeReward(double amount) {
		PlayLinkSDK.game().collectTimeReward(amount, null);
	}

	public static void collectTimeReward(double amount, double position) {
		PlayLinkSDK.game().collectTimeReward(amount, position);
	}

	public static void reachLowBalance(String contextName, String balanceType) {
		// A low balance is reported to the SDK as a no-balance event.
		PlayLinkSDK.game().noBalance(contextName, balanceType);
	}

	public static void levelUp(long level) {
		PlayLinkSDK.game().levelUp(level);
	}

	public static void finishedGuide() {
		PlayLinkSDK.game().finishedGuide();
	}

	public static void startPlay(String gameName) {
		// Every play is logged with the fixed action "spin".
		PlayLinkSDK.game().play(gameName, "spin");
	}

	public static void firstShowLobby() {
		// Logged as a startup at "Lobby".
		PlayLinkSDK.game().startup("Lobby");
	}

	public static void won(String lootName, double amount) {
		PlayLinkSDK.game().won(lootName, amount);
	}

	/*
	 * ECommerceHandler
	 */
	public static void storeView(String location) {
		PlayLinkSDK.eCommerce().storeView(location);
	}

	public static void purchaseAttempt(String productId, String productName, double price) {
		// Currency is fixed to USD for all purchase attempts and completions.
		String currency = "USD";

		PlayLinkSDK.eCommerce().attempt(productId, productName, currency, price);
	}

	public static void purchaseComplete(String productId, String productName, double price) {
		String currency = "USD";

		// The short form passes null for position and amount.
		PlayLinkSDK.eCommerce().complete(productId, productName, currency, price, null, null);
	}

	public static void purchaseComplete(String productId, String productName, double price,
										long position, double amount) {
		String currency = "USD";

		PlayLinkSDK.eCommerce().complete(productId, productName, currency, price, position, amount);
	}


	/*
	 * Rewards Hub
	 */
	public static void rewardsShown() {
		PlayLinkSDK.rewards().portalView();
	}

	public static void rewardsPurchase(String productId, double price, double lpAmount, String priceCurrencyCode) {
		// Unlike store purchases, rewards purchases take the caller's currency code.
		PlayLinkSDK.rewards().purchase(productId, price, lpAmount, priceCurrencyCode);
	}

}
