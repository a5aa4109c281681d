/*
 * Exposes this provider's OAuth settings as public static constants, with each IOAuthConfig getter
 * returning one of them directly. The required-attribute lists include "class" and "oauth-client",
 * which GalopRequestor.getGalopUri turns into the provider and client segments of the proxy path.
 * Because the arrays and map are returned as the same instances, edits by one caller affect all
 * others.
 */
package com.vallalor.galoprequestors;

import com.vallalor.interfaces.IOAuthConfig;

import java.util.HashMap;
import java.util.Map;

public class GoogleDriveOAuthConfig implements IOAuthConfig {
    public static final String CLIENT_ID = "";
    public static final String CLIENT_SECRET = "";
    public static final String[] REDIRECT_URIS = new String[0];
    public static final String AUTH_URI = "";
    public static final String TOKEN_URI = "";
    public static final String[] SCOPES = new String[0];

    public static final String[] REQUIRED_AUTH_ATTRS = {
            "class",
            "oauth-client"
    };
    /**
     * Extends the authentication keys with REFRESHTOKEN, so three attributes are expected for a
     * refresh against two for a login.
     */
    public static final String[] REQUIRED_REFRESH_ATTRS = {
            "REFRESHTOKEN",
            "class",
            "oauth-client"
    };

    /**
     * Empty at creation; getCapability therefore answers null for any lookup until something is
     * stored in this shared map.
     */
    public static final Map<String, String> CAPABILITIES = new HashMap<String, String>();

    /**
     * Performs no key translation and answers null for any key.
     */
    @Override
    public String convertTableauKeyToResponseKey(String tableauKey) {
        return null;
    }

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

    @Override
    public String[] getRedirectUris() {
        return REDIRECT_URIS;
    }

    @Override
    public String getAuthUri() {
        return AUTH_URI;
    }

    @Override
    public String getTokenUri() {
        return TOKEN_URI;
    }

    @Override
    public String[] getRequiredAuthAttrs() {
        return REQUIRED_AUTH_ATTRS;
    }

    @Override
    public String[] getRequiredRefreshAttrs() {
        return REQUIRED_REFRESH_ATTRS;
    }

    @Override
    public Map<String, String> getCapabilities() {
        return CAPABILITIES;
    }

    @Override
    public String getCapability(String capability) {
        return CAPABILITIES.get(capability);
    }
}
