// Stand-in for Capacitor's configuration (the WebView bridge is not served as a library).
package com.getcapacitor;

import android.content.Context;

public class CapConfig {
    private final String overriddenUserAgentString;

    private CapConfig(Builder builder) {
        overriddenUserAgentString = builder.overriddenUserAgentString;
    }

    /** The WebView's user agent, or null for the WebView's own. */
    public String getOverriddenUserAgentString() {
        return overriddenUserAgentString;
    }

    public static class Builder {
        private String overriddenUserAgentString;

        public Builder(Context context) {
        }

        public Builder setOverriddenUserAgentString(String userAgent) {
            overriddenUserAgentString = userAgent;
            return this;
        }

        public CapConfig create() {
            return new CapConfig(this);
        }
    }
}
