package com.vallalor.utils;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a URL in the user's browser: macOS through the open command, every other OS through
 * java.awt.Desktop.
 */
public class LoadBrowserHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadBrowserHelper.class);


    /**
     * Open up the browser to display OAuth page.
     *
     * @param authorizationUrl
     * @throws IOException
     */
    public static void loadAuthBrowserPage(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
        // build() produces the full authorization URL including its query parameters.
        String browseString = authorizationUrl.build();
        loadAuthBrowserPage(browseString);
    }

    public static void loadAuthBrowserPage(String uri) throws IOException {
        // Check for mac
        if (System.getProperty("os.name").startsWith("Mac")) {
            // This property is JVM-wide, stays set afterwards and only takes effect if set before
            // the first process launch.
            System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
            LOGGER.debug("Detected Operating system is Mac. Launching using open command.");

            browseMac(uri);
        } else {
            browseWindows(uri);
        }
    }

    /**
     * Show the AuthRequest's sign in url to the user in a browser.
     *
     * @param browseString
     * @throws IOException
     */
    public static void browseMac(String browseString) throws IOException {
        LOGGER.info("Sending browser to: " + browseString);
        // The process is started but never waited on; its exit status and output are ignored.
        ProcessBuilder pb = new ProcessBuilder("open", browseString);
        pb.start();
    }

    /**
     * Show the AuthRequest's sign in url to the user in a browser.
     *
     * @param browseString
     * @throws IOException
     */
    public static void browseWindows (String browseString) throws IOException {
        // Missing desktop or browse support throws nothing and is only logged.
        LOGGER.debug("Is desktop supported? " + Desktop.isDesktopSupported());
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                LOGGER.info("Browsing is available.");
                try {
                    LOGGER.info("Sending browser to: " + browseString);
                    // URI.create throws IllegalArgumentException for a malformed string, which is
                    // not caught here.
                    desktop.browse(URI.create(browseString));
                } catch (IOException e) {
                    LOGGER.error("Error opening the browser.", e);
                    throw e;
                }
           } else{
                LOGGER.info("Browser is not available");
           }
        } else{
            LOGGER.error("Desktop functionality is not supported.");
        }
    }
}
