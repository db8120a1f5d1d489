// Stand-in for the PlayLink SDK (a player-services SDK, not served): the app's key pair and settings
// for activation.
package com.jalriria.playlinksdk.configuration;

import com.jalriria.playlinksdk.enums.PSAutoLoginOptions;
import com.jalriria.playlinksdk.enums.PSEnvironment;
import com.jalriria.playlinksdk.enums.PSLogLevel;
import com.jalriria.playlinksdk.enums.PSOperatingSystem;

/**
 * Key and secret are fixed at construction by the factory; each setter only stores its value,
 * unchecked.
 */
public class PSActivationOptions {
    public final String appKey;
    public final String appSecret;
    public PSOperatingSystem operatingSystem;
    public PSLogLevel logLevel;
    public PSEnvironment environment;
    public PSAutoLoginOptions autoLoginType;

    private PSActivationOptions(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static PSActivationOptions optionsWithAppKeyAndSecret(String appKey, String appSecret) {
        return new PSActivationOptions(appKey, appSecret);
    }

    public void setOperatingSystem(PSOperatingSystem os) { operatingSystem = os; }

    public void setLogLevel(PSLogLevel level) { logLevel = level; }

    public void setEnvironment(PSEnvironment env) { environment = env; }

    public void setAutoLoginType(PSAutoLoginOptions type) { autoLoginType = type; }
}
