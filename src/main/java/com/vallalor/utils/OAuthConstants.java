/*
 * Lists the standard OAuth 2.0 request and response parameter names, with the local callback path
 * and the PKCE challenge method.
 */
package com.vallalor.utils;

public class OAuthConstants {

    /**
     * Request and response constants for OAuth.
     */
    public static final String HTTP_REQUEST_AUTHORIZATION_CODE = "authorization_code";
    /**
     * Has the leading slash that GenericOAuthReceiver's exact path match needs.
     */
    public static final String HTTP_REQUEST_CALLBACK_URI = "/Callback";
    public static final String HTTP_REQUEST_LOGIN_HINT = "login_hint";
    public static final String HTTP_REQUEST_REDIRECT_URI = "redirect_uri";
    public static final String HTTP_REQUEST_CODE_CHALLENGE = "code_challenge";
    public static final String HTTP_REQUEST_CODE_VERIFIER = "code_verifier";
    public static final String HTTP_REQUEST_CODE_CHALLENGE_METHOD = "code_challenge_method";
    /**
     * The PKCE method name sent with code_challenge; the challenge is derived from code_verifier.
     */
    public static final String S256_CODE_CHALLENGE_METHOD = "S256";
    public static final String HTTP_REQUEST_GRANT_TYPE = "grant_type";
    public static final String HTTP_REQUEST_PROMPT = "prompt";
    public static final String HTTP_RESPONSE_CODE = "code";
    public static final String HTTP_RESPONSE_STATE = "state";
    /**
     * waitForResponse looks up this key and fails when it is present.
     */
    public static final String HTTP_RESPONSE_ERROR = "error";
    public static final String HTTP_RESPONSE_ACCESSTOKEN = "access_token";
    public static final String HTTP_RESPONSE_REFRESHTOKEN = "refresh_token";
    public static final String HTTP_RESPONSE_ID_TOKEN = "id_token";
    public static final String HTTP_RESPONSE_ISSUED_AT = "issued_at";
    public static final String HTTP_RESPONSE_CLIENT_ID = "client_id";
    public static final String HTTP_RESPONSE_CLIENT_SECRET = "client_secret";
}
