/*
 * Supplies Google's fixed OAuth settings: the authorization and token endpoints, a loopback
 * redirect URI on IPv6 localhost, and the connection attribute names needed for authorization and
 * for refresh. It also holds one static capability map, shared by every subclass, that turns on
 * state generation and state verification.
 */
package com.vallalor.googlerequestors;

import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.Capabilities;

import java.util.HashMap;
import java.util.Map;

public abstract class GoogleOAuthConfig implements IOAuthConfig {
    /**
     * getRedirectUris returns this same array instance, so a change to its elements is seen by
     * every later caller.
     */
    public final String[] REDIRECT_URIS = { "http://[::1]:57138" };
    public final String AUTH_URI = "https://accounts.google.com/o/oauth2/auth";
    public final String TOKEN_URI = "https://accounts.google.com/o/oauth2/token";

    public final String[] REQUIRED_AUTH_ATTRS = { "class", "oauth-client", "username" };
    public final String[] REQUIRED_REFRESH_ATTRS = { "id-token", "REFRESHTOKEN", "class", "oauth-client" };

    public static final Map<String, String> CAPABILITIES = new HashMap<String, String>() {{
        put(Capabilities.CAP_SUPPORTS_STATE, "true");
        put(Capabilities.CAP_REQUIRES_VERIFY_STATE, "true");
    }};

    @Override
    public String convertTableauKeyToResponseKey(String tableauKey) {
        // No key mapping is done for the Google classes: every key gives null.
        return null;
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
        // Any capability not put above gives null, which Boolean.valueOf reads as false.
        return CAPABILITIES.get(capability);
    }
}
