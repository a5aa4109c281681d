/*
 * Holds an OAuth configuration that JAXB reads from plugin XML, filling the public fields
 * directly, and serves it through the IOAuthConfig getters. Each getter returns its field as
 * parsed, so a string or array element absent from the XML comes back as null.
 */
package com.vallalor.baserequestors;

import com.vallalor.interfaces.IOAuthConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class PluginOAuthConfig implements IOAuthConfig {

  public String dbclass;
  
  public String clientID;
  public String clientSecret;
  public String authUri;
  public String tokenUri;

  public String[] scopes;
  public String[] redirectUris;
  public Map<String, String> capabilities;

  public Map<String, String> attrMaps;
  public String[] requiredAuthAttrs;
  public String[] requiredRefreshAttrs;

  public String getDbclass() {
    return dbclass;
  }
    
  @Override
  public String getClientID() {
    return clientID;
  }

  @Override
  public String getClientSecret() {
    return clientSecret;
  }

  @Override
  public String getAuthUri() {
    return authUri;
  }

  @Override
  public String getTokenUri() {
    return tokenUri;
  }

  @Override
  public String[] getScopes() {
    return scopes;
  }

  @Override
  public String[] getRedirectUris() {
    return redirectUris;
  }

  @Override
  public String[] getRequiredRefreshAttrs() {
    return requiredRefreshAttrs;
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    return requiredAuthAttrs;
  }

  @Override
  public String convertTableauKeyToResponseKey(String tableauKey) {
    // Unlike CustomDomainOAuthConfig there is no fallback: a key missing from attrMaps converts to
    // null.
    return attrMaps.get(tableauKey);
  }

  @Override
  public Map<String, String> getCapabilities() {
    return capabilities;
  }

  @Override
  public String getCapability(String capability) {
    // Values are plain strings; BaseOAuthRequestor treats a missing value, or any value other than
    // "true", as off.
    return capabilities.get(capability);
  }
}
