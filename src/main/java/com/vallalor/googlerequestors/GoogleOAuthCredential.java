package com.vallalor.googlerequestors;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;

import java.util.NoSuchElementException;

/**
 * A Credential that also holds the id_token, the user's email and the time its access token was
 * issued, and hands them out under the keys a client requests.
 */
public class GoogleOAuthCredential extends Credential {
    // Kept here rather than in Credential, which holds a refresh token only when it was built
    // with the token server and client authentication to use it.
    private String m_refreshToken;
    private String m_idToken;
    private String m_username;
    private Long m_issueTime;

    public GoogleOAuthCredential() {
        this(BearerToken.authorizationHeaderAccessMethod());
    }

    public GoogleOAuthCredential(AccessMethod method) {
        super(method);
    }

    /**
     * Copies the tokens and expiry of the given credential; the issue time is now.
     */
    public GoogleOAuthCredential setFromCredential(Credential credential) {
        setAccessToken(credential.getAccessToken());
        m_refreshToken = credential.getRefreshToken();
        setExpirationTimeMilliseconds(credential.getExpirationTimeMilliseconds());
        m_issueTime = System.currentTimeMillis();
        return this;
    }

    public GoogleOAuthCredential setIdToken(String idToken) {
        m_idToken = idToken;
        return this;
    }

    public GoogleOAuthCredential setUsername(String username) {
        m_username = username;
        return this;
    }

    /**
     * The value held under a requested key: Long for the expiry and issue time, String otherwise.
     *
     * @throws NoSuchElementException for a key this credential does not hold.
     */
    public Object get(String key) {
        Object value;
        switch (key) {
            case "ACCESSTOKEN": value = getAccessToken(); break;
            case "REFRESHTOKEN": value = m_refreshToken; break;
            case "id-token": value = m_idToken; break;
            case "username": value = m_username; break;
            case "access-token-expires-in": value = getExpiresInSeconds(); break;
            case "access-token-issue-time": value = m_issueTime; break;
            default: value = null;
        }
        if (value == null) {
            throw new NoSuchElementException("No value for: " + key);
        }
        return value;
    }

    /**
     * Describes the credential for the log, telling only whether each token is present.
     */
    public String toSecureString() {
        return "GoogleOAuthCredential{username=" + m_username
                + ", accessToken=" + (getAccessToken() != null ? "****" : "null")
                + ", refreshToken=" + (m_refreshToken != null ? "****" : "null")
                + ", idToken=" + (m_idToken != null ? "****" : "null")
                + ", expiresInSeconds=" + getExpiresInSeconds() + "}";
    }
}
