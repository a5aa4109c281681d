/*
 * Checks cancelAuthentication against the server that RunningService runs in this process. One
 * test starts a plugin sign-in on a background future that cannot finish on its own, then keeps
 * cancelling until the future reports a status, which must be CANCELLED. The other clears
 * OAuthServiceImpl.s_requestor and expects a cancel to be refused with FAILED_PRECONDITION.
 */
package com.vallalor.oauthservices;

import static com.vallalor.grpc.RunningService.client;
import static com.vallalor.grpc.RunningService.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.vallalor.baserequestors.PluginSignInTest;
import com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class CancelAuthenticationTest {

  @Test
  public void cancelEndsAWaitingSignInAsCancelled() throws Exception {
    // The provider answers this plugin's sign-in page with 404: the user never gets past it.
    assertTrue(PluginSignInTest.register("never-plugin",
        PluginSignInTest.pluginXml().replace("/oauth/authorize", "/never")));
    // The sign-in call blocks, so it runs off the test thread; gRPC failures come back as their
    // Status for the assertion, and other exceptions end the future exceptionally.
    CompletableFuture<Status> signIn = CompletableFuture.supplyAsync(() -> {
      try {
        signIn(ImmutableMap.of("class", "never-plugin", "oauth-client", "desktop"), "ACCESSTOKEN");
        return Status.OK;
      } catch (StatusRuntimeException e) {
        return e.getStatus();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    PluginSignInTest.awaitReceiver();
    Status status = null;
    // A cancel that comes before the browser has opened only marks the request; cancel again.
    for (int i = 0; i < 10 && status == null; i++) {
      Thread.sleep(500);
      client().cancelAuthentication(EmptyMessage.getDefaultInstance());
      try {
        status = signIn.get(2, TimeUnit.SECONDS);
      } catch (TimeoutException stillWaiting) {
        // not cancelled yet
      }
    }
    // Each round waits 500 ms plus up to 2 s, so ten rounds allow about 25 s; if no status
    // arrives, status stays null and this line throws.
    assertEquals(Status.Code.CANCELLED, status.getCode());
  }

  @Test
  public void cancelWithNoSignInIsRefused() throws Exception {
    client();
    OAuthServiceImpl.s_requestor = null;
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
        () -> client().cancelAuthentication(EmptyMessage.getDefaultInstance()));
    assertEquals(Status.Code.FAILED_PRECONDITION, e.getStatus().getCode());
  }
}
