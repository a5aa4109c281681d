/*
 * Maps a database class name and a Galop flag to one of four requestors, which the constructor
 * creates once, so each call for the same route returns the same shared instance. The checks run
 * in a fixed order, and earlier matches win: the Google classes and salesforce are chosen even
 * when useGalop is true. An unknown class throws IllegalArgumentException, and a null class fails
 * at the first equals call.
 */
package com.vallalor.oauthservices;

import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.baserequestors.OAuthConfigRegistry;
import com.vallalor.baserequestors.SalesforceOAuthRequestor;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.googlerequestors.GoogleRequestor;
import com.vallalor.interfaces.IOAuthRequestor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthRequestorRegistry {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(OAuthRequestorRegistry.class);

  private GoogleRequestor m_googleRequestor;
  private GalopRequestor m_galopRequestor;
  private BaseOAuthRequestor m_baseOAuthRequestor;
  private SalesforceOAuthRequestor m_salesforceOAuthRequestor;

  public OAuthRequestorRegistry() {
    m_googleRequestor = new GoogleRequestor();
    m_galopRequestor = new GalopRequestor();
    m_baseOAuthRequestor = new BaseOAuthRequestor();
    m_salesforceOAuthRequestor = new SalesforceOAuthRequestor();
  }

  /**
   * Creates the OAuth Requestor for the DB Class.
   *
   * @param dbClass name to retrieve required attrs and programmatic defintion.
   */
  public IOAuthRequestor getOAuthRequestor(String dbClass, boolean useGalop) {
    // First, figure out which oauth requestor to use.
    if (dbClass.equals("bigquery") || dbClass.equals("google-sheets")
        || dbClass.equals("google-analytics")) {
      return m_googleRequestor;
    } else if (dbClass.equals("salesforce")) {
      return m_salesforceOAuthRequestor;
    } else if (dbClass.equals("snowflake") && !useGalop) {
      // Snowflake is authenticated with the base oauth requestor.
      return m_baseOAuthRequestor;
    } else if (useGalop) {
      LOGGER.info("Getting the oauth provider for a cloud file class. Using oauth proxy: Galop.");
      // With useGalop true, every class other than the Google classes and salesforce lands here,
      // including snowflake.
      return m_galopRequestor;
    } else if (OAuthConfigRegistry.hasOAuthConfig(dbClass)) {
      // Classes with a config in OAuthConfigRegistry share the base requestor with snowflake.
      return m_baseOAuthRequestor;
    } else {
      throw new IllegalArgumentException(
          "Class: " + dbClass + " is not a valid oauth service connector.");
    }
  }

  /**
   * Passes useGalop false, so this overload never returns the Galop requestor.
   */
  public IOAuthRequestor getOAuthRequestor(String dbClass){
    return getOAuthRequestor(dbClass, false);
  }

}
