package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics): it keeps the parameters set on
 * it, merges them into each hit, and hands the hit to its collector, the log under the tag
 * "GoogleAnalytics".
 */
public class Tracker {

    private final Map<String, String> mParameters = new TreeMap<>();

    Tracker(String trackingId) {
        mParameters.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        mParameters.put("&exr", enable ? "1" : "0");
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        mParameters.put("&ate", enable ? "1" : "0");
    }

    public void setSampleRate(double sampleRate) {
        mParameters.put("&sf", Double.toString(sampleRate));
    }

    public void set(String name, String value) {
        mParameters.put(name, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new TreeMap<>(mParameters);
        merged.putAll(hit);
        Log.i("GoogleAnalytics", merged.toString());
    }
}
