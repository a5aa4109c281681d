package com.vallalor.interfaces;

import java.util.Map;

/**
 * These methods are used for accessing the tokens and token attributes needed to successfully
 * execute the OAuth 2.0 authorization code flow.
 */
public interface IOAuthConfig {

  String getClientID();

  String getClientSecret();

  String[] getScopes();

  String[] getRedirectUris();

  String getAuthUri();

  String getTokenUri();

  String[] getRequiredAuthAttrs();

  String[] getRequiredRefreshAttrs();

  String convertTableauKeyToResponseKey(String tableauKey);

  Map<String, String> getCapabilities();

  String getCapability(String capabilityName);
}
