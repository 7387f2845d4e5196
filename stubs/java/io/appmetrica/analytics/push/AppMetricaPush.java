package io.appmetrica.analytics.push;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AppMetrica Push, which is not served: it only notes its activation in the log.
 */
public class AppMetricaPush {

    public static void activate(Context context) {
        Log.i("AppMetrica", "push activate");
    }
}
