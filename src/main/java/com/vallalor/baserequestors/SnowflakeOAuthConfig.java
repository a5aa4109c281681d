/*
 * Supplies the fixed OAuth settings for the Snowflake provider: client credentials, redirect URI,
 * a single refresh_token scope, relative authorize and token paths, required attribute lists and
 * capability flags. The getters return the static arrays and map themselves, so callers share one
 * instance and must not modify them. Unlike the Salesforce config, it defines no response-key
 * overrides.
 */
package com.vallalor.baserequestors;

import com.vallalor.utils.Capabilities;

import java.util.HashMap;
import java.util.Map;

public class SnowflakeOAuthConfig extends CustomDomainOAuthConfig {
	
	public static final String CLIENT_ID = "YOUR_SNOWFLAKE_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_SNOWFLAKE_CLIENT_SECRET";
	public static final String[] REDIRECT_URIS = { "http://localhost:55555/Callback" };
	public static final String AUTH_URI = "/oauth/authorize"; // in order to combine with the url
	public static final String TOKEN_URI = "/oauth/token-request"; 
	public static final String[] SCOPES = { "refresh_token" };
  /**
   * instanceurl is required for both authorization and refresh, because the paths above are
   * relative and no default host is defined here.
   */
  public static final String[] REQUIRED_AUTH_ATTRS = { "instanceurl", "class", "oauth-client", "role"};
  public static final String[] REQUIRED_REFRESH_ATTRS = { "REFRESHTOKEN", "class", "instanceurl", "oauth-client" };
  /**
   * Each flag is the string true; a capability absent from this map yields null from
   * getCapability.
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
	public Map<String, String> getCapabilities() { return CAPABILITIES; }
	public String getCapability(String capability) { return CAPABILITIES.get(capability); }
	
}
