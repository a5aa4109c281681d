package com.vallalor.galoprequestors;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Asks Galop for a new access token: POSTs the provided attributes, form-encoded, to the Galop
 * refresh URI.
 */
public class GalopRefreshTokenRequest {
    private static final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    private final Map<String, String> m_providedAttributes;
    private final URI m_galopUri;

    public GalopRefreshTokenRequest(Map<String, String> providedAttributes, URI galopUri) {
        m_providedAttributes = providedAttributes;
        m_galopUri = galopUri;
    }

    /**
     * @return the response, whose body is Galop's JSON map of tokens.
     * @throws IOException when the request fails or Galop answers with an error status.
     */
    public HttpResponse execute() throws IOException {
        return HTTP_TRANSPORT.createRequestFactory()
                .buildPostRequest(new GenericUrl(m_galopUri), new UrlEncodedContent(m_providedAttributes))
                .execute();
    }
}
