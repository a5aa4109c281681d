/*
 * Drives the running OAuth service over gRPC through the shared blocking client from
 * RunningService, whose first use also starts the server. Two tests check which connection
 * attributes the service requires, and in what order, for a class and request type. One of them
 * also expects a raw type number 7 to be refused with FAILED_PRECONDITION. The third checks that
 * access-token validation succeeds for a served class and fails for an unknown one.
 */
package com.vallalor.grpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest.RequestType;
import com.vallalor.connect.generated.OAuthServiceProto.TokenRequest;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OAuthServerTest {

  /**
   * Sends the type as a raw number through setTypeValue rather than an enum constant, so a test
   * can also pass a value that RequestType may not name, such as 7.
   */
  private static List<String> requiredAttributes(String dbClass, int type) throws Exception {
    return RunningService.client().getRequiredAttributes(GetRequiredAttributesRequest.newBuilder()
        .setDbClass(dbClass).setTypeValue(type).build()).getRequiredAttrsList();
  }

  @Test
  public void startedServiceAnswersOnThePortItWrote() throws Exception {
    assertEquals(Arrays.asList("instanceurl", "class", "oauth-client", "role"),
        requiredAttributes("snowflake", RequestType.AUTHORIZATION_CODE_VALUE));
  }

  @Test
  public void requiredAttributesFollowTheRequestType() throws Exception {
    assertEquals(Arrays.asList("REFRESHTOKEN", "class", "instanceurl", "oauth-client"),
        requiredAttributes("snowflake", RequestType.REFRESH_TOKEN_VALUE));
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
        () -> requiredAttributes("snowflake", 7));
    assertEquals(Status.Code.FAILED_PRECONDITION, e.getStatus().getCode());
  }

  @Test
  public void validateAccessTokenAcceptsOnlyServedClasses() throws Exception {
    assertTrue(RunningService.client().validateAccessToken(
        TokenRequest.newBuilder().putProvidedAtributes("class", "snowflake").build()).getSuccess());
    assertThrows(StatusRuntimeException.class, () -> RunningService.client().validateAccessToken(
        TokenRequest.newBuilder().putProvidedAtributes("class", "no-such-class").build()));
  }
}
