// Stand-in for the PlayLink SDK (a player-services SDK, not served): the identities a customer logs in
// or merges with.
package com.jalriria.playlinksdk.configuration;

import com.jalriria.playlinksdk.enums.PSUserIdentityType;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

public class PSUserIdentityCredentials {
    public final Map<PSUserIdentityType, String> identities = new EnumMap<>(PSUserIdentityType.class);
    public Date userCreationDate;

    public static PSUserIdentityCredentials newIdentity() {
        return new PSUserIdentityCredentials();
    }

    public void addUserIdentityOfType(PSUserIdentityType type, String value) {
        identities.put(type, value);
    }

    public void setUserCreationDate(Date date) { userCreationDate = date; }
}
