// Stand-in for the PlayLink SDK (a player-services SDK, not served): rewards-hub events (see PSDomainEvents).
package com.jalriria.playlinksdk.api;

public class PSDomainRewards extends PSDomainEvents {
    public void portalView() { log("portalView"); }

    public void purchase(String productId, double price, double lpAmount, String currency) {
        log("purchase", productId, price, lpAmount, currency);
    }
}
