/*
 * Keeps one process-wide map from connector class name to its OAuth settings, seeded with built-in
 * configs and extended at run time from plugin XML. BaseOAuthRequestor resolves every config
 * through getOAuthConfig, so a class must be registered before a login or refresh for it starts.
 * Registration is first-wins: a class already in the map, whether built in or from a plugin, is
 * never replaced by registerPluginOAuthConfig.
 */
package com.vallalor.baserequestors;

import com.vallalor.galoprequestors.BoxOAuthConfig;
import com.vallalor.galoprequestors.DropboxOAuthConfig;
import com.vallalor.galoprequestors.GoogleDriveOAuthConfig;
import com.vallalor.galoprequestors.OneDriveOAuthConfig;
import com.vallalor.googlerequestors.BigQueryOAuthConfig;
import com.vallalor.googlerequestors.GoogleAnalyticsOAuthConfig;
import com.vallalor.googlerequestors.GoogleSheetsOAuthConfig;
import com.vallalor.interfaces.IOAuthConfig;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthConfigRegistry {
	private static final Logger LOGGER = LoggerFactory.getLogger(OAuthConfigRegistry.class);

  /**
   * Keys are the connector class strings that callers pass as the "class" attribute.
   */
  public static final Map<String, IOAuthConfig> S_DSTOCONFIG = new HashMap<String, IOAuthConfig>() {
    {
    	put("snowflake", new SnowflakeOAuthConfig());
      	put("salesforce", new SalesforceOAuthConfig());
      	put("bigquery", new BigQueryOAuthConfig());
    	put("google-analytics", new GoogleAnalyticsOAuthConfig());
    	put("google-sheets", new GoogleSheetsOAuthConfig());
        put("box", new BoxOAuthConfig());
        put("dropbox", new DropboxOAuthConfig());
        put("onedrive", new OneDriveOAuthConfig());
        put("googledrive", new GoogleDriveOAuthConfig());
    }
  };

  /** Register a OAuth config that is defined in an <plugin>.xml file deployed in
   *  the ConnectionPlugins repository.
   */
  public static boolean registerPluginOAuthConfig(String dbClass, String oauthConfig) {
    // skip plugins that are already registered.
    // a reload of the plugin definitions in OAuth is not supported.
    if (S_DSTOCONFIG.containsKey(dbClass)) {
      // Returning true here means the class is usable, not that the given XML was parsed.
      LOGGER.info("OAuth Plugin class  " + dbClass + " is already registered, skipping.");
      return true;
    }

    try {
      // register the OAuth config type
      JAXBContext jaxbContext = JAXBContext.newInstance(PluginOAuthConfig.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      // parse without DTDs or external entities
      XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
      xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StringReader(oauthConfig));
      // The context knows only PluginOAuthConfig, so the XML's root element must be that class's;
      // the dbClass argument, not the document's own dbclass, becomes the key.
      PluginOAuthConfig config = (PluginOAuthConfig) jaxbUnmarshaller.unmarshal(xmlReader);
      // register it
      OAuthConfigRegistry.S_DSTOCONFIG.put(dbClass, config);
      return true;
    } catch (JAXBException | XMLStreamException e) {
        LOGGER.error(e.getMessage());
        return false;
    }
  }

  public static IOAuthConfig getOAuthConfig(String dsClass) {
    IOAuthConfig config = S_DSTOCONFIG.get(dsClass);
    // Both unknown and null class names end here, since HashMap.get returns null for either.
    if(config == null) {
    	throw new NoSuchElementException("The given class: " +  dsClass + " does not have a configuration setup for oauth.");
    }
    return config;
  }

  /**
   * Lets callers test for a config without the exception that getOAuthConfig throws.
   */
  public static boolean hasOAuthConfig(String dsClass) {
    return S_DSTOCONFIG.containsKey(dsClass);
  }
}
