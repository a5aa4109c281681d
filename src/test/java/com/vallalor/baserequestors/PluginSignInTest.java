/*
 * Exercises plugin OAuth providers end to end through the running gRPC service. A plugin XML is
 * registered under a class name, and then sign-in, refresh and the failure paths are driven
 * through the client helpers. Each test registers under its own class name, so one test's
 * registration does not affect another's. Variants are made by text substitution on the shared XML
 * resource. The state test relies on the sign-in's receiver listening on the fixed port 55555,
 * which awaitReceiver polls for.
 */
package com.vallalor.baserequestors;

import static com.vallalor.grpc.RunningService.client;
import static com.vallalor.grpc.RunningService.refresh;
import static com.vallalor.grpc.RunningService.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthConfig;

import io.grpc.StatusRuntimeException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PluginSignInTest {
  /** The plugin XML of the README: a provider that signs in with PKCE and a checked state. */
  public static String pluginXml() throws IOException {
    return Resources.toString(Resources.getResource("plugin-oauth.xml"), StandardCharsets.UTF_8);
  }

  /**
   * Only the success flag of the reply is returned. A rejected XML shows up as false here, not as
   * an exception, which is what malformedXmlRegistersNothing checks.
   */
  public static boolean register(String dbClass, String xml) throws Exception {
    return client().registerPluginOAuth(OAuthConfig.newBuilder()
        .setDbClass(dbClass).setOauthConfigString(xml).build()).getSuccess();
  }

  /** Waits until the sign-in's local receiver listens on its fixed port. */
  public static void awaitReceiver() throws InterruptedException {
    // Polls up to 100 times at 100 ms, so for about 10 seconds. If the receiver never listens, the
    // method returns quietly and the forged request below is what fails.
    for (int i = 0; i < 100; i++) {
      try (Socket socket = new Socket("localhost", 55555)) {
        return;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
  }

  @Test
  public void registeredPluginSignsInAndRefreshes() throws Exception {
    assertTrue(register("example-plugin", pluginXml()));
    // The registered class reports exactly these two required attributes in this order, since the
    // list comparison is order-sensitive.
    assertEquals(Arrays.asList("class", "oauth-client"), client().getRequiredAttributes(
        GetRequiredAttributesRequest.newBuilder().setDbClass("example-plugin").build())
        .getRequiredAttrsList());

    Map<String, String> tokens = signIn(
        ImmutableMap.of("class", "example-plugin", "oauth-client", "desktop"),
        "ACCESSTOKEN", "REFRESHTOKEN");
    Map<String, String> refreshed = refresh(ImmutableMap.of(
        "class", "example-plugin", "REFRESHTOKEN", tokens.get("REFRESHTOKEN")));
    assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
    assertTrue(refreshed.containsKey("ACCESSTOKEN"));
  }

  @Test
  public void malformedXmlRegistersNothing() throws Exception {
    assertFalse(register("broken-plugin", "<pluginOAuthConfig><dbclass>broken"));
    // A failed registration leaves the class unknown, so asking for its attributes ends in a gRPC
    // error rather than an empty list.
    assertThrows(StatusRuntimeException.class, () -> client().getRequiredAttributes(
        GetRequiredAttributesRequest.newBuilder().setDbClass("broken-plugin").build()));
  }

  @Test
  public void providerRefusingTheClientFailsTheSignIn() throws Exception {
    assertTrue(register("unknown-client-plugin",
        pluginXml().replace("<clientID>plugin-client", "<clientID>unknown-client")));
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> signIn(
        ImmutableMap.of("class", "unknown-client-plugin", "oauth-client", "desktop"),
        "ACCESSTOKEN"));
    assertEquals("User authorization failed (unauthorized_client)", e.getStatus().getDescription());
  }

  @Test
  public void callbackWithAnotherStateIsRefused() throws Exception {
    // Replacing the authorize path means the forged request below is the callback that decides
    // this sign-in.
    assertTrue(register("state-plugin", pluginXml().replace("/oauth/authorize", "/never")));
    CompletableFuture<Map<String, String>> signIn = CompletableFuture.supplyAsync(() -> {
      try {
        return signIn(ImmutableMap.of("class", "state-plugin", "oauth-client", "desktop"),
            "ACCESSTOKEN");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    awaitReceiver();
    HttpURLConnection forged = (HttpURLConnection)
        new URL("http://localhost:55555/Callback?code=forged&state=other").openConnection();
    // The receiver still answers 200 to the caller. The state mismatch surfaces only as the
    // sign-in's failure, which the future wraps in an ExecutionException whose cause carries the
    // message.
    assertEquals(200, forged.getResponseCode());

    ExecutionException e = assertThrows(ExecutionException.class,
        () -> signIn.get(30, TimeUnit.SECONDS));
    assertTrue(e.getCause().getMessage().contains("does not match"));
  }
}
