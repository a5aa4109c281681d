package com.vallalor.grpc;

import com.vallalor.connect.generated.OAuthServiceGrpc;
import com.vallalor.connect.generated.OAuthServiceProto.BooleanResultResponse;
import com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthAttrsResponse;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthConfig;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RequiredAttributesResponse;
import com.vallalor.connect.generated.OAuthServiceProto.TokenRequest;
import com.vallalor.oauthservices.OAuthServiceImpl;
import com.vallalor.utils.OAuthAttrsHelper;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLibraryGrpcService extends OAuthServiceGrpc.OAuthServiceImplBase {

  private final OAuthServiceImpl m_oauthService = new OAuthServiceImpl();
  private static final Logger LOGGER =
      LoggerFactory.getLogger(OAuthLibraryGrpcService.class);

  /**
   * initialAuthorization is sent in by the initial gRPC client request. The request is used by
   * the service
   * to execute an OAuth 2.0 flow and retrieve the required tokens.
   *
   * @param request              is the OAuthTokenRequest received from Tableau.
   * @param responseObserver     will contain a OAuthAttrsResponse, which will
   *                             include a map of the returned OAuth token key
   *                             value pairs.
   */
  @Override
  public void initialAuthorization(OAuthTokenRequest request, StreamObserver<OAuthAttrsResponse>
      responseObserver) {
    // Get the attrs from the oauth service
    LOGGER.info("Calling into initialAuthorization call");

    try {
      Map<String, String> oauthAttrs = m_oauthService
          .initialAuthorizationImpl(request.getRequiredConnectionAttrsMap(),
              request.getRequestedTokenKeysetList());
      LOGGER.info("Tokens returned from grpc call: " +
          OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(oauthAttrs).toString());

      OAuthAttrsResponse.Builder responseBuilder = OAuthAttrsResponse.newBuilder();
      for (String token : oauthAttrs.keySet()) {
        LOGGER.info("attempting to place token: " + token);
        if (oauthAttrs.get(token) != null) {
          responseBuilder.putOauthTokens(token, oauthAttrs.get(token));
        }
      }

      LOGGER.info("attempting to build the response.");
      OAuthAttrsResponse response = responseBuilder.build();

      LOGGER.info("response: " +
          OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(response.getOauthTokensMap())
              .toString());
      responseObserver.onNext(response);
      responseObserver.onCompleted();
      return;

    } catch (TimeoutException e) {
      Status status = Status.CANCELLED.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
      return;
    } catch (SSLHandshakeException e) {
      LOGGER.error("Received an SSLHandshakeException during initial auth: ", e);
      Status status = Status.INTERNAL
          .withDescription("SSLHandshakeException")
          .augmentDescription(e.getMessage());
      responseObserver.onError(status.asException());
      return;
    } catch (Exception e) {
      LOGGER.error("Unexpected exception thrown. Throwing exception.");
      Status status = Status.INTERNAL.withDescription(e.getMessage())
          .withCause(e.getCause());
      responseObserver.onError(status.asException());
    }
  }

  /**
   * CancelAuthentication is the callable method that will cancel the oauth browser request.
   *
   * @param request          is an EmptyMessage, sent from Tableau. This is just used to trigger
   *                         the cancel.
   * @param responseObserver will contain an EmptyMessage response.
   */
  @Override
  public void cancelAuthentication(EmptyMessage request,
                                   StreamObserver<EmptyMessage> responseObserver) {
    LOGGER.info("Received request to cancel the current authentication login.");
    try {
      m_oauthService.cancelLoginRequest();
    } catch (CancellationException ex) {
      LOGGER.info(
          "Caught CancellationException " + ex.getMessage() + " during cancel login request.");
    } catch (IllegalStateException ex) {
      Status status =
          Status.FAILED_PRECONDITION.withDescription("No authentication request to cancel");
      LOGGER.error("returning the status of failed precondition from cancel call");
      responseObserver.onError(status.asException());
      return;
    }
    LOGGER.info("Altering the response observer that the call is completed");
    responseObserver.onNext(EmptyMessage.getDefaultInstance());
    responseObserver.onCompleted();
  }

  /**
   * getRequiredAttributes retrieves the required attributes needed for TDE to refresh or execute
   * the authorization code flow request.
   *
   * @param request          contains the class that will use the attributes and whether the
   *                         request is for refresh or auth.
   * @param responseObserver will contain the list of needed attributes or an error if the request
   *                         type is not recognized.
   */
  @Override
  public void getRequiredAttributes(GetRequiredAttributesRequest request,
                                    StreamObserver<RequiredAttributesResponse> responseObserver) {

    LOGGER.info("Calling into getRequiredAttributes.");
    String dbClass = request.getDbClass();

    LOGGER.info("Trying to get the required Attributes needed for dbClass: " + dbClass);

    // Check the request type
    if (request.getType() == GetRequiredAttributesRequest.RequestType.UNRECOGNIZED) {
      Status status =
          Status.FAILED_PRECONDITION.withDescription("Did not include a valid request type.");
      responseObserver.onError(status.asException());
    } else {
      List<String> requiredAttributes = new ArrayList<>();
      if (request.getType() == GetRequiredAttributesRequest.RequestType.AUTHORIZATION_CODE) {
        LOGGER.debug("Attempting to get the required attrs for a authorization code request.");
        requiredAttributes = m_oauthService.getRequiredAttributesForAuthorizationCode(dbClass);
      } else if (request.getType() == GetRequiredAttributesRequest.RequestType.REFRESH_TOKEN) {
        LOGGER.debug("Attempting to get the required attrs for the refresh token exchange.");
        requiredAttributes = m_oauthService.getRequiredAttributesForRefreshToken(dbClass);
      }

      RequiredAttributesResponse response = RequiredAttributesResponse.newBuilder()
          .addAllRequiredAttrs(requiredAttributes).build();

      responseObserver.onNext(response);
      responseObserver.onCompleted();
    }
  }

  /**
   * refreshAccessToken will attempt to exchange the refresh token for a new access token.
   *
   * @param request          is the token provided in the refresh token request made to the client
   *                         (using Google Sheets API for example).
   * @param responseObserver will contain a OAuthAttrsResponse, which will
   *                         include a map of the returned OAuth token key
   *                         value pairs.
   */
  @Override
  public void refreshAccessToken(RefreshTokenRequest request,
                                 StreamObserver<OAuthAttrsResponse> responseObserver) {
    try {
      LOGGER.info("Calling into OAuthLibraryGrpcService.refreshToken");
      Map<String, String> oauthAttrs = m_oauthService.refreshToken(
          request.getProvidedAttributesMap(), new ArrayList<>());
      if (oauthAttrs == null) {
        responseObserver.onError(Status.INTERNAL
            .withDescription("Client id requested did not exist.").asException());
        return;
      }

      OAuthAttrsResponse response =
          OAuthAttrsResponse.newBuilder().putAllOauthTokens(oauthAttrs).build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();
      return;

    } catch (IllegalArgumentException | IOException e) {
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  /**
   * validateAccessToken tries to validate if the provided token is still valid.
   *
   * @param request          provided token to try to validate.
   * @param responseObserver will either succeed if the token is valid or return an error.
   */
  @Override
  public void validateAccessToken(TokenRequest request,
                                  StreamObserver<BooleanResultResponse> responseObserver) {
    try {
      boolean isValid = m_oauthService.validateAccessToken(request.getProvidedAtributesMap());

      LOGGER.info("Is the connection valid? " + isValid);
      BooleanResultResponse response = BooleanResultResponse.newBuilder()
          .setSuccess(isValid).build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();
      return;

    } catch (IOException e) {
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  /**
   * Register an OAuth config (from a plugin)
   * @param oAuthConfig OAuthConfig from plugin
   * @param responseObserver resulting success message
   */
  @Override
  public void registerPluginOAuth(OAuthConfig oAuthConfig,
                            StreamObserver<BooleanResultResponse> responseObserver) {

    LOGGER.info("Calling into RegisterPluginOAuthConfig call");
    boolean success =  m_oauthService.registerPluginOAuth(oAuthConfig.getDbClass(),
        oAuthConfig.getOauthConfigString());

    BooleanResultResponse.Builder resultBuilder = BooleanResultResponse.newBuilder();
    resultBuilder.setSuccess(success);
    BooleanResultResponse response = resultBuilder.build();
    responseObserver.onNext(response);
    responseObserver.onCompleted();
  }
}
