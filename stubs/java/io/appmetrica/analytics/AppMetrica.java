package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppMetrica analytics service, whose SDK refuses the app's placeholder key: it
 * only notes activation and auto-tracking in the log under the tag "AppMetrica".
 */
public class AppMetrica {

    public static void activate(Context context, AppMetricaConfig config) {
        Log.i("AppMetrica", "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i("AppMetrica", "enableActivityAutoTracking");
    }
}
