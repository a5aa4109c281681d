/*
 * Tests the three Google classes, bigquery, google-sheets and google-analytics, through the
 * running service. It then checks GoogleRequestor directly: what a held cancellation does to its
 * callback server, and the state check on the authorization reply. Each sign-in passes a username
 * and the desktop client, and the returned username is checked against the one given.
 */
package com.vallalor.googlerequestors;

import static com.vallalor.grpc.RunningService.client;
import static com.vallalor.grpc.RunningService.refresh;
import static com.vallalor.grpc.RunningService.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.common.collect.ImmutableMap;
import com.vallalor.baserequestors.OAuthConfigRegistry;
import com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage;
import com.vallalor.utils.AuthenticationCodeReceiver;

import io.grpc.StatusRuntimeException;

import java.net.ConnectException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class GoogleSignInTest {
  private static final String[] CLASSES = { "bigquery", "google-sheets", "google-analytics" };

  private static Map<String, String> signInAs(String dbClass, String... requestedKeys)
      throws Exception {
    return signIn(ImmutableMap.of("class", dbClass, "username", "bob@example.com",
        "oauth-client", "desktop"), requestedKeys);
  }

  @Test
  public void signInReturnsTokensAndTheEmailOfTheIdToken() throws Exception {
    for (String dbClass : CLASSES) {
      Map<String, String> tokens = signInAs(dbClass, "ACCESSTOKEN", "REFRESHTOKEN", "id-token",
          "username", "access-token-expires-in", "CLIENTID", "CLIENTSECRET");
      // Seven keys are requested and seven come back, so nothing is dropped or added.
      assertEquals(7, tokens.size());
      assertEquals("bob@example.com", tokens.get("username"));
      // An id_token is a JWT, so it splits on dots into three parts: header, payload and
      // signature.
      assertEquals(3, tokens.get("id-token").split("\\.").length);
      // CLIENTID must match the client ID of the config the registry reports for that class.
      assertEquals(OAuthConfigRegistry.getOAuthConfig(dbClass).getClientID(), tokens.get("CLIENTID"));
    }
  }

  @Test
  public void refreshGivesANewAccessToken() throws Exception {
    for (String dbClass : CLASSES) {
      Map<String, String> tokens = signInAs(dbClass, "ACCESSTOKEN", "REFRESHTOKEN", "id-token");
      Map<String, String> refreshed = refresh(ImmutableMap.of("class", dbClass,
          "oauth-client", "desktop", "id-token", tokens.get("id-token"),
          "REFRESHTOKEN", tokens.get("REFRESHTOKEN")));
      assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
      assertNotNull(refreshed.get("access-token-expires-in"));
      assertNotNull(refreshed.get("access-token-issue-time"));
    }
    // A refresh with no REFRESHTOKEN attribute is refused with a gRPC error.
    assertThrows(StatusRuntimeException.class,
        () -> refresh(ImmutableMap.of("class", "bigquery", "oauth-client", "desktop")));
  }

  @Test
  public void cancelBeforeTheBrowserOpensRefusesOnlyTheNextSignIn() throws Exception {
    signInAs("bigquery", "ACCESSTOKEN");
    // No sign-in is running, so the cancel is held and refuses only the next sign-in.
    client().cancelAuthentication(EmptyMessage.getDefaultInstance());

    StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
        () -> signInAs("bigquery", "ACCESSTOKEN"));
    assertEquals("Request has been cancelled.", e.getStatus().getDescription());
    assertTrue(signInAs("bigquery", "ACCESSTOKEN").containsKey("ACCESSTOKEN"));

    // The refused sign-in stops the callback server it had already started.
    GoogleRequestor requestor = new GoogleRequestor();
    // On this fresh requestor cancelLogin itself throws CancellationException, and the authorize
    // call below is then refused the same way.
    assertThrows(CancellationException.class, requestor::cancelLogin);
    // The socket check below probes whatever port the receiver reports through getPort.
    AuthenticationCodeReceiver receiver = new AuthenticationCodeReceiver("localhost", -1, "/Callback");
    GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
        GoogleRequestor.HTTP_TRANSPORT, GoogleRequestor.JSON_FACTORY,
        requestor.getClientSecrets("bigquery"), Arrays.asList("scope")).build();
    assertThrows(CancellationException.class,
        () -> requestor.authorize(receiver, flow, null, new BigQueryOAuthConfig()));
    // A refused connection on that port shows the receiver's server was stopped when authorize was
    // refused.
    assertThrows(ConnectException.class, () -> new Socket("localhost", receiver.getPort()));
  }

  @Test
  public void replyWithAnotherStateIsRefused() throws Exception {
    GoogleRequestor requestor = new GoogleRequestor();
    AuthorizationCodeRequestUrl sent =
        new AuthorizationCodeRequestUrl("https://accounts.google.com/o/oauth2/auth", "id")
            .setState("sent-state");
    GoogleOAuthConfig config = new BigQueryOAuthConfig();

    // The code is returned only when the reply's state equals the state set on the sent URL. A
    // different state raises GeneralSecurityException instead of yielding the code.
    assertEquals("code", requestor.getAuthCodeFromResponse(
        ImmutableMap.of("state", "sent-state", "code", "code"), sent, config));
    assertThrows(GeneralSecurityException.class, () -> requestor.getAuthCodeFromResponse(
        ImmutableMap.of("state", "other-state", "code", "code"), sent, config));
  }
}
