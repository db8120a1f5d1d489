// Stand-in for the PlayLink SDK (a player-services SDK, not served): keeps the events a domain
// (game, eCommerce, rewards) is given, each as {method name, arguments...}.
package com.jalriria.playlinksdk.api;

import java.util.ArrayList;
import java.util.List;

public class PSDomainEvents {
    public final List<Object[]> events = new ArrayList<>();

    void log(Object... event) {
        events.add(event);
    }
}
