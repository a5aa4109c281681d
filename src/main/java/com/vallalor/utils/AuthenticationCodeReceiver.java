package com.vallalor.utils;

/**
 * The GenericOAuthReceiver listening on a given callback path, as the authorization-code
 * requestors use it.
 */
public class AuthenticationCodeReceiver extends GenericOAuthReceiver {

    public AuthenticationCodeReceiver(String host, int port, String callbackPath) {
        super(host, port);
        setCallbackPath(callbackPath);
    }
}
