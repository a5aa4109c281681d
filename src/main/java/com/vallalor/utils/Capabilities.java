package com.vallalor.utils;

/**
 * Names of the capabilities an OAuth config declares. They are also the keys of a plugin XML's
 * capabilities map; a value of "true" turns the capability on.
 */
public class Capabilities {
    public static final String CAP_SUPPORTS_CUSTOM_DOMAIN = "supports-custom-domain";
    public static final String CAP_REQUIRE_PKCE = "require-pkce";
    public static final String CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD = "pkce-requires-code-challenge-method";
    public static final String CAP_SUPPORTS_STATE = "supports-state";
    public static final String CAP_REQUIRES_VERIFY_STATE = "requires-verify-state";
}
