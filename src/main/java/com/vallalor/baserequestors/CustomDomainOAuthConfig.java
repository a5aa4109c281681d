package com.vallalor.baserequestors;

import com.vallalor.interfaces.IOAuthConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation of a {@link IOAuthConfig} that handles the
 * capabilities common to most custom domain capable connectors
 */
public abstract class CustomDomainOAuthConfig implements IOAuthConfig {
  /**
   * Maps Tableau-side keys to standard OAuth response field names. This is one static map shared
   * by every subclass.
   */
  public static final Map<String, String> ATTR_MAPPINGS = new HashMap<String, String>() {
    {
      put("ACCESSTOKEN", "access_token");
      put("REFRESHTOKEN", "refresh_token");
      put("access-token-issue-time", "issued_at");
    }
  };


  @Override
  public String convertTableauKeyToResponseKey(String tableauKey) {
    // Keys not in the map go to the override hook. Its default of null makes
    // extractRequestedOAuthTokensFromResponse log the key and skip it.
    if(!ATTR_MAPPINGS.containsKey(tableauKey)) {
      // Some connectors override the default key map, so allow them to override.
      return getCustomDomainMappingOverrides(tableauKey);
    }
    return ATTR_MAPPINGS.get(tableauKey);
  }

  /** Only used for connectors that have custom mappings for customdomain attributes to
   * connector domain keys.
   */
  protected String getCustomDomainMappingOverrides(String tableauKey) {
    return null;
  }
}
