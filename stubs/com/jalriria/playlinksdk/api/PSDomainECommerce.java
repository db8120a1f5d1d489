// Stand-in for the PlayLink SDK (a player-services SDK, not served): store events (see PSDomainEvents).
package com.jalriria.playlinksdk.api;

public class PSDomainECommerce extends PSDomainEvents {
    public void storeView(String location) { log("storeView", location); }

    public void attempt(String productId, String productName, String currency, double price) {
        log("attempt", productId, productName, currency, price);
    }

    public void complete(String productId, String productName, String currency, double price, Long position, Double amount) {
        log("complete", productId, productName, currency, price, position, amount);
    }
}
