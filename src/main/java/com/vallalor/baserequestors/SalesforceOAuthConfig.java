/*
 * Supplies the fixed OAuth settings for the Salesforce provider: client credentials, redirect URI,
 * scopes, relative authorize and token paths, required attribute lists, response-key overrides and
 * capability flags. The getters return the static arrays and maps themselves, so callers share one
 * instance and must not modify them. The paths are relative: the requestor prepends the
 * instanceurl attribute, or the production or sandbox host when that attribute is empty.
 */
package com.vallalor.baserequestors;

import com.vallalor.utils.Capabilities;

import java.util.HashMap;
import java.util.Map;

public class SalesforceOAuthConfig extends CustomDomainOAuthConfig {
	
	public static final String CLIENT_ID = "YOUR_SALESFORCE_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_SALESFORCE_CLIENT_SECRET";
	public static final String[] REDIRECT_URIS = { "http://localhost:55555/Callback" };
	/**
	 * The requestor tries the production host first and falls back to the sandbox host only when
	 * that token exchange throws an IOException.
	 */
	public static final String PRODUCTION_INSTANCEURL = "https://login.salesforce.com";
	public static final String SANDBOX_INSTANCEURL = "https://test.salesforce.com";
	public static final String AUTH_URI = "/services/oauth2/authorize";
	public static final String TOKEN_URI = "/services/oauth2/token";
	public static final String[] SCOPES = { "api", "id", "refresh_token" };
	
	// value for the "prompt" parameter of the authorization request
	public static final String FORCE_PROMPT_PARAM = "login consent";

	public static final String[] REQUIRED_AUTH_ATTRS = { "class", "oauth-client", "username"};
	public static final String[] REQUIRED_REFRESH_ATTRS = { "REFRESHTOKEN", "class", "oauth-client", "instanceurl" };
	/**
	 * Maps an attribute key to the token-response field that holds it; for example, instanceurl is
	 * read from instance_url.
	 */
	public static final Map<String, String> ATTR_MAPPINGS_OVERRIDE = new HashMap<String, String>() {{
	    put("identityurl", "id");
	    put("instanceurl", "instance_url");
	}};
	
	/**
	 * Each value is the string true; the requestor reads it with Boolean.valueOf, so an absent key
	 * counts as false.
	 */
	public static final Map<String, String> CAPABILITIES = new HashMap<String, String>() {{
		put(Capabilities.CAP_SUPPORTS_CUSTOM_DOMAIN, "true");
		put(Capabilities.CAP_REQUIRE_PKCE, "true");
        put(Capabilities.CAP_SUPPORTS_STATE, "true");
        put(Capabilities.CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");
	}};

	public String getClientID() { return CLIENT_ID; }
	public String getClientSecret() { return CLIENT_SECRET; }
	public String[] getScopes() { return SCOPES; }
	public String[] getRedirectUris() { return REDIRECT_URIS; }
	public String getAuthUri() {
	    return AUTH_URI;
    }
	public String getTokenUri() {
        return TOKEN_URI;
    }
    public String[] getRequiredAuthAttrs() { return REQUIRED_AUTH_ATTRS; }
	public String[] getRequiredRefreshAttrs() { return REQUIRED_REFRESH_ATTRS; }
	/**
	 * Returns null for any key without an override.
	 */
	protected final String getCustomDomainMappingOverrides(String tableauKey) {
	    return ATTR_MAPPINGS_OVERRIDE.get(tableauKey);
	}
	public Map<String, String> getCapabilities() { return CAPABILITIES; }
	public String getCapability(String capability) { return CAPABILITIES.get(capability); }
	
	public static String getForcePromptParam() { return FORCE_PROMPT_PARAM; }
}
