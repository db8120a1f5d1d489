// Stand-in for the Facebook SDK's app events (an analytics service, not served): keeps the names
// of the events logged.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> loggedEvents = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        // Only recorded here; the real logger uploads events.
        loggedEvents.add(eventName);
    }
}
