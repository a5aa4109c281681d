package com.vallalor.utils;

/**
 * Keys are matched as exact strings, so casing and separators matter. CLIENTID and the token keys
 * are upper case, while the rest are lower case and hyphenated.
 */
public class DataConnectionAttributes {
    // Attribute names for special connection items
    public static final String ATTR_CLASS = "class"; /** This is the unique name of the connection type */
    public static final String CLIENT_ID = "CLIENTID"; /** This is the registered application ID for OAuth */
    public static final String CLIENT_SECRET = "CLIENTSECRET"; /** This is the registered application secret for OAuth */
    public static final String ACCESSTOKEN = "ACCESSTOKEN"; /** This is the auth response specific access token */
    public static final String REFRESHTOKEN = "REFRESHTOKEN"; /** This is the auth response specific refresh token */
    public static final String ATTR_INSTANCE_URL = "instanceurl"; /** This is the server-specific URL, if applicable */
    /**
     * "id-token" is hyphenated, unlike the "id_token" response key in OAuthConstants, so the two
     * are not interchangeable.
     */
    public static final String ID_TOKEN = "id-token";
    public static final String EXPIRES_IN = "access-token-expires-in";
    public static final String TOKEN_ISSUED_TIME = "access-token-issue-time";
    public static final String ATTR_USERNAME = "username"; /** This is the connection username, if available */
    public static final String ATTR_IDENTITY_URL = "identityurl"; /** This is the URL where user information can be requested. Optional. */
    public static final String ATTR_OAUTH_ENTITY = "oauth-client"; /** This is the name of the OAuth service or misc auth type */
    public static final String ATTR_ROLE = "role"; /** This is the form factor that indicated where we are authing for */
    public static final String ATTR_SERVER = "server"; /** The server for this connection */
    public static final String ATTR_USE_GALOP = "use-galop"; /** The GalOP in use for this connection. Baked into connection */
    /**
     * Uses an underscore, unlike the hyphen in "use-galop".
     */
    public static final String GALOP_URL= "galop_url"; /** The GalOP in use for this connection. For non-baked connections */
}
