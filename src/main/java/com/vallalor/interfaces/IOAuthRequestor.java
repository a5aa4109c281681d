package com.vallalor.interfaces;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

public interface IOAuthRequestor {
  /**
   * Submits a refresh request using the refresh token provided in the map and returns a new access
   * token.
   *
   * @param oauthTokenAttrs map of required oauth and connection attrs for the specific dbclass.
   * @return the oauth attributes connection attrs if needed. The connection attrs are those
   *     received with the oauth tokens and provided in the initialAuthorizationImpl calls.
   */
  Map<String, String> refreshToken(Map<String, String> oauthTokenAttrs)
      throws IOException;

  /**
   * Executes the Authorization Code flow for solely connection attrs.
   *
   * @param connectionAttrs needed to execute the auth code flow.
   * @return a map of the tokens returned as a result of the auth code flow.
   */
  Map<String, String> getOAuthTokens(Map<String, String> connectionAttrs,
                                     List<String> requestedTokenKeys) throws IOException,
      GeneralSecurityException;

  /**
   * Cancel the current user-authorization request.
   */
  void cancelLogin();
}
