/*
 * Reachability states: not reachable, reachable via Wi-Fi, or reachable via mobile data (WWAN).
 */
package com.jalriria.net;

public enum NetworkStatus {
    NotReachable,
    ReachableViaWiFi,
    ReachableViaWWAN
};
