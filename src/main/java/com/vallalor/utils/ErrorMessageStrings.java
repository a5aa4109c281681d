/*
 * Holds the message texts used for logging and exceptions, some as plain messages and some as
 * String.format patterns.
 */
package com.vallalor.utils;

public class ErrorMessageStrings {
    /**
     * Used by GenericOAuthReceiver.stop as the error text when no error was recorded, so a
     * cancelled waiter gets this as its timeout message.
     */
    public static final String STOPPING_SERVER_MSG = "Stopping server...";
    /**
     * The %s takes the provider's error parameter; for example, access_denied gives "User
     * authorization failed (access_denied)".
     */
    public static final String USER_AUTH_FAILED_FORMAT = "User authorization failed (%s)";
    public static final String OPERATION_INTERRUPTED_TIMEOUT = "Operation interrupted, throwing timeout error.";
    public static final String HTTP_INTERNAL_SERVER_ERROR_MSG = "Internal server error.";
    public static final String ELEMENT_NOT_YET_SUPPORTED_FORMAT = "Element: %s not yet implemented.";
    public static final String REQUEST_CANCELLED_MSG = "Request has been cancelled.";
    public static final String MISSING_ATTR_ERROR_FORMAT = "Required attribute: %s is either missing or null.";
    public static final String UNABLE_TO_ACCESS_URL_FORMAT = "Unable to access URL: %s";
    public static final String HTTP_REQUEST_ERROR_RESPONSE_FORMAT = "Http request got error response: %s %s";
}
