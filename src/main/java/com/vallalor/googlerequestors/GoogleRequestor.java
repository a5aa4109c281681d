package com.vallalor.googlerequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.common.annotations.VisibleForTesting;
import com.vallalor.baserequestors.OAuthConfigRegistry;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.AuthenticationCodeReceiver;
import com.vallalor.utils.Capabilities;
import com.vallalor.utils.HttpsProxyHelper;
import com.vallalor.utils.LoadBrowserHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The receiver and cancel flag are instance fields read and written by both the login thread and
 * cancelLogin.
 */
public class GoogleRequestor implements IOAuthRequestor {
    protected static final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    protected static final JacksonFactory JSON_FACTORY = new JacksonFactory();
    protected static final int LOGIN_PAGE_TIMEOUT_PERIOD = 120000; // 120 Seconds

    public static Logger LOGGER = LoggerFactory.getLogger(GoogleRequestor.class);

    private final Lock m_cancelRequestLock = new ReentrantLock();
    private boolean m_requestCancelled;
    private AuthenticationCodeReceiver m_authenticationCodeReceiver;

    /**
     * Gets the oauth tokens.
     *
     * @param providedConnectionAttrs  the connection attributes necessary for getting oauth tokens
     * @param requestedOAuthTokenKeyset list of strings of the requested oauth tokens
     * @return the oauth tokens
     */
    @Override
    public Map<String, String> getOAuthTokens(Map<String, String> providedConnectionAttrs, List<String> requestedOAuthTokenKeyset) throws IOException, GeneralSecurityException {
        HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();

        String dbClass = providedConnectionAttrs.get("class");
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);

        GoogleClientSecrets clientSecrets = getClientSecrets(dbClass);

        AuthenticationCodeReceiver codeReceiver =
                new AuthenticationCodeReceiver("localhost", -1,
                        "/Callback");

        // Offline access asks Google for a refresh token, which refreshToken later needs. Scopes
        // come from the per-class config.
        GoogleAuthorizationCodeFlow flow =
                new GoogleAuthorizationCodeFlow.Builder(httpTransport, JSON_FACTORY, clientSecrets,
                        Arrays.asList(oauthConfig.getScopes())).setAccessType("offline")

                        .build();
        String loginHint = providedConnectionAttrs.get("username");

        LOGGER.debug("Trying to load a credential.");
        // Null matches the user id under which the code exchange stores credentials.
        GoogleOAuthCredential cred = loadCredential(flow, null);

        if (cred == null) {
            LOGGER.debug("Credential was not loaded, now calling into authorize call for authorization.");
            cred = authorize(
                    codeReceiver,
                    flow,
                    loginHint,
                    oauthConfig);
            LOGGER.debug("Returned a credential from the authorization call.");
        } // end if (cred == null)

        if (cred == null) {
            IllegalStateException excp = new IllegalStateException();
            // The exception is created here, so the logged method name is always getOAuthTokens.
            LOGGER.error(excp.getStackTrace()[0].getMethodName() + ": The returned Credential was null.");
            throw excp;
        } // null check for cred
        LOGGER.debug("Credential returned " + cred.toSecureString());

        LOGGER.debug("Attempting to map the result to the tableau expected values.");
        Map<String, String> result = getRequestedParamsFromCredential(requestedOAuthTokenKeyset, cred);
        LOGGER.debug("Successfully mapped the result to the expected tablea values.");

        LOGGER.debug("Attempting to check if we need to return client id or client secret.");
        // Client id and secret are added only when both are requested. A single one is looked up
        // on the credential like any other key.
        if (requestedOAuthTokenKeyset.contains("CLIENTID") && requestedOAuthTokenKeyset.contains("CLIENTSECRET")) {
            LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
            result.put("CLIENTID", clientSecrets.getInstalled().getClientId());
            LOGGER.debug("Successfully put in the client id.");
            result.put("CLIENTSECRET", clientSecrets.getInstalled().getClientSecret());
            LOGGER.debug("Successfully put in the client secret.");
        } // end if requestedOAuthTokenKeyset contains both client id and client secret

        LOGGER.debug("Returning the result to the caller.");
        return result;
    }

    /**
     * Authorize.
     *
     * @param codeReceiver  the code receiver
     * @param flow  the flow
     * @param loginHint  the login hint
     * @param oAuthConfig the oauth configuration for the connection class
     * @return the credentials
     */
    protected GoogleOAuthCredential authorize(
            AuthenticationCodeReceiver codeReceiver,
            GoogleAuthorizationCodeFlow flow,
            String loginHint,
            IOAuthConfig oAuthConfig)
            throws IOException, GeneralSecurityException {
        codeReceiver.startServer();

        LOGGER.info("Attempting to get the redirectUri from the receiver.");
        String redirectUri = codeReceiver.getRedirectUri();
        LOGGER.info("Opening up external browser for authentication flow at: " + redirectUri);

        // build URL
        AuthorizationCodeRequestUrl authorizationUrl = flow.newAuthorizationUrl().setRedirectUri(redirectUri);
        LOGGER.debug("Created a new authorizationUrl for the authorization endpoint.");
        // set login hint
        if (loginHint != null && !loginHint.isEmpty()) {
            LOGGER.debug("The login hint was not null, and not empty. Setting the login hint.");
            authorizationUrl.set("login_hint", loginHint);
        }

        // A missing capability reads as false, so no state is sent unless the config opts in.
        if (Boolean.valueOf(oAuthConfig.getCapability(Capabilities.CAP_SUPPORTS_STATE))) {
            // state token for preventing csrf attacks
            LOGGER.debug("State is required for the OAuth request, generating state now.");
            String state = createState();
            authorizationUrl.setState(state);
        }

        // open in browser
        LOGGER.debug("Calling on authorization now to begin the authorization flow.");
        // Throws CancellationException before opening the browser if cancelLogin already ran. The
        // receiver is not in m_authenticationCodeReceiver yet, so it is stopped here.
        try {
            onAuthorization(authorizationUrl);
        } catch (Exception e) {
            codeReceiver.stop();
            throw e;
        }
        LOGGER.debug("The browser page has been loaded, continuing.");
        // receive authorization code and exchange it for an access token. A cancelLogin while the
        // browser was opening only set the flag, so it is checked again here.
        synchronized (this) {
            m_authenticationCodeReceiver = codeReceiver;
            if (m_requestCancelled) {
                m_requestCancelled = false;
                codeReceiver.stop();
            }
        }
        LOGGER.debug("Set the current running authentication code receiver to be the current listener.");
        try {
            LOGGER.debug("Calling to wait for the code response.");
            Map<String, String> authorizationCodeResult = codeReceiver.waitForResponse(LOGIN_PAGE_TIMEOUT_PERIOD);
            LOGGER.debug("An authorization code was returned from the call, now parsing out the code.");
            String code = getAuthCodeFromResponse(authorizationCodeResult, authorizationUrl, oAuthConfig);
            LOGGER.debug("The authorization code was parsed successfully.");
            LOGGER.debug("Attempting to call stop on the current running authentication receiver.");
            // Every path that stops the receiver clears the field, so finally stops it only on
            // paths not handled here, such as an IOException from the returned error.
            m_authenticationCodeReceiver.stop();
            LOGGER.debug("Successfully stopped the receiver.");
            m_authenticationCodeReceiver = null;

            LOGGER.debug("Removed the receiver, now attempting to exchange auth code for tokens.");
            // store credential and return it
            return exchangeAuthorizationCodeForGoogleCredentials(flow, code, redirectUri);
        } catch (TimeoutException ex) {
            LOGGER.error("Received TimeoutException: " + ex + " rethrowing as IOException.");
            // Timeouts reach the caller as an IOException with the TimeoutException as its cause.
            m_authenticationCodeReceiver.stop();
            LOGGER.debug("Current running receiver was stopped successfuly.");
            m_authenticationCodeReceiver = null;
            throw new IOException(ex);
        } catch (GeneralSecurityException ex) {
            LOGGER.error("Received Security Exception: " + ex + " rethrowing.");
            m_authenticationCodeReceiver.stop();
            LOGGER.debug("Current running receiver was stopped successfuly.");
            m_authenticationCodeReceiver = null;
            throw new GeneralSecurityException(ex);
        } finally {
            if (m_authenticationCodeReceiver != null) {
                LOGGER.info("Stopping the receiver.");
                m_authenticationCodeReceiver.stop();
                LOGGER.debug("Current running receiver was stopped successfuly.");
                m_authenticationCodeReceiver = null;
            }
        } // end finally
    }

    /**
     * Refreshes the access token associated with the given attributes.
     *
     * @param providedAttributes  the attributes for the connection
     * @return the oauth tokens
     */
    @Override
    public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
        // Only the key's presence is checked; its value is passed on as is.
        if (!providedAttributes.containsKey("REFRESHTOKEN")) {
            throw new IllegalArgumentException("No Refresh token to refresh was provided.");
        }
        String dbClass = providedAttributes.get("class");
        String refreshToken = providedAttributes.get("REFRESHTOKEN");

        GoogleClientSecrets clientSecrets = getClientSecrets(dbClass);

        GoogleRefreshTokenRequest googleRefreshTokenRequest =
                new GoogleRefreshTokenRequest(HTTP_TRANSPORT, JSON_FACTORY, refreshToken,
                        clientSecrets.getInstalled().getClientId(),
                        clientSecrets.getInstalled().getClientSecret());
        TokenResponse tokenResponse = googleRefreshTokenRequest.execute();
        // Verify tokenReponse is valid.
        if (tokenResponse != null && tokenResponse.getAccessToken() != null) {
            Map<String, String> result = new HashMap<>();

            result.put("ACCESSTOKEN", tokenResponse.getAccessToken());
            // expires-in is in seconds while issue-time is in epoch milliseconds, so expiry is
            // issue-time + expires-in × 1000.
            result.put("access-token-expires-in", Long.toString(tokenResponse.getExpiresInSeconds()));
            result.put("access-token-issue-time", Long.toString(System.currentTimeMillis()));
            return result;
        } else {
            LOGGER.error("TokenResponse is null.");
            throw new IllegalStateException("Error in refreshtoken. TokenResponse returned null.");
        }
    }

    /**
     * Builds a GoogleClientSecrets object from the oauth configuration registered for the connection class.
     *
     * @param dbClass the connection class that is requesting the client secrets
     * @return GoogleClientSecrets The google client secrets created from the oauth configuration.
     */
    public GoogleClientSecrets getClientSecrets(String dbClass) {
        // A new secrets object is built from the registry on every call. Its values are read back
        // through getInstalled().
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);

        GoogleClientSecrets.Details details = new GoogleClientSecrets.Details()
                .setClientId(oauthConfig.getClientID())
                .setClientSecret(oauthConfig.getClientSecret())
                .setAuthUri(oauthConfig.getAuthUri())
                .setRedirectUris(Arrays.asList(oauthConfig.getRedirectUris()))
                .setTokenUri(oauthConfig.getTokenUri());

        return new GoogleClientSecrets().setInstalled(details);
    }

    /**
     * Stops the `AuthenticationCodeReceiver`, used to wait for the code returned from the authentication flow.
     * This should stop the login flow associated with the user's browser.
     */
    @Override
    public synchronized void cancelLogin() {
        LOGGER.info("Cancel login.");
        // Before the receiver is set, cancelling only raises the flag that onAuthorization, or
        // authorize once the browser is open, checks, and it still throws to the caller.
        if (m_authenticationCodeReceiver == null) {
            LOGGER.error("No login flow browser loaded yet... still cancelling the request.");
            // Still set the cancel flag here - and have the login call check before it opens the browser.
            m_cancelRequestLock.lock();
            // The check that acts on the flag clears it, so only one login is refused or stopped.
            m_requestCancelled = true;
            m_cancelRequestLock.unlock();
            throw new CancellationException("Cancelled the login flow before browser was opened.");
        } else {
            try {
                m_authenticationCodeReceiver.stop();
            } catch (IOException e) {
                LOGGER.error("Error stopping the receiver...");
                throw new CancellationException("Unable to stop.");
            }
        }
    }

    /**
     * Handles user interaction with the authorization server.
     *
     * @param authorizationUrl  authorization URL
     */
    protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
        LOGGER.debug("Waiting to open browser until we are sure no cancel request has been made.");
        // The lock pairs this read with cancelLogin's write. It is released on both paths before
        // the browser call.
        m_cancelRequestLock.lock();
        LOGGER.debug("Successfully acquired and locked the cancel request lock.");
        if (m_requestCancelled) {
            LOGGER.error("Request has been cancelled.");
            m_requestCancelled = false;
            m_cancelRequestLock.unlock();
            throw new CancellationException("Request has been cancelled.");
        }
        m_cancelRequestLock.unlock();
        LOGGER.debug("No cancel request was made. Contiuing to attempt to open the browser.");
        try {
            LOGGER.debug("Calling into load the browser page.");
            LoadBrowserHelper.loadAuthBrowserPage(authorizationUrl);
            LOGGER.debug("Successfully loaded the browser page.");
        } catch (Exception e) {
            LOGGER.error("Error opening browser.", e);
            throw new IOException(e);
        } // end try / catch for loading browser
    }

    /**
     * Gets the requested parameter(s) out of the credential.
     *
     * @param requestedParams  the requested field out of the credential
     * @param cred  the credential
     */
    @VisibleForTesting
    protected Map<String, String> getRequestedParamsFromCredential(List<String> requestedParams, GoogleOAuthCredential cred) {
        LOGGER.debug("Attempt to parse out the requested attribute values to return.");
        Map<String, String> result = new HashMap<>();
        // Longs become decimal strings and Strings pass through. Other types are logged and left
        // out of the result.
        for (String param : requestedParams) {
            try {
                LOGGER.debug("Attempt to retrieve the requested value " + param);
                Object value = cred.get(param);
                if (value instanceof Long) {
                    LOGGER.debug("Value is a long, attempt to convert into a string.");
                    result.put(param, Long.toString((Long) value));
                    LOGGER.debug("Successfully translated long value into a string.");
                } else if (value instanceof String) {
                    LOGGER.debug("Value is a string, attempting to place as a string.");
                    result.put(param, (String) value);
                    LOGGER.debug("String value successfully placed for return.");
                } else {
                    LOGGER.error("Unexpected object type: " + value.getClass().getName() + " for param: " + param);
                }
            } catch (NoSuchElementException noElement) {
                LOGGER.error("Requested element: " + param + " does not exist.");
            } // end try and catch
        } // end for iterating over requested params from the cred

        LOGGER.debug("Returning result.");
        return result;
    }

    protected String createState() {
        // 130 random bits in base 32 give at most 26 characters, fewer when the leading bits are
        // zero.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /**
     * Exchanges the `authCode` with oauth token.
     *
     * @param flow The flow used on the incoming request.
     * @param code The code returned from the oauth flow.
     * @param redirectUri The redirectUri associated with the redirect_uri parameter that initiated the request.
     * @return Returns a `Credential` with the oauth tokens stored.
     */
    private GoogleOAuthCredential exchangeAuthorizationCodeForGoogleCredentials(
            GoogleAuthorizationCodeFlow flow, String code, String redirectUri) throws IOException {
        LOGGER.debug("Attempting to exchange the authorization code for the oauth tokens");
        GoogleAuthorizationCodeTokenRequest request = flow.newTokenRequest(code);
        LOGGER.debug("Created a GoogleAuthCode token request from the given code.");
        request.setRedirectUri(redirectUri);
        LOGGER.debug("Set the redirect uri on the token request correctly.");
        GoogleOAuthCredential resultingCredential;
        LOGGER.debug("Attempting to call and execute the request to exchange the auth code for access tokens.");
        try {
            TokenResponse response = request.execute();
            LOGGER.debug("The response was returned, and the request to exchange code for tokens was successful.");
            LOGGER.debug("Now, attempting to retrieve an id token from the response.");
            String idToken = "";
            String email = "";
            // Without an id_token, the credential's id token and username stay empty strings.
            if (response.containsKey("id_token")) {
                LOGGER.debug("The response does contain an id_token, so we can proceed in parsing one.");
                try {
                    idToken = (String) response.get("id_token");
                    LOGGER.debug("The id_token was parsed out into a string successfully.");
                    LOGGER.debug("Attempting to parse the parsed id_token string into a google id object.");
                    GoogleIdToken googleIdToken = GoogleIdToken.parse(JSON_FACTORY, idToken);
                    LOGGER.debug("Google id_token object parsed successfully. Now attempting to convert into an email.");
                    LOGGER.debug("Attempting to get the payload.");
                    GoogleIdToken.Payload tokenPayload = googleIdToken.getPayload();
                    LOGGER.debug("Now attempting to get the email from the id_token's payload.");
                    email = tokenPayload.getEmail();
                    LOGGER.debug("Successfully got the email from the id_token.");
                } catch (Exception e) {
                    LOGGER.error("Exception thrown while trying to parse the id_token: " + e);
                    throw new IllegalStateException("Problem trying to parse the oauth response: " + e);
                } // end try catch
            } // end if response contains id_token
            LOGGER.debug("Parsed out id_tokens and email, or passing in empty strings. No exceptions encountered.");
            LOGGER.debug("Attempting to create a new google oauth credential for return.");
            resultingCredential = new GoogleOAuthCredential();
            LOGGER.debug("Constructed an empty oauth credential.");
            // Stored under a null user id, the same id getOAuthTokens passes to loadCredential.
            Credential credential = flow.createAndStoreCredential(response, null);
            LOGGER.debug("Credential successfully created from the token response.");
            resultingCredential = resultingCredential.setFromCredential(credential);
            LOGGER.debug("Attempting to set the returned credentials id_token.");
            resultingCredential.setIdToken(idToken);
            LOGGER.debug("Setting the id_token was successful.");
            resultingCredential.setUsername(email);
            LOGGER.debug("The username was successfully set.");
        } catch (IOException e) {
            LOGGER.error("IOException was thrown while trying to execute exchange for tokens: " + e);
            throw e;
        } // end try catch
        return resultingCredential;
    }

    protected String getAuthCodeFromResponse(Map<String, String> authorizationCodeResult,
                                             AuthorizationCodeRequestUrl authorizationUrl,
                                             IOAuthConfig oAuthConfig)
            throws IOException, GeneralSecurityException {
        // Runs before the error check, so a state mismatch is reported even when the provider
        // returns an error. Without CAP_SUPPORTS_STATE, getState() is null and every response is
        // rejected.
        if (Boolean.valueOf(oAuthConfig.getCapability(Capabilities.CAP_REQUIRES_VERIFY_STATE))) {
            String state = authorizationCodeResult.get("state");

            if (state == null || !state.equals(authorizationUrl.getState())) {
                LOGGER.error("returned state and original state do not match.");
                throw new GeneralSecurityException("Error in state checking. returned state and original state do not " +
                        "match.");
            } // end if check returned state
        }

        String error = authorizationCodeResult.get("error");
        if (error != null) {
            LOGGER.error(error);
            throw new IOException(error);
        }

        // Returns null when the response holds neither an error nor a code.
        return authorizationCodeResult.get("code");
    }

    /**
     * Loads the credentials associated with userId
     *
     * @param flow The flow.
     * @param userId the userId of the credential to load.
     * @return the credential, or null if it could not be loaded.
     */
    private GoogleOAuthCredential loadCredential(GoogleAuthorizationCodeFlow flow, String userId) throws IOException {
        Credential credential = flow.loadCredential(userId);
        // A stored credential is reused only if it has a refresh token or more than 60 seconds of
        // access token life left.
        if (credential != null && (credential.getRefreshToken() != null ||
                credential.getExpiresInSeconds() > 60)) {
            LOGGER.debug("Found a credential associated with the given connection attributes. Using that one.");
            LOGGER.debug("The given credentialId that is being used is: " + userId);
            // The id token is set to the given user id, which is null when called from
            // getOAuthTokens.
            return new GoogleOAuthCredential(credential.getMethod()).setFromCredential(credential).setIdToken(userId);
        } else {
            return null;
        }
    }
}
