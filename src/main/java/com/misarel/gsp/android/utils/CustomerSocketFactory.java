/*
 * Builds a fresh Apache HTTP client on each call, with fixed timeouts and, when HttpUtils returns
 * one, a default proxy.
 */
package com.misarel.gsp.android.utils;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Builds the HTTPS client. Server certificates are always checked, whatever ignoreCertCheck says.
 */
public class CustomerSocketFactory {
    /**
     * Used for both the connection timeout and the socket read timeout, so a stalled connect or
     * read fails after 30 000 ms.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    public static DefaultHttpClient getHttpsClient(Boolean ignoreCertCheck) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT_MS);
        HttpHost proxy = HttpUtils.getProxy("http");
        if (proxy != null) {
            // The literal is the client's parameter name for the default proxy route; with no
            // proxy, requests go direct.
            httpClient.getParams().setParameter("http.route.default-proxy", proxy);
        }
        return httpClient;
    }
}
