// Stand-in for the PlayLink SDK (a player-services SDK, not served): the logged-in customer: its
// identities, guest flag, player network id (derived from its player id), the profile fields set on
// it and its custom attributes (which need a logged-in customer). Logging out or in as another
// player clears them.
package com.jalriria.playlinksdk.api;

import com.jalriria.playlinksdk.configuration.PSUserIdentityCredentials;
import com.jalriria.playlinksdk.enums.PSGender;
import com.jalriria.playlinksdk.enums.PSUserIdentityType;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PSDomainCustomer {
    public final Map<String, Object> profile = new HashMap<>();
    private final Map<String, Object> mAttributes = new HashMap<>();
    public PSUserIdentityCredentials credentials;
    public boolean guest;
    private String mPlayerNetworkId;

    void logIn(PSUserIdentityCredentials credentials, boolean guest) {
        this.credentials = credentials;
        this.guest = guest;
        String playerId = credentials.identities.get(PSUserIdentityType.PlayerID);
        String networkId = UUID.nameUUIDFromBytes(playerId.getBytes(StandardCharsets.UTF_8)).toString();
        if (!networkId.equals(mPlayerNetworkId)) {
            // another player: another customer record
            profile.clear();
            mAttributes.clear();
        }
        mPlayerNetworkId = networkId;
    }

    void logOut() {
        credentials = null;
        mPlayerNetworkId = null;
        profile.clear();
        mAttributes.clear();
    }

    public boolean isLoggedIn() { return credentials != null; }

    public String getPlayerNetworkId() { return mPlayerNetworkId; }

    public void setAppVersion(String value) { profile.put("appVersion", value); }

    public void setAppSegmentationLabel(String value) { profile.put("appSegmentationLabel", value); }

    public void setBirthDate(Date value) { profile.put("birthDate", value); }

    public void setGender(PSGender value) { profile.put("gender", value); }

    public void setCountry(String value) { profile.put("country", value); }

    public void setPSHostEmail(String value) { profile.put("hostEmail", value); }

    public void setPSSupportCode(String value) { profile.put("supportCode", value); }

    public void setFirstName(String value) { profile.put("firstName", value); }

    public void setLastName(String value) { profile.put("lastName", value); }

    public void setLevel(long value) { profile.put("level", value); }

    public void setTotalPurchaseCount(long value) { profile.put("totalPurchaseCount", value); }

    public void setTotalPurchaseAmount(double value, String currency) {
        profile.put("totalPurchaseAmount", value);
        profile.put("totalPurchaseCurrency", currency);
    }

    public void setLPBalance(double value) { profile.put("lpBalance", value); }

    public void setCreationTime(Date value) { profile.put("creationTime", value); }

    public void setMyVIPTier(int value) { profile.put("vipTier", value); }

    public void setCustomAppAttribute(String key, Object value) { attributes().put(key, value); }

    public Object getCustomAppAttribute(String key) { return attributes().get(key); }

    public void removeCustomAppAttribute(String key) { attributes().remove(key); }

    private Map<String, Object> attributes() {
        if (!isLoggedIn()) {
            throw new IllegalStateException("No logged-in customer");
        }
        return mAttributes;
    }
}
