package io.appmetrica.analytics;

/**
 * Stand-in for AppMetrica's configuration (see AppMetrica): it keeps the API key as given.
 */
public class AppMetricaConfig {

    public final String apiKey;

    private AppMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String mApiKey;

        Builder(String apiKey) {
            mApiKey = apiKey;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig(mApiKey);
        }
    }
}
