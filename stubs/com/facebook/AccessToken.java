// Stand-in for the Facebook SDK (a sign-in service, not served): the current access token, with the
// permissions granted, declined and expired, and its expiry and data-access expiry.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AccessToken {
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Set<String> expiredPermissions;
    private final Date expires;
    private final Date dataAccessExpirationTime;

    public AccessToken(String token, Collection<String> permissions, Collection<String> declinedPermissions,
                       Collection<String> expiredPermissions, Date expires, Date dataAccessExpirationTime) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.declinedPermissions = Collections.unmodifiableSet(new HashSet<>(declinedPermissions));
        this.expiredPermissions = Collections.unmodifiableSet(new HashSet<>(expiredPermissions));
        this.expires = expires;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    /** A newly issued token: valid 60 days, data access 90 days. */
    public static AccessToken issue(Collection<String> permissions, Collection<String> declined, Collection<String> expired) {
        long now = System.currentTimeMillis();
        return new AccessToken(UUID.randomUUID().toString(), permissions, declined, expired,
                new Date(now + 60 * DAY_MS), new Date(now + 90 * DAY_MS));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only the field changes in this stub. The real SDK also caches the token and broadcasts the
     * change to token trackers.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static synchronized boolean isCurrentAccessTokenActive() {
        return current != null && new Date().before(current.expires);
    }

    public static synchronized boolean isDataAccessActive() {
        return current != null && new Date().before(current.dataAccessExpirationTime);
    }

    /**
     * Runs at once and offline, giving a fresh token string with new 60- and 90-day expiries; the
     * real SDK refreshes through a Graph API request.
     */
    public static synchronized void refreshCurrentAccessTokenAsync() {
        if (current != null) {
            current = issue(current.permissions, current.declinedPermissions, current.expiredPermissions);
        }
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Set<String> getExpiredPermissions() {
        return expiredPermissions;
    }
}
