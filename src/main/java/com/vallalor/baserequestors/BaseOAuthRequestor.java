/*
 * Runs an interactive OAuth authorization-code login, and a refresh-token exchange, for a
 * connector class looked up in OAuthConfigRegistry. getOAuthTokens starts a local redirect
 * receiver, builds the authorization URL (adding PKCE and state when the config's capabilities
 * ask), opens the browser and waits for the redirect. It then exchanges the code and copies the
 * requested fields out of the token response. The verifier and state made while building the URL
 * are kept on the instance and read back during the exchange and the redirect check, so one
 * instance carries one login at a time. cancelLogin may run on another thread and either stops the
 * live receiver or leaves a flag for the login thread to act on.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.AuthenticationCodeReceiver;
import com.vallalor.utils.Capabilities;
import com.vallalor.utils.LoadBrowserHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseOAuthRequestor implements IOAuthRequestor {
  private static final Logger LOGGER = LoggerFactory.getLogger(BaseOAuthRequestor.class);

  /**
   * Shared by every instance and every request; both token request classes are built on them.
   */
  protected static final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
  protected static final JacksonFactory JSON_FACTORY = new JacksonFactory();

  // set the time for the connector to expect a user to have logged in once they've been
  // given the browser link to authenticate.
  protected static final int LOGIN_PAGE_TIMEOUT_PERIOD = 120000;

  private AuthenticationCodeReceiver m_authenticationCodeReceiver;
  /**
   * Written by createAuthorizationCodeRequestUrl and read by exchangeAuthorizationCodeForTokens,
   * so the URL must be built on the same instance before the code is exchanged.
   */
  protected String m_codeVerifier;
  /**
   * Set only when the config supports state, and compared against the redirect's state in
   * getAuthCodeFromResponse; it is not cleared between logins.
   */
  private String m_state;
  /**
   * Set by cancelLogin when no receiver exists yet; getOAuthTokens resets it in its finally block
   * so the next login starts uncancelled.
   */
  private boolean m_requestCancelled = false;

  @Override
  public Map<String, String> getOAuthTokens(Map<String, String> providedConnectionAttrs, List<String> requestedOAuthTokenKeyset) throws IOException, GeneralSecurityException {
  	// The receiver listens on localhost port 55555 at /Callback, the same host, port and path that
  	// both token request classes send as redirect_uri.
  	AuthenticationCodeReceiver codeReceiver = new AuthenticationCodeReceiver("localhost", 55555, "/Callback");

    // Started before the browser opens, so a fast redirect cannot arrive before anything is
    // listening.
    codeReceiver.startServer();
    try {
    	AuthorizationCodeRequestUrl authorizationCodeRequestUrl = createAuthorizationCodeRequestUrl(providedConnectionAttrs);
    	onAuthorization(authorizationCodeRequestUrl);
    } catch (Exception e) {
      // this stops the codeReceiver server.
    	LOGGER.error("Received Exception: " + e + ", stop AuthenticationCodeReceiver and rethrow the exception");
    	// A CancellationException from onAuthorization also lands here, so a login cancelled
    	// before the browser opened stops the receiver and propagates unchanged.
    	codeReceiver.stop();
      throw e;
    }
    // Assigned only after the browser step. A cancelLogin before this point sets
    // m_requestCancelled instead of stopping the receiver, so the flag is checked again here.
    synchronized (this) {
      m_authenticationCodeReceiver = codeReceiver;
      if (m_requestCancelled) {
        codeReceiver.stop();
      }
    }

    try {
      // Blocks for up to 120000 ms, that is two minutes, for the browser redirect; a timeout is
      // rethrown as IOException below.
      Map<String, String> authorizationCodeResult = m_authenticationCodeReceiver.waitForResponse(LOGIN_PAGE_TIMEOUT_PERIOD);
      String code = getAuthCodeFromResponse(providedConnectionAttrs, authorizationCodeResult);

      TokenResponse oauthTokenResponse = exchangeAuthorizationCodeForTokens(providedConnectionAttrs, code);

      return extractRequestedOAuthTokensFromResponse(
        oauthTokenResponse,
        requestedOAuthTokenKeyset,
        providedConnectionAttrs.get("class"));
    } catch (TimeoutException ex) {
      LOGGER.error("Received TimeoutException: " + ex + " rethrowing as IOException.");
      throw new IOException(ex);
    } finally {
      // cancelLogin may already have stopped and cleared the receiver, or be clearing it now on
      // its own thread, so the field is read once.
      AuthenticationCodeReceiver receiver = m_authenticationCodeReceiver;
      if (receiver != null) {
        LOGGER.info("Stopping the receiver.");
        try {
          receiver.stop();
        } catch (IOException ex) {
          LOGGER.error("Error when stopping the receiver.");
        }
        m_authenticationCodeReceiver = null;
      }
      m_requestCancelled = false;
    }
  }

  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
    // A missing or empty refresh token is rejected before any config lookup or network call.
    String refreshToken = providedAttributes.get("REFRESHTOKEN");
    if (refreshToken == null || refreshToken.isEmpty()) {
      String msg = String.format("Required attribute: %s is either missing or null.", "REFRESHTOKEN");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }

    String dsClass = providedAttributes.get("class");
    LOGGER.info("Got request to refresh access token for class: " + dsClass);
    IOAuthConfig oauthConfig  = OAuthConfigRegistry.getOAuthConfig(dsClass);
    
    StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
    // May prefix the token URI with the caller's instanceurl; see createOAuthRequestUri.
    createOAuthRequestUri(tokenUriBuilder, providedAttributes, oauthConfig);
    String tokenUri = tokenUriBuilder.toString();

    TokenRequest tokenRequest = new RefreshTokenRequest(
      HTTP_TRANSPORT, JSON_FACTORY,
      new GenericUrl(tokenUri),
      refreshToken,
      new GoogleClientSecrets.Details()
        .setClientId(oauthConfig.getClientID())
        .setClientSecret(oauthConfig.getClientSecret()));

    TokenResponse response = tokenRequest.execute();

    // The refresh reply is filtered to these three keys. The first two are added by
    // RefreshTokenRequest.execute and ACCESSTOKEN is mapped through the config, so a new refresh
    // token in the server's reply is not passed back.
    List<String> requested = new ArrayList<>();
    requested.add("access-token-issue-time");
    requested.add("access-token-expires-in");
    requested.add("ACCESSTOKEN");
    return extractRequestedOAuthTokensFromResponse(
      response,
      requested,
      dsClass);
  }

  /** Build the authorization code request URL to direct the user's browser to. */
  AuthorizationCodeRequestUrl createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs) throws NoSuchAlgorithmException {
    String dbClass = providedAttrs.get("class");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);
    StringBuilder authUriBuilder = new StringBuilder(oauthConfig.getAuthUri());
    createOAuthRequestUri(authUriBuilder, providedAttrs, oauthConfig);
    String authUri = authUriBuilder.toString();
    
    LOGGER.debug("Authorization code request url without query: " + authUri);
    AuthorizationCodeRequestUrl url = new AuthorizationCodeRequestUrl(authUri, oauthConfig.getClientID());
    url.setRedirectUri(oauthConfig.getRedirectUris()[0]);         // Just add the first redirect uri as the one used for the request
    url.setScopes(Arrays.asList(oauthConfig.getScopes()));

    // Boolean.valueOf returns false for null or for anything other than "true" ignoring case, so a
    // missing capability counts as off.
    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_REQUIRE_PKCE))) {
      LOGGER.debug("PKCE is required for this connector, generating PKCE values for request.");
      this.m_codeVerifier = createCodeVerifier();
      // The challenge is always the S256 form; the method parameter below is added only when the
      // config says the server needs it.
      String codeChallenge = generateCodeChallenge(this.m_codeVerifier);
      LOGGER.debug("Code Challenge created.");
      url.set("code_challenge", codeChallenge);
      if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD))) {
        url.set("code_challenge_method", "S256");
      }
    }
    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_SUPPORTS_STATE))) {
      LOGGER.debug("State is required for the OAuth request, generating state now.");
      String state = createState();
      this.m_state = state;
      url.setState(state);
    }

    return url;
  }

  /** Direct the user's browser to the OAuth authorization page. */
  protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
    LOGGER.debug("Waiting to open browser until we are sure no cancel request has been made.");
    // This check runs after the receiver has started but before it is stored in the field, the
    // window in which cancelLogin can only set the flag.
    if (m_requestCancelled) {
      LOGGER.error("Request has been cancelled.");
      // Cleared here too: this refusal ends before the finally block of getOAuthTokens.
      m_requestCancelled = false;
      throw new CancellationException("Request has been cancelled.");
    }
    LOGGER.debug("No cancel request was made. Continuing to attempt to open the browser.");
    try {
      // A browser failure ends the login at once; no redirect could come.
      LoadBrowserHelper.loadAuthBrowserPage(authorizationUrl);
    } catch (Exception e) {
      LOGGER.error("Error opening browser ", e);
      throw new IOException(e);
    }
  }

  @Override
  public synchronized void cancelLogin() {
    LOGGER.info("Cancel login.");
    if (m_authenticationCodeReceiver == null) {
      LOGGER.error("No login flow browser loaded yet... still cancelling the request.");
      // The receiver does not exist yet, so the flag is checked later by onAuthorization, or by
      // getOAuthTokens once the browser is open.
      m_requestCancelled = true;
    } else {
      try {
        m_authenticationCodeReceiver.stop();
        // Clearing the field makes the login thread's finally block skip a second stop.
        m_authenticationCodeReceiver = null;
        LOGGER.info("Cancelled the login flow.");
      } catch (IOException e) {
        LOGGER.error("Error when stopping the receiver " + e.getMessage());
        // A failed stop reaches the caller as an unchecked CancellationException; the field is
        // left set, so the login's finally block tries to stop it again.
        throw new CancellationException("Unable to stop receiver.");
      }
    }
  }

  /** Exchange authorization code for access and refresh tokens. */
  protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs, String authCode) throws IOException {
    String dbClass = providedConnectionAttrs.get("class");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);
    StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
    createOAuthRequestUri(tokenUriBuilder, providedConnectionAttrs, oauthConfig);
    String tokenUri = tokenUriBuilder.toString();

    // Uses the five-argument constructor, so the verifier is added below only when PKCE is on, the
    // same condition under which a challenge was sent.
    TokenRequest request = new AuthorizationCodeTokenRequest(
      HTTP_TRANSPORT, JSON_FACTORY,
      new GenericUrl(tokenUri),
      authCode,
      new GoogleClientSecrets.Details()
        .setClientId(oauthConfig.getClientID())
        .setClientSecret(oauthConfig.getClientSecret()));

    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_REQUIRE_PKCE))) {
      request.set("code_verifier", this.m_codeVerifier);
    }
    return request.execute();
  }

  private String getAuthCodeFromResponse(Map<String, String> providedConnectionAttrs, Map<String, String> authorizationCodeResult) throws IOException {
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs.get("class"));
    // The state check runs before the error field is read, so a mismatched state is reported even
    // if the server also returned an error.
    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_REQUIRES_VERIFY_STATE))) {
      // the returned state must match the state sent with the authorization request
      String returnedState = authorizationCodeResult.get("state");
      if (m_state == null || !m_state.equals(returnedState)) {
        String msg = "State returned in the authorization response does not match the request.";
        LOGGER.error(msg);
        throw new IOException(msg);
      }
    }
    String error = authorizationCodeResult.get("error");
    if(error != null) {
      LOGGER.error(error);
      throw new IOException(error);
    }
    return authorizationCodeResult.get("code");
  }

  protected Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse, List<String> requestedOAuthTokenKeyset, String dsClass) throws IOException {
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dsClass);

    Map<String, String> result = new HashMap<>();
    // Each requested key is first looked up literally, which is how the locally added
    // access-token-* fields are found. Otherwise the config maps it, e.g. ACCESSTOKEN to
    // access_token for CustomDomainOAuthConfig subclasses.
    for (String requestedTokenKey : requestedOAuthTokenKeyset) {
      boolean responseHasKey = oauthTokenResponse.containsKey(requestedTokenKey);
      String param =  responseHasKey ? requestedTokenKey : oauthConfig.convertTableauKeyToResponseKey(requestedTokenKey);
      Object value = oauthTokenResponse.get(param);
      // A key missing from the response is logged and left out of the map instead of failing the
      // request, so callers must allow for absent entries.
      if (value == null) {
        LOGGER.error("Invalid param: " + requestedTokenKey + " requested, or param does not exist in map.");
      } else {
        String valueString = parseValueAsString(value);
        result.put(requestedTokenKey, valueString);
      }
    }
    return result;
  }

  /**
   * Mutates the builder in place. With custom domain support the instanceurl is prepended verbatim
   * with no separator, e.g. instanceurl "X" and token URI "/oauth/token" give "X/oauth/token".
   * Without the capability the builder is left unchanged.
   */
  protected void createOAuthRequestUri(StringBuilder baseUri, Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    LOGGER.info("Setting up the request url.");
    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_SUPPORTS_CUSTOM_DOMAIN))) {
      LOGGER.debug("Custom domain is supported. Attempting to use given custom domain.");
      String customDomainUrl = providedAttrs.get("instanceurl");
      if(customDomainUrl == null || customDomainUrl.isEmpty()) {
        String msg = String.format("Required attribute: %s is either missing or null.", "instanceurl");
        LOGGER.error(msg);
      	throw new IllegalArgumentException(msg);
      }
      baseUri.insert(0, customDomainUrl);
    }
  }

  private String generateCodeChallenge(String codeVerifier) throws NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // SHA-256 gives 32 bytes, which unpadded URL-safe Base64 turns into 43 characters.
      byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
  }

  private String createCodeVerifier() {
  	SecureRandom random = new SecureRandom();
    // 64 random bytes encode to 86 unpadded URL-safe Base64 characters: 21 full 3-byte groups give
    // 84 characters and the last byte gives 2.
    byte[] verifierBytes = new byte[64];
    random.nextBytes(verifierBytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes);
  }

  private String createState() {
    // 130 random bits written in base 32 give at most 26 digits, since each digit carries 5 bits.
    return new BigInteger(130, new SecureRandom()).toString(32);
  }
  
  /**
   * Token response values arrive as JSON-parsed objects; only these four types are accepted, and
   * anything else, such as a boolean or a nested object, fails the whole extraction.
   */
  private String parseValueAsString(Object o) throws IOException {
    if (o instanceof Long) {
      return Long.toString((Long) o);
    } else if (o instanceof Double) {
      return Double.toString((Double) o);
    } else if (o instanceof String) {
      return (String) o;
    } else if (o instanceof Integer) {
      return Integer.toString((Integer) o);
    } else {
      throw new IOException("Unrecognized object type returned from the oauth response. Unexpected object.");
    }
  }
}
