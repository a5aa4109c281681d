/*
 * Builds and sends the OAuth token-endpoint request that trades an authorization code, optionally
 * with a PKCE code verifier, for tokens. The constructors chain down to the five-argument one,
 * which fixes the grant type, redirect URI and Basic client authentication. execute then adds
 * local timing fields to the server's reply so callers can read them as plain strings.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;

/**
 * An extension of {@link TokenRequest} which exchanges an authorization code
 * for access and refresh tokens.
 *
 * This class includes the following attributes:
 * - "client_id"
 * - "client_secret"
 * - "redirect_uri"
 * - "grant_type"
 * - "code"
 *
 * This class also adds the following returned attributes from the server return value:
 * - "access-token-issue-time"
 * - "access-token-expires-in"
 */
public class AuthorizationCodeTokenRequest extends TokenRequest {
  public AuthorizationCodeTokenRequest(HttpTransport httpTransport, JacksonFactory jsonFactory, String auth_code, GoogleClientSecrets.Details clientSecrets, String codeVerifier) {
    // Takes the token endpoint from the client secrets rather than from the caller.
    this(httpTransport, jsonFactory, new GenericUrl(clientSecrets.getTokenUri()), auth_code, clientSecrets, codeVerifier);
  }

  public AuthorizationCodeTokenRequest(HttpTransport httpTransport, JacksonFactory jsonFactory, GenericUrl tokenRequestUrl, String authCode, GoogleClientSecrets.Details clientSecrets) {
    super(httpTransport, jsonFactory, tokenRequestUrl, authCode);

    // TokenRequest's fourth constructor argument is the grant type, so authCode first lands in
    // grant_type. The set call below replaces it with authorization_code, and code carries the
    // real value. Client ID and secret go in a Basic authorization header, not in the form body.
    setClientAuthentication(new BasicAuthentication(clientSecrets.getClientId(), clientSecrets.getClientSecret()))
      .set("redirect_uri", "http://localhost:55555/Callback")
      .set("grant_type", "authorization_code")
      .set("code", authCode);
  }

  public AuthorizationCodeTokenRequest(HttpTransport httpTransport, JacksonFactory jsonFactory, GenericUrl genUrl, String code, GoogleClientSecrets.Details clientSecrets, String codeVerifier) {
    this(httpTransport, jsonFactory, genUrl, code, clientSecrets);
    setRequestInitializer(httpTransport.createRequestFactory().getInitializer());
    set("code_verifier", codeVerifier);
  }

  @Override
  public TokenResponse execute() throws IOException {
    TokenResponse response = super.execute();
    // expires_in is optional; when the server sends it, e.g. 3600, it is copied as the string
    // "3600".
    Long expiresIn = response.getExpiresInSeconds();
    if(expiresIn != null) {
      response.set("access-token-expires-in", Long.toString(response.getExpiresInSeconds()));
    }
    // The issue time is this machine's clock, in epoch milliseconds, when the reply arrived, and
    // it is set on every response.
    return response.set("access-token-issue-time", Long.toString(System.currentTimeMillis()));
  }
}
