package com.vallalor.utils;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class HttpsProxyHelper {

    /**
     * A transport that goes through the HTTPS proxy named by the JVM's https.proxyHost and
     * https.proxyPort, or a direct one when no proxy is set.
     */
    public static HttpTransport getHttpTransport() {
        String proxyHost = System.getProperty("https.proxyHost");
        if (proxyHost == null || proxyHost.isEmpty()) {
            return new NetHttpTransport();
        }
        int proxyPort = Integer.parseInt(System.getProperty("https.proxyPort", "443"));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        return new NetHttpTransport.Builder().setProxy(proxy).build();
    }
}
