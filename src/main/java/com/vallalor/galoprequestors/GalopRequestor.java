package com.vallalor.galoprequestors;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.common.annotations.VisibleForTesting;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.GenericOAuthReceiver;
import com.vallalor.utils.LoadBrowserHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth requestor that sends the user to Galop with essential client attributes
 * and waits for a response with authentication credentials.
 */
public class GalopRequestor implements IOAuthRequestor {
    public static final String AUTH = "auth";
    private static final String REFRESH = "refresh";
    public static final String DESKTOP = "desktop";
    final public static Logger LOGGER = LoggerFactory.getLogger(GalopRequestor.class);
    public static final JacksonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Passed to waitForResponse. If no credentials arrive within it, the TimeoutException is
     * rethrown as an IOException.
     */
    protected static final int TIMEOUT = 120000;

    /**
     * Replaced on each getOAuthTokens call so cancelLogin can stop the receiver that is blocked
     * waiting.
     */
    private GenericOAuthReceiver m_currentReceiver;

    /**
     * Get oauth tokens by navigating users to Galop to authenticate.
     * A local receiver provides the redirect uri and collects the returned credentials.
     *
     * @param providedConnectionAttrs   - Provided attributes used to obtain tokens.
     * @param requestedOAuthTokenKeyset - Requested list of tokens from the driver.
     * @return String result map that contains the requested tokens returned from the flow.
     * @throws IOException Errors encountered while starting the flow or waiting for the tokens.
     */
    @Override
    public Map<String, String> getOAuthTokens(Map<String, String> providedConnectionAttrs, List<String> requestedOAuthTokenKeyset) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        GenericOAuthReceiver receiver = new GenericOAuthReceiver();
        // Stored before the server starts, so a cancel during the wait reaches this receiver.
        m_currentReceiver = receiver;
        receiver.setCallbackPath("/Tokens");
        try {
            // Started first, because the redirect uri sent to Galop is read from the running
            // receiver.
            receiver.startServer();

            String redirectUri = receiver.getRedirectUri();
            URI galopUri = getGalopUri(providedConnectionAttrs, AUTH, redirectUri);
            loadAuthBrowserPage(galopUri);

            // Blocks until the callback on "/Tokens" delivers credentials or TIMEOUT passes.
            Map<String, String> credentials = receiver.waitForResponse(TIMEOUT);
            //Extract out requested tokens from galop response param.
            extractRequestedParamsFromCredentials(requestedOAuthTokenKeyset, result, credentials);
        } catch (TimeoutException | URISyntaxException e) {
            // Callers of this interface method only see IOException.
            throw new IOException(e.getMessage(), e);
        } finally {
            // Runs on every path, including a failed browser launch, so the local server never
            // outlives the call.
            receiver.stop();
        }
        return result;
    }

    @Override
    public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
        try {
            // A refresh has no local receiver, so this fixed placeholder is sent as callbackurl.
            // It is ignored when galop_url is given.
            URI galopUri = getGalopUri(providedAttributes, REFRESH, "http://localhost:");
            GalopRefreshTokenRequest refreshTokenRequest = new GalopRefreshTokenRequest(providedAttributes, galopUri);
            HttpResponse response = refreshTokenRequest.execute();

            // The response body is parsed as JSON into a flat map of strings and returned as is.
            JsonParser parser = JSON_FACTORY.createJsonParser(response.getContent(), response.getContentCharset());
            Map<String, String> responseMap = new HashMap<String, String>();
            parser.parseAndClose(responseMap);

            return responseMap;
        } catch (URISyntaxException e) {
            LOGGER.error(e.getMessage());
            throw new IOException(e);
        }
    }

    @Override
    public void cancelLogin() {
        LOGGER.info("Cancel login.");
        try {
            // A failure to stop is logged, not rethrown.
            m_currentReceiver.stop();
        } catch (IOException e) {
            LOGGER.error("Error while trying to cancel login in GalopRequestor {}.", e);
        }
    }

    /**
     * Copies the requested parameters found in the returned credentials into the result.
     * @param requestedParams Requested parameters from Tableau.
     * @param result Result map that contains the response back to Tableau with auth tokens.
     * @param credentials Credentials returned from the oauth flow.
     */
    private void extractRequestedParamsFromCredentials(List<String> requestedParams, Map<String, String> result, Map<String, String> credentials) {
        // Missing keys are logged and skipped, so the result may lack requested tokens.
        // Credentials that were not requested are dropped, and an empty request list gives an
        // empty map.
        for (String requestedParam : requestedParams) {
            LOGGER.info("Requested Param: " + requestedParam);
            if (credentials.containsKey(requestedParam)) {
                result.put(requestedParam, credentials.get(requestedParam));
            } else {
                LOGGER.warn("Did not contain requested param: " + requestedParam);
            }
        }
    }

    /**
     * Build the galop uri, or use the one given in the "galop_url" attribute.
     *
     * @param providedParams Provided ConnectionAttributes used to create the request URL.
     * @param mode           Mode to request for galop.
     * @param redirectUri    Callback url passed to galop.
     * @return galopUri that will be used to loadBrowser and start an oauth request.
     */
    public URI getGalopUri(Map<String, String> providedParams, String mode, String redirectUri) throws URISyntaxException {
        // galop_url overrides everything; mode and redirectUri are then unused.
        if (providedParams.containsKey("galop_url")) {
            return new URI(providedParams.get("galop_url"));
        }

        String providerClass = providedParams.get("class");
        LOGGER.info("Requesting oauth tokens for: " + providerClass);
        String providedFlavor = providedParams.get("oauth-client");
        LOGGER.info("Request coming from: " + providedFlavor);
        // Example: mode "auth", class "c", oauth-client "desktop" gives "/prod/v1/auth/c/desktop".
        // A missing class or oauth-client appears as "null".
        String proxyPath = String.format("/%s/%s/%s/%s/%s", "prod",
                "v1", mode, providerClass, providedFlavor);

        // Optional attributes default to an empty query value.
        String username = providedParams.containsKey("username") ? providedParams.get("username") : "";
        LOGGER.debug("Requesting auth tokens for username: " + username);

        String instanceUrl = providedParams.containsKey("instanceurl") ? providedParams.get("instanceurl") : "";
        String role = providedParams.containsKey("role") ? providedParams.get("role") : "";
        LOGGER.debug("Requesting auth tokens with instanceurl: " + instanceUrl);
        // Each value is form-encoded, so spaces and reserved characters stay inside their parameter.
        String queryPath = String.format("?callbackurl=%s&username=%s&instanceurl=%s&role=%s",
                URLEncoder.encode(redirectUri, StandardCharsets.UTF_8), URLEncoder.encode(username, StandardCharsets.UTF_8),
                URLEncoder.encode(instanceUrl, StandardCharsets.UTF_8), URLEncoder.encode(role, StandardCharsets.UTF_8));

        String resultString = "https://oauth-proxy.example" + proxyPath + queryPath;
        LOGGER.debug("Built galop request string to create a new URI out of: " + resultString);
        return new URI(resultString);
    }

    /**
     * Protected and marked for tests, so a subclass can replace the browser launch.
     */
    @VisibleForTesting
    protected void loadAuthBrowserPage(URI uri) throws IOException {

        try {
            LoadBrowserHelper.loadAuthBrowserPage(uri.toString());
        } catch (Exception e) {
            LOGGER.error("Exception in trying to load the browser.", e);
            LOGGER.error("Rethrowing exception: " + e.getClass() + " as IOException.");
            throw new IOException(e);
        }
    }
}
