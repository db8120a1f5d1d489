// Stand-in for FMOD's Java component (an audio engine that is not served): it only keeps
// whether the component is initialised.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void close() {
        context = null;
    }
}
