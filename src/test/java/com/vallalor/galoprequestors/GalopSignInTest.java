/*
 * Tests the Galop path in four ways: sign-in and refresh for each class in
 * RunningService.GALOP_CLASSES, routing snowflake through Galop when the force property is set,
 * the shape of the URI built for Galop, and cancelling a sign-in that waits on the browser. A
 * sign-in returns only the requested keys. A refresh returns exactly the new access token with its
 * expiry and issue time.
 */
package com.vallalor.galoprequestors;

import static com.vallalor.grpc.RunningService.refresh;
import static com.vallalor.grpc.RunningService.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.vallalor.grpc.RunningService;
import com.vallalor.oauthservices.OAuthServiceImpl;
import com.vallalor.utils.OAuthServerConstants;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class GalopSignInTest {

  @Test
  public void signInReturnsExactlyTheRequestedTokens() throws Exception {
    for (String dbClass : RunningService.GALOP_CLASSES.split(",")) {
      Map<String, String> tokens = signIn(
          ImmutableMap.of("class", dbClass, "oauth-client", "desktop"), "ACCESSTOKEN", "REFRESHTOKEN");
      assertEquals(ImmutableSet.of("ACCESSTOKEN", "REFRESHTOKEN"), tokens.keySet());
    }
  }

  @Test
  public void refreshReturnsGalopsNewAccessToken() throws Exception {
    for (String dbClass : RunningService.GALOP_CLASSES.split(",")) {
      Map<String, String> attrs = ImmutableMap.of("class", dbClass, "oauth-client", "desktop");
      Map<String, String> tokens = signIn(attrs, "ACCESSTOKEN", "REFRESHTOKEN");
      Map<String, String> refreshed = refresh(ImmutableMap.<String, String>builder().putAll(attrs)
          .put("REFRESHTOKEN", tokens.get("REFRESHTOKEN")).build());
      assertEquals(ImmutableSet.of("ACCESSTOKEN", "access-token-expires-in",
          "access-token-issue-time"), refreshed.keySet());
      assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
    }
  }

  @Test
  public void forceGalopSendsSnowflakeThroughGalop() throws Exception {
    // Called only for its effect, so the running service exists before the force property is set.
    RunningService.client();
    System.setProperty(OAuthServerConstants.OAUTHSERVER_FORCE_GALOP, "true");
    try {
      // The service reads the setting when it is made, into state all its instances share.
      new OAuthServiceImpl();
      // A role with a space must reach Galop encoded in the query.
      Map<String, String> tokens = signIn(ImmutableMap.of("class", "snowflake",
          "instanceurl", "https://localhost", "role", "DATA ANALYST", "oauth-client", "desktop"),
          "ACCESSTOKEN", "username");
      // Only Galop's callback names the user; the snowflake provider's token answer does not.
      assertEquals("user@example.com", tokens.get("username"));
    } finally {
      // Clearing the property and constructing the service again in finally returns the shared
      // state to the unforced setting for later tests, even when the sign-in fails.
      System.clearProperty(OAuthServerConstants.OAUTHSERVER_FORCE_GALOP);
      new OAuthServiceImpl();
    }
  }

  @Test
  public void galopUriNamesModeClassAndClientUnlessGalopUrlIsGiven() throws Exception {
    GalopRequestor requestor = new GalopRequestor();
    // Traced: AUTH mode, class box and client desktop give the path /prod/v1/auth/box/desktop. The
    // query, as decoded by getQuery, holds the callback URL and the username, with instanceurl and
    // role empty because neither attribute was given.
    URI uri = requestor.getGalopUri(ImmutableMap.of("class", "box", "oauth-client", "desktop",
        "username", "ann"), GalopRequestor.AUTH, "http://localhost:1234/Tokens");
    assertEquals("oauth-proxy.example", uri.getHost());
    assertEquals("/prod/v1/auth/box/desktop", uri.getPath());
    assertEquals("callbackurl=http://localhost:1234/Tokens&username=ann&instanceurl=&role=",
        uri.getQuery());

    // When galop_url is present, that URL is returned unchanged, with no path or query added for
    // mode, class or callback.
    assertEquals(new URI("https://galop.test/custom"), requestor.getGalopUri(
        ImmutableMap.of("class", "box", "galop_url", "https://galop.test/custom"),
        GalopRequestor.AUTH, "http://localhost:1234/Tokens"));
  }

  @Test
  public void cancelLoginEndsAWaitingSignIn() throws Exception {
    CountDownLatch browserOpened = new CountDownLatch(1);
    // The override keeps a real browser from opening. It releases the latch once the sign-in has
    // handed over its authorization URI.
    GalopRequestor requestor = new GalopRequestor() {
      @Override
      protected void loadAuthBrowserPage(URI uri) {
        browserOpened.countDown();
      }
    };
    // The IOException is returned rather than thrown so the assertion can inspect it. A null
    // result would mean the sign-in finished without being cancelled.
    CompletableFuture<IOException> signIn = CompletableFuture.supplyAsync(() -> {
      try {
        requestor.getOAuthTokens(ImmutableMap.of("class", "box", "oauth-client", "desktop"),
            Arrays.asList("ACCESSTOKEN"));
        return null;
      } catch (IOException e) {
        return e;
      }
    });
    assertTrue(browserOpened.await(10, TimeUnit.SECONDS));
    requestor.cancelLogin();
    // cancelLogin ends the wait with an IOException caused by a TimeoutException.
    assertTrue(signIn.get(10, TimeUnit.SECONDS).getCause() instanceof TimeoutException);
  }
}
