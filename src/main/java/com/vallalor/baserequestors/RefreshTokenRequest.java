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
 * An extension of {@link TokenRequest} which handles the case of a refresh triggered
 * by an expired access token.
 *
 * This class includes the following attributes:
 * - "client_id"
 * - "client_secret"
 * - "redirect_uri"
 * - "grant_type"
 * - "refresh_token"
 * 
 * This class also adds the following returned attributes from the server return value:
 * - "access-token-issue-time"
 * - "access-token-expires-in"
 */
public class RefreshTokenRequest extends TokenRequest {

  /**
   * Exchanges a refresh token for a new access token.
   */
  public RefreshTokenRequest(HttpTransport httpTransport, JacksonFactory jsonFactory, GenericUrl url, String refreshToken,
    GoogleClientSecrets.Details clientSecrets) {
    super(httpTransport, jsonFactory, url, refreshToken);
    setRequestInitializer(httpTransport.createRequestFactory().getInitializer());
    // Client id and secret go as HTTP Basic authentication. The fixed local redirect URI is sent
    // along with the grant.
    setClientAuthentication(new BasicAuthentication(clientSecrets.getClientId(), clientSecrets.getClientSecret()))
        .set("redirect_uri", "http://localhost:55555/Callback")
        .set("grant_type", "refresh_token")
        .set("refresh_token", refreshToken);
  }

  @Override
  public TokenResponse execute() throws IOException {
    // Every refresh records a new local-clock issue time in milliseconds. The expiry is stored
    // only when the server returns expires_in, e.g. 3600 becomes "3600".
    TokenResponse response = super.execute();
    Long expiresIn = response.getExpiresInSeconds();
    if(expiresIn != null) {
      response.set("access-token-expires-in", Long.toString(response.getExpiresInSeconds()));
    }
    return response.set("access-token-issue-time", Long.toString(System.currentTimeMillis()));
  }
}
