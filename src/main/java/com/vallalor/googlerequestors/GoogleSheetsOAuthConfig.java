package com.vallalor.googlerequestors;

/**
 * The google-sheets class: read-only access, plus "email" so the id_token carries the user's address.
 */
public class GoogleSheetsOAuthConfig extends GoogleOAuthConfig {
    public static final String CLIENT_ID = "YOUR_GOOGLE_SHEETS_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_GOOGLE_SHEETS_CLIENT_SECRET";
    public static final String[] SCOPES = { "https://www.googleapis.com/auth/spreadsheets.readonly", "email" };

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
