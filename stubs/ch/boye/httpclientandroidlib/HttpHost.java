/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib;

public final class HttpHost {
    private final String hostname;
    private final int port;

    public HttpHost(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostName() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
}
