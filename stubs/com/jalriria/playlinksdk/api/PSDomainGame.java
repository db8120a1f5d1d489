// Stand-in for the PlayLink SDK (a player-services SDK, not served): game events (see PSDomainEvents).
package com.jalriria.playlinksdk.api;

import java.util.HashMap;

/**
 * Each method only appends its name and boxed arguments to the inherited events list.
 */
public class PSDomainGame extends PSDomainEvents {
    public void logEvent(String eventName, HashMap<String, String> params) { log("logEvent", eventName, params); }

    public void collectDailyBonus(double amount, Double position) { log("collectDailyBonus", amount, position); }

    public void collectTimeReward(double amount, Double position) { log("collectTimeReward", amount, position); }

    public void noBalance(String contextName, String balanceType) { log("noBalance", contextName, balanceType); }

    public void levelUp(long level) { log("levelUp", level); }

    public void finishedGuide() { log("finishedGuide"); }

    public void play(String gameName, String playType) { log("play", gameName, playType); }

    public void startup(String screen) { log("startup", screen); }

    public void won(String lootName, double amount) { log("won", lootName, amount); }
}
