/*
 * Holds property keys for the local OAuth server, format strings and defaults for building
 * redirect-service URLs, and the text and styles of the browser landing page.
 */
package com.vallalor.utils;

public class OAuthServerConstants {

    // Tableau Java OAuthServer Configuration Variables
    public static final String OAUTHSERVER_FORCE_GALOP = "oauthserver.forceGalop";
    /**
     * Each oauthserver key has a tableau-prefixed counterpart nearby for the same setting.
     */
    public static final String OAUTHSERVER_USE_GALOP = "oauthserver.useGalop";
    public static final String OAUTHSERVER_PORT_FILE_PROP = "oauthserver.portfilePath";
    public static final String TABLEAU_PORT_FILE_PROP = "tableau.port.file";

    public static final String OAUTHSERVER_AUTH_REQUIRED_PROP = "oauthserver.auth.required";
    public static final String TABLEAU_AUTH_REQUIRED_PROP = "tableau.auth.required";
    public static final String OAUTHSERVER_PASSWORD_FILE = "oauthserver.password.file";
    public static final String TABLEAU_PASSWORD_PROP = "tableau.password";
    public static final String TABLEAU_PASSWORD_FILE = "tableau.password.file";
    public static final String OAUTHSERVER_PASSWORD = "oauthserver.password";
    public static final String TABLEAU_JAVA_PROPERTIES_FILE = "tableau.properties.filename";

    // Tableau Java GalOP defaults
    public static final String DEFAULT_GALOP_PATH_FORMAT = "/%s/%s/%s/%s/%s";
    /**
     * Takes four values in order: callback URL, username, instance URL and role. String.format
     * inserts them as given, without URL encoding.
     */
    public static final String DEFAULT_GALOP_QUERY_FORMAT = "?callbackurl=%s&username=%s&instanceurl=%s&role=%s"; // Callback URL & any additional information needed
    public static final String DEFAULT_GALOP_BASE_URL = "https://galop.connectors.vallalor.com";
    public static final String DEFAULT_GALOP_VERSION = "v1";
    public static final String DEFAULT_GALOP_STAGE = "prod";
    public static final String DEFAULT_GALOP_REDIRECT = "http://localhost:";

    // Browser auth help message styles
    public static final String IDS_OAUTH_BROWSER_AUTHENTICATION_TITLE = "Tableau Authentication";
    /**
     * Shown as the span text of the landing page that GenericOAuthReceiver writes.
     */
    public static final String IDS_OAUTH_BROWSER_LOGIN_DONE = "Tableau created this window to authenticate. It is now safe to close it.";
    /**
     * Has its own braces, because the landing page puts it straight after the
     * #oauthBrowserDoneMessage selector as the rule body.
     */
    public static final String BROWSER_AUTH_RESPONSE_MESSAGE_STYLES = "{color: rgba(0, 0, 0, 0.8); font-family: Arial, Helvetica, sans-serif; font-weight: lighter; font-size: 20px;}";
}
