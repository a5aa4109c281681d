package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.Capabilities;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceOAuthRequestor extends BaseOAuthRequestor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceOAuthRequestor.class);
	
	/**
	 * Adds the forced "prompt" parameter and, when a username was provided,
	 * a "login_hint" parameter to the base authorization request url.
	 */
	@Override
	AuthorizationCodeRequestUrl createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs) throws NoSuchAlgorithmException {
		// Base url first. These set calls replace any "prompt" or "login_hint" it already carries.
		AuthorizationCodeRequestUrl url = super.createAuthorizationCodeRequestUrl(providedAttrs);
		url.set("prompt", SalesforceOAuthConfig.getForcePromptParam());
		String loginHint = providedAttrs.get("username");
		// An empty username adds no "login_hint".
		if (!Strings.isNullOrEmpty(loginHint)) {
			url.set("login_hint", loginHint);
		}
		return url;
	}

	@Override
	protected void createOAuthRequestUri(StringBuilder baseUri, Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
		// The cast throws ClassCastException for any other config type. Passing false means the
		// authorization url defaults to the production host.
		createOAuthRequestUri(baseUri, providedAttrs, (SalesforceOAuthConfig)oauthConfig, false);
	}
	
	/**
	 * Salesforce specific implementation of this method.
	 * The token request is sent against the production instanceUrl first;
	 * if that fails, it is retried against the sandbox instanceUrl.
	 */
	@Override
	protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs, String authCode) throws IOException {
		String dbClass = providedConnectionAttrs.get("class");
		IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);
		TokenResponse response = null;
		try {
		    // Try to get the token against the production instanceUrl first.
            LOGGER.info("Token request to production instanceUrl to retrieve oauth tokens");
		    // The production attempt uses the login host only when "instanceurl" is empty. A
		    // provided "instanceurl" is used by both attempts.
		    response = exchangeAuthorizationCodeForTokens(providedConnectionAttrs, (SalesforceOAuthConfig)oauthConfig, authCode, false);
		} catch (IOException e) {
            // Only an IOException triggers the retry, and a failure of the sandbox attempt
            // propagates. An IllegalArgumentException from building the uri is not retried.
            LOGGER.info("Token request to production instanceUrl failed, retry using sandbox instanceUrl");
		    response = exchangeAuthorizationCodeForTokens(providedConnectionAttrs, (SalesforceOAuthConfig)oauthConfig, authCode, true);
		}
		return response;
	}
	
	@Override
    protected Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse, List<String> requestedOAuthTokenKeyset, String dsClass) throws IOException {
		// Call the super class for base case here.
	    Map<String, String> result = super.extractRequestedOAuthTokensFromResponse(oauthTokenResponse, requestedOAuthTokenKeyset, dsClass);
	    // Set default expire time to 3600 seconds = 1 hour
	    result.put("access-token-expires-in", "3600");

        // The "server" key gets the host portion of the instance url.
	    if (requestedOAuthTokenKeyset.contains("server")) {
	        String identityUrl = result.get("instanceurl");
	        String server = new URL(identityUrl).getHost();
	        result.put("server", server);
	    }
	    // For username, send an HTTP request to the identity url with the access token
	    // and get the username from the response.
	    if (requestedOAuthTokenKeyset.contains("username")) {
	        // Costs an extra HTTP call and needs "identityurl" and "ACCESSTOKEN" in the result.
	        String username = getOAuthUserName(result);
	        result.put("username", username);
	    }

		// Both keys must be requested; asking for only one adds neither.
		if (requestedOAuthTokenKeyset.contains("CLIENTID") && requestedOAuthTokenKeyset.contains("CLIENTSECRET")) {
			LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
			IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dsClass);
			result.put("CLIENTID", oauthConfig.getClientID());
			LOGGER.debug("Successfully put in the client id.");
			result.put("CLIENTSECRET", oauthConfig.getClientSecret());
			LOGGER.debug("Successfully put in the client secret.");
		}

		return result;
	}

    /**
     * Sends a GET to the identity url with the access token as a bearer header and returns the
     * "username" field. The result is null when that field is absent. A non-success status throws
     * an IOException carrying the status code and message.
     */
    public String getOAuthUserName(Map<String, String> oauthTokens) throws IOException {
        LOGGER.info("Trying to get OAuth username for Salesforce.");
        String identityUrl = oauthTokens.get("identityurl");
        String accessToken = oauthTokens.get("ACCESSTOKEN");
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(accessToken);
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(credential);
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(identityUrl));
        request.setParser(new JsonObjectParser(JSON_FACTORY));
        // Keeps the library from throwing, so the status can be checked and reported below.
        request.setThrowExceptionOnExecuteError(false);
        HttpResponse response = request.execute();
        if (response.isSuccessStatusCode()) {
            JsonParser parser = JSON_FACTORY.createJsonParser(response.getContent(), response.getContentCharset());
            Map<String, String> responseMap = new HashMap<>();
            parser.parseAndClose(responseMap);
            String username = responseMap.get("username");
            LOGGER.info("Got OAuth username for Salesforce: " + username);
            return username;
        } else {
            String msg = String.format("Http request got error response: %s %s", response.getStatusCode(), response.getStatusMessage());
            LOGGER.error(msg);
            response.disconnect();
            throw new IOException(msg);
        }
    }

	/**
	 * Get request token for a specific custom domain.
	 * @param providedConnectionAttrs The original connection attributes + class info
	 * @param oauthConfig The underlying configuration with our oauth app info
	 * @param authCode The auth code to get the tokens for
	 * @param isSandbox Whether to fall back to the sandbox instanceUrl instead of the production one
	 * @return The token response or an exception
	 */
	@VisibleForTesting
	protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs, SalesforceOAuthConfig oauthConfig, String authCode, boolean isSandbox) throws IOException {
		StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
		createOAuthRequestUri(tokenUriBuilder, providedConnectionAttrs, oauthConfig, isSandbox);
		String tokenUri = tokenUriBuilder.toString();
		TokenRequest request = new AuthorizationCodeTokenRequest(HTTP_TRANSPORT, JSON_FACTORY, new GenericUrl(tokenUri), authCode,
				new GoogleClientSecrets.Details().setClientId(oauthConfig.getClientID()).setClientSecret(oauthConfig.getClientSecret()));
        // Sent only when the capability is "true". It must be the verifier whose challenge went
        // out with the authorization request, or the exchange fails.
        if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_REQUIRE_PKCE))) {
            request.set("code_verifier", m_codeVerifier);
        }
		return request.execute();
	}

	/**
	 * Add an instanceUrl to the request if we are using a Salesforce custom domain.
	 * @param baseUri The URI to add to
	 * @param providedConnectionAttrs The attrs the user originally typed in
	 * @param oauthConfig The oauth specific config
	 * @param isSandbox Whether the default instanceUrl is the sandbox one
	 */
	private void createOAuthRequestUri(StringBuilder baseUri, Map<String, String> providedConnectionAttrs,
	                                   SalesforceOAuthConfig oauthConfig, boolean isSandbox) {
	    LOGGER.info("Setting up the request url for Salesforce.");
		// Without this capability the uri stays relative.
		if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.CAP_SUPPORTS_CUSTOM_DOMAIN))) {
			String customDomainUrl = providedConnectionAttrs.get("instanceurl");
			if (customDomainUrl == null || customDomainUrl.isEmpty()) {
                LOGGER.debug("No instanceUrl provided, try to use the default one.");
                customDomainUrl = isSandbox ? SalesforceOAuthConfig.SANDBOX_INSTANCEURL :
                    SalesforceOAuthConfig.PRODUCTION_INSTANCEURL;
			}
			LOGGER.debug("Custom domain is supported. The instanceUrl being used for Salesforce is "
					+ customDomainUrl);
			if (customDomainUrl == null || customDomainUrl.isEmpty()) {
				String msg = String.format("Required attribute: %s is either missing or null.",  "instanceurl");
				LOGGER.error(msg);
				throw new IllegalArgumentException(msg);
			}
			// Prepends the host. A trailing slash in "instanceurl" would produce a double slash
			// before the path.
			baseUri.insert(0, customDomainUrl);
		}
	}
}
