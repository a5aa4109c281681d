package com.vallalor.googlerequestors;

/**
 * The google-analytics class: read-only access, plus "email" so the id_token carries the user's address.
 */
public class GoogleAnalyticsOAuthConfig extends GoogleOAuthConfig {
    public static final String CLIENT_ID = "YOUR_GOOGLE_ANALYTICS_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_GOOGLE_ANALYTICS_CLIENT_SECRET";
    public static final String[] SCOPES = { "https://www.googleapis.com/auth/analytics.readonly", "email" };

    @Override
    public String getClientID() {
        return CLIENT_ID;
    }

    @Override
    public String getClientSecret() {
        return CLIENT_SECRET;
    }

    @Override
    public String[] getScopes() {
        return SCOPES;
    }
}
