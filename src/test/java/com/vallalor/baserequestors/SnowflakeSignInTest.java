/*
 * Tests the snowflake class through the running service, plus one unit check of
 * BaseOAuthRequestor's authorization URL. The authorization endpoint is built on the instanceurl
 * attribute, which is why each sign-in passes a localhost instance and why leaving it out fails.
 * The cancel test shows that a cancellation arriving with no sign-in waiting is kept, refuses
 * exactly the next sign-in, and then lets sign-ins work again.
 */
package com.vallalor.baserequestors;

import static com.vallalor.grpc.RunningService.client;
import static com.vallalor.grpc.RunningService.refresh;
import static com.vallalor.grpc.RunningService.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage;

import io.grpc.StatusRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

public class SnowflakeSignInTest {
  private static final Map<String, String> AUTH_ATTRS = ImmutableMap.of(
      "class", "snowflake", "instanceurl", "https://localhost", "role", "PUBLIC",
      "oauth-client", "desktop");

  @Test
  public void signInReturnsTheRequestedTokens() throws Exception {
    Map<String, String> tokens = signIn(AUTH_ATTRS, "ACCESSTOKEN", "REFRESHTOKEN",
        "access-token-issue-time", "access-token-expires-in");
    assertEquals(ImmutableSet.of("ACCESSTOKEN", "REFRESHTOKEN", "access-token-issue-time",
        "access-token-expires-in"), tokens.keySet());
    assertEquals("3600", tokens.get("access-token-expires-in"));

    // Without instanceurl the sign-in fails, and the gRPC error description names the missing
    // attribute.
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> signIn(
        ImmutableMap.of("class", "snowflake", "role", "PUBLIC", "oauth-client", "desktop"),
        "ACCESSTOKEN"));
    assertTrue(e.getStatus().getDescription().contains("instanceurl"));
  }

  @Test
  public void refreshGivesANewAccessToken() throws Exception {
    Map<String, String> tokens = signIn(AUTH_ATTRS, "ACCESSTOKEN", "REFRESHTOKEN");
    Map<String, String> refreshed = refresh(ImmutableMap.of("class", "snowflake",
        "instanceurl", "https://localhost", "oauth-client", "desktop",
        "REFRESHTOKEN", tokens.get("REFRESHTOKEN")));
    assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
    assertEquals("3600", refreshed.get("access-token-expires-in"));
    assertNotNull(refreshed.get("access-token-issue-time"));

    // A refresh without REFRESHTOKEN is refused, and its description names that key.
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> refresh(
        ImmutableMap.of("class", "snowflake", "instanceurl", "https://localhost")));
    assertTrue(e.getStatus().getDescription().contains("REFRESHTOKEN"));
  }

  @Test
  public void cancelBeforeTheBrowserOpensRefusesOnlyTheNextSignIn() throws Exception {
    signIn(AUTH_ATTRS, "ACCESSTOKEN");
    // The previous sign-in has already finished, so this cancel has nothing to stop and is held
    // for the next request.
    client().cancelAuthentication(EmptyMessage.getDefaultInstance());

    StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
        () -> signIn(AUTH_ATTRS, "ACCESSTOKEN"));
    assertEquals("Request has been cancelled.", e.getStatus().getDescription());
    assertTrue(signIn(AUTH_ATTRS, "ACCESSTOKEN").containsKey("ACCESSTOKEN"));
  }

  @Test
  public void authorizationUrlCarriesAnS256ChallengeOfTheVerifierAndAState() throws Exception {
    BaseOAuthRequestor requestor = new BaseOAuthRequestor();
    // Each call makes a fresh verifier and state, and m_codeVerifier holds the one for the URL
    // just built. The hash check must therefore come before the second call at the end.
    AuthorizationCodeRequestUrl url = requestor.createAuthorizationCodeRequestUrl(AUTH_ATTRS);

    assertTrue(url.build().startsWith("https://localhost/oauth/authorize?"));
    assertEquals("S256", url.get("code_challenge_method"));
    // This is PKCE S256: the challenge is the SHA-256 of the ASCII verifier, base64url-encoded
    // without padding, so the 32 hash bytes become 43 characters.
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(requestor.m_codeVerifier.getBytes(StandardCharsets.US_ASCII));
    assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash),
        url.get("code_challenge"));
    // 43 to 128 characters is the verifier length PKCE allows. This pattern also leaves out the
    // '.' and '~' that PKCE permits, so the verifier must avoid them.
    assertTrue(requestor.m_codeVerifier.matches("[A-Za-z0-9_-]{43,128}"));
    assertNotNull(url.getState());
    assertNotEquals(url.getState(), requestor.createAuthorizationCodeRequestUrl(AUTH_ATTRS).getState());
  }
}
