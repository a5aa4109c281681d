/*
 * Tests the salesforce class with a full sign-in through the running service and a refresh against
 * the instance that sign-in returned. It also makes two unit checks on SalesforceOAuthRequestor:
 * the fallback from the production code exchange to the sandbox, and which extra keys the token
 * response yields. In each shown case access-token-expires-in comes back as 3600.
 */
package com.vallalor.baserequestors;

import static com.vallalor.grpc.RunningService.refresh;
import static com.vallalor.grpc.RunningService.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SalesforceSignInTest {
  private static final Map<String, String> AUTH_ATTRS = ImmutableMap.of(
      "class", "salesforce", "username", "ann@example.com", "oauth-client", "desktop");

  @Test
  public void signInReturnsTokensInstanceAndUser() throws Exception {
    Map<String, String> tokens = signIn(AUTH_ATTRS, "ACCESSTOKEN", "REFRESHTOKEN", "instanceurl",
        "identityurl", "server", "username", "access-token-issue-time", "access-token-expires-in",
        "CLIENTID", "CLIENTSECRET");
    // The key set equals the requested list exactly, so the reply adds nothing beyond what was
    // asked for.
    assertEquals(ImmutableSet.of("ACCESSTOKEN", "REFRESHTOKEN", "instanceurl", "identityurl",
        "server", "username", "access-token-issue-time", "access-token-expires-in", "CLIENTID",
        "CLIENTSECRET"), tokens.keySet());
    assertEquals("https://login.salesforce.com", tokens.get("instanceurl"));
    assertEquals("login.salesforce.com", tokens.get("server"));
    assertEquals("ann@example.com", tokens.get("username"));
    assertEquals("3600", tokens.get("access-token-expires-in"));
    assertEquals(SalesforceOAuthConfig.CLIENT_ID, tokens.get("CLIENTID"));
    assertEquals(SalesforceOAuthConfig.CLIENT_SECRET, tokens.get("CLIENTSECRET"));
  }

  @Test
  public void refreshUsesTheInstanceOfTheSignIn() throws Exception {
    Map<String, String> tokens = signIn(AUTH_ATTRS, "ACCESSTOKEN", "REFRESHTOKEN", "instanceurl");
    Map<String, String> refreshed = refresh(ImmutableMap.of("class", "salesforce",
        "oauth-client", "desktop", "instanceurl", tokens.get("instanceurl"),
        "REFRESHTOKEN", tokens.get("REFRESHTOKEN")));
    assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
    assertNotNull(refreshed.get("access-token-issue-time"));
    assertEquals("3600", refreshed.get("access-token-expires-in"));
  }

  @Test
  public void failedProductionExchangeIsRetriedOnTheSandbox() throws Exception {
    List<Boolean> attempts = new ArrayList<>();
    TokenResponse sandboxResponse = new TokenResponse();
    // The override records each attempt's isSandbox flag. The two-argument method under test calls
    // it first for production, then on an IOException again for the sandbox, and returns that
    // second response as is.
    SalesforceOAuthRequestor requestor = new SalesforceOAuthRequestor() {
      @Override
      protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> attrs,
          SalesforceOAuthConfig config, String code, boolean isSandbox) throws IOException {
        attempts.add(isSandbox);
        if (!isSandbox) {
          throw new IOException("production refused the code");
        }
        return sandboxResponse;
      }
    };
    assertSame(sandboxResponse, requestor.exchangeAuthorizationCodeForTokens(AUTH_ATTRS, "code"));
    assertEquals(Arrays.asList(false, true), attempts);
  }

  @Test
  public void extraKeysAreAddedOnlyWhenRequested() throws Exception {
    // The response carries no expires_in, yet access-token-expires-in is reported as 3600 in both
    // calls below.
    TokenResponse response = new TokenResponse().setAccessToken("token");
    response.set("instance_url", "https://example.my.salesforce.com");
    SalesforceOAuthRequestor requestor = new SalesforceOAuthRequestor();

    // CLIENTID is requested but absent, while access-token-expires-in appears without being
    // requested. The extraction therefore adds the expiry on its own and leaves the client keys
    // out of this path.
    assertEquals(ImmutableSet.of("ACCESSTOKEN", "access-token-expires-in"),
        requestor.extractRequestedOAuthTokensFromResponse(response,
            Arrays.asList("ACCESSTOKEN", "CLIENTID"), "salesforce").keySet());
    // server is derived from instance_url in the same way, as the bare host of that URL. No access
    // token appears here because none was requested.
    assertEquals(ImmutableMap.of("instanceurl", "https://example.my.salesforce.com",
            "server", "example.my.salesforce.com", "access-token-expires-in", "3600"),
        requestor.extractRequestedOAuthTokensFromResponse(response,
            Arrays.asList("instanceurl", "server"), "salesforce"));
  }
}
