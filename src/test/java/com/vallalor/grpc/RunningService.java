/*
 * Starts the OAuth server once per JVM by running OAuthServer.main on a daemon thread, learns its
 * port from a temporary file, and gives every caller the same blocking gRPC client on that port.
 * signIn and refresh go through that client, so the first call from any test starts the server.
 */
package com.vallalor.grpc;

import com.vallalor.connect.generated.OAuthServiceGrpc;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthAttrsResponse;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.utils.OAuthServerConstants;

import io.grpc.ManagedChannelBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * Test helper: the service started once per test run by OAuthServer.main, as the README starts it
 * for Galop, and a client on the port it wrote.
 */
public final class RunningService {
  public static final String GALOP_CLASSES = "box,dropbox,onedrive,googledrive";

  /**
   * Null until the first successful client() call; from then on every test class in the JVM shares
   * this stub, its channel and the one server.
   */
  private static OAuthServiceGrpc.OAuthServiceBlockingStub s_client;

  public static synchronized OAuthServiceGrpc.OAuthServiceBlockingStub client() throws Exception {
    if (s_client == null) {
      Path portFile = Files.createTempFile("oauth-port", ".txt");
      // Both properties are set before the server thread starts, so they are in place before
      // OAuthServer.main runs.
      System.setProperty(OAuthServerConstants.OAUTHSERVER_PORT_FILE_PROP, portFile.toString());
      System.setProperty(OAuthServerConstants.OAUTHSERVER_USE_GALOP, GALOP_CLASSES);
      Thread server = new Thread(() -> {
        try {
          OAuthServer.main(new String[0]);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      // A daemon thread does not keep the JVM alive, so the test run can end while main is still
      // serving.
      server.setDaemon(true);
      server.start();
      String port = "";
      // The temp file starts empty, so empty means the port is not written yet; 100 polls at 100
      // ms give the server about 10 seconds, after which Integer.parseInt("") throws and s_client
      // stays null.
      for (int i = 0; i < 100 && port.isEmpty(); i++) {
        Thread.sleep(100);
        port = new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8).trim();
      }
      s_client = OAuthServiceGrpc.newBlockingStub(
          ManagedChannelBuilder.forAddress("localhost", Integer.parseInt(port)).usePlaintext().build());
    }
    return s_client;
  }

  public static Map<String, String> signIn(Map<String, String> attrs, String... requestedKeys)
      throws Exception {
    OAuthAttrsResponse response = client().initialAuthorization(OAuthTokenRequest.newBuilder()
        .putAllRequiredConnectionAttrs(attrs)
        .addAllRequestedTokenKeyset(Arrays.asList(requestedKeys)).build());
    return response.getOauthTokensMap();
  }

  public static Map<String, String> refresh(Map<String, String> attrs) throws Exception {
    return client().refreshAccessToken(
        RefreshTokenRequest.newBuilder().putAllProvidedAttributes(attrs).build()).getOauthTokensMap();
  }
}
