package com.vallalor.oauthservices;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.baserequestors.OAuthConfigRegistry;
import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.OAuthAttrsHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthServiceImpl {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceImpl.class);
  private static OAuthRequestorRegistry s_oauthRequestorRegistry = new OAuthRequestorRegistry();
  private static OAuthConfigRegistry s_oauthConfigRegistry = new OAuthConfigRegistry();
  private static boolean s_forceGalop;
  private static String[] s_useGalopClasses;

  @VisibleForTesting
  protected static IOAuthRequestor s_requestor;

  public OAuthServiceImpl() {
    s_forceGalop = Boolean.parseBoolean(SystemPropertyHelpers.getSystemPropertyWithAlias(
            "oauthserver.forceGalop",
            "oauthserver.forceGalop"));
    String galopDbClasses = SystemPropertyHelpers.getSystemPropertyWithAlias(
            "oauthserver.useGalop",
            "oauthserver.useGalop");
    LOGGER.debug("Use Galop connectors: " + galopDbClasses);
    if (galopDbClasses != null && galopDbClasses.length() != 0) {
      s_useGalopClasses = galopDbClasses.split(",\\s*");
      // Sorted so that the binary searches below find every listed class.
      Arrays.sort(s_useGalopClasses);
    }
  }

  /**
   * @param providedConnectionAttrs needed to execute the auth code flow.
   * @return a map of the tokens returned as a result of the auth code flow.
   * @throws TimeoutException if the auth code oauth request times out.
   */
  public Map<String, String> initialAuthorizationImpl(
          Map<String, String> providedConnectionAttrs, List<String> requestedOAuthTokenKeyset)
      throws TimeoutException, GeneralSecurityException, IOException {
    try {

      LOGGER.debug("provided attrs: "
          + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(providedConnectionAttrs));

      String dbClass = providedConnectionAttrs.get("class");
      // Get the required attributes for dbClass from the oauth config file, filter the
      // received params and execute the auth code flow.
      List<String> requiredAttrsList = getRequiredAttributesForAuthorizationCode(dbClass);
      Map<String, String> requiredConnectionAttrs = OAuthAttrsHelper
          .filterConnectionAttributes(providedConnectionAttrs, requiredAttrsList);

      LOGGER.debug("filtered attrs: "
          + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(requiredConnectionAttrs));

      LOGGER.debug("Executing the authorization request for dbClass: " + dbClass);
      boolean useGalop = s_forceGalop
          || (s_useGalopClasses != null
              && Arrays.binarySearch(s_useGalopClasses, dbClass) >= 0);

      IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(dbClass, useGalop);
      s_requestor = requestor;
      return requestor.getOAuthTokens(requiredConnectionAttrs, requestedOAuthTokenKeyset);
    } catch (IOException e) {
      LOGGER.error("Exception thrown while attempting to get the oauth tokens: " + e);
      if (e.getCause() != null && e.getCause().toString().contains("TimeoutException")) {
        String msg = "Authorization request timed out. The user may have closed the browser or "
            + "cancelledthe request.";
        LOGGER.error(msg, e);
        throw new TimeoutException(msg);
      } else {
        LOGGER.error("Unexpected exception thrown: " + e);
        throw e;
      }
    }
  }

  /**
   * Cancel the current user-authorization request.
   *
   * @throws IllegalStateException is no login request to cancel.
   */
  public void cancelLoginRequest() {
    if (s_requestor == null) {
      LOGGER.error("No requestor to cancel.");
      throw new IllegalStateException("No login request to cancel.");
    } else {
      s_requestor.cancelLogin();
    }
  }

  /**
   * Returns the name of the required attributes needed to execute the OAuth service call.
   *
   * @return list of the oauth service names of the required auth code attributes.
   */
  public List<String> getRequiredAttributesForAuthorizationCode(String dbClass) {
    LOGGER.debug("Getting the auth code attrs for: " + dbClass);
    IOAuthConfig oauthConfig = s_oauthConfigRegistry.getOAuthConfig(dbClass);
    if (oauthConfig != null) {
      return Arrays.asList(oauthConfig.getRequiredAuthAttrs());
    }

    return null;
  }

  public List<String> getRequiredAttributesForRefreshToken(String dbClass) {
    IOAuthConfig oauthConfig = s_oauthConfigRegistry.getOAuthConfig(dbClass);
    if (oauthConfig != null) {
      return Arrays.asList(oauthConfig.getRequiredRefreshAttrs());
    }

    return null;
  }

  /**
   * Submits a refresh request using the refresh token provided in the map and returns a new access
   * token.
   *
   * @param providedConnectAttrs provided attrs needed for a token exchange.
   * @return a map of the new tokens retrieved through the refresh request.
   */
  public Map<String, String> refreshToken(
      Map<String, String> providedConnectAttrs, List<String> requestedOAuthTokenKeyset)
      throws IOException {

    LOGGER.debug("provided attrs: "
        + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(providedConnectAttrs));

    String dbClass = providedConnectAttrs.get("class");
    // Get the required attributes for dbClass from the oauth config file, filter the
    // received params and execute the refresh request.
    List<String> requiredAttrsList = getRequiredAttributesForRefreshToken(dbClass);
    Map<String, String> requiredConnectionAttrs = OAuthAttrsHelper
        .filterConnectionAttributes(providedConnectAttrs, requiredAttrsList);

    LOGGER.debug("filtered attrs: "
        + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(requiredConnectionAttrs));

    LOGGER.debug("Executing the refresh token request for dbClass: " + dbClass);
    boolean useGalop = s_forceGalop
        || (s_useGalopClasses != null
            && Arrays.binarySearch(s_useGalopClasses, dbClass) >= 0);
    IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(dbClass, useGalop);
    return requestor.refreshToken(requiredConnectionAttrs);
  }

  /**
   * Looks up the requestor for the dbClass of the provided attributes; an unknown class throws.
   *
   * @param providedAttributes connection attrs needed to execute the validation request for the
   *                           dbClass.
   * @return true once a requestor exists for the dbClass.
   */
  public boolean validateAccessToken(Map<String, String> providedAttributes) throws IOException {
    String dbClass = providedAttributes.get("class");
    LOGGER.debug("Executing the refresh token request for dbClass: " + dbClass);
    s_oauthRequestorRegistry.getOAuthRequestor(dbClass);

    return true;
  }

  public boolean registerPluginOAuth(String dbClass, String oauthConfig) {
    return s_oauthConfigRegistry.registerPluginOAuthConfig(dbClass, oauthConfig);
  }
}
